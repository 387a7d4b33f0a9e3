/**
 * Runs one frame of the active puzzle scene, keeping all of its state in static fields so each
 * call continues from the previous frame. When Engine.exitRequested is set, it clears the touch
 * regions and registers new ones for the scene chosen by cursorIndex, resetting some per-scene
 * arrays at the same time. Scenes 1 to 5 are handled inline: number or time entry, dragging items
 * held in a linked list, picking one column, pouring between containers, and dragging blocks that
 * snap onto targets. The other scenes call their own update methods. Shared bottom buttons then
 * start one-shot press animations; when an animation finishes, the code changes state, menuPhase
 * or the completion flags and sets exitRequested, so the next frame rebuilds the touch regions.
 */
final class Scenes implements GameListener {

   public static int currentValue;
   private static int state;
   private static int completedSteps;
   /**
    * Selects the active scene: both the touch-region rebuild and the per-frame dispatch switch on
    * this value, so a scene number missing from either switch gets no regions or no per-frame
    * handling.
    */
   private static int cursorIndex;
   public static int level;
   private static int targetValue;
   private static boolean finished2;
   private static int count;
   private static Actor[] items;
   private static Sprite cursor;
   private static Sprite confirmAnim;
   public static Sprite musicButton;
   private static Sprite transition;
   private static Sprite confirmAnim2;
   private static boolean bonusPending;
   private static boolean finishing;
   private static boolean confirmShown;
   private static boolean dialogPending;
   public static boolean popupVisible;
   private static boolean confirmStarted;
   private static boolean dragging2;
   private static boolean flagS;
   private static boolean flagT;
   private static boolean finished3;
   private static boolean animating2;
   private static boolean dirtyFlag = false;
   private static boolean needsRedraw = true;
   private static int delay;
   private static int offsetX = 0;
   private static int endY = 130;
   private static int maxY = 550;
   private static int animSpeed = 40;
   /**
    * Gates the 303 bottom button. Scenes set it once the player has entered or selected something;
    * scene 1 clears it again when no digit is typed.
    */
   private static boolean canSubmit = false;
   private static boolean firstFrame = true;
   private static int cellWidth;
   private static int cellHeight;
   private static int frameCounter;
   private static int entered;
   /**
    * Holds the four digits of a time entry in digit mode 1: hour tens, hour units, minute tens,
    * minute units.
    */
   private static int[] digits;
   private static int enteredCount;
   /**
    * Number of digits typed so far in scene 1. It never exceeds enteredCount, because once full a
    * new digit replaces the last one instead of being appended.
    */
   private static int typed;
   private static Sprite flashAnim;
   private static boolean gameDone = false;
   private static boolean hasCursor = false;
   private static boolean inBonus;
   public static int menuPhase;
   private static int hanoiStart;
   private static boolean levelComplete;
   private static boolean ended;
   private static int idleFrames = 0;
   private static int coinCount;
   /**
    * Entry mode for scene 1. Mode 0 builds one integer in entered; mode 1 fills digits as an hour
    * and minute pair with range checks.
    */
   private static int digitMode;
   private static Sprite bonusButton;
   private static Sprite extraButton;
   private static int keyDelay = 0;
   /**
    * Keypad digit tapped in scene 1, held back until the key delay runs out; -1 means no tap is
    * waiting.
    */
   private static int hanoiSelection = -1;
   private static int bonusCount = 0;
   private static int choiceIndex;
   /**
    * Index of the first item in scene 2's linked item list. Hit tests walk from here, so the item
    * moved to the front is found first on the next press.
    */
   private static int groupStart;
   /**
    * Item being dragged in scene 2, or -1 when none is held.
    */
   private static int focusIndex;
   /**
    * Last item picked in scene 2. A tap on empty space in area 318 rotates this item.
    */
   private static int pressIndex;
   private static int cursorX2;
   private static int cursorY2;
   private static int mode;
   private static int activeItem;
   private static int columnCount;
   /**
    * Current fill of each container in scene 4. endPos holds each container's capacity, so a
    * container is full when flagsB equals endPos.
    */
   private static int[] flagsB;
   private static int[] endPos;
   private static int altSlot;
   private static int selectedSlot;
   private static int selectedIndex;
   private static int bonusPos;
   /**
    * Container chosen as the source in scene 4 and shown lifted, or -1. pendingSlot2 is the pour
    * target, also -1 when unset.
    */
   private static int pendingSlot;
   private static int pendingSlot2;
   /**
    * Pour sprite height offsets, indexed by the target container's capacity minus one.
    */
   private static int[] fillHeights = {70, 81, 93, 104, 118, 145, 152, 169, 169, 170};
   /**
    * Per-frame vertical step of the lifted container. Its sign flips once the container is more
    * than 10 pixels from its rest height.
    */
   private static int bobSpeed = 2;
   private static int slotRest;
   /**
    * Number of movable blocks in scene 5. The target pose of block i is stored in items[i +
    * activeBlock].
    */
   private static int activeBlock;
   private static int boardOriginX;
   /**
    * Block being dragged in scene 5, or -1. rowEnd holds the last dropped block, and is set to -1
    * once that block snaps onto its target.
    */
   private static int columnX;
   private static int rowEnd;
   private static int rowEndOld;
   /**
    * Counter for scene 5 pickups. It rises when a block already on its target is lifted, falls
    * when a dropped block snaps, and a pickup is refused while it exceeds boardOriginX.
    */
   private static int currentBlock;
   private static int moveDelay;
   private static int frameDelay;
   private static boolean moveMade;
   private static boolean hintShown = false;
   private static int hintTimer = 0;
   private static int blockX;
   private static int blockY;
   private static int dragX;
   private static int dragY;
   private static int draggedItem;
   private static int listHead;
   private static int baseX;
   private static int buttonBase;
   private static int leftColumnX = 560;
   private static int rightColumnX = 560 + 120;
   private static int baseY = 120;
   private static int baseX2 = 160;
   private static int slotSize = 80;
   private static int slotHeight = 63;
   private static int rowSpacing = 75;
   private static int[][] slotPositions;
   private static int boardLeft;
   private static int boardTop;
   private static int boardHeight2;
   private static int boardBottom;
   private static int buttonX;
   private static int buttonY;
   private static int targetSize;
   private static int finishDelay;
   private static int rowEndX;
   private static int gridSize;
   private static int groupDouble;
   private static int gridSize2;
   private static int gridX;
   private static int gridY;
   private static int[] grid2;
   private static int[] cellOwner;
   private static int boardX2;
   private static int boardY2;
   private static int[] pairsA;
   private static int[] goalCells;
   private static int[] cellOwner2;
   private static int[] cellList;
   private static int[] colorLinks;
   private static int[] colorDone;
   private static int maxSteps;
   private static int[] counts4;
   private static int[] counts5;
   private static int[] counts6;
   private static int returnIndex;
   private static int dragX2;
   private static int dragY2;
   private static int cellSize5;
   private static int dragCount;
   private static int flashTimer;

/**
 * Advances the current scene by one frame. Any nonzero menuPhase hands the whole frame to
 * updateMenu, and none of the scene logic below runs.
 */
private static void update3() {
      if(menuPhase != 0) {
         updateMenu();
      } else {
         int vx;
         int mx;
         int my;
         int ax;
         int ay;

         // The flash animation advances only while hasCursor is set and a flash sprite exists.
         if(hasCursor && flashAnim != null) {
            flashAnim.advance(Engine.frameTime);
         }

         // rebuild the touch areas for the current scene
         if(Engine.exitRequested) {
            Engine.setPendingAction(2, -3, false);
            // Regions from the previous scene are dropped first, so event ids from an earlier
            // layout cannot fire in the new one.
            Engine.clearHitAreas();
            // A full-screen 800x480 region with id 213 is registered before any scene-specific
            // region.
            Engine.addHitArea(0, 0, 800, 480, 213);
            Engine.addHitArea(700, 0, 100, 100, 311);
            // Each bottom button is registered only while its flag is set: 305 for flagS, 304 for
            // finished3 and 303 for animating2. These are the ids the press-animation block near
            // the end of the method reacts to.
            if(flagS) {
               Engine.addHitArea(160, 410, 215, 70, 305);
            }
            if(finished3) {
               Engine.addHitArea(420, 402, 100, 80, 304);
            }
            if(animating2) {
               Engine.addHitArea(665, 404, 130, 80, 303);
            }
            // The cursor sprite is set to frame 4 and placed over the 305 button position at (160,
            // 410).
            cursor.setFrame(4, -1);
            cursor.x = 160;
            cursor.y = 410;
            Engine.addHitArea(0, 0, 130, 80, 201);
            Engine.addHitArea(0, 400, 130, 80, 202);
            // Only the first rebuild resets frameCounter and sets the cell size to 145x63; later
            // rebuilds keep their values.
            if(firstFrame) {
               frameCounter = 0;
               cellWidth = 145;
               cellHeight = 63;
               firstFrame = false;
            }

            switch(cursorIndex) {
            case 1:
               // Id 304 at this position acts as the delete key; the per-frame scene 1 code
               // removes the last digit when it is tapped.
               Engine.addHitArea(653, 142, 60, 45, 304);
               int iconId = 1;
               // Lays out the keypad in two rows of 70x70 keys spaced 80 pixels apart. Key index 1
               // gets x 380 + 70 + 10 = 460 and y 218. Key index 6 gets x 380 + 420 - 350 + 10 =
               // 460 and y 288 + 12 = 300. The ids run 1 to 9 and then wrap to 0 on the tenth key,
               // so with ten icons a key's id equals its digit.
               for(vx = 0; vx < icons.length; ++vx) {
                  if(iconId == 10) {
                     iconId = 0;
                  }
                  int px = 380 + vx * 70;
                  int py = 148;
                  if(vx < 5) {
                     py += 70;
                  } else if(vx >= 5) {
                     py = 288;
                     px -= 350;
                  }
                  Engine.addHitArea(px + (vx >= 5?(vx - 5) * 10:vx * 10), py + vx / 5 * 12, 70, 70, iconId);
                  ++iconId;

               }
               break;
            case 2:
               Engine.addHitArea(145, 88, 720, 330, 315);
               Engine.addHitArea(25, 103, 85, 85, 318);
               break;
            case 3:
               // One region per column item, with the shape depending on mode. The ids run from
               // 332 upward, and per-frame scene 3 code matches 332 to 335 to items 0 to 3.
               for(vx = 0; vx < columnCount; ++vx) {
                  switch(mode) {
                  case 0:
                     Engine.addHitArea(items[vx].x - 40 - 45, items[vx].y, 85, 40, vx + 332);
                     break;
                  case 1:
                     Engine.addHitArea(items[vx].x - 40, items[vx].y, 260, 210, vx + 332);
                     break;
                  case 2:
                     Engine.addHitArea(items[vx].x, items[vx].y, 290, 70, vx + 332);
                  }
               }
               break;
            case 4:
               // Each of the three containers gets a 110x240 region centred on its menuPositions
               // entry, with ids 312, 313 and 314 for containers 0, 1 and 2.
               Engine.addHitArea(menuPositions[0][0] - 55, menuPositions[0][1] - 120, 110, 240, 312);
               Engine.addHitArea(menuPositions[1][0] - 55, menuPositions[1][1] - 120, 110, 240, 313);
               Engine.addHitArea(menuPositions[2][0] - 55, menuPositions[2][1] - 120, 110, 240, 314);
               break;
            case 5:
               Engine.addHitArea(50, 110, 700, 350, 315);
               if(flagS) {
                  Engine.addHitArea(160, 410, 215, 70, 305);
               }
               if(finished3) {
                  Engine.addHitArea(420, 402, 100, 80, 304);
               }
               if(animating2) {
                  Engine.addHitArea(665, 404, 130, 80, 303);
               }
               Engine.addHitArea(0, 400, 130, 80, 202);
               break;
            case 6:
               Engine.addHitArea(items[4].x - 52, items[4].y - 52, 105, 80, 319);
               break;
            case 7:
               Engine.addHitArea(400, 70, 350, 250, 320);
               break;
            case 8:
               // The left column holds three slots at y 120, 195 and 270. The right column at x
               // 680 uses baseX2 as its top, giving y 160 and 235. The five board slots that
               // follow take their corners from slotPositions, with ids 326 to 330.
               Engine.addHitArea(leftColumnX, baseY, slotSize, slotHeight, 321);
               Engine.addHitArea(leftColumnX, baseY + rowSpacing, slotSize, slotHeight, 322);
               Engine.addHitArea(leftColumnX, baseY + (rowSpacing << 1), slotSize, slotHeight, 323);
               Engine.addHitArea(rightColumnX, baseX2, slotSize, slotHeight, 324);
               Engine.addHitArea(rightColumnX, baseX2 + rowSpacing, slotSize, slotHeight, 325);
               Engine.addHitArea(slotPositions[0][0], slotPositions[0][1], slotSize, slotSize, 326);
               Engine.addHitArea(slotPositions[1][0], slotPositions[1][1], slotSize, slotSize, 327);
               Engine.addHitArea(slotPositions[2][0], slotPositions[2][1], slotSize, slotSize, 328);
               Engine.addHitArea(slotPositions[3][0], slotPositions[3][1], slotSize, slotSize, 329);
               Engine.addHitArea(slotPositions[4][0], slotPositions[4][1], slotSize, slotSize, 330);
               break;
            case 9:
               Engine.addHitArea(boardLeft, boardTop, boardHeight2, boardBottom, 337);
               Engine.addHitArea(buttonX, buttonY, targetSize, targetSize, 359);
               break;
            case 10:
               Engine.addHitArea(120, 80, 140, 300, 341);
               Engine.addHitArea(270, 80, 140, 300, 342);
               Engine.addHitArea(420, 80, 140, 300, 343);
               break;
            case 11:
               // A 5x5 grid of 60-pixel cells starting at (240, 100), where the id is the cell
               // index. Cell 7 sits at column 2, row 1, which is (360, 160).
               for(vx = 0; vx < 25; ++vx) {
                  Engine.addHitArea(240 + vx % 5 * 60, 100 + vx / 5 * 60, 60, 60, vx);
               }
               break;
            case 12:
               Engine.addHitArea(450, 70, 150, 50, 339);
               Engine.addHitArea(450, 360, 150, 50, 340);
               Engine.addHitArea(70, 65, 350, 350, 338);
               Engine.addHitArea(450, 200, 150, 80, 341);
               break;
            case 13:
               Engine.addHitArea(118, 150, 450, 150, 336);
               break;
            case 14:
               // The first gridSize cells run down a column at x 240 in 57-pixel steps from y 151.
               // The remaining cells run along a row at y 95 in 58-pixel steps from x 298. With
               // gridSize 4, id 4 sits at x 298 and id 5 at x 356.
               for(vx = 0; vx < groupDouble; ++vx) {
                  int cellY;
                  int cellX;
                  if(vx < gridSize) {
                     cellX = 240;
                     cellY = 151 + vx * 57;
                  } else {
                     cellX = 298 + (vx - gridSize) * 58;
                     cellY = 95;
                  }

                  Engine.addHitArea(cellX, cellY, 58, 57, vx);
               }
               break;
            case 15:
               Engine.addHitArea(110, 110, 600, 320, 331);
               break;
            case 16:
               Engine.addHitArea(120, 50, 400, 400, 344);
               break;
            case 17:
               Engine.addHitArea(boardLeft, boardTop, boardHeight2, boardBottom, 337);
               Engine.addHitArea(buttonX, buttonY, targetSize, targetSize, 359);
               break;
            case 18:
               Engine.addHitArea(rowEndX, 200, 720, 200, 345);
               break;
            case 19:
               Engine.addHitArea(boardLeft, boardTop, boardHeight2, boardBottom, 337);
               Engine.addHitArea(buttonX, buttonY, targetSize, targetSize, 359);
               break;
            case 21:
               Engine.addHitArea(120, 120, 400, 400, 344);

               // The scene 21 grid is zeroed on every rebuild, so re-entering the scene starts it
               // empty.
               for(vx = 0; vx < grid2.length; ++vx) {
                  grid2[vx] = 0;
               }
               break;
            case 22:
               Engine.addHitArea(0, 120, 800, 280, 346);
               break;
            case 23:
               Engine.addHitArea(200, 130, 240, 240, 350);
               break;
            case 24:
               // A gridSize2 by gridSize2 grid of 60-pixel cells, where the id is the cell index.
               // With gridSize2 4, id 6 lies at gridX + 120, gridY + 60.
               for(vx = 0; vx < gridSize2 * gridSize2; ++vx) {
                  Engine.addHitArea(gridX + vx % gridSize2 * 60, gridY + vx / gridSize2 * 60, 60, 60, vx);
               }
               break;
            case 25:
               Engine.addHitArea(boardX2, boardY2, 700, 280, 344);

               // The owner map of a 7-wide board is cleared. The start and goal cell of each pair,
               // stored as (x, y) in pairsA and goalCells, are then marked at index x + y * 7.
               // Pair p's start gets p + 1 and its goal gets p + 4; a start at (2, 3) marks cell
               // 23 with 1.
               for(vx = 0; vx < cellOwner.length; ++vx) {
                  cellOwner[vx] = 0;
               }

               for(vx = 0; vx < pairsA.length / 2; ++vx) {
                  cellOwner[pairsA[vx << 1] + pairsA[(vx << 1) + 1] * 7] = vx + 1;
                  cellOwner[goalCells[vx << 1] + goalCells[(vx << 1) + 1] * 7] = vx + 4;
               }

               finishDelay = 0;
               break;
            case 27:
               Engine.addHitArea(100, 120, 400, 400, 344);

               // Only the first four entries of each array are cleared. The cells listed in
               // cellList are then marked on a 5-wide board, with the i-th cell getting owner i +
               // 1.
               for(vx = 0; vx < 4; ++vx) {
                  cellOwner2[vx] = 0;
                  colorLinks[vx] = 0;
                  colorDone[vx] = 0;
               }

               for(vx = 0; vx < cellList.length / 2; ++vx) {
                  cellOwner2[cellList[vx << 1] + cellList[(vx << 1) + 1] * 5] = vx + 1;
               }

               maxSteps = 4;
               break;
            case 28:
               Engine.addHitArea(100, 120, 400, 400, 344);

               for(vx = 0; vx < 4; ++vx) {
                  counts4[vx] = 0;
                  counts5[vx] = 0;
                  counts6[vx] = 0;
               }

               returnIndex = 4;
               break;
            case 29:
               Engine.addHitArea(120, 50, 400, 400, 344);
               break;
            case 31:
               // The drag region starts cellSize5 - 16 pixels inside the board origin and spans
               // dragCount cells in each direction.
               Engine.addHitArea(dragX2 + cellSize5 - 16, dragY2 + cellSize5 - 16, dragCount * cellSize5, dragCount * cellSize5, 353);
               break;
            case 32:
               Engine.addHitArea(boardLeft, boardTop, boardHeight2, boardBottom, 337);
               Engine.addHitArea(buttonX, buttonY, targetSize, targetSize, 359);
               break;
            case 33:
               Engine.addHitArea(0, 80, 500, 350, 357);
               flashTimer = 0;
               break;
            case 34:
               Engine.addHitArea(0, 80, 800, 350, 358);
            }

            // Clearing the request means the regions are rebuilt once, until a handler sets
            // exitRequested again.
            Engine.exitRequested = false;
         }

         if(menuPhase == 0) {
            cursor.advance(Engine.frameTime);
         }

         // Counts frames since the first rebuild of the scene reset it.
         ++frameCounter;
         sceneSwitch:
         switch(cursorIndex) {
         case 1:
            bonusButton.advance(Engine.frameTime);
            if((level == 34 || level == 23) && extraButton != null) {
               extraButton.advance(Engine.frameTime);
            }

            // keys 6..15 stand for the digits 0..9
            bonusCount = (vx = Engine.findPressedKey()) == 6?0:(vx == 7?1:(vx == 8?2:(vx == 9?3:(vx == 10?4:(vx == 11?5:(vx == 12?6:(vx == 13?7:(vx == 14?8:(vx == 15?9:-1)))))))));
            // A tapped keypad id below 201 is stored, not applied at once. It is applied only
            // after confirmPending has been held for a few frames, so a single tap enters a single
            // digit. A tap on any id of 201 or above suppresses the digit for this frame.
            if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id < 201 && !Engine.confirmPending && keyDelay == 0 && hanoiSelection == -1) {
               Engine.confirmPending = true;
               hanoiSelection = bonusCount = Engine.currentEvent.id;
               Engine.resetInput();
            } else if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id >= 201) {
               bonusCount = -1;
            }

            // keyDelay goes up on the tap frame itself. It reaches 4 on the fourth frame, when the
            // held digit is released into bonusCount. The digit branches below skip input while
            // confirmPending is true.
            if(Engine.confirmPending && ++keyDelay > 3) {
               Engine.confirmPending = false;
               bonusCount = hanoiSelection;
               hanoiSelection = -1;
               keyDelay = 0;
            }

            // In mode 0, delete divides entered by 10, so 427 becomes 42. In mode 1 it clears the
            // last filled slot. The event is nulled so that the 304 press animation later in this
            // frame does not also start.
            if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 304 && typed > 0) {
               switch(digitMode) {
               case 0:
                  entered /= 10;
                  --typed;
                  break;
               case 1:
                  --typed;
                  digits[typed] = 0;
                  break;
               }

               Engine.currentEvent = null;
            }

