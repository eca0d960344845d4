/*
 * Boots the MIDlet through the logo state (100), where the background image must change at least
 * once, to the main menu (101). It then checks the name tables and menu images loaded at start by
 * their sizes and the first item name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void bootsThroughSplashAndLogosToTheMainMenuWithThePackData() throws Exception {
    Emulator.start();
    assertTrue((Boolean) Emulator.get("running"));
    Emulator.waitFor(() -> Emulator.state() == 100, 10000);
    Object firstLogo = Emulator.get("backgroundImage");
    assertNotNull(firstLogo);
    // The first logo is kept and compared by identity, so this passes only once a different image
    // object replaces it.
    Emulator.waitFor(() -> Emulator.get("backgroundImage") != firstLogo, 10000);
    Emulator.waitFor(() -> Emulator.state() == 101, 10000);
    // the name tables read from ma.pak at start
    String[] items = (String[]) Emulator.get("static:itemNames");
    assertEquals(31, items.length);
    assertEquals("草药", items[0]);
    assertTrue(((String[]) Emulator.get("static:spriteNames")).length >= 14);
    assertEquals(13, ((String[]) Emulator.get("static:skillLabels")).length);
    // the menu art from both packs
    assertNotNull(Emulator.get("menuBgImage"));
    assertEquals(9, ((Object[]) Emulator.get("static:borderImages")).length);
    assertEquals(6, ((Object[]) Emulator.get("ringIcons")).length);
  }
}
