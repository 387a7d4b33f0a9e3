/*
 * Runs a per-frame scene state machine whose current scene is held in score. Each call to update
 * first finishes any running fade, then switches on score. Scene 2 builds the level over
 * successive frames, one load step per frame chosen by count, and at step 21 sets up the mini game
 * selected by cursorIndex. After step 24 it waits for key 5, which resets that mini game and
 * schedules scene 4. Any method that sets state to a nonzero value schedules a switch: the end of
 * update starts a fade, and when the fade ends score takes state's value and state goes back to 0.
 * All data is static, so every caller shares one scene, one level and one set of mini game fields.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so update and the helper methods it calls read and write the same scene
 * data whichever instance of this listener is in use.
 */
final class Scenes implements GameListener {
    /**
     * Number of the scene that update dispatches on. It is written by the fade at the top of
     * update, which copies the pending state into it. Scenes 4 to 6 also force a game screen
     * change on every frame.
     */
    public static int score;
    /**
     * Pending scene number, where 0 means no switch is waiting. A nonzero value left here at the
     * end of update starts a fade, and the end of that fade moves the value into score.
     */
    private static int state;
    /**
     * Set to the same value as state when scene 2 schedules scene 4 and when scene 5 schedules
     * scene 6.
     */
    private static int completedSteps;
    /**
     * Selects both the mini game set-up run at load step 21 and the reset run on key 5. Both
     * switches use the same numbers, 1 to 34, and numbers without a case do nothing.
     */
    private static int cursorIndex;
    /**
     * Row index into levelTable, into history and into the per-level strings read at load step 24
     * (12 string ids per level).
     */
    public static int level;
    /**
     * Goal value of the current mini game. Each set-up fills it from its own source: levelLimits,
     * groupSizes, triggerCounts or column 2 of the level's row.
     */
    private static int targetValue;
    public static int chapter;
    private static boolean paused;
    private static int levelTime;
    /**
     * Load step counter for scene 2. It grows by one at the end of every scene 2 frame, so each
     * set-up step (3, 6, ... 24) runs on exactly one frame. Values above 24 enable the key 5
     * check.
     */
    private static int count;
    private static int bonus;
    private static Actor heldActor;
    private static int hintCount;
    /**
     * Actor array shared by most mini games and rebuilt by each set-up. Its length, and what x, y,
     * kind and value mean, depend on cursorIndex.
     */
    private static Actor[] items;
    /**
     * Built fresh at load step 18: two actors drawn from sheet 0, paired with the two menuIcons
     * actors drawn from sheet 73.
     */
    private static Actor[] menuItems;
    private static Actor[] menuIcons;
    /**
     * Five actors taking frames 0 to 4 of sheet 91, built by the set-ups of mini games 9 and 17.
     */
    private static Actor[] handItems;
    /**
     * Made once from sheet 74 at load step 9 and kept across later loads.
     */
    private static Sprite hintLayer;
    /**
     * The two arrow layers share sheet 119, with frames 0 and 1 at x 550. Their frame and position
     * are reset on every load, not only when created.
     */
    private static Sprite arrowLayerA;
    private static Sprite arrowLayerB;
    /**
     * Created once from sheet 76 but moved back to (160, 410) on every load.
     */
    private static Sprite cursor;
    /**
     * This sprite and the others down to bonusAnim are created once from sheet 76 at load step 12
     * and then reused.
     */
    private static Sprite confirmAnim;
    private static Sprite cancelAnim;
    private static Sprite loseAnim;
    public static Sprite musicButton;
    private static Sprite title;
    private static Sprite cornerLayerB;
    private static Sprite confirmAnim2;
    /**
     * Its frame 16 and position (665, 404) are set only when the sprite is first created, so later
     * changes to them survive a reload.
     */
    private static Sprite bonusAnim;
    /**
     * While true, update does nothing but advance the fade and return, so no scene code runs until
     * the switch completes.
     */
    private static boolean fadeActive;
    private static boolean needsRefresh;
    private static boolean hintShown;
    /**
     * Fade accumulator. It is set to 0 whenever a fade starts and moves by the step value on each
     * faded frame.
     */
    private static int fadeColor;
    private static boolean levelCleared;
    private static boolean solved;
    private static boolean shouldStop;
    private static boolean moveMade;
    private static boolean levelFailed;
    private static Image background;
    /**
     * Set again each time a fade completes, so the scene that follows can tell that its first
     * frame is running.
     */
    private static boolean firstFrame2 = true;
    private static int moveCount3;
    private static int frameCount = 0;
    /**
     * Level score values computed at load step 24: a base value read from the level's strings, the
     * base minus a repeat penalty, and a display copy of that result.
     */
    private static int baseValue;
    private static int adjustedValue;
    private static int displayValue;
    /**
     * Per-level counter with 100 entries, indexed by level. At load step 24 any value above 3 is
     * treated as 3 when the penalty is computed.
     */
    public static int[] history = new int[100];
    /**
     * Used only to pick a screen from 10 to 14 when pickedOption lies outside that range.
     */
    private static Random random = new Random();
    private static int bottomY;
    private static int centerY = 125;
    private static int dropY = 429;
    private static int maxItems = 0;
    /**
     * Put back to 40 whenever key 5 ends scene 2.
     */
    private static int animSpeed = 40;
    /**
     * Cleared by the set-ups of mini games 31 and 33, and by the key 5 reset of mini game 1.
     */
    private static boolean needsRedraw = false;
    private static int frameTick;
    /**
     * Mini game 1 data: an entry counter, four unit slots, the number of entries (6 or 4, by unit
     * kind) and a phase. All of them are reset at set-up.
     */
    private static int entered;
    private static int[] unitSlots;
    private static int enteredCount;
    private static int unitPhase;
    private static Sprite iconA;
    private static Sprite flashAnim;
    private static boolean waitingLoad = false;
    private static boolean finished2;
    private static int eventCounter = 0;
    private static int selectedIndex;
    private static int unitKind;
    private static Sprite bonusButton;
    private static Sprite extraButton;
    private static int scrollX = 0;
    private static int scrollY = 0;
    /**
     * Mini game 2 data: the level index, a fixed count of 8 slots, a cursor starting at 0 and two
     * picks starting at -1.
     */
    private static int slotLevel;
    private static int slotCount;
    private static int slotCursor;
    private static int slotPickA;
    private static int slotPickB;
    private static int slotScore;
    /**
     * Mini game 3 data: the level index, the group type that decides how each marker is placed,
     * the current pick and the number of positions in the level.
     */
    private static int groupLevel;
    private static int groupType;
    private static int groupPick;
    private static int groupCount;
    /**
     * Mini game 4 arrays. The target holds all three numbers from the level's triples row, and the
     * shown array starts with only the first of them, followed by two zeros.
     */
    private static int[] triplesShown;
    private static int[] triplesTarget;
    private static int tripleLevel;
    private static int tripleFrom;
    private static int tripleLast;
    private static int tripleMoves;
    private static int tripleTo;
    private static int tripleHeld;
    private static int which;
    private static int whichTwo;
    private static int whichThree;
    /**
     * Mini game 5 picks and move count. They start at -1, -1, -1 and 0.
     */
    private static int shapePickA;
    private static int shapePickB;
    private static int shapePickC;
    private static int shapeMoves;
    /**
     * Shared by several mini games. Each of their set-ups puts it back to 100, most of them
     * together with meterSpeed at 40.
     */
    private static int meterValue;
    private static int meterSpeed;
    private static boolean shapeMoved;
    /**
     * Mini game 6 data: four linked lamp actors plus one separate actor, a pick, a move count and
     * a done flag.
     */
    private static int lampLevel;
    private static int lampCount;
    private static int lampPick;
    private static int lampMoves;
    private static boolean lampDone;
    /**
     * Mini game 22 data. listStartX and listOriginX both start at the left edge computed at
     * set-up, so listOriginX keeps the starting edge.
     */
    private static int listPick;
    private static int listMoves;
    private static boolean listDone;
    private static int listCount;
    private static int listLevel;
    private static int listStartX;
    private static int listOriginX;
    private static int listSpacing;
    /**
     * Mini game 7 data: cellBounds holds one row of four ints for each of the cellCount cells,
     * taken from column 4 of the level's row.
     */
    private static int cellCount;
    private static int cellIndex;
    private static boolean cellsDone;
    private static int[][] cellBounds;
    private static int imagePick;
    private static int panelX = 560;
    private static int gridPickA;
    private static int gridPickB;
    /**
     * Mini game 9 state. Its hand flags are shared with mini games 17, 19 and 32, whose set-ups
     * reset the same flags.
     */
    private static int handPick;
    private static int handMoves;
    /**
     * Set-up 9 zeroes these two arrays in place without allocating them, so both must already
     * exist by then.
     */
    private static int[] cutCursorY;
    private static int[] colCounts;
    private static int handTarget;
    private static int handY;
    private static boolean handActive;
    private static boolean handHit;
    private static boolean handMissed;
    private static boolean handReady;
    private static int hitCounter;
    private static int stepCounter;
    /**
     * Mini game 12 data: the kinds 1, 1, 1, 1, 2 for five linked beads, plus an index, a target
     * and a cursor.
     */
    private static int[] beadKinds;
    private static int beadIndex;
    private static int beadTarget;
    private static int beadCursor;
    /**
     * Mini game 13 data: three picks starting at -1, and limits set to 8 and 9 at set-up.
     */
    private static int ballA;
    private static int ballB;
    private static int ballC;
    private static int ballMin;
    private static int ballMax;
    /**
     * Mini game 18 data. The layout values come from the number of entries in the level's rowKinds
     * row.
     */
    private static int rowPickA;
    private static int rowPickB;
    private static int emptyIndex;
    private static int rowLevel;
    private static int rowCount;
    private static int rowStartX;
    private static int rowSpacing;
    private static int rowEdgeX;
    private static Sprite rowCursor;
    private static int rowMoves;
    /**
     * Mini game 10 data. towerCount comes from column 4 of the level's row, chain holds six ints,
     * and the from and to picks start at -1.
     */
    private static int towerCount;
    private static int[] chain;
    private static int towerFrom;
    private static int towerTo;
    /**
     * Mini game 14 data: the grid size, twice that size in lightLines, a pick, a move count, the
     * row and column picks, and a working copy of the grid in cells2.
     */
    private static int lightLevel;
    private static int lightSize;
    private static int lightLines;
    private static int lightPick;
    private static int lightMoves;
    private static int lightRow;
    private static int lightCol;
    private static int[][] cells2;
    /**
     * Mini game 24 data. The grid is square, patternX and patternY mark its top-left corner, and
     * goalPattern is copied from the level's template.
     */
    private static int patternLevel;
    private static int patternSize;
    private static int patternX;
    private static int patternY;
    private static int patternPickA;
    private static int patternPickB;
    private static Sprite cursorLayer;
    private static Sprite firstCursor;
    private static int[][] goalPattern;
    /**
     * Mini game 11 data: a 5 by 5 grid and two cursors that share sheet 95.
     */
    private static int slidePickA;
    private static int slidePickB;
    private static int[][] slideGrid;
    private static Sprite slideCursorA;
    private static Sprite slideCursorB;
    /**
     * Mini game 17 state. clickIndexes and clickGroups are zeroed in place at set-up, so they must
     * already be allocated.
     */
    private static int clickPick;
    private static int clickMoves;
    private static int[] clickIndexes;
    private static int[] clickGroups;
    private static int clickTarget;
    private static int clickY;
    /**
     * Picks for mini game 16. The two flags belong to mini game 29 and are cleared by its set-up.
     */
    private static int pairPickA;
    private static int pairPickB;
    private static boolean flagsSet;
    private static boolean flagsChecked;
    /**
     * Mini game 19 state. Its two arrays are zeroed in place at set-up.
     */
    private static int chainPick;
    private static int[] chainCounts;
    private static int[] chainTotals;
    private static int chainTarget;
    private static int chainY;
    /**
     * Mini game 32 state. Its two arrays are zeroed in place at set-up.
     */
    private static int foldTarget;
    private static int foldY;
    private static int foldPick;
    private static int[] foldCounts;
    private static int[] foldTotals;
    /**
     * Mini game 29 state. foldFlags is zeroed in place at set-up.
     */
    private static int flagPick;
    private static int[] foldFlags;
    private static int flagMoves;
    private static int flagTarget;
    private static int pathPick;
    private static int[] pathSlots;
    private static int pathCursor;
    private static int boardPick;
    /**
     * Mini game 23 data: a 3 by 3 grid copied from matrix3, from and to picks, counters, a timer,
     * and a cursor and a marker from sheet 106.
     */
    private static int tileFrom;
    private static int tileMoves;
    private static int tileTo;
    private static int tileTimer;
    private static int tileSteps;
    private static boolean tileDone;
    private static int[][] tileGrid;
    private static Sprite tileCursor;
    private static Sprite tileMarker;
    private static int colorPick;
    private static int blockPick;
    /**
     * Mini game 31 data. linePoints holds one (x, y) pair per grid cell, trailCells is trailSize
     * squared, and trailCurrent starts at trailStart.
     */
    private static int[][] linePoints;
    private static int linePointCount;
    private static int trailCurrent;
    private static int trailX;
    private static int trailY;
    private static int trailCells;
    private static int trailMargin;
    private static int trailSize;
    private static int trailStart;
    private static int trailLevel;
    /**
     * Mini game 33 data: the level index, a step counter, and six mark pairs that start at -1.
     */
    private static int routeLevel;
    private static int routeStep;
    private static int[][] routeMarks;
    private static int[] cellStates;
    private static int[][] cutRowPoints;

