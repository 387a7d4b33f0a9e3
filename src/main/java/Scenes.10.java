/*
 * Runs several touch-driven scenes on one shared pool of Actor objects: a row of five items, a
 * list of cursorStep items, a board of slots with a block drawn on top, and free-hand line
 * strokes. Each scene has a reset method that places actors and links them into a doubly linked
 * chain (startSprite as next, prevActor as previous), an update method that reads Game pointer
 * flags and the current event, and draw methods that render into Game.screenGraphics. Picking an
 * actor up unlinks it from its chain, dropping it relinks it at the slot under the pointer, and
 * every frame slides the chained actors towards their slot x positions. When a pending transition
 * sprite reports isDone, the scene's update method runs its reset and clears the transition. All
 * state is static and shared, so a scene's reset must run before its update and draw methods rely
 * on links and indices.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameListener, whose static tables slotLayout, previewDefaults, previewSlots and
 * listStates supply the positions, kinds and states read here.
 */
final class Scenes implements GameListener {
   public static int sceneState;
   private static int frameTimer;
   public static int sceneStep;
   private static int originX;
   private static int originY;
   /**
    * Shared pool; each scene uses a leading range of it and walks its chain by following
    * startSprite and reading each entry's index field.
    */
   private static Actor[] actors;
   private static Sprite transition;
   /**
    * Set together with transition; each update method checks both before resetting its scene once
    * transition.isDone() returns true.
    */
   private static boolean transitionPending;
   private static boolean hintShown;
   private static boolean soundPlayed;
   private static boolean introDone;
   private static boolean inputLocked;
   private static boolean overlayVisible;
   private static boolean taskActive;
   private static boolean taskComplete = false;
   private static Image background;
   private static boolean firstFrame2 = true;
   private static int bonusStartTick;
   private static int bonusEndTick;
   private static int targetScore;
   private static int currentScore;
   private static int tickCount = 0;
   private static boolean needsRedraw = false;
   private static int cellCount;
   private static int groupStart;
   /**
    * focusIndex and pressIndex use -1 for no selection, as set by resetSlots2.
    */
   private static int focusIndex;
   private static int pressIndex;
   private static int activeItem;
   /**
    * Three-entry array; resetPreview reloads entry 0 from previewDefaults and zeroes the other
    * two.
    */
   private static int[] flagsB;
   private static int boardX;
   private static int boardY;
   private static int boardHeight;
   /**
    * Index of a previewSlots row, or -1 when none; resetPreview writes that row back before
    * clearing it.
    */
   private static int cellSize;
   private static int columnCount;
   private static int activeBlock;
   /**
    * gridRows and gridCols hold slot indices drawn after the other slots, or -1 for none.
    */
   private static int gridRows;
   private static int gridCols;
   private static int cellSize2;
   private static boolean moveMade;
   private static boolean bossVisible = false;
   private static int frameCounter2 = 0;
   /**
    * Board position of the active block; cursorY is subtracted from blockY when the block is
    * drawn.
    */
   private static int blockX;
   private static int blockY;
   private static int cursorY;
   /**
    * Actor being dragged in the item row (only ever 4), or -1 when nothing is held.
    */
   private static int draggedItem;
   /**
    * Index of the head of the item-row chain; the slide loop and the drop loop both start from it.
    */
   private static int delay;
   /**
    * Set after a drop; moves the row's first slot from 220 to 168 so five items span 168 to 588.
    */
   private static boolean dropping;
   /**
    * Index of the list actor currently picked up, or -1.
    */
   private static int pathEnd;
   private static int listHead;
   /**
    * True while a list actor is held; shifts the remaining row right by half a slot.
    */
   private static boolean blinkOn;
   /**
    * Number of actors in the list scene.
    */
   private static int cursorStep;
   /**
    * Row of listStates to use, and which states may be picked: 0 allows only states 2 and up, any
    * other value only states 0 and 1.
    */
   private static int lastMove;
   private static int baseX;
   /**
    * Horizontal spacing between list slots; also the divisor that maps pointer x to a slot.
    */
   private static int rankIndex;
   /**
    * Capacity of strokes; buttonBase counts the strokes already stored.
    */
   private static int maxStrokes;
   private static int buttonBase;
   private static boolean drawing;
   /**
    * Each row holds one line as start x, start y, end x, end y.
    */
   private static int[][] strokes;

