/*
 * Keeps the state and per-frame logic of puzzle scenes in static fields that every method here
 * reads and writes directly. The main puzzle moves six pieces, three of each of two kinds, between
 * a left and a right bank using a carrier with two seats. updateBoard turns pointer and key events
 * into pick-ups, drops and crossings, and drawPieces2 paints that same state each frame.
 * drawBoard3 paints a separate 5x5 tile board through an off-screen buffer, and resetBoard2 and
 * resetRows put their puzzles back at a start. Pointer input is rotated on the way in: the board's
 * x comes from the pointer's y, and its y from 480 minus the pointer's x.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and methods are static, so one set of scene state is shared no matter how many
 * instances exist.
 */
final class Scenes implements GameListener {
    public static int score;

    /**
     * Scene state code; updateBoard sets it to 8 when the bank puzzle is solved.
     */
    private static int state;
    public static int level;

    private static boolean finished2;
    /**
     * Five animated hint sprites; updateBoard advances all five each frame, and drawPieces2 uses
     * entries 0 and 3.
     */
    private static Actor[] handSprites;
    /**
     * When set and finished while dialogPending is true, updateBoard restarts the bank puzzle and
     * drops this reference.
     */
    private static Sprite transition;
    private static boolean bonusPending;
    private static boolean dialogPending;
    private static Image background;
    /**
     * Off-screen target that drawBoard3 installs as Game.screenGraphics.
     */
    private static Graphics backBuffer;
    /**
     * True until drawBoard3's first call, the only call that paints the 5x5 tile cells.
     */
    private static boolean firstFrame2 = true;

    private static boolean needsRedraw = false;
    private static boolean levelComplete;
    private static boolean ended;
    private static int gridLeft;
    private static int dragMode;
    private static int activeItem;
    private static int gridBottom;
    private static int boardX;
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
    /**
     * Set when the piece-count rule fails; while true, pick-up and drop input and further rule
     * checks are skipped, the crossing button is hidden and text 201 is shown, until resetBoard2
     * clears it.
     */
    private static boolean autoSolving;
    /**
     * Which bank the carrier is parked at or leaving; selects clickCounts or clickTotals and the x
     * origin used for hit tests.
     */
    private static boolean onLeftSide;
    /**
     * Per-kind hint codes: 0 none, 3 and 8 the animated hints, 5 the failure frame; index 2 is
     * only ever cleared.
     */
    private static int[] hintMarks;

    /**
     * Frames in a row in which the rule has failed; back to 0 as soon as it holds.
     */
    private static int badMoveCount;
    /**
     * Frames counted after the puzzle is solved before the scene is left.
     */
    private static int finishDelay;

    /**
     * Cell indices 0-24 on the 5x5 board, -1 when unset; cell n is column n % 5, row n / 5.
     */
    private static int goalA;
    private static int goalB;

    /**
     * Per-cell frame offsets for sprite 95, indexed [column][row]; base 21 gives the plain tile,
     * base 26 the highlighted one.
     */
    private static int[][] boardCells;

    private static Sprite cursorSprite;
    private static Sprite shadowSprite;
    /**
     * Cell index of the piece held under the pointer, -1 when none.
     */
    private static int dragCell;

    private static int moveCount2;
    /**
     * Left bank, index column*3+row: 0 means the piece is on this bank, 1 means it has left it.
     */
    private static int[] clickCounts;

    /**
     * Right bank with the opposite sense: 1 means the piece is here, 0 means it is not.
     */
    private static int[] clickTotals;
    private static int cellPitch;
    private static int slotStartX;
    private static int slotStartY;
    private static int altSlotX;

    /**
     * Cell hit by the last pick-up touch; a rejected drop restores this cell.
     */
    private static int dragIndex;
    /**
     * Carrier seats: each holds a cell index or -1; clickIndex fills first, slotB second.
     */
    private static int clickIndex;
    private static int slotB;
    /**
     * Carrier's x position, 240 at the left bank and 406 at the right.
     */
    private static int clickY;
    private static int handPanelY;
    private static int hitA;
    /**
     * Set while the left bank breaks the rule; rightFlash does the same for the right bank, and
     * drawPieces2 draws hints only on a flagged bank.
     */
    private static boolean leftFlash;

