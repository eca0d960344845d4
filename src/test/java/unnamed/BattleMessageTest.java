package unnamed;

import org.junit.Test;

public class BattleMessageTest {
  @Test
  public void aMessageInARandomFightLeavesTheFieldScriptsWorking() throws Exception {
    Emulator.newGameWithoutRandomFights();
    Emulator.call("executeCommand", "e2,3,3");
    Emulator.call("executeCommand", "D");
    Emulator.waitFor(() -> Emulator.state() == 19, 3000);
    // 魔法 before any skill is learned: a timed message, then the wheel again
    BattleTest.command(1);
    Emulator.waitFor(() -> Emulator.get("textBox") != null, 3000);
    Emulator.waitFor(BattleTest::commandsOpen, 5000);
    BattleTest.fleeOnAnEvenRoll();
    // back on the map, triggers and talk run again (mode 5)
    Emulator.waitFor(() -> Emulator.mode() == 5, 3000);
  }
}
