/**
 * Runs three touch-driven mini-game stages that share one set of static fields. The first is a
 * slot-taking game against a scripted opponent. The second moves a ball around a 5x5 board while
 * counting its turns. The third draws three paths from their start cells to their end cells on a
 * 7x7 board. Each stage has a reset method that rebuilds its part of the state and an update
 * method that reads GameCanvas's current touch event, and two stages also have a draw method. On
 * every call an update resets its stage once a pending dialog has closed. The slot stage and the
 * path stage switch to sub-level 8 a short time after they are solved.
 */
final class GameWorld implements InputListener {
    private static int currentSubLevel;
    private static boolean active;
    private static boolean subLevelChanged;
    private static Dialog dialog;
    private static boolean inSubLevel;
    /**
     * When this is set and dialog reports closed, the running stage's update resets that stage and
     * clears both this flag and dialog.
     */
    private static boolean resetPending;
    /**
     * The updates set this while requestedStage, moveState or pathLock is not -1, and only the
     * reset methods clear it.
     */
    private static boolean busy;
    private static boolean complete;
    private static boolean popupCanLeave;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int cursorX;
    private static int cursorY;
    private static int cursorFrame;
    private static int animFrame;
    private static int animTimer;
    private static int animDelay;
    private static boolean firstGroup;
    private static boolean stage1Done;
    private static boolean stage1Ready;
    /**
     * Counts update calls after a stage is solved. The slot stage and the path stage both use it,
     * and only resetPathStage sets it back to 0.
     */
    private static int finishDelay;
    private static boolean confirmPressed;
    private static boolean opponentTurn;
    private static boolean opponentPlanned;
    private static int opponentTakes;
    private static int opponentTimer;
    private static int false_index;
    private static int pendingStage;
    private static int nextStage2;
    private static int selectedIndex;
    private static int[] occupiedA;
    private static int[] colMarks;
    private static int requestedStage;
    /**
     * Holds one state per slot: 0 is free, 1 is selected in the current turn and 2 is confirmed.
     */
    private static int[] brickRow;
    private static int confirmedCount;
    private static int write;
    /**
     * Set to 0 when the player ends a turn and to 1 when the opponent hands the turn back.
     */
    private static int subMenuIndex;
    private static int requestedIndex;
    private static int pickCount;
    private static int freeSlots;
    private static int moveState;
    /**
     * Holds 25 cells in row-major order at x + y * 5, and a cell is set to 1 once a move has been
     * pressed from it.
     */
    private static int[] ballTrail;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int lastDirection;
    /**
     * dirDx and dirDy hold the ball's step for each of the eight direction buttons, indexed by the
     * button's row.
     */
    private static int[] dirDx;
    private static int[] dirDy;
    private static int ballX;
    private static int ballY;
    private static int prevBallX;
    private static int prevBallY;
    private static int turnCount;
    private static int pathLock;
    /**
     * Holds the 7x7 board at x + y * 7. A value of 0 is empty, p + 1 is a start or drawn cell of
     * path p, and p + 4 is the end cell of path p.
     */
    private static int[] pipes;
    /**
     * Holds the edge between (x, y) and (x + 1, y) at index x + y * 6, set to path + 1 when drawn
     * and 0 otherwise.
     */
    private static int[] horizontalMarks;
    /**
     * Holds the edge between (x, y) and (x, y + 1) at index x + y * 7, set to path + 1 when drawn
     * and 0 otherwise.
     */
    private static int[] verticalMarks;
    private static int currentPath;
    private static int previousPath;
    /**
     * Holds one flag each for up, left, right and down (indices 0 to 3), set to 1 when that step
     * would leave the board from the current head.
     */
    private static int[] blockedDirs;
    private static int[] pathDx;
    private static int[] pathDy;
    /**
     * Stores x, y pairs, so path p's start cell is at indices 2p and 2p + 1. pathEnds uses the
     * same layout.
     */
    private static int[] pathStarts;
    private static int[] pathEnds;
    private static int headX;
    private static int headY;
    /**
     * Stores the x, y of each path's last head in the same pair layout, or -1 when none is stored.
     */
    private static int[] savedHeads;
    private static int targetX;
    private static int targetY;
    private static int prevHeadX;
    private static int prevHeadY;
    /**
     * Lists, per path, the pad button ids of its moves in the order they were made, and
     * historyLength gives how many entries are valid.
     */
    private static int[][] moveHistory;
    private static int[] historyLength;
    private static int[] pathDone;
    private static boolean pathsSolved;

