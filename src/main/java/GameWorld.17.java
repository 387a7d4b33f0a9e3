/**
 * Runs three touch puzzles on shared static state. In the stroke puzzle, touches snap to grid
 * intersections and build a polyline with a limited number of bends. In the cut puzzle, dragged
 * lines that slice a polygon record pairs of crossing points. In the colouring puzzle, a chosen
 * answer button paints the tapped polygon. Each puzzle has a reset, an update that reads pointer
 * and event fields from GameCanvas, and draw routines. Every update sets dirty2 after input and
 * resets its own puzzle once a pending popup animation finishes. Touch positions are rotated, so
 * screen y is 240 minus the pointer's x.
 */
final class GameWorld implements GameData {
   public static int score;
   public static int boardIndex;
   private static boolean finished2;
   public static int bestScore;
   private static Sprite[] sprites;
   private static Animation popup;
   private static boolean dialogPending;
   private static boolean dirty2;
   private static int bottomBorder;
   private static boolean moved;
   private static int levelUpCount;
   private static int finished;
   private static int baseCount;
   private static int baseX;
   private static int bossCount;
   private static int bossX;
   private static int bossY;
   private static int bestTimes;
   private static int bonus2;
   private static int bonus;
   private static int columnTrackX;
   private static int columnSpriteCount;
   /**
    * Sixteen entries for the 4x4 board drawn by drawHud; values 1 to 3 pick a fill colour and 0
    * picks the empty colour.
    */
   private static int[] cellStates;
   private static int cursorStepX;
   private static int cursorMaxY;
   private static int cursorLimitX;
   private static int cellRadius2;
   private static int cellSpacing2;
   /**
    * Read per row by drawHud; a zero entry gives that row's circle a different colour.
    */
   private static int[] nbrX;
   private static int countA;
   private static int countB;
   private static int limitB;
   /**
    * Stroke points in order, with x in [i][0] and y in [i][1]; choiceLevel counts the entries in
    * use.
    */
   private static int[][] layoutGrid;
   private static int choiceLevel;
   /**
    * Bends still allowed for the stroke, recomputed at the end of every updateStroke call.
    */
   private static int choiceBase;
   private static boolean isOverlayOn;
   private static int blockTimer;
   private static int overlayCount;
   private static int overlayIndex;
   private static int baseX2;
   private static int baseY2;
   private static int maxPointsPerStroke;
   private static int cell;
   private static int cells;
   private static int turnLimit;
   private static int bossHp;
   private static int bossMaxHp;
   private static int bossPhase;
   private static boolean dragging;
   private static boolean isBossDead;
   private static int bossTimer;
   /**
    * Cut endpoints in pairs, with bossMaxHp counting the stored entries (at most 6, so three
    * cuts).
    */
   private static int[][] bossRows;
   private static int bossCount2;
   private static int bossSpeed;
   private static int bossDir;
   private static int bossCooldown;
   private static int[][] bossGrid;
   private static int crossX;
   private static int crossY;
   /**
    * Per-edge crossing counts for the current polygon GameData.hpPolygons[bossHp].
    */
   private static int[] bossArrA;
   /**
    * Per answer polygon, the chosen answer index or -1 when the polygon is uncoloured.
    */
   private static int[] answerChoice;
   private static int bossTick;
   private static int bossFlag;
   private static int bossMark;

