/*
 * Holds the state, per-frame logic and drawing for several board mini-puzzles, all in static
 * fields shared across calls. A 7x7 path puzzle joins three start cells to their goal cells: taps
 * on a 3x3 direction pad extend or retract the active path, and taps on a start cell switch the
 * active pair. A 3x3 tile puzzle swaps a chosen tile into an empty cell a knight's move away, with
 * a budget of 16 moves. The reset methods must run before the matching update and draw methods,
 * which are then called each frame in that order. Pointer input is read from Engine with its axes
 * swapped for a rotated screen, and a finished transition sprite, while dialogPending is set,
 * triggers a reset.
 */
import javax.microedition.lcdui.Graphics;

final class Scenes implements GameListener {
    public static int score;
    private static int state;
    public static int level;
    private static boolean finished2;
    private static Sprite transition;
    private static boolean bonusPending;
    private static boolean dialogPending;
    private static boolean needsRedraw = false;
    public static int menuPhase;
    private static boolean levelComplete;
    private static boolean ended;
    private static int moveDelay;
    private static int frameDelay;
    private static boolean moveMade;
    private static int frameCounter2 = 0;
    private static int blockX;
    private static int blockY;
    private static int cursorX;
    private static int cursorY;
    private static int finishDelay;

    private static int lastDir;
    private static int lockTimer;
    /**
     * Owner code of each 7x7 cell, indexed col + row * 7: 0 is free, i + 1 is a start or path cell
     * of pair i, and i + 4 is the untouched goal of pair i.
     */
    private static int[] cellOwner;
    /**
     * Colour of the segment joining cell (c, r) to (c + 1, r), indexed c + r * 6, holding pair
     * index + 1, or 0 for none; 6 gaps in each of 7 rows gives 42 entries.
     */
    private static int[] vertEdgeColor;
    /**
     * Colour of the segment joining cell (c, r) to (c, r + 1), indexed c + r * 7, holding pair
     * index + 1, or 0 for none; 7 columns times 6 gaps gives 42 entries.
     */
    private static int[] horizEdgeColor;
    private static int boardX3;
    private static int boardY2;
    private static int panelX;
    private static int panelY;
    private static int cellSize4;
    private static int markerSize;
    private static int cellStep;
    private static int currentPlayer;

    private static int prevPlayer;
    /**
     * One flag per pad direction, with slot 0 for dir 1, 1 for dir 3, 2 for dir 5 and 3 for dir 7;
     * a 1 blocks that direction because it would leave the board.
     */
    private static int[] pathFlags;
    private static int[] stepDx;
    private static int[] stepDy;
    /**
     * Start cells of the pairs as (col, row) pairs, so pair i sits at indices 2i and 2i + 1;
     * goalCells and linkEnds use the same layout.
     */
    private static int[] pairsA;
    private static int[] goalCells;

    private static int curCol;
    private static int curRow;
    /**
     * Last saved path end of each pair, or -1 while none is stored; the cursor resumes there when
     * that pair is picked again.
     */
    private static int[] linkEnds;
    private static int nextCol;
    private static int nextRow;
    private static int savedCol;
    private static int savedRow;
    /**
     * Rows 0-2 and rows 3-5 are two alternative cell lists that pairs 0-2 must own for the puzzle
     * to count as solved.
     */
    private static int[][] groupCells;
    /**
     * Direction pad codes of each pair's path steps, in order, so the last one can be undone;
     * linkCount holds how many are in use.
     */
    private static int[][] groupSlots;
    private static int[] linkCount;
    private static int[] linkDone;
    private static boolean solved2;
    private static int fromCol;
    private static int fromRow;
    private static int dragTile;
    /**
     * Moves made in the tile puzzle, held at most at 16; the panel shows 16 minus this.
     */
    private static int cellTotal;
    private static int toCol;
    private static int toRow;
    private static int dragA;
    private static int dragB;
    private static int dragC;
    private static boolean dragged;
    /**
     * Tile puzzle grid indexed [col][row], where 0 is an empty cell and 1 and 2 are tile kinds.
     */
    private static int[][] fixedGrid;
    private static Sprite rotLayer;
    private static Sprite rotLayer2;
    private static int dragState;
    /**
     * Owner code of each cell of a board 5 cells wide, indexed col + row * 5, where start cell i
     * holds i + 1.
     */
    private static int[] cellOwner2;
    private static int[] colorCount;
    private static int[] cellList;

