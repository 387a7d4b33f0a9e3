/*
 * Runs several touch-driven sprite puzzle boards from static state. Sprites are reset from tables
 * and linked through prev and next into doubly linked queues. Pointer events read from GameCanvas
 * lift a sprite out of a queue, drag it within clamped limits and insert it again at the slot
 * under the release point, and every frame slides the queued sprites toward their slot positions.
 * Geometry helpers test polygon edges for crossings and count how many points fall inside the
 * current level's polygons for a win check. All state is static and shared, so the matching init
 * method must run before its update and draw methods. Every reset clears dirty2, and an active
 * drag sets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member shown is static, so all instances share one board state.
 */
final class GameWorld implements InputListener {

    public static int currentState;
    public static int boardIndex;
    public static Sprite background2;

    private static boolean finished2;

    private static int levelOffset;
    /**
     * Shared sprite pool. Indexes double as queue node ids, because queue walks follow next.index
     * back into this array.
     */
    private static Sprite[] sprites;
    private static Animation popup;
    /**
     * When this is set and popup reports done, the row and column update methods rebuild their
     * layout and clear both fields.
     */
    private static boolean dialogPending;
    private static boolean dragging2;
    private static boolean exitPlayed;
    private static boolean boardSolved;
    private static boolean canMoveLeft;
    private static boolean canMoveRight;
    private static boolean animating3;
    private static boolean canFall;
    private static boolean failed3 = false;
    private static Image background;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;

    private static int bonusStartTime;
    private static int cursorX5;
    private static boolean dirty2;
    private static int currentLevel;      // 当前关卡索引
    /**
     * Number of sprites that resetSpriteLinks restores from spawnTable and chains.
     */
    private static int dragIndex;
    private static int dashTimer;
    private static int selectedSprite;
    private static int hoverSprite;
    private static int ammoCount;
    private static int[] costValues;
    private static int goalCount;
    private static int choice;
    private static int boardX;
    private static int boardY;
    /**
     * Count of live sprites on the drag board. The sprites from bounceForce upward hold the saved
     * copy that restoreSprites copies back.
     */
    private static int bounceForce;
    /**
     * Index of the sprite being dragged on the drag board, or -1. drawSprite draws that sprite at
     * the drag point instead of its stored position.
     */
    private static int dashSpeed;
    /**
     * current and frameTickI are highlighted sprite indexes that drawAllSprites paints after the
     * others, so they sit on top. -1 means none.
     */
    private static int current;
    private static int frameTickI;
    private static int bonusTimer;
    private static boolean moved;
    private static boolean blocked;
    private static int aimAngle;
    private static int dragX2;
    private static int dragY2;
    private static int dragOffset;
    /**
     * Index of the sprite carried on the row board, or -1. The pickup code only ever sets it to 4.
     */
    private static int  dropSlot;
    /**
     * Head index of the row board's queue. It changes when sprite 4 is unlinked from the head or
     * inserted before it.
     */
    private static int bestTimes;
    private static boolean isHidden;
    /**
     * On the column board, bonus is the queue head index and bestScore is the lifted sprite or -1.
     */
    private static int bestScore;
    private static int bonus;
    /**
     * When true, the column queue slides right by half a spacing while a sprite is lifted.
     */
    private static boolean columnShifted;
    private static int columnSpriteCount;
    private static int columnMode;
    private static int columnStartX;
    private static int columnSpacing;

    /**
     * Restores the first dragIndex sprites from spawnTable rows, reading columns 1 to 3 as x, y
     * and level; column 0 is not read. It then chains the sprites in index order and clears the
     * selection and timer.
     */
    private static void resetSpriteLinks() {
        for (int i = 0; i < dragIndex; i++) {
            sprites[i].x = spawnTable[i][1];
            sprites[i].y = spawnTable[i][2];
            sprites[i].level = spawnTable[i][3];
        }
        // Linking is a second pass over the same range. For dragIndex 3 it gives 0<->1<->2, with
        // null at both ends.
        for (int i = 0; i < dragIndex; i++) {
            if (i == dragIndex - 1) {
                sprites[i].next = null;
            } else {
                sprites[i].next = sprites[i + 1];
            }
            if (i == 0) {
                sprites[i].prev = null;
            } else {
                sprites[i].prev = sprites[i - 1];
            }
        }
        dashTimer = 0;
        selectedSprite = -1;
        hoverSprite = -1;
        dirty2 = false;
    }

