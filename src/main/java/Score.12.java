/*
 * Runs several small puzzle screens over one set of static fields, each as an update method and a
 * draw method called once per frame. The screens are a two-column transfer puzzle (updateSelection
 * and drawStatus), a stack of draggable overlapping pieces (handleDrag and drawItems), a row where
 * an adjacent pair is moved into an empty gap (moveCursor and initRow), and a 3x3 grid view
 * (drawGrid). Update methods read GameCanvas input (first pressed key code, touch focus id, drag
 * and release flags) and change the fields; draw methods only read them back. The pieces array is
 * shared by the stack, row and round layouts, so the matching init or reset method must run before
 * a screen is used. Leaving the transfer or row puzzle resets its layout first and then calls
 * switchState(1, 64, false).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Score implements FrameSink {
    /**
     * Set to 8 once the transfer puzzle has stayed solved for more than 25 frames.
     */
    private static int state;
    public static int level;
    private static boolean finished;
    /**
     * Entities shared by every layout; serial holds each entity's own index, which turns
     * prevEntity and nextEntity links back into array indices.
     */
    private static Entity[] pieces;
    /**
     * Five animations for the transfer puzzle: 0 and 1 are the warnings for rows 1 and 2, 3 and 4
     * are the warnings for rows 0 and 1, and 2 is drawn in place of the carrier once solved.
     */
    private static Entity[] bonusSprites;
    private static Animation dialog;
    private static Animation dialog2;
    private static boolean gameOver2;
    private static boolean active;
    private static Image background;

    /**
     * drawGrid and drawStatus point GameCanvas.graphics here before painting, so any later drawing
     * that frame also lands in this buffer.
     */
    private static Graphics backBuffer;
    /**
     * While true, the next draw call paints a one-time frame onto whatever GameCanvas.graphics is
     * at that moment, then clears the flag before redirecting to backBuffer.
     */
    public static boolean firstFrame = true;
    private static int bannerShown;
    private static int rowTotal;
    private static int gridX;
    private static boolean dirty;
    private static boolean flagA;
    private static boolean bonusActive2;
    private static boolean boardChanged;
    private static boolean sceneFlag;
    private static boolean overlayFlag;

    /**
     * A value of 1 hides that slot's marker in drawGrid's two-column strip.
     */
    private static int[] slotUsed;

    /**
     * -1 means no extra marker is drawn.
     */
    private static int cursorDelta;

    private static int btnX;
    private static int btnY;
    /**
     * Left end of the carrier's travel; nextSlotTimer is reset to this value and clamped to it on
     * the way back.
     */
    private static int baseTimer;
    private static int slideTarget;
    /**
     * Right end of the carrier's travel; an outbound move clamps nextSlotTimer here and counts as
     * arrival.
     */
    private static int maxPos;
    /**
     * Index of the piece riding on the carrier, or -1 when it is empty.
     */
    private static int lastSlot;
    /**
     * Current x of the carrier, kept between baseTimer and maxPos.
     */
    private static int nextSlotTimer;
    private static boolean solved;
    private static boolean failed;
    /**
     * True while the carrier rests at or is leaving the left end, so the left column is the one
     * that can be loaded.
     */
    private static boolean autoFill;
    /**
     * Per-row frame offset: 0 normal, 3 and 8 select warning animations, 5 selects the failed pose
     * drawn 20 pixels lower.
     */
    private static int[] hintMarks;
    /**
     * Counts consecutive frames a losing arrangement has held; it is reset only when no losing
     * arrangement is present.
     */
    private static int scanIndex;
    private static boolean fillMode;

    /**
     * Index of the stack piece following the touch, or -1.
     */
    private static int grabbed;
    /**
     * Index of the first entity in the stack list; the first piece hit-tested, and the last one
     * drawn.
     */
    private static int listHead;
    /**
     * Left slot of the selected adjacent pair in the row puzzle; it only takes values 0 to 8, so
     * the pair never runs past slot 9.
     */
    private static int cursorPos;
    private static int cursorFrom;
    private static int cursorTo;
    /**
     * gapIndex and gapNext are the two adjacent empty slots the selected pair can be moved into.
     */
    private static int gapIndex;
    private static int gapNext;
    private static int selectedTile;
    private static int anchorTile;
    private static int cursorTile;
    private static int levelIndex2;
    private static int itemCount2;
    private static int baseX;
    private static int itemSpacing;
    private static int pickCount2;

    /**
     * Bounds used only to clamp the dragged preview in drawStatus.
     */
    private static int boardLeft;
    private static int boardMinY;
    private static int boardWidth;
    private static int boardMaxY;

    private static int gridY;
    private static int counterIdx;

    /**
     * Paints the 3x3 grid screen: a strip of nine slot markers in two columns, the grid cells with
     * their contents, a red box around cursorCell, and an optional extra marker. Strip x
     * alternates by index: i even gives (i+1)%2 = 1, so x = 145 - 15 = 130; i odd gives x = 145. y
     * steps by 14 every two slots, so i = 3 lands at (145, 86).
     */
    private static void drawGrid() {
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.sprites[94].drawFrame(GameCanvas.graphics, 0, 8, 70, 0);
            GameCanvas.sprites[94].drawFrame(GameCanvas.graphics, 10, 128, 70, 0);
        }

        // Everything after this line goes to backBuffer; repainting the background first erases
        // the previous frame.
        GameCanvas.graphics = backBuffer;
        GameCanvas.graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 9; i++) {
            if (slotUsed[i] != 1) {
                GameCanvas.sprites[94].drawFrame(GameCanvas.graphics, 11 + i, 145 - (((i + 1) % 2) * 15), 72 + (14 * (i / 2)), 0);
            }
            if (slotContents[i] != -1) {
                // Cell content frames start at 1, so content value 0 draws frame 1; cells lie on a
                // 20-pixel pitch from (11, 73), making i = 5 land at (51, 93).
                GameCanvas.sprites[94].drawFrame(GameCanvas.graphics, 1 + slotContents[i], 11 + (20 * (i % 3)), 73 + (20 * (i / 3)), 0);
            }
            if (i == cursorCell) {
                GameCanvas.graphics.setColor(0xFF0000);
                // The box uses a 19-pixel row step plus one extra pixel for the bottom row (i / 6
                // is 1 only for 6 to 8), so it sits slightly off the 20-pixel content pitch.
                GameCanvas.graphics.drawRect(12 + (20 * (i % 3)) - 1, 74 + (19 * (i / 3)) + (1 * (i / 6)), 19, 18);
            }
        }
        if (cursorDelta != -1) {
            GameCanvas.sprites[94].drawFrame(GameCanvas.graphics, 1 + cursorDelta, 145 - (((cursorDelta + 1) % 2) * 15), 68 + (15 * (cursorDelta / 2)), 0);
        }


    }
    /**
     * -1 marks an empty cell; any other value picks content frame 1 + value.
     */
    private static int[] slotContents;
    private static int cursorCell;

    private static int score;
    /**
     * Row index 0 to 2 selected in the transfer puzzle; the touch crossing path only fires while
     * this is -1.
     */
    private static int choice;
    /**
     * Number of crossings started, incremented each time the carrier leaves and shown through
     * drawCounter.
     */
    private static int colOffset;
    private static int dragOffX;
    private static int dragOffY;


    /**
     * Puts the transfer puzzle back to its start: every piece in the left column, none in the
     * right, carrier empty and parked at baseTimer on the left side, no warnings. scanIndex and
     * idleCounter are left as they are.
     */
    private static void resetSelection() {
        choice = 0;
        fillMode = false;
        lastSlot = -1;
        nextSlotTimer = baseTimer;
        animating = false;
        autoFill = true;
        failed = false;
        solved = false;
        dirty = false;
        colOffset = 0;
        for (int i1 = 0; i1 < leftState.length; i1++) {
            leftState[i1] = 0;
        }
        for (int i1 = 0; i1 < keyStates.length; i1++) {
            keyStates[i1] = 0;
        }
        for (int i1 = 0; i1 < 3; i1++) {
            hintMarks[i1] = 0;
        }

    }


    /**
     * Per-frame logic of the transfer puzzle, in order: load or unload the selected row, move the
     * selection, start a crossing, handle exit, advance the carrier, check for a losing
     * arrangement, then check for the win. Loading moves the piece from its column into lastSlot;
     * a crossing moves the carrier between baseTimer and maxPos and, on arrival, drops the carried
     * piece into the far column and flips autoFill.
     */
    private static void updateSelection() {
        int j = 0;
        int k = GameCanvas.findFirstKeyPressed();


        if (!failed) {
            // Key 11 or 5 toggles loading; it is ignored during a crossing or after the puzzle is
            // solved.
            if (((k == 11) || (k == 5)) && !animating && !solved) {
                if (!fillMode) {

                    lastSlot = choice;

                    // On the left side, loading marks the row as gone from the left column; on the
                    // right side, it clears the row from the right column.
                    if (autoFill)
                        leftState[choice] = 1;
                    else
                        keyStates[choice] = 0;
                    GameCanvas.switchState(1, 66, false);
                } else {

                    lastSlot = -1;

                    if (autoFill)
                        leftState[choice] = 0;
                    else
                        keyStates[choice] = 1;

                    GameCanvas.switchState(1, 62, false);


                }
                fillMode = !fillMode;
            }


            // The selection can only move while the carrier is empty and standing still.
            if ((GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(14) || GameCanvas.isKeyHeld(2)) && !fillMode && !animating) {

                if (GameCanvas.wasBackPressed()) {
                    j = -1;
                }

                if (GameCanvas.wasCancelPressed()) {
                    j = 1;
                }

                // skip slots that cannot be chosen on the current side
                if (autoFill) {
                    // Steps over rows not present on the current side, keeping the direction. For
                    // example, with choice 0, j = 1 and row 1 already gone, j becomes 2 and choice
                    // becomes 2. The + 3 keeps the index non-negative when j is -1.
                    while (leftState[(choice + j + 3) % 3] == 1) {
                        if (j < 0) {
                            j--;
                        } else {
                            j++;
                        }
                    }
                } else {
                    while (keyStates[(choice + j + 3) % 3] == 0) {
                        if (j < 0) {
                            j--;
                        } else {
                            j++;
                        }
                    }
                }
                choice = (choice + j + 3) % 3;
            }
            // Pressing a crossing key again during a crossing adds 10 to the per-frame step, so
            // one press turns 4 pixels per frame into 14.
            if (((k == 10) || (k == 3) || (k == 12) || (k == 4)) && animating) {
                holdTimer += 10;
            }
            if (((k == 10) || (k == 3) || (k == 12) || (k == 4)) && !animating) {
                // Leaving the right side is allowed empty (keys 10 or 3); leaving the left side
                // needs keys 12 or 4 and a loaded piece.
                if (((!autoFill) && ((k == 10) || (k == 3))) || ((autoFill) && ((k == 12) || (k == 4)) && (lastSlot != -1))) {
                    animating = true;
                    fillMode = false;
                    colOffset++;
                    holdTimer = 0;
                }
            }
        }
        if ((choice == -1) && ((!autoFill) || (autoFill && (lastSlot != -1))) && !animating && (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 359) && !failed) {
            animating = true;
            colOffset++;
            boardChanged = true;
        }
        // Key 17 or a release on control 304 abandons the puzzle, resetting it before the state
        // switch.
        if (k == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 304)) {
            resetSelection();
            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }

        if (animating) {
            if (autoFill) {


                // The outbound move always carries a piece (the start conditions require lastSlot
                // != -1), so keyStates[lastSlot] below is a valid index. After arrival, choice
                // jumps to the first row present on the right.
                if ((nextSlotTimer += 4 + holdTimer) > maxPos) {


                    nextSlotTimer = maxPos;


                    animating = false;
                    autoFill = false;
                    keyStates[lastSlot] = 1;
                    lastSlot = -1;
                    holdTimer = 0;
                    int pos;
                    for (pos = 0; keyStates[pos] == 0; pos++) {
                    }
                    choice = pos;
                }
            } else {


                // Return moves may be empty, hence the lastSlot check before putting the piece
                // back into the left column.
                if ((nextSlotTimer -= 4 + holdTimer) < baseTimer) {


                    nextSlotTimer = baseTimer;


                    animating = false;
                    autoFill = true;
                    if (lastSlot != -1) {
                        leftState[lastSlot] = 0;
                    }
                    lastSlot = -1;
                    holdTimer = 0;
                    int pos;
                    for (pos = 0; leftState[pos] == 1; pos++) {
                    }
                    choice = pos;
                }
            }
        }
        if (!failed) {
            // The first test is rows 0 and 1 in the left column without row 2, or rows 0 and 1 in
            // the right column without row 2. Either raises warnings on rows 0 and 1. It becomes a
            // failure only on the fourth consecutive frame, and only if the carrier is on the
            // other side from that column.
            if (((leftState[0] == 0) && (leftState[0] == leftState[1]) && (leftState[2] == 1) && !GameCanvas.isRunning && !GameCanvas.dragging) || ((keyStates[0] == 1) && (keyStates[0] == keyStates[1]) && (keyStates[2] == 0) && !GameCanvas.isRunning && !GameCanvas.dragging)) {
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                if ((++scanIndex > 3) && (((leftState[0] == 0) && (leftState[0] == leftState[1]) && (leftState[2] == 1) && !autoFill && !GameCanvas.isRunning) || ((keyStates[0] == 1) && (keyStates[0] == keyStates[1]) && (keyStates[2] == 0) && autoFill && !GameCanvas.isRunning))) {
                    hintMarks[1] = 5;
                    failed = true;
                    GameCanvas.switchState(1, 63, false);
                }
            } else if (((leftState[0] == 1) && (leftState[1] == leftState[2]) && (leftState[2] == 0) && !GameCanvas.isRunning && !GameCanvas.dragging) || ((keyStates[0] == 0) && (keyStates[1] == keyStates[2]) && (keyStates[2] == 1) && !GameCanvas.isRunning && !GameCanvas.dragging)) {
                hintMarks[2] = 3;
                hintMarks[1] = 8;
                if ((++scanIndex > 3) && (((leftState[0] == 1) && (leftState[1] == leftState[2]) && (leftState[2] == 0) && !GameCanvas.isRunning && !autoFill) || ((keyStates[0] == 0) && (keyStates[1] == keyStates[2]) && (keyStates[2] == 1) && !GameCanvas.isRunning && autoFill))) {
                    hintMarks[2] = 5;
                    failed = true;
                    GameCanvas.switchState(1, 63, false);
                }
            } else {

                for (int i1 = 0; i1 < 3; i1++) {
                    hintMarks[i1] = 0;
                }

                scanIndex = 0;
            }
        }
        for (int i1 = 0; i1 < 5; i1++) {
            bonusSprites[i1].sprite.applyKeys(GameCanvas.dialogArg);
        }
        // Win means every row has left the left column, every row is in the right column, and the
        // carrier is on the right side.
        if ((leftState[0] == 1) && (leftState[1] == 1) && (leftState[2] == 1) && (keyStates[0] == 1) && (keyStates[1] == 1) && (keyStates[2] == 1) && !autoFill) {
            solved = true;
        }
        // idleCounter only counts while solved, so the exit fires on the 26th solved frame, giving
        // the finish animation time to play.
        if (solved && ++idleCounter > 25) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
        }

    }


    /**
     * Paints the transfer puzzle into backBuffer: the carrier or the finish animation, the
     * crossing button, the two columns with warnings and a bobbing selection marker, the crossing
     * counter, a drag preview, the carried piece, and the failure message.
     */
    private static void drawStatus() {

        int k = 0;
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 14, titleX, titleY, 0);
        }

        GameCanvas.graphics = backBuffer;
        GameCanvas.graphics.drawImage(background, 0, 0, 0);

        if (!solved) {
            GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 3, nextSlotTimer, titleBaseY, 0);
        } else {
            bonusSprites[2].sprite.setPosition(maxPos, slideTarget);
            bonusSprites[2].sprite.advance();
        }

        if (!failed) {
            // Button frame 83 is used on the left side and 85 on the right. The pressed look
            // (frame + 1) appears only while control 359 is touched, choice is -1, nothing is
            // moving, and a crossing would be allowed: on the right side, or on the left side with
            // a piece loaded.
            k = 83;
            if (lastSlot != -1 && autoFill) {
                k = 83;
            } else if (!autoFill) {
                k = 85;
            }


            if (((GameCanvas.isRunning || GameCanvas.dragging) && GameCanvas.focus != null && GameCanvas.focus.id == 359 && choice == -1 && !(autoFill && (!autoFill || (lastSlot == -1))) && !animating)) {
                GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, k + 1, btnX, btnY, 0);
            } else {
                GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, k, btnX, btnY, 0);
            }
        }

        for (int i1 = 0; i1 < 3; i1++) {
            GameCanvas.setFadeLevel(0);
            if (leftState[i1] == 0) {
                if ((hintMarks[i1] == 0) || hintMarks[i1] == 5) {
                    // Rows in state 0 or 5 use a static frame of row + offset; states 3 and 8 hand
                    // the row to a warning animation. Those states are only ever set on rows 1 and
                    // 2 (3) and rows 0 and 1 (8), so i1 - 1 and i1 + 3 stay within bonusSprites'
                    // five entries.
                    GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 0 + i1 + hintMarks[i1], leftColX, rowBaseY + (i1 * rowSpacing) + (hintMarks[i1] == 5 ? 20 : 0), 0);
                } else if (hintMarks[i1] == 3) {
                    bonusSprites[i1 - 1].sprite.setPosition(leftColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 - 1].sprite.advance();
                } else if (hintMarks[i1] == 8) {
                    bonusSprites[i1 + 3].sprite.setPosition(leftColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 + 3].sprite.advance();
                }
                if ((i1 == choice) && !failed) {
                    // Bit 512 of the millisecond clock flips about every half second, bobbing the
                    // marker by 2 pixels.
                    GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 20, leftColX + 8, rowBaseY + (i1 * rowSpacing) + 2 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }
            if (keyStates[i1] != 0) {
                if ((hintMarks[i1] == 0) || (hintMarks[i1] == 5)) {
                    GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 0 + i1 + hintMarks[i1], rightColX, rowBaseY + (i1 * rowSpacing) + (hintMarks[i1] == 5 ? 20 : 0), 0);
                } else if (hintMarks[i1] == 3) {
                    bonusSprites[i1 - 1].sprite.setPosition(rightColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 - 1].sprite.advance();
                } else if (hintMarks[i1] == 8) {
                    bonusSprites[i1 + 3].sprite.setPosition(rightColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 + 3].sprite.advance();
                }
                if ((i1 == choice) && !failed) {
                    GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 20, rightColX + 8, rowBaseY + (i1 * rowSpacing) + 2 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }
        }


        drawCounter(colOffset, 140, 106, 36);


        // Preview of the selected row following the touch while the carrier is empty. The point is
        // raised 45 pixels and clamped into the board, so a touch at offsetY 50 with boardMinY 20
        // gives 5, which is raised to 50. The sprite is then drawn 15 pixels up and left.
        if ((GameCanvas.isRunning || GameCanvas.dragging) && (choice != -1) && (lastSlot == -1)) {

            // keep the dragged item inside the board
            int i1 = GameCanvas.offsetX;
            int j1;
            if ((j1 = GameCanvas.offsetY - 45) < boardMinY + 30) {
                j1 = boardMinY + 30;
            }
            if (j1 > boardMaxY + 10) {
                j1 = boardMaxY + 10;
            }
            if (i1 < boardLeft) {
                i1 = boardLeft;
            }
            if (i1 > boardLeft + boardWidth - 20) {
                i1 = boardLeft + boardWidth - 20;
            }

            GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 0 + choice, i1 - 15, j1 - 15, 0);
        }

        if (lastSlot != -1) {
            // The carried piece rides with the carrier, shifted by dragOffX and dragOffY.
            GameCanvas.sprites[90].drawFrame(GameCanvas.graphics, 0 + lastSlot, nextSlotTimer + dragOffX, titleBaseY + dragOffY - 10, 0);
        }

        if (failed) {
            GameCanvas.sprites[122].setTargetSize(5);
            GameCanvas.sprites[122].drawFrame(GameCanvas.graphics, GameCanvas.lookupString(201), msgX, msgY, 20);
        }

    }

    /**
     * 0 means the row's piece is shown in the left column; 1 means it has left it.
     */
    private static int[] leftState;
    /**
     * Nonzero means the row's piece is shown in the right column.
     */
    private static int[] keyStates;

    private static int leftColX;
    private static int rowBaseY;
    private static int rowSpacing;

    private static int rightColX;

    /**
     * Extra pixels per frame added to the carrier's base step of 4; cleared on arrival.
     */
    private static int holdTimer;


    private static int titleX;
    private static int titleY;
    private static int titleBaseY;

    private static int msgX;
    private static int msgY;

    private static boolean animating;

    /**
     * Frames elapsed since the puzzle became solved.
     */
    private static int idleCounter;


    /**
     * Start types for the first five stack pieces, copied back by handleBackInput.
     */
    private static int[] levelSpeeds;


    /**
     * Restores the stack pieces' types, drops any grab, and clears dirty; positions and list order
     * are left unchanged.
     */
    private static void handleBackInput() {

        for (int i1 = 0; i1 < 5; i1++) {
            pieces[i1].type = levelSpeeds[i1];
        }


        grabbed = -1;
        dirty = false;
    }

    /**
     * Touch logic for the stack of pieces. A press picks a piece, moving while running moves it,
     * and a release places it and ends the grab. Touch coordinates become board coordinates by
     * subtracting 70 and 65, the same offsets drawItems adds when painting.
     */
    private static void handleDrag() {
        int k = GameCanvas.findFirstKeyPressed();

        int j = 0;

        if (GameCanvas.dragging) {
            // Control 341 grabs piece 0 directly, but only while its type is 1.
            if (((GameCanvas.focus != null) && (GameCanvas.focus.id == 341)) && (pieces[0].type == 1)) {
                grabbed = 0;
            }

            if (GameCanvas.focus != null && GameCanvas.focus.id == 338) {
                j = GameCanvas.pressStartX;
                int s = GameCanvas.pressStartY;
                // Hit-tests from listHead down the list, so the topmost piece under the touch
                // wins. The loop stops at the first hit even when that piece is type 4, which
                // cannot be grabbed, so it still blocks pieces below it.
                for (int i1 = listHead; i1 != -1; ) {
                    if (((pieces[i1].posX - 50) <= (j - 70) && (j - 70) <= (pieces[i1].posX + 50)) && ((pieces[i1].posY - 50) <= (s - 65) && (s - 65) <= (pieces[i1].posY + 50))) {
                        if (pieces[i1].type != 4) {
                            grabbed = i1;
                            // move the touched piece to the head of the list
                            if (pieces[i1].prevEntity != null) {
                                if (pieces[i1].nextEntity != null) {
                                    pieces[i1].prevEntity.nextEntity = pieces[i1].nextEntity;
                                    pieces[i1].nextEntity.prevEntity = pieces[i1].prevEntity;
                                } else {
                                    pieces[i1].prevEntity.nextEntity = null;
                                }
                                pieces[i1].prevEntity = null;
                            }
                            if (i1 != listHead) {
                                pieces[i1].nextEntity = pieces[listHead];
                                pieces[listHead].prevEntity = pieces[i1];
                                pieces[i1].prevEntity = null;
                                listHead = i1;
                            }
                        }
                        break;
                    }

                    if (pieces[i1].nextEntity != null) {
                        i1 = pieces[i1].nextEntity.serial;
                    } else {
                        i1 = -1;
                    }

                }
            }

            GameCanvas.focus = null;
        }

        if (GameCanvas.isRunning && (grabbed != -1)) {
            j = GameCanvas.offsetX;
            int s = GameCanvas.offsetY;

            int i2 = j - 70;
            int j1 = s - 65;
            if (i2 <= 50) {
                i2 = 50;
            } else if (i2 >= 335) {
                i2 = 100;
            }
            // The y coordinate is kept between 50 and 300 in board coordinates.
            if (j1 <= 50) {
                j1 = 50;
            } else if (j1 >= 300) {
                j1 = 300;
            }

            pieces[grabbed].posX = i2;
            pieces[grabbed].posY = j1;

            GameCanvas.focus = null;
        }

        if ((GameCanvas.actionPressed && grabbed != -1)) {
            j = GameCanvas.offsetX;
            int s = GameCanvas.offsetY;

            int i2 = j - 70;
            int j1 = s - 65;
            if (i2 <= 50) {
                i2 = 50;
            } else if (i2 >= 40) {
                i2 = 300;
            }
            if (j1 <= 50) {
                j1 = 50;
            } else if (j1 >= 300) {
                j1 = 300;
            }
            pieces[grabbed].posX = i2;
            pieces[grabbed].posY = j1;

            grabbed = -1;
            GameCanvas.focus = null;
        }


        // Any grab still active marks the layout as changed.
        if (grabbed != -1) {
            dirty = true;
        }


        // Key 6 or a release on control 304 restores the start types.
        if ((k == 6) || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 304)) {
            handleBackInput();
            GameCanvas.focus = null;
        }

    }

    /**
     * Draws the stack by walking from piece 4 toward the head via prevEntity, so entities nearer
     * listHead are drawn later and overlap the others. Piece 4 always uses frame 1 at a fixed
     * spot; other pieces are drawn only while their type is 2.
     */
    private static void drawItems() {


        int k = 4;
        while (k != -1) {
            int s = 65;
            int j = 70;
            int i1 = k;
            if (k == 4) {
                pieces[i1].sprite.frames.setFrame(1);
                pieces[i1].sprite.frames.draw(GameCanvas.graphics, 94, 245, 240, 0);
            } else if (pieces[i1].type == 2) {
                pieces[i1].sprite.frames.setFrame(0);
                pieces[i1].sprite.frames.draw(GameCanvas.graphics, 16 + k, j + pieces[i1].posX, s + pieces[i1].posY, 0);
            }

            if (pieces[k].prevEntity != null) {
                k = pieces[k].prevEntity.serial;
            } else {
                k = -1;
            }
        }

        GameCanvas.drawPanel(450, -60, 150, 50);
        GameCanvas.drawPanel(450, 290 - 60, 150, 50);
        GameCanvas.drawPanel(450, 60 + 10, 90 + 60, 50 + 30);
        GameCanvas.drawPanel(70, 65, 350, 350);
    }

    /**
     * Lays out the row puzzle: twelve pieces on a 22-pixel pitch starting at -11 (piece 9 at 187,
     * all at y 110), their types from startTypes. The selected pair starts at 0 and 1, and the gap
     * at 8 and 9. Pieces 10 and 11 are not drawn by initRow.
     */
    private static void initItems() {
        for (int k = 0; k < 12; k++) {
            pieces[k].posX = -11 + (k * 22);
            pieces[k].posY = 110;
            pieces[k].serial = k;
            pieces[k].type = FrameSink.startTypes[k];
        }

        cursorPos = 0;
        cursorFrom = 0;
        cursorTo = 1;
        gapIndex = 8;
        gapNext = 9;
        dirty = false;
    }

    /**
     * Row puzzle input: left and right keys move the selected pair, and confirm moves that pair
     * into the gap, turning the pair's old slots into the new gap.
     */
    private static void moveCursor() {
        int k = GameCanvas.findFirstKeyPressed();

        // move the cursor, skipping the empty gap
        if (GameCanvas.wasConfirmPressed()) {
            int j = 1;
            // Skips start slots from gapIndex - 1 to gapIndex + 1, so the selected pair never
            // overlaps the gap. For example, with the cursor at 6 and the gap at 8, 7 and 8 are
            // skipped and (6 + 3) % 9 wraps the cursor to 0.
            while ((((cursorPos + j + 9) % 9) >= (gapIndex - 1)) && (((cursorPos + j + 9) % 9) <= (gapIndex + 1))) {
                j++;
            }
            cursorPos = ((cursorPos + j + 9) % 9);
            cursorFrom = cursorPos;
            cursorTo = (cursorPos + 1);
        }
        if (GameCanvas.wasSelectPressed()) {
            int j = -1;
            while ((((cursorPos + j + 9) % 9) >= (gapIndex - 1)) && (((cursorPos + j + 9) % 9) <= (gapIndex + 1))) {
                j--;
            }
            cursorPos = ((cursorPos + j + 9) % 9);
            cursorFrom = cursorPos;
            cursorTo = (cursorPos + 1);
        }
        // Example: with the pair at 0 and 1 and the gap at 8 and 9, the types move to 8 and 9,
        // slots 0 and 1 become type 0 and form the new gap, and the cursor lands on 8.
        if (((k == 11) || (k == 5)) || ((GameCanvas.actionPressed && (cursorPos != -1)))) {
            dirty = true;
            int gap = gapIndex;
            int i = pieces[gap].posX;
            if (i > (pieces[gapIndex].posX - 22) && i < (pieces[gapNext].posX + 22)) {
                pieces[gapIndex].type = pieces[cursorFrom].type;
                pieces[gapNext].type = pieces[cursorTo].type;
                pieces[cursorFrom].type = 0;
                pieces[cursorTo].type = 0;
                cursorPos = gapIndex;
                gapIndex = cursorFrom;
                gapNext = cursorTo;
                cursorFrom = cursorPos;
                cursorTo = (cursorPos + 1);
            } else {
                pieces[cursorFrom].type = pieces[10].type;
                pieces[cursorTo].type = pieces[11].type;
                pieces[cursorFrom].posX = (-11 + (22 * cursorFrom));
                pieces[cursorTo].posX = (-11 + (22 * cursorTo));
                pieces[cursorFrom].posY = 110;
                pieces[cursorTo].posY = 110;
            }
            // The pair the cursor now points at is snapped back onto the row layout at y 110.
            pieces[cursorFrom].posX = (-11 + (22 * cursorFrom));
            pieces[cursorTo].posX = (-11 + (22 * cursorTo));
            pieces[cursorFrom].posY = 110;
            pieces[cursorTo].posY = 110;

            // Slots 10 and 11 are cleared after every move.
            pieces[10].type = 0;
            pieces[11].type = 0;

        }
        if (cursorPos != -1) {
            dirty = true;
        }

        // Key 17 or a release on control 304 restores the start layout before leaving.
        if (k == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 304)) {
            initItems();

            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }

    }

    /**
     * Draws the ten row slots, picking a frame from each type: 0 gives frame 2, 1 gives frame 0,
     * and 2 gives frame 1. Any other type reuses the frame of the previous slot. Both slots of the
     * selected pair get a bobbing marker 40 pixels above them.
     */
    private static void initRow() {
        int i = 0;

        for (int j = 0; j < 12; ) {


            if (j != 10 && j != 11) {
                if (pieces[j].type == 0) {
                    i = 2;
                }
                if (pieces[j].type == 1) {
                    i = 0;
                }
                if (pieces[j].type == 2) {
                    i = 1;
                }
                pieces[j].sprite.frames.draw(GameCanvas.graphics, i, pieces[j].posX, pieces[j].posY, 0);
                if (j == cursorPos) {
                    GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 20, pieces[j].posX, pieces[j].posY - 40 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                    GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 20, pieces[j + 1].posX, pieces[j + 1].posY - 40 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }

            j++;
        }

        GameCanvas.drawPanel(-22, 60, 220, 100);
    }

    /**
     * Lays out itemCount2 pieces for round levelIndex2 on an itemSpacing pitch from baseX at y
     * 120. anchorTile ends as the last index whose type is 0. Only pieces with a nonzero type get
     * their sprite positioned.
     */
    private static void resetRound() {
        for (int k = 0; k < itemCount2; k++) {
            pieces[k].posX = baseX + (itemSpacing * k);
            pieces[k].posY = 120;
            pieces[k].serial = k;
            pieces[k].type = FrameSink.levelTypes[levelIndex2][k];
            if (pieces[k].type == 0) {
                anchorTile = k;
            }
            pieces[k].state = 0;


            if (pieces[k].type != 0) {
                pieces[k].sprite.setOffset(0, -1);
                pieces[k].sprite.setPosition(pieces[k].posX, pieces[k].posY);
            }
        }
        selectedTile = -1;
        cursorTile = 0;
        pickCount2 = 0;
        dirty = false;
        bannerShown = 0;
    }


    private static int bannerY;
    private static int frameCounter;
    private static int animFrame;
    private static int animCycle;
}
