/*
 * Runs one puzzle level as a static state machine: enterLevel prepares the level, updateLevel
 * advances the current state once per frame, and renderLevel draws it, both reading the same
 * static fields. A level goes from the count screen (state 3) to step-by-step loading (2), the
 * scrolling description (4), the puzzle (6) and the result screen (8). endLevel (state 9) then
 * either loops back to state 3 for a retry or releases resources and records the outcome in
 * levelState. States change by writing pendingState or nextState, which updateLevel turns into a
 * transition at the end of the frame. Three puzzle kinds are handled: numeric or hh:mm code entry
 * (type 1), picking one of several slots (type 3) and pouring between three containers of fixed
 * capacity (type 4).
 */
import java.util.Random;

final class PuzzleLevel implements LevelData {
   /**
    * Current step: 1 right after entry, 3 count screen, 2 loading, 4 description, 6 puzzle, 8
    * result, 9 teardown; updateLevel and renderLevel both branch on it.
    */
   public static int state;
   /**
    * Requested next state; a non-zero value makes updateLevel start a transition, and state takes
    * this value only when the transition ends, after which it is reset to 0.
    */
   private static int pendingState;
   /**
    * Requested state that is applied at once at the end of the same updateLevel call; the
    * transition that follows only runs out slideOffset and then clears this back to 0.
    */
   private static int nextState;
   private static int puzzleType;
   public static int levelIndex;
   private static int answer;
   public static int score;
   /**
    * Outcome of the answer check; enterLevel clears it and only the result state sets it, so a
    * level torn down from the leave dialog reaches endLevel with it false and is recorded as
    * failed.
    */
   private static boolean solved;
   private static boolean checkAnswer;
   private static boolean dialogDone;
   /**
    * Read by endLevel: true sends the level back to state 3 for another attempt with the loaded
    * resources kept, false tears the level down.
    */
   private static boolean retryPending;
   /**
    * Counts loading frames in state 2; selected values trigger one loading step each, and the bar
    * in renderLevel fills as it approaches stepLimit.
    */
   private static int stepCounter;
   private static int stepLimit;
   public static Actor levelSprite;
   private static Actor levelInfo;
   public static int transitionTimer;
   /**
    * Bit 4 of this level's levelState captured on entry, or 0 when entered from a stage; endLevel
    * ORs it back after clearing the low two bits.
    */
   private static int levelFlags;
   private static Actor[] slotSprites;
   private static Actor[] leftPanels;
   private static Actor[] rightPanels;
   private static Sprite cursorSprite;
   private static Sprite hintSprite;
   private static Sprite answerSprite;
   private static Sprite timerSprite;
   private static boolean waitingInput;
   private static boolean transitioning;
   /**
    * When set, the result state counts the level as solved without comparing the answer, then
    * clears it.
    */
   private static boolean forceWin;
   public static boolean soundOn = false;
   public static boolean timeUp;
   /**
    * Progress of the current transition: set to 0 for a pendingState request and to -16777216 for
    * a nextState request, then stepped by updateLevel.
    */
   private static int slideOffset;
   /**
    * Per puzzle type, 1 once a description of that type has been confirmed with key 19; enterLevel
    * copies it into firstVisit and endLevel writes firstVisit back.
    */
   public static int[] levelStatus = new int[5];
   private static boolean firstVisit;
   private static boolean canRetry;
   private static boolean introAnimation;
   private static boolean showHud;
   /**
    * False asks renderLevel for a full repaint: it clears the screen and redraws the static parts,
    * then sets this true so later frames only refresh moving parts; update code clears it whenever
    * input changes what is shown.
    */
   public static boolean redrawNeeded = false;
   private static boolean flashActive = false;
   private static int flashCount;
   /**
    * Counts entries into levels whose levelState has neither the solved bit 4 nor the failed bit
    * 8.
    */
   public static int attemptsPlayed;
   public static int completedLevels;
   /**
    * Bouncing value for the move counter: after each move it rises by panelSpeed from 150 to 250
    * and falls back to 150, where panelRunning stops.
    */
   private static int panelY;
   private static int panelSpeed;
   private static boolean panelRunning;
   /**
    * Counts update frames during which the container puzzle is in its winning state; past 15 the
    * result screen opens by itself.
    */
   private static int sequenceIndex = 0;
   public static boolean stateChanged = false;
   /**
    * Consecutive attempts that started with remainRetries at its floor of maxRetries minus three
    * retryBonus; from 2 on, the count screen starts at the floor and shows no countdown.
    */
   private static int streak = 0;
   /**
    * Frames since the count screen opened; drawHud turns it into the displayed count, one step per
    * four frames.
    */
   private static int elapsedTicks = 0;
   /**
    * maxRetries and retryBonus are read from text entries 4097 and 4098 plus five times the level
    * index: the full amount and the amount taken off per earlier failure.
    */
   private static int maxRetries;
   /**
    * Amount left for this attempt after the per-failure deduction; on a solved result it is
    * drained one per frame into hits.
    */
   private static int remainRetries;
   private static int retryBonus;
   /**
    * First value the count screen shows before counting down to remainRetries: equal to
    * remainRetries with no earlier failure and from the fourth on, one retryBonus higher with 1 to
    * 3, so the newest deduction is shown counting down.
    */
   private static int startCount;
   /**
    * remainRetries at the start of the attempt; the result state waits more than this many frames
    * so the whole transfer into hits is seen.
    */
   private static int initialRetries;
   /**
    * Running total that receives the points drained from remainRetries; shown on the count and
    * result screens.
    */
   public static int hits = 0;
   /**
    * Failed attempts per level index, incremented in the result state; the deduction uses it
    * capped at three.
    */
   public static int[] levelRetries = new int[16];
   private static String hintText;
   private static int scrollStep;
   private static int bonusOffset;
   private static int scrollPos;
   private static int listBottomY;
   private static int listTopY;
   private static int listLength;
   private static int hideTimer;
   private static int marqueeX;
   private static boolean answerReady;
   private static int idleTicks;
   private static int textIndex;
   private static int textDelay;
   private static int marqueeOffset;
   private static int sinceAction;
   private static boolean marqueeDone;
   private static int cursorFrame;
   private static int cursorFrames;
   private static long lastTickTime;
   private static int typedValue;
   /**
    * Four hh:mm digits for input mode 1, compared with the answer as the number formed by them in
    * order.
    */
   private static int[] digitList;
   /**
    * Maximum digit count: 6 for mode 0, 4 for mode 1; once reached, a further digit replaces the
    * last one.
    */
   private static int digitLimit;
   private static int digitCount;
   private static boolean unusedFlag;
   public static boolean dialogChoice;
   /**
    * Per-level flag words indexed by level id: bit 4 marks solved, bit 8 marks failed, and
    * endLevel clears the low two bits.
    */
   public static int[] levelState;
   public static int dialogMode;
   private static boolean answerLocked;
   public static boolean resultShown;
   private static int resultTimer;
   private static boolean bonusEnabled;
   public static boolean resultChoice;
   private static int inputIndex;
   private static int inputMode;
   /**
    * On-screen keypad position: 0 to 4 are the top row, 5 to 9 the bottom row for digits 1 to 9
    * and 0, and 10 is delete.
    */
   private static int cursorPos;
   /**
    * Set by a confirm press on the keypad; it lets the next digit through and makes renderLevel
    * draw the pressed key once before clearing it.
    */
   private static boolean inputActive;
   private static int panelX;
   private static int sliderIndex;
   private static int sliderKind;
   private static int selectedSlot;
   private static int focusSlot;
   private static int slotCount;
   /**
    * Current fill of each of the three containers; only container 0 starts non-empty.
    */
   private static int[] slotValues;
   /**
    * Capacity of each container from slotDefaults; a container at capacity cannot be poured into,
    * and its capacity picks the cell and pour animation used to draw it.
    */
   private static int[] slotTargets;
   private static int slotGroup;
   /**
    * Container chosen by the last confirm press, consumed in the same frame and reset to -1.
    */
   private static int pickedSlot;
   /**
    * Container whose pour animation is playing, or -1; confirm presses pick nothing while it is
    * set.
    */
   private static int movingSlot;
   private static int moveCount;
   /**
    * Source container, raised on screen while waiting for the second pick; -1 when none.
    */
   private static int firstPicked;
   /**
    * Destination container, set only for a different container that is not yet full, and cleared
    * as soon as the pour is applied.
    */
   private static int secondPicked;
   private static int rowCursor;
   /**
    * Set when a pour animation ends so the next render clears the play area once more.
    */
   private static boolean slotDone;

   /**
    * Resets the per-attempt fields from the level's row of levelTable (column 0 puzzle type,
    * column 2 answer) and leaves the level in state 3; the count values are loaded there in the
    * first update that sees Engine.needsSetup set.
    */
   public static void enterLevel(int levelId, Actor sprite, Actor info) {
      levelFlags = levelState[levelId] & 4;
      levelIndex = levelId;
      puzzleType = LevelData.levelTable[levelId][0];
      answer = LevelData.levelTable[levelId][2];
      checkAnswer = false;
      solved = false;
      dialogDone = false;
      retryPending = false;
      state = 1;
      dialogMode = 0;
      waitingInput = false;
      transitioning = false;
      // A level sharing its puzzle type with one whose description was already confirmed starts
      // with firstVisit set.
      firstVisit = levelStatus[puzzleType] == 1;
      stepCounter = 0;
      stepLimit = 23;
      listBottomY = 115;
      listTopY = 115;
      scrollPos = 0;
      Engine.presses = 0;
      forceWin = false;
      canRetry = true;
      showHud = true;
      introAnimation = true;
      levelSprite = sprite;
      levelInfo = info;
      // Only levels with no recorded outcome, neither bit 4 nor bit 8, count as a new attempt.
      if((levelState[levelIndex] & 4) == 0 && (levelState[levelIndex] & 8) == 0) {
         ++ attemptsPlayed;
      }

      // From a stage the solved bit is not carried over, so endLevel restores no flag.
      if(Engine.inStage) {
         levelFlags = 0;
         transitionTimer = 5;
      }

      Engine.resetState();
      Engine.setScreen(-1, -1, false);
      state = 3;
   }

