/**
 * Runs four small puzzle games on one set of private static fields. The games are a
 * take-one-to-three slot game against a scripted opponent, a 5x5 grid walk steered by eight
 * direction buttons that counts turns, a 7x7 board where three coloured paths are drawn from start
 * to goal cells, and a 3x3 board where tiles jump a knight's move into empty cells. Each game has
 * an update method that reads GameCanvas input once per frame and a draw method that paints from
 * the same fields, and resetLevel and resetMatch put the line and swap games into their starting
 * layout. Every game quits on key 17 or an action on the event-304 focus, which switches
 * GameCanvas to state 1 with 64. A win in the slot or line game counts frames in idleCounter, then
 * sets state to 8, raises the finished flags and requests exit.
 */
final class Score implements FrameSink
{
    /**
     * Set to 8, together with gameOver2 and finished, when the slot or line game is won.
     */
    private static int state;

    private static boolean finished;
    private static Animation panel;

    private static Animation dialog2;

    private static boolean gameOver2;
    /**
     * Cleared whenever a game is quit with key 17 or the event-304 action.
     */
    private static boolean active;
    /**
     * Raised when input changed the slot, walk or swap game this frame; updatePieces clears it on
     * every call and raises it only when its mode toggles.
     */
    private static boolean dirty;


    private static boolean flagA;
    private static boolean bonusActive2;

    private static int hintCount;
    private static int cursorFrames;

    private static int clearedLevels;


    private static int dragSteps;
    private static int menuChoice;
    private static int bobDirection;
    private static int baseY;

    private static int pattern;

    private static int cellCount;
    private static int colCountX;
    /**
     * Frames counted after a win is detected: the slot game finishes once it passes 20, the line
     * game once it passes 25. Only resetLevel resets it.
     */
    private static int idleCounter;
    /**
     * True from frame 20 to frame 22 of the opponent's turn, while drawSlots2 overlays frame 7 of
     * sprite 75.
     */
    private static boolean hasBonus;
    /**
     * True during the opponent's turn in the slot game: the player can neither move the cursor nor
     * select, and the cursor is not drawn.
     */
    private static boolean hideCursor;
    /**
     * In the slot game, true once the opponent has chosen moveCount for the current turn, so that
     * choice is made only on the turn's first frame.
     */
    private static boolean dragging;
    /**
     * How many slots the opponent takes this turn; 0 outside its turn.
     */
    private static int moveCount;
    /**
     * Frame counter of the opponent's turn: slots are marked at 10, removed at 20 and the turn
     * ends at 22.
     */
    private static int pairCount;

    /**
     * Cursor index into flags; it wraps at both ends.
     */
    private static int count;
    // slot states: 0 = free, 1 = selected, 2 = removed
    private static int[] flags;
    /**
     * Number of removed slots, so flags.length - lineMark is the number still free.
     */
    private static int lineMark;

    /**
     * 0 after the player commits a move, 1 after the opponent's turn ends.
     */
    private static int lastIndex;

    /**
     * Slots the player has marked but not yet committed; at most three.
     */
    private static int selectedCount;

    private static int freeSlots;

    /**
     * -1 while the direction buttons are armed for one step; any other value means the step was
     * taken and marks the frame dirty.
     */
    private static int dragState2;
    /**
     * Visited flags of the 5x5 walk grid, indexed col + row * 5; 1 means visited.
     */
    private static int[] cellMarks;

    /**
     * Top-left pixel of the column of eight direction buttons; cellWidth and cellHeight give one
     * button's size and must not be zero.
     */
    private static int gridX2;
    private static int gridY2;
    private static int cellWidth;
    private static int cellHeight;

    /**
     * Index of the last direction taken in the walk; while it is -1, no turn is counted.
     */
    private static int lastDir;

    /**
     * Column and row steps of the eight walk directions, indexed by button row 0..7.
     */
    private static int[] dirDx;

    private static int[] dirDy;


    /**
     * Current walk cell on the 5x5 grid.
     */
    private static int curCol;
    private static int curRow;
    private static int spinPosX;
    private static int spinPosY;
    /**
     * Number of turns taken in the walk, shown as TURNTIMES.
     */
    private static int spinStep;
    /**
     * Set to -1 by resetLevel; updatePieces accepts moves and mode changes only while it is -1.
     */
    private static int selectedPiece;


