/*
 * Sets up a fight with script commands e and D, then picks command 2 on each charged hero's wheel
 * until the battle ends. It checks that a hero fell on the way, and that the result box reads the
 * loss before the main menu (state 101) comes back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleDefeatTest {
  @Test
  public void heroesFallToDragonsAndTheLostBattleEndsOnTheMainMenu() throws Exception {
    Emulator.newGameWithoutRandomFights();
    Emulator.call("executeCommand", "e1,4");
    Emulator.call("executeCommand", "D");
    Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    boolean sawFall = false;
    while (Emulator.state() == 19 && !(Boolean) Emulator.get("dirty")) {
      BattleTest.command(2);
      int[] alive = (int[]) Emulator.get("livingHeroes");
      // livingHeroes may still be null early on; a first entry below 3 is taken as a fallen hero.
      sawFall |= alive != null && alive[0] < 3;
    }
    assertTrue(sawFall);
    // the result box says the battle is lost, then the main menu comes back
    String result = null;
    long end = System.currentTimeMillis() + 10000;
    while (Emulator.state() != 101 && System.currentTimeMillis() < end) {
      Object box = Emulator.get("rewardBox");
      if (box != null) {
        // The box can come and go, so the last label read while it existed is the one asserted.
        result = ((String[]) Emulator.get(box, "labels"))[0];
      }
      Thread.sleep(20);
    }
    assertEquals("战斗失败", result);
    assertEquals(101, Emulator.state());
  }
}
