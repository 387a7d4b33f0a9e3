/**
 * Holds, in static fields, the state of a few small puzzle screens that share one pieces array of
 * Sprite objects. In one screen, updateTurn reads keys each frame, lifts a source slot, moves an
 * amount into a destination slot capped by colBuffer, and ends the round once targetValue is
 * reached; resetRound restores its start. In another, handleInput selects or carries pieces,
 * drawBoard3 paints them, and restorePositions puts them back from copies stored at index plus
 * cellCount. initLayout, resetPieces and checkAllMatched set up or test piece placements from
 * FrameSink tables, so each reset must run before its matching update.
 */
final class Score implements FrameSink {
public static int phase;
    private static int state;
    /**
     * Amount that updateTurn compares against the slot amounts in dragX to decide that the round
     * is solved.
     */
    private static int targetValue;
    public static int bestScore;
    private static boolean finished;
    public static Sprite currentFrame;
    /**
     * Shared by every screen here; for restorePositions and handleInput, entry k plus cellCount
     * holds the start copy of piece k, so the array needs at least twice cellCount entries.
     */
    private static Sprite[] pieces;
    private static Animation panel;
    private static Animation dialog2;
    private static boolean gameOver2;
    private static boolean flagQ;
    private static boolean active;
    private static boolean flagS;
    private static boolean flagT;
    private static boolean awaitingInput;
    private static boolean animating2;
    private static boolean blinking;
    private static boolean dirty;
    private static boolean flagI;
    private static boolean bonusActive2;
    /**
     * Row of FrameSink.shapes whose polygons checkAllMatched tests the pieces against.
     */
    private static int cellCount2;
    /**
     * Number of leading pieces that initLayout reads from FrameSink.layouts and links together;
     * must be at least 1 because piece 0 is always read.
     */
    private static int cellLimit;
    private static int activeIndex;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
    private static boolean cursorActive;
    private static int focusedUnit;
    private static int activeUnit;
    /**
     * Current amount held in each of the three slots; entry 0 starts from FrameSink.startValues
     * and the others start empty.
     */
    private static int[] dragX;
    /**
     * Capacity of each slot: a transfer stops when the destination amount reaches it, and a slot
     * already at it cannot be chosen as a destination.
     */
    private static int[] colBuffer;
    /**
     * Start row for resetRound; when 0, both slots 0 and 1 must equal targetValue to win, and when
     * above 0, only slot 0 must.
     */
    private static int dragX2;
    /**
     * Slot picked by this frame's confirm key, or -1 when no pick is pending.
     */
    private static int dragY;
    /**
     * Slot whose piece sprite plays the transfer animation, or -1; while it is not -1, the confirm
     * key no longer picks a slot.
     */
    private static int hintCount;
    /**
     * Number of transfers made in the round, held at 99 once it passes 98.
     */
    private static int cursorFrames;
    /**
     * Source slot currently lifted, or -1 when none is lifted.
     */
    private static int clearedLevels;
    /**
     * Destination slot picked while a source is lifted; updateTurn sets it and consumes it in the
     * same call, so it is -1 between calls.
     */
    private static int dragSteps;
    /**
     * Highlighted slot, kept in 0..2 by modular stepping.
     */
    private static int menuChoice;
    /**
     * Step subtracted from the lifted slot's y each frame; flips sign to make it bob.
     */
    private static int bobDirection;
    private static int baseY;
    /**
     * Number of movable pieces; their start copies follow them in pieces at the same index plus
     * this count.
     */
    private static int cellCount;
    /**
     * Limit on pieces moved away from their start place; once colCount reaches it, a piece still
     * at its start can no longer be picked up.
     */
    private static int colCountX;
    /**
     * Selected piece in the carry screen; handleInput changes it and the cursor follows it.
     */
    private static int activeCell;
    /**
     * First piece dropped away from its start place, drawn again after the others so it is on top;
     * -1 when none.
     */
    private static int lastMoved;
    /**
     * Count of pieces away from their start place, recomputed on every drop.
     */
    private static int colCount;
    /**
     * Set to 100 together with flashTime 40 and boardChanged whenever a move is made.
     */
    private static int flashDelay;
    private static int flashTime;
    private static boolean boardChanged;
    private static boolean moveComplete;
    private static int idleTicks;
    private static int cursorX;
    private static int cursorY;
    /**
     * True while the selected piece is carried; arrow presses then move the piece by 4 pixels
     * instead of changing the selection.
     */
    private static boolean animFlag;
    private static int lastCursor;
    private static int levelIndex;
    private static boolean initialized;
    /**
     * Counts frames during which the win condition holds; the round ends on the 16th such frame.
     */
    private static int idleCounter;
    /**
     * Places the first cellLimit pieces from FrameSink.layouts, using columns 1, 2 and 3 as x, y
     * and flags, then links them into a doubly linked list in array order.
     */
    private static void initLayout() {
        for (int idx = 0; idx < cellLimit; idx++) {
            pieces[idx].posX = FrameSink.layouts[idx][1];
            pieces[idx].posY = FrameSink.layouts[idx][2];
            pieces[idx].flags = FrameSink.layouts[idx][3];
        }
        // The first piece gets no previous link and the last no next link, so a walk along
        // nextEntity stops after cellLimit pieces.
        for (int idx = 0; idx < cellLimit; idx++) {
            if (idx == cellLimit - 1) {
                pieces[idx].nextEntity = null;
            } else {
                pieces[idx].nextEntity = pieces[idx + 1];
            }
            if (idx == 0) {
                pieces[idx].prevEntity = null;
            } else {
                pieces[idx].prevEntity = pieces[idx - 1];
            }
        }
        activeIndex = 0;
        currentIndex = -1;
        hoverSprite = -1;
        dirty = false;
        currentIndex = 0;
        // Puts the selection and cursor on piece 0 and marks it as the hovered piece.
        activeX = pieces[currentIndex].posX;
        activeY = pieces[currentIndex].posY;
        cursorActive = false;
        hoverSprite = currentIndex;
    }
    /**
     * Each array holds x,y pairs, so a length of 6 gives a triangle with 3 edges and a length of 8
     * gives a quad with 4 edges, 12 edge pairs in all; every polygon is moved by its own offset
     * and each edge pair is passed to segmentsCross, returning at the first pair that crosses.
     */
    private static boolean polygonsOverlap(int[] polyA, int[] polyB, int offsetAX,
        int offsetAY, int offsetBX, int offsetBY) {
        int countA = polyA.length >> 1;
        int countB = polyB.length >> 1;
        for (int edgeA = 0; edgeA < countA; edgeA++) {
            // The modulo joins the last vertex back to the first so the polygon is closed; an
            // empty array gives a count of 0 and the loop never runs, so the result is false.
            int nextA = (edgeA + 1) % countA;
            for (int edgeB = 0; edgeB < countB; edgeB++) {
                int nextB = (edgeB + 1) % countB;
                if (segmentsCross(polyA[edgeA << 1] + offsetAX, polyA[(edgeA << 1) + 1] + offsetAY, polyA[nextA
                            << 1] + offsetAX,
                            polyA[(nextA << 1) + 1] + offsetAY, polyB[edgeB * 2] + offsetBX, polyB[edgeB * 2 + 1] +
                            offsetBY,
                            polyB[nextB << 1] + offsetBX, polyB[(nextB << 1) + 1] + offsetBY)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Maps a game direction in 0..6 onto an animation index: 0 to 3, 1 and 2 to 2, 3 to 0, 4 and 5
     * to 4, 6 to 1; any other value also yields 0.
     */
    private static int mapDirection(int gameDirection) {
        int animDirection = 0;
        switch (gameDirection) {
        case 0:
            animDirection = 3;
            break;
        case 1:
        case 2:
            animDirection = 2;
            break;
        case 3:
            animDirection = 0;
            break;
        case 4:
        case 5:
            animDirection = 4;
            break;
        case 6:
            animDirection = 1;
            break;
        }
        return animDirection;
    }
    /**
     * Treats the position of each of the 8 pieces as a point and counts how many lie strictly
     * inside the shapes of row cellCount2, which are placed at piece 7's position; succeeds only
     * when the count is exactly 7.
     */
    private static boolean checkAllMatched() {
        // Holds one sign per edge, so a shape with more than 8 vertices would index past its end.
        int[] cells = new int[8];
        int matched = 0;
        for (int g = 0; g < 8; g++) {
            int col2 = pieces[g].posX;
            int row2 = pieces[g].posY;
            for (int t = 0; t < FrameSink.shapes[cellCount2].length; t++) {
                int vertexCount2 = FrameSink.shapes[cellCount2][t].length >> 1;
                int[] target = FrameSink.shapes[cellCount2][t];
                // For each edge, the sign of crossProduct from the point to the edge tells which
                // side the point is on; signs are folded to -1, 0 or 1.
                for (int h = 0; h < vertexCount2; h++) {
                    int h1 = (h + 1) % vertexCount2;
                    cells[h] = crossProduct(col2, row2, target[h * 2] + pieces[7].posX, target[h * 2 + 1] +
                            pieces[7].posY, target[h1 << 1] + pieces[7].posX, target[(h1 << 1) + 1] + pieces[7].posY);
                    if (cells[h] > 0) {
                        cells[h] = 1;
                    } else if (cells[h] < 0) {
                        cells[h] = -1;
                    }
                }
                // the point lies inside the shape when it is on the same side of every edge
                if (vertexCount2
                        == 3
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0) || (cells[0] < 0 && cells[1] < 0 &&
                                cells[2] < 0))) {
                    // Only 3-, 4- and 7-vertex shapes can count; a zero sign means the point is on
                    // an edge, so signs 1, 0, 1 for a triangle are not a match.
                    matched++;
                } else if (vertexCount2 == 4
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0 && cells[3] > 0)
                                || (cells[0] < 0 && cells[1] < 0 && cells[2] < 0 && cells[3] < 0))) {
                    matched++;
                } else if (vertexCount2 == 7
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0 && cells[3] > 0 && cells[4] > 0 &&
                                cells[5] > 0 && cells[6] > 0)
                        || (cells[0] < 0 && cells[1] < 0 && cells[2] < 0 && cells[3] < 0 && cells[4] < 0 &&
                                cells[5] < 0 && cells[6] <
                                0))) {
                    matched++;
                }
            }
        }
        // A point inside two overlapping shapes is counted twice, so a total of 8 also fails.
        if (matched == 7) {
            return true;
        }
        return false;
    }
    /**
     * Clears the focused unit and the dirty flag and puts the active unit back to 0.
     */
    private static void resetTurn() {
        focusedUnit = -1;
        dirty = false;
        activeUnit = 0;
    }
    /**
     * Refills slot 0 from the start row, empties slots 1 and 2, clears any pending pick and the
     * transfer count, and lowers every slot to its rest y of 133.
     */
    private static void resetRound() {
        dragX[0] = FrameSink.startValues[dragX2][0];
        dragX[1] = 0;
        dragX[2] = 0;
        dragY = -1;
        cursorFrames = 0;
        if (clearedLevels != -1) {
            FrameSink.slotPositions[clearedLevels][1] = 133;
            clearedLevels = -1;
        }
        for (int r = 0; r < 3; r++) {
            FrameSink.slotPositions[r][1] = 133;
        }
        dirty = false;
    }
    /**
     * One frame of the slot screen: reads a key once, turns it into a slot pick, lifts a source or
     * picks a destination, performs the transfer, bobs the lifted slot, checks for a win and moves
     * the highlight.
     */
    private static void updateTurn() {
        // Keeps stepping the animation of the sprite placed by the last transfer.
        if (hintCount != -1) {
            pieces[hintCount].sprite.update(GameCanvas.dialogArg);
        }
        int key;
        // The key is read in the first test and reused by the later ones, so findFirstKeyPressed
        // is called once per frame; keys 11 and 5 pick the highlighted slot.
        if ((((key = GameCanvas.findFirstKeyPressed()) == 11) || (key == 5)) && (menuChoice == 0)) {
            if (hintCount == -1) {
                dragY = 0;
            }
            dirty = false;
            GameCanvas.focus = null;
        }
        if ((((key == 11) || (key == 5)) && (menuChoice == 1))) {
            if (hintCount == -1) {
                dragY = 1;
            }
            dirty = false;
            GameCanvas.focus = null;
        } else if (((key == 11) || (key == 5)) && (menuChoice == 2)) {
            if (hintCount == -1) {
                dragY = 2;
            }
            dirty = false;
            GameCanvas.focus = null;
        }
        // Key 17, or the action key on the focus with id 304, leaves the screen; the rest of this
        // method still runs in the same frame.
        if (((key == 17)) || (GameCanvas.actionPressed && GameCanvas.focus != null &&
                    GameCanvas.focus.id == 304)) {
            resetRound();
            active = false;
            dialog2 = null;
            GameCanvas.focus = null;
            menuChoice = 0;
            GameCanvas.switchState(1, 64, false);
        }
        // A pick is handled in two stages: with nothing lifted it chooses the source, with a
        // source lifted it chooses the destination.
        if (dragY != -1) {
            if (clearedLevels == -1) {
                // An empty slot cannot be a source, so the pick is dropped and the frame ends
                // here.
                if (dragX[dragY] == 0) {
                    dragY = -1;
                    return;
                }
                clearedLevels = dragY;
                // clearedLevels equals dragY at this point, so the slot simply rises 21 pixels,
                // e.g. from 133 to 112.
                FrameSink.slotPositions[dragY][1] = FrameSink.slotPositions[clearedLevels][1] -
                        21;
                dragY = -1;
            } else {
                if (dragSteps == -1) {
                    // Picking the lifted slot again puts it back down; picking a full slot does
                    // nothing and the pick is discarded.
                    if (dragY == clearedLevels) {
                        FrameSink.slotPositions[clearedLevels][1] = 133;
                        clearedLevels = -1;
                    } else if (dragX[dragY] != colBuffer[dragY]) {
                        dragSteps = dragY;
                        if (++cursorFrames > 98) {
                            cursorFrames = 99;
                        }
                        boardChanged = true;
                        flashDelay = 100;
                        flashTime = 40;
                    }
                    dragY = -1;
                }
            }
        }
        // Moves as much as fits: the amount is the room left in the destination. With capacity 5,
        // destination 2 and source 4, the room is 3, so the destination becomes 5 and the source
        // keeps 1; with source 2, it all moves and the source becomes 0.
        if (clearedLevels != -1 && dragSteps != -1) {
            FrameSink.slotPositions[clearedLevels][1] = 133;
            int amount = colBuffer[dragSteps] - dragX[dragSteps];
            if (dragX[clearedLevels] <= amount) {
                dragX[dragSteps] = dragX[dragSteps] + dragX[clearedLevels];
                dragX[clearedLevels] = 0;
            } else {
                dragX[dragSteps] = colBuffer[dragSteps];
                dragX[clearedLevels] = dragX[clearedLevels] - amount;
            }
            // The source slot's sprite is placed 25 pixels beside the destination, on its right
            // and mirrored when the source lies to the right, and raised by the height entry for
            // the destination's capacity.
            hintCount = clearedLevels;
            if (clearedLevels > dragSteps) {
                pieces[hintCount].sprite.setPosition(FrameSink.slotPositions[dragSteps][0] +
                        25,
                        FrameSink.slotPositions[dragSteps][1] -
                        FrameSink.heights[colBuffer[dragSteps] -
                                1]);
                pieces[hintCount].sprite.mirror = 1;
            } else {
                pieces[hintCount].sprite.setPosition(FrameSink.slotPositions[dragSteps][0] -
                        25,
                        FrameSink.slotPositions[dragSteps][1] -
                        FrameSink.heights[colBuffer[dragSteps] -
                                1]);
                pieces[hintCount].sprite.mirror = 0;
            }
            // Both links are cleared so the next pick starts a new lift.
            pieces[hintCount].sprite.setFrame(10 + colBuffer[hintCount] - 1, 1);
            dragSteps = -1;
            clearedLevels = -1;
            GameCanvas.switchState(1, 67, false);
        }
        // Only runs when a source is lifted and no destination is pending.
        if (dragY == -1 && clearedLevels != -1 && dragSteps == -1) {
            // bob the lifted slot up and down around its base line
            baseY = 119;
            // Starting from 112 after a lift, the slot is 7 above the line, so the step turns to
            // -1 and it sinks to 125, where it is 6 below and the step turns back to 1; it then
            // swings between 113 and 125.
            FrameSink.slotPositions[clearedLevels][1] -= bobDirection;
            if (baseY - FrameSink.slotPositions[clearedLevels][1] > 5) {
                bobDirection = -1;
            }
            if (baseY - FrameSink.slotPositions[clearedLevels][1] < -5) {
                bobDirection = 1;
            }
        }
        // Thanks to short-circuit evaluation idleCounter only grows while the target holds, and it
        // is not reset here, so the round ends on the 16th such frame.
        if (((dragX2 == 0 && dragX[0] == targetValue && dragX[1] ==
                    targetValue) ||
                (dragX2 > 0 && dragX[0] == targetValue)) &&
                ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagI = false;
            bonusActive2 = false;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
        }
        // Steps the highlight right with wrap-around, 2 going to 0; the next test steps it left, 0
        // going to 2.
        if (GameCanvas.wasConfirmPressed()) {
            menuChoice = (menuChoice + 1 + 3) % 3;
        }
        if (GameCanvas.wasSelectPressed()) {
            menuChoice = (menuChoice - 1 + 3) % 3;
        }
    }
    /**
     * Copies each piece's start copy at index plus cellCount back over it, selects piece 0 with
     * the cursor on it, and clears all carry and move tracking.
     */
    private static void restorePositions() {
        for (int k = 0; k < cellCount; k++) {
            pieces[k].posX = pieces[k + cellCount].posX;
            pieces[k].posY = pieces[k + cellCount].posY;
            pieces[k].flags = pieces[k + cellCount].flags;
        }
        activeCell = 0;
        animFlag = false;
        cursorX = pieces[activeCell].posX;
        cursorY = pieces[activeCell].posY;
        lastMoved = -1;
        colCount = 0;
        moveComplete = false;
        idleTicks = 0;
        boardChanged = false;
        dirty = false;
    }
    /**
     * Chooses the base frame from the piece's flags (0 to 5 give 15, 18, 21, 24, 31, 34, anything
     * else 0) and draws it at its x and 90 pixels below its y.
     */
    private static void drawPiece(int slot, int offX, int offY) {
        int animDir = 0;
        switch (pieces[slot].flags) {
        case 0:
            animDir = 15;
            break;
        case 1:
            animDir = 18;
            break;
        case 2:
            animDir = 21;
            break;
        case 3:
            animDir = 24;
            break;
        case 4:
            animDir = 31;
            break;
        case 5:
            animDir = 34;
            break;
        }
        // A piece of type 1 always uses base plus 2; otherwise the carried piece uses base plus 1,
        // so flags 2 carried draws frame 22.
        if (pieces[slot].type == 1) {
            animDir += 2;
        } else if (activeCell == slot && animFlag) {
            animDir++;
        }
        pieces[slot].sprite.frames.drawFrame(GameCanvas.graphics, animDir, 0 +
                pieces[slot].posX,
                90 + pieces[slot].posY, 0);
    }
    /**
     * Clears the whole 176 by 220 screen and draws every piece, then draws the last moved and
     * selected pieces again so they end on top, with the cursor sprite over the selected one.
     */
    private static void drawBoard3() {
        GameCanvas.fillRect(0, 0, 176, 220);
        for (int idx = 0; idx < cellCount; idx++) {
            drawPiece(idx, 0, 90);
        }
        if (lastMoved != -1) {
            drawPiece(lastMoved, 0, 90);
        }
        if (activeCell != -1) {
            drawPiece(activeCell, 0, 90);
            GameCanvas.setColor(-61681);
            GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 64, cursorX, cursorY + 90,
                0);
        }
    }
    /**
     * Handles one frame of the carry screen: with any of the listed keys held and nothing carried,
     * a direction press moves the selection; keys 11 and 5 pick up or drop; while carrying, a
     * direction press nudges the piece.
     */
    private static void handleInput(int key) {
        if (GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(1) ||
                GameCanvas.isKeyHeld(14)
                || GameCanvas.isKeyHeld(2) ||
                GameCanvas.isKeyHeld(10)
                || GameCanvas.isKeyHeld(3) ||
                GameCanvas.isKeyHeld(12)
                || GameCanvas.isKeyHeld(4)) {
            // Each direction search ranks candidates: rank 0 for pieces whose 20-pixel span holds
            // this piece's centre line, 1 for its top edge, 2 for its bottom edge, 3 for the rest
            // by distance. A lower rank always replaces a higher one and, within a rank, the
            // candidate nearest along the move axis wins.
            if (!animFlag) {
                // move the selection to the nearest piece to the left
                if (GameCanvas.wasSelectPressed()) {
                    // A piece with flags 2 is 40 pixels wide, the rest 20; all are 20 high, which
                    // the fixed +20 span checks below rely on.
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    // Boxes are in screen space, 90 pixels below piece space; for a piece at 80,50
                    // with flags 0 the box starts at 70,130 and its centre is 80,140.
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int centerX = left + (halfWidth << 1 >> 1);
                    int centerY = top + halfHeight;
                    // best stays -1 until some rank is set, and every read of pieces[best] is
                    // guarded by a rank test that is true until then, so best is valid whenever
                    // read.
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        if (g != current && centerX > otherCenterX) {
                            if (centerY >= otherTop && centerY <= otherTop + 20) {
                                // otherCenterX equals the candidate's posX, so this keeps the
                                // rank-0 candidate with the greatest x, the one closest on the
                                // left.
                                if (rank > 0 || 0 + pieces[best].posX < otherCenterX) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (top > otherTop && top < otherTop + 20) {
                                    if (rank > 1 || 0 + pieces[best].posX < otherCenterX) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (top + 20 > otherTop && top + 20 < otherTop + 20) {
                                        if (rank > 2 || 0 + pieces[best].posX < otherCenterX) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        // Compares squared distances measured from the current
                                        // box's top-left corner and keeps the nearer candidate.
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    // With no qualifying piece the selection stays where it is.
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece to the right
                if (GameCanvas.wasConfirmPressed()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int centerX = left + (halfWidth << 1 >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Mirror of the left search: only pieces to the right qualify, and within
                        // a rank the smallest x wins.
                        if (g != current && centerX < otherCenterX) {
                            if (centerY >= otherTop && centerY <= otherTop + 20) {
                                if (rank > 0 || 0 + pieces[best].posX > otherCenterX) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (top > otherTop && top < otherTop + 20) {
                                    if (rank > 1 || 0 + pieces[best].posX > otherCenterX) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (top + 20 > otherTop && top + 20 < otherTop + 20) {
                                        if (rank > 2 || 0 + pieces[best].posX > otherCenterX) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece below
                if (GameCanvas.wasCancelPressed()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    // Unlike the other searches, here every piece whose flags are not 0 is taken
                    // as 40 pixels wide.
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int width = halfWidth << 1;
                    int centerX = left + (width >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Only pieces whose centre is lower on screen qualify; the spans tested
                        // are horizontal, and within a rank the smallest y wins.
                        if (g != current && centerY < otherCenterY) {
                            if (centerX >= otherLeft && centerX <= otherLeft + (otherHalfWidth << 1)) {
                                if (rank > 0 || 90 + pieces[best].posY > otherCenterY) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (left > otherLeft && left < otherLeft + (otherHalfWidth << 1)) {
                                    if (rank > 1 || 90 + pieces[best].posY > otherCenterY) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (left + width > otherLeft && left + width < otherLeft + (otherHalfWidth << 1)) {
                                        if (rank > 2 || 90 + pieces[best].posY > otherCenterY) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece above
                if (GameCanvas.wasBackPressed()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int width = halfWidth << 1;
                    int centerX = left + (width >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Only pieces whose centre is higher on screen qualify, and within a rank
                        // the greatest y wins.
                        if (g != current && centerY > otherCenterY) {
                            if (centerX >= otherLeft && centerX <= otherLeft + (otherHalfWidth << 1)) {
                                if (rank > 0 || 90 + pieces[best].posY < otherCenterY) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (left > otherLeft && left < otherLeft + (otherHalfWidth << 1)) {
                                    if (rank > 1 || 90 + pieces[best].posY < otherCenterY) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (left + width > otherLeft && left + width < otherLeft + (otherHalfWidth << 1)) {
                                        if (rank > 2 || 90 + pieces[best].posY < otherCenterY) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
            }
        } else if (key == 11 || key == 5) {
            if (animFlag) {
                // drop the carried piece and count how many pieces left their start place
                dirty = true;
                boardChanged = true;
                flashDelay = 100;
                flashTime = 40;
                animFlag = false;
                // A piece counts as moved when it differs in x or y from its start copy; if all
                // pieces are back at the start, lastMoved is cleared.
                int moved = 0;
                for (int g = 0; g < cellCount; g++) {
                    if (pieces[g].posX != pieces[g + cellCount].posX || pieces[g].posY != pieces[g + cellCount].posY) {
                        moved++;
                    }
                }
                if (moved >= 1) {
                    if (lastMoved == -1) {
                        lastMoved = activeCell;
                    }
                } else {
                    lastMoved = -1;
                }
                colCount = moved;
                // Each drop also marks a change and calls switchState with code 62.
                GameCanvas.switchState(1, 62, false);
            } else {
                boardChanged = true;
                flashDelay = 100;
                flashTime = 40;
                // At the move limit, a piece still at its start cannot be picked up: the press is
                // consumed, boardChanged is undone and idleTicks is reset.
                if (colCount >= colCountX) {
                    if (pieces[activeCell].posX == pieces[activeCell + cellCount].posX
                            && pieces[activeCell].posY == pieces[activeCell + cellCount].posY) {
                        boardChanged = false;
                        if (!moveComplete) {
                            moveComplete = true;
                        }
                        idleTicks = 0;
                        return;
                    }
                    // A piece already away from its start can be picked up at the limit, but
                    // without the switchState call made below.
                    animFlag = true;
                    return;
                }
                animFlag = true;
                GameCanvas.switchState(1, 66, false);
            }
        }
        // Only one nudge is applied per frame, tested in the order back, cancel, select, confirm.
        if (animFlag) {
            if (GameCanvas.wasBackPressed()) {
                pieces[activeCell].posY = (pieces[activeCell].posY - 4);
            } else if (GameCanvas.wasCancelPressed()) {
                pieces[activeCell].posY = (pieces[activeCell].posY + 4);
            } else if (GameCanvas.wasSelectPressed()) {
                pieces[activeCell].posX = (pieces[activeCell].posX - 4);
            } else if (GameCanvas.wasConfirmPressed()) {
                pieces[activeCell].posX = (pieces[activeCell].posX + 4);
            }
            // Keeps x within 10 to 166 on the 176-pixel screen.
            if (pieces[activeCell].posX < 10) {
                pieces[activeCell].posX = 10;
            } else if (pieces[activeCell].posX > (176 - 10)) {
                pieces[activeCell].posX = (176 - 10);
            }
            // Keeps the screen y, posY plus 90, between 80 and 190: a posY of -14 becomes -10 and
            // one of 104 becomes 100.
            if (pieces[activeCell].posY + 90 < 80) {
                pieces[activeCell].posY = -10;
            } else if (pieces[activeCell].posY + 90 > (220 - 30)) {
                pieces[activeCell].posY = 100;
            }
        }
        // The cursor follows the selected piece on every call, whether or not anything moved.
        cursorX = pieces[activeCell].posX;
        cursorY = pieces[activeCell].posY;
    }
    /**
     * Puts pieces 0 to 3 in a row at y 153 with x 41, 71, 101 and 131, moves piece 4 to 88,95 with
     * frame 1, and links only pieces 0 to 3 into a list.
     */
    private static void resetPieces() {
        for (int m = 0; m < 5; m++) {
            pieces[m].posX = 41 + m * 30;
            pieces[m].posY = 153;
            // The loop first gives piece 4 the row position 161,153, and this branch then replaces
            // it.
            if (m == 4) {
                pieces[m].posX = 88;
                pieces[m].posY = 95;
                pieces[m].sprite.setFrame(1, -1);
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            if (idx == 3) {
                pieces[3].nextEntity = null;
            } else {
                pieces[idx].nextEntity = pieces[idx + 1];
            }
            if (idx == 0) {
                pieces[0].prevEntity = null;
            } else {
                pieces[idx].prevEntity = pieces[idx - 1];
            }
        }
        // Clears the level index, cursor memory, initialised flag and dirty flag for a fresh
        // start.
        levelIndex = 0;
        lastCursor = -1;
        initialized = false;
        dirty = false;
    }
}
