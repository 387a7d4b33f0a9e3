/*
 * Runs a per-frame state machine for one level: loading spread over several frames, a one-time
 * point calculation, and hand-off of phases 4 to 8 to separate update methods. update is meant to
 * be called once per frame. A phase requests a switch by leaving a nonzero value in state, which
 * starts a transition that copies state into phase on a later call. Loading reads the level's row
 * of FrameSink.levelTable, creates shared Engine sheets and Animation objects, and sets up the
 * puzzle kind picked by cursorIndex2 in static fields that the reset methods also use. A key press
 * then resets that puzzle and queues phase 4.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so every method reads and writes one shared copy and nothing belongs to an
 * instance. Puzzle kinds share fields such as pieces, targetValue, busy, idleTicks and frameIndex,
 * so setting up one kind overwrites whatever an earlier kind left in them.
 */
final class Score implements FrameSink {
    /**
     * Screen that update dispatches on. Within update it is only assigned when a transition
     * finishes, so code that writes it directly bypasses the transition branch.
     */
    public static int phase;
    /**
     * Pending phase, where zero means none. Any nonzero value left at the end of update starts a
     * transition. The transition branch then returns early on each call until it copies this value
     * into phase and sets it back to zero.
     */
    private static int state;
    /**
     * Set to 4 together with state when the loading phase is left after a key press.
     */
    private static int defaultMode;
    /**
     * Puzzle kind of the current level. It selects the setup run at loading step 21 and the reset
     * run when loading is left. update never assigns it, so it must already hold the right kind
     * before loading reaches step 21.
     */
    private static int cursorIndex2;
    /**
     * Row index into FrameSink.levelTable and attemptCounts. It is also multiplied by 12 to reach
     * the level's block of string ids used for points.
     */
    public static int level;
    /**
     * Goal for the current puzzle. Depending on the kind it is taken from column 2 of the level
     * row or from a per-puzzle target table such as codeTargets, slotTargets or jugTargets.
     */
    private static int targetValue;
    /**
     * Parsed in phase 3 from string id 4096 + level * 12, the entry just before the base and
     * penalty entries.
     */
    public static int bestScore;
    private static boolean visible;
    private static int counter;
    /**
     * Loading step counter. Phase 2 increments it once per call and acts only on 3, 6, 9, 12, 15,
     * 18, 21 and 24. update never resets it, so which steps run depends on the value it holds when
     * loading starts.
     */
    private static int frameCount;
    private static int timerValue;
    private static int timerLimit;
    /**
     * Piece list shared by most puzzle kinds. Each setup replaces the whole array, so its length
     * and contents depend on cursorIndex2: for example twice the cell count for kind 5, eight for
     * kind 2 and the stack height for kind 10.
     */
    private static Sprite[] pieces;
    private static Sprite[] buttonSprites;
    private static Sprite[] pairCellsB;
    private static Sprite[] bonusSprites;
    private static Animation startSprite;
    private static Animation introAnim;
    private static Animation nextButton;
    private static Animation panel;
    private static Animation iconSprite1;
    private static Animation dialog;
    private static Animation iconSprite3;
    public static Animation cursorSprite;
    private static Animation dialog2;
    private static Animation markerSprite;
    private static Animation highlightSprite;
    private static Animation hintSprite;
    private static boolean levelLoaded;
    private static boolean transitioning;
    public static boolean gameOver = false;
    private static boolean exitRequested;
    private static boolean active;
    private static boolean confirmed;
    private static boolean animating2;
    /**
     * Transition counter. update zeroes it whenever it starts a transition. It only moves by the
     * step while it is below -12582912 and not equal to -16777216.
     */
    private static int fadeLevel;
    private static boolean waiting;
    private static boolean busy;
    private static boolean blinking;
    private static boolean inputDone;
    private static boolean ready;
    private static boolean finished = false;
    private static Graphics graphics;
    /**
     * Raised whenever a transition lands on a new phase.
     */
    public static boolean needsRedraw = true;
    private static int bannerShown;
    /**
     * Incremented on every call in phases 2 and 3. Phase 3 zeroes it once, in the same block that
     * computes the points.
     */
    private static int progress = 0;
    /**
     * basePoints and penaltyPoints come from string entries parsed with Integer.parseInt. A
     * non-numeric entry therefore throws NumberFormatException out of update.
     */
    private static int basePoints;
    private static int currentPoints;
    private static int penaltyPoints;
    /**
     * Points with the first attempt free. Counts of 0 or 1 give basePoints, 2 and 3 subtract one
     * or two penalties, and anything higher subtracts three.
     */
    private static int levelPoints;
    private static int displayPoints;
    /**
     * Attempt count per level, indexed directly by level, so only levels 0 to 99 fit. Scoring caps
     * its effect at three penalties.
     */
    public static int[] attemptCounts = new int[100];
    private static int rightButtonY;
    private static int itemCount;
    private static int barHeight;
    private static int itemsPerPage;
    private static boolean dirty;
    private static boolean pressed;
    private static int moveCount;
    private static int score;
    /**
     * Digits typed for the code kind. Setup allocates four slots and clears digitCount, and
     * digitLimit is chosen from the code's type.
     */
    private static int[] digits;
    private static int digitLimit;
    private static int digitCount;
    private static Animation counterSprite;
    private static Animation counterSprite2;
    private static int digitValue;
    private static boolean dropFlag;
    private static int gridTop;
    private static int gridWidth;
    private static Animation bannerAnim;
    private static Animation optionPanel;
    private static int introAnimStep;
    private static int cellCount2;
    private static int cellLimit;
    private static int activeIndex;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
    private static int swapCount;
    private static boolean cursorActive;
    private static int patternIndex;
    private static int layoutMode;
    private static int selectedSlot;
    private static int matchedCount;
    private static int slotCount;
    private static int slotAnim;
    /**
     * The three-jug kind keeps amounts here. fillLevels starts with only jug 0 filled, while
     * goalLevels holds all three values of the puzzle's setup row.
     */
    private static int[] fillLevels;
    private static int[] goalLevels;
    private static int puzzleIndex;
    private static int selectedJug;
    private static int hoverJug;
    private static int pourCount;
    private static int fromJug;
    private static int toJug;
    private static int pourStep;
    private static int pattern;
    private static int cellCount;
    private static int colCountX;
    private static int activeCell;
    private static int lastCell;
    private static int colCount;
    private static int idleTicks;
    private static int frameIndex;
    private static boolean boardChanged;
    private static boolean completed;
    private static int cursorFrame;
    private static int cellX;
    private static int cellY;
    private static boolean animFlag;
    private static int pickedPiece;
    private static int lineWidth;
    private static int groupIndex;
    private static int placedCount;
    private static boolean initialized;
    private static int startSlot;
    private static int swapSteps;
    private static boolean sorted;
    private static int slotTotal;
    private static int sequenceIndex;
    private static int slotStartX;
    private static int slotOriginX;
    private static int slotSpacing;
    private static int rowCount;
    private static int matrixCursor;
    private static boolean drawing;
    /**
     * Height comes from column 4 of the level row, which is also stored in rowCount; every row has
     * four entries.
     */
    private static int[][] matrix;
    private static int cursorCell;
    private static int cursorCol;
    private static int selectedBar;
    private static int barMoves;
    private static boolean barsDone;
    private static int heldBar;
    private static int pickCount;
    private static int grabbed;
    private static int[] leftState;
    private static int[] keyStates;
    private static int timeLimit;
    private static int dirState;
    private static int timeLeft;
    private static boolean animating;
    private static boolean solved;
    private static boolean failed;
    private static boolean autoFill;
    private static int scanIndex;
    private static int elapsedTicks;
    private static boolean hasBonus;
    private static int[] levelSpeeds;
    private static int switchStep;
    private static int selectedSwitch;
    private static int litCount;
    private static int trackOffset;
    private static int trackStep;
    private static int trackFirst;
    private static int trackLast;
    private static int trackEnd;
    private static int selectedTile;
    private static int targetTile;
    private static int emptyTile;
    private static int tileMoves;
    private static int tileSetIndex;
    private static int tileCount;
    private static int tileStartX;
    private static int tileSpacing;
    private static int tileEdgeX;
    private static Animation slotSprite;
    private static int pickCount2;
    private static int stackSize;
    /**
     * Six entries, which the stack setup fills with 0, -1, -1, stackSize - 1, -1, -1.
     */
    private static int[] stackState;
    private static int heldIndex;
    private static int stackMoves;
    private static int gridIndex;
    private static int gridOrder;
    private static int gridSpan;
    private static int gridCursor;
    private static int gridMoves;
    private static int pickedRow;
    private static int pickedColumn;
    /**
     * Working copy of the chosen layout, so moves never alter FrameSink.gridLayouts.
     */
    private static int[][] boardGrid;
    private static int squareIndex;
    private static int squareSize;
    private static int squareX;
    private static int squareY;
    private static int firstPick;
    private static int secondPick;
    private static Animation firstSprite;
    private static Animation secondSprite;
    /**
     * Working copy of the chosen FrameSink.magicSquares entry, allocated at its own size on each
     * setup.
     */
    private static int[][] magicGrid;
    private static int correctCell;
    private static int pairCol;
    /**
     * 5 by 5 table in which every row starts as 0, 1, 2, 3, 4.
     */
    private static int[][] cellOffsets;
    private static Animation pairSprite1;
    private static Animation bottomSprite;
    private static int flowCount;
    private static int flowTicks;
    private static int[] leftFlow;
    private static int[] rightFlow;
    private static int flowTarget;
    private static int flowLimit;
    private static int markerIndex;
    private static int markerMoves;
    private static boolean revealed;
    private static boolean matched;
    private static int dialValue;
    private static int dialTicks;
    private static int dialStart;
    private static int dialTarget;
    private static int dialTime;
    private static int pickedLeft;
    private static int pickedRight;
    private static int timeRemaining;
    private static int pickedIndex2;
    private static int[] leftSlots2;
    private static int[] colCheck;
    private static int cardIndex;
    private static int[] cardStates;
    private static int cardFlips;
    private static int pathStart;
    private static int[] pathCells;
    private static int dragOrigin;
    private static int dirX;
    private static int dirY;
    private static int lastX;
    private static int lastY;
    private static int pathSteps;
    private static int selectedWire;
    private static int turnCount;

