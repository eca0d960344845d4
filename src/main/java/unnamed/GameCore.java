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
import control.GameHolder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;


/**
 * Acts as both the canvas and the Runnable of its own thread. The constructor starts that thread
 * before calling loadResources, so the thread is already running while the tables and images are
 * still being loaded.
 */
public class GameCore extends GameCanvas implements Runnable {
  boolean running;
  /**
     * Set to -1 just before onDirectionInput starts a random battle.
     */
  /**
     * Progress marker written by loadBattle, in the order 1, 2, 3, 4, 5, 7 and finally 6.
     */
  int counter;
  private Thread gameThread;
  Image backBuffer;
  Image soundImage;
  String[] menuItems;
  /**
	 * Chooses which prompt state 89 is answering; each value maps key presses to its own
	 * follow-up.
	 */
  int menuState2 = 0;
  /**
   * Two labels used as a small list menu's entries; their order fixes which index selects which
   * action.
   */
  /**
     * Two fixed menu labels; being static final, every instance shares the same array.
     */
  static final String[] menuLabels = { "排名", "复活" };
  ItemGrid listMenu;
  ItemGrid bank;
  public static String[] shopHints;
  public static String[] shopValues;
  /**
	 * Copied into buildInfo, with defaultData into cachedInfo, whenever a state 89 prompt is
	 * accepted.
	 */
  // SMS billing number and payload
  private String defaultCode = "10600000000";
  private String defaultData = "SMS_CODE_PLACEHOLDER";
  private String buildInfo = "";
  private String cachedInfo = "";
  static byte[] shopTable;
  boolean hasSaveData = false;
  /**
	 * Replaced by the contents of record 1 of the stage store; only byte 0 is overwritten before
	 * it is written back.
	 */
  //================= 输入 =================
  /**
	 * Filled in parallel at index particleCount by the '7' and '{' commands, so at most 20 entries
	 * fit.
	 */
  byte[] buffer = new byte[1];
  /**
     * Chosen in loadStage from the map file name and the current archive name; it stays unchanged
     * when no case matches.
     */
  byte menuState = 0;
  boolean canDraw = true;
  /**
     * currentName must be set before loadStage runs unless the map is "/2.m". If it is null, the
     * comparison throws, and the exception is caught and printed there.
     */
  String currentName;
  byte currentStage = 0;
  byte lastKey = 0;
  /**
	 * Byte 0 is cleared just before each saveTipFlags() call in this handler.
	 */
  /**
     * Two one-shot counters read when a battle ends. Slot 0 is bumped by the first battle that
     * ends with survivors, and slot 1 by the first later one where resId 0 is low; each bump calls
     * refresh once.
     */
  byte[] tipFlags = new byte[2];
  /**
     * currentName must be set before loadStage runs unless the map is "/2.m". If it is null, the
     * comparison throws, and the exception is caught and printed there.
     */
  String hintText;
  /**
     * currentName must be set before loadStage runs unless the map is "/2.m". If it is null, the
     * comparison throws, and the exception is caught and printed there.
     */
  String currentName2;
  /**
   * Both tables have 24 entries with values in the range -1000 to 1000, so any index must stay
   * within 0 to 23. sinTable[i] equals cosTable[(i + 18) % 24]; for example, sinTable[0] is 0, the
   * same as cosTable[18].
   */
  /**
     * 24 entries scaled by 1000, falling from 1000 at index 0 through 0 at index 6 to -1000 at
     * index 12, then rising back symmetrically.
     */
  //================= 活动精灵 =================
  /**
     * Paired with sinTable as 24-step circle offsets scaled by 1000; drawUnitSprite multiplies an
     * entry by particleMax and divides by 1000, so entry 0 with particleMax 20 gives +20 pixels.
     */
  int[] cosTable = { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707,
      -500, -256, 0, 256, 500, 707, 866, 966 };
  int[] sinTable = { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866,
      -966, -1000, -966, -866, -707, -500, -256 };
  /**
     * Three frame sets, filled in by startGame from die1, die2 and die3 with cells of 11x11, 16x13
     * and 9x8 pixels.
     */
  /**
     * Three rows whose inner arrays are left unallocated here.
     */
  Image[][] spriteFrames = new Image[3][];
  public int particleMax = 20;
  /**
   * These three arrays are sized from particleMax when the object is built, so changing
   * particleMax afterwards does not resize them.
   */
  public int[] particleX = new int[particleMax];
  public int[] particleY = new int[particleMax];
  public int[] particleKind = new int[particleMax];
  public int particleCount = 0;
  static Image[] rainFrames;
  static Image sparkImage;
  ParticleSystem weather;
  ParticleSystem sparks;
  // 游戏标志
  public boolean weatherOn;
  public boolean sparksStepped;
  /**
     * When this is 2 and weatherOn is set, the sparks are stepped each frame after
     * weather's particles.
     */
  /**
	 * Cycled 1, 2, 3, 1 by the '*' key (code 42): from 3 the post-increment test 3 > 2 resets it
	 * to 1.
	 */
  public int weatherMode = 1;
  public int maxStage = 9;
  public String[] targetNames;
  //================= 分数与属性值 =================
  public int equipResultTicks;
  boolean equipResultShown;
  public final int gap = 2;
  public static int alpha = 255;
  public static int red = 0;
  public static int green = 0;
  public static int blue = 0;
  // 按 ARGB 顺序拼成的颜色值
  // the four colour components packed into one ARGB value
  /**
     * Packs alpha, red, green and blue into one ARGB int as alpha*2^24 + red*2^16 + green*2^8 +
     * blue. It is computed once at class initialisation, so later changes to the component fields
     * leave it unchanged. green is declared just above, so its 0 is already set when this
     * runs. paint uses the value to fill the band behind the battle menu in state 16.
     */
  /**
     * Evaluated once at class load from the default components: 255 * 16777216 overflows int to
     * -16777216 (0xFF000000); drawBorderedBox recomputes it so later component changes take
     * effect.
     */
  public static int argbColor = alpha * 16777216 + red * 65536 + green * 256
      + blue;
  /**
	 * Equipment slot picked in state 20; used with the unit's resId to index equippedItems.
	 */
  public int equipSlot = 0;
  /**
   * Each row holds four coordinates; armOffsets has the same two-row shape, so a row index chosen
   * for one table must be valid for the other.
   */
  /**
   * Two layouts for the four equipment slots; row 1 is used when screenWidth exceeds 175 and row 0
   * otherwise.
   */
  // ARGB颜色值
  static int[][] armPositions = { { 82, 61, 103, 83 }, { 107, 79, 135, 108 } };
  static int[][] armOffsets = { { 47, 70, 69, 92 }, { 60, 90, 90, 120 } };
  public static byte baseDamage = 36;
  static byte[] spriteTable;
  static byte[] itemTable;
  static byte[] skillTable;
  static byte spriteColumns = 18;
  static byte bytesPerCell = 2;
  static byte itemColumns = 10;
  static byte skillColumns = 6;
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
  static final String[] gameMenuLabels = { "人物", "物品", "技能", "卷轴", "系统" };
  /**
     * The four entries of the in-game menu.
     */
  static final String[] systemMenuLabels = { "保存游戏", "继续上次", "游戏帮助", "返回主菜单" };
  //================= 音效 =================
  static final String[] soundLabels = { "音效：" };
  static final String[] musicLabels = { "音效：" };
  static final String[] yesNoLabels = { "是", "否" };
  static final String[] attackTexts = { "攻击", "魔法", "防御", "物品", "逃跑" };
  /**
     * Index 0 is shown when flagBuffer[0] is nonzero and index 1 when it is 0.
     */
  static final String[] onOffLabels = { "开", "关" };
  /**
     * Chooses what run() does each frame: 10 reveals images on a schedule, 11 is map play, 12
     * blinks, 14 waits out a timed message, 15 counts HP changes, 40 to 42 repaint an animation,
     * and 100 to 102 are screens outside play.
     */
  /**
	 * Current screen code; keyPressed dispatches on it, and values with no case (such as -1) make
	 * every key a no-op.
	 */
  /**
     * Selects which branches of paint run; paint itself advances it from 41 to 42 and from 99 to
     * 100.
     */
  /**
     * Codes written here include 9 (scene), 11 (load finished), 12 (system message), 14 (text
     * box), 15 (fight requested) and 19 (battle); showText keeps the previous code in
     * previousGameState.
     */
  static byte gameState;
  /**
     * Used as the frame length in milliseconds: run() waits until this much time has passed since
     * the frame began, and state 14 adds it to textBoxTimer once per frame.
     */
  /**
     * Added to textBoxTimer once per painted frame while a timed commandMenu message shows in states 19,
     * 23, 32 and 38.
     */
  public static int frameStep;
  static final String[] spellNames = { "恢复术", "天使之泪", "圣光弹", "火雨术", "剑刃风暴", "旋风剑", "流星斩", "剑刃风暴",
      "水晶之星", "火焰爆弹", "陨落术", "雷霆一击", "玄异光环" };
  static Image[] borderImages;
  static Image numberImage;
  static Image arrowImage;
  static Image markerImage;
  Image gaugeImage;
  Image hpBarImage;
  Image itemIcon;
  Image alertImage;
  Image backgroundImage;
  Image menuBgImage;
  Image mapBuffer;
  Image frameImage;
  Image[] cornerImages;
  int cursorPos;
  Image[] armorImages = new Image[3];
  /**
     * paint reads indices 1 to 3, so all four slots must be loaded before state 20 draws.
     */
  Image[] charImages = new Image[4];
  /**
     * Each row starts with one slot, but paint reads armSprites[0] at up to index 6 and walks
     * armSprites[1] for party portraits. The rows must therefore be replaced with longer arrays
     * before states 9, 14 and 20 draw.
     */
  Image[][] armSprites = new Image[3][1];
  Image[][] enemyFrames = new Image[3][1];
  Image[][] faceFrames = new Image[3][1];
  /**
     * paintBattle flashes the whole screen only on frames where frameCount % 3 == 1, that is, one frame
     * in three.
     */
  int frameCount;
  /**
     * Replaced by loadLevel. loadStage and loadTiles read maps and tile images from it, and
     * loadTiles falls back to resourceLoader when an image is missing here.
     */
  static ResourceArchive imageLoader;
  static ResourceArchive resourceLoader;
  /**
     * Number of filled slots in cacheNames and cachedImages; a new name always goes into slot
     * cacheSize.
     */
  static byte cacheSize;
  static byte cacheCapacity = 12;
  /**
   * cacheNames and cachedImages are both sized by cacheCapacity at class load, so they stay
   * index-parallel with 12 slots each.
   */
  /**
     * Parallel to cachedImages; only the first cacheSize entries are searched, and clearImageCache
     * empties an image slot without removing its name.
     */
  static String[] cacheNames = new String[cacheCapacity];
  static Image[][] cachedImages = new Image[cacheCapacity][1];
  //================= 颜色 =================
  static int colorRed = 0xff0000;
  static int colorWhite = 0xffffff;
  static int colorBlack = 0;
  static int colorBrown = 0x8f4700;
  static int colorYellow = 0xffff00;
  static int colorGreen = 0x00ff00;
  /**
	 * Action code for the confirmation dialog, set in state 89 and read by state 40; every state
	 * 40 branch resets it to 0.
	 */
  byte cursorDir = 0;
  boolean confirmed = false;
  byte animStep2 = 0;
  /**
	 * State to return to when an overlay closes; states 11, 14, 18, 23 and 40 read or write it.
	 */
  byte savedState;
  byte phase;
  byte returnState;
  boolean active = true;
  static int battleState;
  //================= 战斗动画状态 =================
  boolean heroAttacking;
  /**
     * When set, paintBattle shows the damage figure on the enemy side instead of the plain enemy
     * formation.
     */
  boolean enemyHit;
  /**
     * Together with animPhase >= 6, this makes paintBattle draw enemyQueue[0] leaping instead of
     * standing.
     */
  static boolean enemyAttacking;
  boolean enemySkill;
  /**
     * When set and heroAttacking is clear, paintBattle floats heroDamage as damage over the heroes.
     */
  static boolean heroHit;
  boolean heroSkill;
  /**
     * With lastSkill 1, 3, 6, 7 or 10, the damage figure goes over every unselected target; other
     * skills show it over currentIndex only.
     */
  boolean skillHit;
  int heroAttackRoll;
  int heroDefenseRoll;
  /**
   * Filled by computeDamage. enemyAttackRoll is the enemy's rolled attack, heroDefenseRoll the
   * hero's rolled defense and heroDamage the damage to a hero; heroAttackRoll is the hero's rolled
   * power, enemyDefenseRoll the enemy's rolled defense, and
   * damageDealt the damage to an enemy.
   */
  int enemyAttackRoll;
  int enemyDefenseRoll;
  int heroDamage;
  int damageDealt;
  /**
     * Indexes spellNames and also selects the flash colour (4, 5, 6) and the area-hit cases in
     * paintBattle.
     */
  int lastSkill;
  Image[] tileImages;
  //================= 主角与精灵 =================
  /**
	 * Sprite lookups that use the party offset treat the first partyList.getSize() - 1 slots of
	 * sprites as reserved, so a script index 2 with three party members resolves to slot 4.
	 */
  static Monster player;
  /**
   * sprites has room for 30 objects; partyList has room for 3, matching the three-element per-hero
   * stat arrays further down.
   */
  /**
     * Monster entries; run() starts its loop at index 1, so slot 0 is never moved there.
     */
  /**
     * Every entry is cast to Monster in paint, so only Monster objects may be stored here.
     */
  /**
     * canPlaceSprite treats slot 0 specially: it is the only party-side entry that can block, and
     * touching it fires another sprite's touch script.
     */
  /**
     * Every spawned Monster goes into sprites, which holds up to 30; friendly ones are also added
     * to partyMembers, which holds up to 3.
     */
  static SlotTable sprites = new SlotTable(30);
  /**
     * Party Monster entries; slot 0 is skipped when placing members on the trail in state 11.
     */
  /**
     * Indexed by activeIndex in states 14, 20 and 37; the entry's resId then selects a column of
     * the stat arrays.
     */
  /**
     * Searched by findSpriteSlot when its type argument is 0.
     */
  static SlotTable partyList = new SlotTable(3);
  /**
     * Player side of the current battle; heroes[i].resId indexes currentHp, maxHp,
     * experience and chargeProgress, and selected marks a fighter that has fallen.
     */
  /**
     * During a battle, heroes holds the party sorted by partyIndex, and enemies holds the
     * enemies that loadBattle creates with ids -1, -2 and so on.
     */
  static Monster[] heroes;
  /**
     * Opposing side of the current battle: enemyQueue, livingEnemies, enemyCharge and currentIndex
     * index into it, its hp lives on each Monster, and its attack sum sets the experience reward.
     */
  /**
     * Drawn at Monster.enemyX/enemyY plus the column offsets, so it must hold no more than three
     * entries.
     */
  static Monster[] enemies;
  /**
     * Collision depth
     */
  //================= 主角属性 =================
  byte bytesPerMapCell = 2;

  /**
     * Moved toward its target by panStep per frame in state 15, and saved as a short.
     */
  /**
     * Offset of screen coordinate to the map coordinate
     */
  /**
     * Scroll offset added to every tile and monster screen position on the map.
     */
  //================= 地图 =================
  public static int offsetX;

  /**
     * Offset of screen coordinate to the map coordinate
     */
  /**
     * scrollMap only raises an offset while it is negative, so scrolling up or left stops at zero;
     * isOnScreen uses the absolute values as the view's top-left corner.
     */
  public static int offsetY;
  String currentStage2;
  /**
     * Indexed by indexOfTile's result; onDirectionInput loads "/" plus the entry when the hero's
     * centre enters such a cell.
     */
  String[] tileScripts;
  int[] triggerTiles;
  /**
     * Map geography data
     */
  /**
     * Read by isWalkable as two bytes per cell starting at offset 4, so cell n uses bytes n*2+4
     * and n*2+5.
     */
  byte[] mapData;
  /**
     * Filled from the first two header bytes of the map data in loadStage.
     */
  /**
     * mapCols and mapRows bound the cells drawTile will paint; maxTileY is the last screen row
     * index used by the row-by-row copies in drawScreen.
     */
  /**
     * Cell counts and cell sizes; cellIndexAt, the edge test and scrollMap derive pixel extents as
     * mapCols*tileWidth and mapRows*tileHeight.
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
  /**
	 * Movement flags; keyPressed only ever sets them to true.
	 */
  static boolean dirUp;
  /**
     * Shared input flags. Every stage load and every touch release sets them all to false.
     */
  static boolean dirDown;
  /**
     * Shared input flags. Every stage load and every touch release sets them all to false.
     */
  static boolean dirLeft;
  /**
     * Shared input flags. Every stage load and every touch release sets them all to false.
     */
  static boolean dirRight;
  /**
	 * While true, keyPressed returns at once, so handlers set it during multi-step work to drop
	 * further presses.
	 */
  static boolean busy;
  /**
     * Shared input flags. Every stage load and every touch release sets them all to false.
     */
  static boolean dirFire;
  /**
     * paintBattle reads this battle step but only ever rewinds it during a multi-hit leap or resets it
     * to 0 after a finishing move.
     */
  int animPhase;
  boolean canFlee;
  /**
     * canPlaceSprite also uses this field for a contact result: -1 when a step would leave the
     * map, or the spriteId of the sprite touched.
     */
  int targetSpriteId;
  //================= 光标 =================
  int cursorIndex;
  /**
     * Set only when a tile refuses the step; a refusal at the map edge or by a sprite leaves it
     * false.
     */
  boolean blocked;
  static Image hpImage;

  /**
     * Read cursor into collisionBytes, advanced only by readByte and by the direct skips in
     * loadStage.
     */
  int readPos;
  int animTick;
  String levelName = null;
  /**
     * Holds the cell from the previous input, so a tile script fires once on entering a cell and
     * not on every press made inside it.
     */
  int lastTileIndex;
  String tilesetName;
  String descText;
  /**
     * Name of the archive currently loaded by loadLevel. The initial single space means the first
     * real name always differs and triggers a load.
     */
  String loadedLevel = new String(" ");
  int spriteIdCounter;
  boolean hasSave;

  public static Random random = new Random();
  /**
     * Top-left map tile that mapBuffer currently shows; drawScreen compares it with getTileX and
     * getTileY to pick which shift to make.
     */
  int lastScrollX;
  int lastScrollY;

  public static String[] itemNames;
  public static String[] itemDescs;
  public static String[] spriteNames;
  public static String[] spriteSheets;
  public static String[] skillLabels;
  public static String[] skillDescs;
  boolean animating;
  int animCounter;
  boolean walking;
  /**
	 * Nonzero while the main menu moves; state 101 ignores keys until it is back at 0.
	 */
  int animFrame;
  int savedX;
  int savedY;
  int checkpointX;
  int checkpointY;
  int checkpointAction;
  int checkpointFrame;
  byte checkpointDir;

  Image[] starImages = new Image[2];
  Image[] ringIcons = new Image[6];
  int ringX = 27;
  int ringY = 84;
  /**
   * Both tables have 19 entries and start and end on the same value (56 and 51), so stepping an
   * index through them and wrapping back to 0 gives a smooth loop without a jump.
   */
  public final int[] ringOffsetsX = { 56, 48, 41, 35, 32, 32, 35, 41, 48, 56, 64, 71, 77, 80, 80, 77, 71, 64,
      56 };
  public final int[] ringOffsetsY = { 51, 52, 56, 63, 71, 79, 87, 94, 98, 99, 98, 94, 87, 79, 71, 63, 56,
      52, 51 };
  /**
   * Offsets rise in steps of 3, from 0 to 15.
   */
  /**
     * Six values kept within 0..17; state 101 rotates them one step per frame while animFrame is
     * not zero.
     */
  public final int[] ringPositions = { 0, 3, 6, 9, 12, 15 };
  int gold;
  /**
	 * Index into partyList for the unit shown; soft key -6 advances it and wraps to 0 at
	 * partyList.getSize().
	 */
  public int activeIndex = 0;

  static int mapCount = 31;
  /**
     * Per-slot values that upgradeStats passes to adjustStat. Only the first four of each row are
     * used there.
     */
  /**
	 * Per role, five equipment slots holding an armour index; state 20 uses an entry only when it
	 * lies in 0..itemCounts.length-1.
	 */
  /**
   * Indexed [resId][slot]; each entry is an index into itemCounts, and -1 or itemCounts.length
   * mean the slot is empty.
   */
  static byte[][] equippedItems = new byte[3][5];
  /**
     * Sixteen rows of (x, y, direction) read by the party-follow step; the save writes it one
     * column at a time inside the per-hero loop.
     */
  /**
     * Trail of the hero's last 16 positions stored as {posX, posY, animState}, with the newest at
     * index 0.
     */
  /**
     * 16-entry position trail of [x, y, facing or animState], newest at index 0; filled by
     * placePlayer and shifted by pushPositionHistory.
     */
  int[][] trail = new int[16][3];
  /**
     * Filled by loadUnitImages: the leading entries are the type indexes whose itemCounts is
     * positive, in ascending order, and the rest are -1; paintUnitInfo maps a menu index through
     * it.
     */
  static byte[] ownedItems;
  static int[] itemCounts;
  byte slotColumn = 1;
  byte ownerColumn = 2;
  /**
     * The stat arrays have length 3 and are indexed by the active member's resId, so resId must be
     * 0, 1 or 2.
     */
  int[] experience = new int[3];
  int[] baseCost = new int[3];
  int[] heroArmor = new int[3];
  /**
	 * Per role value compared with an item's level requirement in state 20.
	 */
  /**
     * Each per-member stat array has three entries, indexed by partyIndex (see restoreMp) rather
     * than by position in partyMembers.
     */
  int[] levels = new int[3];
  /**
     * Static per-hero arrays, one entry for each of the three heroes, set by startGame from
     * readSprite or from the save.
     */
  /**
     * Indexed by resId and kept between 0 and maxHp by handleState.
     */
  static int[] currentHp = new int[3];
  static int[] maxHp = new int[3];
  /**
	 * Per role pool that pays for skills: state 32 refuses a skill whose readSkill(skill, 2)
	 * cost exceeds it and subtracts the cost on use.
	 */
  static int[] currentMp = new int[3];
  static int[] maxMp = new int[3];
  static int[] heroAgi = new int[3];
  static int[] agility = new int[3];
  int[] attackPower = new int[3];
  int[] defensePower = new int[3];

  ItemGrid equipResultBox;
  /**
     * Its labels[0] is rewritten by both sound-label refresh methods, so it must be set before
     * either runs.
     */
  ItemGrid btnCancel;
  ItemGrid targetList;
  ItemGrid gameMenu;
  ItemGrid systemMenu;
  ItemGrid textBox;
  /**
     * While this is non-null, collisions in canPlaceSprite do not start scripts.
     */
  ItemGrid commandMenu;
  ItemGrid btnOption;
  ItemGrid equipmentGrid;
  ItemGrid itemGrid;
  ItemGrid skillList;
  ItemGrid helpPage;
  ItemGrid titleMenu;
  ItemGrid rewardBox;
  ItemGrid yesNoMenu;
  ItemGrid questionBox;
  /**
     * State 12 shows at most two of these, starting at firstVisible.
     */
  static String[] messageText;
  String messageTitle;
  int blinkTimer;
  int textBoxDuration;
  int textBoxTimer;
  final int STEP = 2;
  /**
	 * First shown line of messageText in state 12; advances two lines per press.
	 */
  int firstVisible = 0;
  boolean blankBackground;
  int walkDirection;
  int walkProgress;
  int walkSteps;
  int walkerId;
  static String[] textBoxLines;
  int panX;
  int panY;
  int panStep;
  String stageTitle;
  /**
     * Reset to 0 whenever a save is loaded.
     */
  /**
     * Divided by loadTotal in state 9 to size the loading bar.
     */
  /**
	 * Index of the script line in scriptLines that tick runs next; jumps and the end command only
	 * rewrite this value.
	 */
  private static int scriptPos;
  /**
     * The loading bar and the running figures in state 9 are drawn only while this is non-null.
     */
  /**
     * Holds the trimmed, non-empty lines of the current script; it is reset by changeState, by
     * loadBattle and by each loadScript call.
     */
  private static SlotTable scriptLines;
  /**
     * Number of varValues entries the save writes; loading reads the count back from the
     * record, so varValues must hold at least that many entries.
     */
  public static int varCount = 60;
  public static int sleepMs = 0;
  /**
   * varValues holds one counter per name, in the same order, so an index into one array is an
   * index into the other.
   */
  public static String[] varNames = { "s", "gs", "del", "say", "say1",
      "mmsay", "say4", "msay", "ark1", "ark2", "ark3", "ark4", "ark5", "ark6", "ark7", "ark8",
      "ark9", "ark10", "cp1", "cp2", "cp3", "cp4", "cp5", "cp6", "cp7", "good", "win",
      "win1", "win2", "win3", "win4", "win5", "win6", "win7", "s1", "red", "green", "bo",
      "germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound", "smax", "emg1",
      "sok", "sp", "sp1", "sp2", "sp3", "sp4", "ping", "blow", "send", "give", "R1",
      "R2" };
  public static int[] varValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

  //================= 状态机 =================
  public static int gameMode = 0;
  public static String currentScript;

  /**
   * Queue of hero indexes whose charge is full; heroQueueEnd is the last filled position, and -1
   * means the queue is empty.
   */
  /**
     * Turn queue of hero slots, with the head at 0 and the last entry at heroQueueEnd, padded with
     * -1; the head is the hero whose action step 53 settles.
     */
  /**
     * Element 0 is the hero drawn leaping in paintBattle.
     */
  /**
     * Queue of hero indexes with the front at 0; heroQueueEnd is the index of the last queued entry,
     * so -1 means empty.
     */
  public int[] heroQueue;

  /**
   * Queue of enemy indexes ready to act, filled through enemyQueueEnd in the same way as
   * heroQueue.
   */
  /**
     * Turn queue of enemy slots, with the head at 0 and the last entry at enemyQueueEnd; the
     * head is the attacker in step 55.
     */
  /**
     * Element 0 is the enemy drawn leaping while enemyAttacking is set.
     */
  public int[] enemyQueue;

  public static int heroTurnsTaken = 0;
  public static int enemyTurnsTaken = 0;

  /**
   * Acts as the turn-side switch in updateBattle: true lets heroes open the fight menu, and false
   * lets enemies attack.
   */
  /**
     * Together with commandMenu.highlightEnabled, this decides whether commandMenu is painted in state
     * 19.
     */
  public static boolean heroesTurn = true;

  /**
   * Element 0 is the number of living heroes and elements 1..n are their indexes, so a random pick
   * uses 1 + roll mod n.
   */
  /**
     * Slot 0 counts living heroes, their slots follow from index 1, then -1, e.g. {3,0,1,2,-1}.
     */
  public int[] livingHeroes;

  /**
     * Same layout as livingHeroes, for the enemy side.
     */
  public int[] livingEnemies;

  public int heroQueueEnd = -1;

  public int enemyQueueEnd = -1;

  public int[] enemyTypes;

  /**
	 * Chosen target slot, or -1 when none is chosen yet; state 32 uses -1 to tell choosing a skill
	 * from choosing its target.
	 */
  /**
     * Enemy slot that was hit; paintBattle indexes both the column offsets and enemies with it, so
     * it must be 0 to 2 while skillHit is set.
     */
  public int currentIndex = -1;

  /**
     * Hero slot used in the single-target case of the heroHit display.
     */
  public int targetHero = -1;
  /**
     * Indexed by resId and zeroed once the hero has acted; enemyCharge is the same per enemy slot.
     */
  public static int[] chargeProgress;
  public int[] enemyCharge;
  public byte lastIndex = 0;
  /**
   * columnOffsetX and columnOffsetY are indexed by the same column number from 0 to 2; the middle
   * column has no offset, and the outer two are shifted 24 pixels sideways and 12 pixels
   * vertically in opposite directions.
   */
  /**
   * Screen offsets for positions 0..2 in a row, indexed by a unit's position; setState takes the
   * projectile start and travel from them.
   */
  /**
     * Together with columnOffsetY, this gives a diagonal line of three places: slot 0 at (+24,
     * -12), slot 1 at the anchor and slot 2 at (-24, +12).
     */
  public final int[] columnOffsetX = { 24, 0, -24 };
  public final int[] columnOffsetY = { -12, 0, 12 };
  //================= 战斗系统 =================
  public int leapStartX;
  /**
     * leapStartX and leapStartY give a leap's start point, and leapDx and leapDy scale
     * the extra travel per phase in paintBattle's leap formulas.
     */
  public int leapStartY;
  public int leapDx;
  public int leapDy;

  public int targetTileX;
  public int targetTileY;

  public int facing;

  /**
     * Number of times a leap may still step back one phase; it is set back to 2 when the leap
     * ends.
     */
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

  /**
     * Reward text: slot 0 holds the loot line and the following slots hold experience lines.
     */
  public String[] messageLines;
  public String[] altMessageLines;
  /**
     * A value of -1 marks an empty command slot; startGame fills every slot with -1 before
     * loading.
     */
  /**
	 * Per role resId, five command slots holding skill or item indexes; a negative entry marks an
	 * empty slot that confirms ignore.
	 */
  /**
     * Each party member's row stores skill indexes; learnSkill writes at lastSkillSlots + 1, so
     * entry 0 of a row is never written here.
     */
  public byte[][] heroSkills = new byte[3][5];
  /**
     * Each entry is the last valid column in the matching heroSkills row, so a value of 2
     * yields three command names; a negative value yields none.
     */
  public byte[] lastSkillSlots = new byte[3];

  /**
     * Must be true for onDirectionInput to roll for a random battle.
     */
  public boolean enemyTurn = false;

  public String helpText = "";
  /**
     * Becomes the alpha byte of the white fade at the end of a story page. Because it is a byte,
     * adding 8 wraps it from 120 to -128.
     */
  public byte fadeLevel;
  public boolean storyShown = false;

  public String[] storyImageNames;

  public int[] storyImageTicks;

  public int storyPage;

  public static Image cursorImg;

  public int idleTimer;

  public String[] storyTexts;

  public int[] storyCharCounts;
  public Image storyBuffer;

  public int storyLine = 0;
  public int storyColumn = 0;
  public int storyEndTimer;
  public int storyFirstLine;
  /**
     * drawShaken uses shakeFrames as the limit and shakeFrame as the frame counter of the shake.
     */
  public int shakeFrames;
  public int shakeFrame;

  boolean shaking;

  /**
     * Set to zero on every direction input.
     */
  public int idleTicks;

  /**
     * State 9 returns before dividing when this is zero or negative, so the bar never divides by
     * zero.
     */
  public int scriptStart;
  public int weatherKind;
  /**
     * Text is centred as character count times this width. It also picks the taller 60-pixel
     * dialogue box in state 12 when above 19.
     */
  public int boldCharWidth;
  /**
     * Counts up to 7 held frames before the story text scrolls by one line.
     */
  public int snowTimer;
  public static Image[] weatherImages;
  public boolean isDigitMode;
  public int digitCount;
  /**
   * The two flag bytes stored in the "ST" record store. The constructor either replaces this array
   * with the stored record or writes its initial contents as the first record.
   */
  /**
     * flagBuffer[0] selects the on/off text in the sound labels; a value of 0 shows the second of
     * onOffLabels.
     */
  public static byte[] flagBuffer = new byte[2];

  public boolean mapDirty = true;
  /**
     * Step threshold: a random battle can start only once menuBtnW, which rises by one per
     * direction input, exceeds this value.
     */
  public int menuBtnX;

  /**
     * Random battles are rolled only while this is positive.
     */
  public int eventsLeft;
  public int menuBtnW;

  public int menuBtnH;
  public boolean isMenuOpen;

  public int bonus = 0;
  /**
	 * When set, targeting works over heroes instead of enemies.
	 */
  /**
     * In the skillHit display, switches the figure to a '+' gain shown over the heroes and
     * makes every living enemy draw in the later loop.
     */
  public boolean attackAll;
  /**
     * One flag per heroes slot, set for living heroes after each hit so their rows are redrawn.
     */
  public boolean[] dirtyRows;

