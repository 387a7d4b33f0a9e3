/**
 * Runs three small touch puzzles as pairs of update and draw routines over shared static state.
 * The first is a two-sided slot puzzle whose board carries pieces across, the second is a row game
 * where the player and an opponent take turns removing pieces, and the third steps a cursor over a
 * 5x5 grid and counts turns. Each update reads Game's press and release flags and current event,
 * changes the state, and sets needsRedraw while something is in progress; the draw routines only
 * read that state. When the transition sprite finishes while dialogPending is set, the active
 * puzzle's reset routine runs. Solving a puzzle sets state to 8, flags the bonus and asks Game to
 * exit.
 */
final class Scenes implements GameListener {

   
   public static int score;
   
   // --- Scene static fields ---
   private static int state;
   private static boolean finished2;
   /**
    * Sprite whose completion, while dialogPending is set, triggers the active puzzle's reset.
    */
   private static Sprite transition;
   private static boolean bonusPending;
   private static boolean dialogPending;
   private static boolean needsRedraw = false;
   private static boolean levelComplete;
   private static boolean ended;
   private static int bobSpeed          = 2;
   
   private static int menuX;
   private static int cycleIndex;
   
   private static int columnCount;
   
   private static int boardOriginX;
   private static int activeBlock;
   private static int gridRows;
   private static int gridCols;
   
   private static int cellSize2;
   private static int boardLeft;
   private static int boardTop;
   private static int hintX;
   private static int hintY;
   private static int boardHeight2;
   private static int boardBottom;
   private static int slotSize;
   private static int buttonX;
   private static int buttonY;
   private static int leftSlotX;
   private static int dropBaseY;
   private static int rightSlotX;
   
   private static boolean dragging;
   private static boolean allStacked;
   private static boolean autoSolving;
   private static boolean onLeftSide;
   /**
    * Ticks counted after a puzzle is solved before leaving; shared by the slot and row puzzles and
    * not cleared by the reset routines here.
    */
   private static int finishDelay;
   private static boolean fell;
   private static boolean failedAttempt;
   private static boolean countsComputed;
   private static int extraPieces;
   private static int roundTimer;
   private static int slotSpacing;
   private static int leftColumnX;
   private static int rowOriginY;
   private static int rightColumnX;
   private static int heldIndex;
   /**
    * Pieces in the board's drop slot as column indexes 0 to 5, or -1 when empty; slotB2 only fills
    * after slotA.
    */
   private static int slotA;
   private static int slotB2;
   /**
    * Board x position, moved 4 per tick between 240 (left side) and 406 (right side).
    */
   private static int slideOffset;
   private static int slideBaseY;
   private static int pickedIndex;
   /**
    * Left column, indexed row * 2 + col: 0 means the piece is still there, 1 means it has been
    * lifted or carried away.
    */
   private static int[] foldCounts;
   /**
    * Right column with the opposite sense: 1 means a piece is present, 0 means empty or lifted.
    */
   private static int[] foldTotals;
   
   private static int foldA;
   /**
    * Row puzzle pieces: 0 free, 1 selected, 2 taken; foldIndex counts the entries at 2.
    */
   private static int[] foldFlags;
   private static int foldIndex;
   private static int pendingCount;
   private static int chosenRow;
   private static int chosenCol;
   private static int pickCount;
   private static int freeSlots;
   
   private static int cycle;
   /**
    * 5x5 path grid stored as col + row * 5; 1 marks a cell the cursor has left.
    */
   private static int[] grid2;
   private static int pathOriginX;
   private static int pathOriginY;
   private static int cellW;
   private static int cellH;
    private static int lastDir;
   private static int[] dirDx;
   private static int[] dirDy;
   private static int cursorCol, cursorRow;
    private static int pathCol;
    private static int pathRow;
       private static int turnCount;

