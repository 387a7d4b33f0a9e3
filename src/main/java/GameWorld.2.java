/**
 * Runs a level-results screen and a scrollable level list, with all state held in static fields
 * shared between the drawing and update methods. drawStats paints the results: a countdown of the
 * bonus value, the score and the level title, or a plainer title card when GameCanvas.isBusy is
 * set. It then moves state2 and phase to 2 and leaves a single full-screen button. update is
 * called every frame: it rebuilds the touch buttons whenever GameCanvas.exitRequested is set,
 * starts a one-shot press animation for the button touched, and acts only once that animation
 * finishes. drawOption draws one framed panel with up to three wrapped strings.
 */
final class GameWorld implements InputListener {

    public static int currentState;
    /**
     * In the shown code phase and state2 are always assigned together and to the same value.
     */
    private static int phase;
    private static int state2;
    private static int selectedLevel;
    public static int levelIndex;
    public static int levelNumber;
    private static boolean enabled;
    private static Sprite mainSprite;
    public static int coins;
    private static int unlockLevel;
    private static Sprite[] spriteSet;
    private static Sprite[] spriteSetAlt;
    private static Animation titleLayer;
    private static Animation scoreLayer;
    private static Animation centerIdleAnim;
    private static Animation rightPressAnim;
    private static Animation leftPressAnim;
    private static Animation centerPressAnim;
    private static Animation rightHintAnim;
    /**
     * Cleared when the right or left press finishes; nothing in the shown code sets it true.
     */
    private static boolean pendingAction;
    public static boolean debugMode = false;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean centerPressed;
    /**
     * Lets only the first finished right press branch on selectedLevel; every later one goes
     * straight to state 6.
     */
    private static boolean firstVisitDone;
    private static boolean centerButtonEnabled;
    private static boolean leftButtonEnabled;
    /**
     * Raised whenever startY or scrollBarY change, so the list knows it must be redrawn.
     */
    public static boolean changed = true;
    /**
     * drawStats reads it in steps of four (gameFrameNum >> 2) to pace the bonus countdown.
     */
    private static int gameFrameNum = 0;
    private static int bonusScore;
    private static int bonusEnd;
    private static int bonusStart;
    public static int points = 0;
    private static int lastTouchY;
    private static int touchY;
    /**
     * Vertical pitch of one list row, recomputed every update from sprite sheet 121.
     */
    private static int rowHeight;
    private static int currentPage;
    private static boolean hintActive;
    private static int startX;
    private static int startY;
    /**
     * Scroll thumb position, kept between 65 (top) and 165 (bottom); the 100-pixel span maps onto
     * the whole list.
     */
    private static int scrollBarY;
    private static int scrollUpY;
    private static int scrollDownY;
    private static int scrollArrowX;
    /**
     * Number of list entries; scrolling is active only when it is above 7, that is, more than one
     * page.
     */
    private static int itemCount;
    private static int clickTime;
    private static int pageCount;
    private static boolean scrollUpHeld;
    private static boolean scrollDownHeld;
    private static int titleAnimX;
    private static int titleAnimY;
    private static int titleAnimStep;
    private static Animation extraAnim;
    private static Animation bobHead;
    private static boolean overlayJustOpened;
    private static boolean animating;
    private static boolean refreshPending;
    private static boolean isLastLevel;
    /**
     * Nonzero makes update hand the frame to updateMenu; the left press sets it to 1 and the
     * center press to 2.
     */
    public static int blockInput;
    private static int lastOverlayMode;
    private static Animation overlayAnim;
    private static Animation secondOverlayAnim;
    private static int[] slotOffsets;
    private static int[] slotValues;
    private static Animation specialLevelAnim;

    /**
     * Runs on every draw: clears the 432x240 screen to color 0, then picks the full results layout
     * or the title card depending on GameCanvas.isBusy.
     */
    private static void drawStats() {
        GameCanvas.setColor(0);
        GameCanvas.fillBar(0, 0, 432, 240);
        if (GameCanvas.spriteSheets[0] != null)
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 107, 0, -20, 0);