  public int defendingHero = -1;
  /**
	 * Set for skills that hit every target; selection movement is then skipped and all targets
	 * show their icon.
	 */
  boolean autoTarget = false;
  public boolean isQuit;
  public boolean hasSavedPos;
  public boolean exiting;
  public byte difficulty = 0;
  public static boolean isSplash;
  /**
	 * State restored when state 81 is dismissed with key -7.
	 */
  public byte nextState;
  public static Sprite playerSprite;
  public static int mapSeed = 0;
  public static int[] fillBuffer;
  /** Colour last written to fillBuffer by GameCanvas.fillArea. */
  public static int fillColor;
  /** State of fillArea's scalable fill, which paints through scaledFillImage. */
  static boolean scaledFillStarted;
  int scaledFillColor;
  boolean scaledFillDirty;
  Image scaledFillImage;
  /** Top-left corner of the full-screen panels (loading scene, status screen, item panel). */
  int displayX;
  int displayY;
  /** Transform for the mirrored half of paired art (arrows, loading scene figures). */
  static final int anchor = Sprite.TRANS_MIRROR;
  /** While either is set, Monster hides the battle turn marker. */
  static boolean hideHud;
  static boolean paused;
  /** Frames Renderer.drawFrame puts around an attacking hero (A) or enemy (B). */
  static Image selectionFrameA;
  static Image selectionFrameB;
  /** Transforms of the three copies of a type 2 battle effect. */
  static final int effectColorA = Sprite.TRANS_MIRROR;
  static final int effectColorB = Sprite.TRANS_NONE;
  static final int effectColorC = Sprite.TRANS_MIRROR_ROT180;
  int animStep = 0;
  /**
     * Alternates 0 and 1 each frame, but only while particles exist.
     */
  int animPhase2 = 0;
  /**
   * Measured once from the default font when the object is built; wrapping and layout that use
   * these assume the default font does not change.
   */
  /**
     * Width of one character of the default font, measured once. pointerPressed uses it to size
     * the touch zones along the bottom edge.
     */
  int charWidth = Font.getDefaultFont().charWidth('上');

  int lineHeight = Font.getDefaultFont().getHeight();
    /**
     * Step ids that handleState switches on; cases 52, 54, 58 and 59 pass control on to another id
     * through setState.
     */
    static final int ANI_FIGHT_HEROHIT_BGJ = 51;
    static final int ANI_FIGHT_NOMAL_ENEMY_BGJ = 52;
    static final int ANI_FIGHT_EMPTY_BGJ = 53;
    static final int ANI_FIGHT_BOSS_BGJ = 54;
    static final int ANI_FIGHT_BOSSHIT_BGJ = 55;
    static final int ANI_FIGHT_OVER_BGJ = 57;
    static final int ANI_FIGHT_SKILLEND_BGJ = 58;
    static final int ANI_FIGHT_FRIENDHIT_BGJ = 59;
    static final int ANI_FIGHT_WIN_BGJ = 60;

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

    displayX = (screenWidth - screenWidth) / 2;
    displayY = (screenHeight - screenHeight) / 2;

    // Holds a quarter of the screen's rows at full width; for example, at 176 by 208 this is 176 *
    // 52 = 9152 ints.
    fillBuffer = new int[screenWidth * (screenHeight >> 2)];

    try {
      RecordStore store = RecordStore.openRecordStore("ST", true);
      // An existing store supplies record 1 as the flag bytes. On first run the store is empty, so
      // both bytes are set to 1 and saved as the first record.
      if (store.getNumRecords() > 0) {
        flagBuffer = store.getRecord(1);
      } else {
        flagBuffer[1] = 1;
        flagBuffer[0] = 1;

        store.addRecord(flagBuffer, 0, flagBuffer.length);
      }
      store.closeRecordStore();
    } catch (Exception e1) {
      // Ignore exception
    }
    this.boldCharWidth = this.mediumBoldFont.charWidth('我');

    frameStep = 100;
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
      nextState = gameState;
      if (gameState == 11) {
        savedState = gameState;
        showSaveMenu();
        nextState = gameState;
      } else if (phase < 0) {
        returnState = gameState;
        nextState = 19;
      }
      gameState = 81;
    }
  }

  /** Rebuilds the scalable fill image after fillArea flags it dirty. */
  public void refreshScaledFill() {
    if (scaledFillDirty || scaledFillImage == null) {
      scaledFillImage = Image.createImage(screenWidth, screenHeight);
      scaledFillDirty = false;
    }
  }

  public void drawScaledFill(Graphics g) {
    g.drawImage(scaledFillImage, displayX, displayY, Graphics.TOP | Graphics.LEFT);
  }

  /** Script command E. No event is defined for it, so it does nothing. */
  public void handleEvent() {
  }

  /** Applies a level-up that the hero's experience has already paid for. */
  public void recalcStats(int index) {
    if (experience[index] >= getUpgradeCost(index)) {
      upgradeStats(index);
    }
  }

  public void showNotify() {
  }

  public void onPauseChanged(boolean paused) {
  }

  public void loadResources() {
    this.imageLoader = new ResourceArchive("/ma.pak");

    this.backgroundImage = this.imageLoader.getImage("/mo.i");

    /*
     * 加载声音图
     */
    this.soundImage = this.imageLoader.getImage("/sound.i");

    int count;

    shopTable = this.imageLoader.getDecompressed("/g1.arm");

    // 前两个字节是条目数（高位在前）
    mapCount = (shopTable[0] << 8 | shopTable[1] & 0xFF);
    shopHints = new String[mapCount];
    shopValues = new String[mapCount];

    parseLabelPairs("/g1.ars", mapCount, shopHints, shopValues);

    itemTable = this.imageLoader.getDecompressed("/g.arm");

    // mapCount is reused here as a temporary count for the item tables, so its value between here
    // and the reset below is the table size, not the map count.
    mapCount = (itemTable[0] << 8 | itemTable[1] & 0xFF);
    itemNames = new String[mapCount];
    itemDescs = new String[mapCount];

    parseLabelPairs("/g.ars", mapCount, itemNames, itemDescs);

    // Reset to 31 before sizing itemCounts and ownedItems, so those two arrays always get 31 slots
    // whatever the table headers said.
    mapCount = 31;

    itemCounts = new int[mapCount];
    ownedItems = new byte[mapCount];

    spriteTable = this.imageLoader.getDecompressed("/g.spr");

    // The sprite and skill tables use the same two-byte, high-byte-first count header; count is
    // reused as that count.
    count = (spriteTable[0] << 8 | spriteTable[1] & 0xFF);
    spriteNames = new String[count];
    spriteSheets = new String[count];

    parseLabelPairs("/g.sps", count, spriteNames, spriteSheets);

    skillTable = this.imageLoader.getDecompressed("/g.ski");

    count = (skillTable[0] << 8 | skillTable[1] & 0xFF);
    skillLabels = new String[count];
    skillDescs = new String[count];

    parseLabelPairs("/g.sks", count, skillLabels, skillDescs);

    // Save data is loaded only after every name table has been filled; the state then moves to 99
    // with animTick restarted, so state 99 begins from frame 0.
    loadTipFlags();

    repaint();
    gameState = 99;
    this.animTick = 0;
  }

  public void loadMenuResources() {
    // Drops the loading image before the menu art is read, then opens both packs again from
    // scratch.
    this.backgroundImage = null;
    this.resourceLoader = new ResourceArchive("/co.pak");
    this.imageLoader = new ResourceArchive("/ma.pak");

    // Each sheet is cut into 16 by 16 frames; the border sheet uses 8 by 8 frames.
    this.ringIcons = splitImage(this.imageLoader.getImage("/ksan1.i"), 16, 16, -1);

    this.starImages = splitImage(this.imageLoader.getImage("/star.i"), 16, 16, -1);

    this.menuBgImage = this.imageLoader.getImage("/me.i");

    this.markerImage = this.imageLoader.getImage("/ad.i");

    this.alertImage = this.resourceLoader.getImage("/al.i");

    this.cornerImages = new Image[2];
    this.cornerImages[0] = this.resourceLoader.getImage("/icon1.i");
    this.cornerImages[1] = this.resourceLoader.getImage("/icon2.i");

    borderImages = splitImage(this.resourceLoader.getImage("/r.i"), 8, 8, -1);

    this.titleMenu = new ItemGrid(null, mainMenu, 0, 0, 7, 1, 76);
    this.titleMenu.frameTick = 10;
    this.hasSave = hasSaveRecord();
    // Without a save record, index 1 of mainMenu (the second entry) is disabled, so it cannot be
    // chosen.
    if (!this.hasSave) {
      this.titleMenu.disabledIndex = 1;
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
    this.markerImage = null;
    this.titleMenu = null;
    // A true mode goes straight to startGame. Otherwise a fresh list of 90, a full-screen back
    // buffer and the main script are set up, and setGameState(3) runs before gameState is set to
    // 10 directly, so 10 is the state left in place.
    if (mode) {
      startGame(mode);
    } else {
      scriptLines = new SlotTable(90);

      this.animTick = 0;
      this.storyBuffer = Image.createImage(screenWidth, screenHeight);

      loadScript(this.resourceLoader, "/main.s");
      setGameState(3);

      gameState = 10;
    }
    busy = false;
  }



/*
 * Runs the game's frame loop on its own thread and holds the state that loop shares with the rest
 * of the game: per-hero stats, the sprite and party tables, the named image cache and the fields
 * that are saved. run() repeats while running is set, and gameState picks what each frame does:
 * values from -1 to 99 tick the game, run one state's logic, update the battle or the map and
 * count down the end-of-battle messages, while 100 to 102 drive the title and menu screens.
 * startGame fills in the hero stats and then either runs the start script or reads the "S1"
 * record, and saveGame writes that record back field by field in the same order, so the two must
 * change together. loadCachedImages and clearImageCache manage a fixed-size cache of split images
 * keyed by name, and getUpgradeCost prices the next level of a hero from its level and base cost.
 */
/**
 * Canvas whose run() is the frame loop; many of its fields are static so they can be read without
 * an instance.
 */

    /**
     * Each pass through the loop is one frame, but nothing runs while active is false, and the
     * loop ends only when running is cleared.
     */
    public void run() {
        while (running) {
            if (active) {
                // Particle effects step before the game logic, and sparksStepped records whether the
                // spark panel also stepped this frame.
                if (weatherOn) {
                    if (weather != null) {
                        sparksStepped = false;
                        weather.stepParticles();
                    }
                    if (weatherMode == 2 && sparks != null) {
                        sparksStepped = true;
                        sparks.stepSparks();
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
                    // equipResultTicks counts frames while equipResultShown is set.
                    if (equipResultShown) {
                        equipResultTicks++;
                    }
                    switch (gameState) {
                        case 10:
                            // State 10 loads storyImageNames[k] on the tick equal to storyImageTicks[k], and 15
                            // ticks after the last one it clears the images and starts a new game;
                            // with storyImageTicks {20, 60}, images load at ticks 20 and 60 and the game
                            // starts at tick 76.
                            if (animTick <= 0 || storyPage >= storyImageNames.length) {
                                if (animTick > storyImageTicks[storyImageNames.length - 1] + 15 && storyPage >= storyImageNames.length) {
                                    storyPage = 0;
                                    storyEndTimer = 0;
                                    storyFirstLine = 0;
                                    backgroundImage = null;
                                    storyBuffer = null;
                                    storyShown = false;
                                    // The intro is over: its key skip must not start the game
                                    // again while the start script runs.
                                    gameState = -1;
                                    startGame(false);
                                    break;
                                }
                            } else if (animTick == storyImageTicks[storyPage]) {
                                loadImage(storyImageNames[storyPage], imageLoader);
                                storyPage++;
                                storyEndTimer = 0;
                                storyFirstLine = 0;
                                break;
                            }
                            break;
                        case 11:
                            // When finished is set, a queued move is replayed one step per frame
                            // while walkProgress++ <= walkSteps; starting at 0 with walkSteps 2,
                            // that gives three steps.
                            if (walking) {
                                if (walkProgress++ <= walkSteps) {
                                    // walkerId 0 moves the player through onDirectionInput; any
                                    // other value looks up that sprite, tries each of its moveDir
                                    // directions, and then restores the facing given by
                                    // walkDirection.
                                    if (walkerId == 0) {
                                        onDirectionInput(walkDirection);
                                    } else {
                                        Monster walker = getSpriteById(walkerId);
                                        walker.setDirection(walkDirection);
                                        for (int k = 0; k < walker.moveDir.length; k++) {
                                            walker.setDirection(walker.moveDir[k]);
                                            if (canPlaceSprite(walker)) {
                                                // The sprite is active only for the duration of
                                                // pushSprite and is cleared again straight after.
                                                walker.active = true;
                                                pushSprite(walker, walker.animState);
                                                walker.active = false;
                                            }
                                        }
                                        walker.setAnim(walkDirection);
                                    }
                                } else {
                                    // After the last step, control returns to normal play
                                    // (gameMode 3), walkerId becomes -1 so no sprite is
                                    // selected, and enemyTurn takes the value of isQuit.
                                    enemyTurn = isQuit;
                                    walking = false;
                                    gameMode = 3;
                                    walkerId = -1;
                                }
                            } else {
                                moveByHeldKey();
                            }
                            // Sprites with roamSteps > 0 move on every second frame, and roamStep
                            // counts their steps; with roamSteps 3 the counter reaches 4, drops back
                            // to 0 and the sprite faces its saved direction again.
                            for (int s = 1; s < sprites.getSize(); s++) {
                                Monster roamer = (Monster) sprites.get(s);
                                if (roamer.roamSteps > 0 && frameCount % 2 == 0) {
                                    byte animState = roamer.animState;
                                    roamer.setDirection(animState);
                                    for (int k = 0; k < roamer.moveDir.length; k++) {
                                        roamer.setDirection(roamer.moveDir[k]);
                                        if (canPlaceSprite(roamer)) {
                                            roamer.active = true;
                                            pushSprite(roamer, roamer.animState);
                                            // While gameMode is 5, a successful push with
                                            // savedState at 12 moves savedState to 11 and sets
                                            // targetSpriteId to -1.
                                            if (gameMode == 5 && savedState == 12) {
                                                targetSpriteId = -1;
                                                savedState = 11;
                                            }
                                            roamer.active = false;
                                        }
                                    }
                                    roamer.setAnim(animState);
                                    roamer.roamStep++;
                                    roamer.timer++;
                                    if (roamer.roamStep > roamer.roamSteps) {
                                        roamer.roamStep = 0;
                                        roamer.setDirection(animState);
                                    }
                                }
                                if (!roamer.onPlayerSide) {
                                    // Active sprites that are not on the player's side get a new
                                    // direction through randomizeDirection with 30.
                                    if (roamer.active && !roamer.onPlayerSide) {
                                        randomizeDirection(roamer, 30);
                                    }
                                }
                            }
                            // party members follow the recorded trail, every fourth entry apart
                            int index = 1;
                            for (int m = 1; m < partyList.getSize(); m++) {
                                Monster member = (Monster) partyList.get(m);
                                // Party member k copies row 4k of trail, so member 1 uses row
                                // 4 and member 2 uses row 8; with 16 rows, member 3 would be the
                                // last one that fits.
                                member.trailX = trail[index * 4][0];
                                member.trailY = trail[index * 4][1];
                                member.animState = (byte) trail[index * 4][2];
                                member.posX = member.trailX;
                                member.posY = member.trailY;
                                index++;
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
                            // Time builds up in milliseconds until it reaches textBoxDuration, and a
                            // textBoxDuration of 0 or less keeps the message up; afterwards the state
                            // goes back to 11, or to 16 with gameMenu active when savedState
                            // is 16.
                            textBoxTimer += frameStep;
                            if (textBoxDuration > 0 && textBoxTimer >= textBoxDuration) {
                                blankBackground = false;
                                textBoxTimer = 0;
                                textBox = null;
                                setGameState(3);
                                // Set straight after setGameState(3), so map play resumes whatever
                                // that call stored.
                                gameState = 11;
                                if (savedState == 16) {
                                    gameState = savedState;
                                    gameMenu.activate();
                                    break;
                                }
                            }
                            break;
                        case 15:
                            // panX and panY each move toward zero by panStep per
                            // frame, and offsetX and offsetY shift by the same amount; with
                            // panX 30 and panStep 10, offsetX drops by 30 over three
                            // frames.
                            if (panX > 0) {
                                panX -= panStep;
                                offsetX -= panStep;
                            }
                            if (panX < 0) {
                                panX += panStep;
                                offsetX += panStep;
                            }
                            if (panY > 0) {
                                panY -= panStep;
                                offsetY -= panStep;
                            }
                            if (panY < 0) {
                                panY += panStep;
                                offsetY += panStep;
                            }
                            // The state ends only when both counters are exactly zero, which
                            // happens when each is a multiple of panStep.
                            if (panX == 0 && panY == 0) {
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
                                    rewardBox = createMenu(messageLines);
                                } else if (delayTimer == 10) {
                                    rewardBox = createMenu(altMessageLines);
                                }
                            } else if (delayTimer == 10) {
                                rewardBox = createMenu(messageLines);
                            }
                        } else if (delayTimer == 10) {
                            String[] messages = new String[1];
                            messages[0] = "战斗失败";
                            rewardBox = createMenu(messages);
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
                            // State 102 scrolls helpPage and repaints every frame.
                            helpPage.updateScroll();
                            repaint();
                            break;
                        default:
                            break;
                    }
                }
                // frame pacing
                while (System.currentTimeMillis() - currentTimeMillis < frameStep) {
                    // Busy-waits with yields; with frameStep 50 a frame lasts at least 50 ms,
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
     * draws the fill on top.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int fillColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(fillColor);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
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
        for (int i = 0; i < text.length(); i++) {
            lineWidth += mediumBoldFont.charWidth(text.charAt(i));
            // The character that triggers a width break starts the next line and counts towards
            // its width, while a '\n' is dropped because lineStart skips past it.
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lastBreak = i;
                lines.add(new String(text.substring(lineStart, lastBreak)));
                lineStart = i;
                lineWidth = mediumBoldFont.charWidth(text.charAt(i));
                if (text.charAt(i) == '\n') {
                    lineStart++;
                    lineWidth = 0;
                }
                lineCount++;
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
            rainFrames = splitImage(Image.createImage("/rain.i"), 7, 16, -1);
            sparkImage = Image.createImage("/hit.i");
        } catch (Exception ex) {
        }
        hasSavedPos = continueGame;
        exiting = false;
        // player is the hero's Monster, whose position and facing are saved and restored.
        player = new Monster(0, 0, 1, -4, random);
        player.onPlayerSide = true;
        // Each hero's stats come from readSprite(hero, column), and current HP and MP start
        // equal to their maximums; levels holds the level that getUpgradeCost uses.
        for (int i = 0; i < 3; i++) {
            experience[i] = 0;
            baseCost[i] = 0;
            levels[i] = 1;
            heroArmor[i] = readSprite(i, 1);
            currentHp[i] = readSprite(i, 2);
            maxHp[i] = currentHp[i];
            currentMp[i] = readSprite(i, 3);
            maxMp[i] = currentMp[i];
            heroAgi[i] = readSprite(i, 4);
            agility[i] = readSprite(i, 5);
            attackPower[i] = readSprite(i, 7);
            defensePower[i] = readSprite(i, 8);
        }
        // Hero 0 starts at level 2 with a base cost of 1333, so its next upgrade costs 1333 * 200
        // / 105 = 2539.
        levels[0] = 2;
        experience[0] = 700;
        baseCost[0] = 1333;
        // Hero 2's MP and maximum MP both become 2000.
        currentMp[2] = 2000;
        maxMp[2] = 2000;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                heroSkills[i][j] = -1;
            }
            lastSkillSlots[i] = -1;
        }
        markerImage = resourceLoader.getImage("/ad.i");
        offsetY = 0;
        offsetX = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 5; j++) {
                equippedItems[i][j] = -1;
            }
        }
        // ownedItems is indexed by itemCounts' positions, so it must be at least as long as itemCounts.
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            ownedItems[i] = -1;
        }
        initGame();
        if (continueGame) {
            try {
                // Opening with create set to true makes an empty store if none exists; in that
                // case the method returns without running the start script. A record that cannot
                // be read starts a new game instead, as a continue without a save does.
                RecordStore store = RecordStore.openRecordStore("S1", true);
                if (store.getNumRecords() > 0) {
                    gameMode = 5;
                    scriptLines.reset();
                    scriptStart = 0;
                    System.gc();
                    loadedLevel = " ";
                    refresh();
                    byte[] record = store.getRecord(1);
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(record);
                    DataInputStream dataIn = new DataInputStream(byteIn);
                    // Reads fields in exactly the order saveGame writes them; a leading short
                    // gives the number of varValues ints.
                    short readShort = dataIn.readShort();
                    for (int i = 0; i < readShort; i++) {
                        varValues[i] = dataIn.readInt();
                    }
                    offsetX = dataIn.readShort();
                    offsetY = dataIn.readShort();
                    player.posX = dataIn.readShort();
                    player.posY = dataIn.readShort();
                    player.accumX = dataIn.readShort();
                    player.accumY = dataIn.readShort();
                    player.animState = dataIn.readByte();
                    // Keeps the loaded values as a baseline in hpValue and mpValue.
                    savedX = offsetX;
                    savedY = offsetY;
                    // Strings are stored as one length byte followed by that many bytes.
                    byte[] nameBytes = new byte[dataIn.readByte()];
                    dataIn.read(nameBytes);
                    descText = new String(nameBytes);
                    byte[] textBytes = new byte[dataIn.readByte()];
                    dataIn.read(textBytes);
                    String text = new String(textBytes);
                    gold = dataIn.readInt();
                    for (int i = 0; i < itemCounts.length; i++) {
                        itemCounts[i] = dataIn.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                            equippedItems[i][j] = dataIn.readByte();
                        }
                        for (int j = 0; j < 5; j++) {
                            heroSkills[i][j] = dataIn.readByte();
                        }
                        lastSkillSlots[i] = dataIn.readByte();
                        experience[i] = dataIn.readInt();
                        baseCost[i] = dataIn.readInt();
                        heroArmor[i] = dataIn.readInt();
                        levels[i] = dataIn.readByte();
                        currentHp[i] = dataIn.readInt();
                        maxHp[i] = dataIn.readInt();
                        currentMp[i] = dataIn.readInt();
                        maxMp[i] = dataIn.readInt();
                        heroAgi[i] = dataIn.readInt();
                        agility[i] = dataIn.readInt();
                        attackPower[i] = dataIn.readInt();
                        defensePower[i] = dataIn.readInt();
                        // trail is restored one column per hero, 16 shorts each, matching how
                        // the save writes it.
                        for (int j = 0; j < 16; j++) {
                            trail[j][i] = dataIn.readShort();
                        }
                    }
                    difficulty = dataIn.readByte();
                    // The loaded player position, offsets and facing also become the checkpoint.
                    checkpointX = player.posX;
                    checkpointY = player.posY;
                    checkpointAction = player.accumX;
                    checkpointFrame = player.accumY;
                    checkpointDir = player.animState;
                    scriptPos = 0;
                    scriptLines.add(new StringBuffer().append("M").append(descText).toString());
                    scriptLines.add(new StringBuffer().append("6").append(text).toString());
                    dataIn.close();
                    store.closeRecordStore();
                    // The tip flags are read back from their own store before play resumes in
                    // gameMode 3.
                    loadTipFlags();
                    System.gc();
                    gameMode = 3;
                    return;
                }
                gameMode = 3;
                store.closeRecordStore();
                return;
            } catch (Exception ex) {
                startGame(false);
                return;
            }
        }
        // A new game runs the /start.s script once the state has been reset.
        loadScript(resourceLoader, "/start.s");
    }

    // Writes the game state as the single record of record store "S1".
    public void saveGame() {
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(byteOut);
            // varCount is written as the count, followed by that many varValues values.
            dataOut.writeShort(varCount);
            for (int i = 0; i < varCount; i++) {
                dataOut.writeInt(varValues[i]);
            }
            dataOut.writeShort(offsetX);
            dataOut.writeShort(offsetY);
            dataOut.writeShort(player.posX);
            dataOut.writeShort(player.posY);
            dataOut.writeShort(player.accumX);
            dataOut.writeShort(player.accumY);
            dataOut.writeByte(player.animState);
            // Each string is written as a one-byte length followed by its bytes, the layout
            // startGame reads back.
            dataOut.writeByte(descText.getBytes().length);
            dataOut.write(descText.getBytes());
            dataOut.writeByte(currentStage2.getBytes().length);
            dataOut.write(currentStage2.getBytes());
            dataOut.writeInt(gold);
            for (int i = 0; i < itemCounts.length; i++) {
                dataOut.writeInt(itemCounts[i]);
            }
            // The per-hero block order here must match the read loop in startGame field for field.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    dataOut.writeByte(equippedItems[i][j]);
                }
                for (int j = 0; j < 5; j++) {
                    dataOut.writeByte(heroSkills[i][j]);
                }
                dataOut.writeByte(lastSkillSlots[i]);
                dataOut.writeInt(experience[i]);
                dataOut.writeInt(baseCost[i]);
                dataOut.writeInt(heroArmor[i]);
                dataOut.writeByte(levels[i]);
                dataOut.writeInt(currentHp[i]);
                dataOut.writeInt(maxHp[i]);
                dataOut.writeInt(currentMp[i]);
                dataOut.writeInt(maxMp[i]);
                dataOut.writeInt(heroAgi[i]);
                dataOut.writeInt(agility[i]);
                dataOut.writeInt(attackPower[i]);
                dataOut.writeInt(defensePower[i]);
                for (int j = 0; j < 16; j++) {
                    dataOut.writeShort(trail[j][i]);
                }
            }
            dataOut.writeByte(difficulty);
            // The old save is replaced only once the new record is built, and saveTipFlags and
            // hasSave follow only a record that was written; a failure says so in the same timed box.
            RecordStore.openRecordStore("S1", true).closeRecordStore();
            RecordStore.deleteRecordStore("S1");
            RecordStore store = RecordStore.openRecordStore("S1", true);
            byte[] data = byteOut.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            byteOut.close();
            dataOut.close();
            showText("游戏已保存", 2000);
            saveTipFlags();
            hasSave = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            showText("保存失败", 2000);
        }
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
        if (levels[unit] == 0) {
            return 100;
        }
        if (levels[unit] == 1) {
            return 250;
        }
        if (levels[unit] == 2) {
            return 700;
        }
        if (levels[unit] > 2 && levels[unit] < 7) {
            // Levels 3 to 6: with baseCost 1333, level 3 costs 1333 * 200 / 105 = 2539.
            return baseCost[unit] * (200 - ((levels[unit] - 3) * 10)) / 105;
        }
        if (levels[unit] >= 7 && levels[unit] <= 10) {
            // Levels 7 to 10: with baseCost 1333, level 7 costs 1333 * 167 / 105 = 2120.
            return baseCost[unit] * (175 - ((levels[unit] - 6) * 8)) / 105;
        }
        if (levels[unit] >= 11 && levels[unit] < 20) {
            return baseCost[unit] * (155 - ((levels[unit] - 10) * 5)) / 102;
        }
        if (levels[unit] >= 20 && levels[unit] < 30) {
            return baseCost[unit] * (130 - ((levels[unit] - 19) * 2)) / 105;
        }
        // Levels 30 and up, and negative levels, cost baseCost * 102 / 100, so 1333 gives 1359.
        return baseCost[unit] * 102 / 100;
    }


