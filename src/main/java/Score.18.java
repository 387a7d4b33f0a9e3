/**
 * Runs two small puzzle screens that share static state: a cutting screen, where a cursor draws
 * straight strokes across the polygon `FrameSink.cutShapes[levelIndex3]`, and a painting screen,
 * where a palette slot is picked and applied to convex regions from `FrameSink.paintRegions`. Each
 * screen has an update method that reads keys once per frame and changes the fields, and render
 * methods that draw only from those fields. A stroke that crosses the polygon's outline exactly
 * twice becomes a cut, stored as two vertices, with at most three cuts. Both screens leave through
 * key 17, or an action on the focus with code 304, which clears the event fields and switches to
 * state 1.
 */
final class Score implements FrameSink {
    
    public static int level;
    public static int bestScore;
    public static int bonusCount;
    private static Sprite[] pieces;
    private static Animation panel;
    /**
     * Cleared together with `hasEvent` whenever either screen is left through its exit key.
     */
    private static Animation pendingEvent;
    private static boolean hasEvent;
    /**
     * Set when a stroke starts or while a palette slot is held; only `resetSelection2` clears it.
     */
    private static boolean needsRedraw;
    /**
     * Set by `renderTrace` when the count of remaining cuts changes; nothing here clears it.
     */
    private static boolean boardChanged;
    private static int lineWidth;
    private static int pointerX;
    private static int choiceIndex;
    private static int rangeMin;
    private static int levelIndex;
    private static int dirState;
    private static int chainStart;
    /**
     * Picks the polygon in `cutShapes` and its frame and origin, so update and render must agree
     * on it.
     */
    private static int levelIndex3;
    /**
     * Number of vertices stored in `selectedCells`, from 0 to 6, and two per accepted cut.
     */
    private static int pointCount;
    private static int hintLevel;
    private static boolean drawingLine;
    private static boolean isLost;
    /**
     * Counts updates while `isLost` is set, so the message stays up for a fixed number of frames.
     */
    private static int failTimer;
    /**
     * Entries 2k and 2k+1 are the two ends of cut k.
     */
    private static int[][] selectedCells;
    /**
     * Start of the current stroke; -1 means no stroke is open.
     */
    private static int startX;
    private static int startY;
    /**
     * The free end of the stroke: the cursor position before this update's movement, so it trails
     * the cursor by one move.
     */
    private static int endX2;
    private static int endY;
    private static int anchorX;
    private static int anchorY;
    private static int[][] markerPoints;
    private static int hitX;
    private static int hitY;
    /**
     * One counter per edge of the current polygon, raised for each crossing that was kept.
     */
    private static int[] hitCounts;
    /**
     * Palette slot chosen for each paint region, with -1 for unpainted.
     */
    private static int[] orders;
    private static int selectedSlot;
    /**
     * Snapshot of the painting cursor, taken at the moment of the press.
     */
    private static int shapeX;
    private static int shapeY;
    private static int optionX;
    private static int optionY;