    /**
     * 7x7 line board indexed x + y * 7: 0 is empty, 1..3 is the start or a path cell of that
     * piece, and 4..6 is a goal not yet reached.
     */
    private static int[] occupancy;
    /**
     * Horizontal edges, indexed x + y * 6 for the edge from column x to x + 1; the value is the
     * number of the piece that drew it.
     */
    private static int[] horizSlots;
    /**
     * Vertical edges, indexed x + y * 7 for the edge from row y to y + 1, holding the piece number
     * as horizSlots does.
     */
    private static int[] vertSlots;
    /**
     * Piece being drawn or chosen, 0..2.
     */
    private static int pieceIndex;
    private static int prevPiece;

    /**
     * Blocked flags for the four direction codes t1 = 1, 3, 5, 7 at index 0..3; 1 means that step
     * would leave the board.
     */
    private static int[] usedPieces;
    /**
     * x and y change of each direction code, indexed as usedPieces.
     */
    private static int[] stepDx;
    private static int[] stepDy;
    /**
     * x, y pairs of each piece's start cell; goalPos holds the goal cells the same way.
     */
    private static int[] startPos;
    private static int[] goalPos;
    /**
     * x, y pairs of each piece's path end, -1 when none is stored; switching pieces writes the
     * cursor here.
     */
    private static int[] pieceEnd;
    private static int curX;
    private static int curY;
    private static int checkX;
    private static int checkY;
    /**
     * Cursor before the last step, used to undo or refuse it.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Rows 0..2 and rows 3..5 list the board cells each piece must cover in the two accepted
     * layouts.
     */
    private static int [][] groupCells;
    /**
     * Per piece, the direction code of each step taken, in order; pieceLength counts them.
     */
    private static int [][] placedCells;
    private static int [] pieceLength;
    /**
     * 1 once that piece's cursor has reached its goal; only resetLevel clears it.
     */
    private static int [] pieceDone;
    private static boolean finishedPuzzle;
    /**
     * True in drawing mode, where direction inputs extend the active path; false in choosing mode,
     * where they cycle the active piece.
     */
    private static boolean rotateToggle;

    /**
     * Cursor on the 3x3 swap board; tileGrid is indexed [col][row], and 0 is an empty cell.
     */
    private static int cursorCol2;
    private static int cursorRow2;
    private static int selCol;
    private static int selRow;
    /**
     * col + row * 3 of the picked tile, -1 when none; selectionB holds the same for the chosen
     * target.
     */
    private static int selIndex;
    /**
     * Swaps made since resetMatch, held at 16.
     */
    private static int moveCount3;
    private static int targetCol;
    private static int targetRow;
    private static int selectionB;
    private static int lastPage;
    private static int flashCounter;
    /**
     * Raised when a swap is refused past the limit; cleared after flashCounter runs past 20.
     */
    private static boolean hasBonus2;
    private static int [][] tileGrid;
    /**
     * Animation placed on the picked tile and ticked while selIndex is set.
     */
    private static Animation panelA;

    /**
     * Animation on the target cell; the swap waits until it reports isDone.
     */
    private static Animation panelB;

    /**
     * Runs one frame of the slot game: player selection and commit, the opponent's timed turn, and
     * the finish check.
     */
    private static void updateMenu() {
        int key = GameCanvas.findFirstKeyPressed();

        // Keys 11 and 5 toggle the slot under the cursor between free and selected. The whole
        // check is skipped during the opponent's turn and once three slots are selected, and
        // removed slots ignore it.
        if ((key == 11 || key == 5) && !hideCursor && selectedCount < 3) {
            if (flags[count] == 1) {
                flags[count] = 0;
                selectedCount--;
                return;
            } else if (flags[count] == 2) {
                return;
            }
            flags[count] = 1;
            selectedCount++;
            dirty = true;
        }
        // Quit: key 17 or an action on the focused event-304 item leaves through GameCanvas state
        // 1 with 64.
        if (key == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.eventCode == 304)) {
            basicFills();
            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }
        // Key 7 commits the selection: every selected slot becomes removed and counts in lineMark,
        // and unless that cleared the board, the opponent's turn starts.
        if (key == 7) {
            if (selectedCount > 0) {
                for (int counter = 0; counter < flags.length; counter++) {
                    if (flags[counter] == 1) {
                        flags[counter] = 2;
                        lineMark++;
                    }
                }
                lastIndex = 0;
                if (!allCleared()) {
                    hideCursor = true;
                }
                pairCount = 0;
                selectedCount = 0;
                hasBonus = false;
            }
        }
        // The cursor wraps: with twelve slots, moving left from 0 gives (0 - 1 + 12) % 12 = 11.
        if (!hideCursor) {
            if (GameCanvas.wasSelectPressed()) {
                count = (count - 1 + flags.length) % flags.length;
            }

            if (GameCanvas.wasConfirmPressed()) {
                count = (count + 1 + flags.length) % flags.length;
            }
        }

