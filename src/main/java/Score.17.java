    /**
     * Runs the per-frame logic and drawing for several small board puzzles, all held in static
     * state. The first is a 3x3 tile panel with a key-driven cursor and a remaining-count display.
     * Two pointer-driven dot grids (5x5 and 4x4) use four direction buttons to step a current
     * position and a separate button to mark or unmark the cell under it. On a node board, a route
     * is built point by point under a turn budget. Each grid's update method first recomputes
     * which directions are blocked at the board edge and then reads the pointer, and its draw
     * method renders cell states, position and buttons. All methods share the dirty flag and
     * lastDir, and a press latch (dragState, dragStateB) makes one press act once until the latch
     * is released over a button.
     */
    final class Score implements FrameSink
    {
        public static int level;

    	private static Animation dialog;
    	private static Animation dialog2;
    	private static boolean active;
    	private static boolean dirty;
    	private static int activeCell;
    	private static int flagAD;
    	private static int colCount;
    	private static int flagAF;
    	private static int flashDelay;
    	private static boolean boardChanged;
        private static int idleTicks;
    	private static int cellSize;
    	private static int tickCount;
    	private static int stepCount;
    	private static int markCount;
    	/**
    	 * Index 0 to 3 of the last direction button used; both grids write it, so it holds
    	 * whichever grid moved last.
    	 */
    	private static int lastDir;
    	/**
    	 * Tile column and row of the cursor in drawBoard; each step is 17 pixels from the panel
    	 * origin at (65, 93).
    	 */
    	private static int cursorCol2;
    	private static int cursorRow2;
    	private static int selIndex;
    	/**
    	 * Compared with lastPage each draw; drawBoard shows 16 minus this value and raises
    	 * boardChanged when it changes.
    	 */
    	private static int moveCount3;
    	private static int selectionB;
    	private static int lastPage;
    	private static boolean hasBonus2;
    	/**
    	 * Indexed [col][row] over 3x3; values 1 and 2 pick sprite frames 4 and 5, and 0 draws
    	 * nothing.
    	 */
    	private static int[][] tileGrid;
    	private static Animation panelA;
    	private static Animation panelB;
    	/**
    	 * Press latch for grid A: -1 means idle and lets a drag act, 1 blocks further actions
    	 * until an action lands on one of the buttons.
    	 */
    	private static int dragState;
    	/**
    	 * 25 states of the 5x5 grid stored row-major at x + y * 5; 0 is empty, 1 is marked, and 2
    	 * and 3 only change the drawn colour.
    	 */
    	private static int[] cellStates;
    	/**
    	 * X of the mark button's hit cell; panelAY below is used as the x of the direction button
    	 * column, not as a y.
    	 */
    	private static int panelAX;
    	private static int panelAY;
    	private static int panelBaseY;
    	private static int gridOriginX;
    	private static int gridOriginY;
    	private static int cellRadius;
    	private static int cellStep2;
    	/**
    	 * Hit cell width and height; a press maps to a button by integer division by these.
    	 */
    	private static int stepSizeA;
    	private static int stepSizeB;
    	/**
    	 * One entry per direction button; 1 means that direction would leave the grid, so a press
    	 * on it is ignored.
    	 */
    	private static int[] toggleA;
    	private static int[] deltaAX;
    	private static int[] deltaAY;
    	/**
    	 * Together with colVals, holds the x and y of marked cells, filled from the top index down
    	 * as moveCount4 falls.
    	 */
    	private static int[] pathX;
    	private static int[] colVals;
    	private static int currentX;
    	private static int currentY;
    	/**
    	 * Marks still available; it doubles as the slot index into pathX and colVals.
    	 */
    	private static int moveCount4;
    	private static int dragStateB;
    	/**
    	 * 16 states of the 4x4 grid at x + y * 4, with the same meanings as cellStates.
    	 */
    	private static int[] cellStatesB;
    	private static int panelBX;
    	private static int panelBY;
    	private static int panelBBaseY;
    	private static int gridOriginBX;
    	private static int gridOriginBY;
    	private static int cellRadiusB;
    	private static int cellStepB;
    	private static int stepSizeBX;
    	private static int stepSizeBY;
    	private static int[] toggleB;
    	private static int[] deltaBX;
    	private static int[] deltaBY;
    	private static int[] pathBX;
    	private static int[] colSums;
    	private static int currentBX;
    	private static int currentBY;
    	private static int moveCountB;
    	/**
    	 * Route nodes as [i][0] = x and [i][1] = y in screen pixels; only the first roadSize3
    	 * entries are live.
    	 */
    	private static int[][] roadPoint;
    	private static int roadSize3;
          
    	/**
    	 * Bends still allowed, recomputed at the end of each updateCursor from turnLimit; a new
    	 * non-straight node is accepted only while it is above 0.
    	 */
    	private static int pageTarget;
    	/**
    	 * Set when a bend is refused; updateCursor clears it once blinkTimer passes 20.
    	 */
    	private static boolean flashError;
    	
    	private static int blinkTimer;
    	/**
    	 * Last snapped node position, written each time a pressed point is near a node.
    	 */
    	private static int snapX, snapY;
        /**
         * Horizontal node index of the cursor (drawCells compares it with the x loop), while
         * cursorCol3 is the vertical one.
         */
        private static int cursorRow3;
        private static int cursorCol3;
        private static int boardX;
        private static int boardY;
        /**
         * Caps the route: a node is only added while roadSize3 is below rowNumMax - 1.
         */
        private static int rowNumMax;
        private static int boardCell;
        /**
         * Nodes per side of the route board; node k sits at origin + boardCell * (k + 1).
         */
        private static int boardSize2;
        private static int turnLimit;
        private static int levelIndex3;
        private static int pointCount;
        private static int hintLevel;
        private static boolean isLost;
        private static boolean drawingLine;
        /**
         * Entries [0] and [1] hold a cell's coordinates; resetBoard writes -1 to both for each
         * selected entry.
         */
        private static int[][] selectedCells;
        private static int anchorX;
        private static int anchorY;
        private static int[] hitCounts;
    	

        private static void drawBoard() {
        int i = 0;
    	int levelIdx = 16 - moveCount3;
    	panelA.sprite.drawFrame(GameCanvas.graphics, 0, 61, 100, 0);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                // Zero cells are skipped; 1 and 2 map to frames 4 and 5, placed on a 17 pixel
                // pitch.
                if (tileGrid[col][row] != 0) {
                    if (tileGrid[col][row] == 1) {
                        i = 4;
                    }
                    if (tileGrid[col][row] == 2) {
                        i = 5;
                    }                   
                    panelA.sprite.drawFrame(GameCanvas.graphics, i, 65 + col * 17, 93 + row * 17, 0);
                }
            }
        }
        if (selIndex != -1) {
            panelA.render();
        }
        if (selectionB != -1) {
            panelB.render();
        }
        // While key 11 or 5 is held, the cursor sprite is drawn 2 pixels lower to look pressed;
        // for example, cursorRow2 = 1 puts it at y 113 instead of 111.
        if (GameCanvas.findFirstKeyPressed() != 11 && GameCanvas.findFirstKeyPressed() != 5) {
            GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 163, 65 + 17 * cursorCol2 + 6, (93 + 17 * cursorRow2 - 7 + 8), 0);
        } else {
            GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 163, 65 + 17 * cursorCol2 + 6, (93 + 17 * cursorRow2 - 7 + 2 + 8), 0);
        }

        // Detects a change of moveCount3 between frames, so boardChanged is raised once per change
        // and not every frame.
        if (lastPage != moveCount3) {
    		boardChanged = true;
            lastPage = moveCount3;
        }
        // Shows the amount left out of 16; for example, moveCount3 = 5 displays 11.
        drawCounter(levelIdx, 138, 106, 36);
    	if (hasBonus2) {            
            GameCanvas.sprites[122].drawText(GameCanvas.graphics, GameCanvas.lookupString(202), GameCanvas.sprites[122].textOffset(GameCanvas.lookupString(202), 166, 0), 88, 130, 0, 1000, 3);
        }
    }

        private static void updateToggles() {
        // Edge rules: column 0 blocks direction 0, column 4 blocks 1, row 0 blocks 2 and row 4
        // blocks 3. Every other entry is cleared, so a corner blocks two; for example, (0, 4)
        // gives {1, 0, 0, 1}.
        if (currentX == 0) {
            if (currentY == 0) {
                toggleA[0] = 1;
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0 && i != 2) {
                        toggleA[i] = 0;
                    }
                }//点到了左上角
            } else if (currentY == 4) {
                toggleA[0] = 1;
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0 && i != 3) {
                        toggleA[i] = 0;
                    }
                }//点到了左下角
            } else {
                toggleA[0] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0) {
                        toggleA[i] = 0;
                    }
                }//点到了第一列的中间
            }
        } else if (currentX == 4) {
            if (currentY == 0) {
                toggleA[1] = 1;
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1 && i != 2) {
                        toggleA[i] = 0;
                    }
                }//点到了右上角
            } else if (currentY == 4) {
                toggleA[1] = 1;
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1 && i != 3) {
                        toggleA[i] = 0;
                    }
                }//点到了右下角
            } else {
                toggleA[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1) {
                        toggleA[i] = 0;
                    }
                }//点到了最后一列中间
            }
        } else {
            if (currentY == 0) {//点到了第一行
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 2) {
                        toggleA[i] = 0;
                    }
                }
            } else if (currentY == 4) {//点到了最后一行
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 3) {
                        toggleA[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1) {
                        toggleA[i] = 0;
                    }
                }
            }
        }
        // Pointer input is read only while the focused item has id 344.
        if ((GameCanvas.focus != null) && (GameCanvas.focus.id == 344)) {
            if ((GameCanvas.dragging) && (dragState == -1)) {
                int ptrX = GameCanvas.pressStartX;
                int ptrY = GameCanvas.pressStartY;
                // Integer division truncates toward zero, so points just left of or above an
                // origin also give 0, and the ptrX and ptrY comparisons below exclude them. With
                // stepSizeA 30, ptrX = panelAY + 45 gives column 1 and misses the button column.
                int colOuter = ((ptrX - panelAY) / stepSizeA);
                int rowOuter = ((ptrY - panelBaseY) / stepSizeB);
                int colInner = ((ptrX - panelAX) / stepSizeA);
                int rowInner = ((ptrY - panelBaseY) / stepSizeB);
                // Rows 0 to 3 of the button column pick a direction, and deltaAX and deltaAY give
                // the step; the step is applied only when toggleA says it stays on the board.
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelAY) && (ptrY > panelBaseY) && (toggleA[rowOuter] == 0)) {
                    currentX += deltaAX[rowOuter];
                    currentY += deltaAY[rowOuter];
                    lastDir = rowOuter;
                    dragState = 1;
                }
                // The mark button is the single cell at column 0, row 0 from panelAX.
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelAX) && (ptrY > panelBaseY) && (moveCount4 >= 0)) {
    				// Only (2, 2) passes both tests, so the centre cell can never be marked;
    				// returning here also skips setting dirty.
    				if(currentX + currentY == 4 && currentX == currentY) return;
                    // Marking decrements moveCount4 and then records the cell at the new index, so
                    // entries fill downward. Unmarking clears the entry at the current index
                    // before giving the count back.
                    if (cellStates[currentX + currentY * 5] == 0) {
                        cellStates[currentX + currentY * 5] = 1;
                        moveCount4--;
                        pathX[moveCount4] = currentX;
                        colVals[moveCount4] = currentY;
                    } else {
                        cellStates[currentX + currentY * 5] = 0;
                        pathX[moveCount4] = 0;
                        colVals[moveCount4] = 0;
                        moveCount4++;
                    }
                    dragState = 1;
                }
            } else if (GameCanvas.actionPressed && (dragState != -1)) {
                int ptrX = GameCanvas.pressStartX;
                int ptrY = GameCanvas.pressStartY;
                int colOuter = ((ptrX - panelAY) / stepSizeA);
                int rowOuter = ((ptrY - panelBaseY) / stepSizeB);
                int colInner = ((ptrX - panelAX) / stepSizeA);
                int rowInner = ((ptrY - panelBaseY) / stepSizeB);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelAY) && (ptrY > panelBaseY)) {
                    dragState = -1;
                }
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelAX) && (ptrY > panelBaseY)) {
                    dragState = -1;
                }
            }
        }
        // dirty stays raised for as long as the latch is set.
        if (dragState != -1) {
            dirty = true;
        }
    }

        private static void drawGridA() {
        // Each cell is a filled circle at gridOrigin + cellStep2 * (column, row), coloured black
        // for 0, then cyan, blue and red for 1 to 3; for example, i = 7 lands at column 2, row 1.
        for (int i = 0; i < 25; i++) {
            if (cellStates[i] == 0) {
                GameCanvas.setColor(0);
            } else {
                switch (cellStates[i]) {
                    case 1:
                        GameCanvas.setColor(0xffff);
                        break;
                    case 2:
                        GameCanvas.setColor(0x55FF);
                        break;
                    case 3:
                        GameCanvas.setColor(0xff1100);
                        break;
                }
            }
            GameCanvas.fillArc(gridOriginX + cellStep2 * (i % 5), gridOriginY + cellStep2 * (i / 5), cellRadius, cellRadius, 0, 360);
        }
        // The current position is drawn over its cell in yellow, but only while it is inside the
        // 5x5 range.
        if (currentX >= 0 && currentX < 5 && currentY >= 0 && currentY < 5) {
            GameCanvas.setColor(0xffff00);
            GameCanvas.fillArc(gridOriginX + cellStep2 * currentX, gridOriginY + cellStep2 * currentY, cellRadius, cellRadius, 0, 360);
        }
        
        // Draws the red mark button at panelAX and four direction buttons stacked 30 pixels apart
        // at x 140, each labelled with its index. A direction button is red when usable and black
        // when blocked, and the Times text shows moveCount4.
        for (int i = 0; i < 4; i++) {
          if(i == 0) {
            GameCanvas.setColor(0xf00000);
            GameCanvas.fillArc(panelAX, 160, 30, 30, 0, 360);
          }
          GameCanvas.setColor(0);
          GameCanvas.drawString("Times: " + moveCount4, 90, 210, 20);
          if (toggleA[i] == 0) {
            GameCanvas.setColor(0xf00000);
          } 
          else {
            GameCanvas.setColor(0);
          }
          GameCanvas.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
          GameCanvas.setColor(0xffffff);
          GameCanvas.drawString(i+ "", 150, 170 + i * 30, 20);
   
        }
    }

        private static void updateToggleB() {
        // Same edge rules and latch as updateToggles, but for the 4x4 grid, whose far edge is 3.
        // Cells are indexed currentBX + currentBY * 4 through the shift; for example, (3, 1) is
        // cell 7. Unlike grid A, no cell is excluded from marking.
        if (currentBX == 0) {
            if (currentBY == 0) {
                toggleB[0] = 1;
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0 && i != 2) {
                        toggleB[i] = 0;
                    }
                }//点到了左上角
            } else if (currentBY == 3) {
                toggleB[0] = 1;
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0 && i != 3) {
                        toggleB[i] = 0;
                    }
                }//点到了左下角
            } else {
                toggleB[0] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0) {
                        toggleB[i] = 0;
                    }
                }//点到了第一列的中间
            }
        } else if (currentBX == 3) {
            if (currentBY == 0) {
                toggleB[1] = 1;
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1 && i != 2) {
                        toggleB[i] = 0;
                    }
                }//点到了右上角
            } else if (currentBY == 3) {
                toggleB[1] = 1;
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1 && i != 3) {
                        toggleB[i] = 0;
                    }
                }//点到了右下角
            } else {
                toggleB[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1) {
                        toggleB[i] = 0;
                    }
                }//点到了最后一列中间
            }
        } else {
            if (currentBY == 0) {
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 2) {
                        toggleB[i] = 0;
                    }
                }
            } else if (currentBY == 3) {
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 3) {
                        toggleB[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1) {
                        toggleB[i] = 0;
                    }
                }
            }
        }
        if ((GameCanvas.focus != null) && (GameCanvas.focus.id == 344)) {
            if ((GameCanvas.dragging) && (dragStateB == -1)) {
                int ptrX = GameCanvas.pressStartX;
                int ptrY = GameCanvas.pressStartY;
                // The button column x comes from panelBY and the mark cell x from panelBX,
                // mirroring grid A.
                int colOuter = ((ptrX - panelBY) / stepSizeBX);
                int rowOuter = ((ptrY - panelBBaseY) / stepSizeBY);
                int colInner = ((ptrX - panelBX) / stepSizeBX);
                int rowInner = ((ptrY - panelBBaseY) / stepSizeBY);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelBY) && (ptrY > panelBBaseY) && (toggleB[rowOuter] == 0)) {
                    currentBX += deltaBX[rowOuter];
                    currentBY += deltaBY[rowOuter];
                    lastDir = rowOuter;
                    dragStateB = 1;
                }
                // Same downward fill as grid A, with moveCountB serving as both the count and the
                // index into pathBX and colSums.
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelBX) && (ptrY > panelBBaseY) && (moveCountB >= 0)) {
                    if (cellStatesB[currentBX + (currentBY << 2)] == 0) {
                        cellStatesB[currentBX + (currentBY << 2)] = 1;
                        moveCountB--;
                        pathBX[moveCountB] = currentBX;
                        colSums[moveCountB] = currentBY;
                    } else {
                        cellStatesB[currentBX + (currentBY << 2)] = 0;
                        pathBX[moveCountB] = 0;
                        colSums[moveCountB] = 0;
                        moveCountB++;
                    }
                    dragStateB = 1;
                }
            } else if (GameCanvas.actionPressed && (dragStateB != -1)) {
                int ptrX = GameCanvas.pressStartX;
                int ptrY = GameCanvas.pressStartY;
                int colOuter = ((ptrX - panelBY) / stepSizeBX);
                int rowOuter = ((ptrY - panelBBaseY) / stepSizeBY);
                int colInner = ((ptrX - panelBX) / stepSizeBX);
                int rowInner = ((ptrY - panelBBaseY) / stepSizeBY);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelBY) && (ptrY > panelBBaseY)) {
                    dragStateB = -1;
                }
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelBX) && (ptrY > panelBBaseY)) {
                    dragStateB = -1;
                }
            }
        }
        if (dragStateB != -1) {
            dirty = true;
        }
    }

        private static void drawGridB() {
        // Uses the same colours as grid A written in decimal, placed at gridOriginB + cellStepB *
        // (i % 4, i / 4); for example, i = 6 is column 2, row 1.
        for (int i = 0; i < 16; i++) {
            if (cellStatesB[i] == 0) {
                GameCanvas.setColor(0);
            } else {
                switch (cellStatesB[i]) {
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
            GameCanvas.fillArc(gridOriginBX + cellStepB * (i % 4), gridOriginBY + cellStepB * (i / 4), cellRadiusB, cellRadiusB, 0, 360);
        }
        if (currentBX >= 0 && currentBX < 4 && currentBY >= 0 && currentBY < 4) {
            GameCanvas.setColor(16776960);
            GameCanvas.fillArc(gridOriginBX + cellStepB * currentBX, gridOriginBY + cellStepB * currentBY, cellRadiusB, cellRadiusB, 0, 360);
        }
        // Button layout and Times text match grid A but read toggleB and moveCountB.
        for (int i = 0; i < 4; i++) {
          if(i == 0) {
            GameCanvas.setColor(0xf00000);
            GameCanvas.fillArc(panelBX, 160, 30, 30, 0, 360);
          }
          GameCanvas.setColor(0);
          GameCanvas.drawString("Times: " + moveCountB, 90, 210, 20);
          if (toggleB[i] == 0) {
            GameCanvas.setColor(0xf00000);
          } 
          else {
            GameCanvas.setColor(0);
          }
          GameCanvas.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
          GameCanvas.setColor(0xffffff);
          GameCanvas.drawString(i+ "", 150, 170 + i * 30, 20);
        }
    }
  //reset
  private static void resetState() {
    // Empties the route by length only: roadPoint entries stay in place, but drawPath reads just
    // the first roadSize3; blinkTimer is not cleared.
    roadSize3=0;
    dirty=false;
    cursorRow3=0;
    cursorCol3=0;
    flashError=false;
  }

        private static void updateCursor() {
        // Per call, moves and clamps the node cursor; on key 11 or 5 it snaps to a node and edits
        // the route, then recounts the turns left and handles quitting and the error blink.
        int key3 = GameCanvas.findFirstKeyPressed();
        // Back and cancel move cursorCol3 (vertical), while select and confirm move cursorRow3
        // (horizontal).
        if (GameCanvas.wasBackPressed()) {
            cursorCol3--;
        }
        if (GameCanvas.wasSelectPressed()) {
            cursorRow3--;
        }
        if (GameCanvas.wasConfirmPressed()) {
            cursorRow3++;
        }
        if (GameCanvas.wasCancelPressed()) {
            cursorCol3++;
        }
        // limit
        if (cursorCol3 < 0) {
            cursorCol3 = 0;
        }
        // Both indices are clamped to 0 through boardSize2 - 1, so the cursor stays on drawn
        // nodes.
        if (cursorCol3 > boardSize2 - 1) {
            cursorCol3 = boardSize2 - 1;
        }
        if (cursorRow3 < 0) {
            cursorRow3 = 0;
        }
        if (cursorRow3 > boardSize2 - 1) {
            cursorRow3 = boardSize2 - 1;
        }
        if (key3 == 11 || key3 == 5) {
            // Cursor nodes are offset by one cell from the board origin, matching drawCells;
            // cursorRow3 = 2 with boardCell 20 gives px = boardX + 60.
            int px = boardX + boardCell * (cursorRow3 + 1);//cell x pos
            int py = boardY + boardCell * (cursorCol3 + 1);

            int startX = px;
            // px and py are whole multiples of boardCell from the origin, so both offsets are 0
            // here and colIdx is cursorRow3 + 1, which is 3 in that example.
            int offX = (px - boardX) % boardCell;
            int offY = (py - boardY) % boardCell;
            int colIdx = (startX - boardX) / boardCell;
            int rowIdx = (py - boardY) / boardCell;

            // snap to the nearest grid point when close enough
            boolean valid3 = false;
            // A point counts only if it lies within 12 pixels of a grid line on both axes; when
            // both line tests on an axis hold, the second, farther line wins.
            if (!(offX > 12 && offX + 12 < boardCell) && !(offY > 12 && offY + 12 < boardCell)) {
                valid3 = true;
                if (offX <= 12) {
                    snapX = boardX + boardCell * colIdx;
                }
                if (offX + 12 >= boardCell) {
                    snapX = boardX + boardCell * (colIdx + 1);
                }
                if (offY <= 12) {
                    snapY = boardY + boardCell * rowIdx;
                }
                if (offY + 12 >= boardCell) {
                    snapY = boardY + boardCell * (rowIdx + 1);
                }
            }
            
            if (valid3) {
                dirty = true;
                // The +1 and +2 match the cursor box in drawCells, drawn at (x - 6, y - 5) with
                // size 15, so route nodes fall at about its centre.
                int pointX = snapX + 1;
                int pointY = snapY + 2;

                int nx = pointX;
                int ny = pointY;

                // node count not reach the limit
                addNode:
                if (roadSize3 < rowNumMax - 1) {
                    if (roadSize3 == 0) {
                        roadPoint[0][0] = nx;
                        roadPoint[0][1] = ny;
                        roadSize3++;
                    } else if (roadSize3 > 0) {
                        // Pressing on the last node again changes nothing.
                        if (roadPoint[roadSize3 - 1][0] != nx || roadPoint[roadSize3 - 1][1] != ny) {
                            if (roadSize3 >= 2) {
                                // Moving back onto the second-to-last node undoes the last step:
                                // the last node is set to -1 and dropped.
                                if (roadPoint[roadSize3 - 2][0] == nx && roadPoint[roadSize3 - 2][1] == ny) {
                                    roadPoint[roadSize3 - 1][0] = -1;
                                    roadPoint[roadSize3 - 1][1] = -1;
                                    roadSize3--; // remove last node
                                    break addNode;                                
                                }
                                // If the new point lies on the line through the last two nodes,
                                // the last node is moved instead of adding one, so a straight run
                                // stays one segment. For example, nodes (10,10), (30,10) and a
                                // press at (50,10) leave (10,10), (50,10).
                                boolean canMove3 = isCollinear(nx, ny, roadPoint[roadSize3 - 2][0], roadPoint[roadSize3 - 2][1], roadPoint[roadSize3 - 1][0], roadPoint[roadSize3 - 1][1]);
                                if (canMove3) {
                                    roadPoint[roadSize3 - 1][0] = nx;
                                    roadPoint[roadSize3 - 1][1] = ny;
                                    break addNode;
                                }
                            }

                            // Any other point starts a new segment and is accepted only while
                            // pageTarget, as left by the previous call, is above 0; otherwise it
                            // is refused and flagged when key 11 or 5 is pressed.
                            if (pageTarget <= 0) {
                                int checkkey = GameCanvas.findFirstKeyPressed();
                                if (checkkey == 11 || checkkey == 5) {
                                    flashError = true;
                                }
                              
                            } else {
                                roadPoint[roadSize3][0] = nx;
                                roadPoint[roadSize3][1] = ny;
                                roadSize3++;
                            }
                        }
                    } else {
                   
                        roadSize3++;
                    }
                }

                // Once the route has at least two nodes, every snapped press calls switchState(1,
                // 61, false).
                if (roadSize3 > 1) {
                    GameCanvas.switchState(1, 61, false);
                }
            }
        }
        
        // Turns left equal turnLimit - 1 minus each interior node where the path is not straight;
        // turnLimit 3 with two bends gives 0, so the next bend is refused.
        pageTarget = turnLimit-1;
        // each bend along the path uses up one of the remaining turns
        if (roadSize3 >= 3) {
               for (int i = 1; i < roadSize3 - 1; i++) {
               boolean canMove3 = isCollinear(roadPoint[i][0], roadPoint[i][1], roadPoint[i-1][0],
                                            roadPoint[i-1][1], roadPoint[i+1][0], roadPoint[i+1][1]);
                    if ( canMove3 == false) {
                        pageTarget--;
                        
                    }
                }
            }
            
            
      //  quit 
      if (key3 == 17 || (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 304)) { 
         // Key 17, or an action while the item with id 304 has focus, clears the route, drops the
         // focus and calls switchState(1, 64, false).
         resetState();
          active = false;
         dialog2 = null;
        GameCanvas.focus = null;
        GameCanvas.switchState(1, 64, false);
        }
     if (flashError == true) {
        // The error flag lasts 21 calls of this method, then blinkTimer restarts from 0.
        blinkTimer++;
            if (blinkTimer > 20) {
               blinkTimer = 0;
               flashError = false;
            }
        }

    }

        private static void drawCells() {
        // Outer-ring nodes use frame 1 and inner nodes frame 0; the loop index i is horizontal, so
        // the red 15 pixel box marks the node where i equals cursorRow3.
        for (int i = 0; i < boardSize2; i++) {
            for (int j1 = 0; j1 < boardSize2; j1++) {
                if (!(i > 0 && i < boardSize2 - 1 && j1 > 0 && j1 < boardSize2 - 1)) {
                    GameCanvas.sprites[103].drawFrame(GameCanvas.graphics, 1, boardX + boardCell * (i + 1), boardY + boardCell * (j1 + 1), 0);
                } else {
                    GameCanvas.sprites[103].drawFrame(GameCanvas.graphics, 0, boardX + boardCell * (i + 1), boardY + boardCell * (j1 + 1), 0);
                }
                if (i == cursorRow3 && j1 == cursorCol3) {
                   GameCanvas.graphics.setColor(0xFF0000);
                  GameCanvas.graphics.drawRect(boardX + boardCell * (i + 1) - 7 + 1, boardY + boardCell * (j1 + 1) - 7 + 2, 15, 15);
                }
            }
        }
    }

        private static void drawPath() {
        // At least two nodes are needed to draw anything, because the loop runs to roadSize3 - 1.
        if (roadSize3 < 1) {
            return;
        }
        // Connect each points on the screen.
        for (int i = 0; i < roadSize3 - 1; i++) {
           // Each segment is drawn in red five times, shifted one pixel left, up, down and right,
           // giving a stroke about three pixels wide.
           GameCanvas.setColor(0xFF0000);
           GameCanvas.drawLine(roadPoint[i][0] - 1, roadPoint[i][1], roadPoint[i + 1][0] - 1, roadPoint[i + 1][1]); // left 
           GameCanvas.drawLine(roadPoint[i][0], roadPoint[i][1] - 1, roadPoint[i + 1][0], roadPoint[i + 1][1] - 1); // up
           GameCanvas.drawLine(roadPoint[i][0], roadPoint[i][1], roadPoint[i + 1][0], roadPoint[i + 1][1]); // middle
           GameCanvas.drawLine(roadPoint[i][0], roadPoint[i][1] + 1, roadPoint[i + 1][0], roadPoint[i + 1][1] + 1); // down
           GameCanvas.drawLine(roadPoint[i][0] + 1, roadPoint[i][1], roadPoint[i + 1][0] + 1, roadPoint[i + 1][1]); // right
       }
    }

  /**
   * Returns true when the cross product of (p - n) and (l - n) is zero, which happens for points
   * on one line and whenever two of them are equal. For example, n (0,0), p (2,0), l (5,0) gives
   * 2*0 - 5*0 = 0, true, while l (2,3) gives 2*3 - 2*0 = 6, false.
   */
  private static boolean isCollinear(int nx, int ny, int px, int py, int lx, int ly) {
    int vectorX_p = px - nx;
    int vectorY_p = py - ny;
    int vectorX_l = lx - nx;  
    int vectorY_l = ly - ny;  
    //cross product
    int cross = vectorX_p * vectorY_l - vectorX_l * vectorY_p;
    //check if is one line
    if (cross == 0) {
        return true;
    }
    return false;
 }

/**
 * Clears the selection and per-level counters and restores fixed defaults: flagAF 100 and anchor
 * (88, 110).
 */
private static void resetBoard() {
    // Must run before pointCount is zeroed below, since it clears exactly the pointCount entries
    // in use.
    for (int i = 0; i < pointCount; i++) {
        selectedCells[i][0] = -1;
        selectedCells[i][1] = -1;
    }
    if (hitCounts != null) {
        // Clears as many entries as the current level's row of levelCells has, and is skipped
        // while hitCounts is null.
        for (int i = 0; i < levelCells[levelIndex3].length; i++) {
            hitCounts[i] = 0;
        }
    }
   
    isLost = false;
    drawingLine = false;
    
    flagAF = 100;
    pointCount = 0;
    hintLevel = 0;
    dirty = false;

    anchorX = 88;
    anchorY = 110;
}
}
