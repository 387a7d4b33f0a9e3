import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last chapter from chapter select: its card (scene 105), the in-game puzzle list (107) opened
 * by a walk-in scene, and the chapter end that leads to the ending (106) and the credits.
 */
public class ChapterFlowTest {

    static void fireUntilScene(int scene) throws Exception {
        for (int i = 0; i < 20 && Phone.num("currentScene") != scene; i++) {
            Phone.press(Phone.FIRE);
            for (int j = 0; j < 40 && Phone.num("currentScene") != scene; j++) {
                Thread.sleep(40);                      // no second press once the scene has changed
            }
        }
        assertEquals(scene, Phone.num("currentScene"));
    }

    @Test
    public void lastChapterPuzzleListAndEnding() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        int[] code = {'6', '4', '7', '4', '3', '3'};   // unlocks chapter select
        for (int i = 0; i < code.length; i++) {
            Phone.press(code[i]);
        }
        Phone.waitFor("levelSelectUnlocked", 1, 5000);
        Phone.choose(97);                              // chapter select
        Phone.waitState(8, 5000);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);                   // chapter 7
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 30000);
        assertEquals(6, Phone.num("level"));
        Phone.waitFor("bannerY", 201, 10000);
        assertEquals(105, Phone.num("currentScene"));  // the chapter card waits for a key
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScene", 101, 5000);

        Phone.walk(Phone.DOWN, "y", 187);              // down to the row of the list's zone
        Phone.walk(Phone.RIGHT, "x", 400);             // into the zone at (40, 184)
        assertEquals(103, Phone.num("currentScene"));
        fireUntilScene(107);                           // its end opens the puzzle list
        assertEquals(32, Phone.num("coinsCollected")); // every unsolved level of the chapters so far
        Phone.press(Phone.FIRE);                       // the first row: level 1, play it?
        Phone.press(Phone.LEFT);                       // yes
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScene", 102, 5000);
        assertEquals(0, Phone.num("Score.level"));
        Phone.toPuzzlePlay();                          // its score card, loading, the description
        Phone.press(Phone.FIRE);                       // type 1, then 2: the answer 12
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);                 // submit
        Phone.waitFor("Score.solved", 1, 5000);
        fireUntilScene(107);                           // a puzzle from the list returns to the list
        assertEquals(31, Phone.num("coinsCollected")); // without the solved level
        Phone.press(Phone.FIRE);                       // past the first solve's notice
        Phone.waitFor("blocked", 0, 5000);
        Phone.press(Phone.SOFT_RIGHT);                 // back to exploring
        Phone.waitFor("currentScene", 101, 5000);

        Phone.walk(Phone.RIGHT, "x", 400);             // along the row to the right wall
        Phone.walk(Phone.UP, "y", 0);                  // into the chapter-end zone at (280, 136)
        assertEquals(103, Phone.num("currentScene"));
        fireUntilScene(106);                           // the last chapter's end: the ending
        assertEquals(6, Phone.num("level"));
        assertTrue(Phone.num("gameFinished") == 1);
        Phone.press(Phone.FIRE);                       // the ending leads to the credits
        Phone.waitState(19, 10000);
    }
}