/*
 * Handles the game's stages on top of GameCanvas. loadLevel swaps the resource archive that holds
 * images and maps. loadStage then resets per-stage state, parses a map from that archive and loads
 * its tile set. The parsed map bytes stay in collisionBytes: readByte walks them with a cursor
 * during loading, and getMapValue reads them afterwards, while the scroll offsets and tile sizes
 * feed the tile-coordinate helpers. upgradeStats rescales one of three stat slots held in shared
 * static arrays, and touch input is turned into key presses whose release clears the shared
 * direction and fire flags.
 */

    /**
     * Raises the upgrade level of one slot and rescales its stats by a
     * rate that depends on how often it has been upgraded
     * @param index int
     */
    public void upgradeStats(int index) {
        // The level is recorded before the upgrade count is raised, so it reflects the state
        // before this upgrade.
        baseCost[index] = getUpgradeCost(index);
        levels[index]++;
        // Multipliers for max HP, max MP, attack and defense, in that order. With the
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
            applyBonus(index, equippedItems[index][i], i, -1);
        }
        // Past 40 upgrades, the tiers below replace the per-slot rates. Each tier uses a
        // rate/divisor pair slightly above 1. An upgrade count of exactly 50 matches the first
        // tier, because that test comes first.
        int divisor = 100;
        if (levels[index] > 40 && levels[index] <= 50) {
            rates[0] = 101;
            rates[1] = 101;
            rates[2] = 101;
            rates[3] = 101;
        } else if (levels[index] >= 50 && levels[index] < 60) {
            rates[0] = 108;
            rates[1] = 108;
            rates[2] = 108;
            rates[3] = 108;
            divisor = 105;
        } else if (levels[index] >= 70 && levels[index] < 90) {
            rates[0] = 108;
            rates[1] = 108;
            rates[2] = 108;
            rates[3] = 108;
            divisor = 106;
        } else if (levels[index] >= 90 && levels[index] < 120) {
            rates[0] = 121;
            rates[1] = 121;
            rates[2] = 121;
            rates[3] = 121;
            divisor = 120;
        } else if (levels[index] >= 120) {
            rates[0] = 201;
            rates[1] = 201;
            rates[2] = 201;
            rates[3] = 201;
            divisor = 200;
        }
        // Integer division truncates. Example: a base of 200 at upgrade 55 becomes 200*108/105 =
        // 205. A base of 10 at upgrade 45 stays 10*101/100 = 10.
        maxHp[index] = maxHp[index] * rates[0] / divisor;
        maxMp[index] = maxMp[index] * rates[1] / divisor;
        attackPower[index] = attackPower[index] * rates[2] / divisor;
        defensePower[index] = defensePower[index] * rates[3] / divisor;
        // Apply the rescaled stat values again
        for (int i = 0; i < 4; i++) {
            applyBonus(index, equippedItems[index][i], i, 1);
        }
        // An upgrade refills the slot, resetting current HP and MP to their new maxima.
        currentHp[index] = maxHp[index];
        currentMp[index] = maxMp[index];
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
        if (loadedLevel.compareTo(level) == 0) {
            return true;
        }
        boolean result = true;
        // Clean the tiles for now
        // If we didn't do this, we'd never have enough memory
        clearTiles();

        clearImageCache();
        imageLoader = null;
        System.gc();

        loadedLevel = level;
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
        // Cells are stored row by row, bytesPerMapCell bytes each, after the four header bytes.
        // Example: mapCols 20, row 2, col 3, depth 2, offset 1 gives (43*2)+1+4 = 91. The byte is
        // promoted to int before Math.abs, so -128 becomes 128.
        return (Math.abs(mapData[((mapCols * row) + col) *
                                        bytesPerMapCell + offset + 4]));
    }

    /**
     * Reads the next byte of the map data
     * @return byte
     */
    public byte readByte() {
        // No bounds check. Reading past the end throws ArrayIndexOutOfBoundsException.
        byte value = mapData[readPos];
        ++readPos;
        return (value);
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
        mapBuffer = null;frameImage = null;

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

        // The two particle systems are always dropped and only rebuilt when weatherOn is set, so they
        // stay null otherwise.
        if (weather != null) {
            weather = null;
        }
        if (sparks != null) {
            sparks = null;
        }
        if (weatherOn) {
            if (weather == null) {
                weather = new ParticleSystem(20);
            }

            if (sparks == null) {
                sparks = new ParticleSystem(10);
            }

        }

        // Start it all anew
        clearImageCache();
       playerSprite = null;

        isMenuOpen = true;
        dirRight      = false;
        dirLeft      = false;
        dirDown      = false;
        dirUp      = false;
        dirFire   = false;
        animating     = false;
        walking = false;
        shaking = false;
        dirty = false;

        offsetY         = 0;
        offsetX         = 0;
        animCounter     = 0;
        weatherKind           = 0;
        bonus     = 0;

        gaugeImage      = null;
        hpBarImage      = null;
        cursorImg       = null;
        weatherImages      = null;
        mapData  = null;
        System.gc();

        // What a continue replays to rebuild this stage: the level pack and the script that loads
        // the map.
        descText = levelName;
        currentStage2 = currentScript;
        tileScripts = null;

        spriteIdCounter = 0;

        // The player actor is reset and put back into both lists for the new stage.
        player.reset();

        // Add the player.
        sprites.add(player);
        partyList.add(player);

        // Open up the file
        readPos = 0;
        // Map layout: cols, rows, tile width and tile height as single bytes, then
        // mapCols*mapRows*bytesPerMapCell cell bytes, then the spawn list.
        mapData = imageLoader.getDecompressed(mapFilename);

        mapCols       = readByte();
        mapRows       = readByte();
        tileWidth     = readByte();
        tileHeight    = readByte();

        // The cell bytes are skipped here and read later through getMapValue.
        readPos  += (mapCols * mapRows) * bytesPerMapCell;

        // Read the spawn entries: a 16-bit tile value, then a name of the given length
        byte count = readByte();
        // The count is a signed byte, so at most 127 entries.
        tileScripts = new String[count];
        triggerTiles   = new int[count];
        int slot = 0;
        int tile;
        byte nameLength;
        for(int i=0; i<count; i++){
            // Big-endian 16-bit value. The high byte keeps its sign, so bytes 0x01 0x2C give 300,
            // while a high byte of 0x80 or more gives a negative value.
            tile = readByte()<<8 | (readByte()&0xff);
            nameLength = readByte();
            triggerTiles[slot] = tile;
            // The name uses the platform default encoding, and the cursor then skips past its
            // bytes.
            String scriptName = new String(mapData, readPos, nameLength );
            readPos += nameLength;
            tileScripts[slot] = scriptName;
            slot++;
        }

        tilesetName    = tileFilename;
        // Finish up
        loadTiles(tileFilename);

        // Calculate the last tile
        maxTileX   = (screenWidth / tileWidth);
        maxTileY = (screenHeight / tileHeight);
        if (mapBuffer == null) {
            mapBuffer = Image.createImage((maxTileX + 1) * tileWidth,
                                          (maxTileY + 1) * tileHeight);
        }
            if (frameImage == null) {
                // Holds a single row of tiles, one tile high.
                frameImage = Image.createImage((maxTileX + 1) *
                    tileWidth,
                                              tileHeight);
            }

        lastScrollY = 0;
        lastScrollX   = 0;

        setGameState(3);

        // Each of these two extra monsters is spawned on the player's tile when its variable
        // equals 2.
        if (getVarValue("R1") == 2) {
            spawnMonster(1, 7, (player.posX / tileWidth),
                         (player.posY / tileHeight), true, true,null,null);
        }

        if (getVarValue("R2") == 2) {
            spawnMonster(2, 7, (player.posX / tileWidth),
                         (player.posY / tileHeight), true, true,null,null);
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
        for (int i = 0; i < triggerTiles.length; i++) {
            if ((curTile == triggerTiles[i]) &&
                (tileScripts[i] != null)) {
                return (i);
            }
        }

        return ( -1);
    }

    /**
     * Check if a key is the left soft key, the 5 key or the fire key
     * @return boolean
     */
    public static boolean isConfirmKey(int k) {
        // The negative codes are platform-specific soft and fire keys.
        switch (k) {
        case -6:
        case KEY_NUM5:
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
            keyPressed(KEY_NUM2);keyPressed(-1);
        }
        if (x<68+charWidth*2&&x>66+charWidth&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(KEY_NUM8);keyPressed(-2);System.out.println("KeyCode======场景按键下处理======== ");
        }
        if (x<70+charWidth*3&&x>68+charWidth*2&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(KEY_NUM4);
        }
        if (x<72+charWidth*4&&x>70+charWidth*3&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(KEY_NUM6);
         }

        if (x<74+charWidth*6&&x>72+charWidth*4&&y<screenHeight&&y>screenHeight-14) {
            keyPressed(KEY_NUM5);
        }
    }
    protected void pointerReleased( int x, int y ){
        int keyCode=0,dx=0;
        // Lifting the touch stops all held movement and fire, whatever zone was pressed.
        dirRight     = false;
        dirLeft     = false;
        dirDown     = false;
        dirUp     = false;
        dirFire  = false;
        // In game state 75, a release also clears the pause flag.
        if (gameState==75) isDigitMode= false;
    }




/*
 * Routes every key press to the screen currently shown, using the static gameState as a state
 * machine over the main menu, field movement, battle command and target selection, equipment,
 * confirmation dialogs and help pages. Each screen is an ItemGrid held in a field: opening one
 * builds or activates the grid and sets gameState, and closing it nulls the grid, calls
 * System.gc() and restores the state saved in savedState. Input is gated by shared flags: while
 * busy is true every key is dropped, and most grids ignore keys until their frameTick passes 3 or
 * 5. Confirmations take two steps, because a menuState2 branch of state 89 stores an action code
 * in cursorDir and state 40 switches on that code and on confirmed. Stage progress is written to
 * byte 0 of record 1 of a MIDP record store.
 */

	/**
	 * Handles one key press by dispatching on gameState; digit codes 50, 52, 54, 56 and 53 are
	 * paired with the negative codes -1, -3, -4, -2 and -5 so that both key sets move and confirm
	 * the same way.
	 */
	public void keyPressed(int keyCode) {
		System.out.println(new StringBuffer().append("keyPressed========== ").append(keyCode).append("=====")
				.append(gameState).toString());
		if (busy) {
			return;
		}
		// With the star key the post-increment runs, so weatherMode steps 1→2→3 and then back to 1.
		if (keyCode == KEY_STAR && (weatherMode++ > 2 || weatherMode == 0)) {
			weatherMode = 1;
		}
		switch (gameState) {
		case 10:
			// Any key skips this sequence: busy blocks further keys, animTick jumps 16 past the
			// last storyImageTicks entry and storyPage moves past the last name.
			busy = true;
			animTick = storyImageTicks[storyImageNames.length - 1] + 16;
			storyPage = storyImageNames.length;
			break;
		case 11:
			// Field input is ignored once finished is set.
			if (walking) {
				return;
			}
			switch (keyCode) {
			case -7:
				showSaveMenu();
				// 11 is stored so the pause overlay can return to the field.
				savedState = 11;
				break;
			case -6: {
				// While isMenuOpen is true the -6 key does not open the five-entry menu.
				if (isMenuOpen) {
					break;
				}
				itemIcon = resourceLoader.getImage("/la.i");
				// Icons are cut into 17x21 cells and selection frames into 26x30 cells; the grid
				// is one row of five, 40 pixels above the bottom.
				Image[] icons = splitImage(resourceLoader.getImage("/i.i"), 17, 21, -1);
				gameMenu = new ItemGrid(icons, 20, screenHeight - 40, 1, 5);
				gameMenu.cellWidth = 25;
				gameMenu.cellHeight = 25;
				gameMenu.hints = gameMenuLabels;
				gameMenu.showFrame = false;
				gameMenu.selectionImages = splitImage(resourceLoader.getImage("/ib.i"), 26, 30, -1);
				gameMenu.icons = icons;
				gameMenu.activate();
				gameMenu.centerHorizontally();
				gameState = 16;
				break;
			}
			case -5:
			case KEY_NUM5:
				// Interaction is only possible in gameMode 5, first with the facing sprite and
				// then with the tile under the cursor.
				if (gameMode == 5) {
					// The target must exist and have hp above 0, nothing may be blocking, and no
					// skill menu may be open.
					if (!blocked && getSpriteById(targetSpriteId) != null && commandMenu == null
							&& getSpriteById(targetSpriteId).hp > 0) {
						// An active sprite is turned to match the player's animState before its
						// script runs.
						if (getSpriteById(targetSpriteId).active) {
							getSpriteById(targetSpriteId).setDirection(player.animState);
						}
						if (getSpriteById(targetSpriteId).onActivate != null) {
							loadScript(imageLoader, getSpriteById(targetSpriteId).onActivate);
						}
						setGameState(3);
					}
					// cursorIndex is checked against the mapCols * mapRows grid before
					// indexOfTile, and a result of -1 means the tile has no script.
					if (cursorIndex >= 0 && cursorIndex < mapCols * mapRows) {
						int idx = indexOfTile(cursorIndex);
						if (idx > -1) {
							savedState = gameState;
							// gameState is held at -1 while the tile script loads, so any key
							// handled meanwhile matches no case, and it is restored from
							// savedState afterwards.
							gameState = -1;
							loadScript(imageLoader, new StringBuffer().append("/").append(tileScripts[idx]).toString());
							gameState = savedState;
							setGameState(3);
						}
					}
				}
				break;
			case -4:
			case KEY_NUM6:
				dirRight = true;
				break;
			case -3:
			case KEY_NUM4:
				dirLeft = true;
				break;
			case -2:
			case KEY_NUM8:
				dirDown = true;
				break;
			case -1:
			case KEY_NUM2:
				dirUp = true;
				break;
			default:
				break;
			}
			break;
		case 12:
			if (!isConfirmKey(keyCode) && keyCode != -2 && keyCode != KEY_NUM8) {
				break;
			}
			// Text scrolls two lines per press; with 5 names firstVisible goes 0, 2, 4, 6, so the
			// third press passes the end, records 12 and returns to the field.
			firstVisible += 2;
			if (firstVisible >= messageText.length) {
				savedState = 12;
				// The state is set before the script resumes, so a box the next line opens stays.
				gameState = 11;
				setGameState(3);
			}
			break;
		case 14:
			// This message ignores keys until textBox has ticked more than 5 frames.
			if (textBox.frameTick <= 5) {
				break;
			}
			if (skillList != null) {
				skillList.activate();
			}
			// The battle menu regains focus only when it was the screen the message covered.
			if (savedState == 16 && gameMenu != null) {
				gameMenu.activate();
			}
			textBox = null;
			textBoxTimer = 0;
			System.gc();
			gameState = savedState;
			// With neither the load grid nor the battle menu open there is nowhere else to return,
			// so control falls back to the field.
			if (systemMenu == null && gameMenu == null) {
				gameState = 11;
			}
			// The script resumes only now, so a box its next line opens is not overwritten.
			setGameState(3);
			break;
		case 16:
			if (gameMenu.frameTick <= 3) {
				break;
			}
			gameMenu.handleKey(keyCode);
			// Key -7 closes the five-entry menu and frees its image before returning to the field.
			if (keyCode == -7) {
				itemIcon = null;
				gameMenu = null;
				gameState = 11;
			}
			break;
		case 18:
			if (systemMenu.frameTick <= 3) {
				break;
			}
			systemMenu.handleKey(keyCode);
			if (keyCode == -7) {
				systemMenu = null;
				System.gc();
				if (gameMenu != null) {
					gameMenu.activate();
				}
				gameState = savedState;
			}
			break;
		case 19: {
			// While dirty is set, keys only restart delayTimer.
			if (dirty) {
				delayTimer = 0;
				break;
			}
			boolean handled = false;
			// busy stays true when a target is confirmed and returns to false only on the
			// unhandled path below.
			busy = true;
			moveSelection(enemies, keyCode);
			// Once a target is chosen, -7 clears the selection and gives focus back to the skill
			// menu, and the confirm keys commit it through setState(52).
			if (currentIndex != -1 && commandMenu != null) {
				switch (keyCode) {
				case -7:
					clearSelectionFlags(attackAll);
					// back in the command list, no target is chosen any more
					currentIndex = -1;
					commandMenu.activate();
					commandMenu.highlightEnabled = true;
					canFlee = true;
					heroTurnsTaken--;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					busy = true;
					handled = true;
					enemies[currentIndex].showIcon = false;
					commandMenu = null;
					System.gc();
					canFlee = true;
					setState(52);
					break;
				default:
					break;
				}
			}
			if (handled) {
				break;
			}
			// Keys reach the skill menu only while its highlight is on, so it stays frozen during
			// target choice.
			if (commandMenu != null && commandMenu.highlightEnabled) {
				commandMenu.handleKey(keyCode);
			}
			busy = false;
			break;
		}
		case 20:
			if (equipmentGrid.frameTick <= 3) {
				break;
			}
			// Left and right are kept from the list because they switch between party members
			// through moveCursor.
			if (keyCode != -3 && keyCode != -4 && keyCode != KEY_NUM4 && keyCode != KEY_NUM6) {
				equipmentGrid.handleKey(keyCode);
			}
			if (keyCode == -1 || keyCode == KEY_NUM2 || keyCode == -2 || keyCode == KEY_NUM8 || keyCode == -3 || keyCode == KEY_NUM4
					|| keyCode == -4 || keyCode == KEY_NUM6) {
				equipResultTicks = 0;
				if (keyCode != -3 && keyCode != KEY_NUM4) {
					if (keyCode != -4 && keyCode != KEY_NUM6) {
						equipSlot = equipmentGrid.getSelectedIndex();
					} else {
						moveCursor(1);
					}
				} else {
					moveCursor(-1);
				}
				// The chosen slot of this unit's role gives the armour index; a negative or
				// too-large index clears the info popup.
				byte roleId = getUnit(activeIndex).resId;
				byte armIndex = equippedItems[roleId][equipSlot];
				if (armIndex >= 0 && armIndex < itemCounts.length) {
					// A popup still in its first 3 frames blocks a refresh; this break also skips
					// updateStepAnim.
					if (equipResultBox != null) {
						if (equipResultBox.frameTick <= 3) {
							break;
						}
						equipResultBox = null;
					}
					int level = readItem(armIndex, 4);
					String msg = new StringBuffer().append(itemNames[armIndex]).append("：").append(itemDescs[armIndex])
							.append("\n").append("等级要求：").append(level).append("\n").toString();
					int mark = 1;
					String text;
					// Equipping succeeds when the role's value reaches the requirement:
					// requirement 5 with value 7 succeeds and sets highlightMode to -1, value 3
					// fails with 1.
					if (levels[roleId] >= level) {
						mark = -1;
						text = new StringBuffer().append(msg).append("装备使用成功").toString();
					} else {
						text = new StringBuffer().append(msg).append("装备使用失败").toString();
					}
					// Text wraps at 100 pixels and sits in a 120-wide grid with one row per
					// wrapped line.
					String[] lines = wrapText(text, 100);
					equipResultBox = new ItemGrid(null, lines, 0, 0, lines.length, 1, 120);
					equipResultBox.highlightEnabled = false;
					equipResultBox.highlightMode = (byte) mark;
					equipResultBox.originY = 20;
					switch (equipSlot) {
					default:
						equipmentGrid.activate();
						equipResultShown = true;
						break;
					}
				} else {
					equipResultBox = null;
				}
				setUnitImages(activeIndex);
			}
			if (keyCode == -6) {
				if (equipResultBox != null) {
					equipResultBox = null;
				}
				// Party cycling wraps: with 3 members activeIndex 2 becomes 3 and then 0.
				activeIndex++;
				if (activeIndex >= partyList.getSize()) {
					activeIndex = 0;
				}
				setUnitImages(activeIndex);
				break;
			}
			// Leaving the equipment screen releases its images before handing focus back to the
			// five-entry menu.
			if (keyCode == -7) {
				for (int i = 0; i < armSprites.length; i++) {
					armSprites[i] = null;
				}
				for (int i = 0; i < charImages.length; i++) {
					charImages[i] = null;
				}
				numberImage = null;
				arrowImage = null;
				equipResultBox = null;
				activeIndex = 0;
				System.gc();
				idleTimer = 0;
				gameState = 16;
				gameMenu.activate();
			}
			break;
		case 22:
			if (targetList.frameTick <= 3) {
				break;
			}
			targetList.handleKey(keyCode);
			if (keyCode == -7) {
				itemGrid.activate();
				if (targetList != null) {
					targetList = null;
				}
				gameState = 23;
				System.out.println(new StringBuffer().append("aniState========STATE_SELECTROLEGOODS======= ")
						.append(battleState).toString());
			}
			repaint();
			break;
		case 23:
			// The return branch below ends the method at once, skipping the '#' and confirm
			// handling.
			if (itemGrid.frameTick <= 3) {
				break;
			}
			itemGrid.handleKey(keyCode);
			if (keyCode == -7) {
				if (itemGrid != null) {
					itemGrid = null;
				}
				armSprites[1] = null;
				numberImage = null;
				System.gc();
				idleTimer = 0;
				gameState = savedState;
				if (gameState == 19) {
					commandMenu.activate();
					canFlee = true;
				}
				if (gameState == 16) {
					gameMenu.activate();
				}
				return;
			}
			// '#' (code 35) reloads the grid icons from loadUnitImages().
			if (keyCode == KEY_POUND) {
				itemGrid.icons = loadUnitImages();
				break;
			}
			if (keyCode != -5 && keyCode != KEY_NUM5 && keyCode != -6) {
				break;
			}
			heroTurnsTaken++;
			break;
		case 32: {
			// The skill list always receives the key first; the branches below use its selection.
			skillList.handleKey(keyCode);
			Monster[] targets = enemies;
			// Key -7 backs out one level: from target choice to the skill list, or from the skill
			// list to the battle menu in state 19.
			if (keyCode == -7) {
				if (currentIndex != -1) {
					clearSelectionFlags(attackAll);
					// back in the skill list, no target is chosen any more
					currentIndex = -1;
					skillList.highlightEnabled = true;
					skillList.activate();
					autoTarget = false;
					attackAll = false;
					gameState = 32;
				} else {
					skillList = null;
					commandMenu.activate();
					heroTurnsTaken--;
					canFlee = true;
					gameState = 19;
				}
				System.gc();
			} else if (isConfirmKey(keyCode) && heroSkills[heroes[heroQueue[0]].resId][skillList
					.getSelectedIndex()] >= 0) {
				// A skill is used only if the role's pool covers its cost; for example a pool of
				// 20 and a cost of 8 leave 12 after use.
				lastSkill = heroSkills[heroes[heroQueue[0]].resId][skillList.getSelectedIndex()];
				if (currentMp[heroes[heroQueue[0]].resId] < readSkill(lastSkill, 2)) {
					showText("法力不足，无法使用此武术！", 1000);
					skillList.activate();
					gameState = 32;
				} else {
					busy = true;
					if (currentIndex == -1) {
						// The first unselected target is found by scanning from slot 0 and
						// wrapping to 0 after the last slot.
						boolean searching = true;
						int slot = 0;
						// pick the first target that is not yet selected
						while (searching) {
							// Skill indexes 0 and 1 target the heroes list and set attackAll, and
							// the caster's icon is hidden.
							if (lastSkill <= 1) {
								targets = heroes;
								attackAll = true;
								heroes[heroQueue[0]].showIcon = false;
							}
							if (!targets[slot].selected) {
								// Skills 1, 3, 6, 7, 8 and 10 mark every target instead of one.
								switch (lastSkill) {
								case 1:
								case 3:
								case 6:
								case 7:
								case 8:
								case 10:
									autoTarget = true;
									break;
								default:
									autoTarget = false;
									break;
								}
								if (autoTarget) {
									for (int j = 0; j < targets.length; j++) {
										targets[j].showIcon = true;
									}
								} else {
									targets[slot].showIcon = true;
								}
								currentIndex = slot;
								searching = false;
								continue;
							}
							slot++;
							if (slot > targets.length - 1) {
								slot = 0;
							}
						}
						// The skill list loses its highlight so following keys move the target
						// marker; busy is cleared before the early return.
						skillList.highlightEnabled = false;
						skillList.activate();
						refresh();
						busy = false;
						return;
					}
				}
			}
			if (attackAll) {
				targets = heroes;
			}
			// Auto-target skills keep all icons shown, so cursor movement is skipped.
			if (!autoTarget) {
				moveSelection(targets, keyCode);
			}
			// A confirm with a target chosen hides the icons, queues state 58 and charges the cost
			// to the caster's pool.
			if (currentIndex != -1 && isConfirmKey(keyCode)) {
				busy = true;
				for (int i = 0; i < targets.length; i++) {
					targets[i].showIcon = false;
				}
				canFlee = true;
				gameState = 19;
				setState(58);
				setFlag(lastSkill, attackAll);
				currentMp[heroes[heroQueue[0]].resId] -= readSkill(lastSkill, 2);
				skillList = null;
				commandMenu = null;
				System.gc();
				busy = false;
			}
			break;
		}
		case 37:
			// Command screen: -6 cycles party members, -7 frees the portraits and returns to the
			// five-entry menu, and fire shows the selected command's description.
			if (skillList.frameTick <= 3) {
				break;
			}
			skillList.handleKey(keyCode);
			if (keyCode == -6) {
				activeIndex++;
				if (activeIndex >= partyList.getSize()) {
					activeIndex = 0;
				}
				openSkillList(activeIndex, 0);
				break;
			}
			if (keyCode == -7) {
				activeIndex = 0;
				skillList = null;
				armSprites[0] = null;
				enemyFrames[0] = null;
				faceFrames[0] = null;
				armSprites[1] = null;
				System.gc();
				gameMenu.activate();
				gameState = 16;
				break;
			}
			if (skillList.highlightEnabled && skillList.getSelectedIndex() >= 0 && (keyCode == -5 || keyCode == KEY_NUM5)) {
				showText(skillDescs[heroSkills[((Monster) partyList.get(activeIndex)).resId][skillList
						.getSelectedIndex()]], 0);
			}
			break;
		case 38:
			if (btnOption.frameTick <= 3) {
				break;
			}
			btnOption.handleKey(keyCode);
			break;
		case 39:
			if (bank.frameTick <= 3) {
				break;
			}
			bank.handleKey(keyCode);
			if (keyCode == -7) {
				itemIcon = null;
				bank = null;
				gameState = 11;
			}
			refresh();
			break;
		case 40:
			// Only the confirm keys 53, -6 and -5 act; each branch below chooses by confirmed and
			// resets the dialog fields.
			if (keyCode != KEY_NUM5 && keyCode != -6 && keyCode != -5) {
				break;
			}
			switch (cursorDir) {
			// Action 1 adds the bank's selected item when confirmed and returns to the field
			// either way.
			case 1:
				if (confirmed) {
					addItem(bank.getSelectedIndex(), true);
					bank = null;
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					gameState = 11;
					break;
				}
				bank = null;
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				System.gc();
				gameState = 11;
				break;
			// Action 2 resets the heroes when confirmed; otherwise it leaves through
			// changeState(0).
			case 2:
				if (confirmed) {
					resetHeroes();
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					gameState = 11;
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				System.gc();
				changeState(0);
				break;
			case 3:
				if (confirmed) {
					// Adding baseCost minus the current value sets each stat to baseCost, for
					// example 30 + (50 - 30) = 50, and recalcStats then runs for all three roles.
					experience[0] += baseCost[0] - experience[0];
					experience[1] += baseCost[1] - experience[1];
					experience[2] += baseCost[2] - experience[2];
					recalcStats(0);
					recalcStats(1);
					recalcStats(2);
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				System.gc();
				gameState = 11;
				break;
			case 4:
				if (confirmed) {
					// Action 4 refills hp to maxHp and adds 10 to each bonus that is already
					// nonzero, so a bonus of 0 stays 0.
					currentHp[0] = maxHp[0];
					currentHp[1] = maxHp[1];
					currentHp[2] = maxHp[2];
					if (attackPower[0] != 0) {
						attackPower[0] += 10;
					}
					if (attackPower[1] != 0) {
						attackPower[1] += 10;
					}
					if (attackPower[2] != 0) {
						attackPower[2] += 10;
					}
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				System.gc();
				gameState = 11;
				break;
			// Action 5 returns to the saved state when confirmed; otherwise it saves with
			// tipFlags[0] cleared and leaves through changeState(0).
			case 5:
				if (confirmed) {
					gameState = savedState;
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				tipFlags[0] = 0;
				saveTipFlags();
				System.gc();
				changeState(0);
				break;
			case 6:
				// Action 6 writes the stage before checking confirmed; openRecordStore(..., true)
				// creates the store if needed, and a missing record 1 throws a
				// RecordStoreException that the empty catch discards.
				try {
					RecordStore rs = RecordStore.openRecordStore("STAGE0011", true);
					buffer = rs.getRecord(1);
					buffer[0] = currentStage;
					menuState = currentStage;
					System.out.println(new StringBuffer().append("byStage=========111").append(buffer[0]).toString());
					rs.setRecord(1, buffer, 0, buffer.length);
					rs.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
				}
				if (confirmed) {
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					gameState = savedState;
					System.gc();
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				System.gc();
				changeState(0);
				break;
			default:
				break;
			}
			break;
		case 75:
			if (btnCancel.frameTick <= 3) {
				break;
			}
			// Only the confirm keys reach this grid; left and right start digit mode with a step
			// of -8 or +8 instead.
			if (keyCode == KEY_NUM5 || keyCode == -5) {
				btnCancel.handleKey(keyCode);
			}
			if (keyCode == -3) {
				isDigitMode = true;
				digitCount = -8;
			}
			if (keyCode == -4) {
				isDigitMode = true;
				digitCount = 8;
			}
			if (keyCode == -7) {
				btnCancel = null;
				idleTimer = 0;
				System.gc();
				systemMenu.activate();
				gameState = 18;
			}
			break;
		case 76:
			yesNoMenu.handleKey(keyCode);
			if (keyCode == -7) {
				gameMode = 5;
				// 否 ends the script as ';' does, so a later resume does not run its rest.
				scriptPos = scriptLines.getSize();
				yesNoMenu = null;
				System.gc();
				gameState = 11;
			}
			break;
		case 77:
			if (btnCancel.frameTick <= 3) {
				break;
			}
			// Key -7 returns to the main menu; confirm keys send the selected index to
			// onMenuEvent.
			if (keyCode == -7) {
				btnCancel = null;
				idleTimer = 0;
				System.gc();
				titleMenu.activate();
				gameState = 101;
				break;
			}
			if (keyCode != -5 && keyCode != KEY_NUM5 && keyCode != -6) {
				break;
			}
			onMenuEvent(btnCancel, 0, btnCancel.getSelectedIndex());
			break;
		case 78:
			// Key -6 goes back to the main menu; -7 moves on to state 79 and loads its background.
			if (keyCode == -6) {
				gameState = 101;
				break;
			}
			if (keyCode == -7) {
				gameState = 79;
				this.backBuffer = imageLoader.getImage("/m8.i");
			}
			break;
		case 79:
			// The game exits only when openUrl reports success; -7 stops the main loop by clearing
			// running.
			if (keyCode == -6) {
				if (openUrl("http://games.example/more")) {
					GameHolder.exit();
				}
				break;
			}
			if (keyCode == -7) {
				running = false;
			}
			break;
		case 80:
			// Key -6 drops the battle menu and leaves through changeState(0); -7 goes back to the
			// load screen.
			if (keyCode == -6) {
				gameState = -1;
				gameMenu = null;
				System.gc();
				changeState(0);
				break;
			}
			if (keyCode == -7) {
				gameState = 18;
			}
			break;
		case 81:
			if (keyCode == -7) {
				if (gameState > 10 && gameState < 100 && nextState != 11 && nextState == 19) {
				}
				active = true;
				gameState = nextState;
			}
			break;
		case 88:
			if (listMenu.frameTick <= 5) {
				break;
			}
			listMenu.handleKey(keyCode);
			break;
		case 89:
			// In the accepting branches below, buildInfo and cachedInfo are loaded with the
			// defaults and cursorDir picks the action case 40 performs.
			switch (menuState2) {
			case 1:
				if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						changeState(0);
					}
					break;
				}
				gameState = 42;
				confirmed = false;
				buildInfo = defaultCode;
				cachedInfo = defaultData;
				animStep2 = 0;
				cursorDir = 2;
				break;
			case 2:
				if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						tipFlags[0] = 0;
						saveTipFlags();
						changeState(0);
					}
					break;
				}
				gameState = 42;
				confirmed = false;
				buildInfo = defaultCode;
				cachedInfo = defaultData;
				animStep2 = 0;
				cursorDir = 5;
				break;
			case 4: {
				if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						gameState = 11;
					}
					break;
				}
				// Accepting prompt 4 builds a six-by-five grid of 16x16 item icons and opens it as
				// state 39.
				Image[] icons = splitImage(resourceLoader.getImage("/arm.png"), 16, 16, -1);
				bank = new ItemGrid(icons, 0, 30, 6, 5);
				bank.cellWidth = 26;
				bank.cellHeight = 26;
				bank.hints = shopHints;
				bank.showFrame = false;
				bank.selectionImages = splitImage(resourceLoader.getImage("/ib.i"), 26, 30, -1);
				bank.icons = icons;
				bank.activate();
				bank.centerHorizontally();
				gameState = 39;
				break;
			}
			case 5:
				if (keyCode != -6 && keyCode != -5 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						try {
							RecordStore rs = RecordStore.openRecordStore("STAGE0011", true);
							buffer = rs.getRecord(1);
							buffer[0] = currentStage;
							descText = hintText;
							currentStage2 = currentName2;
							menuState = currentStage;
							System.out.println(
									new StringBuffer().append("byStage=========222").append(buffer[0]).toString());
							rs.setRecord(1, buffer, 0, buffer.length);
							rs.closeRecordStore();
						} catch (RecordStoreException recordstoreexception) {
						}
						changeState(0);
					}
					break;
				}
				gameState = 42;
				confirmed = false;
				buildInfo = defaultCode;
				cachedInfo = defaultData;
				animStep2 = 0;
				cursorDir = 6;
				break;
			case 7:
				// Only key -7 leaves this prompt; every other key is ignored.
				if (keyCode == KEY_STAR || keyCode == KEY_POUND || keyCode == KEY_NUM9 || keyCode != -7) {
					break;
				}
				gameState = 11;
				break;
			case 8:
				if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						gameState = 11;
					}
					break;
				}
				gameState = 42;
				confirmed = false;
				buildInfo = defaultCode;
				cachedInfo = defaultData;
				animStep2 = 0;
				cursorDir = 3;
				break;
			case 9:
				gameState = 11;
				break;
			case 10:
				if (keyCode != -5 && keyCode != -6 && keyCode != KEY_NUM5) {
					if (keyCode == -7) {
						gameState = 11;
					}
					break;
				}
				gameState = 42;
				confirmed = false;
				buildInfo = defaultCode;
				cachedInfo = defaultData;
				animStep2 = 0;
				cursorDir = 4;
				break;
			default:
				break;
			}
			break;
		case 101:
			// Keys are taken only when no move is running; the remapping sends up, left, 2 and 4
			// as -1 and right, down, 6 and 8 as -2 to the vertical list.
			if (animFrame == 0) {
				if (keyCode == KEY_NUM2 || keyCode == -3 || keyCode == KEY_NUM4) {
					keyCode = -1;
				}
				if (keyCode == -4 || keyCode == KEY_NUM8 || keyCode == KEY_NUM6) {
					keyCode = -2;
				}
				titleMenu.handleKey(keyCode);
				cursorPos = titleMenu.getSelectedIndex();
				// A move sets animFrame to -3 or 3, which blocks this menu until it returns to 0.
				if (keyCode == -1) {
					animFrame = -3;
				}
				if (keyCode == -2) {
					animFrame = 3;
				}
				switch (keyCode) {
				case -7:
					gameState = 101;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					// Entry 1 continues only when hasSave is true; entries 2 and 3 open
					// helpTexts[0] and helpTexts[1].
					switch (cursorPos) {
					case 0:
						restartGame(false);
						break;
					case 1:
						if (!hasSave) {
							break;
						}
						restartGame(true);
						break;
					case 2:
					case 3: {
						String[] items = wrapText(helpTexts[cursorPos - 2], screenWidth - 10);
						// The text panel shows screenHeight / 30 rows, 28 pixels high, clipped to
						// its bounds.
						helpPage = new ItemGrid(null, items, 12, 5, screenHeight / 30, 1, screenWidth);
						helpPage.highlightEnabled = false;
						helpPage.showFrame = false;
						helpPage.clipToBounds = true;
						helpPage.cellHeight = 28;
						gameState = 102;
						break;
					}
					case 4:
						openUrl("http://games.example/more");
						GameHolder.exit();
						break;
					// Entry 5 opens the exit confirmation in state 78.
					case 5:
						gameState = 78;
						break;
					default:
						break;
					}
					repaint();
					serviceRepaints();
					break;
				default:
					break;
				}
			}
			break;
		case 102:
			helpPage.handleKey(keyCode);
			// Key -7 returns to the in-game load grid if it is still open, otherwise to the main
			// menu.
			if (keyCode == -7) {
				if (systemMenu == null) {
					gameState = 101;
				} else {
					gameState = 18;
				}
			}
			repaint();
			break;
		default:
			break;
		}
	}


