/**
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
final class Score implements FrameSink {
    public static boolean gameOver = false;
    private static int defaultMode;
    private static Animation highlightSprite;
    private static int state;
    private static boolean flagT;
    private static boolean finished;
    private static Sprite[] bonusSprites;
    private static boolean animating2;
    private static boolean blinking;
    public static boolean firstFrame = true;
    private static int currentLevel;
    private static int listY;
    private static int listTargetY;
    private static int highlightRow;
    private static int highlightColumn;
    private static int itemCount2;
    private static int cursorX;
    private static int bannerY;
    private static boolean flagE2;
    public static boolean blinkOn;
    public static int currentStage;
    private static int flagV2;
    public static boolean flagE5;
    private static int[] keyStates;
    private static Animation hintSprite2;
    public static int phase;
    private static int cursorIndex2;
    public static int level;
    public static int bestScore;
    private static boolean ready;
    private static Sprite currentSprite;
    public static int bonusCount;
    private static int counter;
    private static Animation introAnim;
    private static Animation nextButton;
    private static Animation menuAnim;
    private static Animation dialog;
    private static Animation iconSprite3;
    private static Animation hintSprite;
    private static boolean gameOver2;
    private static boolean panelVisible;
    private static boolean dialogActive;
    private static boolean exitHandled;
    private static int progress = 0;
    private static int hasBonus3;
    private static int bonusCountdown;
    public static int bonusScore = 0;
    private static int scrollOffset;
    private static boolean exiting;
    private static int pageIndex;
    private static int totalItems;
    private static int itemsPerPage;
    private static boolean needsLayout;
    private static int frameCounter;
    private static Animation overlayAnim;
    private static Animation counterSprite2;
    private static boolean flagF2;
    private static boolean flagH2;
    private static Animation popupAnim;

    private static void drawResultPanel() {
        GameCanvas.setFadeLevel(0);
        GameCanvas.fillArea(0, 0, 176, 220);
        if (GameCanvas.sprites[0] != null) {
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 107, 0, 5, 0);
        }
        // The value from clearFlag(2) on sprite 74 moves the two header lines left of the 88
        // centre.
        int c1 = GameCanvas.sprites[74].clearFlag(2);
        if (!GameCanvas.gameOver) {
            // bestScore is shown as two digits: 7 gives "07", 42 gives "42", and 123 keeps only
            // its last two digits, "23".
            GameCanvas.showWidgetText(122, 0,
                    new StringBuffer().append(GameCanvas.lookupString(122)).append(" ").append(GameCanvas.lookupString(123)).append(" ")
                    .append(bestScore < 10 ? 0 : bestScore / 10 % 10).append("").append(bestScore < 10 ? bestScore : bestScore % 10).append(":").toString(),
                    88 - c1, 45, 17);
            GameCanvas.showWidgetText(121, 1, GameCanvas.lookupString(287 + level), 88 - c1, 57, 17);
            GameCanvas.sprites[122].setLabel(new StringBuffer().append(GameCanvas.lookupString(122)).append(" ").append(GameCanvas.lookupString(123)).toString(), null);
            GameCanvas.lookupString(142);
            GameCanvas.sprites[121].setAnimation(0);
            GameCanvas.sprites[121].facingOf(5);
            GameCanvas.sprites[121].drawText(GameCanvas.graphics, GameCanvas.lookupString(142), GameCanvas.sprites[121].measureText(GameCanvas.lookupString(142), 166, 0), 88, 85, 0, 1000, 17);
            GameCanvas.sprites[74].setAnimation(1);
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
                    GameCanvas.clearScreen();
                    GameCanvas.addEffect(0, 0, 176, 220, 0);
                }
            }
            GameCanvas.sprites[74].setAnimation(0);
            GameCanvas.sprites[74].draw(GameCanvas.graphics, 32, 78, 102, 0);
            // hasBonus3 is drawn left-aligned from x 103 using digit frames based at 22.
            // currentLevel was drawn right-aligned at x 48 using frames based at 12.
            drawTwoDigits(hasBonus3, 22, 103, 102, true);
            GameCanvas.showWidgetText(121, 0, GameCanvas.lookupString(143), 83, 170, 33);
            GameCanvas.showWidgetText(122, 0, new StringBuffer().append(" ").append(formatBonus(bonusScore)).toString(), 128, 164, 20);
            GameCanvas.sprites[118].draw(GameCanvas.graphics, 14, 88, 70, 0);
            GameCanvas.sprites[118].draw(GameCanvas.graphics, 15, 88, 135, 0);
            return;
        }
        // This is the game-over layout, with the two sprite-118 frames placed further apart than
        // in the summary.
        GameCanvas.sprites[118].draw(GameCanvas.graphics, 14, 88, 55, 0);
        GameCanvas.sprites[118].draw(GameCanvas.graphics, 15, 88, 140, 0);
        // Column 7 of the level's block row picks every other string id: a value of 3 selects
        // string 106 + 6 = 112.
        int i1 = FrameSink.levelBlocks[level][7];
        int e1 = GameCanvas.sprites[122].lineHeight();
        // The title sits two line heights above y 100, and the level name sits two line heights
        // below it. With a lineHeight of 12, these give y 76 and y 124.
        GameCanvas.showWidgetText(122, 1, GameCanvas.lookupString(106 + (i1 << 1)), 88, 110 - (e1 << 1) - 10, 3);
        GameCanvas.showWidgetText(122, 0,
                new StringBuffer().append(GameCanvas.lookupString(122)).append(" ").append(GameCanvas.lookupString(123)).append("")
                .append(bestScore < 10 ? 0 : bestScore / 10 % 10).append("").append(bestScore < 10 ? bestScore : bestScore % 10).append(":").toString(), 88,
                100, 3);
        GameCanvas.sprites[122].facingOf(10);
        GameCanvas.sprites[122]
                .drawText(GameCanvas.graphics, GameCanvas.lookupString(287 + level), GameCanvas.sprites[122].measureText(GameCanvas.lookupString(287 + level), 166, 0), 88, 110 + (e1 << 1) - 10, 0, 1000, 17);
        GameCanvas.sprites[122].findFreeCell();
        // This matches the summary branch. The game-over panel requests state 2 on every frame
        // until phase becomes 2.
        if (phase != 2) {
            defaultMode = 2;
            state = 2;
            GameCanvas.clearScreen();
            GameCanvas.addEffect(0, 0, 176, 220, 0);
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
            int c1 = GameCanvas.sprites[74].clearFlag(i2 + i1 / 10 % 10);
            int i6;
            if (z1) {
                i6 = i3;
                i5 = i3 + c1 + 1;
            } else {
                i6 = i3 - c1 - 1;
                i5 = i3;
            }
            GameCanvas.sprites[74].draw(GameCanvas.graphics, i2 + i1 / 10 % 10, i6, 102, 0);
        } else {
            i5 = i3;
        }
        GameCanvas.sprites[74].draw(GameCanvas.graphics, i2 + i1 % 10, i5, 102, 0);
    }

    private static void updateState() {
        frameCounter++;
        // When any stage other than 0 is active, clearState runs instead of the rest of this
        // method.
        if (currentStage != 0) {
            clearState();
            return;
        }
        if (flagF2 && counterSprite2 != null) {
            counterSprite2.update(GameCanvas.dialogArg);
        }
        // This runs once for each exit request. It queues command 4, clears the screen and
        // registers the tap regions. Region 302 needs blinking and region 305 needs animating2,
        // which matches the conditions the input handlers below test. It also resets the timers
        // and scroll values.
        if (GameCanvas.exitRequested) {
            GameCanvas.queueCommand(4, -3, false);
            GameCanvas.clearScreen();
            GameCanvas.addEffect(0, 0, 176, 220, 213);
            if (blinking) {
                GameCanvas.addEffect(75, 192, 100, 40, 302);
            }
            if (animating2) {
                GameCanvas.addEffect(0, 35, 70, 22, 305);
            }
            GameCanvas.addEffect(-284, 126, 440, 226, 347);
            GameCanvas.addEffect(-124, 86, 50, 40, 348);
            GameCanvas.addEffect(-124, 366, 50, 40, 349);
            GameCanvas.addEffect(0, 0, 62, 40, 201);
            GameCanvas.addEffect(114, 180, 62, 40, 202);
            GameCanvas.addEffect(154, 0, 22, 22, 311);
            menuAnim.play(4, -1);
            menuAnim.setPosition(0, 35);
            frameCounter = 0;
            GameCanvas.elapsedTicks = 0;
            cursorX = 0;
            bannerY = 27;
            scrollOffset = 0;
            // In phases 4 to 6, a pendingLevel outside 10..14 is replaced by 10 + level % 5. For
            // example, level 17 gives 12.
            if (phase >= 4 && phase <= 6) {
                if (GameCanvas.pendingLevel > 9 && GameCanvas.pendingLevel < 15) {
                    GameCanvas.switchStateUnlessLocked(GameCanvas.pendingLevel, true);
                } else {
                    GameCanvas.switchStateUnlessLocked(GameCanvas.pendingLevel = 10 + level % 5, true);
                }
            }
            GameCanvas.exitRequested = false;
        }
        // highlightRow falls by 6 on each frame and stops at 0.
        if ((highlightRow -= 6) < 0) {
            highlightRow = 0;
        }
        // This is a ceiling division: 10 items at 4 per page give 3 pages. itemsPerPage must not
        // be 0 here, or the division throws.
        itemCount2 = totalItems / itemsPerPage + (totalItems % itemsPerPage == 0 ? 0 : 1);
        // After more than 5000 ticks, the one-shot hint animation starts. elapsedTicks is then
        // reset to dialogArg, so the hint repeats after roughly another 5000.
        if (GameCanvas.elapsedTicks > 5000) {
            if (hintSprite == null) {
                hintSprite = new Animation(GameCanvas.sprites[75], 0, 0);
            }
            hintSprite.play(16, 1);
            hintSprite.setPosition(126, 189);
            exiting = true;
            GameCanvas.elapsedTicks = GameCanvas.dialogArg;
        }
        // exiting marks the hint as running. When the animation finishes, both the sprite and the
        // flag are cleared.
        if (hintSprite != null && exiting) {
            hintSprite.update(GameCanvas.dialogArg);
            if (hintSprite.isFinished()) {
                hintSprite = null;
                exiting = false;
            }
        }
        // hintSprite2 is animated only on levels 5, 15 and 28.
        if ((level == 5 || level == 15 || level == 28) && hintSprite2 != null) {
            hintSprite2.update(GameCanvas.dialogArg);
        }
        if (introAnim != null) {
            introAnim.setPosition(88, 122);
            introAnim.update(GameCanvas.dialogArg);
        }
        if (nextButton != null) {
            nextButton.setPosition(88, 190);
            nextButton.update(GameCanvas.dialogArg);
        }
        if (currentStage == 0) {
            menuAnim.update(GameCanvas.dialogArg);
        }
        int d_31;
        // Keys 1 and 8 page up. scrollOffset is derived from listTargetY on a 200-pixel track that
        // starts at 126. With 3 pages and listTargetY 226, (2*100)/200 gives 1, which becomes 0
        // after the decrement, so listTargetY returns to 126.
        if ((d_31 = GameCanvas.findPressedKey()) == 1 || d_31 == 8) {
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
            GameCanvas.dragging = false;
            GameCanvas.showMenuButton = false;
            GameCanvas.boxSprite = null;
            firstFrame = true;
        }
        // Keys 2 and 14 page down. pageIndex moves on only while it stays below totalItems. With 3
        // pages and listTargetY 226, 3*100/200 gives 1, which becomes 2 after the increment and is
        // capped at 2, so listTargetY becomes 326.
        if (d_31 == 2 || d_31 == 14) {
            if (pageIndex + itemsPerPage + 1 < totalItems) {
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
            if ((listY -= 0 * scrollOffset * (scrollOffset == itemCount2 - 1 && totalItems % itemsPerPage != 0 ? totalItems % itemsPerPage + 1 : itemsPerPage)) < 126 - 0 * (totalItems - (itemsPerPage - 1))) {
                listY = 126 - 0 * (totalItems - (itemsPerPage - 1));
            }
            GameCanvas.dragging = false;
            GameCanvas.focusScrolled = false;
            GameCanvas.failSprite = null;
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
                    GameCanvas.exitRequested = true;
                }
            } else {
                defaultMode = 6;
                state = 6;
            }
            dialogActive = false;
            dialog = null;
            GameCanvas.clearQueued();
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
        }
        // Key 16 or a tap on region 305 moves to stage 2. flagH2 is set when counter is below 1.
        // Because currentStage is now nonzero, later updateState calls go straight to clearState.
        if (d_31 == 16 || GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 305) {
            flagV2 = 2;
            currentStage = 2;
            if (counter < currentStage - 2 + 1) {
                flagH2 = true;
            } else {
                flagH2 = false;
            }
            flagT = false;
            highlightSprite = null;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
            flagE2 = true;
            flagE5 = true;
            GameCanvas.queueState(65);
        }
        // Key 17, which only counts while blinking, or a tap on region 302 moves to stage 1 and
        // hides the panel.
        if (d_31 == 17 && blinking || GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.focus.id == 302) {
            blinkOn = false;
            currentStage = 1;
            gameOver2 = false;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
            panelVisible = false;
            iconSprite3 = null;
        }
        // This only applies while GameCanvas.gameOver2 is set. Each press or tap on 311 raises
        // animFrame, and the sixth press from 0 takes it to 6, which is over 5. That resets
        // animFrame to 0, sets gameOver, and sets bonusCount to 999.
        if (GameCanvas.gameOver2 && d_31 == 13 || GameCanvas.actionPressed && GameCanvas.focus != null && GameCanvas.gameOver2 && GameCanvas.focus.id == 311) {
            if (++GameCanvas.animFrame > 5) {
                GameCanvas.animFrame = 0;
                gameOver = true;
                bonusCount = 999;
            }
            GameCanvas.focus = null;
        }
    }

    private static void handleBackInput() {
        // A pending exit request is handled here by queuing command -1 once and then clearing the
        // flag.
        if (GameCanvas.exitRequested) {
            GameCanvas.queueCommand(-1, -3, false);
            GameCanvas.exitRequested = false;
        }
        int d_31 = GameCanvas.findPressedKey();
        // Keys 11 and 5, or a tap on any focus except 201, move to state 6 and set exitRequested
        // for the next frame.
        if ((!GameCanvas.actionPressed || GameCanvas.focus == null || GameCanvas.focus.id != 201) && (d_31 == 11 || d_31 == 5 || GameCanvas.actionPressed && GameCanvas.focus != null)) {
            defaultMode = 6;
            state = 6;
            GameCanvas.focus = null;
            GameCanvas.exitRequested = true;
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
        int g1 = GameCanvas.sprites[121].textWidthCount();
        GameCanvas.sprites[121].setAnimation(1);
        GameCanvas.sprites[121].findFreeCell();
        if (i5 != -1) {
            // assetPath and textWidths are shared GameCanvas fields, and each line overwrites
            // them. After this call they hold the values for the last line drawn.
            GameCanvas.assetPath = GameCanvas.lookupString(i5);
            GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, 156, 0);
            GameCanvas.sprites[121].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, i3, 0, 999, 3);
        }
        if (i6 != -1) {
            GameCanvas.assetPath = GameCanvas.lookupString(i6);
            GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, 156, 0);
            GameCanvas.sprites[121].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, i8, i9, 0, 999, 3);
        }
        if (i7 != -1) {
            // The third line wraps at i12, unless mode 6 set i13 to replace it.
            if (i13 != -1) {
                i12 = i13;
            }
            GameCanvas.assetPath = GameCanvas.lookupString(i7);
            GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, i12, 0);
            GameCanvas.sprites[121].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, i10, i11, 0, 999, 3);
        }
        GameCanvas.sprites[121].setAnimation(g1);
    }
}
