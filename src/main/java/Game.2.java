import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that runs the game as a state machine. Every drawing call here works inside a
 * 240 x 297 area, and each state reacts to the messages passed to dispatchMessage.
 */
public final class Game extends Canvas implements Runnable, LevelTable {
    private static int previousState;
    private static int state;
    public static int nextState;
    private static int frameCounter;
    public static int elapsedMs;
    private static Animation selectorTop;
    private static Animation selectorBottom;
    public static Animation sceneAnimation;
    public static Animation overlayAnimation;
    private static Animation touchAnimation;
    public static Animation backAnimation;
    public static Animation menuAnimation;
    public static Animation titleAnimation;
    public static Animation pauseAnimation;
    private static Animation popupAnimation;
    public static Animation primaryAnimation;
    public static Animation secondaryAnimation;
    public static int cursorX;
    public static int cursorY;
    private static int[] startupSteps;
    private static String[] texts;
    private static int[] gameSteps;
    private static int[] levelJumpSteps;
    public static final int[] lookupTable;
    public static int[] loadSteps;
    public static int pendingState;
    public static int position;
    private static int stepCount;
    private static boolean switchPending;
    private static boolean loadFinished;
    private static boolean stepInProgress;
    private static int subStep;
    private static int subStepCount;
    public static int levelIndex;
    private static byte[] resourceFlags;
    private static short[] resourceIds;
    private static byte[] flagBytes;
    private static int[] mainMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionsMenuItems;
    /**
     * Per-menu memory of list positions: index 0 holds the main menu scroll, 2 the options
     * selection and 3 the pause selection.
     */
    private static int[] savedSelections;
    private static int[] menuItems;
    private static int selection;
    private static int scroll;
    private static int savedSelection;
    private static int savedScroll;
    private static int transitionMode;
    private static boolean menuHidden;
    private static boolean dialogAnswered;
    private static int dialogId;
    private static int dialogChoice;
    public static boolean hasSave;
    public static boolean extrasUnlocked;
    private static boolean saveLoaded;
    private static byte[] saveBuffer;
    private static boolean continueRequested;
    private static boolean soundEnabled;
    private static int currentMusic;
    private static boolean resumeMusic;
    static int fadeAlpha;
    static int fadeColor;
    static boolean inputLocked;
    static boolean cinematicMode;
    static boolean renderFlag;
    public static Sprite[] sprites;
    public static int sceneId;
    private static int startScene;
    public static int loadDelay;
    private static byte[][][] packData;
    private static short[] textOffsets;
    public static int offsetX;
    public static int offsetY;
    public static int markerX;
    public static int markerY;
    public static int markerState;
    private static int[] unlockCode;
    private static int[] messageCode;
    private static int[] toggleCode;
    private static int unlockProgress;
    private static int messageProgress;
    public static int toggleProgress;
    public static boolean levelSelectUnlocked;
    public static boolean levelSelectCheat;
    public static boolean levelJumpMode;
    public static boolean touchReleased;
    public static boolean touchHandled;
    public static boolean backTouched;
    public static boolean pauseFlag;
    private static boolean creditsFromGame;
    public static boolean resumed;
    static TouchEvent touchEvent;
    public static boolean pointerDown;
    private static int loadingTicks;
    private static int levelChoice;
    private static boolean tensSelected;
    public static int progressMax;
    public static int progressCount;
    static int menuTimer;
    private static int menuCounter;
    private static boolean saveErased;
    private static int panelOffsetTop;
    private static int panelOffsetBottom;
    private static Animation eraseAnimation;
    private static boolean promptVisible;
    private static int pauseStartSelection;
    private static int languageIndex;
    private static boolean active;
    private static boolean inGame;
    private static Image[] images;
    public static GameData[] resources;
    public static String text;
    private static int menuPhase;
    private static int menuTick;
    public static short[] textLines;
    public static boolean needsRedraw;
    private static boolean storeOpen;
    private static boolean storeMain;
    public static Graphics graphics = null;
    private static int exitCode;
    private static boolean interrupted;
    private static MIDlet midlet;
    /**
     * Stays -1 whenever the loading screen (state 4) is not active; entering that state sets it to
     * 1.
     */
    private static int loadState = -1;
    static int frameTime;
    private static String encoding = "UTF-8";