    /**
     * Polygons are flat arrays of x,y pairs, so a 6-element array has 3 vertices, and each polygon
     * is shifted by its own offset. Every edge of the first is tested against every edge of the
     * second through segmentsCross, and the method returns at the first crossing. The answer
     * depends only on edges crossing.
     */
    private static boolean polygonsOverlap(int[] first, int[] second, int dx1, int dy1, int dx2, int dy2) {
        int count1 = first.length >> 1;
        int count2 = second.length >> 1;

        for (int i = 0; i < count1; i++) {
            // The modulo closes the outline: with 3 vertices, the last edge runs from vertex 2
            // back to vertex 0.
            int next1 = (i + 1) % count1;

            for (int j2 = 0; j2 < count2; j2++) {
                int next2 = (j2 + 1) % count2;

                boolean intersect = segmentsCross(
                        first[i << 1] + dx1,          first[(i << 1) + 1] + dy1,
                        first[next1 << 1] + dx1,      first[(next1 << 1) + 1] + dy1,
                        second[j2 * 2] + dx2,        second[j2 * 2 + 1] + dy2,
                        second[next2 << 1] + dx2,    second[(next2 << 1) + 1] + dy2
                );

                if (intersect) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据编号返回对应方向（0..4），其他编号返回 0
     */
    private static int keyToDirection(int key) {
        int dir = 0;
        // Keys 1 and 2 both give direction 2, and keys 4 and 5 both give 4. Key 3 and any key
        // outside 0..6 both give 0, so a 0 result cannot tell them apart.
        switch (key) {
            case 0:
                dir = 3;
                break;
            case 1:
            case 2:
                dir = 2;
                break;
            case 4:
            case 5:
                dir = 4;
                break;
            case 3:
                dir = 0;
                break;
            case 6:
                dir = 1;
                break;
        }
        return dir;
    }

    private static boolean checkWinCondition() {
        // signs is sized for at most eight edges, and only the first count entries are filled for
        // each polygon.
        int[] signs = new int[8];   // 各边向量与点P的叉积符号（1表示正，-1表示负，0表示共线）
        int inside = 0; // 点P落在多边形内部的次数

        // 遍历所有精灵（P点）
        for (int i = 0; i < 8; i++) {
            // Sprites 0 to 7 are each used as a test point against every polygon of currentLevel.
            // The polygon vertices are offset by sprite 7's position, so the shape moves with that
            // sprite.
            int px = sprites[i].x;
            int py = sprites[i].y;

            // 遍历当前关卡所有多边形
            for (int p = 0; p < polygonTable[currentLevel].length; p++) {
                int count = polygonTable[currentLevel][p].length >> 1;
                int[] poly = polygonTable[currentLevel][p];

                // 判断点P是否在当前多边形的所有边向量的同一侧
                for (int v = 0; v < count; v++) {
                    int nv = (v + 1) % count;
                    // 顶点加上 7 号精灵的坐标得到世界坐标
                    signs[v] = crossProduct(px, py,
                            poly[v * 2] + sprites[7].x, poly[v * 2 + 1] + sprites[7].y,
                            poly[nv << 1] + sprites[7].x, poly[(nv << 1) + 1] + sprites[7].y);
                    // Only the sign of the cross product is kept; for example, 250 becomes 1 and
                    // -3 becomes -1. A zero means the point lies on the edge line, and that fails
                    // both all-positive and all-negative tests.
                    if (signs[v] > 0) {
                        signs[v] = 1;
                    } else if (signs[v] < 0) {
                        signs[v] = -1;
                    }
                }

                // 根据多边形边数判断P是否在内部
                if (count == 3) {
                    if ((signs[0] > 0 && signs[1] > 0 && signs[2] > 0) ||
                            (signs[0] < 0 && signs[1] < 0 && signs[2] < 0)) {
                        inside++;
                    }
                } else if (count == 4) {
                    if ((signs[0] > 0 && signs[1] > 0 && signs[2] > 0 && signs[3] > 0) ||
                            (signs[0] < 0 && signs[1] < 0 && signs[2] < 0 && signs[3] < 0)) {
                        inside++;
                    }
                } else if (count == 7) {
                    if ((signs[0] > 0 && signs[1] > 0 && signs[2] > 0 && signs[3] > 0 &&
                            signs[4] > 0 && signs[5] > 0 && signs[6] > 0) ||
                            (signs[0] < 0 && signs[1] < 0 && signs[2] < 0 && signs[3] < 0 &&
                                    signs[4] < 0 && signs[5] < 0 && signs[6] < 0)) {
                        inside++;
                    }
                }
            }
        }

        // 命中次数为 7 时过关
        if (inside == 7) {
            return true;
        }
        return false;
    }

    private static void resetSelection2() {
        ammoCount = -1;
        dirty2 = false;
    }

    /**
     * 重置拖拽状态
     */
    private static void resetDragState() {
        // costValues[0] starts from the goalCount row of startTable, and the other two counters
        // start at zero.
        costValues[0] = startTable[goalCount][0];
        costValues[1] = 0;
        costValues[2] = 0;
        choice = -1;
        boardX = 0;
        // boardY is a slotTable row index or -1. The chosen row gets column 1 put back to 133
        // before boardY is cleared.
        if (boardY != -1) {
            slotTable[boardY][1] = 133;
            boardY = -1;
        }

        // All three slotTable rows are then reset anyway, so slotTable must have at least three
        // rows.
        for (int i = 0; i < 3; i++) {
            slotTable[i][1] = 133;
        }
        dirty2 = false;
    }

    private static void restoreSprites() {
        // The sprite at i + bounceForce is the saved copy of sprite i. With bounceForce 4, sprite
        // 6 restores sprite 2, so the array must hold at least twice bounceForce entries. Drag,
        // highlight, timer and flags are then cleared.
        for (int i = 0; i < bounceForce; i++) {
            sprites[i].x = sprites[i + bounceForce].x;
            sprites[i].y = sprites[i + bounceForce].y;
            sprites[i].level = sprites[i + bounceForce].level;
        }

        dashSpeed = -1;
        current = -1;
        frameTickI = -1;
        bonusTimer = 0;
        blocked = false;
        aimAngle = 0;
        moved = false;
        dirty2 = false;
    }

    private static void drawSprite(int index, int baseX, int baseY) {
        int frame = 0;
        // Level picks the base frame, from 0 to 15 up to 5 to 34. A level outside 0..5 leaves
        // frame 0.
        switch (sprites[index].level) {
            case 0:
                frame = 15;
                break;
            case 1:
                frame = 18;
                break;
            case 2:
                frame = 21;
                break;
            case 3:
                frame = 24;
                break;
            case 4:
                frame = 31;
                break;
            case 5:
                frame = 34;
                break;
        }
        // Kind 1 adds 2. Otherwise the dragged sprite adds 1, so a dragged level 2 sprite of
        // another kind uses frame 22.
        if (sprites[index].kind == 1) {
            frame += 2;
        } else if (dashSpeed == index) {
            frame++;
        }

        // The dragged sprite is drawn at the drag point lifted by dragOffset, then clamped. x is
        // at least 5 for level 0 or 25 otherwise, and at most 345. y is at least 20 for level 0 or
        // 0 otherwise.
        if (dashSpeed == index) {   // 当前被拖拽的精灵
            int dragX = dragX2;
            int dragY = dragY2 - dragOffset;
            if (dragX < (sprites[dashSpeed].level == 0 ? 5 : 25)) {
                dragX = (sprites[dashSpeed].level == 0 ? 5 : 25);
            }
            if (dragX >= 345) {
                dragX = 345;
            }
            if (dragY < (sprites[dashSpeed].level == 0 ? 20 : 0)) {
                dragY = (sprites[dashSpeed].level == 0 ? 20 : 0);
            }
            // Both drawing paths add 25 and 55 to turn board coordinates into screen coordinates.
            sprites[index].animation.frames.drawFrame(GameCanvas.screenGraphics, frame, dragX + 25, dragY + 55, 0);
            return;
        }
        sprites[index].animation.frames.drawFrame(GameCanvas.screenGraphics, frame, 25 + sprites[index].x, 55 + sprites[index].y, 0);
    }

    private static void drawAllSprites() {
        GameCanvas.setClipRect(0, 0, 432, 240);
        // Paints in layer order: every sprite except the two highlights, then frameTickI, then
        // current, then the dragged sprite with a sheet-76 marker at the unclamped drag point.
        // Each later sprite overlaps the earlier ones.
        for (int i = 0; i < bounceForce; i++) {
            if (current != i && frameTickI != i) {
                drawSprite(i, 25, 55);
            }
        }
        if (frameTickI != -1) {
            drawSprite(frameTickI, 25, 55);
        }
        if (current != -1) {
            drawSprite(current, 25, 55);
        }
        if (dashSpeed != -1) {
            drawSprite(dashSpeed, 25, 55);
            GameCanvas.setColor(0xFFFF0F0F);
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 64, dragX2 + 25, dragY2 + 55, 0);
        }
    }

    private static void initRowLayout() {
        // Sprites 0 to 3 sit in a row at y 155, 52 apart from x 126 (126, 178, 230, 282). Sprite 4
        // is parked above at (217,125) on animation frame 1.
        for (int i = 0; i < 5; i++) {
            sprites[i].x = 126 + i * 52;
            sprites[i].y = 155;
            if (i == 4) {
                sprites[i].x = 217;
                sprites[i].y = 125;
                sprites[i].animation.setFrame(1, -1);
            }
        }
        // Only sprites 0 to 3 are linked, so sprite 4 is outside the queue until it is dropped
        // into the row.
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                sprites[3].next = null;
            } else {
                sprites[i].next = sprites[i + 1];
            }
            if (i == 0) {
                sprites[0].prev = null;
            } else {
                sprites[i].prev = sprites[i - 1];
            }
        }
        bestTimes = 0;   // 队列头索引
        // -1 means nothing is carried.
        dropSlot = -1;
        isHidden = false;   // 队列显示偏移标志
        dirty2 = false;
    }

