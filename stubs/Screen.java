import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN, not a rebuilt class. The game links an online service (the in-game store and the
 * "more games" pages, main menu items 72-75, state 21). That service is not rebuilt; this class and
 * DialogScreen only keep the calls the game makes to it. Screen.init hands the service the MIDlet,
 * the canvas and the size of the play area; the stand-in keeps them and does nothing else with them.
 */
final class Screen {

    static MIDlet midlet;
    static Canvas canvas;
    static int width;
    static int height;

    static void init(MIDlet owner, Canvas target, int w, int h) {
        midlet = owner;
        canvas = target;
        width = w;
        height = h;
    }
}
