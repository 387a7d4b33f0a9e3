/**
 * Constant tables of the main class. Interface fields are implicitly public static final; arrays
 * stay mutable.
 */
interface LevelTable {
    /**
     * One row per level (puzzle), read by the main class and, through FrameSink, by Score:
     * 0 puzzle type (1-34, not 20, 26 or 30), 1 sheet loaded into sprite slot 115 (and 83 for
     * type 3), -1 for none, 2 goal, 3 layout index into the type's own tables, 4 count,
     * 5 header frame (sheet 75 frame 72 + value), 6 answer button (0 shown, 1 hidden: the type
     * ends itself), 7 difficulty (label string 106 + 2 * value; the in-game puzzle list shows an
     * unsolved level once the chapter number is above it), 8 special (1 adds 5 hint coins on the
     * first solve).
     */
    int[][] levelTable = {
            {1, -1, 0, 0, 0, 0, 0, 0, 0},
            {7, -1, 0, 0, 4, 0, 0, 0, 0},
            {3, 83, 0, 0, 0, 0, 0, 0, 0},
            {4, -1, 0, 0, 0, 0, 1, 0, 0},
            {5, -1, 0, 0, 0, 0, 0, 0, 1},
            {28, -1, 0, 0, 0, 0, 0, 0, 0},
            {2, -1, 0, 1, 0, 0, 0, 0, 0},
            {22, -1, 0, 0, 0, 0, 0, 0, 0},
            {9, -1, 0, 0, 0, 0, 1, 0, 0},
            {10, -1, 0, 0, 3, 0, 1, 0, 1},
            {11, -1, 0, 0, 0, 0, 0, 0, 0},
            {12, -1, 0, 0, 0, 0, 0, 0, 0},
            {13, -1, 0, 0, 0, 0, 0, 0, 0},
            {14, -1, 0, 0, 0, 0, 0, 0, 0},
            {15, -1, 0, 0, 0, 0, 0, 0, 1},
            {16, -1, 0, 0, 0, 0, 1, 0, 0},
            {17, -1, 0, 0, 0, 0, 1, 0, 0},
            {18, -1, 0, 0, 0, 0, 1, 0, 0},
            {19, -1, 0, 0, 0, 0, 1, 0, 0},
            {21, -1, 0, 0, 0, 0, 0, 0, 1},
            {8, -1, 0, 0, 0, 0, 0, 0, 0},
            {23, -1, 0, 0, 0, 0, 0, 0, 0},
            {24, -1, 0, 0, 0, 0, 0, 0, 0},
            {25, -1, 0, 0, 0, 0, 1, 0, 0},
            {27, -1, 0, 0, 0, 0, 0, 0, 1},
            {6, -1, 2, 0, 0, 0, 0, 0, 0},
            {29, -1, 0, 0, 0, 0, 1, 0, 0},
            {31, -1, 0, 0, 0, 0, 0, 0, 0},
            {32, -1, 0, 0, 0, 0, 1, 0, 0},
            {33, -1, 0, 0, 0, 0, 0, 0, 1},
            {34, -1, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Completion shown in the main menu: {level number counted from 1, percent}; the last row
     * whose level is solved gives the value.
     */
    int[][] progressTable = {
            {1, 3}, {2, 6}, {3, 10}, {4, 13}, {5, 16}, {6, 19}, {7, 23}, {8, 26}, {9, 29},
            {10, 32}, {11, 35}, {12, 39}, {13, 42}, {14, 45}, {15, 48}, {16, 52}, {17, 55},
            {18, 58}, {19, 61}, {20, 65}, {21, 68}, {22, 71}, {23, 74}, {24, 77}, {25, 81},
            {26, 84}, {27, 87}, {28, 90}, {29, 94}, {30, 97}, {31, 100}
    };
}
