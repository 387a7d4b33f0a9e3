/*
 * Keeps one level's game state in static fields and resets that state when a level starts. The
 * static initializer sets fixed layout coordinates, direction tables and starting cursors for
 * several kinds of puzzle boards. loadLevel first gets an off-screen drawing surface. It then
 * picks a layout offset from the level's flag bits and copies the level's parameters from
 * InputListener.levelTable and from numeric text entries in Resources. It clears the per-level
 * flags and cursors, counts the attempt, and only at the very end moves currentState from 1 to 3.
 * Other code reads the public statics, so the order of these steps matters.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share a single copy of this state; the tables it reads,
 * such as levelTable, itemLayout and barLayout, come through the InputListener type it implements.
 */
final class GameWorld implements InputListener {

    /**
     * loadLevel sets this to 1 while it is resetting a level and to 3 only as its last steps, so
     * code that sees 3 can count on the level parameters below being filled in.
     */
    public static int currentState;
    private static int phase;
    private static int bonusTimer2;
    private static int levelIndex2;
    /**
     * Despite its name, loadLevel stores the level index here, and that index then picks the
     * cellFlags entry, the levelScores entry and the text ids that hold the level's numbers.
     */
    public static int score;
    private static int goal;
    /**
     * Parsed in loadLevel from text id 4096 + level * 12, the first entry of that level's block of
     * text ids.
     */
    public static int boardIndex;
    private static boolean finished2;
    private static boolean active2;
    private static boolean dirty;
    private static boolean finishing;
    private static int levelHeight;
    private static int cameraX;
    private static int cameraY;
    /**
     * Holds the bg sprite passed to loadLevel; foreground holds fg, and each call replaces both.
     */
    public static Sprite background2;
    private static Sprite foreground;
    public static int bonus2;
    /**
     * Always derived in loadLevel: 3 in replay mode, otherwise the level's cellFlags value with
     * bit 4 or bit 8 cleared.
     */
    private static int levelOffset;
    private static Sprite[] sprites;
    private static Sprite[] leftPanels;
    private static Sprite[] rightPanels;
    private static Sprite[] centerPanels;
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
    private static boolean hasLanded;
    private static boolean hasFired;
    public static boolean debugMode = false;
    private static boolean gameOver;
    private static boolean isBlocked;
    private static boolean isClimbing;
    private static boolean exitArmed;
    private static boolean dialogPending;
    public static boolean helpArmed;
    private static boolean dragging2;
    private static boolean exitPlayed;
    private static int fadeColor;
    /**
     * Indexed by levelIndex2, the first column of the level's levelTable row; an entry equal to 1
     * makes loadLevel set boardSolved, and any other value clears it.
     */
    public static int[] levelFlags = new int[35];
    private static boolean boardSolved;
    private static boolean canMoveLeft;
    private static boolean canMoveRight;
    private static boolean animating3;
    private static boolean canFall;
    private static boolean failed3 = false;
    private static int enemyCount;
    /**
     * Either the image behind buffer 0 or, when that is unavailable, a new 240 by 432 image made
     * in loadLevel.
     */
    private static Image background;
    /**
     * Graphics that draw into the off-screen frame; loadLevel falls back to the graphics of
     * background when the buffer lookup gives nothing.
     */
    private static Graphics frameGraphics;
    private static Graphics backBuffer;

