/*
 * Holds all per-level play state as static fields that persist between calls, and provides two
 * entry points: startLevel and refreshLevel. The static initializer lays out the fixed geometry
 * and board arrays for the puzzle modes before either method runs. startLevel does several things
 * in turn: it binds a drawing target from the first layer or from a new 480 by 800 image, derives
 * count from the level's flags, and copies parameters from the level's row of
 * GameListener.levelTable. It then resets the per-level flags, ensures one sprite exists, and
 * parses three numbers from the level's string block to compute bonusTicks and rowCount, scaled
 * down by history[level]. refreshLevel is called repeatedly: on an exit request it recomputes
 * those numbers once and restarts frameCount, and on the fifth call after that it switches
 * GamePlayer to screen 9.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Scenes implements GameListener {

	/**
	 * startLevel first sets this to 1 and then to 3 at its end, so once a start completes it holds
	 * 3.
	 */
	public static int score;
	private static int state;
	private static int completedSteps;
	/**
	 * Taken from column 0 of the level's levelTable row and used as an index into stageCleared, so
	 * the table must keep it below 35.
	 */
	private static int cursorIndex;
	/**
	 * The levelNo passed to startLevel; it indexes entityFlags, history and the level's string
	 * block, so it must be valid for all three (history has 100 slots).
	 */
	public static int level;
	/**
	 * Taken from column 2 of the level's levelTable row.
	 */
	private static int targetValue;
	/**
	 * Parsed from the first string of the level's block, id 4096 + level * 12, by both startLevel
	 * and refreshLevel.
	 */
	public static int coinCount2;
	private static boolean animating;
	private static boolean finished2;
	private static boolean dialogOpen;
	private static boolean levelWon;
	/**
	 * Taken from column 5 of the level's levelTable row, so each row needs at least six entries.
	 */
	private static int scrollOffset;
	private static int dragOffsetY;
	private static int cursor2;
	/**
	 * Both Actor references are stored as passed to startLevel; no copy is made.
	 */
	public static Actor currentLevel;
	private static Actor selectedLevel;

	public static int remainingLives;

	/**
	 * Holds 3 while a battle is running; otherwise it holds the level's flags with bit 4 or bit 8
	 * removed.
	 */
	private static int count;

	private static Actor[] items;
	private static Actor[] itemsB;
	private static Actor[] itemsC;
	private static Actor[] handSprites;
	private static Sprite hintLayer;
	private static Sprite arrowLayerA;
	private static Sprite arrowLayerB;
	private static Sprite cursor;
	private static Sprite confirmAnim;
	private static Sprite cancelAnim;
	private static Sprite loseAnim;
	public static Sprite musicButton;
	private static Sprite transition;

	private static Sprite cornerLayerB;
	private static Sprite confirmAnim2;
	private static Sprite bonusAnim;

	/**
	 * Set by refreshLevel when it handles an exit request and cleared again by every startLevel.
	 */
	private static boolean bonusPending;
	private static boolean fadeActive;
	private static boolean finishing;
	public static boolean finished = false;
	private static boolean needsRefresh;
	private static boolean loseStarted;
	private static boolean cancelShown;
	private static boolean confirmShown;
	private static boolean dialogPending;
	public static boolean popupVisible;
	private static boolean extraButtonEnabled;
	private static boolean confirmStarted;

	private static int fadeColor;
	/**
	 * Indexed by cursorIndex; an entry of exactly 1 makes startLevel set stateReset, and any other
	 * value clears it.
	 */
	public static int[] stageCleared = new int[35];

	private static boolean stateReset;
	private static boolean flagS;
	private static boolean flagT;
	private static boolean finished3;
	private static boolean animating2;

	private static boolean dirtyFlag = false;
	private static int stepIndex;
	/**
	 * Either the first layer image or a 480 by 800 image that startLevel creates when that layer
	 * has none.
	 */
	private static Image background;
	private static Graphics bufferGraphics;
	private static Graphics backBuffer;
	private static boolean firstFrame2 = true;
	/**
	 * startLevel increments this only for levels whose flags have neither bit 4 nor bit 8 set.
	 */
	public static int waitingSound;
	public static int collectedCount;
	private static int moveCount3;
	/**
	 * Counts refreshLevel calls; it starts at 0 and is reset to 0 whenever an exit request is
	 * handled, so the screen switch fires on the fifth call after that.
	 */
	private static int frameCount = 0;
	/**
	 * Parsed from the second string of the level's block, id 4097 + level * 12.
	 */
	private static int initialValue;
	/**
	 * Equals initialValue minus failedAttempt times history[level], with history capped at 3.
	 */
	private static int bonusTicks;
	/**
	 * Parsed from the third string of the level's block, id 4098 + level * 12; it is the amount
	 * subtracted per counted entry of history.
	 */
	private static int failedAttempt;
	/**
	 * Like bonusTicks, but it subtracts one step fewer for history values 2 and 3; see the worked
	 * example in startLevel.
	 */
	private static int rowCount;
	/**
	 * Copied from bonusTicks only when refreshLevel handles an exit request.
	 */
	private static int bonusStartTick;
	public static int bonusScore = 0;
	/**
	 * Indexed by level, so level numbers must stay below 100.
	 */
	public static int[] history = new int[100];
	private static Random random = new Random();
	private static int delay;

	private static int waitCounter;
	private static int pauseCounter;
	private static int offsetX = 0;
	private static boolean bonusVisible = false;
	private static int animationStep;
	/**
	 * startLevel restores centerY and endY to these same starting values on every start.
	 */
	private static int centerY = 125;
	private static int endY = 130;
	private static int menuCode = 101;
	private static int dropY = 429;
	private static int maxY = 550;
	private static int lineCount = 0;
	private static int maxItems = 0;
	private static int animSpeed = 40;

	private static boolean needsRedraw = false;
	private static boolean firstFrame = true;
	private static int cellWidth;

	private static int cellHeight;
	private static int frameCounter;
	private static int entered;
	private static int[] leftShown;
	private static int enteredCount;
	private static int rowLimit;
	private static Sprite iconA;
	private static Sprite flashAnim;
	private static boolean gameDone = false;
	private static boolean hasCursor = false;
	private static boolean loadingScreen = false;
	/**
	 * Sized to the number of levelTable rows so every level has one slot; values below 4 are used
	 * as is, and bits 4 and 8 are stripped by startLevel.
	 */
	public static int[] entityFlags = new int[GameListener.levelTable.length];

	public static int[] entityStates = new int[GameListener.levelTable.length];
	private static boolean inBonus;
	public static int exitPending;
	private static int coinCount;
	private static boolean levelComplete;
	private static boolean ended;
	private static boolean showHint;
	private static int idleFrames = 0;
	private static boolean timeBonusAwarded = false;
	private static int selectedIndex;
	private static int digitMode;
	private static Sprite bonusButton;
	private static Sprite extraButton;

	private static int bonusFrame = 0;
	private static int bonusChoice = -1;
	private static int bonusPhase = 0;
	private static int bonusX;
	private static int bonusY;
	private static int bonusTargetX;
	private static int bonusTargetY;
	private static int bonusSpeedX;
	private static int bonusSpeedY;
	private static int bonusTimer;
	private static int bonusCount;
	private static int bonusLimit;
	private static int bonusReward;
	private static int bonusDelay;
	private static int[] bonusValues;
	private static int[] bonusOrder;
	private static int towerX;
	private static int towerY;
	private static int towerHeight;
	private static int towerFrame;
	private static int towerStep;
	private static int towerTarget;
	/**
	 * Ten fixed entries, non-decreasing from first to last.
	 */
	private static int[] towerHeights = { 70, 81, 93, 104, 118, 145, 152, 169, 169, 170 };
	private static int towerSpeed = 2;
	private static int windX;
	private static int windY;
	private static int windForce;
	private static int windTimer;
	private static int windPhase;
	private static int windDirection;
	private static int windStrength;
	private static int windFrame;
	private static int windCount;
	private static int windDelay;
	private static boolean windActive;
	private static boolean windPaused = false;
	private static int bossHits = 0;
	private static int bossX;
	private static int bossY;
	private static int bossFrame;
	private static int bossTimer;
	private static int bossPhase;
	private static int bossHealth;
	private static boolean bossDefeated;
	private static int bossAttackX;
	private static int bossAttackY;
	private static boolean bossAttacking;
	private static int rewardX;
	private static int rewardY;
	private static int rewardFrame;
	private static int rewardTimer;
	private static int rewardCount;
	private static int rewardTotal;
	private static int rewardStep;
	private static boolean rewardShown;
	private static int[][] rewardGrid;
	private static int rewardIndex;
	private static int[] slotValues = { 0, 0, 0, 0, 0 };
	private static int[] slotStates = { 0, 0, 0, 0, 0 };
	private static int panelTop = 560;
	/**
	 * Evaluates to 680, which is 120 below panelTop.
	 */
	private static int panelBottom = 560 + 120;
	private static int panelLeft = 120;
	private static int panelWidth = 160;
	private static int panelHeight = 80;
	private static int panelMargin = 63;
	private static int panelSpacing = 75;
	private static int panelCenterX = 342;
	private static int buttonWidth = 90;
	private static int buttonHeight = 60;
	private static int buttonGap = 90;
	private static int buttonOffset = 120;
	private static int[][] crossSlots;
	private static int crossSelected;
	private static int crossDragged;
	private static int[] crossPieces;
	private static int[] crossPieceStates;
	private static int crossDragX;
	private static int crossDragY;
	private static int crossTouchX;
	private static int crossTouchY;
	private static int crossLeft;
	private static int crossTop;
	private static int crossWidth;
	private static int crossHeight;
	private static int crossTrayY;
	private static int crossTrayX;
	private static int[] crossTrayPieces;
	private static int[] crossTrayStates;
	public static boolean crossSolved;
	private static int sortLeft;
	private static int sortTop;
	private static int sortCellWidth;
	private static int sortCellHeight;
	private static int sortTrayY;
	private static int sortTrayX;
	private static int sortSpacing;
	private static int sortCenterX;
	private static int sortCenterY;
	private static int sortBottom;
	private static int sortLimitY;
	private static int sortPicked;
	private static int sortTarget;
	private static int sortDropX;
	private static int sortDropY;
	private static boolean sortDragging;
	private static boolean sortMoved;
	private static boolean sortDone;
	private static boolean sortFirstFrame;
	private static int[] sortOrder;
	private static int sortStep;
	private static int sortTimer;
	private static int[] sortValues;
	private static int chaseX;
	private static int chaseY;
	private static int chaseTargetX;
	private static int chaseTargetY;
	private static int chaseSpeed;
	private static int chaseFrame;
	private static int chaseTimer;
	private static int chaseDistance;
	private static int chasePhase;
	private static int chaseCount;
	private static int chaseLimit;
	private static int chaseDirection;
	private static int chaseStartX;
	private static int chaseStartY;
	private static int chaseEndX;
	private static int chaseEndY;
	private static Sprite chaseSprite;
	private static int dialX;
	private static int dialY;
	private static int dialAngle;
	private static int dialSpeed;
	private static int[] dialMarks;
	private static int dialTarget;
	private static int dialFrame;
	private static int dialTimer;
	private static int dialTurns;
	private static int dialStep;
	private static int dialLimit;
	private static int dialPhase;
	private static int dialCount;
	private static int dialResult;
	private static boolean dialLocked;
	private static int[][] pipeGrid;
	private static int pipeRows;
	private static int pipeColumns;
	private static int pipeCellSize;
	private static int pipeLeft;
	private static int pipeTop;
	private static int pipeSelected;
	private static Sprite pipeSprite;
	private static Sprite pipeFlowSprite;
	private static int[][] pipeTargets;
	private static int pipeFlowStep;
	private static int pipeFlowTimer;
	private static int[][] pipeLinks;
	private static Sprite lockSprite;
	private static Sprite keySprite;
	private static int lockFrame;
	private static int lockTimer;
	private static int[] lockValues;
	private static int[] lockTargets;
	private static int lockLeft;
	private static int lockTop;
	private static int lockSpacing;
	private static int lockBottom;
	private static int lockPicked;
	private static int lockTouchX;
	private static int lockTouchY;
	private static int lockCenterX;
	private static int lockCenterY;
	private static boolean lockOpened;
	private static boolean lockDragging;
	private static int ringCount;
	private static int[][] ringStates;
	private static int[] ringAngles;
	private static int ringPicked;
	private static int ringTouchX;
	private static int ringTouchY;
	private static boolean ringDragging;
	private static boolean ringMoved;
	private static boolean ringSolved;
	private static int scaleStep;
	private static int scaleLeftWeight;
	private static int scaleRightWeight;
	private static int scaleAngle;
	private static int scaleTimer;
	private static int scaleFrame;
	private static int scaleTarget;
	private static int[] leftPanWeights;
	private static int[] rightPanWeights;
	private static int[] weightValues;
	private static int weightStep;
	private static int weightAreaLeft;
	private static int weightAreaTop;
	private static int weightSpacing;
	private static int weightAreaBottom;
	private static int weightPicked;
	private static int weightTouchX;
	private static int weightTouchY;
	private static int weightCenterX;
	private static int weightCenterY;
	private static int tileLeft;
	private static int tileTop;
	private static int tileSpacing;
	private static int tileBottom;
	private static int tilePicked;
	private static int tileTouchX;
	private static int tileTouchY;
	private static int tileCenterX;
	private static int tileCenterY;
	private static int[] tileValues;
	private static int[] tileTargets;
	private static int tileCount;
	private static int[] switchStates;
	private static int switchStep;
	private static int switchPicked;
	private static int switchTouchX;
	private static int switchTouchY;
	private static int switchTimer;
	private static int switchFrame;
	private static int switchCount;
	private static int[] lightsBoard;
	private static int lightsLeft;
	private static int lightsTop;
	private static int lightsCellWidth;
	private static int lightsCellHeight;
	private static int lightsPicked;
	private static int[] neighbourDx;
	private static int[] neighbourDy;
	private static int marbleDx;
	private static int marbleDy;
	private static int marbleRow;
	private static int marbleColumn;
	private static int marbleStep;
	private static int marbleTimer;
	private static int[] pegBoard;
	private static int[] pegMovesFrom;
	private static int[] pegMovesTo;
	private static int pegOriginX;
	private static int pegTop;
	private static int pegLeft;
	private static int pegBottom;
	private static int pegRight;
	private static int pegCellSize;
	private static int pegMargin;
	private static int pegMoveCount;
	private static int mazeIndex;
	private static int mazeStep;
	private static int[] mazeKeys;
	private static int[] mazeDx;
	private static int[] mazeDy;
	private static int[] mazeStarts;
	private static int[] mazeEnds;
	private static int mazeRow;
	private static int mazeColumn;
	private static int[] mazeVisited;
	private static int mazeMoveX;
	private static int mazeMoveY;
	private static int mazeTouchX;
	private static int mazeTouchY;
	private static int[][] mazePaths;
	private static int[][] trailPoints;
	private static int[] trailLengths;
	private static int[] trailStarts;
	private static boolean trailDrawing;
	private static int trailX;
	private static int trailY;
	private static int trailLastX;
	private static int trailLastY;
	private static int trailIndex;
	private static int trailTimer;
	private static int trailFrame;
	private static int trailCount;
	private static int trailLimit;
	private static boolean trailDone;
	private static int[][] trailShapes;
	private static Sprite trailSprite;
	private static Sprite trailPenSprite;
	private static int slideCount;
	private static int[] slideBoard;
	private static int slideLeft;
	private static int slideTop;
	private static int slideCellSize;
	private static int slideCenterX;
	private static int slideCenterY;
	private static int slideMargin;
	private static int slideSpacing;
	private static int slideTouchWidth;
	private static int slideTouchHeight;
	private static int[] slideKeys;
	private static int[] slideDx;
	private static int[] slideDy;
	private static int[] slideEmpty;
	private static int[] slideRowShift;
	private static int[] slideColumnShift;
	private static int slideStep;
	private static int slideTimer;
	private static int slideSize;
	private static int slideMoves;
	private static int[] swapBoard;
	private static int swapLeft;
	private static int swapTop;
	private static int swapCellSize;
	private static int swapCenterX;
	private static int swapCenterY;
	private static int swapMargin;
	private static int swapSpacing;
	private static int swapTouchWidth;
	private static int swapTouchHeight;
	private static int[] swapKeys;
	private static int[] swapDx;
	private static int[] swapDy;
	private static int[] swapRowShift;
	private static int[] swapColumnShift;
	private static int swapStep;
	private static int swapTimer;
	private static int swapSize;
	private static int[][] swapTargets;
	private static int finaleStep;
	private static int finaleTimer;
	private static int finaleFrame;
	private static boolean finaleStarted;
	private static int finaleX;
	private static int finaleY;
	private static int finaleSpeed;
	private static int finaleTargetX;
	private static int finaleTargetY;
	private static int finaleAngle;
	private static int finaleCount;
	private static int finaleLimit;
	private static int finaleDelay;
	private static int finaleScore;
	private static int finaleHits;
	private static int finaleMisses;
	private static int finaleCombo;
	private static boolean finaleWon;
	private static boolean finaleLost;
	private static int routeIndex;
	private static int[][] routePoints;
	private static int routeX;
	private static int routeY;
	private static int routeStep;
	private static int routeTimer;
	private static int[][] routeTargets;
	private static int routePicked;
	private static int routeTarget;
	private static int[] routeXs;
	private static int[] routeYs;
	private static int routeFrame;
	private static int routeCount;
	private static int routeLimit;

	static {
		// Each of the four rows is a different ordering of the values 4, 6, 7 and 8.
		int[][] pieceOrders = { { 6, 7, 8, 4 }, { 8, 4, 7, 6 }, { 7, 6, 4, 8 }, { 4, 8, 7, 6 } };
		// Five x, y pairs; three of them share x = 343, and two share y = 170.
		crossSlots = new int[][] { { 343, 91 }, { 343, 249 }, { 264, 170 }, { 422, 170 }, { 343, 328 } };
		// -1 is the starting value and lies outside every array index.
		crossDragged = -1;
		// Nine entries, all starting at -1, which matches the starting crossDragged value.
		crossPieces = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };
		crossPieceStates = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		crossLeft = 80;
		crossTop = 80;
		crossWidth = 240;
		crossHeight = 120;
		crossTrayY = 700;
		crossTrayX = 340;
		crossTrayPieces = new int[] { 0, 0, 0 };
		crossTrayStates = new int[] { 0, 0, 0 };
		crossSolved = false;
		sortLeft = 80;
		sortTop = 100;
		sortCellWidth = 120;
		sortCellHeight = 140;
		sortTrayY = 700;
		sortTrayX = 330;
		sortSpacing = 84;
		sortCenterX = 240;
		sortCenterY = 240;
		sortBottom = 430;
		sortLimitY = 560;
		sortPicked = -1;
		sortTarget = -1;
		sortDropX = 240;
		sortDropY = 245;
		sortDragging = false;
		sortMoved = false;
		sortDone = false;
		sortFirstFrame = true;
		sortOrder = new int[3];
		sortStep = 0;
		sortTimer = 0;
		dialLocked = false;
		lockValues = new int[] { 0, 0, 0, 0, 0, 0 };
		lockTargets = new int[] { 0, 0, 0, 0, 0, 0 };
		lockLeft = 80;
		lockTop = 90;
		lockSpacing = 140;
		lockBottom = 520;
		lockPicked = -1;
		lockTouchX = -1;
		lockTouchY = -1;
		lockCenterX = 240;
		lockCenterY = 245;
		lockOpened = false;
		lockDragging = false;
		// A jagged array whose rows have 4, 5 and 7 entries, matching nothing else in length, so
		// loops must use each row's own length.
		ringStates = new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0 } };
		ringAngles = new int[] { 0, 0, 0 };
		ringPicked = -1;
		ringTouchX = -1;
		ringTouchY = -1;
		ringDragging = false;
		ringMoved = false;
		ringSolved = false;
		scaleStep = 0;
		leftPanWeights = new int[] { 0, 0, 0, 0 };
		rightPanWeights = new int[] { 0, 0, 0, 0 };
		// Four distinct weights; they index-match the four slots of leftPanWeights and
		// rightPanWeights.
		weightValues = new int[] { 1, 2, 5, 8 };
		weightStep = 0;
		weightAreaLeft = 80;
		weightAreaTop = 90;
		weightSpacing = 180;
		weightAreaBottom = 520;
		weightPicked = -1;
		weightTouchX = -1;
		weightTouchY = -1;
		weightCenterX = 240;
		weightCenterY = 245;
		tileLeft = 80;
		tileTop = 90;
		tileSpacing = 140;
		tileBottom = 520;
		tilePicked = -1;
		tileTouchX = -1;
		tileTouchY = -1;
		tileCenterX = 240;
		tileCenterY = 245;
		tileValues = new int[] { 0, 0, 0, 0, 0, 0 };
		tileTargets = new int[] { 0, 0, 0, 0, 0, 0 };
		switchStates = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		switchStep = 0;
		switchPicked = -1;
		switchTouchX = -1;
		switchTouchY = -1;
		switchTimer = 0;
		lightsBoard = new int[25];
		lightsLeft = 140;
		lightsTop = 160;
		lightsCellWidth = 30;
		lightsCellHeight = 30;
		lightsPicked = -1;
		// eight neighbour offsets
		neighbourDx = new int[] { -1, 1, 0, 0, -1, 1, -1, 1 };
		neighbourDy = new int[] { 0, 0, -1, 1, -1, 1, 1, -1 };
		marbleDx = 1;
		marbleDy = 1;
		marbleRow = -1;
		marbleColumn = -1;
		marbleStep = 0;
		pegBoard = new int[49];
		// Both move arrays hold 42 entries, matching pegMoveCount.
		pegMovesFrom = new int[42];
		pegMovesTo = new int[42];
		pegOriginX = 100;
		pegTop = 160;
		pegLeft = 120;
		// Derived from pegTop and pegLeft: 160 + 390 = 550 and 120 + 200 = 320.
		pegBottom = pegTop + 390;
		pegRight = pegLeft + 200;
		pegCellSize = 70;
		pegMargin = 20;
		pegMoveCount = 42;
		mazeIndex = 0;
		mazeStep = 0;
		mazeKeys = new int[] { 0, 0, 0, 0 };
		// Paired with mazeDy by index: 0 moves y by -1, 1 moves x by -1, 2 moves x by +1, and 3
		// moves y by +1.
		mazeDx = new int[] { 0, -1, 1, 0 };
		mazeDy = new int[] { -1, 0, 0, 1 };
		mazeStarts = new int[] { 3, 0, 0, 3, 2, 3 };
		mazeEnds = new int[] { 3, 6, 4, 3, 6, 3 };
		// start position pairs are stored two per maze
		mazeRow = mazeStarts[mazeIndex << 1];
		// For mazeIndex 0 this reads entries 0 and 1, giving row 3 and column 0; mazeIndex must
		// stay below 3, or the +1 index runs past the six entries.
		mazeColumn = mazeStarts[(mazeIndex << 1) + 1];
		// One entry per mazePaths row, all starting at -1.
		mazeVisited = new int[] { -1, -1, -1, -1, -1, -1 };
		mazeMoveX = 0;
		mazeMoveY = 0;
		mazeTouchX = -1;
		mazeTouchY = -1;
		// Six paths with lengths 17, 8, 8, 17, 8 and 8, so code walking a path must use that row's
		// own length.
		mazePaths = new int[][] { { 3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45 },
				{ 21, 14, 7, 9, 10, 11, 18, 25 }, { 23, 30, 37, 38, 39, 41, 34, 27 },
				{ 3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45 }, { 21, 28, 35, 37, 38, 39, 32, 25 },
				{ 23, 16, 9, 10, 11, 13, 20, 27 } };
		// Three trails of at most 300 points each; trailLengths and trailStarts hold one value per
		// trail.
		trailPoints = new int[3][300];
		trailLengths = new int[3];
		trailStarts = new int[3];
		trailDrawing = false;
		slideBoard = new int[25];
		slideLeft = 100;
		slideTop = 140;
		slideCellSize = 160;
		slideCenterX = 240;
		slideCenterY = 150;
		slideMargin = 20;
		slideSpacing = 40;
		slideTouchWidth = 30;
		slideTouchHeight = 30;
		slideKeys = new int[] { 0, 0, 0, 0 };
		slideDx = new int[] { -1, 1, 0, 0 };
		slideDy = new int[] { 0, 0, -1, 1 };
		// Starts at 2, 2; slideRowShift and slideColumnShift carry 2 only in their fifth entry.
		slideEmpty = new int[] { 2, 2 };
		slideRowShift = new int[] { 0, 0, 0, 0, 2 };
		slideColumnShift = new int[] { 0, 0, 0, 0, 2 };
		slideStep = 0;
		slideTimer = 0;
		slideSize = 4;
		swapBoard = new int[16];
		swapLeft = 100;
		swapTop = 140;
		swapCellSize = 160;
		swapCenterX = 240;
		swapCenterY = 150;
		swapMargin = 20;
		swapSpacing = 40;
		swapTouchWidth = 30;
		swapTouchHeight = 30;
		swapKeys = new int[] { 0, 0, 0, 0 };
		swapDx = new int[] { -1, 1, 0, 0 };
		swapDy = new int[] { 0, 0, -1, 1 };
		swapRowShift = new int[] { 0, 0, 0, 0 };
		swapColumnShift = new int[] { 0, 0, 0, 0 };
		swapStep = 0;
		swapTimer = 0;
		swapSize = 4;
		// Starts out null, so any code reading it must assign it first or it gets a
		// NullPointerException.
		swapTargets = null;
		finaleStep = 0;
		finaleTimer = 0;
		finaleFrame = 0;
		finaleStarted = false;
		finaleX = 0;
		finaleY = 0;
		finaleSpeed = 0;
		finaleHits = 0;
		finaleMisses = 0;
		finaleCombo = 0;
		finaleWon = false;
		finaleLost = false;
		routePicked = -1;
		routeTarget = -1;
	}

	/**
	 * Resets the per-level state and computes the level's counters from its string block; levelNo
	 * must index levelTable, entityFlags and history. Later steps use the graphics target bound at
	 * the top.
	 */
	public static void startLevel(int levelNo, Actor levelEntry, Actor nextEntry) {
		// Each lookup has its own try, so a failure in one is printed and the other still runs;
		// whichever field stays null is filled in below.
		try {
			bufferGraphics = Sprite.layerGraphics[0][0];
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			background = Sprite.layerImages[0][0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing layer image is replaced by a new off-screen image; bufferGraphics is taken
		// from that image only if the layer graphics were missing too, so a layer graphics object
		// found above is kept.
		if (background == null) {
			background = Image.createImage(480, 800);
		}
		if (bufferGraphics == null) {
			bufferGraphics = background.getGraphics();
		}
		// the level flags carry bits 4 and 8 on top of the base mode
		if (GamePlayer.battleStarted) {
			count = 3;
		} else {
			// Example: flags 5 gives 5 ^ 4 = 1, and flags 9 gives 9 ^ 8 = 1. Flags 12 gives 12 ^ 8
			// = 4, so when both bits are set, bit 4 stays in count.
			if (entityFlags[levelNo] < 4) {
				count = entityFlags[levelNo];
			} else if (entityFlags[levelNo] < 8) {
				count = entityFlags[levelNo] ^ 4;
			} else {
				count = entityFlags[levelNo] ^ 8;
			}
		}
		level = levelNo;
		// Columns 0, 2 and 5 of the level's row are read.
		cursorIndex = GameListener.levelTable[levelNo][0];
		targetValue = GameListener.levelTable[levelNo][2];
		scrollOffset = GameListener.levelTable[levelNo][5];
		finished2 = false;
		animating = false;
		dialogOpen = false;
		levelWon = false;
		score = 1;
		firstFrame2 = true;
		exitPending = 0;
		bonusPending = false;
		fadeActive = false;
		// True only when the entry is exactly 1.
		stateReset = stageCleared[cursorIndex] == 1;

		dragOffsetY = 0;
		cursor2 = 23;

		centerY = 125;
		endY = 130;
		animationStep = 0;
		GamePlayer.cheatIndexC = 0;
		finishing = false;
		flagS = true;
		flagT = true;
		animating2 = true;

		finished3 = true;

		firstFrame = true;
		GamePlayer.helpShown = false;
		GamePlayer.hintShown = false;
		coinCount = 0;
		// These references stay in the static fields until the next startLevel replaces them.
		currentLevel = levelEntry;
		selectedLevel = nextEntry;

		// Example: flags 2 counts a start, while flags 6 or 10 does not.
		if ((entityFlags[level] & 4) == 0 && (entityFlags[level] & 8) == 0) {
			waitingSound++;
		}
		// The sprite is created between loadResource and releaseResource, and only when slot 75 is
		// still empty, so a later start reuses the existing sprite.
		GamePlayer.loadResource("/7");
		if (((GamePlayer.sprites[75] == null))) {
			GamePlayer.sprites[75] = GamePlayer.createSprite(75, 1, true, false);
		}
		GamePlayer.releaseResource();
		GamePlayer.releaseDevice();
		GamePlayer.setPendingAction(-1, -1, false);
		// each level owns a block of 12 string ids starting at 4096
		initialValue = Integer.parseInt(GamePlayer.lookupString(4097 + level * 12));
		failedAttempt = Integer.parseInt(GamePlayer.lookupString(4098 + level * 12));
		// Example: initialValue 60 and failedAttempt 10 give 60 for history 0, 50 for 1, 40 for 2
		// and 30 for 3 or more, because history is capped at 3.
		bonusTicks = initialValue
				- failedAttempt * (history[level] <= 3 ? history[level] : 3);
		// With the same numbers, rowCount is 60 for history 0 or 1, 50 for 2, 40 for 3 and 30 for
		// 4 or more, so it trails bonusTicks by one step at history 1 to 3.
		if (history[level] <= 1) {
			rowCount = initialValue;
		} else if (history[level] > 1 && history[level] <= 3) {
			rowCount = initialValue - (history[level] - 1) * failedAttempt;
		} else {
			rowCount = initialValue - 3 * failedAttempt;
		}

		coinCount2 = Integer.parseInt(GamePlayer.lookupString(4096 + level * 12));
		// This replaces the 1 set earlier, and firstFrame2 is set to true a second time, so both
		// hold these values whatever ran in between.
		score = 3;
		firstFrame2 = true;
	}

	/**
	 * Meant to be called repeatedly; it handles a pending exit request once and then counts calls
	 * toward the screen switch.
	 */
	private static void refreshLevel() {
		// Clearing exitRequested at the end of this block means one request is handled only once.
		if (GamePlayer.exitRequested) {
			bonusPending = true;
			// This repeats the arithmetic from startLevel, so any change to history[level] since
			// the start is reflected in bonusTicks and rowCount.
			initialValue = Integer.parseInt(GamePlayer.lookupString(4097 + level * 12));
			failedAttempt = Integer.parseInt(GamePlayer.lookupString(4098 + level * 12));
			bonusTicks = initialValue
					- failedAttempt * (history[level] <= 3 ? history[level] : 3);
			if (history[level] <= 1) {
				rowCount = initialValue;
			} else if (history[level] > 1 && history[level] <= 3) {
				rowCount = initialValue - (history[level] - 1) * failedAttempt;
			} else {
				rowCount = initialValue - 3 * failedAttempt;
			}

			coinCount2 = Integer.parseInt(GamePlayer.lookupString(4096 + level * 12));
			// The tick count in force when the exit was handled is kept here.
			bonusStartTick = bonusTicks;
			// Registers one hit area starting at the origin that is 800 by 480 in size.
			GamePlayer.addHitArea(0, 0, 800, 480, 0);
			// Restarts the countdown so the switch happens five calls after this request.
			frameCount = 0;
			GamePlayer.exitRequested = false;
		}
		// switch screens after a short delay
		if (++frameCount == 5) {
			GamePlayer.setScreen(9, false);
		}
	}

}