            switch(digitMode) {
            case 0:
               // Mode 0 appends a digit while fewer than enteredCount are typed: entered 4 plus
               // digit 2 becomes 42. A leading zero is refused, so typed always equals the number
               // of digits in entered. When full, a new digit replaces the last one: 427 with 5
               // becomes 425.
               if(typed < enteredCount) {
                  if(bonusCount != -1 && !Engine.confirmPending) {
                     if(bonusCount == 0 && entered == 0) {
                        break sceneSwitch;
                     }

                     entered = entered * 10 + bonusCount;
                     ++typed;
                  }
               } else if(bonusCount != -1 && !Engine.confirmPending) {
                  entered = entered / 10 * 10 + bonusCount;
               }
               break;
            case 1:
               if(typed < enteredCount) {
                  if(bonusCount != -1 && !Engine.confirmPending) {
                     // reject digits that would give an invalid hour or minute
                     if(typed == 0 && bonusCount * 10 >= 24 || typed == 1 && digits[0] * 10 + bonusCount >= 24 || typed == 2 && bonusCount * 10 >= 60) {
                        break sceneSwitch;
                     }

                     digits[typed] = bonusCount;
                     ++typed;
                  }
               } else if(bonusCount != -1 && !Engine.confirmPending) {
                  // With all four time digits filled, each new digit overwrites the minute units.
                  digits[3] = bonusCount;
               }

               // Places the entry marker 40 pixels per typed digit from x 450, skipping one extra
               // slot after the hour digits. Typed counts 0, 1, 2 and 3 give x 450, 490, 570 and
               // 610. A count of 4 also gives 610.
               vx = typed;
               switch(vx) {
               case 2:
               case 3:
                  ++vx;
               default:
                  bonusButton.x = 450 + vx * 40;
                  bonusButton.y = 151;
               }
            }

