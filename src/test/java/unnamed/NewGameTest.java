/*
 * Fire on the first title entry starts a new game: state 10 for the intro, then state 11 on the
 * first map with the hero at x 48, three 16-pixel tiles.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
  @Test
  public void newGameRunsTheIntroAndReachesTheFirstMapWithTheHero() throws Exception {
    Emulator.start();
    Emulator.waitFor(() -> Emulator.state() == 101, 30000);
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 10, 5000);
    Emulator.waitFor(() -> Emulator.state() == 11, 30000);
    Object player = Emulator.get("static:player");
    assertEquals(3 * 16, ((Number) Emulator.get(player, "posX")).intValue());
  }
}
