/*
 * Runs one puzzle encounter as a static state machine: update() advances it once per tick and
 * render() draws it, and both switch on state. start() primes the fields and enters state 3, where
 * drawIntro() counts the score down. State 2 loads assets one step per tick, state 4 shows the
 * scrollable description, state 6 takes digit, choice or jug-pouring input, state 8 judges the
 * answer and drains the score, and state 9 calls finish(). Handlers request transitions through
 * nextState or fadeInState, which the end of update() turns into a fade. All state is static and
 * shared with GameCanvas and PuzzleData, so one encounter runs at a time.
 */
import java.util.Random;

/**
 * Columns read from each PuzzleData.puzzles row are: 0 for the puzzle type, 1 for an optional
 * image sheet (-1 for none), 2 for a starting answer, 3 for an index into the type's own tables,
 * and 6, which must be 0 for the submit icon to be drawn in state 6.
 */
final class PuzzleScreen implements PuzzleData
{
    /**
     * The values used are 1 (set briefly inside start()), 3 (score intro), 2 (loading), 4
     * (description), 6 (input), 8 (result) and 9 (finish). render() draws nothing for 1.
     */
    public static int          state;
    /**
     * Zero means no transition is pending. A nonzero value set during update() arms a fade at the
     * end of that call, and a later update() copies it into state and clears it.
     */
    private static int         nextState;
    /**
     * Set only when loading ends. Unlike nextState, it is written into state at the end of the
     * same update() call, and the fade it arms is cleared on a later call.
     */
    private static int         fadeInState;
    /**
     * Type 1 is digit entry, 3 is multiple choice and 4 is the three-jug pouring game. Every
     * per-type switch in this class ignores any other value.
     */
    private static int         puzzleType;
    public static int          puzzleIndex;
    /**
     * Loading step 21 overwrites the column-2 value with the entry from the type's own answer
     * table. State 8 compares the input against it.
     */
    private static int         answer;
    public static int          puzzleNumber;
    /**
     * Decided in state 8 and read by finish(). It stays false from start() when the player quits,
     * so quitting is recorded like a failure.
     */
    private static boolean     solved;
    /**
     * Marks that an answer was handed to state 8 for evaluation. State 8 re-evaluates it on every
     * tick until the result is handled.
     */
    private static boolean     submitted;
    private static boolean     quit;
    private static boolean     retry;
    /**
     * Counts update() calls spent in state 2 and selects which asset group loads. It is not reset
     * on a retry, so a second pass through state 2 starts past every load step.
     */
    private static int         loadStep;
    /**
     * Divisor for the progress bar. With 23, the bar is full at loadStep 22 (96*23/23 = 96) and
     * the blinking prompt replaces it from step 23 (96*24/23 = 100).
     */
    private static int         loadSteps;
    /**
     * The sprite passed to start(); kept public for other screens.
     */
    public static Sprite       caller;
    /**
     * On a failed finish, this sprite gets flag 0x100 when its id is 105.
     */
    private static Sprite      linkedSprite;
    public static int          testLevel;
    /**
     * Bit 0x4 of the puzzle's flags as start() found it (0 in test mode). finish() ORs it back
     * after rewriting the flag word.
     */
    private static int         savedSolvedBit;
    /**
     * Per-type sprites: the choice boxes for type 3 and the three jug sprites for type 4. finish()
     * nulls the entries.
     */
    private static Sprite[]    items;
    /**
     * Both arrays have two entries. Index 0 is animated when the answer is right and index 1 when
     * it is wrong.
     */
    private static Sprite[]    resultIcons;
    private static Sprite[]    resultLabels;
    private static Animation   dialogAnim;
    private static Animation   upArrow;
    private static Animation   downArrow;
    private static Animation   cursorAnim;
    private static boolean     transitionActive;
    private static boolean     fading;
    private static boolean     skipped;
    public static boolean      active = false;
    public static boolean      showHeader;
    private static int         fadeAlpha;
    /**
     * Indexed by puzzleType, so types must stay below 5. A 1 means the player already went from
     * the description to the input for that type; start() copies it into introShown.
     */
    public static int[]        introSeen = new int[5];
    private static boolean     introShown;
    private static boolean     menuAllowed;
    private static boolean     defaultInput;
    private static boolean     showConfirm;
    /**
     * Dirty flag shared by update() and render(). When false, render() clears the screen and
     * repaints the static layer, then sets it true. update() sets it false whenever what is shown
     * changes.
     */
    public static boolean      drawn = false;
    private static boolean     showMoveLimit = false;
    private static int         moveLimitTimer;
    /**
     * Incremented by start() only when the puzzle has neither bit 0x4 nor bit 0x8 set. finish()
     * sets one of those bits on a non-retry exit, so each puzzle counts once.
     */
    public static int          encountered;
    public static int          solvedCount;
    /**
     * bounceValue rests at 150. A counted move swings it up to 250 in steps of bounceSpeed and
     * back down (see render's jug case).
     */
    private static int         bounceValue;
    private static int         bounceSpeed;
    private static boolean     bouncing;
    /**
     * Ticks spent with the jug levels in a winning state. Submission happens once it exceeds 15.
     */
    private static int         successDelay = 0;
    public static boolean      stateChanged = false;
    /**
     * Consecutive intro setups in which score already sits at the floor, maxScore minus three
     * penalties. From the second one on, displayScore equals score, so the countdown is skipped.
     */
    private static int         minScoreStreak = 0;
    private static int         introTicks = 0;
    private static int         maxScore;
    /**
     * Award for this attempt: maxScore minus penalty times failCounts capped at 3. For example, 50
     * with penalty 5 and two failures gives 40. State 8 drains it into totalPoints one point per
     * tick.
     */
    private static int         score;
    private static int         penalty;
    /**
     * Score shown when the intro countdown begins. drawIntro() steps it down to score.
     */
    private static int         displayScore;
    /**
     * Score before state 8 starts draining it. It sets how many result ticks must pass before a
     * solved result may be dismissed.
     */
    private static int         initialScore;
    /**
     * Running total across puzzles. It grows by one for each point drained from score.
     */
    public static int          totalPoints = 0;
    /**
     * Wrong answers per puzzle index, raised in state 8. Puzzle indices used with it must stay
     * below 16.
     */
    public static int[]        failCounts = new int[16];
    /**
     * Text entry 4100 + 5*puzzleIndex, scrolled 30 characters at a time across the top band in
     * state 6.
     */
    private static String      tickerText;
    /**
     * scrollLine is the page number in the description. firstLine is the first wrapped line drawn.
     * lineCount is the number of wrapped lines. scrollTop and scrollThumb are kept inside the
     * range that render() clamps to.
     */
    private static int         scrollLine;
    private static int         lineOffset;
    private static int         firstLine;
    private static int         scrollTop;
    private static int         scrollThumb;
    private static int         lineCount;
    /**
     * Ticks to wait, counted down by 6 per tick. State 8 starts counting resultTicks only when it
     * reaches 0.
     */
    private static int         delay;
    /**
     * x of the hint string that scrolls along the bottom strip in state 4.
     */
    private static int         hintScrollX;
    /**
     * True when state 6 accepts key 19 as a submit. Type 1 sets it when any digit is entered and
     * type 3 when a choice is made. Jug puzzles only ever clear it and submit on their own.
     */
    private static boolean     hasInput;
    private static int         frames;
    /**
     * tickerPos is the first shown character. tickerPause holds the text still and offsets it
     * right while nonzero. The ticker advances at most every 200 ms, timed by lastTickerTime.
     */
    private static int         tickerPos;
    private static int         tickerPause;
    /**
     * marqueeX, marqueeIndex and marqueeCount drive the rotating bottom strip in state 6.
     * marqueeWrapped tells render() to switch to the next string.
     */
    private static int         marqueeX;
    private static int         ticks;
    private static boolean     marqueeWrapped;
    private static int         marqueeIndex;
    private static int         marqueeCount;
    private static long        lastTickerTime;
    /**
     * Number typed in input mode 0, built one decimal digit at a time.
     */
    private static int         enteredNumber;
    /**
     * The four digits typed in input mode 1, read as HHMM.
     */
    private static int[]       timeDigits;
    /**
     * Digit limit: 6 in mode 0 and 4 in mode 1.
     */
    private static int         maxDigits;
    private static int         digitCount;
    private static boolean     locked;
    public static boolean      confirmChoice;
    /**
     * One flag word per puzzle, sized from PuzzleData.puzzles. finish() sets bit 0x4 after a solve
     * and bit 0x8 after a failure; getFlags() returns the word.
     */
    public static int[]        puzzleFlags;
    /**
     * Which overlay is open: 0 for none, 1 for the quit confirmation. While it is nonzero, states
     * 4 and 6 hand input to updateDialog().
     */
    public static int          dialog;
    private static boolean     resultHandled;
    /**
     * Whether the "try again" choice is shown in state 8. retryChoice is its highlighted answer,
     * true for the upper option.
     */
    public static boolean      retryDialog;
    private static int         resultTicks;
    private static boolean     skipCountdown;
    public static boolean      retryChoice;
    private static int         numberPuzzle;
    private static int         inputMode;
    /**
     * Selected keypad cell. Cells 0 to 4 enter digits 1 to 5, cells 5 to 8 enter 6 to 9, cell 9
     * enters 0, and cell 10 deletes.
     */
    private static int         keyCursor;
    private static boolean     keyPressed;
    /**
     * Vertical shift of the keypad and display: 0 for puzzle 0 and -20 otherwise, set in render().
     */
    private static int         padOffset;
    private static int         choicePuzzle;
    private static int         choiceLayout;
    private static int         chosen;
    private static int         choiceCursor;
    private static int         choiceCount;
    /**
     * Current fill of each of the three jugs. Each level stays between 0 and the matching entry of
     * jugCapacities.
     */
    private static int[]       jugLevels;
    private static int[]       jugCapacities;
    private static int         jugPuzzle;
    /**
     * pickedJug is the jug chosen this tick. sourceJug and targetJug hold the two halves of a
     * pour. pouringJug is the jug whose pour animation is playing. All use -1 for none.
     */
    private static int         pickedJug;
    private static int         pouringJug;
    /**
     * Counted pours, capped at 99.
     */
    private static int         moves;
    private static int         sourceJug;
    private static int         targetJug;
    private static int         jugCursor;
    private static boolean     pourDone;
    
    static {
        new Random();
        scrollLine = 0;
        lineOffset = 0;
        scrollTop = 130;
        scrollThumb = 130;
        lineCount = 0;
        delay = 20;
        hintScrollX = 108;
        hasInput = false;
        marqueeWrapped = false;
        marqueeIndex = 0;
        marqueeCount = 2;
        locked = false;
        confirmChoice = false;
        puzzleFlags = new int[PuzzleData.puzzles.length];
        resultTicks = 0;
        skipCountdown = false;
        retryChoice = false;
        keyCursor = 0;
        keyPressed = false;
        padOffset = 0;
        jugCursor = 0;
        pourDone = false;
    }
    
