/*
 * Runs several small pointer-driven puzzles that share one static pool of Actor items: a board of
 * three rows and a tool button drawn by drawPlayfield, a draggable bead chain, a row of balls
 * moved in adjacent pairs, and a row of discs that hop into an empty slot until the layout matches
 * a goal. Each puzzle has a handler that reads Game's pointer flags and current event and changes
 * items, and a draw method that reads the same fields back. Pointer readings become board
 * coordinates as x = lastPointerY and y = 480 - lastPointerX. Handlers set needsRedraw while
 * something is held or moving. The ball and disc handlers rebuild their layout once transition
 * finishes while dialogPending is set.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All state is static and shared, and items is reused with a different meaning by each puzzle, so
 * each handler relies on its own layout method having already filled the items' fields.
 */
final class Scenes implements GameListener {
    public static int score;
    private static int state;
    public static int level;

    private static boolean finished2;
    /**
     * In the ball puzzle, slots 10 and 11 hold the carried pair. In the bead puzzle, previous and
     * startSprite link the items into a doubly linked chain whose head is beadCursor.
     */
    private static Actor[] items;
    private static Actor[] handSprites;
    private static Sprite transition;
    private static boolean bonusPending;
    private static boolean dialogPending;
    private static boolean dirtyFlag = false;
    private static int moveCount3;
    private static boolean needsRedraw = false;
    private static int cellWidth;
    private static int cellHeight;
    private static int frameCounter;

    private static int entered;
    private static int enteredCount;
    private static int slotCount;
    private static int coinCount;

    private static boolean levelComplete;
    private static boolean ended;
    private static int selectedIndex = 0;
    private static int savedValue;

    private static boolean moveMade;
    private static int heldColumn;
    private static int moveCount;

    private static int boardLeft;
    private static int boardTop;
    private static int hintX;
    private static int hintY;
    private static int boardHeight2;
    private static int boardBottom;

    private static int[] cutCursorY;
    private static int[] colCounts;
    private static int cellSize3;
    private static int leftStartX;
    private static int rowBaseY;
    private static int buttonX;
    private static int buttonY;
    private static int altBaseX;
    private static int selectedTool;
    private static int dragX;
    private static int dragY;

    private static boolean dragging;
    private static boolean allStacked;
    private static boolean autoSolving;
    private static boolean onLeftSide;
    private static int[] hintMarks;
    private static int[] beadKinds;
    /**
     * Index of the bead being dragged, or -1 when none is held.
     */
    private static int beadTarget;
    /**
     * Head of the bead chain. Hit tests start here, and a touched bead is relinked to become the
     * new head.
     */
    private static int beadCursor;
    /**
     * All three are -1 when no pair is carried. Otherwise ballB and ballC are the pair's two
     * source slots.
     */
    private static int ballA;
    private static int ballB;
    private static int ballC;
    /**
     * The two adjacent slots that accept a dropped pair. After each accepted drop they move to the
     * pair's old slots.
     */
    private static int ballMin;
    private static int ballMax;

    /**
     * Slot of the disc that is moving, or -1. lineB holds its kind during the move, and emptyIndex
     * is the slot it is heading to.
     */
    private static int lineA;
    private static int lineB;
    private static int emptyIndex;

    private static int levelIndex;
    private static int discCount;
    private static int rowStartX;

    private static int rowSpacing2;
    private static int hitOriginX;
    private static int moveX;
    private static int moveStep;
    private static int moveY;

