/*
 * Runs several touch-driven puzzle scenes over one shared static sprite pool. A scene routine
 * draws onto a back buffer. A drag routine reorders a linked stack of tiles. A shelf puzzle lifts
 * an adjacent pair into two holding sprites and drops it into the empty pair. A sliding row puzzle
 * moves pieces into an empty cell and checks the row against a goal layout. All state is static
 * and shared between puzzles, so each init routine must run before that puzzle's update and draw
 * routines, and update routines clear GameCanvas.touchedItem so one touch is not handled twice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the sprite pool, scene progression, rendering, and selected mini-game logic.
 */
final class GameWorld implements InputListener {

    /**
     * Value given to phase when the row puzzle matches its goal layout.
     */
    private static final int PHASE_END = 8;

    /**
     * Row piece modes: MODE_DASH is idle, the literal 1 plays the rejected-tap animation,
     * MODE_SWAP slides right (positive step) and MODE_WAIT slides left (negative step).
     */
    private static final int MODE_DASH = 0;
    private static final int MODE_SWAP = 2;
    private static final int MODE_WAIT = 3;

    private static final int ANIM_STILL = 0;

    private static final int GRID_COLS = 6;

    /**
     * Shelf sprites 0 to 9 are shelf positions; indices HOLD_LEFT and HELD_POP are also laid out
     * by initShelf but serve as the two holding sprites for a lifted pair.
     */
    private static final int SHELF_CAP = 12;
    private static final int HOLD_LEFT = 10;
    private static final int HELD_POP = 11;

    private static int phase;
    public static int score;
    private static boolean finished2;
    private static boolean active2;
    private static Sprite[] sprites;
    private static Sprite[] actors;
    private static Animation popup;
    private static boolean ended;
    private static boolean dialogPending;
    private static boolean failed3 = false;
    private static Image background;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;
    private static int moveCount2;
    private static int cooldown;
    private static int maxOffset;
    private static boolean dirty2;
    private static int bannerX;
    private static int bannerY;
    private static int bannerTimer;
    private static int entered;
    private static int digitCount;
    private static int extraCount;
    private static int keyCount;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static int coinCount;
    private static int cursorX2;
    private static boolean moved;
    private static int cellSize;
    private static int bountyCount;
    private static int boardTop;
    private static int boardLeft;
    private static int buttonX;
    private static int buttonY2;
    private static int boardHeight;
    private static int boardRight;
    private static int[] barSlots;
    private static int[] barSlotsB;
    private static int barSpacing;
    private static int barXA;
    private static int barTop;
    private static int labelX;
    private static int labelY;
    private static int baseY;
    private static int markerY;
    private static int barXB;
    private static int droppedBar;
    private static int focusY;
    private static int handY;
    private static int helpX;
    private static int helpY;
    private static int heldOffsetX;
    private static int heldOffsetY;
    private static boolean animating2;
    private static boolean complete;
    private static boolean failed;
    private static boolean active;
    private static int[] animFrames;
    private static int[] initialKinds;
    private static int selectedTile;
    /**
     * Top of the tile stack; handleDrag walks down from here through prev links, while drawBoard
     * walks up from sprite 4 through next links.
     */
    private static int firstTileIndex;
    private static int shelfSelected;
    private static int shelfLeft;
    private static int shelfRight;
    /**
     * Left position of the empty shelf pair that a dropped pair can land in; rightSlot is its
     * partner, starting as 8 and 9.
     */
    private static int leftSlot;
    private static int rightSlot;
    private static int movingTile;
    private static int movingKind;
    /**
     * Row position whose kind is 0; a piece can only move into this cell.
     */
    private static int emptyIndex;
    private static int levelIndex;
    private static int pieceTotal;
    private static int startX;
    private static int tileSpacing;
    private static int rowBaseX;
    private static int movingX;
    private static int moveStep;
    private static int movingY;
    private static int expectedChain;
    /**
     * Per-column start index for the stack, sized GRID_COLS and filled by initStack.
     */
    private static int[] chainStarts;
    private static int dragCell;
    private static int dragColumn;

