/*
 * Draws the battle screen and runs movement on the field map for a game canvas built on
 * GameCanvas, with both parts sharing many static and instance fields. paint2 reads the battle
 * flags defeatedFlag, bossActive, heroAttacking, hitLock, isDead and gameOver, together with
 * animPhase. From these it picks which side is drawn, which figure leaps and where damage figures
 * float. It also rewinds animPhase, resets hitsLeft and calls handleState when a finishing move
 * ends. On the field, onDirectionInput turns the camera sprite and asks canPlaceSprite whether the
 * next step is clear of blocking tiles and sprites, then either scrolls the map through
 * canScrollToward and scrollMap or moves the hero on screen. Bumping a sprite or entering a
 * scripted cell can load a script and switch the mode from 5 to 3, and a step counter can start a
 * random battle.
 */
package unnamed;

import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心
 * 继承 GameCanvas，包含游戏逻辑、渲染、状态机
 */
public class GameCore extends GameCanvas implements Runnable {

    /**
     * Set to -1 just before onDirectionInput starts a random battle.
     */
    int counter2;
    Menu currentMenu;
    private String statusText = "";
    private String hintText = "";

    boolean hasSaveData = false;

    //================= 输入 =================
    byte[] buffer = new byte[1];
    boolean canDraw = true;
    String currentName;
    byte lastKey = 0;

    //================= 活动精灵 =================
    int[] sinTable = {1000, 966, 866, 707, 500, 256, 0, 
        -256, -500, -707, -866, -966, -1000, -966, -866, 
        -707, -500, -256, 0, 256, 500, 707, 866, 966};
    /**
     * Three rows whose inner arrays are left unallocated here.
     */
    Image[][] frameImages = new Image[3][];

    //================= 分数与属性值 =================
    public int score;
    boolean ready;

    //================= 音效 =================
    static final String[] soundLabels = {"音效："};
    static final String[] musicLabels = {"音效："};
    /**
     * Index 0 is shown when flagBuffer[0] is nonzero and index 1 when it is 0.
     */
    static final String[] onOffLabels = {"开", "关"};

    /**
     * paint2 flashes the whole screen only on frames where frameCount % 3 == 1, that is, one frame
     * in three.
     */
    int frameCount;
    static ResourceLoader imageLoader;
    static ResourceLoader resourceLoader;

    //================= 颜色 =================
    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorBrown = 9389824;

    //================= 战斗动画状态 =================
    boolean heroAttacking;
    /**
     * When set, paint2 shows the damage figure on the enemy side instead of the plain enemy
     * formation.
     */
    boolean defeatedFlag;
    /**
     * Together with animPhase >= 6, this makes paint2 draw enemyOrder[0] leaping instead of
     * standing.
     */
    static boolean bossActive;
    boolean gameOver;
    /**
     * When set and heroAttacking is clear, paint2 floats bonusCounter as damage over the heroes.
     */
    static boolean hitLock;
    boolean isDead;
    /**
     * With lastSkill 1, 3, 6, 7 or 10, the damage figure goes over every unselected target; other
     * skills show it over currentIndex only.
     */
    boolean areaSkill;
    int bonusCounter;
    int damageDealt;
    /**
     * Indexes spellNames and also selects the flash colour (4, 5, 6) and the area-hit cases in
     * paint2.
     */
    int lastSkill;

    //================= 主角与精灵 =================
    static Monster camera;
    /**
     * canPlaceSprite treats slot 0 specially: it is the only party-side entry that can block, and
     * touching it fires another sprite's touch script.
     */
    static SlotTable sprites = new SlotTable(30);
    /**
     * Searched by findSpriteSlot when its type argument is 0.
     */
    static SlotTable partyList = new SlotTable(3);
    static Monster[] heroes;
    /**
     * Drawn at Monster.enemyX/enemyY plus the column offsets, so it must hold no more than three
     * entries.
     */
    static Monster[] activeHeroes;

    //================= 主角属性 =================
    byte collisionDepth = 2;

    //================= 地图 =================
    public static int offsetX;
    /**
     * scrollMap only raises an offset while it is negative, so scrolling up or left stops at zero;
     * isOnScreen uses the absolute values as the view's top-left corner.
     */
    public static int offsetY;
    /**
     * Indexed by indexOfTile's result; onDirectionInput loads "/" plus the entry when the hero's
     * centre enters such a cell.
     */
    String[] tileScripts;
    /**
     * Read by isWalkable as two bytes per cell starting at offset 4, so cell n uses bytes n*2+4
     * and n*2+5.
     */
    byte[] flagBytes;
    /**
     * Cell counts and cell sizes; cellIndexAt, the edge test and scrollMap derive pixel extents as
     * mapCols*tileWidth and mapRows*tileHeight.
     */
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    /**
     * paint2 reads this battle step but only ever rewinds it during a multi-hit leap or resets it
     * to 0 after a finishing move.
     */
    int animPhase;
    /**
     * canPlaceSprite also uses this field for a contact result: -1 when a step would leave the
     * map, or the effectType of the sprite touched.
     */
    int animOffset;

