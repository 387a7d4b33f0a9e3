/*
 * Holds the per-mode scene state as static fields and tears it down when a stage ends. resetStage
 * is the hub: if levelWon is set it only primes the result display, otherwise it releases the
 * shared graphics and the sprites of the mode named by shapeType, records the level's result in
 * entityFlags and modeResults, and then picks the next screen from the Game flags.
 * updateClearDialog runs each frame while the exit dialog is up. It rebuilds hit areas whenever
 * exitRequested is raised, animates pressed buttons, and calls resetStage once the confirm
 * animation ends. drawScorePanel draws a score whose digits pulse in scale.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stage result screen and the clean-up of the per-mode scene state.
 *
 * @see GameListener
 */
final class Scenes implements GameListener
{
    public static int sceneState;
    private static int resultPhase;
    /**
     * Mode of the current stage; it indexes modeResults and selects the branch of resetStage's
     * clean-up switch.
     */
    private static int shapeType;
    /**
     * Shared index into passRates, entityFlags, entityStates and GameListener.levelData, so it
     * must stay below the length of each.
     */
    public static int levelIndex;
    private static boolean stageCleared;
    private static boolean pendingLevelReset;
    /**
     * While true, the next resetStage call only sets up the result display and clears this flag,
     * so the call after that does the full teardown.
     */
    private static boolean levelWon;
    private static int elapsedFrames;
    private static int frameCounter;
    public static Actor targetActor;
    private static Actor linkedActor;
    public static int bonusPoints;
    /**
     * OR'd into entityFlags for the current level after its two low bits are cleared.
     */
    private static int levelFlagBits;
    private static Actor[] spriteList2;
    private static Actor[] clearActors;
    private static Actor[] handSprites;
    private static Sprite arrowLayerA;
    private static Sprite helpLayer;
    private static Sprite iconA;
    private static Sprite bonusLayer;
    private static Sprite arrowLayerB;
    private static boolean dialogHidden;
    /**
     * One entry per mode value 0 to 34, holding 1 if that mode's last run succeeded and 0
     * otherwise.
     */
    public static int[] modeResults = new int[35];
    private static boolean modeSucceeded;
    private static boolean dirtyFlag = false;
    private static int flashTicks;
    private static Image background;
    private static Graphics graphBack;
    private static Graphics graphFront;
    public static int clearedCount;
    private static int clearTicks = 0;
    private static int scoreThresholdA;
    private static int scoreThresholdB;
    private static int passRateScore;
    /**
     * Indexed by levelIndex; the entry for the won level decides how much scoreThresholdB is taken
     * off scoreThresholdA.
     */
    public static int[] passRates = new int[100];
    private static int clearAnimTime = 125;
    private static int clearAnimTime2 = 130;
    private static int animSpeed = 40;
    private static boolean laserActive = false;
    private static int flyStart;
    private static int[] flyTargets;
    private static int flySoundDelay;
    private static Sprite promptLayer;
    private static Sprite flySprites;
    private static boolean bonusPending = false;
    private static boolean hasCursor = false;
    /**
     * Per-level bits: the two lowest come from levelFlagBits, 4 marks a level cleared at least
     * once and 8 marks one left without clearing.
     */
    public static int[] entityFlags = new int[GameListener.levelData.length];
    public static int[] entityStates = new int[GameListener.levelData.length];
    public static int menuPhase;
    private static int keyDirection;
    private static int idleFrames = 0;
    private static Sprite handLayer;
    private static int cardCount;
    private static int itemCount;
    private static int colCount;
    /**
     * Current digit scale in drawScorePanel, held between 100 and 200 while it pulses; frameDelay
     * is the step added each frame.
     */
    private static int moveDelay;
    private static int frameDelay;
    private static boolean moveMade;
    private static int symbolCount;
    private static int[] scores = {0, 0, 0, 0, 0};
    private static int[] bestScores = {0, 0, 0, 0, 0};
    private static int selectedTileIndex;
    private static int barXPos;
    private static int[] tileXList;
    private static int[] tileYList;
    private static int selectedIndex;
    private static int[] rightPieceXList;
    private static int[] rightPieceYList;
    private static int selectedX;
    private static int selectedY;
    private static boolean canReset;
    private static boolean autoSolving;
    private static boolean pieceHeld;
    private static boolean isPlacingRightPiece;
    private static int[] pieceSlots;
    private static int placedCount;
    private static int movePoints;
    private static int tileCount;
    private static int blockCount;
    private static int fullGridCount;
    private static Sprite onPlateSprite;
    private static Sprite selectedPlateSprite;
    private static Sprite indicatorLayer2;
    private static Sprite selectorLayer;
    private static int dragTileIndex;
    private static int[] upperSlots;
    private static int[] lowerSlots;
    private static int hasPiece;
    private static int upPieceIndex;
    private static int upPieceY;
    private static int selectedColumn;
    private static int[][] cardCountGrid;
    private static int[] cardCounts;
    private static int selectedDeck;
    private static int selectedRow;
    private static int selectedCard;
    private static boolean cardPicked;
    private static boolean inputLocked;
    private static int slideIndex;
    private static int[] slideUpper;
    private static int[] slideLower;
    private static int slideX;
    private static int slideTarget;
    private static int slideY;
    private static int swapX;
    private static int swapTarget;
    private static int swapY;
    private static int swapIndex;
    private static int[] bestScores3;
    private static int[] scores2;
    private static int pickColumn;
    private static int[] cardCountGrid2;
    private static int pickCount;
    private static int pickDeck;
    private static int pickRow;
    private static int pickCard;
    private static int[] eightLevelMap;
    private static int[] nintenMap2;
    private static int LaserStartX;
    private static int lineCount;
    private static int LaserStartY;
    private static int[][] laserMap;
    private static Sprite nSystem;
    private static Sprite nSystem2;
    private static int[] nintenMap;
    private static int[] bestScores2;
    private static int[] bonusCells;

