/*
 * Sets up the game canvas. The constructor fixes the screen size, then loads or creates a two-byte
 * flag record in the "ST" record store, starts the game thread and loads shared resources.
 * loadResources reads the main pack and fills static name and description tables from counted
 * binary tables, then ends in state 99. loadMenuResources later loads menu art and builds the main
 * menu panel, ending in state 101. restartGame leaves the menu either through startGame or by
 * loading the main script and entering state 10. hideNotify parks the current state in 81 and
 * records where to resume.
 */
package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Acts as both the canvas and the Runnable of its own thread. The constructor starts that thread
 * before calling loadResources, so the thread is already running while the tables and images are
 * still being loaded.
 */
public class GameCore extends BaseCanvas implements Runnable {
  boolean running;
  int tick;
  private Thread gameThread;
  Image backBuffer;
  Image soundImage;
  String[] menuItems;
  int menuState2 = 0;
  /**
   * Two labels used as a small list menu's entries; their order fixes which index selects which
   * action.
   */
  static final String[] menuLabels = { "排名", "复活" };
  Menu listMenu;
  Menu bank;
  public static String[] helpLines;
  public static String[] skillDescs;
  private String smsNumber = "10600000000";
  private String smsCode = "SMS_CODE_PLACEHOLDER";
  private String smsText = "";
  private String smsResult = "";
  static byte[] armData;
  boolean smsSent = false;
  byte[] buffer = new byte[1];
  byte menuState = 0;
  boolean canDraw = true;
  String currentName;
  byte currentStage = 0;
  byte lastKey = 0;
  byte[] byteBuf2 = new byte[2];
  String hintText;
  String currentName2;
  /**
   * Both tables have 24 entries with values in the range -1000 to 1000, so any index must stay
   * within 0 to 23. cosTable[i] equals sinTable[(i + 18) % 24]; for example, cosTable[0] is 0, the
   * same as sinTable[18].
   */
  int[] sinTable = { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707,
      -500, -256, 0, 256, 500, 707, 866, 966 };
  int[] cosTable = { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866,
      -966, -1000, -966, -866, -707, -500, -256 };
  Image[][] spriteFrames = new Image[3][];
  public int particleMax = 20;
  /**
   * These three arrays are sized from particleMax when the object is built, so changing
   * particleMax afterwards does not resize them.
   */
  public int[] actionCosts = new int[particleMax];
  public int[] actionLevels = new int[particleMax];
  public int[] particleAlpha = new int[particleMax];
  public int particleCount = 0;
  static Image[] panelImages;
  static Image bgImage;
  GameData imageCache;
  GameData infoPanel;
  public boolean cacheEnabled;
  public boolean hasEvent;
  public int overlayMode = 1;
  public int maxStage = 9;
  public String[] helpLines2;
  public int score;
  boolean dirty3;
  public final int GAP = 2;
  public static int alpha = 255;
  public static int colorRed2 = 0;
  public static int colorGreen = 0;
  public static int blue = 0;
  // 按 ARGB 顺序拼成的颜色值
  public static int argbColor = alpha * 16777216 + colorRed2 * 65536 + colorGreen * 256
      + blue;
  public int frameCount2 = 0;
  /**
   * Each row holds four coordinates; armOffsets has the same two-row shape, so a row index chosen
   * for one table must be valid for the other.
   */
  static int[][] armPositions = { { 82, 61, 103, 83 }, { 107, 79, 135, 108 } };
  static int[][] armOffsets = { { 47, 70, 69, 92 }, { 60, 90, 90, 120 } };
  public static byte baseDamage = 36;
  static byte[] checkData;
  static byte[] mapTilesLow;
  static byte[] mapTilesHigh;
  static byte defaultAttr = 18;
  static byte bytesPerCell = 2;
  static byte gameSpeed = 10;
  static byte mapColsHigh = 6;
  /**
   * Two text pages: index 0 is the key guide and index 1 is the about page. The embedded newlines
   * control line breaks when the text is wrapped for display.
   */
  static String[] helpTexts = {
      "\n   - 按键说明 -\n " +
          "\n移动：\n    方向键 或 2,4,6,8\n" +
          "\n游戏菜单：\n    左软键\n" +
          "\n取消及系统菜单：\n    右软键\n" +
          "\n确定：\n    左软键\n" +
          "\n对话和攻击敌人：\n    数字键 5\n" +
          "\n",
      "\n游戏名字：灵兽封神榜\n" +
          "版本号：1.0.0\n" +
          "游戏类型：角色扮演\n" +
          "游戏运营商：示例\n" +
          "示例游戏运营商\n" +
          "客服电话：\n" +
          "000-00000000\n" +
          "客服邮箱：support@mail.example" };
  /**
   * The panel built in loadMenuResources uses these entries in this order; index 1 is the entry
   * disabled when no save record exists.
   */
  static final String[] mainMenu = { "新的历程", "旧的回忆", "游戏帮助",
      "游戏关于", "更多游戏", "退出游戏" };
  static final String[] mainMenuLabels = { "人物", "物品", "技能", "卷轴", "系统" };
  static final String[] menuItems2 = { "保存游戏", "继续上次", "游戏帮助", "返回主菜单" };
  static final String[] soundLabels = { "音效：" };
  static final String[] musicLabels = { "音效：" };
  static final String[] yesNoLabels = { "是", "否" };
  static final String[] attackTexts = { "攻击", "魔法", "防御", "物品", "逃跑" };
  static final String[] onOffLabels = { "开", "关" };
  static byte gameState;
  public static int fighterCount;
  static final String[] spellNames = { "恢复术", "天使之泪", "圣光弹", "火雨术", "剑刃风暴", "旋风剑", "流星斩", "剑刃风暴",
      "水晶之星", "火焰爆弹", "陨落术", "雷霆一击", "玄异光环" };
  static Image[] borderImages;
  static Image numberImage;
  static Image arrowImage;
  static Image adImage;
  Image gaugeImage;
  Image hpBarImage;
  Image itemIcon;
  Image alertImage;
  Image backgroundImage;
  Image menuBgImage;
  Image backBuffer2;
  Image frameImage;
  Image[] cornerImages;
  int cursorPos;
  Image[] armorImages = new Image[3];
  Image[] charImages = new Image[4];
  Image[][] armSprites = new Image[3][1];
  Image[][] enemyFrames = new Image[3][1];
  Image[][] faceFrames = new Image[3][1];
  int frameCount;
  static ResourceFile imageLoader;
  static ResourceFile resourceLoader;
  static byte cacheSize;
  static byte cacheCapacity = 12;
  /**
   * cacheNames and cachedImages are both sized by cacheCapacity at class load, so they stay
   * index-parallel with 12 slots each.
   */
  static String[] cacheNames = new String[cacheCapacity];
  static Image[][] cachedImages = new Image[cacheCapacity][1];
  static int colorRed = 0xff0000;
  static int colorWhite = 0xffffff;
  static int colorBlack = 0;
  static int colorBrown = 0x8f4700;
  static int colorYellow = 0xffff00;
  static int colorGreen2 = 0x00ff00;
  byte cursorDir = 0;
  boolean confirmed = false;
  byte animStep2 = 0;
  byte cursorOffset;
  byte phase;
  byte returnState;
  boolean active = true;
  static int battleState;
  boolean attackDone;
  boolean isSkilling;
  static boolean bossActive;
  boolean gameOver;
  static boolean hitLock;
  boolean isDead;
  boolean defeatedFlag;
  int cameraX;
  int cameraY;
  int enemyTotalHp;
  int bonusTimer;
  int bonusCounter;
  int damageDealt;
  int lastSkill;
  Image[] tileImages;
  static Monster camera;
  /**
   * sprites has room for 30 objects; partyList has room for 3, matching the three-element per-hero
   * stat arrays further down.
   */
  static ObjectList sprites = new ObjectList(30);
  static ObjectList partyList = new ObjectList(3);
  static Monster[] heroes;
  static Monster[] activeHeroes;
  byte collisionDepth = 2;