            if(typed != 0) {
               canSubmit = true;
            } else {
               canSubmit = false;
            }
            break;
         case 2:
            if(Engine.currentEvent != null && Engine.currentEvent.id == 315) {
               if(Engine.isPaused && focusIndex == -1) {
                  // Maps the pointer to board coordinates by swapping axes. The board x comes from
                  // the pointer's y minus 145, and the board y comes from 480 minus the pointer's
                  // x, minus 88.
                  ax = 480 - Engine.pressX;
                  ay = Engine.pressY;
                  mx = ay - 145;
                  my = ax - 88;
                  // Walks the list from the front item, testing each item's offset hit box from
                  // hitBoxes. The walk ends on the first hit, or stops with -1 after the last
                  // item.
                  for(vx = groupStart; vx != -1; vx = items[vx].next.index) {
                     if(items[vx].x + hitBoxes[vx][0] <= mx && mx <= items[vx].x + hitBoxes[vx][0] + hitBoxes[vx][2] && items[vx].y + hitBoxes[vx][1] <= my && my <= items[vx].y + hitBoxes[vx][1] + hitBoxes[vx][3]) {
                        // A kind 7 item still ends the search when hit, but it is never picked or
                        // moved to the front.
                        if(items[vx].kind != 7) {
                           needsRedraw = true;
                           focusIndex = vx;
                           pressIndex = vx;
                           // move the picked item to the front of the list
                           if(items[vx].prev != null) {
                              if(items[vx].next != null) {
                                 items[vx].prev.next = items[vx].next;
                                 items[vx].next.prev = items[vx].prev;
                              } else {
                                 items[vx].prev.next = null;
                              }

                              items[vx].next = items[groupStart];
                              items[groupStart].prev = items[vx];
                              items[vx].prev = null;
                              groupStart = vx;
                           }
                        }
                        break;
                     }

                     if(items[vx].next == null) {
                        vx = -1;
                        break;
                     }
                  }

                  cursorX2 = mx;
                  cursorY2 = my;
               } else if(Engine.isGameOver && focusIndex != -1) {
                  ax = 480 - Engine.lastPointerX;
                  ay = Engine.lastPointerY;
                  mx = ay - 145;
                  my = ax - 88;
                  // Clamps the dragged item horizontally by kind. Kind 6 stops at 590 and other
                  // kinds outside 0, 3, 4 and 5 stop at 570. Kinds 0, 4 and 5 stop at 610 and kind
                  // 3 stops at 580. Every item stops at 15 on the left, and y is held between 65
                  // and 380.
                  if((vx = items[focusIndex].kind) != 0 && vx != 4 && vx != 5 && vx != 3) {
                     if(mx <= 15) {
                        mx = 15;
                     } else if(mx >= 690 - (vx != 1 && vx == 6?100:120)) {
                        mx = 690 - (vx != 1 && vx == 6?100:120);
                     }
                  } else if(mx <= 15) {
                     mx = 15;
                  } else if(mx >= 690 - (vx != 3?80:110)) {
                     mx = 690 - (vx != 3?80:110);
                  }

                  if(my <= 65) {
                     my = 65;
                  } else if(my >= 380) {
                     my = 380;
                  }

                  items[focusIndex].x = mx;
                  items[focusIndex].y = my;
                  cursorX2 = mx;
                  cursorY2 = my;
               } else if(Engine.firePressed && focusIndex != -1) {
                  ax = 480 - Engine.lastPointerX;
                  ay = Engine.lastPointerY;
                  mx = ay - 145;
                  my = ax - 88;
                  if(mx <= 30) {
                     mx = 30;
                  } else if(mx >= 690) {
                     mx = 690;
                  }

                  if(my - 50 <= 30) {
                     my = 80;
                  } else if(my - 50 >= 330) {
                     my = 380;
                  }

                  if(Math.abs(Engine.lastPointerX - Engine.pressX) < 10 && Math.abs(Engine.lastPointerY - Engine.pressY) < 10) {
                     mx = items[focusIndex].x;
                     my = items[focusIndex].y;
                  } else {
                     items[focusIndex].x = mx;
                     items[focusIndex].y = my - 60;
                  }

                  cursorX2 = mx;
                  cursorY2 = my;
                  pressIndex = focusIndex;
                  focusIndex = -1;
                  needsRedraw = true;
               }
            } else if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 318) {
               // Area 318 picks an item the same way as area 315 but does not set needsRedraw.
               // found records whether any item was hit.
               boolean found = false;
               ax = 480 - Engine.pressX;
               ay = Engine.pressY;
               mx = ay - 145;
               my = ax - 88;

               for(vx = groupStart; vx != -1; vx = items[vx].next.index) {
                  if(items[vx].x + hitBoxes[vx][0] <= mx && mx <= items[vx].x + hitBoxes[vx][0] + hitBoxes[vx][2] && items[vx].y + hitBoxes[vx][1] <= my && my <= items[vx].y + hitBoxes[vx][1] + hitBoxes[vx][3]) {
                     if(items[vx].kind != 7) {
                        focusIndex = vx;
                        pressIndex = vx;
                        if(items[vx].prev != null) {
                           if(items[vx].next != null) {
                              items[vx].prev.next = items[vx].next;
                              items[vx].next.prev = items[vx].prev;
                           } else {
                              items[vx].prev.next = null;
                           }

                           items[vx].next = items[groupStart];
                           items[groupStart].prev = items[vx];
                           items[vx].prev = null;
                           groupStart = vx;
                        }
                     }

                     found = true;
                     break;
                  }

                  if(items[vx].next == null) {
                     vx = -1;
                     break;
                  }
               }

               cursorX2 = mx;
               cursorY2 = my;
               // tapping empty space rotates the last used item
               if(!found && pressIndex != -1) {
                  // Rotates in 45-degree steps, wrapping through modulo 360, so 315 becomes 0.
                  items[pressIndex].angle = (items[pressIndex].angle + 45) % 360;
               }
            }

            if(focusIndex != -1) {
               canSubmit = true;
            }

            // Once the 304 press animation started by this scene has finished, the scene is reset
            // through resetSlots2 and the animation is dropped.
            if(dialogPending && transition != null && transition.isFinished()) {
               resetSlots2();
               dialogPending = false;
               transition = null;
               Engine.currentEvent = null;
               needsRedraw = true;
            }
            break;
         case 3:
            // Only the selected item's sprite animates.
            for(vx = 0; vx < columnCount; ++vx) {
               if(vx == activeItem) {
                  items[vx].sprite.advance(Engine.frameTime);
               }
            }

            // Keys 7 to 10 or taps on ids 332 to 335 select items 0 to 3, start the selected
            // item's animation and allow submitting.
            if((vx = Engine.findPressedKey()) == 7 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 332) {
               activeItem = 0;
               items[0].sprite.setFrame(2, 1);
               canSubmit = true;
               Engine.currentEvent = null;
            } else if(vx == 8 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 333) {
               activeItem = 1;
               items[1].sprite.setFrame(2, 1);
               canSubmit = true;
               Engine.currentEvent = null;
            } else if(vx == 9 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 334) {
               activeItem = 2;
               items[2].sprite.setFrame(2, 1);
               canSubmit = true;
               Engine.currentEvent = null;
            } else if(vx == 10 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 335) {
               activeItem = 3;
               items[3].sprite.setFrame(2, 1);
               canSubmit = true;
               Engine.currentEvent = null;
            }

            // In modes other than 0, the selection is dropped when Actor.hitRect reports a hit on
            // another item's 295x70 rectangle while no menu is shown.
            if(activeItem != -1) {
               for(vx = 0; vx < columnCount; ++vx) {
                  if(Actor.hitRect(items[vx].x - 5, items[vx].y, 295, 70) && menuPhase == 0 && mode != 0 && activeItem != vx) {
                     activeItem = -1;
                  }
               }
            } else if(mode != 0) {
               canSubmit = false;
            }

            if(dialogPending && transition != null && transition.isFinished()) {
               clearSelection();
               dialogPending = false;
               transition = null;
               Engine.currentEvent = null;
            }
            break;
         case 4:
            if(selectedIndex != -1) {
               items[selectedIndex].sprite.advance(Engine.frameTime);
            }

            // Keys 7 to 9 or taps on 312 to 314 choose a container, but only while selectedIndex
            // is -1.
            if((vx = Engine.findPressedKey()) == 7 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 312) {
               if(selectedIndex == -1) {
                  selectedSlot = 0;
               }

               canSubmit = true;
               Engine.currentEvent = null;
            } else if(vx == 8 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 313) {
               if(selectedIndex == -1) {
                  selectedSlot = 1;
               }

               canSubmit = true;
               Engine.currentEvent = null;
            } else if(vx == 9 || Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 314) {
               if(selectedIndex == -1) {
                  selectedSlot = 2;
               }

               canSubmit = true;
               Engine.currentEvent = null;
            }

            if(dialogPending && transition != null && transition.isFinished()) {
               resetPreview();
               dialogPending = false;
               transition = null;
               Engine.currentEvent = null;
            }

            // Selection takes two steps. The first pick lifts a non-empty container. Picking it
            // again puts it back at height 260. Picking a different container that is not full
            // makes that container the pour target and counts a move in bonusPos, which is capped
            // at 99.
            if(selectedSlot != -1) {
               if(pendingSlot == -1) {
                  if(flagsB[selectedSlot] == 0) {
                     break;
                  }

                  // lift the chosen container
                  pendingSlot = selectedSlot;
                  // Raises the chosen container 60 pixels above where it stood.
                  menuPositions[selectedSlot][1] = menuPositions[pendingSlot][1] - 60;
                  selectedSlot = -1;
               } else if(pendingSlot2 == -1) {
                  if(selectedSlot == pendingSlot) {
                     menuPositions[pendingSlot][1] = 260;
                     pendingSlot = -1;
                  } else if(flagsB[selectedSlot] != endPos[selectedSlot]) {
                     pendingSlot2 = selectedSlot;
                     if(++bonusPos > 99) {
                        bonusPos = 99;
                     }

                     moveMade = true;
                     moveDelay = 100;
                     frameDelay = 40;
                  }

                  selectedSlot = -1;
               }
            }

            // pour from the lifted container into the target one
            if(pendingSlot != -1 && pendingSlot2 != -1) {
               menuPositions[pendingSlot][1] = 260;
               // Example: source fill 5 and target capacity 3 with fill 1 gives space 2, so the
               // target ends at 3 and the source at 3. A source fill of 2 fits completely, which
               // empties the source.
               int space = endPos[pendingSlot2] - flagsB[pendingSlot2];
               if(flagsB[pendingSlot] <= space) {
                  flagsB[pendingSlot2] = flagsB[pendingSlot2] + flagsB[pendingSlot];
                  flagsB[pendingSlot] = 0;
               } else {
                  flagsB[pendingSlot2] = endPos[pendingSlot2];
                  flagsB[pendingSlot] = flagsB[pendingSlot] - space;
               }

               selectedIndex = pendingSlot;
               // The pour sprite is placed beside the target on the side facing the source, and is
               // flipped when the source is to the right. Its height comes from the target's
               // capacity: capacity 5 uses fillHeights[4] = 118, so y = target y - 118 + 25.
               if(pendingSlot > pendingSlot2) {
                  items[selectedIndex].sprite.x = menuPositions[pendingSlot2][0] + 70 + 15;
                  items[selectedIndex].sprite.y = menuPositions[pendingSlot2][1] - fillHeights[endPos[pendingSlot2] - 1] + 25;
                  items[selectedIndex].sprite.flip = 1;
               } else {
                  items[selectedIndex].sprite.x = menuPositions[pendingSlot2][0] - 70 - 15;
                  items[selectedIndex].sprite.y = menuPositions[pendingSlot2][1] - fillHeights[endPos[pendingSlot2] - 1] + 25;
                  items[selectedIndex].sprite.flip = 0;
               }

               // The sprite frame is 10 plus the source capacity minus 1. The source and target
               // are then cleared so the next pick starts a new pour.
               items[selectedIndex].sprite.setFrame(10 + endPos[selectedIndex] - 1, 1);
               pendingSlot2 = -1;
               pendingSlot = -1;
            }

            // let the lifted container bob up and down
            if(selectedSlot == -1 && pendingSlot != -1 && pendingSlot2 == -1) {
               // The rest height is 215. The container rises 2 pixels a frame until y drops below
               // 205, then sinks until y passes 225, then repeats.
               slotRest = 215;
               menuPositions[pendingSlot][1] -= bobSpeed;
               if(slotRest - menuPositions[pendingSlot][1] > 10) {
                  bobSpeed = -2;
               }

               if(slotRest - menuPositions[pendingSlot][1] < -10) {
                  bobSpeed = 2;
               }
            }

            // With altSlot 0, containers 0 and 1 must both hold targetValue; with any other
            // altSlot, only container 0 must. finishDelay counts consecutive frames in which this
            // holds, and the level is marked complete once it exceeds 15, setting the same flags as
            // the 303 button.
            if(!(altSlot == 0 && flagsB[0] == targetValue && flagsB[1] == targetValue || altSlot > 0 && flagsB[0] == targetValue)) {
               finishDelay = 0;
            } else if(++finishDelay > 15) {
               state = 8;
               bonusPending = true;
               finished2 = true;
               levelComplete = false;
               ended = false;
               Engine.currentEvent = null;
               Engine.exitRequested = true;
            }
            break;
         case 5:
            if(Engine.currentEvent != null && Engine.currentEvent.id == 315) {
               if(Engine.isPaused && columnX == -1) {
                  // Pointer mapping for blocks: block x is compared with the pointer's y minus 50,
                  // and block y with 480 minus the pointer's x, minus 110.
                  ax = 480 - Engine.pressX;
                  ay = Engine.pressY;
                  mx = 35;
                  my = 35;

                  // The grab tolerance depends on the block's angle: 35x60 for angle 0 and 70x35
                  // for angle 2.
                  for(vx = 0; vx < activeBlock; ++vx) {
                     if(items[vx].angle == 0) {
                        mx = 35;
                        my = 60;
                     } else if(items[vx].angle == 2) {
                        mx = 70;
                        my = 35;
                     }

                     if(Math.abs(items[vx].x - (ay - 50)) < mx && Math.abs(items[vx].y - (ax - 110)) < my) {
                        // A kind 1 block stops the search and is never picked up.
                        if(items[vx].kind == 1) {
                           break;
                        }

                        // When a block other than the last dropped one is picked, the counter goes
                        // up, and it stays up only if the block sat exactly on its target pose.
                        // That case also sets moveMade and the move delays.
                        if(rowEnd != vx) {
                           ++currentBlock;
                           if(items[vx].x == items[vx + activeBlock].x && items[vx].y == items[vx + activeBlock].y && items[vx].angle == items[vx + activeBlock].angle) {
                              moveMade = true;
                              moveDelay = 100;
                              frameDelay = 40;
                           } else {
                              --currentBlock;
                           }
                        }

                        // The drag starts only while the counter is at most boardOriginX. The grab
                        // point is stored with a 30-pixel vertical offset in dragY.
                        if(currentBlock <= boardOriginX) {
                           columnX = vx;
                           blockX = ay - 50;
                           blockY = ax - 110;
                           dragX = 0;
                           dragY = 30;
                           break;
                        }

                        // A refused pickup shows the hint, restarts its timer and undoes the
                        // counter increment.
                        moveMade = false;
                        if(!hintShown) {
                           hintShown = true;
                        }

                        hintTimer = 0;
                        --currentBlock;
                     }
                  }
               } else if(Engine.isGameOver && columnX != -1) {
                  ax = 480 - Engine.lastPointerX;
                  ay = Engine.lastPointerY - 50;
                  mx = ax - 110;
                  int angle = items[columnX].angle;
                  // Drag limits depend on the angle: the left edge is 35 for angle 0 and 105
                  // otherwise, and the right edge is 670. Movement under 17 pixels on both axes
                  // keeps the block in place.
                  if(ay + 20 <= (angle != 0?105:35)) {
                     ay = (angle != 0?105:35) - 20;
                  } else if(ay >= 670) {
                     ay = 670;
                  }

                  if(mx <= (angle == 0?35:-60) + dragY) {
                     mx = (angle == 0?35:-60) + dragY;
                  } else if(mx >= 350 - (angle == 0?70:35) + dragY) {
                     mx = 350 - (angle == 0?70:35) + dragY;
                  }

                  if(Math.abs(Engine.lastPointerX - Engine.pressX) < 17 && Math.abs(Engine.lastPointerY - Engine.pressY) < 17) {
                     ay = items[columnX].x;
                     mx = items[columnX].y;
                  }

                  items[columnX].x = ay;
                  items[columnX].y = mx;
                  blockX = ay;
                  blockY = mx;
               } else if(Engine.firePressed && columnX != -1) {
                  ax = 480 - Engine.lastPointerX;
                  ay = Engine.lastPointerY - 50;
                  mx = ax - 110 - dragY;
                  vx = items[columnX].angle;
                  if(ay + 22 <= (vx != 0?105:35)) {
                     ay = (vx != 0?105:35) - 22;
                  } else if(ay >= 670) {
                     ay = 670;
                  }

                  if(mx <= (vx == 0?35:0)) {
                     mx = vx == 0?35:0;
                  } else if(mx >= 350 - (vx == 0?70:17)) {
                     mx = 350 - (vx == 0?70:17);
                  }

                  if(Math.abs(Engine.lastPointerX - Engine.pressX) < 17 && Math.abs(Engine.lastPointerY - Engine.pressY) < 17) {
                     ay = items[columnX].x;
                     mx = items[columnX].y;
                  }

                  items[columnX].x = ay;
                  items[columnX].y = mx;
                  blockX = ay;
                  blockY = mx;
                  rowEndOld = rowEnd;
                  rowEnd = columnX;
                  columnX = -1;
                  // snap the block onto its target when dropped close enough
                  if(ay < items[rowEnd + activeBlock].x + 15 && ay > items[rowEnd + activeBlock].x - 15 && mx < items[rowEnd + activeBlock].y + 15 && mx > items[rowEnd + activeBlock].y - 15 && items[rowEnd].angle == items[rowEnd + activeBlock].angle) {
                     items[rowEnd].x = items[rowEnd + activeBlock].x;
                     items[rowEnd].y = items[rowEnd + activeBlock].y;
                     moveMade = true;
                     moveDelay = 100;
                     frameDelay = 40;
                     --currentBlock;
                     rowEndOld = rowEnd;
                     rowEnd = -1;
                  }
               }
            } else if(columnX != -1 && (Engine.isGameOver || Engine.firePressed)) {
               ax = 480 - Engine.lastPointerX;
               ay = Engine.lastPointerY - 50;
               mx = ax - 110 - dragY;
               if(ay <= (items[columnX].angle != 0?105:35)) {
                  ay = items[columnX].angle != 0?105:35;
               } else if(ay >= 670) {
                  ay = 670;
               }

               if(mx <= 35) {
                  mx = 35;
               } else if(mx >= 280) {
                  mx = 280;
               }

               if(Engine.firePressed) {
                  items[columnX].x = ay;
                  items[columnX].y = mx;
                  rowEndOld = rowEnd;
                  rowEnd = columnX;
                  columnX = -1;
               }
            }

            if(columnX != -1) {
               canSubmit = true;
            }

            // Once the 304 press animation finishes, copyRowsBack restores the scene and the
            // animation is dropped.
            if(dialogPending && transition != null && transition.isFinished()) {
               copyRowsBack();
               dialogPending = false;
               transition = null;
               Engine.currentEvent = null;
            }

            // The refusal hint hides again once the timer goes past 20 frames.
            if(hintShown && ++hintTimer > 20) {
               hintShown = false;
               hintTimer = 0;
            }
            break;
         case 6:
            // The remaining scenes use their own update methods. Scene numbers without a case,
            // such as 20, 26 and 30, do nothing here.
            updateItems();
            break;
         case 7:
            updateDrawing();
            break;
         case 8:
            handleSlotPick();
            break;
         case 9:
            handleColumnInput();
            break;
         case 10:
            updateTowers();
            break;
         case 11:
            updateSlideGrid();
            break;
         case 12:
            handleInput();
            break;
         case 13:
            updateCounter();
            break;
         case 14:
            updateLightGrid();
            break;
         case 15:
            handleGridInput();
            break;
         case 16:
            updateBoard2();
            break;
         case 17:
            updateBoard();
            break;
         case 18:
            updateLevel();
            break;
         case 19:
            updateSlidingBoard();
            break;
         case 21:
            updatePathPuzzle();
            break;
         case 22:
            updateList();
            break;
         case 23:
            updateTileGrid();
            break;
         case 24:
            updateTileGrid2();
            break;
         case 25:
            updateLinkPuzzle();
            break;
         case 27:
            updateColorLinks();
            break;
         case 28:
            updateCounts();
            break;
         case 29:
            updateBoard3();
            break;
         case 31:
            updateDragGrid();
            break;
         case 32:
            updateTargetBoard();
            break;
         case 33:
            updateFlash();
            break;
         case 34:
            updateWidePanel();
            break;
         default:
            break;
         }

         // start the press animation of the bottom buttons
         if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 304 && !dialogPending) {
            dialogPending = true;
            transition = new Sprite(Engine.sprites[76], 0, 0);
            transition.setFrame(8, 1);
            transition.x = 420;
            transition.y = 402;
            Engine.resetInput();
         } else if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 202 && !confirmShown) {
            confirmShown = true;
            confirmAnim = new Sprite(Engine.sprites[76], 0, 0);
            confirmAnim.setFrame(5, 1);
            confirmAnim.x = 1;
            confirmAnim.y = 404;
            Engine.resetInput();
         } else if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 303 && !popupVisible && itemFlags[level][6] == 0 && canSubmit) {
            popupVisible = true;
            musicButton = new Sprite(Engine.sprites[76], 0, 0);
            musicButton.setFrame(7, 1);
            musicButton.x = 665;
            musicButton.y = 404;
            Engine.resetInput();
         } else if(Engine.firePressed && Engine.currentEvent != null && Engine.currentEvent.id == 305 && !confirmStarted) {
            confirmStarted = true;
            confirmAnim2 = new Sprite(Engine.sprites[76], 0, 0);
            confirmAnim2.setFrame(15, 1);
            confirmAnim2.x = 160;
            confirmAnim2.y = 410;
            Engine.resetInput();
         }

         // Each running press animation advances every frame until its completion check below
         // clears it.
         if(dialogPending) {
            transition.advance(Engine.frameTime);
         }

         if(confirmShown) {
            confirmAnim.advance(Engine.frameTime);
         }

         if(popupVisible) {
            musicButton.advance(Engine.frameTime);
         }

         if(confirmStarted) {
            confirmAnim2.advance(Engine.frameTime);
         }

         // When the 202 animation ends, the code switches to state 4, clears the pending engine
         // action and requests a region rebuild.
         if(confirmShown && confirmAnim != null && confirmAnim.isFinished()) {
            completedSteps = 4;
            state = 4;
            Engine.currentEvent = null;
            confirmShown = false;
            confirmAnim = null;
            Engine.clearPendingAction();
            Engine.exitRequested = true;
         }

         // When the 305 animation ends, menuPhase becomes 2, so following frames go to updateMenu.
         // menuPhase - 2 + 1 is 1, so inBonus is set only when count is below 1.
         if(confirmStarted && confirmAnim2 != null && confirmAnim2.isFinished()) {
            hanoiStart = 2;
            menuPhase = 2;
            if(count < menuPhase - 2 + 1) {
               inBonus = true;
            } else {
               inBonus = false;
            }

            confirmStarted = false;
            confirmAnim2 = null;
            Engine.currentEvent = null;
            Engine.exitRequested = true;
            gameDone = true;
         }

         // When the 303 animation ends, the code sets the same completion flags as the container
         // win, resets idleFrames and calls Engine.releaseDevice before requesting a rebuild.
         if(popupVisible && musicButton != null && musicButton.isFinished()) {
            state = 8;
            bonusPending = true;
            finished2 = true;
            levelComplete = false;
            ended = false;
            idleFrames = 0;
            Engine.releaseDevice();
            Engine.currentEvent = null;
            popupVisible = false;
            musicButton = null;
            Engine.exitRequested = true;
         }

         // repeated taps on the corner area finish the scene
         if(Engine.firePressed && Engine.currentEvent != null && Engine.unlocked && Engine.currentEvent.id == 311) {
            if(++Engine.cheatIndexC > 5) {
               Engine.cheatIndexC = 0;
               finishing = true;
               state = 8;
               bonusPending = true;
               finished2 = true;
               levelComplete = false;
               ended = false;
            }

            Engine.currentEvent = null;
            Engine.exitRequested = true;
         }
      }
   }

}