   /**
    * Draws the count screen: score, level title, the deducted amount and hits. The amount is
    * derived from elapsedTicks, and once it has reached remainRetries drawHud itself writes
    * pendingState, so this render call is what moves the level from state 3 to the loading state.
    */
   private static void drawHud() {
      Engine.setColor(0);
      Engine.fillRect(0, 0, 128, 160);
      Engine.sprites[11].draw(Engine.graphics, 90, 0, 10, 0);
      Engine.drawText(22, 0, Engine.getLabel(65) + " " + Engine.getLabel(66) + " " + score, 64, 43, 17);
      Engine.drawText(21, 1, Engine.getLabel(131 + levelIndex), 64, 55, 17);
      Engine.sprites[21].setMode(0);
      Engine.sprites[21].setFrame(2);
      String str = Engine.getText(85);
      String hud = "";
      // the shown value counts down from startCount to remainRetries over time
      if((elapsedTicks >> 2) - 1 <= 0) {
         hud = str + ": " + startCount + "/" + maxRetries;
         Engine.sprites[21].drawText(Engine.graphics, hud, Engine.sprites[21].measure(hud, 108, 0), 64, 73, 0, 1000, 17);
      } else if((elapsedTicks >> 2) - 1 <= startCount - remainRetries && startCount != remainRetries) {
         hud = str + ": " + (startCount - (elapsedTicks >> 2) + 1) + "/" + maxRetries;
         Engine.sprites[21].drawText(Engine.graphics, hud, Engine.sprites[21].measure(hud, 108, 0), 64, 73, 0, 1000, 17);
      } else {
         hud = str + ": " + remainRetries + "/" + maxRetries;
         Engine.sprites[21].drawText(Engine.graphics, hud, Engine.sprites[21].measure(hud, 108, 0), 64, 73, 0, 1000, 17);
         // Checking state keeps the request from repeating while drawHud also draws the loading
         // screen, where the count is already final.
         if(state != 2) {
            pendingState = 2;
         }
      }

      hud = Engine.getText(86) + " " + hits;
      Engine.sprites[21].drawText(Engine.graphics, hud, Engine.sprites[21].measure(hud, 108, 0), 62, 105, 0, 1000, 17);
   }

