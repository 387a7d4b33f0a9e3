/**
 * Runs three small touch puzzles and draws a board of colored edges, keeping all their state in
 * static fields shared by every method. drawBoardMarks paints the edge board, its pieces and a
 * hover-highlighted 3x3 button panel from sprite sheet 103. updateSlidingMove and drawBoardScreen
 * run a 3x3 swap puzzle on board2 that allows 16 moves. The updateGridGame/drawGridGame and
 * updatePickGame/drawPickGame pairs run 5x5 and 4x4 toggle grids. Each update reads
 * GameCanvas.currentEvent and pointer fields, changes the state and sets dirty2 while input is
 * latched; once popup finishes after dialogPending, it calls its reset method and clears
 * currentEvent.
 */
final class GameWorld implements InputListener {
    public static int score;

    private static boolean finished2;
    private static Animation popup;
    private static boolean dialogPending;
    private static boolean dirty2;
    public static int blockInput;
    private static int bonusTimer;
    private static int bottomBorder;
    private static int animationTimer;
    private static boolean moved;
    private static int aimAngle;
    private static int dragX2;
    private static int dragY2;
    private static int dragBase;
    private static int dragOffset;
    private static int dropSlot;
    private static int lastDir;
    private static int[] board;
    private static int[] horizontalMarks;
    private static int[] hEdges;
    private static int currentIndex;
    private static int[] startCells;
    private static int[] animB;
    private static int animStartX;
    private static int animStartY;
    private static int[] animC;
    private static int[][] layoutRows;
    private static int bufferX;
    private static int bufferY;
    private static int bufferW;
    private static int bufferH;
    private static int bufferCount;
    private static int bufferIndex;
    private static int bufferMax;
    private static int bufferMin;
    private static int bufferOffset;
    private static boolean bufferReady;
    private static int[][] board2;
    private static Animation hookSprite;
    private static Animation beamSprite;
    private static int dragActive;
    private static int[] gridCells;
    private static int baseX;
    private static int mapY;
    private static int mapStep;
    private static int gridX2;
    private static int gridY2;
    private static int cellRadius;
    private static int cellSpacing;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] neighborX;
    private static int[] neighborDx;
    private static int[] neighborDy;
    private static int[] cellCoords;
    private static int[] fiveValues;
    private static int[] bottomRow;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorLimit;
    private static int dragStatus;
    private static int[] cellStates;
    private static int cursorStepX;
    private static int cursorStepY;
    private static int cursorMaxX;
    private static int cursorGapX;
    private static int cursorGapY;
    private static int[] nbrX;
    private static int[] nbrDx2;
    private static int[] nbrDy2;
    private static int[] flagsA;
    private static int[] flagsB;
    private static int countA;
    private static int countB;
    private static int limitB;

    private static void drawBoardMarks() {
        // Frame 1 is the board backdrop; every other coordinate below is placed on the same
        // 21-pixel pitch from this origin.
        GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 1, 80, 52, 0);
        // Both mark arrays share one 42-step loop: horizontalMarks is read as 7 rows of 6 segments
        // (i % 6, i / 6) and hEdges as 6 rows of 7 segments (i % 7, i / 7).
        for (int i = 0; i < 42; i++) {
            // Only nonzero entries are drawn; the values 1, 2 and 3 each pick a line color.
            if (horizontalMarks[i] != 0) {
                switch (horizontalMarks[i]) {
                case 1:
                    GameCanvas.setColor(188674);
                    break;
                case 2:
                    GameCanvas.setColor(22015);
                    break;
                case 3:
                    GameCanvas.setColor(16716032);
                    break;
                }
                // Two parallel one-pixel lines make a 2-pixel-thick segment; for i = 8 this is
                // column 2, row 1, running from x = 130 to x = 151 at y = 78 and 79.
                GameCanvas.drawLineMirrored(88 + 21 * (i % 6), 57 + 21 * (i / 6), 88 + 21 * ((i % 6) + 1), 57 + 21 * (i / 6));
                GameCanvas.drawLineMirrored(88 + 21 * (i % 6), 58 + 21 * (i / 6), 88 + 21 * ((i % 6) + 1), 58 + 21 * (i / 6));
            }
            if (hEdges[i] != 0) {
                switch (hEdges[i]) {
                case 1:
                    GameCanvas.setColor(188674);
                    break;
                case 2:
                    GameCanvas.setColor(22015);
                    break;
                case 3:
                    GameCanvas.setColor(16716032);
                    break;
                }
                // Vertical edges are drawn at x and x + 1 for the same thickness; for i = 8 this
                // is column 1, row 1, from y = 79 to y = 100.
                GameCanvas.drawLineMirrored(87 + 21 * (i % 7), 58 + 21 * (i / 7), 87 + 21 * (i % 7), 58 + 21 * ((i / 7) + 1));
                GameCanvas.drawLineMirrored(88 + 21 * (i % 7), 58 + 21 * (i / 7), 88 + 21 * (i % 7), 58 + 21 * ((i / 7) + 1));
            }
        }
        for (int i = 0; i < 3; i++) {
            // animC holds three x,y grid pairs, and a -1 in either half means that dot is not
            // drawn.
            if (animC[i << 1] != -1 && animC[(i << 1) + 1] != -1) {
                GameCanvas.setColor(16711680);
                GameCanvas.fillArcMirrored(86 + 21 * animC[i << 1], 56 + 21 * animC[(i << 1) + 1], 5, 5, 0, 360);
            }
        }
        GameCanvas.setColor(16711680);
        // The dot at animStartX/animStartY has no -1 check, so it is drawn every frame.
        GameCanvas.fillArcMirrored(86 + 21 * animStartX, 56 + 21 * animStartY, 5, 5, 0, 360);
        for (int i = 0; i < 3; i++) {
            // Piece i uses frames 3 + 4i at its startCells pair and 5 + 4i at its animB pair, so
            // each piece owns a block of four frames.
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 3 + (i << 2), 80 + startCells[i << 1] * 21, 50 + startCells[(i << 1) + 1] * 21, 0);
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 5 + (i << 2), 80 + animB[i << 1] * 21, 50 + animB[(i << 1) + 1] * 21, 0);
            // the selected piece blinks
            if (i == currentIndex && (System.currentTimeMillis() & 256) != 0) {
                // Bit 256 of the clock flips every 256 ms, so the overlay frame 2 + 4i is shown
                // and hidden at that rate.
                GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 2 + (i << 2), 80 + startCells[i << 1] * 21, 50 + startCells[(i << 1) + 1] * 21, 0);
            }
        }
        if (GameCanvas.spriteSheets[103] != null) {
            GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, 19, 308, 137, 0);
        }
        // The panel is a 105-pixel square split into 3x3 cells of 35 pixels, and hovering is
        // ignored while blockInput is nonzero.
        if (Sprite.isPointerInside(275, 63, 105, 105) && blockInput == 0) {
            // The pointer position comes from 240 minus GameCanvas.pointerX and from
            // GameCanvas.cameraOffset; the same conversion is used in updateSlidingMove.
            int pointerY = 240 - GameCanvas.pointerX;
            int pointerX = GameCanvas.cameraOffset;
            int item = pointerX - 275;
            int col = item / 35;
            int row = (pointerY - 40 - 23) / 35;
            int cell = col + (row * 3);
            int frame = 0;
            // Only odd cells, which are the four edge-middle cells, get a highlight: cell 1 gives
            // frame 1 and cell 7 gives frame 4, drawn as frames 20 and 23. Even cells keep frame 0
            // and redraw the plain frame 19.
            if (cell % 2 == 1) {
                frame = (cell + 1) >> 1;
            }
            if (GameCanvas.spriteSheets[103] != null && frame <= 4) {
                GameCanvas.spriteSheets[103].drawFrame(GameCanvas.screenGraphics, frame + 19, 308, 137, 0);
            }
        }
    }

    /**
     * Returns true only when every board index listed in layoutRows[0], [1] and [2] holds 1, 2 and
     * 3 respectively. It stops at the first mismatch, and an empty row passes.
     */
    private static boolean isFirstGroupOwned() {
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < layoutRows[i].length; n++) {
                if (board[layoutRows[i][n]] != i + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test as isFirstGroupOwned, applied to layoutRows[3] to [5], which must hold 1, 2 and 3
     * on the board.
     */
    private static boolean isSecondGroupOwned() {
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < layoutRows[i + 3].length; n++) {
                if (board[layoutRows[i + 3][n]] != i + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies InputListener.initialBoard element by element, so later swaps in board2 leave the
     * initial layout untouched.
     */
    private static void resetBoard() {
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < 3; n++) {
                board2[i][n] = InputListener.initialBoard[i][n];
            }
        }
        // bufferH is the number of moves used. bufferMin is kept equal to it so drawBoardScreen
        // does not report a change, and -1 in bufferW and bufferMax means no piece and no target
        // are selected.
        bufferMin = 0;
        dirty2 = false;
        bufferH = 0;
        bufferW = -1;
        bufferMax = -1;
    }

    /**
     * This is a two-tap move. The first tap on a piece selects it, and the second tap picks a
     * target that must be empty and exactly 3 steps away. The swap is applied only after
     * beamSprite finishes, and a later frame clears the pending dialog and the limit flag.
     */
    private static void updateSlidingMove() {
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 350) {
            if (GameCanvas.fireHeld && bufferW == -1) {
                int pointerY = 240 - GameCanvas.pointerX;
                int pointerX = GameCanvas.cameraOffset;
                // The hit test uses a 37-pixel cell pitch from (150, 65), while the sprites are
                // placed on a 35-pixel pitch.
                bufferX = (pointerX - 150) / 37;
                bufferY = (pointerY - 65) / 37;
                if (bufferX >= 0 && bufferX < 3 && bufferY >= 0 && bufferY < 3 && board2[bufferX][bufferY] != 0) {
                    // The selected cell is stored as col + row * 3, and an empty cell leaves
                    // bufferW at -1, so the next tap is treated as a first tap again.
                    bufferW = bufferX + (bufferY * 3);
                }
                // hookSprite moves to the tapped cell even when that cell is empty.
                hookSprite.setPosition(160 + (35 * bufferX), 65 + (35 * bufferY));
            } else if (GameCanvas.fireHeld && bufferW != -1 && bufferMax == -1) {
                int pointerY2 = 240 - GameCanvas.pointerX;
                int pointerX2 = GameCanvas.cameraOffset;
                int col = (pointerX2 - 150) / 37;
                int row = (pointerY2 - 65) / 37;
                // Tapping the selected cell a second time deselects it and skips the rest of this
                // frame.
                if (bufferW == col + (row * 3)) {
                    bufferW = -1;
                    return;
                }
                bufferCount = col;
                bufferIndex = row;
                // The target must be at Manhattan distance exactly 3 and empty. From (0,0), the
                // cell (2,1) passes with 2 + 1 = 3, but (1,1) gives 2 and cancels both selections.
                if (bufferCount < 0 || bufferCount > 2 || bufferIndex < 0 || bufferIndex > 2 || GameCanvas.absValue(bufferCount - bufferX) + GameCanvas.absValue(bufferIndex - bufferY) != 3 || board2[bufferCount][bufferIndex] != 0) {
                    bufferMax = -1;
                    bufferW = -1;
                } else {
                    bufferMax = bufferCount + (bufferIndex * 3);
                    beamSprite.setPosition(150 + (35 * bufferCount), 65 + (35 * bufferIndex));
                }
            }
        }
        // The swap waits until the beam animation ends, so a move is counted once per accepted
        // target, not once per frame.
        if (bufferMax != -1 && bufferW != -1 && beamSprite.isFinished()) {
            int temp = board2[bufferX][bufferY];
            // When the move count goes past 16, the swap is not applied. The count is held at 16
            // and bufferReady triggers the limit dialog; for example, a 17th move leaves the board
            // unchanged.
            bufferH++;
            if (bufferH > 16) {
                bufferReady = true;
                bufferH = 16;
            } else {
                board2[bufferX][bufferY] = board2[bufferCount][bufferIndex];
                board2[bufferCount][bufferIndex] = temp;
                beamSprite.setFrames(0, 1);
            }
            bufferMax = -1;
            bufferW = -1;
        }
        // After the popup finishes, the puzzle restarts from initialBoard. currentEvent is cleared
        // so the same event is not handled again next frame.
        if (dialogPending && popup != null && popup.isFinished()) {
            resetBoard();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        // Only the active selection sprite advances, and dirty2 marks that the screen needs
        // redrawing while a piece is held.
        if (bufferW != -1) {
            hookSprite.update(GameCanvas.frameDelta);
            dirty2 = true;
        }
        if (bufferMax != -1) {
            beamSprite.update(GameCanvas.frameDelta);
        }
        if (bufferReady) {
            // bufferReady stays set for 21 calls, counting bufferOffset from 1 to 21, and this is
            // how long drawBoardScreen shows the limit dialog.
            bufferOffset++;
            if (bufferOffset > 20) {
                bufferOffset = 0;
                bufferReady = false;
            }
        }
    }

    private static void drawBoardScreen() {
        hookSprite.sheet.drawFrame(GameCanvas.screenGraphics, 0, 150, 65, 0);
        int selectFrame = 0;
        // Moves remaining: with 5 moves used, the counter shows 11.
        int tmpBufferH = 16 - bufferH;
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < 3; n++) {
                if (board2[i][n] != 0) {
                    // Piece values 1 and 2 are drawn with frames 4 and 5 of the hook sheet, on the
                    // same 35-pixel pitch used for hookSprite.
                    if (board2[i][n] == 1) {
                        selectFrame = 4;
                    }
                    if (board2[i][n] == 2) {
                        selectFrame = 5;
                    }
                    hookSprite.sheet.drawFrame(GameCanvas.screenGraphics, selectFrame, 160 + (i * 35), 65 + (n * 35), 0);
                }
            }
        }

        if (bufferW != -1) {
            hookSprite.draw();
        }
        if (bufferMax != -1) {
            beamSprite.draw();
        }
        // bufferMin records the move count at the last draw, so moved is raised exactly once for
        // each change in bufferH.
        if (bufferMin != bufferH) {
            GameWorld.moved = true;
            GameWorld.bufferMin = GameWorld.bufferH;
        }

        drawCounter(tmpBufferH, 138, 272, 55);

        if (bufferReady) {
            GameCanvas.drawDialog(123, 0, GameCanvas.getText(202), 200, 150, 3);
        }
    }

    /**
     * Clears the 5x5 game. The cursor returns to (0,0) with 4 marks available, and dragActive at
     * -1 lets the next press act.
     */
    private static void resetGridGame() {
        dragActive = -1;
        lastDir = -1;
        cursorCol = 0;
        cursorRow = 0;
        cursorLimit = 4;
        dirty2 = false;

        for (int i = 0; i < gridCells.length; i++) {
            gridCells[i] = 0;
        }

        // The four direction-lock flags and the four stacked mark positions are cleared together,
        // because all of them are indexed 0 to 3.
        for (int i = 0; i < 4; i++) {
            neighborX[i] = 0;
            fiveValues[i] = 0;
            bottomRow[i] = 0;
        }

        // cellCoords holds x,y pairs, and pair i puts marker i + 1 at x + y * 5. For example, the
        // pair (2,3) as the first pair sets gridCells[17] to 1.
        for (int i = 0; i < cellCoords.length / 2; i++) {
            gridCells[cellCoords[i << 1] + (cellCoords[(i << 1) + 1] * 5)] = i + 1;
        }
    }

    private static boolean isPresetCell(int col, int row) {
        for (int i = 0; i < cellCoords.length / 2; i++) {
            if (cellCoords[i << 1] == col && cellCoords[(i << 1) + 1] == row) {
                return true;
            }
        }
        return false;
    }

    private static void updateGridGame() {
        // block the direction buttons that would leave the 5x5 grid
        if (cursorCol == 0) {
            if (cursorRow == 0) {
                neighborX[0] = 1;
                neighborX[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 0 && i != 2) {
                        neighborX[i] = 0;
                    }
                }

            } else if (cursorRow == 4) {
                neighborX[0] = 1;
                neighborX[3] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 0 && i != 3) {
                        neighborX[i] = 0;
                    }
                }

            } else {
                neighborX[0] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 0) {
                        neighborX[i] = 0;
                    }
                }

            }
        } else if (cursorCol == 4) {
            if (cursorRow == 0) {
                neighborX[1] = 1;
                neighborX[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 1 && i != 2) {
                        neighborX[i] = 0;
                    }
                }

            } else if (cursorRow == 4) {
                neighborX[1] = 1;
                neighborX[3] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 1 && i != 3) {
                        neighborX[i] = 0;
                    }
                }

            } else {
                neighborX[1] = 1;

                for (int i = 0; i < 4; i++) {
                    if (neighborX[i] == 1 && i != 1) {
                        neighborX[i] = 0;
                    }
                }

            }
        } else if (cursorRow == 0) {
            neighborX[2] = 1;

            for (int i = 0; i < 4; i++) {
                if (neighborX[i] == 1 && i != 2) {
                    neighborX[i] = 0;
                }
            }

        } else if (cursorRow == 4) {
            neighborX[3] = 1;

            for (int i = 0; i < 4; i++) {
                if (neighborX[i] == 1 && i != 3) {
                    neighborX[i] = 0;
                }
            }

        } else {
            for (int i = 0; i < 4; i++) {
                if (neighborX[i] == 1) {
                    neighborX[i] = 0;
                }
            }

        }
        // A press acts only when dragActive is -1, and acting sets it to 1. Holding the finger
        // down therefore moves or toggles once, until the latch is released below.
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 344) {
            if (GameCanvas.isFinalStage && dragActive == -1) {
                int pointerY = 240 - GameCanvas.pressX;
                int pointerX = GameCanvas.pressY;
                // The direction buttons form one column, cellWidth wide at mapY, with rows
                // cellHeight tall starting at mapStep; the action button is the first cell at
                // baseX.
                int dirCol = (pointerX - mapY) / cellWidth;
                int dirRow = (pointerY - mapStep) / cellHeight;
                int actionCol = (pointerX - baseX) / cellWidth;
                int actionRow = (pointerY - mapStep) / cellHeight;
                // The pointerX > mapY and pointerY > mapStep checks are needed because integer
                // division truncates toward zero, so points just left of or above the button would
                // also give 0.
                if (dirCol == 0 && dirRow < 4 && pointerX > mapY && pointerY > mapStep && neighborX[dirRow] == 0) {
                    // The cursor moves by neighborDx/neighborDy for the pressed button, and a
                    // locked flag blocks that button.
                    cursorCol += neighborDx[dirRow];
                    cursorRow += neighborDy[dirRow];
                    lastDir = dirRow;
                    dragActive = 1;
                }
                if (actionCol == 0 && actionRow == 0 && pointerX > baseX && pointerY > mapStep && cursorLimit >= 0) {
                    // The two conditions hold together only at (2,2), so the centre cell can never
                    // be toggled.
                    if (cursorCol + cursorRow == 4 && cursorCol == cursorRow) {
                        return;
                    }
                    // Marking uses up one of the allowed marks and stores the position at the new
                    // cursorLimit index, so positions fill from index 3 downward. Unmarking clears
                    // the slot at the current cursorLimit, then gives the mark back.
                    if (gridCells[cursorCol + (cursorRow * 5)] == 0 && cursorLimit > 0) {
                        gridCells[cursorCol + (cursorRow * 5)] = 1;
                        cursorLimit--;
                        fiveValues[cursorLimit] = cursorCol;
                        bottomRow[cursorLimit] = cursorRow;
                    } else if (gridCells[cursorCol + (cursorRow * 5)] != 0 && cursorLimit < 4 && !isPresetCell(cursorCol, cursorRow)) {
                        gridCells[cursorCol + (cursorRow * 5)] = 0;
                        fiveValues[cursorLimit] = 0;
                        bottomRow[cursorLimit] = 0;
                        cursorLimit++;
                    }
                    dragActive = 1;
                }
            } else if (GameCanvas.fireHeld && dragActive != -1) {
                int pointerY2 = 240 - GameCanvas.pressX;
                int pointerX2 = GameCanvas.pressY;
                int dirCol = (pointerX2 - mapY) / cellWidth;
                int dirRow = (pointerY2 - mapStep) / cellHeight;
                int actionCol = (pointerX2 - baseX) / cellWidth;
                int actionRow = (pointerY2 - mapStep) / cellHeight;
                if (dirCol == 0 && dirRow < 4 && pointerX2 > mapY && pointerY2 > mapStep) {
                    dragActive = -1;
                }
                if (actionCol == 0 && actionRow == 0 && pointerX2 > baseX && pointerY2 > mapStep) {
                    dragActive = -1;
                }
            }
        }
        // dirty2 stays set while a press is latched, the same way updateSlidingMove uses it.
        if (dragActive != -1) {
            dirty2 = true;
        }
        // When the popup ends, the game is reset and currentEvent is cleared, as in
        // updateSlidingMove.
        if (dialogPending && popup != null && popup.isFinished()) {
            resetGridGame();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
    }

    private static void drawGridGame() {
        // Cell i is drawn at column i % 5 and row i / 5, spaced by cellSpacing from (gridX2,
        // gridY2). The value 0 uses colour 0, and markers 1 to 3 each have their own colour.
        for (int i = 0; i < 25; i++) {
            if (gridCells[i] == 0) {
                GameCanvas.setColor(0);
            } else {
                switch (gridCells[i]) {
                case 1:
                    GameCanvas.setColor(65535);
                    break;
                case 2:
                    GameCanvas.setColor(22015);
                    break;
                case 3:
                    GameCanvas.setColor(16716032);
                    break;
                }
            }
            GameCanvas.fillArcMirrored(gridX2 + (cellSpacing * (i % 5)), gridY2 + (cellSpacing * (i / 5)), cellRadius, cellRadius, 0, 360);
        }
        // The cursor is drawn over its cell, and only when it lies inside the grid.
        if (cursorCol >= 0 && cursorCol < 5 && cursorRow >= 0 && cursorRow < 5) {
            GameCanvas.setColor(16776960);
            GameCanvas.fillArcMirrored(gridX2 + (cellSpacing * cursorCol), gridY2 + (cellSpacing * cursorRow), cellRadius, cellRadius, 0, 360);
        }
        // The action button is drawn only when i is 0. The "Times:" count is redrawn at the same
        // spot on all four passes, and the direction buttons at (140, 160 + 30i) take one colour
        // when usable and 0 when locked.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                GameCanvas.setColor(15728640);
                GameCanvas.fillArcMirrored(baseX, 160, 30, 30, 0, 360);
            }
            GameCanvas.setColor(0);
            GameCanvas.drawText(new StringBuffer().append("Times: ").append(cursorLimit).toString(), 90, 210, 20);
            if (neighborX[i] == 0) {
                GameCanvas.setColor(15728640);
            } else {
                GameCanvas.setColor(0);
            }
            GameCanvas.fillArcMirrored(140, 160 + (i * 30), 30, 30, 0, 360);
            GameCanvas.setColor(16777215);
            GameCanvas.drawText(new StringBuffer().append("").append(i).toString(), 150, 170 + (i * 30), 20);
        }
    }

    /**
     * Restarts the 4x4 game in the same way as resetGridGame: the cursor is at (countA, countB) =
     * (0,0), limitB allows 4 marks, and dragStatus -1 accepts the next press. No preset markers
     * are placed.
     */
    private static void resetPickGame() {
        dragStatus = -1;
        lastDir = -1;
        countA = 0;
        countB = 0;
        limitB = 4;
        dirty2 = false;

        for (int i = 0; i < cellStates.length; i++) {
            cellStates[i] = 0;
        }


        for (int i = 0; i < 4; i++) {
            nbrX[i] = 0;
            flagsA[i] = 0;
            flagsB[i] = 0;
        }
    }

    private static void updatePickGame() {
        // block the direction buttons that would leave the 4x4 grid
        if (countA == 0) {
            if (countB == 0) {
                nbrX[0] = 1;
                nbrX[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 0 && i != 2) {
                        nbrX[i] = 0;
                    }
                }

            } else if (countB == 3) {
                nbrX[0] = 1;
                nbrX[3] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 0 && i != 3) {
                        nbrX[i] = 0;
                    }
                }

            } else {
                nbrX[0] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 0) {
                        nbrX[i] = 0;
                    }
                }

            }
        } else if (countA == 3) {
            if (countB == 0) {
                nbrX[1] = 1;
                nbrX[2] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 1 && i != 2) {
                        nbrX[i] = 0;
                    }
                }

            } else if (countB == 3) {
                nbrX[1] = 1;
                nbrX[3] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 1 && i != 3) {
                        nbrX[i] = 0;
                    }
                }

            } else {
                nbrX[1] = 1;

                for (int i = 0; i < 4; i++) {
                    if (nbrX[i] == 1 && i != 1) {
                        nbrX[i] = 0;
                    }
                }

            }
        } else if (countB == 0) {
            nbrX[2] = 1;

            for (int i = 0; i < 4; i++) {
                if (nbrX[i] == 1 && i != 2) {
                    nbrX[i] = 0;
                }
            }

        } else if (countB == 3) {
            nbrX[3] = 1;

            for (int i = 0; i < 4; i++) {
                if (nbrX[i] == 1 && i != 3) {
                    nbrX[i] = 0;
                }
            }

        } else {
            for (int i = 0; i < 4; i++) {
                if (nbrX[i] == 1) {
                    nbrX[i] = 0;
                }
            }
        }

        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 344) {
            if (GameCanvas.isFinalStage && dragStatus == -1) {
                int pointerY = 240 - GameCanvas.pressX;
                int pointerX = GameCanvas.pressY;
                // Here cursorStepY is the x origin of the direction column, cursorMaxX is the y
                // origin of both buttons, cursorStepX is the action button's x, and
                // cursorGapX/cursorGapY are the button sizes.
                int dirCol = (pointerX - cursorStepY) / cursorGapX;
                int dirRow = (pointerY - cursorMaxX) / cursorGapY;
                int actionCol = (pointerX - cursorStepX) / cursorGapX;
                int actionRow = (pointerY - cursorMaxX) / cursorGapY;
                // As in the 5x5 game, the positive-offset checks stop truncation from treating
                // points just outside the buttons as button 0.
                if (dirCol == 0 && dirRow < 4 && pointerX > cursorStepY && pointerY > cursorMaxX && nbrX[dirRow] == 0) {
                    countA += nbrDx2[dirRow];
                    countB += nbrDy2[dirRow];
                    lastDir = dirRow;
                    dragStatus = 1;
                }
                if (actionCol == 0 && actionRow == 0 && pointerX > cursorStepX && pointerY > cursorMaxX && limitB >= 0) {
                    // The cell index is countA + countB * 4, written as a shift, so the cursor
                    // (1,2) toggles cellStates[9]. Unlike the 5x5 grid, no cell is excluded.
                    if (cellStates[countA + (countB << 2)] == 0 && limitB > 0) {
                        cellStates[countA + (countB << 2)] = 1;
                        // Positions are stacked into flagsA and flagsB from index 3 downward as
                        // limitB falls, and unmarking clears the slot at the current limitB before
                        // giving the mark back.
                        limitB--;
                        flagsA[limitB] = countA;
                        flagsB[limitB] = countB;

                    } else if (cellStates[countA + (countB << 2)] != 0) {
                        cellStates[countA + (countB << 2)] = 0;
                        flagsA[limitB] = 0;
                        flagsB[limitB] = 0;
                        limitB++;
                    }

                    dragStatus = 1;
                }
            } else if (GameCanvas.fireHeld && dragStatus != -1) {
                int pointerY2 = 240 - GameCanvas.pressX;
                int pointerX2 = GameCanvas.pressY;
                int dirCol = (pointerX2 - cursorStepY) / cursorGapX;
                int dirRow = (pointerY2 - cursorMaxX) / cursorGapY;
                int actionCol = (pointerX2 - cursorStepX) / cursorGapX;
                int actionRow = (pointerY2 - cursorMaxX) / cursorGapY;
                if (dirCol == 0 && dirRow < 4 && pointerX2 > cursorStepY && pointerY2 > cursorMaxX) {
                    dragStatus = -1;
                }
                if (actionCol == 0 && actionRow == 0 && pointerX2 > cursorStepX && pointerY2 > cursorMaxX) {
                    dragStatus = -1;
                }
            }
        }
        if (dragStatus != -1) {
            dirty2 = true;
        }
        // The pick game resets after the popup ends, and currentEvent is cleared so the closing
        // event is not handled again.
        if (dialogPending && popup != null && popup.isFinished()) {
            resetPickGame();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
    }
}
