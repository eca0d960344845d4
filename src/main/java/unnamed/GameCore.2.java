/*
 * Runs the game's frame loop on its own thread and holds the state that loop shares with the rest
 * of the game: per-hero stats, the sprite and party tables, the named image cache and the fields
 * that are saved. run() repeats while running is set, and gameState picks what each frame does:
 * values from -1 to 99 tick the game, run one state's logic, update the battle or the map and
 * count down the end-of-battle messages, while 100 to 102 drive the title and menu screens.
 * startGame fills in the hero stats and then either runs the start script or reads the "S1"
 * record, and saveGame2 writes that record back field by field in the same order, so the two must
 * change together. loadCachedImages and clearImageCache manage a fixed-size cache of split images
 * keyed by name, and getUpgradeCost prices the next level of a hero from its level and base cost.
 */
package unnamed;

import control.GameHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas whose run() is the frame loop; many of its fields are static so they can be read without
 * an instance.
 */
public class GameCore extends GameCanvas implements Runnable {
    boolean running;
    int counter;
    String[] menuItems;
    ItemGrid bank;
    byte[] buffer = new byte[1];
    /**
     * Three frame sets, filled in by startGame from die1, die2 and die3 with cells of 11x11, 16x13
     * and 9x8 pixels.
     */
    Image[][] spriteFrames = new Image[3][];
    static Image[] frameImages;
    static Image bgImage;
    ParticleSystem imageCache;
    ParticleSystem infoPanel;
    public boolean cacheEnabled;
    public boolean hasEvent;
    /**
     * When this is 2 and cacheEnabled is set, infoPanel's sparks are stepped each frame after
     * imageCache's particles.
     */
    public int overlayMode = 1;
    public String[] helpLines2;
    public int score;
    boolean dirty3;
    public final int gap = 2;
    public static int alpha = 255;
    public static int colorRed2 = 0;
    public static int colorGreen = 0;
    static byte gameSpeed = 10;
    /**
     * The four entries of the in-game menu.
     */
    static final String[] menuItems2 = {"保存游戏", "继续上次", "游戏帮助", "返回主菜单"};
    /**
     * Chooses what run() does each frame: 10 reveals images on a schedule, 11 is map play, 12
     * blinks, 14 waits out a timed message, 15 counts HP changes, 40 to 42 repaint an animation,
     * and 100 to 102 are screens outside play.
     */
    static byte gameState;
    /**
     * Used as the frame length in milliseconds: run() waits until this much time has passed since
     * the frame began, and state 14 adds it to elapsed once per frame.
     */
    public static int fighterCount;
    static Image adImage;
    Image backgroundImage;
    int cursorPos;
    int frameCount;
    static ResourceArchive imageLoader;
    static ResourceArchive resourceLoader;
    /**
     * Number of filled slots in cacheNames and cachedImages; a new name always goes into slot
     * cacheSize.
     */
    static byte cacheSize;
    static byte cacheCapacity = 12;
    static String[] cacheNames = new String[cacheCapacity];
    static Image[][] cachedImages = new Image[cacheCapacity][1];
    byte animStep2 = 0;
    byte cursorOffset;
    boolean active = true;
    int bonusTimer;
    int bonusCounter;
    static Monster camera;
    /**
     * Monster entries; run() starts its loop at index 1, so slot 0 is never moved there.
     */
    static SlotTable sprites = new SlotTable(30);
    /**
     * Party Monster entries; slot 0 is skipped when placing members on the trail in state 11.
     */
    static SlotTable partyList = new SlotTable(3);
    /**
     * Moved toward its target by fightRound per frame in state 15, and saved as a short.
     */
    public static int displayHp;
    public static int offsetY;
    String currentStage2;
    static boolean busy;
    boolean canFlee;
    int animOffset;
    int animTick;
    String descText;
    String blankText = new String(" ");
    boolean hasSave;
    int hpValue;
    int mpValue;
    int checkpointX;
    int checkpointY;
    int attackValue;
    int checkpointH;
    byte checkpointDir;
    public static Random random = new Random();
    boolean finished;
    int bossHp;
    static byte[][] ammoLevels = new byte[3][5];
    /**
     * Sixteen rows of (x, y, direction) read by the party-follow step; the save writes it one
     * column at a time inside the per-hero loop.
     */
    int[][] colorTable = new int[16][3];
    static byte[] flags;
    static int[] unitCounts;
    int[] currentStats = new int[3];
    int[] baseCost = new int[3];
    int[] cursorW = new int[3];
    int[] cursorH = new int[3];
    /**
     * Static per-hero arrays, one entry for each of the three heroes, set by startGame from
     * readMapMid or from the save.
     */
    static int[] currentHp = new int[3];
    static int[] baseStats = new int[3];
    static int[] atkArr = new int[3];
    static int[] currentAmmo = new int[3];
    static int[] heroAgi = new int[3];
    static int[] heroMaxHp = new int[3];
    int[] bonusStats = new int[3];
    int[] bulletSpeed = new int[3];
    ItemGrid battleMenu;
    ItemGrid btnExit;
    ItemGrid backPanel;
    ItemGrid btnSkill;
    int blinkTimer;
    int messageX;
    int elapsed;
    boolean blankBackground;
    int actionTick;
    int actionCount;
    int actionMax;
    int actionIndex;
    int fightEnemy;
    int fightParty;
    int fightRound;
    /**
     * Reset to 0 whenever a save is loaded.
     */
    private static int bitCount;
    private static SlotTable pauseTimer;
    /**
     * Number of soundPlayCount entries the save writes; loading reads the count back from the
     * record, so soundPlayCount must hold at least that many entries.
     */
    public static int fpsLimit = 60;
    public static int gameMode;
    public boolean dirty = false;
    public int delayTimer = 0;
    public boolean hasMessage = true;
    public String[] messageLines;
    public String[] altMessageLines;
    /**
     * A value of -1 marks an empty command slot; startGame fills every slot with -1 before
     * loading.
     */
    public byte[][] commandIndexes = new byte[3][5];
    public byte[] commandCounts = new byte[3];
    public boolean enemyTurn = false;
    public boolean imageLoaded = false;
    public String[] keyNames;
    public int[] keyValues;
    public int listSelected;
    public Image backBuffer3;
    public int charIndex2;
    public int charOffset;
    public int frameCounter;
    public int eventsLeft;
    public boolean isQuit;
    public boolean hasSavedPos;
    public boolean exiting;
    public byte difficulty = 0;