   /**
    * Advances one frame. While a transition runs it only steps slideOffset and, at the end,
    * applies pendingState; otherwise it runs the current state's logic and, if that left a request
    * in pendingState or nextState, starts the next transition.
    */
   public static void updateLevel() {
      // Amount slideOffset moves per frame during a transition.
      int ts = -4194304;
      if(transitioning) {
         if(pendingState != 0) {
            // With a pending request slideOffset moves by ts only while it lies below -16777216 -
            // ts; a transition begun at the end of updateLevel starts at 0, which is not below
            // that bound, so the new state is applied on the next frame.
            if(slideOffset != -16777216 && slideOffset < -16777216 - ts) {
               slideOffset += ts;
               return;
            }

            transitioning = false;
            state = pendingState;
            stateChanged = true;
            pendingState = 0;
            return;
         }

         // A nextState transition has already switched state; here slideOffset runs toward 0 and
         // the flags are cleared, with nothing left to apply.
         if(nextState != 0) {
            if(slideOffset != 0 && slideOffset > ts) {
               slideOffset -= ts;
               return;
            }

            transitioning = false;
            nextState = 0;
         }
      } else {
         int key;
         switch(state) {
         // Loading screen: each frame does at most one loading step chosen by stepCounter, and
         // after step 24 a confirm press (5 or 11) moves on to the description.
         case 2:
            Engine.setScreen(-1, -1, false);
            elapsedTicks++;
            Engine.playTrack("/7");
            // resources are loaded a step at a time while the intro screen is shown
            switch(stepCounter) {
            // These steps load nothing; the frame only flushes and advances the counter.
            case 3:
            case 9:
            case 15:
               break;
            // Level picture for the description; column 1 of the level row is its sheet id, and -1
            // leaves slot 15 empty.
            case 6:
               Engine.sprites[15] = null;
               if(LevelData.levelTable[levelIndex][1] != -1) {
                  Engine.sprites[15] = Engine.loadSheet(LevelData.levelTable[levelIndex][1], 1, true, false);
               }
               break;
            // Sheet 11 and the sprites built from it are created only when missing, so later
            // attempts reuse them.
            case 12:
               if(Engine.sprites[11] == null) {
                  Engine.sprites[11] = Engine.loadSheet(11, 1, true, false);
               }

               if(timerSprite == null) {
                  timerSprite = new Sprite(Engine.sprites[11], 0, 0);
               }

               timerSprite.setPosition(3, 23);
               if(hintSprite == null) {
                  hintSprite = new Sprite(Engine.sprites[2], 0, 0);
               }

               if(answerSprite == null) {
                  answerSprite = new Sprite(Engine.sprites[2], 0, 0);
               }

               answerSprite.setAnim(28, -1);
               answerSprite.setPosition(64, 139);
               hintSprite.setAnim(27, -1);
               break;
            // Builds the two pairs of result panels; index 0 animates on a solved result and index
            // 1 on a failed one.
            case 18:
               if(Engine.sprites[0] == null) {
                  Engine.sprites[0] = Engine.loadSheet(0, 1, true, false);
               }

               leftPanels = new Actor[2];
               rightPanels = new Actor[2];
               SpriteSheet panelSheet;
               if(Engine.sprites[0] == null) {
                  panelSheet = Engine.loadSheet(0, 1, true, false);
               } else {
                  panelSheet = Engine.sprites[0];
               }

               for(key = 0; key < 2; ++key) {
                  leftPanels[key] = new Actor();
                  leftPanels[key].sprite = new Sprite(panelSheet, 0, 0);
                  rightPanels[key] = new Actor();
                  rightPanels[key].sprite = new Sprite(Engine.sprites[0], 0, 0);
               }

               rightPanels[0].sprite.setAnim(30, 1);
               rightPanels[0].sprite.setPosition(64, 55);
               rightPanels[1].sprite.setAnim(31, 1);
               rightPanels[1].sprite.setPosition(64, 80);
               break;
            // Puzzle-specific setup; column 3 of the level row indexes the puzzle's own tables.
            case 21:
               switch(puzzleType) {
               case 1:
                  if(Engine.sprites[12] == null) {
                     Engine.sprites[12] = Engine.loadSheet(12, 1, true, false);
                  }

                  // For code entry the answer from answerTable replaces the one read in
                  // enterLevel.
                  inputIndex = LevelData.levelTable[levelIndex][3];
                  inputMode = LevelData.inputModes[inputIndex];
                  answer = LevelData.answerTable[inputIndex];
                  typedValue = 0;
                  digitList = new int[4];
                  digitCount = 0;
                  switch(inputMode) {
                  case 0:
                     digitLimit = 6;
                     break;
                  case 1:
                     digitLimit = 4;
                  }

                  introAnimation = false;
                  break;
               case 3:
                  sliderIndex = LevelData.levelTable[levelIndex][3];
                  sliderKind = LevelData.sliderKinds[sliderIndex];
                  answer = LevelData.sliderAnswers[sliderIndex];
                  slotCount = LevelData.sliderPositions[sliderIndex].length;
                  slotSprites = new Actor[slotCount];

                  for(key = 0; key < slotCount; ++key) {
                     slotSprites[key] = new Actor();
                     slotSprites[key].typeId = key;
                     slotSprites[key].x = LevelData.sliderPositions[sliderIndex][key][0];
                     // Table y values are scaled by 160 / 320, so 200 becomes 100.
                     slotSprites[key].y = LevelData.sliderPositions[sliderIndex][key][1] * 160 / 320;
                     slotSprites[key].flags = 0;
                     slotSprites[key].slotIndex = key;
                     slotSprites[key].sprite = new Sprite(Engine.sprites[11], 0, 0);
                     slotSprites[key].sprite.setAnim(2, 1);
                     // Kind 1 places the slot sprite 49 pixels right of and 13 below the slot
                     // position; kinds 0 and 2 place it at the position itself.
                     if(sliderKind == 1) {
                        slotSprites[key].sprite.setPosition(slotSprites[key].x + 42 + 7, slotSprites[key].y + 40 - 27);
                     } else if(sliderKind == 0) {
                        slotSprites[key].sprite.setPosition(slotSprites[key].x, slotSprites[key].y);
                     } else if(sliderKind == 2) {
                        slotSprites[key].sprite.setPosition(slotSprites[key].x, slotSprites[key].y);
                     }
                  }

                  selectedSlot = -1;
                  focusSlot = 0;
                  break;
               case 4:
                  if(Engine.sprites[14] == null) {
                     Engine.sprites[14] = Engine.loadSheet(14, 1, true, false);
                  }

                  // The container puzzle always uses three containers drawn from sheet 14, and
                  // starts all of them at the resting height 90.
                  slotSprites = new Actor[3];

                  for(key = 0; key < 3; ++key) {
                     slotSprites[key] = new Actor();
                     slotSprites[key].sprite = new Sprite(Engine.sprites[14], 0, 0);
                     LevelData.slotPos[key][1] = 90;
                  }

                  // Container 0 starts filled to slotDefaults[group][0], which is also its
                  // capacity; the other two start empty.
                  slotGroup = LevelData.levelTable[levelIndex][3];
                  slotValues = new int[3];
                  slotValues[0] = LevelData.slotDefaults[slotGroup][0];
                  slotValues[1] = 0;
                  slotValues[2] = 0;
                  slotTargets = new int[3];
                  slotTargets[0] = LevelData.slotDefaults[slotGroup][0];
                  slotTargets[1] = LevelData.slotDefaults[slotGroup][1];
                  slotTargets[2] = LevelData.slotDefaults[slotGroup][2];
                  answer = LevelData.slotAnswers[slotGroup];
                  pickedSlot = -1;
                  firstPicked = -1;
                  secondPicked = -1;
                  moveCount = 0;
                  sequenceIndex = 0;
                  movingSlot = -1;
                  panelY = 150;
                  break;
               default:
                  break;
               }
               break;
            case 24:
               Engine.needsSetup = true;
               // As in state 3, the retry count here is capped at 3. Bonus levels lose the
               // key 17 dialog on the description screen.
               initialRetries = remainRetries = (maxRetries = Integer.parseInt(Engine.getText(4097 + levelIndex * 5)))
                     - Integer.parseInt(Engine.getText(4098 + levelIndex * 5)) * (levelRetries[levelIndex] <= 3?levelRetries[levelIndex]:3);
               if(isBonusLevel(levelIndex)) {
                  canRetry = false;
               }
               break;
            default:
               // Confirm keys are ignored until loading has run past step 24; the puzzle input is
               // cleared so the puzzle opens fresh, and the description is entered through
               // nextState with hideTimer restarted at 40.
               if((key = Engine.readKey()) == 5 || key == 11) {
                  if(stepCounter > 24) {
                     switch(puzzleType) {
                     case 1:
                        typedValue = 0;
                        digitCount = 0;
                        digitList = new int[4];
                        answerReady = false;
                        redrawNeeded = false;
                        break;
                     case 3:
                        resetSelection();
                        break;
                     case 4:
                        resetSequence();
                        break;
                     default:
                        break;
                     }

                     nextState = 4;
                     timeUp = true;
                     Engine.currentPending = null;
                     Engine.needsSetup = true;
                     hideTimer = 40;
                  }
               }
               break;
            }

            Engine.flushFrame();
            ++stepCounter;
            answerLocked = false;
            break;
         // Count screen: on its first frame with Engine.needsSetup it reads the level values and
         // works out remainRetries, startCount and the streak; every frame then advances
         // elapsedTicks, which drawHud turns into the countdown.
         case 3:
            if(Engine.needsSetup) {
               waitingInput = true;
               maxRetries = Integer.parseInt(Engine.getText(4097 + levelIndex * 5));
               retryBonus = Integer.parseInt(Engine.getText(4098 + levelIndex * 5));
               // Example: maxRetries 100, retryBonus 10 and two earlier failures give
               // remainRetries 80 and startCount 90; six failures give 70, the same as three.
               remainRetries = maxRetries - retryBonus * (levelRetries[levelIndex] <= 3?levelRetries[levelIndex]:3);
               if(levelRetries[levelIndex] <= 1) {
                  startCount = maxRetries;
               } else if(levelRetries[levelIndex] > 1 && levelRetries[levelIndex] <= 3) {
                  startCount = maxRetries - (levelRetries[levelIndex] - 1) * retryBonus;
               } else {
                  startCount = maxRetries - 3 * retryBonus;
               }

               score = Integer.parseInt(Engine.getText(4096 + levelIndex * 5));
               initialRetries = remainRetries;
               elapsedTicks = 0;
               // Only attempts starting at the floor value extend the streak; any other attempt
               // resets it.
               if(remainRetries == maxRetries - retryBonus * 3) {
                  streak++;
               } else {
                  streak = 0;
               }

               if(streak >= 2) {
                  startCount = remainRetries;
               }

               Engine.needsSetup = false;
            }

            ++elapsedTicks;
            break;
         // Description screen: up and down scroll the text, key 19 opens the puzzle and key 17
         // opens the leave dialog when canRetry allows; while dialogMode is set only the dialog is
         // updated.
         case 4:
            if(dialogMode != 0) {
               updateDialog();
            } else {
               if(Engine.needsSetup) {
                  Engine.setScreen(4, -3, false);
                  timerSprite.setAnim(1, -1);
                  idleTicks = 0;
                  sinceAction = 0;
                  redrawNeeded = false;
                  hintText = Engine.getLabel(4100 + levelIndex * 5);
                  textIndex = 0;
                  textDelay = 20;
                  lastTickTime = System.currentTimeMillis();
                  marqueeOffset = 108;
                  if(hintSprite != null) {
                     if(levelIndex == 0) {
                        hintSprite.setPosition(64, 76);
                     } else {
                        hintSprite.setPosition(64, 32);
                     }
                  }

                  Engine.needsSetup = false;
               }

               // hideTimer falls by 6 per frame and stops at 0, so 40 is used up in 7 frames.
               hideTimer -= 6;
               if(hideTimer < 0) {
                  hideTimer = 0;
               }

               // Lines moved per scroll press are 4 + 1 + bonusOffset: 4 on level 0 and 8 on other
               // levels.
               bonusOffset = levelIndex == 0?-1:3;
               if(hintSprite != null) {
                  hintSprite.update(Engine.frameTick);
               }

               if(answerSprite != null) {
                  answerSprite.update(Engine.frameTick);
               }

               // Up: scrollPos moves only while above 0, scrollStep stays at or above 0, and
               // listTopY and listBottomY are recomputed from scrollStep.
               if((key = Engine.readKey()) == 1 || key == 8) {
                  if(scrollPos > 0) {
                     scrollPos -= 4 + 1 + bonusOffset;
                  }

                  if(--scrollStep < 0) {
                     scrollStep = 0;
                  }

                  // Example on a level other than 0 with listLength 24: the page count is 24 / 7 =
                  // 3, so scrollStep 1 gives listTopY 81 + 100 / 3 = 114; a page count of 0 is
                  // replaced by 1 to avoid dividing by zero.
                  listTopY = 81 + 100 * scrollStep / (listLength / (4 + bonusOffset) == 0?1:listLength / (4 + bonusOffset));
                  listBottomY = 81 - (Engine.sprites[20].glyphHeight() + Engine.sprites[20].glyphWidth()) * scrollStep * 8;
                  Engine.inputActive = false;
                  redrawNeeded = false;
               }

               // Down: scrollPos advances only if the next step still lies inside listLength, and
               // scrollStep is capped at the page count listLength / (4 + bonusOffset).
               if(key == 2 || key == 14) {
                  if(scrollPos + 4 + 1 + bonusOffset < listLength) {
                     scrollPos += 4 + 1 + bonusOffset;
                  }

                  if(++scrollStep >= listLength / (4 + bonusOffset)) {
                     scrollStep = listLength / (4 + bonusOffset);
                  }

                  listTopY = 81 + 100 * scrollStep / (listLength >> 3 == 0?1:listLength >> 3);
                  listBottomY = 81 - (Engine.sprites[20].glyphHeight() + Engine.sprites[20].glyphWidth()) * scrollStep * 8;
                  Engine.inputActive = false;
                  redrawNeeded = false;
               }

               // Opening the puzzle marks the type as seen the first time and asks for state 6
               // through pendingState.
               if(key == 19) {
                  if(!firstVisit) {
                     waitingInput = false;
                     firstVisit = true;
                  }

                  pendingState = 6;
                  Engine.nextStep();
                  Engine.currentPending = null;
                  Engine.needsSetup = true;
               }

               // The leave dialog is not offered on bonus levels, where canRetry was cleared
               // during loading.
               if(key == 17 && canRetry) {
                  dialogChoice = false;
                  dialogMode = 1;
                  waitingInput = false;
                  Engine.currentPending = null;
                  Engine.needsSetup = true;
               }
            }
            break;
         // Puzzle screen: setup resets the keypad for code entry, then each frame runs the input
         // of the current puzzle type followed by keys shared by all types.
         case 6:
            if(dialogMode != 0) {
               updateDialog();
            } else {
               if(Engine.needsSetup) {
                  scrollPos = 0;
                  Engine.setScreen(2, -3, false);
                  timerSprite.setAnim(1, -1);
                  idleTicks = 0;
                  sinceAction = 0;
                  switch(puzzleType) {
                  case 1:
                     cursorPos = 0;
                     typedValue = 0;
                     digitCount = 0;
                     digitList = new int[4];
                     answerReady = false;
                     redrawNeeded = false;
                     redrawNeeded = false;
                  case 2:
                  }

                  redrawNeeded = false;
                  Engine.needsSetup = false;
               }

               // sinceAction gates the footer marquee in renderLevel, which starts moving after 20
               // frames on this screen.
               ++idleTicks;
               ++sinceAction;
               puzzle:
               switch(puzzleType) {
               case 1:
                  key = Engine.readKey();
                  int digit = Engine.readKey();
                  // Key codes 6 to 15 map to digits 0 to 9 in order; anything else gives -1.
                  if(digit == 6) {
                     digit = 0;
                  } else if(digit == 7) {
                     digit = 1;
                  } else if(digit == 8) {
                     digit = 2;
                  } else if(digit == 9) {
                     digit = 3;
                  } else if(digit == 10) {
                     digit = 4;
                  } else if(digit == 11) {
                     digit = 5;
                  } else if(digit == 12) {
                     digit = 6;
                  } else if(digit == 13) {
                     digit = 7;
                  } else if(digit == 14) {
                     digit = 8;
                  } else if(digit == 15) {
                     digit = 9;
                  } else {
                     digit = -1;
                  }

                  // the on-screen pad overrides the typed digit; position 10 is the delete key
                  if(cursorPos < 10) {
                     // Example: cursorPos 3 gives digit 4 and cursorPos 9 gives 0; at position 10
                     // the digit is not used, since appending needs cursorPos below 10.
                     if(cursorPos == 9) {
                        digit = 0;
                     } else {
                        digit = cursorPos + 1;
                     }
                  }

                  // Confirm presses the highlighted key: inputActive lets the append below run and
                  // tells renderLevel to draw the key pressed.
                  if(key == 11 || key == 5) {
                     inputActive = true;
                     Engine.playTone(9);
                  }

                  // Delete runs when confirm hits position 10 or key 17 is pressed, and only if
                  // digits exist: mode 0 drops the last decimal digit (4021 becomes 402), mode 1
                  // zeroes the last hh:mm digit.
                  if((inputActive && cursorPos == 10 || key == 17) && digitCount > 0) {
                     switch(inputMode) {
                     case 0:
                        typedValue /= 10;
                        --digitCount;
                        break;
                     case 1:
                        --digitCount;
                        digitList[digitCount] = 0;
                     }

                     Engine.currentPending = null;
                     redrawNeeded = false;
                  }

                  // Appending needs redrawNeeded true, meaning the previous frame was fully drawn,
                  // so one confirm press adds a single digit before renderLevel clears
                  // inputActive.
                  if(inputActive && cursorPos < 10 && redrawNeeded) {
                     switch(inputMode) {
                     case 0:
                        // At digitLimit the last digit is replaced: with 123456 entered, 7 gives
                        // 123457; below it the digit is appended, so 42 then 7 gives 427.
                        if(digitCount >= digitLimit) {
                           if(digit != -1) {
                              typedValue = typedValue / 10 * 10 + digit;
                           }
                        } else {
                           if(digit != -1) {
                              // A leading 0 is refused; break puzzle leaves the switch, so
                              // answerReady and cursor movement are skipped this frame.
                              if(digit == 0 && typedValue == 0) {
                                 break puzzle;
                              }

                              typedValue = typedValue * 10 + digit;
                              ++digitCount;
                           }
                        }
                        break;
                     case 1:
                        if(digitCount >= digitLimit) {
                           if(digit != -1) {
                              digitList[3] = digit;
                           }
                        } else {
                           if(digit != -1) {
                              // reject digits that would give an invalid hh:mm time
                              if(digitCount == 0 && digit * 10 >= 24 || digitCount == 1 && digitList[0] * 10 + digit >= 24 || digitCount == 2 && digit * 10 >= 60) {
                                 break puzzle;
                              }

                              // Example: 2, 3, 5, 9 fills digitList with those digits, later
                              // compared as 2359; a first digit 3 or a third digit 6 is refused.
                              digitList[digitCount] = digit;
                              ++digitCount;
                           }
                        }
                     }

                     redrawNeeded = false;
                  }

                  // The answer can be submitted as soon as one digit is entered.
                  if(digitCount != 0) {
                     answerReady = true;
                  } else {
                     answerReady = false;
                  }

                  // Right and left move through the 11 keypad positions, wrapping from 10 to 0 and
                  // from 0 to 10.
                  if(key == 12 || key == 4) {
                     ++cursorPos;
                     if(cursorPos > 10) {
                        cursorPos = 0;
                     }

                     redrawNeeded = false;
                  }

                  if(key == 10 || key == 3) {
                     if(cursorPos > 0) {
                        --cursorPos;
                     } else {
                        cursorPos = 10;
                     }

                     redrawNeeded = false;
                  }

                  // Up and down move between the two rows of five; the delete position 10 does not
                  // move vertically.
                  if(key == 8 || key == 1) {
                     if(cursorPos >= 5 && cursorPos != 10) {
                        cursorPos -= 5;
                     }

                     redrawNeeded = false;
                  }

                  if(key == 14 || key == 2) {
                     if(cursorPos < 5 && cursorPos != 10) {
                        cursorPos += 5;
                     }

                     redrawNeeded = false;
                  }
                  break;
               case 2:
               default:
                  break;
               case 3:
                  // Slot choice: only the selected slot's sprite animates; up and down move
                  // focusSlot around the slots, confirm selects it and key 17 clears the choice.
                  for(key = 0; key < slotCount; ++key) {
                     if(key == selectedSlot) {
                        slotSprites[key].sprite.update(Engine.frameTick);
                     }
                  }

                  key = Engine.readKey();
                  // Example with 4 slots: focus 0 moving up becomes (0 - 1 + 4) % 4 = 3.
                  if(slotCount > 1) {
                     if(key == 8 || key == 1) {
                        focusSlot = (focusSlot - 1 + slotCount) % slotCount;
                        redrawNeeded = false;
                     }

                     if(key == 14 || key == 2) {
                        focusSlot = (focusSlot + 1 + slotCount) % slotCount;
                        redrawNeeded = false;
                     }
                  }

                  if(key != 11 && key != 5) {
                     if(key == 17) {
                        resetSelection();
                        Engine.currentPending = null;
                        redrawNeeded = false;
                     }
                  } else {
                     // Confirm restarts the animation of slots 0 to 2, and of slot 3 when present,
                     // so this path needs at least three slots.
                     selectedSlot = focusSlot;
                     slotSprites[0].sprite.setAnim(2, 1);
                     slotSprites[1].sprite.setAnim(2, 1);
                     slotSprites[2].sprite.setAnim(2, 1);
                     if(slotCount >= 4) {
                        slotSprites[3].sprite.setAnim(2, 1);
                     }

                     answerReady = true;
                     Engine.currentPending = null;
                     redrawNeeded = false;
                  }
                  break;
               case 4:
                  // Container puzzle: confirm picks the container under rowCursor first as source,
                  // then as destination; a valid pair pours at once and plays the pour animation.
                  if(movingSlot != -1) {
                     slotSprites[movingSlot].sprite.update(Engine.frameTick);
                  }

                  if((key = Engine.readKey()) != 11 && key != 5) {
                     if(key == 17) {
                        resetSequence();
                        Engine.currentPending = null;
                        rowCursor = 0;
                        redrawNeeded = false;
                     }
                  } else {
                     // While a pour animation plays, the press is consumed but picks nothing.
                     if(movingSlot == -1) {
                        pickedSlot = rowCursor;
                     }

                     answerReady = false;
                     Engine.currentPending = null;
                     redrawNeeded = false;
                  }

                  if(pickedSlot != -1) {
                     // First pick: an empty container cannot be a source; otherwise it is raised
                     // 21 pixels, from 90 to 69, to show the selection.
                     if(firstPicked == -1) {
                        if(slotValues[pickedSlot] == 0) {
                           pickedSlot = -1;
                           break;
                        }

                        firstPicked = pickedSlot;
                        LevelData.slotPos[pickedSlot][1] = LevelData.slotPos[firstPicked][1] - 21;
                        pickedSlot = -1;
                     } else if(secondPicked == -1) {
                        if(pickedSlot == firstPicked) {
                           LevelData.slotPos[firstPicked][1] = 90;
                           firstPicked = -1;
                        } else if(slotValues[pickedSlot] != slotTargets[pickedSlot]) {
                           secondPicked = pickedSlot;
                           ++moveCount;
                           if(moveCount > 99) {
                              moveCount = 99;
                           }

                           panelRunning = true;
                           panelY = 150;
                           panelSpeed = 40;
                        }

                        pickedSlot = -1;
                     }
                  }

                  // pour from the first picked slot into the second until it is full
                  if(firstPicked != -1 && secondPicked != -1) {
                     LevelData.slotPos[firstPicked][1] = 90;
                     // Example: source holds 5, destination has capacity 3 and holds 1, so room is
                     // 2; the destination becomes 3 and the source keeps 3. A source holding 2 or
                     // less would be emptied.
                     int room = slotTargets[secondPicked] - slotValues[secondPicked];
                     if(slotValues[firstPicked] <= room) {
                        slotValues[secondPicked] += slotValues[firstPicked];
                        slotValues[firstPicked] = 0;
                     } else {
                        slotValues[secondPicked] = slotTargets[secondPicked];
                        slotValues[firstPicked] -= room;
                     }

                     // The pour animation is placed 21 pixels beside the destination, on its right
                     // when the source index is higher and on its left otherwise, with facing set
                     // to match, and uses animation 10 plus the source capacity minus 1.
                     movingSlot = firstPicked;
                     if(firstPicked > secondPicked) {
                        slotSprites[movingSlot].sprite.setPosition(LevelData.slotPos[secondPicked][0] + 21, LevelData.slotPos[secondPicked][1] - LevelData.slotWidths[slotTargets[secondPicked] - 1] / 2);
                        slotSprites[movingSlot].sprite.facing = 1;
                     } else {
                        slotSprites[movingSlot].sprite.setPosition(LevelData.slotPos[secondPicked][0] - 21, LevelData.slotPos[secondPicked][1] - LevelData.slotWidths[slotTargets[secondPicked] - 1] / 2);
                        slotSprites[movingSlot].sprite.facing = 0;
                     }

                     slotSprites[movingSlot].sprite.setAnim(10 + slotTargets[movingSlot] - 1, 1);
                     secondPicked = -1;
                     firstPicked = -1;
                     Engine.playTone(8);
                  }

                  // Win rule: for group 0 containers 0 and 1 must both hold answer, for other
                  // groups only container 0; the state must hold for 16 update frames before the
                  // result opens.
                  if(slotGroup == 0 && slotValues[0] == answer && slotValues[1] == answer || slotGroup > 0 && slotValues[0] == answer) {
                     ++sequenceIndex;
                     if(sequenceIndex > 15) {
                        pendingState = 8;
                        waitingInput = true;
                        checkAnswer = true;
                        answerLocked = false;
                        resultShown = false;
                        Engine.currentPending = null;
                        Engine.needsSetup = true;
                     }
                  }

                  // Left and right move rowCursor over the three containers with wrap-around.
                  if(key == 12 || key == 4) {
                     rowCursor = (rowCursor + 1 + 3) % 3;
                  }

                  if(key == 10 || key == 3) {
                     rowCursor = (rowCursor - 1 + 3) % 3;
                  }
               }

               // Keys shared by all puzzle types: Engine.wasPressed(6) goes back to the
               // description.
               key = Engine.readKey();
               if(Engine.wasPressed(6)) {
                  pendingState = 4;
                  Engine.currentPending = null;
                  Engine.nextStep();
                  Engine.needsSetup = true;
               }

               // Key 19 submits once answerReady is set: the keypad is reset and the result state
               // opens with the check armed.
               if(key == 19 && answerReady) {
                  hideTimer = 40;
                  timeUp = false;
                  pendingState = 8;
                  waitingInput = true;
                  checkAnswer = true;
                  answerLocked = false;
                  resultShown = false;
                  resultTimer = 0;
                  Engine.resetState();
                  Engine.currentPending = null;
                  Engine.needsSetup = true;
                  inputActive = false;
                  cursorPos = 0;
               }

               // In a stage, key 15 counts presses in Engine.presses; the sixth press sets
               // forceWin and opens the result state, which then counts the level as solved.
               if(Engine.inStage && key == 15) {
                  ++Engine.presses;
                  if(Engine.presses > 5) {
                     Engine.presses = 0;
                     forceWin = true;
                     pendingState = 8;
                     waitingInput = true;
                     checkAnswer = true;
                     answerLocked = false;
                     resultShown = false;
                  }

                  Engine.currentPending = null;
                  Engine.needsSetup = true;
               }
            }
            break;
         // Result state: after hideTimer runs out resultTimer counts frames; the answer is
         // checked, the result is shown on frame 1, points are drained into hits on success, and a
         // later confirm press ends the level or, on failure, offers a retry.
         case 8:
            System.out.println("s_Puzzle_Answer =" + answer);
            if(Engine.needsSetup) {
               redrawNeeded = false;
               Engine.setScreen(-1, -1, false);
               bonusEnabled = false;
               hideTimer = 20;
               Engine.needsSetup = false;
            }

            // From 20 the timer reaches 0 on the fourth frame (14, 8, 2, then clamped), after
            // which resultTimer starts counting.
            hideTimer -= 6;
            if(hideTimer < 0) {
               hideTimer = 0;
            }

            if(hideTimer == 0) {
               ++resultTimer;
            }

            // Panels 0 animate on success and panels 1 on failure, only once the timer is out.
            if(solved) {
               if(hideTimer == 0) {
                  leftPanels[0].sprite.update(Engine.frameTick);
                  rightPanels[0].sprite.update(Engine.frameTick);
               }
            } else {
               if(hideTimer == 0) {
                  leftPanels[1].sprite.update(Engine.frameTick);
               }

               if(hideTimer == 0) {
                  rightPanels[1].sprite.update(Engine.frameTick);
               }
            }

            key = Engine.readKey();
            // answerLocked stops evaluation and continue handling once the retry prompt is up.
            if(!answerLocked) {
               // Each puzzle type compares its own input with answer: mode 0 the typed number,
               // mode 1 the four digits read as one number (1, 2, 3, 0 gives 1230), type 3 the
               // selected slot index, type 4 the same rule as the win check.
               if(!forceWin && checkAnswer) {
                  switch(puzzleType) {
                  case 1:
                     switch(inputMode) {
                     case 0:
                        if(typedValue == answer) {
                           solved = true;
                        } else {
                           solved = false;
                        }
                        break;
                     case 1:
                        if(digitList[0] * 1000 + digitList[1] * 100 + digitList[2] * 10 + digitList[3] == answer) {
                           solved = true;
                        } else {
                           solved = false;
                        }
                     }
                     break;
                  case 2:
                  default:
                     break;
                  case 3:
                     if(answer == selectedSlot) {
                        solved = true;
                     } else {
                        solved = false;
                     }
                     break;
                  case 4:
                     if(slotGroup == 0 && slotValues[0] == answer && slotValues[1] == answer || slotGroup > 0 && slotValues[0] == answer) {
                        solved = true;
                     } else {
                        solved = false;
                     }
                     break;
                  }
               } else {
                  // Reached with forceWin or with checkAnswer already cleared: the level counts as
                  // solved, and clearing checkAnswer keeps it so on later frames.
                  solved = true;
                  forceWin = false;
                  checkAnswer = false;
               }

               // resultTimer equals 1 on a single frame, so the success (5) or failure (4) result
               // is triggered once.
               if(resultTimer == 1) {
                  if(solved) {
                     Engine.showResult(5);
                  } else {
                     Engine.showResult(4);
                  }
               }

               // transfer the remaining points to the total one per frame
               if(solved && resultTimer >= 1 && remainRetries > 0) {
                  --remainRetries;
                  ++hits;
               }

               // Continuing needs a confirm press and: on success, the points fully drained and
               // more than 1 + initialRetries frames passed (just 1 with bonusEnabled); on
               // failure, more than 1 frame. Example: initialRetries 80 needs resultTimer 82.
               if((solved && remainRetries == 0 && (!bonusEnabled && resultTimer > 1 + initialRetries || bonusEnabled && resultTimer > 1) || !solved && resultTimer > 1) && (key == 11 || key == 5)) {
                  if(!solved) {
                     ++levelRetries[levelIndex];
                     answerLocked = true;
                     resultShown = true;
                     resultChoice = true;
                     key = -1;
                     // A failed bonus level outside a stage goes straight back to a retry without
                     // the prompt.
                     if(isBonusLevel(levelIndex) && !Engine.inStage) {
                        pendingState = 9;
                        retryPending = true;
                        resultShown = false;
                        answerLocked = false;
                        Engine.needsSetup = true;
                     }
                  } else {
                     pendingState = 9;
                  }

                  Engine.needsSetup = true;
                  Engine.currentPending = null;
               }
            }

            // Retry prompt: up or down toggles resultChoice; confirm retries through endLevel when
            // it is true and ends the level as failed when it is false.
            if(resultShown) {
               if(key == 8 || key == 1 || key == 14 || key == 2) {
                  resultChoice = !resultChoice;
               }

               if(key == 11 || key == 5 || key == 18) {
                  if(resultChoice) {
                     resultTimer = 0;
                     pendingState = 9;
                     retryPending = true;
                     Engine.needsSetup = true;
                  } else {
                     pendingState = 9;
                     retryPending = false;
                     Engine.needsSetup = true;
                  }
               }

               Engine.currentPending = null;
            }

            Sprite.tickAll(0);
            break;
         case 9:
            endLevel();
            break;
         default:
            break;
         }

         // pendingState is applied after the transition while nextState is applied right here;
         // both set transitioning, so the next frames run only the transition code above.
         if(pendingState != 0) {
            transitioning = true;
            slideOffset = 0;
         }

         if(nextState != 0) {
            transitioning = true;
            slideOffset = -16777216;
            state = nextState;
         }
      }
   }

