/*
 * Draws one frame of the current puzzle scene, choosing the scene layout from menuCode and reading
 * the shared static state that the scene's logic keeps in the fields below. Cases 1, 2 and 4 do
 * some one-time drawing while firstFrame2 is set, into whatever Game.screenGraphics held on entry.
 * They then point Game.screenGraphics at backBuffer and copy background into it every frame.
 * Because Game.screenGraphics is a static field, that switch stays in effect after the method
 * returns. After the scene-specific part, every scene gets the same overlays: the optional page
 * title, the frame-72 strip, the level title text (scrolled as a marquee when it needs more than
 * one line), and the two bottom buttons with their attached sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Scenes implements GameListener
{
	public static int subState;
	/**
	 * Chooses which branch of the render2 switch runs. Values with no case, such as 20, 26 and 30,
	 * draw only the shared overlays.
	 */
	private static int menuCode;
	/**
	 * Row index into GameListener.levelData, and also used to pick per-level positions, text ids
	 * and the title string.
	 */
	public static int level;
	/**
	 * Added to frame 72 of sprite 76 for the strip drawn at (0, 38).
	 */
	private static int scrollOffset;
	/**
	 * Scene objects indexed by slot; each scene uses x, y, kind, rotation, index, next and
	 * background in its own way.
	 */
	private static Actor[] items;
	public static Sprite musicButton;
	private static Sprite transition;
	private static boolean dialogPending;
	public static boolean popupVisible;
	private static boolean flagS;
	private static boolean leftButtonVisible;
	private static boolean animating2;
	private static Image background;
	private static Graphics backBuffer;
	/**
	 * Stays true until case 1, 2 or 4 of render2 has done its one-time drawing; those cases clear
	 * it on their first pass.
	 */
	private static boolean firstFrame2 = true;
	private static int cursorStep2;
	private static int delayTicks;
	private static int animTicks;
	private static int returnCode = 101;
	private static int tickCount = 0;
	private static boolean needsRedraw = false;
	/**
	 * Used as the x position of the level title text; the marquee lowers it by 2 per frame and
	 * wraps it back to 800.
	 */
	private static int cellWidth;
	/**
	 * Used as the y position of the level title text.
	 */
	private static int cellHeight;
	/**
	 * The marquee only starts moving once this is above 20.
	 */
	private static int frameCounter;
	/**
	 * Shown as up to six digits in digitMode 0; any millions part is dropped by the % 1000000.
	 */
	private static int score;
	/**
	 * Four single digits shown in digitMode 1, from index 0 to 3.
	 */
	private static int[] digits;
	private static int hasScore;
	public static int menuPhase;
	private static int selectedRow;
	private static int digitMode;
	private static Sprite bonusButton;
	private static int bonusCount = 0;
	private static int choiceIndex;
	private static int selectedColumn;
	/**
	 * Index of the item being dragged in scene 2; -1 means none.
	 */
	private static int focusIndex;
	/**
	 * Index of the pressed item in scene 2, drawn highlighted each frame; -1 is treated as none
	 * when showing the event-318 frame.
	 */
	private static int pressIndex;
	private static int cursorX;
	private static int cursorY;
	private static int dragStartX;
	private static int dragMode;
	private static int activeItem;
	private static int itemCount;
	private static int[] flagsB;
	private static int[] endPos;
	/**
	 * Slot whose background animation is running in scene 4; -1 means none, and that slot's static
	 * picture is skipped while it animates.
	 */
	private static int activeUnit;
	private static int boardHeight;
	private static int dragStartY;
	private static int targetIndex;
	private static int moveLimit;
	private static int hoverIndex;
	private static int movesUsed;
	private static boolean stepChanged;
	private static boolean bossVisible = false;
	private static int moveCount = 0;
	private static int rows;
	private static int columns;
	private static int offsetX;
	private static int offsetY;
	private static int cellSize;
	private static int pieceCount;
	private static int baseY = 120;
	private static int baseX2 = 160;
	/**
	 * Index of the unit that follows the pointer in scene 10; -1 means none.
	 */
	private static int focusUnit;
	/**
	 * Each entry holds an x and a y, read at [markerCount - 1] for the latest marker.
	 */
	private static int[][] groundPos;
	private static int markerCount;
	private static int stepNumber;
	private static int shownStep;
	private static boolean hintVisible;

	private static void render2()
	{
		switch (menuCode)
		{
			case 1:
			{
				// Defaults for the sprite-116 picture; levels not listed in the switch keep x 150,
				// y 270, frame 0 and nr 90.
				int x = 150;
				int y = 270;
				int h = 0;
				int nr = 90;
				if (firstFrame2)
				{
					firstFrame2 = false;
					Game.sprites[78].closAnim(Game.screenGraphics, 2, 380, 106, 0, 0, 0);
					// Only nr 100 takes the full-size path. Level 0 and every unlisted level keep
					// nr 90 and go through closAnimScaled. Example: level 16 changes only nr, so
					// it gets frame 0 at (150, 270) at full size, while level 7 gets the same
					// position scaled with 90.
					switch (level)
					{
						case 0:
							Game.sprites[76].closAnim(Game.screenGraphics, 0, 170, 242, 0, 0, 0);
							nr = 90;
							x = 175;
							y = 240;
							break;
						case 4:
							nr = 100;
							x = 20;
							y = 90;
							h = 16;
							break;
						case 9:
							x = 150;
							y = 270;
							nr = 100;
							h = 16;
							break;
						case 14:
							h = 0;
							x = 170;
							y = 250;
							nr = 100;
							break;
						case 16:
							nr = 100;
							break;
						case 18:
							x = 90;
							y = 120;
							h = 0;
							nr = 100;
							break;
						case 20:
							x = 150;
							y = 250;
							nr = 100;
							break;
						case 23:
							x = 70;
							y = 170;
							nr = 100;
							break;
						case 34:
							x = 70;
							y = 170;
							nr = 100;
							break;
						case 37:
							h = 25;
							x = 50;
							y = 150;
							nr = 100;
							break;
						case 41:
							h = 26;
							nr = 100;
							break;
						case 48:
							h = 5;
							x = 70;
							y = 220;
							nr = 100;
							break;
						case 50:
							x = 210;
							y = 310;
							h = 2;
							nr = 100;
							break;
						default:
							break;
					}
					// sprites[116] may be absent, in which case the per-level picture is skipped.
					if (Game.sprites[116] != null)
					{
						// 100 is full size, anything else is drawn scaled
						if (100 == nr)
						{
							Game.sprites[116].closAnim(Game.screenGraphics, h, x, y, 0, 0, 0);
						}
						else
						{
							Game.sprites[116].closAnimScaled(Game.screenGraphics, h, x, y, 0, nr);
						}
					}
				}
				// From here on, drawing lands in backBuffer, starting from a fresh copy of
				// background each frame.
				Game.screenGraphics = backBuffer;
				Game.screenGraphics.drawImage(background, 0, 0, 0);
				// The indicator shows when a confirmation is pending, or when the game is paused
				// or over with a current event whose id is 0 to 9.
				if (((Game.isPaused || Game.isGameOver) && Game.currentEvent != null && Game.currentEvent.id >= 0 && Game.currentEvent.id < 10 && !Game.confirmPending) || Game.confirmPending)
				{
					Game.sprites[78].setPalette(1);
					if (Game.confirmPending)
					{
						// bonusCount 0 uses frame 12 and 1 to 9 use frame 2 + bonusCount. Any
						// other count draws nothing, though palette 1 is still selected.
						if (bonusCount == 0)
						{
							Game.sprites[78].closAnim(Game.screenGraphics, 12, 380, 106, 0, 0, 0);
						}
						else if ((bonusCount > 0) && (bonusCount < 10))
						{
							Game.sprites[78].closAnim(Game.screenGraphics, 2 + bonusCount, 380, 106, 0, 0, 0);
						}
					}
					else if (Game.currentEvent.id == 0)
					{
						Game.sprites[78].closAnim(Game.screenGraphics, 12, 380, 106, 0, 0, 0);
					}
					else if (Game.currentEvent.id < 10)
					{
						Game.sprites[78].closAnim(Game.screenGraphics, 2 + Game.currentEvent.id, 380, 106, 0, 0, 0);
					}
				}
				// Restores palette 0 so the button below and later uses of sprite 78 are not
				// tinted.
				Game.sprites[78].setPalette(0);
				// The pressed frame 1 is used only while paused or game over with current event
				// 304; otherwise frame 0 is used.
				if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null || Game.currentEvent.id != 304)
				{
					Game.sprites[78].closAnim(Game.screenGraphics, 0, 653, 142, 0, 0, 0);
				}
				else
				{
					Game.sprites[78].closAnim(Game.screenGraphics, 1, 653, 142, 0, 0, 0);
				}
				switch (digitMode)
				{
					case 0:
						// Leading zeros are suppressed: each position is drawn only when score
						// reaches that power of ten, and the units digit is always drawn. Example:
						// 4072 skips the first two positions, then gives digits 4, 0, 7 and 2 at x
						// 539, 567, 595 and 623. Each digit frame is 10 + the digit.
						if (hasScore != 0)
						{
							if ((score / 100000) != 0)
							{
								Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 1000000) / 100000, 483, 149, 24, 0, 0);
							}
							if ((score / 100000) != 0 || (score / 10000) != 0)
							{
								Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 100000) / 10000, 511, 149, 24, 0, 0);
							}
							if ((score / 10000) != 0 || (score / 1000) != 0)
							{
								Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 10000) / 1000, 539, 149, 24, 0, 0);
							}
							if ((score / 1000) != 0 || (score / 100) != 0)
							{
								Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 1000) / 100, 567, 149, 24, 0, 0);
							}
							if ((score / 100) != 0 || (score / 10) != 0)
							{
								Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 100) / 10, 595, 149, 24, 0, 0);
							}
							Game.sprites[79].closAnim(Game.screenGraphics, 10 + (score % 10), 623, 149, 24, 0, 0);
						}
						break;
					case 1:
						// Two pairs of digits with frame 22 between them at x 530.
						Game.sprites[79].closAnim(Game.screenGraphics, 10 + digits[0], 450, 149, 24, 0, 0);
						Game.sprites[79].closAnim(Game.screenGraphics, 10 + digits[1], 490, 149, 24, 0, 0);
						Game.sprites[79].closAnim(Game.screenGraphics, 10 + digits[2], 570, 149, 24, 0, 0);
						Game.sprites[79].closAnim(Game.screenGraphics, 10 + digits[3], 610, 149, 24, 0, 0);
						Game.sprites[79].closAnim(Game.screenGraphics, 22, 530, 149, 24, 0, 0);
						break;
					default:
						break;
				}

				// Advances the bonus button each frame after the digits, so it is drawn over them.
				bonusButton.update();
				break;
			}
			case 2:
			{
				// items form a linked list that starts at index 7
				int selectedChild = 7;
				if (firstFrame2)
				{
					firstFrame2 = false;
					Game.sprites[76].closAnim(Game.screenGraphics, 80, 800, 88, 0, 0, 0);
					Game.sprites[76].closAnim(Game.screenGraphics, 77, 625, 90, 0, 0, 0);
					// First-frame pass: walks the list and lays down every item that is neither
					// dragged nor pressed. Those items are therefore painted only on this first
					// pass, before the switch to backBuffer.
					while (selectedChild != -1)
					{
						int ch = 0;

						int selectedChildIndex = selectedChild;
						items[selectedChildIndex].background.layer.setPalette(0);
						if (items[selectedChildIndex].kind == 1 || items[selectedChildIndex].kind == 2)
						{
							// The frame base depends on kind, with a second base for the
							// highlighted look. For example, kind 4 uses 81 when focused or
							// pressed and 32 otherwise. An unlisted kind leaves the frame at 0.
							ch = ((selectedChildIndex == focusIndex || (selectedChildIndex == pressIndex && !Game.isGameOver)) ? 65 : 16);
						}
						else if (items[selectedChildIndex].kind == 4 || items[selectedChildIndex].kind == 5)
						{
							ch = ((selectedChildIndex == focusIndex || (selectedChildIndex == pressIndex && !Game.isGameOver)) ? 81 : 32);
						}
						else if (items[selectedChildIndex].kind == 0)
						{
							ch = ((selectedChildIndex == focusIndex || (selectedChildIndex == pressIndex && !Game.isGameOver)) ? 73 : 24);
						}
						else if (items[selectedChildIndex].kind == 3)
						{
							ch = ((selectedChildIndex == focusIndex || (selectedChildIndex == pressIndex && !Game.isGameOver)) ? 49 : 0);
						}
						else if (items[selectedChildIndex].kind == 6)
						{
							ch = ((selectedChildIndex == focusIndex || (selectedChildIndex == pressIndex && !Game.isGameOver)) ? 57 : 8);
						}
						else if (items[selectedChildIndex].kind == 7)
						{
							// Kind 7 uses palette 1 and takes its frame from choiceIndex. A
							// choiceIndex other than 0, 1 or 2 leaves frame 0.
							items[selectedChildIndex].background.layer.setPalette(1);
							if (choiceIndex == 0)
							{
								ch = 43;
							}
							else if (choiceIndex == 1)
							{
								ch = 41;
							}
							else if (choiceIndex == 2)
							{
								ch = 45;
							}
						}

						// Each 45-degree step of rotation adds one to the frame. Example: kind 4,
						// not highlighted, rotation 90 gives 32 + 2 = 34. A rotation of 0 or any
						// value not a multiple of 45 adds nothing.
						switch (items[selectedChildIndex].rotation)
						{
							case 45:
								ch = ch + 1;
								break;
							case 90:
								ch = ch + 2;
								break;
							case 135:
								ch = ch + 3;
								break;
							case 180:
								ch = ch + 4;
								break;
							case 225:
								ch = ch + 5;
								break;
							case 270:
								ch = ch + 6;
								break;
							case 315:
								ch = ch + 7;
								break;
							default:
								break;
						}

						if (focusIndex != selectedChildIndex && pressIndex != selectedChildIndex)
						{
							// Items are placed relative to a board origin at (145, 88).
							items[selectedChildIndex].background.layer.closAnim(Game.screenGraphics, ch, 145 + items[selectedChildIndex].x, 88 + items[selectedChildIndex].y, 0, 0, 0);
						}

						// Follows the next link; the walk ends at the first item with no next.
						if (items[selectedChild].next != null)
						{
							selectedChild = items[selectedChild].next.index;
						}
						else
						{
							selectedChild = -1;
						}
					}
				}
				Game.screenGraphics = backBuffer;
				Game.screenGraphics.drawImage(background, 0, 0, 0);
				// Only the per-frame pass below redraws the dragged and pressed items. In this
				// pass the pressed look no longer depends on Game.isGameOver.
				if (Game.isPaused && Game.currentEvent != null && Game.currentEvent.id == 318 && pressIndex != -1)
				{
					Game.sprites[76].closAnim(Game.screenGraphics, 79, 25, 103, 0, 0, 0);
				}
				else
				{
					Game.sprites[76].closAnim(Game.screenGraphics, 78, 25, 103, 0, 0, 0);
				}
				selectedChild = 7;
				while (selectedChild != -1)
				{
					int ch = 0;
					int selectedChildIndex = selectedChild;
					items[selectedChildIndex].background.layer.setPalette(0);
					if (items[selectedChildIndex].kind == 1 || items[selectedChildIndex].kind == 2)
					{
						ch = ((selectedChildIndex == focusIndex || selectedChildIndex == pressIndex) ? 65 : 16);
					}
					else if (items[selectedChildIndex].kind == 4 || items[selectedChildIndex].kind == 5)
					{
						ch = ((selectedChildIndex == focusIndex || selectedChildIndex == pressIndex) ? 81 : 32);
					}
					else if (items[selectedChildIndex].kind == 0)
					{
						ch = ((selectedChildIndex == focusIndex || selectedChildIndex == pressIndex) ? 73 : 24);
					}
					else if (items[selectedChildIndex].kind == 3)
					{
						ch = ((selectedChildIndex == focusIndex || selectedChildIndex == pressIndex) ? 49 : 0);
					}
					else if (items[selectedChildIndex].kind == 6)
					{
						ch = ((selectedChildIndex == focusIndex || selectedChildIndex == pressIndex) ? 57 : 8);
					}
					else if (items[selectedChildIndex].kind == 7)
					{
						items[selectedChildIndex].background.layer.setPalette(1);
						if (choiceIndex == 0)
						{
							ch = 43;
						}
						else if (choiceIndex == 1)
						{
							ch = 41;
						}
						else if (choiceIndex == 2)
						{
							ch = 45;
						}
					}

					switch (items[selectedChildIndex].rotation)
					{
						case 45:
							ch = ch + 1;
							break;
						case 90:
							ch = ch + 2;
							break;
						case 135:
							ch = ch + 3;
							break;
						case 180:
							ch = ch + 4;
							break;
						case 225:
							ch = ch + 5;
							break;
						case 270:
							ch = ch + 6;
							break;
						case 315:
							ch = ch + 7;
							break;
						default:
							break;
					}

					if (focusIndex == selectedChildIndex)
					{
						// the dragged item is lifted above its position and kept on screen
						int tmpX2 = items[focusIndex].x;
						// The dragged item is drawn 60 above its stored y and clamped to at least
						// x 20 and y 30. Example: an item at (10, 70) becomes (20, 30) and is
						// drawn at (165, 118).
						int tmpY2 = items[focusIndex].y - 60;

						if (tmpX2 < 20)
						{
							tmpX2 = 20;
						}

						if (tmpY2 < 30)
						{
							tmpY2 = 30;
						}

						items[focusIndex].background.layer.closAnim(Game.screenGraphics, ch, tmpX2 + 145, tmpY2 + 88, 0, 0, 0);
					}
					else if (pressIndex == selectedChildIndex)
					{
						items[selectedChildIndex].background.layer.closAnim(Game.screenGraphics, ch, 145 + items[selectedChildIndex].x, 88 + items[selectedChildIndex].y, 0, 0, 0);
					}

					if (items[selectedChild].next != null)
					{
						selectedChild = items[selectedChild].next.index;
					}
					else
					{
						selectedChild = -1;
					}
				}
				// The pointer frame 64 is drawn last, on top of the items, and only while
				// something is being dragged.
				if (focusIndex != -1)
				{
					Game.sprites[76].closAnim(Game.screenGraphics, 64, cursorX + 145, cursorY + 88, 0, 0, 0);
				}
				break;
			}
			case 3:
				switch (dragMode)
				{
					case 0:
					{
						Game.sprites[84].closAnim(Game.screenGraphics, 1, 300, 120, 0, 0, 0);
						for (int i = 0; i < itemCount; i++)
						{
							// Each label frame is i + 2 and sits 85 to the left of its item.
							Game.sprites[84].closAnim(Game.screenGraphics, (i + 2), items[i].x - 40 - 45, items[i].y, 0, 0, 0);
							Game.sprites[76].closAnim(Game.screenGraphics, 43, items[i].x, items[i].y, 0, 0, 0);
							if (i == activeItem)
							{
								items[i].background.update();
							}
						}

						break;
					}
					case 1:
						// Level 24 uses a two-part layout with a text label per item and leaves
						// before the generic loop. Palette 1 and text style 2 mark the active
						// item.
						if (level == 24)
						{
							for (int i = 0; i < itemCount; i++)
							{
								if (i == activeItem)
								{
									Game.sprites[84].setPalette(1);
								}
								else
								{
									Game.sprites[84].setPalette(0);
								}
								Game.sprites[84].closAnim(Game.screenGraphics, 0, items[i].x + 20, items[i].y, 0, 0, 0);
								Game.sprites[84].closAnim(Game.screenGraphics, 1, items[i].x - 30, items[i].y + 150, 0, 0, 0);

								if (i == activeItem)
								{
									items[i].background.update();
								}
								if (activeItem == i)
								{
									// Label string id is 4740 + i, so item 2 reads string 4742.
									Game.drawWidgetText(123, 2, Game.lookupString(i + 4740), items[i].x + 80 + 10, items[i].y + 40 + 155, 3);
								}
								else
								{
									Game.drawWidgetText(123, 0, Game.lookupString(i + 4740), items[i].x + 80 + 10, items[i].y + 40 + 155, 3);
								}
							}
							break;
						}
						for (int i = 0; i < itemCount; i++)
						{
							if (i == activeItem)
							{
								Game.sprites[84].setPalette(1);
							}
							else
							{
								Game.sprites[84].setPalette(0);
							}
							Game.sprites[84].closAnim(Game.screenGraphics, i + 1, items[i].x, items[i].y, 0, 0, 0);

							if (i == activeItem)
							{
								items[i].background.update();
							}
						}
						break;
					case 2:
					{
						int textHdr;
						// Each listed level has its own base string id; all other levels share
						// 4736. Item i shows string textHdr + i.
						if (level == 38)
						{
							textHdr = 4732;
						}
						else if (level == 10)
						{
							textHdr = 4736;
						}
						else if (level == 21)
						{
							textHdr = 4743;
						}
						else if (level == 43)
						{
							textHdr = 4753;
						}
						else if (level == 46)
						{
							textHdr = 4746;
						}
						else if (level == 47)
						{
							textHdr = 4750;
						}
						else
						{
							textHdr = 4736;
						}
						for (int i = 0; i < itemCount; i++)
						{
							// A row is highlighted when it is active. It is also highlighted when
							// the pointer is inside the 295 by 70 box starting 5 to the left of
							// the item, but only while menuPhase is 0.
							if (activeItem == i || (Actor.isPointerInside(items[i].x - 5, items[i].y, 295, 70) && menuPhase == 0))
							{
								Game.sprites[76].closAnim(Game.screenGraphics, 88, items[i].x, items[i].y, 0, 0, 0);
								Game.drawWidgetText(123, 0, Game.lookupString(textHdr + i), items[i].x + 150, items[i].y + 40, 3);
							}
							else
							{
								Game.sprites[76].closAnim(Game.screenGraphics, 87, items[i].x, items[i].y, 0, 0, 0);
								Game.drawWidgetText(123, 2, Game.lookupString(textHdr + i), items[i].x + 150, items[i].y + 40, 3);
							}
						}
						break;
					}
					default:
						break;
				}
				break;

			case 4:
				if (firstFrame2)
				{
					firstFrame2 = false;
					// One-time frame 166 under each of the three slots at y 330.
					Game.sprites[83].closAnim(Game.screenGraphics, 166, GameListener.slotPositions[0][0], 330, 0, 0, 0);
					Game.sprites[83].closAnim(Game.screenGraphics, 166, GameListener.slotPositions[1][0], 330, 0, 0, 0);
					Game.sprites[83].closAnim(Game.screenGraphics, 166, GameListener.slotPositions[2][0], 330, 0, 0, 0);
				}
				Game.screenGraphics = backBuffer;
				Game.screenGraphics.drawImage(background, 0, 0, 0);
				// Advances the running slot animation and frees it once finished, so that slot's
				// static picture returns on the next frame.
				if (activeUnit != -1)
				{
					items[activeUnit].background.update();
					if (items[activeUnit].background.isFinished())
					{
						activeUnit = -1;
					}
				}
				if (activeUnit != 0)
				{
					// The frame drawn is endPos - 1, passed together with the slot's flagsB value.
					items[0].background.layer.closAnimWithValue(Game.screenGraphics, endPos[0] - 1, flagsB[0], GameListener.slotPositions[0][0], GameListener.slotPositions[0][1], 0, 0, 0);
					// The count text sits 15 lower when endPos[0] is below 8. Slots 1 and 2 add
					// fixed offsets of 20 and 40, plus 15 when endPos is below 5 or 3
					// respectively.
					Game.drawWidgetText(123, 0, "" + flagsB[0], GameListener.slotPositions[0][0], GameListener.slotPositions[0][1] + ((endPos[0] < 8) ? 15 : 0), 17);
				}
				if (activeUnit != 1)
				{
					items[1].background.layer.closAnimWithValue(Game.screenGraphics, endPos[1] - 1, flagsB[1], GameListener.slotPositions[1][0], GameListener.slotPositions[1][1], 0, 0, 0);
					Game.drawWidgetText(123, 0, "" + flagsB[1], GameListener.slotPositions[1][0], GameListener.slotPositions[1][1] + 20 + ((endPos[1] < 5) ? 15 : 0), 17);
				}
				if (activeUnit != 2)
				{
					items[2].background.layer.closAnimWithValue(Game.screenGraphics, endPos[2] - 1, flagsB[2], GameListener.slotPositions[2][0], GameListener.slotPositions[2][1], 0, 0, 0);
					Game.drawWidgetText(123, 0, "" + flagsB[2], GameListener.slotPositions[2][0], GameListener.slotPositions[2][1] + 40 + ((endPos[2] < 3) ? 15 : 0), 17);
				}
				// Each slot's endPos is printed with an L suffix on a common row at y 380.
				Game.drawWidgetText(123, 0, endPos[0] + "L", GameListener.slotPositions[0][0], 380, 17);
				Game.drawWidgetText(123, 0, endPos[1] + "L", GameListener.slotPositions[1][0], 380, 17);
				Game.drawWidgetText(123, 0, endPos[2] + "L", GameListener.slotPositions[2][0], 380, 17);
				drawScorePanel(boardHeight, 140, 30, 130);
				break;
			case 5:
				// Shows the remaining allowance, moveLimit minus movesUsed.
				drawScorePanel(moveLimit - movesUsed, 138, 590, 100);
				drawBoard5();
				if (bossVisible)
				{
					Game.sprites[123].drawString(Game.screenGraphics, Game.lookupString(202), 400, 240, 3);
				}
				break;
			case 6:
				drawCountdown();
				break;
			case 7:
				drawCells();
				break;
			case 8:
				drawTrays();
				break;
			case 9:
				drawPlayfield();
				break;
			case 10:
				Game.sprites[96].closAnim(Game.screenGraphics, 8, 340, 348, 0, 0, 0);
				Game.sprites[96].closAnim(Game.screenGraphics, 9, 190, 348, 0, 0, 0);
				Game.sprites[96].closAnim(Game.screenGraphics, 9, 340, 348, 0, 0, 0);
				Game.sprites[96].closAnim(Game.screenGraphics, 9, 490, 348, 0, 0, 0);
				// Slots 3, 4 and 5 each get frame 9 at y 348; the middle slot also gets frame 8
				// beneath it.
				drawSlotContent(3, 190, 348);
				drawSlotContent(4, 340, 348);
				drawSlotContent(5, 490, 348);
				// While paused or game over with a held unit, the unit follows the pointer with
				// the axes crossed: pointer x drives the unit's y and pointer y drives its x.
				if ((Game.isGameOver || Game.isPaused) && focusUnit != -1)
				{
					// the held unit follows the pointer, kept inside the play area
					int itemHeight = items[focusUnit].background.layer.frameHeight(items[focusUnit].index);
					int halfWidth = items[focusUnit].background.layer.frameWidth(items[focusUnit].index) >> 1;
					// Example: pointer (100, 300) with a kind offset of 40 gives y = 480 - 100 -
					// 10 = 370 and x = 300, both inside the limits.
					int itemY = 480 - Game.lastPointerX - GameListener.kindOffsets[items[focusUnit].index] / 4;
					int itemX = Game.lastPointerY;
					// y is clamped to the range itemHeight + 80 to 380, checked in that order, so
					// 380 wins if the item is taller than 300. x is kept between halfWidth + 10
					// and 570 - halfWidth.
					if (itemY < (itemHeight + 80))
					{
						itemY = (itemHeight + 80);
					}
					if (itemY > 380)
					{
						itemY = 380;
					}
					if (itemX > (570 - halfWidth))
					{
						itemX = (570 - halfWidth);
					}

					if (itemX < (halfWidth + 10))
					{
						itemX = halfWidth + 10;
					}

					// The clamped position is written back into the item, so it keeps its last
					// on-screen place once released.
					items[focusUnit].x = itemX;
					items[focusUnit].y = itemY;

					items[focusUnit].background.layer.closAnim(Game.screenGraphics, items[focusUnit].index, items[focusUnit].x, items[focusUnit].y, 0, 0, 0);
				}

				drawScorePanel(cursorStep2, 140, 580, 90);
				break;
			case 11:
				drawUnits();
				break;
			case 12:
				drawUnitsAndFrame();
				break;
			case 13:
				drawLightGrid();
				break;
			case 14:
				drawGrid();
				break;
			case 15:
				drawBoard4();
				break;
			case 16:
				drawPieces2();
				break;
			case 17:
				drawPieces();
				break;
			case 18:
				drawPieces3();
				break;
			case 19:
				drawPathPuzzle();
				break;
			case 21:
				drawList();
				break;
			case 22:
				drawTileGrid();
				break;
			case 23:
				drawTileGrid2();
				break;
			case 24:
				drawBoard();
				break;
			case 25:
				drawBoard2();
				break;
			case 27:
				drawMoves();
				break;
			case 28:
				drawRowPuzzle();
				break;
			case 29:
				drawSlots();
				break;
			case 31:
			{
				// The shown step is stepNumber + 1 until more than one marker exists, after which
				// it is stepNumber itself.
				int step = stepNumber + 1;
				if (markerCount > 1)
				{
					step = stepNumber;
				}
				// Raises stepChanged only when the shown value differs from the last one drawn.
				if (shownStep != step)
				{
					stepChanged = true;
					shownStep = step;
				}
				drawStepScene();
				drawScorePanel(step, 138, 545, 110);
				if (markerCount > 0)
				{
					// The newest marker is drawn at the last filled groundPos entry.
					Game.sprites[104].closAnim(Game.screenGraphics, 2, groundPos[markerCount - 1][0], groundPos[markerCount - 1][1], 0, 0, 0);
				}
				if (markerCount > 1)
				{
					drawStepTrail();
				}
				if (hintVisible)
				{
					Game.drawWidgetText(123, 0, Game.lookupString(202), 400, 300, 3);
				}
				break;
			}
			case 32:
				drawPolygonShapes();
				break;
			case 33:
				drawPolygons();
				break;
			case 34:
				drawPolygons2();
				drawOptionButtons();
				break;
			default:
				break;
		}

		// Everything below runs for every menuCode, on top of the scene.
		if (flagS)
		{
			drawPageTitle();
		}

		Game.sprites[76].closAnim(Game.screenGraphics, 72 + scrollOffset, 0, 38, 0, 0, 0);

		// Each level owns a block of 12 string ids starting at 4100; level 2, for example, reads
		// string 4124.
		Game.currentText = Game.lookupString(4100 + level * 12);

		Game.sprites[122].setPalette(2);
		ImageLayer layer = Game.sprites[122];

		// When wrapText reports 1 in its first entry, the title is drawn as wrapped text at
		// (cellWidth, cellHeight). Otherwise it scrolls inside the 655-wide bar.
		if ((Game.textWidths = layer.wrapText(Game.currentText, 655, false))[0] == 1)
		{
			Game.sprites[122].drawWrappedText(Game.screenGraphics, Game.currentText, Game.textWidths, cellWidth, cellHeight, 0, 999, 6, -1);
		}
		else
		{
			// text too long for one line: scroll it as a marquee inside the title bar
			if (frameCounter > 20)
				cellWidth -= 2;
			// Restarts the marquee at x 800 once the text has moved fully past the bar's left
			// edge. Example: with textWidths[2] of 900, the reset happens once cellWidth drops
			// below -775.
			if (cellWidth < 145 - Game.textWidths[2] - 20)
				cellWidth = 800;
			// Clips to the title bar so the scrolling text cannot overdraw the rest of the screen.
			// The full 800 by 480 clip is restored right after.
			Game.setClipMirrored(Game.screenGraphics, 145, 46, 655, 34);

			Game.sprites[122].drawString(Game.screenGraphics, Game.currentText, cellWidth, cellHeight, 6);

			Game.setClipMirrored(Game.screenGraphics, 0, 0, 800, 480);
		}

		if (leftButtonVisible)
		{
			// Same pressed-look rule as the sprite-78 button, keyed to event 304.
			if ((!Game.isPaused && !Game.isGameOver) || Game.currentEvent == null || Game.currentEvent.id != 304)
			{
				Game.sprites[76].closAnim(Game.screenGraphics, 18, 420, 402, 0, 0, 0);
			}
			else
			{
				Game.sprites[76].closAnim(Game.screenGraphics, 19, 420, 402, 0, 0, 0);
			}

			// The transition sprite is only advanced while the left button is shown and a dialog
			// is pending.
			if (dialogPending && transition != null)
			{
				transition.update();
			}
		}

		// The right button needs menuPhase 0, animating2, needsRedraw, and a zero in column 6 of
		// the level's row. It uses the pressed frame 16 only while paused or game over with
		// current event 303.
		if (menuPhase == 0 && animating2 && GameListener.levelData[level][6] == 0 && needsRedraw)
		{
			if ((!Game.isGameOver && !Game.isPaused) || Game.currentEvent == null || Game.currentEvent.id != 303)
			{
				Game.sprites[76].closAnim(Game.screenGraphics, 15, 665, 404, 0, 0, 0);
			}
			else
			{
				Game.sprites[76].closAnim(Game.screenGraphics, 16, 665, 404, 0, 0, 0);
			}
			if (popupVisible && musicButton != null)
			{
				musicButton.update();
			}
		}

	}

}
