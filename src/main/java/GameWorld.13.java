/*
 * Runs two board puzzles on one set of static state, each with a per-frame update and, for the
 * first, a draw routine. In the first, six pieces in two groups of three are picked from one bank,
 * loaded two at a time onto a carrier that slides between two banks, and unloaded on arrival; the
 * round fails when the two groups' counts on a bank get out of balance and ends when every piece
 * has crossed. In the second, three rows of cells are taken in turns, the player selecting and
 * confirming cells in one row and the computer then answering with its own pick. Both routines
 * reset through a finished popup, and on completion set phase 8 and ask the canvas to exit after a
 * short delay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so only one game of either kind can be in progress at a time and all
 * methods read and write the same values.
 */
final class GameWorld implements InputListener {
    private static int phase;
    public static int gameState;
    private static boolean finished2;
    private static boolean finished;
    /**
     * Indexed 0 to 4 by the update loop, each holding an animation that drawBoard2 positions and
     * restarts.
     */
    private static Sprite[] actors;
    private static Animation popup;
    private static boolean ended;
    private static boolean dialogPending;
    private static Image background;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;
    private static boolean dirty2;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static int listMode;
    private static int actorCount;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStep;
    private static boolean moved;
    private static int boardTop;
    private static int boardLeft;
    private static int buttonX;
    private static int buttonY2;
    private static int boardHeight;
    private static int boardRight;
    private static int cellSize2;
    private static int labelX;
    private static int labelY;
    private static int slotLeftX;
    private static int baseY;
    private static int markerY;
    public static boolean autoPlay;
    private static boolean animating2;
    private static boolean complete;
    private static boolean failed;
    private static boolean active;
    /**
     * Entries select what drawBoard2 shows for a group: 3 and 8 restart an actor animation, 5
     * draws a still frame, 0 draws the normal piece.
     */
    private static int[] animFrames;
    private static int moveTimer2;
    private static int idleTicks;
    /**
     * Index 0 to 5 of the piece being dragged, or -1 when nothing is held; index / 3 gives its
     * group.
     */
    private static int heldPiece;
    /**
     * Counts carrier trips; drawn by drawBoard2 as the move counter.
     */
    private static int penalty;
    /**
     * Slot flags on the bank the carrier starts from: 0 means the piece is still there, 1 means it
     * has been picked up or carried off.
     */
    private static int[] leftSlots;
    /**
     * Slot flags on the far bank: 1 means a piece is there, 0 means it is empty or has been picked
     * up.
     */
    private static int[] colBuffer;
    private static int boardX2;
    private static int boardY2;
    private static int boardW;
    private static int boardH;
    private static int boardFocus;
    /**
     * boardHover and boardSelect are the carrier's two places, each a piece index or -1 when
     * empty.
     */
    private static int boardHover;
    private static int boardSelect;
    /**
     * Carrier position, kept between 120 (at the starting bank, active true) and 204 (at the far
     * bank, active false).
     */
    private static int dropY;
    private static int gridTop;
    private static boolean isTrapped;
    private static boolean isOpen;
    private static int leftBound;
    /**
     * One array per row; a cell is 0 while free, 1 while selected and 2 once taken.
     */
    private static int[][] doorRows;
    /**
     * Number of cells already taken in each row, so length minus this value is what remains.
     */
    private static int[] doorCols;
    /**
     * Set to 0 after the player's move and to 1 after the computer's, so it records who moved
     * last.
     */
    private static int doorIndex;
    private static int activeRow;
    private static int activeCol;
    private static boolean groupReady;
    /**
     * True while the computer's turn runs; it also blocks player input and the completion check.
     */
    private static boolean failed2;
    /**
     * Makes the computer choose its row and count only once per turn.
     */
    private static boolean isWaiting;
    private static int selectedCount;
    private static int remainingLeft;
    private static int remainingMid;
    private static int remainingRight;
    /**
     * How many cells the computer takes on its current turn.
     */
    private static int remainingTotal;
    private static int animTicks;

