/**
 * Draws and drives a screen of pages 2 to 4 that the player steps through with arrows, plus a
 * prompt offering to spend a bonus to open a locked page, along with a few HUD parts. All state is
 * static and shared with flags on GameCanvas. drawSetup registers touch regions whose ids are
 * later compared with GameCanvas.focus.id. handleInput reads one key per call, moves selectedStage
 * and currentStage, opens or closes the prompt and raises exitRequested and redrawPending.
 * drawMenu then paints from those fields.
 */
final class Score implements FrameSink {

	/**
	 * Set back to savedPhase whenever handleInput leaves the screen, either by key 19 or by
	 * declining the prompt while counter is 0.
	 */
	public static int   phase;

	private static int   savedPhase;

	private static int   bannerShown;

	/**
	 * Selects a block of 12 body strings in drawMenu: string 4101 + level * 12 + (currentStage -
	 * 2).
	 */
	public static int   level;

	private static int   frameCount;

	/**
	 * Only its last two decimal digits are shown, by drawTimer.
	 */
	public static int   bestScore;

	private static int   listY;

	private static int   targetScore;

	private static int   defaultMode;

	public static Sprite gameOverBackground;

	/**
	 * Bonuses left to spend; spending decrements it only after checking it is positive, so it does
	 * not go below zero here.
	 */
	public static int   bonusCount;

	/**
	 * Number of opened pages, capped at 3 when a bonus is spent. Page s is open when counter >= s
	 * - 1, so page 2 needs 1, page 3 needs 2 and page 4 needs 3. It also picks the background
	 * frame in drawTitle.
	 */
	private static int   counter;

	private static Sprite[]    buttonSprites;

	private static Sprite[]    bonusSprites;

	/**
	 * While introPlaying is set, drawMenu updates and paints this every frame and skips the rest
	 * of the screen until isDone reports true.
	 */
	private static Animation startSprite;

	private static Animation        bannerAnim;

	private static boolean      introPlaying;

	private static boolean        initDone;

	private static int        tickCount;

	/**
	 * drawTimer draws only while this is set; leaving the screen sets it again.
	 */
	public static boolean        firstFrame       = true;

	public static int   levelCount;

	private static int   cursorRow;

	private static int   cursorIndex;

	private static int   bannerIndex;

	private static int        confirmed;

	private static boolean        demoMode;

	private static boolean        dirty;

	/**
	 * Only tested for null here: together with skipFrame, a non-null value makes drawMenu skip one
	 * page frame.
	 */
	private static Animation counterSprite;

	private static boolean        skipFrame;

	private static boolean        menuReset;

	/**
	 * Lets drawMenu paint once even while GameCanvas.exitRequested is set; drawMenu clears it and
	 * handleInput sets it on every page change.
	 */
	private static boolean        redrawPending;

	/**
	 * On stage 1, picks which of the two option frames blinks: true blinks the one at x 48, false
	 * the one at x 98.
	 */
	public static boolean      blinkOn;

	/** Whether the prompt for spending a bonus is shown. */
	private static boolean        confirmShown;

	/**
	 * Page being shown. Stages 0 and 1 have their own drawing in drawMenu, and 2 to 4 are the
	 * paged views. It takes selectedStage only once that page passes the unlock test.
	 */
	public static int   currentStage;

	/**
	 * Page the player has moved to; it may be locked, in which case the prompt opens and
	 * currentStage keeps the previous page.
	 */
	private static int        selectedStage;

	/** Whether the second of the two prompt options is selected. */
	public static boolean        secondOptionSelected;

	private static Animation        currentFrame;

	private static int[]          stateValues;

