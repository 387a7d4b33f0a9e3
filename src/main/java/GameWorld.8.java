/**
 * Runs a paged menu screen. The draw methods paint it each frame from static fields and shared
 * GameCanvas state, while updateMenu2 reacts to fire presses on the touch regions that drawLayout
 * registers. A press starts a one-shot Animation, and the same flag gates it in both the update
 * and the draw code. When the animation finishes, updateMenu2 adjusts keyCount, levelOffset,
 * bonus2, isLast and blockInput and raises exitRequested, so the next update rebuilds the regions.
 * Finishing the bottom-left animation, or the final action at levelOffset 0, hands control to
 * currentState.
 */
final class GameWorld implements InputListener
{
    /**
     * Set to bonusTimer2 when updateMenu2 leaves the menu, either when activeScene finishes or
     * when the final action finishes at levelOffset 0.
     */
    public static   int     currentState;
    private  static   int     bonusTimerNext;
    private         static   int     bonusTimer2;
    /**
     * Selects a block of twelve consecutive string ids for the page body: page k uses string 4101
     * + score * 12 + (k - 2).
     */
    public  static   int     score;
    private  static   int     goal;
    /**
     * drawCounter always shows exactly two digits of this value, so values of 100 or more lose
     * their hundreds.
     */
    public  static   int     boardIndex;
    private  static   boolean finished;
    private         static   int     subPhase;
    private         static   int     levelHeight;
    /**
     * Drawn as a number at the top right by drawStatus; each finished clear animation in the end
     * view spends one to raise levelOffset.
     */
    public  static   int     bonus2;
    /**
     * Only ever incremented, and clamped to 3 in updateMenu2, so it stays in 0..3 from a start of
     * 0; it picks frames 26 to 29 in drawLevelSelect, and a value above zero enables the arrows
     * and the page text.
     */
    private  static   int     levelOffset;
    /**
     * Played by drawOptionsScreen in place of the page while ended is set.
     */
    private         static   Animation pendingAnim;
    /**
     * Drawn by drawLevelSelect when no other variant applies, and switched to sequence 4 when the
     * menu is left, so it must be non-null before either method runs.
     */
    private         static   Animation buttonLayer;
    private         static   Animation bulletSprite;
    private         static   Animation doorSprite;
    private         static   Animation boxSprite;
    private         static   Animation hintLayer;
    private         static   boolean ended;
    private         static   boolean isClimbing;
    private         static   boolean exitArmed;
    private         static   boolean exitPlayed;
    /**
     * Gates drawCounter; updateMenu2 sets it again each time it hands over to currentState.
     */
    public  static   boolean firstFrame    = true;
    private         static   boolean introActive;
    private         static   Animation fireKey;
    /**
     * While set and fireKey exists, pages 2 to 4 show only fireKey until it finishes, then this
     * flag clears itself.
     */
    private         static   boolean cancelled;
    private         static   boolean animating;
    /**
     * Lets drawOptionsScreen draw one full frame while an exitRequested rebuild is still pending;
     * it is set after an arrow animation finishes and cleared by that draw.
     */
    private         static   boolean initScreen;
    /**
     * Set when levelOffset < keyCount - 1 after an arrow move; it switches pages 2 to 4 to the end
     * view and hides the right arrow.
     */
    private         static   boolean isLast;
    /**
     * Page selector for drawOptionsScreen: 1 shows the centred label with two buttons, 2 to 4 show
     * the arrow pages, and any other value shows only the backdrop; it is copied from keyCount
     * after moves and reset to 0 on exit.
     */
    public  static   int     blockInput;
    /**
     * Arrow position: the left arrow lowers it while it is above 2, the right arrow raises it, and
     * the final action lowers it unconditionally.
     */
    private         static   int     keyCount;

