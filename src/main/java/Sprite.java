/**
 * Keeps game objects in five doubly linked lists ordered by a sort key. updateAll switches on each
 * object's type, drawAll paints lists 0 to 2, and create builds an object from a level parameter
 * array and inserts it. Positions are fixed point with 8 fraction bits. Walkability comes from
 * tile layer 3 of Animation in 15-pixel cells, where 0 is free and 100 is held by a block. The
 * player steps between cells from keys, a follower replays its trail, and trigger objects open
 * scenes, load levels, save or switch objects found by key. Static fields carry state between
 * branches, so initGrid must run before any path search and the follower must exist before the
 * player updates.
 */
final class Sprite {

    /**
     * Next sprite in the same bucket list, in ascending sort key order; null at the tail.
     */
    Sprite nextEntity;

    /**
     * Previous sprite in the bucket list; null means this sprite is the head stored in
     * bucketHeads.
     */
    Sprite prevEntity;

    /**
     * Index of the bucket list that holds this sprite, or -1 while it is in none; unlink reads it
     * to update the list head.
     */
    int bucket = -1;
    int type;
    int serial;
    /**
     * Position in fixed point with 8 fraction bits: posX >> 8 is a pixel, and (posX >> 8) / 15 is
     * the map cell column.
     */
    int posX;
    int posY;

    /**
     * Highest-weight part of the sort key. It is 0 for tiles, items and save points, 100 for one
     * type 53 variant and 50 otherwise, so lower values sort and draw first within a bucket.
     */
    private int depthLayer;
    /**
     * Position before the last move. The player uses it to tell whether it walked away from the
     * follower, and blocks use it to free the cell they left. A type 91 sprite in state 4 reads
     * this pair as the velocity to resume.
     */
    int prevPosX;
    int prevPosY;
    /**
     * Per-update velocity in the same fixed point; type 54 reuses velX as a frame countdown
     * instead.
     */
    int velX;
    int velY;
    /**
     * Frame counter whose meaning depends on type and state; it is reset to 0 whenever a timed
     * phase starts.
     */
    int timer;
    /**
     * Per-type state value. For the player, 0 is idle, 1 is walking straight, 2 is sliding to a
     * cell center before a turn, and 3 is a scripted walk to a target.
     */
    int state;
    /**
     * Position relative to the scroll offset, refreshed by updateScreenPos on each draw; trigger
     * types 101 to 108 take it straight from their parameters instead.
     */
    private int screenX;
    int screenY;

    /**
     * Cached sort key, compared by resortBucket with a fresh computation to spot sprites that
     * moved since insertion.
     */
    private int sortKey;
    /**
     * Bit set. Bit 2 makes most branches skip the sprite and stops it being drawn, bit 4 stops
     * drawing, and bit 16 moves it to the menu pass. Higher bits are per-type progress marks.
     */
    int flags;
    /**
     * Level parameter array. Indices 1 to 5 hold serial, x, y, flags and start animation; higher
     * indices are read differently for each type.
     */
    int[] params;
    /**
     * Animation player that draws this sprite; null for trigger types, which are never drawn.
     */
    Animation sprite;

    /**
     * Frame counter shared by every save point (type 110). It gives the removal delay and also
     * gates the text drawn in paintInternal.
     */
    private static int rcounter = 0;

    private static int spareCounter = 0;

    /**
     * State value that makes a type 106 object choose its third scene and leave
     * ScriptedScene.activeActor unchanged.
     */
    public static int noTargetIndex = -1;

    static int chapter;

    static Sprite player;

    /**
     * Heads of the five bucket lists, indexed by the layer passed to create.
     */
    static Sprite[] bucketHeads = new Sprite[5];

    /**
     * Last five player positions, newest at index 0, shifted on every step the player takes; the
     * follower copies index 2.
     */
    static int[] trailX = new int[5];
    static int[] trailY = new int[5];
    static int[] trailFacing = new int[5];

    /**
     * Set when a save point fires. While true, the save point stays for ten frames and shows its
     * text.
     */
    static boolean alarmActive = false;

    /**
     * Follower sprite, created as type 56; the player branch moves it every frame and needs it
     * set.
     */
    static Sprite bclip;

    /**
     * True once no direction key is held; the next key press may switch the music track, which
     * then clears it.
     */
    private static boolean dialogActive = false;

    /**
     * Current player direction: 128 is +x, 256 is -x, 192 is -y and 64 is +y, matching the
     * velocity signs in setFacing.
     */
    static int facingDirection;

    /**
     * Facing applied to the follower, taken from the trail or set when the player is turned
     * towards an object.
     */
    static int lastFacing;

    /**
     * Direction the player asked for while sliding to a cell center; it is adopted once the slide
     * ends.
     */
    static int pendingFacing;

    /**
     * Fixed-point coordinate where a vertical slide or a scripted walk stops; targetX below plays
     * the same part on the x axis.
     */
    private static int targetY;

    private static int targetX;

    /**
     * Player screen position saved each frame. isNearFocus measures from this point, not from any
     * pointer.
     */
    private static int focusX = 0;

    private static int focusY = 0;

    /**
     * Set to 1 when the player has just moved away from the follower by more than one cell, which
     * lets the follower step along the trail this frame.
     */
    static int linkNumber;

    /**
     * Music track index, cycled through 41 to 53.
     */
    static int stateCtr;

    /**
     * Byte copy of tile layer 3 in row-major order, handed to the path finder; changes to the
     * layer after initGrid do not reach it.
     */
    private static byte[] mapGrid;

    /**
     * Player's cell (column, row) at the start of a path search.
     */
    private static int[] box1;

    /**
     * Destination cell for a path search, chosen by findFreeCell and then nudged by
     * findFreeNeighbor.
     */
    private static int[] box2;

    private static int pathBias;
    /**
     * Settings passed to PathFinder.configure, fixed by initGrid.
     */
    private static int pathLimitX;
    private static int pathLimitY;
    private static int pathWeight;
    private static int pathSteps;
    private static PathFinder finder;
    /**
     * Sprite paired with this one: the marker or arrow it spawned or, for a marker, its owner. It
     * is cleared when either side finishes.
     */
    private Sprite linkedEntity;
    /**
     * For trigger objects, the object whose animation gates entering a scene; for type 53, the
     * sprite whose deactivation or removal hides this one.
     */
    private Sprite blocker;
    /**
     * Fade bookkeeping shared by startTransition, tick and isFadeDone.
     */
    private int fadeSteps;
    int fadeStep;
    private int fadeLevel;
    private boolean fading;