    /**
     * Moves the cursor, opens or closes a stroke on key 11 or 5, and turns a closed stroke into a
     * cut when it crosses the outline exactly twice.
     */
    private static void updateDrawing() {
        int pressed = GameCanvas.findFirstKeyPressed();
        
        // Copied before the cursor moves, so the end used below is last frame's cursor position.
        endX2 = anchorX;
        endY = anchorY;
        if (GameCanvas.wasBackPressed()) {
            // Each move is refused if it would leave the open box 5 < x < 171 and 50 < y < 195.
            if (anchorY - 2 > 50) {
                anchorY -= 2;
            }
        }

        if (GameCanvas.wasCancelPressed()) {
            if (anchorY + 2 < 195) {
                anchorY += 2;
            }
        }

        if (GameCanvas.wasSelectPressed()) {
            if (anchorX - 2 > 5) {
                anchorX -= 2;
            }
        }

        if (GameCanvas.wasConfirmPressed()) {
            if (anchorX + 2 < 171) {
                anchorX += 2;
            }
        }

        if (pressed == 11 || pressed == 5) {
            if (!drawingLine) {
                needsRedraw = true;
                drawingLine = true;
                startX = anchorX;
                startY = anchorY;
            } else {
                drawingLine = false;
                
                int hits = 0;
                int[][] seq;
                int hitEdge;
                seq = new int[2][2];
                hitEdge = -1;
                int intersectCount = 0;
                // With all six vertices used, closing another stroke only shows the failure
                // message.
                if (pointCount >= 6) {
                    isLost = true;
                } else if (startX != -1 && startX != -1) {
                    int ix = 0;
                    boolean isCross = false;
                    // Tests every edge of the polygon, with the modulo joining the last vertex
                    // back to the first.
                    while (ix < FrameSink.cutShapes[levelIndex3].length) {
                        int vi2 = (ix + 1) % FrameSink.cutShapes[levelIndex3].length;
                        isCross = segmentsCross(startX, startY, endX2, endY,
                                FrameSink.cutShapes[levelIndex3][ix][0], FrameSink.cutShapes[levelIndex3][ix][1],
                                FrameSink.cutShapes[levelIndex3][vi2][0], FrameSink.cutShapes[levelIndex3][vi2][1]);
                        if (isCross) {
                            // Integer line-line intersection. The denominators cannot be zero,
                            // because a strict crossing rules out parallel lines. Example: a
                            // stroke (0,0)-(10,10) and an edge (0,10)-(10,0) give hitX = -1000 /
                            // -200 = 5 and hitY = 1000 / 200 = 5.
                            int x1 = startX;
                            int y1 = startY;
                            int x2 = endX2;
                            int y2 = endY;
                            int x3 = FrameSink.cutShapes[levelIndex3][ix][0];
                            int y3 = FrameSink.cutShapes[levelIndex3][ix][1];
                            int x4 = FrameSink.cutShapes[levelIndex3][vi2][0];
                            int y4 = FrameSink.cutShapes[levelIndex3][vi2][1];
                            // point where the stroke meets this edge of the shape
                            hitX = ((x2 - x1) * (x3 - x4) * (y3 - y1) - x3 * (x2 - x1) * (y3 - y4)
                                    + x1 * (y2 - y1) * (x3 - x4))
                                    / ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
                            hitY = ((y2 - y1) * (y3 - y4) * (x3 - x1) - y3 * (y2 - y1) * (x3 - x4)
                                    + y1 * (x2 - x1) * (y3 - y4))
                                    / ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
                            hits++;
                            hitEdge = ix;
                            hitCounts[hitEdge]++;
                            // `seq` keeps the crossing points in edge order for the two-hit case
                            // below.
                            seq[intersectCount][0] = hitX;
                            seq[intersectCount][1] = hitY;
                            intersectCount++;
                        }
                        ix++;
                    }
                    // Two crossings mean the stroke passed right through the shape, so both points
                    // become one cut.
                    if (hits == 2) {
                        addVertex(seq[0][0], seq[0][1]);
                        addVertex(seq[1][0], seq[1][1]);
                    } else if (hitEdge != -1) {
                        hitCounts[hitEdge]--;
                    }
                }
                // Clearing the start leaves no open stroke, whether or not a cut was kept.
                startX = -1;
                startY = -1;
            }
        }

        // Leaves the cutting screen after `resetBoard` and clears the pending event before the
        // state switch.
        if (pressed == 17 || GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.code == 304) {
            resetBoard();
            hasEvent = false;
            pendingEvent = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }

        if (isLost) {
            failTimer++;
            // The message clears on the 21st update after it appears.
            if (failTimer > 20) {
                failTimer = 0;
                isLost = false;
            }
        }
    }
    
   
    private static void renderTrace() {
        // Two vertices make one cut, so this is the number of cuts left. For example, pointCount 2
        // gives (6-2)>>1 = 2.
        int barCenterX = (6 - pointCount) >> 1;
        if (hintLevel != barCenterX) {
            boardChanged = true;
            hintLevel = barCenterX;
        }
        drawBar(barCenterX, 138, 106, 36);
        GameCanvas.sprites[106].draw(GameCanvas.graphics, FrameSink.cutShapeFrames[levelIndex3], FrameSink.cutShapeOrigins[levelIndex3][0], FrameSink.cutShapeOrigins[levelIndex3][1], 0);
        for (int i = 0; i < markerPoints.length; i++) {
            GameCanvas.sprites[106].draw(GameCanvas.graphics, 0, markerPoints[i][0], markerPoints[i][1], 0);
        }
        GameCanvas.setDrawColor(255);
        // Draws each finished cut from a vertex pair. The bound pointCount-1 skips a lone last
        // vertex.
        for (int s = 0; s < pointCount - 1; s += 2) {
            drawSegment(selectedCells[s][0], selectedCells[s][1], selectedCells[s + 1][0], selectedCells[s + 1][1]);
        }
        // The open stroke is three one-pixel-offset dashed lines, which thickens it like
        // `drawSegment`.
        if (drawingLine) {
            GameCanvas.sprites[106].draw(GameCanvas.graphics, 9, startX, startY, 0);
            drawDashedLine(startX, startY, endX2, endY, 20);
            drawDashedLine(startX - 1, startY, endX2 - 1, endY, 20);
            drawDashedLine(startX, startY - 1, endX2, endY - 1, 20);
        }
        if (isLost) {
            GameCanvas.sprites[122].draw(GameCanvas.graphics, GameCanvas.lookupString(202), GameCanvas.sprites[122].frameFor(GameCanvas.lookupString(202), 166, 0), 88, 130, 0, 1000, 3);
        }
        // Draws the cursor sprite offset by (-4,-16) from the anchor point.
        GameCanvas.sprites[0].draw(GameCanvas.graphics, 163, anchorX - 4, anchorY - 16, 0);
}
    
