/*
 * Holds the shared game state behind menus, camera, unit selection and save data, and builds the
 * on-screen menus that drive each game state. Unit sprites live in the sprites pool, and members
 * joined to the party are also kept in partyList. Turn order is a queue of hero indexes in
 * activeHeroIndex, drained by dequeueUnit. The camera position feeds a 16-entry history in
 * colorTable: updateCamera resets it and pushPositionHistory shifts it. Map cells are read from
 * three static byte tables, each with its own row stride. Persistent data goes through the MIDP
 * RecordStore.
 */
package unnamed;

import control.GameHolder;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Part of the GameCore class: menus, camera, unit sprites, party handling, map table readers and
// save records.
public class GameCore extends GameCanvas implements Runnable {
    public static String[] helpLines;
    byte menuState = 0;
    String currentText;
    byte[] byteBuf2 = new byte[2];
    /**
     * Paired with cosTable as 24-step circle offsets scaled by 1000; drawUnitSprite multiplies an
     * entry by particleMax and divides by 1000, so entry 0 with particleMax 20 gives +20 pixels.
     */
    int[] sinTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256,
            0, 256, 500, 707, 866, 966};
    int[] cosTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000,
            -966, -866, -707, -500, -256};
    Image[][] spriteFrames = new Image[3][];
    public int particleMax = 20;
    public int[] actionCosts = new int[20];
    public int[] actionLevels = new int[20];
    public int[] particleAlpha = new int[20];
    public String[] helpLines2;
    boolean dirty3;
    public final int gap = 2;
    public static int alpha = 255;
    public static int colorRed2 = 0;
    public static int colorGreen = 0;
    public static int blue = 0;
    /**
     * Evaluated once at class load from the default components: 255 * 16777216 overflows int to
     * -16777216 (0xFF000000); drawBorderedBox recomputes it so later component changes take
     * effect.
     */
    public static int argbColor = alpha * 16777216 + colorRed2 * 65536 + colorGreen * 256 + blue;
    public int stateValue = 0;
    public static byte baseDamage = 36;
    static byte[] checkData;
    static byte[] mapTilesLow;
    static byte[] mapTilesHigh;
    static byte defaultAttr = 18;
    static byte bytesPerCell = 2;
    static byte gameSpeed = 10;
    static byte mapColsHigh = 6;
    static final String[] menuItems2 = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u5e2e\u52a9",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] yesNoLabels = {"\u662f", "\u5426"};
    static byte gameState;
    public static int fighterCount;
    static Image[] borderImages;
    static Image numberImage;
    Image backgroundImage;
    Image backBuffer2;
    int cursorPos;
    Image[][] armSprites = new Image[3][1];
    static ResourceArchive imageLoader;
    static ResourceArchive resourceLoader;
    static int colorBlack = 0;
    byte cursorOffset;
    static Monster camera;
    static ObjectList sprites = new ObjectList(30);
    static ObjectList partyList = new ObjectList(3);
    static Monster[] heroes;
    static Monster[] activeHeroes;
    public static int offsetX;
    public static int offsetY;
    int tileWidth;
    int tileHeight;
    static boolean busy;
    boolean saveExists;
    public static Random random = new Random();
    int lastScrollX;
    int lastScrollY;
    public static String[] itemNames;
    public static String[] armorDescs;
    int selectedSlot;
    public int activeIndex = 0;
    /**
     * 16-entry position trail of [x, y, facing or animState], newest at index 0; filled by
     * updateCamera and shifted by pushPositionHistory.
     */
    public int[][] colorTable = new int[16][3];
    /**
     * Filled by loadUnitImages: the leading entries are the type indexes whose unitCounts is
     * positive, in ascending order, and the rest are -1; paintUnitInfo maps a menu index through
     * it.
     */
    static byte[] flags;
    static int[] unitCounts;
    ItemGrid btnLoad;
    ItemGrid skillMenu;
    ItemGrid btnBack;
    ItemGrid actionMenu;
    ItemGrid btnItem;
    ItemGrid btnStatus;
    static String[] cardNames;
    /**
     * Queue of hero indexes with the front at 0; heroCount is the index of the last queued entry,
     * so -1 means empty.
     */
    public int[] activeHeroIndex;
    public int heroCount = -1;
    public int currentIndex = -1;
    public static int[] chargeProgress;
    public int cameraTileX;
    public int cameraTileY;
    public int facing;
    public byte[][] commandIndexes = new byte[3][5];
    /**
     * Each entry is the last valid column in the matching commandIndexes row, so a value of 2
     * yields three command names; a negative value yields none.
     */
    public byte[] commandCounts = new byte[3];
    public byte fadeLevel;
    public boolean imageLoaded = false;
    public static Image cursorImg;
    public boolean[] dirtyRows;
    boolean autoTarget = false;
    int animStep = 0;
    int animPhase2 = 0;

    public static void drawBorderedBox(Graphics g, int x, int y, int w, int h, boolean border) {
      int i;
      if (border) {// 绘制边框
         if (w < 8) {
            w = 8;
         }

         if (h < 16) {
            h = 16;
         }

         // Packs the four 0–255 components into one ARGB int before the fill, so alpha 255 with
         // red, green and blue 0 gives 0xFF000000.
         argbColor = alpha * 0x1000000 + colorRed2 * 0x10000 + colorGreen * 0x100 + blue;
         // The fill is inset by 3 pixels on each side, so a 40-wide box fills 34 pixels starting
         // at x + 3.
         GameCanvas.fillArea(g, argbColor, x + 2 + 1, y + 2 + 1, w - 3 - 3, h - 3 - 3, false);
      }

      g.setClip(x - 2 - 1, y, w - 4, h);

      // One tile more than w divided by the tile width is drawn, so the last partial tile reaches
      // the right edge; the clip set above trims the overflow.
      for (i = 0; i < w / borderImages[1].getWidth() + 1; ++i) {
         drawImageSafe(g, borderImages[1], x + borderImages[1].getWidth() * i + 3 + 1, y);
         drawImageSafe(g, borderImages[7], x + borderImages[1].getWidth() * i + 3 + 1, y + h - borderImages[7].getHeight());
      }

      if (w > 8 && h > 8) {
         // The clip is narrowed to the rows between the top and bottom edges so the side tiles do
         // not paint over the corners.
         g.setClip(x, y + 2 + 1, w, h - 3 - 3);

         for (i = 0; i < h / borderImages[3].getHeight() + 1; ++i) {
            drawImageSafe(g, borderImages[3], x, y + borderImages[3].getHeight() * i);
            drawImageSafe(g, borderImages[5], x + w - borderImages[5].getWidth(), y + borderImages[5].getHeight() * i);
         }
      }

      if (w > 8 && h > 8) {
         // Corners are drawn last with the clip reset to the full screen, which also leaves the
         // Graphics unclipped for the caller.
         g.setClip(0, 0, screenWidth, screenHeight);
         drawImageSafe(g, borderImages[0], x, y);
         drawImageSafe(g, borderImages[2], x + w - borderImages[2].getWidth(), y);
         drawImageSafe(g, borderImages[6], x, y + h - borderImages[6].getHeight());
         drawImageSafe(g, borderImages[8], x + w - borderImages[8].getWidth(), y + h - borderImages[8].getHeight());
      }

   }

    /**
     * Looks the key up in imageLoader first and falls back to resourceLoader, then splits the text
     * on '|' with even tokens going to labels and odd tokens to values. For "A|1|B|2|" this gives
     * labels {A, B} and values {1, 2}; text after the last '|' is not stored.
     */
    private void parseLabelPairs(String key, int idx, String[] labels, String[] values) {
        String str = null;
        if (imageLoader != null) {
            str = imageLoader.getString(key);
        }
        if (str == null) {
            str = resourceLoader.getString(key);
        }
        int tokenIndex = 0;
        int tokenStart = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '|') {
                if ((tokenIndex % 2) == 0) {
                    labels[tokenIndex/2] = new String(str.substring(tokenStart, i));
                } else {
                    values[tokenIndex/2] = new String(str.substring(tokenStart, i));
                }
                tokenIndex++;
                tokenStart = i + 1;
            }
        }
    }

    // Reads a big-endian 16-bit cell value from the map table
    public static int readMapLow(int x, int y) {
        // Rows are gameSpeed cells wide and one cell is added to the index, so the first two bytes
        // are never addressed; with x=1, y=2 the index is (10 + 2 + 1) * 2 = 26. The high byte is
        // sign-extended, so bytes 0x01, 0xF4 give 500 and a high byte of 0xFF gives a negative
        // value.
        int index = (x * gameSpeed) * bytesPerCell + y * bytesPerCell + 1*bytesPerCell;
        return (mapTilesLow[index] << 8) | (mapTilesLow[index+1] & 0xff);
    }

    /**
     * Same layout as readMapLow, but rows in mapTilesHigh are mapColsHigh (6) cells wide.
     */
    public static int readMapHigh(int x, int y) {
        int index = (x * mapColsHigh) * bytesPerCell + y * bytesPerCell + bytesPerCell;
        return (mapTilesHigh[index] << 8) | (mapTilesHigh[index+1] & 0xff);
    }

    /**
     * Same layout again, with rows in checkData defaultAttr (18) cells wide.
     */
    public static int readMapMid(int x, int y) {
        int index = (x * defaultAttr) * bytesPerCell + y * bytesPerCell + bytesPerCell;
        return (checkData[index] << 8) | (checkData[index+1] & 0xff);
    }

    /**
     * With merged set, the command row of the hero at the front of the queue decides the scope: if
     * the selected command maps to spell index 1, every hero's icon is cleared, otherwise only the
     * current one. Without it, autoTarget chooses between all active heroes and the current one.
     */
    public void clearSelectionFlags(boolean merged) {
        int i;
        if (merged) {
            if (commandIndexes[heroes[activeHeroIndex[0]].resId][actionMenu.getSelectedIndex()] == 1) {
                for (i = 0; i < heroes.length; i++) {
                    heroes[i].showIcon = false;
                }
            } else {
                heroes[currentIndex].showIcon = false;
            }
        } else {
            if (autoTarget) {
                for (i = 0; i < activeHeroes.length; i++) {
                    activeHeroes[i].showIcon = false;
                }
            } else {
                activeHeroes[currentIndex].showIcon = false;
            }
        }

    }

    /**
     * Runs only when no unit is current, and needs at least one active hero whose selected flag is
     * false, since the scan wraps around until it finds one.
     */
    public void selectNextUnit() {
            this.busy = true;
            if (currentIndex == -1) {
                int nextIndex;
                boolean searching = true;
                nextIndex = 0;
                // 从第一个单位开始循环查找，选中第一个未被选过的单位
                while (searching) {
                    if (!activeHeroes[nextIndex].selected) {
                        activeHeroes[nextIndex].showIcon = true;
                        currentIndex = nextIndex;
                        searching = false;
                    } else {
                        nextIndex++;
                        if (nextIndex > activeHeroes.length - 1) {
                            nextIndex = 0;
                        }
                    }
                }

                skillMenu.highlightEnabled = false;
                skillMenu.activate();
            this.busy = false;
        }

    }

    public void updateCamera() {
        int offsetX = 0;
        int offsetY = 0;
        // Converts tile coordinates to pixels; cameraTileX 3 with tileWidth 16 puts the camera at
        // x 48.
        int cameraX = cameraTileX * tileWidth;
        int cameraY = cameraTileY * tileHeight;

        // Every trail entry is set to the same spot, so followers drawn from the history start
        // stacked on the camera instead of trailing from an old position.
        for (int i = 0; i < 16; i++) {
            this.colorTable[i][0] = cameraX;
            this.colorTable[i][1] = cameraY;
            this.colorTable[i][2] = facing;
        }
        camera.posX = cameraX;
        camera.posY = cameraY;

        repaint();
    }

    public void showMessage(String message) {
        // setGameState runs first and gameState is then overwritten directly with 76, so the last
        // assignment is the state that stays.
        this.setGameState(4);
        cardNames = wrapText(message, this.screenWidth - 20);
        this.btnStatus = new ItemGrid((Image)null, cardNames, 0, 0, 1, 1, 20);
        this.btnStatus.centerVertically();
        this.btnStatus.centerHorizontally();
        this.btnStatus.cellWidth = 115;
        this.btnStatus.activate();
        this.btnStatus.highlightEnabled = false;
        // Places the two-choice row centered horizontally and 32 pixels below the vertical center;
        // with a 240-wide screen and content 115 wide, x is 62.
        this.btnItem = new ItemGrid((Image)null, yesNoLabels, (this.screenWidth - this.btnStatus.getContentWidth()) / 2, (this.screenHeight - this.btnStatus.getContentHeight()) / 2 + 32, 2, 1, 20);
        this.btnItem.cellWidth = 115;
        this.btnItem.activate();
        gameState = 76;
    }

    /**
     * Key -2 steps forward and -1 steps back, wrapping at both ends and skipping units marked
     * selected; other keys do nothing. With three units, current 2 and unit 0 selected, stepping
     * forward lands on 1.
     */
    public void moveSelection(Monster[] unit, int key) {
        if (currentIndex < 0) {
            return;
        }

        switch (key) {
            case -2: {
                unit[currentIndex].showIcon = false;
                boolean searching = true;
                while (searching) {
                    currentIndex++;
                    if (currentIndex > unit.length - 1) {
                        currentIndex = 0;
                    }
                    if (!unit[currentIndex].selected ) {
                        unit[currentIndex].showIcon = true;
                        searching = false;
                    }
                }
                break;
            }
            case -1: {
                unit[currentIndex].showIcon = false;
                boolean searching = true;
                while (searching) {
                    currentIndex--;
                    if (currentIndex < 0) {
                        currentIndex = unit.length - 1;
                    }
                    if (!unit[currentIndex].selected ) {
                        unit[currentIndex].showIcon = true;
                        searching = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the front hero's icon, marks its dirtyRows row, zeroes its charge and shifts the
     * queue left. With [4, 1, -1] and heroCount 1 the result is [1, -1, -1] and heroCount 0.
     */
    public void dequeueUnit() {
        heroes[activeHeroIndex[0]].showIcon = false;
        this.dirtyRows[heroes[activeHeroIndex[0]].resId] = true;
        chargeProgress[heroes[activeHeroIndex[0]].resId] = 0;
        for (int i = 0; i < heroCount; i++) {
            activeHeroIndex[i] = activeHeroIndex[i + 1];
        }
        activeHeroIndex[heroCount] = -1;
        heroCount--;

    }

    public String[] getCommandNames(int idx, int source) {
        int resIndex = 0;
        String[] commands = null;
        // Source 0 takes the unit from partyList, and any other value indexes heroes directly.
        if (source == 0) {
            resIndex = ((Monster) partyList.get(idx)).resId;
        } else {
            resIndex = heroes[idx].resId;
        }
        byte count = this.commandCounts[resIndex];


        if (count >= 0) {
            commands = new String[count + 1];
            for (int i = 0; i < count + 1; i++) {
                commands[i] = spellNames[this.commandIndexes[resIndex][i]];
            }
        }

        return commands;
    }

    public void openCommandMenu(int idx, int source) {
        String[] cmdNames = getCommandNames(idx, source);
        this.actionMenu = new ItemGrid((Image)null, cmdNames, 20, this.screenHeight - 100, 4, 1, 74);
        this.actionMenu.activate();
        this.actionMenu.highlightEnabled = true;
        this.actionMenu.keepOpen = true;
        gameState = 32;
        // Source 0 remembers the party index in activeIndex and switches to state 37 instead of
        // 32.
        if (source == 0) {
            this.activeIndex = idx;
            gameState = 37;
        }
    }

    public void showInfoPanel() {
        this.numberImage = resourceLoader.getImage("/num.i");
        this.btnBack = this.createMenu();
        this.btnBack.originY = panelY;
        this.btnBack.footerLines = wrapText(" ", this.screenWidth - 40);
        this.btnBack.activate();
        this.btnBack.wrapAround = true;
        // The previous state is stored in cursorOffset before switching to state 23.
        this.cursorOffset = this.gameState;
        this.gameState = 23;
    }

    public void paintUnitInfo(Graphics g) {
        drawBorderedBox(g, panelX, panelY, this.screenWidth, screenHeight, true);
        this.btnBack.paint(g);
        // A negative flags entry marks an empty slot, so nothing is drawn beyond the menu for it.
        if (this.btnBack.getSelectedIndex() >= 0 && flags[this.btnBack.getSelectedIndex()] >= 0) {
            g.drawString(itemNames[flags[this.btnBack.getSelectedIndex()]], panelX + 5, panelY + 5, Graphics.TOP | Graphics.LEFT);
            String[] lines = wrapText(armorDescs[flags[this.btnBack.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], panelX + 10, panelY + 80 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public void setUnitSelected(int magicId, boolean assigning) {
        int idx;
        int positionInPool;
        // Assigning looks the unit up in the sprite pool (source 1), while removing looks it up in
        // the party (source 0) and then in the pool again to clear its flags.
        if (assigning) {
            idx = this.findSpriteSlot(magicId, 1);
            if (idx < 0) {
                return;
            }
            ((Monster)sprites.get(idx)).onPlayerSide = true;

            int size = partyList.getSize();
            if (size > 1) {
                // Only the current tail is compared: if it has a higher resId the newcomer goes in
                // front of it. With party resIds [0, 2], adding 1 gives [0, 1, 2].
                if (((Monster)partyList.get(size-1)).resId > ((Monster)sprites.get(idx)).resId) {
                    Monster tail = (Monster)partyList.get(size-1);
                    partyList.remove(size-1);
                    partyList.add((Monster)sprites.get(idx));
                    partyList.add(tail);
                    tail = null;
                } else {
                    partyList.add((Monster)sprites.get(idx));
                }
            } else {
                partyList.add((Monster)sprites.get(idx));
            }
            // Only ids 1 and 2 record their party state, as 2 when joined and 0 when removed.
            if (magicId == 1) {
                this.setFlag("R1", 2);
            } else if (magicId == 2) {
                this.setFlag("R2", 2);
            }
        } else {
            idx = this.findSpriteSlot(magicId, 0);//从部队队列中
            if (idx < 0) {
                return;
            }
            partyList.remove(idx);
            positionInPool = this.findSpriteSlot(magicId, 1);
            ((Monster)sprites.get(positionInPool)).onPlayerSide = false;
            ((Monster)sprites.get(positionInPool)).active = false;
            if (magicId == 1) {
                this.setFlag("R1", 0);
            } else if (magicId == 2) {
                this.setFlag("R2", 0);
            }
        }

    }

    public void loadImage(String path, ResourceArchive loader) {
        backgroundImage = loader.getImage(path);
        imageLoaded = true;
        // A new background restarts fadeLevel at 0.
        this.fadeLevel = 0;
    }

    public void setUnitSprite(int monsterType, String imagePath, int frameWidth, int frameHeight, int frameCount, int alignment, int source) {
        // Looks in resourceLoader first and falls back to imageLoader, the reverse order of
        // parseLabelPairs.
        Image sheet = this.resourceLoader.getImage(imagePath);
        if (sheet == null) {
            sheet = this.imageLoader.getImage(imagePath);
        }
        // Only the first split frame is kept, as cursorImg, and the alignment value is stored in
        // the matching monster's bubbleTimer.
        cursorImg = splitImage(sheet, frameWidth, frameHeight, frameCount - 1)[0];
        ((Monster) sprites.get(findSpriteSlot(monsterType, source))).bubbleTimer = (byte)alignment;
    }

    public void showSaveMenu() {
        // The labels are copied into a new array, so the static menuItems2 array itself is not
        // handed to the menu.
        String[] items = new String[menuItems2.length];
        for (int i = 0; i < menuItems2.length; i++) {
            items[i] = menuItems2[i];
        }


        String continueLabel = items[1];
        this.btnLoad = new ItemGrid((Image)null, items, 0, 0, 5, 1, 88);
        this.btnLoad.centerVertically();
        this.btnLoad.centerHorizontally();
        // Without a save the second entry gets different text and is disabled; otherwise its
        // original text is put back.
        if (!this.saveExists) {
            this.btnLoad.labels[1] = "\u6ca1\u6709\u8bb0\u5f55";
            this.btnLoad.disabledIndex = 1;
        } else {
            this.btnLoad.labels[1] = continueLabel;
        }
        gameState = 18;
    }

    public void renderBackBuffer() {
        Graphics g = this.backBuffer2.getGraphics();
        g.setColor(this.colorBlack);
        g.fillRect(0, 0, this.backBuffer2.getWidth(), this.backBuffer2.getHeight());

        // The values from getLastCol and getLastRow are used as tile counts, not end indexes.
        int startX = this.getTileX();
        int startY = this.getTileY();
        int tilesX = this.getLastCol();
        int tilesY = this.getLastRow();

        for (int ty = startY; ty < startY + tilesY; ty++) {
            for (int tx = startX; tx < startX + tilesX; tx++) {
                this.drawTile(g, tx, ty, startX, startY);
            }
        }

        // Recording the drawn origin lets later drawing compare it with the current scroll
        // position.
        this.lastScrollX = startX;
        this.lastScrollY = startY;
    }

    public ItemGrid createListMenu(String[] title) {
        ItemGrid menu = new ItemGrid((Image)null, title, 2, 20, title.length, 1, 112);
        menu.centerVertically();
        menu.centerHorizontally();
        menu.highlightEnabled = false;
        return menu;
    }

    public Image[] loadUnitImages() {
        int count = 0;
        // Compacts the types in use to the front of flags: unitCounts {0, 3, 0, 1} gives flags {1,
        // 3, -1, -1}. Each write lands at or before index i, so later -1 writes never hit the
        // compacted entries.
        for (int i = 0; i < unitCounts.length; i++) {
            flags[i] = -1;
            if (unitCounts[i] > 0) {
                flags[count] = (byte)i;
                count++;
            }
        }

        Image[] result = null;
        if (count > 0) {
            result = new Image[count];
            // The 16x16 arm frames are split once and reused on later calls.
            if (this.armSprites[1] == null) {
                this.armSprites[1] = splitImage(resourceLoader.getImage("/arm.i"), 16, 16, -1);
            }

            int j = 0;
            // Starts at the first type in use, so the images come out in the same order as flags.
            for (int i = flags[0]; i < unitCounts.length; i++) {
                if (unitCounts[i] > 0) {
                    result[j] = this.armSprites[1][i];
                    j++;
                }
            }
        }

        // Null when no type has a positive count.
        return result;
    }

    public void pushPositionHistory() {
        // Shifts every entry back one slot, dropping the oldest, then stores the camera's current
        // position and animState as the newest.
        for (int i = this.colorTable.length - 1; i > 0; i--) {
            this.colorTable[i][0] = this.colorTable[i - 1][0];
            this.colorTable[i][1] = this.colorTable[i - 1][1];
            this.colorTable[i][2] = this.colorTable[i - 1][2];
        }

        this.colorTable[0][0] = camera.posX;
        this.colorTable[0][1] = camera.posY;
        this.colorTable[0][2] = camera.animState;
    }

    public boolean hasUnits() {
        boolean result = false;
        for (int i = 0; i < this.unitCounts.length; i++) {
            if (this.unitCounts[i] > 0) {
                result = true;
            }
        }
        return result;
    }

    public boolean hasSaveRecord() {
        boolean hasSave = false;
        try {
            // Opening with create set to true makes an empty "S1" store when none exists, so that
            // case reports false; any exception also reports false.
            RecordStore store = RecordStore.openRecordStore("S1", true);
            if (store.getNumRecords() > 0) {
                hasSave = true;
            } else {
                hasSave = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        return hasSave;
    }

    // Sprites near the camera wobble around their position along the circle tables
    public void drawUnitSprite(Graphics g, int i) {
        // Only sprites within 32 pixels of the camera on both axes orbit; the others are drawn at
        // their base position.
        if (Math.abs(camera.posX + camera.offsetX - this.actionCosts[i]) < 32
                && Math.abs(camera.posY + camera.offsetY - this.actionLevels[i]) < 32) {
            // animStep goes back to 0 once it reaches 23 and advances by one for each orbiting
            // sprite drawn.
            if (this.animStep >= 23) {
                this.animStep = 0;
            }

            g.drawImage(this.spriteFrames[particleAlpha[i]][this.animPhase2],
                    this.actionCosts[i] + offsetX + this.sinTable[this.animStep] * particleMax / 1000,
                    this.actionLevels[i] + offsetY + this.cosTable[this.animStep] * particleMax / 1000,
                    Graphics.TOP | Graphics.LEFT);
            this.animStep++;
        } else {
            g.drawImage(this.spriteFrames[particleAlpha[i]][this.animPhase2],
                    this.actionCosts[i] + offsetX,
                    this.actionLevels[i] + offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    public void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("SS", true);
            // An existing store has its record 1 overwritten; an empty one gets a new record with
            // the first byte zeroed.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteBuf2, 0, byteBuf2.length);
            } else {
                byteBuf2[0] = 0;
                store.addRecord(byteBuf2, 0, byteBuf2.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {

        }
    }

    public void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("SS", true);
            if (store.getNumRecords() > 0) {
                // byteBuf2 is replaced by the stored array; if an exception is thrown, the current
                // buffer stays as it is.
                byteBuf2 = store.getRecord(1);
            } else {
                byteBuf2[0] = 0;
                store.addRecord(byteBuf2, 0, byteBuf2.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {

        }
    }

    public static boolean openUrl(String url) {
        try {
            // Gives back platformRequest's own result, and false if the call throws.
            if (!GameHolder.instance.platformRequest(url)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void paintOverlay(Graphics g) {
    }
}