   /**
    * Draws the current state. The screen is cleared only while redrawNeeded is false, and most
    * states set it true after drawing their static parts, so update code clears it to request a
    * repaint whenever what is shown changes.
    */
   public static void renderLevel() {
      Engine.setClip(0, 0, 128, 160);
      if(!redrawNeeded) {
         Engine.setColor(-16777216);
         Engine.fillRect(0, 0, 128, 160);
         Engine.sprites[11].draw(Engine.graphics, 89, 0, 0, 0);
      }

      switch(state) {
      case 1:
         return;
      case 2:
         Engine.setColor(0);
         Engine.fillRect(0, 0, 128, 160);
         drawHud();
         // Example: with stepLimit 23, stepCounter 11 gives 96 * 12 / 23 = 50 pixels; from
         // stepCounter 23 the length passes 96 and the bar is replaced by blinking text.
         int barLen = 96 * (stepCounter + 1) / stepLimit;
         if(barLen > 96) {
            // The blink toggles every 512 ms, following bit 9 of the clock.
            if((System.currentTimeMillis() & 512L) != 0L) {
               Engine.drawText(21, 1, Engine.getText(162), 64, 157, 33);
            }
         } else {
            Engine.setColor(16777215);
            Engine.fillBar(16, 151, 96, 4);
            Engine.setColor(16711680);
            Engine.fillRect(17, 152, barLen - 1, 3);
         }
         return;
      case 3:
         drawHud();
         return;
      case 4:
         if(dialogMode != 0) {
            renderDialog();
            redrawNeeded = false;
            return;
         }

         // Here bonusOffset gives the arrow tests 5 lines per page on level 0 and 8 elsewhere.
         bonusOffset = levelIndex == 0?0:3;
         // The lower arrow shows while more text lies below the visible lines, the upper one
         // whenever scrollPos is past the start.
         if(scrollPos >= 0 && scrollPos + 4 + 1 + bonusOffset < listLength) {
            Engine.setColor(15257768);
            Engine.fillRect(54, 135, 20, 9);
            if(answerSprite != null) {
               answerSprite.animate();
            }
         }

         if(scrollPos > 0 && scrollPos < listLength) {
            Engine.setColor(15257768);
            Engine.fillRect(54, 72 - (levelIndex == 0?0:44), 20, 9);
            if(hintSprite != null) {
               hintSprite.animate();
            }
         }

         // On levels other than 0 a footer marquee moves 2 pixels left per frame from x 108 until
         // it passes -148, then starts again.
         if(levelIndex != 0) {
            if(marqueeX > -148) {
               marqueeX -= 2;
            } else {
               marqueeX = 108;
            }

            Engine.setClip(15, 148, 90, 12);
            Engine.setColor(10504192);
            Engine.graphics.fillRect(15, 148, 90, 12);
            Engine.sprites[21].drawString(Engine.graphics, Engine.getLabel(166), marqueeX, 161, 36);
            Engine.setClip(0, 0, 128, 160);
         }

         // The text block is drawn only on a full repaint; its line count from measure becomes
         // listLength, which the scroll logic in updateLevel uses.
         if(!redrawNeeded) {
            Engine.drawText(22, 1, Engine.getLabel(131 + levelIndex), 64, 24, 3);
            Engine.currentText = Engine.getLabel(4099 + levelIndex * 5);
            Engine.sprites[20].setMode(0);
            Engine.sprites[20].setFrame(3);
            Engine.textWidths = Engine.sprites[20].measure(Engine.currentText, 118, 0);
            listLength = Engine.textWidths[0];
            // When the text is longer than one page, listBottomY is kept between 81 and the last
            // page's position, and listTopY between 81 and 181, with scrollStep reset to match a
            // clamped end.
            if(listLength > 4 + bonusOffset) {
               if(listBottomY < 81 - (Engine.sprites[20].glyphHeight() + Engine.sprites[20].glyphWidth()) * (listLength - 4 + 1 + bonusOffset)) {
                  listBottomY = 81 - (Engine.sprites[20].glyphHeight() + Engine.sprites[20].glyphWidth()) * (listLength - 4 + 1 + bonusOffset);
               } else if(listBottomY > 81) {
                  listBottomY = 81;
               }

               if(listTopY > 181) {
                  listTopY = 181;
                  listBottomY = 81 - (Engine.sprites[20].glyphHeight() + Engine.sprites[20].glyphWidth()) * (listLength - 4 + 1 + bonusOffset);
                  scrollStep = listLength / (4 + bonusOffset);
               } else if(listTopY < 81) {
                  listTopY = 81;
                  listBottomY = 81;
                  scrollStep = 0;
               }
            }

            // Level 0 shows its text in a 45-pixel window below the picture; other levels use an
            // 89-pixel window starting higher.
            if(levelIndex == 0) {
               Engine.setClip(5, 81, 118, 45);
               Engine.sprites[20].drawText(Engine.graphics, Engine.currentText, Engine.textWidths, 5, 87, scrollPos, listLength, 20);
            } else {
               Engine.setClip(5, 37, 118, 89);
               Engine.sprites[20].drawText(Engine.graphics, Engine.currentText, Engine.textWidths, 5, 43, scrollPos, listLength, 20);
            }

            Engine.setClip(0, 0, 128, 160);
            int imageY = 77;
            switch(levelIndex) {
            case 0:
               imageY = 50;
               break;
            default:
               break;
            }

            if(Engine.sprites[15] != null && levelIndex == 0 && levelIndex == 0) {
               Engine.sprites[15].draw(Engine.graphics, 0, 64, imageY, 0);
            }

            if(canRetry) {
               Engine.sprites[21].setMode(1);
            }

            redrawNeeded = true;
         }

         footer();
         return;
      default:
         break;
      // Puzzle screen: a hint ticker and footer marquee, then the current puzzle's drawing, with
      // footer and dialog drawn over it.
      case 6:
         // After each full pass of the marquee the next label (163 + cursorFrame) is chosen,
         // cycling through cursorFrames entries; with 5 entries frame 3 is skipped.
         if(marqueeDone) {
            marqueeDone = false;
            redrawNeeded = false;
            cursorFrame = (cursorFrame + 1 + cursorFrames) % cursorFrames;
            if(cursorFrame == 3 && cursorFrames == 5) {
               cursorFrame = 4;
            }
         }

         Engine.sprites[21].setMode(0);
         // The ticker steps every 200 ms, or at once on a full repaint.
         if(System.currentTimeMillis() - lastTickTime > 200L || !redrawNeeded) {
            lastTickTime = System.currentTimeMillis();
            if(textDelay > 0) {
               --textDelay;
            } else {
               textDelay = 0;
            }

            // textDelay holds the text for 20 steps at its start, drawn textDelay * 5 pixels
            // further right; then textIndex advances one character per step and wraps to 0 with a
            // new delay at the end of hintText.
            if(textDelay == 0) {
               ++textIndex;
            }

            if(textIndex >= hintText.length()) {
               textIndex = 0;
               textDelay = 20;
            }

            // At most 30 characters show: with hintText 40 long and textIndex 15, overflow is 5
            // and the window is substring(15, 40).
            int overflow = 0;
            if(textIndex + 30 > hintText.length()) {
               overflow = textIndex + 30 - hintText.length();
            }

            Engine.setClip(0, 14, 128, 14);
            Engine.setColor(14727280);
            Engine.graphics.fillRect(0, 14, 128, 14);
            Engine.sprites[21].drawString(Engine.graphics, hintText.substring(textIndex, textIndex + 30 - overflow), 2 + textDelay * 5, 24, 6);
            Engine.setClip(0, 0, 128, 160);
            // After 20 frames on this screen the marquee moves 4 pixels per step, from 108 to
            // -148.
            if(sinceAction > 20) {
               marqueeOffset -= 4;
            }

            if(marqueeOffset < -148) {
               marqueeOffset = 108;
               marqueeDone = true;
            }

            Engine.setClip(15, 148, 90, 12);
            Engine.setColor(10504192);
            Engine.graphics.fillRect(15, 148, 90, 12);
            Engine.sprites[21].drawString(Engine.graphics, Engine.getLabel(163 + cursorFrame), marqueeOffset, 161, 36);
            Engine.setClip(0, 0, 128, 160);
         }

         // The submit icon shows once answerReady is set, unless column 6 of the level row is
         // non-zero.
         if(dialogMode == 0 && showHud && LevelData.levelTable[levelIndex][6] == 0 && answerReady) {
            Engine.sprites[11].draw(Engine.graphics, 13, 109, 143, 0);
         }

         switch(puzzleType) {
         case 1:
            if(levelIndex == 0) {
               panelX = 0;
            } else {
               panelX = -20;
            }

            // The keypad is skipped on frames where nothing changed, that is after a full draw
            // with no press pending.
            if(redrawNeeded && !inputActive) {
               break;
            }

            Engine.sprites[12].draw(Engine.graphics, 2, 23, 85 + panelX, 0);
            Engine.sprites[12].draw(Engine.graphics, 3, 23, 85 + panelX, 0);
            if(dialogMode == 0 && inputActive) {
               if(cursorPos != 0 && cursorPos < 10) {
                  Engine.sprites[12].draw(Engine.graphics, 4 + cursorPos, 23, 85 + panelX, 0);
               }

               inputActive = false;
            }

            Engine.graphics.setColor(16711680);
            // Highlight: frame 1 for delete, frame 4 + cursorPos for a digit key.
            if(cursorPos == 10) {
               Engine.sprites[12].draw(Engine.graphics, 1, 23, 85 + panelX, 0);
            } else {
               Engine.sprites[12].draw(Engine.graphics, 4 + cursorPos, 23, 85 + panelX, 0);
            }

            switch(inputMode) {
            case 0:
               if(digitCount != 0) {
                  Engine.sprites[20].setMode(0);
                  // Mode 0 shows up to six digits right-aligned at x 96 without leading zeros,
                  // each as frame 2 + digit: 407 draws 4 at x 76, 0 at x 86 and 7 at x 96.
                  if(typedValue / 100000 != 0) {
                     Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 1000000 / 100000, 46, 60 + panelX + 26, 0, 0, 0, 24);
                  }

                  if(typedValue / 100000 != 0 || typedValue / 10000 != 0) {
                     Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 100000 / 10000, 56, 60 + panelX + 26, 0, 0, 0, 24);
                  }

                  if(typedValue / 10000 != 0 || typedValue / 1000 != 0) {
                     Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 10000 / 1000, 66, 60 + panelX + 26, 0, 0, 0, 24);
                  }

                  if(typedValue / 1000 != 0 || typedValue / 100 != 0) {
                     Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 1000 / 100, 76, 60 + panelX + 26, 0, 0, 0, 24);
                  }

                  if(typedValue / 100 != 0 || typedValue / 10 != 0) {
                     Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 100 / 10, 86, 60 + panelX + 26, 0, 0, 0, 24);
                  }

