/*
 * Holds the state of one level screen in static fields. Some fields are public so other classes
 * can read or write them, such as phase, level, bestScore, currentFrame and keyTable. The static
 * initializer runs once and fills in default flags, screen coordinates, direction tables and board
 * and path tables. loadLevel is then called for each level. It obtains an off-screen image and
 * Graphics, derives the stage counter and per-level values from stored tables, and resets the
 * per-level flags. It ends with phase at 3, so phase only reaches 3 when every step before it has
 * finished without throwing.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads level tables through FrameSink (levelData, layoutTable, slotPositionsX, slotPositionsY),
 * so FrameSink must be initialized before the static block below can run.
 */
final class Score implements FrameSink
{
    /**
     * loadLevel sets this to 1 while it resets state and to 3 as its very last step.
     */
    public static int phase;
    private static int state;
    private static int defaultMode;
    /**
     * Holds column 0 of the level's levelData row, and loadLevel uses it as an index into
     * keyTable, so it must lie between 0 and 34.
     */
    private static int cursorIndex2;
    public static int level;
    /**
     * Holds column 2 of the current level's levelData row.
     */
    private static int targetValue;
    /**
     * Parsed from the lookup string at 4096 + level * 12 each time a level is loaded.
     */
    public static int bestScore;
    private static boolean needsRedraw;
    private static boolean finished;
    private static boolean stageCleared;
    private static boolean retrying;
    /**
     * Holds column 5 of the current level's levelData row.
     */
    private static int bannerIndex;
    private static int frameCount;
    private static int cursorRow4;
    /**
     * Holds the frame sprite passed to loadLevel, and is replaced on every load.
     */
    public static Sprite currentFrame;
    /**
     * Holds the sprite passed to loadLevel as its third argument.
     */
    private static Sprite assets;
    public static int bonusCount;
    /**
     * Stage value taken from initializedLevels with its 4 or 8 flag removed, or forced to 3 when
     * GameCanvas.gameOver is set.
     */
    private static int counter;
    private static Sprite[] pieces;
    private static Sprite[] buttonSprites;
    private static Sprite[] pairCellsB;
    private static Sprite[] bonusSprites;
    private static Animation startSprite;
    private static Animation introAnim;
    private static Animation nextButton;
    private static Animation panel;
    private static Animation iconSprite1;
    private static Animation dialog;
    private static Animation iconSprite3;
    public static Animation cursorSprite;
    private static Animation pendingEvent;
    private static Animation markerSprite;
    private static Animation highlightSprite;
    private static Animation hintSprite;
    private static boolean gameOver2;
    private static boolean fadeActive;
    private static boolean gameOver3;
    public static boolean gameOver = false;
    private static boolean exitRequested;
    private static boolean panelVisible;
    private static boolean demoMode;
    private static boolean menuOpen;
    private static boolean active;
    public static boolean resultShown;
    private static boolean soundPending;
    private static boolean timerRunning;
    private static int confirmed;
    /**
     * Has 35 entries (11 * 3 + 2), and loadLevel reads the entry at cursorIndex2, treating the
     * value 1 as "awaiting input".
     */
    public static int[] keyTable = new int[11 * 3 + 2];
    private static boolean awaitingInput;
    private static boolean animating2;
    private static boolean blinking;
    private static boolean fastMode;
    private static boolean animating3;
    private static boolean confirmed2 = false;
    private static int selectedKey;
    /**
     * Off-screen image that loadLevel never leaves null: it falls back to a blank 176 x 220 image
     * when loading fails.
     */
    private static Image background;
    /**
     * Drawing surface for the off-screen buffer, taken from Animation.loadGraphics or else from
     * background's own Graphics.
     */
    private static Graphics bufferGraphics;
    private static Graphics backBuffer;

