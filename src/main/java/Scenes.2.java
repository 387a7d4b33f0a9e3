// Scene drawing and per-frame update of the menu buttons, the scrollable list and the results screen.
final class Scenes implements GameListener {
    /**
     * Checked when the results count finishes: any value other than 2 moves completedSteps and
     * state to 2 and turns the whole screen into one hit area.
     */
    public static int score;
    private static int state;
    private static int completedSteps;
    private static int cursorIndex;
    public static int level;
    /**
     * Shown on the results screen as two digits with a leading zero, so 7 prints as "07", and
     * values of 100 or more keep only their last two digits (123 prints as "23").
     */
    public static int coinCount2;
    private static boolean active;
    public static Actor activeActor;
    public static int remainingLives;
    private static int count;
    private static Actor[] actors;
    private static Sprite upButton;
    private static Sprite downButton;
    private static Sprite cursorAnim;
    private static Sprite nextAnim;
    private static Sprite cancelAnim;
    private static Sprite confirmAnim;
    private static Sprite idleAnim;
    private static boolean bonusPending;
    public static boolean cheatActive = false;
    private static boolean cancelPressed;
    private static boolean nextPressed;
    private static boolean confirmStarted;
    private static boolean nextVisited;
    private static boolean flagS;
    private static boolean finished2;
    /**
     * Set to true whenever listY or sliderY changes through dragging or paging.
     */
    private static boolean listDirty = true;
    /**
     * drawResults shifts this right by 2, so the count-down advances one step every four frames.
     */
    private static int frameCount = 0;
    private static int bonusTicks;
    /**
     * initialValue is the number the results count-down stops at, and rowCount is the number it
     * starts from.
     */
    private static int initialValue;
    private static int rowCount;
    public static int bonusScore = 0;
    /**
     * Drag positions are stored as 480 minus the pointer's X coordinate; the per-frame difference
     * between the two moves the slider.
     */
    private static int lastDragY;
    private static int dragY;
    private static int animationStep;
    private static int offsetX = 0;
    private static boolean bonusVisible = false;
    private static int listScroll;
    /**
     * Top of the scrolling list. Dragging clamps it between 120 and 120 - animationStep *
     * (lineCount - 7), and paging sets it from the page index.
     */
    private static int listY = 125;
    /**
     * The slider runs over 208 pixels, from 120 to 328. Its offset from 120 maps linearly to list
     * position and page index.
     */
    private static int sliderY = 130;
    private static int upButtonY = 101;
    private static int downButtonY = 429;
    private static int buttonX = 550;
    /**
     * lineCount is the number of rows in the list, and maxItems is the number of eight-row pages,
     * rounded up.
     */
    private static int lineCount = 0;
    private static int maxItems = 0;
    /**
     * Lowered by 6 on every update2 call and held at 0.
     */
    private static int animSpeed = 40;
    private static int panelX;
    private static int panelY;
    private static int menuTimer;
    private static Sprite flashAnim;
    private static boolean gameDone = false;
    private static boolean hasCursor = false;
    private static boolean inBonus;
    /**
     * Any nonzero value hands the whole per-frame update to updateMenu instead of the list-screen
     * logic.
     */
    public static int menuPhase;
    private static int pendingPhase;
    private static boolean hintShown;
    private static Sprite levelAnim;

