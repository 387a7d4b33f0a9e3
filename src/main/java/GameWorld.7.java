/*
 * Holds, in static fields shared with GameEngine, the state of many level types, chosen by
 * levelIndex2, and handles leaving a level, drawing a counter, formatting numbers and running the
 * in-level menu. resetLevel does one of two things. While finishing is set it moves to phase 3 and
 * returns. Otherwise it restores the drawing state, releases the sheets and sprites of the level
 * type that just ended, writes the result bits for board slot score into cellFlags and levelFlags,
 * and sends GameEngine to the next screen. drawCounter draws a framed label with a one- or
 * two-digit number whose scale pulses through bottomBorder and animationTimer. updateMenu rebuilds
 * buttons when GameEngine.exitRequested is set, plays button animations for event codes 201, 309
 * and 354, and when those finish either switches blockInput back to mode 0 or calls resetLevel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameWorld implements InputListener {

    /**
     * Set to 3 by resetLevel when finishing is true.
     */
    private static int  phase;
    /**
     * Level type index: it selects the release branch in resetLevel, the slot written in
     * levelFlags and the digit layout in drawCounter.
     */
    private static int  levelIndex2;
    /**
     * Used as an index into levelScores, cellFlags, cellStates2 and InputListener.keyMap, so it
     * must stay within the length of each of them.
     */
    public  static int  score;
    public  static int  boardIndex;
    private static boolean finished2;
    private static boolean dirty;
    /**
     * When true, the next resetLevel call only enters phase 3 and clears this flag, so the call
     * after it does the full teardown.
     */
    private static boolean finishing;
    private static int  levelHeight;
    private static int  cameraX;
    public  static Sprite  background2;
    private static Sprite  foreground;
    public  static int  bonus2;
    private static int  yDiff;
    private static Sprite[] sprites;
    private static Sprite[] playerSprites;
    private static Sprite[] actors;
    private static Animation pendingAnim;
    private static Animation bannerA;
    private static Animation bannerB;
    private static Animation buttonLayer;
    public  static Animation overlay;
    private static Animation hintLayer;
    private static boolean  ended;
    public  static boolean  debugMode  = false;
    private static boolean  gameOver;
    private static boolean  isBlocked;
    private static boolean  exitArmed;
    /**
     * One entry per level type (0..34): resetLevel writes 1 when boardSolved is true and 0
     * otherwise.
     */
    public  static int[] levelFlags   = new int[35];
    private static boolean  boardSolved;
    private static boolean  canMoveRight;
    /**
     * While true, drawCounter shows string 202; it clears itself after 20 frames, counted by
     * enemyCount.
     */
    private static boolean  failed3   = false;
    private static int  enemyCount;
    private static Image    background;
    private static Graphics frameGraphics;
    private static Graphics backBuffer;
    public  static boolean  firstFrame = true;
    public  static int  attemptCount;
    public  static int  pointsScore;
    private static int  frameTick    = 0;
    private static int  bonusAwarded2;
    private static int  rowHeight;
    private static int  edgeX;
    public  static int  bonusScore2   = 0;
    /**
     * Read by resetLevel to choose edgeX for the closing phase.
     */
    public  static int[] levelScores   = new int[100];
    private static int  currentY;
    private static int  cursorX;
    private static int  cursorY;
    private static int  cooldown;
    private static boolean  dirty2;
    private static int  entered;
    private static int[] digitValues;
    private static int  selectedRow;
    private static Animation fireKey;
    private static Animation helpLayer;
    private static boolean  cancelled;
    private static boolean  animating;
    /**
     * Bits per board slot: bits 0–1 hold yDiff, bit 2 is set on the first finish, and bit 3 is set
     * when a level is left without finishing.
     */
    public  static int[] cellFlags;
    public  static int[] cellStates2;
    /**
     * Menu mode for updateMenu: 1 shows the 309/354 buttons, 2–4 hand off to updateMenu2, and 0 is
     * set once the 354 animation ends.
     */
    public  static int  blockInput;
    private static int  keyCount;
    private static boolean  exitRequested;
    private static int  coinCount;
    private static Animation cannonSprite;
    private static int  dragIndex;
    private static int  actorCount;
    private static int  bounceForce;
    /**
     * Digit scale in percent that drawCounter passes to drawFrameScaled; the pulse keeps it within
     * 100..200.
     */
    private static int  bottomBorder;
    /**
     * Per-frame step added to bottomBorder during a pulse, either +40 or -40.
     */
    private static int  animationTimer;
    /**
     * Turns the drawCounter pulse on; the pulse clears it when the scale falls back to 100.
     */
    private static boolean  moved;
    private static int  columnSpriteCount;
    private static int  gridHeight;
    private static int  lockedRow;
    private static int[] columnHeights;
    private static int[] columnCounts;
    private static int  cellSize;
    private static int[] barSlots;
    private static int[] barSlotsB;
    private static int  slotLeftX;
    private static int  droppedBar;
    private static int  focusY;
    public  static boolean  autoPlay;
    private static boolean  animating2;
    private static boolean  complete;
    private static boolean  failed;
    private static boolean  active;
    private static int[] animFrames;
    private static int  moveTimer2;
    private static int  idleTicks;
    private static int  pieceTotal;
    private static int  expectedChain;
    private static int  boardSize;
    private static Animation gemSprite;
    private static Animation keyholeSprite;
    private static Animation flagSprite;
    private static Animation bottomLayer;
    private static int  heldPiece;
    private static int[] leftSlots;
    private static int[] colBuffer;
    private static int  boardHover;
    private static int  boardSelect;
    private static int  dropY;
    private static int  leftBound;
    private static int[][] doorRows;
    private static int[] doorCols;
    private static int  doorIndex;
    private static int  activeRow;
    private static int  activeCol;
    private static boolean  groupReady;
    private static boolean  failed2;
    private static int  ballX;
    private static int  ballY;
    private static int  ballSpeed;
    private static int  ballDir;
    private static int  ballTarget;
    private static int  grabbed2;
    private static int  lastCol;
    private static int  nextRow;
    private static int  bottomY;
    private static int[] occupiedA;
    private static int[] colMarks;
    private static int  brickLeft;
    private static int[] brickRow;
    private static int  lockedCount;
    private static int  lifeCount;
    private static int  nextBrick;
    private static int  lastBrick;
    private static int[] ballTrail;
    private static int[] board;
    private static int  bufferW;
    private static int  bufferH;
    private static int  bufferMax;
    private static int[][] board2;
    private static Animation hookSprite;
    private static Animation beamSprite;
    private static int[] gridCells;
    private static int[] cellStates;
    private static int[] answerChoice;

    // Leaves the current level: either switches to the closing stage, or releases the
    // level's resources and records the result.
    public static void resetLevel() {
        // Cursor, tick and pending engine state are reset before the branch, so both the phase-3
        // path and the teardown path start from the same values.
        GameEngine.setPending(-1, -1, false);
        cursorX  = 65;
        cursorY  = 65;
        frameTick    = 0;
        if (finishing) {
            phase  = 3;
            // edgeX moves left by rowHeight for each count above 1, up to three rows. For example,
            // with bonusAwarded2 200 and rowHeight 20, counts 0–1 give 200, 2 gives 180, 3 gives
            // 160, and anything above 3 gives 140.
            if (levelScores[score] <= 1) {
                edgeX = bonusAwarded2;
            } else if (levelScores[score] > 1 && levelScores[score] <= 3) {
                edgeX = bonusAwarded2 - (levelScores[score] - 1) * rowHeight;
            } else {
                edgeX = bonusAwarded2 - (3 * rowHeight);
            }
            frameTick    = 0;
            coinCount    = 0;
            entered  = 0;
            // A new array of four zeros, so values entered in an earlier round do not carry over.
            digitValues = new int[4];
            selectedRow   = 0;
            finishing   = false;
            // Both player sprites restart sequences 0 and 1 at offset (32,0) for the closing
            // phase.
            playerSprites[0].animation.setSequence(0, 1);
            playerSprites[0].animation.setOffset(32, 0);
            playerSprites[1].animation.setSequence(1, 1);
            playerSprites[1].animation.setOffset(32, 0);
            // Returns before any resource is released or any result bit is written; those happen
            // on the next call, once finishing is false.
            return;
        }
        // The clip is widened to the full background before the reference is dropped, because
        // setClip changes the Graphics object itself and a narrowed clip would otherwise remain on
        // it.
        if (frameGraphics != null) frameGraphics.setClip(0, 0, background.getWidth(), background.getHeight());
        // Animation channels 0 and 1 are stopped and reset, and every sprite is cleared, before
        // the per-type release below.
        Animation.stop(0);
        Animation.stop(1);
        Animation.reset(0);
        Animation.reset(1);
        Sprite.clearAll(true);
        // Once these references are null, the buffers, images and layers can be garbage-collected.
        frameGraphics = null;
        backBuffer    = null;
        background    = null;
        coinCount = 0;
        cooldown  = 20;
        pendingAnim   = null;
        buttonLayer  = null;
        fireKey  = null;
        helpLayer  = null;
        bannerB = null;
        bannerA  = null;
        hintLayer  = null;
        GameEngine.spriteSheets[116]    = null;
        GameEngine.spriteSheets[74]    = null;
        // Sheets 121 and 122 are reset and left loaded, while 116 and 74 above are released.
        GameEngine.spriteSheets[121]      .reset();
        GameEngine.spriteSheets[121]      .stopAll();
        GameEngine.spriteSheets[122]      .reset();
        // Release what the level type that just ended had loaded.
        switch (levelIndex2) {
            case 1:
                cannonSprite = null;
                GameEngine.spriteSheets[78]  = null;
                GameEngine.spriteSheets[79]  = null;
                break;
            case 2:
                // Each sprite loop is bounded by a per-type count field (dragIndex, actorCount,
                // bounceForce and others), which must not exceed sprites.length.
                for (int s = 0; s < dragIndex; s++) sprites[s] = null;
                GameEngine.spriteSheets[88] = null;
                break;
            case 3:
                for (int s = 0; s < actorCount; s++) sprites[s] = null;
                GameEngine.spriteSheets[84] = null;
                GameEngine.spriteSheets[91] = null;
                break;
            case 4:
                for (int t = 0; t < 3; t++) sprites[t] = null;
                idleTicks = 0;
                GameEngine.spriteSheets[83] = null;
                break;
            case 5:
                // Clears twice bounceForce slots; for example, bounceForce 4 clears sprites[0]
                // through sprites[7].
                for (int i = 0; i < (bounceForce << 1); i++) {
                    if (sprites[i] != null)
                        sprites[i] = null;
                }
                GameEngine.spriteSheets[81] = null;
                break;
            case 6:
                for (int w = 0; w < 5; w++) sprites[w] = null;
                GameEngine.spriteSheets[89] = null;
                break;
            case 8:
                // Key arrays are zeroed so no pressed or released state from this level reaches
                // the next one.
                for (int c = 0; c < InputListener.pressedKeys.length; c++) InputListener.pressedKeys[c] = 0;
                for (int c = 0; c < InputListener.releasedKeys.length; c++) InputListener.releasedKeys[c] = 0;
                GameEngine.spriteSheets[90] = null;
                break;
            case 9:
                // Level types 9, 17, 19 and 32 share animating2, active and complete (all but 32
                // also share failed), so each of these cases puts those flags back to their
                // starting values. Sheet 91 is released by cases 3, 9, 17, 19 and 32.
                cellSize = -1;
                droppedBar = -1;
                focusY = slotLeftX;
                animating2 = false;
                active = true;
                complete = false;
                failed = false;
                idleTicks = 0;
                moveTimer2 = 0;
                for (int c = 0; c < 5; c++) actors[c] = null;
                for (int i = 0; i < barSlots.length; i++) barSlots[i] = 0;
                for (int i = 0; i < barSlotsB.length; i++) barSlotsB[i] = 0;
                for (int i = 0; i < 3; i++) animFrames[i] = 0;
                GameEngine.spriteSheets[91] = null;
                break;
            case 10:
                for (int f = 0; f < expectedChain; f++) sprites[f] = null;
                GameEngine.spriteSheets[96] = null;
                break;
            case 11:
                flagSprite = null;
                bottomLayer    = null;
                GameEngine.spriteSheets[95] = null;
                break;
            case 12:
                for (int k2 = 0; k2 < 5; k2++) sprites[k2] = null;
                GameEngine.spriteSheets[99] = null;
                break;
            case 13:
                for (int s8 = 0; s8 < 12; s8++) sprites[s8] = null;
                GameEngine.spriteSheets[98] = null;
                break;
            case 14:
                for (int q = 0; q < boardSize; q++) sprites[q] = null;
                GameEngine.spriteSheets[95] = null;
                break;
            case 15:
                // Column heights go back to -1 and column counts to 0.
                for (int w = 0; w < columnHeights.length; w++) columnHeights[w] = -1;
                for (int w = 0; w < columnCounts.length; w++) columnCounts[w] = 0;
                gridHeight = -1;
                lockedRow = -1;
                // Sheet 95 is released by cases 11, 14, 15 and 24, and sheet 98 by cases 13, 16
                // and 29.
                GameEngine.spriteSheets[95]          = null;
                break;
            case 16:
                for (int i = 0; i < 3; i++) {
                    doorCols[i] = 0;
                    // Assumes doorRows has at least three rows and doorCols at least three
                    // entries.
                    for (int c = 0; c < doorRows[i].length; c++) doorRows[i][c] = 0;
                }
                leftBound = -1;
                activeRow = -1;
                activeCol = -1;
                doorIndex = -1;
                groupReady = false;
                failed2 = false;
                idleTicks = 0;
                GameEngine.spriteSheets[98] = null;
                break;
            case 17:
                heldPiece = -1;
                boardHover = -1;
                boardSelect = -1;
                dropY = 160;
                animating2 = false;
                active = true;
                complete = false;
                failed = false;
                idleTicks = 0;
                moveTimer2 = 0;
                for (int c = 0; c < 5; c++) actors[c] = null;
                for (int i = 0; i < leftSlots.length; i++) leftSlots[i] = 0;
                for (int i = 0; i < colBuffer.length; i++) colBuffer[i] = 0;
                for (int i = 0; i < 3; i++) animFrames[i] = 0;
                GameEngine.spriteSheets[91] = null;
                break;
            case 18:
                for (int i = 0; i < pieceTotal; i++) sprites[i] = null;
                GameEngine.spriteSheets[87] = null;
                idleTicks = 0;
                break;
            case 19:
                ballX = -1;
                ballSpeed = -1;
                ballDir = -1;
                // ballTarget is reset to the current ballY rather than to a constant.
                ballTarget = ballY;
                animating2 = false;
                active = true;
                complete = false;
                failed = false;
                idleTicks = 0;
                moveTimer2 = 0;
                for (int c = 0; c < InputListener.markedCells.length; c++) InputListener.markedCells[c] = 0;
                for (int c = 0; c < InputListener.cellCounts.length; c++) InputListener.cellCounts[c] = 0;
                GameEngine.spriteSheets[91] = null;
                break;
            case 21:
                // Cases 21, 25, 27 and 28 only zero their arrays and release no sheet.
                for (int t = 0; t < ballTrail.length; t++) ballTrail[t] = 0;
                break;
            case 22:
                for (int i = 0; i < columnSpriteCount; i++) sprites[i] = null;
                GameEngine.spriteSheets[100] = null;
                break;
            case 23:
                dirty2 = false;
                bufferH = 0;
                bufferW = -1;
                bufferMax     = -1;
                board2  = null;
                hookSprite   = null;
                beamSprite    = null;
                GameEngine.spriteSheets[106]       = null;
                break;
            case 24:
                gemSprite    = null;
                keyholeSprite = null;
                GameEngine.spriteSheets[95]   = null;
                break;
            case 25:
                for (int t = 0; t < board.length; t++) board[t] = 0;
                break;
            case 27:
                for (int s = 0; s < gridCells.length; s++) gridCells[s] = 0;
                break;
            case 28:
                for (int s2 = 0; s2 < cellStates.length; s2++) cellStates[s2] = 0;
                break;
            case 29:
                lockedCount = 0;
                for (int q = 0; q < brickRow.length; q++) brickRow[q] = 0;
                brickLeft = -1;
                nextBrick = -1;
                lastBrick = -1;
                lifeCount = -1;
                groupReady = false;
                failed2 = false;
                idleTicks = 0;
                GameEngine.spriteSheets[98] = null;
                break;
            case 31:
                GameEngine.spriteSheets[104] = null;
                break;
            case 32:
                bottomY = -1;
                grabbed2 = -1;
                lastCol = -1;
                nextRow = 160;
                animating2 = false;
                active = true;
                complete = false;
                for (int c = 0; c < occupiedA.length; c++) occupiedA[c] = 0;
                for (int c = 0; c < colMarks.length; c++) colMarks[c] = 0;
                GameEngine.spriteSheets[91] = null;
                break;
            case 33:
                // Sheet 90 is released by both case 8 and case 34.
                if (GameEngine.spriteSheets[107] != null) { GameEngine.spriteSheets[107]      = null; }
                break;
            case 34:
                if (GameEngine.spriteSheets[90] != null) { GameEngine.spriteSheets[90] = null; }
                answerChoice = null;
                break;
            default:
                break;
        }
        // Opens screen 4 with the default level list, but does not return; the result bookkeeping
        // below still runs.
        if (GameEngine.returnToMenu && !GameEngine.fastMode) {
            GameEngine.activeMenu    = GameEngine.defaultLevels;
            GameEngine.nextScreen  = 6;
            GameEngine.openScreen(4);
        }
        GameEngine.clearButtons();
        // Button 201 sits at the left edge and 202 at the right, since 370 + 62 = 432, the width
        // of the full-screen button used in updateMenu.
        GameEngine.addButton(0, 200, 62, 40, 201);
        GameEngine.addButton(370, 200, 62, 40, 202);
        // Replace the two low bits of the cell's flags with yDiff.
        cellFlags[score] = (cellFlags[score] & 0xFFFFFFFC);
        cellFlags[score] |= yDiff;
        levelFlags[levelIndex2] = (boardSolved) ? 1 : 0;
        if (dirty) { dirty = false; }
        if (finished2) {
            // Bit 2 is set only on the first finish of a slot, so pointsScore counts each slot at
            // most once.
            if ((cellFlags[score] & 0x4) == 0) {
                cellFlags[score] |= 0x4;
                pointsScore++;
            }
            // When the engine is not busy and keyMap[score][8] is 1, the finish adds 5 to bonus2
            // and sets blockInput and hasBonusC.
            if (!GameEngine.isBusy && InputListener.keyMap[score][8] == 1) {
                bonus2 += 5;
                GameEngine.blockInput = true;
                GameEngine.hasBonusC = true;
            }
            // Checked before isBusy and returnToMenu: it resets heroCount, sets gameOver, saves
            // and goes to state 107.
            if (GameEngine.hasBonusB) {
                if ((cellStates2[score] & 0x4) == 0) {
                    GameEngine.hasBonusC  = true;
                    GameEngine.musicOn = true;
                }
                GameEngine.heroCount    = 0;
                GameEngine.gameWon = false;
                GameEngine.gameOver    = true;
                GameEngine.writeSaveData(true);
                GameEngine.setScreenState(107);
            } else if (GameEngine.isBusy) {
                GameEngine.menuAnimTick  = 0;
                GameEngine.resultsMode  = false;
                GameEngine.needRedraw = true;
                GameEngine.activeMenu    = GameEngine.defaultLevels;
                GameEngine.nextScreen  = 12;
                GameEngine.openScreen(4);
            } else if (!GameEngine.returnToMenu) {
                GameEngine.readSaveData(false, false, true);
                if ((cellStates2[score] & 0x4) == 0) {
                    GameEngine.hasBonusC  = true;
                    GameEngine.musicOn = true;
                    GameEngine.clearButtons();
                    GameEngine.addButton(0, 0, 50, 40, 201);
                } else if (GameEngine.blockInput) {
                    GameEngine.clearButtons();
                    GameEngine.addButton(0, 0, 50, 40, 201);
                } else {
                    // A background sprite of kind 105 opens scene state 103 with three of its
                    // params and becomes GameScreen's active object.
                    if (background2 != null && background2.kind == 105) {
                        GameEngine.setScreenState(103);
                        GameScreen.enterScene(background2.params[7], background2.params[8], background2.params[16]);
                        GameScreen.activeObject = background2;
                    }
                    // Falls back to state 101 unless currentLevel is 103 at this point.
                    if (GameEngine.currentLevel != 103) {
                        GameEngine.setScreenState(101);
                    }
                }
                GameEngine.playMusicLooped(8, false);
                GameEngine.writeSaveData(true);
            }
        } else if (GameEngine.hasBonusB) {
            GameEngine.heroCount    = 0;
            GameEngine.gameWon = false;
            cellFlags[score] |= 0x8;
            GameEngine.gameOver   = true;
            GameEngine.writeSaveData(true);
            GameEngine.setScreenState(107);
        } else if (GameEngine.isBusy) {
            GameEngine.menuAnimTick  = 0;
            GameEngine.resultsMode  = false;
            GameEngine.needRedraw = true;
            GameEngine.activeMenu    = GameEngine.defaultLevels;
            GameEngine.nextScreen  = 12;
            GameEngine.openScreen(4);
        } else {
            GameEngine.setScreenState(101);
            cellFlags[score] |= 0x8;
            // A foreground sprite of kind 105 gets flag 0x100 when the level is left unfinished.
            if (foreground != null && foreground.kind == 105) {
                foreground.flags |= 0x100;
            }
        }
        // Reached by every teardown route, but not by the finishing branch, which returns early.
        GameEngine.cheatIndexC = 0;
    }

    /**
     * Returns the raw bit field written by resetLevel; see cellFlags for the meaning of its bits.
     */
    static int getCellFlags(int cellIndex) { return cellFlags[cellIndex]; }

    static int getCellState(int cellIndex) { return cellStates2[cellIndex]; }

    /**
     * Returns true when score equals any InputListener.keyCodes entry and the engine is not busy;
     * hasBonusB forces false before the search.
     */
    private static boolean isBonusCell(int score) {
        if (GameEngine.hasBonusB) {
            return false;
        }
        for (int i = 0; i < InputListener.keyCodes.length; i++) {
            if (score == InputListener.keyCodes[i] && !GameEngine.isBusy) {
                return true;
            }
        }
        return false;
    }

    // Draws a labelled counter (capped at 99) whose digits pulse in scale while moved is set.
    private static void drawCounter(int i, int labelId, int baseX, int baseY) {
        // The frame size of sheet 76, frame 30, is used to centre the label (anchor 3) and to
        // place the digits.
        int width = GameEngine.spriteSheets[76].frameWidth(30);
        int height = GameEngine.spriteSheets[76].frameHeight(30);
        GameEngine.spriteSheets[76].drawFrame(GameEngine.frameGraphics, 30, baseX, baseY, 0);
        GameEngine.drawSpriteAt(122, 0, GameEngine.getLocalizedString(labelId), baseX + (width >> 1), baseY + (height >> 1), 3);
        // Trace of the pulse from scale 100 with step 40: 140, 180, then 220 clamps to 200 and the
        // step becomes -40; 160, 120, then 80 clamps to 100, the step becomes +40 and the pulse
        // stops. A value above 99 instead stops the pulse and starts the string 202 warning.
        if (moved) {
            if (i > 99) {
                failed3 = true;
                enemyCount = 0;
                moved     = false;
            } else {
                if ((bottomBorder += animationTimer) < 100) {
                    bottomBorder = 100;
                    animationTimer   = 40;
                    moved = false;
                }
                if (bottomBorder > 200) {
                    bottomBorder = 200;
                    animationTimer  = -40;
                }
            }
        }
        int startX;
        // Level types 9, 17 and 19 draw the digits 13 px further right and 2 px lower than the
        // others.
        if (levelIndex2 != 19 && levelIndex2 != 17 && levelIndex2 != 9) {
            startX = baseX + (width >> 1) - 3;
        } else {
            startX = baseX + (width >> 1) + 10;
        }
        int i2 = baseY + (levelIndex2 != 19 && levelIndex2 != 17 && levelIndex2 != 9 ? 50 : 52);
        // The orientation of sheet 123 is saved and restored, so the orientation 2 used for the
        // digits does not affect later drawing.
        int savedOrient = GameEngine.spriteSheets[123].getOrientation();
        GameEngine.spriteSheets[123].setOrientation(2);
        // Clamped so at most two digits are drawn; digit d uses frame 2 + d, which assumes i is
        // not negative.
        if (i > 99) {
            i = 99;
        }
        if (i > 9 && i <= 99) {
            // The tens digit is drawn left of startX by 5 * scale / 100 + 3 and the units digit
            // right by 5 * scale / 100. At scale 200 and i = 42, frame 6 is drawn at startX - 13
            // and frame 4 at startX + 10.
            GameEngine.spriteSheets[123].drawFrameScaled(GameEngine.frameGraphics, 2 + (i / 10), startX - (5 * bottomBorder) / 100 - 3, i2, 0, bottomBorder);
            int pos = (5 * bottomBorder) / 100;
            startX += pos;
        }
        GameEngine.spriteSheets[123].drawFrameScaled(GameEngine.frameGraphics, 2 + (i % 10), startX, i2, 0, bottomBorder);
        GameEngine.spriteSheets[123].setOrientation(savedOrient);
        // The warning counts frames and clears after the 21st call once failed3 is set.
        if (failed3 && ++enemyCount > 20) {
            enemyCount  = 0;
            failed3 = false;
        }
        if (failed3) {
            GameEngine.drawSpriteAt(123, 0, GameEngine.getLocalizedString(202), 200, 150, 3);
        }
    }

    /**
     * Builds the digits from the right and inserts a separator before every fourth digit, so
     * 1234567 gives "1,234,567" and 0 gives "0". The sign is dropped, so -1234 also gives "1,234".
     */
    private static String formatWithCommas(int i) {
        String str = "";
        String sep = ",";
        int n = 0;
        int num = i;
        if (i <= 0) {
            num = -i;
        }
        do {
            if (n == 3) {
                str = sep + str;
                n = 0;
            }
            str = "" + ((num) % 10) + str;
            n++;
            num /= 10;
        } while (num > 0);
        return str;
    }

    private static void updateMenu() {
        // Buttons are rebuilt once per request: the flag is cleared at the end of this block, so
        // the next call skips it until someone sets it again.
        if (GameEngine.exitRequested) {
            GameEngine.clearButtons();
            if (blockInput != 1) {
                GameEngine.setPending(2, -3, false);
            }
            switch (blockInput) {
                // Mode 1 adds a full-screen 213 button plus 309 and 354 buttons, and creates the
                // two button animations from sheet 0 only if they are missing.
                case 1: {
                    ended  = false;
                    GameEngine.addButton(0, 0, 432, 240, 213);
                    GameEngine.addButton(130, 127, 60, 50, 309);
                    GameEngine.addButton(241, 127, 60, 50, 354);
                    if (GameEngine.clearedSprite == null) {
                        GameEngine.clearedSprite = new Animation(GameEngine.spriteSheets[0], 0, 0);
                    }
                    if (GameEngine.actionButton == null) {
                        GameEngine.actionButton = new Animation(GameEngine.spriteSheets[0], 0, 0);
                    }
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // Sheet 77 is loaded on first use between loadResource and releaseResource,
                    // then drawLayout lays out modes 2–4.
                    if (GameEngine.spriteSheets[77] == null) {
                        GameEngine.loadResource("/7");
                        GameEngine.spriteSheets[77] = GameEngine.createSprite(77, 1, true, false);
                        GameEngine.releaseResource();
                    }
                    animating = false;
                    drawLayout();
                    break;
                }
                default:
                    break;
            }
            // Every mode, including 0 after the action finishes, gets the 50x40 button 201 in the
            // top-left corner.
            GameEngine.addButton(0, 0, 50, 40, 201);
            GameEngine.exitRequested = false;
        }
        // Pressing 201 starts sequence 42 on the background sprite once; bannerShown stops it from
        // restarting and keeps it advancing each frame.
        if (GameEngine.fireHeld && GameEngine.currentEvent != null && GameEngine.currentEvent.code == 201 && !GameEngine.bannerShown) {
            GameEngine.bannerShown = true;
            GameEngine.backgroundSprite.setSequence(42, 1);
            GameEngine.backgroundSprite.setOffset(0, 0);
            GameEngine.resetKeyStates();
        }
        if (GameEngine.bannerShown) {
            GameEngine.backgroundSprite.advance(GameEngine.frameDelta);
        }
        // ended stops all further handling; only the mode-1 rebuild clears it.
        if (ended) {
            return;
        }
        // Modes 2–4 advance fireKey while cancelled, then hand off to updateMenu2 and skip the
        // 309/354 handling.
        if (blockInput == 2 || blockInput == 3 || blockInput == 4) {
            if (cancelled && fireKey != null) {
                fireKey.advance(GameEngine.frameDelta);
            }
            updateMenu2();
            return;
        }
        // 309 is accepted only while its dialog is closed and 354 only while the action is idle,
        // so each animation starts once per press.
        if (GameEngine.fireHeld && GameEngine.currentEvent != null
            && (GameEngine.currentEvent.code == 309 && !GameEngine.clearDialogOpen
                || GameEngine.currentEvent.code == 354 && !GameEngine.actionEnabled)) {
            if (GameEngine.currentEvent.code == 309) {
                GameEngine.clearDialogOpen = true;
                GameEngine.clearedSprite.setSequence(40, 1);
                GameEngine.clearedSprite.setOffset(136, 127);
            } else if (GameEngine.currentEvent.code == 354) {
                GameEngine.actionEnabled = true;
                GameEngine.actionButton.setSequence(41, 1);
                GameEngine.actionButton.setOffset(251, 127);
            }
            GameEngine.resetKeyStates();
        }
        if (GameEngine.clearDialogOpen) {
            GameEngine.clearedSprite.advance(GameEngine.frameDelta);
        }
        if (GameEngine.actionEnabled) {
            GameEngine.actionButton.advance(GameEngine.frameDelta);
        }
        // When the 354 animation ends, the mode returns to 0 and exitRequested is set, so the next
        // call rebuilds the buttons for mode 0: the pending state (2,-3) and button 201.
        if (GameEngine.actionEnabled && GameEngine.actionButton != null && GameEngine.actionButton.isFinished()) {
            blockInput   = 0;
            keyCount = 0;
            GameEngine.actionEnabled  = false;
            GameEngine.actionButton  = null;
            GameEngine.currentEvent    = null;
            GameEngine.exitRequested  = true;
            firstFrame   = true;
        }
        // When the 309 animation ends, resetLevel runs with dirty set. dirty stays true only if
        // resetLevel took the finishing branch, because the teardown path clears it; then music
        // stops and the buttons are rebuilt on the next call.
        if (GameEngine.clearDialogOpen && GameEngine.clearedSprite != null && GameEngine.clearedSprite.isFinished()) {
            dirty   = true;
            GameEngine.clearDialogOpen = false;
            GameEngine.clearedSprite = null;
            resetLevel();
            GameEngine.currentEvent    = null;
            GameEngine.exitRequested  = true;
            GameEngine.stopMusic();
            firstFrame   = true;
        }
    }

}
