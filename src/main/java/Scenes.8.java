/*
 * Runs a menu dialog, driven by static state shared with Game, that steps between numbered phases.
 * updateMenu2 handles fire presses on the hit-area event ids that drawButtons registers. Each
 * press starts a one-shot Sprite animation, and when that animation finishes the code changes
 * count, coinCount, remainingLives, menuPhase or inBonus. It then sets Game.loadingScreen so the
 * next update rebuilds the hit areas. drawLevelSelect, drawStatusBar, drawPageTitle and
 * drawCoinCount read the same fields each frame. Where the current event id matches a region's id
 * and Game.isPaused or Game.isGameOver is set, they draw the next frame index for that region.
 */
import javax.microedition.lcdui.Graphics;

final class Scenes implements GameListener {
   /**
    * Set from completedSteps whenever the dialog goes back to phase 0, through the back button or
    * a cancel with count at zero.
    */
   public static int score;
   private static int completedSteps;
   private static int cursorIndex;
   public static int level;
   private static int targetValue;
   public static int coinCount2;
   private static boolean animating;
   private static boolean finished2;
   private static int scrollOffset;
   private static int dragOffsetY;
   private static int cursor2;
   public static int remainingLives;
   /**
    * Capped at 3 when a bonus confirm finishes, and picks one of frames 26 to 29 in drawPageTitle.
    * Most arrow and bonus choices are only offered while it is above zero.
    */
   private static int count;
   private static Actor[] items;
   private static Actor[] cells;
   private static Sprite hintLayer;
   private static Sprite cursor;
   private static Sprite confirmAnim;
   private static Sprite cancelAnim;
   private static Sprite confirmAnim2;
   private static Sprite bonusAnim;
   /**
    * While set, drawLevelSelect only advances and paints hintLayer, and clears this flag once that
    * animation finishes.
    */
   private static boolean bonusPending;
   private static boolean cancelShown;
   private static boolean confirmShown;
   private static boolean confirmStarted;
   /**
    * Gates drawCoinCount and is set back to true whenever the dialog returns to phase 0.
    */
   private static boolean firstFrame2 = true;
   private static int moveCount3;
   private static boolean bonusVisible = false;
   private static int animSpeed = 40;
   private static int[] digits;
   private static Sprite iconA;
   private static boolean gameDone = false;
   private static boolean hasCursor = false;
   /**
    * Set together with Game.loadingScreen after an arrow finishes, so the next drawLevelSelect
    * still paints the dialog once instead of stopping after the shade.
    */
   private static boolean loadingScreen = false;
   /**
    * Chooses the bonus layout in drawLevelSelect and drawButtons and hides the right arrow. It is
    * set when, after an arrow step, count < coinCount - 1.
    */
   private static boolean inBonus;
   /**
    * Phase 0 draws only the shade, frame and back button, phase 1 draws the titled two-button
    * panel, and phases 2 to 4 draw the arrow page. It is copied from coinCount after arrow or
    * confirm steps.
    */
   public static int menuPhase;
   /**
    * Moved by the arrows: the left arrow lowers it only while it is above 2, and the right arrow
    * raises it only while it is at most 4. menuPhase takes its value.
    */
   private static int coinCount;
   private static int[] flagsB;
   private static Sprite cursorLayer;