  public static int hpBarRatio;

  public static int offsetY;
  String currentStage2;
  String[] itemSlots;
  int[] hpValues;
  byte[] flagBytes;
  int mapCols;
  int mapRows;
  int tileWidth;
  int tileHeight;
  int maxTileX;
  int maxTileY;
  static boolean dirLeft;
  static boolean dirRight;
  static boolean dirUp;
  static boolean dirDown;
  static boolean busy;
  static boolean dirFire;
  int animPhase;
  boolean canFlee;
  int animOffset;
  int cursorIndex;
  boolean blocked;
  static Image bgImage2;

  int fadeAlpha;
  int animTick;
  String errorText = null;
  int lastTileIndex;
  String labelText;
  String descText;
  String blankText = new String(" ");
  int monsterCounter;
  boolean hasSave;

  public static Random random = new Random();
  int scrollPos;
  int scrollMax;

  public static String[] itemNames;
  public static String[] armorDescs;
  public static String[] weaponNames;
  public static String[] weaponDescs;
  public static String[] itemKeys;
  public static String[] itemDescs;
  boolean showTip;
  int tipTimer;
  boolean showFlash;
  int flashTimer;
  int hpValue;
  int mpValue;
  int checkpointX;
  int checkpointY;
  int attackValue;
  int checkpointH;
  byte checkpointDir;

