/*
 * Runs two touch mini-games whose coordinates are the screen rotated a quarter turn, with x taken
 * from the pointer's y and y as 480 minus the pointer's x. In the cutting game, updateSlice
 * records where a drag starts. On release it intersects the dragged segment with the current level
 * polygon's edges and stores each valid cut as a pair of points, and renderSlice draws those cuts
 * plus a dashed preview of the drag. In the colouring game, updateSelection picks one of five
 * palette cells, or paints the triangle or quadrilateral under a later tap, and the two draw
 * methods show the palette and the filled shapes. Both games share static state, set dirty once
 * the player acts, and reset when dialogPending is set and the transition sprite reports it is
 * done.
 */
import javax.microedition.lcdui.Graphics;

// Cutting and colouring mini-games.
final class Scenes implements GameListener {

    public static int currentScene;
    public static int sceneStage;
    private static boolean sceneReady;
    public static boolean completed = false;
    private static boolean resultShown;
    private static Sprite overlay;
    private static Sprite popup;
    private static int sceneTimer;
    private static int sceneDelay;
    private static int sceneFrame;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private static int[] slotHeight;

    /**
     * Set once a cut-drag event arrives or a palette option is chosen; resetSelection3 clears it.
     */
    private static boolean dirty = false;
    /**
     * Set by renderSlice whenever the number of cuts left changes.
     */
    private static boolean moved;
    private static int boardWidth      = 560;
    private static int columnX2        = 560 + 120;
    private static int baseY           = 120;
    private static int baseX2          = 160;
    private static int levelIndex2;
    private static int cutPointCount;
    private static int cutRow;
    private static boolean dragging2;
    private static boolean cutFlash;
    private static int flashTimer;
    /**
     * Drag start in rotated coordinates, set back to -1 after each release; endX and endY2 follow
     * the live pointer.
     */
    private static int startX, startY, endX, endY2;
    private static int crossX, crossY;
    /**
     * Filled in consecutive pairs, each pair being one cut's two edge crossings; addCutPoint caps
     * it at six points, so three cuts.
     */
    private static int[][] cutPoints;
    private static int[][] pointsB;
    /**
     * Per-edge crossing counts, indexed by the edge's starting vertex in the level polygon.
     */
    private static int[] cellStates;
    private static Sprite transition;
    private static boolean dialogPending;

    /**
     * Palette index 0 to 4, or -1 when nothing is chosen.
     */
    private static int selectedOption;
    /**
     * Palette index per polygon, or -1 to draw it white.
     */
    private static int[] colorAssign;
    private static int touchXCopy, touchYCopy;