    private static boolean rightFlash;
    private static int remainingMoves;
    private static int[][] grid3;
    private static int[] filledPerRow;
    private static int activeRow;

    private static int activeCol;
    private static boolean fell;

    private static boolean failedAttempt;
    private static boolean countsComputed;
    private static int hoverIndex;
    private static int extraPieces;
    private static int roundTimer;
    /**
     * Cell n is drawn at x 240 + (n % 5) * 60, y 100 + (n / 5) * 60, so cell 7 sits at (360, 160).
     */
    private static void drawBoard3() {
        if (firstFrame2) {
            firstFrame2 = false;
            // One-time paint of every cell except the goal cells, into the target
            // Game.screenGraphics held before the switch below.
            for (int cell = 0; cell < 25; cell++) {
                int col = cell % 5;
                int row = cell / 5;
                if (cell != goalA && cell != goalB) {
                    Game.sprites[95].drawAt(Game.screenGraphics, 21 + boardCells[col][row], 240 + col * 60, 100 + row * 60, 0, 0, 0);
                }
            }
        }
        // From here on drawing through Game.screenGraphics lands in the back buffer, which is
        // first covered by the background image.
        Game.screenGraphics = backBuffer;
        Game.screenGraphics.drawImage(background, 0, 0, 0);
        // A first pick with no second one is shown with the highlighted frame.
        if (goalA != -1 && goalB == -1) {
            Game.sprites[95].drawAt(Game.screenGraphics, 26 + boardCells[goalA % 5][goalA / 5], 240 + goalA % 5 * 60, 100 + goalA / 5 * 60, 0, 0, 0);
        }
        // While the pointer is down, an event code below 25 is read as a cell index and that cell
        // is highlighted too.
        if ((Game.isGameOver || Game.isPaused) && Game.currentEvent != null && Game.currentEvent.keyCode < 25) {
            Game.sprites[95].drawAt(Game.screenGraphics, 26 + boardCells[Game.currentEvent.keyCode % 5][Game.currentEvent.keyCode / 5], 240 + Game.currentEvent.keyCode % 5 * 60, 100 + Game.currentEvent.keyCode / 5 * 60, 0, 0, 0);
        }
        // Once both cells are chosen, the cursor and shadow sprites are drawn.
        if (goalB != -1) {
            cursorSprite.draw();
            shadowSprite.draw();
        }
    }

