import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable, LevelTable {
    private static int previousState;
    private static int state;
    public static int nextState;
    private static boolean hasPendingTransition;
    private static boolean stateJustChanged;
    private static int stateFrames;
    public static int elapsedMs;
    public static Animation dataStore;
    public static Animation backdrop;
    private static Animation selectAnimation;
    public static Animation backAnimation;
    public static Animation audioLayer;
    public static Animation confirmSprite;
    private static Animation popupSprite;
    public static Animation aboutScreen;
    public static Animation leftArrowAnimation;
    public static Animation rightArrowAnimation;
    public static int cursorX;
    public static int cursorY;
    private static int[] keyCodes;
    public static int currentLevel;
    private static int[] bottomMenu;
    private static int[] bulletTypes;
    private static int[] cursorOffsets;
    private static int[] menuEntries;
    private static int selectedItem;
    private static int entryZoneBase;
    private static int menuMode;
    private static int menuOffset;
    private static int entryCount;
    private static int visibleCount;
    private static int navAction;
    private static boolean messageBoxActive;
    private static boolean confirmPending;
    private static int dialogType;
    private static int dialogCode;
    private static String messageText;
    private static int dialogChoice;
    private static boolean dialogCancelable;
    public static boolean compiling;
    public static boolean hasMusic;
    private static boolean soundEnabled;
    private static int pendingScreen;
    private static boolean hasNext;
    static boolean allowInput;
    private static boolean bossActive;
    static boolean key2Pressed;
    public static Sprite[] entries;
    public static int counterValue;
    public static int limitValue;
    private static byte[][][] mapData;
    private static short[] animTable;
    public static int lockY;
    public static boolean cheatActive;
    public static boolean touchDown;
    public static boolean touchDragged;
    public static boolean touchTapped;
    private static boolean pendingTouchDown;
    private static boolean pendingDrag;
    private static boolean pendingTap;
    public static boolean selectAnimating;
    public static boolean backAnimating;
    public static boolean dialogVisible;
    public static boolean confirmVisible;
    public static boolean leftAnimating;
    public static boolean rightAnimating;
    static TouchZone touchedZone;
    private static int pageIndex;
    private static int pageCount;
    private static int firstPage;
    private static int lastPage;
    private static int returnMode;
    private static boolean inputBlocked;
    public static SpriteSheet[] sheets;
    private static int scrollDirection;
    private static int scrollOffset;
    public static short[] lineBreaks;
    public static boolean needsRedraw;
    private static int canvasHeight;
    private static long idleSince;
    public static boolean keyRepeating;
    public static Graphics graphics = null;
    static boolean paused;
    private static int runState;
    private static long currentTime;
    private static boolean forceRedraw;
    private static int screenWidth = 240;
    private static int screenHeight = 302;
    private static Display display;
    private static boolean threadStarting;
    private static MIDlet midlet;
    private static int frameMillis = 66;
    private long lastFrameTime;
    private static int frameSleep = -1;
    static int frameDelta;
    private static long nextTick;
    static Game instance;
    private static byte[] keyState;
    private static byte[] inputBuffer;
    private static Hashtable defaultKeyMap;
    private static Hashtable gameActionKeyMap;
    private static int keyBufferSize = 24;
    private static Random random;
    private static byte[][] soundData;

    // Paged help screen; message 0 sets up, 1 updates, 2 paints.
    private static void helpScreen(int message) {
        if (message == 0) {
            firstPage = 437;
            lastPage = 450;
            // 450 - 437 + 1 = 14 text pages, plus 2 extra pages taken from slots 148 and 149, so
            // 16 pages in all.
            pageCount = 450 - firstPage + 1 + 2;
            requestTransition(2, -1, false);
            clearZones();
            addWidget(0, 0, 240, 297, 213);
            addWidget(0, 257, 67, 40, 202);
            addWidget(25, 100, 75, 45, 205);
            addWidget(345, 100, 75, 45, 206);
            pageIndex = 0;
            sheets[120].prepare();
            // The archive is opened once for both sheets and only when at least one of them is
            // missing. Each sheet is loaded only if still null.
            if (sheets[75] == null || sheets[77] == null) {
                openArchive("/7");
                if (sheets[75] == null) {
                    sheets[75] = loadSpriteSheet(75, 1, false, false);
                }
                if (sheets[77] == null) {
                    sheets[77] = loadSpriteSheet(77, 1, false, false);
                }
                closeArchive();
            }
        }
        if (message == 1) {
            int key = findReleasedKey();
            if (touchTapped && touchedZone != null && touchedZone.id == 202 && !backAnimating) {
                backAnimating = true;
                backAnimation = new Animation(sheets[117], 0, 0);
                backAnimation.play(6, 1);
                consumeTouch();
            } else if (touchTapped && touchedZone != null && touchedZone.id == 205 && !leftAnimating) {
                leftAnimating = true;
                leftArrowAnimation = new Animation(sheets[117], 0, 0);
                leftArrowAnimation.play(8, 1);
                leftArrowAnimation.setPosition(40, 120);
                consumeTouch();
            } else if (touchTapped && touchedZone != null && touchedZone.id == 206 && !rightAnimating) {
                rightAnimating = true;
                rightArrowAnimation = new Animation(sheets[117], 0, 0);
                rightArrowAnimation.play(7, 1);
                rightArrowAnimation.setPosition(360, 120);
                consumeTouch();
            }
            if (backAnimating) {
                backAnimation.update(frameDelta);
            }
            if (leftAnimating && leftArrowAnimation != null) {
                leftArrowAnimation.update(frameDelta);
            }
            if (rightAnimating && rightArrowAnimation != null) {
                rightArrowAnimation.update(frameDelta);
            }
            if (key == 19) {
                backAnimating = false;
                backAnimation = null;
                showScreen(18);
                // Back returns to state 10 if help was entered from 10, and to 16 otherwise.
                // Coming from 16 sets returnMode 2, which makes the options screen preselect item
                // 1.
                requestState(previousState == 10 ? 10 : 16);
                messageText = null;
                if (previousState == 16) {
                    returnMode = 2;
                }
            }
            if (key == 10 || key == 3) {
                // Page turns wrap in both directions: before page 0 comes the last page, and after
                // the last page comes page 0.
                if (--pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                leftAnimating = false;
                leftArrowAnimation = null;
            }
            if (key == 12 || key == 4) {
                if (++pageIndex > pageCount - 1) {
                    pageIndex = 0;
                }
                consumeTouch();
                rightAnimating = false;
                rightArrowAnimation = null;
            }
        }
        if (message == 2) {
            graphics.setColor(0);
            fillRect(0, 0, 240, 297);
            if (sheets[0] != null) {
                sheets[0].drawFrame(graphics, 143, 0, 0, 0);
            }
            int titleWidth = sheets[0].frameWidth(162);
            // Shift binds looser than minus, so this is (240 - titleWidth) >> 1, which centres the
            // title on the 240-pixel width.
            sheets[0].drawFrame(graphics, 162, 240 - titleWidth >> 1, 0, 0);
            sheets[121].drawString(graphics, getSlotString(79), 120, 25, 3);
            int textId = firstPage + pageIndex;
            int page = pageIndex + 1;
            if (textId == lastPage + 1) {
                textId = 148;
            } else if (textId == lastPage + 2) {
                textId = 149;
            }
            messageText = getSlotString(textId);
            // The text is wrapped at 180 px on every paint, because messageText changes with the
            // page.
            lineBreaks = sheets[120].wrapText(messageText, 180, 0);
            sheets[120].setFontStyle(0);
            // The two extra pages, 15 and 16, start their text higher to make room for a picture
            // below it.
            if (page > 14) {
                sheets[120].drawWrapped(graphics, messageText, lineBreaks, 30, 106, 0, 999, 6);
            } else {
                sheets[120].drawWrapped(graphics, messageText, lineBreaks, 30, 158, 0, 999, 6);
            }
            if (page == 11) {
                sheets[0].drawFrame(graphics, 31, 120, 86, 0);
            }
            if (page == 12) {
                sheets[75].drawFrame(graphics, 91, 90, 86, 0);
            }
            if (page == -1) {
                sheets[75].drawFrame(graphics, 18, 120, 106, 0);
            }
            if (page == -1) {
                sheets[75].drawFrame(graphics, 20, 120, 106, 0);
            }
            if (page == 14) {
                sheets[75].drawFrame(graphics, 81, 72, 86, 0);
            }
            if (page > 14) {
                // Page 15 draws frame 37 and page 16 draws frame 38, each centred on x = 224 (41 +
                // 183) at y 225.
                int frame = 37 + (page - 15);
                int frameWidth = sheets[77].frameWidth(frame);
                sheets[77].drawFrame(graphics, frame, 41 - (frameWidth >> 1) + 183, 225, 0);
            }
            sheets[120].setFontStyle(1);
            sheets[120].drawString(graphics, "" + (pageIndex + 1) + "/" + pageCount, 120, 277, 17);
            int bounce = 0;
            // Bit 0x200 of the clock flips every 512 ms, so the two arrows step 2 px apart and
            // back as a blink.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                bounce += 2;
            }
            sheets[117].drawFrame(graphics, 20, 18 - bounce, 148, 0);
            sheets[117].drawFrame(graphics, 18, bounce + 222, 148, 0);
        }
    }

    // Options menu; message 0 sets up, 1 updates, 2 paints, 3 leaves.
    private void optionsScreen(int message) {
        if (message == 0) {
            setItems(2, bulletTypes, 4);
            markItem(86, true);
            markItem(81, true);
            addWidget(0, 0, 240, 297, 213);
            // Rows start 17 px higher per visible entry and are placed 55 px apart. Zone ids run
            // from entryZoneBase upward.
            int top = 138 - Math.min(entryCount, visibleCount) * 17;
            for (int i = 0; i < Math.min(entryCount, visibleCount); i++) {
                addWidget(20, top + i * 55, 200, 28, entryZoneBase + i);
            }
            addWidget(0, 257, 67, 40, 202);
            // returnMode 2 preselects the second entry only once; it is set to 1 right after.
            if (returnMode != 2) {
                selectedItem = 0;
            } else {
                selectedItem = 1;
            }
            returnMode = 1;
            requestTransition(2, 0, false);
            visibleCount = entryCount;
            if (backAnimation == null) {
                backAnimation = new Animation(sheets[117], 0, 0);
            }
            scrollDirection = 1;
            scrollOffset = 0;
            needsRedraw = true;
        }
        if (message == 3) {
            // On leaving, the selection is stored in cursorOffsets[2].
            cursorOffsets[2] = selectedItem;
        }
        if (message == 1) {
            updateMenu();
            int key = findReleasedKey();
            // The zone id is used directly as an index into menuEntries, and only ids 0 to 3 count
            // as entries. Entries with bit 31 set ignore taps.
            if (touchTapped && touchedZone != null && touchedZone.id > -1 && touchedZone.id < 4 && !selectAnimating
                    && (menuEntries[touchedZone.id] & 0x80000000) != Integer.MIN_VALUE) {
                selectAnimating = true;
                selectedItem = touchedZone.id;
                selectAnimation = new Animation(sheets[117], 0, 0);
                selectAnimation.play(3, 1);
                consumeTouch();
                if (selectedItem != 210) {
                    key = 5;
                }
            } else if (touchTapped && touchedZone != null && touchedZone.id == 202 && !backAnimating) {
                backAnimating = true;
                backAnimation.play(6, 1);
                consumeTouch();
            }
            if (backAnimating) {
                backAnimation.update(frameDelta);
            }
            if (selectedItem >= 0 && (key == 18 || key == 11 || key == 5)) {
                // Entries are compared on their low 28 bits, so flag bits above those never change
                // which action runs.
                if ((menuEntries[selectedItem] & 0xfffffff) == 29) {
                    // The assignment flips soundEnabled and the branch tests the new value: on
                    // takes the first branch, off the second.
                    if (soundEnabled = !soundEnabled) {
                        showScreen(17);
                    } else {
                        Animation.reset(0);
                    }
                    consumeTouch();
                } else if ((menuEntries[selectedItem] & 0xfffffff) == 79) {
                    navAction = 4;
                    currentLevel = 20;
                    showScreen(17);
                }
            } else if (key == 19) {
                backAnimating = false;
                backAnimation = null;
                navAction = 4;
                currentLevel = 15;
                showScreen(18);
            }
            processPendingAction(true);
        }
        // Painting is skipped unless something asked for a redraw. forceRedraw is set on resume
        // and cleared after every frame.
        if (message == 2 && (needsRedraw || forceRedraw)) {
            if (sheets[0] != null) {
                sheets[0].drawFrame(graphics, 143, 0, 0, 0);
                drawLabel(78, 0);
            }
            drawTitle(168);
            markDirty(0, 0, 240, 297);
        }
    }

    Game(Object aMidlet, Object aDisplay) {
        super();
        // runState -1 lets startThread start the loop. threadStarting stays true until run begins
        // and holds back repaint in resumeGame.
        instance = this;
        runState = -1;
        threadStarting = true;
        midlet = (MIDlet) aMidlet;
        display = (Display) aDisplay;
        enableFullScreen();
        gameActionKeyMap = new Hashtable();
        defaultKeyMap = new Hashtable();
        defaultKeyMap.put(new Integer(48), new Integer(6));
        defaultKeyMap.put(new Integer(49), new Integer(7));
        defaultKeyMap.put(new Integer(50), new Integer(1));
        defaultKeyMap.put(new Integer(51), new Integer(9));
        defaultKeyMap.put(new Integer(52), new Integer(3));
        defaultKeyMap.put(new Integer(53), new Integer(5));
        defaultKeyMap.put(new Integer(54), new Integer(4));
        defaultKeyMap.put(new Integer(55), new Integer(13));
        defaultKeyMap.put(new Integer(56), new Integer(2));
        defaultKeyMap.put(new Integer(57), new Integer(15));
        defaultKeyMap.put(new Integer(35), new Integer(17));
        defaultKeyMap.put(new Integer(42), new Integer(16));
        // -6 and -7 become 18 and 19, which the screens handle as confirm and back.
        defaultKeyMap.put(new Integer(-6), new Integer(18));
        defaultKeyMap.put(new Integer(-7), new Integer(19));
        // Game-action codes -1 to -4 become 1 to 4, which the repeat checks read as up, down, left
        // and right. -5 becomes 5, which menus take as select.
        gameActionKeyMap.put(new Integer(-5), new Integer(5));
        gameActionKeyMap.put(new Integer(-1), new Integer(1));
        gameActionKeyMap.put(new Integer(-2), new Integer(2));
        gameActionKeyMap.put(new Integer(-3), new Integer(3));
        gameActionKeyMap.put(new Integer(-4), new Integer(4));
        nextTick = System.currentTimeMillis();
        lastFrameTime = nextTick;
        mapKey(false, 54, 8);
        mapKey(false, 50, 10);
        mapKey(false, 56, 12);
        mapKey(false, 52, 14);
        mapKey(false, 53, 11);
        // stateJustChanged is already true, so the first frame sends message 0 to state 1.
        state = 1;
        previousState = -1;
        nextState = -1;
        hasPendingTransition = false;
        stateJustChanged = true;
        stateFrames = 0;
        elapsedMs = 0;
        canvasHeight = (short) getHeight();
    }

    // The four key checks below fire at once, then repeat after a hold.
    public static boolean isLeftRepeated() {
        // idleSince is shared by all four directions, so switching direction within 100 ms of a
        // fire keeps repeating without a new delay.
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(10) && !isKeyDown(3)) {
            return false;
        }
        // keyRepeating ends up true only on the fire that starts a hold delay, and false on the
        // repeats that follow it.
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        // First fire: idleSince moves 200 ms into the future, so sinceLast stays negative and
        // blocks firing during the hold delay. For example, a press at t=0 fires, nothing fires
        // until t=200, and after that every frame that arrives within 100 ms of the last one
        // fires. A gap over 100 ms counts as a fresh press.
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    public static boolean isRightRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(12) && !isKeyDown(4)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    public static boolean isUpRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(8) && !isKeyDown(1)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    public static boolean isDownRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(14) && !isKeyDown(2)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    public final void hideNotify() {
        if (isLoaded()) {
            Animation.reset(0);
            if (pendingScreen >= 0) {
                hasNext = true;
            }
        }
        pauseGame();
        dispatchMessage(5);
    }

    public final void showNotify() {
        Animation.reset(0);
        if (pendingScreen >= 0) {
            hasNext = true;
        }
        resumeGame();
        dispatchMessage(4);
        // Re-showing the pending screen is skipped in states 15, 4 and 21, and when Stats.mode is
        // 2.
        if (hasNext && state != 15 && state != 4 && state != 21 && Stats.mode != 2) {
            showScreenAnimated(pendingScreen, true);
        }
        bossActive = false;
        if (state == 3) {
            dialogChoice = 0;
        } else {
            dialogChoice = 1;
        }
        if (allowInput) {
            ScriptedScene.menuChoice = 2;
        }
        Stats.hintShown = false;
        Stats.dirtyFlag = true;
        Stats.vibrationOn = true;
    }

    protected final void startThread() {
        // A running loop has runState 0 or more, so a second call never starts another thread.
        if (runState >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 302;
        keyState = new byte[keyBufferSize];
        inputBuffer = new byte[keyBufferSize];
        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        runState = 0;
        new Thread(this).start();
    }

    protected static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        Animation.release();
    }

    protected final void resumeGame() {
        if (!paused) {
            return;
        }
        // All frame clocks restart at now, so time spent paused never counts as frame time.
        long now = System.currentTimeMillis();
        currentTime = now;
        nextTick = now;
        lastFrameTime = now;
        paused = false;
        enableFullScreen();
        forceRedraw = true;
        if (!threadStarting) {
            repaint();
        }
        // Keys held or released during the pause are dropped, so they do not fire on resume.
        clearKeyState();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    private void enableFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    protected static final void stopGame() {
        runState = -1;
    }

    public final void run() {
        try {
            enableFullScreen();
            threadStarting = false;
            while (runState >= 0) {
                if (paused) {
                    // While paused, only keeps lastFrameTime from running ahead of the clock; no
                    // frames, input or messages are processed.
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                } else {
                    repaint();
                    serviceRepaints();
                    // Taps are one-frame events: the pending tap is cleared once copied, while
                    // down and drag keep their last pending values.
                    touchTapped = pendingTap;
                    touchDown = pendingTouchDown;
                    touchDragged = pendingDrag;
                    pendingTap = false;
                    // Message 3 reaches the old state's handler before state changes. The new
                    // state then gets message 0 in the same frame through stateJustChanged.
                    if (hasPendingTransition) {
                        dispatchMessage(3);
                        hasPendingTransition = false;
                        stateJustChanged = true;
                        previousState = state;
                        state = nextState;
                        nextState = -1;
                    }
                    if (stateJustChanged) {
                        stateJustChanged = false;
                        stateFrames = 0;
                        elapsedMs = 0;
                        dispatchMessage(0);
                    }
                    if (messageBoxActive) {
                        if (!inputBlocked) {
                            int key = findReleasedKey();
                            if (dialogType == 1 && (key == 10 || key == 3 || key == 12 || key == 4)) {
                                // Toggles the choice between 0 and 1; cancelling below sets it to
                                // 2.
                                dialogChoice = (dialogChoice + 1) % 2;
                                needsRedraw = true;
                            }
                            int savedItem = selectedItem;
                            if (key == 18 || key == 5 || key == 11) {
                                if (dialogCode != 28) {
                                    showScreen(17);
                                }
                                switch (state) {
                                    case 3: {
                                        addWidget(0, 0, 240, 297, 0);
                                        break;
                                    }
                                    case 10: {
                                        setItems(2, bulletTypes, 4);
                                        if ((compiling || hasMusic)) {
                                            menuMode = 2;
                                            menuOffset = 0;
                                        } else {
                                            markItem(86, false);
                                        }
                                        requestTransition(2, 0, false);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (dialogVisible) {
                                    dialogVisible = false;
                                    audioLayer = null;
                                } else if (confirmVisible) {
                                    confirmVisible = false;
                                    confirmSprite = null;
                                }
                                navAction = 3;
                                confirmPending = true;
                            }
                            // messageText must be non-null whenever the box is active and input is
                            // not blocked, since it is read here every frame.
                            if (messageText.endsWith(getSlotString(92))) {
                                setItems(0, bottomMenu, 3);
                                if (!compiling) {
                                    markItem(95, true);
                                }
                                if (!hasMusic) {
                                    markItem(70, true);
                                }
                                if (!cheatActive) {
                                    markItem(122, true);
                                    markItem(97, true);
                                }
                                switch (state) {
                                    case 3: {
                                        addWidget(0, 0, 240, 297, 0);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                boolean dialogOpen = DialogScreen.isOpen();
                                if (dialogOpen) {
                                    // Both flag values keep the item id in their low 28 bits:
                                    // 0x60000048 ends in 72 and 0x2000004B ends in 75. The high
                                    // bits carry the extra flags.
                                    setItemFlags(72, 1610612808);
                                } else {
                                    markItem(72, true);
                                }
                                if (!DialogScreen.isWaiting()) {
                                    markItem(75, true);
                                } else {
                                    setItemFlags(75, 536870987);
                                }
                                navAction = 3;
                                confirmPending = true;
                            }
                            if (dialogType == 1 && dialogCancelable && key == 19) {
                                confirmPending = true;
                                navAction = 3;
                                showScreen(18);
                                dialogChoice = 2;
                            }
                            processPendingAction(true);
                            // Restores the menu selection so that handling the dialog never moves
                            // the cursor of the screen underneath.
                            selectedItem = savedItem;
                        }
                        // If the box closed during this frame, keys are cleared before the
                        // screen's own update, so the key that closed the box is not seen again by
                        // the screen.
                        if (!messageBoxActive) {
                            clearKeyState();
                            dispatchMessage(1);
                        }
                    } else {
                        dispatchMessage(1);
                    }
                    ++stateFrames;
                    elapsedMs += frameDelta;
                    Animation.tick();
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Clamps lastFrameTime so a clock that steps backwards cannot make the
                    // measured work time negative and stretch the sleep past the budget.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    if (frameSleep >= 0) {
                        if (frameSleep == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep((long) frameSleep);
                        }
                    } else {
                        // Sleeps whatever is left of the 66 ms frame budget, but at least 1 ms.
                        // For example, 20 ms of work sleeps 46 ms; 80 ms of work sleeps only 1 ms.
                        // A frameSleep of 0 or more overrides this: 0 only yields, and a positive
                        // value is a fixed sleep.
                        Thread.sleep(Math.max(1L, frameMillis - (now - lastFrameTime)));
                    }
                    // Timing restarts after the sleep, so the next budget only measures work done
                    // since this wake-up.
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            runState = -1;
        }
        keyState = null;
        inputBuffer = null;
        soundData = null;
        System.gc();
        midlet.notifyDestroyed();
    }
}
