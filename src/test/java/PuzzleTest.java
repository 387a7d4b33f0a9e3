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

    /** From the score card (phase 3) through loading (2) and the description (4) to play (6). */
    private static void toPlay() throws Exception {
        Phone.waitFor("Score.phase", 2, 10000);
        while (Phone.num("Score.frameCount") <= 25) {
            Thread.sleep(20);
        }
        key(Phone.FIRE);                     // loading done: continue
        Phone.waitFor("Score.phase", 4, 5000);
        key(Phone.SOFT_RIGHT);               // past the description
        Thread.sleep(300);
        if (Phone.num("Score.phase") == 5) {
            key(Phone.FIRE);                 // the second page some types show
        }
        Phone.waitFor("Score.phase", 6, 5000);
    }

    /** Submits the answer and waits until the result screen takes keys. */
    private static void submit() throws Exception {
        key(Phone.SOFT_RIGHT);
        Phone.waitFor("Score.phase", 8, 5000);
        waitResult();
    }

    /**
     * Presses a key until a frame has seen it and releases it at once: a direction held past 200 ms
     * repeats, and the frames slow down when the machine is busy.
     */
    private static void key(int code) throws Exception {
        int gameKey = code == Phone.SOFT_LEFT ? 18 : code == Phone.SOFT_RIGHT ? 19 : code == ONE ? 7 : -code;
        byte[] seen = (byte[]) Phone.get("keyState");
        Phone.display().keyPressed(code);
        long end = System.currentTimeMillis() + 2000;
        while (seen[gameKey] <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Phone.display().keyReleased(code);
        while (seen[gameKey] > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Thread.sleep(100);
    }

    /** After a win: past the first-solve and coin notes back to exploring. */
    private static void leave() throws Exception {
        for (int i = 0; i < 3 && Phone.num("currentScene") == 102; i++) {
            key(Phone.FIRE);
        }
        Phone.waitFor("currentScene", 101, 5000);
    }

    /** Waits until the result screen takes keys: its timing is done (a win first counts its points in). */
    private static void waitResult() throws Exception {
        for (int i = 0; i < 500 && Phone.num("Score.squareHeightCounter") < 41; i++) {
            Thread.sleep(20);
        }
        if (Phone.num("Score.solved") == 1) {
            Phone.tap(120, 150);             // a tap adds the rest of the points at once
        }
        Phone.waitFor("Score.resultFinished", 1, 20000);
        Thread.sleep(500);
    }

    @Test
    public void puzzlesRunFromScoreCardToWin() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        wrongAnswerRetriesThenWins();
        moreTypesWin();
    }

    private static void wrongAnswerRetriesThenWins() throws Exception {
        startLevel(0);                       // level 0: type 1, type the number 12
        assertEquals(3, Phone.num("Score.phase"));   // the score card
        toPlay();
        key(Phone.FIRE);                     // keypad cell 0 types 1
        submit();
        assertEquals(0, Phone.num("Score.solved"));
        key(Phone.FIRE);
        Phone.waitFor("Score.bonusActive2", 1, 5000);    // retry or give up
        assertEquals(1, ((int[]) Phone.get("Score.attemptCounts"))[0]);
        key(Phone.FIRE);                     // retry (the left option)
        Phone.waitFor("Score.phase", 3, 5000);

        toPlay();
        key(Phone.FIRE);                     // 1
        key(Phone.RIGHT);
        key(Phone.FIRE);                     // 2
        assertEquals(12, Phone.num("Score.score"));
        submit();
        assertEquals(1, Phone.num("Score.solved"));
        key(Phone.FIRE);
        Phone.waitFor("Score.completions", 1, 5000);
        assertTrue((((int[]) Phone.get("Score.initializedLevels"))[0] & 4) != 0);
        assertTrue(Phone.num("Score.bonusScore") > 0);       // the points went into the total
        leave();
    }

    private static final int F = Phone.FIRE, L = Phone.LEFT, R = Phone.RIGHT, U = Phone.UP, D = Phone.DOWN;
    private static final int SUBMIT = Phone.SOFT_RIGHT, WAIT = 0, ONE = '1', X = 1000;

    /** Level, then the keys that win it (WAIT lets an animation finish; n * X + key presses it n times). */
    private static final int[][] WINS = {
        {2, R, R, F, SUBMIT},                                   // type 3: the third choice
        {22, F, D, F, WAIT, SUBMIT},                            // type 24: swap two cells
        {13, R, R, F, WAIT, U, D, D, F, WAIT, SUBMIT},          // type 14: flip a row and a column
        {9, F, R, R, F, R, F, R, F, R, F, L, F, L, F, L, F,     // type 10: three discs to peg 2,
            L, F, L, F, R, F, R, F, R, F, L, F},                // ends by itself
        {14, F, R, R, R, F, R, F, 7 * X + R, F, R, F, R, F,    // type 15: magic square
            R, F, R, F, R, F, R, F, R, F, R, R, F, R, F,        // 3 8 1 / 2 4 6 / 7 0 5
            R, R, F, R, F, F, R, F, F, SUBMIT},
        {20, F, L, ONE, F, R, F, U, ONE, F, R, F, ONE, F,       // type 8: gems 6 7 4 8 5
            R, F, D, ONE, F, R, F, R, ONE, SUBMIT},             // in slots 0..4
        {25, R, R, R, F, WAIT, SUBMIT},                          // type 6: insert after three
        {12, R, F, R, R, F, R, R, R, F, R, R, F, SUBMIT},       // type 13: four pair moves
        {30, L, F, 6 * X + D, F, 7 * X + U, F, 7 * X + D, 5 * X + L, F,      // type 34: a colour
            7 * X + U, 6 * X + R, F, 7 * X + D, 6 * X + R, F, SUBMIT},      // on each field
    };

    private static void moreTypesWin() throws Exception {
        for (int i = 0; i < WINS.length; i++) {
            int level = WINS[i][0];
            startLevel(level);
            toPlay();
            for (int k = 1; k < WINS[i].length; k++) {
                if (WINS[i][k] == WAIT) {
                    Thread.sleep(1000);
                } else {
                    int n = (WINS[i][k] + 500) / X;
                    for (int j = 0; j < Math.max(n, 1); j++) {
                        key(WINS[i][k] - n * X);
                    }
                }
            }
            Phone.waitFor("Score.phase", 8, 10000);
            waitResult();
            assertEquals("level " + level, 1, Phone.num("Score.solved"));
            key(Phone.FIRE);
            leave();
            assertTrue("level " + level, (((int[]) Phone.get("Score.initializedLevels"))[level] & 4) != 0);
        }
    }
}