        int width = GameCanvas.spriteSheets[75].charWidth(2);

        if (!GameCanvas.isBusy) {
            // The level number is forced to two digits: 7 prints as "07" and 23 as "23", while 123
            // would print only "23".
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(122) + " " + GameCanvas.getLocalizedString(123) + "" + (levelNumber < 10 ? 0 : levelNumber / 10 % 10) + "" + (levelNumber < 10 ? levelNumber : levelNumber % 10) + ": " + GameCanvas.getLocalizedString(287 + levelIndex), (216 - width), 62, 17);
            GameCanvas.spriteSheets[123].setText(GameCanvas.getLocalizedString(122) + " " + GameCanvas.getLocalizedString(123), null);
            GameCanvas.drawTextOnLayer(122, 0, GameCanvas.getLocalizedString(142), 216, 100, 17);

            // Palette 1 colors the countdown digits and is switched back to 0 before the score
            // digits are drawn.
            GameCanvas.spriteSheets[75].setPalette(1);
            // counts down from bonusStart to bonusEnd, one step every four frames
            if (((gameFrameNum >> 2) - 1) <= 0)
                drawNumber(bonusStart, 12, (216 - 40), 120, false);
            else if (((gameFrameNum >> 2) - 1) <= (bonusStart - bonusEnd) && bonusStart != bonusEnd)
                drawNumber(bonusStart - (gameFrameNum >> 2) + 1, 12, (216 - 40), 120, false);
            else {
                drawNumber(bonusEnd, 12, (216 - 40), 120, false);
                // The guard tests currentState rather than state2, so these lines run again on
                // every draw until currentState becomes 2.
                if (currentState != 2) {
                    state2 = 2;
                    phase = 2;
                    GameCanvas.clearButtons();
                    GameCanvas.addButton(0, 0, 432, 240, 0);
                }
            }

            GameCanvas.spriteSheets[75].setPalette(0);

