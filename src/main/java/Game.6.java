import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements Runnable, LevelTable {
    private static int state;
    public static int elapsedMs;
    private static Animation creatureAnim1;
    private static Animation creatureAnim2;
    private static Animation monsterAnim;
    public static Animation menuGemAnim;
    public static Animation coinPanel;
    public static Animation confirmSprite;
    public static Animation bossSelectAnim;
    private static Animation levelSelectAnim;
    public static Animation backgroundAnim;
    public static Animation aboutAnim;
    public static Animation playerSubAnim;
    public static int cursorY;
    private static String[] levelChoices;
    private static int[] monsterPalette;
    private static int[] monsterIds;
    public static int[] activeIndices;
    public static int currentLevel;
    public static int currentLevel2;
    private static byte[] entryFlags;
    private static int[] cursorOffsets;
    private static int localX;
    private static int navAction;
    private static byte[] saveBuffer;
    private static boolean bossActive;
    private static int fadeStep;
    public static int currentScene;
    private static byte[][][] mapData;
    private static short[] animTable;
    private static short[] spriteTable;
    private static short[] collisionTable;
    private static byte[] paletteData;
    public static boolean cinematicLoaded;
    private static int maxX;
    private static int bulletCount;
    private static boolean snapCameraPending;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX3;
    public static int cameraY2;
    public static int cursorY3;
    public static int distance;
    public static int delayTimer;
    public static int dragDeltaY;
    public static int lockY;
    private static int cooldownTicks;
    private static boolean cameraFrozen;
    public static boolean hasSpecialItem;
    public static boolean hasBonus;
    public static boolean aboutShown;
    private static boolean dragStarted;
    private static boolean backgroundDirty;
    private static boolean fireHeld;
    public static boolean shopOpen;
    public static boolean dialogVisible;
    public static boolean confirmVisible;
    public static boolean hintVisible;
    public static boolean bossDefeated;
    private static boolean needsSaveReset;
    private static Vector widgets;
    static KeyInput activePopup;
    public static boolean hasSeenIntro;
    static int pointerX;
    static int pointerY;
    static int hitCount;
    static int missCount;
    static boolean debugDraw;
    static boolean exitRequested;
    static boolean needsRedraw;
    static int frameCounterTotal;
    private static int[] cellColors;
    private static int scrollSpeed;
    private static int idleTicks2;
    private static int lastScore;
    private static boolean pauseRequested;
    public static GameData[] sprites;
    public static Sprite activeActor;
    private static int bgOffsetX;
    private static int bgOffsetY;
    public static boolean isLoading;
    public static Graphics graphics = null;
    static int frameDelta;

    /**
     * Reads a count byte, then for each cinematic a 2-byte id, a track-count byte and two skipped
     * bytes, then its tracks. Counts read with data[pos++] are signed, so values above 127 come
     * out negative.
     */
    private static void loadCinematics(byte[] data) {
        int pos = 0;
        short numCinematics;
        mapData = new byte[numCinematics = (short) data[pos++]][][];
        animTable = new short[numCinematics];
        spriteTable = new short[numCinematics];
        for (int idx = 0; idx < numCinematics; idx++) {
            short dur = 0;
            animTable[idx] = readShort(data, pos);
            pos += 2;
            int numTracks = data[pos++];
            pos += 2;
            mapData[idx] = new byte[numTracks][];
            for (int track = 0; track < numTracks; track++) {
                int start = pos;
                // A track is a type byte and one skipped byte, then a type-specific extra (2 bytes
                // for type 2, a 2-byte value for type 3), then a 2-byte event count.
                int type = data[pos++];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        short anim = readShort(data, pos);
                        pos += 2;
                        fadeStep = (int) (fadeStep | 1L << anim);
                        break;
                }
                short numEvents = readShort(data, pos);
                pos += 2;
                for (int e = 0; e < numEvents; e++) {
                    short time = readShort(data, pos);
                    pos += 2;
                    // The cinematic's length is the largest event time over all its tracks, not a
                    // sum. dur restarts at 0 for each cinematic.
                    if (time > dur) {
                        dur = time;
                    }
                    int numParams = data[pos++];
                    for (int p = 0; p < numParams; p++) {
                        // Only the size of each command's parameters matters here
                        int cmd = data[pos++] & 255;
                        // Every command code with a payload must be listed here with its size. Any
                        // other code consumes only its own byte, so a payload after it would be
                        // read as further command codes.
                        switch (cmd) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 4;
                                break;
                            case 101:
                                pos += 4;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                pos += 4;
                                break;
                            case 32:
                            case 102:
                                pos += 2;
                                break;
                            case 34:
                            case 38:
                                pos += 4;
                                break;
                            case 35:
                            case 39:
                                pos += 6;
                                break;
                            case 36:
                                pos += 2;
                                pos += 6;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 22:
                            case 42:
                            case 103:
                            case 104:
                            case 105:
                                pos++;
                                break;
                        }
                    }
                }
                int len = pos - start;
                // Each track is copied verbatim with two trailing zero bytes. Example: a type 2
                // track with one event holding one command 32 spans 1+1+2+2+2+1+1+2 = 12 bytes and
                // is stored in 14.
                mapData[idx][track] = new byte[len + 2];
                System.arraycopy(data, start, mapData[idx][track], 0, len);
            }
            spriteTable[idx] = dur;
        }
        // collisionTable starts at -1 and paletteData at 0 for every cinematic.
        collisionTable = new short[numCinematics];
        for (int c = 0; c < collisionTable.length; c++) {
            collisionTable[c] = -1;
        }
        paletteData = new byte[numCinematics];
    }

    private static void clearCinematics() {
        mapData = null;
        animTable = null;
        spriteTable = null;
        paletteData = null;
        cinematicLoaded = false;
    }

    /**
     * delayTimer selects the camera mode. 0 eases toward the actor, 1 follows it exactly unless
     * frozen, 3 pans away with preset steps, and 2 waits and then pans back.
     */
    private static void updateCamera() {
        switch (delayTimer) {
            case 0:
                setTargetFromScreen(activeActor.posX, activeActor.posY);
                int dx = cameraX3 - scrollX;
                int dy = cameraY2 - scrollY;
                // Mode 0 moves at most 8 px per axis per call and stops once within 8 px, so a
                // small offset remains. Example: with the target 100 px to the right, scrollX
                // reaches 96 after 12 calls, and dx = 4 then stops it.
                if (dx <= -8) {
                    cursorY3 = -8;
                } else if (dx >= 8) {
                    cursorY3 = 8;
                } else {
                    cursorY3 = 0;
                }
                if (dy <= -8) {
                    distance = -8;
                } else if (dy >= 8) {
                    distance = 8;
                } else {
                    distance = 0;
                }
                scrollX += cursorY3;
                scrollY += distance;
                break;
            case 1:
                if (cameraFrozen) break;
                setTargetFromScreen(activeActor.posX, activeActor.posY);
                cursorY3 = cameraX3 - scrollX;
                distance = cameraY2 - scrollY;
                scrollX += cursorY3;
                scrollY += distance;
                break;
            case 2: {
                // A pending snap jumps straight to the target and drops back to mode 0. distance
                // still records the vertical jump made.
                if (snapCameraPending) {
                    setTargetFromScreen(activeActor.posX, activeActor.posY);
                    cursorY3 = 0;
                    distance = cameraY2 - scrollY;
                    scrollX = cameraX3;
                    scrollY = cameraY2;
                    snapCameraPending = false;
                    delayTimer = 0;
                    break;
                }
                if (Sprite.player.sprite.getAnimation() == 11) {
                    // Returning here, or during the cooldown, skips the clamp and layer refresh at
                    // the end, so the view stays unchanged on those frames.
                    if (!Sprite.player.sprite.isFinished()) return;
                    Sprite.player.sprite.setAnimation(9, -1);
                }
                if (cooldownTicks > 0) {
                    --cooldownTicks;
                    if (cooldownTicks == 0) {
                        // The cooldown's last tick shows screen 27 before the pan back begins.
                        Game.showScreen(27);
                    }
                    return;
                }
                // Mode 2 pans back toward (dragDeltaY, lockY) and returns to mode 0 once both axes
                // are within 8 px or have no step.
                boolean moveX = Math.abs(scrollX - dragDeltaY) >= 8 && cursorY3 != 0;
                boolean moveY = Math.abs(scrollY - lockY) >= 8 && distance != 0;
                if (!moveX && !moveY) {
                    delayTimer = 0;
                    return;
                }
                if (moveX) {
                    scrollX += cursorY3;
                }
                if (moveY) {
                    scrollY += distance;
                }
                break;
            }
            case 3: {
                // Mode 3 pans until it is within 16 px of the target on each axis, or that axis
                // has no step. Then player animation 11 plays once, screen 32 is shown, the steps
                // are negated and mode 2 takes over with a 6-tick cooldown.
                boolean moveX = Math.abs(cameraX3 - scrollX) >= 16 && cursorY3 != 0;
                boolean moveY = Math.abs(cameraY2 - scrollY) >= 16 && distance != 0;
                if (!moveX && !moveY) {
                    Sprite.player.sprite.setAnimation(11, 1);
                    Game.showScreen(32);
                    cooldownTicks = 6;
                    cursorY3 = -cursorY3;
                    distance = -distance;
                    delayTimer = 2;
                    return;
                }
                if (moveX) {
                    scrollX += cursorY3;
                }
                if (moveY) {
                    scrollY += distance;
                }
                break;
            }
        }
        // Keeps the view inside [0, maxX] by [0, bulletCount]. With a negative upper bound, clamp
        // yields that bound.
        scrollX = clamp(scrollX, 0, maxX);
        scrollY = clamp(scrollY, 0, bulletCount);
        Animation.setLayerScroll(0, scrollX, scrollY);
        Animation.setLayerScroll(3, scrollX, scrollY);
        Animation.refreshLayer(0);
        Animation.refreshLayer(1);
        Sprite.updateAllFlagged(true);
    }

    public static int getPointerWorldX() {
        return scrollX + pointerX;
    }

    public static int getPointerWorldY() {
        return scrollY + pointerY;
    }

    static void setTargetFromScreen(int screenX, int screenY) {
        cameraX3 = fromFixed(screenX);
        cameraY2 = fromFixed(screenY);
        // 120 and 148 are about half of the 240x297 area clipped in the menus, so the actor sits
        // near the middle. Example: an actor at 500,400 gives a view origin of 380,252 before
        // clamping.
        cameraX3 -= 120;
        cameraY2 -= 148;
        cameraX3 = clamp(cameraX3, 0, maxX);
        cameraY2 = clamp(cameraY2, 0, bulletCount);
    }

    /**
     * If max is below min, the result is max.
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    protected final void pointerPressed(int x, int y) {
        // In state 21, all pointer input goes to DialogScreen and the pointer fields here stay
        // untouched.
        if (state == 21) {
            DialogScreen.onPointerPressed(x, y);
            return;
        }
        fireHeld = false;
        backgroundDirty = false;
        hasSeenIntro = true;
        // hitCount and missCount keep the press point, while pointerX and pointerY follow drags
        // and the release.
        hitCount = x;
        missCount = y;
        pointerX = x;
        pointerY = y;
        clearKeyState();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            widgets.elementAt(i);
        }
    }

    protected final void pointerReleased(int x, int y) {
        if (state == 21) {
            DialogScreen.onPointerReleased(x, y);
            return;
        }
        pointerX = x;
        pointerY = y;
        dragStarted = false;
        backgroundDirty = false;
        hasSeenIntro = false;
        fireHeld = true;
        clearKeyState();
        activePopup = null;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            widgets.elementAt(i);
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (state == 21) {
            DialogScreen.onPointerDragged(x, y);
            return;
        }
        fireHeld = false;
        backgroundDirty = true;
        clearKeyState();
        pointerX = x;
        pointerY = y;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            widgets.elementAt(i);
        }
    }

    public static void addWidget(int left, int top, int width, int height, int popup) {
        KeyInput i = new KeyInput(left, top, width, height, popup);
        widgets.addElement(i);
        // Adding any widget clears activePopup, so a hit recorded before a rebuild is dropped.
        activePopup = null;
    }

    public static void clearWidgets() {
        widgets.removeAllElements();
        System.gc();
        // In state 20, the menu cursor survives clearing the widgets.
        if (state != 20) {
            localX = 0;
        }
        activePopup = null;
    }

    public static void resetPointerState() {
        aboutShown = false;
        hasSpecialItem = false;
        hasBonus = false;
        activePopup = null;
    }

    /**
     * Stage 0 sets up, 1 handles input, 2 draws and 3 stores the cursor in cursorOffsets[2].
     */
    private static void handleMenuStage(int stage) {
        if (stage == 0) {
            localX = 0;
            Game.requestTransition(2, 0, false);
            bgOffsetX = 1;
            bgOffsetY = 0;
            isLoading = true;
            saveBuffer = null;
            initSaveData();
        }
        if (stage == 3) {
            cursorOffsets[2] = localX;
        }
        if (stage == 1) {
            int key = findReleasedKey();
            // A tap on a row widget selects that row and forces key 5, so it is confirmed in the
            // same call.
            if (aboutShown && activePopup != null && activePopup.id < levelChoices.length) {
                localX = activePopup.id;
                resetPointerState();
                key = 5;
                Animation.resetLayer(0);
            }
            if (key == 8 || key == 1) {
                // Adding the length before % keeps the index non-negative. With three choices,
                // moving back from 0 gives 2.
                localX = (localX - 1 + levelChoices.length) % levelChoices.length;
            }
            if (key == 14 || key == 2) {
                localX = (localX + 1) % levelChoices.length;
            }
            if ((key == 18 || key == 11 || key == 5) && localX >= 0) {
                currentLevel2 = localX;
                Game.currentScene = 101;
                Game.clearRequest();
                Game.clearCinematics();
                Game.scrollX = 0;
                Game.scrollY = 0;
                Game.activeIndices = monsterPalette;
                Game.currentLevel = 18;
                Game.setPendingIndex(4);
            }
            if (key == 19) {
                navAction = 4;
                Game.currentLevel = 6;
            }
            Game.processPendingAction(true);
        }
        if (stage == 2) {
            Game.drawBackground(graphics);
            setClip(0, 0, 240, 297);
            sprites[121].drawString(graphics, getSlotString(78), 120, 60, 17);
            // Rows are 35 px apart, starting 17 px higher per choice. With three choices they sit
            // at 117, 152 and 187. The highlight spans 9 px above each row's y to 11 px below.
            int startY = 168 - levelChoices.length * 17;
            sprites[121].setPalette(0);
            for (int i = 0; i < levelChoices.length; ++i) {
                if (i == localX) {
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(80, startY + i * 35 - 9, 80, 20);
                }
                sprites[121].drawString(graphics, (getSlotString(46) + (i + 1)).toUpperCase(), 120, startY + i * 35, 17);
            }
            isLoading = false;
        }
    }

    private static void handleLevelSelectStage(int stage) {
        if (stage == 0) {
            if (creatureAnim1 == null) {
                creatureAnim1 = new Animation(sprites[117], 0, 0);
            }
            if (creatureAnim2 == null) {
                creatureAnim2 = new Animation(sprites[117], 0, 0);
            }
            creatureAnim2.setAnimation(1, -1);
            creatureAnim1.setAnimation(0, -1);
            if (menuGemAnim == null) {
                menuGemAnim = new Animation(sprites[117], 0, 0);
            }
            // cellColors becomes a compacted list of the levels with flag 4 set, and
            // frameCounterTotal counts the entries written.
            cellColors = new int[LevelTable.LEVELS.length];
            Game.loadData(false, false, true);
            for (int i = 0; i < LevelTable.LEVELS.length; i++) {
                if ((Stats.getLevelFlags(i) & 4) != 0) {
                    cellColors[frameCounterTotal] = i;
                    frameCounterTotal++;
                }
            }
            // This equals frameCounterTotal - 1 in every case: the last list index, or -1 when the
            // list is empty.
            lastScore = frameCounterTotal > 0 && frameCounterTotal < 2 ? 0 : frameCounterTotal - 1;
            idleTicks2 = 0;
            Game.requestTransition(2, -1, false);
            needsRedraw = true;
            pauseRequested = false;
        }
        if (stage == 1) {
            if (needsRedraw) {
                Game.addWidget(0, 0, 240, 297, 213);
                Game.requestTransition(2, 0, false);
                Game.addWidget(0, 257, 62, 40, 202);
                if (!debugDraw) {
                    if (frameCounterTotal > 0) {
                        for (int i = 0; i < 3; i++) {
                            // Row widgets take ids 0 to 2. 202 is the back button, 203 and 204 the
                            // arrows above and below the list.
                            Game.addWidget(14, 83 + i * 50, 480, 40, i);
                        }
                        Game.addWidget(90, 43, 60, 30, 203);
                        Game.addWidget(90, 233, 60, 30, 204);
                    }
                } else {
                    // In the detail view, the two buttons are widgets 354 and 309.
                    Game.addWidget(130, 178, 125, 82, 354);
                    Game.addWidget(65, 178, 125, 82, 309);
                }
                needsRedraw = false;
            }
            int keyConsumed = findReleasedKey();
            if (aboutShown && activePopup != null && activePopup.id == 202 && !shopOpen) {
                shopOpen = true;
                menuGemAnim = new Animation(sprites[117], 0, 0);
                menuGemAnim.setAnimation(6, 1);
                resetPointerState();
            }
            if (shopOpen && menuGemAnim != null) {
                menuGemAnim.update(frameDelta);
            }
            if (!debugDraw) {
                if (creatureAnim1 != null) {
                    creatureAnim1.setPosition(120, 58);
                    creatureAnim1.update(frameDelta);
                }
                if (creatureAnim2 != null) {
                    creatureAnim2.setPosition(120, 248);
                    creatureAnim2.update(frameDelta);
                }
                if (aboutShown && activePopup != null && activePopup.id < 3 && !needsSaveReset) {
                    // At the last list position, a tap on row id is accepted only when id <
                    // frameCounterTotal % 3 or the count is a multiple of 3. Otherwise the stage
                    // returns at once, and processPendingAction is skipped for this frame.
                    if (idleTicks2 != lastScore || frameCounterTotal % 3 == 0 || activePopup.id < frameCounterTotal % 3) {
                        needsSaveReset = true;
                        scrollSpeed = activePopup.id;
                        levelSelectAnim = new Animation(sprites[0], 0, 0);
                        levelSelectAnim.setAnimation(47, 1);
                        levelSelectAnim.setPosition(14, 83 + activePopup.id * 50);
                        resetPointerState();
                    } else {
                        return;
                    }
                } else if (aboutShown && activePopup != null && activePopup.id == 203 && !hintVisible && idleTicks2 > 0) {
                    hintVisible = true;
                    backgroundAnim = new Animation(sprites[117], 0, 0);
                    backgroundAnim.setAnimation(9, 1);
                    backgroundAnim.setPosition(120, 58);
                    resetPointerState();
                } else if (aboutShown && activePopup != null && activePopup.id == 204 && !bossDefeated && idleTicks2 < lastScore) {
                    bossDefeated = true;
                    aboutAnim = new Animation(sprites[117], 0, 0);
                    aboutAnim.setAnimation(10, 1);
                    aboutAnim.setPosition(120, 248);
                    resetPointerState();
                }
                if (hintVisible && backgroundAnim != null) {
                    backgroundAnim.update(frameDelta);
                }
                if (bossDefeated && aboutAnim != null) {
                    aboutAnim.update(frameDelta);
                }
                if (needsSaveReset && levelSelectAnim != null) {
                    levelSelectAnim.update(frameDelta);
                }
                // A select key, or animation 47 finishing after a row tap, switches to the detail
                // view and rebuilds the widgets.
                if (keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18 || (needsSaveReset && levelSelectAnim != null && levelSelectAnim.isFinished())) {
                    needsSaveReset = false;
                    levelSelectAnim = null;
                    resetPointerState();
                    debugDraw = true;
                    needsRedraw = true;
                    bossActive = false;
                }
                if (keyConsumed == 19 || (aboutShown && activePopup != null && activePopup.id == 202)) {
                    exitRequested = false;
                    navAction = 4;
                    shopOpen = false;
                    menuGemAnim = null;
                    currentLevel = 6;
                }
                // With exactly two entries, pauseRequested records which one is in view, so steps
                // back and forward have to alternate.
                if ((keyConsumed == 8 || keyConsumed == 1) && (lastScore >= 2 || pauseRequested)) {
                    int barIdx = idleTicks2 - 1;
                    // Positions wrap over lastScore + 1 entries. With lastScore 4, moving back
                    // from 0 gives (-1 + 5) % 5 = 4.
                    idleTicks2 = (barIdx + lastScore + 1) % (lastScore + 1);
                    pauseRequested = !pauseRequested;
                }
                if ((keyConsumed == 14 || keyConsumed == 2) && (lastScore >= 2 || !pauseRequested)) {
                    int barIdx = idleTicks2 + 1;
                    idleTicks2 = (barIdx + lastScore + 1) % (lastScore + 1);
                    pauseRequested = !pauseRequested;
                }
            } else {
                // These keys toggle which detail button is active. The active one blinks.
                if (keyConsumed == 10 || keyConsumed == 3 || keyConsumed == 12 || keyConsumed == 4) {
                    bossActive = !bossActive;
                }
                if ((keyConsumed == 19 || ((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && !bossActive) || (aboutShown && activePopup != null && activePopup.id == 354)) {
                    if (dialogVisible) {
                        coinPanel.update(frameDelta);
                    }
                }
                if (confirmVisible) {
                    confirmSprite.update(frameDelta);
                }
                if (((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && !bossActive || (confirmVisible && confirmSprite != null && confirmSprite.isFinished())) {
                    debugDraw = false;
                    confirmVisible = false;
                    confirmSprite = null;
                    needsRedraw = true;
                }
                // A level starts on a select key with the second button active, or on a tap on 309
                // when the level's data has flag 4.
                if (((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && bossActive || (aboutShown && activePopup != null && activePopup.id == 309 && (Stats.getData(cellColors[idleTicks2 + scrollSpeed]) & 4) != 0)) {
                    Game.navAction = 1;
                    Game.currentLevel = 18;
                    Game.activeIndices = monsterIds;
                    exitRequested = true;
                    dialogVisible = false;
                    coinPanel = null;
                    Stats.setData(cellColors[idleTicks2 + scrollSpeed] , null , null );
                    Game.setScreen(102);
                }
                if (keyConsumed == 19 || (aboutShown && activePopup != null && activePopup.id == 202)) {
                    debugDraw = false;
                    needsRedraw = true;
                    shopOpen = false;
                    menuGemAnim = null;
                }
            }
            Game.processPendingAction(true);
        }
        if (stage == 2) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                sprites[0].drawFrame(graphics, 147, 120, 0, 0);
            }
            if (!debugDraw) {
                drawCenteredLabel(70, 0);
                // Row i (-1, 0, 1) shows entry idleTicks2 + i, wrapped over lastScore + 1. With
                // lastScore 0 only the middle row is drawn, and with lastScore 1 one outer row is
                // skipped depending on pauseRequested.
                for (int i = -1; i < 2; ++i) {
                    if (lastScore == 0 && i != 0) {
                        continue;
                    }
                    if (lastScore == 1 && (pauseRequested && i == 1 || !pauseRequested && i == -1)) {
                        continue;
                    }
                    sprites[0].drawFrame(graphics, i != scrollSpeed ? 148 : 149, 14, 83 + (i + 1) * 50, 0);
                    drawLabel(120, i != scrollSpeed ? 2 : 3, getSlotString(287 + cellColors[(idleTicks2 + i + (lastScore + 1)) % (lastScore + 1)]), 126, 91 + (i + 1) * 50, 17);
                    drawLabel(121, i != scrollSpeed ? 0 : 2, new StringBuffer().append("").append(cellColors[(idleTicks2 + i + (lastScore + 1)) % (lastScore + 1)] + 1).toString(), 24, 96 + (i + 1) * 50, 17);
                }
                // Each arrow is drawn only when there is a further entry in its direction.
                if (lastScore > 0 && (lastScore >= 2 || pauseRequested)) {
                    if (hintVisible && backgroundAnim != null) {
                        backgroundAnim.draw();
                    } else if ((hasSpecialItem || hasBonus) && activePopup != null && activePopup.id == 203) {
                        sprites[117].drawFrame(graphics, 3, 120, 58, 0);
                    } else {
                        creatureAnim1.draw();
                    }
                }
                if (lastScore > 0 && (lastScore >= 2 || !pauseRequested)) {
                    if (bossDefeated && aboutAnim != null) {
                        aboutAnim.draw();
                    } else if ((hasSpecialItem || hasBonus) && activePopup != null && activePopup.id == 204) {
                        sprites[117].drawFrame(graphics, 5, 120, 248, 0);
                    } else {
                        creatureAnim2.draw();
                    }
                }
            } else {
                sprites[117].drawFrame(graphics, 14, 120, 45, 0);
                sprites[117].drawFrame(graphics, 15, 120, 160, 0);
                if ((Stats.getLevelFlags(cellColors[idleTicks2 + scrollSpeed]) & 4) != 0) {
                    if (bossActive) {
                        // Bit 0x200 of the clock flips every 512 ms, so the active button
                        // alternates between its two frames at that rate.
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150, 65, 178, 0);
                    } else {
                        sprites[0].drawFrame(graphics, 150, 65, 178, 0);
                    }
                    if (dialogVisible && coinPanel != null) {
                        coinPanel.draw();
                    }
                }
                if (!bossActive) {
                    sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152, 130, 178, 0);
                } else {
                    sprites[0].drawFrame(graphics, 152, 130, 178, 0);
                }
                if (confirmVisible && confirmSprite != null) {
                    confirmSprite.draw();
                }
                int i = cellColors[idleTicks2 + scrollSpeed];
                int it = LevelTable.LEVELS[i][7];
                int h = sprites[121].getLineHeight();
                // Slot 4096 + i * 12 must hold a decimal integer, or parseInt throws
                // NumberFormatException.
                int dt = Integer.parseInt(getSlotString(4096 + i * 12));
                // Each item type takes two string slots, so type 3 reads slot 112.
                drawLabel(121, 1, getSlotString(106 + (it << 1)), 120, 148 - (h << 1) - 10 - 30, 3);
                // Formats dt as two digits: 7 gives "07" and 23 gives "23". Higher digits are
                // dropped, so 123 also gives "23".
                drawLabel(121, 0, new StringBuffer().append(getSlotString(122)).append(" ").append(getSlotString(123)).append("").append(dt < 10 ? 0 : dt / 10 % 10).append("").append(dt < 10 ? dt : dt % 10).append(":").toString(), 120, 108, 3);
                sprites[121].setLineSpacing(10);
                sprites[121].drawWrappedString(graphics, getSlotString(287 + dt - 1), sprites[121].layoutText(getSlotString(287 + dt - 1), 230, 0), 120, 148 + (h << 1) - 10 - 30, 0, 1000, 17);
                sprites[121].resetLineSpacing();
            }
        }
    }

}