    // 更新精灵位置和拖拽状态
    private static void updateSpritePositions() {
        // 1. 更新精灵动画位置
        for (int i = 0; i < 5; i++) {
            // Sprite 4 switches back from frame 2 (carried) to frame 1 once it rests at y 155 in
            // the row or y 125 in its parked spot.
            if (i == 4) {
                if (sprites[i].animation.currentFrame() == 2 &&
                        (sprites[i].y == 155 || sprites[i].y == 125)) {
                    sprites[i].animation.setFrame(1, -1);
                }
            }
            sprites[i].animation.setPosition(sprites[i].x, sprites[i].y);
            sprites[i].animation.advance(GameCanvas.frameDelta);
        }

        // 2. 开始拖拽 4 号精灵
        if (GameCanvas.isFinalStage && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 319) {
            dirty2 = true;
            int dy = 240 - GameCanvas.pointerX;
            int dx = GameCanvas.pointerY;
            dropSlot = 4;
            isHidden = false;
            // 精灵跟随触点
            sprites[dropSlot].x = dx;
            // The sprite is held 30 pixels above the touch point.
            sprites[dropSlot].y = dy - 30;
            GameCanvas.currentEvent = null;

            // 从队列中取出（双向链表删除）
            if (sprites[dropSlot].prev != null) {
                if (sprites[dropSlot].next != null) {
                    sprites[dropSlot].prev.next = sprites[dropSlot].next;
                    sprites[dropSlot].next.prev = sprites[dropSlot].prev;
                } else {
                    sprites[dropSlot].prev.next = null;
                }
            } else {
                if (sprites[dropSlot].next != null) {
                    sprites[dropSlot].next.prev = null;
                    bestTimes = sprites[dropSlot].next.index;
                }
            }
            sprites[4].animation.setFrame(2, -1);
        }

        // 3. 拖拽中限制位置
        if (GameCanvas.bonusActive && dropSlot != -1) {
            int dy = 240 - GameCanvas.pointerX;
            int dx = GameCanvas.pointerY;

            if (dy < 115) {
                if (dx <= 100) {
                    dx = 100;
                } else if (dx >= 308) {
                    dx = 308;
                }
                if (dy <= 112) {
                    dy = 112;
                }
            } else {
                if (dx <= 100) {
                    dx = 100;
                } else if (dx >= 308) {
                    dx = 308;
                }
                if (dy <= 115) {
                    dy = 115;
                } else if (dy - 60 >= 167) {
                    dy = 60 + 167;
                }
            }
            sprites[dropSlot].x = dx;
            sprites[dropSlot].y = dy - 30;
            GameCanvas.currentEvent = null;
        }

        if (GameCanvas.fireHeld && dropSlot != -1) {
            // On release, the point is lifted 15 pixels. At y 115 or more, the sprite joins the
            // row; above that, it goes back to its parked spot.
            int dy = 240 - GameCanvas.pointerX - 15;
            int dx = GameCanvas.pointerY;

            if (dy >= 115) {
                // 释放到队列：插入到指定位置
                if (dx <= 100) {
                    dx = 100;
                } else if (dx >= 308) {
                    dx = 308;
                }
                sprites[dropSlot].x = dx;
                sprites[dropSlot].y = 155;
                // isHidden moves the slide target from 126 to 100, so the row shifts left to make
                // room for a fifth sprite.
                isHidden = true;

                // 遍历队列找到插入位置
                int slot = 0;
                int walk = bestTimes;   // 从队列头开始
                while (walk != -1) {
                    // The target slot is (dx - 74) / 52, so dx 200 gives slot 2 and sprite 4 goes
                    // in before the third queued sprite. If the queue is shorter, the walk reaches
                    // the tail and sprite 4 is appended there.
                    if (slot == (dx - 74) / 52) {   // 目标槽位
                        if (sprites[walk].prev != null) {
                            sprites[walk].prev.next = sprites[4];
                            sprites[4].prev = sprites[walk].prev;
                            sprites[4].next = sprites[walk];
                            sprites[walk].prev = sprites[4];
                        } else {
                            bestTimes = 4;
                            sprites[4].prev = null;
                            sprites[4].next = sprites[walk];
                            sprites[walk].prev = sprites[4];
                        }
                        break;
                    } else {
                        if (sprites[walk].next != null) {
                            walk = sprites[walk].next.index;
                        } else {
                            sprites[4].prev = sprites[walk];
                            sprites[4].next = null;
                            sprites[walk].next = sprites[4];
                            walk = -1;
                        }
                    }
                    slot++;
                }
            } else {
                // 释放在队列上方：恢复初始位置
                sprites[dropSlot].x = 217;
                sprites[dropSlot].y = 125;
            }

            // Every release path clears dropSlot, consumes the event and raises
            // GameCanvas.exitRequested.
            dropSlot = -1;
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        } else {
            // If isFinalStage has ended without a fireHeld release, the carried sprite snaps back
            // to its parked spot.
            if (!GameCanvas.isFinalStage && dropSlot != -1) {
                sprites[dropSlot].x = 217;
                sprites[dropSlot].y = 125;
                dropSlot = -1;
                GameCanvas.currentEvent = null;
                GameCanvas.exitRequested = true;
            }
        }

        // 4. 动画结束后重置布局
        if (dialogPending && popup != null && popup.isDone()) {
            // Once the popup animation is done, the row is rebuilt from scratch, which also undoes
            // any insertion of sprite 4.
            initRowLayout();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        }

        // 5. 队列位置平滑移动
        int walk = bestTimes;
        int slot = 0;
        int targetX = isHidden ? 100 : 126;
        while (walk != -1) {
            if (sprites[walk].x - (targetX + slot * 52) > 2) {
                sprites[walk].x = sprites[walk].x - 2;
            } else if (targetX + slot * 52 - sprites[walk].x > 2) {
                sprites[walk].x = sprites[walk].x + 2;
            } else {
                sprites[walk].x = targetX + slot * 52;
            }
            if (sprites[walk].next != null) {
                walk = sprites[walk].next.index;
            } else {
                walk = -1;
            }
            slot++;
        }
    }

