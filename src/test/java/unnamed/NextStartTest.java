/*
 * Wins a fight, takes an item, walks, saves and exits through the main menu, then restarts the
 * MIDlet in the same emulator. It checks that flagBuffer, tipFlags, the enabled continue entry,
 * the hero's position and the item count come back from the record stores.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NextStartTest {
  @Test
  public void theRecordsAndTheSavedGameAreReadBackWhenTheMidletStartsAgain() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // the first start made "ST"; a won fight writes "SS"
    assertArrayEquals(new byte[] {1, 1}, (byte[]) Emulator.get("static:flagBuffer"));
    Emulator.call("executeCommand", "e1,3");
    Emulator.call("executeCommand", "D");
    Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    BattleTest.attackUntilTheEnd();
    // With -100 as stopAt, the loop ends once the map is idle again (state 11, mode 5) rather than
    // at some screen.
    Emulator.readUntilIdle(-100);
    assertArrayEquals(new byte[] {1, 0}, (byte[]) Emulator.get("tipFlags"));
    // take an item, walk, save, and leave the game through the main menu's 退出游戏
    Emulator.call("executeCommand", "O4,false");
    Emulator.walk(56, 6);
    int savedX = Emulator.hero("posX");
    int savedY = Emulator.hero("posY");
    SaveContinueTest.systemMenu(0);
    Emulator.readUntilIdle(-100);
    SaveContinueTest.systemMenu(3);
    // This must lead to the main menu, since chooseMainMenuEntry waits for state 101.
    Emulator.press(-6);
    Emulator.chooseMainMenuEntry(5);
    // The two right soft keys follow the exit flow: state 78 to 79, then the MIDlet ends.
    Emulator.press(-7);
    Emulator.press(-7);
    Emulator.waitFor(Emulator::destroyed, 5000);

    Emulator.restart();
    Emulator.waitFor(() -> Emulator.state() == 101, 30000);
    assertArrayEquals(new byte[] {1, 1}, (byte[]) Emulator.get("static:flagBuffer"));
    assertArrayEquals(new byte[] {1, 0}, (byte[]) Emulator.get("tipFlags"));
    // 旧的回忆 is offered and goes on where the game was saved
    assertEquals(-2, ((Number) Emulator.get(Emulator.get("titleMenu"), "disabledIndex")).intValue());
    Emulator.chooseMainMenuEntry(1);
    Emulator.waitFor(() -> Emulator.state() == 11 && Emulator.mode() == 5, 30000);
    assertEquals(savedX, Emulator.hero("posX"));
    assertEquals(savedY, Emulator.hero("posY"));
    assertEquals(1, ((int[]) Emulator.get("static:itemCounts"))[4]);
  }
}
