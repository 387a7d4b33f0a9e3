/*
 * Runs two touch-driven puzzle scenes that share static state, each with an update method that
 * advances one step per call and a draw method. In the first, grid3 holds three lines of cells:
 * the player selects free cells from one line, commits them with an on-screen button and confirms,
 * then a timed automatic turn takes cells from one line. That scene ends once every cell is taken.
 * In the second, numbered cells of a 2x2 grid are ferried to a second grid, at most two per trip,
 * and each trip adds to moveBudget. That scene ends when all four cells are on the right and the
 * budget is at most 15.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so both scenes read and write one shared copy. Touch input is rotated
 * against drawing: pressY runs along the drawn x axis, and 480 minus pressX runs along the drawn y
 * axis.
 */
final class Scenes implements GameListener {
    public static int score;
    private static int state;
    public static int level;
    private static boolean finished2;
    public static Sprite musicButton;
    private static Sprite transition;
    private static boolean bonusPending;
    private static boolean dialogPending;
    private static boolean needsRedraw = false;

    private static boolean levelComplete;
    private static boolean ended;
    private static int boardX;
    private static int boardY;
    private static int activeUnit;
    private static int boardHeight;
    private static int cellSize;
    private static int cellGap;
    private static boolean moveMade;
    private static int boardLeft;
    private static int boardTop;
    private static int hintX;
    private static int hintY;
    private static int boardHeight2;
    private static int boardBottom;
    public static boolean dragReleased;
    private static int slotSize;
    private static int buttonX;
    private static int buttonY;
    private static int leftSlotX;
    private static int dropBaseY;
    private static int rightSlotX;
    private static boolean dragging;
    private static boolean allStacked;
    private static boolean autoSolving;
    private static boolean onLeftSide;
    /**
     * Counts calls while a scene's win condition holds; the scene ends only after this passes 20
     * in the first scene or 15 in the second.
     */
    private static int finishDelay;
    private static int hitA;
    // cell states: 0 = free, 1 = selected, 2 = taken
    private static int[][] grid3;
    /**
     * Number of taken (state 2) cells in each line of grid3; a line's length minus this gives the
     * cells still free.
     */
    private static int[] filledPerRow;
    private static int remainingMoves;
    /**
     * Index into grid3 of the line the player is selecting from, or the line the automatic turn
     * takes from; -1 when none is chosen.
     */
    private static int activeRow;
    private static int activeCol;
    /**
     * Set once cells are committed. It lights button frame 7 and keeps the win check off until the
     * move is confirmed.
     */
    private static boolean fell;
    /**
     * True while the automatic turn runs; it blocks all player input in updateBoard2.
     */
    private static boolean failedAttempt;
    private static boolean countsComputed;
    /**
     * Number of cells currently in state 1 (selected).
     */
    private static int hoverIndex;
    private static int remainingRow0;
    private static int remainingRow1;
    private static int remainingRow2;
    /**
     * How many free cells the automatic turn takes from activeRow.
     */
    private static int extraPieces;
    /**
     * Counts updates during the automatic turn: cells are selected at 10, taken at 20 and control
     * returns at 22.
     */
    private static int roundTimer;
    /**
     * Index of the left or right grid cell held under the pointer, -1 when nothing is held.
     */
    private static int chainA;
    /**
     * Left grid, indexed column + row*2: 0 means the cell is present, 1 means it has been picked
     * up or moved away.
     */
    private static int[] chainCounts;
    /**
     * Right grid, same indexing, with the opposite meaning: nonzero means the cell is present.
     */
    private static int[] chainTotals;
    /**
     * Number shown on each cell; a trip adds the value of one carried cell to moveBudget.
     */
    private static int[] cellValues;
    private static int moveBudget;
    private static int cellSpacing;
    private static int gridLeft2;
    private static int gridTop;
    private static int rightGridLeft;
    private static int lastSlot;
    /**
     * First carrier slot; placedB is the second and is only filled after this one.
     */
    private static int chainB;
    private static int placedB;
    /**
     * Carrier x coordinate: 240 on the left side, 406 on the right; it moves 4 per update while
     * dragging.
     */
    private static int chainY;
    private static int slideY;