    private static void drawBackground() {
        // Only on the first call, two frames of sheet 89 and the labels " 5" down to " 1" are
        // drawn at x 100, 152, 204, 256 and 308, which is 26 left of each row slot.
        if (GameWorld.firstFrame) {
            GameWorld.firstFrame = false;
            GameCanvas.spriteSheets[89].drawFrame(GameCanvas.screenGraphics, 11, 217, 100, 0);
            GameCanvas.spriteSheets[89].drawFrame(GameCanvas.screenGraphics, 12, 220, 150, 0);
            for (int i = 0; i < 5; i++) {
                GameCanvas.drawTextOnLayer(123, 0, " " + (5 - i), 126 + i * 52 - 26, 172, 17);
            }
        }

        (GameCanvas.screenGraphics = GameWorld.backBuffer).drawImage(GameWorld.background, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            sprites[i].animation.draw();
        }
    }

    private static void initColumnLayout() {
        // Sprites are spaced columnSpacing apart from columnStartX at y 90. Each takes its kind
        // from row columnMode of columnKinds and gets index = i, so queue walks can map nodes back
        // to array slots.
        for (int i = 0; i < columnSpriteCount; i++) {
            sprites[i].x = columnStartX + columnSpacing * i;
            sprites[i].y = 90;
            sprites[i].kind = columnKinds[columnMode][i];
            sprites[i].index = i;
        }
        for (int i = 0; i < columnSpriteCount; i++) {
            if (i == columnSpriteCount - 1) {
                sprites[i].next = null;
            } else {
                sprites[i].next = sprites[i + 1];
            }
            if (i == 0) {
                sprites[i].prev = null;
            } else {
                sprites[i].prev = sprites[i - 1];
            }
        }
        bonus = 0;      // 队列头索引
        bestScore = -1; // 拖拽中的精灵索引
        columnShifted = false;
        dirty2 = false;
    }