    // true when the two segments strictly cross each other
    private static boolean segmentsCross(int segX1, int segX2, int segXY1,
            int segXY2, int segXX1, int segXX2, int segYX2, int segYY1) {
        // d1 and d2 give the side of each edge end relative to the stroke's line. If they are on
        // the same side, or one touches the line (product >= 0), there is no strict crossing.
        long d1 = (long) (segX1 - segXX1) * (segXY2 - segXX2) - (segX2 - segXX2) * (segXY1 - segXX1);
        long d2 = (long) (segX1 - segYX2) * (segXY2 - segYY1) - (segX2 - segYY1) * (segXY1 - segYX2);
        if (d1 * d2 >= 0) return false;
        // d3 and d4 do the same test with the roles swapped, so touching or collinear segments
        // always return false.
        long d3 = (long) (segXX1 - segX1) * (segYY1 - segX2) - (segXX2 - segX2) * (segYX2 - segX1);
        long d4 = (long) (segXX1 - segXY1) * (segYY1 - segXY2) - (segXX2 - segXY2) * (segYX2 - segXY1);
        return d3 * d4 < 0;
    }

    private static void addVertex(int x, int y) {
        // Past six vertices, extra points are dropped without notice.
        if (pointCount >= 6) return;
        selectedCells[pointCount][0] = x;
        selectedCells[pointCount][1] = y;
        pointCount++;
    }

    // draws a line three pixels thick
    private static void drawSegment(int x1, int y1, int x2, int y2) {
        GameCanvas.drawLine(x1, y1, x2, y2);
        GameCanvas.drawLine(x1 - 1, y1, x2 - 1, y2);
        GameCanvas.drawLine(x1, y1 - 1, x2, y2 - 1);
    }
    
    private static void drawDashedLine(int x1, int y1, int x2, int y2, int segs) {
        // The step is truncated, so the dashes stop at x1+segs*dx. Example: a 45-pixel span with
        // 20 segs gives dx 2 and ends 5 pixels short.
        int dx = (x2 - x1) / segs;
        int dy = (y2 - y1) / segs;
        for (int d2 = 0; d2 < segs; d2++) {
            // Only even steps are drawn, which leaves gaps of one step between dashes.
            if (d2 % 2 == 0)
                GameCanvas.drawLine(x1 + d2 * dx, y1 + d2 * dy,
                        x1 + (d2 + 1) * dx, y1 + (d2 + 1) * dy);
        }
    }
    
