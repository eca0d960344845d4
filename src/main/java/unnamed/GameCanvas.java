/*
 * Holds screen metrics and static drawing helpers for the game's full-screen MIDP canvas. fillArea
 * paints solid rectangles either through the game's scaled-fill image or by drawRGB from
 * GameCore.fillBuffer, and in each path it caches the last colour so pixels are rebuilt only when
 * the colour changes; fillPixels and fillPixelRun are its unrolled buffer writers. The constructor
 * samples the colour of a blank mutable image into transparentColor, and splitImage later turns
 * every pixel of that colour fully transparent when cutting a sheet into tiles, so a GameCanvas
 * must be built before splitImage for that value to be set. drawDigits, drawImageSafe and
 * drawSprite draw digit strips, optional images and one reused Sprite.
 */
package unnamed;

import control.GameHolder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas {
  /**
   * fillArea uses this as the width of each row in GameCore.fillBuffer and to recognise a
   * full-width fill.
   */
  public static int screenWidth;       
  public static int screenHeight;
  public static int offsetX;

  public static int fontSpacing = 15;

  public void paint(Graphics g) {}

  public static int offsetY;

  public static int pendingCount;      

  public static int lineSpacing = 15;

  static final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM,
                                                  Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  static final Font smallBoldFont = Font
      .getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  static int cellSize = 6;             
  static int gapSize = 3;              
  static int stepSize = 5;             
  static int borderSize = 2;           
  static int shadowSize = 1;           

  /**
   * Holds 0xFFFFFFFF until a GameCanvas is constructed; splitImage zeroes every tile pixel equal
   * to this value.
   */
  static int transparentColor = 0xFFFFFFFF;

  public GameCanvas() {
    setFullScreenMode(true);
    // The colour of a blank mutable image is treated as transparent.
    Image blank = Image.createImage(5, 5);
    // getRGB yields 0xAARRGGBB ints, the same form splitImage reads back from its tiles, so the
    // later comparisons are like for like.
    int[] pixels = new int[25];
    blank.getRGB(pixels, 0, 5, 0, 0, 5, 5);
    transparentColor = pixels[0];
  }

  /**
   * Fills a w x h rectangle with one colour. With isScalable the colour is written into the game's
   * scaled-fill image and drawScaledFill paints it; otherwise a strip of GameCore.fillBuffer is
   * kept in the requested colour and blitted with drawRGB at (x, y). Both paths skip rebuilding
   * pixels when the colour matches the one cached by the previous call.
   */
  public static void fillArea(Graphics g, int color, int x, int y, int w, int h,
                              boolean isScalable) {
    int i, unrolledCount, loopCount;

    if (isScalable) {
      // A colour change after the first scaled fill sets scaledFillDirty and calls
      // refreshScaledFill before the image is redrawn; the very first change only sets the started
      // flag.
      if (color != GameHolder.game.scaledFillColor) {
        if (GameCore.scaledFillStarted) {
          GameHolder.game.scaledFillDirty = true;
          GameHolder.game.refreshScaledFill();
        }
        else {
          GameCore.scaledFillStarted = true;
        }

        loopCount = w * h;
        int[] buffer = new int[loopCount];

        // Each pass writes ten entries, nine post-increments in the body plus the header's i++.
        // E.g. w * h = 23 gives unrolledCount 20, so the passes cover 0..19 and the tail loop
        // writes 20..22.
        unrolledCount = loopCount / 10 * 10;
        for (i = 0; i < unrolledCount; i++) {
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i++] = color;  
          buffer[i] = color;
        }

        for (i = unrolledCount; i < loopCount; i++) {
          buffer[i] = color;
        }

        // Drawn at (0, 0) with alpha processing, so the image holds the colour over exactly w x h
        // pixels from its top-left corner.
        GameHolder.game.scaledFillImage.getGraphics()
            .drawRGB(buffer, 0, w, 0, 0, w, h, true);
        GameHolder.game.scaledFillColor = color;
      }

      GameHolder.game.drawScaledFill(g);
    }
    else {
      int step = 0;
      // A quarter of GameCore.screenHeight; the buffer is refilled for screenWidth x partialHeight
      // pixels, the rows of one full-width band.
      int partialHeight = GameCore.screenHeight >> 2;

      // Large areas are drawn in four horizontal bands from the shared buffer.
      if (((h > partialHeight) && (w == screenWidth)) ||
          ((w * h) > GameCore.fillBuffer.length)) {
        step = 1;
      }

      // GameCore.fillColor records what the buffer currently holds, so a repeat colour skips the
      // refill entirely.
      if (GameCore.fillColor != color) {
        loopCount = screenWidth * partialHeight;

        // Fills in blocks of 1000, then 100, then 10, then single pixels. E.g. a 176 x 208 screen
        // gives loopCount 176 x 52 = 9152: 9000 in the first loop, 9100 after the hundreds, 9150
        // after the tens, then two single writes.
        unrolledCount = loopCount / 1000 * 1000;
        // The header's i += 100 plus nine more in the body advance 1000 per pass, one fillPixelRun
        // per 100 entries.
        for (i = 0; i < unrolledCount; i += 100) {
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
          i += 100;
          fillPixelRun(i, color);
        }

        int start = unrolledCount;
        unrolledCount += (loopCount - unrolledCount) / 100 * 100;
        for (i = start; i < unrolledCount; i += 100) {
          fillPixelRun(i, color);
        }

        start = unrolledCount;
        unrolledCount += (loopCount - unrolledCount) / 10 * 10;
        for (i = start; i < unrolledCount; i += 10) {
          fillPixels(i, color);
        }

        for (i = unrolledCount; i < loopCount; i++) {
          GameCore.fillBuffer[i] = color;
        }

        GameCore.fillColor = color;
      }

      if (step != 0) {
        i = 0;
        for (int j = 0; j < 4; j++) {
          // Bands are h/4 rows tall; for h not divisible by 4 the last h % 4 rows follow them.
          i = (h >> 2) * j;
          // Every band reads from offset 0 with scanlength w; the buffer is one colour, so each
          // band reuses the same pixels. E.g. h = 30 gives four 7-row bands at y, y+7, y+14 and
          // y+21, then a 2-row remainder at y+28.
          g.drawRGB(GameCore.fillBuffer, 0, w, x, y + i, w, h >> 2, true);
        }
        g.drawRGB(GameCore.fillBuffer, 0, w, x, y + (h >> 2) * 4, w, h & 3, true);
      }
      else {
        // Rectangles that are neither tall full-width nor larger than the buffer go out in one
        // drawRGB.
        g.drawRGB(GameCore.fillBuffer, 0, w, x, y, w, h, true);
      }
    }
  }

  /**
   * Writes ten consecutive fillBuffer entries from offset; fillArea calls it only where offset + 9
   * stays below loopCount.
   */
  public static void fillPixels(int offset, int color) {
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
  }

  /**
   * Writes 100 consecutive fillBuffer entries from offset, as ten groups of ten.
   */
  public static void fillPixelRun(int offset, int color) {
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;

    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
    GameCore.fillBuffer[offset++] = color;
  }

  /**
   * Draws each character of digits from a horizontal strip of equal-width glyphs in img ordered
   * from '0'; cells sit w + spacing apart starting at startX, and the caller's clip, saved first,
   * is restored at the end.
   */
  public static void drawDigits(Graphics g, Image img, String digits,
                                int startX, int y, int w, int spacing) {
    int val = 0;
    int dy = 0;
    int px = 0;
    int py = 0;
    int pw = 0;
    int ph = 0;

    px = g.getClipX();
    py = g.getClipY();
    pw = g.getClipWidth();
    ph = g.getClipHeight();

    for (int i = 0; i < digits.length(); i++) {
      // A one-character String's hashCode equals its char code, so val is the character value,
      // e.g. 48 for '0'.
      val = digits.substring(i, i + 1).hashCode();
      dy = startX + i * (w + spacing);

      // '/' maps to the glyph after '9' in the digit strip.
      if (val == 47) {
        val = 58;
      }

      // Clipping to one w-wide cell and shifting the strip left by (val - '0') * w exposes only
      // the wanted glyph, e.g. '3' with w = 8 draws the strip 24 pixels left of the cell.
      g.setClip(dy, y, w, img.getHeight());
      g.drawImage(img, dy - ( (val - '0') * w), y, 16 | 4);
    }
    g.setClip(px, py, pw, ph);
  }

  /**
   * Draws img top-left anchored (16 | 4 is Graphics.TOP | Graphics.LEFT) and does nothing when img
   * is null.
   */
  public static void drawImageSafe(Graphics g, Image img, int x, int y) {
    if (img != null) {
      g.drawImage(img, x, y, 16 | 4);
    }
  }

  /**
   * Paints img through one Sprite kept on GameHolder.game, creating it on first use and afterwards
   * swapping in the new image as a single whole-image frame, then applying transformFlags and the
   * position before painting.
   */
  public static void drawSprite(Graphics g, Image img, int x, int y,
                                int transformFlags) {
    if (GameHolder.game.playerSprite == null) {
      GameHolder.game.playerSprite = new Sprite(img, img.getWidth(), img.getHeight());
    }
    else {
      GameHolder.game.playerSprite.setImage(img, img.getWidth(), img.getHeight());
    }
    GameHolder.game.playerSprite.setTransform(transformFlags);
    GameHolder.game.playerSprite.setPosition(x, y);
    GameHolder.game.playerSprite.paint(g);
  }

  /**
   * Cuts srcImage into tileWidth x tileHeight tiles in row-major order, left to right then top to
   * bottom; row counts tiles across and col tiles down, and leftover edge pixels are dropped. With
   * targetIndex in range only that tile is returned, in a one-element array, though earlier tiles
   * are still built; a negative or too-large targetIndex returns every tile.
   */
  public static Image[] splitImage(Image srcImage, int tileWidth, int tileHeight,
                                   int targetIndex) {
    int count, rightLeftPos;

    int topRightLeftPos = count = rightLeftPos = 0;
    int row = srcImage.getWidth() / tileWidth;
    int col = srcImage.getHeight() / tileHeight;
    Image[] tileImages = new Image[row * col];

    for (int tileIndex = 0; tileIndex < row * col; tileIndex++) {
      tileImages[tileIndex] = Image.createImage(tileWidth, tileHeight);
      // Negative offsets shift the source so the wanted tile lands at (0, 0).
      count = rightLeftPos %
          srcImage.getWidth();
      // rightLeftPos falls by tileWidth per tile, and Java's remainder and division keep the sign:
      // with width 48 and 16 x 16 tiles, tile 3 gives rightLeftPos -48, count 0 and
      // topRightLeftPos -16, the first tile of the second row.
      topRightLeftPos = rightLeftPos / srcImage.getWidth() * tileHeight;

      if ( (targetIndex >= 0) && (targetIndex == tileIndex)) {
        Image[] ReImg = new Image[1];
        ReImg[0] = Image.createImage(tileWidth, tileHeight);
        ReImg[0].getGraphics().drawImage(srcImage, count, topRightLeftPos, 16 | 4);

        int[] RGBData = new int[tileWidth * tileHeight];
        ReImg[0].getRGB(RGBData, 0, tileWidth, 0, 0, tileWidth, tileHeight);
        for (int i = 0; i < RGBData.length; i++) {
          // Any source pixel that happens to match this colour is made transparent too, not only
          // the uncovered ones.
          if (RGBData[i] == transparentColor) {
            RGBData[i] = 0;
          }
        }
        // createRGBImage with processAlpha true keeps the zeroed pixels, alpha 0, fully
        // transparent.
        ReImg[0] = Image.createRGBImage(RGBData, tileWidth, tileHeight, true);

        return ReImg;
      }

      tileImages[tileIndex]
          .getGraphics().drawImage(srcImage, count, topRightLeftPos, 16 | 4);

      int[] RGBData1 = new int[tileWidth * tileHeight];
      tileImages[tileIndex]
          .getRGB(RGBData1, 0, tileWidth, 0, 0, tileWidth, tileHeight);
      for (int i = 0; i < RGBData1.length; i++) {
        if (RGBData1[i] == transparentColor) {
          RGBData1[i] = 0;
        }
      }
      tileImages[tileIndex] = Image.createRGBImage(RGBData1, tileWidth, tileHeight, true);
      rightLeftPos -= tileWidth;
    }

    return tileImages;
  }

}
