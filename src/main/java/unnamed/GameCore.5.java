/*
 * Runs the battle and menu logic of the game canvas. onMenuEvent dispatches on which ItemGrid
 * fired and by the selected index, switching gameState and building or dropping grids. Equipment
 * slots live in ammoLevels as indexes into unitCounts; findFreeSlot and moveCursor cycle them, and
 * item use raises currentHp or atkArr. updateBattle is the per-tick loop: it fills hero and enemy
 * charge and queues ready units into activeHeroIndex and enemyOrder. setState starts an attack by
 * computing damage and projectile offsets, and updateBattle advances animPhase until handleState
 * finishes it. Per-unit stats are static arrays indexed by a unit's resId.
 */
package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameCore extends GameCanvas
  implements Runnable
{
  boolean isRunning;
  Image backBuffer;
  static final String[] menuLabels = { "排名", "复活" };

  ItemGrid listMenu;

  ItemGrid bank;

  public static String[] helpLines;
  // SMS billing number and payload
  private String defaultCode="10600000000";
  private String defaultData="SMS_PAYMENT_CODE_PLACEHOLDER";
  private String buildInfo = "";
  private String cachedInfo = "";

  static byte[] armData;
  byte[] buffer = new byte[1];
  byte menuState = 0;
  boolean canDraw = true;
  public int[] actionCosts = new int[20];

  static Image[] frameImages;
  public boolean cacheEnabled;

  public String[] helpLines2;
  boolean dirty3;
  public final int gap = 2;
  public static int colorRed2 = 0;
  public static int colorGreen = 0;
  public static int blue = 0;

  /**
   * Two layouts for the four equipment slots; row 1 is used when screenWidth exceeds 175 and row 0
   * otherwise.
   */
  static int[][] armPositions = { { 82, 61, 103, 83 }, { 107, 79, 135, 108 } };
  static int[][] armOffsets = { { 47, 70, 69, 92 }, { 60, 90, 90, 120 } };

  public static byte baseDamage = 36;
  static byte gameSpeed = 10;

  static final String[] menuItems2 = { "保存游戏", "继续上次", "游戏帮助", "返回主菜单" };
  static final String[] yesNoLabels = { "是", "否" };
  static byte gameState;
  static Image numberImage;
  static Image arrowImage;
  Image[] charImages = new Image[4];
  Image[][] armSprites = new Image[3][1];
  int frameCount;
  static ResourceArchive resourceLoader;
  byte cursorDir = 0;
  boolean confirmed = false;
  byte animStep2 = 0;
  byte cursorOffset ;
  byte returnState;
  static int battleState;
  boolean attackDone;
  boolean isSkilling;
  static boolean bossActive;
  boolean gameOver;
  static boolean hitLock;
  boolean isDead;
  int cameraX;
  int cameraY;
  /**
   * Filled by computeDamage. enemyTotalHp is the enemy's rolled attack and bonusCounter the damage
   * to a hero; cameraX is the hero's rolled power, bonusTimer the enemy's rolled defense, and
   * damageDealt the damage to an enemy.
   */
  int enemyTotalHp;
  int bonusTimer;
  int bonusCounter;
  int damageDealt;
  int lastSkill;
  static Monster camera;
  static SlotTable partyList = new SlotTable(3);
  static Monster[] heroes;
  static Monster[] activeHeroes;
  static boolean dirLeft;
  static boolean dirRight;
  static boolean dirUp;
  static boolean dirDown;
  static boolean dirFire;
  int animPhase;
  boolean canFlee;
  int animOffset;
  boolean hasSave;
  public static Random random = new Random();
  public int activeIndex = 0;
  /**
   * Indexed [resId][slot]; each entry is an index into unitCounts, and -1 or unitCounts.length
   * mean the slot is empty.
   */
  static byte[][] ammoLevels = new byte[3][5];
  static byte[] flags;
  static int[] unitCounts;
  byte columnA = 1;
  byte columnB = 2;
  static int[] currentHp = new int[3];
  static int[] baseStats = new int[3];
  static int[] atkArr = new int[3];
  static int[] currentAmmo = new int[3];
  static int[] heroMaxHp = new int[3];
  int[] bonusStats = new int[3];
  int[] bulletSpeed = new int[3];

  ItemGrid btnCancel;

  ItemGrid btnHelp;

  ItemGrid battleMenu;

  ItemGrid btnLoad;

  ItemGrid skillMenu;

  ItemGrid btnOption;

  ItemGrid btnSound;

  ItemGrid btnBack;

  ItemGrid actionMenu;

  ItemGrid backPanel;

  ItemGrid btnSkill;

  ItemGrid btnItem;

  public static int gameMode;
  /**
   * Queue of hero indexes whose charge is full; heroCount is the last filled position, and -1
   * means the queue is empty.
   */
  public int[] activeHeroIndex;
  /**
   * Queue of enemy indexes ready to act, filled through enemyCursor in the same way as
   * activeHeroIndex.
   */
  public int[] enemyOrder;
  public static int dialogX;

  public static int dialogY;

  /**
   * Acts as the turn-side switch in updateBattle: true lets heroes open the fight menu, and false
   * lets enemies attack.
   */
  public static boolean isDebug = true;

  /**
   * Element 0 is the number of living heroes and elements 1..n are their indexes, so a random pick
   * uses 1 + roll mod n.
   */
  public int[] aliveCounts;
  public int[] enemyCounts;
  public int heroCount = -1;

  public int enemyCursor = -1;

  public int currentIndex = -1;
  public int activeHero = -1;
  public static int[] chargeProgress;
  public int[] enemyCharge;
  /**
   * Screen offsets for positions 0..2 in a row, indexed by a unit's position; setState takes the
   * projectile start and travel from them.
   */
  public final int[] columnOffsetX = { 24, 0, -24 };
  public final int[] columnOffsetY = { -12, 0, 12 };
  public int bulletCount;
  public int bulletIndex;
  public int enemyCount;
  public int enemyIndex;  
  public boolean dirty = false;

  public String helpText = "";

  public boolean isDigitMode;

  public static byte[] flagBuffer = new byte[2];

  public boolean attackAll;

  public boolean[] dirtyRows;
  public int hoverIndex = -1;
  boolean autoTarget = false;

  public void keyReleased(int paramInt)
  {
    // Any key release clears every direction flag at once, not just the flag of the key that was
    // let go.
    dirDown = (dirUp = dirRight = dirLeft = dirFire = false);
    if (gameState == 75)
      isDigitMode = false;
  }

  public void pauseGame()
  {

  }

  private void attack()
  {
    // The battle is reset before the sprite is synced to the camera's animState, so the sync sees
    // the post-reset sprite.
    resetBattle();
    if (getSpriteById(animOffset).active)
    {
	  // When the animation already matches, only the direction is updated, so the current
	  // animation is not restarted.
	  if (getSpriteById(animOffset).animState == camera.animState)
	    getSpriteById(animOffset).setDirection(camera.animState);
	  else
	    getSpriteById(animOffset).setAnim(camera.animState);
    }
    // Mode 5 with state 11 is the same pair that btnItem choice 1 sets to leave the battle screen.
    gameMode = 5;
    gameState = 11;
  }

  public Monster getUnit(int paramInt)
  {
    return (Monster)partyList.get(paramInt);
  }

  private void setUnitImages(int paramInt)
  {
    byte resId = getUnit(paramInt).resId; 
    // An icon is taken only for an index in [0, unitCounts.length). Both empty markers blank the
    // slot. armSprites[2] must already be loaded, which happens in battleMenu choice 0.
    for (int i = 0; i < 4; i++)
      if ((ammoLevels[resId][i] >= 0) && (ammoLevels[resId][i] < unitCounts.length))
      {
        btnSound.icons[i] = armSprites[2][ammoLevels[resId][i]];
      }
      else
      {
        btnSound.icons[i] = null;
      }
  }

  /**
   * Searches items from paramInt3 toward the exclusive bound paramInt4 in steps of paramInt5. It
   * takes the first item that is in stock, fits slot paramInt1 and belongs to owner paramInt2 or
   * to any owner (9). It stores that item in ammoLevels and returns true. On no match it returns
   * false and leaves ammoLevels untouched.
   */
  private boolean findFreeSlot(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    if (paramInt3 < -1) {
      paramInt3 = -1;
    }
    if (paramInt4 > unitCounts.length) {
      paramInt4 = unitCounts.length;
    }
    int i = 1; 
    // The direction comes from the bounds: a start above the end scans downward.
    if (paramInt3 > paramInt4) {
      i = -1;
    }
    int j;
    if (i > 0) {
      for (j = paramInt3; j < paramInt4; j += paramInt5)
        if ((unitCounts[j] > 0) && 
          (readMapLow(j, columnA) == paramInt1) && ((
          (readMapLow(j, columnB) == paramInt2) || (
          (readMapLow(j, columnB) == 9)))))
        {
          // Counts how many of the three owners already hold item j in this slot. With
          // unitCounts[j] = 1 and one holder, 1 < 1 fails and the search moves on.
          int i1 = 0; 
          for (int i2 = 0; i2 < 3; i2++) {
            if (ammoLevels[i2][paramInt1] == j) {
              i1++;
            }
          }

          if (i1 < unitCounts[j])
          {
            ammoLevels[paramInt2][paramInt1] = (byte)j;
            return true;
          }
        }
    }
    else if (i < 0) {
      for (j = paramInt3; j > paramInt4; j -= paramInt5)
        if ((unitCounts[j] > 0) && 
          (readMapLow(j, columnA) == paramInt1) && ((
          (readMapLow(j, columnB) == paramInt2) || (
          (readMapLow(j, columnB) == 9)))))
        {
          int i1 = 0; 
          for (int i2 = 0; i2 < 3; i2++) {
            if (ammoLevels[i2][paramInt1] == j) {
              i1++;
            }
          }

          if (i1 < unitCounts[j])
          {
            ammoLevels[paramInt2][paramInt1] = (byte)j;
            return true;
          }
        }
    }
    return false;
  }

  private void moveCursor(int paramInt)
  {
    // The slot to change is the cursor position in the equipment grid, and the unit is
    // activeIndex.
    int i = btnSound.getSelectedIndex();

    byte resId = getUnit(activeIndex).resId;
    byte b = ammoLevels[resId][i];
    applyBonus(resId, b, i, -1);
    if (paramInt > 0)
    {
      // Stepping forward from the end marker restarts the scan at index 0 by setting the slot to
      // -1 first.
      if (ammoLevels[resId][i] == unitCounts.length) {
        ammoLevels[resId][i] = -1;
      }
      findFreeSlot(i, resId, ammoLevels[resId][i] + 1, unitCounts.length, 1);
    }
    else {
      // Stepping back from -1 restarts the scan at the last item by setting the slot to
      // unitCounts.length first.
      if (ammoLevels[resId][i] == -1) {
        ammoLevels[resId][i] = (byte)unitCounts.length;
      }
      findFreeSlot(i, resId, ammoLevels[resId][i] - 1, -1, 1);
    }

    // When nothing new was found, the slot moves to the empty marker in the direction of travel,
    // so the next press wraps around. For example, forward past the last usable item leaves -1.
    if (b == ammoLevels[resId][i]) {
      if (paramInt > 0)
        ammoLevels[resId][i] = -1;
      else {
        ammoLevels[resId][i] = (byte)unitCounts.length;
      }
    }
    applyBonus(resId, ammoLevels[resId][i], i, 1);
  }

  public ItemGrid createMenu()
  {
    Image[] arrayOfImage = loadUnitImages();
    ItemGrid localItemGrid = new ItemGrid(arrayOfImage, 0, 0, 4, 1);
    localItemGrid.cellWidth = 25;
    localItemGrid.cellHeight = 25;
    // itemValues holds the same array object as unitCounts, so later count changes appear in the
    // grid without reassignment.
    localItemGrid.itemValues = unitCounts;
    localItemGrid.showFrame = false;
    return localItemGrid;
  }

  public void onMenuEvent(Object paramObject, int paramInt1, int paramInt2)
  {
    // Picks the branch by the identity of the grid that fired; paramInt2 is the selected index.
    if ((ItemGrid)paramObject == bank)
    {
      gameState = 42;
      confirmed = false;
      buildInfo = defaultCode;
      cachedInfo = defaultData;
      animStep2 = 0;
      cursorDir = 1;

    }
    else if ((ItemGrid)paramObject == listMenu);
    // A new if-chain starts here, so a bank event is also tested against the grids below.
    if ((ItemGrid)paramObject == btnOption)
    {
      if (paramInt2 == 0)
      {
        // Choice 0 restores the state saved in returnState, then reactivates the grid that belongs
        // to that state.
        gameState = returnState;
        canFlee = true;
        btnOption = null;
        System.gc();
        if (dirty)
        {
          if (btnSkill != null)
            btnSkill.activate();
        }
        else
        {
          if (gameState == 32)
          {
            if (currentIndex < 0)
              actionMenu.activate();
          }
          else if (gameState == 22)
            btnHelp.activate();
          else if (gameState == 23)
            btnBack.activate();
          else if ((gameState == 19) && 
            (skillMenu != null) && (currentIndex < 0)) {
            skillMenu.activate();
          }

        }

      }

    }
    else if ((ItemGrid)paramObject == battleMenu)
    {
      switch (paramInt2)
      {
      case 0:
        charImages[0] = resourceLoader.getImage("/role.i");
        // armSprites[0] holds 16x15 unit portraits and armSprites[2] holds 16x16 item icons.
        // armSprites[1] maps each party slot to its portrait through resId.
        armSprites[0] = splitImage(charImages[0], 16, 15, -1);
        armSprites[1] = new Image[partyList.getSize()];
        armSprites[2] = splitImage(resourceLoader.getImage("/arm.i"), 16, 16, -1);

        for (int i = 0; i < armSprites[1].length; i++) {
          armSprites[1][i] = armSprites[0][getUnit(i).resId];
        }
        charImages[1] = resourceLoader.getImage("/mo.i");
        charImages[2] = resourceLoader.getImage("/st.i");
        charImages[3] = resourceLoader.getImage("/p.i");
        arrowImage = resourceLoader.getImage("/ar.i");
        numberImage = resourceLoader.getImage("/num.i");
        Image[] arrayOfImage = new Image[4];
        btnSound = new ItemGrid(arrayOfImage, 0, 0, 4, 1);
        btnSound.setPositions(armPositions[(screenWidth > 175 ? 1 : 0)], armOffsets[(screenWidth > 175 ? 1 : 0)]);
        // The slot grid is activated and dismissed right away, so it starts inactive with its
        // positions set. setUnitImages(0) then shows the first unit's equipment.
        btnSound.activate();
        btnSound.dismiss();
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
        showText("没有任何技能", 1500);
        break;
      case 3:
        showText(helpText, 1000);
        break;
      case 4:
        cursorOffset = 16;
        showSaveMenu();
      }

    }
    else if ((ItemGrid)paramObject == btnLoad)
    {
      switch (paramInt2)
      {
      case 0:
        saveGame2();
        btnLoad = null;
        if (battleMenu != null)
          battleMenu = null;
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
        String[] arrayOfString = wrapText(helpTexts[0], screenWidth - 10);
        backPanel = new ItemGrid(null, arrayOfString, 12, 5, screenHeight / 25, 1, screenWidth);
        backPanel.highlightEnabled = false;
        backPanel.showFrame = false;
        backPanel.clipToBounds = true;

        backPanel.cellHeight = 28;
        gameState = 102;
        break;
      case 3:
        gameState = 80;
      }

    }
    else if ((ItemGrid)paramObject == btnCancel)
    {
      if (gameState == 75)
      {
        switch (paramInt2)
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
        switch (paramInt2)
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
    else if ((ItemGrid)paramObject == skillMenu)
    {
      switch (paramInt2)
      {
      case 0:
        // dialogX counts hero turns taken. updateBattle compares it with aliveCounts[0] to hand
        // the turn to the enemies.
        dialogX++;
        canFlee = false;
        selectNextUnit();
        break;
      case 1:
        showText("没有任何技能", 1500);
        gameState = 19;
        break;
      case 2:
        // Marks the acting hero as defending. computeDamage(1) then raises that hero's reduction
        // by a quarter on the next enemy hit.
        hoverIndex = activeHeroIndex[0];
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
          dialogX++;
        }
        break;
      }
    } else if ((ItemGrid)paramObject == btnItem)
    {
      switch (paramInt2)
      {
      case 0:
        setGameState(3);
        break;
      case 1:
        gameMode = 5;
        btnItem = null;
        System.gc();
        gameState = 11;
      }

    }
    else if ((ItemGrid)paramObject == btnBack)
    {
      // The selection is ignored when the slot is empty (-1), the item count is zero, or the item
      // kind (column 1) is 8.
      if ((flags[btnBack.getSelectedIndex()] < 0) || (unitCounts[flags[btnBack.getSelectedIndex()]] <= 0) || (readMapLow(flags[btnBack.getSelectedIndex()], 1) == 8))
        return;
      // Lists the party names as targets for the chosen item and opens that list in state 22.
      helpLines2 = new String[partyList.getSize()];
      for (int i = 0; i < partyList.getSize(); i++) {
        Monster localMonster = (Monster)partyList.get(i);
        helpLines2[i] = localMonster.name;
        Object localObject = null;
      }
      btnHelp = new ItemGrid(null, helpLines2, 0, 0, partyList.getSize(), 1, 63);

      btnHelp.cellHeight = 25;
      btnHelp.cellWidth = 68;
      btnHelp.originX = (panelX + 30);
      btnHelp.originY = (panelY + 50);
      btnHelp.centerVertically();
      btnHelp.centerHorizontally();
      btnHelp.reset();
      btnHelp.activate();
      gameState = 22;
    }
    else if ((ItemGrid)paramObject == btnHelp)
    {
      // b is the item index in the selected slot, and j is the party index of the target.
      byte b = flags[btnBack.getSelectedIndex()];
      int j = btnHelp.getSelectedIndex();
      if (b >= 0)
      {
        System.out.println("armID========" + b + "======== " + readMapLow(b, 1));

        // item kinds 5..7 restore hp, the other stat, or both
        if ((readMapLow(b, 1) >= 5) && (readMapLow(b, 1) <= 7)) {
          if (readMapLow(b, 1) == 5)
            addHp(j, b);
          else if (readMapLow(b, 1) == 6)
            addMana(j, b);
          else if (readMapLow(b, 1) == 7)
          {
            addHp(j, b);
            addMana(j, b);
          }

          // The count drops by one use. At zero the slot marker and icon are cleared so the item
          // can no longer be picked.
          if (--unitCounts[b] <= 0)
          {
            unitCounts[b] = 0;
            flags[btnBack.getSelectedIndex()] = -1;
            btnBack.icons[btnBack.getSelectedIndex()] = null;
            btnBack.itemValues = unitCounts;
          }
        }
      }
      if (btnHelp != null) {
        btnHelp = null;
        System.gc();
      }
      // After use, control goes back to the item grid in state 23.
      btnBack.activate();
      gameState = 23;
    }
  }

  public void addHp(int paramInt1, int paramInt2)
  {
    byte resId = ((Monster)partyList.get(paramInt1)).resId;
    System.out.println("addHp ===before==== " + ((Monster)partyList.get(paramInt1)).name + "==..hp==" + ((Monster)partyList.get(paramInt1)).hp);

    // Adds column 5 of the item and caps the result at baseStats. For example, 80 + 50 with a cap
    // of 100 gives 100.
    currentHp[resId] += readMapLow(paramInt2, 5);
    if (currentHp[resId] > baseStats[resId])
      currentHp[resId] = baseStats[resId];
    System.out.println("addHp ======= " + ((Monster)partyList.get(paramInt1)).name + "==hp==" + readMapLow(paramInt2, 5));
  }

  public void addMana(int paramInt1, int paramInt2)
  {
    byte resId = ((Monster)partyList.get(paramInt1)).resId;
    // Adds column 6 of the item to atkArr and caps the result at currentAmmo for the same resId.
    atkArr[resId] += readMapLow(paramInt2, 6);
    if (atkArr[resId] > currentAmmo[resId])
      atkArr[resId] = currentAmmo[resId];
  }

  // 1: an enemy hits a hero; otherwise a hero hits the current enemy
  public void computeDamage(int paramInt)
  {
    // The enemy-hit branch rolls the target hero's bulletSpeed at 95–100%. With 40 and a roll of
    // 97 this gives 38, and defending adds 38/4 = 9 to make 47. An enemy attack of 60 at 100% then
    // deals 13.
    if (paramInt == 1)
    {
      cameraY = bulletSpeed[heroes[activeHero].resId] * (95 + Math.abs(random.nextInt()) % 6) / 100;
      if (activeHero == hoverIndex) {
        cameraY += cameraY / 4;
      }
      // During an enemy skill (state 59), the skill's column 3 replaces the enemy's attack roll.
      if (gameOver) {
        bonusCounter = readMapHigh(lastSkill, 3) - cameraY;
      } else {
        enemyTotalHp = activeHeroes[enemyOrder[0]].attack * (100 + Math.abs(random.nextInt()) % 2) / 100;
        bonusCounter = enemyTotalHp - cameraY;
      }
      if (bonusCounter <= 0) {
        // nextInt() % 10 lies in -9..9, so the fallback damage is always 10 to 19.
        bonusCounter = Math.abs(random.nextInt() % 10) + 10;
      }
      hoverIndex = -1;
    }
    else if (isDead)
    {
      // A hero skill (state 58) deals a fixed amount from column 3 of the skill.
      damageDealt = readMapHigh(lastSkill, 3);
    }
    else
    {
      // A normal hero hit rolls hero power at 100–105% against enemy defense at 95–100%, with the
      // same 10 to 19 minimum.
      cameraX = bonusStats[heroes[activeHeroIndex[0]].resId] * (100 + Math.abs(random.nextInt()) % 6) / 100;
      bonusTimer = activeHeroes[currentIndex].defense * (95 + Math.abs(random.nextInt()) % 6) / 100;
      damageDealt = cameraX - bonusTimer;
      if (damageDealt <= 0) {
        damageDealt = Math.abs(random.nextInt() % 10) + 10;
      }
    }
  }

  public void setFlag(int paramInt, boolean paramBoolean)
  {
  }

  public void setState(int paramInt)
  {
    // refresh repaints synchronously, so the current frame is drawn before the state and animPhase
    // change.
    refresh();
    battleState = paramInt;
    animPhase = 0;
    canFlee = true;
    switch (paramInt)
    {
    case 52:
      autoTarget = false;
      attackDone = true;
      computeDamage(0);
      // The projectile starts at the attacker's position offset. enemyCount and enemyIndex hold
      // the travel from attacker to target.
      bulletCount = columnOffsetX[activeHeroIndex[0]];
      bulletIndex = columnOffsetY[activeHeroIndex[0]];
      enemyCount = (columnOffsetX[activeHeroIndex[0]] - columnOffsetX[currentIndex]);
      enemyIndex = (columnOffsetY[activeHeroIndex[0]] - columnOffsetY[currentIndex]);
      break;
    case 53:
      isSkilling = true;
      break;
    case 54:
      isSkilling = false;
      attackDone = false;

      releaseRefs();
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].showIcon = false;
      }
      // dialogY counts enemy turns taken; updateBattle compares it with enemyCounts[0].
      dialogY++;
      gameState = 19;
      bossActive = true;
      // Picks a random living hero: with two alive, abs(roll % 2) + 1 reads aliveCounts[1] or
      // aliveCounts[2].
      activeHero = aliveCounts[(Math.abs(random.nextInt() % aliveCounts[0]) + 1)];
      computeDamage(1);
      bulletCount = columnOffsetX[enemyOrder[0]];
      bulletIndex = columnOffsetY[enemyOrder[0]];
      enemyCount = (columnOffsetX[activeHero] - columnOffsetX[enemyOrder[0]]);
      enemyIndex = (columnOffsetY[activeHero] - columnOffsetY[enemyOrder[0]]);
      break;
    case 55:
      hitLock = true;
      break;
    default:
      break;
    case 58:
      isDead = true;
      autoTarget = false;
      computeDamage(0);
      bulletCount = columnOffsetX[activeHeroIndex[0]];
      bulletIndex = columnOffsetY[activeHeroIndex[0]];
      enemyCount = (columnOffsetX[activeHeroIndex[0]] - columnOffsetX[currentIndex]);
      enemyIndex = (columnOffsetY[activeHeroIndex[0]] - columnOffsetY[currentIndex]);
      break;
    case 59:
      gameOver = true;
      releaseRefs();
      gameState = 19;
      for (int i = 0; i < heroes.length; i++) {
        heroes[i].showIcon = false;
      }
      activeHero = aliveCounts[(Math.abs(random.nextInt() % aliveCounts[0]) + 1)];
      lastSkill = activeHeroes[enemyOrder[0]].skillId;
      setFlag(lastSkill, false);
      // Column 2 of the skill is taken from the enemy's luck.
      activeHeroes[enemyOrder[0]].luck -= readMapHigh(lastSkill, 2);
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
    // Each tick adds 40 charge to every unselected hero below its heroMaxHp threshold. With a
    // threshold of 100, the charge goes 40, 80, 100, and the hero is queued on the third tick.
    for (i = 0; i < heroes.length; i++) {
      Monster localMonster = heroes[i];
      j = localMonster.resId;
      if ((localMonster.selected) || (
        (chargeProgress[j] >= heroMaxHp[j]))) {
  		continue;
      }
      chargeProgress[j] += 40;
      
      if (chargeProgress[j] >= heroMaxHp[j]) {
        chargeProgress[j] = heroMaxHp[j];
        // heroCount starts at -1, so the pre-increment puts the first ready hero at index 0.
        activeHeroIndex[(++heroCount)] = i;
      }
    }
    // The front hero's menu opens only when its dirtyRows flag is set and no attack animation
    // (52–55, 58, 59) is running. Clearing the flag keeps the menu from reopening every tick.
    if ((activeHeroIndex[0] >= 0) && (dirtyRows[heroes[activeHeroIndex[0]].resId]) && battleState != 53 && battleState != 52 && battleState != 58 && battleState != 59 && battleState != 54 && battleState != 55) {
	  dirtyRows[heroes[activeHeroIndex[0]].resId] = false;
	  heroes[activeHeroIndex[0]].showIcon = true;
	  System.out.println("paintFightMenu()" + "-----------------------paintFightMenu()-----------------------:::" + isDebug + ":::" + dialogX + "-------aliv---::" + aliveCounts[0]);
	  
	  // Heroes keep the turn until dialogX reaches the number of living heroes. isDebug then turns
	  // false so the enemies can act.
	  if ((isDebug) && (dialogX != aliveCounts[0])) {
	    openFightMenu(heroes[activeHeroIndex[0]].resId);
	    dialogY = 0;
	  }
	  if (dialogX >= aliveCounts[0])
	    isDebug = false;
    }
    
    for (i = 0; i < activeHeroes.length; i++) {
      Monster localMonster = activeHeroes[i];
      if ((localMonster.selected) || (
        (enemyCharge[i] >= localMonster.agility))) {
        continue;
      }
      // Enemies charge 50 per tick up to their agility and join enemyOrder when full.
      enemyCharge[i] += 50;
      if (enemyCharge[i] >= localMonster.agility) {
        enemyCharge[i] = localMonster.agility;
        enemyOrder[(++enemyCursor)] = i;
      }
    }
    if ((enemyCursor >= 0) && battleState != 53 && battleState != 52 && battleState != 58 && battleState != 59 && battleState != 54 && battleState != 55)
    {
      // A target chosen in the menu has its selection marks cleared before the enemy moves.
      if (currentIndex != -1)
        clearSelectionFlags(attackAll);
      System.out.println("enemyAttackNum--------------enemyAttackNum-----------:::" + dialogY + ":::::" + enemyCounts[0] + "------" + isDebug);

      // Enemies attack while dialogY is below enemyCounts[0]. Starting an attack resets the hero
      // turn counter, and reaching the count hands the turn back to the heroes.
      if ((!isDebug) && (dialogY != enemyCounts[0])) {
        setState(54);
        dialogX = 0;
      }
      if (dialogY >= enemyCounts[0])
        isDebug = true;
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
        heroes[activeHeroIndex[0]].startEffect(0, 600);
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
    // Skill animations finish by skill id: 10 and 11 after tick 15, and 12 after tick 10. Other
    // ids never call handleState here.
    if ((isDead) || (gameOver)) {
      int k = 58;
      if (gameOver)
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
      }
    }
    // Redraws once at the end of every tick, after all state changes.
    refresh();
  }

}
