/*
 * Holds the static state, per-frame update logic and drawing for three small board screens, using
 * Game's shared graphics, sprites, focus and key queries. The first is a 5x5 grid board drawn from
 * sprite 94. The second is a two-sided slot puzzle: six-entry arrays leftSlots and colSet, and a
 * bar that carries up to two picked slots between x 51 and 91. The third is a three-row
 * take-the-cells game: the player marks cells in one row and confirms, then the computer answers
 * over a timed sequence of frames. Each draw method paints a one-time frame while firstFrame is
 * set, then redirects Game.graphics to backBuffer and repaints the background. Each update method
 * reads one pressed key per call and ends the screen by setting state 8 and Game.exitRequested.
 * The matching reset method must run before its update, because the arrays keep their values
 * between calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all instances share one copy of each screen's state, and only one
 * screen's fields are meaningful at a time.
 */
final class Score implements FrameSink {
    /**
     * Set to 8 by both update methods once their puzzle is finished.
     */
    private static int state;
    public static int level;
    private static boolean finished;
    private static Sprite assets;
    private static Sprite[] bonusSprites;
    private static Animation effect;
    private static Animation dialog2;
    private static boolean gameOver2;
    private static boolean active;
    private static Image background;
    private static Graphics backBuffer;
    /**
     * While true, the next draw call paints its one-time frame into whatever Game.graphics is at
     * that moment, before Game.graphics is switched to backBuffer.
     */
    public static boolean firstFrame = true;
    private static boolean dirty;
    private static boolean flagA;
    private static boolean bonusActive2;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
    private static int introAnimStep;
    private static int pendingCount;
    private static int focusedUnit;
    private static boolean boardChanged;
    private static int boardLeft;
    private static int boardMinY;
    private static int titleX;
    private static int titleY;
    private static int boardWidth;
    private static int boardMaxY;
    private static int btnX;
    private static int btnY;
    /**
     * Added to the bar's per-frame step of 4 pixels, so extra presses during a move speed it up;
     * cleared whenever the bar stops.
     */
    private static int holdTimer;
    private static boolean animating;
    private static boolean solved;
    private static boolean failed;
    /**
     * True while the bar is on the left (barX 51). Picking then sets leftSlots entries to 1; while
     * false, picking clears colSet entries to 0.
     */
    private static boolean autoFill;
    /**
     * Only entries 0 and 1 are ever set (to 8, 3 or 5) by updateMatchInput; drawMatchSlots indexes
     * them by slot column.
     */
    private static int[] hintMarks;
    /**
     * Counts consecutive frames of an unbalanced slot layout; reset to 0 as soon as the layout is
     * balanced again.
     */
    private static int scanIndex;
    private static int idleCounter;
    // ---- Grid board ----
    private static int[][] cellOffsets;
    /**
     * -1 suppresses the per-frame drawing of this cell; otherwise the cell is left out of the
     * one-time frame and redrawn every frame instead.
     */
    private static int correctCell; // index 0..24
    /**
     * Compared against cell indexes like correctCell; while -1 the red cursor is shown, otherwise
     * bottomSprite and pairSprite1 are drawn instead.
     */
    private static int pairCol;
    private static int cursorCell2; // selection cursor cell index
    private static Animation bottomSprite;
    private static Animation pairSprite1;

    // ---- Slot Match ----
    private static int[] leftSlots;
    /**
     * Same indexing as leftSlots; 1 means the slot is available on the right side. Everything
     * starts at 0, so nothing is on the right until the bar unloads.
     */
    private static int[] colSet;
    private static int slotSpacing;
    private static int rowHeight;
    private static int leftSlotX;
    private static int slotY;
    private static int rightSlotX;
    private static int pickedA; // first selected slot index, -1 = none
    private static int pickedB; // second selected slot index, -1 = none
    /**
     * Bar position, kept within 51..91 by the clamps in updateMatchInput.
     */
    private static int barX;
    private static int barY;
    private static boolean leftUnlocked;
    private static boolean rightUnlocked;
    private static int cursorIndex;
    private static int moveCount2;

