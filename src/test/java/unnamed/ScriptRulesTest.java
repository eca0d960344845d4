/*
 * Checks the script interpreter's rules by calling into the running game: assignment and
 * arithmetic, conditions and logic expressions, jumps over a hand-built script, and argument
 * splitting. It also checks UTF-8 text decoding and pack loading. Every test runs against the one
 * game booted before the class, and each test uses its own variable names.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** The script rules the jobs rest on, run by the game's own executeCommand on the main menu. */
public class ScriptRulesTest {
  /**
   * Runs once before any test; waiting up to 30 seconds for state 101 lets executeCommand and the
   * other calls reach a loaded game.
   */
  @BeforeClass
  public static void boot() throws Exception {
    Emulator.start();
    Emulator.waitFor(() -> Emulator.state() == 101, 30000);
  }

  /**
   * The Integer cast means getVarValue must return a number even for an unknown name, which the
   * test below expects to be 0.
   */
  private static int var(String name) {
    return (Integer) Emulator.call("getVarValue", name);
  }

  private static boolean logic(String expr) {
    return (Boolean) Emulator.call("evalLogicExpr", expr);
  }

  @Test
  public void variablesTakeValuesAndArithmetic() {
    // The leading 8 assigns, and the right side may use earlier variables. Lookups ignore case, so
    // S reads 7 and gs reads 7*3 = 21.
    Emulator.call("executeCommand", "8s=7");
    Emulator.call("executeCommand", "8GS=s*3");
    assertEquals(7, var("S"));
    assertEquals(21, var("gs"));
    Emulator.call("executeCommand", "8del=gs-s");
    assertEquals(14, var("del"));
    // Division and remainder by zero are expected to store 0 instead of throwing.
    Emulator.call("executeCommand", "8say=gs/0");
    assertEquals(0, var("say"));
    Emulator.call("executeCommand", "8say=gs%0");
    assertEquals(0, var("say"));
    assertEquals(0, var("nosuchname"));
    // The [ command with say1,1 is expected to leave say1 reading 0.
    Emulator.call("executeCommand", "[say1,1");
    assertEquals(0, var("say1"));
  }

  @Test
  public void conditionsCompareAndCombine() {
    Emulator.call("executeCommand", "8ark1=5");
    Emulator.call("executeCommand", "8ark2=9");
    // With ark1=5 and ark2=9, each operator character is checked against a fixed outcome; a bare
    // name with no operator evaluates false.
    assertTrue((Boolean) Emulator.call("evalCondition", "ark1]5"));
    assertFalse((Boolean) Emulator.call("evalCondition", "ark1[4"));
    assertTrue((Boolean) Emulator.call("evalCondition", "ark1<ark2"));
    assertTrue((Boolean) Emulator.call("evalCondition", "ark1!6"));
    assertFalse((Boolean) Emulator.call("evalCondition", "ark1"));
    // The && and || operators are accepted with or without spaces around them.
    assertTrue(logic("ark1=5&&ark2=9"));
    assertTrue(logic("ark1=5 && ark2=9"));
    assertFalse(logic("ark1=5&&ark2=8"));
    assertTrue(logic("ark1=4||ark2=9"));
    assertFalse(logic("ark1=4 || ark2=8"));
  }

  @Test
  public void jumpsMoveToLabelsAndFalseConditionsSkipToA() throws Exception {
    // The script list is cleared and refilled through reflection so the indices are known: 0 is
    // 8cp1=1, 1 is the jump, 2 is W 10, 3 is a, 4 is end:, and 5 is ;.
    Emulator.call("initGame");
    Object lines = Emulator.get("static:scriptLines");
    Method reset = lines.getClass().getMethod("reset");
    Method add = lines.getClass().getMethod("add", Object.class);
    reset.invoke(lines);
    for (String line : new String[] {"8cp1=1", "9 cp1=1,End", "W 10", "a", "end:", ";"}) {
      add.invoke(lines, line);
    }
    // Sets cp1 to 1 so the jump is taken. From position 1, label End is found at index 4 as end:,
    // so label matching ignores case.
    Emulator.call("executeCommand", "8cp1=1");
    Emulator.set("static:scriptPos", 1);
    Emulator.call("executeCommand", "9 cp1=1,End");
    assertEquals(4, ((Number) Emulator.get("static:scriptPos")).intValue());
    Emulator.set("static:scriptPos", 1);
    // A false condition moves to index 3, the line a, and skips W 10.
    Emulator.call("executeCommand", "9 cp1=2");
    assertEquals(3, ((Number) Emulator.get("static:scriptPos")).intValue());
    // The : command jumps straight to the label, also matched case-insensitively, to index 4.
    Emulator.call("executeCommand", ":END");
    assertEquals(4, ((Number) Emulator.get("static:scriptPos")).intValue());
  }

  @Test
  public void argumentsSplitOnCommasAndReadVariables() {
    Emulator.call("executeCommand", "8cp2=12");
    // Arguments are the text after the command character, split on commas and counted from 1. The
    // third of a,b,c is c, cp2 resolves to its value 12, and a missing third argument reads 0.
    assertEquals("c", Emulator.call("getArgString", "1a,b,c", 3));
    assertEquals(2, (int) (Integer) Emulator.call("getArgInt", "F r,2", 2));
    assertEquals(12, (int) (Integer) Emulator.call("getArgInt", "W cp2", 1));
    assertEquals(0, (int) (Integer) Emulator.call("getArgInt", "W 5,", 3));
    // TRUE reads as true, while yes reads as false.
    assertTrue((Boolean) Emulator.call("getArgBool", "f TRUE,3", 1));
    assertFalse((Boolean) Emulator.call("getArgBool", "f yes,3", 1));
  }

  @Test
  public void packTextDropsTheMarkAndStopsAtACutCharacter() {
    // The bytes start with the three-byte UTF-8 byte order mark, which must be dropped, followed
    // by a and the three bytes of U+4E0A.
    byte[] text = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xE4, (byte) 0xB8, (byte) 0x8A};
    assertEquals("a\u4e0a", GameCore.decodeUtf8(text, 0, text.length));
    // The final byte is cut off, so the incomplete character is dropped and only a remains.
    byte[] cut = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xE4, (byte) 0xB8};
    assertEquals("a", GameCore.decodeUtf8(cut, 0, cut.length));
  }

  @Test
  public void packsLoadFromAStreamThatGivesFewBytesAtATime() throws Exception {
    ResourceArchive pack = new ResourceArchive();
    // Reads co.pak from the build output. Each read is capped at 7 bytes, so load passes only if
    // it keeps reading until it has all the bytes it needs.
    pack.load(new FilterInputStream(new FileInputStream("target/classes/co.pak")) {
      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        return super.read(buffer, offset, Math.min(length, 7));
      }
    });
    assertTrue(pack.getString("/main.s").startsWith("b2,/in1.i"));
  }
}
