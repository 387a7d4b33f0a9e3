import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play writes the save to the RecordStore, Continue restores it, and erase in Options clears it. */
public class SaveLoadTest {

    /** Whether the level still has its save point (it saves and goes once walked into). */
    private static boolean hasSavePoint() throws Exception {
        Sprite[] entries = (Sprite[]) Phone.get("entries");
        for (int i = 0; i < Phone.num("cameraX2"); i++) {
            if (entries[i].type == 110) {
                return true;
            }
        }
        return false;
    }

    private static boolean atSavePoint() throws Exception {
        Sprite p = (Sprite) Phone.get("activeActor");
        return Math.abs((p.posX >> 8) - 184) <= 16 && Math.abs((p.posY >> 8) - 136) <= 16;
    }

    @Test
    public void playSavesContinueRestoresEraseClears() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals("no save flag in a fresh store", 0, Phone.savedRecord()[5]);
        Phone.newGame();
        assertEquals("save flag in the store after the level loads", 1, Phone.savedRecord()[5]);

        // Walk into chapter 1's save point at (184, 136), between the entities at 136 and 184 on
        // the rows above: it saves the player there and goes.
        assertTrue(hasSavePoint());
        Phone.walk(Phone.RIGHT, "x", 160);
        Phone.walk(Phone.DOWN, "y", 136);
        Phone.walk(Phone.RIGHT, "x", 176);
        for (int i = 0; i < 100 && hasSavePoint(); i++) {
            Thread.sleep(20);
        }
        assertFalse("save point used", hasSavePoint());
        assertArrayEquals("the store holds what Continue reads", (byte[]) Phone.get("saveData"), Phone.savedRecord());

        Phone.quitToMenu();
        assertTrue("Continue offered", Phone.offered(95));
        Phone.choose(95);
        Phone.waitState(18, 30000);
        Phone.waitFor("bannerY", 201, 10000);
        Phone.press(Phone.FIRE);             // past the chapter card
        Phone.waitFor("currentScene", 101, 5000);
        assertTrue("player back at the save point", atSavePoint());
        assertFalse("save point stays used", hasSavePoint());

        Phone.quitToMenu();
        Phone.choose(78);                    // Options
        Phone.waitState(10, 5000);
        Phone.choose(86);                    // erase asks first
        Phone.waitFor("messageId", 89, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("saveErased", 1, 5000);
        assertEquals("save flag cleared in the store", 0, Phone.savedRecord()[5]);
    }
}
