import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Hide and show the way the phone does (another screen made current, then the game's canvas
 * again): the game stops its frames while hidden and comes back in the pause menu.
 */
public class HideShowTest {

    @Test
    public void hidePausesShowResumesInThePauseMenu() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
        Display display = Display.getDisplay(GloftARTW.midletInstance);

        display.setCurrent(new Form("call"));
        Phone.waitFor("paused", 1, 5000);
        int tick = Phone.num("frameTick");
        Thread.sleep(300);
        assertEquals("no frames while hidden", tick, Phone.num("frameTick"));
        assertEquals(18, Phone.num("state"));

        display.setCurrent(GloftARTW.game);
        Phone.waitFor("paused", 0, 5000);
        Phone.waitState(15, 5000);           // frames run again, into the pause menu
    }
}
