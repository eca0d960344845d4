/*
 * Checks the six-entry title menu with entry 1 disabled: three downs move the cursor to 1, 2 and
 * 3, two ups bring it back to 1, and 5 there leaves the menu open in state 101.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void mainMenuMovesEveryTimeAndKeepsContinueDisabledWithoutASave() throws Exception {
    Emulator.start();
    Emulator.waitFor(() -> Emulator.state() == 101, 30000);
    Object menu = Emulator.get("titleMenu");
    assertEquals(6, ((String[]) Emulator.get(menu, "labels")).length);
    assertEquals(1, ((Number) Emulator.get(menu, "disabledIndex")).intValue());
    for (int entry = 1; entry <= 3; entry++) {
      // Each press waits for animFrame to return to 0, so every step starts from a settled cursor.
      Emulator.waitFor(() -> ((Number) Emulator.get("animFrame")).intValue() == 0, 3000);
      Emulator.press(-2);
      assertEquals(entry, ((Number) Emulator.get("cursorPos")).intValue());
    }
    Emulator.waitFor(() -> ((Number) Emulator.get("animFrame")).intValue() == 0, 3000);
    Emulator.press(-1);
    Emulator.waitFor(() -> ((Number) Emulator.get("animFrame")).intValue() == 0, 3000);
    Emulator.press(-1);
    assertEquals(1, ((Number) Emulator.get("cursorPos")).intValue());
    Emulator.press(53);
    // Half a second gives fire on the disabled entry time to act; state 101 and the menu must both
    // still be there.
    Thread.sleep(500);
    assertEquals(101, Emulator.state());
    assertNotNull(Emulator.get("titleMenu"));
  }
}
