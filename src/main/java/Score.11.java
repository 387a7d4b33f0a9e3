/*
 * Runs four small puzzle panels, each with its own update and paint pair that shares one set of
 * static fields: a five-piece stack where piece 4 is lifted and re-inserted, a row of typed pieces
 * where one piece is lifted and dropped into a new slot, five gem slots filled from a five-gem
 * palette, and a 3x3 grid where each cell takes an unused piece. The stack and row keep their
 * order as a doubly linked list through each piece's prev/next links, starting at stackHead or
 * rowHead, and every frame they slide piece x values toward list positions. Each panel closes on
 * action 17 or on a pointer release over target 304, which resets that panel, clears panelOpen and
 * activePanel, and switches state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Score implements FrameSink {
    /**
     * Shared by the stack and row panels; array index i always matches pieces[i].index, so list
     * links can be followed back to array slots.
     */
    private static Piece[] pieces;
    private static Animation animation;
    private static Animation activePanel;
    private static boolean panelOpen;
    private static boolean pending;
    private static boolean locked;
    private static boolean visible;
    private static boolean loaded = false;
    private static Image backdrop;
    private static Graphics screenGraphics;
    public static boolean backdropDirty = true;
    private static boolean started;
    private static int baseX;
    private static int baseY;
    private static int spanX;
    private static int spanY;
    private static int stepX;
    private static int stepY;
    private static int timer;
    private static boolean changed;
    /**
     * Index of the piece being dragged in the stack panel, or -1 after a drop.
     */
    private static int heldIndex;
    /**
     * Stack slot 0..4 where piece 4 will be inserted; mirrorSlot wraps in step with it.
     */
    private static int cursorSlot;
    private static int mirrorSlot;
    private static int cursorX;
    private static int cursorY;
    /**
     * Array index of the first piece in the stack's linked list; list walks end at -1.
     */
    private static int stackHead;
    private static boolean dropped;
    private static int selectedIndex;
    private static int rowHead;
    private static boolean gapOpen;
    private static int pieceCount;
    private static int puzzleMode;
    private static int rowStartX;
    private static int rowSpacing;
    private static boolean lifted;
    /**
     * Counts resting piece-frames in the row panel; any piece still sliding resets it to 0, and
     * picking up or dropping by key needs at least 10.
     */
    private static int settleTicks;
    private static int lineCount;
    private static int[][] lines;
    private static int chosenGem;
    /**
     * Gem slot 0..4 under the key cursor, or -1 while choosingSlot is false.
     */
    private static int selectedSlot;
    private static boolean choosingSlot;
    private static int[][] slotPositions;
    private static int pickCursor;
    private static int gridCursor;
    private static boolean picking;
    private static int pickChoice;
    /**
     * Per grid cell 0..8, the piece index placed there, or -1 when empty; pieceUsed[p] is 1 while
     * piece p sits in some cell.
     */
    private static int[] cellPieces;
    private static int[] pieceUsed;

    private static void updateStack() {
        for (int i = 0; i < 5; i++) {
            // Piece 4 leaves its held sequence 2 and returns to sequence 1 once it rests at the
            // drop row (y 153) or at the hold spot (y 95).
            if (i == 4 && pieces[i].sprite.getSequence() == 2 && (pieces[i].y == 153 || pieces[i].y == 95)) {
                pieces[i].sprite.setSequence(1, -1);
            }
            // While not dropped, piece 4 waits at the hold position
            if (!dropped && i == 4) {
                pieces[i].sprite.setPosition(88, 95);
            } else {
                pieces[i].sprite.setPosition(pieces[i].x, pieces[i].y);
            }
            // Each sprite is placed before its update, so the sprite tracks this frame's x and y.
            pieces[i].sprite.update(GameCanvas.frameTick);
        }
        int action = GameCanvas.pollAction();
        // A press on target 319 picks up piece 4 and puts it under the pointer, 30 px above the
        // touch point.
        if (GameCanvas.pointerPressed && GameCanvas.touchTarget != null && GameCanvas.touchTarget.id == 319) {
            changed = true;
            int px = GameCanvas.pointerX;
            int py = GameCanvas.pointerY;
            heldIndex = 4;
            dropped = false;
            pieces[heldIndex].x = px;
            pieces[heldIndex].y = py - 30;
            GameCanvas.touchTarget = null;
            // Unlink the held piece from the list
            if (pieces[heldIndex].prev != null) {
                if (pieces[heldIndex].next != null) {
                    pieces[heldIndex].prev.next = pieces[heldIndex].next;
                    pieces[heldIndex].next.prev = pieces[heldIndex].prev;
                } else {
                    pieces[heldIndex].prev.next = null;
                }
            } else if (pieces[heldIndex].next != null) {
                pieces[heldIndex].next.prev = null;
                stackHead = pieces[heldIndex].next.index;
            }
            pieces[4].sprite.setSequence(2, -1);
        }
        if (GameCanvas.pointerDragged && heldIndex != -1) {
            int px = GameCanvas.pointerX;
            int py;
            // Above y 113 the drag is held to x 26..146 and at least y 82. Below, the floor is 113
            // and the ceiling is 203. For example, py 250 gives 250 - 60 = 190 >= 143, so py
            // becomes 203 and the piece y becomes 173.
            if ((py = GameCanvas.pointerY) < 113) {
                if (px <= 26) {
                    px = 26;
                } else if (px >= 146) {
                    px = 146;
                }
                if (py <= 82) {
                    py = 82;
                }
            } else {
                if (px <= 26) {
                    px = 26;
                } else if (px >= 146) {
                    px = 146;
                }
                if (py <= 113) {
                    py = 113;
                } else if (py - 60 >= 143) {
                    py = 203;
                }
            }
            pieces[heldIndex].x = px;
            pieces[heldIndex].y = py - 30;
            GameCanvas.touchTarget = null;
        }
        // While a direction key is held and nothing has been dropped, piece 4 is unlinked again,
        // and left/right moves the insert slot with wraparound, e.g. right from 4 gives 0.
        if ((GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(12) || GameCanvas.isKeyHeld(4)) && !dropped) {
            heldIndex = 4;
            dropped = false;
            GameCanvas.touchTarget = null;
            if (pieces[heldIndex].prev != null) {
                if (pieces[heldIndex].next != null) {
                    pieces[heldIndex].prev.next = pieces[heldIndex].next;
                    pieces[heldIndex].next.prev = pieces[heldIndex].prev;
                } else {
                    pieces[heldIndex].prev.next = null;
                }
            } else if (pieces[heldIndex].next != null) {
                pieces[heldIndex].next.prev = null;
                stackHead = pieces[heldIndex].next.index;
            }
            pieces[4].sprite.setSequence(2, -1);
            if (GameCanvas.rightPressed()) {
                if (++mirrorSlot > 4) {
                    mirrorSlot = 0;
                }
                if (++cursorSlot > 4) {
                    cursorSlot = 0;
                }
            }
            if (GameCanvas.leftPressed()) {
                if (--mirrorSlot < 0) {
                    mirrorSlot = 4;
                }
                if (--cursorSlot < 0) {
                    cursorSlot = 4;
                }
            }
            // The cursor box sits 10 px up and left of the piece now at that array slot.
            cursorX = pieces[cursorSlot].x - 10;
            cursorY = pieces[cursorSlot].y - 10;
        }
        // Confirm drops piece 4 onto the row at y 153 and links it in at cursorSlot. dropped then
        // blocks the key and confirm branches until the stack is reset.
        if ((action == 11 || action == 5) && !dropped) {
            GameCanvas.playEffect(17);
            int px = cursorY - 40;
            changed = true;
            if (px <= 26) {
                px = 26;
            } else if (px >= 146) {
                px = 146;
            }
            pieces[4].y = 153;
            pieces[4].x = px;
            pieces[heldIndex].y = 153;
            dropped = true;
            int slot = 0;
            int node = stackHead;
            // Insert piece 4 before the piece at the cursor slot, or append it at the end
            while (node != -1) {
                if (slot != cursorSlot) {
                    if (pieces[node].next != null) {
                        node = pieces[node].next.index;
                    } else {
                        pieces[4].prev = pieces[node];
                        pieces[4].next = null;
                        pieces[node].next = pieces[4];
                        node = -1;
                    }
                    slot++;
                    continue;
                }
                if (pieces[node].prev != null) {
                    pieces[node].prev.next = pieces[4];
                    pieces[4].prev = pieces[node].prev;
                    pieces[4].next = pieces[node];
                    pieces[node].prev = pieces[4];
                } else {
                    stackHead = 4;
                    pieces[4].prev = null;
                    pieces[4].next = pieces[node];
                    pieces[node].prev = pieces[4];
                }
                break;
            }
            heldIndex = -1;
            GameCanvas.touchTarget = null;
            GameCanvas.needsRepaint = true;
        }
        // Closing calls resetStack before the panel fields are cleared, and the state switch comes
        // last.
        if (action == 17 || GameCanvas.pointerReleased && GameCanvas.touchTarget != null && GameCanvas.touchTarget.id == 304) {
            resetStack();
            panelOpen = false;
            activePanel = null;
            GameCanvas.touchTarget = null;
            GameCanvas.switchState(1, 64, false);
            GameCanvas.needsRepaint = true;
        }
        // Slide the listed pieces one pixel per frame toward their slots
        int node = stackHead;
        int pos = 0;
        int startX;
        // Slots are 30 px apart. After the drop all five fill x 26, 56, 86, 116, 146. While piece
        // 4 is out, the four listed pieces start at 41, a half step in, which centres them.
        if (dropped) {
            startX = 26;
        } else {
            startX = 41;
        }
        while (node != -1) {
            // Pieces move one pixel per frame and snap once within one pixel. For example, the
            // target for position 2 with startX 26 is 86, so a piece at x 90 moves to 89 this
            // frame.
            if (pieces[node].x - (startX + pos * 30) > 1) {
                pieces[node].x = pieces[node].x - 1;
            } else if (startX + pos * 30 - pieces[node].x > 1) {
                pieces[node].x = pieces[node].x + 1;
            } else {
                pieces[node].x = startX + pos * 30;
            }
            if (pieces[node].next != null) {
                node = pieces[node].next.index;
            } else {
                node = -1;
            }
            pos++;
        }
    }

    private static void paintStack() {
        // The labels are drawn only when backdropDirty is set, and before GameCanvas.graphics is
        // switched below, so they go to whichever Graphics was current at that point.
        if (backdropDirty) {
            backdropDirty = false;
            GameCanvas.sprites[88].drawFrame(GameCanvas.graphics, 11, 88, 85, 0);
            GameCanvas.sprites[88].drawFrame(GameCanvas.graphics, 12, 81, 147, 0);
            for (int i = 0; i < 5; i++) {
                // Slot labels count down from 5 to 1, left to right, each centred at x 26 + 30 * i
                // under its slot.
                GameCanvas.drawText(122, 0, new StringBuffer().append(" ").append(5 - i).toString(), 41 + i * 30 - 15, 163, 17);
            }
        }
        (GameCanvas.graphics = screenGraphics).drawImage(backdrop, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            pieces[i].sprite.paint();
        }
        if (!dropped) {
            // The slot marker is only shown before the drop, aligned to the held-state slot x of
            // 41 + 30 * cursorSlot.
            GameCanvas.sprites[31].drawFrame(GameCanvas.graphics, 1, 41 + 30 * cursorSlot - 14, 125, 0);
        }
    }

    private static void resetRow() {
        // Lays pieceCount pieces out from rowStartX at rowSpacing intervals, takes each type from
        // the layout for puzzleMode, then chains them in array order, so rowHead is 0.
        for (int i = 0; i < pieceCount; i++) {
            pieces[i].x = rowStartX + rowSpacing * i;
            pieces[i].y = FrameSink.ROW_Y;
            pieces[i].type = FrameSink.ROW_LAYOUTS[puzzleMode][i];
            pieces[i].index = i;
        }
        for (int i = 0; i < pieceCount; i++) {
            if (i == pieceCount - 1) {
                pieces[i].next = null;
            } else {
                pieces[i].next = pieces[i + 1];
            }
            if (i == 0) {
                pieces[i].prev = null;
            } else {
                pieces[i].prev = pieces[i - 1];
            }
        }
        rowHead = 0;
        // The start selection is piece 2 in mode 0 and piece 0 otherwise, matching which types
        // each mode lets the player lift.
        if (puzzleMode == 0) {
            selectedIndex = 2;
        } else {
            selectedIndex = 0;
        }
        lifted = false;
        gapOpen = false;
        changed = false;
    }

    private static void updateRow() {
        int action;
        // Confirm lifts the selected piece only when not lifted and the row has rested for 10
        // piece-frames. The piece's list position comes from its x: (x - rowStartX) / rowSpacing.
        if (((action = GameCanvas.pollAction()) == 11 || action == 5) && !lifted && settleTicks >= 10 || GameCanvas.pointerPressed && selectedIndex == -1) {
            GameCanvas.switchState(1, 66, false);
            changed = true;
            lifted = true;
            int px = pieces[selectedIndex].x;
            int py = pieces[selectedIndex].y;
            int pos = 0;
            int node = rowHead;
            while (node != -1) {
                if (pos == (px - rowStartX) / rowSpacing) {
                    selectedIndex = node;
                    // Mode 0 only lifts types 2 and up, and other modes only lift types 0 and 1.
                    // Otherwise the selection goes back to its start piece and the lift stops,
                    // though lifted has already been set true.
                    if (puzzleMode == 0) {
                        if (pieces[selectedIndex].type < 2) {
                            selectedIndex = 2;
                            return;
                        }
                    } else if (pieces[selectedIndex].type > 1) {
                        selectedIndex = 0;
                        return;
                    }
                    // The lifted piece is clamped into the play area and raised 20 px. Mode 0
                    // allows x 25..375 and a top of ROW_TOP + 25; other modes allow x up to 365
                    // and a top of ROW_TOP + 45.
                    if (puzzleMode == 0) {
                        if (py < FrameSink.ROW_TOP + 25) {
                            py = FrameSink.ROW_TOP + 25;
                        }
                        if (px < 25) {
                            px = 25;
                        }
                        if (px > 375) {
                            px = 375;
                        }
                    } else {
                        if (py < FrameSink.ROW_TOP + 45) {
                            py = FrameSink.ROW_TOP + 45;
                        }
                        if (px < 25) {
                            px = 25;
                        }
                        if (px > 365) {
                            px = 365;
                        }
                    }
                    pieces[selectedIndex].x = px;
                    pieces[selectedIndex].y = py - 20;
                    gapOpen = true;
                    // Unlink the lifted piece from the row
                    if (pieces[selectedIndex].prev != null) {
                        if (pieces[selectedIndex].next != null) {
                            pieces[selectedIndex].prev.next = pieces[selectedIndex].next;
                            pieces[selectedIndex].next.prev = pieces[selectedIndex].prev;
                        } else {
                            pieces[selectedIndex].prev.next = null;
                        }
                    } else if (pieces[selectedIndex].next != null) {
                        pieces[selectedIndex].next.prev = null;
                        rowHead = pieces[selectedIndex].next.index;
                    }
                }
                if (pieces[node].next != null) {
                    node = pieces[node].next.index;
                } else {
                    node = -1;
                }
                pos++;
            }
            action = -1;
            GameCanvas.touchTarget = null;
        }
        // While lifted, held keys or a drag nudge the piece 5 px per frame, only while x is above
        // 25 or below 151.
        if ((GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(12) || GameCanvas.isKeyHeld(4) || GameCanvas.pointerDragged) && lifted && selectedIndex != -1) {
            if (GameCanvas.leftPressed() && pieces[selectedIndex].x > 25) {
                pieces[selectedIndex].x -= 5;
            }
            if (GameCanvas.rightPressed() && pieces[selectedIndex].x < 151) {
                pieces[selectedIndex].x += 5;
            }
            action = -1;
        }
        if ((GameCanvas.isKeyHeld(10) || GameCanvas.isKeyHeld(3) || GameCanvas.isKeyHeld(12) || GameCanvas.isKeyHeld(4)) && !lifted) {
            // In mode 0 key moves cycle only between pieces 2 and 4. Left from 4 gives 6, and 6 %
            // 4 gives 2. Right from 2 gives 0, which resets to 4.
            if (puzzleMode == 0) {
                if (GameCanvas.leftPressed() && (selectedIndex += 2) > 4) {
                    selectedIndex %= 4;
                }
                if (GameCanvas.rightPressed() && (selectedIndex -= 2) <= 0) {
                    selectedIndex = 4;
                }
            } else {
                // In other modes left and right pick the piece with the nearest smaller or larger
                // x, skipping indices 2 and 4. With no such piece, the selection stays put.
                if (GameCanvas.leftPressed()) {
                    // Nearest selectable piece to the left
                    int best = -1;
                    for (int i = 0; i < pieces.length; i++) {
                        if (i != 2 && i != 4 && pieces[i].x < pieces[selectedIndex].x) {
                            if (best == -1) {
                                best = i;
                            } else if (pieces[i].x > pieces[best].x) {
                                best = i;
                            }
                        }
                    }
                    if (best != -1) {
                        selectedIndex = best;
                    }
                }
                if (GameCanvas.rightPressed()) {
                    // Nearest selectable piece to the right
                    int best = -1;
                    for (int i = 0; i < pieces.length; i++) {
                        if (i != 2 && i != 4 && pieces[i].x > pieces[selectedIndex].x) {
                            if (best == -1) {
                                best = i;
                            } else if (pieces[i].x < pieces[best].x) {
                                best = i;
                            }
                        }
                    }
                    if (best != -1) {
                        selectedIndex = best;
                    }
                }
            }
            action = -1;
        }
        // Dropping puts the piece back at ROW_Y and clears gapOpen. It is then linked in at the
        // slot under its x, or appended, using the same walk as the stack insert.
        if ((action == 11 || action == 5) && lifted && settleTicks >= 10 || GameCanvas.pointerReleased && selectedIndex != -1) {
            GameCanvas.switchState(1, 62, false);
            lifted = false;
            int px = pieces[selectedIndex].x;
            gapOpen = false;
            pieces[selectedIndex].y = FrameSink.ROW_Y;
            int pos = 0;
            int node = rowHead;
            // Insert the lifted piece at the slot under it, or append it at the end
            while (node != -1) {
                // For example, with a hypothetical rowStartX of 20 and rowSpacing of 40, a drop at
                // x 105 gives (105 - 20) / 40 = 2, so the piece goes before the third listed node.
                if (pos != (px - rowStartX) / rowSpacing) {
                    if (pieces[node].next != null) {
                        node = pieces[node].next.index;
                    } else {
                        pieces[selectedIndex].prev = pieces[node];
                        pieces[selectedIndex].next = null;
                        pieces[node].next = pieces[selectedIndex];
                        node = -1;
                    }
                    pos++;
                    continue;
                }
                if (pieces[node].prev != null) {
                    pieces[node].prev.next = pieces[selectedIndex];
                    pieces[selectedIndex].prev = pieces[node].prev;
                    pieces[selectedIndex].next = pieces[node];
                    pieces[node].prev = pieces[selectedIndex];
                } else {
                    rowHead = selectedIndex;
                    pieces[selectedIndex].prev = null;
                    pieces[selectedIndex].next = pieces[node];
                    pieces[node].prev = pieces[selectedIndex];
                }
                break;
            }
            GameCanvas.needsRepaint = true;
        }
        if (action == 17 || GameCanvas.pointerReleased && GameCanvas.touchTarget != null && GameCanvas.touchTarget.id == 304) {
            resetRow();
            panelOpen = false;
            activePanel = null;
            GameCanvas.touchTarget = null;
            GameCanvas.needsRepaint = true;
            GameCanvas.switchState(1, 64, false);
        }
        // Slide the row pieces toward their slots; settleTicks counts frames at rest
        int node = rowHead;
        int pos = 0;
        int startX;
        // While a piece is lifted, the rest shift right by half a spacing so the gap looks centred
        // among them.
        if (gapOpen) {
            startX = rowStartX + rowSpacing / 2;
        } else {
            startX = rowStartX;
        }
        while (node != -1) {
            if (pieces[node].x - (startX + pos * rowSpacing) > 1) {
                settleTicks = 0;
                pieces[node].x = pieces[node].x - 1;
            } else if (startX + pos * rowSpacing - pieces[node].x > 1) {
                settleTicks = 0;
                pieces[node].x = pieces[node].x + 1;
            } else {
                // The cap stops the counter growing without bound: at 1000 it falls back to 10,
                // which still meets the drop and lift threshold.
                if (settleTicks < 1000) {
                    settleTicks++;
                } else {
                    settleTicks = 10;
                }
                pieces[node].x = startX + pos * rowSpacing;
            }
            if (pieces[node].next != null) {
                node = pieces[node].next.index;
            } else {
                node = -1;
            }
            pos++;
        }
    }

    private static void paintRow() {
        for (int i = 0; i < pieceCount; i++) {
            paintRowPiece(i);
        }
        // The selected piece is painted a second time so it lands on top of its neighbours; the
        // marker overlay is drawn only on that piece.
        if (selectedIndex != -1) {
            paintRowPiece(selectedIndex);
        }
    }

    private static void paintRowPiece(int pieceIndex) {
        int frame = 0;
        int px = pieces[pieceIndex].x;
        int py = pieces[pieceIndex].y;
        // Types 0 and 1 use swapped frames (1 and 0), types 2 and 3 use their own number, and any
        // other type falls back to frame 0.
        switch (pieces[pieceIndex].type) {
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
            default:
                break;
        }
        GameCanvas.sprites[99].drawFrame(GameCanvas.graphics, frame, px, py, 0);
        if (pieceIndex == selectedIndex) {
            GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 64, pieces[pieceIndex].x, pieces[pieceIndex].y, 0);
        }
    }

    private static void paintLines() {
        // Clears and clips to the line panel area so thick strokes can't bleed outside it, then
        // restores a 176x220 clip for later drawing.
        GameCanvas.clearRect(400, 70, 350, 250);
        GameCanvas.clipTo(400, 70, 350, 250);
        // Each line is drawn with its four one-pixel neighbours to look thicker
        for (int i = 0; i < lineCount; i++) {
            GameCanvas.drawLine(lines[i][0], lines[i][1], lines[i][2], lines[i][3]);
            GameCanvas.drawLine(lines[i][0] - 1, lines[i][1], lines[i][2] - 1, lines[i][3]);
            GameCanvas.drawLine(lines[i][0], lines[i][1] - 1, lines[i][2], lines[i][3] - 1);
            GameCanvas.drawLine(lines[i][0] + 1, lines[i][1], lines[i][2] + 1, lines[i][3]);
            GameCanvas.drawLine(lines[i][0], lines[i][1] + 1, lines[i][2], lines[i][3] + 1);
        }
        GameCanvas.clipTo(0, 0, 176, 220);
    }

    private static void resetSlots() {
        selectedSlot = -1;
        chosenGem = 4;
        changed = false;
        // Empties every gem slot and marks every gem unused. chosenGem 4 selects the first palette
        // gem, since gems are numbered 4..8.
        for (int i = 0; i < FrameSink.SLOT_GEMS.length; i++) {
            FrameSink.SLOT_GEMS[i] = 0;
        }
        for (int i = 0; i < FrameSink.GEM_USED.length; i++) {
            FrameSink.GEM_USED[i] = 0;
        }
    }

    private static void updateSlots() {
        int action = GameCanvas.pollAction();
        // Palette targets 321..325 select gems 4..8, and slot targets 326..330 address slots 0..4.
        // A tap on a slot places the chosen gem; if the slot already holds a gem, that gem's used
        // flag is cleared first.
        if (GameCanvas.pointerReleased && GameCanvas.touchTarget != null) {
            switch (GameCanvas.touchTarget.id) {
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                    chosenGem = GameCanvas.touchTarget.id - 321 + 4;
                    GameCanvas.touchTarget = null;
                    break;
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    if (chosenGem == -1) {
                        return;
                    }
                    if (FrameSink.SLOT_GEMS[GameCanvas.touchTarget.id - 326] == 0) {
                        FrameSink.SLOT_GEMS[GameCanvas.touchTarget.id - 326] = chosenGem;
                        FrameSink.GEM_USED[chosenGem - 4] = 1;
                        break;
                    }
                    if (FrameSink.SLOT_GEMS[GameCanvas.touchTarget.id - 326] != 0) {
                        FrameSink.GEM_USED[FrameSink.SLOT_GEMS[GameCanvas.touchTarget.id - 326] - 4] = 0;
                        FrameSink.SLOT_GEMS[GameCanvas.touchTarget.id - 326] = chosenGem;
                        FrameSink.GEM_USED[chosenGem - 4] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (action == 11 || action == 5) {
            GameCanvas.playEffect(17);
            changed = true;
            // Confirm toggles between moving over the palette and moving over the slots. Entering
            // slot mode starts at slot 0, and leaving clears the highlight to -1.
            if (!(choosingSlot = !choosingSlot)) {
                selectedSlot = -1;
            } else {
                selectedSlot = 0;
            }
        }
        // Action 7 writes the chosen gem into the highlighted slot, with the same freeing of a
        // replaced gem as the touch path.
        if (action == 7 && choosingSlot) {
            if (FrameSink.SLOT_GEMS[selectedSlot] == 0) {
                FrameSink.SLOT_GEMS[selectedSlot] = chosenGem;
                FrameSink.GEM_USED[chosenGem - 4] = 1;
            } else if (FrameSink.SLOT_GEMS[selectedSlot] != 0) {
                FrameSink.GEM_USED[FrameSink.SLOT_GEMS[selectedSlot] - 4] = 0;
                FrameSink.SLOT_GEMS[selectedSlot] = chosenGem;
                FrameSink.GEM_USED[chosenGem - 4] = 1;
            }
        }
        if (GameCanvas.leftPressed()) {
            if (!choosingSlot) {
                // Outside slot mode, left and right wrap through gems 4..8. Left from 4 gives 4 +
                // (4 - 4 - 1 + 5) % 5 = 8.
                chosenGem = 4 + (chosenGem - 4 - 1 + 5) % 5;
            } else if (selectedSlot == 2) {
                selectedSlot = 3;
            } else {
                selectedSlot = 2;
            }
        }
        if (GameCanvas.rightPressed()) {
            if (!choosingSlot) {
                chosenGem = 4 + (chosenGem - 4 + 1 + 5) % 5;
            } else if (selectedSlot == 3) {
                selectedSlot = 2;
            } else {
                selectedSlot = 3;
            }
        }
        // Up and down walk slots 0, 1, 4 with wraparound and step over the 2/3 pair. Up from 4
        // gives 3, which becomes 1; down from 1 gives 2, which becomes 4. From the pair, up goes
        // to 0 and down goes to 1.
        if (GameCanvas.upPressed() && choosingSlot) {
            if (selectedSlot != 2 && selectedSlot != 3) {
                if ((selectedSlot = (selectedSlot - 1 + 5) % 5) == 2 || selectedSlot == 3) {
                    selectedSlot = 1;
                }
            } else {
                selectedSlot = 0;
            }
        }
        if (GameCanvas.downPressed() && choosingSlot) {
            if (selectedSlot != 2 && selectedSlot != 3) {
                if ((selectedSlot = (selectedSlot + 1 + 5) % 5) == 2 || selectedSlot == 3) {
                    selectedSlot = 4;
                }
            } else {
                selectedSlot = 1;
            }
        }
        if (action == 17 || GameCanvas.pointerReleased && GameCanvas.touchTarget != null && GameCanvas.touchTarget.id == 304) {
            resetSlots();
            panelOpen = false;
            activePanel = null;
            GameCanvas.touchTarget = null;
            choosingSlot = false;
            GameCanvas.switchState(1, 64, false);
        }
    }

    private static void paintSlots() {
        for (int i = 0; i < 3; i++) {
            GameCanvas.sprites[89].drawFrame(GameCanvas.graphics, i, 20, 85 + i * 40, 0);
        }
        GameCanvas.sprites[89].drawFrame(GameCanvas.graphics, 3, 100, 100, 0);
        // Palette gems are 35 px apart in a row at y 57. The highlight frame is drawn first, so
        // gem frame i + 15 shows on top of it.
        for (int i = 0; i < 5; i++) {
            if (chosenGem == i + 4) {
                GameCanvas.sprites[89].drawFrame(GameCanvas.graphics, 20, 8 + i * 35, 57, 0);
            }
            GameCanvas.sprites[89].drawFrame(GameCanvas.graphics, i + 15, 8 + i * 35, 57, 0);
        }
        // A stored gem value doubles as its sprite frame; 0 means empty. The selected slot gets a
        // red 20x19 outline at its position.
        for (int i = 0; i < FrameSink.SLOT_GEMS.length; i++) {
            if (FrameSink.SLOT_GEMS[i] != 0) {
                GameCanvas.sprites[89].drawFrame(GameCanvas.graphics, FrameSink.SLOT_GEMS[i], slotPositions[i][0], slotPositions[i][1], 0);
            }
            if (selectedSlot == i) {
                GameCanvas.graphics.setColor(16711680);
                GameCanvas.graphics.drawRect(slotPositions[i][0], slotPositions[i][1], 20, 19);
            }
        }
    }

    private static void resetGrid() {
        pickCursor = -1;
        gridCursor = 0;
        picking = false;
        changed = false;
        // Every cell starts empty and every piece free, with no pick in progress.
        for (int i = 0; i < cellPieces.length; i++) {
            cellPieces[i] = -1;
        }
        for (int i = 0; i < pieceUsed.length; i++) {
            pieceUsed[i] = 0;
        }
    }

    private static void updateGrid() {
        int action = GameCanvas.pollAction();
        // Moves go over a 3x3 grid; while picking, used pieces are skipped
        if (GameCanvas.rightPressed()) {
            // Outside picking, moves go round all nine cells, with up and down stepping by 3.
            // While picking, moves step through piece indices, by 1 sideways and by 2 vertically,
            // skipping used pieces. For example, from 7 moving right with piece 8 used gives (7 +
            // 2 + 9) % 9 = 0.
            if (!picking) {
                gridCursor = (gridCursor + 1 + 9) % 9;
            } else {
                int step;
                for (step = 1; pieceUsed[(pickCursor + step + 9) % 9] == 1; step++) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (GameCanvas.leftPressed()) {
            if (!picking) {
                gridCursor = (gridCursor - 1 + 9) % 9;
            } else {
                int step;
                for (step = -1; pieceUsed[(pickCursor + step + 9) % 9] == 1; step--) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (GameCanvas.upPressed()) {
            if (!picking) {
                gridCursor = (gridCursor - 3 + 9) % 9;
            } else {
                int step;
                for (step = -2; pieceUsed[(pickCursor + step + 9) % 9] == 1; step -= 2) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (GameCanvas.downPressed()) {
            if (!picking) {
                gridCursor = (gridCursor + 3 + 9) % 9;
            } else {
                int step;
                for (step = 2; pieceUsed[(pickCursor + step + 9) % 9] == 1; step += 2) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (action == 11 || action == 5) {
            changed = true;
            // Confirm on a filled cell empties it and frees its piece. Confirm on an empty cell
            // starts picking at the lowest-numbered unused piece.
            if (!picking) {
                if (cellPieces[gridCursor] != -1) {
                    pieceUsed[cellPieces[gridCursor]] = 0;
                    cellPieces[gridCursor] = -1;
                    GameCanvas.switchState(1, 62, false);
                } else {
                    int step;
                    for (step = 0; pieceUsed[(step + 9) % 9] == 1; step++) {}
                    pickChoice = pickCursor = (step + 9) % 9;
                    picking = true;
                }
            } else {
                // A second confirm places the picked piece in the cell under the grid cursor,
                // marks it used and ends the pick.
                pieceUsed[pickChoice] = 1;
                cellPieces[gridCursor] = pickChoice;
                pickCursor = -1;
                pickChoice = -1;
                picking = false;
                GameCanvas.switchState(1, 66, false);
            }
        }
        // While a pick is open, changed is set again every frame.
        if (pickCursor != -1) {
            changed = true;
        }
        // Closing resets the grid before the panel fields and state change, the same order as the
        // other panels.
        if (action == 17 || GameCanvas.pointerReleased && GameCanvas.touchTarget != null && GameCanvas.touchTarget.id == 304) {
            resetGrid();
            panelOpen = false;
            activePanel = null;
            GameCanvas.touchTarget = null;
            GameCanvas.switchState(1, 64, false);
        }
    }
}
