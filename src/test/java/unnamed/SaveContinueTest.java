package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest {
  private static void systemMenu(int entry) throws Exception {
    Emulator.press(-7);
    Emulator.waitFor(() -> Emulator.state() == 18, 3000);
    Object menu = Emulator.get("btnLoad");
    Emulator.waitFor(() -> ((Number) Emulator.get(menu, "frameTick")).intValue() > 3, 3000);
    for (int i = 0; i < entry; i++) {
      Emulator.press(-2);
    }
    Emulator.press(53);
  }

  @Test
  public void aSavedGameContinuesFromTheMainMenuWhereItWasSaved() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // the village head gives an item; 否 ends his script
    Emulator.walkToTheVillageHeadsQuestion();
    Emulator.press(-7);
    Emulator.walk(56, 8);
    int savedX = Emulator.hero("posX");
    int savedY = Emulator.hero("posY");
    assertTrue(savedY > 48);
    systemMenu(0);
    Emulator.readUntilIdle(-100);
    // walk on, then leave to the main menu
    Emulator.walk(52, 6);
    systemMenu(3);
    assertEquals(80, Emulator.state());
    Emulator.press(-6);
    Emulator.waitFor(() -> Emulator.state() == 101, 5000);
    assertEquals(-2, ((Number) Emulator.get(Emulator.get("archivePanel"), "disabledIndex")).intValue());
    // 旧的回忆
    Emulator.chooseMainMenuEntry(1);
    Emulator.waitFor(() -> Emulator.state() == 11 && Emulator.mode() == 5, 30000);
    assertEquals(savedX, Emulator.hero("posX"));
    assertEquals(savedY, Emulator.hero("posY"));
    assertEquals(1, ((int[]) Emulator.get("static:unitCounts"))[0]);
    assertEquals(2, ((byte[][]) Emulator.get("commandIndexes"))[0][0]);
  }
}