    private static void updateColumnDrag() {

        // All three phases need a current event with id 346, and they are tried in order: press,
        // then drag, then release.
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 346) {
            // 1. 按下：从队列中取出精灵开始拖拽
            if (GameCanvas.isFinalStage && bestScore == -1) {
                int dy = 240 - GameCanvas.pressX;
                int dx = GameCanvas.pressY;
                int slot = 0;
                int walk = bonus;
                while (walk != -1) {
                    // The pressed slot is (dx - columnStartX) / columnSpacing. With start 40,
                    // spacing 60 and dx 170, this gives slot 2.
                    if (slot == (dx - columnStartX) / columnSpacing) {
                        bestScore = walk;
                        // Mode 0 only lets kinds 2 and up be lifted, and other modes only kinds 0
                        // and 1. A refused pick returns before the event is consumed.
                        if (columnMode == 0 ) {
                            if (sprites[bestScore].kind < 2) {
                                bestScore = -1;
                                return;
                            }
                        } else if (sprites[bestScore].kind > 1) {
                            bestScore = -1;
                            return;
                        }
                        // Mode 0 keeps y at least 99 and x within 25..375. Other modes keep y at
                        // least 119 and x within 25..365.
                        if (columnMode == 0) {
                            if (dy < 99) {
                                dy = 99;
                            }
                            if (dx < 25) {
                                dx = 25;
                            }
                            if (dx > 375) {
                                dx = 375;
                            }
                        }
                        else {
                            if (dy < 99 + 20) {
                                dy = 99 + 20;
                            }
                            if (dx < 25) {
                                dx = 25;
                            }
                            if (dx + 10 > 375) {
                                dx = 365;
                            }
                        }
                        // The sprite's stored position is 30 left of and 50 above the touch point.
                        sprites[bestScore].x = dx - 30;
                        sprites[bestScore].y = dy - 50;
                        columnShifted = true;   // 队列整体右移
                        // 从队列中取出拖拽的精灵（双向链表删除）
                        if (sprites[bestScore].prev != null) {
                            if (sprites[bestScore].next != null) {
                                sprites[bestScore].prev.next = sprites[bestScore].next;
                                sprites[bestScore].next.prev = sprites[bestScore].prev;
                            } else {
                                sprites[bestScore].prev.next = null;
                            }
                        } else if (sprites[bestScore].next != null) {
                            sprites[bestScore].next.prev = null;
                            bonus = sprites[bestScore].next.index;
                        }
                    }
                    if (sprites[walk].next != null) {
                        walk = sprites[walk].next.index;
                    } else {
                        walk = -1;
                    }
                    slot++;
                }
                GameCanvas.currentEvent = null;
            }
            // 2. 拖拽中：跟随触点
            else if (GameCanvas.bonusActive && bestScore != -1) {
                int dy = 240 - GameCanvas.pointerX;
                int dx = GameCanvas.pointerY;

                // 限制拖拽范围
                if (columnMode == 0) {
                    if (dy < 99) {
                        dy = 99;
                    }
                    if (dx < 25) {
                        dx = 25;
                    }
                    if (dx > 375) {
                        dx = 375;
                    }
                } else {
                    if (dy < 99 + 20) {
                        dy = 99 + 20;
                    }
                    if (dx < 25) {
                        dx = 25;
                    }
                    if (dx + 10 > 375) {
                        dx = 365;
                    }
                }

                sprites[bestScore].x = dx - 30;
                sprites[bestScore].y = dy - 50;
            }
            // 3. 松手，拖拽精灵放回队列
            else if (GameCanvas.fireHeld  && bestScore != -1) {
                int dx = GameCanvas.pointerY;
                columnShifted = false;
                sprites[bestScore].y = 90;

                // 遍历队列找到释放位置（插入队列）
                int slot = 0;
                int walk = bonus; // 从队列头开始
                while (walk != -1) {
                    if (slot == (dx - columnStartX) / columnSpacing) { // 目标槽位
                        if (sprites[walk].prev != null) {
                            sprites[walk].prev.next = sprites[bestScore];
                            sprites[bestScore].prev = sprites[walk].prev;
                            sprites[bestScore].next = sprites[walk];
                            sprites[walk].prev = sprites[bestScore];
                        }
                        else{
                            bonus = bestScore;
                            sprites[bestScore].prev = null;
                            sprites[bestScore].next = sprites[walk];
                            sprites[walk].prev = sprites[bestScore];
                        }
                        break;
                    } else {
                        if (sprites[walk].next != null) {
                            walk = sprites[walk].next.index;
                        } else {
                            sprites[bestScore].prev = sprites[walk];
                            sprites[bestScore].next = null;
                            sprites[walk].next = sprites[bestScore];
                            walk = -1;
                        }
                    }
                    slot++;
                }
                bestScore = -1;
                GameCanvas.exitRequested = true;
            }
        }

