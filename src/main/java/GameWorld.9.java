/**
 * Runs one step of a puzzle level's result screen. When GameCanvas.exitRequested is raised,
 * updateFrame rebuilds the touch buttons. Frames are counted only once the cooldown has drained.
 * Until bonusAwarded is set, a labelled switch on levelIndex2 re-checks the level's solution and
 * writes finished2. That flag picks the success or failure animations and music, drives a bonus
 * countdown into bonusScore2, and decides when exitRequested lets a press end the screen. Presses
 * either start a one-shot back animation, record a failed attempt in levelScores, or call
 * resetLevel. Each raises GameCanvas.exitRequested so the next step rebuilds buttons for the new
 * paused or running layout.
 */
final class GameWorld implements InputListener {
    public static int currentState;
    private static int levelIndex2;
    /**
     * Index into levelScores for the level being judged; each failure confirmed on this screen
     * increments that entry.
     */
    public static int score;
    /**
     * Target the checks compare against. In case 1 it is compared with entered or the four-digit
     * number, in case 3 with ammoCount, and in case 4 with the cost values; in case 6 the chain
     * must take exactly 5 - goal links.
     */
    private static int goal;
    public static int boardIndex;
    /**
     * Result of the latest solution check. True selects animation index 0 and music 15, false
     * selects index 1 and music 16; it also gates the bonus countdown and every exit condition.
     */
    private static boolean finished2;
    /**
     * The switch is evaluated only while active2 is true and hasFired is false. Otherwise the
     * level counts as solved and both flags are cleared, so the forced success sticks.
     */
    private static boolean active2;
    private static boolean dirty;
    /**
     * Set to true before resetLevel on the paths that follow a 309 choice or a bonus cell, and to
     * false after the 354 choice; resetLevel runs after it is written, so the order matters.
     */
    private static boolean finishing;
    private static int levelHeight;
    private static int cameraX;
    private static int cameraY;
    public static int bonus2;
    private static Sprite[] sprites;
    private static Sprite[] leftPanels;
    private static Sprite[] playerSprites;
    private static Sprite[] actors;
    private static Animation buttonLayer;
    private static Animation backButton;
    private static boolean hasFired;
    public static boolean debugMode = false;
    private static boolean gameOver;
    /**
     * True while the back-button animation started by a 351 press is playing. It blocks a second
     * press from replacing that animation until it finishes.
     */
    private static boolean dragging2;
    private static boolean canMoveRight;
    private static boolean failed3 = false;
    public static boolean firstFrame = true;
    private static int bonusAwarded2;
    /**
     * Bonus points still waiting to move into bonusScore2. One moves per counted frame, or the
     * whole remainder moves at once when fire is held.
     */
    private static int bonusTimer3;
    /**
     * The coinCount value at which the bonus was skipped. The exit delays after a skip are
     * measured from it rather than from zero.
     */
    private static int bonusStartTime;
    public static int bonusScore2 = 0;
    /**
     * Failure counter per level index, with room for 100 levels. The unpaused confirm path caps an
     * entry at 3.
     */
    public static int[] levelScores = new int[100];
    /**
     * Wait budget that drops by 6 each step and clamps at 0. Counting and animations resume only
     * at 0, so a value of 20 gives three waiting steps (14, 8, 2) and counting restarts on the
     * fourth.
     */
    private static int cooldown;
    private static int entered;
    private static int[] digitValues;
    private static boolean initScreen;
    /**
     * Once true, the check, bonus and exit logic are skipped and only the paused choices or the
     * final confirm input are handled.
     */
    private static boolean bonusAwarded;
    /**
     * True after a failure that did not take the bonus-cell path. The rebuilt button set then
     * offers only the 309 and 354 choices.
     */
    private static boolean paused;
    /**
     * Set once the result screen has run long enough for a press to end it; a 351 press is only
     * accepted while it is true.
     */
    private static boolean exitRequested;
    /**
     * Steps counted since the screen opened or restarted, advanced only while cooldown is 0. All
     * timing thresholds below (1, 36, 37, 40, 41) are in these units.
     */
    private static int coinCount;
    /**
     * True when fire skipped the bonus countdown, which switches the exit delay to one frame after
     * bonusStartTime.
     */
    private static boolean bonusFlag;
    private static int cursorY2;
    private static int currentLevel;
    private static int ammoCount;
    private static int[] costValues;
    private static int goalCount;
    private static int choiceTimer;
    private static int bestTimes;
    private static int bonus;
    private static int columnMode;
    /**
     * Nine values that case 15 reads as a 3x3 square in row-major order, index 4 being the middle.
     */
    private static int[] columnHeights;
    private static int[] columnCounts;
    private static int[] barSlots;
    private static int[] barSlotsB;
    private static boolean active;
    private static int levelIndex;
    private static int pieceTotal;
    private static Animation bonusAnim;
    private static int expectedChain;
    private static int[] chainStarts;
    private static int boardSize;
    private static int[][] boardCells;
    private static int gridSize;
    private static int[][] gridValues;
    /**
     * Indexed [col][row] by case 11, whose checks depend on that order.
     */
    private static int[][] boardPattern;
    private static int[] leftSlots;
    private static int[] colBuffer;
    private static int doorIndex;
    private static int moveCount;
    private static int[] occupiedA;
    private static int[] colMarks;
    private static int lifeCount;
    /**
     * Twenty-five flags that case 21 reads as a 5x5 grid in row-major order; only the inner 3x3
     * matters.
     */
    private static int[] ballTrail;
    private static int bufferH;
    private static int[][] board2;
    private static int[] fiveValues;
    private static int[] bottomRow;
    private static int[] flagsA;
    private static int[] flagsB;
    /**
     * Vertices of the drawn path for case 31; the first choiceLevel rows are joined in order into
     * choiceLevel - 1 segments.
     */
    private static int[][] layoutGrid;
    private static int choiceLevel;
    private static int choiceBase;
    private static int baseX2;
    private static int baseY2;
    private static int cell;
    private static int cells;
    private static int bossHp;
    /**
     * Number of endpoints in bossRows for case 33, two per line, so 6 means three lines.
     */
    private static int bossMaxHp;
    private static int[][] bossRows;
    private static int[][] bossGrid;
    private static int[] bossArrA;
    /**
     * Colour chosen for each region in case 34, with -1 meaning not yet coloured.
     */
    private static int[] answerChoice;