    /**
     * Handles one step of the line-taking scene: cell toggles and commits on event 344,
     * confirmation on fire, the timed automatic turn, the reset after a transition, and the
     * delayed exit on a win.
     */
    private static void updateBoard2()
    {
         if (Game.currentEvent != null && Game.currentEvent.type == 344)
        {
            if (Game.isPaused && hitA == -1 && !failedAttempt)
            {
                // Rotates the touch so the values line up with drawBoard4. For example, pressX 150
                // and pressY 215 give unit 330, which gives line col 2 and position row 2.
                int unit = 480 - Game.pressX;
                int row = (Game.pressY - 120 + 0) / 40;
                int col = (unit - 90 + 0) / 120;
                // The commit button is a single 84-pixel cell, so both indices must be 0.
                int battleCol = (Game.pressY - 420 + 0) / 84;
                int battleRow = (unit - 200 + 0) / 84;

                // Integer division truncates toward zero, so the pressY > 120 and unit > 90 tests
                // are needed to reject touches just left or above the grid. The activeRow test
                // keeps every selection within one line, and the length test keeps the index
                // inside that line.
                if (row >= 0 && col >= 0 && col < 3 && Game.pressY > 120 && unit > 90
                        && (activeRow == -1 || activeRow == col)
                        && (activeCol == -1 || (activeRow != -1 && row < grid3[activeRow].length))
                        && row < grid3[col].length)
                {
                    // Tapping toggles a cell between free and selected; taken cells (2) ignore
                    // taps.
                    if (grid3[col][row] == 0)
                    {
                        grid3[col][row] = 1;
                        activeRow = col;
                        activeCol = row;
                        hoverIndex++;
                    }
                    else if (grid3[col][row] == 1)
                    {
                        grid3[col][row] = 0;
                        activeRow = col;
                        activeCol = row;
                        hoverIndex--;
                        // Once the last selection is cleared, any line may be chosen again.
                        if (hoverIndex == 0)
                        {
                            activeRow = -1;
                            activeCol = -1;
                        }
                    }
                }

                // Commits the selection: every selected cell in the active line becomes taken and
                // is counted in filledPerRow.
                if (battleCol == 0 && battleRow == 0 && Game.pressY > 420 && unit > 200 && activeRow != -1 && activeCol != -1)
                {
                    fell = true;
                    for (int i = 0; i < grid3[activeRow].length; i++)
                        if (grid3[activeRow][i] == 1)
                        {
                            grid3[activeRow][i] = 2;
                            filledPerRow[activeRow]++;
                        }
                }
            }
            Game.currentEvent = null;
        }
        if (Game.firePressed && hitA == -1 && !failedAttempt)
        {
            int unit = 480 - Game.lastPointerX;
            int battleCol = (Game.lastPointerY - 420 + 0) / 84;
            int battleRow = (unit - 200 + 0) / 84;

            // Confirmation needs fell, so a move must be committed before the turn can end.
            if (battleCol == 0 && battleRow == 0 && Game.lastPointerY > 420 && unit > 200 && activeRow != -1 && activeCol != -1 && fell)
            {
                for (int i = 0; i < grid3[activeRow].length; i++)
                    if (grid3[activeRow][i] == 1)
                        grid3[activeRow][i] = 0;
                activeCol = -1;
                remainingMoves = 0;
                // If cells remain, the automatic turn starts. roundTimer goes from 0 to 1 in the
                // block below during this same call.
                if (!isSolved())
                    failedAttempt = true;
                roundTimer = 0;
                hoverIndex = 0;
                fell = false;
            }
        }

        if (hitA != -1)
            needsRedraw = true;

        if (dialogPending && transition != null && transition.isFinished())
        {
            resetRows();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
       
        // The automatic turn runs over several calls. On the first call it chooses a line and a
        // count, and then acts at fixed roundTimer values.
        if (failedAttempt)
        {
            roundTimer++;
            if (!countsComputed) {
                remainingRow0 = grid3[0].length - filledPerRow[0];
                remainingRow1 = grid3[1].length - filledPerRow[1];
                remainingRow2 = grid3[2].length - filledPerRow[2];
                if (remainingRow0 == 0 || remainingRow1 == 0 || remainingRow2 == 0) {
                    if (remainingRow0 == 0 && remainingRow1 != 0 && remainingRow2 != 0) {
                        if (remainingRow1 != remainingRow2) {
                            extraPieces = Math.abs(remainingRow1 - remainingRow2);
                            activeRow = remainingRow1 > remainingRow2 ? 1 : 2;
                        } else {
                            extraPieces = remainingRow1 > 2 ? 2 : 1;
                            activeRow = remainingRow1 > 2 ? 1 : 2;
                        }
                    } else if (remainingRow1 == 0 && remainingRow0 != 0 && remainingRow2 != 0) {
                        if (remainingRow0 != remainingRow2) {
                            extraPieces = Math.abs(remainingRow0 - remainingRow2);
                            activeRow = remainingRow0 > remainingRow2 ? 0 : 2;
                        } else {
                            extraPieces = remainingRow0 > 2 ? 2 : 1;
                            activeRow = remainingRow0 > 2 ? 0 : 2;
                        }

                    } else if (remainingRow2 == 0 && remainingRow0 != 0 && remainingRow1 != 0) {
                        if (remainingRow0 != remainingRow1) {
                            extraPieces = Math.abs(remainingRow0 - remainingRow1);
                            activeRow = remainingRow0 > remainingRow1 ? 0 : 1;
                        } else {
                            extraPieces = remainingRow0 > 2 ? 2 : 1;
                            activeRow = remainingRow0 > 2 ? 0 : 1;
                        }

                    } else if (remainingRow0 == 0 && remainingRow1 == 0 && remainingRow2 != 0
                            || remainingRow0 == 0 && remainingRow1 != 0 && remainingRow2 == 0
                            || remainingRow0 != 0 && remainingRow1 == 0 && remainingRow2 == 0) {
                        if (remainingRow0 != 0) {
                            extraPieces = remainingRow0;
                            activeRow = 0;
                        } else if (remainingRow1 != 0) {
                            extraPieces = remainingRow1;
                            activeRow = 1;
                        } else if (remainingRow2 != 0) {
                            extraPieces = remainingRow2;
                            activeRow = 2;
                        }
                    }
                } else if (remainingRow0 == remainingRow1 && remainingRow1 != remainingRow2 || remainingRow1 == remainingRow2 && remainingRow0 != remainingRow2 || remainingRow0 == remainingRow2 && remainingRow1 != remainingRow2) {
                    if (remainingRow0 == remainingRow1 && remainingRow1 != remainingRow2) {
                        activeRow = 2;
                    } else if (remainingRow1 == remainingRow2 && remainingRow0 != remainingRow2) {
                        activeRow = 0;
                    } else if (remainingRow0 == remainingRow2 && remainingRow1 != remainingRow2) {
                        activeRow = 1;
                    }
                    extraPieces = grid3[activeRow].length - filledPerRow[activeRow];
                } else if (remainingRow0 == remainingRow1 && remainingRow1 == remainingRow2) {
                    extraPieces = remainingRow1;
                    activeRow = 1;
                } else if (remainingRow0 != remainingRow1 && remainingRow1 != remainingRow2 && remainingRow0 != remainingRow2) {
                    if(remainingRow0 > 1 && remainingRow1 > 1 && remainingRow2 > 1){
                    activeRow = roundTimer % 3;
                }else activeRow = remainingRow2 > 1 ? roundTimer % 3 + 1 : 0;
                extraPieces = grid3[activeRow].length - filledPerRow[activeRow] > 2 ? 2 : 1;
                }
                countsComputed = true;
                System.out.println(extraPieces + " | " + activeRow);
            }

            if (roundTimer == 10) {
                int k = 0;
                for (int i = 0; i < extraPieces; i++) {
                    if (grid3[activeRow][k + i] != 0) {
                        k++;
                        i--;
                        continue;
                    }
                    if (grid3[activeRow][k + i] == 0) {
                        grid3[activeRow][k + i] = 1;
                    }
                }
            }

            // Turns the cells marked at 10 into taken cells with the same skipping scan, and adds
            // them to filledPerRow.
            if (roundTimer == 20) {
                int k = 0;
                for (int i = 0; i < extraPieces; i++) {
                    if (grid3[activeRow][k + i] != 1) {
                        k++;
                        i--;
                        continue;
                    }
                    if (grid3[activeRow][k + i] == 1) {
                        grid3[activeRow][k + i] = 2;
                    }
                }
                fell = true;
                filledPerRow[activeRow] += extraPieces;
            }else if(roundTimer == 22){
                activeRow = -1;
                remainingMoves = 1;
                failedAttempt = false;
                countsComputed = false;
                extraPieces = 0;
                fell = false;
            }
        }

        // Whichever side takes the last cell, the scene ends once the automatic turn and any
        // pending commit are over. It sets state 8 and requests exit after more than 20 such
        // calls.
        if (isSolved() && !failedAttempt && !fell)
        {
            if (++finishDelay > 20)
            {
                finishDelay = 0;
                state = 8;
                bonusPending = true;
                finished2 = true;
                levelComplete = false;
                ended = false;
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
        }
    }

    /**
     * Returns true only when every cell of all three lines is taken (2); a free or selected cell
     * anywhere gives false.
     */
    private static boolean isSolved()
    {
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < grid3[i].length; j++)
                if (grid3[i][j] != 2)
                    return false;
        return true;
    }
    
    /**
     * Draws each cell with sprite 98 using its state (0, 1 or 2) as the frame, at x 140 + 40 per
     * position and y 140 + 120 per line. It then draws the commit button, which has the same
     * 84-pixel area tested in updateBoard2.
     */
    private static void drawBoard4()
    {
          int frame = 0;
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < grid3[i].length; j++)
            {
                // Positions 10 and 11 are drawn only while hitA is not -1.
                if (hitA == -1 && (j == 10 || j == 11))
                    continue;
                else if(grid3[i][j] == 2)
                    frame = 2;
                else if(grid3[i][j] == 0)
                    frame = 0;
                else if(grid3[i][j] == 1)
                    frame = 1;
                Game.sprites[98].draw(Game.screenGraphics,frame, 140 + j * 40, 140 + i * 120, 0, 0, 0);
            }
        }
        Game.drawRectMirrored(Game.screenGraphics, 120, 50, 400, 400);
        Game.sprites[76].draw(Game.screenGraphics,6, 420, 200, 0, 0, 0);

