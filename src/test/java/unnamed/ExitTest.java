/*
 * Picks main menu entry 5 and follows the exit flow: state 78, right soft key to 79, and left soft
 * key, after which the emulator reports the more-games address while the MIDlet stays alive. A
 * last right soft key stops the game loop and destroys it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class ExitTest {
  @Test
  public void exitConfirmsShowsTheAdvertOpensItsUrlAndEndsTheMidlet() throws Exception {
    final List<String> messages = new ArrayList<String>();
    Message.addListener((level, title, text, error) -> messages.add(text));
    Emulator.chooseMainMenuEntry(5);
    assertEquals(78, Emulator.state());
    Emulator.press(-7);
    assertEquals(79, Emulator.state());
    Emulator.press(-6);
    Emulator.waitFor(() -> messages.toString().contains("http://games.example/more"), 5000);
    assertFalse(Emulator.destroyed());
    Emulator.press(-7);
    assertFalse((Boolean) Emulator.get("running"));
    Emulator.waitFor(Emulator::destroyed, 5000);
  }
}
