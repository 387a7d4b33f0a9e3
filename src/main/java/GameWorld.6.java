/*
 * Draws one frame of the game's full-screen pages, choosing what to draw from currentState. States
 * 4, 5 and 6 draw their static layers through frameGraphics, then copy background onto backBuffer,
 * the screen's own Graphics. State 4 shows a description page chosen by score, with a scrollable
 * text box; state 5 shows a picture and hint chosen by levelIndex2; state 6 wraps drawScene. State
 * 8 shows either the result panels, a paused page with two buttons, or a summary page. All of this
 * reads static fields that the input and update code set between calls. A tinted fade can be laid
 * over any state at the very end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so there is only one copy of this state, and paint reads it directly
 * rather than taking parameters. The fields hold what the update and input code set between
 * frames.
 */
final class GameWorld implements InputListener {
    /**
     * Picks the branch of the switch in paint. Only 2, 3, 4, 5, 6 and 8 draw anything there; any
     * other value leaves just the optional backdrop and the fade.
     */
    public static int currentState;
    private static int phase;
    private static int levelIndex2;
    /**
     * Used in paint as an index rather than a running total. It picks the description strings
     * (base 4099 + score * 12) and the picture for states 4 and 8.
     */
    public static int score;
    private static int goal;
    public static int boardIndex;
    private static boolean finished2;
    private static boolean active2;
    private static boolean dirty;
    /**
     * Added to 72 to choose the header frame of sheet 76 on the state 4 and state 5 pages, so 0
     * gives frame 72.
     */
    private static int levelHeight;
    /**
     * Together with cameraY this sets the progress shown in state 2: (cameraX + 1) * 216 /
     * cameraY. The bar counts as full once cameraX + 1 exceeds cameraY.
     */
    private static int cameraX;
    private static int cameraY;
    public static int bonus2;
    private static Sprite[] leftPanels;
    private static Sprite[] playerSprites;
    private static Sprite[] actors;
    private static Animation bannerA;
    private static Animation bannerB;
    private static Animation buttonLayer;
    private static Animation keySprite;
    private static Animation backButton;
    /**
     * When true, paint ends every frame by covering the whole area with fadeColor, on top of
     * everything else drawn.
     */
    private static boolean hasLanded;
    public static boolean debugMode = false;
    private static boolean gameOver;
    private static boolean isBlocked;
    private static boolean dragging2;
    private static int fadeColor;
    private static boolean canMoveLeft;
    private static boolean canMoveRight;
    private static Image background;
    /**
     * The Graphics that the static layer of states 4, 5, 6 and 8 is drawn through while
     * GameCanvas.screenGraphics is temporarily pointed at it.
     */
    private static Graphics frameGraphics;
    /**
     * Holds the screen's real Graphics while screenGraphics points at frameGraphics. paint must
     * put it back before drawing anything meant to appear directly on screen.
     */
    private static Graphics backBuffer;
    /**
     * Controls whether the cached static layer is redrawn. State 4 clears it after rendering the
     * description, and sets it again while the text sits scrolled to the top. State 8 uses it to
     * draw sheet 73 only once. State 6 clears it for most levels.
     */
    public static boolean firstFrame = true;
    private static int frameTick = 0;
    private static int bonusAwarded2;
    private static int bonusTimer3;
    public static int bonusScore2 = 0;
    private static int currentY;
    private static int currentRow;
    /**
     * Vertical position of the description text in state 4. It starts at 65, and scrolling lowers
     * it to as far as 65 - (line height + spacing) * (lines - 6).
     */
    private static int cursorX;
    /**
     * Vertical position of the scroll thumb in state 4, kept between 65 and 165; the thumb is
     * drawn 15 pixels below it.
     */
    private static int cursorY;
    private static int buttonYTop;
    private static int buttonYBottom;
    private static int buttonY;
    /**
     * Number of lines the state 4 description measured to, taken from coords[0]. Above 7 the
     * scroll bar and arrows appear.
     */
    private static int dragY;
    /**
     * Height in pixels of the black bars drawn at the top and bottom of state 4. The controls and
     * the state 8 summary page only appear once it is 0.
     */
    private static int cooldown;
    /**
     * Only read when the state 4 text is pinned at the bottom, which sets currentRow to maxOffset
     * - 1.
     */
    private static int maxOffset;
    private static boolean dirty2;
    private static boolean facingRight;
    private static Animation helpLayer;
    private static boolean animating;
    public static int blockInput;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static boolean exitRequested;
    /**
     * Counter that state 8 compares against fixed thresholds: 36 to show the stats, 38 or 40 to
     * start the blinking prompt on the result page, and 4 on the summary page.
     */
    private static int coinCount;
    private static Animation cannonSprite;
    private static Animation dragEnded;
    private static int[] columnCounts;
    private static int[] animFrames;
    /**
     * Animated picture used instead of a static frame when score is 5 or 28. It is positioned and
     * reset while the state 4 layer is built, then drawn every frame after the background copy.
     */
    private static Animation bonusAnim;