   /**
    * Each cell is placed by its index: index 6 gives column 6 % 4 = 2 and row 6 / 4 = 1, offset
    * from (cursorMaxY, cursorLimitX) by cellSpacing2 per step. A state outside 1 to 3 adds no
    * setColor call, so the cell keeps the previous colour.
    */
   private static void drawHud() {
      for(int cellIndex = 0; cellIndex < 16; ++cellIndex) {
         if(cellStates[cellIndex] == 0) {
            GameCanvas.setColor(0);
         } else {
            switch(cellStates[cellIndex]) {
            case 1:
               GameCanvas.setColor(65535);
               break;
            case 2:
               GameCanvas.setColor(22015);
               break;
            case 3:
               GameCanvas.setColor(16716032);
            }
         }

         GameCanvas.fillArc(cursorMaxY + cellSpacing2 * (cellIndex % 4), cursorLimitX + cellSpacing2 * (cellIndex / 4), cellRadius2, cellRadius2, 0, 360);
      }

      // The highlight at (countA, countB) is drawn only when both values are valid board
      // coordinates from 0 to 3.
      if(countA >= 0 && countA < 4 && countB >= 0 && countB < 4) {
         GameCanvas.setColor(16776960);
         GameCanvas.fillArc(cursorMaxY + cellSpacing2 * countA, cursorLimitX + cellSpacing2 * countB, cellRadius2, cellRadius2, 0, 360);
      }

      // Draws one labelled circle per row at x 140, spaced 30 pixels apart starting at y 160; the
      // extra circle and the Times text belong to the first pass.
      for(int row = 0; row < 4; ++row) {
         if(row == 0) {
            GameCanvas.setColor(15728640);
            GameCanvas.fillArc(cursorStepX, 160, 30, 30, 0, 360);
         }

         GameCanvas.setColor(0);
         GameCanvas.drawString("Times: " + limitB, 90, 210, 20);
         if(nbrX[row] == 0) {
            GameCanvas.setColor(15728640);
         } else {
            GameCanvas.setColor(0);
         }

         GameCanvas.fillArc(140, 160 + row * 30, 30, 30, 0, 360);
         GameCanvas.setColor(16777215);
         GameCanvas.drawString("" + row, 150, 170 + row * 30, 20);
      }

   }

   /**
    * Clears the stroke to zero points, which makes drawStrokeLines draw nothing; the layoutGrid
    * contents are left as they are.
    */
   private static void resetStroke() {
      choiceLevel = 0;
      dirty2 = false;
      isOverlayOn = false;
   }

   /**
    * Steps run in this order: snap the touch to an intersection, then undo, extend or append a
    * point, then recount the bends into choiceBase. Because choiceBase is recomputed only after
    * the input step, a new bend is checked against the count from the previous call.
    */
   private static void updateStroke() {
      strokeInput: {
         if(GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 353 && GameCanvas.currentEvent.contains(GameCanvas.pointerX, GameCanvas.cameraOffset)) {
            int rawX = GameCanvas.pointerX;
            int touchX = GameCanvas.cameraOffset;
            int touchY = 240 - rawX;
            // Example with cell 40 and baseX2 20: touchX 95 gives offset 35 in column 1, and 35 +
            // 12 >= 40 snaps x to 20 + 40 * 2 = 100. touchX 75 gives offset 15, which is too far
            // from either line, so the touch is ignored.
            int offsetX = (touchX - baseX2) % cell;
            int offsetY = (touchY - baseY2) % cell;
            int column = (touchX - baseX2) / cell;
            int row = (touchY - baseY2) / cell;
            boolean snapped = false;
            // snap only when the touch lies within 12 pixels of a grid intersection
            if((offsetX <= 12 || offsetX + 12 >= cell) && (offsetY <= 12 || offsetY + 12 >= cell)) {
               if(offsetX <= 12) {
                  overlayCount = baseX2 + cell * column;
               }

               if(offsetX + 12 >= cell) {
                  overlayCount = baseX2 + cell * (column + 1);
               }

               if(offsetY <= 12) {
                  overlayIndex = baseY2 + cell * row;
               }

               if(offsetY + 12 >= cell) {
                  overlayIndex = baseY2 + cell * (row + 1);
               }

               snapped = true;
            }

            if(snapped) {
               dirty2 = true;
               int pointX = overlayCount;
               int pointY = overlayIndex;
               // Undo and extend always work; a new point is appended only while one slot
               // remains spare below maxPointsPerStroke.
               if(choiceLevel > 0 || choiceLevel < maxPointsPerStroke - 1) {
                  if(choiceLevel == 0) {
                     layoutGrid[0][0] = pointX;
                     layoutGrid[0][1] = pointY;
                     ++choiceLevel;
                  } else if(choiceLevel > 0) {
                     // Touching the point just added again changes nothing, which keeps duplicate
                     // points out of the stroke.
                     if(layoutGrid[choiceLevel - 1][0] != pointX || layoutGrid[choiceLevel - 1][1] != pointY) {
                        if(choiceLevel >= 2) {
                           // going back to the previous point undoes the last segment
                           if(layoutGrid[choiceLevel - 2][0] == pointX && layoutGrid[choiceLevel - 2][1] == pointY) {
                              layoutGrid[choiceLevel - 1][0] = -1;
                              layoutGrid[choiceLevel - 1][1] = -1;
                              --choiceLevel;
                              break strokeInput;
                           }

                           // a point in line with the last segment extends it
                           if(isCollinear(pointX, pointY, layoutGrid[choiceLevel - 2][0], layoutGrid[choiceLevel - 2][1], layoutGrid[choiceLevel - 1][0], layoutGrid[choiceLevel - 1][1])) {
                              layoutGrid[choiceLevel - 1][0] = pointX;
                              layoutGrid[choiceLevel - 1][1] = pointY;
                              break strokeInput;
                           }
                        }

                        // When a point would add a bend and no turns remain, it is refused; in the
                        // final stage or bonus mode a warning overlay is also shown.
                        if(choiceBase <= 0) {
                           if(GameCanvas.isFinalStage || GameCanvas.bonusActive) {
                              isOverlayOn = true;
                           }
                        } else if(choiceLevel < maxPointsPerStroke - 1) {
                           layoutGrid[choiceLevel][0] = pointX;
                           layoutGrid[choiceLevel][1] = pointY;
                           ++choiceLevel;
                        }
                     }
                  } else {
                     ++choiceLevel;
                  }
               }
            }
         }
      }

      // every bend in the stroke uses up one of the allowed turns
      choiceBase = turnLimit - 1;
      if(choiceLevel >= 3) {
         for(int pointIndex = 1; pointIndex < choiceLevel - 1; ++pointIndex) {
            if(!isCollinear(layoutGrid[pointIndex][0], layoutGrid[pointIndex][1], layoutGrid[pointIndex - 1][0], layoutGrid[pointIndex - 1][1], layoutGrid[pointIndex + 1][0], layoutGrid[pointIndex + 1][1])) {
               --choiceBase;
            }
         }
      }

      // After the popup animation ends, the puzzle restarts, and the current event is dropped so
      // it is not handled twice.
      if(dialogPending && popup != null && popup.isFinished()) {
         resetStroke();
         dialogPending = false;
         popup = null;
         GameCanvas.currentEvent = null;
      }

      // The warning overlay stays up for about ten update calls and then clears itself.
      if(isOverlayOn && ++blockTimer > 10) {
         blockTimer = 0;
         isOverlayOn = false;
      }

   }

