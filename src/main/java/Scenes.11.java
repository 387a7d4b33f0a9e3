/*
 * Runs three small pointer-driven puzzle scenes on shared static state, each with a reset method,
 * a per-frame input handler and drawing code. In the slot scene five pieces from Game.sprites[90]
 * go into five slots. In the grid scene nine pieces from Game.sprites[95] are dragged between a
 * tray and a 3 by 3 board. In the column scene three items are ferried one at a time between two
 * sides on a moving carrier. Handlers read Game.currentEvent and Game's pointer flags, consume
 * events by nulling Game.currentEvent, and reset their scene once a pending dialog's transition
 * has finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Scenes implements GameListener {

    // ── Layout — cell grid frame ──────────────────────────────────────────
    private static final int DRAW_SLOT_W = 350;
    private static final int DRAW_SLOT_H = 250;
    private static final int DRAW_BONUS_X = 400;
    private static final int DRAW_BONUS_Y = 70;

    // ── Layout — grid scene background ────────────────────────────────────
    private static final int BAR_Y = 113;

    // ── Layout — movement ─────────────────────────────────────────────────
    private static final int MOVE_Y_STEP = 4;

    public static int score;

    /**
     * Raised by each handler while something is held or chosen; only the three reset methods clear
     * it.
     */
    private static boolean needsRedraw = false;

    /**
     * Once set by the hint logic, blocks all column input and further hint updates; only
     * resetColumns clears it.
     */
    private static boolean autoSolving;
    /**
     * Item index 0 to 2 currently picked up in the column scene, or -1 when nothing is held.
     */
    private static int heldColumn;
    /**
     * Item of the most recent pick; the fire-drop branches return this item, not heldColumn, to
     * its side.
     */
    private static int selectedColumn;
    /**
     * Per item, 1 once it has left the left side and 0 while it sits there.
     */
    private static int[] cutCursorY;
    /**
     * Per item, 1 while it sits on the right side and 0 otherwise; a right-side pick clears it.
     */
    private static int[] colCounts;

    /**
     * Stands in for Game.firePressed when a held item is put back outside event 337; cleared after
     * that use.
     */
    public static boolean cursorActive;
    /**
     * When dialogPending is set and this sprite reports isFinished, the active handler resets its
     * scene and drops the reference.
     */
    private static Sprite transition;
    private static Image background;
    /**
     * Target that drawGrid installs as Game.screenGraphics.
     */
    private static Graphics backBuffer;
    /**
     * levelComplete, ended, state, bonusPending and finished are written only in the column
     * scene's completion step.
     */
    private static boolean levelComplete;
    private static boolean ended;
    private static int state;
    private static boolean bonusPending;
    /**
     * Read and cleared here only; together with a finished transition it triggers the scene reset.
     */
    private static boolean dialogPending;
    /**
     * True once all three items are on the right with the carrier there too; it shuts off event
     * 337 handling and starts finishDelay.
     */
    private static boolean allStacked;
    private static int finishDelay;
    /**
     * Per position hint value: 3 and 8 come from the two watched layouts, 5 replaces the 3 when
     * auto-solving starts, 0 means none.
     */
    private static int[] hintMarks;
    /**
     * Counts consecutive calls, not trips, during which a watched layout holds; any other layout
     * resets it to 0.
     */
    private static int badMoveCount;
    private static boolean moveMade;
    private static int maxItems;
    private static int buttonX = 125;
    private static int menuCode = 101;
    private static int leftBarY = 429;
    private static int rightBarY = 550;
    /**
     * Five actors whose animators advance by Game.frameDelta on every handleColumnInput call.
     */
    private static Actor[] handSprites;
    private static boolean firstFrame2 = true;
    private static int dropY = 0;
    private static int gridRows;
    private static int trayY = 342;
    private static int rowSpacing = 75;
    private static int boardWidth = 560;
    /**
     * Item cells: leftStartX or altBaseX is the edge on each side along pointer y, rowBaseY the
     * edge along 480 minus pointer x, cellSize3 the cell size, giving one column of three cells.
     */
    private static int altBaseX;
    /**
     * Carrier slot: leftSlotX or rightSlotX is its edge along pointer y, dropBaseY along 480 minus
     * pointer x; the slot is a single slotSize cell.
     */
    private static int rightSlotX;
    private static int dropBaseY;
    private static int leftSlotX;
    private static int rowBaseY;
    private static int leftStartX;
    private static int cellSize3;
    /**
     * Side the carrier is on; it flips only when a trip finishes.
     */
    private static boolean onLeftSide;
    /**
     * True while the carrier travels; loading and unloading are refused meanwhile.
     */
    private static boolean dragging;
    /**
     * Item loaded on the carrier, or -1 when it is empty.
     */
    private static int dragX;
    /**
     * Carrier position, moved 4 px per frame between 240 on the left and 406 on the right.
     */
    private static int dragY;
    /**
     * Board cell of the last grid-scene press, or -1 after a tray press; a cancelled drag puts the
     * piece back here.
     */
    private static int gridIndex;
    /**
     * Tray cell 0 to 9 of the last tray press, or -1 after a board press.
     */
    private static int trayIndex;
    private static int moveCount;
    private static int columnX2 = 560 + 120;
    private static int baseX2 = 160;
    private static int baseY = 120;
    private static int buttonBase;
    /**
     * Per target slot of the slot scene, the two drawFrame coordinates of the placed piece.
     */
    private static int[][] slotPositions;
    /**
     * Nine board cells in row-major order, each a piece index 0 to 8 or -1 when empty.
     */
    private static int[] grid;
    /**
     * Chosen piece in the slot scene as a sprite frame 4 to 8, or -1 when none is chosen.
     */
    private static int cursorBase;
    private static int cellSize = 40;
    private static int gridBaseX = 90;
    private static int gridBaseY = 60;
    private static int slotSize;
    private static int trayX2 = 90;
    private static int gridSpacing = 120;
    private static int animationStep = 0;
    /**
     * Board cell a held piece was lifted from, or -1 when it came from the tray; decides swap
     * versus place on drop.
     */
    private static int barPos;
    /**
     * Piece 0 to 8 held in the grid scene, or -1.
     */
    private static int barIndex;
    /**
     * Per piece of the slot scene, 1 once that piece's frame sits in some slot; indexed by frame
     * minus 4.
     */
    private static int[] bestScores = {0, 0, 0, 0, 0};
    /**
     * Per target slot, the frame 4 to 8 placed there; 0 can mark empty because placed frames start
     * at 4.
     */
    private static int[] counts = {0, 0, 0, 0, 0};
    /**
     * Line endpoints as x1, y1, x2, y2; drawCells draws the first buttonBase rows.
     */
    private static int[][] cellBounds;
    /**
     * Per tray piece, 1 while it is off the tray, held or on the board, and 0 while it is shown in
     * the tray.
     */
    private static int[] cutCursorX;
    private static int endY = 130;

    private static boolean finished;

    /**
     * Clears and clips the rectangle first so old lines and strokes spilling past it don't remain,
     * then restores the clip to the full 800 by 480 area so later drawing isn't cut off.
     */
    private static void drawCells() {
        Game.clearRectMirrored(Game.screenGraphics, DRAW_BONUS_X, DRAW_BONUS_Y, DRAW_SLOT_W, DRAW_SLOT_H);
        Game.setClipMirrored(Game.screenGraphics, DRAW_BONUS_X, DRAW_BONUS_Y, DRAW_SLOT_W, DRAW_SLOT_H);
        // Each cell line is drawn five times, offset by one pixel, to make it thicker
        for (int i5 = 0; i5 < buttonBase; i5++) {
            Game.drawLineMirrored(Game.screenGraphics, cellBounds[i5][0], cellBounds[i5][1], cellBounds[i5][2], cellBounds[i5][3]);
            Game.drawLineMirrored(Game.screenGraphics, cellBounds[i5][0] - 1, cellBounds[i5][1], cellBounds[i5][2] - 1, cellBounds[i5][3]);
            Game.drawLineMirrored(Game.screenGraphics, cellBounds[i5][0], cellBounds[i5][1] - 1, cellBounds[i5][2], cellBounds[i5][3] - 1);
            Game.drawLineMirrored(Game.screenGraphics, cellBounds[i5][0] + 1, cellBounds[i5][1], cellBounds[i5][2] + 1, cellBounds[i5][3]);
            Game.drawLineMirrored(Game.screenGraphics, cellBounds[i5][0], cellBounds[i5][1] + 1, cellBounds[i5][2], cellBounds[i5][3] + 1);
        }
        Game.setClipMirrored(Game.screenGraphics, 0, 0, 800, 480);
    }

    /**
     * counts and bestScores must be cleared together, since handleSlotPick indexes bestScores by
     * the frame stored in counts.
     */
    private static void resetSelection() {
        cursorBase = -1;
        needsRedraw = false;
        for (int iReset = 0; iReset < counts.length; iReset++) {
            counts[iReset] = 0;
        }
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = 0;
        }
    }

    /**
     * A fire press on a piece button picks that piece; on a slot it places the picked piece,
     * replacing any piece already there.
     */
    private static void handleSlotPick() {
        if (Game.firePressed && Game.currentEvent != null) {
            switch (Game.currentEvent.code) {
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                    // Buttons 321 to 325 map to frames 4 to 8; for example 323 gives 323 - 321 + 4
                    // = 6.
                    cursorBase = (Game.currentEvent.code - 321) + 4;
                    Game.currentEvent = null;
                    break;
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    if (cursorBase != -1) {
                        // Slot buttons 326 to 330 are slots 0 to 4. An occupied slot first clears
                        // its old piece's flag so bestScores stays in step with counts.
                        if (counts[Game.currentEvent.code - 326] == 0) {
                            counts[Game.currentEvent.code - 326] = cursorBase;
                            bestScores[cursorBase - 4] = 1;
                        } else if (counts[Game.currentEvent.code - 326] != 0) {
                            bestScores[counts[Game.currentEvent.code - 326] - 4] = 0;
                            counts[Game.currentEvent.code - 326] = cursorBase;
                            bestScores[cursorBase - 4] = 1;
                        }
                    } else {
                        // With no piece chosen, a slot press returns at once, skipping the redraw
                        // flag and the dialog check for this frame.
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        if (cursorBase != -1) {
            needsRedraw = true;
        }
        if (dialogPending && transition != null && transition.isFinished()) {
            resetSelection();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
    }

    /**
     * Frames 0 to 2 go 120 apart along the third drawFrame argument, frame 3 at trayY and trayX2,
     * then piece buttons, then placed pieces on top.
     */
    private static void drawTrays() {
        for (int i3 = 0; i3 < 3; i3++) {
            Game.sprites[90].drawFrame(Game.screenGraphics, i3, gridBaseY, gridBaseX + gridSpacing * i3, 0, 0, 0);
        }
        Game.sprites[90].drawFrame(Game.screenGraphics, 3, trayY, trayX2, 0, 0, 0);
        // Buttons use frames 15 to 19: three stacked 75 apart at boardWidth, two at columnX2.
        // Frame 20 goes underneath the chosen one, matched by cursorBase == i2 + 4.
        for (int i2 = 0; i2 < 5; i2++) {
            if (i2 < 3) {
                if (cursorBase == i2 + 4) {
                    Game.sprites[90].drawFrame(Game.screenGraphics, 20, boardWidth, baseY + rowSpacing * i2, 0, 0, 0);
                }
                Game.sprites[90].drawFrame(Game.screenGraphics, i2 + 15, boardWidth, baseY + rowSpacing * i2, 0, 0, 0);
            } else {
                if (cursorBase == i2 + 4) {
                    Game.sprites[90].drawFrame(Game.screenGraphics, 20, columnX2, baseX2 + rowSpacing * (i2 - 3), 0, 0, 0);
                }
                Game.sprites[90].drawFrame(Game.screenGraphics, i2 + 15, columnX2, baseX2 + rowSpacing * (i2 - 3), 0, 0, 0);
            }
        }
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] != 0) {
                Game.sprites[90].drawFrame(Game.screenGraphics, counts[i], slotPositions[i][0], slotPositions[i][1], 0, 0, 0);
            }
        }
    }

    /**
     * Empties every board cell, returns all pieces to the tray and drops any held piece.
     */
    private static void resetGrid() {
        barIndex = -1;
        gridRows = -1;
        needsRedraw = false;
        for (int iReset = 0; iReset < grid.length; iReset++) {
            grid[iReset] = -1;
        }
        for (int i = 0; i < cutCursorX.length; i++) {
            cutCursorX[i] = 0;
        }
    }

    /**
     * On event 331 one branch picks a piece up at Game.pressX and Game.pressY, another drops the
     * held piece at the last pointer position: into an empty cell, by swap, or back to the tray.
     */
    private static void handleGridInput() {
        if (Game.currentEvent == null || Game.currentEvent.code != 331) {
            // Without event 331, a held piece is cancelled when Game.isPaused is false or
            // Game.firePressed is set: a tray piece returns to the tray, a board piece to cell
            // gridIndex.
            if ((!Game.isPaused || Game.firePressed) && barIndex != -1) {
                if (trayIndex != -1) {
                    cutCursorX[barIndex] = 0;
                    barPos = -1;
                    barIndex = -1;
                } else if (gridIndex != -1) {
                    grid[gridIndex] = barIndex;
                    barPos = -1;
                    barIndex = -1;
                }
            }
        } else if (Game.isPaused && barIndex == -1) {
            // Tray is 2 x 5 cells of 59 px, board is 3 x 3 cells of 78 px
            int i = 480 - Game.pressX;
            int i2 = Game.pressY;
            // The > checks matter because division truncates toward zero, so up to 58 px before an
            // edge would also give 0. Example: pressY 630, pressX 200 give i 280, column (630 -
            // 560) / 59 = 1, row (280 - 120) / 59 = 2, trayIndex 2 * 2 + 1 = 5.
            int i3 = (i2 - 560) / 59;
            int i4 = (i - 120) / 59;
            int i5 = (i2 - 135) / 78;
            int i6 = (i - 113) / 78;
            if (i4 < 5 && i3 < 2 && i2 > 560 && i > 120) {
                trayIndex = (i4 * 2) + i3;
                gridIndex = -1;
                // Tray cell 9 fits the 2 by 5 layout but has no piece, as pieces run 0 to 8.
                if (trayIndex == 9) {
                    return;
                }
                if (cutCursorX[trayIndex] != 1) {
                    barIndex = trayIndex;
                    cutCursorX[barIndex] = 1;
                }
            } else if (i6 < 3 && i5 < 3 && i2 > 135 && i > 113) {
                // Board index is row * 3 + column; lifting clears the cell and records its origin
                // in barPos.
                gridIndex = (i6 * 3) + i5;
                trayIndex = -1;
                if (grid[gridIndex] != -1) {
                    barPos = gridIndex;
                    barIndex = grid[gridIndex];
                    grid[gridIndex] = -1;
                }
            }
        } else if (!Game.isGameOver || barIndex == -1) {
            if (Game.firePressed && barIndex != -1) {
                int i7 = 480 - Game.lastPointerX;
                int i8 = Game.lastPointerY;
                int i9 = (i8 - 135) / 78;
                int i10 = (i7 - 113) / 78;
                // From the tray an empty cell takes the piece; an occupied one takes it and sends
                // its previous piece back to the tray.
                if (i10 < 3 && i9 < 3 && i8 > 135 && i7 > 113 && barPos == -1) {
                    int i11 = (i10 * 3) + i9;
                    if (grid[i11] == -1) {
                        grid[i11] = barIndex;
                        cutCursorX[barIndex] = 1;
                        barIndex = -1;
                    } else {
                        cutCursorX[grid[i11]] = 0;
                        grid[i11] = barIndex;
                        barIndex = -1;
                    }
                } else if (i10 < 3 && i9 < 3 && i8 > 135 && i7 > 113 && barPos != -1) {
                    int i12 = (i10 * 3) + i9;
                    grid[barPos] = grid[i12];
                    grid[i12] = barIndex;
                    barIndex = -1;
                    barPos = -1;
                } else {
                    cutCursorX[barIndex] = 0;
                    barPos = -1;
                    barIndex = -1;
                }
                // The event is consumed only after a drop.
                Game.currentEvent = null;
            } else if (!Game.isPaused && barIndex != -1) {
                if (trayIndex != -1) {
                    cutCursorX[barIndex] = 0;
                    barPos = -1;
                    barIndex = -1;
                } else if (gridIndex != -1) {
                    grid[gridIndex] = barIndex;
                    barPos = -1;
                    barIndex = -1;
                }
            }
        }
        if (barIndex != -1) {
            needsRedraw = true;
        }
        // A finished dialog transition restarts the grid scene.
        if (dialogPending && transition != null && transition.isFinished()) {
            resetGrid();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
    }

    private static void drawGrid() {
        // Only on the first call, frames 0 and 10 go to the graphics in use before the switch.
        if (firstFrame2) {
            firstFrame2 = false;
            Game.sprites[95].drawFrame(Game.screenGraphics, 0, 125, BAR_Y, 0, 0, 0);
            Game.sprites[95].drawFrame(Game.screenGraphics, 10, 550, 100, 0, 0, 0);
        }
        // Game.screenGraphics stays pointed at backBuffer after return, so later drawing through
        // it lands there unless reassigned.
        Game.screenGraphics = backBuffer;
        Game.screenGraphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 9; i++) {
            // Tray pieces sit at 557 for even i and 616 for odd i, rows 57 apart; for i = 5 the
            // frame goes at 616, 108 + 57 * 2 = 222.
            if (cutCursorX[i] != 1) {
                Game.sprites[95].drawFrame(Game.screenGraphics, 11 + i, 616 - (59 * ((i + 1) % 2)), 108 + (57 * (i / 2)), 0, 0, 0);
            }
            if (grid[i] != -1) {
                // Cell i goes at column i % 3 and row i / 3, 80 px apart, so cell 4 lands at 215,
                // 205; piece 0 uses frame 1.
                Game.sprites[95].drawFrame(Game.screenGraphics, 1 + grid[i], 135 + (80 * (i % 3)), 125 + (80 * (i / 3)), 0, 0, 0);
            }
        }
        if ((Game.isGameOver || Game.isPaused) && barIndex != -1) {
            // Dragged piece follows the pointer, kept inside the play area
            int i4 = (480 - Game.lastPointerX) - 40;
            int i5 = Game.lastPointerY - 40;
            // Pointer y feeds the first drawFrame coordinate, clamped to 30 to 730, and 480 minus
            // pointer x the second, clamped to 75 to 330.
            if (i5 < 30) {
                i5 = 30;
            }
            if (i5 > 730) {
                i5 = 730;
            }
            if (i4 < 75) {
                i4 = 75;
            }
            if (i4 > 330) {
                i4 = 330;
            }
            Game.sprites[95].drawFrame(Game.screenGraphics, 1 + barIndex, i5, i4, 0, 0, 0);
        }
    }

    /**
     * All items start on the left, the carrier empty at the left end, nothing held, hints and trip
     * count cleared.
     */
    private static void resetColumns() {
        heldColumn = -1;
        dragX = -1;
        dragY = 240;
        dragging = false;
        onLeftSide = true;
        autoSolving = false;
        allStacked = false;
        needsRedraw = false;
        moveCount = 0;
        finishDelay = 0;
        for (int iReset = 0; iReset < cutCursorY.length; iReset++) {
            cutCursorY[iReset] = 0;
        }
        for (int i = 0; i < colCounts.length; i++) {
            colCounts[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            hintMarks[i] = 0;
        }
    }

    /**
     * Runs in fixed order: input for event 337, trip start on event 359, the dialog reset, carrier
     * movement, hint checks, animator updates and the completion test.
     */
    private static void handleColumnInput() {
        if (Game.currentEvent != null && Game.currentEvent.code == 337 && !autoSolving && !allStacked) {
            // The press must land in the single column on the carrier's side, rows 0 to 2; on the
            // left the item must still be there and the carrier idle and empty.
            if (Game.isPaused && heldColumn == -1) {
                int i13 = 480 - Game.pressX;
                int i14 = Game.pressY;
                int i16 = (onLeftSide ? i14 - leftStartX : i14 - altBaseX) / cellSize3;
                int i17 = (i13 - rowBaseY) / cellSize3;
                if (i16 == 0 && i17 < 3 && i14 > leftStartX && i13 > rowBaseY && onLeftSide && !dragging && cutCursorY[i17] == 0 && dragX == -1) {
                    selectedColumn = i17;
                    heldColumn = i17;
                    cutCursorY[selectedColumn] = 1;
                } else if (i16 == 0 && i17 < 3 && i14 > altBaseX && i13 > rowBaseY && !onLeftSide && !dragging && dragX == -1) {
                    selectedColumn = i17;
                    if (colCounts[selectedColumn] != 0) {
                        heldColumn = selectedColumn;
                        colCounts[selectedColumn] = 0;
                    } else {
                        heldColumn = -1;
                    }
                }
            } else if (Game.isPaused && heldColumn != -1) {
                // With an item held, pressing the slot while the carrier is loaded unloads it to
                // the carrier's side and drops the hold.
                int i18 = 480 - Game.pressX;
                int i19 = Game.pressY;
                // The right-side slot test adds 25 before dividing.
                int i20 = (onLeftSide ? i19 - leftSlotX : (i19 - rightSlotX) + 25) / slotSize;
                int i21 = (i18 - dropBaseY) / slotSize;
                if (i20 == 0 && i21 == 0 && !dragging && ((i19 > leftSlotX && onLeftSide) || (!onLeftSide && i19 > rightSlotX)) && i18 > dropBaseY && dragX != -1) {
                    if (onLeftSide) {
                        cutCursorY[dragX] = 0;
                    } else {
                        colCounts[dragX] = 1;
                    }
                    dragX = -1;
                    heldColumn = -1;
                }
            } else if (!Game.isGameOver || heldColumn == -1) {
                // Over an empty slot the held item is loaded into dragX; elsewhere it goes back to
                // its side. Here the converted pointer x is shifted by 90, unlike the other tests.
                if (Game.firePressed && heldColumn != -1) {
                    int i = (480 - Game.lastPointerX) - 90;
                    int i2 = Game.lastPointerY;
                    int i3 = (onLeftSide ? i2 - leftSlotX : (i2 - rightSlotX) + 25) / slotSize;
                    int i4 = (i - dropBaseY) / slotSize;
                    if (i3 == 0 && i4 == 0 && i2 > leftSlotX && i > dropBaseY && dragX == -1 && onLeftSide) {
                        dragX = heldColumn;
                        heldColumn = -1;
                    } else if (i3 == 0 && i4 == 0 && i2 > rightSlotX - 25 && i > dropBaseY && dragX == -1 && !onLeftSide) {
                        dragX = heldColumn;
                        heldColumn = -1;
                    } else if (onLeftSide && dragX == -1) {
                        cutCursorY[selectedColumn] = 0;
                        heldColumn = -1;
                    } else if (!onLeftSide && dragX == -1) {
                        colCounts[selectedColumn] = 1;
                        heldColumn = -1;
                    }
                } else if (Game.firePressed && heldColumn == -1) {
                    int i22 = 480 - Game.lastPointerX;
                    int i23 = Game.lastPointerY;
                    int i24 = (onLeftSide ? i23 - leftSlotX : (i23 - rightSlotX) + 25) / slotSize;
                    int i25 = (i22 - dropBaseY) / slotSize;
                    if (i24 == 0 && i25 == 0 && i23 > leftSlotX && i22 > dropBaseY && dragX != -1 && onLeftSide && !dragging) {
                        cutCursorY[selectedColumn] = 0;
                        dragX = -1;
                    } else if (i24 == 0 && i25 == 0 && i23 > rightSlotX - 25 && i22 > dropBaseY && dragX != -1 && !onLeftSide && !dragging) {
                        colCounts[selectedColumn] = 1;
                        dragX = -1;
                    }
                }
            }
        } else if ((Game.isGameOver || Game.firePressed || cursorActive) && heldColumn != -1 && !autoSolving && (Game.firePressed || cursorActive)) {
            if (onLeftSide && cutCursorY[heldColumn] == 1 && dragX == -1) {
                cutCursorY[heldColumn] = 0;
                heldColumn = -1;
            } else if (!onLeftSide && colCounts[heldColumn] == 0 && dragX == -1) {
                colCounts[heldColumn] = 1;
                heldColumn = -1;
            }
            if (cursorActive) {
                cursorActive = false;
            }
        }
        if (heldColumn != -1) {
            needsRedraw = true;
        }
        // A trip may start from the right at any time but from the left only with an item loaded;
        // an item in hand blocks it.
        if (heldColumn == -1 && (!onLeftSide || (onLeftSide && dragX != -1))) {
            if (!dragging && Game.firePressed && Game.currentEvent != null && Game.currentEvent.code == 359 && !autoSolving) {
                dragging = true;
                moveCount++;
                moveMade = true;
            }
        }
        if (dialogPending && transition != null && transition.isFinished()) {
            resetColumns();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
        // From 240 the 42nd step of 4 reaches 408, past 406, so a trip takes 42 frames and ends
        // clamped. Arrival on the left returns the load there, on the right marks it there.
        if (dragging) {
            if (!onLeftSide) {
                dragY -= MOVE_Y_STEP;
                if (dragY < 240) {
                    dragY = 240;
                    dragging = false;
                    onLeftSide = true;
                    if (dragX != -1) {
                        cutCursorY[dragX] = 0;
                    }
                    dragX = -1;
                    heldColumn = -1;
                }
            } else {
                dragY += MOVE_Y_STEP;
                if (dragY > 406) {
                    dragY = 406;
                    dragging = false;
                    onLeftSide = false;
                    colCounts[dragX] = 1;
                    dragX = -1;
                    heldColumn = -1;
                }
            }
        }
        if (!autoSolving) {
            // Watches two layouts on either side, on the left through cutCursorY and on the right
            // through colCounts: items 0 and 1 without 2 here, items 1 and 2 without 0 in the
            // inner test. Neither counts while Game.isGameOver or Game.isPaused is set.
            if ((cutCursorY[0] != 0 || cutCursorY[0] != cutCursorY[1] || cutCursorY[2] != 1 || Game.isGameOver || Game.isPaused) && (colCounts[0] != 1 || colCounts[0] != colCounts[1] || colCounts[2] != 0 || Game.isGameOver || Game.isPaused)) {
                if ((cutCursorY[0] != 1 || cutCursorY[1] != cutCursorY[2] || cutCursorY[2] != 0 || Game.isGameOver || Game.isPaused) && (colCounts[0] != 0 || colCounts[1] != colCounts[2] || colCounts[2] != 1 || Game.isGameOver || Game.isPaused)) {
                    // Neither layout: hints are cleared and the count restarts.
                    for (int i26 = 0; i26 < 3; i26++) {
                        hintMarks[i26] = 0;
                    }
                    badMoveCount = 0;
                } else {
                    hintMarks[2] = 3;
                    hintMarks[1] = 8;
                    // On the fourth consecutive matching frame, if the layout sits on the side the
                    // carrier just left, auto-solving starts and the 3 becomes 5.
                    badMoveCount++;
                    if (badMoveCount > 3 && ((cutCursorY[0] == 1 && cutCursorY[1] == cutCursorY[2] && cutCursorY[2] == 0 && !Game.isGameOver && !onLeftSide) || (colCounts[0] == 0 && colCounts[1] == colCounts[2] && colCounts[2] == 1 && !Game.isGameOver && onLeftSide))) {
                        hintMarks[2] = 5;
                        autoSolving = true;
                    }
                }
            } else {
                // Same rule for the first layout, marking positions 0 and 1 instead of 1 and 2.
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                badMoveCount++;
                if (badMoveCount > 3 && ((cutCursorY[0] == 0 && cutCursorY[0] == cutCursorY[1] && cutCursorY[2] == 1 && !onLeftSide && !Game.isGameOver) || (colCounts[0] == 1 && colCounts[0] == colCounts[1] && colCounts[2] == 0 && onLeftSide && !Game.isGameOver))) {
                    hintMarks[1] = 5;
                    autoSolving = true;
                }
            }
        }
        for (int i27 = 0; i27 < 5; i27++) {
            handSprites[i27].animator.update(Game.frameDelta);
        }
        // Completion needs every item off the left and on the right, with the carrier on the
        // right.
        if (cutCursorY[0] == 1 && cutCursorY[1] == 1 && cutCursorY[2] == 1 && colCounts[0] == 1 && colCounts[1] == 1 && colCounts[2] == 1 && !onLeftSide) {
            allStacked = true;
        }
        if (allStacked) {
            // Counting from 0, the 26th call after completion takes the count above 25, sets the
            // end flags, consumes the event and requests exit.
            finishDelay++;
            if (finishDelay > 25) {
                state = 8;
                bonusPending = true;
                finished = true;
                levelComplete = false;
                ended = false;
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
        }
    }

}
