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
package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 游戏核心逻辑：地图、战斗、菜单与脚本等
 */
public class GameCore extends GameCanvas implements Runnable {

    /**
     * Progress marker written by loadBattle, in the order 1, 2, 3, 4, 5, 7 and finally 6.
     */
    int counter;
    ItemGrid bank;
    byte[] buffer = new byte[1];
    String inputBuffer;
    public int[] actionCosts = new int[20];
    public int particleCount = 0;
    static Image[] frameImages;
    ParticleSystem imageCache;
    public boolean cacheEnabled;
    public int overlayMode = 1;
    public int score;
    boolean dirty3;
    public static int alpha = 255;
    public int frameCount2 = 0;
    static byte gameSpeed = 10;
    static final String[] menuItems2 = {"保存游戏", "继续上次", "游戏帮助", "返回主菜单"};
    static final String[] attackTexts = {"攻击", "魔法", "防御", "物品", "逃跑"};
    /**
     * Codes written here include 9 (scene), 11 (load finished), 12 (system message), 14 (text
     * box), 15 (fight requested) and 19 (battle); showText keeps the previous code in
     * previousGameState.
     */
    static byte gameState;
    Image backBuffer2;
    Image frameImage;
    Image[][] bodyFrames = new Image[3][1];
    Image[][] altBodyFrames = new Image[3][1];
    Image[][] faceFrames = new Image[3][1];
    int selection;
    static ResourceArchive resourceLoader;
    byte previousGameState;
    byte battleSelection;
    Image[] sceneImages;
    static Monster hero;
    /**
     * Every spawned Monster goes into sprites, which holds up to 30; friendly ones are also added
     * to partyMembers, which holds up to 3.
     */
    static SlotTable sprites = new SlotTable(30);
    static SlotTable partyMembers = new SlotTable(3);
    /**
     * During a battle, heroes holds the party sorted by partyIndex, and activeHeroes holds the
     * enemies that loadBattle creates with ids -1, -2 and so on.
     */
    static Monster[] heroes;
    static Monster[] activeHeroes;
    public static int x;
    public static int y;
    String[] itemSlots;
    byte[] map;
    int mapCols;
    int tileWidth;
    int tileHeight;
    static boolean busy;
    int animOffset;
    static Image hpImage;
    int animTick;
    String statusText = new String(" ");
    int spriteIdCounter;
    int savedX;
    int savedY;
    int checkpointX;
    int checkpointY;
    int checkpointAction;
    int checkpointFrame;
    byte checkpointDir;
    public static Random random = new Random();
    public static String[] itemNames;
    boolean scrolling;
    int gold;
    static int[] unitCounts;
    /**
     * Each per-member stat array has three entries, indexed by partyIndex (see restoreMp) rather
     * than by position in partyMembers.
     */
    int[] levels = new int[3];
    static int[] mp = new int[3];
    static int[] maxMp = new int[3];
    static int[] magicResist = new int[3];
    static int[] magicPower = new int[3];
    static int[] agility = new int[3];
    int[] defensePower = new int[3];
    int[] attackPower = new int[3];
    ItemGrid btnLoad;
    ItemGrid btnExit;
    ItemGrid btnSave;
    static String[] systemMessage;
    String messageTitle;
    int messageDuration;
    int messageTimer;
    int systemMessageTimer = 0;
    boolean messageClosed;
    int scrollDirection;
    int scrollStep;
    int scrollSteps;
    int scrollSpriteId;
    static String[] messageLines;
    int enemyTeam;
    int battleBg;
    int aiLevel;
    String infoText;
    private static int scriptLine;
    /**
     * Holds the trimmed, non-empty lines of the current script; it is reset by changeState, by
     * loadBattle and by each loadScript call.
     */
    private static SlotTable data;
    public static int gameMode;
    public static String scriptName;
    public int[] heroActions;
    public int[] enemyActions;
    public static int battleTick;
    public static int battleTurn;
    public static boolean battleReady = true;
    public int[] heroTurnOrder;
    public int[] enemyTurnOrder;
    public int[] enemyTypes;
    public static int[] chargeProgress;
    public int[] enemyProgress;
    public int targetTileX;
    public int targetTileY;
    public int heroDirection;
    public int battleBonus;
    public int flashColor;
    /**
     * Each party member's row stores skill indexes; learnSkill writes at commandCounts + 1, so
     * entry 0 of a row is never written here.
     */
    public byte[][] commandIndexes = new byte[3][5];
    public byte[] commandCounts = new byte[3];
    public int scriptStart;
    public boolean sceneDirty = true;
    public int lastEnemyIndex = 0;
    public boolean[] dirtyRows;
    public boolean hasCheckpoint;
    public boolean exiting;
    public static boolean isOppose;
    public static Sprite sprite;
    public static int item = 0;