    // ---- Path drawing ----
    private static int cursorCol;
    /**
     * Three rows of cell states: 0 empty, 1 marked but not committed, 2 taken.
     */
    private static int[][] cells;
    /**
     * Taken-cell count per row, so cells[r].length - pathFilled[r] is that row's free count.
     */
    private static int[] pathFilled;
    private static int pathPhase;
    private static int cursorRow;

    private static boolean hasBonus;
    /**
     * True during the computer's turn; player input and the cursor are blocked until pairCount
     * reaches 22.
     */
    private static boolean hideCursor;
    /**
     * True once the computer has chosen its row and moveCount for the current turn, so the choice
     * is made only once per turn.
     */
    private static boolean dragging;
    /**
     * Number of cells marked 1 by the player; row changes are refused while it is non-zero, which
     * keeps every mark in cursorRow.
     */
    private static int pathPicked;
    private static int rowFree0;
    private static int rowFree1;
    private static int rowFree2;
    private static int moveCount;
    /**
     * Frame counter for the computer's turn: cells are marked at 10, taken at 20, and control
     * returns at 22.
     */
    private static int pairCount;

    /**
     * Cell n sits at column n % 5 and row n / 5, at pixel (45 + col * 18, 70 + row * 17); cell 12,
     * for example, is at (81, 104).
     */
    private static void drawGridBoard() {
        // The static board is painted only on the first call; correctCell and pairCol are left out
        // because they are redrawn every frame.
        if (firstFrame) {
            firstFrame = false;
            for (int cell = 0; cell < 25; cell++) {
                int col = cell % 5;
                int row = cell / 5;
                if (cell != correctCell && cell != pairCol) {
                    Game.sprites[94].drawFrame(Game.graphics,
                            21 + cellOffsets[col][row],
                            45 + col * 18, 70 + row * 17, 0);
                }
            }
        }

        // Every later draw goes to backBuffer, starting from a full repaint of the background
        // image.
        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);
        int col2e = cursorCell2 % 5;
        int rowe = cursorCell2 / 5;
        // The cursor is a double red rectangle, 17x16 plus a 15x14 one inset by one pixel, so it
        // is two pixels thick.
        if (pairCol == -1) {
            Game.graphics.setColor(255, 0, 0);
            Game.graphics.drawRect(45 + col2e * 18, 70 + rowe * 17, 17, 16);
            Game.graphics.drawRect(45 + col2e * 18 + 1, 70 + rowe * 17 + 1, 15,
                    14);
        }
        // Draws the highlighted cell with the raised frame (base 26), and outlines it again when
        // the cursor is on it so the outline sits on top of the sprite.
        if (correctCell != -1 && pairCol == -1) {
            Game.sprites[94].drawFrame(Game.graphics,
                    26 + cellOffsets[correctCell % 5][correctCell / 5],
                    45 + correctCell % 5 * 18,
                    70 + correctCell / 5 * 17, 0);
            if (correctCell == cursorCell2) {
                Game.graphics.setColor(255, 0, 0);
                Game.graphics.drawRect(45 + correctCell % 5 * 18,
                        70 + correctCell / 5 * 17, 17, 16);
                Game.graphics.drawRect(45 + correctCell % 5 * 18 + 1,
                        70 + correctCell / 5 * 17 + 1, 15, 14);
            }
        }
        // While touching or dragging, a focused element with id below 25 is a board cell, and it
        // is redrawn raised at its own grid position.
        if ((Game.isRunning || Game.dragging) && Game.focus != null && Game.focus.id < 25) {
            Game.sprites[94]
                    .drawFrame(
                            Game.graphics,
                            26 + cellOffsets[Game.focus.id % 5][Game.focus.id / 5],
                            45 + Game.focus.id % 5 * 18,
                            70 + Game.focus.id / 5 * 17, 0);
        }
        // Once pairCol is set, the two animations replace the cursor and highlight drawing.
        if (pairCol != -1) {
            bottomSprite.draw();
            pairSprite1.draw();
        }
    }

    /**
     * Returns the slot puzzle to its start: bar at the left end, both picks empty, every leftSlots
     * entry available and nothing on the right.
     */
    private static void resetMatchState() {
        cursorIndex = 0;
        dirty = false;
        pickedA = -1;
        pickedB = -1;
        barX = 51;
        moveCount2 = 0;
        animating = false;
        autoFill = true;
        failed = false;
        solved = false;
        int k;
        for (k = 0; k < leftSlots.length; k++) {
            leftSlots[k] = 0;
        }
        for (k = 0; k < colSet.length; k++) {
            colSet[k] = 0;
        }

        for (k = 0; k < 3; k++) {
            hintMarks[k] = 0;
        }

    }

    private static void updateMatchInput() {
        int sx = 0;
        int key;
        // Select keys (11 or 5) act only while the bar is still and the puzzle is neither lost nor
        // won.
        if (((key = Game.findFirstKeyPressed()) == 11 || key == 5)
                && !animating && !failed && !solved) {
            // A cursor on a slot means a pick. pickedB is tested first, so the first pick fills
            // only pickedA and the second fills pickedB.
            if (cursorIndex != -1) {
                if (pickedA != -1 && pickedB == -1) {
                    pickedB = cursorIndex;
                }

                if (pickedA == -1) {
                    pickedA = cursorIndex;
                }

                // The picked slot stops being available on the bar's current side, so the cursor
                // scans below skip it.
                if (autoFill) {
                    leftSlots[cursorIndex] = 1;
                } else {
                    colSet[cursorIndex] = 0;
                }

                // After the first pick, the cursor jumps to the lowest still-available slot, or to
                // -1 if none is left on this side.
                if (pickedA != -1 && pickedB == -1) {
                    if (autoFill) {
                        for (sx = 0; sx < leftSlots.length
                                && leftSlots[sx] == 1; sx++) {
                        }

                        if (sx == leftSlots.length) {
                            sx = -1;
                        }

                        cursorIndex = sx;
                    } else {
                        for (sx = 0; sx < colSet.length && colSet[sx] == 0; sx++) {
                        }

                        if (sx == colSet.length) {
                            sx = -1;
                        }

                        cursorIndex = sx;
                    }
                }

                // With both picks made the bar is full, and cursorIndex -1 hides the cursor.
                if (pickedA != -1 && pickedB != -1) {
                    cursorIndex = -1;
                }
                Game.switchState(1, 66, false);
            } else {
                if (pickedB != -1) {
                    cursorIndex = pickedB;
                } else {
                    cursorIndex = pickedA;
                }

                if (autoFill) {
                    if (pickedA != -1) {
                        leftSlots[pickedA] = 0;
                    }

                    if (pickedB != -1) {
                        leftSlots[pickedB] = 0;
                    }
                } else {
                    if (pickedA != -1) {
                        colSet[pickedA] = 1;
                    }

                    if (pickedB != -1) {
                        colSet[pickedB] = 1;
                    }
                }

                pickedB = -1;
                pickedA = -1;
                Game.switchState(1, 62, false);
            }
        }

        // Left/right movement applies only while the bar still has a free place.
        if ((Game.isKeyHeld(8) || Game.isKeyHeld(1) || Game.isKeyHeld(14) || Game
                .isKeyHeld(2)) && (pickedB == -1 || pickedA == -1)) {
            if (Game.wasBackPressed()) {
                sx = -1;
            }

            if (Game.wasCancelPressed()) {
                sx = 1;
            }

            // The step grows past unavailable slots, and the +6 and % 6 wrap it around the six
            // slots. Example: cursor 5, step +1, slot 0 taken: step becomes 2 and the cursor lands
            // on 1.
            if (autoFill) {
                while (leftSlots[(cursorIndex + sx + 6) % 6] == 1) {
                    if (sx < 0) {
                        sx--;
                    } else {
                        sx++;
                    }
                }
            } else {
                while (colSet[(cursorIndex + sx + 6) % 6] == 0) {
                    if (sx < 0) {
                        sx--;
                    } else {
                        sx++;
                    }
                }
            }

            cursorIndex = (cursorIndex + sx + 6) % 6;
        }

        // A directional key during a move adds 10 pixels to each following step.
        if ((key == 10 || key == 3 || key == 12 || key == 4)
                && animating) {
            holdTimer += 10;
        }

        // Starts the bar when a directional key is pressed, the bar is still and pickedA is set,
        // and the direction points across: keys 12 or 4 from the left side, keys 10 or 3 from the
        // right side.
        if (!((key != 10 && key != 3 && key != 12 && key != 4)
                || animating
                || (autoFill || key != 10 && key != 3 || pickedA == -1)
                && (!autoFill || key != 12 && key != 4
                        || pickedA == -1))) {
            animating = true;
            ++moveCount2;
            holdTimer = 0;
        }

        // Touch form of the same start: with the bar full (or no slot left) and at least one pick,
        // tapping element 359 sends the bar across.
        if (cursorIndex == -1
                && (pickedA != -1 || pickedB != -1)
                && !animating
                && (Game.actionPressed && Game.focus != null && Game.focus.id == 359)) {
            animating = true;
            ++moveCount2;
            boardChanged = true;
        }

        // Key 17 or tapping element 304 abandons the puzzle: it resets the state, drops the dialog
        // and focus, and switches state with code 64.
        if (key == 17
                || Game.actionPressed && Game.focus != null
                && Game.focus.id == 304) {
            resetMatchState();

            active = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }

        // With holdTimer 0 the bar moves 4 pixels per frame, so going from 51 it passes 91 on the
        // 11th frame and is clamped there.
        if (animating) {
            if (autoFill) {
                barX += 4 + holdTimer;
                if (barX > 91) {
                    barX = 91;
                    animating = false;
                    autoFill = false;
                    // On arrival at the right, the carried slots become available on the right
                    // side and the picks are cleared.
                    if (pickedA != -1) {
                        colSet[pickedA] = 1;
                        pickedA = -1;
                    }

                    if (pickedB != -1) {
                        colSet[pickedB] = 1;
                        pickedB = -1;
                    }

                    holdTimer = 0;

                    // This scan always stops, because pickedA was set before the move began and
                    // has just been set to 1.
                    for (sx = 0; colSet[sx] == 0; sx++) {
                    }

                    cursorIndex = sx;
                }
            } else {
                barX -= 4 + holdTimer;
                if (barX < 51) {
                    barX = 51;
                    animating = false;
                    autoFill = true;
                    if (pickedA != -1) {
                        leftSlots[pickedA] = 0;
                        pickedA = -1;
                    }

                    if (pickedB != -1) {
                        leftSlots[pickedB] = 0;
                        pickedB = -1;
                    }

                    holdTimer = 0;

                    // This scan always stops, because the just-unloaded pickedA entry is now 0.
                    for (sx = 0; leftSlots[sx] == 1; sx++) {
                    }

                    cursorIndex = sx;
                }
            }
        }

        // A side counts as unbalanced when its column-0 count and column-1 count meet the tested
        // inequalities. Example: leftSlots {1,0,0,1,1,0} gives 1 < 2 with 2 < 3, so leftUnlocked
        // is set. Touching or dragging suspends the check.
        if (!failed) {
            if ((leftSlots[0] + leftSlots[1] + leftSlots[2] >= leftSlots[3]
                    + leftSlots[4] + leftSlots[5]
                    || leftSlots[3] + leftSlots[4] + leftSlots[5] >= 3
                    || Game.isRunning || Game.dragging)
                    && (colSet[0] + colSet[1] + colSet[2] <= colSet[3]
                            + colSet[4]
                            + colSet[5]
                            || colSet[3] + colSet[4] + colSet[5] <= 0
                            || Game.isRunning || Game.dragging)) {
                for (int k = 0; k < 3; k++) {
                    hintMarks[k] = 0;
                }

                leftUnlocked = false;
                rightUnlocked = false;
                scanIndex = 0;
            } else {
                if (leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3]
                        + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3) {
                    leftUnlocked = true;
                }

                if (colSet[0] + colSet[1] + colSet[2] > colSet[3]
                        + colSet[4] + colSet[5]
                        && colSet[3] + colSet[4] + colSet[5] > 0) {
                    rightUnlocked = true;
                }

                // These values make drawMatchSlots show the warning animations for column 0 (value
                // 8) and column 1 (value 3).
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                // A left-side imbalance fails only after more than three consecutive frames with
                // the bar on the right. A right-side imbalance with the bar on the left fails at
                // once, because scanIndex is not part of that alternative.
                if (++scanIndex > 3
                        && leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3]
                                + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3
                        && !Game.isRunning && !autoFill
                        || colSet[0] + colSet[1] + colSet[2] > colSet[3]
                                + colSet[4]
                                + colSet[5]
                        && colSet[3] + colSet[4] + colSet[5] > 0
                        && !Game.isRunning && autoFill) {
                    hintMarks[1] = 5;
                    failed = true;
                    Game.switchState(1, 63, false);
                }
            }
        }

        // Advances the five warning animations every frame, whether or not they are drawn.
        for (int k = 0; k < 5; k++) {
            bonusSprites[k].sprite.update(Game.dialogArg);
        }

        // Won when all twelve entries are 1, that is, every slot has been taken from the left and
        // made available on the right, with the bar at the right end.
        if (leftSlots[0] == 1 && leftSlots[1] == 1 && leftSlots[2] == 1
                && leftSlots[3] == 1 && leftSlots[4] == 1
                && leftSlots[5] == 1 && colSet[0] == 1
                && colSet[1] == 1 && colSet[2] == 1
                && colSet[3] == 1 && colSet[4] == 1
                && colSet[5] == 1 && !autoFill) {
            solved = true;
        }

        // Lets the finished board stay on screen for 16 more frames before flagging the exit.
        if (solved && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.focus = null;
            Game.exitRequested = true;
        }
    }

    private static void drawMatchSlots() {
        // The title frame (sprite 90, frame 14) is painted once, before drawing switches to
        // backBuffer.
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        }

        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, barX, barY, 0);
        // The button frame is 83 while the bar is on the left and 85 while it is on the right; one
        // is added for the pressed look.
        int idx = 83;
        if (!failed) {
            if (!(pickedA != -1 || pickedB != -1) || !autoFill) {
                if (!autoFill) {
                    idx = 85;
                }
            } else {
                idx = 83;
            }

            // The pressed frame is shown under exactly the conditions that let a tap on element
            // 359 start the bar.
            if ((Game.isRunning || Game.dragging) && Game.focus != null
                    && Game.focus.id == 359 && cursorIndex == -1
                    && (pickedA != -1 || pickedB != -1) && !animating) {
                Game.sprites[75].drawFrame(Game.graphics, idx + 1, btnX, btnY, 0);
            } else {
                Game.sprites[75].drawFrame(Game.graphics, idx, btnX, btnY, 0);
            }
        }

        // Slot (col, row) is drawn at x = base + col * slotSpacing and y = slotY + row *
        // (slotSpacing + 8). Left slots appear while leftSlots is 0, right slots while colSet is
        // non-zero.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                Game.nextButton(0);
                if (leftSlots[col * 3 + row] == 0) {
                    // During an imbalance on this side, column 0 (hint 8) uses bonusSprites[3].
                    // Column 1 uses bonusSprites[0] (hint 3), or frame 6 drawn 20 pixels lower
                    // (hint 5) once the puzzle has failed.
                    if (hintMarks[col] != 0 && leftUnlocked) {
                        if (hintMarks[col] == 3 && leftUnlocked) {
                            bonusSprites[col - 1].sprite.setPosition(leftSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5) {
                            Game.sprites[90].drawFrame(
                                    Game.graphics, col + hintMarks[col],
                                    leftSlotX + col * slotSpacing, slotY
                                            + row
                                            * (slotSpacing + 8)
                                            + (hintMarks[col] == 5 ? 20
                                                    : 0), 0);
                        } else if (hintMarks[col] == 8 && leftUnlocked) {
                            bonusSprites[col + 3].sprite.setPosition(leftSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[90].drawFrame(Game.graphics, col, leftSlotX + col
                                * slotSpacing, slotY + row
                                * (slotSpacing + 8), 0);
                    }
                    // The cursor arrow bobs by 2 pixels, toggling whenever bit 512 of the
                    // millisecond clock flips, about every half second.
                    if (col * 3 + row == cursorIndex && !failed) {
                        Game.sprites[31]
                                .drawFrame(
                                        Game.graphics,
                                        20,
                                        leftSlotX + col * slotSpacing + 8,
                                        slotY + row * rowHeight
                                                + ((System.currentTimeMillis() & 512L) != 0L ? 2
                                                        : 0), 0);
                    }
                }

                if (colSet[col * 3 + row] != 0) {
                    if (hintMarks[col] != 0 && rightUnlocked) {
                        if (hintMarks[col] == 3 && rightUnlocked) {
                            bonusSprites[col - 1].sprite.setPosition(rightSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5 && rightUnlocked) {
                            Game.sprites[90].drawFrame(
                                    Game.graphics, col + hintMarks[col],
                                    rightSlotX + col * slotSpacing, slotY
                                            + row
                                            * (slotSpacing + 8)
                                            + (hintMarks[col] == 5 ? 20
                                                    : 0), 0);
                        } else if (hintMarks[col] == 8 && rightUnlocked) {
                            bonusSprites[col + 3].sprite.setPosition(rightSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[90].drawFrame(Game.graphics, col, rightSlotX + col
                                * slotSpacing, slotY + row
                                * (slotSpacing + 8), 0);
                    }

                    if (col * 3 + row == cursorIndex && !failed) {
                        Game.sprites[31]
                                .drawFrame(
                                        Game.graphics,
                                        20,
                                        rightSlotX + col * slotSpacing + 8,
                                        slotY + row * rowHeight
                                                + ((System.currentTimeMillis() & 512L) != 0L ? 2
                                                        : 0), 0);
                    }
                }
            }
        }

        drawMenuItems(moveCount2, 140, 106, 36);
        // While dragging, a copy of the cursor's slot follows the finger 45 pixels above it. It is
        // clamped to the board: for example, offsetY 50 gives y 5, which is raised to boardMinY.
        if ((Game.dragging || Game.isRunning) && cursorIndex != -1
                && (pickedA == -1 || pickedB == -1)) {
            int x = Game.offsetX;
            int y;
            y = Game.offsetY - 45;
            if (y < boardMinY) {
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

            Game.sprites[90].drawFrame(Game.graphics, cursorIndex / 3, x - 15, y - 15,
                    0);
        }

        // The carried slots ride on the bar, offset so that two can be seen at once.
        if (pickedA != -1) {
            Game.sprites[90].drawFrame(Game.graphics, pickedA / 3, barX - 1, barY - 10,
                    0);
        }

        if (pickedB != -1) {
            Game.sprites[90].drawFrame(Game.graphics, pickedB / 3, barX + 13, barY + 5,
                    0);
        }

        if (failed) {
            Game.sprites[122].setStyle(5);
            Game.sprites[122].drawText(Game.graphics, Game.lookupString(201), 68, 68, 20);
        }
    }

    /**
     * Clears every row and counter; pathPhase -1 is the value before any commit has been made.
     */
    private static void resetPathState() {
        int y;
        for (y = 0; y < 3; y++) {
            pathFilled[y] = 0;
            for (int x = 0; x < cells[y].length; x++) {
                cells[y][x] = 0;
            }
        }

        cursorRow = 0;
        cursorCol = 0;
        pathPhase = -1;
        pathPicked = 0;
        hasBonus = false;
        hideCursor = false;
        dirty = false;
        pairCount = 0;
        moveCount = 0;
        dragging = false;
    }

    private static void updatePathInput() {
        int key;
        // Select toggles the cell under the cursor between empty and marked; taken cells ignore
        // it. Returning early skips the rest of the frame, including the end check.
        if (((key = Game.findFirstKeyPressed()) == 11 || key == 5)
                && !hideCursor) {
            if (cells[cursorRow][cursorCol] == 1) {
                cells[cursorRow][cursorCol] = 0;
                --pathPicked;
                return;
            } else if (cells[cursorRow][cursorCol] == 2) {
                return;
            }

            cells[cursorRow][cursorCol] = 1;
            ++pathPicked;
            dirty = true;
        }

        if (key == 17
                || Game.actionPressed && Game.focus != null
                && Game.focus.id == 304) {
            resetPathState();
            active = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }

        // Commit: marks in cursorRow become taken. Scanning only that row is enough, because row
        // changes are refused while marks are pending.
        if (key == 7 && pathPicked != 0
                || Game.actionPressed && Game.focus != null
                && Game.focus.id == 304) {
            hasBonus = true;

            for (int x = 0; x < cells[cursorRow].length; x++) {
                if (cells[cursorRow][x] == 1) {
                    cells[cursorRow][x] = 2;
                    ++pathFilled[cursorRow];
                }
            }

            findEmptyCell();
            pathPicked = 0;
            pathPhase = 0;
            pairCount = 0;
            // The computer moves only if something is left; pairCount starts from 0 so its timed
            // steps run in order.
            if (!isBoardFull()) {
                hideCursor = true;
            }
        }

        if (!hideCursor) {
            // Columns wrap per row: row 0 uses 0..3, row 1 uses 0..4 and row 2 uses 0..6, in both
            // the left and right direction.
            if (Game.wasSelectPressed()) {
                if (cursorCol > 0) {
                    --cursorCol;
                } else if (cursorRow == 0) {
                    cursorCol = 3;
                } else if (cursorRow == 1) {
                    cursorCol = 4;
                } else if (cursorRow == 2) {
                    cursorCol = 6;
                }
            }

            if (Game.wasConfirmPressed()) {
                if (cursorRow == 0) {
                    if (cursorCol > 2) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }

                if (cursorRow == 1) {
                    if (cursorCol > 3) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }

                if (cursorRow == 2) {
                    if (cursorCol > 5) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }
            }

            // Rows wrap 0→2 going back and 2→0 going forward, and the column restarts at 0.
            if (Game.wasBackPressed() && pathPicked == 0) {
                if (cursorRow > 0) {
                    --cursorRow;
                } else {
                    cursorRow = 2;
                }

                cursorCol = 0;
            }

            if (Game.wasCancelPressed() && pathPicked == 0) {
                if (cursorRow > 1) {
                    cursorRow = 0;
                } else {
                    ++cursorRow;
                }

                cursorCol = 0;
            }
        }

        if (hideCursor) {
            ++pairCount;
            // computer's turn: choose a row and how many cells to take
            if (!dragging) {
                rowFree0 = cells[0].length - pathFilled[0];
                rowFree1 = cells[1].length - pathFilled[1];
                rowFree2 = cells[2].length - pathFilled[2];
                // With one row empty, the computer takes the difference from the larger row so the
                // other two end up equal. Example: free 0, 4, 2 takes 2 from row 1, leaving 2 and
                // 2.
                if (rowFree0 == 0 || rowFree1 == 0 || rowFree2 == 0) {
                    if (rowFree0 == 0 && rowFree1 != 0 && rowFree2 != 0) {
                        if (rowFree1 != rowFree2) {
                            moveCount = Math.abs(rowFree1 - rowFree2);
                            cursorRow = rowFree1 > rowFree2 ? 1 : 2;
                        } else {
                            // When the two remaining rows are equal, it takes 2 from the first of
                            // them if it has more than 2 free cells, otherwise 1 from the second.
                            moveCount = rowFree1 > 2 ? 2 : 1;
                            cursorRow = rowFree1 > 2 ? 1 : 2;
                        }
                    } else if (rowFree1 == 0 && rowFree0 != 0 && rowFree2 != 0) {
                        if (rowFree0 != rowFree2) {
                            moveCount = Math.abs(rowFree0 - rowFree2);
                            cursorRow = rowFree0 > rowFree2 ? 0 : 2;
                        } else {
                            moveCount = rowFree0 > 2 ? 2 : 1;
                            cursorRow = rowFree0 > 2 ? 0 : 2;
                        }
                    } else if (rowFree2 == 0 && rowFree0 != 0 && rowFree1 != 0) {
                        if (rowFree0 != rowFree1) {
                            moveCount = Math.abs(rowFree0 - rowFree1);
                            cursorRow = rowFree0 > rowFree1 ? 0 : 1;
                        } else {
                            moveCount = rowFree0 > 2 ? 2 : 1;
                            cursorRow = rowFree0 > 2 ? 0 : 1;
                        }
                    } else if ((rowFree0 == 0 && rowFree1 == 0 && rowFree2 != 0)
                            || (rowFree0 == 0 && rowFree1 != 0 && rowFree2 == 0)
                            || (rowFree0 != 0 && rowFree1 == 0 && rowFree2 == 0)) {
                        if (rowFree0 != 0) {
                            moveCount = rowFree0;
                            cursorRow = 0;
                        } else if (rowFree1 != 0) {
                            moveCount = rowFree1;
                            cursorRow = 1;
                        } else if (rowFree2 != 0) {
                            moveCount = rowFree2;
                            cursorRow = 2;
                        }
                    }
                } else if (rowFree0 == rowFree1 && rowFree1 != rowFree2
                        || (rowFree1 == rowFree2 && rowFree0 != rowFree2)
                        || (rowFree0 == rowFree2 && rowFree1 != rowFree2)) {
                    if (rowFree0 == rowFree1 && rowFree1 != rowFree2) {
                        cursorRow = 2;
                    } else if (rowFree1 == rowFree2 && rowFree0 != rowFree2) {
                        cursorRow = 0;
                    } else if (rowFree0 == rowFree2 && rowFree1 != rowFree2) {
                        cursorRow = 1;
                    }

                    moveCount = cells[cursorRow].length
                            - pathFilled[cursorRow];
                } else if (rowFree0 == rowFree1 && rowFree1 == rowFree2) {
                    moveCount = rowFree1;
                    cursorRow = 1;
                } else {
                    // pairCount is 1 here, so this picks row 1 when every row has more than one
                    // free cell, else row 2 if it has more than one, else row 0; it takes 2 cells
                    // if more than 2 are free, else 1.
                    cursorRow = rowFree0 > 1 && rowFree1 > 1 && rowFree2 > 1 ? pairCount % 3
                            : (rowFree2 > 1 ? pairCount % 3 + 1 : 0);
                    moveCount = cells[cursorRow].length
                            - pathFilled[cursorRow] > 2 ? 2 : 1;
                }

                dragging = true;
            }

            int x2;
            // At frame 10 the chosen count of empty cells is marked, leftmost first; x2 shifts the
            // window past non-empty cells.
            if (pairCount == 10) {
                x2 = 0;

                for (int x = 0; x < moveCount; x++) {
                    if (cells[cursorRow][x2 + x] != 0) {
                        ++x2;
                        --x;
                    } else if (cells[cursorRow][x2 + x] == 0) {
                        cells[cursorRow][x2 + x] = 1;
                    }
                }
            }

            // At frame 20 those marks become taken and the row's taken count grows by the same
            // amount.
            if (pairCount == 20) {
                x2 = 0;

                for (int x = 0; x < moveCount; x++) {
                    if (cells[cursorRow][x2 + x] != 1) {
                        ++x2;
                        --x;
                    } else if (cells[cursorRow][x2 + x] == 1) {
                        cells[cursorRow][x2 + x] = 2;
                    }
                }

                hasBonus = true;
                pathFilled[cursorRow] += moveCount;
            } else if (pairCount == 22) {
                pathPhase = 1;
                hideCursor = false;
                dragging = false;
                moveCount = 0;
                hasBonus = false;
                findEmptyCell();
            }
        }

        // The end needs a full board outside the computer's turn, then 21 further frames before
        // the exit is flagged.
        if (isBoardFull() && !hideCursor) {
            if (++idleCounter > 20) {
                state = 8;
                gameOver2 = true;
                finished = true;
                flagA = false;
                bonusActive2 = false;
                Game.focus = null;
                Game.exitRequested = true;
            }
        }
    }
}