/*
 * Runs the battle and menu logic of the game canvas. onMenuEvent dispatches on which ItemGrid
 * fired and by the selected index, switching gameState and building or dropping grids. Equipment
 * slots live in equippedItems as indexes into itemCounts; findFreeSlot and moveCursor cycle them, and
 * item use raises currentHp or currentMp. updateBattle is the per-tick loop: it fills hero and enemy
 * charge and queues ready units into heroQueue and enemyQueue. setState starts an attack by
 * computing damage and projectile offsets, and updateBattle advances animPhase until handleState
 * finishes it. Per-unit stats are static arrays indexed by a unit's resId.
 */

  public void keyReleased(int keyCode)
  {
    // Any key release clears every direction flag at once, not just the flag of the key that was
    // let go.
    dirRight = (dirLeft = dirDown = dirUp = dirFire = false);
    if (gameState == 75)
      isDigitMode = false;
  }

  public void pauseGame()
  {

  }

  private void returnToField()
  {
    // The battle is reset before the sprite is synced to the player's animState, so the sync sees
    // the post-reset sprite.
    resetBattle();
    if (getSpriteById(targetSpriteId).active)
    {
	  // When the animation already matches, only the direction is updated, so the current
	  // animation is not restarted.
	  if (getSpriteById(targetSpriteId).animState == player.animState)
	    getSpriteById(targetSpriteId).setDirection(player.animState);
	  else
	    getSpriteById(targetSpriteId).setAnim(player.animState);
    }
    // Mode 5 with state 11 is the same pair that yesNoMenu choice 1 sets to leave the battle screen.
    gameMode = 5;
    gameState = 11;
  }

  public Monster getUnit(int index)
  {
    return (Monster)partyList.get(index);
  }

  private void setUnitImages(int member)
  {
    byte resId = getUnit(member).resId; 
    // An icon is taken only for an index in [0, itemCounts.length). Both empty markers blank the
    // slot. armSprites[2] must already be loaded, which happens in gameMenu choice 0.
    for (int i = 0; i < 4; i++)
      if ((equippedItems[resId][i] >= 0) && (equippedItems[resId][i] < itemCounts.length))
      {
        equipmentGrid.icons[i] = armSprites[2][equippedItems[resId][i]];
      }
      else
      {
        equipmentGrid.icons[i] = null;
      }
  }

  /**
   * Searches items from start toward the exclusive bound end in steps of step. It
   * takes the first item that is in stock, fits the slot and belongs to the owner or
   * to any owner (9). It stores that item in equippedItems and returns true. On no match it returns
   * false and leaves equippedItems untouched.
   */
  private boolean findFreeSlot(int slot, int owner, int start, int end, int step)
  {
    if (start < -1) {
      start = -1;
    }
    if (end > itemCounts.length) {
      end = itemCounts.length;
    }
    int i = 1; 
    // The direction comes from the bounds: a start above the end scans downward.
    if (start > end) {
      i = -1;
    }
    int j;
    if (i > 0) {
      for (j = start; j < end; j += step)
        if ((itemCounts[j] > 0) && 
          (readItem(j, slotColumn) == slot) && ((
          (readItem(j, ownerColumn) == owner) || (
          (readItem(j, ownerColumn) == 9)))))
        {
          // Counts how many of the three owners already hold item j in this slot. With
          // itemCounts[j] = 1 and one holder, 1 < 1 fails and the search moves on.
          int holders = 0; 
          for (int h = 0; h < 3; h++) {
            if (equippedItems[h][slot] == j) {
              holders++;
            }
          }

          if (holders < itemCounts[j])
          {
            equippedItems[owner][slot] = (byte)j;
            return true;
          }
        }
    }
    else if (i < 0) {
      for (j = start; j > end; j -= step)
        if ((itemCounts[j] > 0) && 
          (readItem(j, slotColumn) == slot) && ((
          (readItem(j, ownerColumn) == owner) || (
          (readItem(j, ownerColumn) == 9)))))
        {
          int holders = 0; 
          for (int h = 0; h < 3; h++) {
            if (equippedItems[h][slot] == j) {
              holders++;
            }
          }

          if (holders < itemCounts[j])
          {
            equippedItems[owner][slot] = (byte)j;
            return true;
          }
        }
    }
    return false;
  }

  private void moveCursor(int direction)
  {
    // The slot to change is the cursor position in the equipment grid, and the unit is
    // activeIndex.
    int i = equipmentGrid.getSelectedIndex();

    byte resId = getUnit(activeIndex).resId;
    byte b = equippedItems[resId][i];
    applyBonus(resId, b, i, -1);
    if (direction > 0)
    {
      // Stepping forward from the end marker restarts the scan at index 0 by setting the slot to
      // -1 first.
      if (equippedItems[resId][i] == itemCounts.length) {
        equippedItems[resId][i] = -1;
      }
      findFreeSlot(i, resId, equippedItems[resId][i] + 1, itemCounts.length, 1);
    }
    else {
      // Stepping back from -1 restarts the scan at the last item by setting the slot to
      // itemCounts.length first.
      if (equippedItems[resId][i] == -1) {
        equippedItems[resId][i] = (byte)itemCounts.length;
      }
      findFreeSlot(i, resId, equippedItems[resId][i] - 1, -1, 1);
    }

    // When nothing new was found, the slot moves to the empty marker in the direction of travel,
    // so the next press wraps around. For example, forward past the last usable item leaves -1.
    if (b == equippedItems[resId][i]) {
      if (direction > 0)
        equippedItems[resId][i] = -1;
      else {
        equippedItems[resId][i] = (byte)itemCounts.length;
      }
    }
    applyBonus(resId, equippedItems[resId][i], i, 1);
  }

  public ItemGrid createMenu()
  {
    Image[] icons = loadUnitImages();
    ItemGrid grid = new ItemGrid(icons, 0, 0, 4, 1);
    grid.cellWidth = 25;
    grid.cellHeight = 25;
    // itemValues holds the same array object as itemCounts, so later count changes appear in the
    // grid without reassignment.
    grid.itemValues = itemCounts;
    grid.showFrame = false;
    return grid;
  }

  public void onMenuEvent(Object source, int event, int selected)
  {
    // Picks the branch by the identity of the grid that fired; selected is its selected index.
    if (source == bank)
    {
      gameState = 42;
      confirmed = false;
      buildInfo = defaultCode;
      cachedInfo = defaultData;
      animStep2 = 0;
      cursorDir = 1;

    }
    else if (source == listMenu);
    // A new if-chain starts here, so a bank event is also tested against the grids below.
    if (source == btnOption)
    {
      if (selected == 0)
      {
        // Choice 0 restores the state saved in returnState, then reactivates the grid that belongs
        // to that state.
        gameState = returnState;
        canFlee = true;
        btnOption = null;
        System.gc();
        if (dirty)
        {
          if (rewardBox != null)
            rewardBox.activate();
        }
        else
        {
          if (gameState == 32)
          {
            if (currentIndex < 0)
              skillList.activate();
          }
          else if (gameState == 22)
            targetList.activate();
          else if (gameState == 23)
            itemGrid.activate();
          else if ((gameState == 19) && 
            (commandMenu != null) && (currentIndex < 0)) {
            commandMenu.activate();
          }

        }

      }

    }
    else if (source == gameMenu)
    {
      switch (selected)
      {
      case 0:
        loadPortraits();
        armSprites[2] = splitImage(resourceLoader.getImage("/arm.i"), 16, 16, -1);
        charImages[1] = resourceLoader.getImage("/mo.i");
        charImages[2] = resourceLoader.getImage("/st.i");
        charImages[3] = resourceLoader.getImage("/p.i");
        arrowImage = resourceLoader.getImage("/ar.i");
        numberImage = resourceLoader.getImage("/num.i");
        Image[] icons = new Image[4];
        equipmentGrid = new ItemGrid(icons, 0, 0, 4, 1);
        equipmentGrid.setPositions(armPositions[(screenWidth > 175 ? 1 : 0)], armOffsets[(screenWidth > 175 ? 1 : 0)]);
        // The slot grid is activated and dismissed right away, so it starts inactive with its
        // positions set. setUnitImages(0) then shows the first unit's equipment.
        equipmentGrid.activate();
        equipmentGrid.dismiss();
        setUnitImages(0);
        gameState = 20;
        break;
      case 1:
        // With no items, only a message appears and the state is unchanged.
        if (!hasUnits()) {
          showText("没有任何物品", 1500);
          return;
        }

        // The per-unit portrait array is dropped before the item panel opens, so choice 0 has to
        // rebuild it.
        if (armSprites[1] != null) {
          armSprites[1] = null;
          System.gc();
        }
        showInfoPanel();
        break;
      case 2:
        // Like the items: a message only when the first member has learned no skill yet.
        if (lastSkillSlots[getUnit(0).resId] < 0) {
          showText("没有任何技能", 1500);
          break;
        }
        // the skill screen shows the party's portraits, as 人物 does
        loadPortraits();
        openSkillList(0, 0);
        break;
      case 3:
        showText(helpText, 1000);
        break;
      case 4:
        savedState = 16;
        showSaveMenu();
      }

    }
    else if (source == systemMenu)
    {
      switch (selected)
      {
      case 0:
        saveGame();
        systemMenu = null;
        if (gameMenu != null)
          gameMenu = null;
        System.gc();
        break;
      case 1:
        gameState = -1;
        // Restarts play through state 1 and then starts the game with the saved-game flag.
        changeState(1);
        startGame(hasSave);
        break;
      case 2:
        // The help text is wrapped to the screen width minus 10 pixels and shown screenHeight/25
        // rows at a time in state 102.
        String[] lines = wrapText(helpTexts[0], screenWidth - 10);
        helpPage = new ItemGrid(null, lines, 12, 5, screenHeight / 25, 1, screenWidth);
        helpPage.highlightEnabled = false;
        helpPage.showFrame = false;
        helpPage.clipToBounds = true;

        helpPage.cellHeight = 28;
        gameState = 102;
        break;
      case 3:
        gameState = 80;
      }

    }
    else if (source == btnCancel)
    {
      if (gameState == 75)
      {
        switch (selected)
        {
        case 0:
          // Both branches toggle pause from flagBuffer[0]: 1 resumes and anything else pauses.
          // Only the label refresh differs in state 75.
          if (flagBuffer[0] == 1)
          {
            onPauseChanged(false);
          }
          else
          {
            onPauseChanged(true);
          }
          refreshSoundLabel();
        }

      }
      else
        switch (selected)
        {
        case 0:
          if (flagBuffer[0] == 1)
          {
            onPauseChanged(false);
          }
          else
          {
            onPauseChanged(true);
          }
          refreshSoundLabelAlt();
        }

    }
    else if (source == commandMenu)
    {
      switch (selected)
      {
      case 0:
        // heroTurnsTaken counts hero turns taken. updateBattle compares it with livingHeroes[0] to hand
        // the turn to the enemies.
        heroTurnsTaken++;
        canFlee = false;
        selectNextUnit();
        break;
      case 1:
        if (lastSkillSlots[heroes[heroQueue[0]].resId] < 0) {
          showText("没有任何技能", 1500);
          gameState = 19;
          break;
        }
        openSkillList(heroQueue[0], 1);
        break;
      case 2:
        // Marks the acting hero as defending. computeDamage(1) then raises that hero's reduction
        // by a quarter on the next enemy hit.
        defendingHero = heroQueue[0];
        // defending takes the hero's turn, as the other commands count it
        heroTurnsTaken++;
        dequeueUnit();
        releaseRefs();
        break;
      case 3:
        if (!hasUnits()) {
          showText("没有任何物品", 1500);
          gameState = 19;
          return;
        }
        canFlee = false;
        armSprites[1] = null;
        System.gc();
        showInfoPanel();
        break;
      case 4:
        // retreat succeeds on an even roll
        if ((random.nextInt() % 2) == 0) {
          canFlee = false;

          resetHeroes();
          resetBattle();

          pauseGame();
          System.gc();
          gameState = 11;
        }
        else {
          showText("撤退失败！", 1000);
          setGameState(3);
          dequeueUnit();
          releaseRefs();
          gameState = 19;
          heroTurnsTaken++;
        }
        break;
      }
    } else if (source == yesNoMenu)
    {
      switch (selected)
      {
      case 0:
        yesNoMenu = null;
        gameState = 11;
        setGameState(3);
        break;
      case 1:
        gameMode = 5;
        scriptPos = scriptLines.getSize();
        yesNoMenu = null;
        System.gc();
        gameState = 11;
      }

    }
    else if (source == itemGrid)
    {
      // The selection is ignored when the slot is empty (-1), the item count is zero, or the item
      // kind (column 1) is 8.
      if ((ownedItems[itemGrid.getSelectedIndex()] < 0) || (itemCounts[ownedItems[itemGrid.getSelectedIndex()]] <= 0) || (readItem(ownedItems[itemGrid.getSelectedIndex()], 1) == 8))
        return;
      // Lists the party names as targets for the chosen item and opens that list in state 22.
      targetNames = new String[partyList.getSize()];
      for (int i = 0; i < partyList.getSize(); i++) {
        Monster member = (Monster)partyList.get(i);
        targetNames[i] = member.name;
      }
      targetList = new ItemGrid(null, targetNames, 0, 0, partyList.getSize(), 1, 63);

      targetList.cellHeight = 25;
      targetList.cellWidth = 68;
      targetList.originX = (displayX + 30);
      targetList.originY = (displayY + 50);
      targetList.centerVertically();
      targetList.centerHorizontally();
      targetList.reset();
      targetList.activate();
      gameState = 22;
    }
    else if (source == targetList)
    {
      // b is the item index in the selected slot, and j is the party index of the target.
      byte b = ownedItems[itemGrid.getSelectedIndex()];
      int j = targetList.getSelectedIndex();
      if (b >= 0)
      {
        System.out.println("armID========" + b + "======== " + readItem(b, 1));

        // item kinds 5..7 restore hp, the other stat, or both
        if ((readItem(b, 1) >= 5) && (readItem(b, 1) <= 7)) {
          if (readItem(b, 1) == 5)
            addHp(j, b);
          else if (readItem(b, 1) == 6)
            addMana(j, b);
          else if (readItem(b, 1) == 7)
          {
            addHp(j, b);
            addMana(j, b);
          }

          // The count drops by one use. At zero the slot marker and icon are cleared so the item
          // can no longer be picked.
          if (--itemCounts[b] <= 0)
          {
            itemCounts[b] = 0;
            ownedItems[itemGrid.getSelectedIndex()] = -1;
            itemGrid.icons[itemGrid.getSelectedIndex()] = null;
            itemGrid.itemValues = itemCounts;
          }
        }
      }
      if (targetList != null) {
        targetList = null;
        System.gc();
      }
      // After use, control goes back to the item grid in state 23.
      itemGrid.activate();
      gameState = 23;
    }
  }

  private void loadPortraits()
  {
    charImages[0] = resourceLoader.getImage("/role.i");
    // armSprites[0] holds 16x15 unit portraits and armSprites[2] holds 16x16 item icons.
    // armSprites[1] maps each party slot to its portrait through resId.
    armSprites[0] = splitImage(charImages[0], 16, 15, -1);
    armSprites[1] = new Image[partyList.getSize()];
    for (int i = 0; i < armSprites[1].length; i++) {
      armSprites[1][i] = armSprites[0][getUnit(i).resId];
    }
  }

  public void addHp(int member, int item)
  {
    byte resId = ((Monster)partyList.get(member)).resId;
    System.out.println("addHp ===before==== " + ((Monster)partyList.get(member)).name + "==..hp==" + ((Monster)partyList.get(member)).hp);

    // Adds column 5 of the item and caps the result at maxHp. For example, 80 + 50 with a cap
    // of 100 gives 100.
    currentHp[resId] += readItem(item, 5);
    if (currentHp[resId] > maxHp[resId])
      currentHp[resId] = maxHp[resId];
    System.out.println("addHp ======= " + ((Monster)partyList.get(member)).name + "==hp==" + readItem(item, 5));
  }

  public void addMana(int member, int item)
  {
    byte resId = ((Monster)partyList.get(member)).resId;
    // Adds column 6 of the item to currentMp and caps the result at maxMp for the same resId.
    currentMp[resId] += readItem(item, 6);
    if (currentMp[resId] > maxMp[resId])
      currentMp[resId] = maxMp[resId];
  }

  // 1: an enemy hits a hero; otherwise a hero hits the current enemy
  public void computeDamage(int side)
  {
    // The enemy-hit branch rolls the target hero's defensePower at 95–100%. With 40 and a roll of
    // 97 this gives 38, and defending adds 38/4 = 9 to make 47. An enemy attack of 60 at 100% then
    // deals 13.
    if (side == 1)
    {
      heroDefenseRoll = defensePower[heroes[targetHero].resId] * (95 + Math.abs(random.nextInt()) % 6) / 100;
      if (targetHero == defendingHero) {
        heroDefenseRoll += heroDefenseRoll / 4;
      }
      // During an enemy skill (state 59), the skill's column 3 replaces the enemy's attack roll.
      if (enemySkill) {
        heroDamage = readSkill(lastSkill, 3) - heroDefenseRoll;
      } else {
        enemyAttackRoll = enemies[enemyQueue[0]].attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
        heroDamage = enemyAttackRoll - heroDefenseRoll;
      }
      if (heroDamage <= 0) {
        // nextInt() % 10 lies in -9..9, so the fallback damage is always 10 to 19.
        heroDamage = Math.abs(random.nextInt() % 10) + 10;
      }
      defendingHero = -1;
    }
    else if (heroSkill)
    {
      // A hero skill (state 58) deals a fixed amount from column 3 of the skill.
      damageDealt = readSkill(lastSkill, 3);
    }
    else
    {
      // A normal hero hit rolls hero power at 100–105% against enemy defense at 95–100%, with the
      // same 10 to 19 minimum.
      heroAttackRoll = attackPower[heroes[heroQueue[0]].resId] * (100 + Math.abs(random.nextInt()) % 6) / 100;
      enemyDefenseRoll = enemies[currentIndex].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
      damageDealt = heroAttackRoll - enemyDefenseRoll;
      if (damageDealt <= 0) {
        damageDealt = Math.abs(random.nextInt() % 10) + 10;
      }
    }
  }

  public void setFlag(int index, boolean value)
  {
  }

  public void setState(int state)
  {
    // refresh repaints synchronously, so the current frame is drawn before the state and animPhase
    // change.
    refresh();
    battleState = state;
    animPhase = 0;
    canFlee = true;
    switch (state)
    {
    case 52:
      autoTarget = false;
      heroAttacking = true;
      computeDamage(0);
      // The projectile starts at the attacker's position offset. leapDx and leapDy hold
      // the travel from attacker to target.
      leapStartX = columnOffsetX[heroQueue[0]];
      leapStartY = columnOffsetY[heroQueue[0]];
      leapDx = (columnOffsetX[heroQueue[0]] - columnOffsetX[currentIndex]);
      leapDy = (columnOffsetY[heroQueue[0]] - columnOffsetY[currentIndex]);
      break;
    case 53:
      enemyHit = true;
      break;
    case 54:
      enemyHit = false;
      heroAttacking = false;

      releaseRefs();
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].showIcon = false;
      }
      // enemyTurnsTaken counts enemy turns taken; updateBattle compares it with livingEnemies[0].
      enemyTurnsTaken++;
      gameState = 19;
      enemyAttacking = true;
      // Picks a random living hero: with two alive, abs(roll % 2) + 1 reads livingHeroes[1] or
      // livingHeroes[2].
      targetHero = livingHeroes[(Math.abs(random.nextInt() % livingHeroes[0]) + 1)];
      computeDamage(1);
      leapStartX = columnOffsetX[enemyQueue[0]];
      leapStartY = columnOffsetY[enemyQueue[0]];
      leapDx = (columnOffsetX[targetHero] - columnOffsetX[enemyQueue[0]]);
      leapDy = (columnOffsetY[targetHero] - columnOffsetY[enemyQueue[0]]);
      break;
    case 55:
      heroHit = true;
      break;
    default:
      break;
    case 58:
      heroSkill = true;
      autoTarget = false;
      computeDamage(0);
      leapStartX = columnOffsetX[heroQueue[0]];
      leapStartY = columnOffsetY[heroQueue[0]];
      leapDx = (columnOffsetX[heroQueue[0]] - columnOffsetX[currentIndex]);
      leapDy = (columnOffsetY[heroQueue[0]] - columnOffsetY[currentIndex]);
      break;
    case 59:
      enemySkill = true;
      releaseRefs();
      gameState = 19;
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].showIcon = false;
      }
      targetHero = livingHeroes[(Math.abs(random.nextInt() % livingHeroes[0]) + 1)];
      lastSkill = enemies[enemyQueue[0]].skill;
      setFlag(lastSkill, false);
      // Column 2 of the skill is taken from the enemy's MP.
      enemies[enemyQueue[0]].mp -= readSkill(lastSkill, 2);
    }
  }

  public void refresh()
  {
    repaint();
    serviceRepaints();
  }

  public void updateBattle()
  {
    int i;
    int j;
    // Each tick adds 40 charge to every unselected hero below its agility threshold. With a
    // threshold of 100, the charge goes 40, 80, 100, and the hero is queued on the third tick.
    for (i = 0; i < heroes.length; i++) {
      Monster hero = heroes[i];
      j = hero.resId;
      if ((hero.selected) || (
        (chargeProgress[j] >= agility[j]))) {
  		continue;
      }
      chargeProgress[j] += 40;
      
      if (chargeProgress[j] >= agility[j]) {
        chargeProgress[j] = agility[j];
        // heroQueueEnd starts at -1, so the pre-increment puts the first ready hero at index 0.
        heroQueue[(++heroQueueEnd)] = i;
      }
    }
    // The front hero's menu opens only when its dirtyRows flag is set and no attack animation
    // (52–55, 58, 59) is running. Clearing the flag keeps the menu from reopening every tick.
    if ((heroQueue[0] >= 0) && (dirtyRows[heroes[heroQueue[0]].resId]) && battleState != 53 && battleState != 52 && battleState != 58 && battleState != 59 && battleState != 54 && battleState != 55) {
	  dirtyRows[heroes[heroQueue[0]].resId] = false;
	  heroes[heroQueue[0]].showIcon = true;
	  System.out.println("paintFightMenu()" + "-----------------------paintFightMenu()-----------------------:::" + heroesTurn + ":::" + heroTurnsTaken + "-------aliv---::" + livingHeroes[0]);
	  
	  // Heroes keep the turn until heroTurnsTaken reaches the number of living heroes. heroesTurn then turns
	  // false so the enemies can act.
	  if ((heroesTurn) && (heroTurnsTaken != livingHeroes[0])) {
	    createMenu(heroes[heroQueue[0]].resId);
	    enemyTurnsTaken = 0;
	  }
	  if (heroTurnsTaken >= livingHeroes[0])
	    heroesTurn = false;
    }
    
    for (i = 0; i < enemies.length; i++) {
      Monster enemy = enemies[i];
      if ((enemy.selected) || (
        (enemyCharge[i] >= enemy.agility))) {
        continue;
      }
      // Enemies charge 50 per tick up to their agility and join enemyQueue when full.
      enemyCharge[i] += 50;
      if (enemyCharge[i] >= enemy.agility) {
        enemyCharge[i] = enemy.agility;
        enemyQueue[(++enemyQueueEnd)] = i;
      }
    }
    if ((enemyQueueEnd >= 0) && battleState != 53 && battleState != 52 && battleState != 58 && battleState != 59 && battleState != 54 && battleState != 55)
    {
      // A target chosen in the menu has its selection marks cleared before the enemy moves.
      if (currentIndex != -1)
        clearSelectionFlags(attackAll);
      System.out.println("enemyAttackNum--------------enemyAttackNum-----------:::" + enemyTurnsTaken + ":::::" + livingEnemies[0] + "------" + heroesTurn);

      // Enemies attack while enemyTurnsTaken is below livingEnemies[0]. Starting an attack resets the hero
      // turn counter, and reaching the count hands the turn back to the heroes.
      if ((!heroesTurn) && (enemyTurnsTaken != livingEnemies[0])) {
        setState(54);
        heroTurnsTaken = 0;
      }
      if (enemyTurnsTaken >= livingEnemies[0])
        heroesTurn = true;
    }
    // animPhase counts ticks since setState reset it, and each state finishes at its own tick.
    animPhase += 1;
    switch (battleState)
    {
    case 57:
      handleState(57);
      break;
    case 51:
      handleState(51);
      break;
    case 52:
      // A normal hero attack starts the attacker's effect at tick 5 and finishes after tick 8.
      if (animPhase == 5) {
        heroes[heroQueue[0]].startEffect(0, 600);
      }
      if (animPhase > 8)
        handleState(52);
      break;
    case 53:
      if (animPhase == 3)
        handleState(53);
      break;
    case 54:
      if (animPhase > 11) {
        handleState(54);
      }
      break;
    case 55:
      if (animPhase == 3)
        handleState(55);
      break;
    }
    // Skill animations finish by skill id: 10 and 11 after tick 15, and 12 and every other skill
    // after tick 10.
    if ((heroSkill) || (enemySkill)) {
      int k = 58;
      if (enemySkill)
        k = 59;
      switch (lastSkill)
      {
      case 10:
        if (animPhase > 15)
          handleState(k);
        break;
      case 12:
        if (animPhase == 1) {
          int dx = 20;
        }
        if (animPhase > 10)
          handleState(k);
        break;
      case 11:
        if (animPhase > 15) {
          handleState(k); 
          break;
        }
        for (int m = 0; m < 1; m++)
          ;
        break;
      default:
        if (animPhase > 10)
          handleState(k);
      }
    }
    // Redraws once at the end of every tick, after all state changes.
    refresh();
  }