   /**
    * Sprites are placed one cell in from the base, at baseX2 + cell * (column + 1). The outer ring
    * uses frame 1 and the interior uses frame 0; with cells 5, columns and rows 0 and 4 form the
    * ring.
    */
   private static void drawCellGrid() {
      for(int column = 0; column < cells; ++column) {
         for(int row = 0; row < cells; ++row) {
            int frame;
            if(column > 0 && column < cells - 1 && row > 0 && row < cells - 1) {
               frame = 0;
            } else {
               frame = 1;
            }

            GameCanvas.spriteSheets[104].drawFrame(GameCanvas.screenGraphics, frame, baseX2 + cell * (column + 1), baseY2 + cell * (row + 1), 0);
         }
      }

   }

   /**
    * Draws each of the choiceLevel - 1 segments five times, shifted one pixel in each direction,
    * to make a line about three pixels wide.
    */
   private static void drawStrokeLines() {
      if(choiceLevel >= 1) {
         for(int pointIndex = 0; pointIndex < choiceLevel - 1; ++pointIndex) {
            GameCanvas.setColor(16711680);
            GameCanvas.drawLine(layoutGrid[pointIndex][0] - 1, layoutGrid[pointIndex][1], layoutGrid[pointIndex + 1][0] - 1, layoutGrid[pointIndex + 1][1]);
            GameCanvas.drawLine(layoutGrid[pointIndex][0], layoutGrid[pointIndex][1] - 1, layoutGrid[pointIndex + 1][0], layoutGrid[pointIndex + 1][1] - 1);
            GameCanvas.drawLine(layoutGrid[pointIndex][0], layoutGrid[pointIndex][1], layoutGrid[pointIndex + 1][0], layoutGrid[pointIndex + 1][1]);
            GameCanvas.drawLine(layoutGrid[pointIndex][0], layoutGrid[pointIndex][1] + 1, layoutGrid[pointIndex + 1][0], layoutGrid[pointIndex + 1][1] + 1);
            GameCanvas.drawLine(layoutGrid[pointIndex][0] + 1, layoutGrid[pointIndex][1], layoutGrid[pointIndex + 1][0] + 1, layoutGrid[pointIndex + 1][1]);
         }
      }

   }