   /**
    * Paints one frame of the dialog over a full-screen shade, and also advances the hintLayer
    * animation during painting, so it must be called once per frame for that animation to
    * progress.
    */
   private static void drawLevelSelect() {
      // dim the screen behind the dialog
      Game.setShade(-1728053248);
      Game.fillShaded(Game.screenGraphics, 0, 0, 800, 480);
      // While Game.loadingScreen is pending and no arrow step asked for a redraw, only the shade
      // is painted until updateMenu2 rebuilds the hit areas.
      if (Game.loadingScreen && !loadingScreen) {
         return;
      } else {
         if (loadingScreen) {
            loadingScreen = false;
         }

         int textId = -1;
         int textX = 0;
         int textWidth = 0;
         int textY = 0;
         int titleImage = -1;
         // Frame 17 replaces frame 16 only when a paused or game-over state coincides with event
         // 201, the id of the top-left hit area registered in drawButtons.
         if (Game.isPaused || Game.isGameOver) {
            if (Game.currentEvent != null && Game.currentEvent.id == 201) {
               Game.sprites[0].drawFrame(Game.screenGraphics, 17, 38, 33, 0, 0, 0);
            } else {
               Game.sprites[0].drawFrame(Game.screenGraphics, 16, 38, 33, 0, 0, 0);
            }
         } else {
            Game.sprites[0].drawFrame(Game.screenGraphics, 16, 38, 33, 0, 0, 0);
         }

         if (Game.backButton2 != null && Game.buttonShown) {
            Game.backButton2.paint();
         }

         if (bonusPending) {
            hintLayer.update(Game.frameDelta);
            hintLayer.paint();
            if (hintLayer.isFinished()) {
               bonusPending = false;
               return;
            }
         } else {
            // Phase 1 only fills in the text and image values used after the switch. Phases 2 to 4
            // draw everything themselves and always return before that shared code.
            switch(menuPhase) {
            case 1:
               textId = 141;
               textX = 220;
               textY = 180;
               textWidth = 360;
               titleImage = 142;
               break;
            case 2:
            case 3:
            case 4:
               // gameDone with iconA present replaces the whole page until iconA finishes, then
               // the flag clears.
               if (gameDone && iconA != null) {
                  iconA.paint();
                  if (iconA.isFinished()) {
                     gameDone = false;
                     return;
                  }
               } else {
                  Game.sprites[77].drawFrame(Game.screenGraphics, 20, 100, 70, 0, 0, 0);
                  // Left arrow appears only when count > 0 and coinCount > 2, the same test
                  // updateMenu2 uses to accept event 202, so a visible arrow always responds.
                  if (count > 0 && coinCount > 2) {
                     if (Game.leftArrowOpen && Game.leftArrowSprite != null) {
                        Game.leftArrowSprite.paint();
                     } else if (Game.isPaused || Game.isGameOver) {
                        if (Game.currentEvent != null && Game.currentEvent.id == 202) {
                           Game.sprites[119].drawFrame(Game.screenGraphics, 21, 60, 220, 0, 0, 0);
                        } else {
                           Game.helpSprite.paint();
                        }
                     } else {
                        Game.helpSprite.paint();
                     }
                  }

                  // The right arrow uses coinCount < 4 and no bonus, again matching the conditions
                  // under which updateMenu2 accepts event 352.
                  if (count > 0 && coinCount < 4 && !inBonus) {
                     if (Game.rightArrowOpen && Game.confirmButton2 != null) {
                        Game.confirmButton2.paint();
                     } else if (Game.isPaused || Game.isGameOver) {
                        if (Game.currentEvent != null && Game.currentEvent.id == 352) {
                           Game.sprites[119].drawFrame(Game.screenGraphics, 19, 740, 220, 0, 0, 0);
                        } else {
                           Game.fadeSprite.paint();
                        }
                     } else {
                        Game.fadeSprite.paint();
                     }
                  }

                  // The bonus layout shows two choice buttons while lives remain, and otherwise a
                  // message with only the back button at the bottom left.
                  if (inBonus) {
                     if (remainingLives > 0) {
                        Game.drawWidgetText(123, 0, Game.lookupString(51), 400, 75, 3);
                        Game.currentText = Game.lookupString(144);
                        Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 570, false);
                        Game.sprites[121].setPalette(0);
                        Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 110, 0, 999, 17, -1);
                        Game.currentText = Game.lookupString(145);
                        Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 570, false);
                        Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 160, 0, 999, 17, -1);
                        if (Game.isPaused || Game.isGameOver) {
                           if (Game.currentEvent != null && Game.currentEvent.id == 309) {
                              Game.sprites[0].drawFrame(Game.screenGraphics, 151, 210, 290, 0, 0, 0);
                           } else {
                              Game.sprites[0].drawFrame(Game.screenGraphics, 150, 210, 290, 0, 0, 0);
                           }
                        } else {
                           Game.sprites[0].drawFrame(Game.screenGraphics, 150, 210, 290, 0, 0, 0);
                        }

                        if (Game.confirmShown && Game.confirmButton != null) {
                           Game.confirmButton.paint();
                        }

                        if (Game.isPaused || Game.isGameOver) {
                           if (Game.currentEvent != null && Game.currentEvent.id == 354) {
                              Game.sprites[0].drawFrame(Game.screenGraphics, 153, 500, 290, 0, 0, 0);
                           } else {
                              Game.sprites[0].drawFrame(Game.screenGraphics, 152, 500, 290, 0, 0, 0);
                           }
                        } else {
                           Game.sprites[0].drawFrame(Game.screenGraphics, 152, 500, 290, 0, 0, 0);
                        }

                        // A cancel animation ends the frame here, so nothing painted afterwards in
                        // this call would cover it.
                        if (Game.cancelShown && Game.cancelButton != null) {
                           Game.cancelButton.paint();
                           return;
                        }
                     } else {
                        Game.drawWidgetText(123, 0, Game.lookupString(51), 400, 75, 3);
                        Game.currentText = Game.lookupString(146);
                        Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 570, false);
                        Game.sprites[121].setPalette(0);
                        Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 230, 0, 999, 3, -1);
                        if (Game.isPaused || Game.isGameOver) {
                           if (Game.currentEvent != null && Game.currentEvent.id == 300) {
                              Game.sprites[119].drawFrame(Game.screenGraphics, 17, 1, 404, 0, 0, 0);
                           } else {
                              Game.sprites[119].drawFrame(Game.screenGraphics, 16, 1, 404, 0, 0, 0);
                           }
                        } else {
                           Game.sprites[119].drawFrame(Game.screenGraphics, 16, 1, 404, 0, 0, 0);
                        }

                        if (Game.backPressed && Game.backButton != null) {
                           Game.backButton.paint();
                           return;
                        }
                     }
                  } else {
                     // The title id is 131 plus the phase offset, and the body id is taken from a
                     // block of 12 strings per level. For example level 1 and phase 3 give title
                     // 132 and body 4101 + 12 + 1 = 4114.
                     if (count > 0 && menuPhase != 0) {
                        Game.drawWidgetText(123, 0, Game.lookupString(131 + (menuPhase - 2)), 400, 75, 3);
                        Game.currentText = Game.lookupString(4101 + level * 12 + (menuPhase - 2));
                        Game.sprites[121].setPalette(0);
                        Game.textWidths = Game.sprites[121].wrapText(Game.currentText, 570, false);
                        // The line height of the shared font sprite is lowered only for this body
                        // text and set back to 16 afterwards, because other text drawn with
                        // sprites[121] relies on 16.
                        Game.sprites[121].lineHeight = 12;
                        Game.sprites[121].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, 400, 255, 0, 999, 3, -1);
                        Game.sprites[121].lineHeight = 16;
                     }

                     if (Game.isPaused || Game.isGameOver) {
                        if (Game.currentEvent != null && Game.currentEvent.id == 300) {
                           Game.sprites[119].drawFrame(Game.screenGraphics, 17, 1, 404, 0, 0, 0);
                        } else {
                           Game.sprites[119].drawFrame(Game.screenGraphics, 16, 1, 404, 0, 0, 0);
                        }
                     } else {
                        Game.sprites[119].drawFrame(Game.screenGraphics, 16, 1, 404, 0, 0, 0);
                     }

                     if (Game.backPressed && Game.backButton != null) {
                        Game.backButton.paint();
                        return;
                     }
                  }
               }
               return;
            default:
               break;
            }

            // Reached only for phase 1 or for phases with no case. For those others titleImage and
            // textId stay -1, so nothing extra is drawn.
            if (titleImage != -1) {
               Game.sprites[0].drawFrame(Game.screenGraphics, titleImage, 400, 240, 0, 0, 0);
            }

            if (textId != -1) {
               Game.currentText = Game.lookupString(textId);
               Game.sprites[122].setPalette(1);
               Game.textWidths = Game.sprites[122].wrapText(Game.currentText, textWidth, false);
               Game.sprites[122].drawText(Game.screenGraphics, Game.currentText, Game.textWidths, textX, textY, 0, 999, 6, -1);
            }

            // The two buttons at x 230 and 470 use the same event ids, 309 and 354, that
            // updateMenu2 handles in bonus mode.
            if (menuPhase == 1) {
               if (Game.isPaused || Game.isGameOver) {
                  if (Game.currentEvent != null && Game.currentEvent.id == 309) {
                     Game.sprites[0].drawFrame(Game.screenGraphics, 151, 230, 250, 0, 0, 0);
                  } else {
                     Game.sprites[0].drawFrame(Game.screenGraphics, 150, 230, 250, 0, 0, 0);
                  }
               } else {
                  Game.sprites[0].drawFrame(Game.screenGraphics, 150, 230, 250, 0, 0, 0);
               }

               if (Game.confirmShown && Game.confirmButton != null) {
                  Game.confirmButton.paint();
               }

               if (Game.isPaused || Game.isGameOver) {
                  if (Game.currentEvent != null && Game.currentEvent.id == 354) {
                     Game.sprites[0].drawFrame(Game.screenGraphics, 153, 470, 250, 0, 0, 0);
                  } else {
                     Game.sprites[0].drawFrame(Game.screenGraphics, 152, 470, 250, 0, 0, 0);
                  }
               } else {
                  Game.sprites[0].drawFrame(Game.screenGraphics, 152, 470, 250, 0, 0, 0);
               }

               if (Game.cancelShown && Game.cancelButton != null) {
                  Game.cancelButton.paint();
               }
            }
         }

      }
   }

   /**
    * Draws the header only while firstFrame2 is set. The layout depends on Game.battleStarted:
    * without it the label sits at x 310 with two extra frames on the right, and with it the label
    * is centred at x 400.
    */
   private static void drawCoinCount() {
      if (firstFrame2 && Game.sprites[76] != null) {
         if (!Game.battleStarted) {
            Game.sprites[76].drawFrame(Game.screenGraphics, 95, 150, 5, 0, 0, 0);
            // The number is always written as two digits. For example 7 becomes "07" and 42
            // becomes "42", while 123 becomes "23" because both digits are taken modulo 10.
            StringBuffer sb1;
            (sb1 = new StringBuffer(Game.lookupString(122))).append(" ");
            // two-digit count, tens then units
            sb1.append(coinCount2 < 10 ? 0 : coinCount2 / 10 % 10);
            sb1.append(coinCount2 < 10 ? coinCount2 : coinCount2 % 10);
            Game.drawWidgetText(123, 0, sb1.toString(), 310, 22, 17);
            Game.sprites[76].drawFrame(Game.screenGraphics, 17, 570, 5, 0, 0, 0);
            Game.sprites[0].drawFrame(Game.screenGraphics, 108, 600, 3, 0, 0, 0);
         } else {
            Game.sprites[76].drawFrame(Game.screenGraphics, 95, 240, 5, 0, 0, 0);
            StringBuffer sb2;
            (sb2 = new StringBuffer(Game.lookupString(122))).append(" ");
            sb2.append(coinCount2 < 10 ? 0 : coinCount2 / 10 % 10);
            sb2.append(coinCount2 < 10 ? coinCount2 : coinCount2 % 10);
            Game.drawWidgetText(123, 0, sb2.toString(), 400, 22, 17);
         }

      }
   }

   /**
    * Draws remainingLives unless a battle has started, then the back frame when Game.frameCount is
    * -3. It then draws the bottom-left or bottom-right control chosen by Game.pendingAction, 2 or
    * 4.
    */
   private static void drawStatusBar() {
      if (!Game.battleStarted) {
         Game.drawWidgetText(123, 2, "" + remainingLives, 660, 22, 20);
      }

      if (Game.frameCount == -3) {
         if (!Game.isPaused && !Game.isGameOver || Game.currentEvent == null || Game.currentEvent.id != 201) {
            Game.sprites[0].drawFrame(Game.screenGraphics, 16, 38, 33, 0, 0, 0);
         } else {
            Game.sprites[0].drawFrame(Game.screenGraphics, 17, 38, 33, 0, 0, 0);
         }

         if (Game.backButton2 != null && Game.buttonShown) {
            Game.backButton2.paint();
         }
      }

      // In the paused or game-over case with any event other than 202, the result is the same
      // frame 11 plus confirmAnim that the normal path draws, just returned early.
      if (Game.pendingAction == 2) {
         if (Game.isPaused || Game.isGameOver) {
            if (Game.currentEvent == null || Game.currentEvent.id != 202) {
               Game.sprites[76].drawFrame(Game.screenGraphics, 11, 1, 404, 0, 0, 0);
               if (confirmShown && confirmAnim != null) {
                  confirmAnim.paint();
               }

               return;
            }

            Game.sprites[76].drawFrame(Game.screenGraphics, 12, 1, 404, 0, 0, 0);
         } else {
            Game.sprites[76].drawFrame(Game.screenGraphics, 11, 1, 404, 0, 0, 0);
         }

         if (confirmShown && confirmAnim != null) {
            confirmAnim.paint();
         }
      } else if (Game.pendingAction == 4) {
         if ((Game.isPaused || Game.isGameOver) && Game.currentEvent != null && Game.currentEvent.id == 202) {
            Game.sprites[76].drawFrame(Game.screenGraphics, 14, 665, 404, 0, 0, 0);
            return;
         }

         if (cancelShown && cancelAnim != null) {
            cancelAnim.paint();
            return;
         }

         Game.sprites[76].drawFrame(Game.screenGraphics, 13, 665, 404, 0, 0, 0);

         if (bonusAnim != null && bonusVisible) {
            bonusAnim.paint();
         }
      }

   }

   /**
    * A running confirmAnim2 takes precedence over the cursor. Otherwise the cursor is painted,
    * unless a paused or game-over state matches event 305. The count frame is always drawn on top
    * afterwards.
    */
   private static void drawPageTitle() {
      int imageId = 26;
      if (confirmStarted && confirmAnim2 != null) {
         confirmAnim2.paint();
      } else if (!Game.isPaused && !Game.isGameOver || Game.currentEvent == null || Game.currentEvent.id != 305) {
         cursor.paint();
      } else {
         Game.sprites[76].drawFrame(Game.screenGraphics, 89, 160, 410, 0, 0, 0);
      }

      // count values 0 to 3 map to frames 26 to 29, and any other value keeps the default 26.
      if (count == 0) {
         imageId = 26;
      } else if (count == 1) {
         imageId = 27;
      } else if (count == 2) {
         imageId = 28;
      } else if (count == 3) {
         imageId = 29;
      }

      Game.sprites[76].drawFrame(Game.screenGraphics, imageId, 160, 410, 0, 0, 0);
   }

   /**
    * Rebuilds every hit area from the current inBonus and remainingLives. It runs from updateMenu2
    * whenever Game.loadingScreen is set, so state changes only take effect on input after that
    * rebuild.
    */
   private static void drawButtons() {
      Game.setPendingAction(-1, -3, false);
      Game.clearHitAreas();
      // The full-screen area 213 is added before the specific regions so that a touch outside
      // every button still produces an event.
      Game.addHitArea(0, 0, 800, 480, 213);
      // Each region matches where drawLevelSelect draws its control. With bonus and lives, 309 and
      // 354 cover the buttons at (210,290) and (500,290). Otherwise 300 covers the bottom-left
      // frame at (1,404), starting at x -11 so it extends past the left screen edge.
      if (inBonus) {
         if (remainingLives > 0) {
            Game.addHitArea(210, 290, 85, 80, 309);
            Game.addHitArea(500, 290, 85, 80, 354);
         } else {
            Game.addHitArea(-11, 390, 160, 80, 300);
         }
      } else {
         Game.addHitArea(-11, 390, 160, 80, 300);
      }

      // The arrow and top-left regions are always registered. updateMenu2 decides whether event
      // 352 or 202 does anything.
      Game.addHitArea(715, 190, 50, 60, 352);
      Game.addHitArea(0, 0, 130, 80, 201);
      Game.addHitArea(35, 190, 50, 60, 202);
   }

   /**
    * Each frame this rebuilds hit areas if needed, repositions and advances the arrow helper
    * sprites, and starts an animation on a fire press. When a started animation finishes, it
    * applies that animation's state change. A change takes effect only after the animation ends,
    * not on the press.
    */
   private static void updateMenu2() {
      if (Game.loadingScreen) {
         drawButtons();
         Game.loadingScreen = false;
      }

      if (Game.helpSprite != null) {
         Game.helpSprite.x = 60;
         Game.helpSprite.y = 220;
         Game.helpSprite.update(Game.frameDelta);
      }

      if (Game.fadeSprite != null) {
         Game.fadeSprite.x = 740;
         Game.fadeSprite.y = 220;
         Game.fadeSprite.update(Game.frameDelta);
      }

      // At most one new animation starts per frame. Each branch checks its own open flag so
      // repeated presses don't restart an animation that is already playing, and Game.resetInput
      // consumes the press.
      if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 300 && !Game.backPressed) {
         Game.backPressed = true;
         Game.backButton = new Sprite(Game.sprites[119], 0, 0);
         Game.backButton.setAnimation(6, 1);
         Game.backButton.x = 1;
         Game.backButton.y = 404;
         Game.resetInput();
      } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 202 && !Game.leftArrowOpen && coinCount > 2 && count > 0) {
         Game.leftArrowOpen = true;
         Game.leftArrowSprite = new Sprite(Game.sprites[119], 0, 0);
         Game.leftArrowSprite.setAnimation(8, 1);
         Game.leftArrowSprite.x = 60;
         Game.leftArrowSprite.y = 220;
         Game.resetInput();
      } else if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.id == 352 && !Game.rightArrowOpen && coinCount < 4 && count > 0 && !inBonus) {
         Game.rightArrowOpen = true;
         Game.confirmButton2 = new Sprite(Game.sprites[119], 0, 0);
         Game.confirmButton2.setAnimation(7, 1);
         Game.confirmButton2.x = 740;
         Game.confirmButton2.y = 220;
         Game.resetInput();
      }

      // backButton is non-null whenever backPressed is set, because both are assigned together
      // above.
      if (Game.backPressed) {
         Game.backButton.update(Game.frameDelta);
      }

      if (Game.leftArrowOpen && Game.leftArrowSprite != null) {
         Game.leftArrowSprite.update(Game.frameDelta);
      }

      if (Game.rightArrowOpen && Game.confirmButton2 != null) {
         Game.confirmButton2.update(Game.frameDelta);
      }

      // In bonus mode the confirm and cancel buttons share the 309 and 354 ids with phase 1, and
      // they are only created once each until finished.
      if (inBonus) {
         if (Game.firePressed && Game.currentEvent != null && (Game.currentEvent.id == 309 && !Game.confirmShown || Game.currentEvent.id == 354 && !Game.cancelShown)) {
            if (Game.currentEvent.id == 309) {
               Game.confirmShown = true;
               Game.confirmButton = new Sprite(Game.sprites[0], 0, 0);
               Game.confirmButton.setAnimation(40, 1);
               Game.confirmButton.x = 210;
               Game.confirmButton.y = 290;
            } else if (Game.currentEvent.id == 354) {
               Game.cancelShown = true;
               Game.cancelButton = new Sprite(Game.sprites[0], 0, 0);
               Game.cancelButton.setAnimation(41, 1);
               Game.cancelButton.x = 500;
               Game.cancelButton.y = 290;
            }

            Game.resetInput();
         }

         if (Game.confirmShown) {
            Game.confirmButton.update(Game.frameDelta);
         }

         if (Game.cancelShown) {
            Game.cancelButton.update(Game.frameDelta);
         }

         // Finished confirm: with lives left, count rises by one, capped at 3, and a life is
         // spent. For example count 2, lives 1 and coinCount 4 give count 3, lives 0 and menuPhase
         // 4.
         if (Game.confirmShown && Game.confirmButton != null && Game.confirmButton.isFinished()) {
            if (remainingLives > 0) {
               ++count;
               if (count > 3) {
                  count = 3;
               }

               --remainingLives;
            }

            Game.resetInput();
            inBonus = false;
            Game.confirmShown = false;
            Game.confirmButton = null;
            menuPhase = coinCount;
            Game.loadingScreen = true;
         } else if (Game.leftArrowOpen && Game.leftArrowSprite != null && Game.leftArrowSprite.isFinished()) {
            inBonus = false;
            if (count > -1 && coinCount > 2) {
               --coinCount;
            }

            // count < coinCount - 1 re-enters the bonus page. For example coinCount 3 becoming 4
            // with count 2 gives 2 < 3, so inBonus is set and menuPhase stays put. With count 3
            // the test fails and menuPhase becomes 4.
            if (count < coinCount + 1 - 2) {
               inBonus = true;
            } else {
               menuPhase = coinCount;
            }

            Game.resetInput();
            Game.leftArrowOpen = false;
            Game.leftArrowSprite = null;
            Game.loadingScreen = true;
            Game.currentEvent = null;
            loadingScreen = true;
         } else if (Game.rightArrowOpen && Game.confirmButton2 != null && Game.confirmButton2.isFinished()) {
            inBonus = false;
            if (count > 0 && coinCount <= 4) {
               ++coinCount;
            }

            if (count < coinCount + 1 - 2) {
               inBonus = true;
            } else {
               menuPhase = coinCount;
            }

            Game.resetInput();
            Game.rightArrowOpen = false;
            Game.confirmButton2 = null;
            Game.loadingScreen = true;
            Game.currentEvent = null;
            loadingScreen = true;
         } else if (Game.cancelShown && Game.cancelButton != null && Game.cancelButton.isFinished()) {
            inBonus = false;
            Game.loadingScreen = true;
            Game.currentEvent = null;
            --coinCount;
            Game.cancelShown = false;
            Game.cancelButton = null;
            if (count == 0) {
               score = completedSteps;
               firstFrame2 = true;
               menuPhase = 0;
               hasCursor = true;
               cursor.setAnimation(4, -1);
            }
         }

         // While lives remain in bonus mode, back-button completion is not checked this frame. In
         // that state drawButtons registers no area for event 300.
         if (remainingLives > 0) {
            return;
         }
      } else if (Game.leftArrowOpen && Game.leftArrowSprite != null && Game.leftArrowSprite.isFinished()) {
         if (count > -1 && coinCount > 2) {
            --coinCount;
         }

         if (count < coinCount + 1 - 2) {
            inBonus = true;
         } else {
            menuPhase = coinCount;
         }

         Game.leftArrowOpen = false;
         Game.leftArrowSprite = null;
         Game.loadingScreen = true;
         Game.currentEvent = null;
         loadingScreen = true;
      } else if (Game.rightArrowOpen && Game.confirmButton2 != null && Game.confirmButton2.isFinished()) {
         if (count > 0 && coinCount <= 4) {
            ++coinCount;
         }

         if (count < coinCount + 1 - 2) {
            inBonus = true;
         } else {
            menuPhase = coinCount;
         }

         Game.resetInput();
         Game.rightArrowOpen = false;
         Game.confirmButton2 = null;
         Game.loadingScreen = true;
         Game.currentEvent = null;
         loadingScreen = true;
      }

      // Finished back button resets the dialog to phase 0. It restores score from completedSteps,
      // re-enables the header and cursor with animation 4, and requests a hit-area rebuild.
      if (Game.backButton != null && Game.backButton.isFinished() && Game.backPressed) {
         score = completedSteps;
         firstFrame2 = true;
         menuPhase = 0;
         hasCursor = true;
         cursor.setAnimation(4, -1);
         Game.backPressed = false;
         Game.backButton = null;
         Game.currentEvent = null;
         Game.loadingScreen = true;
      }

   }
}