    /**
     * Returns the painting screen to no slot held and every region unpainted.
     */
    private static void resetSelection2() {
        needsRedraw = false;
        selectedSlot = -1;
        for (int i = 0; i < orders.length; i++) {
            orders[i] = -1;
        }
    }

    /**
     * Moves the painting cursor, picks a palette slot, or paints the region under the cursor, and
     * handles the exit key.
     */
    private static void updateShapeSelection() {
        int pressed = GameCanvas.findFirstKeyPressed();

        // Moves four pixels at a time, within the same open box as the cutting cursor.
        if (GameCanvas.wasBackPressed()) {
            if (optionY - 4 > 50) {
                optionY -= 4;
            }
        }

        if (GameCanvas.wasCancelPressed()) {
            if (optionY + 4 < 195) {
                optionY += 4;
            }
        }

        if (GameCanvas.wasSelectPressed()) {
            if (optionX - 4 > 5) {
                optionX -= 4;
            }
        }

        if (GameCanvas.wasConfirmPressed()) {
            if (optionX + 4 < 171) {
                optionX += 4;
            }
        }

        // Key 11 or 5, or focus code 358, acts at the cursor's current position.
        if (pressed == 11 || pressed == 5 || (GameCanvas.focus != null && GameCanvas.focus.code == 358)) {
            GameCanvas.queueState(17);
            shapeX = optionX;
            shapeY = optionY;
            if (pointInRect(shapeX, shapeY, 48, 70, 80, 60)) {
                // Cells are 40 wide and 20 tall in two columns. Example: (100,95) gives row
                // (95-70)/20 = 1 and column (100-48)/40 = 1, so slot 2*1+1 = 3.
                selectedSlot = 2 * ((shapeY - 70) / 20) + (shapeX - 48) / 40;
                // The inclusive rectangle edges can yield slots past the palette, so anything
                // above 4 is cancelled and the rest of this update is skipped.
                if (selectedSlot > 4) {
                    selectedSlot = -1;
                    return;
                }
            } else if (selectedSlot != -1 && selectedSlot < 5 &&
                pointInRect(shapeX, shapeY, 28, 130, 120, 60)) {
                // Painting needs a held slot and a press inside the canvas box 28..148 by
                // 130..190.
                int px2 = shapeX;
                int py2 = shapeY;
                int x = px2;
                int[] crosses = new int[4];
                int found = -1;

                // find the region whose edges all lie on the same side of the point
                for (int p = 0; p < FrameSink.paintRegions.length; p++) {
                    // Zeroed per region so that a triangle's unused fourth entry stays 0.
                    for (int q = 0; q < 4; q++) crosses[q] = 0;
                    for (int r = 0; r < FrameSink.paintRegions[p].length; r++) {
                        int nx = (r + 1) % FrameSink.paintRegions[p].length;
                        crosses[r] = crossProduct(x, py2,
                                FrameSink.paintRegions[p][r][0], FrameSink.paintRegions[p][r][1],
                                FrameSink.paintRegions[p][nx][0], FrameSink.paintRegions[p][nx][1]);
                    }
                    // The point is inside a convex region when every edge's cross product has the
                    // same strict sign, which works for either winding. A point on an edge gives 0
                    // and counts as outside.
                    if (FrameSink.paintRegions[p].length == 3) {
                        if ((crosses[0] > 0 && crosses[1] > 0 && crosses[2] > 0) ||
                                (crosses[0] < 0 && crosses[1] < 0 && crosses[2] < 0)) {
                            found = p;
                            break;
                        }
                    }
                    if (FrameSink.paintRegions[p].length == 4) {
                        if ((crosses[0] > 0 && crosses[1] > 0 && crosses[2] > 0 && crosses[3] > 0) ||
                                (crosses[0] < 0 && crosses[1] < 0 && crosses[2] < 0 && crosses[3] < 0)) {
                            found = p;
                            break;
                        }
                    }
                }

                // Only the first matching region is painted, and a later press on it replaces its
                // slot.
                if (found != -1) {
                    orders[found] = selectedSlot;
                }
            }
        }

        // While a slot is held, `needsRedraw` stays set every update.
        if (selectedSlot != -1) {
            needsRedraw = true;
        }

        if (pressed == 17 || GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.code == 304) {
            resetSelection2();
            hasEvent = false;
            pendingEvent = null;
            GameCanvas.focus = null;
            GameCanvas.switchState(1, 64, false);
        }
    }
    