    /**
     * Advances the scene by one frame. A running fade returns early, otherwise the method
     * dispatches on score, and a pending state left at the end starts a new fade. In scene 2 it
     * also builds resources step by step and handles the key that leaves the level.
     */
    public static void update() {
        // This step value sets the fade's stop point: -16777216 - step works out to -16777216 +
        // 4194304 = -12582912.
        int step = -4194304;
        // fade towards black before switching to the pending state
        if (fadeActive) {
            // Only a pending state can end a fade. If state is 0, every frame returns here and
            // fadeActive stays set.
            if (state != 0) {
                // The step is added and the frame ends while fadeColor is below -12582912 and not
                // exactly -16777216. Any other value ends the fade.
                if (fadeColor != -16777216 && fadeColor < -16777216 - step) {
                    fadeColor += step;
                    return;
                }
                // The order matters: score takes the pending state before state is cleared, and
                // the cleared state keeps the end of update from starting another fade.
                fadeActive = false;
                score = state;
                firstFrame2 = true;
                state = 0;
            }
            return;
        }

        // For scenes 4 to 6 the screen is requested again on every frame, before the scene switch.
        // A pickedOption from 10 to 14 is kept. Any other value is replaced by 10 + nextInt(5) and
        // stored back, so a draw of 3 gives 13, and screen 13 is then requested on every later
        // frame.
        if (score >= 4 && score <= 6) {
            if (Game.pickedOption > 9 && Game.pickedOption < 15) {
                Game.setScreen(Game.pickedOption, true);
            } else {
                Game.setScreen(Game.pickedOption = 10 + random.nextInt(5), true);
            }
        }

        // Scenes 3, 4, 6, 7 and 8 hand the frame to other methods. Scene 2 loads the level, and
        // scene 5 waits for input.
        switch (score) {
        case 2:
            // resources are loaded in steps, one step per frame
            Game.setPendingAction(-1, -1, false);
            frameCount++;
            // Every frame loads this resource and releases it again after the switch below.
            // Because count rises by one per frame, only the steps listed here do set-up work, and
            // every other count value reaches the default branch.
            Game.loadResource("/7");
            switch (count) {
            case 3: {
                // These anchors are set on sprites 121 to 123 without loading them, so those
                // sheets must already be in Game.sprites.
                ImageLayer sprite121 = Game.sprites[121];
                sprite121.anchorX = 20;
                sprite121.anchorY = 16;

                ImageLayer sprite122 = Game.sprites[122];
                sprite122.anchorY = 12;

                ImageLayer sprite123 = Game.sprites[123];
                sprite123.anchorY = 12;
                break;
            }
            case 6:
                // Slot 116 is emptied first, so a level whose column 1 holds -1 is left without a
                // sprite 116. Mini game 1 builds extraButton from this slot on levels 23 and 34,
                // so those levels need a real sheet id here.
                Game.sprites[116] = null;
                if (levelTable[level][1] != -1) {
                    Game.sprites[116] = Game.createSprite(levelTable[level][1], 1, true, false);
                }
                break;
            case 9:
                // Sheets are created only when their slot is empty, so each sheet loads once and
                // later reloads reuse it.
                if (Game.sprites[74] == null) {
                    Game.sprites[74] = Game.createSprite(74, 1, true, false);
                }
                if (hintLayer == null) {
                    hintLayer = new Sprite(Game.sprites[74], 0, 0);
                }
                break;
            case 12: {
                // All of the sprites below are built on sheet 76, except the arrow layers, which
                // use sheet 119. This step never creates sheet 119, so it must already be loaded.
                int itemNo = 76;

                if (Game.sprites[itemNo] == null) {
                    Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                }

                if (cursor == null) {
                    cursor = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                // The position is reset even when the cursor object is reused from an earlier
                // load.
                cursor.x = 160;
                cursor.y = 410;

                // The two arrow layers sit at the same x. They differ only by frame (0 and 1) and
                // by y (103 and 427).
                if (arrowLayerA == null) {
                    arrowLayerA = new Sprite(Game.sprites[119], 0, 0);
                }
                arrowLayerA.setFrame(0, -1);
                arrowLayerA.x = 550;
                arrowLayerA.y = 103;

                if (arrowLayerB == null) {
                    arrowLayerB = new Sprite(Game.sprites[119], 0, 0);
                }
                arrowLayerB.setFrame(1, -1);
                arrowLayerB.x = 550;
                arrowLayerB.y = 427;

                if (confirmAnim == null) {
                    confirmAnim = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (cancelAnim == null) {
                    cancelAnim = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (loseAnim == null) {
                    loseAnim = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (musicButton == null) {
                    musicButton = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (title == null) {
                    title = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (cornerLayerB == null) {
                    cornerLayerB = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (confirmAnim2 == null) {
                    confirmAnim2 = new Sprite(Game.sprites[itemNo], 0, 0);
                }

                if (bonusAnim == null) {
                    // Frame 16 and the position are applied only inside this creation check, so
                    // later loads do not reset them.
                    bonusAnim = new Sprite(Game.sprites[itemNo], 0, 0);
                    bonusAnim.setFrame(16, 1);
                    bonusAnim.x = 665;
                    bonusAnim.y = 404;
                }
                break;
            }
            case 15: {
                // Both icons come from sheet 77 and sit at the origin, iconA on frame 0 and
                // flashAnim on frame 1. Sheet 75 is also loaded here, though update itself makes
                // nothing from it.
                int itemNo = 77;

                if (Game.sprites[itemNo] == null) {
                    Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                }
                if (iconA == null) {
                    iconA = new Sprite(Game.sprites[itemNo], 0, 0);
                }
                iconA.setFrame(0, 1);
                iconA.x = 0;
                iconA.y = 0;

                if (flashAnim == null) {
                    flashAnim = new Sprite(Game.sprites[itemNo], 0, 0);
                }
                flashAnim.setFrame(1, 1);
                flashAnim.x = 0;
                flashAnim.y = 0;
                if (Game.sprites[75] == null) {
                    Game.sprites[75] = Game.createSprite(75, 1, true, false);
                }
                break;
            }
            case 18: {
                // Sheets 0 and 108 are loaded first. The menu arrays below are then rebuilt on
                // every load, unlike the sprites made at earlier steps.
                int itemNo = 0;
                if (Game.sprites[itemNo] == null) {
                    Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                }
                itemNo = 108;
                if (Game.sprites[itemNo] == null) {
                    Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                }
                menuItems = new Actor[2];
                menuIcons = new Actor[2];
                ImageLayer layer;
                // Sheet 0 was just filled above, so the stored layer is normally reused. If it
                // were still empty, the layer created here would not be stored in Game.sprites.
                if (Game.sprites[0] == null) {
                    layer = Game.createSprite(0, 1, true, false);
                } else {
                    layer = Game.sprites[0];
                }
                for (int i = 0; i < 2; i++) {
                    menuItems[i] = new Actor();
                    menuItems[i].sprite = new Sprite(layer, 0, 0);
                    menuIcons[i] = new Actor();
                    // The menu icons use sheet 73, which is not loaded by any step in this method.
                    menuIcons[i].sprite = new Sprite(Game.sprites[73], 0, 0);
                }
                menuIcons[0].sprite.setFrame(0, 1);
                menuIcons[0].sprite.x = 0;
                menuIcons[0].sprite.y = 0;

                menuIcons[1].sprite.setFrame(1, 1);
                menuIcons[1].sprite.x = 0;
                menuIcons[1].sprite.y = 0;
                break;
            }
            case 21: {
                int itemNo;
                // per mini game set-up
                switch (cursorIndex) {
                case 1:
                    itemNo = 79;
                    if (Game.sprites[itemNo] == null) {
                        Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                    }
                    itemNo = 78;
                    if (Game.sprites[itemNo] == null) {
                        Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                    }
                    if (bonusButton == null) {
                        // bonusButton comes from sheet 79 and is made only once. Its frame is
                        // reset on every load, and its position is set by the unit kind below.
                        bonusButton = new Sprite(Game.sprites[79], 0, 0);
                    }
                    bonusButton.setFrame(0, -1);
                    // extraButton exists only on levels 34 and 23. On other levels it keeps
                    // whatever it held before, or stays null.
                    if (level == 34 || level == 23) {
                        if (extraButton == null) {
                            extraButton = new Sprite(Game.sprites[116], 0, 0);
                        }
                        extraButton.setFrame(0, -1);
                    }
                    // Column 3 of the level's row selects one entry, and that entry gives the unit
                    // kind and the goal. For example, an index of 2 reads levelKinds[2] and
                    // levelLimits[2].
                    selectedIndex = levelTable[level][3];
                    unitKind = levelKinds[selectedIndex];

                    targetValue = levelLimits[selectedIndex];

                    entered = 0;
                    unitSlots = new int[4];
                    unitPhase = 0;
                    // Kind 0 uses 6 entries with the button at (625, 151), and kind 1 uses 4
                    // entries with the button at (450, 151). Any other kind keeps the previous
                    // enteredCount and button position.
                    switch (unitKind) {
                    case 0:
                        enteredCount = 6;
                        bonusButton.x = 625;
                        bonusButton.y = 151;
                        break;
                    case 1:
                        enteredCount = 4;
                        bonusButton.x = 450;
                        bonusButton.y = 151;
                        break;
                    default:
                        break;
                    }

                    moveMade = false;
                    break;
                case 2:
                    // Unlike the other sheets, this one is recreated on every set-up, and it is
                    // created with 3 where the others pass 1.
                    Game.sprites[88] = Game.createSprite(88, 3, true, false);
                    slotLevel = levelTable[level][3];
                    slotCount = 8;
                    items = new Actor[8];
                    // Columns 1 to 3 of each slotConfig row give x, y and value, and the actor's
                    // own index doubles as its kind. slotCount is fixed at 8, the same as the
                    // array length.
                    for (int i = 0; i < slotCount; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[88], 0, 0);
                        items[i].kind = i;
                        items[i].x = slotConfig[i][1];
                        items[i].y = slotConfig[i][2];
                        items[i].value = slotConfig[i][3];
                        items[i].index = i;
                    }
                    // Links the eight actors in index order: each actor's next is the one after it
                    // and its prev the one before. The first actor has no prev and the last has no
                    // next.
                    for (int i = 0; i < slotCount; i++) {
                        if (i == slotCount - 1) {
                            items[i].next = null;
                        } else {
                            items[i].next = items[i + 1];
                        }
                        if (i == 0) {
                            items[i].prev = null;
                        } else {
                            items[i].prev = items[i - 1];
                        }
                    }
                    slotCursor = 0;
                    slotPickA = -1;
                    slotPickB = -1;
                    break;
                case 3:
                    // Slot 84 is filled from the sheet id in column 1 of the level's row, but only
                    // when the slot is empty. Sheet 91 is loaded alongside it.
                    itemNo = levelTable[level][1];
                    if (Game.sprites[84] == null) {
                        Game.sprites[84] = Game.createSprite(itemNo, 1, true, false);
                    }
                    itemNo = 91;
                    if (Game.sprites[itemNo] == null) {
                        Game.sprites[itemNo] = Game.createSprite(itemNo, 1, true, false);
                    }
                    groupLevel = levelTable[level][3];
                    groupType = groupTypes[groupLevel];
                    targetValue = groupSizes[groupLevel];
                    // There is one actor per position listed for the level, and every marker uses
                    // frame 2 of sheet 76.
                    groupCount = groupPositions[groupLevel].length;
                    items = new Actor[groupCount];
                    for (int i = 0; i < groupCount; i++) {
                        items[i] = new Actor();
                        items[i].kind = i;
                        items[i].x = groupPositions[groupLevel][i][0];
                        items[i].y = groupPositions[groupLevel][i][1];
                        items[i].value = 0;
                        items[i].index = i;
                        items[i].sprite = new Sprite(Game.sprites[76], 0, 0);
                        items[i].sprite.setFrame(2, 1);
                        // Type 1 shifts each marker by 180 in x (140 + 40) and 80 in y (140 - 60)
                        // and sets its scale to 200. Types 0 and 2 place the marker exactly at its
                        // position, and any other type leaves the sprite where the new Sprite put
                        // it.
                        if (groupType == 1) {
                            items[i].sprite.x = items[i].x + 140 + 40;
                            items[i].sprite.y = items[i].y + 140 - 60;
                            items[i].sprite.scale = 200;
                        } else if (groupType == 0) {
                            items[i].sprite.x = items[i].x;
                            items[i].sprite.y = items[i].y;
                        } else if (groupType == 2) {
                            items[i].sprite.x = items[i].x;
                            items[i].sprite.y = items[i].y;
                        }
                    }
                    groupPick = -1;
                    break;
                case 4:
                    if (Game.sprites[83] == null) {
                        Game.sprites[83] = Game.createSprite(83, 1, true, false);
                    }
                    items = new Actor[3];
                    for (int i = 0; i < 3; ++i) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[83], 0, 0);
                        // Row i of the shared slotHeights table gets 260 in column 1 for each of
                        // the first three rows. This writes the table itself, so the value stays
                        // after the mini game ends.
                        slotHeights[i][1] = 260;
                    }
                    tripleLevel = levelTable[level][3];
                    triplesShown = new int[3];
                    // The shown values start with only the first target number, followed by two
                    // zeros. The target array keeps all three numbers from the level's row.
                    triplesShown[0] = triples[tripleLevel][0];
                    triplesShown[1] = 0;
                    triplesShown[2] = 0;
                    triplesTarget = new int[3];
                    triplesTarget[0] = triples[tripleLevel][0];
                    triplesTarget[1] = triples[tripleLevel][1];
                    triplesTarget[2] = triples[tripleLevel][2];
                    targetValue = triggerCounts[tripleLevel];
                    tripleFrom = -1;
                    tripleTo = -1;
                    tripleHeld = -1;
                    tripleMoves = 0;
                    stepCounter = 0;
                    tripleLast = -1;
                    meterValue = 100;
                    break;
                case 5:
                    if (Game.sprites[81] == null) {
                        Game.sprites[81] = Game.createSprite(81, 1, true, false);
                    }
                    which = levelTable[level][3];
                    // whichTwo is the number of entries in the level's shape, and whichThree is
                    // the length of row 0 in shapeRows. items gets room for twice whichTwo actors.
                    whichTwo = shapeTable[which].length;
                    whichThree = shapeRows[which][0].length;
                    items = new Actor[whichTwo << 1];
                    for (int i = 0; i < whichTwo; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[81], 0, 0);
                        // Grid coordinates are scaled by 35 to get pixels, so an entry at (3, 2)
                        // is placed at (105, 70). Column 2 of the entry gives the value and column
                        // 3 gives the kind.
                        items[i].x = shapeTable[which][i][0] * 35;
                        items[i].y = shapeTable[which][i][1] * 35;
                        items[i].value = shapeTable[which][i][2];
                        items[i].kind = shapeTable[which][i][3];
                    }
                    // second half mirrors the first, with kind 0 turned into 1
                    for (int i2 = whichTwo; i2 < whichTwo << 1; i2++) {
                        items[i2] = new Actor();
                        items[i2].sprite = new Sprite(Game.sprites[81], 0, 0);
                        // Actor i2 reads its entry at i2 - whichTwo, so it gets the same x, y and
                        // value as its twin in the first half.
                        items[i2].x = shapeTable[which][i2 - whichTwo][0] * 35;
                        items[i2].y = shapeTable[which][i2 - whichTwo][1] * 35;
                        items[i2].value = shapeTable[which][i2 - whichTwo][2];
                        if (shapeTable[which][i2 - whichTwo][3] == 0) {
                            items[i2].kind = 1;
                        } else {
                            items[i2].kind = shapeTable[which][i2 - whichTwo][3];
                        }
                    }
                    shapePickA = -1;
                    shapePickB = -1;
                    shapePickC = -1;
                    shapeMoves = 0;
                    meterValue = 100;
                    shapeMoved = false;
                    break;
                case 6:
                    if (Game.sprites[89] == null) {
                        Game.sprites[89] = Game.createSprite(89, 1, true, false);
                    }

                    // Five actors on sheet 89. The first four stand in a row at y 340 and x 220,
                    // 325, 430 and 535, using frame 0. The fifth is placed at (404, 250) with
                    // frame 1.
                    items = new Actor[5];
                    for (int i = 0; i < 5; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[89], 0, 0);
                        items[i].x = 220 + i * 105;
                        items[i].y = 340;
                        items[i].index = i;
                        if (i == 4) {
                            items[i].x = 404;
                            items[i].y = 250;
                            items[i].sprite.setFrame(1, -1);
                            items[i].sprite.frame = 0;
                        } else {
                            items[i].sprite.frame = 1;
                            items[i].sprite.setFrame(0, -1);
                        }
                    }
                    // Only actors 0 to 3 are linked, and the fifth actor keeps null links.
                    for (int i = 0; i < 4; i++) {
                        if (i == 3) {
                            items[3].next = null;
                        } else {
                            items[i].next = items[i + 1];
                        }
                        if (i == 0) {
                            items[0].prev = null;
                        } else {
                            items[i].prev = items[i - 1];
                        }
                    }
                    targetValue = levelTable[level][2];
                    lampPick = -1;
                    lampMoves = 0;
                    lampDone = false;
                    break;
                case 7:
                    // cellCount is read from column 4 of the level's row while the array is
                    // created, giving one row of four ints per cell.
                    cellBounds = new int[cellCount = levelTable[level][4]][4];
                    cellIndex = 0;
                    cellsDone = false;
                    break;
                case 8:
                    if (Game.sprites[90] == null) {
                        Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    }
                    targetValue = levelTable[level][2];
                    imagePick = -1;
                    break;
                case 9:
                    if (Game.sprites[91] == null) {
                        Game.sprites[91] = Game.createSprite(91, 1, true, false);
                    }
                    handItems = new Actor[5];
                    // The five hand actors share sheet 91, and actor i uses frame i.
                    for (int i = 0; i < 5; i++) {
                        handItems[i] = new Actor();
                        handItems[i].sprite = new Sprite(Game.sprites[91], 0, 0);
                    }
                    handItems[0].sprite.setFrame(0, 0);
                    handItems[1].sprite.setFrame(1, 0);
                    handItems[2].sprite.setFrame(2, 0);
                    handItems[3].sprite.setFrame(3, 0);
                    handItems[4].sprite.setFrame(4, 0);

                    targetValue = levelTable[level][2];
                    handPick = -1;
                    handMoves = 0;
                    handTarget = -1;
                    handY = 240;
                    handActive = false;
                    handReady = true;
                    handHit = false;
                    handMissed = false;
                    stepCounter = 0;
                    hitCounter = 0;
                    // The two arrays are cleared element by element instead of being recreated, so
                    // their lengths never change at set-up.
                    for (int i3 = 0; i3 < cutCursorY.length; i3++) {
                        cutCursorY[i3] = 0;
                    }
                    for (int i4 = 0; i4 < colCounts.length; i4++) {
                        colCounts[i4] = 0;
                    }
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 10:
                    if (Game.sprites[96] == null) {
                        Game.sprites[96] = Game.createSprite(96, 1, true, false);
                    }
                    // Column 4 of the level's row gives the number of pieces, all at x 190. They
                    // stack upward from y 303 in steps of 90, so with three pieces y is 303, 213
                    // and 123. Kinds run downward, so the bottom piece gets towerCount - 1.
                    towerCount = levelTable[level][4];
                    items = new Actor[towerCount];
                    for (int i = 0; i < towerCount; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[96], 0, 0);
                        items[i].x = 190;
                        items[i].y = 303 - i * 90;
                        items[i].index = i;
                        items[i].kind = towerCount - 1 - i;
                    }
                    // Each piece's next points to the piece below it and its prev to the one
                    // above, and the neighbours are written from both sides. In the end the bottom
                    // piece has no next and the top piece has no prev.
                    for (int i = 0; i < towerCount; i++) {
                        if (i == 0) {
                            items[i].next = null;
                        } else {
                            items[i].next = items[i - 1];
                            items[i - 1].prev = items[i];
                        }
                        if (i == towerCount - 1) {
                            items[i].prev = null;
                        } else {
                            items[i].prev = items[i + 1];
                            items[i + 1].next = items[i];
                        }
                    }
                    // Only entries 0 and 3 get real values, 0 and towerCount - 1. The other four
                    // entries are -1.
                    chain = new int[6];
                    chain[0] = 0;
                    chain[1] = -1;
                    chain[2] = -1;
                    chain[3] = towerCount - 1;
                    chain[4] = -1;
                    chain[5] = -1;
                    towerFrom = -1;
                    towerTo = -1;
                    moveCount3 = 0;
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 11:
                    if (Game.sprites[95] == null) {
                        Game.sprites[95] = Game.createSprite(95, 1, true, false);
                    }
                    slideGrid = new int[5][5];
                    // Every row of the 5 by 5 grid starts as 0, 1, 2, 3, 4.
                    for (int i = 0; i < 5; i++) {
                        for (int j = 0; j < 5; j++) {
                            slideGrid[i][j] = j;
                        }
                    }

                    slideCursorA = new Sprite(Game.sprites[95], 0, 0);
                    slideCursorA.setFrame(0, 1);
                    slideCursorB = new Sprite(Game.sprites[95], 0, 0);
                    slideCursorB.setFrame(0, 1);
                    slidePickA = -1;
                    slidePickB = -1;
                    break;
                case 12:
                    if (Game.sprites[99] == null) {
                        Game.sprites[99] = Game.createSprite(99, 1, true, false);
                    }

                    beadKinds = new int[5];
                    // Four beads of kind 1 followed by one of kind 2, linked in index order. No
                    // positions are set here.
                    beadKinds[0] = 1;
                    beadKinds[1] = 1;
                    beadKinds[2] = 1;
                    beadKinds[3] = 1;
                    beadKinds[4] = 2;
                    items = new Actor[5];
                    for (int i = 0; i < 5; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[99], 0, 0);
                        items[i].index = i;
                        items[i].kind = beadKinds[i];
                    }
                    for (int i = 0; i < 5; i++) {
                        if (i == 4) {
                            items[i].next = null;
                        } else {
                            items[i].next = items[i + 1];
                        }
                        if (i == 0) {
                            items[i].prev = null;
                        } else {
                            items[i].prev = items[i - 1];
                        }
                    }
                    beadCursor = 0;
                    beadIndex = 0;
                    beadTarget = -1;
                    solved = false;
                    break;
                case 13:
                    if (Game.sprites[98] == null) {
                        Game.sprites[98] = Game.createSprite(98, 1, true, false);
                    }

                    items = new Actor[12];
                    // Twelve actors at y 250 with x running from 140 to 635 in steps of 45. Each
                    // kind comes from itemKinds in index order.
                    for (int i = 0; i < 12; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[98], 0, 0);
                        items[i].x = 140 + i * 45;
                        items[i].y = 250;
                        items[i].index = i;
                        items[i].kind = itemKinds[i];
                    }
                    ballA = -1;
                    ballB = -1;
                    ballC = -1;
                    ballMin = 8;
                    ballMax = 9;
                    solved = false;
                    break;
                case 14:
                    if (Game.sprites[95] == null) {
                        Game.sprites[95] = Game.createSprite(95, 1, true, false);
                    }
                    lightLevel = levelTable[level][3];
                    // The grid size is the number of template rows, and each row is read up to
                    // that same size, so the template must be square. lightLines is twice the
                    // size, for example 8 for a 4 by 4 grid.
                    lightSize = gridTemplates[lightLevel].length;
                    lightLines = lightSize << 1;
                    cells2 = new int[lightSize][lightSize];
                    items = new Actor[lightSize];
                    for (int i = 0; i < lightSize; i++) {
                        for (int j = 0; j < lightSize; j++) {
                            // The template is copied cell by cell, so later writes to cells2 leave
                            // gridTemplates unchanged.
                            cells2[i][j] = gridTemplates[lightLevel][i][j];
                        }
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[95], 0, 0);
                        items[i].sprite.setFrame(0, 1);
                        items[i].x = 298;
                        // There is one actor per row, at x 298 and y = 151 + 57 * row.
                        items[i].y = 151 + i * 57;
                    }

                    lightPick = -1;
                    lightMoves = 0;
                    lightRow = -1;
                    lightCol = -1;
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 15:
                    if (Game.sprites[95] == null) {
                        Game.sprites[95] = Game.createSprite(95, 1, true, false);
                    }
                    targetValue = levelTable[level][2];
                    gridPickA = -1;
                    gridPickB = -1;
                    break;
                case 16:
                    if (Game.sprites[98] == null) {
                        Game.sprites[98] = Game.createSprite(98, 1, true, false);
                    }
                    pairPickA = -1;
                    pairPickB = -1;
                    stepCounter = 0;
                    solved = false;
                    break;
                case 17:
                    if (Game.sprites[91] == null) {
                        Game.sprites[91] = Game.createSprite(91, 1, true, false);
                    }
                    // Same hand set-up as mini game 9, except that the click fields and arrays are
                    // the ones reset.
                    handItems = new Actor[5];
                    for (int i = 0; i < 5; i++) {
                        handItems[i] = new Actor();
                        handItems[i].sprite = new Sprite(Game.sprites[91], 0, 0);
                    }
                    handItems[0].sprite.setFrame(0, 0);
                    handItems[1].sprite.setFrame(1, 0);
                    handItems[2].sprite.setFrame(2, 0);
                    handItems[3].sprite.setFrame(3, 0);
                    handItems[4].sprite.setFrame(4, 0);
                    targetValue = levelTable[level][2];
                    clickPick = -1;
                    clickMoves = 0;
                    clickTarget = -1;
                    clickY = 240;
                    handActive = false;
                    handReady = true;
                    handHit = false;
                    handMissed = false;
                    stepCounter = 0;
                    hitCounter = 0;
                    for (int i2 = 0; i2 < clickIndexes.length; i2++) {
                        clickIndexes[i2] = 0;
                    }
                    for (int i2 = 0; i2 < clickGroups.length; i2++) {
                        clickGroups[i2] = 0;
                    }
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 18:
                    if (Game.sprites[87] == null) {
                        Game.sprites[87] = Game.createSprite(87, 1, true, false);
                    }
                    rowLevel = levelTable[level][3];
                    rowCount = rowKinds[rowLevel].length;
                    // The 720-pixel span is split evenly between the entries. The row is then
                    // centred on x 400 using integer division. With 5 entries the spacing is 144
                    // and rowCount / 2 is 2, so rowStartX is 400 - 288 = 112, the actors sit at
                    // 112 to 688, and rowEdgeX is 112 - 72 = 40.
                    rowSpacing = 720 / rowCount;
                    rowStartX = 400 - rowCount / 2 * rowSpacing;
                    rowEdgeX = rowStartX - rowSpacing / 2;
                    items = new Actor[rowCount];
                    for (int i = 0; i < rowCount; i++) {
                        items[i] = new Actor();
                        items[i].sprite = new Sprite(Game.sprites[87], 0, 0);
                        items[i].x = rowStartX + rowSpacing * i;
                        items[i].y = 300;
                        items[i].index = i;
                        items[i].kind = rowKinds[rowLevel][i];
                        // emptyIndex ends up at the last entry of kind 0. Kind 0 entries skip the
                        // sprite set-up below, so their sprites keep their default frame and
                        // position.
                        if (items[i].kind == 0) {
                            emptyIndex = i;
                        }
                        items[i].flag = 0;
                        if (items[i].kind == 0) {
                            continue;
                        }
                        items[i].sprite.setFrame(0, 0);
                        items[i].sprite.x = items[i].x;
                        items[i].sprite.y = items[i].y;
                    }
                    // A new cursor is made on every set-up, using frame 4 of sheet 87.
                    rowCursor = new Sprite(Game.sprites[87], 0, 0);
                    rowCursor.setFrame(4, -1);
                    rowMoves = 0;
                    stepCounter = 0;
                    rowPickA = -1;
                    rowPickB = -1;
                    moveCount3 = 0;
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 19:
                    if (Game.sprites[91] == null) {
                        Game.sprites[91] = Game.createSprite(91, 1, true, false);
                    }
                    targetValue = levelTable[level][2];
                    chainPick = -1;
                    chainTarget = -1;
                    chainY = 240;
                    handActive = false;
                    handReady = true;
                    handHit = false;
                    handMissed = false;
                    stepCounter = 0;
                    hitCounter = 0;
                    for (int i2 = 0; i2 < chainCounts.length; i2++) {
                        chainCounts[i2] = 0;
                    }
                    for (int i2 = 0; i2 < chainTotals.length; i2++) {
                        chainTotals[i2] = 0;
                    }
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 21:
                    targetValue = levelTable[level][2];
                    pathPick = -1;
                    break;
                case 22:
                    // This sheet is created with 3. Level 7 selects variant 0 and level 33 variant
                    // 1, while other levels keep the variant that was last selected.
                    if (Game.sprites[100] == null) {
                        Game.sprites[100] = Game.createSprite(100, 3, true, false);
                    }
                    if (level == 7) {
                        Game.sprites[100].selectVariant(0);
                    } else if (level == 33) {
                        Game.sprites[100].selectVariant(1);
                    }

                    listLevel = levelTable[level][3];
                    listCount = colorKinds[listLevel].length;
                    // The list is centred on x 400 by multiplying before dividing. With 6 entries
                    // the spacing is 120 and the start is 400 - 360 = 40, so items sit at 40 to
                    // 640, all at y 180. These actors get no sprite here.
                    listSpacing = 720 / listCount;
                    listStartX = listOriginX = 400 - listCount * listSpacing / 2;
                    items = new Actor[listCount];
                    for (int i = 0; i < listCount; i++) {
                        items[i] = new Actor();
                        items[i].x = listStartX + listSpacing * i;
                        items[i].y = 180;
                        items[i].kind = colorKinds[listLevel][i];
                        items[i].index = i;
                    }
                    // Links the list actors in index order, with a null prev on the first actor
                    // and a null next on the last.
                    for (int i = 0; i < listCount; i++) {
                        if (i == listCount - 1) {
                            items[i].next = null;
                        } else {
                            items[i].next = items[i + 1];
                        }
                        if (i == 0) {
                            items[i].prev = null;
                        } else {
                            items[i].prev = items[i - 1];
                        }
                    }
                    targetValue = levelTable[level][2];
                    listPick = -1;
                    listMoves = 0;
                    listDone = false;
                    break;
                case 23:
                    if (Game.sprites[106] == null) {
                        Game.sprites[106] = Game.createSprite(106, 1, true, false);
                    }
                    // The grid is copied cell by cell from matrix3, so later play does not change
                    // matrix3. A fresh cursor (frame 1) and marker (frame 0) are made on every
                    // set-up.
                    tileGrid = new int[3][3];
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 3; j++) {
                            tileGrid[i][j] = matrix3[i][j];
                        }
                    }
                    tileCursor = new Sprite(Game.sprites[106], 0, 0);
                    tileCursor.setFrame(1, 0);
                    tileMarker = new Sprite(Game.sprites[106], 0, 0);
                    tileMarker.setFrame(0, 1);
                    tileFrom = -1;
                    tileTo = -1;
                    tileMoves = 0;
                    tileSteps = 0;
                    tileDone = false;
                    tileTimer = 0;
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                case 24:
                    if (Game.sprites[95] == null) {
                        Game.sprites[95] = Game.createSprite(95, 1, true, false);
                    }

                    patternLevel = levelTable[level][3];
                    // The pattern grid is square, and its top-left corner is set so that a
                    // patternSize * 60 pixel square is centred on (400, 280). A size of 4 gives a
                    // corner at (280, 160).
                    patternSize = gridTemplates2[patternLevel].length;
                    patternX = 400 - patternSize * 60 / 2;
                    patternY = 280 - patternSize * 60 / 2;
                    goalPattern = new int[patternSize][patternSize];
                    for (int i = 0; i < patternSize; i++) {
                        for (int j = 0; j < patternSize; j++) {
                            goalPattern[i][j] = gridTemplates2[patternLevel][i][j];
                        }
                    }
                    cursorLayer = new Sprite(Game.sprites[95], 0, 0);
                    cursorLayer.setFrame(0, 1);
                    firstCursor = new Sprite(Game.sprites[95], 0, 0);
                    firstCursor.setFrame(0, 1);
                    patternPickA = -1;
                    patternPickB = -1;
                    break;
                case 25:
                    if (Game.sprites[103] == null) {
                        Game.sprites[103] = Game.createSprite(103, 1, true, false);
                    }
                    if (Game.sprites[70] == null) {
                        Game.sprites[70] = Game.createSprite(70, 1, true, false);
                    }
                    targetValue = levelTable[level][2];
                    boardPick = -1;
                    break;
                case 27:
                    targetValue = levelTable[level][2];
                    colorPick = -1;
                    break;
                case 28:
                    targetValue = levelTable[level][2];
                    blockPick = -1;
                    break;
                case 29:
                    if (Game.sprites[98] == null) {
                        Game.sprites[98] = Game.createSprite(98, 1, true, false);
                    }
                    flagPick = -1;
                    flagTarget = -1;
                    stepCounter = 0;
                    solved = false;
                    flagMoves = 0;
                    // foldFlags is cleared in place, so it must already be allocated before this
                    // set-up runs.
                    for (int i4 = 0; i4 < foldFlags.length; i4++) {
                        foldFlags[i4] = 0;
                    }
                    flagsSet = false;
                    flagsChecked = false;
                    break;
                case 31: {
                    if (Game.sprites[104] == null) {
                        Game.sprites[104] = Game.createSprite(104, 1, true, false);
                    }
                    trailLevel = levelTable[level][3];
                    // The three per-level sizes give the margin, the grid size and the starting
                    // cell. The origin moves left and up by the margin, so a margin of 20 gives
                    // (180, 110), and a size of 5 gives 25 cells.
                    trailMargin = sizeA[trailLevel];
                    trailSize = sizeB[trailLevel];
                    trailStart = sizeC[trailLevel];
                    trailX = 200 - trailMargin;
                    trailY = 130 - trailMargin;
                    trailCells = trailSize * trailSize;
                    // The point array is rebuilt for the level's grid and filled with -1 on every
                    // set-up, and linePointCount starts again at 0.
                    linePoints = new int[trailCells][2];
                    for (int i = 0; i < trailCells; i++) {
                        for (int j = 0; j < 2; j++) {
                            linePoints[i][j] = -1;
                        }
                    }
                    linePointCount = 0;
                    needsRedraw = false;
                    trailCurrent = trailStart;
                    meterValue = 100;
                    meterSpeed = 40;
                    break;
                }
                case 32:
                    if (Game.sprites[91] == null) {
                        Game.sprites[91] = Game.createSprite(91, 1, true, false);
                    }
                    // Only handActive, handReady and handHit are reset for this mini game.
                    // handMissed, stepCounter and hitCounter keep whatever earlier values they
                    // had.
                    foldPick = -1;
                    foldTarget = -1;
                    foldY = 240;
                    handActive = false;
                    handReady = true;
                    handHit = false;
                    for (int i2 = 0; i2 < foldCounts.length; i2++) {
                        foldCounts[i2] = 0;
                    }
                    for (int i2 = 0; i2 < foldTotals.length; i2++) {
                        foldTotals[i2] = 0;
                    }
                    break;
                case 33: {
                    if (Game.sprites[107] == null) {
                        Game.sprites[107] = Game.createSprite(107, 1, true, false);
                    }
                    routeLevel = levelTable[level][3];
                    // Six mark pairs start at -1, and there is one cell state per entry in the
                    // level's counts row.
                    routeMarks = new int[6][2];
                    for (int i = 0; i < 6; i++) {
                        routeMarks[i][0] = -1;
                        routeMarks[i][1] = -1;
                    }
                    cellStates = new int[counts[routeLevel].length];

                    for (int i = 0; i < counts[routeLevel].length; i++) {
                        cellStates[i] = 0;
                    }
                    needsRedraw = false;
                    routeStep = 0;
                    meterValue = 100;
                    meterSpeed = 40;

                    int partGroup = levelIndexes[routeLevel];
                    // The part group for the level comes from levelIndexes. Frame 0's width stands
                    // in for every part's size.
                    int partCount = Game.sprites[107].getPartCount(partGroup);
                    int partWidth = Game.sprites[107].getFrameWidth(0);
                    cutRowPoints = new int[partCount][2];
                    // centre of each part, shifted by the level's origin
                    for (int i = 0; i < partCount; i++) {
                        // The offset of half the frame 0 width is applied to y as well as x. A
                        // part at (10, 20), with an origin of (100, 50) and a width of 40, gives
                        // the point (130, 90).
                        cutRowPoints[i][0] = Game.sprites[107].getPartX(partGroup, i) + origins[routeLevel][0] + (partWidth >> 1);
                        cutRowPoints[i][1] = Game.sprites[107].getPartY(partGroup, i) + origins[routeLevel][1] + (partWidth >> 1);
                    }
                    break;
                }
                case 34:
                    if (Game.sprites[90] == null) {
                        Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    }
                    // There is one path slot per entry of pathLengths, every slot starts at -1,
                    // and the cursor also starts at -1.
                    pathSlots = new int[pathLengths.length];
                    for (int i = 0; i < pathSlots.length; i++) {
                        pathSlots[i] = -1;
                    }
                    pathCursor = -1;
                    break;
                default:
                    break;
                }
                break;
            }
            case 24:
                // Reads two numbers from the level's block of strings, ids 4097 + level * 12 and
                // 4098 + level * 12 (4121 and 4122 for level 2). The second number is subtracted
                // once per recorded repeat, up to 3 repeats. A base of 1000 with a penalty of 100
                // and history 5 gives 1000 - 300 = 700. Integer.parseInt throws if a string is not
                // a number.
                Game.exitRequested = true;
                baseValue = Integer.parseInt(Game.getString(4097 + level * 12));
                adjustedValue = baseValue
                        - Integer.parseInt(Game.getString(4098 + level * 12)) * (history[level] <= 3 ? history[level] : 3);
                displayValue = adjustedValue;
                // shouldStop is cleared only when isActionKey accepts this level, and is otherwise
                // left unchanged.
                if (isActionKey(level)) {
                    shouldStop = false;
                }
                // The old hit areas are cleared and replaced by a single one covering the whole
                // 800 by 480 area, with id 0.
                Game.clearHitAreas();
                Game.addHitArea(0, 0, 800, 480, 0);
                break;
            default:
                // The key is polled on every loading frame, but key 5 acts only after count passes
                // 24, so the level is never left before set-up step 24 has run.
                int key = Game.findPressedKey();
                if (key == 5 && count > 24) {
                    // Resets the running mini game using the same cursorIndex numbers as the
                    // set-up at step 21. Mini game 1 is reset inline, and numbers without a case
                    // reset nothing.
                    switch (cursorIndex) {
                    case 1:
                        entered = 0;
                        unitPhase = 0;
                        needsRedraw = false;
                        break;
                    case 2:
                        resetSlots2();
                        break;
                    case 3:
                        clearSelection();
                        break;
                    case 4:
                        resetPreview();
                        break;
                    case 5:
                        copyRowsBack();
                        break;
                    case 6:
                        resetItems();
                        break;
                    case 7:
                        resetDrawing();
                        break;
                    case 8:
                        resetSelection();
                        break;
                    case 9:
                        resetColumns();
                        break;
                    case 10:
                        initTowers();
                        break;
                    case 11:
                        resetSlideGrid();
                        break;
                    case 12:
                        resetSelection2();
                        break;
                    case 13:
                        initUnitLayout();
                        break;
                    case 14:
                        resetLightGrid();
                        break;
                    case 15:
                        resetGrid();
                        break;
                    case 16:
                        resetRows();
                        break;
                    case 17:
                        resetBoard2();
                        break;
                    case 18:
                        layoutLevel();
                        break;
                    case 19:
                        resetBoard3();
                        break;
                    case 21:
                        resetPathPuzzle();
                        break;
                    case 22:
                        resetList();
                        break;
                    case 23:
                        resetTileGrid();
                        break;
                    case 24:
                        resetTileGrid2();
                        break;
                    case 25:
                        resetBoard4();
                        break;
                    case 27:
                        resetColorBoard();
                        break;
                    case 28:
                        resetBoard();
                        break;
                    case 29:
                        resetRowPuzzle();
                        break;
                    case 31:
                        resetTrail();
                        break;
                    case 32:
                        resetSlots();
                        break;
                    case 33:
                        resetPath();
                        break;
                    case 34:
                        resetSelection3();
                        break;
                    default:
                        break;
                    }
                    // Schedules scene 4. The end of this update then starts the fade, and score
                    // becomes 4 only once that fade ends. exitRequested is set so that scene 5
                    // later registers its hit areas.
                    completedSteps = 4;
                    state = 4;
                    Game.requestScreen(17);
                    needsRefresh = true;
                    Game.currentEvent = null;
                    Game.exitRequested = true;
                    animSpeed = 40;
                }
                break;
            }

            // Runs after every step to pair with the loadResource above. count then moves on, so
            // the next frame runs the next step.
            Game.releaseResource();
            count++;
            finished2 = false;
            break;
        case 3:
            // Scenes 3, 4, 6, 7 and 8 are each handled entirely by their own method.
            refreshLevel();
            break;
        case 4:
            update2();
            break;
        case 5:
            // exitRequested makes the hit areas get registered once: the full screen as 213 and
            // the 130 by 80 top-left corner as 201. The flag is then cleared, so later frames skip
            // this block.
            if (Game.exitRequested) {
                Game.setPendingAction(-1, -3, false);
                Game.addHitArea(0, 0, 800, 480, 213);
                Game.addHitArea(0, 0, 130, 80, 201);
                Game.exitRequested = false;
            }
            int key;
            // The scene moves on unless key 18 is pressed or a fire press lands on area 201.
            // Otherwise a pressed key, or a fire press with a current event, schedules scene 6.
            // With no key and no fire press nothing happens.
            if ((key = Game.findPressedKey()) != 18
                    && !(Game.firePressed
                         && Game.currentEvent != null
                         && Game.currentEvent.rightSprite == 201)
                    && (key != -1 || Game.firePressed && Game.currentEvent != null)) {
                completedSteps = 6;
                state = 6;
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
            break;
        case 6:
            update3();
            break;
        case 7:
            updateState7();
            break;
        case 8:
            updateState8();
            break;
        default:
            break;
        }

        // a pending state starts a new fade
        if (state != 0) {
            // Every new fade starts from 0. From the next frame the fade block at the top returns
            // early until the switch completes.
            fadeActive = true;
            fadeColor = 0;
        }
    }
}
