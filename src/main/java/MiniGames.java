/*
 * Runs four small board games on shared static state: a three-column stacking game whose pieces
 * are linked sprites, a board where each move flips a whole row or column, and two grids where two
 * picked tiles swap places. Input comes from GameCanvas: currentEvent codes name a column or cell,
 * and the fireHeld, isFinalStage and bonusActive flags choose between picking up, following the
 * pointer and dropping. Each update method nulls currentEvent once it has used it, so one event
 * acts only once. Each update method also reloads its own board when dialogPending is set and
 * popup has finished. Draw methods redirect GameCanvas.screenGraphics to backBuffer, so they must
 * run after any drawing that needs the previous target.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one set of game state exists, and fields such as sprites, popup,
 * dirty2 and firstFrame are reused by whichever game is running.
 */
final class MiniGames implements GameData {
    private static int phase;
    public static int score;
    private static boolean finished2;
    private static boolean active2;
    /**
     * In the stacking game each element is a node of a column: next points to the piece resting on
     * it and prev to the piece below. In the toggle game the first boardSize elements animate the
     * line being flipped.
     */
    private static Sprite[] sprites;
    private static Animation popup;
    private static boolean ended;
    /**
     * When set and popup has finished, the running update method reloads its board, then clears
     * popup and the pending event.
     */
    private static boolean dialogPending;
    /**
     * Set once 99 counted moves are reached in the stacking game; after that, pickups stop.
     */
    private static boolean failed3 = false;
    private static Image background;
    private static Graphics backBuffer;
    /**
     * While true, drawToggleBoard and drawGrid paint their one-off layer and clear it; updateGrid
     * sets it again after each pick, swap or reload.
     */
    public static boolean firstFrame = true;
    /**
     * Counts only drops that land on a column other than the one the piece came from, so putting a
     * piece back costs nothing.
     */
    private static int moveCount2;
    private static boolean dirty2;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static int cursorX2;
    private static int cursorY2;
    private static int moveTimer;
    private static int dirX;
    private static int dragX;
    private static int currentLevel;
    private static int dragIndex;
    private static int dashTimer;
    private static int activeIndex;
    private static int hoverSprite;
    private static int attackTimer;
    private static int boardOffsetX;
    /**
     * Set by every counted move or flip and never cleared by the code here.
     */
    private static boolean moved;
    private static boolean animating2;
    private static boolean complete;
    private static boolean failed;
    private static boolean active;
    private static int[] animFrames;
    private static int idleTicks;
    /**
     * Number of pieces that must stand on the third column before the stacking game ends.
     */
    private static int expectedChain;
    /**
     * Six entries: 0 to 2 hold the top piece of each column and 3 to 5 the bottom piece, as sprite
     * indices, with -1 for an empty column. When a column becomes empty or gains its first piece,
     * the top and bottom entries are set together.
     */
    private static int[] chainStarts;
    /**
     * Index of the held sprite, or -1 when no piece is held; dragColumn keeps the column it was
     * lifted from so an invalid drop can return it.
     */
    private static int dragCell;
    private static int dragColumn;
    private static int layoutIndex;
    private static int boardSize;
    /**
     * Event code of the flip in progress, or -1 when idle. While it is set, new flips are refused
     * until the animation of sprite 0 ends.
     */
    private static int toggleSlot;
    private static int toggleCount;
    private static int toggleRow;
    private static int toggleCol;
    /**
     * Becomes true after toggleCount passes 98. It then blocks all further flips and shows
     * localized string 202.
     */
    private static boolean isSoundPlaying;
    /**
     * Indexed [column][row] and holding 0 or 1; drawToggleBoard adds the value to frame 49.
     */
    private static int[][] boardCells;
    private static int puzzleLayout;
    private static int gridSize;
    private static int gridX;
    private static int gridY;
    /**
     * Cell indices in row-major order, idx = row * gridSize + col, or -1 when nothing is picked;
     * gridPick1 and gridPick2 do the same on the fixed 5x5 grid.
     */
    private static int firstPick;
    private static int secondPick;
    private static Animation gemSprite;
    private static Animation keyholeSprite;
    /**
     * Indexed [column][row], like boardPattern and boardCells.
     */
    private static int[][] gridValues;
    private static int gridPick1;
    private static int gridPick2;
    private static int[][] boardPattern;
    private static Animation flagSprite;
    private static Animation bottomLayer;
    private static int heldPiece;
    private static int penalty;
    private static int[] leftSlots;
    private static int[] colBuffer;
    private static int boardHover;
    private static int boardSelect;
    private static int dropY;

