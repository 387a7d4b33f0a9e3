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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
final class Score implements FrameSink {

   /**
    * Selects the branch of the switch in `render`. Phases 4, 5 and 6 go through the off-screen
    * swap, phase 8 never gets sprite 73 as a backdrop, and any value without a case draws only the
    * backdrop and the fade.
    */
   public static int phase;
   /**
    * In phase 4 the value 4 overrides the per-level picture, in phase 5 it picks the title, sprite
    * and menu item set, and in phase 6 it decides whether the live graphics are restored before
    * `render2`.
    */
   private static int cursorIndex2;
   public static int level;
   private static int targetValue;
   private static boolean needsRedraw;
   private static int bannerIndex;
   /**
    * Progress numerator of the phase 2 loading bar, used as `frameCount + 1` against `cursorRow4`.
    */
   private static int frameCount;
   /**
    * Divisor of the phase 2 progress formula, so it must be non-zero whenever `phase` is 2.
    */
   private static int cursorRow4;
   public static int bonusCount;
   private static Sprite[] buttonSprites;
   private static Sprite[] pairCellsB;
   private static Animation introAnim;
   private static Animation nextButton;
   private static Animation panel;
   private static Animation markerSprite;
   private static boolean fadeActive;
   private static boolean exitRequested;
   private static boolean markerActive;
   private static int confirmed;
   private static boolean animating2;
   private static boolean blinking;
   private static Image background;
   /**
    * Off-screen target that phases 4, 5 and 6, and the first frame of phase 8, draw their static
    * content into.
    */
   private static Graphics bufferGraphics;
   /**
    * Holds the real screen graphics while `GameCanvas.graphics` points at `bufferGraphics`, and
    * each buffered branch copies it back before drawing overlays.
    */
   private static Graphics backBuffer;
   public static boolean firstFrame = true;
   private static int bonusCountdown;
   public static int bonusScore = 0;
   /**
    * Written only when `listTargetY` is clamped in phase 4: `itemCount / itemsPerPage` at the
    * bottom limit, 0 at the top.
    */
   private static int scrollOffset;
   /**
    * First visible text line in phase 4. The text block is shifted up 15 pixels per unit, and the
    * scroll arrows and thumb are derived from it.
    */
   private static int pageIndex;
   /**
    * Y of the scrolling text block in phase 4. It is reset to 126 whenever it falls outside the
    * scrollable range.
    */
   private static int listY;
   /**
    * Y of scroll sprite frame 92 while item 347 is pressed. It is clamped to the range 126 to 326.
    */
   private static int listTargetY;
   private static int rightButtonY;
   private static int nextArrowY;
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
   /**
    * Lines visible per page in phase 4: 4 when exactly five lines remain from `pageIndex`,
    * otherwise 3.
    */
   private static int itemsPerPage;
   private static boolean bannerHidden;
   /**
    * X of a title too wide for one line. It moves left one pixel per frame and wraps back to 176.
    */
   private static int cursorX;
   private static int frameCounter;
   private static int animFrame;
   /**
    * Picks which of labels 463 and 457 the blinking prompt shows. It flips every five seconds.
    */
   private static int flipState;
   private static long lastAnimTime;
   private static Animation counterSprite2;
   private static boolean counterPending;
   public static int currentStage;
   private static boolean infoScreen;
   private static boolean bonusActive2;
   private static boolean roundEnding;
   private static int animStep;
   public static boolean isSelected;
   private static Animation roomAnim;