    /**
     * One tick of the slot puzzle. A press (event 337) lifts a piece from the current side's
     * column or empties the drop slot. A release drops the held piece into the slot or sends it
     * back. After that it runs the board slide and the win check. On arrival at either side, the
     * slot's pieces are unloaded into that side's column.
     */
    private static void updateSlotInput() {
		// Slot puzzle input handling
    	
    	
    	if (Game.currentEvent != null &&  Game.currentEvent.eventType == 337 && !autoSolving && !allStacked) {
    	// Press: pick a piece from a column or clear the drop slot
    	if(Game.isPaused && pickedIndex == -1) {
    		// Press coordinates arrive with their axes swapped: the raw x, mirrored against 480,
    		// becomes the board y, and the raw y becomes the board x.
    		int touchY = 480 - Game.pressX;
    		int touchX = Game.pressY;
    		// Integer division truncates toward zero, so a press just left of or above the column
    		// still yields 0; the lower-bound tests on touchX and touchY exclude those. For
    		// example, touchX - leftColumnX = -10 gives col 0.
    		int col = onLeftSide ? (touchX - leftColumnX) / slotSpacing : (touchX - rightColumnX) / slotSpacing;
    		int row = (touchY - rowOriginY) / slotSpacing;
    	
    		// On the right side the drop slot's hit area starts 25 pixels left of rightSlotX,
    		// which matches the rightSlotX - 25 tests on release.
    		int dropCol = onLeftSide ? (touchX - leftSlotX) / slotSize : (touchX - rightSlotX + 25) / slotSize;
    		int dropRow = (touchY - dropBaseY) / slotSize;
    		// Rows 0 to 2 give indexes 0 to 5; indexes 4 and 5 form the bottom row and are drawn
    		// with a different frame.
    		int slot = row * 2 + col;
    		// A piece can be lifted only while the slot has room, and on the left only if it is
    		// still present.
    		if (col < 2 && row < 3 && touchX > leftColumnX && touchY > rowOriginY && !dragging && onLeftSide && (slotA == -1 || slotB2 == -1)){
    			if(foldCounts[slot] != 1) {
    				heldIndex = slot ;
                 pickedIndex = slot ;
                 foldCounts[heldIndex] = 1;
    			}
    		} else if( col < 2 && row < 3 && touchX > rightColumnX && touchY > rowOriginY && !dragging && !onLeftSide && (slotA == -1 || slotB2 == -1)) {
    			// heldIndex is set even on an empty right slot, but pickedIndex only changes when
    			// a piece was there.
    			heldIndex = slot ;
    			if(foldTotals[heldIndex] != 0) {
    			 pickedIndex = heldIndex;
    			 foldTotals[heldIndex] = 0;
    			}
    			
    		}
    			// Pressing the drop slot with nothing held empties it, returning each piece to the
    			// current side's column.
    			if (dropCol == 0 && dropRow == 0 && !dragging && (touchX > leftSlotX && onLeftSide || !onLeftSide && touchX > rightSlotX) && touchY > dropBaseY){
    				if (onLeftSide) {
					if (slotB2 != -1) {
						foldCounts[slotB2] = 0;
						slotB2 = -1;
						}
						if (slotA != -1) {
							foldCounts[slotA] = 0;
							slotA = -1;
						}
					  }else {	
						if (slotB2 != -1) {
							foldTotals[slotB2] = 1;
							slotB2 = -1;
							}
							if (slotA != -1) {
								foldTotals[slotA] = 1;
								slotA = -1;
							}}
						
    			}
    		} else if (Game.firePressed && pickedIndex != -1) {
				int touchY = 480 - Game.lastPointerX - 90;
				int touchX = Game.lastPointerY;
				int px = onLeftSide ? (touchX - leftSlotX) / slotSize : (touchX - rightSlotX + 25) / slotSize;
				int py = (touchY - dropBaseY) / slotSize;
				// The first dropped piece always goes into slotA. A second goes into slotB2 only
				// if both it and slotA are 4 or 5; otherwise it returns to its column. For
				// example, slotA 4 with picked 5 gives slotB2 5, while slotA 2 with picked 5 sends
				// piece 5 back.
				if (px == 0 && py == 0 && touchX > leftSlotX && touchY > dropBaseY && (slotA == -1 || slotB2 == -1) && onLeftSide) {
					if (slotA == -1) {
						slotA = pickedIndex;
						pickedIndex = -1;
					} else if (slotA != -1 && slotB2 == -1) {
						if(slotA >3&& pickedIndex >3) {
							slotB2 = pickedIndex;
							pickedIndex = -1;
						} else if(slotA <4 || pickedIndex <4) {
							
							foldCounts[pickedIndex] = 0;
							pickedIndex = -1;
						}
					}
				}else if (px == 0 && py == 0 && touchX > rightSlotX -25 && touchY > dropBaseY && (slotA == -1 || slotB2 == -1) && !onLeftSide) {
					if (slotA == -1) {
						slotA = pickedIndex;
						pickedIndex = -1;
					} else if (slotA != -1 && slotB2 == -1) {
						if(slotA >3&& pickedIndex >3) {
							slotB2 = pickedIndex;
							pickedIndex = -1;
						} else if(slotA <4 || pickedIndex <4) {
							
							foldTotals[pickedIndex] = 1;
							pickedIndex = -1;
						}
					}}else if (px != 0 || py != 0 || px == 0 && py == 0 || touchX < leftSlotX || touchY < dropBaseY || touchX < rightSlotX && touchY > dropBaseY) {
					if(onLeftSide &&(slotA == -1 || slotB2 == -1) && !dragging) {
						foldCounts[heldIndex] = 0;
						 pickedIndex = -1;
					}else if(!onLeftSide &&(slotA == -1 || slotB2 == -1) && !dragging) {
						foldTotals[heldIndex] = 1;
						 pickedIndex = -1;
					}
				}
			} else if (Game.firePressed && pickedIndex == -1) {
				int touchY = 480 - Game.lastPointerX;
				int touchX = Game.lastPointerY;
				int px = onLeftSide ? (touchX - leftSlotX) / slotSize : (touchX - rightSlotX + 25) / slotSize;
				int py = (touchY - dropBaseY) / slotSize;
				// A release on the slot with nothing held removes the most recent piece first:
				// slotB2 if filled, else slotA.
				if (px == 0 && py == 0 && touchX > leftSlotX && touchY > dropBaseY && (slotA != -1 || slotB2 != -1) && onLeftSide) {	
					if(slotB2 != -1) {
						foldCounts[slotB2] = 0;
						slotB2 =-1;
						
					} else if (slotA != -1) {
						foldCounts[slotA] = 0;
						slotA = -1;
					}
				}else if (px == 0 && py == 0 && touchX > rightSlotX -25 && touchY > dropBaseY && (slotA != -1 || slotB2 != -1) && !onLeftSide) {	
					if(slotB2 != -1) {
						foldTotals[slotB2] = 1;
						slotB2 =-1;
						
					} else if (slotA != -1) {
						foldTotals[slotA] = 1;
						slotA = -1;
					}
				}
			}
    	}else {
    		// Without a qualifying event, a held piece released outside the board rectangle goes
    		// back to its column; the array test confirms it was lifted from the current side.
    		if((Game.isGameOver || Game.firePressed) && pickedIndex != -1 ) {
    		int touchY = 480 - Game.lastPointerX;
    		int touchX = Game.lastPointerY;
    		// Released outside the board: return the held piece to its column
    		if((touchX < boardLeft ||touchX > boardLeft +boardHeight2 || touchY < boardTop || touchY > boardTop +boardBottom) && Game.firePressed) {
    			if(onLeftSide && foldCounts[pickedIndex] == 1) { 
    				foldCounts[pickedIndex] = 0;
    				pickedIndex = -1;
    			} else if(!onLeftSide && foldTotals[pickedIndex] == 0) { 
    				foldTotals[pickedIndex] = 1;
    				pickedIndex = -1;
    			}
    		
    		}
    	
    	}}
    	
    	
    	//panggil update supaya slotnya kelihatan terpilih
    	if(pickedIndex != -1) {
    		needsRedraw = true;
    	}
		// The slide starts only when the slot is loaded, nothing is held and the board is at rest,
		// on a release carrying event 359.
		if (pickedIndex == -1 && (slotA != -1 || slotB2 != -1) && !dragging) {
			if (Game.firePressed && Game.currentEvent != null && Game.currentEvent.eventType ==359) {
				dragging = true;
			}
		}
		
		// Once the transition finishes, the puzzle resets and the event is consumed so it is not
		// handled again.
		if(dialogPending && transition != null && transition.isDone()) {
			resetSlots();
			dialogPending = false;
			transition = null;
			Game.currentEvent = null;
		}
		
		// Board sliding animation
		if (dragging) {
			
			if (onLeftSide) {
				// Starting from 240, the board passes 406 after 42 ticks (240 + 42 * 4 = 408) and
				// is clamped there; arriving delivers the slot's pieces to the right column.
				if ((slideOffset += 4) > 406) {
					slideOffset = 406;
					dragging = false;
					onLeftSide = false;
				if(slotA != -1) {
					foldTotals[slotA] = 1;
					slotA = -1;
					}
				if (slotB2 != -1) {
					foldTotals[slotB2] = 1;
					slotB2 = -1;
					}
				pickedIndex = -1;
				}
			} else {
				// Moving back, the board clamps at 240, and pieces carried back return to the left
				// column.
				if ((slideOffset -= 4) < 240) {
					slideOffset = 240;
					dragging = false;
					onLeftSide = true;
					if(slotA != -1) {
						foldCounts[slotA] = 0;
						slotA = -1;
						}
					if (slotB2 != -1) {
						foldCounts[slotB2] = 0;
						slotB2 = -1;
						}
					pickedIndex = -1;
					}
			}
		}
		
		// Solved only when every left piece is gone, every right slot is filled and the board
		// rests on the right.
		if(foldCounts[0] == 1 && foldCounts[1] == 1 && foldCounts[2] == 1 && foldCounts[3] == 1 && foldCounts[4] == 1 && foldCounts[5] == 1 &&
				foldTotals[0] == 1 && foldTotals[1] == 1 && foldTotals[2] == 1 && foldTotals[3] == 1 && foldTotals[4] == 1 && foldTotals[5] == 1 && !onLeftSide) {
			allStacked = true;
    	}
		
		if (allStacked) {
			// finishDelay must pass 15, so the scene ends 16 ticks after solving.
			if (++finishDelay > 15) {
				 state = 8;
	             bonusPending= true;
	             finished2        = true;
	             levelComplete      = false;
	             ended      = false;
	             Game.currentEvent     = null;
	             Game.exitRequested     = true;
				}
			}
		
}