    /**
     * Set to true twice by loadLevel, once during the reset and again after phase becomes 3.
     */
    public static boolean firstFrame = true;
    /**
     * Counts level loads, but only when the level's stored state has neither the 4 nor the 8 bit
     * set.
     */
    public static int attempts;
    public static int completions;
    private static int bannerShown;
    private static int progress = 0;
    /**
     * Bonus value read from the lookup string at 4097 + level * 12.
     */
    private static int hasBonus3;
    /**
     * The full bonus reduced by decrement once for each recorded attempt, with at most three
     * reductions.
     */
    private static int bonusCountdown;
    /**
     * Amount taken off the bonus per attempt, read from the lookup string at 4098 + level * 12.
     */
    private static int decrement;
    /**
     * The bonus reduced by one step less than bonusCountdown for one to three attempts: no
     * reduction up to one attempt, and three reductions once there are more than three.
     */
    private static int currentLevel;
    private static int bonusStartTick;
    public static int bonusScore = 0;
    /**
     * Indexed directly by level in loadLevel, so any level index passed there must be below 100.
     */
    public static int[] attemptCounts = new int[100];
    private static int elapsedTicks;
    private static boolean bonusActive;
    private static int pageIndex;
    private static int listY;
    private static int listTargetY;
    private static int rightButtonY;
    private static int scrollLimit;
    private static int hintY;
    private static int itemCount;
    private static int barHeight;
    private static int itemCount2;
    private static int itemsPerPage;
    private static boolean bannerHidden;
    private static boolean dirty;
    private static boolean initDone;
    private static int animFrame;
    private static int animCycle;
    private static int animDelay;
    private static int animIndex;
    private static int animSpeed;
    private static int animOffset;
    private static long lastAnimTime;
    private static int score;
    private static int[] digits;
    private static int digitLimit;
    private static int digitCount;
    private static Animation counterSprite;
    private static Animation counterSprite2;
    private static boolean counterVisible;
    private static boolean counterMoving;
    private static boolean justEntered;
    public static boolean blinkOn;
    /**
     * One entry per levelData row, indexed by level. Values below 4 are plain stage numbers, while
     * the 4 and 8 bits act as flags that loadLevel strips off and that also stop attempts from
     * being counted.
     */
    public static int[] initializedLevels;
    /**
     * Sized to match levelData, so it has one entry per level, just like initializedLevels.
     */
    public static int[] dirtyLevels;
    private static boolean levelsChanged;
    public static int currentStage;
    private static int keypressCount;
    public static boolean stageFinished;
    private static boolean introShown;
    private static boolean bonusActive2;
    private static boolean roundEnding;
    private static int animStep;
    private static boolean bonusAwarded;
    public static boolean isSelected;
    private static int gridTop;
    private static int gridWidth;
    private static int gridHeight;
    private static Animation bannerAnim;
    private static Animation optionPanel;
    private static int digitValue;
    private static int gridCellY;
    private static boolean digitEntry;
    private static int cellCount2;
    private static int cellLimit;
    private static int activeIndex;
    private static int currentIndex;
    private static int hoverSprite;
    private static int activeX;
    private static int activeY;
    private static int introAnimStep;
    private static boolean cursorActive;
    private static int cursorStep;
    private static int cursorMode;
    private static int focusedUnit;
    private static int activeUnit;
    private static int boardTop;
    private static int cellFrame;
    private static int[] cellStates;
    private static int[] cellTargets;
    private static int moveX;
    private static int moveY;
    private static int moveStep;
    private static int dragX2;
    private static int dragY;
    private static int hintCount;
    private static int cursorFrames;
    private static int clearedLevels;
    private static int dragSteps;
    private static int menuChoice;
    private static int bobDirection;
    private static int baseY;
    private static int pattern;
    private static int cellCount;
    private static int columnTotal;
    private static int activeCell;
    private static int activeRow;
    private static boolean dragging;
    private static boolean showHint;
    private static int colCount;
    private static int flashTimer;
    private static int flashDelay;
    private static boolean flashOn;
    private static int cellSize;
    private static int lastCursor;
    private static int lineWidth;
    private static int pointerX;
    private static int choiceIndex;
    private static int rangeMin;
    private static boolean rangeValid;
    private static int levelIndex;
    private static int dirState;
    private static boolean chainActive;
    private static int chainStart;
    private static int slotCount;
    private static int groupIndex;
    private static int originX;
    private static int offsetV;
    private static boolean slotsFull;
    private static int slotWidth;
    private static int matrixRows;
    private static int matrixCursor;
    private static boolean matrixDone;
    private static int[][] matrix;
    private static int rowSel;
    private static int colSel;
    private static boolean selectionMade;
    private static int[][] layouts;
    private static int cursorDelta;
    private static int cursorCell;
    private static boolean cellPicked;
    private static int hintRow;
    private static int[] slotItems;
    private static int[] slotFlags;
    private static int choice;
    private static int colOffset;
    private static int boardLeft;
    private static int boardMinY;
    private static int titleX;
    private static int titleY;
    private static int boardWidth;
    private static int boardMaxY;
    private static int[] positionsX;
    private static int[] positionsY;
    private static int rowSpacing;
    private static int cellStep;
    private static int leftColX;
    private static int rowBaseY;
    private static int btnX;
    private static int btnY;
    private static int btnSize;
    private static int baseTimer;
    private static int slideTarget;
    private static int maxPos;
    private static int rightColX;
    private static int lastSlot;
    private static int nextSlotTimer;
    private static int holdTimer;
    private static int titleBaseY;
    private static int msgX;
    private static int msgY;
    private static int dragOffX;
    private static int dragOffY;
    private static boolean animating;
    private static boolean solved;
    private static boolean failed;
    private static boolean autoFill;
    private static int[] fillCounts;
    private static int scanIndex;
    private static int idleCounter;
    private static boolean fillMode;
    private static int[] pickOrder;
    private static int pickCount;
    private static int grabbed;
    private static int listHead;
    private static int cursorPos;
    private static int cursorFrom;
    private static int cursorTo;
    private static int gapIndex;
    private static int gapNext;
    private static int pickedIndex;
    private static int selectedState;
    private static int anchorTile;
    private static int cursorTile;
    private static int levelIndex2;
    private static int cellCount3;
    private static int baseX;
    private static int itemSpacing;
    private static int spriteBaseY;
    private static Animation hintSprite2;
    private static int slideX;
    private static int pickCount2;
    private static int slideY;
    private static int expectedChainLength;
    private static int[] chain;
    private static int activeSlot;
    private static boolean pickActive;
    private static int cursorColumn;
    private static int pickColumn;
    private static int boardKind;
    private static int boardSize;
    private static int listSize;
    private static int gridCursor;
    private static int gridMoves;
    private static int gridRow;
    private static int gridColumn;
    private static boolean gridSolved;
    private static int[][] grid;
    private static int matchStage;
    private static int gridSize;
    private static int gridX;
    private static int gridY;
    private static int matchFirst;
    private static int matchSecond;
    private static int matchCursor;
    private static Animation firstSprite;
    private static Animation secondSprite;
    private static int[][] pairGrid;
    private static int correctCell;
    private static int pairCol;
    private static int cursorCell2;
    private static int[][] pairCells;
    private static Animation pairSprite1;
    private static Animation bottomSprite;
    private static int cursorIndex;
    private static int moveCount2;
    private static int[] leftSlots;
    private static int[] rightSlots;
    private static int slotSpacing;
    private static int rowHeight;
    private static int leftSlotX;
    private static int slotY;
    private static int rightSlotX;
    private static int pickedA;
    private static int pickedB;
    private static int barX;
    private static int barY;
    private static boolean leftUnlocked;
    private static boolean rightUnlocked;
    private static int cursorCol;
    private static int[][] rows;
    private static int[] rowLengths;
    private static int pathPicked;
    private static int moveTotal;
    private static boolean sorting;
    private static boolean sorted;
    private static boolean sortFailed;
    private static int cellGap;
    private static int leftCol;
    private static int topRow;
    private static int sortMax;
    private static int sortY;
    private static int endX;
    private static int rightCol;
    private static int selA;
    private static int selB;
    private static int slideX2;
    private static int slideY2;
    private static int dragStep;
    private static int dragLeftX;
    private static int dragTopY;
    private static int dragRightX;
    private static int dragIndex;
    private static int dragFirst;
    private static int dragSecond;
    private static int slideDragX;
    private static int slideDragY;
    private static int pickedIndex2;
    private static int lineMark;
    private static int lastIndex;
    private static int selectedCount;
    private static int freeSlots;
    private static int dragState2;
    private static int gridX2;
    private static int gridY2;
    private static int cellWidth;
    private static int cellHeight;
    private static int[] leftCounts;
    private static int[] rightCounts;
    private static int countTotal;
    private static int[] bucketCounts;
    private static int bucketIndex;
    private static int bucketSelected;
    private static int bucketCursor;
    private static int bucketX;
    private static int bucketY;
    private static int[] tiles;
    private static int tileAreaX;
    private static int tileAreaY;
    private static int tileWidth;
    private static int tileHeight;
    private static int emptyTile;
    private static int[] dirX;
    private static int[] dirY;
    private static int lastDir;
    private static int curCol;
    private static int curRow;
    private static int spinPosX;
    private static int spinPosY;
    private static int spinStep;
    private static int[] board;
    private static int[] pieceCells;
    private static int[] pieceMarks;
    private static int pieceIndex;
    private static int prevPiece;
    private static int[] pieceRotations;
    private static int[] rotateX;
    private static int[] rotateY;
    private static int[] pieceStarts;
    private static int[] pieceSizes;
    private static int curX;
    private static int curY;
    private static int[] placedPieces;
    private static int checkX;
    private static int checkY;
    private static int prevX;
    private static int prevY;
    private static int[][] paths;
    private static int[][] pathBuffers;
    private static int[] pathLengths;
    private static int[] pathPositions;
    private static boolean finishedPuzzle;
    private static boolean rotateToggle;
    private static int cursorCol2;
    private static int cursorRow2;
    private static int selCol;
    private static int selRow;
    private static int selIndex;
    private static int moveCount3;
    private static int targetCol;
    private static int targetRow;
    private static int selectionB;
    private static int lastPage;
    private static int flashCounter;
    private static boolean hasBonus2;
    private static int[][] cellGrid;
    private static Animation panelA;
    private static Animation panelB;
    private static int dragState;
    private static int[] panelCells;
    private static int panelAX;
    private static int panelAY;
    private static int panelBaseY;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int cellRadius;
    private static int cellStep2;
    private static int stepSizeA;
    private static int stepSizeB;
    private static int[] stepCounts;
    private static int[] stepX;
    private static int[] stepY;
    private static int[] startCells;
    private static int[] moveLimits;
    private static int[] moveLimitsB;
    private static int currentX;
    private static int currentY;
    private static int moveCount4;
    private static int dragStateB;
    private static int[] panelCellsB;
    private static int panelBX;
    private static int panelBY;
    private static int panelBBaseY;
    private static int gridOriginBX;
    private static int gridOriginBY;
    private static int cellRadiusB;
    private static int cellStepB;
    private static int stepSizeBX;
    private static int stepSizeBY;
    private static int[] stepCountsB;
    private static int[] stepXB;
    private static int[] stepYB;
    private static int[] markersB;
    private static int[] visitedB;
    private static int currentBX;
    private static int currentBY;
    private static int moveCountB;
    private static int[][] pathGrid;
    private static int pathLength;
    private static int pageTarget;
    private static int pageCurrent;
    private static boolean flashError;
    private static int blinkTimer;
    private static int snapX;
    private static int snapY;
    private static int cursorRow3;
    private static int cursorCol3;
    private static int boardX;
    private static int boardY;
    private static int maxPoints;
    private static int boardCell;
    private static int boardSize2;
    private static int maxLen;
    private static int levelIndex3;
    private static int pointCount;
    private static int hintLevel;
    private static int lineCount;
    private static boolean drawingLine;
    private static boolean isLost;
    private static int failTimer;
    private static int[][] lineGrid;
    private static int anchorX;
    private static int anchorY;
    private static int hitX;
    private static int hitY;
    private static int selectedSlot;
    private static int shapeX;
    private static int[][] shapeGrid;
    private static int shapeY;
    private static int optionX;
    private static int[] optionsX;
    private static int[] optionsY;
    private static int optionY;
    private static int optionCount;
    private static int optionIndex;
    private static int optionTimer;
    private static int optionState;

