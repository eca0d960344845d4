/*
 * Centres one frame image on a figure's box by anchoring drawRegion's HCENTER|VCENTER point at the
 * box's middle, flipped horizontally when mirrored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws a frame image centred on a figure's box. */
public class Renderer {
  public static void drawFrame(Graphics g, Image frame, int x, int y, int width, int height,
                               boolean mirrored) {
    if (frame != null) {
      // With x 10 and width 31 the anchor x is 10 + 15 = 25, since integer halving drops the odd
      // pixel.
      g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(),
          mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + width / 2, y + height / 2,
          Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
