import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also run as a Runnable. Nearly all state is held in static fields, so every
 * instance, including the one kept in instance, shares a single copy.
 */
public final class Game extends Canvas implements Runnable, GameConstants {
    private static int viewWidth;
    private static int viewHeight;
    public static int lastKey;
    private static boolean keyPending;
    private static boolean paused;
    private static int pauseTimer;
    public static int gameState;
    private static Sprite fontSprite;
    private static Sprite smallFontSprite;
    public static Sprite hudSprite;
    public static Sprite menuSprite;
    private static Sprite logoSprite;
    public static Sprite playerSprite;
    public static Sprite enemySprite;
    public static Sprite itemSprite;
    public static Sprite effectSprite;
    public static Sprite tileSprite;
    private static Sprite backgroundSprite;
    public static Sprite iconSprite;
    public static Sprite buttonSprite;
    public static Sprite arrowSprite;
    public static Sprite cursorSprite;
    public static int selectedIndex;
    public static int hoveredIndex;
    private static boolean selectionLocked;
    private static int[] selectionList;
    private static int[] mainMenuItems;
    private static String[] resourcePaths;
    private static int[] pauseMenuItems;
    private static int[] pauseMenuItemsShort;
    public static final int[] introLevels;
    public static int[] levelScores;
    public static int scrollX;
    public static int scrollY;
    private static int scrollSpeed;
    private static boolean scrollActive;
    private static boolean scrollWrapped;
    private static boolean scrollLocked;
    private static int cameraX;
    private static int cameraY;
    public static int cameraTarget;
    private static byte[] mapData;
    private static short[] mapTiles;
    private static byte[] mapFlags;
    private static int[] shopItems;
    private static int[] helpItems;
    private static int[] optionItems;
    private static int[] tempValues;
    private static int[] counters;
    private static int[] eventQueue;
    private static int eventCount;
    private static int eventHead;
    private static int eventTail;
    private static int eventTimer;
    private static int eventType;
    private static int eventParam;
    private static int eventDelay;
    private static boolean eventActive;
    private static boolean eventBlocking;
    private static int messageX;
    private static int messageY;
    private static String messageText;
    private static int messageTimer;
    private static boolean messageVisible;
    private static int messageColor;
    static int saveSlot;
    private static int[] saveBuffer;
    public static boolean saveExists;
    public static boolean settingsExist;
    private static boolean saveDirty;
    private static int saveRecordSize;
    private static int settingsRecordSize;
    private static byte[] recordBuffer;
    private static int recordOffset;
    private static boolean recordLoaded;
    private static int loadStep;
    private static int loadTotal;
    private static int loadProgress;
    private static int loadTarget;
    private static boolean loading;
    public static int currentLevel;
    private static int previousLevel;
    public static int levelCount;
    private static boolean levelComplete;
    static int frameCounter;
    static int tickCounter;
    static boolean soundEnabled;
    static int volume;
    static boolean vibrationEnabled;
    static boolean musicPlaying;
    private static boolean musicPaused;
    static boolean soundPending;
    static boolean firstRun;
    static boolean tutorialShown;
    static boolean hintsShown;
    static int hintIndex;
    private static int[] hintOrder;
    private static int menuScroll;
    private static int menuScrollTarget;
    private static boolean menuAnimating;
    private static int menuAnimTimer;
    public static int actorCount;
    public static Actor[] actors;
    private static int activeActor;
    private static byte[][] levelResourceSets;
    private static byte[] levelChapters;
    public static int spawnX;
    public static int spawnY;
    private static int spawnTimer;
    public static int spawnCount;
    public static boolean spawningEnabled;
    private static byte[][][] animationFrames;
    private static short[] frameOffsets;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static byte[] frameFlags;
    public static boolean animationsLoaded;
    private static boolean shakeActive;
    private static boolean flashActive;
    private static boolean fadeActive;
    private static int shakeTimer;
    private static int shakeStrength;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeTimer;
    private static boolean fadeOut;
    public static int score;
    public static int highScore;
    public static int coins;
    public static int lives;
    public static int health;
    public static int maxHealth;
    public static int ammo;
    public static int bonus;
    public static int combo;
    private static int comboTimer;
    private static boolean bonusActive;
    private static int[] menuItemCounts;
    private static int[] shopItemCounts;
    private static int[] helpPageCounts;
    private static int pageIndex;
    private static int pageCount;
    public static int pageOffset;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean keySoftLeft;
    private static boolean keySoftRight;
    private static boolean keyStar;
    private static boolean keyPound;
    public static boolean key0;
    public static boolean key1;
    public static boolean key2;
    public static boolean key3;
    public static boolean key4;
    public static boolean key5;
    public static boolean key6;
    public static boolean key7;
    public static boolean key8;
    public static boolean key9;
    public static boolean keyClear;
    public static boolean keyBack;
    private static boolean keyRepeat;
    private static boolean keyReleased;
    public static boolean inputEnabled;
    private static Vector pendingEvents;
    static Menu activeMenu;
    public static boolean menuOpen;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    private static int menuSelection;
    private static int menuItemCount;
    private static boolean menuNeedsLayout;
    public static int touchX;
    public static int touchY;
    static boolean touchDown;
    static boolean touchDragged;
    static boolean touchReleased;
    static int touchTime;
    private static int[] touchZones;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static boolean dragging;
    private static boolean dragLocked;
    private static int centerX;
    private static int centerY;
    private static Sprite popupSprite;
    private static boolean popupVisible;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupTimer;
    private static int popupType;
    private static boolean popupClosing;
    private static boolean popupModal;
    private static Image[] images;
    public static Layer[] layers;
    public static Actor player;
    public static Actor target;
    private static Actor selectedActor;
    public static String statusText;
    private static int statusTimer;
    private static int statusColor;
    public static short[] textIndices;
    public static boolean textLoaded;
    private static boolean textScrolling;
    private static boolean textFinished;
    private static int textScroll;
    private static long textStartTime;
    public static boolean textSkipped;
    /**
     * The underlying graphics from the Display
     */
    public static Graphics graphics = null;
    private static Graphics canvasGraphics = null;
    private static Graphics offscreenGraphics = null;
    static boolean repaintPending;
    private static int frameTime;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static boolean running;
    private static int screenWidth = 240;
    private static int screenHeight = 302;
    private static Display display;
    private static boolean shown;
    private static MIDlet midlet;
    private static int frameDelay = 66;
    private long startTime;
    private static int pendingState = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstPaint = true;
    static int paintCount;
    private static long sleepTime;
    private static int fps;
    private static int fpsCounter;
    static Game instance;
    private static byte[] dataBuffer;
    private static byte[] tempBuffer;
    private static int lastResourceId = -9999;
    private static int resourceSize;
    private static Hashtable resourceCache;
    private static Hashtable imageCache;
    private static int cacheLimit = 24;
    private static int cacheBlockSize = 256;
    private static Random random;
    static int randomSeed;
    static int randomCounter;
    private static int readBufferSize = 256;
    private static int readBufferLimit = 804;
    private static String currentPackName;
    private static InputStream packStream;
    private static int packOffset;
    private static byte[] packHeader;
    private static int packEntryCount;
    private static int packDataStart;
    private static short packVersion;
    private static int[] packOffsets;
    private static short entryCount;
    private static short[] entrySizes;
    private static int entryIndex;
    static int entryPosition;
    private static boolean packOpen;
    private static byte[] stringData;
    private static byte[][] stringTables;
    private static byte[] stringBuffer;
    private static int stringCount;
    private static long loadStartTime;
    private static long loadTime;
    private static byte[] fontData;
    private static int fontHeight;
    private static short[] fontWidths;
    private static int fontIndex = 0;
    private static String encoding = "UTF-8";
    private static int[] languageOffsets;
    private static byte[][] languageData;
    private static int[] languageIds;
    private static int[][] languageTables;
    private static String langEnglish = "EN";
    private static String langGerman = "DE";
    private static String langFrench = "FR";
    private static String langItalian = "IT";
    private static String langSpanish = "ES";
    private static String langBrazilian = "BR";
    private static String langPortuguese = "PT";
    private static String langJapanese = "JP";
    private static String langChinese = "CN";
    private static String langKorean = "KR";
    private static String langRussian = "RU";
    private static String langTurkish = "TR";
    private static String langPolish = "PL";
    private static String langCzech = "CZ";
    private static String langDutch = "NL";
    private static RecordStore recordStore;
    private static boolean recordStoreOpen = false;
    static final boolean SAVE_ENABLED;
    private static boolean softkeysSwapped;
    private static int softkeyCount;
    private static int[][] softkeyAreas;
    static boolean fullScreen;
    static int fullScreenWidth;
    static int fullScreenHeight;
    private static Image backImage;
    private static Graphics backGraphics;
    private static int backOffsetX;
    private static int backOffsetY;
    private static int backWidth;
    private static int backHeight;