   public static void render() {
      GameCanvas.setClipArea(0, 0, 176, 220);
      // Redirect drawing for the buffered phases. Every draw until a branch restores `backBuffer`
      // lands in `bufferGraphics`, not on the screen.
      if(phase == 4 || phase == 6 || phase == 5) {
         backBuffer = GameCanvas.graphics;
         GameCanvas.graphics = bufferGraphics;
      }

      // Full-screen backdrop: drawn every frame in unbuffered phases, only on the first frame of
      // buffered ones, and never in phase 8, which paints sprite 72 instead.
      if((phase != 4 && phase != 6 && phase != 5 || firstFrame) && GameCanvas.sprites[73] != null && phase != 8) {
         GameCanvas.sprites[73].draw(GameCanvas.graphics, 0, 0, 0, 0);
      }

      switch(phase) {
      case 2: {
         GameCanvas.setDrawColor(0);
         GameCanvas.fillRect(0, 0, 176, 220);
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
               GameCanvas.showWidgetText(121, 2, GameCanvas.lookupString(38), 88, 218, 33);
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

         GameCanvas.sprites[74].draw(GameCanvas.graphics, barFrame + 37, 6, 203, 0);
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
            GameCanvas.sprites[75].draw(GameCanvas.graphics, 72 + bannerIndex, 0, 19, 0);
            // Description strings are spaced 12 ids apart per level, starting at 4099. Newlines
            // are flattened to spaces so that `measureText` alone decides the wrapping at 156
            // pixels.
            GameCanvas.assetPath = GameCanvas.lookupString(4099 + level * 12);
            GameCanvas.assetPath = GameCanvas.assetPath.replace('\n', ' ');
            GameCanvas.assetPath = GameCanvas.prepareText(GameCanvas.assetPath);
            GameCanvas.sprites[120].selectFrame(0);
            GameCanvas.textWidths = GameCanvas.sprites[120].measureText(GameCanvas.assetPath, 156, 0);
            itemCount = GameCanvas.textWidths[0];
            if(itemCount - pageIndex == 5) {
               itemsPerPage = 4;
            } else {
               itemsPerPage = 3;
            }

            if(itemCount > itemsPerPage) {
               // Line pitch is spacing plus width of sprite 120. For example, with a pitch of 15,
               // 6 lines and 3 per page, `listY` below 126 - 15*4 = 66 counts as scrolled too far
               // and is reset to the top.
               if(listY < 126 - (GameCanvas.sprites[120].getSpacing() + GameCanvas.sprites[120].getWidth()) * (itemCount - itemsPerPage + 1)) {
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
               GameCanvas.setClipArea(5, 124, 156, 76);
            } else {
               GameCanvas.setClipArea(5, 127, 156, 59);
            }

            // Starts `pageIndex` lines above the window, at 15 pixels per line, drawing all
            // `itemCount` lines and relying on the clip to show the visible ones.
            GameCanvas.sprites[120].drawTextBlock(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 5, listY + 1 - pageIndex * 15, 0, itemCount, 20);
            GameCanvas.setClipArea(0, 0, 176, 220);
            int picX = 88;
            int picY = 90;
            int picFrame = 0;
            int picScale = 90;
            switch(level) {
            case 0:
               GameCanvas.sprites[75].draw(GameCanvas.graphics, 0, 91, 75, 0);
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
               roomAnim.setPosition(80, 90);
               roomAnim.setFrame(0);
               break;
            case 6:
            case 19:
            case 36:
               // Assigning into `sprites[115]` aliases another sprite slot. The array entry stays
               // changed after this frame, so later frames and cases that draw `sprites[115]` use
               // this sprite too.
               GameCanvas.sprites[115] = GameCanvas.sprites[87];
               GameCanvas.sprites[115].selectFrame(0);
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
               GameCanvas.sprites[99].drawScaled(GameCanvas.graphics, 5, 88, 50, 0, 100);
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
               GameCanvas.sprites[115] = GameCanvas.sprites[90];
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
               GameCanvas.sprites[115] = GameCanvas.sprites[103];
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
               GameCanvas.showWidgetText(122, 1, "A", 68, 105, 3);
               GameCanvas.showWidgetText(122, 1, "B", 87, 105, 3);
               GameCanvas.showWidgetText(122, 1, "C", 105, 105, 3);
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
               GameCanvas.sprites[115] = GameCanvas.sprites[88];
               picFrame = 10;
               picX = 143;
               picY = 60;
               GameCanvas.sprites[115].selectFrame(1);
               // Level 25 draws frame 1 of this sprite's frame 10 at y 90 itself, then re-selects
               // frame 0 for the common draw of frame 10 at y 60.
               GameCanvas.sprites[115].drawScaled(GameCanvas.graphics, 10, 143, 90, 0, 100);
               GameCanvas.sprites[115].selectFrame(0);
               break;
            case 26:
            case 53:
               GameCanvas.sprites[115] = GameCanvas.sprites[90];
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
               GameCanvas.sprites[115] = GameCanvas.sprites[94];
               picFrame = 55;
               picX = 60;
               picY = 45;
               picScale = 100;
               break;
            case 30:
               picX = 88;
               picY = 80;
               GameCanvas.sprites[115] = GameCanvas.sprites[80];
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
               GameCanvas.sprites[115] = GameCanvas.sprites[89];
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
               GameCanvas.sprites[115] = GameCanvas.sprites[82];
               picFrame = 41;
               picX = 88;
               picY = 70;
               picScale = 100;
            }

            if(level != 5 && level != 28 && GameCanvas.sprites[115] != null) {
               if(picScale == 100) {
                  GameCanvas.sprites[115].draw(GameCanvas.graphics, picFrame, picX, picY, 0);
               } else {
                  GameCanvas.sprites[115].drawScaled(GameCanvas.graphics, picFrame, picX, picY, 0, picScale);
               }
            }
         }

         // Ends off-screen drawing. The real graphics come back and the buffered image is copied
         // on screen, so everything below is redrawn each frame over it.
         GameCanvas.graphics = backBuffer;
         GameCanvas.graphics.drawImage(background, 0, 0, 0);
         if(animating2) {
            drawMenu();
         }

         // title: drawn centred when it fits on one line, scrolled otherwise
         GameCanvas.assetPath = GameCanvas.lookupString(287 + level);
         GameCanvas.textWidths = GameCanvas.sprites[122].measureText(GameCanvas.assetPath, 176, 0);
         // A first element of 1 means the title fits on one line at 176 pixels. Otherwise the
         // third element is used as the text width for the scroll wrap.
         if(GameCanvas.textWidths[0] == 1) {
            GameCanvas.showWidgetText(122, 1, GameCanvas.assetPath, 88, 28, 3);
         } else {
            // Scrolling starts only after `frameCounter` passes 20. For example, with a 200-pixel
            // title, `cursorX` wraps from below -220 back to 176, leaving a 20-pixel gap.
            if(frameCounter > 20) {
               --cursorX;
            }

            if(cursorX < 0 - GameCanvas.textWidths[2] - 20) {
               cursorX = 176;
            }

            // Clip to the title strip so scrolled text cannot spill onto the picture, then restore
            // the full screen.
            GameCanvas.setClipArea(0, 10, 176, 34);
            GameCanvas.showWidgetText(122, 1, GameCanvas.assetPath, cursorX, 28, 6);
            GameCanvas.setClipArea(0, 0, 176, 220);
         }

         GameCanvas.setDrawColor(0);
         GameCanvas.fillRect(0, 0, 176, barHeight);
         GameCanvas.fillRect(0, 220 - barHeight, 176, barHeight);
         if(itemCount > itemsPerPage + 1) {
            // The first test means lines remain below the page, since `pageIndex + itemsPerPage +
            // 1` is less than `itemCount`. The second means the list is scrolled down from the
            // top. Either one shows the scroll track.
            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount || pageIndex > 0 && pageIndex < itemCount) {
               GameCanvas.sprites[75].draw(GameCanvas.graphics, 69, 166, 126, 0);
            }

            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount) {
               // Each arrow has three looks: a fail animation when `failShown` is set, the normal
               // `nextButton` animation, or frame 5 of sprite 118 while item 349 is being pressed,
               // meaning dragging or running with focus on that item.
               if(GameCanvas.failShown && GameCanvas.failSprite != null) {
                  GameCanvas.failSprite.advance();
               } else if(!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.itemId != 349) {
                  if(nextButton != null) {
                     nextButton.advance();
                  }
               } else {
                  GameCanvas.sprites[118].draw(GameCanvas.graphics, 5, hintY, nextArrowY, 0);
               }
            }

            // The up arrow follows the same pattern as the down arrow, with the menu box
            // animation, `introAnim`, or frame 3 of sprite 118 while item 348 is pressed.
            if(pageIndex > 0 && pageIndex < itemCount) {
               if(GameCanvas.showMenuButton && GameCanvas.boxSprite != null) {
                  GameCanvas.boxSprite.advance();
               } else if(!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.itemId != 348) {
                  if(introAnim != null) {
                     introAnim.advance();
                  }
               } else {
                  GameCanvas.sprites[118].draw(GameCanvas.graphics, 3, hintY, rightButtonY, 0);
               }
            }

            // `scrollPos` places the thumb. It is 0 at the top, `pageIndex + itemsPerPage` in the
            // middle and `itemCount` on the last page. While item 347 is pressed it stays 0 and
            // frame 92 is drawn at `listTargetY + 15`.
            if(!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.itemId != 347) {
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
               GameCanvas.sprites[75].draw(GameCanvas.graphics, 92, 166, listTargetY + 15, 0);
            }

            if(pageIndex >= 0 && pageIndex + itemsPerPage + 1 < itemCount || pageIndex > 0 && pageIndex < itemCount) {
               // Thumb y runs over 60 pixels from 126. For example, with 10 lines, 3 per page and
               // `pageIndex` 4, `scrollPos` is 7 and the y is 126 + 42 = 168.
               GameCanvas.sprites[75].draw(GameCanvas.graphics, 70, 166, 126 + scrollPos * 60 / itemCount, 0);
            }
         }

         if(level == 5 || level == 28) {
            roomAnim.advance();
         }

         if(blinking) {
            GameCanvas.sprites[121].selectFrame(2);
            // Shows one label for five seconds. On the frame the period runs out it only flips
            // `flipState` and restarts the timer, so nothing is drawn that frame.
            if(System.currentTimeMillis() - lastAnimTime < 5000L) {
               GameCanvas.sprites[121].draw(GameCanvas.graphics, flipState == 0?GameCanvas.lookupLabel(463):GameCanvas.lookupLabel(457), 88, 218, 33);
            } else {
               flipState = flipState == 0?1:0;
               lastAnimTime = System.currentTimeMillis();
            }
         } else {
            GameCanvas.sprites[121].selectFrame(2);
            GameCanvas.sprites[121].draw(GameCanvas.graphics, GameCanvas.lookupLabel(457), 88, 218, 33);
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

            GameCanvas.setDrawColor(FrameSink.PALETTE[2]);
            GameCanvas.drawTriangle(480, 150, 480, 300, 630, 300);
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
         GameCanvas.sprites[75].draw(GameCanvas.graphics, 72 + bannerIndex, 0, 19, 0);
         GameCanvas.showWidgetText(122, 2, GameCanvas.lookupString(titleId), 88, 29, 3);
         if(spriteIndex != -1 && GameCanvas.sprites[spriteIndex] != null) {
            GameCanvas.sprites[spriteIndex].draw(GameCanvas.graphics, spriteFrame, spriteX, spriteY, 0);
         }

         GameCanvas.graphics = backBuffer;
         GameCanvas.graphics.drawImage(background, 0, 0, 0);
         // Uses `GameCanvas`'s frame counter, so prompt 147 is visible for 10 frames out of every
         // 20.
         if(GameCanvas.frameCounter % 20 > 9) {
            GameCanvas.showWidgetText(121, 2, GameCanvas.lookupString(147), 88, 218, 33);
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
            GameCanvas.graphics = backBuffer;
            GameCanvas.graphics.drawImage(background, 0, 0, 0);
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
            backBuffer = GameCanvas.graphics;
            GameCanvas.graphics = bufferGraphics;
            GameCanvas.sprites[72].draw(GameCanvas.graphics, 0, 0, 0, 0);
            GameCanvas.graphics = backBuffer;
         }

         if(background != null) {
            GameCanvas.graphics.drawImage(background, 0, 0, 0);
         }

         // Three mutually exclusive views: the result view when `infoScreen` is false, the bonus
         // dialog when `bonusActive2` is set, and otherwise the level text shown only when
         // `barHeight` is 0.
         if(!infoScreen) {
            animFrame = 0;
            // `needsRedraw` selects element 0 or element 1 of both sprite arrays to animate.
            if(needsRedraw) {
               buttonSprites[0].sprite.advance();
               pairCellsB[0].sprite.advance();
               // The two labels with `bonusCountdown` and the formatted `bonusScore` appear once
               // `animStep` reaches 36, and never after game over.
               if(animStep >= 36) {
                  // The value read from `getCount` is handed back to `selectFrame` after the
                  // labels. This happens even when game over skips them.
                  int savedFrame = GameCanvas.sprites[122].getCount();
                  if(!GameCanvas.gameOver) {
                     GameCanvas.sprites[121].selectFrame(1);
                     GameCanvas.sprites[121].draw(GameCanvas.graphics, GameCanvas.lookupString(204), 37, 130, 6);
                     GameCanvas.sprites[121].draw(GameCanvas.graphics, GameCanvas.lookupString(205), 37, 150, 6);
                     GameCanvas.sprites[122].draw(GameCanvas.graphics, "" + bonusCountdown, 140, 130, 10);
                     GameCanvas.sprites[122].draw(GameCanvas.graphics, "" + formatNumber(bonusScore), 140, 150, 10);
                  }

                  GameCanvas.sprites[122].selectFrame(savedFrame);
               }
            } else {
               buttonSprites[1].sprite.advance();
               pairCellsB[1].sprite.advance();
            }

            if(roundEnding) {
               // While item 351 is pressed, frame 82 is drawn at x 0 instead of frame 81 at x 126.
               if(!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.itemId != 351) {
                  GameCanvas.sprites[75].draw(GameCanvas.graphics, 81, 126, 189, 0);
               } else {
                  GameCanvas.sprites[75].draw(GameCanvas.graphics, 82, 0, 189, 0);
               }

               if(markerActive && markerSprite != null) {
                  markerSprite.advance();
               }
            }

            if((System.currentTimeMillis() & 512L) != 0L) {
               // Prompt 38 blinks in three cases: a round ending at game over, a finished
               // countdown in the `needsRedraw` view while not game over, or `animStep` reaching
               // 38 in the other view.
               if(roundEnding && GameCanvas.gameOver || !GameCanvas.gameOver && needsRedraw && bonusCountdown == 0 || !needsRedraw && animStep >= 38) {
                  GameCanvas.showWidgetText(121, 2, GameCanvas.lookupString(38), 88, 218, 33);
               }
            }
         } else if(bonusActive2) {
            GameCanvas.sprites[0].draw(GameCanvas.graphics, 142, 88, 110, 0);
            GameCanvas.assetPath = GameCanvas.lookupString(99);
            GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, GameCanvas.getScreenWidth() / 2, 0);
            GameCanvas.sprites[120].drawTextBlock(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, 85, 0, 999, 3);
            // Of the two options, the selected one blinks between frames 150 and 151 or 152 and
            // 153, and the other stays on its first frame.
            if(isSelected) {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, (System.currentTimeMillis() & 512L) != 0L?151:150, 48, 123, 0);
            } else {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, 150, 48, 123, 0);
            }

