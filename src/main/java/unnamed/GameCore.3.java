/*
 * Handles the game's stages on top of GameCanvas. loadLevel swaps the resource archive that holds
 * images and maps. loadStage then resets per-stage state, parses a map from that archive and loads
 * its tile set. The parsed map bytes stay in collisionBytes: readByte walks them with a cursor
 * during loading, and getMapValue reads them afterwards, while the scroll offsets and tile sizes
 * feed the tile-coordinate helpers. upgradeStats rescales one of three stat slots held in shared
 * static arrays, and touch input is turned into key presses whose release clears the shared
 * direction and fire flags.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCore extends GameCanvas implements Runnable {
    boolean initialized;
    /**
     * Background image
     */
    Image backgroundImage;
    String[] pageData;
    PauseCanvas pause;
    public static String[] helpLines;
    /**
     * Chosen in loadStage from the map file name and the current archive name; it stays unchanged
     * when no case matches.
     */
    byte menuState = 0;
    /**
     * currentName must be set before loadStage runs unless the map is "/2.m". If it is null, the
     * comparison throws, and the exception is caught and printed there.
     */
    String currentName, hintText, currentName2;
    public int[] dlg1 = new int[20];
    ParticleSystem imageCache;
    ParticleSystem infoPanel;
    public boolean cacheEnabled;
    boolean showText;
    static byte gameSpeed = 10;
    static byte gameState;
    Image backBuffer;
    Image frameImage;
    Image backBuffer2;
    Image frameBuffer;
    /**
     * Replaced by loadLevel. loadStage and loadTiles read maps and tile images from it, and
     * loadTiles falls back to resourceLoader when an image is missing here.
     */
    static ResourceArchive imageLoader;
    static ResourceArchive resourceLoader;
    Image[] tileImages;
    static Actor camera;
    static SpriteList sprites = new SpriteList(30);
    static SpriteList partyList = new SpriteList(3);

    /**
     * Collision depth
     */
    byte collisionDepth = 2;

    /**
     * Offset of screen coordinate to the map coordinate
     */
    public static int offsetX, offsetY;
    String currentStage2;
    String[] collisionSpawnValues;
    int[] collisionSpawnData;

    /**
     * Map geography data
     */
    byte[] collisionBytes;
    /**
     * Filled from the first two header bytes of the map data in loadStage.
     */
    int mapCols;
    int mapRows;

    /**
     * Game tile width
     */
    int tileWidth;

    /**
     * Game tile height
     */
    int tileHeight;
    /**
     * Number of whole tiles that fit across and down the screen, computed in loadStage once the
     * tile size is known.
     */
    int maxTileX;
    int maxTileY;
    /**
     * Shared input flags. Every stage load and every touch release sets them all to false.
     */
    static boolean dirL, dirR, dirU, dirD, keyFire;
    /**
     * Read cursor into collisionBytes, advanced only by readByte and by the direct skips in
     * loadStage.
     */
    int offsetShift;
    String levelName = null;
    String quest;
    String descText;
    /**
     * Name of the archive currently loaded by loadLevel. The initial single space means the first
     * real name always differs and triggers a load.
     */
    String blankText = new String(" ");
    int bankE;
    int lastScrollX;
    int lastScrollY;
    boolean isMap;
    int animCounter;
    boolean isTalk;
    /**
     * Per-slot values that upgradeStats passes to adjustStat. Only the first four of each row are
     * used there.
     */
    static byte[][] statSlots = new byte[3][5];
    int[] ammoLevels = new int[3];
    int[] upgradeLevels = new int[3];
    static int[] currentStats = new int[3];
    static int[] baseStats = new int[3];
    static int[] currentAmmo = new int[3];
    static int[] maxAmmo = new int[3];
    int[] bonusStats = new int[3];
    int[] bulletSpeed = new int[3];
    public static String currentScript;
    public boolean canRelFire = false;
    public static Image hintImage;
    boolean needPrepareBoss;
    public int bonus;
    public Image[] charFrames;
    public boolean bPaus;
    public boolean isMenuOpen;
    public int rollCounter = 0;
    public static Sprite playerSprite;
    /**
     * Width of one character of the default font, measured once. pointerPressed uses it to size
     * the touch zones along the bottom edge.
     */
    int charWidth = Font.getDefaultFont().charWidth('\u4e0a');

    /**
     * Raises the upgrade level of one slot and rescales its stats by a
     * rate that depends on how often it has been upgraded
     * @param index int
     */
    public void upgradeStats(int index) {
        // The level is recorded before the upgrade count is raised, so it reflects the state
        // before this upgrade.
        ammoLevels[index] = getLevel(index);
        upgradeLevels[index]++;
        // Multipliers for base stat, max ammo, bonus and bullet speed, in that order. With the
        // default divisor of 100, a rate of 105 means +5%.
        int[] rates = new int[4];
        switch (index) {
            case 0:
                rates[0] = 105;
                rates[1] = 102;
                rates[2] = 105;
                rates[3] = 104;
                break;
            case 1:
                rates[0] = 104;
                rates[1] = 102;
                rates[2] = 104;
                rates[3] = 103;
                break;
            case 2:
                rates[0] = 103;
                rates[1] = 104;
                rates[2] = 103;
                rates[3] = 102;
                break;
            default:
                break;
        }
        // Remove the old stat values before rescaling
        for (int i = 0; i < 4; i++) {
            adjustStat(index, statSlots[index][i], i, -1);
        }
        // Past 40 upgrades, the tiers below replace the per-slot rates. Each tier uses a
        // rate/divisor pair slightly above 1. An upgrade count of exactly 50 matches the first
        // tier, because that test comes first.
        int divisor = 100;
        if (upgradeLevels[index] > 40 && upgradeLevels[index] <= 50) {
            rates[0] = 101;
            rates[1] = 101;
            rates[2] = 101;
            rates[3] = 101;
        } else if (upgradeLevels[index] >= 50 && upgradeLevels[index] < 60) {
            rates[0] = 108;
            rates[1] = 108;
            rates[2] = 108;
            rates[3] = 108;
            divisor = 105;
        } else if (upgradeLevels[index] >= 70 && upgradeLevels[index] < 90) {
            rates[0] = 108;
            rates[1] = 108;
            rates[2] = 108;
            rates[3] = 108;
            divisor = 106;
        } else if (upgradeLevels[index] >= 90 && upgradeLevels[index] < 120) {
            rates[0] = 121;
            rates[1] = 121;
            rates[2] = 121;
            rates[3] = 121;
            divisor = 120;
        } else if (upgradeLevels[index] >= 120) {
            rates[0] = 201;
            rates[1] = 201;
            rates[2] = 201;
            rates[3] = 201;
            divisor = 200;
        }
        // Integer division truncates. Example: a base of 200 at upgrade 55 becomes 200*108/105 =
        // 205. A base of 10 at upgrade 45 stays 10*101/100 = 10.
        baseStats[index] = baseStats[index] * rates[0] / divisor;
        maxAmmo[index] = maxAmmo[index] * rates[1] / divisor;
        bonusStats[index] = bonusStats[index] * rates[2] / divisor;
        bulletSpeed[index] = bulletSpeed[index] * rates[3] / divisor;
        // Apply the rescaled stat values again
        for (int i = 0; i < 4; i++) {
            adjustStat(index, statSlots[index][i], i, 1);
        }
        // An upgrade refills the slot, resetting current stat and ammo to their new maxima.
        currentStats[index] = baseStats[index];
        currentAmmo[index] = maxAmmo[index];
    }

    /**
     * Changes the currently loaded resource archive
     * @param level String
     * @return boolean
     */
    public boolean loadLevel(String level) {
        // levelName is updated even when the archive is not reloaded.
        levelName = level;
        // Asking for the archive that is already loaded returns at once, without clearing tiles or
        // changing the game state.
        if (blankText.compareTo(level) == 0) {
            return true;
        }
        boolean result = true;
        // Clean the tiles for now
        // If we didn't do this, we'd never have enough memory
        clearTiles();

        clearImageCache();
        imageLoader = null;
        System.gc();

        blankText = level;
        // The old archive and tiles are released and collected first, so both archives are never
        // held at the same time.
        imageLoader = new ResourceArchive(level);

        setGameState(3);

        return result;
    }

    /**
     * Get the current X tile coordinate
     * @return int
     */
    public final int getTileX() {
        if (tileWidth <= 0) {
            return (0);
        }

        // offsetX is the map's shift relative to the screen. Its magnitude divided by the tile
        // width gives the first visible column. Example: offsetX -50 with 16-pixel tiles gives
        // column 3.
        return (Math.abs(offsetX) / tileWidth);
    }

    /**
     * Get the current Y tile coordinate
     * @return int
     */
    public final int getTileY() {
        if (tileHeight <= 0) {
            return (0);
        }

        return (Math.abs(offsetY) / tileHeight);
    }

    /**
     * Get the last colum of the screen
     * @return int
     */
    public final int getLastCol() {
        // When the map's right edge lands exactly on the screen edge, no partial tile is visible.
        // Otherwise one extra column is counted for it. Example: 20 columns of 16 pixels with
        // offsetX -80 on a 240-wide screen gives 240, so maxTileX is returned.
        if (((mapCols * tileWidth) + offsetX) == screenWidth) {
            return (maxTileX);
        }

        return (maxTileX + 1);
    }

    /**
     * Get the last row of the map
     * @return int
     */
    public final int getLastRow() {
        if (((mapRows * tileHeight) + offsetY) == screenHeight) {
            return (maxTileY);
        }

        return (maxTileY + 1);
    }

    /**
     * Get a map property value at a given col, row, and offset.
     * @param col int
     * @param row int
     * @param offset int
     * @return int
     */
    public final int getMapValue(int col, int row, int offset) {
        // Cells are stored row by row, collisionDepth bytes each, after the four header bytes.
        // Example: mapCols 20, row 2, col 3, depth 2, offset 1 gives (43*2)+1+4 = 91. The byte is
        // promoted to int before Math.abs, so -128 becomes 128.
        return (Math.abs(collisionBytes[((mapCols * row) + col) *
                                        collisionDepth + offset + 4]));
    }

    /**
     * Reads the next byte of the map data
     * @return byte
     */
    public byte readByte() {
        // No bounds check. Reading past the end throws ArrayIndexOutOfBoundsException.
        byte tmpVal = collisionBytes[offsetShift];
        ++offsetShift;
        return (tmpVal);
    }

    /**
     * Loads a new map and its tile set
     * @param mapFilename String
     * @param tileFilename String
     * @return boolean
     */
    public boolean loadStage(String mapFilename, String tileFilename) {
        setGameState(4);
        // Nulling both scroll buffers here means they are always recreated below, at the new tile
        // size.
        backBuffer2 = null;frameBuffer = null;

       currentName2 = currentStage2;
       hintText = descText;

        try {
            if (mapFilename.equals("/2.m")) {
                 menuState = 1;

            } else if (currentName.compareTo("/1.i") == 0) {
                  if (mapFilename.compareTo("/m11.m") == 0) {
                      menuState = 5;
                  }
            } else if (currentName.compareTo("/3.i") == 0) {
                  if (mapFilename.compareTo("/m15.m") == 0) {
                  menuState = 9;
                  } else {
                  menuState = 3;
                  }
            } else if (currentName.compareTo("/4.i") == 0) {

                menuState = 4;
            } else if (currentName.compareTo("/5.i") == 0) {

                menuState = 2;
            } else if (currentName.compareTo("/t6.i") == 0) {

                menuState = 6;
            } else if (currentName.compareTo("/t7.i") == 0) {
                menuState = 7;
            } else if (currentName.compareTo("/t4.i") == 0) {

                menuState = 8;
            } else if (currentName.compareTo("/9.i") == 0) {

                menuState = 12;
            } else if (currentName.compareTo("/10.i") == 0) {

                menuState = 10;
            } else if (currentName.compareTo("/11.i") == 0) {

                menuState = 11;
            } else if (currentName.compareTo("/0.i") == 0) {
                menuState = 0;
            }

            System.out.println("stage ==================" + menuState);
        } catch (Exception ex) {
                System.out.println(ex.getMessage());
        }

        // The two caches are always dropped and only rebuilt when cacheEnabled is set, so they
        // stay null otherwise.
        if (imageCache != null) {
            imageCache = null;
        }
        if (infoPanel != null) {
            infoPanel = null;
        }
        if (cacheEnabled) {
            if (imageCache == null) {
                imageCache = new ParticleSystem(20);
            }

            if (infoPanel == null) {
                infoPanel = new ParticleSystem(10);
            }

        }

        // Start it all anew
        clearImageCache();
       playerSprite = null;

        isMenuOpen = true;
        dirD      = false;
        dirU      = false;
        dirR      = false;
        dirL      = false;
        keyFire   = false;
        isMap     = false;
        isTalk    = false;
        needPrepareBoss = false;
        canRelFire = false;

        offsetY         = 0;
        offsetX         = 0;
        animCounter     = 0;
        bonus           = 0;
        rollCounter     = 0;

        backBuffer      = null;
        frameImage      = null;
        hintImage       = null;
        charFrames      = null;
        collisionBytes  = null;
        System.gc();

        currentStage2 = currentScript;
        collisionSpawnValues = null;

        bankE = 0;

        // The player actor is reset and put back into both lists for the new stage.
        camera.reset();

        // Add the player.
        sprites.add(camera);
        partyList.add(camera);

        // Open up the file
        offsetShift = 0;
        // Map layout: cols, rows, tile width and tile height as single bytes, then
        // mapCols*mapRows*collisionDepth cell bytes, then the spawn list.
        collisionBytes = imageLoader.getDecompressed(mapFilename);

        mapCols       = readByte();
        mapRows       = readByte();
        tileWidth     = readByte();
        tileHeight    = readByte();

        // The cell bytes are skipped here and read later through getMapValue.
        offsetShift  += (mapCols * mapRows) * collisionDepth;

        // Read the spawn entries: a 16-bit tile value, then a name of the given length
        byte nCnt = readByte();
        // The count is a signed byte, so at most 127 entries.
        collisionSpawnValues = new String[nCnt];
        collisionSpawnData   = new int[nCnt];
        int nIdx = 0;
        int nry;
        byte nTmp;
        for(int i=0; i<nCnt; i++){
            // Big-endian 16-bit value. The high byte keeps its sign, so bytes 0x01 0x2C give 300,
            // while a high byte of 0x80 or more gives a negative value.
            nry = readByte()<<8 | (readByte()&0xff);
            nTmp = readByte();
            collisionSpawnData[nIdx] = nry;
            // The name uses the platform default encoding, and the cursor then skips past its
            // bytes.
            String sName = new String(collisionBytes, offsetShift, nTmp );
            offsetShift += nTmp;
            collisionSpawnValues[nIdx] = sName;
            nIdx++;
        }

        quest    = tileFilename;
        // Finish up
        loadTiles(tileFilename);

        // Calculate the last tile
        maxTileX   = (screenWidth / tileWidth);
        maxTileY = (screenHeight / tileHeight);
        if (backBuffer2 == null) {
            backBuffer2 = Image.createImage((maxTileX + 1) * tileWidth,
                                          (maxTileY + 1) * tileHeight);
        }
            if (frameBuffer == null) {
                // Holds a single row of tiles, one tile high.
                frameBuffer = Image.createImage((maxTileX + 1) *
                    tileWidth,
                                              tileHeight);
            }

        lastScrollY = 0;
        lastScrollX   = 0;

        setGameState(3);

        // Each of these two extra monsters is spawned on the player's tile when its variable
        // equals 2.
        if (getVarValue("R1") == 2) {
            spawnMonster(1, 7, (camera.posX / tileWidth),
                         (camera.posY / tileHeight), true, true,null,null);
        }

        if (getVarValue("R2") == 2) {
            spawnMonster(2, 7, (camera.posX / tileWidth),
                         (camera.posY / tileHeight), true, true,null,null);
        }

        return true;
    }

    /**
     * Clears tile data from memory
     */
    public void clearTiles() {
        tileImages = null;
        System.gc();
    }

    /**
     * Loads the tile images named by a label
     * @param label String
     */
    public void loadTiles(String label) {
        clearTiles();

        // The current archive is tried first, then resourceLoader.
        Image pxImg = imageLoader.getImage(label);
        if (pxImg == null) {
            pxImg = resourceLoader.getImage(label);
        }

        tileImages = splitImage(pxImg, tileWidth, tileHeight, -1);
        pxImg = null;
    }

    /**
     * Gets the current array index of a spawn value
     * @param curTile int
     * @return int
     */
    public int indexOfTile(int curTile) {
        // Returns the first entry whose value matches and whose name is set, or -1 when none does.
        for (int i = 0; i < collisionSpawnData.length; i++) {
            if ((curTile == collisionSpawnData[i]) &&
                (collisionSpawnValues[i] != null)) {
                return (i);
            }
        }

        return ( -1);
    }

    /**
     * Check if a key is the left soft key, the 5 key or the fire key
     * @return boolean
     */
    public static boolean isSoftKey(int k) {
        // 53 is the key code of the 5 key. The negative codes are platform-specific soft and fire
        // keys.
        switch (k) {
        case -6:
        case 53:
        case -5:
            return true;
        }
        return false;
    }

    protected void pointerPressed( int x, int y ){
        // Fixed-pixel corner zones below y 295 stand in for the two soft keys.
        if (x<55&&y>295) {keyPressed(-6);}
        else if (x>192&&y>295) {keyPressed(-7);}

        // The bottom 14-pixel strip is split into zones about one character wide, separated by
        // small gaps. Each zone sends number-key codes: 50 for 2, 56 for 8, 52 for 4, 54 for 6 and
        // 53 for 5. The first two zones also send an extra negative code, and the last zone spans
        // two characters.
        if (x<66+charWidth&&x>66-2&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(50);keyPressed(-1);
        }
        if (x<68+charWidth*2&&x>66+charWidth&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(56);keyPressed(-2);System.out.println("KeyCode======场景按键下处理======== ");
        }
        if (x<70+charWidth*3&&x>68+charWidth*2&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(52);
        }
        if (x<72+charWidth*4&&x>70+charWidth*3&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(54);
         }

        if (x<74+charWidth*6&&x>72+charWidth*4&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(53);
        }
    }
    protected void pointerReleased( int x, int y ){
        int keyCode=0,dx=0;
        // Lifting the touch stops all held movement and fire, whatever zone was pressed.
        dirD     = false;
        dirU     = false;
        dirR     = false;
        dirL     = false;
        keyFire  = false;
        // In game state 75, a release also clears the pause flag.
        if (gameState==75) bPaus= false;
    }


}
