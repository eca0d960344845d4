package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless host, from the built classes and
 * data, as the README's start command does. The emulator loads the game through its own class
 * loader, so the tests read and drive the game's objects by name.
 */
final class Emulator {
  private static ClassLoader loader;
  private static Object game;
  private static MIDlet midlet;

  static synchronized void start() throws Exception {
    if (game == null) {
      System.setProperty("java.awt.headless", "true");
      final String classes = new java.io.File("target/classes").getAbsolutePath();
      Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {
          "--rms", "memory", "--classpath", classes, "control.GameHolder"}));
      host.setDaemon(true);
      host.start();
      attach();
    }
  }

  private static void attach() throws Exception {
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != midlet, 20000);
    midlet = MIDletBridge.getCurrentMIDlet();
    loader = midlet.getClass().getClassLoader();
    waitFor(() -> get("control.GameHolder", null, "game") != null, 20000);
    game = get("control.GameHolder", null, "game");
  }

  /** Starts the ended MIDlet again in the same emulator, which keeps its record stores, as a phone does. */
  static synchronized void restart() throws Exception {
    ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    attach();
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** A field of the game (owner null) or of another object of the game's classes. */
  static Object get(String className, Object owner, String name) {
    try {
      Class<?> type = owner != null ? owner.getClass() : Class.forName(className, true, loader);
      return field(type, name).get(owner);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static Object get(String name) {
    return get("unnamed.GameCore", name.startsWith("static:") ? null : game, name.replace("static:", ""));
  }

  static Object get(Object owner, String name) {
    return get(null, owner, name);
  }

  static int state() {
    return ((Number) get("static:gameState")).intValue();
  }

  static void set(String name, Object value) {
    try {
      field(game.getClass(), name.replace("static:", "")).set(name.startsWith("static:") ? null : game, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object owner, String name, Object value) {
    try {
      field(owner.getClass(), name).set(owner, value);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  static Object call(String name, Object... args) {
    try {
      for (Method m : game.getClass().getMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          return m.invoke(game, args);
        }
      }
      throw new NoSuchMethodException(name);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Makes every later roll of the game's random source 0. */
  static void alwaysRollZero() {
    set("static:random", new Random() {
      @Override
      public int nextInt() {
        return 0;
      }
    });
  }

  interface Condition {
    boolean holds();
  }

  /** Polls until the condition holds; fails the test after timeoutMs. */
  static void waitFor(Condition condition, long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out" + (game == null ? "" : "; gameState " + state()));
      }
      Thread.sleep(20);
    }
  }

  /** Boots to the main menu and picks an entry with the down key and 5. */
  static void chooseMainMenuEntry(int entry) throws Exception {
    start();
    waitFor(() -> state() == 101, 30000);
    while (((Number) get(get("titleMenu"), "selectedIndex")).intValue() != entry) {
      waitFor(() -> ((Number) get("animFrame")).intValue() == 0, 3000);
      press(-2);
    }
    waitFor(() -> ((Number) get("animFrame")).intValue() == 0, 3000);
    press(53);
  }

  /** The emulator's own view of the MIDlet: pause, resume, and whether it is still current. */
  static org.microemu.MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(midlet);
  }

  static boolean destroyed() {
    return MIDletBridge.getCurrentMIDlet() != midlet;
  }

  /** Starts a new game from the main menu and waits for the first map. */
  static void newGame() throws Exception {
    chooseMainMenuEntry(0);
    waitFor(() -> state() == 11 && mode() == 5, 40000);
  }

  /** A new game with the random fights the first map turned on switched off again, as script command f does. */
  static void newGameWithoutRandomFights() throws Exception {
    newGame();
    call("executeCommand", "f false,0,0");
  }

  /** Waits until the yes/no row of a question takes keys. */
  static void waitForQuestion() throws Exception {
    waitFor(() -> state() == 76 && ((Number) get(get("yesNoMenu"), "frameTick")).intValue() > 3, 5000);
  }

  /** Walks into the village head, whose script talks, gives and then asks. */
  static void walkToTheVillageHeadsQuestion() throws Exception {
    walk(-4, 12);
    readUntilIdle(76);
    waitForQuestion();
  }

  static int mode() {
    return ((Number) get("static:gameMode")).intValue();
  }

  static int hero(String coordinate) {
    return ((Number) get(get("static:player"), coordinate)).intValue();
  }

  /** Walks: one press is one step of the hero. */
  static void walk(int keyCode, int steps) throws InterruptedException {
    for (int i = 0; i < steps; i++) {
      key("keyPressed", keyCode);
      Thread.sleep(120);
      key("keyReleased", keyCode);
      Thread.sleep(80);
    }
  }

  /** Answers dialogues and text boxes with 5 until the running script has ended or stops in state stopAt. */
  static void readUntilIdle(int stopAt) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!(state() == 11 && mode() == 5) && state() != stopAt) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("script did not end; gameState " + state() + ", mode " + mode()
            + ", " + get("static:currentScript") + " line " + get("static:scriptPos"));
      }
      int s = state();
      if (s == 12 || s == 14) {
        press(53);
      } else {
        Thread.sleep(100);
      }
    }
  }

  /**
   * Sends a key event to the canvas. The handlers end with serviceRepaints, which waits for
   * MicroEmulator's event thread; once the MIDlet is destroyed that thread is gone, so the call
   * runs on a thread of its own and is not waited for past two seconds.
   */
  static void key(final String event, final int keyCode) throws InterruptedException {
    final Throwable[] failure = new Throwable[1];
    Thread sender = new Thread(() -> {
      try {
        call(event, keyCode);
      } catch (Throwable e) {
        failure[0] = e;
      }
    });
    sender.setDaemon(true);
    sender.start();
    sender.join(2000);
    if (failure[0] != null) {
      throw new AssertionError(failure[0]);
    }
  }

  /** Presses and releases a key as the emulator's key events do. */
  static void press(int keyCode) throws InterruptedException {
    key("keyPressed", keyCode);
    Thread.sleep(150);
    key("keyReleased", keyCode);
    Thread.sleep(150);
  }
}