  Image[] starImages = new Image[2];
  Image[] ksanImages = new Image[6];
  int hudX = 27;
  int hudY = 84;
  /**
   * Both tables have 19 entries and start and end on the same value (56 and 51), so stepping an
   * index through them and wrapping back to 0 gives a smooth loop without a jump.
   */
  public final int[] bobOffsets = { 56, 48, 41, 35, 32, 32, 35, 41, 48, 56, 64, 71, 77, 80, 80, 77, 71, 64,
      56 };
  public final int[] pulseOffsets = { 51, 52, 56, 63, 71, 79, 87, 94, 98, 99, 98, 94, 87, 79, 71, 63, 56,
      52, 51 };
  /**
   * Offsets rise in steps of 3, from 0 to 15.
   */
  public final int[] scrollOffsets = { 0, 3, 6, 9, 12, 15 };
  int bossHp;
  public int activeIndex = 0;

  static int mapCount = 31;
  static byte[][] ammoLevels = new byte[3][5];
  int[][] colorTable = new int[16][3];
  static byte[] flags;
  static int[] unitCounts;
  byte columnA = 1;
  byte columnB = 2;
  int[] currentStats = new int[3];
  int[] baseCost = new int[3];
  int[] cursorW = new int[3];
  int[] cursorH = new int[3];
  static int[] currentHp = new int[3];
  static int[] baseStats = new int[3];
  static int[] atkArr = new int[3];
  static int[] currentAmmo = new int[3];
  static int[] heroAgi = new int[3];
  static int[] heroMaxHp = new int[3];
  int[] bonusStats = new int[3];
  int[] bulletSpeed = new int[3];