    /**
     * Handles a frame of the crossing puzzle: picking up, dropping and returning pieces, sending
     * the carrier, animating it, checking for failure and checking for completion, in that order.
     */
    private static void updatePieceDrag() {
        int touchRow;
        int touchCol;
        int slotRow;
        int slotCol;
        // Event type 337 drives picking and tapping; input stops once the round has failed or
        // finished.
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 337 && !failed && !complete) {
            if (GameCanvas.isFinalStage && heldPiece == -1) {
                // The x coordinate is mirrored against 240, so rows come from the y press and
                // columns from the flipped x.
                touchCol = 240 - GameCanvas.pressX;
                touchRow = GameCanvas.pressY;
                // The bank row depends on which bank the carrier sits at, boardY2 for the starting
                // bank and boardH for the far one; both use cell size boardX2.
                slotRow = active ? (touchRow - boardY2) / boardX2 : (touchRow - boardH) / boardX2;
                slotCol = (touchCol - boardW) / boardX2;
                // A second grid of cellSize2 cells finds the carrier slot; only cell (0,0) counts,
                // and the -12 shifts the far-bank position.
                int indicatorRow = active ? (touchRow - slotLeftX) / cellSize2 : (touchRow - markerY + 12) / cellSize2;
                int indicatorCol = (touchCol - baseY) / cellSize2;
                // Picking from the starting bank is only allowed while the carrier has a free
                // place and is not moving, and never on a slot already marked 1.
                if (slotRow < 2 && slotCol < 3 && touchRow > boardY2 && touchCol > boardW
                        && !animating2 && active && (boardHover == -1 || boardSelect == -1)
                        && leftSlots[slotRow * 3 + slotCol] != 1) {
                    // Slot index is row * 3 + column, so row 1, column 2 gives piece 5 in the
                    // second group.
                    heldPiece = slotRow * 3 + slotCol;
                    boardFocus = heldPiece;
                    leftSlots[boardFocus] = 1;
                } else if (slotRow < 2 && slotCol < 3 && touchRow > boardH && touchCol > boardW
                        && !animating2 && !active && (boardHover == -1 || boardSelect == -1)) {
                    // On the far bank a pick only takes effect when that slot holds a piece, which
                    // is then cleared.
                    boardFocus = slotRow * 3 + slotCol;
                    if (colBuffer[boardFocus] != 0) {
                        heldPiece = boardFocus;
                        colBuffer[boardFocus] = 0;
                    }
                }
                // Tapping the carrier empties it, sending each loaded piece back to the bank the
                // carrier is at.
                if (indicatorRow == 0 && indicatorCol == 0 && !animating2
                        && (touchRow > slotLeftX && active || !active && touchRow > markerY) && touchCol > baseY) {
                    if (active) {
                        if (boardSelect != -1) {
                            leftSlots[boardSelect] = 0;
                            boardSelect = -1;
                        }
                        if (boardHover != -1) {
                            leftSlots[boardHover] = 0;
                            boardHover = -1;
                        }
                    } else {
                        if (boardSelect != -1) {
                            colBuffer[boardSelect] = 1;
                            boardSelect = -1;
                        }
                        if (boardHover != -1) {
                            colBuffer[boardHover] = 1;
                            boardHover = -1;
                        }
                    }
                }
            } else if (!GameCanvas.bonusActive || heldPiece != -1) {
                // While the pointer is held with a piece in hand, the drop position is taken from
                // pointerX shifted by 45 and from cameraOffset.
                if (GameCanvas.fireHeld && heldPiece != -1) {
                    touchCol = 240 - GameCanvas.pointerX - 45;
                    touchRow = GameCanvas.cameraOffset;
                    slotRow = active ? (touchRow - slotLeftX) / cellSize2 : (touchRow - markerY + 12) / cellSize2;
                    slotCol = (touchCol - baseY) / cellSize2;
                    // Dropping on the carrier fills the first free place, boardHover before
                    // boardSelect.
                    if (slotRow == 0 && slotCol == 0 && touchRow > slotLeftX && touchCol > baseY
                            && (boardHover == -1 || boardSelect == -1) && active) {
                        if (boardHover == -1) {
                            boardHover = heldPiece;
                            heldPiece = -1;
                        } else if (boardHover != -1 && boardSelect == -1) {
                            boardSelect = heldPiece;
                            heldPiece = -1;
                        }
                    } else if (slotRow == 0 && slotCol == 0 && touchRow > markerY - 12 && touchCol > baseY
                            && (boardHover == -1 || boardSelect == -1) && !active) {
                        if (boardHover == -1) {
                            boardHover = heldPiece;
                            heldPiece = -1;
                        } else if (boardHover != -1 && boardSelect == -1) {
                            boardSelect = heldPiece;
                            heldPiece = -1;
                        }
                    } else if (slotRow != 0 || slotCol != 0 || slotRow == 0 && slotCol == 0
                            || touchRow < slotLeftX || touchCol < baseY
                            || touchRow < markerY && touchCol > baseY) {
                        // Any other drop puts the held piece back on its bank, unless the carrier
                        // is full or moving.
                        if (active && (boardHover == -1 || boardSelect == -1) && !animating2) {
                            leftSlots[boardFocus] = 0;
                            heldPiece = -1;
                        } else if (!active && (boardHover == -1 || boardSelect == -1) && !animating2) {
                            colBuffer[boardFocus] = 1;
                            heldPiece = -1;
                        }
                    }
                } else if (GameCanvas.fireHeld && heldPiece == -1) {
                }
            }
        } else if ((GameCanvas.bonusActive || GameCanvas.fireHeld || autoPlay) && heldPiece != -1 && !failed) {
            // Releasing without a matching event, or an autoPlay pass, returns the held piece to
            // the bank the carrier is at, and autoPlay is cleared after one use.
            if (GameCanvas.fireHeld || autoPlay) {
                if (active && leftSlots[heldPiece] == 1) {
                    leftSlots[heldPiece] = 0;
                    heldPiece = -1;
                } else if (!active && colBuffer[heldPiece] == 0) {
                    colBuffer[heldPiece] = 1;
                    heldPiece = -1;
                }
                if (autoPlay) {
                    autoPlay = false;
                }
            }
        }
        // Event 359 with an empty hand and at least one loaded place sends the carrier and counts
        // one move.
        if (heldPiece == -1 && (boardHover != -1 || boardSelect != -1) && !animating2
                && GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 359) {
            animating2 = true;
            penalty++;
            moved = true;
        }
        // Once the popup has finished, the selection is reset and the popup and pending event are
        // dropped.
        if (dialogPending && popup != null && popup.isFinished()) {
            resetSelection();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        // Moving 4 per frame, a full crossing from 120 to 204 takes 21 steps to reach 204 and is
        // clamped on the 22nd.
        if (animating2) {
            if (active) {
                dropY += 4;
                if (dropY > 204) {
                    dropY = 204;
                    animating2 = false;
                    // Arriving at the far bank unloads both places into colBuffer and flips
                    // active, so later picks come from that bank.
                    active = false;
                    if (boardHover != -1) {
                        colBuffer[boardHover] = 1;
                        boardHover = -1;
                    }
                    if (boardSelect != -1) {
                        colBuffer[boardSelect] = 1;
                        boardSelect = -1;
                    }
                    heldPiece = -1;
                }
            } else {
                dropY -= 4;
                if (dropY < 120) {
                    dropY = 120;
                    animating2 = false;
                    // Returning to the starting bank puts loaded pieces back into leftSlots as
                    // present (0).
                    active = true;
                    if (boardHover != -1) {
                        leftSlots[boardHover] = 0;
                        boardHover = -1;
                    }
                    if (boardSelect != -1) {
                        leftSlots[boardSelect] = 0;
                        boardSelect = -1;
                    }
                    heldPiece = -1;
                }
            }
        }
        int col;
        // Slots 0 to 2 are the first group and 3 to 5 the second; the checks only run outside the
        // bonus and final stage.
        if (!failed) {
            // For example, leftSlots sums of 0 for the first group and 2 for the second give 0 < 2
            // and 2 < 3, so the starting bank is flagged.
            if ((leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3] + leftSlots[4] + leftSlots[5]
                            && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3
                            && !GameCanvas.bonusActive && !GameCanvas.isFinalStage)
                    || (colBuffer[0] + colBuffer[1] + colBuffer[2] > colBuffer[3] + colBuffer[4] + colBuffer[5]
                            && colBuffer[3] + colBuffer[4] + colBuffer[5] > 0
                            && !GameCanvas.bonusActive && !GameCanvas.isFinalStage)) {
                if (leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3] + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3) {
                    isTrapped = true;
                }
                if (colBuffer[0] + colBuffer[1] + colBuffer[2] > colBuffer[3] + colBuffer[4] + colBuffer[5]
                        && colBuffer[3] + colBuffer[4] + colBuffer[5] > 0) {
                    isOpen = true;
                }
                // Flags the warning state: group 1 plays its animation via value 3 and group 0 via
                // value 8.
                animFrames[1] = 3;
                animFrames[0] = 8;
                // Counts frames that the imbalance lasts; it is cleared when the banks are
                // balanced again.
                moveTimer2++;
                // Because && binds tighter than ||, the frame count applies only to the
                // starting-bank alternative; each alternative also needs the carrier to be away
                // from that bank.
                if (moveTimer2 > 3
                        && leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3] + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3
                        && !GameCanvas.bonusActive && !active
                        || colBuffer[0] + colBuffer[1] + colBuffer[2] > colBuffer[3] + colBuffer[4] + colBuffer[5]
                        && colBuffer[3] + colBuffer[4] + colBuffer[5] > 0
                        && !GameCanvas.bonusActive && active) {
                    animFrames[1] = 5;
                    failed = true;
                }
            } else {
                // Balanced banks clear the first three animFrames entries and both flags.
                for (col = 0; col < 3; col++) {
                    animFrames[col] = 0;
                }
                isTrapped = false;
                isOpen = false;
                moveTimer2 = 0;
            }
        }
        // All five actors advance every frame, even when none is visible.
        for (col = 0; col < 5; col++) {
            actors[col].anim.advance(GameCanvas.frameDelta);
        }
        // Completion needs all six pieces gone from the starting bank, all six present on the far
        // bank and the carrier at the far bank.
        if (leftSlots[0] == 1 && leftSlots[1] == 1 && leftSlots[2] == 1
                && leftSlots[3] == 1 && leftSlots[4] == 1 && leftSlots[5] == 1
                && colBuffer[0] == 1 && colBuffer[1] == 1 && colBuffer[2] == 1
                && colBuffer[3] == 1 && colBuffer[4] == 1 && colBuffer[5] == 1
                && !active) {
            complete = true;
        }
        // After more than 15 further frames the round ends with phase 8 and an exit request.
        if (complete) {
            idleTicks++;
            if (idleTicks > 15) {
                idleTicks = 0;
                phase = 8;
                ended = true;
                finished = true;
                bonusAwarded = false;
                paused = false;
                GameCanvas.currentEvent = null;
                GameCanvas.exitRequested = true;
            }
        }
    }

    /**
     * Draws the crossing puzzle into backBuffer: background, carrier, status label, both banks,
     * move count, dragged piece, loaded pieces and a failure message.
     */
    private static void drawBoard2() {
        int baseCol;
        int countdown;
        // On the very first frame one frame is drawn on the original screen graphics before
        // drawing is redirected to backBuffer.
        if (firstFrame) {
            firstFrame = false;
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 14, buttonX, buttonY2, 0);
        }
        GameCanvas.screenGraphics = backBuffer;
        GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, 13, dropY, gridTop, 0);
        // The label frame is 83 while the carrier is at the starting bank and 85 at the far bank.
        baseCol = 83;
        if (!failed) {
            if (boardHover == -1 && boardSelect == -1 || !active) {
                if (!active) {
                    baseCol = 85;
                }
            } else {
                baseCol = 83;
            }
            // In the bonus or final stage, a sendable carrier under event 359 shows the next label
            // frame instead.
            if (GameCanvas.bonusActive || GameCanvas.isFinalStage) {
                if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 359 && heldPiece == -1
                        && (boardHover != -1 || boardSelect != -1) && !animating2) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, baseCol + 1, labelX, labelY, 0);
                } else {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, baseCol, labelX, labelY, 0);
                }
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, baseCol, labelX, labelY, 0);
            }
        }
        // col is the group (0 or 1) and row the position in it, so the slot index is col * 3 + row
        // and each group is shifted 10 pixels further.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                GameCanvas.setColor(0);
                // Pieces still on the starting bank are drawn from boardY2; pieces on the far bank
                // use boardH below.
                if (leftSlots[col * 3 + row] == 0) {
                    // The animated form is used only while the group has an animFrames state and
                    // the starting-bank flag is set.
                    boolean cellRed = animFrames[col] != 0 && isTrapped;
                    if (cellRed) {
                        if (animFrames[col] == 3 && isTrapped) {
                            // actors[col - 1] and actors[col + 3] are placed on the cell and
                            // restarted each frame while in that state.
                            actors[col - 1].anim.setPosition(boardY2 + col * boardX2,
                                    boardW + row * boardX2 + col * 10);
                            actors[col - 1].anim.reset();
                        } else if (animFrames[col] == 5) {
                            // Frame col + 5 is drawn 20 pixels further along, for the failed
                            // state.
                            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics,
                                    col + 0 + animFrames[col],
                                    boardY2 + col * boardX2,
                                    boardW + row * boardX2 + (animFrames[col] == 5 ? 20 : 0) + col * 10, 0);
                        } else if (animFrames[col] == 8 && isTrapped) {
                            actors[col + 3].anim.setPosition(boardY2 + col * boardX2,
                                    boardW + row * boardX2 + col * 10);
                            actors[col + 3].anim.reset();
                        }
                    } else {
                        // The normal piece frame is the group number, so both groups share frames
                        // 0 and 1.
                        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, col + 0,
                                boardY2 + col * boardX2, boardW + row * boardX2 + col * 10, 0);
                    }
                }
                // Same drawing as above for pieces present on the far bank, gated by the far-bank
                // flag.
                if (colBuffer[col * 3 + row] != 0) {
                    boolean cellRed = animFrames[col] != 0 && isOpen;
                    if (cellRed) {
                        if (animFrames[col] == 3 && isOpen) {
                            actors[col - 1].anim.setPosition(boardH + col * boardX2,
                                    boardW + row * boardX2 + col * 10);
                            actors[col - 1].anim.reset();
                        } else if (animFrames[col] == 5 && isOpen) {
                            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics,
                                    col + 0 + animFrames[col],
                                    boardH + col * boardX2,
                                    boardW + row * boardX2 + (animFrames[col] == 5 ? 20 : 0) + col * 10, 0);
                        } else if (animFrames[col] == 8 && isOpen) {
                            actors[col + 3].anim.setPosition(boardH + col * boardX2,
                                    boardW + row * boardX2 + col * 10);
                            actors[col + 3].anim.reset();
                        }
                    } else {
                        GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, col + 0,
                                boardH + col * boardX2, boardW + row * boardX2 + col * 10, 0);
                    }
                }
            }
        }
        // Draws the trip count at a fixed position.
        drawCounter(penalty, 140, 322, 44);
        // The dragged piece follows the pointer only while the carrier has room.
        if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && heldPiece != -1
                && (boardHover == -1 || boardSelect == -1)) {
            int px = 240 - GameCanvas.pointerX - 45;
            int py = GameCanvas.cameraOffset;
            // Clamps keep it within boardLeft to boardRight + 10 and boardTop to boardTop +
            // boardHeight - 20.
            if (px < boardLeft) {
                px = boardLeft;
            }
            if (px > boardRight + 10) {
                px = boardRight + 10;
            }
            if (py < boardTop) {
                py = boardTop;
            }
            if (py > boardTop + boardHeight - 20) {
                py = boardTop + boardHeight - 20;
            }
            int pieceFrame = 0;
            // Drawn 15 pixels back so it sits centred under the pointer; for example heldPiece 4
            // uses frame 4 / 3 = 1.
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, pieceFrame + heldPiece / 3, py - 15, px - 15, 0);
        }
        // Loaded pieces ride with the carrier, the first place offset by (-1, -10) and the second
        // by (27, 13).
        if (boardHover != -1) {
            countdown = 0;
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, countdown + boardHover / 3, dropY - 1, gridTop - 10, 0);
        }
        if (boardSelect != -1) {
            countdown = 0;
            GameCanvas.spriteSheets[91].drawFrame(GameCanvas.screenGraphics, countdown + boardSelect / 3, dropY + 27, gridTop + 13, 0);
        }
        // Shows localised string 201 centred-ish at (150, 80) once the round has failed.
        if (failed) {
            GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics, GameCanvas.getLocalizedString(201), 150, 80, 3);
        }
    }

    /**
     * Clears every row back to free and resets turn, selection and timer state for a new round of
     * the row game.
     */
    private static void resetBoard2() {
        int row;
        for (row = 0; row < 3; row++) {
            doorCols[row] = 0;
            for (int col = 0; col < doorRows[row].length; col++) {
                doorRows[row][col] = 0;
            }
        }
        leftBound = -1;
        activeRow = -1;
        activeCol = -1;
        doorIndex = -1;
        selectedCount = 0;
        groupReady = false;
        failed2 = false;
        dirty2 = false;
        animTicks = 0;
        remainingTotal = 0;
        isWaiting = false;
    }

    /**
     * Handles a frame of the row game: player selection and confirmation, the computer's turn and
     * the completion check.
     */
    private static void updateSlotInput() {
        int row;
        int col;
        int btnCol;
        int btnRow;
        int k;
        // Every event of type 344 is consumed here, even when it is not acted on.
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 344) {
            if (GameCanvas.isFinalStage && leftBound == -1 && !failed2) {
                // Like the other puzzle, x is mirrored against 240 before mapping to cells.
                btnCol = 240 - GameCanvas.pressX;
                btnRow = GameCanvas.pressY;
                // Cells are 20 pixels along a row from 60 and rows are 60 pixels apart from 45;
                // for example a press at y 100 and flipped x 170 gives cell 2 in row 2.
                col = (btnRow - 60) / 20;
                row = (btnCol - 45) / 60;
                int indicatorRow = (btnRow - 210) / 84;
                int indicatorCol = (btnCol - 100) / 84;
                // The btnRow > 60 and btnCol > 45 tests are needed because integer division
                // truncates toward zero, so y 50 would also give cell 0.
                if (col >= 0 && row >= 0 && row < 3 && btnRow > 60 && btnCol > 45
                        && (activeRow == -1 || activeRow == row)
                        && (activeCol == -1 || activeRow != -1 && col < doorRows[activeRow].length)
                        && col < doorRows[row].length) {
                    // Tapping toggles a cell between free and selected; selections are kept to the
                    // one row already chosen, and deselecting the last one frees the row choice.
                    if (doorRows[row][col] == 0) {
                        doorRows[row][col] = 1;
                        activeRow = row;
                        activeCol = col;
                        selectedCount++;
                    } else if (doorRows[row][col] == 1) {
                        doorRows[row][col] = 0;
                        activeRow = row;
                        activeCol = col;
                        selectedCount--;
                        if (selectedCount == 0) {
                            activeRow = -1;
                            activeCol = -1;
                        }
                    }
                }
                // The 84-pixel button at (210, 100) takes the selected cells, marking them 2 and
                // adding them to the row's taken count.
                if (indicatorRow == 0 && indicatorCol == 0 && btnRow > 210 && btnCol > 100
                        && activeRow != -1 && activeCol != -1) {
                    groupReady = true;
                    for (k = 0; k < doorRows[activeRow].length; k++) {
                        if (doorRows[activeRow][k] == 1) {
                            doorRows[activeRow][k] = 2;
                            doorCols[activeRow]++;
                        }
                    }
                }
            }
            GameCanvas.currentEvent = null;
        }
        // Holding on the same button after taking ends the player's turn; if cells remain, the
        // computer's turn starts with animTicks at 0.
        if (GameCanvas.fireHeld && leftBound == -1 && !failed2) {
            btnCol = 240 - GameCanvas.pointerX;
            btnRow = GameCanvas.cameraOffset;
            col = (btnRow - 210) / 84;
            row = (btnCol - 100) / 84;
            if (col == 0 && row == 0 && btnRow > 210 && btnCol > 100
                    && activeRow != -1 && activeCol != -1 && groupReady) {
                for (k = 0; k < doorRows[activeRow].length; k++) {
                    if (doorRows[activeRow][k] == 1) {
                        doorRows[activeRow][k] = 0;
                    }
                }
                activeCol = -1;
                doorIndex = 0;
                if (!isBoardComplete()) {
                    failed2 = true;
                }
                animTicks = 0;
                selectedCount = 0;
                groupReady = false;
            }
        }
        // dirty2 is set only while leftBound holds a value other than -1.
        if (leftBound != -1) {
            dirty2 = true;
        }
        // Once the popup has finished, the board is reset and the popup and pending event are
        // dropped.
        if (dialogPending && popup != null && popup.isFinished()) {
            resetBoard2();
            dialogPending = false;
            popup = null;
            GameCanvas.currentEvent = null;
        }
        // computer's move: pick a row and a count, mark the pieces, then take them
        if (failed2) {
            // animTicks is 1 on the pass that chooses the row, since the player's turn clears it
            // just before starting this one.
            animTicks++;
            if (!isWaiting) {
                remainingLeft = doorRows[0].length - doorCols[0];
                remainingMid = doorRows[1].length - doorCols[1];
                remainingRight = doorRows[2].length - doorCols[2];
                // All three rows still have cells.
                if (remainingLeft != 0 && remainingMid != 0 && remainingRight != 0) {
                    // With three different counts, animTicks of 1 picks row 1 when every row has
                    // more than one, row 2 when only the right row does, otherwise row 0; it takes
                    // 2 if that row has more than 2 left, else 1.
                    if (remainingLeft != remainingMid && remainingMid != remainingRight
                            && remainingLeft != remainingRight) {
                        activeRow = remainingLeft > 1 && remainingMid > 1 && remainingRight > 1
                                ? animTicks % 3 : (remainingRight > 1 ? animTicks % 3 + 1 : 0);
                        remainingTotal = doorRows[activeRow].length - doorCols[activeRow] > 2 ? 2 : 1;
                    } else if ((remainingLeft == remainingMid && remainingMid != remainingRight)
                            || (remainingMid == remainingRight && remainingLeft != remainingRight)
                            || (remainingLeft == remainingRight && remainingMid != remainingRight)) {
                        // With exactly two rows equal, the computer takes the whole odd row; for
                        // example 3, 3, 5 takes all 5 from row 2.
                        if (remainingLeft == remainingMid && remainingMid != remainingRight) {
                            activeRow = 2;
                        } else if (remainingMid == remainingRight && remainingLeft != remainingRight) {
                            activeRow = 0;
                        } else if (remainingLeft == remainingRight && remainingMid != remainingRight) {
                            activeRow = 1;
                        }
                        remainingTotal = doorRows[activeRow].length - doorCols[activeRow];
                    } else if (remainingLeft == remainingMid && remainingMid == remainingRight) {
                        // With all three equal, the whole middle row is taken.
                        remainingTotal = remainingMid;
                        activeRow = 1;
                    }
                } else if (remainingLeft == 0 && remainingMid != 0 && remainingRight != 0) {
                    // With one row empty and the others different, it takes the difference from
                    // the larger one; for example 0, 4, 2 takes 2 from row 1, leaving 2 and 2.
                    if (remainingMid != remainingRight) {
                        remainingTotal = Math.abs(remainingMid - remainingRight);
                        activeRow = remainingMid > remainingRight ? 1 : 2;
                    } else {
                        // With the two remaining rows equal, it takes 2 from the first when more
                        // than 2 are left, otherwise 1 from the second.
                        remainingTotal = remainingMid > 2 ? 2 : 1;
                        activeRow = remainingMid > 2 ? 1 : 2;
                    }
                } else if (remainingMid == 0 && remainingLeft != 0 && remainingRight != 0) {
                    if (remainingLeft != remainingRight) {
                        remainingTotal = Math.abs(remainingLeft - remainingRight);
                        activeRow = remainingLeft > remainingRight ? 0 : 2;
                    } else {
                        remainingTotal = remainingLeft > 2 ? 2 : 1;
                        activeRow = remainingLeft > 2 ? 0 : 2;
                    }
                } else if (remainingRight == 0 && remainingLeft != 0 && remainingMid != 0) {
                    if (remainingLeft != remainingMid) {
                        remainingTotal = Math.abs(remainingLeft - remainingMid);
                        activeRow = remainingLeft > remainingMid ? 0 : 1;
                    } else {
                        remainingTotal = remainingLeft > 2 ? 2 : 1;
                        activeRow = remainingLeft > 2 ? 0 : 1;
                    }
                } else if ((remainingLeft == 0 && remainingMid == 0 && remainingRight != 0)
                        || (remainingLeft == 0 && remainingMid != 0 && remainingRight == 0)
                        || (remainingLeft != 0 && remainingMid == 0 && remainingRight == 0)) {
                    // With only one row left, the computer takes all of it.
                    if (remainingLeft != 0) {
                        remainingTotal = remainingLeft;
                        activeRow = 0;
                    } else if (remainingMid != 0) {
                        remainingTotal = remainingMid;
                        activeRow = 1;
                    } else if (remainingRight != 0) {
                        remainingTotal = remainingRight;
                        activeRow = 2;
                    }
                }
                // From here until the turn ends the choice is not recomputed.
                isWaiting = true;
            }
            // At tick 10 the chosen cells are marked as selected so they can be seen before they
            // are taken.
            if (animTicks == 10) {
                int misalignCount = 0;
                // Cells that are not free are skipped by growing misalignCount and repeating k;
                // for example row [2,0,0,0] taking 2 becomes [2,1,1,0].
                for (k = 0; k < remainingTotal; k++) {
                    if (doorRows[activeRow][misalignCount + k] != 0) {
                        misalignCount++;
                        k--;
                    } else if (doorRows[activeRow][misalignCount + k] == 0) {
                        doorRows[activeRow][misalignCount + k] = 1;
                    }
                }
            }
            // At tick 20 the same cells are taken, skipping any not selected, and the row's taken
            // count grows by the chosen number.
            if (animTicks == 20) {
                int misalignCount = 0;
                for (k = 0; k < remainingTotal; k++) {
                    if (doorRows[activeRow][misalignCount + k] != 1) {
                        misalignCount++;
                        k--;
                    } else if (doorRows[activeRow][misalignCount + k] == 1) {
                        doorRows[activeRow][misalignCount + k] = 2;
                    }
                }
                // groupReady stays true from tick 20 to 22, holding off the completion check below
                // until the turn ends.
                groupReady = true;
                doorCols[activeRow] += remainingTotal;
            } else if (animTicks == 22) {
                // Tick 22 ends the computer's turn and gives input back to the player.
                activeRow = -1;
                doorIndex = 1;
                failed2 = false;
                isWaiting = false;
                remainingTotal = 0;
                groupReady = false;
            }
        }
        // When every cell is taken and no turn is in progress, the round ends after more than 20
        // frames with phase 8 and an exit request.
        if (isBoardComplete() && !failed2 && !groupReady) {
            idleTicks++;
            if (idleTicks > 20) {
                idleTicks = 0;
                phase = 8;
                ended = true;
                finished = true;
                bonusAwarded = false;
                paused = false;
                GameCanvas.currentEvent = null;
                GameCanvas.exitRequested = true;
            }
        }
    }

    /**
     * Returns true only when every cell in all three rows is 2; it stops at the first cell that is
     * not.
     */
    private static boolean isBoardComplete() {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < doorRows[r].length; c++) {
                if (doorRows[r][c] != 2) {
                    return false;
                }
            }
        }
        return true;
    }

}