    private static void updateSlice() {
        // Maps the pointer into the rotated space every frame so the preview line tracks the
        // finger.
        endX = Game.lastPointerY;
        endY2 = 480 - Game.lastPointerX;

        if (Game.currentEvent != null && Game.currentEvent.type == 357) {
            dirty = true;
            if (Game.isPaused) {
                dragging2 = true;
                startX = Game.pressY;
                startY = 480 - Game.pressX;
            }
        }
        if (Game.firePressed) {
            dragging2 = false;
            if (Game.currentEvent != null && Game.currentEvent.type == 357
                    && Game.currentEvent.containsPoint(Game.pressX, Game.pressY)) {

                int pts = 0;
                int[][] lastIntersection = new int[2][2];
                int lastEdge = -1;

                // With six stored points no further cut fits, so the release only triggers the
                // warning flash.
                if (cutPointCount >= 6) {
                    cutFlash = true;
                } else if (startX != -1 && startX != -1) {
                    // find intersections with polygon edges
                    for (int i = 0; i < GameListener.levelPolygons[levelIndex2].length; i++) {
                        int next = (i + 1) % GameListener.levelPolygons[levelIndex2].length;
                        // Only strict crossings count, which also guarantees the two lines are not
                        // parallel, so the divisions below never hit a zero denominator.
                        if (segmentsCross(startX, startY, endX, endY2,
                                GameListener.levelPolygons[levelIndex2][i][0], GameListener.levelPolygons[levelIndex2][i][1],
                                GameListener.levelPolygons[levelIndex2][next][0], GameListener.levelPolygons[levelIndex2][next][1])) {
                            int ax = startX, ay = startY, bx = endX, by = endY2;
                            int cx = GameListener.levelPolygons[levelIndex2][i][0], cy = GameListener.levelPolygons[levelIndex2][i][1];
                            int dx2 = GameListener.levelPolygons[levelIndex2][next][0], dy2 = GameListener.levelPolygons[levelIndex2][next][1];
                            // Line-line intersection in integer maths, truncated toward zero. For
                            // the drag (0,0)-(10,10) against edge (0,10)-(10,0), crossX is -1000 /
                            // -200 = 5 and crossY is 1000 / 200 = 5.
                            crossX = ((bx - ax) * (cx - dx2) * (cy - ay) - cx * (bx - ax) * (cy - dy2) + ax * (by - ay) * (cx - dx2)) / ((by - ay) * (cx - dx2) - (bx - ax) * (cy - dy2));
                            crossY = ((by - ay) * (cy - dy2) * (cx - ax) - cy * (by - ay) * (cx - dx2) + ay * (bx - ax) * (cy - dy2)) / ((bx - ax) * (cy - dy2) - (by - ay) * (cx - dx2));
                            pts++;
                            lastEdge = i;
                            cellStates[lastEdge]++;
                            lastIntersection[pts - 1][0] = crossX;
                            lastIntersection[pts - 1][1] = crossY;
                        }
                    }
                    // A cut is accepted only when the drag crosses exactly two edges; the pair is
                    // stored so the renderer can join them.
                    if (pts == 2) {
                        addCutPoint(lastIntersection[0][0], lastIntersection[0][1]);
                        addCutPoint(lastIntersection[1][0], lastIntersection[1][1]);
                    } else if (lastEdge != -1) {
                        cellStates[lastEdge]--;
                    }
                }
            }
            // Clearing the start marks that no drag is in progress until the next press.
            startX = startY = -1;
        }
        // Once a pending transition sprite finishes, the cut state is reset and the current event
        // is dropped, so the old event cannot start a new drag.
        if (dialogPending && transition != null && transition.isDone()) {
            resetPath();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
        if (cutFlash) {
            // The warning stays up for 21 frames.
            if (++flashTimer > 20) {
                flashTimer = 0;
                cutFlash = false;
            }
        }
    }

    private static void renderSlice() {
        // Cuts still available: six points gives 0, two points gives 2, none gives 3.
        int pieces = (6 - cutPointCount) >> 1;
        if (cutRow != pieces) { moved = true; cutRow = pieces; }

        // Only called with the remaining-cut count, so the panel shows cuts left rather than cuts
        // made.
        drawScorePanel(pieces, 0x8A, 545, 110);

        Game.sprites[107].draw(Game.screenGraphics, GameListener.levelX[levelIndex2], GameListener.levelPos[levelIndex2][0], GameListener.levelPos[levelIndex2][1], 0, 0, 0);
        for (int j = 0; j < pointsB.length; j++) {
            Game.sprites[107].draw(Game.screenGraphics, 0, pointsB[j][0], pointsB[j][1], 0, 0, 0);
        }

        Game.screenGraphics.setColor(255);
        // The bound cutPointCount - 1 keeps the loop to complete pairs.
        for (int j = 0; j < cutPointCount - 1; j += 2) {
            drawThickLine(cutPoints[j][0], cutPoints[j][1], cutPoints[j + 1][0], cutPoints[j + 1][1]);
        }

        if (dragging2) {
            // Marks the press point, converted to the same rotated space as startX and startY.
            Game.sprites[107].draw(Game.screenGraphics, 9, Game.pressY, 480 - Game.pressX, 0, 0, 0);
            // The preview is drawn five times with one-pixel offsets to give it the same
            // plus-shaped thickness as drawThickLine.
            drawDashedLine(startX, startY, endX, endY2, 20);
            drawDashedLine(startX - 1, startY, endX - 1, endY2, 20);
            drawDashedLine(startX + 1, startY, endX + 1, endY2, 20);
            drawDashedLine(startX, startY - 1, endX, endY2 - 1, 20);
            drawDashedLine(startX, startY + 1, endX, endY2 + 1, 20);
        }
        if (cutFlash) {
            Game.drawWidgetText(123, 0, Game.lookupString(202), 400, 300, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static boolean segmentsCross(int p0x, int p0y, int p1x, int p1y, int p2x, int p2y, int p3x, int p3y) {
        // Each d value is the side of one segment on which an endpoint of the other lies. Opposite
        // signs on both pairs mean a proper crossing, so touching at an endpoint or lying
        // collinear gives false.
        long d1 = (long) (p0x - p2x) * (p1y - p2y) - (p0y - p2y) * (p1x - p2x);
        long d2 = (long) (p0x - p3x) * (p1y - p3y) - (p0y - p3y) * (p1x - p3x);
        long d3 = (long) (p2x - p0x) * (p3y - p0y) - (p2y - p0y) * (p3x - p0x);
        long d4 = (long) (p2x - p1x) * (p3y - p1y) - (p2y - p1y) * (p3x - p1x);
        return d1 * d2 < 0 && d3 * d4 < 0;
    }

    private static void addCutPoint(int pointX, int pointY) {
        // Silently drops points beyond the six slots.
        if (cutPointCount >= 6) return;
        cutPoints[cutPointCount][0] = pointX;
        cutPoints[cutPointCount][1] = pointY;
        cutPointCount++;
    }

    private static void drawThickLine(int x1, int y1, int x2, int y2) {
        // Strokes the centre line and four one-pixel offsets, giving a line about three pixels
        // wide.
        Game.drawLineMirrored(Game.screenGraphics, x1, y1, x2, y2);
        Game.drawLineMirrored(Game.screenGraphics, x1 - 1, y1, x2 - 1, y2);
        Game.drawLineMirrored(Game.screenGraphics, x1 + 1, y1, x2 + 1, y2);
        Game.drawLineMirrored(Game.screenGraphics, x1, y1 - 1, x2, y2 - 1);
        Game.drawLineMirrored(Game.screenGraphics, x1, y1 + 1, x2, y2 + 1);
    }

    private static void drawDashedLine(int x1, int y1, int x2, int y2, int segs) {
        // The step is truncated. For a 105-pixel span over 20 steps it is 5, so the dashes cover
        // 0-5, 10-15 and so on up to 90-95, short of the true end.
        int dx = (x2 - x1) / segs;
        int dy = (y2 - y1) / segs;
        for (int k = 0; k < segs; k++) {
            // Only even steps are drawn, giving segs/2 dashes with equal gaps.
            if (k % 2 == 0) {
                Game.drawLineMirrored(Game.screenGraphics, x1 + k * dx, y1 + k * dy, x1 + (k + 1) * dx, y1 + (k + 1) * dy);
            }
        }
    }

    private static void resetSelection3() {
        dirty = false;
        selectedOption = -1;
        // -1 means the polygon has no colour and is drawn white.
        for (int j = 0; j < colorAssign.length; j++) {
            colorAssign[j] = -1;
        }
    }

    private static void updateSelection() {
        // Touch handling runs only for event type 358 while Game.isPaused is set.
        if (Game.currentEvent != null && Game.currentEvent.type == 358 && Game.isPaused) {
            // record touch point using rotated coordinates
            touchXCopy = Game.pressY;
            touchYCopy = 480 - Game.pressX;

            // The palette is a two-column grid with cells 100 wide and 80 high. A touch at (690,
            // 210) gives row 90/80 = 1 and column 110/100 = 1, so index 3.
            if (pointInRect(touchXCopy, touchYCopy, 580, 120, 200, 240)) {
                selectedOption = ((touchYCopy - 120) / 80) * 2 + (touchXCopy - 580) / 100;
                // The grid has room for six cells but only five options. Index 5 in the
                // bottom-right is rejected, and the early return also skips the transition check
                // for this frame.
                if (selectedOption > 4) {
                    selectedOption = -1;
                    return;
                }
            } else if (selectedOption != -1 && selectedOption < 5 && pointInRect(touchXCopy, touchYCopy, 75, 120, 480, 240)) {
                int ptx = touchXCopy;
                int pty = touchYCopy;
                int chosen = -1;
                int[] signs = new int[4];
                for (int tmpIdx = 0; tmpIdx < GameListener.polygons.length; tmpIdx++) {
                    // Cleared for each polygon because triangles fill only three of the four
                    // slots.
                    for (int k = 0; k < 4; k++) signs[k] = 0;
                    for (int k = 0; k < GameListener.polygons[tmpIdx].length; k++) {
                        int k1 = (k + 1) % GameListener.polygons[tmpIdx].length;
                        signs[k] = crossProduct(ptx, pty,
                                GameListener.polygons[tmpIdx][k][0], GameListener.polygons[tmpIdx][k][1],
                                GameListener.polygons[tmpIdx][k1][0], GameListener.polygons[tmpIdx][k1][1]);
                    }
                    // A point is inside a convex shape when it lies on the same side of every
                    // edge. Any zero sign, meaning a point on an edge, matches no polygon.
                    if (GameListener.polygons[tmpIdx].length == 3) {
                        if ((signs[0] > 0 && signs[1] > 0 && signs[2] > 0) || (signs[0] < 0 && signs[1] < 0 && signs[2] < 0)) {
                            chosen = tmpIdx;
                            break;
                        }
                    } else if (GameListener.polygons[tmpIdx].length == 4) {
                        if ((signs[0] > 0 && signs[1] > 0 && signs[2] > 0 && signs[3] > 0) || (signs[0] < 0 && signs[1] < 0 && signs[2] < 0 && signs[3] < 0)) {
                            chosen = tmpIdx;
                            break;
                        }
                    }
                }
                // The first containing polygon wins; a tap outside every shape changes nothing.
                if (chosen != -1) {
                    colorAssign[chosen] = selectedOption;
                }
            }
        }

        if (selectedOption != -1) {
            dirty = true;
        }

        if (dialogPending && transition != null && transition.isDone()) {
            resetSelection3();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }
    }

    private static void drawOptionButtons() {
        for (int j = 0; j < GameListener.optionColors.length; j++) {
            // The cell positions match the hit-test grid in updateSelection, with frame 15 + j per
            // option.
            Game.sprites[90].draw(Game.screenGraphics, 15 + j, 580 + (j % 2) * 100, 120 + (j / 2) * 80, 0, 0, 0);
        }
        if (selectedOption != -1) {
            // Frame 20 is drawn over the chosen cell as the highlight.
            Game.sprites[90].draw(Game.screenGraphics, 20, 580 + (selectedOption % 2) * 100, 120 + (selectedOption / 2) * 80, 0, 0, 0);
        }
    }

    private static void drawPolygons() {
        for (int tmpIdx = 0; tmpIdx < GameListener.polygons.length; tmpIdx++) {
            int fillColor = -1;
            if (colorAssign[tmpIdx] != -1) {
                fillColor = GameListener.optionColors[colorAssign[tmpIdx]];
            }
            int[][] verts = GameListener.polygons[tmpIdx];
            if (fillColor != -1) {
                Game.screenGraphics.setColor(fillColor);
            } else {
                Game.screenGraphics.setColor(0xFFFFFF);
            }
            // Triangles and quadrilaterals are the only shapes drawn; any other vertex count is
            // skipped.
            if (verts.length == 3) {
                Game.fillTriangleMirrored(verts[0][0], verts[0][1], verts[1][0], verts[1][1], verts[2][0], verts[2][1]);
                Game.screenGraphics.setColor(255);
                for (int k = 0; k < 3; k++) {
                    int next = (k + 1) % 3;
                    drawThickLine(verts[k][0], verts[k][1], verts[next][0], verts[next][1]);
                }
            } else if (verts.length == 4) {
                // The quad is filled as the two triangles 0-1-2 and 2-3-0, which covers the shape
                // only when it is convex.
                Game.fillTriangleMirrored(verts[0][0], verts[0][1], verts[1][0], verts[1][1], verts[2][0], verts[2][1]);
                Game.fillTriangleMirrored(verts[2][0], verts[2][1], verts[3][0], verts[3][1], verts[0][0], verts[0][1]);
                Game.screenGraphics.setColor(255);
                for (int k = 0; k < 4; k++) {
                    int next = (k + 1) % 4;
                    drawThickLine(verts[k][0], verts[k][1], verts[next][0], verts[next][1]);
                }
            }
        }
    }

    private static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        // Edges are inclusive, so a width of 200 accepts 201 columns.
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    // Tests whether point (rx1, ry1) lies in the bounding box of the segment (rw1, rh1)-(rx2, ry2).
    private static boolean rectsOverlap(int rx1, int ry1, int rw1, int rh1, int rx2, int ry2) {
        // The box is normalised so endpoint order does not matter. Endpoints (10,5) and (2,9) give
        // x 2, width 8, y 5, height 4.
        int w = rw1 < rx2 ? rx2 - rw1 : rw1 - rx2;
        int x = rw1 < rx2 ? rw1 : rx2;
        int h = rh1 < ry2 ? ry2 - rh1 : rh1 - ry2;
        int y = rh1 < ry2 ? rh1 : ry2;
        return pointInRect(rx1, ry1, x, y, w, h);
    }

    private static int crossProduct(int ox, int oy, int ax, int ay, int bx, int by) {
        // Twice the signed area of triangle o, a, b, whose sign tells which side of the line from
        // a to b the point o is on. For o (0,0), a (1,0), b (0,1) it is 1.
        return (ax - ox) * (by - oy) - (bx - ox) * (ay - oy);
    }

    private static boolean isCollinear2(int ox, int oy, int ax, int ay, int bx, int by) {
        // Zero area means the three points lie on one line.
        return crossProduct(ox, oy, ax, ay, bx, by) == 0;
    }
}
