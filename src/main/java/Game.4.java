import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable, LevelTable {

	private static int state;
	public static int lastKey;
	private static int frameTick;
	private static Animation leftAnim;
	private static Animation rightAnim;
	public static Animation dataStore;
	private static Animation dialogAnim;
	public static Animation audioLayer;
	public static Animation coinPanel;
	public static Animation backSprite;
	public static int cursorY;
	public static final int[] levels;
	public static int[] activeIndices;
	public static int currentLevel;
	public static int optionValue;
	private static byte[] levelFlags;
	private static int[] menuSelections;
	private static int[] menuItemsSource;
	private static int[] menuItems;
	private static int selectedRow;
	private static int scrollOffset;
	private static int itemCount;
	private static int visibleRows;
	private static int pendingAction;
	private static boolean confirmPending;
	private static int messageType;
	private static int messageId;
	private static String messageText;
	private static int messageParam;
	private static boolean messageFlag;
	private static int messageHeight;
	static int scrollTextY;
	private static int[] savedObjects;
	public static boolean bonusUnlocked;
	public static boolean gameFinished;
	private static boolean savedToggle;
	private static int progressDataSize;
	private static int levelDataSize;
	private static byte[] saveData;
	private static int savedObjectCount;
	private static int titleScroll;
	private static int titleScrollDir;
	private static int footerScroll;
	private static int footerScrollDir;
	private static boolean soundEnabled;
	public static int currentTrack;
	private static int resumeTrack;
	static boolean inGame;
	static boolean inPause;
	static boolean inCutscene;
	static boolean inTutorial;
	private static int sessionCounter;
	public static int displayedSceneName;
	private static int screenId;
	public static int displayMode;
	private static short[] textOffsets;
	public static int pointerX;
	public static int pointerY;
	public static int pointerEvent;
	public static boolean pointerPressed;
	public static boolean pointerDragged;
	public static boolean dialogAnimating;
	static TouchButton pressedButton;
	static boolean levelCleared;
	private static int levelTimer;
	private static boolean messageAcknowledged;
	private static Image[] images;
	public static GameData[] font; //Multiple Fonts
	private static int actionState;
	private static int actionTimer;
	public static boolean repaintNeeded;
	private static boolean alertsSeen;
	private static long lastFrameTime;
	public static Graphics graphics = null;
	private static int quitCode;
	static int frameDelta;

	private static int countFlaggedLevels() {

		int countFlag = 0;
		// levelFlags must hold at least 61 entries. Only bit 0 is counted.
		for (int i = 0; i < 61; i++) {
			if ((levelFlags[i] & 1) != 0) countFlag++;
		}
		return countFlag;
	}

	private static void setupMenu(int menuIndex, int[] items, int rows) {

		menuItemsSource = items;
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			menuItems[i] = items[i];
		}
		scrollOffset = 0;
		visibleRows = rows;

		//Restores the last selection of this menu
		if ((selectedRow = menuIndex < 0 ? 0 : menuSelections[menuIndex]) > itemCount) {
			selectedRow = 0;
		}
		if (selectedRow > visibleRows - 1) {
			scrollOffset = selectedRow - (visibleRows - 1);
		}
	}

	/**
	 * A match gets the top bit set, which drawMenu shows as disabled. With remove, everything
	 * after the match shifts up one place. That shift reads menuItems[i + 1], so the array needs
	 * one spare entry past itemCount.
	 */
	private static void disableMenuItem(int item, boolean remove) {

		boolean causeExitFlag = false;

		for (int i = 0; i < itemCount; i++) {

			if (menuItems[i] == item) {
				// Setting the top bit makes the value negative, so it no longer equals any plain
				// item id.
				menuItems[i] |= 0x80000000;
				if (remove) causeExitFlag = true;
			}
			//Shifts the following items up over the removed one
			if (causeExitFlag) menuItems[i] = menuItems[i + 1];
		}

		if (causeExitFlag) {

			itemCount--;

			if (selectedRow > itemCount) {
				selectedRow = 0;
			}
			if (selectedRow > visibleRows - 1) {
				scrollOffset = selectedRow - (visibleRows - 1);
			}
		}
	}

	private static void replaceMenuItem(int item, int replacement) {

		for (int i = 0; i < itemCount; i++) {

			if (menuItems[i] == item) {
				menuItems[i] = replacement;
				return;
			}
		}
	}

	/**
	 * selectedRow is a screen row, and the highlighted item is scrollOffset + selectedRow. The
	 * modulo steps need itemCount > 0.
	 */
	private static void handleMenuScroll() {

		if (isUpPressed()) {

			// Up does not wrap past the first item.
			if (scrollOffset == 0 && selectedRow == 0) {
				return;
			}

			// At the top visible row with hidden items above, the list scrolls instead of moving
			// the highlight.
			if (selectedRow - 1 < 0 && scrollOffset > 0) {
				scrollOffset--;
			}
			else { selectedRow = (selectedRow - 1 + itemCount) % itemCount; }
			// Keeps the highlight inside the visible window by scrolling instead.
			while (selectedRow >= visibleRows) {
				scrollOffset++;
				selectedRow--;
			}

			repaintNeeded = true;
		}
		if (isDownPressed()) {

			// At the very last item, down does nothing.
			if (scrollOffset + visibleRows == itemCount && selectedRow == visibleRows - 1) {
				return;
			}

			selectedRow = (selectedRow + 1 + itemCount) % itemCount;
			while (selectedRow >= visibleRows) {
				scrollOffset++;
				selectedRow--;
			}

			//Wraps back to the top after the last item
			if (itemCount - visibleRows >= 0 && scrollOffset > itemCount - visibleRows) {
				scrollOffset = 0;
				selectedRow = 0;
			}
			repaintNeeded = true;
		}
	}

	/**
	 * Any non-zero pendingAction forces handling on this call. It is cleared afterward, so each
	 * request runs once. Returns true when something was handled.
	 */
	private static boolean processPendingAction(boolean unused) {

		if (pendingAction != 0) actionState = -1;
		if (actionState < 0) {

			if (state != 15) { repaintNeeded = true; }
			actionTimer = 0;
			actionState = 0;

			if (pendingAction == 4) {
				setState(currentLevel);
			}
			else if (pendingAction == 1) {
				setState(4);
			}
			else if (pendingAction == 2) {
				confirmPending = true;
				actionState = 1;
			}
			else if (pendingAction == 3) {

				if (state == 15) {

					//End game messages
					if (messageId == 98 && messageParam == 0) {

						//End credits cleanup
						if (displayedSceneName == 102) {
							Stats.resetScene();
						}
						if (inCutscene) {
							inCutscene = false;
						}
						if (inTutorial) {
							inTutorial = false;
						}
						levelCleared = false;
						levelTimer = 0;
						inGame = false;
						inPause = false;
						sessionCounter = 0;
						activeIndices = levels;
						currentLevel = 6;
						setState(4);
					}
					else if (messageId == 39 && messageParam == 0) {
						quitCode = -1;
					}
				}
				else if (state == 10 && messageId == 89 && messageParam == 1) {

					//Rebuilds the touch areas of the menu
					clearTouchZones();
					// Zone ids: 213 covers the full screen, 202 is the bottom-left button, and
					// each row zone uses its item index (scrollOffset + i).
					addTouchZone(0, 0, 240, 297, 213);

					// Same start as drawMenu. With 4 rows, top = 168 - 68 = 100.
					int top = 168 - Math.min(itemCount, visibleRows) * 17;
					for (int i = 0; i < Math.min(itemCount, visibleRows); i++) {
						addTouchZone(20, top + i * 45, 200, 28, scrollOffset + i);
					}
					addTouchZone(0, 257, 67, 40, 202);
				}
				confirmPending = false;
				actionState = 1;
			}
			pendingAction = 0;

			return true;
		}
		return false;
	}

	private static void drawMenu(int unused) {

		// Vertically centres the list. With 4 rows, y starts at 100 and each row is 35 pixels
		// lower.
		int y = 168 - Math.min(itemCount, visibleRows) * 17;
		int barOffset = 50;
		int textOffset = 68;

		// States 10..17 draw rows 50 pixels higher than the other menus.
		if (state >= 10 && state <= 17) {
			barOffset = 0;
			textOffset = 18;
		}

		for (int row = 0; row < Math.min(itemCount, visibleRows); row++) {

			//Sets item offset
			int index;
			if ((index = (scrollOffset + row) % itemCount) >= 0) {

				//Formats the local string
				String label;
				if (menuItemsSource != null) {
					// The flag bits are masked off so that only the low 28 bits select the string.
					label = getSlotString(menuItems[index] & 0xfffffff);
				}
				else {
					label = new StringBuffer().append(getSlotString(0)).append(" ").append(index + 1).toString();
				}
				String text = label;
				font[121].setText(text.toUpperCase());

				//Sets the itemFormat (color)
				font[117].setStyle(0);
				int frame;
				if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
					font[117].setStyle(1);
					frame = 0;
				}
				else if (row == selectedRow) {
					frame = 1;
				}
				else {
					frame = 0;
				}

				//Draws item bar
				font[117].drawFrame(graphics, frame, 20, y + barOffset, 0);

				//Re-formats the font for the item option name
				if (row == selectedRow) font[121].setStyle(2);
				else font[121].setStyle(0);
				if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
					font[121].setStyle(4);
				}

				//Draws new items with a blinking alert
				if ((menuItems[index] & 0x40000000) == 0x40000000 && !alertsSeen && frameTick % 10 < 5) {
					drawImage(graphics, images[1], 219, y + 59, 24);
				}

				if ((menuItems[index] & 0x20000000) == 0x20000000) {
					font[121].setStyle(5);
				}

				//Item-specific overwrites
				if (menuItems[index] == 95) {
					text = new StringBuffer().append(text).append(" ").append(getCompletionPercent()).append("%").toString();
				}
				else if (menuItems[index] == 29) {
					StringBuffer buffer = new StringBuffer().append(text).append(": ");
					if (soundEnabled) buffer.append(getSlotString(34));
					else buffer.append(getSlotString(35));
					text = buffer.toString();
				}
				font[121].drawString(graphics, text, 120, y + textOffset, 3);
			}

			y += 35;
		}

		int key = getPressedKey();

		if (itemCount > visibleRows) {

			//Draws the arrow for scrolling up
			if (scrollOffset > 0) {
				// While the up key or the button 203 touch is held, the pressed arrow frame is
				// drawn instead of the animation.
				if (key != 8 && key != 1
						&& (!pointerPressed && !pointerDragged || pressedButton == null || pressedButton.id != 203)) {
					leftAnim.draw();
				}
				else if (state == 6) {
					font[117].drawFrame(graphics, 3, 120, 155, 0);
				}
				else if (state == 10) {
					font[117].drawFrame(graphics, 3, 120, 165, 0);
				}
			}

			//Draws the arrow for scrolling down
			if (scrollOffset < itemCount - visibleRows) {
				// While the down key or the button 204 touch is held, the pressed arrow frame is
				// drawn instead of the animation.
				if (key != 14 && key != 2
						&& (!pointerPressed && !pointerDragged || pressedButton == null || pressedButton.id != 204)) {
					rightAnim.draw();
				}
				else if (state == 6) {
					font[117].drawFrame(graphics, 5, 120, 283, 0);
				}
				else if (state == 10) {
					font[117].drawFrame(graphics, 5, 120, 293, 0);
				}
			}
		}

		if (dialogAnimating && dialogAnim != null) {
			dialogAnim.update(frameDelta);
			if (dialogAnim.isFinished()) {
				dialogAnimating = false;
				dialogAnim = null;
			}
		}
	}

	private static int getCompletionPercent() {

		int score = 0;

		//Takes the percentage of the last completed level in the table
		for (int i = LevelTable.progressTable.length - 1; i >= 0; i--) {
			if ((Stats.getLevelState(LevelTable.progressTable[i][0] - 1) & 4) != 0) {
				score = LevelTable.progressTable[i][1];
				break;
			}
		}

		// The result is kept between 1 and 99, so the menu never shows 0% or 100%.
		if (score == 0) return 1;
		if (score == 100) return 99;
		return score;
	}

	private static void showMessage(String text) {

		messageType = 0;
		// messageId -1 keeps plain-text messages from matching any id-based handling in
		// processPendingAction.
		messageId = -1;
		messageText = text;
		font[119].setText(messageText);
		messageHeight = GameData.lastTextHeight();
		repaintNeeded = true;
	}

	private static void showMessage(int textId, int param, boolean flag) {

		messageAcknowledged = false;
		messageType = 1;
		messageFlag = flag;
		messageId = textId;
		messageText = getSlotString(textId);
		messageParam = param;
		font[119].setText(messageText);
		messageHeight = GameData.lastTextHeight();
		repaintNeeded = true;
	}

	public static final String getLocalizedString(int index) {
		return getSlotString(index);
	}

	public static String collapseSpaces(String aLine) {

		StringBuffer newLine = new StringBuffer(aLine);

		for (int i = 0; i < newLine.length() - 1; i++) {
			if (newLine.charAt(i) == ' ' && newLine.charAt(i + 1) == ' ') {
				newLine.deleteCharAt(i);
				// Steps back so a run of spaces keeps collapsing. For example, "a   b" becomes "a
				// b".
				i--;
			}
		}

		return newLine.toString();
	}

	public static final void drawScrollingText(Graphics g, GameData textFont, String text,
			short[] lineData, int x, int y, int width, int height, int anchor) {

		int textHeight = textFont.getLinesHeight(lineData[0]);

		//Preserves clip state
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		//Resets rolling position
		if (scrollTextY + textHeight - y < 0) {
			scrollTextY = y + height;
		}

		setClip(g, 0, y, 240, height);

		//Draws the text centered if it fits, rolling otherwise
		if (textHeight <= height) textFont.drawWrapped(g, text, lineData, 120, y + (height >> 1), 0, 999, 3);
		else textFont.drawWrapped(g, text, lineData, 120, scrollTextY, 0, 999, 17);

		//Restores clip state
		setClip(g, clipX, clipY, clipW, clipH);

		// Moves the text up 2 pixels per call, but only when it is too tall to fit.
		scrollTextY -= 2;
	}

	private static void createSaveData() {

		bonusUnlocked = false;
		gameFinished = false;
		savedToggle = false;

		//Header, progress block and two level blocks
		saveData = new byte[8 + progressDataSize + (levelDataSize << 1)];

		initSaveDefaults();
		writeSaveData(false);
	}

	public static void writeSaveData(boolean levelsOnly) {

		// Header flags sit in bytes 3..6. readSaveData reads them back from the same offsets.
		putByte(saveData, 4, alertsSeen ? 1 : 0);
		putByte(saveData, 3, savedToggle ? 1 : 0);
		putByte(saveData, 5, bonusUnlocked ? 1 : 0);
		putByte(saveData, 6, gameFinished ? 1 : 0);

		int pos;
		// Field order and widths must match readSaveData exactly. After the progress fields, pos
		// runs straight into the first level block, so their total size must equal
		// progressDataSize.
		if (!levelsOnly) {
			pos = 8;

			//Writes settings and progress
			saveData[pos++] = (byte) optionValue;
			saveData[pos++] = (byte) (soundEnabled ? 1 : 0);
			saveData[pos++] = (byte) Animation.soundLevel;
			putInt(saveData, pos, Stats.score);
			pos += 4;
			saveData[pos++] = (byte) Sprite.activeLayer;

			for (int i = 0; i < Stats.itemCounts.length; i++) {
				saveData[pos++] = (byte) Stats.itemCounts[i];
			}
			for (int i = 0; i < Stats.records.length; i++) {
				putInt(saveData, pos, Stats.records[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.stateTable.length; i++) {
				putInt(saveData, pos, Sprite.stateTable[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.flagTable.length; i++) {
				putInt(saveData, pos, Sprite.flagTable[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.valueTable.length; i++) {
				putInt(saveData, pos, Sprite.valueTable[i]);
				pos += 4;
			}
			putInt(saveData, pos, Sprite.counter);
			pos += 4;
			putInt(saveData, pos, savedObjectCount);
			pos += 4;
			for (int i = 0; i < savedObjects.length; i++) {
				putInt(saveData, pos, savedObjects[i]);
				pos += 4;
			}
		}
		else {
			// Levels-only writes skip the progress block and land in the second level block.
			pos = 8 + progressDataSize + levelDataSize;
		}

		//Writes the most recent level data
		saveData[pos++] = (byte) Stats.lastWorld;
		saveData[pos++] = (byte) Stats.lastStage;
		putShort(saveData, pos, (short) Stats.lastLevel);
		pos += 2;

		//Writes level states, keeping already completed ones in levels-only mode
		for (int i = 0; i < Stats.levelStates.length; i++) {
			// An entry already stored with bit 4 set is left untouched. Only those not yet marked
			// that way take the value from Stats.levelStates.
			if (getInt(saveData, pos) != 0 && (getInt(saveData, pos) & 4) == 4 && levelsOnly) {
				pos += 4;
			}
			else {
				putInt(saveData, pos, Stats.levelStates[i]);
				pos += 4;
			}
		}

		saveRecord("AroundTheWorld", saveData, 0, saveData.length);
	}

	static void readSaveData(boolean fromStore, boolean withProgress, boolean backup) {

		if (fromStore) {
			saveData = loadRecord("AroundTheWorld");
		}

		// Only the 8-byte header length is checked. A shorter record, or a missing one, falls
		// through to createSaveData.
		if (saveData != null && saveData.length >= 8) {

			int pos = 0;
			alertsSeen = saveData[4] == 1;
			savedToggle = saveData[3] == 1;
			bonusUnlocked = saveData[5] == 1;
			gameFinished = saveData[6] == 1;

			if (withProgress) {
				pos = 8;
				optionValue = saveData[pos++];
				//Sound settings are skipped
				pos++;
				pos++;
				Stats.score = getInt(saveData, pos);
				pos += 4;
				Sprite.activeLayer = saveData[pos++];

				for (int i = 0; i < Stats.itemCounts.length; i++) {
					Stats.itemCounts[i] = saveData[pos++];
				}
				for (int i = 0; i < Stats.records.length; i++) {
					Stats.records[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.stateTable.length; i++) {
					Sprite.stateTable[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.flagTable.length; i++) {
					Sprite.flagTable[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.valueTable.length; i++) {
					Sprite.valueTable[i] = getInt(saveData, pos);
					pos += 4;
				}
				Sprite.counter = getInt(saveData, pos);
				pos += 4;
				savedObjectCount = getInt(saveData, pos);
				pos += 4;
				for (int i = 0; i < savedObjects.length; i++) {
					savedObjects[i] = getInt(saveData, pos);
					pos += 4;
				}
			}

			// Without progress, pos jumps straight to the chosen level block.
			if (!withProgress) {
				if (backup) {
					pos = 8 + progressDataSize + levelDataSize;
				}
				else {
					pos = 8 + progressDataSize;
				}
			}

			// On screen 107, or when reading the second block, the 4 bytes of last world, stage
			// and level are stepped over instead of restored.
			if (screenId != 107 && !backup) {
				Stats.lastWorld = saveData[pos++];
				Stats.lastStage = saveData[pos++];
				Stats.lastLevel = getShort(saveData, pos);
				pos += 2;
			}
			else {
				pos += 4;
			}

			for (int i = 0; i < Stats.levelStates.length; i++) {
				if (backup) {
					Stats.backupLevelStates[i] = getInt(saveData, pos);
				}
				else {
					Stats.levelStates[i] = getInt(saveData, pos);
				}
				pos += 4;
			}
			return;
		}

		//No valid data, starts fresh
		createSaveData();
	}

	private static void clearSavedObjects() {

		for (int i = 0; i < savedObjects.length; i++) {
			// -1 marks a free slot. savedObjectCount counts ints, not objects.
			savedObjects[i] = -1;
		}
		savedObjectCount = 0;
	}

	static void storeObject(Sprite obj, boolean removed) {

		if (obj.kind == 1 && (obj.typeId != 91 || removed) || obj.kind == 2
				|| obj.typeId == 54 && (obj.item.getId() == 45 || obj.item.getId() == 46)
				|| obj.typeId == 96 && (obj.item.getId() == 8 || obj.item.getId() == 10 || obj.item.getId() == 11)
				|| obj.typeId == 110) {

			//Each entry takes five ints
			int slot = -1;
			for (int i = 0; i < savedObjectCount; i += 5) {
				if (savedObjects[i] == obj.uid) {
					slot = i;
					break;
				}
			}
			if (slot == -1) {
				slot = savedObjectCount;
				savedObjectCount += 5;
			}

			savedObjects[slot] = obj.uid;
			if (removed) {
				savedObjects[slot + 1] = 32768;
			}
			else {
				savedObjects[slot + 1] = obj.status;
			}
			savedObjects[slot + 2] = obj.posX;
			savedObjects[slot + 3] = obj.posY;
			// When there is no item and the type is not 106, the fifth int keeps whatever the slot
			// held before.
			if (obj.item != null) {
				savedObjects[slot + 4] = obj.item.getId();
				return;
			}
			if (obj.typeId == 106) {
				savedObjects[slot + 4] = obj.variant;
			}
		}
	}

	/**
	 * Writes one byte at index i and returns the index just past it, so writes can be chained.
	 */
	private static int putByte(byte[] aByteBuffer, int i, int aVal) {
		aByteBuffer[i++] = (byte) aVal;
		return i;
	}

	/**
	 * Little-endian: low byte first. For example, 0x1234 is stored as 0x34 then 0x12.
	 */
	static int putShort(byte[] aByteBuffer, int i, short aVal) {
		aByteBuffer[i++] = (byte) aVal;
		aByteBuffer[i++] = (byte) (aVal >>> 8);
		return i;
	}

	/**
	 * Little-endian: 0x12345678 is stored as 78 56 34 12. The field order here must stay mirrored
	 * by getInt.
	 */
	static int putInt(byte[] aByteBuffer, int i, int aVal) {
		aByteBuffer[i++] = (byte) aVal;
		aByteBuffer[i++] = (byte) (aVal >>> 8);
		aByteBuffer[i++] = (byte) (aVal >>> 16);
		aByteBuffer[i++] = (byte) (aVal >>> 24);
		return i;
	}

	/**
	 * The cast back to short sign-extends. Bytes FF FF read as -1, not 65535.
	 */
	static short getShort(byte[] aByteBuffer, int i) {
		return (short) (aByteBuffer[i++] & 0xff | (aByteBuffer[i] & 0xff) << 8);
	}

	/**
	 * Each byte is masked with 0xff before shifting so that sign extension cannot spill into the
	 * higher bytes.
	 */
	static int getInt(byte[] aByteBuffer, int i) {
		return aByteBuffer[i++] & 0xff
				| (aByteBuffer[i++] & 0xff) << 8
				| (aByteBuffer[i++] & 0xff) << 16
				| (aByteBuffer[i] & 0xff) << 24;
	}

	public static void drawText(int fontNumber, int style, String textToPaint, int x, int y, int anchor) {
		font[fontNumber].setStyle(style);
		font[fontNumber].drawString(graphics, textToPaint, x, y, anchor);
	}

	private static void drawBackground(Graphics g) {

		if (font[118] != null) {
			font[118].drawFrame(g, 0, 120, 148, 0);
			return;
		}

		//Draws a plain box when no background is loaded
		drawBox(0, 0, 240, 297, -16777216, -1, 16);
	}

	public static void sMenu(int fontNum, int align, String txt, int x, int yOff, int hLimit, int inc, int c) {

		font[120].setText(txt);
		int len;
		// Names wider than 168 pixels bounce. For example, width 200 gives cutShort 32: the text
		// drifts left to -43, then right to 6, then back.
		if ((len = GameData.getTextWidth()) > 168) {

			int cutShort = len - 168;

			//Scrolls text back and forth
			if (footerScrollDir == 0) footerScroll--;
			if (footerScrollDir == 1) footerScroll++;
			if (-footerScroll > cutShort + 10 && footerScrollDir == 0) footerScrollDir = 1;
			if (footerScroll > 5 && footerScrollDir == 1) footerScrollDir = 0;

			//Clips and draws new scrolling name
			setClip(36, 275, 168, 34);
			drawText(120, align, txt, 36 + footerScroll, 283, 0);
			setClip(0, 0, 240, 297);
			return;
		}

		//Draws short name static
		drawText(120, align, txt, 120, 283, 1);
	}

	public static void sDetail(int fontNum, int align, String txt, int x, int yOff, int hLimit, int inc, int c) {

		font[121].setText(txt);
		int len;
		// Same bounce as sMenu, using its own titleScroll state.
		if ((len = GameData.getTextWidth()) > 168) {

			int cutShort = len - 168;

			//Scrolls text back and forth
			if (titleScrollDir == 0) titleScroll--;
			if (titleScrollDir == 1) titleScroll++;
			if (-titleScroll > cutShort + 10 && titleScrollDir == 0) titleScrollDir = 1;
			if (titleScroll > 5 && titleScrollDir == 1) titleScrollDir = 0;

			//Clips and draws new scrolling name
			setClip(36, 22, 168, 34);
			drawText(121, 2, txt, 36 + titleScroll, 30, 0);
			setClip(0, 0, 240, 297);
			return;
		}

		//Draws short name static
		drawText(121, 2, txt, 120, 30, 1);
	}

	public static void playMusic(int track) {
		if (soundEnabled) {
			// Returns when the last started track was 0 and music is still playing.
			if (resumeTrack == 0 && isMusicPlaying()) {
				return;
			}
			Animation.stopSound(0);
			startMusic(0, track, false);
		}
	}

	public static void playMusic(int track, boolean repeat) {
		if (soundEnabled) {
			startMusic(0, track, repeat);
		}
	}

	private static void startMusic(int channel, int track, boolean repeat) {

		if (soundEnabled) {
			try {

				//Busy tracks are not interrupted
				if (currentTrack >= 3 && currentTrack <= 7 && isMusicPlaying()) {
					return;
				}

				currentTrack = track;

				//Remembers tracks that may be resumed
				if (track != 0 && currentTrack != 2 && (currentTrack < 10 || currentTrack > 14)) {
					resumeTrack = -1;
				}
				else {
					resumeTrack = track;
				}

				Animation.playSound(0, track, repeat ? 0 : 1, 100, 0);
			}
			catch (Exception e) {
				System.out.println("5");
				e.printStackTrace();
			}
		}
	}
}