    //================= 光标 =================
    int cursorIndex;
    /**
     * Set only when a tile refuses the step; a refusal at the map edge or by a sprite leaves it
     * false.
     */
    boolean blocked;

    static Image bgImage2;
    /**
     * Holds the cell from the previous input, so a tile script fires once on entering a cell and
     * not on every press made inside it.
     */
    int lastTileIndex;

    public static Random random = new Random();
    /**
     * Trail of the hero's last 16 positions stored as {posX, posY, animState}, with the newest at
     * index 0.
     */
    int[][] colorTable = new int[16][3];
    /**
     * Its labels[0] is rewritten by both sound-label refresh methods, so it must be set before
     * either runs.
     */
    Menu btnCancel;
    /**
     * While this is non-null, collisions in canPlaceSprite do not start scripts.
     */
    Menu activeDialog;

    //================= 状态机 =================
    public static int gameMode;

    /**
     * Element 0 is the hero drawn leaping in paint2.
     */
    public int [] activeHeroIndex;
    /**
     * Element 0 is the enemy drawn leaping while bossActive is set.
     */
    public int [] enemyOrder;
    /**
     * Enemy slot that was hit; paint2 indexes both the column offsets and activeHeroes with it, so
     * it must be 0 to 2 while defeatedFlag is set.
     */
    public int currentIndex = -1;
    /**
     * Hero slot used in the single-target case of the hitLock display.
     */
    public int activeHero = -1;
    /**
     * Together with columnOffsetY, this gives a diagonal line of three places: slot 0 at (+24,
     * -12), slot 1 at the anchor and slot 2 at (-24, +12).
     */
    public final int[] columnOffsetX = {24, 0, -24};
    public final int[] columnOffsetY = {-12, 0, 12};

    //================= 战斗系统 =================
    public int bulletCount;
    /**
     * bulletCount and bulletIndex give a leap's start point, and enemyCount and enemyIndex scale
     * the extra travel per phase in paint2's leap formulas.
     */
    public int bulletIndex;
    public int enemyCount;
    public int enemyIndex;
    /**
     * Number of times a leap may still step back one phase; it is set back to 2 when the leap
     * ends.
     */
    public int hitsLeft = 2;

    /**
     * Must be true for onDirectionInput to roll for a random battle.
     */
    public boolean enemyTurn = false;
    /**
     * Set to zero on every direction input.
     */
    public int idleTicks;
    /**
     * flagBuffer[0] selects the on/off text in the sound labels; a value of 0 shows the second of
     * onOffLabels.
     */
    public static byte[] flagBuffer = new byte[2];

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
    /**
     * In the defeatedFlag display, switches the figure to a '+' gain shown over the heroes and
     * makes every living enemy draw in the later loop.
     */
    public boolean attackAll;
    