    /**
     * Advances the result screen by one step, in a fixed order: layout rebuild, timers,
     * animations, solution check, bonus, exit handling, then paused choices or the confirm press.
     */
    private static void updateFrame() {
        // A pending exit request means the layout changed, so the buttons are rebuilt for the
        // current paused state and the per-screen flags are cleared before any other logic runs.
        if (GameCanvas.exitRequested) {
            GameCanvas.setPending(-1, -3, false);
            firstFrame = true;
            GameCanvas.clearButtons();
            // The last argument of each addButton is the kind later read from
            // GameCanvas.currentEvent.kind; kinds 201, 309, 351 and 354 are tested further down.
            GameCanvas.addButton(0, 0, 432, 240, 213);
            // The paused layout keeps only the two choices that the paused branch at the end acts
            // on.
            if (paused) {
                GameCanvas.addButton(135, 127, 45, 50, 309);
                GameCanvas.addButton(251, 127, 45, 50, 354);
            } else {
                GameCanvas.addButton(364, 202, 70, 40, 202);
                GameCanvas.addButton(0, 202, 70, 40, 351);
                GameCanvas.addButton(0, 0, 432, 200, 0);
                GameCanvas.addButton(70, 200, 292, 40, 1);
            }
            GameCanvas.addButton(0, 0, 62, 40, 201);
            bonusFlag = false;
            gameOver = false;
            cooldown = 0;
            GameCanvas.exitRequested = false;
        }
        // Subtract, then clamp, so any overshoot below zero is discarded; for example 2 - 6 gives
        // 0, not -4.
        if ((cooldown -= 6) < 0) {
            cooldown = 0;
        }
        // coinCount starts moving only after the cooldown set by a restart has drained, which
        // delays every threshold measured in it.
        if (cooldown == 0) {
            coinCount++;
        }
        // Animation slot 0 is the success pair and slot 1 the failure pair; both hold still while
        // the cooldown runs.
        if (finished2) {
            if (cooldown == 0) {
                leftPanels[0].animation.advance(GameCanvas.barSlotsB);
                playerSprites[0].animation.advance(GameCanvas.barSlotsB);
            }
        } else {
            if (cooldown == 0) {
                leftPanels[1].animation.advance(GameCanvas.barSlotsB);
            }
            if (cooldown == 0) {
                playerSprites[1].animation.advance(GameCanvas.barSlotsB);
            }
        }
        // Read every step, but used only by the unpaused confirm branch, where key 11 or 5 acts
        // like a button press.
        int releasedKey = GameCanvas.findReleasedKey();
        if (!bonusAwarded) {
            // The check reruns every step while active2 stays true, so finished2 follows the
            // current board. The label lets nested loops leave the whole switch with break check.
            if (!hasFired && active2) {
                check:
                switch (levelIndex2) {
                    // Case 1 compares either the single entered value or the four digit slots with
                    // goal, depending on cursorY2; any other cursorY2 leaves finished2 unchanged.
                    case 1:
                        switch (cursorY2) {
                            case 0:
                                if (entered == goal) {
                                    finished2 = true;
                                    break;
                                } else {
                                    finished2 = false;
                                    break;
                                }
                            case 1:
                                // The digits combine as a decimal number; for example 4, 7, 0, 3
                                // gives 4000 + 700 + 0 + 3 = 4703.
                                if (((digitValues[0] * 1000) + (digitValues[1] * 100) + (digitValues[2] * 10) + digitValues[3]) == goal) {
                                    finished2 = true;
                                    break;
                                } else {
                                    finished2 = false;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    case 2: {
                        // For currentLevel 1 the pieces are matched against listed target spots;
                        // every other level uses the overlap test further down.
                        if (currentLevel == 1) {
                            int hits = 0;
                            int slot4X = 0;
                            int slot4Y = 0;
                            int slot5X = 0;
                            int slot5Y = 0;
                            int slot4Angle = 0;
                            int slot5Angle = 0;
                            int slot1Angle = 0;
                            int slot2Angle = 0;
                            int slot1X = 0;
                            int slot1Y = 0;
                            int slot2X = 0;
                            int slot2Y = 0;
                            if (currentLevel < 3) {
                                int s = 0;
                                // For each piece, the inner loop scans its candidate targets,
                                // stored as x,y pairs, and counts at most one hit per piece.
                                while (s < InputListener.pieceTargets[currentLevel].length) {
                                    int p = 0;
                                    while (p < InputListener.pieceTargets[currentLevel][s].length / 2) {
                                        int px = InputListener.pieceTargets[currentLevel][s][p * 2];
                                        // Target y values are stored 11 lower than the compared
                                        // sprite y, so 11 is added before comparing.
                                        int py = InputListener.pieceTargets[currentLevel][s][(p * 2) + 1] + 11;
                                        int targetAngle = InputListener.pieceTargetAngles[currentLevel][s][p];
                                        // A piece matches when it lies strictly within 7 of a
                                        // target on both axes; for a target at 100,50 that means x
                                        // in 94..106 and y in 44..56 after the 11 shift.
                                        if (sprites[s].x > px - 7 && sprites[s].x < px + 7 && sprites[s].y > py - 7 && sprites[s].y < py + 7) {
                                            // Kind 0 accepts any multiple of 90; every other kind
                                            // needs the exact angle listed for that target.
                                            if (sprites[s].kind == 0) {
                                                if (sprites[s].angle % 90 == 0) {
                                                    hits++;
                                                    break;
                                                }
                                            } else if (sprites[s].angle == targetAngle) {
                                                hits++;
                                                break;
                                            }
                                        }
                                        p++;
                                    }
                                    // The angle and position of kinds 1, 2, 4 and 5 are kept for
                                    // the pairwise rules below; if a kind appears twice, the later
                                    // piece wins.
                                    if (sprites[s].kind == 1) {
                                        slot1Angle = sprites[s].angle;
                                        slot1X = sprites[s].x;
                                        slot1Y = sprites[s].y;
                                    }
                                    if (sprites[s].kind == 2) {
                                        slot2Angle = sprites[s].angle;
                                        slot2X = sprites[s].x;
                                        slot2Y = sprites[s].y;
                                    }
                                    if (sprites[s].kind == 4) {
                                        slot4Angle = sprites[s].angle;
                                        slot4X = sprites[s].x;
                                        slot4Y = sprites[s].y;
                                    }
                                    if (sprites[s].kind == 5) {
                                        slot5Angle = sprites[s].angle;
                                        slot5X = sprites[s].x;
                                        slot5Y = sprites[s].y;
                                    }
                                    s++;
                                }
                                // At least 7 pieces must be on a target.
                                if (hits < 7) {
                                    finished2 = false;
                                    break;
                                } else if ((slot1Angle + slot2Angle) % 180 != 0 || slot1Angle == slot2Angle || ((slot4Angle == slot5Angle && currentLevel != 2) || ((slot4X == slot5X && slot4Y == slot5Y) || (slot1X == slot2X && slot1Y == slot2Y)))) {
                                    finished2 = false;
                                    break;
                                }
                            }
                            // Reached only when every rule above passed.
                            finished2 = true;
                            break;
                        }
                        checkWinCondition();
                        boolean overlapping = false;
                        pieces:
                        for (int overlapA = 0; overlapA < 8; overlapA++) {
                            int angleA = sprites[overlapA].angle;
                            int dirA = keyToDirection(sprites[overlapA].kind);
                            // Outlines are stored per 45-degree step, so an angle of 135 selects
                            // rotation 3 of the shape chosen by keyToDirection(kind).
                            int[] shapesA = InputListener.pieceShapes[dirA][angleA / 45];
                            for (int overlapB = 0; overlapB < 8; overlapB++) {
                                if (overlapA != overlapB) {
                                    int angleB = sprites[overlapB].angle;
                                    int dirB = keyToDirection(sprites[overlapB].kind);
                                    int[] shapesB = InputListener.pieceShapes[dirB][angleB / 45];
                                    // Outline points are offsets, so each piece's x,y is passed
                                    // along to place them.
                                    boolean edgesCross = polygonsOverlap(shapesA, shapesB, sprites[overlapA].x, sprites[overlapA].y, sprites[overlapB].x, sprites[overlapB].y);
                                    // is the anchor of the first piece inside the outline of the second one
                                    int pointX = sprites[overlapA].x;
                                    int pointY = sprites[overlapA].y;
                                    int offsetX = sprites[overlapB].x;
                                    int offsetY = sprites[overlapB].y;
                                    int[] sides = new int[4];
                                    // Outlines are flat x,y arrays, so a triangle has 6 entries
                                    // and 3 corners; the sides array holds up to 4 results.
                                    int corners = shapesB.length >> 1;
                                    for (int corner = 0; corner < corners; corner++) {
                                        int next = (corner + 1) % corners;
                                        // Each edge runs from one corner to the next, wrapping
                                        // from the last back to the first through the modulo.
                                        sides[corner] = crossProduct(pointX, pointY, shapesB[corner * 2] + offsetX, shapesB[corner * 2 + 1] + offsetY,
                                                shapesB[next << 1] + offsetX, shapesB[(next << 1) + 1] + offsetY);
                                    }
                                    // The anchor is inside only when every edge gives the same
                                    // nonzero sign; a zero, meaning the point lies on an edge
                                    // line, counts as outside.
                                    boolean inside = corners == 3 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0
                                            || sides[0] < 0 && sides[1] < 0 && sides[2] < 0)
                                            || corners == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                            || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0);
                                    // The frame outline for currentLevel is placed at sprite 7's
                                    // position and tested against each other piece.
                                    boolean overlapC = polygonsOverlap(InputListener.frameShapes[currentLevel], shapesB, sprites[7].x, sprites[7].y, sprites[overlapB].x, sprites[overlapB].y);
                                    if (edgesCross || inside || overlapC) {
                                        overlapping = true;
                                        break pieces;
                                    }
                                }
                            }
                        }
                        // The level is solved only when no overlap was found and checkWinCondition
                        // also returns true.
                        if (!overlapping && checkWinCondition()) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    }
                    case 3:
                        if (goal == ammoCount) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    // When goalCount is 0, both cost values must equal goal; otherwise only the
                    // first is checked.
                    case 4:
                        if ((goalCount == 0 && costValues[0] == goal && costValues[1] == goal) || (goalCount > 0 && costValues[0] == goal)) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 5:
                        // Each group is a complete alternative solution for choiceTimer, and any
                        // one group that fully matches solves the level.
                        for (int group = 0; group < InputListener.gridSolutions[choiceTimer].length; group++) {
                            boolean groupOk = true;
                            for (int entry = 0; entry < InputListener.gridSolutions[choiceTimer][group].length; entry++) {
                                // Each entry is [sprite index, grid x, grid y, angle], with a cell
                                // size of 18 and a tolerance of 20 exclusive. For {3, 2, 4, 90},
                                // sprite 3 needs x in 17..55, y in 53..91 and an angle of exactly
                                // 90.
                                if (sprites[InputListener.gridSolutions[choiceTimer][group][entry][0]].x >= (InputListener.gridSolutions[choiceTimer][group][entry][1] * 18) + 20 || sprites[InputListener.gridSolutions[choiceTimer][group][entry][0]].x <= (InputListener.gridSolutions[choiceTimer][group][entry][1] * 18) - 20 || sprites[InputListener.gridSolutions[choiceTimer][group][entry][0]].y >= (InputListener.gridSolutions[choiceTimer][group][entry][2] * 18) + 20 || sprites[InputListener.gridSolutions[choiceTimer][group][entry][0]].y <= (InputListener.gridSolutions[choiceTimer][group][entry][2] * 18) - 20 || sprites[InputListener.gridSolutions[choiceTimer][group][entry][0]].angle != InputListener.gridSolutions[choiceTimer][group][entry][3]) {
                                    groupOk = false;
                                    break;
                                }
                            }
                            if (groupOk) {
                                finished2 = true;
                                break check;
                            }
                        }
                        finished2 = false;
                        break;
                    case 6: {
                        // Case 6 follows the link chain from sprite bestTimes and needs to reach
                        // sprite 4 after exactly 5 - goal links. With goal 2, a chain a -> b -> c
                        // -> 4 taking three links passes.
                        int index = bestTimes;
                        int steps = 0;
                        while (index != -1) {
                            // steps counts the links followed before arriving, so a chain that
                            // starts at sprite 4 has taken 0 steps.
                            if (index == 4) {
                                if (steps == 5 - goal) {
                                    finished2 = true;
                                    break check;
                                }
                                finished2 = false;
                                break check;
                            } else if (sprites[index].link != null) {
                                index = sprites[index].link.index;
                            } else {
                                index = -1;
                            }
                            steps++;
                        }
                        finished2 = false;
                        break;
                    }
                    // Case 7 always fails on this screen.
                    case 7:
                        finished2 = false;
                        break;
                    case 8:
                        // Entry 4 must be 5, and the pairs 0+1 and 2+3 must total 13 and 12 in
                        // either order; for example 6+7 and 4+8.
                        if (InputListener.crossValues[4] == 5) {
                            for (int attempt = 0; attempt < 4; attempt++) {
                                if ((InputListener.crossValues[0] + InputListener.crossValues[1] == 13 && InputListener.crossValues[2] + InputListener.crossValues[3] == 12) || (InputListener.crossValues[0] + InputListener.crossValues[1] == 12 && InputListener.crossValues[2] + InputListener.crossValues[3] == 13)) {
                                    finished2 = true;
                                    break;
                                }
                            }
                        } else {
                            finished2 = false;
                        }
                        break;
                    case 9:
                        // All three entries in both slot arrays must be 1.
                        if (barSlots[0] == 1 && barSlots[1] == 1 && barSlots[2] == 1 && barSlotsB[0] == 1 && barSlotsB[1] == 1 && barSlotsB[2] == 1) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 10: {
                        // Counts every sprite in the chain starting at chainStarts[5], the start
                        // included. For example 5 -> 7 -> 2 gives 3, which must equal
                        // expectedChain.
                        int index2 = chainStarts[5];
                        int count = 0;
                        while (index2 != -1) {
                            count++;
                            if (sprites[index2].link != null) {
                                index2 = sprites[index2].link.index;
                            } else {
                                index2 = -1;
                            }
                        }
                        if (count == expectedChain) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    }
                    case 11:
                        // no value may repeat in its row, its column or its falling diagonal
                        for (int cellIndex = 1; cellIndex < 25; cellIndex++) {
                            int col = cellIndex % 5;
                            int row = cellIndex / 5;
                            // Each distance is checked in both directions, so every pair along a
                            // row, a column or a falling diagonal is compared.
                            for (int dist = 1; dist < 5; dist++) {
                                if (col - dist >= 0) {
                                    if (boardPattern[col][row] == boardPattern[col - dist][row]) {
                                        finished2 = false;
                                        break check;
                                    }
                                    if (row - dist >= 0 && boardPattern[col][row] == boardPattern[col - dist][row - dist]) {
                                        finished2 = false;
                                        break check;
                                    }
                                }
                                if (col + dist < 5) {
                                    if (boardPattern[col][row] == boardPattern[col + dist][row]) {
                                        finished2 = false;
                                        break check;
                                    }
                                    if (row + dist < 5 && boardPattern[col][row] == boardPattern[col + dist][row + dist]) {
                                        finished2 = false;
                                        break check;
                                    }
                                }
                                if (row + dist < 5 && boardPattern[col][row] == boardPattern[col][row + dist]) {
                                    finished2 = false;
                                    break check;
                                }
                                if (row - dist >= 0 && boardPattern[col][row] == boardPattern[col][row - dist]) {
                                    finished2 = false;
                                    break check;
                                }
                            }
                        }
                        finished2 = true;
                        break;
                    case 13:
                        // Slots 0 and 1 must be both empty (kind 0) or both filled, and the same
                        // holds for slots 8 and 9.
                        if (sprites[0].kind == 0 && sprites[1].kind != 0) {
                            finished2 = false;
                            break;
                        } else if (sprites[1].kind == 0 && sprites[0].kind != 0) {
                            finished2 = false;
                            break;
                        } else if (sprites[8].kind == 0 && sprites[9].kind != 0) {
                            finished2 = false;
                            break;
                        } else if (sprites[9].kind == 0 && sprites[8].kind != 0) {
                            finished2 = false;
                            break;
                        } else {
                            int slot = 0;
                            while (true) {
                                if (slot >= 12) {
                                    finished2 = true;
                                    break;
                                } else if (sprites[slot].kind == 0 && slot > 1 && slot < 8) {
                                    finished2 = false;
                                    break;
                                } else if (sprites[slot].kind != 0 && sprites[slot].kind == sprites[slot + 1].kind) {
                                    finished2 = false;
                                    break;
                                } else {
                                    slot++;
                                }
                            }
                            break;
                        }
                    case 14:
                        // Solved only when every cell of the boardSize by boardSize board is 0.
                        for (int row = 0; row < boardSize; row++) {
                            for (int col = 0; col < boardSize; col++) {
                                if (boardCells[row][col] != 0) {
                                    finished2 = false;
                                    break check;
                                }
                            }
                        }
                        finished2 = true;
                        break;
                    case 15:
                        // A 3x3 magic square with 4 in the middle, whose rows, columns and
                        // diagonals all total 12. For example 3,8,1 / 2,4,6 / 7,0,5.
                        if (columnHeights[4] == 4) {
                            if (columnHeights[0] + columnHeights[1] + columnHeights[2] == 12 && columnHeights[3] + columnHeights[4] + columnHeights[5] == 12 && columnHeights[6] + columnHeights[7] + columnHeights[8] == 12 && columnHeights[0] + columnHeights[3] + columnHeights[6] == 12 && columnHeights[1] + columnHeights[4] + columnHeights[7] == 12 && columnHeights[2] + columnHeights[5] + columnHeights[8] == 12 && columnHeights[0] + columnHeights[4] + columnHeights[8] == 12 && columnHeights[2] + columnHeights[4] + columnHeights[6] == 12) {
                                finished2 = true;
                                break;
                            }
                        } else {
                            finished2 = false;
                            break;
                        }
                        break;
                    case 16:
                        if (doorIndex == 0) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 17:
                        // All six entries of both arrays must be 1 and active must be false.
                        if (leftSlots[0] == 1 && leftSlots[1] == 1 && leftSlots[2] == 1 && leftSlots[3] == 1 && leftSlots[4] == 1 && leftSlots[5] == 1 && colBuffer[0] == 1 && colBuffer[1] == 1 && colBuffer[2] == 1 && colBuffer[3] == 1 && colBuffer[4] == 1 && colBuffer[5] == 1 && !active) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 18: {
                        // The first pieceTotal sprites must have the kinds listed for levelIndex,
                        // in order. A full match also clears bonusAnim.
                        int piece = 0;
                        while (true) {
                            if (piece >= pieceTotal) {
                                bonusAnim = null;
                                finished2 = true;
                                break;
                            } else if (sprites[piece].kind != InputListener.expectedKinds[levelIndex][piece]) {
                                finished2 = false;
                                break;
                            } else {
                                piece++;
                            }
                        }
                        break;
                    }
                    case 19:
                        // Both four-entry mark arrays must be complete, active must be false, and
                        // at most 15 moves may have been used.
                        if (InputListener.markedA[0] == 1 && InputListener.markedA[1] == 1 && InputListener.markedA[2] == 1 && InputListener.markedA[3] == 1 && InputListener.markedB[0] == 1 && InputListener.markedB[1] == 1 && InputListener.markedB[2] == 1 && InputListener.markedB[3] == 1 && !active && moveCount <= 15) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 21: {
                        // Border squares of the 5x5 grid are skipped, so only the inner nine
                        // count. Square 12 (col 2, row 2) must be 1, while square 4 (col 4) is
                        // ignored.
                        int square = 0;
                        while (true) {
                            if (square >= 25) {
                                finished2 = true;
                                break;
                            } else if (square % 5 <= 0 || square % 5 >= 4 || square / 5 <= 0 || square / 5 >= 4 || ballTrail[square] == 1) {
                                square++;
                            } else {
                                finished2 = false;
                                break;
                            }
                        }
                        break;
                    }
                    case 22:
                        // Starting from sprite bonus, the chain's kinds are compared with a
                        // sequence in order; the group passes when the chain ends before any
                        // mismatch. The whole chain must therefore match the start of one
                        // sequence, and a bonus of -1 passes at once.
                        for (int group2 = 0; group2 < InputListener.kindSequences[columnMode].length; group2++) {
                            int node = bonus;
                            int depth = 0;
                            while (node != -1 && sprites[node].kind == InputListener.kindSequences[columnMode][group2][depth]) {
                                if (sprites[node].link != null) {
                                    node = sprites[node].link.index;
                                } else {
                                    node = -1;
                                }
                                depth++;
                            }
                            if (node == -1) {
                                finished2 = true;
                                break check;
                            }
                        }
                        finished2 = false;
                        break;
                    case 23:
                        // bufferH must be 16 and all nine cells of board2 must match targetGrid.
                        if (bufferH != 16) {
                            finished2 = false;
                            break;
                        } else {
                            for (int row2 = 0; row2 < 3; row2++) {
                                for (int col2 = 0; col2 < 3; col2++) {
                                    if (board2[row2][col2] != InputListener.targetGrid[row2][col2]) {
                                        finished2 = false;
                                        break check;
                                    }
                                }
                            }
                            finished2 = true;
                            break;
                        }
                    case 24: {
                        // Every row sum, every column sum and the anti-diagonal (row + col ==
                        // gridSize - 1) must equal gridSize * (gridSize - 1); for a 4x4 grid that
                        // is 12.
                        int sum = gridSize * (gridSize - 1);
                        int[] rowSums = new int[gridSize];
                        int[] colSums = new int[gridSize];
                        int antiDiagonal = 0;
                        for (int row3 = 0; row3 < gridSize; row3++) {
                            for (int col3 = 0; col3 < gridSize; col3++) {
                                rowSums[row3] = rowSums[row3] + gridValues[row3][col3];
                                colSums[col3] = colSums[col3] + gridValues[row3][col3];
                                if (row3 + col3 == gridSize - 1) {
                                    antiDiagonal += gridValues[row3][col3];
                                }
                            }
                        }
                        for (int row4 = 0; row4 < gridSize; row4++) {
                            if (rowSums[row4] != sum || colSums[row4] != sum || antiDiagonal != sum || antiDiagonal != sum) {
                                finished2 = false;
                                break check;
                            }
                        }
                        finished2 = true;
                        break;
                    }
                    case 25:
                        // Either group being owned solves the level.
                        if (!isFirstGroupOwned()) {
                            if (!isSecondGroupOwned()) {
                                finished2 = false;
                                break;
                            }
                            finished2 = true;
                            break;
                        } else {
                            finished2 = true;
                            break;
                        }
                    case 27:
                        // Neighbouring entries in each row must differ, the two rows must differ
                        // column by column over the first four entries, and each row's first four
                        // must total 8. For example 1,3,1,3 over 3,1,3,1, with entry 4 differing
                        // from entry 3.
                        if (fiveValues[0] != fiveValues[1] && fiveValues[1] != fiveValues[2] && fiveValues[2] != fiveValues[3] && fiveValues[3] != fiveValues[4] && bottomRow[0] != bottomRow[1] && bottomRow[1] != bottomRow[2] && bottomRow[2] != bottomRow[3] && bottomRow[3] != bottomRow[4] && fiveValues[0] != bottomRow[0] && fiveValues[1] != bottomRow[1] && fiveValues[2] != bottomRow[2] && fiveValues[3] != bottomRow[3] && fiveValues[0] + fiveValues[1] + fiveValues[2] + fiveValues[3] == bottomRow[0] + bottomRow[1] + bottomRow[2] + bottomRow[3] && fiveValues[0] + fiveValues[1] + fiveValues[2] + fiveValues[3] == 8) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 28:
                        // Same rule for four flags, with a total of 6; for example 1,2,1,2 over
                        // 2,1,2,1.
                        if (flagsA[0] != flagsA[1] && flagsA[1] != flagsA[2] && flagsA[2] != flagsA[3] && flagsB[0] != flagsB[1] && flagsB[1] != flagsB[2] && flagsB[2] != flagsB[3] && flagsA[0] != flagsB[0] && flagsA[1] != flagsB[1] && flagsA[2] != flagsB[2] && flagsA[3] != flagsB[3] && flagsA[0] + flagsA[1] + flagsA[2] + flagsA[3] == flagsB[0] + flagsB[1] + flagsB[2] + flagsB[3] && flagsA[0] + flagsA[1] + flagsA[2] + flagsA[3] == 6) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 29:
                        if (lifeCount == 0) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 31:
                        if (choiceBase == 0) {
                            // every inner grid point has to lie on the drawn path
                            boolean covered = true;
                            gridPoints:
                            for (int column = 1; column < cells - 1; column++) {
                                for (int row = 1; row < cells - 1; row++) {
                                    int pointX = baseX2 + (cell * (column + 1));
                                    int pointY = baseY2 + (cell * (row + 1));
                                    boolean onBoundary = false;
                                    for (int edge = 0; edge < choiceLevel - 1; edge++) {
                                        int x1 = layoutGrid[edge][0];
                                        int y1 = layoutGrid[edge][1];
                                        int x2 = layoutGrid[edge + 1][0];
                                        int y2 = layoutGrid[edge + 1][1];
                                        // A zero cross product means the point is on the segment's
                                        // line. The range test bounds it by both ends: in x, or in
                                        // y for a vertical segment.
                                        if ((x1 - pointX) * (y2 - pointY) - (x2 - pointX) * (y1 - pointY) == 0
                                                && (x1 < x2 && pointX <= x2 && x1 <= pointX
                                                || x1 > x2 && pointX >= x2 && x1 >= pointX
                                                || x1 == x2 && (y1 > y2 && pointY >= y2 && y1 >= pointY || y1 < y2 && pointY <= y2 && y1 <= pointY))) {
                                            onBoundary = true;
                                            break;
                                        }
                                    }
                                    if (!onBoundary) {
                                        covered = false;
                                        break gridPoints;
                                    }
                                }
                            }
                            if (covered) {
                                finished2 = true;
                                break;
                            }
                        }
                        // Reached when choiceBase is not 0 or some inner point is off the path.
                        finished2 = false;
                        break;
                    case 32:
                        if (occupiedA[0] == 1 && occupiedA[1] == 1 && occupiedA[2] == 1 && occupiedA[3] == 1 && occupiedA[4] == 1 && occupiedA[5] == 1 && colMarks[0] == 1 && colMarks[1] == 1 && colMarks[2] == 1 && colMarks[3] == 1 && colMarks[4] == 1 && colMarks[5] == 1 && !active) {
                            finished2 = true;
                            break;
                        } else {
                            finished2 = false;
                            break;
                        }
                    case 33: {
                        boolean crossing = false;
                        // Only variant 0 tests each line against the next one, wrapping around.
                        // With six endpoints, 0-1 is tested against 2-3, 2-3 against 4-5, and 4-5
                        // against 0-1 through the modulo.
                        if (bossHp == 0) {
                            for (int i = 0; i < bossMaxHp; i += 2) {
                                int nextStart = (i + 2) % bossMaxHp;
                                int nextEnd = (i + 3) % bossMaxHp;
                                if (segmentsCross(bossRows[i][0], bossRows[i][1], bossRows[i + 1][0], bossRows[i + 1][1], bossRows[nextStart][0],
                                        bossRows[nextStart][1], bossRows[nextEnd][0], bossRows[nextEnd][1])) {
                                    crossing = true;
                                    break;
                                }
                            }
                        }
                        // The line and colour rules apply only when there are exactly three lines
                        // and none of them cross.
                        if (!crossing && bossMaxHp == 6) {
                            // each line must split the points into the expected counts without touching one
                            boolean linesOk = true;
                            for (int i = 0; i < bossMaxHp - 1 && linesOk; i += 2) {
                                int ccw = 0;
                                for (int ptI = 0; ptI < bossGrid.length; ptI++) {
                                    int px = bossGrid[ptI][0];
                                    int py = bossGrid[ptI][1];
                                    int x1 = bossRows[i][0];
                                    int y1 = bossRows[i][1];
                                    int x2 = bossRows[i + 1][0];
                                    int y2 = bossRows[i + 1][1];
                                    // A point lying exactly on a line fails the layout; otherwise
                                    // the sign of the cross product puts it on one side.
                                    if ((x1 - px) * (y2 - py) - (x2 - px) * (y1 - py) == 0) {
                                        linesOk = false;
                                        break;
                                    }
                                    if ((x1 - px) * (y2 - py) - (x2 - px) * (y1 - py) > 0) {
                                        ccw++;
                                    }
                                }
                                // The positive-side count may match either side. With 7 points and
                                // a listed count of 3, a count of 3 or 4 passes.
                                if (linesOk && ccw != InputListener.sideCounts[bossHp] && ccw != bossGrid.length - InputListener.sideCounts[bossHp]) {
                                    linesOk = false;
                                }
                            }
                            if (linesOk) {
                                boolean colorsOk;
                                // A missing colour array fails. Variant 0 needs colour 2 in every
                                // listed region and variant 1 accepts 1 or 2; other variants pass
                                // without a colour check.
                                if (bossArrA == null) {
                                    colorsOk = false;
                                } else {
                                    colorsOk = true;
                                    for (int region = 0; region < InputListener.regionSets[bossHp].length; region++) {
                                        if (bossHp == 0) {
                                            if (bossArrA[region] != 2) {
                                                colorsOk = false;
                                                break;
                                            }
                                        } else if (bossHp == 1 && bossArrA[region] != 2 && bossArrA[region] != 1) {
                                            colorsOk = false;
                                            break;
                                        }
                                    }
                                }
                                if (colorsOk) {
                                    finished2 = true;
                                    break check;
                                }
                            }
                        }
                        finished2 = false;
                        break;
                    }
                    case 34: {
                        int colors = 0;
                        int uniqueColors;
                        if (answerChoice == null) {
                            uniqueColors = 0;
                        } else {
                            // A colour is counted the first time it appears. The inner loop
                            // reaches slot - 1 only if every earlier entry differs, so {0,1,0,2}
                            // counts slots 0, 1 and 3, giving 3.
                            for (int slot = 0; slot < answerChoice.length; slot++) {
                                if (answerChoice[slot] != -1) {
                                    if (slot == 0) {
                                        colors++;
                                    }
                                    for (int earlier = 0; earlier < slot && answerChoice[earlier] != answerChoice[slot]; earlier++) {
                                        if (earlier == slot - 1) {
                                            colors++;
                                        }
                                    }
                                }
                            }
                            uniqueColors = colors;
                        }
                        // Exactly three distinct colours are required before edges are compared.
                        if (uniqueColors == 3) {
                            // regions of the same colour must not share an edge
                            boolean sharedEdge = false;
                            regions:
                            for (int regionA = 0; regionA < InputListener.regionShapes.length; regionA++) {
                                for (int regionB = regionA + 1; regionB < InputListener.regionShapes.length; regionB++) {
                                    // Any uncoloured region fails the whole check at once.
                                    if (answerChoice[regionA] == -1 || answerChoice[regionB] == -1) {
                                        finished2 = false;
                                        break check;
                                    }
                                    if (answerChoice[regionA] == answerChoice[regionB]) {
                                        int[][] shapeA2 = InputListener.regionShapes[regionA];
                                        int[][] shapeB2 = InputListener.regionShapes[regionB];
                                        if (shapeA2 != null && shapeB2 != null) {
                                            for (int k2 = 0; k2 < shapeA2.length; k2++) {
                                                int nextK = (k2 + 1) % shapeA2.length;
                                                for (int l2 = 0; l2 < shapeB2.length; l2++) {
                                                    int nextL = (l2 + 1) % shapeB2.length;
                                                    // Two edges are shared when both ends of one lie on
                                                    // the other's line and one edge falls inside the
                                                    // other's bounding box. Regions without a shape are
                                                    // never compared.
                                                    if (isAligned(shapeA2[k2][0], shapeA2[k2][1], shapeB2[l2][0], shapeB2[l2][1], shapeB2[nextL][0], shapeB2[nextL][1]) && isAligned(shapeA2[nextK][0], shapeA2[nextK][1], shapeB2[l2][0], shapeB2[l2][1], shapeB2[nextL][0], shapeB2[nextL][1]) && ((pointInSegmentBox(shapeA2[k2][0], shapeA2[k2][1], shapeB2[l2][0], shapeB2[l2][1], shapeB2[nextL][0], shapeB2[nextL][1]) && pointInSegmentBox(shapeA2[nextK][0], shapeA2[nextK][1], shapeB2[l2][0], shapeB2[l2][1], shapeB2[nextL][0], shapeB2[nextL][1])) || (pointInSegmentBox(shapeB2[l2][0], shapeB2[l2][1], shapeA2[k2][0], shapeA2[k2][1], shapeA2[nextK][0], shapeA2[nextK][1]) && pointInSegmentBox(shapeB2[nextL][0], shapeB2[nextL][1], shapeA2[k2][0], shapeA2[k2][1], shapeA2[nextK][0], shapeA2[nextK][1])))) {
                                                        sharedEdge = true;
                                                        break regions;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (!sharedEdge) {
                                finished2 = true;
                                break;
                            }
                        }
                        finished2 = false;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // A fired result or an inactive check counts as solved. Both flags are cleared, so
                // this forced success stays for the rest of the screen.
                finished2 = true;
                hasFired = false;
                active2 = false;
            }
            // coinCount is 1 for a single counted step, so the result music starts once per screen
            // and again after each restart.
            if (coinCount == 1) {
                if (finished2) {
                    GameCanvas.playMusicLooped(15, false);
                } else {
                    GameCanvas.playMusicLooped(16, false);
                }
            }
            // After 40 counted steps, each step moves one point from bonusTimer3 to bonusScore2.
            // Holding fire moves the rest at once; with 10 left, that step adds 1 and then 9.
            if (finished2 && coinCount >= 40 && bonusTimer3 > 0 && !GameCanvas.isBusy) {
                bonusTimer3--;
                bonusScore2++;
                if (GameCanvas.fireHeld) {
                    bonusScore2 += bonusTimer3;
                    bonusFlag = true;
                    bonusTimer3 = 0;
                    bonusStartTime = coinCount;
                }
            }
            // After an unskipped bonus the screen may end 36 steps after bonusStartTime; after a
            // skip, one step later. When busy, a success may end at 41, and a failure ends at
            // exactly 37.
            if ((finished2 && bonusTimer3 == 0 && !GameCanvas.isBusy && !bonusFlag && coinCount >= 36 + bonusStartTime) || (!GameCanvas.isBusy && bonusFlag && finished2 && coinCount > bonusStartTime)
                    || (GameCanvas.isBusy && finished2 && coinCount >= 41) || (!finished2 && coinCount == 37)) {
                exitRequested = true;
            }
            // A press on button 351 starts a one-shot animation placed over that button's area at
            // 0,202, and clears key states so the press is not handled twice.
            if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.kind == 351 && !dragging2 && exitRequested) {
                dragging2 = true;
                backButton = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                backButton.play(11, 1);
                backButton.setPosition(0, 202);
                GameCanvas.playMusic(17);
                GameCanvas.resetKeyStates();
            }
            if (dragging2) {
                backButton.advance(GameCanvas.barSlotsB);
            }
            // Input is acted on only once one of these timing conditions holds.
            if ((finished2 && bonusTimer3 == 0 && ((!GameCanvas.isBusy && !bonusFlag && finished2 && coinCount > 36 + bonusStartTime) || (!GameCanvas.isBusy && bonusFlag && finished2 && coinCount > bonusStartTime))) || ((!finished2 && coinCount > 41) || (GameCanvas.isBusy && finished2 && coinCount > 38))) {
                // When the back animation finishes, the screen restarts. cooldown 20 pauses
                // counting, coinCount goes back to 0, and bonusAwarded blocks any further
                // checking.
                if (dragging2 && backButton != null && backButton.isFinished()) {
                    cooldown = 20;
                    bonusAwarded = true;
                    exitRequested = false;
                    coinCount = 0;
                    dragging2 = false;
                    backButton = null;
                } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.kind != 351 && GameCanvas.currentEvent.kind != 201) {
                    if (!finished2) {
                        levelScores[score]++;
                        bonusAwarded = true;
                        exitRequested = false;
                        paused = true;
                        // On a bonus cell, unless returning to the menu, the failure skips the
                        // pause and resets straight away with finishing set.
                        if (isBonusCell(score) && !GameCanvas.returnToMenu) {
                            finishing = true;
                            resetLevel();
                            paused = false;
                            bonusAwarded = false;
                            GameCanvas.exitRequested = true;
                        }
                    } else {
                        exitRequested = false;
                        resetLevel();
                    }
                    // Raising the request and dropping the event makes the next step rebuild the
                    // buttons and stops this press from acting again.
                    GameCanvas.exitRequested = true;
                    GameCanvas.currentEvent = null;
                }
            }
        }
        if (paused) {
            // Each choice starts its animation only once, since the open or enabled flag blocks a
            // repeat press.
            if (GameCanvas.fireHeld && GameCanvas.currentEvent != null
                    && (GameCanvas.currentEvent.kind == 309 && !GameCanvas.clearDialogOpen || GameCanvas.currentEvent.kind == 354 && !GameCanvas.actionEnabled)) {
                if (GameCanvas.currentEvent.kind == 309) {
                    GameCanvas.clearDialogOpen = true;
                    GameCanvas.clearedSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.clearedSprite.play(40, 1);
                    GameCanvas.clearedSprite.setPosition(136, 127);
                } else if (GameCanvas.currentEvent.kind == 354) {
                    GameCanvas.actionEnabled = true;
                    GameCanvas.actionButton = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.actionButton.play(41, 1);
                    GameCanvas.actionButton.setPosition(251, 127);
                }
                GameCanvas.resetKeyStates();
            }
            if (GameCanvas.clearDialogOpen) {
                GameCanvas.clearedSprite.advance(GameCanvas.barSlotsB);
            }
            if (GameCanvas.actionEnabled) {
                GameCanvas.actionButton.advance(GameCanvas.barSlotsB);
            }
            // The 309 choice finishes by resetting with finishing true and playing music 17.
            if (GameCanvas.clearDialogOpen && GameCanvas.clearedSprite != null && GameCanvas.clearedSprite.isFinished()) {
                finishing = true;
                resetLevel();
                GameCanvas.clearDialogOpen = false;
                GameCanvas.clearedSprite = null;
                GameCanvas.exitRequested = true;
                GameCanvas.playMusic(17);
            }
            // The 354 choice finishes by resetting with finishing false and playing music 18.
            if (GameCanvas.actionEnabled && GameCanvas.actionButton != null && GameCanvas.actionButton.isFinished()) {
                resetLevel();
                GameCanvas.actionEnabled = false;
                GameCanvas.actionButton = null;
                finishing = false;
                GameCanvas.exitRequested = true;
                GameCanvas.playMusic(18);
                return;
            }
        } else if ((releasedKey == 11 || releasedKey == 5 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.kind >= 0 && GameCanvas.currentEvent.kind != 201)) && bonusAwarded && coinCount > 5) {
            if (!finished2) {
                levelScores[score]++;
                // Failures are capped at 3 on this path.
                if (levelScores[score] > 3) {
                    levelScores[score] = 3;
                }
                paused = true;
                if (isBonusCell(score) && !GameCanvas.returnToMenu) {
                    finishing = true;
                    resetLevel();
                    paused = false;
                    GameCanvas.exitRequested = true;
                }
            } else {
                resetLevel();
            }
            GameCanvas.exitRequested = true;
            GameCanvas.currentEvent = null;
        }
    }
}