        // Frame 7 overlays the button between a commit and its confirmation.
        if (fell)
        {
            Game.sprites[76].draw(Game.screenGraphics,7, 420, 200, 0, 0, 0);
        }

    }

    /**
     * Restores the ferry scene: all left cells present, no right cells, carrier empty at x 240 on
     * the left, and zero budget.
     */
    private static void resetBoard3() { 
        chainA = -1;
        chainB = -1;
        placedB = -1;
        chainY = 240;
        dragging = false;
        onLeftSide = true;
        autoSolving = false;
        allStacked = false;
        moveBudget = 0;
        finishDelay = 0;
        needsRedraw = false;
            for (int i = 0; i < chainCounts.length; i++) {
                chainCounts[i] = 0;
            }
            for (int i = 0; i < chainTotals.length; i++) {
                chainTotals[i] = 0;
            }
            }
    /**
     * Handles one step of the ferry scene. On event 337 it picks up cells or empties the carrier;
     * on fire it drops the held cell. A 359 press starts a trip, and the method then animates the
     * carrier and checks the budget and the win.
     */
    private static void updateSlidingBoard()
    {
        if (Game.currentEvent != null && Game.currentEvent.type == 337 && !autoSolving && !allStacked)
        {
            if (Game.isPaused && chainA == -1)
            {
                int row = Game.pressX;
                int col = Game.pressY;

                // Same rotation as updateBoard2, so colSlot follows pressY and rowSlot follows 480
                // minus pressX.
                row = 480 - row;

                int colSlot = onLeftSide ? col - cellSpacing * 0 - gridLeft2 : col - rightGridLeft;
                colSlot /= cellSpacing;

                int rowSlot = (row - gridTop + 0) / cellSpacing;
                int balancedRaw = onLeftSide ? col - leftSlotX : col - rightSlotX + 25;
                int balancedSlot = balancedRaw / slotSize;
                int unbalancedSlot = (row - dropBaseY) / slotSize;

                // Truncation toward zero maps small negative offsets to slot 0, so the col and row
                // lower-bound tests keep touches outside the grid from picking cell 0.
                if (colSlot < 2 && rowSlot < 2 && col > gridLeft2 && row > gridTop && !dragging && onLeftSide)
                {
                    if(chainB == -1 || placedB == -1){
                        // Picks up a left cell only if it is still present and a carrier slot is
                        // free. It is marked 1 at once, so the grid stops drawing it while it is
                        // held.
                        if (chainCounts[colSlot + (rowSlot << 1)] != 1)
                        {
                            chainA = colSlot + (rowSlot << 1);
                            lastSlot = chainA;
                            chainCounts[lastSlot] = 1;
                        }//end inner-most if
                    }//end inner-if    
                }//end if
                else if (colSlot < 2 && rowSlot < 2 && col > rightGridLeft && row > gridTop && !dragging && !onLeftSide) {
                    if (chainB == -1 || placedB == -1) {
                        lastSlot = colSlot + (rowSlot << 1);
                        if (chainTotals[lastSlot] != 0) {
                            chainA = colSlot + (rowSlot << 1);
                            lastSlot = chainA;
                            chainTotals[lastSlot] = 0;
                        }//end inner-most if
                    }//end inner-if    
                }//end else if    
                // Tapping the carrier slot while it is not moving unloads both carried cells back
                // into the grid on the current side.
                if (balancedSlot == 0 && unbalancedSlot == 0 && !dragging && (col > leftSlotX && onLeftSide || !onLeftSide && col > rightSlotX) && row > dropBaseY){

                    if(onLeftSide){
                        if (placedB != -1) {
                            chainCounts[placedB] = 0;
                            placedB = -1;
                        }
                        if (chainB != -1) {
                            chainCounts[chainB] = 0;
                            chainB = -1;
                        }
                    }else{
                        if (placedB != -1) {
                            chainTotals[placedB] = 1; // reset to integer 1
                            placedB = -1;
                        }
                        if (chainB != -1) {
                            chainTotals[chainB] = 1; // reset to integer 1
                            chainB = -1;
                        }
                    }
                }
            }else if (Game.firePressed && chainA != -1) {
                int row = Game.lastPointerX;
                int col = Game.lastPointerY;
                
                row = 480 - row;
                // Release coordinates are shifted by 90 before the slot test; drawPieces3 applies
                // the same shift to the held cell.
                row = row - 90;

                int balancedRaw = onLeftSide ? col - leftSlotX : col - rightSlotX + 25;
                int balancedSlot = balancedRaw / slotSize;

                int unbalancedSlot = (row - dropBaseY) / slotSize;
                // A drop on the carrier fills chainB first and placedB second, and clears chainA
                // so a new cell can be picked up.
                if(balancedSlot == 0 && unbalancedSlot == 0 && col > leftSlotX && row > dropBaseY 
                        && (chainB == -1 || placedB == -1) && onLeftSide){
                    if (chainB == -1) {
                        chainB = chainA;
                        chainA = -1;
                    }else if(chainB != -1){
                        if(placedB == -1){
                            placedB = chainA;
                            chainA = -1;
                        }
                    }
                }else if (balancedSlot == 0 && unbalancedSlot == 0 && col > (rightSlotX - 25) && row > dropBaseY
                        && (chainB == -1 || placedB == -1) && !onLeftSide) { 
                            if (chainB == -1) {
                                chainB = chainA;
                                chainA = -1;
                            } else if (chainB != -1) {
                                if (placedB == -1) {
                                    placedB = chainA;
                                    chainA = -1;
                                }
                            }
                } 
                else if(balancedSlot != 0 || unbalancedSlot != 0 || balancedSlot == 0 && unbalancedSlot == 0 
                    || col < leftSlotX || row < dropBaseY || col < rightSlotX && row > dropBaseY){
                    //undraw the square
                    if(onLeftSide){
                        if(((chainB == -1 && placedB == -1) || (chainB != -1 && placedB == -1)) 
                                && !dragging){
                            chainCounts[lastSlot]  = 0;
                            chainA = -1;
                        }
                    }else{
                        if ((chainB == -1 || placedB == -1 || (chainB != -1 && placedB == -1))
                                && !dragging) {
                            chainTotals[lastSlot] = 1;
                            chainA = -1;
                        }
                    }
                }
            }else if (Game.firePressed && chainA == -1) {
            }//end else-if
        }//end outer-if
        else if(!Game.isPaused || Game.firePressed || dragReleased){
            if (chainA != -1 && (Game.firePressed || dragReleased)) {
                if (onLeftSide && chainCounts[chainA] == 1) {
                    chainCounts[chainA] = 0;
                    chainA = -1;
                } else if (!onLeftSide && chainTotals[chainA] == 0) {
                    chainTotals[chainA] = 1;
                    chainA = -1;
                }
                if(dragReleased){
                    dragReleased = false;
                }
            }//end if    
        }       
        if (chainA != -1)
            needsRedraw = true;

        // A trip starts only with nothing held, at least one cell loaded, the carrier not already
        // moving, and fire pressed with event 359.
        if (chainA == -1 && (chainB != -1 || placedB != -1) && !dragging && (Game.firePressed)
               && Game.currentEvent != null && Game.currentEvent.type == 359) {
            if (!autoSolving) {
                // Adds the value of whichever carried cell has the larger index, or chainB's value
                // alone when placedB is -1. For example, carrying indices 1 and 3 adds
                // cellValues[3].
                moveBudget += placedB > chainB ? cellValues[placedB] : cellValues[chainB];
                moveMade = true;
                dragging = true;
            }
        }

        if (dialogPending && transition != null && transition.isFinished())
        {
            resetBoard3();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
         
        if (dragging)
        {
            if (onLeftSide)
            {
                // Moving from 240 to 406 at 4 per update takes 42 updates, and the last step is
                // clamped to 406.
                chainY += 4;
                if (chainY > 406)
                {
                    chainY = 406;
                    dragging = false;
                    onLeftSide = false;
                    if(chainB != -1){
                        chainTotals[chainB] = 1;
                        chainB = -1;
                    }
                    if(placedB != -1){
                        chainTotals[placedB] = 1;
                        placedB = -1;
                    }
                    chainA = -1;
                }

            }
            else
            {
                chainY -= 4;
                if (chainY < 240)
                {
                    // On return, the carried cells are put back on the left grid.
                    chainY = 240;
                    dragging = false;
                    onLeftSide = true;
                    if(chainB != -1){
                        chainCounts[chainB] = 0;
                        chainB = -1;
                    }
                    if(placedB != -1){
                        chainCounts[placedB] = 0;
                        placedB = -1;
                    }
                    chainA = -1;
                }
            }
        }

        // Above 15, the budget locks input through autoSolving and blocks the win below.
        if (moveBudget > 15)
        {
            autoSolving = true;
        }

        // The win requires every left cell moved away, every right cell present, the carrier on
        // the right and the budget within 15.
        if(chainCounts[0] == 1 && chainCounts[1] == 1 && chainCounts[2] == 1 
                && chainCounts[3] == 1 && chainTotals[0] == 1 && chainTotals[1] == 1
                && chainTotals[2] == 1 && chainTotals[3] == 1 && !onLeftSide && moveBudget <= 15){
            allStacked = true;
        }
        if (allStacked && ++finishDelay > 15)
        {
            state = 8;
            bonusPending = true;
            finished2 = true;
            levelComplete = false;
            ended = false;
            Game.currentEvent = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Draws the ferry scene: marker and carrier, the send button, both grids with their values,
     * the budget panel, the held cell under the pointer, and the carried cells riding at chainY.
     */
    private static void drawPieces3()
    {
        Game.sprites[91].draw(Game.screenGraphics, 14, hintX, hintY, 0, 0, 0);
        Game.sprites[91].draw(Game.screenGraphics, 13, chainY, slideY, 0, 0, 0);

        // balanced/unbalanced buttons
        if (!autoSolving) {
        // The button uses frame 83 on the left side and 85 on the right.
        int buttonFrame = (chainB != -1 || placedB != -1) && onLeftSide ? 83 : (!onLeftSide ? 85 : 83);
        // The pressed frame (+1) shows only while a 359 press would start a trip, matching the
        // tests in updateSlidingBoard.
        if ((!Game.isGameOver && !Game.isPaused) || Game.currentEvent == null || Game.currentEvent.type != 359 || chainA != -1
                || (chainB == -1 && placedB == -1) || dragging) {      
                Game.sprites[76].draw(Game.screenGraphics,buttonFrame, buttonX, buttonY, 0, 0, 0);
            }else{
                Game.sprites[76].draw(Game.screenGraphics, buttonFrame + 1, buttonX, buttonY, 0, 0, 0);
            }
        }

        for (int i = 0; i < 2; i++)
        {
            for (int j = 0; j < 2; j++)
            {
                // Left cells are drawn while chainCounts is 0 and right cells while chainTotals is
                // nonzero, each with its value offset 25 and 35 inside the tile.
                if (chainCounts[i + (j << 1)] == 0)
                {
                   Game.sprites[91].draw(Game.screenGraphics, 1, gridLeft2 + i * cellSpacing, gridTop + j * cellSpacing, 0, 0, 0);
                   Game.sprites[122].draw(Game.screenGraphics, "" + cellValues[i + (j << 1)],
                           gridLeft2 + i * cellSpacing + 25,
                                  gridTop + 35 + j * cellSpacing, 0);
                }//end outer-if
                if (chainTotals[i + (j << 1)] != 0)
                {
                    Game.sprites[91].draw(Game.screenGraphics, 1, rightGridLeft + i * cellSpacing, gridTop + j * cellSpacing, 0, 0, 0);
                    Game.sprites[122].draw(Game.screenGraphics, "" + cellValues[i + (j << 1)],
                            rightGridLeft + i * cellSpacing + 25,
                            gridTop + 35 + j * cellSpacing, 0);
                }//end 2nd outer-if
            }
        }
        drawScorePanel(moveBudget, 139, 590, 90);
        // The held cell follows the pointer, shifted by 90 like the drop test. It is clamped to
        // the board bounds and drawn 30 pixels up and left, so it sits centred on the touch.
        if((Game.isPaused || Game.isGameOver) 
                && chainA != -1 && (chainB == -1 || placedB == -1)){
            int row = Game.lastPointerX;
            int col = Game.lastPointerY;

            row = 480 - row;
            row = row - 90;
            if (row < boardTop)
                row = boardTop;
            if (row > boardBottom + 20)
                row = boardBottom + 20;

            if (col < boardLeft)
                col = boardLeft;
            if (col > boardLeft + boardHeight2 - 20)
                col = boardLeft + boardHeight2 - 20;
            Game.sprites[91].draw(Game.screenGraphics, 1, col - 30, row - 30, 0, 0, 0);
            Game.sprites[122].draw(Game.screenGraphics, "" + cellValues[chainA], col - 5, row + 5, 0);
        }//end if    
        // Carried cells move with chainY; the second one is offset by 45 and 24 from the first.
        if(chainB != -1){
            Game.sprites[91].draw(Game.screenGraphics, 1, chainY,
                   slideY, 0, 0, 0);
            Game.sprites[122].draw(Game.screenGraphics, "" + cellValues[chainB], chainY + 25, slideY + 35, 0);
        }//end if
        if (placedB != -1) {
            Game.sprites[91].draw(Game.screenGraphics, 1, chainY + 45, slideY + 24, 0, 0, 0);
            Game.sprites[122].draw(Game.screenGraphics, "" + cellValues[placedB], chainY + 70, slideY + 59, 0);
        }//end if
        // Once the budget is exceeded, text 201 replaces the send button.
        if (autoSolving){
            Game.sprites[123].draw(Game.screenGraphics, Game.lookupString(201), 400, 185, 3);
        }//end if
    }
}