    private static void drawScene() {
        // On the first frame only, button frame 14 is drawn to whatever GameCanvas.graphics is
        // before the switch to the back buffer below.
        if(firstFrame) {
            firstFrame = false;
            GameCanvas.animations[91].draw(GameCanvas.graphics, 14, buttonX, buttonY2, 0);
        }
        (GameCanvas.graphics = backBuffer).drawImage(background, 0, 0, 0);
        if(!complete) {
            GameCanvas.animations[91].draw(GameCanvas.graphics, 3, focusY, handY, 0);
        } else {
            actors[2].view.setPosition(markerY, baseY);
            actors[2].view.render();
        }

        // The label uses frame 83 or 85 (85 only when not active), and frame + 1 as the pressed
        // look.
        int frame = 83;
        if(!failed) {
            if(droppedBar != -1 && active) frame = 83;
            else if(!active) frame = 85;

            // The `active && (!active || droppedBar == -1)` term reduces to `active && droppedBar
            // == -1`. The pressed frame is therefore drawn only when the pointer is down on item
            // 359, cellSize is -1, nothing is animating, and the label is not active with no bar
            // dropped.
            if(!GameCanvas.pointerDragged && !GameCanvas.pointerPressed || GameCanvas.touchedItem == null
                    || GameCanvas.touchedItem.id != 359 || cellSize != -1
                    || active && (!active || droppedBar == -1) || animating2) {
                GameCanvas.animations[76].draw(GameCanvas.graphics, frame, labelX, labelY, 0);
            } else {
                GameCanvas.animations[76].draw(GameCanvas.graphics, frame + 1, labelX, labelY, 0);
            }
        }

        // Each of three rows has an A and a B position. A is drawn when its barSlots entry is 0,
        // and B when its barSlotsB entry is non-zero.
        for(int row = 0; row < 3; ++row) {
            GameCanvas.resetClip(0);
            if(barSlots[row] == 0) {
                // animFrames values 0 and 5 draw the static frame row + value, with 5 lowered by
                // 20 px; 3 renders actor row - 1, 8 renders actor row + 3, and any other value
                // draws nothing.
                if(animFrames[row] != 0 && animFrames[row] != 5) {
                    if(animFrames[row] == 3) {
                        actors[row - 1].view.setPosition(barXA, barTop + row * barSpacing);
                        actors[row - 1].view.render();
                    } else if(animFrames[row] == 8) {
                        actors[row + 3].view.setPosition(barXA, barTop + row * barSpacing);
                        actors[row + 3].view.render();
                    }
                } else {
                    GameCanvas.animations[91].draw(GameCanvas.graphics, row + animFrames[row], barXA, barTop + row * barSpacing + (animFrames[row] == 5 ? 20 : 0), 0);
                }
            }
            if(barSlotsB[row] != 0) {
                if(animFrames[row] != 0 && animFrames[row] != 5) {
                    if(animFrames[row] == 3) {
                        actors[row - 1].view.setPosition(barXB, barTop + row * barSpacing);
                        actors[row - 1].view.render();
                    } else if(animFrames[row] == 8) {
                        actors[row + 3].view.setPosition(barXB, barTop + row * barSpacing);
                        actors[row + 3].view.render();
                    }
                } else {
                    GameCanvas.animations[91].draw(GameCanvas.graphics, row + animFrames[row], barXB, barTop + row * barSpacing + (animFrames[row] == 5 ? 20 : 0), 0);
                }
            }
        }
        drawCounter(bountyCount, 140, 322, 44);
        // While the pointer is down with a cell picked and no bar dropped, the picked cell follows
        // the pointer. For example, pointerY 100 gives cursorY 240 - 100 - 45 = 95, which is then
        // clamped to the board bounds.
        if((GameCanvas.pointerDragged || GameCanvas.pointerPressed) && cellSize != -1 && droppedBar == -1) {
            int cursorY = 240 - GameCanvas.pointerY - 45;
            int cursorX = GameCanvas.pointerX;
            if(cursorY < boardLeft + 30) cursorY = boardLeft + 30;
            if(cursorY > boardRight + 10) cursorY = boardRight + 10;
            if(cursorX < boardTop) cursorX = boardTop;
            if(cursorX > boardTop + boardHeight - 20) cursorX = boardTop + boardHeight - 20;
            // The 15 px shift centres the cell image on the clamped cursor point.
            GameCanvas.animations[91].draw(GameCanvas.graphics, cellSize, cursorX - 15, cursorY - 15, 0);
        }
        if(droppedBar != -1) {
            // The held bar is drawn at the hand position plus the held offset, raised 10 px for
            // any bar other than 0.
            GameCanvas.animations[91].draw(GameCanvas.graphics, droppedBar, focusY + heldOffsetX, handY + heldOffsetY + (droppedBar == 0 ? 0 : -10), 0);
        }

        if(failed) {
            GameCanvas.animations[123].draw(GameCanvas.graphics, GameCanvas.getText(201), helpX, helpY, 3);
        }
    }