    /**
     * Set true by loadLevel, both during the reset and again at its end, so the first frame after
     * a load always sees it set.
     */
    public static boolean firstFrame = true;
    /**
     * Counts level starts, but only those whose cellFlags entry has neither bit 4 nor bit 8 set.
     */
    public static int attemptCount;
    public static int pointsScore;
    private static int moveCount2;
    private static int frameTick = 0;
    /**
     * Read from text id 4097 + level * 12; it is the base value that bonusTimer3 and edgeX are
     * reduced from.
     */
    private static int bonusAwarded2;
    /**
     * Equals bonusAwarded2 minus rowHeight times the level's levelScores entry, with that entry
     * capped at 3.
     */
    private static int bonusTimer3;
    /**
     * Read from text id 4098 + level * 12; it is the step taken off bonusAwarded2 for each counted
     * levelScores unit.
     */
    private static int rowHeight;
    /**
     * Like bonusTimer3, but it takes one step fewer for levelScores entries of 2 and 3, and it
     * never takes more than three steps.
     */
    private static int edgeX;
    private static int bonusStartTime;
    public static int bonusScore2 = 0;
    /**
     * Indexed by the level index that loadLevel stores in score, so it has room for level indices
     * 0 to 99.
     */
    public static int[] levelScores = new int[100];
    private static int cursorX5;
    private static int currentY;
    private static int bonusScore;
    private static int currentRow;
    private static boolean introActive;
    private static int animFrame;
    private static int cursorX;
    private static int cursorY;
    private static int buttonYTop;
    private static int buttonYBottom;
    private static int buttonY;
    private static int dragY;
    private static int cooldown;
    private static int maxOffset;
    private static boolean dirty2;
    private static boolean facingRight;
    private static int coinCount;
    private static int cursorX2;
    private static int cursorY2;
    private static int moveTimer;
    private static int[] digitValues;
    private static int dirX;
    private static int dragX;
    private static Animation fireKey;
    private static Animation helpLayer;
    private static boolean cancelled;
    private static boolean animating;
    private static boolean initScreen;
    /**
     * Sized to the number of rows in levelTable, so every level index that loadLevel accepts has
     * an entry; bits 4 and 8 change both levelOffset and whether the attempt is counted.
     */
    public static int[] cellFlags;
    public static int[] cellStates2;
    private static boolean isLast;
    /**
     * loadLevel resets this to 0 on every level start.
     */
    public static int blockInput;
    private static int keyCount;
    private static boolean bonusAwarded;
    private static boolean paused;
    private static boolean exitRequested;
    private static int currentLevel;
    private static boolean bonusFlag;
    private static int digitCount;
    private static int rowCounter;
    private static Animation cannonSprite;
    private static Animation targetSprite;
    private static int activeIndex;
    private static int dragIndex;
    private static int dashTimer;
    private static int hoverIndex;
    private static int attackTimer;
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int listMode;
    private static int ammoCount;
    private static int actorCount;
    private static int animIndex;
    private static int goalCount;
    private static int choice;
    private static int chosenIndex;
    private static int boardSpan;
    private static int[] shelfA;
    private static int[] shelfB;
    private static int boardX;
    private static int boardY;
    private static int dir;
    private static int spinTick;
    private static int choiceTimer;
    private static int bounceForce;
    private static int dashSpeed;
    private static int blinkTick;
    private static int currentStep;
    private static int flashTick;
    private static int bonusTimer;
    private static int bottomBorder;
    private static int animationTimer;
    private static int aimAngle;
    private static int dragX2;
    private static int dragY2;
    private static int dragBase;
    private static boolean moved;
    private static boolean blocked;
    private static int dragOffset;
    private static int dropSlot;
    private static int bestTime;
    private static int bestScore;
    private static int bonus;
    private static int columnSpriteCount;
    private static int columnMode;
    private static boolean isHidden;
    private static int columnStartX;
    private static int columnSpacing;
    private static boolean columnShifted;
    private static int levelUpCount;
    private static int finishedCount;
    private static int frameCounter;
    private static int gridHeight;
    private static int lockedRow;
    private static int cursorX3;
    private static int cursorY3;
    private static boolean drawing;
    private static int[][] collisionGrid;
    private static int cellSize;
    private static int[][] itemPos;
    private static int itemCount;
    private static int selectedItem;
    private static int[] slotItems;
    private static int[] slotCounts;
    private static int bountyCount;
    private static int boardTop;
    private static int boardBottom;
    private static int itemTimer;
    private static int itemAreaLeft;
    private static int itemAreaTop;
    private static int itemAreaWidth;
    private static int itemAreaHeight;
    private static int trayY;
    private static int trayWidth;
    private static int[] barSlots;
    private static int[] barSlotsB;
    private static int barFirstX;
    private static int barSecondX;
    private static int barThirdX;
    private static int barFourthX;
    private static int barTop;
    private static int barHeight;
    private static int barSpacing;
    private static int labelX;
    private static int labelY;
    private static int slotLeftX;
    private static int baseY;
    private static int hoverBar;
    private static int droppedBar;
    private static int focusX;
    private static int focusStep;
    private static int focusY;
    private static int helpX;
    private static int helpY;
    private static int heldOffsetX;
    private static int heldOffsetY;
    public static boolean autoPlay;
    private static boolean barsAnimating;
    private static boolean barsComplete;
    private static boolean barsFailed;
    private static boolean barsActive;
    private static int[] animFrames;
    private static int barMoveTimer;
    private static int barWaitTicks;
    private static int[] initialKinds;
    private static int idleTicks;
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
    private static int tileLevelIndex;
    private static int pieceTotal;
    private static int startX;
    private static int tileSpacing;
    private static int rowBaseX;
    private static Animation bonusAnim;
    private static int movingX;
    private static int moveStep;
    private static int movingY;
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
    private static boolean toggleDone;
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
    private static int gridPickFirst;
    private static int gridPickSecond;
    private static int[][] boardPattern;
    private static Animation flagSprite;
    private static Animation bottomLayer;
    private static int heldPiece;
    private static int penalty;
    private static int[] leftSlots;
    private static int[] rightSlots;
    private static int slotAreaX;
    private static int slotAreaY;
    private static int slotWidth;
    private static int slotAreaBottom;
    private static int slotFocus;
    private static int slotHover;
    private static int slotSelect;
    private static int slotCursorX;
    private static int slotCursorY;
    private static boolean slotsTrapped;
    private static boolean slotsOpen;
    private static int slotLeftBound;
    private static int[][] doorRows;
    private static int[] doorCols;
    private static int doorIndex;
    private static int activeRow;
    private static int activeCol;
    private static boolean groupReady;
    private static boolean groupFailed;
    private static boolean groupWaiting;
    private static int selectedCount;
    private static int remainingLeft;
    private static int remainingMid;
    private static int remainingRight;
    private static int remainingTotal;
    private static int animTicks;
    private static int ballX;
    private static int moveCount;
    private static int buttonLeft;
    private static int buttonTop;
    private static int buttonRight;
    private static int pointerX;
    private static int pointerY;
    private static int rowBottom;
    private static int rowRight;
    private static int heldIndex;
    private static int dropIndex;
    private static int targetIndex;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int ballSpeed;
    private static int ballRange;
    private static int rightZoneX;
    private static int maxScroll;
    private static int lastCol;
    private static int nextRow;
    private static int swapIndex;
    private static int bottomY;
    private static int dropX;
    private static int stepCount;
    private static int[] occupiedLeft;
    private static int[] occupiedRight;
    private static int brickLeft;
    private static int[] brickRow;
    private static int lockedCount;
    private static int nextBrick;
    private static int lastBrick;
    private static int pickedBrick;
    private static int lifeCount;
    private static int freeCells;
    private static int moveState;
    private static int[] ballTrail;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellWidth;
    private static int cellHeight;
    private static int lastDir;
    private static int[] dirDx;
    private static int[] dirDy;
    private static int cursorCol;
    private static int cursorRow;
    private static int pickedCol;
    private static int pickedRow;
    private static int pickedState;
    private static int dirIndex;
    private static int[] board;
    private static int[] horizontalMarks;
    private static int[] verticalMarks;
    private static int startIndex;
    private static int exitIndex;
    private static int[] pathFlags;
    private static int[] pathDx;
    private static int[] pathDy;
    private static int[] startCells;
    private static int[] exitCells;
    private static int startCol;
    private static int startRow;
    private static int[] pathMarks;
    private static int pathLength;
    private static int pathStep;
    private static int pathPrevCol;
    private static int pathPrevRow;
    private static int[][] trackRoutes;
    private static int[][] trackPoints;
    private static int[] trackLengths;
    private static int[] trackPositions;
    private static boolean trackDone;
    private static int trackX;
    private static int trackY;
    private static int trackSpeed;
    private static int trackTimer;
    private static int trackTarget;
    private static int trackIndex;
    private static int trackCount;
    private static int trackDelay;
    private static int trackScore;
    private static boolean mazeReady;
    private static int[][] mazeCells;
    private static Animation mazeSprite;
    private static Animation mazeExitSprite;
    private static int mazeSize;
    private static int[] mazeOrder;
    private static int mazeLeft;
    private static int mazeTop;
    private static int mazeWidth;
    private static int mazeHeight;
    private static int mazeCenterY;
    private static int mazeMargin;
    private static int mazeStep;
    private static int mazeCellW;
    private static int mazeCellH;
    private static int[] moveFlags;
    private static int[] moveDx;
    private static int[] moveDy;
    private static int[] playerPos;
    private static int[] enemyCols;
    private static int[] enemyRows;
    private static int moveTicks;
    private static int moveDir;
    private static int moveLimit;
    private static int moveResult;
    private static int[] tileGrid;
    private static int tileLeft;
    private static int tileTop;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCenterY;
    private static int tileMargin;
    private static int tileStep;
    private static int tileCellW;
    private static int tileCellH;
    private static int[] slideFlags;
    private static int[] slideDx;
    private static int[] slideDy;
    private static int[] slideCols;
    private static int[] slideRows;
    private static int slideTicks;
    private static int slideDir;
    private static int slideLimit;
    private static int[][] patternGrid;
    private static int patternRows;
    private static int patternCols;
    private static int patternIndex;
    private static boolean patternDone;
    private static int sweepX;
    private static int sweepY;
    private static int sweepStep;
    private static int sweepLeft;
    private static int sweepTop;
    private static int sweepRight;
    private static int sweepBottom;
    private static int sweepSpeed;
    private static int sweepTimer;
    private static int sweepCount;
    private static int sweepHits;
    private static int sweepMisses;
    private static int sweepScore;
    private static boolean sweepActive;
    private static boolean sweepFinished;
    private static int finalStage;
    private static int[][] finalGrid;
    private static int finalX;
    private static int finalY;
    private static int finalWidth;
    private static int finalHeight;
    private static int[][] finalCells;
    private static int finalFirstPick;
    private static int finalSecondPick;
    private static int[] finalRowSums;
    private static int[] finalColSums;
    private static int finalTimer;
    private static int finalMoves;
    private static int finalScore;

