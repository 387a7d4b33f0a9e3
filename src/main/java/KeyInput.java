/**
 * A touch zone: a rectangle of the 240x297 play area that stands for one widget id. The main class
 * keeps them in its widget list; a pointer event inside [left, right) x [top, bottom) selects the
 * zone, and the game reads its id.
 */
final class KeyInput {

    int left;
    int top;
    /** left + width, one past the last column of the zone. */
    int right;
    /** top + height, one past the last row of the zone. */
    int bottom;
    int id;

    KeyInput(int left, int top, int width, int height, int id) {
        this.left = left;
        this.top = top;
        this.right = left + width;
        this.bottom = top + height;
        this.id = id;
    }

    /** Whether the point lies inside the zone. */
    boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
