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
            {2, -1, 0, 1, 0, 0, 0, 0, 0},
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
            {34, -1, 0, 0, 0, 0, 0, 0, 0},
            {21, -1, 0, 0, 0, 0, 0, 0, 1}
    };

    /**
     * Completion shown in the main menu: {level number counted from 1, percent}; the last row
     * whose level is solved gives the value.
     */
    int[][] progressTable = {
            {1, 3}, {2, 6}, {3, 9}, {4, 13}, {5, 16}, {6, 19}, {7, 22}, {8, 25}, {9, 28}, {10, 31},
            {11, 34}, {12, 38}, {13, 41}, {14, 44}, {15, 47}, {16, 50}, {17, 53}, {18, 56},
            {19, 59}, {20, 63}, {21, 66}, {22, 69}, {23, 72}, {24, 75}, {25, 78}, {26, 81},
            {27, 84}, {28, 88}, {29, 91}, {30, 94}, {31, 97}, {32, 100}
    };
}
