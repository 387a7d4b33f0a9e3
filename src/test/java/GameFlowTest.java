import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The path from the program's start: splash to exploring chapter 1, pause, and Exit. */
public class GameFlowTest {

    @Test
    public void fromSplashThroughPlayToExit() throws Exception {
        Phone.start();                       // boot, splash, then the sound question
        Phone.toMainMenu();                  // loading, title, main menu
        Phone.newGame();                     // loading, chapter card, exploring chapter 1

        Phone.press(Phone.SOFT_LEFT);        // the pause menu
        Phone.waitState(15, 5000);
        Phone.press(Phone.FIRE);             // Resume
        Phone.waitState(18, 5000);
        assertEquals(101, Phone.num("currentScene"));

        Phone.press(Phone.SOFT_LEFT);
        Phone.waitState(15, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);             // Quit to menu asks first (text 98)
        Phone.waitFor("messageId", 98, 5000);
        Phone.press(Phone.LEFT);             // to "yes"
        Phone.press(Phone.FIRE);
        Phone.waitState(6, 20000);

        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);         // down to Exit, the last item
        }
        Phone.press(Phone.FIRE);             // Exit asks first (text 39)
        Phone.waitFor("messageId", 39, 5000);
        assertEquals(0, Phone.num("runState"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("runState", -1, 5000);
    }
}
