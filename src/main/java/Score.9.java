/**
 * Judges a puzzle attempt and then runs the result screen that follows it, one frame per call to
 * stepFrame. While the result is not yet shown, a requested check is settled by a large switch on
 * puzzleType. Each case reads only the static state of its own puzzle kind and sets solved. Once
 * the panel has slid into place, a frame counter times several steps: the result state switch, the
 * bonus tally into score, and when leaving keys or touches are accepted. A failed attempt raises
 * failCounts for the level and can open a two-option choice. Setting GameCanvas.exitRequested
 * makes the next call rebuild the touch regions before anything else runs.
 */
final class Score implements FrameSink {
    public static int selectedIndex;
    /**
     * Selects which case of the evaluation switch judges the attempt. Values with no case, such as
     * 12 or 20, fall to the default branch and leave solved as it was. Case 7 always fails.
     */
    private static int puzzleType;
    /**
     * Index into failCounts, so it must stay below 100.
     */
    public static int level;
    /**
     * The goal value. Cases 1, 3 and 4 compare it with the player's entry. In case 6 the chain
     * must reach piece 4 after exactly 5 - targetValue links.
     */
    private static int targetValue;
    public static int progress;
    /**
     * Outcome of the latest evaluation. It picks result sprite slot 0 (solved) or 1 (failed),
     * state 15 or 16, and which exit path runs.
     */
    private static boolean solved;
    /**
     * Evaluation runs only while this is true and skipCheck is false. Neither flag is cleared
     * after a normal evaluation, so the check repeats every frame until resultShown is set.
     */
    private static boolean checkRequested;
    /**
     * Set true on the restart paths and false when the second option is chosen.
     */
    private static boolean restartChosen;
    public static int stage;
    private static int pendingValue;
    /**
     * Puzzle pieces. Cases use their x, y, angle, idx and the nextEntity links whose serial is the
     * index of the next piece.
     */
    private static Sprite[] pieces;
    /**
     * Slot 0 is animated when solved and slot 1 when failed, each only once panelY has reached 0.
     */
    private static Sprite[] resultIcons;
    private static Sprite[] resultLabels;
    private static Animation titleAnim;
    private static Animation buttonAnim;
    /**
     * When set, the attempt counts as solved without evaluation, and both this flag and
     * checkRequested are cleared.
     */
    private static boolean skipCheck;
    private static boolean hintShown;
    /**
     * Makes sure the press animation for sprite code 351 is created only once per result screen.
     */
    private static boolean buttonPressed;
    public static boolean repaintNeeded = true;
    /**
     * Points still to add to score. The tally moves one point per frame, or all at once when
     * action is pressed.
     */
    private static int bonusLeft;
    /**
     * Frame at which the bonus was skipped. It stays 0 otherwise, so the 36-frame finish delay is
     * then counted from the start of the screen.
     */
    private static int bonusEndFrame;
    public static int score = 0;
    /**
     * Failures per level, indexed by level. The touch exit path caps an entry at 3, while the key
     * path at the result panel increments it without a cap.
     */
    public static int[] failCounts = new int[100];
    /**
     * Vertical slide offset of the result panel. It drops 6 per frame to 0, and the counter and
     * result animations advance only at 0.
     */
    private static int panelY;
    private static int enteredNumber;
    /**
     * Four decimal digits, most significant first. For example {1,2,0,5} is read as 1205 and
     * compared with targetValue.
     */
    private static int[] digits;
    /**
     * Digit under the cursor. The cursor is drawn at x = 55 + 15 * digitCursor, so a reset puts it
     * back at x = 55.
     */
    private static int digitCursor;
    /**
     * Set to 1 every frame the two-option panel is active, and back to 0 once an option is
     * confirmed.
     */
    public static int screenState;
    private static boolean resultShown;
    /**
     * While true, the two-option panel handles input. It also decides which touch regions the exit
     * block builds.
     */
    private static boolean showPasswordQueue;
    /**
     * Becomes true once the result timing has run out. Only then does the button with sprite code
     * 351 respond.
     */
    private static boolean resultFinished;
    /**
     * Frames counted since panelY settled at 0. The values 1, 36, 37, 38, 40 and 41 time the
     * result steps, and 5 gates the final exit.
     */
    private static int squareHeightCounter;
    private static boolean bonusSkipped;
    /**
     * Which of the two options is highlighted. Direction keys 10, 3, 12 and 4 flip it, and the
     * exit block resets it to true.
     */
    public static boolean leftOptionSelected;
    /**
     * Mode 0 compares enteredNumber as a whole; mode 1 compares the four digits. Other modes
     * decide nothing.
     */
    private static int inputMode;
    private static Animation cursorAnim;
    private static int inputStep;
    /**
     * Value 1 selects the point-and-angle table check. Any other value selects the overlap check,
     * which also indexes frameOutlines with it.
     */
    private static int tangramIndex;
    private static int chosenValue;
    /**
     * Case 4 compares these with targetValue. With panMode 0 both entries must match; with a
     * positive mode only entry 0 must.
     */
    private static int[] panValues;
    private static int panMode;
    /**
     * Picks a row of FrameSink.layouts. Each option there lists {piece, gridX, gridY, angle}
     * entries in units of 10 pixels.
     */
    private static int layoutIndex;
    /**
     * Serial of the first piece in case 6's chain, which is walked through nextEntity until piece
     * 4 is met.
     */
    private static int chainStart;
    private static int sequenceStart;
    private static int sequenceIndex;
    /**
     * A 3x3 grid stored row by row. Index 4 is the centre, which must hold 4 while every row,
     * column and diagonal totals 12.
     */
    private static int[] magicSquare;
    private static int[] leftFlags;
    private static int[] rightFlags;
    /**
     * Cases 17, 19 and 32 accept a win only while this is false.
     */
    private static boolean moving;
    private static int patternIndex;
    /**
     * Number of leading pieces whose idx must match FrameSink.patterns[patternIndex].
     */
    private static int patternLength;
    private static Animation patternAnim;
    private static int chainTarget;
    /**
     * Entry 5 is the head of the chain counted in case 10.
     */
    private static int[] chainHeads;
    private static int gridSize;
    private static int[][] grid;
    private static int squareSize;
    /**
     * A squareSize by squareSize grid. Every row and column, and the anti-diagonal, must total
     * squareSize * (squareSize - 1).
     */
    private static int[][] squareValues;
    /**
     * A 5x5 board indexed [col][row]. Case 11 fails on any repeated value along a line from a
     * cell.
     */
    private static int[][] queenBoard;
    private static int[] upperMarks;
    private static int[] lowerMarks;
    private static int remaining;
    /**
     * Case 19 accepts at most 15 moves.
     */
    private static int moveCount;
    private static int[] topMarks;
    private static int[] bottomMarks;
    private static int remainingItems;
    /**
     * A 5x5 grid stored row by row. Only the inner 3x3 block (rows and columns 1 to 3) must be 1.
     */
    private static int[] cells;
    /**
     * Case 23 demands exactly 16 placed tiles before comparing tiles with FrameSink.tileSolution.
     */
    private static int placedTiles;
    private static int[][] tiles;
    private static int[] upperRow;
    private static int[] lowerRow;
    private static int[] upperShortRow;
    private static int[] lowerShortRow;
    /**
     * Vertices of the drawn polyline. Only the first pathLength entries count, and consecutive
     * pairs form its segments.
     */
    private static int[][] pathPoints;
    private static int pathLength;
    private static int pathState;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellSize;
    /**
     * Points per side of the drawing grid. Only indices 1 to gridCells - 2 on each axis are
     * tested.
     */
    private static int gridCells;
    /**
     * Case 33 treats figure 0 and figure 1 differently in the crossing and colour tests, and
     * indexes dotSplits and regions with it.
     */
    private static int figureIndex;
    private static int lineEndCount;
    /**
     * Line endpoints in pairs: entries 2k and 2k+1 form line k, so lineEndCount counts endpoints,
     * not lines.
     */
    private static int[][] lineEnds;
    private static int[][] dots;
    private static int[] regionColors;
    /**
     * Group id per shape, with -1 meaning not yet assigned.
     */
    private static int[] pieceGroups;

