/*
 * Holds the state of one level screen in static fields. Some fields are public so other classes
 * can read or write them, such as phase, level, bestScore, currentFrame and keyTable. The static
 * initializer runs once and fills in default flags, screen coordinates, direction tables and board
 * and path tables. loadLevel is then called for each level. It obtains an off-screen image and
 * Graphics, derives the stage counter and per-level values from stored tables, and resets the
 * per-level flags. It ends with phase at 3, so phase only reaches 3 when every step before it has
 * finished without throwing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads level tables through FrameSink (levelData, layoutTable, slotPositionsX, slotPositionsY),
 * so FrameSink must be initialized before the static block below can run.
 */
final class Score implements FrameSink
{
    /**
     * loadLevel sets this to 1 while it resets state and to 3 as its very last step.
     */

    /**
     * loadLevel sets this to 1 while it resets state and to 3 as its very last step.
     */
    // flags/ints/storage referenced by methods of this class.
    /**
     * Screen that update dispatches on. Within update it is only assigned when a transition
     * finishes, so code that writes it directly bypasses the transition branch.
     */
   /**
    * Selects the branch of the switch in `render`. Phases 4, 5 and 6 go through the off-screen
    * swap, phase 8 never gets sprite 73 as a backdrop, and any value without a case draws only the
    * backdrop and the fade.
    */
	/**
	 * Set back to savedPhase whenever handleInput leaves the screen, either by key 19 or by
	 * declining the prompt while counter is 0.
	 */
    public static int phase;
    /**
     * Pending phase, where zero means none. Any nonzero value left at the end of update starts a
     * transition. The transition branch then returns early on each call until it copies this value
     * into phase and sets it back to zero.
     */
    /**
     * Set to 3 by resetLevel when a level is retried.
     */
    /**
     * Set to 8 once the transfer puzzle has stayed solved for more than 25 frames.
     */
    /**
     * Set to 8 when the sliding or stacking puzzle is solved.
     */
    /**
     * Set to 8 by both update methods once their puzzle is finished.
     */
    /**
     * Set to 8, together with gameOver2 and finished, when either puzzle ends solved.
     */
    /**
     * Set to 8, together with gameOver2 and finished, when the slot or line game is won.
     */
    public static int state;
    /**
     * Set to 4 together with state when the loading phase is left after a key press.
     */
    private static int defaultMode;
    /**
     * Holds column 0 of the level's levelData row, and loadLevel uses it as an index into
     * keyTable, so it must lie between 0 and 34.
     */
    /**
     * Selects the puzzle kind for both the region-building switch and the per-step input switch;
     * values with no case, such as 20, 26 and 30, register no kind-specific regions and get no
     * per-step handling here.
     */
	/**
	 * Picks the screen that render draws; values without a case (0, 20, 26, 30 and anything
	 * outside 1 to 34) draw only the shared layers at the end.
	 */
    /**
     * Puzzle kind of the current level. It selects the setup run at loading step 21 and the reset
     * run when loading is left. update never assigns it, so it must already hold the right kind
     * before loading reaches step 21.
     */
   /**
    * In phase 4 the value 4 overrides the per-level picture, in phase 5 it picks the title, sprite
    * and menu item set, and in phase 6 it decides whether the live graphics are restored before
    * `render2`.
    */
    /**
     * Puzzle kind: selects the cleanup branch in resetLevel, indexes keyTable, and sets the digit
     * offset in drawCounter, where kinds 9, 17 and 19 skip the 3-pixel shift.
     */
    /**
     * Selects which case of the evaluation switch judges the attempt. Values with no case, such as
     * 12 or 20, fall to the default branch and leave solved as it was. Case 7 always fails.
     */
    private static int cursorIndex2;
    /**
     * Row index into FrameSink.levelData, also used to pick a music track (10 + level % 5); levels
     * 23 and 34 additionally animate optionPanel during digit entry.
     */
	/**
	 * Chooses the decoration spot on screen 1, the label strings on menu layout 2, and the title
	 * string and levelTable row used by the shared layers.
	 */
    /**
     * Row index into FrameSink.levelTable and attemptCounts. It is also multiplied by 12 to reach
     * the level's block of string ids used for points.
     */
	/**
	 * Selects a block of 12 body strings in drawMenu: string 4101 + level * 12 + (currentStage -
	 * 2).
	 */
    /**
     * Index into failCounts, so it must stay below 100.
     */
    public static int level;
    /**
     * Holds column 2 of the current level's levelData row.
     */
    /**
     * Goal for the current puzzle. Depending on the kind it is taken from column 2 of the level
     * row or from a per-puzzle target table such as codeTargets, slotTargets or jugTargets.
     */
    /**
     * The goal value. Cases 1, 3 and 4 compare it with the player's entry. In case 6 the chain
     * must reach piece 4 after exactly 5 - targetValue links.
     */
    /**
     * Amount that updateTurn compares against the slot amounts in dragX to decide that the round
     * is solved.
     */
    private static int targetValue;
    /**
     * Parsed from the lookup string at 4096 + level * 12 each time a level is loaded.
     */
    /**
     * Parsed in phase 3 from string id 4096 + level * 12, the entry just before the base and
     * penalty entries.
     */
	/**
	 * Only its last two decimal digits are shown, by drawTimer.
	 */
    public static int bestScore;
    /**
     * Set when a stroke starts or while a palette slot is held; only `resetSelection2` clears it.
     */
    public static boolean needsRedraw = true;
    public static boolean finished = false;
    private static boolean stageCleared;
    /**
     * When true, the next resetLevel call restarts the same level instead of returning to the
     * menu, and resetLevel clears it.
     */
    private static boolean retrying;
    /**
     * Holds column 5 of the current level's levelData row.
     */
	/**
	 * Values 0 to 9 pick a blinking highlight in a two-row grid of five; 10 picks a separate
	 * highlight; any other value draws the base panel only.
	 */
    private static int bannerIndex;
    /**
     * Loading step counter. Phase 2 increments it once per call and acts only on 3, 6, 9, 12, 15,
     * 18, 21 and 24. update never resets it, so which steps run depends on the value it holds when
     * loading starts.
     */
   /**
    * Progress numerator of the phase 2 loading bar, used as `frameCount + 1` against `cursorRow4`.
    */
    private static int frameCount;
   /**
    * Divisor of the phase 2 progress formula, so it must be non-zero whenever `phase` is 2.
    */
    private static int cursorRow4;
    /**
     * Holds the frame sprite passed to loadLevel, and is replaced on every load.
     */
    /**
     * Examined at level end: a frame of kind 105 starts a DialogScene from its params 7, 8 and 16.
     */
    public static Sprite currentFrame;
    /**
     * Holds the sprite passed to loadLevel as its third argument.
     */
    private static Sprite assets;
	/**
	 * Bonuses left to spend; spending decrements it only after checking it is positive, so it does
	 * not go below zero here.
	 */
    public static int bonusCount;
    /**
     * Stage value taken from initializedLevels with its 4 or 8 flag removed, or forced to 3 when
     * GameCanvas.gameOver is set.
     */
	/**
	 * Number of opened pages, capped at 3 when a bonus is spent. Page s is open when counter >= s
	 * - 1, so page 2 needs 1, page 3 needs 2 and page 4 needs 3. It also picks the background
	 * frame in drawTitle.
	 */
    private static int counter;
	/**
	 * Indexed by unit or slot number on the menu screens; on screen 2 the same array is walked as
	 * a chain through prevEntity.serial.
	 */
    /**
     * Piece list shared by most puzzle kinds. Each setup replaces the whole array, so its length
     * and contents depend on cursorIndex2: for example twice the cell count for kind 5, eight for
     * kind 2 and the stack height for kind 10.
     */
    /**
     * Per-puzzle sprite array; resetLevel nulls only the leading entries the current kind used, so
     * it must be at least that long.
     */
    /**
     * Puzzle pieces. Cases use their x, y, angle, idx and the nextEntity links whose serial is the
     * index of the next piece.
     */
    /**
     * Shared by every screen here; for restorePositions and handleInput, entry k plus cellCount
     * holds the start copy of piece k, so the array needs at least twice cellCount entries.
     */
    /**
     * Shared by the stack and row panels; array index i always matches pieces[i].index, so list
     * links can be followed back to array slots.
     */
    /**
     * Entities shared by every layout; serial holds each entity's own index, which turns
     * prevEntity and nextEntity links back into array indices.
     */
    /**
     * Slot-indexed pieces shared by all puzzles: the sliding slots, the stacking pieces (indexed
     * by serial), and the sprites that replay a toggled grid line.
     */
    private static Sprite[] pieces;
    /**
     * Slot 0 is animated when solved and slot 1 when failed, each only once panelY has reached 0.
     */
    private static Sprite[] buttonSprites;
    private static Sprite[] pairCellsB;
    /**
     * Five animations for the transfer puzzle: 0 and 1 are the warnings for rows 1 and 2, 3 and 4
     * are the warnings for rows 0 and 1, and 2 is drawn in place of the carrier once solved.
     */
    private static Sprite[] bonusSprites;
	/**
	 * While introPlaying is set, drawMenu updates and paints this every frame and skips the rest
	 * of the screen until isDone reports true.
	 */
    private static Animation startSprite;
    private static Animation introAnim;
    private static Animation nextButton;
    private static Animation panel;
    private static Animation iconSprite1;
    private static Animation dialog;
    private static Animation iconSprite3;
    public static Animation cursorSprite;
    /**
     * Cleared together with `hasEvent` whenever either screen is left through its exit key.
     */
    private static Animation pendingEvent;
    private static Animation markerSprite;
    private static Animation highlightSprite;
    private static Animation hintSprite;
    private static boolean gameOver2;
    private static boolean fadeActive;
    private static boolean gameOver3;
    public static boolean gameOver = false;
    public static boolean skipActive;
    public static Animation skipAnimation;
    public static int lastWorld;
    public static int lastStage;
    private static boolean exitRequested;
    private static boolean panelVisible;
    private static boolean demoMode;
    private static boolean menuOpen;
    /**
     * Cleared whenever a game is quit with key 17 or the event-304 action.
     */
    private static boolean active;
    public static boolean resultShown;
    private static boolean soundPending;
    private static boolean timerRunning;
    /**
     * Transition counter. update zeroes it whenever it starts a transition. It only moves by the
     * step while it is below -12582912 and not equal to -16777216.
     */
    private static int confirmed;
    /**
     * Has 35 entries (11 * 3 + 2), and loadLevel reads the entry at cursorIndex2, treating the
     * value 1 as "awaiting input".
     */
    /**
     * One entry per puzzle kind, written as 1 or 0 from keyFlag by resetLevel; cursorIndex2 must
     * stay below 35.
     */
    public static int[] keyTable = new int[11 * 3 + 2];
    private static boolean awaitingInput;
    private static boolean animating2;
    private static boolean blinking;
    private static boolean fastMode;
    private static boolean animating3;
    private static boolean confirmed2 = false;
    /**
     * Frame count for the overflow message; drawCounter hides the message once the count passes
     * 20.
     */
    private static int selectedKey;
    /**
     * Off-screen image that loadLevel never leaves null: it falls back to a blank 176 x 220 image
     * when loading fails.
     */
    private static Image background;
    /**
     * Drawing surface for the off-screen buffer, taken from Animation.loadGraphics or else from
     * background's own Graphics.
     */
   /**
    * Off-screen target that phases 4, 5 and 6, and the first frame of phase 8, draw their static
    * content into.
    */
    private static Graphics bufferGraphics;
   /**
    * Holds the real screen graphics while `GameCanvas.graphics` points at `bufferGraphics`, and
    * each buffered branch copies it back before drawing overlays.
    */
    /**
     * drawGrid and drawStatus point GameCanvas.graphics here before painting, so any later drawing
     * that frame also lands in this buffer.
     */
    private static Graphics backBuffer;

    /**
     * Set to true twice by loadLevel, once during the reset and again after phase becomes 3.
     */
    /**
     * Starts true and is set true again when the arrangement puzzle is finished by key 17 or
     * region 304.
     */
	/**
	 * Starts true; screens 1, 2 and 4 clear it after their one-time draws, so those draws happen
	 * once until it is set true again.
	 */
	/**
	 * drawTimer draws only while this is set; leaving the screen sets it again.
	 */
    /**
     * While true, the next draw call paints a one-time frame onto whatever GameCanvas.graphics is
     * at that moment, then clears the flag before redirecting to backBuffer.
     */
    /**
     * While true, the next draw call paints its one-time frame into whatever Game.graphics is at
     * that moment, before Game.graphics is switched to backBuffer.
     */
    /**
     * While true, drawSelection draws the title frame once, before it switches Game.graphics to
     * the back buffer, and then clears this flag.
     */
    public static boolean firstFrame = true;
    /**
     * Counts level loads, but only when the level's stored state has neither the 4 nor the 8 bit
     * set.
     */
    public static int attempts;
    public static int completions;
    /**
     * Also the stacking move counter; resetTiles zeroes it and drawTiles prints it.
     */
    // moves made in the current puzzle
    private static int bannerShown;
    /**
     * Incremented on every call in phases 2 and 3. Phase 3 zeroes it once, in the same block that
     * computes the points.
     */
    public static int progress = 0;
    /**
     * Bonus value read from the lookup string at 4097 + level * 12.
     */
    private static int hasBonus3;
    /**
     * The full bonus reduced by decrement once for each recorded attempt, with at most three
     * reductions.
     */
    private static int bonusCountdown;
    /**
     * Amount taken off the bonus per attempt, read from the lookup string at 4098 + level * 12.
     */
    private static int decrement;
    /**
     * The bonus reduced by one step less than bonusCountdown for one to three attempts: no
     * reduction up to one attempt, and three reductions once there are more than three.
     */
    private static int currentLevel;
    private static int bonusStartTick;
    public static int bonusScore = 0;
    /**
     * Indexed directly by level in loadLevel, so any level index passed there must be below 100.
     */
    /**
     * Attempt count per level, indexed directly by level, so only levels 0 to 99 fit. Scoring caps
     * its effect at three penalties.
     */
    /**
     * Per-level attempt count indexed by level, so level must stay below 100; it sets how many
     * steps of decrement a retry takes off hasBonus3.
     */
    /**
     * Failures per level, indexed by level. The touch exit path caps an entry at 3, while the key
     * path at the result panel increments it without a cap.
     */
    public static int[] attemptCounts = new int[100];
    private static boolean bonusActive;
   /**
    * First visible text line in phase 4. The text block is shifted up 15 pixels per unit, and the
    * scroll arrows and thumb are derived from it.
    */
    private static int pageIndex;
   /**
    * Y of the scrolling text block in phase 4. It is reset to 126 whenever it falls outside the
    * scrollable range.
    */
    /**
     * resetLevel puts both listY and listTargetY back to 115.
     */
    private static int listY;
   /**
    * Y of scroll sprite frame 92 while item 347 is pressed. It is clamped to the range 126 to 326.
    */
    private static int listTargetY;
    private static int rightButtonY;
    private static int scrollLimit;
    private static int hintY;
   /**
    * Number of lines the phase 4 description wraps to, taken from the first element of
    * `measureText`'s result.
    */
    private static int itemCount;
   /**
    * Height of the black strips drawn at the top and bottom of the phase 4 screen. At zero, phase
    * 4 also draws the status and phase 8 shows its level text.
    */
    private static int barHeight;
    private static int itemCount2;
   /**
    * Lines visible per page in phase 4: 4 when exactly five lines remain from `pageIndex`,
    * otherwise 3.
    */
    private static int itemsPerPage;
    private static boolean bannerHidden;
    /**
     * Marks that the player has produced something to submit; the submit check at the end of
     * updatePlay requires it, and several kinds clear it during setup.
     */
    /**
     * Cleared by every reset and by a sliding pick; set by any action press in the grid, swap and
     * pairs puzzles.
     */
    /**
     * Raised when input changed the slot, walk or swap game this frame; updatePieces clears it on
     * every call and raises it only when its mode toggles.
     */
    private static boolean dirty;
    private static boolean initDone;
	/**
	 * Offset into the hint strings at 0x1c9; advanced every five seconds and wrapped by animCycle.
	 */
    private static int animFrame;
    private static int animCycle;
    private static int animDelay;
    private static int animIndex;
    private static int animSpeed;
    private static int animOffset;
    private static long lastAnimTime;
    /**
     * Number being typed when gridWidth is 0, built one decimal digit at a time.
     */
	/**
	 * Shown on screen 1 when scoreMode is 0, as up to six digits with leading zeros suppressed.
	 */
    private static int score;
    /**
     * Per-digit storage used when gridWidth is 1; the last slot written when full is index 3.
     */
    /**
     * Digits typed for the code kind. Setup allocates four slots and clears digitCount, and
     * digitLimit is chosen from the code's type.
     */
    /**
     * Four decimal digits, most significant first. For example {1,2,0,5} is read as 1205 and
     * compared with targetValue.
     */
    private static int[] digits;
    private static int digitLimit;
    /**
     * How many digits have been entered so far, bounded by digitLimit; it drives both deletion and
     * the banner position.
     */
    /**
     * Digit under the cursor. The cursor is drawn at x = 55 + 15 * digitCursor, so a reset puts it
     * back at x = 55.
     */
    private static int digitCount;
	/**
	 * Only tested for null here: together with skipFrame, a non-null value makes drawMenu skip one
	 * page frame.
	 */
    private static Animation counterSprite;
    private static Animation counterSprite2;
    private static boolean counterVisible;
    private static boolean counterMoving;
    private static boolean justEntered;
	/**
	 * On stage 1, picks which of the two option frames blinks: true blinks the one at x 48, false
	 * the one at x 98.
	 */
    public static boolean blinkOn;
    /**
     * One entry per levelData row, indexed by level. Values below 4 are plain stage numbers, while
     * the 4 and 8 bits act as flags that loadLevel strips off and that also stop attempts from
     * being counted.
     */
    /**
     * Per-level bit set: the two low bits are replaced by counter, bit 4 is set the first time
     * solved is true at level end, and bit 8 is set on the flagF and default paths that end
     * without it.
     */
    public static int[] initializedLevels;
    /**
     * Sized to match levelData, so it has one entry per level, just like initializedLevels.
     */
    public static int[] dirtyLevels;
    private static boolean levelsChanged;
    /**
     * Any non-zero value makes updatePlay delegate to updateStage and skip everything else,
     * including the end-of-step checks.
     */
	/**
	 * Page being shown. Stages 0 and 1 have their own drawing in drawMenu, and 2 to 4 are the
	 * paged views. It takes selectedStage only once that page passes the unlock test.
	 */
    public static int currentStage;
    private static int scoreMode;
    public static boolean stageFinished;
    private static boolean dropFlag;
    private static boolean bonusActive2;
    /**
     * Becomes true once the result timing has run out. Only then does the button with sprite code
     * 351 respond.
     */
    private static boolean resultFinished;
    /**
     * Frames counted since panelY settled at 0. The values 1, 36, 37, 38, 40 and 41 time the
     * result steps, and 5 gates the final exit.
     */
    private static int squareHeightCounter;
    private static boolean bonusAwarded;
    public static boolean isSelected;
    private static int gridTop;
    /**
     * Chooses the digit entry mode: 0 accumulates into score, 1 fills the digits array with range
     * checks.
     */
    /**
     * Mode 0 compares enteredNumber as a whole; mode 1 compares the four digits. Other modes
     * decide nothing.
     */
    private static int gridWidth;
    /**
     * Remembers which keypad cell the cursor left when it jumped to cell 10, so stepping back out
     * returns to that row.
     */
    private static int gridHeight;
    private static Animation bannerAnim;
    private static Animation optionPanel;
    private static int digitValue;
    /**
     * Keypad cursor: cells 0 to 4 are the first row, 5 to 9 the second, and 10 is the separate
     * cell that deletes a digit.
     */
    /**
     * Value 1 selects the point-and-angle table check. Any other value selects the overlap check,
     * which also indexes frameOutlines with it.
     */
    private static int gridCellY;
    /**
     * Armed by key 11 or 5 and consumed in the same step by the insert or delete logic; cursor
     * movement also clears it.
     */
    private static boolean digitEntry;
    /**
     * Row of FrameSink.shapes whose polygons checkAllMatched tests the pieces against.
     */
    private static int cellCount2;
    /**
     * Pieces with index below cellLimit - 1 are the candidates searched when moving the selection
     * between pieces.
     */
    /**
     * Number of leading pieces that initLayout reads from FrameSink.layouts and links together;
     * must be at least 1 because piece 0 is always read.
     */
    private static int cellLimit;
    /**
     * Index of the piece at the head of the doubly linked draw list formed by each piece's prev
     * and next; the head has a null prev.
     */
    private static int activeIndex;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
	/**
	 * Counts the intro frames on screen 2 up to 26, then stays there.
	 */
    private static int introAnimStep;
    /**
     * True while a piece is picked up: direction keys then move the piece itself instead of the
     * selection.
     */
    private static boolean cursorActive;
    private static int patternIndex;
    /**
     * Shape of the touch box for each choice unit: 0 is 30 by 40 starting 30 left of the piece, 1
     * is 70 by 110, 2 is 100 by 22 starting 15 left.
     */
    private static int layoutMode;
    /**
     * Unit confirmed by key 11 or 5, or -1 when none; only this unit's sprite animates.
     */
    private static int focusedUnit;
    private static int activeUnit;
    /**
     * Number of choice units in kind 3; indexes pieces and is the modulus for cyclic stepping.
     */
    private static int boardTop;
    private static int cellFrame;
    /**
     * The three-jug kind keeps amounts here. fillLevels starts with only jug 0 filled, while
     * goalLevels holds all three values of the puzzle's setup row.
     */
    /**
     * Case 4 compares these with targetValue. With panMode 0 both entries must match; with a
     * positive mode only entry 0 must.
     */
    /**
     * Current amount held in each of the three slots; entry 0 starts from FrameSink.startValues
     * and the others start empty.
     */
    /**
     * A value of 1 hides that slot's marker in drawGrid's two-column strip.
     */
    private static int[] dragX;
    /**
     * Capacity of each slot: a transfer stops when the destination amount reaches it, and a slot
     * already at it cannot be chosen as a destination.
     */
    private static int[] colBuffer;
    private static int puzzleIndex;
    /**
     * Picks a row of FrameSink.layouts. Each option there lists {piece, gridX, gridY, angle}
     * entries in units of 10 pixels.
     */
    private static int layoutIndex;
    private static int moveStep;
    /**
     * Start row for resetRound; when 0, both slots 0 and 1 must equal targetValue to win, and when
     * above 0, only slot 0 must.
     */
    private static int dragX2;
    /**
     * Slot picked by this frame's confirm key, or -1 when no pick is pending.
     */
    private static int dragY;
	/**
	 * On screen 4, the slot whose sprite animation is playing, or -1 when none is.
	 */
    /**
     * Slot whose piece sprite plays the transfer animation, or -1; while it is not -1, the confirm
     * key no longer picks a slot.
     */
    private static int hintCount;
    /**
     * Number of transfers made in the round, held at 99 once it passes 98.
     */
    private static int cursorFrames;
    /**
     * Source slot currently lifted, or -1 when none is lifted.
     */
    private static int clearedLevels;
    /**
     * Destination slot picked while a source is lifted; updateTurn sets it and consumes it in the
     * same call, so it is -1 between calls.
     */
    private static int dragSteps;
    /**
     * Highlighted slot, kept in 0..2 by modular stepping.
     */
    private static int menuChoice;
    /**
     * Step subtracted from the lifted slot's y each frame; flips sign to make it bob.
     */
    private static int bobDirection;
    private static int baseY;
    private static int pattern;
    /**
     * Number of movable pieces; their start copies follow them in pieces at the same index plus
     * this count.
     */
    private static int cellCount;
    /**
     * Limit on pieces moved away from their start place; once colCount reaches it, a piece still
     * at its start can no longer be picked up.
     */
    private static int colCountX;
    /**
     * Selected piece in the carry screen; handleInput changes it and the cursor follows it.
     */
    private static int activeCell;
    private static int activeRow;
    /**
     * True once the computer has chosen its row and moveCount for the current turn, so the choice
     * is made only once per turn.
     */
    /**
     * In the slot game, true once the opponent has chosen moveCount for the current turn, so that
     * choice is made only on the turn's first frame.
     */
    private static boolean dragging;
    private static boolean showHint;
    /**
     * Count of pieces away from their start place, recomputed on every drop.
     */
    private static int colCount;
    private static int flashTimer;
    /**
     * Signed step added to flagAF each drawn frame while boardChanged holds; flagAF is the digit
     * scale, where 100 is normal size.
     */
    /**
     * Set to 40, with flagAF 100 and boardChanged, whenever a move is made.
     */
    private static int flashDelay;
    private static boolean flashOn;
    private static int cellSize;
    private static int lastCursor;
    private static int lineWidth;
    private static int pointerX;
    private static int choiceIndex;
    private static int rangeMin;
    private static boolean rangeValid;
    private static int levelIndex;
    private static int dirState;
    private static boolean chainActive;
    /**
     * Serial of the first piece in case 6's chain, which is walked through nextEntity until piece
     * 4 is met.
     */
    private static int slotTotal;
    private static int sequenceIndex;
    private static int rowStartX;
    private static int originX;
    private static int offsetV;
    private static boolean slotsFull;
    private static int slotWidth;
    private static int matrixRows;
    /**
     * Number of segments started in matrix so far; the segment being drawn is row matrixCursor -
     * 1.
     */
    private static int matrixCursor;
    private static boolean matrixDone;
    /**
     * Each row holds one line segment as start x, start y, end x, end y in screen coordinates.
     */
    /**
     * Height comes from column 4 of the level row, which is also stored in rowCount; every row has
     * four entries.
     */
    private static int[][] matrix;
    private static int rowSel;
    private static int colSel;
    private static boolean selectionMade;
    private static int[][] points;
    /**
     * -1 means no extra marker is drawn.
     */
    private static int cursorDelta;
    private static int cursorCell;
    private static boolean cellPicked;
    private static int hintRow;
    /**
     * A 3x3 grid stored row by row. Index 4 is the centre, which must hold 4 while every row,
     * column and diagonal totals 12.
     */
    /**
     * Per grid cell 0..8, the piece index placed there, or -1 when empty; pieceUsed[p] is 1 while
     * piece p sits in some cell.
     */
    private static int[] magicSquare;
    private static int[] pieceUsed;
    /**
     * Row index 0 to 2 selected in the transfer puzzle; the touch crossing path only fires while
     * this is -1.
     */
    private static int choice;
    /**
     * Number of crossings started, incremented each time the carrier leaves and shown through
     * drawCounter.
     */
    private static int colOffset;
    /**
     * Bounds used only to clamp the dragged preview in drawStatus.
     */
    private static int boardLeft;
    private static int boardMinY;
    private static int titleX;
    private static int titleY;
    private static int boardWidth;
    private static int boardMaxY;
    /**
     * 0 means the row's piece is shown in the left column; 1 means it has left it.
     */
    private static int[] leftState;
    /**
     * Nonzero means the row's piece is shown in the right column.
     */
    private static int[] keyStates;
    private static int rowSpacing;
    private static int cellStep;
    private static int leftColX;
    private static int rowBaseY;
    private static int btnX;
    private static int btnY;
    private static int btnSize;
    /**
     * Left end of the carrier's travel; nextSlotTimer is reset to this value and clamped to it on
     * the way back.
     */
    private static int baseTimer;
    private static int slideTarget;
    /**
     * Right end of the carrier's travel; an outbound move clamps nextSlotTimer here and counts as
     * arrival.
     */
    private static int maxPos;
    private static int rightColX;
    /**
     * Index of the piece riding on the carrier, or -1 when it is empty.
     */
    private static int lastSlot;
    /**
     * Current x of the carrier, kept between baseTimer and maxPos.
     */
    private static int nextSlotTimer;
    /**
     * Extra pixels per frame added to the carrier's base step of 4; cleared on arrival.
     */
    /**
     * Added to the bar's per-frame step of 4 pixels, so extra presses during a move speed it up;
     * cleared whenever the bar stops.
     */
    private static int holdTimer;
    private static int titleBaseY;
    private static int msgX;
    private static int msgY;
    private static int dragOffX;
    private static int dragOffY;
    /**
     * Cases 17, 19 and 32 accept a win only while this is false.
     */
    /**
     * Shared by both puzzles: while true the carrier is sliding, and picking, unloading and new
     * trips are blocked.
     */
    private static boolean animating;
    /**
     * Outcome of the latest evaluation. It picks result sprite slot 0 (solved) or 1 (failed),
     * state 15 or 16, and which exit path runs.
     */
    private static boolean solved;
    /**
     * Set by the crossing puzzles (types 9, 17, 19 and 32) once everything is across; their delayed
     * exit counts frames from then on.
     */
    private static boolean crossed;
    private static boolean failed;
    /**
     * True while the carrier rests at or is leaving the left end, so the left column is the one
     * that can be loaded.
     */
    /**
     * True while the bar is on the left (barX 51). Picking then sets leftSlots entries to 1; while
     * false, picking clears colSet entries to 0.
     */
    /**
     * Which side the carrier is on in both puzzles: true at the left column, false at the right;
     * it flips only when a slide finishes.
     */
    private static boolean autoFill;
    /**
     * Per-row frame offset: 0 normal, 3 and 8 select warning animations, 5 selects the failed pose
     * drawn 20 pixels lower.
     */
    /**
     * Only entries 0 and 1 are ever set (to 8, 3 or 5) by updateMatchInput; drawMatchSlots indexes
     * them by slot column.
     */
    private static int[] hintMarks;
    /**
     * Counts consecutive frames a losing arrangement has held; it is reset only when no losing
     * arrangement is present.
     */
    /**
     * Counts consecutive frames of an unbalanced slot layout; reset to 0 as soon as the layout is
     * balanced again.
     */
    private static int scanIndex;
    /**
     * Counts frames during which the win condition holds; the round ends on the 16th such frame.
     */
    /**
     * Frames elapsed since the puzzle became solved.
     */
    /**
     * Frames counted while the last stacking column holds every piece; the win fires once it
     * passes 15.
     */
    /**
     * Counts frames after solved becomes true; the exit fires on the call where it first exceeds
     * 15, which is 16 solved frames when it starts at zero.
     */
    /**
     * Frames counted after a win is detected: the slot game finishes once it passes 20, the line
     * game once it passes 25. It starts again at 0 when a level is set up or reset.
     */
    private static int idleCounter;
    private static boolean fillMode;
    private static int[] pickOrder;
    private static int pickCount;
    /**
     * Index of the stack piece following the touch, or -1.
     */
    private static int grabbed;
    /**
     * Index of the first entity in the stack list; the first piece hit-tested, and the last one
     * drawn.
     */
    private static int listHead;
    /**
     * Left slot of the selected adjacent pair in the row puzzle; it only takes values 0 to 8, so
     * the pair never runs past slot 9.
     */
    private static int cursorPos;
    private static int cursorFrom;
    private static int cursorTo;
    /**
     * gapIndex and gapNext are the two adjacent empty slots the selected pair can be moved into.
     */
    private static int gapIndex;
    private static int gapNext;
    // index of the piece being moved, or -1
    private static int pickedIndex;
    /**
     * Type of the sliding piece in flight; its own slot reads 0 while it moves.
     */
    private static int selectedState;
    // index of the empty slot
    private static int anchorTile;
    // slot under the cursor
    private static int cursorTile;
    /**
     * Row of FrameSink.targetPatterns that the sliding puzzle must match.
     */
    private static int levelIndex2;
    /**
     * Number of leading pieces whose idx must match FrameSink.patterns[patternIndex].
     */
    /**
     * Number of slots in the sliding puzzle; the cursor and the loops run from 0 to cellCount3 -
     * 1.
     */
    private static int cellCount3;
    private static int baseX;
    private static int tileSpacing;
    private static int spriteBaseY;
    private static Animation hintSprite2;
    // current pixel x of the moving piece
    private static int slideX;
    // signed pixels-per-frame step towards the empty slot
    private static int pickCount2;
    // fixed pixel y of the moving piece
    private static int slideY;
    /**
     * Number of stacking pieces; the puzzle is solved when all of them sit in the last column.
     */
    private static int expectedChainLength;
    /**
     * Six entries, which the stack setup fills with 0, -1, -1, stackSize - 1, -1, -1.
     */
    /**
     * Entry 5 is the head of the chain counted in case 10.
     */
    private static int[] chainLinks;   // top piece of each of the three columns, then their bottom pieces
    // piece currently lifted, -1 when none
    private static int activeSlot;
    private static boolean pickActive;
    // column under the cursor
    private static int cursorColumn;
    // column the current piece was picked up from
    private static int pickColumn;
    private static int boardKind;
    // side length of the selected board
    private static int boardSize;
    private static int listSize;
    // below the board size one line direction, from there the other
    private static int gridCursor;
    // number of grid toggles performed
    private static int gridMoves;
    // row currently being animated (-1 = none)
    private static int gridRow;
    // column currently being animated (-1 = none)
    private static int gridColumn;
    // set after too many moves; input stops
    private static boolean gridSolved;
    /**
     * Working copy of the chosen layout, so moves never alter FrameSink.gridLayouts.
     */
    /**
     * Indexed [x][y] with values 0 or 1; drawGrid2 draws entry [col][row] at 63 + col * 15, 104 +
     * row * 15.
     */
    private static int[][] boardGrid;
    private static int squareIndex;
    // side length of matching grid
    private static int gridSize;
    /**
     * Pixel origin of the swap board; cell c is drawn at gridX + (c % gridSize) * 17, gridY + (c /
     * gridSize) * 17.
     */
    private static int gridX;
    private static int gridY;
    /**
     * First and second picked cells of the swap board, -1 when not yet picked; once both are set
     * the swap animation starts.
     */
    private static int matchFirst;
    private static int matchSecond;
    /**
     * Cell index under the swap-board cursor, row-major, from 0 to gridSize * gridSize - 1.
     */
    private static int matchCursor;
    /**
     * Plays the swap animation over the first picked cell; updateMatch waits for it to finish
     * before it exchanges the values.
     */
    private static Animation firstSprite;
    private static Animation secondSprite;
    /**
     * Working copy of the chosen FrameSink.magicSquares entry, allocated at its own size on each
     * setup.
     */
    /**
     * A squareSize by squareSize grid. Every row and column, and the anti-diagonal, must total
     * squareSize * (squareSize - 1).
     */
    /**
     * Indexed [col][row], the same order as boardGrid.
     */
    private static int[][] magicGrid;
    /**
     * First and second picks on the 5x5 pairs board, -1 when empty.
     */
    /**
     * -1 suppresses the per-frame drawing of this cell; otherwise the cell is left out of the
     * one-time frame and redrawn every frame instead.
     */
    // index 0..24
    private static int correctCell;
    /**
     * Compared against cell indexes like correctCell; while -1 the red cursor is shown, otherwise
     * bottomSprite and pairSprite1 are drawn instead.
     */
    private static int pairCol;
    /**
     * Cursor on the 5x5 pairs board, row-major, from 0 to 24.
     */
    // selection cursor cell index
    private static int cursorCell2;
    /**
     * 5 by 5 table in which every row starts as 0, 1, 2, 3, 4.
     */
    /**
     * A 5x5 board indexed [col][row]. Case 11 fails on any repeated value along a line from a
     * cell.
     */
    /**
     * 5x5 values read as [c % 5][c / 5]; two of them are exchanged when a pairs swap animation
     * ends.
     */
    // ---- Grid board ----
    private static int[][] cellOffsets;
    private static Animation pairSprite1;
    private static Animation bottomSprite;
    private static int cursorIndex;
    private static int moveCount2;
    /**
     * -1 marks an empty cell; any other value picks content frame 1 + value.
     */
    // ---- Slot Match ----
    private static int[] leftSlots;
    /**
     * Same indexing as leftSlots; 1 means the slot is available on the right side. Everything
     * starts at 0, so nothing is on the right until the bar unloads.
     */
    private static int[] colSet;
    private static int slotSpacing;
    private static int rowHeight;
    private static int leftSlotX;
    private static int slotY;
    private static int rightSlotX;
    // first selected slot index, -1 = none
    private static int pickedA;
    // second selected slot index, -1 = none
    private static int pickedB;
    /**
     * Bar position, kept within 51..91 by the clamps in updateMatchInput.
     */
    private static int barX;
    private static int barY;
    private static boolean leftUnlocked;
    private static boolean rightUnlocked;
    // ---- Path drawing ----
    private static int cursorCol;
    /**
     * Three rows of cell states: 0 empty, 1 marked but not committed, 2 taken.
     */
    /**
     * Cell states per row: 0, 1 and 2 select the sprite frame, and only 2 counts toward
     * completion; only rows 0 to 2 are read.
     */
    private static int[][] cells;
    /**
     * Taken-cell count per row, so cells[r].length - pathFilled[r] is that row's free count.
     */
    private static int[] pathFilled;
    /**
     * Number of cells marked 1 by the player; row changes are refused while it is non-zero, which
     * keeps every mark in cursorRow.
     */
    private static int pathPicked;
    /**
     * Sum of trip costs in the four-item puzzle; above 15 sets failed, and the solve check also
     * requires it to be at most 15.
     */
    private static int moveTotal;
    private static boolean sorting;
    private static boolean sorted;
    private static boolean sortFailed;
    private static int cellGap;
    private static int leftCol;
    private static int topRow;
    private static int sortMax;
    private static int sortY;
    private static int endX;
    private static int rightCol;
    /**
     * Carrier seats of the four-item puzzle as item indices, -1 when empty; selA always fills
     * before selB.
     */
    private static int selA;
    private static int selB;
    /**
     * Carrier x in the four-item puzzle, kept between sortMax at the left and endX at the right.
     */
    private static int slideX2;
    private static int slideY2;
    private static int dragStep;
    private static int dragLeftX;
    private static int dragTopY;
    private static int dragRightX;
    private static int dragIndex;
    /**
     * Carrier seats of the six-slot puzzle as slot indices, -1 when empty; dragSecond takes a slot
     * only when both it and dragFirst are above 3.
     */
    private static int dragFirst;
    private static int dragSecond;
    /**
     * Carrier x in the six-slot puzzle, moved 4 pixels per frame and clamped to 240 at the left
     * and 406 at the right.
     */
    private static int slideDragX;
    private static int slideDragY;
    /**
     * Slot currently held under the pointer in the six-slot puzzle, or -1; while it is set,
     * dragIndex holds the same slot.
     */
    private static int pickedIndex2;
    /**
     * Number of removed slots, so flags.length - lineMark is the number still free.
     */
    private static int lineMark;
    /**
     * 0 after the player commits a move, 1 after the opponent's turn ends.
     */
    private static int lastIndex;
    /**
     * Slots the player has marked but not yet committed; at most three.
     */
    private static int selectedCount;
    private static int freeSlots;
    /**
     * -1 while the direction buttons are armed for one step; any other value means the step was
     * taken and marks the frame dirty.
     */
    private static int dragState2;
    /**
     * Per six-slot index: 1 once the slot has left the left column, 0 while it is still there.
     */
    private static int[] leftSlots2;
    /**
     * Per six-slot index: 1 while the slot is present in the right column, 0 otherwise.
     */
    private static int[] colCheck;
    // slot states: 0 = free, 1 = selected, 2 = removed
    private static int[] flags;
    private static int bucketIndex;
    private static int bucketSelected;
    private static int bucketCursor;
    private static int bucketX;
    private static int bucketY;
    /**
     * A 5x5 grid stored row by row. Only the inner 3x3 block (rows and columns 1 to 3) must be 1.
     */
    /**
     * Visited flags of the 5x5 walk grid, indexed col + row * 5; 1 means visited.
     */
    private static int[] cellMarks;
    /**
     * Top-left pixel of the column of eight direction buttons; tileWidth and tileHeight give one
     * button's size and must not be zero.
     */
    private static int tileAreaX;
    private static int tileAreaY;
    private static int tileWidth;
    private static int tileHeight;
    private static int emptyTile;
    /**
     * Column and row steps of the eight walk directions, indexed by button row 0..7.
     */
    private static int[] dirDx;
    private static int[] dirDy;
    /**
     * Index of the last direction taken in the walk; while it is -1, no turn is counted.
     */
    	/**
    	 * Index 0 to 3 of the last direction button used; both grids write it, so it holds
    	 * whichever grid moved last.
    	 */
    private static int lastDir;
    /**
     * Current walk cell on the 5x5 grid.
     */
    private static int curCol;
    private static int curRow;
    private static int spinPosX;
    private static int spinPosY;
    /**
     * Number of turns taken in the walk, shown as TURNTIMES.
     */
    private static int spinStep;
    /**
     * 7x7 line board indexed x + y * 7: 0 is empty, 1..3 is the start or a path cell of that
     * piece, and 4..6 is a goal not yet reached.
     */
    private static int[] occupancy;
    /**
     * Horizontal edges, indexed x + y * 6 for the edge from column x to x + 1; the value is the
     * number of the piece that drew it.
     */
    private static int[] horizSlots;
    /**
     * Vertical edges, indexed x + y * 7 for the edge from row y to y + 1, holding the piece number
     * as horizSlots does.
     */
    private static int[] vertSlots;
    /**
     * Piece being drawn or chosen, 0..2.
     */
    private static int pieceIndex;
    private static int prevPiece;
    /**
     * Blocked flags for the four direction codes t1 = 1, 3, 5, 7 at index 0..3; 1 means that step
     * would leave the board.
     */
    private static int[] usedPieces;
    /**
     * x and y change of each direction code, indexed as usedPieces.
     */
    private static int[] rotateX;
    private static int[] rotateY;
    /**
     * x, y pairs of each piece's start cell; goalPos holds the goal cells the same way.
     */
    private static int[] startPos;
    private static int[] goalPos;
    private static int curX;
    private static int curY;
    /**
     * x, y pairs of each piece's path end, -1 when none is stored; switching pieces writes the
     * cursor here.
     */
    private static int[] pieceEnd;
    private static int checkX;
    private static int checkY;
    /**
     * Cursor before the last step, used to undo or refuse it.
     */
    private static int prevX;
    private static int prevY;
    /**
     * Rows 0..2 and rows 3..5 list the board cells each piece must cover in the two accepted
     * layouts.
     */
    private static int[][] groupCells;
    /**
     * Per piece, the direction code of each step taken, in order; pieceLength counts them.
     */
    private static int[][] placedCells;
    private static int[] pieceLength;
    /**
     * 1 once that piece's cursor has reached its goal; only resetLevel clears it.
     */
    private static int[] pieceDone;
    private static boolean finishedPuzzle;
    /**
     * True in drawing mode, where direction inputs extend the active path; false in choosing mode,
     * where they cycle the active piece.
     */
    private static boolean rotateToggle;
    /**
     * Cursor on the 3x3 swap board; tileGrid is indexed [col][row], and 0 is an empty cell.
     */
    	/**
    	 * Tile column and row of the cursor in drawBoard; each step is 17 pixels from the panel
    	 * origin at (65, 93).
    	 */
    private static int cursorCol2;
    private static int cursorRow2;
    private static int selCol;
    private static int selRow;
    /**
     * col + row * 3 of the picked tile, -1 when none; selectionB holds the same for the chosen
     * target.
     */
    private static int selIndex;
    /**
     * Case 23 demands exactly 16 placed tiles before comparing tiles with FrameSink.tileSolution.
     */
    /**
     * Swaps made since resetMatch, held at 16.
     */
    	/**
    	 * Compared with lastPage each draw; drawBoard shows 16 minus this value and raises
    	 * boardChanged when it changes.
    	 */
    private static int moveCount3;
    private static int targetCol;
    private static int targetRow;
    private static int selectionB;
    private static int lastPage;
    private static int flashCounter;
    /**
     * Raised when a swap is refused past the limit; cleared after flashCounter runs past 20.
     */
    private static boolean hasBonus2;
    /**
     * Animation placed on the picked tile and ticked while selIndex is set.
     */
    private static Animation panelA;
    /**
     * Animation on the target cell; the swap waits until it reports isDone.
     */
    private static Animation panelB;
    	/**
    	 * Press latch for grid A: -1 means idle and lets a drag act, 1 blocks further actions
    	 * until an action lands on one of the buttons.
    	 */
    private static int dragState;
    /**
     * Grid of 5 columns addressed as column + row * 5; kind 27 writes item numbers starting at 1
     * into it.
     */
    	/**
    	 * 25 states of the 5x5 grid stored row-major at x + y * 5; 0 is empty, 1 is marked, and 2
    	 * and 3 only change the drawn colour.
    	 */
    private static int[] cellStates;
    	/**
    	 * X of the mark button's hit cell; panelAY below is used as the x of the direction button
    	 * column, not as a y.
    	 */
    private static int panelAX;
    private static int panelAY;
    private static int panelBaseY;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellRadius;
    private static int cellStep2;
    	/**
    	 * Hit cell width and height; a press maps to a button by integer division by these.
    	 */
    private static int stepSizeA;
    private static int stepSizeB;
    	/**
    	 * One entry per direction button; 1 means that direction would leave the grid, so a press
    	 * on it is ignored.
    	 */
    private static int[] toggleA;
    private static int[] stepX;
    private static int[] stepY;
    /**
     * Pairs of column and row, one pair per numbered item placed into cellStates.
     */
    private static int[] slotB;
    	/**
    	 * Together with colVals, holds the x and y of marked cells, filled from the top index down
    	 * as moveCount4 falls.
    	 */
    private static int[] upperRow;
    private static int[] lowerRow;
    private static int currentX;
    private static int currentY;
    	/**
    	 * Marks still available; it doubles as the slot index into pathX and colVals.
    	 */
    private static int moveCount4;
    private static int dragStateB;
    	/**
    	 * 16 states of the 4x4 grid at x + y * 4, with the same meanings as cellStates.
    	 */
    private static int[] cellStatesB;
    private static int panelBX;
    private static int panelBY;
    private static int panelBBaseY;
    private static int gridOriginBX;
    private static int gridOriginBY;
    private static int cellRadiusB;
    private static int cellStepB;
    private static int stepSizeBX;
    private static int stepSizeBY;
    private static int[] toggleB;
    private static int[] stepXB;
    private static int[] stepYB;
    private static int[] upperShortRow;
    private static int[] lowerShortRow;
    private static int currentBX;
    private static int currentBY;
    private static int moveCountB;
    /**
     * Vertices of the drawn polyline. Only the first roadSize3 entries count, and consecutive
     * pairs form its segments.
     */
    	/**
    	 * Route nodes as [i][0] = x and [i][1] = y in screen pixels; only the first roadSize3
    	 * entries are live.
    	 */
    private static int[][] roadPoint;
    	/**
    	 * Bends still allowed, recomputed at the end of each updateCursor from turnLimit; a new
    	 * non-straight node is accepted only while it is above 0.
    	 */
    private static int pageTarget;
    private static int pageCurrent;
    	/**
    	 * Set when a bend is refused; updateCursor clears it once blinkTimer passes 20.
    	 */
    private static boolean flashError;
    private static int blinkTimer;
    	/**
    	 * Last snapped node position, written each time a pressed point is near a node.
    	 */
    private static int snapX;
    private static int snapY;
        /**
         * Horizontal node index of the cursor (drawCells compares it with the x loop), while
         * cursorCol3 is the vertical one.
         */
    private static int cursorRow3;
    private static int cursorCol3;
    private static int boardX;
    private static int boardY;
        /**
         * Caps the route: a node is only added while roadSize3 is below rowNumMax - 1.
         */
    private static int rowNumMax;
    private static int boardCell;
    /**
     * Points per side of the drawing grid. Only indices 1 to gridCells - 2 on each axis are
     * tested.
     */
        /**
         * Nodes per side of the route board; node k sits at origin + boardCell * (k + 1).
         */
    private static int boardSize2;
    private static int turnLimit;
    /**
     * Case 33 treats figure 0 and figure 1 differently in the crossing and colour tests, and
     * indexes dotSplits and regions with it.
     */
    /**
     * Picks the polygon in `cutShapes` and its frame and origin, so update and render must agree
     * on it.
     */
    private static int levelIndex3;
    /**
     * Number of vertices stored in `selectedCells`, from 0 to 6, and two per accepted cut.
     */
    private static int pointCount;
    private static int hintLevel;
    private static boolean drawingLine;
    private static boolean isLost;
    /**
     * Counts updates while `isLost` is set, so the message stays up for a fixed number of frames.
     */
    private static int failTimer;
    /**
     * Line endpoints in pairs: entries 2k and 2k+1 form line k, so lineEndCount counts endpoints,
     * not lines.
     */
        /**
         * Entries [0] and [1] hold a cell's coordinates; resetBoard writes -1 to both for each
         * selected entry.
         */
    /**
     * Entries 2k and 2k+1 are the two ends of cut k.
     */
    private static int[][] selectedCells;
    private static int anchorX;
    private static int anchorY;
    private static int hitX;
    private static int hitY;
    /**
     * Gem slot 0..4 under the key cursor, or -1 while choosingSlot is false.
     */
    private static int selectedSlot;
    /**
     * Snapshot of the painting cursor, taken at the moment of the press.
     */
    private static int shapeX;
    private static int[][] shapeGrid;
    private static int shapeY;
    private static int optionX;
    private static int[] optionsX;
    private static int[] optionsY;
    private static int optionY;
    private static int optionCount;
    private static int optionIndex;
    private static int optionTimer;
    private static int optionState;
    private static boolean flagT;
    private static int highlightRow;
   /**
    * X of a title too wide for one line. It moves left one pixel per frame and wraps back to 176.
    */
    private static int cursorX;
    private static int bannerY;
    private static boolean flagE2;
    private static int flagV2;
    public static boolean flagE5;
    private static boolean dialogActive;
    private static boolean exitHandled;
   /**
    * Written only when `listTargetY` is clamped in phase 4: `itemCount / itemsPerPage` at the
    * bottom limit, 0 at the top.
    */
    private static int scrollOffset;
    private static boolean exiting;
    private static int frameCounter;
    private static boolean flagF2;
    private static boolean flagH2;
    private static Animation dialog2;
    private static boolean iconVisible;
    public static boolean hintActive;
    private static boolean highlightVisible;
    private static boolean stageChanged;
    private static boolean firstTime;
    private static int nextStage;
    public static boolean firstTimeSeen;
    private static boolean messageShown;
    private static int idleTicks;
    /**
     * True while the selected piece is carried; arrow presses then move the piece by 4 pixels
     * instead of changing the selection.
     */
    private static boolean animFlag;
    private static boolean drawing;
    private static int cursorRow;
    private static int sequenceStep;
    /**
     * Starts the digit pulse in drawCounter, which clears it when the pulse ends or when the value
     * exceeds 99.
     */
    /**
     * Set by `renderTrace` when the count of remaining cuts changes; nothing here clears it.
     */
    private static boolean boardChanged;
    private static boolean moveComplete;
    private static boolean levelLoaded;
    private static boolean transitioning;
    private static boolean busy;
    private static boolean inputDone;
    /**
     * basePoints and penaltyPoints come from string entries parsed with Integer.parseInt. A
     * non-numeric entry therefore throws NumberFormatException out of update.
     */
    private static int basePoints;
    private static int currentPoints;
    private static int penaltyPoints;
    /**
     * Points with the first attempt free. Counts of 0 or 1 give basePoints, 2 and 3 subtract one
     * or two penalties, and anything higher subtracts three.
     */
    private static int levelPoints;
    private static int displayPoints;
    /**
     * Case 19 accepts at most 15 moves.
     */
    /**
     * How many slots the opponent takes this turn; 0 outside its turn.
     */
    private static int moveCount;
    private static int swapCount;
    private static int matchedCount;
    private static int hoverJug;
    private static int fromJug;
    private static int lastCell;
    private static int frameIndex;
    private static int cellX;
    private static int cellY;
    private static int pickedPiece;
    private static int placedCount;
    private static boolean initialized;
    private static int startSlot;
    private static int swapSteps;
    private static int slotOriginX;
    private static int selectedBar;
    private static int barMoves;
    private static boolean barsDone;
    private static int heldBar;
    private static int timeLeft;
    /**
     * True from frame 20 to frame 22 of the opponent's turn, while drawSlots2 overlays frame 7 of
     * sprite 75.
     */
    private static boolean hasBonus;
    /**
     * Start types for the first five stack pieces, copied back by handleBackInput.
     */
    private static int[] levelSpeeds;
    private static int switchStep;
    private static int selectedSwitch;
    private static int litCount;
    private static int trackOffset;
    private static int trackStep;
    private static int trackFirst;
    private static int trackLast;
    private static int trackEnd;
    private static int selectedTile;
    private static int targetTile;
    private static int tileMoves;
    /**
     * Index of the piece being dragged in the stack panel, or -1 after a drop.
     */
    private static int heldIndex;
    private static int stackMoves;
    private static int gridSpan;
    private static int pickedRow;
    private static int pickedColumn;
    private static int firstPick;
    private static int secondPick;
    private static int flowCount;
    private static int flowTicks;
    private static int flowTarget;
    private static int flowLimit;
    private static int markerIndex;
    private static int markerMoves;
    private static boolean revealed;
    private static boolean matched;
    private static int dialValue;
    private static int dialTicks;
    private static int dialTarget;
    private static int dialTime;
    private static int pickedLeft;
    private static int pickedRight;
    private static int timeRemaining;
    private static int cardFlips;
    private static int dragOrigin;
    private static int selectedWire;
    private static int turnCount;
   /**
    * Picks which of labels 463 and 457 the blinking prompt shows. It flips every five seconds.
    */
    private static int flipState;
    private static boolean counterPending;
    private static boolean flagI;
    private static boolean showOverflow = false;
    private static int delayFrames;
    private static Animation targetAnim;
    private static int flagAF;
    private static int currentTimer;
    private static int tileCount;
    private static int cursorA;
    private static int cursorB;
    /**
     * True during the computer's turn; player input and the cursor are blocked until pairCount
     * reaches 22.
     */
    /**
     * True during the opponent's turn in the slot game: the player can neither move the cursor nor
     * select, and the cursor is not drawn.
     */
    private static boolean hideCursor;
    /**
     * Slot 0 to 3 under the cursor on the current side, or -1 when both seats are full or no slot
     * on that side is available.
     */
    private static int selection;
    /**
     * Cursor index into flags; it wraps at both ends.
     */
    private static int count;
    	/**
    	 * Indexed [col][row] over 3x3; values 1 and 2 pick sprite frames 4 and 5, and 0 draws
    	 * nothing.
    	 */
    private static int[][] tileGrid;
    /**
     * Group id per shape, with -1 meaning not yet assigned.
     */
    /**
     * Palette slot chosen for each paint region, with -1 for unpainted.
     */
    private static int[] orders;
    private static boolean      introPlaying;
    private static boolean        skipFrame;
    private static boolean        menuReset;

	/**
	 * Lets drawMenu paint once even while GameCanvas.exitRequested is set; drawMenu clears it and
	 * handleInput sets it on every page change.
	 */
    private static boolean        redrawPending;

	/** Whether the prompt for spending a bonus is shown. */
    private static boolean        confirmShown;

	/**
	 * Page the player has moved to; it may be locked, in which case the prompt opens and
	 * currentStage keeps the previous page.
	 */
    private static int        selectedStage;

	/** Whether the second of the two prompt options is selected. */
    public static boolean        secondOptionSelected;
    public static int selectedIndex;
    private static Animation buttonAnim;
    static boolean hintShown;
    private static boolean menuActive;
    /**
     * Makes sure the press animation for sprite code 351 is created only once per result screen.
     */
    private static boolean buttonPressed;
    public static boolean repaintNeeded = true;
    /**
     * Vertical slide offset of the result panel. It drops 6 per frame to 0, and the counter and
     * result animations advance only at 0.
     */
    private static int panelY;
    /**
     * Set to 1 every frame the two-option panel is active, and back to 0 once an option is
     * confirmed.
     */
    public static int screenState;
    private static int inputStep;
    private static int rowHead;
    private static Animation patternAnim;
    private static int[][] dots;
    /**
     * One counter per edge of the current polygon, raised for each crossing that was kept.
     */
    private static int[] hitCounts;
    /**
     * First piece dropped away from its start place, drawn again after the others so it is on top;
     * -1 when none.
     */
    private static int lastMoved;
    private static int cursorY;
    private static Animation activePanel;
    private static boolean panelOpen;
    public static boolean backdropDirty = true;
    private static boolean changed;
    /**
     * Stack slot 0..4 where piece 4 will be inserted; mirrorSlot wraps in step with it.
     */
    private static int cursorSlot;
    private static int mirrorSlot;
    /**
     * Array index of the first piece in the stack's linked list; list walks end at -1.
     */
    private static int stackHead;
    private static boolean dropped;
    private static boolean gapOpen;
    private static boolean lifted;
    /**
     * Counts resting piece-frames in the row panel; any piece still sliding resets it to 0, and
     * picking up or dropping by key needs at least 10.
     */
    private static int settleTicks;
    private static int chosenGem;
    private static boolean choosingSlot;
    private static int pickCursor;
    private static boolean picking;
    private static int pickChoice;
    private static boolean flagA;
    private static boolean hasEvent;
    private static boolean dirtyFlag = false;   // set once the move limit is reached
    private static int pathPhase;
    private static int rowFree0;
    private static int rowFree1;
    private static int rowFree2;
    /**
     * Frame counter for the computer's turn: cells are marked at 10, taken at 20, and control
     * returns at 22.
     */
    /**
     * Frame counter of the opponent's turn: slots are marked at 10, removed at 20 and the turn
     * ends at 22.
     */
    private static int pairCount;
    private static int speedBoost;
    private static int sortStep;
    /**
     * Set to -1 by resetLevel; updatePieces accepts moves and mode changes only while it is -1.
     */
    private static int selectedPiece;
    private static int roadSize3;
    /**
     * Start of the current stroke; -1 means no stroke is open.
     */
    private static int startX;
    private static int startY;
    /**
     * The free end of the stroke: the cursor position before this update's movement, so it trails
     * the cursor by one move.
     */
    private static int endX2;
    private static int endY;

    static {
        new Random();
        bonusActive = false;
        // Starting list positions, which loadLevel overwrites with 115 on every level load.
        listY = 130;
        listTargetY = 130;
        rightButtonY = 110;
        scrollLimit = 429;
        hintY = 550;
        itemCount = 0;
        barHeight = 35;
        itemCount2 = 0;
        itemsPerPage = 3;
        bannerHidden = false;
        dirty = false;
        initDone = true;
        animIndex = 0;
        animSpeed = 2;
        animOffset = 0;
        lastAnimTime = 0L;
        counterVisible = false;
        counterMoving = false;
        justEntered = false;
        blinkOn = false;
        // Must run after FrameSink.levelData exists, because the array length is taken from it.
        initializedLevels = new int[FrameSink.levelTable.length];
        dirtyLevels = new int[FrameSink.levelTable.length];
        stageFinished = false;
        squareHeightCounter = 0;
        bonusAwarded = false;
        isSelected = true;
        digitValue = 0;
        gridCellY = 0;
        digitEntry = false;
        introAnimStep = 0;
        cursorActive = false;
        cursorFrames = 0;
        clearedLevels = 2;
        showHint = false;
        colCount = 0;
        flashOn = false;
        pointerX = 0;
        choiceIndex = 0;
        slotsFull = false;
        slotWidth = 0;
        colSel = -1;
        selectionMade = false;
        int[][] orders = {{6, 7, 8, 4}, {8, 4, 7, 6}, {7, 6, 4, 8}, {4, 8, 7, 6}};
        // Shares the FrameSink array rather than copying it, so any change to an element through
        // either name shows up in both.
        points = FrameSink.layoutTable;
        cursorCell = -1;
        cellPicked = false;
        hintRow = -1;
        // Nine slots, where -1 marks an empty item, with a matching flag array of nine zeros.
        magicSquare = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        pieceUsed = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        boardLeft = 53;
        boardMinY = 80;
        titleX = 50;
        titleY = 85;
        boardWidth = 700;
        boardMaxY = 300;
        // Both position arrays point at the FrameSink tables themselves, so the two names share
        // storage.
        leftState = FrameSink.sortValues;
        keyStates = FrameSink.sortOrder;
        rowSpacing = 30;
        cellStep = 100;
        leftColX = 23;
        rowBaseY = 83;
        btnX = 70;
        btnY = 170;
        btnSize = 84;
        baseTimer = 51;
        slideTarget = 110;
        maxPos = 91;
        rightColX = 138;
        lastSlot = -1;
        // Must follow the assignment of baseTimer, so it starts at 51; in the same way, titleBaseY
        // below copies slideTarget and starts at 110.
        nextSlotTimer = baseTimer;
        holdTimer = 0;
        titleBaseY = slideTarget;
        msgX = 68;
        msgY = 68;
        dragOffX = 12;
        dragOffY = 10;
        animating = false;
        crossed = false;
        failed = false;
        autoFill = true;
        hintMarks = new int[3];
        scanIndex = 0;
        idleCounter = 0;
        fillMode = false;
        pickActive = false;
        cursorColumn = -1;
        pickColumn = -1;
        gridSolved = false;
        matchCursor = 0;
        cursorCell2 = 0;
        leftSlots = new int[]{0, 0, 0, 0, 0, 0};
        colSet = new int[]{0, 0, 0, 0, 0, 0};
        slotSpacing = 20;
        rowHeight = 26;
        leftSlotX = 10;
        slotY = 85;
        rightSlotX = 130;
        pickedA = -1;
        pickedB = -1;
        barX = 51;
        barY = 110;
        leftUnlocked = false;
        rightUnlocked = false;
        // A jagged array whose rows hold 4, 5 and 7 cells, with one length counter per row in
        // rowLengths.
        cells = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        pathFilled = new int[]{0, 0, 0};
        pathPicked = -1;
        moveTotal = -1;
        sorting = false;
        sorted = false;
        sortFailed = false;
        cellGap = 0;
        selB = 0;
        slideX2 = 20;
        slideY2 = 15;
        dragStep = 82;
        dragLeftX = 51;
        dragTopY = 105;
        dragRightX = 90;
        dragIndex = 140;
        dragFirst = -1;
        dragSecond = -1;
        // Copies dragLeftX and dragTopY (51 and 105), so these two lines must stay after the lines
        // that set those fields.
        slideDragX = dragLeftX;
        slideDragY = dragTopY;
        pickedIndex2 = 80;
        lineMark = 90;
        lastIndex = 140;
        selectedCount = 520;
        freeSlots = -1;
        dragState2 = -1;
        leftSlots2 = new int[]{0, 0, 0, 0, 0, 0};
        colCheck = new int[]{0, 0, 0, 0, 0, 0};
        flags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        bucketIndex = 0;
        bucketSelected = -1;
        bucketCursor = 0;
        // Twenty-five tiles, where emptyTile of -1 means no tile is marked empty yet.
        cellMarks = new int[25];
        tileAreaX = 140;
        tileAreaY = 160;
        tileWidth = 30;
        tileHeight = 30;
        emptyTile = -1;
        // Eight paired offsets: the first four are the orthogonal steps (-1,0), (1,0), (0,-1),
        // (0,1), and the last four are the diagonals.
        dirDx = new int[]{-1, 1, 0, 0, -1, 1, -1, 1};
        dirDy = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        lastDir = 1;
        curCol = 1;
        curRow = -1;
        spinPosX = -1;
        spinPosY = 0;
        // Board of 49 cells, and every index in paths lies between 0 and 48, so each path entry is
        // a valid board index.
        occupancy = new int[49];
        horizSlots = new int[42];
        vertSlots = new int[42];
        pieceIndex = 0;
        prevPiece = 0;
        usedPieces = new int[]{0, 0, 0, 0};
        // Four unit offsets, read pairwise as (0,-1), (-1,0), (1,0), (0,1).
        rotateX = new int[]{0, -1, 1, 0};
        rotateY = new int[]{-1, 0, 0, 1};
        // Read as x,y pairs, so piece i starts at pieceStarts[2i] and pieceStarts[2i+1]; for
        // example, piece 0 starts at (3,0).
        startPos = new int[]{3, 0, 0, 3, 2, 3};
        goalPos = new int[]{3, 6, 4, 3, 6, 3};
        // Uses pieceIndex, which is set to 0 just above, so curX is 3 and curY is 0; moving this
        // line above that assignment would still give the same result only because the field's
        // default value is also 0.
        curX = startPos[pieceIndex << 1];
        curY = startPos[(pieceIndex << 1) + 1];
        // Six entries set to -1, meaning no piece has been placed yet.
        pieceEnd = new int[]{-1, -1, -1, -1, -1, -1};
        checkX = 0;
        checkY = 0;
        prevX = -1;
        prevY = -1;
        // Six fixed sequences of board cell indices, with lengths 17, 8, 8, 17, 8 and 8.
        groupCells = new int[][]{{3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45},
                {21, 14, 7, 9, 10, 11, 18, 25}, {23, 30, 37, 38, 39, 41, 34, 27},
                {3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45}, {21, 28, 35, 37, 38, 39, 32, 25},
                {23, 16, 9, 10, 11, 13, 20, 27}};
        // Three parallel path slots, each with a 300-entry buffer, a length and a position, all
        // sharing the same slot index.
        placedCells = new int[3][300];
        pieceLength = new int[3];
        pieceDone = new int[3];
        finishedPuzzle = false;
        rotateToggle = false;
        cursorCol2 = 0;
        cursorRow2 = 0;
        cellStates = new int[25];
        panelAX = 100;
        panelAY = 140;
        panelBaseY = 160;
        gridOriginX = 240;
        gridOriginY = 150;
        cellRadius = 20;
        cellStep2 = 40;
        stepSizeA = 30;
        stepSizeB = 30;
        toggleA = new int[]{0, 0, 0, 0};
        // The same four orthogonal steps as the first half of dirX and dirY; a second copy ending
        // in B follows for another panel.
        stepX = new int[]{-1, 1, 0, 0};
        stepY = new int[]{0, 0, -1, 1};
        slotB = new int[]{2, 2};
        // Five entries where only the last one starts non-zero, at 2; moveLimitsB repeats this
        // pattern.
        upperRow = new int[]{0, 0, 0, 0, 2};
        lowerRow = new int[]{0, 0, 0, 0, 2};
        currentX = 0;
        currentY = 0;
        moveCount4 = 4;
        cellStatesB = new int[16];
        panelBX = 100;
        panelBY = 140;
        panelBBaseY = 160;
        gridOriginBX = 240;
        gridOriginBY = 150;
        cellRadiusB = 20;
        cellStepB = 40;
        stepSizeBX = 30;
        stepSizeBY = 30;
        toggleB = new int[]{0, 0, 0, 0};
        stepXB = new int[]{-1, 1, 0, 0};
        stepYB = new int[]{0, 0, -1, 1};
        upperShortRow = new int[]{0, 0, 0, 0};
        lowerShortRow = new int[]{0, 0, 0, 0};
        currentBX = 0;
        currentBY = 0;
        moveCountB = 4;
        roadPoint = null;
        roadSize3 = 0;
        pageTarget = 0;
        pageCurrent = 0;
        flashError = false;
        blinkTimer = 0;
        snapX = 0;
        snapY = 0;
        cursorRow3 = 0;
        cursorCol3 = 0;
        pointCount = 0;
        hintLevel = 0;
        drawingLine = false;
        isLost = false;
        shapeY = -1;
        optionX = -1;
    }

    /**
     * Sets up the state for the given level.
     *
     * @param index   level index to load
     * @param frame   sprite kept as the current frame
     * @param sprites sprite kept as the shared assets
     */
    public static void loadLevel(int index, Sprite frame, Sprite sprites) {
        // Reset to -1 at the start of every level load.
        Game.lastScreen = -1;

        // Each load has its own try block, so a failure in one does not skip the other. When an
        // exception is caught, the field keeps whatever it held from an earlier load.
        try {
            bufferGraphics = Animation.loadGraphics(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            background = Animation.loadImage(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Image.createImage(width, height) gives a mutable 176 x 220 image, so the screen always
        // has an off-screen target even when loading fails.
        if (background == null) {
            background = Image.createImage(176, 220);
        }
        // Runs after the background fallback above, because it needs background to be non-null.
        if (bufferGraphics == null) {
            bufferGraphics = background.getGraphics();
        }

        // Stage from the stored level state, without its 4 or 8 flag
        if (Game.gameOver) {
            // GameCanvas.gameOver overrides the stored state for every level and forces the stage
            // value to 3.
            counter = 3;
        } else if (initializedLevels[index] < 4) {
            counter = initializedLevels[index];
        } else if (initializedLevels[index] < 8) {
            // For a value from 4 to 7, the 4 bit is set, so the XOR clears it; for example, 6
            // becomes 2.
            counter = initializedLevels[index] ^ 4;
        } else {
            // For a value of 8 or more, the XOR with 8 removes the 8 bit; for example, 9 becomes 1
            // and 12 becomes 4, because a set 4 bit is left in place.
            counter = initializedLevels[index] ^ 8;
        }

        level = index;
        // Index must be a valid row of levelData, which must have at least six columns because
        // column 5 is read.
        cursorIndex2 = FrameSink.levelTable[index][0];
        targetValue = FrameSink.levelTable[index][2];
        bannerIndex = FrameSink.levelTable[index][5];

        finished = false;
        solved = false;
        stageCleared = false;
        retrying = false;
        // Intermediate value. If a parseInt call further down throws, the method exits with phase
        // still at 1 and never reaches 3.
        phase = 1;
        firstFrame = true;
        currentStage = 0;
        gameOver2 = false;
        fadeActive = false;

        // True only when the keyTable entry for this level's column-0 value is exactly 1.
        awaitingInput = keyTable[cursorIndex2] == 1;
        frameCount = 0;
        cursorRow4 = 23;
        listY = 115;
        listTargetY = 115;
        // Also resets the list scroll positions to 115, which replaces the 130 set by the static
        // initializer.
        pageIndex = 0;
        Game.animFrame = 0;

        gameOver3 = false;
        animating2 = true;
        blinking = true;
        animating3 = true;
        fastMode = true;
        initDone = true;
        Game.inputLocked = false;
        Game.audioReady = false;
        scoreMode = 0;
        // Stores references to the caller's sprites, so later changes to those objects are seen
        // here.
        currentFrame = frame;
        assets = sprites;

        // True only when neither flag bit is set, which means the stored value is 0 to 3; loads of
        // levels stored as 4 or 8 are not counted.
        if ((initializedLevels[level] & 4) == 0 && (initializedLevels[level] & 8) == 0) {
            attempts++;
        }

        // Load sprite 74 if it is not loaded yet
        if (Game.sprites[74] == null) {
            // The resource is opened before the sprite is created and closed afterwards. This only
            // happens when slot 74 is still null, so later loads reuse the sprite already in that
            // slot.
            Game.openResource("/7");

            Game.sprites[74] = Game.createSprite(74, 1, false, false);

            Game.closeResource();
        }

        // Sound is stopped and a command is queued before the bonus values are read, so this
        // happens even if parsing fails afterwards.
        Animation.stopSounds();
        Game.setSoftKeys(-1, -1, false);
        // Each level owns a block of 12 lookup strings starting at 4096 + level * 12. Offset 0
        // holds bestScore, offset 1 holds this bonus and offset 2 holds decrement.
        // Integer.parseInt throws NumberFormatException if a string is not a number.
        hasBonus3 = Integer.parseInt(Game.getSlotString(4097 + level * 12));
        decrement = Integer.parseInt(Game.getSlotString(4098 + level * 12));
        // The attempt count is capped at 3. For example, with a bonus of 500 and a decrement of
        // 100, 0 attempts give 500, 2 give 300 and 7 give 200.
        bonusCountdown = hasBonus3 - decrement * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
        // Negative counts also fall into this branch. With the same 500 and 100, counts of 0 or 1
        // give 500, 2 gives 400, 3 gives 300, and 5 gives 200, which matches bonusCountdown once
        // there are more than three attempts.
        if (attemptCounts[level] <= 1) {
            currentLevel = hasBonus3;
        } else if (attemptCounts[level] > 1 && attemptCounts[level] <= 3) {
            currentLevel = hasBonus3 - (attemptCounts[level] - 1) * decrement;
        } else {
            currentLevel = hasBonus3 - 3 * decrement;
        }
        bestScore = Integer.parseInt(Game.getSlotString(4096 + level * 12));

        // This is the final state change, reached only after every lookup and parse above has
        // succeeded.
        phase = 3;
        firstFrame = true;
    }

    /*
    * Per-frame logic and drawing for a score and result screen, with all state held in static fields
    * and in GameCanvas globals. drawResultPanel draws the panel over a 176x220 area: a level summary
    * whose digit counts down as progress grows, or a game-over layout, and either one can move state
    * and defaultMode to 2. updateState is the per-frame step: it rebuilds the screen's addEffect
    * regions whenever GameCanvas.exitRequested is set, pages the list, and maps keys or taps on focus
    * ids 302, 305 and 311 (the same ids passed to addEffect) to new stages and states. Handlers that
    * change screens set exitRequested again, so the next updateState or handleBackInput call does the
    * rebuild or queued command once and clears the flag. drawTwoDigits and drawMenuItems are drawing
    * helpers that use sprites 74 and 121.
    */

    private static void drawResultPanel() {
        Game.setFadeLevel(0);
        Game.fillRect(0, 0, 176, 220);
        if (Game.sprites[0] != null) {
            Game.sprites[0].drawFrame(Game.graphics, 107, 0, 5, 0);
        }
        // The value from clearFlag(2) on sprite 74 moves the two header lines left of the 88
        // centre.
        int c1 = Game.sprites[74].frameWidth(2);
        if (!Game.gameOver) {
            // bestScore is shown as two digits: 7 gives "07", 42 gives "42", and 123 keeps only
            // its last two digits, "23".
            Game.drawText(122, 0,
                    new StringBuffer().append(Game.getSlotString(122)).append(" ").append(Game.getSlotString(123)).append(" ")
                    .append(bestScore < 10 ? 0 : bestScore / 10 % 10).append("").append(bestScore < 10 ? bestScore : bestScore % 10).append(":").toString(),
                    88 - c1, 45, 17);
            Game.drawText(121, 1, Game.getSlotString(287 + level), 88 - c1, 57, 17);
            Game.sprites[122].setText(new StringBuffer().append(Game.getSlotString(122)).append(" ").append(Game.getSlotString(123)).toString());
            Game.getSlotString(142);
            Game.sprites[121].setStyle(0);
            Game.sprites[121].setMode(5);
            Game.sprites[121].drawText(Game.graphics, Game.getSlotString(142), Game.sprites[121].measure(Game.getSlotString(142), 166, 0), 88, 85, 0, 1000, 17);
            Game.sprites[74].setStyle(1);
            // Every 4 units of progress take one off the shown number, until it reaches
            // bonusCountdown. For example, with currentLevel 10 and bonusCountdown 6: progress 12
            // gives 3-1=2, which shows 8; progress 20 gives 4, which shows 6; progress 24 gives 5
            // > 4, so the final branch runs.
            if ((progress >> 2) - 1 <= 0) {
                drawTwoDigits(currentLevel, 12, 48, 102, false);
            } else if ((progress >> 2) - 1 <= currentLevel - bonusCountdown && currentLevel != bonusCountdown) {
                drawTwoDigits(currentLevel - (progress >> 2) + 1, 12, 48, 102, false);
            } else {
                drawTwoDigits(bonusCountdown, 12, 48, 102, false);
                // This check runs again on every frame that stays in the final branch. The move to
                // state 2 is made only while phase is not yet 2.
                if (phase != 2) {
                    defaultMode = 2;
                    state = 2;
                    Game.clearWidgets();
                    Game.addWidget(0, 0, 176, 220, 0);
                }
            }
            Game.sprites[74].setStyle(0);
            Game.sprites[74].drawFrame(Game.graphics, 32, 78, 102, 0);
            // hasBonus3 is drawn left-aligned from x 103 using digit frames based at 22.
            // currentLevel was drawn right-aligned at x 48 using frames based at 12.
            drawTwoDigits(hasBonus3, 22, 103, 102, true);
            Game.drawText(121, 0, Game.getSlotString(143), 83, 170, 33);
            Game.drawText(122, 0, new StringBuffer().append(" ").append(formatNumber(bonusScore)).toString(), 128, 164, 20);
            Game.sprites[118].drawFrame(Game.graphics, 14, 88, 70, 0);
            Game.sprites[118].drawFrame(Game.graphics, 15, 88, 135, 0);
            return;
        }
        // This is the game-over layout, with the two sprite-118 frames placed further apart than
        // in the summary.
        Game.sprites[118].drawFrame(Game.graphics, 14, 88, 55, 0);
        Game.sprites[118].drawFrame(Game.graphics, 15, 88, 140, 0);
        // Column 7 of the level's block row picks every other string id: a value of 3 selects
        // string 106 + 6 = 112.
        int i1 = FrameSink.levelTable[level][7];
        int e1 = Game.sprites[122].getLineHeight();
        // The title sits two line heights above y 100, and the level name sits two line heights
        // below it. With a lineHeight of 12, these give y 76 and y 124.
        Game.drawText(122, 1, Game.getSlotString(106 + (i1 << 1)), 88, 110 - (e1 << 1) - 10, 3);
        Game.drawText(122, 0,
                new StringBuffer().append(Game.getSlotString(122)).append(" ").append(Game.getSlotString(123)).append("")
                .append(bestScore < 10 ? 0 : bestScore / 10 % 10).append("").append(bestScore < 10 ? bestScore : bestScore % 10).append(":").toString(), 88,
                100, 3);
        Game.sprites[122].setMode(10);
        Game.sprites[122]
                .drawText(Game.graphics, Game.getSlotString(287 + level), Game.sprites[122].measure(Game.getSlotString(287 + level), 166, 0), 88, 110 + (e1 << 1) - 10, 0, 1000, 17);
        Game.sprites[122].endBlock();
        // This matches the summary branch. The game-over panel requests state 2 on every frame
        // until phase becomes 2.
        if (phase != 2) {
            defaultMode = 2;
            state = 2;
            Game.clearWidgets();
            Game.addWidget(0, 0, 176, 220, 0);
        }
    }

    // Draws a number below 100 from digit frames starting at i2; with z1 the digits
    // run rightwards from i3, otherwise they end at i3.
    private static void drawTwoDigits(int i1, int i2, int i3, int i4, boolean z1) {
        int i5;
        // Only values of 10 or more draw a tens digit. i1 / 10 % 10 keeps one digit, so 123 draws
        // a 2 and a 3.
        if (i1 >= 10) {
            // The clearFlag result for the tens frame is the step between the digits. With c1 6
            // and i3 103 and z1 set, the digits go at 103 and 110. With i3 48 and z1 clear, they
            // go at 41 and 48.
            int c1 = Game.sprites[74].frameWidth(i2 + i1 / 10 % 10);
            int i6;
            if (z1) {
                i6 = i3;
                i5 = i3 + c1 + 1;
            } else {
                i6 = i3 - c1 - 1;
                i5 = i3;
            }
            Game.sprites[74].drawFrame(Game.graphics, i2 + i1 / 10 % 10, i6, 102, 0);
        } else {
            i5 = i3;
        }
        Game.sprites[74].drawFrame(Game.graphics, i2 + i1 % 10, i5, 102, 0);
    }

    private static void updateState() {
        frameCounter++;
        // When any stage other than 0 is active, clearState runs instead of the rest of this
        // method.
        if (currentStage != 0) {
            updateInput();
            return;
        }
        if (flagF2 && counterSprite2 != null) {
            counterSprite2.update(Game.frameDelta);
        }
        // This runs once for each exit request. It queues command 4, clears the screen and
        // registers the tap regions. Region 302 needs blinking and region 305 needs animating2,
        // which matches the conditions the input handlers below test. It also resets the timers
        // and scroll values.
        if (Game.exitRequested) {
            Game.setSoftKeys(4, -3, false);
            Game.clearWidgets();
            Game.addWidget(0, 0, 176, 220, 213);
            if (blinking) {
                Game.addWidget(75, 192, 100, 40, 302);
            }
            if (animating2) {
                Game.addWidget(0, 35, 70, 22, 305);
            }
            Game.addWidget(-284, 126, 440, 226, 347);
            Game.addWidget(-124, 86, 50, 40, 348);
            Game.addWidget(-124, 366, 50, 40, 349);
            Game.addWidget(0, 0, 62, 40, 201);
            Game.addWidget(114, 180, 62, 40, 202);
            Game.addWidget(154, 0, 22, 22, 311);
            panel.play(4, -1);
            panel.setPosition(0, 35);
            frameCounter = 0;
            Game.elapsedMs = 0;
            cursorX = 0;
            bannerY = 27;
            scrollOffset = 0;
            // In phases 4 to 6, a pendingLevel outside 10..14 is replaced by 10 + level % 5. For
            // example, level 17 gives 12.
            if (phase >= 4 && phase <= 6) {
                if (Game.currentTrack > 9 && Game.currentTrack < 15) {
                    Game.playMusic(Game.currentTrack, true);
                } else {
                    Game.playMusic(Game.currentTrack = 10 + level % 5, true);
                }
            }
            Game.exitRequested = false;
        }
        // highlightRow falls by 6 on each frame and stops at 0.
        if ((highlightRow -= 6) < 0) {
            highlightRow = 0;
        }
        // This is a ceiling division: 10 items at 4 per page give 3 pages. itemsPerPage must not
        // be 0 here, or the division throws.
        itemCount2 = itemCount / itemsPerPage + (itemCount % itemsPerPage == 0 ? 0 : 1);
        // After more than 5000 ticks, the one-shot hint animation starts. Game.elapsedMs is then
        // reset to Game.frameDelta, so the hint repeats after roughly another 5000.
        if (Game.elapsedMs > 5000) {
            if (hintSprite == null) {
                hintSprite = new Animation(Game.sprites[75], 0, 0);
            }
            hintSprite.play(16, 1);
            hintSprite.setPosition(126, 189);
            exiting = true;
            Game.elapsedMs = Game.frameDelta;
        }
        // exiting marks the hint as running. When the animation finishes, both the sprite and the
        // flag are cleared.
        if (hintSprite != null && exiting) {
            hintSprite.update(Game.frameDelta);
            if (hintSprite.isDone()) {
                hintSprite = null;
                exiting = false;
            }
        }
        // hintSprite2 is animated only on levels 5, 15 and 28.
        if ((level == 5 || level == 15 || level == 28) && hintSprite2 != null) {
            hintSprite2.update(Game.frameDelta);
        }
        if (introAnim != null) {
            introAnim.setPosition(88, 122);
            introAnim.update(Game.frameDelta);
        }
        if (nextButton != null) {
            nextButton.setPosition(88, 190);
            nextButton.update(Game.frameDelta);
        }
        if (currentStage == 0) {
            panel.update(Game.frameDelta);
        }
        int d_31;
        // Keys 1 and 8 page up. scrollOffset is derived from listTargetY on a 200-pixel track that
        // starts at 126. With 3 pages and listTargetY 226, (2*100)/200 gives 1, which becomes 0
        // after the decrement, so listTargetY returns to 126.
        if ((d_31 = Game.findFirstTapped()) == 1 || d_31 == 8) {
            if (itemsPerPage == 4) {
                itemsPerPage = 3;
            }
            if (pageIndex > 0) {
                pageIndex = pageIndex - itemsPerPage - 1;
            }
            scrollOffset = (itemCount2 - 1) * (listTargetY - 126) / 200;
            listY = 126 - 0 * scrollOffset * itemsPerPage;
            if (--scrollOffset < 0) {
                scrollOffset = 0;
            }
            // Skipping this when there is only one page avoids dividing by zero.
            if (itemCount2 - 1 > 0) {
                listTargetY = 126 + 200 * scrollOffset / (itemCount2 - 1);
            }
            listY = 126 - 0 * scrollOffset * itemsPerPage;
            Game.hasSeenIntro = false;
            Game.showMenuButton = false;
            Game.boxSprite = null;
            firstFrame = true;
        }
        // Keys 2 and 14 page down. pageIndex moves on only while it stays below totalItems. With 3
        // pages and listTargetY 226, 3*100/200 gives 1, which becomes 2 after the increment and is
        // capped at 2, so listTargetY becomes 326.
        if (d_31 == 2 || d_31 == 14) {
            if (pageIndex + itemsPerPage + 1 < itemCount) {
                pageIndex = pageIndex + itemsPerPage + 1;
            }
            scrollOffset = itemCount2 * (listTargetY - 126) / 200;
            listY = 126 - 0 * scrollOffset * itemsPerPage;
            if (++scrollOffset > itemCount2 - 1) {
                scrollOffset = itemCount2 - 1;
            }
            if (itemCount2 - 1 > 0) {
                listTargetY = 126 + 200 * scrollOffset / (itemCount2 - 1);
            }
            if ((listY -= 0 * scrollOffset * (scrollOffset == itemCount2 - 1 && itemCount % itemsPerPage != 0 ? itemCount % itemsPerPage + 1 : itemsPerPage)) < 126 - 0 * (itemCount - (itemsPerPage - 1))) {
                listY = 126 - 0 * (itemCount - (itemsPerPage - 1));
            }
            Game.hasSeenIntro = false;
            Game.focusScrolled = false;
            Game.failSprite = null;
            firstFrame = true;
        }
        // On the first press of key 19, state 5 is chosen for the listed cursorIndex2 values and
        // state 6 for all others. Later presses always give state 6. In every case the dialog and
        // focus are dropped, and exitRequested makes the next frame rebuild the screen.
        if (d_31 == 19) {
            if (!exitHandled) {
                gameOver2 = false;
                exitHandled = true;
                if (cursorIndex2 != 4 && cursorIndex2 != 10 && cursorIndex2 != 2 && cursorIndex2 != 5 && cursorIndex2 != 18 && cursorIndex2 != 31 && cursorIndex2 != 9 && cursorIndex2 != 25
                        && cursorIndex2 != 15 && cursorIndex2 != 6 && cursorIndex2 != 8 && cursorIndex2 != 14 && cursorIndex2 != 11 && cursorIndex2 != 33 && cursorIndex2 != 23
                        && cursorIndex2 != 34) {
                    defaultMode = 6;
                    state = 6;
                } else {
                    defaultMode = 5;
                    state = 5;
                    Game.exitRequested = true;
                }
            } else {
                defaultMode = 6;
                state = 6;
            }
            dialogActive = false;
            dialog = null;
            Game.clearKeyState();
            Game.activePopup = null;
            Game.exitRequested = true;
        }
        // Key 16 or a tap on region 305 moves to stage 2. flagH2 is set when counter is below 1.
        // Because currentStage is now nonzero, later updateState calls go straight to clearState.
        if (d_31 == 16 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 305) {
            flagV2 = 2;
            currentStage = 2;
            if (counter < currentStage - 2 + 1) {
                flagH2 = true;
            } else {
                flagH2 = false;
            }
            flagT = false;
            highlightSprite = null;
            Game.activePopup = null;
            Game.exitRequested = true;
            flagE2 = true;
            flagE5 = true;
            Game.playMusic(65);
        }
        // Key 17, which only counts while blinking, or a tap on region 302 moves to stage 1 and
        // hides the panel.
        if (d_31 == 17 && blinking || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 302) {
            blinkOn = false;
            currentStage = 1;
            gameOver2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
            panelVisible = false;
            iconSprite3 = null;
        }
        // This only applies while GameCanvas.gameOver2 is set. Each press or tap on 311 raises
        // animFrame, and the sixth press from 0 takes it to 6, which is over 5. That resets
        // animFrame to 0, sets gameOver, and sets bonusCount to 999.
        if (Game.levelSelectCheat && d_31 == 13 || Game.aboutShown && Game.activePopup != null && Game.levelSelectCheat && Game.activePopup.id == 311) {
            if (++Game.animFrame > 5) {
                Game.animFrame = 0;
                gameOver = true;
                bonusCount = 999;
            }
            Game.activePopup = null;
        }
    }

    private static void handleBackInput() {
        // A pending exit request is handled here by queuing command -1 once and then clearing the
        // flag.
        if (Game.exitRequested) {
            Game.setSoftKeys(-1, -3, false);
            Game.exitRequested = false;
        }
        int d_31 = Game.findFirstTapped();
        // Keys 11 and 5, or a tap on any focus except 201, move to state 6 and set exitRequested
        // for the next frame.
        if ((!Game.aboutShown || Game.activePopup == null || Game.activePopup.id != 201) && (d_31 == 11 || d_31 == 5 || Game.aboutShown && Game.activePopup != null)) {
            defaultMode = 6;
            state = 6;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    // Draws up to three wrapped text lines (string ids i1, i1 + 1, i1 + 2) starting at y i3,
    // laid out according to mode i4.
    private static void drawMenuItems(int i1, int i2, int i3, int i4) {
        int i5 = -1;
        int i6 = -1;
        int i7 = -1;
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        int i11 = 0;
        int i12 = 156;
        int i13 = -1;
        // The mode sets how many lines are drawn: 0 draws none, 1 and 9 draw one, 2, 3, 4 and 8
        // draw two, and 5, 6 and 7 draw three. The first line is always centred at (88, i3). For
        // example, mode 2 with i3 40 puts the second line at y 160.
        switch (i4) {
            case 0:
                i12 = 156;
                break;
            case 1:
                i12 = 156;
                i5 = i1;
                break;
            case 2:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i8 = 88;
                i9 = i3 + 120;
                break;
            case 3:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i8 = 88;
                i9 = i3 + 120;
                break;
            case 4:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i8 = 88;
                // In mode 4, the second line moves down a further 20 when cursorIndex2 is 2.
                i9 = i3 + 60 + (cursorIndex2 == 2 ? 20 : 0);
                break;
            case 5:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i7 = i1 + 2;
                i8 = 88;
                i9 = i3 + 10;
                i10 = 88;
                i11 = i3 + 120;
                break;
            case 6:
                i5 = i1;
                i6 = i1 + 1;
                i7 = i1 + 2;
                i8 = 88;
                i9 = i3 + 30;
                i10 = 88;
                i11 = i3 + 150;
                i12 = 156;
                i13 = 156;
                break;
            case 7:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i7 = i1 + 2;
                i8 = 88;
                i9 = i3 + 30 + (level == 45 ? 10 : 0);
                i10 = 88;
                // In mode 7, levels 45 and 52 get extra vertical space for their lines.
                i11 = i3 + 90 + (level == 45 ? 12 : 0) + (level == 52 ? 20 : 0);
                break;
            case 8:
                i12 = 156;
                i5 = i1;
                i6 = i1 + 1;
                i8 = 88;
                i9 = i3 + 100;
                break;
            case 9:
                i12 = 156;
                i5 = i1;
                break;
        }
        // The value from textWidthCount is passed back to setAnimation at the end, so sprite 121
        // gets that setting back after the lines are drawn with animation 1.
        int g1 = Game.sprites[121].getStyle();
        Game.sprites[121].setStyle(1);
        Game.sprites[121].endBlock();
        if (i5 != -1) {
            // assetPath and textWidths are shared GameCanvas fields, and each line overwrites
            // them. After this call they hold the values for the last line drawn.
            Game.text = Game.getSlotString(i5);
            Game.textLines = Game.sprites[121].measure(Game.text, 156, 0);
            Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, 88, i3, 0, 999, 3);
        }
        if (i6 != -1) {
            Game.text = Game.getSlotString(i6);
            Game.textLines = Game.sprites[121].measure(Game.text, 156, 0);
            Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, i8, i9, 0, 999, 3);
        }
        if (i7 != -1) {
            // The third line wraps at i12, unless mode 6 set i13 to replace it.
            if (i13 != -1) {
                i12 = i13;
            }
            Game.text = Game.getSlotString(i7);
            Game.textLines = Game.sprites[121].measure(Game.text, i12, 0);
            Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, i10, i11, 0, 999, 3);
        }
        Game.sprites[121].setStyle(g1);
    }

    /*
    * Runs one update step of a puzzle screen driven by touch and keys. While currentStage is
    * non-zero, updatePlay hands the whole step to updateStage. Otherwise, whenever
    * GameCanvas.exitRequested is raised, it rebuilds the touch regions for the puzzle kind in
    * cursorIndex2 and resets that kind's working fields. It then routes the step's input to the
    * handler for the same kind, and finally checks the global keys and regions that leave, switch to
    * stage 2, submit or finish. All state is static and shared across the class, and the region ids
    * registered here are later compared with GameCanvas.focus.id.
    */

    /**
     * Each call first rebuilds regions if requested, then handles input for the current kind, then
     * runs the global checks. The rebuild must come first because it resets fields, such as
     * gridCellY and dirty, that the input handling reads in the same call. Every global action
     * ends by raising exitRequested again, so the next call rebuilds the regions for whatever
     * state it left.
     */
    private static void updatePlay() {
        // An active stage takes over completely; none of the kind-specific or global handling
        // below runs in that case.
        if (currentStage != 0) {
            updateInput();

            return;
        }
        // The sprite is only updated when it exists, since counterVisible can be set while
        // counterSprite2 is still null.
        if (counterVisible) {
            if (counterSprite2 != null) {
                counterSprite2.update(Game.frameDelta);
            }
        }
        // Region setup runs only while the flag is set and clears it at the end of this block, so
        // it happens once per request rather than every step.
        if (Game.exitRequested) {
            pageIndex = 0;
            // Regions are cleared and rebuilt from scratch, so anything registered by the previous
            // kind is gone; the 176 by 220 region 213 is registered before all specific ones.
            Game.setSoftKeys(2, -3, false);
            Game.clearWidgets();
            Game.addWidget(0, 0, 176, 220, 213);
            // Region 311 is the one tested together with GameCanvas.gameOver2 in the
            // repeated-press finish check at the end of updatePlay.
            Game.addWidget(154, 0, 22, 22, 311);
            // Optional buttons: region 305 triggers the switch to stage 2 and region 304 the
            // finish of kinds 2, 3 and 5 when released.
            if (animating2) {
                Game.addWidget(0, 35, 70, 22, 305);
            }
            if (fastMode) {
                Game.addWidget(118, 192, 100, 40, 304);
            }
            if (animating3) {
                Game.addWidget(126, 189, 50, 40, 303);
            }
            panel.play(4, -1);
            panel.setPosition(0, 35);
            Game.addWidget(0, 0, 62, 40, 201);
            Game.addWidget(0, 180, 62, 40, 202);
            // One-time reset of the step counter and banner coordinates; clearing initDone keeps
            // later rebuilds from resetting them again.
            if (initDone) {
                frameCounter = 0;
                cursorX = 0;
                bannerY = 27;
                initDone = false;
            }
            // Each case registers the regions for one puzzle kind and resets that kind's working
            // state before its first input step.
            switch (cursorIndex2) {
                case 1:
                    Game.addWidget(25, 117, 60, 45, 304);
                    gridHeight = 0;
                    gridCellY = 0;

                    // Region ids for the digit keys count up from 1 and wrap from 10 to 0, so with
                    // ten keys the ids run 1 to 9 then 0, matching the digit each cell enters.
                    int frame = 1;

                    // Keys lie in two rows of five, 21 by 16 each with a 5-pixel gap: key 0 sits
                    // at (39,160), key 4 at (143,160), key 5 at (39,182) and key 9 at (143,182).
                    for (int idx = 0; idx < FrameSink.keypadKeys.length; idx++) {
                        if (frame == 10) {
                            frame = 0;
                        }

                        int x = 39 + idx * 21;
                        int y = 144;

                        if (idx < 5) {
                            y += 16;
                        } else if (idx >= 5) {
                            y += 32;
                            x -= 105;
                        }

                        // The extra idx * 5 or (idx - 5) * 5 supplies the gap between keys, and
                        // (idx / 5) * 6 pushes the second row 6 pixels further down.
                        Game.addWidget(x + ((idx >= 5)
                                ? (idx - 5) * 5
                                : idx * 5), y + ((idx / 5) * 6), 21, 16, frame);
                        frame++;
                    }

                    break;

                case 2:
                    Game.addWidget(42, 60, 90, 60, 315);
                    Game.addWidget(149, 37, 42, 42, 318);

                    break;

                case 3:
                    // Each unit gets region id 332 plus its index, with the box shape chosen by
                    // choiceLayout around that unit's piece position.
                    cellFrame = 2;

                    for (int idx = 0; idx < boardTop; idx++) {
                        switch (layoutMode) {
                            case 0:
                                Game.addWidget(pieces[idx].posX - 10 - 20, pieces[idx].posY, 30, 40, idx + 332);

                                break;

                            case 1:
                                Game.addWidget(pieces[idx].posX - 10, pieces[idx].posY, 70, 110, idx + 332);

                                break;

                            case 2:
                                Game.addWidget(pieces[idx].posX - 15, pieces[idx].posY, 100, 22, idx + 332);

                                break;
                        }
                    }

                    break;

                case 4:
                    // Each of the three targets gets a 27 by 60 box centred on its point: 13
                    // pixels to each side and 30 above and below.
                    Game.addWidget(FrameSink.slotPositions[0][0] - 13, FrameSink.slotPositions[0][1] - 30, 27, 60, 312);
                    Game.addWidget(FrameSink.slotPositions[1][0] - 13, FrameSink.slotPositions[1][1] - 30, 27, 60, 313);
                    Game.addWidget(FrameSink.slotPositions[2][0] - 13, FrameSink.slotPositions[2][1] - 30, 27, 60, 314);

                    break;

                case 5:
                    Game.addWidget(0, 90, 176, 119, 315);

                    if (animating2) {
                        Game.addWidget(0, 35, 70, 22, 305);
                    }
                    if (fastMode) {
                        Game.addWidget(118, 192, 100, 40, 304);
                    }
                    if (animating3) {
                        Game.addWidget(126, 189, 50, 40, 303);
                    }
                    Game.addWidget(0, 180, 62, 40, 202);

                    break;

                case 6:
                    lastCursor = 4;
                    pointerX = 0;
                    lineWidth = 0;
                    choiceIndex = 88;
                    rangeMin = 95;
                    // Centred 15 pixels up and left of piece 4, so pieces must hold at least five
                    // entries for this kind.
                    Game.addWidget(pieces[4].posX - 15, pieces[4].posY - 15, 30, 40, 319);

                    break;

                case 7:
                    Game.addWidget(400, 70, 350, 250, 320);

                    break;

                case 8:
                    Game.addWidget(8, 57, 80, 63, 321);
                    Game.addWidget(8, 132, 80, 63, 322);
                    Game.addWidget(8, 207, 80, 63, 323);
                    Game.addWidget(58, 90, 80, 63, 324);
                    Game.addWidget(58, 165, 80, 63, 325);
                    // Ids 326 to 330 are placed at the first five rows of points, each as an 80 by
                    // 80 box with its corner at the stored point.
                    Game.addWidget(points[0][0], points[0][1], 80, 80, 326);
                    Game.addWidget(points[1][0], points[1][1], 80, 80, 327);
                    Game.addWidget(points[2][0], points[2][1], 80, 80, 328);
                    Game.addWidget(points[3][0], points[3][1], 80, 80, 329);
                    Game.addWidget(points[4][0], points[4][1], 80, 80, 330);

                    break;

                case 9:
                    dirty = false;
                    // The board and a square button of side btnSize are registered; the same setup
                    // is repeated for kinds 17, 19 and 32.
                    Game.addWidget(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    Game.addWidget(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 10:
                    Game.addWidget(20, 100, 40, 75, 341);
                    Game.addWidget(65, 100, 40, 75, 342);
                    Game.addWidget(110, 100, 40, 75, 343);

                    break;

                case 11:
                    for (int idx = 0; idx < 25; idx++) {
                        // A 5 by 5 grid of 18 by 17 cells from (45,70) whose ids are the cell
                        // indices; for example cell 7 is column 2, row 1, at (81,87).
                        Game.addWidget(45 + (idx % 5) * 18, 70 + (idx / 5) * 17, 18, 17, idx);
                    }
                    break;

                case 12:
                    Game.addWidget(450, -60, 150, 50, 339);
                    Game.addWidget(450, 230, 150, 50, 340);
                    Game.addWidget(70, 65, 350, 350, 338);
                    Game.addWidget(450, 70, 150, 80, 341);

                    break;

                case 13:
                    Game.addWidget(-22, 60, 220, 100, 336);

                    break;

                case 14:
                    // The first boardSize ids form a column at x 48 going down from y 104, and the
                    // rest form a row at y 90 going right from x 63; with boardSize 3, id 1 is at
                    // (48,119) and id 3 at (63,90).
                    for (int idx = 0; idx < listSize; idx++) {
                        int x;
                        int y;

                        if (idx < boardSize) {
                            x = 48;
                            y = 104 + (idx * 15);
                        } else {
                            x = 63 + ((idx - boardSize) * 15);
                            y = 90;
                        }

                        Game.addWidget(x, y, 15, 15, idx);
                    }

                    break;

                case 15:
                    Game.addWidget(110, 110, 420, 320, 331);

                    break;

                case 16:
                    cursorCol = 0;
                    cursorRow = 0;
                    Game.addWidget(-14, 15, 204, 180, 344);

                    break;

                case 17:
                    dirty = false;
                    Game.addWidget(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    Game.addWidget(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 18:
                    Game.addWidget(spriteBaseY, 20, 166, 200, 345);

                    break;

                case 19:
                    dirty = false;
                    Game.addWidget(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    Game.addWidget(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 21:
                    Game.addWidget(120, 120, 400, 400, 344);

                    for (int idx = 0; idx < cellMarks.length; idx++) {
                        cellMarks[idx] = 0;
                    }

                    break;

                case 22:
                    Game.addWidget(offsetV, FrameSink.sliderY, 150, 200, 346);

                    break;

                case 23:
                    Game.addWidget(61, 100, 57, 57, 350);

                    break;

                case 24:
                    // Square grid of 17-pixel cells numbered row by row; with gridSize 4, id 6
                    // lands at (gridX + 34, gridY + 17).
                    for (int idx = 0; idx < (gridSize * gridSize); idx++) {
                        Game.addWidget(gridX + ((idx % gridSize) * 17), gridY + ((idx / gridSize) * 17), 17, 17, idx);
                    }

                    break;

                case 27:
                    Game.addWidget(100, 120, 400, 400, 344);

                    for (int idx = 0; idx < 4; idx++) {
                        cellStates[idx] = 0;
                        upperRow[idx] = 0;
                        lowerRow[idx] = 0;
                    }

                    // Only the first four cells are cleared first; item i then goes to column
                    // slotB[2i] and row slotB[2i+1], so pairs {1,0,3,2} write 1 into cell 1 and 2
                    // into cell 13.
                    for (int idx = 0; idx < (slotB.length / 2); idx++) {
                        cellStates[slotB[idx << 1] + (slotB[(idx << 1) + 1] * 5)] = idx + 1;
                    }

                    moveCount4 = 4;

                    break;

                case 28:
                    Game.addWidget(100, 120, 400, 400, 344);

                    for (int idx = 0; idx < 4; idx++) {
                        cellStatesB[idx] = 0;
                        upperShortRow[idx] = 0;
                        lowerShortRow[idx] = 0;
                    }

                    moveCountB = 4;

                    break;

                case 29:
                    Game.addWidget(-22, 60, 220, 120, 344);

                    break;

                case 31:
                    // The region starts 12 pixels before the first cell after the board origin and
                    // spans boardSize2 cells in each direction.
                    Game.addWidget((boardX + boardCell) - 12, (boardY + boardCell) - 12, boardSize2 * boardCell, boardSize2 * boardCell, 353);

                    break;

                case 32:
                    dirty = false;
                    Game.addWidget(boardLeft, boardMinY, boardWidth, boardMaxY, 337);
                    Game.addWidget(btnX, btnY, btnSize, btnSize, 359);

                    break;

                case 33:
                    Game.addWidget(0, 40, 250, 175, 357);
                    sequenceStep = 0;

                    break;

                case 34:
                    Game.addWidget(0, 80, 176, 350, 358);

                    break;
            }
            // A track already in 10 to 14 keeps playing; otherwise the track is chosen and stored
            // as 10 + level % 5, so level 23 plays track 13.
            if ((phase >= 4) && (phase <= 6)) {
                if ((Game.currentTrack > 9) && (Game.currentTrack < 15)) {
                    Game.playMusic(Game.currentTrack, true);
                } else {
                    Game.playMusic(Game.currentTrack = 10 + (level % 5), true);
                }
            }
            Game.exitRequested = false;
        }
        if (currentStage == 0) {
            panel.update(Game.frameDelta);
        }
        // Counts steps since the last initDone reset.
        frameCounter++;

        switch (cursorIndex2) {
            case 1: {
                // key carries taps and releases, such as 11 or 5 to arm entry and 17 to delete,
                // while btn below carries the digit keys.
                int key = Game.findReleasedKey();

                bannerAnim.update(Game.frameDelta);
                if (((level == 34) || (level == 23)) && (optionPanel != null)) {
                    optionPanel.update(Game.frameDelta);
                }

                // btn holds the raw pressed key, in which the ten consecutive values from 6 to 15
                // give digits 0 to 9; any other key gives -1.
                int btn;

                // number keys map to digits 0-9, anything else to -1
                digitValue = (btn = Game.findFirstTapped()) == 6
                        ? 0
                        : (btn == 7)
                        ? 1
                        : (btn == 8)
                        ? 2
                        : (btn == 9)
                        ? 3
                        : (btn == 10)
                        ? 4
                        : (btn == 11)
                        ? 5
                        : (btn == 12)
                        ? 6
                        : (btn == 13)
                        ? 7
                        : (btn == 14)
                        ? 8
                        : (btn == 15)
                        ? 9
                        : -1;

                // While the cursor is on a keypad cell, that cell's digit replaces the key-derived
                // value: cells 0 to 8 give 1 to 9 and cell 9 gives 0, matching the region ids.
                if (gridCellY < 10) {
                    if (gridCellY == 9) {
                        digitValue = 0;
                    } else {
                        digitValue = gridCellY + 1;
                    }
                }
                // Arming entry only sets digitEntry; the digit itself is applied by the insert
                // block below in this same step.
                if ((key == 11) || (key == 5)) {
                    digitEntry = true;
                    Game.startMusic(1, 70, false);
                }
                // Deletion happens when entry is armed on cell 10 or key 17 arrives, and does
                // nothing when no digits are entered.
                if ((digitEntry && (gridCellY == 10)) || (key == 17)) {
                    if (digitCount > 0) {
                        switch (gridWidth) {
                            case 0:
                                score /= 10;
                                digitCount--;

                                break;

                            case 1:
                                digitCount--;
                                digits[digitCount] = 0;

                                break;
                        }
                        Game.activePopup = null;
                        digitEntry = false;

                        // Moves the banner to the next free slot: counts 0 and 1 map to x 55 and
                        // 70, counts 2 and 3 to x 100 and 115, leaving one 15-pixel gap after the
                        // second digit.
                        if (gridWidth == 1) {
                            int slot;

                            if ((slot = digitCount) < 2) {
                                slot--;
                            }
                            bannerAnim.setPosition(55 + ((++slot) * 15), 125);
                        }
                    }
                }
                // Insertion uses the value chosen above; a -1 value or an open dialog leaves the
                // entry unchanged, though digitEntry is still cleared afterwards.
                if (digitEntry && (gridCellY < 10)) {
                    switch (gridWidth) {
                        case 0:
                            if (digitCount < digitLimit) {
                                if ((digitValue != -1) && (!Game.promptVisible)) {
                                    // A leading zero is dropped, so typing 0 into an empty number
                                    // leaves score at 0 and digitCount unchanged.
                                    if ((digitValue == 0) && (score == 0)) {
                                        break;
                                    }
                                    score = (score * 10) + digitValue;
                                    digitCount++;
                                }

                                break;
                            }
                            // Once digitLimit digits are in, a new digit replaces the last one:
                            // with digitLimit 3, 125 followed by 7 becomes 127.
                            if ((digitValue != -1) && (!Game.promptVisible)) {
                                score = ((score / 10) * 10) + digitValue;
                            }

                            break;

                        case 1:
                            if (digitCount < digitLimit) {
                                if ((digitValue != -1) && (!Game.promptVisible)) {
                                    // Range checks: the first digit must be 0 to 2, the first two
                                    // together must stay below 24, and the third must be 0 to 5; a
                                    // rejected digit disarms entry without storing anything.
                                    if ((digitCount == 0) && (digitValue * 10 >= 24)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    if ((digitCount == 1) && ((digits[0] * 10) + digitValue >= 24)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    if ((digitCount == 2) && (digitValue * 10 >= 60)) {
                                        digitEntry = false;

                                        break;
                                    }
                                    digits[digitCount] = digitValue;
                                    digitCount++;
                                }
                            } else if ((digitValue != -1) && (!Game.promptVisible)) {
                                // When full, a further digit overwrites slot 3 instead of growing
                                // the count.
                                digits[3] = digitValue;
                            }

                            int slot;

                            if (((slot = digitCount) == 2) || (slot == 3)) {
                                slot++;
                            }
                            bannerAnim.setPosition(55 + ((slot) * 15), 125);

                            break;
                    }
                    digitEntry = false;
                }
                // dirty mirrors whether any digit has been entered, so clearing every digit also
                // blocks submission.
                if (digitCount != 0) {
                    dirty = true;
                } else {
                    dirty = false;
                }
                // Moves forward along the current row; from the row's last cell the cursor jumps
                // to cell 10 and remembers the cell in gridHeight, and from 10 it goes to the
                // start of the remembered row, so 4 leads to 10 and then to 0.
                if (Game.isRightRepeated()) {
                    if (gridCellY == 10) {
                        if ((gridHeight / 5) == 0) {
                            gridCellY = 0;
                        } else if ((gridHeight / 5) == 1) {
                            gridCellY = 5;
                        }
                    } else if ((gridCellY / 5) == 0) {
                        if (gridCellY < 4) {
                            gridCellY++;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    } else if ((gridCellY / 5) == 1) {
                        if (gridCellY < 9) {
                            gridCellY++;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    }
                    digitEntry = false;
                }
                // Moves backward along the row; from the row's first cell the cursor jumps to cell
                // 10, and from 10 it returns to the remembered cell in the first row, or to 4 if
                // that was 0, or to 9 for the second row.
                if (Game.isLeftRepeated()) {
                    if (gridCellY == 10) {
                        if ((gridHeight / 5) == 0) {
                            if (gridHeight > 0) {
                                gridCellY = gridHeight;
                            } else {
                                gridCellY = 4;
                            }
                        } else if ((gridHeight / 5) == 1) {
                            gridCellY = 9;
                        }
                    } else if ((gridCellY / 5) == 0) {
                        if (gridCellY > 0) {
                            gridCellY--;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    } else if ((gridCellY / 5) == 1) {
                        if (gridCellY > 5) {
                            gridCellY--;
                        } else {
                            gridHeight = gridCellY;
                            gridCellY = 10;
                        }
                    }
                    digitEntry = false;
                }
                // Moves between the two rows by steps of five cells; cell 10 gives 10 / 5 = 2, so
                // these keys ignore it.
                if (Game.isUpRepeated()) {
                    if ((gridCellY / 5) == 1) {
                        gridCellY -= 5;
                    }
                    digitEntry = false;
                }
                if (Game.isDownRepeated()) {
                    if ((gridCellY / 5) == 0) {
                        gridCellY += 5;
                    }
                    digitEntry = false;
                }

                break;
            }

            case 2: {
                int key = Game.findReleasedKey();

                // Key 11 or 5 toggles picking up the selected piece only while none of the eight
                // listed keys is held; otherwise direction handling runs.
                if ((!Game.isKeyDown(8)) && (!Game.isKeyDown(1)) && (!Game.isKeyDown(14)) && (!Game.isKeyDown(2)) && (!Game.isKeyDown(10)) && (!Game.isKeyDown(3)) && (!Game.isKeyDown(12)) && (!Game.isKeyDown(4))) {
                    if ((key == 11) || (key == 5)) {
                        dirty = true;
                        if (cursorActive = !cursorActive) {
                            Game.startMusic(1, 66, false);
                        } else {
                            Game.startMusic(1, 62, false);
                        }
                    }
                } else if (!cursorActive) {
                    // Picks the nearest piece whose horizontal midpoint lies left of the current
                    // piece's centre. Rank 0 means the candidate's vertical span contains the
                    // current centre, rank 1 means it contains the current top or bottom edge, and
                    // rank 2 is anything else. A lower rank always replaces a higher one; within
                    // ranks 0 and 1 the larger midpoint wins, and within rank 2 the smaller
                    // squared distance between top-left corners wins.
                    if (Game.isLeftRepeated()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        // best stays -1 only while bestRank is 3, and every comparison that reads
                        // pieces[best] is guarded by a bestRank test that short-circuits in that
                        // case.
                        int best = -1;
                        int bestRank = 3;

                        // Screen coordinates add the 42 and 60 offsets, the same origin as the 90
                        // by 60 region registered for this kind.
                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1];
                            int mid = ox + (FrameSink.pieceBounds[other][2] >> 1);

                            if ((other != current) && (cx > mid)) {
                                if ((cy > oy) && (cy < oy + FrameSink.pieceBounds[other][3])) {
                                    // Example: with the current centre at x 100, a rank-0
                                    // candidate with midpoint 60 is replaced by another rank-0
                                    // candidate with midpoint 80, which is nearer.
                                    if ((bestRank > 0) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originY > oy) && (originY < oy + FrameSink.pieceBounds[other][3])) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originY + h) > oy) && ((originY + h) < (oy + FrameSink.pieceBounds[other][3]))) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    // Distance ranking only applies while nothing better than rank
                                    // 2 has been found, comparing the squared corner distance of
                                    // the stored best with this candidate's.
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // Mirror of the search above for pieces whose midpoint lies right of the
                    // current centre; ties within ranks 0 and 1 go to the smaller midpoint.
                    if (Game.isRightRepeated()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int oy;
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];

                            oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1];

                            int mid = ox + (FrameSink.pieceBounds[other][2] >> 1);

                            if ((other != current) && (cx < mid)) {
                                if ((cy > oy) && (cy < oy + FrameSink.pieceBounds[other][3])) {
                                    if ((bestRank > 0) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originY > oy) && (originY < oy + FrameSink.pieceBounds[other][3])) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originY + h) > oy) && ((originY + h) < (oy + FrameSink.pieceBounds[other][3]))) {
                                            if ((bestRank > 1) || (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] + (FrameSink.pieceBounds[best][2] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }

                    }
                    // Same ranking on the vertical axis for pieces whose vertical midpoint lies
                    // above the current centre; rank 0 requires the candidate's horizontal span to
                    // contain the current centre x.
                    if (Game.isUpRepeated()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy;
                            int mid = (oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1]) + (FrameSink.pieceBounds[other][3] >> 1);

                            if ((other != current) && (cy > mid)) {
                                if ((cx > ox) && (cx < ox + FrameSink.pieceBounds[other][2])) {
                                    if ((bestRank > 0) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originX > ox) && (originX < ox + FrameSink.pieceBounds[other][2])) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originX + w) > ox) && ((originX + w) < (ox + FrameSink.pieceBounds[other][2]))) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) < mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // Vertical search for pieces below the current centre, where ties within ranks
                    // 0 and 1 go to the smaller vertical midpoint.
                    if (Game.isDownRepeated()) {
                        int current = currentIndex;
                        int originX = 42 + pieces[current].posX + FrameSink.pieceBounds[current][0];
                        int originY = 60 + pieces[current].posY + FrameSink.pieceBounds[current][1];
                        int w = FrameSink.pieceBounds[current][2];
                        int h = FrameSink.pieceBounds[current][3];
                        int cx = originX + (w >> 1);
                        int cy = originY + (h >> 1);
                        int best = -1;
                        int bestRank = 3;

                        for (int other = 0; other < (cellLimit - 1); other++) {
                            int ox = 42 + pieces[other].posX + FrameSink.pieceBounds[other][0];
                            int oy;
                            int mid = (oy = 60 + pieces[other].posY + FrameSink.pieceBounds[other][1]) + (FrameSink.pieceBounds[other][3] >> 1);

                            if ((other != current) && (cy < mid)) {
                                if ((cx > ox) && (cx < ox + FrameSink.pieceBounds[other][2])) {
                                    if ((bestRank > 0) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                        best = other;
                                    }
                                    bestRank = 0;
                                } else {
                                    if (bestRank > 0) {
                                        if ((originX > ox) && (originX < ox + FrameSink.pieceBounds[other][2])) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                        if (((originX + w) > ox) && ((originX + w) < (ox + FrameSink.pieceBounds[other][2]))) {
                                            if ((bestRank > 1) || (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] + (FrameSink.pieceBounds[best][3] >> 1) > mid)) {
                                                best = other;
                                            }
                                            bestRank = 1;
                                        }
                                    }
                                    if (bestRank > 1) {
                                        if ((bestRank > 2) || ((((42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX) * (42 + pieces[best].posX + FrameSink.pieceBounds[best][0] - originX)) + ((60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY) * (60 + pieces[best].posY + FrameSink.pieceBounds[best][1] - originY))) > (((ox - originX) * (ox - originX)) + ((oy - originY) * (oy - originY))))) {
                                            best = other;
                                        }
                                        bestRank = 2;
                                    }
                                }
                            }
                        }
                        int result = best;

                        if (result != -1) {
                            currentIndex = result;
                        }
                    }
                    // After any direction search the selected piece becomes the hover piece and is
                    // moved to the front of the list.
                    hoverSprite = currentIndex;
                    // move the selected piece to the head of the draw list
                    if (pieces[currentIndex].prevEntity != null) {
                        // A piece in the middle is spliced out by joining its neighbours; the tail
                        // only needs its predecessor's next cleared.
                        if (pieces[currentIndex].nextEntity != null) {
                            pieces[currentIndex].prevEntity.nextEntity = pieces[currentIndex].nextEntity;
                            pieces[currentIndex].nextEntity.prevEntity = pieces[currentIndex].prevEntity;
                        } else {
                            pieces[currentIndex].prevEntity.nextEntity = null;
                        }
                        // Pushed in front of the old head, so the list stays doubly linked with
                        // activeIndex naming the new head.
                        pieces[currentIndex].nextEntity = pieces[activeIndex];
                        pieces[activeIndex].prevEntity = pieces[currentIndex];
                        pieces[currentIndex].prevEntity = null;
                        activeIndex = currentIndex;
                    }
                }
                // Only one direction is applied per step because of the else-if chain; a long
                // press moves by 2 pixels instead of 4.
                if (cursorActive) {
                    if (Game.isUpRepeated()) {
                        if (Game.keyRepeating) {
                            pieces[currentIndex].posY -= 2;
                        } else {
                            pieces[currentIndex].posY -= 4;
                        }
                    } else if (Game.isDownRepeated()) {
                        if (Game.keyRepeating) {
                            pieces[currentIndex].posY += 2;
                        } else {
                            pieces[currentIndex].posY += 4;
                        }
                    } else if (Game.isLeftRepeated()) {
                        if (Game.keyRepeating) {
                            pieces[currentIndex].posX -= 2;
                        } else {
                            pieces[currentIndex].posX -= 4;
                        }
                    } else if (Game.isRightRepeated()) {
                        if (Game.keyRepeating) {
                            pieces[currentIndex].posX += 2;
                        } else {
                            pieces[currentIndex].posX += 4;
                        }
                    }
                    // Keeps the piece's position within 0 to 132 horizontally and 0 to 120
                    // vertically.
                    if (pieces[currentIndex].posX < 0) {
                        pieces[currentIndex].posX = 0;
                    } else if (pieces[currentIndex].posX > 132) {
                        pieces[currentIndex].posX = 132;
                    }
                    if (pieces[currentIndex].posY < 0) {
                        pieces[currentIndex].posY = 0;
                    } else if (pieces[currentIndex].posY > 120) {
                        pieces[currentIndex].posY = 120;
                    }
                }
                activeX = pieces[currentIndex].posX;
                activeY = pieces[currentIndex].posY;
                // A tap while holding a piece hit-tests the press point, converted to board
                // coordinates by subtracting 42 and 60, against pieces from the list head onward;
                // the first hit stops the walk.
                if ((key == 7) && cursorActive) {
                    int found = 0;
                    int px = Game.menuWidth;
                    int py = Game.menuHeight;
                    int rx = px - 42;
                    int ry = py - 60;

                    // Walks the draw list from the head, so pieces nearer the front are tested
                    // first.
                    for (int candidate = activeIndex; candidate != -1;) {
                        if ((pieces[candidate].posX + FrameSink.pieceBounds[candidate][0] <= rx) && (rx <= pieces[candidate].posX + FrameSink.pieceBounds[candidate][0] + FrameSink.pieceBounds[candidate][2]) && (pieces[candidate].posY + FrameSink.pieceBounds[candidate][1] <= ry) && (ry <= pieces[candidate].posY + FrameSink.pieceBounds[candidate][1] + FrameSink.pieceBounds[candidate][3])) {
                            // A piece of type 7 still stops the search but is never selected.
                            if (pieces[candidate].type != 7) {
                                currentIndex = candidate;
                                hoverSprite = candidate;
                                if (pieces[candidate].prevEntity != null) {
                                    if (pieces[candidate].nextEntity != null) {
                                        pieces[candidate].prevEntity.nextEntity = pieces[candidate].nextEntity;
                                        pieces[candidate].nextEntity.prevEntity = pieces[candidate].prevEntity;
                                    } else {
                                        pieces[candidate].prevEntity.nextEntity = null;
                                    }
                                    pieces[candidate].nextEntity = pieces[activeIndex];
                                    pieces[activeIndex].prevEntity = pieces[candidate];
                                    pieces[candidate].prevEntity = null;
                                    activeIndex = candidate;
                                }
                            }
                            found = 1;

                            break;
                        }
                        if (pieces[candidate].nextEntity != null) {
                            // Moves to the next piece through its serial, which relies on each
                            // piece's serial equalling its index in pieces.
                            candidate = pieces[candidate].nextEntity.serial;
                        } else {
                            candidate = -1;
                        }
                    }
                    activeX = rx;
                    activeY = ry;
                    Game.startMusic(1, 69, false);
                    // A tap that hits no piece adds 45 to the hover piece's flags modulo 360, so
                    // 315 wraps to 0.
                    if ((found == 0) && (hoverSprite != -1)) {
                        pieces[hoverSprite].flags = (pieces[hoverSprite].flags + 45) % 360;
                    }
                }
                // Key 17 or releasing on region 304 ends the arrangement and resets the focus and
                // dialog.
                if ((key == 17) || ((Game.aboutShown) && (Game.activePopup != null) && (Game.activePopup.id == 304))) {
                    initLayout();
                    active = false;
                    dialog2 = null;
                    Game.activePopup = null;
                    firstFrame = true;
                    Game.startMusic(1, 64, false);
                }
                break;
            }

            case 3: {
                // Only the focused unit's sprite is advanced, so a value of -1 leaves all units
                // still.
                for (int idx = 0; idx < boardTop; idx++) {
                    if (idx == focusedUnit) {
                        pieces[idx].sprite.update(Game.frameDelta);
                    }
                }
                int key = Game.findReleasedKey();

                if (Game.isLeftRepeated()) {
                    // Left and right step cyclically through units; adding boardTop keeps the
                    // value non-negative, so with 4 units unit 0 steps back to 3.
                    activeUnit = (activeUnit - 1 + boardTop) % boardTop;
                }
                if (Game.isRightRepeated()) {
                    activeUnit = (activeUnit + 1 + boardTop) % boardTop;
                }
                // With four or more units, up and down step by two, for example 1 to 3; with fewer
                // units they toggle between 0 and 2.
                if (boardTop >= 4) {
                    if (Game.isUpRepeated()) {
                        activeUnit = (activeUnit - 2 + boardTop) % boardTop;
                    }
                    if (Game.isDownRepeated()) {
                        activeUnit = (activeUnit + 2 + boardTop) % boardTop;
                    }
                } else if (Game.isUpRepeated() || Game.isDownRepeated()) {
                    if (activeUnit < 2) {
                        activeUnit = 2;
                    } else {
                        activeUnit = 0;
                    }
                }
                // Commits the highlighted unit and sets frame cellFrame on the first three units,
                // and on the fourth when it exists, so at least three pieces must exist.
                if ((key == 11) || (key == 5)) {
                    Game.playMusic(17);
                    focusedUnit = activeUnit;
                    pieces[0].sprite.play(cellFrame, 1);
                    pieces[1].sprite.play(cellFrame, 1);
                    pieces[2].sprite.play(cellFrame, 1);
                    if (boardTop >= 4) {
                        pieces[3].sprite.play(cellFrame, 1);
                    }
                    dirty = true;
                    Game.activePopup = null;
                }
                // In layout 2, touching a unit other than the focused one drops the focus.
                if (focusedUnit != -1) {
                    for (int idx = 0; idx < boardTop; idx++) {
                        if (Sprite.isTouched(pieces[idx].posX - 15, pieces[idx].posY, 100, 22)) {
                            if ((currentStage == 0) && (layoutMode == 2)) {
                                if (focusedUnit != idx) {
                                    focusedUnit = -1;
                                }
                            }
                        }
                    }
                } else if (layoutMode != 0) {
                    // Without a focused unit, layouts 1 and 2 cannot be submitted.
                    dirty = false;
                }
                if ((key == 17) || ((Game.aboutShown) && (Game.activePopup != null) && (Game.activePopup.id == 304))) {
                    resetTurn();
                    active = false;
                    dialog2 = null;
                    Game.activePopup = null;
                    Game.startMusic(1, 64, false);
                }

                break;
            }

            // This case and those from 6 onward hand the step to a per-kind handler.
            case 4:
                updateTurn();

                break;

            case 5: {
                int key;

                // After the input is handled, key 17 or release on region 304 finishes this kind
                // just like the arrangement and choice kinds.
                handleInput(key = Game.findReleasedKey());
                if ((key == 17) || ((Game.aboutShown) && (Game.activePopup != null) && (Game.activePopup.id == 304))) {
                    restorePositions();
                    active = false;
                    dialog2 = null;
                    Game.activePopup = null;
                    Game.startMusic(1, 64, false);
                }
                // A shown message is hidden on the 21st step after idleTicks starts counting, then
                // the counter restarts.
                if (messageShown && (++idleTicks > 20)) {
                    messageShown = false;
                    idleTicks = 0;
                }

                break;
            }

            case 6:
                updateStack();

                break;

            case 7:
                // Away from region 320, only a segment already being drawn is followed: its end
                // point tracks the pointer until the press is confirmed.
                if ((Game.activePopup == null) || (Game.activePopup.id != 320)) {
                    if (Game.backgroundDirty && drawing) {
                        int x = Game.pointerX;
                        int y = Game.pointerY;

                        matrix[matrixCursor - 1][2] = x;
                        matrix[matrixCursor - 1][3] = y;
                    }
                    if (Game.aboutShown && drawing) {
                        int x = Game.pointerX;
                        int y = Game.pointerY;

                        matrix[matrixCursor - 1][2] = x;
                        matrix[matrixCursor - 1][3] = y;
                        drawing = false;
                    }

                    break;
                }
                dirty = true;
                // A new drag on region 320 starts a segment at the press point with both ends
                // equal; once matrixRows segments exist, further drags are ignored.
                if (Game.hasSeenIntro && !drawing) {
                    if (matrixCursor >= matrixRows) {
                        break;
                    }
                    int x = Game.menuWidth;
                    int y = Game.menuHeight;

                    matrix[matrixCursor][0] = x;
                    matrix[matrixCursor][1] = y;
                    matrix[matrixCursor][2] = x;
                    matrix[matrixCursor][3] = y;
                    drawing = true;
                    matrixCursor++;
                    Game.activePopup = null;
                } else if (Game.backgroundDirty && drawing) {
                    int x = Game.pointerX;
                    int y = Game.pointerY;

                    matrix[matrixCursor - 1][2] = x;
                    matrix[matrixCursor - 1][3] = y;
                } else if (Game.aboutShown && drawing) {
                    int x = Game.pointerX;
                    int y = Game.pointerY;

                    matrix[matrixCursor - 1][2] = x;
                    matrix[matrixCursor - 1][3] = y;
                    drawing = false;
                }
                // Focus is cleared every step of this kind so a segment start is taken from a
                // fresh touch on region 320.
                Game.activePopup = null;

                break;

            case 8:
                updateSlots();

                break;

            case 9:
                updateSelection();

                break;

            case 10:
                updateStacking();

                break;

            case 11:
                updatePairs();

                break;

            case 12:
                handleDrag();

                break;

            case 13:
                moveCursor();

                break;

            case 14:
                updateGrid();

                break;

            case 15:
                updateWideBoard();

                break;

            case 16:
                updatePathInput();

                break;

            case 17:
                updateMatchInput();

                break;

            case 18:
                updateTilePick();

                break;

            case 19:
                updateSelection2();

                break;

            case 21:
                handleDrag2();

                break;

            case 22:
                updateRow();

                break;

            case 23:
                updateSwapPuzzle();

                break;

            case 24:
                updateMatch();

                break;

            case 25:
                updatePieces();

                break;

            case 27:
                updateToggles();

                break;

            case 28:
                updateToggleB();

                break;

            case 29:
                updateMenu();

                break;

            case 31:
                updateCursor();

                break;

            case 32:
                updateDrag();

                break;

            case 33:
                updateDrawing();

                break;

            case 34:
                updateShapeSelection();

                break;
        }
        // The global checks below run after every kind's input handling.
        int btn = Game.findFirstTapped();

        // Holding key 6 sets state and defaultMode to 4, drops the icon and queued work, and
        // requests a region rebuild.
        if (Game.isKeyDown(6)) {
            defaultMode = 4;
            state = 4;
            Game.activePopup = null;
            iconVisible = false;
            iconSprite1 = null;
            Game.clearKeyState();
            Game.exitRequested = true;
        }
        // Key 16 or region 305 switches to stage 2, so the next call goes straight to updateStage.
        if ((btn == 16) || ((Game.aboutShown) && (Game.activePopup != null) && (Game.activePopup.id == 305))) {
            nextStage = 2;
            currentStage = 2;
            // With currentStage now 2 the bound is 1, so firstTime is set only when counter is 0
            // or less.
            if (counter < currentStage - 2 + 1) {
                firstTime = true;
                firstTimeSeen = true;
            } else {
                firstTime = false;
            }
            highlightVisible = false;
            highlightSprite = null;
            Game.activePopup = null;
            Game.exitRequested = true;
            stageChanged = true;
            Game.playMusic(65);
        }
        // Submission needs dirty plus either key 19 or a confirmed touch while entry is armed and
        // the level's entry at index 6 is 0; it moves to state 8, stops all sound and clears the
        // entry and hint state.
        if (((btn == 19) || ((Game.aboutShown) && (Game.activePopup != null) && digitEntry && (FrameSink.levelTable[level][6] == 0))) && dirty) {
            state = 8;
            gameOver2 = true;
            finished = true;
            retrying = false;
            bonusActive2 = false;
            squareHeightCounter = 0;
            Animation.stopSounds();
            Game.activePopup = null;
            digitEntry = false;
            hintActive = false;
            cursorSprite = null;
            Game.exitRequested = true;
        }
        // Either key 15 or a release on region 311 counts only while GameCanvas.gameOver2 is set,
        // and each such press also requests a rebuild.
        if ((Game.levelSelectCheat) && (btn == 15) || ((Game.aboutShown) && (Game.activePopup != null) && (Game.levelSelectCheat) && (Game.activePopup.id == 311))) {
            // The finish happens on the sixth counted press: starting from 0 the counter reaches
            // 6, exceeds 5 and is reset to 0.
            if (++Game.animFrame > 5) {
                Game.animFrame = 0;
                gameOver3 = true;
                state = 8;
                gameOver2 = true;
                finished = true;
                retrying = false;
                bonusActive2 = false;
            }
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    /*
    * Draws one frame of the screen chosen by cursorIndex2, working entirely from static state shared
    * across the class: each case reads fields such as pieces, score, digits, bannerIndex or unitCount
    * and paints them with the shared Engine.sprites. Several cases draw one-time marks onto the
    * current Engine.graphics while firstFrame is true, then point Engine.graphics at backBuffer and
    * copy background over it, so each later frame starts from that image. After the screen-specific
    * drawing, render always adds the same layers on top: the header, the level title (fixed or
    * scrolling), a rotating hint line and, under certain conditions, a status icon and cursor
    * animation.
    */
    /*
    * Every field is static, so all screens share one set of values, and a value keeps its setting
    * between calls until something reassigns it.
    */

	/**
	 * Runs once per frame. Because the shared header, title and hint layers are drawn after the
	 * switch, they always appear above whatever a screen has drawn.
	 */
	private static void render2() {
		switch (cursorIndex2) {
		case 1:
			// Default decoration spot and frame; levels the switch does not list keep these, and
			// level 41 changes only the frame.
			int posX = 0x58;
			int posY = 0x5a;
			int frame = 0;
			if (firstFrame) {
				firstFrame = false;
				// Drawn before the switch to backBuffer, so it goes to whatever surface
				// Engine.graphics pointed at on entry.
				Game.sprites[77].drawFrame(Game.graphics, 2, 0x19, 0x75, 0);
				switch(level) {
				case 0:
					posX = 0x5b;
					Game.sprites[75].drawFrame(Game.graphics, 0, 0x5b, 0x4b, 0);
					posY = 0x49;
					break;
				case 4:
					posX = 0x35;
					posY = 0x28;
					frame = 0x10;
					break;
				case 9:
					posX = 0x58;
					posY = 0x64;
					frame = 10;
					break;
				case 14:
					frame = 0;
					posX = 0x58;
					posY = 0x5a;
					break;
				case 16:
					posX = 0x58;
					posY = 0x5a;
					break;
				case 18:
					posX = 0x3f;
					posY = 0x2d;
					frame = 0;
					break;
				case 20:
					posX = 0x58;
					posY = 0x55;
					break;
				case 23:
					posX = 0x44;
					posY = 0x3c;
					break;
				case 34:
					posX = 0x44;
					posY = 0x3c;
					break;
				case 37:
					frame = 0x19;
					posX = 0x3f;
					posY = 0x32;
					break;
				case 41:
					frame = 0x1a;
					break;
				case 48:
					frame = 5;
					posX = 0x3f;
					posY = 0x3c;
					break;
				case 50:
					posX = 0x58;
					posY = 0x6e;
					frame = 2;
					break;
				}
				// Skips the level decoration when sprite 115 has not been loaded.
				if (Game.sprites[115] != null) {
					Game.sprites[115].drawFrame(Game.graphics, frame, posX, posY, 0);
				}
			}
			// From here on every draw goes to backBuffer, and copying background first erases the
			// previous frame's highlights.
			Game.graphics = backBuffer;
			Game.graphics.drawImage(background, 0, 0, 0);
			// Positions 0 to 4 form the top row at y 0x75 and 5 to 9 the bottom row at y 0x90, 26
			// px apart; bannerIndex 7 gives column 2, so x = 0x19 + 52 = 77.
			if (bannerIndex >= 0 && bannerIndex < 10) {
				Game.sprites[77].setStyle(1);
				Game.sprites[77].drawFrame(Game.graphics, 3 + bannerIndex, 0x19, 0x75, 0);
				// Bit 256 of the clock flips about every 256 ms, switching between frames 0x23 and
				// 0x24 so the highlight blinks.
				if ((System.currentTimeMillis() & 256L) != 0L) {
					if (bannerIndex < 5) {
						Game.sprites[77].drawFrame(Game.graphics, 0x23, 0x19 + (bannerIndex * 26), 0x75, 0);
					} else {
						Game.sprites[77].drawFrame(Game.graphics, 0x23, 0x19 + ((bannerIndex - 5) * 26), 0x90, 0);
					}
				} else if (bannerIndex < 5) {
					Game.sprites[77].drawFrame(Game.graphics, 0x24, 0x19 + (bannerIndex * 26), 0x75, 0);
				} else {
					Game.sprites[77].drawFrame(Game.graphics, 0x24, 0x19 + ((bannerIndex - 5) * 26), 0x90, 0);
				}
			}
			// Resets the variant so the panel frames below use the default look, whatever was set
			// for the highlight.
			Game.sprites[77].setStyle(0);
			if (bannerIndex == 10) {
				Game.sprites[77].drawFrame(Game.graphics, 1, 0x19, 0x75, 0);
				if ((System.currentTimeMillis() & 256L) != 0L) {
					// For index 10 the formula gives x = 0x19 + 5 * 26 = 155, drawn at y 130.
					Game.sprites[77].drawFrame(Game.graphics, 0x23, 0x19 + ((bannerIndex - 5) * 26), 130, 0);
				} else {
					Game.sprites[77].drawFrame(Game.graphics, 0x24, 0x19 + ((bannerIndex - 5) * 26), 130, 0);
				}
			} else {
				Game.sprites[77].drawFrame(Game.graphics, 0, 0x19, 0x75, 0);
			}
			if (scoreMode == 0) {
				Game.sprites[78].drawFrame(Game.graphics, 20, 0x7e, 0x7d, 0);
			}
			switch(scoreMode) {
			case 0:
				// A digit is drawn only if it or the place above it is nonzero, which hides
				// leading zeros; digit d uses frame 10 + d. For score 4075 the 100000 and 10000
				// places are skipped, and 4, 0, 7 and 5 are drawn at x 0x56, 0x63, 0x70 and 0x7d.
				if (digitCount != 0) {
					if (((score / 0x186a0) != 0)) {
						// The modulo keeps six places, so a score of 1000000 or more shows only
						// its low six digits.
						Game.sprites[78].drawFrame(Game.graphics, 10 + ((score % 1000000) / 0x186a0), 60, 0x7e, 0x18);
					}
					if ((((score / 0x186a0) != 0)) || (((score / 10000) != 0))) {
						Game.sprites[78].drawFrame(Game.graphics, 10 + ((score % 100000) / 10000), 0x49, 0x7e, 0x18);
					}
					if ((((score / 10000) != 0)) || (((score / 1000) != 0))) {
						Game.sprites[78].drawFrame(Game.graphics, 10 + ((score % 10000) / 1000), 0x56, 0x7e, 0x18);
					}
					if ((((score / 1000) != 0)) || (((score / 100) != 0))) {
						Game.sprites[78].drawFrame(Game.graphics, 10 + ((score % 1000) / 100), 0x63, 0x7e, 0x18);
					}
					if ((((score / 100) != 0)) || (((score / 10) != 0))) {
						Game.sprites[78].drawFrame(Game.graphics, 10 + ((score % 100) / 10), 0x70, 0x7e, 0x18);
					}
					// The units digit is always drawn, so a score of 0 shows a single 0.
					Game.sprites[78].drawFrame(Game.graphics, 10 + (score % 10), 0x7d, 0x7e, 0x18);
				}
				break;
			case 1:
				// Mode 1 shows four separate digits in two pairs, with frame 0x16 drawn between
				// the pairs at x 0x51.
				Game.sprites[78].drawFrame(Game.graphics, 10 + digits[0], 0x36, 0x7e, 0x18);
				Game.sprites[78].drawFrame(Game.graphics, 10 + digits[1], 0x45, 0x7e, 0x18);
				Game.sprites[78].drawFrame(Game.graphics, 10 + digits[2], 0x63, 0x7e, 0x18);
				Game.sprites[78].drawFrame(Game.graphics, 10 + digits[3], 0x72, 0x7e, 0x18);
				Game.sprites[78].drawFrame(Game.graphics, 0x16, 0x51, 0x7e, 0x18);
				break;
			}
			bannerAnim.draw();
			break;
		case 2:
			if (firstFrame) {
				firstFrame = false;
				Game.sprites[75].drawFrame(Game.graphics, 0x4d, 0x2b, 0x91, 0);
			}
			Game.graphics = backBuffer;
			Game.graphics.drawImage(background, 0, 0, 0);
			// Plays frames 0x6c to 0x78 twice (26 = 2 × 13 steps), then holds on 0x6c.
			if (introAnimStep < 26) {
				Game.sprites[75].drawFrame(Game.graphics, 0x6c + (introAnimStep % 13), 0x95, 0x25, 0);
				introAnimStep++;
			} else {
				Game.sprites[75].drawFrame(Game.graphics, 0x6c, 0x95, 0x25, 0);
			}
			// Starts at piece 7 and follows prevEntity links until one is null, so the chain sets
			// the drawing order and only pieces on the chain are drawn.
			int index = 7;
			while (index != -1) {
				// Board origin; each piece's posX and posY are offsets from this point.
				posX = 0x2a;
				posY = 0x3c;
				int p = index;
				frame = 0;
				pieces[p].sprite.frameSet.setStyle(0);
				if ((pieces[p].type == 1) || (pieces[p].type == 2)) {
					// A piece uses its highlighted frame when it is the current or the hovered
					// piece.
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x41 : 0x10;
				} else if ((pieces[p].type == 4) || (pieces[p].type == 5)) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x51 : 0x20;
				} else if (pieces[p].type == 0) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x49 : 0x18;
				} else if (pieces[p].type == 3) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x31 : 0;
				} else if (pieces[p].type == 6) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x39 : 8;
				} else if (pieces[p].type == 7) {
					// Type 7 uses variant 1, and cellCount2 picks its frame; any other cellCount2
					// leaves frame 0.
					pieces[p].sprite.frameSet.setStyle(1);
					if (cellCount2 == 0) {
						frame = 0x2b;
					} else if (cellCount2 == 1) {
						frame = 0x29;
					} else if (cellCount2 == 2) {
						frame = 0x2d;
					}
				}
				// one frame per 45-degree step of the piece's angle
				switch(pieces[p].flags) {
				case 45:
					frame++;
					break;
				case 90:
					frame += 2;
					break;
				case 135:
					frame += 3;
					break;
				case 180:
					frame += 4;
					break;
				case 225:
					frame += 5;
					break;
				case 270:
					frame += 6;
					break;
				case 315:
					frame += 7;
					break;
				}
				// Angles other than the listed multiples of 45, including 0, add nothing. A
				// highlighted type 3 piece at 90 degrees draws frame 0x31 + 2 = 0x33.
				pieces[p].sprite.frameSet.drawFrame(Game.graphics, frame, posX + pieces[p].posX, posY + pieces[p].posY, 0);
				if (pieces[index].prevEntity != null) {
					index = pieces[index].prevEntity.serial;
				} else {
					index = -1;
				}
			}
			// The marker is drawn only when a piece is current, cursorActive is set and both
			// offsets are non-negative.
			if ((currentIndex != -1) && cursorActive && (activeX >= 0) && (activeY >= 0)) {
				Game.sprites[75].drawFrame(Game.graphics, 0x40, 0x2A + activeX, 60 + activeY, 0);
			}
			break;
		case 3:
			switch(patternIndex) {
			case 0:
				Game.sprites[83].drawFrame(Game.graphics, 1, 0x3A, 0x55, 0);
				for (int i = 0; i < boardTop; i++) {
					Game.sprites[83].drawFrame(Game.graphics, i + 2, (pieces[i].posX - 10) - 20, pieces[i].posY, 0);
					Game.sprites[75].drawFrame(Game.graphics, 0x2b, pieces[i].posX, pieces[i].posY, 0);
					if (i == focusedUnit) {
						pieces[i].sprite.draw();
					}
					if (i == activeUnit) {
						// The pointer sits 1 px lower while the first pressed key is 11 or 5,
						// giving a pressed look.
						if (((Game.findReleasedKey() == 11)) || (((Game.findReleasedKey() == 5)))) {
							Game.sprites[0].drawFrame(Game.graphics, 0xa3, pieces[i].posX - 10, (pieces[i].posY - 20) + 1, 1);
						} else {
							Game.sprites[0].drawFrame(Game.graphics, 0xa3, pieces[i].posX - 10, pieces[i].posY - 20, 1);
						}
					}
				}
				break;
			case 1:
				// Level 24 has its own layout and breaks out early, skipping the generic loop
				// below.
				if (level == 24) {
					for (int i = 0; i < boardTop; i++) {
						if (i == focusedUnit) {
							Game.sprites[83].setStyle(1);
						} else {
							Game.sprites[83].setStyle(0);
						}
						Game.sprites[83].drawFrame(Game.graphics, 0, pieces[i].posX + 2, pieces[i].posY, 0);
						Game.sprites[83].drawFrame(Game.graphics, 1, (pieces[i].posX - 10), pieces[i].posY + 30, 0);
						if (i == focusedUnit) {
							pieces[i].sprite.draw();
						}
						if (focusedUnit == i) {
							// Labels come from string 0x1284 + i; the focused unit gets text style
							// 2 and the others style 0.
							Game.drawText(122, 2, Game.getSlotString(0x1284 + i), (pieces[i].posX + 0x50) - 0x37, (pieces[i].posY + 0x10) + 25, 3);
						} else {
							Game.drawText(122, 0, Game.getSlotString(0x1284 + i), (pieces[i].posX + 0x50) - 0x37, (pieces[i].posY + 0x10) + 25, 3);
						}
						if (i == activeUnit) {
							if (((Game.findReleasedKey() == 11)) || (((Game.findReleasedKey() == 5)))) {
								// Bit 512 of the clock bobs the pointer by 2 px, and holding key
								// 11 or 5 moves it 6 px further down.
								Game.sprites[0x1f].drawFrame(Game.graphics, 20, pieces[i].posX + 20, pieces[i].posY - 8 + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0) + 6, 0);
							} else {
								Game.sprites[0x1f].drawFrame(Game.graphics, 20, pieces[i].posX + 20, (pieces[i].posY - 8) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0), 0);
							}
						}
					}
					break;
				}
				for (int i = 0; i < boardTop; i++) {
					if (i == activeUnit) {
						Game.sprites[83].setStyle(1);
					} else {
						Game.sprites[83].setStyle(0);
					}
					Game.sprites[83].drawFrame(Game.graphics, i + 1, pieces[i].posX, pieces[i].posY, 0);
					if (i == focusedUnit) {
						pieces[i].sprite.draw();
					}
				}
				break;
			case 2:
				int textBase;
				// Picks the first label string for the level; any unlisted level uses 0x1280, the
				// same as level 10.
				if (level == 38) {
					textBase = 0x127c;
				} else if (level == 10) {
					textBase = 0x1280;
				} else if (level == 21) {
					textBase = 0x1287;
				} else if (level == 43) {
					textBase = 0x1291;
				} else if (level == 46) {
					textBase = 0x128a;
				} else if (level == 47) {
					textBase = 0x128e;
				} else {
					textBase = 0x1280;
				}
				for (int i = 0; i < boardTop; i++) {
					// An item uses the plain frame unless it is focused, or the hit test over its
					// box succeeds while currentStage is 0.
					if ((focusedUnit != i) && ((!Sprite.isTouched(pieces[i].posX - 5, pieces[i].posY, 0x37, 0x20)) || ((currentStage != 0)))) {
						Game.sprites[75].drawFrame(Game.graphics, 0x57, pieces[i].posX, pieces[i].posY, 0);
						Game.drawText(122, 2, Game.getSlotString(textBase + i), pieces[i].posX + 30, pieces[i].posY + 16, 3);
					} else {
						Game.sprites[75].drawFrame(Game.graphics, 0x58, pieces[i].posX, pieces[i].posY, 0);
						Game.drawText(122, 0, Game.getSlotString(textBase + i), pieces[i].posX + 30, pieces[i].posY + 16, 3);
					}
				}
				// Reads pieces[activeUnit] directly, so activeUnit must be a valid index whenever
				// this layout is shown.
				if (((Game.findReleasedKey() == 11)) || (((Game.findReleasedKey() == 5)))) {
					Game.sprites[0x1f].drawFrame(Game.graphics, 20, pieces[activeUnit].posX + 0x1c, (pieces[activeUnit].posY - 10) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0) + 6, 0);
				} else {
					Game.sprites[0x1f].drawFrame(Game.graphics, 20, (pieces[activeUnit].posX + 0x1c), (pieces[activeUnit].posY - 10) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0), 0);
				}
				break;
			}
			break;
		case 4:
			if (firstFrame) {
				firstFrame = false;
				Game.sprites[82].drawFrame(Game.graphics, 166, FrameSink.slotPositions[0][0], 0x99, 0);
				Game.sprites[82].drawFrame(Game.graphics, 166, FrameSink.slotPositions[1][0], 0x99, 0);
				Game.sprites[82].drawFrame(Game.graphics, 166, FrameSink.slotPositions[2][0], 0x99, 0);
			}
			Game.graphics = backBuffer;
			Game.graphics.drawImage(background, 0, 0, 0);
			// The animating slot is stepped until its animation finishes, and its static drawing
			// below is skipped meanwhile, so the animation takes its place.
			if (hintCount != -1) {
				pieces[hintCount].sprite.draw();
				if (pieces[hintCount].sprite.isDone()) {
					hintCount = -1;
				}
			}
			if (hintCount != 0) {
				// Each slot shows its dragX value as text, moved 5 px lower when its capacity is
				// under a per-slot limit (8, 5 and 3).
				pieces[0].sprite.frameSet.drawPart(Game.graphics, colBuffer[0] - 1, dragX[0], FrameSink.slotPositions[0][0], FrameSink.slotPositions[0][1], 0);
				Game.drawText(122, 0, new StringBuffer().append("").append(dragX[0]).toString(), FrameSink.slotPositions[0][0], FrameSink.slotPositions[0][1] + (colBuffer[0] < 8 ? 5 : 0), 17);
			}
			if (hintCount != 1) {
				pieces[1].sprite.frameSet.drawPart(Game.graphics, colBuffer[1] - 1, dragX[1], FrameSink.slotPositions[1][0], FrameSink.slotPositions[1][1], 0);
				Game.drawText(122, 0, new StringBuffer().append("").append(dragX[1]).toString(), FrameSink.slotPositions[1][0], FrameSink.slotPositions[1][1] + 7 + (colBuffer[1] < 5 ? 5 : 0), 17);
			}
			if (hintCount != 2) {
				pieces[2].sprite.frameSet.drawPart(Game.graphics, colBuffer[2] - 1, dragX[2], FrameSink.slotPositions[2][0], FrameSink.slotPositions[2][1], 0);
				Game.drawText(122, 0, new StringBuffer().append("").append(dragX[2]).toString(), FrameSink.slotPositions[2][0], FrameSink.slotPositions[2][1] + 14 + (colBuffer[2] < 3 ? 5 : 0), 17);
			}
			// Each slot's capacity from colBuffer is printed with an L suffix at y 0xa3.
			Game.drawText(122, 0, new StringBuffer().append(colBuffer[0]).append("L").toString(), FrameSink.slotPositions[0][0], 0xa3, 17);
			Game.drawText(122, 0, new StringBuffer().append(colBuffer[1]).append("L").toString(), FrameSink.slotPositions[1][0], 0xa3, 17);
			Game.drawText(122, 0, new StringBuffer().append(colBuffer[2]).append("L").toString(), FrameSink.slotPositions[2][0], 0xa3, 17);
			drawCounter(cursorFrames, 140, 106, 36);
			int key;
			// menuChoice indexes slotPositions, so it must stay between 0 and 2.
			if (((key = Game.findReleasedKey()) == 11) || (((key == 5)))) {
				Game.sprites[0x1f].drawFrame(Game.graphics, 0x15, FrameSink.slotPositions[menuChoice][0], 0xa3 + (((System.currentTimeMillis() & 512L) != 0L) ? 0x10 : 0x14) - 6, 0);
			} else {
				Game.sprites[0x1f].drawFrame(Game.graphics, 0x15, FrameSink.slotPositions[menuChoice][0], 0xa3 + (((System.currentTimeMillis() & 512L) != 0L) ? 0x16 : 0x14), 0);
			}
			break;
		case 5:
			// While a chain is open (chainMode set and chainEnd differs from chainStart) the count
			// shown is one lower: colCountX 5 and colCount 2 show 2 instead of 3.
			if (animFlag && (cellCount != pattern) && (colCount < colCountX)) {
				drawCounter(colCountX - colCount - 1, 0x8a, 106, 36);
			} else {
				drawCounter(colCountX - colCount, 0x8a, 106, 36);
			}
			drawBoard3();
			if (moveComplete) {
				String s1 = Game.getSlotString(0xca);
				Game.sprites[122].setMode(10);
				// The message is wrapped to 166 px and centred at x 88.
				Game.sprites[122].drawText(Game.graphics, s1, Game.sprites[122].measure(s1, 166, 0), 88, 110, 0, 1000, 3);
			}
			break;
		case 6:
			paintStack();
			break;
		case 7:
			paintLines();
			break;
		case 8:
			paintSlots();
			break;
		case 9:
			drawSlots();
			break;
		case 10:
			Game.sprites[95].drawFrame(Game.graphics, 8, 85, 0x9f, 0);
			Game.sprites[95].drawFrame(Game.graphics, 9, 0x28, 0x9f, 0);
			Game.sprites[95].drawFrame(Game.graphics, 9, 85, 0x9f, 0);
			Game.sprites[95].drawFrame(Game.graphics, 9, 130, 0x9f, 0);
			drawStack(3, 0x28, 0x9f);
			drawStack(4, 85, 0x9f);
			drawStack(5, 130, 0x9f);
			if (activeSlot != -1) {
				pieces[activeSlot].sprite.frameSet.drawFrame(Game.graphics, 0 + pieces[activeSlot].serial, pieces[activeSlot].posX, pieces[activeSlot].posY, 0);
			}
			drawCounter(bannerShown, 140, 106, 36);
			// Column x is 40 + 45 * cursorColumn, giving 40, 85 and 130, the same x values as the
			// three stacks.
			int movex = 0x28 + (0x28 * cursorColumn) + (5 * cursorColumn);
			if (((Game.findReleasedKey() == 11)) || (((Game.findReleasedKey() == 5)))) {
				Game.sprites[0].drawFrame(Game.graphics, 0xa3, movex, 0xa1, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 0xa3, movex, 159, 0);
			}
			break;
		case 11:
			drawGridBoard();
			break;
		case 12:
			drawItems();
			break;
		case 13:
			initRow();
			break;
		case 14:
			drawGrid2();
			break;
		case 15:
			drawGrid();
			break;
		case 16:
			drawBoard2();
			break;
		case 17:
			drawMatchSlots();
			break;
		case 18:
			drawTiles();
			break;
		case 19:
			drawSelection();
			break;
		case 21:
			drawPuzzle();
			break;
		case 22:
			paintRow();
			break;
		case 23:
			drawBoard();
			break;
		case 24:
			drawMatch();
			break;
		case 25:
			drawPieces();
			break;
		case 27:
			drawGridA();
			break;
		case 28:
			drawGridB();
			break;
		case 29:
			drawSlots2();
			break;
		case 31:
			// Shows pageTarget + 1 until the path has more than one point, then pageTarget; any
			// change of page sets boardChanged.
			int page = pageTarget + 1;
			if (roadSize3 > 1) {
				page = pageTarget;
			}
			if (pageCurrent != page) {
				boardChanged = true;
				pageCurrent = page;
			}
			drawCells();
			drawCounter(page, 138, 106, 36);
			if (roadSize3 > 0) {
				// Marks the last outline point, offset by (-1, -2).
				Game.sprites[0x67].drawFrame(Game.graphics, 2, roadPoint[roadSize3 - 1][0] - 1, roadPoint[roadSize3 - 1][1] - 2, 0);
			}
			if (roadSize3 > 1) {
				drawPath();
			}
			if (flashError) {
				Game.sprites[122].drawText(Game.graphics, Game.getSlotString(202), Game.sprites[122].measure(Game.getSlotString(202), 166, 0), 88, 130, 0, 1000, 3);
			}
			break;
		case 32:
			drawDrag();
			break;
		case 33:
			renderTrace();
			break;
		case 34:
			drawShapes();
			drawShapeOptions();
			if (((Game.findReleasedKey() == 11)) || (((Game.findReleasedKey() == 5)))) {
				Game.sprites[0].drawFrame(Game.graphics, 0xa3, optionX - 4, optionY - 14, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 0xa3, optionX - 4, optionY - 16, 0);
			}
			break;
		}
		// Drawn after the screen content, so the title overlay covers it.
		if (animating2) {
			drawTitle();
		}

		// From here on every screen gets the same header, title and hint layers.
		Game.sprites[75].drawFrame(Game.graphics, 0x48 + targetValue, 0, 19, 0);
		// The title string is number 0x1004 + level * 12, measured against a 176 px width.
		Game.text = Game.getSlotString(0x1004 + (level * 12));
		Game.sprites[121].setStyle(2);
		Game.textLines = Game.sprites[121].measure(Game.text, 176, 0);
		// A hint stays on screen for 5000 ms after lastAnimTime unless bannerHidden is set; once
		// the time is up, no hint is drawn that frame and the next one is chosen.
		if ((((System.currentTimeMillis() - lastAnimTime) < 5000L )) && (!bannerHidden)) {
			Game.sMenu(121, Game.sprites[121].getStyle(), Game.getSlotString(0x1c9 + animFrame), 88, 0xd3, 1, 0x82, 30);
		} else {
			if (fastMode) {
				animCycle = 3;
			} else {
				animCycle = 2;
			}
			if (cursorIndex2 == 8) {
				animCycle = 5;
			}
			// Adding animCycle before the modulo keeps the result non-negative. With a cycle of 3
			// the hints run 0, 1, 2, 0; screen 8 uses 5 but skips 3, so 2 is followed by 4.
			animFrame = (animFrame + 1 + animCycle) % animCycle;
			if ((animFrame == 3) && (animCycle == 5)) {
				animFrame = 4;
			}
			lastAnimTime = System.currentTimeMillis();
		}
		// When the first value from measureText is 1, the title is drawn centred at x 88;
		// otherwise it scrolls.
		if (Game.textLines[0] == 1) {
			Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, 88, bannerY, 0, 999, 3);
		} else {
			// Scrolling starts only once frameCounter passes 20, moves 1 px left per frame, and
			// restarts at x 176 once the text is more than 100 px past its width off the left
			// edge.
			if (frameCounter > 20) {
				cursorX--;
			}
			if (cursorX < 0 - Game.textLines[2] - 100) {
				cursorX = 176;
			}
			Game.setClip(0, 10, 176, 34);
			if (!bannerHidden) {
				Game.sprites[121].drawString(Game.graphics, Game.text, cursorX, bannerY, 6);
			}
			Game.setClip(0, 0, 176, 220);
		}
		// The status icon appears only on stage 0 when animating3 and dirty are set and column 6
		// of the level's levelTable row is 0.
		if ((currentStage == 0 ) && animating3 && FrameSink.levelTable[level][6] == 0 && dirty) {
			// Frame 15 is used unless the engine is running or dragging and the focus has kind
			// 303, in which case frame 0x10 is used.
			if (((!Game.backgroundDirty && !Game.hasSeenIntro)) || (Game.activePopup == null || Game.activePopup.id != 303)) {
				Game.sprites[75].drawFrame(Game.graphics, 15, 126, 0xbd, 0);
			} else {
				Game.sprites[75].drawFrame(Game.graphics, 0x10, 126, 0xbd, 0);
			}
			if (resultShown && cursorSprite != null) {
				cursorSprite.draw();
			}
		}
	}

    /*
    * Runs a per-frame state machine for one level: loading spread over several frames, a one-time
    * point calculation, and hand-off of phases 4 to 8 to separate update methods. update is meant to
    * be called once per frame. A phase requests a switch by leaving a nonzero value in state, which
    * starts a transition that copies state into phase on a later call. Loading reads the level's row
    * of FrameSink.levelTable, creates shared Engine sheets and Animation objects, and sets up the
    * puzzle kind picked by cursorIndex2 in static fields that the reset methods also use. A key press
    * then resets that puzzle and queues phase 4.
    */
    /*
    * All state is static, so every method reads and writes one shared copy and nothing belongs to an
    * instance. Puzzle kinds share fields such as pieces, targetValue, busy, idleTicks and frameIndex,
    * so setting up one kind overwrites whatever an earlier kind left in them.
    */

    /**
     * Advances one frame. It either continues a pending transition and returns, or runs the
     * current phase and then starts a transition if that phase left state nonzero. Loading steps
     * and counters advance once per call, so calling it more than once per frame speeds them up.
     */
    public static void update() {
        // Per-call change applied to fadeLevel while a transition is pending.
        int step = -4194304;
        // Fade out before switching to the pending phase.
        if (transitioning) {
            // With state at zero this branch still returns, so all phase logic stays paused until
            // some code sets state.
            if (state != 0) {
                // The step applies only while fadeLevel is below -16777216 - step, which is
                // -12582912, and not equal to -16777216. The end of update sets fadeLevel to 0,
                // which is not below -12582912, so the else branch swaps phases on the very next
                // call.
                if (confirmed != -16777216 && confirmed < -16777216 - step) confirmed += step;
                else {
                    // Commit the pending phase and clear state, so the check at the end of update
                    // does not immediately start another transition.
                    transitioning = false;
                    phase = state;
                    firstFrame = true;
                    state = 0;
                }
            }
            return;
        }
        switch (phase) {
        // Loading runs one step per call, chosen by frameCount. Every step sits between opening
        // resource /7 here and closing it after the switch.
        case 2:
            Game.setSoftKeys(-1, -1, false);
            progress++;
            Game.openResource("/7");
            // Level resources are loaded in steps, one step per frame.
            switch (frameCount) {
            // Step 3 changes frame delay and loop counts on sheets 120, 121 and 122 without
            // creating them.
            case 3:
                Game.sprites[120].setFrameDelay(10);
                Game.sprites[120].setMode(5);
                Game.sprites[121].setMode(5);
                Game.sprites[122].setMode(5);
                break;

            // Step 6 clears sheet 115 and recreates it from column 1 of the level row. A -1 there
            // leaves it null, and the code kind builds optionPanel from it on levels 23 and 34.
            case 6:
                Game.sprites[115] = null;
                if (FrameSink.levelTable[level][1] != -1) Game.sprites[115] = Game.createSprite(FrameSink.levelTable[level][1], 1, true, false);
                break;

            // Step 9 creates sheet 73 only if the slot is empty, and wraps it in startSprite only
            // once.
            case 9:
                if (Game.sprites[73] == null) Game.sprites[73] = Game.createSprite(73, 1, true, false);
                if (startSprite == null) startSprite = new Animation(Game.sprites[73], 0, 0);
                break;

            // Step 12 creates each animation only on the first load and reuses it afterwards.
            // panel, introAnim and nextButton still get their action and position set on every
            // load, but hintSprite is configured only when it is created.
            case 12:
                if (Game.sprites[75] == null) Game.sprites[75] = Game.createSprite(75, 1, true, false);
                if (panel == null) panel = new Animation(Game.sprites[75], 0, 0);
                panel.setPosition(0, 35);
                // introAnim and nextButton both draw from sheet 31, which this method does not
                // create.
                if (introAnim == null) introAnim = new Animation(Game.sprites[31], 0, 0);
                introAnim.play(27, -1);
                introAnim.setPosition(88, 122);
                if (nextButton == null) nextButton = new Animation(Game.sprites[31], 0, 0);
                nextButton.play(28, -1);
                nextButton.setPosition(88, 190);
                if (iconSprite1 == null) iconSprite1 = new Animation(Game.sprites[75], 0, 0);
                if (dialog == null) dialog = new Animation(Game.sprites[75], 0, 0);
                if (iconSprite3 == null) iconSprite3 = new Animation(Game.sprites[75], 0, 0);
                if (cursorSprite == null) cursorSprite = new Animation(Game.sprites[75], 0, 0);
                if (dialog2 == null) dialog2 = new Animation(Game.sprites[75], 0, 0);
                if (markerSprite == null) markerSprite = new Animation(Game.sprites[75], 0, 0);
                if (highlightSprite == null) highlightSprite = new Animation(Game.sprites[75], 0, 0);
                if (hintSprite == null) {
                    hintSprite = new Animation(Game.sprites[75], 0, 0);
                    hintSprite.play(16, 1);
                    hintSprite.setPosition(126, 189);
                }
                break;

            // Step 15 builds two counter animations on actions 0 and 1 of sheet 76. Sheet 74 is
            // the only sheet here created with false as its third argument.
            case 15:
                if (Game.sprites[76] == null) Game.sprites[76] = Game.createSprite(76, 1, true, false);
                if (counterSprite == null) counterSprite = new Animation(Game.sprites[76], 0, 0);
                counterSprite.play(0, 1);
                counterSprite.setPosition(0, 0);
                if (counterSprite2 == null) counterSprite2 = new Animation(Game.sprites[76], 0, 0);
                counterSprite2.play(1, 1);
                counterSprite2.setPosition(0, 0);
                if (Game.sprites[74] == null) Game.sprites[74] = Game.createSprite(74, 1, false, false);
                break;

            // Step 18 rebuilds the two button wrappers and two pair-cell wrappers on every load.
            // The pair cells use sheet 72, which this method does not create.
            case 18:
                if (Game.sprites[0] == null) Game.sprites[0] = Game.createSprite(0, 1, true, false);
                if (Game.sprites[107] == null) Game.sprites[107] = Game.createSprite(107, 1, true, false);
                buttonSprites = new Sprite[2];
                pairCellsB = new Sprite[2];
                GameData sheet;
                // Uses sheet 0, creating it directly if the slot is still empty after the line
                // above.
                if (Game.sprites[0] == null) sheet = Game.createSprite(0, 1, true, false);
                else sheet = Game.sprites[0];
                for (int index = 0; index < 2; index++) {
                    buttonSprites[index] = new Sprite();
                    buttonSprites[index].sprite = new Animation(sheet, 0, 0);
                    pairCellsB[index] = new Sprite();
                    pairCellsB[index].sprite = new Animation(Game.sprites[72], 0, 0);
                }
                // Both pair cells sit at -59, 10 and differ only in their action.
                pairCellsB[0].sprite.play(0, 1);
                pairCellsB[0].sprite.setPosition(-59, 10);
                pairCellsB[1].sprite.play(1, 1);
                pairCellsB[1].sprite.setPosition(-59, 10);
                break;

            // Step 21 sets up the puzzle kind chosen by cursorIndex2. A kind with no case here
            // gets no setup at all.
            case 21:
                switch (cursorIndex2) {
                case 5:
                    // The mirror kind holds cellCount original pieces followed by cellCount
                    // copies. Table coordinates are multiplied by 10, so a cell at column 3, row 4
                    // lands at 30, 40.
                    if (Game.sprites[80] == null) Game.sprites[80] = Game.createSprite(80, 1, true, false);
                    pattern = FrameSink.levelTable[level][3];
                    cellCount = FrameSink.mirrorCells[pattern].length;
                    colCountX = FrameSink.mirrorGrids[pattern][0].length;
                    pieces = new Sprite[cellCount << 1];
                    for (int index = 0; index < cellCount; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[80], 0, 0);
                        pieces[index].posX = FrameSink.mirrorCells[pattern][index][0] * 10;
                        pieces[index].posY = FrameSink.mirrorCells[pattern][index][1] * 10;
                        pieces[index].flags = FrameSink.mirrorCells[pattern][index][2];
                        pieces[index].type = FrameSink.mirrorCells[pattern][index][3];
                    }
                    // Each copy reads the same table row as its original through mirrorIndex -
                    // cellCount. An original of type 0 gives a copy of type 1; any other type is
                    // kept.
                    for (int mirrorIndex = cellCount; mirrorIndex < cellCount << 1; mirrorIndex++) {
                        pieces[mirrorIndex] = new Sprite();
                        pieces[mirrorIndex].sprite = new Animation(Game.sprites[80], 0, 0);
                        pieces[mirrorIndex].posX = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][0] * 10;
                        pieces[mirrorIndex].posY = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][1] * 10;
                        pieces[mirrorIndex].flags = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][2];
                        if (FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][3] == 0) pieces[mirrorIndex].type = 1;
                        else pieces[mirrorIndex].type = FrameSink.mirrorCells[pattern][mirrorIndex - cellCount][3];
                    }
                    // The cursor starts on piece 0 at its position, with no last cell, no columns
                    // counted and idleTicks at 100.
                    activeCell = 0;
                    animFlag = false;
                    cellX = pieces[activeCell].posX;
                    cellY = pieces[activeCell].posY;
                    lastCell = -1;
                    colCount = 0;
                    idleTicks = 100;
                    boardChanged = false;
                    break;

                // The cursor-grid kind starts with column -1 and cell 4.
                case 8:
                    if (Game.sprites[89] == null) Game.sprites[89] = Game.createSprite(89, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    cursorCol = -1;
                    cursorCell = 4;
                    break;

                case 25:
                    if (Game.sprites[102] == null) Game.sprites[102] = Game.createSprite(102, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    selectedWire = -1;
                    break;

                // Zeroes the dial counters and both FrameSink dial arrays in place. dialTime
                // restarts from dialStart, which this setup does not assign.
                case 19:
                    if (Game.sprites[90] == null) Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    dialValue = 0;
                    dialTicks = 0;
                    dialTarget = -1;
                    dialTime = moveTotal;
                    animating = false;
                    autoFill = true;
                    crossed = false;
                    failed = false;
                    idleCounter = 0;
                    scanIndex = 0;
                    for (int index = 0; index < FrameSink.leftTaken.length; index++) {
                        FrameSink.leftTaken[index] = 0;
                    }
                    for (int index = 0; index < FrameSink.rightPresent.length; index++) {
                        FrameSink.rightPresent[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                // Copies the 3 by 3 start layout into a new tileGrid, so moves never change
                // FrameSink.tileStart. It also resets the row and column shift state.
                case 23:
                    if (Game.sprites[105] == null) Game.sprites[105] = Game.createSprite(105, 1, true, false);
                    tileGrid = new int[3][3];
                    for (int index = 0; index < 3; index++) {
                        for (int col = 0; col < 3; col++) {
                            tileGrid[index][col] = FrameSink.tileStart[index][col];
                        }
                    }
                    panelA = new Animation(Game.sprites[105], 0, 0);
                    panelA.play(1, -1);
                    panelB = new Animation(Game.sprites[105], 0, 0);
                    panelB.play(0, 1);
                    selIndex = -1;
                    selectionB = -1;
                    targetCol = 0;
                    targetRow = 0;
                    hasBonus2 = false;
                    flashCounter = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    turnCount = 0;
                    moveCount3 = 0;
                    break;

                case 7:
                    // rowCount is read from column 4 of the level row and sets the matrix height
                    // in the same expression.
                    matrix = new int[matrixRows = FrameSink.levelTable[level][4]][4];
                    matrixCursor = 0;
                    drawing = false;
                    break;

                // Five bonus animations play actions 0 to 4 of sheet 90 in order. timeLeft
                // restarts from timeLimit, and leftState and keyStates are cleared in place rather
                // than reallocated.
                case 9:
                    if (Game.sprites[90] == null) Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    bonusSprites = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        bonusSprites[index] = new Sprite();
                        bonusSprites[index].sprite = new Animation(Game.sprites[90], 0, 0);
                    }
                    bonusSprites[0].sprite.play(0, -1);
                    bonusSprites[1].sprite.play(1, -1);
                    bonusSprites[2].sprite.play(2, -1);
                    bonusSprites[3].sprite.play(3, -1);
                    bonusSprites[4].sprite.play(4, -1);
                    targetValue = FrameSink.levelTable[level][2];
                    pickCount = 0;
                    hasBonus = false;
                    grabbed = 0;
                    dirState = -1;
                    timeLeft = rowSpacing;
                    animating = false;
                    autoFill = true;
                    crossed = false;
                    failed = false;
                    idleCounter = 0;
                    scanIndex = 0;
                    for (int index = 0; index < leftState.length; index++) {
                        leftState[index] = 0;
                    }
                    for (int index = 0; index < keyStates.length; index++) {
                        keyStates[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 22:
                    // Sheet 99 is created with 3 as its second argument. Level 7 selects palette 0
                    // and level 33 palette 1; every other level keeps the sheet's current palette.
                    if (Game.sprites[99] == null) Game.sprites[99] = Game.createSprite(99, 3, true, false);
                    if (level == 7) Game.sprites[99].setStyle(0);
                    else if (level == 33) Game.sprites[99].setStyle(1);
                    sequenceIndex = FrameSink.levelTable[level][3];
                    slotTotal = FrameSink.sequences[sequenceIndex].length;
                    // Spacing splits 150 among the slots, and the start centers the row on x 88
                    // and then shifts it 12 right. With 5 slots the spacing is 30 and the start is
                    // 88 - 75 + 12 = 25, giving x 25, 55, 85, 115, 145.
                    offsetV = 150 / slotTotal;
                    rowStartX = slotOriginX = 88 - slotTotal * offsetV / 2 + 12;
                    pieces = new Sprite[slotTotal];
                    for (int index = 0; index < slotTotal; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].posX = rowStartX + offsetV * index;
                        pieces[index].posY = FrameSink.ROW_Y;
                        pieces[index].type = FrameSink.sequences[sequenceIndex][index];
                        pieces[index].serial = index;
                    }
                    // Chains the pieces in slot order as a doubly linked list through nextEntity
                    // and prevEntity, with null at both ends.
                    for (int index = 0; index < slotTotal; index++) {
                        if (index == slotTotal - 1) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    targetValue = FrameSink.levelTable[level][2];
                    // Sequence 0 starts at slot 2; every other sequence starts at slot 0.
                    if (sequenceIndex == 0) startSlot = 2;
                    else startSlot = 0;
                    swapSteps = 0;
                    sorted = false;
                    break;

                case 14:
                    if (Game.sprites[94] == null) Game.sprites[94] = Game.createSprite(94, 1, true, false);
                    boardKind = FrameSink.levelTable[level][3];
                    // gridOrder is the layout's row count, and the board is treated as square, so
                    // columns use the same count. gridSpan is twice gridOrder.
                    gridSpan = (boardSize = FrameSink.gridLayouts[boardKind].length) << 1;
                    boardGrid = new int[boardSize][boardSize];
                    pieces = new Sprite[boardSize];
                    for (int index = 0; index < boardSize; index++) {
                        for (int col = 0; col < boardSize; col++) {
                            boardGrid[index][col] = FrameSink.gridLayouts[boardKind][index][col];
                        }
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[94], 0, 0);
                        pieces[index].sprite.play(0, 1);
                        // Places one marker per row at x 63, stacked from y 104 in steps of 15.
                        pieces[index].posX = 63;
                        pieces[index].posY = 104 + index * 15;
                    }
                    gridCursor = 0;
                    gridMoves = 0;
                    pickedRow = -1;
                    pickedColumn = -1;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                // The flow kind rebuilds the same five bonus animations as kind 9 and sets
                // flowLimit to 51. leftFlow and rightFlow are cleared in place.
                case 17:
                    if (Game.sprites[90] == null) Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    bonusSprites = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        bonusSprites[index] = new Sprite();
                        bonusSprites[index].sprite = new Animation(Game.sprites[90], 0, 0);
                    }
                    bonusSprites[0].sprite.play(0, -1);
                    bonusSprites[1].sprite.play(1, -1);
                    bonusSprites[2].sprite.play(2, -1);
                    bonusSprites[3].sprite.play(3, -1);
                    bonusSprites[4].sprite.play(4, -1);
                    targetValue = FrameSink.levelTable[level][2];
                    flowCount = 0;
                    flowTicks = 0;
                    flowTarget = -1;
                    flowLimit = 51;
                    animating = false;
                    autoFill = true;
                    crossed = false;
                    failed = false;
                    idleCounter = 0;
                    scanIndex = 0;
                    for (int index = 0; index < leftSlots.length; index++) {
                        leftSlots[index] = 0;
                    }
                    for (int index = 0; index < colSet.length; index++) {
                        colSet[index] = 0;
                    }
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 2:
                    swapCount = 0;
                    // The chain kind recreates sheet 87 on every load, even when the slot is
                    // already filled, using 3 as the second argument.
                    Game.sprites[87] = Game.createSprite(87, 3, true, false);
                    cellCount2 = FrameSink.levelTable[level][3];
                    cellLimit = 8;
                    pieces = new Sprite[8];
                    for (int index = 0; index < cellLimit; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[87], 0, 0);
                        pieces[index].type = index;
                        // Each of the eight pieces takes its x, y and flags from columns 1, 2 and
                        // 3 of its chainNodes row, and its type and serial equal its index.
                        pieces[index].posX = FrameSink.chainNodes[index][1];
                        pieces[index].posY = FrameSink.chainNodes[index][2];
                        pieces[index].flags = FrameSink.chainNodes[index][3];
                        pieces[index].serial = index;
                    }
                    for (int index = 0; index < cellLimit; index++) {
                        if (index == cellLimit - 1) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    activeIndex = 0;
                    currentIndex = -1;
                    hoverSprite = -1;
                    // currentIndex ends at 0, so the active position is piece 0's position.
                    currentIndex = 0;
                    activeX = pieces[currentIndex].posX;
                    activeY = pieces[currentIndex].posY;
                    cursorActive = false;
                    break;

                case 6:
                    if (Game.sprites[88] == null) Game.sprites[88] = Game.createSprite(88, 1, true, false);
                    // Pieces 0 to 3 sit in a row at y 153, at x 41, 71, 101 and 131, with action 0
                    // and frame 1. Piece 4 sits apart at 88, 95 with action 1 and frame 0.
                    pieces = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[88], 0, 0);
                        pieces[index].posX = 41 + index * 30;
                        pieces[index].posY = 153;
                        pieces[index].serial = index;
                        if (index == 4) {
                            pieces[index].posX = 88;
                            pieces[index].posY = 95;
                            pieces[index].sprite.play(1, -1);
                            pieces[index].sprite.flags = 0;
                        } else {
                            pieces[index].sprite.flags = 1;
                            pieces[index].sprite.play(0, -1);
                        }
                    }
                    // Only pieces 0 to 3 are linked; piece 4 stays outside the chain.
                    for (int index = 0; index < 4; index++) {
                        if (index == 3) pieces[3].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[0].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    targetValue = FrameSink.levelTable[level][2];
                    pickedPiece = -1;
                    placedCount = 0;
                    initialized = false;
                    break;

                case 18:
                    if (Game.sprites[86] == null) Game.sprites[86] = Game.createSprite(86, 1, true, false);
                    levelIndex2 = FrameSink.levelTable[level][3];
                    cellCount3 = FrameSink.tileLayouts[levelIndex2].length;
                    // Spacing splits 166 among the tiles, and the start backs off half the count
                    // in whole tiles, with tileEdgeX half a spacing further left. With 7 tiles the
                    // spacing is 23, tileStartX is 88 - 3 * 23 = 19 and tileEdgeX is 19 - 11 = 8.
                    tileSpacing = 166 / cellCount3;
                    spriteBaseY = (baseX = 88 - cellCount3 / 2 * tileSpacing) - tileSpacing / 2;
                    pieces = new Sprite[cellCount3];
                    for (int index = 0; index < cellCount3; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[86], 0, 0);
                        pieces[index].posX = baseX + tileSpacing * index;
                        pieces[index].posY = 120;
                        pieces[index].serial = index;
                        pieces[index].type = FrameSink.tileLayouts[levelIndex2][index];
                        // A type 0 entry marks the gap. If a layout has several, emptyTile ends on
                        // the last one.
                        if (pieces[index].type == 0) emptyTile = index;
                        pieces[index].state = 0;
                        // Only tiles that are not the gap get an action and a screen position.
                        if (pieces[index].type != 0) {
                            pieces[index].sprite.play(0, 1);
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        }
                    }
                    hintSprite2 = new Animation(Game.sprites[86], 0, 0);
                    hintSprite2.play(4, -1);
                    pickCount2 = 0;
                    idleCounter = 0;
                    selectedTile = -1;
                    tileMoves = 0;
                    targetTile = -1;
                    bannerShown = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 1:
                    if (Game.sprites[78] == null) Game.sprites[78] = Game.createSprite(78, 1, true, false);
                    if (Game.sprites[77] == null) Game.sprites[77] = Game.createSprite(77, 1, true, false);
                    if (bannerAnim == null) bannerAnim = new Animation(Game.sprites[78], 0, 0);
                    bannerAnim.play(0, -1);
                    // optionPanel is built from sheet 115, which step 6 loaded from the level row,
                    // and only on levels 23 and 34.
                    if (level == 34 || level == 23) {
                        if (optionPanel == null) optionPanel = new Animation(Game.sprites[115], 0, 0);
                        optionPanel.play(0, -1);
                    }
                    // Column 3 of the level row picks a code entry, which supplies both the code's
                    // type and its target.
                    gridTop = FrameSink.levelTable[level][3];
                    gridWidth = FrameSink.codeTypes[gridTop];
                    targetValue = FrameSink.codeTargets[gridTop];
                    score = 0;
                    digits = new int[4];
                    digitCount = 0;
                    // Type 0 allows six digits and puts the banner at 126, 125; type 1 allows four
                    // and puts it at 55, 125. Any other type keeps the previous digitLimit and
                    // banner position.
                    switch (gridWidth) {
                    case 0:
                        digitLimit = 6;
                        bannerAnim.setPosition(126, 125);
                        break;

                    case 1:
                        digitLimit = 4;
                        bannerAnim.setPosition(55, 125);
                        break;
                    }
                    inputDone = false;
                    break;

                case 11:
                    if (Game.sprites[94] == null) Game.sprites[94] = Game.createSprite(94, 1, true, false);
                    // Each row of cellOffsets starts as the column numbers 0 to 4. Both pair
                    // animations use action 0 of sheet 94, and no cell or column is picked.
                    cellOffsets = new int[5][5];
                    for (int index = 0; index < 5; index++) {
                        for (int col = 0; col < 5; col++) {
                            cellOffsets[index][col] = col;
                        }
                    }
                    pairSprite1 = new Animation(Game.sprites[94], 0, 0);
                    pairSprite1.play(0, 1);
                    bottomSprite = new Animation(Game.sprites[94], 0, 0);
                    bottomSprite.play(0, 1);
                    correctCell = -1;
                    pairCol = -1;
                    break;

                case 12:
                    if (Game.sprites[98] == null) Game.sprites[98] = Game.createSprite(98, 1, true, false);
                    // The switch kind gives its five linked pieces types 1, 1, 1, 1, 2 in order.
                    levelSpeeds = new int[5];
                    levelSpeeds[0] = 1;
                    levelSpeeds[1] = 1;
                    levelSpeeds[2] = 1;
                    levelSpeeds[3] = 1;
                    levelSpeeds[4] = 2;
                    pieces = new Sprite[5];
                    for (int index = 0; index < 5; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[98], 0, 0);
                        pieces[index].serial = index;
                        pieces[index].type = levelSpeeds[index];
                    }
                    for (int index = 0; index < 5; index++) {
                        if (index == 4) pieces[index].nextEntity = null;
                        else pieces[index].nextEntity = pieces[index + 1];
                        if (index == 0) pieces[index].prevEntity = null;
                        else pieces[index].prevEntity = pieces[index - 1];
                    }
                    litCount = 0;
                    switchStep = 0;
                    selectedSwitch = -1;
                    busy = false;
                    break;

                case 29:
                    if (Game.sprites[97] == null) Game.sprites[97] = Game.createSprite(97, 1, true, false);
                    idleCounter = 0;
                    busy = false;
                    cardFlips = 0;
                    // Clears cardStates in place, without reallocating it.
                    for (int index = 0; index < flags.length; index++) {
                        flags[index] = 0;
                    }
                    revealed = false;
                    matched = false;
                    break;

                case 27:
                    targetValue = FrameSink.levelTable[level][2];
                    dragState = -1;
                    break;

                case 28:
                    targetValue = FrameSink.levelTable[level][2];
                    dragStateB = -1;
                    break;

                case 13:
                    if (Game.sprites[97] == null) Game.sprites[97] = Game.createSprite(97, 1, true, false);
                    pieces = new Sprite[12];
                    for (int index = 0; index < 12; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[97], 0, 0);
                        // Twelve pieces sit at y 110, spaced 22 apart from x -11, so they run from
                        // x -11 to x 231. Their types come from FrameSink.trackTypes.
                        pieces[index].posX = -11 + index * 22;
                        pieces[index].posY = 110;
                        pieces[index].serial = index;
                        pieces[index].type = FrameSink.trackTypes[index];
                    }
                    trackOffset = 0;
                    trackStep = 0;
                    // Track markers start at 1, 8 and 9, with no offset or step taken yet.
                    trackFirst = 1;
                    trackLast = 8;
                    trackEnd = 9;
                    busy = false;
                    break;

                case 16:
                    if (Game.sprites[97] == null) Game.sprites[97] = Game.createSprite(97, 1, true, false);
                    markerIndex = 0;
                    markerMoves = 0;
                    idleCounter = 0;
                    busy = false;
                    break;

                case 31:
                    if (Game.sprites[103] == null) Game.sprites[103] = Game.createSprite(103, 1, true, false);
                    levelIndex3 = FrameSink.levelTable[level][3];
                    boardCell = FrameSink.outlineCells[levelIndex3];
                    boardSize2 = FrameSink.outlineSizes[levelIndex3];
                    turnLimit = FrameSink.outlineMoves[levelIndex3];
                    // The board's corner sits one cell size up and left of 48, 90. The point count
                    // is the board size squared, so size 4 gives 16.
                    boardX = 48 - boardCell;
                    boardY = 90 - boardCell;
                    int total = rowNumMax = boardSize2 * boardSize2;
                    // The outline array and roadSize3 are set only while outline is null. A later
                    // load keeps the earlier array and path length even if the board size differs.
                    if (roadPoint == null) {
                        roadPoint = new int[total][2];
                        for (int col = 0; col < total; col++) {
                            for (int side = 0; side < 2; side++) {
                                roadPoint[col][side] = -1;
                            }
                        }
                        roadSize3 = 0;
                    }
                    dirty = false;
                    // pageCurrent starts at the move limit maxLen, and the change flag starts
                    // clear.
                    pageCurrent = turnLimit;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 32:
                    if (Game.sprites[90] == null) Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    pickedIndex2 = -1;
                    pickedLeft = -1;
                    // Starts the countdown at 240 and clears both slot arrays in place.
                    timeRemaining = 240;
                    animating = false;
                    autoFill = true;
                    crossed = false;
                    for (int index = 0; index < leftSlots2.length; index++) {
                        leftSlots2[index] = 0;
                    }
                    for (int index = 0; index < colCheck.length; index++) {
                        colCheck[index] = 0;
                    }
                    break;

                case 33:
                    if (Game.sprites[106] == null) Game.sprites[106] = Game.createSprite(106, 1, true, false);
                    levelIndex3 = FrameSink.levelTable[level][3];
                    // Six selected cells start at -1, -1, and every shape in the set starts with
                    // flag 0.
                    selectedCells = new int[6][2];
                    for (int index = 0; index < 6; index++) {
                        selectedCells[index][0] = -1;
                        selectedCells[index][1] = -1;
                    }
                    hitCounts = new int[FrameSink.cutShapes[levelIndex3].length];
                    for (int index = 0; index < FrameSink.cutShapes[levelIndex3].length; index++) {
                        hitCounts[index] = 0;
                    }
                    dirty = false;
                    Score.pointCount = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    // Each marker point is a point of the shape's frame in sheet 106, shifted by
                    // the shape origin plus half the size of module 0. A module size of 12 adds 6
                    // to both coordinates.
                    int spriteId = FrameSink.cutShapeFrames[levelIndex3];
                    int pointCount = Game.sprites[106].getPointCount(spriteId);
                    int frameSize = Game.sprites[106].getModuleSize(0);
                    dots = new int[pointCount][2];
                    for (int col = 0; col < pointCount; col++) {
                        dots[col][0] = Game.sprites[106].getPointX(spriteId, col) + FrameSink.cutShapeOrigins[levelIndex3][0] + (frameSize >> 1);
                        dots[col][1] = Game.sprites[106].getPointY(spriteId, col) + FrameSink.cutShapeOrigins[levelIndex3][1] + (frameSize >> 1);
                    }
                    anchorX = 88;
                    anchorY = 110;
                    break;

                case 34:
                    if (Game.sprites[89] == null) Game.sprites[89] = Game.createSprite(89, 1, true, false);
                    // Creates one entry per colour region, every entry starting at -1. Nothing is
                    // selected, and the position is 88, 110.
                    orders = new int[FrameSink.paintRegions.length];
                    for (int index = 0; index < orders.length; index++) {
                        orders[index] = -1;
                    }
                    selectedSlot = -1;
                    optionX = 88;
                    optionY = 110;
                    break;

                case 3:
                    // Sheet slot 83 is filled, when empty, from the id in column 1 of the level
                    // row. The slot pieces themselves draw from sheet 75 with action slotAnim,
                    // which this setup does not set.
                    if (Game.sprites[83] == null) Game.sprites[83] = Game.createSprite(FrameSink.levelTable[level][1], 1, true, false);
                    if (Game.sprites[90] == null) Game.sprites[90] = Game.createSprite(90, 1, true, false);
                    patternIndex = FrameSink.levelTable[level][3];
                    layoutMode = FrameSink.slotModes[patternIndex];
                    targetValue = FrameSink.slotTargets[patternIndex];
                    pieces = new Sprite[boardTop = FrameSink.slotLayouts[patternIndex].length];
                    for (int index = 0; index < boardTop; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].type = index;
                        pieces[index].posX = FrameSink.slotLayouts[patternIndex][index][0];
                        pieces[index].posY = FrameSink.slotLayouts[patternIndex][index][1];
                        pieces[index].flags = 0;
                        pieces[index].serial = index;
                        pieces[index].sprite = new Animation(Game.sprites[75], 0, 0);
                        pieces[index].sprite.play(cellFrame, 1);
                        // Layout mode 1 shifts each animation by +47, -15 from its piece and gives
                        // it delay 200. Modes 0 and 2 place it on the piece itself, and other
                        // modes leave its position unset.
                        if (layoutMode == 1) {
                            pieces[index].sprite.setPosition(pieces[index].posX + 40 + 7, pieces[index].posY + 40 - 55);
                            pieces[index].sprite.setDelay(200);
                        } else if (layoutMode == 0) {
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        } else if (layoutMode == 2) {
                            pieces[index].sprite.setPosition(pieces[index].posX, pieces[index].posY);
                        }
                    }
                    selectedSlot = -1;
                    matchedCount = 0;
                    break;

                case 4:
                    if (Game.sprites[82] == null) Game.sprites[82] = Game.createSprite(82, 1, true, false);
                    pieces = new Sprite[3];
                    for (int index = 0; index < 3; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[82], 0, 0);
                        // Sets column 1 of each of the three FrameSink.jugStates rows to 133.
                        FrameSink.slotPositions[index][1] = 133;
                    }
                    puzzleIndex = FrameSink.levelTable[level][3];
                    dragX = new int[3];
                    // Only jug 0 starts filled, with the setup's first value; jugs 1 and 2 start
                    // empty.
                    dragX[0] = FrameSink.jugSetups[puzzleIndex][0];
                    dragX[1] = 0;
                    dragX[2] = 0;
                    colBuffer = new int[3];
                    colBuffer[0] = FrameSink.jugSetups[puzzleIndex][0];
                    colBuffer[1] = FrameSink.jugSetups[puzzleIndex][1];
                    colBuffer[2] = FrameSink.jugSetups[puzzleIndex][2];
                    targetValue = FrameSink.jugTargets[puzzleIndex];
                    dragY = -1;
                    fromJug = -1;
                    dragSteps = -1;
                    dragX2 = puzzleIndex;
                    idleCounter = 0;
                    hoverJug = -1;
                    idleTicks = 100;
                    break;

                case 10:
                    if (Game.sprites[95] == null) Game.sprites[95] = Game.createSprite(95, 1, true, false);
                    // Pieces sit at x 40 and rise from y 148 in steps of 22, with type running
                    // opposite to index. With stackSize 3 the types are 2, 1, 0 at y 148, 126,
                    // 104.
                    pieces = new Sprite[expectedChainLength = FrameSink.levelTable[level][4]];
                    for (int index = 0; index < expectedChainLength; index++) {
                        pieces[index] = new Sprite();
                        pieces[index].sprite = new Animation(Game.sprites[95], 0, 0);
                        pieces[index].posX = 40;
                        pieces[index].posY = 148 - index * 22;
                        pieces[index].serial = index;
                        pieces[index].type = expectedChainLength - 1 - index;
                    }
                    // Links run downward. nextEntity points to the piece below (index - 1) and
                    // prevEntity to the one above; the bottom piece's nextEntity and the top
                    // piece's prevEntity are null.
                    for (int index = 0; index < expectedChainLength; index++) {
                        if (index == 0) pieces[index].nextEntity = null;
                        else {
                            pieces[index].nextEntity = pieces[index - 1];
                            pieces[index - 1].prevEntity = pieces[index];
                        }
                        if (index == expectedChainLength - 1) pieces[index].prevEntity = null;
                        else {
                            pieces[index].prevEntity = pieces[index + 1];
                            pieces[index + 1].nextEntity = pieces[index];
                        }
                    }
                    chainLinks = new int[6];
                    chainLinks[0] = 0;
                    chainLinks[1] = -1;
                    chainLinks[2] = -1;
                    chainLinks[3] = expectedChainLength - 1;
                    chainLinks[4] = -1;
                    chainLinks[5] = -1;
                    heldIndex = -1;
                    stackMoves = 0;
                    bannerShown = 0;
                    idleTicks = 100;
                    frameIndex = 40;
                    break;

                case 15:
                    if (Game.sprites[94] == null) Game.sprites[94] = Game.createSprite(94, 1, true, false);
                    targetValue = FrameSink.levelTable[level][2];
                    selectedBar = -1;
                    heldBar = -1;
                    barMoves = 0;
                    barsDone = false;
                    break;

                case 21:
                    targetValue = FrameSink.levelTable[level][2];
                    lastDir = -1;
                    break;

                case 24:
                    if (Game.sprites[94] == null) Game.sprites[94] = Game.createSprite(94, 1, true, false);
                    squareIndex = FrameSink.levelTable[level][3];
                    gridSize = FrameSink.magicSquares[squareIndex].length;
                    // The square is centred on 88, 110 using 17 per cell. Size 3 gives squareX 88
                    // - 51 / 2 = 63 and squareY 110 - 25 = 85.
                    gridX = 88 - gridSize * 17 / 2;
                    gridY = 110 - gridSize * 17 / 2;
                    magicGrid = new int[gridSize][gridSize];
                    for (int index = 0; index < gridSize; index++) {
                        for (int col = 0; col < gridSize; col++) {
                            magicGrid[index][col] = FrameSink.magicSquares[squareIndex][index][col];
                        }
                    }
                    firstSprite = new Animation(Game.sprites[94], 0, 0);
                    firstSprite.play(0, 1);
                    secondSprite = new Animation(Game.sprites[94], 0, 0);
                    secondSprite.play(0, 1);
                    firstPick = -1;
                    secondPick = -1;
                    break;
                }
                break;

            // The last loading step raises Engine.exitRequested, which phase 3 later uses to
            // compute points once, and shows preview points now. Base and penalty come from string
            // ids 4097 and 4098 plus level * 12, with the penalty counted at most three times, so
            // base 100, penalty 10 and 5 attempts give 70.
            case 24:
                Game.exitRequested = true;
                displayPoints = currentPoints = (basePoints = Integer.parseInt(Game.getSlotString(4097 + level * 12)))
                        - Integer.parseInt(Game.getSlotString(4098 + level * 12)) * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
                if (failLimitReached(level)) blinking = false;
                Game.clearWidgets();
                // Clears effects, then adds a single 176 by 220 effect at the origin.
                Game.addWidget(0, 0, 176, 220, 0);
                break;

            // Every step not listed above lands here, including all values past 24. Nothing
            // happens until frameCount is above 24 and the pressed key is 5 or 11.
            default:
                int pressedKey;
                if ((pressedKey = Game.findFirstTapped()) != 5 && pressedKey != 11 || frameCount <= 24) break;
                // Puts the current puzzle kind back to its reset values before play begins. Kinds
                // without a case keep whatever setup left.
                switch (cursorIndex2) {
                // The code kind's reset clears the entered value and digit count but keeps the
                // digits array.
                case 1:
                    score = 0;
                    digitCount = 0;
                    dirty = false;
                    break;

                case 6:
                    resetPieces();
                    break;

                case 25:
                    resetWires();
                    break;

                case 2:
                    initLayout();
                    break;

                case 5:
                    restorePositions();
                    break;

                case 19:
                    resetDial();
                    break;

                case 17:
                    resetMatchState();
                    break;

                case 11:
                    resetPairs();
                    break;

                case 15:
                    resetBars();
                    break;

                case 10:
                    resetTiles();
                    break;

                case 31:
                    resetState();
                    break;

                case 3:
                    resetTurn();
                    break;

                case 13:
                    initItems();
                    break;

                case 22:
                    resetRow();
                    break;

                // The path kind is reset inline: no start, drag origin or last point, direction 1,
                // 1, zero steps and every path cell zeroed.
                case 21:
                    lastDir = -1;
                    dragOrigin = -1;
                    curCol = 1;
                    curRow = 1;
                    spinPosX = -1;
                    spinPosY = -1;
                    spinStep = 0;
                    dirty = false;
                    for (int index = 0; index < cellMarks.length; index++) {
                        cellMarks[index] = 0;
                    }
                    break;

                case 8:
                    resetSlots();
                    break;

                case 9:
                    resetSelection();
                    break;

                case 12:
                    resetSwitches();
                    break;

                case 24:
                    resetMatch2();
                    break;

                // The link kind zeroes its grid and its four heads and lengths, and sets linkSlots
                // back to 4.
                case 28:
                    dragStateB = -1;
                    dragOrigin = -1;
                    currentBX = 0;
                    currentBY = 0;
                    moveCountB = 4;
                    dirty = false;
                    for (int index = 0; index < cellStatesB.length; index++) {
                        cellStatesB[index] = 0;
                    }
                    for (int index = 0; index < 4; index++) {
                        upperShortRow[index] = 0;
                        lowerShortRow[index] = 0;
                        toggleB[index] = 0;
                    }
                    break;

                // The pipe kind clears the grid, the four heads and the lengths, then writes each
                // endpoint back into the grid.
                case 27:
                    dragState = -1;
                    dragOrigin = -1;
                    currentX = 0;
                    currentY = 0;
                    moveCount4 = 4;
                    dirty = false;
                    for (int index = 0; index < cellStates.length; index++) {
                        cellStates[index] = 0;
                    }
                    for (int index = 0; index < 4; index++) {
                        upperRow[index] = 0;
                        lowerRow[index] = 0;
                        toggleA[index] = 0;
                    }
                    // pipeEnds holds x, y pairs on a grid five cells wide, and each pair is
                    // written as its index plus 1. Pair 0 at 2, 3 marks cell 2 + 3 * 5 = 17 with
                    // 1; an odd trailing value is skipped.
                    for (int index = 0; index < slotB.length / 2; index++) {
                        cellStates[slotB[index << 1] + slotB[(index << 1) + 1] * 5] = index + 1;
                    }
                    break;

                case 14:
                    resetGrid();
                    break;

                case 16:
                    resetPathState();
                    break;

                case 4:
                    resetRound();
                    break;

                case 33:
                    resetBoard();
                    break;

                case 7:
                    matrixCursor = 0;
                    drawing = false;
                    dirty = false;
                    break;

                case 34:
                    resetSelection2();
                    break;

                case 18:
                    resetSlider();
                    break;

                case 32:
                    pickedIndex2 = -1;
                    pickedLeft = -1;
                    pickedRight = -1;
                    timeRemaining = 240;
                    animating = false;
                    autoFill = true;
                    crossed = false;
                    dirty = false;
                    for (int index = 0; index < leftSlots2.length; index++) {
                        leftSlots2[index] = 0;
                    }
                    for (int index = 0; index < colCheck.length; index++) {
                        colCheck[index] = 0;
                    }
                    break;

                case 23:
                    resetMatch();
                    break;

                case 29:
                    resetDrag();
                    break;
                }
                // State 4 makes the check at the end of update start a transition to phase 4.
                // Engine state 17 is queued, focus is cleared and Engine.exitRequested is raised
                // again.
                defaultMode = 4;
                state = 4;
                Game.playMusic(17);
                exitRequested = true;
                Game.activePopup = null;
                Game.exitRequested = true;
                barHeight = 40;
                break;
            }
            // Runs after every loading step or reset: it closes the resource opened above,
            // advances the step counter and clears dropFlag.
            Game.closeResource();
            frameCount++;
            dropFlag = false;
            break;

        case 3:
            // Points are computed once per visit, because this block clears Engine.exitRequested
            // when it finishes.
            if (Game.exitRequested) {
                levelLoaded = true;
                basePoints = Integer.parseInt(Game.getSlotString(4097 + level * 12));
                penaltyPoints = Integer.parseInt(Game.getSlotString(4098 + level * 12));
                // currentPoints charges one penalty per attempt up to three, while levelPoints
                // below makes the first attempt free. With base 100, penalty 10 and 2 attempts,
                // currentPoints is 80 and levelPoints 90; from 4 attempts up both are 70.
                currentPoints = basePoints - penaltyPoints * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
                if (attemptCounts[level] <= 1) {
                    levelPoints = basePoints;
                } else if (attemptCounts[level] > 1 && attemptCounts[level] <= 3) {
                    levelPoints = basePoints - (attemptCounts[level] - 1) * penaltyPoints;
                } else {
                    levelPoints = basePoints - 3 * penaltyPoints;
                }
                bestScore = Integer.parseInt(Game.getSlotString(4096 + level * 12));
                displayPoints = currentPoints;
                // Adds a 176 by 220 effect at the origin and restarts progress from zero.
                Game.addWidget(0, 0, 176, 220, 0);
                progress = 0;
                Game.exitRequested = false;
            }
            progress++;
            // Runs on every call in phase 3, whether or not points were computed on this call.
            Game.playMusic(9, false);
            break;

        // Phases 4 to 8 each pass the frame to their own method. Any other phase does nothing but
        // still reaches the transition check below.
        case 4:
            updateState();
            break;

        case 5:
            handleBackInput();
            break;

        case 6:
            updatePlay();
            break;

        case 7:
            handleInput();
            break;

        case 8:
            stepFrame();
            break;
        }
        // A nonzero state left by any phase on this call starts a transition. fadeLevel restarts
        // at 0, and the next call enters the transition branch instead of running a phase.
        if (state != 0) {
            transitioning = true;
            confirmed = 0;
        }
    }

    /*
    * Draws one frame of the current screen, chosen by `phase`, onto `GameCanvas.graphics`. Phases 4,
    * 5 and 6 swap the live graphics out for `bufferGraphics`, so their static parts are drawn
    * off-screen. The live graphics come back from `backBuffer` before the `background` image is
    * copied on screen and the per-frame overlays (scroll arrows, blinking prompts, animations) are
    * drawn on top. Phase 8 swaps only on its first frame, to paint sprite 72 off-screen, and phases 2
    * and 3 draw straight to the screen. `firstFrame` makes expensive layout run once per screen, and
    * a final full-screen fill in colour `confirmed` is laid over everything while `fadeActive` is
    * set.
    */
    // Main render routine of the Score class: picks the screen drawing for each state and
    // draws the sprites, text and menus for it.
    // Members used here but declared in other parts of the class:
    //   private static void drawResultPanel()
    //   private static void drawTimer()
    //   private static void drawStatus()
    //   private static void drawTitle()
    //   private static void render2()
    //   private static void drawMenu()
    //   private static void drawMenuItems(int x, int y, int w, int h)
    //   private static String formatNumber(int value)

   public static void render() {
      Game.setClip(0, 0, 176, 220);
      // Redirect drawing for the buffered phases. Every draw until a branch restores `backBuffer`
      // lands in `bufferGraphics`, not on the screen.
      if(phase == 4 || phase == 6 || phase == 5) {
         backBuffer = Game.graphics;
         Game.graphics = bufferGraphics;
      }

      // Full-screen backdrop: drawn every frame in unbuffered phases, only on the first frame of
      // buffered ones, and never in phase 8, which paints sprite 72 instead.
      if((phase != 4 && phase != 6 && phase != 5 || firstFrame) && Game.sprites[73] != null && phase != 8) {
         Game.sprites[73].drawFrame(Game.graphics, 0, 0, 0, 0);
      }

      switch(phase) {
      case 2: {
         Game.setDrawColor(0);
         Game.fillRect(0, 0, 176, 220);
         drawResultPanel();
         // Scales progress to a 136-pixel range. For example, with `cursorRow4` 20 and
         // `frameCount` 9 this is 136*10/20 = 68, giving bar frame 68/13 = 5, which draws sprite
         // frame 42.
         int progress = 136 * (frameCount + 1) / cursorRow4;
         // Past 136 means `frameCount + 1` exceeds `cursorRow4`, so loading is done. The bar is
         // dropped and string 38 blinks instead, shown while bit 512 of the millisecond clock is
         // set, which is about 512 ms on and 512 ms off.
         if(progress > 136) {
            if((System.currentTimeMillis() & 512L) != 0L) {
               Game.drawText(121, 2, Game.getSlotString(38), 88, 218, 33);
            }
            break;
         }

         int barFrame = progress / 13;
         // Progress 130 to 136 maps to frame 10. The full bar is held back to frame 9 until
         // `frameCount` reaches `cursorRow4 - 1`. For example, with `cursorRow4` 100 and
         // `frameCount` 95, progress is 130 but the frame stays 9, while with `cursorRow4` 20 and
         // `frameCount` 19 it reaches 10.
         if(barFrame == 10 && frameCount <= cursorRow4 - 2) {
            barFrame = 9;
         }

         Game.sprites[74].drawFrame(Game.graphics, barFrame + 37, 6, 203, 0);
         break;
      }
      case 3:
         drawResultPanel();
         break;
      case 4: {
         drawTimer();
         int scrollPos = 0;
         // One-time layout into `bufferGraphics`: the banner, the wrapped description and the
         // level picture. Later frames reuse it through `background`.
         if(firstFrame) {
            firstFrame = false;
            Game.sprites[75].drawFrame(Game.graphics, 72 + bannerIndex, 0, 19, 0);
            // Description strings are spaced 12 ids apart per level, starting at 4099. Newlines
            // are flattened to spaces so that `measureText` alone decides the wrapping at 156
            // pixels.
            Game.text = Game.getSlotString(4099 + level * 12);
            Game.text = Game.text.replace('\n', ' ');
            Game.text = Game.collapseSpaces(Game.text);
            Game.sprites[120].setStyle(0);
            Game.textLines = Game.sprites[120].measure(Game.text, 156, 0);
            itemCount = Game.textLines[0];
            if(itemCount - pageIndex == 5) {
               itemsPerPage = 4;
            } else {
               itemsPerPage = 3;
            }

            if(itemCount > itemsPerPage) {
               // Line pitch is spacing plus width of sprite 120. For example, with a pitch of 15,
               // 6 lines and 3 per page, `listY` below 126 - 15*4 = 66 counts as scrolled too far
               // and is reset to the top.
               if(listY < 126 - (Game.sprites[120].getSpacing() + Game.sprites[120].getLineHeight()) * (itemCount - itemsPerPage + 1)) {
                  listY = 126;
                  listTargetY = 326;
               } else if(listY > 126) {
                  listY = 126;
                  listTargetY = 126;
               }

               // Keeps `listTargetY` inside 126 to 326 and snaps the list back to the top.
               // `scrollOffset` records which limit was hit.
               if(listTargetY > 326) {
                  listTargetY = 326;
                  listY = 126;
                  scrollOffset = itemCount / itemsPerPage;
               } else if(listTargetY < 126) {
                  listTargetY = 126;
                  listY = 126;
                  scrollOffset = 0;
               }
            } else {
               listTargetY = 126;
               listY = 126;
            }

            // The clip matches the row count chosen above, 76 pixels high for four rows and 59 for
            // three, so shifted lines outside the window are cut off.
            if(itemCount - pageIndex == 5) {
               Game.setClip(5, 124, 156, 76);
            } else {
               Game.setClip(5, 127, 156, 59);
            }

            // Starts `pageIndex` lines above the window, at 15 pixels per line, drawing all
            // `itemCount` lines and relying on the clip to show the visible ones.
            Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 5, listY + 1 - pageIndex * 15, 0, itemCount, 20);
            Game.setClip(0, 0, 176, 220);
            int picX = 88;
            int picY = 90;
            int picFrame = 0;
            int picScale = 90;
            switch(level) {
            case 0:
               Game.sprites[75].drawFrame(Game.graphics, 0, 91, 75, 0);
               picScale = 100;
               picX = 91;
               picY = 73;
               break;
            case 2:
               picFrame = 30;
               picX = 88;
               picY = 85;
               picScale = 100;
               break;
            case 3:
               picFrame = 0;
               picX = 88;
               picY = 73;
               picScale = 78;
               break;
            case 4:
               picScale = 100;
               picX = 53;
               picY = 40;
               picFrame = 16;
               break;
            case 5:
            case 28:
               bannerAnim.setPosition(80, 90);
               bannerAnim.flags = 0;
               break;
            case 6:
            case 19:
            case 36:
               // Assigning into `sprites[115]` aliases another sprite slot. The array entry stays
               // changed after this frame, so later frames and cases that draw `sprites[115]` use
               // this sprite too.
               Game.sprites[115] = Game.sprites[87];
               Game.sprites[115].setStyle(0);
               picFrame = 94;
               picScale = 100;
               picX = 88;
               picY = 74;
               break;
            case 7:
            case 33:
               picScale = 100;
               picX = 88;
               picY = 50;
               Game.sprites[99].drawScaled(Game.graphics, 5, 88, 50, 0, 100);
               break;
            case 8:
               picFrame = 6;
               picX = 88;
               picY = 90;
               picScale = 100;
               break;
            case 9:
               picX = 88;
               picY = 100;
               picScale = 100;
               picFrame = 10;
               break;
            case 10:
               Game.sprites[115] = Game.sprites[90];
               picFrame = 34;
               picX = 88;
               picY = 55;
               picScale = 100;
               break;
            case 12:
               picFrame = 0;
               picX = 88;
               picY = 75;
               picScale = 100;
               break;
            case 13:
            case 44:
               Game.sprites[115] = Game.sprites[103];
               picScale = 100;
               picX = 58;
               picY = 45;
               // Shared by levels 13 and 44: level 13 gets frame 3, level 44 frame 4.
               picFrame = level > 13?4:3;
               break;
            case 14:
               picFrame = 0;
               picX = 88;
               picY = 90;
               picScale = 100;
               break;
            case 15:
            case 62:
               picFrame = 32;
               picX = 80;
               picY = 100;
               picScale = 100;
               break;
            case 16:
               picScale = 100;
               picX = 88;
               picY = 90;
               break;
            case 17:
               picFrame = 37;
               picX = 88;
               picY = 60;
               picScale = 100;
               break;
            case 18:
               picX = 63;
               picY = 45;
               picFrame = 0;
               picScale = 100;
               break;
            case 20:
               picX = 88;
               picY = 85;
               picScale = 100;
               break;
            case 21:
               Game.drawText(122, 1, "A", 68, 105, 3);
               Game.drawText(122, 1, "B", 87, 105, 3);
               Game.drawText(122, 1, "C", 105, 105, 3);
               picFrame = 21;
               picX = 80;
               picY = 80;
               picScale = 100;
               break;
            case 22:
               picFrame = 22;
               picX = 68;
               picY = 75;
               picScale = 100;
               break;
            case 23:
            case 34:
               picX = 68;
               picY = 60;
               picScale = 100;
               break;
            case 24:
               picFrame = 0;
               picX = 68;
               picY = 70;
               picScale = 100;
               break;
            case 25:
               picScale = 100;
               Game.sprites[115] = Game.sprites[88];
               picFrame = 10;
               picX = 143;
               picY = 60;
               Game.sprites[115].setStyle(1);
               // Level 25 draws frame 1 of this sprite's frame 10 at y 90 itself, then re-selects
               // frame 0 for the common draw of frame 10 at y 60.
               Game.sprites[115].drawScaled(Game.graphics, 10, 143, 90, 0, 100);
               Game.sprites[115].setStyle(0);
               break;
            case 26:
            case 53:
               Game.sprites[115] = Game.sprites[90];
               picScale = 100;
               picX = 58;
               picY = 80;
               // Same sprite for both levels, with frame 18 for level 26 and frame 20 for level
               // 53.
               if(level == 26) {
                  picFrame = 18;
               } else if(level == 53) {
                  picFrame = 20;
               }
               break;
            case 29:
               Game.sprites[115] = Game.sprites[94];
               picFrame = 55;
               picX = 60;
               picY = 45;
               picScale = 100;
               break;
            case 30:
               picX = 88;
               picY = 80;
               Game.sprites[115] = Game.sprites[80];
               picFrame = 38;
               picScale = 100;
               break;
            case 32:
               picFrame = 20;
               picX = 58;
               picY = 45;
               picScale = 100;
               break;
            case 35:
               picFrame = 31;
               picScale = 100;
               picX = 88;
               picY = 75;
               break;
            case 37:
               picFrame = 25;
               picX = 63;
               picY = 50;
               picScale = 100;
               break;
            case 38:
               picFrame = 15;
               picScale = 100;
               picX = 88;
               picY = 90;
               break;
            case 39:
               picFrame = 5;
               picX = 88;
               picY = 70;
               picScale = 100;
               break;
            case 40:
               Game.sprites[115] = Game.sprites[89];
               picFrame = 14;
               picScale = 100;
               picX = 88;
               picY = 100;
               break;
            case 41:
               picFrame = 26;
               picX = 88;
               picY = 90;
               picScale = 100;
               break;
            case 42:
               picFrame = 4;
               picX = 88;
               picY = 90;
               picScale = 100;
               break;
            case 43:
               picFrame = 7;
               picX = 58;
               picY = 42;
               picScale = 100;
               break;
            case 45:
               picX = 58;
               picY = 45;
               picScale = 90;
               picFrame = 15;
               break;
            case 46:
               picFrame = 9;
               picX = 65;
               picY = 60;
               picScale = 100;
               break;
            case 47:
               picFrame = 18;
               picX = 88;
               picY = 45;
               picScale = 100;
               break;
            case 48:
               picFrame = 5;
               picX = 63;
               picY = 60;
               picScale = 100;
               break;
            case 49:
               picFrame = 28;
               picX = 58;
               picY = 90;
               picScale = 100;
               break;
            case 50:
               picX = 88;
               picY = 110;
               picFrame = 2;
               picScale = 100;
               break;
            case 51:
               picFrame = 6;
               picX = 58;
               picY = 47;
               picScale = 100;
               break;
            case 52:
               picFrame = 20;
               picX = 88;
               picY = 77;
               picScale = 90;
               break;
            case 64:
               picFrame = 32;
               picScale = 80;
               break;
            default:
               break;
            }

            // `cursorIndex2` 4 replaces whatever the level switch chose, including its sprite
            // slot.
            if(cursorIndex2 == 4) {
               Game.sprites[115] = Game.sprites[82];
               picFrame = 41;
               picX = 88;
               picY = 70;
               picScale = 100;
            }

            if(level != 5 && level != 28 && Game.sprites[115] != null) {
               if(picScale == 100) {
                  Game.sprites[115].drawFrame(Game.graphics, picFrame, picX, picY, 0);
               } else {
                  Game.sprites[115].drawScaled(Game.graphics, picFrame, picX, picY, 0, picScale);
               }
            }
         }

         // Ends off-screen drawing. The real graphics come back and the buffered image is copied
         // on screen, so everything below is redrawn each frame over it.
         Game.graphics = backBuffer;
         Game.graphics.drawImage(background, 0, 0, 0);
         if(animating2) {
            drawMenu();
         }

         // title: drawn centred when it fits on one line, scrolled otherwise
         Game.text = Game.getSlotString(287 + level);
         Game.textLines = Game.sprites[122].measure(Game.text, 176, 0);
         // A first element of 1 means the title fits on one line at 176 pixels. Otherwise the
         // third element is used as the text width for the scroll wrap.
         if(Game.textLines[0] == 1) {
            Game.drawText(122, 1, Game.text, 88, 28, 3);
         } else {
            // Scrolling starts only after `frameCounter` passes 20. For example, with a 200-pixel
            // title, `cursorX` wraps from below -220 back to 176, leaving a 20-pixel gap.
            if(frameCounter > 20) {
               --cursorX;
            }

            if(cursorX < 0 - Game.textLines[2] - 20) {
               cursorX = 176;
            }

            // Clip to the title strip so scrolled text cannot spill onto the picture, then restore
            // the full screen.
            Game.setClip(0, 10, 176, 34);
            Game.drawText(122, 1, Game.text, cursorX, 28, 6);
            Game.setClip(0, 0, 176, 220);
         }

         Game.setDrawColor(0);
         Game.fillRect(0, 0, 176, barHeight);
         Game.fillRect(0, 220 - barHeight, 176, barHeight);
         if(itemCount > itemsPerPage + 1) {
            // The first test means lines remain below the page, since `pageIndex + itemsPerPage +
            // 1` is less than `itemCount`. The second means the list is scrolled down from the
            // top. Either one shows the scroll track.
            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount || pageIndex > 0 && pageIndex < itemCount) {
               Game.sprites[75].drawFrame(Game.graphics, 69, 166, 126, 0);
            }

            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount) {
               // Each arrow has three looks: a fail animation when `failShown` is set, the normal
               // `nextButton` animation, or frame 5 of sprite 118 while item 349 is being pressed,
               // meaning dragging or running with focus on that item.
               if(Game.failShown && Game.failSprite != null) {
                  Game.failSprite.draw();
               } else if(!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 349) {
                  if(nextButton != null) {
                     nextButton.draw();
                  }
               } else {
                  Game.sprites[118].drawFrame(Game.graphics, 5, hintY, scrollLimit, 0);
               }
            }

            // The up arrow follows the same pattern as the down arrow, with the menu box
            // animation, `introAnim`, or frame 3 of sprite 118 while item 348 is pressed.
            if(pageIndex > 0 && pageIndex < itemCount) {
               if(Game.showMenuButton && Game.boxSprite != null) {
                  Game.boxSprite.draw();
               } else if(!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 348) {
                  if(introAnim != null) {
                     introAnim.draw();
                  }
               } else {
                  Game.sprites[118].drawFrame(Game.graphics, 3, hintY, rightButtonY, 0);
               }
            }

            // `scrollPos` places the thumb. It is 0 at the top, `pageIndex + itemsPerPage` in the
            // middle and `itemCount` on the last page. While item 347 is pressed it stays 0 and
            // frame 92 is drawn at `listTargetY + 15`.
            if(!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 347) {
               if(pageIndex > 0) {
                  if(pageIndex + itemsPerPage + 1 >= itemCount) {
                     scrollPos = itemCount;
                  } else {
                     scrollPos = pageIndex + itemsPerPage;
                  }
               } else {
                  scrollPos = 0;
               }
            } else {
               Game.sprites[75].drawFrame(Game.graphics, 92, 166, listTargetY + 15, 0);
            }

            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount || pageIndex > 0 && pageIndex < itemCount) {
               // Thumb y runs over 60 pixels from 126. For example, with 10 lines, 3 per page and
               // `pageIndex` 4, `scrollPos` is 7 and the y is 126 + 42 = 168.
               Game.sprites[75].drawFrame(Game.graphics, 70, 166, 126 + scrollPos * 60 / itemCount, 0);
            }
         }

         if(level == 5 || level == 28) {
            bannerAnim.draw();
         }

         if(blinking) {
            Game.sprites[121].setStyle(2);
            // Shows one label for five seconds. On the frame the period runs out it only flips
            // `flipState` and restarts the timer, so nothing is drawn that frame.
            if(System.currentTimeMillis() - lastAnimTime < 5000L) {
               Game.sprites[121].drawString(Game.graphics, flipState == 0?Game.getSlotString(463):Game.getSlotString(457), 88, 218, 33);
            } else {
               flipState = flipState == 0?1:0;
               lastAnimTime = System.currentTimeMillis();
            }
         } else {
            Game.sprites[121].setStyle(2);
            Game.sprites[121].drawString(Game.graphics, Game.getSlotString(457), 88, 218, 33);
         }

         if(barHeight == 0) {
            drawStatus();
         }

         // With a stage set, the title overlay is drawn and the `counterPending` clear below is
         // skipped for this frame.
         if(currentStage != 0) {
            bannerHidden = true;
            drawTitle();
            break;
         }

         bannerHidden = false;
         if(counterPending && counterSprite2 != null) {
            counterPending = false;
         }
         break;
      }
      case 5: {
         drawTimer();
         int titleId = 150;
         int spriteIndex = -1;
         int spriteFrame = -1;
         int spriteX = 55;
         int spriteY = 85;
         switch(cursorIndex2) {
         case 2:
            titleId = 159;
            spriteIndex = 87;
            spriteFrame = 93;
            spriteX = 88;
            spriteY = 120;
            // Each case also draws its own menu items. The first argument is the item list's
            // string id, followed by the values listed for that case.
            drawMenuItems(157, 88, 75, 4);
            break;
         case 4:
            titleId = 155;
            spriteIndex = 82;
            spriteFrame = 146;
            spriteX = 88;
            spriteY = 75;
            drawMenuItems(153, 88, 75, 4);
            break;
         case 5:
            titleId = 152;
            spriteIndex = 80;
            spriteFrame = 29;
            spriteX = 25;
            spriteY = 60;
            drawMenuItems(151, 88, 177, 1);
            break;
         case 6:
            titleId = 166;
            spriteIndex = 88;
            spriteFrame = 13;
            spriteX = 88;
            spriteY = 135;
            drawMenuItems(164, 88, 70, 8);
            break;
         case 8:
         case 34:
            titleId = 169;
            spriteIndex = 115;
            spriteFrame = 21;
            spriteX = 45;
            spriteY = 140;
            // Level 40 shares this case but takes its item strings from id 464 instead of 167.
            if(level == 40) {
               drawMenuItems(464, 88, 70, 8);
            } else {
               drawMenuItems(167, 88, 70, 8);
            }

            Game.setDrawColor(FrameSink.PALETTE[2]);
            Game.fillTriangle(480, 150, 480, 300, 630, 300);
            break;
         case 9:
            titleId = 180;
            spriteIndex = 90;
            spriteFrame = 27;
            spriteX = 90;
            spriteY = 90;
            drawMenuItems(178, 88, 70, 8);
            break;
         case 10:
            titleId = 193;
            spriteIndex = 95;
            spriteFrame = 7;
            spriteX = 88;
            spriteY = 90;
            drawMenuItems(192, 88, 170, 9);
            break;
         case 11:
            titleId = 185;
            spriteIndex = 94;
            spriteFrame = 56;
            spriteX = 88;
            spriteY = 110;
            drawMenuItems(182, 88, 60, 7);
            break;
         case 14:
            titleId = 188;
            spriteIndex = 94;
            spriteFrame = 58;
            spriteX = 88;
            spriteY = 160;
            drawMenuItems(186, 88, 170, 9);
            break;
         case 15:
            titleId = 191;
            spriteIndex = 94;
            spriteFrame = 57;
            spriteX = 88;
            spriteY = 173;
            drawMenuItems(189, 88, 67, 8);
            break;
         case 18:
            titleId = 162;
            spriteIndex = 86;
            spriteFrame = 31;
            spriteX = 30;
            spriteY = 120;
            drawMenuItems(160, 88, 70, 2);
            break;
         case 23:
            titleId = 199;
            spriteIndex = 105;
            spriteFrame = 7;
            spriteX = 88;
            spriteY = 105;
            drawMenuItems(197, 88, 80, 8);
            break;
         case 25:
            titleId = 177;
            spriteIndex = 102;
            spriteFrame = 17;
            spriteX = 60;
            spriteY = 98;
            drawMenuItems(174, 88, 60, 7);
            break;
         case 31:
            titleId = 173;
            spriteIndex = 103;
            spriteFrame = 5;
            spriteX = 88;
            spriteY = 100;
            drawMenuItems(170, 88, 75, 4);
            break;
         case 33:
            titleId = 196;
            spriteIndex = 106;
            spriteFrame = 8;
            spriteX = 38;
            spriteY = 140;
            drawMenuItems(194, 88, 70, 8);
            break;
         default:
            break;
         }

         // Unlike phase 4, this banner, title and sprite go into `bufferGraphics` on every frame,
         // not only the first, before the buffer is copied on screen.
         Game.sprites[75].drawFrame(Game.graphics, 72 + bannerIndex, 0, 19, 0);
         Game.drawText(122, 2, Game.getSlotString(titleId), 88, 29, 3);
         if(spriteIndex != -1 && Game.sprites[spriteIndex] != null) {
            Game.sprites[spriteIndex].drawFrame(Game.graphics, spriteFrame, spriteX, spriteY, 0);
         }

         Game.graphics = backBuffer;
         Game.graphics.drawImage(background, 0, 0, 0);
         // Uses `GameCanvas`'s frame counter, so prompt 147 is visible for 10 frames out of every
         // 20.
         if(Game.frameTick % 20 > 9) {
            Game.drawText(121, 2, Game.getSlotString(147), 88, 218, 33);
         }

         drawStatus();
         break;
      }
      case 6:
         // `exitRequested` adds the timer before and the status after the `render2` content.
         if(exitRequested) {
            drawTimer();
         }

         // For the listed `cursorIndex2` values, `GameCanvas.graphics` is left pointing at
         // `bufferGraphics`, so `render2` and the calls after it draw off-screen. For all others
         // the buffer is copied on screen first and `firstFrame` is cleared.
         if(cursorIndex2 != 1 && cursorIndex2 != 4 && cursorIndex2 != 11 && cursorIndex2 != 2 && cursorIndex2 != 15 && cursorIndex2 != 14 && cursorIndex2 != 9 && cursorIndex2 != 17 && cursorIndex2 != 19 && cursorIndex2 != 6) {
            Game.graphics = backBuffer;
            Game.graphics.drawImage(background, 0, 0, 0);
            firstFrame = false;
         }

         render2();
         if(exitRequested) {
            drawStatus();
         }

         if(currentStage != 0) {
            drawTitle();
            break;
         }

         if(counterPending && counterSprite2 != null) {
            counterPending = false;
         }
         break;
      case 8:
         // Phase 8 is not swapped at the top of `render`, so it swaps here only to paint sprite 72
         // off-screen once, then restores the screen graphics.
         if(firstFrame) {
            firstFrame = false;
            backBuffer = Game.graphics;
            Game.graphics = bufferGraphics;
            Game.sprites[72].drawFrame(Game.graphics, 0, 0, 0, 0);
            Game.graphics = backBuffer;
         }

         if(background != null) {
            Game.graphics.drawImage(background, 0, 0, 0);
         }

         // Three mutually exclusive views: the result view when `infoScreen` is false, the bonus
         // dialog when `bonusActive2` is set, and otherwise the level text shown only when
         // `barHeight` is 0.
         if(!dropFlag) {
            animFrame = 0;
            // `solved` selects element 0 or element 1 of both sprite arrays to animate.
            if(solved) {
               buttonSprites[0].sprite.draw();
               pairCellsB[0].sprite.draw();
               // The two labels with `bonusCountdown` and the formatted `bonusScore` appear once
               // `animStep` reaches 36, and never after game over.
               if(squareHeightCounter >= 36) {
                  // The value read from `getCount` is handed back to `selectFrame` after the
                  // labels. This happens even when game over skips them.
                  int savedFrame = Game.sprites[122].getStyle();
                  if(!Game.gameOver) {
                     Game.sprites[121].setStyle(1);
                     Game.sprites[121].drawString(Game.graphics, Game.getSlotString(204), 37, 130, 6);
                     Game.sprites[121].drawString(Game.graphics, Game.getSlotString(205), 37, 150, 6);
                     Game.sprites[122].drawString(Game.graphics, "" + bonusCountdown, 140, 130, 10);
                     Game.sprites[122].drawString(Game.graphics, "" + formatNumber(bonusScore), 140, 150, 10);
                  }

                  Game.sprites[122].setStyle(savedFrame);
               }
            } else {
               buttonSprites[1].sprite.draw();
               pairCellsB[1].sprite.draw();
            }

            if(resultFinished) {
               // While item 351 is pressed, frame 82 is drawn at x 0 instead of frame 81 at x 126.
               if(!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 351) {
                  Game.sprites[75].drawFrame(Game.graphics, 81, 126, 189, 0);
               } else {
                  Game.sprites[75].drawFrame(Game.graphics, 82, 0, 189, 0);
               }

               if(panelVisible && markerSprite != null) {
                  markerSprite.draw();
               }
            }

            if((System.currentTimeMillis() & 512L) != 0L) {
               // Prompt 38 blinks in three cases: a round ending at game over, a finished
               // countdown in the `solved` view while not game over, or `animStep` reaching
               // 38 in the other view.
               if(resultFinished && Game.gameOver || !Game.gameOver && solved && bonusCountdown == 0 || !solved && squareHeightCounter >= 38) {
                  Game.drawText(121, 2, Game.getSlotString(38), 88, 218, 33);
               }
            }
         } else if(bonusActive2) {
            Game.sprites[0].drawFrame(Game.graphics, 142, 88, 110, 0);
            Game.text = Game.getSlotString(99);
            Game.textLines = Game.sprites[120].measure(Game.text, Game.getScreenWidth() / 2, 0);
            Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 88, 85, 0, 999, 3);
            // Of the two options, the selected one blinks between frames 150 and 151 or 152 and
            // 153, and the other stays on its first frame.
            if(isSelected) {
               Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512L) != 0L?151:150, 48, 123, 0);
            } else {
               Game.sprites[0].drawFrame(Game.graphics, 150, 48, 123, 0);
            }

            if(!isSelected) {
               Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512L) != 0L?153:152, 98, 123, 0);
            } else {
               Game.sprites[0].drawFrame(Game.graphics, 152, 98, 123, 0);
            }

            if(Game.confirmOpen && Game.ammoSprite != null) {
               Game.ammoSprite.draw();
            }

            // Anchor 36 places string 0 against the bottom-left corner at x 2.
            Game.drawText(122, 0, Game.getSlotString(0), 2, 220, 36);
         } else if(barHeight == 0) {
            int titleId;
            if(solved) {
               // Uses the same per-level block of 12 ids as the phase 4 description. `solved`
               // picks ids 5 and 6 of the block, otherwise 7 and 8. For example, level 2 with
               // `solved` uses 4128 and 4129.
               titleId = 4104 + level * 12;
               Game.text = Game.getSlotString(4105 + level * 12);
            } else {
               titleId = 4106 + level * 12;
               Game.text = Game.getSlotString(4107 + level * 12);
            }

            Game.sprites[122].drawString(Game.graphics, Game.getSlotString(titleId), 88, 10, 17);
            // Body text starts one line of sprite 122 below the title: its height plus its width,
            // added to 10.
            int textY = 10 + Game.sprites[122].getSpacing() + Game.sprites[122].getLineHeight();
            if(solved) {
               // Optional picture per level. `secondFrame` adds a second frame on the right half,
               // and levels without a case get a fixed text position.
               int picSprite = -1;
               int picFrame = -1;
               int secondFrame = -1;
               switch(level) {
               case 0:
                  picSprite = 115;
                  picFrame = 1;
                  secondFrame = 2;
                  break;
               case 7:
                  picSprite = 99;
                  picFrame = 4;
                  break;
               case 13:
                  picSprite = 103;
                  picFrame = 6;
                  break;
               case 20:
                  picSprite = 115;
                  picFrame = 14;
                  break;
               case 22:
                  picSprite = 89;
                  picFrame = 23;
                  break;
               case 29:
                  picSprite = 94;
                  picFrame = 60;
                  break;
               case 30:
                  picSprite = 80;
                  picFrame = 27;
                  secondFrame = 28;
                  break;
               case 44:
                  picSprite = 103;
                  picFrame = 7;
                  break;
               case 45:
                  picSprite = 102;
                  picFrame = 14;
                  secondFrame = 16;
                  break;
               case 48:
                  picSprite = 115;
                  picFrame = 13;
                  break;
               case 52:
                  picSprite = 94;
                  picFrame = 59;
                  break;
               default:
                  break;
               }

               Game.sprites[120].setMode(7);
               Game.textLines = Game.sprites[120].measure(Game.text, 166, 0);
               if(picSprite != -1 && picFrame != -1) {
                  int picScale = 100;
                  // Text height is the line count times the line pitch of sprite 120.
                  int textHeight = Game.textLines[0] * (Game.sprites[120].getLineHeight() + Game.sprites[120].getSpacing());
                  if(Game.sprites[picSprite] != null) {
                     int frameW = Game.sprites[picSprite].frameWidth(picFrame);
                     int frameH = Game.sprites[picSprite].frameHeight(picFrame);
                     int offsetX = Game.sprites[picSprite].frameOffsetX(picFrame);
                     // shrink the picture when it would not fit above the text
                     int fitHeight;
                     // `frameW` is used as the picture's vertical size. If picture and text would
                     // pass y 178, the picture is scaled to the space left. For example, with
                     // `textY` 30, text height 60 and `frameW` 100, the space is 78 and the scale
                     // 78.
                     if(textY + textHeight + frameW + 10 > 178) {
                        fitHeight = 178 - textY - textHeight - 10;
                        picScale = fitHeight * 100 / frameW;
                     } else {
                        fitHeight = -1;
                     }

                     // Level 20 always draws at full size and advances the text by the whole
                     // `frameW`.
                     if(level == 20) {
                        picScale = 100;
                        fitHeight = -1;
                     }

                     // Offsets and half of `frameH` are scaled with the picture. One frame centres
                     // on x 88, two frames centre on x 44 and x 132.
                     int picY = textY - offsetX * picScale / 100;
                     int rightX = 0;
                     int leftX;
                     if(secondFrame == -1) {
                        int offsetY = Game.sprites[picSprite].frameOffsetY(picFrame);
                        leftX = 88 - (frameH >> 1) * picScale / 100 - offsetY * picScale / 100;
                     } else {
                        int offsetY = Game.sprites[picSprite].frameOffsetY(picFrame);
                        leftX = 44 - (frameH >> 1) * picScale / 100 - offsetY * picScale / 100;
                        rightX = 132 - (frameH >> 1) * picScale / 100 - offsetY * picScale / 100;
                     }

                     // These per-level tweaks run after `picY`, `leftX` and `rightX` have been
                     // computed, so a scale set here changes only the draw size, not those
                     // positions.
                     if(level == 7) {
                        picScale = 50;
                        fitHeight = -1;
                        leftX -= 23;
                        picY += 15;
                        leftX -= 70;
                     }

                     if(level == 45) {
                        picScale = 100;
                     }

                     if(level == 44) {
                        picScale = 80;
                        leftX -= 18;
                        textY += 20;
                     }

                     if(level == 29) {
                        picScale = 80;
                        textY += 15;
                        leftX -= 30;
                        textY += 10;
                     }

                     if(level == 52) {
                        picScale = 100;
                        picY += 30;
                        textY += 40;
                     }

                     if(picFrame != -1) {
                        if(picScale == 100) {
                           Game.sprites[picSprite].drawFrame(Game.graphics, picFrame, leftX, picY, 0);
                        } else {
                           Game.sprites[picSprite].drawScaled(Game.graphics, picFrame, leftX, picY, 0, picScale);
                        }
                     }

                     if(secondFrame != -1) {
                        if(picScale == 100) {
                           Game.sprites[picSprite].drawFrame(Game.graphics, secondFrame, rightX, picY, 0);
                        } else {
                           Game.sprites[picSprite].drawScaled(Game.graphics, secondFrame, rightX, picY, 0, picScale);
                        }
                     }

                     // Moves the text below the picture plus a 10-pixel gap and half the text
                     // height. It uses the fitted space when the picture was shrunk.
                     if(fitHeight != -1) {
                        textY += fitHeight + 10 + (textHeight >> 1);
                     } else {
                        textY += frameW + 10 + (textHeight >> 1);
                     }
                  }
               } else {
                  // No picture for this level: the text goes near mid-screen. Since `+` binds
                  // before `>>`, a height of 12 gives 110 + 11 = 121.
                  textY = 110 + (10 + Game.sprites[122].getSpacing() >> 1);
               }

               Game.sprites[120].setStyle(0);
               Game.sprites[121].setStyle(0);
               // The body is re-measured with sprite 121 at 166 pixels, because that sprite draws
               // it, even though the height above was computed with sprite 120.
               Game.textLines = Game.sprites[121].measure(Game.text, 166, 0);
               Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, 88, textY, 0, 999, 3);
            } else {
               Game.sprites[121].setStyle(0);
               Game.textLines = Game.sprites[121].measure(Game.text, 117, 0);
               Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, 88, 110, 0, 999, 3);
            }

            // Prompt 40 blinks only once `animStep` passes 4.
            if((System.currentTimeMillis() & 512L) != 0L && squareHeightCounter > 4) {
               Game.drawText(121, 2, Game.getSlotString(40), 88, 217, 33);
            }
         }

         // Command -3 adds a bottom-left button, unless the bonus dialog is open. Frame 17
         // replaces frame 16 while item 201 is pressed.
         if(Game.leftSoftKey == -3 && !bonusActive2) {
            if(!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 201) {
               Game.sprites[0].drawFrame(Game.graphics, 16, 0, 220, 0);
            } else {
               Game.sprites[0].drawFrame(Game.graphics, 17, 0, 220, 0);
            }

            if(Game.mapPanel != null && Game.debugMode2) {
               Game.mapPanel.draw();
            }
         }
         break;
      default:
         break;
      }

      // Drawn last so the fill in colour `confirmed` covers every phase's output, buffered or not.
      if(fadeActive) {
         Game.setColor(confirmed);
         Game.fillRect(Game.graphics, 0, 0, 176, 220);
      }

   }

    /*
    * Ends or restarts a puzzle level, draws its counter and formats scores, and routes menu input,
    * all through static state shared with GameCanvas, FrameSink and the sprite tables. resetLevel
    * either rewinds the current puzzle for a retry, or tears down every resource the puzzle kind
    * held, records the level's result bits and picks the next state. updateInput runs once per frame:
    * it first rebuilds the effect regions when an exit is requested, then reads keys and either calls
    * resetLevel or queues a state change. drawCounter and formatNumber are display helpers driven by
    * the same shared fields.
    */

    /**
     * Ends the current attempt. With retrying set, it only rewinds scoring and the two pair cells
     * and returns; otherwise it releases the banks, buffers and sprites of the puzzle kind in
     * cursorIndex2, updates the level's bits in initialized, and chooses the next state from
     * flagF, gameOver and fadeActive.
     */
    public static void resetGameState() {
            Game.setSoftKeys(-1, -1, false);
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
                squareHeightCounter = 0;
                score = 0;
                // A fresh four-entry digit array and a count of zero restart the score display
                // from empty.
                digits = new int[4];
                digitCount = 0;
                retrying = false;
                // Both pair cells go back to their own animation, 0 and 1, at x -59, left of the
                // origin, so each attempt starts from the same layout.
                pairCellsB[0].sprite.play(0, 1);
                pairCellsB[0].sprite.setPosition(-59, 10);
                pairCellsB[1].sprite.play(1, 1);
                pairCellsB[1].sprite.setPosition(-59, 10);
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
                Animation.resetLayer(0);
                Animation.resetLayer(1);
                Animation.refreshLayer(0);
                Animation.refreshLayer(1);
                Sprite.drawAll(true);
                bufferGraphics = null;
                backBuffer = null;
                background = null;
                squareHeightCounter = 0;
                delayFrames = 35;
                startSprite = null;
                panel = null;
                counterSprite = null;
                counterSprite2 = null;
                nextButton = null;
                introAnim = null;
                hintSprite = null;
                Game.sprites[115] = null;
                Game.sprites[73] = null;
                Game.sprites[120].endBlock();
                Game.sprites[120].prepare();
                Game.sprites[121].endBlock();
                // Each case clears only the state its puzzle kind set up: most null the first N
                // entries of pieces, where N is that kind's count field or a fixed size, and drop
                // that kind's slot in GameCanvas.sprites. Kinds 0, 7, 20, 26, 30 and anything
                // above 34 clear nothing here.
                switch (cursorIndex2) {
                    case 1:
                        gridCellY = 0;
                        targetAnim = null;
                        Game.sprites[77] = null;
                        Game.sprites[78] = null;
                        break;
                    case 2:
                        for (int i = 0; i < cellLimit; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[87] = null;
                        break;
                    case 3:
                        for (int i = 0; i < boardTop; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[83] = null;
                        Game.sprites[90] = null;
                        break;
                    case 4:
                        for (int i = 0; i < 3; i++) {
                            pieces[i] = null;
                        }
                        idleCounter = 0;
                        Game.sprites[82] = null;
                        break;
                    case 5:
                        // This kind holds two pieces per cell, so with cellCount 6 the loop clears
                        // indexes 0 to 11; pieces must have at least cellCount * 2 entries.
                        for (int i = 0; i < cellCount << 1; i++) {
                            if (pieces[i] != null) {
                                pieces[i] = null;
                            }
                        }
                        Game.sprites[80] = null;
                        break;
                    case 6:
                        for (int i = 0; i < 5; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[88] = null;
                        break;
                    case 8:
                        // The shared FrameSink grids are zeroed in place rather than replaced, so
                        // every reference to these arrays sees the cleared values.
                        for (int i = 0; i < FrameSink.SLOT_GEMS.length; i++) {
                            FrameSink.SLOT_GEMS[i] = 0;
                        }
                        for (int i = 0; i < FrameSink.GEM_USED.length; i++) {
                            FrameSink.GEM_USED[i] = 0;
                        }
                        Game.sprites[89] = null;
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
                        crossed = false;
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
                            hintMarks[i] = 0;
                        }
                        Game.sprites[90] = null;
                        break;
                    case 10:
                        for (int i = 0; i < tileCount; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[95] = null;
                        break;
                    case 11:
                        pairSprite1 = null;
                        bottomSprite = null;
                        Game.sprites[94] = null;
                        break;
                    case 12:
                        for (int i = 0; i < 5; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[98] = null;
                        break;
                    case 13:
                        for (int i = 0; i < 12; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[97] = null;
                        break;
                    case 14:
                        for (int i = 0; i < boardSize; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[94] = null;
                        break;
                    case 15:
                        for (int i = 0; i < magicSquare.length; i++) {
                            magicSquare[i] = -1;
                        }
                        for (int i = 0; i < pieceUsed.length; i++) {
                            pieceUsed[i] = 0;
                        }
                        cursorDelta = -1;
                        hintRow = -1;
                        Game.sprites[94] = null;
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
                        Game.sprites[97] = null;
                        break;
                    case 17:
                        cursorIndex = -1;
                        cursorA = -1;
                        cursorB = -1;
                        barX = 160;
                        animating = false;
                        autoFill = true;
                        crossed = false;
                        failed = false;
                        idleCounter = 0;
                        scanIndex = 0;
                        for (int i = 0; i < 5; i++) {
                            bonusSprites[i] = null;
                        }
                        for (int i = 0; i < leftSlots.length; i++) {
                            leftSlots[i] = 0;
                        }
                        for (int i = 0; i < colSet.length; i++) {
                            colSet[i] = 0;
                        }
                        for (int i = 0; i < 3; i++) {
                            hintMarks[i] = 0;
                        }
                        Game.sprites[90] = null;
                        break;
                    case 18:
                        for (int i = 0; i < cellCount3; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[86] = null;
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
                        crossed = false;
                        failed = false;
                        idleCounter = 0;
                        scanIndex = 0;
                        for (int i = 0; i < FrameSink.sortValues.length; i++) {
                            FrameSink.sortValues[i] = 0;
                        }
                        for (int i = 0; i < FrameSink.sortOrder.length; i++) {
                            FrameSink.sortOrder[i] = 0;
                        }
                        Game.sprites[90] = null;
                        break;
                    case 21:
                        for (int i = 0; i < cellMarks.length; i++) {
                            cellMarks[i] = 0;
                        }
                        break;
                    case 22:
                        for (int i = 0; i < sequenceIndex; i++) {
                            pieces[i] = null;
                        }
                        Game.sprites[99] = null;
                        break;
                    case 23:
                        dirty = false;
                        moveCount3 = 0;
                        selIndex = -1;
                        selectionB = -1;
                        tileGrid = null;
                        panelA = null;
                        panelB = null;
                        Game.sprites[105] = null;
                        break;
                    case 24:
                        firstSprite = null;
                        secondSprite = null;
                        Game.sprites[94] = null;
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
                        Game.sprites[97] = null;
                        break;
                    case 31:
                        Game.sprites[103] = null;
                        break;
                    case 32:
                        pickedIndex2 = -1;
                        pickedA = -1;
                        pickedB = -1;
                        slideDragX = 160;
                        animating = false;
                        autoFill = true;
                        crossed = false;
                        for (int i = 0; i < leftSlots2.length; i++) {
                            leftSlots2[i] = 0;
                        }
                        for (int i = 0; i < colCheck.length; i++) {
                            colCheck[i] = 0;
                        }
                        Game.sprites[90] = null;
                        break;
                    case 33:
                        if (Game.sprites[106] != null) {
                            Game.sprites[106] = null;
                        }
                        break;
                    case 34:
                        if (Game.sprites[89] != null) {
                            Game.sprites[89] = null;
                        }
                        // With no break, case 34 continues into default, which only breaks.
                        orders = null;
                    default:
                        break;
                }
                // A fade running without the fire key held sends the canvas through screen 4
                // toward screen 6, using the colorTable2 offsets.
                if (Game.fadeActive && !Game.aboutShown) {
                    Game.loadSteps = Game.introLevels;
                    Game.pendingState = 6;
                    Game.setKey(4);
                }
                // The effect list is rebuilt with two regions, ids 201 and 202; updateInput starts
                // its exit animation when the focus has id 201.
                Game.clearWidgets();
                Game.addWidget(0, 180, 62, 40, 201);
                Game.addWidget(114, 180, 62, 40, 202);
                int[] initFlags = initializedLevels;
                int n = level;
                // Subtracting the low two bits clears them without touching higher bits, then
                // counter is ORed in: for 6 (binary 110) the low bits are 2, 6 - 2 gives 4, and
                // with counter 1 the entry becomes 5. A counter above 3 would also set bit 4 or 8.
                initFlags[n] -= initializedLevels[level] & 3;
                initializedLevels[level] |= counter;
                keyTable[cursorIndex2] = awaitingInput ? 1 : 0;
                if (flagI) {
                    flagI = false;
                }
                // solved selects the branch that sets bit 4; score2 rises only the first time
                // a level gets that bit, so replaying a level does not count it twice.
                if (solved) {
                    if ((initializedLevels[level] & 4) == 0) {
                        initializedLevels[level] |= 4;
                        completions++;
                    }
                   // Levels whose FrameSink.levelData row holds 1 in column 8 add 5 to bonusCount,
                   // except while GameCanvas.gameOver is set.
                   if (!Game.gameOver && FrameSink.levelTable[level][8] == 1) {
                        bonusCount += 5;
                        Game.debugMode = true;
                        Game.unlockPending = true;
                    }
                    // The exits are exclusive and checked in order: flagF saves and goes to state
                    // 107, gameOver goes through screen 4 to screen 12, and otherwise, only when
                    // no fade is running, the save is read back and the next state chosen.
                    if (Game.dirty3) {
                        if ((dirtyLevels[level] & 4) == 0) {
                            Game.unlockPending = true;
                            Game.blocked = true;
                        }
                        Game.bonusCounter = 0;
                        Game.autoFire = false;
                        Game.menuReady = true;
                        Game.writeSaveData(true);
                        Game.setScreen(107);
                    } else if (Game.gameOver) {
                        Game.savedMode = 0;
                        Game.inSubmenu = false;
                        Game.needsRedraw = true;
                        Game.loadSteps = Game.introLevels;
                        Game.pendingState = 12;
                        Game.setKey(4);
                    } else if (!Game.fadeActive) {
                        Game.readSaveData(false, false, true);
                        // An unset bit 4 in levelFlags sets blocked; that case and an awarded
                        // bonus both only show the single 201 region instead of changing state
                        // here.
                        if ((dirtyLevels[level] & 4) == 0) {
                            Game.unlockPending = true;
                            Game.blocked = true;
                            Game.clearWidgets();
                            Game.addWidget(0, 0, 50, 40, 201);
                        } else if (Game.debugMode) {
                            Game.clearWidgets();
                            Game.addWidget(0, 0, 50, 40, 201);
                        } else {
                            // A currentFrame of kind 105 opens a DialogScene and becomes its focus
                            // object; the following check keeps state 101 from replacing 103 when
                            // currentScreen already reads 103.
                            if (currentFrame != null && currentFrame.type == 105) {
                                Game.setScreen(103);
                                ScriptedScene.enterScene(currentFrame.params[7], currentFrame.params[8], currentFrame.params[16]);
                                ScriptedScene.activeActor = currentFrame;
                            }
                            if (Game.currentScene != 103) {
                                Game.setScreen(101);
                            }
                        }
                        // Every outcome of this branch ends with switchStateUnlessLocked(8, false)
                        // and a save write.
                        Game.playMusic(8, false);
                        Game.writeSaveData(true);
                    }
                } else if (Game.dirty3) {
                    Game.bonusCounter = 0;
                    Game.autoFire = false;
                    initializedLevels[level] |= 8;
                    Game.menuReady = true;
                    Game.writeSaveData(true);
                    Game.setScreen(107);
                } else if (Game.gameOver) {
                    Game.savedMode = 0;
                    Game.inSubmenu = false;
                    Game.needsRedraw = true;
                    Game.loadSteps = Game.introLevels;
                    Game.pendingState = 12;
                    Game.setKey(4);
                } else {
                    Game.setScreen(101);
                    initializedLevels[level] |= 8;
                    // A firstFrame2 of kind 105 gets flag 0x100 set when the level ends by the
                    // default path.
                    if (assets != null && assets.type == 105) {
                        assets.flags |= 0x100;
                    }
                }
            // Runs only on the menu path; a retry has already returned.
            Game.animFrame = 0;
        }
    //getter
    static int getInitialized(int flagIndex) {
    	// No range check: flagIndex must be a valid index into initialized.
    	return initializedLevels[flagIndex];
    }
    
    //getter
    static int getLevelFlags(int levelIndex) {
    	// No range check: levelIndex must be a valid index into levelFlags.
    	return dirtyLevels[levelIndex];
    }
    
    /**
     * Reports whether id appears in FrameSink.restrictedIds. It is always false while flagF is
     * set, and also false while gameOver is set because each match is gated on !gameOver; an empty
     * list gives false.
     */
    private static boolean failLimitReached(int id) {
        if (Game.dirty3) {
            return false;
        }

        for (int i = 0; i < FrameSink.restrictedIds.length; i++) {
            if (id == FrameSink.restrictedIds[i] && !Game.gameOver) return true;
        }

        return false;
    }

    //draws the counter box with its label and a pulsing value of up to two digits
    private static void drawCounter(int a, int s, int r, int i) {
        // The box is frame 30 of sprite 75 at (106, 36); half its width and height centre both the
        // label and the digits on it.
        int ow = Game.sprites[75].frameWidth(30);
        int oh = Game.sprites[75].frameHeight(30);
        Game.sprites[75].drawFrame(Game.graphics, 30, 106, 36, 0);
        Game.drawText(121, 0, Game.getSlotString(s), 106 + (ow >> 1), 36 + (oh >> 1), 3);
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
        int savedPalette = Game.sprites[122].getStyle();
        Game.sprites[122].setStyle(2);
        // Values above 99 are drawn as 99.
        if (a > 99) {
            a = 99;
        }

        // Digit frames are 2 plus the digit: for 47 the tens frame 6 is drawn 9 pixels left of x,
        // and the units frame 9 goes at x at normal scale, or 10 pixels further right while flagAF
        // is not 100.
        if (a > 9 && a <= 99) {
            Game.sprites[122].drawScaled(Game.graphics, 2 + a / 10, x - 0 * flagAF / 100 - 9, 67, 0, flagAF);
            x += 0 * flagAF / 100 + (flagAF == 100 ? 0 : 10);
        }

        Game.sprites[122].drawScaled(Game.graphics, 2 + a % 10, x, 67, 0, flagAF);
        Game.sprites[122].setStyle(savedPalette);
        // selectedKey counts drawn frames while the message shows; on the 21st frame it resets and
        // the message is hidden.
        if (showOverflow && ++selectedKey > 20) {
            selectedKey = 0;
            showOverflow = false;
        }

        if (showOverflow) {
            Game.sprites[122].setStyle(10);
            // String 202 is wrapped to 166 pixels and drawn at (88, 130) with anchor 3 in font
            // style 10.
            Game.sprites[122].drawText(Game.graphics, Game.getSlotString(202), Game.sprites[122].measure(Game.getSlotString(202), 166, 0), 88, 130, 0, 1000, 3);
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
        if (Game.exitRequested) {
            Game.clearWidgets();
            // Stage 1 is the only stage that does not queue command (2, -3).
            if (currentStage != 1) {
                Game.setSoftKeys(2, -3, false);
            }

            switch (currentStage) {
                case 1:
                    gameOver2 = false;
                    Game.addWidget(0, 0, 176, 220, 213);
                    Game.addWidget(23, 123, 160, 80, 309);
                    Game.addWidget(113, 123, 160, 80, 354);
                    // The back and ammo animations are created only when missing, so repeated exit
                    // requests reuse them.
                    if (Game.backButton == null) {
                        Game.backButton = new Animation(Game.sprites[0], 0, 0);
                    }
                    if (Game.ammoSprite == null) {
                        Game.ammoSprite = new Animation(Game.sprites[0], 0, 0);
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    // Stages 2 to 4 load sprite 76 from resource /7 only while that slot is null,
                    // closing the resource right after.
                    if (Game.sprites[76] == null) {
                        Game.openResource("/7");
                        Game.sprites[76] = Game.createSprite(76, 1, true, false);
                        Game.closeResource();
                    }
                    flagF2 = false;
                    drawSetup();
            } 
            // Every stage ends with the 201 region, which the focus check below treats as the exit
            // button.
            Game.addWidget(0, 0, 50, 40, 201);
            Game.exitRequested = false;
        }

        int key =  Game.findFirstTapped();
        // exitPending keeps the exit animation from restarting on each frame the action key stays
        // pressed.
        if (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 201 && !Game.debugMode2) {
            Game.debugMode2 = true;
            Game.mapPanel.play(42, 1);
            Game.mapPanel.setPosition(0, 220);
            Game.resetPointerState();
        }
        // Once started, the exit animation advances every frame with dialogArg.
        if (Game.debugMode2) {
            Game.mapPanel.update(Game.frameDelta);
        }
        // Input is ignored while gameOver2 is set; stage 1 clears it when an exit is requested.
        if (!gameOver2) {
            if (currentStage != 2 && currentStage != 3 && currentStage != 4) {
                // Select or confirm toggles blinkOn, which decides what keys 11, 5 and 18 do next.
                if (Game.isLeftRepeated() || Game.isRightRepeated()) {
                    blinkOn = !blinkOn;
                    Game.startMusic(1, 60, false);
                }

                // With blinkOn off, those keys return to stage 0 and queue state 17 without
                // touching the level; with it on they run resetLevel. The first branch leaves
                // blinkOn unchanged, so at most one of the two runs per frame.
                if (!blinkOn && (key == 11 || key == 5 || key == 18)) {
                    currentStage = 0;
                    flagV2 = 0;
                    Game.confirmOpen = false;
                    Game.ammoSprite = null;
                    Game.activePopup = null;
                    Game.exitRequested = true;
                    firstFrame = true;
                    Game.playMusic(17);
                }

                if (blinkOn && (key == 11 || key == 5 || key == 18)) {
                    // flagI is set just before resetLevel; the menu path clears it, but if
                    // retrying is set resetLevel returns early and flagI stays true.
                    flagI = true;
                    Game.dialogOpen2 = false;
                    Game.backButton = null;
                    resetGameState();
                    Game.activePopup = null;
                    Game.exitRequested = true;
                    Animation.stopSounds();
                    Game.playMusic(17);
                    currentStage = 0;
                    // Key states are cleared so the same press is not read again after the reset.
                    Game.clearKeyState();
                    firstFrame = true;
                }
            } else {
                // Stages 2 to 4 only advance the counter animation, when flagE2 is set, and pass
                // input to updateMenu2.
                if (flagE2 && counterSprite != null) {
                    counterSprite.update(Game.frameDelta);
                }

                handleInput();
            }
        }
    }

    /*
    * Draws and drives a screen of pages 2 to 4 that the player steps through with arrows, plus a
    * prompt offering to spend a bonus to open a locked page, along with a few HUD parts. All state is
    * static and shared with flags on GameCanvas. drawSetup registers touch regions whose ids are
    * later compared with GameCanvas.focus.id. handleInput reads one key per call, moves selectedStage
    * and currentStage, opens or closes the prompt and raises exitRequested and redrawPending.
    * drawMenu then paints from those fields.
    */

	private static void drawMenu() {
		Game.setDrawColor(0x99000000);
		Game.fillRect(0, 0, 176, 220);
		Game.setClip(0, 0, 176, 220);
		// While an exit or page change is flagged, frames are skipped unless redrawPending asks
		// for one repaint; the flag is consumed below so only one such frame is drawn.
		if (Game.exitRequested && !redrawPending) {
			return;
		}
		if (redrawPending) {
			redrawPending = false;
		}
		boolean  ruleLegendText = false;
		boolean  ruleInputText = false;
		if (currentStage == 0) {
			// Frame 17 is the pressed look, used only while the pointer is down (dragging or
			// running) over region 201; otherwise frame 16 is drawn.
			if (!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 201) {
				Game.sprites[0].drawFrame(Game.graphics, 16, 0, 220, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 17, 0, 220, 0);
			}
		}
		if (Game.mapPanel != null && Game.debugMode2) {
			Game.mapPanel.draw();
		}
		if (introPlaying) {
			startSprite.update(Game.frameDelta);
			startSprite.draw();
			if (startSprite.isDone()) {
				introPlaying = false;
			}
			return;
		}
		switch(currentStage) {
			case 1: ruleLegendText = true; ruleInputText = true; break;
			case 2:
			case 3:
			case 4:
				// skipFrame is consumed here, so exactly one page frame returns before anything of
				// the page is painted.
				if (skipFrame && counterSprite != null) {
					skipFrame = false;
					return;
				}
				Game.sprites[76].drawFrame(Game.graphics, 20, 0, 17, 0);
				// The arrows are hidden only while the prompt is up with bonuses to spend. The
				// left arrow needs selectedStage above 2 and the right one below 4, and both need
				// counter above 0.
				if (!confirmShown || confirmShown && bonusCount == 0) {
					if (counter > 0 && selectedStage > 2) {
						if (menuActive && Game.overlaySprite != null) {
							Game.overlaySprite.draw();
						} else if (!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 202) {
							Game.menuAnimE.draw();
						} else {
							Game.sprites[118].drawFrame(Game.graphics, 21, 10, 110, 0);
						}
					}
					if (counter > 0 && selectedStage < 4 && !confirmShown) {
						if (Game.bonusUnlocked && Game.badgeSprite != null) {
							Game.badgeSprite.draw();
						} else if (!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 352) {
							Game.menuAnimF.draw();
						} else {
							Game.sprites[118].drawFrame(Game.graphics, 19, 166, 110, 0);
						}
					}
				}
				if (confirmShown) {
					if (bonusCount > 0) {
						Game.drawText(122, 0, Game.getSlotString(51), 88, 16, 3);
						Game.text = Game.getSlotString(144);
						Game.textLines = Game.sprites[120].measure(Game.text, 118, 0);
						Game.sprites[120].setStyle(0);
						Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 88, 55, 0, 999, 17);
						Game.text = Game.getSlotString(145);
						Game.textLines = Game.sprites[120].measure(Game.text, 118, 0);
						Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 88, 85, 0, 999, 17);
						if (!secondOptionSelected) {
							// Bit 512 of the clock flips every 512 ms, so the selected option
							// alternates between frames 150 and 151 while the other stays on its
							// plain frame.
							Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512) != 0 ? 151 : 150, 43, 138, 0);
						} else {
							Game.sprites[0].drawFrame(Game.graphics, 150, 43, 138, 0);
						}
						if (Game.backPressed && Game.backButton != null) {
							Game.backButton.draw();
						}
						if (secondOptionSelected) {
							Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512) != 0 ? 153 : 152, 98, 138, 0);
						} else {
							Game.sprites[0].drawFrame(Game.graphics, 152, 98, 138, 0);
						}
						Game.drawText(122, 0, Game.getSlotString(0), 2, 218, 36);
						if (Game.okPressed && Game.ammoSprite != null) {
							Game.ammoSprite.draw();
						}
						// The prompt with bonuses returns here, so the page footer frame at
						// 126,189 is not drawn.
						return;
					}
					// With no bonuses left, the prompt shows only a notice (string 146) in place
					// of the options.
					Game.drawText(122, 0, Game.getSlotString(51), 88, 17, 3);
					Game.text = Game.getSlotString(146);
					Game.textLines = Game.sprites[120].measure(Game.text, 140, 0);
					Game.sprites[120].setStyle(0);
					Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 93, 108, 0, 999, 3);
				} else if (counter > 0 && currentStage != 0) {
					// Titles are strings 131 to 133 for stages 2 to 4. For level 1 and stage 3 the
					// body is 4101 + 12 + 1 = 4114. The line gap is 2 only while drawing it and
					// goes back to 5 afterwards.
					Game.drawText(122, 0, Game.getSlotString(131 + (currentStage - 2)), 88, 16, 3);
					Game.text = Game.getSlotString(4101 + level * 12 + (currentStage - 2));
					Game.sprites[120].setStyle(0);
					Game.textLines = Game.sprites[120].measure(Game.text, 140, 0);
					Game.sprites[120].setMode(2);
					Game.sprites[120].drawText(Game.graphics, Game.text, Game.textLines, 88, 110, 0, 999, 3);
					Game.sprites[120].setMode(5);
				}
				Game.sprites[75].drawFrame(Game.graphics, 11, 126, 189, 0);
				return;
			default:
				ruleLegendText = false;
				ruleInputText = false;
				break;
		}
		if (ruleLegendText) {
			Game.sprites[0].drawFrame(Game.graphics, 142, 88, 110, 0);
		}
		if (ruleInputText) {
			Game.text = Game.getSlotString(141);
			Game.sprites[121].setStyle(1);
			Game.textLines = Game.sprites[121].measure(Game.text, 130, 0);
			Game.sprites[121].drawText(Game.graphics, Game.text, Game.textLines, 28, 93, 0, 999, 6);
		}
		// Stage 1 shows two options whose blinking follows blinkOn, in the same way the prompt
		// follows secondOptionSelected.
		if (currentStage == 1) {
			if (blinkOn) {
				Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512) != 0 ? 151 : 150, 48, 123, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 150, 48, 123, 0);
			}
			if (Game.backPressed && Game.backButton != null) {
				Game.backButton.draw();
			}
			if (!blinkOn) {
				Game.sprites[0].drawFrame(Game.graphics, (System.currentTimeMillis() & 512) != 0 ? 153 : 152, 98, 123, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 152, 98, 123, 0);
			}
			Game.drawText(122, 0, Game.getSlotString(0), 2, 218, 36);
			if (Game.okPressed && Game.ammoSprite != null) {
				Game.ammoSprite.draw();
			}
		}
	}

	/**
	 * Draws the HUD label followed by bestScore as two digits: 7 gives 07 and 123 gives 23, since
	 * only (bestScore / 10) % 10 and bestScore % 10 are kept. The compact layout moves the label
	 * right (x 54 and 89) and leaves out the two extra frames.
	 */
	private static void drawTimer() {
		if (firstFrame && Game.sprites[75] != null) {
			if (!Game.compactHud) {
				Game.sprites[75].drawFrame(Game.graphics, 95, 1, 2, 0);
				StringBuffer lb = new StringBuffer(Game.getSlotString(122));
				lb.append(" ");
				lb.append(bestScore < 10 ? 0 : (bestScore / 10) % 10);
				lb.append(bestScore < 10 ? bestScore : (bestScore % 10));
				Game.drawText(122, 0, lb.toString(), 36, 9, 17);
				Game.sprites[75].drawFrame(Game.graphics, 17, 106, 2, 0);
				Game.sprites[0].drawFrame(Game.graphics, 108, 116, 2, 0);
			} else {
				Game.sprites[75].drawFrame(Game.graphics, 95, 54, 2, 0);
				StringBuffer lb = new StringBuffer(Game.getSlotString(122));
				lb.append(" ");
				lb.append(bestScore < 10 ? 0 : (bestScore / 10) % 10);
				lb.append(bestScore < 10 ? bestScore : (bestScore % 10));
				Game.drawText(122, 0, lb.toString(), 89, 9, 17);
			}
		}
	}

	/**
	 * Shows bonusCount unless the HUD is compact, and the top-left button while command -3 is
	 * queued. In input mode 4 it draws the footer: frame 14 when pressed over region 202, frame 13
	 * otherwise.
	 */
	private static void drawStatus() {
		if (!Game.compactHud) {
			Game.drawText(122, 2, bonusCount + "", 146, 9, 20);
		}
		if (Game.leftSoftKey == -3) {
			if (!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 201) {
				Game.sprites[0].drawFrame(Game.graphics, 16, 0, 220, 0);
			} else {
				Game.sprites[0].drawFrame(Game.graphics, 17, 0, 220, 0);
			}
			if (Game.mapPanel != null && Game.debugMode2) {
				Game.mapPanel.draw();
			}
		}
		if (Game.cursorY != 2 && Game.cursorY == 4) {
			if (Game.hasSeenIntro || Game.backgroundDirty) {
				if (Game.activePopup != null && Game.activePopup.id == 202) {
					Game.sprites[75].drawFrame(Game.graphics, 14, 126, 189, 0);
					return;
				}
			}
			Game.sprites[75].drawFrame(Game.graphics, 13, 126, 189, 0);
		}
	}

	/**
	 * Draws the header, or frame 89 while pressed over region 305, and then a background chosen by
	 * counter: 0 to 3 map to frames 26 to 29, and any other value falls back to 26.
	 */
	private static void drawTitle() {
		if (!Game.hasSeenIntro && !Game.backgroundDirty || Game.activePopup == null || Game.activePopup.id != 305) {
			panel.draw();
		} else {
			Game.sprites[75].drawFrame(Game.graphics, 89, 0, 35, 0);
		}
		int bgImg;
		if (counter == 0) {
			bgImg = 26;
		} else if (counter == 1) {
			bgImg = 27;
		} else if (counter == 2) {
			bgImg = 28;
		} else if (counter == 3) {
			bgImg = 29;
		} else {
			bgImg = 26;
		}
		Game.sprites[75].drawFrame(Game.graphics, bgImg, 0, 35, 0);
	}

	/**
	 * Rebuilds the touch regions; the last argument of addEffect is the id that handleInput and
	 * the draw methods compare with GameCanvas.focus.id. handleInput calls this whenever
	 * exitRequested is set, and every state change below sets it.
	 */
	private static void drawSetup() {
		Game.setSoftKeys(-1, -3, false);
		Game.clearWidgets();
		Game.addWidget(0, 0, 176, 220, 213);
		// The prompt with bonuses gets two option regions, 309 to spend and 354; otherwise the
		// single region 300 at 48,133 is used.
		if (confirmShown) {
			if (bonusCount > 0) {
				Game.addWidget(43, 138, 160, 80, 309);
				Game.addWidget(98, 138, 160, 80, 354);
			} else {
				Game.addWidget(48, 133, 160, 80, 300);
			}
		} else {
			Game.addWidget(48, 133, 160, 80, 300);
		}

		Game.addWidget(136, 90, 50, 40, 352);
		Game.addWidget(0, 0, 62, 40, 201);
		Game.addWidget(-20, 90, 50, 40, 202);
	}

	/**
	 * Runs one input step: it advances the button animations, then reads a key and acts either on
	 * the prompt or on page movement.
	 */
	private static void handleInput() {
		// Regions are rebuilt once per raised flag, and the flag is cleared so the rebuild is not
		// repeated.
		if (Game.exitRequested) {
			drawSetup();
			Game.exitRequested = false;
		}
		if (Game.menuAnimE != null) {
			Game.menuAnimE.setPosition(10, 110);
			Game.menuAnimE.update(Game.frameDelta);
		}
		if (Game.menuAnimF != null) {
			Game.menuAnimF.setPosition(166, 110);
			Game.menuAnimF.update(Game.frameDelta);
		}
		int key = Game.findReleasedKey();
		// Start the press animation of the touched button.
		if (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 300 && !Game.confirmPressed) {
			Game.confirmPressed = true;
			Game.confirmAnim = new Animation(Game.sprites[118], 0, 0);
			Game.confirmAnim.play(6, 1);
			Game.clearKeyState();
		} else if (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 202 && !menuActive && selectedStage > 2 && counter > 0) {
			menuActive = true;
			Game.overlaySprite = new Animation(Game.sprites[118], 0, 0);
			Game.overlaySprite.play(8, 1);
			Game.overlaySprite.setPosition(10, 110);
			Game.clearKeyState();
		} else if (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 352 && !Game.bonusUnlocked && selectedStage < 4 && counter > 0 && !confirmShown) {
			Game.bonusUnlocked = true;
			Game.badgeSprite = new Animation(Game.sprites[118], 0, 0);
			Game.badgeSprite.play(7, 1);
			Game.badgeSprite.setPosition(166, 110);
			Game.clearKeyState();
		}
		if (Game.confirmPressed) {
			Game.confirmAnim.update(Game.frameDelta);
		}
		if (menuActive && Game.overlaySprite != null) {
			Game.overlaySprite.update(Game.frameDelta);
		}
		if (Game.bonusUnlocked && Game.badgeSprite != null) {
			Game.badgeSprite.update(Game.frameDelta);
		}
		if (confirmShown) {
			if (Game.backPressed) {
				Game.backButton.update(Game.frameDelta);
			}
			if (Game.okPressed) {
				Game.ammoSprite.update(Game.frameDelta);
			}
			// Accept spends a bonus: a confirm key (11, 5 or 18) with the first option selected
			// and bonuses left, or a release on region 309.
			if ((key != 11 && key != 5 && key != 18 || bonusCount <= 0 || secondOptionSelected)
					&& (!Game.aboutShown || Game.activePopup == null || Game.activePopup.id != 309)) {
				// Back a page: key 10 or 3 with no bonuses left, or a release on the left arrow
				// 202 above page 2.
				if ((key != 10 && key != 3 || bonusCount != 0) && (!Game.aboutShown || Game.activePopup == null || Game.activePopup.id != 202 || selectedStage <= 2)) {
					// Forward a page: key 12 or 4 with no bonuses left and below page 4.
					if (key != 12 && key != 4 || bonusCount != 0 || selectedStage >= 4) {
						// Decline: key 19 with no bonuses, or a confirm key with bonuses and the
						// second option selected. selectedStage steps back toward the last page
						// shown. With counter 0 no page is open, so the screen is left for
						// savedPhase.
						if (key == 19 && bonusCount == 0 || (key == 11 || key == 5 || key == 18) && bonusCount > 0 && secondOptionSelected) {
							confirmShown = false;
							Game.exitRequested = true;
							Game.activePopup = null;
							selectedStage--;
							Game.okPressed = false;
							Game.ammoSprite = null;
							if (counter == 0) {
								phase = defaultMode;
								firstFrame = true;
								currentStage = 0;
								menuReset = true;
								panel.play(4, -1);
							}
							Game.resetPointerState();
							Game.playMusic(18);
						}
					} else {
						confirmShown = false;
						if (counter > 0 && selectedStage <= 4) {
							selectedStage++;
						}
						// Unlock test, counter < selectedStage - 1: with counter 1 and
						// selectedStage 3, 1 < 2, so the prompt opens again and currentStage is
						// kept.
						if (counter < selectedStage + 1 - 2) {
							confirmShown = true;
						} else {
							currentStage = selectedStage;
						}
						Game.clearKeyState();
						Game.bonusUnlocked = false;
						Game.badgeSprite = null;
						Game.exitRequested = true;
						Game.activePopup = null;
						redrawPending = true;
						Game.startMusic(1, 60, false);
					}
				} else {
					confirmShown = false;
					if (counter > -1 && selectedStage > 2) {
						selectedStage--;
					}
					if (counter < selectedStage + 1 - 2) {
						confirmShown = true;
					} else {
						currentStage = selectedStage;
					}
					Game.clearKeyState();
					menuActive = false;
					Game.overlaySprite = null;
					Game.exitRequested = true;
					Game.activePopup = null;
					redrawPending = true;
					Game.startMusic(1, 60, false);
				}
			} else {
				// Spend one bonus.
				if (bonusCount > 0) {
					// counter rises by one, capped at 3, and currentStage then takes
					// selectedStage; for example, counter going from 1 to 2 opens page 3. A bonus
					// is still taken when counter is already 3.
					if (++counter > 3) {
						counter = 3;
					}
					bonusCount--;
				}
				Game.clearKeyState();
				confirmShown = false;
				Game.backPressed = false;
				Game.backButton = null;
				currentStage = selectedStage;
				Game.exitRequested = true;
				Game.playMusic(17);
			}
			// These keys also move the highlight between the two options. Because this runs after
			// the branches above, a back or forward key with no bonuses both pages and toggles.
			if (key == 10 || key == 3 || key == 12 || key == 4) {
				secondOptionSelected = !secondOptionSelected;
				Game.startMusic(1, 60, false);
			}
			// With bonuses left, the prompt consumes the step and the final key-19 check is
			// skipped. With none, a key 19 that just declined also reaches that check, since
			// confirmShown is now false.
			if (bonusCount > 0) {
				return;
			}
		} else if ((key != 10 && key != 3 || selectedStage <= 2) && (!Game.aboutShown || Game.activePopup == null || Game.activePopup.id != 202 || selectedStage <= 2)) {
			if ((key == 12 || key == 4) && selectedStage < 4) {
				if (counter > 0 && selectedStage <= 4) {
					selectedStage++;
				}
				if (counter < selectedStage + 1 - 2) {
					confirmShown = true;
				} else {
					currentStage = selectedStage;
				}
				Game.clearKeyState();
				Game.bonusUnlocked = false;
				Game.badgeSprite = null;
				Game.exitRequested = true;
				Game.activePopup = null;
				redrawPending = true;
				// A newly opened prompt starts with the second option selected, so pressing a
				// confirm key right away declines rather than spends.
				secondOptionSelected = true;
				Game.startMusic(1, 60, false);
			}
		} else {
			if (counter > -1 && selectedStage > 2) {
				selectedStage--;
			}
			if (counter < selectedStage + 1 - 2) {
				confirmShown = true;
			} else {
				currentStage = selectedStage;
			}
			menuActive = false;
			Game.overlaySprite = null;
			Game.exitRequested = true;
			Game.activePopup = null;
			redrawPending = true;
			Game.startMusic(1, 60, false);
		}
		// Key 19 outside the prompt leaves the screen: phase returns to savedPhase, the entry
		// flags are reset and switchScreen(4, -1) is called.
		if (key == 19 && !confirmShown) {
			phase = defaultMode;
			firstFrame = true;
			currentStage = 0;
			menuReset = true;
			panel.play(4, -1);
			Game.confirmPressed = false;
			Game.confirmAnim = null;
			Game.activePopup = null;
			Game.exitRequested = true;
			Game.playMusic(18);
		}
	}

    /*
    * Judges a puzzle attempt and then runs the result screen that follows it, one frame per call to
    * stepFrame. While the result is not yet shown, a requested check is settled by a large switch on
    * puzzleType. Each case reads only the static state of its own puzzle kind and sets solved. Once
    * the panel has slid into place, a frame counter times several steps: the result state switch, the
    * bonus tally into score, and when leaving keys or touches are accepted. A failed attempt raises
    * failCounts for the level and can open a two-option choice. Setting GameCanvas.exitRequested
    * makes the next call rebuild the touch regions before anything else runs.
    */

    /**
     * Runs in a fixed order. First the exit rebuild, then panel and animation progress, then
     * evaluation and result timing. After that either the two-option panel or the final exit is
     * handled. All input uses the single key polled each frame and GameCanvas.actionPressed with
     * GameCanvas.focus.
     */
    private static void stepFrame() {
        // Rebuilds the touch regions after an exit request. The list holds a full-screen region
        // plus either the two option buttons (codes 309 and 354) or the result-screen regions
        // (including 351 and 202). Region 201 is added in both layouts. The panel is then reset to
        // 0 and the left option highlighted.
        if (Game.exitRequested) {
            Game.setSoftKeys(-1, -3, false);
            repaintNeeded = true;
            Game.clearWidgets();
            Game.addWidget(0, 0, 176, 220, 213);
            if (bonusActive2) {
                Game.addWidget(38, 123, 85, 80, 309);
                Game.addWidget(98, 123, 85, 80, 354);
            } else {
                Game.addWidget(126, 189, 50, 40, 202);
                Game.addWidget(0, 189, 50, 40, 351);
                Game.addWidget(0, 0, 176, 180, 0);
                Game.addWidget(50, 180, 76, 40, 1);
            }
            Game.addWidget(0, 0, 62, 40, 201);
            bonusAwarded = false;
            hintShown = false;
            panelY = 0;
            isSelected = true;
            Game.exitRequested = false;
        }
        // Slides the panel six pixels per frame. From 35 it goes 29, 23, 17, 11, 5 and then -1,
        // which is clamped, so it settles on the sixth frame.
        if ((panelY -= 6) < 0) {
            panelY = 0;
        }
        if (panelY == 0) {
            squareHeightCounter++;
        }
        if (solved) {
            if (panelY == 0) {
                buttonSprites[0].sprite.update(Game.frameDelta);
                pairCellsB[0].sprite.update(Game.frameDelta);
            }
        } else {
            if (panelY == 0) {
                buttonSprites[1].sprite.update(Game.frameDelta);
            }
            if (panelY == 0) {
                pairCellsB[1].sprite.update(Game.frameDelta);
            }
        }
        // Polled once and shared by every handler below. The failed-key path sets it to -1 so the
        // same press cannot also confirm the option panel in this frame.
        int key = Game.findReleasedKey();
        if (!dropFlag) {
            // Evaluation happens only before the result is marked shown. A skipped or
            // never-requested check counts as solved.
            if (!gameOver3 && finished) {
                // Decide whether the current puzzle is solved
                evaluation: switch (cursorIndex2) {
                    case 1:
                        switch (gridWidth) {
                            case 0:
                                // On a wrong number, inputStep returns to 0.
                                if (score == targetValue) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                inputStep = 0;
                                break;
                            case 1:
                                // Builds a four-digit number. For example digits {0,4,2,7} give
                                // 427, which must equal targetValue.
                                if (digits[0] * 1000 + digits[1] * 100 + digits[2] * 10 + digits[3] == targetValue) {
                                    solved = true;
                                    break;
                                }
                                solved = false;
                                digitCount = 0;
                                bannerAnim.setPosition(55 + 0 * 15, 125);
                                inputStep = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        {
                            // Inside this branch tangramIndex is 1. So the < 3 guard always holds
                            // and the kind 4 and kind 5 angle test always applies.
                            if (cellCount2 == 1) {
                                int matched = 0;
                                int kind4X = 0;
                                int kind4Y = 0;
                                int kind5X = 0;
                                int kind5Y = 0;
                                int kind4Angle = 0;
                                int kind5Angle = 0;
                                int kind1Angle = 0;
                                int kind2Angle = 0;
                                int kind1X = 0;
                                int kind1Y = 0;
                                int kind2X = 0;
                                int kind2Y = 0;
                                if (cellCount2 < 3) {
                                    // A piece matches if it lies within 6 pixels on both axes of
                                    // any of its target points (the bounds are strict ±7). For
                                    // example, target (40,60) accepts (46,55) but not (47,60).
                                    // Pieces of kind 0 need only an angle that is a multiple of
                                    // 90; other kinds need the exact table angle.
                                    for (int p = 0; p < FrameSink.pointTable[cellCount2].length; p++) {
                                        for (int n = 0; n < FrameSink.pointTable[cellCount2][p].length / 2; n++) {
                                            int tx = FrameSink.pointTable[cellCount2][p][n << 1];
                                            int ty = FrameSink.pointTable[cellCount2][p][(n << 1) + 1];
                                            int targetAngle = FrameSink.angleTable[cellCount2][p][n];
                                            if (pieces[p].posX > tx - 7 && pieces[p].posX < tx + 7 && pieces[p].posY > ty - 7
                                                    && pieces[p].posY < ty + 7
                                                    && (pieces[p].type == 0 ? pieces[p].flags % 90 == 0
                                                    : pieces[p].flags == targetAngle)) {
                                                matched++;
                                                break;
                                            }
                                        }
                                        // Keeps the angle and position of the pieces of kinds 1,
                                        // 2, 4 and 5 for the pair test. If several pieces share a
                                        // kind, the last one scanned wins.
                                        if (pieces[p].type == 1) {
                                            kind1Angle = pieces[p].flags;
                                            kind1X = pieces[p].posX;
                                            kind1Y = pieces[p].posY;
                                        }
                                        if (pieces[p].type == 2) {
                                            kind2Angle = pieces[p].flags;
                                            kind2X = pieces[p].posX;
                                            kind2Y = pieces[p].posY;
                                        }
                                        if (pieces[p].type == 4) {
                                            kind4Angle = pieces[p].flags;
                                            kind4X = pieces[p].posX;
                                            kind4Y = pieces[p].posY;
                                        }
                                        if (pieces[p].type == 5) {
                                            kind5Angle = pieces[p].flags;
                                            kind5X = pieces[p].posX;
                                            kind5Y = pieces[p].posY;
                                        }
                                    }
                                    // Needs at least seven matched pieces.
                                    if (matched < 7) {
                                        solved = false;
                                        break;
                                    }
                                    // Interchangeable pieces must fill different slots. Kinds 1
                                    // and 2 need different angles whose sum is a multiple of 180
                                    // (for example 45 and 135), and different positions. Kinds 4
                                    // and 5 need different angles and positions.
                                    if ((kind1Angle + kind2Angle) % 180 != 0 || kind1Angle == kind2Angle
                                            || kind4Angle == kind5Angle && cellCount2 != 2
                                            || kind4X == kind5X && kind4Y == kind5Y
                                            || kind1X == kind2X && kind1Y == kind2Y) {
                                        solved = false;
                                        break;
                                    }
                                }
                                solved = true;
                                break;
                            }
                            // The result of this call is ignored. The same method is called again
                            // in the final test below.
                            checkPieceLayout();
                            int unusedCount = 0;
                            Object unusedRef = null;
                            int unusedIndex = 0;
                            int first = 0;
                            boolean collision;
                            // Tests every ordered pair of the eight pieces. The first piece
                            // overlapping another, lying inside it, or hitting the frame outline
                            // ends the scan as a collision. Outlines are chosen by angle / 45, so
                            // angles must be multiples of 45 covered by the table.
                            pieceScan: while (true) {
                                if (first >= 8) {
                                    collision = false;
                                    break;
                                }
                                int angleA = pieces[first].flags;
                                int shapeA = shapeIndex(pieces[first].type);
                                int[] outlineA = FrameSink.shapeOutlines[shapeA][angleA / 45];
                                for (int second = 0; second < 8; second++) {
                                    if (first != second) {
                                        int angleB = pieces[second].flags;
                                        int shapeB = shapeIndex(pieces[second].type);
                                        int[] outlineB = FrameSink.shapeOutlines[shapeB][angleB / 45];
                                        boolean overlaps = polygonsOverlap(outlineA, outlineB, pieces[first].posX,
                                                pieces[first].posY, pieces[second].posX, pieces[second].posY);
                                        int ax = pieces[first].posX;
                                        int ay = pieces[first].posY;
                                        int bx = pieces[second].posX;
                                        int by = pieces[second].posY;
                                        // side of each edge of the second piece on which the first piece's origin lies
                                        int[] sides = new int[4];
                                        // The sides array has four slots, so outlines are limited
                                        // to triangles and quadrilaterals.
                                        int corners = outlineB.length >> 1;
                                        for (int v = 0; v < corners; v++) {
                                            int next = (v + 1) % corners;
                                            sides[v] = crossProduct(ax, ay, outlineB[v * 2] + bx, outlineB[v * 2 + 1] + by,
                                                    outlineB[next << 1] + bx, outlineB[(next << 1) + 1] + by);
                                        }
                                        // The first piece's origin counts as inside when every
                                        // edge gives the same nonzero sign. An origin lying
                                        // exactly on an edge gives 0 and is not inside.
                                        boolean inside = corners == 3 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0)
                                                || corners == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0
                                                || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0);
                                        // The frame outline is placed at piece 7's position, and
                                        // any overlap with the second piece's outline is treated
                                        // as a collision.
                                        boolean outsideFrame = polygonsOverlap(FrameSink.frameOutlines[cellCount2], outlineB,
                                                pieces[7].posX, pieces[7].posY, pieces[second].posX, pieces[second].posY);
                                        if (overlaps || inside || outsideFrame) {
                                            collision = true;
                                            break pieceScan;
                                        }
                                    }
                                }
                                first++;
                            }
                            // Solved only with no collision and a true result from
                            // checkPieceLayout.
                            if (!collision && checkPieceLayout()) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 3:
                        if (targetValue == focusedUnit) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 4:
                        // With panMode 0 both values must equal the target, for example {5,5}
                        // against 5. With a positive panMode only panValues[0] is compared.
                        if (puzzleIndex == 0 && dragX[0] == targetValue && dragX[1] == targetValue
                                || puzzleIndex > 0 && dragX[0] == targetValue) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 5:
                        // Solved if any one layout option fits completely. Every entry's piece
                        // must lie strictly within 12 pixels of (gridX*10, gridY*10) on both axes
                        // and have the exact angle. For example {3,4,6,90} needs piece 3 at x 29
                        // to 51, y 49 to 71 and angle 90.
                        for (int option = 0; option < FrameSink.layouts[layoutIndex].length; option++) {
                            boolean matches = true;
                            for (int n = 0; n < FrameSink.layouts[layoutIndex][option].length; n++) {
                                int[] target = FrameSink.layouts[layoutIndex][option][n];
                                if (pieces[target[0]].posX >= target[1] * 10 + 12
                                        || pieces[target[0]].posX <= target[1] * 10 - 12
                                        || pieces[target[0]].posY >= target[2] * 10 + 12
                                        || pieces[target[0]].posY <= target[2] * 10 - 12
                                        || pieces[target[0]].flags != target[3]) {
                                    matches = false;
                                    break;
                                }
                            }
                            if (matches) {
                                solved = true;
                                break evaluation;
                            }
                        }
                        solved = false;
                        break;
                    case 6:
                        {
                            // Counts the links taken before reaching piece 4. For example, with
                            // targetValue 2 the walk must pass three other pieces first. A chain
                            // that ends without piece 4 fails.
                            int link = stackHead;
                            int length = 0;
                            while (link != -1) {
                                if (link == 4) {
                                    if (length == 5 - targetValue) {
                                        solved = true;
                                        break evaluation;
                                    }
                                    solved = false;
                                    break evaluation;
                                }
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                } else {
                                    link = -1;
                                }
                                length++;
                            }
                            solved = false;
                            break;
                        }
                    case 7:
                        solved = false;
                        break;
                    case 8:
                        // Needs counts[4] equal to 5 and the first two and last two counts split
                        // 13 and 12, in either order.
                        if (FrameSink.SLOT_GEMS[4] == 5) {
                            int attempt = 0;
                            while (true) {
                                if (attempt >= 4) {
                                    break;
                                }
                                if (FrameSink.SLOT_GEMS[0] + FrameSink.SLOT_GEMS[1] == 13 && FrameSink.SLOT_GEMS[2] + FrameSink.SLOT_GEMS[3] == 12
                                        || FrameSink.SLOT_GEMS[0] + FrameSink.SLOT_GEMS[1] == 12 && FrameSink.SLOT_GEMS[2] + FrameSink.SLOT_GEMS[3] == 13) {
                                    solved = true;
                                    break;
                                }
                                attempt++;
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 9:
                        // All three flags on both sides must be 1.
                        if (leftState[0] == 1 && leftState[1] == 1 && leftState[2] == 1
                                && keyStates[0] == 1 && keyStates[1] == 1 && keyStates[2] == 1) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 10:
                        {
                            // Counts every piece on the chain, including the head. For example the
                            // chain 5 → 2 → 7 has length 3 and passes only when chainTarget is 3.
                            int link = chainLinks[5];
                            int length = 0;
                            while (link != -1) {
                                length++;
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                    continue;
                                }
                                link = -1;
                            }
                            if (length == expectedChainLength) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 11:
                        // no two equal entries on a row, column or diagonal
                        for (int cell = 1; cell < 25; cell++) {
                            int col = cell % 5;
                            int row = cell / 5;
                            for (int dist = 1; dist < 5; dist++) {
                                if (col - dist >= 0) {
                                    if (cellOffsets[col][row] == cellOffsets[col - dist][row]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                    if (row - dist >= 0 && cellOffsets[col][row] == cellOffsets[col - dist][row - dist]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                }
                                if (col + dist < 5) {
                                    if (cellOffsets[col][row] == cellOffsets[col + dist][row]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                    if (row + dist < 5 && cellOffsets[col][row] == cellOffsets[col + dist][row + dist]) {
                                        solved = false;
                                        break evaluation;
                                    }
                                }
                                if (row + dist < 5 && cellOffsets[col][row] == cellOffsets[col][row + dist]) {
                                    solved = false;
                                    break evaluation;
                                }
                                if (row - dist >= 0 && cellOffsets[col][row] == cellOffsets[col][row - dist]) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 13:
                        // Pieces 0 and 1 must both be zero or both nonzero, and the same holds for
                        // pieces 8 and 9.
                        if (pieces[0].type == 0 && pieces[1].type != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[1].type == 0 && pieces[0].type != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[8].type == 0 && pieces[9].type != 0) {
                            solved = false;
                            break;
                        }
                        if (pieces[9].type == 0 && pieces[8].type != 0) {
                            solved = false;
                            break;
                        }
                        // Positions 2 to 7 must be nonzero, and no two neighbouring pieces may
                        // share a nonzero idx. Reading pieces[n + 1] up to n = 11 needs at least
                        // 13 pieces.
                        for (int n = 0; n < 12; n++) {
                            if (pieces[n].type == 0 && n > 1 && n < 8) {
                                solved = false;
                                break evaluation;
                            }
                            if (pieces[n].type != 0 && pieces[n].type == pieces[n + 1].type) {
                                solved = false;
                                break evaluation;
                            }
                        }
                        solved = true;
                        break;
                    case 14:
                        // Solved only when every cell of the gridSize by gridSize grid is 0.
                        for (int row = 0; row < boardSize; row++) {
                            for (int col = 0; col < boardSize; col++) {
                                if (boardGrid[row][col] != 0) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 15:
                        // The centre must be 4, and all three rows, three columns and both
                        // diagonals must total 12.
                        if (magicSquare[4] == 4) {
                            if (magicSquare[0] + magicSquare[1] + magicSquare[2] == 12
                                    && magicSquare[3] + magicSquare[4] + magicSquare[5] == 12
                                    && magicSquare[6] + magicSquare[7] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[3] + magicSquare[6] == 12
                                    && magicSquare[1] + magicSquare[4] + magicSquare[7] == 12
                                    && magicSquare[2] + magicSquare[5] + magicSquare[8] == 12
                                    && magicSquare[0] + magicSquare[4] + magicSquare[8] == 12
                                    && magicSquare[2] + magicSquare[4] + magicSquare[6] == 12) {
                                solved = true;
                            }
                            break;
                        }
                        solved = false;
                        break;
                    case 16:
                        // Solved when the player took the last cells (pathPhase 0, not 1).
                        if (pathPhase == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 17:
                        // All six upper and six lower marks must be 1 and nothing may still be
                        // moving.
                        if (leftSlots[0] == 1 && leftSlots[1] == 1 && leftSlots[2] == 1 && leftSlots[3] == 1
                                && leftSlots[4] == 1 && leftSlots[5] == 1
                                && colSet[0] == 1 && colSet[1] == 1 && colSet[2] == 1 && colSet[3] == 1
                                && colSet[4] == 1 && colSet[5] == 1 && !animating) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 18:
                        // The first patternLength pieces must carry the pattern's idx values in
                        // order. On success patternAnim is dropped.
                        for (int n = 0; n < cellCount3; n++) {
                            if (pieces[n].type != FrameSink.targetPatterns[levelIndex2][n]) {
                                solved = false;
                                break evaluation;
                            }
                        }
                        patternAnim = null;
                        solved = true;
                        break;
                    case 19:
                        // All four done flags and all four extra flags must be 1, nothing may be
                        // moving, and the move count must be 15 or fewer.
                        if (FrameSink.leftTaken[0] == 1 && FrameSink.leftTaken[1] == 1 && FrameSink.leftTaken[2] == 1
                                && FrameSink.leftTaken[3] == 1 && FrameSink.rightPresent[0] == 1 && FrameSink.rightPresent[1] == 1
                                && FrameSink.rightPresent[2] == 1 && FrameSink.rightPresent[3] == 1 && !animating && moveCount <= 15) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 21:
                        {
                            int cell = 0;
                            boolean filled;
                            while (true) {
                                if (cell >= 25) {
                                    filled = true;
                                    break;
                                }
                                // Only inner cells are tested. For example cell 6 (row 1, col 1)
                                // must be 1, while cell 5 is on the border and is ignored.
                                if (cell % 5 > 0 && cell % 5 < 4 && cell / 5 > 0 && cell / 5 < 4 && cellMarks[cell] != 1) {
                                    filled = false;
                                    break;
                                }
                                cell++;
                            }
                            if (filled) {
                                solved = true;
                                break;
                            }
                            solved = false;
                            break;
                        }
                    case 22:
                        // Tries each option of dirMap[sequenceIndex]. The walk advances while each
                        // piece's idx equals the option's next entry. Running off the end of the
                        // chain means every piece matched.
                        for (int option = 0; option < FrameSink.dirMap[sequenceIndex].length; option++) {
                            int link = rowHead;
                            for (int n = 0; link != -1 && pieces[link].type == FrameSink.dirMap[sequenceIndex][option][n]; n++) {
                                if (pieces[link].nextEntity != null) {
                                    link = pieces[link].nextEntity.serial;
                                } else {
                                    link = -1;
                                }
                            }
                            if (link == -1) {
                                solved = true;
                                break evaluation;
                            }
                        }
                        solved = false;
                        break;
                    case 23:
                        // All 16 tiles must be placed. After that only the 3x3 block
                        // tiles[0..2][0..2] is compared with the solution.
                        if (moveCount3 != 16) {
                            solved = false;
                            break;
                        }
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (tileGrid[row][col] != FrameSink.tileSolution[row][col]) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                        }
                        solved = true;
                        break;
                    case 24:
                        {
                            // The required line total is n * (n - 1). For example squareSize 4
                            // needs 12 in each row and column and on the anti-diagonal (cells
                            // where row + col = 3).
                            int target = gridSize * (gridSize - 1);
                            int[] rowSums = new int[gridSize];
                            int[] colSums = new int[gridSize];
                            int diagonalSum = 0;
                            for (int row = 0; row < gridSize; row++) {
                                for (int col = 0; col < gridSize; col++) {
                                    rowSums[row] += magicGrid[row][col];
                                    colSums[col] += magicGrid[row][col];
                                    if (row + col == gridSize - 1) {
                                        diagonalSum += magicGrid[row][col];
                                    }
                                }
                            }
                            for (int n = 0; n < gridSize; n++) {
                                if (rowSums[n] != target || colSums[n] != target || diagonalSum != target
                                        || diagonalSum != target) {
                                    solved = false;
                                    break evaluation;
                                }
                            }
                            solved = true;
                            break;
                        }
                    case 25:
                        // Either of the two accepted patterns counts as solved.
                        if (!checkGroupOne() && !checkGroupTwo()) {
                            solved = false;
                            break;
                        }
                        solved = true;
                        break;
                    case 27:
                        // Neighbours in each five-entry row must differ, and columns 0 to 3 must
                        // differ between the rows. Both rows' first four entries must total 8. For
                        // example upper {3,1,3,1,…} and lower {1,3,1,3,…} pass.
                        if (upperRow[0] != upperRow[1] && upperRow[1] != upperRow[2] && upperRow[2] != upperRow[3]
                                && upperRow[3] != upperRow[4]
                                && lowerRow[0] != lowerRow[1] && lowerRow[1] != lowerRow[2] && lowerRow[2] != lowerRow[3]
                                && lowerRow[3] != lowerRow[4]
                                && upperRow[0] != lowerRow[0] && upperRow[1] != lowerRow[1] && upperRow[2] != lowerRow[2]
                                && upperRow[3] != lowerRow[3]
                                && upperRow[0] + upperRow[1] + upperRow[2] + upperRow[3]
                                == lowerRow[0] + lowerRow[1] + lowerRow[2] + lowerRow[3]
                                && upperRow[0] + upperRow[1] + upperRow[2] + upperRow[3] == 8) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 28:
                        // Works like case 27 with four-entry rows that must total 6. For example
                        // upper {2,1,2,1} and lower {1,2,1,2} pass.
                        if (upperShortRow[0] != upperShortRow[1] && upperShortRow[1] != upperShortRow[2]
                                && upperShortRow[2] != upperShortRow[3]
                                && lowerShortRow[0] != lowerShortRow[1] && lowerShortRow[1] != lowerShortRow[2]
                                && lowerShortRow[2] != lowerShortRow[3]
                                && upperShortRow[0] != lowerShortRow[0] && upperShortRow[1] != lowerShortRow[1]
                                && upperShortRow[2] != lowerShortRow[2] && upperShortRow[3] != lowerShortRow[3]
                                && upperShortRow[0] + upperShortRow[1] + upperShortRow[2] + upperShortRow[3]
                                == lowerShortRow[0] + lowerShortRow[1] + lowerShortRow[2] + lowerShortRow[3]
                                && upperShortRow[0] + upperShortRow[1] + upperShortRow[2] + upperShortRow[3] == 6) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 29:
                        // Solved when the player took the last slots (lastIndex 0, not 1).
                        if (lastIndex == 0) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 31:
                        // Solved only with pathState 0 and every inner grid point lying on the
                        // path. Note that the loop variable row moves along x and col along y. For
                        // example origin (10,10), cellSize 20, row 1 and col 1 give the point
                        // (51,52).
                        if (pageTarget == 0) {
                            // every inner grid point has to lie on the drawn path
                            int row = 1;
                            boolean covered;
                            rowScan: while (true) {
                                if (row >= boardSize2 - 1) {
                                    covered = true;
                                    break;
                                }
                                for (int col = 1; col < boardSize2 - 1; col++) {
                                    int pointX = boardX + boardCell * (row + 1) + 1;
                                    int pointY = boardY + boardCell * (col + 1) + 2;
                                    int segment = 0;
                                    boolean onPath;
                                    while (true) {
                                        if (segment >= roadSize3 - 1) {
                                            onPath = false;
                                            break;
                                        }
                                        int startX = roadPoint[segment][0];
                                        int startY = roadPoint[segment][1];
                                        int endX = roadPoint[segment + 1][0];
                                        int endY = roadPoint[segment + 1][1];
                                        // A point lies on a segment when the cross product is 0
                                        // (collinear) and it falls within the segment's x range.
                                        // For vertical segments it is compared against the y
                                        // values instead.
                                        if ((startX - pointX) * (endY - pointY) - (endX - pointX) * (startY - pointY) == 0
                                                && (startX < endX && pointX <= endX && startX <= pointX
                                                || startX > endX && pointX >= endX && startX >= pointX
                                                || startX == endX && (startY > endY && pointY >= endY && startY >= pointY
                                                || startY < endY && pointY <= endY && startY <= pointY))) {
                                            onPath = true;
                                            break;
                                        }
                                        segment++;
                                    }
                                    if (!onPath) {
                                        covered = false;
                                        break rowScan;
                                    }
                                }
                                row++;
                            }
                            if (covered) {
                                solved = true;
                                break;
                            }
                        }
                        solved = false;
                        break;
                    case 32:
                        if (leftSlots2[0] == 1 && leftSlots2[1] == 1 && leftSlots2[2] == 1 && leftSlots2[3] == 1
                                && leftSlots2[4] == 1 && leftSlots2[5] == 1
                                && colCheck[0] == 1 && colCheck[1] == 1 && colCheck[2] == 1 && colCheck[3] == 1
                                && colCheck[4] == 1 && colCheck[5] == 1 && !animating) {
                            solved = true;
                            break;
                        }
                        solved = false;
                        break;
                    case 33:
                        figureCheck: {
                            if (levelIndex3 == 0) {
                                for (int line = 0; line < pointCount; line += 2) {
                                    int nextStart = (line + 2) % pointCount;
                                    int nextEnd = (line + 3) % pointCount;
                                    if (segmentsCross(selectedCells[line][0], selectedCells[line][1], selectedCells[line + 1][0],
                                            selectedCells[line + 1][1], selectedCells[nextStart][0], selectedCells[nextStart][1],
                                            selectedCells[nextEnd][0], selectedCells[nextEnd][1])) {
                                        break figureCheck;
                                    }
                                }
                            }
                            // Only three-line figures go on to the dot test.
                            if (pointCount == 6) {
                                int line = 0;
                                lineScan: while (true) {
                                    boolean balanced;
                                    // Each line must leave exactly dotSplits[figureIndex] dots on
                                    // its positive side, or the complement. For example 7 dots
                                    // with split 3 accepts 3 or 4. A dot lying exactly on a line
                                    // fails at once.
                                    if (line < pointCount - 1) {
                                        int above = 0;
                                        int dot = 0;
                                        while (true) {
                                            if (dot >= dots.length) {
                                                line += 2;
                                                if (above != FrameSink.dotSplits[levelIndex3]
                                                        && above != dots.length - FrameSink.dotSplits[levelIndex3]) {
                                                    balanced = false;
                                                    break;
                                                }
                                                continue lineScan;
                                            }
                                            int dotX = dots[dot][0];
                                            int dotY = dots[dot][1];
                                            int x1 = selectedCells[line][0];
                                            int y1 = selectedCells[line][1];
                                            int x2 = selectedCells[line + 1][0];
                                            int y2 = selectedCells[line + 1][1];
                                            int cross = (x1 - dotX) * (y2 - dotY) - (x2 - dotX) * (y1 - dotY);
                                            // a line may not pass through a dot
                                            if (cross == 0) {
                                                balanced = false;
                                                break;
                                            }
                                            if (cross > 0) {
                                                above++;
                                            }
                                            dot++;
                                        }
                                    } else {
                                        balanced = true;
                                    }
                                    if (balanced) {
                                        boolean coloursOk;
                                        colourCheck: {
                                            // Figure 0 needs every region coloured 2, and figure 1
                                            // accepts 1 or 2. Other figures pass any colours, but
                                            // null colours always fail.
                                            if (hitCounts == null) {
                                                coloursOk = false;
                                            } else {
                                                for (int n = 0; n < FrameSink.cutShapes[levelIndex3].length; n++) {
                                                    if (levelIndex3 == 0) {
                                                        if (hitCounts[n] != 2) {
                                                            coloursOk = false;
                                                            break colourCheck;
                                                        }
                                                    } else if (levelIndex3 == 1 && hitCounts[n] != 2 && hitCounts[n] != 1) {
                                                        coloursOk = false;
                                                        break colourCheck;
                                                    }
                                                }
                                                coloursOk = true;
                                            }
                                        }
                                        if (coloursOk) {
                                            solved = true;
                                            break evaluation;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        solved = false;
                        break;
                    case 34:
                        {
                            // Counts distinct group ids, ignoring -1. An entry counts when no
                            // earlier entry has the same id. For example {0,1,0,2} counts 0, 1 and
                            // 2, giving 3.
                            int distinct = 0;
                            int groupCount;
                            if (orders == null) {
                                groupCount = 0;
                            } else {
                                for (int n = 0; n < orders.length; n++) {
                                    if (orders[n] != -1) {
                                        if (n == 0) {
                                            distinct++;
                                        }
                                        for (int m = 0; m < n && orders[m] != orders[n]; m++) {
                                            if (m == n - 1) {
                                                distinct++;
                                            }
                                        }
                                    }
                                }
                                groupCount = distinct;
                            }
                            touchCheck: {
                                // Needs exactly three groups and every shape assigned. The pair
                                // loops cover groupShapes.length entries, so pieceGroups must be
                                // at least that long.
                                if (groupCount == 3) {
                                    for (int n = 0; n < FrameSink.paintRegions.length; n++) {
                                        for (int m = n + 1; m < FrameSink.paintRegions.length; m++) {
                                            if (orders[n] == -1 || orders[m] == -1) {
                                                solved = false;
                                                break evaluation;
                                            }
                                            if (orders[n] == orders[m]) {
                                                int[][] shapeA = FrameSink.paintRegions[n];
                                                int[][] shapeB = FrameSink.paintRegions[m];
                                                boolean touching;
                                                // shapes of one group may not share an edge
                                                edgeScan: {
                                                    if (shapeA != null && shapeB != null) {
                                                        for (int v = 0; v < shapeA.length; v++) {
                                                            int v2 = (v + 1) % shapeA.length;
                                                            for (int w = 0; w < shapeB.length; w++) {
                                                                int w2 = (w + 1) % shapeB.length;
                                                                // Two edges count as shared when both ends of edge v
                                                                // pass isCollinear2 against edge w, and the
                                                                // rectsOverlap test holds for both ends of one edge
                                                                // against the other. Any shared edge within a group
                                                                // fails the attempt.
                                                                if (isCollinear2(shapeA[v][0], shapeA[v][1], shapeB[w][0], shapeB[w][1],
                                                                        shapeB[w2][0], shapeB[w2][1]) && isCollinear2(shapeA[v2][0],
                                                                        shapeA[v2][1], shapeB[w][0], shapeB[w][1], shapeB[w2][0],
                                                                        shapeB[w2][1]) && (rectsOverlap(shapeA[v][0], shapeA[v][1],
                                                                        shapeB[w][0], shapeB[w][1], shapeB[w2][0], shapeB[w2][1])
                                                                        && rectsOverlap(shapeA[v2][0], shapeA[v2][1], shapeB[w][0],
                                                                        shapeB[w][1], shapeB[w2][0], shapeB[w2][1])
                                                                        || rectsOverlap(shapeB[w][0], shapeB[w][1], shapeA[v][0],
                                                                        shapeA[v][1], shapeA[v2][0], shapeA[v2][1])
                                                                        && rectsOverlap(shapeB[w2][0], shapeB[w2][1], shapeA[v][0],
                                                                        shapeA[v][1], shapeA[v2][0], shapeA[v2][1]))) {
                                                                    touching = true;
                                                                    break edgeScan;
                                                                }
                                                            }
                                                        }
                                                        touching = false;
                                                    } else {
                                                        touching = false;
                                                    }
                                                }
                                                if (touching) {
                                                    break touchCheck;
                                                }
                                            }
                                        }
                                    }
                                    solved = true;
                                    break;
                                }
                            }
                            solved = false;
                            break;
                        }
                    default:
                        break;
                }
            } else {
                solved = true;
                gameOver3 = false;
                finished = false;
            }
            // On the first settled frame, switches to state 15 for a solved puzzle or 16 for a
            // failed one, unless the canvas refuses.
            if (squareHeightCounter == 1) {
                if (solved) {
                    Game.playMusic(15, false);
                } else {
                    Game.playMusic(16, false);
                }
            }
            // From frame 40 the bonus moves one point per frame into score. For example 25 points
            // would run through frames 40 to 64. Pressing action adds the rest at once and records
            // the frame as bonusStartTick.
            if (solved && squareHeightCounter >= 40 && bonusCountdown > 0 && !Game.gameOver) {
                bonusCountdown--;
                bonusScore++;
                if (Game.aboutShown) {
                    bonusScore += bonusCountdown;
                    bonusAwarded = true;
                    bonusCountdown = 0;
                    bonusStartTick = squareHeightCounter;
                }
            }
            // Marks the timing as finished in four cases. A solved puzzle finishes when the tally
            // ends, if at least 36 frames have passed. A skipped tally finishes one frame later. A
            // solved game-over screen finishes at frame 41, and a failed attempt at frame 37.
            if (solved && bonusCountdown == 0 && !Game.gameOver && !bonusAwarded && squareHeightCounter >= 36 + bonusStartTick
                    || !Game.gameOver && bonusAwarded && solved && squareHeightCounter > bonusStartTick
                    || Game.gameOver && solved && squareHeightCounter >= 41 || !solved && squareHeightCounter == 37) {
                resultFinished = true;
            }
            // The press on sprite code 351 is accepted once, after the timing has finished. It
            // plays the button animation and queues state 17.
            if (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 351
                    && !buttonPressed && resultFinished) {
                buttonPressed = true;
                buttonAnim = new Animation(Game.sprites[75], 0, 0);
                buttonAnim.play(11, 1);
                buttonAnim.setPosition(0, 189);
                Game.playMusic(17);
                Game.resetPointerState();
            }
            if (buttonPressed) {
                buttonAnim.update(Game.frameDelta);
            }
            // Leaving keys are accepted only after these delays. A failed attempt needs more than
            // 41 frames and a game-over win more than 38. Any other win needs its tally done and,
            // without a skip, more than 36 frames.
            if (solved && bonusCountdown == 0 && (!Game.gameOver && !bonusAwarded && solved
                    && squareHeightCounter > 36 + bonusStartTick
                    || !Game.gameOver && bonusAwarded && solved && squareHeightCounter > bonusStartTick)
                    || !solved && squareHeightCounter > 41
                    || Game.gameOver && solved && squareHeightCounter > 38) {
                // Key 19 marks the result shown, raises the panel to 35 so it slides in again, and
                // restarts the frame counter.
                if (key == 19) {
                    panelY = 35;
                    boolean wasSolved = solved;
                    dropFlag = true;
                    resultFinished = false;
                    squareHeightCounter = 0;
                    buttonPressed = false;
                    buttonAnim = null;
                    Game.startMusic(1, 60, false);
                } else if (key == 11 || key == 5) {
                    if (!solved) {
                        attemptCounts[level]++;
                        dropFlag = true;
                        resultFinished = false;
                        bonusActive2 = true;
                        isSelected = true;
                        key = -1;
                        if (failLimitReached(level) && !Game.hasBonus) {
                            retrying = true;
                            resetGameState();
                            bonusActive2 = false;
                            dropFlag = false;
                            Game.exitRequested = true;
                        }
                    } else {
                        resultFinished = false;
                        resetGameState();
                    }
                    // Requests the region rebuild for the next frame. That layout depends on
                    // bonusActive2 as set just above.
                    Game.exitRequested = true;
                    Game.activePopup = null;
                }
            }
        }
        // The two-option panel runs every frame while it is active.
        if (bonusActive2) {
            screenState = 1;
            if (key == 10 || key == 3 || key == 12 || key == 4) {
                isSelected = !isSelected;
                Game.startMusic(1, 60, false);
            }
            // A touch on option 309 or 354 that is not already active starts that option's press
            // animation.
            if (Game.aboutShown && Game.activePopup != null
                    && (Game.activePopup.id == 309 && !Game.leftButtonActive
                    || Game.activePopup.id == 354 && !Game.rightButtonActive)) {
                if (Game.activePopup.id == 309) {
                    Game.leftButtonActive = true;
                    Game.leftButtonAnim = new Animation(Game.sprites[0], 0, 0);
                    Game.leftButtonAnim.play(40, 1);
                    Game.leftButtonAnim.setPosition(48, 123);
                } else if (Game.activePopup.id == 354) {
                    Game.rightButtonActive = true;
                    Game.rightButtonAnim = new Animation(Game.sprites[0], 0, 0);
                    Game.rightButtonAnim.play(41, 1);
                    Game.rightButtonAnim.setPosition(98, 123);
                }
                Game.resetPointerState();
            }
            if (Game.leftButtonActive) {
                Game.leftButtonAnim.update(Game.frameDelta);
            }
            if (Game.rightButtonActive) {
                Game.rightButtonAnim.update(Game.frameDelta);
            }
            // Confirm keys 11, 5 or 18 with the left option choose a restart and queue state 17.
            if ((key == 11 || key == 5 || key == 18) && isSelected) {
                retrying = true;
                resetGameState();
                Game.leftButtonActive = false;
                Game.leftButtonAnim = null;
                Game.exitRequested = true;
                Game.playMusic(17);
                screenState = 0;
            }
            // The same keys with the right option queue state 18 and end the frame at once.
            if ((key == 11 || key == 5 || key == 18) && !isSelected) {
                resetGameState();
                Game.rightButtonActive = false;
                Game.rightButtonAnim = null;
                retrying = false;
                Game.exitRequested = true;
                Game.playMusic(18);
                screenState = 0;
                return;
            }
        } else if ((key == 11 || key == 5 || Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id >= 0 && Game.activePopup.id != 201) && dropFlag
                && squareHeightCounter > 5) {
            if (!solved) {
                attemptCounts[level]++;
                if (attemptCounts[level] > 3) {
                    attemptCounts[level] = 3;
                }
                bonusActive2 = true;
                if (failLimitReached(level) && !Game.hasBonus) {
                    retrying = true;
                    resetGameState();
                    bonusActive2 = false;
                    Game.exitRequested = true;
                }
            } else {
                resetGameState();
            }
            Game.exitRequested = true;
            Game.activePopup = null;
        }
    }

    /*
    * Holds, in static fields, the state of a few small puzzle screens that share one pieces array of
    * Sprite objects. In one screen, updateTurn reads keys each frame, lifts a source slot, moves an
    * amount into a destination slot capped by colBuffer, and ends the round once targetValue is
    * reached; resetRound restores its start. In another, handleInput selects or carries pieces,
    * drawBoard3 paints them, and restorePositions puts them back from copies stored at index plus
    * cellCount. initLayout, resetPieces and checkAllMatched set up or test piece placements from
    * FrameSink tables, so each reset must run before its matching update.
    */
    /**
     * Places the first cellLimit pieces from FrameSink.layouts, using columns 1, 2 and 3 as x, y
     * and flags, then links them into a doubly linked list in array order.
     */
    private static void initLayout() {
        for (int idx = 0; idx < cellLimit; idx++) {
            pieces[idx].posX = FrameSink.chainNodes[idx][1];
            pieces[idx].posY = FrameSink.chainNodes[idx][2];
            pieces[idx].flags = FrameSink.chainNodes[idx][3];
        }
        // The first piece gets no previous link and the last no next link, so a walk along
        // nextEntity stops after cellLimit pieces.
        for (int idx = 0; idx < cellLimit; idx++) {
            if (idx == cellLimit - 1) {
                pieces[idx].nextEntity = null;
            } else {
                pieces[idx].nextEntity = pieces[idx + 1];
            }
            if (idx == 0) {
                pieces[idx].prevEntity = null;
            } else {
                pieces[idx].prevEntity = pieces[idx - 1];
            }
        }
        activeIndex = 0;
        currentIndex = -1;
        hoverSprite = -1;
        dirty = false;
        currentIndex = 0;
        // Puts the selection and cursor on piece 0 and marks it as the hovered piece.
        activeX = pieces[currentIndex].posX;
        activeY = pieces[currentIndex].posY;
        cursorActive = false;
        hoverSprite = currentIndex;
    }
    /**
     * Each array holds x,y pairs, so a length of 6 gives a triangle with 3 edges and a length of 8
     * gives a quad with 4 edges, 12 edge pairs in all; every polygon is moved by its own offset
     * and each edge pair is passed to segmentsCross, returning at the first pair that crosses.
     */
    private static boolean polygonsOverlap(int[] polyA, int[] polyB, int offsetAX,
        int offsetAY, int offsetBX, int offsetBY) {
        int countA = polyA.length >> 1;
        int countB = polyB.length >> 1;
        for (int edgeA = 0; edgeA < countA; edgeA++) {
            // The modulo joins the last vertex back to the first so the polygon is closed; an
            // empty array gives a count of 0 and the loop never runs, so the result is false.
            int nextA = (edgeA + 1) % countA;
            for (int edgeB = 0; edgeB < countB; edgeB++) {
                int nextB = (edgeB + 1) % countB;
                if (segmentsCross(polyA[edgeA << 1] + offsetAX, polyA[(edgeA << 1) + 1] + offsetAY, polyA[nextA
                            << 1] + offsetAX,
                            polyA[(nextA << 1) + 1] + offsetAY, polyB[edgeB * 2] + offsetBX, polyB[edgeB * 2 + 1] +
                            offsetBY,
                            polyB[nextB << 1] + offsetBX, polyB[(nextB << 1) + 1] + offsetBY)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Maps a game direction in 0..6 onto an animation index: 0 to 3, 1 and 2 to 2, 3 to 0, 4 and 5
     * to 4, 6 to 1; any other value also yields 0.
     */
    private static int shapeIndex(int gameDirection) {
        int animDirection = 0;
        switch (gameDirection) {
        case 0:
            animDirection = 3;
            break;
        case 1:
        case 2:
            animDirection = 2;
            break;
        case 3:
            animDirection = 0;
            break;
        case 4:
        case 5:
            animDirection = 4;
            break;
        case 6:
            animDirection = 1;
            break;
        }
        return animDirection;
    }
    /**
     * Treats the position of each of the 8 pieces as a point and counts how many lie strictly
     * inside the shapes of row cellCount2, which are placed at piece 7's position; succeeds only
     * when the count is exactly 7.
     */
    private static boolean checkPieceLayout() {
        // Holds one sign per edge, so a shape with more than 8 vertices would index past its end.
        int[] cells = new int[8];
        int matched = 0;
        for (int g = 0; g < 8; g++) {
            int col2 = pieces[g].posX;
            int row2 = pieces[g].posY;
            for (int t = 0; t < FrameSink.shapes[cellCount2].length; t++) {
                int vertexCount2 = FrameSink.shapes[cellCount2][t].length >> 1;
                int[] target = FrameSink.shapes[cellCount2][t];
                // For each edge, the sign of crossProduct from the point to the edge tells which
                // side the point is on; signs are folded to -1, 0 or 1.
                for (int h = 0; h < vertexCount2; h++) {
                    int h1 = (h + 1) % vertexCount2;
                    cells[h] = crossProduct(col2, row2, target[h * 2] + pieces[7].posX, target[h * 2 + 1] +
                            pieces[7].posY, target[h1 << 1] + pieces[7].posX, target[(h1 << 1) + 1] + pieces[7].posY);
                    if (cells[h] > 0) {
                        cells[h] = 1;
                    } else if (cells[h] < 0) {
                        cells[h] = -1;
                    }
                }
                // the point lies inside the shape when it is on the same side of every edge
                if (vertexCount2
                        == 3
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0) || (cells[0] < 0 && cells[1] < 0 &&
                                cells[2] < 0))) {
                    // Only 3-, 4- and 7-vertex shapes can count; a zero sign means the point is on
                    // an edge, so signs 1, 0, 1 for a triangle are not a match.
                    matched++;
                } else if (vertexCount2 == 4
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0 && cells[3] > 0)
                                || (cells[0] < 0 && cells[1] < 0 && cells[2] < 0 && cells[3] < 0))) {
                    matched++;
                } else if (vertexCount2 == 7
                        && ((cells[0] > 0 && cells[1] > 0 && cells[2] > 0 && cells[3] > 0 && cells[4] > 0 &&
                                cells[5] > 0 && cells[6] > 0)
                        || (cells[0] < 0 && cells[1] < 0 && cells[2] < 0 && cells[3] < 0 && cells[4] < 0 &&
                                cells[5] < 0 && cells[6] <
                                0))) {
                    matched++;
                }
            }
        }
        // A point inside two overlapping shapes is counted twice, so a total of 8 also fails.
        if (matched == 7) {
            return true;
        }
        return false;
    }
    /**
     * Clears the focused unit and the dirty flag and puts the active unit back to 0.
     */
    private static void resetTurn() {
        focusedUnit = -1;
        dirty = false;
        activeUnit = 0;
    }
    /**
     * Refills slot 0 from the start row, empties slots 1 and 2, clears any pending pick and the
     * transfer count, and lowers every slot to its rest y of 133.
     */
    private static void resetRound() {
        dragX[0] = FrameSink.jugSetups[dragX2][0];
        dragX[1] = 0;
        dragX[2] = 0;
        dragY = -1;
        cursorFrames = 0;
        if (clearedLevels != -1) {
            FrameSink.slotPositions[clearedLevels][1] = 133;
            clearedLevels = -1;
        }
        for (int r = 0; r < 3; r++) {
            FrameSink.slotPositions[r][1] = 133;
        }
        dirty = false;
    }
    /**
     * One frame of the slot screen: reads a key once, turns it into a slot pick, lifts a source or
     * picks a destination, performs the transfer, bobs the lifted slot, checks for a win and moves
     * the highlight.
     */
    private static void updateTurn() {
        // Keeps stepping the animation of the sprite placed by the last transfer.
        if (hintCount != -1) {
            pieces[hintCount].sprite.update(Game.frameDelta);
        }
        int key;
        // The key is read in the first test and reused by the later ones, so findFirstKeyPressed
        // is called once per frame; keys 11 and 5 pick the highlighted slot.
        if ((((key = Game.findReleasedKey()) == 11) || (key == 5)) && (menuChoice == 0)) {
            if (hintCount == -1) {
                dragY = 0;
            }
            dirty = false;
            Game.activePopup = null;
        }
        if ((((key == 11) || (key == 5)) && (menuChoice == 1))) {
            if (hintCount == -1) {
                dragY = 1;
            }
            dirty = false;
            Game.activePopup = null;
        } else if (((key == 11) || (key == 5)) && (menuChoice == 2)) {
            if (hintCount == -1) {
                dragY = 2;
            }
            dirty = false;
            Game.activePopup = null;
        }
        // Key 17, or the action key on the focus with id 304, leaves the screen; the rest of this
        // method still runs in the same frame.
        if (((key == 17)) || (Game.aboutShown && Game.activePopup != null &&
                    Game.activePopup.id == 304)) {
            resetRound();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            menuChoice = 0;
            Game.startMusic(1, 64, false);
        }
        // A pick is handled in two stages: with nothing lifted it chooses the source, with a
        // source lifted it chooses the destination.
        if (dragY != -1) {
            if (clearedLevels == -1) {
                // An empty slot cannot be a source, so the pick is dropped and the frame ends
                // here.
                if (dragX[dragY] == 0) {
                    dragY = -1;
                    return;
                }
                clearedLevels = dragY;
                // clearedLevels equals dragY at this point, so the slot simply rises 21 pixels,
                // e.g. from 133 to 112.
                FrameSink.slotPositions[dragY][1] = FrameSink.slotPositions[clearedLevels][1] -
                        21;
                dragY = -1;
            } else {
                if (dragSteps == -1) {
                    // Picking the lifted slot again puts it back down; picking a full slot does
                    // nothing and the pick is discarded.
                    if (dragY == clearedLevels) {
                        FrameSink.slotPositions[clearedLevels][1] = 133;
                        clearedLevels = -1;
                    } else if (dragX[dragY] != colBuffer[dragY]) {
                        dragSteps = dragY;
                        if (++cursorFrames > 98) {
                            cursorFrames = 99;
                        }
                        boardChanged = true;
                        flagAF = 100;
                        flashDelay = 40;
                    }
                    dragY = -1;
                }
            }
        }
        // Moves as much as fits: the amount is the room left in the destination. With capacity 5,
        // destination 2 and source 4, the room is 3, so the destination becomes 5 and the source
        // keeps 1; with source 2, it all moves and the source becomes 0.
        if (clearedLevels != -1 && dragSteps != -1) {
            FrameSink.slotPositions[clearedLevels][1] = 133;
            int amount = colBuffer[dragSteps] - dragX[dragSteps];
            if (dragX[clearedLevels] <= amount) {
                dragX[dragSteps] = dragX[dragSteps] + dragX[clearedLevels];
                dragX[clearedLevels] = 0;
            } else {
                dragX[dragSteps] = colBuffer[dragSteps];
                dragX[clearedLevels] = dragX[clearedLevels] - amount;
            }
            // The source slot's sprite is placed 25 pixels beside the destination, on its right
            // and mirrored when the source lies to the right, and raised by the height entry for
            // the destination's capacity.
            hintCount = clearedLevels;
            if (clearedLevels > dragSteps) {
                pieces[hintCount].sprite.setPosition(FrameSink.slotPositions[dragSteps][0] +
                        25,
                        FrameSink.slotPositions[dragSteps][1] -
                        FrameSink.heights[colBuffer[dragSteps] -
                                1]);
                pieces[hintCount].sprite.flags = 1;
            } else {
                pieces[hintCount].sprite.setPosition(FrameSink.slotPositions[dragSteps][0] -
                        25,
                        FrameSink.slotPositions[dragSteps][1] -
                        FrameSink.heights[colBuffer[dragSteps] -
                                1]);
                pieces[hintCount].sprite.flags = 0;
            }
            // Both links are cleared so the next pick starts a new lift.
            pieces[hintCount].sprite.play(10 + colBuffer[hintCount] - 1, 1);
            dragSteps = -1;
            clearedLevels = -1;
            Game.startMusic(1, 67, false);
        }
        // Only runs when a source is lifted and no destination is pending.
        if (dragY == -1 && clearedLevels != -1 && dragSteps == -1) {
            // bob the lifted slot up and down around its base line
            baseY = 119;
            // Starting from 112 after a lift, the slot is 7 above the line, so the step turns to
            // -1 and it sinks to 125, where it is 6 below and the step turns back to 1; it then
            // swings between 113 and 125.
            FrameSink.slotPositions[clearedLevels][1] -= bobDirection;
            if (baseY - FrameSink.slotPositions[clearedLevels][1] > 5) {
                bobDirection = -1;
            }
            if (baseY - FrameSink.slotPositions[clearedLevels][1] < -5) {
                bobDirection = 1;
            }
        }
        // idleCounter grows only while the target holds and starts again when it does not, so the
        // round ends on the 16th frame in a row that holds it.
        if (!((dragX2 == 0 && dragX[0] == targetValue && dragX[1] ==
                    targetValue) ||
                (dragX2 > 0 && dragX[0] == targetValue))) {
            idleCounter = 0;
        } else if (++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagI = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
        // Steps the highlight right with wrap-around, 2 going to 0; the next test steps it left, 0
        // going to 2.
        if (Game.isRightRepeated()) {
            menuChoice = (menuChoice + 1 + 3) % 3;
        }
        if (Game.isLeftRepeated()) {
            menuChoice = (menuChoice - 1 + 3) % 3;
        }
    }
    /**
     * Copies each piece's start copy at index plus cellCount back over it, selects piece 0 with
     * the cursor on it, and clears all carry and move tracking.
     */
    private static void restorePositions() {
        for (int k = 0; k < cellCount; k++) {
            pieces[k].posX = pieces[k + cellCount].posX;
            pieces[k].posY = pieces[k + cellCount].posY;
            pieces[k].flags = pieces[k + cellCount].flags;
        }
        activeCell = 0;
        animFlag = false;
        cursorX = pieces[activeCell].posX;
        cursorY = pieces[activeCell].posY;
        lastMoved = -1;
        colCount = 0;
        moveComplete = false;
        idleTicks = 0;
        boardChanged = false;
        dirty = false;
    }
    /**
     * Chooses the base frame from the piece's flags (0 to 5 give 15, 18, 21, 24, 31, 34, anything
     * else 0) and draws it at its x and 90 pixels below its y.
     */
    private static void drawPiece(int slot, int offX, int offY) {
        int animDir = 0;
        switch (pieces[slot].flags) {
        case 0:
            animDir = 15;
            break;
        case 1:
            animDir = 18;
            break;
        case 2:
            animDir = 21;
            break;
        case 3:
            animDir = 24;
            break;
        case 4:
            animDir = 31;
            break;
        case 5:
            animDir = 34;
            break;
        }
        // A piece of type 1 always uses base plus 2; otherwise the carried piece uses base plus 1,
        // so flags 2 carried draws frame 22.
        if (pieces[slot].type == 1) {
            animDir += 2;
        } else if (activeCell == slot && animFlag) {
            animDir++;
        }
        pieces[slot].sprite.frameSet.drawFrame(Game.graphics, animDir, 0 +
                pieces[slot].posX,
                90 + pieces[slot].posY, 0);
    }
    /**
     * Clears the whole 176 by 220 screen and draws every piece, then draws the last moved and
     * selected pieces again so they end on top, with the cursor sprite over the selected one.
     */
    private static void drawBoard3() {
        Game.fillRect(0, 0, 176, 220);
        for (int idx = 0; idx < cellCount; idx++) {
            drawPiece(idx, 0, 90);
        }
        if (lastMoved != -1) {
            drawPiece(lastMoved, 0, 90);
        }
        if (activeCell != -1) {
            drawPiece(activeCell, 0, 90);
            Game.setColor(-61681);
            Game.sprites[75].drawFrame(Game.graphics, 64, cursorX, cursorY + 90,
                0);
        }
    }
    /**
     * Handles one frame of the carry screen: with any of the listed keys held and nothing carried,
     * a direction press moves the selection; keys 11 and 5 pick up or drop; while carrying, a
     * direction press nudges the piece.
     */
    private static void handleInput(int key) {
        if (Game.isKeyDown(8) || Game.isKeyDown(1) ||
                Game.isKeyDown(14)
                || Game.isKeyDown(2) ||
                Game.isKeyDown(10)
                || Game.isKeyDown(3) ||
                Game.isKeyDown(12)
                || Game.isKeyDown(4)) {
            // Each direction search ranks candidates: rank 0 for pieces whose 20-pixel span holds
            // this piece's centre line, 1 for its top edge, 2 for its bottom edge, 3 for the rest
            // by distance. A lower rank always replaces a higher one and, within a rank, the
            // candidate nearest along the move axis wins.
            if (!animFlag) {
                // move the selection to the nearest piece to the left
                if (Game.isLeftRepeated()) {
                    // A piece with flags 2 is 40 pixels wide, the rest 20; all are 20 high, which
                    // the fixed +20 span checks below rely on.
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    // Boxes are in screen space, 90 pixels below piece space; for a piece at 80,50
                    // with flags 0 the box starts at 70,130 and its centre is 80,140.
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int centerX = left + (halfWidth << 1 >> 1);
                    int centerY = top + halfHeight;
                    // best stays -1 until some rank is set, and every read of pieces[best] is
                    // guarded by a rank test that is true until then, so best is valid whenever
                    // read.
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        if (g != current && centerX > otherCenterX) {
                            if (centerY >= otherTop && centerY <= otherTop + 20) {
                                // otherCenterX equals the candidate's posX, so this keeps the
                                // rank-0 candidate with the greatest x, the one closest on the
                                // left.
                                if (rank > 0 || 0 + pieces[best].posX < otherCenterX) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (top > otherTop && top < otherTop + 20) {
                                    if (rank > 1 || 0 + pieces[best].posX < otherCenterX) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (top + 20 > otherTop && top + 20 < otherTop + 20) {
                                        if (rank > 2 || 0 + pieces[best].posX < otherCenterX) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        // Compares squared distances measured from the current
                                        // box's top-left corner and keeps the nearer candidate.
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    // With no qualifying piece the selection stays where it is.
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece to the right
                if (Game.isRightRepeated()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int centerX = left + (halfWidth << 1 >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Mirror of the left search: only pieces to the right qualify, and within
                        // a rank the smallest x wins.
                        if (g != current && centerX < otherCenterX) {
                            if (centerY >= otherTop && centerY <= otherTop + 20) {
                                if (rank > 0 || 0 + pieces[best].posX > otherCenterX) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (top > otherTop && top < otherTop + 20) {
                                    if (rank > 1 || 0 + pieces[best].posX > otherCenterX) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (top + 20 > otherTop && top + 20 < otherTop + 20) {
                                        if (rank > 2 || 0 + pieces[best].posX > otherCenterX) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece below
                if (Game.isDownRepeated()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    // Unlike the other searches, here every piece whose flags are not 0 is taken
                    // as 40 pixels wide.
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int width = halfWidth << 1;
                    int centerX = left + (width >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Only pieces whose centre is lower on screen qualify; the spans tested
                        // are horizontal, and within a rank the smallest y wins.
                        if (g != current && centerY < otherCenterY) {
                            if (centerX >= otherLeft && centerX <= otherLeft + (otherHalfWidth << 1)) {
                                if (rank > 0 || 90 + pieces[best].posY > otherCenterY) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (left > otherLeft && left < otherLeft + (otherHalfWidth << 1)) {
                                    if (rank > 1 || 90 + pieces[best].posY > otherCenterY) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (left + width > otherLeft && left + width < otherLeft + (otherHalfWidth << 1)) {
                                        if (rank > 2 || 90 + pieces[best].posY > otherCenterY) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
                // move the selection to the nearest piece above
                if (Game.isUpRepeated()) {
                    int current = activeCell;
                    int halfWidth = 0;
                    int halfHeight = 0;
                    switch (pieces[current].flags) {
                    case 0:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    case 2:
                        halfWidth = 20;
                        halfHeight = 10;
                        break;
                    default:
                        halfWidth = 10;
                        halfHeight = 10;
                        break;
                    }
                    int left = 0 + pieces[current].posX - halfWidth;
                    int top = 90 + pieces[current].posY - halfHeight;
                    int width = halfWidth << 1;
                    int centerX = left + (width >> 1);
                    int centerY = top + halfHeight;
                    int best = -1;
                    int rank = 4;
                    for (int g = 0; g < cellCount; g++) {
                        int otherHalfWidth = 0;
                        int otherHalfHeight = 0;
                        switch (pieces[g].flags) {
                        case 0:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        case 2:
                            otherHalfWidth = 20;
                            otherHalfHeight = 10;
                            break;
                        default:
                            otherHalfWidth = 10;
                            otherHalfHeight = 10;
                            break;
                        }
                        int otherLeft = 0 + pieces[g].posX - otherHalfWidth;
                        int otherTop = 90 + pieces[g].posY - otherHalfHeight;
                        int otherCenterX = otherLeft + otherHalfWidth;
                        int otherCenterY = otherTop + otherHalfHeight;
                        // Only pieces whose centre is higher on screen qualify, and within a rank
                        // the greatest y wins.
                        if (g != current && centerY > otherCenterY) {
                            if (centerX >= otherLeft && centerX <= otherLeft + (otherHalfWidth << 1)) {
                                if (rank > 0 || 90 + pieces[best].posY < otherCenterY) {
                                    best = g;
                                }
                                rank = 0;
                            } else if (rank > 0) {
                                if (left > otherLeft && left < otherLeft + (otherHalfWidth << 1)) {
                                    if (rank > 1 || 90 + pieces[best].posY < otherCenterY) {
                                        best = g;
                                    }
                                    rank = 1;
                                } else if (rank > 1) {
                                    if (left + width > otherLeft && left + width < otherLeft + (otherHalfWidth << 1)) {
                                        if (rank > 2 || 90 + pieces[best].posY < otherCenterY) {
                                            best = g;
                                        }
                                        rank = 2;
                                    } else if (rank > 2) {
                                        if (rank > 3
                                                || (90 + pieces[best].posY - 10 - top) * (90 + pieces[best].posY - 10 - top)
                                                + (0 + pieces[best].posX - otherHalfWidth - left)
                                                * (0 + pieces[best].posX - otherHalfWidth - left)
                                                > (otherCenterY - top) * (otherCenterY - top)
                                                + (otherCenterX - left) * (otherCenterX - left)) {
                                            best = g;
                                        }
                                        rank = 3;
                                    }
                                }
                            }
                        }
                    }
                    if (best != -1) {
                        activeCell = best;
                    }
                }
            }
        } else if (key == 11 || key == 5) {
            if (animFlag) {
                // drop the carried piece and count how many pieces left their start place
                dirty = true;
                boardChanged = true;
                flagAF = 100;
                flashDelay = 40;
                animFlag = false;
                // A piece counts as moved when it differs in x or y from its start copy; if all
                // pieces are back at the start, lastMoved is cleared.
                int moved = 0;
                for (int g = 0; g < cellCount; g++) {
                    if (pieces[g].posX != pieces[g + cellCount].posX || pieces[g].posY != pieces[g + cellCount].posY) {
                        moved++;
                    }
                }
                if (moved >= 1) {
                    if (lastMoved == -1) {
                        lastMoved = activeCell;
                    }
                } else {
                    lastMoved = -1;
                }
                colCount = moved;
                // Each drop also marks a change and calls switchState with code 62.
                Game.startMusic(1, 62, false);
            } else {
                boardChanged = true;
                flagAF = 100;
                flashDelay = 40;
                // At the move limit, a piece still at its start cannot be picked up: the press is
                // consumed, boardChanged is undone and idleTicks is reset.
                if (colCount >= colCountX) {
                    if (pieces[activeCell].posX == pieces[activeCell + cellCount].posX
                            && pieces[activeCell].posY == pieces[activeCell + cellCount].posY) {
                        boardChanged = false;
                        if (!moveComplete) {
                            moveComplete = true;
                        }
                        idleTicks = 0;
                        return;
                    }
                    // A piece already away from its start can be picked up at the limit, but
                    // without the switchState call made below.
                    animFlag = true;
                    return;
                }
                animFlag = true;
                Game.startMusic(1, 66, false);
            }
        }
        // Only one nudge is applied per frame, tested in the order back, cancel, select, confirm.
        if (animFlag) {
            if (Game.isUpRepeated()) {
                pieces[activeCell].posY = (pieces[activeCell].posY - 4);
            } else if (Game.isDownRepeated()) {
                pieces[activeCell].posY = (pieces[activeCell].posY + 4);
            } else if (Game.isLeftRepeated()) {
                pieces[activeCell].posX = (pieces[activeCell].posX - 4);
            } else if (Game.isRightRepeated()) {
                pieces[activeCell].posX = (pieces[activeCell].posX + 4);
            }
            // Keeps x within 10 to 166 on the 176-pixel screen.
            if (pieces[activeCell].posX < 10) {
                pieces[activeCell].posX = 10;
            } else if (pieces[activeCell].posX > (176 - 10)) {
                pieces[activeCell].posX = (176 - 10);
            }
            // Keeps the screen y, posY plus 90, between 80 and 190: a posY of -14 becomes -10 and
            // one of 104 becomes 100.
            if (pieces[activeCell].posY + 90 < 80) {
                pieces[activeCell].posY = -10;
            } else if (pieces[activeCell].posY + 90 > (220 - 30)) {
                pieces[activeCell].posY = 100;
            }
        }
        // The cursor follows the selected piece on every call, whether or not anything moved.
        cursorX = pieces[activeCell].posX;
        cursorY = pieces[activeCell].posY;
    }
    /**
     * Puts pieces 0 to 3 in a row at y 153 with x 41, 71, 101 and 131, moves piece 4 to 88,95 with
     * frame 1, and links only pieces 0 to 3 into a list.
     */
    private static void resetPieces() {
        for (int m = 0; m < 5; m++) {
            pieces[m].posX = 41 + m * 30;
            pieces[m].posY = 153;
            // The loop first gives piece 4 the row position 161,153, and this branch then replaces
            // it.
            if (m == 4) {
                pieces[m].posX = 88;
                pieces[m].posY = 95;
                pieces[m].sprite.play(1, -1);
            }
        }
        for (int idx = 0; idx < 4; idx++) {
            if (idx == 3) {
                pieces[3].nextEntity = null;
            } else {
                pieces[idx].nextEntity = pieces[idx + 1];
            }
            if (idx == 0) {
                pieces[0].prevEntity = null;
            } else {
                pieces[idx].prevEntity = pieces[idx - 1];
            }
        }
        // Clears the level index, cursor memory, initialised flag and dirty flag for a fresh
        // start; the list starts at piece 0 again and piece 4 is held (heldIndex) until the next
        // drop.
        levelIndex = 0;
        lastCursor = -1;
        initialized = false;
        dirty = false;
        stackHead = 0;
        dropped = false;
        heldIndex = 4;
    }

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

    private static void updateStack() {
        for (int i = 0; i < 5; i++) {
            // Piece 4 leaves its held sequence 2 and returns to sequence 1 once it rests at the
            // drop row (y 153) or at the hold spot (y 95).
            if (i == 4 && pieces[i].sprite.getAnimation() == 2 && (pieces[i].posY == 153 || pieces[i].posY == 95)) {
                pieces[i].sprite.play(1, -1);
            }
            // While not dropped, piece 4 waits at the hold position
            if (!dropped && i == 4) {
                pieces[i].sprite.setPosition(88, 95);
            } else {
                pieces[i].sprite.setPosition(pieces[i].posX, pieces[i].posY);
            }
            // Each sprite is placed before its update, so the sprite tracks this frame's x and y.
            pieces[i].sprite.update(Game.frameTick);
        }
        int action = Game.findReleasedKey();
        // A press on target 319 picks up piece 4 and puts it under the pointer, 30 px above the
        // touch point.
        if (Game.hasSeenIntro && Game.activePopup != null && Game.activePopup.id == 319) {
            dirty = true;
            int px = Game.pointerX;
            int py = Game.pointerY;
            heldIndex = 4;
            dropped = false;
            pieces[heldIndex].posX = px;
            pieces[heldIndex].posY = py - 30;
            Game.activePopup = null;
            // Unlink the held piece from the list
            if (pieces[heldIndex].prevEntity != null) {
                if (pieces[heldIndex].nextEntity != null) {
                    pieces[heldIndex].prevEntity.nextEntity = pieces[heldIndex].nextEntity;
                    pieces[heldIndex].nextEntity.prevEntity = pieces[heldIndex].prevEntity;
                } else {
                    pieces[heldIndex].prevEntity.nextEntity = null;
                }
            } else if (pieces[heldIndex].nextEntity != null) {
                pieces[heldIndex].nextEntity.prevEntity = null;
                stackHead = pieces[heldIndex].nextEntity.serial;
            }
            pieces[4].sprite.play(2, -1);
        }
        if (Game.backgroundDirty && heldIndex != -1) {
            int px = Game.pointerX;
            int py;
            // Above y 113 the drag is held to x 26..146 and at least y 82. Below, the floor is 113
            // and the ceiling is 203. For example, py 250 gives 250 - 60 = 190 >= 143, so py
            // becomes 203 and the piece y becomes 173.
            if ((py = Game.pointerY) < 113) {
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
            pieces[heldIndex].posX = px;
            pieces[heldIndex].posY = py - 30;
            Game.activePopup = null;
        }
        // While a direction key is held and nothing has been dropped, piece 4 is unlinked again,
        // and left/right moves the insert slot with wraparound, e.g. right from 4 gives 0.
        if ((Game.isKeyDown(10) || Game.isKeyDown(3) || Game.isKeyDown(12) || Game.isKeyDown(4)) && !dropped) {
            heldIndex = 4;
            dropped = false;
            Game.activePopup = null;
            if (pieces[heldIndex].prevEntity != null) {
                if (pieces[heldIndex].nextEntity != null) {
                    pieces[heldIndex].prevEntity.nextEntity = pieces[heldIndex].nextEntity;
                    pieces[heldIndex].nextEntity.prevEntity = pieces[heldIndex].prevEntity;
                } else {
                    pieces[heldIndex].prevEntity.nextEntity = null;
                }
            } else if (pieces[heldIndex].nextEntity != null) {
                pieces[heldIndex].nextEntity.prevEntity = null;
                stackHead = pieces[heldIndex].nextEntity.serial;
            }
            pieces[4].sprite.play(2, -1);
            if (Game.isRightRepeated()) {
                if (++mirrorSlot > 4) {
                    mirrorSlot = 0;
                }
                if (++cursorSlot > 4) {
                    cursorSlot = 0;
                }
            }
            if (Game.isLeftRepeated()) {
                if (--mirrorSlot < 0) {
                    mirrorSlot = 4;
                }
                if (--cursorSlot < 0) {
                    cursorSlot = 4;
                }
            }
            // The cursor box sits 10 px up and left of the piece now at that array slot.
            cursorX = pieces[cursorSlot].posX - 10;
            cursorY = pieces[cursorSlot].posY - 10;
        }
        // Confirm drops piece 4 onto the row at y 153 and links it in at cursorSlot. dropped then
        // blocks the key and confirm branches until the stack is reset.
        if ((action == 11 || action == 5) && !dropped) {
            Game.playMusic(17);
            int px = cursorY - 40;
            dirty = true;
            if (px <= 26) {
                px = 26;
            } else if (px >= 146) {
                px = 146;
            }
            pieces[4].posY = 153;
            pieces[4].posX = px;
            pieces[heldIndex].posY = 153;
            dropped = true;
            int slot = 0;
            int node = stackHead;
            // Insert piece 4 before the piece at the cursor slot, or append it at the end
            while (node != -1) {
                if (slot != cursorSlot) {
                    if (pieces[node].nextEntity != null) {
                        node = pieces[node].nextEntity.serial;
                    } else {
                        pieces[4].prevEntity = pieces[node];
                        pieces[4].nextEntity = null;
                        pieces[node].nextEntity = pieces[4];
                        node = -1;
                    }
                    slot++;
                    continue;
                }
                if (pieces[node].prevEntity != null) {
                    pieces[node].prevEntity.nextEntity = pieces[4];
                    pieces[4].prevEntity = pieces[node].prevEntity;
                    pieces[4].nextEntity = pieces[node];
                    pieces[node].prevEntity = pieces[4];
                } else {
                    stackHead = 4;
                    pieces[4].prevEntity = null;
                    pieces[4].nextEntity = pieces[node];
                    pieces[node].prevEntity = pieces[4];
                }
                break;
            }
            heldIndex = -1;
            Game.activePopup = null;
            Game.needsRepaint = true;
        }
        // Closing calls resetStack before the panel fields are cleared, and the state switch comes
        // last.
        if (action == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetPieces();
            panelOpen = false;
            activePanel = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
            Game.needsRepaint = true;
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
            if (pieces[node].posX - (startX + pos * 30) > 1) {
                pieces[node].posX = pieces[node].posX - 1;
            } else if (startX + pos * 30 - pieces[node].posX > 1) {
                pieces[node].posX = pieces[node].posX + 1;
            } else {
                pieces[node].posX = startX + pos * 30;
            }
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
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
            Game.sprites[88].drawFrame(Game.graphics, 11, 88, 85, 0);
            Game.sprites[88].drawFrame(Game.graphics, 12, 81, 147, 0);
            for (int i = 0; i < 5; i++) {
                // Slot labels count down from 5 to 1, left to right, each centred at x 26 + 30 * i
                // under its slot.
                Game.drawText(122, 0, new StringBuffer().append(" ").append(5 - i).toString(), 41 + i * 30 - 15, 163, 17);
            }
        }
        (Game.graphics = backBuffer).drawImage(background, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            pieces[i].sprite.draw();
        }
        if (!dropped) {
            // The slot marker is only shown before the drop, aligned to the held-state slot x of
            // 41 + 30 * cursorSlot.
            Game.sprites[31].drawFrame(Game.graphics, 1, 41 + 30 * cursorSlot - 14, 125, 0);
        }
    }

    private static void resetRow() {
        // Lays pieceCount pieces out from rowStartX at rowSpacing intervals, takes each type from
        // the layout for puzzleMode, then chains them in array order, so rowHead is 0.
        for (int i = 0; i < slotTotal; i++) {
            pieces[i].posX = rowStartX + rowSpacing * i;
            pieces[i].posY = FrameSink.ROW_Y;
            pieces[i].type = FrameSink.sequences[sequenceIndex][i];
            pieces[i].serial = i;
        }
        for (int i = 0; i < slotTotal; i++) {
            if (i == slotTotal - 1) {
                pieces[i].nextEntity = null;
            } else {
                pieces[i].nextEntity = pieces[i + 1];
            }
            if (i == 0) {
                pieces[i].prevEntity = null;
            } else {
                pieces[i].prevEntity = pieces[i - 1];
            }
        }
        rowHead = 0;
        // The start selection is piece 2 in mode 0 and piece 0 otherwise, matching which types
        // each mode lets the player lift.
        if (sequenceIndex == 0) {
            selectedIndex = 2;
        } else {
            selectedIndex = 0;
        }
        lifted = false;
        gapOpen = false;
        dirty = false;
    }

    private static void updateRow() {
        int action;
        // Confirm lifts the selected piece only when not lifted and the row has rested for 10
        // piece-frames. The piece's list position comes from its x: (x - rowStartX) / rowSpacing.
        if (((action = Game.findReleasedKey()) == 11 || action == 5) && !lifted && settleTicks >= 10 || Game.hasSeenIntro && selectedIndex == -1) {
            Game.startMusic(1, 66, false);
            dirty = true;
            lifted = true;
            int px = pieces[selectedIndex].posX;
            int py = pieces[selectedIndex].posY;
            int pos = 0;
            int node = rowHead;
            while (node != -1) {
                if (pos == (px - rowStartX) / rowSpacing) {
                    selectedIndex = node;
                    // Mode 0 only lifts types 2 and up, and other modes only lift types 0 and 1.
                    // Otherwise the selection goes back to its start piece and the lift stops,
                    // though lifted has already been set true.
                    if (sequenceIndex == 0) {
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
                    if (sequenceIndex == 0) {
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
                    pieces[selectedIndex].posX = px;
                    pieces[selectedIndex].posY = py - 20;
                    gapOpen = true;
                    // Unlink the lifted piece from the row
                    if (pieces[selectedIndex].prevEntity != null) {
                        if (pieces[selectedIndex].nextEntity != null) {
                            pieces[selectedIndex].prevEntity.nextEntity = pieces[selectedIndex].nextEntity;
                            pieces[selectedIndex].nextEntity.prevEntity = pieces[selectedIndex].prevEntity;
                        } else {
                            pieces[selectedIndex].prevEntity.nextEntity = null;
                        }
                    } else if (pieces[selectedIndex].nextEntity != null) {
                        pieces[selectedIndex].nextEntity.prevEntity = null;
                        rowHead = pieces[selectedIndex].nextEntity.serial;
                    }
                }
                if (pieces[node].nextEntity != null) {
                    node = pieces[node].nextEntity.serial;
                } else {
                    node = -1;
                }
                pos++;
            }
            action = -1;
            Game.activePopup = null;
        }
        // While lifted, held keys or a drag nudge the piece 5 px per frame, only while x is above
        // 25 or below 151.
        if ((Game.isKeyDown(10) || Game.isKeyDown(3) || Game.isKeyDown(12) || Game.isKeyDown(4) || Game.backgroundDirty) && lifted && selectedIndex != -1) {
            if (Game.isLeftRepeated() && pieces[selectedIndex].posX > 25) {
                pieces[selectedIndex].posX -= 5;
            }
            if (Game.isRightRepeated() && pieces[selectedIndex].posX < 151) {
                pieces[selectedIndex].posX += 5;
            }
            action = -1;
        }
        if ((Game.isKeyDown(10) || Game.isKeyDown(3) || Game.isKeyDown(12) || Game.isKeyDown(4)) && !lifted) {
            // In mode 0 key moves cycle only between pieces 2 and 4. Left from 4 gives 6, and 6 %
            // 4 gives 2. Right from 2 gives 0, which resets to 4.
            if (sequenceIndex == 0) {
                if (Game.isLeftRepeated() && (selectedIndex += 2) > 4) {
                    selectedIndex %= 4;
                }
                if (Game.isRightRepeated() && (selectedIndex -= 2) <= 0) {
                    selectedIndex = 4;
                }
            } else {
                // In other modes left and right pick the piece with the nearest smaller or larger
                // x, skipping indices 2 and 4. With no such piece, the selection stays put.
                if (Game.isLeftRepeated()) {
                    // Nearest selectable piece to the left
                    int best = -1;
                    for (int i = 0; i < pieces.length; i++) {
                        if (i != 2 && i != 4 && pieces[i].posX < pieces[selectedIndex].posX) {
                            if (best == -1) {
                                best = i;
                            } else if (pieces[i].posX > pieces[best].posX) {
                                best = i;
                            }
                        }
                    }
                    if (best != -1) {
                        selectedIndex = best;
                    }
                }
                if (Game.isRightRepeated()) {
                    // Nearest selectable piece to the right
                    int best = -1;
                    for (int i = 0; i < pieces.length; i++) {
                        if (i != 2 && i != 4 && pieces[i].posX > pieces[selectedIndex].posX) {
                            if (best == -1) {
                                best = i;
                            } else if (pieces[i].posX < pieces[best].posX) {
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
        if ((action == 11 || action == 5) && lifted && settleTicks >= 10 || Game.aboutShown && lifted && selectedIndex != -1) {
            Game.startMusic(1, 62, false);
            lifted = false;
            int px = pieces[selectedIndex].posX;
            gapOpen = false;
            pieces[selectedIndex].posY = FrameSink.ROW_Y;
            int pos = 0;
            int node = rowHead;
            // Insert the lifted piece at the slot under it, or append it at the end
            while (node != -1) {
                // For example, with a hypothetical rowStartX of 20 and rowSpacing of 40, a drop at
                // x 105 gives (105 - 20) / 40 = 2, so the piece goes before the third listed node.
                if (pos != (px - rowStartX) / rowSpacing) {
                    if (pieces[node].nextEntity != null) {
                        node = pieces[node].nextEntity.serial;
                    } else {
                        pieces[selectedIndex].prevEntity = pieces[node];
                        pieces[selectedIndex].nextEntity = null;
                        pieces[node].nextEntity = pieces[selectedIndex];
                        node = -1;
                    }
                    pos++;
                    continue;
                }
                if (pieces[node].prevEntity != null) {
                    pieces[node].prevEntity.nextEntity = pieces[selectedIndex];
                    pieces[selectedIndex].prevEntity = pieces[node].prevEntity;
                    pieces[selectedIndex].nextEntity = pieces[node];
                    pieces[node].prevEntity = pieces[selectedIndex];
                } else {
                    rowHead = selectedIndex;
                    pieces[selectedIndex].prevEntity = null;
                    pieces[selectedIndex].nextEntity = pieces[node];
                    pieces[node].prevEntity = pieces[selectedIndex];
                }
                break;
            }
            Game.needsRepaint = true;
        }
        if (action == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetRow();
            panelOpen = false;
            activePanel = null;
            Game.activePopup = null;
            Game.needsRepaint = true;
            Game.startMusic(1, 64, false);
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
            if (pieces[node].posX - (startX + pos * rowSpacing) > 1) {
                settleTicks = 0;
                pieces[node].posX = pieces[node].posX - 1;
            } else if (startX + pos * rowSpacing - pieces[node].posX > 1) {
                settleTicks = 0;
                pieces[node].posX = pieces[node].posX + 1;
            } else {
                // The cap stops the counter growing without bound: at 1000 it falls back to 10,
                // which still meets the drop and lift threshold.
                if (settleTicks < 1000) {
                    settleTicks++;
                } else {
                    settleTicks = 10;
                }
                pieces[node].posX = startX + pos * rowSpacing;
            }
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
            } else {
                node = -1;
            }
            pos++;
        }
    }

    private static void paintRow() {
        for (int i = 0; i < slotTotal; i++) {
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
        int px = pieces[pieceIndex].posX;
        int py = pieces[pieceIndex].posY;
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
        Game.sprites[99].drawFrame(Game.graphics, frame, px, py, 0);
        if (pieceIndex == selectedIndex) {
            Game.sprites[75].drawFrame(Game.graphics, 64, pieces[pieceIndex].posX, pieces[pieceIndex].posY, 0);
        }
    }

    private static void paintLines() {
        // Clears and clips to the line panel area so thick strokes can't bleed outside it, then
        // restores a 176x220 clip for later drawing.
        Game.drawRect(400, 70, 350, 250);
        Game.setClip(400, 70, 350, 250);
        // Each line is drawn with its four one-pixel neighbours to look thicker
        for (int i = 0; i < matrixCursor; i++) {
            Game.drawLine(matrix[i][0], matrix[i][1], matrix[i][2], matrix[i][3]);
            Game.drawLine(matrix[i][0] - 1, matrix[i][1], matrix[i][2] - 1, matrix[i][3]);
            Game.drawLine(matrix[i][0], matrix[i][1] - 1, matrix[i][2], matrix[i][3] - 1);
            Game.drawLine(matrix[i][0] + 1, matrix[i][1], matrix[i][2] + 1, matrix[i][3]);
            Game.drawLine(matrix[i][0], matrix[i][1] + 1, matrix[i][2], matrix[i][3] + 1);
        }
        Game.setClip(0, 0, 176, 220);
    }

    private static void resetSlots() {
        selectedSlot = -1;
        chosenGem = 4;
        dirty = false;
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
        int action = Game.findReleasedKey();
        // Palette targets 321..325 select gems 4..8, and slot targets 326..330 address slots 0..4.
        // A tap on a slot places the chosen gem; if the slot already holds a gem, that gem's used
        // flag is cleared first.
        if (Game.aboutShown && Game.activePopup != null) {
            switch (Game.activePopup.id) {
                case 321:
                case 322:
                case 323:
                case 324:
                case 325:
                    chosenGem = Game.activePopup.id - 321 + 4;
                    Game.activePopup = null;
                    break;
                case 326:
                case 327:
                case 328:
                case 329:
                case 330:
                    if (chosenGem == -1) {
                        return;
                    }
                    if (FrameSink.SLOT_GEMS[Game.activePopup.id - 326] == 0) {
                        FrameSink.SLOT_GEMS[Game.activePopup.id - 326] = chosenGem;
                        FrameSink.GEM_USED[chosenGem - 4] = 1;
                        break;
                    }
                    if (FrameSink.SLOT_GEMS[Game.activePopup.id - 326] != 0) {
                        FrameSink.GEM_USED[FrameSink.SLOT_GEMS[Game.activePopup.id - 326] - 4] = 0;
                        FrameSink.SLOT_GEMS[Game.activePopup.id - 326] = chosenGem;
                        FrameSink.GEM_USED[chosenGem - 4] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
        if (action == 11 || action == 5) {
            Game.playMusic(17);
            dirty = true;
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
        if (Game.isLeftRepeated()) {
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
        if (Game.isRightRepeated()) {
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
        if (Game.isUpRepeated() && choosingSlot) {
            if (selectedSlot != 2 && selectedSlot != 3) {
                if ((selectedSlot = (selectedSlot - 1 + 5) % 5) == 2 || selectedSlot == 3) {
                    selectedSlot = 1;
                }
            } else {
                selectedSlot = 0;
            }
        }
        if (Game.isDownRepeated() && choosingSlot) {
            if (selectedSlot != 2 && selectedSlot != 3) {
                if ((selectedSlot = (selectedSlot + 1 + 5) % 5) == 2 || selectedSlot == 3) {
                    selectedSlot = 4;
                }
            } else {
                selectedSlot = 1;
            }
        }
        if (action == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetSlots();
            panelOpen = false;
            activePanel = null;
            Game.activePopup = null;
            choosingSlot = false;
            Game.startMusic(1, 64, false);
        }
    }

    private static void paintSlots() {
        for (int i = 0; i < 3; i++) {
            Game.sprites[89].drawFrame(Game.graphics, i, 20, 85 + i * 40, 0);
        }
        Game.sprites[89].drawFrame(Game.graphics, 3, 100, 100, 0);
        // Palette gems are 35 px apart in a row at y 57. The highlight frame is drawn first, so
        // gem frame i + 15 shows on top of it.
        for (int i = 0; i < 5; i++) {
            if (chosenGem == i + 4) {
                Game.sprites[89].drawFrame(Game.graphics, 20, 8 + i * 35, 57, 0);
            }
            Game.sprites[89].drawFrame(Game.graphics, i + 15, 8 + i * 35, 57, 0);
        }
        // A stored gem value doubles as its sprite frame; 0 means empty. The selected slot gets a
        // red 20x19 outline at its position.
        for (int i = 0; i < FrameSink.SLOT_GEMS.length; i++) {
            if (FrameSink.SLOT_GEMS[i] != 0) {
                Game.sprites[89].drawFrame(Game.graphics, FrameSink.SLOT_GEMS[i], points[i][0], points[i][1], 0);
            }
            if (selectedSlot == i) {
                Game.graphics.setColor(16711680);
                Game.graphics.drawRect(points[i][0], points[i][1], 20, 19);
            }
        }
    }

    private static void resetBars() {
        pickCursor = -1;
        gridCursor = 0;
        picking = false;
        dirty = false;
        // Every cell starts empty and every piece free, with no pick in progress.
        for (int i = 0; i < magicSquare.length; i++) {
            magicSquare[i] = -1;
        }
        for (int i = 0; i < pieceUsed.length; i++) {
            pieceUsed[i] = 0;
        }
    }

    private static void updateWideBoard() {
        int action = Game.findReleasedKey();
        // Moves go over a 3x3 grid; while picking, used pieces are skipped
        if (Game.isRightRepeated()) {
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
        if (Game.isLeftRepeated()) {
            if (!picking) {
                gridCursor = (gridCursor - 1 + 9) % 9;
            } else {
                int step;
                for (step = -1; pieceUsed[(pickCursor + step + 9) % 9] == 1; step--) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (Game.isUpRepeated()) {
            if (!picking) {
                gridCursor = (gridCursor - 3 + 9) % 9;
            } else {
                int step;
                for (step = -2; pieceUsed[(pickCursor + step + 9) % 9] == 1; step -= 2) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (Game.isDownRepeated()) {
            if (!picking) {
                gridCursor = (gridCursor + 3 + 9) % 9;
            } else {
                int step;
                for (step = 2; pieceUsed[(pickCursor + step + 9) % 9] == 1; step += 2) {}
                pickChoice = pickCursor = (pickCursor + step + 9) % 9;
            }
        }
        if (action == 11 || action == 5) {
            dirty = true;
            // Confirm on a filled cell empties it and frees its piece. Confirm on an empty cell
            // starts picking at the lowest-numbered unused piece.
            if (!picking) {
                if (magicSquare[gridCursor] != -1) {
                    pieceUsed[magicSquare[gridCursor]] = 0;
                    magicSquare[gridCursor] = -1;
                    Game.startMusic(1, 62, false);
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
                magicSquare[gridCursor] = pickChoice;
                pickCursor = -1;
                pickChoice = -1;
                picking = false;
                Game.startMusic(1, 66, false);
            }
        }
        // While a pick is open, dirty is set again every frame.
        if (pickCursor != -1) {
            dirty = true;
        }
        // Closing resets the grid before the panel fields and state change, the same order as the
        // other panels.
        if (action == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetBars();
            panelOpen = false;
            activePanel = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
    }

    /*
    * Runs several small puzzle screens over one set of static fields, each as an update method and a
    * draw method called once per frame. The screens are a two-column transfer puzzle (updateSelection
    * and drawStatus), a stack of draggable overlapping pieces (handleDrag and drawItems), a row where
    * an adjacent pair is moved into an empty gap (moveCursor and initRow), and a 3x3 grid view
    * (drawGrid). Update methods read GameCanvas input (first pressed key code, touch focus id, drag
    * and release flags) and change the fields; draw methods only read them back. The pieces array is
    * shared by the stack, row and round layouts, so the matching init or reset method must run before
    * a screen is used. Leaving the transfer or row puzzle resets its layout first and then calls
    * switchState(1, 64, false).
    */

    /**
     * Paints the 3x3 grid screen: a strip of nine slot markers in two columns, the grid cells with
     * their contents, a red box around gridCursor, and an optional extra marker. Strip x
     * alternates by index: i even gives (i+1)%2 = 1, so x = 145 - 15 = 130; i odd gives x = 145. y
     * steps by 14 every two slots, so i = 3 lands at (145, 86).
     */
    private static void drawGrid() {
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[94].drawFrame(Game.graphics, 0, 8, 70, 0);
            Game.sprites[94].drawFrame(Game.graphics, 10, 128, 70, 0);
        }

        // Everything after this line goes to backBuffer; repainting the background first erases
        // the previous frame.
        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 9; i++) {
            if (pieceUsed[i] != 1) {
                Game.sprites[94].drawFrame(Game.graphics, 11 + i, 145 - (((i + 1) % 2) * 15), 72 + (14 * (i / 2)), 0);
            }
            if (magicSquare[i] != -1) {
                // Cell content frames start at 1, so content value 0 draws frame 1; cells lie on a
                // 20-pixel pitch from (11, 73), making i = 5 land at (51, 93).
                Game.sprites[94].drawFrame(Game.graphics, 1 + magicSquare[i], 11 + (20 * (i % 3)), 73 + (20 * (i / 3)), 0);
            }
            if (i == gridCursor) {
                Game.graphics.setColor(0xFF0000);
                // The box uses a 19-pixel row step plus one extra pixel for the bottom row (i / 6
                // is 1 only for 6 to 8), so it sits slightly off the 20-pixel content pitch.
                Game.graphics.drawRect(12 + (20 * (i % 3)) - 1, 74 + (19 * (i / 3)) + (1 * (i / 6)), 19, 18);
            }
        }
        if (pickCursor != -1) {
            Game.sprites[94].drawFrame(Game.graphics, 1 + pickCursor, 145 - (((pickCursor + 1) % 2) * 15), 68 + (15 * (pickCursor / 2)), 0);
        }


    }


    /**
     * Puts the transfer puzzle back to its start: every piece in the left column, none in the
     * right, carrier empty and parked at baseTimer on the left side, no warnings. scanIndex is
     * left as it is.
     */
    private static void resetSelection() {
        choice = 0;
        fillMode = false;
        lastSlot = -1;
        nextSlotTimer = baseTimer;
        animating = false;
        autoFill = true;
        failed = false;
        crossed = false;
        dirty = false;
        colOffset = 0;
        idleCounter = 0;
        for (int i1 = 0; i1 < leftState.length; i1++) {
            leftState[i1] = 0;
        }
        for (int i1 = 0; i1 < keyStates.length; i1++) {
            keyStates[i1] = 0;
        }
        for (int i1 = 0; i1 < 3; i1++) {
            hintMarks[i1] = 0;
        }

    }


    /**
     * Per-frame logic of the transfer puzzle, in order: load or unload the selected row, move the
     * selection, start a crossing, handle exit, advance the carrier, check for a losing
     * arrangement, then check for the win. Loading moves the piece from its column into lastSlot;
     * a crossing moves the carrier between baseTimer and maxPos and, on arrival, drops the carried
     * piece into the far column and flips autoFill.
     */
    private static void updateSelection() {
        int j = 0;
        int k = Game.findReleasedKey();


        if (!failed) {
            // Key 11 or 5 toggles loading; it is ignored during a crossing or after the puzzle is
            // solved.
            if (((k == 11) || (k == 5)) && !animating && !crossed) {
                if (!fillMode) {

                    lastSlot = choice;

                    // On the left side, loading marks the row as gone from the left column; on the
                    // right side, it clears the row from the right column.
                    if (autoFill)
                        leftState[choice] = 1;
                    else
                        keyStates[choice] = 0;
                    Game.startMusic(1, 66, false);
                } else {

                    lastSlot = -1;

                    if (autoFill)
                        leftState[choice] = 0;
                    else
                        keyStates[choice] = 1;

                    Game.startMusic(1, 62, false);


                }
                fillMode = !fillMode;
            }


            // The selection can only move while the carrier is empty and standing still.
            if ((Game.isKeyDown(8) || Game.isKeyDown(1) || Game.isKeyDown(14) || Game.isKeyDown(2)) && !fillMode && !animating) {

                if (Game.isUpRepeated()) {
                    j = -1;
                }

                if (Game.isDownRepeated()) {
                    j = 1;
                }

                // skip slots that cannot be chosen on the current side
                if (autoFill) {
                    // Steps over rows not present on the current side, keeping the direction. For
                    // example, with choice 0, j = 1 and row 1 already gone, j becomes 2 and choice
                    // becomes 2. The + 3 keeps the index non-negative when j is -1.
                    while (leftState[(choice + j + 3) % 3] == 1) {
                        if (j < 0) {
                            j--;
                        } else {
                            j++;
                        }
                    }
                } else {
                    while (keyStates[(choice + j + 3) % 3] == 0) {
                        if (j < 0) {
                            j--;
                        } else {
                            j++;
                        }
                    }
                }
                choice = (choice + j + 3) % 3;
            }
            // Pressing a crossing key again during a crossing adds 10 to the per-frame step, so
            // one press turns 4 pixels per frame into 14.
            if (((k == 10) || (k == 3) || (k == 12) || (k == 4)) && animating) {
                holdTimer += 10;
            }
            if (((k == 10) || (k == 3) || (k == 12) || (k == 4)) && !animating) {
                // Leaving the right side is allowed empty (keys 10 or 3); leaving the left side
                // needs keys 12 or 4 and a loaded piece.
                if (((!autoFill) && ((k == 10) || (k == 3))) || ((autoFill) && ((k == 12) || (k == 4)) && (lastSlot != -1))) {
                    animating = true;
                    fillMode = false;
                    colOffset++;
                    holdTimer = 0;
                }
            }
        }
        if ((choice == -1) && ((!autoFill) || (autoFill && (lastSlot != -1))) && !animating && (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 359) && !failed) {
            animating = true;
            colOffset++;
            boardChanged = true;
        }
        // Key 17 or a release on control 304 abandons the puzzle, resetting it before the state
        // switch.
        if (k == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {
            resetSelection();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }

        if (animating) {
            if (autoFill) {


                // The outbound move always carries a piece (the start conditions require lastSlot
                // != -1), so keyStates[lastSlot] below is a valid index. After arrival, choice
                // jumps to the first row present on the right.
                if ((nextSlotTimer += 4 + holdTimer) > maxPos) {


                    nextSlotTimer = maxPos;


                    animating = false;
                    autoFill = false;
                    keyStates[lastSlot] = 1;
                    lastSlot = -1;
                    holdTimer = 0;
                    int pos;
                    for (pos = 0; keyStates[pos] == 0; pos++) {
                    }
                    choice = pos;
                }
            } else {


                // Return moves may be empty, hence the lastSlot check before putting the piece
                // back into the left column.
                if ((nextSlotTimer -= 4 + holdTimer) < baseTimer) {


                    nextSlotTimer = baseTimer;


                    animating = false;
                    autoFill = true;
                    if (lastSlot != -1) {
                        leftState[lastSlot] = 0;
                    }
                    lastSlot = -1;
                    holdTimer = 0;
                    int pos;
                    for (pos = 0; leftState[pos] == 1; pos++) {
                    }
                    choice = pos;
                }
            }
        }
        if (!failed) {
            // The first test is rows 0 and 1 in the left column without row 2, or rows 0 and 1 in
            // the right column without row 2. Either raises warnings on rows 0 and 1. It becomes a
            // failure only on the fourth consecutive frame, and only if the carrier is on the
            // other side from that column.
            if (((leftState[0] == 0) && (leftState[0] == leftState[1]) && (leftState[2] == 1) && !Game.backgroundDirty && !Game.hasSeenIntro) || ((keyStates[0] == 1) && (keyStates[0] == keyStates[1]) && (keyStates[2] == 0) && !Game.backgroundDirty && !Game.hasSeenIntro)) {
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                if ((++scanIndex > 3) && (((leftState[0] == 0) && (leftState[0] == leftState[1]) && (leftState[2] == 1) && !autoFill && !Game.backgroundDirty) || ((keyStates[0] == 1) && (keyStates[0] == keyStates[1]) && (keyStates[2] == 0) && autoFill && !Game.backgroundDirty))) {
                    hintMarks[1] = 5;
                    failed = true;
                    Game.startMusic(1, 63, false);
                }
            } else if (((leftState[0] == 1) && (leftState[1] == leftState[2]) && (leftState[2] == 0) && !Game.backgroundDirty && !Game.hasSeenIntro) || ((keyStates[0] == 0) && (keyStates[1] == keyStates[2]) && (keyStates[2] == 1) && !Game.backgroundDirty && !Game.hasSeenIntro)) {
                hintMarks[2] = 3;
                hintMarks[1] = 8;
                if ((++scanIndex > 3) && (((leftState[0] == 1) && (leftState[1] == leftState[2]) && (leftState[2] == 0) && !Game.backgroundDirty && !autoFill) || ((keyStates[0] == 0) && (keyStates[1] == keyStates[2]) && (keyStates[2] == 1) && !Game.backgroundDirty && autoFill))) {
                    hintMarks[2] = 5;
                    failed = true;
                    Game.startMusic(1, 63, false);
                }
            } else {

                for (int i1 = 0; i1 < 3; i1++) {
                    hintMarks[i1] = 0;
                }

                scanIndex = 0;
            }
        }
        for (int i1 = 0; i1 < 5; i1++) {
            bonusSprites[i1].sprite.update(Game.frameDelta);
        }
        // Win means every row has left the left column, every row is in the right column, and the
        // carrier is on the right side.
        if ((leftState[0] == 1) && (leftState[1] == 1) && (leftState[2] == 1) && (keyStates[0] == 1) && (keyStates[1] == 1) && (keyStates[2] == 1) && !autoFill) {
            crossed = true;
        }
        // idleCounter only counts while solved, so the exit fires on the 26th solved frame, giving
        // the finish animation time to play.
        if (crossed && ++idleCounter > 25) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }

    }


    /**
     * Paints the transfer puzzle into backBuffer: the carrier or the finish animation, the
     * crossing button, the two columns with warnings and a bobbing selection marker, the crossing
     * counter, a drag preview, the carried piece, and the failure message.
     */
    private static void drawSlots() {

        int k = 0;
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        }

        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);

        if (!crossed) {
            Game.sprites[90].drawFrame(Game.graphics, 3, nextSlotTimer, titleBaseY, 0);
        } else {
            bonusSprites[2].sprite.setPosition(maxPos, slideTarget);
            bonusSprites[2].sprite.draw();
        }

        if (!failed) {
            // Button frame 83 is used on the left side and 85 on the right. The pressed look
            // (frame + 1) appears only while control 359 is touched, choice is -1, nothing is
            // moving, and a crossing would be allowed: on the right side, or on the left side with
            // a piece loaded.
            k = 83;
            if (lastSlot != -1 && autoFill) {
                k = 83;
            } else if (!autoFill) {
                k = 85;
            }


            if (((Game.backgroundDirty || Game.hasSeenIntro) && Game.activePopup != null && Game.activePopup.id == 359 && choice == -1 && !(autoFill && (!autoFill || (lastSlot == -1))) && !animating)) {
                Game.sprites[75].drawFrame(Game.graphics, k + 1, btnX, btnY, 0);
            } else {
                Game.sprites[75].drawFrame(Game.graphics, k, btnX, btnY, 0);
            }
        }

        for (int i1 = 0; i1 < 3; i1++) {
            Game.setFadeLevel(0);
            if (leftState[i1] == 0) {
                if ((hintMarks[i1] == 0) || hintMarks[i1] == 5) {
                    // Rows in state 0 or 5 use a static frame of row + offset; states 3 and 8 hand
                    // the row to a warning animation. Those states are only ever set on rows 1 and
                    // 2 (3) and rows 0 and 1 (8), so i1 - 1 and i1 + 3 stay within bonusSprites'
                    // five entries.
                    Game.sprites[90].drawFrame(Game.graphics, 0 + i1 + hintMarks[i1], leftColX, rowBaseY + (i1 * rowSpacing) + (hintMarks[i1] == 5 ? 20 : 0), 0);
                } else if (hintMarks[i1] == 3) {
                    bonusSprites[i1 - 1].sprite.setPosition(leftColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 - 1].sprite.draw();
                } else if (hintMarks[i1] == 8) {
                    bonusSprites[i1 + 3].sprite.setPosition(leftColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 + 3].sprite.draw();
                }
                if ((i1 == choice) && !failed) {
                    // Bit 512 of the millisecond clock flips about every half second, bobbing the
                    // marker by 2 pixels.
                    Game.sprites[31].drawFrame(Game.graphics, 20, leftColX + 8, rowBaseY + (i1 * rowSpacing) + 2 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }
            if (keyStates[i1] != 0) {
                if ((hintMarks[i1] == 0) || (hintMarks[i1] == 5)) {
                    Game.sprites[90].drawFrame(Game.graphics, 0 + i1 + hintMarks[i1], rightColX, rowBaseY + (i1 * rowSpacing) + (hintMarks[i1] == 5 ? 20 : 0), 0);
                } else if (hintMarks[i1] == 3) {
                    bonusSprites[i1 - 1].sprite.setPosition(rightColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 - 1].sprite.draw();
                } else if (hintMarks[i1] == 8) {
                    bonusSprites[i1 + 3].sprite.setPosition(rightColX, rowBaseY + (i1 * rowSpacing));
                    bonusSprites[i1 + 3].sprite.draw();
                }
                if ((i1 == choice) && !failed) {
                    Game.sprites[31].drawFrame(Game.graphics, 20, rightColX + 8, rowBaseY + (i1 * rowSpacing) + 2 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }
        }


        drawCounter(colOffset, 140, 106, 36);


        // Preview of the selected row following the touch while the carrier is empty. The point is
        // raised 45 pixels and clamped into the board, so a touch at offsetY 50 with boardMinY 20
        // gives 5, which is raised to 50. The sprite is then drawn 15 pixels up and left.
        if ((Game.backgroundDirty || Game.hasSeenIntro) && (choice != -1) && (lastSlot == -1)) {

            // keep the dragged item inside the board
            int i1 = Game.pointerX;
            int j1;
            if ((j1 = Game.pointerY - 45) < boardMinY + 30) {
                j1 = boardMinY + 30;
            }
            if (j1 > boardMaxY + 10) {
                j1 = boardMaxY + 10;
            }
            if (i1 < boardLeft) {
                i1 = boardLeft;
            }
            if (i1 > boardLeft + boardWidth - 20) {
                i1 = boardLeft + boardWidth - 20;
            }

            Game.sprites[90].drawFrame(Game.graphics, 0 + choice, i1 - 15, j1 - 15, 0);
        }

        if (lastSlot != -1) {
            // The carried piece rides with the carrier, shifted by dragOffX and dragOffY.
            Game.sprites[90].drawFrame(Game.graphics, 0 + lastSlot, nextSlotTimer + dragOffX, titleBaseY + dragOffY - 10, 0);
        }

        if (failed) {
            Game.sprites[122].setMode(5);
            Game.sprites[122].drawString(Game.graphics, Game.getSlotString(201), msgX, msgY, 20);
        }

    }


    /**
     * Restores the stack pieces' types, drops any grab, and clears dirty; positions and list order
     * are left unchanged.
     */
    private static void resetSwitches() {

        for (int i1 = 0; i1 < 5; i1++) {
            pieces[i1].type = levelSpeeds[i1];
        }


        grabbed = -1;
        dirty = false;
    }

    /**
     * Touch logic for the stack of pieces. A press picks a piece, moving while running moves it,
     * and a release places it and ends the grab. Touch coordinates become board coordinates by
     * subtracting 70 and 65, the same offsets drawItems adds when painting.
     */
    private static void handleDrag() {
        int k = Game.findReleasedKey();

        int j = 0;

        if (Game.hasSeenIntro) {
            // Control 341 grabs piece 0 directly, but only while its type is 1.
            if (((Game.activePopup != null) && (Game.activePopup.id == 341)) && (pieces[0].type == 1)) {
                grabbed = 0;
            }

            if (Game.activePopup != null && Game.activePopup.id == 338) {
                j = Game.menuWidth;
                int s = Game.menuHeight;
                // Hit-tests from listHead down the list, so the topmost piece under the touch
                // wins. The loop stops at the first hit even when that piece is type 4, which
                // cannot be grabbed, so it still blocks pieces below it.
                for (int i1 = listHead; i1 != -1; ) {
                    if (((pieces[i1].posX - 50) <= (j - 70) && (j - 70) <= (pieces[i1].posX + 50)) && ((pieces[i1].posY - 50) <= (s - 65) && (s - 65) <= (pieces[i1].posY + 50))) {
                        if (pieces[i1].type != 4) {
                            grabbed = i1;
                            // move the touched piece to the head of the list
                            if (pieces[i1].prevEntity != null) {
                                if (pieces[i1].nextEntity != null) {
                                    pieces[i1].prevEntity.nextEntity = pieces[i1].nextEntity;
                                    pieces[i1].nextEntity.prevEntity = pieces[i1].prevEntity;
                                } else {
                                    pieces[i1].prevEntity.nextEntity = null;
                                }
                                pieces[i1].prevEntity = null;
                            }
                            if (i1 != listHead) {
                                pieces[i1].nextEntity = pieces[listHead];
                                pieces[listHead].prevEntity = pieces[i1];
                                pieces[i1].prevEntity = null;
                                listHead = i1;
                            }
                        }
                        break;
                    }

                    if (pieces[i1].nextEntity != null) {
                        i1 = pieces[i1].nextEntity.serial;
                    } else {
                        i1 = -1;
                    }

                }
            }

            Game.activePopup = null;
        }

        if (Game.backgroundDirty && (grabbed != -1)) {
            j = Game.pointerX;
            int s = Game.pointerY;

            int i2 = j - 70;
            int j1 = s - 65;
            if (i2 <= 50) {
                i2 = 50;
            } else if (i2 >= 335) {
                i2 = 100;
            }
            // The y coordinate is kept between 50 and 300 in board coordinates.
            if (j1 <= 50) {
                j1 = 50;
            } else if (j1 >= 300) {
                j1 = 300;
            }

            pieces[grabbed].posX = i2;
            pieces[grabbed].posY = j1;

            Game.activePopup = null;
        }

        if ((Game.aboutShown && grabbed != -1)) {
            j = Game.pointerX;
            int s = Game.pointerY;

            int i2 = j - 70;
            int j1 = s - 65;
            if (i2 <= 50) {
                i2 = 50;
            } else if (i2 >= 300) {
                i2 = 300;
            }
            if (j1 <= 50) {
                j1 = 50;
            } else if (j1 >= 300) {
                j1 = 300;
            }
            pieces[grabbed].posX = i2;
            pieces[grabbed].posY = j1;

            grabbed = -1;
            Game.activePopup = null;
        }


        // Any grab still active marks the layout as changed.
        if (grabbed != -1) {
            dirty = true;
        }


        // Key 6 or a release on control 304 restores the start types.
        if ((k == 6) || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {
            resetSwitches();
            Game.activePopup = null;
        }

    }

    /**
     * Draws the stack by walking from piece 4 toward the head via prevEntity, so entities nearer
     * listHead are drawn later and overlap the others. Piece 4 always uses frame 1 at a fixed
     * spot; other pieces are drawn only while their type is 2.
     */
    private static void drawItems() {


        int k = 4;
        while (k != -1) {
            int s = 65;
            int j = 70;
            int i1 = k;
            if (k == 4) {
                pieces[i1].sprite.frameSet.setStyle(1);
                pieces[i1].sprite.frameSet.drawFrame(Game.graphics, 94, 245, 240, 0);
            } else if (pieces[i1].type == 2) {
                pieces[i1].sprite.frameSet.setStyle(0);
                pieces[i1].sprite.frameSet.drawFrame(Game.graphics, 16 + k, j + pieces[i1].posX, s + pieces[i1].posY, 0);
            }

            if (pieces[k].prevEntity != null) {
                k = pieces[k].prevEntity.serial;
            } else {
                k = -1;
            }
        }

        Game.drawRect(450, -60, 150, 50);
        Game.drawRect(450, 290 - 60, 150, 50);
        Game.drawRect(450, 60 + 10, 90 + 60, 50 + 30);
        Game.drawRect(70, 65, 350, 350);
    }

    /**
     * Lays out the row puzzle: twelve pieces on a 22-pixel pitch starting at -11 (piece 9 at 187,
     * all at y 110), their types from startTypes. The selected pair starts at 0 and 1, and the gap
     * at 8 and 9. Pieces 10 and 11 are not drawn by initRow.
     */
    private static void initItems() {
        for (int k = 0; k < 12; k++) {
            pieces[k].posX = -11 + (k * 22);
            pieces[k].posY = 110;
            pieces[k].serial = k;
            pieces[k].type = FrameSink.trackTypes[k];
        }

        cursorPos = 0;
        cursorFrom = 0;
        cursorTo = 1;
        gapIndex = 8;
        gapNext = 9;
        dirty = false;
    }

    /**
     * Row puzzle input: left and right keys move the selected pair, and confirm moves that pair
     * into the gap, turning the pair's old slots into the new gap.
     */
    private static void moveCursor() {
        int k = Game.findReleasedKey();

        // move the cursor, skipping the empty gap
        if (Game.isRightRepeated()) {
            int j = 1;
            // Skips start slots from gapIndex - 1 to gapIndex + 1, so the selected pair never
            // overlaps the gap. For example, with the cursor at 6 and the gap at 8, 7 and 8 are
            // skipped and (6 + 3) % 9 wraps the cursor to 0.
            while ((((cursorPos + j + 9) % 9) >= (gapIndex - 1)) && (((cursorPos + j + 9) % 9) <= (gapIndex + 1))) {
                j++;
            }
            cursorPos = ((cursorPos + j + 9) % 9);
            cursorFrom = cursorPos;
            cursorTo = (cursorPos + 1);
        }
        if (Game.isLeftRepeated()) {
            int j = -1;
            while ((((cursorPos + j + 9) % 9) >= (gapIndex - 1)) && (((cursorPos + j + 9) % 9) <= (gapIndex + 1))) {
                j--;
            }
            cursorPos = ((cursorPos + j + 9) % 9);
            cursorFrom = cursorPos;
            cursorTo = (cursorPos + 1);
        }
        // Example: with the pair at 0 and 1 and the gap at 8 and 9, the types move to 8 and 9,
        // slots 0 and 1 become type 0 and form the new gap, and the cursor lands on 8.
        if (((k == 11) || (k == 5)) || ((Game.aboutShown && (cursorPos != -1)))) {
            dirty = true;
            int gap = gapIndex;
            int i = pieces[gap].posX;
            if (i > (pieces[gapIndex].posX - 22) && i < (pieces[gapNext].posX + 22)) {
                pieces[gapIndex].type = pieces[cursorFrom].type;
                pieces[gapNext].type = pieces[cursorTo].type;
                pieces[cursorFrom].type = 0;
                pieces[cursorTo].type = 0;
                cursorPos = gapIndex;
                gapIndex = cursorFrom;
                gapNext = cursorTo;
                cursorFrom = cursorPos;
                cursorTo = (cursorPos + 1);
            } else {
                pieces[cursorFrom].type = pieces[10].type;
                pieces[cursorTo].type = pieces[11].type;
                pieces[cursorFrom].posX = (-11 + (22 * cursorFrom));
                pieces[cursorTo].posX = (-11 + (22 * cursorTo));
                pieces[cursorFrom].posY = 110;
                pieces[cursorTo].posY = 110;
            }
            // The pair the cursor now points at is snapped back onto the row layout at y 110.
            pieces[cursorFrom].posX = (-11 + (22 * cursorFrom));
            pieces[cursorTo].posX = (-11 + (22 * cursorTo));
            pieces[cursorFrom].posY = 110;
            pieces[cursorTo].posY = 110;

            // Slots 10 and 11 are cleared after every move.
            pieces[10].type = 0;
            pieces[11].type = 0;

        }
        if (cursorPos != -1) {
            dirty = true;
        }

        // Key 17 or a release on control 304 restores the start layout before leaving.
        if (k == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {
            initItems();

            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }

    }

    /**
     * Draws the ten row slots, picking a frame from each type: 0 gives frame 2, 1 gives frame 0,
     * and 2 gives frame 1. Any other type reuses the frame of the previous slot. Both slots of the
     * selected pair get a bobbing marker 40 pixels above them.
     */
    private static void initRow() {
        int i = 0;

        for (int j = 0; j < 12; ) {


            if (j != 10 && j != 11) {
                if (pieces[j].type == 0) {
                    i = 2;
                }
                if (pieces[j].type == 1) {
                    i = 0;
                }
                if (pieces[j].type == 2) {
                    i = 1;
                }
                pieces[j].sprite.frameSet.drawFrame(Game.graphics, i, pieces[j].posX, pieces[j].posY, 0);
                if (j == cursorPos) {
                    Game.sprites[31].drawFrame(Game.graphics, 20, pieces[j].posX, pieces[j].posY - 40 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                    Game.sprites[31].drawFrame(Game.graphics, 20, pieces[j + 1].posX, pieces[j + 1].posY - 40 + (((System.currentTimeMillis() & 512) != 0L) ? 2 : 0), 0);
                }
            }

            j++;
        }

        Game.drawRect(-22, 60, 220, 100);
    }

    /**
     * Lays out cellCount3 pieces for round levelIndex2 on an itemSpacing pitch from baseX at y
     * 120. anchorTile ends as the last index whose type is 0. Only pieces with a nonzero type get
     * their sprite positioned.
     */
    private static void resetSlider() {
        for (int k = 0; k < cellCount3; k++) {
            pieces[k].posX = baseX + (tileSpacing * k);
            pieces[k].posY = 120;
            pieces[k].serial = k;
            pieces[k].type = FrameSink.tileLayouts[levelIndex2][k];
            if (pieces[k].type == 0) {
                anchorTile = k;
            }
            pieces[k].state = 0;


            if (pieces[k].type != 0) {
                pieces[k].sprite.setPosition(0, -1);
                pieces[k].sprite.setPosition(pieces[k].posX, pieces[k].posY);
            }
        }
        pickedIndex = -1;
        cursorTile = 0;
        pickCount2 = 0;
        dirty = false;
        bannerShown = 0;
    }

    /*
    * Runs the per-frame input and drawing for several small puzzles that share one set of static
    * fields: a sliding-piece line matched against a target pattern, a three-column stacking puzzle
    * built on linked pieces, a grid whose lines are inverted, and two boards where two picked cells
    * swap values. Each puzzle has an update method that reads Game.findFirstKeyPressed and the
    * directional checks once per frame, and a draw step that paints from the same fields; most also
    * have a reset method that restores the starting layout. Key 11 or 5 acts. Key 17, or a focused
    * element with event code 304, resets the puzzle and calls Game.switchState(1, 64, false). A
    * solved puzzle sets state to 8 and raises Game.exitRequested. The pieces array is reused by every
    * puzzle, so only one puzzle's layout is valid at a time.
    */

    /**
     * Handles one frame of the sliding puzzle. It moves the cursor and starts a move when a piece
     * within two slots of the empty one is picked. It then advances the slide until its animation
     * ends, runs the idle and shake animations, and compares the board with the target pattern.
     */
    private static void updateTilePick() {

        int key = Game.findReleasedKey();

        // cursor wrap
        if (Game.isLeftRepeated()) {
            // Stepping left wraps around: with 5 slots, cursor 0 becomes (0 - 1 + 5) % 5 = 4;
            // adding cellCount3 keeps the operand of % non-negative.
            cursorTile = (cursorTile - 1 + cellCount3) % cellCount3;
        }
        if (Game.isRightRepeated()) {
            cursorTile = (cursorTile + 1) % cellCount3;
        }
        // pick up / drop
        if (((key == 11 || key == 5) && pickedIndex == -1)
                || (Game.activePopup != null && Game.activePopup.id == 345)) {
            dirty = false;
            // Once 99 moves have been counted, further picks are refused and dirtyFlag is raised
            // instead.
            if (bannerShown >= 99) {
                // move limit reached
                dirtyFlag = true;
                Game.activePopup = null;
                return;
            }
            pickedIndex = cursorTile;
            // only a piece within two slots of the empty one can move
            if (Game.absolute(anchorTile - pickedIndex) > 2 || pickedIndex == anchorTile) {
                // A rejected pick plays the shake animation (state 1) and clears the pick; the
                // slot loop below returns the piece to state 0 when that animation finishes.
                pieces[pickedIndex].state = 1;
                pickedIndex = -1;
                return;
            }
            slideX = pieces[pickedIndex].posX;
            slideY = pieces[pickedIndex].posY;
            // The step is an eighth of the horizontal gap, truncated toward zero. With the empty
            // slot at x 100 and the piece at 60, the piece moves 5 px per frame rightwards in
            // state 2; with the empty slot at 20 it gets -5 and state 3. A gap under 8 px yields 0
            // and leaves the state unchanged.
            pickCount2 = (pieces[anchorTile].posX - slideX) / 8;
            if (pickCount2 < 0) {
                pieces[pickedIndex].state = 3;
            } else if (pickCount2 > 0) {
                pieces[pickedIndex].state = 2;
            }
            selectedState = pieces[pickedIndex].type;
            // The slot is emptied so the slot loop and the win check ignore it, while drawTiles
            // paints selectedState at the moving position.
            pieces[pickedIndex].type = 0;
            bannerShown++;
            boardChanged = true;
            if (pickedIndex != -1) {
                Game.startMusic(1, 68, false);
            }
        }
        // exit
        if (key == 17 || (Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304)) {
            resetSlider();
            hasEvent = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // slide the picked piece towards the empty slot
        if (pickedIndex != -1) {
            switch (pieces[pickedIndex].state) {
                case 2:
                case 3: {
                    // The sprite follows slideX while its animation plays; arrival is signalled by
                    // the animation finishing, not by reaching the target x.
                    slideX += pickCount2;
                    pieces[pickedIndex].sprite.play(
                            pieces[pickedIndex].state == 3 ? 3 : 2, 1);
                    pieces[pickedIndex].sprite.setPosition(slideX, slideY);
                    pieces[pickedIndex].sprite.update(66);
                    if (pieces[pickedIndex].sprite.isDone()) {
                        // The carried type lands in the old empty slot, and the vacated slot
                        // becomes the new empty slot.
                        pieces[anchorTile].type = selectedState;
                        pieces[pickedIndex].type = 0;
                        pieces[anchorTile].state = 0;
                        anchorTile = pickedIndex;
                        pickedIndex = -1;
                        pickCount2 = 0;
                    }
                    break;
                }
            }
        }
        // idle and rejected-move animations for every slot
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].state == 0) {
                pieces[slot].sprite.play(0, 1);
                pieces[slot].sprite.setPosition(pieces[slot].posX, pieces[slot].posY);
                pieces[slot].sprite.update(66);
            } else if (pieces[slot].state == 1) {
                pieces[slot].sprite.play(1, 1);
                pieces[slot].sprite.setPosition(pieces[slot].posX, pieces[slot].posY);
                pieces[slot].sprite.update(66);
                // State 1 is a one-shot shake; once it ends the slot falls back to idle.
                if (pieces[slot].sprite.isDone()) {
                    pieces[slot].state = 0;
                }
            }
        }
        // win check: every slot matches the target pattern
        boolean allMatched = true;
        // Stops at the first mismatch; a slot holding 0 matches only a target of 0, so a move
        // still in flight cannot count as solved.
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].type != FrameSink.targetPatterns[levelIndex2][slot]) {
                allMatched = false;
                break;
            }
        }
        if (allMatched) {
            // Win path shared with the stacking puzzle: it sets state 8 and the finished flags,
            // clears the bonus flags and focus, and raises Game.exitRequested.
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Paints the sliding puzzle in layers: the target pattern 6 px below each slot, then the
     * player's pieces with the cursor marker, then the carried piece at its sliding position, and
     * last the move counter. Types 1 to 6 map to frames 0 to 5, and type 0 draws nothing in the
     * player layer.
     */
    private static void drawTiles() {
        for (int slot = 0; slot < cellCount3; slot++) {
            // target diagram
            if (FrameSink.targetPatterns[levelIndex2][slot] == 0) {
                // Empty target slots use draw id 30 with frame 0; filled ones use id 29 with frame
                // type - 1.
                pieces[slot].sprite.frameSet.setStyle(0);
                pieces[slot].sprite.frameSet.drawFrame(Game.graphics, 30,
                        pieces[slot].posX, pieces[slot].posY + 6, 0);
            } else {
                if (FrameSink.targetPatterns[levelIndex2][slot] == 1) {
                    pieces[slot].sprite.frameSet.setStyle(0);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 2) {
                    pieces[slot].sprite.frameSet.setStyle(1);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 3) {
                    pieces[slot].sprite.frameSet.setStyle(2);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 4) {
                    pieces[slot].sprite.frameSet.setStyle(3);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 5) {
                    pieces[slot].sprite.frameSet.setStyle(4);
                } else if (FrameSink.targetPatterns[levelIndex2][slot] == 6) {
                    pieces[slot].sprite.frameSet.setStyle(5);
                }
                pieces[slot].sprite.frameSet.drawFrame(Game.graphics, 29,
                        pieces[slot].posX, pieces[slot].posY + 6, 0);
            }
        }
        // player's slots
        for (int slot = 0; slot < cellCount3; slot++) {
            if (pieces[slot].type == 1) {
                pieces[slot].sprite.frameSet.setStyle(0);
            } else if (pieces[slot].type == 2) {
                pieces[slot].sprite.frameSet.setStyle(1);
            } else if (pieces[slot].type == 3) {
                pieces[slot].sprite.frameSet.setStyle(2);
            } else if (pieces[slot].type == 4) {
                pieces[slot].sprite.frameSet.setStyle(3);
            } else if (pieces[slot].type == 5) {
                pieces[slot].sprite.frameSet.setStyle(4);
            } else if (pieces[slot].type == 6) {
                pieces[slot].sprite.frameSet.setStyle(5);
            }
            if (pieces[slot].type != 0) {
                pieces[slot].sprite.draw();
            }
            // blinking marker under the cursor
            if (slot == cursorTile) {
                // The marker bobs between offsets 25 and 23 as bit 512 of the millisecond clock
                // flips, every 512 ms. It sits 6 px higher while key 11 or 5 is reported.
                if (Game.findReleasedKey() == 11
                        || Game.findReleasedKey() == 5) {
                    Game.sprites[31].drawFrame(Game.graphics, 21,
                            pieces[slot].posX, pieces[slot].posY
                            + ((System.currentTimeMillis() & 512) != 0 ? 25 : 23) - 6, 0);
                } else {
                    Game.sprites[31].drawFrame(Game.graphics, 21,
                            pieces[slot].posX, pieces[slot].posY
                            + ((System.currentTimeMillis() & 512) != 0 ? 25 : 23), 0);
                }
            }
        }
        // the piece being carried
        if (pickedIndex != -1) {
            // The frame comes from selectedState because the slot's own type is 0 during the move;
            // the sprite position was set by updateTilePick.
            if (selectedState == 1) {
                pieces[pickedIndex].sprite.frameSet.setStyle(0);
            } else if (selectedState == 2) {
                pieces[pickedIndex].sprite.frameSet.setStyle(1);
            } else if (selectedState == 3) {
                pieces[pickedIndex].sprite.frameSet.setStyle(2);
            } else if (selectedState == 4) {
                pieces[pickedIndex].sprite.frameSet.setStyle(3);
            } else if (selectedState == 5) {
                pieces[pickedIndex].sprite.frameSet.setStyle(4);
            } else if (selectedState == 6) {
                pieces[pickedIndex].sprite.frameSet.setStyle(5);
            }
            pieces[pickedIndex].sprite.draw();
        }
        // counter
        drawCounter(bannerShown, 140, 106, 36);
    }


    /**
     * Puts every stacking piece in column 0 and links the pieces: nextEntity points to the next
     * piece up (the lower index), and prevEntity points to the one below (the higher index). Slot
     * 0 is the top and slot expectedChainLength - 1 is the bottom. chainLinks therefore starts
     * with top 0 and bottom n - 1 for column 0, and the other columns empty (-1).
     */
    private static void resetTiles() {
        for (int slot = 0; slot < expectedChainLength; slot++) {
            pieces[slot].posX = 40;
            pieces[slot].posY = 148 - slot * 22;
            // type is the height level counted from the bottom: with 4 pieces, slot 0 gets 3 and
            // slot 3 gets 0.
            pieces[slot].type = expectedChainLength - 1 - slot;
        }
        for (int slot = 0; slot < expectedChainLength; slot++) {
            if (slot == 0) {
                pieces[slot].nextEntity = null;
            } else {
                pieces[slot].nextEntity = pieces[slot - 1];
                pieces[slot - 1].prevEntity = pieces[slot];
            }
            if (slot == expectedChainLength - 1) {
                pieces[slot].prevEntity = null;
            } else {
                pieces[slot].prevEntity = pieces[slot + 1];
                pieces[slot + 1].nextEntity = pieces[slot];
            }
        }
        chainLinks = new int[6];
        chainLinks[0] = 0;
        chainLinks[1] = -1;
        chainLinks[2] = -1;
        chainLinks[3] = expectedChainLength - 1;
        chainLinks[4] = -1;
        chainLinks[5] = -1;
        dirty = false;
        activeSlot = -1;
        cursorColumn = 0;
        pickColumn = -1;
        pickActive = false;
        bannerShown = 0;
    }


    /**
     * Handles one frame of the stacking puzzle. The cursor walks the three columns, and a press
     * either lifts the top piece of the column under it or drops the lifted piece. The last column
     * is then checked for a full stack. A lifted piece belongs to no column; activeSlot tracks it
     * and only its position is kept.
     */
    private static void updateStacking() {
        int key = Game.findReleasedKey();
        // cursor wrap
        if (Game.isRightRepeated()) {
            // A right step wraps 2 to 0; the left step below wraps 0 to 2.
            if (++cursorColumn > 2) {
                cursorColumn = 0;
            }
        }
        if (Game.isLeftRepeated()) {
            if (--cursorColumn < 0) {
                cursorColumn = 2;
            }
        }
        // pick up / stack
        if (key == 11 || key == 5) {
            if (pickActive) {
                if (activeSlot != -1) {
                    if (chainLinks[cursorColumn] != -1) {
                        // only on a strictly larger piece
                        if (pieces[chainLinks[cursorColumn]].serial > pieces[activeSlot].serial) {
                            // Linking both ways and moving the top pointer keeps the column
                            // walkable from chainLinks[c + 3] upwards through nextEntity.
                            pieces[chainLinks[cursorColumn]].nextEntity = pieces[activeSlot];
                            pieces[activeSlot].type =
                                    pieces[chainLinks[cursorColumn]].type + 1;   // one level up
                            pieces[activeSlot].prevEntity = pieces[chainLinks[cursorColumn]];
                            pieces[activeSlot].nextEntity = null;
                            chainLinks[cursorColumn] = activeSlot;   // top grows
                            activeSlot = -1;
                            pickActive = false;
                            // Dropping a piece back on the column it came from does not count as a
                            // move.
                            if (cursorColumn != pickColumn) {
                                bannerShown++;
                            }
                        }
                    } else {
                        // An empty column takes the piece as both its top and its bottom, at level
                        // 0.
                        chainLinks[cursorColumn] = activeSlot;
                        chainLinks[cursorColumn + 3] = activeSlot;  // bottom is new too
                        pieces[activeSlot].type = 0;
                        activeSlot = -1;
                        pickActive = false;
                        if (cursorColumn != pickColumn) {
                            bannerShown++;
                        }
                    }
                    // Runs whenever a lifted piece was present, whether or not the drop was
                    // accepted; a rejected drop leaves the piece lifted.
                    Game.startMusic(1, 62, false);
                }
            } else if (chainLinks[cursorColumn] != -1) {  // at least one candidate piece
                // top piece to pick, bottom piece of its column
                activeSlot = chainLinks[cursorColumn];
                int node = chainLinks[3 + cursorColumn];
                // Starts at the baseline 159 and subtracts the slotWidths of every piece from the
                // bottom up, the lifted one included: two pieces of heights a and b end at 159 - a
                // - b.
                int y = 159;
                if (pieces[activeSlot].prevEntity != null) {
                    // measure the column's height from its bottom piece upwards
                    while (node != -1) {
                        y -= FrameSink.slotWidths[pieces[node].serial];
                        if (pieces[node].nextEntity != null) {
                            node = pieces[node].nextEntity.serial;
                        } else {
                            node = -1;
                        }
                    }
                    // The piece below becomes the new top, and its upward link is cut.
                    chainLinks[cursorColumn] = pieces[activeSlot].prevEntity.serial;
                    pieces[chainLinks[cursorColumn]].nextEntity = null;
                } else { // the only piece in the column
                    chainLinks[cursorColumn] = -1;
                    chainLinks[cursorColumn + 3] = -1;
                    // Here node is the lifted piece itself, so y is the baseline minus its own
                    // width.
                    if (node != -1) {
                        y = 159 - FrameSink.slotWidths[pieces[node].serial];
                    }
                }
                pieces[activeSlot].prevEntity = null;
                pieces[activeSlot].nextEntity = null;
                // Column x is 40 + 45 * column, giving 40, 85 or 130; the piece hovers 10 px above
                // the measured top.
                pieces[activeSlot].posX = 40 + 40 * cursorColumn + 5 * cursorColumn;
                pieces[activeSlot].posY = y - 10;
                pickActive = true;
                pickColumn = cursorColumn;
                Game.startMusic(1, 66, false);
            }
        }
        // exit/reset
        if (key == 17 || (Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304)) {
            resetTiles();
            hasEvent = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // count the pieces in the last column and detect the win
        int node = chainLinks[5];
        int nodeCount = 0;
        while (node != -1) {
            nodeCount++;
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
            } else {
                node = -1;
            }
        }
        // Fires once idleCounter passes 15, that is, on the 16th frame counted with the full
        // column.
        if (nodeCount == expectedChainLength) {
            if (++idleCounter > 15) {
                state = 8;
                gameOver2 = true;
                finished = true;
                flagA = false;
                bonusActive2 = false;
                Game.activePopup = null;
                Game.exitRequested = true;
            }
        }
    }

    // Draws one column bottom-up at x, starting from the baseline at y = 159.
    private static void drawStack(int chain, int x, int y) {
        for (int node = chainLinks[chain], curY = 159; node != -1;) {
            pieces[node].sprite.frameSet.drawFrame(Game.graphics, 0 + pieces[node].serial, x, curY, 0);
            // Each piece moves the y up by its frame height minus 1, so neighbouring pieces
            // overlap by one pixel. Starting from a bottom entry (chainLinks[3] to [5]) draws the
            // whole column, because nextEntity leads upwards.
            curY -= pieces[node].sprite.frameSet.frameHeight(0 + pieces[node].serial) - 1;
            if (pieces[node].nextEntity != null) {
                node = pieces[node].nextEntity.serial;
            } else {
                node = -1;
            }
        }
    }

    /**
     * Copies FrameSink.boardTemplates[boardKind] into the top-left boardSize x boardSize cells of
     * boardGrid, then clears the cursor, the move count, the solved flag and the animated line.
     */
    private static void resetGrid() {
        for (int row = 0; row < boardSize; row++) {
            for (int col = 0; col < boardSize; col++) {
                boardGrid[row][col] = FrameSink.gridLayouts[boardKind][row][col];
            }
        }
        dirty = false;
        gridCursor = 0;
        gridMoves = 0;
        gridSolved = false;
        gridRow = -1;
        gridColumn = -1;
    }

    /**
     * Handles one frame of the grid puzzle. A press inverts every cell of the line chosen by
     * gridCursor and replays the flip animation on the first boardSize pieces laid over that line.
     * Four keys move the cursor between the two directions. The animation runs until pieces[0]
     * finishes, which releases the line for normal drawing.
     */
    private static void updateGrid() {
        int key = Game.findReleasedKey();
        // grid toggle
        if (!gridSolved) {
            if (key == 11 || key == 5
                    || (Game.aboutShown && Game.activePopup != null
                    && Game.activePopup.id < 201)) {
                dirty = true;
                // a cursor below the board size picks a line in one direction,
                // otherwise a line in the other direction
                if (gridCursor < boardSize) {
                    gridRow = gridCursor;
                } else {
                    gridColumn = gridCursor - boardSize;
                }
                // invert every cell of the picked line
                if (gridRow != -1) {
                    // gridRow fixes the second index, so with boardGrid read as [x][y] this
                    // inverts one horizontal line. Piece i is placed over cell (i, gridRow):
                    // gridRow 2 puts the pieces at y 134.
                    for (int row = 0; row < boardSize; row++) {
                        if (boardGrid[row][gridRow] == 0) {
                            boardGrid[row][gridRow] = 1;
                        } else {
                            boardGrid[row][gridRow] = 0;
                        }
                        pieces[row].posX = 63 + row * 15;
                        pieces[row].posY = 104 + gridRow * 15;
                        pieces[row].sprite.play(0, 1);
                    }
                }
                // gridColumn fixes the first index and inverts one vertical line. Only the branch
                // just chosen is set this frame; the other index keeps its previous value, which
                // is -1 once the last flip animation has finished.
                if (gridColumn != -1) {
                    for (int row = 0; row < boardSize; row++) {
                        if (boardGrid[gridColumn][row] == 0) {
                            boardGrid[gridColumn][row] = 1;
                        } else {
                            boardGrid[gridColumn][row] = 0;
                        }
                        pieces[row].posX = 63 + gridColumn * 15;
                        pieces[row].posY = 104 + row * 15;
                        pieces[row].sprite.play(0, 1);
                    }
                }
                // The 99th toggle takes gridMoves from 98 to 99 and locks input.
                if (++gridMoves > 98) {
                    gridSolved = true;   // move limit passed
                }
                boardChanged = true;
                Game.activePopup = null;
            }
            // cursor moves
            if (Game.isLeftRepeated()) {
                // Values 4 to 7 select the other direction. Select and confirm jump into that
                // range or step within it with wrap: from 4, select gives 4 + (4 - 1 + 4) % 4 = 7,
                // and from 7, confirm gives 4 + 12 % 4 = 4.
                if (gridCursor < 4) {
                    gridCursor = 4;
                } else {
                    gridCursor = 4 + (gridCursor - 1 + 4) % 4;
                }
            }
            if (Game.isRightRepeated()) {
                if (gridCursor < 4) {
                    gridCursor = 4;
                } else {
                    gridCursor = 4 + (gridCursor + 1 + 4) % 4;
                }
            }
            // Back and cancel do the same for 0 to 3: from 0, back gives (0 - 1 + 4) % 4 = 3, and
            // any value of 4 or more jumps to 0.
            if (Game.isUpRepeated()) {
                if (gridCursor >= 4) {
                    gridCursor = 0;
                } else {
                    gridCursor = (gridCursor - 1 + 4) % 4;
                }
            }
            if (Game.isDownRepeated()) {
                if (gridCursor >= 4) {
                    gridCursor = 0;
                } else {
                    gridCursor = (gridCursor + 1 + 4) % 4;
                }
            }
        }
        // exit/reset
        if (key == 17 || (Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304)) {
            resetGrid();
            hasEvent = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // animate the toggled row/column
        if (gridCursor != -1) {
            for (int row = 0; row < boardSize; row++) {
                pieces[row].sprite.setPosition(pieces[row].posX, pieces[row].posY);
                pieces[row].sprite.update(Game.frameDelta);
            }
            // All the pieces start together, so pieces[0] finishing stands for the whole line;
            // clearing both indices lets drawGrid2 draw those cells again.
            if (pieces[0].sprite.isDone()) {
                gridRow = -1;
                gridColumn = -1;
            }
        }
    }

    /**
     * Paints the grid puzzle into backBuffer over the cached background image. It draws the cells
     * that are not on the animating line, the cursor and pointer highlights, the flip animation,
     * the move counter, and a message once the move limit is hit. Game.graphics is left pointing
     * at backBuffer when it returns.
     */
    private static void drawGrid2() {
        if (firstFrame) {
            firstFrame = false;
            // Runs on the first call only, before Game.graphics is repointed, so this board frame
            // goes to whatever target was current then. boardKind 0 uses frames from 33, other
            // kinds from 42.
            Game.sprites[94].drawFrame(Game.graphics, (boardKind == 0 ? 33 : 42), 48, 90, 0);
        }
        Game.graphics = backBuffer;    // draw the cached image, then the cells, into the back buffer
        Game.graphics.drawImage(background, 0, 0, 0);
        // cells: hidden while their row/column is animating
        for (int slot = 0; slot < boardSize * boardSize; slot++) {
            int col = slot % boardSize;
            int row = slot / boardSize;
            if (row != gridRow && col != gridColumn) {
                // Frame 49 + value gives 49 for a 0 cell and 50 for a 1 cell, with cells 15 px
                // apart starting at 63, 104.
                Game.sprites[94].drawFrame(Game.graphics,
                        49 + boardGrid[col][row],
                        63 + col * 15, 104 + row * 15, 0);
            }
        }
        // cursor highlight
        if (gridCursor != -1) {
            // The highlight frame is one past the board frame plus the cursor: boardKind 0 with
            // cursor 5 draws frame 39.
            Game.sprites[94].drawFrame(Game.graphics,
                    (boardKind == 0 ? 34 : 43) + gridCursor, 48, 90, 0);
        }
        // pointer highlight before the move limit is reached
        if ((Game.backgroundDirty || Game.hasSeenIntro) && Game.activePopup != null
                && Game.activePopup.id < 8 && !gridSolved) {
            // A pointer over an element with event code 0 to 7 shows the same highlight that the
            // matching cursor value would.
            Game.sprites[94].drawFrame(Game.graphics,
                    (boardKind == 0 ? 34 : 43) + Game.activePopup.id, 48, 90, 0);
        }
        // toggle animation on a row or column
        if (gridRow != -1 || gridColumn != -1) {
            for (int slot = 0; slot < boardSize; slot++) {
                pieces[slot].sprite.draw();
            }
        }
        drawCounter(gridMoves, 140, 106, 36);
        if (gridSolved) {
            // Text resource 202 is drawn once the move limit has locked the board.
            Game.sprites[122].drawText(Game.graphics, Game.getSlotString(202),
                    Game.sprites[122].measure(Game.getSlotString(202), 166, 0),
                    88, 130, 0, 1000, 3);
        }
    }


    /**
     * Restores magicGrid from FrameSink.magicTemplates[matchStage] and clears both picks; the
     * cursor position is kept.
     */
    private static void resetMatch2() {
        for (int row = 0; row < gridSize; row++) {
            for (int col = 0; col < gridSize; col++) {
                magicGrid[row][col] = FrameSink.magicSquares[squareIndex][row][col];
            }
        }
        dirty = false;
        matchFirst = -1;
        matchSecond = -1;
    }

    /**
     * Handles one frame of the swap board. The first press records a cell, and the second records
     * its partner and places the two swap sprites over them. The values are exchanged once
     * firstSprite's animation finishes. Presses while a swap is playing change nothing except
     * dirty and focus.
     */
    private static void updateMatch() {
        int key = Game.findReleasedKey();
        if (key == 11 || key == 5) {
            dirty = true;
            if (matchFirst == -1) {
                matchFirst = matchCursor;
            } else if (matchSecond == -1 && matchFirst != -1) {
                matchSecond = matchCursor;
                firstSprite.setPosition(gridX + matchFirst % gridSize * 17,
                        gridY + matchFirst / gridSize * 17);
                secondSprite.setPosition(gridX + matchSecond % gridSize * 17,
                        gridY + matchSecond / gridSize * 17);
            }
            Game.activePopup = null;
        }
        // cursor moves
        if (Game.isLeftRepeated()) {
            // Left and right step through the row-major index without wrapping at row ends: with
            // gridSize 3, left from 3 lands on 2, the last cell of the row above.
            if (matchCursor - 1 >= 0) {  // left
                matchCursor--;
            }
        }
        if (Game.isRightRepeated()) {
            if (matchCursor + 1 < gridSize * gridSize) { // right
                matchCursor++;
            }
        }
        if (Game.isUpRepeated()) {
            if (matchCursor - gridSize >= 0) { // up
                matchCursor -= gridSize;
            }
        }
        if (Game.isDownRepeated()) {
            if (matchCursor + gridSize < gridSize * gridSize) { // down
                matchCursor += gridSize;
            }
        }
        // exit/reset
        if (key == 17 || (Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304)) {
            resetMatch2();
            hasEvent = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // animate the two swapping tiles
        if (matchSecond != -1) {
            firstSprite.update(Game.frameDelta);
            secondSprite.update(Game.frameDelta);
            if (firstSprite.isDone()) {
                // Picking the same cell twice plays the animation without changing the grid.
                if (matchFirst != matchSecond) {
                    // Values are addressed as [c % gridSize][c / gridSize], the same [col][row]
                    // order that drawMatch uses.
                    int swap = magicGrid[matchFirst % gridSize][matchFirst / gridSize];
                    magicGrid[matchFirst % gridSize][matchFirst / gridSize] =
                            magicGrid[matchSecond % gridSize][matchSecond / gridSize];
                    magicGrid[matchSecond % gridSize][matchSecond / gridSize] = swap;
                }
                // Animation 0 is re-armed for the next swap before the picks are cleared.
                firstSprite.play(0, 1);
                secondSprite.play(0, 1);
                matchFirst = -1;
                matchSecond = -1;
            }
        }
    }

    /**
     * Draws the swap board. Every cell except the picked ones uses frame 10 + value. A picked cell
     * still waiting for its partner uses frame 0 + value. During a swap, the two animation sprites
     * are drawn in place of both cells.
     */
    private static void drawMatch() {
        for (int slot = 0; slot < gridSize * gridSize; slot++) {
            int col = slot % gridSize;
            int row = slot / gridSize;
            if (slot != matchFirst && slot != matchSecond) {
                Game.sprites[94].drawFrame(Game.graphics, 10 + magicGrid[col][row],
                        gridX + col * 17, gridY + row * 17, 0);
                // hollow red border around the cursor cell
                if (slot == matchCursor) {
                    // Two nested rectangles, 16 and 14 px, make a 2-px red border inside the 17-px
                    // cell pitch.
                    Game.graphics.setColor(255, 0, 0);
                    Game.graphics.drawRect(gridX + col * 17, gridY + row * 17, 16, 16);
                    Game.graphics.drawRect(gridX + col * 17 + 1, gridY + row * 17 + 1, 14, 14);
                }
            }
        }
        if (matchFirst != -1 && matchSecond == -1) {    // single picked cell, no partner yet
            Game.sprites[94].drawFrame(Game.graphics,
                    0 + magicGrid[matchFirst % gridSize][matchFirst / gridSize],
                    gridX + matchFirst % gridSize * 17, gridY + matchFirst / gridSize * 17, 0);
            // larger border when the cursor is on the picked cell
            if (matchFirst == matchCursor) {
                Game.graphics.setColor(255, 0, 0);
                Game.graphics.drawRect(gridX + matchFirst % gridSize * 17,
                        gridY + matchFirst / gridSize * 17, 26, 26);
                Game.graphics.drawRect(gridX + matchFirst % gridSize * 17 + 1,
                        gridY + matchFirst / gridSize * 17 + 1, 24, 24);
            }
        }
        if (matchSecond != -1) {
            firstSprite.draw();
            secondSprite.draw();
        }
    }

    /**
     * Fills cellOffsets so each entry equals its second index. Read as [c % 5][c / 5], cell 13
     * starts at [3][2] = 2, the row it is on. Both picks are cleared and the cursor stays where it
     * was.
     */
    private static void resetPairs() {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                cellOffsets[row][col] = col;
            }
        }
        dirty = false;
        correctCell = -1;
        pairCol = -1;
    }

    /**
     * Runs the same two-pick swap as updateMatch, on a fixed 5x5 board at x 45 + col * 18, y 70 +
     * row * 17. It calls switchState on each pick and re-arms firstFrame on reset and after each
     * swap.
     */
    private static void updatePairs() {
        int key = Game.findReleasedKey();
        if (key == 11 || key == 5) {
            dirty = true;
            if (correctCell == -1) {
                correctCell = cursorCell2;
                Game.startMusic(1, 66, false);
            } else if (pairCol == -1 && correctCell != -1) {
                pairCol = cursorCell2;
                pairSprite1.setPosition(45 + correctCell % 5 * 18, 70 + correctCell / 5 * 17);
                bottomSprite.setPosition(45 + pairCol % 5 * 18, 70 + pairCol / 5 * 17);
                Game.startMusic(1, 62, false);
            }
            Game.activePopup = null;
        }
        // cursor moves
        if (Game.isLeftRepeated()) {
            if (cursorCell2 - 1 >= 0) { // left
                cursorCell2--;
            }
        }
        if (Game.isRightRepeated()) {
            if (cursorCell2 + 1 < 25) {  // right
                cursorCell2++;
            }
        }
        if (Game.isUpRepeated()) {
            if (cursorCell2 - 5 >= 0) { // up
                cursorCell2 -= 5;
            }
        }
        if (Game.isDownRepeated()) {
            if (cursorCell2 + 5 < 25) { // down
                cursorCell2 += 5;
            }
        }
        // exit/reset
        if (key == 17 || (Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304)) {
            resetPairs();
            hasEvent = false;
            dialog2 = null;
            Game.activePopup = null;
            // Re-arms the flag that drawGrid2 clears after its one-time draw.
            firstFrame = true;
            Game.startMusic(1, 64, false);
        }
        // animate the two swapping tiles
        if (pairCol != -1) {
            pairSprite1.update(Game.frameDelta);
            bottomSprite.update(Game.frameDelta);
            if (pairSprite1.isDone()) {
                // The swap uses the same [c % 5][c / 5] order as resetPairs; picking one cell
                // twice changes nothing.
                if (correctCell != pairCol) {
                    int swap = cellOffsets[correctCell % 5][correctCell / 5];
                    cellOffsets[correctCell % 5][correctCell / 5] =
                            cellOffsets[pairCol % 5][pairCol / 5];
                    cellOffsets[pairCol % 5][pairCol / 5] = swap;
                }
                pairSprite1.play(0, 1);
                bottomSprite.play(0, 1);
                correctCell = -1;
                pairCol = -1;
                firstFrame = true;
            }
        }
    }

    /*
    * Holds the static state, per-frame update logic and drawing for three small board screens, using
    * Game's shared graphics, sprites, focus and key queries. The first is a 5x5 grid board drawn from
    * sprite 94. The second is a two-sided slot puzzle: six-entry arrays leftSlots and colSet, and a
    * bar that carries up to two picked slots between x 51 and 91. The third is a three-row
    * take-the-cells game: the player marks cells in one row and confirms, then the computer answers
    * over a timed sequence of frames. Each draw method paints a one-time frame while firstFrame is
    * set, then redirects Game.graphics to backBuffer and repaints the background. Each update method
    * reads one pressed key per call and ends the screen by setting state 8 and Game.exitRequested.
    * The matching reset method must run before its update, because the arrays keep their values
    * between calls.
    */
    /*
    * Every member is static, so all instances share one copy of each screen's state, and only one
    * screen's fields are meaningful at a time.
    */

    /**
     * Cell n sits at column n % 5 and row n / 5, at pixel (45 + col * 18, 70 + row * 17); cell 12,
     * for example, is at (81, 104).
     */
    private static void drawGridBoard() {
        // The static board is painted only on the first call; correctCell and pairCol are left out
        // because they are redrawn every frame.
        if (firstFrame) {
            firstFrame = false;
            for (int cell = 0; cell < 25; cell++) {
                int col = cell % 5;
                int row = cell / 5;
                if (cell != correctCell && cell != pairCol) {
                    Game.sprites[94].drawFrame(Game.graphics,
                            21 + cellOffsets[col][row],
                            45 + col * 18, 70 + row * 17, 0);
                }
            }
        }

        // Every later draw goes to backBuffer, starting from a full repaint of the background
        // image.
        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);
        int col2e = cursorCell2 % 5;
        int rowe = cursorCell2 / 5;
        // The cursor is a double red rectangle, 17x16 plus a 15x14 one inset by one pixel, so it
        // is two pixels thick.
        if (pairCol == -1) {
            Game.graphics.setColor(255, 0, 0);
            Game.graphics.drawRect(45 + col2e * 18, 70 + rowe * 17, 17, 16);
            Game.graphics.drawRect(45 + col2e * 18 + 1, 70 + rowe * 17 + 1, 15,
                    14);
        }
        // Draws the highlighted cell with the raised frame (base 26), and outlines it again when
        // the cursor is on it so the outline sits on top of the sprite.
        if (correctCell != -1 && pairCol == -1) {
            Game.sprites[94].drawFrame(Game.graphics,
                    26 + cellOffsets[correctCell % 5][correctCell / 5],
                    45 + correctCell % 5 * 18,
                    70 + correctCell / 5 * 17, 0);
            if (correctCell == cursorCell2) {
                Game.graphics.setColor(255, 0, 0);
                Game.graphics.drawRect(45 + correctCell % 5 * 18,
                        70 + correctCell / 5 * 17, 17, 16);
                Game.graphics.drawRect(45 + correctCell % 5 * 18 + 1,
                        70 + correctCell / 5 * 17 + 1, 15, 14);
            }
        }
        // While touching or dragging, a focused element with id below 25 is a board cell, and it
        // is redrawn raised at its own grid position.
        if ((Game.backgroundDirty || Game.hasSeenIntro) && Game.activePopup != null && Game.activePopup.id < 25) {
            Game.sprites[94]
                    .drawFrame(
                            Game.graphics,
                            26 + cellOffsets[Game.activePopup.id % 5][Game.activePopup.id / 5],
                            45 + Game.activePopup.id % 5 * 18,
                            70 + Game.activePopup.id / 5 * 17, 0);
        }
        // Once pairCol is set, the two animations replace the cursor and highlight drawing.
        if (pairCol != -1) {
            bottomSprite.draw();
            pairSprite1.draw();
        }
    }

    /**
     * Returns the slot puzzle to its start: bar at the left end, both picks empty, every leftSlots
     * entry available and nothing on the right.
     */
    private static void resetMatchState() {
        cursorIndex = 0;
        dirty = false;
        pickedA = -1;
        pickedB = -1;
        barX = 51;
        moveCount2 = 0;
        animating = false;
        autoFill = true;
        failed = false;
        crossed = false;
        int k;
        for (k = 0; k < leftSlots.length; k++) {
            leftSlots[k] = 0;
        }
        for (k = 0; k < colSet.length; k++) {
            colSet[k] = 0;
        }

        for (k = 0; k < 3; k++) {
            hintMarks[k] = 0;
        }

    }

    private static void updateMatchInput() {
        int sx = 0;
        int key;
        // Select keys (11 or 5) act only while the bar is still and the puzzle is neither lost nor
        // won.
        if (((key = Game.findReleasedKey()) == 11 || key == 5)
                && !animating && !failed && !crossed) {
            // A cursor on a slot means a pick. pickedB is tested first, so the first pick fills
            // only pickedA and the second fills pickedB.
            if (cursorIndex != -1) {
                if (pickedA != -1 && pickedB == -1) {
                    pickedB = cursorIndex;
                }

                if (pickedA == -1) {
                    pickedA = cursorIndex;
                }

                // The picked slot stops being available on the bar's current side, so the cursor
                // scans below skip it.
                if (autoFill) {
                    leftSlots[cursorIndex] = 1;
                } else {
                    colSet[cursorIndex] = 0;
                }

                // After the first pick, the cursor jumps to the lowest still-available slot, or to
                // -1 if none is left on this side.
                if (pickedA != -1 && pickedB == -1) {
                    if (autoFill) {
                        for (sx = 0; sx < leftSlots.length
                                && leftSlots[sx] == 1; sx++) {
                        }

                        if (sx == leftSlots.length) {
                            sx = -1;
                        }

                        cursorIndex = sx;
                    } else {
                        for (sx = 0; sx < colSet.length && colSet[sx] == 0; sx++) {
                        }

                        if (sx == colSet.length) {
                            sx = -1;
                        }

                        cursorIndex = sx;
                    }
                }

                // With both picks made the bar is full, and cursorIndex -1 hides the cursor.
                if (pickedA != -1 && pickedB != -1) {
                    cursorIndex = -1;
                }
                Game.startMusic(1, 66, false);
            } else {
                if (pickedB != -1) {
                    cursorIndex = pickedB;
                } else {
                    cursorIndex = pickedA;
                }

                if (autoFill) {
                    if (pickedA != -1) {
                        leftSlots[pickedA] = 0;
                    }

                    if (pickedB != -1) {
                        leftSlots[pickedB] = 0;
                    }
                } else {
                    if (pickedA != -1) {
                        colSet[pickedA] = 1;
                    }

                    if (pickedB != -1) {
                        colSet[pickedB] = 1;
                    }
                }

                pickedB = -1;
                pickedA = -1;
                Game.startMusic(1, 62, false);
            }
        }

        // Left/right movement applies only while the bar still has a free place and a slot is
        // left on this side.
        if ((Game.isKeyDown(8) || Game.isKeyDown(1) || Game.isKeyDown(14) || Game
                .isKeyDown(2)) && (pickedB == -1 || pickedA == -1) && cursorIndex != -1) {
            if (Game.isUpRepeated()) {
                sx = -1;
            }

            if (Game.isDownRepeated()) {
                sx = 1;
            }

            // The step grows past unavailable slots, and the +6 and % 6 wrap it around the six
            // slots. Example: cursor 5, step +1, slot 0 taken: step becomes 2 and the cursor lands
            // on 1.
            if (autoFill) {
                while (leftSlots[(cursorIndex + sx + 6) % 6] == 1) {
                    if (sx < 0) {
                        sx--;
                    } else {
                        sx++;
                    }
                }
            } else {
                while (colSet[(cursorIndex + sx + 6) % 6] == 0) {
                    if (sx < 0) {
                        sx--;
                    } else {
                        sx++;
                    }
                }
            }

            cursorIndex = (cursorIndex + sx + 6) % 6;
        }

        // A directional key during a move adds 10 pixels to each following step.
        if ((key == 10 || key == 3 || key == 12 || key == 4)
                && animating) {
            holdTimer += 10;
        }

        // Starts the bar when a directional key is pressed, the bar is still and pickedA is set,
        // and the direction points across: keys 12 or 4 from the left side, keys 10 or 3 from the
        // right side.
        if (!((key != 10 && key != 3 && key != 12 && key != 4)
                || animating
                || (autoFill || key != 10 && key != 3 || pickedA == -1)
                && (!autoFill || key != 12 && key != 4
                        || pickedA == -1))) {
            animating = true;
            ++moveCount2;
            holdTimer = 0;
        }

        // Touch form of the same start: with the bar full (or no slot left) and at least one pick,
        // tapping element 359 sends the bar across.
        if (cursorIndex == -1
                && (pickedA != -1 || pickedB != -1)
                && !animating
                && (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 359)) {
            animating = true;
            ++moveCount2;
            boardChanged = true;
        }

        // Key 17 or tapping element 304 abandons the puzzle: it resets the state, drops the dialog
        // and focus, and switches state with code 64.
        if (key == 17
                || Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304) {
            resetMatchState();

            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }

        // With holdTimer 0 the bar moves 4 pixels per frame, so going from 51 it passes 91 on the
        // 11th frame and is clamped there.
        if (animating) {
            if (autoFill) {
                barX += 4 + holdTimer;
                if (barX > 91) {
                    barX = 91;
                    animating = false;
                    autoFill = false;
                    // On arrival at the right, the carried slots become available on the right
                    // side and the picks are cleared.
                    if (pickedA != -1) {
                        colSet[pickedA] = 1;
                        pickedA = -1;
                    }

                    if (pickedB != -1) {
                        colSet[pickedB] = 1;
                        pickedB = -1;
                    }

                    holdTimer = 0;

                    // This scan always stops, because pickedA was set before the move began and
                    // has just been set to 1.
                    for (sx = 0; colSet[sx] == 0; sx++) {
                    }

                    cursorIndex = sx;
                }
            } else {
                barX -= 4 + holdTimer;
                if (barX < 51) {
                    barX = 51;
                    animating = false;
                    autoFill = true;
                    if (pickedA != -1) {
                        leftSlots[pickedA] = 0;
                        pickedA = -1;
                    }

                    if (pickedB != -1) {
                        leftSlots[pickedB] = 0;
                        pickedB = -1;
                    }

                    holdTimer = 0;

                    // This scan always stops, because the just-unloaded pickedA entry is now 0.
                    for (sx = 0; leftSlots[sx] == 1; sx++) {
                    }

                    cursorIndex = sx;
                }
            }
        }

        // A side counts as unbalanced when its column-0 count and column-1 count meet the tested
        // inequalities. Example: leftSlots {1,0,0,1,1,0} gives 1 < 2 with 2 < 3, so leftUnlocked
        // is set. Touching or dragging suspends the check.
        if (!failed) {
            if ((leftSlots[0] + leftSlots[1] + leftSlots[2] >= leftSlots[3]
                    + leftSlots[4] + leftSlots[5]
                    || leftSlots[3] + leftSlots[4] + leftSlots[5] >= 3
                    || Game.backgroundDirty || Game.hasSeenIntro)
                    && (colSet[0] + colSet[1] + colSet[2] <= colSet[3]
                            + colSet[4]
                            + colSet[5]
                            || colSet[3] + colSet[4] + colSet[5] <= 0
                            || Game.backgroundDirty || Game.hasSeenIntro)) {
                for (int k = 0; k < 3; k++) {
                    hintMarks[k] = 0;
                }

                leftUnlocked = false;
                rightUnlocked = false;
                scanIndex = 0;
            } else {
                if (leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3]
                        + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3) {
                    leftUnlocked = true;
                }

                if (colSet[0] + colSet[1] + colSet[2] > colSet[3]
                        + colSet[4] + colSet[5]
                        && colSet[3] + colSet[4] + colSet[5] > 0) {
                    rightUnlocked = true;
                }

                // These values make drawMatchSlots show the warning animations for column 0 (value
                // 8) and column 1 (value 3).
                hintMarks[1] = 3;
                hintMarks[0] = 8;
                // A left-side imbalance fails only after more than three consecutive frames with
                // the bar on the right. A right-side imbalance with the bar on the left fails at
                // once, because scanIndex is not part of that alternative.
                if (++scanIndex > 3
                        && leftSlots[0] + leftSlots[1] + leftSlots[2] < leftSlots[3]
                                + leftSlots[4] + leftSlots[5]
                        && leftSlots[3] + leftSlots[4] + leftSlots[5] < 3
                        && !Game.backgroundDirty && !autoFill
                        || colSet[0] + colSet[1] + colSet[2] > colSet[3]
                                + colSet[4]
                                + colSet[5]
                        && colSet[3] + colSet[4] + colSet[5] > 0
                        && !Game.backgroundDirty && autoFill) {
                    hintMarks[1] = 5;
                    failed = true;
                    Game.startMusic(1, 63, false);
                }
            }
        }

        // Advances the five warning animations every frame, whether or not they are drawn.
        for (int k = 0; k < 5; k++) {
            bonusSprites[k].sprite.update(Game.frameDelta);
        }

        // Won when all twelve entries are 1, that is, every slot has been taken from the left and
        // made available on the right, with the bar at the right end.
        if (leftSlots[0] == 1 && leftSlots[1] == 1 && leftSlots[2] == 1
                && leftSlots[3] == 1 && leftSlots[4] == 1
                && leftSlots[5] == 1 && colSet[0] == 1
                && colSet[1] == 1 && colSet[2] == 1
                && colSet[3] == 1 && colSet[4] == 1
                && colSet[5] == 1 && !autoFill) {
            crossed = true;
        }

        // Lets the finished board stay on screen for 16 more frames before flagging the exit.
        if (crossed && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    private static void drawMatchSlots() {
        // The title frame (sprite 90, frame 14) is painted once, before drawing switches to
        // backBuffer.
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        }

        Game.graphics = backBuffer;
        Game.graphics.drawImage(background, 0, 0, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, barX, barY, 0);
        // The button frame is 83 while the bar is on the left and 85 while it is on the right; one
        // is added for the pressed look.
        int idx = 83;
        if (!failed) {
            if (!(pickedA != -1 || pickedB != -1) || !autoFill) {
                if (!autoFill) {
                    idx = 85;
                }
            } else {
                idx = 83;
            }

            // The pressed frame is shown under exactly the conditions that let a tap on element
            // 359 start the bar.
            if ((Game.backgroundDirty || Game.hasSeenIntro) && Game.activePopup != null
                    && Game.activePopup.id == 359 && cursorIndex == -1
                    && (pickedA != -1 || pickedB != -1) && !animating) {
                Game.sprites[75].drawFrame(Game.graphics, idx + 1, btnX, btnY, 0);
            } else {
                Game.sprites[75].drawFrame(Game.graphics, idx, btnX, btnY, 0);
            }
        }

        // Slot (col, row) is drawn at x = base + col * slotSpacing and y = slotY + row *
        // (slotSpacing + 8). Left slots appear while leftSlots is 0, right slots while colSet is
        // non-zero.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                Game.setColor(0);
                if (leftSlots[col * 3 + row] == 0) {
                    // During an imbalance on this side, column 0 (hint 8) uses bonusSprites[3].
                    // Column 1 uses bonusSprites[0] (hint 3), or frame 6 drawn 20 pixels lower
                    // (hint 5) once the puzzle has failed.
                    if (hintMarks[col] != 0 && leftUnlocked) {
                        if (hintMarks[col] == 3 && leftUnlocked) {
                            bonusSprites[col - 1].sprite.setPosition(leftSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5) {
                            Game.sprites[90].drawFrame(
                                    Game.graphics, col + hintMarks[col],
                                    leftSlotX + col * slotSpacing, slotY
                                            + row
                                            * (slotSpacing + 8)
                                            + (hintMarks[col] == 5 ? 20
                                                    : 0), 0);
                        } else if (hintMarks[col] == 8 && leftUnlocked) {
                            bonusSprites[col + 3].sprite.setPosition(leftSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[90].drawFrame(Game.graphics, col, leftSlotX + col
                                * slotSpacing, slotY + row
                                * (slotSpacing + 8), 0);
                    }
                    // The cursor arrow bobs by 2 pixels, toggling whenever bit 512 of the
                    // millisecond clock flips, about every half second.
                    if (col * 3 + row == cursorIndex && !failed) {
                        Game.sprites[31]
                                .drawFrame(
                                        Game.graphics,
                                        20,
                                        leftSlotX + col * slotSpacing + 8,
                                        slotY + row * rowHeight
                                                + ((System.currentTimeMillis() & 512L) != 0L ? 2
                                                        : 0), 0);
                    }
                }

                if (colSet[col * 3 + row] != 0) {
                    if (hintMarks[col] != 0 && rightUnlocked) {
                        if (hintMarks[col] == 3 && rightUnlocked) {
                            bonusSprites[col - 1].sprite.setPosition(rightSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col - 1].sprite.draw();
                        } else if (hintMarks[col] == 5 && rightUnlocked) {
                            Game.sprites[90].drawFrame(
                                    Game.graphics, col + hintMarks[col],
                                    rightSlotX + col * slotSpacing, slotY
                                            + row
                                            * (slotSpacing + 8)
                                            + (hintMarks[col] == 5 ? 20
                                                    : 0), 0);
                        } else if (hintMarks[col] == 8 && rightUnlocked) {
                            bonusSprites[col + 3].sprite.setPosition(rightSlotX
                                    + col * slotSpacing, slotY + row
                                    * (slotSpacing + 8));
                            bonusSprites[col + 3].sprite.draw();
                        }
                    } else {
                        Game.sprites[90].drawFrame(Game.graphics, col, rightSlotX + col
                                * slotSpacing, slotY + row
                                * (slotSpacing + 8), 0);
                    }

                    if (col * 3 + row == cursorIndex && !failed) {
                        Game.sprites[31]
                                .drawFrame(
                                        Game.graphics,
                                        20,
                                        rightSlotX + col * slotSpacing + 8,
                                        slotY + row * rowHeight
                                                + ((System.currentTimeMillis() & 512L) != 0L ? 2
                                                        : 0), 0);
                    }
                }
            }
        }

        drawCounter(moveCount2, 140, 106, 36);
        // While dragging, a copy of the cursor's slot follows the finger 45 pixels above it. It is
        // clamped to the board: for example, offsetY 50 gives y 5, which is raised to boardMinY.
        if ((Game.hasSeenIntro || Game.backgroundDirty) && cursorIndex != -1
                && (pickedA == -1 || pickedB == -1)) {
            int x = Game.pointerX;
            int y;
            y = Game.pointerY - 45;
            if (y < boardMinY) {
                y = boardMinY;
            }

            if (y > boardMaxY + 10) {
                y = boardMaxY + 10;
            }

            if (x < boardLeft) {
                x = boardLeft;
            }

            if (x > boardLeft + boardWidth - 20) {
                x = boardLeft + boardWidth - 20;
            }

            Game.sprites[90].drawFrame(Game.graphics, cursorIndex / 3, x - 15, y - 15,
                    0);
        }

        // The carried slots ride on the bar, offset so that two can be seen at once.
        if (pickedA != -1) {
            Game.sprites[90].drawFrame(Game.graphics, pickedA / 3, barX - 1, barY - 10,
                    0);
        }

        if (pickedB != -1) {
            Game.sprites[90].drawFrame(Game.graphics, pickedB / 3, barX + 13, barY + 5,
                    0);
        }

        if (failed) {
            Game.sprites[122].setStyle(5);
            Game.sprites[122].drawString(Game.graphics, Game.getSlotString(201), 68, 68, 20);
        }
    }

    /**
     * Clears every row and counter; pathPhase -1 is the value before any commit has been made.
     */
    private static void resetPathState() {
        int y;
        for (y = 0; y < 3; y++) {
            pathFilled[y] = 0;
            for (int x = 0; x < cells[y].length; x++) {
                cells[y][x] = 0;
            }
        }

        cursorRow = 0;
        cursorCol = 0;
        pathPhase = -1;
        pathPicked = 0;
        hasBonus = false;
        hideCursor = false;
        dirty = false;
        pairCount = 0;
        moveCount = 0;
        dragging = false;
    }

    private static void updatePathInput() {
        int key;
        // Select toggles the cell under the cursor between empty and marked; taken cells ignore
        // it. Returning early skips the rest of the frame, including the end check.
        if (((key = Game.findReleasedKey()) == 11 || key == 5)
                && !hideCursor) {
            if (cells[cursorRow][cursorCol] == 1) {
                cells[cursorRow][cursorCol] = 0;
                --pathPicked;
                return;
            } else if (cells[cursorRow][cursorCol] == 2) {
                return;
            }

            cells[cursorRow][cursorCol] = 1;
            ++pathPicked;
            dirty = true;
        }

        if (key == 17
                || Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304) {
            resetPathState();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }

        // Commit: marks in cursorRow become taken. Scanning only that row is enough, because row
        // changes are refused while marks are pending.
        if (key == 7 && pathPicked != 0
                || Game.aboutShown && Game.activePopup != null
                && Game.activePopup.id == 304) {
            hasBonus = true;

            for (int x = 0; x < cells[cursorRow].length; x++) {
                if (cells[cursorRow][x] == 1) {
                    cells[cursorRow][x] = 2;
                    ++pathFilled[cursorRow];
                }
            }

            findEmptyCell();
            pathPicked = 0;
            pathPhase = 0;
            pairCount = 0;
            // The computer moves only if something is left; pairCount starts from 0 so its timed
            // steps run in order.
            if (!isBoardFull()) {
                hideCursor = true;
            }
        }

        if (!hideCursor) {
            // Columns wrap per row: row 0 uses 0..3, row 1 uses 0..4 and row 2 uses 0..6, in both
            // the left and right direction.
            if (Game.isLeftRepeated()) {
                if (cursorCol > 0) {
                    --cursorCol;
                } else if (cursorRow == 0) {
                    cursorCol = 3;
                } else if (cursorRow == 1) {
                    cursorCol = 4;
                } else if (cursorRow == 2) {
                    cursorCol = 6;
                }
            }

            if (Game.isRightRepeated()) {
                if (cursorRow == 0) {
                    if (cursorCol > 2) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }

                if (cursorRow == 1) {
                    if (cursorCol > 3) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }

                if (cursorRow == 2) {
                    if (cursorCol > 5) {
                        cursorCol = 0;
                    } else {
                        ++cursorCol;
                    }
                }
            }

            // Rows wrap 0→2 going back and 2→0 going forward, and the column restarts at 0.
            if (Game.isUpRepeated() && pathPicked == 0) {
                if (cursorRow > 0) {
                    --cursorRow;
                } else {
                    cursorRow = 2;
                }

                cursorCol = 0;
            }

            if (Game.isDownRepeated() && pathPicked == 0) {
                if (cursorRow > 1) {
                    cursorRow = 0;
                } else {
                    ++cursorRow;
                }

                cursorCol = 0;
            }
        }

        if (hideCursor) {
            ++pairCount;
            // computer's turn: choose a row and how many cells to take
            if (!dragging) {
                rowFree0 = cells[0].length - pathFilled[0];
                rowFree1 = cells[1].length - pathFilled[1];
                rowFree2 = cells[2].length - pathFilled[2];
                // With one row empty, the computer takes the difference from the larger row so the
                // other two end up equal. Example: free 0, 4, 2 takes 2 from row 1, leaving 2 and
                // 2.
                if (rowFree0 == 0 || rowFree1 == 0 || rowFree2 == 0) {
                    if (rowFree0 == 0 && rowFree1 != 0 && rowFree2 != 0) {
                        if (rowFree1 != rowFree2) {
                            moveCount = Math.abs(rowFree1 - rowFree2);
                            cursorRow = rowFree1 > rowFree2 ? 1 : 2;
                        } else {
                            // When the two remaining rows are equal, it takes 2 from the first of
                            // them if it has more than 2 free cells, otherwise 1 from the second.
                            moveCount = rowFree1 > 2 ? 2 : 1;
                            cursorRow = rowFree1 > 2 ? 1 : 2;
                        }
                    } else if (rowFree1 == 0 && rowFree0 != 0 && rowFree2 != 0) {
                        if (rowFree0 != rowFree2) {
                            moveCount = Math.abs(rowFree0 - rowFree2);
                            cursorRow = rowFree0 > rowFree2 ? 0 : 2;
                        } else {
                            moveCount = rowFree0 > 2 ? 2 : 1;
                            cursorRow = rowFree0 > 2 ? 0 : 2;
                        }
                    } else if (rowFree2 == 0 && rowFree0 != 0 && rowFree1 != 0) {
                        if (rowFree0 != rowFree1) {
                            moveCount = Math.abs(rowFree0 - rowFree1);
                            cursorRow = rowFree0 > rowFree1 ? 0 : 1;
                        } else {
                            moveCount = rowFree0 > 2 ? 2 : 1;
                            cursorRow = rowFree0 > 2 ? 0 : 1;
                        }
                    } else if ((rowFree0 == 0 && rowFree1 == 0 && rowFree2 != 0)
                            || (rowFree0 == 0 && rowFree1 != 0 && rowFree2 == 0)
                            || (rowFree0 != 0 && rowFree1 == 0 && rowFree2 == 0)) {
                        if (rowFree0 != 0) {
                            moveCount = rowFree0;
                            cursorRow = 0;
                        } else if (rowFree1 != 0) {
                            moveCount = rowFree1;
                            cursorRow = 1;
                        } else if (rowFree2 != 0) {
                            moveCount = rowFree2;
                            cursorRow = 2;
                        }
                    }
                } else if (rowFree0 == rowFree1 && rowFree1 != rowFree2
                        || (rowFree1 == rowFree2 && rowFree0 != rowFree2)
                        || (rowFree0 == rowFree2 && rowFree1 != rowFree2)) {
                    if (rowFree0 == rowFree1 && rowFree1 != rowFree2) {
                        cursorRow = 2;
                    } else if (rowFree1 == rowFree2 && rowFree0 != rowFree2) {
                        cursorRow = 0;
                    } else if (rowFree0 == rowFree2 && rowFree1 != rowFree2) {
                        cursorRow = 1;
                    }

                    moveCount = cells[cursorRow].length
                            - pathFilled[cursorRow];
                } else if (rowFree0 == rowFree1 && rowFree1 == rowFree2) {
                    moveCount = rowFree1;
                    cursorRow = 1;
                } else {
                    // pairCount is 1 here, so this picks row 1 when every row has more than one
                    // free cell, else row 2 if it has more than one, else row 0; it takes 2 cells
                    // if more than 2 are free, else 1.
                    cursorRow = rowFree0 > 1 && rowFree1 > 1 && rowFree2 > 1 ? pairCount % 3
                            : (rowFree2 > 1 ? pairCount % 3 + 1 : 0);
                    moveCount = cells[cursorRow].length
                            - pathFilled[cursorRow] > 2 ? 2 : 1;
                }

                dragging = true;
            }

            int x2;
            // At frame 10 the chosen count of empty cells is marked, leftmost first; x2 shifts the
            // window past non-empty cells.
            if (pairCount == 10) {
                x2 = 0;

                for (int x = 0; x < moveCount; x++) {
                    if (cells[cursorRow][x2 + x] != 0) {
                        ++x2;
                        --x;
                    } else if (cells[cursorRow][x2 + x] == 0) {
                        cells[cursorRow][x2 + x] = 1;
                    }
                }
            }

            // At frame 20 those marks become taken and the row's taken count grows by the same
            // amount.
            if (pairCount == 20) {
                x2 = 0;

                for (int x = 0; x < moveCount; x++) {
                    if (cells[cursorRow][x2 + x] != 1) {
                        ++x2;
                        --x;
                    } else if (cells[cursorRow][x2 + x] == 1) {
                        cells[cursorRow][x2 + x] = 2;
                    }
                }

                hasBonus = true;
                pathFilled[cursorRow] += moveCount;
            } else if (pairCount == 22) {
                pathPhase = 1;
                hideCursor = false;
                dragging = false;
                moveCount = 0;
                hasBonus = false;
                findEmptyCell();
            }
        }

        // The end needs a full board outside the computer's turn, then 21 further frames before
        // the exit is flagged.
        if (isBoardFull() && !hideCursor) {
            if (++idleCounter > 20) {
                idleCounter = 0;
                state = 8;
                gameOver2 = true;
                finished = true;
                flagA = false;
                bonusActive2 = false;
                Game.activePopup = null;
                Game.exitRequested = true;
            }
        }
    }

    /*
    * Runs two small crossing puzzles and a three-row cell board, all through static state shared with
    * the Game class. In the four-item puzzle, updateSelection turns keys and touches into picks of up
    * to two items onto a carrier, slides the carrier between a left and a right column, and adds each
    * trip's cost to a total; the puzzle fails above 15 and is solved when all four items are on the
    * right. updateDrag runs a six-slot variant moved only by dragging, where the second seat accepts
    * a slot only when both slot indices are above 3. Each update changes state that its draw method
    * then reads. Both updates set state 8 and Game.exitRequested once solved has held for more than
    * 15 frames. resetSelection puts the four-item puzzle into its starting state.
    */

    // True once every cell of the first three rows has reached state 2.
    private static boolean isBoardFull() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cells[row][col] != 2) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Draws rows 0 to 2 on a grid 25 pixels wide and 60 high, so column 3 of row 1 lands at x =
     * 73, y = 105. A cell value other than 0, 1 or 2 keeps the frame used for the previous cell.
     */
    private static void drawBoard2() {
        int frame = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                // columns 10 and 11 are hidden while no cursor column is set
                if (cursorCol != -1 || col != 10 && col != 11) {
                    if (cells[row][col] == 2) {
                        frame = 2;
                    }
                    if (cells[row][col] == 0) {
                        frame = 0;
                    }
                    if (cells[row][col] == 1) {
                        frame = 1;
                    }
                    Game.sprites[97].drawFrame(Game.graphics, frame, -2 + col * 25, 45 + row * 60, 0);
                }
            }
        }
        Game.drawRect(-14, 15, 204, 180);
        // Frame 7 is drawn over frame 6 at the same spot, so the bonus mark adds to the base
        // image.
        Game.sprites[75].drawFrame(Game.graphics, 6, 138, 50, 0);
        if (hasBonus) {
            Game.sprites[75].drawFrame(Game.graphics, 7, 138, 50, 0);
        }
        // The cursor uses the same cell-to-pixel formula as the cells, so a cursorCol of -1 places
        // it at x = -27.
        if (!hideCursor) {
            Game.sprites[31].drawFrame(Game.graphics, 21, -2 + 25 * cursorCol, 45 + 60 * cursorRow, 0);
        }
    }

    /**
     * Scans row by row and stops at the first cell in state 0; if no cell is 0, the cursor keeps
     * its previous position.
     */
    private static void findEmptyCell() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < cells[row].length; col++) {
                if (cells[row][col] == 0) {
                    cursorCol = col;
                    cursorRow = row;
                    return;
                }
            }
        }
    }

    /**
     * Puts all four items in the left column (leftTaken all 0) and none on the right, empties both
     * seats, and places the carrier at sortMax on the left side. It also clears the total and the
     * failure and solve flags; idleCounter and speedBoost are not touched.
     */
    private static void resetDial() {
        selection = 0;
        selA = -1;
        selB = -1;
        slideX2 = sortMax;
        animating = false;
        autoFill = true;
        failed = false;
        crossed = false;
        moveTotal = 0;
        dirty = false;
        for (int index = 0; index < FrameSink.leftTaken.length; index++) {
            FrameSink.leftTaken[index] = 0;
        }
        for (int index = 0; index < FrameSink.rightPresent.length; index++) {
            FrameSink.rightPresent[index] = 0;
        }
    }

    /**
     * Handles one frame of the four-item puzzle in this order: confirm picks or undoes, direction
     * keys move the cursor, travel keys or button 359 start a trip, then the slide advances and
     * the failure and solve checks run. Because the solve test comes after the slide step, the
     * frame on which the carrier reaches the right can already count as solved.
     */
    private static void updateSelection2() {
        int index = 0;
        int action;
        // Confirm (action 11 or 5) is ignored during a slide and after the puzzle has failed or
        // been solved.
        if (((action = Game.findReleasedKey()) == 11 || action == 5) && !animating && !failed && !crossed) {
            if (selection != -1) {
                // selB is tested before selA is filled, so the first confirm fills only selA and
                // the second fills selB.
                if (selA != -1 && selB == -1) {
                    selB = selection;
                }
                if (selA == -1) {
                    selA = selection;
                }
                // The picked item leaves its current side: on the left it is marked taken, on the
                // right it is marked absent.
                if (autoFill) {
                    FrameSink.leftTaken[selection] = 1;
                } else {
                    FrameSink.rightPresent[selection] = 0;
                }
                // After a first pick, the cursor jumps to the lowest-index slot still available on
                // this side, or to -1 if there is none, so a second pick needs no cursor move.
                if (selA != -1 && selB == -1) {
                    // move the cursor to the next item still available
                    if (autoFill) {
                        for (index = 0; index < FrameSink.rightPresent.length && FrameSink.leftTaken[index] == 1; index++) {}
                        if (index == FrameSink.leftTaken.length) {
                            index = -1;
                        }
                        selection = index;
                    } else {
                        for (index = 0; index < FrameSink.rightPresent.length && FrameSink.rightPresent[index] == 0; index++) {}
                        if (index == FrameSink.rightPresent.length) {
                            index = -1;
                        }
                        selection = index;
                    }
                }
                // With both seats taken the cursor is hidden, which also routes the next confirm
                // into the undo branch.
                if (selA != -1 && selB != -1) {
                    selection = -1;
                }
                Game.startMusic(1, 66, false);
            } else {
                // undo the picked items and put them back
                if (selB != -1) {
                    // The cursor returns to the last item picked; selB is -1 when only selA was
                    // set, so in that case selA is used.
                    selection = selB;
                } else {
                    selection = selA;
                }
                if (autoFill) {
                    if (selA != -1) {
                        FrameSink.leftTaken[selA] = 0;
                    }
                    if (selB != -1) {
                        FrameSink.leftTaken[selB] = 0;
                    }
                } else {
                    if (selA != -1) {
                        FrameSink.rightPresent[selA] = 1;
                    }
                    if (selB != -1) {
                        FrameSink.rightPresent[selB] = 1;
                    }
                }
                selB = -1;
                selA = -1;
                Game.startMusic(1, 62, false);
            }
        }
        // Moves are allowed only while a seat is free and an item is left on this side; index
        // becomes -1 for an up key and +1 for a down key.
        if ((Game.isKeyDown(8) || Game.isKeyDown(1) || Game.isKeyDown(14) || Game.isKeyDown(2)) && (selB == -1 || selA == -1) && selection != -1) {
            if (Game.isUpRepeated()) {
                index = -1;
            }
            if (Game.isDownRepeated()) {
                index = 1;
            }
            // skip over slots that are not selectable in the current direction
            if (autoFill) {
                // Each unavailable slot pushes index one more step in the same direction, and the
                // +4 before % 4 wraps past either end. For example, selection 3 moving right with
                // slot 0 taken tests slot 0, then slot 1.
                while (FrameSink.leftTaken[(selection + index + 4) % 4] == 1) {
                    if (index < 0) {
                        index--;
                        continue;
                    }
                    index++;
                }
            } else {
                while (FrameSink.rightPresent[(selection + index + 4) % 4] == 0) {
                    if (index < 0) {
                        index--;
                        continue;
                    }
                    index++;
                }
            }
            selection = (selection + index + 4) % 4;
        }
        // A travel key pressed during a slide adds 10 to the step, so after two presses the
        // carrier moves 4 + 20 = 24 pixels per frame.
        if ((action == 10 || action == 3 || action == 12 || action == 4) && animating) {
            speedBoost += 10;
        }
        // A key trip needs a filled seat and the matching key: action 12 or 4 while on the left,
        // action 10 or 3 while on the right.
        if ((action == 10 || action == 3 || action == 12 || action == 4) && !animating
                && (!autoFill && (action == 10 || action == 3) && selA != -1 || autoFill && (action == 12 || action == 4) && selA != -1)) {
            animating = true;
            sortStep++;
            // The trip cost is the value of whichever seat holds the larger index; with only selA
            // filled, selB is -1, so selA's value is used.
            moveTotal += selB > selA ? FrameSink.itemValues[selB] : FrameSink.itemValues[selA];
            speedBoost = 0;
        }
        // Button 359 starts a trip only while the cursor is hidden. That is the case when both
        // seats are full or no slot was left on the side. This path sets boardChanged, while the
        // key path advances sortStep instead.
        if (selection == -1 && (selA != -1 || selB != -1) && !animating && Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 359 && !failed) {
            moveTotal += selB > selA ? FrameSink.itemValues[selB] : FrameSink.itemValues[selA];
            boardChanged = true;
            animating = true;
        }
        // Action 17 or button 304 leaves the puzzle: its state is reset, active is cleared and the
        // dialog is dropped.
        if (action == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetDial();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        if (animating) {
            if (autoFill) {
                // Moving right, the step is 4 plus speedBoost. On reaching endX, the seated items
                // become present on the right, the seats empty and the carrier side flips.
                if ((slideX2 += 4 + speedBoost) > endX) {
                    slideX2 = endX;
                    animating = false;
                    autoFill = false;
                    if (selA != -1) {
                        FrameSink.rightPresent[selA] = 1;
                        selA = -1;
                    }
                    if (selB != -1) {
                        FrameSink.rightPresent[selB] = 1;
                        selB = -1;
                    }
                    speedBoost = 0;
                    int slot;
                    // This scan has no bound and stops at the first present slot; it relies on at
                    // least one seat having been filled before the trip began.
                    for (slot = 0; FrameSink.rightPresent[slot] == 0; slot++) {}
                    selection = slot;
                }
            } else if ((slideX2 -= 4 + speedBoost) < sortMax) {
                slideX2 = sortMax;
                animating = false;
                autoFill = true;
                if (selA != -1) {
                    FrameSink.leftTaken[selA] = 0;
                    selA = -1;
                }
                if (selB != -1) {
                    FrameSink.leftTaken[selB] = 0;
                    selB = -1;
                }
                speedBoost = 0;
                int slot;
                for (slot = 0; FrameSink.leftTaken[slot] == 1; slot++) {}
                selection = slot;
            }
        }
        // The check runs every frame and cost is added when a trip starts, so a trip that takes
        // the total from 13 to 17 fails the puzzle while the carrier is still sliding.
        if (moveTotal > 15) {
            failed = true;
        }
        // Solved needs all four items taken from the left, all four present on the right, the
        // carrier at the right and a total of at most 15.
        if (FrameSink.leftTaken[0] == 1 && FrameSink.leftTaken[1] == 1 && FrameSink.leftTaken[2] == 1 && FrameSink.leftTaken[3] == 1
                && FrameSink.rightPresent[0] == 1 && FrameSink.rightPresent[1] == 1 && FrameSink.rightPresent[2] == 1
                && FrameSink.rightPresent[3] == 1 && !autoFill && moveTotal <= 15) {
            crossed = true;
        }
        // After solving, the exit waits until idleCounter exceeds 15, so the final state keeps
        // being drawn for 16 frames from a zero counter; then state becomes 8 and the game is
        // asked to exit.
        if (crossed && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Renders the four-item puzzle into the back buffer. It assigns backBuffer to Game.graphics,
     * and that assignment remains in place after this method returns.
     */
    private static void drawSelection() {
        // Only the first call draws the title frame, and it draws it on whatever Game.graphics
        // held before the switch.
        if (firstFrame) {
            firstFrame = false;
            Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        }
        (Game.graphics = backBuffer).drawImage(background, 0, 0, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, slideX2, slideY2, 0);
        // Icon 83 is used on the left side and 85 on the right. Its next frame, icon + 1, shows
        // the button pressed while button 359 is held with a loaded carrier, a hidden cursor and
        // no slide running.
        int icon = 83;
        if (!failed) {
            if (selB == -1 && selA == -1 || !autoFill) {
                if (!autoFill) {
                    icon = 85;
                }
            } else {
                icon = 83;
            }
            if (!Game.backgroundDirty && !Game.hasSeenIntro || Game.activePopup == null || Game.activePopup.id != 359 || selection != -1 || selB == -1 && selA == -1 || animating) {
                Game.sprites[75].drawFrame(Game.graphics, icon, btnX, btnY, 0);
            } else {
                Game.sprites[75].drawFrame(Game.graphics, icon + 1, btnX, btnY, 0);
            }
        }
        // Both loops only build the index col + 2 * row, from 0 to 3, and the y formula reduces to
        // topRow + index * cellGap. The items therefore stand in a single column; for example,
        // index 3 is drawn 3 * cellGap below topRow.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 2; row++) {
                if (FrameSink.leftTaken[col + (row << 1)] == 0) {
                    Game.sprites[90].drawFrame(Game.graphics, 1, leftColX, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing, 0);
                    Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[col + (row << 1)]).toString(), leftColX + 5, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing + 10, 0);
                    if ((row << 1) + col == selection && !failed) {
                        // The cursor bobs by 2 pixels, switching every 512 milliseconds with bit
                        // 0x200 of the clock.
                        Game.sprites[31].drawFrame(Game.graphics, 20, leftColX + 8, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
                    }
                }
                if (FrameSink.rightPresent[col + (row << 1)] != 0) {
                    Game.sprites[90].drawFrame(Game.graphics, 1, rightColX, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing, 0);
                    Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[col + (row << 1)]).toString(), rightColX + 5, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing + 10, 0);
                    if ((row << 1) + col == selection && !failed) {
                        Game.sprites[31].drawFrame(Game.graphics, 20, rightColX + 8, rowBaseY + col * rowSpacing + (row << 1) * rowSpacing + ((System.currentTimeMillis() & 0x200L) != 0L ? 2 : 0), 0);
                    }
                }
            }
        }
        // Shows the running trip total.
        drawCounter(moveTotal, 139, 106, 36);
        // While the pointer is down and a seat is free, the item under the cursor follows the
        // pointer 45 pixels above it. The position is clamped so that y stays between boardMinY
        // and boardMaxY + 10, and x stays between boardLeft and 20 pixels short of the board's
        // right edge.
        if ((Game.hasSeenIntro || Game.backgroundDirty) && selection != -1 && (selA == -1 || selB == -1)) {
            int x = Game.pointerX;
            int y;
            if ((y = Game.pointerY - 45) < boardMinY) {
                y = boardMinY;
            }
            if (y > boardMaxY + 10) {
                y = boardMaxY + 10;
            }
            if (x < boardLeft) {
                x = boardLeft;
            }
            if (x > boardLeft + boardWidth - 20) {
                x = boardLeft + boardWidth - 20;
            }
            Game.sprites[90].drawFrame(Game.graphics, 1, x - 15, y - 15, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selection]).toString(), x - 5, y + 5, 0);
        }
        // Seated items ride with the carrier; the second is drawn 10 pixels right of the first and
        // 9 pixels lower.
        if (selA != -1) {
            Game.sprites[90].drawFrame(Game.graphics, 1, slideX2, slideY2 - 5, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selA]).toString(), slideX2 + 7, slideY2 + 7, 0);
        }
        if (selB != -1) {
            Game.sprites[90].drawFrame(Game.graphics, 1, slideX2 + 10, slideY2 + 4, 0);
            Game.sprites[121].drawString(Game.graphics, new StringBuffer().append("").append(FrameSink.itemValues[selB]).toString(), slideX2 + 17, slideY2 + 17, 0);
        }
        // On failure the button and cursors are skipped above, and string 201 is drawn in style 5.
        if (failed) {
            Game.sprites[122].setStyle(5);
            Game.sprites[122].drawString(Game.graphics, Game.getSlotString(201), 68, 68, 20);
        }
    }

    /**
     * Handles one frame of the six-slot puzzle by touch alone. A press inside a column picks up a
     * slot, a release on the carrier cell seats it, a tap on the carrier unloads it, and button
     * 359 starts the slide. Grid hits use integer division, which truncates toward zero, so the
     * explicit x and y comparisons keep points just left of or above an area from counting as cell
     * 0.
     */
    private static void updateDrag() {
        if (Game.activePopup != null && Game.activePopup.id == 337 && !failed && !crossed) {
            if (Game.hasSeenIntro && pickedIndex2 == -1) {
                int x = Game.menuWidth;
                int y = Game.menuHeight;
                // Converts the press position to a grid cell. For example, with dragStep 40, a
                // press 50 pixels right of the column edge and 85 below dragTopY gives col 1, row
                // 2 and slot 5.
                int col = (autoFill ? x - dragLeftX : x - dragRightX) / dragStep;
                int row = (y - dragTopY) / dragStep;
                // The carrier cell is measured from baseTimer on the left side and from maxPos -
                // 25 on the right; only cell 0,0 is used.
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                int slot = (row << 1) + col;
                // The leftSlots2 lookup is the last test, so it runs only after the column and row
                // bounds have passed, when slot is always 0 to 5.
                if (col < 2 && row < 3 && x > dragLeftX && y > dragTopY && !animating && autoFill && (dragFirst == -1 || dragSecond == -1) && leftSlots2[slot] != 1) {
                    dragIndex = slot;
                    pickedIndex2 = slot;
                    leftSlots2[dragIndex] = 1;
                } else if (col < 2 && row < 3 && x > dragRightX && y > dragTopY && !animating && !autoFill && (dragFirst == -1 || dragSecond == -1)) {
                    dragIndex = slot;
                    if (colCheck[dragIndex] != 0) {
                        pickedIndex2 = dragIndex;
                        colCheck[dragIndex] = 0;
                    }
                }
                // A press on the carrier cell unloads both seats back to the current side.
                if (targetCol == 0 && targetRow == 0 && !animating && (x > baseTimer && autoFill || !autoFill && x > maxPos) && y > slideTarget) {
                    if (autoFill) {
                        if (dragSecond != -1) {
                            leftSlots2[dragSecond] = 0;
                            dragSecond = -1;
                        }
                        if (dragFirst != -1) {
                            leftSlots2[dragFirst] = 0;
                            dragFirst = -1;
                        }
                    } else {
                        if (dragSecond != -1) {
                            colCheck[dragSecond] = 1;
                            dragSecond = -1;
                        }
                        if (dragFirst != -1) {
                            colCheck[dragFirst] = 1;
                            dragFirst = -1;
                        }
                    }
                }
            } else if (Game.aboutShown && pickedIndex2 != -1) {
                int x = Game.pointerX;
                // The drop point is taken 90 pixels above the pointer, the same offset drawDrag
                // uses to draw the held slot.
                int y = Game.pointerY - 90;
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                // Seating on the left: an empty first seat always accepts. The second seat accepts
                // only when both slot indices are above 3; otherwise the held slot returns to the
                // left column.
                if (targetCol == 0 && targetRow == 0 && x > baseTimer && y > slideTarget && (dragFirst == -1 || dragSecond == -1) && autoFill) {
                    if (dragFirst == -1) {
                        dragFirst = pickedIndex2;
                        pickedIndex2 = -1;
                    } else if (dragFirst != -1 && dragSecond == -1) {
                        if (dragFirst > 3 && pickedIndex2 > 3) {
                            dragSecond = pickedIndex2;
                            pickedIndex2 = -1;
                        } else if (dragFirst < 4 || pickedIndex2 < 4) {
                            leftSlots2[pickedIndex2] = 0;
                            pickedIndex2 = -1;
                        }
                    }
                } else if (targetCol == 0 && targetRow == 0 && x > maxPos - 25 && y > slideTarget && (dragFirst == -1 || dragSecond == -1) && !autoFill) {
                    if (dragFirst == -1) {
                        dragFirst = pickedIndex2;
                        pickedIndex2 = -1;
                    } else if (dragFirst != -1 && dragSecond == -1) {
                        if (dragFirst > 3 && pickedIndex2 > 3) {
                            dragSecond = pickedIndex2;
                            pickedIndex2 = -1;
                        } else if (dragFirst < 4 || pickedIndex2 < 4) {
                            colCheck[pickedIndex2] = 1;
                            pickedIndex2 = -1;
                        }
                    }
                } else if (targetCol != 0 || targetRow != 0 || targetCol == 0 && targetRow == 0 || x < baseTimer || y < slideTarget || x < maxPos && y > slideTarget) {
                    if (autoFill && (dragFirst == -1 || dragSecond == -1) && !animating) {
                        leftSlots2[dragIndex] = 0;
                        pickedIndex2 = -1;
                    } else if (!autoFill && (dragFirst == -1 || dragSecond == -1) && !animating) {
                        colCheck[dragIndex] = 1;
                        pickedIndex2 = -1;
                    }
                }
            } else if (Game.aboutShown && pickedIndex2 == -1) {
                int x = Game.pointerX;
                int y = Game.pointerY;
                int targetCol = (autoFill ? x - baseTimer : x - maxPos + 25) / cellStep;
                int targetRow = (y - slideTarget) / cellStep;
                if (targetCol == 0 && targetRow == 0 && x > baseTimer && y > slideTarget && (dragFirst != -1 || dragSecond != -1) && autoFill) {
                    if (dragSecond != -1) {
                        leftSlots2[dragSecond] = 0;
                        dragSecond = -1;
                    } else if (dragFirst != -1) {
                        leftSlots2[dragFirst] = 0;
                        dragFirst = -1;
                    }
                } else if (targetCol == 0 && targetRow == 0 && x > maxPos - 25 && y > slideTarget && (dragFirst != -1 || dragSecond != -1) && !autoFill) {
                    if (dragSecond != -1) {
                        colCheck[dragSecond] = 1;
                        dragSecond = -1;
                    } else if (dragFirst != -1) {
                        colCheck[dragFirst] = 1;
                        dragFirst = -1;
                    }
                }
            }
        } else if ((Game.backgroundDirty || Game.aboutShown) && pickedIndex2 != -1) {
            int x = Game.pointerX;
            int y = Game.pointerY;
            // dropped outside the board: return the picked item
            if ((x < boardLeft || x > boardLeft + boardWidth || y < boardMinY || y > boardMinY + boardMaxY) && Game.aboutShown) {
                if (autoFill && leftSlots2[pickedIndex2] == 1) {
                    leftSlots2[pickedIndex2] = 0;
                    pickedIndex2 = -1;
                } else if (!autoFill && colCheck[pickedIndex2] == 0) {
                    colCheck[pickedIndex2] = 1;
                    pickedIndex2 = -1;
                }
            }
        }
        // Button 359 starts a trip only when nothing is held and at least one seat is filled.
        if (pickedIndex2 == -1 && (dragFirst != -1 || dragSecond != -1) && !animating && Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 359) {
            animating = true;
        }
        // Slides run at a fixed 4 pixels per frame between 240 and 406. Arriving on the right
        // marks the seated slots present there, arriving on the left clears their taken marks, and
        // in both cases the seats empty and the side flips.
        if (animating) {
            if (autoFill) {
                if ((slideDragX += 4) > 406) {
                    slideDragX = 406;
                    animating = false;
                    autoFill = false;
                    if (dragFirst != -1) {
                        colCheck[dragFirst] = 1;
                        dragFirst = -1;
                    }
                    if (dragSecond != -1) {
                        colCheck[dragSecond] = 1;
                        dragSecond = -1;
                    }
                    pickedIndex2 = -1;
                }
            } else if ((slideDragX -= 4) < 240) {
                slideDragX = 240;
                animating = false;
                autoFill = true;
                if (dragFirst != -1) {
                    leftSlots2[dragFirst] = 0;
                    dragFirst = -1;
                }
                if (dragSecond != -1) {
                    leftSlots2[dragSecond] = 0;
                    dragSecond = -1;
                }
                pickedIndex2 = -1;
            }
        }
        // Solved needs all six slots taken from the left, all six present on the right and the
        // carrier at the right; this puzzle keeps no cost total.
        if (leftSlots2[0] == 1 && leftSlots2[1] == 1 && leftSlots2[2] == 1 && leftSlots2[3] == 1 && leftSlots2[4] == 1 && leftSlots2[5] == 1 && colCheck[0] == 1 && colCheck[1] == 1 && colCheck[2] == 1 && colCheck[3] == 1 && colCheck[4] == 1 && colCheck[5] == 1 && !autoFill) {
            crossed = true;
        }
        // Same delayed exit as in the four-item puzzle, and it shares idleCounter with it.
        if (crossed && ++idleCounter > 15) {
            state = 8;
            gameOver2 = true;
            finished = true;
            flagA = false;
            bonusActive2 = false;
            Game.activePopup = null;
            Game.exitRequested = true;
        }
    }

    /**
     * Renders the six-slot puzzle on the current Game.graphics. Unlike drawSelection, it draws the
     * title frame on every call and draws no background image.
     */
    private static void drawDrag() {
        Game.sprites[90].drawFrame(Game.graphics, 14, titleX, titleY, 0);
        Game.sprites[90].drawFrame(Game.graphics, 13, slideDragX, slideDragY, 0);
        int icon = 83;
        if (dragFirst == -1 && dragSecond == -1 || !autoFill) {
            if (!autoFill) {
                icon = 85;
            }
        } else {
            icon = 83;
        }
        // Unlike in drawSelection, the pressed variant does not depend on whether a slide is
        // running.
        if (!Game.backgroundDirty && !Game.hasSeenIntro || Game.activePopup == null || Game.activePopup.id != 359 || pickedIndex2 != -1 || dragFirst == -1 && dragSecond == -1) {
            Game.sprites[75].drawFrame(Game.graphics, icon, btnX, btnY, 0);
        } else {
            Game.sprites[75].drawFrame(Game.graphics, icon + 1, btnX, btnY, 0);
        }
        // Cells are laid out 2 wide and 3 high with index col + 2 * row, the same mapping
        // updateDrag uses for hits, so slot 5 sits at column 1, row 2. Indices above 3 use frame 1
        // and the rest use frame 19.
        for (int col = 0; col < 2; col++) {
            for (int row = 0; row < 3; row++) {
                if (leftSlots2[col + (row << 1)] == 0) {
                    Game.sprites[90].drawFrame(Game.graphics, col + (row << 1) > 3 ? 1 : 19, dragLeftX + col * dragStep, dragTopY + row * dragStep, 0);
                }
                if (colCheck[col + (row << 1)] != 0) {
                    Game.sprites[90].drawFrame(Game.graphics, col + (row << 1) > 3 ? 1 : 19, dragRightX + col * dragStep, dragTopY + row * dragStep, 0);
                }
            }
        }
        // The held slot follows the pointer 90 pixels above it, clamped to the board, and is drawn
        // 30 pixels up and left of that point.
        if ((Game.hasSeenIntro || Game.backgroundDirty) && pickedIndex2 != -1 && (dragFirst == -1 || dragSecond == -1)) {
            int x = Game.pointerX;
            int y;
            if ((y = Game.pointerY - 90) < boardMinY) {
                y = boardMinY;
            }
            if (y > boardMinY + boardMaxY) {
                y = boardMinY + boardMaxY;
            }
            if (x < boardLeft) {
                x = boardLeft;
            }
            if (x > boardLeft + boardWidth - 20) {
                x = boardLeft + boardWidth - 20;
            }
            Game.sprites[90].drawFrame(Game.graphics, pickedIndex2 > 3 ? 1 : 19, x - 30, y - 30, 0);
        }
        // Seated slots ride the carrier; the second is drawn 45 pixels right of the first and 24
        // lower.
        if (dragFirst != -1) {
            Game.sprites[90].drawFrame(Game.graphics, dragFirst > 3 ? 1 : 19, slideDragX, slideDragY, 0);
        }
        if (dragSecond != -1) {
            Game.sprites[90].drawFrame(Game.graphics, dragSecond > 3 ? 1 : 19, slideDragX + 45, slideDragY + 24, 0);
        }
    }

    /**
     * Clears the bonus, cursor and counter fields, zeroes every entry of flags and sets lastIndex
     * to -1. The six-slot arrays, seats and carrier position keep their values.
     */
    private static void resetDrag() {
        lineMark = 0;
        for (int index = 0; index < flags.length; index++) {
            flags[index] = 0;
        }
        count = 0;
        lastIndex = -1;
        hasBonus = false;
        hideCursor = false;
        dirty = false;
        pairCount = 0;
        moveCount = 0;
        selectedCount = 0;
        dragging = false;
    }

    /*
    * Runs four small puzzle games on one set of private static fields. The games are a
    * take-one-to-three slot game against a scripted opponent, a 5x5 grid walk steered by eight
    * direction buttons that counts turns, a 7x7 board where three coloured paths are drawn from start
    * to goal cells, and a 3x3 board where tiles jump a knight's move into empty cells. Each game has
    * an update method that reads GameCanvas input once per frame and a draw method that paints from
    * the same fields, and resetLevel and resetMatch put the line and swap games into their starting
    * layout. Every game quits on key 17 or an action on the event-304 focus, which switches
    * GameCanvas to state 1 with 64. A win in the slot or line game counts frames in idleCounter, then
    * sets state to 8, raises the finished flags and requests exit.
    */

    /**
     * Runs one frame of the slot game: player selection and commit, the opponent's timed turn, and
     * the finish check.
     */
    private static void updateMenu() {
        int key = Game.findReleasedKey();

        // Keys 11 and 5 toggle the slot under the cursor between free and selected. The whole
        // check is skipped during the opponent's turn and once three slots are selected, and
        // removed slots ignore it.
        if ((key == 11 || key == 5) && !hideCursor && selectedCount < 3) {
            if (flags[count] == 1) {
                flags[count] = 0;
                selectedCount--;
                return;
            } else if (flags[count] == 2) {
                return;
            }
            flags[count] = 1;
            selectedCount++;
            dirty = true;
        }
        // Quit: key 17 or an action on the focused event-304 item leaves through GameCanvas state
        // 1 with 64.
        if (key == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {
            resetDrag();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // Key 7 commits the selection: every selected slot becomes removed and counts in lineMark,
        // and unless that cleared the board, the opponent's turn starts.
        if (key == 7) {
            if (selectedCount > 0) {
                for (int counter = 0; counter < flags.length; counter++) {
                    if (flags[counter] == 1) {
                        flags[counter] = 2;
                        lineMark++;
                    }
                }
                lastIndex = 0;
                if (!allCleared()) {
                    hideCursor = true;
                }
                pairCount = 0;
                selectedCount = 0;
                hasBonus = false;
            }
        }
        // The cursor wraps: with twelve slots, moving left from 0 gives (0 - 1 + 12) % 12 = 11.
        if (!hideCursor) {
            if (Game.isLeftRepeated()) {
                count = (count - 1 + flags.length) % flags.length;
            }

            if (Game.isRightRepeated()) {
                count = (count + 1 + flags.length) % flags.length;
            }
        }

        // opponent's turn: pick how many slots to take, mark them, then remove them
        if (hideCursor) {
            pairCount++;
            // On the turn's first frame the opponent sets moveCount to freeSlots minus 8, 4 or 0,
            // aiming to leave that many free. For example, 7 free with slot 2 taken and slot 6
            // free gives 7 - 5 + 1 = 3, leaving 4. The second and third branches take one slot
            // when the aim needs more than three, and if no branch matches, moveCount keeps its
            // value.
            if (!dragging) {
                freeSlots = flags.length - lineMark;

                if (freeSlots >= 9 && flags[2] == 0) {
                    moveCount = freeSlots - 9 + 1;
                } else if (freeSlots >= 5 && flags[6] == 0) {
                    moveCount = freeSlots - 5 + 1;
                    if (moveCount > 3) {
                        moveCount = 1;
                    }
                } else if (freeSlots >= 1 && flags[10] == 0) {
                    moveCount = freeSlots - 1 + 1;
                    if (moveCount > 3) {
                        moveCount = 1;
                    }
                }
                dragging = true;
            }
            if (pairCount == 10) {
                // At frame 10 the first moveCount free slots from index 0 are selected; offset
                // skips taken slots by retrying the same counter, so at least moveCount free slots
                // are required.
                int offset = 0;
                for (int counter = 0; counter < moveCount; counter++) {
                    if (flags[offset + counter] != 0) {
                        offset++;
                        counter--;
                        continue;
                    }
                    if (flags[offset + counter] == 0) {
                        flags[offset + counter] = 1;
                    }
                }
            }
            if (pairCount == 20) {
                // At frame 20 the selected slots, again found from index 0, become removed and are
                // added to lineMark.
                int offset = 0;
                for (int counter = 0; counter < moveCount; counter++) {
                    if (flags[offset + counter] != 1) {
                        offset++;
                        counter--;
                        continue;
                    }
                    if (flags[offset + counter] == 1) {
                        flags[offset + counter] = 2;
                    }
                }
                hasBonus = true;
                lineMark = lineMark + moveCount;
            } else if (pairCount == 22) {
                // Frame 22 hands the turn back and clears the per-turn state.
                lastIndex = 1;
                hideCursor = false;
                dragging = false;
                moveCount = 0;
                hasBonus = false;
            }
        }
        // Once every slot is removed and the player has control, whichever side cleared the board,
        // idleCounter delays the finish by 21 frames before the game reports its end and requests
        // exit.
        if (allCleared()&& !hideCursor) {
            if (++idleCounter > 20) {
                idleCounter = 0;
                state = 8;
                gameOver2 = true;
                finished = true;
                flagA = false;
                bonusActive2 = false;
                Game.activePopup = null;
                Game.exitRequested = true;
            }
        }
    }

    /**
     * True only when every slot is removed; an empty flags array also gives true.
     */
    private static boolean allCleared() {
        boolean allCleared = true;
        for (int counter = 0; counter < flags.length; counter++) {
            if (flags[counter] != 2) {
                allCleared = false;
                break;
            }
        }
        return allCleared;
    }

    /**
     * Draws each slot with the sprite frame equal to its state 0, 1 or 2, then the cursor over the
     * current slot while the player has control, then the panel and the opponent's removal
     * overlay.
     */
    private static void drawSlots2() {

        int tileType = 0;

        for (int counter = 0; counter < flags.length; counter++) {

            if (flags[counter] == 2) {
                tileType = 2;
            }

            if (flags[counter] == 0) {
                tileType = 0;
            }

            if (flags[counter] == 1) {
                tileType = 1;
            }
            // Slots are 20 pixels apart from x = -12, so slot 5 is drawn at 5 * 20 - 12 = 88.
            Game.sprites[97].drawFrame(Game.graphics, tileType, (counter * 20) - 12, 90, 0);

            if (counter == count && !hideCursor) {
                Game.sprites[31].drawFrame(Game.graphics, 21, (counter * 20) - 12, 90, 0);
            }

        }

        Game.drawRect(-22, 60, 220, 120);
        Game.sprites[75].drawFrame(Game.graphics, 6, 66, 130, 0);
        if (hasBonus) {
            Game.sprites[75].drawFrame(Game.graphics, 7, 66, 130, 0);
        }
    }

    /**
     * Moves the 5x5 walk one step per armed press on the column of eight direction buttons,
     * marking the cell left behind and counting turns.
     */
    private static void handleDrag2() {
        if (Game.activePopup != null && Game.activePopup.id == 344) {

            // A drag steps only when armed; the step sets dragState2 to 1, so each further step
            // needs a new action press on a button to re-arm.
            if (Game.hasSeenIntro && dragState2 == -1) {

                int pixelx = Game.menuWidth;
                int pixely = Game.menuHeight;

                // Division rounds toward zero, so a press just left of or above tileAreaX, tileAreaY
                // also yields 0; the pixel checks below exclude those presses.
                int gridXt = (pixelx - tileAreaX) / tileWidth;
                int gridYt = (pixely - tileAreaY) / tileHeight;
                if (gridXt == 0 && gridYt < 8 && pixelx > tileAreaX && pixely > tileAreaY) {
                    spinPosX = curCol;
                    spinPosY = curRow;
                    // The cell being left is marked visited even when the chosen step would leave
                    // the grid.
                    cellMarks[spinPosX + spinPosY * 5] = 1;
                    if ((curCol + dirDx[gridYt] >= 0 && curCol + dirDx[gridYt] < 5) && (curRow + dirDy[gridYt] >= 0 && curRow + dirDy[gridYt] < 5)) {
                        // count a turn whenever the new direction leaves the previous direction pair
                        if (lastDir != -1) {
                            // For example, after lastDir 2, direction 3 stays in the pair while 4
                            // adds one to spinStep; a step off the grid changes nothing but
                            // cellMarks.
                            if (lastDir % 2 == 0) {
                                if (((gridYt) != lastDir) && (gridYt) != lastDir + 1) {
                                    spinStep++;
                                }
                            } else if (lastDir % 2 == 1) {
                                if (((gridYt) != lastDir) && (gridYt) != lastDir - 1) {
                                    spinStep++;
                                }
                            }
                        }
                        curCol = curCol + dirDx[gridYt];
                        curRow = curRow + dirDy[gridYt];
                        lastDir = gridYt;
                    }
                    dragState2 = 1;
                }
            } else if (Game.aboutShown && count != -1) {


                int pixelx = Game.menuWidth;
                int pixely = Game.menuHeight;

                int gridXt = (pixelx - tileAreaX) / tileWidth;
                int gridYt = (pixely - tileAreaY) / tileHeight;
                // Re-arm: an action press on a direction button while count is not -1 sets
                // dragState2 back to -1 for the next drag.
                if (gridXt == 0 && gridYt < 8 && pixelx > tileAreaX && pixely > tileAreaY) {
                    dragState2 = -1;
                }

            }
        }
        if (dragState2 != -1) {
            dirty = true;
        }
    }

    /**
     * Draws the walk as 30-pixel circles 60 apart from (240, 160): inner 3x3 cells are black, or
     * blue once visited, and the outer ring is white, or red once visited. For example, i = 12 is
     * column 2, row 2, an inner cell at (360, 280).
     */
    private static void drawPuzzle() {
        for (int i = 0; i < 25; i++) {

            if (cellMarks[i] != 1) {
                if (i % 5 > 0 && i % 5 < 4 && i / 5 > 0 && i / 5 < 4) {
                    Game.setDrawColor(0x000000);
                } else {
                    Game.setDrawColor(0xffffff);
                }
            } else {
                if (i % 5 > 0 && i % 5 < 4 && i / 5 > 0 && i / 5 < 4) {
                    Game.setDrawColor(0x0000ff);
                } else {
                    Game.setDrawColor(0xff0000);
                }
            }

            Game.drawArc(240 + (i % 5 * 60), 160 + (i / 5 * 60), 30, 30, 0, 360);



        }
        // The current cell is drawn again in yellow, then eight circles 30 pixels apart at x = 140
        // are labelled 0 to 7.
        if (curCol >= 0 && curCol < 5 && curRow >= 0 && curRow < 5) {
            Game.setDrawColor(0xffff00);
            Game.drawArc(240 + (curCol * 60), 160 + (curRow * 60), 30, 30, 0, 360);

        }
        for (int counter = 0; counter < 8; counter++) {
            Game.setDrawColor(0xf00000);
            Game.drawArc(140, 160 + counter * 30, 30, 30, 0, 360);
            Game.setDrawColor(0xffffff);
            Game.drawText("" + counter, 150, 170 + counter * 30, 20);

        }
        Game.sprites[120].drawString(Game.graphics, "TURNTIMES: " + spinStep, 160, 450, 0);
    }

    /**
     * Clears the line board and puts the cursor on piece 0's start. horizSlots and vertSlots are
     * cleared only in their first 42 entries, the number of edges of each kind on a 7x7 board.
     */
    private static void resetWires() {
        selectedPiece = -1;
        lastDir = 0;
        pieceIndex = 0;
        prevPiece = 0;
        curX = startPos[pieceIndex * 2];
        curY = startPos[pieceIndex * 2 + 1];
        prevX = -1;
        prevY = -1;
        idleCounter = 0;

        finishedPuzzle = false;
        dirty = false;
        rotateToggle = false;
        for (int counter = 0; counter < occupancy.length; counter++) {
            occupancy[counter] = 0;
            if (counter < 6 * 7) {
                horizSlots[counter] = 0;
                vertSlots[counter] = 0;
            }
        }
        for (int counter = 0; counter < 4; counter++) {
            usedPieces[counter] = 0;
        }
        // start cells hold piece number 1..3, goal cells 4..6
        for (int counter = 0; counter < startPos.length / 2; counter++) {
            occupancy[startPos[counter * 2] + startPos[counter * 2 + 1] * 7] = counter + 1;
            occupancy[goalPos[counter * 2] + goalPos[counter * 2 + 1] * 7] = counter + 4;
        }
        // pieceEnd -1 means no path end is stored, so switching to that piece starts at its start
        // cell.
        for (int counter = 0; counter < pieceEnd.length; counter++) {
            pieceEnd[counter] = -1;
        }
        for (int counter = 0; counter < 3; counter++) {
            pieceLength[counter] = 0;
            pieceDone[counter] = 0;
            for (int j = 0; j < placedCells.length; j++) {
                placedCells[counter][j] = 0;
            }
        }
    }

    /**
     * Runs one frame of the line game: marks blocked directions, then either extends or retracts
     * the active path or switches pieces, and finally checks goals, quit and the win.
     */
    private static void updatePieces() {

        // block the directions that would leave the 7x7 board
        if (curX == 0) {
            // Each edge case sets the flags of the directions that leave the board and clears the
            // rest; at (0, 0) only indexes 0 and 1, the codes 1 and 3, stay blocked.
            if (curY == 0) {
                usedPieces[0] = 1;
                usedPieces[1] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 0 && counter != 1) {
                        usedPieces[counter] = 0;
                    }
                }
            } else if (curY == 6) {
                usedPieces[1] = 1;
                usedPieces[3] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 1 && counter != 3) {
                        usedPieces[counter] = 0;
                    }
                }
            } else {
                usedPieces[1] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 1) {
                        usedPieces[counter] = 0;
                    }
                }
            }
        } else if (curX == 6) {
            if (curY == 0) {
                usedPieces[0] = 1;
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 0 && counter != 2) {
                        usedPieces[counter] = 0;
                    }
                }
            } else if (curY == 6) {
                usedPieces[3] = 1;
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 2 && counter != 3) {
                        usedPieces[counter] = 0;
                    }
                }
            } else {
                usedPieces[2] = 1;
                for (int counter = 0; counter < 4; counter++) {
                    if (usedPieces[counter] == 1 && counter != 2) {
                        usedPieces[counter] = 0;
                    }
                }
            }
        } else if (curY == 0) {
            usedPieces[0] = 1;
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1 && counter != 0) {
                    usedPieces[counter] = 0;
                }
            }
        } else if (curY == 6) {
            usedPieces[3] = 1;
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1 && counter != 3) {
                    usedPieces[counter] = 0;
                }
            }
        } else {
            for (int counter = 0; counter < 4; counter++) {
                if (usedPieces[counter] == 1) {
                    usedPieces[counter] = 0;
                }
            }
        }

        int key = Game.findReleasedKey();
        dirty = false;
        // Keys 11 and 5 switch between drawing mode (GameCanvas state 1 with 66) and choosing mode
        // (with 62).
        if (selectedPiece == -1) {
            if (key == 11 || key == 5) {
                dirty = true;
                rotateToggle = !rotateToggle;
                if (rotateToggle) {
                    Game.startMusic(1, 66, false);
                } else {
                    Game.startMusic(1, 62, false);
                }
            }
            // t1 becomes direction code 1, 3, 5 or 7 from the held inputs, or stays 2 when none is
            // held; later checks win, so holding the inputs for 1 and 7 gives 7. The board edges
            // show 1 and 7, and 3 and 5, as opposite pairs, each summing to 8.
            int t1 = 2;


            if (Game.isKeyDown(8) || Game.isKeyDown(1)) {
                t1 = 1;

            }
            if (Game.isKeyDown(10) || Game.isKeyDown(3)) {
                t1 = 3;

            }
            if (Game.isKeyDown(12) || Game.isKeyDown(4)) {
                t1 = 5;

            }
            if (Game.isKeyDown(14) || Game.isKeyDown(2)) {
                t1 = 7;

            }

            if (rotateToggle) {
                // Only odd codes move, and a code whose index ((t1 + 1) >> 1) - 1 is blocked is
                // ignored; for t1 = 5 that index is 2.
                if (usedPieces[((t1 + 1) >> 1) - 1] == 0 && t1 % 2 == 1) {
                    prevX = curX;
                    prevY = curY;
                    // Once the cursor sits on this piece's goal no step is taken, so a finished
                    // path can neither grow nor be undone.
                    if (!(curX == goalPos[pieceIndex * 2] && curY == goalPos[pieceIndex * 2 + 1])) {
                        curX += rotateX[((t1 + 1) >> 1) - 1];
                        curY += rotateY[((t1 + 1) >> 1) - 1];

                        checkX = curX;
                        checkY = curY;
                        if (occupancy[checkX + checkY * 7] != 0 && occupancy[checkX + checkY * 7] != pieceIndex + 4) {
                            // stepping back along the last segment undoes it; any other blocked step is refused
                            if (pieceLength[pieceIndex] > 0 && placedCells[pieceIndex][pieceLength[pieceIndex] - 1] + t1 == 8) {
                                if (t1 == 3 || t1 == 5) {
                                    // The undo clears the edge just walked back over and frees the
                                    // cell left behind: after stepping right with 5, stepping left
                                    // with 3 gives 5 + 3 = 8, so the horizontal edge left of prevX
                                    // is cleared.
                                    horizSlots[t1 == 3 ? (prevX - 1 + prevY * 6) : (prevX + prevY * 6)] = 0;
                                } else {
                                    vertSlots[t1 == 1 ? (prevX + (prevY - 1) * 7) : (prevX + prevY * 7)] = 0;
                                }
                                occupancy[prevX + prevY * 7] = 0;
                                pieceLength[pieceIndex]--;
                                placedCells[pieceIndex][pieceLength[pieceIndex]] = 0;
                                pieceEnd[pieceIndex * 2] = -1;
                                pieceEnd[pieceIndex * 2 + 1] = -1;
                            } else {
                                curX = prevX;
                                curY = prevY;
                                return;
                            }
                        } else {
                            // A free cell, or this piece's own goal, is claimed, and the goal's
                            // 4..6 marker becomes the piece number 1..3. For example, piece 0
                            // moving right from (2, 3) lands on (3, 3) and sets horizSlots[2 + 3 *
                            // 6] = horizSlots[20] and occupancy[24] to 1.
                            if (t1 == 3 || t1 == 5) {
                                horizSlots[t1 == 3 ? (curX + curY * 6) : (curX - 1 + curY * 6)] = pieceIndex + 1;
                            } else {
                                vertSlots[t1 == 1 ? (curX + curY * 7) : (curX + (curY - 1) * 7)] = pieceIndex + 1;
                            }
                            occupancy[curX + curY * 7] = pieceIndex + 1;
                            placedCells[pieceIndex][pieceLength[pieceIndex]] = t1;
                            pieceLength[pieceIndex]++;
                            pieceEnd[pieceIndex * 2] = curX;
                            pieceEnd[pieceIndex * 2 + 1] = curY;
                        }


                    }

                }
            } else {
                // In choosing mode any of these four inputs cycles the active piece 0, 1, 2, 0.
                // The cursor of the piece left behind is stored as its path end, and the new piece
                // resumes from its stored end or, if none, from its start.
                if (Game.isUpRepeated() || Game.isDownRepeated() || Game.isLeftRepeated() || Game.isRightRepeated()) {
                    prevPiece = pieceIndex;
                    pieceIndex = (pieceIndex + 1) % 3;
                    if (pieceIndex == -1) {
                        pieceIndex = prevPiece;
                        return;
                    }
                    if (prevPiece != pieceIndex) {
                        pieceEnd[prevPiece * 2] = curX;
                        pieceEnd[prevPiece * 2 + 1] = curY;
                        if (!(pieceEnd[pieceIndex * 2] == -1 || pieceEnd[pieceIndex * 2 + 1] == -1)) {
                            curX = pieceEnd[pieceIndex * 2];
                            curY = pieceEnd[pieceIndex * 2 + 1];
                        } else {
                            curX = startPos[pieceIndex * 2];
                            curY = startPos[pieceIndex * 2 + 1];
                        }
                    }
                }
            }
        }



        // Reaching the goal marks the piece done; nothing here clears it again.
        if (curX == goalPos[pieceIndex * 2] && curY == goalPos[pieceIndex * 2 + 1]) {
            pieceDone[pieceIndex] = 1;
        }



        if (key == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {
            resetWires();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // The unqualified checkGroupOne and checkGroupTwo are this class's layout checks, not
        // GameCanvas's; the win needs all three pieces done, the board matching either layout, and
        // then 26 frames.
        if (pieceDone[0] == 1 && pieceDone[1] == 1 && pieceDone[2] == 1) {
            if (checkGroupOne() || checkGroupTwo()) {
                if (++idleCounter > 25) {
                    state = 8;
                    gameOver2 = true;
                    finished = true;
                    flagA = false;
                    bonusActive2 = false;
                    Game.activePopup = null;
                    Game.exitRequested = true;
                }
            }
        }
    }

    /**
     * Draws the line board with 11-pixel cells from (56, 83): edges in piece colour (1 green, 2
     * blue, 3 red), a red dot at each stored path end and at the cursor, then each piece's start
     * and goal sprites.
     */
    private static void drawPieces() {
        Game.sprites[102].drawFrame(Game.graphics, 1, 53, 80, 0);
        for (int counter = 0; counter < 6 * 7; counter++) {
            if (horizSlots[counter] != 0) {
                switch (horizSlots[counter]) {
                    case 1:
                        Game.setDrawColor(0x02e102);
                        break;
                    case 2:
                        Game.setDrawColor(0x0055ff);
                        break;
                    case 3:
                        Game.setDrawColor(0xff1100);
                        break;
                    default:
                        break;
                }
                // Horizontal edge 20 is x = 20 % 6 = 2, y = 20 / 6 = 3, a line from (78, 116) to
                // (89, 116).
                Game.drawLine(56 + 11 * (counter % 6), 83 + 11 * (counter / 6), 56 + 11 * (counter % 6 + 1), 83 + 11 * (counter / 6));
                Game.drawLine(56 + 11 * (counter % 6), 83 + 11 * (counter / 6), 56 + 11 * (counter % 6 + 1), 83 + 11 * (counter / 6));
            }
            if (vertSlots[counter] != 0) {
                switch (vertSlots[counter]) {
                    case 1:
                        Game.setDrawColor(0x02e102);
                        break;
                    case 2:
                        Game.setDrawColor(0x0055ff);
                        break;
                    case 3:
                        Game.setDrawColor(0xff1100);
                        break;
                    default:
                        break;
                }
                Game.drawLine(56 + 11 * (counter % 7), 83 + 11 * (counter / 7), 56 + 11 * (counter % 7), 83 + 11 * (counter / 7 + 1));
                Game.drawLine(56 + 11 * (counter % 7), 83 + 11 * (counter / 7), 56 + 11 * (counter % 7), 83 + 11 * (counter / 7 + 1));
            }


        }
        for (int counter = 0; counter < 3; counter++) {
            if (pieceEnd[counter * 2] != -1 && pieceEnd[counter * 2 + 1] != -1) {
                Game.setDrawColor(0xff0000);
                Game.drawArc(54 + 11 * pieceEnd[counter * 2], 81 + 11 * pieceEnd[counter * 2 + 1], 3, 3, 0, 360);

            }
        }

        Game.setDrawColor(0xff0000);


        Game.drawArc(54 + 11 * (curX), 81 + 11 * (curY), 3, 3, 0, 360);


        for (int counter = 0; counter < 3; counter++) {

            // Piece n uses frame 3 + 4n for its start and 5 + 4n for its goal; frame 2 + 4n blinks
            // over the active piece's start while bit 256 of the clock is set, so it changes every
            // 256 ms.
            Game.sprites[102].drawFrame(Game.graphics, 3 + (counter << 2), 53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11, 0);
            Game.sprites[102].drawFrame(Game.graphics, 5 + (counter << 2), 53 + (goalPos[counter * 2]) * 11, 78 + (goalPos[counter * 2 + 1]) * 11, 0);
            if (counter == pieceIndex && (System.currentTimeMillis() & 256) != 0) {
                Game.sprites[102].drawFrame(Game.graphics, 2 + (counter << 2), 53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11, 0);
            }
            // In choosing mode the active piece's start is framed by a red square.
            if (counter == pieceIndex && !rotateToggle) {
                Game.graphics.setColor(0xff0000);

                Game.graphics.drawRect(53 + (startPos[counter * 2]) * 11, 78 + (startPos[counter * 2 + 1]) * 11 + 2, 10, 10);
            }
        }
    }

    /**
     * True only when every cell listed in groupCells rows 0..2 holds its piece number 1..3; a cell
     * still holding a goal value 4..6 fails.
     */
    private static boolean checkGroupOne() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < groupCells[counter].length; j++) {
                if (occupancy[groupCells[counter][j]] != counter + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test against the second layout in rows 3..5.
     */
    private static boolean checkGroupTwo() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < groupCells[counter + 3].length; j++) {
                if (occupancy[groupCells[counter + 3][j]] != counter + 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies the starting 3x3 layout from FrameSink.solution into tileGrid entry by entry, and
     * clears the selection, cursor and move count.
     */
    private static void resetMatch() {
        for (int counter = 0; counter < 3; counter++) {
            for (int j = 0; j < 3; j++) {
                tileGrid[counter][j] = FrameSink.tileStart[counter][j];
            }
        }

        lastPage = 0;
        dirty = false;
        moveCount3 = 0;
        selIndex = -1;
        selectionB = -1;

        cursorCol2 = 0;
        cursorRow2 = 0;
    }

    /**
     * Runs one frame of the swap game: cursor movement, a two-press pick of tile and target, the
     * swap once the target animation ends, quit, and the flash after the move limit.
     */
    private static void updateSwapPuzzle() {
        int key = Game.findReleasedKey();
        // The cursor wraps on 0..2 in both axes; GameCanvas.checkGroupOne moves it back a row and
        // wasCancelPressed moves it forward a row.
        if (Game.isLeftRepeated()) {
            cursorCol2 = (cursorCol2 - 1 + 3) % 3;
        }
        if (Game.isRightRepeated()) {
            cursorCol2 = (cursorCol2 + 1 + 3) % 3;
        }
        if (Game.isUpRepeated()) {
            cursorRow2 = (cursorRow2 - 1 + 3) % 3;
        }
        if (Game.isDownRepeated()) {
            cursorRow2 = (cursorRow2 + 1 + 3) % 3;
        }
        // The first press picks the tile under the cursor only if it is not 0, but panelA moves
        // there either way.
        if ((key == 11 || key == 5) && selIndex == -1) {
            Game.playMusic(17);
            dirty = true;
            selCol = cursorCol2;
            selRow = cursorRow2;
            if (tileGrid[selCol][selRow] != 0) {
                selIndex = selCol + selRow * 3;
            }
            panelA.setPosition(65 + selCol * (17), 93 + selRow * 17);
        } else if ((key == 11 || key == 5) && selIndex != -1 && selectionB == -1) {
            Game.playMusic(17);
            targetCol = cursorCol2;
            targetRow = cursorRow2;
            // a tile may only jump a knight's move away onto an empty cell
            if (Game.absolute(targetCol - selCol) + Game.absolute(targetRow - selRow) == 3 && tileGrid[targetCol][targetRow] == 0) {
                // On a 3x3 board the sum 3 can only come from differences 1 and 2, so from (0, 0)
                // the targets are (1, 2) and (2, 1); any other press cancels both picks.
                selectionB = targetCol + targetRow * 3;
                panelB.setPosition(61 + 17 * targetCol, 93 + 17 * targetRow + 7);
            } else {
                selectionB = -1;
                selIndex = -1;
            }
        }
        // The swap waits for panelB to finish; the 17th attempt is refused, holds moveCount3 at 16
        // and starts the flash, so at most 16 swaps are made.
        if (selectionB != -1 && selIndex != -1 && panelB.isDone()) {
            int temp1;
            temp1 = tileGrid[selCol][selRow];
            moveCount3++;
            if (moveCount3 > 16) {
                hasBonus2 = true;
                moveCount3 = 16;
            } else {
                tileGrid[selCol][selRow] = tileGrid[targetCol][targetRow];
                tileGrid[targetCol][targetRow] = temp1;
                panelB.play(0, 1);
            }
            selectionB = -1;
            selIndex = -1;
        }
        if (key == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) {

            resetMatch();
            active = false;
            dialog2 = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
        // Animations advance only while their selection exists.
        if (selIndex != -1) {
            panelA.update(Game.frameDelta);
            dirty = true;
        }
        if (selectionB != -1) {
            panelB.update(Game.frameDelta);
        }
        // The flash lasts 21 frames after hasBonus2 is raised.
        if (hasBonus2) {
            flashCounter++;
            if (flashCounter > 20) {
                flashCounter = 0;
                hasBonus2 = false;
            }
        }
    }

    /*
    * Runs the per-frame logic and drawing for several small board puzzles, all held in static
    * state. The first is a 3x3 tile panel with a key-driven cursor and a remaining-count display.
    * Two pointer-driven dot grids (5x5 and 4x4) use four direction buttons to step a current
    * position and a separate button to mark or unmark the cell under it. On a node board, a route
    * is built point by point under a turn budget. Each grid's update method first recomputes
    * which directions are blocked at the board edge and then reads the pointer, and its draw
    * method renders cell states, position and buttons. All methods share the dirty flag and
    * lastDir, and a press latch (dragState, dragStateB) makes one press act once until the latch
    * is released over a button.
    */

        private static void drawBoard() {
        int i = 0;
    	int levelIdx = 16 - moveCount3;
    	panelA.frameSet.drawFrame(Game.graphics, 0, 61, 100, 0);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                // Zero cells are skipped; 1 and 2 map to frames 4 and 5, placed on a 17 pixel
                // pitch.
                if (tileGrid[col][row] != 0) {
                    if (tileGrid[col][row] == 1) {
                        i = 4;
                    }
                    if (tileGrid[col][row] == 2) {
                        i = 5;
                    }                   
                    panelA.frameSet.drawFrame(Game.graphics, i, 65 + col * 17, 93 + row * 17, 0);
                }
            }
        }
        if (selIndex != -1) {
            panelA.draw();
        }
        if (selectionB != -1) {
            panelB.draw();
        }
        // While key 11 or 5 is held, the cursor sprite is drawn 2 pixels lower to look pressed;
        // for example, cursorRow2 = 1 puts it at y 113 instead of 111.
        if (Game.findReleasedKey() != 11 && Game.findReleasedKey() != 5) {
            Game.sprites[0].drawFrame(Game.graphics, 163, 65 + 17 * cursorCol2 + 6, (93 + 17 * cursorRow2 - 7 + 8), 0);
        } else {
            Game.sprites[0].drawFrame(Game.graphics, 163, 65 + 17 * cursorCol2 + 6, (93 + 17 * cursorRow2 - 7 + 2 + 8), 0);
        }

        // Detects a change of moveCount3 between frames, so boardChanged is raised once per change
        // and not every frame.
        if (lastPage != moveCount3) {
    		boardChanged = true;
            lastPage = moveCount3;
        }
        // Shows the amount left out of 16; for example, moveCount3 = 5 displays 11.
        drawCounter(levelIdx, 138, 106, 36);
    	if (hasBonus2) {            
            Game.sprites[122].drawText(Game.graphics, Game.getSlotString(202), Game.sprites[122].measure(Game.getSlotString(202), 166, 0), 88, 130, 0, 1000, 3);
        }
    }

        private static void updateToggles() {
        // Edge rules: column 0 blocks direction 0, column 4 blocks 1, row 0 blocks 2 and row 4
        // blocks 3. Every other entry is cleared, so a corner blocks two; for example, (0, 4)
        // gives {1, 0, 0, 1}.
        if (currentX == 0) {
            if (currentY == 0) {
                toggleA[0] = 1;
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0 && i != 2) {
                        toggleA[i] = 0;
                    }
                }//点到了左上角
            } else if (currentY == 4) {
                toggleA[0] = 1;
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0 && i != 3) {
                        toggleA[i] = 0;
                    }
                }//点到了左下角
            } else {
                toggleA[0] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 0) {
                        toggleA[i] = 0;
                    }
                }//点到了第一列的中间
            }
        } else if (currentX == 4) {
            if (currentY == 0) {
                toggleA[1] = 1;
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1 && i != 2) {
                        toggleA[i] = 0;
                    }
                }//点到了右上角
            } else if (currentY == 4) {
                toggleA[1] = 1;
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1 && i != 3) {
                        toggleA[i] = 0;
                    }
                }//点到了右下角
            } else {
                toggleA[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 1) {
                        toggleA[i] = 0;
                    }
                }//点到了最后一列中间
            }
        } else {
            if (currentY == 0) {//点到了第一行
                toggleA[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 2) {
                        toggleA[i] = 0;
                    }
                }
            } else if (currentY == 4) {//点到了最后一行
                toggleA[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1 && i != 3) {
                        toggleA[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (toggleA[i] == 1) {
                        toggleA[i] = 0;
                    }
                }
            }
        }
        // Pointer input is read only while the focused item has id 344.
        if ((Game.activePopup != null) && (Game.activePopup.id == 344)) {
            if ((Game.hasSeenIntro) && (dragState == -1)) {
                int ptrX = Game.menuWidth;
                int ptrY = Game.menuHeight;
                // Integer division truncates toward zero, so points just left of or above an
                // origin also give 0, and the ptrX and ptrY comparisons below exclude them. With
                // stepSizeA 30, ptrX = panelAY + 45 gives column 1 and misses the button column.
                int colOuter = ((ptrX - panelAY) / stepSizeA);
                int rowOuter = ((ptrY - panelBaseY) / stepSizeB);
                int colInner = ((ptrX - panelAX) / stepSizeA);
                int rowInner = ((ptrY - panelBaseY) / stepSizeB);
                // Rows 0 to 3 of the button column pick a direction, and deltaAX and deltaAY give
                // the step; the step is applied only when toggleA says it stays on the board.
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelAY) && (ptrY > panelBaseY) && (toggleA[rowOuter] == 0)) {
                    currentX += stepX[rowOuter];
                    currentY += stepY[rowOuter];
                    lastDir = rowOuter;
                    dragState = 1;
                }
                // The mark button is the single cell at column 0, row 0 from panelAX.
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelAX) && (ptrY > panelBaseY) && (moveCount4 >= 0)) {
    				// Only (2, 2) passes both tests, so the centre cell can never be marked;
    				// returning here also skips setting dirty.
    				if(currentX + currentY == 4 && currentX == currentY) return;
                    // Marking decrements moveCount4 and then records the cell at the new index, so
                    // entries fill downward. Unmarking clears the entry at the current index
                    // before giving the count back.
                    if (cellStates[currentX + currentY * 5] == 0 && moveCount4 > 0) {
                        cellStates[currentX + currentY * 5] = 1;
                        moveCount4--;
                        upperRow[moveCount4] = currentX;
                        lowerRow[moveCount4] = currentY;
                    } else if (cellStates[currentX + currentY * 5] != 0) {
                        cellStates[currentX + currentY * 5] = 0;
                        upperRow[moveCount4] = 0;
                        lowerRow[moveCount4] = 0;
                        moveCount4++;
                    }
                    dragState = 1;
                }
            } else if (Game.aboutShown && (dragState != -1)) {
                int ptrX = Game.menuWidth;
                int ptrY = Game.menuHeight;
                int colOuter = ((ptrX - panelAY) / stepSizeA);
                int rowOuter = ((ptrY - panelBaseY) / stepSizeB);
                int colInner = ((ptrX - panelAX) / stepSizeA);
                int rowInner = ((ptrY - panelBaseY) / stepSizeB);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelAY) && (ptrY > panelBaseY)) {
                    dragState = -1;
                }
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelAX) && (ptrY > panelBaseY)) {
                    dragState = -1;
                }
            }
        }
        // dirty stays raised for as long as the latch is set.
        if (dragState != -1) {
            dirty = true;
        }
    }

        private static void drawGridA() {
        // Each cell is a filled circle at gridOrigin + cellStep2 * (column, row), coloured black
        // for 0, then cyan, blue and red for 1 to 3; for example, i = 7 lands at column 2, row 1.
        for (int i = 0; i < 25; i++) {
            if (cellStates[i] == 0) {
                Game.setColor(0);
            } else {
                switch (cellStates[i]) {
                    case 1:
                        Game.setColor(0xffff);
                        break;
                    case 2:
                        Game.setColor(0x55FF);
                        break;
                    case 3:
                        Game.setColor(0xff1100);
                        break;
                }
            }
            Game.fillArc(gridOriginX + cellStep2 * (i % 5), gridOriginY + cellStep2 * (i / 5), cellRadius, cellRadius, 0, 360);
        }
        // The current position is drawn over its cell in yellow, but only while it is inside the
        // 5x5 range.
        if (currentX >= 0 && currentX < 5 && currentY >= 0 && currentY < 5) {
            Game.setColor(0xffff00);
            Game.fillArc(gridOriginX + cellStep2 * currentX, gridOriginY + cellStep2 * currentY, cellRadius, cellRadius, 0, 360);
        }
        
        // Draws the red mark button at panelAX and four direction buttons stacked 30 pixels apart
        // at x 140, each labelled with its index. A direction button is red when usable and black
        // when blocked, and the Times text shows moveCount4.
        for (int i = 0; i < 4; i++) {
          if(i == 0) {
            Game.setColor(0xf00000);
            Game.fillArc(panelAX, 160, 30, 30, 0, 360);
          }
          Game.setColor(0);
          Game.drawText("Times: " + moveCount4, 90, 210, 20);
          if (toggleA[i] == 0) {
            Game.setColor(0xf00000);
          } 
          else {
            Game.setColor(0);
          }
          Game.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
          Game.setColor(0xffffff);
          Game.drawText(i+ "", 150, 170 + i * 30, 20);
   
        }
    }

        private static void updateToggleB() {
        // Same edge rules and latch as updateToggles, but for the 4x4 grid, whose far edge is 3.
        // Cells are indexed currentBX + currentBY * 4 through the shift; for example, (3, 1) is
        // cell 7. Unlike grid A, no cell is excluded from marking.
        if (currentBX == 0) {
            if (currentBY == 0) {
                toggleB[0] = 1;
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0 && i != 2) {
                        toggleB[i] = 0;
                    }
                }//点到了左上角
            } else if (currentBY == 3) {
                toggleB[0] = 1;
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0 && i != 3) {
                        toggleB[i] = 0;
                    }
                }//点到了左下角
            } else {
                toggleB[0] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 0) {
                        toggleB[i] = 0;
                    }
                }//点到了第一列的中间
            }
        } else if (currentBX == 3) {
            if (currentBY == 0) {
                toggleB[1] = 1;
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1 && i != 2) {
                        toggleB[i] = 0;
                    }
                }//点到了右上角
            } else if (currentBY == 3) {
                toggleB[1] = 1;
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1 && i != 3) {
                        toggleB[i] = 0;
                    }
                }//点到了右下角
            } else {
                toggleB[1] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 1) {
                        toggleB[i] = 0;
                    }
                }//点到了最后一列中间
            }
        } else {
            if (currentBY == 0) {
                toggleB[2] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 2) {
                        toggleB[i] = 0;
                    }
                }
            } else if (currentBY == 3) {
                toggleB[3] = 1;
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1 && i != 3) {
                        toggleB[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (toggleB[i] == 1) {
                        toggleB[i] = 0;
                    }
                }
            }
        }
        if ((Game.activePopup != null) && (Game.activePopup.id == 344)) {
            if ((Game.hasSeenIntro) && (dragStateB == -1)) {
                int ptrX = Game.menuWidth;
                int ptrY = Game.menuHeight;
                // The button column x comes from panelBY and the mark cell x from panelBX,
                // mirroring grid A.
                int colOuter = ((ptrX - panelBY) / stepSizeBX);
                int rowOuter = ((ptrY - panelBBaseY) / stepSizeBY);
                int colInner = ((ptrX - panelBX) / stepSizeBX);
                int rowInner = ((ptrY - panelBBaseY) / stepSizeBY);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelBY) && (ptrY > panelBBaseY) && (toggleB[rowOuter] == 0)) {
                    currentBX += stepXB[rowOuter];
                    currentBY += stepYB[rowOuter];
                    lastDir = rowOuter;
                    dragStateB = 1;
                }
                // Same downward fill as grid A, with moveCountB serving as both the count and the
                // index into pathBX and colSums.
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelBX) && (ptrY > panelBBaseY) && (moveCountB >= 0)) {
                    if (cellStatesB[currentBX + (currentBY << 2)] == 0 && moveCountB > 0) {
                        cellStatesB[currentBX + (currentBY << 2)] = 1;
                        moveCountB--;
                        upperShortRow[moveCountB] = currentBX;
                        lowerShortRow[moveCountB] = currentBY;
                    } else if (cellStatesB[currentBX + (currentBY << 2)] != 0) {
                        cellStatesB[currentBX + (currentBY << 2)] = 0;
                        upperShortRow[moveCountB] = 0;
                        lowerShortRow[moveCountB] = 0;
                        moveCountB++;
                    }
                    dragStateB = 1;
                }
            } else if (Game.aboutShown && (dragStateB != -1)) {
                int ptrX = Game.menuWidth;
                int ptrY = Game.menuHeight;
                int colOuter = ((ptrX - panelBY) / stepSizeBX);
                int rowOuter = ((ptrY - panelBBaseY) / stepSizeBY);
                int colInner = ((ptrX - panelBX) / stepSizeBX);
                int rowInner = ((ptrY - panelBBaseY) / stepSizeBY);
                if ((colOuter == 0) && (rowOuter < 4) && (ptrX > panelBY) && (ptrY > panelBBaseY)) {
                    dragStateB = -1;
                }
                if ((colInner == 0) && (rowInner == 0) && (ptrX > panelBX) && (ptrY > panelBBaseY)) {
                    dragStateB = -1;
                }
            }
        }
        if (dragStateB != -1) {
            dirty = true;
        }
    }

        private static void drawGridB() {
        // Uses the same colours as grid A written in decimal, placed at gridOriginB + cellStepB *
        // (i % 4, i / 4); for example, i = 6 is column 2, row 1.
        for (int i = 0; i < 16; i++) {
            if (cellStatesB[i] == 0) {
                Game.setColor(0);
            } else {
                switch (cellStatesB[i]) {
                    case 1:
                        Game.setColor(65535);
                        break;
                    case 2:
                        Game.setColor(22015);
                        break;
                    case 3:
                        Game.setColor(16716032);
                        break;
                }
            }
            Game.fillArc(gridOriginBX + cellStepB * (i % 4), gridOriginBY + cellStepB * (i / 4), cellRadiusB, cellRadiusB, 0, 360);
        }
        if (currentBX >= 0 && currentBX < 4 && currentBY >= 0 && currentBY < 4) {
            Game.setColor(16776960);
            Game.fillArc(gridOriginBX + cellStepB * currentBX, gridOriginBY + cellStepB * currentBY, cellRadiusB, cellRadiusB, 0, 360);
        }
        // Button layout and Times text match grid A but read toggleB and moveCountB.
        for (int i = 0; i < 4; i++) {
          if(i == 0) {
            Game.setColor(0xf00000);
            Game.fillArc(panelBX, 160, 30, 30, 0, 360);
          }
          Game.setColor(0);
          Game.drawText("Times: " + moveCountB, 90, 210, 20);
          if (toggleB[i] == 0) {
            Game.setColor(0xf00000);
          } 
          else {
            Game.setColor(0);
          }
          Game.fillArc(140, 160 + i * 30, 30, 30, 0, 360);
          Game.setColor(0xffffff);
          Game.drawText(i+ "", 150, 170 + i * 30, 20);
        }
    }
  //reset
  private static void resetState() {
    // Empties the route by length only: roadPoint entries stay in place, but drawPath reads just
    // the first roadSize3; blinkTimer is not cleared.
    roadSize3=0;
    dirty=false;
    cursorRow3=0;
    cursorCol3=0;
    flashError=false;
  }

        private static void updateCursor() {
        // Per call, moves and clamps the node cursor; on key 11 or 5 it snaps to a node and edits
        // the route, then recounts the turns left and handles quitting and the error blink.
        int key3 = Game.findReleasedKey();
        // Back and cancel move cursorCol3 (vertical), while select and confirm move cursorRow3
        // (horizontal).
        if (Game.isUpRepeated()) {
            cursorCol3--;
        }
        if (Game.isLeftRepeated()) {
            cursorRow3--;
        }
        if (Game.isRightRepeated()) {
            cursorRow3++;
        }
        if (Game.isDownRepeated()) {
            cursorCol3++;
        }
        // limit
        if (cursorCol3 < 0) {
            cursorCol3 = 0;
        }
        // Both indices are clamped to 0 through boardSize2 - 1, so the cursor stays on drawn
        // nodes.
        if (cursorCol3 > boardSize2 - 1) {
            cursorCol3 = boardSize2 - 1;
        }
        if (cursorRow3 < 0) {
            cursorRow3 = 0;
        }
        if (cursorRow3 > boardSize2 - 1) {
            cursorRow3 = boardSize2 - 1;
        }
        if (key3 == 11 || key3 == 5) {
            // Cursor nodes are offset by one cell from the board origin, matching drawCells;
            // cursorRow3 = 2 with boardCell 20 gives px = boardX + 60.
            int px = boardX + boardCell * (cursorRow3 + 1);//cell x pos
            int py = boardY + boardCell * (cursorCol3 + 1);

            int startX = px;
            // px and py are whole multiples of boardCell from the origin, so both offsets are 0
            // here and colIdx is cursorRow3 + 1, which is 3 in that example.
            int offX = (px - boardX) % boardCell;
            int offY = (py - boardY) % boardCell;
            int colIdx = (startX - boardX) / boardCell;
            int rowIdx = (py - boardY) / boardCell;

            // snap to the nearest grid point when close enough
            boolean valid3 = false;
            // A point counts only if it lies within 12 pixels of a grid line on both axes; when
            // both line tests on an axis hold, the second, farther line wins.
            if (!(offX > 12 && offX + 12 < boardCell) && !(offY > 12 && offY + 12 < boardCell)) {
                valid3 = true;
                if (offX <= 12) {
                    snapX = boardX + boardCell * colIdx;
                }
                if (offX + 12 >= boardCell) {
                    snapX = boardX + boardCell * (colIdx + 1);
                }
                if (offY <= 12) {
                    snapY = boardY + boardCell * rowIdx;
                }
                if (offY + 12 >= boardCell) {
                    snapY = boardY + boardCell * (rowIdx + 1);
                }
            }
            
            if (valid3) {
                dirty = true;
                // The +1 and +2 match the cursor box in drawCells, drawn at (x - 6, y - 5) with
                // size 15, so route nodes fall at about its centre.
                int pointX = snapX + 1;
                int pointY = snapY + 2;

                int nx = pointX;
                int ny = pointY;

                // node count not reach the limit
                addNode:
                if (roadSize3 < rowNumMax - 1) {
                    if (roadSize3 == 0) {
                        roadPoint[0][0] = nx;
                        roadPoint[0][1] = ny;
                        roadSize3++;
                    } else if (roadSize3 > 0) {
                        // Pressing on the last node again changes nothing.
                        if (roadPoint[roadSize3 - 1][0] != nx || roadPoint[roadSize3 - 1][1] != ny) {
                            if (roadSize3 >= 2) {
                                // Moving back onto the second-to-last node undoes the last step:
                                // the last node is set to -1 and dropped.
                                if (roadPoint[roadSize3 - 2][0] == nx && roadPoint[roadSize3 - 2][1] == ny) {
                                    roadPoint[roadSize3 - 1][0] = -1;
                                    roadPoint[roadSize3 - 1][1] = -1;
                                    roadSize3--; // remove last node
                                    break addNode;                                
                                }
                                // If the new point lies on the line through the last two nodes,
                                // the last node is moved instead of adding one, so a straight run
                                // stays one segment. For example, nodes (10,10), (30,10) and a
                                // press at (50,10) leave (10,10), (50,10).
                                boolean canMove3 = isCollinear(nx, ny, roadPoint[roadSize3 - 2][0], roadPoint[roadSize3 - 2][1], roadPoint[roadSize3 - 1][0], roadPoint[roadSize3 - 1][1]);
                                if (canMove3) {
                                    roadPoint[roadSize3 - 1][0] = nx;
                                    roadPoint[roadSize3 - 1][1] = ny;
                                    break addNode;
                                }
                            }

                            // Any other point starts a new segment and is accepted only while
                            // pageTarget, as left by the previous call, is above 0; otherwise it
                            // is refused and flagged when key 11 or 5 is pressed.
                            if (pageTarget <= 0) {
                                int checkkey = Game.findReleasedKey();
                                if (checkkey == 11 || checkkey == 5) {
                                    flashError = true;
                                }
                              
                            } else {
                                roadPoint[roadSize3][0] = nx;
                                roadPoint[roadSize3][1] = ny;
                                roadSize3++;
                            }
                        }
                    } else {
                   
                        roadSize3++;
                    }
                }

                // Once the route has at least two nodes, every snapped press calls switchState(1,
                // 61, false).
                if (roadSize3 > 1) {
                    Game.startMusic(1, 61, false);
                }
            }
        }
        
        // Turns left equal turnLimit - 1 minus each interior node where the path is not straight;
        // turnLimit 3 with two bends gives 0, so the next bend is refused.
        pageTarget = turnLimit-1;
        // each bend along the path uses up one of the remaining turns
        if (roadSize3 >= 3) {
               for (int i = 1; i < roadSize3 - 1; i++) {
               boolean canMove3 = isCollinear(roadPoint[i][0], roadPoint[i][1], roadPoint[i-1][0],
                                            roadPoint[i-1][1], roadPoint[i+1][0], roadPoint[i+1][1]);
                    if ( canMove3 == false) {
                        pageTarget--;
                        
                    }
                }
            }
            
            
      //  quit 
      if (key3 == 17 || (Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304)) { 
         // Key 17, or an action while the item with id 304 has focus, clears the route, drops the
         // focus and calls switchState(1, 64, false).
         resetState();
          active = false;
         dialog2 = null;
        Game.activePopup = null;
        Game.startMusic(1, 64, false);
        }
     if (flashError == true) {
        // The error flag lasts 21 calls of this method, then blinkTimer restarts from 0.
        blinkTimer++;
            if (blinkTimer > 20) {
               blinkTimer = 0;
               flashError = false;
            }
        }

    }

        private static void drawCells() {
        // Outer-ring nodes use frame 1 and inner nodes frame 0; the loop index i is horizontal, so
        // the red 15 pixel box marks the node where i equals cursorRow3.
        for (int i = 0; i < boardSize2; i++) {
            for (int j1 = 0; j1 < boardSize2; j1++) {
                if (!(i > 0 && i < boardSize2 - 1 && j1 > 0 && j1 < boardSize2 - 1)) {
                    Game.sprites[103].drawFrame(Game.graphics, 1, boardX + boardCell * (i + 1), boardY + boardCell * (j1 + 1), 0);
                } else {
                    Game.sprites[103].drawFrame(Game.graphics, 0, boardX + boardCell * (i + 1), boardY + boardCell * (j1 + 1), 0);
                }
                if (i == cursorRow3 && j1 == cursorCol3) {
                   Game.graphics.setColor(0xFF0000);
                  Game.graphics.drawRect(boardX + boardCell * (i + 1) - 7 + 1, boardY + boardCell * (j1 + 1) - 7 + 2, 15, 15);
                }
            }
        }
    }

        private static void drawPath() {
        // At least two nodes are needed to draw anything, because the loop runs to roadSize3 - 1.
        if (roadSize3 < 1) {
            return;
        }
        // Connect each points on the screen.
        for (int i = 0; i < roadSize3 - 1; i++) {
           // Each segment is drawn in red five times, shifted one pixel left, up, down and right,
           // giving a stroke about three pixels wide.
           Game.setColor(0xFF0000);
           Game.drawLine(roadPoint[i][0] - 1, roadPoint[i][1], roadPoint[i + 1][0] - 1, roadPoint[i + 1][1]); // left 
           Game.drawLine(roadPoint[i][0], roadPoint[i][1] - 1, roadPoint[i + 1][0], roadPoint[i + 1][1] - 1); // up
           Game.drawLine(roadPoint[i][0], roadPoint[i][1], roadPoint[i + 1][0], roadPoint[i + 1][1]); // middle
           Game.drawLine(roadPoint[i][0], roadPoint[i][1] + 1, roadPoint[i + 1][0], roadPoint[i + 1][1] + 1); // down
           Game.drawLine(roadPoint[i][0] + 1, roadPoint[i][1], roadPoint[i + 1][0] + 1, roadPoint[i + 1][1]); // right
       }
    }

  /**
   * Returns true when the cross product of (p - n) and (l - n) is zero, which happens for points
   * on one line and whenever two of them are equal. For example, n (0,0), p (2,0), l (5,0) gives
   * 2*0 - 5*0 = 0, true, while l (2,3) gives 2*3 - 2*0 = 6, false.
   */
  private static boolean isCollinear(int nx, int ny, int px, int py, int lx, int ly) {
    int vectorX_p = px - nx;
    int vectorY_p = py - ny;
    int vectorX_l = lx - nx;  
    int vectorY_l = ly - ny;  
    //cross product
    int cross = vectorX_p * vectorY_l - vectorX_l * vectorY_p;
    //check if is one line
    if (cross == 0) {
        return true;
    }
    return false;
 }

/**
 * Clears the selection and per-level counters and restores fixed defaults: flagAF 100 and anchor
 * (88, 110).
 */
private static void resetBoard() {
    // Must run before pointCount is zeroed below, since it clears exactly the pointCount entries
    // in use.
    for (int i = 0; i < pointCount; i++) {
        selectedCells[i][0] = -1;
        selectedCells[i][1] = -1;
    }
    if (hitCounts != null) {
        // Clears as many entries as the current level's row of levelCells has, and is skipped
        // while hitCounts is null.
        for (int i = 0; i < cutShapes[levelIndex3].length; i++) {
            hitCounts[i] = 0;
        }
    }
   
    isLost = false;
    drawingLine = false;
    
    flagAF = 100;
    pointCount = 0;
    hintLevel = 0;
    dirty = false;

    anchorX = 88;
    anchorY = 110;
}

    /*
    * Runs two small puzzle screens that share static state: a cutting screen, where a cursor draws
    * straight strokes across the polygon `FrameSink.cutShapes[levelIndex3]`, and a painting screen,
    * where a palette slot is picked and applied to convex regions from `FrameSink.paintRegions`. Each
    * screen has an update method that reads keys once per frame and changes the fields, and render
    * methods that draw only from those fields. A stroke that crosses the polygon's outline exactly
    * twice becomes a cut, stored as two vertices, with at most three cuts. Both screens leave through
    * key 17, or an action on the focus with code 304, which clears the event fields and switches to
    * state 1.
    */

    /**
     * Moves the cursor, opens or closes a stroke on key 11 or 5, and turns a closed stroke into a
     * cut when it crosses the outline exactly twice.
     */
    private static void updateDrawing() {
        int pressed = Game.findReleasedKey();
        
        // Copied before the cursor moves, so the end used below is last frame's cursor position.
        endX2 = anchorX;
        endY = anchorY;
        if (Game.isUpRepeated()) {
            // Each move is refused if it would leave the open box 5 < x < 171 and 50 < y < 195.
            if (anchorY - 2 > 50) {
                anchorY -= 2;
            }
        }

        if (Game.isDownRepeated()) {
            if (anchorY + 2 < 195) {
                anchorY += 2;
            }
        }

        if (Game.isLeftRepeated()) {
            if (anchorX - 2 > 5) {
                anchorX -= 2;
            }
        }

        if (Game.isRightRepeated()) {
            if (anchorX + 2 < 171) {
                anchorX += 2;
            }
        }

        if (pressed == 11 || pressed == 5) {
            if (!drawingLine) {
                dirty = true;
                drawingLine = true;
                startX = anchorX;
                startY = anchorY;
            } else {
                drawingLine = false;
                
                int hits = 0;
                int[][] seq;
                int hitEdge;
                seq = new int[2][2];
                hitEdge = -1;
                int intersectCount = 0;
                // With all six vertices used, closing another stroke only shows the failure
                // message.
                if (pointCount >= 6) {
                    isLost = true;
                } else if (startX != -1 && startX != -1) {
                    int ix = 0;
                    boolean isCross = false;
                    // Tests every edge of the polygon, with the modulo joining the last vertex
                    // back to the first.
                    while (ix < FrameSink.cutShapes[levelIndex3].length) {
                        int vi2 = (ix + 1) % FrameSink.cutShapes[levelIndex3].length;
                        isCross = segmentsCross(startX, startY, endX2, endY,
                                FrameSink.cutShapes[levelIndex3][ix][0], FrameSink.cutShapes[levelIndex3][ix][1],
                                FrameSink.cutShapes[levelIndex3][vi2][0], FrameSink.cutShapes[levelIndex3][vi2][1]);
                        if (isCross) {
                            // Integer line-line intersection. The denominators cannot be zero,
                            // because a strict crossing rules out parallel lines. Example: a
                            // stroke (0,0)-(10,10) and an edge (0,10)-(10,0) give hitX = -1000 /
                            // -200 = 5 and hitY = 1000 / 200 = 5.
                            int x1 = startX;
                            int y1 = startY;
                            int x2 = endX2;
                            int y2 = endY;
                            int x3 = FrameSink.cutShapes[levelIndex3][ix][0];
                            int y3 = FrameSink.cutShapes[levelIndex3][ix][1];
                            int x4 = FrameSink.cutShapes[levelIndex3][vi2][0];
                            int y4 = FrameSink.cutShapes[levelIndex3][vi2][1];
                            // point where the stroke meets this edge of the shape
                            hitX = ((x2 - x1) * (x3 - x4) * (y3 - y1) - x3 * (x2 - x1) * (y3 - y4)
                                    + x1 * (y2 - y1) * (x3 - x4))
                                    / ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
                            hitY = ((y2 - y1) * (y3 - y4) * (x3 - x1) - y3 * (y2 - y1) * (x3 - x4)
                                    + y1 * (x2 - x1) * (y3 - y4))
                                    / ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
                            hits++;
                            hitEdge = ix;
                            hitCounts[hitEdge]++;
                            // `seq` keeps the crossing points in edge order for the two-hit case
                            // below.
                            seq[intersectCount][0] = hitX;
                            seq[intersectCount][1] = hitY;
                            intersectCount++;
                        }
                        ix++;
                    }
                    // Two crossings mean the stroke passed right through the shape, so both points
                    // become one cut.
                    if (hits == 2) {
                        addVertex(seq[0][0], seq[0][1]);
                        addVertex(seq[1][0], seq[1][1]);
                    } else if (hitEdge != -1) {
                        hitCounts[hitEdge]--;
                    }
                }
                // Clearing the start leaves no open stroke, whether or not a cut was kept.
                startX = -1;
                startY = -1;
            }
        }

        // Leaves the cutting screen after `resetBoard` and clears the pending event before the
        // state switch.
        if (pressed == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetBoard();
            hasEvent = false;
            pendingEvent = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }

        if (isLost) {
            failTimer++;
            // The message clears on the 21st update after it appears.
            if (failTimer > 20) {
                failTimer = 0;
                isLost = false;
            }
        }
    }

    private static void renderTrace() {
        // Two vertices make one cut, so this is the number of cuts left. For example, pointCount 2
        // gives (6-2)>>1 = 2.
        int barCenterX = (6 - pointCount) >> 1;
        if (hintLevel != barCenterX) {
            boardChanged = true;
            hintLevel = barCenterX;
        }
        drawCounter(barCenterX, 138, 106, 36);
        Game.sprites[106].drawFrame(Game.graphics, FrameSink.cutShapeFrames[levelIndex3], FrameSink.cutShapeOrigins[levelIndex3][0], FrameSink.cutShapeOrigins[levelIndex3][1], 0);
        for (int i = 0; i < dots.length; i++) {
            Game.sprites[106].drawFrame(Game.graphics, 0, dots[i][0], dots[i][1], 0);
        }
        Game.setDrawColor(255);
        // Draws each finished cut from a vertex pair. The bound pointCount-1 skips a lone last
        // vertex.
        for (int s = 0; s < pointCount - 1; s += 2) {
            drawSegment(selectedCells[s][0], selectedCells[s][1], selectedCells[s + 1][0], selectedCells[s + 1][1]);
        }
        // The open stroke is three one-pixel-offset dashed lines, which thickens it like
        // `drawSegment`.
        if (drawingLine) {
            Game.sprites[106].drawFrame(Game.graphics, 9, startX, startY, 0);
            drawDashedLine(startX, startY, endX2, endY, 20);
            drawDashedLine(startX - 1, startY, endX2 - 1, endY, 20);
            drawDashedLine(startX, startY - 1, endX2, endY - 1, 20);
        }
        if (isLost) {
            Game.sprites[122].drawText(Game.graphics, Game.getSlotString(202), Game.sprites[122].measure(Game.getSlotString(202), 166, 0), 88, 130, 0, 1000, 3);
        }
        // Draws the cursor sprite offset by (-4,-16) from the anchor point.
        Game.sprites[0].drawFrame(Game.graphics, 163, anchorX - 4, anchorY - 16, 0);
}
    
    // true when the two segments strictly cross each other
    private static boolean segmentsCross(int segX1, int segX2, int segXY1,
            int segXY2, int segXX1, int segXX2, int segYX2, int segYY1) {
        // d1 and d2 give the side of each edge end relative to the stroke's line. If they are on
        // the same side, or one touches the line (product >= 0), there is no strict crossing.
        long d1 = (long) (segX1 - segXX1) * (segXY2 - segXX2) - (segX2 - segXX2) * (segXY1 - segXX1);
        long d2 = (long) (segX1 - segYX2) * (segXY2 - segYY1) - (segX2 - segYY1) * (segXY1 - segYX2);
        if (d1 * d2 >= 0) return false;
        // d3 and d4 do the same test with the roles swapped, so touching or collinear segments
        // always return false.
        long d3 = (long) (segXX1 - segX1) * (segYY1 - segX2) - (segXX2 - segX2) * (segYX2 - segX1);
        long d4 = (long) (segXX1 - segXY1) * (segYY1 - segXY2) - (segXX2 - segXY2) * (segYX2 - segXY1);
        return d3 * d4 < 0;
    }

    private static void addVertex(int x, int y) {
        // Past six vertices, extra points are dropped without notice.
        if (pointCount >= 6) return;
        selectedCells[pointCount][0] = x;
        selectedCells[pointCount][1] = y;
        pointCount++;
    }

    // draws a line three pixels thick
    private static void drawSegment(int x1, int y1, int x2, int y2) {
        Game.drawLine(x1, y1, x2, y2);
        Game.drawLine(x1 - 1, y1, x2 - 1, y2);
        Game.drawLine(x1, y1 - 1, x2, y2 - 1);
    }

    private static void drawDashedLine(int x1, int y1, int x2, int y2, int segs) {
        // The step is truncated, so the dashes stop at x1+segs*dx. Example: a 45-pixel span with
        // 20 segs gives dx 2 and ends 5 pixels short.
        int dx = (x2 - x1) / segs;
        int dy = (y2 - y1) / segs;
        for (int d2 = 0; d2 < segs; d2++) {
            // Only even steps are drawn, which leaves gaps of one step between dashes.
            if (d2 % 2 == 0)
                Game.drawLine(x1 + d2 * dx, y1 + d2 * dy,
                        x1 + (d2 + 1) * dx, y1 + (d2 + 1) * dy);
        }
    }
    
    /**
     * Returns the painting screen to no slot held and every region unpainted.
     */
    private static void resetSelection2() {
        dirty = false;
        selectedSlot = -1;
        for (int i = 0; i < orders.length; i++) {
            orders[i] = -1;
        }
    }

    /**
     * Moves the painting cursor, picks a palette slot, or paints the region under the cursor, and
     * handles the exit key.
     */
    private static void updateShapeSelection() {
        int pressed = Game.findReleasedKey();

        // Moves four pixels at a time, within the same open box as the cutting cursor.
        if (Game.isUpRepeated()) {
            if (optionY - 4 > 50) {
                optionY -= 4;
            }
        }

        if (Game.isDownRepeated()) {
            if (optionY + 4 < 195) {
                optionY += 4;
            }
        }

        if (Game.isLeftRepeated()) {
            if (optionX - 4 > 5) {
                optionX -= 4;
            }
        }

        if (Game.isRightRepeated()) {
            if (optionX + 4 < 171) {
                optionX += 4;
            }
        }

        // Key 11 or 5, or focus code 358, acts at the cursor's current position.
        if (pressed == 11 || pressed == 5 || (Game.activePopup != null && Game.activePopup.id == 358)) {
            Game.playMusic(17);
            shapeX = optionX;
            shapeY = optionY;
            if (pointInRect(shapeX, shapeY, 48, 70, 80, 60)) {
                // Cells are 40 wide and 20 tall in two columns. Example: (100,95) gives row
                // (95-70)/20 = 1 and column (100-48)/40 = 1, so slot 2*1+1 = 3.
                selectedSlot = 2 * ((shapeY - 70) / 20) + (shapeX - 48) / 40;
                // The inclusive rectangle edges can yield slots past the palette, so anything
                // above 4 is cancelled and the rest of this update is skipped.
                if (selectedSlot > 4) {
                    selectedSlot = -1;
                    return;
                }
            } else if (selectedSlot != -1 && selectedSlot < 5 &&
                pointInRect(shapeX, shapeY, 28, 130, 120, 60)) {
                // Painting needs a held slot and a press inside the canvas box 28..148 by
                // 130..190.
                int px2 = shapeX;
                int py2 = shapeY;
                int x = px2;
                int[] crosses = new int[4];
                int found = -1;

                // find the region whose edges all lie on the same side of the point
                for (int p = 0; p < FrameSink.paintRegions.length; p++) {
                    // Zeroed per region so that a triangle's unused fourth entry stays 0.
                    for (int q = 0; q < 4; q++) crosses[q] = 0;
                    for (int r = 0; r < FrameSink.paintRegions[p].length; r++) {
                        int nx = (r + 1) % FrameSink.paintRegions[p].length;
                        crosses[r] = crossProduct(x, py2,
                                FrameSink.paintRegions[p][r][0], FrameSink.paintRegions[p][r][1],
                                FrameSink.paintRegions[p][nx][0], FrameSink.paintRegions[p][nx][1]);
                    }
                    // The point is inside a convex region when every edge's cross product has the
                    // same strict sign, which works for either winding. A point on an edge gives 0
                    // and counts as outside.
                    if (FrameSink.paintRegions[p].length == 3) {
                        if ((crosses[0] > 0 && crosses[1] > 0 && crosses[2] > 0) ||
                                (crosses[0] < 0 && crosses[1] < 0 && crosses[2] < 0)) {
                            found = p;
                            break;
                        }
                    }
                    if (FrameSink.paintRegions[p].length == 4) {
                        if ((crosses[0] > 0 && crosses[1] > 0 && crosses[2] > 0 && crosses[3] > 0) ||
                                (crosses[0] < 0 && crosses[1] < 0 && crosses[2] < 0 && crosses[3] < 0)) {
                            found = p;
                            break;
                        }
                    }
                }

                // Only the first matching region is painted, and a later press on it replaces its
                // slot.
                if (found != -1) {
                    orders[found] = selectedSlot;
                }
            }
        }

        // While a slot is held, `dirty` stays set every update.
        if (selectedSlot != -1) {
            dirty = true;
        }

        if (pressed == 17 || Game.aboutShown && Game.activePopup != null && Game.activePopup.id == 304) {
            resetSelection2();
            hasEvent = false;
            pendingEvent = null;
            Game.activePopup = null;
            Game.startMusic(1, 64, false);
        }
    }
    
    /**
     * Lays out palette frames 15+i with the same two-column grid that the slot formula reads.
     * Frame 20 marks the held slot.
     */
    private static void drawShapeOptions() {
        for (int i = 0; i < FrameSink.paintColors.length; i++) {
            Game.sprites[89].drawFrame(Game.graphics, 15 + i, 48 + (i % 2) * 40, 70 + 20 * (i / 2), 0);
        }
        if (selectedSlot != -1) {
            Game.sprites[89].drawFrame(Game.graphics, 20, 48 + (selectedSlot % 2) * 40, 70 + 20 * (selectedSlot / 2), 0);
        }
    }

    /**
     * Fills each region with its chosen palette color, or 16777215 when unpainted, then outlines
     * it with thick segments.
     */
    private static void drawShapes() {
        for (int i = 0; i < FrameSink.paintRegions.length; i++) {
            int color = -1;
            if (orders[i] != -1) {
                color = FrameSink.paintColors[orders[i]];
            }
            int[][] vertexInfo = FrameSink.paintRegions[i];
            int colorId = color;
            int[][] shape = vertexInfo;
            if (colorId != -1) {
                Game.setDrawColor(colorId);
            } else {
                Game.setDrawColor(16777215);
            }
            if (shape.length == 3) {
                Game.fillTriangle(shape[0][0], shape[0][1], shape[1][0], shape[1][1], shape[2][0], shape[2][1]);
                Game.setDrawColor(255);
                for (int k2 = 0; k2 < 3; k2++) {
                    int nk = (k2 + 1) % 3;
                    drawSegment(shape[k2][0], shape[k2][1], shape[nk][0], shape[nk][1]);
                }
            } else if (shape.length == 4) {
                // A quadrilateral is filled as the fan 0-1-2 plus 2-3-0, which covers it fully
                // only when it is convex.
                Game.fillTriangle(shape[0][0], shape[0][1], shape[1][0], shape[1][1], shape[2][0], shape[2][1]);
                Game.fillTriangle(shape[2][0], shape[2][1], shape[3][0], shape[3][1], shape[0][0], shape[0][1]);
                Game.setDrawColor(255);
                for (int k2 = 0; k2 < 4; k2++) {
                    int nk = (k2 + 1) % 4;
                    drawSegment(shape[k2][0], shape[k2][1], shape[nk][0], shape[nk][1]);
                }
            }
        }
    }

    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        // Both edges are inclusive, so a width rw covers rw+1 columns.
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }
 
    // true when the point lies in the box spanned by the two corners
    private static boolean rectsOverlap(int px, int py, int x1, int y1, int x2, int y2) {
        int w1;
        int left1;
        // The corners may come in any order. Example: (10,5) and (2,8) give left 2, top 5, width 8
        // and height 3.
        if (x1 < x2) {
            w1 = x2 - x1;
            left1 = x1;
        } else {
            w1 = x1 - x2;
            left1 = x2;
        }
        int h1;
        int top1;
        if (y1 < y2) {
            h1 = y2 - y1;
            top1 = y1;
        } else {
            h1 = y1 - y2;
            top1 = y2;
        }
        return pointInRect(px, py, left1, top1, w1, h1);
    }

    /**
     * Cross product of (x2-x1, y2-y1) and (x3-x1, y3-y1). Its sign tells which side of the line
     * from (x2,y2) to (x3,y3) the point (x1,y1) lies on, and it is 0 when the three points are
     * collinear.
     */
    private static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
        return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
    }

    private static boolean isCollinear2(int x1, int y1, int x2, int y2, int x3, int y3) {
        // The same cross product as `crossProduct`, true only when the three points lie on one
        // line.
        return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0;
    }
}
