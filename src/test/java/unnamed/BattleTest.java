package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
  /** Waits for the charged hero's command wheel, then picks a command. */
  static void command(int index) throws Exception {
    Emulator.waitFor(() -> Emulator.state() != 19 || (Boolean) Emulator.get("dirty") || commandsOpen(), 20000);
    if (Emulator.state() != 19 || (Boolean) Emulator.get("dirty")) {
      return;
    }
    Object menu = Emulator.get("commandMenu");
    while (((Number) Emulator.get(menu, "selectedIndex")).intValue() != index) {
      Emulator.press(-4);
      Thread.sleep(300);
    }
    Emulator.press(53);
  }

  static boolean commandsOpen() {
    Object menu = Emulator.get("commandMenu");
    return menu != null && (Boolean) Emulator.get(menu, "highlightEnabled")
        && ((Number) Emulator.get(menu, "frameTick")).intValue() > 3
        && ((Number) Emulator.get("currentIndex")).intValue() == -1;
  }

  /** Attacks the enemy each charged hero points at until the battle is over. */
  static void attackUntilTheEnd() throws Exception {
    while (Emulator.state() == 19 && !(Boolean) Emulator.get("dirty")) {
      command(0);
      if (Emulator.state() == 19 && ((Number) Emulator.get("currentIndex")).intValue() >= 0) {
        Emulator.press(53);
      }
    }
  }

  /** 逃跑 with a roll of 0, which is even, so the party leaves the fight. */
  static void fleeOnAnEvenRoll() throws Exception {
    Emulator.alwaysRollZero();
    command(4);
    Emulator.waitFor(() -> Emulator.state() == 11, 5000);
  }

  static int enemyHp() {
    int sum = 0;
    for (Object enemy : (Object[]) Emulator.get("static:enemies")) {
      sum += Math.max(0, ((Number) Emulator.get(enemy, "hp")).intValue());
    }
    return sum;
  }

  @Test
  public void theVillageHeadsFightIsWonWithAttacksAndRunsHisVictoryScript() throws Exception {
    Emulator.newGameWithoutRandomFights();
    Emulator.walkToTheVillageHeadsQuestion();
    Emulator.press(53);
    Emulator.readUntilIdle(19);
    assertEquals(19, Emulator.state());
    assertEquals(3, ((Object[]) Emulator.get("static:heroes")).length);
    assertEquals(2, ((Object[]) Emulator.get("static:enemies")).length);
    int[] exp = ((int[]) Emulator.get("experience")).clone();
    int hpBefore = enemyHp();
    // 攻击 picks a target; the right soft key steps back to the commands
    command(0);
    Emulator.waitFor(() -> ((Number) Emulator.get("currentIndex")).intValue() >= 0, 3000);
    Emulator.press(-7);
    assertEquals(-1, ((Number) Emulator.get("currentIndex")).intValue());
    command(0);
    Emulator.waitFor(() -> ((Number) Emulator.get("currentIndex")).intValue() >= 0, 3000);
    Emulator.press(53);
    Emulator.waitFor(() -> enemyHp() < hpBefore, 10000);
    // attack until the slimes are beaten
    attackUntilTheEnd();
    // the result boxes, then back on the map his victory script speaks
    Emulator.waitFor(() -> Emulator.state() == 12, 20000);
    assertEquals("村长", Emulator.get("messageTitle"));
    int[] expAfter = (int[]) Emulator.get("experience");
    for (int i = 0; i < 3; i++) {
      assertTrue(expAfter[i] > exp[i]);
    }
    // the two companions reach their first level-up cost (250) in this fight
    int[] levels = (int[]) Emulator.get("levels");
    assertEquals(2, levels[1]);
    assertEquals(2, levels[2]);
  }
}