   /**
    * Tests whether the cross product is zero. For example, (0,0), (2,2) and (4,4) give 2*4 - 4*2 =
    * 0.
    */
   private static boolean isCollinear(int x1, int y1, int x2, int y2, int x3, int y3) {
      return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0;
   }

   /**
    * The bossRows loop must run before bossMaxHp is zeroed, because its bound is the old point
    * count.
    */
   private static void resetCuts() {
      for(int pointIndex = 0; pointIndex < bossMaxHp; ++pointIndex) {
         bossRows[pointIndex][0] = -1;
         bossRows[pointIndex][1] = -1;
      }

      if(bossArrA != null) {
         for(int edge = 0; edge < GameData.hpPolygons[bossHp].length; ++edge) {
            bossArrA[edge] = 0;
         }
      }

      dragging = false;
      isBossDead = false;
      bottomBorder = 100;
      bossMaxHp = 0;
      bossPhase = 0;
      dirty2 = false;
   }

   /**
    * The current pointer is stored in bossDir (x) and bossCooldown (y) on every call so the drag
    * preview follows it. A press event in the final stage stores the drag start in bossCount2 and
    * bossSpeed.
    */
   private static void updateCuts() {
      bossCooldown = 240 - GameCanvas.pointerX;
      bossDir = GameCanvas.cameraOffset;
      if(GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 357) {
         dirty2 = true;
         if(GameCanvas.isFinalStage) {
            dragging = true;
            bossSpeed = 240 - GameCanvas.pressX;
            bossCount2 = GameCanvas.pressY;
         }
      }

      // When fireHeld is set, the drag is finished. With six points already stored, the cut is
      // refused and the message flag is raised. Otherwise a cut counts only if it properly crosses
      // exactly two polygon edges.
      if(GameCanvas.fireHeld) {
         dragging = false;
         if(GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 357 && GameCanvas.currentEvent.contains(GameCanvas.pressX, GameCanvas.pressY)) {
            int hitCount = 0;
            int[][] hits = new int[2][2];
            if(bossMaxHp >= 6) {
               isBossDead = true;
            } else if(bossCount2 != -1 && bossCount2 != -1) {
               int lastEdge = -1;

               for(int edge = 0; edge < GameData.hpPolygons[bossHp].length; ++edge) {
                  int nextEdge = (edge + 1) % GameData.hpPolygons[bossHp].length;
                  if(isSegmentHit(bossCount2, bossSpeed, bossDir, bossCooldown, GameData.hpPolygons[bossHp][edge][0], GameData.hpPolygons[bossHp][edge][1], GameData.hpPolygons[bossHp][nextEdge][0], GameData.hpPolygons[bossHp][nextEdge][1])) {
                     int x1 = bossCount2;
                     int y1 = bossSpeed;
                     int x2 = bossDir;
                     int y2 = bossCooldown;
                     int x3 = GameData.hpPolygons[bossHp][edge][0];
                     int y3 = GameData.hpPolygons[bossHp][edge][1];
                     int x4 = GameData.hpPolygons[bossHp][nextEdge][0];
                     int y4 = GameData.hpPolygons[bossHp][nextEdge][1];
                     // intersection point of the cut line with this polygon edge
                     crossX = ((x2 - x1) * (x3 - x4) * (y3 - y1) - x3 * (x2 - x1) * (y3 - y4) + x1 * (y2 - y1) * (x3 - x4)) / ((y2 - y1) * (x3 - x4) - (x2 - x1) * (y3 - y4));
                     crossY = ((y2 - y1) * (y3 - y4) * (x3 - x1) - y3 * (y2 - y1) * (x3 - x4) + y1 * (x2 - x1) * (y3 - y4)) / ((x2 - x1) * (y3 - y4) - (y2 - y1) * (x3 - x4));
                     ++hitCount;
                     lastEdge = edge;
                     ++bossArrA[edge];
                     hits[hitCount - 1][0] = crossX;
                     hits[hitCount - 1][1] = crossY;
                  }
               }

               if(hitCount == 2) {
                  addCutPoint(hits[0][0], hits[0][1]);
                  addCutPoint(hits[1][0], hits[1][1]);
               } else if(lastEdge != -1) {
                  --bossArrA[lastEdge];
               }
            }
         }

         // Clearing the start point means the next release without a new press fails the -1 check
         // and records nothing.
         bossCount2 = -1;
         bossSpeed = -1;
      }

      if(dialogPending && popup != null && popup.isFinished()) {
         resetCuts();
         dialogPending = false;
         popup = null;
         GameCanvas.currentEvent = null;
      }

      if(isBossDead && ++bossTimer > 20) {
         bossTimer = 0;
         isBossDead = false;
      }

   }

