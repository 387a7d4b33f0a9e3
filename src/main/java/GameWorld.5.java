/**
 * Drives a screen state machine from one static tick called once per frame, with all state held in
 * static fields shared by the class and read from GameCanvas and InputListener tables. A state
 * change is requested by writing phase: the end of tick then sets hasLanded and resets fadeColor,
 * and later calls step the fade before copying phase into currentState and raising firstFrame.
 * State 2 loads in stages keyed by the cameraX counter, creating sprite sheets and Animation
 * objects and initialising the mini-game chosen by levelIndex2 from tables indexed by score. Other
 * states compute reward values, wait for input, or hand off to their update methods.
 */
final class GameWorld implements InputListener {
	/**
	 * Screen state that tick dispatches on; inside tick it changes only when a queued phase is
	 * committed by the fade branch.
	 */
	public static int currentState;
	/**
	 * Pending target state, where 0 means nothing is queued; any branch that sets it nonzero makes
	 * the end of tick start the fade, and the fade branch copies it into currentState and clears
	 * it back to 0.
	 */
	private static int phase;
	private static int bonusTimer2;
	/**
	 * Selects which mini-game stage 21 of loading builds and which reset routine the confirm path
	 * of the default branch calls; values without a case, such as 20, 26 and 30, build and reset
	 * nothing.
	 */
	private static int levelIndex2;
	/**
	 * Used as the row into InputListener.levelTable and levelScores, as the multiplier in
	 * localized string ids, and to pick the looped music track; it must stay within 0..99 because
	 * levelScores has 100 entries.
	 */
	public static int score;
	/**
	 * Target value of the current mini-game, filled during loading either from levelTable column 2
	 * or from a per-layout table such as variantB, layoutGoals or barGoals.
	 */
	private static int goal;
	/**
	 * Parsed in state 3 from the localized string at 4096 + score * 12.
	 */
	public static int boardIndex;
	private static boolean finished2;
	private static boolean dirty;
	private static int levelHeight;
	/**
	 * Loading step counter for state 2: incremented once at the end of every loading tick, matched
	 * against 3, 6, ..., 24 to run each stage, and once past 24 the default branch starts
	 * accepting the confirm keys.
	 */
	private static int cameraX;
	private static int cameraY;
	private static int levelOffset;
	/**
	 * Working piece array for the current mini-game; most loading cases replace it with a fresh
	 * array, and several chain its entries into a doubly linked list through next and prev.
	 */
	private static Sprite[] sprites;
	private static Sprite[] leftPanels;
	private static Sprite[] playerSprites;
	/**
	 * Five animations using indices 0 to 4 of sheet 91, rebuilt whenever mini-game 9 or 17 is
	 * loaded.
	 */
	private static Sprite[] actors;
	private static Animation pendingAnim;
	private static Animation bannerA;
	private static Animation bannerB;
	private static Animation buttonLayer;
	private static Animation bulletSprite;
	private static Animation doorSprite;
	private static Animation keySprite;
	public static Animation overlay;
	private static Animation popup;
	private static Animation backButton;
	private static Animation boxSprite;
	private static Animation hintLayer;
	private static boolean ended;
	/**
	 * True while a queued phase change is fading; tick returns at its top while it is set, so no
	 * state handler runs during the fade.
	 */
	private static boolean hasLanded;
	public static boolean debugMode = false;
	private static boolean gameOver;
	private static boolean dragging2;
	private static boolean exitPlayed;
	/**
	 * Fade accumulator, reset to 0 when a phase is queued and advanced by fadeStep on each faded
	 * tick.
	 */
	private static int fadeColor;
	private static boolean boardSolved;
	private static boolean canMoveLeft;
	private static boolean canMoveRight;
	private static boolean animating3;
	private static boolean canFall;
	private static boolean failed3 = false;
	/**
	 * Set true whenever a queued phase is committed into currentState.
	 */
	public static boolean firstFrame = true;
	private static int moveCount2;
	/**
	 * Tick counter shared by states 2 and 3: state 2 increments it on every loading tick, and
	 * state 3 resets it when it rebuilds its values and starts music on the tick it reaches 5.
	 */
	private static int frameTick = 0;
	/**
	 * Base reward parsed from the localized string at 4097 + score * 12, before the per-play
	 * deduction is taken off.
	 */
	private static int bonusAwarded2;
	/**
	 * Reward after deduction: the base minus the step from string 4098 + score * 12 times
	 * levelScores[score], with that count capped at 3.
	 */
	private static int bonusTimer3;
	private static int rowHeight;
	private static int edgeX;
	private static int bonusStartTime;
	/**
	 * Per-level counters indexed by score; only their value capped at 3 enters the reward
	 * deduction, so every count of 3 or more gives the same minimum.
	 */
	public static int[] levelScores = new int[100];
	private static int cursorX;
	private static int animFrame;
	private static int cursorY;
	private static int buttonY;
	private static int cooldown;
	private static int maxOffset;
	private static boolean dirty2;
	private static int bannerTimer;
	private static int entered;
	private static int[] digitValues;
	private static int digitCount;
	private static int subState;
	private static Animation fireKey;
	private static Animation helpLayer;
	private static boolean bonusAwarded;
	private static boolean initScreen;
	private static int cursorX2;
	private static int cursorY2;
	private static Animation cannonSprite;
	private static Animation dragEnded;
	private static int moveTimer;
	private static int currentLevel;
	private static int dragIndex;
	private static int dashTimer;
	private static int activeIndex;
	private static int hoverSprite;
	private static int boardOffsetX;
	private static int boardOffsetY;
	private static int listMode;
	private static int ammoCount;
	private static int actorCount;
	private static int animIndex;
	private static int[] costValues;
	private static int[] levelValues;
	private static int goalCount;
	private static int choice;
	private static int chosenIndex;
	private static int boardX;
	private static int boardY;
	private static int boardSpan;
	private static int dir;
	private static int choiceTimer;
	private static int bounceForce;
	private static int frameTickF;
	private static int dashSpeed;
	private static int current;
	private static int frameTickI;
	private static int bottomBorder;
	private static int animationTimer;
	private static int bonusTimer;
	private static boolean moved;
	private static int dragX2;
	private static int dragOffset;
	private static int dropSlot;
	private static int bestTimes;
	private static boolean isHidden;
	private static int bestScore;
	private static int bonus;
	private static boolean columnShifted;
	private static int columnSpriteCount;
	private static int columnMode;
	private static int columnStartX;
	private static int tileCount;
	private static int columnSpacing;
	private static int levelUpCount;
	private static int finished;
	private static boolean drawing;
	private static int[][] collisionGrid;
	private static int frameCounter;
	private static int gridHeight;
	private static int lockedRow;
	private static int cellSize;
	private static int bountyCount;
	private static int[] barSlots;
	private static int[] barSlotsB;
	private static int slotLeftX;
	private static int droppedBar;
	private static int focusY;
	private static boolean animating2;
	private static boolean complete;
	private static boolean failed;
	private static boolean active;
	private static int idleTicks;
	private static int moveTimer2;
	private static int[] initialKinds;
	private static int pickCount;
	private static int selectedTile;
	private static int firstTileIndex;
	private static int shelfSelected;
	private static int shelfLeft;
	private static int shelfRight;
	private static int leftSlot;
	private static int rightSlot;
	private static int movingTile;
	private static int movingKind;
	private static int emptyIndex;
	private static int levelIndex;
	private static int pieceTotal;
	private static int startX;
	private static int tileSpacing;
	private static int rowBaseX;
	private static Animation bonusAnim;
	private static int moveStep;
	private static int expectedChain;
	private static int[] chainStarts;
	private static int dragCell;
	private static int dragColumn;
	private static int layoutIndex;
	private static int boardSize;
	private static int total;
	private static int toggleSlot;
	private static int toggleCount;
	private static int toggleRow;
	private static int toggleCol;
	private static int[][] boardCells;
	private static int puzzleLayout;
	private static int gridSize;
	private static int gridX;
	private static int gridY;
	private static int firstPick;
	private static int secondPick;
	private static Animation gemSprite;
	private static Animation keyholeSprite;
	private static int[][] gridValues;
	private static int gridPick1;
	private static int gridPick2;
	private static int[][] boardPattern;
	private static Animation flagSprite;
	private static Animation bottomLayer;
	private static int heldPiece;
	private static int penalty;
	private static int[] leftSlots;
	private static int[] colBuffer;
	private static int boardHover;
	private static int dropY;
	private static int leftBound;
	private static int activeRow;
	private static boolean groupReady;
	private static boolean failed2;
	private static int ballX;
	private static int ballY;
	private static int ballSpeed;
	private static int ballTarget;
	private static int lastCol;
	private static int bottomY;
	private static int grabbed2;
	private static int[] occupiedA;
	private static int[] colMarks;
	private static int brickLeft;
	private static int[] brickRow;
	private static int lockedCount;
	private static int nextBrick;
	private static int moveState;
	private static int pickedState;
	private static int bufferW;
	private static int bufferH;
	private static int bufferMax;
	private static int bufferMin;
	private static int bufferOffset;
	private static boolean bufferReady;
	private static int[][] board2;
	private static Animation hookSprite;
	private static Animation beamSprite;
	private static int dragActive;
	private static int dragStatus;
	private static int[][] layoutGrid;
	private static int choiceLevel;
	private static int choiceSaved;
	private static int baseX2;
	private static int baseY2;
	private static int maxPointsPerStroke;
	private static int cell;
	private static int cells;
	private static int bossX;
	private static int bossY;
	private static int bossHp;
	private static int bossPhase;
	private static int[][] pieceSlots;
	private static int[] piecePlaced;
	private static int[][] piecePoints;
	private static int[] switchStates;
	private static int selectedSwitch;

