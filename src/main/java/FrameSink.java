/**
 * Constant tables of the level class Score: the level table (from LevelTable) and the layout,
 * slot and board tables of each puzzle type. Interface fields are implicitly public static final;
 * arrays stay mutable, and the tables marked as state are written while a puzzle runs.
 */
interface FrameSink extends LevelTable {
    /**
     * Type 8: x, y of the five gem slots.
     */
    int[][] layoutTable = {
            {96, 60}, {136, 60}, {96, 105}, {136, 105}, {116, 150}
    };

    /**
     * Type 9 state: 1 where an item has left the start bank.
     */
    int[] sortValues = {0, 0, 0};

    /**
     * Type 9 state: 1 where an item stands on the far bank.
     */
    int[] sortOrder = {0, 0, 0};

    /**
     * Type 8 state: gem (4-8) in each slot, 0 for empty.
     */
    int[] SLOT_GEMS = {0, 0, 0, 0, 0};

    /**
     * Type 8 state: 1 where gem 4 + index is in a slot.
     */
    int[] GEM_USED = {0, 0, 0, 0, 0};

    /**
     * Type 1: entry kind per code (0 a number of up to six digits, 1 four digits hh:mm).
     */
    int[] codeTypes = {0};

    /**
     * Type 1: the number to enter, per code.
     */
    int[] codeTargets = {12};

    /**
     * Type 1: the ten keypad keys.
     */
    int[] keypadKeys = {1, 2, 3, 4, 5, 6, 7, 8, 9, 0};

    /**
     * Type 2: the eight pieces {kind, x, y, angle}; piece 7 is the outline.
     */
    int[][] chainNodes = {
            {0, 10, 10, 0}, {1, 40, 10, 0}, {2, 70, 10, 180}, {3, 100, 10, 0},
            {4, 10, 60, 0}, {5, 40, 60, 90}, {6, 70, 60, 0}, {7, 100, 60, 0}
    };

    /**
     * Type 2: box {x, y, width, height} of each piece around its position.
     */
    int[][] pieceBounds = {
            {0, 0, 24, 24}, {0, 0, 24, 24}, {0, 0, 24, 24}, {0, 0, 24, 24},
            {0, 0, 24, 24}, {0, 0, 24, 24}, {0, 0, 24, 24}, {0, 0, 30, 30}
    };

    /**
     * Type 2, layout 1: target x, y pairs of each piece.
     */
    int[][][] pointTable = {
            {},
            {{10, 10}, {40, 10}, {70, 10}, {124, 10}, {10, 60}, {40, 60}, {70, 100}, {100, 60}}
    };

    /**
     * Type 2, layout 1: angle of each piece at each of its targets.
     */
    int[][][] angleTable = {
            {},
            {{0}, {0}, {180}, {0}, {0}, {90}, {0}, {0}}
    };

    /**
     * Type 2: outline (x, y pairs) of each of the five piece shapes at each 45-degree angle.
     */
    int[][][] shapeOutlines = {
            {{0, 0, 24, 0, 24, 24, 0, 24}, {0, 0, 24, 0, 24, 24, 0, 24}, {0, 0, 24, 0, 24, 24, 0, 24},
                    {0, 0, 24, 0, 24, 24, 0, 24}, {0, 0, 24, 0, 24, 24, 0, 24}, {0, 0, 24, 0, 24, 24, 0, 24},
                    {0, 0, 24, 0, 24, 24, 0, 24}, {0, 0, 24, 0, 24, 24, 0, 24}},
            {{0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24},
                    {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}},
            {{0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24},
                    {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}},
            {{0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24},
                    {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}},
            {{0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24},
                    {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}, {0, 0, 24, 0, 0, 24}}
    };

    /**
     * Type 2: outline of each figure, placed at piece 7.
     */
    int[][] frameOutlines = {
            {0, 0, 90, 0, 90, 60, 0, 60},
            {0, 0, 90, 0, 90, 60, 0, 60}
    };

    /**
     * Type 2: the parts (x, y pairs) of each figure, placed at piece 7.
     */
    int[][][] shapes = {
            {{0, 0, 90, 0, 90, 60, 0, 60}},
            {{0, 0, 90, 0, 90, 60, 0, 60}}
    };

    /**
     * Type 3: layout kind per choice set (0 pictures, 1 pictures with labels, 2 labels).
     */
    int[] slotModes = {2};

    /**
     * Type 3: index of the right choice per choice set.
     */
    int[] slotTargets = {2};

    /**
     * Type 3: x, y of each choice per choice set.
     */
    int[][][] slotLayouts = {
            {{20, 80}, {100, 80}, {20, 120}, {100, 120}}
    };

    /**
     * Type 4: x, y of the three jugs; the y changes while a jug is lifted.
     */
    int[][] slotPositions = {
            {40, 133}, {88, 133}, {136, 133}
    };

    /**
     * Type 4: capacity of each jug per puzzle; jug 0 starts full.
     */
    int[][] jugSetups = {
            {8, 5, 3}
    };

    /**
     * Type 4: amount to measure per puzzle (puzzle 0 in jugs 0 and 1, the others in jug 0).
     */
    int[] jugTargets = {4};

