/*
 * Picks main menu entry 4, then checks that the MIDlet ends and that the more-games address
 * reaches the emulator's message listener.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
  @Test
  public void moreGamesAsksTheHostForTheUrlAndEnds() throws Exception {
    final List<String> messages = new ArrayList<String>();
    Message.addListener((level, title, text, error) -> messages.add(text));
    Emulator.chooseMainMenuEntry(4);
    Emulator.waitFor(Emulator::destroyed, 5000);
    Emulator.waitFor(() -> messages.toString().contains("http://games.example/more"), 5000);
  }
}