                  Engine.sprites[20].drawFrame(Engine.graphics, 2 + typedValue % 10, 96, 60 + panelX + 26, 0, 0, 0, 24);
               }
               break;
            case 1:
               Engine.sprites[20].setMode(0);
               // Mode 1 draws four digits around a colon; the position equal to digitCount is left
               // blank and underlined while fewer than 4 digits exist, so digitCount 2 puts the
               // mark at x 46 + 16 + 5 = 67.
               if(digitCount != 0) {
                  Engine.sprites[20].drawFrame(Engine.graphics, 2 + digitList[0], 57, 57 + panelX + 3 + 26, 0, 0, 0, 24);
               }

               if(digitCount != 1) {
                  Engine.sprites[20].drawFrame(Engine.graphics, 2 + digitList[1], 65, 60 + panelX + 26, 0, 0, 0, 24);
               }

               if(digitCount != 2) {
                  Engine.sprites[20].drawFrame(Engine.graphics, 2 + digitList[2], 78, 57 + panelX + 3 + 26, 0, 0, 0, 24);
               }

               if(digitCount != 3) {
                  Engine.sprites[20].drawFrame(Engine.graphics, 2 + digitList[3], 86, 60 + panelX + 26, 0, 0, 0, 24);
               }

               Engine.sprites[20].drawString(Engine.graphics, ":", 61, 62 + panelX + 26, 0);
               Engine.setColor(13830666);
               if(digitCount < 4) {
                  Engine.fillRect(46 + (digitCount << 3) + (digitCount > 1?5:0), 60 + panelX + 7 + 26, 5, 2);
               }
            }

            // Keypad labels from LevelData.choices in rows of five, 14 pixels apart: choice 7 sits
            // in column 2 of row 1.
            for(int choice = 0; choice < LevelData.choices.length; ++choice) {
               int column = choice;
               if(choice > 4) {
                  column = choice - 5;
               }

               Engine.sprites[21].drawString(Engine.graphics, "" + LevelData.choices[choice] + "", 32 + 14 * column, 106 + choice / 5 * 14 + panelX, 6);
            }

            if(levelIndex == 0) {
               Engine.sprites[15].draw(Engine.graphics, 0, 64, 50, 0);
            }

            redrawNeeded = true;
            break;
         case 2:
         default:
            break;
         case 3:
            drawSlotRow();
            break;
         case 4:
            Engine.setColor(15257768);
            Engine.fillRect(0, 123, 128, 10);
            // The cursor arrow under the current container bobs between y 125 and 123.
            Engine.sprites[2].draw(Engine.graphics, 85, LevelData.slotPos[rowCursor][0], 115 + ((System.currentTimeMillis() & 512L) != 0L?10:8), 0);
            // While a pour plays, the play area is cleared and the animation stepped each frame;
            // when it finishes movingSlot becomes -1 and slotDone forces one more clear and full
            // repaint.
            if(movingSlot != -1) {
               Engine.setColor(15257768);
               Engine.fillRect(0, 28, 128, 75);
               slotSprites[movingSlot].sprite.animate();
               if(slotSprites[movingSlot].sprite.isFinished()) {
                  movingSlot = -1;
                  slotDone = true;
               }

               redrawNeeded = false;
            }

            if(slotDone) {
               Engine.setColor(15257768);
               Engine.fillRect(0, 28, 128, 75);
               slotDone = false;
               redrawNeeded = false;
            }

            // Containers are drawn as cell capacity - 1 at their fill level, with the amount
            // below, except the one whose pour is playing.
            if(movingSlot != 0 && !redrawNeeded) {
               slotSprites[0].sprite.sheet.drawCell(Engine.graphics, slotTargets[0] - 1, slotValues[0], LevelData.slotPos[0][0], LevelData.slotPos[0][1], 0);
               Engine.drawText(22, 0, "" + slotValues[0], LevelData.slotPos[0][0], LevelData.slotPos[0][1] + 10, 17);
            }

            if(movingSlot != 1 && !redrawNeeded) {
               slotSprites[1].sprite.sheet.drawCell(Engine.graphics, slotTargets[1] - 1, slotValues[1], LevelData.slotPos[1][0], LevelData.slotPos[1][1], 0);
               Engine.drawText(22, 0, "" + slotValues[1], LevelData.slotPos[1][0], LevelData.slotPos[1][1] + 10, 17);
            }

            if(movingSlot != 2 && !redrawNeeded) {
               slotSprites[2].sprite.sheet.drawCell(Engine.graphics, slotTargets[2] - 1, slotValues[2], LevelData.slotPos[2][0], LevelData.slotPos[2][1], 0);
               Engine.drawText(22, 0, "" + slotValues[2], LevelData.slotPos[2][0], LevelData.slotPos[2][1] + 10, 17);
            }

            Engine.drawText(22, 0, slotTargets[0] + "L", LevelData.slotPos[0][0], 115, 17);
            Engine.drawText(22, 0, slotTargets[1] + "L", LevelData.slotPos[1][0], 115, 17);
            Engine.drawText(22, 0, slotTargets[2] + "L", LevelData.slotPos[2][0], 115, 17);
            int moves = moveCount;
            int iconY = 30;
            int iconX = 65;
            int movesLabel = 83;
            int shownMoves = moves;
            Engine.sprites[11].draw(Engine.graphics, 28, 65, 30, 0);
            Engine.drawText(21, 1, Engine.getLabel(83) + " " + shownMoves, 85, 38, 3);
            // After each move the panel value bounces by 40 per frame: 190, 230, 250 (clamped,
            // speed reversed), 210, 170, then 150, where it stops.
            if(panelRunning) {
               if(shownMoves > 99) {
                  flashActive = true;
                  flashCount = 0;
                  panelRunning = false;
               } else {
                  panelY += panelSpeed;
                  if(panelY < 150) {
                     panelY = 150;
                     panelSpeed = 40;
                     panelRunning = false;
                  }

                  if(panelY > 250) {
                     panelY = 250;
                     panelSpeed = -40;
                  }
               }
            }

            int savedMode = Engine.sprites[22].getMode();
            Engine.sprites[22].setMode(1);
            Engine.sprites[22].setMode(savedMode);
            if(flashActive) {
               ++flashCount;
               if(flashCount > 20) {
                  flashCount = 0;
                  flashActive = false;
               }
            }

            if(flashActive) {
               Engine.drawText(22, 0, Engine.getLabel(62), 400, 300, 3);
            }

            redrawNeeded = true;
         }

         if(timeUp) {
            footer();
         }

         if(dialogMode != 0) {
            renderDialog();
            redrawNeeded = false;
            return;
         }
         break;
      case 8:
         // While resultShown is false the result is drawn, with the colored band, outcome text and
         // counts appearing after 5 frames; otherwise the retry prompt is drawn with the option
         // picked by resultChoice highlighted.
         if(!resultShown) {
            Engine.setColor(2231296);
            Engine.fillRect(0, 0, 128, 160);
            Engine.setColor(16512746);
            Engine.graphics.fillRect(10, 65, 110, 15);
            Engine.graphics.fillTriangle(119, 65, 10, 65, 65, 40);
            if(resultTimer > 5) {
               Engine.setColor(solved?502528:11538439);
               Engine.graphics.fillRect(15, 55, 100, 25);
            }

            Engine.setColor(16047793);
            Engine.graphics.fillRect(10, 80, 110, 35);
            Engine.graphics.fillArc(-30, 65, 80, 100, 45, 45);
            Engine.graphics.fillArc(80, 65, 80, 100, 90, 45);
            Engine.setColor(16174457);
            Engine.graphics.drawLine(38, 79, 10, 114);
            Engine.graphics.drawLine(39, 79, 11, 114);
            Engine.graphics.drawLine(92, 79, 119, 114);
            Engine.graphics.drawLine(91, 79, 118, 114);
            if(solved) {
               if(resultTimer > 5) {
                  Engine.sprites[22].drawString(Engine.graphics, Engine.getLabel(63), 64, 75, 3);
                  Engine.sprites[22].setMode(1);
                  Engine.sprites[22].drawString(Engine.graphics, Engine.getText(87), 16, 95, 6);
                  Engine.sprites[22].drawString(Engine.graphics, Engine.getText(88), 16, 105, 6);
                  Engine.sprites[22].setMode(0);
                  StageController.showLevelNumber(remainRetries, 112, 91, 8);
                  StageController.showLevelNumber(hits, 112, 101, 8);
               }
            } else if(resultTimer > 5) {
               Engine.sprites[22].drawString(Engine.graphics, Engine.getLabel(64), 64, 75, 3);
            }

            Engine.sprites[0].draw(Engine.graphics, 33, 64, 155, 0);
            // The continue prompt blinks after 10 frames once the points are drained, or on
            // failure.
            if((solved && remainRetries == 0 || !solved) && (System.currentTimeMillis() & 512L) != 0L && resultTimer > 10) {
               Engine.drawText(21, 1, Engine.getText(162), 64, 153, 33);
            }
         } else {
            Engine.setColor(-794710);
            Engine.fillRect(0, 0, 128, 160);
            Engine.sprites[19].draw(Engine.graphics, 8, 64, 80, 0);
            Engine.currentText = Engine.getLabel(40);
            Engine.sprites[20].setMode(1);
            Engine.textWidths = Engine.sprites[20].measure(Engine.currentText, 114, 0);
            Engine.sprites[20].drawText(Engine.graphics, Engine.currentText, Engine.textWidths, 64, 60, 0, 999, 3);
            Engine.sprites[19].drawFrame(Engine.graphics, resultChoice?7:6, 64, 83, 0, 0, 0, 3);
            Engine.sprites[19].drawFrame(Engine.graphics, resultChoice?6:7, 64, 101, 0, 0, 0, 3);
            Engine.sprites[19].drawFrame(Engine.graphics, 9, 63, 65 + 18 * (resultChoice?1:2), 0, 0, 0, 3);
            Engine.drawText(20, resultChoice?1:0, Engine.getText(6), 64, 86, 3);
            Engine.drawText(20, resultChoice?0:1, Engine.getText(7), 64, 104, 3);
         }
         return;
      case 9:
         Engine.setColor(0);
         Engine.fillRect(0, 0, 128, 160);
      }

   }

   /**
    * Finishes an attempt. With retryPending it keeps the loaded resources, recomputes the
    * countdown start and returns to state 3; otherwise it releases the level's sprites, hands
    * control back to an active stage and writes the outcome into levelState, levelStatus and the
    * engine flags.
    */
   public static void endLevel() {
      Engine.setScreen(-1, -1, false);
      listBottomY = 115;
      listTopY = 115;
      if(retryPending) {
         state = 3;
         if(levelRetries[levelIndex] <= 1) {
            startCount = maxRetries;
         } else if(levelRetries[levelIndex] > 1) {
            startCount = maxRetries - (levelRetries[levelIndex] - 1) * retryBonus;
         }

         if(remainRetries == maxRetries - retryBonus * 3) {
            streak++;
         } else {
            streak = 0;
         }

         if(streak >= 2) {
            startCount = remainRetries;
         }

         elapsedTicks = 0;
         resultTimer = 0;
         retryPending = false;
         // The panels' animations are restarted so the next result screen plays them from the
         // start.
         rightPanels[0].sprite.setAnim(30, 1);
         rightPanels[0].sprite.setPosition(64, 55);
         rightPanels[1].sprite.setAnim(31, 1);
         rightPanels[1].sprite.setPosition(64, 80);
      } else {
         // Teardown: shared sprites are dropped, then the sheets and sprites of this puzzle type.
         Sprite.tickAll(0);
         resultTimer = 0;
         hideTimer = 20;
         cursorSprite = null;
         timerSprite = null;
         answerSprite = null;
         hintSprite = null;
         Engine.sprites[15] = null;
         Engine.sprites[20].clearFrames();
         Engine.sprites[20].clearAnim();
         Engine.sprites[21].clearFrames();
         switch(puzzleType) {
         case 1:
            Engine.sprites[12] = null;
            break;
         case 2:
         default:
            break;
         case 3:
            for(int i = 0; i < slotCount; ++i) {
               slotSprites[i] = null;
            }
            break;
         case 4:
            for(int i = 0; i < 3; ++i) {
               slotSprites[i] = null;
            }

            sequenceIndex = 0;
            Engine.sprites[14] = null;
         }

         // In a stage that is not paused, screen 4 is opened with stageActor as parent and screen
         // 6 queued next.
         if(Engine.inStage && !Engine.paused) {
            Engine.stageParent = Engine.stageActor;
            Engine.nextScreen = 6;
            Engine.openScreen(4);
         }

         int[] ls = levelState;
         // The element is read before the right side runs, so the result is the old value minus
         // its low two bits: 7 becomes 7 - 3 = 4; levelFlags is ORed in afterwards.
         ls[levelIndex] -= levelState[levelIndex] &= 3;
         levelState[levelIndex] |= levelFlags;
         levelStatus[puzzleType] = firstVisit?1:0;
         if(dialogDone) {
            dialogDone = false;
         }

         // A solved level gets bit 4 and counts toward completedLevels only the first time;
         // outside a stage the engine's solved and done flags are set.
         if(solved) {
            if((levelState[levelIndex] & 4) == 0) {
               levelState[levelIndex] |= 4;
               ++completedLevels;
            }

            if(!Engine.inStage) {
               Engine.levelSolved = true;
               Engine.levelDone = true;
            }
         } else {
            // A failure sets bit 8, plays sound 101 and, when the level's info actor has typeId
            // 105, sets its flag 256.
            Engine.playSound(101);
            levelState[levelIndex] |= 8;
            if(levelInfo != null && levelInfo.typeId == 105) {
               levelInfo.flags |= 256;
            }
         }

         Engine.presses = 0;
      }
   }

   /**
    * Raw flag word of a level, with bit 4 for solved and bit 8 for failed as set by endLevel.
    */
   static int getLevelState(int levelId) {
      return levelState[levelId];
   }

   /**
    * Linear scan of LevelData.bonusLevels; false when the list is empty.
    */
   private static boolean isBonusLevel(int levelId) {
      for(int i = 0; i < LevelData.bonusLevels.length; ++i) {
         if(levelId == LevelData.bonusLevels[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Leave dialog input: up or down toggles dialogChoice; confirm with it false closes the dialog
    * back to the description, and with it true requests teardown, where the level is recorded as
    * failed since solved is still false.
    */
   private static void updateDialog() {
      if(Engine.needsSetup) {
         if(dialogMode != 1) {
            Engine.setScreen(2, -3, false);
         }

         switch(dialogMode) {
         case 1:
            waitingInput = false;
         }

         Engine.needsSetup = false;
      }

      if(!waitingInput) {
         int key;
         if((key = Engine.readKey()) == 8 || key == 1 || key == 14 || key == 2) {
            dialogChoice = !dialogChoice;
         }

         if(!dialogChoice) {
            if(key == 11 || key == 5 || key == 18) {
               dialogMode = 0;
               Engine.currentPending = null;
               Engine.needsSetup = true;
               Engine.refreshMenu();
               return;
            }
         } else {
            if(key == 11 || key == 5 || key == 18) {
               pendingState = 9;
               dialogDone = true;
               Engine.currentPending = null;
               Engine.needsSetup = true;
            }
         }

      }
   }

   private static void renderDialog() {
      Engine.setOverlayColor(-1728053248);
      Engine.fillOverlay(Engine.graphics, 0, 0, 128, 160);
      if(Engine.needsSetup) {
         return;
      }

      int labelId = -1;
      int labelY = -1;
      if(waitingInput) {
         Sprite overlaySprite = null;
         overlaySprite.update(Engine.frameTick);
         overlaySprite.animate();
         if(overlaySprite.isFinished()) {
            waitingInput = false;
            return;
         }
      } else {
         // The dialog text and backdrop are drawn only for dialogMode 1, the leave dialog.
         switch(dialogMode) {
         case 1:
            labelId = 84;
            labelY = 50;
         }

         if(labelY != -1) {
            Engine.setColor(-794710);
            Engine.fillRect(0, 0, 128, 160);
            Engine.sprites[19].draw(Engine.graphics, 8, 64, 80, 0);
         }

         if(labelId != -1) {
            Engine.currentText = Engine.getLabel(84);
            Engine.sprites[21].setMode(1);
            Engine.textWidths = Engine.sprites[21].measure(Engine.currentText, 111, 0);
            Engine.sprites[20].drawText(Engine.graphics, Engine.currentText, Engine.textWidths, 64, 60, 0, 999, 3);
         }

         // The two options are texts 6 and 7; dialogChoice true highlights the first at y 83,
         // false the second at y 101.
         if(dialogMode == 1) {
            Engine.sprites[19].drawFrame(Engine.graphics, dialogChoice?7:6, 64, 83, 0, 0, 0, 3);
            Engine.sprites[19].drawFrame(Engine.graphics, dialogChoice?6:7, 64, 101, 0, 0, 0, 3);
            Engine.sprites[19].drawFrame(Engine.graphics, 9, 63, 65 + 18 * (dialogChoice?1:2), 0, 0, 0, 3);
            Engine.drawText(20, dialogChoice?1:0, Engine.getText(6), 64, 86, 3);
            Engine.drawText(20, dialogChoice?0:1, Engine.getText(7), 64, 104, 3);
         }

      }
   }

   /**
    * Score line and softkey icons shared by the description and puzzle screens; the extra icons
    * depend on Engine.lastCommand and Engine.screenId.
    */
   private static void footer() {
      Engine.drawText(22, 0, Engine.getLabel(65) + "  " + score, 15, 4, 20);
      Engine.sprites[0].draw(Engine.graphics, 33, 64, 155, 0);
      if(Engine.lastCommand == -3) {
         Engine.sprites[0].draw(Engine.graphics, 1, 0, 155, 0);
      }

      if(Engine.screenId == 4) {
         Engine.sprites[11].draw(Engine.graphics, 11, 109, 143, 0);
      }

   }

   /**
    * Clears the slot choice, so nothing can be submitted until a slot is confirmed again.
    */
   private static void resetSelection() {
      selectedSlot = -1;
      answerReady = false;
      focusSlot = 0;
   }

   /**
    * Draws the focus arrow every frame, shifting 1 pixel with the 512 ms blink, but the slots and
    * their labels only on a full repaint.
    */
   private static void drawSlotRow() {
      Engine.setColor(15257768);
      Engine.fillRect(1, 35, 20, 70);
      Engine.sprites[2].draw(Engine.graphics, 84, slotSprites[focusSlot].x + 8 + ((System.currentTimeMillis() & 512L) != 0L?1:0), slotSprites[focusSlot].y - 5, 0);
      if(redrawNeeded) {
         return;
      }

      // Label ids for slot texts are given for levels 12, 5 and 1; slot i uses labelBase + i.
      int labelBase = -1;
      if(levelIndex == 12) {
         labelBase = 4176;
      } else if(levelIndex == 5) {
         labelBase = 4183;
      } else if(levelIndex == 1) {
         labelBase = 4180;
      }

      // The selected slot uses frame 86 and text style 0, the others frame 85 and style 1.
      for(int i = 0; i < slotCount; ++i) {
         if(selectedSlot == i) {
            Engine.sprites[11].draw(Engine.graphics, 86, slotSprites[i].x, slotSprites[i].y, 0);
            Engine.drawText(22, 0, Engine.getLabel(labelBase + i), slotSprites[i].x + 25, slotSprites[i].y + 10, 3);
         } else {
            Engine.sprites[11].draw(Engine.graphics, 85, slotSprites[i].x, slotSprites[i].y, 0);
            Engine.drawText(22, 1, Engine.getLabel(labelBase + i), slotSprites[i].x + 25, slotSprites[i].y + 10, 3);
         }
      }

      redrawNeeded = true;
   }

   /**
    * Restores the container puzzle's start: container 0 full again, the others empty, nothing
    * picked, no moves and every container back at height 90.
    */
   private static void resetSequence() {
      slotValues[0] = LevelData.slotDefaults[slotGroup][0];
      slotValues[1] = 0;
      slotValues[2] = 0;
      pickedSlot = -1;
      moveCount = 0;
      if(firstPicked != -1) {
         LevelData.slotPos[firstPicked][1] = 90;
         firstPicked = -1;
      }

      for(int i = 0; i < 3; ++i) {
         LevelData.slotPos[i][1] = 90;
      }

      answerReady = false;
   }

   static {
      // Initial values for fields shared across levels; levelState gets one entry per row of
      // levelTable, and cursorFrames 2 makes the puzzle marquee alternate between two labels.
      new Random();
      scrollStep = 0;
      bonusOffset = 0;
      listBottomY = 130;
      listTopY = 130;
      listLength = 0;
      hideTimer = 20;
      marqueeX = 108;
      answerReady = false;
      marqueeDone = false;
      cursorFrame = 0;
      cursorFrames = 2;
      unusedFlag = false;
      dialogChoice = false;
      levelState = new int[LevelData.levelTable.length];
      resultTimer = 0;
      bonusEnabled = false;
      resultChoice = false;
      cursorPos = 0;
      inputActive = false;
      panelX = 0;
      rowCursor = 0;
      slotDone = false;
   }
}