   private static void drawCutPanel() {
      // Subtraction binds before the shift, so this is (6 - bossMaxHp) >> 1: 2 points give 4 >> 1
      // = 2 cuts left, and 6 points give 0.
      int remainingCuts = 6 - bossMaxHp >> 1;
      // moved is raised only on the frame where the remaining count changes.
      if(bossPhase != remainingCuts) {
         moved = true;
         bossPhase = remainingCuts;
      }

      drawCounter(remainingCuts, 138, 272, 55);
      GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, GameData.hpFrames[bossHp], GameData.hpPositions[bossHp][0], GameData.hpPositions[bossHp][1], 0);

      for(int markIndex = 0; markIndex < bossGrid.length; ++markIndex) {
         GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, 0, bossGrid[markIndex][0], bossGrid[markIndex][1], 0);
      }

      GameCanvas.setColor(255);

      // Stored points are read in pairs, so an odd last point would not be drawn.
      for(int pointIndex = 0; pointIndex < bossMaxHp - 1; pointIndex += 2) {
         drawThickLine(bossRows[pointIndex][0], bossRows[pointIndex][1], bossRows[pointIndex + 1][0], bossRows[pointIndex + 1][1]);
      }

      // While dragging, draws a cursor sprite at the press point and a dashed preview line from
      // the drag start to the current pointer, drawn three times with one-pixel offsets.
      if(dragging) {
         int cursorY = 240 - GameCanvas.pressX;
         int cursorX = GameCanvas.pressY;
         GameCanvas.spriteSheets[107].drawFrame(GameCanvas.screenGraphics, 9, cursorX, cursorY, 0);
         int startX = bossCount2;
         int startY = bossSpeed;
         int endX = bossDir;
         int endY = bossCooldown;
         drawDashedLine(startX, startY, endX, endY, 20);
         drawDashedLine(startX - 1, startY, endX - 1, endY, 20);
         drawDashedLine(startX, startY - 1, endX, endY - 1, 20);
      }

      if(isBossDead) {
         GameCanvas.drawTextBox(123, 0, GameCanvas.getText(202), 200, 150, 3);
      }

   }

   // true when segment (x1,y1)-(x2,y2) properly crosses segment (x3,y3)-(x4,y4)
   private static boolean isSegmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
      // Each side test is the sign of a cross product. The product of the two tests is negative
      // only when the two ends lie strictly on opposite sides, so touching an endpoint or
      // overlapping collinearly does not count. Each cross product is widened to long before the
      // two are multiplied.
      return ((long)(x1 - x3) * (y2 - y3) - (y1 - y3) * (x2 - x3)) * ((long)(x1 - x4) * (y2 - y4) - (y1 - y4) * (x2 - x4)) < 0L && ((long)(x3 - x1) * (y4 - y1) - (y3 - y1) * (x4 - x1)) * ((long)(x3 - x2) * (y4 - y2) - (y3 - y2) * (x4 - x2)) < 0L;
   }

   /**
    * Stops at six entries, so bossRows needs at least six rows.
    */
   private static void addCutPoint(int x, int y) {
      if(bossMaxHp >= 6) {
         return;
      }

      bossRows[bossMaxHp][0] = x;
      bossRows[bossMaxHp][1] = y;
      ++bossMaxHp;
   }

   private static void drawThickLine(int x1, int y1, int x2, int y2) {
      GameCanvas.drawLine(x1, y1, x2, y2);
      GameCanvas.drawLine(x1 - 1, y1, x2 - 1, y2);
      GameCanvas.drawLine(x1, y1 - 1, x2, y2 - 1);
   }

   /**
    * The step is truncated, so the dashes can stop short of the end. From (0,0) to (100,0) with 20
    * segments the step is 5, giving dashes 0-5, 10-15 and so on up to 90-95.
    */
   private static void drawDashedLine(int x1, int y1, int x2, int y2, int segments) {
      int stepX = (x2 - x1) / segments;
      int stepY = (y2 - y1) / segments;

      for(int segment = 0; segment < segments; ++segment) {
         if(segment % 2 == 0) {
            GameCanvas.drawLine(x1 + segment * stepX, y1 + segment * stepY, x1 + (segment + 1) * stepX, y1 + (segment + 1) * stepY);
         }
      }

   }

   private static void resetAnswers() {
      dirty2 = false;
      bossTick = -1;

      for(int polygonIndex = 0; polygonIndex < answerChoice.length; ++polygonIndex) {
         answerChoice[polygonIndex] = -1;
      }

   }

   /**
    * Input is read only in the final stage. A tap on the button block picks an answer index, and a
    * tap in the picture area paints the hit polygon with that answer.
    */
   private static void updateAnswers() {
      int key;
      if(((key = GameCanvas.findHeldKey()) == 11 || key == 5 || GameCanvas.currentEvent != null && GameCanvas.currentEvent.type == 358) && GameCanvas.isFinalStage) {
         bossFlag = GameCanvas.pressY;
         bossMark = 240 - GameCanvas.pressX;
         if(pointInRect(bossFlag, bossMark, 310, 80, 90, 105)) {
            // Index = row * 2 + column, with rows 35 pixels high and columns 45 pixels wide.
            // Example: a touch at (360, 120) gives row 1 and column 1, so the index is 3.
            bossTick = ((bossMark - 80) / 35 << 1) + (bossFlag - 310) / 45;
            // An index above 4 clears the selection and returns early, skipping the dirty2 and
            // popup steps for this call.
            if(bossTick > 4) {
               bossTick = -1;
               return;
            }
         } else if(bossTick != -1 && bossTick < 5 && pointInRect(bossFlag, bossMark, 50, 60, 240, 120)) {
            int touchX = bossFlag;
            int touchY = bossMark;
            // Four slots mean an answer polygon can have at most four vertices.
            int[] sides = new int[4];
            int hitPolygon = -1;

            // the touch is inside a polygon when it lies on the same side of every edge
            for(int polygonIndex = 0; polygonIndex < GameData.answerPolygons.length; ++polygonIndex) {
               for(int vertex = 0; vertex < 4; ++vertex) {
                  sides[vertex] = 0;
               }

               for(int vertex = 0; vertex < GameData.answerPolygons[polygonIndex].length; ++vertex) {
                  int nextVertex = (vertex + 1) % GameData.answerPolygons[polygonIndex].length;
                  sides[vertex] = crossProduct(touchX, touchY, GameData.answerPolygons[polygonIndex][vertex][0], GameData.answerPolygons[polygonIndex][vertex][1], GameData.answerPolygons[polygonIndex][nextVertex][0], GameData.answerPolygons[polygonIndex][nextVertex][1]);
               }

               if(GameData.answerPolygons[polygonIndex].length == 3) {
                  // Strict signs mean a touch exactly on an edge hits nothing. The same-side test
                  // assumes the polygon is convex, and the first matching polygon wins.
                  if(sides[0] > 0 && sides[1] > 0 && sides[2] > 0 || sides[0] < 0 && sides[1] < 0 && sides[2] < 0) {
                     hitPolygon = polygonIndex;
                     break;
                  }
               } else if(GameData.answerPolygons[polygonIndex].length == 4 && (sides[0] > 0 && sides[1] > 0 && sides[2] > 0 && sides[3] > 0 || sides[0] < 0 && sides[1] < 0 && sides[2] < 0 && sides[3] < 0)) {
                  hitPolygon = polygonIndex;
                  break;
               }
            }

            if(hitPolygon != -1) {
               answerChoice[hitPolygon] = bossTick;
            }
         }
      }

      if(bossTick != -1) {
         dirty2 = true;
      }

      if(dialogPending && popup != null && popup.isFinished()) {
         resetAnswers();
         dialogPending = false;
         popup = null;
         GameCanvas.currentEvent = null;
      }

   }

   /**
    * Buttons follow the same two-column layout that updateAnswers decodes, and frame 20 marks the
    * selected one on top.
    */
   private static void drawAnswerButtons() {
      for(int colorIndex = 0; colorIndex < GameData.answerColors.length; ++colorIndex) {
         GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, colorIndex + 15, 310 + colorIndex % 2 * 45, 80 + 35 * (colorIndex / 2), 0);
      }

      if(bossTick != -1) {
         GameCanvas.spriteSheets[90].drawFrame(GameCanvas.screenGraphics, 20, 310 + bossTick % 2 * 45, 80 + 35 * (bossTick / 2), 0);
      }

   }

   private static void drawPolygons() {
      for(int polygonIndex = 0; polygonIndex < GameData.answerPolygons.length; ++polygonIndex) {
         int color = -1;
         if(answerChoice[polygonIndex] != -1) {
            // The stored answer index selects the fill colour from GameData.answerColors.
            color = GameData.answerColors[answerChoice[polygonIndex]];
         }

         int[][] polygon = GameData.answerPolygons[polygonIndex];
         if(color != -1) {
            GameCanvas.setColor(color);
         } else {
            GameCanvas.setColor(16777215);
         }

         int vertex;
         int nextVertex;
         if(polygon.length == 3) {
            GameCanvas.fillTriangle(polygon[0][0], polygon[0][1], polygon[1][0], polygon[1][1], polygon[2][0], polygon[2][1]);
            GameCanvas.setColor(255);

            for(vertex = 0; vertex < 3; ++vertex) {
               nextVertex = (vertex + 1) % 3;
               drawThickLine(polygon[vertex][0], polygon[vertex][1], polygon[nextVertex][0], polygon[nextVertex][1]);
            }
         } else if(polygon.length == 4) {
            // A quad is filled as triangles (0,1,2) and (2,3,0), which covers it fully when it is
            // convex.
            GameCanvas.fillTriangle(polygon[0][0], polygon[0][1], polygon[1][0], polygon[1][1], polygon[2][0], polygon[2][1]);
            GameCanvas.fillTriangle(polygon[2][0], polygon[2][1], polygon[3][0], polygon[3][1], polygon[0][0], polygon[0][1]);
            GameCanvas.setColor(255);

            for(vertex = 0; vertex < 4; ++vertex) {
               nextVertex = (vertex + 1) % 4;
               drawThickLine(polygon[vertex][0], polygon[vertex][1], polygon[nextVertex][0], polygon[nextVertex][1]);
            }
         }
      }

   }

   private static boolean pointInRect(int x, int y, int left, int top, int width, int height) {
      // Edges are inclusive: left 310 with width 90 accepts x from 310 to 400.
      return x >= left && x <= left + width && y >= top && y <= top + height;
   }

   /**
    * Tests whether the point lies inside the axis-aligned box spanned by the segment's two ends,
    * in any order.
    */
   private static boolean pointInSegmentBox(int x, int y, int x1, int y1, int x2, int y2) {
      int width;
      int left;
      if(x1 < x2) {
         width = x2 - x1;
         left = x1;
      } else {
         width = x1 - x2;
         left = x2;
      }

      int height;
      int top;
      if(y1 < y2) {
         height = y2 - y1;
         top = y1;
      } else {
         height = y1 - y2;
         top = y2;
      }

      return pointInRect(x, y, left, top, width, height);
   }

   /**
    * The sign tells which side of the line through (x2,y2) and (x3,y3) the point (x1,y1) lies on;
    * the result is zero when the three points are on one line.
    */
   private static int crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
      return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1);
   }

   /**
    * Computes the same zero cross-product test as isCollinear.
    */
   private static boolean isAligned(int x1, int y1, int x2, int y2, int x3, int y3) {
      return (x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0;
   }
}
