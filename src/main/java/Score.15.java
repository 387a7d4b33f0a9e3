/*
 * Runs two small crossing puzzles and a three-row cell board, all through static state shared with
 * the Game class. In the four-item puzzle, updateSelection turns keys and touches into picks of up
 * to two items onto a carrier, slides the carrier between a left and a right column, and adds each
 * trip's cost to a total; the puzzle fails above 15 and is solved when all four items are on the
 * right. updateDrag runs a six-slot variant moved only by dragging, where the second seat accepts
 * a slot only when both slot indices are above 3. Each update changes state that its draw method
 * then reads. Both updates set state 8 and Game.exitRequested once solved has held for more than
 * 15 frames. resetSelection puts the four-item puzzle into its starting state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Score implements FrameSink {
    /**
     * Set to 8, together with gameOver2 and finished, when either puzzle ends solved.
     */
    private static int state;
    public static int level;
    private static boolean finished;
    private static Sprite assets;
    private static Animation panel;
    private static Animation dialog2;
    private static boolean gameOver2;
    private static boolean active;
    private static Image background;
    private static Graphics backBuffer;
    /**
     * While true, drawSelection draws the title frame once, before it switches Game.graphics to
     * the back buffer, and then clears this flag.
     */
    public static boolean firstFrame = true;
    private static boolean dirty;
    private static boolean flagA;
    private static boolean bonusActive2;
    private static int mode;
    private static int focusedUnit;
    private static int activeUnit;
    private static int boardTop;
    private static int cellFrame;
    private static int dragX;
    private static int dragY;
    private static int hintCount;
    private static boolean boardChanged;
    private static int boardLeft;
    private static int boardMinY;
    private static int titleX;
    private static int titleY;
    private static int boardWidth;
    private static int boardMaxY;
    private static int cellStep;
    private static int btnX;
    private static int btnY;
    private static int baseTimer;
    private static int slideTarget;
    private static int maxPos;
    private static int speedBoost;
    /**
     * Shared by both puzzles: while true the carrier is sliding, and picking, unloading and new
     * trips are blocked.
     */
    private static boolean animating;
    private static boolean solved;
    private static boolean failed;
    /**
     * Which side the carrier is on in both puzzles: true at the left column, false at the right;
     * it flips only when a slide finishes.
     */
    private static boolean autoFill;
    /**
     * Counts frames after solved becomes true; the exit fires on the call where it first exceeds
     * 15, which is 16 solved frames when it starts at zero.
     */
    private static int idleCounter;
    private static int cursorCol;
    /**
     * Cell states per row: 0, 1 and 2 select the sprite frame, and only 2 counts toward
     * completion; only rows 0 to 2 are read.
     */
    private static int[][] cells;
    private static int cursorRow;
    private static boolean hasBonus;
    private static boolean hideCursor;
    private static boolean dragging;
    private static int moveCount;
    private static int pairCount;
    /**
     * Slot 0 to 3 under the cursor on the current side, or -1 when both seats are full or no slot
     * on that side is available.
     */
    private static int selection;
    private static int sortStep;
    /**
     * Sum of trip costs in the four-item puzzle; above 15 sets failed, and the solve check also
     * requires it to be at most 15.
     */
    private static int moveTotal;
    private static int cellGap;
    private static int leftCol;
    private static int topRow;
    private static int sortMax;
    private static int endX;
    private static int rightCol;
    /**
     * Carrier seats of the four-item puzzle as item indices, -1 when empty; selA always fills
     * before selB.
     */
    private static int selA;
    private static int selB;
    /**
     * Carrier x in the four-item puzzle, kept between sortMax at the left and endX at the right.
     */
    private static int slideX2;
    private static int slideY2;
    private static int dragStep;
    private static int dragLeftX;
    private static int dragTopY;
    private static int dragRightX;
    private static int dragIndex;
    /**
     * Carrier seats of the six-slot puzzle as slot indices, -1 when empty; dragSecond takes a slot
     * only when both it and dragFirst are above 3.
     */
    private static int dragFirst;
    private static int dragSecond;
    /**
     * Carrier x in the six-slot puzzle, moved 4 pixels per frame and clamped to 240 at the left
     * and 406 at the right.
     */
    private static int slideDragX;
    private static int slideDragY;
    /**
     * Slot currently held under the pointer in the six-slot puzzle, or -1; while it is set,
     * dragIndex holds the same slot.
     */
    private static int pickedIndex2;
    /**
     * Per six-slot index: 1 once the slot has left the left column, 0 while it is still there.
     */
    private static int[] leftSlots2;
    /**
     * Per six-slot index: 1 while the slot is present in the right column, 0 otherwise.
     */
    private static int[] colCheck;
    private static int count;
    private static int[] flags;
    private static int lineMark;
    private static int lastIndex;
    private static int selectedCount;

    // True once every cell of the first three rows has reached state 2.
    private static boolean isBoardComplete() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cells[row][col] != 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws rows 0 to 2 on a grid 25 pixels wide and 60 high, so column 3 of row 1 lands at x =
     * 73, y = 105. A cell value other than 0, 1 or 2 keeps the frame used for the previous cell.
     */
    private static void drawBoard() {
        int frame = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                // columns 10 and 11 are hidden while no cursor column is set
                if (cursorCol != -1 || col != 10 && col != 11) {
                    if (cells[row][col] == 2) {
                        frame = 2;
                    }
                    if (cells[row][col] == 0) {
                        frame = 0;
                    }
                    if (cells[row][col] == 1) {
                        frame = 1;
                    }
                    Game.sprites[97].drawFrame(Game.graphics, frame, -2 + col * 25, 45 + row * 60, 0);
                }
            }
        }
        Game.drawBox(-14, 15, 204, 180);
        // Frame 7 is drawn over frame 6 at the same spot, so the bonus mark adds to the base
        // image.
        Game.sprites[75].drawFrame(Game.graphics, 6, 138, 50, 0);
        if (hasBonus) {
            Game.sprites[75].drawFrame(Game.graphics, 7, 138, 50, 0);
        }
        // The cursor uses the same cell-to-pixel formula as the cells, so a cursorCol of -1 places
        // it at x = -27.
        if (!hideCursor) {
            Game.sprites[31].drawFrame(Game.graphics, 21, -2 + 25 * cursorCol, 45 + 60 * cursorRow, 0);
        }
    }

    /**
     * Scans row by row and stops at the first cell in state 0; if no cell is 0, the cursor keeps
     * its previous position.
     */
    private static void findFirstEmptyCell() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cells[row][col] == 0) {
                    cursorCol = col;
                    cursorRow = row;
                    return;
                }
            }
        }
    }

    /**
     * Puts all four items in the left column (leftTaken all 0) and none on the right, empties both
     * seats, and places the carrier at sortMax on the left side. It also clears the total and the
     * failure and solve flags; idleCounter and speedBoost are not touched.
     */
    private static void resetSelection() {
        selection = 0;
        selA = -1;
        selB = -1;
        slideX2 = sortMax;
        animating = false;
        autoFill = true;
        failed = false;
        solved = false;
        moveTotal = 0;
        dirty = false;
        for (int index = 0; index < FrameSink.leftTaken.length; index++) {
            FrameSink.leftTaken[index] = 0;
        }
        for (int index = 0; index < FrameSink.rightPresent.length; index++) {
            FrameSink.rightPresent[index] = 0;
        }
    }

    /**
     * Handles one frame of the four-item puzzle in this order: confirm picks or undoes, direction
     * keys move the cursor, travel keys or button 359 start a trip, then the slide advances and
     * the failure and solve checks run. Because the solve test comes after the slide step, the
     * frame on which the carrier reaches the right can already count as solved.
     */
    private static void updateSelection() {
        int index = 0;
        int action;
        // Confirm (action 11 or 5) is ignored during a slide and after the puzzle has failed or
        // been solved.
        if (((action = Game.getKeyAction()) == 11 || action == 5) && !animating && !failed && !solved) {
            if (selection != -1) {
                // selB is tested before selA is filled, so the first confirm fills only selA and
                // the second fills selB.
                if (selA != -1 && selB == -1) {
                    selB = selection;
                }
                if (selA == -1) {
                    selA = selection;
                }
                // The picked item leaves its current side: on the left it is marked taken, on the
                // right it is marked absent.
                if (autoFill) {
                    FrameSink.leftTaken[selection] = 1;
                } else {
                    FrameSink.rightPresent[selection] = 0;
                }
                // After a first pick, the cursor jumps to the lowest-index slot still available on
                // this side, or to -1 if there is none, so a second pick needs no cursor move.
                if (selA != -1 && selB == -1) {
                    // move the cursor to the next item still available
                    if (autoFill) {
                        for (index = 0; index < FrameSink.rightPresent.length && FrameSink.leftTaken[index] == 1; index++) {}
                        if (index == FrameSink.leftTaken.length) {
                            index = -1;
                        }
                        selection = index;
                    } else {
                        for (index = 0; index < FrameSink.rightPresent.length && FrameSink.rightPresent[index] == 0; index++) {}
                        if (index == FrameSink.rightPresent.length) {
                            index = -1;
                        }
                        selection = index;
                    }
                }
                // With both seats taken the cursor is hidden, which also routes the next confirm
                // into the undo branch.
                if (selA != -1 && selB != -1) {
                    selection = -1;
                }
                Game.playSound(1, 66, false);
            } else {
                // undo the picked items and put them back
                if (selB != -1) {
                    // The cursor returns to the last item picked; selB is -1 when only selA was
                    // set, so in that case selA is used.
                    selection = selB;
                } else {
                    selection = selA;
                }
                if (autoFill) {
                    if (selA != -1) {
                        FrameSink.leftTaken[selA] = 0;
                    }
                    if (selB != -1) {
                        FrameSink.leftTaken[selB] = 0;
                    }
                } else {
                    if (selA != -1) {
                        FrameSink.rightPresent[selA] = 1;
                    }
                    if (selB != -1) {
                        FrameSink.rightPresent[selB] = 1;
                    }
                }
                selB = -1;
                selA = -1;
                Game.playSound(1, 62, false);
            }
        }
        // Moves are allowed only while a seat is free; index becomes -1 for a left key and +1 for
        // a right key.
        if ((Game.isKeyPressed(8) || Game.isKeyPressed(1) || Game.isKeyPressed(14) || Game.isKeyPressed(2)) && (selB == -1 || selA == -1)) {
            if (Game.isLeftKey()) {
                index = -1;
            }
            if (Game.isRightKey()) {
                index = 1;
            }
            // skip over slots that are not selectable in the current direction
            if (autoFill) {
                // Each unavailable slot pushes index one more step in the same direction, and the
                // +4 before % 4 wraps past either end. For example, selection 3 moving right with
                // slot 0 taken tests slot 0, then slot 1.
                while (FrameSink.leftTaken[(selection + index + 4) % 4] == 1) {
                    if (index < 0) {
                        index--;
                        continue;
                    }
                    index++;
                }
            } else {
                while (FrameSink.rightPresent[(selection + index + 4) % 4] == 0) {
                    if (index < 0) {
                        index--;
                        continue;
                    }
                    index++;
                }
            }
            selection = (selection + index + 4) % 4;
        }
        // A travel key pressed during a slide adds 10 to the step, so after two presses the
        // carrier moves 4 + 20 = 24 pixels per frame.
        if ((action == 10 || action == 3 || action == 12 || action == 4) && animating) {
            speedBoost += 10;
        }
        // A key trip needs a filled seat and the matching key: action 12 or 4 while on the left,
        // action 10 or 3 while on the right.
        if ((action == 10 || action == 3 || action == 12 || action == 4) && !animating
                && (!autoFill && (action == 10 || action == 3) && selA != -1 || autoFill && (action == 12 || action == 4) && selA != -1)) {
            animating = true;
            sortStep++;
            // The trip cost is the value of whichever seat holds the larger index; with only selA
            // filled, selB is -1, so selA's value is used.
            moveTotal += selB > selA ? FrameSink.itemValues[selB] : FrameSink.itemValues[selA];
            speedBoost = 0;
        }
        // Button 359 starts a trip only while the cursor is hidden. That is the case when both
        // seats are full or no slot was left on the side. This path sets boardChanged, while the
        // key path advances sortStep instead.
        if (selection == -1 && (selA != -1 || selB != -1) && !animating && Game.pointerReleased && Game.touchedButton != null && Game.touchedButton.id == 359 && !failed) {
            moveTotal += selB > selA ? FrameSink.itemValues[selB] : FrameSink.itemValues[selA];
            boardChanged = true;
            animating = true;
        }
        // Action 17 or button 304 leaves the puzzle: its state is reset, active is cleared and the
        // dialog is dropped.
        if (action == 17 || Game.pointerReleased && Game.touchedButton != null && Game.touchedButton.id == 304) {
            resetSelection();
            active = false;
            dialog2 = null;
            Game.touchedButton = null;
            Game.playSound(1, 64, false);
        }
        if (animating) {
            if (autoFill) {
                // Moving right, the step is 4 plus speedBoost. On reaching endX, the seated items
                // become present on the right, the seats empty and the carrier side flips.
                if ((slideX2 += 4 + speedBoost) > endX) {
                    slideX2 = endX;
                    animating = false;
                    autoFill = false;
                    if (selA != -1) {
                        FrameSink.rightPresent[selA] = 1;
                        selA = -1;
                    }
                    if (selB != -1) {
                        FrameSink.rightPresent[selB] = 1;
                        selB = -1;
                    }
                    speedBoost = 0;
                    int slot;
                    // This scan has no bound and stops at the first present slot; it relies on at
                    // least one seat having been filled before the trip began.
                    for (slot = 0; FrameSink.rightPresent[slot] == 0; slot++) {}
                    selection = slot;
                }
            } else if ((slideX2 -= 4 + speedBoost) < sortMax) {
                slideX2 = sortMax;
                animating = false;
                autoFill = true;
                if (selA != -1) {
                    FrameSink.leftTaken[selA] = 0;
                    selA = -1;
                }
                if (selB != -1) {
                    FrameSink.leftTaken[selB] = 0;
                    selB = -1;
                }
                speedBoost = 0;
                int slot;
                for (slot = 0; FrameSink.leftTaken[slot] == 1; slot++) {}
                selection = slot;
            }
        }
        // The check runs every frame and cost is added when a trip starts, so a trip that takes
        // the total from 13 to 17 fails the puzzle while the carrier is still sliding.
        if (moveTotal > 15) {
            failed = true;
        }
        // Solved needs all four items taken from the left, all four present on the right, the
        // carrier at the right and a total of at most 15.
        if (FrameSink.leftTaken[0] == 1 && FrameSink.leftTaken[1] == 1 && FrameSink.leftTaken[2] == 1 && FrameSink.leftTaken[3] == 1
                && FrameSink.rightPresent[0] == 1 && FrameSink.rightPresent[1] == 1 && FrameSink.rightPresent[2] == 1
                && FrameSink.rightPresent[3] == 1 && !autoFill && moveTotal <= 15) {
            solved = true;
        }
        // After solving, the exit waits until idleCounter exceeds 15, so the final state keeps
        // being drawn for 16 frames from a zero counter; then state becomes 8 and the game is
        // asked to exit.
        if (solved && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.touchedButton = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Renders the four-item puzzle into the back buffer. It assigns backBuffer to Game.graphics,
     * and that assignment remains in place after this method returns.
     */
    private static void drawSelection() {
        // Only the first call draws the title frame, and it draws it on whatever Game.graphics
        // held before the switch.
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        }
        (Game.graphics = backBuffer).drawImage(background, 0, 0, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, slideX2, slideY2, 0);
        // Icon 83 is used on the left side and 85 on the right. Its next frame, icon + 1, shows
        // the button pressed while button 359 is held with a loaded carrier, a hidden cursor and
        // no slide running.
        int icon = 83;
        if (!failed) {
            if (selB == -1 && selA == -1 || !autoFill) {
                if (!autoFill) {
                    icon = 85;
                }
            } else {
                icon = 83;
            }
            if (!Game.isRunning && !Game.dragging || Game.touchedButton == null || Game.touchedButton.id != 359 || selection != -1 || selB == -1 && selA == -1 || animating) {
                Game.sprites[75].drawFrame(Game.graphics, icon, btnX, btnY, 0);
            } else {
                Game.sprites[75].drawFrame(Game.graphics, icon + 1, btnX, btnY, 0);
            }
        }
        // Both loops only build the index col + 2 * row, from 0 to 3, and the y formula reduces to
        // topRow + index * cellGap. The items therefore stand in a single column; for example,
        // index 3 is drawn 3 * cellGap below topRow.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                if (FrameSink.leftTaken[col + (row << 1)] == 0) {
                    Game.sprites[90].drawFrame(Game.graphics, 1, leftCol, topRow + col * cellGap + (row << 1) * cellGap, 0);
                    Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[col + (row << 1)]).toString(), leftCol + 5, topRow + col * cellGap + (row << 1) * cellGap + 10, 0);
                    if ((row << 1) + col == selection && !failed) {
                        // The cursor bobs by 2 pixels, switching every 512 milliseconds with bit
                        // 0x200 of the clock.
                        Game.sprites[31].drawFrame(Game.graphics, 20, leftCol + 8, topRow + col * cellGap + (row << 1) * cellGap + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
                    }
                }
                if (FrameSink.rightPresent[col + (row << 1)] != 0) {
                    Game.sprites[90].drawFrame(Game.graphics, 1, rightCol, topRow + col * cellGap + (row << 1) * cellGap, 0);
                    Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[col + (row << 1)]).toString(), rightCol + 5, topRow + col * cellGap + (row << 1) * cellGap + 10, 0);
                    if ((row << 1) + col == selection && !failed) {
                        Game.sprites[31].drawFrame(Game.graphics, 20, rightCol + 8, topRow + col * cellGap + (row << 1) * cellGap + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
                    }
                }
            }
        }
        // Shows the running trip total.
        drawNumber(moveTotal, 139, 106, 36);
        // While the pointer is down and a seat is free, the item under the cursor follows the
        // pointer 45 pixels above it. The position is clamped so that y stays between boardMinY
        // and boardMaxY + 10, and x stays between boardLeft and 20 pixels short of the board's
        // right edge.
        if ((Game.dragging || Game.isRunning) && selection != -1 && (selA == -1 || selB == -1)) {
            int x = Game.offsetX;
            int y;
            if ((y = Game.offsetY - 45) < boardMinY) {
                y = boardMinY;
            }
            if (y > boardMaxY + 10) {
                y = boardMaxY + 10;
            }
            if (x < boardLeft) {
                x = boardLeft;
            }
            if (x > boardLeft + boardWidth - 20) {
                x = boardLeft + boardWidth - 20;
            }
            Game.sprites[90].drawFrame(Game.graphics, 1, x - 15, y - 15, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selection]).toString(), x - 5, y + 5, 0);
        }
        // Seated items ride with the carrier; the second is drawn 10 pixels right of the first and
        // 9 pixels lower.
        if (selA != -1) {
            Game.sprites[90].drawFrame(Game.graphics, 1, slideX2, slideY2 - 5, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selA]).toString(), slideX2 + 7, slideY2 + 7, 0);
        }
        if (selB != -1) {
            Game.sprites[90].drawFrame(Game.graphics, 1, slideX2 + 10, slideY2 + 4, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selB]).toString(), slideX2 + 17, slideY2 + 17, 0);
        }
        // On failure the button and cursors are skipped above, and string 201 is drawn in style 5.
        if (failed) {
            Game.sprites[122].setStyle(5);
            Game.sprites[122].drawString(Game.graphics, Game.lookupString(201), 68, 68, 20);
        }
    }

    /**
     * Handles one frame of the six-slot puzzle by touch alone. A press inside a column picks up a
     * slot, a release on the carrier cell seats it, a tap on the carrier unloads it, and button
     * 359 starts the slide. Grid hits use integer division, which truncates toward zero, so the
     * explicit x and y comparisons keep points just left of or above an area from counting as cell
     * 0.
     */
    private static void updateDrag() {
        if (Game.touchedButton != null && Game.touchedButton.id == 337 && !failed && !solved) {
            if (Game.dragging && pickedIndex2 == -1) {
                int x = Game.pressStartX;
                int y = Game.pressStartY;
                // Converts the press position to a grid cell. For example, with dragStep 40, a
                // press 50 pixels right of the column edge and 85 below dragTopY gives col 1, row
                // 2 and slot 5.
                int col = (autoFill ? x - dragLeftX : x - dragRightX) / dragStep;
                int row = (y - dragTopY) / dragStep;
                // The carrier cell is measured from baseTimer on the left side and from maxPos -
                // 25 on the right; only cell 0,0 is used.
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                int slot = (row << 1) + col;
                // The leftSlots2 lookup is the last test, so it runs only after the column and row
                // bounds have passed, when slot is always 0 to 5.
                if (col < 2 && row < 3 && x > dragLeftX && y > dragTopY && !animating && autoFill && (dragFirst == -1 || dragSecond == -1) && leftSlots2[slot] != 1) {
                    dragIndex = slot;
                    pickedIndex2 = slot;
                    leftSlots2[dragIndex] = 1;
                } else if (col < 2 && row < 3 && x > dragRightX && y > dragTopY && !animating && !autoFill && (dragFirst == -1 || dragSecond == -1)) {
                    dragIndex = slot;
                    if (colCheck[dragIndex] != 0) {
                        pickedIndex2 = dragIndex;
                        colCheck[dragIndex] = 0;
                    }
                }
                // A press on the carrier cell unloads both seats back to the current side.
                if (targetCol == 0 && targetRow == 0 && !animating && (x > baseTimer && autoFill || !autoFill && x > maxPos) && y > slideTarget) {
                    if (autoFill) {
                        if (dragSecond != -1) {
                            leftSlots2[dragSecond] = 0;
                            dragSecond = -1;
                        }
                        if (dragFirst != -1) {
                            leftSlots2[dragFirst] = 0;
                            dragFirst = -1;
                        }
                    } else {
                        if (dragSecond != -1) {
                            colCheck[dragSecond] = 1;
                            dragSecond = -1;
                        }
                        if (dragFirst != -1) {
                            colCheck[dragFirst] = 1;
                            dragFirst = -1;
                        }
                    }
                }
            } else if (Game.pointerReleased && pickedIndex2 != -1) {
                int x = Game.offsetX;
                // The drop point is taken 90 pixels above the pointer, the same offset drawDrag
                // uses to draw the held slot.
                int y = Game.offsetY - 90;
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                // Seating on the left: an empty first seat always accepts. The second seat accepts
                // only when both slot indices are above 3; otherwise the held slot returns to the
                // left column.
                if (targetCol == 0 && targetRow == 0 && x > baseTimer && y > slideTarget && (dragFirst == -1 || dragSecond == -1) && autoFill) {
                    if (dragFirst == -1) {
                        dragFirst = pickedIndex2;
                        pickedIndex2 = -1;
                    } else if (dragFirst != -1 && dragSecond == -1) {
                        if (dragFirst > 3 && pickedIndex2 > 3) {
                            dragSecond = pickedIndex2;
                            pickedIndex2 = -1;
                        } else if (dragFirst < 4 || pickedIndex2 < 4) {
                            leftSlots2[pickedIndex2] = 0;
                            pickedIndex2 = -1;
                        }
                    }
                } else if (targetCol == 0 && targetRow == 0 && x > maxPos - 25 && y > slideTarget && (dragFirst == -1 || dragSecond == -1) && !autoFill) {
                    if (dragFirst == -1) {
                        dragFirst = pickedIndex2;
                        pickedIndex2 = -1;
                    } else if (dragFirst != -1 && dragSecond == -1) {
                        if (dragFirst > 3 && pickedIndex2 > 3) {
                            dragSecond = pickedIndex2;
                            pickedIndex2 = -1;
                        } else if (dragFirst < 4 || pickedIndex2 < 4) {
                            colCheck[pickedIndex2] = 1;
                            pickedIndex2 = -1;
                        }
                    }
                } else if (targetCol != 0 || targetRow != 0 || targetCol == 0 && targetRow == 0 || x < baseTimer || y < slideTarget || x < maxPos && y > slideTarget) {
                    if (autoFill && (dragFirst == -1 || dragSecond == -1) && !animating) {
                        leftSlots2[dragIndex] = 0;
                        pickedIndex2 = -1;
                    } else if (!autoFill && (dragFirst == -1 || dragSecond == -1) && !animating) {
                        colCheck[dragIndex] = 1;
                        pickedIndex2 = -1;
                    }
                }
            } else if (Game.pointerReleased && pickedIndex2 == -1) {
                int x = Game.offsetX;
                int y = Game.offsetY;
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                if (targetCol == 0 && targetRow == 0 && x > baseTimer && y > slideTarget && (dragFirst != -1 || dragSecond != -1) && autoFill) {
                    if (dragSecond != -1) {
                        leftSlots2[dragSecond] = 0;
                        dragSecond = -1;
                    } else if (dragFirst != -1) {
                        leftSlots2[dragFirst] = 0;
                        dragFirst = -1;
                    }
                } else if (targetCol == 0 && targetRow == 0 && x > maxPos - 25 && y > slideTarget && (dragFirst != -1 || dragSecond != -1) && !autoFill) {
                    if (dragSecond != -1) {
                        colCheck[dragSecond] = 1;
                        dragSecond = -1;
                    } else if (dragFirst != -1) {
                        colCheck[dragFirst] = 1;
                        dragFirst = -1;
                    }
                }
            }
        } else if ((Game.isRunning || Game.pointerReleased) && pickedIndex2 != -1) {
            int x = Game.offsetX;
            int y = Game.offsetY;
            // dropped outside the board: return the picked item
            if ((x < boardLeft || x > boardLeft + boardWidth || y < boardMinY || y > boardMinY + boardMaxY) && Game.pointerReleased) {
                if (autoFill && leftSlots2[pickedIndex2] == 1) {
                    leftSlots2[pickedIndex2] = 0;
                    pickedIndex2 = -1;
                } else if (!autoFill && colCheck[pickedIndex2] == 0) {
                    colCheck[pickedIndex2] = 1;
                    pickedIndex2 = -1;
                }
            }
        }
        // Button 359 starts a trip only when nothing is held and at least one seat is filled.
        if (pickedIndex2 == -1 && (dragFirst != -1 || dragSecond != -1) && !animating && Game.pointerReleased && Game.touchedButton != null && Game.touchedButton.id == 359) {
            animating = true;
        }
        // Slides run at a fixed 4 pixels per frame between 240 and 406. Arriving on the right
        // marks the seated slots present there, arriving on the left clears their taken marks, and
        // in both cases the seats empty and the side flips.
        if (animating) {
            if (autoFill) {
                if ((slideDragX += 4) > 406) {
                    slideDragX = 406;
                    animating = false;
                    autoFill = false;
                    if (dragFirst != -1) {
                        colCheck[dragFirst] = 1;
                        dragFirst = -1;
                    }
                    if (dragSecond != -1) {
                        colCheck[dragSecond] = 1;
                        dragSecond = -1;
                    }
                    pickedIndex2 = -1;
                }
            } else if ((slideDragX -= 4) < 240) {
                slideDragX = 240;
                animating = false;
                autoFill = true;
                if (dragFirst != -1) {
                    leftSlots2[dragFirst] = 0;
                    dragFirst = -1;
                }
                if (dragSecond != -1) {
                    leftSlots2[dragSecond] = 0;
                    dragSecond = -1;
                }
                pickedIndex2 = -1;
            }
        }
        // Solved needs all six slots taken from the left, all six present on the right and the
        // carrier at the right; this puzzle keeps no cost total.
        if (leftSlots2[0] == 1 && leftSlots2[1] == 1 && leftSlots2[2] == 1 && leftSlots2[3] == 1 && leftSlots2[4] == 1 && leftSlots2[5] == 1 && colCheck[0] == 1 && colCheck[1] == 1 && colCheck[2] == 1 && colCheck[3] == 1 && colCheck[4] == 1 && colCheck[5] == 1 && !autoFill) {
            solved = true;
        }
        // Same delayed exit as in the four-item puzzle, and it shares idleCounter with it.
        if (solved && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.touchedButton = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Renders the six-slot puzzle on the current Game.graphics. Unlike drawSelection, it draws the
     * title frame on every call and draws no background image.
     */
    private static void drawDrag() {
        Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, slideDragX, slideDragY, 0);
        int icon = 83;
        if (dragFirst == -1 && dragSecond == -1 || !autoFill) {
            if (!autoFill) {
                icon = 85;
            }
        } else {
            icon = 83;
        }
        // Unlike in drawSelection, the pressed variant does not depend on whether a slide is
        // running.
        if (!Game.isRunning && !Game.dragging || Game.touchedButton == null || Game.touchedButton.id != 359 || pickedIndex2 != -1 || dragFirst == -1 && dragSecond == -1) {
            Game.sprites[75].drawFrame(Game.graphics, icon, btnX, btnY, 0);
        } else {
            Game.sprites[75].drawFrame(Game.graphics, icon + 1, btnX, btnY, 0);
        }
        // Cells are laid out 2 wide and 3 high with index col + 2 * row, the same mapping
        // updateDrag uses for hits, so slot 5 sits at column 1, row 2. Indices above 3 use frame 1
        // and the rest use frame 19.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                if (leftSlots2[col + (row << 1)] == 0) {
                    Game.sprites[90].drawFrame(Game.graphics, col + (row << 1) > 3 ? 1 : 19, dragLeftX + col * dragStep, dragTopY + row * dragStep, 0);
                }
                if (colCheck[col + (row << 1)] != 0) {
                    Game.sprites[90].drawFrame(Game.graphics, col + (row << 1) > 3 ? 1 : 19, dragRightX + col * dragStep, dragTopY + row * dragStep, 0);
                }
            }
        }
        // The held slot follows the pointer 90 pixels above it, clamped to the board, and is drawn
        // 30 pixels up and left of that point.
        if ((Game.dragging || Game.isRunning) && pickedIndex2 != -1 && (dragFirst == -1 || dragSecond == -1)) {
            int x = Game.offsetX;
            int y;
            if ((y = Game.offsetY - 90) < boardMinY) {
                y = boardMinY;
            }
            if (y > boardMinY + boardMaxY) {
                y = boardMinY + boardMaxY;
            }
            if (x < boardLeft) {
                x = boardLeft;
            }
            if (x > boardLeft + boardWidth - 20) {
                x = boardLeft + boardWidth - 20;
            }
            Game.sprites[90].drawFrame(Game.graphics, pickedIndex2 > 3 ? 1 : 19, x - 30, y - 30, 0);
        }
        // Seated slots ride the carrier; the second is drawn 45 pixels right of the first and 24
        // lower.
        if (dragFirst != -1) {
            Game.sprites[90].drawFrame(Game.graphics, dragFirst > 3 ? 1 : 19, slideDragX, slideDragY, 0);
        }
        if (dragSecond != -1) {
            Game.sprites[90].drawFrame(Game.graphics, dragSecond > 3 ? 1 : 19, slideDragX + 45, slideDragY + 24, 0);
        }
    }

    /**
     * Clears the bonus, cursor and counter fields, zeroes every entry of flags and sets lastIndex
     * to -1. The six-slot arrays, seats and carrier position keep their values.
     */
    private static void resetDrag() {
        lineMark = 0;
        for (int index = 0; index < flags.length; index++) {
            flags[index] = 0;
        }
        count = 0;
        lastIndex = -1;
        hasBonus = false;
        hideCursor = false;
        dirty = false;
        pairCount = 0;
        moveCount = 0;
        selectedCount = 0;
        dragging = false;
    }
}