    /**
     * Runs one frame of logic for every sprite in all five buckets, dispatching on type. Branches
     * share the static fields above, and they may unlink, add or remove sprites while the walk is
     * in progress.
     */
    static void updateAll() {
        for (int bucket = 0; bucket < 5; bucket++) {
            Sprite next;
            for (Sprite sprite = bucketHeads[bucket]; sprite != null; sprite = next) {
                // Next is captured before the sprite runs, because unlink and removal clear
                // nextEntity, which would otherwise end the walk early.
                next = sprite.nextEntity;
                Sprite current = sprite;
                switch (sprite.type) {
                    case -1:
                        // Sprites whose type create did not recognise are marked -1 and leave
                        // their list on their first update.
                        current.unlink();
                        break;
                    case 53:
                        current.updateBehavior();
                        break;
                    case 54:
                        // Type 54 alternates between animation 37, played once, and looping
                        // animation 1 held for 10 * (serial % 8) frames; serial 13 gives 10 * 5 =
                        // 50 frames.
                        if (current.sprite.getAnimation() == 37 && current.sprite.isDone()) {
                            current.sprite.play(1, -1);
                            current.velX = 10 * (current.serial % 8);
                        }

                        if (current.sprite.getAnimation() == 1) {
                            --current.velX;
                            if (current.velX <= 0) {
                                current.sprite.play(37, 1);
                            }
                        }
                        break;
                    case 55: {
                        // This local shadows the static Sprite.player; here it is the type 55
                        // sprite driven by keys.
                        Sprite player = current;
                        int keyFacing = 0;
                        boolean keyDown = false;
                        // States 0 to 2 read direction keys. State 3 is a scripted walk set up by
                        // updateBehavior, and it ignores input until it reaches its target.
                        switch (player.state) {
                            case 0:
                            case 1:
                            case 2: {
                                // Cell under the player's center point: pixel x 52 gives 52 / 15 =
                                // cell 3.
                                int cellX = (player.posX >> 8) / 15;
                                int cellY = (player.posY >> 8) / 15;
                                // Each direction accepts two key codes, and the first match wins
                                // in the order -y, +y, -x, +x, so several held keys resolve to one
                                // axis.
                                if (Game.isKeyDown(8) || Game.isKeyDown(1)) {
                                    keyFacing = 192;
                                    keyDown = true;
                                } else if (Game.isKeyDown(14) || Game.isKeyDown(2)) {
                                    keyFacing = 64;
                                    keyDown = true;
                                } else if (Game.isKeyDown(10) || Game.isKeyDown(3)) {
                                    keyFacing = 256;
                                    keyDown = true;
                                } else if (Game.isKeyDown(12) || Game.isKeyDown(4)) {
                                    keyFacing = 128;
                                    keyDown = true;
                                }

                                if (keyDown) {
                                    // State 2 is mid-slide, so new decisions wait until it ends;
                                    // pendingFacing still updates below.
                                    if (player.state != 2) {
                                        if (keyFacing == 128) {
                                            // Moving +x into a free cell: if the player faces
                                            // along y, it first slides to the center of its row
                                            // (state 2); otherwise it walks straight on.
                                            if (isCellFree(cellX + 1, cellY)) {
                                                if (isOpposingFacing(facingDirection, 128)) {
                                                    player.state = 2;
                                                    // Row center in fixed point: cellY 3 gives (3 * 15 +
                                                    // 7) << 8 = 52 << 8.
                                                    targetY = cellY * 15 + 7 << 8;
                                                    if (player.posY < targetY) {
                                                        facingDirection = 64;
                                                    } else {
                                                        facingDirection = 192;
                                                    }
                                                } else {
                                                    player.state = 1;
                                                    facingDirection = 128;
                                                }
                                            } else {
                                                boolean detour = false;
                                                // A cell holding something other than a block (not 0
                                                // and not 100) can be walked around. Rows one and
                                                // two away are tried in the order -1, +1, -2, +2;
                                                // the diagonal target must be free and the side cell
                                                // must not be a block.
                                                if (Animation.getTile(3, cellX + 1, cellY) != 100) {
                                                    // try to slide around the obstacle
                                                    for (int i = 1; i < 3; ++i) {
                                                        if (isCellFree(cellX + 1, cellY - i) && Animation.getTile(3, cellX, cellY - i) != 100) {
                                                            detour = true;
                                                            player.state = 2;
                                                            // Snapping x to the column center makes the vertical
                                                            // slide start on the grid line.
                                                            player.posX = 15 * cellX + 7 << 8;
                                                            targetY = 15 * (cellY - i) + 7 << 8;
                                                            if (player.posY < targetY) {
                                                                facingDirection = 64;
                                                            } else {
                                                                facingDirection = 192;
                                                            }
                                                            break;
                                                        }

                                                        if (isCellFree(cellX + 1, cellY + i) && Animation.getTile(3, cellX, cellY + i) != 100) {
                                                            detour = true;
                                                            player.state = 2;
                                                            player.posX = 15 * cellX + 7 << 8;
                                                            targetY = 15 * (cellY + i) + 7 << 8;
                                                            if (player.posY < targetY) {
                                                                facingDirection = 64;
                                                            } else {
                                                                facingDirection = 192;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                // With no way round, a player facing along y turns
                                                // to +x in place. One that has reached or passed the
                                                // column center is stopped there, so it never moves
                                                // into the blocked cell.
                                                if (!detour) {
                                                    if (isOpposingFacing(facingDirection, 128)) {
                                                        player.state = 0;
                                                        facingDirection = 128;
                                                    }

                                                    if (player.posX >> 8 >= 15 * cellX + 7) {
                                                        player.posX = 15 * cellX + 7 << 8;
                                                        player.state = 0;
                                                        facingDirection = 128;
                                                    }
                                                }
                                            }
                                        } else if (keyFacing == 256) {
                                            // Mirror of the +x case for -x: the same turn-by-slide
                                            // and detour order, stopping at or before the column
                                            // center.
                                            if (isCellFree(cellX - 1, cellY)) {
                                                if (isOpposingFacing(facingDirection, 256)) {
                                                    player.state = 2;
                                                    targetY = cellY * 15 + 7 << 8;
                                                    if (player.posY < targetY) {
                                                        facingDirection = 64;
                                                    } else {
                                                        facingDirection = 192;
                                                    }
                                                } else {
                                                    player.state = 1;
                                                    facingDirection = 256;
                                                }
                                            } else {
                                                boolean detour = false;
                                                if (Animation.getTile(3, cellX - 1, cellY) != 100) {
                                                    // try to slide around the obstacle
                                                    for (int i = 1; i < 3; ++i) {
                                                        if (isCellFree(cellX - 1, cellY - i) && Animation.getTile(3, cellX, cellY - i) != 100) {
                                                            detour = true;
                                                            player.state = 2;
                                                            player.posX = 15 * cellX + 7 << 8;
                                                            targetY = 15 * (cellY - i) + 7 << 8;
                                                            if (player.posY < targetY) {
                                                                facingDirection = 64;
                                                            } else {
                                                                facingDirection = 192;
                                                            }
                                                            break;
                                                        }

                                                        if (isCellFree(cellX - 1, cellY + i) && Animation.getTile(3, cellX, cellY + i) != 100) {
                                                            detour = true;
                                                            player.state = 2;
                                                            player.posX = cellX * 15 + 7 << 8;
                                                            targetY = (cellY + i) * 15 + 7 << 8;
                                                            if (player.posY < targetY) {
                                                                facingDirection = 64;
                                                            } else {
                                                                facingDirection = 192;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (!detour) {
                                                    if (isOpposingFacing(facingDirection, 256)) {
                                                        player.state = 0;
                                                        facingDirection = 256;
                                                    }

                                                    if (player.posX >> 8 <= cellX * 15 + 7) {
                                                        player.posX = 15 * cellX + 7 << 8;
                                                        player.state = 0;
                                                        facingDirection = 256;
                                                    }
                                                }
                                            }
                                        } else if (keyFacing == 192) {
                                            // Moving -y: a free cell means either a slide to the
                                            // column center when turning, or a straight walk.
                                            if (isCellFree(cellX, cellY - 1)) {
                                                if (isOpposingFacing(facingDirection, 192)) {
                                                    player.state = 2;
                                                    targetX = 15 * cellX + 7 << 8;
                                                    if (player.posX < targetX) {
                                                        facingDirection = 128;
                                                    } else {
                                                        facingDirection = 256;
                                                    }
                                                } else {
                                                    player.state = 1;
                                                    facingDirection = 192;
                                                }
                                            } else {
                                                int cellValue;
                                                // If a non-block tile is in the way while the player
                                                // is turning, columns -1, -2, +1, +2 in the target
                                                // row are tried, and the player slides along x to
                                                // the first free one. With none free it only turns
                                                // to face -y.
                                                if (((cellValue = Animation.getTile(3, cellX, cellY - 1)) != 100) && (isOpposingFacing(facingDirection, 192))) {
                                                    if (isCellFree(cellX - 1, cellY - 1)) {
                                                        player.state = 2;
                                                        targetX = 15 * (cellX - 1) + 7 << 8;
                                                        if (player.posX < targetX) {
                                                            facingDirection = 128;
                                                        } else {
                                                            facingDirection = 256;
                                                        }
                                                    } else if (isCellFree(cellX - 2, cellY - 1)) {
                                                        player.state = 2;
                                                        targetX = 15 * (cellX - 2) + 7 << 8;
                                                        if (player.posX < targetX) {
                                                            facingDirection = 128;
                                                        } else {
                                                            facingDirection = 256;
                                                        }
                                                    } else if (isCellFree(cellX + 1, cellY - 1)) {
                                                        player.state = 2;
                                                        targetX = 15 * (cellX + 1) + 7 << 8;
                                                        if (player.posX < targetX) {
                                                            facingDirection = 128;
                                                        } else {
                                                            facingDirection = 256;
                                                        }
                                                    } else if (isCellFree(cellX + 2, cellY - 1)) {
                                                        player.state = 2;
                                                        targetX = 15 * (cellX + 2) + 7 << 8;
                                                        if (player.posX < targetX) {
                                                            facingDirection = 128;
                                                        } else {
                                                            facingDirection = 256;
                                                        }
                                                    } else {
                                                        player.state = 0;
                                                        facingDirection = 192;
                                                    }
                                                } else if (player.posY >> 8 <= cellY * 15 + 7) {
                                                    player.posY = 15 * cellY + 7 << 8;
                                                    player.state = 0;
                                                    facingDirection = 192;
                                                }
                                            }
                                        } else if (isCellFree(cellX, cellY + 1)) {
                                            if (isOpposingFacing(facingDirection, 64)) {
                                                player.state = 2;
                                                targetX = 15 * cellX + 7 << 8;
                                                if (player.posX < targetX) {
                                                    facingDirection = 128;
                                                } else {
                                                    facingDirection = 256;
                                                }
                                            } else {
                                                player.state = 1;
                                                facingDirection = 64;
                                            }
                                        } else {
                                            int cellValue;
                                            // Same detour order as the -y case, looking one row
                                            // below.
                                            if (((cellValue = Animation.getTile(3, cellX, cellY + 1)) != 100) && (isOpposingFacing(facingDirection, 64))) {
                                                if (isCellFree(cellX - 1, cellY + 1)) {
                                                    player.state = 2;
                                                    targetX = 15 * (cellX - 1) + 7 << 8;
                                                    if (player.posX < targetX) {
                                                        facingDirection = 128;
                                                    } else {
                                                        facingDirection = 256;
                                                    }
                                                } else if (isCellFree(cellX - 2, cellY + 1)) {
                                                    player.state = 2;
                                                    targetX = 15 * (cellX - 2) + 7 << 8;
                                                    if (player.posX < targetX) {
                                                        facingDirection = 128;
                                                    } else {
                                                        facingDirection = 256;
                                                    }
                                                } else if (isCellFree(cellX + 1, cellY + 1)) {
                                                    player.state = 2;
                                                    targetX = 15 * (cellX + 1) + 7 << 8;
                                                    if (player.posX < targetX) {
                                                        facingDirection = 128;
                                                    } else {
                                                        facingDirection = 256;
                                                    }
                                                } else if (isCellFree(cellX + 2, cellY + 1)) {
                                                    player.state = 2;
                                                    targetX = 15 * (cellX + 2) + 7 << 8;
                                                    if (player.posX < targetX) {
                                                        facingDirection = 128;
                                                    } else {
                                                        facingDirection = 256;
                                                    }
                                                } else {
                                                    player.state = 0;
                                                    facingDirection = 64;
                                                }
                                            } else if (player.posY >> 8 >= cellY * 15 + 7) {
                                                player.posY = 15 * cellY + 7 << 8;
                                                player.state = 0;
                                                facingDirection = 64;
                                            }
                                        }

                                        // On the first press after a release, if Game.isLoaded()
                                        // is false and the playing track lies outside 41 to 53,
                                        // the next track in that range starts; stateCtr 53 becomes
                                        // 54 and wraps to 41.
                                        if ((!Game.isLoaded()) && dialogActive && (Game.currentTrack < 41 || Game.currentTrack > 53)) {
                                            if (++stateCtr > 53) {
                                                stateCtr = 41;
                                            }

                                            Game.startMusic(0, stateCtr, false);
                                            dialogActive = false;
                                        }
                                    }
                                } else {
                                    // With no key held the player idles, and setFacing(…, 0) below
                                    // switches to the standing animation.
                                    dialogActive = true;
                                    player.state = 0;
                                }

                                // A slide moves along the perpendicular axis at 2048 per frame (8
                                // pixels). It ends when the position reaches or passes the target
                                // on the axis of motion, and the position is then snapped exactly
                                // onto the target.
                                if (player.state == 2) {
                                    pendingFacing = keyFacing;
                                    player.setFacing(facingDirection, 2048);
                                    boolean moveFinished = false;
                                    if (player.velX < 0 && player.posX <= targetX) {
                                        player.posX = targetX;
                                        moveFinished = true;
                                    } else if (player.velX > 0 && player.posX >= targetX) {
                                        player.posX = targetX;
                                        moveFinished = true;
                                    } else if (player.velY < 0 && player.posY <= targetY) {
                                        player.posY = targetY;
                                        moveFinished = true;
                                    } else if (player.velY > 0 && player.posY >= targetY) {
                                        player.posY = targetY;
                                        moveFinished = true;
                                    }

                                    if (moveFinished) {
                                        // The slide is done, so the direction the player asked for
                                        // takes over and straight walking begins.
                                        facingDirection = pendingFacing;
                                        player.state = 1;
                                        player.setFacing(facingDirection, 2048);
                                    }
                                    break;
                                }

                                if (player.state == 1) {
                                    player.setFacing(facingDirection, 2048);
                                    break;
                                }

                                player.setFacing(facingDirection, 0);
                                break;
                            }
                            case 3: {
                                // Scripted walk: the same overshoot test as the slide, but on
                                // arrival the player stops instead of turning.
                                boolean moveFinished = false;
                                if (player.velX < 0 && player.posX <= targetX) {
                                    player.posX = targetX;
                                    moveFinished = true;
                                } else if (player.velX > 0 && player.posX >= targetX) {
                                    player.posX = targetX;
                                    moveFinished = true;
                                } else if (player.velY < 0 && player.posY <= targetY) {
                                    player.posY = targetY;
                                    moveFinished = true;
                                } else if (player.velY > 0 && player.posY >= targetY) {
                                    player.posY = targetY;
                                    moveFinished = true;
                                }

                                if (moveFinished) {
                                    player.state = 0;
                                    player.setFacing(facingDirection, 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }

                        // screenX and screenY were set by the previous draw, so the focus point
                        // lags one frame behind movement.
                        focusX = player.screenX;
                        focusY = player.screenY;
                        // Any branch that left the velocity at zero counts as idle, so the move
                        // step below is skipped.
                        if (player.velX == 0 && player.velY == 0) {
                            player.state = 0;
                        }

                        // The cell of the next position is tested before moving. Entering a
                        // non-free cell stops the player, clears pendingFacing and raises flag 4
                        // on Game.currentScript.
                        if (player.state != 0) {
                            int nx = player.posX + player.velX;
                            int ny = player.posY + player.velY;
                            if (!isCellFree((nx >> 8) / 15, (ny >> 8) / 15)) {
                                player.velX = 0;
                                player.velY = 0;
                                player.state = 0;
                                player.setFacing(facingDirection, 0);
                                pendingFacing = 0;
                                Game.currentScript.setFlag(4);
                            } else {
                                player.prevPosX = player.posX;
                                player.prevPosY = player.posY;
                                player.posX += player.velX;
                                player.posY += player.velY;
                                // The axis that is not moving is snapped to its cell center, which
                                // keeps the player on the grid lines after turns.
                                if (player.velX != 0) {
                                    player.posY = snapToCell(player.posY, false);
                                } else {
                                    player.posX = snapToCell(player.posX, false);
                                }

                                // Shift the trail down one slot, dropping index 4, before
                                // recording the new position at index 0.
                                for (int i = 4; i > 0; --i) {
                                    trailX[i] = trailX[i - 1];
                                    trailY[i] = trailY[i - 1];
                                    trailFacing[i] = trailFacing[i - 1];
                                }

                                trailX[0] = player.posX;
                                trailY[0] = player.posY;
                                trailFacing[0] = facingDirection;
                                // Squared pixel distances to the follower before and after the
                                // step; 225 is 15 squared, one cell.
                                int dp = distanceSquared(player.prevPosX, player.prevPosY, bclip.posX, bclip.posY);
                                int dc = distanceSquared(player.posX, player.posY, bclip.posX, bclip.posY);
                                // the follower only moves while the player walks away from it
                                if (dp < dc && dc > 225) {
                                    linkNumber = 1;
                                } else {
                                    linkNumber = 0;
                                }
                            }
                        } else {
                            linkNumber = 0;
                        }

                        Sprite bx = bclip;
                        // Flag 4096 keeps the follower still; create sets it on level 0.
                        if (!bx.hasFlag(4096)) {
                            // Trail index 2 is two player steps old, so the follower stays that
                            // far behind and walks with that step's facing.
                            if (linkNumber == 1) {
                                // follow two steps behind the player
                                bx.posX = trailX[2];
                                bx.posY = trailY[2];
                                lastFacing = trailFacing[2];
                                bx.setFacing(lastFacing, 2048);
                                break;
                            }

                            // When it is not following, the follower shows its standing animation
                            // for lastFacing.
                            bx.setFacing(lastFacing, 0);
                        }
                        break;
                    }
                    case 57:
                    case 58:
                    case 59:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64: {
                        Sprite block = current;
                        // Types 57 to 64 are movable blocks that keep tile layer 3 in step with
                        // their position.
                        int cellX = (block.posX >> 8) / 15;
                        int cellY = (block.posY >> 8) / 15;
                        int prevCellX = (block.prevPosX >> 8) / 15;
                        int prevCellY = (block.prevPosY >> 8) / 15;
                        // Only positions inside the map touch the tile layer; outside it the
                        // previous position is not updated either.
                        if (cellY >= 0 && cellY < Animation.getRows(3) && (cellX >= 0 && cellX < Animation.getColumns(3))) {
                            // mark the occupied cell as blocked and free the one left behind
                            int tile = Animation.getTile(3, cellX, cellY);
                            // Only tiles 0 and 1 are overwritten with the block marker, so other
                            // tile values stay in place. setTile is passed pixel coordinates,
                            // while getTile here takes cell indices.
                            if (tile == 0 || tile == 1) {
                                Animation.setTile(3, block.posX >> 8, block.posY >> 8, 100, -1);
                            }

                            // After a move into a new cell, the old cell is freed only if it still
                            // holds the block marker.
                            if ((cellX != prevCellX || cellY != prevCellY) && Animation.getTile(3, prevCellX, prevCellY) == 100) {
                                Animation.setTile(3, block.prevPosX >> 8, block.prevPosY >> 8, 0, -1);
                            }

                            // An inactive block (flag 2) gives its cell back and skips recording
                            // its position, so prevPos stays at its last active cell.
                            if (block.hasFlag(2)) {
                                if (Animation.getTile(3, cellX, cellY) == 100) {
                                    Animation.setTile(3, block.posX >> 8, block.posY >> 8, 0, -1);
                                }
                                break;
                            }

                            // Recording the position here lets the next frame detect a change of
                            // cell.
                            block.prevPosX = block.posX;
                            block.prevPosY = block.posY;
                        }
                        break;
                    }
                    case 91: {
                        Sprite k0 = current;
                        if (!k0.hasFlag(2)) {
                            // params 6 and 7 offset the tap area from the screen position, and
                            // params 8 and 9 give its size; see isNearFocus.
                            boolean keyUsed = isNearFocus(k0.screenX + k0.params[6], k0.screenY + k0.params[7], k0.params[8], k0.params[9]);
                            // The first tap collects the item: flag 4096 marks it taken, a type
                            // 300 marker plays animation 1 once at its position, and the bonus
                            // count rises, capped at 999.
                            if (keyUsed && !k0.hasFlag(4096)) {
                                k0.setFlag(4096);
                                k0.linkedEntity = Game.addScript(300, 0, k0.posX, k0.posY);
                                k0.linkedEntity.sprite.play(1, 1);
                                k0.linkedEntity.linkedEntity = k0;
                                if (Score.bonusCount < 999) {
                                    ++Score.bonusCount;
                                }

                                Game.playMusic(24);
                            }

                            switch (k0.state) {
                                default:
                                    break;
                                case 0:
                                    // Once taken, the item waits until its marker sets flag 4,
                                    // which happens after the marker's animation ends and scene 34
                                    // has been entered; then both are removed.
                                    if (k0.hasFlag(4096)) {
                                        if (k0.linkedEntity.hasFlag(4)) {
                                            Game.removeScript(k0.linkedEntity);
                                            Game.removeScript(k0);
                                        }
                                        break;
                                    }

                                    // While the player stands inside the area at params 10 to 13 a
                                    // timer runs. Flag 2048 marks the player as inside, so the
                                    // timer resets only on entry.
                                    if (isPlayerInside((k0.posX >> 8) + k0.params[10], (k0.posY >> 8) + k0.params[11], k0.params[12], k0.params[13])) {
                                        if (!k0.hasFlag(2048)) {
                                            k0.setFlag(2048);
                                            k0.timer = 0;
                                        }

                                        ++k0.timer;
                                        if (k0.hasFlag(256)) {
                                            // After the first trigger (flag 256), later triggers
                                            // during the same stay wait params[15] frames and
                                            // never fire when it is 0; the first trigger waits
                                            // params[14].
                                            if (k0.params[15] > 0 && k0.timer >= k0.params[15]) {
                                                k0.state = 1;
                                                // The velocity covers the distance to the point
                                                // (params[17], params[18]) in params[19] frames,
                                                // truncated to whole pixels: 100 pixels over 10
                                                // frames gives 10 << 8 per frame.
                                                k0.velX = (k0.params[17] - (k0.posX >> 8)) / k0.params[19] << 8;
                                                k0.velY = (k0.params[18] - (k0.posY >> 8)) / k0.params[19] << 8;
                                                k0.timer = 0;
                                                k0.pickFacingAnimation();
                                            }
                                        } else if (k0.timer >= k0.params[14]) {
                                            k0.state = 1;
                                            k0.velX = (k0.params[17] - (k0.posX >> 8)) / k0.params[19] << 8;
                                            k0.velY = (k0.params[18] - (k0.posY >> 8)) / k0.params[19] << 8;
                                            k0.timer = 0;
                                            k0.pickFacingAnimation();
                                            k0.setFlag(256);
                                        }

                                        if (k0.state == 1) {
                                            // The movement sound plays only on the frame the item
                                            // starts moving.
                                            Game.playMusic(35);
                                        }
                                    } else {
                                        // Leaving the area resets both marks, so the next entry
                                        // starts again from the first-trigger delay.
                                        k0.clearFlag(2048);
                                        k0.clearFlag(256);
                                    }
                                    break;
                                case 1:
                                    k0.posX += k0.velX;
                                    k0.posY += k0.velY;
                                    ++k0.timer;
                                    // After params[19] frames the outward trip ends in state 2 and
                                    // sets flag 16384; the trip back clears it and ends in state
                                    // 0.
                                    if (k0.timer >= k0.params[19]) {
                                        k0.sprite.play(4, -1);
                                        k0.timer = 0;
                                        if (k0.hasFlag(16384)) {
                                            k0.state = 0;
                                            k0.clearFlag(16384);
                                        } else {
                                            k0.state = 2;
                                            k0.setFlag(16384);
                                        }
                                    }
                                    break;
                                case 2:
                                    if (k0.hasFlag(4096)) {
                                        if (k0.linkedEntity.hasFlag(4)) {
                                            Game.removeScript(k0.linkedEntity);
                                            Game.removeScript(k0);
                                        }
                                        break;
                                    }

                                    ++k0.timer;
                                    if (k0.timer >= k0.params[19]) {
                                        k0.timer = 0;
                                        // params[16] equal to 1 sends the item back the way it
                                        // came; otherwise it jumps straight to its start position
                                        // from params 2 and 3.
                                        if (k0.params[16] == 1) {
                                            k0.velX = -k0.velX;
                                            k0.velY = -k0.velY;
                                            k0.state = 1;
                                            k0.pickFacingAnimation();
                                        } else {
                                            k0.posX = k0.params[2] << 8;
                                            k0.posY = k0.params[3] << 8;
                                            k0.state = 0;
                                        }
                                    }

                                    if (k0.state == 1) {
                                        Game.playMusic(35);
                                    }
                                    break;
                                case 4:
                                    // State 4 resumes movement with the velocity held in prevPosX
                                    // and prevPosY once scene 101 is current; nothing in this file
                                    // enters state 4.
                                    if (Game.currentScene == 101) {
                                        k0.state = 1;
                                        k0.velX = k0.prevPosX;
                                        k0.velY = k0.prevPosY;
                                        k0.pickFacingAnimation();
                                    }
                                    break;
                            }
                        }
                        break;
                    }
                    case 102: {
                        Sprite k = current;
                        // When the player enters the area (params 5 and 6), it loads level
                        // params[7] with the scripts keyed by params 8 and 9 and switches to
                        // screen 102, the same steps as triggerEvent.
                        if (!k.hasFlag(2) && isPlayerInside(k.posX >> 8, k.posY >> 8, k.params[5], k.params[6])) {
                            Sprite c = Game.findScriptByKey(k.params[8]);
                            Sprite d = Game.findScriptByKey(k.params[9]);
                            Score.loadLevel(k.params[7], c, d);
                            Game.setScreen(102);
                        }
                        break;
                    }
                    case 103: {
                        Sprite gate = current;
                        if (!gate.hasFlag(2)) {
                            boolean triggered = true;
                            // params[5] picks the condition. 0 is always met, and 3 needs the
                            // player inside the area at params 13 and 14. 1 needs none of the
                            // positive keys in params 6 to 8 to be present, and 2 or 4 need bit 4
                            // or 8 in every non-negative key's Score.getInitialized value. Other
                            // values count as met.
                            if (gate.params[5] == 0) {
                                triggered = true;
                            } else if (gate.params[5] == 3) {
                                if (isPlayerInside(gate.posX >> 8, gate.posY >> 8, gate.params[13], gate.params[14])) {
                                    triggered = true;
                                } else {
                                    triggered = false;
                                }
                            } else if (gate.params[5] == 1) {
                                // open once all listed entities are gone
                                for (int i = 0; i < 3; i++) {
                                    if (gate.params[i + 6] > 0 && Game.findScriptByKey(gate.params[i + 6]) != null) {
                                        triggered = false;
                                        break;
                                    }
                                }
                            } else if (gate.params[5] == 2) {
                                for (int i = 0; i < 3; i++) {
                                    if (gate.params[i + 6] >= 0
                                            && (Score.getInitialized(Game.findScriptByKey(gate.params[i + 6]).params[7]) & 4) == 0) {
                                        triggered = false;
                                        break;
                                    }
                                }
                            } else if (gate.params[5] == 4) {
                                for (int i = 0; i < 3; i++) {
                                    if (gate.params[i + 6] >= 0
                                            && (Score.getInitialized(Game.findScriptByKey(gate.params[i + 6]).params[7]) & 8) == 0) {
                                        triggered = false;
                                        break;
                                    }
                                }
                            }

                            if (triggered) {
                                // params[12] picks the action on the keys in params 9 to 11. 0
                                // clears flag 2 on found scripts and calls triggerScript for
                                // missing ones. 2 opens the first key's scene and removes that
                                // script. Any other value calls setStopped(false) on the found
                                // scripts.
                                if (gate.params[12] == 0) {
                                    for (int i = 0; i < 3; i++) {
                                        int id = gate.params[i + 9];
                                        Sprite target = Game.findScriptByKey(id);
                                        if (target == null) {
                                            Game.triggerScript(id);
                                        } else {
                                            target.setStopped(true);
                                        }
                                    }
                                } else if (gate.params[12] == 2) {
                                    Sprite target = Game.findScriptByKey(gate.params[9]);
                                    if (target != null) {
                                        Game.setScreen(103);
                                        ScriptedScene.enterScene(target.params[7], target.params[8], target.params[16]);
                                        ScriptedScene.activeActor = target;
                                        target.setStopped(false);
                                        Game.removeScript(target);
                                    }
                                } else {
                                    for (int i = 0; i < 3; i++) {
                                        Sprite target = Game.findScriptByKey(gate.params[i + 9]);
                                        if (target != null) {
                                            target.setStopped(false);
                                        }
                                    }
                                }

                                // The gate fires once: setStopped(false) sets its flag 2, and it
                                // is removed.
                                gate.setStopped(false);
                                Game.removeScript(gate);
                            }
                        }
                        break;
                    }
                    case 105: {
                        Sprite k2 = current;
                        // Two watched keys. Completion (bit 4) of params[9]'s script clears flag 2
                        // and completion of params[10]'s sets it. Both are checked every frame, so
                        // the second wins when both are done.
                        if (k2.params[9] >= 0) {
                            Sprite sx = Game.findScriptByKey(k2.params[9]);
                            if (sx != null && (Score.getInitialized(sx.params[7]) & 4) != 0) {
                                k2.setStopped(true);
                            }
                        }

                        if (k2.params[10] >= 0) {
                            Sprite t = Game.findScriptByKey(k2.params[10]);
                            if (t != null && (Score.getInitialized(t.params[7]) & 4) != 0) {
                                k2.setStopped(false);
                            }
                        }

                        if (!k2.hasFlag(2)) {
                            // params[16] names a blocker whose animations count from its
                            // params[5]: base, base+1 while waiting, base+2 played once, then back
                            // to base, which releases the scene below.
                            k2.blocker = Game.findScriptByKey(k2.params[16]);
                            if (k2.blocker != null && k2.blocker.type != 98 && k2.blocker.type != 53) {
                                if (k2.blocker.sprite.getAnimation() == k2.blocker.params[5] && !k2.hasFlag(16384)) {
                                    k2.blocker.sprite.play(k2.blocker.params[5] + 1, -1);
                                } else if (k2.blocker.sprite.getAnimation() == k2.blocker.params[5] + 2 && k2.blocker.sprite.isDone()) {
                                    k2.blocker.sprite.play(k2.blocker.params[5], -1);
                                }
                            }

                            if (k2.state != 1 && !k2.hasFlag(4096)) {
                                // Selected means an action key was tapped with the player's screen
                                // point within 50 pixels of this object's area center; a focus
                                // point within 50 pixels of (375, 22) cancels it.
                                boolean isSelected2 = isNearFocus(k2.screenX, k2.screenY, k2.params[5], k2.params[6]);
                                if (isNearFocus(350, 0, 50, 45)) {
                                    isSelected2 = false;
                                }

                                boolean iselected = isPlayerInside(k2.posX >> 8, k2.posY >> 8, k2.params[5], k2.params[6]);
                                boolean amifacingthesprite = k2.isPlayerAhead();
                                boolean playerMustFaceSprite = false;
                                // A tap while not in position either turns the player at once
                                // (inside the area with params[12] 0) or plans a path to a free
                                // cell beside the object. The path starts at the player's cell and
                                // uses the settings from initGrid.
                                if (isSelected2 && (Game.findFirstTapped() == 11 || Game.findFirstTapped() == 5)) {
                                    if (iselected && k2.params[12] == 0) {
                                        playerMustFaceSprite = true;
                                    } else if (k2.findFreeCell()) {
                                        box1[0] = (Game.activeActor.posX >> 8) / 15;
                                        box1[1] = (Game.activeActor.posY >> 8) / 15;
                                        if (findFreeNeighbor()) {
                                            // walk the player to the free cell beside this object
                                            finder.configure(Animation.getColumns(3), Animation.getRows(3), mapGrid, pathLimitX, pathLimitY, pathWeight, pathSteps);
                                            finder.findPath(box1[0], box1[1], 0, box2[0], box2[1], Game.scrollX / 15, Game.scrollY / 15, 0, 0);
                                            // Flag 8192 marks that a path to the object was
                                            // requested; the rest of this branch waits until the
                                            // player arrives.
                                            k2.setFlag(8192);
                                            break;
                                        }
                                    }
                                }

                                // params[14] names a companion sprite. It plays animation 31 and
                                // is shown while the player faces this object, and it plays
                                // animation 32 otherwise, after which paintInternal hides a type
                                // 53 companion.
                                if (k2.params[14] > 0) {
                                    Sprite q = Game.findScriptByKey(k2.params[14]);
                                    if (q != null) {
                                        q.blocker = k2;
                                        if (q.hasFlag(4) && amifacingthesprite) {
                                            q.sprite.play(31, 1);
                                            q.clearFlag(4);
                                        } else if (!amifacingthesprite && q.sprite.getAnimation() != 32) {
                                            q.sprite.play(32, 1);
                                        }
                                    }
                                }

                                if (k2.hasFlag(8192)) {
                                    // During a requested walk, arriving inside the area or
                                    // standing still in front of the object counts as arrival.
                                    // Flag 2048 mirrors being inside, so arrival inside fires once
                                    // per entry.
                                    if ((!k2.hasFlag(2048) && iselected) || amifacingthesprite && Game.activeActor.state == 0) {
                                        playerMustFaceSprite = true;
                                        resetLeaderState();
                                    }

                                    if (iselected) {
                                        k2.setFlag(2048);
                                    } else {
                                        k2.clearFlag(2048);
                                    }
                                } else if (iselected) {
                                    // Without a walk, entering the area triggers only when
                                    // params[12] is 0 or 2, and only on entry.
                                    if (!k2.hasFlag(2048) && (k2.params[12] == 0 || k2.params[12] == 2)) {
                                        playerMustFaceSprite = true;
                                        resetLeaderState();
                                        k2.setFlag(2048);
                                    }
                                } else {
                                    k2.clearFlag(2048);
                                }

                                // Flag 256 requests the scene directly, skipping the facing
                                // checks; it is cleared so it fires once.
                                if ((k2.flags & 256) != 0) {
                                    Game.setScreen(103);
                                    ScriptedScene.enterScene(k2.params[7], k2.params[8], k2.params[16]);
                                    ScriptedScene.activeActor = k2;
                                    // -257 is every bit except 256.
                                    k2.flags &= -257;
                                    break;
                                }

                                if (isSelected2 && amifacingthesprite) {
                                    playerMustFaceSprite = true;
                                }

                                // The first time through, the player is turned by params[15]: bit
                                // 1 faces -y, 2 faces +y, 4 faces +x and 8 faces -x, lowest bit
                                // first. Flag 16384 stops this from repeating while the blocker
                                // animation runs.
                                if (playerMustFaceSprite && !k2.hasFlag(16384)) {
                                    if ((k2.params[15] & 1) != 0) {
                                        Game.activeActor.sprite.play(0, -1);
                                        facingDirection = 192;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(0, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 2) != 0) {
                                        Game.activeActor.sprite.play(2, -1);
                                        facingDirection = 64;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(2, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 4) != 0) {
                                        Game.activeActor.sprite.play(3, -1);
                                        facingDirection = 128;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(3, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 8) != 0) {
                                        Game.activeActor.sprite.play(1, -1);
                                        facingDirection = 256;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(1, -1);
                                            lastFacing = facingDirection;
                                        }
                                    }

                                    k2.setFlag(16384);
                                    // params[13] selects the marker: 1 and 2 play once in place
                                    // from different sheets, and 3 flies towards the top of the
                                    // view.
                                    if (k2.params[13] > 0) {
                                        // Marker start in fixed point: the horizontal center of
                                        // the area plus the scroll, at the top edge of the area.
                                        int startx = (k2.screenX + k2.params[5] / 2 + Game.scrollX) << 8;
                                        int starty = (k2.screenY + Game.scrollY) << 8;
                                        if (k2.params[13] == 1) {
                                            k2.linkedEntity = Game.addScript(300, 0, startx, starty);
                                            k2.linkedEntity.sprite.play(2, 1);
                                            k2.linkedEntity.linkedEntity = k2;
                                            // State 1 makes the outer guard skip this object on
                                            // later frames until its marker sets the state back to
                                            // 0.
                                            k2.state = 1;
                                        } else if (k2.params[13] == 2) {
                                            k2.linkedEntity = Game.addScript(300, 31, startx, starty);
                                            k2.linkedEntity.sprite.play(2, 1);
                                            k2.linkedEntity.linkedEntity = k2;
                                            k2.state = 1;
                                        } else if (k2.params[13] == 3) {
                                            k2.linkedEntity = Game.addScript(300, 71, startx, starty);
                                            k2.linkedEntity.sprite.play(3, -1);
                                            k2.linkedEntity.linkedEntity = k2;
                                            k2.state = 1;
                                            // The type 3 marker flies in 15 frames to the top of
                                            // the view, 176 pixels right of the scroll origin;
                                            // case 300 removes it once it passes that x.
                                            k2.linkedEntity.velX = ((Game.scrollX + 176 << 8) - k2.linkedEntity.posX) / 15;
                                            k2.linkedEntity.velY = ((Game.scrollY << 8) - k2.linkedEntity.posY) / 15;
                                            Game.playMusic(24);
                                        }
                                    }

                                    // Starts the blocker's base+2 animation; the scene opens only
                                    // once the blocker is back at base.
                                    if (k2.blocker != null && k2.blocker.type != 98 && k2.blocker.sprite.getAnimation() == k2.blocker.params[5] + 1) {
                                        k2.blocker.sprite.play(k2.blocker.params[5] + 2, 1);
                                    }
                                }

                                // Waits for the blocker to return to its base animation. Flag
                                // 16384 stays set meanwhile, so the turn and marker above happen
                                // only once.
                                if (k2.blocker != null && k2.blocker.type != 98 && k2.blocker.type != 53) {
                                    if (k2.blocker.sprite.getAnimation() != k2.blocker.params[5]) {
                                        break;
                                    }

                                    playerMustFaceSprite = true;
                                }

                                // Opening the scene turns the player again, clears the walk and
                                // turn marks, and records this object as the scene's actor.
                                if (playerMustFaceSprite) {
                                    k2.clearFlag(8192);
                                    k2.clearFlag(16384);
                                    if ((k2.params[15] & 1) != 0) {
                                        Game.activeActor.sprite.play(0, -1);
                                        facingDirection = 192;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(0, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 2) != 0) {
                                        Game.activeActor.sprite.play(2, -1);
                                        facingDirection = 64;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(2, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 4) != 0) {
                                        Game.activeActor.sprite.play(3, -1);
                                        facingDirection = 128;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(3, -1);
                                            lastFacing = facingDirection;
                                        }
                                    } else if ((k2.params[15] & 8) != 0) {
                                        Game.activeActor.sprite.play(1, -1);
                                        facingDirection = 256;
                                        if (!bclip.hasFlag(4096)) {
                                            bclip.sprite.play(1, -1);
                                            lastFacing = facingDirection;
                                        }
                                    }

                                    Game.setScreen(103);
                                    ScriptedScene.enterScene(k2.params[7], k2.params[8], k2.params[16]);
                                    ScriptedScene.activeActor = k2;
                                    // params[11] equal to 0 makes the object one-shot: flag 2,
                                    // removal and flag 4096 keep it from firing again.
                                    if (k2.params[11] == 0) {
                                        k2.setStopped(false);
                                        Game.removeScript(k2);
                                        k2.setFlag(4096);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 106: {
                        Sprite k4 = current;
                        if (!k4.hasFlag(2)) {
                            // Type 106 follows the same tap, path and facing steps as type 105,
                            // without the area entry trigger, blocker or marker.
                            boolean isClicked = isNearFocus(k4.screenX, k4.screenY, k4.params[5], k4.params[6]);
                            boolean playerAhead = k4.isPlayerAhead();
                            // A path is planned only when the player is not already in front of
                            // the object.
                            if (isClicked && !playerAhead && k4.findFreeCell()) {
                                box1[0] = (Game.activeActor.posX >> 8) / 15;
                                box1[1] = (Game.activeActor.posY >> 8) / 15;
                                if (findFreeNeighbor()) {
                                    // walk the player to the free cell beside this object
                                    finder.configure(Animation.getColumns(3), Animation.getRows(3), mapGrid, pathLimitX, pathLimitY, pathWeight, pathSteps);
                                    finder.findPath(box1[0], box1[1], 0, box2[0], box2[1], Game.scrollX / 15, Game.scrollY / 15, 0, 0);
                                    k4.setFlag(8192);
                                    break;
                                }
                            }

                            boolean isBlase = false;
                            if (k4.params[16] > 0) {
                                Sprite q = Game.findScriptByKey(k4.params[16]);
                                if (q != null) {
                                    q.blocker = k4;
                                    if (q.hasFlag(4) && playerAhead) {
                                        q.sprite.play(31, 1);
                                        q.clearFlag(4);
                                    } else if (!playerAhead && q.sprite.getAnimation() != 32) {
                                        q.sprite.play(32, 1);
                                    }
                                }
                            }

                            if (k4.hasFlag(8192)) {
                                // A planned walk ends when the player stands still in front of the
                                // object.
                                if (playerAhead && Game.activeActor.state == 0) {
                                    isBlase = true;
                                }
                            } else {
                                k4.clearFlag(2048);
                            }

                            // A tap while already in front opens the scene immediately.
                            if (isClicked && playerAhead) {
                                isBlase = true;
                            }

                            if (isBlase) {
                                k4.clearFlag(8192);
                                if ((k4.params[15] & 1) != 0) {
                                    Game.activeActor.sprite.play(0, -1);
                                    facingDirection = 192;
                                    if (!bclip.hasFlag(4096)) {
                                        bclip.sprite.play(0, -1);
                                        lastFacing = facingDirection;
                                    }
                                } else if ((k4.params[15] & 2) != 0) {
                                    Game.activeActor.sprite.play(2, -1);
                                    facingDirection = 64;
                                    if (!bclip.hasFlag(4096)) {
                                        bclip.sprite.play(2, -1);
                                        lastFacing = facingDirection;
                                    }
                                } else if ((k4.params[15] & 4) != 0) {
                                    Game.activeActor.sprite.play(3, -1);
                                    facingDirection = 128;
                                    if (!bclip.hasFlag(4096)) {
                                        bclip.sprite.play(3, -1);
                                        lastFacing = facingDirection;
                                    }
                                } else if ((k4.params[15] & 8) != 0) {
                                    Game.activeActor.sprite.play(1, -1);
                                    facingDirection = 256;
                                    if (!bclip.hasFlag(4096)) {
                                        bclip.sprite.play(1, -1);
                                        lastFacing = facingDirection;
                                    }
                                }

                                Game.setScreen(103);
                                // The scene comes from params[7] for state 0, params[9] for
                                // noTargetIndex, and params[8] for any other state.
                                if (k4.state == 0) {
                                    ScriptedScene.enterScene(k4.params[7], -1, -1);
                                } else if (k4.state == noTargetIndex) {
                                    ScriptedScene.enterScene(k4.params[9], -1, -1);
                                } else {
                                    ScriptedScene.enterScene(k4.params[8], -1, -1);
                                }

                                // With state noTargetIndex the scene runs without this object as
                                // its actor.
                                if (k4.state != noTargetIndex) {
                                    ScriptedScene.activeActor = k4;
                                }

                                if (k4.params[11] == 0) {
                                    k4.setStopped(false);
                                    Game.removeScript(k4);
                                    k4.setFlag(4096);
                                }
                            }
                        }
                        break;
                    }
                    case 110: {
                        Sprite k = current;
                        if (!k.hasFlag(2)) {
                            // Save point: when idle (animation 37) and the player enters the area
                            // at params 6 to 9, it stores every entry and writes the save.
                            boolean linka5 = isPlayerInside((k.posX >> 8) + k.params[6], (k.posY >> 8) + k.params[7], k.params[8], k.params[9]);
                            if (k.sprite.getAnimation() == 37 && linka5) {
                                rcounter++;
                                Game.hasSave = true;
                                k.sprite.play(38, 1);

                                // Walks Game.entries from index cameraX2 - 1 down to 0, passing
                                // true only for the entry whose serial equals this save point's.
                                for (int pc = Game.cameraX2; --pc >= 0; ) {
                                    if (Game.entries[pc].serial == k.serial) {
                                        Game.storeObject(Game.entries[pc], true);
                                    } else {
                                        Game.storeObject(Game.entries[pc], false);
                                    }
                                }

                                Game.writeSaveData(false);
                                alarmActive = true;
                            } else if (k.sprite.getAnimation() == 38) {
                                // With alarmActive clear, the save point is removed at once.
                                // Otherwise it hides when its animation ends and is removed on the
                                // tenth frame counted by the shared rcounter.
                                if (!alarmActive) {
                                    rcounter = 0;
                                    Game.removeScript(k);
                                    // On removal, Game's progress fields take the current
                                    // completion and attempt counts from Score.
                                    Game.progressCount = Score.completions;
                                    Game.progressMax = Score.attempts;
                                } else {
                                    if (k.sprite.isDone()) {
                                        k.setFlag(4);
                                    }

                                    if (++rcounter >= 10) {
                                        rcounter = 0;
                                        Game.removeScript(k);
                                        Game.progressCount = Score.completions;
                                        Game.progressMax = Score.attempts;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 300: {
                        Sprite marker = current;
                        // Markers with no owner, such as the ones spawned by type 53, are left for
                        // that owner to handle.
                        if (marker.linkedEntity != null) {
                            if (marker.linkedEntity.type == 105) {
                                // Markers drawing from sheet 31 or sheet 0 play once in place.
                                // When done they release their owner back to state 0, which
                                // re-enables the owner's checks.
                                if (marker.sprite.getSheet() == Game.sprites[31] || marker.sprite.getSheet() == Game.sprites[0]) {
                                    if (marker.sprite.isDone()) {
                                        marker.linkedEntity.state = 0;
                                        marker.linkedEntity.linkedEntity = null;
                                        Game.removeScript(marker);
                                    }
                                    break;
                                }

                                marker.posX += marker.velX;
                                marker.posY += marker.velY;
                                // The flying marker is removed once it passes 176 pixels right of
                                // the scroll origin, and its owner returns to state 0.
                                if (marker.posX > 176 + Game.scrollX << 8) {
                                    marker.linkedEntity.state = 0;
                                    marker.linkedEntity.linkedEntity = null;
                                    Game.removeScript(marker);
                                }
                            } else if (marker.linkedEntity.type == 91 && marker.sprite.isDone()) {
                                resetLeaderState();
                                Game.setScreen(103);
                                ScriptedScene.enterScene(34, -1, -1);
                                marker.linkedEntity = null;
                                marker.setFlag(4);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Buckets 3 and 4 are not painted here. paintInternal also advances each animation, so only
     * painted sprites animate.
     */
    static void drawAll(boolean isMenu) {
        for (int i = 0; i < 3; ++i) {
            drawLayer(i, isMenu);
        }
    }

    static void drawLayer(int layer, boolean isMenu) {
        Sprite r;
        // List order is sort key order, so within a layer sprites with lower keys are drawn first
        // and end up underneath.
        for (r = bucketHeads[layer]; r != null; r = r.nextEntity) {
            r.paintInternal(isMenu);
        }
    }

    static void removeAll() {
        for (int i = 0; i < 5; ++i) {
            // Each unlink moves the head on to the next sprite until the bucket is empty.
            for (int layer = i; bucketHeads[layer] != null; bucketHeads[layer].unlink()) {
            }
        }
    }

    /**
     * Inserts in ascending sort key order, before the first sprite whose key is equal or greater.
     * The neighbours' keys are recomputed rather than read from their cache.
     */
    static void addToBucket(Sprite sprite, int module) {
        sprite.bucket = module;
        sprite.sortKey = sprite.computeSortKey();
        Sprite prev = null;
        Sprite r;
        for (r = bucketHeads[module]; r != null && sprite.sortKey > r.computeSortKey(); r = r.nextEntity) {
            prev = r;
        }

        sprite.prevEntity = prev;
        sprite.nextEntity = r;
        if (prev == null) {
            bucketHeads[module] = sprite;
        } else {
            prev.nextEntity = sprite;
        }

        if (r != null) {
            r.prevEntity = sprite;
        }
    }

    /**
     * Sprites in bucket 1 whose key changed since insertion are unlinked into a temporary chain
     * through nextEntity, in reverse order. Each is then inserted again by addToBucket, while
     * unchanged sprites keep their places.
     */
    static void resortBucket(int module) {
        Sprite prev = null;
        Sprite r = bucketHeads[1];

        while (r != null) {
            Sprite next = r.nextEntity;
            int newKey;
            if ((newKey = r.computeSortKey()) != r.sortKey) {
                r.sortKey = newKey;
                r.unlink();
                // unlink has just cleared nextEntity, so it is reused as the link of the temporary
                // chain.
                r.nextEntity = prev;
                prev = r;
            }

            r = next;
        }

        while (prev != null) {
            Sprite next = prev.nextEntity;
            addToBucket(prev, 1);
            prev = next;
        }

    }

    /**
     * Must be called only while the sprite is in a bucket: with prevEntity null the sprite is
     * treated as the head of the bucket named by its bucket field.
     */
    final void unlink() {
        if (this.prevEntity != null) {
            this.prevEntity.nextEntity = this.nextEntity;
        } else {
            bucketHeads[this.bucket] = this.nextEntity;
        }

        if (this.nextEntity != null) {
            this.nextEntity.prevEntity = this.prevEntity;
        }

        // Clearing the bucket and both links leaves the sprite ready for a later addToBucket.
        this.bucket = -1;
        this.nextEntity = this.prevEntity = null;
    }

    final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    final void setFlag(int mask) {
        flags |= mask;
    }

    final void clearFlag(int mask) {
        flags &= ~mask;
    }

    /**
     * Toggles bit 1 in the animation's own flags, which are separate from this sprite's flags.
     */
    public final void setHighlight(boolean isHighlight) {
        if (isHighlight) {
            sprite.flags |= 1;
        } else {
            sprite.flags &= -2;
        }

    }

    /**
     * true clears flag 2, so branches that test it run again and drawing is no longer blocked by
     * it. A type 53 in animation 34 also gets flag 8192, which makes updateBehavior pan to it or
     * play animation 11.
     */
    public final void setStopped(boolean isStopped) {
        if (isStopped) {
            flags &= -3;
            if (type == 53 && sprite.getAnimation() == 34) {
                setFlag(8192);
            }

        } else {
            // false sets flag 2, except that a type 53 in animation 9 or 2 plays animation 8
            // instead and keeps flag 2 clear.
            if (type == 53 && (sprite.getAnimation() == 9 || sprite.getAnimation() == 2)) {
                sprite.play(8, -1);
            } else {
                flags |= 2;
            }

        }
    }

    /**
     * Picks the walk animation from the larger velocity axis: 3 for +x, 2 for -x, 1 for +y and 0
     * otherwise. Ties go to the y axis.
     */
    private void pickFacingAnimation() {
        if (Game.absolute(velX) > Game.absolute(velY)) {
            if (velX > 0) {
                sprite.play(3, -1);
            } else {
                sprite.play(2, -1);
            }
        } else {
            if (velY > 0) {
                sprite.play(1, -1);
                return;
            }

            sprite.play(0, -1);
        }

    }

    /**
     * Tests whether the active actor stands in the lane in front of this object. For facing bits 1
     * or 2, its x must lie in [x, x + params[5]] within 75 pixels vertically, and with bit 1 it
     * must not be above. For bits 4 or 8, its y must lie in [y, y + params[6]] within 75 pixels
     * horizontally.
     */
    private boolean isPlayerAhead() {
        int ax = Game.activeActor.posX >> 8;
        int ay = Game.activeActor.posY >> 8;
        int bx = posX >> 8;
        int by = posY >> 8;
        if (type == 106) {
            if ((this.params[15] & 1) != 0 || (this.params[15] & 2) != 0) {
                // Example: with the object at (100, 200), width 30 and bit 1, a player at (110,
                // 250) passes; one at (110, 150) is above and fails.
                if (ax >= bx && ax <= bx + params[5] && Game.absolute(by - ay) < 75) {
                    if ((this.params[15] & 1) != 0 && ay < by) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            if ((this.params[15] & 4) != 0 || (this.params[15] & 8) != 0) {
                if (ay >= by && ay <= by + params[6] && Game.absolute(bx - ax) < 75) {
                    return true;
                }
                return false;
            }
        } else {
            // Same lane test as for type 106; a params[15] with none of bits 1 to 8 set always
            // gives false.
            if ((this.params[15] & 1) != 0 || (this.params[15] & 2) != 0) {
                if (ax >= bx && ax <= bx + params[5] && Game.absolute(by - ay) < 75) {
                    if ((this.params[15] & 1) != 0 && ay < by) {
                        return false;
                    }
                    return true;
                }
                return false;
            }
            if ((this.params[15] & 4) != 0 || (this.params[15] & 8) != 0) {
                if (ay >= by && ay <= by + params[6] && Game.absolute(bx - ax) < 75) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Finds the cell the player should walk to. That is the cell under the area center if free,
     * else the first free cell up to two further along the side given by params[15] (bit 1 +y, 2
     * -y, 4 -x, 8 +x); the cell goes into box2.
     */
    private boolean findFreeCell() {
        // Area center in pixels, then as a cell: x 100 with width 30 gives 115, cell 7.
        int ccx = (posX >> 8) + params[5] / 2;
        int ccy = (posY >> 8) + params[6] / 2;
        ccx /= 15;
        ccy /= 15;

        int cdir = params[15];
        if (Animation.getTile(3, ccx, ccy) == 0) {
            box2[0] = ccx;
            box2[1] = ccy;
            return true;
        } else if ((cdir & 1) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animation.getTile(3, ccx, ccy + i) == 0) {
                    box2[0] = ccx;
                    box2[1] = ccy + i;
                    return true;
                }
            }

            return false;
        } else if ((cdir & 2) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animation.getTile(3, ccx, ccy - i) == 0) {
                    box2[0] = ccx;
                    box2[1] = ccy - i;
                    return true;
                }
            }

            return false;
        } else if ((cdir & 4) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animation.getTile(3, ccx - i, ccy) == 0) {
                    box2[0] = ccx - i;
                    box2[1] = ccy;
                    return true;
                }
            }

            return false;
        } else if ((cdir & 8) != 0) {
            for (int i = 0; i < 3; ++i) {
                if (Animation.getTile(3, ccx + i, ccy) == 0) {
                    box2[0] = ccx + i;
                    box2[1] = ccy;
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    private boolean isOnScreen() {
        // The view is 240 by 297 pixels, and positions on its edges count as off screen.
        return this.screenX > 0 && this.screenX < 240 && this.screenY > 0 && this.screenY < 297;
    }

    /**
     * Frame logic for type 53: timed hide and show, collecting, camera pans, edge arrows and
     * scripted walks towards the sprite. Each early return ends the frame for it.
     */
    private void updateBehavior() {
        // Flag 1024 means the sprite is finishing; it is removed when its animation ends.
        if (this.hasFlag(1024)) {
            if (sprite.isDone()) {
                Game.removeScript(this);
            }
            return;
        }

        // Cooldown for a collectable on sheet 110: after params[17] frames it shows again and
        // restarts at frame 0.
        if (this.hasFlag(4096) && sprite.frameSet == Game.sprites[110] && sprite.getAnimation() == 0) {
            ++this.timer;
            if (this.timer >= this.params[17]) {
                this.clearFlag(4096);
                this.clearFlag(4);
                sprite.setFrame(0, 1, true);
            }
            return;
        }

        // The same key watches as type 105. params[10]'s completion clears flag 2. params[11]'s
        // calls setStopped(false) below animation 11, and at animation 11 it plays animation 8.
        if (params[10] >= 0) {
            Sprite z = Game.findScriptByKey(params[10]);
            if (z != null && (Score.getInitialized(z.params[7]) & 4) != 0) {
                this.setStopped(true);
            }
        }

        if (params[11] >= 0) {
            Sprite z = Game.findScriptByKey(params[11]);
            if (z != null && (Score.getInitialized(z.params[7]) & 4) != 0) {
                if (sprite.getAnimation() < 11) {
                    this.setStopped(false);
                } else if (sprite.getAnimation() == 9 || sprite.getAnimation() == 11) {
                    this.sprite.play(8, -1);
                }
            }
        }

        int ccx = this.posX >> 8;
        int ccy = this.posY >> 8;
        // Standing in the area at params 6 to 9 posts notice 248 + params[12]; params[12] of 3
        // gives 251.
        if (this.params[12] >= 0 && isPlayerInside(ccx + this.params[6], ccy + this.params[7], this.params[8], this.params[9])) {
            Game.dirty2 = true;
            Game.noticeId = 248 + this.params[12];
        }

        if (!this.hasFlag(2) && Game.currentScene == 101) {
            // A collectable on sheet 110 in animation 0 blinks: when its animation finishes it
            // hides for params[18] frames, then plays again.
            if (sprite.frameSet == Game.sprites[110] && sprite.getAnimation() == 0) {
                if (this.hasFlag(4)) {
                    ++this.timer;
                    if (this.timer > this.params[18]) {
                        this.clearFlag(4);
                        sprite.setFrame(0, 1, true);
                    }
                } else if (sprite.isDone()) {
                    this.setFlag(4);
                    this.timer = 0;
                }

                // A tap near it spawns a marker, hides it and raises the bonus count. Once the
                // marker's animation ends, both are removed and scene params[16] opens.
                if (this.linkedEntity == null) {
                    if (isNearFocus(this.screenX + this.params[6], this.screenY + this.params[7], this.params[8], this.params[9])) {
                        Game.playMusic(24, false);
                        // Screen position plus scroll gives world pixels, shifted into fixed point
                        // for the marker.
                        this.linkedEntity = Game.addScript(300, 0, this.screenX + Game.scrollX << 8, this.screenY + Game.scrollY << 8);
                        this.linkedEntity.sprite.play(1, 1);
                        this.setFlag(4);
                        if (Score.bonusCount < 999) {
                            ++Score.bonusCount;
                            return;
                        }
                    }
                } else if (this.linkedEntity.sprite != null && this.linkedEntity.sprite.isDone()) {
                    Game.removeScript(this);
                    Game.removeScript(this.linkedEntity);
                    resetLeaderState();
                    Game.setScreen(103);
                    ScriptedScene.enterScene(this.params[16], -1, -1);
                }
                return;
            }

            // Hides while its blocker carries flag 2 or 4096.
            if (this.blocker != null && (this.blocker.hasFlag(2) || this.blocker.hasFlag(4096))) {
                this.setFlag(4);
            }

            if (sprite.getAnimation() == 11 && sprite.isDone()) {
                sprite.play(9, -1);
            }

            // Animation 34 with flag 8192 pans the camera when the sprite is off screen; when it
            // is on screen it plays animation 11 once instead.
            if (sprite.getAnimation() == 34) {
                if (!this.isOnScreen()) {
                    if (this.hasFlag(8192)) {
                        // scroll the camera over to this sprite
                        Sprite.player = this;
                        Game.delayTimer = 3;
                        Game.setTargetFromScreen(this.posX, this.posY);
                        // The current scroll is saved in dragDeltaY and lockY as the pan's
                        // starting point, and each step is a tenth of the distance to cameraX3 and
                        // cameraY2.
                        Game.dragDeltaY = Game.scrollX;
                        Game.lockY = Game.scrollY;
                        int stepX = (Game.cameraX3 - Game.dragDeltaY) / 10;
                        int stepY = (Game.cameraY2 - Game.lockY) / 10;
                        int cx = Game.absolute(stepX);
                        int cy = Game.absolute(stepY);
                        // Small steps are scaled so the larger axis moves 8: steps of 4 and 2 give
                        // cursorY3 8 and distance 2 * 8 / 4 = 4, keeping the direction.
                        if (cx < 8 && cy < 8 && (cx != 0 || cy != 0)) {
                            if (cx > cy) {
                                Game.cursorY3 = stepX < 0 ? -8 : 8;
                                Game.distance = stepY < 0 ? -(cy * 8 / cx) : cy * 8 / cx;
                            } else {
                                Game.distance = stepY < 0 ? -8 : 8;
                                Game.cursorY3 = stepX < 0 ? -(cx * 8 / cy) : cx * 8 / cy;
                            }
                        } else {
                            Game.distance = stepY;
                            Game.cursorY3 = stepX;
                        }

                        // Flag 8192 is cleared, so the pan is set up only once per request.
                        Game.startMusic(0, 26, false);
                        this.clearFlag(8192);
                        return;
                    }
                } else if (this.hasFlag(8192)) {
                    sprite.play(11, 1);
                    this.clearFlag(8192);
                }
            }

            // An arrow left from an earlier off-screen phase is removed once the animation is no
            // longer 9 or 11.
            if (sprite.getAnimation() != 9 && sprite.getAnimation() != 11 && this.hasFlag(256) && this.linkedEntity != null) {
                Game.removeScript(this.linkedEntity);
                this.linkedEntity = null;
            }

            // Animations 9 and 11 mark a target. Off screen, an arrow marker (type 301) points to
            // it from the edge of the view; on screen the arrow is removed.
            if (sprite.getAnimation() == 9 || sprite.getAnimation() == 11) {
                if (!this.isOnScreen()) {
                    // show an arrow at the screen edge pointing towards this sprite
                    if (this.linkedEntity == null) {
                        // The arrow is created once and then reused every frame while the target
                        // stays off screen.
                        this.linkedEntity = Game.addScript(301, 0, 0, 0);
                    }

                    this.setFlag(256);
                    int psx = this.posX >> 8;
                    int psy = this.posY >> 8;
                    // View center in world pixels: the scroll plus half of the 240 by 297 view,
                    // rounded down.
                    int cx = Game.scrollX + 120;
                    int cy = Game.scrollY + 148;
                    int fx = Game.activeActor.posX >> 8;
                    int fy = Game.activeActor.posY >> 8;
                    int ax1 = Game.absolute(psx - cx);
                    int ay1 = Game.absolute(psy - cy);
                    // Nearly straight above (within 30 pixels), the arrow sits at the top middle;
                    // below needs within 15. Left and right need within 30 vertically, and any
                    // other position uses a corner quadrant.
                    if (ax1 < 30 && psy < cy) {
                        Game.intersectX = cx;
                        Game.intersectY = Game.scrollY;
                        this.linkedEntity.sprite.play(17, -1);
                    } else if (ax1 < 15 && psy > cy) {
                        Game.intersectX = cx;
                        Game.intersectY = Game.scrollY + 297;
                        this.linkedEntity.sprite.play(16, -1);
                    } else if (psx < cx && ay1 < 30) {
                        Game.intersectX = Game.scrollX;
                        Game.intersectY = cy;
                        this.linkedEntity.sprite.play(33, -1);
                    } else if (psx > cx && ay1 < 30) {
                        Game.intersectX = Game.scrollX + 240;
                        Game.intersectY = cy;
                        this.linkedEntity.sprite.play(34, -1);
                    } else if (psx < cx && psy < cy) {
                        // Corner quadrants try the half top or bottom edge first, and the half
                        // side edge when segmentIntersection does not return 1. The result is then
                        // read from Game.intersectX and Game.intersectY.
                        if (Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX, Game.scrollY, cx, Game.scrollY) != 1) {
                            Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX, Game.scrollY, Game.scrollX, cy);
                        }

                        this.linkedEntity.sprite.play(35, -1);
                    } else if (psx > cx && psy < cy) {
                        if (Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX + 240, Game.scrollY, cx, Game.scrollY) != 1) {
                            Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX + 240, Game.scrollY, Game.scrollX + 240, cy);
                        }

                        this.linkedEntity.sprite.play(36, -1);
                    } else if (psx < cx && psy > cy) {
                        if (Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX, Game.scrollY + 297, cx, Game.scrollY + 297) != 1) {
                            Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX, Game.scrollY + 297, Game.scrollX, cy);
                        }

                        this.linkedEntity.sprite.play(37, -1);
                    } else if (psx > cx && psy > cy) {
                        if (Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX + 240, Game.scrollY + 297, cx, Game.scrollY + 297) != 1) {
                            Game.segmentIntersection(psx, psy, fx, fy, Game.scrollX + 240, Game.scrollY + 297, Game.scrollX + 240, cy);
                        }

                        this.linkedEntity.sprite.play(38, -1);
                    }

                    // Keeps the arrow at least 25 pixels below the top when it sits left of the
                    // view or more than 20 pixels in from the left edge.
                    if (Game.intersectX - Game.scrollX < 0) {
                        if (Game.intersectY < Game.scrollY + 25) {
                            Game.intersectY = Game.scrollY + 25;
                        }
                    } else if (Game.intersectX - Game.scrollX > 20 && Game.intersectY < Game.scrollY + 25) {
                        Game.intersectY = Game.scrollY + 25;
                    }

                    // The arrow's position is stored in fixed point, like every sprite position.
                    this.linkedEntity.posX = Game.intersectX << 8;
                    this.linkedEntity.posY = Game.intersectY << 8;
                    return;
                }

                if (this.linkedEntity != null) {
                    Game.removeScript(this.linkedEntity);
                    this.linkedEntity = null;
                }

                // Standing in the area at params 13 to 16 starts a scripted walk (player state 3)
                // to this sprite when it lies within 15 pixels of the player's row or column. Flag
                // 4096 is set even when no walk starts.
                if (!this.hasFlag(4096) && isPlayerInside(ccx + this.params[13], ccy + this.params[14], this.params[15], this.params[16])) {
                    // walk the player straight towards this sprite
                    Sprite isprite3 = Game.activeActor;
                    int psx = this.posX;
                    int psy = this.posY;
                    int dx = (psx - isprite3.posX) >> 8;
                    int dy = (psy - isprite3.posY) >> 8;
                    int ldir = 0;
                    // Example: dx 60 and dy 4 give +x (128); dx 20 and dy 20 give no walk.
                    if (Game.absolute(dx) < 15) {
                        if (Game.absolute(dy) < 15) {
                            ldir = 0;
                        } else if (dy < 0) {
                            ldir = 192;
                        } else {
                            ldir = 64;
                        }
                    } else if (Game.absolute(dy) < 15) {
                        if (dx < 0) {
                            ldir = 256;
                        } else {
                            ldir = 128;
                        }
                    }

                    if (ldir != 0) {
                        // State 3 makes the player branch ignore keys until the target is reached.
                        isprite3.state = 3;
                        facingDirection = ldir;
                        targetX = psx;
                        targetY = psy;
                        isprite3.setFacing(facingDirection, 2048);
                        // Aligns the player to the target's row when moving in x, or to its column
                        // when moving in y, before the walk.
                        if (isprite3.velX != 0) {
                            isprite3.posY = snapToCell(targetY, false);
                        } else {
                            isprite3.posX = snapToCell(targetX, true);
                        }
                    }

                    this.setFlag(4096);
                }
            }
            return;
        }

        // Outside scene 101, or while flag 2 is set, any linked marker is removed.
        if (this.linkedEntity != null) {
            Game.removeScript(this.linkedEntity);
            this.linkedEntity = null;
        }
    }

    /**
     * True only when findFirstTapped reports 11 or 5 and the focus point (the player's screen
     * position) lies less than 50 pixels from the center of the given area.
     */
    static boolean isNearFocus(int x, int y, int w, int h) {
        int key;
        if ((key = Game.findFirstTapped()) != 11 && key != 5) {
            return false;
        } else {
            int centerX = x + w / 2;
            int centerY = y + h / 2;
            // Example: an area at (100, 100) of size 40 by 20 has center (120, 110); focus (150,
            // 140) is sqrt(1800), about 42.4, away, so it counts.
            if (Math.sqrt(1.0D * (focusX - centerX) * (focusX - centerX) + (focusY - centerY) * (focusY - centerY)) < 50.0D) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Requires Game.aboutShown; the bounds are strict, so a pointer on the border does not count.
     */
    static boolean isTouched(int x, int y, int w, int h) {
        if (!Game.aboutShown) {
            return false;
        } else if (Game.pointerX > x && Game.pointerX < x + w && Game.pointerY > y && Game.pointerY < y + h) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pixel bounds are inclusive on all sides; with no active actor, nothing is inside.
     */
    private static boolean isPlayerInside(int x, int y, int w, int h) {
        if (Game.activeActor == null) {
            return false;
        } else {
            int ax = Game.activeActor.posX >> 8;
            int ay = Game.activeActor.posY >> 8;
            if (ax >= x && ax <= x + w && ay >= y && ay <= y + h) {
                return true;
            } else {
                return false;
            }
        }
    }

    public final void render() {
        this.paintInternal(false);
    }

    /**
     * isMenu selects only sprites with flag 16, and the normal pass only those without.
     */
    private void paintInternal(boolean isMenu) {
        if (isMenu && !this.hasFlag(16)) {
            return;
        }
        if (!isMenu && this.hasFlag(16)) {
            return;
        }

        if (sprite != null) {
            // The animation advances only when its sprite is painted, and before its frame is
            // drawn.
            sprite.update(Game.frameDelta);
        }

        switch (this.type) {
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 91:
                // Characters, blocks and type 91 draw frame 0 of sheet 69 beneath the animation, 8
                // pixels lower for type 91. Exceptions from drawing are swallowed.
                this.updateScreenPos();
                if (!this.hasFlag(2) && !this.hasFlag(4)) {
                    if (sprite == null) {
                        return;
                    }

                    sprite.setPosition(this.screenX, this.screenY);
                    if (type == 91) {
                        Game.sprites[69].drawFrame(Game.graphics, 0, this.screenX, this.screenY + 8, 0);
                    } else {
                        Game.sprites[69].drawFrame(Game.graphics, 0, this.screenX, this.screenY, 0);
                    }

                    try {
                        this.sprite.draw();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 108:
                // Trigger types only keep their screen position current for the tap and area
                // checks; they draw nothing.
                this.updateScreenPos();
                return;
            default:
                this.updateScreenPos();
                if (!this.hasFlag(2) && !this.hasFlag(4)) {
                    if (this.sprite == null) {
                        return;
                    }

                    // Markers are skipped entirely while Game.hideMarkers is set.
                    if (this.type == 300 && Game.hideMarkers) {
                        return;
                    }

                    // Drawn 3 pixels below the screen position. Flag 16 sprites instead draw their
                    // current frame at world pixel coordinates.
                    this.sprite.setPosition(this.screenX, this.screenY - -3);

                    try {
                        if (this.hasFlag(16)) {
                            Animation.drawFrame(0, this.sprite.getSheet(), this.sprite.getFrame(), this.posX >> 8, this.posY >> 8, this.sprite.flags);
                        } else {
                            this.sprite.draw();
                        }
                    } catch (Exception ignored) {
                    }

                    if (this.type == 53) {
                        // For type 53, a finished appear animation (31) is followed by the base
                        // animation from params[5], and a finished leave animation (32) hides the
                        // sprite.
                        if (this.sprite.getAnimation() == 31 && this.sprite.isDone()) {
                            this.sprite.play(this.params[5], -1);
                        }

                        if (this.sprite.getAnimation() == 32 && this.sprite.isDone()) {
                            this.setFlag(4);
                            return;
                        }
                    } else if (this.type == 110 && alarmActive && rcounter > 0 && (this.sprite.getAnimation() == 37 || this.sprite.getAnimation() == 38)) {
                        Game.drawText(122, 0, Game.getSlotString(3118), 118, 215, 40);
                    }
                }
        }

    }

    private void updateScreenPos() {
        // Converts the fixed-point world position to view pixels by subtracting the scroll.
        this.screenX = Game.fromFixed(this.posX) - Game.scrollX;
        this.screenY = Game.fromFixed(this.posY) - Game.scrollY;
    }

    /**
     * Orders by depthLayer, then y, then x; x must stay below 1024 for the y order to hold. With
     * depth 50 and fromFixed giving 100 and 30, the key is 52428800 + 102400 + 30 = 52531230.
     */
    private int computeSortKey() {
        return (this.depthLayer << 20) + (Game.fromFixed(this.posY) << 10) + Game.fromFixed(this.posX);
    }

    /**
     * Each difference is shifted to pixels before squaring; points 40 and 30 pixels apart give
     * 1600 + 900 = 2500.
     */
    private static int distanceSquared(int ax, int ay, int bx, int by) {
        int dx = ax - bx >> 8;
        int dy = ay - by >> 8;
        return dx * dx + dy * dy;
    }

    /**
     * Stops the active actor and shows its standing animation (walk animation modulo 4); the
     * follower gets the same animation whatever its own facing.
     */
    private static void resetLeaderState() {
        Game.activeActor.velX = 0;
        Game.activeActor.velY = 0;
        Game.activeActor.state = 0;
        Game.activeActor.sprite.play(Game.activeActor.sprite.getAnimation() % 4, -1);
        bclip.sprite.play(Game.activeActor.sprite.getAnimation() % 4, -1);
    }

    /**
     * Returns the center of the 15-pixel cell holding n, in fixed point: 40 << 8 gives (40 / 15) *
     * 15 + 7 = 37, then 37 << 8.
     */
    private static int snapToCell(int n, boolean dir) {
        if (dir) {
            return (n >> 8) / 15 * 15 + 7 << 8;
        } else {
            return (n >> 8) / 15 * 15 + 7 << 8;
        }
    }

    /**
     * Clears velocity, then sets a walk animation and speed prg along the facing's axis; an
     * unknown facing leaves the sprite still. With prg 0, the chosen animation is replaced by its
     * standing form, animation % 4, so 7 becomes 3.
     */
    final void setFacing(int facing, int prg) {
        this.velX = 0;
        this.velY = 0;
        if (facing == 128) {
            this.sprite.play(7, -1);
            this.velX = prg;
        } else if (facing == 256) {
            this.sprite.play(5, -1);
            this.velX = -prg;
        } else if (facing == 192) {
            this.sprite.play(4, -1);
            this.velY = -prg;
        } else if (facing == 64) {
            this.sprite.play(6, -1);
            this.velY = prg;
        }

        if (prg == 0) {
            this.sprite.play(sprite.getAnimation() % 4, -1);
        }

    }

    /**
     * Inverse of the standing animations: animation % 4 values of 3, 1, 0 and 2 give 128, 256, 192
     * and 64.
     */
    static int facingOf(int frameNum) {
        if (frameNum % 4 == 3) {
            return 128;
        } else if (frameNum % 4 == 1) {
            return 256;
        } else {
            return frameNum % 4 == 0 ? 192 : 64;
        }
    }

    /**
     * True when one direction is along x (128, 256) and the other along y (64, 192); (128, 64)
     * gives true and (128, 256) false.
     */
    private static boolean isOpposingFacing(int sd, int dd) {
        if (sd == 128 || sd == 256) {
            if (dd == 192 || dd == 64) {
                return true;
            }
        } else if (sd == 64 || sd == 192) {
            if (dd == 256 || dd == 128) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cells outside the map count as blocked. Inside it only tile 0 is free, so 1 and 100 both
     * block movement.
     */
    private static boolean isCellFree(int cx, int cy) {
        if (cy >= 0 && cy < Animation.getRows(3)) {
            if (cx >= 0 && cx < Animation.getColumns(3)) {
                int cellValue;
                if ((cellValue = Animation.getTile(3, cx, cy)) == 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The same level load as a type 102 trigger, for the script with key index; its params 8 and 9
     * name the scripts passed along.
     */
    static void triggerEvent(int index) {
        Sprite source = Game.findScriptByKey(index);
        Sprite c = Game.findScriptByKey(source.params[8]);
        Sprite d = Game.findScriptByKey(source.params[9]);
        Score.loadLevel(source.params[7], c, d);
        Game.setScreen(102);
    }

    /**
     * Accepts box2 or its first free neighbour in the order +x, -x, +y, -y, moving box2 there. It
     * fails when no such cell is free, or when that cell is the player's own cell in box1, since
     * there is no walk to make.
     */
    private static boolean findFreeNeighbor() {
        if (Animation.getTile(3, box2[0], box2[1]) == 0) {
            if (box1[0] == box2[0] && box1[1] == box2[1]) {
                return false;
            }

            return true;
        } else if (Animation.getTile(3, box2[0] + 1, box2[1]) == 0) {
            ++box2[0];
            if (box1[0] == box2[0] && box1[1] == box2[1]) {
                return false;
            }

            return true;
        } else if (Animation.getTile(3, box2[0] - 1, box2[1]) == 0) {
            --box2[0];
            if (box1[0] == box2[0] && box1[1] == box2[1]) {
                return false;
            }

            return true;
        } else if (Animation.getTile(3, box2[0], box2[1] + 1) == 0) {
            ++box2[1];
            if (box1[0] == box2[0] && box1[1] == box2[1]) {
                return false;
            }

            return true;
        } else if (Animation.getTile(3, box2[0], box2[1] - 1) == 0) {
            --box2[1];
            if (box1[0] == box2[0] && box1[1] == box2[1]) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Must run after the map is loaded and before any path search; it snapshots tile layer 3 and
     * creates the path state.
     */
    static void initGrid() {
        int columns = Animation.getColumns(3);
        int rows = Animation.getRows(3);
        int nds = 0;
        // Row-major layout: with 20 columns, cell (3, 2) is stored at 2 * 20 + 3 = 43; tile values
        // such as 100 fit in a byte.
        mapGrid = new byte[columns * rows];

        for (int d = 0; d < rows; ++d) {
            for (int c = 0; c < columns; ++c) {
                mapGrid[nds++] = (byte) Animation.getTile(3, c, d);
            }
        }

        // Both cells start at -1 until a tap fills them.
        box1 = new int[2];
        box2 = new int[2];
        box1[0] = -1;
        box1[1] = -1;
        box2[0] = -1;
        box2[1] = -1;
        pathBias = 0;
        pathLimitX = 10;
        pathLimitY = 10;
        pathWeight = 5;
        pathSteps = 4;
        finder = new PathFinder();
    }

    /**
     * Builds a sprite from a parameter array (serial, position, flags and start animation at
     * indices 1 to 5), sets up its animation and depth by type, and inserts it into bucket layer.
     */
    public static Sprite create(int type, int layer, int[] params) {
        Sprite s = new Sprite();
        s.type = type;
        s.params = params;
        if (params != null) {
            s.serial = s.params[1];
            s.flags = s.params[4];
        }

        // Default depth; tiles, items and save points lower it to 0 so they sort first.
        s.depthLayer = 50;
        s.posX = Game.toFixed(params[2]);
        s.posY = Game.toFixed(params[3]);
        switch (s.type) {
            case 52:
            case 53:
            case 54: {
                if (s.type == 53 && params[5] == 6) {
                    s.depthLayer = 100;
                } else {
                    s.depthLayer = 0;
                }

                // Types 52 to 54 use sheets 30 to 32.
                GameData lv = Game.sprites[30 + s.type - 52];
                s.sprite = new Animation(lv, s.screenX, s.screenY);

                try {
                    // A type 54 starting at animation 37 plays it once, so the cycle in updateAll
                    // can begin.
                    if (params[5] == 37 && s.type == 54) {
                        s.sprite.play(params[5], 1);
                    } else {
                        s.sprite.play(params[5], -1);
                    }
                } catch (Exception ignored) {
                }

                // Type 53 runs its logic once at creation, so its state matches its parameters
                // before the first frame.
                if (s.type == 53) {
                    s.updateBehavior();
                }
                break;
            }
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81: {
                s.updateScreenPos();
                // Types 55 to 81 use sheets 41 to 67; type 61 instead uses sheet 41 and starts
                // hidden.
                GameData lv = Game.sprites[41 + s.type - 55];
                if (s.type == 61) {
                    s.sprite = new Animation(Game.sprites[41], s.screenX, s.screenY);
                    s.sprite.play(0, -1);
                    s.setFlag(4);
                } else {
                    s.sprite = new Animation(lv, s.screenX, s.screenY);
                    s.sprite.play(params[5], -1);
                }

                if (s.type == 55) {
                    // The player becomes the active actor, takes its facing from its start
                    // animation, and fills the trail with its own position so the follower does
                    // not jump.
                    Game.activeActor = s;
                    Sprite.facingDirection = Sprite.facingOf(s.sprite.getAnimation());

                    for (int i = 0; i < 5; ++i) {
                        Sprite.trailX[i] = s.posX;
                        Sprite.trailY[i] = s.posY;
                        trailFacing[i] = Sprite.facingDirection;
                    }
                    break;
                }

                if (s.type == 56) {
                    Sprite.bclip = s;
                    // On level 0 the follower is held in place by flag 4096.
                    if (Game.level == 0) {
                        s.setFlag(4096);
                    }
                }
                break;
            }
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                s.depthLayer = 0;
                // Types 91 to 98 use sheets 33 to 40, and two of them switch sheet style on levels
                // 2 and 4.
                GameData lv = Game.sprites[33 + s.type - 91];
                if (Game.level == 2 && s.type == 93) {
                    lv.setStyle(1);
                }

                if (Game.level == 4 && s.type == 95) {
                    lv.setStyle(1);
                }

                s.sprite = new Animation(lv, s.screenX, s.screenY);

                try {
                    s.sprite.play(params[5], -1);
                } catch (Exception e) {
                    System.out.println(s.serial);
                }
                break;
            }
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
                // Trigger types take params 2 and 3 directly as their screen position until the
                // first draw replaces it.
                s.screenX = params[2];
                s.screenY = params[3];
                s.state = 0;
                break;
            case 110: {
                s.updateScreenPos();
                GameData lv = Game.sprites[31];
                s.sprite = new Animation(lv, s.screenX, s.screenY);
                s.sprite.play(params[5], -1);
                // Creating a save point resets the counter shared by all save points.
                rcounter = 0;
                s.depthLayer = 0;
                break;
            }
            default:
                s.type = -1;
                break;
        }

        // Flag 1 in the parameters starts the animation highlighted.
        if (s.sprite != null && s.hasFlag(1)) {
            s.setHighlight(true);
        }

        addToBucket(s, layer);
        return s;
    }

    /**
     * Starts a fade that moves 127 per tick, down from 255 or up from 0. fadeSteps counts the two
     * ticks that isFadeDone waits for.
     */
    public final void startTransition(int duration, boolean fadeOut) {
        this.fadeSteps = 2;
        if (fadeOut) {
            this.fadeStep = -127;
            this.fadeLevel = 255;
        } else {
            this.fadeStep = 127;
            this.fadeLevel = 0;
        }

        this.fading = true;
    }

    /**
     * Example fade-in: levels 127, then 254, then 381, which leaves the range and stops fading on
     * the third tick. A fade-out goes 128, 1, -126.
     */
    public final void tick() {
        if (this.fading) {
            --this.fadeSteps;
            this.fadeLevel += this.fadeStep;
            if (this.fadeLevel < 0 || this.fadeLevel > 255) {
                this.fading = false;
                this.fadeSteps = 0;
            }
        }
    }

    /**
     * Done once fading stops or fadeSteps reaches 0; the latter happens after two ticks, while the
     * level is still inside the range.
     */
    public final boolean isFadeDone() {
        if (this.fading && this.fadeSteps > 0) {
            return false;
        } else {
            return true;
        }
    }
}