    // Handles a message for the current state: 0 enter, 1 update, 2 paint, 3 leave,
    // 4 and 5 switch the active flag off and on.
    private void dispatchMessage(int messageID) {
        try {
            switch (state) {
                case 1:
                    if (messageID == 0) {
                        encoding = "UTF-8";
                        images = new Image[2];
                        // resources, resourceFlags and resourceIds all get 126 entries, one per
                        // resource slot.
                        resources = new GameData[126];
                        sprites = new Sprite[1000];
                        resourceFlags = new byte[126];
                        resourceIds = new short[126];
                        flagBytes = new byte[61];
                        // Sound stays off until the player answers the question asked in state 3.
                        soundEnabled = false;
                        active = false;
                        String language = "EN";
                        int languageId;
                        if ("EN" != "EN") {
                            if (language == "DE") {
                                languageId = 1;
                            } else if (language == "FR") {
                                languageId = 2;
                            } else if (language == "IT") {
                                languageId = 3;
                            } else if (language == "ES") {
                                languageId = 4;
                            } else if (language == "BR") {
                                languageId = 5;
                            } else if (language == "PT") {
                                languageId = 6;
                            } else if (language == "JP") {
                                languageId = 7;
                            } else if (language == "CN") {
                                languageId = 8;
                            } else if (language == "KR") {
                                languageId = 9;
                            } else if (language == "RU") {
                                languageId = 10;
                            } else if (language == "PL") {
                                languageId = 12;
                            } else if (language == "TR") {
                                languageId = 11;
                            } else if (language == "CZ") {
                                languageId = 13;
                            } else if (language == "NL") {
                                languageId = 14;
                            } else {
                                languageId = 0;
                            }
                        } else {
                            languageId = 0;
                        }
                        languageIndex = languageId;
                    }

                    // The boot state lasts a single update before moving to the splash screen.
                    if (messageID == 1) {
                        changeState(2);
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    if (messageID == 5) {
                        active = true;
                    }
                    break;
                case 2:
                    if (messageID == 0) {
                        // Only the splash image is loaded on entry; everything else waits for the
                        // update below.
                        openPack("/4");
                        resources[115] = createSprite(0, 1, true, true);
                        closePack();
                        needsRedraw = true;
                    }

                    // The splash stays up for at least 2000 ms of elapsedMs, then strings, fonts
                    // and menu sprites are all loaded in one update.
                    if (messageID == 1 && elapsedMs > 2000) {
                        // Strings are read from a resource named "/" followed by the language code
                        // for languageIndex.
                        String path = new StringBuffer().append("/").append(getLanguageCode(languageIndex)).toString();
                        loadStrings(path, 0);
                        openPack("/2");
                        resources[121] = createSprite(2, 4, false, false);
                        resources[119] = createSprite(0, 3, true, false);
                        resources[120] = createSprite(1, 7, false, false);
                        // Glyph widths are set on font 121, and fonts 119 and 120 reuse its
                        // glyphs. setGlyphWidths must therefore run before useGlyphsOf and
                        // buildGlyphs.
                        short[] glyphWidths = (short[]) loadObject(3);
                        resources[121].setGlyphWidths(glyphWidths);
                        resources[119].useGlyphsOf(resources[121]);
                        resources[119].buildGlyphs();
                        resources[120].useGlyphsOf(resources[121]);
                        resources[120].buildGlyphs();
                        closePack();
                        openPack("/4");
                        resources[116] = createSprite(1, 1, true, true);
                        resources[117] = createSprite(3, 3, false, false);
                        closePack();
                        // Each slot is filled only when it is empty, so sprites that already
                        // exist, such as slot 1 from the loading screen, are kept.
                        openPack("/7");
                        if (resources[1] == null) {
                            resources[1] = createSprite(1, 1, false, false);
                        }

                        if (resources[0] == null) {
                            resources[0] = createSprite(0, 1, true, true);
                        }

                        if (resources[75] == null) {
                            resources[75] = createSprite(75, 1, false, false);
                        }

                        if (resources[72] == null) {
                            resources[72] = createSprite(72, 1, true, true);
                        }

                        closePack();
                        // Both animations are created only once and reused on later passes.
                        if (menuAnimation == null) {
                            menuAnimation = new Animation(resources[0], 0, 0);
                        }

                        if (titleAnimation == null) {
                            titleAnimation = new Animation(resources[0], 0, 0);
                        }

                        changeState(3);
                    }

                    // Drawn only when a redraw is flagged or after an interruption, so the static
                    // splash is not repainted every frame. -16777216 is 0xFF000000, and
                    // Graphics.setColor uses only the low 24 bits, so the fill is black.
                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        graphics.setColor(-16777216);
                        fillRect(0, 0, 240, 297);
                        resources[115].drawFrame(graphics, 0, 120, 148, 0);
                        needsRedraw = false;
                    }

                    if (messageID == 3) {
                        resources[115] = null;
                    }
                    break;
                case 3:
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        // Dialog 28 asks about sound; choice 0 turns it on once it is answered.
                        showDialogById(28, 0, false);
                        menuHidden = true;
                        menuPhase = 1;
                        menuTick = 0;
                    }

                    // The answer is applied only if it has arrived by this update. The state then
                    // always switches to loading with startupSteps.
                    if (messageID == 1) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (dialogId == 28) {
                                if (dialogChoice == 0) {
                                    soundEnabled = true;
                                } else {
                                    soundEnabled = false;
                                }
                            }
                        }

                        // loadSteps must be assigned before changeState(4), because entering state
                        // 4 reads its length.
                        loadSteps = startupSteps;
                        changeState(4);
                        loadData(true, false, false);
                        progressCount = Stats.collected;
                        progressMax = Stats.collectable;
                    }

                    if (messageID == 2) {
                        setFillColor(0);
                        fillRect(0, 0, 240, 297);
                    }
                    break;
                case 4:
                    // Entering the loading screen requires loadSteps to be non-null and non-empty.
                    // Its length becomes stepCount, which divides every progress-bar computation.
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        loadFinished = false;
                        switchPending = true;
                        position = 0;
                        stepCount = loadSteps.length;
                        stepInProgress = false;
                        loadState = 1;
                        loadDelay = 200;
                        fadeAlpha = 255;
                        fadeColor = 0;
                        // A non-zero startScene overrides sceneId for this load.
                        if (startScene != 0) {
                            sceneId = startScene;
                        }

                        openPack("/7");
                        if (resources[1] == null) {
                            resources[1] = createSprite(1, 1, false, false);
                        }

                        if (resources[2] == null) {
                            resources[2] = createSprite(2, 1, false, false);
                        }

                        offsetX = 0;
                        offsetY = 0;
                        closePack();
                        // loadSteps is compared by reference. The gameSteps, startupSteps and
                        // levelJumpSteps variants are told apart by which array was assigned, not
                        // by their contents.
                        if (loadSteps == gameSteps) {
                            // Level 0 reads slot 105; any other level reads slot 406 + levelIndex,
                            // so level 3 reads slot 409.
                            if (levelIndex == 0) {
                                text = getSlotString(105);
                            } else {
                                text = getSlotString(406 + levelIndex);
                            }

                            textLines = resources[120].wrapText(text, 230, 0);
                            position = 0;
                            ScriptedScene.scrollPosition = 0;
                        }

