import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Puzzles: a level runs from its score card through loading, the description and play to the
 * result; a wrong answer offers a retry that starts the level again, and the right one wins it.
 */
public class PuzzleTest {

    /** Starts a level the way the level jump does (Score.loadLevel, then scene 102), between two frames. */
    private static void startLevel(int level) throws Exception {
        Phone.set("paused", Boolean.TRUE);
        Thread.sleep(200);
        Score.loadLevel(level, null, null);
        Game.setScreen(102);
        Phone.set("paused", Boolean.FALSE);
    }

    /** After a win: past the first-solve and coin notes back to exploring. */
    private static void leave() throws Exception {
        for (int i = 0; i < 3 && Phone.num("currentScene") == 102; i++) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("currentScene", 101, 5000);
    }

    @Test
    public void puzzlesRunFromScoreCardToWin() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        wrongAnswerRetriesThenWins();
        moreTypesWin();
        wrongAnswersAreGivenUp();
        loneItemGoesBack();
        stackPlaysAgain();
        counterPulseEnds();
    }

    private static void wrongAnswerRetriesThenWins() throws Exception {
        startLevel(0);                       // level 0: type 1, type the number 12
        assertEquals(3, Phone.num("Score.phase"));   // the score card
        Phone.toPuzzlePlay();
        Phone.key(Phone.FIRE);               // keypad cell 0 types 1
        Phone.submit();
        assertEquals(0, Phone.num("Score.solved"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("Score.bonusActive2", 1, 5000);    // retry or give up
        assertEquals(1, ((int[]) Phone.get("Score.attemptCounts"))[0]);
        Phone.key(Phone.FIRE);               // retry (the left option)
        Phone.waitFor("Score.phase", 3, 5000);

        Phone.toPuzzlePlay();
        Phone.key(Phone.FIRE);               // 1
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);               // 2
        assertEquals(12, Phone.num("Score.score"));
        Phone.submit();
        assertEquals(1, Phone.num("Score.solved"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("Score.completions", 1, 5000);
        assertTrue((((int[]) Phone.get("Score.initializedLevels"))[0] & 4) != 0);
        assertTrue(Phone.num("Score.bonusScore") > 0);       // the points went into the total
        leave();
    }

    private static final int F = Phone.FIRE, L = Phone.LEFT, R = Phone.RIGHT, U = Phone.UP, D = Phone.DOWN;
    private static final int SUBMIT = Phone.SOFT_RIGHT, WAIT = 0, STILL = -999, ONE = Phone.ONE, X = 1000;

    /** A tap at (x, y) in a row of keys. */
    private static int tap(int x, int y) {
        return 1000000 + x * 1000 + y;
    }

    /** A pointer press at (x, y) in a row of keys; the release follows apart, with up(x, y). */
    private static int down(int x, int y) {
        return -1000000 - x * 1000 - y;
    }

    private static int up(int x, int y) {
        return -2000000 - x * 1000 - y;
    }

    /** Types 21, 27 and 28: the direction buttons d = 0 left, 1 right, 2 up, 3 down, and the mark. */
    private static final int B0 = tap(155, 175), B1 = tap(155, 205), B2 = tap(155, 235), B3 = tap(155, 265),
            MARK = tap(115, 175);

    /**
     * Level, then the input that wins it: keys (n * X + key presses it n times), taps, pointer
     * presses and releases, WAIT (an animation finishes) and STILL (the carrier has stopped).
     */
    private static final int[][] WINS = {
        {5, B1, B3, B3, MARK, B1, B3, MARK, B0, B2, B2, B2, MARK, B1, B3, MARK, SUBMIT},  // type 28:
                                                                // marks (1,2) (2,3) (1,0) (2,1)
        {2, R, R, F, SUBMIT},                                   // type 3: the third choice
        {22, F, D, F, WAIT, SUBMIT},                            // type 24: swap two cells
        {13, R, R, F, WAIT, U, D, D, F, WAIT, SUBMIT},          // type 14: flip a row and a column
        {9, F, R, R, F, R, F, R, F, R, F, L, F, L, F, L, F,     // type 10: three discs to peg 2,
            L, F, L, F, R, F, R, F, R, F, L, F},                // ends by itself
        {14, F, R, R, R, F, R, F, 7 * X + R, F, R, F, R, F,    // type 15: magic square
            R, F, R, F, R, F, R, F, R, F, R, R, F, R, F,        // 3 8 1 / 2 4 6 / 7 0 5
            R, R, F, R, F, F, R, F, F, SUBMIT},
        {20, F, L, ONE, F, R, F, U, ONE, F, R, F, ONE, F,      // type 8: gems 6 7 4 8 5
            R, F, D, ONE, F, R, F, R, ONE, SUBMIT},             // in slots 0..4
        {25, R, R, R, F, WAIT, SUBMIT},                         // type 6: insert after three
        {12, R, F, R, R, F, R, R, R, F, R, R, F, SUBMIT},       // type 13: four pair moves
        {30, L, F, 6 * X + D, F, 7 * X + U, F, 7 * X + D, 5 * X + L, F,      // type 34: a colour
            7 * X + U, 6 * X + R, F, 7 * X + D, 6 * X + R, F, SUBMIT},      // on each field
        {3, F, R, F, WAIT, F, R, F, WAIT, F, R, F, WAIT,        // type 4: 8-5-3 jugs, seven pours
            R, F, R, F, WAIT, R, F, R, F, WAIT, F, R, F, WAIT, F, R, F},    // to 4 4 0; ends by itself
        {4, D, F, 10 * X + R, F, SUBMIT},                       // type 5: the fourth block ten steps right
        {6, R, R, R, F, 12 * X + R, F, SUBMIT},                 // type 2: the fourth piece 24 right
        {7, up(100, 100), F, 8 * X + R, WAIT, F, WAIT, SUBMIT}, // type 22: a release with nothing
                                                                // lifted, lift the third, drop it fourth
        {8, D, F, R, STILL, L, STILL, F, R, STILL, D, F, L, STILL, D, F, R, STILL,   // type 9: 1 over,
            L, STILL, F, R},                                    // back, 0 over, 1 back, 2 over, back, 1 over
        {16, F, R, STILL, F, D, L, STILL,   // type 17: 0 over, and with it the only one there, 0 back;
            F, F, R, STILL, F, L, STILL, F, F, R, STILL, F, L, STILL,
            D, F, D, F, R, STILL, F, D, F, L, STILL, D, D, F, D, D, F, R, STILL,  // 0+1, 0, 0+2, 0, 3+4,
            F, L, STILL, F, F, R, STILL, F, L, STILL, F, F, R},                  // 1+3 back, 3+5, 2, 0+1, 0, 0+2
        {18, F, F, R, STILL, F, L, STILL, D, F, D, F, R, STILL, F, L, STILL, F, F, R},  // type 19: 1+2, 1,
                                                                                         // 5+8, 2, 1+2 = 15
        {28, down(60, 280), up(60, 260), down(160, 280), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(120, 280), up(160, 270), down(100, 200), up(100, 200), STILL,   // type 32, touch only:
            down(60, 108), up(60, 260), down(100, 200), up(100, 200), STILL,     // 4+5 over, 4 back,
            down(200, 280), up(160, 270), down(100, 200), up(100, 200), STILL,   // k over, 5 back for
            down(60, 280), up(60, 260), down(160, 280), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(120, 280), up(160, 270), down(100, 200), up(100, 200), STILL,   // k = 0..3, then 4+5
            down(160, 150), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(200, 280), up(160, 270), down(100, 200), up(100, 200), STILL,
            down(60, 280), up(60, 260), down(160, 280), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(120, 280), up(160, 270), down(100, 200), up(100, 200), STILL,
            down(60, 230), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(200, 280), up(160, 270), down(100, 200), up(100, 200), STILL,
            down(60, 280), up(60, 260), down(160, 280), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(120, 280), up(160, 270), down(100, 200), up(100, 200), STILL,
            down(160, 230), up(60, 260), down(100, 200), up(100, 200), STILL,
            down(200, 280), up(160, 270), down(100, 200), up(100, 200), STILL,
            down(60, 280), up(60, 260), down(160, 280), up(60, 260), down(100, 200), up(100, 200), STILL},
        {10, R, F, 4 * X + D, F, WAIT, L, F, 3 * X + U, F, WAIT, L, F, D, F, WAIT,   // type 11: rows
            R, F, D, F, WAIT, R, F, U, U, F, WAIT, R, F, D, F, WAIT,                // 04321 43210 32104
            D, F, 3 * X + U, F, WAIT, R, F, D, D, F, WAIT, R, F, D, D, F, WAIT,     // 21043 10432
            L, F, U, F, WAIT, SUBMIT},                                              // in 10 swaps
        {21, F, R, U, F, WAIT, R, D, F, R, D, F, WAIT,          // type 23: the four knights go round
            D, F, L, U, F, WAIT, D, F, L, D, F, WAIT,           // the ring of eight cells, four moves
            U, F, R, D, F, WAIT, R, D, F, L, D, F, WAIT,        // each: exactly 16 moves
            U, F, R, U, F, WAIT, R, F, L, U, F, WAIT,
            L, D, F, R, D, F, WAIT, L, D, F, L, D, F, WAIT,
            L, F, R, U, F, WAIT, L, F, L, U, F, WAIT,
            R, F, L, D, F, WAIT, L, D, F, L, U, F, WAIT,
            R, F, R, D, F, WAIT, D, F, R, U, F, WAIT, SUBMIT},
        {17, R, R, F, WAIT, R, R, F, WAIT, R, F, WAIT, L, L, F, WAIT,               // type 18: fifteen
            L, L, F, WAIT, L, F, WAIT, R, R, F, WAIT, R, R, F, WAIT, R, R, F, WAIT, // hops, ends
            L, F, WAIT, L, L, F, WAIT, L, L, F, WAIT, R, F, WAIT, R, R, F, WAIT,     // by itself
            L, F, WAIT},
        {23, F, 2 * X + R, 4 * X + D, 2 * X + L, 2 * X + U, 2 * X + L,  // type 25: three paths;
            2 * X + D, F, R, F, R, F, 2 * X + R, F, 2 * X + D,          // path 1's first step, into
            2 * X + R, F, R, F, 2 * X + U, 4 * X + R,                   // path 0, is refused; ends
            2 * X + D, F, R, F, 2 * X + D, 4 * X + R, 2 * X + U},       // by itself
        {15, F, ONE, WAIT, WAIT, 2 * X + D, F, R, F, R, F, R, F, R,     // type 16: take 1 from row 0,
            F, R, F, R, F, ONE, WAIT, WAIT, D, 2 * X + R, F, R, F,      // all 7 of row 2, 2 of row 1,
            ONE, WAIT, WAIT, F, ONE},                                   // the last one; ends by itself
        {26, F, R, F, R, F, ONE, WAIT, WAIT, 2 * X + R, F, R, F, R,     // type 29: slots 0-2, 4-6
            F, ONE, WAIT, WAIT, 2 * X + R, F, R, F, R, F, ONE},         // and 8-10; ends by itself
        {31, B1, B1, B3, B0, B0, B3, B1, B1, B1, SUBMIT},       // type 21: walk the inner 3x3
        {24, B1, B3, B3, B3, MARK, B1, B1, B3, MARK, B0, B0, B2, B2, B2, B2, MARK,  // type 27: marks
            B1, B1, B3, MARK, SUBMIT},                                            // (1,3) (3,4) (1,0) (3,1)
        {27, R, D, F, 3 * X + R, F, 3 * X + L, 3 * X + D, F,    // type 31: four lines through
            3 * X + U, F, 2 * X + R, 2 * X + D, F, SUBMIT},     // (1,1) (4,1) (1,4) (1,1) (3,3)
        {29, 16 * X + L, D, F, 25 * X + D, F, 19 * X + R, F,   // type 33: cut off each corner
            48 * X + U, F, U, F, 6 * X + L, F, SUBMIT},
    };

    /** Starts the level of a row, plays its input and waits until the result screen takes keys. */
    private static void playToResult(int[] row) throws Exception {
        startLevel(row[0]);
        Phone.toPuzzlePlay();
        for (int k = 1; k < row.length; k++) {
            int in = row[k];
            if (in == WAIT) {
                Thread.sleep(1000);
            } else if (in == STILL) {
                Phone.waitFor("Score.animating", 0, 20000);
            } else if (in >= 1000000) {
                Phone.tap((in - 1000000) / 1000, in % 1000);
            } else if (in <= -1000000) {
                int xy = -in % 1000000;
                if (in <= -2000000) {
                    Phone.display().pointerReleased(xy / 1000, xy % 1000);
                } else {
                    Phone.display().pointerPressed(xy / 1000, xy % 1000);
                }
                Thread.sleep(200);
            } else {
                int n = (in + 500) / X;
                for (int j = 0; j < Math.max(n, 1); j++) {
                    Phone.key(in - n * X);
                }
            }
        }
        Phone.waitFor("Score.phase", 8, 10000);
        Phone.waitResult();
    }

    private static void moreTypesWin() throws Exception {
        for (int i = 0; i < WINS.length; i++) {
            int level = WINS[i][0];
            playToResult(WINS[i]);
            assertEquals("level " + level, 1, Phone.num("Score.solved"));
            Phone.key(Phone.FIRE);
            leave();
            assertTrue("level " + level, (((int[]) Phone.get("Score.initializedLevels"))[level] & 4) != 0);
        }
    }

    /**
     * Answers that the win check leaves unsolved. Type 12 (level 11) has no case in the check, so
     * its level cannot be won: a bead grabbed on its touch area lets the answer be sent. Type 31
     * (level 27): a line covers only the points between its ends, so lines through (1,1) (1,0)
     * (4,3) (1,3) (3,1) leave (1,2) uncovered.
     */
    private static final int[][] WRONG = {
        {11, down(100, 90), up(200, 90), SUBMIT},
        {27, R, D, F, U, F, 3 * X + R, 3 * X + D, F, 3 * X + L, F, 2 * X + R, 2 * X + U, F, SUBMIT},
    };

    private static void wrongAnswersAreGivenUp() throws Exception {
        for (int[] row : WRONG) {
            playToResult(row);
            assertEquals("level " + row[0], 0, Phone.num("Score.solved"));
            if (row[0] == 11) {                              // the bead lies where it was let go
                assertEquals(130, ((Sprite[]) Phone.get("Score.pieces"))[Phone.num("Score.listHead")].posX);
            }
            Phone.key(Phone.FIRE);
            Phone.waitFor("Score.bonusActive2", 1, 5000);    // retry or give up
            Phone.key(Phone.RIGHT);
            Phone.key(Phone.FIRE);                           // give up
            Phone.waitFor("currentScene", 101, 10000);
        }
    }

    /** Type 19 (level 18): the only item over is picked up again there, a move key, and back. */
    private static void loneItemGoesBack() throws Exception {
        startLevel(18);
        Phone.toPuzzlePlay();
        for (int in : new int[] {F, R, STILL, F, D, L, STILL}) {
            if (in == STILL) {
                Phone.waitFor("Score.animating", 0, 20000);
            } else {
                Phone.key(in);
            }
        }
        assertEquals(0, ((int[]) Phone.get("FrameSink.leftTaken"))[0]);
    }

    /**
     * Type 6 (level 25) again after moreTypesWin won it: the cursor stays on the winning slot, and
     * a confirm at once inserts piece 4 there again.
     */
    private static void stackPlaysAgain() throws Exception {
        playToResult(new int[] {25, F, WAIT, SUBMIT});
        assertEquals(1, Phone.num("Score.solved"));
        Phone.key(Phone.FIRE);
        leave();
    }

    /** Type 4 (level 3): a pour pulses the move counter, and the pulse ends. */
    private static void counterPulseEnds() throws Exception {
        startLevel(3);
        Phone.toPuzzlePlay();
        for (int in : new int[] {F, R, F}) {          // jug 0 into jug 1
            Phone.key(in);
        }
        Phone.waitFor("Score.boardChanged", 0, 5000);
        assertEquals(1, Phone.num("Score.cursorFrames"));  // the move was counted
    }
}