        // 4. 拖拽中标记 dirty2
        if (bestScore != -1) {
            dirty2 = true;
        }

        // 5. 动画结束后重置布局
        if (dialogPending && popup != null && popup.isDone()) {
            // Once the popup animation is done, the columns are rebuilt with fresh kinds and
            // links.
            initColumnLayout();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        }

        // 6. 队列整体平滑移动（右移或复位）
        int walk = bonus;
        int slot = 0;
        int targetX = columnShifted ? (columnStartX + columnSpacing / 2) : columnStartX;
        while (walk != -1) {
            if (sprites[walk].x - (targetX + slot * columnSpacing) > 3) {
                sprites[walk].x = sprites[walk].x - 3;
            } else if (targetX + slot * columnSpacing - sprites[walk].x > 3) {
                sprites[walk].x = sprites[walk].x + 3;
            } else {
                sprites[walk].x = targetX + slot * columnSpacing;
            }
            if (sprites[walk].next != null) {
                walk = sprites[walk].next.index;
            } else {
                walk = -1;
            }
            slot++;
        }
    }

    // 绘制精灵及拖拽中的精灵
    private static void drawColumns() {
        // The lifted sprite is also drawn in this loop. It is drawn again on top while the press
        // or drag flag is set.
        for (int i = 0; i < columnSpriteCount; i++) {
            drawSpriteImage(i);
        }
        // 拖拽中的精灵也需要绘制
        if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && bestScore != -1) {
            drawSpriteImage(bestScore);
        }
    }

    // 绘制单个精灵
    private static void drawSpriteImage(int index) {
        // Kinds 0 and 1 map to frames 1 and 0, kinds 2 and 3 keep their own number, and any other
        // kind uses frame 0 of sheet 100. The sprite is drawn at its stored coordinates with no
        // board offset.
        int frame = 0;
        int x = sprites[index].x;
        int y = sprites[index].y;
        switch (sprites[index].kind) {
            case 0:
                frame = 1;
                break;
            case 1:
                frame = 0;
                break;
            case 2:
                frame = 2;
                break;
            case 3:
                frame = 3;
                break;
        }
        GameCanvas.spriteSheets[100].drawFrame(GameCanvas.screenGraphics, frame, x, y, 0);
    }
}
