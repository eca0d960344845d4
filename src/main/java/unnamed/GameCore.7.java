/*
 * Draws every frame of the game by switching on the static gameState in four switch statements run
 * one after another, so a single state can draw in several of them. For example, states 12, 14, 20
 * and 37 first draw the map world in the first switch and then their own panels in the third. The
 * world is drawn in layers: a black clear, drawScreen and drawShaken, monsters sorted by their
 * bottom edge, tile layer 1 above them, particles, then the optional overlays. Painting also
 * changes state. It moves gameState from 41 to 42 and from 99 to 100, counts idleTimer, animTick
 * and storyCharCounts, discards timed skillMenu messages, and rotates scrollOffsets.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: holds the game state and draws the screen for it.
public class GameCore extends GameCanvas implements Runnable {
    boolean running;
    int counter;
    Image backBuffer;
    Image splashImage;
    String[] menuItems;
    int menuState2 = 0;
    /**
     * Two fixed menu labels; being static final, every instance shares the same array.
     */
    static final String[] menuLabels = new String[]{"排名", "复活"};
    ItemGrid listMenu;
    ItemGrid bank;
    public static String[] helpLines;
    private String cachedInfo = "";
    byte[] buffer = new byte[1];
    String currentName2;
    /**
     * 24 entries scaled by 1000, falling from 1000 at index 0 through 0 at index 6 to -1000 at
     * index 12, then rising back symmetrically.
     */
    int[] sinTable = new int[] { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966 };
    public int[] actionLevels = new int[20];
    public int particleCount = 0;
    static Image bgImage;
    ParticleSystem imageCache;
    ParticleSystem infoPanel;
    public boolean cacheEnabled;
    public int overlayMode = 1;
    public int score;
    boolean dirty3;
    public static int colorGreen = 0;
    /**
     * Packs alpha, red, green and blue into one ARGB int as alpha*2^24 + red*2^16 + green*2^8 +
     * blue. It is computed once at class initialisation, so later changes to the component fields
     * leave it unchanged. colorGreen is declared just above, so its 0 is already set when this
     * runs. paint uses the value to fill the band behind the battle menu in state 16.
     */
    public static int argbColor = GameCore.alpha * 16777216 + GameCore.colorRed2 * 65536 + GameCore.colorGreen * 256 + GameCore.blue;
    /**
     * Selects which branches of paint run; paint itself advances it from 41 to 42 and from 99 to
     * 100.
     */
    static byte gameState;
    /**
     * Added to elapsed once per painted frame while a timed skillMenu message shows in states 19,
     * 23, 32 and 38.
     */
    public static int frameStep;
    static Image numberImage;
    static Image adImage;
    Image itemIcon;
    Image arrowImage;
    Image logoImage;
    Image menuBgImage;
    Image[] cornerImages;
    int cornerFrame;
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

    int frameCount;

    static int colorRed = 16711680;
    static int colorWhite = 16777215;
    static int colorYellow = 16776960;
    boolean confirmed = false;
    byte animStep2 = 0;
    byte cursorOffset;

    Image[] tileImages;
    /**
     * Every entry is cast to Monster in paint, so only Monster objects may be stored here.
     */
    static SlotTable sprites = new SlotTable(30);
    /**
     * Indexed by activeIndex in states 14, 20 and 37; the entry's resId then selects a column of
     * the stat arrays.
     */
    static SlotTable partyList = new SlotTable(3);
    /**
     * Scroll offset added to every tile and monster screen position on the map.
     */
    public static int offsetX;
    public static int offsetY;
    int tileWidth;
    int tileHeight;
    int animTick;
    boolean animating;
    int animCounter;
    int scrollSteps;
    /**
     * Six values kept within 0..17; state 101 rotates them one step per frame while scrollSteps is
     * not zero.
     */
    public final int[] scrollOffsets = new int[]{0, 3, 6, 9, 12, 15};
    public int activeIndex = 0;
    /**
     * The stat arrays have length 3 and are indexed by the active member's resId, so resId must be
     * 0, 1 or 2.
     */
    int[] currentStats = new int[3];
    int[] cursorH = new int[3];
    static int[] currentHp = new int[3];
    static int[] baseStats = new int[3];
    static int[] currentAmmo = new int[3];
    static int[] maxAmmo = new int[3];
    static int[] heroAgi = new int[3];
    int[] bonusStats = new int[3];
    int[] bulletSpeed = new int[3];

    ItemGrid btnOk;
    ItemGrid btnCancel;
    ItemGrid btnHelp;

    ItemGrid battleMenu;
    ItemGrid btnLoad;
    ItemGrid skillMenu;
    ItemGrid skillList;
    ItemGrid btnItem;
    ItemGrid statusPanel;
    ItemGrid unitInfoPanel;
    ItemGrid actionMenu;
    ItemGrid backPanel;
    ItemGrid archivePanel;
    ItemGrid btnSkill;
    ItemGrid btnInfo;
    ItemGrid btnStatus;
    /**
     * State 12 shows at most two of these, starting at firstVisible.
     */
    static String[] actionNames;

    String currentItemName;
    int blinkTimer;
    int messageX;
    int elapsed;
    int firstVisible = 0;
    boolean blankBackground;
    static String[] cardNames;
    String infoText;

    /**
     * Divided by loadTotal in state 9 to size the loading bar.
     */
    private static int loadProgress;
    /**
     * The loading bar and the running figures in state 9 are drawn only while this is non-null.
     */
    private static SlotTable pauseTimer;

    /**
     * Together with skillList.highlightEnabled, this decides whether skillList is painted in state
     * 19.
     */
    public static boolean isDebug = true;
    public boolean dirty = false;
    /**
     * Becomes the alpha byte of the white fade at the end of a story page. Because it is a byte,
     * adding 8 wraps it from 120 to -128.
     */
    public byte fadeLevel;
    public boolean storyMode = false;
    public int storyPage;
    public int idleTimer;
    public String[] storyTexts;
    public int[] storyCharCounts;
    public Image storyBuffer;

    public int storyLine = 0;
    public int storyColumn = 0;
    public int storyEndTimer;
    public int storyFirstLine;
    /**
     * State 9 returns before dividing when this is zero or negative, so the bar never divides by
     * zero.
     */
    public int loadTotal;
    public int lives;
    /**
     * Text is centred as character count times this width. It also picks the taller 60-pixel
     * dialogue box in state 12 when above 19.
     */
    public int charWidth2;
    /**
     * Counts up to 7 held frames before the story text scrolls by one line.
     */
    public int storyScrollDelay;
    /**
     * Alternates 0 and 1 each frame, but only while particles exist.
     */
    int animPhase2 = 0;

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
                if (lives > 0 && frameCount % 8 == 0) {
                    int startX = 0;
                    int startY = 0;
                    if (lives == 1 || lives == 2) {
                    }
                }

                // States 22 and 23 draw the world only when cursorOffset is 16; the other states
                // in this group always draw it.
                if (gameState != 23 && gameState != 22 || cursorOffset == 16) {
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
                            // With overlayMode 2, infoPanel also spawns particles at (0,0) and
                            // draws spark images from bgImage on top of the imageCache layer.
                            if (cacheEnabled) {
                                if (imageCache != null)
                                    imageCache.drawParticles(graphics, overlayMode);
                                if (overlayMode == 2 && infoPanel != null) {
                                    infoPanel.spawnParticles(0, 0);
                                    if (bgImage != null)
                                        infoPanel
                                                .drawSparkImages(
                                                        graphics,
                                                        bgImage);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Draws a 40-pixel band starting 5 pixels above the menu, edged top and bottom
                    // with red lines, then places itemIcon at both ends of the menu content.
                    if (battleMenu != null && gameState == 16) {
                        GameCanvas.fillArea(graphics, argbColor, 0, battleMenu.originY
                                - 5, screenWidth, 40, false);
                        graphics.setColor(colorRed);
                        graphics.drawLine(0, battleMenu.originY - 5, screenWidth,
                                battleMenu.originY - 5);
                        graphics.drawLine(0, battleMenu.originY + 35, screenWidth,
                                battleMenu.originY + 35);
                        battleMenu.paint(graphics);
                        drawImageSafe(graphics, itemIcon, battleMenu.originX - 5,
                                battleMenu.originY + 11);
                        drawSprite(graphics, itemIcon, battleMenu.originX +
                                        battleMenu.getContentWidth() - 1, battleMenu.originY + 11,
                                anchor);
                    }

                    // For the panel's first two frames, while idleTimer is 0 or 1, only a small
                    // centred box is drawn. The break then leaves the whole first switch, skipping
                    // infoText, the corner images and paintOverlay for that frame.
                    if (unitInfoPanel != null) {
                        if (idleTimer <= 1) {
                            drawBorderedBox(graphics, (screenWidth - 20) / 2,
                                    (screenHeight - 20) / 2, 20, 20, true);
                            idleTimer++;
                            break;
                        }
                        paintUnitInfo(graphics);
                    }

                    // Status text is drawn in yellow at the top-left, above the world.
                    if (infoText != null)
                        drawOutlinedText(graphics, infoText, 2, 2, 0, 16776960);


                    // Anchor 20 is TOP|LEFT; the same corner image is placed at both bottom
                    // corners.
                    graphics.drawImage(cornerImages[0], 3, screenHeight - 10, 20);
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
                    graphics.drawString("发送成功", 20, 35, 20);
                else
                    graphics.drawString("发送失败", 20, 35, 20);

                graphics.drawString("确定", 2, screenHeight - 25, 20);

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
                graphics.drawString("发送中...", 20, 35, 20);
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
                    graphics.setColor(16776960);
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
                    graphics.setColor(16776960);
                    graphics.drawString("取消", 3, 104, 20);

                    graphics.setColor(0);
                }
                break;
            default:
                break;
        }

        // Runs after the first switch, so btnHelp is painted in state 22 even when the world was
        // skipped; btnHelp must be non-null then.
        switch (gameState) {
            case 22:
                btnHelp.paint(graphics);
                break;
            default:
                break;
        }

        switch (gameState) {
            case 9: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // Returning here ends paint early, which also avoids dividing by a zero loadTotal.
                if (loadTotal <= 0)
                    return;

                // Loading progress bar
                graphics.setColor(16768000);
                int barStep = 6;
                // Bar length is scaled to 115 pixels and clamped there, inside a 120-pixel frame
                // that starts 2 pixels to its left. Example: progress 30 of 60 gives 57 pixels.
                int barWidth = loadProgress * 115 / loadTotal;
                if (barWidth > 115)
                    barWidth = 115;
                if (pauseTimer != null)
                    graphics.fillRect(displayX + (screenWidth - 120) / 2 + 2,
                            displayY + screenHeight / 2, barWidth, 12);

                drawBorderedBox(graphics, displayX + (screenWidth - 120) / 2,
                        displayY + screenHeight / 2, 120, 13, false);

                // blink alternates 0 and 1 with animTick and picks the running frames.
                int blink = animTick % 2;
                // Progress is scaled to 120 pixels here and used to place the chasing figures.
                // Example: 50 of 100 gives 60, which puts the enemy frame at displayX+40.
                int fillWidth = loadProgress * 120 / loadTotal;
                if (fillWidth > 120)
                    fillWidth = 120;
                if (loadProgress * 120 / loadTotal - 50 > 130) {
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
                if (pauseTimer != null && armSprites[0][0] != null) {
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
                int idIndex = findIdByName(currentItemName);
                int iconWidth = 0;
                Monster item = null;
                if (idIndex >= 0) {
                    item = getSpriteById(idIndex);
                    iconWidth = item.width;
                }
                // The dialogue box grows from 45 to 60 pixels tall when characters are wider than
                // 19 pixels.
                int rectHeight = charWidth2 > 19 ? 60 : 45;
                drawBorderedBox(graphics, 2, screenHeight - 56, screenWidth - 4, rectHeight, true);
                drawBorderedBox(graphics, 2, screenHeight - 80, (measureText(
                        currentItemName, mediumBoldFont)) + iconWidth + 14, 25, true);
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
                drawOutlinedText(graphics, currentItemName, 8 + iconWidth + 3, screenHeight - 75, colorWhite, 0);
                int shown = 0;
                // Shows at most two action names from firstVisible, 18 pixels apart.
                for (int i = firstVisible; i < actionNames.length; i++) {
                    drawOutlinedText(graphics, actionNames[i], 9, screenHeight - 67 + 17 +
                            (i - firstVisible) * 18, 0, colorWhite);
                    if (++shown >= 2)
                        break;
                }
                // The prompt image bobs vertically at the bottom centre by blinkTimer.
                drawImageSafe(graphics, adImage, screenWidth / 2, screenHeight - 22 + blinkTimer);
                break;
            }
            case 14:
                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                    // Once the menu's frameTick reaches 3, the active member's name is boxed 25
                    // pixels above the menu. All party portraits are drawn in a row spaced by
                    // width+2, with a frame around the active one.
                    if (actionMenu.frameTick >= 3) {
                        int boxX = actionMenu.originX;
                        int boxY = actionMenu.originY;
                        String label = ((Monster) partyList.get(activeIndex)).name;
                        drawBorderedBox(graphics, boxX, boxY - 25, mediumBoldFont.stringWidth(label) + 4, 24, true);
                        drawOutlinedText(graphics, label, boxX + 2, boxY - 22, colorRed, colorWhite);
                        for (int k = 0; k < armSprites[1].length; k++) {
                            if (k == activeIndex)
                                drawBorderedBox(graphics, actionMenu.originX +
                                                k * (armSprites[1][k].getWidth() + 2) + 3, actionMenu.originY + 3,
                                        armSprites[1][k].getWidth() + 4,
                                        armSprites[1][k].getHeight() + 4, false);
                            drawImageSafe(graphics, armSprites[1][k],
                                    actionMenu.originX + k * (armSprites[1][k].getWidth() + 2) + 5, actionMenu.originY + 5);
                        }
                    }
                }
                if (skillMenu != null) {
                    // blankBackground blacks out the world drawn by the first switch before the
                    // skill menu appears.
                    if (blankBackground) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // The menu and its bobbing prompt are skipped when there are no card names.
                    // The prompt shows only when messageX is 0 or less and the menu's frameTick is
                    // past 2.
                    if (cardNames.length > 0) {
                        skillMenu.paint(graphics);
                        if (messageX <= 0 && skillMenu.frameTick > 2)
                            drawImageSafe(graphics, adImage, skillMenu.originX + skillMenu.getContentWidth() - 10,
                                    skillMenu.originY + skillMenu.getContentHeight() - 18 + animTick % 3);
                    }
                }
                break;
            case 18:
                if (btnLoad != null)
                    btnLoad.paint(graphics);

                break;
            case 19:
            case 23:
            case 32:
            case 38:
                // Inside this case the screen is redrawn only for states 19, 32 and 38, or for 23
                // when cursorOffset is 19; paintOverlay still runs in every case.
                if (gameState == 19 || gameState == 32 || gameState == 38
                        || cursorOffset == 19 && (gameState == 23 || gameState == 22)) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    paint2(graphics);
                    if (dirty && btnSkill != null)
                        btnSkill.paint(graphics);

                    if (gameState == 19 && skillList != null && isDebug && skillList.highlightEnabled)
                        skillList.paint(graphics);

                    if (actionMenu != null)
                        actionMenu.paint(graphics);

                    // Same two-frame delay as the map states: idleTimer counts to 2 before the
                    // panel is painted.
                    if (unitInfoPanel != null)
                        if (idleTimer <= 1) {
                            idleTimer++;
                        } else
                            paintUnitInfo(graphics);

                    // Shows a timed message. elapsed gains frameStep each frame, and once it
                    // reaches messageX the menu is dropped and input returns to skillList or
                    // actionMenu, depending on cursorOffset 19 or 32. Example: frameStep 100 and
                    // messageX 1500 keep it for 15 frames.
                    if (skillMenu != null) {
                        skillMenu.paint(graphics);
                        elapsed += frameStep;
                        if (elapsed >= messageX) {
                            elapsed = 0;
                            skillMenu = null;
                            if (cursorOffset == 19 && skillList != null)
                                skillList.activate();

                            if (cursorOffset == 32 && actionMenu != null)
                                actionMenu.activate();
                        }
                    }

                    if (btnItem != null)
                        btnItem.paint(graphics);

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

                statusPanel.paint(graphics);

                // resId picks the stat column, so it must be within 0..2.
                byte resId = ((Monster) partyList.get(activeIndex)).resId;
                System.out.println("displayOffY================ " + displayY + "===" +
                        (12 + (screenWidth > 175 ? 4 : 0)));
                // Stat rows start at displayY+36 and step 12 pixels, or 18 on screens wider than
                // 200, where glyphs are also 9 wide instead of 6. The HP and ammo rows step by 16
                // on wide screens. Example: at width 240 the rows fall at 36, 54, 72, 90, 108, 116
                // and 132.
                drawDigits(graphics, numberImage, cursorH[resId] + "",
                        displayX + 29 + (screenWidth > 175 ? 6 : 0), displayY +
                                36, screenWidth > 200 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, currentStats[resId] + "",
                        displayX + 29 + (screenWidth > 175 ? 6 : 0), displayY +
                                36 + (12 + (screenWidth > 200 ? 6 : 0)), screenWidth >
                                200 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, bonusStats[resId] + "",
                        displayX + 29 + (screenWidth > 175 ?
                                6 : 0), displayY + 36 + (12 + (screenWidth > 200 ? 6 : 0)) * 2,
                        screenWidth > 200 ? 9 : 6, 0);

                drawDigits(graphics, numberImage, bulletSpeed[resId] + "", displayX +
                                29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth >
                                200 ? 6 : 0)) * 3, screenWidth > 175 ? 9 : 6, 0);
                drawDigits(graphics, numberImage, heroAgi[resId] + "", displayX + 29 +
                                (screenWidth > 175 ? 6 : 0), displayY + 36 +
                                (12 + (screenWidth > 200 ? 6 : 0)) *
                                        4, screenWidth > 200 ? 9 : 6,
                        0);

                drawDigits(graphics, numberImage, currentHp[resId] + "/" + baseStats[resId],
                        displayX + 29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth > 200 ? 4 : 0)) * 5, screenWidth > 200 ?
                                9 : 6, 0);
                drawDigits(graphics, numberImage, currentAmmo[resId] + "/" + maxAmmo[resId],
                        displayX + 29 + (screenWidth > 175 ? 6 : 0),
                        displayY + 36 + (12 + (screenWidth > 200 ? 4 : 0)) * 6, screenWidth > 200 ?
                                9 : 6, 0);
                displayY = savedY;

                if (btnOk != null)
                    btnOk.paint(graphics);

                // btnOk has already been painted this frame, so at score 25 it shows once more
                // before being dropped.
                if (score == 25) {
                    if (btnOk != null)
                        btnOk = null;

                    dirty3 = false;
                }
                paintOverlay(graphics);

                break;
            }
            case 37:
                // This state has no null check, so actionMenu must exist whenever gameState is 37.
                actionMenu.paint(graphics);
                if (actionMenu.frameTick >= 3) {
                    int boxX = actionMenu.originX;
                    int boxY = actionMenu.originY;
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
                btnInfo.paint(graphics);
                btnStatus.paint(graphics);
                break;
            case 77:
                // Anchor 20 is TOP|LEFT; the menu background fills from the screen origin before
                // the cancel menu is drawn.
                graphics.drawImage(menuBgImage, 0, 0, 20);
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
                if (storyMode) {
                    if (storyTexts != null && storyPage <= storyTexts.length && storyTexts[storyPage - 1] != null
                            && storyCharCounts[storyPage - 1] < storyTexts[storyPage - 1].length()) {
                        storyLine = storyCharCounts[storyPage - 1] / 8;
                        storyColumn = storyCharCounts[storyPage - 1] % 8;
                        if (storyLine > (screenHeight - 45) / 25 && storyColumn == 0) {
                            if (storyScrollDelay < 7) {
                                storyScrollDelay++;
                                animTick = 0;
                                graphics.drawImage(storyBuffer, 0, 0, 20);
                                break;
                            }
                            storyScrollDelay = 0;
                            storyFirstLine++;
                        }
                        // The buffer is rebuilt for every new character: cleared, the logo centred
                        // at the top, and text clipped below y=42 so it never covers the logo.
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (logoImage != null)
                            bufferGraphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2, 0, 20);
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
                        graphics.drawImage(storyBuffer, 0, 0, 20);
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
                    if (storyCharCounts[storyPage - 1] >= storyTexts[storyPage - 1].length()) {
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
                            GameCanvas.fillArea(graphics, fadeLevel << 24 | 0xffffff, 0, 0, screenWidth, screenHeight, false);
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
                        (screenWidth - "是否退出游戏？".length() * charWidth2) / 2, (screenHeight - 20) / 2, 20);
                graphics.drawString("否", 2, screenHeight - 25, 20);
                graphics.drawString("是", screenWidth - "否".length() * charWidth2 - 2, screenHeight - 25, 20);
                break;
            case 79:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, 0, 20);
                break;
            case 80:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                // Return-to-main-menu prompt: the left soft key is Yes and the right is No.
                graphics.drawString("返回主菜单？",
                        (screenWidth - "返回主菜单？".length() * charWidth2) / 2, (screenHeight - 20) / 2, 20);
                graphics.drawString("是", 2, screenHeight - 25, 20);
                graphics.drawString("否", screenWidth - "否".length() * charWidth2 - 2, screenHeight - 25, 20);
                break;
            case 81:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(-1);
                // Pause screen; the hint says the right soft key returns.
                graphics.drawString("暂停中", (screenWidth - "暂停中".length() * charWidth2) / 2,
                        (screenHeight - 20) / 2 - 10, 20);
                graphics.drawString("右软键返回",
                        (screenWidth - "右软键返回".length() * charWidth2) / 2, (screenHeight - 20) / 2 + 15, 20);
                graphics.drawString("返回", screenWidth - "返回".length() * charWidth2 - 2,
                        screenHeight - Font.getDefaultFont().getHeight() - 2, 20);
                break;
            case 99:
                animTick++;
                graphics.setColor(0);
                // Anchor 0 is treated as TOP|LEFT. After 16 frames the splash gives way to the
                // logo state and animTick restarts.
                graphics.drawImage(splashImage, 0, 0, 0);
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
                if (logoImage != null)
                    graphics.drawImage(logoImage, (screenWidth - logoImage.getWidth()) / 2,
                            (screenHeight - logoImage.getHeight()) / 2, 20);
                break;
            case 101: {
                graphics.drawImage(menuBgImage, 0, 0, 20);
                // The selected item's label is centred near the bottom, with arrowImage on both
                // sides swinging in opposite directions with animTick.
                String label = archivePanel.items[archivePanel.getSelectedIndex()];
                int labelWidth = measureText(label, mediumBoldFont);
                int labelX = (screenWidth - labelWidth) / 2;
                drawImageSafe(graphics, arrowImage, labelX - 16 + animTick % 3, screenHeight - (30 + screenHeight / 8));
                drawSprite(graphics, arrowImage, labelX + 5 - animTick % 3 + labelWidth,
                        screenHeight - (30 + screenHeight / 8), anchor);
                // The emptySlot index shows a no-save message in yellow, index 4 is drawn in red,
                // and every other label in yellow.
                if (archivePanel.getSelectedIndex() == archivePanel.emptySlot)
                    drawOutlinedText(graphics, "没有存档", labelX, screenHeight - (32 + screenHeight / 8), 0, colorYellow);
                else if (archivePanel.getSelectedIndex() == 4)
                    drawOutlinedText(graphics, label, labelX, screenHeight - (32 + screenHeight / 8), 0, colorRed);
                else
                    drawOutlinedText(graphics, label, labelX, screenHeight - (32 + screenHeight / 8), 0, colorYellow);
                if (scrollSteps == 0) {
                    for (int i = 0; i < 6; i++) {
                    }
                }
                // Rotate the scroll offsets one step per frame in the pending direction
                if (scrollSteps > 0) {
                    for (int i = 0; i < 6; i++) {
                        scrollOffsets[i] = scrollOffsets[i] - 1;
                        if (scrollOffsets[i] < 0)
                            scrollOffsets[i] = 17;
                    }
                    scrollSteps--;
                }
                if (scrollSteps < 0) {
                    for (int i = 0; i < 6; i++) {
                        scrollOffsets[i] = scrollOffsets[i] + 1;
                        if (scrollOffsets[i] > 17)
                            scrollOffsets[i] = 0;
                    }
                    scrollSteps++;
                }
                paintOverlay(graphics);
                break;
            }
            case 102:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // backPanel is drawn on black, with a Return label right-aligned by character
                // count.
                backPanel.paint(graphics);
                graphics.drawString("返回", screenWidth - "返回".length() * charWidth2 - 2, screenHeight - 25, 20);
                break;
            default:
                break;
        }
    }
}