    static {
        new Random();
        elapsedTicks = 0;
        bonusActive = false;
        // Starting list positions, which loadLevel overwrites with 115 on every level load.
        listY = 130;
        listTargetY = 130;
        rightButtonY = 110;
        scrollLimit = 429;
        hintY = 550;
        itemCount = 0;
        barHeight = 35;
        itemCount2 = 0;
        itemsPerPage = 3;
        bannerHidden = false;
        dirty = false;
        initDone = true;
        animIndex = 0;
        animSpeed = 2;
        animOffset = 0;
        lastAnimTime = 0L;
        counterVisible = false;
        counterMoving = false;
        justEntered = false;
        blinkOn = false;
        // Must run after FrameSink.levelData exists, because the array length is taken from it.
        initializedLevels = new int[FrameSink.levelData.length];
        dirtyLevels = new int[FrameSink.levelData.length];
        stageFinished = false;
        animStep = 0;
        bonusAwarded = false;
        isSelected = true;
        digitValue = 0;
        gridCellY = 0;
        digitEntry = false;
        introAnimStep = 0;
        cursorActive = false;
        cursorFrames = 0;
        clearedLevels = 2;
        showHint = false;
        colCount = 0;
        flashOn = false;
        pointerX = 0;
        choiceIndex = 0;
        slotsFull = false;
        slotWidth = 0;
        colSel = -1;
        selectionMade = false;
        int[][] orders = {{6, 7, 8, 4}, {8, 4, 7, 6}, {7, 6, 4, 8}, {4, 8, 7, 6}};
        // Shares the FrameSink array rather than copying it, so any change to an element through
        // either name shows up in both.
        layouts = FrameSink.layoutTable;
        cursorCell = -1;
        cellPicked = false;
        hintRow = -1;
        // Nine slots, where -1 marks an empty item, with a matching flag array of nine zeros.
        slotItems = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
        slotFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        boardLeft = 53;
        boardMinY = 80;
        titleX = 50;
        titleY = 85;
        boardWidth = 700;
        boardMaxY = 300;
        // Both position arrays point at the FrameSink tables themselves, so the two names share
        // storage.
        positionsX = FrameSink.slotPositionsX;
        positionsY = FrameSink.slotPositionsY;
        rowSpacing = 30;
        cellStep = 100;
        leftColX = 23;
        rowBaseY = 83;
        btnX = 70;
        btnY = 170;
        btnSize = 84;
        baseTimer = 51;
        slideTarget = 110;
        maxPos = 91;
        rightColX = 138;
        lastSlot = -1;
        // Must follow the assignment of baseTimer, so it starts at 51; in the same way, titleBaseY
        // below copies slideTarget and starts at 110.
        nextSlotTimer = baseTimer;
        holdTimer = 0;
        titleBaseY = slideTarget;
        msgX = 68;
        msgY = 68;
        dragOffX = 12;
        dragOffY = 10;
        animating = false;
        solved = false;
        failed = false;
        autoFill = true;
        fillCounts = new int[3];
        scanIndex = 0;
        idleCounter = 0;
        fillMode = false;
        pickActive = false;
        cursorColumn = -1;
        pickColumn = -1;
        gridSolved = false;
        matchCursor = 0;
        cursorCell2 = 0;
        leftSlots = new int[]{0, 0, 0, 0, 0, 0};
        rightSlots = new int[]{0, 0, 0, 0, 0, 0};
        slotSpacing = 20;
        rowHeight = 26;
        leftSlotX = 10;
        slotY = 85;
        rightSlotX = 130;
        pickedA = -1;
        pickedB = -1;
        barX = 51;
        barY = 110;
        leftUnlocked = false;
        rightUnlocked = false;
        // A jagged array whose rows hold 4, 5 and 7 cells, with one length counter per row in
        // rowLengths.
        rows = new int[][]{{0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0}};
        rowLengths = new int[]{0, 0, 0};
        pathPicked = -1;
        moveTotal = -1;
        sorting = false;
        sorted = false;
        sortFailed = false;
        cellGap = 0;
        selB = 0;
        slideX2 = 20;
        slideY2 = 15;
        dragStep = 82;
        dragLeftX = 51;
        dragTopY = 105;
        dragRightX = 90;
        dragIndex = 140;
        dragFirst = -1;
        dragSecond = -1;
        // Copies dragLeftX and dragTopY (51 and 105), so these two lines must stay after the lines
        // that set those fields.
        slideDragX = dragLeftX;
        slideDragY = dragTopY;
        pickedIndex2 = 80;
        lineMark = 90;
        lastIndex = 140;
        selectedCount = 520;
        freeSlots = -1;
        dragState2 = -1;
        gridX2 = -1;
        gridY2 = 240;
        cellWidth = 245;
        leftCounts = new int[]{0, 0, 0, 0, 0, 0};
        rightCounts = new int[]{0, 0, 0, 0, 0, 0};
        bucketCounts = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        bucketIndex = 0;
        bucketSelected = -1;
        bucketCursor = 0;
        // Twenty-five tiles, where emptyTile of -1 means no tile is marked empty yet.
        tiles = new int[25];
        tileAreaX = 140;
        tileAreaY = 160;
        tileWidth = 30;
        tileHeight = 30;
        emptyTile = -1;
        // Eight paired offsets: the first four are the orthogonal steps (-1,0), (1,0), (0,-1),
        // (0,1), and the last four are the diagonals.
        dirX = new int[]{-1, 1, 0, 0, -1, 1, -1, 1};
        dirY = new int[]{0, 0, -1, 1, -1, 1, 1, -1};
        lastDir = 1;
        curCol = 1;
        curRow = -1;
        spinPosX = -1;
        spinPosY = 0;
        // Board of 49 cells, and every index in paths lies between 0 and 48, so each path entry is
        // a valid board index.
        board = new int[49];
        pieceCells = new int[42];
        pieceMarks = new int[42];
        pieceIndex = 0;
        prevPiece = 0;
        pieceRotations = new int[]{0, 0, 0, 0};
        // Four unit offsets, read pairwise as (0,-1), (-1,0), (1,0), (0,1).
        rotateX = new int[]{0, -1, 1, 0};
        rotateY = new int[]{-1, 0, 0, 1};
        // Read as x,y pairs, so piece i starts at pieceStarts[2i] and pieceStarts[2i+1]; for
        // example, piece 0 starts at (3,0).
        pieceStarts = new int[]{3, 0, 0, 3, 2, 3};
        pieceSizes = new int[]{3, 6, 4, 3, 6, 3};
        // Uses pieceIndex, which is set to 0 just above, so curX is 3 and curY is 0; moving this
        // line above that assignment would still give the same result only because the field's
        // default value is also 0.
        curX = pieceStarts[pieceIndex << 1];
        curY = pieceStarts[(pieceIndex << 1) + 1];
        // Six entries set to -1, meaning no piece has been placed yet.
        placedPieces = new int[]{-1, -1, -1, -1, -1, -1};
        checkX = 0;
        checkY = 0;
        prevX = -1;
        prevY = -1;
        // Six fixed sequences of board cell indices, with lengths 17, 8, 8, 17, 8 and 8.
        paths = new int[][]{{3, 4, 5, 19, 26, 33, 32, 31, 24, 17, 16, 15, 22, 29, 43, 44, 45},
                {21, 14, 7, 9, 10, 11, 18, 25}, {23, 30, 37, 38, 39, 41, 34, 27},
                {3, 2, 1, 15, 22, 29, 30, 31, 24, 17, 18, 19, 26, 33, 47, 46, 45}, {21, 28, 35, 37, 38, 39, 32, 25},
                {23, 16, 9, 10, 11, 13, 20, 27}};
        // Three parallel path slots, each with a 300-entry buffer, a length and a position, all
        // sharing the same slot index.
        pathBuffers = new int[3][300];
        pathLengths = new int[3];
        pathPositions = new int[3];
        finishedPuzzle = false;
        rotateToggle = false;
        cursorCol2 = 0;
        cursorRow2 = 0;
        panelCells = new int[25];
        panelAX = 100;
        panelAY = 140;
        panelBaseY = 160;
        gridOriginX = 240;
        gridOriginY = 150;
        cellRadius = 20;
        cellStep2 = 40;
        stepSizeA = 30;
        stepSizeB = 30;
        stepCounts = new int[]{0, 0, 0, 0};
        // The same four orthogonal steps as the first half of dirX and dirY; a second copy ending
        // in B follows for another panel.
        stepX = new int[]{-1, 1, 0, 0};
        stepY = new int[]{0, 0, -1, 1};
        startCells = new int[]{2, 2};
        // Five entries where only the last one starts non-zero, at 2; moveLimitsB repeats this
        // pattern.
        moveLimits = new int[]{0, 0, 0, 0, 2};
        moveLimitsB = new int[]{0, 0, 0, 0, 2};
        currentX = 0;
        currentY = 0;
        moveCount4 = 4;
        panelCellsB = new int[16];
        panelBX = 100;
        panelBY = 140;
        panelBBaseY = 160;
        gridOriginBX = 240;
        gridOriginBY = 150;
        cellRadiusB = 20;
        cellStepB = 40;
        stepSizeBX = 30;
        stepSizeBY = 30;
        stepCountsB = new int[]{0, 0, 0, 0};
        stepXB = new int[]{-1, 1, 0, 0};
        stepYB = new int[]{0, 0, -1, 1};
        markersB = new int[]{0, 0, 0, 0};
        visitedB = new int[]{0, 0, 0, 0};
        currentBX = 0;
        currentBY = 0;
        moveCountB = 4;
        pathGrid = null;
        pathLength = 0;
        pageTarget = 0;
        pageCurrent = 0;
        flashError = false;
        blinkTimer = 0;
        snapX = 0;
        snapY = 0;
        cursorRow3 = 0;
        cursorCol3 = 0;
        pointCount = 0;
        hintLevel = 0;
        lineCount = 0;
        drawingLine = false;
        isLost = false;
        shapeY = -1;
        optionX = -1;
    }

