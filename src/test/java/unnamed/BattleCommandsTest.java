package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleCommandsTest {
  private static int heroOnTurn() {
    Object[] heroes = (Object[]) Emulator.get("static:heroes");
    int slot = ((int[]) Emulator.get("heroQueue"))[0];
    return ((Number) Emulator.get(heroes[slot], "resId")).intValue();
  }

  @Test
  public void magicItemsAndFleeingWorkFromTheCommandWheel() throws Exception {
    Emulator.newGameWithoutRandomFights();
    for (int hero = 0; hero < 3; hero++) {
      Emulator.call("executeCommand", "N" + hero + ",2,false");
    }
    Emulator.call("executeCommand", "O0,false");
    Emulator.call("executeCommand", "e2,3,3");
    Emulator.call("executeCommand", "z1");
    Emulator.call("executeCommand", "D");
    Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    // 魔法: the skill list, a target, and the skill's MP cost
    BattleTest.command(1);
    Emulator.waitFor(() -> Emulator.state() == 32, 3000);
    int caster = heroOnTurn();
    int[] mp = (int[]) Emulator.get("static:currentMp");
    int before = mp[caster];
    Emulator.waitFor(() -> ((Number) Emulator.get(Emulator.get("skillList"), "frameTick")).intValue() > 3, 3000);
    Emulator.press(53);
    Emulator.waitFor(() -> ((Number) Emulator.get("currentIndex")).intValue() >= 0, 3000);
    Emulator.press(53);
    Emulator.waitFor(() -> mp[caster] == before - 6, 3000);
    // the skill's animation ends and the next hero's wheel opens (one of two slimes is left)
    Emulator.waitFor(BattleTest::commandsOpen, 20000);
    // 物品: the item list opens, 5 on a cell past its items does nothing, and the right soft key
    // returns to the fight
    BattleTest.command(3);
    Emulator.waitFor(() -> Emulator.state() == 23, 3000);
    Emulator.waitFor(() -> ((Number) Emulator.get(Emulator.get("itemGrid"), "frameTick")).intValue() > 3, 3000);
    Object items = Emulator.get("itemGrid");
    for (int i = ((Number) Emulator.get(items, "itemCount")).intValue(); i > 0; i--) {
      Emulator.waitFor(() -> ((Number) Emulator.get(items, "animSteps")).intValue() == 0, 3000);
      Emulator.press(-4);
    }
    Emulator.press(53);
    assertEquals(23, Emulator.state());
    Emulator.press(-7);
    assertEquals(19, Emulator.state());
    // 逃跑 on an even roll leaves the fight
    BattleTest.fleeOnAnEvenRoll();
  }
}
