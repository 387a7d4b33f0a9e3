import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu: Continue only with a save, New game asks first over a save, Extras only after
 * the game is finished and replays a solved puzzle back to its list, Options, Exit asks first;
 * the store items are marked off because the store stand-in says it is not available.
 */
public class MainMenuTest {

    /** Loading, then past the chapter card to exploring. */
    private static void toPlay() throws Exception {
        Phone.waitState(18, 30000);
        Phone.waitFor("bannerY", 201, 10000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("currentScene", 101, 5000);
    }

    @Test
    public void menuItemsFollowTheSave() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals("New game, Options, Exit", 3, Phone.num("itemCount"));
        assertTrue(Phone.offered(64) && Phone.offered(78) && Phone.offered(83));
        assertFalse("store", Phone.offered(72));
        assertFalse("more games", Phone.offered(75));
        assertFalse("Continue without a save", Phone.offered(95));
        assertFalse("Extras before the end", Phone.offered(70));

        Phone.choose(83);                    // Exit asks first; "no" keeps the menu
        Phone.waitFor("messageId", 39, 5000);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.num("state"));
        assertEquals(0, Phone.num("runState"));

        Phone.choose(78);                    // Options, and back
        Phone.waitState(10, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 5000);

        Phone.choose(64);                    // New game without a save starts at once
        toPlay();
        Phone.quitToMenu();
        assertTrue("Continue with a save", Phone.offered(95));
        Phone.choose(95);
        toPlay();
        Phone.quitToMenu();

        Phone.choose(64);                    // New game over a save asks first
        Phone.waitFor("messageId", 424, 5000);
        Phone.press(Phone.LEFT);             // "yes"
        Phone.press(Phone.FIRE);
        toPlay();
        Phone.quitToMenu();
        assertTrue("the new game is saved too", Phone.offered(95));

        // Stand-in for finishing the game with level 1 solved: the save's finished flag and the
        // solved bit of level 1 in its second level block.
        byte[] save = (byte[]) Phone.get("saveData");
        save[6] = 1;
        save[8 + Phone.num("progressDataSize") + Phone.num("levelDataSize") + 4] |= 4;
        Phone.choose(78);                    // the menu reads the save again on entry
        Phone.waitState(10, 5000);
        Phone.choose(79);                    // the help pages on the way leave the list's cursor
        Phone.waitState(20, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 5000);
        assertTrue("Extras after the end", Phone.offered(70));

        Phone.choose(70);                    // Extras lists the solved puzzle and replays it
        Phone.waitState(12, 5000);
        assertEquals(1, Phone.num("frameCounterTotal"));
        Phone.press(Phone.FIRE);             // its card
        Phone.press(Phone.RIGHT);            // to "play"
        Phone.press(Phone.FIRE);
        Phone.waitState(18, 30000);
        Phone.waitFor("currentScene", 102, 5000);
        assertEquals(0, Phone.num("Score.level"));
        Phone.toPuzzlePlay();                // and wins it: the number 12
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.FIRE);
        Phone.submit();
        assertEquals(1, Phone.num("Score.solved"));
        Phone.key(Phone.FIRE);               // after the result, back to the Extras list
        Phone.waitState(12, 10000);
    }
}
