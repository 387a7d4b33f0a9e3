/*
 * Draws one frame of the screen chosen by cursorIndex2, working entirely from static state shared
 * across the class: each case reads fields such as pieces, score, digits, bannerIndex or unitCount
 * and paints them with the shared Engine.sprites. Several cases draw one-time marks onto the
 * current Engine.graphics while firstFrame is true, then point Engine.graphics at backBuffer and
 * copy background over it, so each later frame starts from that image. After the screen-specific
 * drawing, render always adds the same layers on top: the header, the level title (fixed or
 * scrolling), a rotating hint line and, under certain conditions, a status icon and cursor
 * animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all screens share one set of values, and a value keeps its setting
 * between calls until something reassigns it.
 */
final class Score implements FrameSink {

	/**
	 * Picks the screen that render draws; values without a case (0, 20, 26, 30 and anything
	 * outside 1 to 34) draw only the shared layers at the end.
	 */
	private static int cursorIndex2;
	/**
	 * Chooses the decoration spot on screen 1, the label strings on menu layout 2, and the title
	 * string and levelTable row used by the shared layers.
	 */
	public static int level;
	private static int headerFrame;
	/**
	 * Indexed by unit or slot number on the menu screens; on screen 2 the same array is walked as
	 * a chain through prevEntity.serial.
	 */
	private static Sprite[] pieces;
	private static Animation panel2;
	public static Animation cursorSprite;
	public static boolean cursorShown;
	private static boolean animating2;
	private static boolean fastMode;
	private static boolean animating3;
	private static Image background;
	private static Graphics backBuffer;
	/**
	 * Starts true; screens 1, 2 and 4 clear it after their one-time draws, so those draws happen
	 * once until it is set true again.
	 */
	public static boolean firstFrame = true;
	private static int bannerShown;
	private static int listTargetY;
	private static int choiceIndex;
	private static int boardTop;
	private static int gridCellY;
	private static boolean bannerHidden;
	private static boolean dirty;
	private static int cursorX;
	private static int bannerY;
	private static int frameCounter;
	/**
	 * Offset into the hint strings at 0x1c9; advanced every five seconds and wrapped by animCycle.
	 */
	private static int animFrame;
	private static int animCycle;
	private static int cellSize;
	private static long lastAnimTime;
	/**
	 * Shown on screen 1 when scoreMode is 0, as up to six digits with leading zeros suppressed.
	 */
	private static int score;
	private static int[] digits;
	private static int digitCount;
	public static int currentStage;
	private static int scoreMode;
	private static int gridWidth;
	private static Animation bannerAnim;
	/**
	 * Values 0 to 9 pick a blinking highlight in a two-row grid of five; 10 picks a separate
	 * highlight; any other value draws the base panel only.
	 */
	private static int bannerIndex;
	private static int cellCount2;
	private static int currentIndex;
	private static int hoverSprite;
	private static int activeX;
	private static int activeY;
	/**
	 * Counts the intro frames on screen 2 up to 26, then stays there.
	 */
	private static int introAnimStep;
	private static boolean cursorActive;
	private static int menuLayout;
	private static int focusedUnit;
	private static int activeUnit;
	private static int unitCount;
	private static int gridHeight;
	private static int[] dragX;
	private static int[] colBuffer;
	private static int lastCursor;
	/**
	 * On screen 4, the slot whose sprite animation is playing, or -1 when none is.
	 */
	private static int hintCount;
	private static int dragY;
	private static int shapeX;
	private static int menuChoice;
	private static int shapeY;
	private static int colCountX;
	private static int chainStart;
	private static int chainEnd;
	private static int colCount;
	private static int pieceCount;
	private static boolean boardChanged;
	private static boolean showMessage;
	private static int itemCount2;
	private static boolean chainMode;
	private static int itemCount3;
	private static int clearedLevels;
	private static int activeCell;
	private static int cellFrame;
	private static int activeSlot;
	private static int cursorColumn;
	private static int[][] outline;
	private static int pathLength;
	private static int pageTarget;
	private static int pageCurrent;
	private static boolean flashError;
	private static int optionX;
	private static int optionY;