    private static void resetTiles() {
        // Only the kinds of the first five sprites are restored. Positions and stack links stay as
        // the player left them.
        for(int tile = 0; tile < 5; ++tile) {
            sprites[tile].kind = initialKinds[tile];
        }

        selectedTile = -1;
        dirty2 = false;
    }

    private static void handleDrag() {
        // The key is polled once per call, so a key arriving here is consumed even if no branch
        // uses it.
        int key = GameCanvas.pollKey();
        if(GameCanvas.pointerPressed) {
            // Touching item 341 selects tile 0 while its kind is 1, without changing the stack
            // order.
            if(GameCanvas.touchedItem != null && GameCanvas.touchedItem.id == 341 && sprites[0].kind == 1) {
                selectedTile = 0;
            }

            if(GameCanvas.touchedItem != null && GameCanvas.touchedItem.id == 338) {
                // Y is flipped with 240 minus the coordinate, and 70/65 is removed because
                // drawBoard draws tiles at x + 70, y + 65. For example, a tile at (100,100) is hit
                // by a press at pressX 170, pressY 75.
                int touchY = 240 - GameCanvas.pressY;
                int touchX = GameCanvas.pressX;

                // walk the stack from the top tile down to the one under the pointer
                int tile;
                // Walking from the top down means the topmost overlapping tile wins the hit test.
                for(tile = firstTileIndex; tile != -1; tile = sprites[tile].prev != null ? sprites[tile].prev.index : -1) {
                    if(sprites[tile].x - 50 <= touchX - 70 && touchX - 70 <= sprites[tile].x + 50
                            && sprites[tile].y - 50 <= touchY - 65 && touchY - 65 <= sprites[tile].y + 50) {
                        break;
                    }
                }

                // Kind 4 tiles cannot be picked. A picked tile is unlinked from its place and
                // appended after the current top so it draws last.
                if(tile != -1 && sprites[tile].kind != 4) {
                    selectedTile = tile;
                    // A tile with no next is already the top, so it needs no splicing; if it has
                    // next but no prev, only its successor loses its back link.
                    if(sprites[tile].next != null) {
                        if(sprites[tile].prev != null) {
                            sprites[tile].next.prev = sprites[tile].prev;
                            sprites[tile].prev.next = sprites[tile].next;
                        } else {
                            sprites[tile].next.prev = null;
                        }

                        sprites[tile].next = null;
                    }

                    // The old top's next now points to the moved tile, and firstTileIndex is
                    // updated so the next hit test starts from it.
                    if(tile != firstTileIndex) {
                        sprites[tile].prev = sprites[firstTileIndex];
                        sprites[firstTileIndex].next = sprites[tile];
                        sprites[tile].next = null;
                        firstTileIndex = tile;
                    }
                }
            }

            GameCanvas.touchedItem = null;
        }

        // While dragging, the held tile follows the pointer minus the drawing offset, with y
        // clamped to 50..300.
        if(GameCanvas.pointerDragged && selectedTile != -1) {
            int touchY = 240 - GameCanvas.pointerY;
            int touchX = GameCanvas.pointerX;
            int left = touchX - 70;
            int top = touchY - 65;
            left = left <= 50 ? 50 : (left >= 335 ? 335 : left);
            top = top <= 50 ? 50 : (top >= 300 ? 300 : top);
            sprites[selectedTile].x = left;
            sprites[selectedTile].y = top;
            GameCanvas.touchedItem = null;
        }

        // Release writes the final clamped position and drops the selection; only the y clamp
        // matches the drag branch.
        if(GameCanvas.pointerReleased && selectedTile != -1) {
            int touchY = 240 - GameCanvas.pointerY;
            int touchX = GameCanvas.pointerX;
            int left = touchX - 70;
            int top = touchY - 65;
            left = left <= 50 ? 50 : (left >= 310 ? 300 : left);
            top = top <= 50 ? 50 : (top >= 300 ? 300 : top);
            sprites[selectedTile].x = left;
            sprites[selectedTile].y = top;
            selectedTile = -1;
            GameCanvas.touchedItem = null;
        }

        // dirty2 stays set for every frame in which a tile is held.
        if(selectedTile != -1) {
            dirty2 = true;
        }

        // A release on item 304 only reaches here when no tile was held, because the branches
        // above clear touchedItem whenever a tile is selected.
        if (key == 6
         || (GameCanvas.pointerReleased
              && GameCanvas.touchedItem != null
              && GameCanvas.touchedItem.id == 304
            )) {
            resetTiles();
            GameCanvas.touchedItem = null;
        }
    }