    /**
     * Draws the results screen over a cleared 800x480 area. Before the battle starts it shows a
     * level title and an animated count; afterwards it shows a centred three-line summary. Both
     * branches end by setting completedSteps and state to 2 unless score is 2, and both repeat
     * this on every frame once reached.
     */
    private static void drawResults() {
        Game.fillRectMirrored(Game.screenGraphics, 0, 0, 800, 480);
        if (Game.sprites[0] != null) {
            Game.sprites[0].drawFrame(Game.screenGraphics, 107, 0, -26, 0, 0, 0);
        }
        // The width of digit frame 2 pulls the title left of centre. The same variable is reused
        // later for other values.
        int value = Game.sprites[75].frameWidth(2);
        if (!Game.battleStarted) {
            // The tens and units of coinCount2 are built separately so that single-digit values
            // get a leading 0.
            Game.drawWidgetText(123, 0, Game.lookupString(122) + " " + Game.lookupString(123) + "" + (coinCount2 < 10 ? 0 : coinCount2 / 10 % 10)
                    + "" + (coinCount2 < 10 ? coinCount2 : coinCount2 % 10) + ": " + Game.lookupString(287 + level), 400 - value, 125, 17);
            Game.sprites[123].setText(Game.lookupString(122) + " " + Game.lookupString(123), null);
            Game.drawWidgetText(122, 0, Game.lookupString(142), 400, 200, 17);
            // The count digits use palette 1. The palette is put back to 0 before the separator
            // frame and the bonusTicks digits are drawn.
            Game.sprites[75].setPalette(1);
            // Count the number down from rowCount towards initialValue as frames pass
            if ((frameCount >> 2) - 1 <= 0) {
                drawNumber(rowCount, 12, 320, 240, false);
            } else if ((frameCount >> 2) - 1 <= rowCount - initialValue && rowCount != initialValue) {
                drawNumber(rowCount - (frameCount >> 2) + 1, 12, 320, 240, false);
            } else {
                drawNumber(initialValue, 12, 320, 240, false);
                // Runs on every frame once the count has ended, so the hit-area list is rebuilt
                // each time rather than only once.
                if (score != 2) {
                    completedSteps = 2;
                    state = 2;
                    Game.clearHitAreas();
                    Game.addHitArea(0, 0, 800, 480, 0);
                }
            }
            Game.sprites[75].setPalette(0);
            Game.sprites[75].drawFrame(Game.screenGraphics, 32, 380, 240, 0, 0, 0);
            drawNumber(bonusTicks, 22, 430, 240, true);
            Game.drawWidgetText(122, 0, Game.lookupString(143), 400, 350, 17);
            // Reads the width of the label drawn just before. The score is then drawn starting
            // half that width right of centre (anchor 20), so it follows the centred label.
            value = ImageLayer.lastTextWidth;
            Game.drawWidgetText(123, 0, " " + formatWithCommas(bonusScore), 400 + (value >> 1), 355, 20);
            Game.sprites[119].drawFrame(Game.screenGraphics, 14, 400, 178, 0, 0, 0);
            Game.sprites[119].drawFrame(Game.screenGraphics, 15, 400, 325, 0, 0, 0);
        } else {
            Game.sprites[119].drawFrame(Game.screenGraphics, 14, 400, 140, 0, 0, 0);
            Game.sprites[119].drawFrame(Game.screenGraphics, 15, 400, 310, 0, 0, 0);
            // Column 7 of the level's row picks an even-offset string id (106, 108, ...) for the
            // heading line.
            value = GameListener.levelInfo[level][7];
            // The three lines are spaced two text heights apart around y=240.
            int textHeight = Game.sprites[123].textHeight();
            Game.drawWidgetText(123, 1, Game.lookupString(106 + (value << 1)), 400, 240 - (textHeight << 1), 3);
            Game.drawWidgetText(123, 0, Game.lookupString(122) + " " + Game.lookupString(123) + "" + (coinCount2 < 10 ? 0 : coinCount2 / 10 % 10)
                    + "" + (coinCount2 < 10 ? coinCount2 : coinCount2 % 10) + ":", 400, 240, 3);
            Game.drawWidgetText(123, 0, Game.lookupString(287 + level), 400, 240 + (textHeight << 1), 3);
            if (score != 2) {
                completedSteps = 2;
                state = 2;
                Game.clearHitAreas();
                Game.addHitArea(0, 0, 800, 480, 0);
            }
        }
    }

    // Draws a one- or two-digit number from digit frames starting at firstFrame; the tens digit
    // goes to the right of x when growRight is set, else to its left.
    private static void drawNumber(int value, int firstFrame, int x, int y, boolean growRight) {
        int unitsX;
        if (value >= 10) {
            // Example: value 37 with firstFrame 12 draws frame 15 for the tens and frame 19 for
            // the units. The tens frame's width plus a 1-pixel gap separates the two digits.
            int tensWidth = Game.sprites[75].frameWidth(firstFrame + value / 10 % 10);
            int tensX;
            if (growRight) {
                tensX = x;
                unitsX = x + tensWidth + 1;
            } else {
                tensX = x - tensWidth - 1;
                unitsX = x;
            }
            Game.sprites[75].drawFrame(Game.screenGraphics, firstFrame + value / 10 % 10, tensX, 240, 0, 0, 0);
        } else {
            unitsX = x;
        }
        Game.sprites[75].drawFrame(Game.screenGraphics, firstFrame + value % 10, unitsX, 240, 0, 0, 0);
    }