/*
 * Runs a tile-map game canvas and its turn-based battle: handleState settles each finished battle
 * step by applying damage or healing, taking beaten fighters out of the turn queues, rolling
 * rewards and finally tearing the battle down with resetBattle. Fighter data is shared through
 * arrays indexed by resId (currentHp, maxHp, chargeProgress) or by slot (heroes, enemies,
 * enemyQueue, heroQueue), and the counters heroQueueEnd and enemyQueueEnd hold the last used
 * queue index, with -1 meaning empty. Chained steps go through setState: 54 and 59 lead on to 55,
 * and 58 and 52 (unless heroSkill) lead on to 53. drawScreen keeps mapBuffer in step with the map
 * scroll by shifting it one tile and redrawing only the exposed row or column through drawTile,
 * and drawShaken blits it with the sub-tile offset and an optional jitter.
 */

    /**
     * Settles a finished battle step given by one of the ANI_FIGHT_ ids; battleState is cleared
     * first and animPhase restarts unless heroSkill holds.
     */
    public void handleState(int state) {
        battleState = -1;
        if (!heroSkill) {
            animPhase = 0;
        }

        switch (state) {
            case ANI_FIGHT_OVER_BGJ: //57:
            {
                hasSaveData = false;
                hasMessage = true;
                pauseGame();
                // Survivors mean the battle was won, so the sprite for targetSpriteId is removed or
                // its script is loaded; otherwise hasSaveData marks a wiped party and later sends
                // the game to changeState(0).
                if (livingHeroes[0] > 0) {
                    // With a negative targetSpriteId, or a sprite with no scriptName, the sprite is
                    // only removed.
                    if (targetSpriteId < 0 || getSpriteById(targetSpriteId).onDeath == null) {
                        showSelected();
                    } else {
                        loadScript(imageLoader, getSpriteById(targetSpriteId).onDeath);
                    }
                    gameState = 11;
                } else {
                    hasSaveData = true;
                }
                // All battle arrays are nulled here, so livingHeroes and heroes can't be read past
                // this point; the checks below use only the resId-indexed statics.
                resetBattle();
                menuBtnW = 0;
                gameState = 11;
                busy = false;
                if (hasSaveData) {
                    changeState(0);
                    refresh();
                } else {
                    // The first surviving battle bumps tipFlags[0]. After that, once only, resId 0
                    // below a third of maxHp (or currentMp below a third of maxMp) bumps
                    // tipFlags[1]; e.g. 29 of 90 qualifies, since 90/3 is 30.
                    if (tipFlags[0] == 0) {
                        tipFlags[0]++;
                        refresh();
                    } else if ((currentHp[0] < (maxHp[0] / 3) || currentMp[0] < (maxMp[0] / 3)) && tipFlags[1] == 0) {
                        tipFlags[1]++;
                        refresh();
                    }

                }

                // saveTipFlags runs after both outcomes.
                saveTipFlags();
                break;
            }
            case ANI_FIGHT_FRIENDHIT_BGJ: //59:
            {
                enemySkill = false;
                // Steps 59 and 54 both end by running step 55, the enemy hit.
                setState(ANI_FIGHT_BOSSHIT_BGJ);
                break;
            }
            case ANI_FIGHT_HEROHIT_BGJ: //51:
            {
                busy = false;
                break;
            }
            case ANI_FIGHT_BOSSHIT_BGJ: //55:
            {
                flashColor = -2013265920;
                // The attacker is the head of enemyQueue; a negative skill id is floored at 0.
                if (enemies[enemyQueue[0]].skill < 0) {
                    enemies[enemyQueue[0]].skill = 0;
                }
                heroHit = false;
                byte resId = heroes[targetHero].resId;
                // heroDamage is the damage of this hit; a result below 0 is clamped to 0 just
                // below.
                currentHp[resId] -= heroDamage;
                boolean heroFell = false;
                if (currentHp[resId] <= 0) {
                    currentHp[resId] = 0;
                    // selected marks the hero as fallen; busy brackets releaseRefs, which drops
                    // the menu grids.
                    heroes[targetHero].selected = true;
                    livingHeroes[0]--;
                    busy = true;
                    releaseRefs();
                    busy = false;
                    // With the last hero fallen, step 60 runs with livingHeroes[0] at 0, which
                    // takes its defeat branch, and the rest of this case is skipped.
                    if (livingHeroes[0] <= 0) {
                        livingHeroes[0] = 0;
                        handleState(ANI_FIGHT_WIN_BGJ);
                        return;
                    } else {
                        int queuePos = -1;
                        // Remove the fallen hero from the turn queue if it is waiting there,
                        // shifting later entries left and padding the end with -1.
                        for (int i = 0; i <= heroQueueEnd; i++) {
                            if (heroQueue[i] != this.targetHero) {
                                continue;
                            }

                            queuePos = i;
                            break;
                        }
                        if (queuePos >= 0) {
                            int k = queuePos;
                            while (k < heroQueueEnd) {
                                heroQueue[k] = heroQueue[k + 1];
                                k++;
                            }
                            heroQueue[heroQueueEnd] = -1;
                            heroQueueEnd--;
                        }
                        int livingPos = -1;
                        // Then remove it from the alive list; the count was already lowered, so
                        // the old entries end at livingHeroes[0] + 1. E.g. {3,0,1,2,-1} losing slot
                        // 1 becomes {2,0,2,-1,-1}.
                        for (int i = 1; i <= livingHeroes[0] + 1; i++) {
                            if (livingHeroes[i] != this.targetHero) {
                                continue;
                            }

                            livingPos = i;
                            break;
                        }
                        if (livingPos >= 0) {
                            for (int i = livingPos; i < livingHeroes[0] + 1; i++) {
                                livingHeroes[i] = livingHeroes[i + 1];
                            }

                        }
                        livingHeroes[livingHeroes[0] + 1] = -1;
                        heroFell = true;
                    }

                }
                // The attacking enemy has acted: its icon is hidden, its charge is zeroed and it
                // is popped from the head of enemyQueue.
                if ((currentHp[resId] >= 0 || heroFell)) {
                    enemies[enemyQueue[0]].showIcon = false;
                    enemyCharge[enemyQueue[0]] = 0;
                    for (int i = 0; i < enemyQueueEnd; i++) {
                        enemyQueue[i] = enemyQueue[i + 1];
                    }
                    enemyQueue[enemyQueueEnd] = -1;
                    enemyQueueEnd--;
                }


                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].selected) {
                    } else {
                        dirtyRows[i] = true;
                    }
                }
                targetHero = -1;
                busy = false;
                break;
            }
            case ANI_FIGHT_BOSS_BGJ: //54:
            {
                enemyAttacking = false;
                setState(ANI_FIGHT_BOSSHIT_BGJ);
                break;
            }
            case ANI_FIGHT_EMPTY_BGJ: //53:
            {
                System.out.println("ANI_FIGHT_EMPTY_BGJ");


                flashColor = -2013265920;
                enemyHit = false;
                skillHit = false;
                if (heroSkill) {
                    heroSkill = false;
                }
                // b2 becomes nonzero only when this step kills an enemy; targetSlot keeps the slot
                // before autoTarget can move currentIndex.
                int b2 = 0;
                Monster[] targets = enemies;
                int targetSlot = currentIndex;
                // Without attackAll, damageDealt hits enemies[currentIndex] once, at the
                // first living entry. With autoTarget, every living enemy in turn becomes
                // currentIndex and is hit.
                if (!attackAll) {
                    for (int i = 0; i < this.enemies.length; i++) {

                        if (enemies[i].selected) {


                        } else {
                            if (autoTarget) {
                                this.currentIndex = i;
                            }
                            enemies[currentIndex].hp -= damageDealt;
                            if ((enemies[currentIndex].hp <= 0)) {
                                enemies[currentIndex].selected = true;
                                // livingEnemies[0] counts living enemies; when it reaches 0, step 60
                                // runs and this case ends early.
                                livingEnemies[0]--;
                                if (livingEnemies[0] <= 0) {
                                    handleState(ANI_FIGHT_WIN_BGJ);
                                    return;
                                } else {
                                    int queuePos = -1;
                                    // Same removal as for heroes in step 55: drop the slot from
                                    // enemyQueue, then from the livingEnemies list.
                                    for (int i2 = 0; i2 <= enemyQueueEnd; i2++) {
                                        if (enemyQueue[i2] != currentIndex) {
                                            continue;
                                        }

                                        queuePos = i2;
                                        break;
                                    }

                                    if (queuePos >= 0) {
                                        int k = queuePos;
                                        while (k < enemyQueueEnd) {
                                            enemyQueue[k] = enemyQueue[k + 1];
                                            k++;
                                        }
                                        enemyQueue[enemyQueueEnd] = -1;
                                        enemyQueueEnd--;
                                    }
                                    b2 = -1;
                                    for (int i2 = 1; i2 <= livingEnemies[0] + 1; i2++) {
                                        if (livingEnemies[i2] != currentIndex) {
                                            continue;
                                        }

                                        b2 = i2;
                                        break;
                                    }

                                    if (b2 >= 0) {
                                        int i2 = b2;
                                        while (i2 < livingEnemies[0] + 1) {
                                            livingEnemies[i2] = livingEnemies[i2 + 1];
                                            i2++;
                                        }

                                    }
                                    livingEnemies[livingEnemies[0] + 1] = -1;
                                    b2 = 1;
                                }


                            }
                            if (!(autoTarget)) {
                                break;
                            }

                        }
                    }
                } else {
                    // With attackAll, the amount heals the heroes instead, capped at maxHp;
                    // lastSkill 0 limits the heal to the hero at currentIndex. E.g. 70 + 50 with a
                    // cap of 100 gives 100.
                    targets = heroes;
                    for (int i = 0; i < heroes.length; i++) {

                        if (heroes[i].selected) {

                        } else {
                            if (lastSkill == 0) {
                                i = currentIndex;
                            }
                            byte resId = heroes[i].resId;
                            currentHp[resId] += damageDealt;
                            if (currentHp[resId] > maxHp[resId]) {
                                currentHp[resId] = maxHp[resId];
                            }
                            if (lastSkill == 0) {
                                break;
                            }
                        }
                    }


                }

                System.out.println("----ANI_FIGHT_EMPTY_BGJ----");
                // If the target lived or an enemy died, the acting hero at the head of
                // heroQueue is popped and its chargeProgress is zeroed.
                if (targets[targetSlot].hp > 0 || b2 != 0) {
                    heroes[heroQueue[0]].showIcon = false;
                    chargeProgress[heroes[heroQueue[0]].resId] = 0;
                    for (int i = 0; i < heroQueueEnd; i++) {
                        heroQueue[i] = heroQueue[i + 1];
                    }
                    heroQueue[heroQueueEnd] = -1;
                }
                heroQueueEnd--;
                // currentIndex and attackAll are cleared for the next action.
                currentIndex = -1;

                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].selected) {
                    } else {
                        dirtyRows[i] = true;
                    }
                }
                attackAll = false;
                busy = false;
                break;
            }
            case ANI_FIGHT_WIN_BGJ: //60:
            {

                // busy is held while the rewards are built. Survivors mean a win, which gives
                // experience, then gold or an item, then level-up lines.
                busy = true;
                canFlee = false;
                dirty = true;
                if (livingHeroes[0] > 0) {


                    int power = 0;
                    for (int i = 0; i < enemies.length; i++) {
                        power += enemies[i].attack;
                    }

                    // Experience each hero gets is the enemy attack sum times 100 to 105 percent,
                    // split over enemies.length - 1, or 1 with a single enemy; e.g. attacks
                    // 10, 20 and 30 with a roll of 3 give 60*103/100 = 61, then 61/2 = 30.
                    int expGain = (power * ((100 + Math.abs(random.nextInt()) % 6))) / 100 / Math.max(1, enemies.length - 1);

                    messageLines = new String[(partyList.getSize() + 1)];
                    // Roughly one battle in three pays gold, and the rest pay an item.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        power = 0;
                        // power ends as the last hero's attack halved, raised to 6 when under 6, so
                        // the modulus power / 6 below is at least 1.
                        for (int i = 0; i < heroes.length; i++) {
                            power = heroes[i].attack / 2;
                        }
                        if (power / 6 <= 0) {
                            power = 6;
                        }
                        // Gold is power/3 plus 0 to power/6 - 1; e.g. power = 30 gives 10 to 14.
                        int goldGain = (power / 3) + Math.abs(random.nextInt() % (power / 6));
                        addGold(goldGain, false);
                        messageLines[0] = new StringBuffer().append("\u5f97\u5230\u91d1\u5e01\uff1a").append(goldGain).toString();
                    } else {
                        // The item slot is drawn from 0 to itemCounts.length - 3, but two times in
                        // three it is replaced by one of 21 to 26.
                        int item = Math.abs(random.nextInt() % (itemCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            item = 21 + Math.abs(random.nextInt() % 6);
                        }
                        itemCounts[item]++;
                        messageLines[0] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[item]).toString();
                    }
                    // After the loot line comes one experience line, or one per hero when there
                    // are several.
                    if (heroes.length == 1) {
                        messageLines[1] = new StringBuffer().append("\u7ecf\u9a8c\uff1a+").append(expGain).toString();
                    } else {
                        for (int i = 0; i < heroes.length; i++) {
                            messageLines[i + 1] = new StringBuffer().append(heroes[i].name).append(" ").append("\u7ecf\u9a8c\uff1a").append("+").append(expGain).toString();
                        }
                    }
                    // A hero's experience meeting getUpgradeCost triggers updateStepAnim; a rise
                    // in levels over the saved oldLevel adds a line that is later copied into
                    // altMessageLines.
                    SlotTable list = new SlotTable(10);
                    for (int i = 0; i < heroes.length; i++) {
                        byte resId = heroes[i].resId;
                        experience[resId] += expGain;
                        int oldLevel = this.levels[resId];
                        if (experience[resId] >= getUpgradeCost(resId)) {
                            upgradeStats(resId);
                        }
                        String s = "";
                        if (oldLevel < (this.levels[resId])) {
                            if (heroes.length > 1) {
                                s = new StringBuffer().append(heroes[i].name).append(" ").toString();
                            }
                            list.add(new StringBuffer().append(s).append("\u5347\u7ea7\u81f3\uff1a").append(this.levels[resId]).toString());
                        }
                    }


                    // delayTimer is 10, or 20 when level-up lines must be shown too.
                    delayTimer = 10;
                    if (list.getSize() > 0) {
                        altMessageLines = new String[list.getSize()];
                        for (int i = 0; i < list.getSize(); i++) {
                            altMessageLines[i] = (String) list.get(i);
                        }
                        delayTimer = 20;
                    }
                } else {
                    // On defeat there is no reward message.
                    hasMessage = false;
                    delayTimer = 10;
                }
                busy = false;
                break;
            }
            case ANI_FIGHT_SKILLEND_BGJ: //58:
            {
                heroSkill = false;
                skillHit = true;
                // Step 58 clears the head hero's effect and settles the skill as step 53, with
                // skillHit set.
                heroes[heroQueue[0]].clearEffect();
                setState(ANI_FIGHT_EMPTY_BGJ);
                break;
            }
            case ANI_FIGHT_NOMAL_ENEMY_BGJ:
                //52
            {
                heroAttacking = false;
                heroes[heroQueue[0]].clearEffect();
                // While heroSkill holds, the chain stops here and step 53 isn't run.
                if (heroSkill) {

                } else {
                    setState(ANI_FIGHT_EMPTY_BGJ);
                }
                break;
            }

        }
    }

    /**
     * Drops four menu grids and asks the VM to collect; rewardBox stays set.
     */
    public void releaseRefs() {
        skillList = null;
        itemGrid = null;
        targetList = null;
        commandMenu = null;


        System.gc();
    }

    /**
     * Linear search by exact name among the first cacheSize entries. On a hit the image slot is
     * nulled while the name and cacheSize stay, so the slot keeps its place.
     */
    public void clearImageCache(String path) {
        int slot = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (path.compareTo(cacheNames[i]) != 0) {
                continue;
            }
            slot = i;
            break;
        }
        if (slot != -1 && cachedImages[slot] != null) {
            cachedImages[slot] = null;
        }
    }

    /**
     * Frees the battle. Enemy images leave the cache first, which is why enemies is read
     * before being nulled; queue indices go back to -1, and mapDirty forces a full redraw in
     * drawScreen.
     */
    public void resetBattle() {
        for (int i = 0; i < enemies.length; i++) {
            clearImageCache(enemies[i].imagePath);
        }
        flashColor = 0;
        dirty = false;
        phase = (byte) 0;
        mapDirty = true;
        rewardBox = null;
        commandMenu = null;
        skillList = null;
        hpImage = null;
        heroQueue = null;
        enemyQueue = null;
        livingHeroes = null;
        livingEnemies = null;
        dirtyRows = null;
        altMessageLines = null;
        defendingHero = -1;
        heroQueueEnd = -1;
        enemyQueueEnd = -1;
        currentIndex = -1;
        targetHero = -1;

        lastIndex = (byte) 0;
        enemies = null;
        heroes = null;
        System.gc();
    }

    /**
     * Clears the fallen flag on every party member and brings any member at 0 or less currentHp
     * back to 1.
     */
    public void resetHeroes() {
        int i = 0;
        for (int j = 0; j < partyList.getSize(); j++) {
            ((Monster) partyList.get(j)).selected = false;
            byte resId = (((Monster) partyList.get(j)).resId);
            if (currentHp[resId] <= 0) {
                currentHp[resId] = 1;
            }
        }

    }

    public void showSelected() {
        removeMonster(targetSpriteId);
    }

    /**
     * Sends the first held direction to onDirectionInput, checking up, then down, then left, then
     * right, as codes 3, 1, 2 and 4.
     */
    public void moveByHeldKey() {
        if (dirUp) {
            onDirectionInput(3);
        } else if (dirDown) {
            onDirectionInput(1);
        } else if (dirLeft) {
            onDirectionInput(2);
        } else if (dirRight) {
            onDirectionInput(4);
        }
    }

    /**
     * mapDirty forces one full renderBackBuffer; after that, only scroll changes touch mapBuffer.
     */
    public void drawScreen() {
        if (mapDirty) {
            renderBackBuffer();
            mapDirty = false;
            return;

        } else {

            // col and row are the top-left map tile and cols and rows the visible column and row counts,
            // so lastCol and lastRow are the last visible column and row.
            int col = getTileX();
            int row = getTileY();
            int cols = getLastCol();
            int rows = getLastRow();
            // The shifts below move the buffer by one tile; a view that jumped further (a restored
            // checkpoint, a placed hero, a fast pan) is drawn whole.
            if (Math.abs(lastScrollX - col) > 1 || Math.abs(lastScrollY - row) > 1) {
                renderBackBuffer();
            } else if (lastScrollX != col || lastScrollY != row) {
                int lastRow = row + rows - 1;
                int lastCol = col + cols - 1;
                Graphics g = mapBuffer.getGraphics();
                Graphics stripGraphics = frameImage.getGraphics();
                stripGraphics.setColor(colorBlack);
                // Only one axis changed; every branch shifts by exactly one tile, and the four
                // branches after this one handle diagonal steps.
                if (lastScrollX == col || lastScrollY == row) {
                    int bottomRow = row + rows - 1;
                    int rightCol = col + cols - 1;
                    // View moved right: mapBuffer is drawn onto itself one tile to the left and
                    // the new last column rightCol is drawn; e.g. col = 5 and cols = 10 draw column 14 at x
                    // = 9 * tileWidth.
                    if (lastScrollX < col) {
                        drawImageSafe(g, mapBuffer, -tileWidth, 0);

                        for (int i = row; i < row + rows; i++) {
                            drawTile(g, rightCol, i, col, row);
                        }
                        lastScrollX = col;
                    } else if (lastScrollX > col) {
                        // View moved left: each row from maxTileY up to 0 goes through frameImage,
                        // cleared to colorBlack, and back one tile to the right, then column col is
                        // drawn.
                        for (int i = maxTileY; i >= 0; i--) {

                            stripGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            drawImageSafe(stripGraphics, mapBuffer, 0, -(i * tileHeight));
                            drawImageSafe(g, frameImage, tileWidth, i * tileHeight);
                        }
                        for (int i = row; i < row + rows; i++) {
                            drawTile(g, col, i, col, row);
                        }

                        lastScrollX = col;
                    } else if (lastScrollY < row) {
                        // View moved down: a self-copy one tile up, then the new bottom row bottomRow is
                        // drawn.
                        drawImageSafe(g, mapBuffer, 0, -tileHeight);

                        for (int i = col; i < col + cols; i++) {
                            drawTile(g, i, bottomRow, col, row);
                        }
                        lastScrollY = row;
                    } else if (lastScrollY > row) {
                        // View moved up: rows are copied one tile down starting at the bottom, so
                        // row i + 1 is overwritten only after it has been copied, then the top
                        // row is drawn.
                        for (int i = maxTileY; i >= 0; i--) {
                            stripGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            drawImageSafe(stripGraphics, mapBuffer, 0, -(i * tileHeight));
                            drawImageSafe(g, frameImage, 0, (i + 1) * tileHeight);
                        }

                        for (int i = col; i < col + cols; i++) {
                            drawTile(g, i, row, col, row);
                        }

                        lastScrollY = row;
                    }


                } else if (lastScrollX > col && lastScrollY > row) {
                    // Up and left: rows move down and right through frameImage, bottom first, then
                    // the first column and the first row are redrawn.
                    int bottomRow = maxTileY;
                    for (int i = bottomRow - 1; i >= 0; i--) {

                        stripGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                        drawImageSafe(stripGraphics, mapBuffer, 0, -i * tileHeight);
                        drawImageSafe(g, frameImage, tileWidth, (i + 1) * tileHeight);
                    }

                    for (int i = row; i < row + rows; i++) {
                        drawTile(g, col, i, col, row);
                    }
                    for (int i = col + 1; i < col + cols; i++) {
                        drawTile(g, i, row, col, row);
                    }
                } else if (lastScrollX < col && lastScrollY > row) {
                    // Up and right: rows move down and left through frameImage, then the last
                    // column lastCol and the first row are redrawn.
                    int bottomRow = maxTileY;
                    for (int i = bottomRow - 1; i >= 0; i--) {

                        stripGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                        drawImageSafe(stripGraphics, mapBuffer, -tileWidth, -i * tileHeight);
                        drawImageSafe(g, frameImage, 0, (i + 1) * tileHeight);
                    }

                    for (int i = row + 1; i < row + rows; i++) {

                        drawTile(g, lastCol, i, col, row);
                    }
                    for (int i = col; i < col + cols; i++) {
                        drawTile(g, i, row, col, row);
                    }

                } else if (lastScrollX > col && lastScrollY < row) {
                    // Down and left: one self-copy by +tileWidth and -tileHeight, then column col
                    // and the last row lastRow are drawn.
                    drawImageSafe(g, mapBuffer, tileWidth, -tileHeight);
                    for (int i = row; i < row + rows; i++) {
                        drawTile(g, col, i, col, row);
                    }

                    for (int i = col + 1; i < col + cols; i++) {
                        drawTile(g, i, lastRow, col, row);
                    }
                } else if (lastScrollX < col && lastScrollY < row) {

                    // Down and right: one self-copy by one tile up and left, then the last column
                    // lastCol and the last row lastRow are drawn.
                    drawImageSafe(g, mapBuffer, -tileWidth, -tileHeight);
                    for (int i = row; i < row + rows; i++) {
                        drawTile(g, lastCol, i, col, row);
                    }

                    for (int i = col; i < col + cols - 1; i++) {

                        drawTile(g, i, lastRow, col, row);
                    }
                }
                // Both remembered coordinates are updated whichever branch ran.
                lastScrollX = col;
                lastScrollY = row;


            }

        }
    }

    /**
     * Paints map cell (zx, zy) at its place in a buffer whose top-left tile is (tx, ty); cells off
     * the map leave the buffer as it is. A layer-0 value of 0 leaves the cell colorBlack, and a
     * value n draws tileImages[n - 1].
     */
    public void drawTile(Graphics g, int zx, int zy, int tx, int ty) {
        if (zx >= mapCols || zy >= mapRows || zx < 0 || zy < 0) {
            return;
        }

        g.setColor(colorBlack);
        g.fillRect((zx - tx) * tileWidth, (zy - ty) * tileHeight, tileWidth, tileHeight);
        if (getMapValue(zx, zy, 0) != 0) {
            drawImageSafe(g, tileImages[(getMapValue(zx, zy, 0)) - 1], (zx - tx) * tileWidth, (zy - ty) * tileHeight);
        }

    }

    public void drawShaken(Graphics g) {
        // For an offsetX of 0 or less, ox is the part inside one tile: -37 with tileWidth 16 gives
        // -37/16 = -2, then -37 + 32 = -5. oy is worked out the same way.
        int ox = offsetX + Math.abs(offsetX / tileWidth * tileWidth);
        int oy = offsetY + Math.abs(offsetY / tileHeight * tileHeight);
        int x1 = 0;
        int y1 = 0;

        // While shaking holds and shakeFrame is under shakeFrames, each frame adds a jitter of -1, 0
        // or 1 per axis and counts shakeFrame up, so the shake lasts shakeFrames - shakeFrame frames.
        if (shaking) {
            if (shakeFrame < shakeFrames) {
                x1 = random.nextInt() % 2;
                y1 = random.nextInt() % 2;
                shakeFrame++;
            }
        }

        drawImageSafe(g, mapBuffer, ox + x1, oy + y1);
    }