    /**
     * Sets up the state for the given level.
     *
     * @param index   level index to load
     * @param frame   sprite kept as the current frame
     * @param sprites sprite kept as the shared assets
     */
    public static void loadLevel(int index, Sprite frame, Sprite sprites) {
        // Reset to -1 at the start of every level load.
        GameCanvas.lastScreen = -1;

        // Each load has its own try block, so a failure in one does not skip the other. When an
        // exception is caught, the field keeps whatever it held from an earlier load.
        try {
            bufferGraphics = Animation.loadGraphics(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            background = Animation.loadImage(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Image.createImage(width, height) gives a mutable 176 x 220 image, so the screen always
        // has an off-screen target even when loading fails.
        if (background == null) {
            background = Image.createImage(176, 220);
        }
        // Runs after the background fallback above, because it needs background to be non-null.
        if (bufferGraphics == null) {
            bufferGraphics = background.getGraphics();
        }

        // Stage from the stored level state, without its 4 or 8 flag
        if (GameCanvas.gameOver) {
            // GameCanvas.gameOver overrides the stored state for every level and forces the stage
            // value to 3.
            counter = 3;
        } else if (initializedLevels[index] < 4) {
            counter = initializedLevels[index];
        } else if (initializedLevels[index] < 8) {
            // For a value from 4 to 7, the 4 bit is set, so the XOR clears it; for example, 6
            // becomes 2.
            counter = initializedLevels[index] ^ 4;
        } else {
            // For a value of 8 or more, the XOR with 8 removes the 8 bit; for example, 9 becomes 1
            // and 12 becomes 4, because a set 4 bit is left in place.
            counter = initializedLevels[index] ^ 8;
        }

        level = index;
        // Index must be a valid row of levelData, which must have at least six columns because
        // column 5 is read.
        cursorIndex2 = FrameSink.levelData[index][0];
        targetValue = FrameSink.levelData[index][2];
        bannerIndex = FrameSink.levelData[index][5];

        finished = false;
        needsRedraw = false;
        stageCleared = false;
        retrying = false;
        // Intermediate value. If a parseInt call further down throws, the method exits with phase
        // still at 1 and never reaches 3.
        phase = 1;
        firstFrame = true;
        currentStage = 0;
        gameOver2 = false;
        fadeActive = false;

        // True only when the keyTable entry for this level's column-0 value is exactly 1.
        awaitingInput = keyTable[cursorIndex2] == 1;
        frameCount = 0;
        cursorRow4 = 23;
        listY = 115;
        listTargetY = 115;
        // Also resets the list scroll positions to 115, which replaces the 130 set by the static
        // initializer.
        pageIndex = 0;
        GameCanvas.animFrame = 0;

        gameOver3 = false;
        animating2 = true;
        blinking = true;
        animating3 = true;
        fastMode = true;
        initDone = true;
        GameCanvas.inputLocked = false;
        GameCanvas.audioReady = false;
        keypressCount = 0;
        // Stores references to the caller's sprites, so later changes to those objects are seen
        // here.
        currentFrame = frame;
        assets = sprites;

        // True only when neither flag bit is set, which means the stored value is 0 to 3; loads of
        // levels stored as 4 or 8 are not counted.
        if ((initializedLevels[level] & 4) == 0 && (initializedLevels[level] & 8) == 0) {
            attempts++;
        }

        // Load sprite 74 if it is not loaded yet
        if (GameCanvas.sprites[74] == null) {
            // The resource is opened before the sprite is created and closed afterwards. This only
            // happens when slot 74 is still null, so later loads reuse the sprite already in that
            // slot.
            GameCanvas.loadResource("/7");

            GameCanvas.sprites[74] = GameCanvas.createSprite(74, 1, false, false);

            GameCanvas.closeResource();
        }

        // Sound is stopped and a command is queued before the bonus values are read, so this
        // happens even if parsing fails afterwards.
        GameCanvas.stopAllSound();
        GameCanvas.queueCommand(-1, -1, false);
        // Each level owns a block of 12 lookup strings starting at 4096 + level * 12. Offset 0
        // holds bestScore, offset 1 holds this bonus and offset 2 holds decrement.
        // Integer.parseInt throws NumberFormatException if a string is not a number.
        hasBonus3 = Integer.parseInt(GameCanvas.lookupString(4097 + level * 12));
        decrement = Integer.parseInt(GameCanvas.lookupString(4098 + level * 12));
        // The attempt count is capped at 3. For example, with a bonus of 500 and a decrement of
        // 100, 0 attempts give 500, 2 give 300 and 7 give 200.
        bonusCountdown = hasBonus3 - decrement * (attemptCounts[level] <= 3 ? attemptCounts[level] : 3);
        // Negative counts also fall into this branch. With the same 500 and 100, counts of 0 or 1
        // give 500, 2 gives 400, 3 gives 300, and 5 gives 200, which matches bonusCountdown once
        // there are more than three attempts.
        if (attemptCounts[level] <= 1) {
            currentLevel = hasBonus3;
        } else if (attemptCounts[level] > 1 && attemptCounts[level] <= 3) {
            currentLevel = hasBonus3 - (attemptCounts[level] - 1) * decrement;
        } else {
            currentLevel = hasBonus3 - 3 * decrement;
        }
        bestScore = Integer.parseInt(GameCanvas.lookupString(4096 + level * 12));

        // This is the final state change, reached only after every lookup and parse above has
        // succeeded.
        phase = 3;
        firstFrame = true;
    }
}