    /**
     * Per-frame update of the list screen. It rebuilds hit areas on request and advances the
     * button and idle animations. It then turns taps into button animations, and only acts on a
     * button once its animation has finished, by paging, scrolling or changing step, state and
     * menuPhase. Several of these outcomes set Game.exitRequested, so the next call rebuilds the
     * hit areas.
     */
    private static void update2() {
        if (menuPhase != 0) {
            updateMenu();
        } else {
            if (hasCursor && flashAnim != null) {
                flashAnim.update(Game.frameDelta);
            }
            if (Game.exitRequested) {
                // On request the hit areas are rebuilt from scratch: a full-screen area 213, the
                // list 347, up 348, down 349, corners 201 and 202, and the tap area 311. Areas 302
                // and 305 are added only when finished2 and flagS are set.
                Game.setPendingAction(4, -3, false);
                Game.clearHitAreas();
                Game.addHitArea(0, 0, 800, 480, 213);
                if (finished2) {
                    Game.addHitArea(40, 403, 100, 80, 302);
                }
                if (flagS) {
                    Game.addHitArea(160, 410, 215, 70, 305);
                }
                Game.addHitArea(340, 120, 440, 278, 347);
                Game.addHitArea(500, 60, 100, 60, 348);
                Game.addHitArea(500, 408, 100, 50, 349);
                Game.addHitArea(0, 0, 130, 80, 201);
                Game.addHitArea(670, 400, 130, 80, 202);
                Game.addHitArea(700, 0, 100, 100, 311);
                cursorAnim.setAnimation(4, -1);
                cursorAnim.x = 160;
                cursorAnim.y = 410;
                menuTimer = 0;
                Game.cursorMode = 0;
                panelX = 145;
                panelY = 63;
                // Cleared here so the rebuild runs once per request.
                Game.exitRequested = false;
            }
            animSpeed -= 6;
            if (animSpeed < 0) {
                animSpeed = 0;
            }
            // Example: 17 lines give 2 + 1 = 3 pages, while 16 lines give exactly 2.
            if (lineCount % 8 == 0) {
                maxItems = lineCount >> 3;
            } else {
                maxItems = (lineCount >> 3) + 1;
            }
            // Once Game.cursorMode passes 5000, a one-shot animation starts at the next-button
            // position, and cursorMode restarts from the current frame delta. The sprite is
            // dropped again when its animation finishes.
            if (Game.cursorMode > 5000) {
                if (idleAnim == null) {
                    idleAnim = new Sprite(Game.sprites[76], 0, 0);
                }
                idleAnim.setAnimation(16, 1);
                idleAnim.x = 665;
                idleAnim.y = 404;
                bonusVisible = true;
                Game.cursorMode = Game.frameDelta;
            }
            if (idleAnim != null && bonusVisible) {
                idleAnim.update(Game.frameDelta);
                if (idleAnim.isFinished()) {
                    idleAnim = null;
                    bonusVisible = false;
                }
            }
            if ((level == 5 || level == 15 || level == 28) && levelAnim != null) {
                levelAnim.update(Game.frameDelta);
            }
            if (upButton != null) {
                upButton.x = buttonX;
                upButton.y = upButtonY;
                upButton.update(Game.frameDelta);
            }
            if (downButton != null) {
                downButton.x = buttonX;
                downButton.y = downButtonY;
                downButton.update(Game.frameDelta);
            }
            if (menuPhase == 0) {
                cursorAnim.update(Game.frameDelta);
            }
            // In each branch the pressed flag blocks a restart until the animation has completed
            // and been handled below. resetInput stops the same tap being read again. Only one
            // button can start per frame, because the branches are chained with else-if.
            if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 302
                    && !cancelPressed) {
                cancelPressed = true;
                cancelAnim = new Sprite(Game.sprites[76], 0, 0);
                cancelAnim.setAnimation(9, 1);
                cancelAnim.x = 40;
                cancelAnim.y = 403;
                Game.resetInput();
            } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 202
                    && !nextPressed) {
                // Hides any running idle animation so it does not overlap the next-button
                // animation.
                bonusVisible = false;
                nextPressed = true;
                nextAnim = new Sprite(Game.sprites[76], 0, 0);
                nextAnim.setAnimation(6, 1);
                nextAnim.x = 665;
                nextAnim.y = 404;
                Game.resetInput();
            } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 305
                    && !confirmStarted) {
                confirmStarted = true;
                confirmAnim = new Sprite(Game.sprites[76], 0, 0);
                confirmAnim.setAnimation(15, 1);
                confirmAnim.x = 160;
                confirmAnim.y = 410;
                Game.resetInput();
            } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 348
                    && !Game.hasNextButton && lineCount > 8 && sliderY <= 328 && sliderY > 120) {
                Game.hasNextButton = true;
                Game.leftArrow = new Sprite(Game.sprites[119], 0, 0);
                Game.leftArrow.setAnimation(9, 1);
                Game.leftArrow.x = buttonX;
                Game.leftArrow.y = upButtonY;
                Game.resetInput();
            } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 349
                    && !Game.downHeld && lineCount > 8 && sliderY < 328 && sliderY >= 120) {
                Game.downHeld = true;
                Game.alternateNextButton = new Sprite(Game.sprites[119], 0, 0);
                Game.alternateNextButton.setAnimation(10, 1);
                Game.alternateNextButton.x = buttonX;
                Game.alternateNextButton.y = downButtonY;
                Game.resetInput();
            }
            if (Game.hasNextButton && Game.leftArrow != null) {
                Game.leftArrow.update(Game.frameDelta);
            }
            if (Game.downHeld && Game.alternateNextButton != null) {
                Game.alternateNextButton.update(Game.frameDelta);
            }
            if (cancelPressed) {
                cancelAnim.update(Game.frameDelta);
            }
            if (nextPressed) {
                nextAnim.update(Game.frameDelta);
            }
            if (confirmStarted) {
                confirmAnim.update(Game.frameDelta);
            }
            // The pixel height of one list row. All scroll amounts below are multiples of it.
            animationStep = Game.sprites[121].lineHeight() + Game.sprites[121].lineSpacing();
            if (Game.currentEvent != null && Game.currentEvent.id == 347 && lineCount > 8) {
                if (Game.isPaused && !Game.isGameOver) {
                    lastDragY = 480 - Game.pressX;
                    if (0 == lineCount - 5) {
                        listScroll = 0;
                        // Snaps the list to its lowest position with the scroll offset reset.
                        listY = 120 - animationStep * (lineCount - 8 + 1);
                    }
                }
                // Dragging moves the slider and scrolls the list by the matching amount
                if (Game.isGameOver) {
                    dragY = 480 - Game.lastPointerX;
                    // At either slider stop, dragging further outward returns from update2 for
                    // this frame. That also skips the page, button and tap handling below.
                    if (sliderY == 120 && dragY < lastDragY || sliderY == 328 && dragY > lastDragY) {
                        return;
                    }
                    sliderY += dragY - lastDragY;
                    // The list moves by the slider delta scaled from 208 pixels to the full scroll
                    // range. Example: lineCount 20 and animationStep 30 give a range of 390, so a
                    // 16-pixel drag moves listY by 16*390/208 = 30, which is one row.
                    listY -= (dragY - lastDragY) * animationStep * (lineCount - 8 + 1) / 208;
                    lastDragY = dragY;
                    listDirty = true;
                    if (listY > 120) {
                        listY = 120;
                    }
                    if (listY < 120 - animationStep * (lineCount - 8 + 1)) {
                        listY = 120 - animationStep * (lineCount - 8 + 1);
                    }
                }
            } else if (Game.hasNextButton && Game.leftArrow != null && Game.leftArrow.isFinished()) {
                // Scroll up by one page
                lastDragY = 480 - Game.pressX;
                listScroll = 0;
                // Finds the current page from the slider, steps back one page (stopping at 0), and
                // repositions slider and list from the new page. Example: maxItems 3 and sliderY
                // 328 give page 2, so the result is page 1, with sliderY 224 and listY 125 -
                // 8*animationStep.
                offsetX = (maxItems - 1) * (sliderY - 120) / 208;
                listY = 125 - (animationStep * offsetX << 3);
                --offsetX;
                if (offsetX < 0) {
                    offsetX = 0;
                }
                sliderY = 120 + 208 * offsetX / (maxItems - 1);
                listY = 125 - (animationStep * offsetX << 3);
                // Clearing the arrow state lets the next tap on area 348 start a new page step.
                Game.isPaused = false;
                Game.hasNextButton = false;
                Game.leftArrow = null;
                listDirty = true;
            }
            if (Game.downHeld && Game.alternateNextButton != null && Game.alternateNextButton.isFinished()) {
                // Scroll down by one page
                lastDragY = 480 - Game.pressX;
                listScroll = 0;
                // Steps forward one page, capped at the last page, and places the slider at that
                // page's share of 208 pixels.
                offsetX = maxItems * (sliderY - 120) / 208;
                listY = 120 - (animationStep * offsetX << 3);
                ++offsetX;
                if (offsetX > maxItems - 1) {
                    offsetX = maxItems - 1;
                }
                sliderY = 120 + 208 * offsetX / (maxItems - 1);
                // A full page moves eight rows. The final page of a list that does not divide by 8
                // moves only lineCount % 8 + 1 rows. Example: with 20 lines, the last step moves 5
                // rows, and the clamp below stops the list at 120 - 13*animationStep.
                listY -= animationStep * (offsetX == maxItems - 1 && lineCount % 8 != 0 ? lineCount % 8 + 1 : 8);
                if (listY < 120 - animationStep * (lineCount - 7)) {
                    listY = 120 - animationStep * (lineCount - 7);
                }
                Game.isPaused = false;
                Game.downHeld = false;
                Game.alternateNextButton = null;
                listDirty = true;
            }
            // The first completed press sets step and state to 5 when cursorIndex is in the listed
            // set, and to 6 otherwise. Every later press goes straight to 6. Either way
            // exitRequested is set, so the hit areas are rebuilt on the next call.
            if (nextAnim != null && nextAnim.isFinished() && nextPressed) {
                if (!nextVisited) {
                    bonusPending = false;
                    nextVisited = true;
                    if (cursorIndex != 4 && cursorIndex != 10 && cursorIndex != 2 && cursorIndex != 5
                            && cursorIndex != 18 && cursorIndex != 31 && cursorIndex != 9 && cursorIndex != 25
                            && cursorIndex != 15 && cursorIndex != 6 && cursorIndex != 8 && cursorIndex != 14
                            && cursorIndex != 11 && cursorIndex != 33 && cursorIndex != 23 && cursorIndex != 34) {
                        completedSteps = 6;
                        state = 6;
                    } else {
                        completedSteps = 5;
                        state = 5;
                        Game.exitRequested = true;
                    }
                } else {
                    completedSteps = 6;
                    state = 6;
                }
                nextPressed = false;
                nextAnim = null;
                Game.clearPendingAction();
                Game.currentEvent = null;
                Game.exitRequested = true;
            }
            if (confirmStarted && confirmAnim != null && confirmAnim.isFinished()) {
                // From the next call, menuPhase 2 sends the update to updateMenu. The comparison
                // reduces to count < 1, so inBonus is true only when count is 0 or less.
                pendingPhase = 2;
                menuPhase = 2;
                if (count < menuPhase - 2 + 1) {
                    inBonus = true;
                } else {
                    inBonus = false;
                }
                confirmStarted = false;
                confirmAnim = null;
                Game.currentEvent = null;
                Game.exitRequested = true;
                gameDone = true;
            }
            if (cancelAnim != null && cancelAnim.isFinished() && cancelPressed) {
                // A finished cancel animation switches the update to updateMenu through menuPhase
                // 1 and requests a hit-area rebuild.
                menuPhase = 1;
                bonusPending = false;
                Game.currentEvent = null;
                Game.exitRequested = true;
                cancelPressed = false;
                cancelAnim = null;
            }
            // Tapping the corner area more than five times turns the cheat on
            if (Game.firePressed && Game.currentEvent != null && Game.unlocked && Game.currentEvent.id == 311) {
                // The counter lives in Game.cheatIndexC and only counts while Game.unlocked is
                // set. The sixth tap resets the counter and sets the flag, and clearing
                // currentEvent makes each tap count once.
                ++Game.cheatIndexC;
                if (Game.cheatIndexC > 5) {
                    Game.cheatIndexC = 0;
                    cheatActive = true;
                    remainingLives = 999;
                }
                Game.currentEvent = null;
            }
        }
    }

    /**
     * Draws a background frame from sprite 0 at a fixed position chosen by variant. It then wraps
     * and draws up to three strings with consecutive ids textId, textId+1 and textId+2 at
     * positions derived from x and y. Variant 0 draws the frame only, and any other value outside
     * 0-9 draws frame 158 at (0,0) with no text.
     */
    private static void drawMenuItem(int textId, int x, int y, int variant) {
        int firstText = -1;
        int secondText = -1;
        int thirdText = -1;
        int secondX = 0;
        int secondY = 0;
        int thirdX = 0;
        int thirdY = 0;
        int wrapWidth = 160;
        int thirdWrapWidth = -1;
        int frameX = 0;
        int frameY = 0;
        int frame = 158;
        switch(variant) {
            case 0:
                frame = 158;
                wrapWidth = 160;
                frameX = 20;
                frameY = 70;
                break;
            case 1:
                frame = 159;
                wrapWidth = 380;
                frameX = 200;
                frameY = 120;
                firstText = textId;
                break;
            case 2:
                frame = 160;
                wrapWidth = 180;
                frameX = 80;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                secondX = x;
                secondY = y + 140;
                break;
            case 3:
                frame = 164;
                firstText = textId;
                secondText = textId + 1;
                wrapWidth = 160;
                frameX = 70;
                frameY = 90;
                secondX = x;
                secondY = y + 160;
                break;
            case 4:
                frame = 199;
                wrapWidth = 340;
                frameX = 80;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 344;
                secondY = y;
                break;
            case 5:
                frame = 174;
                wrapWidth = 180;
                frameX = 85;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                thirdText = textId + 1 + 1;
                secondX = x + 200;
                secondY = y;
                thirdX = secondX + 200;
                thirdY = y;
                break;
            case 6:
                frame = 173;
                wrapWidth = 200;
                thirdWrapWidth = 160;
                frameX = 80;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                thirdText = textId + 1 + 1;
                secondX = x + 220;
                secondY = y;
                thirdX = secondX + 230;
                thirdY = y;
                break;
            case 7:
                frame = 198;
                wrapWidth = 200;
                frameX = 60;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                thirdText = textId + 1 + 1;
                secondX = x + 244;
                secondY = y + 17;
                thirdX = secondX + 240;
                thirdY = y;
                break;
            case 8:
                frame = 172;
                wrapWidth = 300;
                frameX = 80;
                frameY = 105;
                firstText = textId;
                secondText = textId + 1;
                secondX = x + 320;
                secondY = y;
                break;
            case 9:
                frame = 185;
                wrapWidth = 550;
                frameX = 85;
                frameY = 100;
                firstText = textId;
        }
        Game.sprites[0].drawFrame(Game.screenGraphics, frame, frameX, frameY, 0, 0, 0);
        // Sprite 122's palette is saved here and restored at the end, so callers see it unchanged
        // after the text is drawn in palette 1.
        int palette = Game.sprites[122].getPalette();
        Game.sprites[122].setPalette(1);
        if (firstText != -1) {
            // Game.currentText and Game.textWidths are shared and are overwritten for each string
            // drawn here.
            Game.currentText = Game.lookupString(firstText);
            Game.textWidths = Game.sprites[122].wrapText(Game.currentText, wrapWidth, false);
            // Variants 4 and 7 draw with anchor 3; all others use anchor 6.
            if (variant != 4 && variant != 7) {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, x, y, 0, 999, 6, -1);
            } else {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, x, y, 0, 999, 3, -1);
            }
        }
        if (secondText != -1) {
            Game.currentText = Game.lookupString(secondText);
            Game.textWidths = Game.sprites[122].wrapText(Game.currentText, wrapWidth, false);
            if (variant != 4 && variant != 7) {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, secondX, secondY, 0, 999, 6, -1);
            } else {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, secondX, secondY, 0, 999, 3, -1);
            }
        }
        if (thirdText != -1) {
            // Only variant 6 sets a narrower wrap width (160) for its third string. The others
            // reuse the width of the first two.
            if (thirdWrapWidth != -1) {
                wrapWidth = thirdWrapWidth;
            }
            Game.currentText = Game.lookupString(thirdText);
            Game.textWidths = Game.sprites[122].wrapText(Game.currentText, wrapWidth, false);
            // Of the variants that have a third string, only variant 7 draws it with anchor 3.
            if (variant == 7) {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, thirdX, thirdY, 0, 999, 3, -1);
            } else {
                Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, thirdX, thirdY, 0, 999, 6, -1);
            }
        }
        Game.sprites[122].setPalette(palette);
    }
}
