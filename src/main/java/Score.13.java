/*
 * Runs the per-frame input and drawing for several small puzzles that share one set of static
 * fields: a sliding-piece line matched against a target pattern, a three-column stacking puzzle
 * built on linked pieces, a grid whose lines are inverted, and two boards where two picked cells
 * swap values. Each puzzle has an update method that reads Game.findFirstKeyPressed and the
 * directional checks once per frame, and a draw step that paints from the same fields; most also
 * have a reset method that restores the starting layout. Key 11 or 5 acts. Key 17, or a focused
 * element with event code 304, resets the puzzle and calls Game.switchState(1, 64, false). A
 * solved puzzle sets state to 8 and raises Game.exitRequested. The pieces array is reused by every
 * puzzle, so only one puzzle's layout is valid at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Score implements FrameSink {

    /**
     * Set to 8 when the sliding or stacking puzzle is solved.
     */
    private static int state;

    public static int level;
    private static boolean finished;
    /**
     * Slot-indexed pieces shared by all puzzles: the sliding slots, the stacking pieces (indexed
     * by serial), and the sprites that replay a toggled grid line.
     */
    private static Sprite[] pieces;
    private static Animation panel;
    private static Animation dialog2;
    private static boolean gameOver2;
    private static boolean hasEvent;

    private static boolean dirtyFlag = false;   // set once the move limit is reached
    private static Image background;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;
    /**
     * Also the stacking move counter; resetTiles zeroes it and drawTiles prints it.
     */
    private static int bannerShown;    // moves made in the current puzzle
    /**
     * Cleared by every reset and by a sliding pick; set by any action press in the grid, swap and
     * pairs puzzles.
     */
    private static boolean dirty;
    private static int score;
    private static int digitLimit;

    private static int digitCount;

    private static int flagV2;
    private static boolean flagA;
    private static boolean bonusActive2;

    private static int animStep;

    private static int gridTop;
    private static int gridWidth;
    private static int gridHeight;

    private static int digitValue;
    private static int gridCellY;
    private static int cellCount2;
    private static int cellLimit;

    private static int activeIndex;
    private static boolean boardChanged;

    /**
     * Frames counted while the last stacking column holds every piece; the win fires once it
     * passes 15.
     */
    private static int idleCounter;
    private static int pickedIndex;   // index of the piece being moved, or -1
    /**
     * Type of the sliding piece in flight; its own slot reads 0 while it moves.
     */
    private static int selectedState;
    private static int anchorTile;   // index of the empty slot
    private static int cursorTile;   // slot under the cursor

    /**
     * Row of FrameSink.targetPatterns that the sliding puzzle must match.
     */
    private static int levelIndex2;

    /**
     * Number of slots in the sliding puzzle; the cursor and the loops run from 0 to cellCount3 -
     * 1.
     */
    private static int cellCount3;
    private static int slideX;   // current pixel x of the moving piece
    private static int pickCount2;     // signed pixels-per-frame step towards the empty slot
    private static int slideY;   // fixed pixel y of the moving piece
    /**
     * Number of stacking pieces; the puzzle is solved when all of them sit in the last column.
     */
    private static int expectedChainLength;

    private static int[] chainLinks;   // top piece of each of the three columns, then their bottom pieces

    private static int activeSlot;  // piece currently lifted, -1 when none
    private static boolean pickActive;
    private static int cursorColumn;  // column under the cursor
    private static int pickColumn;  // column the current piece was picked up from

    private static int boardKind;
    private static int boardSize;      // side length of the selected board
    private static int gridCursor;     // below the board size one line direction, from there the other
    private static int gridMoves;      // number of grid toggles performed
    private static int gridRow;    // row currently being animated (-1 = none)
    private static int gridColumn;    // column currently being animated (-1 = none)

    private static boolean gridSolved;   // set after too many moves; input stops

    /**
     * Indexed [x][y] with values 0 or 1; drawGrid2 draws entry [col][row] at 63 + col * 15, 104 +
     * row * 15.
     */
    private static int[][] boardGrid;

    private static int matchStage;
    private static int gridSize; // side length of matching grid
    /**
     * Pixel origin of the swap board; cell c is drawn at gridX + (c % gridSize) * 17, gridY + (c /
     * gridSize) * 17.
     */
    private static int gridX;
    private static int gridY;
    /**
     * First and second picked cells of the swap board, -1 when not yet picked; once both are set
     * the swap animation starts.
     */
    private static int matchFirst;
    private static int matchSecond;

    /**
     * Cell index under the swap-board cursor, row-major, from 0 to gridSize * gridSize - 1.
     */
    private static int matchCursor;

    /**
     * Plays the swap animation over the first picked cell; updateMatch waits for it to finish
     * before it exchanges the values.
     */
    private static Animation firstSprite;

    private static Animation secondSprite;

    /**
     * Indexed [col][row], the same order as boardGrid.
     */
    private static int[][] magicGrid;
    /**
     * First and second picks on the 5x5 pairs board, -1 when empty.
     */
    private static int correctCell;
    private static int pairCol;
    /**
     * Cursor on the 5x5 pairs board, row-major, from 0 to 24.
     */
    private static int cursorCell2;
    /**
     * 5x5 values read as [c % 5][c / 5]; two of them are exchanged when a pairs swap animation
     * ends.
     */
    private static int[][] cellOffsets;
    private static Animation pairSprite1;
    private static Animation bottomSprite;

    /**
     * Handles one frame of the sliding puzzle. It moves the cursor and starts a move when a piece
     * within two slots of the empty one is picked. It then advances the slide until its animation
     * ends, runs the idle and shake animations, and compares the board with the target pattern.
     */
    private static void updateTilePick() {

        int key = Game.findFirstKeyPressed();

        // cursor wrap
        if (Game.wasSelectPressed()) {
            // Stepping left wraps around: with 5 slots, cursor 0 becomes (0 - 1 + 5) % 5 = 4;
            // adding cellCount3 keeps the operand of % non-negative.
            cursorTile = (cursorTile - 1 + cellCount3) % cellCount3;
        }
        if (Game.wasConfirmPressed()) {
            cursorTile = (cursorTile + 1) % cellCount3;
        }
        // pick up / drop
        if (((key == 11 || key == 5) && pickedIndex == -1)
                || (Game.focus != null && Game.focus.eventCode == 345)) {
            dirty = false;
            // Once 99 moves have been counted, further picks are refused and dirtyFlag is raised
            // instead.
            if (bannerShown >= 99) {
                // move limit reached
                dirtyFlag = true;
                Game.focus = null;
                return;
            }
            pickedIndex = cursorTile;
            // only a piece within two slots of the empty one can move
            if (Game.absValue(anchorTile - pickedIndex) > 2 || pickedIndex == anchorTile) {
                // A rejected pick plays the shake animation (state 1) and clears the pick; the
                // slot loop below returns the piece to state 0 when that animation finishes.
                pieces[pickedIndex].state = 1;
                pickedIndex = -1;
                return;
            }
            slideX = pieces[pickedIndex].posX;
            slideY = pieces[pickedIndex].posY;
            // The step is an eighth of the horizontal gap, truncated toward zero. With the empty
            // slot at x 100 and the piece at 60, the piece moves 5 px per frame rightwards in
            // state 2; with the empty slot at 20 it gets -5 and state 3. A gap under 8 px yields 0
            // and leaves the state unchanged.
            pickCount2 = (pieces[anchorTile].posX - slideX) / 8;
            if (pickCount2 < 0) {
                pieces[pickedIndex].state = 3;
            } else if (pickCount2 > 0) {
                pieces[pickedIndex].state = 2;
            }
            selectedState = pieces[pickedIndex].type;
            // The slot is emptied so the slot loop and the win check ignore it, while drawTiles
            // paints selectedState at the moving position.
            pieces[pickedIndex].type = 0;
            bannerShown++;
            boardChanged = true;
            if (pickedIndex != -1) {
                Game.switchState(1, 68, false);
            }
        }
        // exit
        if (key == 17 || (Game.actionPressed && Game.focus != null
                && Game.focus.eventCode == 304)) {
            initRow();
            hasEvent = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }
        // slide the picked piece towards the empty slot
        if (pickedIndex != -1) {
            switch (pieces[pickedIndex].state) {
                case 2:
                case 3: {
                    // The sprite follows slideX while its animation plays; arrival is signalled by
                    // the animation finishing, not by reaching the target x.
                    slideX += pickCount2;
                    pieces[pickedIndex].sprite.setAnimation(
                            pieces[pickedIndex].state == 3 ? 3 : 2, 1);
                    pieces[pickedIndex].sprite.setPosition(slideX, slideY);
                    pieces[pickedIndex].sprite.update(66);
                    if (pieces[pickedIndex].sprite.isFinished()) {
                        // The carried type lands in the old empty slot, and the vacated slot
                        // becomes the new empty slot.
                        pieces[anchorTile].type = selectedState;
                        pieces[pickedIndex].type = 0;
                        pieces[anchorTile].state = 0;
                        anchorTile = pickedIndex;
                        pickedIndex = -1;
                        pickCount2 = 0;
                    }
                    break;
                }
            }
        }
        // idle and rejected-move animations for every slot
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].state == 0) {
                pieces[slot].sprite.setAnimation(0, 1);
                pieces[slot].sprite.setPosition(pieces[slot].posX, pieces[slot].posY);
                pieces[slot].sprite.update(66);
            } else if (pieces[slot].state == 1) {
                pieces[slot].sprite.setAnimation(1, 1);
                pieces[slot].sprite.setPosition(pieces[slot].posX, pieces[slot].posY);
                pieces[slot].sprite.update(66);
                // State 1 is a one-shot shake; once it ends the slot falls back to idle.
                if (pieces[slot].sprite.isFinished()) {
                    pieces[slot].state = 0;
                }
            }
        }
        // win check: every slot matches the target pattern
        boolean allMatched = true;
        // Stops at the first mismatch; a slot holding 0 matches only a target of 0, so a move
        // still in flight cannot count as solved.
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].type != FrameSink.targetPatterns[levelIndex2][slot]) {
                allMatched = false;
                break;
            }
        }
        if (allMatched) {
            // Win path shared with the stacking puzzle: it sets state 8 and the finished flags,
            // clears the bonus flags and focus, and raises Game.exitRequested.
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.focus = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Paints the sliding puzzle in layers: the target pattern 6 px below each slot, then the
     * player's pieces with the cursor marker, then the carried piece at its sliding position, and
     * last the move counter. Types 1 to 6 map to frames 0 to 5, and type 0 draws nothing in the
     * player layer.
     */
    private static void drawTiles() {
        for (int slot = 0; slot < cellCount3; slot++) {
            // target diagram
            if (FrameSink.targetPatterns[levelIndex2][slot] == 0) {
                // Empty target slots use draw id 30 with frame 0; filled ones use id 29 with frame
                // type - 1.
                pieces[slot].sprite.frameSet.setFrame(0);
                pieces[slot].sprite.frameSet.draw(Game.graphics, 30,
                        pieces[slot].posX, pieces[slot].posY + 6, 0);
            } else {
                if (FrameSink.targetPatterns[levelIndex2][slot] == 1) {
                    pieces[slot].sprite.frameSet.setFrame(0);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 2) {
                    pieces[slot].sprite.frameSet.setFrame(1);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 3) {
                    pieces[slot].sprite.frameSet.setFrame(2);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 4) {
                    pieces[slot].sprite.frameSet.setFrame(3);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 5) {
                    pieces[slot].sprite.frameSet.setFrame(4);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 6) {
                    pieces[slot].sprite.frameSet.setFrame(5);
                }
                pieces[slot].sprite.frameSet.draw(Game.graphics, 29,
                        pieces[slot].posX, pieces[slot].posY + 6, 0);
            }
        }
        // player's slots
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].type == 1) {
                pieces[slot].sprite.frameSet.setFrame(0);
            } else if (pieces[slot].type == 2) {
                pieces[slot].sprite.frameSet.setFrame(1);
            } else if (pieces[slot].type == 3) {
                pieces[slot].sprite.frameSet.setFrame(2);
            } else if (pieces[slot].type == 4) {
                pieces[slot].sprite.frameSet.setFrame(3);
            } else if (pieces[slot].type == 5) {
                pieces[slot].sprite.frameSet.setFrame(4);
            } else if (pieces[slot].type == 6) {
                pieces[slot].sprite.frameSet.setFrame(5);
            }
            if (pieces[slot].type != 0) {
                pieces[slot].sprite.paint();
            }
            // blinking marker under the cursor
            if (slot == cursorTile) {
                // The marker bobs between offsets 25 and 23 as bit 512 of the millisecond clock
                // flips, every 512 ms. It sits 6 px higher while key 11 or 5 is reported.
                if (Game.findFirstKeyPressed() == 11
                        || Game.findFirstKeyPressed() == 5) {
                    Game.sprites[31].draw(Game.graphics, 21,
                            pieces[slot].posX, pieces[slot].posY
                            + ((System.currentTimeMillis() & 512) != 0 ? 25 : 23) - 6, 0);
                } else {
                    Game.sprites[31].draw(Game.graphics, 21,
                            pieces[slot].posX, pieces[slot].posY
                            + ((System.currentTimeMillis() & 512) != 0 ? 25 : 23), 0);
                }
            }
        }
        // the piece being carried
        if (pickedIndex != -1) {
            // The frame comes from selectedState because the slot's own type is 0 during the move;
            // the sprite position was set by updateTilePick.
            if (selectedState == 1) {
                pieces[pickedIndex].sprite.frameSet.setFrame(0);
            } else if (selectedState == 2) {
                pieces[pickedIndex].sprite.frameSet.setFrame(1);
            } else if (selectedState == 3) {
                pieces[pickedIndex].sprite.frameSet.setFrame(2);
            } else if (selectedState == 4) {
                pieces[pickedIndex].sprite.frameSet.setFrame(3);
            } else if (selectedState == 5) {
                pieces[pickedIndex].sprite.frameSet.setFrame(4);
            } else if (selectedState == 6) {
                pieces[pickedIndex].sprite.frameSet.setFrame(5);
            }
            pieces[pickedIndex].sprite.paint();
        }
        // counter
        drawDigits(bannerShown, 140, 106, 36);
    }


    /**
     * Puts every stacking piece in column 0 and links the pieces: nextEntity points to the next
     * piece up (the lower index), and prevEntity points to the one below (the higher index). Slot
     * 0 is the top and slot expectedChainLength - 1 is the bottom. chainLinks therefore starts
     * with top 0 and bottom n - 1 for column 0, and the other columns empty (-1).
     */
    private static void resetTiles() {
        for (int slot = 0; slot < expectedChainLength; slot++) {
            pieces[slot].posX = 40;
            pieces[slot].posY = 148 - slot * 22;
            // type is the height level counted from the bottom: with 4 pieces, slot 0 gets 3 and
            // slot 3 gets 0.
            pieces[slot].type = expectedChainLength - 1 - slot;
        }
        for (int slot = 0; slot < expectedChainLength; slot++) {
            if (slot == 0) {
                pieces[slot].nextEntity = null;
            } else {
                pieces[slot].nextEntity = pieces[slot - 1];
                pieces[slot - 1].prevEntity = pieces[slot];
            }
            if (slot == expectedChainLength - 1) {
                pieces[slot].prevEntity = null;
            } else {
                pieces[slot].prevEntity = pieces[slot + 1];
                pieces[slot + 1].nextEntity = pieces[slot];
            }
        }
        chainLinks = new int[6];
        chainLinks[0] = 0;
        chainLinks[1] = -1;
        chainLinks[2] = -1;
        chainLinks[3] = expectedChainLength - 1;
        chainLinks[4] = -1;
        chainLinks[5] = -1;
        dirty = false;
        activeSlot = -1;
        cursorColumn = 0;
        pickColumn = -1;
        pickActive = false;
        bannerShown = 0;
    }


    /**
     * Handles one frame of the stacking puzzle. The cursor walks the three columns, and a press
     * either lifts the top piece of the column under it or drops the lifted piece. The last column
     * is then checked for a full stack. A lifted piece belongs to no column; activeSlot tracks it
     * and only its position is kept.
     */
    private static void updateStacking() {
        int key = Game.findFirstKeyPressed();
        // cursor wrap
        if (Game.wasConfirmPressed()) {
            // A right step wraps 2 to 0; the left step below wraps 0 to 2.
            if (++cursorColumn > 2) {
                cursorColumn = 0;
            }
        }
        if (Game.wasSelectPressed()) {
            if (--cursorColumn < 0) {
                cursorColumn = 2;
            }
        }
        // pick up / stack
        if (key == 11 || key == 5) {
            if (pickActive) {
                if (activeSlot != -1) {
                    if (chainLinks[cursorColumn] != -1) {
                        // only on a strictly larger piece
                        if (pieces[chainLinks[cursorColumn]].serial > pieces[activeSlot].serial) {
                            // Linking both ways and moving the top pointer keeps the column
                            // walkable from chainLinks[c + 3] upwards through nextEntity.
                            pieces[chainLinks[cursorColumn]].nextEntity = pieces[activeSlot];
                            pieces[activeSlot].type =
                                    pieces[chainLinks[cursorColumn]].type + 1;   // one level up
                            pieces[activeSlot].prevEntity = pieces[chainLinks[cursorColumn]];
                            pieces[activeSlot].nextEntity = null;
                            chainLinks[cursorColumn] = activeSlot;   // top grows
                            activeSlot = -1;
                            pickActive = false;
                            // Dropping a piece back on the column it came from does not count as a
                            // move.
                            if (cursorColumn != pickColumn) {
                                bannerShown++;
                            }
                        }
                    } else {
                        // An empty column takes the piece as both its top and its bottom, at level
                        // 0.
                        chainLinks[cursorColumn] = activeSlot;
                        chainLinks[cursorColumn + 3] = activeSlot;  // bottom is new too
                        pieces[activeSlot].type = 0;
                        activeSlot = -1;
                        pickActive = false;
                        if (cursorColumn != pickColumn) {
                            bannerShown++;
                        }
                    }
                    // Runs whenever a lifted piece was present, whether or not the drop was
                    // accepted; a rejected drop leaves the piece lifted.
                    Game.switchState(1, 62, false);
                }
            } else if (chainLinks[cursorColumn] != -1) {  // at least one candidate piece
                // top piece to pick, bottom piece of its column
                activeSlot = chainLinks[cursorColumn];
                int node = chainLinks[3 + cursorColumn];
                // Starts at the baseline 159 and subtracts the slotWidths of every piece from the
                // bottom up, the lifted one included: two pieces of heights a and b end at 159 - a
                // - b.
                int y = 159;
                if (pieces[activeSlot].prevEntity != null) {
                    // measure the column's height from its bottom piece upwards
                    while (node != -1) {
                        y -= FrameSink.slotWidths[pieces[node].serial];
                        if (pieces[node].nextEntity != null) {
                            node = pieces[node].nextEntity.serial;
                        } else {
                            node = -1;
                        }
                    }
                    // The piece below becomes the new top, and its upward link is cut.
                    chainLinks[cursorColumn] = pieces[activeSlot].prevEntity.serial;
                    pieces[chainLinks[cursorColumn]].nextEntity = null;
                } else { // the only piece in the column
                    chainLinks[cursorColumn] = -1;
                    chainLinks[cursorColumn + 3] = -1;
                    // Here node is the lifted piece itself, so y is the baseline minus its own
                    // width.
                    if (node != -1) {
                        y = 159 - FrameSink.slotWidths[pieces[node].serial];
                    }
                }
                pieces[activeSlot].prevEntity = null;
                pieces[activeSlot].nextEntity = null;
                // Column x is 40 + 45 * column, giving 40, 85 or 130; the piece hovers 10 px above
                // the measured top.
                pieces[activeSlot].posX = 40 + 40 * cursorColumn + 5 * cursorColumn;
                pieces[activeSlot].posY = y - 10;
                pickActive = true;
                pickColumn = cursorColumn;
                Game.switchState(1, 66, false);
            }
        }
        // exit/reset
        if (key == 17 || (Game.actionPressed && Game.focus != null
                && Game.focus.eventCode == 304)) {
            resetTiles();
            hasEvent = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }
        // count the pieces in the last column and detect the win
        int node = chainLinks[5];
        int nodeCount = 0;
        while (node != -1) {
            nodeCount++;
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
            } else {
                node = -1;
            }
        }
        // Fires once idleCounter passes 15, that is, on the 16th frame counted with the full
        // column.
        if (nodeCount == expectedChainLength) {
            if (++idleCounter > 15) {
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

    // Draws one column bottom-up at x, starting from the baseline at y = 159.
    private static void drawStack(int chain, int x, int y) {
        for (int node = chainLinks[chain], curY = 159; node != -1;) {
            pieces[node].sprite.frameSet.draw(Game.graphics, 0 + pieces[node].serial, x, curY, 0);
            // Each piece moves the y up by its frame height minus 1, so neighbouring pieces
            // overlap by one pixel. Starting from a bottom entry (chainLinks[3] to [5]) draws the
            // whole column, because nextEntity leads upwards.
            curY -= pieces[node].sprite.frameSet.getHeight(0 + pieces[node].serial) - 1;
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
            } else {
                node = -1;
            }
        }
    }

    /**
     * Copies FrameSink.boardTemplates[boardKind] into the top-left boardSize x boardSize cells of
     * boardGrid, then clears the cursor, the move count, the solved flag and the animated line.
     */
    private static void resetGrid() {
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                boardGrid[row][col] = FrameSink.boardTemplates[boardKind][row][col];
            }
        }
        dirty = false;
        gridCursor = 0;
        gridMoves = 0;
        gridSolved = false;
        gridRow = -1;
        gridColumn = -1;
    }

    /**
     * Handles one frame of the grid puzzle. A press inverts every cell of the line chosen by
     * gridCursor and replays the flip animation on the first boardSize pieces laid over that line.
     * Four keys move the cursor between the two directions. The animation runs until pieces[0]
     * finishes, which releases the line for normal drawing.
     */
    private static void updateGrid() {
        int key = Game.findFirstKeyPressed();
        // grid toggle
        if (!gridSolved) {
            if (key == 11 || key == 5
                    || (Game.actionPressed && Game.focus != null
                    && Game.focus.eventCode < 201)) {
                dirty = true;
                // a cursor below the board size picks a line in one direction,
                // otherwise a line in the other direction
                if (gridCursor < boardSize) {
                    gridRow = gridCursor;
                } else {
                    gridColumn = gridCursor - boardSize;
                }
                // invert every cell of the picked line
                if (gridRow != -1) {
                    // gridRow fixes the second index, so with boardGrid read as [x][y] this
                    // inverts one horizontal line. Piece i is placed over cell (i, gridRow):
                    // gridRow 2 puts the pieces at y 134.
                    for (int row = 0; row < boardSize; row++) {
                        if (boardGrid[row][gridRow] == 0) {
                            boardGrid[row][gridRow] = 1;
                        } else {
                            boardGrid[row][gridRow] = 0;
                        }
                        pieces[row].posX = 63 + row * 15;
                        pieces[row].posY = 104 + gridRow * 15;
                        pieces[row].sprite.setAnimation(0, 1);
                    }
                }
                // gridColumn fixes the first index and inverts one vertical line. Only the branch
                // just chosen is set this frame; the other index keeps its previous value, which
                // is -1 once the last flip animation has finished.
                if (gridColumn != -1) {
                    for (int row = 0; row < boardSize; row++) {
                        if (boardGrid[gridColumn][row] == 0) {
                            boardGrid[gridColumn][row] = 1;
                        } else {
                            boardGrid[gridColumn][row] = 0;
                        }
                        pieces[row].posX = 63 + gridColumn * 15;
                        pieces[row].posY = 104 + row * 15;
                        pieces[row].sprite.setAnimation(0, 1);
                    }
                }
                // The 99th toggle takes gridMoves from 98 to 99 and locks input.
                if (++gridMoves > 98) {
                    gridSolved = true;   // move limit passed
                }
                boardChanged = true;
                Game.focus = null;
            }
            // cursor moves
            if (Game.wasSelectPressed()) {
                // Values 4 to 7 select the other direction. Select and confirm jump into that
                // range or step within it with wrap: from 4, select gives 4 + (4 - 1 + 4) % 4 = 7,
                // and from 7, confirm gives 4 + 12 % 4 = 4.
                if (gridCursor < 4) {
                    gridCursor = 4;
                } else {
                    gridCursor = 4 + (gridCursor - 1 + 4) % 4;
                }
            }
            if (Game.wasConfirmPressed()) {
                if (gridCursor < 4) {
                    gridCursor = 4;
                } else {
                    gridCursor = 4 + (gridCursor + 1 + 4) % 4;
                }
            }
            // Back and cancel do the same for 0 to 3: from 0, back gives (0 - 1 + 4) % 4 = 3, and
            // any value of 4 or more jumps to 0.
            if (Game.wasBackPressed()) {
                if (gridCursor >= 4) {
                    gridCursor = 0;
                } else {
                    gridCursor = (gridCursor - 1 + 4) % 4;
                }
            }
            if (Game.wasCancelPressed()) {
                if (gridCursor >= 4) {
                    gridCursor = 0;
                } else {
                    gridCursor = (gridCursor + 1 + 4) % 4;
                }
            }
        }
        // exit/reset
        if (key == 17 || (Game.actionPressed && Game.focus != null
                && Game.focus.eventCode == 304)) {
            resetGrid();
            hasEvent = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }
        // animate the toggled row/column
        if (gridCursor != -1) {
            for (int row = 0; row < boardSize; row++) {
                pieces[row].sprite.setPosition(pieces[row].posX, pieces[row].posY);
                pieces[row].sprite.update(Game.dialogArg);
            }
            // All the pieces start together, so pieces[0] finishing stands for the whole line;
            // clearing both indices lets drawGrid2 draw those cells again.
            if (pieces[0].sprite.isFinished()) {
                gridRow = -1;
                gridColumn = -1;
            }
        }
    }

    /**
     * Paints the grid puzzle into backBuffer over the cached background image. It draws the cells
     * that are not on the animating line, the cursor and pointer highlights, the flip animation,
     * the move counter, and a message once the move limit is hit. Game.graphics is left pointing
     * at backBuffer when it returns.
     */
    private static void drawGrid2() {
        if (firstFrame) {
            firstFrame = false;
            // Runs on the first call only, before Game.graphics is repointed, so this board frame
            // goes to whatever target was current then. boardKind 0 uses frames from 33, other
            // kinds from 42.
            Game.sprites[94].draw(Game.graphics, (boardKind == 0 ? 33 : 42), 48, 90, 0);
        }
        Game.graphics = backBuffer;    // draw the cached image, then the cells, into the back buffer
        Game.graphics.drawImage(background, 0, 0, 0);
        // cells: hidden while their row/column is animating
        for (int slot = 0; slot < boardSize * boardSize; slot++) {
            int col = slot % boardSize;
            int row = slot / boardSize;
            if (row != gridRow && col != gridColumn) {
                // Frame 49 + value gives 49 for a 0 cell and 50 for a 1 cell, with cells 15 px
                // apart starting at 63, 104.
                Game.sprites[94].draw(Game.graphics,
                        49 + boardGrid[col][row],
                        63 + col * 15, 104 + row * 15, 0);
            }
        }
        // cursor highlight
        if (gridCursor != -1) {
            // The highlight frame is one past the board frame plus the cursor: boardKind 0 with
            // cursor 5 draws frame 39.
            Game.sprites[94].draw(Game.graphics,
                    (boardKind == 0 ? 34 : 43) + gridCursor, 48, 90, 0);
        }
        // pointer highlight before the move limit is reached
        if ((Game.isRunning || Game.dragging) && Game.focus != null
                && Game.focus.eventCode < 8 && !gridSolved) {
            // A pointer over an element with event code 0 to 7 shows the same highlight that the
            // matching cursor value would.
            Game.sprites[94].draw(Game.graphics,
                    (boardKind == 0 ? 34 : 43) + Game.focus.eventCode, 48, 90, 0);
        }
        // toggle animation on a row or column
        if (gridRow != -1 || gridColumn != -1) {
            for (int slot = 0; slot < boardSize; slot++) {
                pieces[slot].sprite.paint();
            }
        }
        drawDigits(gridMoves, 140, 106, 36);
        if (gridSolved) {
            // Text resource 202 is drawn once the move limit has locked the board.
            Game.sprites[122].draw(Game.graphics, Game.lookupString(202),
                    Game.sprites[122].measure(Game.lookupString(202), 166, 0),
                    88, 130, 0, 1000, 3);
        }
    }


    /**
     * Restores magicGrid from FrameSink.magicTemplates[matchStage] and clears both picks; the
     * cursor position is kept.
     */
    private static void resetMatch2() {
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                magicGrid[row][col] = FrameSink.magicTemplates[matchStage][row][col];
            }
        }
        dirty = false;
        matchFirst = -1;
        matchSecond = -1;
    }

    /**
     * Handles one frame of the swap board. The first press records a cell, and the second records
     * its partner and places the two swap sprites over them. The values are exchanged once
     * firstSprite's animation finishes. Presses while a swap is playing change nothing except
     * dirty and focus.
     */
    private static void updateMatch() {
        int key = Game.findFirstKeyPressed();
        if (key == 11 || key == 5) {
            dirty = true;
            if (matchFirst == -1) {
                matchFirst = matchCursor;
            } else if (matchSecond == -1 && matchFirst != -1) {
                matchSecond = matchCursor;
                firstSprite.setPosition(gridX + matchFirst % gridSize * 17,
                        gridY + matchFirst / gridSize * 17);
                secondSprite.setPosition(gridX + matchSecond % gridSize * 17,
                        gridY + matchSecond / gridSize * 17);
            }
            Game.focus = null;
        }
        // cursor moves
        if (Game.wasSelectPressed()) {
            // Left and right step through the row-major index without wrapping at row ends: with
            // gridSize 3, left from 3 lands on 2, the last cell of the row above.
            if (matchCursor - 1 >= 0) {  // left
                matchCursor--;
            }
        }
        if (Game.wasConfirmPressed()) {
            if (matchCursor + 1 < gridSize * gridSize) { // right
                matchCursor++;
            }
        }
        if (Game.wasBackPressed()) {
            if (matchCursor - gridSize >= 0) { // up
                matchCursor -= gridSize;
            }
        }
        if (Game.wasCancelPressed()) {
            if (matchCursor + gridSize < gridSize * gridSize) { // down
                matchCursor += gridSize;
            }
        }
        // exit/reset
        if (key == 17 || (Game.actionPressed && Game.focus != null
                && Game.focus.eventCode == 304)) {
            resetMatch2();
            hasEvent = false;
            dialog2 = null;
            Game.focus = null;
            Game.switchState(1, 64, false);
        }
        // animate the two swapping tiles
        if (matchSecond != -1) {
            firstSprite.update(Game.dialogArg);
            secondSprite.update(Game.dialogArg);
            if (firstSprite.isFinished()) {
                // Picking the same cell twice plays the animation without changing the grid.
                if (matchFirst != matchSecond) {
                    // Values are addressed as [c % gridSize][c / gridSize], the same [col][row]
                    // order that drawMatch uses.
                    int swap = magicGrid[matchFirst % gridSize][matchFirst / gridSize];
                    magicGrid[matchFirst % gridSize][matchFirst / gridSize] =
                            magicGrid[matchSecond % gridSize][matchSecond / gridSize];
                    magicGrid[matchSecond % gridSize][matchSecond / gridSize] = swap;
                }
                // Animation 0 is re-armed for the next swap before the picks are cleared.
                firstSprite.setAnimation(0, 1);
                secondSprite.setAnimation(0, 1);
                matchFirst = -1;
                matchSecond = -1;
            }
        }
    }

    /**
     * Draws the swap board. Every cell except the picked ones uses frame 10 + value. A picked cell
     * still waiting for its partner uses frame 0 + value. During a swap, the two animation sprites
     * are drawn in place of both cells.
     */
    private static void drawMatch() {
        for (int slot = 0; slot < gridSize * gridSize; slot++) {
            int col = slot % gridSize;
            int row = slot / gridSize;
            if (slot != matchFirst && slot != matchSecond) {
                Game.sprites[94].draw(Game.graphics, 10 + magicGrid[col][row],
                        gridX + col * 17, gridY + row * 17, 0);
                // hollow red border around the cursor cell
                if (slot == matchCursor) {
                    // Two nested rectangles, 16 and 14 px, make a 2-px red border inside the 17-px
                    // cell pitch.
                    Game.graphics.setColor(255, 0, 0);
                    Game.graphics.drawRect(gridX + col * 17, gridY + row * 17, 16, 16);
                    Game.graphics.drawRect(gridX + col * 17 + 1, gridY + row * 17 + 1, 14, 14);
                }
            }
        }
        if (matchFirst != -1 && matchSecond == -1) {    // single picked cell, no partner yet
            Game.sprites[94].draw(Game.graphics,
                    0 + magicGrid[matchFirst % gridSize][matchFirst / gridSize],
                    gridX + matchFirst % gridSize * 17, gridY + matchFirst / gridSize * 17, 0);
            // larger border when the cursor is on the picked cell
            if (matchFirst == matchCursor) {
                Game.graphics.setColor(255, 0, 0);
                Game.graphics.drawRect(gridX + matchFirst % gridSize * 17,
                        gridY + matchFirst / gridSize * 17, 26, 26);
                Game.graphics.drawRect(gridX + matchFirst % gridSize * 17 + 1,
                        gridY + matchFirst / gridSize * 17 + 1, 24, 24);
            }
        }
        if (matchSecond != -1) {
            firstSprite.paint();
            secondSprite.paint();
        }
    }

    /**
     * Fills cellOffsets so each entry equals its second index. Read as [c % 5][c / 5], cell 13
     * starts at [3][2] = 2, the row it is on. Both picks are cleared and the cursor stays where it
     * was.
     */
    private static void resetPairs() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                cellOffsets[row][col] = col;
            }
        }
        dirty = false;
        correctCell = -1;
        pairCol = -1;
    }

    /**
     * Runs the same two-pick swap as updateMatch, on a fixed 5x5 board at x 45 + col * 18, y 70 +
     * row * 17. It calls switchState on each pick and re-arms firstFrame on reset and after each
     * swap.
     */
    private static void updatePairs() {
        int key = Game.findFirstKeyPressed();
        if (key == 11 || key == 5) {
            dirty = true;
            if (correctCell == -1) {
                correctCell = cursorCell2;
                Game.switchState(1, 66, false);
            } else if (pairCol == -1 && correctCell != -1) {
                pairCol = cursorCell2;
                pairSprite1.setPosition(45 + correctCell % 5 * 18, 70 + correctCell / 5 * 17);
                bottomSprite.setPosition(45 + pairCol % 5 * 18, 70 + pairCol / 5 * 17);
                Game.switchState(1, 62, false);
            }
            Game.focus = null;
        }
        // cursor moves
        if (Game.wasSelectPressed()) {
            if (cursorCell2 - 1 >= 0) { // left
                cursorCell2--;
            }
        }
        if (Game.wasConfirmPressed()) {
            if (cursorCell2 + 1 < 25) {  // right
                cursorCell2++;
            }
        }
        if (Game.wasBackPressed()) {
            if (cursorCell2 - 5 >= 0) { // up
                cursorCell2 -= 5;
            }
        }
        if (Game.wasCancelPressed()) {
            if (cursorCell2 + 5 < 25) { // down
                cursorCell2 += 5;
            }
        }
        // exit/reset
        if (key == 17 || (Game.actionPressed && Game.focus != null
                && Game.focus.eventCode == 304)) {
            resetPairs();
            hasEvent = false;
            dialog2 = null;
            Game.focus = null;
            // Re-arms the flag that drawGrid2 clears after its one-time draw.
            firstFrame = true;
            Game.switchState(1, 64, false);
        }
        // animate the two swapping tiles
        if (pairCol != -1) {
            pairSprite1.update(Game.dialogArg);
            bottomSprite.update(Game.dialogArg);
            if (pairSprite1.isFinished()) {
                // The swap uses the same [c % 5][c / 5] order as resetPairs; picking one cell
                // twice changes nothing.
                if (correctCell != pairCol) {
                    int swap = cellOffsets[correctCell % 5][correctCell / 5];
                    cellOffsets[correctCell % 5][correctCell / 5] =
                            cellOffsets[pairCol % 5][pairCol / 5];
                    cellOffsets[pairCol % 5][pairCol / 5] = swap;
                }
                pairSprite1.setAnimation(0, 1);
                bottomSprite.setAnimation(0, 1);
                correctCell = -1;
                pairCol = -1;
                firstFrame = true;
            }
        }
    }
}
