// Per-frame update of the active scene, along with the static state its scenes share.
// The scene handlers and helpers called here are declared in the rest of the class.
final class GameWorld implements InputListener {
    /**
     * Scene-phase value; every finishing path in this method sets it to 8, and the exit-arm path
     * sets it to 4.
     */
    private static int phase;
    private static int bonusTimer2;
    /**
     * Selects the active scene. It picks both the hit areas registered on a rebuild and the
     * per-frame handler in the second switch. Values 20, 26 and 30 have no case in either switch,
     * so such a scene gets only the shared buttons and no scene logic.
     */
    private static int levelIndex2;
    /**
     * Used as the first index into InputListener.levelFlags when checking whether the 303 button
     * may arm. Scene 1 also tests it against 34 and 23 before advancing dragEnded.
     */
    public static int score;
    private static int goal;
    private static boolean running;
    private static boolean active2;
    private static int levelOffset;
    /**
     * Scene objects shared by several scenes. In scene 2 they form a doubly linked list through
     * prev and next, with dragIndex as the head. In scene 5 the piece at index i has its target at
     * index i + bounceForce.
     */
    private static Sprite[] sprites;
    private static Animation buttonLayer;
    private static Animation bulletSprite;
    public static Animation overlay;
    private static Animation popup;
    private static Animation boxSprite;
    private static boolean ended;
    private static boolean hasFired;
    private static boolean exitArmed;
    /**
     * True while the popup animation started by the 304 button is playing. When the popup
     * finishes, the scene case that owns it resets its own state, then clears this flag and the
     * popup.
     */
    private static boolean dialogPending;
    public static boolean helpArmed;
    private static boolean dragging2;
    private static boolean exitPlayed;
    private static boolean settled;
    private static boolean canMoveLeft;
    private static boolean animating3;
    private static boolean canFall;
    /**
     * Raised whenever scene 2 picks a sprite or finishes a dialog reset. Its consumers are in the
     * rest of the class.
     */
    public static boolean firstFrame = true;
    private static int taken;
    private static int needed;
    private static int headerAlpha;
    private static int menuInputDelay;
    private static int roundCount;
    /**
     * Set by each scene when it holds some input or selection. It must be true for the 303 button
     * to arm the overlay animation at the end of update2.
     */
    private static boolean dirty2;
    private static boolean facingRight;
    private static int bannerX;
    private static int bannerY;
    private static int bannerTimer;
    private static int entered;
    /**
     * Scene 1 digit store for cursor mode 1. Up to digitCount digits are entered in order, and
     * index 3 is overwritten once the entry is full.
     */
    private static int[] digitValues;
    private static int digitCount;
    private static int entryCount;
    private static Animation helpLayer;
    private static boolean cancelled;
    private static boolean animating;
    private static boolean isLast;
    /**
     * When nonzero, update2 hands the whole frame to updateMenu and skips scene logic. It is set
     * to 2 once the 305 box animation finishes.
     */
    public static int blockInput;
    private static int savedMode;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static int coinCount;
    private static int cursorY2;
    private static Animation cannonSprite;
    private static Animation dragEnded;
    private static int moveTimer;
    private static int dragX;
    private static int dirX;
    private static int dashTimer;
    /**
     * Head of the scene 2 sprite list. A sprite picked on the board is moved here, so later hit
     * tests try it first.
     */
    private static int dragIndex;
    /**
     * Index of the scene 2 sprite being dragged, or -1 when none is held. It is cleared on drop,
     * and hoverSprite keeps the last one for rotation.
     */
    private static int activeIndex;
    private static int hoverSprite;
    private static int attackTimer;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int listMode;
    private static int ammoCount;
    private static int actorCount;
    private static int animIndex;
    /**
     * Scene 4 current amounts per container. A pour moves amount from pourSource into pourTarget
     * up to the matching levelValues capacity.
     */
    private static int[] costValues;
    private static int[] levelValues;
    private static int variant;
    private static int choice;
    private static int chosenIndex;
    private static int goalCount;
    private static int pourSource;
    private static int pourTarget;
    private static int dir;
    private static int limit;
    private static int bounceForce;
    private static int frameTickF;
    private static int dashSpeed;
    private static int current;
    private static int frameTickI;
    private static int touchCount;
    private static int animationTimer;
    private static int bonusTimer;
    private static boolean moved;
    private static boolean blocked;
    private static int aimAngle;
    private static int dragX2;
    private static int dragY2;
    private static int dragBase;
    private static int dragOffset;
    private static int frameTickC;
    private static int labelOffset;
    private static int tileCount;
    private static int answerCount;
    private static int frameCounter;
    private static int[][] itemPos;
    private static int boardTop;
    private static int boardLeft;
    private static int boardWidth;
    private static int boardHeight;
    private static int labelX;
    private static int labelY;
    private static int keySize;
    private static int idleTicks;
    private static int rowBaseX;
    private static int boardSize;
    private static int total;
    private static int gridSize;
    private static int gridX;
    private static int gridY;
    private static int[] ballTrail;
    /**
     * Scene 25 board, seven cells per row. A cell (x, y) lives at index x + y * 7.
     */
    private static int[] board;
    private static int[] startCells;
    private static int[] animB;
    private static int[] gridCells;
    private static int[] cellCoords;
    private static int[] fiveValues;
    private static int[] bottomRow;
    private static int cursorLimit;
    private static int[] cellStates;
    private static int[] flagsA;
    private static int[] flagsB;
    private static int limitB;
    private static int baseX2;
    private static int baseY2;
    private static int cell;
    private static int cells;
    private static int bossTimer;

