import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Chapter select and level jump stay hidden until the main menu's key code 6 4 7 4 3 3 is typed. */
public class UnlockCodesTest {

    @Test
    public void codeUnlocksChapterSelectAndLevelJump() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertFalse("chapter select without the code", Phone.offered(97));
        assertFalse("level jump without the code", Phone.offered(122));

        int[] code = {'6', '4', '7', '4', '3', '3'};
        for (int i = 0; i < code.length; i++) {
            Phone.press(code[i]);
        }
        Phone.waitFor("levelSelectUnlocked", 1, 5000);
        assertTrue("chapter select after the code", Phone.offered(97));
        assertTrue("level jump after the code", Phone.offered(122));

        Phone.choose(97);                    // chapter select
        Phone.waitState(8, 5000);
        Phone.press(Phone.DOWN);             // chapter 2
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 30000);
        assertEquals(1, Phone.num("level"));
        Phone.waitFor("bannerY", 201, 10000);
        Phone.press(Phone.FIRE);             // past the chapter card, then pause and quit to the menu
        Phone.waitFor("currentScene", 101, 5000);
        Phone.quitToMenu();

        assertTrue("the code stays in force", Phone.offered(122));
        Phone.choose(122);                   // level jump: 1, the tens digit chosen
        Phone.waitState(11, 5000);
        // Up and down step the chosen digit, left and right swap digits; a tens step that would
        // leave levels 1 to 32 is not taken (10 stays 10, 23 stays 23). Then level 2.
        int u = Phone.UP, d = Phone.DOWN, l = Phone.LEFT, r = Phone.RIGHT;
        int[][] steps = {{u, 11}, {r, 11}, {d, 10}, {l, 10}, {d, 10}, {u, 20}, {r, 20}, {u, 21}, {u, 22},
            {u, 23}, {l, 23}, {u, 23}, {d, 13}, {d, 3}, {r, 3}, {d, 2}};
        for (int[] step : steps) {
            Phone.press(step[0]);
            Phone.waitFor("levelChoice", step[1], 5000);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 30000);
        Phone.waitFor("currentScene", 102, 5000);
        assertEquals(1, Phone.num("Score.level"));
    }
}