    /**
     * Draws one battle frame in layers: an optional flash, then the enemy side (damage, leap or
     * plain), then the hero side (leap, damage or plain), then the skill name and finishing leap.
     * It changes animPhase, hitsLeft, heightOffset, spareA and the cached icons as it draws, so
     * each call affects the next.
     */
    public void paint2(Graphics g) {
		g.setFont(mediumBoldFont);
		if (this.isDead || this.gameOver) {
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
		if (this.defeatedFlag) {
			String damageLabel = "-" + this.damageDealt;
			Monster[] creatureList = GameCore.activeHeroes;
			int startX = Monster.enemyX;
			int startY = Monster.enemyY;
			// attackAll turns the figure into a gain: a '+' label, heroes as the targets, and an
			// anchor raised above the player position by bgImage2's height plus 10.
			if (this.attackAll) {
				damageLabel = "+" + this.damageDealt;
				creatureList = GameCore.heroes;
				startX = Monster.playerX;
				startY = Monster.playerY - GameCore.bgImage2.getHeight() - 10;
			} else {
				// The hit enemy is drawn before its figure so the text lands on top; the loop
				// further down skips that slot for this reason.
				GameCore.activeHeroes[this.currentIndex].draw(g, this.columnOffsetX[this.currentIndex],
						this.columnOffsetY[this.currentIndex]);
			}
			if (this.areaSkill) {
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
								creatureList[elemIdx].shake(3);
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
						creatureList[this.currentIndex].shake(3);
					}
					drawOutlinedText(g, damageLabel, startX + this.columnOffsetX[this.currentIndex] + 5,
							startY + this.columnOffsetY[this.currentIndex] - 5 - this.animPhase * 2, 0,
							colorWhite);
				}
				}
			} else {
				if (this.animPhase == 1) {
					GameCore.activeHeroes[this.currentIndex].shake(3);
				}
				drawOutlinedText(g, "-" + this.damageDealt,
						Monster.enemyX + this.columnOffsetX[this.currentIndex] + 5,
						Monster.enemyY + this.columnOffsetY[this.currentIndex] - 5 - this.animPhase * 2, 0,
						colorWhite);
			}
			for (int elemIdx = 0; elemIdx < GameCore.activeHeroes.length; ++elemIdx) {
				// Draws the other living enemies; with attackAll, currentIndex is drawn here as
				// well, since the branch above did not draw it.
				if ((this.attackAll || elemIdx != this.currentIndex) && GameCore.activeHeroes[elemIdx].hp > 0) {
					GameCore.activeHeroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
				}
			}
		} else if (GameCore.bossActive && this.animPhase >= 6) {
			for (int elemIdx = 0; elemIdx < GameCore.activeHeroes.length; ++elemIdx) {
				// enemyOrder[0] and every dead slot take this branch, so a dead enemy is never
				// drawn standing in its own place.
				if (elemIdx == this.enemyOrder[0] || GameCore.activeHeroes[elemIdx].hp <= 0) {
					if (this.animPhase == 8) {
						GameCore.activeHeroes[this.enemyOrder[0]].spareA = 0;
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
					// phase 7 gives 0. x moves about 26 + enemyCount/3 pixels per phase past 5.
					int bobOffset = (this.animPhase - 4) * (this.animPhase - 4) * (this.animPhase - 4) - 27;
					GameCore.activeHeroes[this.enemyOrder[0]].heightOffset = bobOffset;
					GameCore.activeHeroes[this.enemyOrder[0]].draw(g, this.bulletCount + (this.animPhase - 5) * 26 + (this.animPhase - 5) * this.enemyCount / 3, this.bulletIndex + (this.animPhase - 5) * 13 + (this.animPhase - 5) * this.enemyIndex / 3 + bobOffset);
					this.animPhase = savedPhase;
					// Phase 9 ends the leap by clearing spareA and restoring hitsLeft for the next
					// one.
					if (this.animPhase == 9) {
						GameCore.activeHeroes[this.enemyOrder[0]].spareA = 0;
						this.hitsLeft = 2;
					}
					continue;
				}
				GameCore.activeHeroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
			}
		} else {
			for (int elemIdx = 0; elemIdx < GameCore.activeHeroes.length; ++elemIdx) {
				if (GameCore.activeHeroes[elemIdx].hp <= 0)
					continue;
				GameCore.activeHeroes[elemIdx].draw(g, this.columnOffsetX[elemIdx], this.columnOffsetY[elemIdx]);
			}
		}
		if (this.heroAttacking) {
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				// Heroes other than activeHeroIndex[0] stand still. A selected one is shown by its
				// icon, loaded once from "/" + (slot + 1) + ".i" (so slot 0 reads "/1.i") and kept
				// in the icon field.
				if (elemIdx != this.activeHeroIndex[0]) {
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
				// enemyCount/5 pixels per phase.
				int bobOffset = Math
						.abs((this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3) * (this.animPhase - 3)) - 32;
				GameCore.heroes[this.activeHeroIndex[0]].heightOffset = bobOffset;
				GameCore.heroes[this.activeHeroIndex[0]].draw(g, this.bulletCount - this.animPhase * 11 - this.animPhase * this.enemyCount / 5, this.bulletIndex - this.animPhase * 6 - this.animPhase * this.enemyIndex / 5 + bobOffset);
				this.animPhase = savedPhase;
				// Phase 8 only restores hitsLeft; unlike the finishing leap below, it leaves
				// animPhase and the game mode alone.
				if (this.animPhase != 8)
					continue;
				this.hitsLeft = 2;
			}
		} else if (GameCore.hitLock) {
			// With gameOver, lastSkill 3, 6, 7 or 10 shows bonusCounter over every hero; otherwise
			// it appears only over activeHero, placed bgImage2's height plus 10 pixels above the
			// player anchor.
			if (this.gameOver) {
				switch (this.lastSkill) {
				case 3:
				case 6:
				case 7:
				case 10: {
					for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
						if (this.animPhase == 1) {
							GameCore.heroes[elemIdx].shake(3);
						}
						drawOutlinedText(g, "-" + this.bonusCounter,
								Monster.playerX + this.columnOffsetX[elemIdx],
								Monster.playerY + this.columnOffsetY[elemIdx] - GameCore.bgImage2.getHeight()
										- 10 - this.animPhase * 2,
								0, colorWhite);
					}
					break;
				}
				default: {
					if (this.animPhase == 1) {
						GameCore.heroes[this.activeHero].shake(3);
					}
					drawOutlinedText(g, "-" + this.bonusCounter,
							Monster.playerX + this.columnOffsetX[this.activeHero],
							Monster.playerY + this.columnOffsetY[this.activeHero] - GameCore.bgImage2.getHeight()
									- 10 - this.animPhase * 2,
							0, colorWhite);
				}
				}
			} else {
				if (this.animPhase == 1) {
					GameCore.heroes[this.activeHero].shake(3);
				}
				drawOutlinedText(g, "-" + this.bonusCounter,
						Monster.playerX + this.columnOffsetX[this.activeHero],
						Monster.playerY + this.columnOffsetY[this.activeHero] - GameCore.bgImage2.getHeight()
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
		if (this.isDead || this.gameOver) {
			// 58 follows isDead and 59 follows gameOver; gameOver wins when both are set.
			int nextMode = 58;
			if (this.gameOver) {
				nextMode = 59;
			}
			// spellNames must have an entry at lastSkill, the same index that chose the flash
			// colour above.
			drawOutlinedText(g, spellNames[this.lastSkill], 5, 5, colorBlack, colorRed);
			for (int elemIdx = 0; elemIdx < GameCore.heroes.length; ++elemIdx) {
				if (elemIdx != this.activeHeroIndex[0]) {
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
				GameCore.heroes[this.activeHeroIndex[0]].heightOffset = bobOffset;
				GameCore.heroes[this.activeHeroIndex[0]].draw(g, this.bulletCount - this.animPhase * 11 - this.animPhase * this.enemyCount / 5, this.bulletIndex - this.animPhase * 6 - this.animPhase * this.enemyIndex / 5 + bobOffset);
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
    public int findSpriteSlot(int effectType, int type) {
        // Returns the slot of the first entry whose resId equals effectType, searching partyList
        // when type is 0 and sprites otherwise; it returns -1 when nothing matches.
        int idx = -1;
        SlotTable arr = sprites;
        if (type == 0) arr = partyList;
        for (int i = 0; i < arr.getSize(); i++) {
            if (effectType == ((Monster) arr.get(i)).resId) {
            	idx = i;
                break;
            }
        }
        return idx;
    }

    // 通过名字查找 effectType
    public int findIdByName(String name) {
        // Returns the effectType of the first sprite whose name is equal, not that sprite's slot,
        // or -1. name must be non-null because compareTo is called on it.
        int id = -1;
        for (int i = 0; i < sprites.getSize(); i++) {
            if (name.compareTo(((Monster) sprites.get(i)).name) == 0) {
                id = ((Monster) sprites.get(i)).effectType;
                break;
            }
        }
        return id;
    }

    // 玩家方向输入，处理移动和碰撞选择
    public void onDirectionInput(int dir) {
        camera.setDirection(dir);
        // The centre of the hero's hit box, in the same offset-adjusted coordinates canPlaceSprite
        // uses, selects the cell checked for a tile script.
        int cellIdx = cellIndexAt(camera.posX + camera.offsetX + camera.hitWidth / 2, camera.posY + camera.offsetY + camera.hitHeight / 2);
        int tile = indexOfTile(cellIdx);
        // Fires only in mode 5 and only when the centre enters a new cell; mode 3 then takes over
        // from the loaded script.
        if (tile != -1 && lastTileIndex != cellIdx && gameMode == 5) {
            loadScript(imageLoader, "/" + tileScripts[tile]);
            gameMode = 3;
        }
        lastTileIndex = cellIdx;
        camera.spareB = dir;
        // Ends as -1 after a successful move; after a refused step it keeps the contact result
        // that canPlaceSprite left in animOffset, except that a left-over 0 also becomes -1.
        int savedAnimOffset = -1;
        idleTicks = 0;

        if (canPlaceSprite(camera)) {
            moveHero(camera.animState);
        } else {
            if (animOffset != 0) savedAnimOffset = animOffset;
        }

        camera.setDirection(camera.animState);
        animOffset = savedAnimOffset;

        // 记录移动轨迹
        for (int i = colorTable.length - 1; i > 0; i--) {
            colorTable[i][0] = colorTable[i - 1][0];
            colorTable[i][1] = colorTable[i - 1][1];
            colorTable[i][2] = colorTable[i - 1][2];
        }
        colorTable[0][0] = camera.posX;
        colorTable[0][1] = camera.posY;
        colorTable[0][2] = camera.animState;

        // 触发随机事件
        menuBtnW++;
        if (enemyTurn) {
            if (menuBtnW > menuBtnX && eventsLeft > 0 && Math.abs(random.nextInt() % 70) == 0) {
                counter2 = -1;
                loadBattle((String) null);
            }
        }
    }

    // 检测精灵能否移动到目标位置（精灵碰撞）
    public boolean canPlaceSprite(Monster sprite) {
        // Only the sprite with effectType 0 tracks cursorIndex; it ends as the last cell tested,
        // which is the blocking cell when a tile refuses the step.
        if (sprite.effectType == 0) cursorIndex = -1;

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
            if (sprite.effectType == 0) animOffset = -1;
            return false;
        }

        // 地图碰撞检测（9个点）
        int collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY + sprite.hitHeight);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY + sprite.hitHeight / 2);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY + sprite.hitHeight / 2);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth, screenY + sprite.hitHeight);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX, screenY + sprite.hitHeight);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
        if (!isWalkable(collisionResult)) {
            blocked = true;
            return false;
        }
        collisionResult = cellIndexAt(screenX + sprite.hitWidth / 2, screenY + sprite.hitHeight / 2);
        if (sprite.effectType == 0) cursorIndex = collisionResult;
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
                if (!sprite.equals(camera) && idx == 0 && sprite.touchTrigger && sprite.hp > 0 && gameMode == 5 && activeDialog == null) {
                    animOffset = sprite.effectType;
                    if (camera.hp > 0) {
                        loadScript(imageLoader, sprite.script);
                    }
                    changeMode(3);
                }
                // 主角碰到其他精灵时触发该精灵的事件
                if (sprite.equals(camera)) {
                    // When the hero bumps a sprite, animOffset records that sprite's effectType.
                    // If the sprite is active, it is given the hero's animState as its direction
                    // and its script runs under the same mode and dialog rules.
                    animOffset = other.effectType;
                    if (getSpriteById(animOffset) != null && gameMode == 5 && activeDialog == null && getSpriteById(animOffset).active) {
                        getSpriteById(animOffset).setDirection(camera.animState);
                        if (camera.hp > 0) {
                            loadScript(imageLoader, getSpriteById(animOffset).script);
                        }
                        changeMode(3);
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
        // Moves one stepSize against dir; for example, dir 2 (right) shifts the sprite left.
        switch (dir) {
            case 1: sprite.posY += sprite.stepSize; break;
            case 2: sprite.posX -= sprite.stepSize; break;
            case 3: sprite.posY -= sprite.stepSize; break;
            case 4: sprite.posX += sprite.stepSize; break;
        }
        // Counts pushes, including calls whose dir is outside 1 to 4 and so move nothing.
        sprite.timer++;
    }

    // 判断瓦片是否可通行
    public boolean isWalkable(int index) {
        try {
            // 检查第一个碰撞层
            if (flagBytes[index * 2 + 4] == 0) return false;
            // 检查碰撞深度以下的碰撞层
            for (int i = 0; i < collisionDepth; i++) {
                if (flagBytes[index * 2 + i + 4] < 0) return false;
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
        int heroX = camera.accumX + camera.width / 2;
        int heroY = camera.accumY + camera.height / 2;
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

    // 通过 effectType 匹配查找精灵槽位索引
    public int indexOfSpriteId(int id) {
        // Returns the slot of the first sprite whose effectType equals id, or -1.
        for (int i = 0; i < sprites.getSize(); i++) {
            if (((Monster) sprites.get(i)).effectType == id) return i;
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
        // camera.tryMove is given the screen box 0, -16, screenWidth, screenHeight.
        if (canScrollToward(dir)) {
            if (scrollMap(dir, camera.stepSize)) camera.step(dir);
            else camera.tryMove(dir, 0, -16, screenWidth, screenHeight);
        } else {
            camera.tryMove(dir, 0, -16, screenWidth, screenHeight);
        }
    }

}