    /**
     * Runs in a fixed order. First the exit rebuild, then panel and animation progress, then
     * evaluation and result timing. After that either the two-option panel or the final exit is
     * handled. All input uses the single key polled each frame and GameCanvas.actionPressed with
     * GameCanvas.focus.
     */
    private static void stepFrame() {
        // Rebuilds the touch regions after an exit request. The list holds a full-screen region
        // plus either the two option buttons (codes 309 and 354) or the result-screen regions
        // (including 351 and 202). Region 201 is added in both layouts. The panel is then reset to
        // 0 and the left option highlighted.
        if (GameCanvas.exitRequested) {
            GameCanvas.queueCommand(-1, -3, false);
            repaintNeeded = true;
            GameCanvas.clearEffects();
            GameCanvas.addEffect(0, 0, 176, 220, 213);
            if (showPasswordQueue) {
                GameCanvas.addEffect(38, 123, 85, 80, 309);
                GameCanvas.addEffect(98, 123, 85, 80, 354);
            } else {
                GameCanvas.addEffect(126, 189, 50, 40, 202);
                GameCanvas.addEffect(0, 189, 50, 40, 351);
                GameCanvas.addEffect(0, 0, 176, 180, 0);
                GameCanvas.addEffect(50, 180, 76, 40, 1);
            }
            GameCanvas.addEffect(0, 0, 62, 40, 201);
            bonusSkipped = false;
            hintShown = false;
            panelY = 0;
            leftOptionSelected = true;
            GameCanvas.exitRequested = false;
        }
        // Slides the panel six pixels per frame. From 35 it goes 29, 23, 17, 11, 5 and then -1,
        // which is clamped, so it settles on the sixth frame.
        if ((panelY -= 6) < 0) {
            panelY = 0;
        }
        if (panelY == 0) {
            squareHeightCounter++;
        }
        if (solved) {
            if (panelY == 0) {
                resultIcons[0].anim.update(GameCanvas.dialogArg);
                resultLabels[0].anim.update(GameCanvas.dialogArg);
            }
        } else {
            if (panelY == 0) {
                resultIcons[1].anim.update(GameCanvas.dialogArg);
            }
            if (panelY == 0) {
                resultLabels[1].anim.update(GameCanvas.dialogArg);
            }
        }
        // Polled once and shared by every handler below. The failed-key path sets it to -1 so the
        // same press cannot also confirm the option panel in this frame.
        int key = GameCanvas.pollKey();
        if (!resultShown) {
            // Evaluation happens only before the result is marked shown. A skipped or
            // never-requested check counts as solved.
            if (!skipCheck && checkRequested) {
                // Decide whether the current puzzle is solved
                evaluation: switch (puzzleType) {
                    case 1:
                        switch (inputMode) {
                            case 0:
                                // On a wrong number, inputStep returns to 0.
                                if (enteredNumber == targetValue) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                inputStep = 0;
                                break;
                            case 1:
                                // Builds a four-digit number. For example digits {0,4,2,7} give
                                // 427, which must equal targetValue.
                                if (digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3] == targetValue) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                digitCursor = 0;
                                cursorAnim.setPosition(55 + 0 * 15, 125);
                                inputStep = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        {
                            // Inside this branch tangramIndex is 1. So the < 3 guard always holds
                            // and the kind 4 and kind 5 angle test always applies.
                            if (tangramIndex == 1) {
                                int matched = 0;
                                int kind4X = 0;
                                int kind4Y = 0;
                                int kind5X = 0;
                                int kind5Y = 0;
                                int kind4Angle = 0;
                                int kind5Angle = 0;
                                int kind1Angle = 0;
                                int kind2Angle = 0;
                                int kind1X = 0;
                                int kind1Y = 0;
                                int kind2X = 0;
                                int kind2Y = 0;
                                if (tangramIndex < 3) {
                                    // A piece matches if it lies within 6 pixels on both axes of
                                    // any of its target points (the bounds are strict ±7). For
                                    // example, target (40,60) accepts (46,55) but not (47,60).
                                    // Pieces of kind 0 need only an angle that is a multiple of
                                    // 90; other kinds need the exact table angle.
                                    for (int p = 0; p < FrameSink.pointTable[tangramIndex].length; p++) {
                                        for (int n = 0; n < FrameSink.pointTable[tangramIndex][p].length / 2; n++) {
                                            int tx = FrameSink.pointTable[tangramIndex][p][n << 1];
                                            int ty = FrameSink.pointTable[tangramIndex][p][(n << 1) + 1];
                                            int targetAngle = FrameSink.angleTable[tangramIndex][p][n];
                                            if (pieces[p].x > tx - 7 && pieces[p].x < tx + 7 && pieces[p].y > ty - 7
                                                    && pieces[p].y < ty + 7
                                                    && (pieces[p].idx == 0 ? pieces[p].angle % 90 == 0
                                                    : pieces[p].angle == targetAngle)) {
                                                matched++;
                                                break;
                                            }
                                        }
                                        // Keeps the angle and position of the pieces of kinds 1,
                                        // 2, 4 and 5 for the pair test. If several pieces share a
                                        // kind, the last one scanned wins.
                                        if (pieces[p].idx == 1) {
                                            kind1Angle = pieces[p].angle;
                                            kind1X = pieces[p].x;
                                            kind1Y = pieces[p].y;
                                        }
                                        if (pieces[p].idx == 2) {
                                            kind2Angle = pieces[p].angle;
                                            kind2X = pieces[p].x;
                                            kind2Y = pieces[p].y;
                                        }
                                        if (pieces[p].idx == 4) {
                                            kind4Angle = pieces[p].angle;
                                            kind4X = pieces[p].x;
                                            kind4Y = pieces[p].y;
                                        }
                                        if (pieces[p].idx == 5) {
                                            kind5Angle = pieces[p].angle;
                                            kind5X = pieces[p].x;
                                            kind5Y = pieces[p].y;
                                        }
                                    }
                                    // Needs at least seven matched pieces.
                                    if (matched < 7) {
                                        solved = false;
                                        break;
                                    }
                                    // Interchangeable pieces must fill different slots. Kinds 1
                                    // and 2 need different angles whose sum is a multiple of 180
                                    // (for example 45 and 135), and different positions. Kinds 4
                                    // and 5 need different angles and positions.
                                    if ((kind1Angle + kind2Angle) % 180 != 0 || kind1Angle == kind2Angle
                                            || kind4Angle == kind5Angle && tangramIndex != 2
                                            || kind4X == kind5X && kind4Y == kind5Y
                                            || kind1X == kind2X && kind1Y == kind2Y) {
                                        solved = false;
                                        break;
                                    }
                                }
                                solved = true;
                                break;
                            }
                            // The result of this call is ignored. The same method is called again
                            // in the final test below.
                            checkPieceLayout();
                            int unusedCount = 0;
                            Object unusedRef = null;
                            int unusedIndex = 0;
                            int first = 0;
                            boolean collision;
                            // Tests every ordered pair of the eight pieces. The first piece
                            // overlapping another, lying inside it, or hitting the frame outline
                            // ends the scan as a collision. Outlines are chosen by angle / 45, so
                            // angles must be multiples of 45 covered by the table.
                            pieceScan: while (true) {
                                if (first >= 8) {
                                    collision = false;
                                    break;
                                }
                                int angleA = pieces[first].angle;
                                int shapeA = shapeIndex(pieces[first].idx);
                                int[] outlineA = FrameSink.shapeOutlines[shapeA][angleA / 45];
                                for (int second = 0; second < 8; second++) {
                                    if (first != second) {
                                        int angleB = pieces[second].angle;
                                        int shapeB = shapeIndex(pieces[second].idx);
                                        int[] outlineB = FrameSink.shapeOutlines[shapeB][angleB / 45];
                                        boolean overlaps = polygonsOverlap(outlineA, outlineB, pieces[first].x,
                                                pieces[first].y, pieces[second].x, pieces[second].y);
                                        int ax = pieces[first].x;
                                        int ay = pieces[first].y;
                                        int bx = pieces[second].x;
                                        int by = pieces[second].y;
                                        // side of each edge of the second piece on which the first piece's origin lies
                                        int[] sides = new int[4];
                                        // The sides array has four slots, so outlines are limited
                                        // to triangles and quadrilaterals.
                                        int corners = outlineB.length >> 1;
                                        for (int v = 0; v < corners; v++) {
                                            int next = (v + 1) % corners;
                                            sides[v] = sideOfLine(ax, ay, outlineB[v * 2] + bx, outlineB[v * 2 + 1] + by,
                                                    outlineB[next << 1] + bx, outlineB[(next << 1) + 1] + by);
                                        }
                                        // The first piece's origin counts as inside when every
                                        // edge gives the same nonzero sign. An origin lying
                                        // exactly on an edge gives 0 and is not inside.
                                        boolean inside = corners == 3 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0)
                                                || corners == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0);
                                        // The frame outline is placed at piece 7's position, and
                                        // any overlap with the second piece's outline is treated
                                        // as a collision.
                                        boolean outsideFrame = polygonsOverlap(FrameSink.frameOutlines[tangramIndex], outlineB,
                                                pieces[7].x, pieces[7].y, pieces[second].x, pieces[second].y);
                                        if (overlaps || inside || outsideFrame) {
                                            collision = true;
                                            break pieceScan;
                                        }
                                    }
                                }
                                first++;
                            }
                            // Solved only with no collision and a true result from
                            // checkPieceLayout.
                            if (!collision && checkPieceLayout()) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 3:
                        if (targetValue == chosenValue) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 4:
                        // With panMode 0 both values must equal the target, for example {5,5}
                        // against 5. With a positive panMode only panValues[0] is compared.
                        if (panMode == 0 && panValues[0] == targetValue && panValues[1] == targetValue
                                || panMode > 0 && panValues[0] == targetValue) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 5:
                        // Solved if any one layout option fits completely. Every entry's piece
                        // must lie strictly within 12 pixels of (gridX*10, gridY*10) on both axes
                        // and have the exact angle. For example {3,4,6,90} needs piece 3 at x 29
                        // to 51, y 49 to 71 and angle 90.
                        for (int option = 0; option < FrameSink.layouts[layoutIndex].length; option++) {
                            boolean matches = true;
                            for (int n = 0; n < FrameSink.layouts[layoutIndex][option].length; n++) {
                                int[] target = FrameSink.layouts[layoutIndex][option][n];
                                if (pieces[target[0]].x >= target[1] * 10 + 12
                                        || pieces[target[0]].x <= target[1] * 10 - 12
                                        || pieces[target[0]].y >= target[2] * 10 + 12
                                        || pieces[target[0]].y <= target[2] * 10 - 12
                                        || pieces[target[0]].angle != target[3]) {
                                    matches = false;
                                    break;
                                }
                            }
                            if (matches) {
                                solved = true;
                                break evaluation;
                            }
                        }
                        solved = false;
                        break;
                    case 6:
                        {
                            // Counts the links taken before reaching piece 4. For example, with
                            // targetValue 2 the walk must pass three other pieces first. A chain
                            // that ends without piece 4 fails.
                            int link = chainStart;
                            int length = 0;
                            while (link != -1) {
                                if (link == 4) {
                                    if (length == 5 - targetValue) {
                                        solved = true;
                                        break evaluation;
                                    }
                                    solved = false;
                                    break evaluation;
                                }
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                } else {
                                    link = -1;
                                }
                                length++;
                            }
                            solved = false;
                            break;
                        }
                    case 7:
                        solved = false;
                        break;
                    case 8:
                        // Needs counts[4] equal to 5 and the first two and last two counts split
                        // 13 and 12, in either order.
                        if (FrameSink.counts[4] == 5) {
                            int attempt = 0;
                            while (true) {
                                if (attempt >= 4) {
                                    break;
                                }
                                if (FrameSink.counts[0] + FrameSink.counts[1] == 13 && FrameSink.counts[2] + FrameSink.counts[3] == 12
                                        || FrameSink.counts[0] + FrameSink.counts[1] == 12 && FrameSink.counts[2] + FrameSink.counts[3] == 13) {
                                    solved = true;
                                    break;
                                }
                                attempt++;
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 9:
                        // All three flags on both sides must be 1.
                        if (leftFlags[0] == 1 && leftFlags[1] == 1 && leftFlags[2] == 1
                                && rightFlags[0] == 1 && rightFlags[1] == 1 && rightFlags[2] == 1) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 10:
                        {
                            // Counts every piece on the chain, including the head. For example the
                            // chain 5 → 2 → 7 has length 3 and passes only when chainTarget is 3.
                            int link = chainHeads[5];
                            int length = 0;
                            while (link != -1) {
                                length++;
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                    continue;
                                }
                                link = -1;
                            }
                            if (length == chainTarget) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 11:
                        // no two equal entries on a row, column or diagonal
                        for (int cell = 1; cell < 25; cell++) {
                            int col = cell % 5;
                            int row = cell / 5;
                            for (int dist = 1; dist < 5; dist++) {
                                if (col - dist >= 0) {
                                    if (queenBoard[col][row] == queenBoard[col - dist][row]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                    if (row - dist >= 0 && queenBoard[col][row] == queenBoard[col - dist][row - dist]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                }
                                if (col + dist < 5) {
                                    if (queenBoard[col][row] == queenBoard[col + dist][row]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                    if (row + dist < 5 && queenBoard[col][row] == queenBoard[col + dist][row + dist]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                }
                                if (row + dist < 5 && queenBoard[col][row] == queenBoard[col][row + dist]) {
                                    solved = false;
                                    break evaluation;
                                }
                                if (row - dist >= 0 && queenBoard[col][row] == queenBoard[col][row - dist]) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 13:
                        // Pieces 0 and 1 must both be zero or both nonzero, and the same holds for
                        // pieces 8 and 9.
                        if (pieces[0].idx == 0 && pieces[1].idx != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[1].idx == 0 && pieces[0].idx != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[8].idx == 0 && pieces[9].idx != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[9].idx == 0 && pieces[8].idx != 0) {
                            solved = false;
                            break;
                        }
                        // Positions 2 to 7 must be nonzero, and no two neighbouring pieces may
                        // share a nonzero idx. Reading pieces[n + 1] up to n = 11 needs at least
                        // 13 pieces.
                        for (int n = 0; n < 12; n++) {
                            if (pieces[n].idx == 0 && n > 1 && n < 8) {
                                solved = false;
                                break evaluation;
                            }
                            if (pieces[n].idx != 0 && pieces[n].idx == pieces[n + 1].idx) {
                                solved = false;
                                break evaluation;
                            }
                        }
                        solved = true;
                        break;
                    case 14:
                        // Solved only when every cell of the gridSize by gridSize grid is 0.
                        for (int row = 0; row < gridSize; row++) {
                            for (int col = 0; col < gridSize; col++) {
                                if (grid[row][col] != 0) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 15:
                        // The centre must be 4, and all three rows, three columns and both
                        // diagonals must total 12.
                        if (magicSquare[4] == 4) {
                            if (magicSquare[0] + magicSquare[1] + magicSquare[2] == 12
                                    && magicSquare[3] + magicSquare[4] + magicSquare[5] == 12
                                    && magicSquare[6] + magicSquare[7] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[3] + magicSquare[6] == 12
                                    && magicSquare[1] + magicSquare[4] + magicSquare[7] == 12
                                    && magicSquare[2] + magicSquare[5] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[4] + magicSquare[8] == 12
                                    && magicSquare[2] + magicSquare[4] + magicSquare[6] == 12) {
                                solved = true;
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 16:
                        // Solved once nothing remains.
                        if (remaining == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 17:
                        // All six upper and six lower marks must be 1 and nothing may still be
                        // moving.
                        if (upperMarks[0] == 1 && upperMarks[1] == 1 && upperMarks[2] == 1 && upperMarks[3] == 1
                                && upperMarks[4] == 1 && upperMarks[5] == 1
                                && lowerMarks[0] == 1 && lowerMarks[1] == 1 && lowerMarks[2] == 1 && lowerMarks[3] == 1
                                && lowerMarks[4] == 1 && lowerMarks[5] == 1 && !moving) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 18:
                        // The first patternLength pieces must carry the pattern's idx values in
                        // order. On success patternAnim is dropped.
                        for (int n = 0; n < patternLength; n++) {
                            if (pieces[n].idx != FrameSink.patterns[patternIndex][n]) {
                                solved = false;
                                break evaluation;
                            }
                        }
                        patternAnim = null;
                        solved = true;
                        break;
                    case 19:
                        // All four done flags and all four extra flags must be 1, nothing may be
                        // moving, and the move count must be 15 or fewer.
                        if (FrameSink.doneFlags[0] == 1 && FrameSink.doneFlags[1] == 1 && FrameSink.doneFlags[2] == 1
                                && FrameSink.doneFlags[3] == 1 && FrameSink.extraFlags[0] == 1 && FrameSink.extraFlags[1] == 1
                                && FrameSink.extraFlags[2] == 1 && FrameSink.extraFlags[3] == 1 && !moving && moveCount <= 15) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 21:
                        {
                            int cell = 0;
                            boolean filled;
                            while (true) {
                                if (cell >= 25) {
                                    filled = true;
                                    break;
                                }
                                // Only inner cells are tested. For example cell 6 (row 1, col 1)
                                // must be 1, while cell 5 is on the border and is ignored.
                                if (cell % 5 > 0 && cell % 5 < 4 && cell / 5 > 0 && cell / 5 < 4 && cells[cell] != 1) {
                                    filled = false;
                                    break;
                                }
                                cell++;
                            }
                            if (filled) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 22:
                        // Tries each option of dirMap[sequenceIndex]. The walk advances while each
                        // piece's idx equals the option's next entry. Running off the end of the
                        // chain means every piece matched.
                        for (int option = 0; option < FrameSink.dirMap[sequenceIndex].length; option++) {
                            int link = sequenceStart;
                            for (int n = 0; link != -1 && pieces[link].idx == FrameSink.dirMap[sequenceIndex][option][n]; n++) {
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                } else {
                                    link = -1;
                                }
                            }
                            if (link == -1) {
                                solved = true;
                                break evaluation;
                            }
                        }
                        solved = false;
                        break;
                    case 23:
                        // All 16 tiles must be placed. After that only the 3x3 block
                        // tiles[0..2][0..2] is compared with the solution.
                        if (placedTiles != 16) {
                            solved = false;
                            break;
                        }
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (tiles[row][col] != FrameSink.tileSolution[row][col]) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 24:
                        {
                            // The required line total is n * (n - 1). For example squareSize 4
                            // needs 12 in each row and column and on the anti-diagonal (cells
                            // where row + col = 3).
                            int target = squareSize * (squareSize - 1);
                            int[] rowSums = new int[squareSize];
                            int[] colSums = new int[squareSize];
                            int diagonalSum = 0;
                            for (int row = 0; row < squareSize; row++) {
                                for (int col = 0; col < squareSize; col++) {
                                    rowSums[row] += squareValues[row][col];
                                    colSums[col] += squareValues[row][col];
                                    if (row + col == squareSize - 1) {
                                        diagonalSum += squareValues[row][col];
                                    }
                                }
                            }
                            for (int n = 0; n < squareSize; n++) {
                                if (rowSums[n] != target || colSums[n] != target || diagonalSum != target
                                        || diagonalSum != target) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                            solved = true;
                            break;
                        }
                    case 25:
                        // Either of the two accepted patterns counts as solved.
                        if (!checkFirstPattern() && !checkSecondPattern()) {
                            solved = false;
                            break;
                        }
                        solved = true;
                        break;
                    case 27:
                        // Neighbours in each five-entry row must differ, and columns 0 to 3 must
                        // differ between the rows. Both rows' first four entries must total 8. For
                        // example upper {3,1,3,1,…} and lower {1,3,1,3,…} pass.
                        if (upperRow[0] != upperRow[1] && upperRow[1] != upperRow[2] && upperRow[2] != upperRow[3]
                                && upperRow[3] != upperRow[4]
                                && lowerRow[0] != lowerRow[1] && lowerRow[1] != lowerRow[2] && lowerRow[2] != lowerRow[3]
                                && lowerRow[3] != lowerRow[4]
                                && upperRow[0] != lowerRow[0] && upperRow[1] != lowerRow[1] && upperRow[2] != lowerRow[2]
                                && upperRow[3] != lowerRow[3]
                                && upperRow[0] + upperRow[1] + upperRow[2] + upperRow[3]
                                == lowerRow[0] + lowerRow[1] + lowerRow[2] + lowerRow[3]
                                && upperRow[0] + upperRow[1] + upperRow[2] + upperRow[3] == 8) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 28:
                        // Works like case 27 with four-entry rows that must total 6. For example
                        // upper {2,1,2,1} and lower {1,2,1,2} pass.
                        if (upperShortRow[0] != upperShortRow[1] && upperShortRow[1] != upperShortRow[2]
                                && upperShortRow[2] != upperShortRow[3]
                                && lowerShortRow[0] != lowerShortRow[1] && lowerShortRow[1] != lowerShortRow[2]
                                && lowerShortRow[2] != lowerShortRow[3]
                                && upperShortRow[0] != lowerShortRow[0] && upperShortRow[1] != lowerShortRow[1]
                                && upperShortRow[2] != lowerShortRow[2] && upperShortRow[3] != lowerShortRow[3]
                                && upperShortRow[0] + upperShortRow[1] + upperShortRow[2] + upperShortRow[3]
                                == lowerShortRow[0] + lowerShortRow[1] + lowerShortRow[2] + lowerShortRow[3]
                                && upperShortRow[0] + upperShortRow[1] + upperShortRow[2] + upperShortRow[3] == 6) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 29:
                        // Solved once no items remain.
                        if (remainingItems == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 31:
                        // Solved only with pathState 0 and every inner grid point lying on the
                        // path. Note that the loop variable row moves along x and col along y. For
                        // example origin (10,10), cellSize 20, row 1 and col 1 give the point
                        // (51,52).
                        if (pathState == 0) {
                            // every inner grid point has to lie on the drawn path
                            int row = 1;
                            boolean covered;
                            rowScan: while (true) {
                                if (row >= gridCells - 1) {
                                    covered = true;
                                    break;
                                }
                                for (int col = 1; col < gridCells - 1; col++) {
                                    int pointX = gridOriginX + cellSize * (row + 1) + 1;
                                    int pointY = gridOriginY + cellSize * (col + 1) + 2;
                                    int segment = 0;
                                    boolean onPath;
                                    while (true) {
                                        if (segment >= pathLength - 1) {
                                            onPath = false;
                                            break;
                                        }
                                        int startX = pathPoints[segment][0];
                                        int startY = pathPoints[segment][1];
                                        int endX = pathPoints[segment + 1][0];
                                        int endY = pathPoints[segment + 1][1];
                                        // A point lies on a segment when the cross product is 0
                                        // (collinear) and it falls within the segment's x range.
                                        // For vertical segments it is compared against the y
                                        // values instead.
                                        if ((startX - pointX) * (endY - pointY) - (endX - pointX) * (startY - pointY) == 0
                                                && (startX < endX && pointX <= endX && startX <= pointX
                                                || startX > endX && pointX >= endX && startX >= pointX
                                                || startX == endX && (startY > endY && pointY >= endY
                                                || startY < endY && pointY <= endY))) {
                                            onPath = true;
                                            break;
                                        }
                                        segment++;
                                    }
                                    if (!onPath) {
                                        covered = false;
                                        break rowScan;
                                    }
                                }
                                row++;
                            }
                            if (covered) {
                                solved = true;
                                break;
                            }
                        }
                        solved = false;
                        break;
                    case 32:
                        if (topMarks[0] == 1 && topMarks[1] == 1 && topMarks[2] == 1 && topMarks[3] == 1
                                && topMarks[4] == 1 && topMarks[5] == 1
                                && bottomMarks[0] == 1 && bottomMarks[1] == 1 && bottomMarks[2] == 1 && bottomMarks[3] == 1
                                && bottomMarks[4] == 1 && bottomMarks[5] == 1 && !moving) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 33:
                        figureCheck: {
                            if (figureIndex == 0) {
                                for (int line = 0; line < lineEndCount; line += 2) {
                                    int nextStart = (line + 2) % lineEndCount;
                                    int nextEnd = (line + 3) % lineEndCount;
                                    if (segmentsCross(lineEnds[line][0], lineEnds[line][1], lineEnds[line + 1][0],
                                            lineEnds[line + 1][1], lineEnds[nextStart][0], lineEnds[nextStart][1],
                                            lineEnds[nextEnd][0], lineEnds[nextEnd][1])) {
                                        break figureCheck;
                                    }
                                }
                            }
                            // Only three-line figures go on to the dot test.
                            if (lineEndCount == 6) {
                                int line = 0;
                                lineScan: while (true) {
                                    boolean balanced;
                                    // Each line must leave exactly dotSplits[figureIndex] dots on
                                    // its positive side, or the complement. For example 7 dots
                                    // with split 3 accepts 3 or 4. A dot lying exactly on a line
                                    // fails at once.
                                    if (line < lineEndCount - 1) {
                                        int above = 0;
                                        int dot = 0;
                                        while (true) {
                                            if (dot >= dots.length) {
                                                line += 2;
                                                if (above != FrameSink.dotSplits[figureIndex]
                                                        && above != dots.length - FrameSink.dotSplits[figureIndex]) {
                                                    balanced = false;
                                                    break;
                                                }
                                                continue lineScan;
                                            }
                                            int dotX = dots[dot][0];
                                            int dotY = dots[dot][1];
                                            int x1 = lineEnds[line][0];
                                            int y1 = lineEnds[line][1];
                                            int x2 = lineEnds[line + 1][0];
                                            int y2 = lineEnds[line + 1][1];
                                            int cross = (x1 - dotX) * (y2 - dotY) - (x2 - dotX) * (y1 - dotY);
                                            // a line may not pass through a dot
                                            if (cross == 0) {
                                                balanced = false;
                                                break;
                                            }
                                            if (cross > 0) {
                                                above++;
                                            }
                                            dot++;
                                        }
                                    } else {
                                        balanced = true;
                                    }
                                    if (balanced) {
                                        boolean coloursOk;
                                        colourCheck: {
                                            // Figure 0 needs every region coloured 2, and figure 1
                                            // accepts 1 or 2. Other figures pass any colours, but
                                            // null colours always fail.
                                            if (regionColors == null) {
                                                coloursOk = false;
                                            } else {
                                                for (int n = 0; n < FrameSink.regions[figureIndex].length; n++) {
                                                    if (figureIndex == 0) {
                                                        if (regionColors[n] != 2) {
                                                            coloursOk = false;
                                                            break colourCheck;
                                                        }
                                                    } else if (figureIndex == 1 && regionColors[n] != 2 && regionColors[n] != 1) {
                                                        coloursOk = false;
                                                        break colourCheck;
                                                    }
                                                }
                                                coloursOk = true;
                                            }
                                        }
                                        if (coloursOk) {
                                            solved = true;
                                            break evaluation;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        solved = false;
                        break;
                    case 34:
                        {
                            // Counts distinct group ids, ignoring -1. An entry counts when no
                            // earlier entry has the same id. For example {0,1,0,2} counts 0, 1 and
                            // 2, giving 3.
                            int distinct = 0;
                            int groupCount;
                            if (pieceGroups == null) {
                                groupCount = 0;
                            } else {
                                for (int n = 0; n < pieceGroups.length; n++) {
                                    if (pieceGroups[n] != -1) {
                                        if (n == 0) {
                                            distinct++;
                                        }
                                        for (int m = 0; m < n && pieceGroups[m] != pieceGroups[n]; m++) {
                                            if (m == n - 1) {
                                                distinct++;
                                            }
                                        }
                                    }
                                }
                                groupCount = distinct;
                            }
                            touchCheck: {
                                // Needs exactly three groups and every shape assigned. The pair
                                // loops cover groupShapes.length entries, so pieceGroups must be
                                // at least that long.
                                if (groupCount == 3) {
                                    for (int n = 0; n < FrameSink.groupShapes.length; n++) {
                                        for (int m = n + 1; m < FrameSink.groupShapes.length; m++) {
                                            if (pieceGroups[n] == -1 || pieceGroups[m] == -1) {
                                                solved = false;
                                                break evaluation;
                                            }
                                            if (pieceGroups[n] == pieceGroups[m]) {
                                                int[][] shapeA = FrameSink.groupShapes[n];
                                                int[][] shapeB = FrameSink.groupShapes[m];
                                                boolean touching;
                                                // shapes of one group may not share an edge
                                                edgeScan: {
                                                    if (shapeA != null && shapeB != null) {
                                                        for (int v = 0; v < shapeA.length; v++) {
                                                            int v2 = (v + 1) % shapeA.length;
                                                            for (int w = 0; w < shapeB.length; w++) {
                                                                int w2 = (w + 1) % shapeB.length;
                                                                // Two edges count as shared when both ends of edge v
                                                                // pass isCollinear2 against edge w, and the
                                                                // rectsOverlap test holds for both ends of one edge
                                                                // against the other. Any shared edge within a group
                                                                // fails the attempt.
                                                                if (isCollinear2(shapeA[v][0], shapeA[v][1], shapeB[w][0], shapeB[w][1],
                                                                        shapeB[w2][0], shapeB[w2][1]) && isCollinear2(shapeA[v2][0],
                                                                        shapeA[v2][1], shapeB[w][0], shapeB[w][1], shapeB[w2][0],
                                                                        shapeB[w2][1]) && (rectsOverlap(shapeA[v][0], shapeA[v][1],
                                                                        shapeB[w][0], shapeB[w][1], shapeB[w2][0], shapeB[w2][1])
                                                                        && rectsOverlap(shapeA[v2][0], shapeA[v2][1], shapeB[w][0],
                                                                        shapeB[w][1], shapeB[w2][0], shapeB[w2][1])
                                                                        || rectsOverlap(shapeB[w][0], shapeB[w][1], shapeA[v][0],
                                                                        shapeA[v][1], shapeA[v2][0], shapeA[v2][1])
                                                                        && rectsOverlap(shapeB[w2][0], shapeB[w2][1], shapeA[v][0],
                                                                        shapeA[v][1], shapeA[v2][0], shapeA[v2][1]))) {
                                                                    touching = true;
                                                                    break edgeScan;
                                                                }
                                                            }
                                                        }
                                                        touching = false;
                                                    } else {
                                                        touching = false;
                                                    }
                                                }
                                                if (touching) {
                                                    break touchCheck;
                                                }
                                            }
                                        }
                                    }
                                    solved = true;
                                    break;
                                }
                            }
                            solved = false;
                            break;
                        }
                    default:
                        break;
                }
            } else {
                solved = true;
                skipCheck = false;
                checkRequested = false;
            }
            // On the first settled frame, switches to state 15 for a solved puzzle or 16 for a
            // failed one, unless the canvas refuses.
            if (squareHeightCounter == 1) {
                if (solved) {
                    GameCanvas.switchStateUnlessLocked(15, false);
                } else {
                    GameCanvas.switchStateUnlessLocked(16, false);
                }
            }
            // From frame 40 the bonus moves one point per frame into score. For example 25 points
            // would run through frames 40 to 64. Pressing action adds the rest at once and records
            // the frame as bonusEndFrame.
            if (solved && squareHeightCounter >= 40 && bonusLeft > 0 && !GameCanvas.gameOver) {
                bonusLeft--;
                score++;
                if (GameCanvas.actionPressed) {
                    score += bonusLeft;
                    bonusSkipped = true;
                    bonusLeft = 0;
                    bonusEndFrame = squareHeightCounter;
                }
            }
            // Marks the timing as finished in four cases. A solved puzzle finishes when the tally
            // ends, if at least 36 frames have passed. A skipped tally finishes one frame later. A
            // solved game-over screen finishes at frame 41, and a failed attempt at frame 37.
            if (solved && bonusLeft == 0 && !GameCanvas.gameOver && !bonusSkipped && squareHeightCounter >= 36 + bonusEndFrame
                    || !GameCanvas.gameOver && bonusSkipped && solved && squareHeightCounter > bonusEndFrame
                    || GameCanvas.gameOver && solved && squareHeightCounter >= 41 || !solved && squareHeightCounter == 37) {
                resultFinished = true;
            }
            // The press on sprite code 351 is accepted once, after the timing has finished. It
            // plays the button animation and queues state 17.
            if (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.spriteCode == 351
                    && !buttonPressed && resultFinished) {
                buttonPressed = true;
                buttonAnim = new Animation(GameCanvas.sprites[75], 0, 0);
                buttonAnim.setSequence(11, 1);
                buttonAnim.setPosition(0, 189);
                GameCanvas.queueState(17);
                GameCanvas.resetFlags();
            }
            if (buttonPressed) {
                buttonAnim.update(GameCanvas.dialogArg);
            }
            // Leaving keys are accepted only after these delays. A failed attempt needs more than
            // 41 frames and a game-over win more than 38. Any other win needs its tally done and,
            // without a skip, more than 36 frames.
            if (solved && bonusLeft == 0 && (!GameCanvas.gameOver && !bonusSkipped && solved
                    && squareHeightCounter > 36 + bonusEndFrame
                    || !GameCanvas.gameOver && bonusSkipped && solved && squareHeightCounter > bonusEndFrame)
                    || !solved && squareHeightCounter > 41
                    || GameCanvas.gameOver && solved && squareHeightCounter > 38) {
                // Key 19 marks the result shown, raises the panel to 35 so it slides in again, and
                // restarts the frame counter.
                if (key == 19) {
                    panelY = 35;
                    boolean wasSolved = solved;
                    resultShown = true;
                    resultFinished = false;
                    squareHeightCounter = 0;
                    buttonPressed = false;
                    buttonAnim = null;
                    GameCanvas.switchState(1, 60, false);
                } else if (key == 11 || key == 5) {
                    if (!solved) {
                        failCounts[level]++;
                        resultShown = true;
                        resultFinished = false;
                        showPasswordQueue = true;
                        leftOptionSelected = true;
                        key = -1;
                        if (failLimitReached(level) && !GameCanvas.hasBonus) {
                            restartChosen = true;
                            resetGameState();
                            showPasswordQueue = false;
                            resultShown = false;
                            GameCanvas.exitRequested = true;
                        }
                    } else {
                        resultFinished = false;
                        resetGameState();
                    }
                    // Requests the region rebuild for the next frame. That layout depends on
                    // showPasswordQueue as set just above.
                    GameCanvas.exitRequested = true;
                    GameCanvas.focus = null;
                }
            }
        }
        // The two-option panel runs every frame while it is active.
        if (showPasswordQueue) {
            screenState = 1;
            if (key == 10 || key == 3 || key == 12 || key == 4) {
                leftOptionSelected = !leftOptionSelected;
                GameCanvas.switchState(1, 60, false);
            }
            // A touch on option 309 or 354 that is not already active starts that option's press
            // animation.
            if (GameCanvas.actionPressed && GameCanvas.focus != null
                    && (GameCanvas.focus.spriteCode == 309 && !GameCanvas.leftButtonActive
                    || GameCanvas.focus.spriteCode == 354 && !GameCanvas.rightButtonActive)) {
                if (GameCanvas.focus.spriteCode == 309) {
                    GameCanvas.leftButtonActive = true;
                    GameCanvas.leftButtonAnim = new Animation(GameCanvas.sprites[0], 0, 0);
                    GameCanvas.leftButtonAnim.setSequence(40, 1);
                    GameCanvas.leftButtonAnim.setPosition(48, 123);
                } else if (GameCanvas.focus.spriteCode == 354) {
                    GameCanvas.rightButtonActive = true;
                    GameCanvas.rightButtonAnim = new Animation(GameCanvas.sprites[0], 0, 0);
                    GameCanvas.rightButtonAnim.setSequence(41, 1);
                    GameCanvas.rightButtonAnim.setPosition(98, 123);
                }
                GameCanvas.resetFlags();
            }
            if (GameCanvas.leftButtonActive) {
                GameCanvas.leftButtonAnim.update(GameCanvas.dialogArg);
            }
            if (GameCanvas.rightButtonActive) {
                GameCanvas.rightButtonAnim.update(GameCanvas.dialogArg);
            }
            // Confirm keys 11, 5 or 18 with the left option choose a restart and queue state 17.
            if ((key == 11 || key == 5 || key == 18) && leftOptionSelected) {
                restartChosen = true;
                resetGameState();
                GameCanvas.leftButtonActive = false;
                GameCanvas.leftButtonAnim = null;
                GameCanvas.exitRequested = true;
                GameCanvas.queueState(17);
                screenState = 0;
            }
            // The same keys with the right option queue state 18 and end the frame at once.
            if ((key == 11 || key == 5 || key == 18) && !leftOptionSelected) {
                resetGameState();
                GameCanvas.rightButtonActive = false;
                GameCanvas.rightButtonAnim = null;
                restartChosen = false;
                GameCanvas.exitRequested = true;
                GameCanvas.queueState(18);
                screenState = 0;
                return;
            }
        } else if ((key == 11 || key == 5 || GameCanvas.actionPressed && GameCanvas.focus != null
                && GameCanvas.focus.spriteCode >= 0 && GameCanvas.focus.spriteCode != 201) && resultShown
                && squareHeightCounter > 5) {
            if (!solved) {
                failCounts[level]++;
                if (failCounts[level] > 3) {
                    failCounts[level] = 3;
                }
                showPasswordQueue = true;
                if (failLimitReached(level) && !GameCanvas.hasBonus) {
                    restartChosen = true;
                    resetGameState();
                    showPasswordQueue = false;
                    GameCanvas.exitRequested = true;
                }
            } else {
                resetGameState();
            }
            GameCanvas.exitRequested = true;
            GameCanvas.focus = null;
        }
    }
}