    static {
        new Random();
        currentRow = 0;
        introActive = false;
        cursorX = 65;
        cursorY = 65;
        buttonYTop = 51;
        buttonYBottom = 213;
        buttonY = 287;
        dragY = 0;
        cooldown = 20;
        maxOffset = 0;
        dirty2 = false;
        facingRight = true;
        cancelled = false;
        animating = false;
        initScreen = false;
        // Both per-level arrays start at zero, so until something writes them each level has flags
        // 0; that gives levelOffset 0, and the attempt is counted.
        cellFlags = new int[InputListener.levelTable.length];
        cellStates2 = new int[InputListener.levelTable.length];
        currentLevel = 0;
        bonusFlag = false;
        activeIndex = 0;
        dragIndex = -1;
        dashTimer = 0;
        dashSpeed = 2;
        blocked = false;
        dragOffset = 0;
        int[][] orders = {{6, 7, 8, 4}, {8, 4, 7, 6}, {7, 6, 4, 8}, {4, 8, 7, 6}};
        // Java assigns only the array reference here, so itemPos and InputListener.itemLayout are
        // one array, and a write through either name shows up in both.
        itemPos = InputListener.itemLayout;
        selectedItem = -1;
        // Nine slots start empty: -1 means no item, and their counts start at zero.
        slotItems = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        itemAreaLeft = 40;
        itemAreaTop = 40;
        itemAreaWidth = 120;
        itemAreaHeight = 63;
        trayY = 350;
        trayWidth = 160;
        // Like itemPos, these share the arrays held by InputListener rather than holding their own
        // copies.
        barSlots = InputListener.barLayout;
        barSlotsB = InputListener.barLayoutAlt;
        barFirstX = 40;
        barSecondX = 50;
        barThirdX = 60;
        barFourthX = 70;
        barTop = 350;
        barHeight = 165;
        barSpacing = 42;
        labelX = 120;
        labelY = 122;
        slotLeftX = 204;
        baseY = 280;
        hoverBar = -1;
        droppedBar = -1;
        // The focus point starts on the label position, at 120 and 122, and pointerStartX and
        // pointerStartY likewise copy the pointer's start a few lines below.
        focusX = labelX;
        focusStep = 0;
        focusY = labelY;
        helpX = 150;
        helpY = 80;
        heldOffsetX = 10;
        heldOffsetY = 7;
        autoPlay = false;
        barsAnimating = false;
        barsComplete = false;
        barsFailed = false;
        barsActive = true;
        animFrames = new int[3];
        barMoveTimer = 0;
        barWaitTicks = 0;
        toggleDone = false;
        leftSlots = new int[]{0, 0, 0, 0, 0, 0};
        rightSlots = new int[]{0, 0, 0, 0, 0, 0};
        slotAreaX = 40;
        slotAreaY = 45;
        slotWidth = 70;
        slotAreaBottom = 265;
        slotFocus = -1;
        slotHover = -1;
        slotSelect = -1;
        slotCursorX = 120;
        slotCursorY = 122;
        slotsTrapped = false;
        slotsOpen = false;
        // Three rows of different lengths, 4, 5 and 7 entries, all zero; doorCols holds one entry
        // per row.
        doorRows = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        doorCols = new int[]{0, 0, 0};
        doorIndex = -1;
        activeRow = -1;
        activeCol = -1;
        groupReady = false;
        groupFailed = false;
        groupWaiting = false;
        selectedCount = 0;
        moveCount = 0;
        buttonLeft = 40;
        buttonTop = 45;
        buttonRight = 90;
        pointerX = 120;
        pointerY = 122;
        rowBottom = 205;
        rowRight = 260;
        heldIndex = -1;
        dropIndex = -1;
        targetIndex = -1;
        pointerStartX = pointerX;
        pointerStartY = pointerY;
        ballSpeed = 80;
        ballRange = 90;
        rightZoneX = 140;
        maxScroll = 520;
        lastCol = -1;
        nextRow = -1;
        swapIndex = -1;
        bottomY = 240;
        dropX = 245;
        occupiedLeft = new int[]{0, 0, 0, 0, 0, 0};
        occupiedRight = new int[]{0, 0, 0, 0, 0, 0};
        brickRow = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        lockedCount = 0;
        nextBrick = -1;
        lastBrick = -1;
        pickedBrick = -1;
        lifeCount = 0;
        ballTrail = new int[25];
        gridOriginX = 140;
        gridOriginY = 160;
        cellWidth = 30;
        cellHeight = 30;
        lastDir = -1;
        // Eight offset pairs read by index from dirDx and dirDy together: 0 is (-1,0), 1 is (1,0),
        // 2 is (0,-1), 3 is (0,1), and 4 to 7 are the diagonals (-1,-1), (1,1), (-1,1) and (1,-1).
        dirDx = new int[]{-1, 1, 0, 0, -1, 1, -1, 1};
        dirDy = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        cursorCol = 1;
        cursorRow = 1;
        pickedCol = -1;
        pickedRow = -1;
        pickedState = 0;
        // 49 cells; every value in trackRoutes below lies from 1 to 47, inside this range.
        board = new int[49];
        horizontalMarks = new int[42];
        verticalMarks = new int[42];
        startIndex = 0;
        exitIndex = 0;
        pathFlags = new int[]{0, 0, 0, 0};
        // Four offset pairs in the order (0,-1), (-1,0), (1,0), (0,1); this is not the same order
        // as moveDx and moveDy, so indices from one table cannot be used in the other.
        pathDx = new int[]{0, -1, 1, 0};
        pathDy = new int[]{-1, 0, 0, 1};
        // With startIndex 0, startCol = startCells[0] = 3 and startRow = startCells[1] = 0;
        // exitCells pairs its values the same way, so exit 0 is (3,6). The static block works
        // these out only once, so a later change to startIndex does not change startCol or
        // startRow by itself.
        startCells = new int[]{3, 0, 0, 3, 2, 3};
        exitCells = new int[]{3, 6, 4, 3, 6, 3};
        // start cells are stored as (col, row) pairs
        startCol = startCells[startIndex << 1];
        startRow = startCells[(startIndex << 1) + 1];
        // Six path marks start at -1, meaning unset, and pathPrevCol and pathPrevRow also start at
        // -1 before any step is taken.
        pathMarks = new int[]{-1, -1, -1, -1, -1, -1};
        pathLength = 0;
        pathStep = 0;
        pathPrevCol = -1;
        pathPrevRow = -1;
        // Six routes, with lengths 17, 8, 8, 17, 8 and 8; each route is a sequence of cell indices
        // in the 49-entry range.
        trackRoutes = new int[][]{{3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45},
                {21, 14, 7, 9, 10, 11, 18, 25}, {23, 30, 37, 38, 39, 41, 34, 27},
                {3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45}, {21, 28, 35, 37, 38, 39, 32, 25},
                {23, 16, 9, 10, 11, 13, 20, 27}};
        // Only three rows of up to 300 points each, with matching lengths and positions, while
        // trackRoutes has six routes.
        trackPoints = new int[3][300];
        trackLengths = new int[3];
        trackPositions = new int[3];
        trackDone = false;
        // 25 entries; the maze position and size values that follow are fixed pixel constants.
        mazeOrder = new int[25];
        mazeLeft = 100;
        mazeTop = 140;
        mazeWidth = 160;
        mazeHeight = 240;
        mazeCenterY = 150;
        mazeMargin = 20;
        mazeStep = 40;
        mazeCellW = 30;
        mazeCellH = 30;
        moveFlags = new int[]{0, 0, 0, 0};
        // Offsets in the order left, right, then the two vertical steps: index 0 is (-1,0) and
        // index 3 is (0,1).
        moveDx = new int[]{-1, 1, 0, 0};
        moveDy = new int[]{0, 0, -1, 1};
        // The player starts at column 2, row 2; the last entries of enemyCols and enemyRows are
        // also 2, and the other enemy entries are 0.
        playerPos = new int[]{2, 2};
        enemyCols = new int[]{0, 0, 0, 0, 2};
        enemyRows = new int[]{0, 0, 0, 0, 2};
        moveTicks = 0;
        moveDir = 0;
        moveLimit = 4;
        // A 16-entry grid whose position and size constants copy the maze values exactly, 100,
        // 140, 160 and 240 and so on, so the two layouts line up on screen.
        tileGrid = new int[16];
        tileLeft = 100;
        tileTop = 140;
        tileWidth = 160;
        tileHeight = 240;
        tileCenterY = 150;
        tileMargin = 20;
        tileStep = 40;
        tileCellW = 30;
        tileCellH = 30;
        // Same left, right, up, down order as moveDx and moveDy, with four slide columns and rows
        // starting at 0.
        slideFlags = new int[]{0, 0, 0, 0};
        slideDx = new int[]{-1, 1, 0, 0};
        slideDy = new int[]{0, 0, -1, 1};
        slideCols = new int[]{0, 0, 0, 0};
        slideRows = new int[]{0, 0, 0, 0};
        slideTicks = 0;
        slideDir = 0;
        slideLimit = 4;
        // Stays null until a pattern is assigned, so code must not read its rows while patternRows
        // and patternCols are still 0.
        patternGrid = null;
        patternRows = 0;
        patternCols = 0;
        patternIndex = 0;
        patternDone = false;
        sweepX = 0;
        sweepY = 0;
        sweepStep = 0;
        sweepHits = 0;
        sweepMisses = 0;
        sweepScore = 0;
        sweepActive = false;
        sweepFinished = false;
        // -1 marks that no first or second cell has been picked yet.
        finalFirstPick = -1;
        finalSecondPick = -1;
    }