    /**
     * Draws back to front, so later calls cover earlier ones: hint marker, drag marker or stacked
     * hand, button, the three rows, score panel, and then the held piece and the selected tool on
     * top.
     */
    private static void drawPlayfield() {
        SpriteSheet layer = Game.sprites[91];
        Graphics gfx = Game.screenGraphics;
        int hx = hintX;
        int hy = hintY;
        layer.drawFrame(gfx, 14, hx, hy, 0, 0, 0);
        if (!allStacked) {
            layer = Game.sprites[91];
            gfx = Game.screenGraphics;
            int dx1 = dragX;
            int dy1 = dragY;
            layer.drawFrame(gfx, 3, dx1, dy1, 0, 0, 0);
        } else {
            handSprites[2].sprite.x = 406;
            handSprites[2].sprite.y = 245;
            handSprites[2].sprite.draw();
        }

        // The button uses frame 83 by default and 85 whenever onLeftSide is false. A selected tool
        // on the left side keeps 83.
        int frame = 83;
        if (!autoSolving) {
            if (selectedTool != -1 && onLeftSide) {
                frame = 83;
            } else if (!onLeftSide) {
                frame = 85;
            }

            // The pressed variant frame+1 is drawn only when isGameOver or isPaused is set, the
            // event is 359, nothing is held or dragged, and either onLeftSide is false or a tool
            // is selected; off the left side that means 86 instead of 85.
            if (!Game.isGameOver && !Game.isPaused || Game.currentEvent == null || Game.currentEvent.id != 359
                    || heldColumn != -1 || onLeftSide && (!onLeftSide || selectedTool == -1) || dragging) {
                layer = Game.sprites[76];
                gfx = Game.screenGraphics;
                int bx1 = buttonX;
                int by1 = buttonY;
                layer.drawFrame(gfx, frame, bx1, by1, 0, 0, 0);
            } else {
                layer = Game.sprites[76];
                gfx = Game.screenGraphics;
                int bx2 = buttonX;
                int by2 = buttonY;
                layer.drawFrame(gfx, frame + 1, bx2, by2, 0, 0, 0);
            }
        }

        int i;
        // A row is drawn in the left column when cutCursorY[i] is 0, and at altBaseX when
        // colCounts[i] is nonzero, so the same row can appear in both columns.
        for (i = 0; i < 3; ++i) {
            Game.screenGraphics.setColor(0);
            if (cutCursorY[i] == 0) {
                // Marks 0 and 5 use sheet frame i+mark, and mark 5 also drops 20 pixels. For
                // example, row 1 with mark 5 draws frame 6 at rowBaseY + cellSize3 + 20. Marks 3
                // and 8 draw handSprites[i-1] or handSprites[i+3] instead.
                if (hintMarks[i] == 0 || hintMarks[i] == 5) {
                    layer = Game.sprites[91];
                    gfx = Game.screenGraphics;
                    int fr = i + 0 + hintMarks[i];
                    int lx1 = leftStartX;
                    int ly = rowBaseY + i * cellSize3 + (hintMarks[i] == 5 ? 20 : 0);
                    layer.drawFrame(gfx, fr, lx1, ly, 0, 0, 0);
                } else if (hintMarks[i] == 3) {
                    handSprites[i - 1].sprite.x = leftStartX;
                    handSprites[i - 1].sprite.y = rowBaseY + i * cellSize3;
                    handSprites[i - 1].sprite.draw();
                } else if (hintMarks[i] == 8) {
                    handSprites[i + 3].sprite.x = leftStartX;
                    handSprites[i + 3].sprite.y = rowBaseY + i * cellSize3;
                    handSprites[i + 3].sprite.draw();
                }
            }

            if (colCounts[i] != 0) {
                if (hintMarks[i] == 0 || hintMarks[i] == 5) {
                    layer = Game.sprites[91];
                    gfx = Game.screenGraphics;
                    int fr2 = i + 0 + hintMarks[i];
                    int ax1 = altBaseX;
                    int ly2 = rowBaseY + i * cellSize3 + (hintMarks[i] == 5 ? 20 : 0);
                    layer.drawFrame(gfx, fr2, ax1, ly2, 0, 0, 0);
                } else if (hintMarks[i] == 3) {
                    handSprites[i - 1].sprite.x = altBaseX;
                    handSprites[i - 1].sprite.y = rowBaseY + i * cellSize3;
                    handSprites[i - 1].sprite.draw();
                } else if (hintMarks[i] == 8) {
                    handSprites[i + 3].sprite.x = altBaseX;
                    handSprites[i + 3].sprite.y = rowBaseY + i * cellSize3;
                    handSprites[i + 3].sprite.draw();
                }
            }
        }

        drawScorePanel(moveCount, 140, 590, 90);
        if ((Game.isGameOver || Game.isPaused) && heldColumn != -1 && selectedTool == -1) {
            // Keep the held piece inside the board while it follows the pointer
            i = 480 - Game.lastPointerX - 90;
            int clampedX;
            if (i < boardTop + 30) {
                i = boardTop + 30;
            }

            if (i > boardBottom + 20) {
                i = boardBottom + 20;
            }

            if ((clampedX = Game.lastPointerY) < boardLeft) {
                clampedX = boardLeft;
            }

            if (clampedX > boardLeft + boardHeight2 - 20) {
                clampedX = boardLeft + boardHeight2 - 20;
            }

            layer = Game.sprites[91];
            gfx = Game.screenGraphics;
            int fi0 = 0 + heldColumn;
            // The frame is drawn 30 pixels up and left of the clamped point.
            int sy = i - 30;
            int sx = clampedX - 30;
            layer.drawFrame(gfx, fi0, sx, sy, 0, 0, 0);
        }

        if (selectedTool != -1) {
            layer = Game.sprites[91];
            gfx = Game.screenGraphics;
            int fi = 0 + selectedTool;
            int sx2 = dragX + 20;
            // Tools other than 0 are drawn 10 pixels higher than tool 0.
            int sy2 = dragY + 15 + (selectedTool == 0 ? 0 : -10);
            layer.drawFrame(gfx, fi, sx2, sy2, 0, 0, 0);
        }

        // While autoSolving is set, the button block above is skipped and string 201 is shown in
        // its place.
        if (autoSolving) {
            Game.sprites[123].drawText(Game.screenGraphics, Game.lookupString(201), 400, 185, 3);
        }
    }

