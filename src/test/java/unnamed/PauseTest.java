/*
 * Boots the game to state 101, pauses and restarts it through Emulator.access(), then expects
 * state 81 while paused, 101 after key -7, and cursorPos 1 after key -2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
  @Test
  public void aHostPauseParksTheGameAndTheRightSoftKeyResumesTheMenu() throws Exception {
    Emulator.start();
    Emulator.waitFor(() -> Emulator.state() == 101, 30000);
    Emulator.access().pauseApp();
    assertEquals(81, Emulator.state());
    Emulator.access().startApp();
    Emulator.press(-7);
    assertEquals(101, Emulator.state());
    Emulator.press(-2);
    assertEquals(1, ((Number) Emulator.get("cursorPos")).intValue());
  }
}
