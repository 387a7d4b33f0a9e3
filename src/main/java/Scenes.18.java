/**
 * Runs two touch-driven dot-grid puzzles and a snapped-polyline puzzle, all on shared static
 * fields, and resetPath clears a separate set of cut-point and cell-state fields. The dot-grid
 * puzzles are a 5×5 and a 4×4 board, each with a cursor moved by four direction buttons and a
 * confirm button that toggles the dot under it. Each puzzle has an update method, a paint method
 * and a reset method. The update method turns the latest press into moves or selections and raises
 * needsRedraw, and the paint method reads the same fields. Each update method also watches
 * dialogPending: once the stored transition reports finished, it calls its reset, clears the flag
 * and the transition, and nulls f.currentEvent, in that order.
 */
final class Scenes implements GameListener {

	public static int gameMode;
	private static boolean initialized;
	private static Transition transition;
	private static boolean dialogPending;
	private static boolean needsRedraw = false;
	private static Transition fadeIn;
	private static Transition fadeOut;
	private static int moveDelay;
	private static int frameCounter;
	private static int stepCounter;
	private static int levelTimer;
	private static int bonusTimer;
	private static int animFrame;
	private static int animDelay;
	private static int scoreValue;
	private static int bestScore;
	private static int levelNumber;
	private static int stageNumber;
	private static int targetCount;
	private static int[] historyX;
	private static int[] historyY;
	private static int lastDir;
	/**
	 * Press latch for the 5×5 board: -1 means the next press over a button is acted on; 1 means a
	 * press was handled and input is ignored until the release branch sees the pointer over a
	 * button again.
	 */
	private static int dragState;
	/**
	 * Dots of the 5×5 board, indexed column + row * 5; 0 is empty, the confirm button sets 1, and
	 * paintGame also colours 2 and 3.
	 */
	private static int[] cellOwner2;
	private static int circleX;
	private static int gridOriginX;
	private static int gridOriginY;
	private static int boardX4;
	private static int boardY3;
	private static int dotRadius;
	private static int cellSpacing2;
	private static int cellWidth2;
	private static int cellHeight2;
	/**
	 * Direction lock flags for the 5×5 board, indexed by button row 0–3; 1 means the cursor sits
	 * on that edge, so the button is ignored and drawn black.
	 */
	private static int[] colorCount;
	/**
	 * Column and row offsets added for each direction button, indexed by the same row as
	 * colorCount.
	 */
	private static int[] stepDx2;
	private static int[] stepDy2;
	/**
	 * colorLinks and colorDone hold the column and row of each selection, stacked downward so the
	 * newest sits at the current maxSteps.
	 */
	private static int[] colorLinks;
	private static int[] colorDone;
	/**
	 * Cursor column on the 5×5 board; posY is its row, and the edge locks keep both in 0–4.
	 */
	private static int phase;
	private static int posY;
	/**
	 * Selections still allowed on the 5×5 board, shown as the Times counter.
	 */
	private static int maxSteps;
	private static int moveDirState;
	private static int[] counts4;
	private static int buttonX2;
	private static int touchOriginX;
	private static int touchOriginY;
	private static int gridX2;
	private static int gridY2;
	private static int dotRadius2;
	private static int gridSpacing2;
	private static int touchCellW;
	private static int touchCellH;
	private static int[] lockedDirs2;
	private static int[] stepDx22;
	private static int[] stepDy22;
	private static int[] counts5;
	private static int[] counts6;
	private static int posX2;
	private static int posY2;
	private static int returnIndex;
	/**
	 * Polyline vertices as [x, y] screen pairs; only the first pointCount rows are live, and rows
	 * past it are never read.
	 */
	private static int[][] linePoints;
	private static int pointCount;
	/**
	 * Turns still available to the polyline, recomputed from maxLength at the end of every
	 * updateTrail call.
	 */
	private static int holeCount;
	private static boolean confirmPrompt;
	/**
	 * Counts the calls the confirmPrompt flag has been up; the flag clears after 21 calls.
	 */
	private static int hintTimer;
	private static int snapX;
	private static int snapY;
	private static int dragX2;
	private static int dragY2;
	private static int maxPoints;
	private static int cellSize5;
	private static int dragCount;
	private static int maxLength;
	private static int levelIndex2;
	private static int cutPointCount;
	private static int cutRow;
	private static boolean flagA;
	private static boolean cutFlash;
	private static int[][] cellStates2;
	private static int[] cellStates;