    /**
     * Restores the first five items' kinds from beadKinds and releases any held bead. Positions
     * and chain links are left unchanged.
     */
    private static void resetSelection2() {
        int i;
        for (i = 0; i < 5; ++i) {
            items[i].kind = beadKinds[i];
        }

        beadTarget = -1;
        needsRedraw = false;
    }

    /**
     * Bead puzzle input: a press on event 338 picks a bead and relinks it, isGameOver moves it
     * with the pointer, firePressed drops it, and key 6 or fire on event 304 restores the kinds.
     */
    private static void handleInput() {
        int cursorKey = Game.findPressedKey();
        int node;
        int px;
        int py;
        int gx;
        int gy;
        if (Game.isPaused) {
            // On event 341 the first item becomes the target when its kind is 1, with no hit test.
            if (Game.currentEvent != null && Game.currentEvent.id == 341 && items[0].kind == 1) {
                beadTarget = 0;
            }

            if (Game.currentEvent != null && Game.currentEvent.id == 338) {
                // The press is converted to board space. The -70 and -65 in the test below undo
                // the offsets drawUnits adds when drawing.
                py = 480 - Game.pressX;
                px = Game.pressY;
                node = beadCursor;

                // Find the touched item and move it to the front of the chain
                while (node != -1) {
                    // The hit box reaches 50 pixels on each side of the item. For an item at x=80,
                    // px from 100 to 200 hits, because px-70 then falls in 30..130. A kind-4 bead
                    // stops the walk but is never picked.
                    if (items[node].x - 50 <= px - 70 && px - 70 <= items[node].x + 50 &&
                            items[node].y - 50 <= py - 65 && py - 65 <= items[node].y + 50) {
                        if (items[node].kind != 4) {
                            beadTarget = node;
                            // A bead that is not the head is first cut out, joining its two
                            // neighbours. A bead with no startSprite simply becomes the end of the
                            // chain.
                            if (items[node].previous != null) {
                                if (items[node].startSprite != null) {
                                    items[node].previous.startSprite = items[node].startSprite;
                                    items[node].startSprite.previous = items[node].previous;
                                } else {
                                    items[node].previous.startSprite = null;
                                }

                                items[node].previous = null;
                            }

                            // Relinking the bead in front of the old head makes it the last one
                            // reached by drawUnits' backward walk, so it is drawn over the others.
                            if (node != beadCursor) {
                                items[node].startSprite = items[beadCursor];
                                items[beadCursor].previous = items[node];
                                items[node].previous = null;
                                beadCursor = node;
                            }
                        }
                        break;
                    }

                    // startSprite points one bead further from the head. The walk ends when it is
                    // null.
                    if (items[node].startSprite != null) {
                        node = items[node].startSprite.index;
                    } else {
                        node = -1;
                    }
                }
            }

            // The event is consumed on every frame in which isPaused is set, whether or not a bead
            // was hit.
            Game.currentEvent = null;
        }

        // While isGameOver is set, the held bead follows the pointer, with x kept within 50..320
        // and y within 50..300.
        if (Game.isGameOver && beadTarget != -1) {
            py = 480 - Game.lastPointerX;
            px = gx = Game.lastPointerY - 70;
            gy = py - 65;
            if (gx <= 50) {
                gx = 50;
            } else if (gx >= 320) {
                gx = 320;
            }

            if (gy <= 50) {
                gy = 50;
            } else if (gy >= 300) {
                gy = 300;
            }

            items[beadTarget].x = gx;
            items[beadTarget].y = gy;
            Game.currentEvent = null;
        }

        // On fire, the bead takes its final clamped position and is released, so the next press
        // starts a new pick.
        if (Game.firePressed && beadTarget != -1) {
            py = 480 - Game.lastPointerX;
            px = gx = Game.lastPointerY - 70;
            gy = py - 65;
            if (gx <= 50) {
                gx = 50;
            } else if (gx >= 670) {
                gx = 300;
            }

            if (gy <= 50) {
                gy = 50;
            } else if (gy >= 300) {
                gy = 300;
            }

            items[beadTarget].x = gx;
            items[beadTarget].y = gy;
            beadTarget = -1;
            Game.currentEvent = null;
        }

        if (beadTarget != -1) {
            needsRedraw = true;
        }

        if (cursorKey == 6 || Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 304) {
            resetSelection2();
            Game.currentEvent = null;
        }
    }