    private static void drawOptionsScreen() {
        // Fills the full 432 by 240 screen with the tiled swatch first, so even the early return
        // below leaves the backdrop painted.
        GameCanvas.updateSwatch(-1728053248);
        GameCanvas.fillTiled(GameCanvas.screenGraphics, 0, 0, 432, 240);
        // While a layout rebuild is pending, only the backdrop is drawn, unless initScreen grants
        // one full frame; that grant is used up here.
        if (GameCanvas.exitRequested && !initScreen) {
            return;
        }
        if (initScreen) {
            initScreen = false;
        }
        int labelId = -1;
        int subLabelId = -1;
        // Frame 17 is the pressed look of the top-left button, shown only while event 201 is
        // current in the final stage or bonus mode; the same pattern picks the pressed frame for
        // every button below.
        if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 201) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 0, 0, 0);
        } else {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 0, 0);
        }
        if (GameCanvas.backgroundSprite != null && GameCanvas.bannerShown) {
            GameCanvas.backgroundSprite.update();
        }
        // While ended is set, pendingAnim is stepped and drawn in place of every page until it
        // reports finished.
        if (ended) {
            pendingAnim.step(GameCanvas.frameDelta);
            pendingAnim.update();
            if (pendingAnim.isFinished()) {
                ended = false;
            }
        } else {
            // Case 1 only chooses label ids and falls through to the code after the switch, while
            // cases 2 to 4 draw a complete page and return, so the code after the switch serves
            // page 1 and unknown pages only.
            switch (blockInput) {
                default:
                    break;

                case 1:
                    labelId = 141;
                    subLabelId = 142;
                    break;

                case 2:
                case 3:
                case 4:
                    // A running fireKey animation takes over the whole page and skips the panel,
                    // the arrows and the text for this frame.
                    if (cancelled && fireKey != null) {
                        fireKey.update();
                        if (fireKey.isFinished()) {
                            cancelled = false;
                        }
                        return;
                    }
                    GameCanvas.spriteSheets[77].drawFrame(GameCanvas.screenGraphics, 20, 66, 36, 0);
                    // The left arrow appears only when keyCount > 2, the same guard updateMenu2
                    // checks before it starts barSpriteB; while that animation runs, it replaces
                    // the static icon at 36,100.
                    if (levelOffset > 0 && keyCount > 2) {
                        if (GameCanvas.fullScreen && GameCanvas.barSpriteB != null) {
                            GameCanvas.barSpriteB.update();
                        } else if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202) {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 21, 36, 100, 0);
                        } else {
                            GameCanvas.iconSpriteA.update();
                        }
                    }
                    // The right arrow needs keyCount < 4 and no end view, matching the guard on
                    // event 352 in updateMenu2; its running overlaySprite replaces iconSpriteB.
                    if (levelOffset > 0 && keyCount < 4 && !isLast) {
                        if (GameCanvas.menuOpen && GameCanvas.overlaySprite != null) {
                            GameCanvas.overlaySprite.update();
                        } else if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 352) {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 19, 396, 100, 0);
                        } else {
                            GameCanvas.iconSpriteB.update();
                        }
                    }
                    if (isLast) {
                        // With bonus2 left, the end view offers two buttons at y 150, the same
                        // place drawLayout registers regions 309 and 354 when isLast and bonus2
                        // are set.
                        if (bonus2 > 0) {
                            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(51), 216, 37, 3);
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(144);
                            GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 285, 0);
                            GameCanvas.spriteSheets[121].setAlignment(0);
                            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 63, 0, 999, 17);
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(145);
                            GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 285, 0);
                            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 86, 0, 999, 17);
                            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 309) {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 121, 150, 0);
                            } else {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 121, 150, 0);
                            }
                            if (GameCanvas.clearDialogOpen && GameCanvas.clearedSprite != null) {
                                GameCanvas.clearedSprite.update();
                            }
                            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 354) {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 266, 150, 0);
                            } else {
                                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 266, 150, 0);
                            }
                            if (GameCanvas.actionEnabled && GameCanvas.actionButton != null) {
                                GameCanvas.actionButton.update();
                            }
                        } else {
                            // Without bonus2, the end view keeps only the bottom-left button for
                            // event 300; once bossSpawned is set, its animation is placed at 0,202
                            // and drawn over the button.
                            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(51), 216, 40, 3);
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(146);
                            GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 285, 0);
                            GameCanvas.spriteSheets[121].setAlignment(0);
                            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 115, 0, 999, 3);
                            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 300) {
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 17, 0, 202, 0);
                            } else {
                                GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 16, 0, 202, 0);
                            }
                            if (GameCanvas.bossSpawned && GameCanvas.activeScene != null) {
                                GameCanvas.activeScene.setPosition(0, 202);
                                GameCanvas.activeScene.update();
                            }
                        }
                    } else {
                        // The title id steps from 131 and the body id from 4101 + score * 12; for
                        // example, score 2 on page 3 gives body string 4101 + 24 + 1 = 4126.
                        if ((levelOffset > 0) && (blockInput != 0)) {
                            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(131 + (blockInput - 2)), 216, 37, 3);
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(4101 + score * 12 + (blockInput - 2));
                            GameCanvas.spriteSheets[121].setAlignment(0);
                            GameCanvas.coords = GameCanvas.spriteSheets[121].measureText(GameCanvas.currentLabel, 275, 0);
                            // Colour index 6 is set for the body text only, then set to 8
                            // afterwards for later text on sheet 121.
                            GameCanvas.spriteSheets[121].setColorIndex(6);
                            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 127, 0, 999, 3);
                            GameCanvas.spriteSheets[121].setColorIndex(8);
                        }
                        // This pressed look checks isFinalStage or bonusActive, like the other buttons.
                        if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 300) {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 17, 0, 202, 0);
                        } else {
                            GameCanvas.spriteSheets[119].drawFrame(GameCanvas.screenGraphics, 16, 0, 202, 0);
                        }
                        if (GameCanvas.bossSpawned && GameCanvas.activeScene != null) {
                            GameCanvas.activeScene.setPosition(0, 202);
                            GameCanvas.activeScene.update();
                        }
                    }
                    return;
            }
            // labelId and subLabelId stay -1 unless case 1 ran, so an unknown blockInput draws
            // nothing past this point.
            if (subLabelId != -1) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 216, 120, 0);
            }
            if (labelId != -1) {
                GameCanvas.currentLabel = GameCanvas.getLocalizedString(labelId);
                GameCanvas.spriteSheets[122].setAlignment(1);
                GameCanvas.coords = GameCanvas.spriteSheets[122].measureText(GameCanvas.currentLabel, 202, 0);
                GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 115, 90, 0, 999, 6);
            }
            // Page 1 draws its two buttons at y 127, with the clear and action animations laid
            // over them when running.
            if (blockInput == 1) {
                if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 309) {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 136, 127, 0);
                } else {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 136, 127, 0);
                }
                if (GameCanvas.clearDialogOpen && GameCanvas.clearedSprite != null) {
                    GameCanvas.clearedSprite.update();
                }
                if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 354) {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 251, 127, 0);
                } else {
                    GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 251, 127, 0);
                }
                if (GameCanvas.actionEnabled && GameCanvas.actionButton != null) {
                    GameCanvas.actionButton.update();
                }
            }
        }
    }

    private static void drawCounter() {
        if (firstFrame && GameCanvas.spriteSheets[76] != null) {
            if (!GameCanvas.isBusy) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 95, 100, 3, 0);
                StringBuffer buf;
                (buf = new StringBuffer(GameCanvas.getLocalizedString(122))).append(" ");
                // The tens digit is 0 below 10 and boardIndex / 10 % 10 otherwise, so 7 shows
                // "07", 23 shows "23" and 123 shows "23".
                buf.append(boardIndex < 10 ? 0 : boardIndex / 10 % 10);
                buf.append(boardIndex < 10 ? boardIndex : boardIndex % 10);
                GameCanvas.drawTextOnLayer(123, 0, buf.toString(), 173, 9, 17);
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 17, 317, 3, 0);
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 108, 327, 1, 0);
            } else {
                // While GameCanvas.isBusy, the header shifts 60 pixels right, from 100 to 160 and
                // from 173 to 233, and the two right-hand frames are skipped.
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 95, 160, 3, 0);
                StringBuffer sb;
                (sb = new StringBuffer(GameCanvas.getLocalizedString(122))).append(" ");
                sb.append(boardIndex < 10 ? 0 : boardIndex / 10 % 10);
                sb.append(boardIndex < 10 ? boardIndex : boardIndex % 10);
                GameCanvas.drawTextOnLayer(123, 0, sb.toString(), 233, 9, 17);
            }
        }
    }

    private static void drawStatus() {
        if (!GameCanvas.isBusy) {
            // bonus2 is drawn only when not busy, which is the same condition under which
            // drawCounter draws its right-hand frames.
            GameCanvas.drawTextOnLayer(123, 2, new StringBuffer().append("").append(bonus2).toString(), 364, 9, 20);
        }
        // The top-left button is drawn here only while pendingState is -3, using the same
        // pressed-look rule as drawOptionsScreen.
        if (GameCanvas.pendingState == -3) {
            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 201) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 17, 0, 0, 0);
            } else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 16, 0, 0, 0);
            }
            if (GameCanvas.backgroundSprite != null && GameCanvas.bannerShown) {
                GameCanvas.backgroundSprite.update();
            }
        }
        // In mode 2 the bottom-left bar shows frame 12 only when event 202 is current in the final
        // stage or bonus mode, and bulletSprite runs over it while exitArmed is set.
        if (GameCanvas.fillAlpha == 2) {
            if (GameCanvas.isFinalStage || GameCanvas.bonusActive) {
                if (GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 12, 0, 202, 0);
                } else {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 11, 0, 202, 0);
                }
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 11, 0, 202, 0);
            }
            if (exitArmed && bulletSprite != null) {
                bulletSprite.update();
            }
        } else if (GameCanvas.fillAlpha == 4) {
            // In mode 4 the pressed frame for event 202 takes priority over doorSprite, which in
            // turn takes priority over frame 13 with its optional hintLayer.
            if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 14, 365, 202, 0);
            } else if (isClimbing && doorSprite != null) {
                doorSprite.update();
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 13, 365, 202, 0);
                if (hintLayer != null && introActive) {
                    hintLayer.update();
                }
            }
        }
    }

    private static void drawLevelSelect() {
        int frame;
        // The first match wins: boxSprite while exitPlayed, then the pressed frame for event 305,
        // then buttonLayer.
        if (exitPlayed && boxSprite != null) {
            boxSprite.update();
        } else if ((GameCanvas.isFinalStage || GameCanvas.bonusActive) && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 305) {
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 89, 80, 204, 0);
        } else {
            buttonLayer.update();
        }
        // levelOffset 0 to 3 maps to frames 26 to 29, and any other value falls back to 26; this
        // frame is drawn over the button chosen above at the same 80,204 position.
        if (levelOffset == 0) {
            frame = 26;
        } else if (levelOffset == 1) {
            frame = 27;
        } else if (levelOffset == 2) {
            frame = 28;
        } else if (levelOffset == 3) {
            frame = 29;
        } else {
            frame = 26;
        }
        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, frame, 80, 204, 0);
    }

    private static void drawLayout() {
        // Clears all regions and adds the full-screen region 213 first, then the buttons, so the
        // regions match what drawOptionsScreen shows for the current isLast and bonus2.
        GameCanvas.setPending(-1, -3, false);
        GameCanvas.clearButtons();
        GameCanvas.addButton(0, 0, 432, 240, 213);
        // In the end view with bonus2 left, regions 309 and 354 replace the bottom-left region
        // 300; otherwise region 300 is always present.
        if (isLast) {
            if (bonus2 > 0) {
                GameCanvas.addButton(121, 150, 60, 50, 309);
                GameCanvas.addButton(266, 150, 60, 50, 354);
            } else {
                GameCanvas.addButton(-5, 200, 60, 50, 300);
            }
        } else {
            GameCanvas.addButton(-5, 200, 60, 50, 300);
        }
        // The arrow regions and the back region are added whether or not the arrows are drawn;
        // updateMenu2 repeats the visibility checks before it acts on event 202 or 352.
        GameCanvas.addButton(366, 80, 70, 40, 352);
        GameCanvas.addButton(0, 0, 62, 40, 201);
        GameCanvas.addButton(6, 80, 70, 40, 202);
    }

    private static void updateMenu2() {

        // Rebuilds the regions once for each raised exitRequested; clearing the flag here ends the
        // early return in drawOptionsScreen.
        if (GameCanvas.exitRequested) {
            drawLayout();
            GameCanvas.exitRequested = false;
        }
        // The arrow icons are repositioned and stepped every frame, so drawOptionsScreen can draw
        // them with a bare update call.
        if (GameCanvas.iconSpriteA != null) {
            GameCanvas.iconSpriteA.setPosition(36, 100);
            GameCanvas.iconSpriteA.step(GameCanvas.frameDelta);
        }
        if (GameCanvas.iconSpriteB != null) {
            GameCanvas.iconSpriteB.setPosition(396, 100);
            GameCanvas.iconSpriteB.step(GameCanvas.frameDelta);
        }
        // Each press starts at most one one-shot animation per frame because of the else-if chain.
        // resetKeyStates stops the same press from being read again, and the guard flags keep a
        // held key from restarting an animation that is already running.
        if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 300 && !GameCanvas.bossSpawned) {
            GameCanvas.bossSpawned = true;
            GameCanvas.activeScene = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.activeScene.setSequence(6, 1);
            GameCanvas.resetKeyStates();
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 202 && !GameCanvas.fullScreen && keyCount > 2 && levelOffset > 0) {
            GameCanvas.fullScreen = true;
            GameCanvas.barSpriteB = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.barSpriteB.setSequence(8, 1);
            GameCanvas.barSpriteB.setPosition(36, 100);
            GameCanvas.resetKeyStates();
        } else if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.id == 352 && !GameCanvas.menuOpen && keyCount < 4 && levelOffset > 0 && !isLast) {
            GameCanvas.menuOpen = true;
            GameCanvas.overlaySprite = new Animation(GameCanvas.spriteSheets[119], 0, 0);
            GameCanvas.overlaySprite.setSequence(7, 1);
            GameCanvas.overlaySprite.setPosition(396, 100);
            GameCanvas.resetKeyStates();
        }
        // Running animations are stepped before the finish checks below, so an animation that ends
        // this frame is handled in the same update.
        if (GameCanvas.bossSpawned) {
            GameCanvas.activeScene.step(GameCanvas.frameDelta);
        }
        if (GameCanvas.fullScreen && GameCanvas.barSpriteB != null) {
            GameCanvas.barSpriteB.step(GameCanvas.frameDelta);
        }
        if (GameCanvas.menuOpen && GameCanvas.overlaySprite != null) {
            GameCanvas.overlaySprite.step(GameCanvas.frameDelta);
        }

        if (isLast) {
            // In the end view, event 309 starts the clear animation and event 354 starts the final
            // action, each only while its flag is clear.
            if (GameCanvas.fireHeld && GameCanvas.currentEvent != null && ((GameCanvas.currentEvent.id == 309 && !GameCanvas.clearDialogOpen)||(GameCanvas.currentEvent.id == 354 && !GameCanvas.actionEnabled))) {

                if (GameCanvas.currentEvent.id == 309) {
                    GameCanvas.clearDialogOpen = true;
                    GameCanvas.clearedSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.clearedSprite.setSequence(40, 1);
                    GameCanvas.clearedSprite.setPosition(121, 150);
                } else if (GameCanvas.currentEvent.id == 354) {
                    GameCanvas.actionEnabled = true;
                    GameCanvas.actionButton = new Animation(GameCanvas.spriteSheets[0], 0, 0);
                    GameCanvas.actionButton.setSequence(41, 1);
                    GameCanvas.actionButton.setPosition(266, 150);
                }
                GameCanvas.resetKeyStates();
            }

            // clearedSprite and actionButton are created in the same step that sets their flags,
            // and they are nulled when their flags are cleared.
            if (GameCanvas.clearDialogOpen) {
                GameCanvas.clearedSprite.step(GameCanvas.frameDelta);
            }
            if (GameCanvas.actionEnabled) {
                GameCanvas.actionButton.step(GameCanvas.frameDelta);
            }

            // When the clear animation finishes, one bonus2 is spent to raise levelOffset, capped
            // at 3. For example, levelOffset 3 with bonus2 1 leaves levelOffset 3 and bonus2 0.
            // The page then returns to keyCount.
            if (GameCanvas.clearDialogOpen && GameCanvas.clearedSprite != null && GameCanvas.clearedSprite.isFinished()) {
                if (bonus2 > 0) {
                        levelOffset++;
                        if (levelOffset > 3) {
                            levelOffset = 3;
                        }
                    bonus2--;
                }
                GameCanvas.resetKeyStates();
                isLast = false;
                GameCanvas.clearDialogOpen = false;
                GameCanvas.clearedSprite = null;
                blockInput = keyCount;
                GameCanvas.exitRequested = true;
            } else if (GameCanvas.fullScreen && GameCanvas.barSpriteB != null && GameCanvas.barSpriteB.isFinished()) {
                // Left arrow finished in the end view: keyCount drops while above 2, then isLast
                // is set if levelOffset < keyCount - 1. With levelOffset 1 and keyCount 4 this
                // gives keyCount 3, and since 1 < 2 the end view stays; with levelOffset 2 it
                // gives blockInput 3 instead.
                isLast = false;
                if (levelOffset > -1 && keyCount > 2) {
                    keyCount--;
                }
                if (levelOffset < keyCount + 1 - 2) {
                    isLast = true;
                } else {
                    blockInput = keyCount;
                }
                GameCanvas.resetKeyStates();
                GameCanvas.fullScreen = false;
                GameCanvas.barSpriteB = null;
                GameCanvas.exitRequested = true;
                GameCanvas.currentEvent = null;
                initScreen = true;
            } else if (GameCanvas.menuOpen && GameCanvas.overlaySprite != null && GameCanvas.overlaySprite.isFinished()) {
                // Right arrow finished: keyCount rises while levelOffset > 0 and keyCount <= 4, so
                // it can reach 5. With levelOffset 1 and keyCount 3 it becomes 4, and since 1 < 3
                // isLast is set.
                isLast = false;
                if (levelOffset > 0 && keyCount <= 4) {
                    keyCount++;
                }
                if (levelOffset < keyCount + 1 - 2) {
                    isLast = true;
                } else {
                    blockInput = keyCount;
                }
                GameCanvas.resetKeyStates();
                GameCanvas.menuOpen = false;
                GameCanvas.overlaySprite = null;
                GameCanvas.exitRequested = true;
                GameCanvas.currentEvent = null;
                initScreen = true;
            } else if (GameCanvas.actionEnabled && GameCanvas.actionButton != null && GameCanvas.actionButton.isFinished()) {
                // Final action finished: keyCount drops without a lower bound, and the menu is
                // left only when levelOffset is 0, using the same hand-over as the activeScene
                // exit below.
                isLast = false;
                GameCanvas.exitRequested = true;
                GameCanvas.currentEvent = null;
                keyCount--;
                GameCanvas.actionEnabled = false;
                GameCanvas.actionButton = null;
                if (levelOffset == 0) {
                    currentState = bonusTimer2;
                    firstFrame = true;
                    blockInput = 0;
                    animating = true;
                    buttonLayer.setSequence(4, -1);
                }
            }

            // While bonus2 remains, the end view returns here, and the activeScene exit check is
            // skipped for this frame.
            if (bonus2 > 0) {
                return;
            }

        } else if (GameCanvas.fullScreen && GameCanvas.barSpriteB != null && GameCanvas.barSpriteB.isFinished()) {
            // Outside the end view the same left-arrow rule applies, so isLast can first become
            // true here.
            if (levelOffset > -1 && keyCount > 2) {
                keyCount--;
            }
            if (levelOffset < keyCount + 1 - 2) {
                isLast = true;
            } else {
                blockInput = keyCount;
            }
            GameCanvas.fullScreen = false;
            GameCanvas.barSpriteB = null;
            GameCanvas.exitRequested = true;
            GameCanvas.currentEvent = null;
            initScreen = true;
        } else if (GameCanvas.menuOpen && GameCanvas.overlaySprite != null && GameCanvas.overlaySprite.isFinished()) {
            // Same right-arrow rule as in the end view; if the new keyCount makes levelOffset <
            // keyCount - 1 true, the next rebuild shows the end view.
            if (levelOffset > 0 && keyCount <= 4) {
                keyCount++;
            }
            if (levelOffset < keyCount + 1 - 2) {
                isLast = true;
            } else {
                blockInput = keyCount;
            }
            GameCanvas.resetKeyStates();
            GameCanvas.menuOpen = false;
            GameCanvas.overlaySprite = null;
            GameCanvas.exitRequested = true;
            GameCanvas.currentEvent = null;
            initScreen = true;
        }

        // Once the bottom-left animation finishes, the menu hands over to currentState =
        // bonusTimer2, resets the page to 0 and firstFrame to true, and raises exitRequested so
        // the regions are rebuilt.
        if (GameCanvas.activeScene != null && GameCanvas.activeScene.isFinished() && GameCanvas.bossSpawned) {
            currentState = bonusTimer2;
            firstFrame = true;
            blockInput = 0;
            animating = true;
            buttonLayer.setSequence(4, -1);
            GameCanvas.bossSpawned = false;
            GameCanvas.activeScene = null;
            GameCanvas.currentEvent = null;
            GameCanvas.exitRequested = true;
        }
    }

}
