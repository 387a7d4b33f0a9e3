import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exploring (scene 101) on the shipped level packs: the player walks with the keys, a moved block
 * stops it in the cell before the block, the camera follows, and the walk-in triggers fire: a
 * scene (103), the chapter end (the next chapter loads) and a puzzle (102).
 */
public class ExplorationTest {

    static int dialog() throws Exception {
        return ((Sprite) Phone.get("ScriptedScene.activeActor")).params[7];
    }

    @Test
    public void walkBlockFollowAndTriggers() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();                               // chapter 1, player at (40, 40)

        Phone.walk(Phone.RIGHT, "x", 400);             // the block at x 232 (15-px cell 15) stops it
        assertEquals(217, Phone.playerAt("x"));        // in the centre of cell 14
        assertEquals(37, Phone.playerAt("y"));
        assertTrue(Phone.num("scrollX") > 0);          // the camera followed to the right

        Phone.walk(Phone.DOWN, "y", 292);              // down the free column to the chapter-end row
        assertTrue(Phone.num("scrollY") > 0);
        Phone.walk(Phone.LEFT, "x", 0);                // into the zone at (184, 280): its scene starts
        assertEquals(103, Phone.num("currentScene"));
        assertEquals(21, dialog());
        for (int i = 0; i < 20 && Phone.num("level") == 0; i++) {
            Phone.press(Phone.FIRE);                   // its end fires the chapter end (kind 104)
        }
        assertEquals(1, Phone.num("level"));           // chapter 2 loads, then its card shows
        Phone.waitFor("currentScene", 105, 10000);
        Phone.waitFor("bannerY", 201, 30000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScene", 101, 5000);
        assertEquals(40, Phone.playerAt("x"));         // the new chapter's player at its start
        assertEquals(40, Phone.playerAt("y"));

        Phone.walk(Phone.DOWN, "y", 97);               // to the row of the first puzzle zone
        Phone.walk(Phone.RIGHT, "x", 400);             // into its zone at (232, 88): scene 22
        assertEquals(103, Phone.num("currentScene"));
        assertEquals(22, dialog());
        for (int i = 0; i < 20 && Phone.num("currentScene") == 103; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(102, Phone.num("currentScene"));  // its end starts puzzle 6 (level 5)
        assertEquals(5, Phone.num("Score.level"));
    }
}