    /**
     * Advances one frame. It either continues a pending transition and returns, or runs the
     * current phase and then starts a transition if that phase left state nonzero. Loading steps
     * and counters advance once per call, so calling it more than once per frame speeds them up.
     */
    public static void update() {
        // Per-call change applied to fadeLevel while a transition is pending.
        int step = -4194304;
        // Fade out before switching to the pending phase.
        if (transitioning) {
            // With state at zero this branch still returns, so all phase logic stays paused until
            // some code sets state.
            if (state != 0) {
                // The step applies only while fadeLevel is below -16777216 - step, which is
                // -12582912, and not equal to -16777216. The end of update sets fadeLevel to 0,
                // which is not below -12582912, so the else branch swaps phases on the very next
                // call.
                if (fadeLevel != -16777216 && fadeLevel < -16777216 - step) fadeLevel += step;
                else {
                    // Commit the pending phase and clear state, so the check at the end of update
                    // does not immediately start another transition.
                    transitioning = false;
                    phase = state;
                    needsRedraw = true;
                    state = 0;
                }
            }
            return;
        }
        switch (phase) {
        // Loading runs one step per call, chosen by frameCount. Every step sits between opening
        // resource /7 here and closing it after the switch.
        case 2:
            Engine.queueCommand(-1, -1, false);
            progress++;
            Engine.loadResource("/7");
            // Level resources are loaded in steps, one step per frame.
            switch (frameCount) {
            // Step 3 changes frame delay and loop counts on sheets 120, 121 and 122 without
            // creating them.
            case 3:
                Engine.sprites[120].setFrameDelay(10);
                Engine.sprites[120].setLoopCount(5);
                Engine.sprites[121].setLoopCount(5);
                Engine.sprites[122].setLoopCount(5);
                break;

            // Step 6 clears sheet 115 and recreates it from column 1 of the level row. A -1 there
            // leaves it null, and the code kind builds optionPanel from it on levels 23 and 34.
            case 6:
                Engine.sprites[115] = null;
                if (FrameSink.levelTable[level][1] != -1) Engine.sprites[115] = Engine.createSprite(FrameSink.levelTable[level][1], 1, true, false);
                break;

            // Step 9 creates sheet 73 only if the slot is empty, and wraps it in startSprite only
            // once.
            case 9:
                if (Engine.sprites[73] == null) Engine.sprites[73] = Engine.createSprite(73, 1, true, false);
                if (startSprite == null) startSprite = new Animation(Engine.sprites[73], 0, 0);
                break;

            // Step 12 creates each animation only on the first load and reuses it afterwards.
            // panel, introAnim and nextButton still get their action and position set on every
            // load, but hintSprite is configured only when it is created.
            case 12:
                if (Engine.sprites[75] == null) Engine.sprites[75] = Engine.createSprite(75, 1, true, false);
                if (panel == null) panel = new Animation(Engine.sprites[75], 0, 0);
                panel.setPosition(0, 35);
                // introAnim and nextButton both draw from sheet 31, which this method does not
                // create.
                if (introAnim == null) introAnim = new Animation(Engine.sprites[31], 0, 0);
                introAnim.setAction(27, -1);
                introAnim.setPosition(88, 122);
                if (nextButton == null) nextButton = new Animation(Engine.sprites[31], 0, 0);
                nextButton.setAction(28, -1);
                nextButton.setPosition(88, 190);
                if (iconSprite1 == null) iconSprite1 = new Animation(Engine.sprites[75], 0, 0);
                if (dialog == null) dialog = new Animation(Engine.sprites[75], 0, 0);
                if (iconSprite3 == null) iconSprite3 = new Animation(Engine.sprites[75], 0, 0);
                if (cursorSprite == null) cursorSprite = new Animation(Engine.sprites[75], 0, 0);
                if (dialog2 == null) dialog2 = new Animation(Engine.sprites[75], 0, 0);
                if (markerSprite == null) markerSprite = new Animation(Engine.sprites[75], 0, 0);
                if (highlightSprite == null) highlightSprite = new Animation(Engine.sprites[75], 0, 0);
                if (hintSprite == null) {
                    hintSprite = new Animation(Engine.sprites[75], 0, 0);
                    hintSprite.setAction(16, 1);
                    hintSprite.setPosition(126, 189);
                }
                break;

            // Step 15 builds two counter animations on actions 0 and 1 of sheet 76. Sheet 74 is
            // the only sheet here created with false as its third argument.
            case 15:
                if (Engine.sprites[76] == null) Engine.sprites[76] = Engine.createSprite(76, 1, true, false);
                if (counterSprite == null) counterSprite = new Animation(Engine.sprites[76], 0, 0);
                counterSprite.setAction(0, 1);
                counterSprite.setPosition(0, 0);
                if (counterSprite2 == null) counterSprite2 = new Animation(Engine.sprites[76], 0, 0);
                counterSprite2.setAction(1, 1);
                counterSprite2.setPosition(0, 0);
                if (Engine.sprites[74] == null) Engine.sprites[74] = Engine.createSprite(74, 1, false, false);
                break;

            // Step 18 rebuilds the two button wrappers and two pair-cell wrappers on every load.
            // The pair cells use sheet 72, which this method does not create.
            case 18:
                if (Engine.sprites[0] == null) Engine.sprites[0] = Engine.createSprite(0, 1, true, false);
                if (Engine.sprites[107] == null) Engine.sprites[107] = Engine.createSprite(107, 1, true, false);
                buttonSprites = new Sprite[2];
                pairCellsB = new Sprite[2];
                Level sheet;
                // Uses sheet 0, creating it directly if the slot is still empty after the line
                // above.
                if (Engine.sprites[0] == null) sheet = Engine.createSprite(0, 1, true, false);
                else sheet = Engine.sprites[0];
                for (int index = 0; index < 2; index++) {
                    buttonSprites[index] = new Sprite();
                    buttonSprites[index].sprite = new Animation(sheet, 0, 0);
                    pairCellsB[index] = new Sprite();
                    pairCellsB[index].sprite = new Animation(Engine.sprites[72], 0, 0);
                }
                // Both pair cells sit at -59, 10 and differ only in their action.
                pairCellsB[0].sprite.setAction(0, 1);
                pairCellsB[0].sprite.setPosition(-59, 10);
                pairCellsB[1].sprite.setAction(1, 1);
                pairCellsB[1].sprite.setPosition(-59, 10);
                break;

            // Step 21 sets up the puzzle kind chosen by cursorIndex2. A kind with no case here
            // gets no setup at all.
            case 21:
                switch (cursorIndex2) {
                case 5:
                    // The mirror kind holds cellCount original pieces followed by cellCount
                    // copies. Table coordinates are multiplied by 10, so a cell at column 3, row 4
                    // lands at 30, 40.
                    if (Engine.sprites[80] == null) Engine.sprites[80] = Engine.createSprite(80, 1, true, false);
                    pattern = FrameSink.levelTable[level][3];
                    cellCount = FrameSink.mirrorCells[pattern].length;
                    colCountX = FrameSink.mirrorGrids[pattern][0].length;
                    pieces = new Sprite[cellCount << 1];
                    for (int index = 0; index < cellCount; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[80], 0, 0);
                        pieces[index].posX = FrameSink.mirrorCells[pattern][index][0] * 10;
                        pieces[index].posY = FrameSink.mirrorCells[pattern][index][1] * 10;
                        pieces[index].flags = FrameSink.mirrorCells[pattern][index][2];
                        pieces[index].type = FrameSink.mirrorCells[pattern][index][3];
                    }
                    // Each copy reads the same table row as its original through mirrorIndex -
                    // cellCount. An original of type 0 gives a copy of type 1; any other type is
                    // kept.
                    for (int mirrorIndex = cellCount; mirrorIndex < cellCount << 1; mirrorIndex++) {
                        pieces[mirrorIndex] = new Sprite();
                        pieces[mirrorIndex].sprite = new Animation(Engine.sprites[80], 0, 0);
                        pieces[mirrorIndex].posX = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][0] * 10;
                        pieces[mirrorIndex].posY = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][1] * 10;
                        pieces[mirrorIndex].flags = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][2];
                        if (FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][3] == 0) pieces[mirrorIndex].type = 1;
                        else pieces[mirrorIndex].type = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][3];
                    }
                    // The cursor starts on piece 0 at its position, with no last cell, no columns
                    // counted and idleTicks at 100.
                    activeCell = 0;
                    animFlag = false;
                    cellX = pieces[activeCell].posX;
                    cellY = pieces[activeCell].posY;
                    lastCell = -1;
                    colCount = 0;
                    idleTicks = 100;
                    boardChanged = false;
                    break;

                // The cursor-grid kind starts with column -1 and cell 4.
                case 8:
                    if (Engine.sprites[89] == null) Engine.sprites[89] = Engine.createSprite(89, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    cursorCol = -1;
                    cursorCell = 4;
                    break;

                case 25:
                    if (Engine.sprites[102] == null) Engine.sprites[102] = Engine.createSprite(102, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    selectedWire = -1;
                    break;

                // Zeroes the dial counters and both FrameSink dial arrays in place. dialTime
                // restarts from dialStart, which this setup does not assign.
                case 19:
                    if (Engine.sprites[90] == null) Engine.sprites[90] = Engine.createSprite(90, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    dialValue = 0;
                    dialTicks = 0;
                    dialTarget = -1;
                    dialTime = dialStart;
                    animating = false;
                    autoFill = true;
                    solved = false;
                    failed = false;
                    elapsedTicks = 0;
                    scanIndex = 0;
                    for (int index = 0; index < FrameSink.dialLeft.length; index++) {
                        FrameSink.dialLeft[index] = 0;
                    }
                    for (int index = 0; index < FrameSink.dialRight.length; index++) {
                        FrameSink.dialRight[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                // Copies the 3 by 3 start layout into a new tileGrid, so moves never change
                // FrameSink.tileStart. It also resets the row and column shift state.
                case 23:
                    if (Engine.sprites[105] == null) Engine.sprites[105] = Engine.createSprite(105, 1, true, false);
                    tileGrid = new int[3][3];
                    for (int index = 0; index < 3; index++) {
                        for (int col = 0; col < 3; col++) {
                            tileGrid[index][col] = FrameSink.tileStart[index][col];
                        }
                    }
                    panelA = new Animation(Engine.sprites[105], 0, 0);
                    panelA.setAction(1, -1);
                    panelB = new Animation(Engine.sprites[105], 0, 0);
                    panelB.setAction(0, 1);
                    selectedRow = -1;
                    selectedColumn = -1;
                    rowShift = 0;
                    columnShift = 0;
                    shifting = false;
                    shiftTicks = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    turnCount = 0;
                    shiftCount = 0;
                    break;

                case 7:
                    // rowCount is read from column 4 of the level row and sets the matrix height
                    // in the same expression.
                    matrix = new int[rowCount = FrameSink.levelTable[level][4]][4];
                    matrixCursor = 0;
                    drawing = false;
                    break;

                // Five bonus animations play actions 0 to 4 of sheet 90 in order. timeLeft
                // restarts from timeLimit, and leftState and keyStates are cleared in place rather
                // than reallocated.
                case 9:
                    if (Engine.sprites[90] == null) Engine.sprites[90] = Engine.createSprite(90, 1, true, false);
                    bonusSprites = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        bonusSprites[index] = new Sprite();
                        bonusSprites[index].sprite = new Animation(Engine.sprites[90], 0, 0);
                    }
                    bonusSprites[0].sprite.setAction(0, -1);
                    bonusSprites[1].sprite.setAction(1, -1);
                    bonusSprites[2].sprite.setAction(2, -1);
                    bonusSprites[3].sprite.setAction(3, -1);
                    bonusSprites[4].sprite.setAction(4, -1);
                    targetValue = FrameSink.levelTable[level][2];
                    pickCount = 0;
                    hasBonus = false;
                    grabbed = 0;
                    dirState = -1;
                    timeLeft = timeLimit;
                    animating = false;
                    autoFill = true;
                    solved = false;
                    failed = false;
                    elapsedTicks = 0;
                    scanIndex = 0;
                    for (int index = 0; index < leftState.length; index++) {
                        leftState[index] = 0;
                    }
                    for (int index = 0; index < keyStates.length; index++) {
                        keyStates[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 22:
                    // Sheet 99 is created with 3 as its second argument. Level 7 selects palette 0
                    // and level 33 palette 1; every other level keeps the sheet's current palette.
                    if (Engine.sprites[99] == null) Engine.sprites[99] = Engine.createSprite(99, 3, true, false);
                    if (level == 7) Engine.sprites[99].selectPalette(0);
                    else if (level == 33) Engine.sprites[99].selectPalette(1);
                    sequenceIndex = FrameSink.levelTable[level][3];
                    slotTotal = FrameSink.sequences[sequenceIndex].length;
                    // Spacing splits 150 among the slots, and the start centers the row on x 88
                    // and then shifts it 12 right. With 5 slots the spacing is 30 and the start is
                    // 88 - 75 + 12 = 25, giving x 25, 55, 85, 115, 145.
                    slotSpacing = 150 / slotTotal;
                    slotStartX = slotOriginX = 88 - slotTotal * slotSpacing / 2 + 12;
                    pieces = new Sprite[slotTotal];
                    for (int index = 0; index < slotTotal; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].posX = slotStartX + slotSpacing * index;
                        pieces[index].posY = FrameSink.slotRowY;
                        pieces[index].type = FrameSink.sequences[sequenceIndex][index];
                        pieces[index].serial = index;
                    }
                    // Chains the pieces in slot order as a doubly linked list through nextEntity
                    // and prevEntity, with null at both ends.
                    for (int index = 0; index < slotTotal; index++) {
                        if (index == slotTotal - 1) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    targetValue = FrameSink.levelTable[level][2];
                    // Sequence 0 starts at slot 2; every other sequence starts at slot 0.
                    if (sequenceIndex == 0) startSlot = 2;
                    else startSlot = 0;
                    swapSteps = 0;
                    sorted = false;
                    break;

                case 14:
                    if (Engine.sprites[94] == null) Engine.sprites[94] = Engine.createSprite(94, 1, true, false);
                    gridIndex = FrameSink.levelTable[level][3];
                    // gridOrder is the layout's row count, and the board is treated as square, so
                    // columns use the same count. gridSpan is twice gridOrder.
                    gridSpan = (gridOrder = FrameSink.gridLayouts[gridIndex].length) << 1;
                    boardGrid = new int[gridOrder][gridOrder];
                    pieces = new Sprite[gridOrder];
                    for (int index = 0; index < gridOrder; index++) {
                        for (int col = 0; col < gridOrder; col++) {
                            boardGrid[index][col] = FrameSink.gridLayouts[gridIndex][index][col];
                        }
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[94], 0, 0);
                        pieces[index].sprite.setAction(0, 1);
                        // Places one marker per row at x 63, stacked from y 104 in steps of 15.
                        pieces[index].posX = 63;
                        pieces[index].posY = 104 + index * 15;
                    }
                    gridCursor = 0;
                    gridMoves = 0;
                    pickedRow = -1;
                    pickedColumn = -1;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                // The flow kind rebuilds the same five bonus animations as kind 9 and sets
                // flowLimit to 51. leftFlow and rightFlow are cleared in place.
                case 17:
                    if (Engine.sprites[90] == null) Engine.sprites[90] = Engine.createSprite(90, 1, true, false);
                    bonusSprites = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        bonusSprites[index] = new Sprite();
                        bonusSprites[index].sprite = new Animation(Engine.sprites[90], 0, 0);
                    }
                    bonusSprites[0].sprite.setAction(0, -1);
                    bonusSprites[1].sprite.setAction(1, -1);
                    bonusSprites[2].sprite.setAction(2, -1);
                    bonusSprites[3].sprite.setAction(3, -1);
                    bonusSprites[4].sprite.setAction(4, -1);
                    targetValue = FrameSink.levelTable[level][2];
                    flowCount = 0;
                    flowTicks = 0;
                    flowTarget = -1;
                    flowLimit = 51;
                    animating = false;
                    autoFill = true;
                    solved = false;
                    failed = false;
                    elapsedTicks = 0;
                    scanIndex = 0;
                    for (int index = 0; index < leftFlow.length; index++) {
                        leftFlow[index] = 0;
                    }
                    for (int index = 0; index < rightFlow.length; index++) {
                        rightFlow[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 2:
                    swapCount = 0;
                    // The chain kind recreates sheet 87 on every load, even when the slot is
                    // already filled, using 3 as the second argument.
                    Engine.sprites[87] = Engine.createSprite(87, 3, true, false);
                    cellCount2 = FrameSink.levelTable[level][3];
                    cellLimit = 8;
                    pieces = new Sprite[8];
                    for (int index = 0; index < cellLimit; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[87], 0, 0);
                        pieces[index].type = index;
                        // Each of the eight pieces takes its x, y and flags from columns 1, 2 and
                        // 3 of its chainNodes row, and its type and serial equal its index.
                        pieces[index].posX = FrameSink.chainNodes[index][1];
                        pieces[index].posY = FrameSink.chainNodes[index][2];
                        pieces[index].flags = FrameSink.chainNodes[index][3];
                        pieces[index].serial = index;
                    }
                    for (int index = 0; index < cellLimit; index++) {
                        if (index == cellLimit - 1) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    activeIndex = 0;
                    currentIndex = -1;
                    hoverSprite = -1;
                    // currentIndex ends at 0, so the active position is piece 0's position.
                    currentIndex = 0;
                    activeX = pieces[currentIndex].posX;
                    activeY = pieces[currentIndex].posY;
                    cursorActive = false;
                    break;

                case 6:
                    if (Engine.sprites[88] == null) Engine.sprites[88] = Engine.createSprite(88, 1, true, false);
                    // Pieces 0 to 3 sit in a row at y 153, at x 41, 71, 101 and 131, with action 0
                    // and frame 1. Piece 4 sits apart at 88, 95 with action 1 and frame 0.
                    pieces = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[88], 0, 0);
                        pieces[index].posX = 41 + index * 30;
                        pieces[index].posY = 153;
                        pieces[index].serial = index;
                        if (index == 4) {
                            pieces[index].posX = 88;
                            pieces[index].posY = 95;
                            pieces[index].sprite.setAction(1, -1);
                            pieces[index].sprite.setFrame(0);
                        } else {
                            pieces[index].sprite.setFrame(1);
                            pieces[index].sprite.setAction(0, -1);
                        }
                    }
                    // Only pieces 0 to 3 are linked; piece 4 stays outside the chain.
                    for (int index = 0; index < 4; index++) {
                        if (index == 3) pieces[3].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[0].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    targetValue = FrameSink.levelTable[level][2];
                    pickedPiece = -1;
                    placedCount = 0;
                    initialized = false;
                    break;

                case 18:
                    if (Engine.sprites[86] == null) Engine.sprites[86] = Engine.createSprite(86, 1, true, false);
                    tileSetIndex = FrameSink.levelTable[level][3];
                    tileCount = FrameSink.tileLayouts[tileSetIndex].length;
                    // Spacing splits 166 among the tiles, and the start backs off half the count
                    // in whole tiles, with tileEdgeX half a spacing further left. With 7 tiles the
                    // spacing is 23, tileStartX is 88 - 3 * 23 = 19 and tileEdgeX is 19 - 11 = 8.
                    tileSpacing = 166 / tileCount;
                    tileEdgeX = (tileStartX = 88 - tileCount / 2 * tileSpacing) - tileSpacing / 2;
                    pieces = new Sprite[tileCount];
                    for (int index = 0; index < tileCount; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[86], 0, 0);
                        pieces[index].posX = tileStartX + tileSpacing * index;
                        pieces[index].posY = 120;
                        pieces[index].serial = index;
                        pieces[index].type = FrameSink.tileLayouts[tileSetIndex][index];
                        // A type 0 entry marks the gap. If a layout has several, emptyTile ends on
                        // the last one.
                        if (pieces[index].type == 0) emptyTile = index;
                        pieces[index].state = 0;
                        // Only tiles that are not the gap get an action and a screen position.
                        if (pieces[index].type != 0) {
                            pieces[index].sprite.setAction(0, 1);
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        }
                    }
                    slotSprite = new Animation(Engine.sprites[86], 0, 0);
                    slotSprite.setAction(4, -1);
                    pickCount2 = 0;
                    elapsedTicks = 0;
                    selectedTile = -1;
                    tileMoves = 0;
                    targetTile = -1;
                    bannerShown = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 1:
                    if (Engine.sprites[78] == null) Engine.sprites[78] = Engine.createSprite(78, 1, true, false);
                    if (Engine.sprites[77] == null) Engine.sprites[77] = Engine.createSprite(77, 1, true, false);
                    if (bannerAnim == null) bannerAnim = new Animation(Engine.sprites[78], 0, 0);
                    bannerAnim.setAction(0, -1);
                    // optionPanel is built from sheet 115, which step 6 loaded from the level row,
                    // and only on levels 23 and 34.
                    if (level == 34 || level == 23) {
                        if (optionPanel == null) optionPanel = new Animation(Engine.sprites[115], 0, 0);
                        optionPanel.setAction(0, -1);
                    }
                    // Column 3 of the level row picks a code entry, which supplies both the code's
                    // type and its target.
                    gridTop = FrameSink.levelTable[level][3];
                    gridWidth = FrameSink.codeTypes[gridTop];
                    targetValue = FrameSink.codeTargets[gridTop];
                    score = 0;
                    digits = new int[4];
                    digitCount = 0;
                    // Type 0 allows six digits and puts the banner at 126, 125; type 1 allows four
                    // and puts it at 55, 125. Any other type keeps the previous digitLimit and
                    // banner position.
                    switch (gridWidth) {
                    case 0:
                        digitLimit = 6;
                        bannerAnim.setPosition(126, 125);
                        break;

                    case 1:
                        digitLimit = 4;
                        bannerAnim.setPosition(55, 125);
                        break;
                    }
                    inputDone = false;
                    break;

                case 11:
                    if (Engine.sprites[94] == null) Engine.sprites[94] = Engine.createSprite(94, 1, true, false);
                    // Each row of cellOffsets starts as the column numbers 0 to 4. Both pair
                    // animations use action 0 of sheet 94, and no cell or column is picked.
                    cellOffsets = new int[5][5];
                    for (int index = 0; index < 5; index++) {
                        for (int col = 0; col < 5; col++) {
                            cellOffsets[index][col] = col;
                        }
                    }
                    pairSprite1 = new Animation(Engine.sprites[94], 0, 0);
                    pairSprite1.setAction(0, 1);
                    bottomSprite = new Animation(Engine.sprites[94], 0, 0);
                    bottomSprite.setAction(0, 1);
                    correctCell = -1;
                    pairCol = -1;
                    break;

                case 12:
                    if (Engine.sprites[98] == null) Engine.sprites[98] = Engine.createSprite(98, 1, true, false);
                    // The switch kind gives its five linked pieces types 1, 1, 1, 1, 2 in order.
                    levelSpeeds = new int[5];
                    levelSpeeds[0] = 1;
                    levelSpeeds[1] = 1;
                    levelSpeeds[2] = 1;
                    levelSpeeds[3] = 1;
                    levelSpeeds[4] = 2;
                    pieces = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[98], 0, 0);
                        pieces[index].serial = index;
                        pieces[index].type = levelSpeeds[index];
                    }
                    for (int index = 0; index < 5; index++) {
                        if (index == 4) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    litCount = 0;
                    switchStep = 0;
                    selectedSwitch = -1;
                    busy = false;
                    break;

                case 29:
                    if (Engine.sprites[97] == null) Engine.sprites[97] = Engine.createSprite(97, 1, true, false);
                    cardIndex = 0;
                    elapsedTicks = 0;
                    busy = false;
                    cardFlips = 0;
                    // Clears cardStates in place, without reallocating it.
                    for (int index = 0; index < cardStates.length; index++) {
                        cardStates[index] = 0;
                    }
                    revealed = false;
                    matched = false;
                    break;

                case 27:
                    targetValue = FrameSink.levelTable[level][2];
                    selectedPipe = -1;
                    break;

                case 28:
                    targetValue = FrameSink.levelTable[level][2];
                    selectedLink = -1;
                    break;

                case 13:
                    if (Engine.sprites[97] == null) Engine.sprites[97] = Engine.createSprite(97, 1, true, false);
                    pieces = new Sprite[12];
                    for (int index = 0; index < 12; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[97], 0, 0);
                        // Twelve pieces sit at y 110, spaced 22 apart from x -11, so they run from
                        // x -11 to x 231. Their types come from FrameSink.trackTypes.
                        pieces[index].posX = -11 + index * 22;
                        pieces[index].posY = 110;
                        pieces[index].serial = index;
                        pieces[index].type = FrameSink.trackTypes[index];
                    }
                    trackOffset = 0;
                    trackStep = 0;
                    // Track markers start at 1, 8 and 9, with no offset or step taken yet.
                    trackFirst = 1;
                    trackLast = 8;
                    trackEnd = 9;
                    busy = false;
                    break;

                case 16:
                    if (Engine.sprites[97] == null) Engine.sprites[97] = Engine.createSprite(97, 1, true, false);
                    markerIndex = 0;
                    markerMoves = 0;
                    elapsedTicks = 0;
                    busy = false;
                    break;

                case 31:
                    if (Engine.sprites[103] == null) Engine.sprites[103] = Engine.createSprite(103, 1, true, false);
                    boardIndex = FrameSink.levelTable[level][3];
                    boardCell = FrameSink.outlineCells[boardIndex];
                    boardSize2 = FrameSink.outlineSizes[boardIndex];
                    maxLen = FrameSink.outlineMoves[boardIndex];
                    // The board's corner sits one cell size up and left of 48, 90. The point count
                    // is the board size squared, so size 4 gives 16.
                    boardX = 48 - boardCell;
                    boardY = 90 - boardCell;
                    int total = maxPoints = boardSize2 * boardSize2;
                    // The outline array and pathLength are set only while outline is null. A later
                    // load keeps the earlier array and path length even if the board size differs.
                    if (outline == null) {
                        outline = new int[total][2];
                        for (int col = 0; col < total; col++) {
                            for (int side = 0; side < 2; side++) {
                                outline[col][side] = -1;
                            }
                        }
                        pathLength = 0;
                    }
                    dirty = false;
                    // pageCurrent starts at the move limit maxLen, and the change flag starts
                    // clear.
                    pageCurrent = maxLen;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 32:
                    if (Engine.sprites[90] == null) Engine.sprites[90] = Engine.createSprite(90, 1, true, false);
                    pickedIndex2 = -1;
                    pickedLeft = -1;
                    // Starts the countdown at 240 and clears both slot arrays in place.
                    timeRemaining = 240;
                    animating = false;
                    autoFill = true;
                    solved = false;
                    for (int index = 0; index < leftSlots2.length; index++) {
                        leftSlots2[index] = 0;
                    }
                    for (int index = 0; index < colCheck.length; index++) {
                        colCheck[index] = 0;
                    }
                    break;

                case 33:
                    if (Engine.sprites[106] == null) Engine.sprites[106] = Engine.createSprite(106, 1, true, false);
                    levelIndex3 = FrameSink.levelTable[level][3];
                    // Six selected cells start at -1, -1, and every shape in the set starts with
                    // flag 0.
                    selectedCells = new int[6][2];
                    for (int index = 0; index < 6; index++) {
                        selectedCells[index][0] = -1;
                        selectedCells[index][1] = -1;
                    }
                    shapeFlags = new int[FrameSink.shapeSets[levelIndex3].length];
                    for (int index = 0; index < FrameSink.shapeSets[levelIndex3].length; index++) {
                        shapeFlags[index] = 0;
                    }
                    dirty = false;
                    placedShapes = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    // Each marker point is a point of the shape's frame in sheet 106, shifted by
                    // the shape origin plus half the size of module 0. A module size of 12 adds 6
                    // to both coordinates.
                    int spriteId = FrameSink.shapeFrames[levelIndex3];
                    int pointCount = Engine.sprites[106].getPointCount(spriteId);
                    int frameSize = Engine.sprites[106].getModuleSize(0);
                    markerPoints = new int[pointCount][2];
                    for (int col = 0; col < pointCount; col++) {
                        markerPoints[col][0] = Engine.sprites[106].getPointX(spriteId, col) + FrameSink.shapeOrigins[levelIndex3][0] + (frameSize >> 1);
                        markerPoints[col][1] = Engine.sprites[106].getPointY(spriteId, col) + FrameSink.shapeOrigins[levelIndex3][1] + (frameSize >> 1);
                    }
                    anchorX = 88;
                    anchorY = 110;
                    break;

                case 34:
                    if (Engine.sprites[89] == null) Engine.sprites[89] = Engine.createSprite(89, 1, true, false);
                    // Creates one entry per colour region, every entry starting at -1. Nothing is
                    // selected, and the position is 88, 110.
                    colorMap = new int[FrameSink.colorRegions.length];
                    for (int index = 0; index < colorMap.length; index++) {
                        colorMap[index] = -1;
                    }
                    selectedColor = -1;
                    colorX = 88;
                    colorY = 110;
                    break;

                case 3:
                    // Sheet slot 83 is filled, when empty, from the id in column 1 of the level
                    // row. The slot pieces themselves draw from sheet 75 with action slotAnim,
                    // which this setup does not set.
                    if (Engine.sprites[83] == null) Engine.sprites[83] = Engine.createSprite(FrameSink.levelTable[level][1], 1, true, false);
                    if (Engine.sprites[90] == null) Engine.sprites[90] = Engine.createSprite(90, 1, true, false);
                    patternIndex = FrameSink.levelTable[level][3];
                    layoutMode = FrameSink.slotModes[patternIndex];
                    targetValue = FrameSink.slotTargets[patternIndex];
                    pieces = new Sprite[slotCount = FrameSink.slotLayouts[patternIndex].length];
                    for (int index = 0; index < slotCount; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].type = index;
                        pieces[index].posX = FrameSink.slotLayouts[patternIndex][index][0];
                        pieces[index].posY = FrameSink.slotLayouts[patternIndex][index][1];
                        pieces[index].flags = 0;
                        pieces[index].serial = index;
                        pieces[index].sprite = new Animation(Engine.sprites[75], 0, 0);
                        pieces[index].sprite.setAction(slotAnim, 1);
                        // Layout mode 1 shifts each animation by +47, -15 from its piece and gives
                        // it delay 200. Modes 0 and 2 place it on the piece itself, and other
                        // modes leave its position unset.
                        if (layoutMode == 1) {
                            pieces[index].sprite.setPosition(pieces[index].posX + 40 + 7, pieces[index].posY + 40 - 55);
                            pieces[index].sprite.setDelay(200);
                        } else if (layoutMode == 0) {
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        } else if (layoutMode == 2) {
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        }
                    }
                    selectedSlot = -1;
                    matchedCount = 0;
                    break;

                case 4:
                    if (Engine.sprites[82] == null) Engine.sprites[82] = Engine.createSprite(82, 1, true, false);
                    pieces = new Sprite[3];
                    for (int index = 0; index < 3; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[82], 0, 0);
                        // Sets column 1 of each of the three FrameSink.jugStates rows to 133.
                        FrameSink.jugStates[index][1] = 133;
                    }
                    puzzleIndex = FrameSink.levelTable[level][3];
                    fillLevels = new int[3];
                    // Only jug 0 starts filled, with the setup's first value; jugs 1 and 2 start
                    // empty.
                    fillLevels[0] = FrameSink.jugSetups[puzzleIndex][0];
                    fillLevels[1] = 0;
                    fillLevels[2] = 0;
                    goalLevels = new int[3];
                    goalLevels[0] = FrameSink.jugSetups[puzzleIndex][0];
                    goalLevels[1] = FrameSink.jugSetups[puzzleIndex][1];
                    goalLevels[2] = FrameSink.jugSetups[puzzleIndex][2];
                    targetValue = FrameSink.jugTargets[puzzleIndex];
                    selectedJug = -1;
                    fromJug = -1;
                    toJug = -1;
                    pourCount = 0;
                    elapsedTicks = 0;
                    hoverJug = -1;
                    idleTicks = 100;
                    break;

                case 10:
                    if (Engine.sprites[95] == null) Engine.sprites[95] = Engine.createSprite(95, 1, true, false);
                    // Pieces sit at x 40 and rise from y 148 in steps of 22, with type running
                    // opposite to index. With stackSize 3 the types are 2, 1, 0 at y 148, 126,
                    // 104.
                    pieces = new Sprite[stackSize = FrameSink.levelTable[level][4]];
                    for (int index = 0; index < stackSize; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Engine.sprites[95], 0, 0);
                        pieces[index].posX = 40;
                        pieces[index].posY = 148 - index * 22;
                        pieces[index].serial = index;
                        pieces[index].type = stackSize - 1 - index;
                    }
                    // Links run downward. nextEntity points to the piece below (index - 1) and
                    // prevEntity to the one above; the bottom piece's nextEntity and the top
                    // piece's prevEntity are null.
                    for (int index = 0; index < stackSize; index++) {
                        if (index == 0) pieces[index].nextEntity = null;
                        else {
                            pieces[index].nextEntity = pieces[index - 1];
                            pieces[index - 1].prevEntity = pieces[index];
                        }
                        if (index == stackSize - 1) pieces[index].prevEntity = null;
                        else {
                            pieces[index].prevEntity = pieces[index + 1];
                            pieces[index + 1].nextEntity = pieces[index];
                        }
                    }
                    stackState = new int[6];
                    stackState[0] = 0;
                    stackState[1] = -1;
                    stackState[2] = -1;
                    stackState[3] = stackSize - 1;
                    stackState[4] = -1;
                    stackState[5] = -1;
                    heldIndex = -1;
                    stackMoves = 0;
                    bannerShown = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 15:
                    if (Engine.sprites[94] == null) Engine.sprites[94] = Engine.createSprite(94, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    selectedBar = -1;
                    heldBar = -1;
                    barMoves = 0;
                    barsDone = false;
                    break;

                case 21:
                    targetValue = FrameSink.levelTable[level][2];
                    pathStart = -1;
                    break;

                case 24:
                    if (Engine.sprites[94] == null) Engine.sprites[94] = Engine.createSprite(94, 1, true, false);
                    squareIndex = FrameSink.levelTable[level][3];
                    squareSize = FrameSink.magicSquares[squareIndex].length;
                    // The square is centred on 88, 110 using 17 per cell. Size 3 gives squareX 88
                    // - 51 / 2 = 63 and squareY 110 - 25 = 85.
                    squareX = 88 - squareSize * 17 / 2;
                    squareY = 110 - squareSize * 17 / 2;
                    magicGrid = new int[squareSize][squareSize];
                    for (int index = 0; index < squareSize; index++) {
                        for (int col = 0; col < squareSize; col++) {
                            magicGrid[index][col] = FrameSink.magicSquares[squareIndex][index][col];
                        }
                    }
                    firstSprite = new Animation(Engine.sprites[94], 0, 0);
                    firstSprite.setAction(0, 1);
                    secondSprite = new Animation(Engine.sprites[94], 0, 0);
                    secondSprite.setAction(0, 1);
                    firstPick = -1;
                    secondPick = -1;
                    break;
                }
                break;

            // The last loading step raises Engine.exitRequested, which phase 3 later uses to
            // compute points once, and shows preview points now. Base and penalty come from string
            // ids 4097 and 4098 plus level * 12, with the penalty counted at most three times, so
            // base 100, penalty 10 and 5 attempts give 70.
            case 24:
                Engine.exitRequested = true;
                displayPoints = currentPoints = (basePoints = Integer.parseInt(Engine.lookupString(4097 + level * 12)))
                        - Integer.parseInt(Engine.lookupString(4098 + level * 12)) * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
                if (checkBlink(level)) blinking = false;
                Engine.clearEffects();
                // Clears effects, then adds a single 176 by 220 effect at the origin.
                Engine.addEffect(0, 0, 176, 220, 0);
                break;

            // Every step not listed above lands here, including all values past 24. Nothing
            // happens until frameCount is above 24 and the pressed key is 5 or 11.
            default:
                int pressedKey;
                if ((pressedKey = Engine.findPressedKey()) != 5 && pressedKey != 11 || frameCount <= 24) break;
                // Puts the current puzzle kind back to its reset values before play begins. Kinds
                // without a case keep whatever setup left.
                switch (cursorIndex2) {
                // The code kind's reset clears the entered value and digit count but keeps the
                // digits array.
                case 1:
                    score = 0;
                    digitCount = 0;
                    dirty = false;
                    break;

                case 6:
                    resetPlacement();
                    break;

                case 25:
                    resetWires();
                    break;

                case 2:
                    resetChain();
                    break;

                case 5:
                    resetMirror();
                    break;

                case 19:
                    resetDial();
                    break;

                case 17:
                    resetFlow();
                    break;

                case 11:
                    resetPairs();
                    break;

                case 15:
                    resetBars();
                    break;

                case 10:
                    resetStacks();
                    break;

                case 31:
                    resetOutline();
                    break;

                case 3:
                    resetSlots();
                    break;

                case 13:
                    resetTrack();
                    break;

                case 22:
                    resetSequence();
                    break;

                // The path kind is reset inline: no start, drag origin or last point, direction 1,
                // 1, zero steps and every path cell zeroed.
                case 21:
                    pathStart = -1;
                    dragOrigin = -1;
                    dirX = 1;
                    dirY = 1;
                    lastX = -1;
                    lastY = -1;
                    pathSteps = 0;
                    dirty = false;
                    for (int index = 0; index < pathCells.length; index++) {
                        pathCells[index] = 0;
                    }
                    break;

                case 8:
                    resetCursorGrid();
                    break;

                case 9:
                    resetBalance();
                    break;

                case 12:
                    resetSwitches();
                    break;

                case 24:
                    resetSquare();
                    break;

                // The link kind zeroes its grid and its four heads and lengths, and sets linkSlots
                // back to 4.
                case 28:
                    selectedLink = -1;
                    dragOrigin = -1;
                    linkMoves = 0;
                    linkTicks = 0;
                    linkSlots = 4;
                    dirty = false;
                    for (int index = 0; index < linkGrid.length; index++) {
                        linkGrid[index] = 0;
                    }
                    for (int index = 0; index < 4; index++) {
                        linkHeadX[index] = 0;
                        linkHeadY[index] = 0;
                        linkLengths[index] = 0;
                    }
                    break;

                // The pipe kind clears the grid, the four heads and the lengths, then writes each
                // endpoint back into the grid.
                case 27:
                    selectedPipe = -1;
                    dragOrigin = -1;
                    pipeMoves = 0;
                    pipeTicks = 0;
                    pipeSlots = 4;
                    dirty = false;
                    for (int index = 0; index < pipeGrid.length; index++) {
                        pipeGrid[index] = 0;
                    }
                    for (int index = 0; index < 4; index++) {
                        pipeHeadX[index] = 0;
                        pipeHeadY[index] = 0;
                        pipeLengths[index] = 0;
                    }
                    // pipeEnds holds x, y pairs on a grid five cells wide, and each pair is
                    // written as its index plus 1. Pair 0 at 2, 3 marks cell 2 + 3 * 5 = 17 with
                    // 1; an odd trailing value is skipped.
                    for (int index = 0; index < pipeEnds.length / 2; index++) {
                        pipeGrid[pipeEnds[index << 1] + pipeEnds[(index << 1) + 1] * 5] = index + 1;
                    }
                    break;

                case 14:
                    resetGrid();
                    break;

                case 16:
                    resetMarkers();
                    break;

                case 4:
                    resetJugs();
                    break;

                case 33:
                    resetShapes();
                    break;

                case 7:
                    matrixCursor = 0;
                    drawing = false;
                    dirty = false;
                    break;

                case 34:
                    resetColors();
                    break;

                case 18:
                    resetSlider();
                    break;

                case 32:
                    pickedIndex2 = -1;
                    pickedLeft = -1;
                    pickedRight = -1;
                    timeRemaining = 240;
                    animating = false;
                    autoFill = true;
                    solved = false;
                    dirty = false;
                    for (int index = 0; index < leftSlots2.length; index++) {
                        leftSlots2[index] = 0;
                    }
                    for (int index = 0; index < colCheck.length; index++) {
                        colCheck[index] = 0;
                    }
                    break;

                case 23:
                    resetTiles();
                    break;

                case 29:
                    resetCards();
                    break;
                }
                // State 4 makes the check at the end of update start a transition to phase 4.
                // Engine state 17 is queued, focus is cleared and Engine.exitRequested is raised
                // again.
                defaultMode = 4;
                state = 4;
                Engine.queueState(17);
                exitRequested = true;
                Engine.focus = null;
                Engine.exitRequested = true;
                barHeight = 40;
                break;
            }
            // Runs after every loading step or reset: it closes the resource opened above,
            // advances the step counter and clears dropFlag.
            Engine.closeResource();
            frameCount++;
            dropFlag = false;
            break;

        case 3:
            // Points are computed once per visit, because this block clears Engine.exitRequested
            // when it finishes.
            if (Engine.exitRequested) {
                levelLoaded = true;
                basePoints = Integer.parseInt(Engine.lookupString(4097 + level * 12));
                penaltyPoints = Integer.parseInt(Engine.lookupString(4098 + level * 12));
                // currentPoints charges one penalty per attempt up to three, while levelPoints
                // below makes the first attempt free. With base 100, penalty 10 and 2 attempts,
                // currentPoints is 80 and levelPoints 90; from 4 attempts up both are 70.
                currentPoints = basePoints - penaltyPoints * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
                if (attemptCounts[level] <= 1) {
                    levelPoints = basePoints;
                } else if (attemptCounts[level] > 1 && attemptCounts[level] <= 3) {
                    levelPoints = basePoints - (attemptCounts[level] - 1) * penaltyPoints;
                } else {
                    levelPoints = basePoints - 3 * penaltyPoints;
                }
                bestScore = Integer.parseInt(Engine.lookupString(4096 + level * 12));
                displayPoints = currentPoints;
                // Adds a 176 by 220 effect at the origin and restarts progress from zero.
                Engine.addEffect(0, 0, 176, 220, 0);
                progress = 0;
                Engine.exitRequested = false;
            }
            progress++;
            // Runs on every call in phase 3, whether or not points were computed on this call.
            Engine.switchStateUnlessLocked(9, false);
            break;

        // Phases 4 to 8 each pass the frame to their own method. Any other phase does nothing but
        // still reaches the transition check below.
        case 4:
            updateGame();
            break;

        case 5:
            updateSuccess();
            break;

        case 6:
            updateFailure();
            break;

        case 7:
            updateHint();
            break;

        case 8:
            updateQuit();
            break;
        }
        // A nonzero state left by any phase on this call starts a transition. fadeLevel restarts
        // at 0, and the next call enters the transition branch instead of running a phase.
        if (state != 0) {
            transitioning = true;
            fadeLevel = 0;
        }
    }
}