    /**
     * Runs one frame of the active scene. With blockInput set, the frame belongs to updateMenu.
     * Otherwise three steps run in order. First, the hit areas are rebuilt if a rebuild was
     * requested. Second, the scene case for levelIndex2 runs. Third, the shared bottom-bar buttons
     * are processed: each arms a one-shot animation, and the transition runs when that animation
     * finishes. Most transitions set GameCanvas.exitRequested, so the next frame rebuilds the
     * buttons for whatever scene is active.
     */
    private static void update2() {
        // The early return also skips the bottom-bar handling below. While the menu is up, none of
        // the popup, bullet, overlay or box animations advance.
        if (blockInput != 0) {
            updateMenu();
            return;
        }
        if (animating && helpLayer != null) {
            helpLayer.update(GameCanvas.frameDelta);
        }
        // exitRequested is cleared once the buttons are rebuilt. This block therefore runs once
        // per request, not every frame.
        if (GameCanvas.exitRequested) {
            GameCanvas.setPending(2, -3, false);
            GameCanvas.clearButtons();
            // Button registration order is the same on every rebuild. It is a full-screen area
            // (213), the top-right corner (311, checked by the cheat counter at the end), then the
            // optional 305, 304 and 303 bar buttons gated by canMoveLeft, animating3 and canFall.
            GameCanvas.addButton(0, 0, 432, 240, 213);
            GameCanvas.addButton(378, 0, 54, 54, 311);
            if (canMoveLeft) {
                GameCanvas.addButton(80, 204, 110, 35, 305);
            }
            if (animating3) {
                GameCanvas.addButton(210, 201, 40, 40, 304);
            }
            if (canFall) {
                GameCanvas.addButton(364, 202, 70, 40, 303);
            }
            buttonLayer.play(4, -1);
            buttonLayer.setPosition(80, 204);
            // 201 and 202 occupy the top-left and bottom-left corners. In scene 1, any event id of
            // 201 or more cancels a pending digit instead of entering one.
            GameCanvas.addButton(0, 0, 62, 40, 201);
            GameCanvas.addButton(0, 200, 62, 40, 202);
            // When facingRight is set, a rebuild restarts the banner at (72, 31) with its timer at
            // zero. The flag is cleared so that later rebuilds leave the banner alone.
            if (facingRight) {
                bannerTimer = 0;
                bannerX = 72;
                bannerY = 31;
                facingRight = false;
            }
            switch (levelIndex2) {
                case 1: {
                    GameCanvas.addButton(342, 68, 50, 30, 304);
                    // Keypad for scene 1. Ids run 1 to 9 and wrap to 0 on the tenth key, so the
                    // ids match the digits that scene 1 reads from dirX.
                    int nx = 1;
                    for (int p = 0; p < InputListener.items.length; p++) {
                        if (nx == 10) {
                            nx = 0;
                        }
                        // Keys with p from 0 to 4 form a row at y 105. Later keys drop to y 146
                        // and shift left by 210. For example, p = 5 gives x = 200 + 210 - 210 =
                        // 200, y = 146, id 6, and p = 9 gives x = 368 with id 0.
                        int px = 200 + p * 42;
                        int py = 64;
                        if (p < 5) {
                            py += 41;
                        } else if (p >= 5) {
                            py += 82;
                            px -= 210;
                        }
                        GameCanvas.addButton(px, py, 42, 41, nx);
                        nx++;
                    }
                    break;
                }
                case 2:
                    GameCanvas.addButton(72, 44, 360, 165, 315);
                    GameCanvas.addButton(12, 51, 34, 34, 318);
                    break;
                case 3:
                    // Animation index played when a row is chosen in scene 3. It is 2 normally and
                    // 19 in list mode 1.
                    animIndex = 2;
                    if (listMode == 1) {
                        animIndex = 19;
                    }
                    for (int idx = 0; idx < actorCount; idx++) {
                        switch (listMode) {
                            case 0:
                                // Each row's id is 332 plus its index. Scene 3 maps ids 332 to 335
                                // to selections 0 to 3, and the rectangle size depends on
                                // listMode.
                                GameCanvas.addButton(sprites[idx].x - 20 - 20, sprites[idx].y, 40, 40, idx + 332);
                                break;
                            case 1:
                                GameCanvas.addButton(sprites[idx].x - 20, sprites[idx].y, 100, 110, idx + 332);
                                break;
                            case 2:
                                GameCanvas.addButton(sprites[idx].x - 15, sprites[idx].y, 110, 30, idx + 332);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 4:
                    // One tall area per container, centred on its InputListener.positions entry,
                    // with ids 312 to 314. Scene 4 turns these ids into choice 0 to 2.
                    GameCanvas.addButton(InputListener.positions[0][0] - 27, InputListener.positions[0][1] - 60, 55, 120, 312);
                    GameCanvas.addButton(InputListener.positions[1][0] - 27, InputListener.positions[1][1] - 60, 55, 120, 313);
                    GameCanvas.addButton(InputListener.positions[2][0] - 27, InputListener.positions[2][1] - 60, 55, 120, 314);
                    break;
                case 5:
                    GameCanvas.addButton(25, 55, 360, 154, 315);
                    if (canMoveLeft) {
                        GameCanvas.addButton(80, 204, 110, 35, 305);
                    }
                    if (animating3) {
                        GameCanvas.addButton(210, 201, 40, 40, 304);
                    }
                    if (canFall) {
                        GameCanvas.addButton(364, 202, 70, 40, 303);
                    }
                    GameCanvas.addButton(0, 200, 62, 40, 202);
                    break;
                case 6:
                    GameCanvas.addButton(sprites[4].x - 26, sprites[4].y - 26, 52, 40, 319);
                    break;
                case 7:
                    GameCanvas.addButton(400, 70, 350, 250, 320);
                    break;
                case 8:
                    // Ids 321 to 325 are the five pickers and ids 326 to 330 are the five slots at
                    // itemPos. Scene 8 converts a picker id to frameCounter with id - 321 + 4.
                    GameCanvas.addButton(280, 60, 38, 32, 321);
                    GameCanvas.addButton(280, 97, 38, 32, 322);
                    GameCanvas.addButton(280, 134, 38, 32, 323);
                    GameCanvas.addButton(340, 80, 38, 32, 324);
                    GameCanvas.addButton(340, 117, 38, 32, 325);
                    GameCanvas.addButton(itemPos[0][0], itemPos[0][1], 38, 38, 326);
                    GameCanvas.addButton(itemPos[1][0], itemPos[1][1], 38, 38, 327);
                    GameCanvas.addButton(itemPos[2][0], itemPos[2][1], 38, 38, 328);
                    GameCanvas.addButton(itemPos[3][0], itemPos[3][1], 38, 38, 329);
                    GameCanvas.addButton(itemPos[4][0], itemPos[4][1], 38, 38, 330);
                    break;
                case 9:
                    GameCanvas.addButton(boardTop, boardLeft, boardWidth, boardHeight, 337);
                    GameCanvas.addButton(labelX, labelY, keySize, keySize, 359);
                    break;
                case 10:
                    GameCanvas.addButton(80, 44, 70, 154, 341);
                    GameCanvas.addButton(155, 44, 70, 154, 342);
                    GameCanvas.addButton(230, 44, 70, 154, 343);
                    break;
                case 11:
                    // A fixed 5 by 5 grid of 30-pixel cells whose id is the cell index. For
                    // example, idx 7 lands at (120 + 2 * 30, 45 + 1 * 30) = (180, 75).
                    for (int idx = 0; idx < 25; idx++) {
                        GameCanvas.addButton(120 + idx % 5 * 30, 45 + idx / 5 * 30, 30, 30, idx);
                    }
                    break;
                case 12:
                    GameCanvas.addButton(450, -50, 150, 50, 339);
                    GameCanvas.addButton(450, 240, 150, 50, 340);
                    GameCanvas.addButton(70, 65, 350, 350, 338);
                    GameCanvas.addButton(450, 80, 150, 80, 341);
                    break;
                case 13:
                    GameCanvas.addButton(106, 70, 220, 100, 336);
                    break;
                case 14:
                    // The first boardSize ids form a column at x 120. The rest form a row at y 50.
                    // For example, with boardSize 4, idx 2 sits at (120, 137) and idx 5 at (149 +
                    // 29, 50) = (178, 50).
                    for (int idx = 0; idx < total; idx++) {
                        int px;
                        int py;
                        if (idx < boardSize) {
                            px = 112 + 8;
                            py = 71 + 8 + idx * 29;
                        } else {
                            px = 141 + 8 + (idx - boardSize) * 29;
                            py = 50;
                        }
                        GameCanvas.addButton(px, py, 29, 29, idx);
                    }
                    break;
                case 15:
                    GameCanvas.addButton(55, 45, 300, 160, 331);
                    break;
                case 16:
                    GameCanvas.addButton(60, 40, 204, 180, 344);
                    break;
                case 17:
                    GameCanvas.addButton(boardTop, boardLeft, boardWidth, boardHeight, 337);
                    GameCanvas.addButton(labelX, labelY, keySize, keySize, 359);
                    break;
                case 18:
                    GameCanvas.addButton(rowBaseX, 85, 385, 110, 345);
                    break;
                case 19:
                    GameCanvas.addButton(boardTop, boardLeft, boardWidth, boardHeight, 337);
                    GameCanvas.addButton(labelX, labelY, keySize, keySize, 359);
                    break;
                case 21:
                    GameCanvas.addButton(120, 120, 400, 400, 344);
                    // Entering scene 21 clears the whole trail array.
                    for (int idx = 0; idx < ballTrail.length; idx++) {
                        ballTrail[idx] = 0;
                    }
                    break;
                case 22:
                    GameCanvas.addButton(tileCount, 74, 310, 100, 346);
                    break;
                case 23:
                    GameCanvas.addButton(150, 65, 111, 111, 350);
                    break;
                case 24:
                    // A gridSize by gridSize grid of 30-pixel cells starting at (gridX, gridY),
                    // with the cell index as id.
                    for (int idx = 0; idx < gridSize * gridSize; idx++) {
                        GameCanvas.addButton(gridX + idx % gridSize * 30, gridY + idx / gridSize * 30, 30, 30, idx);
                    }
                    break;
                case 25:
                    GameCanvas.addButton(50, 40, 330, 165, 344);
                    for (int idx = 0; idx < board.length; idx++) {
                        board[idx] = 0;
                    }
                    // startCells and animB hold (x, y) pairs. Pair idx marks its start cell with
                    // idx + 1 and its animB cell with idx + 4. For example, a start pair (2, 3)
                    // sets board[2 + 3 * 7] = board[23] to 1.
                    for (int idx = 0; idx < startCells.length / 2; idx++) {
                        board[startCells[idx << 1] + startCells[(idx << 1) + 1] * 7] = idx + 1;
                        board[animB[idx << 1] + animB[(idx << 1) + 1] * 7] = idx + 4;
                    }
                    idleTicks = 0;
                    break;
                case 27:
                    GameCanvas.addButton(100, 120, 400, 400, 344);
                    // Indices 0 to 3 of the three arrays are zeroed before the pairs in cellCoords
                    // mark gridCells. A cell (x, y) maps to x + y * 5, and pair idx stores idx +
                    // 1.
                    for (int idx = 0; idx < 4; idx++) {
                        gridCells[idx] = 0;
                        fiveValues[idx] = 0;
                        bottomRow[idx] = 0;
                    }
                    for (int idx = 0; idx < cellCoords.length / 2; idx++) {
                        gridCells[cellCoords[idx << 1] + cellCoords[(idx << 1) + 1] * 5] = idx + 1;
                    }
                    cursorLimit = 4;
                    break;
                case 28:
                    GameCanvas.addButton(100, 120, 400, 400, 344);
                    for (int idx = 0; idx < 4; idx++) {
                        cellStates[idx] = 0;
                        flagsA[idx] = 0;
                        flagsB[idx] = 0;
                    }
                    limitB = 4;
                    break;
                case 29:
                    GameCanvas.addButton(60, 25, 220, 180, 344);
                    break;
                case 31:
                    // The stroke area starts 12 pixels before the first cell and spans cells *
                    // cell pixels in both directions.
                    GameCanvas.addButton(baseX2 + cell - 12, baseY2 + cell - 12, cells * cell, cells * cell, 353);
                    break;
                case 32:
                    GameCanvas.addButton(boardTop, boardLeft, boardWidth, boardHeight, 337);
                    GameCanvas.addButton(labelX, labelY, keySize, keySize, 359);
                    break;
                case 33:
                    GameCanvas.addButton(0, 40, 250, 175, 357);
                    bossTimer = 0;
                    break;
                case 34:
                    GameCanvas.addButton(0, 40, 432, 175, 358);
                    break;
                default:
                    break;
            }

            GameCanvas.exitRequested = false;
        }
        if (blockInput == 0) {
            // The button layer animation is advanced here, once per frame.
            buttonLayer.update(GameCanvas.frameDelta);
        }
        bannerTimer++;
        scene:
        switch (levelIndex2) {
            case 1: {
                cannonSprite.update(GameCanvas.frameDelta);
                // dragEnded is advanced only when score is 34 or 23.
                if (score == 34 || score == 23) {
                    if (dragEnded != null) {
                        dragEnded.update(GameCanvas.frameDelta);
                    }
                }
                // Keys 6 to 15 map to digits 0 to 9, and any other released key gives -1. A keypad
                // touch below can override this value in the same frame.
                int released = GameCanvas.findReleasedKey();
                dirX = released == 6 ? 0 : released == 7 ? 1
                        : released == 8 ? 2 : released == 9 ? 3
                        : released == 10 ? 4 : released == 11 ? 5
                        : released == 12 ? 6 : released == 13 ? 7
                        : released == 14 ? 8 : released == 15 ? 9 : -1;
                // A keypad touch does not enter its digit at once. The first touch queues the
                // action, stores the id in dragX and resets key states. A second touch while one
                // is queued is ignored, because dragX is no longer -1.
                if (GameCanvas.fireHeld) {
                    if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id < 201) {
                        if (!GameCanvas.actionQueued && moveTimer == 0 && dragX == -1) {
                            GameCanvas.actionQueued = true;
                            dragX = dirX = GameCanvas.currentEvent.id;
                            GameCanvas.resetKeyStates();
                        }
                    } else if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id >= 201) {
                        dirX = -1;
                    }
                }

                // moveTimer counts frames while an action is queued. On the fourth frame, the
                // stored digit is moved into dirX, the queue is cleared and dragX returns to -1.
                // The digit is entered in that same frame, because the entry code below only
                // accepts dirX when no action is queued.
                if (GameCanvas.actionQueued) {
                    moveTimer++;
                    if (moveTimer > 3) {
                        GameCanvas.actionQueued = false;
                        dirX = dragX;
                        dragX = -1;
                        moveTimer = 0;
                    }

                }

                if (GameCanvas.fireHeld && GameCanvas.currentEvent != null) {
                    // Event 304 acts as delete while digits are present. Mode 0 drops the last
                    // decimal digit; mode 1 steps back and zeroes that slot. The event is cleared,
                    // so the 304 popup check at the end of update2 does not also open the dialog.
                    if (GameCanvas.currentEvent.id == 304 && entryCount > 0) {
                        switch (cursorY2) {
                            case 0:
                                entered /= 10;
                                entryCount--;
                                break;
                            case 1:
                                entryCount--;
                                digitValues[entryCount] = 0;
                                break;
                            default:
                                break;
                        }
                        GameCanvas.currentEvent = null;
                    }
                }
                switch (cursorY2) {
                    case 0:
                        if (entryCount < digitCount) {
                            if (dirX != -1 && !GameCanvas.actionQueued) {
                                // A zero is ignored while nothing has been entered, so the number
                                // never gets a leading zero and entryCount does not grow.
                                boolean skip = (dirX == 0 && entered == 0) ? true : false;
                                if (!skip) {
                                    entered = (entered * 10) + dirX;
                                    entryCount++;
                                }
                            }
                        } else {
                            if (dirX != -1 && !GameCanvas.actionQueued) {
                                // Once digitCount digits are in, a new digit replaces the last one
                                // instead of extending the number. For example, entered 123 with
                                // digit 7 becomes 127.
                                entered = ((entered / 10) * 10) + dirX;
                            }
                        }
                        break;
                    case 1: {
                        if (entryCount < digitCount) {
                            if (dirX != -1 && !GameCanvas.actionQueued) {
                                // Reject digits that would make an hour above 23 or minutes above 59.
                                if ((entryCount == 0 && dirX * 10 >= 24) || (entryCount == 1 && (digitValues[0] * 10 + dirX) >= 24) || (entryCount == 2 && dirX * 10 >= 60)) {
                                    // A rejected digit leaves the whole scene switch. The cursor
                                    // move and the dirty2 update after this inner switch are
                                    // skipped for that frame. For example, a first digit of 3
                                    // gives 30 >= 24 and is refused, and so is a third digit of 6.
                                    break scene;
                                }
                                digitValues[entryCount] = dirX;
                                entryCount++;
                            }
                        } else {
                            if (dirX != -1 && !GameCanvas.actionQueued) {
                                // A full entry keeps its first three digits; only the last slot is
                                // overwritten.
                                digitValues[3] = dirX;
                            }
                        }
                        // Skip past the separator between hours and minutes.
                        int cursorSlot = entryCount;
                        if (cursorSlot == 2 || cursorSlot == 3) {
                            cursorSlot++;
                        }
                        // The slot index is shifted past the separator, then spaced 20 pixels
                        // apart. For example, entryCount 2 becomes slot 3, so x = 251 + 60 = 311.
                        cannonSprite.setPosition(251 + cursorSlot * 20, 71);
                        break;
                    }
                    default:
                        break;
                }
                // The scene counts as having input whenever at least one digit is held. That lets
                // the 303 button arm.
                if (entryCount != 0) {
                    dirty2 = true;
                } else {
                    dirty2 = false;
                }
                break;
            }

            case 2:
                if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 315) {
                    if (GameCanvas.isFinalStage && activeIndex == -1) {
                        // Touch coordinates are converted into board space, with origin (72, 44)
                        // matching the 315 area. The screen's y becomes the board's x, and the
                        // screen's x is flipped against 240 to become the board's y.
                        int x = GameCanvas.pressY - 72;
                        int y = 240 - GameCanvas.pressX - 44;
                        int countRef = dragIndex;
                        // Walks the list from its head through next until a sprite's cellRects box
                        // contains the point. cellRects[i] holds the x offset, y offset, width and
                        // height relative to the sprite. The first hit ends the walk, so sprites
                        // nearer the head win where boxes overlap.
                        while (countRef != -1) {
                            if ((sprites[countRef].x + InputListener.cellRects[countRef][0]) <= x && x <= (sprites[countRef].x + InputListener.cellRects[countRef][0]) + InputListener.cellRects[countRef][2]) {
                                if ((sprites[countRef].y + InputListener.cellRects[countRef][1]) <= y && y <= (sprites[countRef].y + InputListener.cellRects[countRef][1]) + InputListener.cellRects[countRef][3]) {
                                    // Type 7 sprites cannot be picked, but a hit on one still ends
                                    // the search.
                                    if (sprites[countRef].type != 7) {
                                        firstFrame = true;
                                        activeIndex = countRef;
                                        hoverSprite = countRef;
                                        // A sprite with a prev link is not the head. It is
                                        // unlinked from its neighbours and inserted in front of
                                        // the old head, and dragIndex then points to it.
                                        if (sprites[countRef].prev != null) {
                                            if (sprites[countRef].next != null) {
                                                sprites[countRef].prev.next = sprites[countRef].next;
                                                sprites[countRef].next.prev = sprites[countRef].prev;
                                            } else {
                                                sprites[countRef].prev.next = null;
                                            }
                                            sprites[countRef].next = sprites[dragIndex];
                                            sprites[dragIndex].prev = sprites[countRef];
                                            sprites[countRef].prev = null;
                                            dragIndex = countRef;
                                        }
                                    }
                                    break;
                                }
                            }

                            if (sprites[countRef].next != null) {
                                countRef = sprites[countRef].next.index;
                            } else {
                                countRef = -1;
                            }
                        }

                        // attackTimer and boardOffsetX always receive the last computed board
                        // point, whether or not a sprite was hit.
                        attackTimer = x;
                        boardOffsetX = y;
                    } else if (GameCanvas.bonusActive && activeIndex != -1) {
                        int x = GameCanvas.cameraOffset - 72;
                        int y = 240 - GameCanvas.pointerX - 44;
                        int countRef;
                        // countRef is reused to hold the type of the dragged sprite. Types 0, 4
                        // and 5 may move x between 7 and 335. Other types may reach 345 minus 20
                        // (type 1), 12 (type 6) or 22 (all others).
                        if ((countRef = sprites[activeIndex].type) != 0 && countRef != 4 && countRef != 5) {
                            if (x <= 7) {
                                x = 7;
                            } else if (x >= 345 - (countRef == 1 ? 20 : countRef == 6 ? 12 : 22)) {
                                x = 345 - (countRef == 1 ? 20 : countRef == 6 ? 12 : 22);
                            }
                        } else if (x <= 7) {
                            x = 7;
                        } else if (x >= 335) {
                            x = 335;
                        }

                        // The dragged sprite's y is kept between 32 and 170 of board space.
                        if (y <= 32) {
                            y = 32;
                        } else if (y >= 170) {
                            y = 170;
                        }

                        sprites[activeIndex].x = x;
                        sprites[activeIndex].y = y;
                        attackTimer = x;
                        boardOffsetX = y;
                    } else if (GameCanvas.fireHeld && activeIndex != -1) {
                        int x = GameCanvas.cameraOffset - 72;
                        int y = 240 - GameCanvas.pointerX - 44;
                        // On drop, x is clamped to 15 to 345. y is tested 25 pixels higher than
                        // its stored value: a y of 40 or less stays at 40, and a y of 190 or more
                        // becomes 190.
                        if (x <= 15) {
                            x = 15;
                        } else if (x >= 345) {
                            x = 345;
                        }
                        if (y - 25 <= 15) {
                            y = 40;
                        } else if (y - 25 >= 165) {
                            y = 190;
                        }
                        // A drop within 5 pixels of the press on both axes counts as a tap, and
                        // the sprite keeps its place. Otherwise it is stored 20 pixels above the
                        // touch point.
                        if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 5 && GameCanvas.absValue(GameCanvas.cameraOffset - GameCanvas.pressY) < 5) {
                            x = sprites[activeIndex].x;
                            y = sprites[activeIndex].y;
                        } else {
                            sprites[activeIndex].x = x;
                            sprites[activeIndex].y = y - 20;
                        }
                        attackTimer = x;
                        boardOffsetX = y;
                        // The dropped sprite stays remembered in hoverSprite, so a later tap on
                        // empty board space with event 318 rotates it.
                        hoverSprite = activeIndex;
                        activeIndex = -1;
                        firstFrame = true;
                    }
                } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 318) {
                    // change records whether the 318 touch landed on any sprite. The hit test and
                    // bring-to-front logic match the 315 case.
                    boolean change = false;
                    int x = GameCanvas.pressY - 72;
                    int y = 240 - GameCanvas.pressX - 44;
                    int countRef = dragIndex;
                    while (countRef != -1) {
                        if ((sprites[countRef].x + InputListener.cellRects[countRef][0]) <= x && x <= (sprites[countRef].x + InputListener.cellRects[countRef][0]) + InputListener.cellRects[countRef][2]) {
                            if ((sprites[countRef].y + InputListener.cellRects[countRef][1]) <= y && y <= (sprites[countRef].y + InputListener.cellRects[countRef][1]) + InputListener.cellRects[countRef][3]) {
                                if (sprites[countRef].type != 7) {
                                    activeIndex = countRef;
                                    hoverSprite = countRef;
                                    if (sprites[countRef].prev != null) {
                                        if (sprites[countRef].next != null) {
                                            sprites[countRef].prev.next = sprites[countRef].next;
                                            sprites[countRef].next.prev = sprites[countRef].prev;
                                        } else {
                                            sprites[countRef].prev.next = null;
                                        }
                                        sprites[countRef].next = sprites[dragIndex];
                                        sprites[dragIndex].prev = sprites[countRef];
                                        sprites[countRef].prev = null;
                                        dragIndex = countRef;
                                    }
                                }
                                change = true;
                                break;
                            }
                        }

                        if (sprites[countRef].next != null) {
                            countRef = sprites[countRef].next.index;
                        } else {
                            countRef = -1;
                        }
                    }

                    attackTimer = x;
                    boardOffsetX = y;
                    // A 318 tap that hits nothing turns the last touched sprite by 45 degrees,
                    // wrapping at 360. For example, 315 becomes 0.
                    if (!change) {
                        if (hoverSprite != -1) {
                            sprites[hoverSprite].angle = (sprites[hoverSprite].angle + 45) % 360;
                        }
                    }
                }
                if (activeIndex != -1) {
                    dirty2 = true;
                }
                // Once the 304 popup has finished, the sprite links are reset and the popup state
                // is cleared. firstFrame is raised for the freshly reset scene.
                if (dialogPending && popup != null && popup.isDone()) {
                    resetSpriteLinks();
                    dialogPending = false;
                    popup = null;
                    GameCanvas.currentEvent = null;
                    firstFrame = true;
                }
                break;
            case 3: {
                // Only the row currently selected in ammoCount advances its animation.
                for (int idx = 0; idx < actorCount; idx++) {
                    if (idx == ammoCount) {
                        sprites[idx].anim.update(GameCanvas.frameDelta);
                    }
                }
                int held = GameCanvas.findHeldKey();
                // Keys 7 to 10, or a touch on ids 332 to 335, select rows 0 to 3. The selection
                // plays animIndex once on that row and consumes the event.
                if (held == 7 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 332)) {
                    ammoCount = 0;
                    sprites[ammoCount].anim.play(animIndex, 1);
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                } else if (held == 8 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 333)) {
                    ammoCount = 1;
                    sprites[ammoCount].anim.play(animIndex, 1);
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                } else if (held == 9 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 334)) {
                    ammoCount = 2;
                    sprites[ammoCount].anim.play(animIndex, 1);
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                } else if (held == 10 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 335)) {
                    ammoCount = 3;
                    sprites[ammoCount].anim.play(animIndex, 1);
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                }
                // In list mode 2, when the pointer lies over a row other than the selected one,
                // the selection is dropped (ammoCount -1). This happens only while blockInput is
                // zero.
                if (ammoCount != -1) {
                    for (int idx = 0; idx < actorCount; idx++) {
                        if (Sprite.inRect(sprites[idx].x - 15, sprites[idx].y, 100 + 10, 20 + 10)) {
                            if (blockInput == 0) {
                                if (listMode == 2) {
                                    if (ammoCount != idx) {
                                        ammoCount = -1;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With nothing selected, dirty2 is cleared in list modes 1 and 2. Mode 0 keeps
                    // whatever value it had.
                    if (listMode != 0) {
                        dirty2 = false;
                    }
                }
                if (dialogPending && popup != null && popup.isDone()) {
                    resetSelection2();
                    dialogPending = false;
                    popup = null;
                    GameCanvas.currentEvent = null;
                }
                break;
            }
            case 4: {
                // chosenIndex is the last container that poured. Its pour animation keeps
                // advancing after the pour is resolved.
                if (chosenIndex != -1) {
                    sprites[chosenIndex].anim.update(GameCanvas.frameDelta);
                }
                int held = GameCanvas.findHeldKey();
                if (held == 7 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 312)) {
                    // A new choice is taken only when no container is animating; dirty2 is raised
                    // either way.
                    if (chosenIndex == -1) {
                        choice = 0;
                    }
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                } else if (held == 8 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 313)) {
                    if (chosenIndex == -1) {
                        choice = 1;
                    }
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                } else if (held == 9 || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 314)) {
                    if (chosenIndex == -1) {
                        choice = 2;
                    }
                    dirty2 = true;
                    GameCanvas.currentEvent = null;
                }
                if (dialogPending && popup != null && popup.isDone()) {
                    resetDragState();
                    dialogPending = false;
                    popup = null;
                    GameCanvas.currentEvent = null;
                }
                if (choice != -1) {
                    // The first choice becomes the pour source and is lifted 30 pixels. An empty
                    // container (amount 0) cannot be a source, and the early break leaves choice
                    // set for the next frame.
                    if (pourSource == -1) {
                        if (costValues[choice] == 0) {
                            break;
                        }
                        pourSource = choice;
                        InputListener.positions[choice][1] = InputListener.positions[pourSource][1] - 30;
                        choice = -1;
                    } else {
                        if (pourTarget == -1) {
                            // Choosing the source again puts it back at y 133 and cancels it.
                            // Choosing a different container that is not already full makes it the
                            // target and counts a move. goalCount is capped at 99 once it exceeds
                            // 98.
                            if (choice == pourSource) {
                                InputListener.positions[pourSource][1] = 133;
                                pourSource = -1;
                            } else if (costValues[choice] != levelValues[choice]) {
                                pourTarget = choice;
                                goalCount++;
                                if (goalCount > 100 - 2) {
                                    goalCount = 100 - 1;
                                }
                                moved = true;
                                // Both timers are set from fixed bit sums: animationTimer = 64 +
                                // 32 + 4 = 100 and bonusTimer = 32 + 8 = 40. Scene 5 uses the same
                                // values when a piece lands on its target.
                                animationTimer = (1 << 6) + (1 << 5) + (1 << 2);
                                bonusTimer = (1 << 5) + (1 << 3);
                            }
                            choice = -1;
                        }
                    }
                }
                if (pourSource != -1 && pourTarget != -1) {
                    InputListener.positions[pourSource][1] = 133;
                    // cost is the free space left in the target. For example, a source holding 5
                    // and a target of capacity 7 holding 4 gives cost 3, leaving the target at 7
                    // and the source at 2.
                    int cost = levelValues[pourTarget] - costValues[pourTarget];
                    if (costValues[pourSource] <= cost) {
                        costValues[pourTarget] += costValues[pourSource];
                        costValues[pourSource] = 0;
                    } else {
                        costValues[pourTarget] = levelValues[pourTarget];
                        costValues[pourSource] -= cost;
                    }
                    chosenIndex = pourSource;
                    // The pour animation is placed 57 pixels beside the target, on the side the
                    // source came from, and mirrored through flip. Its height follows
                    // InputListener.heights for the target's capacity.
                    if (pourSource > pourTarget) {
                        sprites[chosenIndex].anim.setPosition(InputListener.positions[pourTarget][0] + 57, InputListener.positions[pourTarget][1] - InputListener.heights[levelValues[pourTarget] - 1] + 12);
                        sprites[chosenIndex].anim.flip = 1;
                    } else {
                        sprites[chosenIndex].anim.setPosition(InputListener.positions[pourTarget][0] - 57, InputListener.positions[pourTarget][1] - InputListener.heights[levelValues[pourTarget] - 1] + 12);
                        sprites[chosenIndex].anim.flip = 0;
                    }
                    // The animation played is 10 + capacity - 1 of the source container, so each
                    // capacity has its own pour clip.
                    sprites[chosenIndex].anim.play(10 + levelValues[chosenIndex] - 1, 1);
                    pourTarget = -1;
                    pourSource = -1;
                }
                // While a source is lifted and waiting for a target, it bobs around y 110. dir
                // flips once the offset passes 5 in either direction, so the container swings
                // roughly between 104 and 116.
                if (choice == -1 && pourSource != -1 && pourTarget == -1) {
                    limit = 110;
                    InputListener.positions[pourSource][1] -= dir;
                    if ((limit - InputListener.positions[pourSource][1]) > 5) {
                        dir = -1;
                    }
                    if ((limit - InputListener.positions[pourSource][1]) < -5) {
                        dir = 1;
                    }
                }
                // Variant 0 needs containers 0 and 1 both at goal; other variants only check
                // container 0. After 16 consecutive frames in that state, the scene ends with
                // phase 8 and a button rebuild.
                if ((variant == 0 && costValues[0] == goal && costValues[1] == goal) || (variant > 0 && costValues[0] == goal)) {
                    idleTicks++;
                    if (idleTicks > 15) {
                        phase = 8;
                        ended = true;
                        active2 = true;
                        bonusAwarded = false;
                        paused = false;
                        GameCanvas.currentEvent = null;
                        GameCanvas.exitRequested = true;
                    }
                } else {
                    idleTicks = 0;
                }
                break;
            }
            case 5:
                if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 315) {
                    if (GameCanvas.isFinalStage && dashSpeed == -1) {
                        // Scene 5 board space starts at (25, 55), using the same axis swap as
                        // scene 2. Only pieces 0 to bounceForce - 1 are tested, because their
                        // targets occupy the next bounceForce entries.
                        int x = GameCanvas.pressY - 25;
                        int y = 240 - GameCanvas.pressX - 55;
                        int w = 18;
                        int h = 18;
                        for (int idx = 0; idx < bounceForce; idx++) {
                            // The half-size of the hit box depends on rotation: 18 by 31 for angle
                            // 0 and 36 by 18 for angle 2. Any other angle keeps the last size set
                            // in this loop.
                            if (sprites[idx].angle == 0) {
                                w = 18;
                                h = 31;
                            } else if (sprites[idx].angle == 2) {
                                w = 36;
                                h = 18;
                            }
                            if (GameCanvas.absValue(sprites[idx].x - x) < w && GameCanvas.absValue(sprites[idx].y - y) < h) {
                                // A type 1 piece cannot be picked, and touching it ends the
                                // search.
                                if (sprites[idx].type == 1) {
                                    break;
                                }
                                // Picking a piece other than current that already sits exactly on
                                // its target (same x, y and angle) raises touchCount and starts
                                // the reward timers. If it does not sit on its target, the raise
                                // is undone at once.
                                if (current != idx) {
                                    touchCount++;
                                    if (sprites[idx].x == sprites[idx + bounceForce].x && sprites[idx].y == sprites[idx + bounceForce].y && sprites[idx].angle == sprites[idx + bounceForce].angle) {
                                        moved = true;
                                        animationTimer = (1 << 6) + (1 << 5) + (1 << 2);
                                        bonusTimer = (1 << 5) + (1 << 3);
                                    } else {
                                        touchCount--;
                                    }
                                }
                                // If touchCount is still within frameTickF, the piece starts
                                // dragging with dragOffset 20. Otherwise the pick is refused: the
                                // raise is undone and blocked starts its timer.
                                if (touchCount <= frameTickF) {
                                    dashSpeed = idx;
                                    dragX2 = x;
                                    dragY2 = y;
                                    dragBase = 0;
                                    dragOffset = 20;
                                    break;
                                }
                                moved = false;
                                if (!blocked) {
                                    blocked = true;
                                }
                                aimAngle = 0;
                                touchCount--;
                            }
                        }
                    } else if (GameCanvas.bonusActive && dashSpeed != -1) {
                        int x = GameCanvas.cameraOffset - 25;
                        int y = 240 - GameCanvas.pointerX - 55;
                        int angle = sprites[dashSpeed].angle;
                        // While dragging, x is kept between the left limit (18, or 54 for rotated
                        // pieces) less 10 and 345. y is kept within a rotation-dependent band
                        // shifted by dragOffset.
                        if (x + 10 <= (angle != 0 ? 54 : 18)) {
                            x = (angle != 0 ? 54 : 18) - 10;
                        } else if (x >= 345) {
                            x = 345;
                        }

                        if (y <= (angle == 0 ? 18 : -30) + dragOffset) {
                            y = (angle == 0 ? 18 : -30) + dragOffset;
                        } else if (y >= 154 - (angle == 0 ? 36 : 18) + dragOffset) {
                            y = 154 - (angle == 0 ? 36 : 18) + dragOffset;
                        }

                        // Pointer movement under 9 pixels from the press on both axes keeps the
                        // piece where it was, so a tap does not nudge it.
                        if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 9 && GameCanvas.absValue(GameCanvas.cameraOffset - GameCanvas.pressY) < 9) {
                            x = sprites[dashSpeed].x;
                            y = sprites[dashSpeed].y;
                        }
                        sprites[dashSpeed].x = x;
                        sprites[dashSpeed].y = y;
                        dragX2 = x;
                        dragY2 = y;
                    } else if (GameCanvas.fireHeld && dashSpeed != -1) {
                        int x = GameCanvas.cameraOffset - 25;
                        int y = 240 - GameCanvas.pointerX - 55 - dragOffset;
                        int angle = sprites[dashSpeed].angle;
                        // On drop, the same limits apply with slightly different margins. The
                        // piece then becomes current, and the previous current is kept in
                        // frameTickI.
                        if (x + 13 <= (angle != 0 ? 54 : 18)) {
                            x = (angle != 0 ? 53 : 18) - 11;
                        } else if (x >= 345) {
                            x = 345;
                        }
                        if (y <= (angle == 0 ? 18 : 0)) {
                            y = angle == 0 ? 18 : 0;
                        } else if (y >= 154 - (angle == 0 ? 36 : 9)) {
                            y = 154 - (angle == 0 ? 36 : 9);
                        }
                        if (GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) < 9 && GameCanvas.absValue(GameCanvas.cameraOffset - GameCanvas.pressY) < 9) {
                            x = sprites[dashSpeed].x;
                            y = sprites[dashSpeed].y;
                        }
                        sprites[dashSpeed].x = x;
                        sprites[dashSpeed].y = y;
                        dragX2 = x;
                        dragY2 = y;
                        frameTickI = current;
                        current = dashSpeed;
                        dashSpeed = -1;
                        // Snap the piece onto its target when dropped close enough with the same rotation.
                        if (x < sprites[current + bounceForce].x + 7 && x > sprites[current + bounceForce].x - 7 && y < sprites[current + bounceForce].y + 7 && y > sprites[current + bounceForce].y - 7
                                && sprites[current].angle == sprites[current + bounceForce].angle) {
                            // A drop counts when it lands strictly within 6 pixels of the target
                            // on both axes, with matching angle. The piece then snaps onto the
                            // target, the reward timers start, touchCount drops and current is
                            // cleared. For example, a target at (100, 50) accepts (106, 44) but
                            // not (107, 50).
                            sprites[current].x = sprites[current + bounceForce].x;
                            sprites[current].y = sprites[current + bounceForce].y;
                            moved = true;
                            animationTimer = (1 << 6) + (1 << 5) + (1 << 2);
                            bonusTimer = (1 << 5) + (1 << 3);
                            touchCount--;
                            frameTickI = current;
                            current = -1;
                        }
                    }
                } else if (dashSpeed != -1 && (GameCanvas.bonusActive || GameCanvas.fireHeld)) {
                    // Covers a drag still in progress on a frame whose event is not 315. The piece
                    // is clamped to fixed bounds of x up to 345 and y from 18 to 118, and it is
                    // dropped without the snap test.
                    int x = GameCanvas.cameraOffset - 25;
                    int y = 240 - GameCanvas.pointerX - 55 - dragOffset;
                    if (x <= (sprites[dashSpeed].angle != 0 ? 54 : 18)) {
                        x = (sprites[dashSpeed].angle != 0 ? 54 : 18);
                    } else if (x >= 345) {
                        x = 345;
                    }
                    if (y <= 18) {
                        y = 18;
                    } else if (y >= 118) {
                        y = 118;
                    }
                    if (GameCanvas.fireHeld) {
                        sprites[dashSpeed].x = x;
                        sprites[dashSpeed].y = y;
                        frameTickI = current;
                        current = dashSpeed;
                        dashSpeed = -1;
                    }
                }
                if (dashSpeed != -1) {
                    dirty2 = true;
                }
                if (dialogPending && popup != null && popup.isDone()) {
                    restoreSprites();
                    dialogPending = false;
                    popup = null;
                    GameCanvas.currentEvent = null;
                }
                // blocked marks a refused pick. It clears after aimAngle exceeds 4 + 16 = 20,
                // which is about 21 frames.
                if (blocked) {
                    aimAngle++;
                    if (aimAngle > ((1 << 2) + (1 << 4))) {
                        blocked = false;
                        aimAngle = 0;
                    }
                }
                break;
            case 6:
                updateSpritePositions();
                break;
            case 7:
                updateLines();
                break;
            case 8:
                if (GameCanvas.fireHeld) {
                    if (GameCanvas.currentEvent != null) {
                        switch (GameCanvas.currentEvent.id) {
                            case 321:
                            case 322:
                            case 323:
                            case 324:
                            case 325:
                                // Picker ids 321 to 325 become frameCounter values 4 to 8. Slot
                                // tables subtract 4 to index slotUsed.
                                frameCounter = GameCanvas.currentEvent.id - 321 + 4;
                                GameCanvas.currentEvent = null;
                                break;
                            case 326:
                            case 327:
                            case 328:
                            case 329:
                            case 330:
                                // Touching a slot with no picker chosen (frameCounter -1) leaves
                                // the scene switch entirely, skipping the dirty2 and popup checks
                                // for that frame.
                                if (frameCounter == -1) {
                                    break scene;
                                }
                                // Slot id minus 326 gives slot 0 to 4. If the slot already held a
                                // value, that value's slotUsed entry is cleared before the new one
                                // is stored and marked. For example, picker 323 then slot 328 sets
                                // slotAssign[2] to 6 and slotUsed[2] to 1.
                                if (InputListener.slotAssign[GameCanvas.currentEvent.id - 326] == 0) {
                                    InputListener.slotAssign[GameCanvas.currentEvent.id - 326] = frameCounter;
                                    InputListener.slotUsed[frameCounter - 4] = 1;
                                } else if (InputListener.slotAssign[GameCanvas.currentEvent.id - 326] != 0) {
                                    InputListener.slotUsed[InputListener.slotAssign[GameCanvas.currentEvent.id - 326] - 4] = 0;
                                    InputListener.slotAssign[GameCanvas.currentEvent.id - 326] = frameCounter;
                                    InputListener.slotUsed[frameCounter - 4] = 1;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (frameCounter != -1) {
                    dirty2 = true;
                }
                if (dialogPending && popup != null && popup.isDone()) {
                    resetPieces();
                    dialogPending = false;
                    popup = null;
                    GameCanvas.currentEvent = null;
                }
                break;
            case 9:
                updateBars();
                break;
            case 10:
                updateDragDrop();
                break;
            case 11:
                updateGrid();
                break;
            case 12:
                handleDrag();
                break;
            case 13:
                updateShelf();
                break;
            case 14:
                updateToggle();
                break;
            case 15:
                updateSlots();
                break;
            case 16:
                updateSlotInput();
                break;
            case 17:
                updatePieceDrag();
                break;
            case 18:
                updateRow();
                break;
            case 19:
                updateChoice();
                break;
            case 21:
                updateTrailMove();
                break;
            case 22:
                updateColumnDrag();
                break;
            case 23:
                updateSlidingMove();
                break;
            case 24:
                updatePuzzle();
                break;
            case 25:
                updatePathStage();
                break;
            case 27:
                updateGridGame();
                break;
            case 28:
                updatePickGame();
                break;
            case 29:
                updateSlotPicking();
                break;
            case 31:
                updateStroke();
                break;
            case 32:
                updateLinkGame();
                break;
            case 33:
                updateCuts();
                break;
            case 34:
                updateAnswers();
                break;
            default:
                break;
        }
        // The released key is read after the scene ran. Only the cheat counter below uses it.
        int releasedKey = GameCanvas.findReleasedKey();
        // Each bar button starts a one-shot animation from sprite sheet 76 at its own button
        // position. Its flag stays set until the animation finishes, so repeat touches do nothing
        // while it plays.
        if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 304) {
            if (!dialogPending) {
                dialogPending = true;
                popup = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                popup.play(7 + 1, 1);
                popup.setPosition(210, 201);
                GameCanvas.resetKeyStates();
            }
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202) {
            if (!exitArmed) {
                exitArmed = true;
                bulletSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                bulletSprite.play(4 + 1, 1);
                bulletSprite.setPosition(0, 202);
                GameCanvas.resetKeyStates();
            }
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 303) {
            // The 303 button arms only when levelFlags[score][6] is zero and the scene has
            // reported input through dirty2.
            if (!helpArmed && InputListener.levelFlags[score][5 + 1] == 0) {
                if (dirty2) {
                    helpArmed = true;
                    overlay = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                    overlay.play(6 + 1, 1);
                    overlay.setPosition(364, 202);
                    GameCanvas.resetKeyStates();
                }
            }
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 305) {
            if (!exitPlayed) {
                exitPlayed = true;
                boxSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                boxSprite.play(14 + 1, 1);
                boxSprite.setPosition(80, 204);
                GameCanvas.resetKeyStates();
            }
        }
        // The armed animations advance here, after the scene case. Scene cases therefore see the
        // popup finish one frame after it completes.
        if (dialogPending) {
            popup.update(GameCanvas.frameDelta);
        }
        if (exitArmed) {
            bulletSprite.update(GameCanvas.frameDelta);
        }
        if (helpArmed) {
            overlay.update(GameCanvas.frameDelta);
        }
        if (exitPlayed) {
            boxSprite.update(GameCanvas.frameDelta);
        }
        // When the 202 animation finishes, the scene ends with phase 4 and bonusTimer2 4. Pending
        // state is cleared and the buttons are rebuilt.
        if (exitArmed) {
            if (bulletSprite != null && bulletSprite.isDone()) {
                bonusTimer2 = 4;
                phase = 4;
                GameCanvas.currentEvent = null;
                exitArmed = false;
                bulletSprite = null;
                GameCanvas.clearPending();
                GameCanvas.exitRequested = true;
            }
        }
        if (exitPlayed) {
            // When the 305 animation finishes, blockInput becomes 2, so the next frame goes to
            // updateMenu. isLast is true when levelOffset < 2 - 2 + 1, which means levelOffset is
            // zero or below.
            if (boxSprite != null && boxSprite.isDone()) {
                savedMode = 2;
                blockInput = 2;
                if (levelOffset < blockInput - 2 + 1) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                exitPlayed = false;
                boxSprite = null;
                GameCanvas.currentEvent = null;
                GameCanvas.exitRequested = true;
                cancelled = true;
            }
        }
        if (helpArmed) {
            // When the 303 animation finishes, the scene ends with phase 8, coinCount is reset and
            // music stops.
            if (overlay != null && overlay.isDone()) {
                phase = 8;
                ended = true;
                active2 = true;
                bonusAwarded = false;
                paused = false;
                coinCount = 0;
                GameCanvas.stopMusic();
                GameCanvas.currentEvent = null;
                helpArmed = false;
                overlay = null;
                GameCanvas.exitRequested = true;
            }
        }
        // With cheats enabled, key 15 or the corner area 311 counts one trigger. The sixth trigger
        // resets the counter and ends the scene with phase 8 and hasFired set. Every trigger
        // consumes the event and requests a button rebuild.
        if ((GameCanvas.cheatActivated && releasedKey == 15) || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.cheatActivated && GameCanvas.currentEvent.id == 311)) {
            GameCanvas.cheatIndexC++;
            if (GameCanvas.cheatIndexC > 5) {
                GameCanvas.cheatIndexC = 0;
                hasFired = true;
                phase = 8;
                ended = true;
                active2 = true;
                bonusAwarded = false;
                paused = false;
            }

            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        }
    }

}