    private static void drawSlots() {
		// Slot puzzle rendering

    
    	Game.sprites[91].draw(Game.screenGraphics, 14, hintX, hintY, 0, 0, 0);
		Game.sprites[91].draw(Game.screenGraphics, 13, slideOffset, slideBaseY, 0, 0, 0);

		// This reduces to 83 on the left side and 85 on the right; the pressed look uses the next
		// frame.
		int mouth = (((slotA == -1 && slotB2 == -1) || !onLeftSide) ? (onLeftSide ? 83 : 85) : 83);
		if((Game.isGameOver || Game.isPaused )&& Game.currentEvent != null && 	 Game.currentEvent.eventType == 359 && pickedIndex == -1 && (slotA != -1 || slotB2 != -1)) {

			Game.sprites[76].draw(Game.screenGraphics, mouth +1, buttonX, buttonY, 0, 0, 0);
		} else {
			Game.sprites[76].draw(Game.screenGraphics, mouth, buttonX, buttonY, 0, 0, 0);
		}

		// Left pieces are drawn while their foldCounts entry is 0, right pieces while their
		// foldTotals entry is nonzero; indexes 4 and 5 use frame 1, the rest frame 19.
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 3; row++) {
				if (foldCounts[col + (row << 1)] == 0) {
					Game.sprites[91].draw(Game.screenGraphics, col + (row << 1) > 3 ? 1 : 19, leftColumnX + col * slotSpacing, rowOriginY + row * slotSpacing, 0, 0, 0);
				}

				if (foldTotals[col + (row << 1)] != 0) {
					Game.sprites[91].draw(Game.screenGraphics, col + (row << 1) > 3 ? 1 : 19, rightColumnX + col * slotSpacing, rowOriginY + row * slotSpacing, 0, 0, 0);
				}
			}
		}
	
		if ((Game.isPaused || Game.isGameOver ) && pickedIndex != -1 && (slotA == -1 || slotB2 == -1)) {
			// The dragged piece follows the pointer using the same axis swap and 90 offset as the
			// release handler. drawX holds the board y and drawY the board x, each clamped to the
			// board rectangle before being passed in screen order.
			int drawX = 480 - Game.lastPointerX - 90;
			int drawY = Game.lastPointerY;
			if (drawX < boardTop) {
				drawX = boardTop;
			}

			if (drawX > boardTop + boardBottom) {
				drawX = boardTop + boardBottom;
			}

			if (drawY < boardLeft) {
				drawY = boardLeft;
			}

			if (drawY > boardLeft + boardHeight2 - 20) {
				drawY = boardLeft + boardHeight2 - 20;
			}

			Game.sprites[91].draw(Game.screenGraphics, pickedIndex > 3 ? 1 : 19, drawY - 30, drawX - 30, 0, 0, 0);
		}

		if (slotA != -1) {
			// Slot pieces ride on the board at slideOffset; the second sits 45 right and 24 down
			// from the first.
			Game.sprites[91].draw(Game.screenGraphics, slotA > 3 ? 1 : 19, slideOffset, slideBaseY, 0, 0, 0);
		}

		if (slotB2 != -1) {
			Game.sprites[91].draw(Game.screenGraphics, slotB2 > 3 ? 1 : 19, slideOffset + 45, slideBaseY + 24, 0, 0, 0);
		}
}

    /**
     * Restores the start: every left piece present (foldCounts all 0), the right column empty
     * (foldTotals all 0), the slot empty and the board at 240 on the left.
     */
    private static void resetSlots() {
		pickedIndex = -1;
		slotA = -1;
		slotB2 = -1;
		slideOffset = 240;
		dragging = false;
		onLeftSide = true;
		allStacked = false;
		needsRedraw = false;
        for (int k = 0; k < foldCounts.length; ++k) {
            foldCounts[k] = 0;
         }

      for (int k = 0; k < foldTotals.length; ++k) {
         foldTotals[k] = 0;
      }

	}
    
    //row
    private static void resetRowPuzzle() {
		foldIndex = 0;
		for (int k = 0; k < foldFlags.length; k++) {
			foldFlags[k] = 0;
		}
		foldA = -1;
		chosenRow = -1;
		chosenCol = -1;
		pendingCount = -1;
		fell = false;
		failedAttempt = false;
		needsRedraw = false;
		roundTimer = 0;
		extraPieces = 0;
		pickCount = 0;
		countsComputed = false;
	}
    
    /**
     * Runs the take-away game. On a press (event 344) the player selects up to three free pieces
     * and then presses the button at (240, 360) to take them. Releasing on the button ends the
     * turn; if pieces remain, the opponent takes its share over 22 ticks. The game is won when
     * every foldFlags entry is 2.
     */
    private static void updateRowPuzzle() {
		if (Game.currentEvent != null && Game.currentEvent.eventType == 344) {
	    	
				if(Game.isPaused &&  foldA == -1 && !failedAttempt) {
					int touchY = 480 - Game.pressX;
		    		int touchX = Game.pressY;
		    		
		    		// Pieces are 40 wide from x 120 in a band 100 tall from y 200, and the button
		    		// cell is 84 square. The > tests reject the zero that truncating division
		    		// gives just outside.
		    		int col = (touchX-120)/40;
		    		int  row = (touchY-200)/100; 
		    		int compCol = (touchX-240)/84;	
		    		int  compRow = (touchY-360)/84;
		    		
		    		System.out.println(touchX + " | " + touchY);
		    	if(col >= 0 && row == 0 && touchX > 120 && touchY > 200 && pickCount < 3 && (chosenRow == -1 || chosenRow == row)) {
		    		if((chosenCol == -1 || chosenRow != -1) && col < foldFlags.length && foldFlags[col] == 0 ) {
		    	
		            if(col < foldFlags.length) {
		         	   foldFlags[col] = 1;  
		         	   chosenRow = row;
		         	   chosenCol = col;
		         	   pickCount++;
		            }}
		    	}
		    	// Pressing the button takes every selected piece at once (1 becomes 2) and counts
		    	// each in foldIndex; fell shows the button pressed.
		    	if(compCol == 0 && compRow == 0 && touchX > 240 && touchY > 360 && chosenRow != -1 && chosenCol != -1){
		    		fell = true;
		    		for (int i = 0; i < foldFlags.length ; i++) {
			    		if(foldFlags[i] == 1) {
			    			foldFlags[i] = 2;
					           foldIndex++;
			    		}
			           }	    
		    	}	
				} 
				
			// Consuming the event means each press is handled once.
			Game.currentEvent = null;
			}
		
		if(Game.firePressed && foldA == -1 && !failedAttempt) {
    		int touchY = 480 - Game.lastPointerX;
    		int touchX = Game.lastPointerY;
    			
    		int  compCol = (touchX-240)/84;	
    		int  compRow = (touchY-360)/84;
	    	// Releasing on the pressed button ends the turn; if pieces remain, failedAttempt
	    	// starts the opponent's turn with the timer at 0.
	    	if( compCol == 0 && compRow == 0 && touchX > 240 && touchY > 360  && chosenRow != -1 && chosenCol != -1 && fell){
	    			chosenCol = -1;
	    		   	pendingCount = 0;
	    		   	if(!allRowsPlaced()) {
	    		    		failedAttempt = true;
	    		    	}
			 roundTimer = 0;
			 pickCount = 0;
			 fell = false;
	    	}
		}

		if (foldA != -1) {
			needsRedraw = true;
		}
		
		if(dialogPending && transition != null && transition.isDone()) {
			resetRowPuzzle();
			dialogPending = false;
			transition = null;
			Game.currentEvent = null;
		}
		
		// Opponent's turn: pick pieces at tick 10, take them at tick 20, hand back at tick 22
		if (failedAttempt) {
			++roundTimer;
			// Computed once per turn: take enough to leave 8, 4 or 0 free, falling back to one
			// piece when the lower two cases would need more than three. For example, 10 free
			// gives 2, 7 free gives 3, and 8 free gives 4, which becomes 1. If no case matches,
			// extraPieces stays 0.
			if(!countsComputed) {
				freeSlots = foldFlags.length - foldIndex;
            	if(freeSlots >= 9 && foldFlags[2] == 0) {
            		extraPieces = freeSlots - 9 + 1;
            	}else if(freeSlots >= 5 && foldFlags[6] == 0) {
            		extraPieces = freeSlots - 5 + 1;
            		if(extraPieces > 3)extraPieces =1;
            		
            	}else if(freeSlots >= 1 && foldFlags[10] == 0) {
            		extraPieces = freeSlots - 1 + 1;
            		if(extraPieces > 3)extraPieces =1;
            	}
            	countsComputed = true;
            	System.out.println(extraPieces + " | " + chosenRow );
            	
	    	}

  		if(roundTimer == 10) {
  			int offset = 0;

  			// Selects the first extraPieces free entries from the left. A non-free entry bumps
  			// offset and repeats the same n, so the scan moves one index on. With [2, 2, 0, 0] and
  			// 2 to take, indexes 2 and 3 become 1.
  			for(int n = 0; n < extraPieces; ++n) {
  				if(foldFlags[offset + n] != 0) {
  					++offset;
  					--n;
  				}else if(foldFlags[offset + n] == 0) {
  					foldFlags[offset + n] = 1;
  				}
  			}
  		}
  		if (roundTimer == 20) {
  			int offset = 0;

  			// The same scan turns those selected entries into taken ones; fell keeps the win check
  			// waiting until tick 22.
  			for(int n = 0; n < extraPieces; ++n) {
  				if(foldFlags[offset + n] != 1) {
  					++offset;
  					--n;
  				}else if (foldFlags[offset + n] == 1) {
  					foldFlags[offset + n] = 2;	
  				}
  			}
  			fell = true;
  			foldIndex+=extraPieces;	
  		} else if(roundTimer == 22) {
  			    chosenRow = -1;
  			    pendingCount = 1;
				failedAttempt = false;
				countsComputed = false;
				extraPieces = 0;
				fell = false;
  		}
		}
		// The win waits until no opponent turn runs and the button is up, then finishDelay must
		// pass 20, which takes 21 ticks.
		if (allRowsPlaced() && !failedAttempt && ! fell) {
			if (++finishDelay > 20) {
			 state = 8;
             bonusPending = true;
             finished2 = true;
             levelComplete = false;
             ended = false;
             Game.currentEvent = null;
             Game.exitRequested = true;
			}
	
		}
		
	}

    /**
     * True only when every entry is 2; an empty array also gives true.
     */
    private static boolean  allRowsPlaced() {
		for (int k = 0; k < foldFlags.length; k++) {
			if (foldFlags[k] != 2) {
				return false;
			}
		}

		return true;

	}

    
    /**
     * Draws each piece with the frame equal to its foldFlags value, 40 apart from x 140, then a
     * rectangle and the button, overlaid with its pressed frame while fell is set.
     */
    private static void drawRowPuzzle() {
		int row  = 0;
		for (int idx = 0; idx < foldFlags.length; idx++) {
			
			if(foldFlags[idx] == 2) {
				row = 2;
			} if(foldFlags[idx] == 0) {
				row = 0;
			} if(foldFlags[idx] == 1) {
				row = 1;
			}
			Game.sprites[98].draw(Game.screenGraphics, row, 140 + idx * 40, 250, 0, 0, 0);
		}
	
		Game.drawRectMirrored(Game.screenGraphics, 120, 50, 400, 400);
		Game.sprites[76].draw(Game.screenGraphics, 6, 240, 360, 0, 0, 0);
		if(fell)Game.sprites[76].draw(Game.screenGraphics, 7, 240, 360, 0, 0, 0);
		

	}

    //path
    private static void resetPathPuzzle() {
		cycle = -1;
		lastDir = -1;
        cursorCol = 1; 
        cursorRow = 1;
        pathCol = -1;
        pathRow = -1;
        turnCount = 0;
		needsRedraw = false;

		for (int k = 0; k < grid2.length; k++) {
			grid2[k] = 0;
		}

	}
    
    /**
     * Handles one direction press per cycle (event 344). Button row n moves the cursor by
     * dirDx[n], dirDy[n] if the result stays inside the 5x5 grid. The cell left behind is marked
     * visited, and a turn is counted when the new direction falls outside the previous one's pair.
     */
    private static void updatePathPuzzle() {
		if (Game.currentEvent != null && Game.currentEvent.eventType == 344) {
			    	
					// Press on a direction button moves the cursor and counts direction changes
					if(Game.isPaused && cycle == -1) {
						int touchY = 480 - Game.pressX;
			    		int touchX = Game.pressY;
			    		
			    		int col = (touchX - pathOriginX) / cellW;
                int row = (touchY - pathOriginY) / cellH;
                
                if (col == 0 && row < 8 && touchX > pathOriginX &&  touchY > pathOriginY) {
                    pathCol = cursorCol; 
                    pathRow = cursorRow;
                    // The current cell is marked and cycle set to 1 even when the move is refused
                    // below.
                    grid2[pathCol + pathRow * 5] = 1;

                    if (cursorCol + dirDx[row] >= 0 && cursorCol + dirDx[row] < 5
                            && cursorRow + dirDy[row] >= 0 && cursorRow + dirDy[row] < 5) {

                        if (lastDir != -1) {
                            // Directions pair as 0-1, 2-3, 4-5 and 6-7. Repeating the last
                            // direction or switching to its partner is free; anything else adds a
                            // turn, so after 2, pressing 3 adds nothing and pressing 4 adds one.
                            if (lastDir % 2 == 0) {
                                if (row != lastDir && row != lastDir + 1) {
                                    turnCount++;
                                }  
                            } else if(lastDir % 2 == 1) {
                            	if (row != lastDir && row != lastDir - 1) {
                                    turnCount++;
                                }
                            }
                        }

                        cursorCol += dirDx[row]; 
                        cursorRow += dirDy[row];
                        lastDir = row;

                    }

                   

                    cycle = 1;
                }
			    		 	
					} else if(Game.firePressed && cycle != -1) {
						
						int touchY = 480 - Game.pressX;
			    		int touchX = Game.pressY;
			    		int col = (touchX - pathOriginX) / cellW;
                int row = (touchY - pathOriginY) / cellH;
                if (col == 0 && row < 8 && touchX > pathOriginX && touchY > pathOriginY) {
                	cycle = -1;
                }
					}
				}
			

		
		if(cycle != -1) {
    		needsRedraw = true;
    	}
		
		if(dialogPending && transition != null && transition.isDone()) {
			resetPathPuzzle();
			dialogPending = false;
			transition = null;
			Game.currentEvent = null;
		}
		
		
	}
    /**
     * Draws the grid as 30-pixel circles 60 apart from (240, 160): inner cells black, or blue once
     * visited, and border cells white, or red once visited. Then it draws the yellow cursor, eight
     * labelled button circles and the turn count.
     */
    private static void drawPathPuzzle() {

        // Draw the 5x5 grid 

		for (int k = 0; k < 25; k++) {
            if(grid2[k] != 1) {
                // k % 5 is the column and k / 5 the row; values 1 to 3 on both axes form the inner
                // 3x3 block.
                if(k % 5 > 0 && k % 5 < 4 && k / 5 > 0 && k / 5 < 4) {
                    Game.screenGraphics.setColor(0x000000);
                } else {
                    Game.screenGraphics.setColor(0xFFFFFF);
                }
            } else {
                if(k % 5 > 0 && k % 5 < 4 && k / 5 > 0 && k / 5 < 4) {
                    Game.screenGraphics.setColor(0x0000FF);
                } else {
                    Game.screenGraphics.setColor(0xFF0000);
                }
            }

            Game.fillArcMirrored(Game.screenGraphics, 240 + 60 * (k % 5), 160 + 60 * (k / 5), 30, 30, 0, 360);
         }
                
        // Draw the cursor 
        if (cursorCol >= 0 && cursorCol < 5 && cursorRow >= 0 && cursorRow < 5) {
            Game.screenGraphics.setColor(0xFFFF00); // Yellow
            Game.fillArcMirrored(Game.screenGraphics, 240 + 60 * cursorCol, 160 + 60 * cursorRow, 30, 30, 0, 360);
         }
        
        for (int k = 0; k < 8; k++) {

            Game.screenGraphics.setColor(0xF00000);
            Game.fillArcMirrored(Game.screenGraphics, 140, 160 + k * 30, 30, 30, 0, 360);  
            Game.screenGraphics.setColor(0xFFFFFF);
            Game.drawText("" + k, 150, 170 + k * 30, 20);

        }
        
        Game.sprites[121].drawText(Game.screenGraphics, "TURNTIMES: " + turnCount, 160, 450, 0);

		
	}

}