    /**
     * Each pass through the loop is one frame, but nothing runs while active is false, and the
     * loop ends only when running is cleared.
     */
    public void run() {
        while (running) {
            if (active) {
                // Particle effects step before the game logic, and hasEvent records whether the
                // spark panel also stepped this frame.
                if (cacheEnabled) {
                    if (imageCache != null) {
                        hasEvent = false;
                        imageCache.stepParticles();
                    }
                    if (overlayMode == 2 && infoPanel != null) {
                        hasEvent = true;
                        infoPanel.stepSparks();
                    }
                }
                // The start time is taken before the frame's work, so the pacing wait below
                // includes the time that work took.
                long currentTimeMillis = System.currentTimeMillis();
                // States -1 through 99 are the in-game states; every other value goes to the
                // screen handling in the else branch.
                if (gameState >= -1 && gameState < 100) {
                    frameCount++;
                    tick();
                    animTick++;
                    // score counts frames while dirty3 is set.
                    if (dirty3) {
                        score++;
                    }
                    switch (gameState) {
                        case 10:
                            // State 10 loads keyNames[k] on the tick equal to keyValues[k], and 15
                            // ticks after the last one it clears the images and starts a new game;
                            // with keyValues {20, 60}, images load at ticks 20 and 60 and the game
                            // starts at tick 76.
                            if (animTick <= 0 || listSelected >= keyNames.length) {
                                if (animTick > keyValues[keyNames.length - 1] + 15 && listSelected >= keyNames.length) {
                                    listSelected = 0;
                                    charIndex2 = 0;
                                    charOffset = 0;
                                    backgroundImage = null;
                                    backBuffer3 = null;
                                    imageLoaded = false;
                                    startGame(false);
                                    break;
                                }
                            } else if (animTick == keyValues[listSelected]) {
                                loadImage(keyNames[listSelected], imageLoader);
                                listSelected++;
                                charIndex2 = 0;
                                charOffset = 0;
                                break;
                            }
                            break;
                        case 11:
                            // When finished is set, a queued move is replayed one step per frame
                            // while actionCount++ <= actionMax; starting at 0 with actionMax 2,
                            // that gives three steps.
                            if (finished) {
                                if (actionCount++ <= actionMax) {
                                    // actionIndex 0 moves the player through onDirectionInput; any
                                    // other value looks up that sprite, tries each of its moveDir
                                    // directions, and then restores the facing given by
                                    // actionTick.
                                    if (actionIndex == 0) {
                                        onDirectionInput(actionTick);
                                    } else {
                                        Monster monster2 = getSpriteById(actionIndex);
                                        monster2.setDirection(actionTick);
                                        for (int i2 = 0; i2 < monster2.moveDir.length; i2++) {
                                            monster2.setDirection(monster2.moveDir[i2]);
                                            if (canPlaceSprite(monster2)) {
                                                // The sprite is active only for the duration of
                                                // pushSprite and is cleared again straight after.
                                                monster2.active = true;
                                                pushSprite(monster2, monster2.animState);
                                                monster2.active = false;
                                            }
                                        }
                                        monster2.setAnim(actionTick);
                                    }
                                } else {
                                    // After the last step, control returns to normal play
                                    // (gameMode 3), actionIndex becomes -1 so no sprite is
                                    // selected, and enemyTurn takes the value of isQuit.
                                    enemyTurn = isQuit;
                                    finished = false;
                                    gameMode = 3;
                                    actionIndex = -1;
                                }
                            } else {
                                applyMenuChoice();
                            }
                            // Sprites with bonusX > 0 move on every second frame, and bonusY
                            // counts their steps; with bonusX 3 the counter reaches 4, drops back
                            // to 0 and the sprite faces its saved direction again.
                            for (int i3 = 1; i3 < sprites.getSize(); i3++) {
                                Monster monster3 = (Monster) sprites.get(i3);
                                if (monster3.bonusX > 0 && frameCount % 2 == 0) {
                                    byte animState = monster3.animState;
                                    monster3.setDirection(animState);
                                    for (int i4 = 0; i4 < monster3.moveDir.length; i4++) {
                                        monster3.setDirection(monster3.moveDir[i4]);
                                        if (canPlaceSprite(monster3)) {
                                            monster3.active = true;
                                            pushSprite(monster3, monster3.animState);
                                            // While gameMode is 5, a successful push with
                                            // cursorOffset at 12 moves cursorOffset to 11 and sets
                                            // animOffset to -1.
                                            if (gameMode == 5 && cursorOffset == 12) {
                                                animOffset = -1;
                                                cursorOffset = 11;
                                            }
                                            monster3.active = false;
                                        }
                                    }
                                    monster3.setAnim(animState);
                                    monster3.bonusY++;
                                    monster3.timer++;
                                    if (monster3.bonusY > monster3.bonusX) {
                                        monster3.bonusY = 0;
                                        monster3.setDirection(animState);
                                    }
                                }
                                if (monster3.onPlayerSide) {
                                    Object monster4 = null;
                                } else {
                                    // Active sprites that are not on the player's side get a new
                                    // direction through randomizeDirection with 30.
                                    if (monster3.active && !monster3.onPlayerSide) {
                                        randomizeDirection(monster3, 30);
                                    }
                                    Object monster5 = null;
                                }
                            }
                            // party members follow the recorded trail, every fourth entry apart
                            int index = 1;
                            for (int i5 = 1; i5 < partyList.getSize(); i5++) {
                                Monster monster6 = (Monster) partyList.get(i5);
                                // Party member k copies row 4k of colorTable, so member 1 uses row
                                // 4 and member 2 uses row 8; with 16 rows, member 3 would be the
                                // last one that fits.
                                monster6.spareT = colorTable[index * 4][0];
                                monster6.spareU = colorTable[index * 4][1];
                                monster6.animState = (byte) colorTable[index * 4][2];
                                monster6.posX = monster6.spareT;
                                monster6.posY = monster6.spareU;
                                index++;
                                Object monster7 = null;
                            }
                            break;
                        case 12:
                            // blinkTimer goes 1, 2, 3, 4, and then the check that sees 4 resets it
                            // to 0.
                            if (blinkTimer++ > 3) {
                                blinkTimer = 0;
                                break;
                            }
                            break;
                        case 14:
                            // Time builds up in milliseconds until it reaches messageX, and a
                            // messageX of 0 or less keeps the message up; afterwards the state
                            // goes back to 11, or to 16 with battleMenu active when cursorOffset
                            // is 16.
                            elapsed += fighterCount;
                            if (messageX > 0 && elapsed >= messageX) {
                                blankBackground = false;
                                elapsed = 0;
                                btnExit = null;
                                setGameState(3);
                                // Set straight after setGameState(3), so map play resumes whatever
                                // that call stored.
                                gameState = 11;
                                if (cursorOffset == 16) {
                                    gameState = cursorOffset;
                                    battleMenu.activate();
                                    break;
                                }
                            }
                            break;
                        case 15:
                            // fightEnemy and fightParty each move toward zero by fightRound per
                            // frame, and displayHp and offsetY shift by the same amount; with
                            // fightEnemy 30 and fightRound 10, displayHp drops by 30 over three
                            // frames.
                            if (fightEnemy > 0) {
                                fightEnemy -= fightRound;
                                displayHp -= fightRound;
                            }
                            if (fightEnemy < 0) {
                                fightEnemy += fightRound;
                                displayHp += fightRound;
                            }
                            if (fightParty > 0) {
                                fightParty -= fightRound;
                                offsetY -= fightRound;
                            }
                            if (fightParty < 0) {
                                fightParty += fightRound;
                                offsetY += fightRound;
                            }
                            // The state ends only when both counters are exactly zero, which
                            // happens when each is a multiple of fightRound.
                            if (fightEnemy == 0 && fightParty == 0) {
                                busy = false;
                                setGameState(3);
                                gameState = 11;
                                break;
                            }
                            break;
                        case 40:
                        case 41:
                            repaint();
                            break;
                        case 42:
                            animStep2++;
                            // When animStep2 reaches 12 the state becomes 41, and when it reaches
                            // 32 the state becomes 40.
                            if (animStep2 == 12) {
                                gameState = 41;
                            } else if (animStep2 == 32) {
                                gameState = 40;
                            }
                            repaint();
                            break;
                        default:
                            break;
                    }
                    // canFlee decides between the battle update and the map refresh, and state 9
                    // gets no battle update.
                    if (canFlee && gameState != 9) {
                        updateBattle();
                    }
                    if (!canFlee) {
                        refresh();
                    }
                    // End-of-battle countdown, one step per frame: with alternate lines,
                    // messageLines show at 20 and altMessageLines at 10; otherwise messageLines
                    // show at 10, or a single fixed line if hasMessage is false; at 0
                    // handleState(57) runs.
                    if (dirty) {
                        releaseRefs();
                        if (hasMessage) {
                            if (altMessageLines != null) {
                                if (delayTimer == 20) {
                                    btnSkill = createMenu(messageLines);
                                } else if (delayTimer == 10) {
                                    btnSkill = createMenu(altMessageLines);
                                }
                            } else if (delayTimer == 10) {
                                btnSkill = createMenu(messageLines);
                            }
                        } else if (delayTimer == 10) {
                            String[] messages = new String[1];
                            messages[0] = "战斗失败";
                            btnSkill = createMenu(messages);
                        }
                        if (delayTimer == 0) {
                            handleState(57);
                        }
                        delayTimer--;
                    }
                } else {
                    switch (gameState) {
                        case 100:
                            animTick++;
                            // The splash screen loads /sp.i at tick 30 and the menu resources at
                            // tick 50, repainting every frame.
                            if (animTick == 30) {
                                backgroundImage = imageLoader.getImage("/sp.i");
                            } else if (animTick == 50) {
                                loadMenuResources();
                            }
                            repaint();
                            break;
                        case 101:
                            animTick++;
                            repaint();
                            break;
                        case 102:
                            // State 102 scrolls backPanel and repaints every frame.
                            backPanel.updateScroll();
                            repaint();
                            break;
                        default:
                            break;
                    }
                }
                // frame pacing
                while (System.currentTimeMillis() - currentTimeMillis < fighterCount) {
                    // Busy-waits with yields; with fighterCount 50 a frame lasts at least 50 ms,
                    // about 20 frames per second, and a frame that already took longer does not
                    // wait.
                    Thread.yield();
                }
            }
        }
        // Reached only after running is cleared.
        GameHolder.exit();
    }