  Menu btnOk;
  Menu btnCancel;
  Menu btnHelp;
  Menu battleMenu;
  Menu btnLoad;
  Menu btnExit;
  Menu skillMenu;
  Menu btnSound;
  Menu btnOption;
  Menu btnBack;
  Menu actionMenu;
  Menu backPanel;
  Menu archivePanel;
  Menu btnSkill;
  Menu btnItem;
  Menu btnStatus;
  static String[] actionNames;
  String currentItemName;
  int blinkTimer;
  int messageX;
  int elapsed;
  final int STEP = 2;
  int firstVisible = 0;
  boolean blankBackground;
  int actionTick;
  int actionCount;
  int actionMax;
  int actionIndex;
  static String[] cardNames;
  int fightEnemy;
  int fightParty;
  int fightRound;
  String infoText;
  private static int bitCount;
  private static ObjectList pauseTimer;
  public static int fpsLimit = 60;
  public static int sleepMs = 0;
  /**
   * soundPlayCount holds one counter per name, in the same order, so an index into one array is an
   * index into the other.
   */
  public static String[] soundNames = { "s", "gs", "del", "say", "say1",
      "mmsay", "say4", "msay", "ark1", "ark2", "ark3", "ark4", "ark5", "ark6", "ark7", "ark8",
      "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7", "good", "win",
      "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "bo",
      "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1",
      "sok", "sp", "sp1", "sp2", "sp3", "sp4", "ping", "blow", "send", "give", "R1",
      "R2" };
  public static int[] soundPlayCount = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  public static int gameMode = 0;
  public static String currentScript;

  public int[] activeHeroIndex;

  public int[] enemyOrder;

  public static int dialogX = 0;
  public static int dialogY = 0;

  public static boolean isDebug = true;

  public int[] enemyLevels;

  public int[] enemyCounts;

  public int heroCount = -1;

  public int enemyCursor = -1;

  public int[] enemyTypes;

  public int currentIndex = -1;

  public int activeHero = -1;
  public static int[] chargeProgress;
  public int[] enemyCharge;
  public byte lastIndex = 0;
  /**
   * columnOffsetX and columnOffsetY are indexed by the same column number from 0 to 2; the middle
   * column has no offset, and the outer two are shifted 24 pixels sideways and 12 pixels
   * vertically in opposite directions.
   */
  public final int[] columnOffsetX = { 24, 0, -24 };
  public final int[] columnOffsetY = { -12, 0, 12 };
  public int bulletCount;
  public int bulletIndex;
  public int enemyCount;
  public int enemyIndex;

  public int cameraTileX;
  public int cameraTileY;

  public int facing;

  public int hitsLeft = 2;

  public static int lastWidth;
  public static int lastHeight;

  public int battleBonus;

  public int flashColor;
  int[] slotIds = new int[12];
  int[] slotCounts = new int[12];

  public boolean dirty = false;

  public int delayTimer = 0;

  public boolean hasMessage = true;

  public String[] bonusNames;
  public String[] levelNames;
  public byte[][] commandIndexes = new byte[3][5];
  public byte[] commandCounts = new byte[3];

  public boolean enemyTurn = false;

  public String helpText = "";
  public byte fadeLevel;
  public boolean imageLoaded = false;

  public String[] keyNames;

  public int[] keyValues;

  public int listSelected;

  public static Image cursorImg;

  public int idleTimer;

  public String[] choiceTexts;

  public int[] charPositions;
  public Image backBuffer3;

  public int fadeTimer = 0;
  public int charIndex = 0;
  public int charIndex2;
  public int charOffset;
  public int hpBarW;
  public int hpBarH;

  boolean isHoldingKey;

  public int idleTicks;

  public int frameCounter;
  public int lives;
  public int charWidth2;
  public int snowTimer;
  public Image[] digitImages;
  public boolean isDigitMode;
  public int digitCount;
  /**
   * The two flag bytes stored in the "ST" record store. The constructor either replaces this array
   * with the stored record or writes its initial contents as the first record.
   */
  public static byte[] flagBuffer = new byte[2];

  public boolean dirty2 = true;
  public int menuBtnX;

  public int eventsLeft;
  public int menuBtnW;

  public int menuBtnH;
  public boolean isMenuOpen;

  public int bonus = 0;
  public boolean attackAll;
  public boolean[] dirtyRows;

