package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptEventsTest {
  private static int offsetX() {
    return ((Number) Emulator.get("static:offsetX")).intValue();
  }

  private static int pixel(Object image, int x, int y) throws Exception {
    int[] rgb = new int[1];
    image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
        .invoke(image, rgb, 0, 1, x, y, 1, 1);
    return rgb[0];
  }

  @Test
  public void triggerTilesRunTheirScriptsAndTheDoorChangesStage() throws Exception {
    Emulator.newGameWithoutRandomFights();
    // round the village head to the trigger tile at column 10, row 3
    while (Emulator.hero("posY") < 60) {
      Emulator.walk(56, 1);
    }
    while (Emulator.hero("posX") < 160) {
      Emulator.walk(-4, 1);
    }
    while (Emulator.state() == 11 && Emulator.mode() == 5) {
      Emulator.walk(-1, 1);
    }
    // text box, then a pan there and back, then the hero walks two tiles
    Emulator.waitFor(() -> Emulator.state() == 14, 3000);
    int heroX = Emulator.hero("posX");
    int viewX = offsetX();
    Emulator.press(53);
    Emulator.waitFor(() -> Emulator.state() == 15, 3000);
    Emulator.waitFor(() -> offsetX() <= viewX - 32, 3000);
    Emulator.waitFor(() -> Emulator.hero("posX") == heroX + 32, 6000);
    // the tile is changed, a second NPC appears, speaks and walks
    Emulator.readUntilIdle(-100);
    assertEquals(4, (int) (Integer) Emulator.call("getMapValue", 12, 3, 0));
    Object girl = Emulator.call("getSpriteById", Emulator.call("findIdByName", "少女"));
    int girlY = ((Number) Emulator.get(girl, "posY")).intValue();
    assertTrue(girlY > 3 * 16 && girlY % 16 == 0);
    // the trigger is gone
    assertEquals(-1, (int) (Integer) Emulator.call("indexOfTile", 3 * 20 + 10));
    // the door at column 18, row 8 leads to the second map
    while (Emulator.hero("posX") < 16 * 16) {
      Emulator.walk(-4, 1);
    }
    while (Emulator.hero("posY") < 8 * 16 - 4) {
      Emulator.walk(56, 1);
    }
    while (Emulator.state() == 11 && Emulator.mode() == 5) {
      Emulator.walk(-4, 1);
    }
    Emulator.readUntilIdle(-100);
    assertEquals(12, ((Number) Emulator.get("mapCols")).intValue());
    assertEquals(2 * 16, Emulator.hero("posX"));
    assertTrue(Emulator.hero("posY") == 5 * 16);
    // the house is drawn: its floor tile at column 1, row 1
    Thread.sleep(300);
    Object floor = ((Object[]) Emulator.get("tileImages"))[3];
    assertEquals(pixel(floor, 8, 8), pixel(Emulator.get("mapBuffer"), 16 + 8, 16 + 8));
    // its door at column 1 leads back, where the village head still stands
    for (int i = 0; i < 6 && Emulator.state() == 11 && Emulator.mode() == 5; i++) {
      Emulator.walk(52, 1);
    }
    Emulator.readUntilIdle(-100);
    assertEquals(20, ((Number) Emulator.get("mapCols")).intValue());
    assertTrue((Integer) Emulator.call("findIdByName", "村长") > 0);
  }
}