    /**
     * Type 4: pouring height per jug capacity (1-8).
     */
    int[] heights = {10, 13, 16, 19, 22, 25, 28, 31};

    /**
     * Type 5: the pieces {x / 10, y / 10, frame kind, type} per pattern.
     */
    int[][][] mirrorCells = {
            {{3, 2, 0, 0}, {7, 2, 0, 0}, {11, 2, 0, 0}, {5, 6, 0, 0}}
    };

    /**
     * Type 5: per pattern, row 0 has one entry per piece that may be moved.
     */
    int[][][] mirrorGrids = {
            {{0, 0}}
    };

    /**
     * Type 5: accepted answers per pattern, each a list of {piece, x / 10, y / 10, frame kind}.
     */
    int[][][][] layouts = {
            {{{0, 3, 2, 0}, {1, 7, 2, 0}, {2, 11, 2, 0}, {3, 9, 6, 0}}}
    };

    /**
     * Type 10: height of each disc.
     */
    int[] slotWidths = {22, 22, 22, 22, 22, 22};

    /**
     * Type 13: the twelve places at the start (0 empty; 10 and 11 stay empty).
     */
    int[] trackTypes = {1, 1, 1, 1, 2, 2, 2, 2, 0, 0, 0, 0};

    /**
     * Type 14: start grid per layout (square, 4 x 4).
     */
    int[][][] gridLayouts = {
            {{0, 0, 1, 0}, {1, 1, 0, 1}, {0, 0, 1, 0}, {0, 0, 1, 0}}
    };

    /**
     * Type 18: start row per layout (0 the gap).
     */
    int[][] tileLayouts = {
            {1, 1, 1, 0, 2, 2, 2}
    };

    /**
     * Type 18: goal row per layout.
     */
    int[][] targetPatterns = {
            {2, 2, 2, 0, 1, 1, 1}
    };

    /**
     * Type 19: crossing time of each of the four items.
     */
    int[] itemValues = {1, 2, 5, 8};

    /**
     * Type 19 state: 1 where an item has left the start side.
     */
    int[] leftTaken = {0, 0, 0, 0};

    /**
     * Type 19 state: 1 where an item stands on the far side.
     */
    int[] rightPresent = {0, 0, 0, 0};

    /**
     * Type 22: start order per sequence (sequence 0 moves types 2 and up, the others types 0-1).
     */
    int[][] sequences = {
            {0, 1, 3, 2, 4}
    };

    /**
     * Type 22: y of the row.
     */
    int ROW_Y = 130;

    /**
     * Type 22: top of the area a lifted piece stays below.
     */
    int ROW_TOP = 80;

    /**
     * Type 22: top of the touch area.
     */
    int sliderY = 80;

    /**
     * Type 22: accepted final orders per sequence.
     */
    int[][][] dirMap = {
            {{0, 1, 2, 3, 4}}
    };

    /**
     * Type 23: start board, [column][row] (0 empty).
     */
    int[][] tileStart = {
            {1, 0, 2}, {0, 0, 0}, {1, 0, 2}
    };

    /**
     * Type 23: goal board, [column][row].
     */
    int[][] tileSolution = {
            {2, 0, 1}, {0, 0, 0}, {2, 0, 1}
    };

    /**
     * Type 24: start square per layout; rows, columns and the rising diagonal must each add up to
     * size * (size - 1).
     */
    int[][][] magicSquares = {
            {{2, 1, 3}, {3, 1, 2}, {2, 3, 1}}
    };

    /**
     * Type 31: cell size in pixels per board.
     */
    int[] outlineCells = {25};

    /**
     * Type 31: points per side per board.
     */
    int[] outlineSizes = {5};

    /**
     * Type 31: straight lines allowed per board.
     */
    int[] outlineMoves = {4};

    /**
     * Type 33: outline (x, y corners) of each figure.
     */
    int[][][] cutShapes = {
            {{88, 60}, {30, 160}, {146, 160}}
    };

    /**
     * Type 33: sheet 106 frame of each figure.
     */
    int[] cutShapeFrames = {0};

    /**
     * Type 33: x, y of each figure's frame.
     */
    int[][] cutShapeOrigins = {
            {30, 60}
    };

    /**
     * Type 33: dots of the figure's frame that each cut leaves on one side.
     */
    int[] dotSplits = {0};

    /**
     * Type 34: the regions to colour (corner x, y pairs).
     */
    int[][][] paintRegions = {
            {{30, 132}, {68, 132}, {68, 188}, {30, 188}},
            {{68, 132}, {108, 132}, {108, 188}, {68, 188}},
            {{108, 132}, {146, 132}, {146, 188}, {108, 188}}
    };

    /**
     * Type 34: the five palette colours.
     */
    int[] paintColors = {0xff0000, 0x00c000, 0x0000ff, 0xffff00, 0xff00ff};

    /**
     * Colours of the puzzle pages.
     */
    int[] PALETTE = {0x000000, 0xffffff, 0x808080};

    /**
     * Levels that Score's isInList singles out (read when a level loads and after a failed
     * answer); none.
     */
    int[] restrictedIds = {};
}