  public int hoverIndex = -1;
  boolean autoTarget = false;
  public boolean isQuit;
  public boolean hasSavedPos;
  public boolean exiting;
  public byte difficulty = 0;
  public static boolean isSplash;
  public byte nextState;
  public static Sprite playerSprite;
  public static int mapSeed = 0;
  public static int[] pixelBuffer;
  int animStep = 0;
  int animPhase2 = 0;
  /**
   * Measured once from the default font when the object is built; wrapping and layout that use
   * these assume the default font does not change.
   */
  int charWidth = Font.getDefaultFont().charWidth('上');

  int lineHeight = Font.getDefaultFont().getHeight();

  public GameCore() {
    setFullScreenMode(true);
    this.running = true;

    // The size is read from the device only when both values are still zero, so an already-known
    // size is kept. When the device reports a height of 141 or 144, the game uses 208 instead.
    if (screenWidth == 0 && screenHeight == 0) {
      setFullScreenMode(true);

      screenWidth = getWidth();
      screenHeight = getHeight();
      if (screenHeight == 141 || screenHeight == 144)
        screenHeight = 208;
      System.out.println("gameWidth = " + screenWidth);
      System.out.println("gameHeight = " + screenHeight);
    }

    originX = (screenWidth - screenWidth) / 2;
    originY = (screenHeight - screenHeight) / 2;

    // Holds a quarter of the screen's rows at full width; for example, at 176 by 208 this is 176 *
    // 52 = 9152 ints.
    pixelBuffer = new int[screenWidth * (screenHeight >> 2)];

    try {
      RecordStore store = RecordStore.openRecordStore("ST", true);
      // An existing store supplies record 1 as the flag bytes. On first run the store is empty, so
      // both bytes are set to 1 (flagCopy is the same array) and saved as the first record.
      if (store.getNumRecords() > 0) {
        flagBuffer = store.getRecord(1);
      } else {
        byte[] flagCopy = flagBuffer;
        flagBuffer[1] = 1;
        flagCopy[0] = 1;

        store.addRecord(flagBuffer, 0, flagBuffer.length);
      }
      store.closeRecordStore();
    } catch (Exception e1) {
      // Ignore exception
    }
    this.charWidth2 = this.mediumBoldFont.charWidth('我');

    fighterCount = 100;
    // The thread starts before loadResources, so anything the thread reads from the loaded tables
    // may not be ready yet during this window.
    this.gameThread = new Thread(this);
    this.gameThread.start();
    loadResources();
  }

  public void hideNotify() {
    this.active = false;
    // The guard keeps a second hide while already in state 81 from overwriting the remembered
    // state with 81 itself. State 11 opens the save menu, while a negative phase instead stores
    // the state in returnState and sets nextState to 19 before parking.
    if (gameState != 81) {
      nextState = cursorOffset = gameState;
      if (gameState == 11) {
        nextState = cursorOffset = gameState;
        showSaveMenu();
      } else if (phase < 0) {
        returnState = gameState;
        nextState = 19;
      }
      gameState = 81;
    }
  }

  public void showNotify() {
  }

  public void onPauseChanged(boolean paused) {
  }