                        // Clearing these makes the main menu reopen at its first entry after any
                        // load.
                        savedSelection = 0;
                        savedScroll = 0;
                        Animation.stopMusic(0);
                        loadingTicks = 0;
                    }

                    // loadSteps is cleared on leave so the reference checks in the paint code
                    // cannot match a finished load.
                    if (messageID == 3) {
                        clearKeyState();
                        loadState = -1;
                        loadSteps = null;
                    }

                    if (messageID == 1) {
                        // Music is kept stopped for as long as the loading screen runs.
                        if (isMusicPlaying()) {
                            Animation.stopMusic(0);
                        }

                        runLoadStep();
                        // The switch happens only once loading has finished and a target is
                        // waiting; pendingState is then reset to -1.
                        if (switchPending && loadFinished) {
                            changeState(pendingState);
                            switchPending = false;
                            pendingState = -1;
                        }
                    }

                    if (messageID == 2) {
                        setClip(0, 0, 240, 297);
                        if (loadSteps == startupSteps) {
                            resources[116].drawFrame(graphics, 0, 120, 148, 0);
                        } else if (resources[1] != null) {
                            resources[1].drawFrame(graphics, 1, 0, 0, 0);
                            resources[1].drawFrame(graphics, 0, 0, 0, 0);
                        }

                        // Width of the progress bar, up to 180 pixels
                        int steps;
                        // While a step reports sub-steps, the bar moves from the end of the
                        // current step toward the end of the next one. Example: stepCount 5,
                        // position 1, subStepCount 4, subStep 0 gives stepStart 72, stepEnd 108
                        // and stepSize 9, so the bar is 81 wide. It never passes stepEnd.
                        if (stepInProgress && subStepCount > 0) {
                            int step = position + 2 < stepCount ? position + 2 : stepCount;
                            int stepStart = 180 * (position + 1) / stepCount;
                            int stepEnd = step * 180 / stepCount;
                            int stepSize = (stepEnd - stepStart) / subStepCount;
                            steps = 180 * (position + 1) / stepCount + stepSize * (subStep + 1);
                            if (steps > stepEnd) {
                                steps = stepEnd;
                            }
                        } else {
                            // Without sub-steps the bar covers position + 1 of stepCount steps; 2
                            // of 5 steps gives 72.
                            steps = 180 * (position + 1) / stepCount;
                        }

                        // loadingTicks counts painted frames only while the bar width is in 67..90
                        // or exactly 166. That count drives the extra frame offset below.
                        if (steps >= 67 && steps <= 90 || steps == 166) {
                            ++loadingTicks;
                        }

                        if (steps > 180) {
                            steps = 180;
                        }

                        // The frame index grows by one for every 18 pixels of bar, so 0..180
                        // pixels gives 0..10. frameOffset cycles 0..3, advancing every 10 counted
                        // frames, or every 25 at width 166.
                        int frameIdle = steps / 18;
                        int frameDivisor = steps == 166 ? 25 : 10;
                        int frameOffset = loadingTicks / frameDivisor % 4;
                        if (frameOffset > 3) {
                            frameOffset = 3;
                        }

                        if (loadingTicks >= 0) {
                            frameIdle += frameOffset;
                        }

                        // The startup load draws the bar at y 283; every other load draws it at y
                        // 247.
                        if (resources[1] != null) {
                            if (loadSteps == startupSteps) {
                                resources[1].drawFrame(graphics, frameIdle + 9, 30, 283, 0);
                            } else {
                                resources[1].drawFrame(graphics, frameIdle + 9, 30, 247, 0);
                            }
                        }

                        if (frameIdle == 16 && loadSteps == gameSteps) {
                            setClip(31, 0, steps - 12, 297);
                            resources[1].drawFrame(graphics, 22, 30, 284, 0);
                            setClip(0, 0, 240, 297);
                        }

                        if (loadSteps == gameSteps) {
                            if (levelIndex == 0) {
                                String title = getSlotString(453);
                                resources[121].setColorIndex(0);
                                resources[121].setLineSpacing(10);
                                resources[121].drawWrappedText(graphics, title, resources[121].wrapText(title, 190, 0), 120, 23, 0, 2, 17);
                                resources[2].drawFrame(graphics, 0, 120, 58, 0);
                            }

                            resources[120].setColorIndex(0);
                            resources[120].setLineSpacing(5);
                            // The text is re-wrapped at width 230 on every paint.
                            textLines = resources[120].wrapText(text, 230, 0);
                            resources[120].drawWrappedText(graphics, text, textLines, 120, 138, 0, 1000, 3);
                        }

                        // The same label is drawn twice, one pixel apart, with styles 0 and 2.
                        // This gives it an offset shadow.
                        if (loadSteps != startupSteps) {
                            drawLabel(120, 0, getSlotString(36), 121, 270, 17);
                            drawLabel(120, 2, getSlotString(36), 120, 269, 17);
                        }
                    }
                    break;
                case 5:
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        menuPhase = 1;
                        menuTick = 0;
                        // resources[116] is cleared when the main menu opens, so returning here
                        // has to reload it from pack "/4".
                        if (resources[116] == null) {
                            openPack("/4");
                            resources[116] = createSprite(1, 1, true, false);
                            closePack();
                        }

                        playMusic(0, true);
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        // Only key codes 5 and 11 leave the title screen.
                        if (keyCode == 5 || keyCode == 11) {
                            changeState(6);
                        }
                    }

                    if (messageID == 2) {
                        resources[116].drawFrame(graphics, 0, 120, 148, 0);
                        // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks at that
                        // rate.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            drawLabel(120, 0, getSlotString(38), 121, 197, 1);
                            drawLabel(120, 2, getSlotString(38), 120, 196, 1);
                        }
                    }
                    break;
                case 6:
                    if (messageID == 0) {
                        resetPointerState();
                        selection = -1;
                        resources[116] = null;
                        loadData(false, false, false);
                        // Once a code has set levelSelectCheat, level select is unlocked again
                        // every time the menu opens.
                        if (levelSelectCheat) {
                            levelSelectUnlocked = true;
                        }

                        if (resources[118] == null) {
                            openPack("/4");
                            resources[118] = createSprite(2, 1, true, false);
                            closePack();
                        }

                        // The list is rebuilt on every entry, then entries are marked according to
                        // the current save and unlock flags.
                        setItems(0, mainMenuItems, 3);
                        if (!hasSave) {
                            markItem(95, true);
                        }

                        if (!extrasUnlocked) {
                            markItem(70, true);
                        }

                        if (!levelSelectUnlocked) {
                            markItem(122, true);
                            markItem(97, true);
                        }

                        if (DialogScreen.isAvailable()) {
                            // 1610612808 is 0x60000048. Its low 28 bits give item 72, which the
                            // 0xfffffff mask in the update still matches; the bits above the mask
                            // are flags.
                            setItemValue(72, 1610612808);
                        } else {
                            markItem(72, true);
                        }

                        if (!DialogScreen.hasContent()) {
                            markItem(75, true);
                        } else {
                            // 536870987 is 0x2000004B: item 75 with a flag bit above the mask.
                            setItemValue(75, 536870987);
                        }

                        setSoftKeys(-1, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                        playMusic(0, true);
                        menuTimer = 0;
                        menuCounter = 0;
                        ScriptedScene.savedBuffer = null;
                        ScriptedScene.savedText = null;
                        ScriptedScene.pendingBuffer = null;
                        ScriptedScene.pendingText = null;
                        selection = savedSelection;
                        scroll = savedScroll;
                    }

                    if (messageID == 3) {
                        // Leave stores only the scroll. Choosing an entry also keeps selection and
                        // scroll in savedSelection and savedScroll.
                        savedSelections[0] = scroll;
                    }

                    if (messageID == 1) {
                        // dialogAnswered is not cleared here; this state's paint clears it.
                        if (dialogAnswered) {
                            menuTick = 0;
                            menuPhase = 1;
                            // Dialog 39 answered with choice 0 sets exitCode to -1. The break
                            // leaves the switch, so processPendingAction is not called for this
                            // update.
                            if (dialogId == 39 && dialogChoice == 0) {
                                exitCode = -1;
                                break;
                            }

                            // Dialog 424 confirms starting over while a save exists. Progress is
                            // reset and saved before loading gameSteps toward state 18.
                            if (dialogId == 424 && dialogChoice == 0) {
                                hasSave = false;
                                saveLoaded = false;
                                resetState();
                                saveData(false);
                                pendingState = 18;
                                loadSteps = gameSteps;
                                changeState(4);
                                levelSelectUnlocked = false;
                            }
                        } else {
                            // Key and touch sequences that unlock hidden menu entries
                            checkCodes: {
                                // Each code keeps its own progress index. A matching key advances
                                // it and any other key resets it, while -1 (no key this frame)
                                // leaves it alone, so idle frames do not break a sequence. Every
                                // code array must be non-empty because it is indexed by its
                                // progress. Completing a code leaves the block at once and skips
                                // the remaining checks.
                                int keyCode = findReleasedKey();
                                if (keyCode == unlockCode[unlockProgress]) {
                                    if (++unlockProgress == unlockCode.length) {
                                        unlockProgress = 0;
                                        levelSelectUnlocked = !levelSelectUnlocked;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        levelSelectCheat = true;
                                        levelSelectUnlocked = true;
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    unlockProgress = 0;
                                }

                                if (keyCode == messageCode[messageProgress]) {
                                    if (++messageProgress == messageCode.length) {
                                        messageProgress = 0;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    messageProgress = 0;
                                }

                                // toggleCode is matched against key codes here and against touch
                                // widget ids below, and both share toggleProgress.
                                if (keyCode == toggleCode[toggleProgress]) {
                                    if (++toggleProgress == toggleCode.length) {
                                        toggleProgress = 0;
                                        levelSelectUnlocked = !levelSelectUnlocked;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    toggleProgress = 0;
                                }

                                if (touchReleased && touchEvent != null) {
                                    System.out.println(touchEvent.widgetId);
                                    // A touch advances toggleCode only when it hits widget 210 or
                                    // 311 and that widget is the next expected entry. Any other
                                    // touch resets the progress.
                                    if (touchEvent.widgetId != 210 && touchEvent.widgetId != 311 || touchEvent.widgetId != toggleCode[toggleProgress]) {
                                        toggleProgress = 0;
                                    } else if (++toggleProgress == toggleCode.length) {
                                        toggleProgress = 0;
                                        levelSelectCheat = true;
                                        levelSelectUnlocked = true;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                    }
                                }
                            }

                            moveCursor();
                            if (selectorTop != null) {
                                selectorTop.setPosition(120, 155);
                                selectorTop.update(frameTime);
                            }

                            if (selectorBottom != null) {
                                selectorBottom.setPosition(120, 283);
                                selectorBottom.update(frameTime);
                            }

                            int keyCode = findReleasedKey();
                            // Keys 18, 11 and 5 confirm. A selection of -1 means no row is
                            // highlighted.
                            if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                                // The top bits of a menu entry are flags, the rest is the item id
                                if ((menuItems[selection + scroll] & 0xfffffff) == 64) {
                                    // With a save present, a new game first asks dialog 424; the
                                    // reset itself happens in the dialog handling above.
                                    if (hasSave) {
                                        transitionMode = 2;
                                        savedSelections[0] = scroll;
                                        showDialogById(424, 1, true);
                                    } else {
                                        // Without a save, the reset and save happen at once and
                                        // loading starts through pendingState.
                                        transitionMode = 1;
                                        pendingState = 18;
                                        loadSteps = gameSteps;
                                        levelSelectUnlocked = false;
                                        resetState();
                                        hasSave = false;
                                        saveLoaded = false;
                                        saveData(false);
                                    }
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 95) {
                                    // Continue calls resetState and then loads the save with the
                                    // second argument true, marking continueRequested.
                                    transitionMode = 1;
                                    pendingState = 18;
                                    loadSteps = gameSteps;
                                    levelSelectUnlocked = false;
                                    resetState();
                                    continueRequested = true;
                                    loadData(false, true, false);
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 122) {
                                    // Item 122 opens the level-jump screen (state 11). Item 97
                                    // goes to state 8 with levelJumpMode set and locks level
                                    // select again.
                                    transitionMode = 4;
                                    pendingState = 11;
                                    levelJumpMode = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 97) {
                                    transitionMode = 4;
                                    pendingState = 8;
                                    levelJumpMode = true;
                                    levelSelectUnlocked = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 72 || (menuItems[selection + scroll] & 0xfffffff) == 73 || (menuItems[selection + scroll] & 0xfffffff) == 74) {
                                    // storeOpen is set before saveData, so the flag is written
                                    // with the rest of the save data.
                                    transitionMode = 4;
                                    pendingState = 21;
                                    Animation.stopMusic(0);
                                    loadData(false, true, false);
                                    storeOpen = true;
                                    saveData(false);
                                    storeMain = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 75) {
                                    transitionMode = 4;
                                    pendingState = 21;
                                    Animation.stopMusic(0);
                                    storeMain = true;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 70) {
                                    transitionMode = 4;
                                    pendingState = 12;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 78) {
                                    transitionMode = 4;
                                    // The options list restarts at its first entry.
                                    pendingState = 10;
                                    active = false;
                                    savedSelections[2] = 0;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 83) {
                                    transitionMode = 2;
                                    savedSelections[0] = scroll;
                                    showDialogById(39, 1, true);
                                }

                                // Remembered so the next entry to this state restores the same
                                // row.
                                savedSelection = selection;
                                savedScroll = scroll;
                            }
                        }

                        // Runs on every update, after pendingState and transitionMode may have
                        // been set above.
                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            break;
                        }

                        // Outside the store the menu repaints every frame; with storeOpen it
                        // repaints only when flagged or after an interruption.
                        if (!storeOpen) {
                            needsRedraw = true;
                        }

                        if (!needsRedraw && !interrupted) {
                            return;
                        }

                        drawBackground(graphics);
                        if (!menuHidden) {
                            drawList(168);
                            if (frameCounter % 10 < 5 && !storeOpen && DialogScreen.isAvailable() && scroll < (hasSave ? 3 : 2)) {
                                setClip(0, 0, 240, 297);
                            }
                            return;
                        }
                    }
                    break;
                case 8:
                    handleMenuStage(messageID);
                    break;
                case 9:
                    if (messageID == 0) {
                        if (resources[0] == null) {
                            openPack("/7");
                            resources[0] = createSprite(0, 1, true, false);
                            closePack();
                        }

                        setSoftKeys(2, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        // Widgets 355 and 356 both lead to state 12. Key 19 or widget 202 returns
                        // to the main menu.
                        if (touchReleased && touchEvent != null && touchEvent.widgetId == 355) {
                            transitionMode = 4;
                            pendingState = 12;
                        } else if (touchReleased && touchEvent != null && touchEvent.widgetId == 356) {
                            transitionMode = 4;
                            pendingState = 12;
                        } else if (keyCode == 19 || touchReleased && touchEvent != null && touchEvent.widgetId == 202) {
                            transitionMode = 4;
                            pendingState = 6;
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        if (resources[0] != null) {
                            resources[0].drawFrame(graphics, 143, 0, 0, 0);
                            drawCenteredLabel(70, 0);
                        }

                        resources[0].drawFrame(graphics, 171, 12, 88, 0);
                        drawLabel(121, 2, getSlotString(66), 50, 111, 3);
                        if (hasSave) {
                            // saveBuffer must hold at least 9 bytes when hasSave is true. Byte 8
                            // picks every second slot from 106, so a value of 2 gives slot 110.
                            drawLabel(120, 0, getSlotString(106 + (saveBuffer[8] << 1)), 115, 111, 3);
                            drawLabel(120, 0, getSlotString(68), 200, 103, 3);
                            // Progress is shown as collected/collectable, for example "12/40".
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(progressCount);
                            buffer.append("/");
                            buffer.append(progressMax);
                            drawLabel(120, 0, buffer.toString(), 200, 116, 3);
                        }

                        needsRedraw = false;
                    }
                    break;
                case 10:
                    if (messageID == 0) {
                        setItems(2, optionsMenuItems, 4);
                        if (!hasSave && !extrasUnlocked) {
                            markItem(86, false);
                        }

                        setSoftKeys(2, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        if (backAnimation == null) {
                            backAnimation = new Animation(resources[117], 0, 0);
                        }

                        needsRedraw = true;
                    }

                    if (messageID == 3) {
                        savedSelections[2] = selection;
                    }

                    if (messageID == 1) {
                        // After an erase the screen shows the animation until key 11 or 5 is
                        // pressed. It then re-runs the enter handler directly, rebuilding the
                        // options list without changing state.
                        if (saveErased) {
                            eraseAnimation.update(frameTime);
                            if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                                dispatchMessage(0);
                                saveErased = false;
                                eraseAnimation = null;
                                clearKeyState();
                            }
                        } else if (dialogAnswered) {
                            dialogAnswered = false;
                            menuTick = 0;
                            menuPhase = 1;
                            // Dialog 89 confirms the erase. The save buffer is dropped and rebuilt
                            // by initSaveData, and soft keys and widgets are removed while the
                            // animation plays.
                            if (dialogId == 89 && dialogChoice == 0) {
                                saveBuffer = null;
                                initSaveData();
                                saveErased = true;
                                eraseAnimation = new Animation(resources[0], 0, 0);
                                eraseAnimation.play(32, -1);
                                eraseAnimation.setPosition(205, 150);
                                clearWidgets();
                                setSoftKeys(-1, -1, false);
                                needsRedraw = true;
                                touchReleased = false;
                            }
                        } else {
                            moveCursor();
                            // Entries with the top bit set are skipped
                            if ((menuItems[selection] & 0x80000000) == Integer.MIN_VALUE) {
                                // Holding key 8 or 1 steps back, otherwise the selection steps
                                // forward; only one step is taken per update.
                                if (!isKeyDown(8) && !isKeyDown(1)) {
                                    ++selection;
                                } else {
                                    --selection;
                                }
                            }

                            if (selectorTop != null) {
                                selectorTop.setPosition(120, 165);
                                selectorTop.update(frameTime);
                            }

                            if (selectorBottom != null) {
                                selectorBottom.setPosition(120, 293);
                                selectorBottom.update(frameTime);
                            }

                            int keyCode = findReleasedKey();
                            // Widget ids 0..3 are list rows, and flagged rows ignore touches. A
                            // touch selects the row and sets keyCode to 5, so the confirm branch
                            // below handles it like a key press.
                            if (touchReleased && touchEvent != null && touchEvent.widgetId > -1 && touchEvent.widgetId < 4 && !touchHandled && (menuItems[touchEvent.widgetId] & 0x80000000) != Integer.MIN_VALUE) {
                                touchHandled = true;
                                selection = touchEvent.widgetId;
                                touchAnimation = new Animation(resources[117], 0, 0);
                                touchAnimation.play(3, 1);
                                resetPointerState();
                                if (selection != 210) {
                                    keyCode = 5;
                                }
                            } else if (touchReleased && touchEvent != null && touchEvent.widgetId == 202 && !backTouched) {
                                backTouched = true;
                                backAnimation.play(6, 1);
                                resetPointerState();
                            }

                            if (backTouched) {
                                backAnimation.update(frameTime);
                            }

                            if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                                if ((menuItems[selection + scroll] & 0xfffffff) == 86) {
                                    transitionMode = 2;
                                    showDialogById(89, 1, true);
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 29) {
                                    // Toggling sound starts or stops music track 0 immediately.
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        playMusic(0, true);
                                    } else {
                                        Animation.stopMusic(0);
                                    }

                                    resetPointerState();
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 79) {
                                    transitionMode = 4;
                                    pendingState = 20;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 81) {
                                    transitionMode = 4;
                                    pendingState = 19;
                                    creditsFromGame = false;
                                }
                            } else if (keyCode == 19) {
                                // backAnimation is set to null so the next entry creates a fresh
                                // one.
                                backTouched = false;
                                backAnimation = null;
                                transitionMode = 4;
                                pendingState = 6;
                            }
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        // After an erase, only the confirmation panel and its animation are drawn;
                        // the break skips the list.
                        if (saveErased) {
                            resources[0].drawFrame(graphics, 143, 0, 0, 0);
                            resources[0].drawFrame(graphics, 194, 120, 148, 0);
                            drawLabel(121, 0, getSlotString(90), 120, 148, 17);
                            resources[117].drawFrame(graphics, 14, 120, 148 - panelOffsetTop, 0);
                            resources[117].drawFrame(graphics, 15, 120, 148 + panelOffsetBottom, 0);
                            eraseAnimation.draw();
                            break;
                        }

                        if (resources[0] != null) {
                            resources[0].drawFrame(graphics, 143, 0, 0, 0);
                            drawCenteredLabel(78, 0);
                        }

                        drawList(168);
                        setClip(0, 0, 240, 297);
                    }
                    break;
                case 11:
                    if (messageID == 0) {
                        setSoftKeys(2, 0, false);
                        // Two 67 x 40 areas sit at the bottom corners (202, 201), and four 37 x 37
                        // buttons carry ids 0..3.
                        clearWidgets();
                        addWidget(0, 257, 67, 40, 202);
                        addWidget(173, 257, 67, 40, 201);
                        addWidget(175, 35, 37, 37, 0);
                        addWidget(220, 35, 37, 37, 1);
                        addWidget(175, 85, 37, 37, 2);
                        addWidget(220, 85, 37, 37, 3);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                        // levelChoice is 1-based. tensSelected chooses which digit the up and down
                        // keys change.
                        levelChoice = 1;
                        tensSelected = true;
                    }

                    if (messageID == 1) {
                        int keyCode;
                        if ((keyCode = findReleasedKey()) == 10 || keyCode == 3 || keyCode == 12 || keyCode == 4) {
                            tensSelected = !tensSelected;
                        }

                        if (keyCode == 8 || keyCode == 1) {
                            if (tensSelected) {
                                // The tens step is taken only while the decade stays within
                                // LEVELS. With 25 levels, 5 goes to 15, 15 goes to 25, and 25
                                // stays.
                                if ((levelChoice - 1) / 10 < (LevelTable.LEVELS.length - 1) / 10) {
                                    levelChoice += 10;
                                }
                            } else if (levelChoice - 1 < LevelTable.LEVELS.length - 1) {
                                ++levelChoice;
                            }
                        }

                        if (keyCode == 14 || keyCode == 2) {
                            if (tensSelected) {
                                if (levelChoice / 10 > 0) {
                                    levelChoice -= 10;
                                }
                            } else if (levelChoice - 1 > 0) {
                                --levelChoice;
                            }
                        }

                        if (keyCode == 18 || keyCode == 11 || keyCode == 5) {
                            transitionMode = 1;
                            pendingState = 18;
                            loadSteps = levelJumpSteps;
                            // Stats.startLevel takes a zero-based index, hence levelChoice - 1.
                            Stats.startLevel(levelChoice - 1, null, null);
                            setScene(102);
                        } else if (keyCode == 19) {
                            transitionMode = 4;
                            pendingState = 6;
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        drawBackground(graphics);
                        resources[121].drawString(graphics, getSlotString(122), 120, 60, 3);
                        if (tensSelected) {
                            // The arrow pairs sit above and below either the tens digit (x 125) or
                            // the ones digit (x 153).
                            fillTriangle(125, 64, 120, 74, 130, 74);
                            fillTriangle(125, 126, 120, 116, 130, 116);
                        } else {
                            fillTriangle(153, 64, 148, 74, 158, 74);
                            fillTriangle(153, 126, 148, 116, 158, 116);
                        }

                        // The digits are drawn separately, so 17 shows as "1" and "7".
                        resources[121].drawString(graphics, getSlotString(123) + "  " + levelChoice / 10 + "   " + levelChoice % 10, 120, 99, 3);
                        // Level names are in slots 287 onward, one per level.
                        resources[121].drawString(graphics, getSlotString(287 + (levelChoice - 1)), 120, 198, 3);
                        setClip(0, 0, 240, 297);
                    }
                    break;
                case 12:
                    handleLevelSelectStage(messageID);
                    break;
                case 14:
                case 17:
                    break;
                case 15:
                    if (messageID == 0) {
                        setItems(3, pauseMenuItems, 4);
                        setSoftKeys(-1, 0, false);
                        // pauseStartSelection is used once and then cleared, so only the next
                        // pause opens on row 1.
                        if (pauseStartSelection == 1) {
                            selection = 1;
                        } else {
                            selection = 0;
                        }

                        pauseStartSelection = 0;
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                    }

                    if (messageID == 3) {
                        savedSelections[3] = selection;
                        Stats.resumed = true;
                    }

                    if (messageID == 1) {
                        // Music stays stopped while paused; only the resume entry restarts it.
                        if (isMusicPlaying()) {
                            Animation.stopMusic(0);
                        }

                        // dialogAnswered is cleared by this state's paint, so the update does
                        // nothing else until then.
                        if (dialogAnswered) {
                            menuTick = 0;
                            menuPhase = 1;
                            break;
                        }

                        moveCursor();
                        if (selectorTop != null) {
                            selectorTop.setPosition(120, 165);
                            selectorTop.update(frameTime);
                        }

                        if (selectorBottom != null) {
                            selectorBottom.setPosition(120, 293);
                            selectorBottom.update(frameTime);
                        }

                        int keyCode = findReleasedKey();
                        // Unlike the options list, a touched row here is confirmed without
                        // checking its flag bits.
                        if (touchReleased && touchEvent != null && touchEvent.widgetId > -1 && touchEvent.widgetId < 4 && !touchHandled) {
                            touchHandled = true;
                            selection = touchEvent.widgetId;
                            touchAnimation = new Animation(resources[117], 0, 0);
                            touchAnimation.play(3, 1);
                            resetPointerState();
                            keyCode = 5;
                        }

                        if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                            // Once transitionMode is 4 a transition is under way, so further
                            // confirms are ignored. Returning also skips processPendingAction for
                            // this update.
                            if (transitionMode == 4) {
                                return;
                            }

                            playEffect(17);
                            if ((menuItems[selection + scroll] & 0xfffffff) == 96) {
                                resumed = true;
                                transitionMode = 4;
                                pendingState = 18;
                                // resumeMusic is set when the game pauses while a known track is
                                // playing.
                                if (resumeMusic) {
                                    playMusic(currentMusic, true);
                                }
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 78) {
                                transitionMode = 4;
                                pendingState = 16;
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 61) {
                                transitionMode = 2;
                                active = false;
                                showDialogById(98, 1, true);
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 83) {
                                transitionMode = 2;
                                active = false;
                                showDialogById(39, 1, true);
                            }
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            break;
                        }

                        if (resources[0] != null) {
                            resources[0].drawFrame(graphics, 143, 0, 0, 0);
                        }

                        if (!menuHidden) {
                            if (resources[0] != null) {
                                drawCenteredLabel(94, 0);
                            }

                            drawList(168);
                            setClip(0, 0, 240, 297);
                        }
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    if (messageID == 5) {
                        active = true;
                    }
                    break;
                case 16:
                    updateMenu(messageID);
                    break;
                case 18:
                    if (messageID == 0) {
                        setSoftKeys(-1, -2, false);
                        clearWidgets();
                        // Widget 210 is a 30 x 30 area at the top centre, 201 covers the top left
                        // and 202 the top right.
                        addWidget(105, 0, 30, 30, 210);
                        addWidget(0, 0, 50, 40, 201);
                        addWidget(150, 0, 90, 50, 202);
                        // In scene 103, two more 202 widgets cover everything except the top-left
                        // 62 x 40 corner, so almost any touch there counts as widget 202.
                        if (sceneId == 103) {
                            addWidget(62, 0, 178, 297, 202);
                            addWidget(0, 40, 62, 257, 202);
                        } else if (sceneId == 107) {
                            cinematicMode = true;
                        }

                        if (pauseAnimation == null) {
                            pauseAnimation = new Animation(resources[0], 0, 0);
                        }

                        loadSteps = null;
                        clearKeyState();
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        // Pausing needs key 18 or an interruption, input not locked,
                        // Stats.lockCount at 0 and a scene other than 107.
                        if ((keyCode == 18 && !inputLocked || interrupted && !inputLocked) && Stats.lockCount == 0 && sceneId != 107) {
                            // During Stats.phase 1..3 of scene 102 pausing is refused, and the
                            // break also skips updateGameplay for this update.
                            if (sceneId == 102 && (Stats.phase == 1 || Stats.phase == 2 || Stats.phase == 3)) {
                                break;
                            }

                            // Scenes 105 and 106 never pause; the return skips updateGameplay for
                            // that update.
                            if (sceneId != 105 && sceneId != 106) {
                                active = true;
                                inGame = false;
                                changeState(15);
                                pauseFlag = false;
                                pauseAnimation = null;
                                clearKeyState();
                                // Scene 103 keeps a copy of its wrapped text for after the pause,
                                // and ScriptedScene.usePending picks which copy is written. The
                                // copy takes GameData.wrapBuffer.length entries, so textLines must
                                // be at least that long and that length at most 1000.
                                if (sceneId == 103 && textLines != null) {
                                    if (ScriptedScene.usePending) {
                                        ScriptedScene.pendingBuffer = new short[1000];
                                        System.arraycopy(textLines, 0, ScriptedScene.pendingBuffer, 0, GameData.wrapBuffer.length);
                                        ScriptedScene.pendingText = new String(text);
                                    } else {
                                        ScriptedScene.savedBuffer = new short[1000];
                                        System.arraycopy(textLines, 0, ScriptedScene.savedBuffer, 0, GameData.wrapBuffer.length);
                                        ScriptedScene.savedText = new String(text);
                                        ScriptedScene.savedPosition = position;
                                    }
                                }

                                if (isMusicPlaying()) {
                                    Animation.stopMusic(0);
                                    // Only a known track (currentMusic >= 0) is marked for
                                    // resuming.
                                    if (currentMusic >= 0) {
                                        resumeMusic = true;
                                    }
                                }
                                break;
                            }

                            return;
                        }

                        updateGameplay();
                    }

                    if (messageID == 2) {
                        drawGameplay();
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    // Scene 105 stays inactive when the application becomes active again.
                    if (messageID == 5 && sceneId != 105) {
                        active = true;
                    }
                    break;
                case 19:
                    if (messageID == 0) {
                        // From the game, the credits get a skip button (widget 303, bottom right);
                        // from the options they get a back button (202, bottom left). Widget 213
                        // covers the whole screen.
                        if (creditsFromGame) {
                            setSoftKeys(-1, 4, false);
                        } else {
                            setSoftKeys(2, -1, false);
                        }

                        clearWidgets();
                        addWidget(0, 0, 240, 297, 213);
                        if (creditsFromGame) {
                            addWidget(175, 258, 67, 40, 303);
                        } else {
                            addWidget(0, 257, 67, 40, 202);
                        }

                        if (resources[75] == null) {
                            openPack("/7");
                            resources[75] = createSprite(75, 1, false, false);
                            closePack();
                        }

                        String keyString = getSlotString(104);
                        text = keyString;
                        // MIDlet-Version is read from the application descriptor and inserted into
                        // the text of slot 104 by formatString.
                        String version = midlet.getAppProperty("MIDlet-Version");
                        text = formatString(keyString, new String[]{version});
                        textLines = resources[120].wrapText(text, 210, 0);
                        // Scrolling starts at y 267, below the clip area, and moves upward.
                        position = 267;
                    }

                    if (messageID == 3) {
                        creditsFromGame = false;
                        resources[1] = null;
                    }

                    if (messageID == 1) {
                        // Any confirm key or touch on the prompt opens the store, saving storeOpen
                        // first.
                        if (promptVisible) {
                            if (findReleasedKey() == 11 || findReleasedKey() == 5 || touchReleased) {
                                changeState(21);
                                loadData(false, true, false);
                                storeOpen = true;
                                saveData(false);
                                clearWidgets();
                                creditsFromGame = false;
                                promptVisible = false;
                            }
                        } else {
                            int keyCode = findReleasedKey();
                            // The scroll speed is 3 pixels per update, or 6 while the pointer is
                            // held on anything but widgets 202 and 303, or while select is tapped.
                            int amount = 3;
                            textLines = resources[120].wrapText(text, 210, 0);
                            if (touchReleased && touchEvent != null && touchEvent.widgetId == 202 && !backTouched) {
                                backTouched = true;
                                backAnimation = new Animation(resources[117], 0, 0);
                                backAnimation.play(6, 1);
                                resetPointerState();
                            } else if (touchReleased && touchEvent != null && touchEvent.widgetId == 303 && !Stats.skipActive && creditsFromGame) {
                                Stats.skipActive = true;
                                Stats.skipAnimation = new Animation(resources[75], 0, 0);
                                Stats.skipAnimation.play(18, 1);
                                Stats.skipAnimation.setPosition(175, 258);
                                resetPointerState();
                            }

                            if (Stats.skipActive) {
                                Stats.skipAnimation.update(frameTime);
                            }

                            if (backTouched) {
                                backAnimation.update(frameTime);
                            }

                            // Back (key 19) is accepted only when the credits were opened from the
                            // options. It returns to whichever menu came before.
                            if (!creditsFromGame && keyCode == 19) {
                                backTouched = false;
                                backAnimation = null;
                                playEffect(18);
                                if (previousState == 10) {
                                    changeState(10);
                                } else {
                                    changeState(6);
                                }
                            } else if (creditsFromGame && keyCode == 18) {
                                Stats.skipActive = false;
                                Stats.skipAnimation = null;
                                if (previousState == 18) {
                                    if (DialogScreen.isAvailable()) {
                                        promptVisible = true;
                                        setSoftKeys(-1, -1, false);
                                        text = getSlotString(452);
                                        textLines = resources[121].wrapText(text, 210, 0);
                                        resetPointerState();
                                        if (resources[1] == null) {
                                            openPack("/7");
                                            resources[1] = createSprite(1, 1, false, false);
                                            closePack();
                                        }
                                    } else {
                                        creditsFromGame = false;
                                        changeState(6);
                                    }
                                }
                            } else if (pointerDown && touchEvent != null && touchEvent.widgetId != 202 && touchEvent.widgetId != 303 || isSelectTapped()) {
                                amount = 6;
                            }

                            // textLines[0] is used as the number of wrapped lines. The text has
                            // left the screen once position + 240 + lines * lineHeight reaches 0.
                            // Example: 40 lines at 12 px finish when position <= -720, which takes
                            // 329 updates from 267 at 3 per update.
                            if (position + 240 + textLines[0] * resources[120].getLineHeight() > 0) {
                                position -= amount;
                            } else {
                                // Resetting to 267 makes the credits repeat. The screen moves on
                                // only when it was entered from the game (previousState 18).
                                position = 267;
                                if (previousState == 18) {
                                    // When DialogScreen is available, a prompt for slot 452 is
                                    // shown before the store; otherwise the screen returns to the
                                    // main menu.
                                    if (DialogScreen.isAvailable()) {
                                        promptVisible = true;
                                        setSoftKeys(-1, -1, false);
                                        text = getSlotString(452);
                                        textLines = resources[121].wrapText(text, 210, 0);
                                        resetPointerState();
                                        if (resources[1] == null) {
                                            openPack("/7");
                                            resources[1] = createSprite(1, 1, false, false);
                                            closePack();
                                        }
                                    } else {
                                        changeState(6);
                                    }
                                }
                            }
                        }
                    }

                    if (messageID == 2) {
                        // The credit text is clipped to y 30..267 so it does not overlap the
                        // heading.
                        if (!promptVisible && nextState != 21) {
                            setFillColor(0);
                            fillRect(0, 0, 240, 297);
                            resources[121].drawString(graphics, getText(81), 120, 20, 3);
                            clipRect(graphics, 0, 30, 240, 237);
                            resources[120].setColorIndex(0);
                            resources[120].drawWrappedText(graphics, text, textLines, 120, position, 0, 999, 17);
                            clipRect(graphics, 0, 0, 240, 297);
                            if (isSelectTapped()) {
                                // The prompt icon shifts 2 pixels down during every other 512 ms
                                // period.
                                resources[117].drawFrame(graphics, 5, 120, 277 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                            } else {
                                resources[117].drawFrame(graphics, 4, 120, 277 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                            }
                        } else {
                            setFillColor(0);
                            fillRect(0, 0, 240, 297);
                            if (resources[1] != null) {
                                resources[1].drawFrame(graphics, 1, 0, 0, 0);
                            }

                            // The line spacing of font 121 is restored after drawing because other
                            // screens use the same font.
                            int oldLineSpacing = resources[121].getLineSpacing();
                            resources[121].setLineSpacing(18);
                            resources[121].drawWrappedText(graphics, text, textLines, 120, 148, 0, 999, 3);
                            resources[121].setLineSpacing(oldLineSpacing);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawLabel(120, 1, getText(40), 120, 247, 3);
                            }
                        }
                    }
                    break;
                case 20:
                    updateScreen(messageID);
                    break;
                case 21:
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        // storeMain opens the main store page; otherwise the page is titled with
                        // text 36.
                        if (storeMain) {
                            DialogScreen.openMain();
                        } else {
                            DialogScreen.openWithTitle(getText(36), 0);
                        }
                    }

                    if (messageID == 3) {
                        storeMain = false;
                        changeState(6);
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        int eventID = 0;
                        // Key codes are mapped to DialogScreen events, and unmapped keys send 0.
                        switch (keyCode) {
                            case 1:
                            case 8:
                                eventID = 21;
                                break;
                            case 2:
                            case 14:
                                eventID = 32;
                                break;
                            case 3:
                            case 10:
                                eventID = 23;
                                break;
                            case 4:
                            case 12:
                                eventID = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                eventID = 25;
                                break;
                            case 19:
                                eventID = 26;
                                break;
                            default:
                                break;
                        }

                        // A true result means the store is closing, so control returns to the main
                        // menu.
                        if (DialogScreen.handleKey(eventID)) {
                            storeMain = false;
                            changeState(6);
                        }
                    }

                    if (messageID == 2) {
                        DialogScreen.paint(graphics);
                    }

                    if (messageID == 4) {
                        DialogScreen.setActive(false);
                    }

                    if (messageID == 5) {
                        DialogScreen.setActive(true);
                    }
                    break;
                default:
                    new StringBuffer().append("State [").append(state).append("] is undefined. Message sent was: ")
                            .append(messageID);
                    break;
            }
        } catch (Exception e) {
            // An exception in any state's handler ends up here. It is printed and dropped, so the
            // rest of that message's work is skipped but the caller keeps running.
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[")
                    .append(state).append("]");
            e.printStackTrace();
        }
    }
}