    /**
     * Lays out palette frames 15+i with the same two-column grid that the slot formula reads.
     * Frame 20 marks the held slot.
     */
    private static void drawShapeOptions() {
        for (int i = 0; i < FrameSink.paintColors.length; i++) {
            GameCanvas.sprites[89].draw(GameCanvas.graphics, 15 + i, 48 + (i % 2) * 40, 70 + 20 * (i / 2), 0);
        }
        if (selectedSlot != -1) {
            GameCanvas.sprites[89].draw(GameCanvas.graphics, 20, 48 + (selectedSlot % 2) * 40, 70 + 20 * (selectedSlot / 2), 0);
        }
    }

    /**
     * Fills each region with its chosen palette color, or 16777215 when unpainted, then outlines
     * it with thick segments.
     */
    private static void drawShapes() {
        for (int i = 0; i < FrameSink.paintRegions.length; i++) {
            int color = -1;
            if (orders[i] != -1) {
                color = FrameSink.paintColors[orders[i]];
            }
            int[][] vertexInfo = FrameSink.paintRegions[i];
            int colorId = color;
            int[][] shape = vertexInfo;
            if (colorId != -1) {
                GameCanvas.setDrawColor(colorId);
            } else {
                GameCanvas.setDrawColor(16777215);
            }
            if (shape.length == 3) {
                GameCanvas.drawTriangle(shape[0][0], shape[0][1], shape[1][0], shape[1][1], shape[2][0], shape[2][1]);
                GameCanvas.setDrawColor(255);
                for (int k2 = 0; k2 < 3; k2++) {
                    int nk = (k2 + 1) % 3;
                    drawSegment(shape[k2][0], shape[k2][1], shape[nk][0], shape[nk][1]);
                }
            } else if (shape.length == 4) {
                // A quadrilateral is filled as the fan 0-1-2 plus 2-3-0, which covers it fully
                // only when it is convex.
                GameCanvas.drawTriangle(shape[0][0], shape[0][1], shape[1][0], shape[1][1], shape[2][0], shape[2][1]);
                GameCanvas.drawTriangle(shape[2][0], shape[2][1], shape[3][0], shape[3][1], shape[0][0], shape[0][1]);
                GameCanvas.setDrawColor(255);
                for (int k2 = 0; k2 < 4; k2++) {
                    int nk = (k2 + 1) % 4;
                    drawSegment(shape[k2][0], shape[k2][1], shape[nk][0], shape[nk][1]);
                }
            }
        }
    }
    
    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Both edges are inclusive, so a width rw covers rw+1 columns.
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }
 
    // true when the point lies in the box spanned by the two corners
    private static boolean rectsOverlap(int px, int py, int x1, int y1, int x2, int y2) {
        int w1;
        int left1;
        // The corners may come in any order. Example: (10,5) and (2,8) give left 2, top 5, width 8
        // and height 3.
        if (x1 < x2) {
            w1 = x2 - x1;
            left1 = x1;
        } else {
            w1 = x1 - x2;
            left1 = x2;
        }
        int h1;
        int top1;
        if (y1 < y2) {
            h1 = y2 - y1;
            top1 = y1;
        } else {
            h1 = y1 - y2;
            top1 = y2;
        }
        return pointInRect(px, py, left1, top1, w1, h1);
    }

    /**
     * Cross product of (x2-x1, y2-y1) and (x3-x1, y3-y1). Its sign tells which side of the line
     * from (x2,y2) to (x3,y3) the point (x1,y1) lies on, and it is 0 when the three points are
     * collinear.
     */
    private static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
        return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
    }

    private static boolean isCollinear2(int x1, int y1, int x2, int y2, int x3, int y3) {
        // The same cross product as `crossProduct`, true only when the three points lie on one
        // line.
        return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0;
    }
}
