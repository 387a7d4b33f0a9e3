/*
 * Ends or restarts a puzzle level, draws its counter and formats scores, and routes menu input,
 * all through static state shared with GameCanvas, FrameSink and the sprite tables. resetLevel
 * either rewinds the current puzzle for a retry, or tears down every resource the puzzle kind
 * held, records the level's result bits and picks the next state. updateInput runs once per frame:
 * it first rebuilds the effect regions when an exit is requested, then reads keys and either calls
 * resetLevel or queues a state change. drawCounter and formatNumber are display helpers driven by
 * the same shared fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Score implements FrameSink {
    /**
     * Set to 3 by resetLevel when a level is retried.
     */
    private static int state;
    /**
     * Puzzle kind: selects the cleanup branch in resetLevel, indexes keyTable, and sets the digit
     * offset in drawCounter, where kinds 9, 17 and 19 skip the 3-pixel shift.
     */
    private static int cursorIndex2;
    public static int level;
    public static int stageIndex;
    private static boolean needsRedraw;
    private static boolean flagI;
    /**
     * When true, the next resetLevel call restarts the same level instead of returning to the
     * menu, and resetLevel clears it.
     */
    private static boolean retrying;
    private static int frameCount;
    private static int cursorRow4;
    /**
     * Examined at level end: a frame of kind 105 starts a DialogScene from its params 7, 8 and 16.
     */
    public static Sprite currentFrame;
    private static Sprite firstFrame2;
    public static int bonusCount;
    private static int counter;
    /**
     * Per-puzzle sprite array; resetLevel nulls only the leading entries the current kind used, so
     * it must be at least that long.
     */
    private static Sprite[] pieces;
    private static Sprite[] pairCellsB;
    private static Sprite[] bonusSprites;
    private static Animation startSprite;
    private static Animation introAnim;
    private static Animation nextButton;
    private static Animation panel;
    public static Animation cursorSprite;
    private static Animation overlayAnim;
    private static Animation hintSprite;
    private static boolean gameOver2;
    private static boolean fadeActive;
    private static boolean gameOver3;
    public static boolean gameOver = false;
    private static boolean panelVisible;
    private static boolean pendingFlag;
    /**
     * One entry per puzzle kind, written as 1 or 0 from keyFlag by resetLevel; cursorIndex2 must
     * stay below 35.
     */
    public static int[] keyTable = new int[35];
    private static boolean keyFlag;
    private static boolean showOverflow = false;
    /**
     * Frame count for the overflow message; drawCounter hides the message once the count passes
     * 20.
     */
    private static int selectedKey;
    private static Image background;
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;
    public static boolean firstFrame = true;
    public static int score2;
    private static int progress = 0;
    private static int hasBonus3;
    private static int decrement;
    private static int currentLevel;
    public static int bonusScore = 0;
    /**
     * Per-level attempt count indexed by level, so level must stay below 100; it sets how many
     * steps of decrement a retry takes off hasBonus3.
     */
    public static int[] attemptCounts = new int[100];
    private static boolean inputLocked;
    /**
     * resetLevel puts both listY and listTargetY back to 115.
     */
    private static int listY;
    private static int listTargetY;
    private static int delayFrames;
    private static boolean dirty;
    private static int score;
    private static int[] digits;
    private static int digitCount;
    private static Animation counterSprite;
    private static Animation counterSprite2;
    private static boolean flagE2;
    private static boolean flagF2;
    public static boolean blinkOn;
    /**
     * Per-level bit set: the two low bits are replaced by counter, bit 4 is set the first time
     * needsRedraw is true at level end, and bit 8 is set on the flagF and default paths that end
     * without it.
     */
    public static int[] initialized;
    public static int[] levelFlags;
    private static boolean isSelected;
    public static int currentStage;
    private static int flagV2;
    public static boolean stageActive;
    private static int animStep;
    public static boolean finished;
    private static Animation targetAnim;
    private static int gridCellY;
    private static int cellLimit;
    private static int boardTop;
    private static int cellCount;
    private static int flagAF;
    /**
     * Signed step added to flagAF each drawn frame while boardChanged holds; flagAF is the digit
     * scale, where 100 is normal size.
     */
    private static int flashDelay;
    /**
     * Starts the digit pulse in drawCounter, which clears it when the pulse ends or when the value
     * exceeds 99.
     */
    private static boolean boardChanged;
    private static int slotCount;
    private static int cursorDelta;
    private static int hintRow;
    private static int[] magicSquare;
    private static int[] topLocked;
    private static int dragFirst;
    private static int[] leftState;
    private static int[] keyStates;
    private static int baseTimer;
    private static int dragSecond;
    private static int currentTimer;
    private static boolean animating;
    private static boolean solved;
    private static boolean failed;
    private static boolean autoFill;
    private static int[] slotMarks;
    private static int scanIndex;
    private static int idleCounter;
    private static int cellCount3;
    private static int tileCount;
    private static int itemCount;
    private static Animation firstSprite;
    private static Animation secondSprite;
    private static Animation pairSprite1;
    private static Animation bottomSprite;
    private static int cursorIndex;
    private static int[] leftSlots;
    private static int[] rightSlots;
    private static int cursorA;
    private static int cursorB;
    private static int barX;
    private static int[][] cells;
    private static int[] pathFilled;
    private static boolean hasBonus;
    private static boolean hideCursor;
    private static int selection;
    private static int sortMax;
    private static int selA;
    private static int selB;
    private static int slideX2;
    private static int pickedA;
    private static int pickedB;
    private static int slideDragX;
    private static int pickedIndex2;
    private static int[] leftSlots2;
    private static int[] colCheck;
    private static int lineMark;
    private static int[] flags;
    private static int count;
    private static int lastIndex;
    private static int[] cellMarks;
    private static int[] occupancy;
    private static int selIndex;
    private static int moveCount3;
    private static int selectionB;
    private static int[][] tileGrid;
    private static Animation panelA;
    private static Animation panelB;
    private static int[] cellStates;
    private static int[] cellStatesB;
    private static int[] orders;

    /**
     * Ends the current attempt. With retrying set, it only rewinds scoring and the two pair cells
     * and returns; otherwise it releases the banks, buffers and sprites of the puzzle kind in
     * cursorIndex2, updates the level's bits in initialized, and chooses the next state from
     * flagF, gameOver and fadeActive.
     */
    public static void resetLevel() {
            GameCanvas.queueCommand(-1, -1, false);
            listY = 115;
            listTargetY = 115;
            progress = 0;
           if (retrying) { //retry level
                state = 3;
                // The retry start value drops by decrement for each extra attempt, capped at three
                // steps: with hasBonus3 = 100 and decrement = 10, attempts 0 or 1 give 100, 2
                // gives 90, 3 gives 80, and 4 or more give 70.
                if (attemptCounts[level] <= 1) {
                    currentLevel = hasBonus3;
                } else if (attemptCounts[level] > 1 && attemptCounts[level] <= 3) {
                    currentLevel = hasBonus3 - ((attemptCounts[level] - 1) * decrement);
                } else {
                    currentLevel = hasBonus3 - (3 * decrement);
                }
                progress = 0;
                animStep = 0;
                score = 0;
                // A fresh four-entry digit array and a count of zero restart the score display
                // from empty.
                digits = new int[4];
                digitCount = 0;
                retrying = false;
                // Both pair cells go back to their own animation, 0 and 1, at x -59, left of the
                // origin, so each attempt starts from the same layout.
                pairCellsB[0].animation.setAnimation(0, 1);
                pairCellsB[0].animation.setPosition(-59, 10);
                pairCellsB[1].animation.setAnimation(1, 1);
                pairCellsB[1].animation.setPosition(-59, 10);
                // Returning here skips every unload step below, so a retry keeps the loaded banks,
                // sprites, level bits and animFrame as they were.
                return;
            }
            //return to menu
                if (bufferGraphics != null) {
                    // background is read without a check here, so it must be non-null whenever
                    // bufferGraphics is; the full clip is restored before the buffers are dropped.
                    bufferGraphics.setClip(0, 0, background.getWidth(), background.getHeight());
                }
                Animation.unloadBank(0);
                Animation.unloadBank(1);
                Animation.resetBank(0);
                Animation.resetBank(1);
                Sprite.drawAll(true);
                bufferGraphics = null;
                backBuffer = null;
                background = null;
                animStep = 0;
                delayFrames = 35;
                startSprite = null;
                panel = null;
                counterSprite = null;
                counterSprite2 = null;
                nextButton = null;
                introAnim = null;
                hintSprite = null;
                GameCanvas.sprites[115] = null;
                GameCanvas.sprites[73] = null;
                GameCanvas.sprites[120].findFreeCell();
                GameCanvas.sprites[120].unloadFrames();
                GameCanvas.sprites[121].findFreeCell();
                // Each case clears only the state its puzzle kind set up: most null the first N
                // entries of pieces, where N is that kind's count field or a fixed size, and drop
                // that kind's slot in GameCanvas.sprites. Kinds 0, 7, 20, 26, 30 and anything
                // above 34 clear nothing here.
                switch (cursorIndex2) {
                    case 1:
                        gridCellY = 0;
                        targetAnim = null;
                        GameCanvas.sprites[77] = null;
                        GameCanvas.sprites[78] = null;
                        break;
                    case 2:
                        for (int i = 0; i < cellLimit; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[87] = null;
                        break;
                    case 3:
                        for (int i = 0; i < boardTop; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[83] = null;
                        GameCanvas.sprites[90] = null;
                        break;
                    case 4:
                        for (int i = 0; i < 3; i++) {
                            pieces[i] = null;
                        }
                        idleCounter = 0;
                        GameCanvas.sprites[82] = null;
                        break;
                    case 5:
                        // This kind holds two pieces per cell, so with cellCount 6 the loop clears
                        // indexes 0 to 11; pieces must have at least cellCount * 2 entries.
                        for (int i = 0; i < cellCount << 1; i++) {
                            if (pieces[i] != null) {
                                pieces[i] = null;
                            }
                        }
                        GameCanvas.sprites[80] = null;
                        break;
                    case 6:
                        for (int i = 0; i < 5; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[88] = null;
                        break;
                    case 8:
                        // The shared FrameSink grids are zeroed in place rather than replaced, so
                        // every reference to these arrays sees the cleared values.
                        for (int i = 0; i < FrameSink.cellValues.length; i++) {
                            FrameSink.cellValues[i] = 0;
                        }
                        for (int i = 0; i < FrameSink.cellTargets.length; i++) {
                            FrameSink.cellTargets[i] = 0;
                        }
                        GameCanvas.sprites[89] = null;
                        break;
                    case 9:
                        // Drag endpoints go back to -1, meaning nothing held, the timer to its
                        // base value, autoFill is set and solved and failed are cleared; cases 17
                        // and 19 do the same with their own cursor fields.
                        dragFirst = -1;
                        dragSecond = -1;
                        currentTimer = baseTimer;
                        animating = false;
                        autoFill = true;
                        solved = false;
                        failed = false;
                        idleCounter = 0;
                        scanIndex = 0;
                        for (int i = 0; i < 5; i++) {
                            bonusSprites[i] = null;
                        }
                        for (int i = 0; i < leftState.length; i++) {
                            leftState[i] = 0;
                        }
                        for (int i = 0; i < keyStates.length; i++) {
                            keyStates[i] = 0;
                        }
                        for (int i = 0; i < 3; i++) {
                            slotMarks[i] = 0;
                        }
                        GameCanvas.sprites[90] = null;
                        break;
                    case 10:
                        for (int i = 0; i < tileCount; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[95] = null;
                        break;
                    case 11:
                        pairSprite1 = null;
                        bottomSprite = null;
                        GameCanvas.sprites[94] = null;
                        break;
                    case 12:
                        for (int i = 0; i < 5; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[98] = null;
                        break;
                    case 13:
                        for (int i = 0; i < 12; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[97] = null;
                        break;
                    case 14:
                        for (int i = 0; i < itemCount; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[94] = null;
                        break;
                    case 15:
                        for (int i = 0; i < magicSquare.length; i++) {
                            magicSquare[i] = -1;
                        }
                        for (int i = 0; i < topLocked.length; i++) {
                            topLocked[i] = 0;
                        }
                        cursorDelta = -1;
                        hintRow = -1;
                        GameCanvas.sprites[94] = null;
                        break;
                    case 16:
                        for (int i = 0; i < 3; i++) {
                            // Three rows: each row's pathFilled entry and every cell in that row
                            // are zeroed, so cells must have at least three rows.
                            pathFilled[i] = 0;
                            for (int j = 0; j < cells[i].length; j++) {
                                cells[i][j] = 0;
                            }
                        }
                        hasBonus = false;
                        hideCursor = false;
                        idleCounter = 0;
                        GameCanvas.sprites[97] = null;
                        break;
                    case 17:
                        cursorIndex = -1;
                        cursorA = -1;
                        cursorB = -1;
                        barX = 160;
                        animating = false;
                        autoFill = true;
                        solved = false;
                        failed = false;
                        idleCounter = 0;
                        scanIndex = 0;
                        for (int i = 0; i < 5; i++) {
                            bonusSprites[i] = null;
                        }
                        for (int i = 0; i < leftSlots.length; i++) {
                            leftSlots[i] = 0;
                        }
                        for (int i = 0; i < rightSlots.length; i++) {
                            rightSlots[i] = 0;
                        }
                        for (int i = 0; i < 3; i++) {
                            slotMarks[i] = 0;
                        }
                        GameCanvas.sprites[90] = null;
                        break;
                    case 18:
                        for (int i = 0; i < cellCount3; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[86] = null;
                        idleCounter = 0;
                        break;
                    case 19:
                        selection = -1;
                        selA = -1;
                        selB = -1;
                        // slideX2 returns to sortMax, whereas cases 17 and 32 reset their bar
                        // position to a fixed 160.
                        slideX2 = sortMax;
                        animating = false;
                        autoFill = true;
                        solved = false;
                        failed = false;
                        idleCounter = 0;
                        scanIndex = 0;
                        for (int i = 0; i < FrameSink.sortValues.length; i++) {
                            FrameSink.sortValues[i] = 0;
                        }
                        for (int i = 0; i < FrameSink.sortOrder.length; i++) {
                            FrameSink.sortOrder[i] = 0;
                        }
                        GameCanvas.sprites[90] = null;
                        break;
                    case 21:
                        for (int i = 0; i < cellMarks.length; i++) {
                            cellMarks[i] = 0;
                        }
                        break;
                    case 22:
                        for (int i = 0; i < slotCount; i++) {
                            pieces[i] = null;
                        }
                        GameCanvas.sprites[99] = null;
                        break;
                    case 23:
                        dirty = false;
                        moveCount3 = 0;
                        selIndex = -1;
                        selectionB = -1;
                        tileGrid = null;
                        panelA = null;
                        panelB = null;
                        GameCanvas.sprites[105] = null;
                        break;
                    case 24:
                        firstSprite = null;
                        secondSprite = null;
                        GameCanvas.sprites[94] = null;
                        break;
                    case 25:
                        for (int i = 0; i < occupancy.length; i++) {
                            occupancy[i] = 0;
                        }
                        break;
                    case 27:
                        for (int i = 0; i < cellStates.length; i++) {
                            cellStates[i] = 0;
                        }
                        break;
                    case 28:
                        for (int i = 0; i < cellStatesB.length; i++) {
                            cellStatesB[i] = 0;
                        }
                        break;
                    case 29:
                        count = 0;
                        for (int i = 0; i < flags.length; i++) {
                            flags[i] = 0;
                        }
                        lineMark = -1;
                        lastIndex = -1;
                        hasBonus = false;
                        hideCursor = false;
                        idleCounter = 0;
                        GameCanvas.sprites[97] = null;
                        break;
                    case 31:
                        GameCanvas.sprites[103] = null;
                        break;
                    case 32:
                        pickedIndex2 = -1;
                        pickedA = -1;
                        pickedB = -1;
                        slideDragX = 160;
                        animating = false;
                        autoFill = true;
                        solved = false;
                        for (int i = 0; i < leftSlots2.length; i++) {
                            leftSlots2[i] = 0;
                        }
                        for (int i = 0; i < colCheck.length; i++) {
                            colCheck[i] = 0;
                        }
                        GameCanvas.sprites[90] = null;
                        break;
                    case 33:
                        if (GameCanvas.sprites[106] != null) {
                            GameCanvas.sprites[106] = null;
                        }
                        break;
                    case 34:
                        if (GameCanvas.sprites[89] != null) {
                            GameCanvas.sprites[89] = null;
                        }
                        // With no break, case 34 continues into default, which only breaks.
                        orders = null;
                    default:
                        break;
                }
                // A fade running without the fire key held sends the canvas through screen 4
                // toward screen 6, using the colorTable2 offsets.
                if (GameCanvas.fadeActive && !GameCanvas.fireHeld) {
                    GameCanvas.activeOffsets = GameCanvas.colorTable2;
                    GameCanvas.nextScreen = 6;
                    GameCanvas.enterScreen(4);
                }
                // The effect list is rebuilt with two regions, ids 201 and 202; updateInput starts
                // its exit animation when the focus has id 201.
                GameCanvas.clearEffects();
                GameCanvas.addEffect(0, 180, 62, 40, 201);
                GameCanvas.addEffect(114, 180, 62, 40, 202);
                int[] initFlags = initialized;
                int n = level;
                // Subtracting the low two bits clears them without touching higher bits, then
                // counter is ORed in: for 6 (binary 110) the low bits are 2, 6 - 2 gives 4, and
                // with counter 1 the entry becomes 5. A counter above 3 would also set bit 4 or 8.
                initFlags[n] -= initialized[level] & 3;
                initialized[level] |= counter;
                keyTable[cursorIndex2] = keyFlag ? 1 : 0;
                if (flagI) {
                    flagI = false;
                }
                // needsRedraw selects the branch that sets bit 4; score2 rises only the first time
                // a level gets that bit, so replaying a level does not count it twice.
                if (needsRedraw) {
                    if ((initialized[level] & 4) == 0) {
                        initialized[level] |= 4;
                        score2++;
                    }
                   // Levels whose FrameSink.levelData row holds 1 in column 8 add 5 to bonusCount,
                   // except while GameCanvas.gameOver is set.
                   if (!GameCanvas.gameOver && FrameSink.levelData[level][8] == 1) {
                        bonusCount += 5;
                        GameCanvas.bonusAwarded = true;
                        GameCanvas.unlockPending = true;
                    }
                    // The exits are exclusive and checked in order: flagF saves and goes to state
                    // 107, gameOver goes through screen 4 to screen 12, and otherwise, only when
                    // no fade is running, the save is read back and the next state chosen.
                    if (GameCanvas.flagF) {
                        if ((levelFlags[level] & 4) == 0) {
                            GameCanvas.unlockPending = true;
                            GameCanvas.firstClear = true;
                        }
                        GameCanvas.menuCursor = 0;
                        GameCanvas.menuVisible = false;
                        GameCanvas.returnPending = true;
                        GameCanvas.writeSave(true);
                        GameCanvas.changeState(107);
                    } else if (GameCanvas.gameOver) {
                        GameCanvas.savedMode = 0;
                        GameCanvas.inSubmenu = false;
                        GameCanvas.needsRedraw = true;
                        GameCanvas.activeOffsets = GameCanvas.colorTable2;
                        GameCanvas.nextScreen = 12;
                        GameCanvas.enterScreen(4);
                    } else if (!GameCanvas.fadeActive) {
                        GameCanvas.readSave(false, false, true);
                        // An unset bit 4 in levelFlags sets firstClear; that case and an awarded
                        // bonus both only show the single 201 region instead of changing state
                        // here.
                        if ((levelFlags[level] & 4) == 0) {
                            GameCanvas.unlockPending = true;
                            GameCanvas.firstClear = true;
                            GameCanvas.clearEffects();
                            GameCanvas.addEffect(0, 0, 50, 40, 201);
                        } else if (GameCanvas.bonusAwarded) {
                            GameCanvas.clearEffects();
                            GameCanvas.addEffect(0, 0, 50, 40, 201);
                        } else {
                            // A currentFrame of kind 105 opens a DialogScene and becomes its focus
                            // object; the following check keeps state 101 from replacing 103 when
                            // currentScreen already reads 103.
                            if (currentFrame != null && currentFrame.kind == 105) {
                                GameCanvas.changeState(103);
                                DialogScene.startScene(currentFrame.params[7], currentFrame.params[8], currentFrame.params[16]);
                                DialogScene.focusObject = currentFrame;
                            }
                            if (GameCanvas.currentScreen != 103) {
                                GameCanvas.changeState(101);
                            }
                        }
                        // Every outcome of this branch ends with switchStateUnlessLocked(8, false)
                        // and a save write.
                        GameCanvas.switchStateUnlessLocked(8, false);
                        GameCanvas.writeSave(true);
                    }
                } else if (GameCanvas.flagF) {
                    GameCanvas.menuCursor = 0;
                    GameCanvas.menuVisible = false;
                    initialized[level] |= 8;
                    GameCanvas.returnPending = true;
                    GameCanvas.writeSave(true);
                    GameCanvas.changeState(107);
                } else if (GameCanvas.gameOver) {
                    GameCanvas.savedMode = 0;
                    GameCanvas.inSubmenu = false;
                    GameCanvas.needsRedraw = true;
                    GameCanvas.activeOffsets = GameCanvas.colorTable2;
                    GameCanvas.nextScreen = 12;
                    GameCanvas.enterScreen(4);
                } else {
                    GameCanvas.changeState(101);
                    initialized[level] |= 8;
                    // A firstFrame2 of kind 105 gets flag 0x100 set when the level ends by the
                    // default path.
                    if (firstFrame2 != null && firstFrame2.kind == 105) {
                        firstFrame2.flags |= 0x100;
                    }
                }
            // Runs only on the menu path; a retry has already returned.
            GameCanvas.animFrame = 0;
        }
    //getter
    static int getInitialized(int flagIndex) {
    	// No range check: flagIndex must be a valid index into initialized.
    	return initialized[flagIndex];
    }
    
    //getter
    static int getLevelFlags(int levelIndex) {
    	// No range check: levelIndex must be a valid index into levelFlags.
    	return levelFlags[levelIndex];
    }
    
    /**
     * Reports whether id appears in FrameSink.restrictedIds. It is always false while flagF is
     * set, and also false while gameOver is set because each match is gated on !gameOver; an empty
     * list gives false.
     */
    private static boolean isInList(int id) {
        if (GameCanvas.flagF) {
            return false;
        }

        for (int i = 0; i < FrameSink.restrictedIds.length; i++) {
            if (id == FrameSink.restrictedIds[i] && !GameCanvas.gameOver) return true;
        }

        return false;
    }

    //draws the counter box with its label and a pulsing value of up to two digits
    private static void drawCounter(int a, int s, int r, int i) {
        // The box is frame 30 of sprite 75 at (106, 36); half its width and height centre both the
        // label and the digits on it.
        int ow = GameCanvas.sprites[75].frameWidth(30);
        int oh = GameCanvas.sprites[75].frameHeight(30);
        GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 30, 106, 36, 0);
        GameCanvas.drawString(121, 0, GameCanvas.lookupString(s), 106 + (ow >> 1), 36 + (oh >> 1), 3);
        // While boardChanged holds, flagAF pulses: from 100 with step 40 it goes 140, 180, then
        // 220 clamped to 200 with the step turned to -40, then 160, 120, and 80 clamped to 100,
        // which ends the pulse. A value above 99 skips the pulse and starts the overflow message
        // instead.
        if (boardChanged) {
            if (a > 99) {
                showOverflow = true;
                selectedKey = 0;
                boardChanged = false;
            } else {
                if ((flagAF += flashDelay) < 100) {
                    flagAF = 100;
                    flashDelay = 40;
                    boardChanged = false;
                }

                if (flagAF > 200) {
                    flagAF = 200;
                    flashDelay = -40;
                }
            }
        }

        int x;
        if (cursorIndex2 != 19 && cursorIndex2 != 17 && cursorIndex2 != 9) {
            x = 106 + (ow >> 1) - 3;
        } else {
            x = 106 + (ow >> 1);
        }

        // The palette is saved and restored so the switch to palette 2 affects only these digits.
        int savedPalette = GameCanvas.sprites[122].getPalette();
        GameCanvas.sprites[122].setPalette(2);
        // Values above 99 are drawn as 99.
        if (a > 99) {
            a = 99;
        }

        // Digit frames are 2 plus the digit: for 47 the tens frame 6 is drawn 9 pixels left of x,
        // and the units frame 9 goes at x at normal scale, or 10 pixels further right while flagAF
        // is not 100.
        if (a > 9 && a <= 99) {
            GameCanvas.sprites[122].drawFrameScaled(GameCanvas.graphics, 2 + a / 10, x - 0 * flagAF / 100 - 9, 67, 0, flagAF);
            x += 0 * flagAF / 100 + (flagAF == 100 ? 0 : 10);
        }

        GameCanvas.sprites[122].drawFrameScaled(GameCanvas.graphics, 2 + a % 10, x, 67, 0, flagAF);
        GameCanvas.sprites[122].setPalette(savedPalette);
        // selectedKey counts drawn frames while the message shows; on the 21st frame it resets and
        // the message is hidden.
        if (showOverflow && ++selectedKey > 20) {
            selectedKey = 0;
            showOverflow = false;
        }

        if (showOverflow) {
            GameCanvas.sprites[122].setFontStyle(10);
            // String 202 is wrapped to 166 pixels and drawn at (88, 130) with anchor 3 in font
            // style 10.
            GameCanvas.sprites[122].drawWrappedText(GameCanvas.graphics, GameCanvas.lookupString(202), GameCanvas.sprites[122].measureLines(GameCanvas.lookupString(202), 166, 0), 88, 130, 0, 1000, 3);
        }
    }
    //formats the absolute value of a number with a comma between each group of three digits
    private static String formatNumber(int score) {
        String numberText = "";
        // The sign is dropped, so -1500 formats as 1,500.
        int workingValue = score <= 0 ? -score : score;
        int digitCount = 0;
        String separator = ",";

        // Digits are taken from the right with % 10, and a comma is put in front only before the
        // fourth, seventh and later digits, so 1000 becomes 1,000 with no leading comma and
        // 1234567 becomes 1,234,567. The do-while makes 0 give "0".
        do {
            if (digitCount == 3) {
                numberText = new StringBuffer().append(separator).append(numberText).toString();
                digitCount = 0;
            }
            numberText = "" + workingValue % 10 + numberText;
            ++digitCount;
        } while ((workingValue /= 10) > 0);

        return numberText;
    }
    //controller (updating input)
    private static void updateInput() {
        // exitRequested acts once: the regions for currentStage are rebuilt and the flag is
        // cleared at the end, so later frames skip this block until it is set again.
        if (GameCanvas.exitRequested) {
            GameCanvas.clearEffects();
            // Stage 1 is the only stage that does not queue command (2, -3).
            if (currentStage != 1) {
                GameCanvas.queueCommand(2, -3, false);
            }

            switch (currentStage) {
                case 1:
                    gameOver2 = false;
                    GameCanvas.addEffect(0, 0, 176, 220, 213);
                    GameCanvas.addEffect(23, 123, 160, 80, 309);
                    GameCanvas.addEffect(113, 123, 160, 80, 354);
                    // The back and ammo animations are created only when missing, so repeated exit
                    // requests reuse them.
                    if (GameCanvas.backButton == null) {
                        GameCanvas.backButton = new Animation(GameCanvas.sprites[0], 0, 0);
                    }
                    if (GameCanvas.ammoSprite == null) {
                        GameCanvas.ammoSprite = new Animation(GameCanvas.sprites[0], 0, 0);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // Stages 2 to 4 load sprite 76 from resource /7 only while that slot is null,
                    // closing the resource right after.
                    if (GameCanvas.sprites[76] == null) {
                        GameCanvas.loadResource("/7");
                        GameCanvas.sprites[76] = GameCanvas.createSprite(76, 1, true, false);
                        GameCanvas.closeResource();
                    }
                    flagF2 = false;
                    drawSetup();
            } 
            // Every stage ends with the 201 region, which the focus check below treats as the exit
            // button.
            GameCanvas.addEffect(0, 0, 50, 40, 201);
            GameCanvas.exitRequested = false;
        }

        int key =  GameCanvas.findPressedKey();
        // exitPending keeps the exit animation from restarting on each frame the action key stays
        // pressed.
        if (GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 201 && !GameCanvas.exitPending) {
            GameCanvas.exitPending = true;
            GameCanvas.cursorSprite2.setAnimation(42, 1);
            GameCanvas.cursorSprite2.setPosition(0, 220);
            GameCanvas.resetFlags();
        }
        // Once started, the exit animation advances every frame with dialogArg.
        if (GameCanvas.exitPending) {
            GameCanvas.cursorSprite2.update(GameCanvas.dialogArg);
        }
        // Input is ignored while gameOver2 is set; stage 1 clears it when an exit is requested.
        if (!gameOver2) {
            if (currentStage != 2 && currentStage != 3 && currentStage != 4) {
                // Select or confirm toggles blinkOn, which decides what keys 11, 5 and 18 do next.
                if (GameCanvas.wasSelectPressed() || GameCanvas.wasConfirmPressed()) {
                    blinkOn = !blinkOn;
                    GameCanvas.switchState(1, 60, false);
                }

                // With blinkOn off, those keys return to stage 0 and queue state 17 without
                // touching the level; with it on they run resetLevel. The first branch leaves
                // blinkOn unchanged, so at most one of the two runs per frame.
                if (!blinkOn && (key == 11 || key == 5 || key == 18)) {
                    currentStage = 0;
                    flagV2 = 0;
                    GameCanvas.confirmOpen = false;
                    GameCanvas.ammoSprite = null;
                    GameCanvas.focus = null;
                    GameCanvas.exitRequested = true;
                    firstFrame = true;
                    GameCanvas.queueState(17);
                }

                if (blinkOn && (key == 11 || key == 5 || key == 18)) {
                    // flagI is set just before resetLevel; the menu path clears it, but if
                    // retrying is set resetLevel returns early and flagI stays true.
                    flagI = true;
                    GameCanvas.dialogOpen2 = false;
                    GameCanvas.backButton = null;
                    resetLevel();
                    GameCanvas.focus = null;
                    GameCanvas.exitRequested = true;
                    GameCanvas.stopAllSound();
                    GameCanvas.queueState(17);
                    currentStage = 0;
                    // Key states are cleared so the same press is not read again after the reset.
                    GameCanvas.clearKeyStates();
                    firstFrame = true;
                }
            } else {
                // Stages 2 to 4 only advance the counter animation, when flagE2 is set, and pass
                // input to updateMenu2.
                if (flagE2 && counterSprite != null) {
                    counterSprite.update(GameCanvas.dialogArg);
                }

                updateMenu2();
            }
        }
    }
}
