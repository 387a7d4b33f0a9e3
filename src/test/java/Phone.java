import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The phone for the tests: starts GloftARTW in MicroEmulator inside the test JVM with no window
 * (org.microemu.app.Headless paints the canvas and takes the keys), presses keys through the
 * display and reads the game's static fields. Each test class runs in its own JVM (see pom.xml),
 * so each one starts from a fresh MIDlet with an empty in-memory record store.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, ONE = '1';

    private Phone() {
    }

    /** Starts the MIDlet and waits for the sound question (state 3). */
    static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Thread phone = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                        "--resizableDevice", "240", "320", "GloftARTW"});
            }
        };
        phone.setDaemon(true);
        phone.start();
        waitState(3, 20000);
    }

    /** A static field of Game, or of another class as "Class.field", made readable. */
    private static Field field(String name) throws Exception {
        Class<?> owner = Game.class;
        int dot = name.indexOf('.');
        if (dot > 0) {
            owner = Class.forName(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int num(String name) throws Exception {
        Object v = get(name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** Record 1 of the game's record store, or null while the store holds none. */
    static byte[] savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("AroundTheWorld", true);
        byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return data;
    }

    /** Waits until the field holds the value, or fails with its last value. */
    static void waitFor(String name, int wanted, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GloftARTW.game != null && num(name) == wanted) {
                return;
            }
            Thread.sleep(20);
        }
        assertEquals(name, wanted, num(name));
    }

    static void waitState(int wanted, long ms) throws Exception {
        waitFor("state", wanted, ms);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftARTW.midletInstance).getDisplayAccess();
    }

    /** Presses and releases a key, each held long enough for the game's frames to see it. */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(200);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(200);
        display().pointerReleased(x, y);
        Thread.sleep(200);
    }

    /** From the sound question to the main menu (state 6), with sound on. */
    static void toMainMenu() throws Exception {
        press(SOFT_LEFT);
        waitState(5, 20000);
        press(FIRE);
        waitState(6, 5000);
    }

    /** From the main menu: New game (the first item), then the chapter card, to exploring. */
    static void newGame() throws Exception {
        press(FIRE);
        waitState(18, 30000);
        waitFor("bannerY", 201, 10000);
        press(FIRE);
        waitFor("currentScene", 101, 5000);
    }

    /** True when the current menu lists the item (ids of Game's menus) and has not marked it off. */
    static boolean offered(int item) throws Exception {
        int[] items = (int[]) get("menuItems");
        for (int i = 0; i < num("itemCount"); i++) {
            if ((items[i] & 0xfffffff) == item && items[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Moves the highlight of the current menu up or down to the item and confirms it. */
    static void choose(int item) throws Exception {
        int[] items = (int[]) get("menuItems");
        int at = 0;
        while (at < num("itemCount") - 1 && (items[at] & 0xfffffff) != item) {
            at++;
        }
        for (int i = 0; i < 10 && num("selection") + num("scroll") != at; i++) {
            press(num("selection") + num("scroll") < at ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From play: the pause menu, Quit, "yes", back to the main menu (state 6). */
    static void quitToMenu() throws Exception {
        press(SOFT_LEFT);
        waitState(15, 5000);
        choose(61);
        waitFor("messageId", 98, 5000);
        press(LEFT);
        press(FIRE);
        waitState(6, 20000);
    }

    /** A puzzle from the score card (phase 3) through loading (2) and the description (4) to play (6). */
    static void toPuzzlePlay() throws Exception {
        waitFor("Score.phase", 2, 10000);
        while (num("Score.frameCount") <= 25) {
            Thread.sleep(20);
        }
        key(FIRE);                           // loading done: continue
        waitFor("Score.phase", 4, 5000);
        key(SOFT_RIGHT);                     // past the description
        Thread.sleep(300);
        if (num("Score.phase") == 5) {
            key(FIRE);                       // the second page some types show
        }
        waitFor("Score.phase", 6, 5000);
    }

    /** Submits the answer and waits until the result screen takes keys. */
    static void submit() throws Exception {
        key(SOFT_RIGHT);
        waitFor("Score.phase", 8, 5000);
        waitResult();
    }

    /**
     * Presses a key until a frame has seen it and releases it at once: a direction held past 200 ms
     * repeats, and the frames slow down when the machine is busy.
     */
    static void key(int code) throws Exception {
        int gameKey = code == SOFT_LEFT ? 18 : code == SOFT_RIGHT ? 19 : code == ONE ? 7 : -code;
        byte[] seen = (byte[]) get("keyState");
        display().keyPressed(code);
        long end = System.currentTimeMillis() + 2000;
        while (seen[gameKey] <= 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display().keyReleased(code);
        while (seen[gameKey] > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        Thread.sleep(100);
    }

    /** Waits until the result screen takes keys: its timing is done (a win first counts its points in). */
    static void waitResult() throws Exception {
        for (int i = 0; i < 500 && num("Score.squareHeightCounter") < 41; i++) {
            Thread.sleep(20);
        }
        if (num("Score.solved") == 1) {
            tap(120, 150);                   // a tap adds the rest of the points at once
        }
        waitFor("Score.resultFinished", 1, 20000);
        Thread.sleep(500);
    }

    /** The player's x ("x") or y position in pixels. */
    static int playerAt(String axis) throws Exception {
        Sprite p = (Sprite) get("activeActor");
        return (axis.equals("x") ? p.posX : p.posY) >> 8;
    }

    /** Holds the key until the player's x or y passes the mark, or the scene leaves exploring. */
    static void walk(int key, String axis, int mark) throws Exception {
        int sign = key == RIGHT || key == DOWN ? 1 : -1;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && num("currentScene") == 101 && sign * (playerAt(axis) - mark) < 0) {
            Thread.sleep(10);
        }
        display().keyReleased(key);
        Thread.sleep(200);
    }
}
