package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FieldTest {
  @Test
  public void theHeroWalksScrollsTheMapStopsAtWallsAndMeetsRandomFights() throws Exception {
    Emulator.newGame();
    assertEquals(48, Emulator.hero("posX"));
    assertEquals(48, Emulator.hero("posY"));
    // the village head stands still, so his walk timer does not run
    Object villageHead = ((Object[]) Emulator.get(Emulator.get("static:sprites"), "items"))[3];
    assertEquals("村长", Emulator.get(villageHead, "name"));
    Object timer = Emulator.get(villageHead, "timer");
    Thread.sleep(500);
    assertEquals(timer, Emulator.get(villageHead, "timer"));
    Emulator.call("executeCommand", "f false,0,0");
    // up to the wall of row 0: the hit box (8 px below the top) stops in row 1
    Emulator.walk(-1, 14);
    assertEquals(8, Emulator.hero("posY"));
    Emulator.walk(56, 2);
    assertTrue(Emulator.hero("posY") > 8);
    // right along row 1 to the east wall: the view follows the hero to the map's right edge
    Emulator.walk(-4, 70);
    assertEquals(20 * 16 - 16 - 16, Emulator.hero("posX"));
    assertEquals(176 - 20 * 16, ((Number) Emulator.get("static:offsetX")).intValue());
    Emulator.walk(52, 2);
    assertTrue(Emulator.hero("posX") < 288);
    // random fights, as the first map turned them on: every step past the threshold may start one
    Emulator.call("executeCommand", "f true,0,1");
    Emulator.alwaysRollZero();
    Emulator.walk(56, 1);
    Emulator.waitFor(() -> Emulator.state() == 19, 3000);
  }
}