    /**
     * Follows previous links from slot 4 until one is null, so the chain head is drawn last. Slot
     * 4 always draws frame 94 at 245,240 in sheet mode 1. Other slots draw only when their kind is
     * 2, as frame slot+16 at x+70, y+65.
     */
    private static void drawUnits() {
        int slot = 4;
        // Walk the chain backwards from the last slot
        while (slot != -1) {
            int offsetY = 65;
            int offsetX = 70;
            if (slot == 4) {
                items[slot].sprite.sheet.setMode(1);
                SpriteSheet layer = items[slot].sprite.sheet;
                Graphics gfx = Game.screenGraphics;
                layer.drawFrame(gfx, 94, 245, 240, 0, 0, 0);
            } else if (items[slot].kind == 2) {
                items[slot].sprite.sheet.setMode(0);
                SpriteSheet layer = items[slot].sprite.sheet;
                Graphics gfx = Game.screenGraphics;
                int ux = items[slot].x + 70;
                int uy = items[slot].y + 65;
                layer.drawFrame(gfx, slot + 16, ux, uy, 0, 0, 0);
            }

            if (items[slot].previous != null) {
                slot = items[slot].previous.index;
            } else {
                slot = -1;
            }
        }

        // Four fixed rectangles are then passed to Game.drawRectMirrored.
        Game.drawRectMirrored(Game.screenGraphics, 450, 70, 150, 50);
        Game.drawRectMirrored(Game.screenGraphics, 450, 360, 150, 50);
        Game.drawRectMirrored(Game.screenGraphics, 450, 200, 150, 80);
        Game.drawRectMirrored(Game.screenGraphics, 70, 65, 350, 350);
    }

    /**
     * Places all 12 slots 45 pixels apart from x=140 on y=250, with kinds from pairKinds, so slot
     * 8 sits at 500 and slot 9 at 545. Setting ballMin 8 and ballMax 9 makes those two slots the
     * first drop target.
     */
    private static void initUnitLayout() {
        for (int i = 0; i < 12; i++) {
            items[i].x = 140 + i * 45;
            items[i].y = 250;
            items[i].index = i;
            items[i].kind = GameListener.pairKinds[i];
        }

        ballA = ballB = ballC = -1;
        ballMin = 8;
        ballMax = 9;
        needsRedraw = false;
    }