    /**
     * Clears stage 1's selection indices and both mark arrays, and sets nextStage2 to 240. It also
     * marks the stage as ready and not done.
     */
    private static void resetStage1() {
        selectedIndex = -1;
        false_index = -1;
        pendingStage = -1;
        nextStage2 = 240;
        firstGroup = false;
        stage1Ready = true;
        stage1Done = false;
        busy = false;

        for (int i = 0; i < occupiedA.length; i++) {
            occupiedA[i] = 0;
        }
        for (int i = 0; i < colMarks.length; i++) {
            colMarks[i] = 0;
        }
    }

    /**
     * Returns the slot game to an empty row with the player to move. No slot is selected or
     * confirmed, no opponent plan exists and every index field is -1. finishDelay is left
     * unchanged.
     */
    private static void resetStage2() {
        confirmedCount = 0;
        for (int i = 0; i < brickRow.length; i++) {
            brickRow[i] = 0;
        }
        requestedStage = -1;
        subMenuIndex = -1;
        requestedIndex = -1;
        write = -1;
        confirmPressed = false;
        opponentTurn = false;
        busy = false;
        opponentTimer = 0;
        opponentTakes = 0;
        pickCount = 0;
        opponentPlanned = false;
    }

    /**
     * Runs one step of the slot game. It first handles the player's press and release, then
     * advances the opponent's timed turn, then checks whether the row is full. The player selects
     * up to three slots per turn and commits them with a press and a release on the confirm
     * button.
     */
    private static void updateSlotPicking() {
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 344) {
            if (GameCanvas.pointerPressed && requestedStage == -1 && !opponentTurn) {
                // The screen is mirrored, so x is flipped against 240 before any hit test.
                int localX = 240 - GameCanvas.pressX;
                int localY = GameCanvas.pressY;

                // Java division truncates toward zero, so a touch slightly before an area also
                // yields 0, and the explicit > checks exclude that case. Example: localY 105 and
                // localX 120 give col 45 / 20 = 2 and row 20 / 50 = 0, which selects slot 2.
                int col = (localY - 60) / 20;
                int row = (localX - 100) / 50;
                int colFinish = (localY - 120) / 84;
                int rowFinish = (localX - 180) / 84;

                // Only row 0 holds slots, which means localX from 101 to 149, and no more than
                // three picks are counted per turn.
                if (col >= 0 && row == 0 && localY > 60 && localX > 100 && pickCount < 3) {
                    if (subMenuIndex == -1 || subMenuIndex == row) {
                        // Every pick, including the first of a turn, needs a free slot.
                        if ((requestedIndex == -1 || subMenuIndex != -1) && col < brickRow.length && brickRow[col] == 0) {
                            // A press far along the row can give a col past the last slot, so the
                            // index is checked before it is used.
                            if (col < brickRow.length) {
                                brickRow[col] = 1; // selected
                                subMenuIndex = row;
                                requestedIndex = col;
                                pickCount++;
                            }
                        }
                    }
                }

                // confirm button
                if (colFinish == 0 && rowFinish == 0 && localY > 120 && localX > 180) {
                    // The confirm area covers localY 121 to 203 and localX 181 to 263. Pressing it
                    // after a pick confirms every selected slot at once and adds each one to
                    // confirmedCount.
                    if (subMenuIndex != -1 && requestedIndex != -1) {
                        confirmPressed = true;
                        for (int i = 0; i < brickRow.length; i++) {
                            if (brickRow[i] == 1) {
                                brickRow[i] = 2; // confirmed
                                confirmedCount++;
                            }
                        }
                    }
                }
            }

            // The event is consumed whether or not it hit anything, so each touch is handled only
            // once.
            GameCanvas.currentEvent = null;
        }

