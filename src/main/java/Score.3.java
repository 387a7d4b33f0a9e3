/**
 * Runs one update step of a puzzle screen driven by touch and keys. While currentStage is
 * non-zero, updatePlay hands the whole step to updateStage. Otherwise, whenever
 * GameCanvas.exitRequested is raised, it rebuilds the touch regions for the puzzle kind in
 * cursorIndex2 and resets that kind's working fields. It then routes the step's input to the
 * handler for the same kind, and finally checks the global keys and regions that leave, switch to
 * stage 2, submit or finish. All state is static and shared across the class, and the region ids
 * registered here are later compared with GameCanvas.focus.id.
 */
final class Score implements FrameSink {
    // flags/ints/storage referenced by methods of this class.
    public static int phase;
    private static int state;
    private static int defaultMode;
    /**
     * Selects the puzzle kind for both the region-building switch and the per-step input switch;
     * values with no case, such as 20, 26 and 30, register no kind-specific regions and get no
     * per-step handling here.
     */
    private static int cursorIndex2;
    /**
     * Row index into FrameSink.levelData, also used to pick a music track (10 + level % 5); levels
     * 23 and 34 additionally animate optionPanel during digit entry.
     */
    public static int level;
    private static int targetValue;
    public static int bestScore;
    private static boolean needsRedraw;
    private static boolean finished;
    private static boolean optionEnabled;
    public static Sprite currentFrame;
    private static int counter;
    private static Sprite[] pieces;
    private static Sprite[] buttonSprites;
    private static Sprite[] pairCellsB;
    private static Sprite[] bonusSprites;
    private static Animation introAnim;
    private static Animation panel;
    private static Animation iconSprite1;
    public static Animation cursorSprite;
    private static Animation dialog2;
    private static Animation highlightSprite;
    private static boolean gameOver2;
    private static boolean gameOver3;
    public static boolean gameOver = false;
    private static boolean demoMode;
    private static boolean iconVisible;
    private static boolean active;
    public static boolean hintActive;
    private static boolean menuOpen;
    private static boolean highlightVisible;
    private static int confirmed;
    public static int[] keyTable = new int[35];
    private static boolean awaitingInput;
    private static boolean animating2;
    private static boolean fastMode;
    private static boolean animating3;
    private static int selectedKey;
    /**
     * Starts true and is set true again when the arrangement puzzle is finished by key 17 or
     * region 304.
     */
    public static boolean firstFrame = true;
    private static boolean bonusActive;
    private static int pageIndex;
    private static int elapsed;
    private static int barHeight;
    private static boolean bannerHidden;
    /**
     * Marks that the player has produced something to submit; the submit check at the end of
     * updatePlay requires it, and several kinds clear it during setup.
     */
    private static boolean dirty;
    private static boolean initDone;
    private static int cursorX;
    private static int bannerY;
    private static int frameCounter;
    private static int animFrame;
    /**
     * Number being typed when gridWidth is 0, built one decimal digit at a time.
     */
    private static int score;
    /**
     * Per-digit storage used when gridWidth is 1; the last slot written when full is index 3.
     */
    private static int[] digits;
    private static int digitLimit;
    /**
     * How many digits have been entered so far, bounded by digitLimit; it drives both deletion and
     * the banner position.
     */
    private static int digitCount;
    private static Animation counterSprite;
    private static Animation counterSprite2;
    private static boolean stageChanged;
    private static boolean counterVisible;
    private static boolean firstTime;
    /**
     * Any non-zero value makes updatePlay delegate to updateStage and skip everything else,
     * including the end-of-step checks.
     */
    public static int currentStage;
    private static int nextStage;
    public static boolean firstTimeSeen;
    private static boolean retrying;
    private static boolean bonusActive2;
    private static int animStep;
    /**
     * Chooses the digit entry mode: 0 accumulates into score, 1 fills the digits array with range
     * checks.
     */
    private static int gridWidth;
    /**
     * Remembers which keypad cell the cursor left when it jumped to cell 10, so stepping back out
     * returns to that row.
     */
    private static int gridHeight;
    private static Animation bannerAnim;
    private static Animation optionPanel;
    private static int digitValue;
    /**
     * Keypad cursor: cells 0 to 4 are the first row, 5 to 9 the second, and 10 is the separate
     * cell that deletes a digit.
     */
    private static int gridCellY;
    /**
     * Armed by key 11 or 5 and consumed in the same step by the insert or delete logic; cursor
     * movement also clears it.
     */
    private static boolean digitEntry;
    /**
     * Pieces with index below cellLimit - 1 are the candidates searched when moving the selection
     * between pieces.
     */
    private static int cellLimit;
    /**
     * Index of the piece at the head of the doubly linked draw list formed by each piece's prev
     * and next; the head has a null prev.
     */
    private static int activeIndex;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
    /**
     * True while a piece is picked up: direction keys then move the piece itself instead of the
     * selection.
     */
    private static boolean cursorActive;
    private static int choiceCount;
    /**
     * Shape of the touch box for each choice unit: 0 is 30 by 40 starting 30 left of the piece, 1
     * is 70 by 110, 2 is 100 by 22 starting 15 left.
     */
    private static int choiceLayout;
    /**
     * Unit confirmed by key 11 or 5, or -1 when none; only this unit's sprite animates.
     */
    private static int focusedUnit;
    private static int activeUnit;
    /**
     * Number of choice units in kind 3; indexes pieces and is the modulus for cyclic stepping.
     */
    private static int boardTop;
    private static int cellFrame;
    private static int[] dragX2;
    private static int[] colCountX;
    private static int listOffset;
    private static int listCount;
    private static int baseY;
    private static int cursorFrames;
    private static int dragSteps;
    private static int stepCounter;
    private static int stepLimit;
    private static boolean messageShown;
    private static int idleTicks;
    private static int targetY;
    private static boolean animFlag;
    private static int lastCursor;
    private static int lineWidth;
    private static int pointerX;
    private static int choiceIndex;
    private static int rangeMin;
    private static int levelIndex;
    private static int offsetV;
    private static int matrixRows;
    /**
     * Number of segments started in matrix so far; the segment being drawn is row matrixCursor -
     * 1.
     */
    private static int matrixCursor;
    private static boolean drawing;
    /**
     * Each row holds one line segment as start x, start y, end x, end y in screen coordinates.
     */
    private static int[][] matrix;
    private static int[][] points;
    private static int boardLeft;
    private static int boardMinY;
    private static int boardWidth;
    private static int boardMaxY;
    private static int[] keyStates;
    private static int btnX;
    private static int btnY;
    private static int btnSize;
    private static int spriteBaseY;
    private static int boardSize;
    private static int listSize;
    private static int gridSize;
    private static int gridX;
    private static int gridY;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] cellMarks;
    /**
     * Grid of 5 columns addressed as column + row * 5; kind 27 writes item numbers starting at 1
     * into it.
     */
    private static int[] cellStates;
    /**
     * Pairs of column and row, one pair per numbered item placed into cellStates.
     */
    private static int[] slotB;
    private static int[] pathX;
    private static int[] colVals;
    private static int moveCount4;
    private static int[] cellStatesB;
    private static int[] pathBX;
    private static int[] colSums;
    private static int moveCountB;
    private static int boardX;
    private static int boardY;
    private static int boardCell;
    private static int boardSize2;
    private static int sequenceStep;

    /**
     * Each call first rebuilds regions if requested, then handles input for the current kind, then
     * runs the global checks. The rebuild must come first because it resets fields, such as
     * gridCellY and dirty, that the input handling reads in the same call. Every global action
     * ends by raising exitRequested again, so the next call rebuilds the regions for whatever
     * state it left.
     */
    private static void updatePlay() {
        // An active stage takes over completely; none of the kind-specific or global handling
        // below runs in that case.
        if (currentStage != 0) {
            updateStage();

            return;
        }
        // The sprite is only updated when it exists, since counterVisible can be set while
        // counterSprite2 is still null.
        if (counterVisible) {
            if (counterSprite2 != null) {
                counterSprite2.update(GameCanvas.dialogArg);
            }
        }
        // Region setup runs only while the flag is set and clears it at the end of this block, so
        // it happens once per request rather than every step.
        if (GameCanvas.exitRequested) {
            pageIndex = 0;
            // Regions are cleared and rebuilt from scratch, so anything registered by the previous
            // kind is gone; the 176 by 220 region 213 is registered before all specific ones.
            GameCanvas.setupScreen(2, -3, false);
            GameCanvas.clearTouchRegions();
            GameCanvas.addTouchRegion(0, 0, 176, 220, 213);
            // Region 311 is the one tested together with GameCanvas.gameOver2 in the
            // repeated-press finish check at the end of updatePlay.
            GameCanvas.addTouchRegion(154, 0, 22, 22, 311);
            // Optional buttons: region 305 triggers the switch to stage 2 and region 304 the
            // finish of kinds 2, 3 and 5 when released.
            if (animating2) {
                GameCanvas.addTouchRegion(0, 35, 70, 22, 305);
            }
            if (fastMode) {
                GameCanvas.addTouchRegion(118, 192, 100, 40, 304);
            }
            if (animating3) {
                GameCanvas.addTouchRegion(126, 189, 50, 40, 303);
            }
            Score.initHeader(4, -1);
            Score.addVertex(0, 35);
            GameCanvas.addTouchRegion(0, 0, 62, 40, 201);
            GameCanvas.addTouchRegion(0, 180, 62, 40, 202);
            // One-time reset of the step counter and banner coordinates; clearing initDone keeps
            // later rebuilds from resetting them again.
            if (initDone) {
                frameCounter = 0;
                cursorX = 0;
                bannerY = 27;
                initDone = false;
            }
            // Each case registers the regions for one puzzle kind and resets that kind's working
            // state before its first input step.
            switch (cursorIndex2) {
                case 1:
                    GameCanvas.addTouchRegion(25, 117, 60, 45, 304);
                    gridHeight = 0;
                    gridCellY = 0;

                    // Region ids for the digit keys count up from 1 and wrap from 10 to 0, so with
                    // ten keys the ids run 1 to 9 then 0, matching the digit each cell enters.
                    int frame = 1;

                    // Keys lie in two rows of five, 21 by 16 each with a 5-pixel gap: key 0 sits
                    // at (39,160), key 4 at (143,160), key 5 at (39,182) and key 9 at (143,182).
                    for (int idx = 0; idx < FrameSink.keypadKeys.length; idx++) {
                        if (frame == 10) {
                            frame = 0;
                        }

                        int x = 39 + idx * 21;
                        int y = 144;

                        if (idx < 5) {
                            y += 16;
                        } else if (idx >= 5) {
                            y += 32;
                            x -= 105;
                        }

                        // The extra idx * 5 or (idx - 5) * 5 supplies the gap between keys, and
                        // (idx / 5) * 6 pushes the second row 6 pixels further down.
                        GameCanvas.addTouchRegion(x + ((idx >= 5)
                                ? (idx - 5) * 5
                                : idx * 5), y + ((idx / 5) * 6), 21, 16, frame);
                        frame++;
                    }

                    break;

                case 2:
                    GameCanvas.addTouchRegion(42, 60, 90, 60, 315);
                    GameCanvas.addTouchRegion(149, 37, 42, 42, 318);

                    break;

                case 3:
                    // Each unit gets region id 332 plus its index, with the box shape chosen by
                    // choiceLayout around that unit's piece position.
                    cellFrame = 2;

                    for (int idx = 0; idx < boardTop; idx++) {
                        switch (choiceLayout) {
                            case 0:
                                GameCanvas.addTouchRegion(pieces[idx].posX - 10 - 20, pieces[idx].posY, 30, 40, idx + 332);

                                break;

                            case 1:
                                GameCanvas.addTouchRegion(pieces[idx].posX - 10, pieces[idx].posY, 70, 110, idx + 332);

                                break;

                            case 2:
                                GameCanvas.addTouchRegion(pieces[idx].posX - 15, pieces[idx].posY, 100, 22, idx + 332);

                                break;
                        }
                    }

                    break;

                case 4:
                    // Each of the three targets gets a 27 by 60 box centred on its point: 13
                    // pixels to each side and 30 above and below.
                    GameCanvas.addTouchRegion(FrameSink.targetPositions[0][0] - 13, FrameSink.targetPositions[0][1] - 30, 27, 60, 312);
                    GameCanvas.addTouchRegion(FrameSink.targetPositions[1][0] - 13, FrameSink.targetPositions[1][1] - 30, 27, 60, 313);
                    GameCanvas.addTouchRegion(FrameSink.targetPositions[2][0] - 13, FrameSink.targetPositions[2][1] - 30, 27, 60, 314);

                    break;

                case 5:
                    GameCanvas.addTouchRegion(0, 90, 176, 119, 315);

                    if (animating2) {
                        GameCanvas.addTouchRegion(0, 35, 70, 22, 305);
                    }
                    if (fastMode) {
                        GameCanvas.addTouchRegion(118, 192, 100, 40, 304);
                    }
                    if (animating3) {
                        GameCanvas.addTouchRegion(126, 189, 50, 40, 303);
                    }
                    GameCanvas.addTouchRegion(0, 180, 62, 40, 202);

                    break;

                case 6:
                    lastCursor = 4;
                    pointerX = 0;
                    lineWidth = 0;
                    choiceIndex = 88;
                    rangeMin = 95;
                    // Centred 15 pixels up and left of piece 4, so pieces must hold at least five
                    // entries for this kind.
                    GameCanvas.addTouchRegion(pieces[4].posX - 15, pieces[4].posY - 15, 30, 40, 319);

                    break;

                case 7:
                    GameCanvas.addTouchRegion(400, 70, 350, 250, 320);

                    break;

                case 8:
                    GameCanvas.addTouchRegion(8, 57, 80, 63, 321);
                    GameCanvas.addTouchRegion(8, 132, 80, 63, 322);
                    GameCanvas.addTouchRegion(8, 207, 80, 63, 323);
                    GameCanvas.addTouchRegion(58, 90, 80, 63, 324);
                    GameCanvas.addTouchRegion(58, 165, 80, 63, 325);
                    // Ids 326 to 330 are placed at the first five rows of points, each as an 80 by
                    // 80 box with its corner at the stored point.
                    GameCanvas.addTouchRegion(points[0][0], points[0][1], 80, 80, 326);
                    GameCanvas.addTouchRegion(points[1][0], points[1][1], 80, 80, 327);
                    GameCanvas.addTouchRegion(points[2][0], points[2][1], 80, 80, 328);
                    GameCanvas.addTouchRegion(points[3][0], points[3][1], 80, 80, 329);
                    GameCanvas.addTouchRegion(points[4][0], points[4][1], 80, 80, 330);

                    break;

                case 9:
                    dirty = false;
                    // The board and a square button of side btnSize are registered; the same setup
                    // is repeated for kinds 17, 19 and 32.
                    GameCanvas.addTouchRegion(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    GameCanvas.addTouchRegion(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 10:
                    GameCanvas.addTouchRegion(20, 100, 40, 75, 341);
                    GameCanvas.addTouchRegion(65, 100, 40, 75, 342);
                    GameCanvas.addTouchRegion(110, 100, 40, 75, 343);

                    break;

                case 11:
                    for (int idx = 0; idx < 25; idx++) {
                        // A 5 by 5 grid of 18 by 17 cells from (45,70) whose ids are the cell
                        // indices; for example cell 7 is column 2, row 1, at (81,87).
                        GameCanvas.addTouchRegion(45 + (idx % 5) * 18, 70 + (idx / 5) * 17, 18, 17, idx);
                    }
                    break;

                case 12:
                    GameCanvas.addTouchRegion(450, -60, 150, 50, 339);
                    GameCanvas.addTouchRegion(450, 230, 150, 50, 340);
                    GameCanvas.addTouchRegion(70, 65, 350, 350, 338);
                    GameCanvas.addTouchRegion(450, 70, 150, 80, 341);

                    break;

                case 13:
                    GameCanvas.addTouchRegion(-22, 60, 220, 100, 336);

                    break;

                case 14:
                    // The first boardSize ids form a column at x 48 going down from y 104, and the
                    // rest form a row at y 90 going right from x 63; with boardSize 3, id 1 is at
                    // (48,119) and id 3 at (63,90).
                    for (int idx = 0; idx < listSize; idx++) {
                        int x;
                        int y;

                        if (idx < boardSize) {
                            x = 48;
                            y = 104 + (idx * 15);
                        } else {
                            x = 63 + ((idx - boardSize) * 15);
                            y = 90;
                        }

                        GameCanvas.addTouchRegion(x, y, 15, 15, idx);
                    }

                    break;

                case 15:
                    GameCanvas.addTouchRegion(110, 110, 420, 320, 331);

                    break;

                case 16:
                    cursorCol = 0;
                    cursorRow = 0;
                    GameCanvas.addTouchRegion(-14, 15, 204, 180, 344);

                    break;

                case 17:
                    dirty = false;
                    GameCanvas.addTouchRegion(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    GameCanvas.addTouchRegion(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 18:
                    GameCanvas.addTouchRegion(spriteBaseY, 20, 166, 200, 345);

                    break;

                case 19:
                    dirty = false;
                    GameCanvas.addTouchRegion(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    GameCanvas.addTouchRegion(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 21:
                    GameCanvas.addTouchRegion(120, 120, 400, 400, 344);

                    for (int idx = 0; idx < cellMarks.length; idx++) {
                        cellMarks[idx] = 0;
                    }

                    break;

                case 22:
                    GameCanvas.addTouchRegion(offsetV, FrameSink.sliderY, 150, 200, 346);

                    break;

                case 23:
                    GameCanvas.addTouchRegion(61, 100, 57, 57, 350);

                    break;

                case 24:
                    // Square grid of 17-pixel cells numbered row by row; with gridSize 4, id 6
                    // lands at (gridX + 34, gridY + 17).
                    for (int idx = 0; idx < (gridSize * gridSize); idx++) {
                        GameCanvas.addTouchRegion(gridX + ((idx % gridSize) * 17), gridY + ((idx / gridSize) * 17), 17, 17, idx);
                    }

                    break;

                case 27:
                    GameCanvas.addTouchRegion(100, 120, 400, 400, 344);

                    for (int idx = 0; idx < 4; idx++) {
                        cellStates[idx] = 0;
                        pathX[idx] = 0;
                        colVals[idx] = 0;
                    }

                    // Only the first four cells are cleared first; item i then goes to column
                    // slotB[2i] and row slotB[2i+1], so pairs {1,0,3,2} write 1 into cell 1 and 2
                    // into cell 13.
                    for (int idx = 0; idx < (slotB.length / 2); idx++) {
                        cellStates[slotB[idx << 1] + (slotB[(idx << 1) + 1] * 5)] = idx + 1;
                    }

                    moveCount4 = 4;

                    break;

                case 28:
                    GameCanvas.addTouchRegion(100, 120, 400, 400, 344);

                    for (int idx = 0; idx < 4; idx++) {
                        cellStatesB[idx] = 0;
                        pathBX[idx] = 0;
                        colSums[idx] = 0;
                    }

                    moveCountB = 4;

                    break;

                case 29:
                    GameCanvas.addTouchRegion(-22, 60, 220, 120, 344);

                    break;

                case 31:
                    // The region starts 12 pixels before the first cell after the board origin and
                    // spans boardSize2 cells in each direction.
                    GameCanvas.addTouchRegion((boardX + boardCell) - 12, (boardY + boardCell) - 12, boardSize2 * boardCell, boardSize2 * boardCell, 353);

                    break;

                case 32:
                    dirty = false;
                    GameCanvas.addTouchRegion(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    GameCanvas.addTouchRegion(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 33:
                    GameCanvas.addTouchRegion(0, 40, 250, 175, 357);
                    sequenceStep = 0;

                    break;

                case 34:
                    GameCanvas.addTouchRegion(0, 80, 176, 350, 358);

                    break;
            }
            // A track already in 10 to 14 keeps playing; otherwise the track is chosen and stored
            // as 10 + level % 5, so level 23 plays track 13.
            if ((phase >= 4) && (phase <= 6)) {
                if ((GameCanvas.musicTrack > 9) && (GameCanvas.musicTrack < 15)) {
                    GameCanvas.playMusic(GameCanvas.musicTrack, true);
                } else {
                    GameCanvas.playMusic(GameCanvas.musicTrack = 10 + (level % 5), true);
                }
            }
            GameCanvas.exitRequested = false;
        }
        if (currentStage == 0) {
            Score.advanceTimer(GameCanvas.dialogArg);
        }
        // Counts steps since the last initDone reset.
        frameCounter++;

        switch (cursorIndex2) {
            case 1: {
                // key carries taps and releases, such as 11 or 5 to arm entry and 17 to delete,
                // while btn below carries the digit keys.
                int key = GameCanvas.findFirstKeyPressed();

                bannerAnim.update(GameCanvas.dialogArg);
                if (((level == 34) || (level == 23)) && (optionPanel != null)) {
                    optionPanel.update(GameCanvas.dialogArg);
                }

                // btn holds the raw pressed key, in which the ten consecutive values from 6 to 15
                // give digits 0 to 9; any other key gives -1.
                int btn;

                // number keys map to digits 0-9, anything else to -1
                digitValue = (btn = GameCanvas.findPressedKey()) == 6
                        ? 0
                        : (btn == 7)
                        ? 1
                        : (btn == 8)
                        ? 2
                        : (btn == 9)
                        ? 3
                        : (btn == 10)
                        ? 4
                        : (btn == 11)
                        ? 5
                        : (btn == 12)
                        ? 6
                        : (btn == 13)
                        ? 7
                        : (btn == 14)
                        ? 8
                        : (btn == 15)
                        ? 9
                        : -1;

                // While the cursor is on a keypad cell, that cell's digit replaces the key-derived
                // value: cells 0 to 8 give 1 to 9 and cell 9 gives 0, matching the region ids.
                if (gridCellY < 10) {
                    if (gridCellY == 9) {
                        digitValue = 0;
                    } else {
                        digitValue = gridCellY + 1;
                    }
                }
                // Arming entry only sets digitEntry; the digit itself is applied by the insert
                // block below in this same step.
                if ((key == 11) || (key == 5)) {
                    digitEntry = true;
                    GameCanvas.switchState(1, 70, false);
                }
                // Deletion happens when entry is armed on cell 10 or key 17 arrives, and does
                // nothing when no digits are entered.
                if ((digitEntry && (gridCellY == 10)) || (key == 17)) {
                    if (digitCount > 0) {
                        switch (gridWidth) {
                            case 0:
                                score /= 10;
                                digitCount--;

                                break;

                            case 1:
                                digitCount--;
                                digits[digitCount] = 0;

                                break;
                        }
                        GameCanvas.focus = null;
                        digitEntry = false;

                        // Moves the banner to the next free slot: counts 0 and 1 map to x 55 and
                        // 70, counts 2 and 3 to x 100 and 115, leaving one 15-pixel gap after the
                        // second digit.
                        if (gridWidth == 1) {
                            int slot;

                            if ((slot = digitCount) < 2) {
                                slot--;
                            }
                            bannerAnim.setPosition(55 + ((++slot) * 15), 125);
                        }
                    }
                }
                // Insertion uses the value chosen above; a -1 value or an open dialog leaves the
                // entry unchanged, though digitEntry is still cleared afterwards.
                if (digitEntry && (gridCellY < 10)) {
                    switch (gridWidth) {
                        case 0:
                            if (digitCount < digitLimit) {
                                if ((digitValue != -1) && (!GameCanvas.dialogOpen)) {
                                    // A leading zero is dropped, so typing 0 into an empty number
                                    // leaves score at 0 and digitCount unchanged.
                                    if ((digitValue == 0) && (score == 0)) {
                                        break;
                                    }
                                    score = (score * 10) + digitValue;
                                    digitCount++;
                                }

                                break;
                            }
                            // Once digitLimit digits are in, a new digit replaces the last one:
                            // with digitLimit 3, 125 followed by 7 becomes 127.
                            if ((digitValue != -1) && (!GameCanvas.dialogOpen)) {
                                score = ((score / 10) * 10) + digitValue;
                            }

                            break;

                        case 1:
                            if (digitCount < digitLimit) {
                                if ((digitValue != -1) && (!GameCanvas.dialogOpen)) {
                                    // Range checks: the first digit must be 0 to 2, the first two
                                    // together must stay below 24, and the third must be 0 to 5; a
                                    // rejected digit disarms entry without storing anything.
                                    if ((digitCount == 0) && (digitValue * 10 >= 24)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    if ((digitCount == 1) && ((digits[0] * 10) + digitValue >= 24)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    if ((digitCount == 2) && (digitValue * 10 >= 60)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    digits[digitCount] = digitValue;
                                    digitCount++;
                                }
                            } else if ((digitValue != -1) && (!GameCanvas.dialogOpen)) {
                                // When full, a further digit overwrites slot 3 instead of growing
                                // the count.
                                digits[3] = digitValue;
                            }

                            int slot;

                            if (((slot = digitCount) == 2) || (slot == 3)) {
                                slot++;
                            }
                            bannerAnim.setPosition(55 + ((slot) * 15), 125);

                            break;
                    }
                    digitEntry = false;
                }
                // dirty mirrors whether any digit has been entered, so clearing every digit also
                // blocks submission.
                if (digitCount != 0) {
                    dirty = true;
                } else {
                    dirty = false;
                }
                // Moves forward along the current row; from the row's last cell the cursor jumps
                // to cell 10 and remembers the cell in gridHeight, and from 10 it goes to the
                // start of the remembered row, so 4 leads to 10 and then to 0.
                if (GameCanvas.wasConfirmPressed()) {
                    if (gridCellY == 10) {
                        if ((gridHeight / 5) == 0) {
                            gridCellY = 0;
                        } else if ((gridHeight / 5) == 1) {
                            gridCellY = 5;
                        }
                    } else if ((gridCellY / 5) == 0) {
                        if (gridCellY < 4) {
                            gridCellY++;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    } else if ((gridCellY / 5) == 1) {
                        if (gridCellY < 9) {
                            gridCellY++;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    }
                    digitEntry = false;
                }
                // Moves backward along the row; from the row's first cell the cursor jumps to cell
                // 10, and from 10 it returns to the remembered cell in the first row, or to 4 if
                // that was 0, or to 9 for the second row.
                if (GameCanvas.wasSelectPressed()) {
                    if (gridCellY == 10) {
                        if ((gridHeight / 5) == 0) {
                            if (gridHeight > 0) {
                                gridCellY = gridHeight;
                            } else {
                                gridCellY = 4;
                            }
                        } else if ((gridHeight / 5) == 1) {
                            gridCellY = 9;
                        }
                    } else if ((gridCellY / 5) == 0) {
                        if (gridCellY > 0) {
                            gridCellY--;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    } else if ((gridCellY / 5) == 1) {
                        if (gridCellY > 5) {
                            gridCellY--;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    }
                    digitEntry = false;
                }
                // Moves between the two rows by steps of five cells; cell 10 gives 10 / 5 = 2, so
                // these keys ignore it.
                if (GameCanvas.wasBackPressed()) {
                    if ((gridCellY / 5) == 1) {
                        gridCellY -= 5;
                    }
                    digitEntry = false;
                }
                if (GameCanvas.wasCancelPressed()) {
                    if ((gridCellY / 5) == 0) {
                        gridCellY += 5;
                    }
                    digitEntry = false;
                }

                break;
            }

            case 2: {
                int key = GameCanvas.findFirstKeyPressed();

                // Key 11 or 5 toggles picking up the selected piece only while none of the eight
                // listed keys is held; otherwise direction handling runs.
                if ((!GameCanvas.isKeyHeld(8)) && (!GameCanvas.isKeyHeld(1)) && (!GameCanvas.isKeyHeld(14)) && (!GameCanvas.isKeyHeld(2)) && (!GameCanvas.isKeyHeld(10)) && (!GameCanvas.isKeyHeld(3)) && (!GameCanvas.isKeyHeld(12)) && (!GameCanvas.isKeyHeld(4))) {
                    if ((key == 11) || (key == 5)) {
                        dirty = true;
                        if (cursorActive = !cursorActive) {
                            GameCanvas.switchState(1, 66, false);
                        } else {
                            GameCanvas.switchState(1, 62, false);
                        }
                    }
                } else if (!cursorActive) {
                    // Picks the nearest piece whose horizontal midpoint lies left of the current
                    // piece's centre. Rank 0 means the candidate's vertical span contains the
                    // current centre, rank 1 means it contains the current top or bottom edge, and
                    // rank 2 is anything else. A lower rank always replaces a higher one; within
                    // ranks 0 and 1 the larger midpoint wins, and within rank 2 the smaller
                    // squared distance between top-left corners wins.
                    if (GameCanvas.wasSelectPressed()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        // best stays -1 only while bestRank is 3, and every comparison that reads
                        // pieces[best] is guarded by a bestRank test that short-circuits in that
                        // case.
                        int best = -1;
                        int bestRank = 3;

                        // Screen coordinates add the 42 and 60 offsets, the same origin as the 90
                        // by 60 region registered for this kind.
                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1];
                            int mid = ox + (FrameSink.pieceBounds[other][2] >> 1);

                            if ((other != current) && (cx > mid)) {
                                if ((cy > oy) && (cy < oy + FrameSink.pieceBounds[other][3])) {
                                    // Example: with the current centre at x 100, a rank-0
                                    // candidate with midpoint 60 is replaced by another rank-0
                                    // candidate with midpoint 80, which is nearer.
                                    if ((bestRank > 0) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originY > oy) && (originY < oy + FrameSink.pieceBounds[other][3])) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originY + h) > oy) && ((originY + h) < (oy + FrameSink.pieceBounds[other][3]))) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    // Distance ranking only applies while nothing better than rank
                                    // 2 has been found, comparing the squared corner distance of
                                    // the stored best with this candidate's.
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // Mirror of the search above for pieces whose midpoint lies right of the
                    // current centre; ties within ranks 0 and 1 go to the smaller midpoint.
                    if (GameCanvas.wasConfirmPressed()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int oy;
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];

                            oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1];

                            int mid = ox + (FrameSink.pieceBounds[other][2] >> 1);

                            if ((other != current) && (cx < mid)) {
                                if ((cy > oy) && (cy < oy + FrameSink.pieceBounds[other][3])) {
                                    if ((bestRank > 0) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originY > oy) && (originY < oy + FrameSink.pieceBounds[other][3])) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originY + h) > oy) && ((originY + h) < (oy + FrameSink.pieceBounds[other][3]))) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }

                    }
                    // Same ranking on the vertical axis for pieces whose vertical midpoint lies
                    // above the current centre; rank 0 requires the candidate's horizontal span to
                    // contain the current centre x.
                    if (GameCanvas.wasBackPressed()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy;
                            int mid = (oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1]) + (FrameSink.pieceBounds[other][3] >> 1);

                            if ((other != current) && (cy > mid)) {
                                if ((cx > ox) && (cx < ox + FrameSink.pieceBounds[other][2])) {
                                    if ((bestRank > 0) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originX > ox) && (originX < ox + FrameSink.pieceBounds[other][2])) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originX + w) > ox) && ((originX + w) < (ox + FrameSink.pieceBounds[other][2]))) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // Vertical search for pieces below the current centre, where ties within ranks
                    // 0 and 1 go to the smaller vertical midpoint.
                    if (GameCanvas.wasCancelPressed()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy;
                            int mid = (oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1]) + (FrameSink.pieceBounds[other][3] >> 1);

                            if ((other != current) && (cy < mid)) {
                                if ((cx > ox) && (cx < ox + FrameSink.pieceBounds[other][2])) {
                                    if ((bestRank > 0) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originX > ox) && (originX < ox + FrameSink.pieceBounds[other][2])) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originX + w) > ox) && ((originX + w) < (ox + FrameSink.pieceBounds[other][2]))) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // After any direction search the selected piece becomes the hover piece and is
                    // moved to the front of the list.
                    hoverSprite = currentIndex;
                    // move the selected piece to the head of the draw list
                    if (pieces[currentIndex].prev != null) {
                        // A piece in the middle is spliced out by joining its neighbours; the tail
                        // only needs its predecessor's next cleared.
                        if (pieces[currentIndex].next != null) {
                            pieces[currentIndex].prev.next = pieces[currentIndex].next;
                            pieces[currentIndex].next.prev = pieces[currentIndex].prev;
                        } else {
                            pieces[currentIndex].prev.next = null;
                        }
                        // Pushed in front of the old head, so the list stays doubly linked with
                        // activeIndex naming the new head.
                        pieces[currentIndex].next = pieces[activeIndex];
                        pieces[activeIndex].prev = pieces[currentIndex];
                        pieces[currentIndex].prev = null;
                        activeIndex = currentIndex;
                    }
                }
                // Only one direction is applied per step because of the else-if chain; a long
                // press moves by 2 pixels instead of 4.
                if (cursorActive) {
                    if (GameCanvas.wasBackPressed()) {
                        if (GameCanvas.longPress) {
                            pieces[currentIndex].posY -= 2;
                        } else {
                            pieces[currentIndex].posY -= 4;
                        }
                    } else if (GameCanvas.wasCancelPressed()) {
                        if (GameCanvas.longPress) {
                            pieces[currentIndex].posY += 2;
                        } else {
                            pieces[currentIndex].posY += 4;
                        }
                    } else if (GameCanvas.wasSelectPressed()) {
                        if (GameCanvas.longPress) {
                            pieces[currentIndex].posX -= 2;
                        } else {
                            pieces[currentIndex].posX -= 4;
                        }
                    } else if (GameCanvas.wasConfirmPressed()) {
                        if (GameCanvas.longPress) {
                            pieces[currentIndex].posX += 2;
                        } else {
                            pieces[currentIndex].posX += 4;
                        }
                    }
                    // Keeps the piece's position within 0 to 132 horizontally and 0 to 120
                    // vertically.
                    if (pieces[currentIndex].posX < 0) {
                        pieces[currentIndex].posX = 0;
                    } else if (pieces[currentIndex].posX > 132) {
                        pieces[currentIndex].posX = 132;
                    }
                    if (pieces[currentIndex].posY < 0) {
                        pieces[currentIndex].posY = 0;
                    } else if (pieces[currentIndex].posY > 120) {
                        pieces[currentIndex].posY = 120;
                    }
                }
                activeX = pieces[currentIndex].posX;
                activeY = pieces[currentIndex].posY;
                // A tap while holding a piece hit-tests the press point, converted to board
                // coordinates by subtracting 42 and 60, against pieces from the list head onward;
                // the first hit stops the walk.
                if ((key == 7) && cursorActive) {
                    int found = 0;
                    int px = GameCanvas.pressStartX;
                    int py = GameCanvas.pressStartY;
                    int rx = px - 42;
                    int ry = py - 60;

                    // Walks the draw list from the head, so pieces nearer the front are tested
                    // first.
                    for (int candidate = activeIndex; candidate != -1;) {
                        if ((pieces[candidate].posX + FrameSink.pieceBounds[candidate][0] <= rx) && (rx <= pieces[candidate].posX + FrameSink.pieceBounds[candidate][0] + FrameSink.pieceBounds[candidate][2]) && (pieces[candidate].posY + FrameSink.pieceBounds[candidate][1] <= ry) && (ry <= pieces[candidate].posY + FrameSink.pieceBounds[candidate][1] + FrameSink.pieceBounds[candidate][3])) {
                            // A piece of type 7 still stops the search but is never selected.
                            if (pieces[candidate].type != 7) {
                                currentIndex = candidate;
                                hoverSprite = candidate;
                                if (pieces[candidate].prev != null) {
                                    if (pieces[candidate].next != null) {
                                        pieces[candidate].prev.next = pieces[candidate].next;
                                        pieces[candidate].next.prev = pieces[candidate].prev;
                                    } else {
                                        pieces[candidate].prev.next = null;
                                    }
                                    pieces[candidate].next = pieces[activeIndex];
                                    pieces[activeIndex].prev = pieces[candidate];
                                    pieces[candidate].prev = null;
                                    activeIndex = candidate;
                                }
                            }
                            found = 1;

                            break;
                        }
                        if (pieces[candidate].next != null) {
                            // Moves to the next piece through its serial, which relies on each
                            // piece's serial equalling its index in pieces.
                            candidate = pieces[candidate].next.serial;
                        } else {
                            candidate = -1;
                        }
                    }
                    activeX = rx;
                    activeY = ry;
                    GameCanvas.switchState(1, 69, false);
                    // A tap that hits no piece adds 45 to the hover piece's flags modulo 360, so
                    // 315 wraps to 0.
                    if ((found == 0) && (hoverSprite != -1)) {
                        pieces[hoverSprite].flags = (pieces[hoverSprite].flags + 45) % 360;
                    }
                }
                // Key 17 or releasing on region 304 ends the arrangement and resets the focus and
                // dialog.
                if ((key == 17) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && (GameCanvas.focus.id == 304))) {
                    finishArrange();
                    active = false;
                    dialog2 = null;
                    GameCanvas.focus = null;
                    firstFrame = true;
                    GameCanvas.switchState(1, 64, false);
                }
                break;
            }

            case 3: {
                // Only the focused unit's sprite is advanced, so a value of -1 leaves all units
                // still.
                for (int idx = 0; idx < boardTop; idx++) {
                    if (idx == focusedUnit) {
                        pieces[idx].sprite.update(GameCanvas.dialogArg);
                    }
                }
                int key = GameCanvas.findFirstKeyPressed();

                if (GameCanvas.wasSelectPressed()) {
                    // Left and right step cyclically through units; adding boardTop keeps the
                    // value non-negative, so with 4 units unit 0 steps back to 3.
                    activeUnit = (activeUnit - 1 + boardTop) % boardTop;
                }
                if (GameCanvas.wasConfirmPressed()) {
                    activeUnit = (activeUnit + 1 + boardTop) % boardTop;
                }
                // With four or more units, up and down step by two, for example 1 to 3; with fewer
                // units they toggle between 0 and 2.
                if (boardTop >= 4) {
                    if (GameCanvas.wasBackPressed()) {
                        activeUnit = (activeUnit - 2 + boardTop) % boardTop;
                    }
                    if (GameCanvas.wasCancelPressed()) {
                        activeUnit = (activeUnit + 2 + boardTop) % boardTop;
                    }
                } else if (GameCanvas.wasBackPressed() || GameCanvas.wasCancelPressed()) {
                    if (activeUnit < 2) {
                        activeUnit = 2;
                    } else {
                        activeUnit = 0;
                    }
                }
                // Commits the highlighted unit and sets frame cellFrame on the first three units,
                // and on the fourth when it exists, so at least three pieces must exist.
                if ((key == 11) || (key == 5)) {
                    GameCanvas.queueState(17);
                    focusedUnit = activeUnit;
                    pieces[0].sprite.setFrame(cellFrame, 1);
                    pieces[1].sprite.setFrame(cellFrame, 1);
                    pieces[2].sprite.setFrame(cellFrame, 1);
                    if (boardTop >= 4) {
                        pieces[3].sprite.setFrame(cellFrame, 1);
                    }
                    dirty = true;
                    GameCanvas.focus = null;
                }
                // In layout 2, touching a unit other than the focused one drops the focus.
                if (focusedUnit != -1) {
                    for (int idx = 0; idx < boardTop; idx++) {
                        if (Sprite.isTouched(pieces[idx].posX - 15, pieces[idx].posY, 100, 22)) {
                            if ((currentStage == 0) && (choiceLayout == 2)) {
                                if (focusedUnit != idx) {
                                    focusedUnit = -1;
                                }
                            }
                        }
                    }
                } else if (choiceLayout != 0) {
                    // Without a focused unit, layouts 1 and 2 cannot be submitted.
                    dirty = false;
                }
                if ((key == 17) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && (GameCanvas.focus.id == 304))) {
                    finishChoice();
                    active = false;
                    dialog2 = null;
                    GameCanvas.focus = null;
                    GameCanvas.switchState(1, 64, false);
                }

                break;
            }

            // This case and those from 6 onward hand the step to a per-kind handler.
            case 4:
                updateTargetPick();

                break;

            case 5: {
                int key;

                // After the input is handled, key 17 or release on region 304 finishes this kind
                // just like the arrangement and choice kinds.
                handleInput(key = GameCanvas.findFirstKeyPressed());
                if ((key == 17) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && (GameCanvas.focus.id == 304))) {
                    finishInput();
                    active = false;
                    dialog2 = null;
                    GameCanvas.focus = null;
                    GameCanvas.switchState(1, 64, false);
                }
                // A shown message is hidden on the 21st step after idleTicks starts counting, then
                // the counter restarts.
                if (messageShown && (++idleTicks > 20)) {
                    messageShown = false;
                    idleTicks = 0;
                }

                break;
            }

            case 6:
                updatePieceDrag();

                break;

            case 7:
                // Away from region 320, only a segment already being drawn is followed: its end
                // point tracks the pointer until the press is confirmed.
                if ((GameCanvas.focus == null) || (GameCanvas.focus.id != 320)) {
                    if (GameCanvas.isRunning && drawing) {
                        int x = GameCanvas.offsetX;
                        int y = GameCanvas.offsetY;

                        matrix[matrixCursor - 1][2] = x;
                        matrix[matrixCursor - 1][3] = y;
                    }
                    if (GameCanvas.confirmed && drawing) {
                        int x = GameCanvas.offsetX;
                        int y = GameCanvas.offsetY;

                        matrix[matrixCursor - 1][2] = x;
                        matrix[matrixCursor - 1][3] = y;
                        drawing = false;
                    }

                    break;
                }
                dirty = true;
                // A new drag on region 320 starts a segment at the press point with both ends
                // equal; once matrixRows segments exist, further drags are ignored.
                if (GameCanvas.dragging && !drawing) {
                    if (matrixCursor >= matrixRows) {
                        break;
                    }
                    int x = GameCanvas.pressStartX;
                    int y = GameCanvas.pressStartY;

                    matrix[matrixCursor][0] = x;
                    matrix[matrixCursor][1] = y;
                    matrix[matrixCursor][2] = x;
                    matrix[matrixCursor][3] = y;
                    drawing = true;
                    matrixCursor++;
                    GameCanvas.focus = null;
                } else if (GameCanvas.isRunning && drawing) {
                    int x = GameCanvas.offsetX;
                    int y = GameCanvas.offsetY;

                    matrix[matrixCursor - 1][2] = x;
                    matrix[matrixCursor - 1][3] = y;
                } else if (GameCanvas.confirmed && drawing) {
                    int x = GameCanvas.offsetX;
                    int y = GameCanvas.offsetY;

                    matrix[matrixCursor - 1][2] = x;
                    matrix[matrixCursor - 1][3] = y;
                    drawing = false;
                }
                // Focus is cleared every step of this kind so a segment start is taken from a
                // fresh touch on region 320.
                GameCanvas.focus = null;

                break;

            case 8:
                updateConnect();

                break;

            case 9:
                updateSelection();

                break;

            case 10:
                updateStacking();

                break;

            case 11:
                updatePairs();

                break;

            case 12:
                updateBigBoard();

                break;

            case 13:
                moveCursor();

                break;

            case 14:
                updateGrid();

                break;

            case 15:
                updateWideBoard();

                break;

            case 16:
                updateCursorBoard();

                break;

            case 17:
                updateMatchInput();

                break;

            case 18:
                updateTilePick();

                break;

            case 19:
                updateSelection2();

                break;

            case 21:
                updateMarks();

                break;

            case 22:
                updateSlider();

                break;

            case 23:
                updateButton();

                break;

            case 24:
                updateMatch();

                break;

            case 25:
                updateFreeMode();

                break;

            case 27:
                updateColumnPuzzle();

                break;

            case 28:
                updateColumnPuzzle2();

                break;

            case 29:
                updatePanel();

                break;

            case 31:
                updateScaledBoard();

                break;

            case 32:
                updateSelection3();

                break;

            case 33:
                updateSequence();

                break;

            case 34:
                updateScroll();

                break;
        }
        // The global checks below run after every kind's input handling.
        int btn = GameCanvas.findPressedKey();

        // Holding key 6 sets state and defaultMode to 4, drops the icon and queued work, and
        // requests a region rebuild.
        if (GameCanvas.isKeyHeld(6)) {
            defaultMode = 4;
            state = 4;
            GameCanvas.focus = null;
            iconVisible = false;
            iconSprite1 = null;
            GameCanvas.clearQueued();
            GameCanvas.exitRequested = true;
        }
        // Key 16 or region 305 switches to stage 2, so the next call goes straight to updateStage.
        if ((btn == 16) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && (GameCanvas.focus.id == 305))) {
            nextStage = 2;
            currentStage = 2;
            // With currentStage now 2 the bound is 1, so firstTime is set only when counter is 0
            // or less.
            if (counter < currentStage - 2 + 1) {
                firstTime = true;
                firstTimeSeen = true;
            } else {
                firstTime = false;
            }
            highlightVisible = false;
            highlightSprite = null;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
            stageChanged = true;
            GameCanvas.queueState(65);
        }
        // Submission needs dirty plus either key 19 or a confirmed touch while entry is armed and
        // the level's entry at index 6 is 0; it moves to state 8, stops all sound and clears the
        // entry and hint state.
        if (((btn == 19) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && digitEntry && (FrameSink.levelData[level][6] == 0))) && dirty) {
            state = 8;
            gameOver2 = true;
            finished = true;
            retrying = false;
            bonusActive2 = false;
            animStep = 0;
            GameCanvas.stopAllSound();
            GameCanvas.focus = null;
            digitEntry = false;
            hintActive = false;
            cursorSprite = null;
            GameCanvas.exitRequested = true;
        }
        // Either key 15 or a release on region 311 counts only while GameCanvas.gameOver2 is set,
        // and each such press also requests a rebuild.
        if ((GameCanvas.gameOver2) && (btn == 15) || ((GameCanvas.confirmed) && (GameCanvas.focus != null) && (GameCanvas.gameOver2) && (GameCanvas.focus.id == 311))) {
            // The finish happens on the sixth counted press: starting from 0 the counter reaches
            // 6, exceeds 5 and is reset to 0.
            if (++GameCanvas.animFrame > 5) {
                GameCanvas.animFrame = 0;
                gameOver3 = true;
                state = 8;
                gameOver2 = true;
                finished = true;
                retrying = false;
                bonusActive2 = false;
            }
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
        }
    }
}