    private static void drawBoard() {
        int tile;
        // Drawing follows next links from sprite 4 upward, so tiles moved to the top paint over
        // the rest. Sprite 4 is always drawn at a fixed point, and other tiles only when their
        // kind is 2.
        for(tile = 4; tile != -1; tile = sprites[tile].next != null ? sprites[tile].next.index : -1) {
            int offsetX = 70;
            int offsetY = 65;
            if(tile == 4) {
                sprites[tile].view.animation.setFrame(1);
                sprites[tile].view.animation.draw(GameCanvas.graphics, 94, 245, 240, 0);
            } else if(sprites[tile].kind == 2) {
                sprites[tile].view.animation.setFrame(0);
                sprites[tile].view.animation.draw(GameCanvas.graphics, tile + 16, sprites[tile].x + offsetX, sprites[tile].y + offsetY, 0);
            }
        }

        // These rectangles are handed to GameCanvas.markDirty for the board and the side areas.
        GameCanvas.markDirty(450, -50, 150, 50);
        GameCanvas.markDirty(450, 240, 150, 50);
        GameCanvas.markDirty(450, 80, 150, 80);
        GameCanvas.markDirty(70, 65, 350, 350);
    }

    private static void initShelf() {
        // All twelve sprites are laid out 22 px apart from x 117 at y 120 (slot 11 lands at 359),
        // with kinds from InputListener.shelfKinds.
        for(int slot = 0; slot < SHELF_CAP; ++slot) {
            sprites[slot].x = 117 + slot * 22;
            sprites[slot].y = 120;
            sprites[slot].index = slot;
            sprites[slot].kind = InputListener.shelfKinds[slot];
        }

        shelfSelected = -1;
        shelfLeft = -1;
        shelfRight = -1;
        // The empty pair starts at positions 8 and 9, at x 293 and 315.
        leftSlot = 8;
        rightSlot = 9;
        dirty2 = false;
    }