        // releasing the confirm button ends the player's turn
        if (GameCanvas.pointerReleased && requestedStage == -1 && !opponentTurn) {
            // Ending the turn needs the release to land in the same confirm area while
            // confirmPressed is still set from the press. The slots themselves were already
            // confirmed on the press.
            int localX = 240 - GameCanvas.releaseX;
            int localY = GameCanvas.releaseY;
            int colFinish = (localY - 120) / 84;
            int rowFinish = (localX - 180) / 84;
            if (colFinish == 0 && rowFinish == 0 && localY > 120 && localX > 180
                    && subMenuIndex != -1 && requestedIndex != -1 && confirmPressed) {
                requestedIndex = -1;
                write = 0;
                // If the player's picks filled the row, the opponent gets no turn and the finish
                // check below takes over.
                if (!allSlotsFilled()) {
                    opponentTurn = true;
                }
                opponentTimer = 0;
                pickCount = 0;
                confirmPressed = false;
            }
        }

        if (requestedStage != -1) {
            busy = true;
        }

        // dialog closed => reset stage
        if (resetPending && dialog != null && dialog.isClosed()) {
            // Closing the pending dialog restarts the slot game from an empty row.
            resetStage2();
            resetPending = false;
            dialog = null;
            GameCanvas.currentEvent = null;
        }

        // opponent's turn
        if (opponentTurn) {
            // The timer advances once per update. The opponent selects its slots at tick 10,
            // confirms them at tick 20 and hands the turn back at tick 22.
            opponentTimer++;

            if (!opponentPlanned) {
                // how many slots the opponent takes, from the free slots left
                freeSlots = brickRow.length - confirmedCount;
                if (freeSlots >= 9 && brickRow[2] == 0) {
                    opponentTakes = freeSlots - 9 + 1;
                } else if (freeSlots >= 5 && brickRow[6] == 0) {
                    opponentTakes = freeSlots - 5 + 1;
                    if (opponentTakes > 3) {
                        opponentTakes = 1;
                    }
                } else if (freeSlots >= 1 && brickRow[10] == 0) {
                    opponentTakes = freeSlots - 1 + 1;
                    if (opponentTakes > 3) {
                        opponentTakes = 1;
                    }
                }
                opponentPlanned = true;
            }

            if (opponentTimer == 10) {
                // Selects slots from the left. m counts the occupied slots skipped so far, and i--
                // repeats the same pick one index further on. Example: for the row 2, 2, 0, 0 with
                // 2 takes, index 0 and then index 1 are skipped (m becomes 2), and then indices 2
                // and 3 are marked.
                int m = 0;
                for (int i = 0; i < opponentTakes; i++) {
                    if (brickRow[m + i] != 0) {
                        m++;
                        i--;
                    } else {
                        if (brickRow[m + i] == 0) {
                            brickRow[m + i] = 1;
                        }
                    }
                }
            }
            if (opponentTimer == 20) {
                // Runs the same scan over selected slots. The player's picks were confirmed on the
                // press, so the only slots still at 1 are the opponent's.
                int m = 0;
                for (int i = 0; i < opponentTakes; i++) {
                    if (brickRow[m + i] != 1) {
                        m++;
                        i--;
                    } else {
                        if (brickRow[m + i] == 1) {
                            brickRow[m + i] = 2;
                        }
                    }
                }
                // Setting this shows the confirm button pressed and holds back the finish check
                // until the hand-back clears it.
                confirmPressed = true;
                confirmedCount += opponentTakes;
            } else if (opponentTimer == 22) {
                // back to the player
                subMenuIndex = -1;
                // Clearing subMenuIndex and confirmPressed lets the player's next press start a
                // fresh pick.
                write = 1;
                opponentTurn = false;
                opponentPlanned = false;
                opponentTakes = 0;
                confirmPressed = false;
            }
        }