    /**
     * 让主角从当前位置逐步走到指定格子（先横向再纵向）
     */
    public void walkHeroTo(int arg1, int arg2) {
        // Only rightward and downward moves are made; if the hero is already at or past the
        // target, that loop runs zero times.
        targetTileX = arg1;
        targetTileY = arg2;
        heroDirection = hero.direction;
        updateCamera();
        y = 0;
        x = 0;
        hero.set();
        // The step count depends only on the start position and hero.speed, for example posX 32,
        // tileWidth 16, arg1 4 and speed 8 give i = 32, 40, 48 and 56, which is four moves right.
        for (int i = hero.posX; i < (arg1 * tileWidth); i += hero.speed) {
            moveHero(2);
            pushPositionHistory();
        }
        for (int i = hero.posY; i < (arg2 * tileHeight); i += hero.speed) {
            moveHero(3);
            pushPositionHistory();
        }
    }
    public void showMessage(String arg1, String arg2, int arg3) {
        // The text is wrapped to the screen width minus 40, and the display timer restarts at
        // zero.
        systemMessageTimer = 0;
        messageTitle = arg1;
        systemMessage = wrapText(arg2, screenWidth - 40);
        gameState = 12;
        setGameState(4);
    }
    public void showText(String arg1, int arg2) {
        // The current state is kept so that the state shown before the text box can be returned to
        // once it closes.
        previousGameState = gameState;
        messageDuration = arg2;
        messageTimer = 0;
        messageClosed = false;
        messageLines = wrapText(arg1, screenWidth - 40);
        // The box is centred vertically at 17 px per line, minus 10. For example, 3 lines on a 320
        // px screen give (320 - 51) / 2 - 10 = 124.
        btnExit = new ItemGrid(null, messageLines, 8, ((screenHeight - (messageLines.length * 17)) / 2) - 10, messageLines.length, 1, screenWidth - 26);
        btnExit.transparentBg = false;
        gameState = 14;
        setGameState(4);
    }
    public void scrollTo(int arg1, int arg2) {
        scrollDirection = arg1;
        scrollStep = 0;
        // The speed is read from the sprite whose id is scrollSpriteId, but its direction is only
        // changed for a non-zero id.
        int step = getSpriteById(scrollSpriteId).speed;
        if (scrollSpriteId != 0) {
            getSpriteById(scrollSpriteId).direction = (byte) arg1;
        }
        // This counts steps per tile times the number of tiles, less one. For example, 2 tiles,
        // tileWidth 16 and speed 4 give 2 * 4 - 1 = 7.
        scrollSteps = arg2 * (tileWidth / step) - 1;
        scrolling = true;
        setGameState(4);
    }
    public void changeState(int arg1) {
        // Modes 0 and 1 tear the scene down and drop references to images, the map and the sprite
        // before System.gc, so that memory can be reclaimed; any other value goes to attack().
        if(arg1 == 0 || arg1 == 1) {
            statusText = " ";
            sceneImages = null;
            itemSlots = null;
            btnLoad = null;
            infoText = null;
            clearImageCache();
            map = null;
            sprite = null;
            backBuffer2 = null;
            frameImage = null;
            particleCount = 0;
            System.gc();
            if (data != null) {
                data.reset();
            }
            // A script position of -1 means no line is current.
            scriptLine = -1;
            item = 0;
            if (arg1 == 0) {
                exiting = false;
                loadMenuResources();
                return;
            }
            exiting = true;
            return;
        }
        attack();
    }
    public void addGold(int arg1, boolean arg2) {
        // A negative amount lowers the gold, and the message prints the amount exactly as it was
        // given.
        gold += arg1;
        if (arg2) {
            showText(new StringBuffer().append("得到：").append(String.valueOf(arg1)).append("金币").toString(), 800);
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
        monster.setBehavior(mapId);
        monster.visible = true;
        monster.friendly = isFriendly;
        monster.active = isActive;
        monster.activateScript = onActivate;
        monster.deathScript = onDeath;
        monster.posX = tileX * tileWidth;
        monster.posY = tileY * tileHeight;
        // While a checkpoint restore is pending, the new character must not cover any of the four
        // corners of the hero's hit box at the checkpoint position.
        if (hasCheckpoint && (monster.contains(checkpointX + hero.hitX, checkpointY + hero.hitY) || monster.contains(checkpointX + hero.hitX, checkpointY + hero.hitY + hero.hitHeight)
                || monster.contains(checkpointX + hero.hitX + hero.hitWidth, checkpointY + hero.hitY + hero.hitHeight) || monster.contains(checkpointX + hero.hitX + hero.hitWidth, checkpointY + hero.hitY))) {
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
        monster.setBehavior(mapId);
        sprites.add(monster);
        if (monster.friendly) {
            partyMembers.add(monster);
        }
        // State 4 covers the construction of the character and state 3 is set once it has been
        // added to the tables.
        setGameState(3);
        return monster;
    }
    public void startFight(int enemyTeam, int battleBg, int aiLevel) {
        // Only the parameters are stored here; code 15 leads to battle setup later in the state
        // machine.
        busy = true;
        this.enemyTeam = enemyTeam;
        this.battleBg = battleBg;
        this.aiLevel = aiLevel;
        gameState = 15;
        setGameState(4);
    }
    public void setTile(int arg1, int arg2, int arg3, int arg4) {
        // The map holds 4 bytes before the cells, then two layer bytes per cell. For example,
        // mapCols 20, column 3, row 2 and layer 1 give cell 43 and byte 43 * 2 + 1 + 4 = 91.
        int i = (arg3 * mapCols) + arg2;
        map[(i * 2) + arg1 + 4] = (byte) arg4;
    }
    public void clearItem(int arg1, int arg2) {
        // A negative result means no item slot belongs to that cell, so nothing is cleared.
        int v = indexOfTile((arg2 * mapCols) + arg1);
        if (v >= 0) {
            itemSlots[v] = null;
        }
    }
    /**
     * 初始化一场战斗：生成敌人（负数编号）、整理队伍顺序并重置战斗数据
     */
    public void loadBattle(String arg1) {
        counter = 1;
        gameState = 19;
        battleSelection = -1;
        isOppose = false;
        battleBonus = 0;
        setGameState(5);
        // Clearing the line table means a script must be loaded again after the battle.
        data.reset();
        battleReady = true;
        battleTick = 0;
        battleTurn = 0;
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
        int enemyIndex = 0;
        counter = 3;
        // When a character with id animOffset exists, the enemies come from enemyTypes in order
        // and number lastEnemyIndex + 1. For example, 1 gives ids -1 and -2 with enemyTypes[0] and
        // enemyTypes[1].
        if (getSpriteById(animOffset) != null) {
            int lastId = -1 * (lastEnemyIndex + 1);
            activeHeroes = new Monster[-1 * lastId];
            for (int id = -1; id >= lastId; id--) {
                activeHeroes[enemyIndex] = new Monster(enemyTypes[enemyIndex], id, levels[0], 2, random);
                enemyIndex++;
            }
        } else {
            // Random fights draw 1 to 3 enemies and turn 1 into 3, so they always have 2 or 3
            // enemies, each of a random type from enemyTypes.
            int lastId = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (lastId == -1) {
                lastId = -3;
            }
            activeHeroes = new Monster[-1 * lastId];
            for (int id = -1; id >= lastId; id--) {
                int typeIndex = Math.abs(random.nextInt() % enemyTypes.length);
                activeHeroes[enemyIndex] = new Monster(enemyTypes[typeIndex], id, levels[0], 2, random);
                enemyIndex++;
            }
        }
        counter = 4;
        int partySize = partyMembers.size();
        heroActions = new int[partySize];
        heroes = new Monster[partySize];
        enemyActions = new int[activeHeroes.length];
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
                if (slot == ((Monster) partyMembers.get(k)).partyIndex) {
                    found = k;
                    break;
                }
            }
            heroes[slot] = (Monster) partyMembers.get(found);
            heroActions[slot] = -1;
            heroes[slot].showIcon = false;
            heroes[slot].imagePath = new StringBuffer().append("/a").append(heroes[slot].partyIndex + 1).append(".i").toString();
        }
        enemyProgress = new int[activeHeroes.length];
        int j = 0;
        counter = 5;
        for (; j < activeHeroes.length; j++) {
            enemyActions[j] = -1;
            enemyProgress[j] = 0;
            activeHeroes[j].showIcon = false;
        }
        // Entry 0 of each turn-order array holds its length minus one, and the rest list the
        // indexes in order. For example, a party of 2 gives {2, 0, 1}.
        heroTurnOrder = new int[partySize + 1];
        for (int i = 0; i < heroTurnOrder.length; i++) {
            if (i == 0) {
                heroTurnOrder[i] = partySize;
            } else {
                heroTurnOrder[i] = i - 1;
            }
        }
        counter = 7;
        enemyTurnOrder = new int[activeHeroes.length + 1];
        for (int i = 0; i < enemyTurnOrder.length; i++) {
            if (i == 0) {
                enemyTurnOrder[i] = activeHeroes.length;
            } else {
                enemyTurnOrder[i] = i - 1;
            }
        }
        counter = 6;
        setState(-1);
    }
    public void createMenu(int arg0) {
        // Five command icons of 16x16 are laid out in one row 40 px above the bottom, in 25 px
        // cells, with arg0 preselected.
        btnSave = new ItemGrid(splitImage(resourceLoader.getImage("/fight.i"), 16, 16, -1), 0, screenHeight - 40, 1, 5);
        btnSave.labels = attackTexts;
        btnSave.cellWidth = 25;
        btnSave.cellHeight = 25;
        btnSave.showIcons = true;
        btnSave.selectedIndex = arg0;
        btnSave.animFrames = splitImage(resourceLoader.getImage("/tx2.i"), 16, 16, -1);
        btnSave.showFrame = true;
        btnSave.activate();
        btnSave.transparentBg = true;
        btnSave.focused = true;
    }
    public void removeMonster(int arg1) {
        // animOffset is cleared even when no character has that id; an unknown id is otherwise
        // ignored.
        animOffset = -1;
        int v = indexOfSpriteId(arg1);
        if (v < 0) {
            return;
        }
        sprites.remove(v);
    }
    public void restoreMp(int arg1) {
        // arg1 is a position in partyMembers and is mapped to the member's partyIndex before the
        // stat arrays are used.
        byte index = ((Monster) partyMembers.get(arg1)).partyIndex;
        mp[index] = maxMp[index];
    }
    public void learnSkill(byte arg1, byte arg2, boolean arg3) {
        int i2 = commandCounts[arg1] + 1;
        // Once a row is full, the skill is dropped without notice, but the message below is still
        // shown when arg3 is set.
        if (i2 < commandIndexes[arg1].length) {
            commandIndexes[arg1][i2] = arg2;
            byte[] bArr = commandCounts;
            bArr[arg1] = (byte) (bArr[arg1] + 1);
        }
        if (arg3) {
            showText(new StringBuffer().append("掌握：").append(magicNames[arg2]).toString(), 1000);
        }
    }
    public void addItem(int arg1, boolean arg2) {
        // An item index outside the range is ignored and shows no message.
        if (arg1 >= 0 && arg1 < unitCounts.length) {
            unitCounts[arg1]++;
            if (arg2) {
                showText(new StringBuffer().append("得到：").append(itemNames[arg1]).toString(), 1000);
            }
        }
    }
    public void applyBonus(int arg1, int arg2, int arg3, int arg4) {
        // The bonus applies only if the member's level is at least item attribute 4. arg4
        // multiplies each attribute, so a negative value takes the bonus away.
        if (arg2 >= 0 && arg2 < unitCounts.length && levels[arg1] >= getItemAttribute(arg2, 4)) {
            // Slots 0 and 3 both raise attack; slot 2 raises both defence and magic resistance.
            switch (arg3) { // 根据索引分派到对应的字段
                case 0:
                case 3:
                    attackPower[arg1] += getItemAttribute(arg2, 8) * arg4;
                    break;
                case 1:
                    maxMp[arg1] += getItemAttribute(arg2, 5) * arg4;
                    break;
                case 2:
                    defensePower[arg1] = (arg4 * getItemAttribute(arg2, 7)) + defensePower[arg1];
                    magicResist[arg1] += getItemAttribute(arg2, 6) * arg4;
                    break;
                case 4:
                    magicPower[arg1] = (getItemAttribute(arg2, 9) * arg4) + magicPower[arg1];
                    break;
                default:
                    break;
            }
        }
    }
    public void loadScene(String arg1) {
        gameState = 9;
        busy = false;
        if (hero != null) {
            hero.state = 7;
        }
        infoText = arg1;
        animTick = 0;
        int i = (random.nextInt() >>> 1) % 1;
        Image imgBody = resourceLoader.getImage(new StringBuffer().append("/r").append(i).append(".i").toString());
        Image faceImage = resourceLoader.getImage("/face.i");
        Image altBodyImage = resourceLoader.getImage(new StringBuffer().append("/r").append(i).append(".i").toString());
        // The face sheet is cut into 9 equal frames and each body sheet into 8, all at full
        // height.
        faceFrames[0] = splitImage(faceImage, faceImage.getWidth() / 9, faceImage.getHeight(), -1);
        bodyFrames[0] = splitImage(imgBody, imgBody.getWidth() / 8, imgBody.getHeight(), -1);
        altBodyFrames[0] = splitImage(altBodyImage, altBodyImage.getWidth() / 8, altBodyImage.getHeight(), -1);
        sceneDirty = true;
    }
    public void finishLoad() {
        // 读档后恢复存档点的镜头与主角状态
        if (hasCheckpoint) {
            hasCheckpoint = false;
            x = savedX;
            y = savedY;
            hero.posX = checkpointX;
            hero.posY = checkpointY;
            hero.action = checkpointAction;
            hero.actionFrame = checkpointFrame;
            hero.direction = checkpointDir;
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
        data = new SlotTable(90);
        for (int i = 0; i < scriptVars.length; i++) {
            scriptVars[i] = 0;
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
        scriptName = resourceId;
        // The added '\r' ensures the last line is ended and stored.
        String ss = new StringBuffer().append(archive.getString(resourceId)).append('\r').toString();
        int p2 = 0;
        int p1 = 0;
        scriptLine = 0;
        data.reset();
        for (int i5 = 0; i5 < ss.length(); i5++) {
            if (ss.charAt(i5) == '\r') {
                String line = new String(ss.substring(p1, i5).trim());
                // Each new substring starts at the previous '\r'; trim removes it, along with any
                // '\n' from CRLF line ends.
                p1 = i5;
                if (line.trim().length() > 0) {
                    // A match at index 0 leaves scriptStart at 0, so a later match can still
                    // replace it.
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && scriptStart == 0) {
                        scriptStart = data.size();
                    }
                    data.add(line);
                }
            }
        }
        // If no line qualifies, scriptStart points one past the last stored line.
        if (scriptStart == 0) {
            scriptStart = data.size();
        }
        gameMode = 3;
        return true;
    }
    private void setFlag(String var, int arg2) {
        // The index returned by the lookup is used directly to write the variable.
        int varIndex = findVarIndex(var);
        scriptVars[varIndex] = arg2;
    }
}