    /**
     * Back to the start: all six pieces on the left bank, carrier empty and parked at x 240, no
     * hint or failure state, and the crossing count at zero.
     */
    private static void resetBoard2() {
        dragCell = -1;
        clickIndex = -1;
        slotB = -1;
        moveCount2 = 0;
        clickY = 240;
        dragging = false;
        onLeftSide = true;
        autoSolving = false;
        allStacked = false;
        for (int i = 0; i < clickCounts.length; i++) {
            clickCounts[i] = 0;
        }
        for (int i = 0; i < clickTotals.length; i++) {
            clickTotals[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            hintMarks[i] = 0;
        }
    }

    /**
     * Event 337 with the pointer down picks a piece up or empties the carrier; with fire pressed
     * it drops the held piece. Event 359 starts a crossing. Every call then moves the carrier,
     * checks the piece-count rule and tests for the solved state.
     */
    private static void updateBoard() {
        if (Game.currentEvent != null && Game.currentEvent.keyCode == 337 && !autoSolving && !allStacked) {
            if (Game.isPaused && dragCell == -1) {
                // Rotated pointer: a press at (100, 50) gives localY 380 and localX 50.
                int localY = 480 - Game.pressX;
                int localX = Game.pressY;
                int col = (onLeftSide ? (localX - slotStartX) : (localX - altSlotX)) / cellPitch;
                int row = (localY - slotStartY) / cellPitch;
                int dropCol = (onLeftSide ? (localX - leftSlotX) : (localX - rightSlotX + 25)) / slotSize;
                int dropRow = (localY - dropBaseY) / slotSize;
                // Pick up a piece from the grid on the current side
                if (col < 2 && row < 3 && localX > slotStartX && localY > slotStartY && !dragging && onLeftSide && (clickIndex == -1 || slotB == -1) && clickCounts[col * 3 + row] != 1) {
                    dragCell = dragIndex = col * 3 + row;
                    clickCounts[dragIndex] = 1;
                } else if (col < 2 && row < 3 && localX > altSlotX && localY > slotStartY && !dragging && !onLeftSide && (clickIndex == -1 || slotB == -1)) {
                    dragIndex = col * 3 + row;
                    if (clickTotals[dragIndex] != 0) {
                        dragCell = dragIndex;
                        clickTotals[dragIndex] = 0;
                    }
                }
                // Touching the drop slot sends its pieces back to the grid
                if (dropCol == 0 && dropRow == 0 && !dragging && (localX > leftSlotX && onLeftSide || !onLeftSide && localX > rightSlotX) && localY > dropBaseY) {
                    if (onLeftSide) {
                        if (slotB != -1) {
                            clickCounts[slotB] = 0;
                            slotB = -1;
                        }
                        if (clickIndex != -1) {
                            clickCounts[clickIndex] = 0;
                            clickIndex = -1;
                        }
                    } else {
                        if (slotB != -1) {
                            clickTotals[slotB] = 1;
                            slotB = -1;
                        }
                        if (clickIndex != -1) {
                            clickTotals[clickIndex] = 1;
                            clickIndex = -1;
                        }
                    }
                }
            } else if (!Game.isGameOver || dragCell != -1) {
                // Fire with a held piece is the drop; the release position goes through the same
                // rotation, with a further 90 taken off y.
                if (Game.firePressed && dragCell != -1) {
                    int localY = 480 - Game.lastPointerX - 90;
                    int localX = Game.lastPointerY;
                    int dropCol = (onLeftSide ? (localX - leftSlotX) : (localX - rightSlotX + 25)) / slotSize;
                    int dropRow = (localY - dropBaseY) / slotSize;
                    // Over the seat with room, on the carrier's side: the piece takes clickIndex
                    // if free, else slotB, and is no longer held.
                    if (dropCol == 0 && dropRow == 0 && localX > leftSlotX && localY > dropBaseY && (clickIndex == -1 || slotB == -1) && onLeftSide) {
                        if (clickIndex == -1) {
                            clickIndex = dragCell;
                            dragCell = -1;
                        } else if (clickIndex != -1 && slotB == -1) {
                            slotB = dragCell;
                            dragCell = -1;
                        }
                    } else if (dropCol == 0 && dropRow == 0 && localX > rightSlotX - 25 && localY > dropBaseY && (clickIndex == -1 || slotB == -1) && !onLeftSide) {
                        if (clickIndex == -1) {
                            clickIndex = dragCell;
                            dragCell = -1;
                        } else if (clickIndex != -1 && slotB == -1) {
                            slotB = dragCell;
                            dragCell = -1;
                        }
                    } else if (dropCol != 0 || dropRow != 0 || dropCol == 0 && dropRow == 0 || localX < leftSlotX || localY < dropBaseY || localX < rightSlotX && localY > dropBaseY) {
                        // Dropped elsewhere: the piece returns to its grid cell
                        if (onLeftSide && (clickIndex == -1 || slotB == -1) && !dragging) {
                            clickCounts[dragIndex] = 0;
                            dragCell = -1;
                        } else if (!onLeftSide && (clickIndex == -1 || slotB == -1) && !dragging) {
                            clickTotals[dragIndex] = 1;
                            dragCell = -1;
                        }
                    }
                } else if (Game.firePressed && dragCell == -1) {
                }
            }
        } else {
            // Without a 337 event, a fire press or a released drag puts the held piece back on its
            // bank, and dragReleased is consumed.
            if ((Game.isGameOver || Game.firePressed || dragReleased) && dragCell != -1 && !autoSolving && (Game.firePressed || dragReleased)) {
                if (onLeftSide && clickCounts[dragCell] == 1) {
                    clickCounts[dragCell] = 0;
                    dragCell = -1;
                } else if (!onLeftSide && clickTotals[dragCell] == 0) {
                    clickTotals[dragCell] = 1;
                    dragCell = -1;
                }
                if (dragReleased) {
                    dragReleased = false;
                }
            }
        }
        // A crossing starts only when no piece is held, at least one seat is filled and the
        // carrier is parked; each start adds one to moveCount2.
        if (dragCell == -1 && (clickIndex != -1 || slotB != -1) && !dragging && Game.firePressed && Game.currentEvent != null && Game.currentEvent.keyCode == 359) {
            dragging = true;
            moveCount2++;
            moveMade = true;
        }
        // After the pending transition ends, the puzzle restarts and the event is cleared so it is
        // not handled again.
        if (dialogPending && transition != null && transition.isDone()) {
            resetBoard2();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
        // Move the carrier across and unload it on the other side
        if (dragging) {
            if (onLeftSide) {
                // At 4 pixels a frame from 240, the carrier passes 406 on the 42nd frame and is
                // clamped there, then both seats unload onto the right bank.
                if ((clickY += 4) > 406) {
                    clickY = 406;
                    dragging = false;
                    onLeftSide = false;
                    if (clickIndex != -1) {
                        clickTotals[clickIndex] = 1;
                        clickIndex = -1;
                    }
                    if (slotB != -1) {
                        clickTotals[slotB] = 1;
                        slotB = -1;
                    }
                    dragCell = -1;
                }
            } else if ((clickY -= 4) < 240) {
                clickY = 240;
                dragging = false;
                onLeftSide = true;
                if (clickIndex != -1) {
                    clickCounts[clickIndex] = 0;
                    clickIndex = -1;
                }
                if (slotB != -1) {
                    clickCounts[slotB] = 0;
                    slotB = -1;
                }
                dragCell = -1;
            }
        }
        // A bank breaks the rule when it holds at least one piece of the second kind (cells 3-5)
        // and more of the first kind (cells 0-2); this is not checked while the pointer is down.
        // Example: with one first-kind and two second-kind pieces gone from the left, two stand
        // against one there, so leftFlash is set. Seated pieces count for neither bank.
        if (!autoSolving) {
            if (((clickCounts[0] + clickCounts[1] + clickCounts[2] < clickCounts[3] + clickCounts[4] + clickCounts[5] && clickCounts[3] + clickCounts[4] + clickCounts[5] < 3 && !Game.isGameOver && !Game.isPaused) || (clickTotals[0] + clickTotals[1] + clickTotals[2] > clickTotals[3] + clickTotals[4] + clickTotals[5] && clickTotals[3] + clickTotals[4] + clickTotals[5] > 0 && !Game.isGameOver && !Game.isPaused))) {
                if (clickCounts[0] + clickCounts[1] + clickCounts[2] < clickCounts[3] + clickCounts[4] + clickCounts[5] && clickCounts[3] + clickCounts[4] + clickCounts[5] < 3) {
                    leftFlash = true;
                }
                if (clickTotals[0] + clickTotals[1] + clickTotals[2] > clickTotals[3] + clickTotals[4] + clickTotals[5] && clickTotals[3] + clickTotals[4] + clickTotals[5] > 0) {
                    rightFlash = true;
                }
                // Code 3 for the second kind and 8 for the first select the animated hand sprites
                // in drawPieces2.
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                // A broken left bank fails only after more than 3 frames in a row with the carrier
                // on the right; a broken right bank fails at once while the carrier is on the
                // left.
                if (++badMoveCount > 3 && clickCounts[0] + clickCounts[1] + clickCounts[2] < clickCounts[3] + clickCounts[4] + clickCounts[5] && clickCounts[3] + clickCounts[4] + clickCounts[5] < 3 && !Game.isGameOver && !onLeftSide || (clickTotals[0] + clickTotals[1] + clickTotals[2] > clickTotals[3] + clickTotals[4] + clickTotals[5] && clickTotals[3] + clickTotals[4] + clickTotals[5] > 0 && !Game.isGameOver && onLeftSide)) {
                    hintMarks[1] = 5;
                    autoSolving = true;
                }
            } else {
                // Rule holds: clear the hints and the bad-frame count.
                for (int i = 0; i < 3; i++) {
                    hintMarks[i] = 0;
                }
                leftFlash = false;
                rightFlash = false;
                badMoveCount = 0;
            }
        }
        for (int i = 0; i < 5; i++) {
            handSprites[i].sprite.advance(Game.frameDelta);
        }
        // Solved when all six left entries and all six right entries are 1, with the carrier on
        // the right.
        if (clickCounts[0] == 1 && clickCounts[1] == 1 && clickCounts[2] == 1 && clickCounts[3] == 1 && clickCounts[4] == 1 && clickCounts[5] == 1 && clickTotals[0] == 1 && clickTotals[1] == 1 && clickTotals[2] == 1 && clickTotals[3] == 1 && clickTotals[4] == 1 && clickTotals[5] == 1 && !onLeftSide) {
            allStacked = true;
        }
        // After finishDelay passes 15, one count per solved frame, the scene is marked finished,
        // state becomes 8 and the game is asked to exit.
        if (allStacked && ++finishDelay > 15) {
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
     * Paints what updateBoard keeps: the carrier at x clickY, the crossing button, both banks, the
     * crossing count, the held piece, the seated pieces and the failure text.
     */
    private static void drawPieces2() {
        Game.sprites[91].drawAt(Game.screenGraphics, 14, hintX, hintY, 0, 0, 0);
        Game.sprites[91].drawAt(Game.screenGraphics, 13, clickY, handPanelY, 0, 0, 0);
        // Frame 83 with the carrier at the left, 85 at the right; the next frame is the pressed
        // look, shown while event 359 is held and a crossing could start.
        int buttonFrame = 83;
        if (!autoSolving) {
            if ((clickIndex == -1 && slotB == -1) || !onLeftSide) {
                if (!onLeftSide) {
                    buttonFrame = 85;
                }
            } else {
                buttonFrame = 83;
            }
            if ((Game.isGameOver || Game.isPaused) && Game.currentEvent != null && Game.currentEvent.keyCode == 359 && dragCell == -1 && (clickIndex != -1 || slotB != -1) && !dragging) {
                Game.sprites[76].drawAt(Game.screenGraphics, buttonFrame + 1, buttonX, buttonY, 0, 0, 0);
            } else {
                Game.sprites[76].drawAt(Game.screenGraphics, buttonFrame, buttonX, buttonY, 0, 0, 0);
            }
        }
        // Piece n uses frame column, its kind, offset column*cellPitch and row*cellPitch from the
        // bank origin, with the second column 10 pixels lower; the right bank sits 20 pixels
        // further right.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                Game.screenGraphics.setColor(0);
                if (clickCounts[col * 3 + row] == 0) {
                    // Code 3, set for column 1, draws handSprites[0]; code 8, set for column 0,
                    // draws handSprites[3]; code 5, set only for column 1, draws frame 6 lowered
                    // 20 pixels.
                    if (hintMarks[col] != 0 && leftFlash) {
                        if (hintMarks[col] == 3 && leftFlash) {
                            Sprite hand = handSprites[col - 1].sprite;
                            int handX = slotStartX + col * cellPitch;
                            int handY = slotStartY + row * cellPitch + col * 10;
                            hand.x = handX;
                            hand.y = handY;
                            handSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5) {
                            Game.sprites[91].drawAt(Game.screenGraphics, 0 + col + hintMarks[col], slotStartX + col * cellPitch, slotStartY + row * cellPitch + (hintMarks[col] == 5 ? 20 : 0) + col * 10, 0, 0, 0);
                        } else if (hintMarks[col] == 8 && leftFlash) {
                            Sprite hand = handSprites[col + 3].sprite;
                            int handX = slotStartX + col * cellPitch;
                            int handY = slotStartY + row * cellPitch + col * 10;
                            hand.x = handX;
                            hand.y = handY;
                            handSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[91].drawAt(Game.screenGraphics, col + 0, slotStartX + col * cellPitch, slotStartY + row * cellPitch + col * 10, 0, 0, 0);
                    }
                }
                if (clickTotals[col * 3 + row] != 0) {
                    if (hintMarks[col] != 0 && rightFlash) {
                        if (hintMarks[col] == 3 && rightFlash) {
                            Sprite hand = handSprites[col - 1].sprite;
                            int handX = altSlotX + col * cellPitch + 20;
                            int handY = slotStartY + row * cellPitch + col * 10;
                            hand.x = handX;
                            hand.y = handY;
                            handSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5 && rightFlash) {
                            Game.sprites[91].drawAt(Game.screenGraphics, 0 + col + hintMarks[col], altSlotX + col * cellPitch + 20, slotStartY + row * cellPitch + (hintMarks[col] == 5 ? 20 : 0) + col * 10, 0, 0, 0);
                        } else if (hintMarks[col] == 8 && rightFlash) {
                            Sprite hand = handSprites[col + 3].sprite;
                            int handX = altSlotX + col * cellPitch + 20;
                            int handY = slotStartY + row * cellPitch + col * 10;
                            hand.x = handX;
                            hand.y = handY;
                            handSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[91].drawAt(Game.screenGraphics, col + 0, altSlotX + col * cellPitch + 20, slotStartY + row * cellPitch + col * 10, 0, 0, 0);
                    }
                }
            }
        }
        // Passes moveCount2, the number of crossings started.
        drawScorePanel(moveCount2, 140, 590, 90);
        // Draw the dragged piece under the pointer, kept inside the board
        if ((Game.isPaused || Game.isGameOver) && dragCell != -1 && (clickIndex == -1 || slotB == -1)) {
            // Same rotation as the drop test; clamping keeps the piece over the board, and the
            // sprite's corner sits 30 pixels up and left of the pointer. dragCell / 3 is the kind,
            // so cell 4 draws frame 1.
            int dragY = 480 - Game.lastPointerX - 90;
            int dragX = Game.lastPointerY;
            if (dragY < boardTop) {
                dragY = boardTop;
            }
            if (dragY > boardBottom + 20) {
                dragY = boardBottom + 20;
            }
            if (dragX < boardLeft) {
                dragX = boardLeft;
            }
            if (dragX > boardLeft + boardHeight2 - 20) {
                dragX = boardLeft + boardHeight2 - 20;
            }
            Game.sprites[91].drawAt(Game.screenGraphics, 0 + dragCell / 3, dragX - 30, dragY - 30, 0, 0, 0);
        }
        // Seated pieces ride with the carrier: the first near its x, the second 55 pixels further,
        // each nudged by kind.
        if (clickIndex != -1) {
            Game.sprites[91].drawAt(Game.screenGraphics, 0 + clickIndex / 3, clickY + (clickIndex / 3 == 0 ? 5 : 0), handPanelY + (clickIndex / 3 == 0 ? -5 : 0), 0, 0, 0);
        }
        if (slotB != -1) {
            Game.sprites[91].drawAt(Game.screenGraphics, 0 + slotB / 3, clickY + 55, handPanelY + 16 + (slotB / 3 == 0 ? 0 : 4), 0, 0, 0);
        }
        // In the failure state, text 201 is drawn over the scene.
        if (autoSolving) {
            Game.sprites[123].draw(Game.screenGraphics, Game.lookupString(201), 400, 185, 3);
        }
    }

    /**
     * Empties the three rows of grid3 and their fill counts and returns the round's other fields
     * to their start; -1 marks no active row, no active column and no remaining-move count.
     */
    private static void resetRows() {
        for (int i = 0; i < 3; i++) {
            filledPerRow[i] = 0;
            for (int k = 0; k < grid3[i].length; k++) {
                grid3[i][k] = 0;
            }
        }

        remainingMoves = -1;
        activeRow = -1;
        activeCol = -1;
        hitA = -1;
        hoverIndex = 0;
        fell = false;
        failedAttempt = false;
        needsRedraw = false;
        roundTimer = 0;
        extraPieces = 0;
        countsComputed = false;
    }

}