    private static int[] colorLinks;
    private static int[] colorDone;
    private static int phase;
    private static int posY;
    private static int maxSteps;

    /**
     * Puts the path puzzle back at its start: the cursor on pair 0's start, every segment and path
     * cell cleared, and only the start (i + 1) and goal (i + 4) cells owned. Taking pair 0 from
     * pairsA before the loops means pairsA must already be filled.
     */
    private static void resetBoard4() {
        lockTimer = -1;
        lastDir = 0;
        currentPlayer = 0;
        prevPlayer = 0;
        curCol = pairsA[currentPlayer << 1];
        curRow = pairsA[(currentPlayer << 1) + 1];
        savedCol = -1;
        savedRow = -1;
        finishDelay = 0;
        solved2 = false;
        needsRedraw = false;
        for (int i = 0; i < cellOwner.length; i++) {
            cellOwner[i] = 0;
            if (i < 42) {
                vertEdgeColor[i] = 0;
                horizEdgeColor[i] = 0;
            }
        }
        for (int i = 0; i < 4; i++) {
            pathFlags[i] = 0;
        }
        // Marks pairs from pairsA alone, so goalCells must hold at least as many pairs.
        for (int i = 0; i < pairsA.length / 2; i++) {
            cellOwner[pairsA[i << 1] + pairsA[(i << 1) + 1] * 7] = i + 1;
            cellOwner[goalCells[i << 1] + goalCells[(i << 1) + 1] * 7] = i + 4;
        }
        for (int i = 0; i < linkEnds.length; i++) {
            linkEnds[i] = -1;
        }
        for (int i = 0; i < 3; i++) {
            linkCount[i] = 0;
            linkDone[i] = 0;
            for (int j = 0; j < groupSlots.length; j++) {
                groupSlots[i][j] = 0;
            }
        }
    }

