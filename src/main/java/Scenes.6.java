/*
 * Draws one frame of a non-gameplay screen on an 800×480 display, and the static field score picks
 * which screen to draw. State 2 is a loading bar, 3 is results, 4 is a scrolling text page with a
 * picture chosen per level, 5 is a detail page chosen by cursorIndex, 6 passes drawing to render2,
 * and 8 is an animated scene, a two-button dialog or a text page. States 4, 5 and 6 point
 * Game.screenGraphics at bufferGraphics and paint their fixed content there only while firstFrame2
 * is set. They then restore the saved graphics, draw the background and add overlays every frame.
 * All state is static and shared with Game, whose sprite table, strings and input flags are read
 * directly, and some branches write into Game.sprites so the change lasts after the call. A
 * full-screen fade is drawn last for every state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only static fields and a static render method appear here, so every screen that render draws
 * shares one set of values.
 */
final class Scenes implements GameListener {

    /**
     * Selects the screen that render paints: 2, 3, 4, 5, 6 or 8. Any other value draws only the
     * sprite 74 layer and the fade.
     */
    public static int score;
    private static int counter;
    private static int cursorIndex;
    /**
     * Indexes per-level data: string 287 + level, blocks of string ids spaced 12 apart (4099 +
     * level * 12 and 4104 + level * 12 onward), and the picture tables in states 4 and 8.
     */
    public static int level;
    private static int stepIndex;
    private static boolean animating;
    private static boolean active;
    private static int scrollOffset;
    /**
     * loadStep and loadTotal drive the state-2 progress bar. loadTotal must be non-zero, because
     * it is used as a divisor.
     */
    private static int loadStep;
    private static int loadTotal;
    public static Cell currentCell;
    /**
     * In state 8, element 0 of cells and of entriesB animates while animating is true, and element
     * 1 animates otherwise.
     */
    private static Cell[] cells;
    private static Cell[] entriesB;

    private static Sprite arrowLayerA;
    private static Sprite arrowLayerB;
    private static Sprite loseAnim;
    private static Sprite extraButton;
    private static boolean fadeActive;
    private static boolean needsRefresh;
    private static boolean loseStarted;
    private static boolean extraButtonEnabled;
    private static int fadeColor;
    private static boolean showPageTitle;
    private static boolean showCornerButton;

    private static Image background;
    /**
     * bufferGraphics receives the buffered page in states 4, 5 and 6. backBuffer holds the screen
     * graphics while Game.screenGraphics points at the buffer.
     */
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;

    /**
     * Acts as a repaint flag for the buffered states. It starts true so the first frame paints the
     * page, and it is cleared after painting. State 4 sets it again when the scroll thumb reaches
     * the top.
     */
    private static boolean firstFrame2 = true;
    private static int frameCount = 0;
    private static int bonusTicks;
    public static int bonusScore = 0;
    private static int offsetX = 0;
    /**
     * centerY is the y at which the state-4 body text starts, and it changes as the page scrolls.
     * endY is the scroll thumb position, which the scroll logic clamps to 120..328.
     */
    private static int centerY = 125;
    private static int endY = 130;
    /**
     * menuCode and dropY are the y positions of the upper and lower scroll arrows, and maxY is the
     * x they share.
     */
    private static int menuCode = 101;
    private static int dropY = 429;
    private static int maxY = 550;
    /**
     * Number of wrapped lines in the state-4 body, taken from textWidths[0]. More than 8 lines
     * turns on the scroll bar.
     */
    private static int lineCount = 0;
    private static int maxItems = 0;
    /**
     * Height in pixels of the black bars at the top and bottom in state 4. The state-8 text page
     * and the state-4 status bar appear only once this is 0.
     */
    private static int animSpeed = 40;
    private static int[] itemValues;
    private static Sprite flashAnim;
    /**
     * While true, states 4 and 6 keep the darkened flashAnim overlay running until the animation
     * reports it is finished.
     */
    private static boolean hasCursor = false;
    /**
     * When non-zero, states 4 and 6 end the frame with drawLevelSelect and skip the flash overlay.
     */
    public static int menuPhase;
    private static boolean finished2;
    private static boolean ended;
    private static boolean showHint;
    private static int idleFrames = 0;
    private static Sprite overlaySprite;
    private static Sprite popupSprite;
    private static int[] slotValues;
    private static boolean locked;
    private static int[] slotCounts = {0, 0, 0, 0, 0};
    private static int[] resultValues;
    private static Sprite cursorLayer;