        // opponent's turn: pick how many slots to take, mark them, then remove them
        if (hideCursor) {
            pairCount++;
            // On the turn's first frame the opponent sets moveCount to freeSlots minus 8, 4 or 0,
            // aiming to leave that many free. For example, 7 free with slot 2 taken and slot 6
            // free gives 7 - 5 + 1 = 3, leaving 4. The second and third branches take one slot
            // when the aim needs more than three, and if no branch matches, moveCount keeps its
            // value.
            if (!dragging) {
                freeSlots = flags.length - lineMark;

                if (freeSlots >= 9 && flags[2] == 0) {
                    moveCount = freeSlots - 9 + 1;
                } else if (freeSlots >= 5 && flags[6] == 0) {
                    moveCount = freeSlots - 5 + 1;
                    if (moveCount > 3) {
                        moveCount = 1;
                    }
                } else if (freeSlots >= 1 && flags[10] == 0) {
                    moveCount = freeSlots - 1 + 1;
                    if (moveCount > 3) {
                        moveCount = 1;
                    }
                }
                dragging = true;
            }
            if (pairCount == 10) {
                // At frame 10 the first moveCount free slots from index 0 are selected; offset
                // skips taken slots by retrying the same counter, so at least moveCount free slots
                // are required.
                int offset = 0;
                for (int counter = 0; counter < moveCount; counter++) {
                    if (flags[offset + counter] != 0) {
                        offset++;
                        counter--;
                        continue;
                    }
                    if (flags[offset + counter] == 0) {
                        flags[offset + counter] = 1;
                    }
                }
            }
            if (pairCount == 20) {
                // At frame 20 the selected slots, again found from index 0, become removed and are
                // added to lineMark.
                int offset = 0;
                for (int counter = 0; counter < moveCount; counter++) {
                    if (flags[offset + counter] != 1) {
                        offset++;
                        counter--;
                        continue;
                    }
                    if (flags[offset + counter] == 1) {
                        flags[offset + counter] = 2;
                    }
                }
                hasBonus = true;
                lineMark = lineMark + moveCount;
            } else if (pairCount == 22) {
                // Frame 22 hands the turn back and clears the per-turn state.
                lastIndex = 1;
                hideCursor = false;
                dragging = false;
                moveCount = 0;
                hasBonus = false;
            }
        }
        // Once every slot is removed and the player has control, whichever side cleared the board,
        // idleCounter delays the finish by 21 frames before the game reports its end and requests
        // exit.
        if (allCleared()&& !hideCursor) {
            if (++idleCounter > 20) {
                state = 8;
                gameOver2 = true;
                finished = true;
                flagA = false;
                bonusActive2 = false;
                GameCanvas.focus = null;
                GameCanvas.exitRequested = true;
            }
        }
    }

    /**
     * True only when every slot is removed; an empty flags array also gives true.
     */
    private static boolean allCleared() {
        boolean allCleared = true;
        for (int counter = 0; counter < flags.length; counter++) {
            if (flags[counter] != 2) {
                allCleared = false;
                break;
            }
        }
        return allCleared;
    }

    /**
     * Draws each slot with the sprite frame equal to its state 0, 1 or 2, then the cursor over the
     * current slot while the player has control, then the panel and the opponent's removal
     * overlay.
     */
    private static void drawSlots2() {

        int tileType = 0;

        for (int counter = 0; counter < flags.length; counter++) {

            if (flags[counter] == 2) {
                tileType = 2;
            }

            if (flags[counter] == 0) {
                tileType = 0;
            }

            if (flags[counter] == 1) {
                tileType = 1;
            }
            // Slots are 20 pixels apart from x = -12, so slot 5 is drawn at 5 * 20 - 12 = 88.
            GameCanvas.sprites[97].drawFrame(GameCanvas.graphics, tileType, (counter * 20) - 12, 90, 0);

            if (counter == count && !hideCursor) {
                GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 21, (counter * 20) - 12, 90, 0);
            }

        }

        GameCanvas.drawPanel(-22, 60, 220, 120);
        GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 6, 66, 130, 0);
        if (hasBonus) {
            GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 7, 66, 130, 0);
        }
    }

    /**
     * Moves the 5x5 walk one step per armed press on the column of eight direction buttons,
     * marking the cell left behind and counting turns.
     */
    private static void handleDrag2() {
        if (GameCanvas.focus != null && GameCanvas.focus.eventCode == 344) {

            // A drag steps only when armed; the step sets dragState2 to 1, so each further step
            // needs a new action press on a button to re-arm.
            if (GameCanvas.dragging && dragState2 == -1) {

                int pixelx = GameCanvas.pressStartX;
                int pixely = GameCanvas.pressStartY;

                // Division rounds toward zero, so a press just left of or above gridX2, gridY2
                // also yields 0; the pixel checks below exclude those presses.
                int gridXt = (pixelx - gridX2) / cellWidth;
                int gridYt = (pixely - gridY2) / cellHeight;
                if (gridXt == 0 && gridYt < 8 && pixelx > gridX2 && pixely > gridY2) {
                    spinPosX = curCol;
                    spinPosY = curRow;
                    // The cell being left is marked visited even when the chosen step would leave
                    // the grid.
                    cellMarks[spinPosX + spinPosY * 5] = 1;
                    if ((curCol + dirDx[gridYt] >= 0 && curCol + dirDx[gridYt] < 5) && (curRow + dirDy[gridYt] >= 0 && curRow + dirDy[gridYt] < 5)) {
                        // count a turn whenever the new direction leaves the previous direction pair
                        if (lastDir != -1) {
                            // For example, after lastDir 2, direction 3 stays in the pair while 4
                            // adds one to spinStep; a step off the grid changes nothing but
                            // cellMarks.
                            if (lastDir % 2 == 0) {
                                if (((gridYt) != lastDir) && (gridYt) != lastDir + 1) {
                                    spinStep++;
                                }
                            } else if (lastDir % 2 == 1) {
                                if (((gridYt) != lastDir) && (gridYt) != lastDir - 1) {
                                    spinStep++;
                                }
                            }
                        }
                        curCol = curCol + dirDx[gridYt];
                        curRow = curRow + dirDy[gridYt];
                        lastDir = gridYt;
                    }
                    dragState2 = 1;
                }
            } else if (GameCanvas.actionPressed && count != -1) {


                int pixelx = GameCanvas.pressStartX;
                int pixely = GameCanvas.pressStartY;

                int gridXt = (pixelx - gridX2) / cellWidth;
                int gridYt = (pixely - gridY2) / cellHeight;
                // Re-arm: an action press on a direction button while count is not -1 sets
                // dragState2 back to -1 for the next drag.
                if (gridXt == 0 && gridYt < 8 && pixelx > gridX2 && pixely > gridY2) {
                    dragState2 = -1;
                }

            }
        }
        if (dragState2 != -1) {
            dirty = true;
        }
    }

    /**
     * Draws the walk as 30-pixel circles 60 apart from (240, 160): inner 3x3 cells are black, or
     * blue once visited, and the outer ring is white, or red once visited. For example, i = 12 is
     * column 2, row 2, an inner cell at (360, 280).
     */
    private static void drawPuzzle() {
        for (int i = 0; i < 25; i++) {

            if (cellMarks[i] != 1) {
                if (i % 5 > 0 && i % 5 < 4 && i / 5 > 0 && i / 5 < 4) {
                    GameCanvas.setDrawColor(0x000000);
                } else {
                    GameCanvas.setDrawColor(0xffffff);
                }
            } else {
                if (i % 5 > 0 && i % 5 < 4 && i / 5 > 0 && i / 5 < 4) {
                    GameCanvas.setDrawColor(0x0000ff);
                } else {
                    GameCanvas.setDrawColor(0xff0000);
                }
            }

            GameCanvas.drawArc(240 + (i % 5 * 60), 160 + (i / 5 * 60), 30, 30, 0, 360);



        }
        // The current cell is drawn again in yellow, then eight circles 30 pixels apart at x = 140
        // are labelled 0 to 7.
        if (curCol >= 0 && curCol < 5 && curRow >= 0 && curRow < 5) {
            GameCanvas.setDrawColor(0xffff00);
            GameCanvas.drawArc(240 + (curCol * 60), 160 + (curRow * 60), 30, 30, 0, 360);

        }
        for (int counter = 0; counter < 8; counter++) {
            GameCanvas.setDrawColor(0xf00000);
            GameCanvas.drawArc(140, 160 + counter * 30, 30, 30, 0, 360);
            GameCanvas.setDrawColor(0xffffff);
            GameCanvas.drawText("" + counter, 150, 170 + counter * 30, 20);

        }
        GameCanvas.sprites[120].drawFrame(GameCanvas.graphics, "TURNTIMES: " + spinStep, 160, 450, 0);
    }

    /**
     * Clears the line board and puts the cursor on piece 0's start. horizSlots and vertSlots are
     * cleared only in their first 42 entries, the number of edges of each kind on a 7x7 board.
     */
    private static void resetLevel() {
        selectedPiece = -1;
        lastDir = 0;
        pieceIndex = 0;
        prevPiece = 0;
        curX = startPos[pieceIndex * 2];
        curY = startPos[pieceIndex * 2 + 1];
        prevX = -1;
        prevY = -1;
        idleCounter = 0;

        finishedPuzzle = false;
        dirty = false;
        rotateToggle = false;
        for (int counter = 0; counter < occupancy.length; counter++) {
            occupancy[counter] = 0;
            if (counter < 6 * 7) {
                horizSlots[counter] = 0;
                vertSlots[counter] = 0;
            }
        }
        for (int counter = 0; counter < 4; counter++) {
            usedPieces[counter] = 0;
        }
        // start cells hold piece number 1..3, goal cells 4..6
        for (int counter = 0; counter < startPos.length / 2; counter++) {
            occupancy[startPos[counter * 2] + startPos[counter * 2 + 1] * 7] = counter + 1;
            occupancy[goalPos[counter * 2] + goalPos[counter * 2 + 1] * 7] = counter + 4;
        }
        // pieceEnd -1 means no path end is stored, so switching to that piece starts at its start
        // cell.
        for (int counter = 0; counter < pieceEnd.length; counter++) {
            pieceEnd[counter] = -1;
        }
        for (int counter = 0; counter < 3; counter++) {
            pieceLength[counter] = 0;
            pieceDone[counter] = 0;
            for (int j = 0; j < placedCells.length; j++) {
                placedCells[counter][j] = 0;
            }
        }
    }

    /**
     * Runs one frame of the line game: marks blocked directions, then either extends or retracts
     * the active path or switches pieces, and finally checks goals, quit and the win.
     */
    private static void updatePieces() {

        // block the directions that would leave the 7x7 board
        if (curX == 0) {
            // Each edge case sets the flags of the directions that leave the board and clears the
            // rest; at (0, 0) only indexes 0 and 1, the codes 1 and 3, stay blocked.
            if (curY == 0) {
                usedPieces[0] = 1;
                usedPieces[1] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 0 && counter != 1) {
                        usedPieces[counter] = 0;
                    }
                }
            } else if (curY == 6) {
                usedPieces[1] = 1;
                usedPieces[3] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 1 && counter != 3) {
                        usedPieces[counter] = 0;
                    }
                }
            } else {
                usedPieces[1] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 1) {
                        usedPieces[counter] = 0;
                    }
                }
            }
        } else if (curX == 6) {
            if (curY == 0) {
                usedPieces[0] = 1;
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 0 && counter != 2) {
                        usedPieces[counter] = 0;
                    }
                }
            } else if (curY == 6) {
                usedPieces[3] = 1;
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 2 && counter != 3) {
                        usedPieces[counter] = 0;
                    }
                }
            } else {
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 2) {
                        usedPieces[counter] = 0;
                    }
                }
            }
        } else if (curY == 0) {
            usedPieces[0] = 1;
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1 && counter != 0) {
                    usedPieces[counter] = 0;
                }
            }
        } else if (curY == 6) {
            usedPieces[3] = 1;
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1 && counter != 3) {
                    usedPieces[counter] = 0;
                }
            }
        } else {
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1) {
                    usedPieces[counter] = 0;
                }
            }
        }

        int key = GameCanvas.findFirstKeyPressed();
        dirty = false;
        // Keys 11 and 5 switch between drawing mode (GameCanvas state 1 with 66) and choosing mode
        // (with 62).
        if (selectedPiece == -1) {
            if (key == 11 || key == 5) {
                dirty = true;
                rotateToggle = !rotateToggle;
                if (rotateToggle) {
                    GameCanvas.switchState(1, 66, false);
                } else {
                    GameCanvas.switchState(1, 62, false);
                }
            }
            // t1 becomes direction code 1, 3, 5 or 7 from the held inputs, or stays 2 when none is
            // held; later checks win, so holding the inputs for 1 and 7 gives 7. The board edges
            // show 1 and 7, and 3 and 5, as opposite pairs, each summing to 8.
            int t1 = 2;


            if (GameCanvas.hasItemA(8) || GameCanvas.hasItemA(1)) {
                t1 = 1;

            }
            if (GameCanvas.hasItemA(10) || GameCanvas.hasItemA(3)) {
                t1 = 3;

            }
            if (GameCanvas.hasItemA(12) || GameCanvas.hasItemA(4)) {
                t1 = 5;

            }
            if (GameCanvas.hasItemA(14) || GameCanvas.hasItemA(2)) {
                t1 = 7;

            }

            if (rotateToggle) {
                // Only odd codes move, and a code whose index ((t1 + 1) >> 1) - 1 is blocked is
                // ignored; for t1 = 5 that index is 2.
                if (usedPieces[((t1 + 1) >> 1) - 1] == 0 && t1 % 2 == 1) {
                    prevX = curX;
                    prevY = curY;
                    // Once the cursor sits on this piece's goal no step is taken, so a finished
                    // path can neither grow nor be undone.
                    if (!(curX == goalPos[pieceIndex * 2] && curY == goalPos[pieceIndex * 2 + 1])) {
                        curX += stepDx[((t1 + 1) >> 1) - 1];
                        curY += stepDy[((t1 + 1) >> 1) - 1];

                        checkX = curX;
                        checkY = curY;
                        if (occupancy[checkX + checkY * 7] != 0 && occupancy[checkX + checkY * 7] != pieceIndex + 4) {
                            // stepping back along the last segment undoes it; any other blocked step is refused
                            if (placedCells[pieceIndex][pieceLength[pieceIndex] - 1] + t1 == 8) {
                                if (t1 == 3 || t1 == 5) {
                                    // The undo clears the edge just walked back over and frees the
                                    // cell left behind: after stepping right with 5, stepping left
                                    // with 3 gives 5 + 3 = 8, so the horizontal edge left of prevX
                                    // is cleared.
                                    horizSlots[t1 == 3 ? (prevX - 1 + prevY * 6) : (prevX + prevY * 6)] = 0;
                                } else {
                                    vertSlots[t1 == 1 ? (prevX + (prevY - 1) * 7) : (prevX + prevY * 7)] = 0;
                                }
                                occupancy[prevX + prevY * 7] = 0;
                                pieceLength[pieceIndex]--;
                                placedCells[pieceIndex][pieceLength[pieceIndex]] = 0;
                                pieceEnd[pieceIndex * 2] = -1;
                                pieceEnd[pieceIndex * 2 + 1] = -1;
                            } else {
                                curX = prevX;
                                curY = prevY;
                                return;
                            }
                        } else {
                            // A free cell, or this piece's own goal, is claimed, and the goal's
                            // 4..6 marker becomes the piece number 1..3. For example, piece 0
                            // moving right from (2, 3) lands on (3, 3) and sets horizSlots[2 + 3 *
                            // 6] = horizSlots[20] and occupancy[24] to 1.
                            if (t1 == 3 || t1 == 5) {
                                horizSlots[t1 == 3 ? (curX + curY * 6) : (curX - 1 + curY * 6)] = pieceIndex + 1;
                            } else {
                                vertSlots[t1 == 1 ? (curX + curY * 7) : (curX + (curY - 1) * 7)] = pieceIndex + 1;
                            }
                            occupancy[curX + curY * 7] = pieceIndex + 1;
                            placedCells[pieceIndex][pieceLength[pieceIndex]] = t1;
                            pieceLength[pieceIndex]++;
                            pieceEnd[pieceIndex * 2] = curX;
                            pieceEnd[pieceIndex * 2 + 1] = curY;
                        }


                    }

                }
            } else {
                // In choosing mode any of these four inputs cycles the active piece 0, 1, 2, 0.
                // The cursor of the piece left behind is stored as its path end, and the new piece
                // resumes from its stored end or, if none, from its start.
                if (GameCanvas.checkGroupOne() || GameCanvas.wasCancelPressed() || GameCanvas.wasSelectPressed() || GameCanvas.wasConfirmPressed()) {
                    prevPiece = pieceIndex;
                    pieceIndex = (pieceIndex + 1) % 3;
                    if (pieceIndex == -1) {
                        pieceIndex = prevPiece;
                        return;
                    }
                    if (prevPiece != pieceIndex) {
                        pieceEnd[prevPiece * 2] = curX;
                        pieceEnd[prevPiece * 2 + 1] = curY;
                        if (!(pieceEnd[pieceIndex * 2] == -1 || pieceEnd[pieceIndex * 2 + 1] == -1)) {
                            curX = pieceEnd[pieceIndex * 2];
                            curY = pieceEnd[pieceIndex * 2 + 1];
                        } else {
                            curX = startPos[pieceIndex * 2];
                            curY = startPos[pieceIndex * 2 + 1];
                        }
                    }
                }
            }
        }



        // Reaching the goal marks the piece done; nothing here clears it again.
        if (curX == goalPos[pieceIndex * 2] && curY == goalPos[pieceIndex * 2 + 1]) {
            pieceDone[pieceIndex] = 1;
        }



        if (key == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.eventCode == 304)) {
            resetLevel();
            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }
        // The unqualified checkGroupOne and checkGroupTwo are this class's layout checks, not
        // GameCanvas's; the win needs all three pieces done, the board matching either layout, and
        // then 26 frames.
        if (pieceDone[0] == 1 && pieceDone[1] == 1 && pieceDone[2] == 1) {
            if (checkGroupOne() || checkGroupTwo()) {
                if (++idleCounter > 25) {
                    state = 8;
                    gameOver2 = true;
                    finished = true;
                    flagA = false;
                    bonusActive2 = false;
                    GameCanvas.focus = null;
                    GameCanvas.exitRequested = true;
                }
            }
        }
    }

    /**
     * Draws the line board with 11-pixel cells from (56, 83): edges in piece colour (1 green, 2
     * blue, 3 red), a red dot at each stored path end and at the cursor, then each piece's start
     * and goal sprites.
     */
    private static void drawPieces() {
        GameCanvas.sprites[102].drawFrame(GameCanvas.graphics, 1, 53, 80, 0);
        for (int counter = 0; counter < 6 * 7; counter++) {
            if (horizSlots[counter] != 0) {
                switch (horizSlots[counter]) {
                    case 1:
                        GameCanvas.setDrawColor(0x02e102);
                        break;
                    case 2:
                        GameCanvas.setDrawColor(0x0055ff);
                        break;
                    case 3:
                        GameCanvas.setDrawColor(0xff1100);
                        break;
                    default:
                        break;
                }
                // Horizontal edge 20 is x = 20 % 6 = 2, y = 20 / 6 = 3, a line from (78, 116) to
                // (89, 116).
                GameCanvas.drawLine(56 + 11 * (counter % 6), 83 + 11 * (counter / 6), 56 + 11 * (counter % 6 + 1), 83 + 11 * (counter / 6));
                GameCanvas.drawLine(56 + 11 * (counter % 6), 83 + 11 * (counter / 6), 56 + 11 * (counter % 6 + 1), 83 + 11 * (counter / 6));
            }
            if (vertSlots[counter] != 0) {
                switch (vertSlots[counter]) {
                    case 1:
                        GameCanvas.setDrawColor(0x02e102);
                        break;
                    case 2:
                        GameCanvas.setDrawColor(0x0055ff);
                        break;
                    case 3:
                        GameCanvas.setDrawColor(0xff1100);
                        break;
                    default:
                        break;
                }
                GameCanvas.drawLine(56 + 11 * (counter % 7), 83 + 11 * (counter / 7), 56 + 11 * (counter % 7), 83 + 11 * (counter / 7 + 1));
                GameCanvas.drawLine(56 + 11 * (counter % 7), 83 + 11 * (counter / 7), 56 + 11 * (counter % 7), 83 + 11 * (counter / 7 + 1));
            }


        }
        for (int counter = 0; counter < 3; counter++) {
            if (pieceEnd[counter * 2] != -1 && pieceEnd[counter * 2 + 1] != -1) {
                GameCanvas.setDrawColor(0xff0000);
                GameCanvas.drawArc(54 + 11 * pieceEnd[counter * 2], 81 + 11 * pieceEnd[counter * 2 + 1], 3, 3, 0, 360);

            }
        }

        GameCanvas.setDrawColor(0xff0000);


        GameCanvas.drawArc(54 + 11 * (curX), 81 + 11 * (curY), 3, 3, 0, 360);


        for (int counter = 0; counter < 3; counter++) {

            // Piece n uses frame 3 + 4n for its start and 5 + 4n for its goal; frame 2 + 4n blinks
            // over the active piece's start while bit 256 of the clock is set, so it changes every
            // 256 ms.
            GameCanvas.sprites[102].drawFrame(GameCanvas.graphics, 3 + (counter << 2), 53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11, 0);
            GameCanvas.sprites[102].drawFrame(GameCanvas.graphics, 5 + (counter << 2), 53 + (goalPos[counter * 2]) * 11, 78 + (goalPos[counter * 2 + 1]) * 11, 0);
            if (counter == pieceIndex && (System.currentTimeMillis() & 256) != 0) {
                GameCanvas.sprites[102].drawFrame(GameCanvas.graphics, 2 + (counter << 2), 53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11, 0);
            }
            // In choosing mode the active piece's start is framed by a red square.
            if (counter == pieceIndex && !rotateToggle) {
                GameCanvas.graphics.setColor(0xff0000);

                GameCanvas.graphics.drawRect(53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11 + 2, 10, 10);
            }
        }
    }

    /**
     * True only when every cell listed in groupCells rows 0..2 holds its piece number 1..3; a cell
     * still holding a goal value 4..6 fails.
     */
    private static boolean checkGroupOne() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < groupCells[counter].length; j++) {
                if (occupancy[groupCells[counter][j]] != counter + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test against the second layout in rows 3..5.
     */
    private static boolean checkGroupTwo() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < groupCells[counter + 3].length; j++) {
                if (occupancy[groupCells[counter + 3][j]] != counter + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies the starting 3x3 layout from FrameSink.solution into tileGrid entry by entry, and
     * clears the selection, cursor and move count.
     */
    private static void resetMatch() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < 3; j++) {
                tileGrid[counter][j] = FrameSink.solution[counter][j];
            }
        }

        lastPage = 0;
        dirty = false;
        moveCount3 = 0;
        selIndex = -1;
        selectionB = -1;

        cursorCol2 = 0;
        cursorRow2 = 0;
    }

    /**
     * Runs one frame of the swap game: cursor movement, a two-press pick of tile and target, the
     * swap once the target animation ends, quit, and the flash after the move limit.
     */
    private static void updateSwapPuzzle() {
        int key = GameCanvas.findFirstKeyPressed();
        // The cursor wraps on 0..2 in both axes; GameCanvas.checkGroupOne moves it back a row and
        // wasCancelPressed moves it forward a row.
        if (GameCanvas.wasSelectPressed()) {
            cursorCol2 = (cursorCol2 - 1 + 3) % 3;
        }
        if (GameCanvas.wasConfirmPressed()) {
            cursorCol2 = (cursorCol2 + 1 + 3) % 3;
        }
        if (GameCanvas.checkGroupOne()) {
            cursorRow2 = (cursorRow2 - 1 + 3) % 3;
        }
        if (GameCanvas.wasCancelPressed()) {
            cursorRow2 = (cursorRow2 + 1 + 3) % 3;
        }
        // The first press picks the tile under the cursor only if it is not 0, but panelA moves
        // there either way.
        if ((key == 11 || key == 5) && selIndex == -1) {
            GameCanvas.queueState(17);
            dirty = true;
            selCol = cursorCol2;
            selRow = cursorRow2;
            if (tileGrid[selCol][selRow] != 0) {
                selIndex = selCol + selRow * 3;
            }
            panelA.setPosition(65 + selCol * (17), 93 + selRow * 17);
        } else if ((key == 11 || key == 5) && selIndex != -1 && selectionB == -1) {
            GameCanvas.queueState(17);
            targetCol = cursorCol2;
            targetRow = cursorRow2;
            // a tile may only jump a knight's move away onto an empty cell
            if (GameCanvas.absValue(targetCol - selCol) + GameCanvas.absValue(targetRow - selRow) == 3 && tileGrid[targetCol][targetRow] == 0) {
                // On a 3x3 board the sum 3 can only come from differences 1 and 2, so from (0, 0)
                // the targets are (1, 2) and (2, 1); any other press cancels both picks.
                selectionB = targetCol + targetRow * 3;
                panelB.setPosition(61 + 17 * targetCol, 93 + 17 * targetRow + 7);
            } else {
                selectionB = -1;
                selIndex = -1;
            }
        }
        // The swap waits for panelB to finish; the 17th attempt is refused, holds moveCount3 at 16
        // and starts the flash, so at most 16 swaps are made.
        if (selectionB != -1 && selIndex != -1 && panelB.isDone()) {
            int temp1;
            temp1 = tileGrid[selCol][selRow];
            moveCount3++;
            if (moveCount3 > 16) {
                hasBonus2 = true;
                moveCount3 = 16;
            } else {
                tileGrid[selCol][selRow] = tileGrid[targetCol][targetRow];
                tileGrid[targetCol][targetRow] = temp1;
                panelB.playFrames(0, 1);
            }
            selectionB = -1;
            selIndex = -1;
        }
        if (key == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.eventCode == 304)) {

            resetMatch();
            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }
        // Animations advance only while their selection exists.
        if (selIndex != -1) {
            panelA.tick(GameCanvas.dialogArg);
            dirty = true;
        }
        if (selectionB != -1) {
            panelB.tick(GameCanvas.dialogArg);
        }
        // The flash lasts 21 frames after hasBonus2 is raised.
        if (hasBonus2) {
            flashCounter++;
            if (flashCounter > 20) {
                flashCounter = 0;
                hasBonus2 = false;
            }
        }
    }
}