/*
 * Draws every frame of the game by switching on the static gameState in four switch statements run
 * one after another, so a single state can draw in several of them. For example, states 12, 14, 20
 * and 37 first draw the map world in the first switch and then their own panels in the third. The
 * world is drawn in layers: a black clear, drawScreen and drawShaken, monsters sorted by their
 * bottom edge, tile layer 1 above them, particles, then the optional overlays. Painting also
 * changes state. It moves gameState from 41 to 42 and from 99 to 100, counts idleTimer, animTick
 * and storyCharCounts, discards timed commandMenu messages, and rotates ringPositions.
 */
  // Main game canvas: holds the game state and draws the screen for it.

    /**
     * Called once per frame; every branch reads the shared fields, and several branches also
     * change them.
     */
    public void paint(Graphics graphics) {
        // Set first so every state draws text in mediumBoldFont unless it switches fonts, as state
        // 89 does.
        graphics.setFont(mediumBoldFont);
        switch (gameState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
            case 76:
                if (weatherKind > 0 && frameCount % 8 == 0) {
                    int startX = 0;
                    int startY = 0;
                    if (weatherKind == 1 || weatherKind == 2) {
                    }
                }

                // States 22 and 23 draw the world only when savedState is 16; the other states
                // in this group always draw it.
                if (gameState != 23 && gameState != 22 || savedState == 16) {
                    try {
                        // A zero tile size means no map is ready, so only the menus further down
                        // are drawn.
                        if (tileWidth != 0 && tileHeight != 0 && gameState != 9) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);

                            drawScreen();

                            drawShaken(graphics);

                            // When animating, the counter steps up each frame and returns to 0
                            // after reaching 31, giving a 32-frame cycle.
                            if (animating && animCounter++ > 30)
                                animCounter = 0;
                            // Sort sprites by their bottom edge so nearer ones are drawn last
                            int[] sortKeys = new int[sprites.getSize()];
                            // Each key is the monster's bottom edge, posY plus height, so monsters
                            // lower on screen are drawn later and appear in front.
                            int[] sortOrder = new int[sprites.getSize()];
                            for (int k = 0; k < sortKeys.length; k++) {
                                sortKeys[k] = ((Monster) sprites.get(k)).posY
                                        + ((Monster) sprites.get(k)).height;
                                sortOrder[k] = k;
                            }
                            // Selection sort that carries each original index along with its key.
                            // Example: keys [50,20,35] become [20,35,50] with order [1,2,0], so
                            // sprite 1 is drawn first and sprite 0 last. Because the comparison is
                            // strict, a later equal key never displaces the current minimum.
                            for (int k = 0; k < sprites.getSize() - 1; k++) {
                                int minKey = sortKeys[k];
                                int minOrder = sortOrder[k];
                                int i = k;
                                for (int j2 = k + 1; j2 < sprites.getSize(); ++j2) {
                                    if (sortKeys[j2] < minKey) {
                                        minKey = sortKeys[j2];
                                        minOrder = sortOrder[j2];
                                        i = j2;
                                    }
                                }
                                // Keys and indices are swapped together so sortOrder keeps
                                // matching sortKeys.
                                sortKeys[i] = sortKeys[k];
                                sortKeys[k] = minKey;
                                sortOrder[i] = sortOrder[k];
                                sortOrder[k] = minOrder;
                            }

                            for (int k = 0; k < sortOrder.length; k++) {
                                Monster monster = (Monster) sprites.get(sortOrder[k]);
                                // Monsters that are not hittable are skipped entirely and never
                                // drawn.
                                if (!monster.hittable) {
                                    monster = null;
                                } else {
                                    if (isOnScreen(monster)) {
                                        monster.drawMoving(graphics, offsetX, offsetY);
                                        // Timers advance only for resId 0 to 2 and only while on
                                        // screen, so such monsters pause their timer when scrolled
                                        // out of view.
                                        if (monster.resId == 0 || monster.resId == 1
                                                || monster.resId == 2)
                                            monster.timer++;
                                    }
                                    monster = null;
                                }
                            }

                            // Layer-1 tiles are drawn after the monsters so they cover them. A map
                            // value v maps to tileImages[v-1], while 0 means no tile. Example: v=3
                            // at tileX=4 with 16-pixel tiles draws tileImages[2] at x = 64 +
                            // offsetX.
                            for (int tileY = getTileY(); tileY < getTileY()
                                    + getLastRow(); tileY++)
                                for (int tileX = getTileX(); tileX < getTileX()
                                        + getLastCol(); tileX++) {
                                    if (getMapValue(tileX, tileY, 1) != 0)
                                        drawImageSafe(graphics,
                                                tileImages[getMapValue(tileX, tileY, 1) -
                                                        1],
                                                tileX * tileWidth + offsetX,
                                                tileY * tileHeight + offsetY);
                                }

                            if (particleCount > 0) {
                                // The post-increment test flips animPhase2 between 0 and 1 each
                                // frame.
                                if (animPhase2++ >= 1)
                                    animPhase2 = 0;

                                for (int k = 0; k < particleCount; k++)
                                    drawUnitSprite(graphics, k);
                            }
                            // With weatherMode 2, sparks also spawns particles at (0,0) and
                            // draws spark images from sparkImage on top of the weather layer.
                            if (weatherOn) {
                                if (weather != null)
                                    weather.drawParticles(graphics, weatherMode);
                                if (weatherMode == 2 && sparks != null) {
                                    sparks.spawnParticles(0, 0);
                                    if (sparkImage != null)
                                        sparks
                                                .drawSparkImages(
                                                        graphics,
                                                        sparkImage);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Draws a 40-pixel band starting 5 pixels above the menu, edged top and bottom
                    // with red lines, then places itemIcon at both ends of the menu content.
                    if (gameMenu != null && gameState == 16) {
                        GameCanvas.fillArea(graphics, argbColor, 0, gameMenu.originY
                                - 5, screenWidth, 40, false);
                        graphics.setColor(colorRed);
                        graphics.drawLine(0, gameMenu.originY - 5, screenWidth,
                                gameMenu.originY - 5);
                        graphics.drawLine(0, gameMenu.originY + 35, screenWidth,
                                gameMenu.originY + 35);
                        gameMenu.paint(graphics);
                        drawImageSafe(graphics, itemIcon, gameMenu.originX - 5,
                                gameMenu.originY + 11);
                        drawSprite(graphics, itemIcon, gameMenu.originX +
                                        gameMenu.getContentWidth() - 1, gameMenu.originY + 11,
                                anchor);
                    }

                    // For the panel's first two frames, while idleTimer is 0 or 1, only a small
                    // centred box is drawn. The break then leaves the whole first switch, skipping
                    // stageTitle, the corner images and paintOverlay for that frame.
                    if (itemGrid != null) {
                        if (idleTimer <= 1) {
                            drawBorderedBox(graphics, (screenWidth - 20) / 2,
                                    (screenHeight - 20) / 2, 20, 20, true);
                            idleTimer++;
                            break;
                        }
                        paintUnitInfo(graphics);
                    }

                    // Status text is drawn in yellow at the top-left, above the world.
                    if (stageTitle != null)
                        drawOutlinedText(graphics, stageTitle, 2, 2, 0, colorYellow);


                    // The same corner image is placed at both bottom
                    // corners.
                    graphics.drawImage(cornerImages[0], 3, screenHeight - 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(cornerImages[0], screenWidth - 13,
                            screenHeight - 10, 20);

                    paintOverlay(graphics);
                }
                break;
            // Shows the bank menu over the background layers without any monsters or tiles.
            case 39:
                System.out.println("sms-------------good---------------sms");
                drawScreen();

                drawShaken(graphics);

                if (bank != null)
                    bank.paint(graphics);

                break;
            case 40:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);

                // confirmed decides between the sent-successfully and failed-to-send messages.
                if (confirmed)
                    graphics.drawString("发送成功", 20, 35, Graphics.TOP | Graphics.LEFT);
                else
                    graphics.drawString("发送失败", 20, 35, Graphics.TOP | Graphics.LEFT);

                graphics.drawString("确定", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);

                break;
            // Draws nothing this frame; it marks the send as confirmed and moves to the sending
            // screen in state 42.
            case 41:
                confirmed = true;
                gameState = 42;

                animStep2 = 20;
                break;
            case 42:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(255, 255, 255);
                graphics.drawString("发送中...", 20, 35, Graphics.TOP | Graphics.LEFT);
                break;
            case 88:
                drawScreen();

                drawShaken(graphics);

                if (listMenu != null)
                    listMenu.paint(graphics);

                break;
            case 89:
                graphics.setColor(-16777216);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setFont(smallBoldFont);
                // Each item is centred by its smallBoldFont width, in rows 18 pixels apart
                // starting at y=4.
                for (int k = 0; k < menuItems.length; k++) {
                    drawOutlinedText(graphics, menuItems[k], (screenWidth -
                                    smallBoldFont.stringWidth(menuItems[k])) /
                                    2,
                            4 + k * 18, -65536, 0);
                }
                // The OK and Cancel soft-key labels sit one wide-character width above the bottom
                // edge. They are skipped when menuState2 is 9 or 7.
                if (menuState2 != 9 && menuState2 != 7) {
                    graphics.setColor(colorYellow);
                    graphics.drawString("确定", 3, screenHeight -
                            smallBoldFont.stringWidth("我") - 3, 20);
                    graphics.drawString("取消", screenWidth -
                                    smallBoldFont.stringWidth("取消") -
                                    5, screenHeight -
                                    smallBoldFont.stringWidth("我") -
                                    3, 20);
                    graphics.setColor(0);
                    break;
                }

                // menuState2 7 shows only a Cancel label at a fixed position.
                if (menuState2 == 7) {
                    graphics.setColor(colorYellow);
                    graphics.drawString("取消", 3, 104, Graphics.TOP | Graphics.LEFT);

                    graphics.setColor(0);
                }
                break;
            default:
                break;
        }

        // Runs after the first switch, so targetList is painted in state 22 even when the world was
        // skipped; targetList must be non-null then.
        switch (gameState) {
            case 22:
                targetList.paint(graphics);
                break;
            default:
                break;
        }

        switch (gameState) {
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Returning here ends paint early, which also avoids dividing by a zero loadTotal.
                if (scriptStart <= 0)
                    return;

                // Loading progress bar
                graphics.setColor(16768000);
                int barStep = 6;
                // Bar length is scaled to 115 pixels and clamped there, inside a 120-pixel frame
                // that starts 2 pixels to its left. Example: progress 30 of 60 gives 57 pixels.
                int barWidth = scriptPos * 115 / scriptStart;
                if (barWidth > 115)
                    barWidth = 115;
                if (scriptLines != null)
                    graphics.fillRect(displayX + (screenWidth - 120) / 2 + 2,
                            displayY + screenHeight / 2, barWidth, 12);

                drawBorderedBox(graphics, displayX + (screenWidth - 120) / 2,
                        displayY + screenHeight / 2, 120, 13, false);

                // blink alternates 0 and 1 with animTick and picks the running frames.
                int blink = animTick % 2;
                // Progress is scaled to 120 pixels here and used to place the chasing figures.
                // Example: 50 of 100 gives 60, which puts the enemy frame at displayX+40.
                int fillWidth = scriptPos * 120 / scriptStart;
                if (fillWidth > 120)
                    fillWidth = 120;
                if (scriptPos * 120 / scriptStart - 50 > 130) {
                    int clampLimit = 130;
                }
                int faceRow = 3;
                int faceX = 50;
                int armCol = 6;
                int armShift = 0;
                // Both tests use armShift 0, so the gap is 70 - fillWidth. At fillWidth 30 or more
                // the face switches to row 1. At 60 or more the arm also animates and the pair
                // moves with the bar, staying 20 pixels ahead of the enemy frame.
                if (displayX + armShift + faceX - (displayX + fillWidth - 20) <= 40)
                    faceRow = 1;
                if (displayX + armShift + faceX - (displayX + fillWidth - 20) <= 10) {
                    faceRow = 1;
                    armCol = blink + 2;
                    armShift = fillWidth - faceX;
                }
                // The face is drawn 50 pixels above the bar's top and the arm and enemy 30 pixels
                // above, only once the first arm sprite is loaded.
                if (scriptLines != null && armSprites[0][0] != null) {
                    drawSprite(graphics, faceFrames[0][faceRow],
                            displayX + armShift + faceX, displayY + screenHeight / 2 - 50, anchor);
                    drawSprite(graphics, armSprites[0][armCol],
                            displayX + armShift + faceX, displayY + screenHeight / 2 - 30, anchor);
                    drawSprite(graphics, enemyFrames[0][blink + 2],
                            displayX + fillWidth - 20, displayY + screenHeight / 2 - 30,
                            anchor);
                }
                break;
            }
            case 12: {
                // A negative id means the name has no sprite; the name box then gets no icon and
                // an iconWidth of 0.
                int idIndex = findIdByName(messageTitle);
                int iconWidth = 0;
                Monster item = null;
                if (idIndex >= 0) {
                    item = getSpriteById(idIndex);
                    iconWidth = item.width;
                }
                // The dialogue box grows from 45 to 60 pixels tall when characters are wider than
                // 19 pixels.
                int rectHeight = boldCharWidth > 19 ? 60 : 45;
                drawBorderedBox(graphics, 2, screenHeight - 56, screenWidth - 4, rectHeight, true);
                drawBorderedBox(graphics, 2, screenHeight - 80, (measureText(
                        messageTitle, mediumBoldFont)) + iconWidth + 14, 25, true);
                if (idIndex >= 0) {
                    // The clip limits the icon to the item's width and 18 pixels high, and the
                    // frame index is clamped to the last frame. The clip is reset to the full
                    // screen straight after.
                    graphics.setClip(6, screenHeight - 76, item.width, 18);
                    int frame = 0 * item.subState;
                    if (frame >= item.frames.length)
                        frame = item.frames.length - 1;
                    drawImageSafe(graphics, item.frames[frame], 6, screenHeight - 76);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
                drawOutlinedText(graphics, messageTitle, 8 + iconWidth + 3, screenHeight - 75, colorWhite, 0);
                int shown = 0;
                // Shows at most two lines of messageText from firstVisible, 18 pixels apart.
                for (int i = firstVisible; i < messageText.length; i++) {
                    drawOutlinedText(graphics, messageText[i], 9, screenHeight - 67 + 17 +
                            (i - firstVisible) * 18, 0, colorWhite);
                    if (++shown >= 2)
                        break;
                }
                // The prompt image bobs vertically at the bottom centre by blinkTimer.
                drawImageSafe(graphics, markerImage, screenWidth / 2, screenHeight - 22 + blinkTimer);
                break;
            }
            case 14:
                if (skillList != null) {
                    skillList.paint(graphics);
                    // Once the menu's frameTick reaches 3, the active member's name is boxed 25
                    // pixels above the menu. All party portraits are drawn in a row spaced by
                    // width+2, with a frame around the active one.
                    if (skillList.frameTick >= 3) {
                        int boxX = skillList.originX;
                        int boxY = skillList.originY;
                        String label = ((Monster) partyList.get(activeIndex)).name;
                        drawBorderedBox(graphics, boxX, boxY - 25, mediumBoldFont.stringWidth(label) + 4, 24, true);
                        drawOutlinedText(graphics, label, boxX + 2, boxY - 22, colorRed, colorWhite);
                        for (int k = 0; k < armSprites[1].length; k++) {
                            if (k == activeIndex)
                                drawBorderedBox(graphics, skillList.originX +
                                                k * (armSprites[1][k].getWidth() + 2) + 3, skillList.originY + 3,
                                        armSprites[1][k].getWidth() + 4,
                                        armSprites[1][k].getHeight() + 4, false);
                            drawImageSafe(graphics, armSprites[1][k],
                                    skillList.originX + k * (armSprites[1][k].getWidth() + 2) + 5, skillList.originY + 5);
                        }
                    }
                }
                if (textBox != null) {
                    // blankBackground blacks out the world drawn by the first switch before the
                    // skill menu appears.
                    if (blankBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // The menu and its bobbing prompt are skipped when there are no card names.
                    // The prompt shows only when textBoxDuration is 0 or less and the menu's frameTick is
                    // past 2.
                    if (textBoxLines.length > 0) {
                        textBox.paint(graphics);
                        if (textBoxDuration <= 0 && textBox.frameTick > 2)
                            drawImageSafe(graphics, markerImage, textBox.originX + textBox.getContentWidth() - 10,
                                    textBox.originY + textBox.getContentHeight() - 18 + animTick % 3);
                    }
                }
                break;
            case 18:
                if (systemMenu != null)
                    systemMenu.paint(graphics);

                break;
            case 19:
            case 23:
            case 32:
            case 38:
                // Inside this case the screen is redrawn only for states 19, 32 and 38, or for 23
                // when savedState is 19; paintOverlay still runs in every case.
                if (gameState == 19 || gameState == 32 || gameState == 38
                        || savedState == 19 && (gameState == 23 || gameState == 22)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    paintBattle(graphics);
                    if (dirty && rewardBox != null)
                        rewardBox.paint(graphics);

                    if (gameState == 19 && commandMenu != null && heroesTurn && commandMenu.highlightEnabled)
                        commandMenu.paint(graphics);

                    if (skillList != null)
                        skillList.paint(graphics);

                    // Same two-frame delay as the map states: idleTimer counts to 2 before the
                    // panel is painted.
                    if (itemGrid != null)
                        if (idleTimer <= 1) {
                            idleTimer++;
                        } else
                            paintUnitInfo(graphics);

                    // Shows a timed message. textBoxTimer gains frameStep each frame, and once it
                    // reaches textBoxDuration the menu is dropped and input returns to commandMenu or
                    // skillList, depending on savedState 19 or 32. Example: frameStep 100 and
                    // textBoxDuration 1500 keep it for 15 frames. As on the map, the mode that showText
                    // set to 4 goes back to 3.
                    if (textBox != null) {
                        textBox.paint(graphics);
                        textBoxTimer += frameStep;
                        if (textBoxTimer >= textBoxDuration) {
                            textBoxTimer = 0;
                            textBox = null;
                            setGameState(3);
                            if (savedState == 19 && commandMenu != null)
                                commandMenu.activate();

                            if (savedState == 32 && skillList != null)
                                skillList.activate();
                        }
                    }

                    if (btnOption != null)
                        btnOption.paint(graphics);

                }
                paintOverlay(graphics);

                break;
            case 20: {
                // For the first two frames only a centred 20-pixel box is drawn; the break then
                // skips the status screen and its overlay.
                if (idleTimer <= 1) {
                    drawBorderedBox(graphics, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
                    idleTimer++;
                    break;
                }

                // displayY is saved here and written back at the end of the case.
                int savedY = displayY;
                drawBorderedBox(graphics, displayX, displayY, screenWidth, screenHeight, true);
                // Party portraits run left to right 18 pixels apart from displayX+7; the active
                // one gets a frame with a 2-pixel margin.
                for (int k = 0; k < armSprites[1].length; k++) {
                    if (k == activeIndex)
                        drawBorderedBox(graphics, displayX + 7 + k * 18 - 2,
                                displayY + 1 - 2,
                                armSprites[1][k].getWidth() + 4,
                                armSprites[1][k].getHeight() + 4, false);
                    drawImageSafe(graphics, armSprites[1][k],
                            displayX + 7 + k * 18, displayY + 1);
                }
                drawImageSafe(graphics, charImages[1], displayX + 7, displayY + 22);
                drawImageSafe(graphics, charImages[2], displayX + 7, displayY + 34);
                // On screens wider than 175 pixels, the name and the character image move right to
                // fill the extra width.
                drawOutlinedText(graphics, ((Monster) partyList.get(activeIndex)).name,
                        displayX + 60 + (screenWidth > 175 ? 45 : 0), displayY - 1,
                        colorRed, colorWhite);
                drawImageSafe(graphics, charImages[3], displayX + 60 + (screenWidth > 175 ?
                        25 : 0),
                        displayY + 17 + (screenWidth > 175 ? 13 : 0));

                equipmentGrid.paint(graphics);

                // resId picks the stat column, so it must be within 0..2.
                byte resId = ((Monster) partyList.get(activeIndex)).resId;
                System.out.println("displayOffY================ " + displayY + "===" +
                        (12 + (screenWidth > 175 ? 4 : 0)));
                // Stat rows start at displayY+36 and step 12 pixels, or 18 on screens wider than
                // 200, where glyphs are also 9 wide instead of 6. The HP and MP rows step by 16
                // on wide screens. Example: at width 240 the rows fall at 36, 54, 72, 90, 108, 116
                // and 132.
                drawDigits(graphics, numberImage, levels[resId] + "",
                        displayX + 29 + (screenWidth > 175 ? 6 : 0), displayY +
                                36, screenWidth > 200 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, experience[resId] + "",
                        displayX + 29 + (screenWidth > 175 ? 6 : 0), displayY +
                                36 + (12 + (screenWidth > 200 ? 6 : 0)), screenWidth >
                                200 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, attackPower[resId] + "",
                        displayX + 29 + (screenWidth > 175 ?
                                6 : 0), displayY + 36 + (12 + (screenWidth > 200 ? 6 : 0)) * 2,
                        screenWidth > 200 ? 9 : 6, 0);

                drawDigits(graphics, numberImage, defensePower[resId] + "", displayX +
                                29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth >
                                200 ? 6 : 0)) * 3, screenWidth > 200 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, heroAgi[resId] + "", displayX + 29 +
                                (screenWidth > 175 ? 6 : 0), displayY + 36 +
                                (12 + (screenWidth > 200 ? 6 : 0)) *
                                        4, screenWidth > 200 ? 9 : 6,
                        0);

                drawDigits(graphics, numberImage, currentHp[resId] + "/" + maxHp[resId],
                        displayX + 29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth > 200 ? 4 : 0)) * 5, screenWidth > 200 ?
                                9 : 6, 0);
                drawDigits(graphics, numberImage, currentMp[resId] + "/" + maxMp[resId],
                        displayX + 29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth > 200 ? 4 : 0)) * 6, screenWidth > 200 ?
                                9 : 6, 0);
                displayY = savedY;

                if (equipResultBox != null)
                    equipResultBox.paint(graphics);

                // equipResultBox has already been painted this frame, so at equipResultTicks 25 it shows once more
                // before being dropped.
                if (equipResultTicks == 25) {
                    if (equipResultBox != null)
                        equipResultBox = null;

                    equipResultShown = false;
                }
                paintOverlay(graphics);

                break;
            }
            case 37:
                // This state has no null check, so skillList must exist whenever gameState is 37.
                skillList.paint(graphics);
                if (skillList.frameTick >= 3) {
                    int boxX = skillList.originX;
                    int boxY = skillList.originY;
                    String label = ((Monster) partyList.get(activeIndex)).name;
                    drawBorderedBox(graphics, boxX, boxY - 25, mediumBoldFont.stringWidth(label) + 4, 24, true);
                    drawOutlinedText(graphics, label, boxX + 2, boxY - 22, colorRed, colorWhite);
                }
                paintOverlay(graphics);
                break;
            case 75:
                btnCancel.paint(graphics);
                // idleTimer counts up to 2 and then stops while this menu is shown.
                if (idleTimer <= 1)
                    idleTimer++;

                break;
            case 76:
                yesNoMenu.paint(graphics);
                questionBox.paint(graphics);
                break;
            case 77:
                // The menu background fills from the screen origin before
                // the cancel menu is drawn.
                graphics.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                btnCancel.paint(graphics);
                if (idleTimer <= 1)
                    idleTimer++;

                break;
            default:
                break;
        }

        switch (gameState) {
            case 10: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Without the offscreen story buffer, only the black screen is shown.
                if (storyBuffer == null)
                    break;
                Graphics bufferGraphics = storyBuffer.getGraphics();
                // Story text typed out one character per frame, eight characters per line
                if (storyShown) {
                    if (storyTexts != null && storyPage <= storyTexts.length && storyTexts[storyPage - 1] != null
                            && storyCharCounts[storyPage - 1] < storyTexts[storyPage - 1].length()) {
                        storyLine = storyCharCounts[storyPage - 1] / 8;
                        storyColumn = storyCharCounts[storyPage - 1] % 8;
                        if (storyLine > (screenHeight - 45) / 25 && storyColumn == 0) {
                            if (snowTimer < 7) {
                                snowTimer++;
                                animTick = 0;
                                graphics.drawImage(storyBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                                break;
                            }
                            snowTimer = 0;
                            storyFirstLine++;
                        }
                        // The buffer is rebuilt for every new character: cleared, the logo centred
                        // at the top, and text clipped below y=42 so it never covers the logo.
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (backgroundImage != null)
                            bufferGraphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, 0, Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.setColor(colorRed);
                        bufferGraphics.setFont(mediumBoldFont);
                        bufferGraphics.setClip(0, 42, screenWidth, screenHeight - 42);
                        storyLine = storyCharCounts[storyPage - 1] / 8;
                        storyColumn = storyCharCounts[storyPage - 1] % 8;
                        if (storyLine >= 0 && storyColumn >= 0) {
                            // Full 8-character lines are drawn from storyFirstLine, then the
                            // current line up to column+1 characters. Since the count is below the
                            // length, that substring never runs past the text.
                            for (int line = storyFirstLine; line <= storyLine - 1; line++) {
                                drawOutlinedText(bufferGraphics,
                                        "" + storyTexts[storyPage - 1].substring(line * 8, line * 8 + 8), 2,
                                        42 + (line - storyFirstLine) * 18, 150, colorWhite);
                            }
                            drawOutlinedText(bufferGraphics,
                                    "" + storyTexts[storyPage - 1].substring(storyLine * 8, storyLine * 8 + storyColumn + 1), 2,
                                    42 + (storyLine - storyFirstLine) * 18, 150, colorWhite);
                        }
                        animTick = 0;
                        // The count rises after drawing, so each frame reveals one more character.
                        storyCharCounts[storyPage - 1]++;
                    }
                    if (storyBuffer != null) {
                        graphics.drawImage(storyBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        // The current partial line is drawn into the buffer after the buffer has
                        // been shown, so it appears on the next frame.
                        if (storyPage <= storyTexts.length && storyCharCounts[storyPage - 1] < storyTexts[storyPage - 1].length() - 1) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    int start = 0;
                                    if (storyLine > 0)
                                        start = storyLine * 8;
                                    drawOutlinedText(bufferGraphics,
                                            "" + storyTexts[storyPage - 1].substring(start, storyLine * 8 + storyColumn + 1), 2,
                                            42 + (storyLine - storyFirstLine) * 18, 150, colorWhite);
                                }
                            }
                        }
                    }
                    // After the page is complete, storyEndTimer waits 20 × storyPage frames, so
                    // later pages stay longer, before a white fade starts.
                    if (storyTexts != null && storyPage <= storyTexts.length
                            && storyCharCounts[storyPage - 1] >= storyTexts[storyPage - 1].length()) {
                        storyEndTimer++;
                        if (storyEndTimer >= 20 * storyPage) {
                            // Trace of the fade level: 0, 8, … 120, then the byte wraps to -128,
                            // -120, … -8. From there it becomes -1 and stays there, so the fill
                            // ends as opaque white 0xFFFFFFFF. The break skips the animTick reset
                            // once fading starts.
                            if (fadeLevel > -10 && fadeLevel < 0)
                                fadeLevel = -1;
                            else
                                fadeLevel += 8;
                            GameCanvas.fillArea(graphics, fadeLevel << 24 | colorWhite, 0, 0, screenWidth, screenHeight, false);
                            break;
                        }
                        animTick = 0;
                    }
                }
                break;
            }
            case 78:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                // Exit prompt: the left soft key is No and the right is Yes, the reverse of state
                // 80.
                graphics.drawString("是否退出游戏？",
                        (screenWidth - "是否退出游戏？".length() * boldCharWidth) / 2, (screenHeight - 20) / 2, 20);
                graphics.drawString("否", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("是", screenWidth - "否".length() * boldCharWidth - 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                break;
            case 79:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 80:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                // Return-to-main-menu prompt: the left soft key is Yes and the right is No.
                graphics.drawString("返回主菜单？",
                        (screenWidth - "返回主菜单？".length() * boldCharWidth) / 2, (screenHeight - 20) / 2, 20);
                graphics.drawString("是", 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("否", screenWidth - "否".length() * boldCharWidth - 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                break;
            case 81:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                // Pause screen; the hint says the right soft key returns.
                graphics.drawString("暂停中", (screenWidth - "暂停中".length() * boldCharWidth) / 2,
                        (screenHeight - 20) / 2 - 10, 20);
                graphics.drawString("右软键返回",
                        (screenWidth - "右软键返回".length() * boldCharWidth) / 2, (screenHeight - 20) / 2 + 15, 20);
                graphics.drawString("返回", screenWidth - "返回".length() * boldCharWidth - 2,
                        screenHeight - Font.getDefaultFont().getHeight() - 2, 20);
                break;
            case 99:
                animTick++;
                graphics.setColor(0);
                // Anchor 0 is treated as TOP|LEFT. After 16 frames the splash gives way to the
                // logo state and animTick restarts.
                graphics.drawImage(soundImage, 0, 0, 0);
                if (animTick > 15) {
                    gameState = 100;
                    animTick = 0;
                }
                break;
            case 100:
                System.out.println("loadTimes==========  " + animTick);
                graphics.setColor(0);
                // The logo screen's background is black until animTick reaches 30, then white.
                if (animTick >= 30)
                    graphics.setColor(colorWhite);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (backgroundImage != null)
                    graphics.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2,
                            (screenHeight - backgroundImage.getHeight()) / 2, 20);
                break;
            case 101: {
                graphics.drawImage(menuBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // The selected item's label is centred near the bottom, with arrowImage on both
                // sides swinging in opposite directions with animTick.
                String label = titleMenu.labels[titleMenu.getSelectedIndex()];
                int labelWidth = measureText(label, mediumBoldFont);
                int labelX = (screenWidth - labelWidth) / 2;
                drawImageSafe(graphics, alertImage, labelX - 16 + animTick % 3, screenHeight - (30 + screenHeight / 8));
                drawSprite(graphics, alertImage, labelX + 5 - animTick % 3 + labelWidth,
                        screenHeight - (30 + screenHeight / 8), anchor);
                // The emptySlot index shows a no-save message in yellow, index 4 is drawn in red,
                // and every other label in yellow.
                if (titleMenu.getSelectedIndex() == titleMenu.disabledIndex)
                    drawOutlinedText(graphics, "没有存档", labelX, screenHeight - (32 + screenHeight / 8), 0, colorYellow);
                else if (titleMenu.getSelectedIndex() == 4)
                    drawOutlinedText(graphics, label, labelX, screenHeight - (32 + screenHeight / 8), 0, colorRed);
                else
                    drawOutlinedText(graphics, label, labelX, screenHeight - (32 + screenHeight / 8), 0, colorYellow);
                // The six entry icons ride a ring: position p of ringPositions is drawn at
                // (ringX + ringOffsetsX[p], ringY + ringOffsetsY[p]); position 0 is the selected entry,
                // which carries the star while the ring stands still.
                for (int i = 0; i < 6; i++) {
                    drawImageSafe(graphics, ringIcons[i], ringX + ringOffsetsX[ringPositions[i]], ringY + ringOffsetsY[ringPositions[i]]);
                }
                if (animFrame == 0) {
                    drawImageSafe(graphics, starImages[animTick % 2], ringX + ringOffsetsX[0], ringY + ringOffsetsY[0]);
                }
                // Rotate the scroll offsets one step per frame in the pending direction
                if (animFrame > 0) {
                    for (int i = 0; i < 6; i++) {
                        ringPositions[i] = ringPositions[i] - 1;
                        if (ringPositions[i] < 0)
                            ringPositions[i] = 17;
                    }
                    animFrame--;
                }
                if (animFrame < 0) {
                    for (int i = 0; i < 6; i++) {
                        ringPositions[i] = ringPositions[i] + 1;
                        if (ringPositions[i] > 17)
                            ringPositions[i] = 0;
                    }
                    animFrame++;
                }
                paintOverlay(graphics);
                break;
            }
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // helpPage is drawn on black, with a Return label right-aligned by character
                // count.
                helpPage.paint(graphics);
                graphics.drawString("返回", screenWidth - "返回".length() * boldCharWidth - 2, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }


/*
 * Draws the battle screen and runs movement on the field map for a game canvas built on
 * GameCanvas, with both parts sharing many static and instance fields. paintBattle reads the battle
 * flags skillHit, enemyAttacking, heroAttacking, heroHit, heroSkill and enemySkill, together with
 * animPhase. From these it picks which side is drawn, which figure leaps and where damage figures
 * float. It also rewinds animPhase, resets hitsLeft and calls handleState when a finishing move
 * ends. On the field, onDirectionInput turns the player sprite and asks canPlaceSprite whether the
 * next step is clear of blocking tiles and sprites, then either scrolls the map through
 * canScrollToward and scrollMap or moves the hero on screen. Bumping a sprite or entering a
 * scripted cell can load a script and switch the mode from 5 to 3, and a step counter can start a
 * random battle.
 */
/**
 * 游戏核心
 * 继承 GameCanvas，包含游戏逻辑、渲染、状态机
 */
    
    /**
     * Draws one battle frame in layers: an optional flash, then the enemy side (damage, leap or
     * plain), then the hero side (leap, damage or plain), then the skill name and finishing leap.
     * It changes animPhase, hitsLeft, heightOffset, spareA and the cached icons as it draws, so
     * each call affects the next.
     */
    public void paintBattle(Graphics g) {
		g.setFont(mediumBoldFont);
		if (this.heroSkill || this.enemySkill) {
			switch (this.lastSkill) {
			case 4: {
				// The flash colour depends on lastSkill: 4 gives red, 5 white and 6 brown; other
				// skills do not flash.
				if (this.frameCount % 3 == 1) {
					g.setColor(GameCore.colorRed);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			}
			case 5: {
				if (this.frameCount % 3 == 1) {
					g.setColor(GameCore.colorWhite);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			}
			case 6: {
				if (this.frameCount % 3 == 1) {
					g.setColor(GameCore.colorBrown);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				break;
			}
			}
		}
		if (this.enemyHit) {
			String damageLabel = "-" + this.damageDealt;
			Monster[] creatureList = GameCore.enemies;
			int startX = Monster.enemyX;
			int startY = Monster.enemyY;
			// attackAll turns the figure into a gain: a '+' label, heroes as the targets, and an
			// anchor raised above the player position by hpImage's height plus 10.
			if (this.attackAll) {
				damageLabel = "+" + this.damageDealt;
				creatureList = GameCore.heroes;
				startX = Monster.playerX;
				startY = Monster.playerY - GameCore.hpImage.getHeight() - 10;
			} else {
				// The hit enemy is drawn before its figure so the text lands on top; the loop
				// further down skips that slot for this reason.
				GameCore.enemies[this.currentIndex].draw(g, this.columnOffsetX[this.currentIndex],
						this.columnOffsetY[this.currentIndex]);
			}
			if (this.skillHit) {
				switch (this.lastSkill) {
				case 1:
				case 3:
				case 6:
				case 7:
				case 10: {
					for (int elemIdx = 0; elemIdx < creatureList.length; ++elemIdx) {
						if (!creatureList[elemIdx].selected) {
							// The shake happens only on phase 1, so a target shakes once per hit.
							// The figure rises 2 pixels per phase; at phase 3 it sits 11 pixels
							// above the slot's anchor.
							if (this.animPhase == 1 && !this.attackAll) {
								creatureList[elemIdx].startShake(3);
							}
							drawOutlinedText(g, damageLabel, startX + this.columnOffsetX[elemIdx] + 5,
									startY + this.columnOffsetY[elemIdx] - 5 - this.animPhase * 2, 0,
									colorWhite);
						}
					}
					break;
				}
				default: {
					if (this.animPhase == 1 && !this.attackAll) {
						creatureList[this.currentIndex].startShake(3);
					}
					drawOutlinedText(g, damageLabel, startX + this.columnOffsetX[this.currentIndex] + 5,
							startY + this.columnOffsetY[this.currentIndex] - 5 - this.animPhase * 2, 0,
							colorWhite);
				}
				}
			} else {
				if (this.animPhase == 1 && !this.attackAll) {
					creatureList[this.currentIndex].startShake(3);
				}
				drawOutlinedText(g, damageLabel,
						startX + this.columnOffsetX[this.currentIndex] + 5,
						startY + this.columnOffsetY[this.currentIndex] - 5 - this.animPhase * 2, 0,
						colorWhite);
			}
			for (int elemIdx = 0; elemIdx < GameCore.enemies.length; ++elemIdx) {
				// Draws the other living enemies; with attackAll, currentIndex is drawn here as
				// well, since the branch above did not draw it.
				if ((this.attackAll || elemIdx != this.currentIndex) && GameCore.enemies[elemIdx].hp > 0) {
					GameCore.enemies[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
				}
			}
		} else if (GameCore.enemyAttacking && this.animPhase >= 6) {
			for (int elemIdx = 0; elemIdx < GameCore.enemies.length; ++elemIdx) {
				// enemyQueue[0] and every dead slot take this branch, so a dead enemy is never
				// drawn standing in its own place.
				if (elemIdx == this.enemyQueue[0] || GameCore.enemies[elemIdx].hp <= 0) {
					if (this.animPhase == 8) {
						GameCore.enemies[this.enemyQueue[0]].spareA = 0;
					}
					// Each call at phase 6 while hits remain steps back to 5 and uses up one hit,
					// so the leap lingers near its start for up to two extra steps.
					if (this.animPhase == 6 && this.hitsLeft > 0) {
						--this.animPhase;
						--this.hitsLeft;
					}
					int savedPhase = this.animPhase;
					// Phases above 7 hold the end pose; the real phase is put back after drawing
					// so the caller's count is unchanged.
					if (this.animPhase >= 7) {
						this.animPhase = 7;
					}
					// Height follows a cubic: phase 5 gives 1-27 = -26, phase 6 gives -19 and
					// phase 7 gives 0. x moves about 26 + leapDx/3 pixels per phase past 5.
					int bobOffset = (this.animPhase - 4) * (this.animPhase - 4) * (this.animPhase - 4) - 27;
					GameCore.enemies[this.enemyQueue[0]].heightOffset = bobOffset;
					GameCore.enemies[this.enemyQueue[0]].draw(g, this.leapStartX + (this.animPhase - 5) * 26 + (this.animPhase - 5) * this.leapDx / 3, this.leapStartY + (this.animPhase - 5) * 13 + (this.animPhase - 5) * this.leapDy / 3 + bobOffset);
					this.animPhase = savedPhase;
					// Phase 9 ends the leap by clearing spareA and restoring hitsLeft for the next
					// one.
					if (this.animPhase == 9) {
						GameCore.enemies[this.enemyQueue[0]].spareA = 0;
						this.hitsLeft = 2;
					}
					continue;
				}
				GameCore.enemies[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
			}
		} else {
			for (int elemIdx = 0; elemIdx < GameCore.enemies.length; ++elemIdx) {
				if (GameCore.enemies[elemIdx].hp <= 0)
					continue;
				GameCore.enemies[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
			}
		}
		if (this.heroAttacking) {
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				// Heroes other than heroQueue[0] stand still. A selected one is shown by its
				// icon, loaded once from "/" + (slot + 1) + ".i" (so slot 0 reads "/1.i") and kept
				// in the icon field.
				if (elemIdx != this.heroQueue[0]) {
					if (!GameCore.heroes[elemIdx].selected) {
						GameCore.heroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
						continue;
					}
					if (GameCore.heroes[elemIdx].icon == null) {
						GameCore.heroes[elemIdx].icon = resourceLoader.getImage("/" + (elemIdx + 1) + ".i");
					}
					drawImageSafe(g, GameCore.heroes[elemIdx].icon,
							Monster.playerX + this.columnOffsetX[elemIdx],
							Monster.playerY + this.columnOffsetY[elemIdx] + 10);
					continue;
				}
				// Same rewind as the enemy leap, but at phase 4, which replays the top of the
				// hero's arc while hits remain.
				if (this.animPhase == 4 && this.hitsLeft > 0) {
					--this.animPhase;
					--this.hitsLeft;
				}
				int savedPhase = this.animPhase;
				if (this.animPhase >= 5) {
					this.animPhase = 5;
				}
				// Height is |(p-3)^5| - 32: phase 1 gives 0, phase 2 gives -31, phase 3 gives -32,
				// phase 4 gives -31, and phase 5 or later gives 0. x moves left by 11 +
				// leapDx/5 pixels per phase.
				int bobOffset = Math
						.abs((this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3)) - 32;
				GameCore.heroes[this.heroQueue[0]].heightOffset = bobOffset;
				GameCore.heroes[this.heroQueue[0]].draw(g, this.leapStartX - this.animPhase * 11 - this.animPhase * this.leapDx / 5, this.leapStartY - this.animPhase * 6 - this.animPhase * this.leapDy / 5 + bobOffset);
				this.animPhase = savedPhase;
				// Phase 8 only restores hitsLeft; unlike the finishing leap below, it leaves
				// animPhase and the game mode alone.
				if (this.animPhase != 8)
					continue;
				this.hitsLeft = 2;
			}
		} else if (GameCore.heroHit) {
			// With enemySkill, lastSkill 3, 6, 7 or 10 shows heroDamage over every hero; otherwise
			// it appears only over targetHero, placed hpImage's height plus 10 pixels above the
			// player anchor.
			if (this.enemySkill) {
				switch (this.lastSkill) {
				case 3:
				case 6:
				case 7:
				case 10: {
					for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
						if (this.animPhase == 1) {
							GameCore.heroes[elemIdx].startShake(3);
						}
						drawOutlinedText(g, "-" + this.heroDamage,
								Monster.playerX + this.columnOffsetX[elemIdx],
								Monster.playerY + this.columnOffsetY[elemIdx] - GameCore.hpImage.getHeight()
										- 10 - this.animPhase * 2,
								0, colorWhite);
					}
					break;
				}
				default: {
					if (this.animPhase == 1) {
						GameCore.heroes[this.targetHero].startShake(3);
					}
					drawOutlinedText(g, "-" + this.heroDamage,
							Monster.playerX + this.columnOffsetX[this.targetHero],
							Monster.playerY + this.columnOffsetY[this.targetHero] - GameCore.hpImage.getHeight()
									- 10 - this.animPhase * 2,
							0, colorWhite);
				}
				}
			} else {
				if (this.animPhase == 1) {
					GameCore.heroes[this.targetHero].startShake(3);
				}
				drawOutlinedText(g, "-" + this.heroDamage,
						Monster.playerX + this.columnOffsetX[this.targetHero],
						Monster.playerY + this.columnOffsetY[this.targetHero] - GameCore.hpImage.getHeight()
								- 10 - this.animPhase * 2,
						0, colorWhite);
			}
			// Same standing or icon drawing as in the heroAttacking branch, but applied to every
			// slot, since no hero is leaping here.
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				if (!GameCore.heroes[elemIdx].selected) {
					GameCore.heroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
					continue;
				}
				if (GameCore.heroes[elemIdx].icon == null) {
					GameCore.heroes[elemIdx].icon = resourceLoader.getImage("/" + (elemIdx + 1) + ".i");
				}
				drawImageSafe(g, GameCore.heroes[elemIdx].icon,
						Monster.playerX + this.columnOffsetX[elemIdx],
						Monster.playerY + this.columnOffsetY[elemIdx] + 10);
			}
		} else {
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				if (!GameCore.heroes[elemIdx].selected) {
					GameCore.heroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
					continue;
				}
				if (GameCore.heroes[elemIdx].icon == null) {
					GameCore.heroes[elemIdx].icon = resourceLoader.getImage("/" + (elemIdx + 1) + ".i");
				}
				drawImageSafe(g, GameCore.heroes[elemIdx].icon,
						Monster.playerX + this.columnOffsetX[elemIdx],
						Monster.playerY + this.columnOffsetY[elemIdx] + 10);
			}
		}
		if (this.heroSkill || this.enemySkill) {
			// 58 follows heroSkill and 59 follows enemySkill; enemySkill wins when both are set.
			int nextMode = 58;
			if (this.enemySkill) {
				nextMode = 59;
			}
			// spellNames must have an entry at lastSkill, the same index that chose the flash
			// colour above.
			drawOutlinedText(g, spellNames[this.lastSkill], 5, 5, colorBlack, colorRed);
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				if (elemIdx != this.heroQueue[0]) {
					if (!GameCore.heroes[elemIdx].selected) {
						GameCore.heroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
						continue;
					}
					if (GameCore.heroes[elemIdx].icon == null) {
						GameCore.heroes[elemIdx].icon = resourceLoader.getImage("/" + (elemIdx + 1) + ".i");
					}
					drawImageSafe(g, GameCore.heroes[elemIdx].icon,
							Monster.playerX + this.columnOffsetX[elemIdx],
							Monster.playerY + this.columnOffsetY[elemIdx] + 10);
					continue;
				}
				if (this.animPhase == 4 && this.hitsLeft > 0) {
					--this.animPhase;
					--this.hitsLeft;
				}
				int savedPhase = this.animPhase;
				if (this.animPhase >= 5) {
					this.animPhase = 5;
				}
				int bobOffset = Math
						.abs(((this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3))) - 32;
				GameCore.heroes[this.heroQueue[0]].heightOffset = bobOffset;
				GameCore.heroes[this.heroQueue[0]].draw(g, this.leapStartX - this.animPhase * 11 - this.animPhase * this.leapDx / 5, this.leapStartY - this.animPhase * 6 - this.animPhase * this.leapDy / 5 + bobOffset);
				this.animPhase = savedPhase;
				// At phase 8 the finishing leap ends: hitsLeft goes back to 2, animPhase to 0, and
				// handleState moves to the chosen mode from inside the paint call.
				if (this.animPhase != 8)
					continue;
				this.hitsLeft = 2;
				this.animPhase = 0;
				this.handleState(nextMode);
			}
		}
	}
    
    // =========================================================================
    // ====== 精灵查找 ======
    // =========================================================================

    // 查找精灵索引
    public int findSpriteSlot(int resId, int type) {
        // Returns the slot of the first entry whose resId equals resId, searching partyList
        // when type is 0 and sprites otherwise; it returns -1 when nothing matches.
        int idx = -1;
        SlotTable arr = sprites;
        if (type == 0) arr = partyList;
        for (int i = 0; i < arr.getSize(); i++) {
            if (resId == ((Monster) arr.get(i)).resId) {
            	idx = i;
                break;
            }
        }
        return idx;
    }

    // 通过名字查找 spriteId
    public int findIdByName(String name) {
        // Returns the spriteId of the first sprite whose name is equal, not that sprite's slot,
        // or -1. name must be non-null because compareTo is called on it.
        int id = -1;
        for (int i = 0; i < sprites.getSize(); i++) {
            if (name.compareTo(((Monster) sprites.get(i)).name) == 0) {
                id = ((Monster) sprites.get(i)).spriteId;
                break;
            }
        }
        return id;
    }

    // 玩家方向输入，处理移动和碰撞选择
    public void onDirectionInput(int dir) {
        player.setDirection(dir);
        // The centre of the hero's hit box, in the same offset-adjusted coordinates canPlaceSprite
        // uses, selects the cell checked for a tile script.
        int cellIdx = cellIndexAt(player.posX + player.offsetX + player.hitWidth / 2, player.posY + player.offsetY + player.hitHeight / 2);
        int tile = indexOfTile(cellIdx);
        // Fires only in mode 5 and only when the centre enters a new cell; mode 3 then takes over
        // from the loaded script.
        if (tile != -1 && lastTileIndex != cellIdx && gameMode == 5) {
            loadScript(imageLoader, "/" + tileScripts[tile]);
            gameMode = 3;
        }
        lastTileIndex = cellIdx;
        player.inputDirection = dir;
        // Ends as -1 after a successful move; after a refused step it keeps the contact result
        // that canPlaceSprite left in targetSpriteId, except that a left-over 0 also becomes -1.
        int savedAnimOffset = -1;
        idleTicks = 0;

        if (canPlaceSprite(player)) {
            moveHero(player.animState);
        } else {
            if (targetSpriteId != 0) savedAnimOffset = targetSpriteId;
        }

        player.setDirection(player.animState);
        targetSpriteId = savedAnimOffset;

        // 记录移动轨迹
        for (int i = trail.length - 1; i > 0; i--) {
            trail[i][0] = trail[i - 1][0];
            trail[i][1] = trail[i - 1][1];
            trail[i][2] = trail[i - 1][2];
        }
        trail[0][0] = player.posX;
        trail[0][1] = player.posY;
        trail[0][2] = player.animState;

        // 触发随机事件
        menuBtnW++;
        if (enemyTurn) {
            if (menuBtnW > menuBtnX && eventsLeft > 0 && Math.abs(random.nextInt() % 70) == 0) {
                counter = -1;
                loadBattle((String) null);
            }
        }
    }

    // 检测精灵能否移动到目标位置（精灵碰撞）
    public boolean canPlaceSprite(Monster sprite) {
        // Only the sprite with spriteId 0 tracks cursorIndex; it ends as the last cell tested,
        // which is the blocking cell when a tile refuses the step.
        if (sprite.spriteId == 0) cursorIndex = -1;

        blocked = false;

        // Screen coordinates add the sprite's draw offset and are used for the tile and sprite
        // tests; world coordinates are used only for the map-edge test.
        int screenX = sprite.posX + sprite.offsetX;
        int screenY = sprite.posY + sprite.offsetY;
        int worldX = sprite.posX;
        int worldY = sprite.posY;

        // Projects one stepSize along animState; any other state tests the current spot.
        switch (sprite.animState) {
            case 1: // 上
                screenY -= sprite.stepSize;
                worldY -= sprite.stepSize;
                break;
            case 2: // 右
                screenX += sprite.stepSize;
                worldX += sprite.stepSize;
                break;
            case 3: // 下
                screenY += sprite.stepSize;
                worldY += sprite.stepSize;
                break;
            case 4: // 左
                screenX -= sprite.stepSize;
                worldX -= sprite.stepSize;
                break;
        }

        // 边界检查
        if (worldX < 0 || worldY < -16 || worldX + sprite.width >= mapCols * tileWidth || worldY + sprite.height >= mapRows * tileHeight) {
            if (sprite.spriteId == 0) targetSpriteId = -1;
            return false;
        }

        // 地图碰撞检测（9个点）
        int collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY + sprite.hitHeight);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY + sprite.hitHeight / 2);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY + sprite.hitHeight / 2);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY + sprite.hitHeight);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY + sprite.hitHeight);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY + sprite.hitHeight / 2);
        if (sprite.spriteId == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }

        // 精灵对精灵碰撞检测
        boolean canMove = true;
        // Each visible sprite is then tested against five points of the moving box (the four
        // corners and the centre); the first hit ends the scan with false.
        for (int idx = 0; idx < sprites.getSize(); idx++) {
            Monster other = (Monster) sprites.get(idx);

            // 队友不检测碰撞
            if (other.onPlayerSide && idx > 0) continue;
            if (other.equals(sprite)) continue;
            if (!isOnScreen((Monster) sprites.get(idx))) continue;

            if (other.contains(screenX, screenY)) {
                canMove = false;
            } else if (other.contains(screenX + sprite.hitWidth, screenY)) {
                canMove = false;
            } else if (other.contains(screenX, screenY + sprite.hitHeight)) {
                canMove = false;
            } else if (other.contains(screenX + sprite.hitWidth, screenY + sprite.hitHeight)) {
                canMove = false;
            } else if (other.contains(screenX + sprite.hitWidth / 2, screenY + sprite.hitHeight / 2)) {
                canMove = false;
            }

            if (!canMove) {
                // 其他精灵碰到主角时触发其接触事件
                if (!sprite.equals(player) && idx == 0 && sprite.active && sprite.hp > 0 && gameMode == 5 && commandMenu == null) {
                    targetSpriteId = sprite.spriteId;
                    if (player.hp > 0) {
                        loadScript(imageLoader, sprite.onActivate);
                    }
                    setGameState(3);
                }
                // 主角碰到其他精灵时触发该精灵的事件
                if (sprite.equals(player)) {
                    // When the hero bumps a sprite, targetSpriteId records that sprite's spriteId.
                    // If the sprite is active, it is given the hero's animState as its direction
                    // and its script runs under the same mode and dialog rules.
                    targetSpriteId = other.spriteId;
                    if (getSpriteById(targetSpriteId) != null && gameMode == 5 && commandMenu == null && getSpriteById(targetSpriteId).active) {
                        getSpriteById(targetSpriteId).setDirection(player.animState);
                        if (player.hp > 0) {
                            loadScript(imageLoader, getSpriteById(targetSpriteId).onActivate);
                        }
                        setGameState(3);
                    }
                }
                return false;
            }
        }

        return true;
    }

    // 刷新音效标签显示
    public void refreshSoundLabel() {
        // The prefix is reset before being joined with the on/off text into btnCancel's first
        // label.
        String label = onOffLabels[0];
        if (flagBuffer[0] == 0) {
            label = onOffLabels[1];
        }
        soundLabels[0] = "音效：";
        btnCancel.labels[0] = soundLabels[0] + label;
    }

    // 刷新音效标签显示（使用另一组标签）
    public void refreshSoundLabelAlt() {
        // Same as refreshSoundLabel, but the prefix comes from musicLabels.
        String label = onOffLabels[0];
        if (flagBuffer[0] == 0) {
            label = onOffLabels[1];
        }
        musicLabels[0] = "音效：";
        btnCancel.labels[0] = musicLabels[0] + label;
    }

    // 随机设置精灵移动方向
    public void randomizeDirection(Monster sprite, int chance) {
        int dir = 0;
        // A new direction is chosen with odds of about 1 in chance, then evenly from 1 to 4;
        // otherwise dir stays 0 and the animation is left unchanged. chance must not be 0, or the
        // remainder throws ArithmeticException.
        if (random.nextInt() % chance == 0) {
            dir = Math.abs(random.nextInt() % 4) + 1;
        }
        switch (dir) {
            case 1: sprite.setAnim(1); break;
            case 2: sprite.setAnim(2); break;
            case 3: sprite.setAnim(3); break;
            case 4: sprite.setAnim(4); break;
        }
    }

    // 推动精灵移动
    public void pushSprite(Monster sprite, byte dir) {
        // Inactive or unhittable sprites are not moved, and their timer does not advance.
        if (!sprite.active || !sprite.hittable) return;
        // Moves one stepSize toward dir, the way canPlaceSprite tested and Monster.step moves the
        // hero: 1 up, 2 right, 3 down, 4 left.
        switch (dir) {
            case 1: sprite.posY -= sprite.stepSize; break;
            case 2: sprite.posX += sprite.stepSize; break;
            case 3: sprite.posY += sprite.stepSize; break;
            case 4: sprite.posX -= sprite.stepSize; break;
        }
        // Counts pushes, including calls whose dir is outside 1 to 4 and so move nothing.
        sprite.timer++;
    }

    // 判断瓦片是否可通行
    public boolean isWalkable(int index) {
        try {
            // 检查第一个碰撞层
            if (mapData[index * 2 + 4] == 0) return false;
            // 检查碰撞深度以下的碰撞层
            for (int i = 0; i < bytesPerMapCell; i++) {
                if (mapData[index * 2 + i + 4] < 0) return false;
            }
        } catch (Exception e) {
            return true;
        }
        return true;
    }

    // 根据像素坐标获取格子索引
    public int cellIndexAt(int x, int y) {
        // Row-major order: with 16-pixel tiles and mapCols of 20, the point (40, 35) is row 2,
        // column 2, which is cell 42. Division truncates toward zero, so y from -15 to -1 also
        // maps to row 0.
        return (y / tileHeight) * mapCols + x / tileWidth;
    }

    // 判断精灵是否在屏幕可视区域内
    public boolean isOnScreen(Monster sprite) {
        // The view spans |offsetX| to |offsetX| + screenWidth, and likewise vertically; a sprite
        // that only touches an edge does not count as visible.
        if (sprite.posX + sprite.width > Math.abs(offsetX) &&
            sprite.posY + sprite.height > Math.abs(offsetY) &&
            sprite.posX < Math.abs(offsetX) + screenWidth &&
            sprite.posY < Math.abs(offsetY) + screenHeight) {
            return true;
        }
        return false;
    }

    // 判断地图是否可向指定方向滚动（当主角接近边缘时）(滚动相机)
    public boolean canScrollToward(int dir) {
        // Scrolling toward a direction is allowed only once the hero's centre has reached the
        // middle of the screen on that axis; with a 176-pixel width, heroX 80 moving right gives
        // false. Unknown directions give true.
        int heroX = player.accumX + player.width / 2;
        int heroY = player.accumY + player.height / 2;
        int halfW = screenWidth / 2;
        int halfH = screenHeight / 2;

        if (dir == 2) { // 右
            if (heroX < halfW) return false;
            return true;
        } else if (dir == 4) { // 左
            if (heroX > halfW) return false;
            return true;
        } else if (dir == 3) { // 下
            if (heroY < halfH) return false;
            return true;
        } else if (dir == 1) { // 上
            if (heroY > halfH) return false;
            return true;
        }
        return true;
    }

    // 通过 ID 安全获取精灵引用
    public Monster getSpriteById(int id) {
        try {
            // A missing id and any exception during the lookup both turn into null.
            int slot = indexOfSpriteId(id);
            if (slot < 0) return null;
            return (Monster) sprites.get(slot);
        } catch (Exception e) {
            return null;
        }
    }

    // 通过 spriteId 匹配查找精灵槽位索引
    public int indexOfSpriteId(int id) {
        // Returns the slot of the first sprite whose spriteId equals id, or -1.
        for (int i = 0; i < sprites.getSize(); i++) {
            if (((Monster) sprites.get(i)).spriteId == id) return i;
        }
        return -1;
    }

    // 滚动地图
    public boolean scrollMap(int dir, int amount) { // 1-上 2-右 3-下 4-左
        switch (dir) {
            case 1: // 上
                if (offsetY < 0) { offsetY += amount; return true; }
                return false;
            case 2: // 右
                // The test reduces to offsetX > screenWidth - map width; with a 176-pixel screen
                // and a 320-pixel map, scrolling right continues while offsetX is above -144.
                // Scrolling down works the same way with heights.
                if (offsetX - amount > screenWidth - mapCols * tileWidth - amount) { offsetX -= amount; return true; }
                return false;
            case 3: // 下
                if (offsetY - amount > screenHeight - mapRows * tileHeight - amount) { offsetY -= amount; return true; }
                return false;
            case 4: // 左
                if (offsetX < 0) { offsetX += amount; return true; }
                return false;
        }
        // Directions outside 1 to 4 report success without scrolling.
        return true;
    }

    // ---- 移动辅助方法 ----
    // 主角移动：能滚动地图时滚动，否则在屏幕内移动
    private void moveHero(int dir) {
        // If the map scrolls, the hero steps with it; otherwise, including at the map's edge,
        // player.tryMove is given the screen box 0, -16, screenWidth, screenHeight.
        if (canScrollToward(dir)) {
            if (scrollMap(dir, player.stepSize)) player.step(dir);
            else player.tryMove(dir, 0, -16, screenWidth, screenHeight);
        } else {
            player.tryMove(dir, 0, -16, screenWidth, screenHeight);
        }
    }