    private static void updateShelf() {
        int key = GameCanvas.pollKey();
        int tx, ty;
        if(GameCanvas.touchedItem != null && GameCanvas.touchedItem.id == 336) {
            if(GameCanvas.pointerPressed && shelfSelected == -1) {
                ty = 240 - GameCanvas.pressY;
                tx = GameCanvas.pressX;
                // The press x picks the left slot of a pair. For example, tx 170 gives (170 - 117)
                // / 22 = 2, so slots 2 and 3 are lifted. The clamp to 0..8 keeps the right slot
                // within 0..9.
                shelfSelected = (tx - 117) / 22;
                if(shelfSelected < 0) shelfSelected = 0;
                if(shelfSelected > 8) shelfSelected = 8;
                shelfLeft = shelfSelected;
                shelfRight = shelfSelected + 1;
                // A pair is lifted only if both slots are occupied. Their kinds move into the
                // holding sprites, which sit 11 px either side of the pointer.
                if(sprites[shelfLeft].kind != 0 && sprites[shelfRight].kind != 0) {
                    sprites[HOLD_LEFT].kind = sprites[shelfLeft].kind;
                    sprites[HELD_POP].kind = sprites[shelfRight].kind;
                    sprites[shelfLeft].kind = 0;
                    sprites[shelfRight].kind = 0;
                    sprites[HOLD_LEFT].x = tx - 11;
                    sprites[HELD_POP].x = tx + 11;
                    sprites[HOLD_LEFT].y = ty;
                    sprites[HELD_POP].y = ty;
                } else {
                    // A press on an empty slot cancels the pick, refreshes every view, and returns
                    // early. That skips the touchedItem clear and the drop handling for this
                    // frame.
                    shelfLeft = -1;
                    shelfRight = -1;
                    shelfSelected = -1;
                    for(int slot = 0; slot < SHELF_CAP; ++slot) {
                        sprites[slot].view.setPosition(sprites[slot].x, sprites[slot].y);
                        sprites[slot].view.update(GameCanvas.frameDelta);
                    }
                    return;
                }
            }

            if(GameCanvas.pointerDragged && shelfSelected != -1) {
                ty = 240 - GameCanvas.pointerY;
                tx = GameCanvas.pointerX;
                sprites[HOLD_LEFT].x = tx - 11;
                sprites[HELD_POP].x = tx + 11;
                sprites[HOLD_LEFT].y = ty;
                sprites[HELD_POP].y = ty;
            }

            GameCanvas.touchedItem = null;
        }

        // A pair is dropped on key 11, key 5, or a pointer release while a pair is held.
        if ((key == 11
         || key == 5
         || GameCanvas.pointerReleased
            )
              && shelfSelected != -1) {
            dirty2 = true;
            tx = GameCanvas.pointerX;
            // The drop lands only inside the empty pair's span, exclusive of both ends. With the
            // pair at 8 and 9, that span is x 271 to 337. The vacated source slots then become the
            // new empty pair.
            if(tx > sprites[leftSlot].x - 22 && tx < sprites[rightSlot].x + 22) {
                sprites[leftSlot].kind = sprites[HOLD_LEFT].kind;
                sprites[rightSlot].kind = sprites[HELD_POP].kind;
                sprites[shelfLeft].kind = 0;
                sprites[shelfRight].kind = 0;
                leftSlot = shelfLeft;
                rightSlot = shelfRight;
            } else {
                // A drop outside the span puts the kinds back in their source slots.
                sprites[shelfLeft].kind = sprites[HOLD_LEFT].kind;
                sprites[shelfRight].kind = sprites[HELD_POP].kind;
                sprites[shelfLeft].x = 117 + 22 * shelfLeft;
                sprites[shelfRight].x = 117 + 22 * shelfRight;
                sprites[shelfLeft].y = 120;
                sprites[shelfRight].y = 120;
            }

            // Both branches end with the source slots back at their home coordinates, the holding
            // sprites emptied, and no pair selected.
            sprites[shelfLeft].x = 117 + 22 * shelfLeft;
            sprites[shelfRight].x = 117 + 22 * shelfRight;
            sprites[shelfLeft].y = 120;
            sprites[shelfRight].y = 120;
            sprites[HOLD_LEFT].kind = 0;
            sprites[HELD_POP].kind = 0;
            shelfLeft = -1;
            shelfRight = -1;
            shelfSelected = -1;
        }

        if(shelfSelected != -1) {
            dirty2 = true;
        }

        // Once the pending popup finishes, the whole shelf is rebuilt from shelfKinds.
        if(dialogPending && popup != null && popup.isDone()) {
            initShelf();
            dialogPending = false;
            popup = null;
            GameCanvas.touchedItem = null;
        }
    }