    /**
     * Adds up the width of each character, so an empty string measures 0.
     */
    public static int measureText(String text, Font font) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
     * draws the fill on top; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, 20);
    }

    // Splits text into lines no wider than maxWidth, also breaking at '\n'.
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lastBreak = 0;
        int lineWidth = 0;
        int lineCount = 0;
        // Widths come from the inherited mediumBoldFont, and the running width resets at each
        // break.
        SlotTable lines = new SlotTable(90);
        for (int i = 1; i < text.length(); i++) {
            lineWidth += mediumBoldFont.charWidth(text.charAt(i));
            // The character that triggers a width break starts the next line, while a '\n' is
            // dropped because lineStart skips past it.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lastBreak = i;
                lines.add(new String(text.substring(lineStart, lastBreak)));
                lineStart = i;
                if (text.charAt(i) == '\n') {
                    lineStart++;
                }
                lineCount++;
                lineWidth = 0;
            }
        }
        // The tail after the last break is added too; for "ab\ncd" the loop emits "ab" at the
        // '\n', and the tail skips it and adds "cd", while an empty text yields an empty array.
        if (lastBreak < text.length()) {
            if (text.charAt(lastBreak) == '\n') {
                lastBreak++;
            }
            lines.add(new String(text.substring(lastBreak, text.length())));
        }
        String[] result = new String[lines.getSize()];
        for (int i = 0; i < lines.getSize(); i++) {
            result[i] = (String) lines.get(i);
        }
        return result;
    }

    // Resets the game state; when continueGame is set, loads the saved game from record store "S1".
    public void startGame(boolean continueGame) {
        try {
            // Any exception stops the remaining image loads and is ignored, so the later frame
            // arrays are left as they were.
            spriteFrames[0] = splitImage(Image.createImage("/die1.i"), 11, 11, -1);
            spriteFrames[1] = splitImage(Image.createImage("/die2.i"), 16, 13, -1);
            spriteFrames[2] = splitImage(Image.createImage("/die3.i"), 9, 8, -1);
            frameImages = splitImage(Image.createImage("/rain.i"), 7, 16, -1);
            bgImage = Image.createImage("/hit.i");
        } catch (Exception ex) {
        }
        hasSavedPos = continueGame;
        exiting = false;
        // The camera is the player-side Monster whose position and facing are saved and restored.
        camera = new Monster(0, 0, 1, -4, random);
        camera.onPlayerSide = true;
        // Each hero's stats come from readMapMid(hero, column), and current HP and ammo start
        // equal to their maximums; cursorH is the level that getUpgradeCost uses.
        for (int i = 0; i < 3; i++) {
            currentStats[i] = 0;
            baseCost[i] = 0;
            cursorH[i] = 1;
            cursorW[i] = readMapMid(i, 1);
            currentHp[i] = readMapMid(i, 2);
            baseStats[i] = currentHp[i];
            atkArr[i] = readMapMid(i, 3);
            currentAmmo[i] = atkArr[i];
            heroAgi[i] = readMapMid(i, 4);
            heroMaxHp[i] = readMapMid(i, 5);
            bonusStats[i] = readMapMid(i, 7);
            bulletSpeed[i] = readMapMid(i, 8);
        }
        // Hero 0 starts at level 2 with a base cost of 1333, so its next upgrade costs 1333 * 200
        // / 105 = 2539.
        cursorH[0] = 2;
        currentStats[0] = 700;
        baseCost[0] = 1333;
        // Another name for the same array, so hero 2's attack and current ammo both become 2000.
        int[] currentAmmoAlias = currentAmmo;
        atkArr[2] = 2000;
        currentAmmoAlias[2] = 2000;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                commandIndexes[i][j] = -1;
            }
            commandCounts[i] = -1;
        }
        adImage = resourceLoader.getImage("/ad.i");
        offsetY = 0;
        displayHp = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                ammoLevels[i][j] = -1;
            }
        }
        // flags is indexed by unitCounts' positions, so it must be at least as long as unitCounts.
        for (int i = 0; i < unitCounts.length; i++) {
            unitCounts[i] = 0;
            flags[i] = -1;
        }
        initGame();
        if (continueGame) {
            try {
                // Opening with create set to true makes an empty store if none exists; in that
                // case, or on any exception, the method returns without running the start script.
                RecordStore store = RecordStore.openRecordStore("S1", true);
                if (store.getNumRecords() > 0) {
                    gameMode = 5;
                    pauseTimer.reset();
                    frameCounter = 0;
                    System.gc();
                    blankText = " ";
                    refresh();
                    byte[] record = store.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    // Reads fields in exactly the order saveGame2 writes them; a leading short
                    // gives the number of soundPlayCount ints.
                    short readShort = dataIn.readShort();
                    for (int i = 0; i < readShort; i++) {
                        soundPlayCount[i] = dataIn.readInt();
                    }
                    displayHp = dataIn.readShort();
                    offsetY = dataIn.readShort();
                    camera.posX = dataIn.readShort();
                    camera.posY = dataIn.readShort();
                    camera.accumX = dataIn.readShort();
                    camera.accumY = dataIn.readShort();
                    camera.animState = dataIn.readByte();
                    // Keeps the loaded values as a baseline in hpValue and mpValue.
                    hpValue = displayHp;
                    mpValue = offsetY;
                    // Strings are stored as one length byte followed by that many bytes.
                    byte[] nameBytes = new byte[dataIn.readByte()];
                    dataIn.read(nameBytes);
                    descText = new String(nameBytes);
                    byte[] textBytes = new byte[dataIn.readByte()];
                    dataIn.read(textBytes);
                    String text = new String(textBytes);
                    bossHp = dataIn.readInt();
                    for (int i = 0; i < unitCounts.length; i++) {
                        unitCounts[i] = dataIn.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                            ammoLevels[i][j] = dataIn.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                            commandIndexes[i][j] = dataIn.readByte();
                        }
                        commandCounts[i] = dataIn.readByte();
                        currentStats[i] = dataIn.readInt();
                        baseCost[i] = dataIn.readInt();
                        cursorW[i] = dataIn.readInt();
                        cursorH[i] = dataIn.readByte();
                        currentHp[i] = dataIn.readInt();
                        baseStats[i] = dataIn.readInt();
                        atkArr[i] = dataIn.readInt();
                        currentAmmo[i] = dataIn.readInt();
                        heroAgi[i] = dataIn.readInt();
                        heroMaxHp[i] = dataIn.readInt();
                        bonusStats[i] = dataIn.readInt();
                        bulletSpeed[i] = dataIn.readInt();
                        // colorTable is restored one column per hero, 16 shorts each, matching how
                        // the save writes it.
                        for (int j = 0; j < 16; j++) {
                            colorTable[j][i] = dataIn.readShort();
                        }
                    }
                    difficulty = dataIn.readByte();
                    // The loaded camera position, offsets and facing also become the checkpoint.
                    checkpointX = camera.posX;
                    checkpointY = camera.posY;
                    attackValue = camera.accumX;
                    checkpointH = camera.accumY;
                    checkpointDir = camera.animState;
                    bitCount = 0;
                    pauseTimer.add(new StringBuffer().append("M").append(descText).toString());
                    pauseTimer.add(new StringBuffer().append("6").append(text).toString());
                    dataIn.close();
                    Object dataInputStream = null;
                    Object byteArrayInputStream = null;
                    store.closeRecordStore();
                    Object recordRef = null;
                    // The loaded state is applied through loadGame before play resumes in gameMode
                    // 3.
                    loadGame();
                    System.gc();
                    gameMode = 3;
                    return;
                }
                gameMode = 3;
                store.closeRecordStore();
                return;
            } catch (Exception ex) {
                return;
            }
        }
        // A new game runs the /start.s script once the state has been reset.
        loadScript(resourceLoader, "/start.s");
    }

    // Writes the game state as the single record of record store "S1".
    public void saveGame2() {
        try {
            RecordStore.openRecordStore("S1", true).closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // fpsLimit is written as the count, followed by that many soundPlayCount values.
            dataOut.writeShort(fpsLimit);
            for (int i = 0; i < fpsLimit; i++) {
                dataOut.writeInt(soundPlayCount[i]);
            }
            dataOut.writeShort(displayHp);
            dataOut.writeShort(offsetY);
            dataOut.writeShort(camera.posX);
            dataOut.writeShort(camera.posY);
            dataOut.writeShort(camera.accumX);
            dataOut.writeShort(camera.accumY);
            dataOut.writeByte(camera.animState);
            // Each string is written as a one-byte length followed by its bytes, the layout
            // startGame reads back.
            dataOut.writeByte(descText.length());
            dataOut.write(descText.getBytes());
            dataOut.writeByte(currentStage2.length());
            dataOut.write(currentStage2.getBytes());
            dataOut.writeInt(bossHp);
            for (int i = 0; i < unitCounts.length; i++) {
                dataOut.writeInt(unitCounts[i]);
            }
            // The per-hero block order here must match the read loop in startGame field for field.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dataOut.writeByte(ammoLevels[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    dataOut.writeByte(commandIndexes[i][j]);
                }
                dataOut.writeByte(commandCounts[i]);
                dataOut.writeInt(currentStats[i]);
                dataOut.writeInt(baseCost[i]);
                dataOut.writeInt(cursorW[i]);
                dataOut.writeByte(cursorH[i]);
                dataOut.writeInt(currentHp[i]);
                dataOut.writeInt(baseStats[i]);
                dataOut.writeInt(atkArr[i]);
                dataOut.writeInt(currentAmmo[i]);
                dataOut.writeInt(heroAgi[i]);
                dataOut.writeInt(heroMaxHp[i]);
                dataOut.writeInt(bonusStats[i]);
                dataOut.writeInt(bulletSpeed[i]);
                for (int j = 0; j < 16; j++) {
                    dataOut.writeShort(colorTable[j][i]);
                }
            }
            dataOut.writeByte(difficulty);
            RecordStore store = RecordStore.openRecordStore("S1", true);
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            byteOut.close();
            dataOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs after the try block, so the message, saveGame and hasSave all happen whether or not
        // writing the record succeeded.
        showText("游戏已保存", 2000);
        saveGame();
        hasSave = true;
    }

    /**
     * Empties both sprite tables and swaps in fresh cache arrays; the old arrays are dropped
     * before System.gc() so their images can be collected.
     */
    public static void clearImageCache() {
        if (sprites != null) {
            sprites.reset();
        }
        if (partyList != null) {
            partyList.reset();
        }
        cacheNames = null;
        cachedImages = (Image[][]) null;
        System.gc();
        cacheNames = new String[cacheCapacity];
        cachedImages = new Image[cacheCapacity][1];
        cacheSize = 0;
    }

    // Returns the frames of the named image, splitting and caching it on first use.
    public static Image[] loadCachedImages(ResourceArchive archive, String name, int frameWidth, int frameHeight) {
        // Names are compared with compareTo, and the search stops at the first match.
        int index = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (name.compareTo(cacheNames[i]) == 0) {
                index = i;
                break;
            }
        }
        // On a miss the image is split and stored in the next free slot; the table holds
        // cacheCapacity (12) names.
        if (index == -1) {
            cacheNames[cacheSize] = name;
            cachedImages[cacheSize] = splitImage(archive.getImage(name), frameWidth, frameHeight, -1);
            cacheSize++;
            return cachedImages[cacheSize - 1];
        }
        // A slot whose frames were cleared is reloaded, but later calls get the frames as first
        // split and their frameWidth and frameHeight are not used.
        if (cachedImages[index] == null) {
            cachedImages[index] = splitImage(archive.getImage(name), frameWidth, frameHeight, -1);
        }
        return cachedImages[index];
    }

    /**
     * Levels 0, 1 and 2 have fixed prices, and higher levels scale baseCost by a factor that falls
     * within each tier, using integer division after the multiplication.
     */
    public int getUpgradeCost(int unit) {
        if (cursorH[unit] == 0) {
            return 100;
        }
        if (cursorH[unit] == 1) {
            return 250;
        }
        if (cursorH[unit] == 2) {
            return 700;
        }
        if (cursorH[unit] > 2 && cursorH[unit] < 7) {
            // Levels 3 to 6: with baseCost 1333, level 3 costs 1333 * 200 / 105 = 2539.
            return baseCost[unit] * (200 - ((cursorH[unit] - 3) * 10)) / 105;
        }
        if (cursorH[unit] >= 7 && cursorH[unit] <= 10) {
            // Levels 7 to 10: with baseCost 1333, level 7 costs 1333 * 167 / 105 = 2120.
            return baseCost[unit] * (175 - ((cursorH[unit] - 6) * 8)) / 105;
        }
        if (cursorH[unit] >= 11 && cursorH[unit] < 20) {
            return baseCost[unit] * (155 - ((cursorH[unit] - 10) * 5)) / 102;
        }
        if (cursorH[unit] >= 20 && cursorH[unit] < 30) {
            return baseCost[unit] * (130 - ((cursorH[unit] - 19) * 2)) / 105;
        }
        // Levels 30 and up, and negative levels, cost baseCost * 102 / 100, so 1333 gives 1359.
        return baseCost[unit] * 102 / 100;
    }
}
