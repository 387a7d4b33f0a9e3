import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The last chapter from chapter select: its card (scene 105), the in-game puzzle list (107) opened
 * by a walk-in scene, and the chapter end that leads to the ending (106) and the credits.
 */
public class ChapterFlowTest {

    static int at(String axis) throws Exception {
        Sprite p = (Sprite) Phone.get("activeActor");
        return (axis.equals("x") ? p.posX : p.posY) >> 8;
    }

    /** Holds the key until the player's coordinate passes the mark, or the scene changes. */
    static void walk(int key, String axis, int mark) throws Exception {
        int sign = key == Phone.RIGHT || key == Phone.DOWN ? 1 : -1;
        Phone.display().keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Phone.num("currentScene") == 101
                && sign * (at(axis) - mark) < 0) {
            Thread.sleep(10);
        }
        Phone.display().keyReleased(key);
        Thread.sleep(200);
    }

    static void fireUntilScene(int scene) throws Exception {
        for (int i = 0; i < 20 && Phone.num("currentScene") != scene; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(scene, Phone.num("currentScene"));
    }

    @Test
    public void lastChapterPuzzleListAndEnding() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        int[] code = {'6', '4', '7', '4', '3', '3'};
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

        walk(Phone.RIGHT, "x", 400);                   // along the top row to the right wall
        walk(Phone.DOWN, "y", 400);                    // into the zone at (280, 136)
        assertEquals(103, Phone.num("currentScene"));
        fireUntilScene(107);                           // its end opens the puzzle list
        assertEquals(31, Phone.num("coinsCollected")); // every unsolved level of the chapters so far
        System.out.println("DBG blocked=" + Phone.num("blocked") + " debugMode=" + Phone.num("debugMode") + " autoFire=" + Phone.num("autoFire") + " state=" + Phone.num("state"));
        Phone.press(Phone.SOFT_RIGHT);                 // back to exploring
        Phone.waitFor("currentScene", 101, 5000);

        walk(Phone.LEFT, "x", 0);                      // into the chapter-end zone at (232, 136)
        assertEquals(103, Phone.num("currentScene"));
        fireUntilScene(106);                           // chapter 8 is the ending
        assertEquals(6, Phone.num("level"));
        assertTrue(Phone.num("gameFinished") == 1);
        Phone.press(Phone.FIRE);                       // the ending leads to the credits
        Phone.waitState(19, 10000);
    }
}