   /**
    * Places the first cellCount actors from slotLayout columns 1 to 3 and links them in index
    * order with actor 0 at the head; a cellCount of zero places and links nothing.
    */
   private static void resetSlots2() {
      for(int i = 0; i < cellCount; ++i) {
         actors[i].posX = GameListener.slotLayout[i][1];
         actors[i].posY = GameListener.slotLayout[i][2];
         actors[i].kind = GameListener.slotLayout[i][3];
      }

      for(int i = 0; i < cellCount; ++i) {
         if(i == cellCount - 1) {
            actors[i].startSprite = null;
         } else {
            actors[i].startSprite = actors[i + 1];
         }

         if(i == 0) {
            actors[i].prevActor = null;
         } else {
            actors[i].prevActor = actors[i - 1];
         }
      }

      groupStart = 0;
      focusIndex = -1;
      pressIndex = -1;
      needsRedraw = false;
   }

   /**
    * Treats each array as flattened x,y vertex pairs of a closed outline shifted by its own
    * origin, and tests every edge of first against every edge of second with segmentsCross,
    * returning true on the first crossing. The modulo wraps the last vertex back to vertex 0, so a
    * six-value triangle has edges 0-1, 1-2 and 2-0; an odd trailing value is ignored by the shift.
    */
   private static boolean polygonsOverlap(int[] first, int[] second, int firstX, int firstY, int secondX, int secondY) {
      int firstCount = first.length >> 1;
      int secondCount = second.length >> 1;

      for(int i = 0; i < firstCount; ++i) {
         int nextI = (i + 1) % firstCount;

         for(int k = 0; k < secondCount; ++k) {
            int nextK = (k + 1) % secondCount;
            if(segmentsCross(first[i << 1] + firstX, first[(i << 1) + 1] + firstY, first[nextI << 1] + firstX, first[(nextI << 1) + 1] + firstY, second[k * 2] + secondX, second[k * 2 + 1] + secondY, second[nextK << 1] + secondX, second[(nextK << 1) + 1] + secondY)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Maps 0 to 3, 1 and 2 to 2, 3 to 0, 4 and 5 to 4, 6 to 1, and any other value to 0.
    */
   private static int toFrameIndex(int value) {
      int frame = 0;
      if(value == 0) {
         frame = 3;
      } else if(value != 1 && value != 2) {
         if(value != 4 && value != 5) {
            if(value == 3) {
               frame = 0;
            } else if(value == 6) {
               frame = 1;
            }
         } else {
            frame = 4;
         }
      } else {
         frame = 2;
      }

      return frame;
   }

   private static void clearSelection() {
      activeItem = -1;
      needsRedraw = false;
   }

   /**
    * Requires boardX to be a valid row of previewDefaults.
    */
   private static void resetPreview() {
      flagsB[0] = GameListener.previewDefaults[boardX][0];
      flagsB[1] = 0;
      flagsB[2] = 0;
      boardY = -1;
      boardHeight = 0;
      // Writes back the remembered slot first, then the loop also writes rows 0 to 2, so those
      // three rows always end up reset.
      if(cellSize != -1) {
         GameListener.previewSlots[cellSize][1] = 260;
         cellSize = -1;
      }

      for(int i = 0; i < 3; ++i) {
         GameListener.previewSlots[i][1] = 260;
      }

      needsRedraw = false;
   }

   /**
    * Copies position and kind from the second block of columnCount actors onto the first, so
    * actors must hold at least twice columnCount entries; the drag indices then return to -1.
    */
   private static void copyRowsBack() {
      for(int i = 0; i < columnCount; ++i) {
         actors[i].posX = actors[i + columnCount].posX;
         actors[i].posY = actors[i + columnCount].posY;
         actors[i].kind = actors[i + columnCount].kind;
      }

      activeBlock = -1;
      gridRows = -1;
      gridCols = -1;
      cellSize2 = 0;
      bossVisible = false;
      frameCounter2 = 0;
      moveMade = false;
      needsRedraw = false;
   }

   /**
    * Chooses a base frame per kind (unknown kinds use frame 0), then adds 2 when state is 1, or 1
    * when this is the active block.
    */
   private static void drawSlot(int index, int offsetX, int offsetY) {
      int frame = 0;
      switch(actors[index].kind) {
      case 0:
         frame = 15;
         break;
      case 1:
         frame = 18;
         break;
      case 2:
         frame = 21;
         break;
      case 3:
         frame = 24;
         break;
      case 4:
         frame = 31;
         break;
      case 5:
         frame = 34;
         break;
      default:
         break;
      }

      if(actors[index].state == 1) {
         frame += 2;
      } else if(activeBlock == index) {
         ++frame;
      }

      // The active block follows blockX and blockY - cursorY instead of its stored position,
      // clamped so x stays between 10 (kind 0) or 50 and 670, and y stays at least 40 (kind 0) or
      // 0; e.g. blockX 700 is drawn at 670 + 50.
      if(activeBlock == index) {
         int drawX = blockX;
         int drawY = blockY - cursorY;
         if(drawX < (actors[activeBlock].kind == 0?10:50)) {
            drawX = actors[activeBlock].kind == 0?10:50;
         }

         if(drawX >= 670) {
            drawX = 670;
         }

         if(drawY < (actors[activeBlock].kind == 0?40:0)) {
            drawY = actors[activeBlock].kind == 0?40:0;
         }

         actors[index].sprite.layer.draw(Game.screenGraphics, frame, drawX + 50, drawY + 110, 0, 0, 0);
      } else {
         // Every slot is drawn at its stored position shifted by 50 in x and 110 in y.
         actors[index].sprite.layer.draw(Game.screenGraphics, frame, 50 + actors[index].posX, 110 + actors[index].posY, 0, 0, 0);
      }
   }

   /**
    * Draw order sets layering: ordinary slots first, then gridCols, then gridRows, and the active
    * block last with its marker sprite on top.
    */
   private static void drawBoard5() {
      Game.setClipMirrored(Game.screenGraphics, 0, 0, 800, 480);

      for(int i = 0; i < columnCount; ++i) {
         if(gridRows != i && gridCols != i) {
            drawSlot(i, 50, 110);
         }
      }

      if(gridCols != -1) {
         drawSlot(gridCols, 50, 110);
      }

      if(gridRows != -1) {
         drawSlot(gridRows, 50, 110);
      }

      if(activeBlock != -1) {
         drawSlot(activeBlock, 50, 110);
         Game.screenGraphics.setColor(-61681);
         Game.sprites[76].draw(Game.screenGraphics, 64, blockX + 50, blockY + 110, 0, 0, 0);
      }

   }

   /**
    * Lays items 0 to 3 out 105 apart from x 220 on y 340 and parks item 4 at 404, 250; only items
    * 0 to 3 are chained, and item 4 joins the chain when it is dropped.
    */
   private static void resetItems() {
      for(int i = 0; i < 5; ++i) {
         actors[i].posX = 220 + i * 105;
         actors[i].posY = 340;
         if(i == 4) {
            actors[i].posX = 404;
            actors[i].posY = 250;
            actors[i].sprite.setAction(1, -1);
         }
      }

      for(int i = 0; i < 4; ++i) {
         if(i == 3) {
            actors[3].startSprite = null;
         } else {
            actors[i].startSprite = actors[i + 1];
         }

         if(i == 0) {
            actors[0].prevActor = null;
         } else {
            actors[i].prevActor = actors[i - 1];
         }
      }

      delay = 0;
      draggedItem = -1;
      dropping = false;
      needsRedraw = false;
   }

   /**
    * Copies each item's position into its sprite and advances the animation before any input is
    * applied this frame.
    */
   private static void updateItems() {
      for(int i = 0; i < 5; ++i) {
         Sprite sprite;
         // Returns item 4 to action 1 once it sits back on the row (y 340) or at its home (y 250)
         // after a drag set mode 2.
         if(i == 4 && (sprite = actors[i].sprite).mode == 2 && (actors[i].posY == 340 || actors[i].posY == 250)) {
            actors[i].sprite.setAction(1, -1);
         }

         sprite = actors[i].sprite;
         sprite.x = actors[i].posX;
         sprite.y = actors[i].posY;
         actors[i].sprite.update(Game.frameDelta);
      }

      // Event 319 with Game.isPaused starts a drag of item 4. Pointer axes are swapped: screen x
      // is lastPointerY and screen y is 480 minus lastPointerX; the item is held 60 above the
      // pointer.
      if(Game.isPaused && Game.currentEvent != null && Game.currentEvent.id == 319) {
         needsRedraw = true;
         int pointerY = 480 - Game.lastPointerX;
         int pointerX = Game.lastPointerY;
         draggedItem = 4;
         dropping = false;
         actors[draggedItem].posX = pointerX;
         actors[draggedItem].posY = pointerY - 60;
         Game.currentEvent = null;
         // unlink the dragged item from the chain
         if(actors[draggedItem].prevActor != null) {
            if(actors[draggedItem].startSprite != null) {
               actors[draggedItem].prevActor.startSprite = actors[draggedItem].startSprite;
               actors[draggedItem].startSprite.prevActor = actors[draggedItem].prevActor;
            } else {
               actors[draggedItem].prevActor.startSprite = null;
            }
         } else if(actors[draggedItem].startSprite != null) {
            actors[draggedItem].startSprite.prevActor = null;
            // When item 4 was the head, the head moves to its successor.
            delay = actors[draggedItem].startSprite.index;
         }

         actors[4].sprite.setAction(2, -1);
      }

      // While held, x is clamped to 168..588; above y 260 y is held at 224 or more, otherwise at
      // 260 or more, and once pointerY - 60 reaches 365 it is set to 425, so a pointer y of 450
      // gives posY 365.
      if(Game.isGameOver && draggedItem != -1) {
         int pointerY = 480 - Game.lastPointerX;
         int pointerX = Game.lastPointerY;
         if(pointerY < 260) {
            if(pointerX <= 168) {
               pointerX = 168;
            } else if(pointerX >= 588) {
               pointerX = 588;
            }

            if(pointerY <= 224) {
               pointerY = 224;
            }
         } else {
            if(pointerX <= 168) {
               pointerX = 168;
            } else if(pointerX >= 588) {
               pointerX = 588;
            }

            if(pointerY <= 260) {
               pointerY = 260;
            } else if(pointerY - 60 >= 365) {
               pointerY = 425;
            }
         }

         actors[draggedItem].posX = pointerX;
         actors[draggedItem].posY = pointerY - 60;
         Game.currentEvent = null;
      }

      // The drop test uses the pointer 60 higher: from 260 down the item joins the row at y 340,
      // above that it returns home to 404, 250.
      if(Game.firePressed && draggedItem != -1) {
         int pointerY = 480 - Game.lastPointerX - 60;
         int pointerX = Game.lastPointerY;
         if(pointerY >= 260) {
            if(pointerX <= 168) {
               pointerX = 168;
            } else if(pointerX >= 588) {
               pointerX = 588;
            }

            actors[draggedItem].posX = pointerX;
            actors[draggedItem].posY = 340;
            dropping = true;
            int position = 0;
            int cursor = delay;

            // insert item 4 into the chain at the dropped position
            while(cursor != -1) {
               // The slot is (pointerX - 115) / 105, e.g. x 400 gives 285 / 105 = 2, so item 4
               // goes before the third chained item; x 168 gives 0 and makes item 4 the new head.
               // If no slot matches, the tail branch appends it.
               if(position == (pointerX - 115) / 105) {
                  if(actors[cursor].prevActor != null) {
                     actors[cursor].prevActor.startSprite = actors[4];
                     actors[4].prevActor = actors[cursor].prevActor;
                     actors[4].startSprite = actors[cursor];
                     actors[cursor].prevActor = actors[4];
                     break;
                  }

                  delay = 4;
                  actors[4].prevActor = null;
                  actors[4].startSprite = actors[cursor];
                  actors[cursor].prevActor = actors[4];
                  break;
               }

               if(actors[cursor].startSprite != null) {
                  cursor = actors[cursor].startSprite.index;
               } else {
                  actors[4].prevActor = actors[cursor];
                  actors[4].startSprite = null;
                  actors[cursor].startSprite = actors[4];
                  cursor = -1;
               }

               ++position;
            }
         } else {
            actors[draggedItem].posX = 404;
            actors[draggedItem].posY = 250;
         }

         draggedItem = -1;
         Game.currentEvent = null;
         Game.exitRequested = true;
      } else if(!Game.isPaused && draggedItem != -1) {
         actors[draggedItem].posX = 404;
         actors[draggedItem].posY = 250;
         draggedItem = -1;
         Game.currentEvent = null;
         Game.exitRequested = true;
      }

      // Resets the row only after the transition sprite finishes, then drops the transition so the
      // reset runs once.
      if(transitionPending && transition != null && transition.isDone()) {
         resetItems();
         transitionPending = false;
         transition = null;
         Game.currentEvent = null;
         Game.exitRequested = true;
      }

      int cursor = delay;
      int position = 0;
      int startX;
      // Each frame moves items by at most 5 towards startX + position * 105 and snaps once within
      // 5, e.g. 230 towards 220 becomes 225, then 220.
      if(dropping) {
         startX = 168;
      } else {
         startX = 220;
      }

      // slide each item towards its slot
      while(cursor != -1) {
         if(actors[cursor].posX - (startX + position * 105) > 5) {
            actors[cursor].posX = actors[cursor].posX - 5;
         } else if(startX + position * 105 - actors[cursor].posX > 5) {
            actors[cursor].posX = actors[cursor].posX + 5;
         } else {
            actors[cursor].posX = startX + position * 105;
         }

         if(actors[cursor].startSprite != null) {
            cursor = actors[cursor].startSprite.index;
         } else {
            cursor = -1;
         }

         ++position;
      }

   }

   private static void drawCountdown() {
      Game.sprites[89].draw(Game.screenGraphics, 11, 404, 200, 0, 0, 0);
      Game.sprites[89].draw(Game.screenGraphics, 12, 410, 330, 0, 0, 0);

      for(int i = 0; i < 5; ++i) {
         actors[i].sprite.draw();
         // Labels count down, item 0 shows " 5" and item 4 shows " 1", drawn 52 left of each slot
         // x.
         Game.drawWidgetText(123, 0, " " + (5 - i), 220 + i * 105 - 52, 375, 17);
      }

   }

   /**
    * Sets index to the array position because the chain walks read it; states come from row
    * lastMove of listStates.
    */
   private static void resetList() {
      for(int i = 0; i < cursorStep; ++i) {
         actors[i].posX = baseX + rankIndex * i;
         actors[i].posY = 180;
         actors[i].state = GameListener.listStates[lastMove][i];
         actors[i].index = i;
      }

      for(int i = 0; i < cursorStep; ++i) {
         if(i == cursorStep - 1) {
            actors[i].startSprite = null;
         } else {
            actors[i].startSprite = actors[i + 1];
         }

         if(i == 0) {
            actors[i].prevActor = null;
         } else {
            actors[i].prevActor = actors[i - 1];
         }
      }

      listHead = 0;
      pathEnd = -1;
      blinkOn = false;
      needsRedraw = false;
   }

   private static void updateList() {
      // Event 346 drives the list; picking happens only when nothing is held.
      if(Game.currentEvent != null && Game.currentEvent.id == 346) {
         if(Game.isPaused && pathEnd == -1) {
            int pointerY = 480 - Game.pressX;
            int pointerX = Game.pressY;
            int position = 0;

            for(int cursor = listHead; cursor != -1; ++position) {
               // The slot is (pointerX - baseX) / rankIndex, e.g. baseX 100, rankIndex 80 and x
               // 290 give 190 / 80 = 2, the third actor in chain order, not array order.
               if(position == (pointerX - baseX) / rankIndex) {
                  pathEnd = cursor;
                  // Picking is refused and the method returns early when the actor's state does
                  // not match the lastMove rule.
                  if(lastMove == 0) {
                     if(actors[pathEnd].state < 2) {
                        pathEnd = -1;
                        return;
                     }
                  } else if(actors[pathEnd].state > 1) {
                     pathEnd = -1;
                     return;
                  }

                  // Clamps the pointer to 50..750 in x and 170 or more in y for lastMove 0, or
                  // 50..730 and 210 or more otherwise, before holding the actor 56 left and 100
                  // above it.
                  if(lastMove == 0) {
                     if(pointerY < 170) {
                        pointerY = 170;
                     }

                     if(pointerX < 50) {
                        pointerX = 50;
                     }

                     if(pointerX > 750) {
                        pointerX = 750;
                     }
                  } else {
                     if(pointerY < 210) {
                        pointerY = 210;
                     }

                     if(pointerX < 50) {
                        pointerX = 50;
                     }

                     if(pointerX > 730) {
                        pointerX = 730;
                     }
                  }

                  actors[pathEnd].posX = pointerX - 56;
                  actors[pathEnd].posY = pointerY - 100;
                  blinkOn = true;
                  // unlink the picked item from the chain
                  if(actors[pathEnd].prevActor != null) {
                     if(actors[pathEnd].startSprite != null) {
                        actors[pathEnd].prevActor.startSprite = actors[pathEnd].startSprite;
                        actors[pathEnd].startSprite.prevActor = actors[pathEnd].prevActor;
                     } else {
                        actors[pathEnd].prevActor.startSprite = null;
                     }
                  } else if(actors[pathEnd].startSprite != null) {
                     actors[pathEnd].startSprite.prevActor = null;
                     listHead = actors[pathEnd].startSprite.index;
                  }
               }

               if(actors[cursor].startSprite != null) {
                  cursor = actors[cursor].startSprite.index;
               } else {
                  cursor = -1;
               }
            }
         } else if(Game.isGameOver && pathEnd != -1) {
            int pointerY = 480 - Game.lastPointerX;
            int pointerX = Game.lastPointerY;
            if(lastMove == 0) {
               if(pointerY < 170) {
                  pointerY = 170;
               }

               if(pointerX < 50) {
                  pointerX = 50;
               }

               if(pointerX > 750) {
                  pointerX = 750;
               }
            } else {
               if(pointerY < 210) {
                  pointerY = 210;
               }

               if(pointerX < 50) {
                  pointerX = 50;
               }

               if(pointerX > 730) {
                  pointerX = 730;
               }
            }

            actors[pathEnd].posX = pointerX - 56;
            actors[pathEnd].posY = pointerY - 100;
         } else if(Game.firePressed && pathEnd != -1) {
            int pointerX = Game.lastPointerY;
            blinkOn = false;
            actors[pathEnd].posY = 180;
            int position = 0;

            for(int cursor = listHead; cursor != -1; ++position) {
               if(position != (pointerX - baseX) / rankIndex) {
                  if(actors[cursor].startSprite != null) {
                     cursor = actors[cursor].startSprite.index;
                  } else {
                     actors[pathEnd].prevActor = actors[cursor];
                     actors[pathEnd].startSprite = null;
                     actors[cursor].startSprite = actors[pathEnd];
                     cursor = -1;
                  }
                  continue;
               }

               if(actors[cursor].prevActor != null) {
                  actors[cursor].prevActor.startSprite = actors[pathEnd];
                  actors[pathEnd].prevActor = actors[cursor].prevActor;
                  actors[pathEnd].startSprite = actors[cursor];
                  actors[cursor].prevActor = actors[pathEnd];
               } else {
                  listHead = pathEnd;
                  actors[pathEnd].prevActor = null;
                  actors[pathEnd].startSprite = actors[cursor];
                  actors[cursor].prevActor = actors[pathEnd];
               }
               break;
            }

            pathEnd = -1;
            Game.exitRequested = true;
         }
      }

      // Keeps needsRedraw set every frame an actor is held.
      if(pathEnd != -1) {
         needsRedraw = true;
      }

      if(transitionPending && transition != null && transition.isDone()) {
         resetList();
         transitionPending = false;
         transition = null;
         Game.currentEvent = null;
         Game.exitRequested = true;
      }

      int cursor = listHead;
      int position = 0;
      int startX;
      // Steps are 8 per frame, snapping within 8 of the target slot.
      if(blinkOn) {
         startX = baseX + rankIndex / 2;
      } else {
         startX = baseX;
      }

      // slide each item towards its slot
      while(cursor != -1) {
         if(actors[cursor].posX - (startX + position * rankIndex) > 8) {
            actors[cursor].posX = actors[cursor].posX - 8;
         } else if(startX + position * rankIndex - actors[cursor].posX > 8) {
            actors[cursor].posX = actors[cursor].posX + 8;
         } else {
            actors[cursor].posX = startX + position * rankIndex;
         }

         if(actors[cursor].startSprite != null) {
            cursor = actors[cursor].startSprite.index;
         } else {
            cursor = -1;
         }

         ++position;
      }

   }

   /**
    * Draws in array order, then draws the held actor again so it appears above the rest.
    */
   private static void drawList() {
      for(int i = 0; i < cursorStep; ++i) {
         drawListItem(i);
      }

      if((Game.isPaused || Game.isGameOver) && pathEnd != -1) {
         drawListItem(pathEnd);
      }

   }

   private static void drawListItem(int index) {
      int frame = 0;
      int x = actors[index].posX;
      int y = actors[index].posY;
      // Maps states 0 to frame 1, 1 to 0, 2 to 2, 3 to 3; other states use frame 0.
      switch(actors[index].state) {
      case 0:
         frame = 1;
         break;
      case 1:
         frame = 0;
         break;
      case 2:
         frame = 2;
         break;
      case 3:
         frame = 3;
         break;
      default:
         break;
      }

      Game.sprites[100].draw(Game.screenGraphics, frame, x, y, 0, 0, 0);
   }

   /**
    * Only the count is cleared; old rows of strokes stay but lie beyond buttonBase.
    */
   private static void resetDrawing() {
      buttonBase = 0;
      drawing = false;
      needsRedraw = false;
   }

   private static void updateDrawing() {
      if(Game.currentEvent != null && Game.currentEvent.id == 320) {
         needsRedraw = true;
         // A new stroke starts as a point at the press position; when buttonBase has reached
         // maxStrokes the method returns without clearing Game.currentEvent.
         if(Game.isPaused && !drawing) {
            if(buttonBase >= maxStrokes) {
               return;
            }

            int pointerY = 480 - Game.pressX;
            int pointerX = Game.pressY;
            strokes[buttonBase][0] = pointerX;
            strokes[buttonBase][1] = pointerY;
            strokes[buttonBase][2] = pointerX;
            strokes[buttonBase][3] = pointerY;
            drawing = true;
            ++buttonBase;
            Game.currentEvent = null;
         } else if(Game.isGameOver && drawing) {
            int pointerY = 480 - Game.lastPointerX;
            int pointerX = Game.lastPointerY;
            strokes[buttonBase - 1][2] = pointerX;
            strokes[buttonBase - 1][3] = pointerY;
         } else if(Game.firePressed && drawing) {
            int pointerY = 480 - Game.lastPointerX;
            int pointerX = Game.lastPointerY;
            strokes[buttonBase - 1][2] = pointerX;
            strokes[buttonBase - 1][3] = pointerY;
            drawing = false;
         }

         Game.currentEvent = null;
      } else {
         // Without event 320 the open stroke still follows the pointer and ends on
         // Game.firePressed, using the same axis swap as above.
         if(Game.isGameOver && drawing) {
            int pointerY = 480 - Game.lastPointerX;
            int pointerX = Game.lastPointerY;
            strokes[buttonBase - 1][2] = pointerX;
            strokes[buttonBase - 1][3] = pointerY;
         }

         if(Game.firePressed && drawing) {
            int pointerY = 480 - Game.lastPointerX;
            int pointerX = Game.lastPointerY;
            strokes[buttonBase - 1][2] = pointerX;
            strokes[buttonBase - 1][3] = pointerY;
            drawing = false;
         }
      }

      // Clears the strokes count once the transition finishes; unlike the other scenes it does not
      // set Game.exitRequested.
      if(transitionPending && transition != null && transition.isDone()) {
         resetDrawing();
         transitionPending = false;
         transition = null;
         Game.currentEvent = null;
      }

   }
}
