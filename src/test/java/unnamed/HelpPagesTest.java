/*
 * Opens main menu entries 2 and 3, checks each page's labels contain its heading, waits until it
 * has scrolled itself more than 3 pixels, and returns to the main menu (101) with the right soft
 * key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpPagesTest {
  private static void openPageScrollAndReturn(int entry, String firstLine) throws Exception {
    Emulator.chooseMainMenuEntry(entry);
    Emulator.waitFor(() -> Emulator.state() == 102, 3000);
    Object page = Emulator.get("helpPage");
    assertTrue(String.join("", (String[]) Emulator.get(page, "labels")).contains(firstLine));
    Emulator.waitFor(() -> ((Number) Emulator.get(page, "scrollPixels")).intValue() > 3, 3000);
    Emulator.press(-7);
    assertEquals(101, Emulator.state());
  }

  @Test
  public void helpAndAboutScrollByThemselvesAndTheRightSoftKeyReturns() throws Exception {
    openPageScrollAndReturn(2, "按键说明");
    openPageScrollAndReturn(3, "游戏类型");
  }
}
