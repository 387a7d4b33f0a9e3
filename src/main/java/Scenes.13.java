/*
 * Runs several touch puzzles that share one set of static state: a disc-stacking puzzle on three
 * pegs, a lights grid where each press flips a whole row or column, a tile grid where two picked
 * cells swap places, and a fixed 5x5 swap grid. A colored-slot view is drawn here too. Each puzzle
 * has a reset step that rebuilds its model, an update step that reads Game's pointer flags and
 * touchedArea, and a draw step; updates clear Game.touchedArea once they handle a touch, so one
 * touch acts only once. Resets are deferred: when resetPending is set, the update runs its reset
 * only after resetSprite reports finished, then clears both. The pieces array of Actors is reused
 * by every puzzle, as discs, animated cells or slots, so its meaning depends on which update and
 * draw pair is running.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Scenes implements GameListener {
   public static int state;
   /**
    * updateHanoi sets this to 8 on a solve, together with leavePending, solved and
    * Game.sceneChanged.
    */
   private static int nextState;
   public static int subState;
   private static boolean solved;
   private static Actor[] pieces;
   private static Sprite resetSprite;
   private static boolean leavePending;
   private static boolean resetPending;
   private static boolean moveLimitReached = false;
   private static Image backgroundImage;
   private static Graphics screenGraphics;
   /**
    * Starts true so that drawLights draws the level frame on its first call; updateSwapGrid sets
    * it again after each selection, reset and finished swap.
    */
   private static boolean redrawBackground = true;
   private static int moveCount;
   private static boolean puzzleTouched = false;
   private static boolean hintVisible;
   private static boolean menuVisible;
   private static int frameCounter;
   private static int scrollOffset = 0;
   private static int selectedItem = -1;
   private static int selectionTimer = 0;
   private static int cursorX;
   private static int cursorY;
   private static int offsetX;
   private static int offsetY;
   private static int animFrame;
   private static int animDelay;
   private static int animStep;
   /**
    * Set by every counted move in the disc and lights puzzles; no method here ever clears it.
    */
   private static boolean moveMade;
   /**
    * Counts frames in which every disc sits on the last peg; it is never reset here, so the solve
    * fires on the 16th such frame.
    */
   private static int solvedTimer;
   /**
    * Index into pieces of the slot drawn last with highlightedColor, or -1 for none;
    * highlightedColor uses the same 1..6 coding as Actor.level.
    */
   private static int highlightedSlot;
   private static int highlightedColor;
   private static int slotLayout;
   private static int slotCount;
   private static int discCount;
   // [0..2]: top disc of each peg, [3..5]: bottom disc of each peg, -1 when empty
   private static int[] pegEnds;
   /**
    * Index into pieces of the disc being dragged, -1 when none; while held, the disc has no above
    * or below links and sits in no pegEnds entry.
    */
   private static int heldDisc;
   /**
    * Peg 0..2 the held disc was lifted from; it also selects pegEnds[3 + peg] when the disc must
    * go back onto an empty peg.
    */
   private static int heldFromPeg;
   private static int lightsLevel;
   private static int lightsSize;
   /**
    * Area id of the lights button whose toggle is still animating, -1 when idle; no new toggle
    * starts until it is -1 again.
    */
   private static int lightsPressed;
   private static int lightsMoves;
   /**
    * Row (or, for toggledColumn, column) flipped by the current toggle, -1 otherwise; drawLights
    * skips those cells because animated sprites cover them.
    */
   private static int toggledRow;
   private static int toggledColumn;
   private static boolean lightsLimitReached;
   /**
    * Indexed [col][row]; filled from GameListener.lightsPuzzles by resetLights.
    */
   private static int[][] lightsGrid;
   private static int tileLevel;
   private static int tileSize;
   private static int tileOriginX;
   private static int tileOriginY;
   /**
    * Selected cell as row * tileSize + col, -1 when no cell is picked; secondTile becomes
    * non-negative only once firstTile is set, and the swap runs while it is.
    */
   private static int firstTile;
   private static int secondTile;
   private static Sprite firstTileSprite;
   private static Sprite secondTileSprite;
   private static int[][] tileGrid;
   private static int firstSwap;
   private static int secondSwap;
   /**
    * Indexed [col][row], always 5x5; firstSwap and secondSwap hold cells as row * 5 + col.
    */
   private static int[][] swapGrid;
   private static Sprite firstSwapSprite;
   private static Sprite secondSwapSprite;

   /**
    * Draws each slot's base from slotLayouts, then every colored piece, then the highlighted piece
    * over the rest, then the move counter. Palettes are set on the shared sheet just before each
    * draw, so order matters.
    */
   private static void drawColorSlots() {
      for(int i = 0; i < slotCount; ++i) {
         // Layout value 0 draws frame 30 with palette 0; values 1..6 draw frame 29 with palette
         // value - 1. For example, value 4 gives palette 3.
         if (GameListener.slotLayouts[slotLayout][i] == 0) {
            pieces[i].sprite.sheet.setPalette(0);
            pieces[i].sprite.sheet.drawFrame(Game.graphics, 30, pieces[i].x, pieces[i].y + 24, 0, 0, 0);
         } else {
            if (GameListener.slotLayouts[slotLayout][i] == 1) {
               pieces[i].sprite.sheet.setPalette(0);
            } else if (GameListener.slotLayouts[slotLayout][i] == 2) {
               pieces[i].sprite.sheet.setPalette(1);
            } else if (GameListener.slotLayouts[slotLayout][i] == 3) {
               pieces[i].sprite.sheet.setPalette(2);
            } else if (GameListener.slotLayouts[slotLayout][i] == 4) {
               pieces[i].sprite.sheet.setPalette(3);
            } else if (GameListener.slotLayouts[slotLayout][i] == 5) {
               pieces[i].sprite.sheet.setPalette(4);
            } else if (GameListener.slotLayouts[slotLayout][i] == 6) {
               pieces[i].sprite.sheet.setPalette(5);
            }
            pieces[i].sprite.sheet.drawFrame(Game.graphics, 29, pieces[i].x, pieces[i].y + 24, 0, 0, 0);
         }
      }

      // Actor.level 1..6 picks palette level - 1, as with the layout. For any other level the
      // palette is left as the last one set.
      for(int i = 0; i < slotCount; ++i) {
         if (pieces[i].level == 1) {
            pieces[i].sprite.sheet.setPalette(0);
         } else if (pieces[i].level == 2) {
            pieces[i].sprite.sheet.setPalette(1);
         } else if (pieces[i].level == 3) {
            pieces[i].sprite.sheet.setPalette(2);
         } else if (pieces[i].level == 4) {
            pieces[i].sprite.sheet.setPalette(3);
         } else if (pieces[i].level == 5) {
            pieces[i].sprite.sheet.setPalette(4);
         } else if (pieces[i].level == 6) {
            pieces[i].sprite.sheet.setPalette(5);
         }
         // Level 0 marks an empty slot, so nothing is painted for it.
         if (pieces[i].level != 0) {
            pieces[i].sprite.paint();
         }
      }

      // Painted after the loop, so it sits above the piece already drawn in that slot.
      if (highlightedSlot != -1) {
         if (highlightedColor == 1) {
            pieces[highlightedSlot].sprite.sheet.setPalette(0);
         } else if (highlightedColor == 2) {
            pieces[highlightedSlot].sprite.sheet.setPalette(1);
         } else if (highlightedColor == 3) {
            pieces[highlightedSlot].sprite.sheet.setPalette(2);
         } else if (highlightedColor == 4) {
            pieces[highlightedSlot].sprite.sheet.setPalette(3);
         } else if (highlightedColor == 5) {
            pieces[highlightedSlot].sprite.sheet.setPalette(4);
         } else if (highlightedColor == 6) {
            pieces[highlightedSlot].sprite.sheet.setPalette(5);
         }
         pieces[highlightedSlot].sprite.paint();
      }

      drawCounter(moveCount, 140, 580, 90);
   }

   /**
    * Builds the start position: all discs on peg 0 at x 190, piece 0 on top and piece discCount -
    * 1 at the bottom. Level counts from the bottom: with three discs, pieces 0, 1 and 2 get levels
    * 2, 1 and 0.
    */
   private static void resetHanoi() {
      for(int i = 0; i < discCount; ++i) {
         pieces[i].x = 190;
         pieces[i].y = 303 - i * 90;
         pieces[i].level = discCount - 1 - i;
      }

      // link the discs into one stack on the first peg
      for(int i = 0; i < discCount; ++i) {
         // After this loop piece i has piece i - 1 above it and piece i + 1 below it. The second
         // half sets the same links as the first, so each link is written twice with the same
         // value.
         if (i == 0) {
            pieces[i].above = null;
         } else {
            pieces[i].above = pieces[i - 1];
            pieces[i - 1].below = pieces[i];
         }

         if (i == discCount - 1) {
            pieces[i].below = null;
         } else {
            pieces[i].below = pieces[i + 1];
            pieces[i + 1].above = pieces[i];
         }
      }

      // A fresh array each reset: top of peg 0 is piece 0, bottom is piece discCount - 1, and pegs
      // 1 and 2 are empty.
      pegEnds = new int[6];
      pegEnds[0] = 0;
      pegEnds[1] = -1;
      pegEnds[2] = -1;
      pegEnds[3] = discCount - 1;
      pegEnds[4] = -1;
      pegEnds[5] = -1;
      puzzleTouched = false;
      heldDisc = -1;
      heldFromPeg = -1;
      moveCount = 0;
   }

   /**
    * A press on a peg area lifts its top disc, dragging moves it, and release drops it on the
    * touched peg if the move is legal or else returns it to its own peg. The method then handles a
    * pending reset and checks for a solve. Peg areas are told apart only by the ids 341, 342 and
    * 343.
    */
   private static void updateHanoi() {
      if (Game.pointerPressed && heldDisc == -1) {
         // Once 99 moves are counted, new pickups are refused; a disc already held can still be
         // dropped.
         if (moveCount >= 99) {
            moveLimitReached = true;
            return;
         }

         // pick up the top disc of the touched peg
         if (Game.touchedArea != null && Game.touchedArea.id == 341) {
            if (pegEnds[0] != -1) {
               heldDisc = pegEnds[0];
               heldFromPeg = 0;
               // The disc below becomes the new top. If there is none, the peg is now empty and
               // both its top and bottom entries become -1.
               if (pieces[heldDisc].below != null) {
                  pegEnds[0] = pieces[heldDisc].below.index;
                  pieces[pegEnds[0]].above = null;
               } else {
                  pegEnds[0] = -1;
                  pegEnds[3] = -1;
               }

               // The held disc is fully unlinked, so the stack walks in updateHanoi and drawPeg
               // never reach it.
               pieces[heldDisc].below = null;
               pieces[heldDisc].above = null;
            }
         } else if (Game.touchedArea != null && Game.touchedArea.id == 342) {
            if (pegEnds[1] != -1) {
               heldDisc = pegEnds[1];
               heldFromPeg = 1;
               if (pieces[heldDisc].below != null) {
                  pegEnds[1] = pieces[heldDisc].below.index;
                  pieces[pegEnds[1]].above = null;
               } else {
                  pegEnds[1] = -1;
                  pegEnds[4] = -1;
               }

               pieces[heldDisc].below = null;
               pieces[heldDisc].above = null;
            }
         } else if (Game.touchedArea != null && Game.touchedArea.id == 343 && pegEnds[2] != -1) {
            heldDisc = pegEnds[2];
            heldFromPeg = 2;
            if (pieces[heldDisc].below != null) {
               pegEnds[2] = pieces[heldDisc].below.index;
               pieces[pegEnds[2]].above = null;
            } else {
               pegEnds[2] = -1;
               pegEnds[5] = -1;
            }

            pieces[heldDisc].below = null;
            pieces[heldDisc].above = null;
         }

         if (heldDisc != -1) {
            // Position follows the pointer, with y stored as 480 minus the pointer y.
            pieces[heldDisc].x = Game.pressX;
            pieces[heldDisc].y = 480 - Game.pressY;
         }
      } else if (Game.pointerDragged && heldDisc != -1) {
         pieces[heldDisc].x = Game.dragX;
         pieces[heldDisc].y = 480 - Game.dragY;
      } else if (Game.pointerReleased && heldDisc != -1) {
         // drop onto the touched peg if it is empty or its top disc is larger
         if (Game.touchedArea != null && Game.touchedArea.id == 341) {
            if (pegEnds[0] == -1) {
               // Putting a disc back on the peg it came from is not counted as a move.
               if (heldFromPeg != 0) {
                  ++moveCount;
                  moveMade = true;
               }

               pegEnds[0] = heldDisc;
               pegEnds[3] = heldDisc;
               pieces[heldDisc].level = 0;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }

            // Legal only if the top disc has a larger index than the held one, since smaller
            // indices are stacked above larger ones at reset. An illegal drop falls through to the
            // return-to-origin code below.
            if (pieces[pegEnds[0]].index > pieces[heldDisc].index) {
               if (heldFromPeg != 0) {
                  ++moveCount;
                  moveMade = true;
               }

               // The held disc becomes the new top, one level above the old top; the peg's bottom
               // entry stays unchanged.
               pieces[pegEnds[0]].above = pieces[heldDisc];
               pieces[heldDisc].level = pieces[pegEnds[0]].level + 1;
               pieces[heldDisc].below = pieces[pegEnds[0]];
               pieces[heldDisc].above = null;
               pegEnds[0] = heldDisc;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }
         } else if (Game.touchedArea != null && Game.touchedArea.id == 342) {
            if (pegEnds[1] == -1) {
               if (heldFromPeg != 1) {
                  ++moveCount;
                  moveMade = true;
               }

               pegEnds[1] = heldDisc;
               pegEnds[4] = heldDisc;
               pieces[heldDisc].level = 0;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }

            if (pieces[pegEnds[1]].index > pieces[heldDisc].index) {
               if (heldFromPeg != 1) {
                  ++moveCount;
                  moveMade = true;
               }

               pieces[pegEnds[1]].above = pieces[heldDisc];
               pieces[heldDisc].level = pieces[pegEnds[1]].level + 1;
               pieces[heldDisc].below = pieces[pegEnds[1]];
               pieces[heldDisc].above = null;
               pegEnds[1] = heldDisc;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }
         } else if (Game.touchedArea != null && Game.touchedArea.id == 343) {
            if (pegEnds[2] == -1) {
               if (heldFromPeg != 2) {
                  ++moveCount;
                  moveMade = true;
               }

               pegEnds[2] = heldDisc;
               pegEnds[5] = heldDisc;
               pieces[heldDisc].level = 0;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }

            if (pieces[pegEnds[2]].index > pieces[heldDisc].index) {
               if (heldFromPeg != 2) {
                  ++moveCount;
                  moveMade = true;
               }

               pieces[pegEnds[2]].above = pieces[heldDisc];
               pieces[heldDisc].level = pieces[pegEnds[2]].level + 1;
               pieces[heldDisc].below = pieces[pegEnds[2]];
               pieces[heldDisc].above = null;
               pegEnds[2] = heldDisc;
               heldDisc = -1;
               heldFromPeg = -1;
               Game.touchedArea = null;
               return;
            }
         }

         // otherwise put the disc back on the peg it came from
         if (pegEnds[heldFromPeg] != -1) {
            // Reached when the drop was illegal or was not on a peg. Putting the disc back never
            // counts as a move and, unlike a legal drop, leaves Game.touchedArea as it was.
            pieces[pegEnds[heldFromPeg]].above = pieces[heldDisc];
            pieces[heldDisc].level = pieces[pegEnds[heldFromPeg]].level + 1;
            pieces[heldDisc].below = pieces[pegEnds[heldFromPeg]];
            pieces[heldDisc].above = null;
            pegEnds[heldFromPeg] = heldDisc;
         } else {
            pegEnds[heldFromPeg] = heldDisc;
            pegEnds[3 + heldFromPeg] = heldDisc;
            pieces[heldDisc].level = 0;
         }

         heldDisc = -1;
         heldFromPeg = -1;
      } else if (!Game.pointerPressed && heldDisc != -1 && heldFromPeg != -1) {
         if (pegEnds[heldFromPeg] != -1) {
            pieces[pegEnds[heldFromPeg]].above = pieces[heldDisc];
            pieces[heldDisc].level = pieces[pegEnds[heldFromPeg]].level + 1;
            pieces[heldDisc].below = pieces[pegEnds[heldFromPeg]];
            pieces[heldDisc].above = null;
            pegEnds[heldFromPeg] = heldDisc;
         } else {
            pegEnds[heldFromPeg] = heldDisc;
            pegEnds[3 + heldFromPeg] = heldDisc;
            pieces[heldDisc].level = 0;
         }

         heldDisc = -1;
         heldFromPeg = -1;
      }

      // The reset waits until resetSprite reports finished, so the board stays as it is while that
      // sprite plays.
      if (resetPending && resetSprite != null && resetSprite.isFinished()) {
         resetHanoi();
         resetPending = false;
         resetSprite = null;
         Game.touchedArea = null;
      }

      // count the discs stacked on the last peg
      int index = pegEnds[5];
      int stacked = 0;
      // Walks up from the bottom of peg 2 along the above links. Every disc on it is counted,
      // since each link is kept in step with pegEnds.
      while (index != -1) {
         ++stacked;
         if (pieces[index].above != null) {
            index = pieces[index].above.index;
         } else {
            index = -1;
         }
      }

      // The short-circuit means solvedTimer grows only on frames where every disc is on the last
      // peg. With three discs, the 16th such frame triggers the exit.
      if (stacked == discCount && ++solvedTimer > 15) {
         nextState = 8;
         leavePending = true;
         solved = true;
         hintVisible = false;
         menuVisible = false;
         Game.touchedArea = null;
         Game.sceneChanged = true;
      }
   }

   /**
    * Starts at pegEnds[peg], which is the top entry for pegs 0..2, and follows the above links.
    * The first disc is drawn at y 348 and each later one higher up.
    */
   private static void drawPeg(int peg, int x, int bottomY) {
      int index = pegEnds[peg];
      int y = 348;
      while (index != -1) {
         pieces[index].sprite.sheet.drawFrame(Game.graphics, 0 + pieces[index].index, x, y, 0, 0, 0);
         // Each step rises by the disc frame's height minus 3, so stacked discs overlap by 3
         // pixels.
         y -= pieces[index].sprite.sheet.frameHeight(0 + pieces[index].index) - 3;
         if (pieces[index].above != null) {
            index = pieces[index].above.index;
         } else {
            index = -1;
         }
      }
   }

   /**
    * Copies the level's starting pattern cell by cell and clears all toggle and move state, which
    * also lifts the move limit.
    */
   private static void resetLights() {
      for(int col = 0; col < lightsSize; ++col) {
         for(int row = 0; row < lightsSize; ++row) {
            lightsGrid[col][row] = GameListener.lightsPuzzles[lightsLevel][col][row];
         }
      }

      puzzleTouched = false;
      lightsPressed = -1;
      lightsMoves = 0;
      lightsLimitReached = false;
      toggledRow = -1;
      toggledColumn = -1;
   }

   /**
    * A released touch on an area with id below 201 flips a whole row or column of lightsGrid at
    * once. It also places one animated sprite per cell of that line and starts their animation.
    * The grid change is immediate; the sprites only cover the cells until the animation ends.
    */
   private static void updateLights() {
      // Touches are cleared even when ignored, so a press during an animation is dropped rather
      // than queued.
      if (Game.pointerReleased && Game.touchedArea != null && Game.touchedArea.id < 201 && !lightsLimitReached) {
         if (lightsPressed == -1) {
            // the first buttons toggle a row, the following ones a column
            lightsPressed = Game.touchedArea.id;
            if (lightsPressed < lightsSize) {
               toggledRow = lightsPressed;
            } else {
               // Ids from lightsSize up select columns. For example, with lightsSize 4, id 5 flips
               // column 1.
               toggledColumn = lightsPressed - lightsSize;
            }

            if (toggledRow != -1) {
               for(int i = 0; i < lightsSize; ++i) {
                  // A 0 cell becomes 1 and any other value becomes 0.
                  if (lightsGrid[i][toggledRow] == 0) {
                     lightsGrid[i][toggledRow] = 1;
                  } else {
                     lightsGrid[i][toggledRow] = 0;
                  }

                  // Cells sit on a 58 by 57 pixel pitch from (298, 151); the same formula is used
                  // in drawLights, so the sprites land exactly over the cells they replace.
                  pieces[i].x = 298 + i * 58;
                  pieces[i].y = 151 + toggledRow * 57;
                  pieces[i].sprite.setTiming(0, 1);
               }
            }

            if (toggledColumn != -1) {
               for(int i = 0; i < lightsSize; ++i) {
                  if (lightsGrid[toggledColumn][i] == 0) {
                     lightsGrid[toggledColumn][i] = 1;
                  } else {
                     lightsGrid[toggledColumn][i] = 0;
                  }

                  pieces[i].x = 298 + toggledColumn * 58;
                  pieces[i].y = 151 + i * 57;
                  pieces[i].sprite.setTiming(0, 1);
               }
            }

            // The pre-increment makes the 99th toggle set the limit, after which later presses are
            // ignored until a reset.
            if (++lightsMoves > 98) {
               lightsLimitReached = true;
            }

            moveMade = true;
         }

         Game.touchedArea = null;
      }

      if (resetPending && resetSprite != null && resetSprite.isFinished()) {
         resetLights();
         resetPending = false;
         resetSprite = null;
         Game.touchedArea = null;
      }

      // Only the first sprite is checked for the end of the animation. All were restarted together
      // by setTiming(0, 1), so they finish together.
      if (lightsPressed != -1) {
         puzzleTouched = true;

         for(int i = 0; i < lightsSize; ++i) {
            pieces[i].sprite.x = pieces[i].x;
            pieces[i].sprite.y = pieces[i].y;
            pieces[i].sprite.update(Game.frameTime);
         }

         if (pieces[0].sprite.isFinished()) {
            lightsPressed = -1;
            toggledRow = -1;
            toggledColumn = -1;
         }
      }
   }

   /**
    * On its first call, or when the flag is set, draws the level frame into whatever Game.graphics
    * targets at that moment. After that, Game.graphics is switched to screenGraphics, the stored
    * backgroundImage is drawn, and the assignment lasts beyond this method.
    */
   private static void drawLights() {
      if (redrawBackground) {
         redrawBackground = false;
         Game.sheets[95].drawFrame(Game.graphics, lightsLevel == 0 ? 33 : 42, 240, 95, 0, 0, 0);
      }

      (Game.graphics = screenGraphics).drawImage(backgroundImage, 0, 0, 0);

      // cells of the row or column being toggled are drawn by their animated sprites
      for(int i = 0; i < lightsSize * lightsSize; ++i) {
         // Loop index i maps to col = i % lightsSize and row = i / lightsSize, matching the
         // [col][row] grid.
         int col = i % lightsSize;
         int row = i / lightsSize;
         if (row != toggledRow && col != toggledColumn) {
            // Frame 49 plus the cell value, so cells with values 0 and 1 use two neighbouring
            // frames.
            Game.sheets[95].drawFrame(Game.graphics, 49 + lightsGrid[col][row], 298 + col * 58, 151 + row * 57, 0, 0, 0);
         }
      }

      // Highlights the button whose toggle is animating, offset by its id from the level's base
      // frame.
      if (lightsPressed != -1) {
         Game.sheets[95].drawFrame(Game.graphics, (lightsLevel == 0 ? 34 : 43) + lightsPressed, 240, 95, 0, 0, 0);
      }

      // Also highlights an area under a live press or drag, but only for ids below 8 and only
      // while moves remain.
      if ((Game.pointerDragged || Game.pointerPressed) && Game.touchedArea != null && Game.touchedArea.id < 8 && !lightsLimitReached) {
         Game.sheets[95].drawFrame(Game.graphics, (lightsLevel == 0 ? 34 : 43) + Game.touchedArea.id, 240, 95, 0, 0, 0);
      }

      if (toggledRow != -1 || toggledColumn != -1) {
         for(int i = 0; i < lightsSize; ++i) {
            pieces[i].sprite.paint();
         }
      }

      // The move counter is drawn every frame, and the limit text only after the 99th toggle.
      drawCounter(lightsMoves, 140, 580, 120);
      if (lightsLimitReached) {
         Game.drawText(123, 0, Game.getText(202), 400, 300, 3);
      }
   }

   /**
    * Copies the level's tile layout into tileGrid and clears both selections.
    */
   private static void resetTiles() {
      for(int col = 0; col < tileSize; ++col) {
         for(int row = 0; row < tileSize; ++row) {
            tileGrid[col][row] = GameListener.tilePuzzles[tileLevel][col][row];
         }
      }

      puzzleTouched = false;
      firstTile = -1;
      secondTile = -1;
   }

   /**
    * The first released touch selects a cell and the second starts a swap animation between them.
    * tileGrid changes only when the first sprite's animation finishes.
    */
   private static void updateTiles() {
      if (Game.pointerReleased && Game.touchedArea != null && Game.touchedArea.id < 201) {
         puzzleTouched = true;
         // While a swap is animating, both selections are set and further touches change nothing,
         // though they are still consumed.
         if (firstTile == -1) {
            firstTile = Game.touchedArea.id;
         } else if (secondTile == -1 && firstTile != -1) {
            secondTile = Game.touchedArea.id;
            // Cell index to pixels on a 60 px grid: with tileSize 3, cell 5 is col 2, row 1, at
            // tileOrigin + (120, 60).
            firstTileSprite.x = tileOriginX + firstTile % tileSize * 60;
            firstTileSprite.y = tileOriginY + firstTile / tileSize * 60;
            secondTileSprite.x = tileOriginX + secondTile % tileSize * 60;
            secondTileSprite.y = tileOriginY + secondTile / tileSize * 60;
         }

         Game.touchedArea = null;
      }

      if (resetPending && resetSprite != null && resetSprite.isFinished()) {
         resetTiles();
         resetPending = false;
         resetSprite = null;
         Game.touchedArea = null;
      }

      if (secondTile != -1) {
         firstTileSprite.update(Game.frameTime);
         secondTileSprite.update(Game.frameTime);
         // Picking the same cell twice still plays the animation but leaves the grid unchanged.
         if (firstTileSprite.isFinished()) {
            // swap the two selected tiles once the animation is over
            if (firstTile != secondTile) {
               int tile = tileGrid[firstTile % tileSize][firstTile / tileSize];
               tileGrid[firstTile % tileSize][firstTile / tileSize] = tileGrid[secondTile % tileSize][secondTile / tileSize];
               tileGrid[secondTile % tileSize][secondTile / tileSize] = tile;
            }

            // Sprite timing is restarted ready for the next swap, and the selections are cleared
            // so drawTiles draws both cells from the grid again.
            firstTileSprite.setTiming(0, 1);
            secondTileSprite.setTiming(0, 1);
            firstTile = -1;
            secondTile = -1;
         }
      }
   }

   /**
    * Draws every cell from tileGrid at frame 10 plus its value. The selected cell is drawn instead
    * from frame 0 plus its value, and during a swap the two swap sprites replace both cells.
    */
   private static void drawTiles() {
      for(int i = 0; i < tileSize * tileSize; ++i) {
         int col = i % tileSize;
         int row = i / tileSize;
         if (i != firstTile && i != secondTile) {
            Game.sheets[95].drawFrame(Game.graphics, 10 + tileGrid[col][row], tileOriginX + col * 60, tileOriginY + row * 60, 0, 0, 0);
         }
      }

      // Only a lone first selection gets this frame; once the second is picked, the sprites take
      // over.
      if (firstTile != -1 && secondTile == -1) {
         Game.sheets[95].drawFrame(Game.graphics, 0 + tileGrid[firstTile % tileSize][firstTile / tileSize], tileOriginX + firstTile % tileSize * 60, tileOriginY + firstTile / tileSize * 60, 0, 0, 0);
      }

      if (secondTile != -1) {
         firstTileSprite.paint();
         secondTileSprite.paint();
      }
   }

   /**
    * Fixed at 5x5 whatever the tile puzzle's size. Every cell is set to its row number, so each
    * row holds a single repeated value.
    */
   private static void resetSwapGrid() {
      for(int col = 0; col < 5; ++col) {
         for(int row = 0; row < 5; ++row) {
            swapGrid[col][row] = row;
         }
      }

      puzzleTouched = false;
      firstSwap = -1;
      secondSwap = -1;
   }

   /**
    * Same two-touch select-and-swap flow as updateTiles, on the fixed 5x5 grid placed at (240,
    * 100) with a 60 px pitch. redrawBackground is raised at every visible change.
    */
   private static void updateSwapGrid() {
      if (Game.pointerReleased && Game.touchedArea != null && Game.touchedArea.id < 201) {
         puzzleTouched = true;
         if (firstSwap == -1) {
            firstSwap = Game.touchedArea.id;
         } else if (secondSwap == -1 && firstSwap != -1) {
            secondSwap = Game.touchedArea.id;
            // For example, cell 7 is col 2, row 1, which places its sprite at (360, 160).
            firstSwapSprite.x = 240 + firstSwap % 5 * 60;
            firstSwapSprite.y = 100 + firstSwap / 5 * 60;
            secondSwapSprite.x = 240 + secondSwap % 5 * 60;
            secondSwapSprite.y = 100 + secondSwap / 5 * 60;
            redrawBackground = true;
         }

         Game.touchedArea = null;
      }

      if (resetPending && resetSprite != null && resetSprite.isFinished()) {
         resetSwapGrid();
         resetPending = false;
         resetSprite = null;
         Game.touchedArea = null;
         redrawBackground = true;
      }

      if (secondSwap != -1) {
         firstSwapSprite.update(Game.frameTime);
         secondSwapSprite.update(Game.frameTime);
         if (firstSwapSprite.isFinished()) {
            // The grid changes only after the first sprite finishes, so drawing during the
            // animation still shows the old layout.
            if (firstSwap != secondSwap) {
               int cell = swapGrid[firstSwap % 5][firstSwap / 5];
               swapGrid[firstSwap % 5][firstSwap / 5] = swapGrid[secondSwap % 5][secondSwap / 5];
               swapGrid[secondSwap % 5][secondSwap / 5] = cell;
            }

            firstSwapSprite.setTiming(0, 1);
            secondSwapSprite.setTiming(0, 1);
            firstSwap = -1;
            secondSwap = -1;
            redrawBackground = true;
         }
      }
   }

}