    private static void handleBallInput() {
        int ny;
        int mx;
        if (Game.currentEvent != null && Game.currentEvent.id == 336) {
            if (Game.isPaused && ballA == -1) {
                ny = 480 - Game.pressX;
                mx = Game.pressY;
                // The column comes from the press x and is clamped to 0..8, so the pair ballA,
                // ballA+1 stays within slots 0..9. For example, mx=250 gives (250-140)/45 = 2 and
                // picks slots 2 and 3.
                ballA = (mx - 140) / 45;
                if (ballA < 0) {
                    ballA = 0;
                }

                if (ballA > 8) {
                    ballA = 8;
                }

                // Pick up the touched pair of neighbouring balls
                ballC = ballB = ballA;
                ++ballC;
                // Both balls must be non-empty. Their kinds move into carried slots 10 and 11,
                // which are placed 22 pixels either side of the pointer, and the source slots
                // become empty.
                if (items[ballB].kind != 0 && items[ballC].kind != 0) {
                    items[10].kind = items[ballB].kind;
                    items[11].kind = items[ballC].kind;
                    items[ballB].kind = items[ballC].kind = 0;
                    items[10].x = mx - 22;
                    items[11].x = mx + 22;
                    items[10].y = items[11].y = ny;
                } else {
                    // A pick that hits an empty ball is cancelled. Every sprite is synced to its
                    // slot, and the method returns with currentEvent still set.
                    ballA = ballB = ballC = -1;

                    for (int i = 0; i < 12; ++i) {
                        Sprite sp = items[i].sprite;
                        mx = items[i].x;
                        ny = items[i].y;
                        sp.x = mx;
                        sp.y = ny;
                        items[i].sprite.update(Game.frameDelta);
                    }

                    return;
                }
            }

            // While isGameOver is set, the carried pair tracks the pointer.
            if (Game.isGameOver && ballA != -1) {
                ny = 480 - Game.lastPointerX;
                mx = Game.lastPointerY;
                items[10].x = mx - 22;
                items[11].x = mx + 22;
                items[10].y = items[11].y = ny;
            }

            Game.currentEvent = null;
        }

        if (Game.firePressed && ballA != -1) {
            mx = Game.lastPointerY;
            // A drop is accepted strictly between 45 pixels left of ballMin and 45 pixels right of
            // ballMax; for the first target at 500 and 545, that is 455 < mx < 590. If accepted,
            // the pair fills those slots and its old slots become the next target. Otherwise the
            // pair goes back to its source slots.
            if (mx > items[ballMin].x - 45 && mx < items[ballMax].x + 45) {
                items[ballMin].kind = items[10].kind;
                items[ballMax].kind = items[11].kind;
                items[ballB].kind = items[ballC].kind = 0;
                ballMin = ballB;
                ballMax = ballC;
            } else {
                items[ballB].kind = items[10].kind;
                items[ballC].kind = items[11].kind;
                items[ballB].x = 140 + 45 * ballB;
                items[ballC].x = 140 + 45 * ballC;
                items[ballB].y = items[ballC].y = 250;
            }

            // In both cases the source slots snap back to their grid place, the carried pair is
            // emptied and the pick state is cleared.
            items[ballB].x = 140 + 45 * ballB;
            items[ballC].x = 140 + 45 * ballC;
            items[ballB].y = items[ballC].y = 250;
            items[10].kind = items[11].kind = 0;
            ballC = ballB = ballA = -1;
        }

        if (ballA != -1) {
            needsRedraw = true;
        }

        // After the transition sprite finishes while dialogPending is set, the row is rebuilt from
        // pairKinds.
        if (dialogPending && transition != null && transition.isFinished()) {
            initUnitLayout();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }

    }

    private static void drawUnitsAndFrame() {
        int kind = 0;

        int i;
        for (i = 0; i < 12; ++i) {
            // Carried slots 10 and 11 are skipped unless a pair is held.
            if (ballA != -1 || i != 10 && i != 11) {
                // Kind 0 maps to frame 2, kind 1 to frame 0 and kind 2 to frame 1. Any other kind
                // keeps the frame chosen for the previous slot, which is 0 for the first slot.
                if (items[i].kind == 0) {
                    kind = 2;
                }

                if (items[i].kind == 1) {
                    kind = 0;
                }

                if (items[i].kind == 2) {
                    kind = 1;
                }

                SpriteSheet layer = items[i].sprite.sheet;
                Graphics gfx = Game.screenGraphics;
                int mx = items[i].x;
                int ny = items[i].y;
                layer.drawFrame(gfx, kind, mx, ny, 0, 0, 0);
            }
        }

        Game.drawRectMirrored(Game.screenGraphics, 118, 150, 450, 200);
    }

    /**
     * Lays out discCount discs rowSpacing2 apart from rowStartX at y=300, with kinds from
     * startLayouts[levelIndex]; the last slot whose kind is 0 becomes emptyIndex. Empty slots keep
     * their sprites as they were. The move state and the move counter are cleared.
     */
    private static void layoutLevel() {
        for (int i = 0; i < discCount; ++i) {
            items[i].x = rowStartX + rowSpacing2 * i;
            items[i].y = 300;
            items[i].index = i;
            items[i].kind = GameListener.startLayouts[levelIndex][i];
            if (items[i].kind == 0) {
                emptyIndex = i;
            }

            items[i].motion = 0;
            if (items[i].kind != 0) {
                items[i].sprite.setAnimation(0, -1);
                items[i].sprite.x = items[i].x;
                items[i].sprite.y = items[i].y;
            }
        }

        lineA = -1;
        moveStep = 0;
        needsRedraw = false;
        moveCount3 = 0;
    }