    /**
     * Begins puzzle n. It captures the solved bit, reads the type and default answer, clears
     * per-attempt flags, counts a first encounter and clears the keys. It leaves state at 3, so
     * the next update() computes the intro score. n must index PuzzleData.puzzles, and also
     * failCounts for the score lookups. callerSprite and linked are kept for other screens and for
     * finish().
     */
    public static void start(final int n, final Sprite callerSprite, final Sprite linked) {
        // Captured before anything changes, so finish() can put the solved bit back.
        PuzzleScreen.savedSolvedBit = (PuzzleScreen.puzzleFlags[n] & 0x4);
        PuzzleScreen.puzzleIndex = n;
        PuzzleScreen.puzzleType = PuzzleData.puzzles[n][0];
        PuzzleScreen.answer = PuzzleData.puzzles[n][2];
        PuzzleScreen.submitted = false;
        PuzzleScreen.solved = false;
        PuzzleScreen.quit = false;
        PuzzleScreen.retry = false;
        PuzzleScreen.state = 1;
        PuzzleScreen.dialog = 0;
        PuzzleScreen.transitionActive = false;
        PuzzleScreen.fading = false;
        // Restores the per-type "seen" mark. finish() writes it back on a non-retry exit.
        PuzzleScreen.introShown = (PuzzleScreen.introSeen[PuzzleScreen.puzzleType] == 1);
        PuzzleScreen.loadStep = 0;
        PuzzleScreen.loadSteps = 23;
        // Same values finish() restores.
        PuzzleScreen.scrollTop = 115;
        PuzzleScreen.scrollThumb = 115;
        PuzzleScreen.firstLine = 0;
        // The test-mode skip counter starts over for each puzzle.
        GameCanvas.cheatCount = 0;
        PuzzleScreen.skipped = false;
        // Loading step 24 clears menuAllowed for skippable puzzles, which turns off the quit
        // dialog in state 4.
        PuzzleScreen.menuAllowed = true;
        PuzzleScreen.showConfirm = true;
        PuzzleScreen.defaultInput = true;
        PuzzleScreen.caller = callerSprite;
        PuzzleScreen.linkedSprite = linked;
        // Counts the puzzle only if it has been neither solved (0x4) nor failed (0x8).
        if ((PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] & 0x4) == 0x0 && (PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] & 0x8) == 0x0) {
            ++PuzzleScreen.encountered;
        }
        // Test mode drops the saved solved bit, so finish() can set it again and count the solve.
        if (GameCanvas.testMode) {
            PuzzleScreen.savedSolvedBit = 0;
            PuzzleScreen.testLevel = 5;
        }
        GameCanvas.resetKeys();
        GameCanvas.setSoftKeys(-1, -1, false);
        // Replaces the 1 set above. State 3's setup block then runs on the next update() when
        // GameCanvas.stateInit is set.
        PuzzleScreen.state = 3;
    }
    
    /**
     * Draws the intro card: the puzzle label and number, title, score line and totalPoints. The
     * score line holds displayScore for ticks 0 to 7, then counts down one point per four ticks.
     * For example, displayScore 20 and score 18 show 20 until tick 7, 19 for ticks 8 to 11 and 18
     * for ticks 12 to 15. From tick 16 the final branch shows score and requests state 2.
     */
    private static void drawIntro() {
        GameCanvas.setColor(0);
        GameCanvas.fillRect(0, 0, 128, 128);
        GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 90, 0, 10, 0);
        GameCanvas.drawText(22, 0, GameCanvas.getString(65) + " " + GameCanvas.getString(66) + " " + PuzzleScreen.puzzleNumber, 64, 24, 17);
        GameCanvas.drawText(21, 1, GameCanvas.getString(131 + PuzzleScreen.puzzleIndex), 64, 36, 17);
        GameCanvas.sheets[21].setPalette(0);
        GameCanvas.sheets[21].setLeading(2);
        final String label = GameCanvas.getText(85);
        // the displayed score counts down from the previous value to the current one
        if ((PuzzleScreen.introTicks >> 2) - 1 <= 0) {
            final String line = label + ": " + PuzzleScreen.displayScore + "/" + PuzzleScreen.maxScore;
            GameCanvas.sheets[21].drawWrapped(GameCanvas.graphics, line, GameCanvas.sheets[21].wrapText(line, 108, 0), 64, 52, 0, 1000, 17);
        }
        else if ((PuzzleScreen.introTicks >> 2) - 1 <= PuzzleScreen.displayScore - PuzzleScreen.score && PuzzleScreen.displayScore != PuzzleScreen.score) {
            final String line = label + ": " + (PuzzleScreen.displayScore - (PuzzleScreen.introTicks >> 2) + 1) + "/" + PuzzleScreen.maxScore;
            GameCanvas.sheets[21].drawWrapped(GameCanvas.graphics, line, GameCanvas.sheets[21].wrapText(line, 108, 0), 64, 52, 0, 1000, 17);
        }
        else {
            final String line = label + ": " + PuzzleScreen.score + "/" + PuzzleScreen.maxScore;
            GameCanvas.sheets[21].drawWrapped(GameCanvas.graphics, line, GameCanvas.sheets[21].wrapText(line, 108, 0), 64, 52, 0, 1000, 17);
            // drawIntro() also runs while loading. Without this check, state 2 would queue a
            // transition to itself on every frame.
            if (PuzzleScreen.state != 2) {
                PuzzleScreen.nextState = 2;
            }
        }
        // The total line is drawn in every branch.
        final String line = GameCanvas.getText(86) + " " + PuzzleScreen.totalPoints;
        GameCanvas.sheets[21].drawWrapped(GameCanvas.graphics, line, GameCanvas.sheets[21].wrapText(line, 108, 0), 62, 84, 0, 1000, 17);
    }
    
    /**
     * Advances one tick. While a fade is pending it only steps the fade and returns. Otherwise it
     * runs the handler for state, then arms a fade if the handler set nextState or fadeInState. If
     * both are set, fadeAlpha ends at -16777216 and the next call still swaps to nextState,
     * because that branch is tested first.
     */
    public static void update() {
        if (PuzzleScreen.fading) {
            if (PuzzleScreen.nextState != 0) {
                // fadeAlpha moves by -4194304 per call until this test fails. A fade-out starts at
                // 0, which is not below -12582912, so the swap to nextState happens on the next
                // call.
                if (PuzzleScreen.fadeAlpha != -16777216 && PuzzleScreen.fadeAlpha < -16777216 - -4194304) {
                    PuzzleScreen.fadeAlpha += -4194304;
                    return;
                }
                PuzzleScreen.fading = false;
                PuzzleScreen.state = PuzzleScreen.nextState;
                // stateChanged tells other code that a swap just happened. This class only sets
                // it.
                PuzzleScreen.stateChanged = true;
                PuzzleScreen.nextState = 0;
                return;
            }
            else if (PuzzleScreen.fadeInState != 0) {
                // A fade-in starts at -16777216, which is not above -4194304. So fading ends on
                // the next call, and state already equals fadeInState.
                if (PuzzleScreen.fadeAlpha != 0 && PuzzleScreen.fadeAlpha > -4194304) {
                    PuzzleScreen.fadeAlpha -= -4194304;
                    return;
                }
                PuzzleScreen.fading = false;
                PuzzleScreen.fadeInState = 0;
                return;
            }
            else {
                return;
            }
        }
        else {
            switch (PuzzleScreen.state) {
                // Loading: each call handles the asset group for the current loadStep, then
                // increments loadStep. Assets are spread over ticks while drawIntro() keeps
                // counting down.
                case 2: {
                    GameCanvas.setSoftKeys(-1, -1, false);
                    // The intro countdown keeps running while assets load.
                    ++PuzzleScreen.introTicks;
                    GameCanvas.loadPack("/7");
                    switch (PuzzleScreen.loadStep) {
                        // Steps 3, 9 and 15 do no work, so the default branch's key check does not
                        // run on them.
                        case 3:
                        case 9:
                        case 15: {
                            break;
                        }
                        case 6: {
                            // Cleared first so a puzzle with no image (column 1 is -1) does not
                            // inherit the previous puzzle's sheet. render() draws sheets[15]
                            // whenever it is non-null.
                            GameCanvas.sheets[15] = null;
                            if (PuzzleData.puzzles[PuzzleScreen.puzzleIndex][1] != -1) {
                                GameCanvas.sheets[15] = GameCanvas.loadSheet(PuzzleData.puzzles[PuzzleScreen.puzzleIndex][1], 1, true, false);
                                break;
                            }
                            break;
                        }
                        case 12: {
                            // Sheets load only if absent. Animations are created once and then
                            // re-aimed each time. finish() nulls cursorAnim and the arrows, so the
                            // next puzzle recreates them.
                            if (GameCanvas.sheets[11] == null) {
                                GameCanvas.sheets[11] = GameCanvas.loadSheet(11, 1, true, false);
                            }
                            if (PuzzleScreen.cursorAnim == null) {
                                PuzzleScreen.cursorAnim = new Animation(GameCanvas.sheets[11], 0, 0);
                            }
                            PuzzleScreen.cursorAnim.setPosition(3, 23);
                            if (PuzzleScreen.upArrow == null) {
                                PuzzleScreen.upArrow = new Animation(GameCanvas.sheets[2], 0, 0);
                            }
                            if (PuzzleScreen.downArrow == null) {
                                PuzzleScreen.downArrow = new Animation(GameCanvas.sheets[2], 0, 0);
                            }
                            PuzzleScreen.downArrow.setAction(28, -1);
                            PuzzleScreen.downArrow.setPosition(64, 107);
                            PuzzleScreen.upArrow.setAction(27, -1);
                            break;
                        }
                        case 18: {
                            if (GameCanvas.sheets[0] == null) {
                                GameCanvas.sheets[0] = GameCanvas.loadSheet(0, 1, true, false);
                            }
                            // Result sprites are rebuilt on every load, so finish() on a retry can
                            // reset their actions.
                            PuzzleScreen.resultIcons = new Sprite[2];
                            PuzzleScreen.resultLabels = new Sprite[2];
                            Image sheet;
                            if (GameCanvas.sheets[0] == null) {
                                sheet = GameCanvas.loadSheet(0, 1, true, false);
                            }
                            else {
                                sheet = GameCanvas.sheets[0];
                            }
                            for (int i = 0; i < 2; ++i) {
                                PuzzleScreen.resultIcons[i] = new Sprite();
                                PuzzleScreen.resultIcons[i].anim = new Animation(sheet, 0, 0);
                                PuzzleScreen.resultLabels[i] = new Sprite();
                                PuzzleScreen.resultLabels[i].anim = new Animation(GameCanvas.sheets[0], 0, 0);
                            }
                            // Label 0 uses action 30 at y 46 and label 1 uses action 31 at y 64.
                            // The retry path in finish() repeats these four calls.
                            PuzzleScreen.resultLabels[0].anim.setAction(30, 1);
                            PuzzleScreen.resultLabels[0].anim.setPosition(64, 46);
                            PuzzleScreen.resultLabels[1].anim.setAction(31, 1);
                            PuzzleScreen.resultLabels[1].anim.setPosition(64, 64);
                            break;
                        }
                        case 21: {
                            // Per-type setup. The type's table index comes from column 3 of the
                            // puzzle row, and the answer from that type's own table.
                            switch (PuzzleScreen.puzzleType) {
                                case 1: {
                                    if (GameCanvas.sheets[12] == null) {
                                        GameCanvas.sheets[12] = GameCanvas.loadSheet(12, 1, true, false);
                                    }
                                    PuzzleScreen.numberPuzzle = PuzzleData.puzzles[PuzzleScreen.puzzleIndex][3];
                                    // Mode 0 is a free number of up to six digits. Mode 1 is a
                                    // four-digit HHMM time. Any other mode keeps the maxDigits of
                                    // the previous number puzzle.
                                    PuzzleScreen.inputMode = PuzzleData.inputModes[PuzzleScreen.numberPuzzle];
                                    PuzzleScreen.answer = PuzzleData.numberAnswers[PuzzleScreen.numberPuzzle];
                                    // Entry starts empty, and the time digits are reallocated as
                                    // zeros.
                                    PuzzleScreen.enteredNumber = 0;
                                    PuzzleScreen.timeDigits = new int[4];
                                    PuzzleScreen.digitCount = 0;
                                    switch (PuzzleScreen.inputMode) {
                                        case 0: {
                                            PuzzleScreen.maxDigits = 6;
                                            break;
                                        }
                                        case 1: {
                                            PuzzleScreen.maxDigits = 4;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    PuzzleScreen.defaultInput = false;
                                    break;
                                }
                                case 3: {
                                    PuzzleScreen.choicePuzzle = PuzzleData.puzzles[PuzzleScreen.puzzleIndex][3];
                                    PuzzleScreen.choiceLayout = PuzzleData.choiceLayouts[PuzzleScreen.choicePuzzle];
                                    PuzzleScreen.answer = PuzzleData.choiceAnswers[PuzzleScreen.choicePuzzle];
                                    // One sprite per row of the puzzle's position table, so
                                    // choiceCount equals the number of positions. State 6 also
                                    // touches items 0 to 2 without a count check, so at least
                                    // three choices are needed.
                                    PuzzleScreen.choiceCount = PuzzleData.choicePositions[PuzzleScreen.choicePuzzle].length;
                                    PuzzleScreen.items = new Sprite[PuzzleScreen.choiceCount];
                                    for (int i = 0; i < PuzzleScreen.choiceCount; ++i) {
                                        PuzzleScreen.items[i] = new Sprite();
                                        PuzzleScreen.items[i].id = i;
                                        PuzzleScreen.items[i].x = PuzzleData.choicePositions[PuzzleScreen.choicePuzzle][i][0];
                                        // Table y values are scaled by 128/320 with integer
                                        // division. For example, 160 becomes 64 and 100 becomes
                                        // 40.
                                        PuzzleScreen.items[i].y = PuzzleData.choicePositions[PuzzleScreen.choicePuzzle][i][1] * 128 / 320;
                                        PuzzleScreen.items[i].flags = 0;
                                        PuzzleScreen.items[i].slot = i;
                                        PuzzleScreen.items[i].anim = new Animation(GameCanvas.sheets[11], 0, 0);
                                        PuzzleScreen.items[i].anim.setAction(2, 1);
                                        // Layout 1 shifts the animation 49 right and 10 up from
                                        // the item position. Layouts 0 and 2 use the position
                                        // unchanged.
                                        if (PuzzleScreen.choiceLayout == 1) {
                                            PuzzleScreen.items[i].anim.setPosition(PuzzleScreen.items[i].x + 42 + 7, PuzzleScreen.items[i].y + 32 - 22);
                                        }
                                        else if (PuzzleScreen.choiceLayout == 0) {
                                            PuzzleScreen.items[i].anim.setPosition(PuzzleScreen.items[i].x, PuzzleScreen.items[i].y);
                                        }
                                        else if (PuzzleScreen.choiceLayout == 2) {
                                            PuzzleScreen.items[i].anim.setPosition(PuzzleScreen.items[i].x, PuzzleScreen.items[i].y);
                                        }
                                    }
                                    // -1 means nothing is chosen yet.
                                    PuzzleScreen.chosen = -1;
                                    PuzzleScreen.choiceCursor = 0;
                                    break;
                                }
                                case 4: {
                                    if (GameCanvas.sheets[14] == null) {
                                        GameCanvas.sheets[14] = GameCanvas.loadSheet(14, 1, true, false);
                                    }
                                    // Three sprites whose sheet is later used to draw each jug's
                                    // fill.
                                    PuzzleScreen.items = new Sprite[3];
                                    for (int i = 0; i < 3; ++i) {
                                        PuzzleScreen.items[i] = new Sprite();
                                        PuzzleScreen.items[i].anim = new Animation(GameCanvas.sheets[14], 0, 0);
                                        // Resets each jug's y in the shared PuzzleData table to
                                        // 70. Picking a source jug writes a raised y into this
                                        // same table.
                                        PuzzleData.jugPositions[i][1] = 70;
                                    }
                                    PuzzleScreen.jugPuzzle = PuzzleData.puzzles[PuzzleScreen.puzzleIndex][3];
                                    PuzzleScreen.jugLevels = new int[3];
                                    // Jug 0 starts full at its capacity and the others empty.
                                    // resetJugs() repeats this.
                                    PuzzleScreen.jugLevels[0] = PuzzleData.jugCapacityTable[PuzzleScreen.jugPuzzle][0];
                                    PuzzleScreen.jugLevels[1] = 0;
                                    PuzzleScreen.jugLevels[2] = 0;
                                    PuzzleScreen.jugCapacities = new int[3];
                                    PuzzleScreen.jugCapacities[0] = PuzzleData.jugCapacityTable[PuzzleScreen.jugPuzzle][0];
                                    PuzzleScreen.jugCapacities[1] = PuzzleData.jugCapacityTable[PuzzleScreen.jugPuzzle][1];
                                    PuzzleScreen.jugCapacities[2] = PuzzleData.jugCapacityTable[PuzzleScreen.jugPuzzle][2];
                                    // The level the win check compares jug 0 (and jug 1 for jug
                                    // puzzle 0) against.
                                    PuzzleScreen.answer = PuzzleData.jugTargets[PuzzleScreen.jugPuzzle];
                                    PuzzleScreen.pickedJug = -1;
                                    PuzzleScreen.sourceJug = -1;
                                    PuzzleScreen.targetJug = -1;
                                    PuzzleScreen.moves = 0;
                                    PuzzleScreen.successDelay = 0;
                                    PuzzleScreen.pouringJug = -1;
                                    PuzzleScreen.bounceValue = 150;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        // Re-derives the intro score in one chained assignment. maxScore is parsed
                        // from entry 4097 + 5*index, then score and initialScore both become
                        // maxScore minus the 4098 entry times the failure count capped at 3.
                        // penalty keeps the value set in state 3.
                        case 24: {
                            // Makes state 4's setup block run when loading hands over.
                            GameCanvas.stateInit = true;
                            PuzzleScreen.initialScore = (PuzzleScreen.score = (PuzzleScreen.maxScore = Integer.parseInt(GameCanvas.getText(4097 + PuzzleScreen.puzzleIndex * 5))) - Integer.parseInt(GameCanvas.getText(4098 + PuzzleScreen.puzzleIndex * 5)) * ((PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] <= 3) ? PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] : 3));
                            // Skippable puzzles lose the quit dialog. State 8 also sends their
                            // failures straight to a retry.
                            if (isSkippable(PuzzleScreen.puzzleIndex)) {
                                PuzzleScreen.menuAllowed = false;
                                break;
                            }
                            break;
                        }
                        // Steps without a case arrive here, but the key is only acted on past step
                        // 24, once every asset group has loaded. finish() does not reset loadStep
                        // on a retry, so a second pass through loading lands here at once, and
                        // these resets are what clear the previous attempt's input.
                        default: {
                            final int key = GameCanvas.getKey();
                            if ((key == 5 || key == 11) && PuzzleScreen.loadStep > 24) {
                                switch (PuzzleScreen.puzzleType) {
                                    case 1: {
                                        PuzzleScreen.enteredNumber = 0;
                                        PuzzleScreen.digitCount = 0;
                                        PuzzleScreen.timeDigits = new int[4];
                                        PuzzleScreen.hasInput = false;
                                        PuzzleScreen.drawn = false;
                                        break;
                                    }
                                    case 3: {
                                        resetChoice();
                                        break;
                                    }
                                    case 4: {
                                        resetJugs();
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                // A fade-in goes straight to the description. The end of this
                                // update() writes 4 into state.
                                PuzzleScreen.fadeInState = 4;
                                PuzzleScreen.showHeader = true;
                                GameCanvas.keyCommand = null;
                                GameCanvas.stateInit = true;
                                // Makes the description's delay run down from 40.
                                PuzzleScreen.delay = 40;
                                break;
                            }
                            break;
                        }
                    }
                    // Runs on every loading tick, after the step's own work.
                    GameCanvas.loadingStep();
                    ++PuzzleScreen.loadStep;
                    // Ready for state 8 on this attempt.
                    PuzzleScreen.resultHandled = false;
                    break;
                }
                // Score intro. The setup block runs once per entry when GameCanvas.stateInit is
                // set, then introTicks feeds drawIntro().
                case 3: {
                    if (GameCanvas.stateInit) {
                        PuzzleScreen.transitionActive = true;
                        PuzzleScreen.maxScore = Integer.parseInt(GameCanvas.getText(4097 + PuzzleScreen.puzzleIndex * 5));
                        PuzzleScreen.penalty = Integer.parseInt(GameCanvas.getText(4098 + PuzzleScreen.puzzleIndex * 5));
                        // Failures cost penalty each, capped at three. For example, maxScore 50,
                        // penalty 5 and failCounts 2 give score 40.
                        PuzzleScreen.score = PuzzleScreen.maxScore - PuzzleScreen.penalty * ((PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] <= 3) ? PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] : 3);
                        // displayScore is the score one failure earlier, so the countdown shows
                        // the latest penalty. With the numbers above, displayScore is 45. At four
                        // or more failures it equals score and nothing counts down.
                        if (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] <= 1) {
                            PuzzleScreen.displayScore = PuzzleScreen.maxScore;
                        }
                        else if (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] > 1 && PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] <= 3) {
                            PuzzleScreen.displayScore = PuzzleScreen.maxScore - (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] - 1) * PuzzleScreen.penalty;
                        }
                        else {
                            PuzzleScreen.displayScore = PuzzleScreen.maxScore - 3 * PuzzleScreen.penalty;
                        }
                        // Entry 4096 + 5*index is the displayed puzzle number. The five
                        // consecutive entries per puzzle hold the number, max score, penalty,
                        // description and ticker text.
                        PuzzleScreen.puzzleNumber = Integer.parseInt(GameCanvas.getText(4096 + PuzzleScreen.puzzleIndex * 5));
                        PuzzleScreen.initialScore = PuzzleScreen.score;
                        PuzzleScreen.introTicks = 0;
                        if (PuzzleScreen.score == PuzzleScreen.maxScore - PuzzleScreen.penalty * 3) {
                            ++PuzzleScreen.minScoreStreak;
                        }
                        else {
                            PuzzleScreen.minScoreStreak = 0;
                        }
                        if (PuzzleScreen.minScoreStreak >= 2) {
                            PuzzleScreen.displayScore = PuzzleScreen.score;
                        }
                        GameCanvas.stateInit = false;
                    }
                    // Incremented on every tick, including the first, so drawIntro() reads a tick
                    // count.
                    ++PuzzleScreen.introTicks;
                    break;
                }
                // Description screen. An open dialog takes over all input.
                case 4: {
                    if (PuzzleScreen.dialog != 0) {
                        updateDialog();
                        break;
                    }
                    if (GameCanvas.stateInit) {
                        GameCanvas.setSoftKeys(4, -3, false);
                        PuzzleScreen.cursorAnim.setAction(1, -1);
                        PuzzleScreen.frames = 0;
                        PuzzleScreen.ticks = 0;
                        PuzzleScreen.drawn = false;
                        // The ticker is shown in state 6 but set up here, so it restarts each time
                        // the description is shown.
                        PuzzleScreen.tickerText = GameCanvas.getString(4100 + PuzzleScreen.puzzleIndex * 5);
                        PuzzleScreen.tickerPos = 0;
                        PuzzleScreen.tickerPause = 20;
                        PuzzleScreen.lastTickerTime = System.currentTimeMillis();
                        PuzzleScreen.marqueeX = 108;
                        if (PuzzleScreen.upArrow != null) {
                            // Puzzle 0's text box sits lower (render() clips it from y 78 instead
                            // of 38), so its up arrow moves down by 40.
                            if (PuzzleScreen.puzzleIndex == 0) {
                                PuzzleScreen.upArrow.setPosition(64, 73);
                            }
                            else {
                                PuzzleScreen.upArrow.setPosition(64, 33);
                            }
                        }
                        GameCanvas.stateInit = false;
                    }
                    // From 40, the delay reaches 0 after seven ticks (40 - 6*7 = -2, clamped).
                    PuzzleScreen.delay -= 6;
                    if (PuzzleScreen.delay < 0) {
                        PuzzleScreen.delay = 0;
                    }
                    // The page step is 3 + lineOffset lines: 2 for puzzle 0 and 6 for the rest.
                    // render() sets its own values (0 or 3) before drawing, and this line puts the
                    // update-side value back on every tick.
                    PuzzleScreen.lineOffset = ((PuzzleScreen.puzzleIndex == 0) ? -1 : 3);
                    if (PuzzleScreen.upArrow != null) {
                        PuzzleScreen.upArrow.update(GameCanvas.frameDelta);
                    }
                    if (PuzzleScreen.downArrow != null) {
                        PuzzleScreen.downArrow.update(GameCanvas.frameDelta);
                    }
                    final int key = GameCanvas.getKey();
                    // Keys 1 and 8 step back one page. firstLine moves only while above 0, and a
                    // real page change forces a redraw.
                    if (key == 1 || key == 8) {
                        if (PuzzleScreen.firstLine > 0) {
                            PuzzleScreen.firstLine = PuzzleScreen.firstLine - 2 - 1 - PuzzleScreen.lineOffset;
                        }
                        --PuzzleScreen.scrollLine;
                        if (PuzzleScreen.scrollLine < 0) {
                            PuzzleScreen.scrollLine = 0;
                        }
                        else {
                            PuzzleScreen.drawn = false;
                        }
                        // The thumb position is scaled by the page count, with a zero count
                        // replaced by 1 to avoid dividing by zero.
                        PuzzleScreen.scrollThumb = 78 + 80 * PuzzleScreen.scrollLine / ((PuzzleScreen.lineCount / (2 + PuzzleScreen.lineOffset) == 0) ? 1 : (PuzzleScreen.lineCount / (2 + PuzzleScreen.lineOffset)));
                        // The shift by 3 multiplies by 8. For example, line height plus gap 10 at
                        // page 2 gives 78 - 160 = -82, which render() then clamps.
                        PuzzleScreen.scrollTop = 78 - ((GameCanvas.sheets[20].getLineHeight() + GameCanvas.sheets[20].getLineGap()) * PuzzleScreen.scrollLine << 3);
                        GameCanvas.keyRepeat = false;
                    }
                    // Keys 2 and 14 step forward one page. For example, with lineCount 10 and a
                    // step of 6, firstLine goes from 0 to 6 and then stays there, since 12 is not
                    // below 10. scrollLine is capped at lineCount / (2 + lineOffset).
                    if (key == 2 || key == 14) {
                        if (PuzzleScreen.firstLine + 2 + 1 + PuzzleScreen.lineOffset < PuzzleScreen.lineCount) {
                            PuzzleScreen.firstLine = PuzzleScreen.firstLine + 2 + 1 + PuzzleScreen.lineOffset;
                        }
                        ++PuzzleScreen.scrollLine;
                        if (PuzzleScreen.scrollLine >= PuzzleScreen.lineCount / (2 + PuzzleScreen.lineOffset)) {
                            PuzzleScreen.scrollLine = PuzzleScreen.lineCount / (2 + PuzzleScreen.lineOffset);
                        }
                        else {
                            PuzzleScreen.drawn = false;
                        }
                        PuzzleScreen.scrollThumb = 78 + 80 * PuzzleScreen.scrollLine / ((PuzzleScreen.lineCount >> 3 == 0) ? 1 : (PuzzleScreen.lineCount >> 3));
                        PuzzleScreen.scrollTop = 78 - ((GameCanvas.sheets[20].getLineHeight() + GameCanvas.sheets[20].getLineGap()) * PuzzleScreen.scrollLine << 3);
                        GameCanvas.keyRepeat = false;
                    }
                    // Key 19 moves to the input screen and marks the intro as seen for this type.
                    if (key == 19) {
                        if (!PuzzleScreen.introShown) {
                            PuzzleScreen.transitionActive = false;
                            PuzzleScreen.introShown = true;
                        }
                        PuzzleScreen.nextState = 6;
                        GameCanvas.releaseKeys();
                        GameCanvas.keyCommand = null;
                        GameCanvas.stateInit = true;
                    }
                    // Key 17 opens the quit confirmation unless loading step 24 turned the menu
                    // off. The default answer is "no".
                    if (key == 17 && PuzzleScreen.menuAllowed) {
                        PuzzleScreen.confirmChoice = false;
                        PuzzleScreen.dialog = 1;
                        PuzzleScreen.transitionActive = false;
                        GameCanvas.keyCommand = null;
                        GameCanvas.stateInit = true;
                        break;
                    }
                    break;
                }
                // Input screen. On each entry the setup block rebuilds number entry from empty, so
                // going back to the description discards typed digits.
                case 6: {
                    if (PuzzleScreen.dialog != 0) {
                        updateDialog();
                        break;
                    }
                    if (GameCanvas.stateInit) {
                        PuzzleScreen.firstLine = 0;
                        GameCanvas.setSoftKeys(2, -3, false);
                        PuzzleScreen.cursorAnim.setAction(1, -1);
                        PuzzleScreen.frames = 0;
                        PuzzleScreen.ticks = 0;
                        switch (PuzzleScreen.puzzleType) {
                            case 1: {
                                PuzzleScreen.keyCursor = 0;
                                PuzzleScreen.enteredNumber = 0;
                                PuzzleScreen.digitCount = 0;
                                PuzzleScreen.timeDigits = new int[4];
                                PuzzleScreen.hasInput = false;
                                PuzzleScreen.drawn = false;
                                PuzzleScreen.drawn = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        PuzzleScreen.drawn = false;
                        GameCanvas.stateInit = false;
                    }
                    ++PuzzleScreen.frames;
                    ++PuzzleScreen.ticks;
                    // The label lets a refused digit break out of the whole type switch. That
                    // skips the redraw, the hasInput update and cursor movement for the tick.
                    input: switch (PuzzleScreen.puzzleType) {
                        case 1: {
                            final int key = GameCanvas.getKey();
                            final int digitKey = GameCanvas.getKey();
                            // Keys 6 to 15 map to digits 0 to 9 in order. Every other key gives
                            // -1.
                            int digit = (digitKey == 6) ? 0 : ((digitKey == 7) ? 1 : ((digitKey == 8) ? 2 : ((digitKey == 9) ? 3 : ((digitKey == 10) ? 4 : ((digitKey == 11) ? 5 : ((digitKey == 12) ? 6 : ((digitKey == 13) ? 7 : ((digitKey == 14) ? 8 : ((digitKey == 15) ? 9 : -1)))))))));
                            // the on-screen keypad cursor overrides the digit; position 10 is delete
                            if (PuzzleScreen.keyCursor < 10) {
                                if (PuzzleScreen.keyCursor == 9) {
                                    digit = 0;
                                }
                                else {
                                    digit = PuzzleScreen.keyCursor + 1;
                                }
                            }
                            // Keys 11 and 5 press the highlighted cell. render() clears keyPressed
                            // after drawing it.
                            if (key == 11 || key == 5) {
                                PuzzleScreen.keyPressed = true;
                                GameCanvas.playSound(8);
                            }
                            // Deleting is done by pressing cell 10 or by key 17. It does nothing
                            // while the entry is empty. In mode 0, 1234 becomes 123; in mode 1,
                            // the last filled slot goes back to 0.
                            if ((PuzzleScreen.keyPressed && PuzzleScreen.keyCursor == 10 || key == 17) && PuzzleScreen.digitCount > 0) {
                                switch (PuzzleScreen.inputMode) {
                                    case 0: {
                                        PuzzleScreen.enteredNumber /= 10;
                                        --PuzzleScreen.digitCount;
                                        break;
                                    }
                                    case 1: {
                                        --PuzzleScreen.digitCount;
                                        PuzzleScreen.timeDigits[PuzzleScreen.digitCount] = 0;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                GameCanvas.keyCommand = null;
                                PuzzleScreen.drawn = false;
                            }
                            // Appending requires the previous frame to have been drawn. render()
                            // then clears keyPressed, so each press adds at most one digit.
                            if (PuzzleScreen.keyPressed && PuzzleScreen.keyCursor < 10 && PuzzleScreen.drawn) {
                                switch (PuzzleScreen.inputMode) {
                                    case 0: {
                                        // While below the limit, digits are appended. At the
                                        // limit, the last digit is replaced: 123456 followed by 7
                                        // gives 123457.
                                        if (PuzzleScreen.digitCount < PuzzleScreen.maxDigits) {
                                            if (digit != -1) {
                                                // A leading zero is refused, so enteredNumber never
                                                // gains zero digits that count toward digitCount
                                                // while its value stays 0.
                                                if (digit == 0 && PuzzleScreen.enteredNumber == 0) {
                                                    break input;
                                                }
                                                PuzzleScreen.enteredNumber = PuzzleScreen.enteredNumber * 10 + digit;
                                                ++PuzzleScreen.digitCount;
                                            }
                                            break;
                                        }
                                        if (digit != -1) {
                                            PuzzleScreen.enteredNumber = PuzzleScreen.enteredNumber / 10 * 10 + digit;
                                        }
                                        break;
                                    }
                                    case 1: {
                                        if (PuzzleScreen.digitCount < PuzzleScreen.maxDigits) {
                                            if (digit != -1) {
                                                // These checks keep the time valid: the first hour
                                                // digit can be at most 2, the hour at most 23, and
                                                // the tens of minutes at most 5. For example, after
                                                // 2, a 4 would make 24 and is refused; after 1, any
                                                // digit fits.
                                                if (PuzzleScreen.digitCount == 0 && digit * 10 >= 24 || PuzzleScreen.digitCount == 1 && PuzzleScreen.timeDigits[0] * 10 + digit >= 24 || PuzzleScreen.digitCount == 2 && digit * 10 >= 60) {
                                                    break input;
                                                }
                                                PuzzleScreen.timeDigits[PuzzleScreen.digitCount] = digit;
                                                ++PuzzleScreen.digitCount;
                                            }
                                            break;
                                        }
                                        // With all four digits entered, further digits replace the
                                        // ones digit of the minutes.
                                        if (digit != -1) {
                                            PuzzleScreen.timeDigits[3] = digit;
                                        }
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                PuzzleScreen.drawn = false;
                            }
                            if (PuzzleScreen.digitCount != 0) {
                                PuzzleScreen.hasInput = true;
                            }
                            else {
                                PuzzleScreen.hasInput = false;
                            }
                            // Keys 12 and 4 advance the cursor, wrapping from 10 to 0. Keys 10 and
                            // 3 go back, wrapping from 0 to 10.
                            if (key == 12 || key == 4) {
                                if (++PuzzleScreen.keyCursor > 10) {
                                    PuzzleScreen.keyCursor = 0;
                                }
                                PuzzleScreen.drawn = false;
                            }
                            if (key == 10 || key == 3) {
                                if (PuzzleScreen.keyCursor > 0) {
                                    --PuzzleScreen.keyCursor;
                                }
                                else {
                                    PuzzleScreen.keyCursor = 10;
                                }
                                PuzzleScreen.drawn = false;
                            }
                            // Keys 8 and 1 move from the second row (cells 5 to 9) to the first.
                            // Keys 14 and 2 do the reverse. The delete cell 10 does not move
                            // vertically.
                            if (key == 8 || key == 1) {
                                if (PuzzleScreen.keyCursor >= 5 && PuzzleScreen.keyCursor != 10) {
                                    PuzzleScreen.keyCursor -= 5;
                                }
                                PuzzleScreen.drawn = false;
                            }
                            if (key != 14 && key != 2) {
                                break;
                            }
                            if (PuzzleScreen.keyCursor < 5 && PuzzleScreen.keyCursor != 10) {
                                PuzzleScreen.keyCursor += 5;
                            }
                            PuzzleScreen.drawn = false;
                            break;
                        }
                        // Multiple choice. Only the chosen item's animation advances.
                        case 3: {
                            for (int i = 0; i < PuzzleScreen.choiceCount; ++i) {
                                if (i == PuzzleScreen.chosen) {
                                    PuzzleScreen.items[i].anim.update(GameCanvas.frameDelta);
                                }
                            }
                            final int key = GameCanvas.getKey();
                            if (PuzzleScreen.choiceCount > 1) {
                                if (key == 8 || key == 1) {
                                    // The cursor wraps in both directions. For example, with 4
                                    // choices, going back from 0 gives 3.
                                    PuzzleScreen.choiceCursor = (PuzzleScreen.choiceCursor - 1 + PuzzleScreen.choiceCount) % PuzzleScreen.choiceCount;
                                    PuzzleScreen.drawn = false;
                                }
                                if (key == 14 || key == 2) {
                                    PuzzleScreen.choiceCursor = (PuzzleScreen.choiceCursor + 1 + PuzzleScreen.choiceCount) % PuzzleScreen.choiceCount;
                                    PuzzleScreen.drawn = false;
                                }
                            }
                            // Any key other than 11 or 5 ends here. Key 17 first clears the
                            // choice.
                            if (key != 11 && key != 5) {
                                if (key == 17) {
                                    resetChoice();
                                    GameCanvas.keyCommand = null;
                                    PuzzleScreen.drawn = false;
                                }
                                break;
                            }
                            // Confirms the highlighted choice. Items 0 to 2 are reset
                            // unconditionally and item 3 only when it exists.
                            PuzzleScreen.chosen = PuzzleScreen.choiceCursor;
                            PuzzleScreen.items[0].anim.setAction(2, 1);
                            PuzzleScreen.items[1].anim.setAction(2, 1);
                            PuzzleScreen.items[2].anim.setAction(2, 1);
                            if (PuzzleScreen.choiceCount >= 4) {
                                PuzzleScreen.items[3].anim.setAction(2, 1);
                            }
                            PuzzleScreen.hasInput = true;
                            GameCanvas.keyCommand = null;
                            PuzzleScreen.drawn = false;
                            break;
                        }
                        // Jug pouring. A pour animation plays while pouringJug is set.
                        case 4: {
                            if (PuzzleScreen.pouringJug != -1) {
                                PuzzleScreen.items[PuzzleScreen.pouringJug].anim.update(GameCanvas.frameDelta);
                            }
                            final int key = GameCanvas.getKey();
                            if (key != 11 && key != 5) {
                                if (key == 17) {
                                    resetJugs();
                                    GameCanvas.keyCommand = null;
                                    PuzzleScreen.jugCursor = 0;
                                    PuzzleScreen.drawn = false;
                                }
                            }
                            else {
                                // No jug can be picked while a pour animation is playing.
                                if (PuzzleScreen.pouringJug == -1) {
                                    PuzzleScreen.pickedJug = PuzzleScreen.jugCursor;
                                }
                                PuzzleScreen.hasInput = false;
                                GameCanvas.keyCommand = null;
                                PuzzleScreen.drawn = false;
                            }
                            // first pick selects the source jug, second pick the target jug
                            if (PuzzleScreen.pickedJug != -1) {
                                if (PuzzleScreen.sourceJug == -1) {
                                    // An empty jug cannot be a source, and the pick is dropped.
                                    if (PuzzleScreen.jugLevels[PuzzleScreen.pickedJug] == 0) {
                                        PuzzleScreen.pickedJug = -1;
                                        break;
                                    }
                                    PuzzleScreen.sourceJug = PuzzleScreen.pickedJug;
                                    // Raises the source jug by 21 px (70 to 49) in the shared
                                    // position table. The pour and resetJugs() put it back to 70.
                                    PuzzleData.jugPositions[PuzzleScreen.pickedJug][1] = PuzzleData.jugPositions[PuzzleScreen.sourceJug][1] - 21;
                                    PuzzleScreen.pickedJug = -1;
                                }
                                else if (PuzzleScreen.targetJug == -1) {
                                    // Picking the source again cancels it. A full target is
                                    // ignored, and the pick is cleared either way.
                                    if (PuzzleScreen.pickedJug == PuzzleScreen.sourceJug) {
                                        PuzzleData.jugPositions[PuzzleScreen.sourceJug][1] = 70;
                                        PuzzleScreen.sourceJug = -1;
                                    }
                                    else if (PuzzleScreen.jugLevels[PuzzleScreen.pickedJug] != PuzzleScreen.jugCapacities[PuzzleScreen.pickedJug]) {
                                        PuzzleScreen.targetJug = PuzzleScreen.pickedJug;
                                        // The move counter stops at 99, the most the display
                                        // expects.
                                        if (++PuzzleScreen.moves > 99) {
                                            PuzzleScreen.moves = 99;
                                        }
                                        PuzzleScreen.bouncing = true;
                                        PuzzleScreen.bounceValue = 150;
                                        PuzzleScreen.bounceSpeed = 40;
                                    }
                                    PuzzleScreen.pickedJug = -1;
                                }
                            }
                            // Pours as much as fits. For example, with capacities 8, 5 and 3 and
                            // levels 8, 0 and 0, pouring jug 0 into jug 1 finds room 5 and 8 > 5,
                            // giving levels 3, 5 and 0.
                            if (PuzzleScreen.sourceJug != -1 && PuzzleScreen.targetJug != -1) {
                                PuzzleData.jugPositions[PuzzleScreen.sourceJug][1] = 70;
                                final int room = PuzzleScreen.jugCapacities[PuzzleScreen.targetJug] - PuzzleScreen.jugLevels[PuzzleScreen.targetJug];
                                if (PuzzleScreen.jugLevels[PuzzleScreen.sourceJug] <= room) {
                                    PuzzleScreen.jugLevels[PuzzleScreen.targetJug] = PuzzleScreen.jugLevels[PuzzleScreen.targetJug] + PuzzleScreen.jugLevels[PuzzleScreen.sourceJug];
                                    PuzzleScreen.jugLevels[PuzzleScreen.sourceJug] = 0;
                                }
                                else {
                                    PuzzleScreen.jugLevels[PuzzleScreen.targetJug] = PuzzleScreen.jugCapacities[PuzzleScreen.targetJug];
                                    PuzzleScreen.jugLevels[PuzzleScreen.sourceJug] = PuzzleScreen.jugLevels[PuzzleScreen.sourceJug] - room;
                                }
                                // The pour animation is placed 21 px beside the target, on the
                                // side the source comes from, and raised by half the target's
                                // drawn height. Direction 1 mirrors it for right-to-left pours.
                                PuzzleScreen.pouringJug = PuzzleScreen.sourceJug;
                                if (PuzzleScreen.sourceJug > PuzzleScreen.targetJug) {
                                    PuzzleScreen.items[PuzzleScreen.pouringJug].anim.setPosition(PuzzleData.jugPositions[PuzzleScreen.targetJug][0] + 21, PuzzleData.jugPositions[PuzzleScreen.targetJug][1] - PuzzleData.jugHeights[PuzzleScreen.jugCapacities[PuzzleScreen.targetJug] - 1] / 2);
                                    PuzzleScreen.items[PuzzleScreen.pouringJug].anim.direction = 1;
                                }
                                else {
                                    PuzzleScreen.items[PuzzleScreen.pouringJug].anim.setPosition(PuzzleData.jugPositions[PuzzleScreen.targetJug][0] - 21, PuzzleData.jugPositions[PuzzleScreen.targetJug][1] - PuzzleData.jugHeights[PuzzleScreen.jugCapacities[PuzzleScreen.targetJug] - 1] / 2);
                                    PuzzleScreen.items[PuzzleScreen.pouringJug].anim.direction = 0;
                                }
                                // The animation action is picked by the source jug's capacity,
                                // starting at 10 for capacity 1.
                                PuzzleScreen.items[PuzzleScreen.pouringJug].anim.setAction(10 + PuzzleScreen.jugCapacities[PuzzleScreen.pouringJug] - 1, 1);
                                PuzzleScreen.targetJug = -1;
                                PuzzleScreen.sourceJug = -1;
                                GameCanvas.playSound(7);
                            }
                            // Jug puzzle 0 needs jugs 0 and 1 both at the target; the others need
                            // only jug 0. successDelay grows only while this holds, so the solved
                            // state stays visible for 16 ticks before the automatic submit.
                            if ((PuzzleScreen.jugPuzzle == 0 && PuzzleScreen.jugLevels[0] == PuzzleScreen.answer && PuzzleScreen.jugLevels[1] == PuzzleScreen.answer || PuzzleScreen.jugPuzzle > 0 && PuzzleScreen.jugLevels[0] == PuzzleScreen.answer) && ++PuzzleScreen.successDelay > 15) {
                                PuzzleScreen.nextState = 8;
                                PuzzleScreen.transitionActive = true;
                                PuzzleScreen.submitted = true;
                                PuzzleScreen.resultHandled = false;
                                PuzzleScreen.retryDialog = false;
                                GameCanvas.keyCommand = null;
                                GameCanvas.stateInit = true;
                            }
                            // Keys 12/4 and 10/3 move the jug cursor with wraparound over the
                            // three jugs.
                            if (key == 12 || key == 4) {
                                PuzzleScreen.jugCursor = (PuzzleScreen.jugCursor + 1 + 3) % 3;
                            }
                            if (key != 10 && key != 3) {
                                break;
                            }
                            PuzzleScreen.jugCursor = (PuzzleScreen.jugCursor - 1 + 3) % 3;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final int key = GameCanvas.getKey();
                    // Holding key 6 returns to the description from any puzzle type.
                    if (GameCanvas.isKeyDown(6)) {
                        PuzzleScreen.nextState = 4;
                        GameCanvas.keyCommand = null;
                        GameCanvas.releaseKeys();
                        GameCanvas.stateInit = true;
                    }
                    // Key 19 submits only when hasInput is set, so an empty number entry or an
                    // unchosen option cannot be judged.
                    if (key == 19 && PuzzleScreen.hasInput) {
                        PuzzleScreen.delay = 40;
                        PuzzleScreen.showHeader = false;
                        PuzzleScreen.nextState = 8;
                        PuzzleScreen.transitionActive = true;
                        PuzzleScreen.submitted = true;
                        PuzzleScreen.resultHandled = false;
                        PuzzleScreen.retryDialog = false;
                        PuzzleScreen.resultTicks = 0;
                        GameCanvas.resetKeys();
                        GameCanvas.keyCommand = null;
                        GameCanvas.stateInit = true;
                        PuzzleScreen.keyPressed = false;
                        PuzzleScreen.keyCursor = 0;
                    }
                    // Test mode: the sixth press of key 15 marks the puzzle as skipped, and state
                    // 8 treats it as solved.
                    if (GameCanvas.testMode && key == 15) {
                        if (++GameCanvas.cheatCount > 5) {
                            GameCanvas.cheatCount = 0;
                            PuzzleScreen.skipped = true;
                            PuzzleScreen.nextState = 8;
                            PuzzleScreen.transitionActive = true;
                            PuzzleScreen.submitted = true;
                            PuzzleScreen.resultHandled = false;
                            PuzzleScreen.retryDialog = false;
                        }
                        GameCanvas.keyCommand = null;
                        GameCanvas.stateInit = true;
                        break;
                    }
                    break;
                }
                // Result screen. It judges the answer, plays the result music, drains the score
                // into the total and waits for a key to continue or retry.
                case 8: {
                    System.out.println("s_Puzzle_Answer =" + PuzzleScreen.answer);
                    if (GameCanvas.stateInit) {
                        PuzzleScreen.drawn = false;
                        GameCanvas.setSoftKeys(-1, -1, false);
                        PuzzleScreen.skipCountdown = false;
                        PuzzleScreen.delay = 20;
                        GameCanvas.stateInit = false;
                    }
                    // From 20, the delay runs 14, 8, 2 and then 0, so resultTicks first counts on
                    // the fourth tick.
                    PuzzleScreen.delay -= 6;
                    if (PuzzleScreen.delay < 0) {
                        PuzzleScreen.delay = 0;
                    }
                    if (PuzzleScreen.delay == 0) {
                        ++PuzzleScreen.resultTicks;
                    }
                    // Only the sprite pair for the current outcome animates, and only once the
                    // delay has run out.
                    if (PuzzleScreen.solved) {
                        if (PuzzleScreen.delay == 0) {
                            PuzzleScreen.resultIcons[0].anim.update(GameCanvas.frameDelta);
                            PuzzleScreen.resultLabels[0].anim.update(GameCanvas.frameDelta);
                        }
                    }
                    else {
                        if (PuzzleScreen.delay == 0) {
                            PuzzleScreen.resultIcons[1].anim.update(GameCanvas.frameDelta);
                        }
                        if (PuzzleScreen.delay == 0) {
                            PuzzleScreen.resultLabels[1].anim.update(GameCanvas.frameDelta);
                        }
                    }
                    int key = GameCanvas.getKey();
                    // The answer is judged again on every tick until a key press marks the result
                    // handled.
                    if (!PuzzleScreen.resultHandled) {
                        if (!PuzzleScreen.skipped && PuzzleScreen.submitted) {
                            switch (PuzzleScreen.puzzleType) {
                                case 1: {
                                    switch (PuzzleScreen.inputMode) {
                                        case 0: {
                                            if (PuzzleScreen.enteredNumber == PuzzleScreen.answer) {
                                                PuzzleScreen.solved = true;
                                                break;
                                            }
                                            PuzzleScreen.solved = false;
                                            break;
                                        }
                                        case 1: {
                                            // Mode 1 packs the digits as HHMM. For example, 2, 3,
                                            // 5 and 9 give 2359.
                                            if (PuzzleScreen.timeDigits[0] * 1000 + PuzzleScreen.timeDigits[1] * 100 + PuzzleScreen.timeDigits[2] * 10 + PuzzleScreen.timeDigits[3] == PuzzleScreen.answer) {
                                                PuzzleScreen.solved = true;
                                                break;
                                            }
                                            PuzzleScreen.solved = false;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (PuzzleScreen.answer == PuzzleScreen.chosen) {
                                        PuzzleScreen.solved = true;
                                        break;
                                    }
                                    PuzzleScreen.solved = false;
                                    break;
                                }
                                case 4: {
                                    // Uses the same win rule as the automatic check in state 6.
                                    if ((PuzzleScreen.jugPuzzle == 0 && PuzzleScreen.jugLevels[0] == PuzzleScreen.answer && PuzzleScreen.jugLevels[1] == PuzzleScreen.answer) || (PuzzleScreen.jugPuzzle > 0 && PuzzleScreen.jugLevels[0] == PuzzleScreen.answer)) {
                                        PuzzleScreen.solved = true;
                                        break;
                                    }
                                    PuzzleScreen.solved = false;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            PuzzleScreen.solved = true;
                            PuzzleScreen.skipped = false;
                            PuzzleScreen.submitted = false;
                        }
                        // Music starts exactly once per result, on the first counted tick.
                        if (PuzzleScreen.resultTicks == 1) {
                            if (PuzzleScreen.solved) {
                                GameCanvas.playMusic(5);
                            }
                            else {
                                GameCanvas.playMusic(4);
                            }
                        }
                        // the score is counted into the total one point per tick
                        if (PuzzleScreen.solved && PuzzleScreen.resultTicks >= 1 && PuzzleScreen.score > 0) {
                            --PuzzleScreen.score;
                            ++PuzzleScreen.totalPoints;
                        }
                        // A wrong answer may be dismissed from result tick 2. A right one waits
                        // until score is drained and resultTicks exceeds 1 + initialScore. For
                        // example, initialScore 40 drains by tick 40, and the key is accepted from
                        // tick 42.
                        if (((PuzzleScreen.solved && PuzzleScreen.score == 0 && ((!PuzzleScreen.skipCountdown && PuzzleScreen.resultTicks > 1 + PuzzleScreen.initialScore) || (PuzzleScreen.skipCountdown && PuzzleScreen.resultTicks > 1))) || (!PuzzleScreen.solved && PuzzleScreen.resultTicks > 1)) && (key == 11 || key == 5)) {
                            // Counts the failure, which raises the next attempt's penalty, then
                            // shows the retry question with "yes" highlighted.
                            if (!PuzzleScreen.solved) {
                                PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex]++;
                                PuzzleScreen.resultHandled = true;
                                PuzzleScreen.retryDialog = true;
                                PuzzleScreen.retryChoice = true;
                                // Swallows the press so the retry dialog below does not act on it
                                // in the same tick.
                                key = -1;
                                // Outside test mode, skippable puzzles retry without asking.
                                if (isSkippable(PuzzleScreen.puzzleIndex) && !GameCanvas.testMode) {
                                    PuzzleScreen.nextState = 9;
                                    PuzzleScreen.retry = true;
                                    PuzzleScreen.retryDialog = false;
                                    PuzzleScreen.resultHandled = false;
                                    GameCanvas.stateInit = true;
                                }
                            }
                            else {
                                PuzzleScreen.nextState = 9;
                            }
                            GameCanvas.stateInit = true;
                            GameCanvas.keyCommand = null;
                        }
                    }
                    // Keys 8, 1, 14 and 2 toggle the answer. Keys 11, 5 and 18 confirm it. Both
                    // answers go to state 9, and retry decides what finish() does.
                    if (PuzzleScreen.retryDialog) {
                        if (key == 8 || key == 1 || key == 14 || key == 2) {
                            PuzzleScreen.retryChoice = !PuzzleScreen.retryChoice;
                        }
                        if (key == 11 || key == 5 || key == 18) {
                            if (PuzzleScreen.retryChoice) {
                                PuzzleScreen.resultTicks = 0;
                                PuzzleScreen.nextState = 9;
                                PuzzleScreen.retry = true;
                                GameCanvas.stateInit = true;
                            }
                            else {
                                PuzzleScreen.nextState = 9;
                                PuzzleScreen.retry = false;
                                GameCanvas.stateInit = true;
                            }
                        }
                        GameCanvas.keyCommand = null;
                    }
                    Animation.setMode(0);
                    break;
                }
                // On a retry, finish() moves state to 3. Otherwise state stays 9 and the black
                // screen below is drawn.
                case 9: {
                    finish();
                    break;
                }
                default: {
                    break;
                }
            }
            // A queued fade-out starts fully clear.
            if (PuzzleScreen.nextState != 0) {
                PuzzleScreen.fading = true;
                PuzzleScreen.fadeAlpha = 0;
            }
            // A fade-in starts fully dark and switches state at once.
            if (PuzzleScreen.fadeInState != 0) {
                PuzzleScreen.fading = true;
                PuzzleScreen.fadeAlpha = -16777216;
                PuzzleScreen.state = PuzzleScreen.fadeInState;
            }
        }
    }
    
    /**
     * Draws the current state. While drawn is false it clears to the backdrop first. Each case
     * repaints its static layer only when drawn is false, while cursors, arrows, tickers and
     * animations are drawn every frame over the kept image.
     */
    public static void render() {
        GameCanvas.setClip(0, 0, 128, 128);
        if (!PuzzleScreen.drawn) {
            GameCanvas.setColor(-16777216);
            GameCanvas.fillRect(0, 0, 128, 128);
            GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 89, 0, 0, 0);
        }
        switch (PuzzleScreen.state) {
            case 1: {
                return;
            }
            case 2: {
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, 128, 128);
                drawIntro();
                // The bar fills 96 px across loadSteps. For example, loadStep 11 gives 96*12/23 =
                // 50.
                final int progress = 96 * (PuzzleScreen.loadStep + 1) / PuzzleScreen.loadSteps;
                if (progress > 96) {
                    // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks on for half
                    // of each 1024 ms cycle.
                    if ((System.currentTimeMillis() & 0x200L) != 0x0L) {
                        GameCanvas.drawText(21, 1, GameCanvas.getText(162), 64, 125, 33);
                        break;
                    }
                }
                else {
                    GameCanvas.setColor(16777215);
                    GameCanvas.drawRect(16, 118, 96, 4);
                    GameCanvas.setColor(16711680);
                    GameCanvas.fillRect(17, 119, progress - 1, 3);
                }
                return;
            }
            case 3: {
                drawIntro();
                return;
            }
            case 4: {
                if (PuzzleScreen.dialog != 0) {
                    drawDialog();
                    PuzzleScreen.drawn = false;
                    return;
                }
                // Render's page step is 3 lines for puzzle 0 and 6 otherwise. The arrow tests use
                // this value.
                PuzzleScreen.lineOffset = ((PuzzleScreen.puzzleIndex == 0) ? 0 : 3);
                // The down arrow shows while another page exists below. The up arrow shows once
                // firstLine has moved past 0.
                if (PuzzleScreen.firstLine >= 0 && PuzzleScreen.firstLine + 2 + 1 + PuzzleScreen.lineOffset < PuzzleScreen.lineCount) {
                    GameCanvas.setColor(15257768);
                    GameCanvas.fillRect(54, 103, 20, 9);
                    if (PuzzleScreen.downArrow != null) {
                        PuzzleScreen.downArrow.draw();
                    }
                }
                if (PuzzleScreen.firstLine > 0 && PuzzleScreen.firstLine < PuzzleScreen.lineCount) {
                    GameCanvas.setColor(15257768);
                    GameCanvas.fillRect(54, 69 - ((PuzzleScreen.puzzleIndex == 0) ? 0 : 40), 20, 9);
                    if (PuzzleScreen.upArrow != null) {
                        PuzzleScreen.upArrow.draw();
                    }
                }
                if (PuzzleScreen.puzzleIndex != 0) {
                    // The hint moves 2 px per frame from 108 to -148 and then restarts, about 128
                    // frames per pass.
                    if (PuzzleScreen.hintScrollX > -148) {
                        PuzzleScreen.hintScrollX -= 2;
                    }
                    else {
                        PuzzleScreen.hintScrollX = 108;
                    }
                    GameCanvas.setClip(15, 116, 90, 12);
                    GameCanvas.setColor(10504192);
                    GameCanvas.graphics.fillRect(15, 116, 90, 12);
                    GameCanvas.sheets[21].drawString(GameCanvas.graphics, GameCanvas.getString(166), PuzzleScreen.hintScrollX, 129, 36);
                    GameCanvas.setClip(0, 0, 128, 128);
                }
                if (!PuzzleScreen.drawn) {
                    GameCanvas.drawText(22, 1, GameCanvas.getString(131 + PuzzleScreen.puzzleIndex), 64, 24, 3);
                    GameCanvas.textBuffer = GameCanvas.getString(4099 + PuzzleScreen.puzzleIndex * 5);
                    GameCanvas.sheets[20].setPalette(0);
                    GameCanvas.sheets[20].setLeading(2);
                    // The first element of the wrap result is read as the number of wrapped lines.
                    GameCanvas.lineBreaks = GameCanvas.sheets[20].wrapText(GameCanvas.textBuffer, 118, 0);
                    PuzzleScreen.lineCount = GameCanvas.lineBreaks[0];
                    // When the text is longer than one page, scrollTop and scrollThumb are clamped
                    // to their ranges, and a thumb pushed past either end also snaps scrollLine to
                    // the first or last page.
                    if (PuzzleScreen.lineCount > 2 + PuzzleScreen.lineOffset) {
                        if (PuzzleScreen.scrollTop < 78 - (GameCanvas.sheets[20].getLineHeight() + GameCanvas.sheets[20].getLineGap()) * (PuzzleScreen.lineCount - 2 + 1 + PuzzleScreen.lineOffset)) {
                            PuzzleScreen.scrollTop = 78 - (GameCanvas.sheets[20].getLineHeight() + GameCanvas.sheets[20].getLineGap()) * (PuzzleScreen.lineCount - 2 + 1 + PuzzleScreen.lineOffset);
                        }
                        else if (PuzzleScreen.scrollTop > 78) {
                            PuzzleScreen.scrollTop = 78;
                        }
                        if (PuzzleScreen.scrollThumb > 158) {
                            PuzzleScreen.scrollThumb = 158;
                            PuzzleScreen.scrollTop = 78 - (GameCanvas.sheets[20].getLineHeight() + GameCanvas.sheets[20].getLineGap()) * (PuzzleScreen.lineCount - 2 + 1 + PuzzleScreen.lineOffset);
                            PuzzleScreen.scrollLine = PuzzleScreen.lineCount / (2 + PuzzleScreen.lineOffset);
                        }
                        else if (PuzzleScreen.scrollThumb < 78) {
                            PuzzleScreen.scrollThumb = 78;
                            PuzzleScreen.scrollTop = 78;
                            PuzzleScreen.scrollLine = 0;
                        }
                    }
                    // Puzzle 0 uses a short text box (y 78 to 99) to leave room for its image. The
                    // others use y 38 to 99.
                    if (PuzzleScreen.puzzleIndex == 0) {
                        GameCanvas.setClip(5, 78, 118, 21);
                        GameCanvas.sheets[20].drawWrapped(GameCanvas.graphics, GameCanvas.textBuffer, GameCanvas.lineBreaks, 5, 84, PuzzleScreen.firstLine, PuzzleScreen.lineCount, 20);
                    }
                    else {
                        GameCanvas.setClip(5, 38, 118, 61);
                        GameCanvas.sheets[20].drawWrapped(GameCanvas.graphics, GameCanvas.textBuffer, GameCanvas.lineBreaks, 5, 44, PuzzleScreen.firstLine, PuzzleScreen.lineCount, 20);
                    }
                    GameCanvas.setClip(0, 0, 128, 128);
                    int imageY = 75;
                    switch (PuzzleScreen.puzzleIndex) {
                        case 0: {
                            imageY = 48;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The optional image loaded at step 6 is drawn only for puzzle 0.
                    if (GameCanvas.sheets[15] != null && PuzzleScreen.puzzleIndex == 0 && PuzzleScreen.puzzleIndex == 0) {
                        GameCanvas.sheets[15].drawFrame(GameCanvas.graphics, 0, 64, imageY, 0);
                    }
                    if (PuzzleScreen.menuAllowed) {
                        GameCanvas.sheets[21].setPalette(1);
                    }
                    PuzzleScreen.drawn = true;
                }
                drawHeader();
                return;
            }
            case 6: {
                // After a marquee pass completes, the next string from entry 163 onward is chosen,
                // cycling through marqueeCount strings. The screen is also fully redrawn.
                if (PuzzleScreen.marqueeWrapped) {
                    PuzzleScreen.marqueeWrapped = false;
                    PuzzleScreen.drawn = false;
                    if ((PuzzleScreen.marqueeIndex = (PuzzleScreen.marqueeIndex + 1 + PuzzleScreen.marqueeCount) % PuzzleScreen.marqueeCount) == 3 && PuzzleScreen.marqueeCount == 5) {
                        PuzzleScreen.marqueeIndex = 4;
                    }
                }
                GameCanvas.sheets[21].setPalette(0);
                // The ticker steps at most every 200 ms, or immediately when the screen is being
                // rebuilt.
                if (System.currentTimeMillis() - PuzzleScreen.lastTickerTime > 200L || !PuzzleScreen.drawn) {
                    PuzzleScreen.lastTickerTime = System.currentTimeMillis();
                    if (PuzzleScreen.tickerPause > 0) {
                        --PuzzleScreen.tickerPause;
                    }
                    else {
                        PuzzleScreen.tickerPause = 0;
                    }
                    // After its pause of 20 steps, the ticker advances one character per step. At
                    // the end of the text it returns to the start and pauses again.
                    if (PuzzleScreen.tickerPause == 0) {
                        ++PuzzleScreen.tickerPos;
                    }
                    if (PuzzleScreen.tickerPos >= PuzzleScreen.tickerText.length()) {
                        PuzzleScreen.tickerPos = 0;
                        PuzzleScreen.tickerPause = 20;
                    }
                    int overflow;
                    // Keeps the substring inside the text. For example, with length 50 and
                    // tickerPos 25, overflow is 5 and characters 25 to 49 are shown.
                    if (PuzzleScreen.tickerPos + 30 > PuzzleScreen.tickerText.length()) {
                        overflow = PuzzleScreen.tickerPos + 30 - PuzzleScreen.tickerText.length();
                    }
                    else {
                        overflow = 0;
                    }
                    GameCanvas.setClip(0, 14, 128, 14);
                    GameCanvas.setColor(14727280);
                    GameCanvas.graphics.fillRect(0, 14, 128, 14);
                    // During the pause the text starts further right (x 102 at pause 20, x 2 at
                    // 0), so it slides into place before scrolling.
                    GameCanvas.sheets[21].drawString(GameCanvas.graphics, PuzzleScreen.tickerText.substring(PuzzleScreen.tickerPos, PuzzleScreen.tickerPos + 30 - overflow), 2 + PuzzleScreen.tickerPause * 5, 24, 6);
                    GameCanvas.setClip(0, 0, 128, 128);
                    // The bottom marquee starts moving only after the first 21 ticks of the input
                    // screen, at 4 px per ticker step.
                    if (PuzzleScreen.ticks > 20) {
                        PuzzleScreen.marqueeX -= 4;
                    }
                    if (PuzzleScreen.marqueeX < -148) {
                        PuzzleScreen.marqueeX = 108;
                        PuzzleScreen.marqueeWrapped = true;
                    }
                    GameCanvas.setClip(15, 116, 90, 12);
                    GameCanvas.setColor(10504192);
                    GameCanvas.graphics.fillRect(15, 116, 90, 12);
                    GameCanvas.sheets[21].drawString(GameCanvas.graphics, GameCanvas.getString(163 + PuzzleScreen.marqueeIndex), PuzzleScreen.marqueeX, 129, 36);
                    GameCanvas.setClip(0, 0, 128, 128);
                }
                // The submit icon appears only when the puzzle row allows it (column 6 is 0) and
                // there is something to submit.
                if (PuzzleScreen.dialog == 0 && PuzzleScreen.showConfirm && PuzzleData.puzzles[PuzzleScreen.puzzleIndex][6] == 0 && PuzzleScreen.hasInput) {
                    GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 13, 109, 111, 0);
                }
                switch (PuzzleScreen.puzzleType) {
                    case 1: {
                        if (PuzzleScreen.puzzleIndex == 0) {
                            PuzzleScreen.padOffset = 0;
                        }
                        else {
                            PuzzleScreen.padOffset = -20;
                        }
                        // The pad is only repainted after a change or a press.
                        if (PuzzleScreen.drawn && !PuzzleScreen.keyPressed) {
                            break;
                        }
                        GameCanvas.sheets[12].drawFrame(GameCanvas.graphics, 2, 23, 70 + PuzzleScreen.padOffset, 0);
                        GameCanvas.sheets[12].drawFrame(GameCanvas.graphics, 3, 23, 70 + PuzzleScreen.padOffset, 0);
                        // Draws the pressed cell once and clears keyPressed. This consumes the
                        // press and stops update() from appending the digit again.
                        if (PuzzleScreen.dialog == 0 && PuzzleScreen.keyPressed) {
                            if (PuzzleScreen.keyCursor != 0 && PuzzleScreen.keyCursor < 10) {
                                GameCanvas.sheets[12].drawFrame(GameCanvas.graphics, 4 + PuzzleScreen.keyCursor, 23, 70 + PuzzleScreen.padOffset, 0);
                            }
                            PuzzleScreen.keyPressed = false;
                        }
                        GameCanvas.graphics.setColor(16711680);
                        // Cell 10 has its own highlight frame; the others use frame 4 + cell.
                        if (PuzzleScreen.keyCursor == 10) {
                            GameCanvas.sheets[12].drawFrame(GameCanvas.graphics, 1, 23, 70 + PuzzleScreen.padOffset, 0);
                        }
                        else {
                            GameCanvas.sheets[12].drawFrame(GameCanvas.graphics, 4 + PuzzleScreen.keyCursor, 23, 70 + PuzzleScreen.padOffset, 0);
                        }
                        switch (PuzzleScreen.inputMode) {
                            case 0: {
                                // Digits are right-aligned 10 px apart, ending at x 95. A digit is
                                // drawn only if it or a higher digit is nonzero. For example, 305
                                // draws 3 at 75, 0 at 85 and 5 at 95.
                                if (PuzzleScreen.digitCount != 0) {
                                    GameCanvas.sheets[20].setPalette(0);
                                    if (PuzzleScreen.enteredNumber / 100000 != 0) {
                                        GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 1000000 / 100000, 45, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                    }
                                    if (PuzzleScreen.enteredNumber / 100000 != 0 || PuzzleScreen.enteredNumber / 10000 != 0) {
                                        GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 100000 / 10000, 55, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                    }
                                    if (PuzzleScreen.enteredNumber / 10000 != 0 || PuzzleScreen.enteredNumber / 1000 != 0) {
                                        GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 10000 / 1000, 65, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                    }
                                    if (PuzzleScreen.enteredNumber / 1000 != 0 || PuzzleScreen.enteredNumber / 100 != 0) {
                                        GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 1000 / 100, 75, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                    }
                                    if (PuzzleScreen.enteredNumber / 100 != 0 || PuzzleScreen.enteredNumber / 10 != 0) {
                                        GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 100 / 10, 85, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                    }
                                    GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.enteredNumber % 10, 95, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                }
                                break;
                            }
                            case 1: {
                                GameCanvas.sheets[20].setPalette(0);
                                // The slot at index digitCount is left blank for the digit being
                                // typed, and the other slots show their current values, zeros
                                // included.
                                if (PuzzleScreen.digitCount != 0) {
                                    GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.timeDigits[0], 57, 42 + PuzzleScreen.padOffset + 3 + 26, 0, 0, 0, 24);
                                }
                                if (PuzzleScreen.digitCount != 1) {
                                    GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.timeDigits[1], 65, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                }
                                if (PuzzleScreen.digitCount != 2) {
                                    GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.timeDigits[2], 78, 42 + PuzzleScreen.padOffset + 3 + 26, 0, 0, 0, 24);
                                }
                                if (PuzzleScreen.digitCount != 3) {
                                    GameCanvas.sheets[20].drawFrameEx(GameCanvas.graphics, 2 + PuzzleScreen.timeDigits[3], 86, 45 + PuzzleScreen.padOffset + 26, 0, 0, 0, 24);
                                }
                                GameCanvas.sheets[20].drawString(GameCanvas.graphics, ":", 61, 47 + PuzzleScreen.padOffset + 26, 0);
                                GameCanvas.setColor(13830666);
                                if (PuzzleScreen.digitCount < 4) {
                                    // The entry marker sits under the next slot: x 46, 54, 67 and
                                    // 75 for counts 0 to 3. The extra 5 px skips the colon.
                                    GameCanvas.fillRect(46 + (PuzzleScreen.digitCount << 3) + ((PuzzleScreen.digitCount > 1) ? 5 : 0), 45 + PuzzleScreen.padOffset + 7 + 26, 5, 2);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Labels are laid out in two rows of five, 14 px apart, matching the cells
                        // that keyCursor selects.
                        for (int i = 0; i < PuzzleData.keypadLabels.length; ++i) {
                            GameCanvas.sheets[21].drawString(GameCanvas.graphics, "" + PuzzleData.keypadLabels[i] + "", 32 + 14 * ((i > 4) ? (i - 5) : i), 91 + i / 5 * 14 + PuzzleScreen.padOffset, 6);
                        }
                        if (PuzzleScreen.puzzleIndex == 0) {
                            GameCanvas.sheets[15].drawFrame(GameCanvas.graphics, 0, 64, 48, 0);
                        }
                        PuzzleScreen.drawn = true;
                        break;
                    }
                    case 3: {
                        drawChoices();
                        break;
                    }
                    case 4: {
                        GameCanvas.setColor(15257768);
                        GameCanvas.fillRect(0, 100, 128, 10);
                        // The jug cursor bobs 2 px with the 512 ms clock bit.
                        GameCanvas.sheets[2].drawFrame(GameCanvas.graphics, 85, PuzzleData.jugPositions[PuzzleScreen.jugCursor][0], 95 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 8 : 6), 0);
                        // While a pour plays, the jug area is cleared and the animation drawn
                        // every frame. When it finishes, pourDone forces one more clear and a full
                        // redraw of all jugs.
                        if (PuzzleScreen.pouringJug != -1) {
                            GameCanvas.setColor(15257768);
                            GameCanvas.fillRect(0, 28, 128, 62);
                            PuzzleScreen.items[PuzzleScreen.pouringJug].anim.draw();
                            if (PuzzleScreen.items[PuzzleScreen.pouringJug].anim.isFinished()) {
                                PuzzleScreen.pouringJug = -1;
                                PuzzleScreen.pourDone = true;
                            }
                            PuzzleScreen.drawn = false;
                        }
                        if (PuzzleScreen.pourDone) {
                            GameCanvas.setColor(15257768);
                            GameCanvas.fillRect(0, 28, 128, 62);
                            PuzzleScreen.pourDone = false;
                            PuzzleScreen.drawn = false;
                        }
                        // A jug that is being poured is not drawn as a fill; its animation stands
                        // in for it.
                        if (PuzzleScreen.pouringJug != 0 && !PuzzleScreen.drawn) {
                            PuzzleScreen.items[0].anim.sheet.drawFilled(GameCanvas.graphics, PuzzleScreen.jugCapacities[0] - 1, PuzzleScreen.jugLevels[0], PuzzleData.jugPositions[0][0], PuzzleData.jugPositions[0][1], 0);
                            GameCanvas.drawText(22, 0, "" + PuzzleScreen.jugLevels[0], PuzzleData.jugPositions[0][0], PuzzleData.jugPositions[0][1] + 10, 17);
                        }
                        if (PuzzleScreen.pouringJug != 1 && !PuzzleScreen.drawn) {
                            PuzzleScreen.items[1].anim.sheet.drawFilled(GameCanvas.graphics, PuzzleScreen.jugCapacities[1] - 1, PuzzleScreen.jugLevels[1], PuzzleData.jugPositions[1][0], PuzzleData.jugPositions[1][1], 0);
                            GameCanvas.drawText(22, 0, "" + PuzzleScreen.jugLevels[1], PuzzleData.jugPositions[1][0], PuzzleData.jugPositions[1][1] + 10, 17);
                        }
                        if (PuzzleScreen.pouringJug != 2 && !PuzzleScreen.drawn) {
                            PuzzleScreen.items[2].anim.sheet.drawFilled(GameCanvas.graphics, PuzzleScreen.jugCapacities[2] - 1, PuzzleScreen.jugLevels[2], PuzzleData.jugPositions[2][0], PuzzleData.jugPositions[2][1], 0);
                            GameCanvas.drawText(22, 0, "" + PuzzleScreen.jugLevels[2], PuzzleData.jugPositions[2][0], PuzzleData.jugPositions[2][1] + 10, 17);
                        }
                        // Capacity labels under each jug are drawn every frame.
                        GameCanvas.drawText(22, 0, PuzzleScreen.jugCapacities[0] + "L", PuzzleData.jugPositions[0][0], 95, 17);
                        GameCanvas.drawText(22, 0, PuzzleScreen.jugCapacities[1] + "L", PuzzleData.jugPositions[1][0], 95, 17);
                        GameCanvas.drawText(22, 0, PuzzleScreen.jugCapacities[2] + "L", PuzzleData.jugPositions[2][0], 95, 17);
                        final int movesCopy = PuzzleScreen.moves;
                        final int iconY = 30;
                        final int iconX = 70;
                        final int labelId = 83;
                        final int shownMoves = movesCopy;
                        GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 28, 70, 30, 0);
                        GameCanvas.drawText(21, 1, GameCanvas.getString(83) + " " + shownMoves, 90, 38, 3);
                        // The bounce rises 150, 190, 230, then caps at 250 and reverses: 210, 170,
                        // 130. Below 150 it snaps back to 150 and stops.
                        if (PuzzleScreen.bouncing) {
                            if (shownMoves > 99) {
                                PuzzleScreen.showMoveLimit = true;
                                PuzzleScreen.moveLimitTimer = 0;
                                PuzzleScreen.bouncing = false;
                            }
                            else {
                                PuzzleScreen.bounceValue += PuzzleScreen.bounceSpeed;
                                if (PuzzleScreen.bounceValue < 150) {
                                    PuzzleScreen.bounceValue = 150;
                                    PuzzleScreen.bounceSpeed = 40;
                                    PuzzleScreen.bouncing = false;
                                }
                                if (PuzzleScreen.bounceValue > 250) {
                                    PuzzleScreen.bounceValue = 250;
                                    PuzzleScreen.bounceSpeed = -40;
                                }
                            }
                        }
                        final int palette = GameCanvas.sheets[22].getPalette();
                        GameCanvas.sheets[22].setPalette(1);
                        GameCanvas.sheets[22].setPalette(palette);
                        // The move-limit text stays up for 21 frames after it is triggered.
                        if (PuzzleScreen.showMoveLimit && ++PuzzleScreen.moveLimitTimer > 20) {
                            PuzzleScreen.moveLimitTimer = 0;
                            PuzzleScreen.showMoveLimit = false;
                        }
                        if (PuzzleScreen.showMoveLimit) {
                            GameCanvas.drawText(22, 0, GameCanvas.getString(62), 400, 300, 3);
                        }
                        PuzzleScreen.drawn = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The header is drawn when loading ended through the key press. Submitting clears
                // it.
                if (PuzzleScreen.showHeader) {
                    drawHeader();
                }
                // The dialog overlays everything, and drawn is cleared so the screen is rebuilt
                // when the dialog closes.
                if (PuzzleScreen.dialog != 0) {
                    drawDialog();
                    PuzzleScreen.drawn = false;
                    return;
                }
                break;
            }
            case 8: {
                // The result card is redrawn every frame. The outcome band, verdict and score
                // lines appear only after five result ticks.
                if (!PuzzleScreen.retryDialog) {
                    GameCanvas.setColor(2231296);
                    GameCanvas.fillRect(0, 0, 128, 128);
                    GameCanvas.setColor(16512746);
                    GameCanvas.graphics.fillRect(10, 50, 110, 15);
                    GameCanvas.graphics.fillTriangle(119, 50, 10, 50, 65, 25);
                    if (PuzzleScreen.resultTicks > 5) {
                        GameCanvas.setColor((PuzzleScreen.solved ? 502528 : 11538439));
                        GameCanvas.graphics.fillRect(15, 40, 100, 25);
                    }
                    GameCanvas.setColor(16047793);
                    GameCanvas.graphics.fillRect(10, 65, 110, 35);
                    GameCanvas.graphics.fillArc(-30, 50, 80, 100, 45, 45);
                    GameCanvas.graphics.fillArc(80, 50, 80, 100, 90, 45);
                    GameCanvas.setColor(16174457);
                    GameCanvas.graphics.drawLine(38, 64, 10, 99);
                    GameCanvas.graphics.drawLine(39, 64, 11, 99);
                    GameCanvas.graphics.drawLine(92, 64, 119, 99);
                    GameCanvas.graphics.drawLine(91, 64, 118, 99);
                    if (PuzzleScreen.solved) {
                        if (PuzzleScreen.resultTicks > 5) {
                            GameCanvas.sheets[22].drawString(GameCanvas.graphics, GameCanvas.getString(63), 64, 59, 3);
                            GameCanvas.sheets[22].setPalette(1);
                            GameCanvas.sheets[22].drawString(GameCanvas.graphics, GameCanvas.getText(87), 16, 79, 6);
                            GameCanvas.sheets[22].drawString(GameCanvas.graphics, GameCanvas.getText(88), 16, 89, 6);
                            GameCanvas.sheets[22].setPalette(0);
                            // score counts down and totalPoints up as update() drains one point
                            // per tick.
                            Numerals.draw(PuzzleScreen.score, 112, 75, 8);
                            Numerals.draw(PuzzleScreen.totalPoints, 112, 85, 8);
                        }
                    }
                    else if (PuzzleScreen.resultTicks > 5) {
                        GameCanvas.sheets[22].drawString(GameCanvas.graphics, GameCanvas.getString(64), 64, 59, 3);
                    }
                    GameCanvas.sheets[0].drawFrame(GameCanvas.graphics, 33, 64, 123, 0);
                    // The continue prompt blinks only when update() could accept the key, that is,
                    // after a failure or once a solved score is drained.
                    if ((PuzzleScreen.solved && PuzzleScreen.score == 0 || !PuzzleScreen.solved) && (System.currentTimeMillis() & 0x200L) != 0x0L && PuzzleScreen.resultTicks > 10) {
                        GameCanvas.drawText(21, 1, GameCanvas.getText(162), 64, 121, 33);
                        break;
                    }
                }
                else {
                    GameCanvas.setColor(-794710);
                    GameCanvas.fillRect(0, 0, 128, 128);
                    GameCanvas.sheets[19].drawFrame(GameCanvas.graphics, 8, 64, 64, 0);
                    GameCanvas.textBuffer = GameCanvas.getString(40);
                    GameCanvas.sheets[20].setPalette(1);
                    GameCanvas.lineBreaks = GameCanvas.sheets[20].wrapText(GameCanvas.textBuffer, 114, 0);
                    GameCanvas.sheets[20].drawWrapped(GameCanvas.graphics, GameCanvas.textBuffer, GameCanvas.lineBreaks, 64, 46, 0, 999, 3);
                    GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, (PuzzleScreen.retryChoice ? 7 : 6), 64, 68, 0, 0, 0, 3);
                    GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, (!PuzzleScreen.retryChoice ? 7 : 6), 64, 86, 0, 0, 0, 3);
                    GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, 9, 63, 50 + 18 * (PuzzleScreen.retryChoice ? 1 : 2), 0, 0, 0, 3);
                    GameCanvas.drawText(20, (PuzzleScreen.retryChoice ? 1 : 0), GameCanvas.getText(6), 64, 71, 3);
                    GameCanvas.drawText(20, (!PuzzleScreen.retryChoice ? 1 : 0), GameCanvas.getText(7), 64, 89, 3);
                }
                return;
            }
            case 9: {
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, 128, 128);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Ends an attempt. On a retry it restores the intro fields and sends the machine back to state
     * 3, keeping all assets loaded. Otherwise it releases the puzzle's sheets and sprites, writes
     * the outcome into puzzleFlags, counters and save flags, and in test mode switches GameCanvas
     * to screen 4.
     */
    public static void finish() {
        GameCanvas.setSoftKeys(-1, -1, false);
        PuzzleScreen.scrollTop = 115;
        PuzzleScreen.scrollThumb = 115;
        if (PuzzleScreen.retry) {
            PuzzleScreen.state = 3;
            // failCounts already includes the failure counted in state 8. Unlike state 3, this
            // line has no cap: five failures with penalty 5 give maxScore minus 20.
            if (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] <= 1) {
                PuzzleScreen.displayScore = PuzzleScreen.maxScore;
            }
            else if (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] > 1) {
                PuzzleScreen.displayScore = PuzzleScreen.maxScore - (PuzzleScreen.failCounts[PuzzleScreen.puzzleIndex] - 1) * PuzzleScreen.penalty;
            }
            if (PuzzleScreen.score == PuzzleScreen.maxScore - PuzzleScreen.penalty * 3) {
                ++PuzzleScreen.minScoreStreak;
            }
            else {
                PuzzleScreen.minScoreStreak = 0;
            }
            if (PuzzleScreen.minScoreStreak >= 2) {
                PuzzleScreen.displayScore = PuzzleScreen.score;
            }
            PuzzleScreen.introTicks = 0;
            PuzzleScreen.resultTicks = 0;
            PuzzleScreen.retry = false;
            // Puts the result labels back to the positions and actions set at loading step 18,
            // ready for the next result screen.
            PuzzleScreen.resultLabels[0].anim.setAction(30, 1);
            PuzzleScreen.resultLabels[0].anim.setPosition(64, 46);
            PuzzleScreen.resultLabels[1].anim.setAction(31, 1);
            PuzzleScreen.resultLabels[1].anim.setPosition(64, 64);
            return;
        }
        Animation.setMode(0);
        PuzzleScreen.resultTicks = 0;
        PuzzleScreen.delay = 20;
        dialogAnim = null;
        cursorAnim = null;
        downArrow = null;
        upArrow = null;
        // Drops the image sheet and the text caches. Loading rebuilds them for the next puzzle.
        GameCanvas.sheets[15] = null;
        GameCanvas.sheets[20].releaseCache();
        GameCanvas.sheets[20].releaseLines();
        GameCanvas.sheets[21].releaseCache();
        // Releases only what that type loaded: the keypad sheet, the choice sprites, or the jug
        // sprites and sheet.
        switch (PuzzleScreen.puzzleType) {
            case 1: {
                GameCanvas.sheets[12] = null;
                break;
            }
            case 3: {
                for (int i = 0; i < PuzzleScreen.choiceCount; ++i) {
                    PuzzleScreen.items[i] = null;
                }
                break;
            }
            case 4: {
                for (int i = 0; i < 3; ++i) {
                    PuzzleScreen.items[i] = null;
                }
                PuzzleScreen.successDelay = 0;
                GameCanvas.sheets[14] = null;
                break;
            }
            default: {
                break;
            }
        }
        // In test mode, unless a quit was requested, control goes back to screen 4 and the current
        // screen is remembered.
        if (GameCanvas.testMode && !GameCanvas.quitRequested) {
            GameCanvas.returnScreen = GameCanvas.currentScreen;
            GameCanvas.screenMode = 6;
            GameCanvas.setScreen(4);
        }
        // keep only the low two flag bits, then restore the saved solved bit
        PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] -= (PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] &= 0x3);
        // Restores the solved bit that start() saved, so it survives the rewrite on the line
        // above.
        PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] |= PuzzleScreen.savedSolvedBit;
        // Saves whether this type's description has been passed, for the next start() of the same
        // type.
        PuzzleScreen.introSeen[PuzzleScreen.puzzleType] = (PuzzleScreen.introShown ? 1 : 0);
        if (PuzzleScreen.quit) {
            PuzzleScreen.quit = false;
        }
        // A puzzle adds to solvedCount only the first time bit 0x4 is set. Test mode never
        // requests a save.
        if (PuzzleScreen.solved) {
            if ((PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] & 0x4) == 0x0) {
                PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] |= 0x4;
                ++PuzzleScreen.solvedCount;
            }
            if (!GameCanvas.testMode) {
                GameCanvas.saveNeeded = true;
                GameCanvas.progressChanged = true;
            }
        }
        else {
            // A failure or quit raises event 101, marks bit 0x8, and flags the linked sprite when
            // its id is 105.
            GameCanvas.raiseEvent(101);
            PuzzleScreen.puzzleFlags[PuzzleScreen.puzzleIndex] |= 0x8;
            if (PuzzleScreen.linkedSprite != null && PuzzleScreen.linkedSprite.id == 105) {
                PuzzleScreen.linkedSprite.flags |= 0x100;
            }
        }
        GameCanvas.cheatCount = 0;
    }
    
    /**
     * Returns the flag word for puzzle n. Bit 0x4 marks a solve and 0x8 a failure.
     */
    static int getFlags(final int n) {
        return PuzzleScreen.puzzleFlags[n];
    }
    
    /**
     * Linear search of PuzzleData.skippablePuzzles; an empty table makes every puzzle
     * non-skippable.
     */
    private static boolean isSkippable(final int n) {
        for (int i = 0; i < PuzzleData.skippablePuzzles.length; ++i) {
            if (n == PuzzleData.skippablePuzzles[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handles the quit confirmation. The setup block clears transitionActive for dialog 1, so
     * answers are accepted from the first tick. confirmChoice starts false, which means "no".
     */
    private static void updateDialog() {
        if (GameCanvas.stateInit) {
            if (PuzzleScreen.dialog != 1) {
                GameCanvas.setSoftKeys(2, -3, false);
            }
            switch (PuzzleScreen.dialog) {
                case 1: {
                    PuzzleScreen.transitionActive = false;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.stateInit = false;
        }
        if (!PuzzleScreen.transitionActive) {
            final int key;
            // Any of keys 8, 1, 14 and 2 toggles between the two answers.
            if ((key = GameCanvas.getKey()) == 8 || key == 1 || key == 14 || key == 2) {
                PuzzleScreen.confirmChoice = !PuzzleScreen.confirmChoice;
            }
            // "No" closes the dialog and resumes GameCanvas. "Yes" queues state 9 with quit set,
            // and finish() then records the attempt as not solved.
            if (!PuzzleScreen.confirmChoice) {
                if (key == 11 || key == 5 || key == 18) {
                    PuzzleScreen.dialog = 0;
                    GameCanvas.keyCommand = null;
                    GameCanvas.stateInit = true;
                    GameCanvas.resume();
                    return;
                }
            }
            else if (key == 11 || key == 5 || key == 18) {
                PuzzleScreen.nextState = 9;
                PuzzleScreen.quit = true;
                GameCanvas.keyCommand = null;
                GameCanvas.stateInit = true;
            }
        }
    }
    
    /**
     * Dims the screen with a translucent overlay and then draws the dialog. Nothing else is drawn
     * on the frame where GameCanvas.stateInit is still set, before updateDialog() has run its
     * setup.
     */
    private static void drawDialog() {
        GameCanvas.setAlphaColor(-1728053248);
        GameCanvas.fillAlphaRect(GameCanvas.graphics, 0, 0, 128, 128);
        if (GameCanvas.stateInit) {
            return;
        }
        int textId = -1;
        int backgroundId = -1;
        // While a transition animation is flagged it plays instead of the dialog, and its end
        // clears the flag.
        if (PuzzleScreen.transitionActive) {
            PuzzleScreen.dialogAnim.update(GameCanvas.frameDelta);
            PuzzleScreen.dialogAnim.draw();
            if (PuzzleScreen.dialogAnim.isFinished()) {
                PuzzleScreen.transitionActive = false;
                return;
            }
        }
        else {
            switch (PuzzleScreen.dialog) {
                case 1: {
                    textId = 84;
                    backgroundId = 50;
                    break;
                }
                default: {
                    break;
                }
            }
            if (backgroundId != -1) {
                GameCanvas.setColor(-794710);
                GameCanvas.fillRect(0, 0, 128, 128);
                GameCanvas.sheets[19].drawFrame(GameCanvas.graphics, 8, 64, 64, 0);
            }
            if (textId != -1) {
                // The message text is entry 84 for dialog 1.
                GameCanvas.textBuffer = GameCanvas.getString(84);
                GameCanvas.sheets[21].setPalette(1);
                GameCanvas.lineBreaks = GameCanvas.sheets[21].wrapText(GameCanvas.textBuffer, 111, 0);
                GameCanvas.sheets[20].drawWrapped(GameCanvas.graphics, GameCanvas.textBuffer, GameCanvas.lineBreaks, 64, 46, 0, 999, 3);
            }
            // The highlighted answer uses frame 7 and palette 1 text. The marker moves between y
            // 68 and 86.
            if (PuzzleScreen.dialog == 1) {
                GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, (PuzzleScreen.confirmChoice ? 7 : 6), 64, 68, 0, 0, 0, 3);
                GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, (!PuzzleScreen.confirmChoice ? 7 : 6), 64, 86, 0, 0, 0, 3);
                GameCanvas.sheets[19].drawFrameEx(GameCanvas.graphics, 9, 63, 50 + 18 * (PuzzleScreen.confirmChoice ? 1 : 2), 0, 0, 0, 3);
                GameCanvas.drawText(20, (PuzzleScreen.confirmChoice ? 1 : 0), GameCanvas.getText(6), 64, 71, 3);
                GameCanvas.drawText(20, (!PuzzleScreen.confirmChoice ? 1 : 0), GameCanvas.getText(7), 64, 89, 3);
            }
        }
    }
    
    /**
     * Draws the puzzle label and number, the bottom bar, and soft-key icons when the soft keys
     * hold -3 on the left or 4 on the right.
     */
    private static void drawHeader() {
        GameCanvas.drawText(22, 0, GameCanvas.getString(65) + "  " + PuzzleScreen.puzzleNumber, 15, 6, 20);
        GameCanvas.sheets[0].drawFrame(GameCanvas.graphics, 33, 64, 123, 0);
        if (GameCanvas.leftSoftKey == -3) {
            GameCanvas.sheets[0].drawFrame(GameCanvas.graphics, 1, 0, 123, 0);
        }
        if (GameCanvas.rightSoftKey == 4) {
            GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 11, 109, 111, 0);
        }
    }
    
    /**
     * Clears the choice, the submit permission and the cursor. Used by key 17 and by loading when
     * input is reset.
     */
    private static void resetChoice() {
        PuzzleScreen.chosen = -1;
        PuzzleScreen.hasInput = false;
        PuzzleScreen.choiceCursor = 0;
    }
    
    /**
     * The cursor arrow and its strip are drawn every frame, and the arrow nudges 1 px with the 512
     * ms clock bit. The boxes and labels are drawn only when the screen is rebuilt.
     */
    private static void drawChoices() {
        GameCanvas.setColor(15257768);
        GameCanvas.fillRect(1, 35, 20, 70);
        GameCanvas.sheets[2].drawFrame(GameCanvas.graphics, 84, PuzzleScreen.items[PuzzleScreen.choiceCursor].x + 8 + (((System.currentTimeMillis() & 0x200L) != 0x0L) ? 1 : 0), PuzzleScreen.items[PuzzleScreen.choiceCursor].y - 5, 0);
        if (PuzzleScreen.drawn) {
            return;
        }
        // Label text blocks are set up for puzzles 12, 5 and 1, and each choice i reads entry
        // textBase + i.
        int textBase = -1;
        if (PuzzleScreen.puzzleIndex == 12) {
            textBase = 4176;
        }
        else if (PuzzleScreen.puzzleIndex == 5) {
            textBase = 4183;
        }
        else if (PuzzleScreen.puzzleIndex == 1) {
            textBase = 4180;
        }
        for (int i = 0; i < PuzzleScreen.choiceCount; ++i) {
            // The chosen box uses frame 86 and palette 0 text. The others use frame 85 and palette
            // 1.
            if (PuzzleScreen.chosen == i) {
                GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 86, PuzzleScreen.items[i].x, PuzzleScreen.items[i].y, 0);
                GameCanvas.drawText(22, 0, GameCanvas.getString(textBase + i), PuzzleScreen.items[i].x + 25, PuzzleScreen.items[i].y + 10, 3);
            }
            else {
                GameCanvas.sheets[11].drawFrame(GameCanvas.graphics, 85, PuzzleScreen.items[i].x, PuzzleScreen.items[i].y, 0);
                GameCanvas.drawText(22, 1, GameCanvas.getString(textBase + i), PuzzleScreen.items[i].x + 25, PuzzleScreen.items[i].y + 10, 3);
            }
        }
        PuzzleScreen.drawn = true;
    }
    
    /**
     * Restores the starting levels (jug 0 full), clears the pick and move count, and lowers every
     * jug back to y 70, including a raised source.
     */
    private static void resetJugs() {
        PuzzleScreen.jugLevels[0] = PuzzleData.jugCapacityTable[PuzzleScreen.jugPuzzle][0];
        PuzzleScreen.jugLevels[1] = 0;
        PuzzleScreen.jugLevels[2] = 0;
        PuzzleScreen.pickedJug = -1;
        PuzzleScreen.moves = 0;
        if (PuzzleScreen.sourceJug != -1) {
            PuzzleData.jugPositions[PuzzleScreen.sourceJug][1] = 70;
            PuzzleScreen.sourceJug = -1;
        }
        for (int i = 0; i < 3; ++i) {
            PuzzleData.jugPositions[i][1] = 70;
        }
        PuzzleScreen.hasInput = false;
    }
}