    public static void loadLevel(int level, Sprite bg, Sprite fg) {
        // Clears the menu selection so that no menu choice carries over into the level being
        // loaded.
        Resources.menuIndex = -1;
        try {
            // A failure here is only printed and not rethrown, so loading goes on and the null
            // check further down supplies a fallback.
            frameGraphics = Animation.getBufferGraphics(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Same pattern as above: if this throws, background may stay null or keep the image
            // from an earlier load.
            background = Animation.getBufferImage(0);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        if (background == null) {
            // Image.createImage with a width and height makes a mutable image, which is needed
            // because getGraphics works only on mutable images in MIDP.
            background = Image.createImage(240, 432);
        }
        if (frameGraphics == null) {
            // Checked after the image fallback, so there is always an image to draw into when the
            // buffer graphics were not available.
            frameGraphics = background.getGraphics();
        }
        // flag bits 4 and 8 mark variants of the same base offset
        if (Resources.replayMode) {
            // Replay mode ignores the level's flags entirely.
            GameWorld.levelOffset = 3;
        }
        else if (GameWorld.cellFlags[level] < 4) {
            // Flags 0 to 3 are used unchanged, for example 2 gives offset 2.
            GameWorld.levelOffset = GameWorld.cellFlags[level];
        }
        else if (GameWorld.cellFlags[level] < 8) {
            // Flags 4 to 7 have bit 4 removed, for example 5 ^ 4 gives 1.
            GameWorld.levelOffset = (GameWorld.cellFlags[level] ^ 0x4);
        }
        else {
            // Flags of 8 and above have only bit 8 removed, for example 9 gives 1 but 12 gives 4,
            // because bit 4 is kept in this branch.
            GameWorld.levelOffset = (GameWorld.cellFlags[level] ^ 0x8);
        }
        GameWorld.score = level;
        // Reads columns 0, 2 and 5 of the level's levelTable row; the row must have at least six
        // entries or this throws ArrayIndexOutOfBoundsException.
        GameWorld.levelIndex2 = InputListener.levelTable[level][0];
        GameWorld.goal = InputListener.levelTable[level][2];
        GameWorld.levelHeight = InputListener.levelTable[level][5];
        GameWorld.active2 = false;
        GameWorld.finished2 = false;
        GameWorld.dirty = false;
        GameWorld.finishing = false;
        // Marks that a reset is in progress; the real ready state, 3, is set only after every
        // parameter has been parsed.
        GameWorld.currentState = 1;
        GameWorld.firstFrame = true;
        GameWorld.blockInput = 0;
        GameWorld.ended = false;
        GameWorld.hasLanded = false;
        // Must come after levelIndex2 is set, because levelFlags is indexed by it.
        GameWorld.boardSolved = (GameWorld.levelFlags[GameWorld.levelIndex2] == 1);
        GameWorld.cameraX = 0;
        // The camera starts at x 0 and y 23, and the cursor returns to 65,65, the same start
        // values the static block gives it.
        GameWorld.cameraY = 23;
        GameWorld.cursorX = 65;
        GameWorld.cursorY = 65;
        GameWorld.animFrame = 0;
        // Resets the shared tick counter and clears the pause and key lock in Resources, so timing
        // and input start fresh for each level.
        Resources.tickCount = 0;
        GameWorld.hasFired = false;
        GameWorld.canMoveLeft = true;
        GameWorld.canMoveRight = true;
        GameWorld.canFall = true;
        GameWorld.animating3 = true;
        GameWorld.facingRight = true;
        Resources.paused = false;
        Resources.keyLocked = false;
        GameWorld.keyCount = 0;
        GameWorld.background2 = bg;
        GameWorld.foreground = fg;
        // Example: flags 2 count an attempt, while 6 or 9 do not. Replay mode changes only
        // levelOffset, not this test.
        if ((GameWorld.cellFlags[GameWorld.score] & 0x4) == 0x0 && (GameWorld.cellFlags[GameWorld.score] & 0x8) == 0x0) {
            ++GameWorld.attemptCount;
        }
        // Asset 75 is loaded from pack "/7" only the first time; later loads reuse it. openPack
        // and closePack bracket the single read.
        if (Resources.assets[75] == null) {
            Resources.openPack("/7");
            Resources.assets[75] = Resources.loadAsset(75, 1, false, false);
            Resources.closePack();
        }
        // Clears input and sets the soft keys to -1 with false, so no input from the previous
        // screen reaches the new level.
        Resources.resetInput();
        Resources.setSoftKeys(-1, -1, false);
        // Each level has a block of 12 text ids starting at 4096 + level * 12; for level 2 these
        // three reads use ids 4121, 4122 and 4120. Integer.parseInt throws NumberFormatException
        // on text that is not a number, and nothing here catches it, so the load stops with
        // currentState still 1.
        GameWorld.bonusAwarded2 = Integer.parseInt(Resources.getText(4097 + GameWorld.score * 12));
        GameWorld.rowHeight = Integer.parseInt(Resources.getText(4098 + GameWorld.score * 12));
        // Example with bonusAwarded2 100 and rowHeight 10: a levelScores entry of 2 gives 80, and
        // 5 is capped to 3, giving 70; a negative entry would raise the result above 100.
        GameWorld.bonusTimer3 = GameWorld.bonusAwarded2 - GameWorld.rowHeight * ((GameWorld.levelScores[GameWorld.score] <= 3) ? GameWorld.levelScores[GameWorld.score] : 3);
        // Entries of 1 or less, negative ones included, take nothing off.
        if (GameWorld.levelScores[GameWorld.score] <= 1) {
            GameWorld.edgeX = GameWorld.bonusAwarded2;
        }
        else if (GameWorld.levelScores[GameWorld.score] > 1 && GameWorld.levelScores[GameWorld.score] <= 3) {
            // With 100 and 10, entry 2 gives 90 and entry 3 gives 80, so edgeX is one rowHeight
            // above bonusTimer3 in this range.
            GameWorld.edgeX = GameWorld.bonusAwarded2 - (GameWorld.levelScores[GameWorld.score] - 1) * GameWorld.rowHeight;
        }
        else {
            // Entries of 4 or more take three steps, for example 70, matching bonusTimer3 once the
            // cap applies.
            GameWorld.edgeX = GameWorld.bonusAwarded2 - 3 * GameWorld.rowHeight;
        }
        // Parsed last of the three, so a bad text entry here still leaves currentState at 1.
        GameWorld.boardIndex = Integer.parseInt(Resources.getText(4096 + GameWorld.score * 12));
        // Switching to 3 only now means currentState reads 3 only when the whole reset above has
        // run without an exception.
        GameWorld.currentState = 3;
        GameWorld.firstFrame = true;
    }

}
