/*
 * Runs three touch-driven puzzle screens, each built from a reset, an update and, for some, a draw
 * routine over shared static state: a sketch pad that records strokes as line segments, a board
 * where numbered pieces are dragged from a two-column tray onto a 3x3 grid, and a river crossing
 * in which three items are ferried one at a time. Every update reads the pending GameCanvas event
 * and the pointer fields. It treats isFinalStage as the press that starts an action, bonusActive
 * as the drag that continues it, and fireHeld as the release that ends it. Pointer coordinates are
 * swapped, so screen x comes from pressY or cameraOffset and screen y is 240 minus pressX or
 * pointerX. dirty2 is shared and set while something is being held. Each update ends by resetting
 * its own puzzle once dialogPending is set and the popup animation has finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld implements InputListener {

    private static int activeMenuCue;
    private static Image GW_IMG;
    private static Animation popup;

    private static boolean finished2;
    private static boolean active2;
    private static Sprite[] actors;
    private static boolean animating;
    private static boolean dialogPending;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;
    private static int currentY;
    private static int bonusScore;
    private static int currentRow;
    private static int animFrame;
    private static int cursorX;
    private static int cursorY;
    private static int buttonYTop;
    private static int buttonYBottom;
    private static int buttonY;
    private static int dragY;
    private static boolean dirty2;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static boolean moved;
    private static int levelUpCount;
    /**
     * Number of segments stored so far in collisionGrid; only entries below this index are drawn.
     */
    private static int finished;
    private static boolean drawing;
    /**
     * Stroke segments, one row each as start x, start y, end x, end y.
     */
    private static int[][] collisionGrid;
    private static int frameCounter;
    /**
     * Screen position of each entry of InputListener.pieceFrames, indexed the same way.
     */
    private static int[][] itemPos;
    /**
     * Index of the piece currently held in the board puzzle, or -1 when nothing is held.
     */
    private static int gridHeight;
    /**
     * Board cell the held piece was lifted from, or -1 when it came from the tray.
     */
    private static int lockedRow;
    /**
     * Board cells 0 to 8 in row-major order, each holding a piece index or -1 when empty.
     */
    private static int[] columnHeights;
    /**
     * Per piece, 1 when it sits on the board and 0 when it is available in the tray.
     */
    private static int[] columnCounts;
    private static int cursorX3;
    private static int cursorY3;
    /**
     * Item index currently held in the crossing puzzle, or -1.
     */
    private static int cellSize;
    private static int bountyCount;
    /**
     * Per item, 1 once it has left the start bank.
     */
    private static int[] barSlots;
    /**
     * Per item, 1 once it has reached the far bank.
     */
    private static int[] barSlotsB;
    private static int barSpacing;
    private static int cellSize2;
    private static int barXA;
    private static int barTop;
    private static int slotLeftX;
    private static int baseY;
    private static int markerY;
    private static int barXB;
    private static int hoverBar;
    /**
     * Item loaded on the carrier, or -1 when the carrier is empty.
     */
    private static int droppedBar;
    /**
     * Carrier x position, moving between slotLeftX and markerY.
     */
    private static int focusY;
    public static boolean autoPlay;
    private static boolean animating2;
    private static boolean complete;
    private static boolean failed;
    /**
     * True while the carrier is on the start side.
     */
    private static boolean active;
    private static int[] animFrames;
    private static int moveTimer2;
    private static int idleTicks;

    /**
     * Only the count is cleared; old rows stay in collisionGrid but are overwritten before they
     * are drawn again.
     */
    private static void resetLines() {
        finished = 0;
        drawing  = false;
        dirty2    = false;
    }

    // Records pointer strokes as line segments (start x, start y, end x, end y).
    private static void updateLines() {

        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 320) {
            dirty2 = true;
            if (GameCanvas.isFinalStage && !drawing) {
                // Once levelUpCount segments exist, the early return leaves the event pending and
                // also skips the popup check at the end for this call.
                if (finished >= levelUpCount) return;

                // A press at pressX 40 and pressY 100 becomes the point (100, 200). Start and end
                // are equal, so the segment shows as a dot until it is dragged.
                int y = 240 - GameCanvas.pressX;
                int x = GameCanvas.pressY;
                collisionGrid[finished][0] = x;
                collisionGrid[finished][1] = y;
                collisionGrid[finished][2] = x;
                collisionGrid[finished][3] = y;
                drawing = true;
                finished++;
                GameCanvas.currentEvent = null;
            } else if (GameCanvas.bonusActive && drawing) {
                // drawing only becomes true after finished is incremented, so finished - 1 is a
                // valid row here.
                int y = 240 - GameCanvas.pointerX;
                int x = GameCanvas.cameraOffset;
                collisionGrid[finished - 1][2] = x;
                collisionGrid[finished - 1][3] = y;
            } else if (GameCanvas.fireHeld && drawing) {
                int y = 240 - GameCanvas.pointerX;
                int x = GameCanvas.cameraOffset;
                collisionGrid[finished - 1][2] = x;
                collisionGrid[finished - 1][3] = y;
                drawing = false;
            }
            GameCanvas.currentEvent = null;
        } else {
            // Without a new 320 event, an open stroke still follows the pointer and can still be
            // closed, so a drag is not lost between events.
            if (GameCanvas.bonusActive && drawing) {
                int y = 240 - GameCanvas.pointerX;
                int x = GameCanvas.cameraOffset;
                collisionGrid[finished - 1][2] = x;
                collisionGrid[finished - 1][3] = y;
            }
            if (GameCanvas.fireHeld && drawing) {
                int y = 240 - GameCanvas.pointerX;
                int x = GameCanvas.cameraOffset;
                collisionGrid[finished - 1][2] = x;
                collisionGrid[finished - 1][3] = y;
                drawing = false;
            }
        }
        // When the popup finishes, every stroke is discarded and the pad starts empty.
        if (dialogPending && popup != null && popup.isDone()) {
            resetLines();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
    }

    private static void drawLines() {

        GameCanvas.drawRectMirrored(400, 70, 350, 250);
        // Strokes are clipped to the same box as the frame, and the clip is widened back to the
        // full screen afterwards so later drawing is not cut off.
        GameCanvas.setClipRect(400, 70, 350, 250);
        // Each segment is drawn with its four neighbours for a thicker stroke.
        for (int i = 0; i < finished; i++) {
            GameCanvas.drawLineMirrored(collisionGrid[i][0], collisionGrid[i][1], collisionGrid[i][2], collisionGrid[i][3]);
            GameCanvas.drawLineMirrored(collisionGrid[i][0] - 1, collisionGrid[i][1], collisionGrid[i][2] - 1, collisionGrid[i][3]);
            GameCanvas.drawLineMirrored(collisionGrid[i][0], collisionGrid[i][1] - 1, collisionGrid[i][2], collisionGrid[i][3] - 1);
            GameCanvas.drawLineMirrored(collisionGrid[i][0] + 1, collisionGrid[i][1], collisionGrid[i][2] + 1, collisionGrid[i][3]);
            GameCanvas.drawLineMirrored(collisionGrid[i][0], collisionGrid[i][1] + 1, collisionGrid[i][2], collisionGrid[i][3] + 1);
        }
        GameCanvas.setClipRect(0, 0, 432, 240);
    }

    private static void resetPieces() {
        // -1 matches none of the highlight values 4 to 8 that drawPieces checks.
        frameCounter = -1;
        dirty2        = false;
        // These arrays belong to InputListener and are shared with it, so clearing them here also
        // clears the state it sees.
        for (int j = 0; j < InputListener.pieceFrames.length; j++)
            InputListener.pieceFrames[j] = 0;
        for (int k = 0; k < InputListener.pieceStates.length; k++)
            InputListener.pieceStates[k] = 0;
    }

    private static void drawPieces() {

        for (int j = 0; j < 3; j++)
            GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, j, 30, 45 + j * 60, 0);
        GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 3, 171, 43, 0);
        // Five buttons use frames 15 to 19. The first three sit at x 280 and y 60, 97 and 134, and
        // the last two at x 340 and y 80 and 117. The highlight frame 20 is drawn underneath the
        // button whose index plus 4 equals frameCounter.
        for (int k = 0; k < 5; k++)
            if (k < 3) {
                if (frameCounter == k + 4)
                    GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 280, 60 + k * 37, 0);
                GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, k + 15, 280, 60 + k * 37, 0);
            } else {
                if (frameCounter == k + 4)
                    GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 340, 80 + 37 * (k - 3), 0);
                GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, k + 15, 340, 80 + 37 * (k - 3), 0);
            }

        // A frame of 0 means the slot is empty and is skipped.
        for (int l = 0; l < InputListener.pieceFrames.length; l++)
            if (InputListener.pieceFrames[l] != 0)
                GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, InputListener.pieceFrames[l], itemPos[l][0], itemPos[l][1], 0);

    }

    private static void resetSlots() {
        gridHeight = -1;
        dirty2      = false;
        // All cells become empty and all pieces return to the tray.
        for (int i = 0; i < columnHeights.length; i++)
            columnHeights[i] = -1;
        for (int j = 0; j < columnCounts.length; j++)
            columnCounts[j] = 0;
    }

    // Drag pieces from the side tray (2 columns) onto the 3x3 board and back.
    private static void updateSlots() {
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 331) {
            if (GameCanvas.isFinalStage && gridHeight == -1) {
                int y = 240 - GameCanvas.pressX;
                int x = GameCanvas.pressY;
                // Integer division truncates toward zero, so points just left of or above the
                // origin would also give 0; the x > 240 and y > 51 tests exclude them. For example
                // x 275 and y 110 give tray column 1, row 2, index 5.
                int trayCol = (x - 240) / 29;
                int trayRow = (y - 51) / 29;
                int boardCol = (x - 58) / 39;
                int boardRow = (y - 64) / 39;
                if (trayRow < 5 && trayCol < 2 && x > 240 && y > 51) {
                    cursorX3 = trayRow * 2 + trayCol;
                    cursorY3  = -1;
                    // Five rows of two give indices 0 to 9, but only pieces 0 to 8 exist, so index
                    // 9 is ignored.
                    if (cursorX3 == 9)
                        return;
                    // A piece already on the board cannot be taken from the tray a second time.
                    if (columnCounts[cursorX3] != 1) {
                        gridHeight = cursorX3;
                        columnCounts[gridHeight] = 1;
                    }
                } else if (boardRow < 3 && boardCol < 3 && x > 58 && y > 64) {
                    // For example x 140 and y 150 give board column 2, row 2, cell 8. Lifting a
                    // piece empties its cell and remembers it in lockedRow.
                    cursorY3 = boardRow * 3 + boardCol;
                    cursorX3 = -1;
                    if (columnHeights[cursorY3] != -1) {
                        lockedRow = cursorY3;
                        gridHeight = columnHeights[cursorY3];
                        columnHeights[cursorY3] = -1;
                    }
                }
            } else if (!GameCanvas.bonusActive || gridHeight == -1) {
                if (GameCanvas.fireHeld && gridHeight != -1) {
                    int y = 240 - GameCanvas.pointerX;
                    int x = GameCanvas.cameraOffset;
                    int boardCol = (x - 58) / 39;
                    int boardRow;
                    // A tray piece dropped on an empty cell fills it. On an occupied cell it
                    // replaces the old piece, which goes back to the tray.
                    if ((boardRow = (y - 64) / 39) < 3 && boardCol < 3 && x > 58 && y > 64 && lockedRow == -1) {
                        int cell = boardRow * 3 + boardCol;
                        if (columnHeights[cell] == -1) {
                            columnHeights[cell] = gridHeight;
                            columnCounts[gridHeight] = 1;
                            gridHeight = -1;
                        } else {
                            columnCounts[columnHeights[cell]] = 0;
                            columnHeights[cell] = gridHeight;
                            gridHeight = -1;
                        }
                    } else if (boardRow < 3 && boardCol < 3 && x > 58 && y > 64 && lockedRow != -1) {
                        int cell = boardRow * 3 + boardCol;
                        // A piece lifted from the board swaps with the target. If the target was
                        // empty, the source cell receives -1 and stays empty.
                        columnHeights[lockedRow] = columnHeights[cell];
                        columnHeights[cell] = gridHeight;
                        gridHeight = -1;
                        lockedRow = -1;
                    } else {
                        // A drop outside the board sends the piece back to the tray, even if it
                        // was lifted from a board cell.
                        columnCounts[gridHeight] = 0;
                        lockedRow = -1;
                        gridHeight = -1;
                    }
                    GameCanvas.currentEvent = null;
                } else if (!GameCanvas.isFinalStage && gridHeight != -1)
                    if (cursorX3 != -1) {
                        columnCounts[gridHeight] = 0;
                        lockedRow = -1;
                        gridHeight = -1;
                    } else if (cursorY3 != -1) {
                        columnHeights[cursorY3] = gridHeight;
                        lockedRow = -1;
                        gridHeight = -1;
                    }
            }
        } else if (!GameCanvas.isFinalStage || GameCanvas.fireHeld)
            if (gridHeight != -1)
                if (cursorX3 != -1) {
                    columnCounts[gridHeight] = 0;
                    lockedRow = -1;
                    gridHeight = -1;
                } else if (cursorY3 != -1) {
                    columnHeights[cursorY3] = gridHeight;
                    lockedRow = -1;
                    gridHeight = -1;
                }
        if (gridHeight != -1)
            dirty2 = true;
        if (dialogPending && popup != null && popup.isDone()) {
            resetSlots();
            dialogPending = false;
            popup        = null;
            GameCanvas.currentEvent = null;
        }
    }

    private static void drawSlots() {
        int i = 0;
        int j = 0;
        // These two frames go only to whatever screenGraphics targets before the next line
        // switches it to backBuffer, and only on the first call after firstFrame is set.
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 0, 55, 58, 0);
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 10, 235, 47, 0);
        }

        (GameCanvas.screenGraphics = backBuffer).drawImage(GW_IMG, 0, 0, 0);
        for (int k = 0; k < 9; k++) {
            if (columnCounts[k] != 1)
                GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, k + 11, 268 - 29 * ((k + 1) % 2), 52 + 28 * (k / 2), 0);
            if (columnHeights[k] != -1)
                GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 1 + columnHeights[k], 59 + 40 * (k % 3), 64 + 40 * (k / 3), 0);
        }

        // The dragged piece follows the pointer, kept inside the play area.
        if ((GameCanvas.bonusActive || GameCanvas.isFinalStage) && gridHeight != -1) {
            // The sprite is offset 20 up and left of the pointer, then clamped to x 15..365 and y
            // 37..180.
            int y = 240 - GameCanvas.pointerX - 20;
            int x;
            if ((x = GameCanvas.cameraOffset - 20) < 15)
                x = 15;
            if (x > 365)
                x = 365;
            if (y < 37)
                y = 37;
            if (y > 180)
                y = 180;
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 1 + gridHeight, x, y, 0);
        }
    }

    private static void resetBars() {
        cellSize   = -1;
        droppedBar = -1;
        // The carrier starts empty and at rest on the start side, with no item held and no failure
        // or completion.
        focusY        = slotLeftX;
        animating2    = false;
        active        = true;
        failed        = false;
        complete      = false;
        dirty2         = false;
        bountyCount   = 0;
        idleTicks     = 0;
        for (int i = 0; i < barSlots.length; i++)
            barSlots[i] = 0;
        for (int j = 0; j < barSlotsB.length; j++)
            barSlotsB[j] = 0;
        for (int k = 0; k < 3; k++)
            animFrames[k] = 0;
    }

    // River-crossing puzzle: load items onto the carrier, ferry them across, and fail on a forbidden pairing.
    private static void updateBars() {

        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 337 && !failed && !complete) {
            if (GameCanvas.isFinalStage && cellSize == -1) {
                int y = 240 - GameCanvas.pressX;
                int x = GameCanvas.pressY;
                int col = (active ? x - barXA : x - barXB) / barSpacing;
                int row = (y - barTop) / 40;
                // A start-side press takes an item only if it is still on the bank and the carrier
                // is neither moving nor loaded. It is marked as having left the bank immediately.
                if (col == 0 && row < 3 && x > barXA && y > barTop && active && !animating2 && barSlots[row] == 0 && droppedBar == -1) {
                    hoverBar = row;
                    cellSize    = hoverBar;
                    barSlots[hoverBar] = 1;
                } else if (col == 0 && row < 3 && x > barXB && y > barTop && !active && !animating2 && droppedBar == -1) {
                    hoverBar = row;
                    // On the far side, only an item that has actually arrived can be picked up;
                    // otherwise nothing is held.
                    if (barSlotsB[hoverBar] != 0) {
                        cellSize = hoverBar;
                        barSlotsB[hoverBar] = 0;
                    } else
                        cellSize = -1;
                }
            } else if (GameCanvas.isFinalStage && cellSize != -1) {
                int y = 240 - GameCanvas.pressX;
                int x = GameCanvas.pressY;
                // On the far side, the carrier's hit column begins 12 px left of markerY.
                int col = (active ? x - slotLeftX : x - markerY + 12) / cellSize2;
                int row = (y - baseY) / cellSize2;
                // Pressing the loaded carrier while holding an item puts the carrier's cargo back
                // on the bank of the side it is on and clears both the cargo and the held item.
                if (col == 0 && row == 0 && !animating2 && (x > slotLeftX && active || !active && x > markerY) && y > baseY && droppedBar != -1) {
                    if (active)
                        barSlots[droppedBar] = 0;
                    else
                        barSlotsB[droppedBar] = 1;
                    droppedBar = -1;
                    cellSize    = -1;
                }
            } else if (!GameCanvas.bonusActive || cellSize == -1) {
                if (GameCanvas.fireHeld && cellSize != -1) {
                    // The drop point is taken 45 px above the pointer when testing against the
                    // carrier.
                    int y = 240 - GameCanvas.pointerX - 45;
                    int x = GameCanvas.cameraOffset;
                    int col = (active ? x - slotLeftX : x - markerY + 12) / cellSize2;
                    int row = (y - baseY) / cellSize2;
                    // A release over the empty carrier loads the held item. A release anywhere
                    // else returns it to the bank it was taken from, and hoverBar always equals
                    // the held index here.
                    if (col == 0 && row == 0 && x > slotLeftX && y > baseY && droppedBar == -1 && active) {
                        droppedBar = cellSize;
                        cellSize    = -1;
                    } else if (col == 0 && row == 0 && x > markerY - 12 && y > baseY && droppedBar == -1 && !active) {
                        droppedBar = cellSize;
                        cellSize    = -1;
                    } else if (active && droppedBar == -1) {
                        barSlots[hoverBar] = 0;
                        cellSize = -1;
                    } else if (!active && droppedBar == -1) {
                        barSlotsB[hoverBar] = 1;
                        cellSize = -1;
                    }
                } else if (GameCanvas.fireHeld && cellSize == -1) {
                    // A release with nothing held, over the loaded and resting carrier, unloads
                    // it. The far side uses a wider 25 px margin.
                    int y = 240 - GameCanvas.pointerX;
                    int x = GameCanvas.cameraOffset;
                    int col = (active ? x - slotLeftX : x - markerY + 25) / cellSize2;
                    int row = (y - baseY) / cellSize2;
                    if (col == 0 && row == 0 && x > slotLeftX && y > baseY && droppedBar != -1 && active && !animating2) {
                        barSlots[hoverBar] = 0;
                        droppedBar = -1;
                    } else if (col == 0 && row == 0 && x > markerY - 25 && y > baseY && droppedBar != -1 && !active && !animating2) {
                        barSlotsB[hoverBar] = 1;
                        droppedBar = -1;
                    }
                }
            }
        } else if ((GameCanvas.bonusActive || GameCanvas.fireHeld || autoPlay) && cellSize != -1 && !failed)
            if (GameCanvas.fireHeld || autoPlay) {
                if (active && barSlots[cellSize] == 1 && droppedBar == -1) {
                    barSlots[cellSize] = 0;
                    cellSize = -1;
                } else if (!active && barSlotsB[cellSize] == 0 && droppedBar == -1) {
                    barSlotsB[cellSize] = 1;
                    cellSize = -1;
                }
                if (autoPlay)
                    autoPlay = false;
            }
        if (cellSize != -1)
            dirty2 = true;
        // A departure needs a 359 event on release with nothing held. From the start side the
        // carrier must be loaded; from the far side it may cross empty. Each trip is counted in
        // bountyCount.
        if (cellSize == -1 && (!active || active && droppedBar != -1) && !animating2 && GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 359 && !failed) {
            animating2 = true;
            bountyCount++;
            moved = true;
        }
        if (dialogPending && popup != null && popup.isDone()) {
            resetBars();
            dialogPending = false;
            popup        = null;
            GameCanvas.currentEvent = null;
        }
        // Move the carrier across, unloading its cargo on arrival.
        if (animating2)
            if (active) {
                // The carrier moves 4 px per update, so a 100 px gap takes 25 updates. Arriving on
                // the far side always unloads the cargo, which the departure rule guarantees
                // exists.
                if ((focusY += 4) > markerY) {
                    focusY = markerY;
                    animating2 = false;
                    active = false;
                    barSlotsB[droppedBar] = 1;
                    droppedBar = -1;
                    cellSize    = -1;
                }
            } else if ((focusY -= 4) < slotLeftX) {
                focusY = slotLeftX;
                animating2 = false;
                active = true;
                if (droppedBar != -1)
                    barSlots[droppedBar] = 0;
                droppedBar = -1;
                cellSize    = -1;
            }
        if (!failed) {
            // Items 0 and 1 left together without item 2, on either bank, show warning frames.
            // Failure follows once this has held for more than 3 consecutive updates (the fourth)
            // while the carrier is on the other side. None of this is checked during a press or
            // drag.
            if (barSlots[0] == 0 && barSlots[0] == barSlots[1] && barSlots[2] == 1 && !GameCanvas.bonusActive && !GameCanvas.isFinalStage || barSlotsB[0] == 1 && barSlotsB[0] == barSlotsB[1] && barSlotsB[2] == 0 && !GameCanvas.bonusActive && !GameCanvas.isFinalStage) {
                animFrames[1] = 3;
                animFrames[0] = 8;
                if (++moveTimer2 > 3 && (barSlots[0] == 0 && barSlots[0] == barSlots[1] && barSlots[2] == 1 && !active && !GameCanvas.bonusActive || barSlotsB[0] == 1 && barSlotsB[0] == barSlotsB[1] && barSlotsB[2] == 0 && active && !GameCanvas.bonusActive)) {
                    animFrames[1] = 5;
                    failed = true;
                }
            } else if (barSlots[0] == 1 && barSlots[1] == barSlots[2] && barSlots[2] == 0 && !GameCanvas.bonusActive && !GameCanvas.isFinalStage || barSlotsB[0] == 0 && barSlotsB[1] == barSlotsB[2] && barSlotsB[2] == 1 && !GameCanvas.bonusActive && !GameCanvas.isFinalStage) {
                animFrames[2] = 3;
                animFrames[1] = 8;
                if (++moveTimer2 > 3 && (barSlots[0] == 1 && barSlots[1] == barSlots[2] && barSlots[2] == 0 && !GameCanvas.bonusActive && !active || barSlotsB[0] == 0 && barSlotsB[1] == barSlotsB[2] && barSlotsB[2] == 1 && !GameCanvas.bonusActive && active)) {
                    animFrames[2] = 5;
                    failed = true;
                }
            } else {
                // Any state without a bad pairing clears the warnings and restarts the count.
                for (int j = 0; j < 3; j++)
                    animFrames[j] = 0;
                moveTimer2 = 0;
            }
        }
        // All five actor animations advance every update, whether or not the puzzle has failed.
        for (int k = 0; k < 5; k++)
            actors[k].animation.update(GameCanvas.labelIds);
        // Success requires every item to have left the start bank and arrived on the far bank,
        // with the carrier resting on the far side.
        if (barSlots[0] == 1 && barSlots[1] == 1 && barSlots[2] == 1 && barSlotsB[0] == 1 && barSlotsB[1] == 1 && barSlotsB[2] == 1 && !active)
            complete = true;
        // After completion the screen waits until idleTicks passes 25, then sets menu cue 8 and
        // requests exit through GameCanvas.
        if (complete && ++idleTicks > 25) {
            activeMenuCue      = 8;
            animating          = true;
            active2            = true;
            bonusAwarded       = false;
            paused             = false;
            GameCanvas.currentEvent     = null;
            GameCanvas.exitRequested      = true;
        }
    }


}
