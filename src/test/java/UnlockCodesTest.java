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
        Phone.choose(122);                   // level jump
        Phone.waitState(11, 5000);
        Phone.press(Phone.RIGHT);            // to the ones digit
        Phone.press(Phone.UP);               // level 2
        Phone.waitFor("levelChoice", 2, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 30000);
        Phone.waitFor("currentScene", 102, 5000);
        assertEquals(1, Phone.num("Score.level"));
    }
}