  public void loadResources() {
    this.imageLoader = new ResourceFile("/ma.pak");

    this.backgroundImage = this.imageLoader.getImage("/mo.i");

    /*
     * 加载声音图
     */
    this.soundImage = this.imageLoader.getImage("/sound.i");

    int i1;

    armData = this.imageLoader.getDecompressed("/g1.arm");

    // 前两个字节是条目数（高位在前）
    mapCount = (armData[0] << 8 | armData[1] & 0xFF);
    helpLines = new String[mapCount];
    skillDescs = new String[mapCount];

    parseLabelPairs("/g1.ars", mapCount, helpLines, skillDescs);

    for (i1 = 0; i1 < this.helpLines.length; i1++) {
      this.helpLines[i1] = helpLines[i1];
    }

    mapTilesLow = this.imageLoader.getDecompressed("/g.arm");

    // mapCount is reused here as a temporary count for the item tables, so its value between here
    // and the reset below is the table size, not the map count.
    mapCount = (mapTilesLow[0] << 8 | mapTilesLow[1] & 0xFF);
    itemNames = new String[mapCount];
    armorDescs = new String[mapCount];

    parseLabelPairs("/g.ars", mapCount, itemNames, armorDescs);

    // Reset to 31 before sizing unitCounts and flags, so those two arrays always get 31 slots
    // whatever the table headers said.
    mapCount = 31;

    unitCounts = new int[mapCount];
    flags = new byte[mapCount];

    checkData = this.imageLoader.getDecompressed("/g.spr");

    // The weapon and skill tables use the same two-byte, high-byte-first count header; i1 is
    // reused as that count.
    i1 = (checkData[0] << 8 | checkData[1] & 0xFF);
    weaponNames = new String[i1];
    weaponDescs = new String[i1];

    parseLabelPairs("/g.sps", i1, weaponNames, weaponDescs);

    mapTilesHigh = this.imageLoader.getDecompressed("/g.ski");

    i1 = (mapTilesHigh[0] << 8 | mapTilesHigh[1] & 0xFF);
    itemKeys = new String[i1];
    itemDescs = new String[i1];

    parseLabelPairs("/g.sks", i1, itemKeys, itemDescs);

    // Save data is loaded only after every name table has been filled; the state then moves to 99
    // with animTick restarted, so state 99 begins from frame 0.
    loadGame();

    repaint();
    gameState = 99;
    this.animTick = 0;
  }

  public void loadMenuResources() {
    // Drops the loading image before the menu art is read, then opens both packs again from
    // scratch.
    this.backgroundImage = null;
    this.resourceLoader = new ResourceFile("/co.pak");
    this.imageLoader = new ResourceFile("/ma.pak");

    // Each sheet is cut into 16 by 16 frames; the border sheet uses 8 by 8 frames.
    this.ksanImages = splitImage(this.imageLoader.getImage("/ksan1.i"), 16, 16, -1);

    this.starImages = splitImage(this.imageLoader.getImage("/star.i"), 16, 16, -1);

    this.menuBgImage = this.imageLoader.getImage("/me.i");

    this.adImage = this.imageLoader.getImage("/ad.i");

    this.alertImage = this.resourceLoader.getImage("/al.i");

    this.cornerImages = new Image[2];
    this.cornerImages[0] = this.resourceLoader.getImage("/icon1.i");
    this.cornerImages[1] = this.resourceLoader.getImage("/icon2.i");

    borderImages = splitImage(this.resourceLoader.getImage("/r.i"), 8, 8, -1);

    this.archivePanel = new Menu(null, mainMenu, 0, 0, 7, 1, 76);
    this.archivePanel.frameTick = 10;
    this.hasSave = hasSaveRecord();
    // Without a save record, index 1 of mainMenu (the second entry) is disabled, so it cannot be
    // chosen.
    if (!this.hasSave) {
      this.archivePanel.disabledIndex = 1;
    }

    this.cursorPos = 0;
    gameState = 101;
  }

  public void restartGame(boolean mode) {
    // busy stays true for the whole switch, and gameState is set to -1 first so no earlier state
    // is active while menu images are released and the next mode is prepared.
    busy = true;
    gameState = -1;

    this.menuBgImage = null;
    this.adImage = null;
    this.archivePanel = null;
    // A true mode goes straight to startGame. Otherwise a fresh list of 90, a full-screen back
    // buffer and the main script are set up, and setGameState(3) runs before gameState is set to
    // 10 directly, so 10 is the state left in place.
    if (mode) {
      startGame(mode);
    } else {
      pauseTimer = new ObjectList(90);

      this.animTick = 0;
      this.backBuffer3 = Image.createImage(screenWidth, screenHeight);

      loadScript(this.resourceLoader, "/main.s");
      setGameState(3);

      gameState = 10;
    }
    busy = false;
  }

}