/*
 * Provides the game's core actions (walking the hero, showing messages, spawning characters,
 * editing tiles, granting items, gold and skills, setting up battles, and loading scripts), all
 * working on state shared through this class's fields. Many fields are static, so the hero, the
 * sprite and party tables, the party stat arrays and the script line table are shared by all code
 * that reaches this class. Most actions store their parameters, write a gameState code and then
 * call setGameState, which leaves the actual work to the game loop. loadBattle turns the party and
 * a new enemy list into per-side action, progress and turn-order arrays. loadScript fills the
 * shared line table that initGame and the tick loop read.
 */
/**
 * 游戏核心逻辑：地图、战斗、菜单与脚本等
 */

    /**
     * 让主角从当前位置逐步走到指定格子（先横向再纵向）
     */
    public void walkHeroTo(int tileX, int tileY) {
        // Only rightward and downward moves are made; if the hero is already at or past the
        // target, that loop runs zero times.
        targetTileX = tileX;
        targetTileY = tileY;
        facing = player.animState;
        placePlayer();
        offsetY = 0;
        offsetX = 0;
        player.reset();
        // The step count depends only on the start position and hero.stepSize, for example posX 32,
        // tileWidth 16, tileX 4 and speed 8 give i = 32, 40, 48 and 56, which is four moves right.
        for (int i = player.posX; i < (tileX * tileWidth); i += player.stepSize) {
            moveHero(2);
            pushPositionHistory();
        }
        for (int i = player.posY; i < (tileY * tileHeight); i += player.stepSize) {
            moveHero(3);
            pushPositionHistory();
        }
    }
    public void showMessage(String title, String text, int arg3) {
        // The text is wrapped to the screen width minus 40, and the display timer restarts at
        // zero.
        firstVisible = 0;
        messageTitle = title;
        messageText = wrapText(text, screenWidth - 40);
        gameState = 12;
        setGameState(4);
    }
    public void showText(String text, int duration) {
        // The current state is kept so that the state shown before the text box can be returned to
        // once it closes.
        savedState = gameState;
        textBoxDuration = duration;
        textBoxTimer = 0;
        blankBackground = false;
        textBoxLines = wrapText(text, screenWidth - 40);
        // The box is centred vertically at 17 px per line, minus 10. For example, 3 lines on a 320
        // px screen give (320 - 51) / 2 - 10 = 124.
        textBox = new ItemGrid(null, textBoxLines, 8, ((screenHeight - (textBoxLines.length * 17)) / 2) - 10, textBoxLines.length, 1, screenWidth - 26);
        textBox.highlightEnabled = false;
        gameState = 14;
        setGameState(4);
    }
    public void startWalk(int dir, int tiles) {
        walkDirection = dir;
        walkProgress = 0;
        // The speed is read from the sprite whose id is scrollSpriteId, but its direction is only
        // changed for a non-zero id.
        int step = getSpriteById(walkerId).stepSize;
        if (walkerId != 0) {
            getSpriteById(walkerId).animState = (byte) dir;
        }
        // This counts steps per tile times the number of tiles, less one. For example, 2 tiles,
        // tileWidth 16 and speed 4 give 2 * 4 - 1 = 7.
        walkSteps = tiles * (tileWidth / step) - 1;
        walking = true;
        setGameState(4);
    }
    public void changeState(int mode) {
        // Modes 0 and 1 tear the scene down and drop references to images, the map and the sprite
        // before System.gc, so that memory can be reclaimed; any other value goes to returnToField().
        if(mode == 0 || mode == 1) {
            loadedLevel = " ";
            tileImages = null;
            tileScripts = null;
            systemMenu = null;
            stageTitle = null;
            clearImageCache();
            mapData = null;
            playerSprite = null;
            mapBuffer = null;
            frameImage = null;
            particleCount = 0;
            System.gc();
            if (scriptLines != null) {
                scriptLines.reset();
            }
            // A script position of -1 means no line is current.
            scriptPos = -1;
            mapSeed = 0;
            if (mode == 0) {
                exiting = false;
                loadMenuResources();
                return;
            }
            exiting = true;
            return;
        }
        returnToField();
    }
    public void addGold(int amount, boolean announce) {
        // A negative amount lowers the gold, and the message prints the amount exactly as it was
        // given.
        gold += amount;
        if (announce) {
            showText(new StringBuffer().append("得到：").append(String.valueOf(amount)).append("金币").toString(), 800);
        }
    }
    /**
     * 向游戏场景添加人物：创建Monster对象、设置属性并加入精灵列表；
     * 若与存档点处的主角重叠则尝试挪开一格
     */
    public Monster spawnMonster(int monsterType, int mapId, int tileX, int tileY, boolean isFriendly, boolean isActive, String onActivate, String onDeath) {
        // The counter is incremented before use, so the first spawned character gets id 1; the
        // level always comes from levels[0].
        spriteIdCounter++;
        setGameState(4);
        Monster monster = new Monster(monsterType, spriteIdCounter, levels[0], 2, random);
        monster.setAnim(mapId);
        monster.hittable = true;
        monster.onPlayerSide = isFriendly;
        monster.active = isActive;
        monster.onActivate = onActivate;
        monster.onDeath = onDeath;
        monster.posX = tileX * tileWidth;
        monster.posY = tileY * tileHeight;
        // While a checkpoint restore is pending, the new character must not cover any of the four
        // corners of the hero's hit box at the checkpoint position.
        if (hasSavedPos && (monster.contains(checkpointX + player.offsetX, checkpointY + player.offsetY) || monster.contains(checkpointX + player.offsetX, checkpointY + player.offsetY + player.hitHeight)
                || monster.contains(checkpointX + player.offsetX + player.hitWidth, checkpointY + player.offsetY + player.hitHeight) || monster.contains(checkpointX + player.offsetX + player.hitWidth, checkpointY + player.offsetY))) {
            // The character first tries the tile below. If canPlaceSprite rejects that spot, it
            // moves to the tile above its original row instead.
            monster.posY += tileHeight;
            if (!canPlaceSprite(monster)) {
                monster.posY -= tileHeight * 2;
            } else if (!canPlaceSprite(monster)) {
                monster.posX += tileWidth;
            } else if (!canPlaceSprite(monster)) {
                monster.posX -= tileWidth * 2;
            }
        }
        // When a friendly character of type 1 or 2 is spawned, its flag R1 or R2 goes from 0 to 1;
        // finishLoad later moves 1 to 2.
        if (isFriendly) {
            if (monsterType == 1) {
                if (getVarValue("R1") == 0) {
                    setFlag("R1", 1);
                }
            } else if (monsterType == 2) {
                if (getVarValue("R2") == 0) {
                    setFlag("R2", 1);
                }
            }
        }
        monster.setAnim(mapId);
        sprites.add(monster);
        if (monster.onPlayerSide) {
            partyList.add(monster);
        }
        // State 4 covers the construction of the character and state 3 is set once it has been
        // added to the tables.
        setGameState(3);
        return monster;
    }
    public void panView(int dx, int dy, int step) {
        // Only the parameters are stored here; code 15 leads to battle setup later in the state
        // machine.
        busy = true;
        this.panX = dx;
        this.panY = dy;
        this.panStep = step;
        gameState = 15;
        setGameState(4);
    }
    public void setTile(int layer, int col, int row, int value) {
        // The map holds 4 bytes before the cells, then two layer bytes per cell. For example,
        // mapCols 20, column 3, row 2 and layer 1 give cell 43 and byte 43 * 2 + 1 + 4 = 91.
        int i = (row * mapCols) + col;
        mapData[(i * 2) + layer + 4] = (byte) value;
    }
    public void clearItem(int col, int row) {
        // A negative result means no item slot belongs to that cell, so nothing is cleared.
        int v = indexOfTile((row * mapCols) + col);
        if (v >= 0) {
            tileScripts[v] = null;
        }
    }
    /**
     * 初始化一场战斗：生成敌人（负数编号）、整理队伍顺序并重置战斗数据
     */
    public void loadBattle(String arg1) {
        counter = 1;
        gameState = 19;
        phase = -1;
        isSplash = false;
        battleBonus = 0;
        setGameState(5);
        // Clearing the line table means a script must be loaded again after the battle.
        scriptLines.reset();
        heroesTurn = true;
        heroTurnsTaken = 0;
        enemyTurnsTaken = 0;
        counter = 2;
        try {
            // If loading the image fails, hpImage keeps whatever it held before.
            hpImage = resourceLoader.getImage("/hp.i");
        } catch (Exception e) {
        }
        flashColor = -2013265920;
        int previous = -1;
        int first = 0;
        int last = 0;
        int leapDy = 0;
        counter = 3;
        // When a character with id targetSpriteId exists, the enemies come from enemyTypes in order
        // and number lastEnemyIndex + 1. For example, 1 gives ids -1 and -2 with enemyTypes[0] and
        // enemyTypes[1].
        if (getSpriteById(targetSpriteId) != null) {
            int lastId = -1 * (bonus + 1);
            enemies = new Monster[-1 * lastId];
            for (int id = -1; id >= lastId; id--) {
                enemies[leapDy] = new Monster(enemyTypes[leapDy], id, levels[0], 2, random);
                leapDy++;
            }
        } else {
            // Random fights draw 1 to 3 enemies and turn 1 into 3, so they always have 2 or 3
            // enemies, each of a random type from enemyTypes.
            int lastId = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (lastId == -1) {
                lastId = -3;
            }
            enemies = new Monster[-1 * lastId];
            for (int id = -1; id >= lastId; id--) {
                int typeIndex = Math.abs(random.nextInt() % enemyTypes.length);
                enemies[leapDy] = new Monster(enemyTypes[typeIndex], id, levels[0], 2, random);
                leapDy++;
            }
        }
        counter = 4;
        int partySize = partyList.getSize();
        heroQueue = new int[partySize];
        heroes = new Monster[partySize];
        enemyQueue = new int[enemies.length];
        chargeProgress = new int[3];
        dirtyRows = new boolean[3];
        for (int k = 0; k < 3; k++) {
            // The charge always covers three slots, whatever the party size, and starts at
            // two-thirds of agility with integer division. For example, agility 30 starts at 20.
            chargeProgress[k] = agility[k] * 2 / 3;
            dirtyRows[k] = true;
        }
        // 按队伍位置排列主角
        for (int slot = 0; slot < partySize; slot++) {
            // If no member has this slot as its partyIndex, the member at the same list position
            // is used.
            int found = slot;
            for (int k = 0; k < partySize; k++) {
                if (slot == ((Monster) partyList.get(k)).resId) {
                    found = k;
                    break;
                }
            }
            heroes[slot] = (Monster) partyList.get(found);
            heroQueue[slot] = -1;
            heroes[slot].showIcon = false;
            heroes[slot].effectName = new StringBuffer().append("/a").append(heroes[slot].resId + 1).append(".i").toString();
        }
        enemyCharge = new int[enemies.length];
        int j = 0;
        counter = 5;
        for (; j < enemies.length; j++) {
            enemyQueue[j] = -1;
            enemyCharge[j] = 0;
            enemies[j].showIcon = false;
        }
        // Entry 0 of each turn-order array holds its length minus one, and the rest list the
        // indexes in order. For example, a party of 2 gives {2, 0, 1}.
        // Heroes who fell in an earlier battle stay fallen (selected) and are left out.
        livingHeroes = new int[partySize + 1];
        for (int slot = 0; slot < partySize; slot++) {
            if (!heroes[slot].selected) {
                livingHeroes[++livingHeroes[0]] = slot;
            }
        }
        counter = 7;
        livingEnemies = new int[enemies.length + 1];
        for (int i = 0; i < livingEnemies.length; i++) {
            if (i == 0) {
                livingEnemies[i] = enemies.length;
            } else {
                livingEnemies[i] = i - 1;
            }
        }
        counter = 6;
        setState(-1);
    }
    public void createMenu(int selected) {
        // Five command icons of 16x16 are laid out in one row 40 px above the bottom, in 25 px
        // cells, with selected preselected.
        commandMenu = new ItemGrid(splitImage(resourceLoader.getImage("/fight.i"), 16, 16, -1), 0, screenHeight - 40, 1, 5);
        commandMenu.labels = attackTexts;
        commandMenu.cellWidth = 25;
        commandMenu.cellHeight = 25;
        commandMenu.showIcons = true;
        commandMenu.selectedIndex = selected;
        commandMenu.animFrames = splitImage(resourceLoader.getImage("/tx2.i"), 16, 16, -1);
        commandMenu.showFrame = true;
        commandMenu.activate();
        commandMenu.highlightEnabled = true;
        commandMenu.focused = true;
    }
    public void removeMonster(int id) {
        // targetSpriteId is cleared even when no character has that id; an unknown id is otherwise
        // ignored.
        targetSpriteId = -1;
        int v = indexOfSpriteId(id);
        if (v < 0) {
            return;
        }
        sprites.remove(v);
    }
    public void restoreHp(int member) {
        // member is a position in partyList and is mapped to the member's partyIndex before the
        // stat arrays are used.
        byte index = ((Monster) partyList.get(member)).resId;
        currentHp[index] = maxHp[index];
    }
    public void learnSkill(byte hero, byte skill, boolean announce) {
        int i2 = lastSkillSlots[hero] + 1;
        // Once a row is full, the skill is dropped without notice, but the message below is still
        // shown when announce is set.
        if (i2 < heroSkills[hero].length) {
            heroSkills[hero][i2] = skill;
            lastSkillSlots[hero]++;
        }
        if (announce) {
            showText(new StringBuffer().append("掌握：").append(spellNames[skill]).toString(), 1000);
        }
    }
    public void addItem(int item, boolean announce) {
        // An item index outside the range is ignored and shows no message.
        if (item >= 0 && item < itemCounts.length) {
            itemCounts[item]++;
            if (announce) {
                showText(new StringBuffer().append("得到：").append(itemNames[item]).toString(), 1000);
            }
        }
    }
    public void applyBonus(int hero, int item, int slot, int sign) {
        // The bonus applies only if the member's level is at least item attribute 4. sign
        // multiplies each attribute, so a negative value takes the bonus away.
        if (item >= 0 && item < itemCounts.length && levels[hero] >= readItem(item, 4)) {
            // Slots 0 and 3 both raise defense; slot 2 raises both attack and maximum MP.
            switch (slot) { // 根据索引分派到对应的字段
                case 0:
                case 3:
                    defensePower[hero] += readItem(item, 8) * sign;
                    break;
                case 1:
                    maxHp[hero] += readItem(item, 5) * sign;
                    break;
                case 2:
                    attackPower[hero] = (sign * readItem(item, 7)) + attackPower[hero];
                    maxMp[hero] += readItem(item, 6) * sign;
                    break;
                case 4:
                    heroAgi[hero] = (readItem(item, 9) * sign) + heroAgi[hero];
                    break;
                default:
                    break;
            }
        }
    }
    public void loadScene(String text) {
        gameState = 9;
        busy = false;
        if (player != null) {
            player.state = 7;
        }
        stageTitle = text;
        animTick = 0;
        int i = (random.nextInt() >>> 1) % 1;
        Image imgBody = resourceLoader.getImage(new StringBuffer().append("/r").append(i).append(".i").toString());
        Image faceImage = resourceLoader.getImage("/face.i");
        Image altBodyImage = resourceLoader.getImage(new StringBuffer().append("/r").append(i).append(".i").toString());
        // The face sheet is cut into 9 equal frames and each body sheet into 8, all at full
        // height.
        faceFrames[0] = splitImage(faceImage, faceImage.getWidth() / 9, faceImage.getHeight(), -1);
        armSprites[0] = splitImage(imgBody, imgBody.getWidth() / 8, imgBody.getHeight(), -1);
        enemyFrames[0] = splitImage(altBodyImage, altBodyImage.getWidth() / 8, altBodyImage.getHeight(), -1);
        mapDirty = true;
    }
    public void finishLoad() {
        // 读档后恢复存档点的镜头与主角状态
        if (hasSavedPos) {
            hasSavedPos = false;
            offsetX = savedX;
            offsetY = savedY;
            player.posX = checkpointX;
            player.posY = checkpointY;
            player.accumX = checkpointAction;
            player.accumY = checkpointFrame;
            player.animState = checkpointDir;
        }
        if (getVarValue("R1") == 1) {
            setFlag("R1", 2);
        }
        if (getVarValue("R2") == 1) {
            setFlag("R2", 2);
        }
        gameState = 11;
        System.out.println("loadFinish");
    }
    public void initGame() {
        // Resets every script variable, loads the variable script, then runs tick() until gameMode
        // becomes 5, so this call blocks until then.
        scriptLines = new SlotTable(90);
        for (int i = 0; i < varValues.length; i++) {
            varValues[i] = 0;
        }
        loadScript(resourceLoader, "/var.s");
        gameMode = 3;
        while (gameMode != 5) {
            tick();
        }
    }
    /**
     * 解析脚本文件：按行读取非空行，并记下首个以'4'或'I'开头的行的位置
     */
    private boolean loadScript(ResourceArchive archive, String resourceId) {
        scriptStart = 0;
        // If the given archive lacks the resource, the default resourceLoader is used.
        if (archive.indexOf(resourceId) < 0) {
            archive = resourceLoader;
        }
        // Mode 4 marks parsing in progress; an early return of false leaves it at 4, and only a
        // completed parse sets it back to 3.
        gameMode = 4;
        if (resourceId == null) {
            return false;
        }
        if (resourceId.trim().length() <= 0) {
            return false;
        }
        currentScript = resourceId;
        // The added '\r' ensures the last line is ended and stored.
        String ss = new StringBuffer().append(archive.getString(resourceId)).append('\r').toString();
        int lineStart = 0;
        scriptPos = 0;
        scriptLines.reset();
        for (int i = 0; i < ss.length(); i++) {
            if (ss.charAt(i) == '\r') {
                String line = new String(ss.substring(lineStart, i).trim());
                // Each new substring starts at the previous '\r'; trim removes it, along with any
                // '\n' from CRLF line ends.
                lineStart = i;
                if (line.trim().length() > 0) {
                    // A match at index 0 leaves scriptStart at 0, so a later match can still
                    // replace it.
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptStart == 0) {
                        scriptStart = scriptLines.getSize();
                    }
                    scriptLines.add(line);
                }
            }
        }
        // If no line qualifies, scriptStart points one past the last stored line.
        if (scriptStart == 0) {
            scriptStart = scriptLines.getSize();
        }
        gameMode = 3;
        return true;
    }
    private void setFlag(String var, int value) {
        // The index returned by the lookup is used directly to write the variable.
        int varIndex = findVarIndex(var);
        varValues[varIndex] = value;
    }


/*
 * Runs a line-based script engine for the game: tick executes one command per call from scriptLines
 * at index scriptPos while gameMode is 3, and executeCommand dispatches on the command's first
 * character to change fields, sprites or flags. Arguments come from comma-separated text after
 * that character, read through getArgString, getArgInt and getArgBool, which share getToken with
 * the script's own expression parsing. Named integer variables live in varNames and
 * varValues and are read by name, so conditions, jumps and assignments all depend on them.
 * Jumps only move scriptPos, and tick's increment then moves execution on to the line after the
 * target.
 */
