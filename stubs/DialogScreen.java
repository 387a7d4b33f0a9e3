import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN, not a rebuilt class. The in-game store and the "more games" pages (main menu items
 * 72-75, state 21) belong to an online service that is not rebuilt. This stand-in answers that the
 * service is not available and has no content, so the main menu marks those items off as its own
 * code does. If state 21 is entered anyway, it shows a "not available" page that any key or tap
 * closes.
 */
final class DialogScreen {

    private static boolean open;
    private static boolean active;
    private static boolean closeRequested;
    private static String title;

    /** The service is not available: menu item 72 is marked off. */
    static boolean isAvailable() {
        return false;
    }

    /** The service has no content: menu item 75 is marked off. */
    static boolean hasContent() {
        return false;
    }

    static void openMain() {
        openWithTitle(null, 0);
    }

    static void openWithTitle(String text, int page) {
        title = text;
        open = true;
        active = true;
        closeRequested = false;
    }

    /**
     * Takes one key event (0 when no key was released). Returns true when the page closes, which
     * sends the game back to the main menu; any key closes the stand-in page.
     */
    static boolean handleKey(int event) {
        if (event != 0 || closeRequested || !open) {
            open = false;
            closeRequested = false;
            return true;
        }
        return false;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 297);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (title != null) {
            g.drawString(title, 120, 100, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("Service not available", 120, 148, Graphics.TOP | Graphics.HCENTER);
    }

    /** False while the canvas is hidden, true when it is shown again. */
    static void setActive(boolean on) {
        active = on;
    }

    static void onPointerPressed(int x, int y) {
        closeRequested = false;
    }

    static void onPointerReleased(int x, int y) {
        if (open && active) {
            closeRequested = true;
        }
    }

    static void onPointerDragged(int x, int y) {
        closeRequested = false;
    }
}