	/**
	 * Runs one frame: it either steps or commits a pending fade and returns, or refreshes the
	 * music for states 4 to 6, runs the handler for currentState and finally starts a fade if that
	 * handler queued a phase. Loading in state 2 advances one counter step per call, so the number
	 * of calls directly sets loading progress.
	 */
	public static void tick() {
		// Amount the fade colour advances per tick while switching to the pending state
		int fadeStep = -4194304;
		// While a fade is active nothing else in tick runs; with hasLanded set and no phase queued
		// the method simply returns on every call, because hasLanded is cleared only when a phase
		// is committed.
		if (hasLanded) {
			if (phase != 0) {
				// The fade keeps stepping only while fadeColor is not exactly -16777216 and is
				// still below -16777216 - fadeStep; once either test fails the change is committed
				// on this same call.
				if (fadeColor != -16777216 && fadeColor < -16777216 - fadeStep) {
					fadeColor += fadeStep;
					return;
				}
				// currentState takes the queued value before phase is cleared, and firstFrame is
				// raised so the new state starts on the next call.
				hasLanded = false;
				currentState = phase;
				firstFrame = true;
				phase = 0;
			}
			return;
		}
		// States 4 to 6 keep a looped track going: a track id already in 10..14 is kept, otherwise
		// one is picked from score, e.g. score 7 gives 10 + 7 % 5 = 12, and it is stored back into
		// musicId so later ticks keep the same track.
		if (currentState >= 4 && currentState <= 6) {
			if (GameCanvas.musicId > 9 && GameCanvas.musicId < 15) {
				GameCanvas.playMusicLooped(GameCanvas.musicId, true);
			} else {
				GameCanvas.playMusicLooped(GameCanvas.musicId = 10 + score % 5, true);
			}
		}
		switch (currentState) {
		case 2:
			GameCanvas.setPending(-1, -1, false);
			frameTick++;
			// Each loading tick does its work between this loadResource call and the
			// releaseResource call after the stage switch.
			GameCanvas.loadResource("/7");
			// Loading is spread over several ticks, one step every third tick
			switch (cameraX) {
			case 3:
				GameCanvas.spriteSheets[121].setAlpha(10);
				GameCanvas.spriteSheets[121].setSpeed(8);
				GameCanvas.spriteSheets[122].setSpeed(6);
				GameCanvas.spriteSheets[123].setSpeed(6);
				break;

			case 6:
				// Sheet 116 is cleared first so a level whose column 1 is -1 does not keep the
				// previous level's sheet; mini-game 1 later builds dragEnded from it for scores 23
				// and 34.
				GameCanvas.spriteSheets[116] = null;
				if (InputListener.levelTable[score][1] != -1)
					GameCanvas.spriteSheets[116] = GameCanvas.createSprite(InputListener.levelTable[score][1], 1, true, false);
				break;

			case 9:
				if (GameCanvas.spriteSheets[74] == null)
					GameCanvas.spriteSheets[74] = GameCanvas.createSprite(74, 1, true, false);
				if (pendingAnim == null)
					pendingAnim = new Animation(GameCanvas.spriteSheets[74], 0, 0);
				break;

			// The shared interface animations on sheet 76 are created only when null, so a reload
			// reuses them; buttonLayer, bannerA and bannerB get their animation and position
			// reapplied every time, while hintLayer gets them only on creation.
			case 12:
				if (GameCanvas.spriteSheets[76] == null)
					GameCanvas.spriteSheets[76] = GameCanvas.createSprite(76, 1, true, false);
				if (buttonLayer == null)
					buttonLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				buttonLayer.setPosition(80, 204);
				if (bannerA == null)
					bannerA = new Animation(GameCanvas.spriteSheets[119], 0, 0);
				bannerA.setAnimation(0, -1);
				bannerA.setPosition(287, 51);
				if (bannerB == null)
					bannerB = new Animation(GameCanvas.spriteSheets[119], 0, 0);
				bannerB.setAnimation(1, -1);
				bannerB.setPosition(287, 213);
				if (bulletSprite == null)
					bulletSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (doorSprite == null)
					doorSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (keySprite == null)
					keySprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (overlay == null)
					overlay = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (popup == null)
					popup = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (backButton == null)
					backButton = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (boxSprite == null)
					boxSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
				if (hintLayer == null) {
					hintLayer = new Animation(GameCanvas.spriteSheets[76], 0, 0);
					hintLayer.setAnimation(16, 1);
					hintLayer.setPosition(365, 202);
				}
				break;

			// Sheet 75 is created with the third flag false, unlike the other sheets loaded here.
			case 15:
				if (GameCanvas.spriteSheets[77] == null)
					GameCanvas.spriteSheets[77] = GameCanvas.createSprite(77, 1, true, false);
				if (fireKey == null)
					fireKey = new Animation(GameCanvas.spriteSheets[77], 0, 0);
				fireKey.setAnimation(0, 1);
				fireKey.setPosition(0, 0);
				if (helpLayer == null)
					helpLayer = new Animation(GameCanvas.spriteSheets[77], 0, 0);
				helpLayer.setAnimation(1, 1);
				helpLayer.setPosition(0, 0);
				if (GameCanvas.spriteSheets[75] == null)
					GameCanvas.spriteSheets[75] = GameCanvas.createSprite(75, 1, false, false);
				break;

			case 18: {
				if (GameCanvas.spriteSheets[0] == null)
					GameCanvas.spriteSheets[0] = GameCanvas.createSprite(0, 1, true, false);
				if (GameCanvas.spriteSheets[108] == null)
					GameCanvas.spriteSheets[108] = GameCanvas.createSprite(108, 1, true, false);
				// Both two-entry arrays are rebuilt on every load: the panels use sheet 0 and the
				// player sprites sheet 73, both player sprites placed at (32, 0) with animations 0
				// and 1.
				leftPanels = new Sprite[2];
				playerSprites = new Sprite[2];
				SpriteSheet sheet;
				if (GameCanvas.spriteSheets[0] == null)
					sheet = GameCanvas.createSprite(0, 1, true, false);
				else
					sheet = GameCanvas.spriteSheets[0];
				for (int i = 0; i < 2; i++) {
					leftPanels[i] = new Sprite();
					leftPanels[i].animation = new Animation(sheet, 0, 0);
					playerSprites[i] = new Sprite();
					playerSprites[i].animation = new Animation(GameCanvas.spriteSheets[73], 0, 0);
				}
				playerSprites[0].animation.setAnimation(0, 1);
				playerSprites[0].animation.setPosition(32, 0);
				playerSprites[1].animation.setAnimation(1, 1);
				playerSprites[1].animation.setPosition(32, 0);
				break;
			}

			// Builds the mini-game chosen by levelIndex2; most cases read a layout number from
			// levelTable[score][3] and a goal from column 2, then reset that game's counters to -1
			// or 0.
			case 21:
				switch (levelIndex2) {
				case 1:
					if (GameCanvas.spriteSheets[79] == null)
						GameCanvas.spriteSheets[79] = GameCanvas.createSprite(79, 1, true, false);
					if (GameCanvas.spriteSheets[78] == null)
						GameCanvas.spriteSheets[78] = GameCanvas.createSprite(78, 1, true, false);
					if (cannonSprite == null)
						cannonSprite = new Animation(GameCanvas.spriteSheets[79], 0, 0);
					cannonSprite.setAnimation(0, -1);
					if (score == 34 || score == 23) {
						if (dragEnded == null)
							dragEnded = new Animation(GameCanvas.spriteSheets[116], 0, 0);
						dragEnded.setAnimation(0, -1);
					}
					// cursorX2 is the layout id and cursorY2 its variant: variant 0 uses six
					// digits with the cannon at x 331, variant 1 four digits with the cannon at x
					// 251, and any other variant leaves digitCount as it was.
					cursorX2 = InputListener.levelTable[score][3];
					cursorY2 = InputListener.variantA[cursorX2];
					goal = InputListener.variantB[cursorX2];
					entered = 0;
					digitValues = new int[4];
					subState = 0;
					switch (cursorY2) {
					case 0:
						digitCount = 6;
						cannonSprite.setPosition(331, 71);
						break;

					case 1:
						digitCount = 4;
						cannonSprite.setPosition(251, 71);
						break;

					default:
						break;
					}
					animating3 = false;
					break;

				case 2:
					GameCanvas.spriteSheets[88] = GameCanvas.createSprite(88, 3, true, false);
					currentLevel = InputListener.levelTable[score][3];
					// Eight pieces take position and kind from slotTable rows 0..7, columns 1 to
					// 3; the linking loop chains them in array order, so sprites[0].prev and
					// sprites[7].next are null.
					dragIndex = 8;
					sprites = new Sprite[8];
					for (int i = 0; i < dragIndex; i++) {
						sprites[i] = new Sprite();
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[88], 0, 0);
						sprites[i].index = i;
						sprites[i].x = InputListener.slotTable[i][1];
						sprites[i].y = InputListener.slotTable[i][2];
						sprites[i].kind = InputListener.slotTable[i][3];
						sprites[i].slot = i;
					}

					for (int i = 0; i < dragIndex; i++) {
						if (i == dragIndex - 1)
							sprites[i].next = null;
						else
							sprites[i].next = sprites[i + 1];
						if (i == 0)
							sprites[i].prev = null;
						else
							sprites[i].prev = sprites[i - 1];
					}

					dashTimer = 0;
					activeIndex = -1;
					hoverSprite = -1;
					break;

				case 3:
					// Sheet 84 is created from the sheet id in levelTable[score][1] only when it
					// is empty; every piece uses sheet 76 with whatever animIndex currently holds.
					if (GameCanvas.spriteSheets[84] == null)
						GameCanvas.spriteSheets[84] = GameCanvas.createSprite(InputListener.levelTable[score][1], 1, true, false);
					if (GameCanvas.spriteSheets[91] == null)
						GameCanvas.spriteSheets[91] = GameCanvas.createSprite(91, 1, true, false);
					boardOffsetY = InputListener.levelTable[score][3];
					listMode = InputListener.layoutTypes[boardOffsetY];
					goal = InputListener.layoutGoals[boardOffsetY];
					sprites = new Sprite[actorCount = InputListener.layoutPositions[boardOffsetY].length];
					for (int i = 0; i < actorCount; i++) {
						sprites[i] = new Sprite();
						sprites[i].index = i;
						sprites[i].x = InputListener.layoutPositions[boardOffsetY][i][0];
						sprites[i].y = InputListener.layoutPositions[boardOffsetY][i][1];
						sprites[i].kind = 0;
						sprites[i].slot = i;
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[76], 0, 0);
						sprites[i].animation.setAnimation(animIndex, 1);
						// Layout type 1 draws each piece offset by (54, 73) from its table point,
						// e.g. (100, 20) draws at (154, 93); types 0 and 2 draw at the table
						// point, and any other type sets no position.
						if (listMode == 1)
							sprites[i].animation.setPosition(sprites[i].x + 40 + 14, sprites[i].y + 60 + 13);
						else if (listMode == 0)
							sprites[i].animation.setPosition(sprites[i].x, sprites[i].y);
						else if (listMode == 2)
							sprites[i].animation.setPosition(sprites[i].x, sprites[i].y);
					}
					ammoCount = -1;
					break;

				case 4:
					if (GameCanvas.spriteSheets[83] == null)
						GameCanvas.spriteSheets[83] = GameCanvas.createSprite(83, 1, true, false);
					sprites = new Sprite[3];
					for (int i = 0; i < 3; i++) {
						sprites[i] = new Sprite();
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[83], 0, 0);
						// Each bar's second coordinate in the shared barPositions table is set
						// back to 133 on every load.
						InputListener.barPositions[i][1] = 133;
					}
					goalCount = InputListener.levelTable[score][3];
					// costValues starts from the first target with the other two at zero, while
					// levelValues holds all three targets of barTargets[goalCount].
					costValues = new int[3];
					costValues[0] = InputListener.barTargets[goalCount][0];
					costValues[1] = 0;
					costValues[2] = 0;
					levelValues = new int[3];
					levelValues[0] = InputListener.barTargets[goalCount][0];
					levelValues[1] = InputListener.barTargets[goalCount][1];
					levelValues[2] = InputListener.barTargets[goalCount][2];
					goal = InputListener.barGoals[goalCount];
					choice = -1;
					boardY = -1;
					boardSpan = -1;
					boardX = 0;
					moveTimer2 = 0;
					chosenIndex = -1;
					animationTimer = 100;
					break;

				case 5:
					if (GameCanvas.spriteSheets[81] == null)
						GameCanvas.spriteSheets[81] = GameCanvas.createSprite(81, 1, true, false);
					choiceTimer = InputListener.levelTable[score][3];
					// bounceForce is the block count of the layout and frameTickF the width of its
					// grid's first row; the piece array holds twice the block count.
					bounceForce = InputListener.blockTable[choiceTimer].length;
					frameTickF = InputListener.blockGrid[choiceTimer][0].length;
					sprites = new Sprite[bounceForce << 1];
					for (int i = 0; i < bounceForce; i++) {
						sprites[i] = new Sprite();
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[81], 0, 0);
						// Table coordinates are in 18-pixel cells, e.g. cell (2, 3) becomes (36,
						// 54).
						sprites[i].x = InputListener.blockTable[choiceTimer][i][0] * 18;
						sprites[i].y = InputListener.blockTable[choiceTimer][i][1] * 18;
						sprites[i].kind = InputListener.blockTable[choiceTimer][i][2];
						sprites[i].index = InputListener.blockTable[choiceTimer][i][3];
					}
					// The second half repeats the first half's positions and kinds, except that a
					// table index of 0 is stored as 1.
					for (int i = bounceForce; i < bounceForce << 1; i++) {
						sprites[i] = new Sprite();
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[81], 0, 0);
						sprites[i].x = InputListener.blockTable[choiceTimer][i - bounceForce][0] * 18;
						sprites[i].y = InputListener.blockTable[choiceTimer][i - bounceForce][1] * 18;
						sprites[i].kind = InputListener.blockTable[choiceTimer][i - bounceForce][2];
						if (InputListener.blockTable[choiceTimer][i - bounceForce][3] == 0)
							sprites[i].index = 1;
						else
							sprites[i].index = InputListener.blockTable[choiceTimer][i - bounceForce][3];
					}
					dashSpeed = -1;
					current = -1;
					frameTickI = -1;
					bottomBorder = 0;
					animationTimer = 100;
					moved = false;
					break;

				case 6:
					// The two extra frames are added only when the sheet is first created, so
					// repeated loads never add them twice.
					if (GameCanvas.spriteSheets[89] == null) {
						GameCanvas.spriteSheets[89] = GameCanvas.createSprite(89, 1, true, false);
						GameCanvas.spriteSheets[89].addFrame(1, 0, 0, -1);
						GameCanvas.spriteSheets[89].addFrame(1, 15, 15, -1);
					}
					sprites = new Sprite[5];
					for (int l1 = 0; l1 < sprites.length; l1++) {
						sprites[l1] = new Sprite();
						sprites[l1].animation = new Animation(GameCanvas.spriteSheets[89], 0, 0);
						// The first four pieces sit in a row at x 126, 178, 230 and 282 with y
						// 155; the fifth is moved to (217, 125) with animation 1 and mode 0.
						sprites[l1].x = 126 + l1 * 52;
						sprites[l1].y = 155;
						sprites[l1].slot = l1;
						if (l1 == 4) {
							sprites[l1].x = 217;
							sprites[l1].y = 125;
							sprites[l1].animation.setAnimation(1, -1);
							sprites[l1].animation.setMode(0);
						} else {
							sprites[l1].animation.setMode(1);
							sprites[l1].animation.setAnimation(0, -1);
						}
					}

					// The loop stops before the last piece, so only the first four are chained:
					// sprites[3].next is null and sprites[4] is not linked here.
					for (int i4 = 0; i4 < sprites.length - 1; i4++) {
						if (i4 == sprites.length - 2)
							sprites[sprites.length - 2].next = null;
						else
							sprites[i4].next = sprites[i4 + 1];
						if (i4 == 0)
							sprites[0].prev = null;
						else
							sprites[i4].prev = sprites[i4 - 1];
					}

					goal = InputListener.levelTable[score][2];
					dropSlot = -1;
					bestTimes = 0;
					isHidden = false;
					break;

				case 7:
					// levelUpCount rows come from levelTable[score][4], each holding four ints
					// that start at 0.
					collisionGrid = new int[levelUpCount = InputListener.levelTable[score][4]][4];
					finished = 0;
					drawing = false;
					break;

				case 8:
					if (GameCanvas.spriteSheets[90] == null)
						GameCanvas.spriteSheets[90] = GameCanvas.createSprite(90, 1, true, false);
					goal = InputListener.levelTable[score][2];
					frameCounter = -1;
					break;

				case 9:
					if (GameCanvas.spriteSheets[91] == null)
						GameCanvas.spriteSheets[91] = GameCanvas.createSprite(91, 1, true, false);
					actors = new Sprite[5];
					for (int i = 0; i < 5; i++) {
						actors[i] = new Sprite();
						actors[i].animation = new Animation(GameCanvas.spriteSheets[91], 0, 0);
					}
					actors[0].animation.setAnimation(0, -1);
					actors[1].animation.setAnimation(1, -1);
					actors[2].animation.setAnimation(2, -1);
					actors[3].animation.setAnimation(3, -1);
					actors[4].animation.setAnimation(4, -1);
					goal = InputListener.levelTable[score][2];
					cellSize = -1;
					bountyCount = 0;
					droppedBar = -1;
					focusY = slotLeftX;
					animating2 = false;
					active = true;
					complete = false;
					failed = false;
					moveTimer2 = 0;
					idleTicks = 0;
					// barSlots and barSlotsB are cleared in place rather than reallocated, so both
					// must already exist when this stage runs; focusY above copies whatever
					// slotLeftX holds.
					for (int i = 0; i < barSlots.length; i++)
						barSlots[i] = 0;

					for (int i = 0; i < barSlotsB.length; i++)
						barSlotsB[i] = 0;

					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 10:
					if (GameCanvas.spriteSheets[96] == null)
						GameCanvas.spriteSheets[96] = GameCanvas.createSprite(96, 1, true, false);
					// Piece j sits at x 115, y 156 - 45 * j, so three pieces stand at y 156, 111
					// and 66, while index runs the other way and gives 2, 1, 0.
					sprites = new Sprite[expectedChain = InputListener.levelTable[score][4]];
					for (int j3 = 0; j3 < expectedChain; j3++) {
						sprites[j3] = new Sprite();
						sprites[j3].animation = new Animation(GameCanvas.spriteSheets[96], 0, 0);
						sprites[j3].x = 115;
						sprites[j3].y = 156 - j3 * 45;
						sprites[j3].slot = j3;
						sprites[j3].index = expectedChain - 1 - j3;
					}

					// next points to the piece with the lower array index and prev to the higher
					// one, so sprites[0].next and the last piece's prev are null; every link is
					// written from both ends and both writes agree.
					for (int k3 = 0; k3 < expectedChain; k3++) {
						if (k3 == 0)
							sprites[k3].next = null;
						else {
							sprites[k3].next = sprites[k3 - 1];
							sprites[k3 - 1].prev = sprites[k3];
						}
						if (k3 == expectedChain - 1)
							sprites[k3].prev = null;
						else {
							sprites[k3].prev = sprites[k3 + 1];
							sprites[k3 + 1].next = sprites[k3];
						}
					}

					// Six markers where -1 means empty: entry 0 holds the index 0 of the first
					// piece and entry 3 the index of the last one.
					chainStarts = new int[6];
					chainStarts[0] = 0;
					chainStarts[1] = -1;
					chainStarts[2] = -1;
					chainStarts[3] = expectedChain - 1;
					chainStarts[4] = -1;
					chainStarts[5] = -1;
					dragCell = -1;
					dragColumn = -1;
					moveCount2 = 0;
					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 11:
					if (GameCanvas.spriteSheets[95] == null)
						GameCanvas.spriteSheets[95] = GameCanvas.createSprite(95, 1, true, false);
					// Every row of the 5 by 5 pattern starts as 0, 1, 2, 3, 4.
					boardPattern = new int[5][5];
					for (int i = 0; i < 5; i++) {
						for (int col = 0; col < 5; col++)
							boardPattern[i][col] = col;
					}
					flagSprite = new Animation(GameCanvas.spriteSheets[95], 0, 0);
					flagSprite.setAnimation(0, 1);
					bottomLayer = new Animation(GameCanvas.spriteSheets[95], 0, 0);
					bottomLayer.setAnimation(0, 1);
					gridPick1 = -1;
					gridPick2 = -1;
					break;

				case 12:
					if (GameCanvas.spriteSheets[99] == null)
						GameCanvas.spriteSheets[99] = GameCanvas.createSprite(99, 1, true, false);
					// Five pieces of kinds 1, 1, 1, 1 and 2, chained in array order below.
					initialKinds = new int[5];
					initialKinds[0] = 1;
					initialKinds[1] = 1;
					initialKinds[2] = 1;
					initialKinds[3] = 1;
					initialKinds[4] = 2;
					sprites = new Sprite[5];
					for (int k2 = 0; k2 < sprites.length; k2++) {
						sprites[k2] = new Sprite();
						sprites[k2].animation = new Animation(GameCanvas.spriteSheets[99], 0, 0);
						sprites[k2].slot = k2;
						sprites[k2].index = initialKinds[k2];
					}

					for (int i3 = 0; i3 < sprites.length; i3++) {
						if (i3 == sprites.length - 1)
							sprites[i3].next = null;
						else
							sprites[i3].next = sprites[i3 + 1];
						if (i3 == 0)
							sprites[i3].prev = null;
						else
							sprites[i3].prev = sprites[i3 - 1];
					}

					firstTileIndex = 0;
					pickCount = 0;
					selectedTile = -1;
					canMoveLeft = false;
					break;

				case 13:
					if (GameCanvas.spriteSheets[98] == null)
						GameCanvas.spriteSheets[98] = GameCanvas.createSprite(98, 1, true, false);
					sprites = new Sprite[12];
					for (int l2 = 0; l2 < sprites.length; l2++) {
						sprites[l2] = new Sprite();
						sprites[l2].animation = new Animation(GameCanvas.spriteSheets[98], 0, 0);
						// Twelve pieces 22 pixels apart from x 117 to 359 at y 120, with kinds
						// from shelfKinds; leftSlot and rightSlot start at 8 and 9.
						sprites[l2].x = 117 + l2 * 22;
						sprites[l2].y = 120;
						sprites[l2].slot = l2;
						sprites[l2].index = InputListener.shelfKinds[l2];
					}

					shelfSelected = -1;
					shelfLeft = -1;
					shelfRight = -1;
					leftSlot = 8;
					rightSlot = 9;
					canMoveLeft = false;
					break;

				case 14:
					if (GameCanvas.spriteSheets[95] == null)
						GameCanvas.spriteSheets[95] = GameCanvas.createSprite(95, 1, true, false);
					layoutIndex = InputListener.levelTable[score][3];
					// The layout is treated as square: its row count sets boardSize and each row
					// is read up to boardSize entries; total is twice that, e.g. 8 for a 4-row
					// layout.
					boardSize = InputListener.shapeTable[layoutIndex].length;
					total = boardSize << 1;
					boardCells = new int[boardSize][boardSize];
					sprites = new Sprite[boardSize];
					for (int i5 = 0; i5 < boardSize; i5++) {
						for (int j5 = 0; j5 < boardSize; j5++)
							boardCells[i5][j5] = InputListener.shapeTable[layoutIndex][i5][j5];

						// One row piece per board row, at x 149 and y 79 + 29 * row.
						sprites[i5] = new Sprite();
						sprites[i5].animation = new Animation(GameCanvas.spriteSheets[95], 0, 0);
						sprites[i5].animation.setAnimation(0, 1);
						sprites[i5].x = 149;
						sprites[i5].y = 79 + i5 * 29;
					}

					toggleSlot = -1;
					toggleCount = 0;
					toggleRow = -1;
					toggleCol = -1;
					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 15:
					if (GameCanvas.spriteSheets[95] == null)
						GameCanvas.spriteSheets[95] = GameCanvas.createSprite(95, 1, true, false);
					goal = InputListener.levelTable[score][2];
					gridHeight = -1;
					lockedRow = -1;
					break;

				case 16:
					if (GameCanvas.spriteSheets[98] == null)
						GameCanvas.spriteSheets[98] = GameCanvas.createSprite(98, 1, true, false);
					leftBound = -1;
					activeRow = -1;
					moveTimer2 = 0;
					canMoveLeft = false;
					break;

				case 17:
					if (GameCanvas.spriteSheets[91] == null)
						GameCanvas.spriteSheets[91] = GameCanvas.createSprite(91, 1, true, false);
					actors = new Sprite[5];
					for (int i = 0; i < 5; i++) {
						actors[i] = new Sprite();
						actors[i].animation = new Animation(GameCanvas.spriteSheets[91], 0, 0);
					}
					actors[0].animation.setAnimation(0, -1);
					actors[1].animation.setAnimation(1, -1);
					actors[2].animation.setAnimation(2, -1);
					actors[3].animation.setAnimation(3, -1);
					actors[4].animation.setAnimation(4, -1);
					goal = InputListener.levelTable[score][2];
					heldPiece = -1;
					penalty = 0;
					boardHover = -1;
					dropY = 120;
					animating2 = false;
					active = true;
					complete = false;
					failed = false;
					moveTimer2 = 0;
					idleTicks = 0;
					// Both arrays are cleared in place, so they must already exist when this stage
					// runs.
					for (int i = 0; i < leftSlots.length; i++)
						leftSlots[i] = 0;

					for (int i = 0; i < colBuffer.length; i++)
						colBuffer[i] = 0;

					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 18:
					if (GameCanvas.spriteSheets[87] == null)
						GameCanvas.spriteSheets[87] = GameCanvas.createSprite(87, 1, true, false);
					levelIndex = InputListener.levelTable[score][3];
					pieceTotal = InputListener.tileRows[levelIndex].length;
					// Tiles are spaced 385 / pieceTotal apart around x 216: with 5 tiles the
					// spacing is 77, startX = 216 - 2 * 77 = 62, tiles sit at 62, 139, 216, 293
					// and 370, and rowBaseX = 62 - 38 = 24 lies half a spacing before the first.
					tileSpacing = 385 / pieceTotal;
					rowBaseX = (startX = 216 - pieceTotal / 2 * tileSpacing) - tileSpacing / 2;
					sprites = new Sprite[pieceTotal];
					for (int i = 0; i < pieceTotal; i++) {
						sprites[i] = new Sprite();
						sprites[i].animation = new Animation(GameCanvas.spriteSheets[87], 0, 0);
						sprites[i].x = startX + tileSpacing * i;
						sprites[i].y = 160;
						sprites[i].slot = i;
						sprites[i].index = InputListener.tileRows[levelIndex][i];
						// emptyIndex ends as the last tile whose value is 0, and keeps its
						// previous value if none is 0; tiles of value 0 get no animation or
						// position.
						if (sprites[i].index == 0)
							emptyIndex = i;
						sprites[i].state = 0;
						if (sprites[i].index != 0) {
							sprites[i].animation.setAnimation(0, 1);
							sprites[i].animation.setPosition(sprites[i].x, sprites[i].y);
						}
					}
					bonusAnim = new Animation(GameCanvas.spriteSheets[87], 0, 0);
					bonusAnim.setAnimation(4, -1);
					moveStep = 0;
					moveTimer2 = 0;
					movingTile = -1;
					movingKind = -1;
					moveCount2 = 0;
					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 19:
					if (GameCanvas.spriteSheets[91] == null)
						GameCanvas.spriteSheets[91] = GameCanvas.createSprite(91, 1, true, false);
					goal = InputListener.levelTable[score][2];
					ballX = -1;
					ballSpeed = -1;
					// ballTarget copies ballY's current value, which this case does not set.
					ballTarget = ballY;
					animating2 = false;
					active = true;
					complete = false;
					failed = false;
					moveTimer2 = 0;
					idleTicks = 0;
					// The left and right counters live in shared InputListener tables and are
					// zeroed there on every load.
					for (int i = 0; i < InputListener.leftCounts.length; i++)
						InputListener.leftCounts[i] = 0;

					for (int i = 0; i < InputListener.rightCounts.length; i++)
						InputListener.rightCounts[i] = 0;

					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 21:
					goal = InputListener.levelTable[score][2];
					moveState = -1;
					break;

				case 22:
					if (GameCanvas.spriteSheets[100] == null)
						GameCanvas.spriteSheets[100] = GameCanvas.createSprite(100, 3, true, false);
					// Scores 7 and 33 select frame 0 or 1 of sheet 100; any other score leaves the
					// frame as it was.
					if (score == 7)
						GameCanvas.spriteSheets[100].setFrame(0);
					else if (score == 33)
						GameCanvas.spriteSheets[100].setFrame(1);
					columnMode = InputListener.levelTable[score][3];
					columnSpriteCount = InputListener.optionTable[columnMode].length;
					// Columns are spaced 310 / count apart around x 216: with 4 columns the
					// spacing is 77, 4 * 77 / 2 = 154, so columnStartX = tileCount = 216 - 154 + 2
					// = 64 and columns sit at 64, 141, 218 and 295; these pieces get no Animation
					// here.
					columnSpacing = 310 / columnSpriteCount;
					columnStartX = tileCount = 216 - columnSpriteCount * columnSpacing / 2 + 2;
					sprites = new Sprite[columnSpriteCount];
					for (int l5 = 0; l5 < columnSpriteCount; l5++) {
						sprites[l5] = new Sprite();
						sprites[l5].x = columnStartX + columnSpacing * l5;
						sprites[l5].y = 90;
						sprites[l5].index = InputListener.optionTable[columnMode][l5];
						sprites[l5].slot = l5;
					}

					for (int i6 = 0; i6 < columnSpriteCount; i6++) {
						if (i6 == columnSpriteCount - 1)
							sprites[i6].next = null;
						else
							sprites[i6].next = sprites[i6 + 1];
						if (i6 == 0)
							sprites[i6].prev = null;
						else
							sprites[i6].prev = sprites[i6 - 1];
					}

					goal = InputListener.levelTable[score][2];
					bestScore = -1;
					bonus = 0;
					columnShifted = false;
					break;

				case 23:
					if (GameCanvas.spriteSheets[106] == null)
						GameCanvas.spriteSheets[106] = GameCanvas.createSprite(106, 1, true, false);
					// The 3 by 3 board is copied value by value, so later changes to board2 leave
					// InputListener.matrix untouched.
					board2 = new int[3][3];
					for (int j6 = 0; j6 < 3; j6++) {
						for (int k6 = 0; k6 < 3; k6++)
							board2[j6][k6] = InputListener.matrix[j6][k6];

					}

					hookSprite = new Animation(GameCanvas.spriteSheets[106], 0, 0);
					hookSprite.setAnimation(1, -1);
					beamSprite = new Animation(GameCanvas.spriteSheets[106], 0, 0);
					beamSprite.setAnimation(0, 1);
					bufferW = -1;
					bufferMax = -1;
					bufferH = 0;
					bufferOffset = 0;
					bufferReady = false;
					bufferMin = 0;
					animationTimer = 100;
					bonusTimer = 40;
					break;

				case 24:
					if (GameCanvas.spriteSheets[95] == null)
						GameCanvas.spriteSheets[95] = GameCanvas.createSprite(95, 1, true, false);
					puzzleLayout = InputListener.levelTable[score][3];
					gridSize = InputListener.gridTable[puzzleLayout].length;
					// The grid uses 30-pixel cells around (216, 120): a 4 by 4 grid gives gridX
					// 156 and gridY 60, and its values are copied from gridTable.
					gridX = 216 - gridSize * 30 / 2;
					gridY = 120 - gridSize * 30 / 2;
					gridValues = new int[gridSize][gridSize];
					for (int i = 0; i < gridSize; i++) {
						for (int col = 0; col < gridSize; col++)
							gridValues[i][col] = InputListener.gridTable[puzzleLayout][i][col];
					}
					gemSprite = new Animation(GameCanvas.spriteSheets[95], 0, 0);
					gemSprite.setAnimation(0, 1);
					keyholeSprite = new Animation(GameCanvas.spriteSheets[95], 0, 0);
					keyholeSprite.setAnimation(0, 1);
					firstPick = -1;
					secondPick = -1;
					break;

				case 25:
					if (GameCanvas.spriteSheets[103] == null)
						GameCanvas.spriteSheets[103] = GameCanvas.createSprite(103, 1, true, false);
					if (GameCanvas.spriteSheets[70] == null)
						GameCanvas.spriteSheets[70] = GameCanvas.createSprite(70, 1, true, false);
					goal = InputListener.levelTable[score][2];
					pickedState = -1;
					break;

				case 27:
					goal = InputListener.levelTable[score][2];
					dragActive = -1;
					break;

				case 28:
					goal = InputListener.levelTable[score][2];
					dragStatus = -1;
					break;

				case 29:
					if (GameCanvas.spriteSheets[98] == null)
						GameCanvas.spriteSheets[98] = GameCanvas.createSprite(98, 1, true, false);
					brickLeft = -1;
					nextBrick = -1;
					moveTimer2 = 0;
					canMoveLeft = false;
					lockedCount = 0;
					for (int i = 0; i < brickRow.length; i++)
						brickRow[i] = 0;

					groupReady = false;
					failed2 = false;
					break;

				case 31: {
					if (GameCanvas.spriteSheets[104] == null)
						GameCanvas.spriteSheets[104] = GameCanvas.createSprite(104, 1, true, false);
					bossY = InputListener.levelTable[score][3];
					cell = InputListener.pathOffsets[bossY];
					cells = InputListener.pathSizes[bossY];
					bossX = InputListener.pathLimits[bossY];
					// The drawing origin is shifted left and up by the layout's cell offset.
					baseX2 = 100 - cell;
					baseY2 = 65 - cell;
					int cellCount = maxPointsPerStroke = cells * cells;
					// layoutGrid and choiceLevel are set up when the grid is null or sized for another
					// layout; cellCount is cells squared, e.g. 4 gives 16 pairs of -1, and
					// maxPointsPerStroke takes the same value.
					if (layoutGrid == null || layoutGrid.length != cellCount) {
						layoutGrid = new int[cellCount][2];
						for (int i = 0; i < cellCount; i++) {
							for (int m = 0; m < 2; m++)
								layoutGrid[i][m] = -1;
						}
						choiceLevel = 0;
					}
					dirty2 = false;
					choiceSaved = bossX;
					animationTimer = 100;
					bonusTimer = 40;
					break;
				}

				case 32:
					if (GameCanvas.spriteSheets[91] == null)
						GameCanvas.spriteSheets[91] = GameCanvas.createSprite(91, 1, true, false);
					grabbed2 = -1;
					lastCol = -1;
					bottomY = 240;
					animating2 = false;
					active = true;
					complete = false;
					for (int i = 0; i < occupiedA.length; i++)
						occupiedA[i] = 0;

					for (int i = 0; i < colMarks.length; i++)
						colMarks[i] = 0;

					break;

				case 33: {
					if (GameCanvas.spriteSheets[107] == null)
						GameCanvas.spriteSheets[107] = GameCanvas.createSprite(107, 1, true, false);
					bossHp = InputListener.levelTable[score][3];
					// Six slot pairs start at -1, and one placed flag per piece of the layout
					// starts at 0.
					pieceSlots = new int[6][2];
					for (int i = 0; i < 6; i++) {
						pieceSlots[i][0] = -1;
						pieceSlots[i][1] = -1;
					}
					piecePlaced = new int[InputListener.pieceTable[bossHp].length];
					for (int i = 0; i < InputListener.pieceTable[bossHp].length; i++)
						piecePlaced[i] = 0;

					dirty2 = false;
					bossPhase = 0;
					animationTimer = 100;
					bonusTimer = 40;
					// Each target point is the module offset in the layout's animation plus the
					// layout origin plus half the width of frame 0, e.g. module x 10, origin x 50
					// and width 20 give 70.
					int anim = InputListener.pieceAnimations[bossHp];
					int pointCount = GameCanvas.spriteSheets[107].getModuleCount(anim);
					int frameWidth = GameCanvas.spriteSheets[107].getFrameWidth(0);
					piecePoints = new int[pointCount][2];
					for (int i = 0; i < pointCount; i++) {
						piecePoints[i][0] = GameCanvas.spriteSheets[107].getModuleX(anim, i) + InputListener.pieceOrigins[bossHp][0]
								+ (frameWidth >> 1);
						piecePoints[i][1] = GameCanvas.spriteSheets[107].getModuleY(anim, i) + InputListener.pieceOrigins[bossHp][1]
								+ (frameWidth >> 1);
					}
					break;
				}

				case 34:
					if (GameCanvas.spriteSheets[90] == null)
						GameCanvas.spriteSheets[90] = GameCanvas.createSprite(90, 1, true, false);
					// One entry per switch in switchTable, all starting at -1 with no switch
					// selected.
					switchStates = new int[InputListener.switchTable.length];
					for (int i = 0; i < switchStates.length; i++)
						switchStates[i] = -1;

					selectedSwitch = -1;
					break;

				default:
					break;
				}
				break;

			case 24:
				GameCanvas.screenDirty = true;
				// The reward is the base minus the step times the play count capped at 3, e.g.
				// base 1000 and step 200 give 600 after two plays and 400 after five;
				// bonusStartTime and bonusTimer3 both take it.
				bonusStartTime = bonusTimer3 = (bonusAwarded2 = Integer.parseInt(GameCanvas.getLocalizedString(4097 + score * 12)))
						- Integer.parseInt(GameCanvas.getLocalizedString(4098 + score * 12))
						* (levelScores[score] <= 3 ? levelScores[score] : 3);
				// When isBonusCell(score) is true canMoveRight is cleared; otherwise it keeps its
				// earlier value.
				if (isBonusCell(score))
					canMoveRight = false;
				// Earlier buttons are dropped and a single full-screen 432 by 240 button with code
				// 0 is added.
				GameCanvas.clearButtons();
				GameCanvas.addButton(0, 0, 432, 240, 0);
				break;

			default: {
				// After loading, a confirm key resets the running mini-game and leaves to state 4
				int key;
				// The confirm path needs both a released key 5 or 11 and a counter past 24, so a
				// key released during loading is ignored; unmatched counter values also land here
				// and go straight on to releaseResource.
				if ((key = GameCanvas.findReleasedKey()) != 5 && key != 11 || cameraX <= 24)
					break;
				// Resets the mini-game chosen by levelIndex2; type 1 is reset inline, types 2, 18,
				// 21 and 25 use their own check routines, and ids without a case reset nothing.
				switch (levelIndex2) {
				case 1:
					entered = 0;
					subState = 0;
					dirty2 = false;
					break;

				case 2:
					checkInput2();
					break;

				case 3:
					resetLayoutGame();
					break;

				case 4:
					resetBarGame();
					break;

				case 5:
					resetBlockGame();
					break;

				case 6:
					resetDialGame();
					break;

				case 7:
					resetTraceGame();
					break;

				case 8:
					resetTargetGame();
					break;

				case 9:
					resetScaleGame();
					break;

				case 10:
					resetStackGame();
					break;

				case 11:
					resetGridSwapGame();
					break;

				case 12:
					resetSwitchGame();
					break;

				case 13:
					resetShelfGame();
					break;

				case 14:
					resetMatrixGame();
					break;

				case 15:
					resetPairGame();
					break;

				case 16:
					resetSequenceGame();
					break;

				case 17:
					resetBalanceGame();
					break;

				case 18:
					checkInput4();
					break;

				case 19:
					resetWeighGame();
					break;

				case 21:
					checkInput6();
					break;

				case 22:
					resetColumnGame();
					break;

				case 23:
					resetHookGame();
					break;

				case 24:
					resetGridGame();
					break;

				case 25:
					checkInput7();
					break;

				case 27:
					resetDragGame();
					break;

				case 28:
					resetStatusGame();
					break;

				case 29:
					resetBrickGame();
					break;

				case 31:
					resetPathGame();
					break;

				case 32:
					resetDropGame();
					break;

				case 33:
					resetPieceGame();
					break;

				case 34:
					resetLeverGame();
					break;

				default:
					break;
				}
				// The move to state 4 is only queued: phase is picked up after the switch, which
				// starts the fade, and bonusTimer2 records the same target; cooldown starts at 40.
				bonusTimer2 = 4;
				phase = 4;
				GameCanvas.playMusic(17);
				gameOver = true;
				GameCanvas.currentEvent = null;
				GameCanvas.screenDirty = true;
				cooldown = 40;
				break;
			}
			}
			// This runs after every loading tick, including the confirm one, so cameraX keeps
			// rising past 24 while the screen waits.
			GameCanvas.releaseResource();
			cameraX++;
			initScreen = false;
			break;

		case 3:
			// State 3 rebuilds its values once, on the tick screenDirty is set, and clears the
			// flag so later ticks only count.
			if (GameCanvas.screenDirty) {
				ended = true;
				bonusAwarded2 = Integer.parseInt(GameCanvas.getLocalizedString(4097 + score * 12));
				rowHeight = Integer.parseInt(GameCanvas.getLocalizedString(4098 + score * 12));
				bonusTimer3 = bonusAwarded2 - rowHeight * (levelScores[score] <= 3 ? levelScores[score] : 3);
				// With base 1000 and step 200, 0 plays give 1000 for both values, 1 play gives
				// bonusTimer3 800 and edgeX 1000, 3 plays give 400 and 600, and 4 or more give 400
				// for both.
				if (levelScores[score] <= 1)
					edgeX = bonusAwarded2;
				else if (levelScores[score] > 1 && levelScores[score] <= 3)
					edgeX = bonusAwarded2 - (levelScores[score] - 1) * rowHeight;
				else
					edgeX = bonusAwarded2 - 3 * rowHeight;
				boardIndex = Integer.parseInt(GameCanvas.getLocalizedString(4096 + score * 12));
				bonusStartTime = bonusTimer3;
				GameCanvas.addButton(0, 0, 432, 240, 0);
				frameTick = 0;
				GameCanvas.screenDirty = false;
			}
			// The counter keeps rising past 5, so track 9 is started only once per rebuild.
			if (++frameTick == 5)
				GameCanvas.playMusicLooped(9, false);
			break;

		case 4:
			update();
			break;

		case 5: {
			// Buttons are registered once per entry: a full-screen button with code 213 and a 62
			// by 40 corner button with code 201.
			if (GameCanvas.screenDirty) {
				GameCanvas.setPending(-1, -3, false);
				GameCanvas.addButton(0, 0, 432, 240, 213);
				GameCanvas.addButton(0, 0, 62, 40, 201);
				GameCanvas.screenDirty = false;
			}
			int key = GameCanvas.findReleasedKey();
			// Leaves for state 6 on a released key 5 or 11, or on a held fire with any event,
			// except while fire is held on the corner button 201, which keeps this screen open.
			if ((GameCanvas.fireHeld && GameCanvas.currentEvent != null && GameCanvas.currentEvent.code == 201)
					|| (key != 11 && key != 5 && (!GameCanvas.fireHeld || GameCanvas.currentEvent == null)))
				break;
			bonusTimer2 = 6;
			phase = 6;
			GameCanvas.currentEvent = null;
			GameCanvas.screenDirty = true;
			break;
		}

		case 6:
			update2();
			break;

		case 7:
			updateMenu2();
			break;

		case 8:
			updateFrame();
			break;

		default:
			break;
		}
		// A phase queued by any handler above starts the fade here; fadeColor restarts from 0 and
		// the next call enters the fade branch.
		if (phase != 0) {
			hasLanded = true;
			fadeColor = 0;
		}
	}

}