    /**
     * When the level has just been won, prepares the result display and returns.
     * Otherwise releases the current mode's resources, records the result of the
     * level and moves on to the next screen.
     */
    public static void resetStage()
    {
        // Runs before both branches, so the result setup and the teardown both start with the
        // pending action set to -1, -1.
        Game.setPendingAction(-1, -1, false);
        
        // The clear animation times go back to 125 and 130 on every call, won or not.
        clearAnimTime = 125;
        clearAnimTime2 = 130;
        if (levelWon)
        {
            resultPhase = 3;
            // Worked values with scoreThresholdA 100 and B 10: a pass rate of 0 or 1 gives 100, 2
            // gives 90, 3 gives 80, and anything above 3 stays at 70.
            if (passRates[levelIndex] <= 1)
            {
                passRateScore = scoreThresholdA;
            }
            else if (passRates[levelIndex] > 1 && passRates[levelIndex] <= 3)
            {
                passRateScore = scoreThresholdA - (passRates[levelIndex] - 1) * scoreThresholdB;
            }
            else
            {
                passRateScore = scoreThresholdA - 3 * scoreThresholdB;
            }
            clearTicks = 0;
            idleFrames = 0;
            flyStart = 0;
            // A new four-entry array on every win, so no fly targets carry over from the previous
            // result.
            flyTargets = new int[4];
            flySoundDelay = 0;
            levelWon = false;
            // Needs clearActors to hold at least two actors; both are put back to their first
            // frame at the origin.
            clearActors[0].sprite.setAnimation(0, 1);
            clearActors[0].sprite.posX = 0;
            clearActors[0].sprite.posY = 0;
            clearActors[1].sprite.setAnimation(1, 1);
            clearActors[1].sprite.posX = 0;
            clearActors[1].sprite.posY = 0;
            // Returns before anything is released or recorded; the level's flags are written only
            // by a later call once levelWon is false.
            return;
        }
           
            // The clip is reset to the full background while background is still set, since
            // background is dropped a few lines below.
            if (graphBack != null)
            {
                graphBack.setClip(0, 0, background.getWidth(), background.getHeight());
            }

            // Slots 0 and 1 are released first and then set to null.
            Sprite.releaseSlot(0);
            Sprite.releaseSlot(1);

            Sprite.setSlot(null, 0, 0, 0);
            Sprite.setSlot(null, 0, 0, 1);
            
            // Called with true before the static references below are dropped.
            Actor.clearActors(true);
            
            graphBack = null;
            graphFront = null;

            background = null;
            idleFrames = 0;
            animSpeed = 40;
            
            arrowLayerA = null;
            bonusLayer = null;
            promptLayer = null;
            flySprites = null;
            iconA = null;
            helpLayer = null;
            arrowLayerB = null;

            Game.sprites[116] = null;
            Game.sprites[74] = null;

            // Sprite 121 is hidden and then shown again, while 122 ends hidden.
            Game.sprites[121].hide();
            Game.sprites[121].show();
            Game.sprites[122].hide();
      
            // free what the finished mode loaded
            switch (shapeType) 
            {
            case 1: 
                handLayer = null; 
                Game.sprites[78] = null; 
                Game.sprites[79] = null;
                break;
            case 2:
                for (int i = 0; i < cardCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[88] = null;
                break;
            case 3:
                for (int i = 0; i < itemCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[84] = null;
                Game.sprites[91] = null;
                break;
            case 4:
                for (int i = 0; i < 3; i++) {
                    spriteList2[i] = null;
                }
                movePoints = 0;
                Game.sprites[83] = null;
                break;
            case 5:
                for (int i = 0; i < (colCount << 1); i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[81] = null;
                break;
            case 6:
                for (int i = 0; i < 5; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[89] = null;
                break;
            case 8:
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = 0;
                }
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }
                Game.sprites[90] = null;
                break;
            case 9:
                // Mode 9's piece state goes back to its starting values, with selectedY 240 and no
                // piece selected or held.
                selectedIndex = -1;
                selectedX = -1;
                selectedY = 240;
                canReset = false;
                isPlacingRightPiece = true;
                autoSolving = false;
                pieceHeld = false;
                movePoints = 0;
                placedCount = 0;
                for (int i = 0; i < 5; i++) {
                    handSprites[i] = null;
                }
                for (int i = 0; i < rightPieceXList.length; i++) {
                    rightPieceXList[i] = 0;
                }
                for (int i = 0; i < rightPieceYList.length; i++) {
                    rightPieceYList[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    pieceSlots[i] = 0;
                }
                Game.sprites[91] = null;
                break;
            case 10:
                for (int i = 0; i < blockCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[98] = null;
                break;
            case 11:
                indicatorLayer2 = null;
                selectorLayer = null;
                Game.sprites[95] = null;
                break;
            case 12:
                for (int i = 0; i < 5; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[99] = null;
                break;
            case 13:
                for (int i = 0; i < 12; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[98] = null;
                break;
            case 14:
                for (int i = 0; i < fullGridCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[95] = null;
                break;
            case 15:
                for (int i = 0; i < tileXList.length; i++) {
                    tileXList[i] = -1;
                }
                for (int i = 0; i < tileYList.length; i++) {
                    tileYList[i] = 0;
                }
                selectedTileIndex = -1;
                barXPos = -1;
                Game.sprites[95] = null;
                break;
            case 16:
                // Assumes cardCounts and cardCountGrid each have at least three rows.
                for (int i = 0; i < 3; i++) {
                    cardCounts[i] = 0;
                    for (int j = 0; j < cardCountGrid[i].length; j++) {
                        cardCountGrid[i][j] = 0;
                    }
                }
                selectedColumn = -1;
                selectedRow = -1;
                selectedCard = -1;
                selectedDeck = -1;
                cardPicked = false;
                inputLocked = false;
                movePoints = 0;
                Game.sprites[98] = null;
                break;
            case 17:
                // Mode 17 starts again with no dragged or raised piece and upPieceY 160.
                dragTileIndex = -1;
                hasPiece = -1;
                upPieceIndex = -1;
                upPieceY = 160;
                canReset = false;
                isPlacingRightPiece = true;
                autoSolving = false;
                pieceHeld = false;
                movePoints = 0;
                placedCount = 0;
                for (int i = 0; i < 5; i++) {
                    handSprites[i] = null;
                }
                for (int i = 0; i < upperSlots.length; i++) {
                    upperSlots[i] = 0;
                }
                for (int i = 0; i < lowerSlots.length; i++) {
                    lowerSlots[i] = 0;
                }
                for (int i = 0; i < 3; i++) {
                    pieceSlots[i] = 0;
                }
                Game.sprites[91] = null;
                break;
            case 18:
                for (int i = 0; i < tileCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[87] = null;
                movePoints = 0;
                break;
            case 19:
                // Mode 19 slide state returns to its starting values, with slideY 240.
                slideIndex = -1;
                slideX = -1;
                slideTarget = -1;
                slideY = 240;
                canReset = false;
                isPlacingRightPiece = true;
                autoSolving = false;
                pieceHeld = false;
                movePoints = 0;
                placedCount = 0;
                for (int i = 0; i < slideUpper.length; i++) {
                    slideUpper[i] = 0;
                }
                for (int i = 0; i < slideLower.length; i++) {
                    slideLower[i] = 0;
                }
                Game.sprites[91] = null;
                break;
            case 21:
                for (int i = 0; i < eightLevelMap.length; i++) {
                    eightLevelMap[i] = 0;
                }
                break;
            case 22:
                for (int i = 0; i < symbolCount; i++) {
                    spriteList2[i] = null;
                }
                Game.sprites[100] = null;
                break;
            case 23:
                // The laser map and both nSystem sprites are dropped, so mode 23 has to rebuild
                // them the next time it starts.
                laserActive = false;
                lineCount = 0;
                LaserStartX = -1;
                LaserStartY = -1;
                laserMap = null;
                nSystem = null;
                nSystem2 = null;
                Game.sprites[106] = null;
                break;
            case 24:
                onPlateSprite = null;
                selectedPlateSprite = null;
                Game.sprites[95] = null;
                break;
            case 25:
                for (int i = 0; i < nintenMap2.length; i++) {
                    nintenMap2[i] = 0;
                }
                break;
            case 27:
                for (int i = 0; i < nintenMap.length; i++) {
                    nintenMap[i] = 0;
                }
                break;
            case 28:
                for (int i = 0; i < bestScores2.length; i++) {
                    bestScores2[i] = 0;
                }
                break;
            case 29:
                pickCount = 0;
                for (int i = 0; i < cardCountGrid2.length; i++) {
                    cardCountGrid2[i] = 0;
                }
                pickColumn = -1;
                pickRow = -1;
                pickCard = -1;
                pickDeck = -1;
                cardPicked = false;
                inputLocked = false;
                movePoints = 0;
                Game.sprites[98] = null;
                break;
            case 31:
                Game.sprites[104] = null;
                break;
            case 32:
                // Mode 32 swap state returns to its start, with swapY 160.
                swapIndex = -1;
                swapX = -1;
                swapTarget = -1;
                swapY = 160;
                canReset = false;
                isPlacingRightPiece = true;
                autoSolving = false;
                for (int i = 0; i < bestScores3.length; i++) {
                    bestScores3[i] = 0;
                }
                for (int i = 0; i < scores2.length; i++) {
                    scores2[i] = 0;
                }
                Game.sprites[91] = null;
                break;
            case 33:
                if (Game.sprites[107] != null) {
                    Game.sprites[107] = null;
                }
                break;
            case 34:
                if (Game.sprites[90] != null) {
                    Game.sprites[90] = null;
                }
                bonusCells = null;
                break;
            default:
                break;
        }

        // Queues state 4 with next state 6 but doesn't return, so the result bookkeeping below
        // still runs.
        if (Game.hasPlayed && !Game.hardMode2) {
            Game.activeBuffer = Game.colorTable;
            Game.nextState = 6;
            Game.queueState(4);
        }

            // Hit areas 0xc9 and 0xca, each 130 by 80, go at x 0 and x 670 along y 400; some
            // branches below replace them again.
            Game.clearHitAreas();
            Game.addHitArea(0, 400, 130, 80, 0xc9);
            Game.addHitArea(670, 400, 130, 80, 0xca);

            // keep all but the two lowest bits, then add this level's flags
            entityFlags[levelIndex] -= entityFlags[levelIndex] & 3;
            // For example, flags 14 with levelFlagBits 1 become 14 - 2 = 12 and then 13. Any bits
            // of levelFlagBits above the two lowest are OR'd in as well.
            entityFlags[levelIndex] |= levelFlagBits;
            modeResults[shapeType] = modeSucceeded ? 1 : 0;
            // Set by updateClearDialog just before it calls resetStage on confirm, and cleared
            // here on the teardown path.
            if (pendingLevelReset) {
                pendingLevelReset = false;
            }
            if (stageCleared) {
                // Bit 4 is set only once, so clearedCount grows on a level's first clear and not
                // on later ones.
                if ((entityFlags[levelIndex] & 4) == 0) {
                    entityFlags[levelIndex] |= 4;
                    clearedCount++;
                }
                // Outside battles, a level whose levelData column 8 is 1 gives 5 bonus points. The
                // bonusAwarded flag then keeps the game on the current screen below.
                if (!Game.battleStarted && GameListener.levelData[levelIndex][8] == 1) {
                    bonusPoints += 5;
                    Game.bonusAwarded = true;
                }
                // A cleared stage goes one of three ways: paused2 saves and opens screen 107, a
                // battle is closed and state 4 is queued with next state 12, and otherwise, when
                // hasPlayed is false, the normal result flow runs.
                if (Game.paused2) {
                    // Tests entityStates, not entityFlags, whose bit 4 was just set above.
                    if ((entityStates[levelIndex] & 4) == 0) {
                        Game.firstClear = true;
                        Game.newRecord = true;
                    }
                    Game.menuCursor = 0;
                    Game.dialogOpen = false;
                    Game.returnToMap = true;
                    Game.saveState(true);
                    Game.setScreen(107);
                } else if (Game.battleStarted) {
                    Game.battleTimer = 0;
                    Game.battleRunning = false;
                    Game.battleFinished = true;
                    Game.activeBuffer = Game.colorTable;
                    Game.nextState = 12;
                    Game.queueState(4);
                } else if (!Game.hasPlayed) {
                    Game.stopSounds(false, false, true);
                    // A first clear or an awarded bonus leaves only the 0xc9 hit area at the top
                    // left and keeps the current screen. Only a repeat clear without a bonus moves
                    // to screen 101 or to a cutscene.
                    if ((entityStates[levelIndex] & 4) == 0) {
                        Game.firstClear = true;
                        Game.newRecord = true;
                        Game.clearHitAreas();
                        Game.addHitArea(0, 3, 100, 80, 0xc9);
                    } else if (Game.bonusAwarded) {
                        Game.clearHitAreas();
                        Game.addHitArea(0, 3, 100, 80, 0xc9);
                    } else {
                        // An actor of type 105 starts a cutscene on screen 103 from its params 7,
                        // 8 and 16 and is handed to Cutscene.
                        if (targetActor != null && targetActor.type == 105) {
                            Game.setScreen(103);
                            Cutscene.start(targetActor.params[7], targetActor.params[8], targetActor.params[16]);
                            Cutscene.actor = targetActor;
                        }
                        // Falls back to screen 101 whenever screenId is not 103 after the cutscene
                        // check.
                        if (Game.screenId != 103) {
                            Game.setScreen(101);
                        }
                    }
                    // Sound 8 and the save run on all three sub-paths of the normal result flow.
                    Game.playSound(8, false);
                    Game.saveState(true);
                }
            } else if (Game.paused2) {
                Game.menuCursor = 0;
                Game.dialogOpen = false;
                entityFlags[levelIndex] |= 8;
                Game.returnToMap = true;
                Game.saveState(true);
                Game.setScreen(107);
            } else if (Game.battleStarted) {
                Game.battleTimer = 0;
                Game.battleRunning = false;
                Game.battleFinished = true;
                Game.activeBuffer = Game.colorTable;
                Game.nextState = 12;
                Game.queueState(4);
            } else {
                Game.setScreen(101);
                entityFlags[levelIndex] |= 8;
                // A linked actor of type 105 gets flag 0x100 when the stage is left uncleared.
                if (linkedActor != null && linkedActor.type == 105) {
                    linkedActor.flags |= 0x100;
                }
            }
            // Reset on every teardown path, whichever screen comes next.
            Game.idleTime = 0;
    }

    /**
     * The index must lie in 0 to levelData.length - 1, or the array access throws.
     */
    static int getEntityFlags(int index) {
        return entityFlags[index];
    }

    static int getEntityStates(int index) {
        return entityStates[index];
    }

    /**
     * True only when paused2 and battleStarted are both false and the key is one of
     * GameListener.actionKeys.
     */
    private static boolean isActionKey(int key) {
        if (Game.paused2) return false;
        for (int i = 0; i < GameListener.actionKeys.length; i++) {
            if (key == GameListener.actionKeys[i] && !Game.battleStarted) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws frame 30 of sprite 76 at x, y, centres the text for textId on it, then draws score
     * with sprite 123, one frame per digit, 100 px below the panel's top.
     */
    private static void drawScorePanel(int score, int textId, int x, int y) {

        int width = Game.sprites[76].getFrameWidth(30);
        int height = Game.sprites[76].getFrameHeight(30);
        Game.sprites[76].draw(Game.screenGraphics, 30, x, y, 0, 0, 0);
        // The text sits 3 px left of and 2 px below the panel's centre.
        Game.drawWidgetText(122, 0, Game.lookupString(textId), x + (width >> 1) - 3, y + (height >> 1) + 2, 3);

        // pulse the digit scale between 100 and 200
        if (moveMade == true) {
            // A score above 99 doesn't pulse; it starts the 20-frame message drawn at the end
            // instead.
            if (score > 99) {
                dirtyFlag = true;
                flashTicks = 0;
                moveMade = false;
            } else {
                // With moveDelay 100 and frameDelay 40, frames give 140, 180, then 220 clamped to
                // 200 with the step reversed, then 160, 120, and 80 clamped to 100, where the
                // pulse stops.
                moveDelay += frameDelay;
                if (moveDelay < 100) {
                    moveDelay = 100;
                    frameDelay = 40;
                    moveMade = false;
                }
                if (moveDelay > 200) {
                    moveDelay = 200;
                    frameDelay = -40;
                }
            }
        }
        int moveX = 0;
        
        // Modes 9, 17 and 19 start the digits 20 px right of the panel's centre. Other modes
        // centre them using the width of frame 5 of sprite 123.
        if(shapeType == 19 || shapeType == 17 || shapeType == 9) {
            moveX = 20;
            moveX = x + (width >> 1) + moveX;
        } else {
            moveX = x + (width >> 1) - (Game.sprites[123].getFrameWidth(5) / 2);
        }
        
        int moveY = y + 100;
        
        int tmpX = 0;
        int tmpZ = 0;
        // The sprite's blend is saved and set to 2 only while the digits are drawn, then restored
        // so other users of sprite 123 are not affected.
        int blend = Game.sprites[123].getBlend();
        Game.sprites[123].setBlend(2);
        // Clamping keeps the score to two digits; frames 2 to 11 of sprite 123 stand for digits 0
        // to 9.
        if (score > 99) {
            score = 99;
        }
        // With score 47 and moveDelay 150, tmpZ is 15, so tens frame 6 is drawn at moveX - 18 and
        // units frame 9 at moveX + 15. A score below 10 draws only its units digit, at moveX.
        if (score > 9 && score <= 99) {
            tmpZ = 10 * moveDelay / 100;
            Game.sprites[123].draw(Game.screenGraphics, 2 + score / 10, moveX - tmpZ-3, moveY, 0, moveDelay);
            tmpX += tmpZ;
        }
        Game.sprites[123].draw(Game.screenGraphics, 2 + score % 10, moveX + tmpX, moveY, 0, moveDelay);
        Game.sprites[123].setBlend(blend);

        // flashTicks runs from 1 to 20 while the message shows and clears the flag on the 21st
        // call, so string 0xca is drawn for 20 calls.
        if (dirtyFlag == true) {
            flashTicks++;
            if (flashTicks > 20) {
                flashTicks = 0;
                dirtyFlag = false;
            }
        }
        if (dirtyFlag == true) {
            Game.drawWidgetText(123, 0, Game.lookupString(0xca), 400, 300, 3);
        }

    }

    /** Formats the absolute value of {@code n} with a comma every three digits. */
    private static String formatWithCommas(int n) {
        // Digits are added from the right, and a comma goes in only before a fourth digit, so
        // 1234567 gives "1,234,567" and 123 gets no comma.
        String res = ",";

        String result = "";
        int count = 0;

        if (n <= 0) {
            n = 0 - n;
        }

        int modulo;
        // A do-while, so 0 still yields "0".
        do {
            if (count == 3) {
                result = res + result;
                count = 0;
            }
            modulo = n % 10;
            result = "" + modulo + result;
            count++;
            n /= 10;
        } while (n > 0);

        return result;
    }

    /**
     * Drives the exit dialog each frame. A raised exitRequested rebuilds the hit areas for
     * menuPhase once and is then cleared, and the press, animation and finish of the back, confirm
     * and cancel buttons are handled afterwards.
     */
    private static void updateClearDialog() {
        if (Game.exitRequested) {
            Game.clearHitAreas();
            // Every phase except 1 sets the pending action to 2, -3 as the dialog is rebuilt.
            if (menuPhase != 1) {
                Game.setPendingAction(2, -3, false);
            }

            switch (menuPhase)
            {
                case 1:
                {
                    dialogHidden = false;
                    // Phase 1 covers the whole 800 by 480 area with 0xd5 and adds confirm (0x135)
                    // and cancel (0x162) buttons. Their sprites are built from sprites[0] only
                    // when missing.
                    Game.addHitArea(0, 0, 800, 480, 0xd5);
                    Game.addHitArea(230, 250, 85, 80, 0x135);
                    Game.addHitArea(470, 250, 85, 80, 0x162);

                    if (Game.confirmButton == null) {
                        Game.confirmButton = new Sprite(Game.sprites[0], 0, 0);
                    }
                    if (Game.cancelButton == null) {
                        Game.cancelButton = new Sprite(Game.sprites[0], 0, 0);
                    }
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // Phases 2 to 4 load sprite 77 from resource "/7" if it isn't loaded yet and
                    // release the resource before drawing the buttons.
                    Game.loadResource("/7");
                    if (Game.sprites[77] == null) {
                        Game.sprites[77] = Game.createSprite(77, 1, true, false);
                    }
                    Game.releaseResource();
                    hasCursor = false;
                    drawButtons();
                    break;
                }
                default:
                    break;
            }
            // Every phase gets the 0xc9 hit area at the top left, added after the phase's own
            // areas.
            Game.addHitArea(0, 3, 100, 80, 0xc9);
            Game.exitRequested = false;
        }
        
        // buttonShown keeps a second press from restarting the back button's animation; resetInput
        // consumes the press.
        if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.eventId == 0xc9 && !Game.buttonShown) {
            Game.buttonShown = true;
            Game.backButton2.setAnimation(42, 1);
            Game.backButton2.posX = 0x26;
            Game.backButton2.posY = 0x21;
            Game.resetInput();
        }
        if (Game.buttonShown) {
            Game.backButton2.advance(Game.frameDelta);
        }
        if (!dialogHidden) {
            // Phases 2 to 4 hand over to updateMenu2 and return, so the confirm and cancel
            // handling below serves the other phases only.
            if (menuPhase == 2 || menuPhase == 3 || menuPhase == 4) {
                if (bonusPending && promptLayer != null) {
                    promptLayer.advance(Game.frameDelta);
                }
                updateMenu2();
                return;
            }
            // Each button starts its pressed animation once; the shown flags block repeats until
            // the animation finishes.
            if (Game.firePressed && Game.currentEvent != null && ((Game.currentEvent.eventId == 0x135 && !Game.confirmShown) || (Game.currentEvent.eventId == 0x162 && !Game.cancelShown))) {
                if (Game.currentEvent.eventId == 0x135) {
                    Game.confirmShown = true;
                    Game.confirmButton.setAnimation(40, 1);
                    Game.confirmButton.posX = 230;
                    Game.confirmButton.posY = 250;
                } else if (Game.currentEvent.eventId == 0x162) {
                    Game.cancelShown = true;
                    Game.cancelButton.setAnimation(41, 1);
                    Game.cancelButton.posX = 470;
                    Game.cancelButton.posY = 250;
                }
                Game.resetInput();
            }
            if (Game.confirmShown) {
                Game.confirmButton.advance(Game.frameDelta);
            }
            if (Game.cancelShown) {
                Game.cancelButton.advance(Game.frameDelta);
            }
            // A finished cancel sets menuPhase to 0 and raises exitRequested, so the next frame
            // rebuilds the hit areas for phase 0.
            if (Game.cancelShown && Game.cancelButton != null && Game.cancelButton.isFinished()) {
                menuPhase = 0;
                keyDirection = 0;
                Game.cancelShown = false;
                Game.cancelButton = null;
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
            if (Game.confirmShown && Game.confirmButton != null && Game.confirmButton.isFinished()) {
                // Set before resetStage, which clears it on its teardown path. If levelWon is
                // still set, resetStage returns early and the flag stays true.
                pendingLevelReset = true;
                Game.confirmShown = false;
                Game.confirmButton = null;
                resetStage();
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
        }
    }
}