    /**
     * States 4, 5 and 6 save the current Game.screenGraphics in backBuffer before sending drawing
     * to bufferGraphics. States 4 and 5 always put it back before drawing their per-frame
     * overlays.
     */
    public static void render() {
        // Resets the clip to the whole 800×480 screen so that a clip left by earlier drawing
        // cannot cut off this frame.
        Game.setClipMirrored(Game.screenGraphics, 0, 0, 800, 480);
        if (score == 4 || score == 6 || score == 5) {
            backBuffer = Game.screenGraphics;
            Game.screenGraphics = bufferGraphics;
        }

        // In buffered states, the sprite 74 layer goes into the buffer only on repaint frames.
        // Other states draw it every frame, whenever sprite 74 is loaded.
        if ((score == 4 || score == 6 || score == 5) && !firstFrame2) {

        } else if (Game.sprites[74] != null) {
            Game.sprites[74].draw(Game.screenGraphics, 0, 0, 0, 0, 0, 0);
        }
        switch (score) {
        case 2: // '\002'
            // State 2 clears to black before drawing the results and the bar.
            Game.screenGraphics.setColor(0);
            Game.fillRectMirrored(Game.screenGraphics, 0, 0, 800, 480);
            drawResults();
            // loading progress bar
            int v25;
            // v25 scales progress to the range 0..400 using integer division. With loadTotal 10,
            // loadStep 4 gives 200 and piece 200/40+37 = 42; loadStep 9 gives 400 and piece 47,
            // the last one. loadStep 10 gives 440, so the bar is replaced by blinking string 40.
            if ((v25 = 400 * (loadStep + 1) / loadTotal) > 400) {
                // Tests bit 9 of the millisecond clock, so the text shows for 512 ms and hides for
                // the next 512 ms.
                if ((System.currentTimeMillis() & 512L) != 0L)
                    Game.drawWidgetText(122, 1, Game.lookupString(40), 400, 473, 33);
            } else {
                Game.sprites[75].draw(Game.screenGraphics, v25 / 40 + 37, 200, 449, 0, 0, 0);
            }
            break;

        case 6: // '\006'
            // needsRefresh controls whether the coin count is drawn before render2 and the status
            // bar after it.
            if (needsRefresh)
                drawCoinCount();
            // For these cursor indices, render2 draws while Game.screenGraphics still points at
            // bufferGraphics and no background is drawn. For all other indices, the saved graphics
            // is restored, the background is drawn, firstFrame2 is cleared, and then render2 runs.
            if (cursorIndex == 1 || cursorIndex == 4 || cursorIndex == 11 || cursorIndex == 2 || cursorIndex == 15
                    || cursorIndex == 14) {
                render2();
            } else {
                Game.screenGraphics = backBuffer;
                Game.screenGraphics.drawImage(background, 0, 0, 0);
                firstFrame2 = false;
                render2();
            }
            if (needsRefresh)
                drawStatusBar();
            if (menuPhase != 0) {
                drawLevelSelect();
                break;
            }
            // Darkens the whole screen with shade 0x99000000 and plays flashAnim on top. hasCursor
            // is cleared once the animation finishes, so the overlay stops on the next frame.
            if (hasCursor && flashAnim != null) {
                Game.setShade(0x99000000);
                Game.fillShaded(Game.screenGraphics, 0, 0, 800, 480);
                flashAnim.update();
                if (flashAnim.isFinished())
                    hasCursor = false;
            }
            break;

        case 8: // '\b'
            int v13;
            // Sprite 73 piece 0 is the backdrop for every state-8 view.
            Game.sprites[73].draw(Game.screenGraphics, 0, 0, 0, 0, 0, 0);
            // Chooses one of three views. While finished2 is false, the animated scene shows. Once
            // finished2 is set, ended shows the dialog; otherwise the text page appears only after
            // animSpeed reaches 0.
            if (!finished2) {
                // animating selects element 0 of cells and entriesB with piece 5, or element 1
                // with piece 6. The piece appears only once idleFrames reaches 36.
                if (animating) {
                    cells[0].sprite.update();
                    entriesB[0].sprite.update();
                    if (idleFrames >= 36) {
                        Game.sprites[0].draw(Game.screenGraphics, 5, 0, 0, 0, 0,
                                0);
                        // Saves the frame of sprite 123 in v13, and the value is put back
                        // afterward, so drawing the counters leaves the sprite on the frame it
                        // had.
                        v13 = Game.sprites[123].getFrame();
                        // Before battleStarted, draws labels 204 and 205 at y 360 and 400, with
                        // bonusTicks and the comma-formatted bonusScore at x 540 and 5 px lower.
                        if (!Game.battleStarted) {
                            Game.sprites[122].setFrame(1);
                            Game.sprites[122].drawWidgetLike(Game.screenGraphics,
                                    Game.lookupString(204), 250, 360, 6);
                            Game.sprites[122].drawWidgetLike(Game.screenGraphics,
                                    Game.lookupString(205), 250, 400, 6);
                            Game.sprites[123].drawWidgetLike(Game.screenGraphics,
                                    (new StringBuffer()).append("").append(bonusTicks).toString(), 540, 365, 10);
                            Game.sprites[123].drawWidgetLike(Game.screenGraphics,
                                    (new StringBuffer()).append("")
                                            .append(formatWithCommas(bonusScore)).toString(), 540, 405, 10);
                        }
                        Game.sprites[123].setFrame(v13);
                    }
                } else {
                    cells[1].sprite.update();
                    entriesB[1].sprite.update();
                    if (idleFrames >= 36)
                        Game.sprites[0].draw(Game.screenGraphics, 6, 0, 0, 0, 0, 0);
                }
                if (showHint) {
                    // Piece 82 replaces 81 only when the game is paused or over and the current
                    // event targets 351. Every button below uses the same test with its own target
                    // id to choose its alternate piece.
                    if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null
                            || Game.currentEvent.targetId != 351)
                        Game.sprites[76].draw(Game.screenGraphics, 81, 0, 404, 0, 0, 0);
                    else
                        Game.sprites[76].draw(Game.screenGraphics, 82, 0, 404, 0, 0, 0);
                    // extraButton is updated only while enabled and non-null.
                    if (extraButtonEnabled && extraButton != null)
                        extraButton.update();
                }
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    // The blinking prompt appears in three cases. It shows in hint mode after the
                    // battle starts. Before the battle it shows while animating from 40 idle
                    // frames on, and when not animating from 38 on, a few frames after the pieces
                    // that appear at 36.
                    if ((showHint && Game.battleStarted) || (!Game.battleStarted && animating && idleFrames >= 40)
                            || (!animating && idleFrames >= 38))
                        Game.drawWidgetText(122, 1, Game.lookupString(40), 400, 478, 33);
                }
            } else if (ended) {
                // Draws the dialog. Panel piece 142 sits at (400,240), and string 99 is wrapped to
                // 255 px at y 180. Buttons sit at x 230 (target 309, pieces 150/151) and x 470
                // (target 354, pieces 152/153).
                Game.sprites[0].draw(Game.screenGraphics, 142, 400, 240, 0, 0, 0);
                Game.currentText = Game.lookupString(99);
                Game.textWidths = Game.sprites[122].wrapText(Game.currentText, 255, false);
                Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 180, 0, 999, 3, -1);
                if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null || Game.currentEvent.targetId != 309)
                    Game.sprites[0].draw(Game.screenGraphics, 150, 230, 250, 0, 0, 0);
                else
                    Game.sprites[0].draw(Game.screenGraphics, 151, 230, 250, 0, 0, 0);
                // Each button object is updated only when its shown flag is set and it exists.
                if (Game.confirmShown && Game.confirmButton != null)
                    Game.confirmButton.update();
                if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null || Game.currentEvent.targetId != 354)
                    Game.sprites[0].draw(Game.screenGraphics, 152, 470, 250, 0, 0, 0);
                else
                    Game.sprites[0].draw(Game.screenGraphics, 153, 470, 250, 0, 0, 0);
                if (Game.cancelShown && Game.cancelButton != null)
                    Game.cancelButton.update();
            } else if (animSpeed == 0) {

                int v17;
                // Each level owns string ids spaced 12 apart. When animating, the title is 4104 +
                // 12 * level and the body is the next id; otherwise they are 4106 and 4107 + 12 *
                // level. For example, level 7 when animating uses 4188 and 4189.
                if (animating) {
                    v17 = 4104 + level * 12;
                    Game.currentText = Game.lookupString(4105 + level * 12);
                } else {
                    v17 = 4106 + level * 12;
                    Game.currentText = Game.lookupString(4107 + level * 12);
                }
                Game.sprites[123].drawTextLine(Game.screenGraphics, Game.lookupString(v17), 400, 40, 0x11, 120);
                // v18 is the running y cursor. It starts just below the title at 40 plus sprite
                // 123's line width and gap, and it moves past the picture before the body is
                // drawn.
                int v18 = 40 + Game.sprites[123].getLineWidth() + Game.sprites[123].getLineGap();
                if (animating) {

                    // v19 is the picture sprite index, v20 its first piece and v21 an optional
                    // second piece. -1 means none, so unlisted levels get no picture.
                    int v19 = -1;
                    int v20 = -1;
                    int v21 = -1;
                    switch (level) {
                    case 0:
                        v19 = 116;
                        v20 = 1;
                        v21 = 2;
                        break;

                    case 7:
                        v19 = 100;
                        v20 = 4;
                        break;

                    case 13:
                        v19 = 104;
                        v20 = 6;
                        break;

                    case 20:
                        v19 = 116;
                        v20 = 14;
                        break;

                    case 29:
                        v19 = 95;
                        v20 = 60;
                        break;

                    case 22:
                        v19 = 90;
                        v20 = 23;
                        break;

                    case 30:
                        v19 = 81;
                        v20 = 27;
                        v21 = 28;
                        break;

                    case 45:
                        v19 = 103;
                        v20 = 14;
                        v21 = 16;
                        break;

                    case 48:
                        v19 = 116;
                        v20 = 13;
                        break;

                    case 44:
                        v19 = 104;
                        v20 = 7;
                        break;

                    case 52:
                        v19 = 95;
                        v20 = 59;
                        break;
                    }
                    // The body is wrapped to 740 px. textWidths[0] holds the line count that v23
                    // multiplies.
                    Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 740, false);
                    if (v19 != -1 && v20 != -1) {
                        int v22 = 100;
                        // v23 is the height of the text block: the line count times the gap plus
                        // the line width of sprite 121.
                        int v23 = Game.textWidths[0] * (Game.sprites[121].getLineGap() + Game.sprites[121].getLineWidth());
                        if (Game.sprites[v19] != null) {
                            // The piece width v24 serves as the vertical extent in the fit test
                            // and when advancing v18. Half of the height v8 is used to place the
                            // piece horizontally.
                            int v24 = Game.sprites[v19].getPieceWidth(v20);
                            int v8 = Game.sprites[v19].getPieceHeight(v20);
                            int v9 = Game.sprites[v19].getPieceOffset(v20);
                            int v10 = -1;
                            // shrink the picture so that it and the text fit above y = 436
                            if (v18 + v23 + v24 + 10 > 436 ) {
                                // v10 is the space left and v22 is the scale in percent. For
                                // example, with v18 80, v23 200 and v24 200, the sum 490 exceeds
                                // 436, so v10 = 146 and v22 = 146*100/200 = 73.
                                v10 = 436 - v18 - v23 - 10;
                                v22 = v10 * 100 / v24;
                            }
                            // Level 20 is always drawn at full size, even when it overflows the
                            // limit.
                            if (level == 20) {
                                v22 = 100;
                                v10 = -1;
                            }
                            // v11 is the picture's y, moved up by the piece offset at the chosen
                            // scale.
                            int v11 = v18 - v9 * v22 / 100;
                            int v12 = 0;
                            int v7 = 0;
                            // A single piece is placed around x 400, and two pieces around x 200
                            // and 600. Each x subtracts half the scaled height and the scaled
                            // piece end.
                            if (v21 == -1) {
                                v7 = 400 - (v8 >> 1) * v22 / 100 - Game.sprites[v19].getPieceEnd(v20) * v22 / 100;
                            } else {
                                int v14 = Game.sprites[v19].getPieceEnd(v20);
                                v7 = 200 - (v8 >> 1) * v22 / 100 - v14 * v22 / 100;
                                v12 = 600 - (v8 >> 1) * v22 / 100 - v14 * v22 / 100;
                            }
                            // Level 7 halves the scale after x was computed at the earlier scale,
                            // then shifts 300 right and 30 down. Because v10 becomes -1, v18 then
                            // advances by the unscaled v24.
                            if (level == 7) {
                                v22 = 50;
                                v10 = -1;
                                v7 += 300;
                                v11 += 30;
                            }
                            // At 100 percent the plain draw is used; any other scale goes through
                            // drawScaled with that percentage.
                            if (v20 != -1) {
                                if (v22 == 100) {
                                    Game.sprites[v19].draw(Game.screenGraphics, v20, v7, v11, 0, 0, 0);
                                } else {
                                    Game.sprites[v19].drawScaled(Game.screenGraphics, v20, v7, v11, 0, v22);
                                }
                            }
                            if (v21 != -1) {
                                if (v22 == 100)
                                    Game.sprites[v19].draw(Game.screenGraphics, v21, v12, v11, 0, 0, 0);
                                else
                                    Game.sprites[v19].drawScaled(Game.screenGraphics, v21, v12, v11, 0, v22);
                            }
                            // Moves v18 past the picture, a 10 px gap and half the text block
                            // height. If the sprite is missing, v18 stays where it was.
                            if (v10 != -1)
                                v18 += v10 + 10 + (v23 >> 1);
                            else
                                v18 += v24 + 10 + (v23 >> 1);
                        }
                    } else {
                        // With no picture, the body y is 240 plus half of (40 + line width).
                        v18 = 240 + ((40 + Game.sprites[123].getLineWidth()) >> 1);
                    }
                    Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, v18, 0, 999, 3, -1);
                } else {
                    // Without animation, the body is wrapped to 533 px and drawn at a fixed y of
                    // 240.
                    Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 533, false);
                    Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 240, 0, 999, 3, -1);
                }
                // The prompt blinks only after idleFrames passes 4.
                if ((System.currentTimeMillis() & 512L) != 0L && idleFrames > 4)
                    Game.drawWidgetText(122, 1, Game.lookupString(40), 400, 477, 33);
            }
            // When Game.frameCount is -3, a back button is drawn at (38,33), with its alternate
            // piece for target 201. backButton2 is updated only while buttonShown is set.
            if (Game.frameCount == -3) {
                if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null || Game.currentEvent.targetId != 201)
                    Game.sprites[0].draw(Game.screenGraphics, 16, 38, 33, 0, 0, 0);
                else
                    Game.sprites[0].draw(Game.screenGraphics, 17, 38, 33, 0, 0, 0);
                if (Game.backButton2 != null && Game.buttonShown)
                    Game.backButton2.update();
            }
            break;

        case 3: // '\003'
            drawResults();
            break;

        case 4: // '\004'
            // The coin count is drawn every frame, and it still goes to bufferGraphics here.
            drawCoinCount();
            // The page content is painted into the buffer only on repaint frames, after which the
            // flag is cleared.
            if (firstFrame2) {
                firstFrame2 = false;
                Game.sprites[76].draw(Game.screenGraphics, 72 + scrollOffset, 0, 38, 0, 0, 0);
                Game.drawWidgetText(123, 1, Game.lookupString(287 + level), 400, 70, 3);
                Game.currentText = Game.lookupString(4099 + level * 12);
                Game.sprites[121].setFrame(0);
                Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 360, false);
                lineCount = Game.textWidths[0];// 获取文本内容对应的行数
                // The clip height is 288 when the text scrolls (more than 8 lines) and 295
                // otherwise. The clip at x 370, y 120, width 420 keeps shifted lines inside the
                // text panel while centerY moves them.
                int v27 = lineCount > 8 ? 288 : 295;
                Game.setClipMirrored(Game.screenGraphics, 370, 120, 420, v27);
                Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 370, centerY, 0,
                        lineCount, 20, -1);

                // Clears the text clip so the picture below is not cut off.
                Game.setClipMirrored(Game.screenGraphics, 0, 0, 800, 480);
                // v28 and v29 are the picture position, v30 the piece and v31 the scale in
                // percent. The default is piece 0 at (150,270) at 90 percent, and each level case
                // overrides some of these.
                int v28 = 150;
                int v29 = 270;
                int v30 = 0;
                int v31 = 90;

                switch (level) {
                case 6:
                case 19:
                case 36:
                    // Writes into the shared Game.sprites table, so slot 116 keeps the substituted
                    // sprite after this call returns.
                    Game.sprites[116] = Game.sprites[88];
                    Game.sprites[116].setFrame(0);
                    v30 = 94;
                    v31 = 100;
                    v28 = 50;
                    v29 = 130;
                    break;
                case 37:
                    v30 = 25;
                    v28 = 50;
                    v29 = 150;
                    v31 = 100;
                    break;
                case 15:
                case 62:
                    v30 = 32;
                    v28 = 130;
                    v29 = 310;
                    v31 = 100;
                    break;
                case 40:
                    Game.sprites[116] = Game.sprites[90];
                    v30 = 14;
                    v31 = 85;
                    v28 = 230;
                    v29 = 270;
                    break;
                case 13:
                case 44:
                    Game.sprites[116] = Game.sprites[104];
                    v31 = 100;
                    v28 = 50;
                    v29 =130;
                    // Piece 4 is used for level 44 and piece 3 for level 13.
                    v30 = level > 13 ? 4 : 3;
                    break;
                case 7:
                case 33:
                    v31 = 100;
                    v28 = 90;
                    v29 = 170;
                    // Levels 7 and 33 also draw piece 5 of sprite 100 at (90,170) at full size, at
                    // the same spot as the slot-116 picture.
                    Game.sprites[100].drawScaled(Game.screenGraphics, 5, 90, 170, 0, 100);
                    break;
                case 50:
                    v30 = 2;
                    v28 = 210;
                    v29 = 310;
                    v31 = 100;
                    break;
                case 21:
                    // Level 21 labels three spots A, B and C at x 100, 170 and 240 on y 330.
                    Game.drawWidgetText(123, 1, "A", 100, 330, 3);
                    Game.drawWidgetText(123, 1, "B", 170, 330, 3);
                    Game.drawWidgetText(123, 1, "C", 240, 330, 3);
                    v30 = 21;
                    v28 = 150;
                    v29 = 270;
                    v31 = 100;
                    break;
                case 17:
                    v30 = 37;
                    v28 = 50;
                    v29 = 200;
                    v31 = 100;
                    break;
                case 23:
                case 34:
                    v28 = 70;
                    v29 = 170;
                    v31 = 100;
                    break;
                case 38:
                    v30 = 15;
                    v28 = 190;
                    v29 = 270;
                    v31 = 100;
                    break;
                case 28:
                case 5:
                    // Levels 28 and 5 place cursorLayer at (130,290) on frame 0. These levels skip
                    // the slot-116 picture, and cursorLayer is updated every frame further down.
                    cursorLayer.x = 130;
                    cursorLayer.y = 290;
                    cursorLayer.frame = 0;
                    break;
                case 41:
                    v30 = 26;
                    v31 = 100;
                    break;
                case 46:
                    v30 = 9;
                    v28 = 70;
                    v29 = 170;
                    v31 = 100;
                    break;
                case 9:
                    v28 = 150;
                    v29 = 270;
                    v31 = 100;
                    v30 = 16;
                    break;
                case 48:
                    v30 = 5;
                    v28 = 70;
                    v29 = 220;
                    v31 = 100;
                    break;
                case 49:
                    v30 = 28;
                    v28 = 50;
                    v29 = 270;
                    v31 = 100;
                    break;
                case 26:
                case 53:
                    Game.sprites[116] = Game.sprites[91];
                    v31 = 100;
                    v28 = 100;
                    v29 = 240;
                    if (level == 26) {
                        v30 = 18;
                    } else if (level == 53) {
                        v30 = 20;
                    }
                    break;
                case 47:
                    v30 = 18;
                    v28 = 30;
                    v29 = 120;
                    v31 = 100;
                    break;
                case 42:
                    v30 = 4;
                    v31 = 100;
                    break;
                case 51:
                    v30 = 6;
                    v28 = 80;
                    v29 = 150;
                    v31 = 100;
                    break;
                case 22:
                    v30 = 22;
                    v28 = 60;
                    v29 = 190;
                    v31 = 100;
                    break;
                case 43:
                    v30 = 7;
                    v28 = 40;
                    v29 = 120;
                    v31 = 100;
                    break;
                case 4:
                    v31 = 100;
                    v28 = 20;
                    v29 = 90;
                    v30 = 16;
                    break;
                case 16:
                    v31 = 100;
                    break;
                case 18:
                    v31 = 100;
                    v28 = 90;
                    v29 = 120;
                    v30 = level == 18 ? 0 : 0;
                    break;
                case 0:
                    v31 = 90;
                    v28 = 175;
                    v29 = 240;
                    Game.sprites[76].draw(Game.screenGraphics, 0, 170, 242, 0, 0, 0);
                    break;
                case 8:
                    v30 = 6;
                    v31 = 100;
                    break;
                case 52:
                    v30 = 20;
                    v31 = 100;
                    v28 = 160;
                    v29 = 250;
                    break;
                case 12:
                    v30 = 0;
                    v28 = 160;
                    v29 = 250;
                    v31 = 100;
                    break;
                case 3:
                    v30 = 0;
                    v31 = 70;
                    break;
                case 24:
                    v30 = 0;
                    v28 = 90;
                    v29 = 190;
                    v31 = 100;
                    break;
                case 25:
                    Game.sprites[116] = Game.sprites[89];
                    v31 = 100;
                    v30 = 10;
                    v28 = 380;
                    v29 = 200;
                    Game.sprites[116].setFrame(1);
                    // Level 25 draws frame 1 of sprite 89 piece 10 at (380,310) and then resets
                    // the frame to 0, so the slot-116 draw below uses frame 0.
                    Game.sprites[116].drawScaled(Game.screenGraphics, 10, 380, 310, 0, 100);
                    Game.sprites[116].setFrame(0);
                    break;
                case 30:
                    Game.sprites[116] = Game.sprites[81];
                    v30 = 38;
                    v31 = 100;
                    break;
                case 2:
                    v30 = 30;
                    v28 = 160;
                    v31 = 100;
                    break;
                case 14:
                    v30 = 0;
                    v28 = 170;
                    v29 = 250;
                    v31 = 100;
                    break;
                case 39:
                    v30 = 5;
                    v28 = 190;
                    v29 = 220;
                    v31 = 100;
                    break;
                case 10:
                    Game.sprites[116] = Game.sprites[91];
                    v30 = 34;
                    v28 = 180;
                    v29 = 270;
                    v31 = 100;
                    break;
                case 45:
                    v28 = 50;
                    v29 = 140;
                    v31 = 90;
                    v30 = 15;
                    break;
                case 32:
                    v30 = 20;
                    v28 = 100;
                    v29 = 90;
                    v31 = 100;
                    break;
                case 20:
                    v28 = 150;
                    v29 = 250;
                    v31 = 100;
                    break;
                case 35:
                    v31 = 100;
                    v28 = 70;
                    v29 = 130;
                    v30 = 31;
                    break;
                case 29:
                    Game.sprites[116] = Game.sprites[95];
                    v30 = 55;
                    v28 = 60;
                    v29 = 140;
                    v31 = 80;
                    break;
                case 64:
                    v30 = 32;
                    v31 = 80;
                    break;
                }
                // cursorIndex 4 overrides the choice made for any level, using sprite 83 piece 41
                // at (170,230) at full size.
                if (cursorIndex == 4) {
                    Game.sprites[116] = Game.sprites[83];
                    v30 = 41;
                    v31 = 100;
                    v28 = 170;
                    v29 = 230;
                }
                // The picture is skipped for levels 5 and 28 and whenever slot 116 is empty.
                if (level != 5 && level != 28)
                    if (Game.sprites[116] != null)
                        if (v31 == 100)
                            Game.sprites[116].draw(Game.screenGraphics, v30, v28, v29, 0, 0, 0);
                        else
                            Game.sprites[116].drawScaled(Game.screenGraphics, v30, v28, v29, 0, v31);
            }
            // Returns to the saved screen graphics and draws the background at the origin. Every
            // overlay after this goes to the screen on every frame.
            Game.screenGraphics = backBuffer;
            Game.screenGraphics.drawImage(background, 0, 0, 0);

            if (showPageTitle)
                drawPageTitle();
            // Draws black bars animSpeed pixels tall at the top and bottom. At 0 they have no
            // height.
            Game.screenGraphics.setColor(0);
            Game.fillRectMirrored(Game.screenGraphics, 0, 0, 800, animSpeed);
            Game.fillRectMirrored(Game.screenGraphics, 0, 480 - animSpeed, 800, animSpeed);
            // The scroll bar track, piece 69 at (760,160), appears only when the body has more
            // than 8 lines.
            if (lineCount > 8) {
                Game.sprites[76].draw(Game.screenGraphics, 69, 760, 160, 0, 0, 0);

                // The lowest centerY allowed is 120 minus (line height + gap) × (lineCount − 7).
                // With height 20, gap 4 and 12 lines, that is 120 − 24 × 5 = 0. Going past it
                // clamps the text and sends the thumb to the bottom at 328; going above 120 resets
                // the text to 125 and the thumb to the top at 120.
                if (centerY < 120 - (Game.sprites[121].getLineHeight() + Game.sprites[121].getLineGap()) * (lineCount - 8 + 1)) {
                    centerY = 120 - (Game.sprites[121].getLineHeight() + Game.sprites[121].getLineGap()) * (lineCount - 8 + 1);
                    endY = 328;
                } else if (centerY > 120) {
                    centerY = 125;
                    endY = 120;
                }
                // Keeps the thumb within 120..328. At the bottom, offsetX becomes maxItems − 1. At
                // the top, offsetX becomes 0 and firstFrame2 is set, so the buffered page repaints
                // on the next frame.
                if (endY >= 328) {
                    endY = 328;
                    centerY = 120 - (Game.sprites[121].getLineHeight() + Game.sprites[121].getLineGap()) * (lineCount - 8 + 1);
                    offsetX = maxItems - 1;
                } else if (endY <= 120) {
                    endY = 120;
                    centerY = 125;
                    offsetX = 0;
                    firstFrame2 = true;
                }
                // 以上滚动条偏移设定

                if (endY < 328 && endY >= 120) {
                    // The lower arrow at (maxY, dropY) shows unless the thumb is at the bottom.
                    // The held alternate button takes precedence, then piece 5 for event target
                    // 349, then the animated arrowLayerB.
                    if (Game.downHeld && Game.alternateNextButton != null) {
                        Game.alternateNextButton.update();
                    } else if ((Game.isPaused || Game.isGameOver) && Game.currentEvent != null
                            && Game.currentEvent.targetId == 349) {
                        Game.sprites[119].draw(Game.screenGraphics, 5, maxY, dropY, 0, 0, 0);
                    } else if (arrowLayerB != null) {
                        arrowLayerB.update();
                    }

                }
                if (endY <= 328 && endY > 120) {
                    // The upper arrow at (maxY, menuCode) shows unless the thumb is at the top. It
                    // uses the same precedence with leftArrow, piece 3 for target 348, and
                    // arrowLayerA.
                    if (Game.hasNextButton && Game.leftArrow != null) {
                        Game.leftArrow.update();
                    } else if ((Game.isPaused || Game.isGameOver) && Game.currentEvent != null
                            && Game.currentEvent.targetId == 348) {
                        Game.sprites[119].draw(Game.screenGraphics, 3, maxY, menuCode, 0, 0, 0);
                    } else if (arrowLayerA != null) {
                        arrowLayerA.update();
                    }
                }
                // The thumb is drawn 30 px below endY, with piece 92 replacing 70 for target 347.
                if ((Game.isPaused || Game.isGameOver) && Game.currentEvent != null && Game.currentEvent.targetId == 347)
                    Game.sprites[76].draw(Game.screenGraphics, 92, 760, endY + 30, 0, 0, 0);
                else
                    Game.sprites[76].draw(Game.screenGraphics, 70, 760, endY + 30, 0, 0, 0);
            }

            // Levels 5 and 28 update cursorLayer every frame, after the background has been drawn.
            if (level == 5 || level == 28)
                cursorLayer.update();
            // The corner button sits at (40,403), with its alternate piece for target 302.
            // loseAnim is updated on top once loseStarted is set.
            if (showCornerButton) {
                if ((Game.isPaused || Game.isGameOver) && Game.currentEvent != null && Game.currentEvent.targetId == 302)
                    Game.sprites[76].draw(Game.screenGraphics, 21, 40, 403, 0, 0, 0);
                else
                    Game.sprites[76].draw(Game.screenGraphics, 20, 40, 403, 0, 0, 0);
                if (loseStarted)
                    loseAnim.update();

            }
            // The status bar is drawn only after the bars have closed to 0.
            if (animSpeed == 0)
                drawStatusBar();
            if (menuPhase != 0) {
                drawLevelSelect();
                break;
            }
            if (hasCursor && flashAnim != null) {
                Game.setShade(0x99000000);
                Game.fillShaded(Game.screenGraphics, 0, 0, 800, 480);
                flashAnim.update();
                if (flashAnim.isFinished())
                    hasCursor = false;
            }
            break;

        case 5: // '\005'
            drawCoinCount();
            // v5 is the title string id (default 150), v6 the picture sprite (-1 means none), v7
            // its piece, and v8 and v9 its position.
            int v5 = 150;
            int v6 = -1;
            int v7 = -1;
            int v8 = 80;
            int v9 = 100;
            // cursorIndex chooses the title, the picture and the drawMenuItem call on repaint
            // frames. Unlisted indices get title 150, no picture and no drawMenuItem call.
            if (firstFrame2) {
                firstFrame2 = false;
                switch (cursorIndex) {
                case 18: // '\022'
                    v5 = 162;
                    v6 = 87;
                    v7 = 31;
                    v8 = 70;
                    v9 = 100;
                    drawMenuItem(160, 510, 180, 2);
                    break;

                case 34:
                case 8: // '\b'
                    v5 = 169;
                    v6 = 116;
                    v7 = 21;
                    v8 = 90;
                    v9 = 110;
                    drawMenuItem(167, 100, 380, 8);
                    // Indices 34 and 8 also fill the triangle (480,150), (480,300), (630,300) in
                    // the colour held at cursorY[2].
                    int v10 = cursorY[2];
                    Game.screenGraphics.setColor(v10);
                    Game.fillTriangleMirrored(480, 150, 480, 300, 630, 300);
                    break;

                case 31: // '\037'
                    v5 = 173;
                    v6 = 104;
                    v7 = 5;
                    v8 = 170;
                    v9 = 150;
                    drawMenuItem(170, 100, 380, 8);
                    break;

                case 10: // '\n'
                    v5 = 193;
                    v6 = 96;
                    v7 = 7;
                    v8 = 170;
                    v9 = 110;
                    drawMenuItem(192, 120, 360, 9);
                    break;

                case 5: // '\005'
                    v5 = 152;
                    v6 = 81;
                    v7 = 29;
                    v8 = 210;
                    v9 = 120;
                    drawMenuItem(151, 220, 360, 1);
                    break;

                case 6: // '\006'
                    v5 = 166;
                    v6 = 89;
                    v7 = 13;
                    v8 = 420;
                    v9 = 260;
                    drawMenuItem(164, 100, 380, 8);
                    break;

                case 9: // '\t'
                    v5 = 180;
                    v6 = 91;
                    v7 = 27;
                    v8 = 80;
                    v9 = 100;
                    drawMenuItem(178, 231, 380, 4);
                    break;

                case 15: // '\017'
                    v5 = 191;
                    v6 = 95;
                    v7 = 57;
                    v8 = 180;
                    v9 = 120;
                    drawMenuItem(189, 100, 380, 8);
                    break;

                case 23: // '\027'
                    v5 = 199;
                    v6 = 106;
                    v7 = 7;
                    v8 = 130;
                    v9 = 110;
                    drawMenuItem(197, 231, 380, 4);
                    break;

                case 33: // '!'
                    v5 = 196;
                    v6 = 107;
                    v7 = 8;
                    v8 = 160;
                    v9 = 170;
                    drawMenuItem(194, 100, 380, 8);
                    break;

                case 14: // '\016'
                    v5 = 188;
                    v6 = 95;
                    v7 = 58;
                    v8 = 100;
                    v9 = 160;
                    drawMenuItem(186, 120, 360, 9);
                    break;

                case 11: // '\013'
                    v5 = 185;
                    v6 = 95;
                    v7 = 56;
                    v8 = 120;
                    v9 = 140;
                    drawMenuItem(182, 100, 340, 5);
                    break;

                case 25: // '\031'
                    v5 = 177;
                    v6 = 103;
                    v7 = 17;
                    v8 = 60;
                    v9 = 100;
                    drawMenuItem(174, 162, 384, 7);
                    break;

                case 4: // '\004'
                    v5 = 155;
                    v6 = 83;
                    v7 = 146;
                    v8 = 100;
                    v9 = 30;
                    drawMenuItem(153, 100, 380, 8);
                    break;

                case 2: // '\002'
                    v5 = 159;
                    v6 = 88;
                    v7 = 93;
                    v8 = 290;
                    v9 = 230;
                    drawMenuItem(157, 100, 380, 8);
                    break;
                }
                // Header piece 72 + scrollOffset sits at y 38, with the title at (400,69).
                Game.sprites[76].draw(Game.screenGraphics, 72 + scrollOffset, 0, 38, 0, 0, 0);
                Game.drawWidgetText(123, 2, Game.lookupString(v5), 400, 69, 3);
                // The picture is drawn only when an index was chosen and that sprite is loaded.
                if (v6 != -1 && Game.sprites[v6] != null)
                    Game.sprites[v6].draw(Game.screenGraphics, v7, v8, v9, 0, 0, 0);
            }
            // Restores the screen graphics and draws the background every frame, so the lines
            // after this are not buffered.
            Game.screenGraphics = backBuffer;
            Game.screenGraphics.drawImage(background, 0, 0, 0);
            // Prompt string 147 shows for ten ticks out of every twenty.
            if ((Game.tickCount % 20) > 9)
                Game.drawWidgetText(122, 2, Game.lookupString(147), 400, 478, 33);
            drawStatusBar();
            break;
        }
        // The fade is applied for every state and drawn last, over everything, on whatever
        // Game.screenGraphics refers to at this point.
        if (fadeActive) {
            Game.setShade(fadeColor);
            Game.fillShaded(Game.screenGraphics, 0, 0, 800, 480);
        }

    }
}