        // These conditions keep the finish from firing in the middle of a turn. On the 21st
        // qualifying update, play moves to sub-level 8 and the whole screen is redrawn.
        if (allSlotsFilled() && !opponentTurn && !confirmPressed) {
            finishDelay++;
            if (finishDelay > 20) {
                currentSubLevel = 8;
                inSubLevel = true;
                subLevelChanged = true;
                complete = false;
                popupCanLeave = false;
                GameCanvas.currentEvent = null;
                GameCanvas.repaintAll = true;
            }
        }
    }

    /**
     * Returns true only when every slot is confirmed, and an empty row counts as filled.
     */
    private static boolean allSlotsFilled() {
        boolean all = true;
        for (int i = 0; i < brickRow.length; i++) {
            if (brickRow[i] != 2) {
                all = false;
                break;
            }
        }
        return all;
    }

    /**
     * Draws each slot with sprite 98 at 20-pixel steps, using the slot's state as the frame. It
     * then draws the frame rectangle and the confirm button, which is overdrawn with frame 7 while
     * pressed.
     */
    private static void drawSlots2() {
        // mixIdx is not reset for each slot, so a state outside 0 to 2 would reuse the previous
        // slot's frame.
        int mixIdx = 0;
        for (int i = 0; i < brickRow.length; i++) {
            if (brickRow[i] == 2) {
                mixIdx = 2;
            }
            if (brickRow[i] == 0) {
                mixIdx = 0;
            }
            if (brickRow[i] == 1) {
                mixIdx = 1;
            }
            GameCanvas.sprites[98].drawFrame(GameCanvas.screenGraphics, mixIdx, 70 + (i * 20), 125, 0);
        }
        GameCanvas.drawRectMirrored(60, 25, 220, 180);
        GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 6, 120, 160, 0);
        if (confirmPressed) {
            GameCanvas.sprites[76].drawFrame(GameCanvas.screenGraphics, 7, 120, 160, 0);
        }
    }

    /**
     * Puts the ball back on cell (1, 1) with no trail, no counted turns and no last direction, and
     * reopens input by setting moveState to -1.
     */
    private static void resetStage3() {
        moveState = -1;
        lastDirection = -1;

        ballX = 1;
        ballY = 1;

        prevBallX = -1;
        prevBallY = -1;

        turnCount = 0;
        busy = false;

        for (int i = 0; i < ballTrail.length; i++) {
            ballTrail[i] = 0;
        }
    }

    /**
     * Moves the ball one cell on the 5x5 board for each press of one of eight direction buttons.
     * It marks the cell being left and counts every change between direction pairs.
     */
    private static void updateTrailMove() {
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 344) {
            // A moveState of -1 means input is open. A press sets it to 1, so further presses are
            // ignored until it is cleared.
            if (GameCanvas.pointerPressed && moveState == -1) {
                int localX = 240 - GameCanvas.pressX;
                int localY = GameCanvas.pressY;

                // Because of the mirrored axes, buttonX and buttonWidth are measured along localY,
                // and buttonY and buttonHeight along localX. row picks one of the eight stacked
                // buttons.
                int col = (localY - buttonX) / buttonWidth;
                int row = (localX - buttonY) / buttonHeight;

                if (col == 0 && row < 8 && localY > buttonX && localX > buttonY) {
                    prevBallX = ballX;
                    prevBallY = ballY;
                    // The mark is written before the bounds check, so a refused move still marks
                    // the current cell.
                    ballTrail[prevBallX + prevBallY * 5] = 1;
                    // The move is taken only if the ball stays within columns and rows 0 to 4.
                    if (ballX + dirDx[row] >= 0 && ballX + dirDx[row] < 5 && ballY + dirDy[row] >= 0 && ballY + dirDy[row] < 5) {
                        if (lastDirection != -1) {
                            // directions come in pairs (0/1, 2/3, ...); leaving the pair counts as a turn
                            if (lastDirection % 2 == 0) {
                                if (row != lastDirection && row != lastDirection + 1) {
                                    turnCount++;
                                }
                            } else if (lastDirection % 2 == 1) {
                                if (row != lastDirection && row != lastDirection - 1) {
                                    turnCount++;
                                }
                            }
                        }
                        ballX += dirDx[row];
                        ballY += dirDy[row];
                        lastDirection = row;
                    }
                    // This is set even when the move was refused, so every press locks input until
                    // it is cleared.
                    moveState = 1;
                }
            } else if (GameCanvas.pointerReleased && moveState != -1) {
                // A release over a direction button clears moveState so the next press can move.
                // This branch runs only while moveState is not -1, and it reads the press
                // position.
                int localX = 240 - GameCanvas.pressX;
                int localY = GameCanvas.pressY;

                int col = (localY - buttonX) / buttonWidth;
                int row = (localX - buttonY) / buttonHeight;

                if (col == 0 && row < 8 && localY > buttonX && localX > buttonY) {
                    moveState = -1;
                }
            }
        }

        if (moveState != -1) {
            busy = true;
        }

        // Closing the pending dialog restarts the board with the ball back on (1, 1).
        if (resetPending && dialog != null && dialog.isClosed()) {
            resetStage3();
            resetPending = false;
            dialog = null;
            GameCanvas.currentEvent = null;
        }
    }

    /**
     * Draws the 5x5 board as circles 60 pixels apart starting at (240, 160), then the ball over
     * its cell. Below that it draws the eight numbered direction buttons in a column at x 140,
     * followed by the turn count.
     */
    private static void drawTrail() {
        // tiles
        for (int q = 0; q < 25; q++) {
            // The color depends on two things: whether the cell is marked, and whether it lies in
            // the inner 3x3 (column and row 1 to 3) or on the border. Example: q 7 is column 2,
            // row 1, so it is inner, while q 5 is column 0, so it is on the border.
            if (ballTrail[q] == 1) {
                if (((q % 5) > 0 && (q % 5) < 4) && ((q / 5) > 0 && (q / 5) < 4)) {
                    GameCanvas.setColor(255);
                } else {
                    GameCanvas.setColor(16711680);
                }
            } else {
                if (((q % 5) > 0 && (q % 5) < 4) && ((q / 5) > 0 && (q / 5) < 4)) {
                    GameCanvas.setColor(0);
                } else {
                    GameCanvas.setColor(16777215);
                }
            }
            GameCanvas.fillArcMirrored(240 + 60 * (q % 5), 160 + 60 * (q / 5), 30, 30, 0, 360);
        }

        // ball
        if (ballX >= 0 && ballX < 5 && ballY >= 0 && ballY < 5) {
            GameCanvas.setColor(16776960);
            GameCanvas.fillArcMirrored(240 + 60 * ballX, 160 + 60 * ballY, 30, 30, 0, 360);
        }

        // direction buttons
        for (int q = 0; q < 8; q++) {
            GameCanvas.setColor(15728640);
            GameCanvas.fillArcMirrored(140, 160 + q * 30, 30, 30, 0, 360);
            GameCanvas.setColor(16777215);
            GameCanvas.drawText("" + q, 150, 170 + q * 30, 20);
        }

        GameCanvas.sprites[121].drawString(GameCanvas.screenGraphics, "TURNTIMES: " + turnCount, 160, 450, 0);
    }

    /**
     * Empties the board and both mark arrays, then writes each path's start and end code onto its
     * cells. It clears the saved heads, the history and the done flags, and selects path 0 with
     * its head on that path's start cell.
     */
    private static void resetPathStage() {
        pathLock = -1;
        lastDirection = 0;
        currentPath = 0;
        previousPath = 0;
        headX = pathStarts[currentPath << 1];
        headY = pathStarts[(currentPath << 1) + 1];
        prevHeadX = -1;
        prevHeadY = -1;
        finishDelay = 0;
        pathsSolved = false;
        busy = false;

        // Each mark array holds 42 edges: 6 per row over 7 rows for horizontal marks, and 7 per
        // row over 6 rows for vertical marks.
        for (int i = 0; i < pipes.length; i++) {
            pipes[i] = 0;
            if (i < 42) {
                horizontalMarks[i] = 0;
                verticalMarks[i] = 0;
            }
        }

        for (int i = 0; i < 4; i++) {
            blockedDirs[i] = 0;
        }

        // start cells hold path + 1, end cells path + 4
        for (int i = 0; i < pathStarts.length / 2; i++) {
            // Example: path 1's start cell holds 2 and its end cell holds 5. With three paths, the
            // start codes 1 to 3 and the end codes 4 to 6 never overlap.
            pipes[pathStarts[i << 1] + pathStarts[(i << 1) + 1] * 7] = i + 1;
            pipes[pathEnds[i << 1] + pathEnds[(i << 1) + 1] * 7] = i + 4;
        }

        for (int i = 0; i < savedHeads.length; i++) {
            savedHeads[i] = -1;
        }

        for (int i = 0; i < 3; i++) {
            historyLength[i] = 0;
            pathDone[i] = 0;
            for (int j = 0; j < moveHistory.length; j++) {
                moveHistory[i][j] = 0;
            }
        }
    }

    /**
     * Runs one step of the path puzzle. It recomputes which steps would leave the board, then
     * applies a pad release that extends or undoes the current path, or a board tap that switches
     * paths. Finally it checks whether the puzzle is complete.
     */
    private static void updatePathStage() {
        // block the directions that would leave the 7x7 board
        if (headX == 0) {
            if (headY == 0) {
                blockedDirs[0] = 1;
                blockedDirs[1] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 0 && i != 1) {
                        blockedDirs[i] = 0;
                    }
                }
            } else if (headY == 6) {
                blockedDirs[1] = 1;
                blockedDirs[3] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 1 && i != 3) {
                        blockedDirs[i] = 0;
                    }
                }
            } else {
                blockedDirs[1] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 1) {
                        blockedDirs[i] = 0;
                    }
                }
            }
        } else if (headX == 6) {
            if (headY == 0) {
                blockedDirs[0] = 1;
                blockedDirs[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 0 && i != 2) {
                        blockedDirs[i] = 0;
                    }
                }
            } else if (headY == 6) {
                blockedDirs[3] = 1;
                blockedDirs[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 2 && i != 3) {
                        blockedDirs[i] = 0;
                    }
                }
            } else {
                blockedDirs[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 2) {
                        blockedDirs[i] = 0;
                    }
                }
            }
        } else {
            if (headY == 0) {
                blockedDirs[0] = 1;
                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 0) {
                        blockedDirs[i] = 0;
                    }
                }
            } else if (headY == 6) {
                blockedDirs[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1 && i != 3) {
                        blockedDirs[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (blockedDirs[i] == 1) {
                        blockedDirs[i] = 0;
                    }
                }
            }
        }

        // The stage acts on the release of a touch rather than the press, and only while pathLock
        // is -1.
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 344 && GameCanvas.pointerReleased && pathLock == -1) {
            int localX = 240 - GameCanvas.releaseX;
            int localY = GameCanvas.releaseY;
            // The 3x3 pad starts beyond localY 275 with 35-pixel cells, and the 7x7 board starts
            // beyond localY 80 with 21-pixel cells. Their localY ranges do not meet, so one touch
            // reaches at most one of them.
            int padCol = (localY - 275) / 35;
            int padRow = (localX - 40 - 23) / 35;
            int gridCol = (localY - 80) / 21;
            int gridRow = (localX - 40 - 10) / 21;
            // Pad cells are numbered row by row, so the middle cell of the top row is 1 and the
            // middle cell of the bottom row is 7.
            int buttonId = padCol + padRow * 3;

            // direction pad: the odd buttons 1, 3, 5, 7 are up, left, right, down
            if (padCol < 3 && padRow < 3 && localY > 275 && localX > 40 + 23
                    && (buttonId % 2) == 1 && blockedDirs[(buttonId + 1 >> 1) - 1] == 0) {
                // In (buttonId + 1 >> 1) - 1, + binds tighter than >>, which maps buttons 1, 3, 5
                // and 7 to directions 0, 1, 2 and 3. Example: button 5 gives 6 >> 1 = 3, and
                // subtracting 1 gives 2. A press in a blocked direction is ignored.
                prevHeadX = headX;
                prevHeadY = headY;

                // Once a path's head sits on its end cell, that path takes no more moves.
                if (headX != pathEnds[currentPath << 1] || headY != pathEnds[(currentPath << 1) + 1]) {
                    headX += pathDx[(buttonId + 1 >> 1) - 1];
                    headY += pathDy[(buttonId + 1 >> 1) - 1];
                    targetX = headX;
                    targetY = headY;

                    // The head is moved first and then tested. Any cell holding something other
                    // than 0 or this path's own end code counts as occupied, including this path's
                    // start and drawn cells and every cell of the other paths.
                    if (pipes[targetX + targetY * 7] != 0 && pipes[targetX + targetY * 7] != currentPath + 4) {
                        // an occupied cell may only be entered to undo the last move (opposite buttons sum to 8)
                        if (historyLength[currentPath] == 0
                                || moveHistory[currentPath][historyLength[currentPath] - 1] + buttonId != 8) {
                            // A refused move puts the head back and returns, which skips the tap,
                            // completion and dialog checks for this update.
                            headX = prevHeadX;
                            headY = prevHeadY;
                            return;
                        }
                        // Undo applies because the target is the previous cell. The edge just
                        // walked and the cell being left are cleared, and the last history entry
                        // is dropped. Edges are indexed by their upper or left cell, so an undo
                        // moving up uses prevHeadY - 1 and one moving left uses prevHeadX - 1.
                        if (buttonId != 3 && buttonId != 5) {
                            verticalMarks[prevHeadX + (buttonId == 1 ? prevHeadY - 1 : prevHeadY) * 7] = 0;
                        } else {
                            horizontalMarks[(buttonId == 3 ? prevHeadX - 1 : prevHeadX) + prevHeadY * 6] = 0;
                        }
                        pipes[prevHeadX + prevHeadY * 7] = 0;
                        historyLength[currentPath]--;
                        moveHistory[currentPath][historyLength[currentPath]] = 0;
                        // Selecting another path later overwrites this pair with the current head.
                        savedHeads[currentPath << 1] = -1;
                        savedHeads[(currentPath << 1) + 1] = -1;
                    } else {
                        // Extending marks the edge between the old and new cell, using the upper
                        // or left cell as the index. A move up (1) uses the new headY, and a move
                        // down uses headY - 1.
                        if (buttonId != 3 && buttonId != 5) {
                            verticalMarks[headX + (buttonId == 1 ? headY : headY - 1) * 7] = currentPath + 1;
                        } else {
                            horizontalMarks[(buttonId == 3 ? headX : headX - 1) + headY * 6] = currentPath + 1;
                        }
                        // Entering this path's own end cell replaces its end code with path + 1.
                        pipes[headX + headY * 7] = currentPath + 1;
                        moveHistory[currentPath][historyLength[currentPath]] = buttonId;
                        historyLength[currentPath]++;
                        savedHeads[currentPath << 1] = headX;
                        savedHeads[(currentPath << 1) + 1] = headY;
                    }
                }
            }

            // tapping a start cell on the board selects that path
            if (gridCol < 7 && gridRow < 7 && localY > 80 && localX > 40) {
                previousPath = currentPath;
                int row = gridRow;
                int col = gridCol;
                int found = -1;
                // Only a path's start cell selects that path. When no start cell is found,
                // currentPath is restored and the method returns, skipping the completion checks
                // for this update.
                for (int k = 0; k < 3; k++) {
                    if (pathStarts[k << 1] == col && pathStarts[(k << 1) + 1] == row) {
                        found = k;
                        break;
                    }
                }

                currentPath = found;
                if (found == -1) {
                    currentPath = previousPath;
                    return;
                }

                // Switching stores the head of the path being left and resumes the chosen path at
                // its saved head, or at its start if it has none. Tapping the current path's own
                // start changes nothing.
                if (previousPath != currentPath) {
                    savedHeads[previousPath << 1] = headX;
                    savedHeads[(previousPath << 1) + 1] = headY;

                    if (savedHeads[currentPath << 1] != -1 && savedHeads[(currentPath << 1) + 1] != -1) {
                        headX = savedHeads[currentPath << 1];
                        headY = savedHeads[(currentPath << 1) + 1];
                    } else {
                        headX = pathStarts[currentPath << 1];
                        headY = pathStarts[(currentPath << 1) + 1];
                    }
                }
            }
        }

        // pathDone is set only here and cleared only by the reset, so a finished path stays done.
        if (headX == pathEnds[currentPath << 1] && headY == pathEnds[(currentPath << 1) + 1]) {
            pathDone[currentPath] = 1;
        }

        if (pathLock != -1) {
            busy = true;
        }

        // dialog closed -> reset
        if (resetPending && dialog != null && dialog.isClosed()) {
            // Closing the pending dialog rebuilds the board with every path undrawn.
            resetPathStage();
            resetPending = false;
            dialog = null;
            GameCanvas.currentEvent = null;
        }

        if (pathDone[0] == 1 && pathDone[1] == 1 && pathDone[2] == 1
                && (isFirstGroupOwned() || isSecondGroupOwned())) {
            // Once all three paths are done and one of the group checks passes, play moves to
            // sub-level 8 on the 26th qualifying update.
            finishDelay++;
            if (finishDelay > 25) {
                currentSubLevel = 8;
                inSubLevel = true;
                subLevelChanged = true;
                complete = false;
                popupCanLeave = false;
                GameCanvas.currentEvent = null;
                GameCanvas.repaintAll = true;
            }
        }
    }
}