	/**
	 * Runs once per frame. Because the shared header, title and hint layers are drawn after the
	 * switch, they always appear above whatever a screen has drawn.
	 */
	private static void render() {
		switch (cursorIndex2) {
		case 1:
			// Default decoration spot and frame; levels the switch does not list keep these, and
			// level 41 changes only the frame.
			int posX = 0x58;
			int posY = 0x5a;
			int frame = 0;
			if (firstFrame) {
				firstFrame = false;
				// Drawn before the switch to backBuffer, so it goes to whatever surface
				// Engine.graphics pointed at on entry.
				Engine.sprites[77].draw(Engine.graphics, 2, 0x19, 0x75, 0);
				switch(level) {
				case 0:
					posX = 0x5b;
					Engine.sprites[75].draw(Engine.graphics, 0, 0x5b, 0x4b, 0);
					posY = 0x49;
					break;
				case 4:
					posX = 0x35;
					posY = 0x28;
					frame = 0x10;
					break;
				case 9:
					posX = 0x58;
					posY = 0x64;
					frame = 10;
					break;
				case 14:
					frame = 0;
					posX = 0x58;
					posY = 0x5a;
					break;
				case 16:
					posX = 0x58;
					posY = 0x5a;
					break;
				case 18:
					posX = 0x3f;
					posY = 0x2d;
					frame = 0;
					break;
				case 20:
					posX = 0x58;
					posY = 0x55;
					break;
				case 23:
					posX = 0x44;
					posY = 0x3c;
					break;
				case 34:
					posX = 0x44;
					posY = 0x3c;
					break;
				case 37:
					frame = 0x19;
					posX = 0x3f;
					posY = 0x32;
					break;
				case 41:
					frame = 0x1a;
					break;
				case 48:
					frame = 5;
					posX = 0x3f;
					posY = 0x3c;
					break;
				case 50:
					posX = 0x58;
					posY = 0x6e;
					frame = 2;
					break;
				}
				// Skips the level decoration when sprite 115 has not been loaded.
				if (Engine.sprites[115] != null) {
					Engine.sprites[115].draw(Engine.graphics, frame, posX, posY, 0);
				}
			}
			// From here on every draw goes to backBuffer, and copying background first erases the
			// previous frame's highlights.
			Engine.graphics = backBuffer;
			Engine.graphics.drawImage(background, 0, 0, 0);
			// Positions 0 to 4 form the top row at y 0x75 and 5 to 9 the bottom row at y 0x90, 26
			// px apart; bannerIndex 7 gives column 2, so x = 0x19 + 52 = 77.
			if (bannerIndex >= 0 && bannerIndex < 10) {
				Engine.sprites[77].setVariant(1);
				Engine.sprites[77].draw(Engine.graphics, 3 + bannerIndex, 0x19, 0x75, 0);
				// Bit 256 of the clock flips about every 256 ms, switching between frames 0x23 and
				// 0x24 so the highlight blinks.
				if ((System.currentTimeMillis() & 256L) != 0L) {
					if (bannerIndex < 5) {
						Engine.sprites[77].draw(Engine.graphics, 0x23, 0x19 + (bannerIndex * 26), 0x75, 0);
					} else {
						Engine.sprites[77].draw(Engine.graphics, 0x23, 0x19 + ((bannerIndex - 5) * 26), 0x90, 0);
					}
				} else if (bannerIndex < 5) {
					Engine.sprites[77].draw(Engine.graphics, 0x24, 0x19 + (bannerIndex * 26), 0x75, 0);
				} else {
					Engine.sprites[77].draw(Engine.graphics, 0x24, 0x19 + ((bannerIndex - 5) * 26), 0x90, 0);
				}
			}
			// Resets the variant so the panel frames below use the default look, whatever was set
			// for the highlight.
			Engine.sprites[77].setVariant(0);
			if (bannerIndex == 10) {
				Engine.sprites[77].draw(Engine.graphics, 1, 0x19, 0x75, 0);
				if ((System.currentTimeMillis() & 256L) != 0L) {
					// For index 10 the formula gives x = 0x19 + 5 * 26 = 155, drawn at y 130.
					Engine.sprites[77].draw(Engine.graphics, 0x23, 0x19 + ((bannerIndex - 5) * 26), 130, 0);
				} else {
					Engine.sprites[77].draw(Engine.graphics, 0x24, 0x19 + ((bannerIndex - 5) * 26), 130, 0);
				}
			} else {
				Engine.sprites[77].draw(Engine.graphics, 0, 0x19, 0x75, 0);
			}
			if (scoreMode == 0) {
				Engine.sprites[78].draw(Engine.graphics, 20, 0x7e, 0x7d, 0);
			}
			switch(scoreMode) {
			case 0:
				// A digit is drawn only if it or the place above it is nonzero, which hides
				// leading zeros; digit d uses frame 10 + d. For score 4075 the 100000 and 10000
				// places are skipped, and 4, 0, 7 and 5 are drawn at x 0x56, 0x63, 0x70 and 0x7d.
				if (digitCount != 0) {
					if (((score / 0x186a0) != 0)) {
						// The modulo keeps six places, so a score of 1000000 or more shows only
						// its low six digits.
						Engine.sprites[78].draw(Engine.graphics, 10 + ((score % 1000000) / 0x186a0), 60, 0x7e, 0x18);
					}
					if ((((score / 0x186a0) != 0)) || (((score / 10000) != 0))) {
						Engine.sprites[78].draw(Engine.graphics, 10 + ((score % 100000) / 10000), 0x49, 0x7e, 0x18);
					}
					if ((((score / 10000) != 0)) || (((score / 1000) != 0))) {
						Engine.sprites[78].draw(Engine.graphics, 10 + ((score % 10000) / 1000), 0x56, 0x7e, 0x18);
					}
					if ((((score / 1000) != 0)) || (((score / 100) != 0))) {
						Engine.sprites[78].draw(Engine.graphics, 10 + ((score % 1000) / 100), 0x63, 0x7e, 0x18);
					}
					if ((((score / 100) != 0)) || (((score / 10) != 0))) {
						Engine.sprites[78].draw(Engine.graphics, 10 + ((score % 100) / 10), 0x70, 0x7e, 0x18);
					}
					// The units digit is always drawn, so a score of 0 shows a single 0.
					Engine.sprites[78].draw(Engine.graphics, 10 + (score % 10), 0x7d, 0x7e, 0x18);
				}
				break;
			case 1:
				// Mode 1 shows four separate digits in two pairs, with frame 0x16 drawn between
				// the pairs at x 0x51.
				Engine.sprites[78].draw(Engine.graphics, 10 + digits[0], 0x36, 0x7e, 0x18);
				Engine.sprites[78].draw(Engine.graphics, 10 + digits[1], 0x45, 0x7e, 0x18);
				Engine.sprites[78].draw(Engine.graphics, 10 + digits[2], 0x63, 0x7e, 0x18);
				Engine.sprites[78].draw(Engine.graphics, 10 + digits[3], 0x72, 0x7e, 0x18);
				Engine.sprites[78].draw(Engine.graphics, 0x16, 0x51, 0x7e, 0x18);
				break;
			}
			bannerAnim.step();
			break;
		case 2:
			if (firstFrame) {
				firstFrame = false;
				Engine.sprites[75].draw(Engine.graphics, 0x4d, 0x2b, 0x91, 0);
			}
			Engine.graphics = backBuffer;
			Engine.graphics.drawImage(background, 0, 0, 0);
			// Plays frames 0x6c to 0x78 twice (26 = 2 × 13 steps), then holds on 0x6c.
			if (introAnimStep < 26) {
				Engine.sprites[75].draw(Engine.graphics, 0x6c + (introAnimStep % 13), 0x95, 0x25, 0);
				introAnimStep++;
			} else {
				Engine.sprites[75].draw(Engine.graphics, 0x6c, 0x95, 0x25, 0);
			}
			// Starts at piece 7 and follows prevEntity links until one is null, so the chain sets
			// the drawing order and only pieces on the chain are drawn.
			int index = 7;
			while (index != -1) {
				// Board origin; each piece's posX and posY are offsets from this point.
				posX = 0x2a;
				posY = 0x3c;
				int p = index;
				frame = 0;
				pieces[p].sprite.frame.setVariant(0);
				if ((pieces[p].type == 1) || (pieces[p].type == 2)) {
					// A piece uses its highlighted frame when it is the current or the hovered
					// piece.
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x41 : 0x10;
				} else if ((pieces[p].type == 4) || (pieces[p].type == 5)) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x51 : 0x20;
				} else if (pieces[p].type == 0) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x49 : 0x18;
				} else if (pieces[p].type == 3) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x31 : 0;
				} else if (pieces[p].type == 6) {
					frame = ((p == currentIndex) || (p == hoverSprite)) ? 0x39 : 8;
				} else if (pieces[p].type == 7) {
					// Type 7 uses variant 1, and cellCount2 picks its frame; any other cellCount2
					// leaves frame 0.
					pieces[p].sprite.frame.setVariant(1);
					if (cellCount2 == 0) {
						frame = 0x2b;
					} else if (cellCount2 == 1) {
						frame = 0x29;
					} else if (cellCount2 == 2) {
						frame = 0x2d;
					}
				}
				// one frame per 45-degree step of the piece's angle
				switch(pieces[p].flags) {
				case 45:
					frame++;
					break;
				case 90:
					frame += 2;
					break;
				case 135:
					frame += 3;
					break;
				case 180:
					frame += 4;
					break;
				case 225:
					frame += 5;
					break;
				case 270:
					frame += 6;
					break;
				case 315:
					frame += 7;
					break;
				}
				// Angles other than the listed multiples of 45, including 0, add nothing. A
				// highlighted type 3 piece at 90 degrees draws frame 0x31 + 2 = 0x33.
				pieces[p].sprite.frame.draw(Engine.graphics, frame, posX + pieces[p].posX, posY + pieces[p].posY, 0);
				if (pieces[index].prevEntity != null) {
					index = pieces[index].prevEntity.serial;
				} else {
					index = -1;
				}
			}
			// The marker is drawn only when a piece is current, cursorActive is set and both
			// offsets are non-negative.
			if ((currentIndex != -1) && cursorActive && (activeX >= 0) && (activeY >= 0)) {
				Engine.sprites[75].draw(Engine.graphics, 0x40, 0x2A + activeX, 60 + activeY, 0);
			}
			break;
		case 3:
			switch(menuLayout) {
			case 0:
				Engine.sprites[83].draw(Engine.graphics, 1, 0x3A, 0x55, 0);
				for (int i = 0; i < unitCount; i++) {
					Engine.sprites[83].draw(Engine.graphics, i + 2, (pieces[i].posX - 10) - 20, pieces[i].posY, 0);
					Engine.sprites[75].draw(Engine.graphics, 0x2b, pieces[i].posX, pieces[i].posY, 0);
					if (i == focusedUnit) {
						pieces[i].sprite.step();
					}
					if (i == activeUnit) {
						// The pointer sits 1 px lower while the first pressed key is 11 or 5,
						// giving a pressed look.
						if (((Engine.findFirstKeyPressed() == 11)) || (((Engine.findFirstKeyPressed() == 5)))) {
							Engine.sprites[0].draw(Engine.graphics, 0xa3, pieces[i].posX - 10, (pieces[i].posY - 20) + 1, 1);
						} else {
							Engine.sprites[0].draw(Engine.graphics, 0xa3, pieces[i].posX - 10, pieces[i].posY - 20, 1);
						}
					}
				}
				break;
			case 1:
				// Level 24 has its own layout and breaks out early, skipping the generic loop
				// below.
				if (level == 24) {
					for (int i = 0; i < unitCount; i++) {
						if (i == focusedUnit) {
							Engine.sprites[83].setVariant(1);
						} else {
							Engine.sprites[83].setVariant(0);
						}
						Engine.sprites[83].draw(Engine.graphics, 0, pieces[i].posX + 2, pieces[i].posY, 0);
						Engine.sprites[83].draw(Engine.graphics, 1, (pieces[i].posX - 10), pieces[i].posY + 30, 0);
						if (i == focusedUnit) {
							pieces[i].sprite.step();
						}
						if (focusedUnit == i) {
							// Labels come from string 0x1284 + i; the focused unit gets text style
							// 2 and the others style 0.
							Engine.showWidgetText(122, 2, Engine.lookupString(0x1284 + i), (pieces[i].posX + 0x50) - 0x37, (pieces[i].posY + 0x10) + 25, 3);
						} else {
							Engine.showWidgetText(122, 0, Engine.lookupString(0x1284 + i), (pieces[i].posX + 0x50) - 0x37, (pieces[i].posY + 0x10) + 25, 3);
						}
						if (i == activeUnit) {
							if (((Engine.findFirstKeyPressed() == 11)) || (((Engine.findFirstKeyPressed() == 5)))) {
								// Bit 512 of the clock bobs the pointer by 2 px, and holding key
								// 11 or 5 moves it 6 px further down.
								Engine.sprites[0x1f].draw(Engine.graphics, 20, pieces[i].posX + 20, pieces[i].posY - 8 + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0) + 6, 0);
							} else {
								Engine.sprites[0x1f].draw(Engine.graphics, 20, pieces[i].posX + 20, (pieces[i].posY - 8) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0), 0);
							}
						}
					}
					break;
				}
				for (int i = 0; i < unitCount; i++) {
					if (i == activeUnit) {
						Engine.sprites[83].setVariant(1);
					} else {
						Engine.sprites[83].setVariant(0);
					}
					Engine.sprites[83].draw(Engine.graphics, i + 1, pieces[i].posX, pieces[i].posY, 0);
					if (i == focusedUnit) {
						pieces[i].sprite.step();
					}
				}
				break;
			case 2:
				int textBase;
				// Picks the first label string for the level; any unlisted level uses 0x1280, the
				// same as level 10.
				if (level == 38) {
					textBase = 0x127c;
				} else if (level == 10) {
					textBase = 0x1280;
				} else if (level == 21) {
					textBase = 0x1287;
				} else if (level == 43) {
					textBase = 0x1291;
				} else if (level == 46) {
					textBase = 0x128a;
				} else if (level == 47) {
					textBase = 0x128e;
				} else {
					textBase = 0x1280;
				}
				for (int i = 0; i < unitCount; i++) {
					// An item uses the plain frame unless it is focused, or the hit test over its
					// box succeeds while currentStage is 0.
					if ((focusedUnit != i) && ((!Sprite.hitTest(pieces[i].posX - 5, pieces[i].posY, 0x37, 0x20)) || ((currentStage != 0)))) {
						Engine.sprites[75].draw(Engine.graphics, 0x57, pieces[i].posX, pieces[i].posY, 0);
						Engine.showWidgetText(122, 2, Engine.lookupString(textBase + i), pieces[i].posX + 30, pieces[i].posY + 16, 3);
					} else {
						Engine.sprites[75].draw(Engine.graphics, 0x58, pieces[i].posX, pieces[i].posY, 0);
						Engine.showWidgetText(122, 0, Engine.lookupString(textBase + i), pieces[i].posX + 30, pieces[i].posY + 16, 3);
					}
				}
				// Reads pieces[activeUnit] directly, so activeUnit must be a valid index whenever
				// this layout is shown.
				if (((Engine.findFirstKeyPressed() == 11)) || (((Engine.findFirstKeyPressed() == 5)))) {
					Engine.sprites[0x1f].draw(Engine.graphics, 20, pieces[activeUnit].posX + 0x1c, (pieces[activeUnit].posY - 10) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0) + 6, 0);
				} else {
					Engine.sprites[0x1f].draw(Engine.graphics, 20, (pieces[activeUnit].posX + 0x1c), (pieces[activeUnit].posY - 10) + ((System.currentTimeMillis() & 512L) != 0L ? 2 : 0), 0);
				}
				break;
			}
			break;
		case 4:
			if (firstFrame) {
				firstFrame = false;
				Engine.sprites[82].draw(Engine.graphics, 166, FrameSink.slotPositions[0][0], 0x99, 0);
				Engine.sprites[82].draw(Engine.graphics, 166, FrameSink.slotPositions[1][0], 0x99, 0);
				Engine.sprites[82].draw(Engine.graphics, 166, FrameSink.slotPositions[2][0], 0x99, 0);
			}
			Engine.graphics = backBuffer;
			Engine.graphics.drawImage(background, 0, 0, 0);
			// The animating slot is stepped until its animation finishes, and its static drawing
			// below is skipped meanwhile, so the animation takes its place.
			if (hintCount != -1) {
				pieces[hintCount].sprite.step();
				if (pieces[hintCount].sprite.isFinished()) {
					hintCount = -1;
				}
			}
			if (hintCount != 0) {
				// Each slot shows its dragX value as text, moved 5 px lower when its capacity is
				// under a per-slot limit (8, 5 and 3).
				pieces[0].sprite.frame.draw(Engine.graphics, colBuffer[0] - 1, dragX[0], FrameSink.slotPositions[0][0], FrameSink.slotPositions[0][1], 0);
				Engine.showWidgetText(122, 0, new StringBuffer().append("").append(dragX[0]).toString(), FrameSink.slotPositions[0][0], FrameSink.slotPositions[0][1] + (colBuffer[0] < 8 ? 5 : 0), 17);
			}
			if (hintCount != 1) {
				pieces[1].sprite.frame.draw(Engine.graphics, colBuffer[1] - 1, dragX[1], FrameSink.slotPositions[1][0], FrameSink.slotPositions[1][1], 0);
				Engine.showWidgetText(122, 0, new StringBuffer().append("").append(dragX[1]).toString(), FrameSink.slotPositions[1][0], FrameSink.slotPositions[1][1] + 7 + (colBuffer[1] < 5 ? 5 : 0), 17);
			}
			if (hintCount != 2) {
				pieces[2].sprite.frame.draw(Engine.graphics, colBuffer[2] - 1, dragX[2], FrameSink.slotPositions[2][0], FrameSink.slotPositions[2][1], 0);
				Engine.showWidgetText(122, 0, new StringBuffer().append("").append(dragX[2]).toString(), FrameSink.slotPositions[2][0], FrameSink.slotPositions[2][1] + 14 + (colBuffer[2] < 3 ? 5 : 0), 17);
			}
			// Each slot's capacity from colBuffer is printed with an L suffix at y 0xa3.
			Engine.showWidgetText(122, 0, new StringBuffer().append(colBuffer[0]).append("L").toString(), FrameSink.slotPositions[0][0], 0xa3, 17);
			Engine.showWidgetText(122, 0, new StringBuffer().append(colBuffer[1]).append("L").toString(), FrameSink.slotPositions[1][0], 0xa3, 17);
			Engine.showWidgetText(122, 0, new StringBuffer().append(colBuffer[2]).append("L").toString(), FrameSink.slotPositions[2][0], 0xa3, 17);
			drawMenuItems(dragY, 140, 106, 36);
			int key;
			// menuChoice indexes slotPositions, so it must stay between 0 and 2.
			if (((key = Engine.findFirstKeyPressed()) == 11) || (((key == 5)))) {
				Engine.sprites[0x1f].draw(Engine.graphics, 0x15, FrameSink.slotPositions[menuChoice][0], 0xa3 + (((System.currentTimeMillis() & 512L) != 0L) ? 0x10 : 0x14) - 6, 0);
			} else {
				Engine.sprites[0x1f].draw(Engine.graphics, 0x15, FrameSink.slotPositions[menuChoice][0], 0xa3 + (((System.currentTimeMillis() & 512L) != 0L) ? 0x16 : 0x14), 0);
			}
			break;
		case 5:
			// While a chain is open (chainMode set and chainEnd differs from chainStart) the count
			// shown is one lower: colCountX 5 and colCount 2 show 2 instead of 3.
			if (chainMode && (chainEnd != chainStart) && (colCount < colCountX)) {
				drawMenuItems(colCountX - colCount - 1, 0x8a, 106, 36);
			} else {
				drawMenuItems(colCountX - colCount, 0x8a, 106, 36);
			}
			drawBoard3();
			if (showMessage) {
				String s1 = Engine.lookupString(0xca);
				Engine.sprites[122].setLineSpacing(10);
				// The message is wrapped to 166 px and centred at x 88.
				Engine.sprites[122].drawText(Engine.graphics, s1, Engine.sprites[122].measureText(s1, 166, 0), 88, 110, 0, 1000, 3);
			}
			break;
		case 6:
			drawHintPanel();
			break;
		case 7:
			drawList();
			break;
		case 8:
			drawHint();
			break;
		case 9:
			drawSlots();
			break;
		case 10:
			Engine.sprites[95].draw(Engine.graphics, 8, 85, 0x9f, 0);
			Engine.sprites[95].draw(Engine.graphics, 9, 0x28, 0x9f, 0);
			Engine.sprites[95].draw(Engine.graphics, 9, 85, 0x9f, 0);
			Engine.sprites[95].draw(Engine.graphics, 9, 130, 0x9f, 0);
			drawStack(3, 0x28, 0x9f);
			drawStack(4, 85, 0x9f);
			drawStack(5, 130, 0x9f);
			if (activeSlot != -1) {
				pieces[activeSlot].sprite.frame.draw(Engine.graphics, 0 + pieces[activeSlot].serial, pieces[activeSlot].posX, pieces[activeSlot].posY, 0);
			}
			drawMenuItems(bannerShown, 140, 106, 36);
			// Column x is 40 + 45 * cursorColumn, giving 40, 85 and 130, the same x values as the
			// three stacks.
			int movex = 0x28 + (0x28 * cursorColumn) + (5 * cursorColumn);
			if (((Engine.findFirstKeyPressed() == 11)) || (((Engine.findFirstKeyPressed() == 5)))) {
				Engine.sprites[0].draw(Engine.graphics, 0xa3, movex, 0xa1, 0);
			} else {
				Engine.sprites[0].draw(Engine.graphics, 0xa3, movex, 159, 0);
			}
			break;
		case 11:
			drawGridBoard();
			break;
		case 12:
			drawItems();
			break;
		case 13:
			drawRowCells();
			break;
		case 14:
			drawGrid2();
			break;
		case 15:
			drawGrid();
			break;
		case 16:
			drawBoard2();
			break;
		case 17:
			drawMatchSlots();
			break;
		case 18:
			drawTiles();
			break;
		case 19:
			drawSelection();
			break;
		case 21:
			drawPuzzle();
			break;
		case 22:
			drawListItems();
			break;
		case 23:
			drawBoard();
			break;
		case 24:
			drawMatch();
			break;
		case 25:
			drawPieces();
			break;
		case 27:
			drawGridA();
			break;
		case 28:
			drawGridB();
			break;
		case 29:
			drawSlots2();
			break;
		case 31:
			// Shows pageTarget + 1 until the path has more than one point, then pageTarget; any
			// change of page sets boardChanged.
			int page = pageTarget + 1;
			if (pathLength > 1) {
				page = pageTarget;
			}
			if (pageCurrent != page) {
				boardChanged = true;
				pageCurrent = page;
			}
			drawCells();
			drawMenuItems(page, 138, 106, 36);
			if (pathLength > 0) {
				// Marks the last outline point, offset by (-1, -2).
				Engine.sprites[0x67].draw(Engine.graphics, 2, outline[pathLength - 1][0] - 1, outline[pathLength - 1][1] - 2, 0);
			}
			if (pathLength > 1) {
				drawPath();
			}
			if (flashError) {
				Engine.sprites[122].drawText(Engine.graphics, Engine.lookupString(202), Engine.sprites[122].measureText(Engine.lookupString(202), 166, 0), 88, 130, 0, 1000, 3);
			}
			break;
		case 32:
			drawDrag();
			break;
		case 33:
			renderTrace();
			break;
		case 34:
			drawShapes();
			drawShapeOptions();
			if (((Engine.findFirstKeyPressed() == 11)) || (((Engine.findFirstKeyPressed() == 5)))) {
				Engine.sprites[0].draw(Engine.graphics, 0xa3, optionX - 4, optionY - 14, 0);
			} else {
				Engine.sprites[0].draw(Engine.graphics, 0xa3, optionX - 4, optionY - 16, 0);
			}
			break;
		}
		// Drawn after the screen content, so the title overlay covers it.
		if (animating2) {
			drawTitle();
		}

		// From here on every screen gets the same header, title and hint layers.
		Engine.sprites[75].draw(Engine.graphics, 0x48 + headerFrame, 0, 19, 0);
		// The title string is number 0x1004 + level * 12, measured against a 176 px width.
		Engine.assetPath = Engine.lookupString(0x1004 + (level * 12));
		Engine.sprites[121].setVariant(2);
		Engine.textWidths = Engine.sprites[121].measureText(Engine.assetPath, 176, 0);
		// A hint stays on screen for 5000 ms after lastAnimTime unless bannerHidden is set; once
		// the time is up, no hint is drawn that frame and the next one is chosen.
		if ((((System.currentTimeMillis() - lastAnimTime) < 5000L )) && (!bannerHidden)) {
			Engine.scrollWidgetText(121, Engine.sprites[121].getMode(), Engine.lookupLabel(0x1c9 + animFrame), 88, 0xd3, 1, 0x82, 30);
		} else {
			if (fastMode) {
				animCycle = 3;
			} else {
				animCycle = 2;
			}
			if (cursorIndex2 == 8) {
				animCycle = 5;
			}
			// Adding animCycle before the modulo keeps the result non-negative. With a cycle of 3
			// the hints run 0, 1, 2, 0; screen 8 uses 5 but skips 3, so 2 is followed by 4.
			animFrame = (animFrame + 1 + animCycle) % animCycle;
			if ((animFrame == 3) && (animCycle == 5)) {
				animFrame = 4;
			}
			lastAnimTime = System.currentTimeMillis();
		}
		// When the first value from measureText is 1, the title is drawn centred at x 88;
		// otherwise it scrolls.
		if (Engine.textWidths[0] == 1) {
			Engine.sprites[121].drawText(Engine.graphics, Engine.assetPath, Engine.textWidths, 88, bannerY, 0, 999, 3);
		} else {
			// Scrolling starts only once frameCounter passes 20, moves 1 px left per frame, and
			// restarts at x 176 once the text is more than 100 px past its width off the left
			// edge.
			if (frameCounter > 20) {
				cursorX--;
			}
			if (cursorX < 0 - Engine.textWidths[2] - 100) {
				cursorX = 176;
			}
			Engine.fillBackdrop(0, 10, 176, 34);
			if (!bannerHidden) {
				Engine.sprites[121].draw(Engine.graphics, Engine.assetPath, cursorX, bannerY, 6);
			}
			Engine.fillBackdrop(0, 0, 176, 220);
		}
		// The status icon appears only on stage 0 when animating3 and dirty are set and column 6
		// of the level's levelTable row is 0.
		if ((currentStage == 0 ) && animating3 && FrameSink.levelTable[level][6] == 0 && dirty) {
			// Frame 15 is used unless the engine is running or dragging and the focus has kind
			// 303, in which case frame 0x10 is used.
			if (((!Engine.isRunning && !Engine.dragging)) || (Engine.focus == null || Engine.focus.kind != 303)) {
				Engine.sprites[75].draw(Engine.graphics, 15, 126, 0xbd, 0);
			} else {
				Engine.sprites[75].draw(Engine.graphics, 0x10, 126, 0xbd, 0);
			}
			if (cursorShown && cursorSprite != null) {
				cursorSprite.step();
			}
		}
	}

}
