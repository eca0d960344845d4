/*
 * Pausing on the map through the emulator switches to state 81. After resuming, the right soft key
 * opens the system menu (18), and once it takes keys a second press returns to the map (11).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseOnMapTest {
  @Test
  public void aPauseOnTheMapResumesIntoTheSystemMenuWhichReturnsToTheMap() throws Exception {
    Emulator.chooseMainMenuEntry(0);
    Emulator.waitFor(() -> Emulator.state() == 11, 30000);
    Emulator.access().pauseApp();
    assertEquals(81, Emulator.state());
    Emulator.access().startApp();
    Emulator.press(-7);
    assertEquals(18, Emulator.state());
    Emulator.waitFor(() -> ((Number) Emulator.get(Emulator.get("systemMenu"), "frameTick")).intValue() > 3, 3000);
    Emulator.press(-7);
    assertEquals(11, Emulator.state());
  }
}
