/*
 * Starts a new game with random fights off and runs script commands one by one through
 * executeCommand. After each command it checks the sprite or party field that the command should
 * change. It ends with a command that returns the game to state 101.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Script commands that change sprites and the party, run by executeCommand on the map. */
public class SpriteCommandsTest {
  private static void run(String line) {
    Emulator.call("executeCommand", line);
  }

  private static int id(String name) {
    return (Integer) Emulator.call("findIdByName", name);
  }

  @Test
  public void spritesAreSpawnedChangedAndRemovedAndTheTitleReturns() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // Spawns a sprite named 少女 with row argument 10, expected at posY 160, and then looks up its
    // id by that name.
    run("<6,l,10,10,false,true,/npc2.s,/win2.s");
    int girl = id("少女");
    Object sprite = Emulator.call("getSpriteById", girl);
    assertEquals(160, ((Number) Emulator.get(sprite, "posY")).intValue());
    // C with false clears the sprite's active flag, while L and K set the scripts it runs on
    // activation and on death.
    run("C " + girl + ",false,true");
    assertFalse((Boolean) Emulator.get(sprite, "active"));
    run("L " + girl + ",/t3.s,true");
    run("K " + girl + ",/t2.s,true");
    assertEquals("/t3.s", Emulator.get(sprite, "onActivate"));
    assertEquals("/t2.s", Emulator.get(sprite, "onDeath"));
    run("c " + girl + ",8,true");
    assertEquals(8, ((Number) Emulator.get(sprite, "stepSize")).intValue());
    run("A " + girl + ",u,true");
    assertEquals(3, ((Number) Emulator.get(sprite, "animState")).intValue());
    // @ removes the sprite by id, so the lookup returns null. X removes a sprite by name, after
    // which findIdByName returns -1.
    run("@ " + girl + ",true");
    assertNull(Emulator.call("getSpriteById", girl));
    run("X 村长");
    assertEquals(-1, id("村长"));
    // V refills the first party member (restoreMp sets HP back to its maximum)
    int[] hp = (int[]) Emulator.get("static:currentHp");
    // The test writes into the array read from the game and reads it back after V 0, so the check
    // passes only if V refills that same array.
    hp[0] = 1;
    run("V 0");
    assertEquals(((int[]) Emulator.get("static:maxHp"))[0], hp[0]);
    // 2 0 goes back to the title
    run("2 0");
    Emulator.waitFor(() -> Emulator.state() == 101, 5000);
  }
}