    /**
     * Runs one frame of the path puzzle: sets the pad's blocked directions from the cursor's edge
     * position, then applies a pad tap (step forward or undo) and a board tap (switch pair), then
     * checks for a reached goal and for a solved board.
     */
    private static void updateLinkPuzzle() {
        // block the arrows that would leave the 7x7 board
        if (curCol == 0) {
            if (curRow == 0) {
                pathFlags[0] = 1;
                pathFlags[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 0 && i != 1) {
                        pathFlags[i] = 0;
                    }
                }
            } else if (curRow == 6) {
                pathFlags[1] = 1;
                pathFlags[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 1 && i != 3) {
                        pathFlags[i] = 0;
                    }
                }
            } else {
                pathFlags[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 1) {
                        pathFlags[i] = 0;
                    }
                }
            }
        } else if (curCol == 6) {
            if (curRow == 0) {
                pathFlags[0] = 1;
                pathFlags[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 0 && i != 2) {
                        pathFlags[i] = 0;
                    }
                }
            } else if (curRow == 6) {
                pathFlags[3] = 1;
                pathFlags[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 2 && i != 3) {
                        pathFlags[i] = 0;
                    }
                }
            } else {
                pathFlags[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (pathFlags[i] == 1 && i != 2) {
                        pathFlags[i] = 0;
                    }
                }
            }
        } else if (curRow == 0) {
            pathFlags[0] = 1;
            for (int i = 0; i < 4; i++) {
                if (pathFlags[i] == 1 && i != 0) {
                    pathFlags[i] = 0;
                }
            }
        } else if (curRow == 6) {
            pathFlags[3] = 1;
            for (int i = 0; i < 4; i++) {
                if (pathFlags[i] == 1 && i != 3) {
                    pathFlags[i] = 0;
                }
            }
        } else {
            for (int i = 0; i < 4; i++) {
                if (pathFlags[i] == 1) {
                    pathFlags[i] = 0;
                }
            }
        }
        // Taps are taken only for event type 344 while lockTimer is -1, so a pending lock ignores
        // input but still asks for a redraw below.
        if (Engine.currentEvent != null && Engine.currentEvent.type == 344 && Engine.firePressed && lockTimer == -1) {
            // the screen is rotated, so pointer axes are swapped
            int mouseY = 480 - Engine.lastPointerX;
            int mouseX;
            // The pad is 3x3 cells of cellSize4 with its top-left at (panelX - 67, panelY - 151).
            // Integer division rounds toward zero, so the explicit greater-than checks below are
            // what reject taps just left of or above the pad.
            int col = ((mouseX = Engine.lastPointerY) - panelX + 67) / cellSize4;
            int row = (mouseY - panelY + 151) / cellSize4;
            int pairCol = (mouseX - boardX3) / cellStep;
            int pairRow = (mouseY - boardY2) / cellStep;
            // Only odd codes are arrows: 1 up, 3 left, 5 right, 7 down, so (dir + 1 >> 1) - 1 maps
            // them to slots 0-3 of pathFlags, stepDx and stepDy. For a tap at pad column 2, row 1:
            // dir = 2 + 3 = 5, slot 2, the right arrow.
            int dir = col + row * 3;
            if (col < 3 && row < 3 && mouseX > panelX - 67 && mouseY > panelY - 151 && dir % 2 == 1 && pathFlags[(dir + 1 >> 1) - 1] == 0) {
                savedCol = curCol;
                savedRow = curRow;
                // A path that has reached its goal no longer moves.
                if (curCol != goalCells[currentPlayer << 1] || curRow != goalCells[(currentPlayer << 1) + 1]) {
                    curCol += stepDx[(dir + 1 >> 1) - 1];
                    curRow += stepDy[(dir + 1 >> 1) - 1];
                    nextCol = curCol;
                    nextRow = curRow;
                    // Entering a free cell or this pair's own goal extends the path; any other
                    // owned cell counts as a retreat.
                    if (cellOwner[nextCol + nextRow * 7] != 0 && cellOwner[nextCol + nextRow * 7] != currentPlayer + 4) {
                        // only stepping straight back along the last segment is allowed: undo it
                        if (linkCount[currentPlayer] == 0 || groupSlots[currentPlayer][linkCount[currentPlayer] - 1] + dir != 8) {
                            curCol = savedCol;
                            curRow = savedRow;
                            return;
                        }
                        if (dir != 3 && dir != 5) {
                            // The cleared segment belongs to the cell being left; for dir 1 (up)
                            // the segment lies above it, so its upper row is savedRow - 1.
                            horizEdgeColor[savedCol + (dir == 1 ? savedRow - 1 : savedRow) * 7] = 0;
                        } else {
                            vertEdgeColor[(dir == 3 ? savedCol - 1 : savedCol) + savedRow * 6] = 0;
                        }
                        cellOwner[savedCol + savedRow * 7] = 0;
                        linkCount[currentPlayer]--;
                        groupSlots[currentPlayer][linkCount[currentPlayer]] = 0;
                        linkEnds[currentPlayer << 1] = -1;
                        linkEnds[(currentPlayer << 1) + 1] = -1;
                    } else {
                        if (dir != 3 && dir != 5) {
                            // The segment is stored at its upper or left cell: after moving up
                            // (dir 1) that is the new row, and after moving down it is curRow - 1.
                            horizEdgeColor[curCol + (dir == 1 ? curRow : curRow - 1) * 7] = currentPlayer + 1;
                        } else {
                            vertEdgeColor[(dir == 3 ? curCol : curCol - 1) + curRow * 6] = currentPlayer + 1;
                        }
                        // Overwriting the goal's i + 4 code with i + 1 is what marks the goal as
                        // reached by the path.
                        cellOwner[curCol + curRow * 7] = currentPlayer + 1;
                        groupSlots[currentPlayer][linkCount[currentPlayer]] = dir;
                        linkCount[currentPlayer]++;
                        linkEnds[currentPlayer << 1] = curCol;
                        linkEnds[(currentPlayer << 1) + 1] = curRow;
                    }
                }
            }
            // A tap on the board picks the pair whose start cell was hit; any other board cell
            // ends this frame's update at once.
            if (pairCol < 7 && pairRow < 7 && mouseX > boardX3 && mouseY > boardY2) {
                prevPlayer = currentPlayer;
                int targetRow = pairRow;
                int targetCol = pairCol;
                int k = 0;
                int found;
                while (true) {
                    if (k >= 3) {
                        found = -1;
                        break;
                    }
                    if (pairsA[k << 1] == targetCol && pairsA[(k << 1) + 1] == targetRow) {
                        found = k;
                        break;
                    }
                    k++;
                }
                currentPlayer = found;
                if (found == -1) {
                    currentPlayer = prevPlayer;
                    return;
                }
                if (prevPlayer != currentPlayer) {
                    // Stores the old pair's cursor so its path can be resumed from where it
                    // stopped.
                    linkEnds[prevPlayer << 1] = curCol;
                    linkEnds[(prevPlayer << 1) + 1] = curRow;
                    if (linkEnds[currentPlayer << 1] != -1 && linkEnds[(currentPlayer << 1) + 1] != -1) {
                        curCol = linkEnds[currentPlayer << 1];
                        curRow = linkEnds[(currentPlayer << 1) + 1];
                    } else {
                        curCol = pairsA[currentPlayer << 1];
                        curRow = pairsA[(currentPlayer << 1) + 1];
                    }
                }
            }
        }
        // Reaching the goal sets linkDone for good; the reset is the only shown code that clears
        // it.
        if (curCol == goalCells[currentPlayer << 1] && curRow == goalCells[(currentPlayer << 1) + 1]) {
            linkDone[currentPlayer] = 1;
        }
        if (lockTimer != -1) {
            needsRedraw = true;
        }
        if (dialogPending && transition != null && transition.isFinished()) {
            resetBoard4();
            dialogPending = false;
            transition = null;
            Engine.currentEvent = null;
        }
        // finishDelay rises only on frames where every pair has reached its goal and one layout of
        // groupCells is fully owned, so the exit flags are set on the 26th such frame.
        if (linkDone[0] == 1 && linkDone[1] == 1 && linkDone[2] == 1 && (allGroup1Connected() || allGroup2Connected()) && ++finishDelay > 25) {
            state = 8;
            bonusPending = true;
            finished2 = true;
            levelComplete = false;
            ended = false;
            Engine.currentEvent = null;
            Engine.exitRequested = true;
        }
    }

    /**
     * Draws the path puzzle: the board background, three-pixel-thick segments, end and cursor
     * markers, start and goal icons with a blinking highlight on the active pair, and the
     * direction pad with the hovered arrow picked out.
     */
    private static void drawBoard() {
        ImageLayer layer = Engine.sprites[103];
        Graphics screen = Engine.screenGraphics;
        int bgX = boardX3 - 5;
        int bgY = boardY2 - 5;
        int bgPx = bgX;
        Graphics graphics = screen;
        ImageLayer layer1 = layer;
        layer.drawFrame(graphics, 1, bgPx, bgY, 0, 0, 0);
        for (int i = 0; i < 42; i++) {
            if (vertEdgeColor[i] != 0) {
                // Pair 1-3 each gets a fixed colour; any other value keeps whatever colour was set
                // before.
                switch (vertEdgeColor[i]) {
                    case 1:
                        Engine.screenGraphics.setColor(188674);
                        break;
                    case 2:
                        Engine.screenGraphics.setColor(22015);
                        break;
                    case 3:
                        Engine.screenGraphics.setColor(16716032);
                        break;
                    default:
                        break;
                }
                // A segment spans from the centre of cell (i % 6) to the next column, drawn as
                // lines at y offsets 9, 10 and 11 so it is three pixels thick.
                int x1 = boardX3 + 10 + cellStep * (i % 6);
                int y1 = boardY2 + 9 + cellStep * (i / 6);
                int x2 = boardX3 + 10 + cellStep * (i % 6 + 1);
                int y2 = boardY2 + 9 + cellStep * (i / 6);
                Engine.drawLineMirrored(Engine.screenGraphics, x1, y1, x2, y2);
                int x3 = boardX3 + 10 + cellStep * (i % 6);
                int y3 = boardY2 + 10 + cellStep * (i / 6);
                int x4 = boardX3 + 10 + cellStep * (i % 6 + 1);
                int y4 = boardY2 + 10 + cellStep * (i / 6);
                Engine.drawLineMirrored(Engine.screenGraphics, x3, y3, x4, y4);
                int x5 = boardX3 + 10 + cellStep * (i % 6);
                int y5 = boardY2 + 11 + cellStep * (i / 6);
                int x6 = boardX3 + 10 + cellStep * (i % 6 + 1);
                int y6 = boardY2 + 11 + cellStep * (i / 6);
                Engine.drawLineMirrored(Engine.screenGraphics, x5, y5, x6, y6);
            }
            if (horizEdgeColor[i] != 0) {
                switch (horizEdgeColor[i]) {
                    case 1:
                        Engine.screenGraphics.setColor(188674);
                        break;
                    case 2:
                        Engine.screenGraphics.setColor(22015);
                        break;
                    case 3:
                        Engine.screenGraphics.setColor(16716032);
                        break;
                    default:
                        break;
                }
                // Segments joining rows are drawn as three vertical lines at x offsets 9, 10 and
                // 11, running from row i / 7 to the next row.
                int x1 = boardX3 + 9 + cellStep * (i % 7);
                int y1 = boardY2 + 10 + cellStep * (i / 7);
                int x2 = boardX3 + 9 + cellStep * (i % 7);
                int y2 = boardY2 + 10 + cellStep * (i / 7 + 1);
                Engine.drawLineMirrored(Engine.screenGraphics, x1, y1, x2, y2);
                int x3 = boardX3 + 10 + cellStep * (i % 7);
                int y3 = boardY2 + 10 + cellStep * (i / 7);
                int x4 = boardX3 + 10 + cellStep * (i % 7);
                int y4 = boardY2 + 10 + cellStep * (i / 7 + 1);
                Engine.drawLineMirrored(Engine.screenGraphics, x3, y3, x4, y4);
                int x5 = boardX3 + 11 + cellStep * (i % 7);
                int y5 = boardY2 + 10 + cellStep * (i / 7);
                int x6 = boardX3 + 11 + cellStep * (i % 7);
                int y6 = boardY2 + 10 + cellStep * (i / 7 + 1);
                Engine.drawLineMirrored(Engine.screenGraphics, x5, y5, x6, y6);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (linkEnds[i << 1] != -1 && linkEnds[(i << 1) + 1] != -1) {
                Engine.screenGraphics.setColor(16711680);
                int x = boardX3 + 5 + cellStep * linkEnds[i << 1];
                int y = boardY2 + 5 + cellStep * linkEnds[(i << 1) + 1];
                int w = markerSize / 2;
                int h = markerSize / 2;
                Engine.fillArcMirrored(Engine.screenGraphics, x, y, w, h, 0, 360);
            }
        }
        Engine.screenGraphics.setColor(16711680);
        int x = boardX3 + 5 + cellStep * curCol;
        int y = boardY2 + 5 + cellStep * curRow;
        int w = markerSize / 2;
        int h = markerSize / 2;
        Engine.fillArcMirrored(Engine.screenGraphics, x, y, w, h, 0, 360);
        for (int i = 0; i < 3; i++) {
            ImageLayer layer2 = Engine.sprites[103];
            Graphics screen1 = Engine.screenGraphics;
            int x7 = boardX3 - 5 + pairsA[i << 1] * cellStep;
            int y7 = boardY2 - 7 + pairsA[(i << 1) + 1] * cellStep;
            int px7 = x7;
            int frame = 3 + (i << 2);
            Graphics graphics1 = screen1;
            ImageLayer layer3 = layer2;
            layer2.drawFrame(graphics1, frame, px7, y7, 0, 0, 0);
            ImageLayer layer4 = Engine.sprites[103];
            Graphics screen2 = Engine.screenGraphics;
            int x8 = boardX3 - 5 + goalCells[i << 1] * cellStep;
            int y8 = boardY2 - 7 + goalCells[(i << 1) + 1] * cellStep;
            int px8 = x8;
            int frame2 = 5 + (i << 2);
            Graphics graphics2 = screen2;
            ImageLayer layer5 = layer4;
            layer4.drawFrame(graphics2, frame2, px8, y8, 0, 0, 0);
            // Bit 8 of the clock flips every 256 ms, so the active pair's start icon blinks on and
            // off at that rate.
            if (i == currentPlayer && (System.currentTimeMillis() & 0x100L) != 0L) {
                ImageLayer layer6 = Engine.sprites[103];
                Graphics screen3 = Engine.screenGraphics;
                int x9 = boardX3 - 5 + pairsA[i << 1] * cellStep;
                int y9 = boardY2 - 7 + pairsA[(i << 1) + 1] * cellStep;
                int px9 = x9;
                // Icon frames come in blocks of four per pair: 2 + 4i is the highlight, 3 + 4i the
                // start and 5 + 4i the goal.
                int frame3 = 2 + (i << 2);
                Graphics graphics3 = screen3;
                ImageLayer layer7 = layer6;
                layer6.drawFrame(graphics3, frame3, px9, y9, 0, 0, 0);
            }
        }
        if (Engine.sprites[103] != null) {
            ImageLayer layer2 = Engine.sprites[103];
            Graphics screen1 = Engine.screenGraphics;
            int panelX1 = panelX;
            int panelY1 = panelY;
            int px = panelX1;
            Graphics graphics1 = screen1;
            ImageLayer layer3 = layer2;
            layer2.drawFrame(graphics1, 19, px, panelY1, 0, 0, 0);
        }
        // While the pointer is over the pad, its frame 19 + (cell + 1 >> 1) is drawn on top: an
        // arrow cell 1, 3, 5 or 7 gives frame 20-23, and any other cell gives frame 19 again.
        if (Actor.contains(panelX - 72, panelY - 151, 215, 210) && menuPhase == 0) {
            int mouseY = 480 - Engine.lastPointerX;
            int mouseX;
            int col = ((mouseX = Engine.lastPointerY) - panelX + 67) / cellSize4;
            int row;
            int cell = (row = (mouseY - panelY + 151) / cellSize4) * 3 + col;
            int frame = 0;
            if (cell % 2 == 1) {
                frame = cell + 1 >> 1;
            }
            if (Engine.sprites[103] != null) {
                ImageLayer layer2 = Engine.sprites[103];
                Graphics screen1 = Engine.screenGraphics;
                int panelX1 = panelX;
                int panelY1 = panelY;
                int px = panelX1;
                int frame4 = frame + 19;
                Graphics graphics1 = screen1;
                ImageLayer layer3 = layer2;
                layer2.drawFrame(graphics1, frame4, px, panelY1, 0, 0, 0);
            }
        }
    }

    /**
     * True only when every cell in groupCells[0..2] is owned by its pair (row i by pair i + 1); an
     * empty row asks nothing.
     */
    private static boolean allGroup1Connected() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < groupCells[i].length; j++) {
                if (cellOwner[groupCells[i][j]] != i + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same check against the second layout, groupCells[3..5], where row i + 3 must be owned by
     * pair i + 1.
     */
    private static boolean allGroup2Connected() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < groupCells[i + 3].length; j++) {
                if (cellOwner[groupCells[i + 3][j]] != i + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Restores the tile grid from initialGrid and clears the move count and both selections.
     * Setting dragB to 0 along with cellTotal means the next draw sees no change and does not
     * raise moveMade.
     */
    private static void resetTileGrid() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                fixedGrid[i][j] = initialGrid[i][j];
            }
        }
        dragB = 0;
        needsRedraw = false;
        cellTotal = 0;
        dragTile = -1;
        dragA = -1;
    }

    /**
     * Runs one frame of the tile puzzle. The first tap selects a tile and the second picks a
     * target; the swap happens once rotLayer2 reports finished, after which both selections clear.
     */
    private static void updateTileGrid() {
        if (Engine.currentEvent != null && Engine.currentEvent.type == 350) {
            if (Engine.firePressed && dragTile == -1) {
                int mouseY = 480 - Engine.lastPointerX;
                int mouseX;
                // Hit-testing uses 80-pixel cells from (200, 130), while tiles are drawn 70 pixels
                // apart from (220, 110).
                fromCol = ((mouseX = Engine.lastPointerY) - 200) / 80;
                fromRow = (mouseY - 130) / 80;
                if (fromCol < 3 && fromRow < 3 && fixedGrid[fromCol][fromRow] != 0) {
                    dragTile = fromCol + fromRow * 3;
                }
                // The highlight moves to the tapped cell even when it is empty and nothing was
                // selected.
                Sprite rot = rotLayer;
                int x = 220 + 70 * fromCol;
                int y = 110 + 70 * fromRow;
                int px = x;
                Sprite sprite = rot;
                rot.x = px;
                sprite.y = y;
            } else if (Engine.firePressed && dragTile != -1 && dragA == -1) {
                int mouseY = 480 - Engine.lastPointerX;
                int mouseX;
                int col = ((mouseX = Engine.lastPointerY) - 200) / 80;
                int row = (mouseY - 130) / 80;
                // Tapping the selected tile again deselects it.
                if (dragTile == col + row * 3) {
                    dragTile = -1;
                    return;
                }
                toCol = col;
                toRow = row;
                int dx;
                int dy;
                // On a 3x3 grid no axis can differ by more than 2, so a distance of exactly 3 is a
                // knight's move: from (0, 0) only (1, 2) or (2, 1) qualify, and the target must be
                // empty.
                if (Math.abs(dx = toCol - fromCol) + Math.abs(dy = toRow - fromRow) == 3 && toCol < 3 && toRow < 3 && fixedGrid[toCol][toRow] == 0) {
                    dragA = toCol + toRow * 3;
                    Sprite rot2 = rotLayer2;
                    int x = 200 + 70 * toCol;
                    int y = 130 + 70 * toRow;
                    int px = x;
                    Sprite sprite = rot2;
                    rot2.x = px;
                    sprite.y = y;
                } else {
                    dragA = -1;
                    dragTile = -1;
                }
            }
        }
        if (dragA != -1 && dragTile != -1 && rotLayer2.isFinished()) {
            int tmp = fixedGrid[fromCol][fromRow];
            // at most 16 moves; further attempts only raise the warning
            if (++cellTotal > 16) {
                dragged = true;
                cellTotal = 16;
            } else {
                fixedGrid[fromCol][fromRow] = fixedGrid[toCol][toRow];
                fixedGrid[toCol][toRow] = tmp;
                rotLayer2.play(0, 1);
            }
            dragA = -1;
            dragTile = -1;
        }
        if (dialogPending && transition != null && transition.isFinished()) {
            resetTileGrid();
            dialogPending = false;
            transition = null;
            Engine.currentEvent = null;
        }
        if (dragTile != -1) {
            rotLayer.advance(Engine.frameDelta);
            needsRedraw = true;
        }
        if (dragA != -1) {
            rotLayer2.advance(Engine.frameDelta);
        }
        // The warning stays up for 21 frames before the flag clears.
        if (dragged && ++dragC > 20) {
            dragC = 0;
            dragged = false;
        }
    }

    /**
     * Draws the tile board, each non-empty tile, the selection and target highlights, the
     * remaining-move panel and the warning text. The loop's first index is the column, as in the
     * update.
     */
    private static void drawTileGrid() {
        ImageLayer img = rotLayer.image;
        Graphics screen = Engine.screenGraphics;
        ImageLayer layer = img;
        img.drawFrame(screen, 0, 200, 130, 0, 0, 0);
        int frameType = 0;
        int remaining = 16 - cellTotal;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Only kinds 1 and 2 pick a frame; any other non-zero value reuses the previous
                // tile's frame, or frame 0 for the first.
                if (fixedGrid[row][col] != 0) {
                    if (fixedGrid[row][col] == 1) {
                        frameType = 4;
                    }
                    if (fixedGrid[row][col] == 2) {
                        frameType = 5;
                    }
                    ImageLayer tile = rotLayer.image;
                    Graphics screen1 = Engine.screenGraphics;
                    int y = 110 + col * 70;
                    int x = 220 + row * 70;
                    int frame = frameType;
                    Graphics graphics = screen1;
                    ImageLayer layer1 = tile;
                    tile.drawFrame(graphics, frame, x, y, 0, 0, 0);
                }
            }
        }
        if (dragTile != -1) {
            rotLayer.render();
        }
        if (dragA != -1) {
            rotLayer2.render();
        }
        // dragB keeps the count last drawn, so moveMade is raised once per change in cellTotal.
        if (dragB != cellTotal) {
            moveMade = true;
            dragB = cellTotal;
        }
        drawScorePanel(remaining, 138, 545, 110);
        if (dragged) {
            Engine.drawWidgetText(123, 0, Engine.lookupString(202), 400, 300, 3);
        }
    }

    /**
     * Resets the five-wide colour board: clears every cell and per-colour count, then marks each
     * start cell from cellList with its index + 1. The cell list is read in (col, row) pairs, so
     * it must hold an even number of entries.
     */
    private static void resetColorBoard() {
        dragState = -1;
        lastDir = -1;
        phase = 0;
        posY = 0;
        maxSteps = 4;
        needsRedraw = false;
        for (int i = 0; i < cellOwner2.length; i++) {
            cellOwner2[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            colorCount[i] = 0;
            colorLinks[i] = 0;
            colorDone[i] = 0;
        }
        for (int i = 0; i < cellList.length / 2; i++) {
            cellOwner2[cellList[i << 1] + cellList[(i << 1) + 1] * 5] = i + 1;
        }
    }
}