    /**
     * Runs one frame of the stacking game: lift the top piece of a column, drag it, then drop it
     * or send it back. The sprite index orders the pieces, and a piece may rest only on a top
     * piece whose index is larger.
     */
    private static void updateDragDrop() {
        if (GameCanvas.isFinalStage && dragCell == -1) {
            // The move cap is checked before any pickup, so once 99 moves are made no piece can be
            // lifted again.
            if (moveCount2 >= 99) {
                failed3 = true;
                return;
            }
            // Event codes 341, 342 and 343 pick up the top piece of columns 0, 1 and 2.
            if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 341) {
                if (chainStarts[0] != -1) {
                    dragCell = chainStarts[0];
                    dragColumn = 0;
                    // If a piece lies below, it becomes the new top and its next link is cut.
                    // Otherwise the column is now empty, so its bottom entry is cleared too.
                    if (sprites[dragCell].prev != null) {
                        chainStarts[0] = sprites[dragCell].prev.index;
                        sprites[chainStarts[0]].next = null;
                    } else {
                        chainStarts[0] = -1;
                        chainStarts[3] = -1;
                    }
                    sprites[dragCell].prev = null;
                    sprites[dragCell].next = null;
                }
            } else if (GameCanvas.currentEvent == null || GameCanvas.currentEvent.code != 342) {
                if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 343 && chainStarts[2] != -1) {
                    dragCell = chainStarts[2];
                    dragColumn = 2;
                    if (sprites[dragCell].prev != null) {
                        chainStarts[2] = sprites[dragCell].prev.index;
                        sprites[chainStarts[2]].next = null;
                    } else {
                        chainStarts[2] = -1;
                        chainStarts[5] = -1;
                    }
                    sprites[dragCell].prev = null;
                    sprites[dragCell].next = null;
                }
            } else if (chainStarts[1] != -1) {
                dragCell = chainStarts[1];
                dragColumn = 1;
                if (sprites[dragCell].prev != null) {
                    chainStarts[1] = sprites[dragCell].prev.index;
                    sprites[chainStarts[1]].next = null;
                } else {
                    chainStarts[1] = -1;
                    chainStarts[4] = -1;
                }
                sprites[dragCell].prev = null;
                sprites[dragCell].next = null;
            }
            // The press point is rotated into sprite space: x = pressY and y = 240 - pressX, so a
            // press at (40, 100) puts the piece at (100, 200).
            if (dragCell != -1) {
                int m = 240 - GameCanvas.pressX;
                int k = GameCanvas.pressY;
                sprites[dragCell].x = k;
                sprites[dragCell].y = m;
            }
        } else if (GameCanvas.bonusActive && dragCell != -1) {
            int m = 240 - GameCanvas.pointerX;
            int k = GameCanvas.cameraOffset;
            sprites[dragCell].x = k;
            sprites[dragCell].y = m;
        } else if (GameCanvas.fireHeld && dragCell != -1) {
            if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 341) {
                if (chainStarts[0] == -1) {
                    // A move is counted only when the target column differs from the one the piece
                    // came from.
                    if (dragColumn != 0) {
                        moveCount2++;
                        moved = true;
                    }
                    chainStarts[0] = dragCell;
                    chainStarts[3] = dragCell;
                    sprites[dragCell].level = 0;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                } else if (sprites[chainStarts[0]].index > sprites[dragCell].index) {
                    if (dragColumn != 0) {
                        moveCount2++;
                        moved = true;
                    }
                    sprites[chainStarts[0]].next = sprites[dragCell];
                    sprites[dragCell].level = sprites[chainStarts[0]].level + 1;
                    sprites[dragCell].prev = sprites[chainStarts[0]];
                    sprites[dragCell].next = null;
                    chainStarts[0] = dragCell;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                }
            } else if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 342) {
                if (chainStarts[1] == -1) {
                    if (dragColumn != 1) {
                        moveCount2++;
                        moved = true;
                    }
                    chainStarts[1] = dragCell;
                    chainStarts[4] = dragCell;
                    sprites[dragCell].level = 0;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                } else if (sprites[chainStarts[1]].index > sprites[dragCell].index) {
                    if (dragColumn != 1) {
                        moveCount2++;
                        moved = true;
                    }
                    sprites[chainStarts[1]].next = sprites[dragCell];
                    sprites[dragCell].level = sprites[chainStarts[1]].level + 1;
                    sprites[dragCell].prev = sprites[chainStarts[1]];
                    sprites[dragCell].next = null;
                    chainStarts[1] = dragCell;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                }
            } else if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 343) {
                if (chainStarts[2] == -1) {
                    if (dragColumn != 2) {
                        moveCount2++;
                        moved = true;
                    }
                    chainStarts[2] = dragCell;
                    chainStarts[5] = dragCell;
                    sprites[dragCell].level = 0;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                } else if (sprites[chainStarts[2]].index > sprites[dragCell].index) {
                    if (dragColumn != 2) {
                        moveCount2++;
                        moved = true;
                    }
                    sprites[chainStarts[2]].next = sprites[dragCell];
                    sprites[dragCell].level = sprites[chainStarts[2]].level + 1;
                    sprites[dragCell].prev = sprites[chainStarts[2]];
                    sprites[dragCell].next = null;
                    chainStarts[2] = dragCell;
                    dragCell = -1;
                    dragColumn = -1;
                    GameCanvas.currentEvent = null;
                    return;
                }
            }
            // Invalid drop: put the piece back on the column it came from.
            if (chainStarts[dragColumn] != -1) {
                sprites[chainStarts[dragColumn]].next = sprites[dragCell];
                sprites[dragCell].level = sprites[chainStarts[dragColumn]].level + 1;
                sprites[dragCell].prev = sprites[chainStarts[dragColumn]];
                sprites[dragCell].next = null;
                chainStarts[dragColumn] = dragCell;
            } else {
                // An empty origin column takes the piece as both its top and its bottom, at level
                // 0.
                chainStarts[dragColumn] = dragCell;
                chainStarts[3 + dragColumn] = dragCell;
                sprites[dragCell].level = 0;
            }
            dragCell = -1;
            dragColumn = -1;
        } else if (!GameCanvas.isFinalStage && dragCell != -1 && dragColumn != -1) {
            if (chainStarts[dragColumn] != -1) {
                sprites[chainStarts[dragColumn]].next = sprites[dragCell];
                sprites[dragCell].level = sprites[chainStarts[dragColumn]].level + 1;
                sprites[dragCell].prev = sprites[chainStarts[dragColumn]];
                sprites[dragCell].next = null;
                chainStarts[dragColumn] = dragCell;
            } else {
                chainStarts[dragColumn] = dragCell;
                chainStarts[3 + dragColumn] = dragCell;
                sprites[dragCell].level = 0;
            }
            dragCell = -1;
            dragColumn = -1;
        }
        if (dialogPending && popup != null && popup.isDone()) {
            // The popup has finished, so initStack rebuilds the columns and the pending event is
            // discarded.
            initStack();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        // Count the pieces on the third column, from its bottom up.
        int p = chainStarts[5];
        int q = 0;
        // The inner loop walks the whole chain through next, so the outer loop runs at most once.
        // For example, bottom A, then B, then C gives q = 3.
        while (p != -1) {
            while (true) {
                q++;
                if (sprites[p].next != null) {
                    p = sprites[p].next.index;
                    continue;
                }
                p = -1;
                break;
            }
        }
        // Each frame on which the third column is full adds one to idleTicks. When it passes 15,
        // phase becomes 8, ended and active2 are set, and exitRequested asks GameCanvas to leave.
        if (q == expectedChain) {
            idleTicks++;
            if (idleTicks > 15) {
                phase = 8;
                ended = true;
                active2 = true;
                bonusAwarded = false;
                paused = false;
                GameCanvas.currentEvent = null;
                GameCanvas.exitRequested = true;
            }
        }
    }

    /**
     * Draws one column by following next links from chainStarts[slot], so slots 3 to 5 draw from
     * the bottom up. Each frame is the sprite's index. y is passed as the first drawFrame
     * coordinate and the running x as the second. x starts at 178 and shrinks by each frame's
     * width minus 3, so neighbours overlap by 3 pixels; widths 30 then 24 give 178, 151, 130.
     */
    private static void drawColumn(int slot, int y, int extra) {
        int x = 178;
        int p = chainStarts[slot];
        while (p != -1) {
            sprites[p].anim.sheet.drawFrame(GameCanvas.screenGraphics, 0 + sprites[p].index, y, x, 0);
            x -= sprites[p].anim.sheet.frameWidth(0 + sprites[p].index) - 3;
            if (sprites[p].next != null) {
                p = sprites[p].next.index;
            } else {
                p = -1;
            }
        }
    }

    /**
     * Copies layout layoutIndex into boardCells and clears the flip state and the limit, so the
     * next valid event starts a new flip.
     */
    private static void loadToggleLayout() {
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                boardCells[row][col] = GameData.TOGGLE_LAYOUTS[layoutIndex][row][col];
            }
        }
        dirty2 = false;
        toggleSlot = -1;
        toggleCount = 0;
        isSoundPlaying = false;
        toggleRow = -1;
        toggleCol = -1;
    }

    private static void updateToggle() {
        int idx;
        // Only codes below 201 are taken, and only while fire is held and the flip limit has not
        // been reached.
        if (!isSoundPlaying && GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code < 201
                && !isSoundPlaying) {
            if (toggleSlot == -1) {
                toggleSlot = GameCanvas.currentEvent.code;
                // Codes below the board size flip a row, the rest flip a column.
                if (toggleSlot < boardSize) {
                    toggleRow = toggleSlot;
                } else {
                    // For example, with boardSize 4, code 6 flips column 2.
                    toggleCol = toggleSlot - boardSize;
                }
                // A row flip toggles that row in every column and lines the sprites up along it at
                // a 29-pixel pitch from (149, 79). setFrame(0, 1) restarts their animation.
                if (toggleRow != -1) {
                    for (idx = 0; idx < boardSize; idx++) {
                        if (boardCells[idx][toggleRow] == 0) {
                            boardCells[idx][toggleRow] = 1;
                        } else {
                            boardCells[idx][toggleRow] = 0;
                        }
                        sprites[idx].x = 149 + idx * 29;
                        sprites[idx].y = 79 + toggleRow * 29;
                        sprites[idx].anim.setFrame(0, 1);
                    }
                }
                if (toggleCol != -1) {
                    for (idx = 0; idx < boardSize; idx++) {
                        if (boardCells[toggleCol][idx] == 0) {
                            boardCells[toggleCol][idx] = 1;
                        } else {
                            boardCells[toggleCol][idx] = 0;
                        }
                        sprites[idx].x = 149 + toggleCol * 29;
                        sprites[idx].y = 79 + idx * 29;
                        sprites[idx].anim.setFrame(0, 1);
                    }
                }
                toggleCount++;
                // The 99th flip sets the limit, and from then on the input test at the top fails.
                if (toggleCount > 98) {
                    isSoundPlaying = true;
                }
                moved = true;
            }
            // The event is consumed even while a flip is still animating, so taps during the
            // animation are dropped.
            GameCanvas.currentEvent = null;
        }
        if (dialogPending && popup != null && popup.isDone()) {
            loadToggleLayout();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        // Each frame of a flip moves every line sprite on. When sprite 0 finishes, the flip state
        // is cleared, which unlocks input.
        if (toggleSlot != -1) {
            dirty2 = true;
            for (idx = 0; idx < boardSize; idx++) {
                sprites[idx].anim.setPosition(sprites[idx].x, sprites[idx].y);
                sprites[idx].anim.update(GameCanvas.frameDelta);
            }
            if (sprites[0].anim.isDone()) {
                toggleSlot = -1;
                toggleRow = -1;
                toggleCol = -1;
            }
        }
    }

    private static void drawToggleBoard() {
        int i;
        // Frame 33 for layout 0, otherwise 42, is drawn once at (120, 50) to whatever graphics is
        // current, before the switch to backBuffer.
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, layoutIndex == 0 ? 33 : 42, 120, 50, 0);
        }
        // From here on, screenGraphics stays pointed at backBuffer after this method returns.
        GameCanvas.screenGraphics = backBuffer;
        GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
        for (int idx = 0; idx < boardSize * boardSize; idx++) {
            int col = idx % boardSize;
            int row;
            // Cells on the line being flipped are skipped because their sprites draw them.
            if ((row = idx / boardSize) != toggleRow && col != toggleCol) {
                GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 49 + boardCells[col][row],
                        149 + col * 29, 79 + row * 29, 0);
            }
        }
        // While a flip runs, its code offsets the highlight frame from 34 or 43.
        if (toggleSlot != -1) {
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, (layoutIndex == 0 ? 34 : 43) + toggleSlot,
                    120, 50, 0);
        }
        // Codes under 8 show a preview of the hovered line while bonusActive or isFinalStage is
        // set and the limit has not been hit.
        if ((GameCanvas.bonusActive || GameCanvas.isFinalStage) && GameCanvas.currentEvent != null
                && GameCanvas.currentEvent.code < 8 && !isSoundPlaying) {
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics,
                    (layoutIndex == 0 ? 34 : 43) + GameCanvas.currentEvent.code, 120, 50, 0);
        }
        if (toggleRow != -1 || toggleCol != -1) {
            for (i = 0; i < boardSize; i++) {
                sprites[i].anim.render();
            }
        }
        drawCounter(toggleCount, 140, 322, 44);
        if (isSoundPlaying) {
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(202), 200, 150, 3);
        }
    }

    /**
     * Copies layout puzzleLayout into gridValues and clears both picks, so the next event starts a
     * new pair.
     */
    private static void loadPuzzleLayout() {
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                gridValues[row][col] = GameData.PUZZLE_LAYOUTS[puzzleLayout][row][col];
            }
        }
        dirty2 = false;
        firstPick = -1;
        secondPick = -1;
    }

    /**
     * Two picks make a swap: the first event picks a cell, and the second starts the swap
     * animation.
     */
    private static void updatePuzzle() {
        int tmp;
        if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code < 201) {
            dirty2 = true;
            if (firstPick == -1) {
                firstPick = GameCanvas.currentEvent.code;
            } else {
                // The sprites are placed over the two cells at a 30-pixel pitch: with gridSize 4,
                // idx 6 is column 2 and row 1, at (gridX + 60, gridY + 30).
                if (secondPick == -1 && firstPick != -1) {
                    secondPick = GameCanvas.currentEvent.code;
                    gemSprite.setPosition(gridX + firstPick % gridSize * 30, gridY + firstPick / gridSize * 30);
                    keyholeSprite.setPosition(gridX + secondPick % gridSize * 30, gridY + secondPick / gridSize * 30);
                }
            }
            // More picks during a swap animation are consumed and ignored, because both picks are
            // already set.
            GameCanvas.currentEvent = null;
        }
        if (dialogPending && popup != null && popup.isDone()) {
            loadPuzzleLayout();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        if (secondPick != -1) {
            gemSprite.update(GameCanvas.frameDelta);
            keyholeSprite.update(GameCanvas.frameDelta);
            // Only the end of gemSprite is checked; it finishes the swap for both cells.
            if (gemSprite.isDone()) {
                // Swap the two picked tiles once the animation ends.
                if (firstPick != secondPick) {
                    tmp = gridValues[firstPick % gridSize][firstPick / gridSize];
                    gridValues[firstPick % gridSize][firstPick / gridSize] = gridValues[secondPick % gridSize][secondPick / gridSize];
                    gridValues[secondPick % gridSize][secondPick / gridSize] = tmp;
                }
                // Both sprites are rewound for the next swap and the picks are cleared, which
                // reopens input.
                gemSprite.setFrame(0, 1);
                keyholeSprite.setFrame(0, 1);
                firstPick = -1;
                secondPick = -1;
            }
        }
    }

    /**
     * Every cell that is not picked uses frame 10 plus its value. A lone first pick is drawn with
     * frame 0 plus its value. During a swap, the two sprites stand in for both picked cells.
     */
    private static void drawPuzzle() {
        int row;
        int col;
        for (int idx = 0; idx < gridSize * gridSize; idx++) {
            col = idx % gridSize;
            row = idx / gridSize;
            if (idx != firstPick && idx != secondPick) {
                GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 10 + gridValues[col][row],
                        gridX + col * 30, gridY + row * 30, 0);
            }
        }
        if (firstPick != -1 && secondPick == -1) {
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 0 + gridValues[firstPick % gridSize][firstPick / gridSize],
                    gridX + firstPick % gridSize * 30, gridY + firstPick / gridSize * 30, 0);
        }
        if (secondPick != -1) {
            gemSprite.render();
            keyholeSprite.render();
        }
    }

    /**
     * The loop writes boardPattern[row][col] = col, but drawing reads boardPattern[col][row]. So
     * on screen every cell in row r holds r: row 0 is all 0 and row 4 is all 4.
     */
    private static void loadGridLayout() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                boardPattern[row][col] = col;
            }
        }
        dirty2 = false;
        gridPick1 = -1;
        gridPick2 = -1;
    }

    /**
     * Works like updatePuzzle on a fixed 5x5 grid with its origin at (120, 45). firstFrame is set
     * on the second pick, on reload and at the end of a swap so that drawGrid repaints the static
     * cells.
     */
    private static void updateGrid() {
        int tmp;
        if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code < 201) {
            dirty2 = true;
            if (gridPick1 == -1) {
                gridPick1 = GameCanvas.currentEvent.code;
            } else {
                if (gridPick2 == -1 && gridPick1 != -1) {
                    gridPick2 = GameCanvas.currentEvent.code;
                    flagSprite.setPosition(120 + gridPick1 % 5 * 30, 45 + gridPick1 / 5 * 30);
                    bottomLayer.setPosition(120 + gridPick2 % 5 * 30, 45 + gridPick2 / 5 * 30);
                    // The repaint leaves out the two picked cells, because flagSprite and
                    // bottomLayer now draw them.
                    firstFrame = true;
                }
            }
            GameCanvas.currentEvent = null;
        }
        if (dialogPending && popup != null && popup.isDone()) {
            loadGridLayout();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
            firstFrame = true;
        }
        if (gridPick2 != -1) {
            flagSprite.update(GameCanvas.frameDelta);
            bottomLayer.update(GameCanvas.frameDelta);
            // Only the end of flagSprite is checked before the two values are exchanged.
            if (flagSprite.isDone()) {
                if (gridPick1 != gridPick2) {
                    tmp = boardPattern[gridPick1 % 5][gridPick1 / 5];
                    boardPattern[gridPick1 % 5][gridPick1 / 5] = boardPattern[gridPick2 % 5][gridPick2 / 5];
                    boardPattern[gridPick2 % 5][gridPick2 / 5] = tmp;
                }
                flagSprite.setFrame(0, 1);
                bottomLayer.setFrame(0, 1);
                gridPick1 = -1;
                gridPick2 = -1;
                firstFrame = true;
            }
        }
    }

    private static void drawGrid() {
        int col;
        int row;
        // The static cells use frame 21 plus their value and are drawn only on a repaint, to the
        // graphics current before the switch below; picked cells are left out.
        if (firstFrame) {
            firstFrame = false;
            for (int idx = 0; idx < 25; idx++) {
                col = idx % 5;
                row = idx / 5;
                if (idx != gridPick1 && idx != gridPick2) {
                    GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 21 + boardPattern[col][row],
                            120 + col * 30, 45 + row * 30, 0);
                }
            }
        }
        GameCanvas.screenGraphics = backBuffer;
        GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
        // A lone first pick is redrawn each frame with highlight frame 26 plus its value.
        if (gridPick1 != -1 && gridPick2 == -1) {
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics, 26 + boardPattern[gridPick1 % 5][gridPick1 / 5],
                    120 + gridPick1 % 5 * 30, 45 + gridPick1 / 5 * 30, 0);
        }
        // Codes under 25 preview the hovered cell with the highlight frame while bonusActive or
        // isFinalStage is set.
        if ((GameCanvas.bonusActive || GameCanvas.isFinalStage) && GameCanvas.currentEvent != null
                && GameCanvas.currentEvent.code < 25) {
            GameCanvas.spriteSheets[95].drawFrame(GameCanvas.screenGraphics,
                    26 + boardPattern[GameCanvas.currentEvent.code % 5][GameCanvas.currentEvent.code / 5],
                    120 + GameCanvas.currentEvent.code % 5 * 30, 45 + GameCanvas.currentEvent.code / 5 * 30, 0);
        }
        if (gridPick2 != -1) {
            flagSprite.render();
            bottomLayer.render();
        }
    }

    /**
     * Resets the selection state: clears the held piece, hover and selection, sets dropY to 120
     * and penalty to 0, sets active and clears failed and complete. It needs leftSlots and
     * colBuffer to be non-null and animFrames to be at least 3 long, since it zeroes all of the
     * first two and the first 3 entries of animFrames.
     */
    private static void resetSelection() {
        heldPiece = -1;
        boardHover = -1;
        boardSelect = -1;
        dropY = 120;
        penalty = 0;
        animating2 = false;
        active = true;
        failed = false;
        complete = false;
        int i = 0;
        while (i < leftSlots.length) {
            leftSlots[i] = 0;
            i++;
        }
        i = 0;
        while (i < colBuffer.length) {
            colBuffer[i] = 0;
            i++;
        }
        for (int idx = 0; idx < 3; idx++) {
            animFrames[idx] = 0;
        }
    }

}