    static {
        // A blank final, so the language requires it to be assigned exactly once, here.
        SAVE_ENABLED = true;
        softkeysSwapped = false;
        softkeyCount = 0;
        softkeyAreas = null;
        backImage = null;
        backGraphics = null;
        backOffsetX = 0;
        backOffsetY = 0;
        // Both start at -1, which is outside any array index.
        selectedIndex = -1;
        hoveredIndex = -1;
        selectionLocked = false;
        selectionList = null;
        mainMenuItems = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34};
        resourcePaths = new String[]{"/9", "/10", "/11", "/12", "/13", "/14", "/15"};
        pauseMenuItems = new int[]{40, 6, 140, 0, 2, 41, 0, 42};
        // The same as pauseMenuItems without its last entry, 7 items instead of 8. Keep the two
        // lists in step when editing either.
        pauseMenuItemsShort = new int[]{40, 6, 140, 0, 2, 41, 0};
        // The final modifier only fixes the reference. The elements of this array can still be
        // overwritten.
        introLevels = new int[]{22, 21, 20, 24};
        shopItems = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
        helpItems = new int[]{96, 78, 61, 83};
        (new int[1])[0] = 29;
        int[] spareFrames = {6, 7};
        optionItems = new int[]{29, 79, 86, 81};
        (new int[1])[0] = 0;
        int[] extraFrames = {66, 67};
        tempValues = new int[9];
        eventQueue = new int[20];
        saveSlot = 0;
        // Must be assigned before saveRecordSize below, which reads its length. Each int takes 4
        // bytes in the record, so the 1750 slots add 1750 << 2 = 7000 bytes. Changing the length
        // changes the record size.
        saveBuffer = new int[1750];
        // Size of the save record: header, progress tables, actor tables and the save buffer
        saveRecordSize = 8 + Progress.flags.length + (Progress.values.length << 2) + (Actor.savedStates.length << 2)
                + (Actor.savedPositions.length << 2) + (Actor.savedHealth.length << 2)
                + 4 + 4 + (saveBuffer.length << 2);
        // Four fixed bytes plus four bytes per settings entry. For example, 10 settings give 4 +
        // 40 = 44 bytes.
        settingsRecordSize = 4 + (Progress.settings.length << 2);
        recordOffset = 0;
        loadStep = 0;
        loadTotal = 0;
        loadProgress = 0;
        loadTarget = 0;
        frameCounter = 0;
        vibrationEnabled = false;
        musicPaused = false;
        soundPending = false;
        firstRun = true;
        tutorialShown = false;
        hintsShown = false;
        hintIndex = 0;
        menuScroll = 0;
        menuScrollTarget = 0;
        menuAnimating = false;
        // Seven rows, each a different length (13, 13, 16, 14, 13, 17 and 8 entries). Code reading
        // a row must use that row's own length, not a shared size.
        levelResourceSets = new byte[][]{{68, 32, 6, 7, 9, 10, 11, 12, 46, 48, 49, 50, 45},
                {107, 51, 35, 52, 53, 54, 55, 13, 14, 15, 16, 9, 46},
                {107, 51, 35, 52, 53, 54, 55, 108, 13, 14, 15, 16, 9, 17, 6, 46},
                {66, 36, 56, 57, 58, 35, 6, 8, 19, 20, 21, 22, 23, 45},
                {39, 37, 60, 61, 62, 63, 64, 65, 113, 6, 25, 24, 50},
                {39, 37, 60, 61, 62, 63, 64, 65, 112, 111, 25, 24, 27, 12, 26, 7, 50}, {39, 38, 67, 40, 63, 27, 28, 29}};
        // Seven entries, the same count as the rows of levelResourceSets and the entries of
        // resourcePaths. Adding a row to one of these means checking the other two.
        levelChapters = new byte[]{1, 2, 2, 3, 4, 4, 5};
        menuItemCounts = new int[]{8, 14, 13, 14, 9, 9};
        shopItemCounts = new int[]{12, 8, 10, 10, 8};
        helpPageCounts = new int[]{7, 8, 9, 7, 11};
        keyRight = false;
        keyFire = false;
        keySoftLeft = false;
        keySoftRight = false;
        keyStar = false;
        keyPound = false;
        key0 = false;
        key1 = false;
        key2 = false;
        key3 = false;
        key4 = false;
        key5 = false;
        key6 = false;
        key7 = false;
        key8 = false;
        key9 = false;
        keyClear = false;
        keyBack = false;
        keyRepeat = false;
        keyReleased = false;
        inputEnabled = true;
        // The initial capacity is 10. The Vector grows past that as elements are added.
        pendingEvents = new Vector<>(10);
        activeMenu = null;
        menuOpen = false;
        menuX = 0;
        menuY = 0;
        menuWidth = 0;
        menuHeight = 0;
        menuSelection = 0;
        menuNeedsLayout = true;
        touchDragged = false;
        // Starts as released, so no touch counts as held before the first touch event.
        touchReleased = true;
        touchTime = 0;
        dragStartY = 0;
        dragDistance = 0;
        dragging = false;
        dragLocked = false;
        // 120 is half of the default screenWidth of 240.
        centerX = 120;
        centerY = 120;
        popupVisible = false;
        popupX = 0;
        popupY = 0;
        popupWidth = 0;
        popupHeight = 0;
        popupModal = false;
        textScroll = 0;
        textStartTime = 0L;
        textSkipped = false;
    }

    /**
     * Keeps only one key. A second call before keyPending is consumed overwrites lastKey, so the
     * earlier key is lost.
     */
    public static void setKey(int key) {
        lastKey = key;
        keyPending = true;
    }
}
