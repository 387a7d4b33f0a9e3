/*
 * Runs two drag-and-drop puzzle stages and a door-grid drawing helper, all through static state
 * shared with MainCanvas and InputListener. Each stage's update reads MainCanvas pointer flags and
 * the current event type to move pieces between a left grid, a two-place tray and a right grid,
 * then slides the tray 4 pixels per call. The matching render method draws only from that state,
 * so the update should run before the render each frame. A piece's place is kept in two arrays: a
 * used entry marks it gone from the left grid, a flag entry marks it present on the right. A stage
 * is won when every piece sits on the right with the tray there too, and a delay counter then
 * switches the game state to 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so there is a single shared puzzle state; stage 1 keeps its slot arrays
 * on InputListener while stage 2 has its own six-entry arrays.
 */
final class GameWorld implements InputListener {
	/**
	 * Set to 8 by either stage's update once the win delay has run out.
	 */
	private static int state;
	public static int mode;
	private static boolean ready;
	private static boolean stageChanged;
	/**
	 * When this finishes while dialogue is set, the stage update resets the stage and drops the
	 * animation.
	 */
	private static Animation levelOverAnim;
	private static boolean levelOverModelEnd;
	private static boolean dialogue;
	private static Image background_img;
	/**
	 * renderStage1 makes this the MainCanvas drawing target before drawing the background.
	 */
	private static Graphics backbuffer;
	/**
	 * While true, renderStage1 draws frame 14 of sprite 91 once and then clears it.
	 */
	public static boolean firstFrame = true;
	private static boolean cursorHolding;
	private static boolean popupVisible;
	private static boolean hintVisible;
	private static int tickCount;
	private static int frameDelay;
	private static int scrollOffset;
	private static int markerX;
	private static int markerY;
	private static int markerIndex;
	private static int selectedIndex;
	private static boolean move;
	private static int areaX;
	private static int areaY;
	private static int backX;
	private static int backY;
	private static int areaWidth;
	private static int areaHeight;
	private static int chestCellSize;
	private static int buttonX;
	private static int buttonY;
	private static int chestLeftX;
	private static int chestY;
	private static int chestRightX;
	/**
	 * Lets updateStage1 return a held piece to its grid without a pointer release; it is cleared
	 * once used.
	 */
	public static boolean releaseRequested;
	/**
	 * True while the tray slides between sides; picking, chest taps and returning a dropped piece
	 * are refused meanwhile.
	 */
	private static boolean prepare_animating;
	private static boolean levelOver;
	private static boolean fail;
	/**
	 * True while the tray sits on the left; it chooses which grid and chest offsets the hit tests
	 * use and whether pieces move through the used or the flag array.
	 */
	private static boolean active;
	private static int counter;
	private static int transitionState;
	/**
	 * Three rows of door cells whose values 0, 1 and 2 each pick the sprite frame of the same
	 * number.
	 */
	private static int[][] doorRows;
	private static boolean chestOpen;
	/**
	 * Grid index of the piece under the pointer in stage 1, or -1 when nothing is held.
	 */
	private static int last_holding_index;
	/**
	 * Sum of the piece values carried across in stage 1; above 15 the stage fails.
	 */
	private static int move_jc_x;
	private static int cellSize;
	private static int gridLeftX;
	private static int gridTopY;
	private static int trayMinX;
	private static int trayMaxX;
	private static int gridRightX;
	/**
	 * Grid index the held piece was taken from, used to put it back when it is dropped outside the
	 * chest.
	 */
	private static int holding_pre_index;
	/**
	 * Grid indices of the pieces loaded in the tray, or -1 for an empty place; firstSlot fills
	 * before secondSlot.
	 */
	private static int firstSlot;
	private static int secondSlot;
	private static int trayX;
	private static int trayY;
	private static int cellSize2;
	private static int gridLeftX2;
	private static int gridTopY2;
	private static int gridRightX2;
	private static int holding_pre_index2;
	private static int firstSlot2;
	private static int secondSlot2;
	private static int trayX2;
	private static int trayY2;
	private static int last_holding_index2;
	/**
	 * Six entries for the 2-by-3 grid of stage 2: slotUsed2 is 1 once a piece has left the left
	 * grid, slotFlag2 is nonzero while it is on the right grid.
	 */
	private static int[] slotUsed2;
	private static int[] slotFlag2;

