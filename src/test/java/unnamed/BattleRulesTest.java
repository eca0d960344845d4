package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules a battle rests on, computed by the game's own code on a fight it set up. */
public class BattleRulesTest {
  @Test
  public void damageTurnOrderAndLevelCosts() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // level costs: fixed for levels 0 to 2, then scaled from the cost paid last
    int[] levels = (int[]) Emulator.get("levels");
    int[] baseCost = (int[]) Emulator.get("baseCost");
    assertEquals(250, (int) (Integer) Emulator.call("getUpgradeCost", 1));
    levels[1] = 0;
    assertEquals(100, (int) (Integer) Emulator.call("getUpgradeCost", 1));
    levels[1] = 2;
    assertEquals(700, (int) (Integer) Emulator.call("getUpgradeCost", 1));
    levels[1] = 3;
    baseCost[1] = 1333;
    assertEquals(1333 * 200 / 105, (int) (Integer) Emulator.call("getUpgradeCost", 1));
    levels[1] = 1;
    // a hero who fell stays out of the next fight's turn order
    Object[] party = new Object[3];
    for (int i = 0; i < 3; i++) {
      party[i] = Emulator.call("getUnit", i);
    }
    Emulator.set(party[1], "selected", true);
    Emulator.alwaysRollZero();
    Emulator.call("executeCommand", "e1,3");
    Emulator.call("executeCommand", "D");
    int[] alive = (int[]) Emulator.get("livingHeroes");
    assertEquals(2, alive[0]);
    assertEquals(0, alive[1]);
    assertEquals(2, alive[2]);
    // a hero's hit: attack at 100% less the enemy's defence at 95%, at least 10
    Object[] enemies = (Object[]) Emulator.get("static:enemies");
    Emulator.set("currentIndex", 0);
    Emulator.set("heroQueue", new int[] {0, -1, -1});
    int attack = ((int[]) Emulator.get("attackPower"))[0];
    int defence = ((Number) Emulator.get(enemies[0], "defense")).intValue();
    Emulator.call("computeDamage", 0);
    assertEquals(Math.max(10, attack - defence * 95 / 100), ((Number) Emulator.get("damageDealt")).intValue());
    Emulator.set(enemies[0], "defense", 1000);
    Emulator.call("computeDamage", 0);
    assertEquals(10, ((Number) Emulator.get("damageDealt")).intValue());
  }
}