    private static void updateLevel() {
        if (Game.currentEvent != null && Game.currentEvent.id == 345) {
            // After 99 moves, further events on 345 only set dirtyFlag.
            if (moveCount3 >= 99) {
                dirtyFlag = true;
                Game.currentEvent = null;
                return;
            }

            if (Game.firePressed && lineA == -1) {
                int py = 480 - Game.lastPointerX;
                int px = Game.lastPointerY;
                // Only presses whose board y lies strictly between 210 and 350 count. Others
                // return with the event still set.
                if (py <= 210 || py >= 350) {
                    return;
                }

                // A disc may only jump into the empty slot from at most two places away
                int dist;
                if (px < hitOriginX || (px - hitOriginX) / rowSpacing2 >= discCount) {
                    return;
                }
                // The slot index is (px - hitOriginX) / rowSpacing2. A slot more than two away
                // from the empty one, or the empty slot itself, gets motion 1 (animation 1 played
                // once), and no move starts.
                if ((dist = Math.abs(emptyIndex - (lineA = (px - hitOriginX) / rowSpacing2))) > 2 || lineA == emptyIndex) {
                    items[lineA].motion = 1;
                    lineA = -1;
                    return;
                }

                moveX = items[lineA].x;
                moveY = items[lineA].y;
                // Each call moves the disc one eighth of the gap; for example, a 120-pixel gap
                // gives a step of 15. A negative step picks motion 3 and a positive one picks
                // motion 2. A zero step leaves the motion unchanged.
                moveStep = (items[emptyIndex].x - moveX) / 8;
                if (moveStep < 0) {
                    items[lineA].motion = 3;
                } else if (moveStep > 0) {
                    items[lineA].motion = 2;
                }

                // The disc's kind is kept in lineB and its slot is emptied at once, and the move
                // is counted.
                lineB = items[lineA].kind;
                items[lineA].kind = 0;
                ++moveCount3;
                moveMade = true;
            }

            Game.currentEvent = null;
        }

        if (lineA != -1) {
            needsRedraw = true;
        }

        if (dialogPending && transition != null && transition.isFinished()) {
            layoutLevel();
            dialogPending = false;
            transition = null;
            Game.currentEvent = null;
        }

        int idx;
        // The moving disc slides by moveStep on each call while its animation plays once. The move
        // lands when the animation finishes, not when the distance is covered: the empty slot
        // takes lineB and the source slot becomes the new empty slot.
        if (lineA != -1) {
            switch (items[lineA].motion) {
                case 2:
                case 3:
                    moveX += moveStep;
                    items[lineA].sprite.setAnimation(items[lineA].motion == 3 ? 3 : 2, 1);
                    items[lineA].sprite.x = moveX;
                    items[lineA].sprite.y = moveY;
                    items[lineA].sprite.update(Game.frameDelta);
                    if (items[lineA].sprite.isFinished()) {
                        items[emptyIndex].kind = lineB;
                        items[lineA].kind = 0;
                        items[emptyIndex].motion = 0;
                        emptyIndex = lineA;
                        lineA = -1;
                        moveStep = 0;
                    }
                default:
            }
        }

        // Discs with motion 0 keep animation 0 in step with their slot. Motion 1 plays animation 1
        // once and then returns to 0. Moving discs are handled above and skipped here.
        for (idx = 0; idx < discCount; ++idx) {
            if (items[idx].motion == 0) {
                items[idx].sprite.setAnimation(0, 1);
                items[idx].sprite.x = items[idx].x;
                items[idx].sprite.y = items[idx].y;
                items[idx].sprite.update(Game.frameDelta);
            } else if (items[idx].motion == 1) {
                items[idx].sprite.setAnimation(1, 1);
                items[idx].sprite.x = items[idx].x;
                items[idx].sprite.y = items[idx].y;
                items[idx].sprite.update(Game.frameDelta);
                if (items[idx].sprite.isFinished()) {
                    items[idx].motion = 0;
                }
            }
        }

        // The level is solved once every disc matches the goal layout
        int i;
        for (i = 0; i < discCount && items[i].kind == GameListener.goalLayouts[levelIndex][i]; ++i) {
        }

        // A full match ends the puzzle by setting state 8, the bonus and finished flags, and
        // exitRequested.
        if (i == discCount) {
            state = 8;
            bonusPending = true;
            finished2 = true;
            levelComplete = false;
            ended = false;
            Game.currentEvent = null;
            Game.exitRequested = true;
        }

    }

}
