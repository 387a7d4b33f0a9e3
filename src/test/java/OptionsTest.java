import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The options: sound on/off, the help pages, erase save (which asks first) and the credits. */
public class OptionsTest {

    @Test
    public void soundHelpEraseAndCredits() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();                     // a new game writes a save
        Phone.quitToMenu();                  // pause, quit to the menu
        assertTrue("Continue with a save", Phone.offered(95));

        Phone.choose(78);                    // Options
        Phone.waitState(10, 5000);
        assertEquals(1, Phone.num("soundEnabled"));
        Phone.choose(29);                    // sound off
        Phone.waitFor("soundEnabled", 0, 5000);

        Phone.choose(79);                    // help: pages turn and wrap
        Phone.waitState(20, 5000);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("pageIndex", 1, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.waitFor("pageIndex", Phone.num("pageCount") - 1, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10, 5000);

        Phone.choose(86);                    // erase asks first; "no" keeps the save
        Phone.waitFor("messageId", 89, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("menuHidden", 0, 5000);
        assertEquals(0, Phone.num("saveErased"));
        assertEquals(1, RecordStore.openRecordStore("AroundTheWorld", false).getRecord(1)[5]);
        Phone.choose(86);                    // "yes" erases it
        Phone.waitFor("messageId", 89, 5000);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("saveErased", 1, 5000);
        assertEquals(0, RecordStore.openRecordStore("AroundTheWorld", false).getRecord(1)[5]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("saveErased", 0, 5000);
        assertFalse("erase with no save", Phone.offered(86));

        Phone.choose(81);                    // the credits scroll, and back returns to the options
        Phone.waitState(19, 5000);
        int start = Phone.num("position");
        Thread.sleep(500);
        assertTrue("credits scroll", Phone.num("position") < start);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(10, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitState(6, 5000);
        assertFalse("Continue after the erase", Phone.offered(95));
    }
}