/**
 * 主游戏类
 */
	
	public final void executeCommand(String cmd) {
        // Lines ending in ':' are jump labels found by jumpToLabel, so running one does nothing.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
        switch (cmd.charAt(0)) {
			case '0': {
				walkHeroTo(getArgInt(cmd, 1), getArgInt(cmd, 2));
				break;
			}
			case 'q': {
				weatherKind = getArgInt(cmd, 1);
				if (weatherKind > 0) {
					// One life loads the mg81/mg82 pair and any higher count loads the snow pair,
					// both with snowTimer reset to 30; zero or below keeps the current images.
					if (weatherKind == 1) {
						weatherImages = new Image[2];
						weatherImages[0] = resourceLoader.getImage("/mg81.i");
						weatherImages[1] = resourceLoader.getImage("/mg82.i");
						snowTimer = 30;
					} else {
						weatherImages = new Image[2];
						weatherImages[0] = resourceLoader.getImage("/snow1.i");
						weatherImages[1] = resourceLoader.getImage("/snow2.i");
						snowTimer = 30;
					}
				}
				break;
			}
			case 'f': {
				boolean enabled = getArgBool(cmd, 1);
				menuBtnX = getArgInt(cmd, 2);
				eventsLeft = getArgInt(cmd, 3);
				if (enabled) {
					enemyTurn = true;
				} else {
					enemyTurn = false;
				}
				break;
			}
			case 'j': {
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				getArgInt(cmd, 1);
				break;
			}
			case 'b': {
				int count = getArgInt(cmd, 1);
				if (count > 0) {
					storyImageNames = new String[count];
					storyImageTicks = new int[count];
					int offset = 0;
					// Pairs start at argument 2, so entry k reads its name from argument 2k+2 and
					// its value from 2k+3; "b2,a,5,b,7" gives a=5 and b=7.
					for (int k = 0; k < storyImageNames.length; k++) {
						storyImageNames[k] = getArgString(cmd, offset + 2);
						storyImageTicks[k] = getArgInt(cmd, offset + 3);
						offset += 2;
					}
				}
				break;
			}
			case 'n': {
				shakeFrames = getArgInt(cmd, 1);
				shakeFrame = 0;
				shaking = true;
				break;
			}
			case '`': {
				int count = getArgInt(cmd, 1);
				storyTexts = new String[count];
				storyCharCounts = new int[count];
				// Choice k comes from argument k+2 because argument 1 is the count; storyCharCounts
				// is only sized here.
				for (int k = 0; k < count; k++) {
					storyTexts[k] = getArgString(cmd, k + 2);
				}
				break;
			}
			case 'r':
				helpText = getArgString(cmd, 1);
				break;
			case '1': {
				showMessage(getArgString(cmd,1),getArgString(cmd,2),getArgInt(cmd,3));
				break;
			}
			case '|': {
				showMessage(getArgString(cmd,1));
				break;
			}
			case '7':
				// Appends a triplet at particleCount with no bound check, so more than 20 such
				// commands in a row overflow the arrays.
				particleKind[particleCount] = getArgInt(cmd, 1);
				particleX[particleCount] = getArgInt(cmd, 2);
				particleY[particleCount] = getArgInt(cmd, 3);
				particleCount++;
				break;
			case '{':
				particleKind[particleCount] = getArgInt(cmd, 1);
				particleX[particleCount] = getArgInt(cmd, 2);
				particleY[particleCount] = getArgInt(cmd, 3);
				System.out.println("______dieNum = " + particleCount);
				particleCount++;
				break;
			case 'z': {
				bonus = getArgInt(cmd, 1);
				break;
			}
			case 'e': {
				int count = getArgInt(cmd, 1);
				enemyTypes = new int[count];
				for (int k = 0; k < count; k++) {
					enemyTypes[k] = getArgInt(cmd, k + 2);
				}
				break;
			}
			case 'y': {
				armSprites[0] = null;
				enemyFrames[0] = null;
				faceFrames[0] = null;
				System.gc();
				isMenuOpen = false;
				break;
			}
			case 't': {
				int index = getArgInt(cmd, 1);
				// Script indices are relative to the enemy area of sprites, after the party slots.
				int slot = partyList.getSize() - 1 + index;
				((Monster)sprites.get(slot)).animState = (byte)parseDirection(getArgString(cmd, 2).toLowerCase());
				((Monster)sprites.get(slot)).roamSteps = getArgInt(cmd, 3);
				break;
			}
			case '9': {
				// A true condition jumps to the label; a false one with a label falls through to
				// the next line; a false one without a label skips ahead to the next "a" line.
				if (evalLogicExpr(getArgString(cmd, 1))) {
					jumpToLabel(getArgString(cmd, 2));
				} else if (getArgString(cmd, 2).length() > 0) {
				} else {
					// 条件不成立且未给出标签时，跳到下一个 "a" 行
					for (int pos = scriptPos; pos<scriptLines.getSize() && ((String)scriptLines.get(pos)).compareTo("a") != 0; pos++, scriptPos++) {
						;
					}
				}
				break;
			}
			case ':':
				jumpToLabel(getArgString(cmd, 1));
				break;
			case 's':
				animating = true;
				break;
			case 'H':
				loadScene(getArgString(cmd, 1));
				break;
			case 'D':
				loadBattle(getArgString(cmd, 1));
				break;
			case 'M':
				loadLevel(getArgString(cmd, 1));
				break;
			case '2': {
				changeState(getArgInt(cmd, 1));
				break;
			}

			case 'd':
				setUnitSelected(getArgInt(cmd, 1), getArgBool(cmd, 2));
				break;
			case '4': {
				int spriteIndex = getArgInt(cmd, 2);
				showText(getArgString(cmd, 1), spriteIndex);
				blankBackground = getArgBool(cmd, 3);
				break;
			}
			case '3': {
				// weatherMode only accepts 1 or 2; anything else, including a missing argument
				// parsed as 0, becomes 1.
				weatherOn = getArgBool(cmd, 3);
				weatherMode = getArgInt(cmd, 4);
				if (weatherMode <= 0 || weatherMode > 2) {
					weatherMode = 1;
				}
				loadStage(getArgString(cmd,1),getArgString(cmd,2));				
				break;
			}
			case 'U': {
				saveGame();
				break;
			}
			case 'N': {
				learnSkill((byte) getArgInt(cmd, 1), (byte) getArgInt(cmd, 2), getArgBool(cmd, 3));
				break;
			}
			case 'V': {
				restoreHp(getArgInt(cmd, 1));
				break;
			}
			case 'S':
				clearItem(getArgInt(cmd, 1), getArgInt(cmd, 2));
				break;
			case 'O': {
				addItem((byte) getArgInt(cmd, 1), getArgBool(cmd, 2));
				break;
			}
			case '>':
				player.setAnim(parseDirection(getArgString(cmd, 1).toLowerCase()));
				break;
			case 'I':
				finishLoad();
				break;
			case 'X':
				removeMonster(findIdByName(getArgString(cmd, 1)));
				break;
			case '@': {
				int index = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 2)) {
					index = partyList.getSize() - 1 + index;
				}
				removeMonster(index);
				break;
			}
			case 'C': {
				int index = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					index = partyList.getSize() - 1 + index;
				}
				getSpriteById(index).active = getArgBool(cmd, 2);
				break;
			}
			case '[': {
				String name = getArgString(cmd, 1);
				if (findVarIndex(name) == -1) {
					break;
				}
				// Stores a random value from 0 to n-1, where n is argument 2; names that are not
				// known variables are ignored.
				varValues[findVarIndex(name)] = Math.abs(random.nextInt() % getArgInt(cmd, 2));
				break;
			}
			case '8':
				String[] ops = {"+", "-", "*", "/", "%"}; // 计算符号
				// Assignment form after the command character, e.g. "8hp=hp+5": the name left of
				// '=' picks the target variable.
				String expr = cmd.substring(1, cmd.length());
				int varIndex = findVarIndex(getToken(expr, 1, "=").trim());
				int eqPos = expr.indexOf('=');
				int opPos = 0;
				int opIndex = -1;
				// Operators are tried in the order + - * / %, and the first one present anywhere
				// in the text wins.
				for (int k = 0; k < ops.length; k++) {
					opPos = expr.indexOf(ops[k]);
					if (opPos >= 0) {
						opIndex = k;
						break;
					}
				}
				if (opIndex >= 0) {
					String lhs = expr.substring(eqPos + 1, opPos).trim();
					String rhs = expr.substring(opPos + 1, expr.length()).trim();
					int pad1 = 0;
					int pad2 = 0;
					// An operand is read as a variable first and parsed as a literal only when
					// that gives 0, so with hp=10 the text "hp+5" yields 15.
					int leftValue = getVarValue(lhs);
					if (leftValue == 0) {
						leftValue = parseIntOrZero(lhs);
					}
					int rightValue = getVarValue(rhs);
					if (rightValue == 0) {
						rightValue = parseIntOrZero(rhs);
					}
					int result = 0;
					switch (opIndex) {
						case 0:
							result = leftValue + rightValue;
							break;
						case 1:
							result = leftValue - rightValue;
							break;
						case 2:
							result = leftValue * rightValue;
							break;
						case 3:
							if  (rightValue != 0) {
								result = leftValue / rightValue;
							} else {
								System.out.println("cmd error!");
							}
							break;
						case 4:
							if  (rightValue != 0) {
								result = leftValue % rightValue;
							} else {
								System.out.println("cmd error!");
							}
							break;
						default:
							break;
					}
					setFlag(varNames[varIndex], result);
					break;
				}
				// With no operator the right side is either copied from a named variable or parsed
				// as a literal, which becomes 0 if it is not a number.
				String value = expr.substring(eqPos + 1, expr.length()).trim();
				if (findVarIndex(value) >= 0) {
					setFlag(varNames[varIndex], getVarValue(value));
					break;
				}
				setFlag(varNames[varIndex], parseIntOrZero(value));
				break;
			case 'K': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).onDeath = getArgString(cmd, 2);
				break;
			}
			case 'T':
			case 'P':
			case '_':
			       break;
			case 'F':
				// Copies the pending enemyTurn flag into isQuit and clears it, so that flag is
				// consumed by one scroll.
				isQuit = enemyTurn;
				if (isQuit) {
					enemyTurn = false;
				}
				walkerId = 0;
				startWalk(parseDirection(getArgString(cmd, 1).toLowerCase()), getArgInt(cmd, 2));
				break;
			case 'Y':
				walkerId = findIdByName(getArgString(cmd, 1));
				startWalk(parseDirection(getArgString(cmd, 2).toLowerCase()), getArgInt(cmd, 3));
				break;
			case 'B': {
				walkerId = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 4)) {
					walkerId = partyList.getSize() - 1 + walkerId;
				}
				startWalk(parseDirection(getArgString(cmd, 2).toLowerCase()), getArgInt(cmd, 3));
				break;
			}
			case 'L': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).onActivate = getArgString(cmd, 2).trim();
				break;
			}
			case 'c': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).stepSize = getArgInt(cmd, 2);
				break;
			}
			case 'A': {
				int spriteIndex = getArgInt(cmd, 1);
				if (!getArgBool(cmd, 3)) {
					spriteIndex = partyList.getSize() - 1 + spriteIndex;
				}
				getSpriteById(spriteIndex).animState = (byte)parseDirection(getArgString(cmd, 2).toLowerCase());
				break;
			}
			case ';':
				gameMode = 5;
				// Moving scriptPos to the script's length makes tick's increment leave it past the
				// end, and mode 5 stops tick from running further lines.
				scriptPos = scriptLines.getSize();
				break;
			case '=':
				panView(getArgInt(cmd, 1), getArgInt(cmd, 2), getArgInt(cmd, 3));
				break;
			case 'E':
				handleEvent();
				break;
			case 'a':
				break;
			case '5':
				break;
			case '6': {
				descText = levelName;
				gameMode = 5;
				loadScript(imageLoader, getArgString(cmd, 1));
				scriptPos = -1;
				break;
			}
			case 'W': {
				int duration = getArgInt(cmd, 1);
				// A non-positive or missing duration falls back to 1000.
				if (duration <= 0) {
					duration = 1000;
				}
				showText("", duration);
				break;
			}
			case '?':
				setTile(getArgInt(cmd, 1), getArgInt(cmd, 2), getArgInt(cmd, 3), getArgInt(cmd, 4));
				renderBackBuffer();
				break;
			case '<': {
				spawnMonster(getArgInt(cmd, 1), parseDirection(getArgString(cmd, 2).toLowerCase()),
					getArgInt(cmd, 3), getArgInt(cmd, 4), getArgBool(cmd, 5),
					getArgBool(cmd, 6), getArgString(cmd, 7), getArgString(cmd, 8));
				break;
			}
			case '^': {
				setUnitSprite(getArgInt(cmd, 1), getArgString(cmd, 2), getArgInt(cmd, 3),
				getArgInt(cmd, 4), getArgInt(cmd, 5), getArgInt(cmd, 6),
				getArgInt(cmd, 7));
				break;
			}
			case 'i':
			case '\\':
			case '}':
			case 'm':
				break;
			default:
				System.out.println("CER");
				break;
		}
	}
	
	public int parseDirection(String dir) {
		// Maps "u", "d", "l", "r" to 3, 1, 2, 4; any other text, including "d", gives 1.
		int result = 1;
		if (dir.compareTo("u") == 0) {
			result = 3;
		} else if (dir.compareTo("d") == 0) {
			result = 1;
		} else if (dir.compareTo("l") == 0) {
			result = 2;
		} else if (dir.compareTo("r") == 0) {
			result = 4;
		}
		return result;
	}
	
	// 进行逻辑比较测试(<, =, >, !, ], [)
	public final boolean evalCondition(String cond) {
		String prefix = "";
		int found = 0;
		String[] ops = {"<", "=", ">", "!", "]", "["};
		int opIndex = 0;
		int opPos = 0;
		// Operators are tried in array order and the first found splits the text, so "a<=b" is
		// split at '<'; "]" tests >= and "[" tests <=.
		for (int k = 0; k < ops.length; k++) {
			opPos = cond.indexOf(ops[k]);
			if (opPos >= 0) {
				opIndex = k;
				break;
			}
		}
		// opPos keeps the index of the last lookup, so it is negative here only when none of the
		// operators occurs.
		if (opPos < 0) {
			return false;
		}
		int leftValue = getVarValue(cond.substring(0, opPos));
		String rightText = cond.substring(opPos + 1, cond.length());
		// 右部优先找变量，找不到则为立即数
		int rightValue = getVarValue(rightText);
		// A right side that names a variable holding 0 reads as the literal, which also parses to
		// 0 unless it is numeric, so the result agrees either way.
		if (getVarValue(rightText) == 0) {
			rightValue = parseIntOrZero(cond.substring(opPos + 1, cond.length()));
		}
		switch (opIndex) {
			case 0:
				return leftValue < rightValue;
			case 1:
				return leftValue == rightValue;
			case 2:
				return leftValue > rightValue;
			case 3:
				return leftValue != rightValue;
			case 4:
				return leftValue >= rightValue;
			case 5:
				return leftValue <= rightValue;
			default:
				return true;
		}
	}
	
	// 逻辑表达式计算
	public final boolean evalLogicExpr(String expr) {
		int andPos = expr.indexOf("&&");
		int orPos = expr.indexOf("||");
		String left = "";
		String right = "";
		// Only one && or || is supported; && takes precedence when both occur, and a separator at
		// position 0 is ignored.
		if (andPos > 0 || orPos > 0) {
			int sepPos = andPos > 0 ? andPos : orPos;
			// The left part ends at the separator; e.g. "a=1 && b=2" gives "a=1" and "b=2".
			left = expr.substring(0, sepPos).trim();
			right = expr.substring(sepPos + 2, expr.length()).trim();
		}
		if (andPos > 0) {
			return evalCondition(left) && evalCondition(right);
		}
		if (orPos > 0) {
			return evalCondition(left) || evalCondition(right);
		}
		return evalCondition(expr);
	}
	
	// 跳转到指定的标签处
	public final void jumpToLabel(String label) {
		// Labels match case-insensitively with a trailing ':'; scriptPos is left on the label line,
		// which runs as a no-op before the next line.
		for (int i = 0; i < scriptLines.getSize(); i++) {
			String name = ((String)scriptLines.get(i)).toLowerCase();
			label = label.toLowerCase();
			if (name.compareTo(label + ":") == 0) {
				scriptPos = i;
				break;
			}
		}
	}
	
	// 通过变量名找到相应下标
	public final int findVarIndex(String name) {
		// Names are compared case-insensitively against the first varCount entries of varNames;
		// -1 means no such variable.
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
				return i;
			}
		}
		return -1;
	}
	
	// 通过变量名找到相应数值
	public final int getVarValue(String name) {
		// An unknown name returns 0, the same as a variable whose value is 0, so callers fall back
		// to literal parsing in both cases.
		for (int i = 0; i < varCount; i++) {
			if (varNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
				return varValues[i];
			}
		}
		return 0;
	}
	
	// 解析字符串参数:从第两个参数开始是有效字符
	public final String getArgString(String cmd, int index) {
		try {
			// Drops the command character and appends a trailing ',' so the last argument is
			// closed like the rest; "0 3,4" becomes "3,4," and index 2 yields "4".
			String token = new String(cmd.substring(1, cmd.length()).trim());
			if (token.length() <= 0) {
				return null;
			}
			return getToken(new StringBuffer().append(token).append(",").toString(), index, ",");
		} catch (Exception ex) {
			return null;
		}
	}
	
	// 解析布尔参数
	public final  boolean getArgBool(String cmd, int index) {
		try {
			// Only a case-insensitive "true" is true; missing arguments raise an exception that is
			// caught and read as false.
			if (getArgString(cmd, index).toLowerCase().compareTo("true") != 0) {
				return false;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	
	// 解析整型参数，如果参数是已定义变量名，则返回其值，否则为常量值
	public final int getArgInt(String cmd, int index) {
		try {
			// A token naming a variable yields its value; otherwise it is parsed, with missing or
			// non-numeric text giving 0.
			String token = getArgString(cmd, index).trim();
			if (findVarIndex(token) >= 0) {
				return getVarValue(token);
			}
			return parseIntOrZero(token);
		} catch (Exception ex) {
			return 0;
		}
	}
	
	// 解析单条脚本
	/**
	 * 命令分解
	 */
	public final void tick() {
		// 3: 脚本执行中
		if (gameMode == 3) {
			// One line per call: execution happens before the increment, so jumps that set
			// scriptPos land on the line after their target.
			if (scriptPos < scriptLines.getSize()) {
				executeCommand((String) scriptLines.get(scriptPos));
				scriptPos++;
			} else {
				// 脚本执行完毕
				gameMode = 5;
				// Clears the script and frame counter once every line has run and returns the
				// engine to mode 5.
				scriptLines.reset();
				scriptStart = 0;
				System.gc();
			}
		}
	}

	public void setGameState(int state) {
		gameMode = state;
	}

	// 找出第n个sep出来的参数的内容
	public static String getToken(String text, int n, String sep) {
		// Tokens are numbered from 1; getToken("a,b,c", 2, ",") spans from index 2 to 3 and
		// returns "b".
		int start = findTokenStart(text, n, sep);
		int end = findTokenEnd(text, n, sep);
		return new String(text.substring(start, end));
	}

	public static int findTokenStart(String text, int n, String sep) {
		// Returns the index just after the (n-1)th separator, or -1 when the text has fewer
		// separators, which makes the substring in getToken throw.
		if (n == 1) {
			return 0;
		}
		int pos = 0;
		int count = 1;
		do {
			int found = text.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return -1;
			}
			pos = found + sep.length();
		} while (count != n);
		return pos;
	}
	
	public static int findTokenEnd(String text, int n, String sep) {
		int count = 0;
		int pos = 0;
		// Returns the index of the nth separator, or the text's length when there are fewer than n
		// separators.
		while (true) {
			int found = text.indexOf(sep, pos);
			count++;
			if (found == -1) {
				return text.length();
			}
			if (count == n) {
				return found;
			}
			pos = found + sep.length();
		}
	}
	
	public static int parseIntOrZero(String text) {
		try {
			// Any text that Integer.valueOf rejects, or a null, yields 0, so callers cannot tell a
			// literal 0 from a bad value.
			return Integer.valueOf(text);
		} catch (Exception ex) {
			return 0;
		}
	}
	
	// 将UTF-8字节解码为字符串（跳过第一个字符）
	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		// Each byte yields at most one char, so doubling the length leaves room for every decoded
		// character.
		char[] chars = new char[length * 2];
		int src = 0;
		int dst = 0;
		while (src < length) {
			try {
				char c;
				// A lead byte with the top bit set starts a multi-byte sequence: with 0x20 set it
				// takes three bytes, otherwise two; e.g. 0xC3 0xA9 gives (3 << 6) + 0x29 = 0xE9.
				if ((bytes[src + offset] & 0x80) != 0) {
					if ((bytes[src + offset] & 0x20) != 0) {
						c = (char) ((char) ((char) ((bytes[src + offset] & 0xf) << 12) + ((char) (bytes[src + 1 + offset] & 0x3f) << 6)) + (bytes[src + 2 + offset] & 0x3f));
						src += 3;
					} else {
						c = (char) ((char) ((bytes[src + offset] & 0x1f) << 6) + (bytes[src + 1 + offset] & 0x3f));
						src += 2;
					}
				} else {
					c = (char) bytes[src + offset];
					src++;
				}
				chars[dst++] = c;
			} catch (Exception ignored) {
				// a sequence cut off by the end of the data ends the text
				break;
			}
		}
		// The first character (the byte order mark) is dropped.
		return new String(chars, 1, dst - 1);
	}
	
	// 按大端序读取int
	public static int readInt(byte[] bytes) {
		// The first byte is the most significant; bytes 0, 0, 1, 2 give 258, and masking each with
		// 0xff stops sign extension of negative bytes.
		return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
	}


/*
 * Holds the shared game state behind menus, player, unit selection and save data, and builds the
 * on-screen menus that drive each game state. Unit sprites live in the sprites pool, and members
 * joined to the party are also kept in partyList. Turn order is a queue of hero indexes in
 * heroQueue, drained by dequeueUnit. The player position feeds a 16-entry history in
 * trail: placePlayer resets it and pushPositionHistory shifts it. Map cells are read from
 * three static byte tables, each with its own row stride. Persistent data goes through the MIDP
 * RecordStore.
 */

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
         argbColor = alpha * 0x1000000 + red * 0x10000 + green * 0x100 + blue;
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
    public static int readItem(int row, int column) {
        // Rows are itemColumns cells wide and one cell is added to the index, so the first two bytes
        // are never addressed; with row 1, column 2 the index is (10 + 2 + 1) * 2 = 26. The high byte is
        // sign-extended, so bytes 0x01, 0xF4 give 500 and a high byte of 0xFF gives a negative
        // value.
        int index = (row * itemColumns) * bytesPerCell + column * bytesPerCell + bytesPerCell;
        return (itemTable[index] << 8) | (itemTable[index+1] & 0xff);
    }

    /**
     * Same layout as readItem, but rows in skillTable are skillColumns (6) cells wide.
     */
    public static int readSkill(int row, int column) {
        int index = (row * skillColumns) * bytesPerCell + column * bytesPerCell + bytesPerCell;
        return (skillTable[index] << 8) | (skillTable[index+1] & 0xff);
    }

    /**
     * Same layout again, with rows in spriteTable spriteColumns (18) cells wide.
     */
    public static int readSprite(int row, int column) {
        int index = (row * spriteColumns) * bytesPerCell + column * bytesPerCell + bytesPerCell;
        return (spriteTable[index] << 8) | (spriteTable[index+1] & 0xff);
    }

    /**
     * With merged set, the command row of the hero at the front of the queue decides the scope: if
     * the selected command maps to spell index 1, every hero's icon is cleared, otherwise only the
     * current one. Without it, autoTarget chooses between all active heroes and the current one.
     */
    public void clearSelectionFlags(boolean merged) {
        int i;
        if (merged) {
            if (heroSkills[heroes[heroQueue[0]].resId][skillList.getSelectedIndex()] == 1) {
                for (i = 0; i < heroes.length; i++) {
                    heroes[i].showIcon = false;
                }
            } else {
                heroes[currentIndex].showIcon = false;
            }
        } else {
            if (autoTarget) {
                for (i = 0; i < enemies.length; i++) {
                    enemies[i].showIcon = false;
                }
            } else {
                enemies[currentIndex].showIcon = false;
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
                    if (!enemies[nextIndex].selected) {
                        enemies[nextIndex].showIcon = true;
                        currentIndex = nextIndex;
                        searching = false;
                    } else {
                        nextIndex++;
                        if (nextIndex > enemies.length - 1) {
                            nextIndex = 0;
                        }
                    }
                }

                commandMenu.highlightEnabled = false;
                commandMenu.activate();
            }
            this.busy = false;
    }

    public void placePlayer() {
        // Converts tile coordinates to pixels; targetTileX 3 with tileWidth 16 puts the player at
        // x 48.
        int x = targetTileX * tileWidth;
        int y = targetTileY * tileHeight;

        // Every trail entry is set to the same spot, so followers drawn from the history start
        // stacked on the player instead of trailing from an old position.
        for (int i = 0; i < 16; i++) {
            this.trail[i][0] = x;
            this.trail[i][1] = y;
            this.trail[i][2] = facing;
        }
        player.posX = x;
        player.posY = y;

        repaint();
    }

    public void showMessage(String message) {
        // setGameState runs first and gameState is then overwritten directly with 76, so the last
        // assignment is the state that stays.
        this.setGameState(4);
        textBoxLines = wrapText(message, this.screenWidth - 20);
        this.questionBox = new ItemGrid((String)null, textBoxLines, 0, 0, 1, 1, 20);
        this.questionBox.centerVertically();
        this.questionBox.centerHorizontally();
        this.questionBox.cellWidth = 115;
        this.questionBox.activate();
        this.questionBox.highlightEnabled = false;
        // Places the two-choice row centered horizontally and 32 pixels below the vertical center;
        // with a 240-wide screen and content 115 wide, x is 62.
        this.yesNoMenu = new ItemGrid((String)null, yesNoLabels, (this.screenWidth - this.questionBox.getContentWidth()) / 2, (this.screenHeight - this.questionBox.getContentHeight()) / 2 + 32, 2, 1, 20);
        this.yesNoMenu.cellWidth = 115;
        this.yesNoMenu.activate();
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
     * queue left. With [4, 1, -1] and heroQueueEnd 1 the result is [1, -1, -1] and heroQueueEnd 0.
     */
    public void dequeueUnit() {
        heroes[heroQueue[0]].showIcon = false;
        this.dirtyRows[heroes[heroQueue[0]].resId] = true;
        chargeProgress[heroes[heroQueue[0]].resId] = 0;
        for (int i = 0; i < heroQueueEnd; i++) {
            heroQueue[i] = heroQueue[i + 1];
        }
        heroQueue[heroQueueEnd] = -1;
        heroQueueEnd--;

    }

    public String[] getSkillNames(int idx, int source) {
        int resIndex = 0;
        String[] commands = null;
        // Source 0 takes the unit from partyList, and any other value indexes heroes directly.
        if (source == 0) {
            resIndex = ((Monster) partyList.get(idx)).resId;
        } else {
            resIndex = heroes[idx].resId;
        }
        byte count = this.lastSkillSlots[resIndex];


        if (count >= 0) {
            commands = new String[count + 1];
            for (int i = 0; i < count + 1; i++) {
                commands[i] = spellNames[this.heroSkills[resIndex][i]];
            }
        }

        return commands;
    }

    public void openSkillList(int idx, int source) {
        String[] cmdNames = getSkillNames(idx, source);
        this.skillList = new ItemGrid((String)null, cmdNames, 20, this.screenHeight - 100, 4, 1, 74);
        this.skillList.activate();
        this.skillList.highlightEnabled = true;
        this.skillList.keepOpen = true;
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
        this.itemGrid = this.createMenu();
        this.itemGrid.originY = displayY;
        this.itemGrid.footerLines = wrapText(" ", this.screenWidth - 40);
        this.itemGrid.activate();
        this.itemGrid.wrapAround = true;
        // The previous state is stored in savedState before switching to state 23.
        this.savedState = this.gameState;
        this.gameState = 23;
    }

    public void paintUnitInfo(Graphics g) {
        drawBorderedBox(g, displayX, displayY, this.screenWidth, screenHeight, true);
        this.itemGrid.paint(g);
        // A negative ownedItems entry marks an empty slot, so nothing is drawn beyond the menu for it.
        if (this.itemGrid.getSelectedIndex() >= 0 && ownedItems[this.itemGrid.getSelectedIndex()] >= 0) {
            g.drawString(itemNames[ownedItems[this.itemGrid.getSelectedIndex()]], displayX + 5, displayY + 5, Graphics.TOP | Graphics.LEFT);
            String[] lines = wrapText(itemDescs[ownedItems[this.itemGrid.getSelectedIndex()]], 100);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], displayX + 10, displayY + 80 + i * 20, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

    public void setUnitSelected(int companionId, boolean assigning) {
        int idx;
        int positionInPool;
        // Assigning looks the unit up in the sprite pool (source 1), while removing looks it up in
        // the party (source 0) and then in the pool again to clear its flags.
        if (assigning) {
            idx = this.findSpriteSlot(companionId, 1);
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
            if (companionId == 1) {
                this.setFlag("R1", 2);
            } else if (companionId == 2) {
                this.setFlag("R2", 2);
            }
        } else {
            idx = this.findSpriteSlot(companionId, 0);//从部队队列中
            if (idx < 0) {
                return;
            }
            partyList.remove(idx);
            positionInPool = this.findSpriteSlot(companionId, 1);
            ((Monster)sprites.get(positionInPool)).onPlayerSide = false;
            ((Monster)sprites.get(positionInPool)).active = false;
            if (companionId == 1) {
                this.setFlag("R1", 0);
            } else if (companionId == 2) {
                this.setFlag("R2", 0);
            }
        }

    }

    public void loadImage(String path, ResourceArchive loader) {
        backgroundImage = loader.getImage(path);
        storyShown = true;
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
        // The labels are copied into a new array, so the static systemMenuLabels array itself is not
        // handed to the menu.
        String[] items = new String[systemMenuLabels.length];
        for (int i = 0; i < systemMenuLabels.length; i++) {
            items[i] = systemMenuLabels[i];
        }


        String continueLabel = items[1];
        this.systemMenu = new ItemGrid((String)null, items, 0, 0, 5, 1, 88);
        this.systemMenu.centerVertically();
        this.systemMenu.centerHorizontally();
        // Without a save the second entry gets different text and is disabled; otherwise its
        // original text is put back.
        if (!this.hasSave) {
            this.systemMenu.labels[1] = "\u6ca1\u6709\u8bb0\u5f55";
            this.systemMenu.disabledIndex = 1;
        } else {
            this.systemMenu.labels[1] = continueLabel;
        }
        gameState = 18;
    }

    public void renderBackBuffer() {
        Graphics g = this.mapBuffer.getGraphics();
        g.setColor(this.colorBlack);
        g.fillRect(0, 0, this.mapBuffer.getWidth(), this.mapBuffer.getHeight());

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

    public ItemGrid createMenu(String[] title) {
        ItemGrid menu = new ItemGrid((String)null, title, 2, 20, title.length, 1, 112);
        menu.centerVertically();
        menu.centerHorizontally();
        menu.highlightEnabled = false;
        return menu;
    }

    public Image[] loadUnitImages() {
        int count = 0;
        // Compacts the types in use to the front of ownedItems: itemCounts {0, 3, 0, 1} gives ownedItems {1,
        // 3, -1, -1}. Each write lands at or before index i, so later -1 writes never hit the
        // compacted entries.
        for (int i = 0; i < itemCounts.length; i++) {
            ownedItems[i] = -1;
            if (itemCounts[i] > 0) {
                ownedItems[count] = (byte)i;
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
            // Starts at the first type in use, so the images come out in the same order as ownedItems.
            for (int i = ownedItems[0]; i < itemCounts.length; i++) {
                if (itemCounts[i] > 0) {
                    result[j] = this.armSprites[1][i];
                    j++;
                }
            }
        }

        // Null when no type has a positive count.
        return result;
    }

    public void pushPositionHistory() {
        // Shifts every entry back one slot, dropping the oldest, then stores the player's current
        // position and animState as the newest.
        for (int i = this.trail.length - 1; i > 0; i--) {
            this.trail[i][0] = this.trail[i - 1][0];
            this.trail[i][1] = this.trail[i - 1][1];
            this.trail[i][2] = this.trail[i - 1][2];
        }

        this.trail[0][0] = player.posX;
        this.trail[0][1] = player.posY;
        this.trail[0][2] = player.animState;
    }

    public boolean hasUnits() {
        boolean result = false;
        for (int i = 0; i < this.itemCounts.length; i++) {
            if (this.itemCounts[i] > 0) {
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

    // Sprites near the player wobble around their position along the circle tables
    public void drawUnitSprite(Graphics g, int i) {
        // Only sprites within 32 pixels of the player on both axes orbit; the others are drawn at
        // their base position.
        if (Math.abs(player.posX + player.offsetX - this.particleX[i]) < 32
                && Math.abs(player.posY + player.offsetY - this.particleY[i]) < 32) {
            // animStep goes back to 0 once it reaches 23 and advances by one for each orbiting
            // sprite drawn.
            if (this.animStep >= 23) {
                this.animStep = 0;
            }

            g.drawImage(this.spriteFrames[particleKind[i]][this.animPhase2],
                    this.particleX[i] + offsetX + this.cosTable[this.animStep] * particleMax / 1000,
                    this.particleY[i] + offsetY + this.sinTable[this.animStep] * particleMax / 1000,
                    Graphics.TOP | Graphics.LEFT);
            this.animStep++;
        } else {
            g.drawImage(this.spriteFrames[particleKind[i]][this.animPhase2],
                    this.particleX[i] + offsetX,
                    this.particleY[i] + offsetY,
                    Graphics.TOP | Graphics.LEFT);
        }

    }

    public void saveTipFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("SS", true);
            // An existing store has its record 1 overwritten; an empty one gets a new record with
            // the first byte zeroed.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, tipFlags, 0, tipFlags.length);
            } else {
                tipFlags[0] = 0;
                store.addRecord(tipFlags, 0, tipFlags.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {

        }
    }

    public void loadTipFlags() {
        try {
            RecordStore store = RecordStore.openRecordStore("SS", true);
            if (store.getNumRecords() > 0) {
                // tipFlags is replaced by the stored array; if an exception is thrown, the current
                // buffer stays as it is.
                tipFlags = store.getRecord(1);
            } else {
                tipFlags[0] = 0;
                store.addRecord(tipFlags, 0, tipFlags.length);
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