            // Frame 32 sits between the right-aligned countdown at 176 and the left-aligned
            // bonusScore at 241.
            GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, 32, 211, 120, 0);

            drawNumber(bonusScore, 22, (216 + 25), 120, true);

            GameCanvas.drawTextOnLayer(122, 0, GameCanvas.getLocalizedString(143), (216 - 5), (195), 33);
            // The point total is shown with thousands separators from formatWithCommas.
            GameCanvas.drawTextOnLayer(123, 0, " " + formatWithCommas(points), (216 + 45), (187), 20);

            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 216, 89, 0);
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 216, 162, 0);
        } else {
            // Title card: three centered lines spaced by twice the text depth h, placed above, on
            // and below row 120.
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 14, 216, 70, 0);
            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 15, 216, 155, 0);

            int pool = InputListener.levelCosts[levelIndex][7];
            int h = GameCanvas.spriteSheets[123].getDepth();
            // The heading string index is 106 plus twice the level's pool entry (column 7 of
            // levelCosts), so pool 3 selects string 112.
            GameCanvas.drawTextOnLayer(123, 1, GameCanvas.getLocalizedString((106 + (pool << 1))), (216), 120 - (h << 1), 3);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(122) + " " + GameCanvas.getLocalizedString(123) + "" + (levelNumber < 10 ? 0 : levelNumber / 10 % 10) + "" + (levelNumber < 10 ? levelNumber : levelNumber % 10) + ":", (216), 120, 3);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(287 + levelIndex), (216), 120 + (h << 1), 3);

            if (currentState != 2) {
                state2 = 2;
                phase = 2;
                GameCanvas.clearButtons();
                GameCanvas.addButton(0, 0, 432, 240, 0);
            }
        }
    }

    /**
     * Draws n with sheet 75, using frame baseCharIdx plus the digit. Only the last two digits
     * appear, so 147 shows as 47.
     */
    private static void drawNumber(int n, int baseCharIdx, int x, int y, boolean numClear) {
        int unitsX;

        if (n >= 10) {
            // Example: n = 47, base 12, numClear false, x = 176. The tens frame 16 has width w and
            // lands at 176 - w - 1, and the units frame 19 lands at 176.
            int w = GameCanvas.spriteSheets[75].charWidth(baseCharIdx + n / 10 % 10);
            int tensX;
            // numClear: tens digit at x, units to its right; otherwise units at x, tens to its left
            if (numClear) {
                tensX = x;
                unitsX = x + w + 1;
            } else {
                tensX = x - w - 1;
                unitsX = x;
            }
            // Both digits are placed on row 120.
            GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, baseCharIdx + n / 10 % 10, tensX, 120, 0);
        } else {
            unitsX = x;
        }
        GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, baseCharIdx + n % 10, unitsX, 120, 0);
    }

    /**
     * Per-frame logic for the list screen. A press only starts an animation here; its effect is
     * applied on a later frame when that animation reports finished, and most of those effects set
     * exitRequested so the next call rebuilds the buttons.
     */
    private static void update() {

        // While an overlay is open, nothing below runs, including the animations and the button
        // handling.
        if (blockInput != 0) {
            updateMenu();
            return;
        }

        if (animating && bobHead != null)
            bobHead.advance(GameCanvas.frameDelta);

        // exitRequested works as a rebuild flag: the buttons are re-registered and the title
        // animation, timer and page are reset, and then the flag is cleared.
        if (GameCanvas.exitRequested) {

            GameCanvas.initScreen(4, -3, false);
            GameCanvas.clearButtons();
            GameCanvas.addButton(0, 0, 432, 240, 213);
            // The left (302) and center (305) buttons are registered only when enabled. 347 is the
            // list drag area, 348 and 349 are the up and down arrows, and 311 is the cheat corner.
            if (leftButtonEnabled)
                GameCanvas.addButton(20, 202, 40, 40, 302);

            if (centerButtonEnabled)
                GameCanvas.addButton(80, 204, 110, 35, 305);

            GameCanvas.addButton(168, (206 - 141), 253, 126, 347);
            GameCanvas.addButton(260, 25, 50, 40, 348);
            GameCanvas.addButton(260, 205, 50, 40, 349);

            GameCanvas.addButton(0, 0, 62, 40, 201);
            GameCanvas.addButton(370, 200, 62, 40, 202);
            GameCanvas.addButton(378, 0, 54, 54, 311);
            centerIdleAnim.setSequence(4, -1);
            centerIdleAnim.setPosition(80, 204);

            titleAnimStep = 0;
            GameCanvas.elapsedTime = 0;
            titleAnimX = 72;
            titleAnimY = 31;
            currentPage = 0;
            GameCanvas.exitRequested = false;
        }

        // clickTime decays by 6 per frame and stops at 0. The pageCount below is the ceiling of
        // itemCount / 7: 15 items give 2 + 1 = 3 pages, and 14 give exactly 2.
        if ((clickTime -= 6) < 0) {
            clickTime = 0;
        }

        // seven items per page
        pageCount = itemCount / 7 + (itemCount % 7 == 0 ? 0 : 1);

        // After more than 5000 idle units the right-button hint plays once. Resetting elapsedTime
        // to frameDelta lets it fire again after a further 5000.
        if (GameCanvas.elapsedTime > 5000) {
            if (rightHintAnim == null)
                rightHintAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
            rightHintAnim.setSequence(16, 1);
            rightHintAnim.setPosition(365, 202);
            hintActive = true;
            GameCanvas.elapsedTime = GameCanvas.frameDelta;
        }

        // The hint is dropped once finished. A right press clears hintActive, which stops it from
        // advancing.
        if (rightHintAnim != null && hintActive) {
            rightHintAnim.advance(GameCanvas.frameDelta);
            if (rightHintAnim.isFinished()) {
                rightHintAnim = null;
                hintActive = false;
            }
        }

        // specialLevelAnim advances only on levels 5, 15 and 28.
        if ((levelIndex == 5 || levelIndex == 15 || levelIndex == 28) && specialLevelAnim != null)
            specialLevelAnim.advance(GameCanvas.frameDelta);

        if (titleLayer != null) {
            titleLayer.setPosition(287, 51);
            titleLayer.advance(GameCanvas.frameDelta);
        }
        if (scoreLayer != null) {
            scoreLayer.setPosition(287, 213);
            scoreLayer.advance(GameCanvas.frameDelta);
        }

        if (blockInput == 0)
            centerIdleAnim.advance(GameCanvas.frameDelta);

        // Only the cheat check at the end reads the released key code.
        int h = GameCanvas.findReleasedKey();

        // The else-if chain starts at most one press per frame. Each branch needs the button still
        // held, a matching event id and its own flag clear, and resetKeyStates keeps the same
        // touch from starting it again.
        if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 302 && !leftPressed) {
            leftPressed = true;
            leftPressAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
            leftPressAnim.setSequence(9, 1);
            leftPressAnim.setPosition(20, 202);

            GameCanvas.resetKeyStates();
        }

        else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202 && !rightPressed) {
            hintActive = false;
            rightPressed = true;
            rightPressAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
            rightPressAnim.setSequence(6, 1);
            rightPressAnim.setPosition(365, 202);

            GameCanvas.resetKeyStates();
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 305 && !centerPressed) {
            centerPressed = true;
            centerPressAnim = new Animation(GameCanvas.spriteSheets[76], 0, 0);
            centerPressAnim.setSequence(15, 1);
            centerPressAnim.setPosition(80, 204);

            GameCanvas.resetKeyStates();
        }

        else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 348 && !GameCanvas.backEnabled && itemCount > 7 && scrollBarY <= 165 && scrollBarY > 65) {
            // Up arrow: allowed only when the list overflows and the thumb is below the top (65 <
            // scrollBarY <= 165). GameCanvas.backEnabled marks the up scroll as in progress.
            GameCanvas.backEnabled = true;
            GameCanvas.upArrowAnim = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.upArrowAnim.setSequence(9, 1);
            GameCanvas.upArrowAnim.setPosition(scrollArrowX, scrollUpY);
            GameCanvas.resetKeyStates();
        }

        else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 349 && !GameCanvas.downActive && itemCount > 7 && scrollBarY < 165 && scrollBarY >= 65) {
            // Down arrow: allowed only when the thumb is above the bottom (65 <= scrollBarY <
            // 165). downActive marks the down scroll as in progress.
            GameCanvas.downActive = true;
            GameCanvas.downArrowAnim = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.downArrowAnim.setSequence(10, 1);
            GameCanvas.downArrowAnim.setPosition(scrollArrowX, scrollDownY);
            GameCanvas.resetKeyStates();
        }

        if (GameCanvas.backEnabled && GameCanvas.upArrowAnim != null) {
            GameCanvas.upArrowAnim.advance(GameCanvas.frameDelta);
        }

        if (GameCanvas.downActive && GameCanvas.downArrowAnim != null) {
            GameCanvas.downArrowAnim.advance(GameCanvas.frameDelta);
        }

        // These flags are set together with their animations, so the animation exists whenever its
        // flag is true.
        if (leftPressed)
            leftPressAnim.advance(GameCanvas.frameDelta);
        if (rightPressed)
            rightPressAnim.advance(GameCanvas.frameDelta);
        if (centerPressed)
            centerPressAnim.advance(GameCanvas.frameDelta);

        rowHeight = GameCanvas.spriteSheets[121].getWidth() + GameCanvas.spriteSheets[121].getHeight();

        // dragging the list: the scroll bar runs from 65 to 165
        if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 347 && itemCount > 7) {

            // When a drag starts, the touch coordinate is taken as 240 minus pressX and stored as
            // the drag's starting reference.
            if (GameCanvas.isFinalStage && !GameCanvas.bonusActive) {
                int z = 240 - GameCanvas.pressX;
                lastTouchY = z;

                if (0 == itemCount - 5) {
                    startX = 0;
                    startY = 65 - rowHeight * (itemCount - 7 + 1);
                }
            }

            // While dragging, the thumb moves by the raw touch delta and the list moves by the
            // same delta scaled to the full range.
            if (GameCanvas.bonusActive) {

                int z = 240 - GameCanvas.pointerX;
                touchY = z;

                // Moving past either end returns from update at once, which also skips the arrow,
                // press and cheat handling for that frame.
                if ((scrollBarY == 65 && touchY < lastTouchY) || (scrollBarY == 165 && touchY > lastTouchY))
                    return;

                scrollBarY += touchY - lastTouchY;
                // Example: rowHeight 30, itemCount 10 gives a range of 30 * 4 = 120. A 5-pixel
                // drag moves startY by 5 * 120 / 100 = 6.
                startY -= (touchY - lastTouchY) * rowHeight * (itemCount - 7 + 1) / 100;
                lastTouchY = touchY;
                changed = true;

                // startY stays between 65 (first row at the top) and 65 minus rowHeight *
                // (itemCount - 6).
                if (startY > 65)
                    startY = 65;
                if (startY < 65 - rowHeight * (itemCount - 7 + 1))
                    startY = 65 - rowHeight * (itemCount - 7 + 1);
            }
        } else if (GameCanvas.backEnabled && GameCanvas.upArrowAnim != null && GameCanvas.upArrowAnim.isFinished()) {

            // Finishing the up-arrow animation is checked only on frames without a drag event,
            // since it sits in the else branch. The press that started it required itemCount above
            // 7, so pageCount - 1 was at least 1 then.
            int z = 240 - GameCanvas.pressX;
            lastTouchY = z;

            startX = 0;
            // Example: pageCount 3, scrollBarY 165 gives page 2, then 1 after the decrement, so
            // scrollBarY becomes 115 and startY becomes 65 - rowHeight * 7.
            currentPage = (pageCount - 1) * (scrollBarY - 65) / 100;
            startY = 65 - rowHeight * currentPage * 7;
            if (--currentPage < 0)
                currentPage = 0;
            scrollBarY = 65 + 100 * currentPage / (pageCount - 1);
            startY = 65 - rowHeight * currentPage * 7;

            GameCanvas.isFinalStage = false;
            GameCanvas.backEnabled = false;

            GameCanvas.upArrowAnim = null;

            changed = true;
        }

        if (GameCanvas.downActive && GameCanvas.downArrowAnim != null && GameCanvas.downArrowAnim.isFinished()) {

            // Finishing the down arrow derives the page from pageCount rather than pageCount - 1,
            // advances it by one and clamps it to the last page.
            int z = 240 - GameCanvas.pressX;
            lastTouchY = z;

            startX = 0;
            currentPage = pageCount * (scrollBarY - 65) / 100;
            startY = 65 - rowHeight * currentPage * 7;
            if (++currentPage > pageCount - 1)
                currentPage = pageCount - 1;
            scrollBarY = 65 + 100 * currentPage / (pageCount - 1);

            // On a partial last page the step uses itemCount % 7 + 1 rows. Example: itemCount 10,
            // scrollBarY 65 gives page 0 then 1, thumb 165 and startY 65 - 4 * rowHeight, exactly
            // the lower clamp.
            startY -= rowHeight * (currentPage == pageCount - 1 && itemCount % 7 != 0 ? itemCount % 7 + 1 : 7);
            if (startY < 65 - rowHeight * (itemCount - 6))
                startY = 65 - rowHeight * (itemCount - 6);
            GameCanvas.isFinalStage = false;
            GameCanvas.downActive = false;

            GameCanvas.downArrowAnim = null;

            changed = true;
        }

        // A finished right press chooses the next state: 5 only on the first visit for the listed
        // selectedLevel values, otherwise 6. exitRequested ends up true either way.
        if (rightPressAnim != null && rightPressAnim.isFinished() && rightPressed) {

            if (!firstVisitDone) {
                pendingAction = false;
                firstVisitDone = true;
                if (selectedLevel != 4 && selectedLevel != 10 && selectedLevel != 2 && selectedLevel != 5 && selectedLevel != 18 && selectedLevel != 31 && selectedLevel != 9 && selectedLevel != 25 && selectedLevel != 15 && selectedLevel != 6 && selectedLevel != 8 && selectedLevel != 14 && selectedLevel != 11 && selectedLevel != 33 && selectedLevel != 23 && selectedLevel != 34) {
                    state2 = 6;
                    phase = 6;
                } else {
                    state2 = 5;
                    phase = 5;
                    GameCanvas.exitRequested = true;
                }
            } else {
                state2 = 6;
                phase = 6;
            }

            rightPressed = false;
            rightPressAnim = null;
            GameCanvas.clearPending();
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        }

        // A finished center press opens overlay 2, and from the next frame update delegates to
        // updateMenu.
        if (centerPressed && centerPressAnim != null && centerPressAnim.isFinished()) {

            lastOverlayMode = 2;
            blockInput = 2;

            // With blockInput just set to 2, the bound is 1, so isLastLevel is true exactly when
            // unlockLevel is 0 or below.
            if (unlockLevel < blockInput - 2 + 1)
                isLastLevel = true;
            else
                isLastLevel = false;

            centerPressed = false;
            centerPressAnim = null;

            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;

            overlayJustOpened = true;
        }

        // A finished left press opens overlay 1 the same way.
        if (leftPressAnim != null && leftPressAnim.isFinished() && leftPressed) {

            blockInput = 1;
            pendingAction = false;
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
            leftPressed = false;
            leftPressAnim = null;
        }

        // Triggered by key 13 or a tap on button 311, but only once GameCanvas.cheatActivated is
        // set. The sixth trigger takes cheatIndexC past 5, resets it and sets debugMode and 999
        // coins.
        if ((GameCanvas.cheatActivated && h == 13) || (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.cheatActivated && GameCanvas.currentEvent.id == 311)) {
            if (++GameCanvas.cheatIndexC > 5) {
                GameCanvas.cheatIndexC = 0;
                debugMode = true;
                coins = 999;
            }

            GameCanvas.currentEvent = null;
        }
    }

    /**
     * Draws panel frame idx from sheet 0, then wraps up to three localized strings (index, index +
     * 1, index + 2) to width w and draws them at (x, y), (xx1, yy1) and (xx2, yy2). It leaves
     * GameCanvas.currentLabel and coords holding the last string drawn.
     */
    private static void drawOption(int index, int x, int y, int type) {
        int r = 0;
        int txt0 = -1, txt1 = -1, txt2 = -1;
        int xx1 = 0, yy1 = 0, xx2 = 0, yy2 = 0;
        int w = 80;
        int w2 = -1;
        int aX = 0, aY = 0;
        int idx = 158;

        // Type selects the frame, its placement, the wrap width and how many strings are drawn. An
        // unknown type draws frame 158 at 0,0 with no text.
        switch (type) {
            case 0:
                idx = 158;
                aX = 35;
                aY = 25;
                w = 80;
                break;
            case 1:
                idx = 159;
                aX = 60;
                aY = 115;
                w = 200;
                txt0 = index;
                break;
            case 2:
                idx = 160;
                aX = 52;
                aY = 55;
                w = 70;
                txt0 = index;
                txt1 = index + 1;
                xx1 = x;
                yy1 = y + 80;
                break;
            case 3:
                idx = 164;
                aX = 45;
                aY = 50;
                w = 80;
                txt0 = index;
                txt1 = index + 1;
                xx1 = x;
                yy1 = y + 80;
                break;
            case 4:
                idx = 199;
                aX = 47;
                aY = 45;
                w = 170;
                txt0 = index;
                txt1 = index + 1;
                xx1 = x + 175;
                yy1 = y - selectedLevel + selectedLevel;
                break;
            case 5:
                w = 90;
                idx = 174;
                aX = 52;
                aY = 55;
                txt0 = index;
                txt1 = index + 1;
                txt2 = index + 2;
                xx1 = x + 100;
                yy1 = y;
                xx2 = xx1 + 100;
                yy2 = yy1;
                break;
            case 6:
                idx = 173;
                aX = 52;
                aY = 55;
                w = 90;
                // Only type 6 changes w2: -1 + 81 = 80, so its third string wraps at 80 instead of
                // 90.
                w2 += 80 + 1;
                txt0 = index;
                txt1 = index + 1;
                txt2 = index + 2;
                xx1 = x + 100;
                yy1 = y;
                xx2 = xx1 + 120;
                yy2 = yy1;
                break;
            case 7:
                idx = 198;
                aX = 52;
                aY = 40;
                w = 90;
                txt0 = index;
                txt1 = index + 1;
                txt2 = index + 2;
                xx1 = x + 110;
                yy1 = y + 7;
                xx2 = xx1 + 128;
                yy2 = y - levelIndex + levelIndex;
                yy2 = y - levelIndex + levelIndex;
                break;
            case 8:
                idx = 172;
                aX = 52;
                aY = 55;
                w = 150;
                txt0 = index;
                txt1 = index + 1;
                xx1 = x + 160;
                yy1 = y - r + r;
                break;
            case 9:
                idx = 185;
                aX = 50;
                aY = 57;
                w = 275;
                txt0 = index;
                break;
        }

        // aY is passed before aX, the order other calls here use for x then y.
        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, idx, aY, aX, 0);

        // The caller's palette on sheet 122 is saved here and restored at the end, so drawing in
        // palette 1 does not leak out.
        int p = GameCanvas.spriteSheets[122].getPalette();
        GameCanvas.spriteSheets[122].setPalette(1);
        GameCanvas.spriteSheets[122].reset();

        if (txt0 != -1) {
            GameCanvas.currentLabel = GameCanvas.getLocalizedString(txt0);
            GameCanvas.coords = GameCanvas.spriteSheets[122].measure(GameCanvas.currentLabel, w, 0);
            // Types 4 and 7 draw their first two strings with alignment 3 and the rest use 6. For
            // the third string only type 7 uses 3.
            if (type == 4 || type == 7)
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, (x - r + r), (y - r + r), 0, 999, 3);
            else
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, (x - r + r), (y - r + r), 0, 999, 6);
        }
        if (txt1 != -1) {
            GameCanvas.currentLabel = GameCanvas.getLocalizedString(txt1);
            GameCanvas.coords = GameCanvas.spriteSheets[122].measure(GameCanvas.currentLabel, w, 0);
            if (type == 4 || type == 7)
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, xx1, yy1, 0, 999, 3);
            else
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, xx1, yy1, 0, 999, 6);
        }
        if (txt2 != -1) {
            if (w2 != -1)
                w = w2;
            GameCanvas.currentLabel = GameCanvas.getLocalizedString(txt2);
            GameCanvas.coords = GameCanvas.spriteSheets[122].measure(GameCanvas.currentLabel, w, 0);
            if (type == 7)
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, xx2, yy2, 0, 999, 3);
            else
                GameCanvas.spriteSheets[122].drawText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, xx2, yy2, 0, 999, 6);
        }

        GameCanvas.spriteSheets[122].setPalette(p);
    }

}
