package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TalkTest {
  @Test
  public void theVillageHeadTalksGivesAnItemAndASkillAndAsksBeforeTheFight() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // walking into him runs his talk script
    Emulator.walk(-4, 12);
    Emulator.waitFor(() -> Emulator.state() == 12, 3000);
    assertEquals(80, Emulator.hero("posX"));
    assertEquals("村长", Emulator.get("messageTitle"));
    Emulator.readUntilIdle(76);
    assertEquals(1, ((int[]) Emulator.get("static:itemCounts"))[0]);
    assertEquals(2, ((byte[][]) Emulator.get("heroSkills"))[0][0]);
    // 否 ends the script
    Emulator.waitForQuestion();
    Emulator.press(-7);
    assertEquals(11, Emulator.state());
    assertEquals(5, Emulator.mode());
    // 5 next to him runs it again; 是 goes on to the fight
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 12, 3000);
    Emulator.readUntilIdle(76);
    Emulator.waitForQuestion();
    Emulator.press(53);
    assertNull(Emulator.get("yesNoMenu"));
    Emulator.readUntilIdle(19);
    assertEquals(19, Emulator.state());
  }
}
