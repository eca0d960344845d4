/*
 * Drives the in-game menu (state 16) through its five entries on a fresh game that script commands
 * O and N gave items and a skill. Each entry's screen state and effect is checked: equipping
 * raises defence, the herb heals and is used up, the skill and scroll texts show, and the system
 * menu's help page returns. Three helpers open an entry, wait for a grid's opening animation and
 * step back with the right soft key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {
  /**
   * The left soft key is pressed only from the map, so an entry can also be opened when back() has
   * already left the menu showing in state 16; the right key then steps until the wanted entry is
   * selected.
   */
  private static void openGameMenuEntry(int entry) throws Exception {
    if (Emulator.state() == 11) {
      Emulator.press(-6);
    }
    Emulator.waitFor(() -> Emulator.state() == 16, 3000);
    Object menu = Emulator.get("gameMenu");
    // Keys are held back until frameTick passes 3, the point from which the tests treat a menu as
    // taking keys.
    Emulator.waitFor(() -> ((Number) Emulator.get(menu, "frameTick")).intValue() > 3, 3000);
    while (((Number) Emulator.get(menu, "selectedIndex")).intValue() != entry) {
      Emulator.press(-4);
    }
    Emulator.press(53);
  }

  private static void waitForGrid(String name) throws Exception {
    Emulator.waitFor(() -> Emulator.get(name) != null
        && ((Number) Emulator.get(Emulator.get(name), "frameTick")).intValue() > 5, 3000);
  }

  private static void back(int toState) throws Exception {
    Emulator.press(-7);
    Emulator.waitFor(() -> Emulator.state() == toState, 3000);
  }

  @Test
  public void theFiveEntriesShowPartyItemsSkillsScrollAndSystem() throws Exception {
    Emulator.newGameWithoutRandomFights();
    Emulator.call("executeCommand", "O0,false");
    Emulator.call("executeCommand", "O4,false");
    Emulator.call("executeCommand", "N0,2,false");
    int[] counts = (int[]) Emulator.get("static:itemCounts");
    int[] hp = (int[]) Emulator.get("static:currentHp");
    int[] defence = (int[]) Emulator.get("defensePower");

    // 人物: three members; right puts the sword on the first one and the stat follows
    openGameMenuEntry(0);
    Emulator.waitFor(() -> Emulator.state() == 20, 3000);
    assertEquals(3, ((Object[]) ((Object[][]) Emulator.get("armSprites"))[1]).length);
    waitForGrid("equipmentGrid");
    // defensePower is the game's live array, so the value is copied now to compare after the key
    // press.
    int before = defence[0];
    Emulator.press(-4);
    assertEquals(4, ((byte[][]) Emulator.get("static:equippedItems"))[0][0]);
    // Putting item 4 into the first member's first slot adds 8 to that member's defence.
    assertEquals(before + 8, defence[0]);
    Emulator.press(-6);
    assertEquals(1, ((Number) Emulator.get("activeIndex")).intValue());
    back(16);

    // 物品: the herb heals the chosen member and is used up
    hp[0] = 20;
    openGameMenuEntry(1);
    Emulator.waitFor(() -> Emulator.state() == 23, 3000);
    waitForGrid("itemGrid");
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 22, 3000);
    waitForGrid("targetList");
    Emulator.press(53);
    // From hp 20 the herb brings the first member to 70, and item 0's count drops to 0.
    assertEquals(70, hp[0]);
    assertEquals(0, counts[0]);
    back(16);

    // 技能: the learned skill, and its description on fire
    openGameMenuEntry(2);
    Emulator.waitFor(() -> Emulator.state() == 37, 3000);
    assertEquals("圣光弹", ((String[]) Emulator.get(Emulator.get("skillList"), "labels"))[0]);
    waitForGrid("skillList");
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 14, 3000);
    assertTrue(String.join("", (String[]) Emulator.get("static:textBoxLines")).contains("40"));
    Emulator.readUntilIdle(37);
    // the next member has learned no skill: fire shows nothing
    Emulator.press(-6);
    waitForGrid("skillList");
    Emulator.press(53);
    assertEquals(37, Emulator.state());
    back(16);

    // 卷轴: the text script command r set
    openGameMenuEntry(3);
    Emulator.waitFor(() -> Emulator.state() == 14, 3000);
    assertTrue(String.join("", (String[]) Emulator.get("static:textBoxLines")).contains("村长"));
    Emulator.readUntilIdle(16);
    back(11);

    // 系统: the system menu, whose help page returns to it
    openGameMenuEntry(4);
    Emulator.waitFor(() -> Emulator.state() == 18, 3000);
    waitForGrid("systemMenu");
    // Two downs reach the third system entry, the help page (state 102); back() then returns to 18
    // and on to 16.
    Emulator.press(-2);
    Emulator.press(-2);
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 102, 3000);
    back(18);
    back(16);
  }
}