	/**
	 * Per-update handler for the 5×5 puzzle: recomputes which direction buttons the cursor's edge
	 * blocks, handles one press and its release, then finishes a pending game-over transition.
	 */
	private static void updateBoardInput() {
		// 处在边缘时锁定对应方向的按键
		if (phase == 0) {
			// Column 0 locks direction 0 and column 4 locks direction 1; row 0 locks 2 and row 4
			// locks 3, so the corner (0,0) leaves only buttons 1 and 3 active. Each branch sets
			// its locks, then clears every other flag.
			if (posY == 0) {
				colorCount[0] = 1;
				colorCount[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 0 && i != 2) {
						colorCount[i] = 0;
					}
				}
			} else if (posY == 4) {
				colorCount[0] = 1;
				colorCount[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 0 && i != 3) {
						colorCount[i] = 0;
					}
				}
			} else {
				colorCount[0] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 0) {
						colorCount[i] = 0;
					}
				}
			}
		} else if (phase == 4) {
			if (posY == 0) {
				colorCount[1] = 1;
				colorCount[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 1 && i != 2) {
						colorCount[i] = 0;
					}
				}
			} else if (posY == 4) {
				colorCount[1] = 1;
				colorCount[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 1 && i != 3) {
						colorCount[i] = 0;
					}
				}
			} else {
				colorCount[1] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 1) {
						colorCount[i] = 0;
					}
				}
			}
		} else {//中间等情况
			if (posY == 0) {
				colorCount[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 2) {
						colorCount[i] = 0;
					}
				}
			} else if (posY == 4) {
				colorCount[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1 && i != 3) {
						colorCount[i] = 0;
					}
				}
			} else {
				for (int i = 0; i < 4; i++) {
					if (colorCount[i] == 1) {
						colorCount[i] = 0;
					}
				}
			}
		}

		// Only the event whose rightSprite is 344 drives this board.
		if (f.currentEvent != null
				&& f.currentEvent.rightSprite == 344) {
			// Acts only while the latch is open, so a held press moves or toggles once rather than
			// every frame.
			if (f.isPaused && dragState == -1) {
				// 屏幕坐标旋转90°
				int drawY = 480 - f.pressX;
				int pressY = f.pressY;
				// 方向按键列
				int gridClickX = (pressY - gridOriginX) / cellWidth2;
				// Integer division truncates toward zero, so points up to one cell before the
				// origin also give 0; that is why the tests below also require the press to lie
				// past the origin.
				int gridClickY = (drawY - gridOriginY) / cellHeight2;
				// 确认按键
				int dirClickX = (pressY - circleX) / cellWidth2;
				int dirClickY = (drawY - gridOriginY) / cellHeight2;

				// 按方向移动当前点
				if (gridClickX == 0 && gridClickY < 4 && pressY > gridOriginX
						&& drawY > gridOriginY && colorCount[gridClickY] == 0) {
					// The bounds checks run before colorCount[gridClickY] in the condition, so the
					// array is indexed only with a row of 0–3.
					phase += stepDx2[gridClickY];
					posY += stepDy2[gridClickY];
					System.out.println(phase + " | " + posY);
					lastDir = gridClickY;
					dragState = 1;
				}

				// 选中或取消当前点
				if (dirClickX == 0 && dirClickY == 0 && pressY > circleX && drawY > gridOriginY && maxSteps >= 0) {
					// The centre dot (2,2), index 12, can never be toggled; the method returns at
					// once and leaves the latch open.
					if (phase + posY == 4 && phase == posY) {
						return;
					}
					// Selecting spends one from maxSteps and records the cursor at the new top
					// slot: maxSteps 3 becomes 2, and colorLinks[2] and colorDone[2] get the
					// column and row. Deselecting clears the slot at the current maxSteps and
					// gives the count back.
					if (cellOwner2[phase + posY * 5] == 0) {
						if (maxSteps > 0) {
							cellOwner2[phase + posY * 5] = 1;
							maxSteps--;
							colorLinks[maxSteps] = phase;
							colorDone[maxSteps] = posY;
						}
					} else {
						cellOwner2[phase + posY * 5] = 0;
						colorLinks[maxSteps] = 0;
						colorDone[maxSteps] = 0;
						maxSteps++;
					}
					dragState = 1;
				}
			} else if (f.firePressed && dragState != -1) {
				int drawY = 480 - f.pressX;
				int pressY = f.pressY;
				int gridClickX = (pressY - gridOriginX) / cellWidth2;
				int gridClickY = (drawY - gridOriginY) / cellHeight2;
				int dirClickX = (pressY - circleX) / cellWidth2;
				int dirClickY = (drawY - gridOriginY) / cellHeight2;

				// 松开方向按键
				if (gridClickX == 0 && gridClickY < 4 && pressY > gridOriginX && drawY > gridOriginY) {
					dragState = -1;
				}

				// 松开确认按键
				if (dirClickX == 0 && dirClickY == 0 && pressY > circleX && drawY > gridOriginY) {
					dragState = -1;
				}
			}
		}
		// needsRedraw stays raised while a press is latched.
		if (dragState != -1)
		needsRedraw = true;

		// The board resets only after the game-over transition finishes; the dialog state and
		// current event are then dropped, so the next update starts fresh.
		if (dialogPending) {//若正在gameover界面
			if (transition != null) {
				if (transition.isFinished()) {
					resetColorBoard();
					dialogPending = false;
					transition = null;
					f.currentEvent = null;
				}
			}
		}
	}

	/**
	 * Draws the 25 dots, the yellow cursor over them, the confirm button and the four direction
	 * buttons, using the same geometry the input code tests against.
	 */
	private static void paintGame() {
		for (int i = 0; i < 25; i++) {
			if (cellOwner2[i] == 0) {
				f.screenGraphics.setColor(0x000000);
			} else {
				switch (cellOwner2[i]) {
				case 1:
					f.screenGraphics.setColor(0x00ffff);
					break;
				case 2:
					f.screenGraphics.setColor(0x0055ff);
					break;
				case 3:
					f.screenGraphics.setColor(0xff1100);
					break;
				}
			}
			// Index i maps back to column i % 5 and row i / 5, the inverse of column + row * 5; i
			// = 13 is column 3, row 2.
			int x = boardX4 + cellSpacing2 * (i % 5);
			int y = boardY3 + cellSpacing2 * (i / 5);
			// 填充圆形
			f.fillArcMirrored(f.screenGraphics, x, y, dotRadius, dotRadius, 0, 360);
		}
		// 显示选中dot
		if (phase >= 0 && phase < 5 && posY >= 0 && posY < 5) {
			// Drawn after the grid, so it covers the dot under the cursor whatever its colour.
			f.screenGraphics.setColor(0xffff00); // 当前位置为黄色
			int selX = boardX4 + cellSpacing2 * phase;
			int selY = boardY3 + cellSpacing2 * posY;
			f.fillArcMirrored(f.screenGraphics, selX, selY, dotRadius, dotRadius, 0, 360);
		}
		// 显示按键
		for (int i = 0; i < 4; i++) {
			// The confirm button is drawn once, at circleX and y 160, level with the top direction
			// button.
			if (i == 0) {
				f.screenGraphics.setColor(0xf00000);
				f.fillArcMirrored(f.screenGraphics, circleX, 0 + 160, 30,
						30, 0, 360);
			}
			// 绘制文字
			f.screenGraphics.setColor(0x000000);
			f.drawText(new StringBuffer().append("Times: ").append(maxSteps).toString(), 30 * 3, 210, 20);

			// Unlocked buttons are red and locked ones black; button i sits at y 160 + i * 30, the
			// row the input code reads as gridClickY = i.
			if (colorCount[i] == 0) {
				f.screenGraphics.setColor(0xf00000);
			} else {
				f.screenGraphics.setColor(0x000000);
			}

			f.fillArcMirrored(f.screenGraphics, 140, 0 + 160 + i * 30, 30,
					30, 0, 360);

			f.screenGraphics.setColor(0xffffff);
			f.drawText(new StringBuffer().append("" + i).toString(), 150, 160 + i * 30 + 10, 20);
		}
	}

	// 重置
	private static void resetBoard() {
		// Returns the 4×4 puzzle to its start: latch open, cursor at (0,0), a budget of four
		// selections, and all marks, locks and recorded coordinates cleared.
		moveDirState = -1;
		lastDir = -1;
		posX2 = 0;
		posY2 = 0;
		returnIndex = 4;
		needsRedraw = false;
		for (int i = 0; i < counts4.length; i++) {
			counts4[i] = 0;
		}
		// Only four slots are cleared, matching the four direction buttons and the starting
		// returnIndex of 4.
		for (int i = 0; i < 4; i++) {
			lockedDirs2[i] = 0;
			counts5[i] = 0;
			counts6[i] = 0;
		}
	}

	/**
	 * The 4×4 counterpart of updateBoardInput: cursor posX2/posY2, edges at 0 and 3, latch
	 * moveDirState and budget returnIndex.
	 */
	private static void updateMoveInput() {
		// 处在边缘时锁定对应方向的按键
		if (posX2 == 0) {
			// Same lock scheme as the 5×5 board with the far edge at 3; (3,0) locks buttons 1 and
			// 2.
			if (posY2 == 0) {
				lockedDirs2[0] = 1;
				lockedDirs2[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 0 && i != 2) {
						lockedDirs2[i] = 0;
					}
				}
			} else if (posY2 == 3) {
				lockedDirs2[0] = 1;
				lockedDirs2[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 0 && i != 3) {
						lockedDirs2[i] = 0;
					}
				}
			} else {
				lockedDirs2[0] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 0) {
						lockedDirs2[i] = 0;
					}
				}
			}
		} else if (posX2 == 3) {
			if (posY2 == 0) {
				lockedDirs2[1] = 1;
				lockedDirs2[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 1 && i != 2) {
						lockedDirs2[i] = 0;
					}
				}
			} else if (posY2 == 3) {
				lockedDirs2[1] = 1;
				lockedDirs2[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 1 && i != 3) {
						lockedDirs2[i] = 0;
					}
				}
			} else {
				lockedDirs2[1] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 1) {
						lockedDirs2[i] = 0;
					}
				}
			}
		} else {//中间各种情况
			if (posY2 == 0) {
				lockedDirs2[2] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 2) {
						lockedDirs2[i] = 0;
					}
				}
			} else if (posY2 == 3) {
				lockedDirs2[3] = 1;
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1 && i != 3) {
						lockedDirs2[i] = 0;
					}
				}
			} else {
				for (int i = 0; i < 4; i++) {
					if (lockedDirs2[i] == 1) {
						lockedDirs2[i] = 0;
					}
				}
			}
		}

		if (f.currentEvent != null
				&& f.currentEvent.rightSprite == 344) {
			if (f.isPaused && moveDirState == -1) {
				// 屏幕坐标旋转90°
				int gridOriginYY = 480 - f.pressX;
				// Rotated like the 5×5 input, then tested against touchOriginX/Y and buttonX2
				// using touchCellW by touchCellH cells.
				int gridOriginXX = f.pressY;
				// 方向按键列
				int gridClickX = (gridOriginXX - touchOriginX) / touchCellW;
				int gridClickY = (gridOriginYY - touchOriginY) / touchCellH;
				// 确认按键
				int dirClickX = (gridOriginXX - buttonX2) / touchCellW;
				int dirClickY = (gridOriginYY - touchOriginY) / touchCellH;

				// 按方向移动当前点
				if (gridClickX == 0 && gridClickY < 4&&gridOriginXX>touchOriginX&&gridOriginYY>touchOriginY&&lockedDirs2[gridClickY]==0) {
					// No cell is excluded here, unlike the centre of the 5×5 board.
					posX2 += stepDx22[gridClickY];
					posY2 += stepDy22[gridClickY];
					System.out.println(posX2 + " | " + posY2);
					lastDir = gridClickY;
					moveDirState = 1;
				}

				// 选中或取消当前点
				if (dirClickX == 0 && dirClickY == 0 && gridOriginXX > buttonX2 && gridOriginYY > touchOriginY) {
					if (returnIndex >= 0) {
						// Cells are indexed posX2 + posY2 * 4 via the shift, so (1,2) is 9.
						// Selecting decrements returnIndex and stores at the new value, so from 4
						// the first selection fills counts5[3] and counts6[3].
						if (counts4[posX2 + (posY2 << 2)] == 0) {
							if (returnIndex > 0) {
								counts4[posX2 + (posY2 << 2)] = 1;
								returnIndex--;
								counts5[returnIndex] = posX2;
								counts6[returnIndex] = posY2;
							}
						} else {
							counts4[posX2 + (posY2 << 2)] = 0;
							counts5[returnIndex] = 0;
							counts6[returnIndex] = 0;
							returnIndex++;
						}
						moveDirState = 1;
					}
				}
			} else if (f.firePressed && moveDirState != -1) {
				// Same release rule as the 5×5 board: a pointer over either button reopens
				// moveDirState.
				int gridOriginYY = 480 - f.pressX;
				int gridOriginXX = f.pressY;
				int gridClickX = (gridOriginXX - touchOriginX) / touchCellW;
				int gridClickY = (gridOriginYY - touchOriginY) / touchCellH;
				int dirClickX = (gridOriginXX - buttonX2) / touchCellW;
				int dirClickY = (gridOriginYY - touchOriginY) / touchCellH;

				// 松开方向按键
				if (gridClickX == 0 && gridClickY < 4&&gridOriginXX>touchOriginX&&gridOriginYY>touchOriginY) {
					moveDirState = -1;
				}

				// 松开确认按键
				if (dirClickX == 0 && dirClickY == 0 && gridOriginXX > buttonX2 && gridOriginYY > touchOriginY) {
					moveDirState = -1;
				}
			}
		}
		if(moveDirState!=-1)
		needsRedraw = true;

		if (dialogPending) {//若正在gameover界面
			if (transition != null) {
				if (transition.isFinished()) {
					resetBoard();
					dialogPending = false;
					transition = null;
					f.currentEvent = null;
				}
			}
		}
	}

	/**
	 * Paints the 4×4 board the way paintGame paints the 5×5 one, with the Times counter showing
	 * returnIndex.
	 */
	private static void drawMoves() {
		// 绘制4×4圆点网格
		for (int i = 0; i < 16; i++) {
			if (counts4[i] == 0) {
				f.screenGraphics.setColor(0x000000);
			} else {
				switch (counts4[i]) {
				case 1:
					f.screenGraphics.setColor(0x00ffff);
					break;
				case 2:
					f.screenGraphics.setColor(0x0055ff);
					break;
				case 3:
					f.screenGraphics.setColor(0xff1100);
					break;
				}
			}
			// i maps to column i % 4 and row i / 4, matching posX2 + posY2 * 4; i = 6 is column 2,
			// row 1.
			int x = gridX2 + gridSpacing2 * (i % 4);
			int y = gridY2 + gridSpacing2 * (i / 4);
			// 填充圆形
			f.fillArcMirrored(f.screenGraphics, x, y, dotRadius2, dotRadius2, 0, 360);
		}
		// 显示选中dot
		if (posX2 >= 0 && posX2 < 4 && posY2 >= 0 && posY2 < 4) {
			f.screenGraphics.setColor(0xffff00); // 当前位置为黄色
			int selX = gridX2 + gridSpacing2 * posX2;
			int selY = gridY2 + gridSpacing2 * posY2;
			f.fillArcMirrored(f.screenGraphics, selX, selY, dotRadius2, dotRadius2, 0, 360);
		}
		// 显示按键
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				f.screenGraphics.setColor(0xf00000);
				f.fillArcMirrored(f.screenGraphics, buttonX2, 0 + 160, 30,
						30, 0, 360);
			}
			// 绘制文字
			f.screenGraphics.setColor(0x000000);

			f.drawText(new StringBuffer().append("Times: ").append(returnIndex).toString(), 30 * 3, 210, 20);

			if (lockedDirs2[i] == 0) {
				f.screenGraphics.setColor(0xf00000);
			} else {
				f.screenGraphics.setColor(0x000000);
			}

			f.fillArcMirrored(f.screenGraphics, 140, 0 + 160 + i * 30, 30,
					30, 0, 360);

			f.screenGraphics.setColor(0xffffff);
			f.drawText(new StringBuffer().append("" + i).toString(), 150, 160 + i * 30 + 10, 20);
		}
	}

	private static void resetTrail() {
		// Zeroing pointCount is enough to discard the line, because only rows below pointCount are
		// ever read.
		pointCount = 0;
		needsRedraw = false;
		confirmPrompt = false;
	}

	/**
	 * Builds the polyline from the pointer. A touch near a grid intersection snaps to it, and the
	 * snapped point starts the line, undoes the last vertex, extends the last segment, or adds a
	 * corner if turns remain. The method then recounts the turns used and runs the game-over and
	 * prompt timers.
	 */
	private static void updateTrail() {
		int i = -1;
		int j = -1;
		int arrayI = -1;
		int arrayJ = -1;
		int points = -1;
		boolean isValid = true;
		if (f.currentEvent!=null) {
			// Tracks only the event with rightSprite 353, and only while the pointer is inside it.
			if (f.currentEvent.rightSprite == 353) {
				if (f.currentEvent.containsPoint(f.lastPointerX,
						f.lastPointerY)) {
					i = f.lastPointerX;
					j = f.lastPointerY;
					// 屏幕坐标旋转90°
					i = 480 - i;
					// 触点相对格线的偏移
					arrayI = (j - dragX2) % cellSize5;
					// arrayI is the offset from the nearest vertical line at or before the touch
					// and arrayJ the same for horizontal lines; points and y hold the cell
					// indices.
					arrayJ = (i - dragY2) % cellSize5;

					points = (j - dragX2) / cellSize5;
					int y = (i - dragY2) / cellSize5;

					// 离格线交点超过16像素则不吸附
					if ((arrayI > 16 && arrayI + 16 < cellSize5)
							|| (arrayJ > 16 && arrayJ + 16 < cellSize5)) {
						// Rejected when either offset lies more than 16 pixels from both
						// neighbouring lines. With cellSize5 40 and dragX2 20: 75 gives offset 15
						// and snaps to 60, 90 gives 30 and snaps to 100, and 80 gives 20 and is
						// rejected.
						isValid = false;
					} else {
						// If a touch is within 16 of both lines, which needs cellSize5 of at most
						// 32, the farther line is written last and wins.
						if (arrayI <= 16) {
							snapX = dragX2 + cellSize5 * points;
						}
						if (arrayI + 16 >= cellSize5) {
							snapX = dragX2 + cellSize5 * (points + 1);
						}
						if (arrayJ <= 16) {
							snapY = dragY2 + cellSize5 * y;
						}
						if (arrayJ + 16 >= cellSize5) {
							snapY = dragY2 + cellSize5 * (y + 1);
						}
					}

					// snapX and snapY are fields, so a rejected touch leaves the previous snap in
					// place but adds no vertex.
					if (isValid) {
						needsRedraw = true;
						int x = snapX;
						y = snapY;
						points=x;
						// One row of linePoints is held back, so at most maxPoints - 1 vertices
						// are stored.
						if (pointCount < maxPoints - 1) {
							if (pointCount == 0) {
								linePoints[0][0] = points;
								linePoints[0][1] = y;
								pointCount++;
							} else if (pointCount > 0) {
								// A touch that snaps to the last vertex's intersection changes
								// nothing, so holding still adds no duplicates.
								if (linePoints[pointCount - 1][0] == points
										&& linePoints[pointCount - 1][1] == y) {

								} else {
									// 回到上一个点时撤销最后一点
									if (pointCount >= 2
											&& linePoints[pointCount - 2][0] == points
											&& linePoints[pointCount - 2][1] == y) {
										// The -1 marks only tidy the row; lowering pointCount is
										// what removes the vertex.
										linePoints[pointCount - 1][0] = -1;
										linePoints[pointCount - 1][1] = -1;
										pointCount--;
									} else if (pointCount < 2
											|| !isCollinear(
													points,
													y,
													linePoints[pointCount - 2][0],
													linePoints[pointCount - 2][1],
													linePoints[pointCount - 1][0],
													linePoints[pointCount - 1][1])) {
										// A point off the line of the last two turns the current
										// last vertex into a corner, so it needs a turn left; with
										// none, the prompt flag is raised instead when f.isPaused
										// or f.isGameOver holds.
										if (holeCount > 0) {
											linePoints[pointCount][0] = points;
											linePoints[pointCount][1] = y;
											pointCount++;
										} else {
											if (f.isPaused||f.isGameOver) {
												confirmPrompt = true;
											}
										}

									} else {
										// 与前两点共线时延长最后一段
										linePoints[pointCount - 1][0] = points;
										// Moving the last vertex instead of appending keeps a
										// straight run as one segment, so only real corners count
										// as turns.
										linePoints[pointCount - 1][1] = y;
									}
								}
							} else {
								pointCount++;
							}
						}
					}
				}
			}
		}

		// Turns left equals maxLength - 1 minus the interior vertices not collinear with their
		// neighbours. With maxLength 3, the vertices (60,60),(60,100),(100,100) have one corner,
		// so holeCount is 1.
		holeCount = maxLength - 1;
		if (pointCount >= 3) {
			for (i = 1; i < pointCount - 1; i++) {
				// 每个拐点消耗一次
				if (!isCollinear(linePoints[i][0], linePoints[i][1], linePoints[i - 1][0],
						linePoints[i - 1][1], linePoints[i + 1][0], linePoints[i + 1][1])) {
					holeCount--;
				}
			}
		}
		if (dialogPending) {//若正在gameover界面
			if (transition != null) {
				if (transition.isFinished()) {
					resetTrail();
					dialogPending = false;
					transition = null;
					f.currentEvent = null;
				}
			}
		}
		if (confirmPrompt) {
			// The prompt clears, along with its timer, on the 21st call after it was raised.
			hintTimer++;
			if (hintTimer > 20) {
				hintTimer = 0;
				confirmPrompt = false;
			}
		}

	}

	/**
	 * Tiles a dragCount by dragCount grid of sprite 104, shifted one cell right and down from
	 * dragX2/dragY2. With dragCount 5, rows and columns 0 and 4 use frame 1 and the inner 3×3 use
	 * frame 0.
	 */
	private static void drawGrid2() {
		for (int x = 0; x < dragCount; x++) {
			for (int y = 0; y < dragCount; y++) {
				// 内部格子用第0帧，边缘格子用第1帧
				if ((x > 0 && x < dragCount - 1)
						&& (y > 0 && y < dragCount - 1)) {
					f.sprites[104].drawAt(f.screenGraphics, 0, dragX2
							+ cellSize5 * (x + 1), dragY2
							+ cellSize5 * (y + 1), 0, 0, 0);
				} else {
					f.sprites[104].drawAt(f.screenGraphics, 1, dragX2
							+ cellSize5 * (x + 1), dragY2
							+ cellSize5 * (y + 1), 0, 0, 0);
				}
			}
		}
	}

	/**
	 * Draws the segment between each pair of consecutive vertices, so a single vertex draws
	 * nothing.
	 */
	private static void drawTrail() {

		if (pointCount <1) {
			return;
		}
		// 每段画五条错开的线以加粗
		int i = 0;
		for (i = 0; i < pointCount - 1; i++) {

			// The centre line plus copies shifted one pixel left, up, down and right give a stroke
			// about three pixels wide.
			f.screenGraphics.setColor(0xff0000);
			f.drawLineMirrored(f.screenGraphics, linePoints[i][0] - 1,
					linePoints[i][1], linePoints[i + 1][0] - 1,
					linePoints[i + 1][1]);
			f.drawLineMirrored(f.screenGraphics, linePoints[i][0],
					linePoints[i][1] - 1, linePoints[i + 1][0],
					linePoints[i + 1][1] - 1);

			f.drawLineMirrored(f.screenGraphics, linePoints[i][0],
					linePoints[i][1], linePoints[i + 1][0], linePoints[i + 1][1]);

			f.drawLineMirrored(f.screenGraphics, linePoints[i][0],
					linePoints[i][1] + 1, linePoints[i + 1][0],
					linePoints[i + 1][1] + 1);

			f.drawLineMirrored(f.screenGraphics, linePoints[i][0] + 1,
					linePoints[i][1], linePoints[i + 1][0] + 1,
					linePoints[i + 1][1]);
		}
	}

	/**
	 * Tests whether (x1,y1) lies on the line through the other two points, using the cross product
	 * of the vectors from the first point; updateTrail passes the candidate point first. For
	 * (0,0),(0,40),(0,80): 0*80 - 0*40 = 0, so true.
	 */
	private static boolean isCollinear(int x1, int y1, int x2, int y2, int x3, int y3) {
		// 叉积为0即三点共线
		if ((x2 - x1) * (y3 - y1) - (x3 - x1) * (y2 - y1) == 0) {
			return true;
		}
		return false;
	}

	private static void resetPath() {
		// This loop must run before cutPointCount is zeroed below, because that count bounds how
		// many rows are cleared.
		for (int i = 0; i < cutPointCount; i++) {
			cellStates2[i][0] = -1;
			cellStates2[i][1] = -1;
		}

		// Skipped while cellStates is null; otherwise cleared up to the length of
		// levelSizes[levelIndex2].
		if (cellStates != null) {
			for (int i = 0; i < levelSizes[levelIndex2].length; i++) {
				cellStates[i] = 0;
			}
		}
		flagA = false;
		cutFlash = false;
		moveDelay = 100;
		cutPointCount = 0;
		cutRow = 0;

		needsRedraw = false;
	}
}
