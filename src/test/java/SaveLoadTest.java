import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Play writes the save to the RecordStore, Continue restores it, and erase in Options clears it. */
public class SaveLoadTest {

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("AroundTheWorld", true);
        byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return data;
    }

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

    /** Holds the key until the player has passed the coordinate (x or y, in pixels). */
    private static void walk(int key, boolean alongX, int to) throws Exception {
        Phone.display().keyPressed(key);
        for (int i = 0; i < 300; i++) {
            Sprite p = (Sprite) Phone.get("activeActor");
            if ((alongX ? p.posX : p.posY) >> 8 >= to) {
                break;
            }
            Thread.sleep(10);
        }
        Phone.display().keyReleased(key);
        Thread.sleep(200);
    }

    @Test
    public void playSavesContinueRestoresEraseClears() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertEquals("no save flag in a fresh store", 0, record()[5]);
        Phone.newGame();
        assertEquals("save flag in the store after the level loads", 1, record()[5]);

        // Walk into chapter 1's save point at (184, 136), between the entities at 136 and 184 on
        // the rows above: it saves the player there and goes.
        assertTrue(hasSavePoint());
        walk(Phone.RIGHT, true, 160);
        walk(Phone.DOWN, false, 136);
        walk(Phone.RIGHT, true, 176);
        for (int i = 0; i < 100 && hasSavePoint(); i++) {
            Thread.sleep(20);
        }
        assertFalse("save point used", hasSavePoint());
        assertArrayEquals("the store holds what Continue reads", (byte[]) Phone.get("saveData"), record());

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
        assertEquals("save flag cleared in the store", 0, record()[5]);
    }
}
