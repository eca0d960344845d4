/*
 * Runs a tile-map game canvas and its turn-based battle: handleState settles each finished battle
 * step by applying damage or healing, taking beaten fighters out of the turn queues, rolling
 * rewards and finally tearing the battle down with resetBattle. Fighter data is shared through
 * arrays indexed by resId (currentHp, baseStats, chargeProgress) or by slot (heroes, activeHeroes,
 * enemyOrder, activeHeroIndex), and the counters heroCount and enemyCursor hold the last used
 * queue index, with -1 meaning empty. Chained steps go through setState: 54 and 59 lead on to 55,
 * and 58 and 52 (unless isDead) lead on to 53. drawScreen keeps backBuffer2 in step with the map
 * scroll by shifting it one tile and redrawing only the exposed row or column through drawTile,
 * and drawShaken blits it with the sub-tile offset and an optional jitter.
 */
package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCore extends GameCanvas implements Runnable {
    boolean running;
    int counter;
    Image backBuffer;
    int menuState2 = 0;
    public static String[] helpLines;
    boolean hasSaveData = false;
    byte[] buffer = new byte[1];
    /**
     * Two one-shot counters read when a battle ends. Slot 0 is bumped by the first battle that
     * ends with survivors, and slot 1 by the first later one where resId 0 is low; each bump calls
     * refresh once.
     */
    byte[] byteBuf2 = new byte[2];
    public boolean hasEvent;
    public int score;
    boolean dirty3;
    // the four colour components packed into one ARGB value
    public static int argbColor = GameCore.colorAlpha * 16777216 + GameCore.colorRed * 65536 + GameCore.colorGreen * 256
            + GameCore.colorBlue;
    static byte[] mapTilesHigh;
    static byte gameSpeed = 10;
    static final String[] mainMenu = {"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] menuItems2 = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final String[] yesNoLabels = {"\u662f", "\u5426"};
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
    static byte gameState;
    public static int statusValue;
    Image backBuffer2;
    Image frameImage;
    static ResourceArchive imageLoader;
    static byte cacheSize;
    /**
     * Parallel to cachedImages; only the first cacheSize entries are searched, and clearImageCache
     * empties an image slot without removing its name.
     */
    static String[] cacheNames = new String[GameCore.cacheCapacity];
    static Image[][] cachedImages = new Image[GameCore.cacheCapacity][1];
    static int colorBlack = 0;
    byte phase;
    static int battleState;
    boolean attackDone;
    boolean isSkilling;
    static boolean bossActive;
    boolean gameOver;
    static boolean hitLock;
    boolean isDead;
    boolean defeatedFlag;
    int bonusCounter;
    int damageDealt;
    int lastSkill;
    Image[] tileImages;
    static SlotTable partyList = new SlotTable(3);
    /**
     * Player side of the current battle; heroes[i].resId indexes currentHp, baseStats,
     * currentStats and chargeProgress, and selected marks a fighter that has fallen.
     */
    static Monster[] heroes;
    /**
     * Opposing side of the current battle: enemyOrder, enemyCounts, enemyCharge and currentIndex
     * index into it, its hp lives on each Monster, and its attack sum sets the experience reward.
     */
    static Monster[] activeHeroes;
    public static int offsetX;
    public static int offsetY;
    /**
     * mapCols and mapRows bound the cells drawTile will paint; maxTileY is the last screen row
     * index used by the row-by-row copies in drawScreen.
     */
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int maxTileY;
    static boolean dirLeft;
    static boolean dirRight;
    static boolean dirUp;
    static boolean dirDown;
    static boolean busy;
    int animPhase;
    boolean canFlee;
    int animOffset;
    static Image bgImage2;
    public static Random random = new Random();
    /**
     * Top-left map tile that backBuffer2 currently shows; drawScreen compares it with getTileX and
     * getTileY to pick which shift to make.
     */
    int lastScrollX;
    int lastScrollY;
    public static String[] itemNames;
    static int[] unitCounts;
    int[] currentStats = new int[3];
    int[] cursorH = new int[3];
    /**
     * Indexed by resId and kept between 0 and baseStats by handleState.
     */
    static int[] currentHp = new int[3];
    static int[] baseStats = new int[3];
    static int[] atkArr = new int[3];
    static int[] currentAmmo = new int[3];
    ItemGrid btnHelp;
    ItemGrid skillMenu;
    ItemGrid btnBack;
    ItemGrid actionMenu;
    ItemGrid btnSkill;
    /**
     * Turn queue of hero slots, with the head at 0 and the last entry at heroCount, padded with
     * -1; the head is the hero whose action step 53 settles.
     */
    public int[] activeHeroIndex;
    /**
     * Turn queue of activeHeroes slots, with the head at 0 and the last entry at enemyCursor; the
     * head is the attacker in step 55.
     */
    public int[] enemyOrder;
    /**
     * Slot 0 counts living heroes, their slots follow from index 1, then -1, e.g. {3,0,1,2,-1}.
     */
    public int[] aliveCounts;
    /**
     * Same layout as aliveCounts, for the activeHeroes side.
     */
    public int[] enemyCounts;
    public int heroCount = -1;
    public int enemyCursor = -1;
    public int currentIndex = -1;
    public int activeHero = -1;
    /**
     * Indexed by resId and zeroed once the hero has acted; enemyCharge is the same per enemy slot.
     */
    public static int[] chargeProgress;
    public int[] enemyCharge;
    public byte lastIndex = 0;
    public int flashColor;
    public boolean dirty = false;
    public int delayTimer = 0;
    public boolean hasMessage = true;
    /**
     * Reward text: slot 0 holds the loot line and the following slots hold experience lines.
     */
    public String[] levelNames;
    public String[] bonusNames;
    /**
     * drawShaken uses hpBarW as the limit and hpBarH as the frame counter of the shake.
     */
    public int hpBarW;
    public int hpBarH;
    boolean isHoldingKey;
    public boolean dirty2 = true;
    public int menuBtnW;
    public boolean attackAll;
    /**
     * One flag per heroes slot, set for living heroes after each hit so their rows are redrawn.
     */
    public boolean[] dirtyRows;
    public int hoverIndex = -1;
    boolean autoTarget = false;

    /**
     * Settles a finished battle step given by one of the ANI_FIGHT_ ids; battleState is cleared
     * first and animPhase restarts unless isDead holds.
     */
    public void handleState(int state) {
        battleState = -1;
        if (!isDead) {
            animPhase = 0;
        }

        switch (state) {
            case ANI_FIGHT_OVER_BGJ: //57:
            {
                hasSaveData = false;
                hasMessage = true;
                pauseGame();
                // Survivors mean the battle was won, so the sprite for animOffset is removed or
                // its script is loaded; otherwise hasSaveData marks a wiped party and later sends
                // the game to changeState(0).
                if (aliveCounts[0] > 0) {
                    // With a negative animOffset, or a sprite with no scriptName, the sprite is
                    // only removed.
                    if (animOffset < 0 || getSpriteById(animOffset).scriptName == null) {
                        showSelected();
                    } else {
                        loadScript(imageLoader, getSpriteById(animOffset).scriptName);
                    }
                    gameState = 11;
                } else {
                    hasSaveData = true;
                }
                // All battle arrays are nulled here, so aliveCounts and heroes can't be read past
                // this point; the checks below use only the resId-indexed statics.
                resetBattle();
                menuBtnW = 0;
                gameState = 11;
                busy = false;
                if (hasSaveData) {
                    changeState(0);
                    refresh();
                } else {
                    // The first surviving battle bumps byteBuf2[0]. After that, once only, resId 0
                    // below a third of baseStats (or atkArr below a third of currentAmmo) bumps
                    // byteBuf2[1]; e.g. 29 of 90 qualifies, since 90/3 is 30.
                    if (byteBuf2[0] == 0) {
                        byteBuf2[0]++;
                        refresh();
                    } else if ((currentHp[0] < (baseStats[0] / 3) || atkArr[0] < (currentAmmo[0] / 3)) && byteBuf2[1] == 0) {
                        byteBuf2[1]++;
                        refresh();
                    }

                }

                // saveGame runs after both outcomes.
                saveGame();
                break;
            }
            case ANI_FIGHT_FRIENDHIT_BGJ: //59:
            {
                gameOver = false;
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
                // The attacker is the head of enemyOrder; a negative magic is floored at 0.
                if (activeHeroes[enemyOrder[0]].magic < 0) {
                    activeHeroes[enemyOrder[0]].magic = 0;
                }
                hitLock = false;
                byte b = heroes[activeHero].resId;
                // bonusCounter is the damage of this hit; a result below 0 is clamped to 0 just
                // below.
                currentHp[b] -= bonusCounter;
                boolean bl2 = false;
                if (currentHp[b] <= 0) {
                    currentHp[b] = 0;
                    // selected marks the hero as fallen; busy brackets releaseRefs, which drops
                    // the menu grids.
                    heroes[activeHero].selected = true;
                    aliveCounts[0]--;
                    busy = true;
                    releaseRefs();
                    busy = false;
                    // With the last hero fallen, step 60 runs with aliveCounts[0] at 0, which
                    // takes its defeat branch, and the rest of this case is skipped.
                    if (aliveCounts[0] <= 0) {
                        aliveCounts[0] = 0;
                        handleState(ANI_FIGHT_WIN_BGJ);
                        return;
                    } else {
                        int b7 = -1;
                        // Remove the fallen hero from the turn queue if it is waiting there,
                        // shifting later entries left and padding the end with -1.
                        for (int i = 0; i <= heroCount; i++) {
                            if (activeHeroIndex[i] != this.activeHero) {
                                continue;
                            }

                            b7 = i;
                            break;
                        }
                        if (b7 >= 0) {
                            int b8 = b7;
                            while (b8 < heroCount) {
                                activeHeroIndex[b8] = activeHeroIndex[b8 + 1];
                                b8++;
                            }
                            activeHeroIndex[heroCount] = -1;
                            heroCount--;
                        }
                        int b2 = -1;
                        // Then remove it from the alive list; the count was already lowered, so
                        // the old entries end at aliveCounts[0] + 1. E.g. {3,0,1,2,-1} losing slot
                        // 1 becomes {2,0,2,-1,-1}.
                        for (int i = 1; i <= aliveCounts[0] + 1; i++) {
                            if (aliveCounts[i] != this.activeHero) {
                                continue;
                            }

                            b2 = i;
                            break;
                        }
                        if (b2 >= 0) {
                            for (int i = b2; i < aliveCounts[0] + 1; i++) {
                                aliveCounts[i] = aliveCounts[i + 1];
                            }

                        }
                        aliveCounts[aliveCounts[0] + 1] = -1;
                        bl2 = true;
                    }

                }
                // The attacking enemy has acted: its icon is hidden, its charge is zeroed and it
                // is popped from the head of enemyOrder.
                if ((currentHp[b] >= 0 || bl2)) {
                    activeHeroes[enemyOrder[0]].showIcon = false;
                    enemyCharge[enemyOrder[0]] = 0;
                    for (int i = 0; i < enemyCursor; i++) {
                        enemyOrder[i] = enemyOrder[i + 1];
                    }
                    enemyOrder[enemyCursor] = -1;
                    enemyCursor--;
                }


                for (int i = 0; i < heroes.length; i++) {
                    if (heroes[i].selected) {
                    } else {
                        dirtyRows[i] = true;
                    }
                }
                activeHero = -1;
                busy = false;
                break;
            }
            case ANI_FIGHT_BOSS_BGJ: //54:
            {
                bossActive = false;
                setState(ANI_FIGHT_BOSSHIT_BGJ);
                break;
            }
            case ANI_FIGHT_EMPTY_BGJ: //53:
            {
                System.out.println("ANI_FIGHT_EMPTY_BGJ");


                flashColor = -2013265920;
                isSkilling = false;
                defeatedFlag = false;
                if (isDead) {
                    isDead = false;
                }
                // b2 becomes nonzero only when this step kills an enemy; b3 keeps the target slot
                // before autoTarget can move currentIndex.
                int b2 = 0;
                Monster[] entitis = activeHeroes;
                int b3 = currentIndex;
                // Without attackAll, damageDealt hits activeHeroes[currentIndex] once, at the
                // first living entry. With autoTarget, every living enemy in turn becomes
                // currentIndex and is hit.
                if (!attackAll) {
                    for (int i = 0; i < this.activeHeroes.length; i++) {

                        if (activeHeroes[i].selected) {


                        } else {
                            if (autoTarget) {
                                this.currentIndex = i;
                            }
                            activeHeroes[currentIndex].hp -= damageDealt;
                            if ((activeHeroes[currentIndex].hp <= 0)) {
                                activeHeroes[currentIndex].selected = true;
                                // enemyCounts[0] counts living enemies; when it reaches 0, step 60
                                // runs and this case ends early.
                                enemyCounts[0]--;
                                if (enemyCounts[0] <= 0) {
                                    handleState(ANI_FIGHT_WIN_BGJ);
                                    return;
                                } else {
                                    int b7 = -1;
                                    // Same removal as for heroes in step 55: drop the slot from
                                    // enemyOrder, then from the enemyCounts list.
                                    for (int i2 = 0; i2 <= enemyCursor; i2++) {
                                        if (enemyOrder[i2] != currentIndex) {
                                            continue;
                                        }

                                        b7 = i2;
                                        break;
                                    }

                                    if (b7 >= 0) {
                                        int b8 = b7;
                                        while (b8 < enemyCursor) {
                                            enemyOrder[b8] = enemyOrder[b8 + 1];
                                            b8++;
                                        }
                                        enemyOrder[enemyCursor] = -1;
                                        enemyCursor--;
                                    }
                                    b2 = -1;
                                    for (int i2 = 1; i2 <= enemyCounts[0] + 1; i2++) {
                                        if (enemyCounts[i2] != currentIndex) {
                                            continue;
                                        }

                                        b2 = i2;
                                        break;
                                    }

                                    if (b2 >= 0) {
                                        int i2 = b2;
                                        while (i2 < enemyCounts[0] + 1) {
                                            enemyCounts[i2] = enemyCounts[i2 + 1];
                                            i2++;
                                        }

                                    }
                                    enemyCounts[enemyCounts[0] + 1] = -1;
                                    b2 = 1;
                                }


                            }
                            if (!(autoTarget)) {
                                break;
                            }

                        }
                    }
                } else {
                    // With attackAll, the amount heals the heroes instead, capped at baseStats;
                    // lastSkill 0 limits the heal to the hero at currentIndex. E.g. 70 + 50 with a
                    // cap of 100 gives 100.
                    entitis = heroes;
                    for (int i = 0; i < heroes.length; i++) {

                        if (heroes[i].selected) {

                        } else {
                            if (lastSkill == 0) {
                                i = currentIndex;
                            }
                            byte b4 = heroes[i].resId;
                            currentHp[b4] += damageDealt;
                            if (currentHp[b4] > baseStats[b4]) {
                                currentHp[b4] = baseStats[b4];
                            }
                            if (lastSkill == 0) {
                                break;
                            }
                        }
                    }


                }

                System.out.println("----ANI_FIGHT_EMPTY_BGJ----");
                // If the target lived or an enemy died, the acting hero at the head of
                // activeHeroIndex is popped and its chargeProgress is zeroed.
                if (entitis[b3].hp > 0 || b2 != 0) {
                    heroes[activeHeroIndex[0]].showIcon = false;
                    chargeProgress[heroes[activeHeroIndex[0]].resId] = 0;
                    for (int i = 0; i < heroCount; i++) {
                        activeHeroIndex[i] = activeHeroIndex[i + 1];
                    }
                    activeHeroIndex[heroCount] = -1;
                }
                heroCount--;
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
                if (aliveCounts[0] > 0) {


                    int b = 0;
                    for (int i = 0; i < activeHeroes.length; i++) {
                        b += activeHeroes[i].attack;
                    }

                    // Experience each hero gets is the enemy attack sum times 100 to 105 percent,
                    // split over activeHeroes.length - 1; e.g. attacks 10, 20 and 30 with a roll
                    // of 3 give 60*103/100 = 61, then 61/2 = 30.
                    int b2 = (b * ((100 + Math.abs(random.nextInt()) % 6))) / 100 / (activeHeroes.length - 1);

                    levelNames = new String[(partyList.getSize() + 1)];
                    // Roughly one battle in three pays gold, and the rest pay an item.
                    if (Math.abs(random.nextInt()) % 3 == 1) {
                        b = 0;
                        // b ends as the last hero's attack halved, raised to 6 when under 6, so
                        // the modulus b / 6 below is at least 1.
                        for (int i = 0; i < heroes.length; i++) {
                            b = heroes[i].attack / 2;
                        }
                        if (b / 6 <= 0) {
                            b = 6;
                        }
                        // Gold is b/3 plus 0 to b/6 - 1; e.g. b = 30 gives 10 to 14.
                        int b4 = (b / 3) + Math.abs(random.nextInt() % (b / 6));
                        addGold(b4, false);
                        levelNames[0] = new StringBuffer().append("\u5f97\u5230\u91d1\u5e01\uff1a").append(b4).toString();
                    } else {
                        // The item slot is drawn from 0 to unitCounts.length - 3, but two times in
                        // three it is replaced by one of 21 to 26.
                        int b5 = Math.abs(random.nextInt() % (unitCounts.length - 2));
                        if (Math.abs(random.nextInt() % 3) != 1) {
                            b5 = 21 + Math.abs(random.nextInt() % 6);
                        }
                        unitCounts[b5]++;
                        levelNames[0] = new StringBuffer().append("\u5f97\u5230\uff1a").append(itemNames[b5]).toString();
                    }
                    // After the loot line comes one experience line, or one per hero when there
                    // are several.
                    if (heroes.length == 1) {
                        levelNames[1] = new StringBuffer().append("\u7ecf\u9a8c\uff1a+").append(b2).toString();
                    } else {
                        for (int i = 0; i < heroes.length; i++) {
                            levelNames[i + 1] = new StringBuffer().append(heroes[i].name).append(" ").append("\u7ecf\u9a8c\uff1a").append("+").append(b2).toString();
                        }
                    }
                    // A hero's currentStats meeting getUpgradeCost triggers updateStepAnim; a rise
                    // in cursorH over the saved b8 adds a line that is later copied into
                    // bonusNames.
                    SlotTable list = new SlotTable(10);
                    for (int i = 0; i < heroes.length; i++) {
                        byte b7 = heroes[i].resId;
                        currentStats[b7] += b2;
                        int b8 = this.cursorH[b7];
                        if (currentStats[b7] >= getUpgradeCost(b7)) {
                            updateStepAnim(b7);
                        }
                        String s = "";
                        if (b8 < (this.cursorH[b7])) {
                            if (heroes.length > 1) {
                                s = new StringBuffer().append(heroes[i].name).append(" ").toString();
                            }
                            list.add(new StringBuffer().append(s).append("\u5347\u7ea7\u81f3\uff1a").append(this.cursorH[b7]).toString());
                        }
                    }


                    // delayTimer is 10, or 20 when level-up lines must be shown too.
                    delayTimer = 10;
                    if (list.getSize() > 0) {
                        bonusNames = new String[list.getSize()];
                        for (int i = 0; i < list.getSize(); i++) {
                            bonusNames[i] = (String) list.get(i);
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
                isDead = false;
                defeatedFlag = true;
                // Step 58 clears the head hero's effect and settles the skill as step 53, with
                // defeatedFlag set.
                heroes[activeHeroIndex[0]].clearEffect();
                setState(ANI_FIGHT_EMPTY_BGJ);
                break;
            }
            case ANI_FIGHT_NOMAL_ENEMY_BGJ:
                //52
            {
                attackDone = false;
                heroes[activeHeroIndex[0]].clearEffect();
                // While isDead holds, the chain stops here and step 53 isn't run.
                if (isDead) {

                } else {
                    setState(ANI_FIGHT_EMPTY_BGJ);
                }
                break;
            }

        }
    }

    /**
     * Drops four menu grids and asks the VM to collect; btnSkill stays set.
     */
    public void releaseRefs() {
        actionMenu = null;
        btnBack = null;
        btnHelp = null;
        skillMenu = null;


        System.gc();
    }

    /**
     * Linear search by exact name among the first cacheSize entries. On a hit the image slot is
     * nulled while the name and cacheSize stay, so the slot keeps its place.
     */
    public void clearImageCache(String path) {
        int b2 = -1;
        for (int i = 0; i < cacheSize; i++) {
            if (path.compareTo(cacheNames[i]) != 0) {
                continue;
            }
            b2 = i;
            break;
        }
        if (b2 != -1 && cachedImages[b2] != null) {
            cachedImages[b2] = null;
        }
    }

    /**
     * Frees the battle. Enemy images leave the cache first, which is why activeHeroes is read
     * before being nulled; queue indices go back to -1, and dirty2 forces a full redraw in
     * drawScreen.
     */
    public void resetBattle() {
        for (int i = 0; i < activeHeroes.length; i++) {
            clearImageCache(activeHeroes[i].imagePath);
        }
        flashColor = 0;
        dirty = false;
        phase = (byte) 0;
        dirty2 = true;
        btnSkill = null;
        skillMenu = null;
        actionMenu = null;
        bgImage2 = null;
        activeHeroIndex = null;
        enemyOrder = null;
        aliveCounts = null;
        enemyCounts = null;
        dirtyRows = null;
        bonusNames = null;
        hoverIndex = -1;
        heroCount = -1;
        enemyCursor = -1;
        currentIndex = -1;
        activeHero = -1;

        lastIndex = (byte) 0;
        activeHeroes = null;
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
            byte b2 = (((Monster) partyList.get(j)).resId);
            if (currentHp[b2] <= 0) {
                currentHp[b2] = 1;
            }
        }

    }

    public void showSelected() {
        removeMonster(animOffset);
    }

    /**
     * Sends the first held direction to onDirectionInput, checking left, then right, then up, then
     * down, as codes 3, 1, 2 and 4.
     */
    public void applyMenuChoice() {
        if (dirLeft) {
            onDirectionInput(3);
        } else if (dirRight) {
            onDirectionInput(1);
        } else if (dirUp) {
            onDirectionInput(2);
        } else if (dirDown) {
            onDirectionInput(4);
        }
    }

    /**
     * dirty2 forces one full renderBackBuffer; after that, only scroll changes touch backBuffer2.
     */
    public void drawScreen() {
        if (dirty2) {
            renderBackBuffer();
            dirty2 = false;
            return;

        } else {

            // b and b2 are the top-left map tile and b3 and b4 the visible column and row counts,
            // so b6 and b5 are the last visible column and row.
            int b = getTileX();
            int b2 = getTileY();
            int b3 = getLastCol();
            int b4 = getLastRow();
            if (lastScrollX != b || lastScrollY != b2) {
                int b5 = b2 + b4 - 1;
                int b6 = b + b3 - 1;
                Graphics g = backBuffer2.getGraphics();
                Graphics g2 = frameImage.getGraphics();
                g2.setColor(colorBlack);
                // Only one axis changed; every branch shifts by exactly one tile, and the four
                // branches after this one handle diagonal steps.
                if (lastScrollX == b || lastScrollY == b2) {
                    int b7 = b2 + b4 - 1;
                    int b8 = b + b3 - 1;
                    // View moved right: backBuffer2 is drawn onto itself one tile to the left and
                    // the new last column b8 is drawn; e.g. b = 5 and b3 = 10 draw column 14 at x
                    // = 9 * tileWidth.
                    if (lastScrollX < b) {
                        drawImageSafe(g, backBuffer2, -tileWidth, 0);

                        for (int i = b2; i < b2 + b4; i++) {
                            drawTile(g, b8, i, b, b2);
                        }
                        lastScrollX = b;
                    } else if (lastScrollX > b) {
                        // View moved left: each row from maxTileY up to 0 goes through frameImage,
                        // cleared to colorBlack, and back one tile to the right, then column b is
                        // drawn.
                        for (int i = maxTileY; i >= 0; i--) {

                            g2.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            drawImageSafe(g2, backBuffer2, 0, -(i * tileHeight));
                            drawImageSafe(g, frameImage, tileWidth, i * tileHeight);
                        }
                        for (int i = b2; i < b2 + b4; i++) {
                            drawTile(g, b, i, b, b2);
                        }

                        lastScrollX = b;
                    } else if (lastScrollY < b2) {
                        // View moved down: a self-copy one tile up, then the new bottom row b7 is
                        // drawn.
                        drawImageSafe(g, backBuffer2, 0, -tileHeight);

                        for (int i = b; i < b + b3; i++) {
                            drawTile(g, i, b7, b, b2);
                        }
                        lastScrollY = b2;
                    } else if (lastScrollY > b2) {
                        // View moved up: rows are copied one tile down starting at the bottom, so
                        // row i + 1 is overwritten only after it has been copied, then the top row
                        // b2 is drawn.
                        for (int i = maxTileY; i >= 0; i--) {
                            g2.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                            drawImageSafe(g2, backBuffer2, 0, -(i * tileHeight));
                            drawImageSafe(g, frameImage, 0, (i + 1) * tileHeight);
                        }

                        for (int i = b; i < b + b3; i++) {
                            drawTile(g, i, b2, b, b2);
                        }

                        lastScrollY = b2;
                    }


                } else if (lastScrollX > b && lastScrollY > b2) {
                    // Up and left: rows move down and right through frameImage, bottom first, then
                    // the first column and the first row are redrawn.
                    int b7 = maxTileY;
                    for (int i = b7 - 1; i >= 0; i--) {

                        g2.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                        drawImageSafe(g2, backBuffer2, 0, -i * tileHeight);
                        drawImageSafe(g, frameImage, tileWidth, (i + 1) * tileHeight);
                    }

                    for (int i = b2; i < b2 + b4; i++) {
                        drawTile(g, b, i, b, b2);
                    }
                    for (int i = b + 1; i < b + b3; i++) {
                        drawTile(g, i, b2, b, b2);
                    }
                } else if (lastScrollX < b && lastScrollY > b2) {
                    // Up and right: rows move down and left through frameImage, then the last
                    // column b6 and the first row are redrawn.
                    int b7 = maxTileY;
                    for (int i = b7 - 1; i >= 0; i--) {

                        g2.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
                        drawImageSafe(g2, backBuffer2, -tileWidth, -i * tileHeight);
                        drawImageSafe(g, frameImage, 0, (i + 1) * tileHeight);
                    }

                    for (int i = b2 + 1; i < b2 + b4; i++) {

                        drawTile(g, b6, i, b, b2);
                    }
                    for (int i = b; i < b + b3; i++) {
                        drawTile(g, i, b2, b, b2);
                    }

                } else if (lastScrollX > b && lastScrollY < b2) {
                    // Down and left: one self-copy by +tileWidth and -tileHeight, then column b
                    // and the last row b5 are drawn.
                    drawImageSafe(g, backBuffer2, tileWidth, -tileHeight);
                    for (int i = b2; i < b2 + b4; i++) {
                        drawTile(g, b, i, b, b2);
                    }

                    for (int i = b + 1; i < b + b3; i++) {
                        drawTile(g, i, b5, b, b2);
                    }
                } else if (lastScrollX < b && lastScrollY < b2) {

                    // Down and right: one self-copy by one tile up and left, then the last column
                    // b6 and the last row b5 are drawn.
                    drawImageSafe(g, backBuffer2, -tileWidth, -tileHeight);
                    for (int i = b2; i < b2 + b4; i++) {
                        drawTile(g, b6, i, b, b2);
                    }

                    for (int i = b; i < b + b3 - 1; i++) {

                        drawTile(g, i, b5, b, b2);
                    }
                }
                // Both remembered coordinates are updated whichever branch ran.
                lastScrollX = b;
                lastScrollY = b2;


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
        int ox = ((((int) offsetX + Math.abs(((int) offsetX / ((int) tileWidth)) * ((int) tileWidth)))));
        int oy = (((int) offsetY + Math.abs(((int) offsetY / ((int) tileHeight)) * ((int) tileHeight))));
        int x1 = 0;
        int y1 = 0;

        // While isHoldingKey holds and hpBarH is under hpBarW, each frame adds a jitter of -1, 0
        // or 1 per axis and counts hpBarH up, so the shake lasts hpBarW - hpBarH frames.
        if (isHoldingKey) {
            if (hpBarH < hpBarW) {
                x1 = random.nextInt() % 2;
                y1 = random.nextInt() % 2;
                hpBarH++;
            }
        }

        drawImageSafe(g, (backBuffer2), ((int) ox + x1), ((int) oy + y1));
    }
}