    private static void drawShelf() {
        int frame = 0;

        for(int slot = 0; slot < SHELF_CAP; ++slot) {
            // The holding sprites are drawn only while a pair is held.
            if(shelfSelected != -1 || slot != HOLD_LEFT && slot != HELD_POP) {
                // Kinds 0, 1 and 2 map to frames 2, 0 and 1. Any other kind reuses the frame left
                // from the previous slot, because frame is not reset inside the loop.
                if(sprites[slot].kind == 0) {
                    frame = 2;
                }

                if(sprites[slot].kind == 1) {
                    frame = 0;
                }

                if(sprites[slot].kind == 2) {
                    frame = 1;
                }

                sprites[slot].view.animation.draw(GameCanvas.graphics, frame, sprites[slot].x, sprites[slot].y, 0);
            }
        }

        GameCanvas.markDirty(106, 70, 220, 100);
    }

    private static void initRow() {
        // Pieces are placed tileSpacing apart from startX at y 160, with kinds from
        // levelLayouts[levelIndex]. The last kind-0 position becomes emptyIndex, and empty cells
        // get no animation or view position.
        for(int piece = 0; piece < pieceTotal; ++piece) {
            sprites[piece].x = startX + tileSpacing * piece;
            sprites[piece].y = 160;
            sprites[piece].index = piece;
            sprites[piece].kind = InputListener.levelLayouts[levelIndex][piece];
            if(sprites[piece].kind == 0) {
                emptyIndex = piece;
            }

            sprites[piece].mode = MODE_DASH;
            if(sprites[piece].kind != 0) {
                sprites[piece].view.play(ANIM_STILL, -1);
                sprites[piece].view.setPosition(sprites[piece].x, sprites[piece].y);
            }
        }

        // The move state and the move counter are cleared so a restart begins from zero.
        movingTile = -1;
        moveStep = 0;
        dirty2 = false;
        moveCount2 = 0;
    }