	private static void drawMenu() {
		GameCanvas.fadeLevel(0x99000000);
		GameCanvas.setClip(0, 0, 176, 220);
		// While an exit or page change is flagged, frames are skipped unless redrawPending asks
		// for one repaint; the flag is consumed below so only one such frame is drawn.
		if (GameCanvas.exitRequested && !redrawPending) {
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
			if (!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.id != 201) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 16, 0, 220, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 17, 0, 220, 0);
			}
		}
		if (GameCanvas.exitSprite != null && GameCanvas.exitPending) {
			GameCanvas.exitSprite.paint();
		}
		if (introPlaying) {
			startSprite.update(GameCanvas.keyStates);
			startSprite.paint();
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
				GameCanvas.sprites[76].drawFrame(GameCanvas.graphics, 20, 0, 17, 0);
				// The arrows are hidden only while the prompt is up with bonuses to spend. The
				// left arrow needs selectedStage above 2 and the right one below 4, and both need
				// counter above 0.
				if (!confirmShown || confirmShown && bonusCount == 0) {
					if (counter > 0 && selectedStage > 2) {
						if (GameCanvas.menuActive && GameCanvas.overlaySprite != null) {
							GameCanvas.overlaySprite.paint();
						} else if (!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.id != 202) {
							GameCanvas.labelSprite.paint();
						} else {
							GameCanvas.sprites[118].drawFrame(GameCanvas.graphics, 21, 10, 110, 0);
						}
					}
					if (counter > 0 && selectedStage < 4 && !confirmShown) {
						if (GameCanvas.bonusUnlocked && GameCanvas.badgeSprite != null) {
							GameCanvas.badgeSprite.paint();
						} else if (!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.id != 352) {
							GameCanvas.cursorSprite.paint();
						} else {
							GameCanvas.sprites[118].drawFrame(GameCanvas.graphics, 19, 166, 110, 0);
						}
					}
				}
				if (confirmShown) {
					if (bonusCount > 0) {
						GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(51), 88, 16, 3);
						GameCanvas.assetPath = GameCanvas.lookupString(144);
						GameCanvas.textWidths = GameCanvas.sprites[120].wrapText(GameCanvas.assetPath, 118, 0);
						GameCanvas.sprites[120].setStyle(0);
						GameCanvas.sprites[120].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, 55, 0, 999, 17);
						GameCanvas.assetPath = GameCanvas.lookupString(145);
						GameCanvas.textWidths = GameCanvas.sprites[120].wrapText(GameCanvas.assetPath, 118, 0);
						GameCanvas.sprites[120].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, 85, 0, 999, 17);
						if (!secondOptionSelected) {
							// Bit 512 of the clock flips every 512 ms, so the selected option
							// alternates between frames 150 and 151 while the other stays on its
							// plain frame.
							GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 512) != 0 ? 151 : 150, 43, 138, 0);
						} else {
							GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 150, 43, 138, 0);
						}
						if (GameCanvas.backPressed && GameCanvas.backButton != null) {
							GameCanvas.backButton.paint();
						}
						if (secondOptionSelected) {
							GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 512) != 0 ? 153 : 152, 98, 138, 0);
						} else {
							GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 152, 98, 138, 0);
						}
						GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(0), 2, 218, 36);
						if (GameCanvas.okPressed && GameCanvas.ammoSprite != null) {
							GameCanvas.ammoSprite.paint();
						}
						// The prompt with bonuses returns here, so the page footer frame at
						// 126,189 is not drawn.
						return;
					}
					// With no bonuses left, the prompt shows only a notice (string 146) in place
					// of the options.
					GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(51), 88, 17, 3);
					GameCanvas.assetPath = GameCanvas.lookupString(146);
					GameCanvas.textWidths = GameCanvas.sprites[120].wrapText(GameCanvas.assetPath, 140, 0);
					GameCanvas.sprites[120].setStyle(0);
					GameCanvas.sprites[120].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 93, 108, 0, 999, 3);
				} else if (counter > 0 && currentStage != 0) {
					// Titles are strings 131 to 133 for stages 2 to 4. For level 1 and stage 3 the
					// body is 4101 + 12 + 1 = 4114. The line gap is 2 only while drawing it and
					// goes back to 5 afterwards.
					GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(131 + (currentStage - 2)), 88, 16, 3);
					GameCanvas.assetPath = GameCanvas.lookupString(4101 + level * 12 + (currentStage - 2));
					GameCanvas.sprites[120].setStyle(0);
					GameCanvas.textWidths = GameCanvas.sprites[120].wrapText(GameCanvas.assetPath, 140, 0);
					GameCanvas.sprites[120].setLineGap(2);
					GameCanvas.sprites[120].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, 110, 0, 999, 3);
					GameCanvas.sprites[120].setLineGap(5);
				}
				GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 11, 126, 189, 0);
				return;
			default:
				ruleLegendText = false;
				ruleInputText = false;
				break;
		}
		if (ruleLegendText) {
			GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 142, 88, 110, 0);
		}
		if (ruleInputText) {
			GameCanvas.assetPath = GameCanvas.lookupString(141);
			GameCanvas.sprites[121].setStyle(1);
			GameCanvas.textWidths = GameCanvas.sprites[121].wrapText(GameCanvas.assetPath, 130, 0);
			GameCanvas.sprites[121].drawText(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 28, 93, 0, 999, 6);
		}
		// Stage 1 shows two options whose blinking follows blinkOn, in the same way the prompt
		// follows secondOptionSelected.
		if (currentStage == 1) {
			if (blinkOn) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 512) != 0 ? 151 : 150, 48, 123, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 150, 48, 123, 0);
			}
			if (GameCanvas.backPressed && GameCanvas.backButton != null) {
				GameCanvas.backButton.paint();
			}
			if (!blinkOn) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, (System.currentTimeMillis() & 512) != 0 ? 153 : 152, 98, 123, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 152, 98, 123, 0);
			}
			GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(0), 2, 218, 36);
			if (GameCanvas.okPressed && GameCanvas.ammoSprite != null) {
				GameCanvas.ammoSprite.paint();
			}
		}
	}

	/**
	 * Draws the HUD label followed by bestScore as two digits: 7 gives 07 and 123 gives 23, since
	 * only (bestScore / 10) % 10 and bestScore % 10 are kept. The compact layout moves the label
	 * right (x 54 and 89) and leaves out the two extra frames.
	 */
	private static void drawTimer() {
		if (firstFrame && GameCanvas.sprites[75] != null) {
			if (!GameCanvas.compactHud) {
				GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 95, 1, 2, 0);
				StringBuffer lb = new StringBuffer(GameCanvas.lookupString(122));
				lb.append(" ");
				lb.append(bestScore < 10 ? 0 : (bestScore / 10) % 10);
				lb.append(bestScore < 10 ? bestScore : (bestScore % 10));
				GameCanvas.showWidgetText(122, 0, lb.toString(), 36, 9, 17);
				GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 17, 106, 2, 0);
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 108, 116, 2, 0);
			} else {
				GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 95, 54, 2, 0);
				StringBuffer lb = new StringBuffer(GameCanvas.lookupString(122));
				lb.append(" ");
				lb.append(bestScore < 10 ? 0 : (bestScore / 10) % 10);
				lb.append(bestScore < 10 ? bestScore : (bestScore % 10));
				GameCanvas.showWidgetText(122, 0, lb.toString(), 89, 9, 17);
			}
		}
	}

	/**
	 * Shows bonusCount unless the HUD is compact, and the top-left button while command -3 is
	 * queued. In input mode 4 it draws the footer: frame 14 when pressed over region 202, frame 13
	 * otherwise.
	 */
	private static void drawStatus() {
		if (!GameCanvas.compactHud) {
			GameCanvas.showWidgetText(122, 2, bonusCount + "", 146, 9, 20);
		}
		if (GameCanvas.queuedCommand == -3) {
			if (!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.id != 201) {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 16, 0, 220, 0);
			} else {
				GameCanvas.sprites[0].drawFrame(GameCanvas.graphics, 17, 0, 220, 0);
			}
			if (GameCanvas.exitSprite != null && GameCanvas.exitPending) {
				GameCanvas.exitSprite.paint();
			}
		}
		if (GameCanvas.inputMode != 2 && GameCanvas.inputMode == 4) {
			if (GameCanvas.dragging || GameCanvas.isRunning) {
				if (GameCanvas.focus != null && GameCanvas.focus.id == 202) {
					GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 14, 126, 189, 0);
					return;
				}
			}
			GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 13, 126, 189, 0);
		}
	}

	/**
	 * Draws the header, or frame 89 while pressed over region 305, and then a background chosen by
	 * counter: 0 to 3 map to frames 26 to 29, and any other value falls back to 26.
	 */
	private static void drawTitle() {
		if (!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.id != 305) {
			Score.drawTitleHeader();
		} else {
			GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, 89, 0, 35, 0);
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
		GameCanvas.sprites[75].drawFrame(GameCanvas.graphics, bgImg, 0, 35, 0);
	}

	/**
	 * Rebuilds the touch regions; the last argument of addEffect is the id that handleInput and
	 * the draw methods compare with GameCanvas.focus.id. handleInput calls this whenever
	 * exitRequested is set, and every state change below sets it.
	 */
	private static void drawSetup() {
		GameCanvas.queueCommand(-1, -3, false);
		GameCanvas.clearEffects();
		GameCanvas.addEffect(0, 0, 176, 220, 213);
		// The prompt with bonuses gets two option regions, 309 to spend and 354; otherwise the
		// single region 300 at 48,133 is used.
		if (confirmShown) {
			if (bonusCount > 0) {
				GameCanvas.addEffect(43, 138, 160, 80, 309);
				GameCanvas.addEffect(98, 138, 160, 80, 354);
			} else {
				GameCanvas.addEffect(48, 133, 160, 80, 300);
			}
		} else {
			GameCanvas.addEffect(48, 133, 160, 80, 300);
		}

		GameCanvas.addEffect(136, 90, 50, 40, 352);
		GameCanvas.addEffect(0, 0, 62, 40, 201);
		GameCanvas.addEffect(-20, 90, 50, 40, 202);
	}

	/**
	 * Runs one input step: it advances the button animations, then reads a key and acts either on
	 * the prompt or on page movement.
	 */
	private static void handleInput() {
		// Regions are rebuilt once per raised flag, and the flag is cleared so the rebuild is not
		// repeated.
		if (GameCanvas.exitRequested) {
			drawSetup();
			GameCanvas.exitRequested = false;
		}
		if (GameCanvas.labelSprite != null) {
			GameCanvas.labelSprite.setPosition(10, 110);
			GameCanvas.labelSprite.update(GameCanvas.keyStates);
		}
		if (GameCanvas.cursorSprite != null) {
			GameCanvas.cursorSprite.setPosition(166, 110);
			GameCanvas.cursorSprite.update(GameCanvas.keyStates);
		}
		int key = GameCanvas.readKey();
		// Start the press animation of the touched button.
		if (GameCanvas.pointerReleased && GameCanvas.focus != null && GameCanvas.focus.id == 300 && !GameCanvas.confirmPressed) {
			GameCanvas.confirmPressed = true;
			GameCanvas.confirmAnim = new Animation(GameCanvas.sprites[118], 0, 0);
			GameCanvas.confirmAnim.play(6, 1);
			GameCanvas.clearInput();
		} else if (GameCanvas.pointerReleased && GameCanvas.focus != null && GameCanvas.focus.id == 202 && !GameCanvas.menuActive && selectedStage > 2 && counter > 0) {
			GameCanvas.menuActive = true;
			GameCanvas.overlaySprite = new Animation(GameCanvas.sprites[118], 0, 0);
			GameCanvas.overlaySprite.play(8, 1);
			GameCanvas.overlaySprite.setPosition(10, 110);
			GameCanvas.clearInput();
		} else if (GameCanvas.pointerReleased && GameCanvas.focus != null && GameCanvas.focus.id == 352 && !GameCanvas.bonusUnlocked && selectedStage < 4 && counter > 0 && !confirmShown) {
			GameCanvas.bonusUnlocked = true;
			GameCanvas.badgeSprite = new Animation(GameCanvas.sprites[118], 0, 0);
			GameCanvas.badgeSprite.play(7, 1);
			GameCanvas.badgeSprite.setPosition(166, 110);
			GameCanvas.clearInput();
		}
		if (GameCanvas.confirmPressed) {
			GameCanvas.confirmAnim.update(GameCanvas.keyStates);
		}
		if (GameCanvas.menuActive && GameCanvas.overlaySprite != null) {
			GameCanvas.overlaySprite.update(GameCanvas.keyStates);
		}
		if (GameCanvas.bonusUnlocked && GameCanvas.badgeSprite != null) {
			GameCanvas.badgeSprite.update(GameCanvas.keyStates);
		}
		if (confirmShown) {
			if (GameCanvas.backPressed) {
				GameCanvas.backButton.update(GameCanvas.keyStates);
			}
			if (GameCanvas.okPressed) {
				GameCanvas.ammoSprite.update(GameCanvas.keyStates);
			}
			// Accept spends a bonus: a confirm key (11, 5 or 18) with the first option selected
			// and bonuses left, or a release on region 309.
			if ((key != 11 && key != 5 && key != 18 || bonusCount <= 0 || secondOptionSelected)
					&& (!GameCanvas.pointerReleased || GameCanvas.focus == null || GameCanvas.focus.id != 309)) {
				// Back a page: key 10 or 3 with no bonuses left, or a release on the left arrow
				// 202 above page 2.
				if ((key != 10 && key != 3 || bonusCount != 0) && (!GameCanvas.pointerReleased || GameCanvas.focus == null || GameCanvas.focus.id != 202 || selectedStage <= 2)) {
					// Forward a page: key 12 or 4 with no bonuses left and below page 4.
					if (key != 12 && key != 4 || bonusCount != 0 || selectedStage >= 4) {
						// Decline: key 19 with no bonuses, or a confirm key with bonuses and the
						// second option selected. selectedStage steps back toward the last page
						// shown. With counter 0 no page is open, so the screen is left for
						// savedPhase.
						if (key == 19 && bonusCount == 0 || (key == 11 || key == 5 || key == 18) && bonusCount > 0 && secondOptionSelected) {
							confirmShown = false;
							GameCanvas.exitRequested = true;
							GameCanvas.focus = null;
							selectedStage--;
							GameCanvas.okPressed = false;
							GameCanvas.ammoSprite = null;
							if (counter == 0) {
								phase = savedPhase;
								firstFrame = true;
								currentStage = 0;
								menuReset = true;
								Score.switchScreen(4, -1);
							}
							GameCanvas.applySettings();
							GameCanvas.playEffect(18);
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
						GameCanvas.clearInput();
						GameCanvas.bonusUnlocked = false;
						GameCanvas.badgeSprite = null;
						GameCanvas.exitRequested = true;
						GameCanvas.focus = null;
						redrawPending = true;
						GameCanvas.playSound(1, 60, false);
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
					GameCanvas.clearInput();
					GameCanvas.menuActive = false;
					GameCanvas.overlaySprite = null;
					GameCanvas.exitRequested = true;
					GameCanvas.focus = null;
					redrawPending = true;
					GameCanvas.playSound(1, 60, false);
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
				GameCanvas.clearInput();
				confirmShown = false;
				GameCanvas.backPressed = false;
				GameCanvas.backButton = null;
				currentStage = selectedStage;
				GameCanvas.exitRequested = true;
				GameCanvas.playEffect(17);
			}
			// These keys also move the highlight between the two options. Because this runs after
			// the branches above, a back or forward key with no bonuses both pages and toggles.
			if (key == 10 || key == 3 || key == 12 || key == 4) {
				secondOptionSelected = !secondOptionSelected;
				GameCanvas.playSound(1, 60, false);
			}
			// With bonuses left, the prompt consumes the step and the final key-19 check is
			// skipped. With none, a key 19 that just declined also reaches that check, since
			// confirmShown is now false.
			if (bonusCount > 0) {
				return;
			}
		} else if ((key != 10 && key != 3 || selectedStage <= 2) && (!GameCanvas.pointerReleased || GameCanvas.focus == null || GameCanvas.focus.id != 202 || selectedStage <= 2)) {
			if ((key == 12 || key == 4) && selectedStage < 4) {
				if (counter > 0 && selectedStage <= 4) {
					selectedStage++;
				}
				if (counter < selectedStage + 1 - 2) {
					confirmShown = true;
				} else {
					currentStage = selectedStage;
				}
				GameCanvas.clearInput();
				GameCanvas.bonusUnlocked = false;
				GameCanvas.badgeSprite = null;
				GameCanvas.exitRequested = true;
				GameCanvas.focus = null;
				redrawPending = true;
				// A newly opened prompt starts with the second option selected, so pressing a
				// confirm key right away declines rather than spends.
				secondOptionSelected = true;
				GameCanvas.playSound(1, 60, false);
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
			GameCanvas.menuActive = false;
			GameCanvas.overlaySprite = null;
			GameCanvas.exitRequested = true;
			GameCanvas.focus = null;
			redrawPending = true;
			GameCanvas.playSound(1, 60, false);
		}
		// Key 19 outside the prompt leaves the screen: phase returns to savedPhase, the entry
		// flags are reset and switchScreen(4, -1) is called.
		if (key == 19 && !confirmShown) {
			phase = savedPhase;
			firstFrame = true;
			currentStage = 0;
			menuReset = true;
			Score.switchScreen(4, -1);
			GameCanvas.confirmPressed = false;
			GameCanvas.confirmAnim = null;
			GameCanvas.focus = null;
			GameCanvas.exitRequested = true;
			GameCanvas.playEffect(18);
		}
	}
}
