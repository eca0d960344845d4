/*
 * Routes every key press to the screen currently shown, using the static gameState as a state
 * machine over the main menu, field movement, battle command and target selection, equipment,
 * confirmation dialogs and help pages. Each screen is an ItemGrid held in a field: opening one
 * builds or activates the grid and sets gameState, and closing it nulls the grid, calls
 * System.gc() and restores the state saved in cursorOffset. Input is gated by shared flags: while
 * busy is true every key is dropped, and most grids ignore keys until their frameTick passes 3 or
 * 5. Confirmations take two steps, because a menuState2 branch of state 89 stores an action code
 * in cursorDir and state 40 switches on that code and on confirmed. Stage progress is written to
 * byte 0 of record 1 of a MIDP record store.
 */
package unnamed;

import control.GameHolder;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCore extends GameCanvas implements Runnable {
	boolean running;
	Image backBuffer;
	String[] menuItems;
	/**
	 * Chooses which prompt state 89 is answering; each value maps key presses to its own
	 * follow-up.
	 */
	int menuState2 = 0;

	static final String[] menuLabels = {
			"排名",
			"复活",
	};

	ItemGrid listMenu;
	ItemGrid bank;
	public static String[] helpLines;
	/**
	 * Copied into buildInfo, with defaultData into cachedInfo, whenever a state 89 prompt is
	 * accepted.
	 */
	private String defaultCode = "10600000000";
	private String defaultData = "BILLING_CODE_PLACEHOLDER";
	private String buildInfo = "";
	private String cachedInfo = "";
	static byte[] armData;
	boolean pendingAction = false;
	/**
	 * Replaced by the contents of record 1 of the stage store; only byte 0 is overwritten before
	 * it is written back.
	 */
	byte[] buffer = new byte[1];
	byte menuState = 0;
	boolean canDraw = true;
	byte currentStage = 0;
	/**
	 * Byte 0 is cleared just before each saveGame() call in this handler.
	 */
	byte[] byteBuf2 = new byte[2];
	String descText;
	String currentStage2;
	public int[] actionCosts = new int[20];
	public int[] actionLevels = new int[20];
	static Image[] frameImages;
	/**
	 * Cycled 1, 2, 3, 1 by the '*' key (code 42): from 3 the post-increment test 3 > 2 resets it
	 * to 1.
	 */
	public int overlayMode = 1;
	public int score;
	boolean dirty3;
	public static int blue = 0;
	/**
	 * Equipment slot picked in state 20; used with the unit's resId to index ammoLevels.
	 */
	public int frameCount2 = 0;
	public static byte baseDamage = 36;
	static byte[] checkData;
	static byte[] mapTilesHigh;
	static byte gameSpeed = 10;

	static final String[] mainMenu = {
			"新的历程",
			"旧的回忆",
			"游戏帮助",
			"游戏关于",
			"更多游戏",
			"退出游戏",
	};
	static final String[] mainMenuLabels = {
			"人物",
			"物品",
			"技能",
			"卷轴",
			"系统",
	};
	static final String[] yesNoLabels = { "是", "否" };
	/**
	 * Current screen code; keyPressed dispatches on it, and values with no case (such as -1) make
	 * every key a no-op.
	 */
	static byte gameState;
	public static int fighterCount;
	static Image numberImage;
	static Image arrowImage;
	Image itemIcon;
	int cursorPos;
	Image[] charImages = new Image[4];
	Image[][] armSprites = new Image[3][1];
	Image[][] enemyFrames = new Image[3][1];
	Image[][] faceFrames = new Image[3][1];
	static ResourceArchive imageLoader;
	static ResourceArchive resourceLoader;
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
	byte cursorOffset;
	boolean active = true;
	static int battleState;
	int lastSkill;
	static Monster camera;
	static SlotTable partyList = new SlotTable(3);
	static Monster[] heroes;
	static Monster[] activeHeroes;
	String currentName2;
	String[] itemSlots;
	int mapCols;
	int mapRows;
	/**
	 * Movement flags; keyPressed only ever sets them to true.
	 */
	static boolean dirUp;
	static boolean dirDown;
	static boolean dirLeft;
	static boolean dirRight;
	/**
	 * While true, keyPressed returns at once, so handlers set it during multi-step work to drop
	 * further presses.
	 */
	static boolean busy;
	boolean canFlee;
	int targetSpriteId;
	int cursorIndex;
	boolean blocked;
	int animTick;
	String hintText;
	boolean hasSave;
	public static String[] itemNames;
	public static String[] armorDescs;
	public static String[] itemDescs;
	boolean finished;
	/**
	 * Nonzero while the main menu moves; state 101 ignores keys until it is back at 0.
	 */
	int animFrame;
	/**
	 * Index into partyList for the unit shown; soft key -6 advances it and wraps to 0 at
	 * partyList.getSize().
	 */
	public int activeIndex = 0;
	/**
	 * Per role, five equipment slots holding an armour index; state 20 uses an entry only when it
	 * lies in 0..unitCounts.length-1.
	 */
	static byte[][] ammoLevels = new byte[3][5];
	static int[] unitCounts;
	int[] currentStats = new int[3];
	int[] baseCost = new int[3];
	/**
	 * Per role value compared with an item's level requirement in state 20.
	 */
	int[] cursorH = new int[3];
	static int[] currentHp = new int[3];
	static int[] baseStats = new int[3];
	/**
	 * Per role pool that pays for skills: state 32 refuses a skill whose readMapHigh(skill, 2)
	 * cost exceeds it and subtracts the cost on use.
	 */
	static int[] atkArr = new int[3];
	int[] bonusStats = new int[3];
	ItemGrid btnOk;
	ItemGrid btnCancel;
	ItemGrid btnHelp;
	ItemGrid battleMenu;
	ItemGrid btnLoad;
	ItemGrid btnExit;
	ItemGrid skillMenu;
	ItemGrid btnOption;
	ItemGrid btnSound;
	ItemGrid btnBack;
	ItemGrid actionMenu;
	ItemGrid backPanel;
	ItemGrid archivePanel;
	ItemGrid btnItem;
	static String[] actionNames;
	int elapsed;
	/**
	 * First shown line of the actionNames text in state 12; advances two lines per press.
	 */
	int firstVisible = 0;
	public static int gameMode;
	public int[] activeHeroIndex;
	public static int dialogX;
	/**
	 * Chosen target slot, or -1 when none is chosen yet; state 32 uses -1 to tell choosing a skill
	 * from choosing its target.
	 */
	public int currentIndex = -1;
	public boolean dirty = false;
	public int delayTimer = 0;
	/**
	 * Per role resId, five command slots holding skill or item indexes; a negative entry marks an
	 * empty slot that confirms ignore.
	 */
	public byte[][] commandIndexes = new byte[3][5];
	public String[] keyNames;
	public int[] keyValues;
	public int listSelected;
	public int idleTimer;
	public boolean isDigitMode;
	public int digitCount;
	public boolean isMenuOpen;
	/**
	 * When set, targeting works over heroes instead of activeHeroes.
	 */
	public boolean attackAll;
	/**
	 * Set for skills that hit every target; selection movement is then skipped and all targets
	 * show their icon.
	 */
	boolean autoTarget = false;
	/**
	 * State restored when state 81 is dismissed with key -7.
	 */
	public byte nextState;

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
		// With key 42 the post-increment runs, so overlayMode steps 1→2→3 and then back to 1.
		if (keyCode == 42 && (overlayMode++ > 2 || overlayMode == 0)) {
			overlayMode = 1;
		}
		switch (gameState) {
		case 10:
			// Any key skips this sequence: busy blocks further keys, animTick jumps 16 past the
			// last keyValues entry and listSelected moves past the last name.
			busy = true;
			animTick = keyValues[keyNames.length - 1] + 16;
			listSelected = keyNames.length;
			break;
		case 11:
			// Field input is ignored once finished is set.
			if (finished) {
				return;
			}
			switch (keyCode) {
			case -7:
				openPauseMenu();
				// 11 is stored so the pause overlay can return to the field.
				cursorOffset = 11;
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
				battleMenu = new ItemGrid(icons, 20, screenHeight - 40, 1, 5);
				battleMenu.cellWidth = 25;
				battleMenu.cellHeight = 25;
				battleMenu.hints = mainMenuLabels;
				battleMenu.showFrame = false;
				battleMenu.selectionImages = splitImage(resourceLoader.getImage("/ib.i"), 26, 30, -1);
				battleMenu.icons = icons;
				battleMenu.activate();
				battleMenu.centerHorizontally();
				gameState = 16;
				break;
			}
			case -5:
			case 53:
				// Interaction is only possible in gameMode 5, first with the facing sprite and
				// then with the tile under the cursor.
				if (gameMode == 5) {
					// The target must exist and have hp above 0, nothing may be blocking, and no
					// skill menu may be open.
					if (!blocked && getSpriteById(targetSpriteId) != null && skillMenu == null
							&& getSpriteById(targetSpriteId).hp > 0) {
						// An active sprite is turned to match the camera's animState before its
						// script runs.
						if (getSpriteById(targetSpriteId).active) {
							getSpriteById(targetSpriteId).setDirection(camera.animState);
						}
						if (getSpriteById(targetSpriteId).spareD != null) {
							loadScript(imageLoader, getSpriteById(targetSpriteId).spareD);
						}
						setGameState(3);
					}
					// cursorIndex is checked against the mapCols * mapRows grid before
					// indexOfTile, and a result of -1 means the tile has no script.
					if (cursorIndex >= 0 && cursorIndex < mapCols * mapRows) {
						int idx = indexOfTile(cursorIndex);
						if (idx > -1) {
							cursorOffset = gameState;
							// gameState is held at -1 while the tile script loads, so any key
							// handled meanwhile matches no case, and it is restored from
							// cursorOffset afterwards.
							gameState = -1;
							loadScript(imageLoader, new StringBuffer().append("/").append(itemSlots[idx]).toString());
							gameState = cursorOffset;
							setGameState(3);
						}
					}
				}
				break;
			case -4:
			case 54:
				dirRight = true;
				break;
			case -3:
			case 52:
				dirLeft = true;
				break;
			case -2:
			case 56:
				dirDown = true;
				break;
			case -1:
			case 50:
				dirUp = true;
				break;
			default:
				break;
			}
			break;
		case 12:
			if (!isSoftKey(keyCode) && keyCode != -2 && keyCode != 56) {
				break;
			}
			// Text scrolls two lines per press; with 5 names firstVisible goes 0, 2, 4, 6, so the
			// third press passes the end, records 12 and returns to the field.
			firstVisible += 2;
			if (firstVisible >= actionNames.length) {
				cursorOffset = 12;
				setGameState(3);
				gameState = 11;
			}
			break;
		case 14:
			// This message ignores keys until btnExit has ticked more than 5 frames.
			if (btnExit.frameTick <= 5) {
				break;
			}
			if (actionMenu != null) {
				actionMenu.activate();
			}
			// The battle menu regains focus only when it was the screen the message covered.
			if (cursorOffset == 16 && battleMenu != null) {
				battleMenu.activate();
			}
			btnExit = null;
			elapsed = 0;
			setGameState(3);
			System.gc();
			gameState = cursorOffset;
			// With neither the load grid nor the battle menu open there is nowhere else to return,
			// so control falls back to the field.
			if (btnLoad == null && battleMenu == null) {
				gameState = 11;
			}
			break;
		case 16:
			if (battleMenu.frameTick <= 3) {
				break;
			}
			battleMenu.handleKey(keyCode);
			// Key -7 closes the five-entry menu and frees its image before returning to the field.
			if (keyCode == -7) {
				itemIcon = null;
				battleMenu = null;
				gameState = 11;
			}
			break;
		case 18:
			if (btnLoad.frameTick <= 3) {
				break;
			}
			btnLoad.handleKey(keyCode);
			if (keyCode == -7) {
				btnLoad = null;
				System.gc();
				if (battleMenu != null) {
					battleMenu.activate();
				}
				gameState = cursorOffset;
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
			moveSelection(activeHeroes, keyCode);
			// Once a target is chosen, -7 clears the selection and gives focus back to the skill
			// menu, and the confirm keys commit it through setState(52).
			if (currentIndex != -1 && skillMenu != null) {
				switch (keyCode) {
				case -7:
					clearSelectionFlags(attackAll);
					skillMenu.activate();
					skillMenu.highlightEnabled = true;
					canFlee = true;
					dialogX--;
					break;
				case -6:
				case -5:
				case 53:
					busy = true;
					handled = true;
					activeHeroes[currentIndex].showIcon = false;
					skillMenu = null;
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
			if (skillMenu != null && skillMenu.highlightEnabled) {
				skillMenu.handleKey(keyCode);
			}
			busy = false;
			break;
		}
		case 20:
			if (btnSound.frameTick <= 3) {
				break;
			}
			// Left and right are kept from the list because they switch between party members
			// through moveCursor.
			if (keyCode != -3 && keyCode != -4 && keyCode != 52 && keyCode != 54) {
				btnSound.handleKey(keyCode);
			}
			if (keyCode == -1 || keyCode == 50 || keyCode == -2 || keyCode == 56 || keyCode == -3 || keyCode == 52
					|| keyCode == -4 || keyCode == 54) {
				score = 0;
				if (keyCode != -3 && keyCode != 52) {
					if (keyCode != -4 && keyCode != 54) {
						frameCount2 = btnSound.getSelectedIndex();
					} else {
						moveCursor(1);
					}
				} else {
					moveCursor(-1);
				}
				// The chosen slot of this unit's role gives the armour index; a negative or
				// too-large index clears the info popup.
				byte roleId = getUnit(activeIndex).resId;
				byte armIndex = ammoLevels[roleId][frameCount2];
				if (armIndex >= 0 && armIndex < unitCounts.length) {
					// A popup still in its first 3 frames blocks a refresh; this break also skips
					// updateStepAnim.
					if (btnOk != null) {
						if (btnOk.frameTick <= 3) {
							break;
						}
						btnOk = null;
					}
					int level = readMapLow(armIndex, 4);
					String msg = new StringBuffer().append(itemNames[armIndex]).append("：").append(armorDescs[armIndex])
							.append("\n").append("等级要求：").append(level).append("\n").toString();
					int mark = 1;
					String text;
					// Equipping succeeds when the role's value reaches the requirement:
					// requirement 5 with value 7 succeeds and sets highlightMode to -1, value 3
					// fails with 1.
					if (cursorH[roleId] >= level) {
						mark = -1;
						text = new StringBuffer().append(msg).append("装备使用成功").toString();
					} else {
						text = new StringBuffer().append(msg).append("装备使用失败").toString();
					}
					// Text wraps at 100 pixels and sits in a 120-wide grid with one row per
					// wrapped line.
					String[] lines = wrapText(text, 100);
					btnOk = new ItemGrid(null, lines, 0, 0, lines.length, 1, 120);
					btnOk.highlightEnabled = false;
					btnOk.highlightMode = (byte) mark;
					btnOk.originY = 20;
					switch (frameCount2) {
					default:
						btnSound.activate();
						dirty3 = true;
						break;
					}
				} else {
					btnOk = null;
				}
				updateStepAnim(activeIndex);
			}
			if (keyCode == -6) {
				if (btnOk != null) {
					btnOk = null;
				}
				// Party cycling wraps: with 3 members activeIndex 2 becomes 3 and then 0.
				activeIndex++;
				if (activeIndex >= partyList.getSize()) {
					activeIndex = 0;
				}
				updateStepAnim(activeIndex);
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
				btnOk = null;
				activeIndex = 0;
				System.gc();
				idleTimer = 0;
				gameState = 16;
				battleMenu.activate();
			}
			break;
		case 22:
			if (btnHelp.frameTick <= 3) {
				break;
			}
			btnHelp.handleKey(keyCode);
			if (keyCode == -7) {
				btnBack.activate();
				if (btnHelp != null) {
					btnHelp = null;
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
			if (btnBack.frameTick <= 3) {
				break;
			}
			btnBack.handleKey(keyCode);
			if (keyCode == -7) {
				if (btnBack != null) {
					btnBack = null;
				}
				armSprites[1] = null;
				numberImage = null;
				System.gc();
				idleTimer = 0;
				gameState = cursorOffset;
				if (gameState == 19) {
					skillMenu.activate();
					canFlee = true;
				}
				if (gameState == 16) {
					battleMenu.activate();
				}
				return;
			}
			// '#' (code 35) reloads the grid icons from loadUnitImages().
			if (keyCode == 35) {
				btnBack.icons = loadUnitImages();
				break;
			}
			if (keyCode != -5 && keyCode != 53 && keyCode != -6) {
				break;
			}
			dialogX++;
			break;
		case 32: {
			// The skill list always receives the key first; the branches below use its selection.
			actionMenu.handleKey(keyCode);
			Monster[] targets = activeHeroes;
			// Key -7 backs out one level: from target choice to the skill list, or from the skill
			// list to the battle menu in state 19.
			if (keyCode == -7) {
				if (currentIndex != -1) {
					clearSelectionFlags(attackAll);
					actionMenu.highlightEnabled = true;
					actionMenu.activate();
					autoTarget = false;
					attackAll = false;
					gameState = 32;
				} else {
					actionMenu = null;
					skillMenu.activate();
					dialogX--;
					canFlee = true;
					gameState = 19;
				}
				System.gc();
			} else if (isSoftKey(keyCode) && commandIndexes[heroes[activeHeroIndex[0]].resId][actionMenu
					.getSelectedIndex()] >= 0) {
				// A skill is used only if the role's pool covers its cost; for example a pool of
				// 20 and a cost of 8 leave 12 after use.
				lastSkill = commandIndexes[heroes[activeHeroIndex[0]].resId][actionMenu.getSelectedIndex()];
				if (atkArr[heroes[activeHeroIndex[0]].resId] < readMapHigh(lastSkill, 2)) {
					showText("法力不足，无法使用此武术！", 1000);
					actionMenu.activate();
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
								heroes[activeHeroIndex[0]].showIcon = false;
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
						actionMenu.highlightEnabled = false;
						actionMenu.activate();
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
			if (currentIndex != -1 && isSoftKey(keyCode)) {
				busy = true;
				for (int i = 0; i < targets.length; i++) {
					targets[i].showIcon = false;
				}
				canFlee = true;
				gameState = 19;
				setState(58);
				setFlag(lastSkill, attackAll);
				atkArr[heroes[activeHeroIndex[0]].resId] -= readMapHigh(lastSkill, 2);
				actionMenu = null;
				skillMenu = null;
				System.gc();
				busy = false;
			}
			break;
		}
		case 37:
			// Command screen: -6 cycles party members, -7 frees the portraits and returns to the
			// five-entry menu, and fire shows the selected command's description.
			if (actionMenu.frameTick <= 3) {
				break;
			}
			actionMenu.handleKey(keyCode);
			if (keyCode == -6) {
				activeIndex++;
				if (activeIndex >= partyList.getSize()) {
					activeIndex = 0;
				}
				openCommandMenu(activeIndex, 0);
				break;
			}
			if (keyCode == -7) {
				activeIndex = 0;
				actionMenu = null;
				armSprites[0] = null;
				enemyFrames[0] = null;
				faceFrames[0] = null;
				armSprites[1] = null;
				System.gc();
				battleMenu.activate();
				gameState = 16;
				break;
			}
			if (actionMenu.highlightEnabled && (keyCode == -5 || keyCode == 53)) {
				showText(itemDescs[commandIndexes[((Monster) partyList.get(activeIndex)).resId][actionMenu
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
			if (keyCode != 53 && keyCode != -6 && keyCode != -5) {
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
					currentStats[0] += baseCost[0] - currentStats[0];
					currentStats[1] += baseCost[1] - currentStats[1];
					currentStats[2] += baseCost[2] - currentStats[2];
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
					// Action 4 refills hp to baseStats and adds 10 to each bonus that is already
					// nonzero, so a bonus of 0 stays 0.
					currentHp[0] = baseStats[0];
					currentHp[1] = baseStats[1];
					currentHp[2] = baseStats[2];
					if (bonusStats[0] != 0) {
						bonusStats[0] += 10;
					}
					if (bonusStats[1] != 0) {
						bonusStats[1] += 10;
					}
					if (bonusStats[2] != 0) {
						bonusStats[2] += 10;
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
			// byteBuf2[0] cleared and leaves through changeState(0).
			case 5:
				if (confirmed) {
					gameState = cursorOffset;
					confirmed = false;
					animStep2 = 0;
					cursorDir = 0;
					System.gc();
					break;
				}
				confirmed = false;
				animStep2 = 0;
				cursorDir = 0;
				byteBuf2[0] = 0;
				saveGame();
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
					gameState = cursorOffset;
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
			if (keyCode == 53 || keyCode == -5) {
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
				btnLoad.activate();
				gameState = 18;
			}
			break;
		case 76:
			btnItem.handleKey(keyCode);
			if (keyCode == -7) {
				gameMode = 5;
				btnItem = null;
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
				archivePanel.activate();
				gameState = 101;
				break;
			}
			if (keyCode != -5 && keyCode != 53 && keyCode != -6) {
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
				battleMenu = null;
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
				if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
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
				if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
					if (keyCode == -7) {
						byteBuf2[0] = 0;
						saveGame();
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
				if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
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
				bank.hints = helpLines;
				bank.showFrame = false;
				bank.selectionImages = splitImage(resourceLoader.getImage("/ib.i"), 26, 30, -1);
				bank.icons = icons;
				bank.activate();
				bank.centerHorizontally();
				gameState = 39;
				break;
			}
			case 5:
				if (keyCode != -6 && keyCode != -5 && keyCode != 53) {
					if (keyCode == -7) {
						try {
							RecordStore rs = RecordStore.openRecordStore("STAGE0011", true);
							buffer = rs.getRecord(1);
							buffer[0] = currentStage;
							hintText = descText;
							currentName2 = currentStage2;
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
				if (keyCode == 42 || keyCode == 35 || keyCode == 57 || keyCode != -7) {
					break;
				}
				gameState = 11;
				break;
			case 8:
				if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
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
				if (keyCode != -5 && keyCode != -6 && keyCode != 53) {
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
				if (keyCode == 50 || keyCode == -3 || keyCode == 52) {
					keyCode = -1;
				}
				if (keyCode == -4 || keyCode == 56 || keyCode == 54) {
					keyCode = -2;
				}
				archivePanel.handleKey(keyCode);
				cursorPos = archivePanel.getSelectedIndex();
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
				case 53:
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
						backPanel = new ItemGrid(null, items, 12, 5, screenHeight / 30, 1, screenWidth);
						backPanel.highlightEnabled = false;
						backPanel.showFrame = false;
						backPanel.clipToBounds = true;
						backPanel.cellHeight = 28;
						gameState = 102;
						break;
					}
					case 4:
						GameHolder.exit();
						openUrl("http://games.example/more");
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
			backPanel.handleKey(keyCode);
			// Key -7 returns to the in-game load grid if it is still open, otherwise to the main
			// menu.
			if (keyCode == -7) {
				if (btnLoad == null) {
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
}