    private static void updateRow() {
        if(GameCanvas.touchedItem != null && GameCanvas.touchedItem.id == 345) {
            // At 99 moves, failed3 is set and further taps on item 345 are swallowed.
            if(moveCount2 >= 99) {
                failed3 = true;
                GameCanvas.touchedItem = null;
                return;
            }

            if(GameCanvas.pointerReleased && movingTile == -1) {
                int touchY = 240 - GameCanvas.pointerY;
                int touchX = GameCanvas.pointerX;
                // Only taps whose flipped y lies strictly between 85 and 195, around the row at y
                // 160, pick a piece.
                if(touchY <= 85 || touchY >= 195) {
                    return;
                }

                // The column comes from the tap offset. For example, rowBaseX 20, tileSpacing 40
                // and touchX 110 give (110 - 20) / 40 = 2. A piece more than two cells from the
                // gap, or the gap itself, plays the reject animation instead.
                if(touchX < rowBaseX || (touchX - rowBaseX) / tileSpacing >= pieceTotal) {
                    return;
                }
                movingTile = (touchX - rowBaseX) / tileSpacing;
                if(GameCanvas.abs(emptyIndex - movingTile) > 2 || movingTile == emptyIndex) {
                    sprites[movingTile].mode = 1;
                    movingTile = -1;
                    return;
                }

                movingX = sprites[movingTile].x;
                movingY = sprites[movingTile].y;
                // Each update moves the piece one eighth of the distance to the gap. For example,
                // gap x 200 and piece x 120 give a step of 10 to the right, so MODE_SWAP is
                // chosen. The sign of the step selects the animation.
                moveStep = (sprites[emptyIndex].x - movingX) / 8;
                if(moveStep < 0) {
                    sprites[movingTile].mode = MODE_WAIT;
                } else if(moveStep > 0) {
                    sprites[movingTile].mode = MODE_SWAP;
                }

                // While in flight, the piece's kind lives in movingKind and its cell reads 0;
                // drawRow uses movingKind to draw it.
                movingKind = sprites[movingTile].kind;
                sprites[movingTile].kind = 0;
                ++moveCount2;
                moved = true;
            }
        }

        if(movingTile != -1) {
            dirty2 = true;
        }

        // Once the pending popup finishes, the row is rebuilt from the level layout.
        if(dialogPending && popup != null && popup.isDone()) {
            initRow();
            dialogPending = false;
            popup = null;
            GameCanvas.touchedItem = null;
        }

        int piece;
        if(movingTile != -1) {
            // The piece advances by moveStep every update, but it lands when its view animation
            // reports done, not when it reaches the gap. Landing writes movingKind into the gap
            // and makes the source cell the new gap.
            switch(sprites[movingTile].mode) {
                case MODE_DASH:
                default:
                    break;
                case MODE_SWAP:
                case MODE_WAIT:
                    movingX += moveStep;
                    sprites[movingTile].view.play(sprites[movingTile].mode == MODE_WAIT ? 3 : 2, 1);
                    sprites[movingTile].view.setPosition(movingX, movingY);
                    sprites[movingTile].view.update(GameCanvas.frameDelta);
                    if(sprites[movingTile].view.isDone()) {
                        sprites[emptyIndex].kind = movingKind;
                        sprites[movingTile].kind = 0;
                        sprites[emptyIndex].mode = MODE_DASH;
                        emptyIndex = movingTile;
                        movingTile = -1;
                        moveStep = 0;
                    }
            }
        }

        // Idle pieces replay the still animation. A rejected piece plays animation 1 once and then
        // returns to idle.
        for(piece = 0; piece < pieceTotal; ++piece) {
            if(sprites[piece].mode == MODE_DASH) {
                sprites[piece].view.play(ANIM_STILL, 1);
                sprites[piece].view.setPosition(sprites[piece].x, sprites[piece].y);
                sprites[piece].view.update(GameCanvas.frameDelta);
            } else if(sprites[piece].mode == 1) {
                sprites[piece].view.play(1, 1);
                sprites[piece].view.setPosition(sprites[piece].x, sprites[piece].y);
                sprites[piece].view.update(GameCanvas.frameDelta);
                if(sprites[piece].view.isDone()) {
                    sprites[piece].mode = MODE_DASH;
                }
            }
        }

        // The puzzle is solved when every cell's kind equals goalLayouts[levelIndex]. Solving
        // moves to PHASE_END and requests a full redraw.
        boolean solved = true;

        for(piece = 0; piece < pieceTotal; ++piece) {
            if(sprites[piece].kind != InputListener.goalLayouts[levelIndex][piece]) {
                solved = false;
                break;
            }
        }

        if(solved) {
            phase = PHASE_END;
            ended = true;
            active2 = true;
            bonusAwarded = false;
            paused = false;
            GameCanvas.touchedItem = null;
            GameCanvas.redrawAll = true;
        }
    }