    /**
     * Must be called once per frame. It always restores the clip to the full 432 by 240 area
     * first, because the state 4 text box narrows it. Drawing order matters: static layer, then
     * background copy, then live overlays, then the fade.
     */
    public static void paint() {
        GameCanvas.setClipRect(0, 0, 432, 240);
        // States 4, 5 and 6 redirect drawing into frameGraphics, saving the real screen Graphics
        // in backBuffer. Each branch below decides when to swap it back.
        if (currentState == 4 || currentState == 6 || currentState == 5) {
            backBuffer = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = frameGraphics;
        }
        // The full-screen backdrop (sheet 74, frame 0) is skipped in state 8, when the sheet is
        // not loaded, and in states 4, 5 and 6 once firstFrame is cleared, since their cached
        // layer already holds it.
        if ((currentState == 4 || currentState == 6 || currentState == 5) && !firstFrame
                || GameCanvas.spriteSheets[74] == null || currentState == 8) {
        } else {
            GameCanvas.spriteSheets[74].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0);
        }
        switch (currentState) {
            // Clears to black, draws the stats, then draws a progress marker, or a blinking string
            // once progress is complete.
            case 2:
                GameCanvas.setColor(0);
                GameCanvas.fillBar(0, 0, 432, 240);
                drawStats();
                // Example: cameraX 9 and cameraY 20 give 10 * 216 / 20 = 108. That is not above
                // 216, so the marker branch runs; 108 / 21 = 5 places frame 225 of sheet 75 at x
                // 42.
                int barWidth = (cameraX + 1) * 216 / cameraY;
                if (barWidth > 216) {
                    // Bit 0x200 of the millisecond clock flips every 512 ms, so the string shows
                    // for half of each second-long cycle.
                    if ((System.currentTimeMillis() & 0x200) != 0) {
                        GameCanvas.drawTextOnLayer(122, 1,
                                GameCanvas.getLocalizedString(40), 216, 233, 33);
                    }
                } else {
                    // Converts the 0..216 width into a step of 21 pixels, giving marker positions
                    // from x 37 up to x 47.
                    barWidth /= 21;
                    GameCanvas.spriteSheets[75].drawFrame(GameCanvas.screenGraphics, barWidth + 37, 119,
                            225, 0);
                }
                break;
            // Only the stats, drawn over the backdrop, with no clearing.
            case 3:
                drawStats();
                break;
            // Description page. The header, title, scrolling text and picture are drawn into
            // frameGraphics only when firstFrame is set. Every frame then copies background and
            // draws the scroll bar, buttons and overlays on the real screen.
            case 4:
                drawCounter();
                // Cleared straight away, so this heavy render happens once. It runs again only
                // when something sets firstFrame back to true, such as the scroll reaching the
                // top.
                if (firstFrame) {
                    firstFrame = false;
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, levelHeight + 72, 0,
                            21, 0);
                    GameCanvas.drawTextOnLayer(123, 1,
                            GameCanvas.getLocalizedString(287 + score), 216, 35, 3);
                    // Each score owns a block of 12 string ids starting at 4099 + score * 12. For
                    // score 2 this reads string 4123; state 8 later uses offsets 5 to 8 of the
                    // same block.
                    GameCanvas.currentLabel = GameCanvas.getLocalizedString(4099 + score * 12);
                    GameCanvas.spriteSheets[121].setStyle(0);
                    // measureText wraps the label to width 216 and returns coords, whose first
                    // entry is kept as the line count in dragY. The same coords array is then
                    // passed to drawScrollingText so the wrapping matches.
                    dragY = (GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel,
                            216, 0))[0];
                    // Limits the text to a box 230 wide and 125 high starting at (0xAA, 65), so
                    // scrolled lines outside it are cut off. The clip is restored right after.
                    GameCanvas.setClipRect(0x000000AA, 65, 230, 125);
                    // The text is drawn with its top at cursorX, so lowering cursorX scrolls the
                    // text up inside the clipped box.
                    GameCanvas.spriteSheets[121].drawScrollingText(GameCanvas.screenGraphics,
                            GameCanvas.currentLabel, GameCanvas.coords, 0x000000AA, cursorX, 0, dragY,
                            20);
                    GameCanvas.setClipRect(0, 0, 432, 240);
                    // Defaults for the picture drawn after the switch: frame 0 at the values named
                    // y 91 and x 135, scaled 90. Every case that keeps the picture overrides the
                    // scale to 100, except 64.
                    int y = 91;
                    int x = 135;
                    int frame = 0;
                    int scale = 90;
                    // Sets up the picture for this score. Some cases also swap which sheet slot
                    // 116 points to, or draw extra frames directly. Cases without their own entry
                    // keep the defaults and draw frame 0 at scale 90.
                    switch (score) {
                        case 0:
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 0, 91, 135, 0);
                            y = 91;
                            x = 127;
                            scale = 100;
                            break;
                        // Sets frame 30 at 100%, then falls through into the empty cases, which
                        // only break, so these values survive.
                        case 2:
                            frame = 30;
                            y = 91;
                            x = 135;
                            scale = 100;
                            // fall through
                        case 1:
                        case 11:
                        case 27:
                        case 54:
                        case 55:
                        case 56:
                        case 57:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 63:
                        // Scores with no case of their own land here with the defaults, so they
                        // still get frame 0 of slot 116, scaled to 90 through drawFrameScaled.
                        default:
                            break;
                        case 3:
                            frame = 0;
                            y = 86;
                            x = 125;
                            scale = 100;
                            break;
                        case 4:
                            y = 26;
                            x = 45;
                            frame = 16;
                            scale = 100;
                            break;
                        // These scores show bonusAnim instead. The static draw after the switch
                        // skips 5 and 28, and the animation is drawn every frame further down.
                        case 5:
                        case 28:
                            bonusAnim.setPosition(65, 145);
                            bonusAnim.setState(0);
                            break;
                        case 6:
                        case 19:
                        case 36:
                            // Replaces the shared slot 116 with sheet 88. The slot keeps pointing
                            // there after paint returns, so any later draw of sheet 116, in this
                            // or other states, uses sheet 88 until another case reassigns it.
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[88];
                            GameCanvas.spriteSheets[116].setStyle(0);
                            frame = 94;
                            y = 85;
                            x = 125;
                            scale = 100;
                            break;
                        case 7:
                        case 33:
                            y = 41;
                            x = 85;
                            scale = 100;
                            // Draws frame 5 of sheet 100 directly. Slot 116 is still drawn
                            // afterwards with frame 0 at the same spot.
                            GameCanvas.spriteSheets[100].drawFrameScaled(GameCanvas.screenGraphics, 5, 41, 85,
                                    0, 100);
                            break;
                        case 8:
                            frame = 6;
                            y = 84;
                            x = 155;
                            scale = 100;
                            break;
                        case 9:
                            y = 91;
                            x = 155;
                            scale = 100;
                            frame = 16;
                            break;
                        case 10:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[91];
                            frame = 34;
                            y = 21;
                            x = 75;
                            scale = 100;
                            break;
                        case 12:
                            frame = 0;
                            y = 86;
                            x = 120;
                            scale = 100;
                            break;
                        case 13:
                        case 44:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[104];
                            y = 21;
                            x = 55;
                            scale = 100;
                            // Only 13 and 44 reach this line, so score 13 gets frame 3 and score
                            // 44 gets frame 4.
                            frame = score <= 13 ? 3 : 4;
                            break;
                        case 14:
                            frame = 0;
                            y = 86;
                            x = 135;
                            scale = 100;
                            break;
                        case 15:
                        case 62:
                            frame = 32;
                            y = 71;
                            x = 155;
                            scale = 100;
                            break;
                        case 16:
                            y = 91;
                            x = 135;
                            scale = 100;
                            break;
                        case 17:
                            frame = 37;
                            y = 31;
                            x = 111;
                            scale = 100;
                            break;
                        case 18:
                            y = 46;
                            x = 60;
                            frame = 0;
                            scale = 100;
                            break;
                        case 20:
                            y = 84;
                            x = 125;
                            scale = 100;
                            break;
                        case 21:
                            // Three fixed letters drawn on text layer 123 under the picture for
                            // this score.
                            GameCanvas.drawTextOnLayer(123, 1, "A", 53, 178, 3);
                            GameCanvas.drawTextOnLayer(123, 1, "B", 89, 178, 3);
                            GameCanvas.drawTextOnLayer(123, 1, "C", 120, 178, 3);
                            frame = 21;
                            y = 78;
                            x = 153;
                            scale = 100;
                            break;
                        case 22:
                            frame = 22;
                            y = 30;
                            x = 95;
                            scale = 100;
                            break;
                        case 23:
                        case 34:
                            y = 41;
                            x = 85;
                            scale = 100;
                            break;
                        case 24:
                            frame = 0;
                            y = 51;
                            x = 95;
                            scale = 100;
                            break;
                        case 25:
                            // Frame 10 of sheet 89 ends up drawn twice: once here at (194, 153) in
                            // style 1, and again after the switch at (194, 85) in style 0. The
                            // style is reset so the second draw and later uses of the slot get
                            // style 0.
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[89];
                            frame = 10;
                            y = 194;
                            x = 85;
                            scale = 100;
                            GameCanvas.spriteSheets[116].setStyle(1);
                            GameCanvas.spriteSheets[116].drawFrameScaled(GameCanvas.screenGraphics, 10, 194, 153,
                                    0, 100);
                            GameCanvas.spriteSheets[116].setStyle(0);
                            break;
                        case 26:
                        case 53:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[91];
                            y = 41;
                            x = 115;
                            scale = 100;
                            // Cases 26 and 53 share a position but not a frame: 26 uses 18 and 53
                            // uses 20.
                            if (score == 26) {
                                frame = 18;
                            } else if (score == 53) {
                                frame = 20;
                            }
                            break;
                        case 29:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[95];
                            frame = 55;
                            y = 17;
                            x = 53;
                            scale = 100;
                            break;
                        case 30:
                            y = 91;
                            x = 135;
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[81];
                            frame = 38;
                            scale = 100;
                            break;
                        case 32:
                            frame = 20;
                            y = 41;
                            x = 45;
                            scale = 100;
                            break;
                        case 35:
                            frame = 31;
                            y = 85;
                            x = 127;
                            scale = 100;
                            break;
                        case 37:
                            frame = 25;
                            y = 26;
                            x = 75;
                            scale = 100;
                            break;
                        case 38:
                            frame = 15;
                            y = 96;
                            x = 140;
                            scale = 100;
                            break;
                        case 39:
                            frame = 5;
                            y = 86;
                            x = 125;
                            scale = 100;
                            break;
                        case 40:
                            GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[90];
                            frame = 14;
                            y = 116;
                            x = 140;
                            scale = 100;
                            break;
                        case 41:
                            frame = 26;
                            y = 76;
                            x = 135;
                            scale = 100;
                            break;
                        case 42:
                            frame = 4;
                            y = 81;
                            x = 135;
                            scale = 100;
                            break;
                        case 43:
                            frame = 7;
                            y = 26;
                            x = 65;
                            scale = 100;
                            break;
                        case 45:
                            y = 16;
                            x = 55;
                            scale = 100;
                            frame = 15;
                            break;
                        case 46:
                            frame = 9;
                            y = 41;
                            x = 85;
                            scale = 100;
                            break;
                        case 47:
                            frame = 18;
                            y = 18;
                            x = 60;
                            scale = 100;
                            break;
                        case 48:
                            frame = 5;
                            y = 41;
                            x = 110;
                            scale = 100;
                            break;
                        case 49:
                            frame = 28;
                            y = 31;
                            x = 130;
                            scale = 100;
                            break;
                        case 50:
                            y = 96;
                            x = 155;
                            frame = 2;
                            scale = 100;
                            break;
                        case 51:
                            frame = 6;
                            y = 36;
                            x = 65;
                            scale = 100;
                            break;
                        case 52:
                            frame = 20;
                            y = 84;
                            x = 120;
                            scale = 100;
                            break;
                        // The only case with a scale other than 100, so it takes the
                        // drawFrameScaled path at 80% with the default position.
                        case 64:
                            frame = 32;
                            scale = 80;
                            break;
                    }
                    // Applied after the score switch, so on level 4 this picture replaces whatever
                    // the score chose, including the reassignment of slot 116 to sheet 83.
                    if (levelIndex2 == 4) {
                        GameCanvas.spriteSheets[116] = GameCanvas.spriteSheets[83];
                        frame = 41;
                        y = 91;
                        x = 115;
                        scale = 100;
                    }
                    // The final picture is drawn only if slot 116 holds a sheet. A scale of
                    // exactly 100 uses the plain draw; any other value is scaled.
                    if (score != 5 && score != 28 && GameCanvas.spriteSheets[116] != null) {
                        if (scale == 100) {
                            GameCanvas.spriteSheets[116].drawFrame(GameCanvas.screenGraphics, frame, y, x, 0);
                        } else {
                            GameCanvas.spriteSheets[116].drawFrameScaled(GameCanvas.screenGraphics, frame, y, x,
                                    0, scale);
                        }
                    }
                }
                // Runs every frame in state 4, not only on firstFrame. It switches back to the
                // screen and copies background, so the live parts below draw over the cached
                // layer.
                GameCanvas.screenGraphics = backBuffer;
                GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                // drawBlocked is drawn over the copied layer whenever canMoveLeft is set.
                if (canMoveLeft) {
                    drawBlocked();
                }
                // Two black bars of height cooldown at the top and bottom. With cooldown 0 they
                // have no height.
                GameCanvas.setColor(0);
                GameCanvas.fillBar(0, 0, 432, cooldown);
                GameCanvas.fillBar(0, 240 - cooldown, 432, cooldown);
                // scroll bar for descriptions longer than seven lines
                if (dragY > 7) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 69, 412, 80, 0);
                    // Clamps the text offset. With line height plus spacing of 15 and 10 lines,
                    // the lowest allowed cursorX is 65 - 15 * 4 = 5. Going past either end also
                    // snaps the thumb to that end.
                    if (cursorX < 65 - (GameCanvas.spriteSheets[121].getLineHeight()
                            + GameCanvas.spriteSheets[121].getSpacing()) * (dragY - 7 + 1)) {
                        cursorX = 65 - (GameCanvas.spriteSheets[121].getLineHeight()
                                + GameCanvas.spriteSheets[121].getSpacing()) * (dragY - 7 + 1);
                        cursorY = 165;
                    } else if (cursorX > 65) {
                        cursorX = 65;
                        cursorY = 65;
                    }
                    // A thumb at either end pins the text to the matching extreme. This keeps
                    // cursorX and cursorY in step whichever one the input code moved.
                    if (cursorY >= 165) {
                        cursorY = 165;
                        cursorX = 65 - (GameCanvas.spriteSheets[121].getLineHeight()
                                + GameCanvas.spriteSheets[121].getSpacing()) * (dragY - 7 + 1);
                        currentRow = maxOffset - 1;
                    } else if (cursorY <= 65) {
                        cursorY = 65;
                        cursorX = 65;
                        currentRow = 0;
                        // At the top the static layer is rebuilt on the next frame, redrawing the
                        // text at cursorX 65.
                        firstFrame = true;
                    }
                    // The lower arrow only appears while the thumb is not at the bottom. It shows
                    // scrollDownAnim while that is active, the pressed frame while button 349 is
                    // held, and otherwise bannerB.
                    if (cursorY < 165 && cursorY >= 65) {
                        if (GameCanvas.scrollDownActive && GameCanvas.scrollDownAnim != null) {
                            GameCanvas.scrollDownAnim.draw();
                        } else if (!GameCanvas.touchPressed && !GameCanvas.touchDragged
                                || GameCanvas.touchedButton == null || GameCanvas.touchedButton.id != 349) {
                            if (bannerB != null) {
                                bannerB.draw();
                            }
                        } else {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 5, buttonY,
                                    buttonYBottom, 0);
                        }
                    }
                    // The mirror of the lower arrow: it appears while the thumb is below the top,
                    // and button 348 selects the pressed frame.
                    if (cursorY <= 165 && cursorY > 65) {
                        if (GameCanvas.scrollUpActive && GameCanvas.scrollUpAnim != null) {
                            GameCanvas.scrollUpAnim.draw();
                        } else if (!GameCanvas.touchPressed && !GameCanvas.touchDragged
                                || GameCanvas.touchedButton == null || GameCanvas.touchedButton.id != 348) {
                            if (bannerA != null) {
                                bannerA.draw();
                            }
                        } else {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 3, buttonY,
                                    buttonYTop, 0);
                        }
                    }
                    // The thumb uses frame 92 while button 347 is pressed or dragged and frame 70
                    // otherwise, placed at cursorY + 15.
                    if (!GameCanvas.touchPressed && !GameCanvas.touchDragged || GameCanvas.touchedButton == null
                            || GameCanvas.touchedButton.id != 347) {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 70, 412, cursorY + 15, 0);
                    } else {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 92, 412, cursorY + 15, 0);
                    }
                }
                // Drawn every frame after the background copy, so the animation can change over
                // time on top of the cached layer.
                if (score == 5 || score == 28) {
                    bonusAnim.draw();
                }
                // Draws frame 20 of sheet 76 at (20, 202), or frame 21 while button 302 is
                // pressed. keySprite is added on top when isBlocked is set.
                if (canMoveRight) {
                    if (GameCanvas.touchPressed && GameCanvas.touchedButton != null
                            && GameCanvas.touchedButton.id == 302) {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 21, 20, 202, 0);
                    } else {
                        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 20, 20, 202, 0);
                    }
                    if (isBlocked) {
                        keySprite.draw();
                    }
                }
                // Controls only appear after the bars have shrunk to nothing.
                if (cooldown == 0) {
                    drawControls();
                }
                // A blocking dialog ends the frame's drawing here. The break skips the help
                // overlay but still reaches the fade at the end of paint.
                if (blockInput != 0) {
                    drawBlockingDialog();
                    break;
                }
                // Tints the whole area, then plays helpLayer over it. Once the layer reports
                // finished, animating is cleared, so the overlay stops without any outside call.
                if (animating && helpLayer != null) {
                    GameCanvas.updateSwatch(-1728053248);
                    GameCanvas.fillTiled(GameCanvas.screenGraphics, 0, 0, 432, 240);
                    helpLayer.draw();
                    if (helpLayer.isFinished()) {
                        animating = false;
                    }
                }
                break;
            // Picture page chosen by levelIndex2. Unlike state 4, firstFrame is not cleared here,
            // so the whole layer, including the backdrop, is redrawn into frameGraphics every
            // frame before the copy.
            case 5:
                {
                    drawCounter();
                    int titleId = 150;
                    int sheetIndex = -1;
                    int frameIndex = -1;
                    int frameX = 55;
                    int frameY = 50;
                    // Each level sets a title string, a picture and a hint. Levels with no case
                    // keep title 150 and sheetIndex -1, so no picture is drawn.
                    switch (levelIndex2) {
                        case 2:
                            titleId = 159;
                            sheetIndex = 88;
                            frameIndex = 93;
                            frameX = 125;
                            frameY = 110;
                            drawHint(157, 130, 189, 4);
                            break;
                        case 4:
                            titleId = 155;
                            sheetIndex = 83;
                            frameIndex = 146;
                            frameX = 65;
                            frameY = 0;
                            drawHint(153, 130, 178, 4);
                            break;
                        case 5:
                            titleId = 152;
                            sheetIndex = 81;
                            frameIndex = 29;
                            frameX = 120;
                            frameY = 60;
                            drawHint(151, 118, 180, 1);
                            break;
                        case 6:
                            titleId = 166;
                            sheetIndex = 89;
                            frameIndex = 13;
                            frameX = 225;
                            frameY = 130;
                            drawHint(164, 65, 190, 8);
                            break;
                        case 8:
                        case 34:
                            titleId = 169;
                            sheetIndex = 116;
                            frameIndex = 21;
                            frameX = 60;
                            frameY = 55;
                            drawHint(167, 65, 190, 8);
                            // Only levels 8 and 34 add this filled triangle, drawn in PALETTE
                            // colour 2.
                            GameCanvas.setColor(InputListener.PALETTE[2]);
                            GameCanvas.fillTriangle(256, 75, 256, 150, 331, 150);
                            break;
                        case 9:
                            titleId = 180;
                            sheetIndex = 91;
                            frameIndex = 27;
                            frameX = 58;
                            frameY = 60;
                            drawHint(178, 65, 190, 8);
                            break;
                        case 10:
                            titleId = 193;
                            sheetIndex = 96;
                            frameIndex = 7;
                            frameX = 95;
                            frameY = 55;
                            drawHint(192, 75, 180, 9);
                            break;
                        case 11:
                            titleId = 185;
                            sheetIndex = 95;
                            frameIndex = 56;
                            frameX = 75;
                            frameY = 70;
                            drawHint(182, 65, 170, 5);
                            break;
                        case 14:
                            titleId = 188;
                            sheetIndex = 95;
                            frameIndex = 58;
                            frameX = 65;
                            frameY = 80;
                            drawHint(186, 75, 180, 9);
                            break;
                        case 15:
                            titleId = 191;
                            sheetIndex = 95;
                            frameIndex = 57;
                            frameX = 105;
                            frameY = 60;
                            drawHint(189, 65, 190, 8);
                            break;
                        case 18:
                            titleId = 162;
                            sheetIndex = 87;
                            frameIndex = 31;
                            frameX = 65;
                            frameY = 49;
                            drawHint(160, 295, 90, 2);
                            break;
                        case 23:
                            titleId = 199;
                            sheetIndex = 106;
                            frameIndex = 7;
                            frameX = 79;
                            frameY = 55;
                            drawHint(197, 65, 190, 8);
                            break;
                        case 25:
                            titleId = 177;
                            sheetIndex = 103;
                            frameIndex = 17;
                            frameX = 45;
                            frameY = 50;
                            drawHint(174, 95, 190, 7);
                            break;
                        case 31:
                            titleId = 173;
                            sheetIndex = 104;
                            frameIndex = 5;
                            frameX = 55;
                            frameY = 50;
                            drawHint(170, 130, 178, 4);
                            break;
                        case 33:
                            titleId = 196;
                            sheetIndex = 107;
                            frameIndex = 8;
                            frameX = 95;
                            frameY = 85;
                            drawHint(194, 65, 190, 8);
                            break;
                        default:
                            break;
                    }
                    // Same header frame as the state 4 page: sheet 76, frame 72 + levelHeight, at
                    // y 21.
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 72 + levelHeight, 0, 21, 0);
                    GameCanvas.drawTextOnLayer(123, 2, GameCanvas.getLocalizedString(titleId), 218, 35, 3);
                    // Skips the picture when no level case chose one, or when its sheet is not
                    // loaded.
                    if (sheetIndex != -1 && GameCanvas.spriteSheets[sheetIndex] != null) {
                        GameCanvas.spriteSheets[sheetIndex].drawFrame(GameCanvas.screenGraphics, frameIndex, frameX,
                                frameY, 0);
                    }
                    (GameCanvas.screenGraphics = backBuffer).drawImage(background, 0, 0, 0);
                    // frameCounter modulo 20 above 9 shows string 147 for 10 frames out of every
                    // 20.
                    if (GameCanvas.frameCounter % 20 > 9) {
                        GameCanvas.drawTextOnLayer(122, 2, GameCanvas.getLocalizedString(147), 218, 238, 33);
                    }
                    drawControls();
                    break;
                }
            // Wraps drawScene. The counter and controls are only added when gameOver is set.
            case 6:
                if (gameOver) {
                    drawCounter();
                }
                // For every level except the ten listed, the screen is restored and background
                // copied before drawScene. For the listed levels screenGraphics stays on
                // frameGraphics, so drawScene and the rest of the frame draw through it.
                if (levelIndex2 != 1 && levelIndex2 != 4 && levelIndex2 != 11 && levelIndex2 != 2
                        && levelIndex2 != 15 && levelIndex2 != 14 && levelIndex2 != 9 && levelIndex2 != 17
                        && levelIndex2 != 19 && levelIndex2 != 6) {
                    (GameCanvas.screenGraphics = backBuffer).drawImage(background, 0, 0, 0);
                    firstFrame = false;
                }
                drawScene();
                if (gameOver) {
                    drawControls();
                }
                // Same order as state 4: a blocking dialog suppresses the help overlay, but the
                // fade still follows.
                if (blockInput != 0) {
                    drawBlockingDialog();
                    break;
                }
                if (animating && helpLayer != null) {
                    GameCanvas.updateSwatch(-1728053248);
                    GameCanvas.fillTiled(GameCanvas.screenGraphics, 0, 0, 432, 240);
                    helpLayer.draw();
                    if (helpLayer.isFinished()) {
                        animating = false;
                    }
                }
                break;
            // Result and summary page. Sheet 73 is drawn into frameGraphics once, and background,
            // when present, is copied to the screen every frame.
            case 8:
                // screenGraphics is saved and restored inside this block, so the redirection lasts
                // only for the single sheet 73 draw.
                if (firstFrame) {
                    firstFrame = false;
                    backBuffer = GameCanvas.screenGraphics;
                    GameCanvas.screenGraphics = frameGraphics;
                    GameCanvas.spriteSheets[73].drawFrame(GameCanvas.screenGraphics, 0, 0, 0, 0);
                    GameCanvas.screenGraphics = backBuffer;
                }
                if (background != null) {
                    GameCanvas.screenGraphics.drawImage(background, 0, 0, 0);
                }
                // Three mutually exclusive pages: result panels while bonusAwarded is false, the
                // paused page, and the summary text once cooldown reaches 0.
                if (!bonusAwarded) {
                    // finished2 selects the first entry of leftPanels and playerSprites, otherwise
                    // the second; only the first adds the stats.
                    if (finished2) {
                        leftPanels[0].animation.draw();
                        playerSprites[0].animation.draw();
                        // Stats appear once coinCount reaches 36. They are also skipped when
                        // statsHidden is set.
                        if (coinCount >= 36) {
                            // Saves sheet 123's style and puts it back after the numbers, so the
                            // change does not leak into later text. Sheet 122 is switched to style
                            // 1 here and not restored.
                            int style = GameCanvas.spriteSheets[123].getStyle();
                            if (!GameCanvas.statsHidden) {
                                GameCanvas.spriteSheets[122].setStyle(1);
                                GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics,
                                        GameCanvas.getLocalizedString(204), 141, 180, 6);
                                GameCanvas.spriteSheets[122].drawString(GameCanvas.screenGraphics,
                                        GameCanvas.getLocalizedString(205), 141, 200, 6);
                                // Appending the int to an empty StringBuffer turns bonusTimer3
                                // into its decimal text.
                                GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics,
                                        new StringBuffer().append("").append(bonusTimer3).toString(), 296, 182, 10);
                                GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics,
                                        new StringBuffer().append("").append(formatScore(bonusScore2)).toString(),
                                        296, 202, 10);
                            }
                            GameCanvas.spriteSheets[123].setStyle(style);
                        }
                    } else {
                        leftPanels[1].animation.draw();
                        playerSprites[1].animation.draw();
                    }
                    if (exitRequested) {
                        if (!GameCanvas.touchPressed && !GameCanvas.touchDragged || GameCanvas.touchedButton == null
                                || GameCanvas.touchedButton.id != 351) {
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 81, 0, 202, 0);
                        } else {
                            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 82, 0, 202, 0);
                        }
                        if (dragging2 && backButton != null) {
                            backButton.draw();
                        }
                    }
                    // The blinking string 40 needs the 512 ms on-phase and one of three cases:
                    // exitRequested with stats hidden, a finished result with stats shown and
                    // coinCount at least 40, or an unfinished result with coinCount at least 38.
                    if ((System.currentTimeMillis() & 0x200L) != 0L
                            && (exitRequested && GameCanvas.statsHidden
                                    || !GameCanvas.statsHidden && finished2 && coinCount >= 40
                                    || !finished2 && coinCount >= 38)) {
                        GameCanvas.drawTextOnLayer(122, 1, GameCanvas.getLocalizedString(40), 216, 238, 33);
                    }
                } else if (paused) {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 216, 120, 0);
                    GameCanvas.currentLabel = GameCanvas.getLocalizedString(99);
                    // The text is measured with sheet 122 but drawn with sheet 121, so the
                    // wrapping follows sheet 122's metrics.
                    GameCanvas.coords = GameCanvas.spriteSheets[122].measureText(GameCanvas.currentLabel,
                            GameCanvas.getCanvasWidth() / 2, 0);
                    GameCanvas.spriteSheets[121].drawScrollingText(GameCanvas.screenGraphics,
                            GameCanvas.currentLabel, GameCanvas.coords, 216, 86, 0, 999, 3);
                    if (!GameCanvas.touchPressed && !GameCanvas.touchDragged || GameCanvas.touchedButton == null
                            || GameCanvas.touchedButton.id != 309) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 136, 127, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 136, 127, 0);
                    }
                    if (GameCanvas.leftButtonActive && GameCanvas.leftButtonAnim != null) {
                        GameCanvas.leftButtonAnim.draw();
                    }
                    if (!GameCanvas.touchPressed && !GameCanvas.touchDragged || GameCanvas.touchedButton == null
                            || GameCanvas.touchedButton.id != 354) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 251, 127, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 251, 127, 0);
                    }
                    if (GameCanvas.rightButtonActive && GameCanvas.rightButtonAnim != null) {
                        GameCanvas.rightButtonAnim.draw();
                    }
                } else if (cooldown == 0) {
                    int titleId;
                    // The title and body ids depend on finished2. For score 2, finished uses 4128
                    // and 4129, and unfinished uses 4130 and 4131.
                    if (finished2) {
                        titleId = 4104 + score * 12;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(4105 + score * 12);
                    } else {
                        titleId = 4106 + score * 12;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(4107 + score * 12);
                    }
                    GameCanvas.spriteSheets[123].drawString(GameCanvas.screenGraphics,
                            GameCanvas.getLocalizedString(titleId), 216, 35, 17);
                    // Text starts one line of sheet 123 below the title at y 35.
                    int textY = 35 + GameCanvas.spriteSheets[123].getCharHeight()
                            + GameCanvas.spriteSheets[123].getSpacing();
                    if (finished2) {
                        int sheetIndex = -1;
                        int frameIndex = -1;
                        int secondFrame = -1;
                        // Only these scores show a picture. Scores 0, 30 and 45 also name a second
                        // frame, which is drawn beside the first.
                        switch (score) {
                            case 0:
                                sheetIndex = 116;
                                frameIndex = 1;
                                secondFrame = 2;
                                break;
                            case 7:
                                sheetIndex = 100;
                                frameIndex = 4;
                                break;
                            case 13:
                                sheetIndex = 104;
                                frameIndex = 6;
                                break;
                            case 20:
                                sheetIndex = 116;
                                frameIndex = 14;
                                break;
                            case 22:
                                sheetIndex = 90;
                                frameIndex = 23;
                                break;
                            case 29:
                                sheetIndex = 95;
                                frameIndex = 60;
                                break;
                            case 30:
                                sheetIndex = 81;
                                frameIndex = 27;
                                secondFrame = 28;
                                break;
                            case 44:
                                sheetIndex = 104;
                                frameIndex = 7;
                                break;
                            case 45:
                                sheetIndex = 103;
                                frameIndex = 14;
                                secondFrame = 16;
                                break;
                            case 48:
                                sheetIndex = 116;
                                frameIndex = 13;
                                break;
                            case 52:
                                sheetIndex = 95;
                                frameIndex = 59;
                                break;
                            default:
                                break;
                        }
                        // Sets sheet 121's line spacing to 7 before measuring, and it stays at 7
                        // afterwards. The text is wrapped to width 402.
                        GameCanvas.spriteSheets[121].setLineSpacing(7);
                        GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 402, 0);
                        if (sheetIndex != -1 && frameIndex != -1) {
                            int scale = 100;
                            // Total text height in pixels: the number of lines in coords[0] times
                            // the height of one line plus its spacing.
                            int textHeight = GameCanvas.coords[0] * (GameCanvas.spriteSheets[121].getSpacing()
                                    + GameCanvas.spriteSheets[121].getCharHeight());
                            if (GameCanvas.spriteSheets[sheetIndex] != null) {
                                int frameHeight = GameCanvas.spriteSheets[sheetIndex].getFrameHeight(frameIndex);
                                int frameWidth = GameCanvas.spriteSheets[sheetIndex].getFrameWidth(frameIndex);
                                int offsetY = GameCanvas.spriteSheets[sheetIndex].getFrameOffsetY(frameIndex);
                                int fittedHeight;
                                // shrink the picture when it would not fit above the bottom line
                                if (textY + textHeight + frameHeight + 10 > 198) {
                                    scale = (fittedHeight = 198 - textY - textHeight - 10) * 100 / frameHeight;
                                } else {
                                    fittedHeight = -1;
                                }
                                // Score 20 is always drawn at full size, even when the picture
                                // does not fit.
                                if (score == 20) {
                                    scale = 100;
                                    fittedHeight = -1;
                                }
                                // The frame's Y offset is scaled along with the picture, so the
                                // visible top lands on textY.
                                int drawY = textY - offsetY * scale / 100;
                                int secondX = 0;
                                int drawX;
                                // A single frame is centred on x 216. A pair is centred on 108 and
                                // 324, both placed using the first frame's width and X offset.
                                if (secondFrame == -1) {
                                    int offsetX = GameCanvas.spriteSheets[sheetIndex].getFrameOffsetX(frameIndex);
                                    drawX = 216 - (frameWidth >> 1) * scale / 100 - offsetX * scale / 100;
                                } else {
                                    int offsetX = GameCanvas.spriteSheets[sheetIndex].getFrameOffsetX(frameIndex);
                                    drawX = 108 - (frameWidth >> 1) * scale / 100 - offsetX * scale / 100;
                                    secondX = 324 - (frameWidth >> 1) * scale / 100 - offsetX * scale / 100;
                                }
                                // Score 7 is redrawn at 50%, but its position was computed at the
                                // earlier scale, and the fixed 118 and 15 pixel shifts compensate.
                                // The fitted height is dropped, so the text moves down by the full
                                // frame height.
                                if (score == 7) {
                                    scale = 50;
                                    fittedHeight = -1;
                                    drawX += 118;
                                    drawY += 15;
                                }
                                if (frameIndex != -1) {
                                    if (scale == 100) {
                                        GameCanvas.spriteSheets[sheetIndex].drawFrame(GameCanvas.screenGraphics,
                                                frameIndex, drawX, drawY, 0);
                                    } else {
                                        GameCanvas.spriteSheets[sheetIndex].drawFrameScaled(GameCanvas.screenGraphics,
                                                frameIndex, drawX, drawY, 0, scale);
                                    }
                                }
                                if (secondFrame != -1) {
                                    if (scale == 100) {
                                        GameCanvas.spriteSheets[sheetIndex].drawFrame(GameCanvas.screenGraphics,
                                                secondFrame, secondX, drawY, 0);
                                    } else {
                                        GameCanvas.spriteSheets[sheetIndex].drawFrameScaled(GameCanvas.screenGraphics,
                                                secondFrame, secondX, drawY, 0, scale);
                                    }
                                }
                                // Moves the text down past the picture: the height actually used,
                                // a 10 pixel gap, and half the text height.
                                if (fittedHeight != -1) {
                                    textY += fittedHeight + 10 + (textHeight >> 1);
                                } else {
                                    textY += frameHeight + 10 + (textHeight >> 1);
                                }
                            }
                        } else {
                            // Operator precedence makes this 120 + ((35 + charHeight) >> 1); a
                            // char height of 16 gives 145. If the chosen sheet is not loaded,
                            // textY keeps its value under the title instead.
                            textY = 120 + (35 + GameCanvas.spriteSheets[123].getCharHeight() >> 1);
                        }
                        GameCanvas.spriteSheets[121].setStyle(0);
                        GameCanvas.spriteSheets[121].drawScrollingText(GameCanvas.screenGraphics,
                                GameCanvas.currentLabel, GameCanvas.coords, 216, textY, 0, 999, 3);
                    } else {
                        // Unfinished results wrap the body to width 288 and always draw it at y
                        // 120, with no picture.
                        GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 288, 0);
                        GameCanvas.spriteSheets[121].drawScrollingText(GameCanvas.screenGraphics,
                                GameCanvas.currentLabel, GameCanvas.coords, 216, 120, 0, 999, 3);
                    }
                    // The blinking prompt on this page waits until coinCount passes 4.
                    if ((System.currentTimeMillis() & 0x200L) != 0L && coinCount > 4) {
                        GameCanvas.drawTextOnLayer(122, 1, GameCanvas.getLocalizedString(40), 216, 237, 33);
                    }
                }
                // Screen mode -3 adds a corner button. It uses frame 17 while id 201 is pressed
                // and frame 16 otherwise, with cornerButtonAnim drawn over it while active.
                if (GameCanvas.screenMode == -3) {
                    if (!GameCanvas.touchPressed && !GameCanvas.touchDragged || GameCanvas.touchedButton == null
                            || GameCanvas.touchedButton.id != 201) {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 0, 0);
                    } else {
                        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 0, 0, 0);
                    }
                    if (GameCanvas.cornerButtonAnim != null && GameCanvas.cornerButtonActive) {
                        GameCanvas.cornerButtonAnim.draw();
                    }
                }
                break;
            default:
                break;
        }
        // Drawn last, so the fadeColor tint covers every state's output, including dialogs and
        // overlays.
        if (hasLanded) {
            GameCanvas.updateSwatch(fadeColor);
            GameCanvas.fillTiled(GameCanvas.screenGraphics, 0, 0, 432, 240);
        }
    }

}