	/**
	 * Draws each door cell at 20-pixel column and 60-pixel row steps from (70, 70), so row 1,
	 * column 3 lands at (130, 130). A cell value other than 0, 1 or 2 keeps the frame of the cell
	 * drawn before it. The outline and chest frame 6 follow, with frame 7 laid over it when
	 * chestOpen is set.
	 */
	private static void drawDoorGrid() {
		int doorType = 0;
		for (int doorRow = 0; doorRow < 3; doorRow++) {
			for (int doorCol = 0; doorCol < doorRows[doorRow].length; doorCol++) {
				// while no transition is running the last two columns are skipped
				if (transitionState != -1 || doorCol != 10 && doorCol != 11) {
					if (doorRows[doorRow][doorCol] == 2) {
						doorType = 2;
					}
					if (doorRows[doorRow][doorCol] == 0) {
						doorType = 0;
					}
					if (doorRows[doorRow][doorCol] == 1) {
						doorType = 1;
					}
					MainCanvas.sprites[98].drawFrame(MainCanvas.graphics, doorType, 70 + doorCol * 20, 70 + doorRow * 60, 0);
				}
			}
		}
		MainCanvas.drawRectMirrored(60, 40, 204, 180);
		MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, 6, 210, 100, 0);
		if (chestOpen) {
			MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, 7, 210, 100, 0);
		}
	}

	/**
	 * Returns stage 1 to its start: tray on the left and active, nothing held or loaded, the
	 * carried total at 0, and every piece back on the left grid by clearing both InputListener
	 * arrays over their full length, and counter at 0.
	 */
	private static void resetStage1() {
		last_holding_index = -1;
		firstSlot = -1;
		secondSlot = -1;
		trayX = trayMinX;
		prepare_animating = false;
		active = true;
		fail = false;
		levelOver = false;
		move_jc_x = 0;
		cursorHolding = false;
		counter = 0;
		for (int i = 0; i < InputListener.slotUsed.length; i++) {
			InputListener.slotUsed[i] = 0;
		}
		for (int i = 0; i < InputListener.slotFlag.length; i++) {
			InputListener.slotFlag[i] = 0;
		}
	}

	/**
	 * Runs one update of stage 1. Pointer input is handled only while the current event has type
	 * 337 and the stage has neither failed nor ended; outside that, a held piece can only be
	 * returned. The go action, tray slide and fail and win checks then run on every call.
	 */
	private static void updateStage1() {
		if (MainCanvas.currentEvent != null && MainCanvas.currentEvent.type == 337 && !fail && !levelOver) {
			if (MainCanvas.pointerPressed && last_holding_index == -1) {
				// Screen axes are swapped: 240 minus the pointer x gives the vertical position and
				// pointer y the horizontal one, so selectIndex_y1 is compared with the grid's left
				// edge and selectIndex_x1 with its top.
				int selectIndex_x1 = 240 - MainCanvas.pressX;
				int selectIndex_y1 = MainCanvas.pressY;
				// Integer division truncates toward zero, so a point up to one cell left of or
				// above the grid also gives 0; the explicit greater-than checks below reject those
				// points.
				int selectIndex_x2 = (active ? selectIndex_y1 - gridLeftX : selectIndex_y1 - gridRightX) / cellSize;
				int selectIndex_y2 = (selectIndex_x1 - gridTopY) / cellSize;
				int virtualIndex_x = (active ? selectIndex_y1 - chestLeftX : selectIndex_y1 - chestRightX + 12) / chestCellSize;
				int virtualIndex_y = (selectIndex_x1 - chestY) / chestCellSize;
				// pick up a number from the grid
				if (selectIndex_x2 < 2 && selectIndex_y2 < 2 && selectIndex_y1 > gridLeftX && selectIndex_x1 > gridTopY
						&& !prepare_animating && active && (firstSlot == -1 || secondSlot == -1)
						&& InputListener.slotUsed[selectIndex_x2 + (selectIndex_y2 << 1)] != 1) {
					// Cells are numbered column plus twice the row, giving 0 to 3; column 1, row 1
					// is index 3. Setting slotUsed hides the piece on the left grid while it is
					// held.
					last_holding_index = holding_pre_index = selectIndex_x2 + (selectIndex_y2 << 1);
					InputListener.slotUsed[holding_pre_index] = 1;
				} else if (selectIndex_x2 < 2 && selectIndex_y2 < 2 && selectIndex_y1 > gridRightX && selectIndex_x1 > gridTopY
						&& !prepare_animating && !active && (firstSlot == -1 || secondSlot == -1)) {
					// On the right a cell can be picked only if slotFlag shows a piece there;
					// picking clears the flag so the cell is drawn empty.
					holding_pre_index = selectIndex_x2 + (selectIndex_y2 << 1);
					if (InputListener.slotFlag[holding_pre_index] != 0) {
						last_holding_index = holding_pre_index;
						InputListener.slotFlag[holding_pre_index] = 0;
					}
				}
				// tapping the chest gives back the numbers in it
				if (virtualIndex_x == 0 && virtualIndex_y == 0 && !prepare_animating
						&& (selectIndex_y1 > chestLeftX && active || !active && selectIndex_y1 > chestRightX)
						&& selectIndex_x1 > chestY) {
					// On the left the pieces return to the left grid by clearing slotUsed; on the
					// right they return to the right grid by setting slotFlag.
					if (active) {
						if (secondSlot != -1) {
							InputListener.slotUsed[secondSlot] = 0;
							secondSlot = -1;
						}
						if (firstSlot != -1) {
							InputListener.slotUsed[firstSlot] = 0;
							firstSlot = -1;
						}
					} else {
						if (secondSlot != -1) {
							InputListener.slotFlag[secondSlot] = 1;
							secondSlot = -1;
						}
						if (firstSlot != -1) {
							InputListener.slotFlag[firstSlot] = 1;
							firstSlot = -1;
						}
					}
				}
			} else if (MainCanvas.pointerReleased && last_holding_index != -1) {
				// The drop position takes the current pointer with a further 45-pixel shift, and
				// the right-side chest test adds 25 rather than the 12 of the press test.
				int selectIndex_x1 = 240 - MainCanvas.pointerX - 45;
				int selectIndex_y1 = MainCanvas.pointerY;
				int virtualIndex_x = (active ? selectIndex_y1 - chestLeftX : selectIndex_y1 - chestRightX + 25) / chestCellSize;
				int virtualIndex_y = (selectIndex_x1 - chestY) / chestCellSize;
				if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestLeftX && selectIndex_x1 > chestY
						&& (firstSlot == -1 || secondSlot == -1) && active) {
					// A drop on the chest fills firstSlot first, then secondSlot.
					if (firstSlot == -1) {
						firstSlot = last_holding_index;
						last_holding_index = -1;
					} else if (firstSlot != -1 && secondSlot == -1) {
						secondSlot = last_holding_index;
						last_holding_index = -1;
					}
				} else if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestRightX - 12
						&& selectIndex_x1 > chestY && (firstSlot == -1 || secondSlot == -1) && !active) {
					if (firstSlot == -1) {
						firstSlot = last_holding_index;
						last_holding_index = -1;
					} else if (firstSlot != -1 && secondSlot == -1) {
						secondSlot = last_holding_index;
						last_holding_index = -1;
					}
				} else if (virtualIndex_x != 0 || virtualIndex_y != 0 || virtualIndex_x == 0 && virtualIndex_y == 0
						|| selectIndex_y1 < chestLeftX || selectIndex_x1 < chestY
						|| selectIndex_y1 < chestRightX && selectIndex_x1 > chestY) {
					// dropped outside the chest: the number goes back to the grid
					if (active && (firstSlot == -1 && secondSlot == -1 || firstSlot != -1 && secondSlot == -1)
							&& !prepare_animating) {
						// The enclosing condition is true for every drop that reaches it, so any
						// drop the chest tests did not take ends here; clearing slotUsed at the
						// source cell shows the piece on the left grid again.
						InputListener.slotUsed[holding_pre_index] = 0;
						last_holding_index = -1;
					} else if (!active && (firstSlot == -1 || secondSlot == -1 || firstSlot != -1 && secondSlot == -1)
							&& !prepare_animating) {
						InputListener.slotFlag[holding_pre_index] = 1;
						last_holding_index = -1;
					}
				}
			} else if (MainCanvas.pointerReleased && last_holding_index == -1) {
			}
		} else if ((!MainCanvas.pointerPressed || MainCanvas.pointerReleased || releaseRequested) && last_holding_index != -1
				&& (MainCanvas.pointerReleased || releaseRequested)) {
			// Outside the 337 event, or after a fail or a win, a held piece is returned only on a
			// pointer release or releaseRequested; it goes back to the side the tray is on,
			// checked against its array so it is restored once.
			if (active && InputListener.slotUsed[last_holding_index] == 1) {
				InputListener.slotUsed[last_holding_index] = 0;
				last_holding_index = -1;
			} else if (!active && InputListener.slotFlag[last_holding_index] == 0) {
				InputListener.slotFlag[last_holding_index] = 1;
				last_holding_index = -1;
			}
			if (releaseRequested) {
				releaseRequested = false;
			}
		}
		// cursorHolding is only set here; resetStage1 is what clears it.
		if (last_holding_index != -1) {
			cursorHolding = true;
		}

		// The go action: a release during event 359 with a piece loaded and none held starts the
		// slide. The value added is that of the higher index: firstSlot 0 and secondSlot 2 add
		// slotValues[2]; with only firstSlot 1 loaded, -1 > 1 is false so slotValues[1] is added.
		if (last_holding_index == -1 && (firstSlot != -1 || secondSlot != -1) && !prepare_animating
				&& MainCanvas.pointerReleased && MainCanvas.currentEvent != null && MainCanvas.currentEvent.type == 359
				&& !fail) {
			move_jc_x += secondSlot > firstSlot ? InputListener.slotValues[secondSlot] : InputListener.slotValues[firstSlot];
			move = true;
			prepare_animating = true;
		}

		// Once the animation started while dialogue is set has finished, the stage starts over and
		// the current event is dropped.
		if (dialogue && levelOverAnim != null && levelOverAnim.isFinished()) {
			resetStage1();
			dialogue = false;
			levelOverAnim = null;
			MainCanvas.currentEvent = null;
		}
		// the tray carries the chosen numbers across to the other side
		if (prepare_animating) {
			if (active) {
				// The tray is clamped at trayMaxX; arriving on the right unloads the pieces onto
				// the right grid by setting their slotFlag and makes the right side active.
				if ((trayX += 4) > trayMaxX) {
					trayX = trayMaxX;
					prepare_animating = false;
					active = false;
					if (firstSlot != -1) {
						InputListener.slotFlag[firstSlot] = 1;
						firstSlot = -1;
					}
					if (secondSlot != -1) {
						InputListener.slotFlag[secondSlot] = 1;
						secondSlot = -1;
					}
					last_holding_index = -1;
				}
			} else if ((trayX -= 4) < trayMinX) {
				// Arriving back at trayMinX unloads the pieces onto the left grid by clearing
				// their slotUsed.
				trayX = trayMinX;
				prepare_animating = false;
				active = true;
				if (firstSlot != -1) {
					InputListener.slotUsed[firstSlot] = 0;
					firstSlot = -1;
				}
				if (secondSlot != -1) {
					InputListener.slotUsed[secondSlot] = 0;
					secondSlot = -1;
				}
				last_holding_index = -1;
			}
		}

		// Once the carried total passes 15 the stage fails; the win test below also needs the
		// total to be 15 or less.
		if (move_jc_x > 15) {
			fail = true;
		}
		// Won when all four pieces have left the left grid and sit on the right grid, with the
		// tray on the right side.
		if (InputListener.slotUsed[0] == 1 && InputListener.slotUsed[1] == 1
				&& InputListener.slotUsed[2] == 1 && InputListener.slotUsed[3] == 1
				&& InputListener.slotFlag[0] == 1 && InputListener.slotFlag[1] == 1
				&& InputListener.slotFlag[2] == 1 && InputListener.slotFlag[3] == 1
				&& !active && move_jc_x <= 15) {
			levelOver = true;
		}
		// counter rises by one per update while levelOver holds; once it passes 15 the state
		// becomes 8 and the popup, hint and current event are cleared.
		if (levelOver && ++counter > 15) {
			state = 8;
			levelOverModelEnd = true;
			stageChanged = true;
			popupVisible = false;
			hintVisible = false;
			MainCanvas.currentEvent = null;
			MainCanvas.stateDirty = true;
		}
	}

	/**
	 * Draws stage 1 from the state updateStage1 leaves: background, tray, go button, both grids,
	 * the carried total, the held piece and the loaded pieces.
	 */
	private static void renderStage1() {
		// The first-frame draw goes to whatever MainCanvas.graphics was before; only after it is
		// backbuffer made the target and covered with the background image.
		if (firstFrame) {
			firstFrame = false;
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 14, backX, backY, 0);
		}
		(MainCanvas.graphics = backbuffer).drawImage(background_img, 0, 0, 0);
		MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 13, trayX, trayY, 0);
		// Frame 85 is used while the tray is on the right, 83 otherwise; the frame after it is
		// drawn only while the pointer is down during event 359 with pieces loaded, none held and
		// the tray at rest.
		int whichAlert = 83;
		if (!fail) {
			if (firstSlot == -1 && secondSlot == -1 || !active) {
				if (!active) {
					whichAlert = 85;
				}
			} else {
				whichAlert = 83;
			}
			if (!MainCanvas.pointerDragged && !MainCanvas.pointerPressed || MainCanvas.currentEvent == null
					|| MainCanvas.currentEvent.type != 359 || last_holding_index != -1
					|| firstSlot == -1 && secondSlot == -1 || prepare_animating) {
				MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, whichAlert, buttonX, buttonY, 0);
			} else {
				MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, whichAlert + 1, buttonX, buttonY, 0);
			}
		}

		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 2; row++) {
				// A left cell is drawn at x 45 while its slotUsed is 0, a right cell at x 260
				// while its slotFlag is set; each shows its slotValues number offset by 12 and 15.
				if (InputListener.slotUsed[col + (row << 1)] == 0) {
					MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 1, 45 + col * cellSize, gridTopY + row * cellSize, 0);
					MainCanvas.sprites[122].drawString(MainCanvas.graphics,
							new StringBuffer().append("").append(InputListener.slotValues[col + (row << 1)]).toString(),
							45 + col * cellSize + 12, gridTopY + row * cellSize + 15, 0);
				}
				if (InputListener.slotFlag[col + (row << 1)] != 0) {
					MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 1, 260 + col * cellSize, gridTopY + row * cellSize, 0);
					MainCanvas.sprites[122].drawString(MainCanvas.graphics,
							new StringBuffer().append("").append(InputListener.slotValues[col + (row << 1)]).toString(),
							260 + col * cellSize + 12, gridTopY + row * cellSize + 15, 0);
				}
			}
		}

		drawCounter(move_jc_x, 139, 322, 44);

		// number being dragged, kept inside the play area
		if ((MainCanvas.pointerPressed || MainCanvas.pointerDragged) && last_holding_index != -1
				&& (firstSlot == -1 || secondSlot == -1)) {
			// Same swapped axes as the update with the 45-pixel shift; pointer x 10 gives 240 - 10
			// - 45 = 185 before clamping.
			int selectIndex_y2 = 240 - MainCanvas.pointerX - 45;
			int selectIndex_x2 = MainCanvas.pointerY;
			if (selectIndex_y2 < areaY) {
				selectIndex_y2 = areaY;
			}
			// The vertical clamp tops out at areaHeight + 10, not measured from areaY; the
			// horizontal one stops 20 pixels short of the area's right edge.
			if (selectIndex_y2 > areaHeight + 10) {
				selectIndex_y2 = areaHeight + 10;
			}
			if (selectIndex_x2 < areaX) {
				selectIndex_x2 = areaX;
			}
			if (selectIndex_x2 > areaX + areaWidth - 20) {
				selectIndex_x2 = areaX + areaWidth - 20;
			}
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 1, selectIndex_x2 - 15, selectIndex_y2 - 15, 0);
			MainCanvas.sprites[122].drawString(MainCanvas.graphics,
					new StringBuffer().append("").append(InputListener.slotValues[last_holding_index]).toString(),
					selectIndex_x2 - 5, selectIndex_y2, 0);
		}

		// Loaded pieces ride on the tray: the first at its origin, the second offset by 22 and 12.
		if (firstSlot != -1) {
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 1, trayX, trayY, 0);
			MainCanvas.sprites[122].drawString(MainCanvas.graphics,
					new StringBuffer().append("").append(InputListener.slotValues[firstSlot]).toString(),
					trayX + 12, trayY + 15, 0);
		}
		if (secondSlot != -1) {
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 1, trayX + 22, trayY + 12, 0);
			MainCanvas.sprites[122].drawString(MainCanvas.graphics,
					new StringBuffer().append("").append(InputListener.slotValues[secondSlot]).toString(),
					trayX + 35, trayY + 27, 0);
		}
		if (fail) {
			MainCanvas.sprites[123].drawString(MainCanvas.graphics, MainCanvas.getText(201), 150, 80, 3);
		}
	}

	/**
	 * Stage 2 follows updateStage1 with a 2-by-3 grid and its own arrays, but keeps no value total
	 * and has no fail check; the tray takes one piece, or two only when both are of the big kind.
	 */
	private static void updateStage2() {
		if (MainCanvas.currentEvent != null && MainCanvas.currentEvent.type == 337 && !fail && !levelOver) {
			if (MainCanvas.pointerPressed && last_holding_index2 == -1) {
				int selectIndex_x1 = 240 - MainCanvas.pressX;
				int selectIndex_y1 = MainCanvas.pressY;
				int selectIndex_x2 = (active ? selectIndex_y1 - gridLeftX2 : selectIndex_y1 - gridRightX2) / cellSize2;
				int selectIndex_y2 = (selectIndex_x1 - gridTopY2) / cellSize2;
				int virtualIndex_x = (active ? selectIndex_y1 - chestLeftX : selectIndex_y1 - chestRightX + 25) / chestCellSize;
				int virtualIndex_y = (selectIndex_x1 - chestY) / chestCellSize;
				// Index is twice the row plus the column, so column 1, row 2 gives 5; the bottom
				// row holds 4 and 5.
				int virtualIndex = (selectIndex_y2 << 1) + selectIndex_x2;
				if (selectIndex_x2 < 2 && selectIndex_y2 < 3 && selectIndex_y1 > gridLeftX2 && selectIndex_x1 > gridTopY2
						&& !prepare_animating && active && (firstSlot2 == -1 || secondSlot2 == -1)
						&& slotUsed2[virtualIndex] != 1) {
					holding_pre_index2 = virtualIndex;
					last_holding_index2 = virtualIndex;
					slotUsed2[holding_pre_index2] = 1;
				} else if (selectIndex_x2 < 2 && selectIndex_y2 < 3 && selectIndex_y1 > gridRightX2
						&& selectIndex_x1 > gridTopY2 && !prepare_animating && !active
						&& (firstSlot2 == -1 || secondSlot2 == -1)) {
					holding_pre_index2 = virtualIndex;
					if (slotFlag2[holding_pre_index2] != 0) {
						last_holding_index2 = holding_pre_index2;
						slotFlag2[holding_pre_index2] = 0;
					}
				}
				if (virtualIndex_x == 0 && virtualIndex_y == 0 && !prepare_animating
						&& (selectIndex_y1 > chestLeftX && active || !active && selectIndex_y1 > chestRightX)
						&& selectIndex_x1 > chestY) {
					if (active) {
						if (secondSlot2 != -1) {
							slotUsed2[secondSlot2] = 0;
							secondSlot2 = -1;
						}
						if (firstSlot2 != -1) {
							slotUsed2[firstSlot2] = 0;
							firstSlot2 = -1;
						}
					} else {
						if (secondSlot2 != -1) {
							slotFlag2[secondSlot2] = 1;
							secondSlot2 = -1;
						}
						if (firstSlot2 != -1) {
							slotFlag2[firstSlot2] = 1;
							firstSlot2 = -1;
						}
					}
				}
			} else if (MainCanvas.pointerReleased && last_holding_index2 != -1) {
				// The drop position shifts by 90 pixels here, twice the stage 1 shift.
				int selectIndex_x1 = 240 - MainCanvas.pointerX - 90;
				int selectIndex_y1 = MainCanvas.pointerY;
				int virtualIndex_x = (active ? selectIndex_y1 - chestLeftX : selectIndex_y1 - chestRightX + 25) / chestCellSize;
				int virtualIndex_y = (selectIndex_x1 - chestY) / chestCellSize;
				if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestLeftX && selectIndex_x1 > chestY
						&& (firstSlot2 == -1 || secondSlot2 == -1) && active) {
					if (firstSlot2 == -1) {
						firstSlot2 = last_holding_index2;
						last_holding_index2 = -1;
					} else if (firstSlot2 != -1 && secondSlot2 == -1) {
						// a second piece is only accepted when both are of the big kind
						if (firstSlot2 > 3 && last_holding_index2 > 3) {
							secondSlot2 = last_holding_index2;
							last_holding_index2 = -1;
						} else if (firstSlot2 < 4 || last_holding_index2 < 4) {
							// Otherwise the dropped piece goes straight back to the left grid and
							// the tray keeps its one piece; firstSlot2 4 with a dropped 2 clears
							// slotUsed2[2].
							slotUsed2[last_holding_index2] = 0;
							last_holding_index2 = -1;
						}
					}
				} else if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestRightX - 25
						&& selectIndex_x1 > chestY && (firstSlot2 == -1 || secondSlot2 == -1) && !active) {
					if (firstSlot2 == -1) {
						firstSlot2 = last_holding_index2;
						last_holding_index2 = -1;
					} else if (firstSlot2 != -1 && secondSlot2 == -1) {
						// Same rule on the right, where a refused piece is put back by setting its
						// slotFlag2.
						if (firstSlot2 > 3 && last_holding_index2 > 3) {
							secondSlot2 = last_holding_index2;
							last_holding_index2 = -1;
						} else if (firstSlot2 < 4 || last_holding_index2 < 4) {
							slotFlag2[last_holding_index2] = 1;
							last_holding_index2 = -1;
						}
					}
				} else if (virtualIndex_x != 0 || virtualIndex_y != 0 || virtualIndex_x == 0 && virtualIndex_y == 0
						|| selectIndex_y1 < chestLeftX || selectIndex_x1 < chestY
						|| selectIndex_y1 < chestRightX && selectIndex_x1 > chestY) {
					// Unlike stage 1, the return only needs one tray place free.
					if (active && (firstSlot2 == -1 || secondSlot2 == -1) && !prepare_animating) {
						slotUsed2[holding_pre_index2] = 0;
						last_holding_index2 = -1;
					} else if (!active && (firstSlot2 == -1 || secondSlot2 == -1) && !prepare_animating) {
						slotFlag2[holding_pre_index2] = 1;
						last_holding_index2 = -1;
					}
				}
			} else if (MainCanvas.pointerReleased && last_holding_index2 == -1) {
				int selectIndex_x1 = 240 - MainCanvas.pointerX;
				int selectIndex_y1 = MainCanvas.pointerY;
				int virtualIndex_x = (active ? selectIndex_y1 - chestLeftX : selectIndex_y1 - chestRightX + 25) / chestCellSize;
				int virtualIndex_y = (selectIndex_x1 - chestY) / chestCellSize;
				// tapping the chest gives back the last piece put in it
				if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestLeftX && selectIndex_x1 > chestY
						&& (firstSlot2 != -1 || secondSlot2 != -1) && active) {
					// Unlike the press branch, which empties both places, a release returns one
					// piece per tap.
					if (secondSlot2 != -1) {
						slotUsed2[secondSlot2] = 0;
						secondSlot2 = -1;
					} else if (firstSlot2 != -1) {
						slotUsed2[firstSlot2] = 0;
						firstSlot2 = -1;
					}
				} else if (virtualIndex_x == 0 && virtualIndex_y == 0 && selectIndex_y1 > chestRightX - 25
						&& selectIndex_x1 > chestY && (firstSlot2 != -1 || secondSlot2 != -1) && !active) {
					if (secondSlot2 != -1) {
						slotFlag2[secondSlot2] = 1;
						secondSlot2 = -1;
					} else if (firstSlot2 != -1) {
						slotFlag2[firstSlot2] = 1;
						firstSlot2 = -1;
					}
				}
			}
		} else if ((MainCanvas.pointerDragged || MainCanvas.pointerReleased) && last_holding_index2 != -1) {
			// A release inside the play area leaves the piece held.
			int selectIndex_x1 = 240 - MainCanvas.pointerX;
			int selectIndex_y1 = MainCanvas.pointerY;
			// released outside the play area: the piece goes back
			if ((selectIndex_y1 < areaX || selectIndex_y1 > areaX + areaWidth || selectIndex_x1 < areaY
					|| selectIndex_x1 > areaY + areaHeight) && MainCanvas.pointerReleased) {
				if (active && slotUsed2[last_holding_index2] == 1) {
					slotUsed2[last_holding_index2] = 0;
					last_holding_index2 = -1;
				} else if (!active && slotFlag2[last_holding_index2] == 0) {
					slotFlag2[last_holding_index2] = 1;
					last_holding_index2 = -1;
				}
			}
		}
		if (last_holding_index2 != -1) {
			cursorHolding = true;
		}

		// Unlike stage 1, starting the tray adds no value and does not depend on fail.
		if (last_holding_index2 == -1 && (firstSlot2 != -1 || secondSlot2 != -1) && !prepare_animating
				&& MainCanvas.pointerReleased && MainCanvas.currentEvent != null && MainCanvas.currentEvent.type == 359) {
			prepare_animating = true;
		}
		if (dialogue && levelOverAnim != null && levelOverAnim.isFinished()) {
			resetStage1_Stage2();
			dialogue = false;
			levelOverAnim = null;
			MainCanvas.currentEvent = null;
		}

		if (prepare_animating) {
			if (active) {
				// Stage 2 uses fixed tray bounds 240 and 406: from 240 the tray passes 406 after
				// 42 updates (240 + 168 = 408) and is clamped back to 406.
				if ((trayX2 += 4) > 406) {
					trayX2 = 406;
					prepare_animating = false;
					active = false;
					if (firstSlot2 != -1) {
						slotFlag2[firstSlot2] = 1;
						firstSlot2 = -1;
					}
					if (secondSlot2 != -1) {
						slotFlag2[secondSlot2] = 1;
						secondSlot2 = -1;
					}
					last_holding_index2 = -1;
				}
			} else if ((trayX2 -= 4) < 240) {
				trayX2 = 240;
				prepare_animating = false;
				active = true;
				if (firstSlot2 != -1) {
					slotUsed2[firstSlot2] = 0;
					firstSlot2 = -1;
				}
				if (secondSlot2 != -1) {
					slotUsed2[secondSlot2] = 0;
					secondSlot2 = -1;
				}
				last_holding_index2 = -1;
			}
		}

		// Won when all six pieces have left the left grid and are on the right grid, with the tray
		// on the right.
		if (slotUsed2[0] == 1 && slotUsed2[1] == 1 && slotUsed2[2] == 1
				&& slotUsed2[3] == 1 && slotUsed2[4] == 1 && slotUsed2[5] == 1
				&& slotFlag2[0] == 1 && slotFlag2[1] == 1 && slotFlag2[2] == 1
				&& slotFlag2[3] == 1 && slotFlag2[4] == 1 && slotFlag2[5] == 1
				&& !active) {
			levelOver = true;
		}
		if (levelOver && ++counter > 15) {
			state = 8;
			levelOverModelEnd = true;
			stageChanged = true;
			popupVisible = false;
			hintVisible = false;
			MainCanvas.currentEvent = null;
			MainCanvas.stateDirty = true;
		}
	}

	/**
	 * Draws stage 2 onto the current MainCanvas.graphics without changing it; frame 14 of sprite
	 * 91 is drawn on every call, not just the first.
	 */
	private static void renderStage2() {
		MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 14, backX, backY, 0);
		MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, 13, trayX2, trayY2, 0);
		int whichAlert = 83;
		if (firstSlot2 == -1 && secondSlot2 == -1 || !active) {
			if (!active) {
				whichAlert = 85;
			}
		} else {
			whichAlert = 83;
		}
		// Unlike stage 1 this choice ignores prepare_animating.
		if (!MainCanvas.pointerDragged && !MainCanvas.pointerPressed || MainCanvas.currentEvent == null
				|| MainCanvas.currentEvent.type != 359 || last_holding_index2 != -1
				|| firstSlot2 == -1 && secondSlot2 == -1) {
			MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, whichAlert, buttonX, buttonY, 0);
		} else {
			MainCanvas.sprites[76].drawFrame(MainCanvas.graphics, whichAlert + 1, buttonX, buttonY, 0);
		}

		// pieces with an index above 3 are the big ones
		for (int col = 0; col < 2; col++) {
			for (int row = 0; row < 3; row++) {
				if (slotUsed2[col + (row << 1)] == 0) {
					// Big pieces use frame 1 and the others frame 19; no numbers are drawn in this
					// stage.
					MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, col + (row << 1) > 3 ? 1 : 19,
							gridLeftX2 + col * cellSize2, gridTopY2 + row * cellSize2, 0);
				}
				if (slotFlag2[col + (row << 1)] != 0) {
					MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, col + (row << 1) > 3 ? 1 : 19,
							gridRightX2 + col * cellSize2, gridTopY2 + row * cellSize2, 0);
				}
			}
		}

		if ((MainCanvas.pointerPressed || MainCanvas.pointerDragged) && last_holding_index2 != -1
				&& (firstSlot2 == -1 || secondSlot2 == -1)) {
			// The vertical clamp runs from areaY to areaY + areaHeight here, and the piece is
			// drawn 30 pixels up and left of the clamped point.
			int selectIndex_y2 = 240 - MainCanvas.pointerX - 90;
			int selectIndex_x2 = MainCanvas.pointerY;
			if (selectIndex_y2 < areaY) {
				selectIndex_y2 = areaY;
			}
			if (selectIndex_y2 > areaY + areaHeight) {
				selectIndex_y2 = areaY + areaHeight;
			}
			if (selectIndex_x2 < areaX) {
				selectIndex_x2 = areaX;
			}
			if (selectIndex_x2 > areaX + areaWidth - 20) {
				selectIndex_x2 = areaX + areaWidth - 20;
			}
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, last_holding_index2 > 3 ? 1 : 19,
					selectIndex_x2 - 30, selectIndex_y2 - 30, 0);
		}

		if (firstSlot2 != -1) {
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, firstSlot2 > 3 ? 1 : 19, trayX2, trayY2, 0);
		}
		// The second loaded piece sits 45 and 24 pixels from the tray origin.
		if (secondSlot2 != -1) {
			MainCanvas.sprites[91].drawFrame(MainCanvas.graphics, secondSlot2 > 3 ? 1 : 19, trayX2 + 45, trayY2 + 24, 0);
		}
	}
}