    private static void drawRow() {
        int piece;
        // The goal layout is drawn first, 13 px lower, as a guide beneath the pieces. Empty goal
        // cells use draw index 30, and pieces use draw index 29 with frame kind - 1.
        for(piece = 0; piece < pieceTotal; ++piece) {
            if(InputListener.goalLayouts[levelIndex][piece] == 0) {
                sprites[piece].view.animation.setFrame(0);
                sprites[piece].view.animation.draw(GameCanvas.graphics, 30, sprites[piece].x, sprites[piece].y + 13, 0);
            } else {
                if(InputListener.goalLayouts[levelIndex][piece] == 1) {
                    sprites[piece].view.animation.setFrame(0);
                } else if(InputListener.goalLayouts[levelIndex][piece] == 2) {
                    sprites[piece].view.animation.setFrame(1);
                } else if(InputListener.goalLayouts[levelIndex][piece] == 3) {
                    sprites[piece].view.animation.setFrame(2);
                } else if(InputListener.goalLayouts[levelIndex][piece] == 4) {
                    sprites[piece].view.animation.setFrame(3);
                } else if(InputListener.goalLayouts[levelIndex][piece] == 5) {
                    sprites[piece].view.animation.setFrame(4);
                } else if(InputListener.goalLayouts[levelIndex][piece] == 6) {
                    sprites[piece].view.animation.setFrame(5);
                }
                sprites[piece].view.animation.draw(GameCanvas.graphics, 29, sprites[piece].x, sprites[piece].y + 13, 0);
            }
        }

        // Current pieces use frame kind - 1 as well, and cells of kind 0 are not rendered.
        for(piece = 0; piece < pieceTotal; ++piece) {
            if(sprites[piece].kind == 1) {
                sprites[piece].view.animation.setFrame(0);
            } else if(sprites[piece].kind == 2) {
                sprites[piece].view.animation.setFrame(1);
            } else if(sprites[piece].kind == 3) {
                sprites[piece].view.animation.setFrame(2);
            } else if(sprites[piece].kind == 4) {
                sprites[piece].view.animation.setFrame(3);
            } else if(sprites[piece].kind == 5) {
                sprites[piece].view.animation.setFrame(4);
            } else if(sprites[piece].kind == 6) {
                sprites[piece].view.animation.setFrame(5);
            }

            if(sprites[piece].kind != 0) {
                sprites[piece].view.render();
            }
        }

        // The piece in flight is rendered separately with movingKind's frame, at the view position
        // updateRow last set, because its cell reads 0.
        if(movingTile != -1) {
            if(movingKind == 1) {
                sprites[movingTile].view.animation.setFrame(0);
            } else if(movingKind == 2) {
                sprites[movingTile].view.animation.setFrame(1);
            } else if(movingKind == 3) {
                sprites[movingTile].view.animation.setFrame(2);
            } else if(movingKind == 4) {
                sprites[movingTile].view.animation.setFrame(3);
            } else if(movingKind == 5) {
                sprites[movingTile].view.animation.setFrame(4);
            } else if(movingKind == 6) {
                sprites[movingTile].view.animation.setFrame(5);
            }

            sprites[movingTile].view.render();
        }

        // The move counter is shown with the same drawCounter placement used for bountyCount in
        // drawScene.
        drawCounter(moveCount2, 140, 322, 44);
    }

    private static void initStack() {
        int level;
        // expectedChain sprites are stacked at x 115, each 45 px above the last, with kinds
        // descending upward. For example, expectedChain 3 gives y 156, 111, 66 and kinds 2, 1, 0.
        for(level = 0; level < expectedChain; ++level) {
            sprites[level].x = 115;
            sprites[level].y = 156 - level * 45;
            sprites[level].kind = expectedChain - 1 - level;
        }

        // The links run from sprite 0 through next up to the last sprite, and each neighbour pair
        // is linked in both directions.
        for(level = 0; level < expectedChain; ++level) {
            if(level == 0) {
                sprites[level].prev = null;
            } else {
                sprites[level].prev = sprites[level - 1];
                sprites[level - 1].next = sprites[level];
            }

            if(level == expectedChain - 1) {
                sprites[level].next = null;
            } else {
                sprites[level].next = sprites[level + 1];
                sprites[level + 1].prev = sprites[level];
            }
        }

        // Column 0 is seeded with index 0 and column 3 with expectedChain - 1; the other columns
        // start at -1.
        chainStarts = new int[GRID_COLS];
        chainStarts[0] = 0;
        chainStarts[1] = -1;
        chainStarts[2] = -1;
        chainStarts[3] = expectedChain - 1;
        chainStarts[4] = -1;
        chainStarts[5] = -1;
        dirty2 = false;
        // Drag state and the move counter are cleared so the stack puzzle starts with nothing held
        // and zero moves.
        dragCell = -1;
        dragColumn = -1;
        moveCount2 = 0;
    }

}
