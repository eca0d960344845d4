package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {
  static void systemMenu(int entry) throws Exception {
    Emulator.press(-7);
    Emulator.waitFor(() -> Emulator.state() == 18, 3000);
    Object menu = Emulator.get("systemMenu");
    Emulator.waitFor(() -> ((Number) Emulator.get(menu, "frameTick")).intValue() > 3, 3000);
    for (int i = 0; i < entry; i++) {
      Emulator.press(-2);
    }
    Emulator.press(53);
  }

  private static int spriteCount() {
    return ((Number) Emulator.get(Emulator.get("static:sprites"), "size")).intValue();
  }

  @Test
  public void continueInTheSystemMenuGoesBackToTheSavedGame() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // the village head gives an item and a skill; 否 ends his script
    Emulator.walkToTheVillageHeadsQuestion();
    Emulator.press(-7);
    Emulator.walk(56, 8);
    int savedX = Emulator.hero("posX");
    int savedY = Emulator.hero("posY");
    assertTrue(savedY > 48);
    int sprites = spriteCount();
    systemMenu(0);
    Emulator.readUntilIdle(-100);
    // walk on and take another item, then 继续上次
    Emulator.walk(52, 6);
    Emulator.call("executeCommand", "O4,false");
    systemMenu(1);
    Emulator.waitFor(() -> Emulator.state() == 11 && Emulator.mode() == 5 && Emulator.hero("posX") == savedX, 30000);
    assertEquals(savedY, Emulator.hero("posY"));
    // the map's script runs again: the village head and the two companions, once each
    assertEquals(sprites, spriteCount());
    int[] counts = (int[]) Emulator.get("static:itemCounts");
    assertEquals(1, counts[0]);
    assertEquals(0, counts[4]);
    assertEquals(2, ((byte[][]) Emulator.get("heroSkills"))[0][0]);
  }
}