            if(!isSelected) {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, (System.currentTimeMillis() & 512L) != 0L?153:152, 98, 123, 0);
            } else {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, 152, 98, 123, 0);
            }

            if(GameCanvas.confirmOpen && GameCanvas.ammoSprite != null) {
               GameCanvas.ammoSprite.advance();
            }

            // Anchor 36 places string 0 against the bottom-left corner at x 2.
            GameCanvas.showWidgetText(122, 0, GameCanvas.lookupString(0), 2, 220, 36);
         } else if(barHeight == 0) {
            int titleId;
            if(needsRedraw) {
               // Uses the same per-level block of 12 ids as the phase 4 description. `needsRedraw`
               // picks ids 5 and 6 of the block, otherwise 7 and 8. For example, level 2 with
               // `needsRedraw` uses 4128 and 4129.
               titleId = 4104 + level * 12;
               GameCanvas.assetPath = GameCanvas.lookupString(4105 + level * 12);
            } else {
               titleId = 4106 + level * 12;
               GameCanvas.assetPath = GameCanvas.lookupString(4107 + level * 12);
            }

            GameCanvas.sprites[122].draw(GameCanvas.graphics, GameCanvas.lookupString(titleId), 88, 10, 17);
            // Body text starts one line of sprite 122 below the title: its height plus its width,
            // added to 10.
            int textY = 10 + GameCanvas.sprites[122].getHeight() + GameCanvas.sprites[122].getWidth();
            if(needsRedraw) {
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

               GameCanvas.sprites[120].facingOf(7);
               GameCanvas.textWidths = GameCanvas.sprites[120].measureText(GameCanvas.assetPath, 166, 0);
               if(picSprite != -1 && picFrame != -1) {
                  int picScale = 100;
                  // Text height is the line count times the line pitch of sprite 120.
                  int textHeight = GameCanvas.textWidths[0] * (GameCanvas.sprites[120].getWidth() + GameCanvas.sprites[120].getHeight());
                  if(GameCanvas.sprites[picSprite] != null) {
                     int frameW = GameCanvas.sprites[picSprite].frameWidth(picFrame);
                     int frameH = GameCanvas.sprites[picSprite].frameHeight(picFrame);
                     int offsetX = GameCanvas.sprites[picSprite].frameOffsetX(picFrame);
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
                        int offsetY = GameCanvas.sprites[picSprite].frameOffsetY(picFrame);
                        leftX = 88 - (frameH >> 1) * picScale / 100 - offsetY * picScale / 100;
                     } else {
                        int offsetY = GameCanvas.sprites[picSprite].frameOffsetY(picFrame);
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
                           GameCanvas.sprites[picSprite].draw(GameCanvas.graphics, picFrame, leftX, picY, 0);
                        } else {
                           GameCanvas.sprites[picSprite].drawScaled(GameCanvas.graphics, picFrame, leftX, picY, 0, picScale);
                        }
                     }

                     if(secondFrame != -1) {
                        if(picScale == 100) {
                           GameCanvas.sprites[picSprite].draw(GameCanvas.graphics, secondFrame, rightX, picY, 0);
                        } else {
                           GameCanvas.sprites[picSprite].drawScaled(GameCanvas.graphics, secondFrame, rightX, picY, 0, picScale);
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
                  textY = 110 + (10 + GameCanvas.sprites[122].getHeight() >> 1);
               }

               GameCanvas.sprites[120].selectFrame(0);
               GameCanvas.sprites[121].selectFrame(0);
               // The body is re-measured with sprite 121 at 166 pixels, because that sprite draws
               // it, even though the height above was computed with sprite 120.
               GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, 166, 0);
               GameCanvas.sprites[121].drawTextBlock(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, textY, 0, 999, 3);
            } else {
               GameCanvas.sprites[121].selectFrame(0);
               GameCanvas.textWidths = GameCanvas.sprites[121].measureText(GameCanvas.assetPath, 117, 0);
               GameCanvas.sprites[121].drawTextBlock(GameCanvas.graphics, GameCanvas.assetPath, GameCanvas.textWidths, 88, 110, 0, 999, 3);
            }

            // Prompt 40 blinks only once `animStep` passes 4.
            if((System.currentTimeMillis() & 512L) != 0L && animStep > 4) {
               GameCanvas.showWidgetText(121, 2, GameCanvas.lookupString(40), 88, 217, 33);
            }
         }

         // Command -3 adds a bottom-left button, unless the bonus dialog is open. Frame 17
         // replaces frame 16 while item 201 is pressed.
         if(GameCanvas.queuedCommand == -3 && !bonusActive2) {
            if(!GameCanvas.dragging && !GameCanvas.isRunning || GameCanvas.focus == null || GameCanvas.focus.itemId != 201) {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, 16, 0, 220, 0);
            } else {
               GameCanvas.sprites[0].draw(GameCanvas.graphics, 17, 0, 220, 0);
            }

            if(GameCanvas.cursorSprite2 != null && GameCanvas.exitPending) {
               GameCanvas.cursorSprite2.advance();
            }
         }
         break;
      default:
         break;
      }

      // Drawn last so the fill in colour `confirmed` covers every phase's output, buffered or not.
      if(fadeActive) {
         GameCanvas.setFillColor(confirmed);
         GameCanvas.fillClippedRect(GameCanvas.graphics, 0, 0, 176, 220);
      }

   }

}
