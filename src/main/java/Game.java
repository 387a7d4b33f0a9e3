/*
 * Runs a MIDP game on one Canvas: a thread started by startThread loops in run(), which repaints,
 * latches pointer flags, applies queued state switches and sends the current state the messages 0
 * (enter), 1 (update), 2 (paint) and 3 (leave) through dispatchMessage. The states share static
 * fields: the menu arrays and cursor, the message box flags, the sprite request tables that state
 * 4 works through one step per frame, and the level's entities, cinematics and camera, which
 * updateState and paintState drive. Key and pointer callbacks only set per-key counters and widget
 * hits, and paint() copies them into keyState once per frame, so every check in a frame sees the
 * same input. Resources come from packed files through openResource, selectChunk and loadChunk,
 * which has its own LZMA decoder for compressed entries. Progress is kept as one little-endian
 * byte record in the record store, and the drawing helpers at the end apply pixel effects,
 * gradients and clipped RGB output.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable, LevelTable {
    /**
     * State that ran before the last switch; states 19 and 20 read it to decide where key 19 leads
     * back to.
     */
    private static int previousState;
    /**
     * Current state id that dispatchMessage switches on; only run() changes it, when a transition
     * is pending.
     */
    private static int state;
    /**
     * Target of the pending switch. setKey sets it and run() puts it back to -1 once the switch is
     * applied; state 19's paint also compares it with 21.
     */
    public static int nextState;
    /**
     * Set by setKey. run() sends message 3 to the old state before applying nextState, so a state
     * can queue a switch from any of its messages.
     */
    private static boolean hasPendingTransition;
    /**
     * True right after a switch and after construction. The next frame then resets frameTick and
     * elapsedMs and sends message 0 exactly once.
     */
    private static boolean stateJustChanged;
    /**
     * Frames since the current state was entered, counted by run(). Used for blinking (frameTick %
     * 10) and for the chapter card's six-frame wait before it takes a key.
     */
    static int frameTick;
    /**
     * Milliseconds since the current state was entered, summed from frameDelta. State 2 waits
     * until it passes 2000.
     */
    public static int elapsedMs;
    private static Animation selectorTop;
    private static Animation selectorBottom;
    public static Animation menuAnimE;
    public static Animation menuAnimF;
    private static Animation touchAnimation;
    public static Animation menuAnimD;
    public static Animation backAnimation;
    public static Animation coinPanel;
    public static Animation confirmSprite;
    public static Animation mapPanel;
    static Animation levelSelectAnim;
    public static Animation backgroundEffect;
    public static Animation backgroundAnim;
    public static Animation aboutAnim;
    public static Animation rightArrowAnimation;
    /**
     * Label id of the left soft key. -1, -2 and -3 draw nothing, and -3 also hides the right
     * label.
     */
    public static int leftSoftKey;
    /**
     * Label id of the right soft key, drawn at x 233. -1 and -2 draw nothing.
     */
    public static int cursorY;
    private static boolean softKeyFlag;
    private static int[] selectionList;
    /**
     * Step lists for the loader: each entry is a step code that runLoadStep runs in turn.
     */
    private static int[] startupSteps;
    private static String[] levelChoices;
    private static int[] gameSteps;
    private static int[] pauseMenuItemsShort;
    public static final int[] introLevels;
    /**
     * Step list that the loader (state 4) walks. It is compared by reference with startupSteps and
     * gameSteps to decide what the loading screen draws, and it is cleared when state 4 is left.
     */
    public static int[] loadSteps;
    /**
     * State to enter once the loader finishes or a mode-4 transition runs; -1 when nothing is
     * queued.
     */
    public static int pendingState;
    /**
     * Index of the loader's current step. Credits and intro text reuse it as a vertical text
     * position.
     */
    public static int position;
    /**
     * Number of entries in loadSteps, fixed when state 4 is entered.
     */
    private static int stepCount;
    /**
     * Set when the loader is entered, so that exactly one switch to pendingState happens once
     * loadFinished turns true.
     */
    private static boolean switchPending;
    private static boolean loadFinished;
    /**
     * True while a step that spans several frames (140 or 141) still has requests. runLoadStep
     * then keeps position and counts stepRetries instead of advancing.
     */
    private static boolean stepBusy;
    /**
     * Frames spent so far on the current multi-frame step. The progress bar uses it to move inside
     * that step's share.
     */
    private static int stepRetries;
    /**
     * Requests counted when a multi-frame step starts; the step's share of the progress bar is
     * divided by it.
     */
    private static int requestCount;
    /**
     * Current level index into levelSprites, levelChapters and levelChoices (0 to 6). updateFade
     * shows scene 106 when a cinematic sets it above 6.
     */
    public static int level;
    /**
     * Request bits for each sprites[] slot. Bit 1 asks for a load and bit 2 for a release; bits 8,
     * 16 and 32 are build, finish and keep-data options; bit 4 or bit 64 keeps the slot through
     * resetSlots.
     */
    private static byte[] spriteFlags;
    /**
     * Module mask of each pending sprite request. On a release, 0xFFFF frees the whole sheet.
     */
    private static short[] spriteModules;
    /**
     * Request bits for each sound entry; bit 1 means step 141 still has to load the entry.
     */
    private static byte[] soundFlags;
    private static int[] shopItems;
    private static int[] helpItems;
    private static int[] bulletTypes;
    /**
     * Remembered scroll or selection of each menu, indexed by the menuIndex passed to setupMenu.
     */
    private static int[] savedSelections;
    /**
     * Item array the menu was built from. drawMenu uses it to choose between string labels and
     * numbered fallback labels.
     */
    private static int[] menuItemsSource;
    /**
     * Working copy of the menu items. The top bits are flags (0x80000000 greyed out, 0x40000000
     * blinking badge, 0x20000000 text style 5) and the low 28 bits are the string id.
     */
    private static int[] menuItems;
    /**
     * Row of the highlight inside the visible window, not an index into menuItems: the item is
     * menuItems[selection + scroll]. -1 means nothing is highlighted.
     */
    private static int selection;
    /**
     * Index of the first visible menu item.
     */
    private static int scroll;
    private static int savedSelection;
    private static int savedScroll;
    /**
     * Number of live entries in menuItems; disableMenuItem with remove lowers it by one.
     */
    private static int itemCount;
    /**
     * Rows shown at once. State 8 reuses it as its cursor, and clearWidgets sets it to 0 outside
     * state 20.
     */
    private static int visibleRows;
    /**
     * Action for processPendingAction: 0 none, 1 go through the loader, 2 open the message box, 3
     * close it and act on the answer, 4 switch to pendingState.
     */
    private static int transitionMode;
    /**
     * True while the message box covers the screen. run() then routes keys to the box, and paint()
     * draws the box over the state.
     */
    private static boolean menuHidden;
    /**
     * Set when the message box closes. The owning state reads messageId and dialogChoice on its
     * next update and clears the flag.
     */
    private static boolean dialogAnswered;
    /**
     * Box layout: 0 plain message, 1 two-button question.
     */
    private static int comboCount;
    /**
     * String id of the open question; -1 for a plain message.
     */
    private static int messageId;
    private static String messageText;
    /**
     * Answer of the question box: 0 or 1 from the two buttons, 2 when it was closed with key 19.
     */
    private static int dialogChoice;
    /**
     * When set, key 19 may close the question box.
     */
    private static boolean messageFlag;
    /**
     * Height of the message text measured when the box opened; it sizes the box.
     */
    private static int textHeight;
    static int scrollTextY;
    /**
     * Saved entity records of five ints each (serial, flags or 32768 when removed, x, y, animation
     * or state). The 1750 ints hold 350 records.
     */
    private static int[] savedObjects;
    /**
     * True while a game in progress is stored; kept at save byte 5.
     */
    public static boolean hasSave;
    /**
     * True once scene 106 has been reached; kept at save byte 6. While it is false, main menu item
     * 70 is removed.
     */
    public static boolean gameFinished;
    /**
     * Kept at save byte 3 and cleared whenever a new game starts.
     */
    private static boolean savedToggle;
    /**
     * Byte size of the progress block of the save record, computed in the static initializer.
     */
    private static int progressDataSize;
    /**
     * Byte size of one level block: a 4-byte header plus one int per level.
     */
    private static int levelDataSize;
    /**
     * In-memory copy of the save record. writeSaveData fills it and writes it whole to the record
     * store.
     */
    private static byte[] saveData;
    /**
     * Number of ints in use in savedObjects, always a multiple of five.
     */
    private static int savedObjectCount;
    /**
     * Set when Continue is chosen. compileScript then restores saved entity state instead of
     * saving the freshly built level.
     */
    private static boolean continueRequested;
    private static int titleScroll;
    private static int titleScrollDir;
    private static int footerScroll;
    private static int footerScrollDir;
    /**
     * Master sound switch. playMusic and startMusic do nothing while it is off, and isLoaded
     * reports false.
     */
    private static boolean soundEnabled;
    /**
     * Track last started by startMusic.
     */
    public static int currentTrack;
    /**
     * Track to replay after an interruption; -1 when the last track is not one that resumes.
     */
    private static int resumeTrack;
    public static int levelCount;
    /**
     * Set when music was cut by a hide or by the pause menu, so that resumeTrack is played again
     * later.
     */
    private static boolean hasNext;
    /**
     * Alpha of the full-screen fade overlay, from 0 to 255.
     */
    static int alpha;
    /**
     * RGB of the fade overlay: black, or white when cinematic command 102 asks for it.
     */
    static int fadeColorRgb;
    static boolean dirty2;
    static int noticeId;
    static boolean allowInput;
    static boolean autoFire;
    private static boolean bossActive;
    static boolean dirty3;
    static boolean menuReady;
    static boolean blocked;
    static boolean debugMode;
    static int coinsCollected;
    private static int[] ammoCounts;
    static int bonusCounter;
    /**
     * Last valid index into ammoCounts for the scene-107 level list, i.e. the count minus one.
     */
    private static int flashTicks;
    /**
     * Toggled by up and down in the scene-107 list to choose which rows a two-entry list shows.
     * Step 42 also checks it and clears it.
     */
    private static boolean flipDirection;
    private static int menuAnimTimer;
    /**
     * Number of entries in use in entries[]. compileScript, addScript and removeScript keep it in
     * step.
     */
    public static int cameraX2;
    /**
     * Level entities over [0, cameraX2), sorted by serial so that findScriptByKey can bisect.
     */
    public static Sprite[] entries;
    /**
     * Serial that entries[0] would have if serials were contiguous: the last serial minus the
     * count plus one. addScript gives a new entity scriptBase + count.
     */
    private static int scriptBase;
    // One bit for each sprite id that a type-3 cinematic track names.
    private static int fadeStep;
    /**
     * Sprite slots that step 40 requests for each level.
     */
    private static byte[][] levelSprites;
    /**
     * Tile sheet entry that step 41 uses for each level; levels 1-2 and 4-5 share a sheet.
     */
    private static byte[] levelChapters;
    /**
     * Sub-screen of state 18: 102 is driven by Score, 103 by ScriptedScene, 105 is the chapter
     * card, 106 sets gameFinished, 107 lists levels, and 101 or any other value runs the level.
     */
    public static int currentScene;
    /**
     * Scene that was current when setScreen was last called.
     */
    public static int cursorY2;
    /**
     * Scene last asked for through setScreen, even while a fade delays the switch. Entering state
     * 4 restores currentScene from it.
     */
    private static int cameraShake;
    /**
     * Fade phase: 202 fading to full cover, 200 fading back in, 201 finished.
     */
    public static int bannerY;
    /**
     * Set when a fade starts from scene 101. At full cover updateFade tears the level down and
     * reloads it through the loader.
     */
    public static boolean menuActive;
    /**
     * Cinematic tracks: mapData[c][t] is a copy of track t of cinematic c, with two extra bytes at
     * the end holding its read position.
     */
    private static byte[][][] mapData;
    /**
     * Trigger id of each cinematic, matched by triggerScript.
     */
    private static short[] animTable;
    /**
     * Last event time of each cinematic.
     */
    private static short[] spriteTable;
    /**
     * Frame counter of each cinematic: -1 never run, 0 and up running, -2 finished.
     */
    private static short[] collisionTable;
    /**
     * Bits of each cinematic: 1 running, 4 has finished, 2 restarts it when it finishes and leaves
     * it out of updateScripts' count.
     */
    private static byte[] paletteData;
    /**
     * True while a cinematic runs; entity updates in updateState wait until it is false.
     */
    public static boolean cinematicLoaded;
    private static boolean helpShown;
    private static boolean fadingOut;
    private static boolean effectPending;
    private static int shakeTimer;
    private static int cameraMinX;
    private static int animOffset;
    /**
     * Largest camera x: layer 3's width minus the 240-pixel view.
     */
    private static int maxX;
    /**
     * Largest camera y: layer 3's height minus the 297-pixel view.
     */
    private static int bulletCount;
    private static boolean snapCameraPending;
    /**
     * Camera top-left in level pixels, clamped to [0, maxX] and [0, bulletCount].
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * Camera target computed by setTargetFromScreen.
     */
    public static int cameraX3;
    public static int cameraY2;
    /**
     * Camera x speed in pixels per frame, used by updateCamera.
     */
    public static int cursorY3;
    /**
     * Camera y speed in pixels per frame, used by updateCamera.
     */
    public static int distance;
    /**
     * Camera mode for updateCamera: 0 eases 8 pixels a frame, 1 jumps to the target, 2 and 3 run a
     * pan-and-return sequence. Cinematics set 1.
     */
    public static int delayTimer;
    /**
     * Camera x that mode 2 moves back towards.
     */
    public static int dragDeltaY;
    /**
     * Camera y that mode 2 moves back towards.
     */
    public static int lockY;
    /**
     * Frames mode 2 waits before moving back, counted down from 6.
     */
    private static int cooldownTicks;
    private static boolean cameraFrozen;
    /**
     * Game key sequences that can be typed on the main menu (state 6).
     */
    private static int[] unlockCode;
    private static int[] messageCode;
    private static int[] toggleCode;
    /**
     * Number of keys of each sequence matched so far.
     */
    private static int unlockProgress;
    private static int messageProgress;
    public static int toggleProgress;
    public static boolean sceneLoaded;
    public static boolean hideMarkers;
    public static boolean levelSelectUnlocked;
    public static boolean hasSpecialItem;
    public static boolean hasBonus;
    public static boolean aboutShown;
    private static boolean keySoftRight;
    static boolean backgroundDirty;
    static boolean fireHeld;
    public static boolean key0;
    public static boolean key1;
    public static boolean key2;
    public static boolean debugMode2;
    public static boolean levelJumpMode;
    public static boolean levelSelectCheat;
    public static boolean touchHandled;
    public static boolean backTouched;
    public static boolean dialogVisible;
    public static boolean confirmVisible;
    public static boolean hintVisible;
    public static boolean bossDefeated;
    private static boolean keyRepeat;
    private static boolean creditsFromGame;
    public static boolean rightAnimating;
    /**
     * Touch areas (KeyInput). The pointer handlers test them from last to first, so a later area
     * wins where two overlap.
     */
    private static Vector widgets;
    /**
     * Widget under the last pointer press, drag or release, or null.
     */
    static KeyInput activePopup;
    public static boolean hasSeenIntro;
    static int pointerX;
    static int pointerY;
    static int menuWidth;
    static int menuHeight;
    private static int loadingTicks;
    /**
     * Level number chosen in state 11, counted from 1.
     */
    private static int levelChoice;
    /**
     * Whether up and down in state 11 change the tens digit rather than the units.
     */
    private static boolean tensSelected;
    public static int progressMax;
    public static int progressCount;
    static boolean debugDraw;
    static boolean exitRequested;
    static boolean gameOver;
    static int lastScreen;
    static int animFrame;
    static boolean inputLocked;
    static boolean audioReady;
    static boolean showMenuButton;
    static Animation boxSprite;
    static boolean focusScrolled;
    static boolean failShown;
    static Animation failSprite;
    static boolean needsRepaint;
    static boolean leftButtonActive;
    static Animation leftButtonAnim;
    static boolean rightButtonActive;
    static Animation rightButtonAnim;
    static boolean confirmOpen;
    static Animation ammoSprite;
    static boolean dialogOpen2;
    static boolean backPressed;
    static Animation backButton;
    static boolean okPressed;
    static boolean confirmPressed;
    static Animation confirmAnim;
    static boolean bonusUnlocked;
    static Animation badgeSprite;
    static Animation overlaySprite;
    static boolean compactHud;
    static boolean fadeActive;
    static boolean unlockPending;
    static int savedMode;
    static boolean inSubmenu;
    static boolean touchReleased;
    static int frameCounterTotal;
    private static int[] cellColors;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static boolean dragging;
    private static boolean saveErased;
    private static int centerX;
    private static int centerY;
    private static Animation eraseAnimation;
    static boolean promptVisible;
    private static int popupX;
    private static int pageIndex;
    private static int pageCount;
    private static int scrollSpeed;
    private static int idleTicks2;
    private static int lastScore;
    private static boolean active;
    private static boolean pauseRequested;
    private static Image[] images;
    /**
     * Loaded sheets and fonts by slot. resetSlots handles slots below 115; slots 115 to 125 are
     * set directly, with fonts in 119-121, the tile sheet in 122 and the object sheet in 124.
     */
    public static GameData[] sprites;
    public static Sprite activeActor;
    public static Sprite currentScript;
    private static Sprite effectActor;
    public static String text;
    private static int menuPhase;
    private static int menuTick;
    /**
     * Line layout returned by measure. In credits, textLines[0] times the line height is taken as
     * the text's height.
     */
    public static short[] textLines;
    public static boolean needsRedraw;
    private static boolean storeOpen;
    private static boolean storeMain;
    /**
     * Canvas height, read again on each paint; the area below y 297 is blacked out.
     */
    private static int runCounter;
    /**
     * Earliest time the directional keys repeat. 0 makes the next check fire at once.
     */
    private static long idleSince;
    public static boolean keyRepeating;
    /**
     * The underlying graphics from the Display
     */
    public static Graphics graphics = null;
    private static Graphics frontBuffer = null;
    private static Graphics overlayBuffer = null;
    static boolean paused;
    /**
     * 0 or more while the thread loop should run; -1 stops the loop and destroys the MIDlet.
     */
    private static int runState;
    private static long currentTime;
    private static long endTime;
    /**
     * Set on resume so that states redraw everything once; cleared after each frame's update.
     */
    private static boolean interrupted;
    private static int screenWidth = 240;
    private static int screenHeight = 302;
    private static Display display;
    /**
     * True until run() starts and while paint() is running, so a nested or early paint returns at
     * once.
     */
    private static boolean threadStarting;
    private static MIDlet midlet;
    /**
     * Target frame length in milliseconds; run() sleeps whatever is left of it.
     */
    private static int frameMillis = 66;
    private long lastFrameTime;
    /**
     * -1 paces frames to frameMillis, 0 yields, and a positive value sleeps that many milliseconds
     * (the loader uses 1).
     */
    private static int frameSleep = -1;
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    private static boolean firstPaint = true;
    /**
     * Milliseconds since the previous paint, clamped to 0..1000.
     */
    static int frameDelta;
    private static long nextTick;
    private static int elapsedTotal;
    private static int frameCount;
    static Game instance;
    /**
     * Per-game-key snapshot for the current frame: positive is frames held (1 on the first frame),
     * negative is released, 0 is idle.
     */
    private static byte[] keyState;
    /**
     * Per-game-key counters that keyPressed and keyReleased write and paint advances.
     */
    private static byte[] inputBuffer;
    private static int lastResourceId = -9999;
    /**
     * While positive, paint clears input on every frame and counts it down by frameDelta;
     * Integer.MAX_VALUE holds it there.
     */
    private static int lastSpawnTick;
    /**
     * Raw key code to game key, checked before gameActionKeyMap.
     */
    private static Hashtable defaultKeyMap;
    private static Hashtable gameActionKeyMap;
    private static int bufferSize = 24;
    /**
     * Value of one in the 8-bit fixed-point format used for positions.
     */
    private static int _fixedOne = 256;
    private static Random random;
    /**
     * Result of segmentIntersection when it returns 1.
     */
    static int intersectX;
    static int intersectY;
    private static int readBufferSize = 256;
    private static int readBufferLimit = 804;
    /**
     * Resource name of the open pack; opening the same name again is skipped.
     */
    private static String currentLanguage;
    private static InputStream fileStream;
    /**
     * Source kind for openStream: 1 a class resource, 3 the in-memory fileBuffer.
     */
    private static int langDataType;
    private static byte[] fileBuffer;
    private static int fileOffset;
    /**
     * Byte offset of fileStream inside the current pack part. selectChunk uses it to skip forward
     * or to reopen.
     */
    private static int currentTransformIdx;
    /**
     * Total number of entries in the pack.
     */
    private static short totalFileCount;
    /**
     * Start offset of each entry in the current part, plus one end offset.
     */
    private static int[] blockTable;
    private static short fileCount;
    /**
     * First entry id held by each part of the pack.
     */
    private static short[] fileTable;
    private static int currentFileIdx;
    /**
     * Flag byte of the selected entry, with the compressed marker removed.
     */
    static int loadStep;
    /**
     * Set by setFlags when the selected entry is compressed, so that loadChunk runs the decoder.
     */
    private static boolean bAudioAvailable;
    private static byte[] audioBuffer;
    /**
     * Strings from "/0", loaded once by loadStrings.
     */
    private static byte[][] bySoundInfo;
    private static byte[] rangeInput;
    private static int rangeInputLength;
    private static long nRange;
    private static long rangeCode;
    private static byte[] buffer;
    private static int rangeInputPos;
    private static short[] probabilities;
    /**
     * Bytes consumed by readValue and its helpers.
     */
    private static int nBytesRead2 = 0;
    private static String encoding = "UTF-8";
    /**
     * For each loadResource slot id, the string table id it loaded, or -1.
     */
    private static int[] cachegoodimage2;
    /**
     * Raw string bytes of each table.
     */
    private static byte[][] slotData;
    /**
     * String count of each table.
     */
    private static int[] fc3;
    /**
     * Byte offsets of each table; entry 0 stays 0 and entry n is where string n-1 ends.
     */
    private static int[][] fc0;
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String frenchCode = "FR";
    private static String italianCode = "IT";
    private static String langEs = "ES";
    private static String brazilCode = "BR";
    private static String langPt = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String koreanCode = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";
    private static RecordStore recordStore;
    private static boolean recordStoreOpen = false;
    static final boolean SAVE_ENABLED;
    private static boolean softkeysSwapped;
    /**
     * One bit for each enabled pixel effect id.
     */
    private static int effectFlags;
    /**
     * Parameters of each effect, indexed by effect id; setEffectDefaults fills them.
     */
    private static int[][] effectParams;
    /**
     * Set by applyEffects when the output carries alpha that the caller has to honour.
     */
    static boolean pixelsChanged;
    static int lastWidth;
    static int lastHeight;
    private static Image backImage;
    private static Graphics backGraphics;
    private static int backOffsetX;
    private static int backOffsetY;
    private static int tableWidth;
    private static int effectFlagsAux;

    static {
        SAVE_ENABLED = true;
        softkeysSwapped = false;
        effectFlags = 0;
        effectParams = null;
        backImage = null;
        backGraphics = null;
        backOffsetX = 0;
        backOffsetY = 0;
        leftSoftKey = -1;
        cursorY = -1;
        softKeyFlag = false;
        selectionList = null;
        // Startup steps: UI animations, effect setup, language strings, the font pack, the "/0"
        // strings and sounds, then step 36 makes the loader end in state 5.
        startupSteps = new int[]{35, 38, 37, 30, 1, 31, 32, 0, 33, 36, 39, 141, 34};
        // Pack name of each level's map, indexed by level.
        levelChoices = new String[]{"/9", "/10", "/11", "/12", "/13", "/14", "/15"};
        // Level load: queue sheets, open "/7", flush requests, close, open "/8", build tile
        // sheets, close, then load the map.
        gameSteps = new int[]{40, 6, 140, 0, 2, 41, 0, 42};
        // gameSteps without the final map load, used when a level is played in a Score scene
        // instead.
        pauseMenuItemsShort = new int[]{40, 6, 140, 0, 2, 41, 0};
        // Teardown steps: clear entities, free the map, release unkept sheets, reload the
        // background.
        introLevels = new int[]{22, 21, 20, 24};
        // Main menu items (state 6), shown three rows at a time.
        shopItems = new int[]{95, 64, 72, 75, 70, 78, 97, 122, 83};
        // Pause menu items (state 15).
        helpItems = new int[]{96, 78, 61, 83};
        (new int[1])[0] = 29;
        int[] spareFrames = {6, 7};
        // Options menu items (states 10 and 16).
        bulletTypes = new int[]{29, 79, 86, 81};
        (new int[1])[0] = 0;
        int[] extraFrames = {66, 67};
        savedSelections = new int[9];
        menuItems = new int[20];
        scrollTextY = 0;
        savedObjects = new int[1750];
        // Size of the save record: header, progress tables, actor tables and the save buffer
        progressDataSize = 8 + Score.keyTable.length + (Score.attemptCounts.length << 2) + (Sprite.trailX.length << 2)
                + (Sprite.trailY.length << 2) + (Sprite.trailFacing.length << 2)
                + 4 + 4 + (savedObjects.length << 2);
        // With 25 levels a level block is 4 + 100 = 104 bytes.
        levelDataSize = 4 + (Score.initializedLevels.length << 2);
        savedObjectCount = 0;
        titleScroll = 0;
        titleScrollDir = 0;
        footerScroll = 0;
        footerScrollDir = 0;
        alpha = 0;
        allowInput = false;
        bossActive = false;
        dirty3 = false;
        menuReady = true;
        blocked = false;
        debugMode = false;
        coinsCollected = 0;
        bonusCounter = 0;
        flashTicks = 0;
        flipDirection = false;
        // Sheet slots per level, requested by step 40.
        levelSprites = new byte[][]{{68, 32, 6, 7, 9, 10, 11, 12, 46, 48, 49, 50, 45},
                {107, 51, 35, 52, 53, 54, 55, 13, 14, 15, 16, 9, 46},
                {107, 51, 35, 52, 53, 54, 55, 108, 13, 14, 15, 16, 9, 17, 6, 46},
                {66, 36, 56, 57, 58, 35, 6, 8, 19, 20, 21, 22, 23, 45},
                {39, 37, 60, 61, 62, 63, 64, 65, 113, 6, 25, 24, 50},
                {39, 37, 60, 61, 62, 63, 64, 65, 112, 111, 25, 24, 27, 12, 26, 7, 50}, {39, 38, 67, 40, 63, 27, 28, 29}};
        levelChapters = new byte[]{1, 2, 2, 3, 4, 4, 5};
        // Game keys of the three menu sequences.
        unlockCode = new int[]{8, 14, 13, 14, 9, 9};
        messageCode = new int[]{12, 8, 10, 10, 8};
        toggleCode = new int[]{7, 8, 9, 7, 11};
        hasSpecialItem = false;
        hasBonus = false;
        aboutShown = false;
        keySoftRight = false;
        backgroundDirty = false;
        fireHeld = false;
        key0 = false;
        key1 = false;
        key2 = false;
        debugMode2 = false;
        levelJumpMode = false;
        levelSelectCheat = false;
        touchHandled = false;
        backTouched = false;
        dialogVisible = false;
        confirmVisible = false;
        hintVisible = false;
        bossDefeated = false;
        keyRepeat = false;
        creditsFromGame = false;
        rightAnimating = true;
        widgets = new Vector(10);
        activePopup = null;
        hasSeenIntro = false;
        pointerX = 0;
        pointerY = 0;
        menuWidth = 0;
        menuHeight = 0;
        loadingTicks = 0;
        tensSelected = true;
        gameOver = false;
        touchReleased = true;
        frameCounterTotal = 0;
        dragStartY = 0;
        dragDistance = 0;
        dragging = false;
        saveErased = false;
        centerX = 120;
        centerY = 120;
        promptVisible = false;
        popupX = 0;
        pageIndex = 0;
        pageCount = 0;
        scrollSpeed = 0;
        pauseRequested = false;
        runCounter = 0;
        idleSince = 0L;
        keyRepeating = false;
    }

    /**
     * Queues a switch to state key. run() applies it at the start of the next frame after sending
     * message 3, so calling it twice in one frame keeps only the last target.
     */
    public static void setKey(int key) {
        nextState = key;
        hasPendingTransition = true;
    }

    // Handles a message for the current state: 0 enter, 1 update, 2 paint, 3 leave,
    // 4 and 5 switch the active flag off and on.
    private void dispatchMessage(int messageID) {
        // An exception thrown by any state is caught below and printed, so one failing message
        // does not stop the loop; the state itself stays unchanged.
        try {
            switch (state) {
                case 1:
                    // State 1 sets up the slot tables. language is fixed to "EN", so languageId
                    // ends as 0, and lastScore, which holds the language index until state 12
                    // reuses it, becomes 0.
                    if (messageID == 0) {
                        encoding = "UTF-8";
                        images = new Image[2];
                        sprites = new GameData[126];
                        entries = new Sprite[1000];
                        spriteFlags = new byte[126];
                        spriteModules = new short[126];
                        soundFlags = new byte[61];
                        soundEnabled = false;
                        active = false;
                        String language = "EN";
                        int languageId;
                        if ("EN" != "EN") {
                            if (language == "DE") {
                                languageId = 1;
                            } else if (language == "FR") {
                                languageId = 2;
                            } else if (language == "IT") {
                                languageId = 3;
                            } else if (language == "ES") {
                                languageId = 4;
                            } else if (language == "BR") {
                                languageId = 5;
                            } else if (language == "PT") {
                                languageId = 6;
                            } else if (language == "JP") {
                                languageId = 7;
                            } else if (language == "CN") {
                                languageId = 8;
                            } else if (language == "KR") {
                                languageId = 9;
                            } else if (language == "RU") {
                                languageId = 10;
                            } else if (language == "PL") {
                                languageId = 12;
                            } else if (language == "TR") {
                                languageId = 11;
                            } else if (language == "CZ") {
                                languageId = 13;
                            } else if (language == "NL") {
                                languageId = 14;
                            } else {
                                languageId = 0;
                            }
                        } else {
                            languageId = 0;
                        }
                        lastScore = languageId;
                    }

                    // The first update queues state 2 at once.
                    if (messageID == 1) {
                        setKey(2);
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    if (messageID == 5) {
                        active = true;
                    }
                    break;
                case 2:
                    // State 2 shows sheet 0 of "/4" while it waits.
                    if (messageID == 0) {
                        openResource("/4");
                        sprites[115] = createSprite(0, 1, true, true);
                        closeResource();
                        needsRedraw = true;
                    }

                    // After two seconds it loads the language strings into table slot 0, the three
                    // fonts of "/2" and the shared sheets of "/4" and "/7", then moves on to state
                    // 3.
                    if (messageID == 1 && elapsedMs > 2000) {
                        String path = new StringBuffer().append("/").append(getLanguageCode(lastScore)).toString();
                        loadResource(path, 0);
                        openResource("/2");
                        sprites[121] = createSprite(2, 4, false, false);
                        sprites[119] = createSprite(0, 3, true, false);
                        sprites[120] = createSprite(1, 7, false, false);
                        // Object 3 of "/2" holds glyph widths. Fonts 119 and 120 take their glyphs
                        // from font 121 before building.
                        short[] glyphWidths = (short[]) getObject(3);
                        sprites[121].setGlyphWidths(glyphWidths);
                        sprites[119].useGlyphsOf(sprites[121]);
                        sprites[119].buildGlyphs();
                        sprites[120].useGlyphsOf(sprites[121]);
                        sprites[120].buildGlyphs();
                        closeResource();
                        openResource("/4");
                        sprites[116] = createSprite(1, 1, true, true);
                        sprites[117] = createSprite(3, 3, false, false);
                        closeResource();
                        openResource("/7");
                        if (sprites[1] == null) {
                            sprites[1] = createSprite(1, 1, false, false);
                        }

                        if (sprites[0] == null) {
                            sprites[0] = createSprite(0, 1, true, true);
                        }

                        if (sprites[75] == null) {
                            sprites[75] = createSprite(75, 1, false, false);
                        }

                        if (sprites[72] == null) {
                            sprites[72] = createSprite(72, 1, true, true);
                        }

                        closeResource();
                        if (coinPanel == null) {
                            coinPanel = new Animation(sprites[0], 0, 0);
                        }

                        if (confirmSprite == null) {
                            confirmSprite = new Animation(sprites[0], 0, 0);
                        }

                        setKey(3);
                    }

                    // Paints only when a redraw is due, so the splash is drawn once and again
                    // after a resume.
                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        graphics.setColor(-16777216);
                        fillRect(0, 0, 240, 297);
                        sprites[115].drawFrame(graphics, 0, 120, 148, 0);
                        needsRedraw = false;
                    }

                    if (messageID == 3) {
                        sprites[115] = null;
                    }
                    break;
                case 3:
                    // State 3 opens question 28 as a two-button box. Its update runs only after
                    // the box closes, because run() withholds message 1 while menuHidden is set.
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        showMessage(28, 0, false);
                        menuHidden = true;
                        menuPhase = 1;
                        menuTick = 0;
                    }

                    if (messageID == 1) {
                        // Answer 0 turns sound on; any other answer leaves it off.
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            if (messageId == 28) {
                                if (dialogChoice == 0) {
                                    soundEnabled = true;
                                } else {
                                    soundEnabled = false;
                                }
                            }
                        }

                        // Hands the startup step list to the loader and loads the save record
                        // before the loader starts. State 9 shows Score.completions and
                        // Score.attempts.
                        loadSteps = startupSteps;
                        setKey(4);
                        readSaveData(true, false, false);
                        progressCount = Score.completions;
                        progressMax = Score.attempts;
                    }

                    if (messageID == 2) {
                        setColor(0);
                        fillRect(0, 0, 240, 297);
                    }
                    break;
                case 4:
                    // State 4 is the loader. Entering resets the step cursor and the fade, makes
                    // frames sleep only 1 ms, and loads sheets 1 and 2 of "/7" for the loading
                    // screen.
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        loadFinished = false;
                        switchPending = true;
                        position = 0;
                        stepCount = loadSteps.length;
                        stepBusy = false;
                        frameSleep = 1;
                        bannerY = 200;
                        alpha = 255;
                        fadeColorRgb = 0;
                        // Restores the scene that setScreen last asked for.
                        if (cameraShake != 0) {
                            currentScene = cameraShake;
                        }

                        openResource("/7");
                        if (sprites[1] == null) {
                            sprites[1] = createSprite(1, 1, false, false);
                        }

                        if (sprites[2] == null) {
                            sprites[2] = createSprite(2, 1, false, false);
                        }

                        cursorY3 = 0;
                        distance = 0;
                        closeResource();
                        // Before a level load it picks the tip text: string 105 for level 0,
                        // otherwise 406 plus the level.
                        if (loadSteps == gameSteps) {
                            if (level == 0) {
                                text = getSlotString(105);
                            } else {
                                text = getSlotString(406 + level);
                            }

                            textLines = sprites[120].measure(text, 230, 0);
                            position = 0;
                            ScriptedScene.savedPosition = 0;
                        }

                        savedSelection = 0;
                        savedScroll = 0;
                        Animation.stopMusic(0);
                        loadingTicks = 0;
                    }

                    if (messageID == 3) {
                        clearKeyState();
                        frameSleep = -1;
                        loadSteps = null;
                    }

                    // Each update runs one step. Once the last step is done, the queued state is
                    // entered exactly once.
                    if (messageID == 1) {
                        if (isLoaded()) {
                            Animation.stopMusic(0);
                        }

                        runLoadStep();
                        if (switchPending && loadFinished) {
                            setKey(pendingState);
                            switchPending = false;
                            pendingState = -1;
                        }
                    }

                    if (messageID == 2) {
                        setClip(0, 0, 240, 297);
                        if (loadSteps == startupSteps) {
                            sprites[116].drawFrame(graphics, 0, 120, 148, 0);
                        } else if (sprites[1] != null) {
                            sprites[1].drawFrame(graphics, 1, 0, 0, 0);
                            sprites[1].drawFrame(graphics, 0, 0, 0, 0);
                        }

                        // Width of the progress bar, up to 180 pixels
                        int steps;
                        // Inside a multi-frame step the bar moves by an equal share per retry,
                        // from this step's end towards the next step's end and never past it. With
                        // 8 steps, position 2, 10 requests and 3 retries: start 67, end 90, share
                        // 2, width 67 + 2 * 4 = 75.
                        if (stepBusy && requestCount > 0) {
                            int step = position + 2 < stepCount ? position + 2 : stepCount;
                            int stepStart = 180 * (position + 1) / stepCount;
                            int stepEnd = step * 180 / stepCount;
                            int stepSize = (stepEnd - stepStart) / requestCount;
                            steps = 180 * (position + 1) / stepCount + stepSize * (stepRetries + 1);
                            if (steps > stepEnd) {
                                steps = stepEnd;
                            }
                        } else {
                            steps = 180 * (position + 1) / stepCount;
                        }

                        // The counter that animates the tip of the bar only runs while the width
                        // is 67 to 90, or exactly 166.
                        if (steps >= 67 && steps <= 90 || steps == 166) {
                            ++loadingTicks;
                        }

                        if (steps > 180) {
                            steps = 180;
                        }

                        // One of 11 base frames per 18 pixels of width, plus an offset that cycles
                        // 0 to 3 every 10 counted ticks (every 25 at width 166).
                        int frameIdle = steps / 18;
                        int frameDivisor = steps == 166 ? 25 : 10;
                        int frameOffset = loadingTicks / frameDivisor % 4;
                        if (frameOffset > 3) {
                            frameOffset = 3;
                        }

                        if (loadingTicks >= 0) {
                            frameIdle += frameOffset;
                        }

                        if (sprites[1] != null) {
                            if (loadSteps == startupSteps) {
                                sprites[1].drawFrame(graphics, frameIdle + 9, 30, 283, 0);
                            } else {
                                sprites[1].drawFrame(graphics, frameIdle + 9, 30, 247, 0);
                            }
                        }

                        // At base frame 16 during a level load, an extra frame is drawn, clipped
                        // to the width of the bar.
                        if (frameIdle == 16 && loadSteps == gameSteps) {
                            setClip(31, 0, steps - 12, 297);
                            sprites[1].drawFrame(graphics, 22, 30, 284, 0);
                            setClip(0, 0, 240, 297);
                        }

                        if (loadSteps == gameSteps) {
                            if (level == 0) {
                                String title = getSlotString(453);
                                sprites[121].setStyle(0);
                                sprites[121].setMode(10);
                                sprites[121].drawText(graphics, title, sprites[121].measure(title, 190, 0), 120, 23, 0, 2, 17);
                                sprites[2].drawFrame(graphics, 0, 120, 58, 0);
                            }

                            sprites[120].setStyle(0);
                            sprites[120].setMode(5);
                            textLines = sprites[120].measure(text, 230, 0);
                            sprites[120].drawText(graphics, text, textLines, 120, 138, 0, 1000, 3);
                        }

                        // Outside startup, string 36 is drawn twice, one pixel apart, with styles
                        // 0 and 2.
                        if (loadSteps != startupSteps) {
                            drawText(120, 0, getSlotString(36), 121, 270, 17);
                            drawText(120, 2, getSlotString(36), 120, 269, 17);
                        }
                    }
                    break;
                case 5:
                    // State 5 shows the title image, with track 0 looping, until key 5 or 11 is
                    // released.
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        menuPhase = 1;
                        menuTick = 0;
                        if (sprites[116] == null) {
                            openResource("/4");
                            sprites[116] = createSprite(1, 1, true, false);
                            closeResource();
                        }

                        playMusic(0, true);
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        if (keyCode == 5 || keyCode == 11) {
                            setKey(6);
                        }
                    }

                    if (messageID == 2) {
                        sprites[116].drawFrame(graphics, 0, 120, 148, 0);
                        // Bit 9 of the clock flips every 512 ms, so the prompt blinks at that
                        // rate.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            drawText(120, 0, getSlotString(38), 121, 197, 1);
                            drawText(120, 2, getSlotString(38), 120, 196, 1);
                        }
                    }
                    break;
                case 6:
                    // State 6 builds the main menu from shopItems, removing or greying out what
                    // the save does not allow, and drops any scripted-scene text kept for a
                    // resume.
                    if (messageID == 0) {
                        resetPointerState();
                        selection = -1;
                        sprites[116] = null;
                        readSaveData(false, false, false);
                        if (levelSelectCheat) {
                            levelSelectUnlocked = true;
                        }

                        if (sprites[118] == null) {
                            openResource("/4");
                            sprites[118] = createSprite(2, 1, true, false);
                            closeResource();
                        }

                        // Menu index 0 restores the remembered scroll; the menu shows 3 rows.
                        setupMenu(0, shopItems, 3);
                        if (!hasSave) {
                            disableMenuItem(95, true);
                        }

                        if (!gameFinished) {
                            disableMenuItem(70, true);
                        }

                        if (!levelSelectUnlocked) {
                            disableMenuItem(122, true);
                            disableMenuItem(97, true);
                        }

                        // When DialogScreen is available, item 72 gets the badge and style flags:
                        // 1610612808 is 0x40000000 | 0x20000000 | 72. 536870987 is 0x20000000 |
                        // 75.
                        if (DialogScreen.isAvailable()) {
                            replaceMenuItem(72, 1610612808);
                        } else {
                            disableMenuItem(72, true);
                        }

                        if (!DialogScreen.hasContent()) {
                            disableMenuItem(75, true);
                        } else {
                            replaceMenuItem(75, 536870987);
                        }

                        setSoftKeys(-1, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                        playMusic(0, true);
                        frameCounterTotal = 0;
                        dragDistance = 0;
                        ScriptedScene.savedBuffer = null;
                        ScriptedScene.savedText = null;
                        ScriptedScene.pendingBuffer = null;
                        ScriptedScene.pendingText = null;
                        selection = savedSelection;
                        scroll = savedScroll;
                    }

                    if (messageID == 3) {
                        savedSelections[0] = scroll;
                    }

                    if (messageID == 1) {
                        // Answers to questions: 39 with 0 stops the run loop; 424 with 0 wipes
                        // progress, writes the save and loads a new game through the loader.
                        if (dialogAnswered) {
                            menuTick = 0;
                            menuPhase = 1;
                            if (messageId == 39 && dialogChoice == 0) {
                                runState = -1;
                                break;
                            }

                            if (messageId == 424 && dialogChoice == 0) {
                                hasSave = false;
                                savedToggle = false;
                                resetState();
                                writeSaveData(false);
                                pendingState = 18;
                                loadSteps = gameSteps;
                                setKey(4);
                                levelSelectUnlocked = false;
                            }
                        } else {
                            // Key and touch sequences that unlock hidden menu entries
                            checkCodes: {
                                // Each sequence advances on a matching released key and restarts
                                // on any other key. With no key (-1) its progress is kept. The
                                // first sequence to complete shows string 92 and skips the later
                                // checks for that frame.
                                int keyCode = findReleasedKey();
                                if (keyCode == unlockCode[unlockProgress]) {
                                    if (++unlockProgress == unlockCode.length) {
                                        unlockProgress = 0;
                                        levelSelectUnlocked = !levelSelectUnlocked;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        levelSelectCheat = true;
                                        levelSelectUnlocked = true;
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    unlockProgress = 0;
                                }

                                if (keyCode == messageCode[messageProgress]) {
                                    if (++messageProgress == messageCode.length) {
                                        messageProgress = 0;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    messageProgress = 0;
                                }

                                if (keyCode == toggleCode[toggleProgress]) {
                                    if (++toggleProgress == toggleCode.length) {
                                        toggleProgress = 0;
                                        levelSelectUnlocked = !levelSelectUnlocked;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                        break checkCodes;
                                    }
                                } else if (keyCode != -1) {
                                    toggleProgress = 0;
                                }

                                if (aboutShown && activePopup != null) {
                                    System.out.println(activePopup.id);
                                    if (activePopup.id != 210 && activePopup.id != 311 || activePopup.id != toggleCode[toggleProgress]) {
                                        toggleProgress = 0;
                                    } else if (++toggleProgress == toggleCode.length) {
                                        toggleProgress = 0;
                                        levelSelectCheat = true;
                                        levelSelectUnlocked = true;
                                        transitionMode = 2;
                                        showMessage(getSlotString(92));
                                    }
                                }
                            }

                            handleMenuScroll();
                            if (selectorTop != null) {
                                selectorTop.setPosition(120, 155);
                                selectorTop.update(frameDelta);
                            }

                            if (selectorBottom != null) {
                                selectorBottom.setPosition(120, 283);
                                selectorBottom.update(frameDelta);
                            }

                            int keyCode = findReleasedKey();
                            // Keys 18, 11 and 5 confirm the highlighted item; the item id is
                            // compared without its flag bits.
                            if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                                // The top bits of a menu entry are flags, the rest is the item id
                                if ((menuItems[selection + scroll] & 0xfffffff) == 64) {
                                    // A new game over an existing save first asks question 424.
                                    // Without a save it resets progress, writes the save and goes
                                    // through the loader to the first level.
                                    if (hasSave) {
                                        transitionMode = 2;
                                        savedSelections[0] = scroll;
                                        showMessage(424, 1, true);
                                    } else {
                                        transitionMode = 1;
                                        pendingState = 18;
                                        loadSteps = gameSteps;
                                        levelSelectUnlocked = false;
                                        resetState();
                                        hasSave = false;
                                        savedToggle = false;
                                        writeSaveData(false);
                                    }
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 95) {
                                    transitionMode = 1;
                                    pendingState = 18;
                                    loadSteps = gameSteps;
                                    levelSelectUnlocked = false;
                                    resetState();
                                    continueRequested = true;
                                    readSaveData(false, true, false);
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 122) {
                                    transitionMode = 4;
                                    pendingState = 11;
                                    levelJumpMode = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 97) {
                                    transitionMode = 4;
                                    pendingState = 8;
                                    levelJumpMode = true;
                                    levelSelectUnlocked = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 72 || (menuItems[selection + scroll] & 0xfffffff) == 73 || (menuItems[selection + scroll] & 0xfffffff) == 74) {
                                    transitionMode = 4;
                                    pendingState = 21;
                                    Animation.stopMusic(0);
                                    readSaveData(false, true, false);
                                    storeOpen = true;
                                    writeSaveData(false);
                                    storeMain = false;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 75) {
                                    transitionMode = 4;
                                    pendingState = 21;
                                    Animation.stopMusic(0);
                                    storeMain = true;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 70) {
                                    transitionMode = 4;
                                    pendingState = 12;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 78) {
                                    transitionMode = 4;
                                    pendingState = 10;
                                    active = false;
                                    savedSelections[2] = 0;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 83) {
                                    transitionMode = 2;
                                    savedSelections[0] = scroll;
                                    showMessage(39, 1, true);
                                }

                                // Remembered so that coming back to this menu highlights the same
                                // row.
                                savedSelection = selection;
                                savedScroll = scroll;
                            }
                        }

                        // Applies whatever transitionMode the branches above chose.
                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            break;
                        }

                        // Unless storeOpen is set, the menu is redrawn every frame.
                        if (!storeOpen) {
                            needsRedraw = true;
                        }

                        if (!needsRedraw && !interrupted) {
                            return;
                        }

                        drawBackground(graphics);
                        if (!menuHidden) {
                            drawMenu(168);
                            if (frameTick % 10 < 5 && !storeOpen && DialogScreen.isAvailable() && scroll < (hasSave ? 3 : 2)) {
                                setClip(0, 0, 240, 297);
                            }
                            return;
                        }
                    }
                    break;
                case 8:
                    handleMenuStage(messageID);
                    break;
                case 9:
                    // State 9 shows the stored progress: the level label and completions/attempts
                    // when a save exists.
                    if (messageID == 0) {
                        if (sprites[0] == null) {
                            openResource("/7");
                            sprites[0] = createSprite(0, 1, true, false);
                            closeResource();
                        }

                        setSoftKeys(2, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        // Widgets 355 and 356 lead to state 12; key 19 or widget 202 leads back to
                        // state 6.
                        if (aboutShown && activePopup != null && activePopup.id == 355) {
                            transitionMode = 4;
                            pendingState = 12;
                        } else if (aboutShown && activePopup != null && activePopup.id == 356) {
                            transitionMode = 4;
                            pendingState = 12;
                        } else if (keyCode == 19 || aboutShown && activePopup != null && activePopup.id == 202) {
                            transitionMode = 4;
                            pendingState = 6;
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        if (sprites[0] != null) {
                            sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                            drawCenteredLabel(70, 0);
                        }

                        sprites[0].drawFrame(graphics, 171, 12, 88, 0);
                        drawText(121, 2, getSlotString(66), 50, 111, 3);
                        if (hasSave) {
                            // saveData[8] is the stored level; level labels come in pairs starting
                            // at string 106.
                            drawText(120, 0, getSlotString(106 + (saveData[8] << 1)), 115, 111, 3);
                            drawText(120, 0, getSlotString(68), 200, 103, 3);
                            StringBuffer buffer = new StringBuffer();
                            buffer.append(progressCount);
                            buffer.append("/");
                            buffer.append(progressMax);
                            drawText(120, 0, buffer.toString(), 200, 116, 3);
                        }

                        needsRedraw = false;
                    }
                    break;
                case 10:
                    // State 10 is the options menu (bulletTypes, 4 rows). Without a save and
                    // without a finished game, item 86 is greyed out but kept.
                    if (messageID == 0) {
                        setupMenu(2, bulletTypes, 4);
                        if (!hasSave && !gameFinished) {
                            disableMenuItem(86, false);
                        }

                        setSoftKeys(2, 0, false);
                        menuPhase = 1;
                        menuTick = 0;
                        if (backAnimation == null) {
                            backAnimation = new Animation(sprites[117], 0, 0);
                        }

                        needsRedraw = true;
                    }

                    if (messageID == 3) {
                        savedSelections[2] = selection;
                    }

                    if (messageID == 1) {
                        // After an erase, an animation shows until key 11 or 5, and then the state
                        // sets itself up again through message 0.
                        if (saveErased) {
                            eraseAnimation.update(frameDelta);
                            // Both calls read the same per-frame snapshot, so either key 11 or key
                            // 5 counts.
                            if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                                dispatchMessage(0);
                                saveErased = false;
                                eraseAnimation = null;
                                clearKeyState();
                            }
                        } else if (dialogAnswered) {
                            dialogAnswered = false;
                            menuTick = 0;
                            menuPhase = 1;
                            // Question 89 answered 0 replaces the save with a blank one.
                            if (messageId == 89 && dialogChoice == 0) {
                                saveData = null;
                                createSaveData();
                                saveErased = true;
                                eraseAnimation = new Animation(sprites[0], 0, 0);
                                eraseAnimation.play(32, -1);
                                eraseAnimation.setPosition(205, 150);
                                clearWidgets();
                                setSoftKeys(-1, -1, false);
                                needsRedraw = true;
                                aboutShown = false;
                            }
                        } else {
                            handleMenuScroll();
                            // Entries with the top bit set are skipped
                            if ((menuItems[selection] & 0x80000000) == Integer.MIN_VALUE) {
                                if (!isKeyDown(8) && !isKeyDown(1)) {
                                    ++selection;
                                } else {
                                    --selection;
                                }
                            }

                            if (selectorTop != null) {
                                selectorTop.setPosition(120, 165);
                                selectorTop.update(frameDelta);
                            }

                            if (selectorBottom != null) {
                                selectorBottom.setPosition(120, 293);
                                selectorBottom.update(frameDelta);
                            }

                            int keyCode = findReleasedKey();
                            // A tap on rows 0 to 3 selects that row, unless it is greyed out, and
                            // then acts as key 5.
                            if (aboutShown && activePopup != null && activePopup.id > -1 && activePopup.id < 4 && !touchHandled && (menuItems[activePopup.id] & 0x80000000) != Integer.MIN_VALUE) {
                                touchHandled = true;
                                selection = activePopup.id;
                                touchAnimation = new Animation(sprites[117], 0, 0);
                                touchAnimation.play(3, 1);
                                resetPointerState();
                                if (selection != 210) {
                                    keyCode = 5;
                                }
                            } else if (aboutShown && activePopup != null && activePopup.id == 202 && !backTouched) {
                                backTouched = true;
                                backAnimation.play(6, 1);
                                resetPointerState();
                            }

                            if (backTouched) {
                                backAnimation.update(frameDelta);
                            }

                            if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                                // 86 asks question 89, 29 toggles sound and music, 79 goes to
                                // state 20 and 81 to state 19.
                                if ((menuItems[selection + scroll] & 0xfffffff) == 86) {
                                    transitionMode = 2;
                                    showMessage(89, 1, true);
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 29) {
                                    soundEnabled = !soundEnabled;
                                    if (soundEnabled) {
                                        playMusic(0, true);
                                    } else {
                                        Animation.stopMusic(0);
                                    }

                                    resetPointerState();
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 79) {
                                    transitionMode = 4;
                                    pendingState = 20;
                                } else if ((menuItems[selection + scroll] & 0xfffffff) == 81) {
                                    transitionMode = 4;
                                    pendingState = 19;
                                    creditsFromGame = false;
                                }
                            } else if (keyCode == 19) {
                                backTouched = false;
                                backAnimation = null;
                                // Key 19 leaves for the main menu.
                                transitionMode = 4;
                                pendingState = 6;
                            }
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2 && (needsRedraw || interrupted)) {
                        if (saveErased) {
                            sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                            sprites[0].drawFrame(graphics, 194, 120, 148, 0);
                            drawText(121, 0, getSlotString(90), 120, 148, 17);
                            sprites[117].drawFrame(graphics, 14, 120, 148 - centerX, 0);
                            sprites[117].drawFrame(graphics, 15, 120, 148 + centerY, 0);
                            eraseAnimation.draw();
                            break;
                        }

                        if (sprites[0] != null) {
                            sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                            drawCenteredLabel(78, 0);
                        }

                        drawMenu(168);
                        setClip(0, 0, 240, 297);
                    }
                    break;
                case 11:
                    // State 11 picks a level by two digits. Left and right switch between the
                    // digits, and six touch areas are added.
                    if (messageID == 0) {
                        setSoftKeys(2, 0, false);
                        clearWidgets();
                        addWidget(0, 257, 67, 40, 202);
                        addWidget(173, 257, 67, 40, 201);
                        addWidget(175, 35, 37, 37, 0);
                        addWidget(220, 35, 37, 37, 1);
                        addWidget(175, 85, 37, 37, 2);
                        addWidget(220, 85, 37, 37, 3);
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                        levelChoice = 1;
                        tensSelected = true;
                    }

                    if (messageID == 1) {
                        int keyCode;
                        if ((keyCode = findReleasedKey()) == 10 || keyCode == 3 || keyCode == 12 || keyCode == 4) {
                            tensSelected = !tensSelected;
                        }

                        if (keyCode == 8 || keyCode == 1) {
                            if (tensSelected) {
                                // The tens step is taken only while the level stays within
                                // LEVELS. With 25 levels, 5 goes to 15, 15 goes to 25, and 16 to
                                // 25 stay.
                                if (levelChoice + 10 <= LevelTable.levelTable.length) {
                                    levelChoice += 10;
                                }
                            } else if (levelChoice - 1 < LevelTable.levelTable.length - 1) {
                                ++levelChoice;
                            }
                        }

                        // Down lowers the tens digit only while the level is above 10, and the
                        // units digit only while the level stays at 1 or more.
                        if (keyCode == 14 || keyCode == 2) {
                            if (tensSelected) {
                                if (levelChoice > 10) {
                                    levelChoice -= 10;
                                }
                            } else if (levelChoice - 1 > 0) {
                                --levelChoice;
                            }
                        }

                        // Confirm loads the chosen level (counted from 0 for Score) with the short
                        // step list and shows scene 102.
                        if (keyCode == 18 || keyCode == 11 || keyCode == 5) {
                            transitionMode = 1;
                            pendingState = 18;
                            loadSteps = pauseMenuItemsShort;
                            Score.loadLevel(levelChoice - 1, null, null);
                            setScreen(102);
                        } else if (keyCode == 19) {
                            transitionMode = 4;
                            pendingState = 6;
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        drawBackground(graphics);
                        sprites[121].drawString(graphics, getSlotString(122), 120, 60, 3);
                        if (tensSelected) {
                            // The pair of triangles marks whether the tens or the units digit is
                            // being changed.
                            fillTriangle(125, 64, 120, 74, 130, 74);
                            fillTriangle(125, 126, 120, 116, 130, 116);
                        } else {
                            fillTriangle(153, 64, 148, 74, 158, 74);
                            fillTriangle(153, 126, 148, 116, 158, 116);
                        }

                        // Shows the two digits apart, e.g. level 17 as "1   7", with the level's
                        // name from string 286 plus the number below.
                        sprites[121].drawString(graphics, getSlotString(123) + "  " + levelChoice / 10 + "   " + levelChoice % 10, 120, 99, 3);
                        sprites[121].drawString(graphics, getSlotString(287 + (levelChoice - 1)), 120, 198, 3);
                        setClip(0, 0, 240, 297);
                    }
                    break;
                case 12:
                    handleLevelSelectStage(messageID);
                    break;
                case 14:
                case 17:
                    break;
                case 15:
                    // State 15 is the pause menu built from helpItems; idleTicks2 equal to 1
                    // starts the highlight on its second row.
                    if (messageID == 0) {
                        setupMenu(3, helpItems, 4);
                        setSoftKeys(-1, 0, false);
                        if (idleTicks2 == 1) {
                            selection = 1;
                        } else {
                            selection = 0;
                        }

                        idleTicks2 = 0;
                        menuPhase = 1;
                        menuTick = 0;
                        needsRedraw = true;
                    }

                    // Leaving saves the row and sets exitRequested.
                    if (messageID == 3) {
                        savedSelections[3] = selection;
                        exitRequested = true;
                    }

                    if (messageID == 1) {
                        if (isLoaded()) {
                            Animation.stopMusic(0);
                        }

                        if (dialogAnswered) {
                            menuTick = 0;
                            menuPhase = 1;
                            break;
                        }

                        handleMenuScroll();
                        if (selectorTop != null) {
                            selectorTop.setPosition(120, 165);
                            selectorTop.update(frameDelta);
                        }

                        if (selectorBottom != null) {
                            selectorBottom.setPosition(120, 293);
                            selectorBottom.update(frameDelta);
                        }

                        int keyCode = findReleasedKey();
                        if (aboutShown && activePopup != null && activePopup.id > -1 && activePopup.id < 4 && !touchHandled) {
                            touchHandled = true;
                            selection = activePopup.id;
                            touchAnimation = new Animation(sprites[117], 0, 0);
                            touchAnimation.play(3, 1);
                            resetPointerState();
                            keyCode = 5;
                        }

                        if (selection >= 0 && (keyCode == 18 || keyCode == 11 || keyCode == 5)) {
                            // Confirms are ignored while a switch is already queued.
                            if (transitionMode == 4) {
                                return;
                            }

                            playMusic(17);
                            // 96 resumes the game and, if hasNext is set, the remembered music; 78
                            // opens state 16; 61 asks question 98; 83 asks question 39.
                            if ((menuItems[selection + scroll] & 0xfffffff) == 96) {
                                rightAnimating = true;
                                transitionMode = 4;
                                pendingState = 18;
                                if (hasNext) {
                                    playMusic(resumeTrack, true);
                                }
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 78) {
                                transitionMode = 4;
                                pendingState = 16;
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 61) {
                                transitionMode = 2;
                                active = false;
                                showMessage(98, 1, true);
                            } else if ((menuItems[selection + scroll] & 0xfffffff) == 83) {
                                transitionMode = 2;
                                active = false;
                                showMessage(39, 1, true);
                            }
                        }

                        processPendingAction(true);
                    }

                    if (messageID == 2) {
                        if (dialogAnswered) {
                            dialogAnswered = false;
                            break;
                        }

                        if (sprites[0] != null) {
                            sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                        }

                        if (!menuHidden) {
                            if (sprites[0] != null) {
                                drawCenteredLabel(94, 0);
                            }

                            drawMenu(168);
                            setClip(0, 0, 240, 297);
                        }
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    if (messageID == 5) {
                        active = true;
                    }
                    break;
                case 16:
                    optionsScreen(messageID);
                    break;
                case 18:
                    // State 18 runs the level. Its widgets are three areas along the top; scene
                    // 103 adds two large ones and scene 107 asks for its widgets to be rebuilt.
                    if (messageID == 0) {
                        setSoftKeys(-1, -2, false);
                        clearWidgets();
                        addWidget(105, 0, 30, 30, 210);
                        addWidget(0, 0, 50, 40, 201);
                        addWidget(150, 0, 90, 50, 202);
                        if (currentScene == 103) {
                            addWidget(62, 0, 178, 297, 202);
                            addWidget(0, 40, 62, 257, 202);
                        } else if (currentScene == 107) {
                            menuReady = true;
                        }

                        if (mapPanel == null) {
                            mapPanel = new Animation(sprites[0], 0, 0);
                        }

                        loadSteps = null;
                        clearKeyState();
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        // Key 18, or a resume, opens the pause menu, but only in Score stage 0,
                        // outside scene 107 and while dirty3 is clear. Scene 102 in Score phases
                        // 1-3 ignores it, and scenes 105 and 106 skip this frame's update.
                        if ((keyCode == 18 && !dirty3 || interrupted && !dirty3) && Score.currentStage == 0 && currentScene != 107) {
                            if (currentScene == 102 && (Score.phase == 1 || Score.phase == 2 || Score.phase == 3)) {
                                break;
                            }

                            if (currentScene != 105 && currentScene != 106) {
                                active = true;
                                pauseRequested = false;
                                setKey(15);
                                debugMode2 = false;
                                mapPanel = null;
                                clearKeyState();
                                // In scene 103 the shown text and its layout are copied so they
                                // can be brought back after the pause; which copy is used depends
                                // on whether the scripted menu is open.
                                if (currentScene == 103 && textLines != null) {
                                    if (ScriptedScene.menuOpen) {
                                        ScriptedScene.pendingBuffer = new short[1000];
                                        System.arraycopy(textLines, 0, ScriptedScene.pendingBuffer, 0, GameData.segmentBuffer.length);
                                        ScriptedScene.pendingText = new String(text);
                                    } else {
                                        ScriptedScene.savedBuffer = new short[1000];
                                        System.arraycopy(textLines, 0, ScriptedScene.savedBuffer, 0, GameData.segmentBuffer.length);
                                        ScriptedScene.savedText = new String(text);
                                        ScriptedScene.savedPosition = position;
                                    }
                                }

                                // Music that was playing is marked to resume.
                                if (isLoaded()) {
                                    Animation.stopMusic(0);
                                    if (resumeTrack >= 0) {
                                        hasNext = true;
                                    }
                                }
                                break;
                            }

                            return;
                        }

                        updateState();
                    }

                    if (messageID == 2) {
                        paintState();
                    }

                    if (messageID == 4) {
                        active = false;
                    }

                    if (messageID == 5 && currentScene != 105) {
                        active = true;
                    }
                    break;
                case 19:
                    // State 19 scrolls a text block up from y 267. String 104 is formatted with
                    // the MIDlet-Version property as argument 0.
                    if (messageID == 0) {
                        if (creditsFromGame) {
                            setSoftKeys(-1, 4, false);
                        } else {
                            setSoftKeys(2, -1, false);
                        }

                        clearWidgets();
                        addWidget(0, 0, 240, 297, 213);
                        if (creditsFromGame) {
                            addWidget(175, 258, 67, 40, 303);
                        } else {
                            addWidget(0, 257, 67, 40, 202);
                        }

                        if (sprites[75] == null) {
                            openResource("/7");
                            sprites[75] = createSprite(75, 1, false, false);
                            closeResource();
                        }

                        String keyString = getSlotString(104);
                        text = keyString;
                        String version = midlet.getAppProperty("MIDlet-Version");
                        text = formatString(keyString, new String[]{version});
                        textLines = sprites[120].measure(text, 210, 0);
                        position = 267;
                    }

                    if (messageID == 3) {
                        creditsFromGame = false;
                        sprites[1] = null;
                    }

                    if (messageID == 1) {
                        // The prompt shown after a game-run of this screen leaves for state 21 on
                        // key 11, key 5 or a tap.
                        if (promptVisible) {
                            if (findReleasedKey() == 11 || findReleasedKey() == 5 || aboutShown) {
                                setKey(21);
                                readSaveData(false, true, false);
                                storeOpen = true;
                                writeSaveData(false);
                                clearWidgets();
                                creditsFromGame = false;
                                promptVisible = false;
                            }
                        } else {
                            int keyCode = findReleasedKey();
                            // Scroll speed is 3 pixels per frame; it is 6 while a widget other
                            // than 202 or 303 is pressed or key 5 or 11 is held.
                            int amount = 3;
                            textLines = sprites[120].measure(text, 210, 0);
                            if (aboutShown && activePopup != null && activePopup.id == 202 && !backTouched) {
                                backTouched = true;
                                backAnimation = new Animation(sprites[117], 0, 0);
                                backAnimation.play(6, 1);
                                resetPointerState();
                            } else if (aboutShown && activePopup != null && activePopup.id == 303 && !Score.skipActive && creditsFromGame) {
                                Score.skipActive = true;
                                Score.skipAnimation = new Animation(sprites[75], 0, 0);
                                Score.skipAnimation.play(18, 1);
                                Score.skipAnimation.setPosition(175, 258);
                                resetPointerState();
                            }

                            if (Score.skipActive) {
                                Score.skipAnimation.update(frameDelta);
                            }

                            if (backTouched) {
                                backAnimation.update(frameDelta);
                            }

                            // Outside a game run, key 19 plays track 18 and returns to state 10 or
                            // state 6, whichever came before. In a game run, key 18 skips to the
                            // end prompt.
                            if (!creditsFromGame && keyCode == 19) {
                                backTouched = false;
                                backAnimation = null;
                                playMusic(18);
                                if (previousState == 10) {
                                    setKey(10);
                                } else {
                                    setKey(6);
                                }
                            } else if (creditsFromGame && keyCode == 18) {
                                Score.skipActive = false;
                                Score.skipAnimation = null;
                                if (previousState == 18) {
                                    if (DialogScreen.isAvailable()) {
                                        promptVisible = true;
                                        setSoftKeys(-1, -1, false);
                                        text = getSlotString(452);
                                        textLines = sprites[121].measure(text, 210, 0);
                                        resetPointerState();
                                        if (sprites[1] == null) {
                                            openResource("/7");
                                            sprites[1] = createSprite(1, 1, false, false);
                                            closeResource();
                                        }
                                    } else {
                                        creditsFromGame = false;
                                        setKey(6);
                                    }
                                }
                            } else if (hasSeenIntro && activePopup != null && activePopup.id != 202 && activePopup.id != 303 || isSelectTapped()) {
                                amount = 6;
                            }

                            // Scrolls until the bottom of the text passes above the top: 40 lines
                            // of 15 pixels need position + 240 + 600 > 0, so scrolling stops once
                            // position reaches -840. Position then restarts at 267, and when
                            // reached from the game it moves on to the prompt or to the main menu.
                            if (position + 240 + textLines[0] * sprites[120].getLineHeight() > 0) {
                                position -= amount;
                            } else {
                                position = 267;
                                if (previousState == 18) {
                                    if (DialogScreen.isAvailable()) {
                                        promptVisible = true;
                                        setSoftKeys(-1, -1, false);
                                        text = getSlotString(452);
                                        textLines = sprites[121].measure(text, 210, 0);
                                        resetPointerState();
                                        if (sprites[1] == null) {
                                            openResource("/7");
                                            sprites[1] = createSprite(1, 1, false, false);
                                            closeResource();
                                        }
                                    } else {
                                        setKey(6);
                                    }
                                }
                            }
                        }
                    }

                    if (messageID == 2) {
                        // While scrolling, the text is clipped to y 30-267 under the title. The
                        // bottom arrow bobs 2 pixels every 512 ms and shows frame 5 while key 5 or
                        // 11 is held.
                        if (!promptVisible && nextState != 21) {
                            setColor(0);
                            fillRect(0, 0, 240, 297);
                            sprites[121].drawString(graphics, getLocalizedString(81), 120, 20, 3);
                            clipRect(graphics, 0, 30, 240, 237);
                            sprites[120].setStyle(0);
                            sprites[120].drawText(graphics, text, textLines, 120, position, 0, 999, 17);
                            clipRect(graphics, 0, 0, 240, 297);
                            if (isSelectTapped()) {
                                sprites[117].drawFrame(graphics, 5, 120, 277 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                            } else {
                                sprites[117].drawFrame(graphics, 4, 120, 277 + ((System.currentTimeMillis() & 0x200L) != 0L ? 0 : 2), 0);
                            }
                        } else {
                            setColor(0);
                            fillRect(0, 0, 240, 297);
                            if (sprites[1] != null) {
                                sprites[1].drawFrame(graphics, 1, 0, 0, 0);
                            }

                            int oldLineSpacing = sprites[121].getSpacing();
                            sprites[121].setMode(18);
                            sprites[121].drawText(graphics, text, textLines, 120, 148, 0, 999, 3);
                            sprites[121].setMode(oldLineSpacing);
                            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                                drawText(120, 1, getLocalizedString(40), 120, 247, 3);
                            }
                        }
                    }
                    break;
                case 20:
                    helpScreen(messageID);
                    break;
                case 21:
                    // State 21 hands all input and painting to DialogScreen; its handleKey result
                    // ends the state.
                    if (messageID == 0) {
                        setSoftKeys(-1, -1, false);
                        if (storeMain) {
                            DialogScreen.openMain();
                        } else {
                            DialogScreen.openWithTitle(getLocalizedString(36), 0);
                        }
                    }

                    if (messageID == 3) {
                        storeMain = false;
                        setKey(6);
                    }

                    if (messageID == 1) {
                        int keyCode = findReleasedKey();
                        int eventID = 0;
                        // Game keys become DialogScreen events: 1/8 → 21, 2/14 → 32, 3/10 → 23,
                        // 4/12 → 24, 5/11/18 → 25, 19 → 26, and anything else 0.
                        switch (keyCode) {
                            case 1:
                            case 8:
                                eventID = 21;
                                break;
                            case 2:
                            case 14:
                                eventID = 32;
                                break;
                            case 3:
                            case 10:
                                eventID = 23;
                                break;
                            case 4:
                            case 12:
                                eventID = 24;
                                break;
                            case 5:
                            case 11:
                            case 18:
                                eventID = 25;
                                break;
                            case 19:
                                eventID = 26;
                                break;
                            default:
                                break;
                        }

                        if (DialogScreen.handleKey(eventID)) {
                            storeMain = false;
                            setKey(6);
                        }
                    }

                    if (messageID == 2) {
                        DialogScreen.paint(graphics);
                    }

                    if (messageID == 4) {
                        DialogScreen.setActive(false);
                    }

                    if (messageID == 5) {
                        DialogScreen.setActive(true);
                    }
                    break;
                default:
                    new StringBuffer().append("State [").append(state).append("] is undefined. Message sent was: ")
                            .append(messageID);
                    break;
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception from StateMachine messageID[").append(messageID).append("] and stateID[")
                    .append(state).append("]");
            e.printStackTrace();
        }
    }

    /**
     * The first argument sets the right label (cursorY) and the second the left one (leftSoftKey).
     * The flag is stored so that paint() can save and restore it.
     */
    public static void setSoftKeys(int right, int left, boolean flag) {
        leftSoftKey = left;
        cursorY = right;
        softKeyFlag = flag;
    }

    /**
     * Draws the labels with font 121, style 0, at y 290, anchored left at x 7 and right at x 233.
     * In scene 102 a right label of 4 is hidden.
     */
    private static void drawSoftKeys() {
        if (sprites != null && sprites[121] != null) {
            sprites[121].setStyle(0);
            if (leftSoftKey != -1 && leftSoftKey != -2 && leftSoftKey != -3) {
                sprites[121].drawString(graphics, softKeyLabel(leftSoftKey), 7, 290, 36);
            }
            if (cursorY != -1 && cursorY != -2 && leftSoftKey != -3 && (currentScene != 102 || cursorY != 4)) {
                sprites[121].drawString(graphics, softKeyLabel(cursorY), 233, 290, 40);
            }
        }
    }

    private static String softKeyLabel(int label) {
        return getSlotString(label);
    }

    // Scene 105 (the chapter card) draws sheet 1 of "/7"; leaving the scene drops it again.
    private static void initIntro() {
        if (sprites[1] == null) {
            openResource("/7");
            sprites[1] = createSprite(1, 1, false, false);
            closeResource();
        }
    }

    static void clearRightSoftKey() {
        cursorY = -1;
        softKeyFlag = false;
    }

    /**
     * Runs loadSteps[position]. Unless stepBusy is still set afterwards, the step counts as done
     * and position advances; a busy step is run again next frame. Exceptions are printed, and the
     * bookkeeping below still runs.
     */
    private static void runLoadStep() {
        try {
            switch (loadSteps[position]) {
                case 0:
                    closeResource();
                    break;
                case 1:
                    openResource("/2");
                    break;
                case 2:
                    openResource("/8");
                    break;
                case 6:
                    openResource("/7");
                    break;
                // Step 20 queues a release of every slot below 115 not marked to keep, then
                // carries all requests out at once.
                case 20:
                    resetSlots();
                    processSprites();
                    break;
                case 21:
                    // Step 21 frees the four map layers and the level tile sheet in slot 122.
                    Animation.releaseLayer(0);
                    Animation.releaseLayer(1);
                    Animation.releaseLayer(2);
                    Animation.releaseLayer(3);
                    sprites[122].release();
                    sprites[122] = null;
                    break;
                case 22:
                    // Step 22 clears the entities, the cinematics and the scripted-scene cursor
                    // state.
                    Sprite.removeAll();
                    clearScripts();
                    clearCinematics();
                    activeActor = null;
                    ScriptedScene.endCursor.sprite = null;
                    ScriptedScene.hasWideMenu = false;
                    ScriptedScene.pendingHint = -1;
                    ScriptedScene.menuChoice = -1;
                    break;
                case 24:
                    if (sprites[118] == null) {
                        openResource("/4");
                        // Created only when missing.
                        sprites[118] = createSprite(2, 1, true, false);
                        closeResource();
                    }
                    break;
                case 30:
                    {
                        // Step 30 loads string tables 1 and 2 of the language pack.
                        String path = new StringBuffer().append("/").append(getLanguageCode(lastScore)).toString();
                        loadResource(path, 1);
                        loadResource(path, 2);
                        break;
                    }
                case 34:
                    {
                        openResource("/5");
                        // Step 34 decodes entry 0 of "/5" as the image in images[1], which
                        // drawMenu uses for the blinking badge, then sets up Screen.
                        byte[] data = loadChunk(0);
                        images[1] = Image.createImage(data, 0, data.length);
                        closeResource();
                        Screen.init(GloftARTW.midletInstance, instance, 240, 297);
                        break;
                    }
                case 35:
                    // Step 35 creates the shared menu animations on sheet 117 once and starts the
                    // looping ones.
                    if (selectorTop == null) {
                        selectorTop = new Animation(sprites[117], 0, 0);
                    }
                    if (selectorBottom == null) {
                        selectorBottom = new Animation(sprites[117], 0, 0);
                    }
                    selectorBottom.play(1, -1);
                    selectorTop.play(0, -1);
                    if (backgroundEffect == null) {
                        backgroundEffect = new Animation(sprites[117], 0, 0);
                    }
                    if (backgroundAnim == null) {
                        backgroundAnim = new Animation(sprites[117], 0, 0);
                    }
                    if (aboutAnim == null) {
                        aboutAnim = new Animation(sprites[117], 0, 0);
                    }
                    if (rightArrowAnimation == null) {
                        rightArrowAnimation = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimE == null) {
                        menuAnimE = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimF == null) {
                        menuAnimF = new Animation(sprites[117], 0, 0);
                    }
                    menuAnimF.play(5, -1);
                    menuAnimE.play(4, -1);
                    if (touchAnimation == null) {
                        touchAnimation = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimD == null) {
                        menuAnimD = new Animation(sprites[117], 0, 0);
                    }
                    if (confirmSprite == null) {
                        confirmSprite = new Animation(sprites[0], 0, 0);
                    }
                    break;
                case 36:
                    // Step 36 makes the loader end in state 5.
                    pendingState = 5;
                    break;
                case 37:
                    // Step 37 reads objects 0 and 1 of "/1" without keeping them, then sets up the
                    // parameter arrays of effects 7, 8, 10, 11 and 12 with their defaults.
                    openResource("/1");
                    getObject(0);
                    getObject(1);
                    closeResource();
                    effectFlags = 0;
                    tableWidth = screenWidth;
                    effectFlagsAux = screenHeight;
                    (effectParams = new int[13][])[7] = new int[3];
                    setEffectDefaults(7);
                    effectParams[8] = new int[6];
                    setEffectDefaults(8);
                    effectParams[10] = new int[2];
                    setEffectDefaults(10);
                    effectParams[11] = new int[5];
                    setEffectDefaults(11);
                    effectParams[12] = new int[1];
                    setEffectDefaults(12);
                    backOffsetY = 0;
                    softkeysSwapped = true;
                    break;
                case 39:
                    // Step 39 loads the "/0" strings, prepares 61 sound entries and marks each one
                    // not yet loaded for step 141.
                    loadStrings("/0");
                    Animation.initSounds(61);
                    for (int sound = 0; sound < 61; sound++) {
                        if (!Animation.isEntryLoaded(sound)) {
                            soundFlags[sound] = 1;
                        }
                    }
                    break;
                case 40:
                    {
                        // Step 40 queues the sheets the level needs. Most requests use flags -25,
                        // whose low byte 0xE7 holds keep-data bit 32 and bit 64, so resetSlots
                        // leaves those slots alone. Flags 24 set only the build and finish bits,
                        // and 88 adds bit 64.
                        for (int i = 0; i < 3; i++) {
                            // Slots 2 to 5 and 41 to 44 are asked to release (action 1) before the
                            // level's own list.
                            setSlot(i + 3, 1, 0, -25);
                        }
                        setSlot(2, 1, 0, -25);
                        for (int i = 0; i < 4; i++) {
                            setSlot(i + 41, 1, 0, -25);
                        }
                        if (level == 3 && sprites[35] != null) {
                            sprites[35].release();
                            sprites[35] = null;
                        }
                        if (sprites[55] != null) {
                            sprites[55].release();
                            sprites[55] = null;
                        }
                        if (level >= 3) {
                            if (sprites[11] != null) {
                                sprites[11].release();
                                sprites[11] = null;
                            }
                            if (sprites[49] != null) {
                                sprites[49].release();
                                sprites[49] = null;
                            }
                        }
                        // Module masks and options differ by level and slot: for example level 0
                        // asks slots 46 and 9 with mask 15, and level 3 asks slot 66 with mask 3
                        // and build flags.
                        for (int i = 0; i < levelSprites[level].length; i++) {
                            byte id = levelSprites[level][i];
                            if (id == 35 && (level == 2 || level == 3)) {
                                setSlot(id, 1, 0, -25);
                            } else if (id == 37 && level == 4) {
                                setSlot(id, 2, 0, 24);
                            } else if (level != 1 && level != 2 || id != 54 && id != 51 && id != 13) {
                                if (level != 4 && level != 5 && level != 0 || id != 50 && id != 12) {
                                    if (level != 4 && level != 5 || id != 62 && id != 64 && id != 26 && id != 25) {
                                        if (level == 0 && (id == 46 || id == 9)) {
                                            setSlot(id, 15, 0, -25);
                                        } else if (level == 3 && id == 66) {
                                            setSlot(id, 3, 0, 24);
                                        } else if (level == 3 && id == 20) {
                                            setSlot(id, 7, 0, -25);
                                        } else if (id >= 6 && id <= 29 || id >= 43 && id <= 67) {
                                            setSlot(id, 1, 0, -25);
                                        } else {
                                            setSlot(id, 1, 0, -25);
                                        }
                                    } else {
                                        setSlot(id, 3, 0, -25);
                                    }
                                } else {
                                    setSlot(id, 7, 0, -25);
                                }
                            } else {
                                setSlot(id, 7, 0, -25);
                            }
                        }
                        // Sheets every level uses; slots 0 and 75 only when they are not loaded
                        // yet.
                        if (sprites[0] == null) {
                            setSlot(0, 1, 0, 88);
                        }
                        setSlot(18, 1, 0, -25);
                        setSlot(72, 1, 0, 24);
                        setSlot(31, 3, 0, 24);
                        if (level == 0) {
                            setSlot(30, 1, 0, -25);
                            setSlot(34, 1, 0, -25);
                        }
                        setSlot(69, 1, 0, -25);
                        setSlot(71, 1, 0, -25);
                        setSlot(33, 1, 0, -25);
                        setSlot(59, 1, 0, -25);
                        if (sprites[75] == null) {
                            setSlot(75, 1, 0, -25);
                        }
                        setSlot(76, 1, 0, -25);
                        setSlot(109, 1, 0, 24);
                        setSlot(110, 1, 0, -25);
                        break;
                    }
                case 41:
                    {
                        // Step 41 frees slots 32 and 30 after level 0 and slot 35 after level 3,
                        // sets a 240x297 viewport, and builds the object sheet in 124 and the tile
                        // sheet in 122 from levelChapters. Levels 2 and 4 use two modules and
                        // style 1.
                        if (level > 0 && sprites[32] != null && sprites[30] != null) {
                            sprites[32].release();
                            sprites[32] = null;
                            sprites[30].release();
                            sprites[30] = null;
                        }
                        if (level > 3 && sprites[35] != null) {
                            sprites[35].release();
                            sprites[35] = null;
                        }
                        Animation.setViewport(240, 297, 20, 20);
                        sprites[124] = createSprite(0, 1, false, false);
                        int modules = 1;
                        if (level == 2 || level == 4) {
                            modules = 2;
                        }
                        sprites[122] = createSprite(levelChapters[level], modules, false, false);
                        if (level != 2 && level != 4) {
                            break;
                        }
                        sprites[122].setStyle(1);
                        break;
                    }
                case 42:
                    {
                        // Step 42 loads the level. It starts at the chapter card (scene 105)
                        // unless flipDirection is set, starts the music, reads the seven entries
                        // of the level's pack, and then builds entities and cinematics.
                        if (flipDirection) {
                            currentScene = 101;
                        } else {
                            setScreen(105);
                        }
                        if (currentScene == 105) {
                            initIntro();
                            Animation.resetLayer(0);
                            playMusic(2, true);
                        } else {
                            Animation.resetLayer(0);
                            // Levels 0 to 6 map to tracks 3, 4, 4, 5, 6, 6, 7: level 4 gives 4 - 1
                            // + 3 = 6.
                            int track = level;
                            if (level >= 5) {
                                track -= 2;
                            } else if (level >= 2) {
                                track--;
                            }
                            playMusic(track + 3, false);
                        }
                        openResource(levelChoices[level]);
                        // Entry 0 holds the entities, 1 the cinematics, 2 to 4 the tile layer, and
                        // 5 and 6 the object layer.
                        byte[] entityData = loadChunk(0);
                        byte[] triggerData = loadChunk(1);
                        byte[] mapData = loadChunk(2);
                        byte[] mapFlags = loadChunk(3);
                        Animation.loadLayer(0, mapData, mapFlags, loadChunk(4), sprites[122], 0, 16, 1, 1, true);
                        byte[] objectData = loadChunk(5);
                        Animation.loadObjectLayer(3, objectData, loadChunk(6), null, sprites[124], false, 15, 1, 1);
                        Sprite.initGrid();
                        closeResource();
                        cameraMinX = 0;
                        // Camera limits come from layer 3's size minus the 240x297 view.
                        maxX = Animation.layerWidth(3) - 240;
                        bulletCount = Animation.layerHeight(3) - 297;
                        if (!flipDirection) {
                            Sprite.noTargetIndex = -1;
                        }
                        ScriptedScene.menuOpen = false;
                        compileScript(entityData);
                        loadCinematics(triggerData);
                        Sprite.player = null;
                        ScriptedScene.loadDialogData();
                        menuActive = false;
                        if (currentScript == null) {
                            currentScript = new Sprite();
                        }
                        if (effectActor == null) {
                            effectActor = new Sprite();
                        }
                        // The tap marker and the effect actor are kept across levels and get fresh
                        // animations here; both start with flag 4 set, which a tap clears for the
                        // marker.
                        currentScript.sprite = new Animation(sprites[31], 120, 120);
                        currentScript.sprite.play(3, 1);
                        currentScript.setFlag(4);
                        effectActor.sprite = new Animation(sprites[0], 120, 120);
                        effectActor.sprite.play(9, 1);
                        effectActor.setFlag(4);
                        ScriptedScene.menuCursor.sprite = new Animation(sprites[2], 120, 120);
                        ScriptedScene.selectionCursor.sprite = new Animation(sprites[0], 120, 120);
                        ScriptedScene.selectionCursor.sprite.play(32, -1);
                        promptVisible = false;
                        effectPending = false;
                        Sprite.stateCtr = 40;
                        flipDirection = false;
                        fadingOut = false;
                        if (activeActor != null) {
                            progressMax = 2;
                            snapCameraPending = true;
                            updateCamera();
                            progressMax = 0;
                        }
                        break;
                    }
                case 140:
                    // Step 140 counts the sprite load requests once; after that, each frame
                    // flushSprites does at most one load plus any releases, until none remain.
                    if (!stepBusy) {
                        stepBusy = true;
                        requestCount = countActiveSlots();
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    stepBusy = flushSprites();
                    break;
                case 141:
                    // Step 141 loads pending sounds the same way. When none remain it plays track
                    // 17 and prepares the sounds, with paused set during the call.
                    if (!stepBusy) {
                        stepBusy = true;
                        requestCount = countFlaggedLevels();
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
                    }
                    if (!(stepBusy = flushSounds())) {
                        playMusic(17);
                        Animation.stopSounds();
                        paused = true;
                        Animation.prepareSounds();
                        paused = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A busy step keeps position and counts a retry; otherwise the next step is taken, and
        // loadFinished rises after the last one.
        if (!loadFinished) {
            if (stepBusy) {
                stepRetries++;
                return;
            }
            position++;
            stepRetries = 0;
            ScriptedScene.sceneState = 2;
            if (position >= stepCount) {
                loadFinished = true;
            }
        }
    }

    public static GameData createSprite(int index, int modules, boolean buildParts, boolean finish) {
        return buildSprite(index, modules, 0, 0, buildParts, finish, false);
    }

    /**
     * Loads a sheet from entry index of the open pack. For each set bit of modules it adds that
     * part when buildParts is true, and finish completes the sheet only when both flags are set:
     * modules 3 adds parts 0 and 1.
     */
    private static GameData buildSprite(int index, int modules, int offsetX, int offsetY, boolean buildParts, boolean finish, boolean keepData) {
        GameData sprite;
        (sprite = new GameData()).load(loadChunk(index), 0);

        for(int module = 0; modules >> module != 0; ++module) {
            if (((modules >> module) & 1) != 0 && buildParts) {
                sprite.addPart(module, 0, -1, -1);
            }
        }

        if (buildParts && finish) {
            sprite.finish();
        }

        return sprite;
    }

    // Handles queued requests; stops after a slot that finished loading, continues over released ones.
    private static boolean flushSprites() {
        int slot;
        boolean done = (slot = findActiveSlot(0)) == -1;

        while(!done) {
            boolean released = !done && updateSlot(slot);
            slot = findActiveSlot(slot + 1);
            // A load (updateSlot returning false) ends the pass, so at most one sheet is built per
            // frame. The result is true while another request remains.
            done = !released || slot == -1;
        }

        return slot >= 0;
    }

    private static void processSprites() {
        // Runs every pending request at once. The search restarts at the same slot, which works
        // because updateSlot always clears that slot's load and release bits.
        for(int slot = findActiveSlot(0); slot != -1; slot = findActiveSlot(slot)) {
            updateSlot(slot);
        }

    }

    /**
     * Carries out one slot's request. Returns true for releases and for bit 4, which lets
     * flushSprites go on in the same frame. A load builds the sheet with the options in bits 8, 16
     * and 32, and &= -8 clears the three low request bits either way.
     */
    private static boolean updateSlot(int slot) {
        boolean released = false;
        if ((spriteFlags[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean buildParts = (spriteFlags[slot] & 8) != 0;
                boolean finish = (spriteFlags[slot] & 16) != 0;
                boolean keepData = (spriteFlags[slot] & 32) != 0;
                sprites[slot] = buildSprite(slot, spriteModules[slot], 0, 0, buildParts, finish, keepData);
                spriteFlags[slot] &= -8;
            } else {
                spriteFlags[slot] &= -8;
            }
        } else if ((spriteFlags[slot] & 2) != 0) {
            // Mask 0xFFFF frees the whole sheet. Otherwise only parts that are both requested and
            // present are dropped, and bit 2 is cleared.
            if ((spriteModules[slot] & '\uffff') == '\uffff') {
                sprites[slot].release();
                sprites[slot] = null;
                spriteFlags[slot] = 0;
            } else {
                int loadedParts = getSlotFlags(slot);

                for(int part = 0; part < 16; ++part) {
                    if ((loadedParts & spriteModules[slot] & 1 << part) != 0) {
                        sprites[slot].setPart(part, -1);
                    }
                }

                spriteFlags[slot] &= -3;
            }

            spriteModules[slot] = 0;
            released = true;
        } else if ((spriteFlags[slot] & 4) != 0) {
            released = true;
        }

        return released;
    }

    /**
     * Queues a full release of every slot from 2 to 114 whose flags lack bits 4 and 64; slots 0
     * and 1 always stay.
     */
    private static void resetSlots() {
        for(int slot = 0; slot < 115; ++slot) {
            if (slot != 0 && slot != 1 && (spriteFlags[slot] & 68) == 0) {
                setSlot(slot, '\uffff', 1, 0);
            }
        }

    }

    /**
     * Records a request: action 0 loads, action 1 releases. A load is dropped when the sheet
     * exists and already has every requested part and option bit. A release first cancels a
     * pending load and is dropped when nothing is loaded. The stored byte is (1 << action) |
     * flags: action 0 with flags 24 gives 25.
     */
    private static void setSlot(int slot, int modules, int action, int flags) {
        if (action == 0) {
            boolean missingParts = (~getSlotFlags(slot) & modules) != 0;
            // Option bits are compared without the three low request bits.
            boolean missingFlags = (~(spriteFlags[slot] & -8) & flags) != 0;
            if (sprites[slot] != null && !missingParts && !missingFlags) {
                return;
            }
        } else if (action == 1) {
            if ((spriteFlags[slot] & 1) != 0) {
                spriteFlags[slot] = 0;
            }

            if (sprites[slot] == null) {
                return;
            }
        }

        spriteFlags[slot] = (byte)((1 << action) | flags);
        spriteModules[slot] = (short)modules;
    }

    /**
     * First slot from start with a load or release pending, or -1 when there is none.
     */
    private static int findActiveSlot(int start) {
        for(int slot = start; slot < 126; ++slot) {
            if ((spriteFlags[slot] & 3) != 0) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Number of slots with a load pending; step 140 divides its share of the progress bar by it.
     */
    private static int countActiveSlots() {
        int count = 0;

        for(int slot = 0; slot < 126; ++slot) {
            if ((spriteFlags[slot] & 1) != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Bitmask of the first 16 parts present in the slot's sheet, or 0 when no sheet is loaded.
     */
    private static int getSlotFlags(int slot) {
        if (sprites[slot] == null) {
            return 0;
        } else {
            int parts = 0;

            for(int part = 0; part < 16; ++part) {
                if (!sprites[slot].hasPart(part)) {
                    boolean keepData = (spriteFlags[slot] & 32) != 0;
                } else {
                    parts |= 1 << part;
                }
            }

            return parts;
        }
    }

    /**
     * Works like flushSprites over the sound flags: it stops after a load and goes on over entries
     * that need nothing.
     */
    private static boolean flushSounds() {
        int sound;
        boolean done = (sound = findPendingSound(0)) == -1;

        while(!done) {
            boolean released = !done && updateSound(sound);
            sound = findPendingSound(sound + 1);
            done = !released || sound == -1;
        }

        return sound >= 0;
    }

    /**
     * Returns true when the entry needs no work, letting flushSounds continue. A load from "/3"
     * clears bit 1 and returns false, so only one load happens per frame.
     */
    private static boolean updateSound(int sound) {
        boolean released = false;
        if (soundFlags[sound] == 0) {
            return true;
        } else {
            if ((soundFlags[sound] & 5) != 0) {
                if (Animation.isEntryLoaded(sound)) {
                    return true;
                }

                try {
                    Animation.loadEntry("/3", sound);
                    soundFlags[sound] &= -2;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                released = false;
            } else if ((soundFlags[sound] & 10) != 0) {
                if (!Animation.isEntryLoaded(sound)) {
                    return true;
                }

                try {
                    Animation.loadEntryDirect(sound);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                released = true;
            }

            return released;
        }
    }

    private static int findPendingSound(int start) {
        for(int sound = start; sound < 61; ++sound) {
            if (soundFlags[sound] != 0) {
                return sound;
            }
        }

        return -1;
    }

	/**
	 * Number of sounds still waiting for a load; step 141 divides its share of the progress bar by
	 * it.
	 */
	private static int countFlaggedLevels() {

		int countFlag = 0;
		for (int i = 0; i < 61; i++) {
			if ((soundFlags[i] & 1) != 0) countFlag++;
		}
		return countFlag;
	}

	/**
	 * Copies items into menuItems, which holds 20 entries, then restores the remembered value of
	 * menu menuIndex. A value past the last visible row scrolls the list so that it fits the
	 * window.
	 */
	private static void setupMenu(int menuIndex, int[] items, int rows) {

		menuItemsSource = items;
		itemCount = items.length;
		for (int i = 0; i < itemCount; i++) {
			menuItems[i] = items[i];
		}
		scroll = 0;
		visibleRows = rows;

		//Restores the last selection of this menu
		if ((selection = menuIndex < 0 ? 0 : savedSelections[menuIndex]) > itemCount) {
			selection = 0;
		}
		if (selection > visibleRows - 1) {
			scroll = selection - (visibleRows - 1);
		}
	}

	/**
	 * Sets the top bit on matching items so they draw greyed out and cannot be chosen. With
	 * remove, the entries from the match onward are shifted down one place and itemCount drops by
	 * one.
	 */
	private static void disableMenuItem(int item, boolean remove) {

		boolean causeExitFlag = false;

		for (int i = 0; i < itemCount; i++) {

			if (menuItems[i] == item) {
				menuItems[i] |= 0x80000000;
				if (remove) causeExitFlag = true;
			}
			//Shifts the following items up over the removed one
			if (causeExitFlag) menuItems[i] = menuItems[i + 1];
		}

		if (causeExitFlag) {

			itemCount--;

			if (selection > itemCount) {
				selection = 0;
			}
			if (selection > visibleRows - 1) {
				scroll = selection - (visibleRows - 1);
			}
		}
	}

	/**
	 * Overwrites only the first exact match; an item that already carries flags no longer matches.
	 */
	private static void replaceMenuItem(int item, int replacement) {

		for (int i = 0; i < itemCount; i++) {

			if (menuItems[i] == item) {
				menuItems[i] = replacement;
				return;
			}
		}
	}

	/**
	 * Moves the highlight on repeated up or down presses. selection is a row in the window, so
	 * passing an edge of the window scrolls the list instead. Up stops at the first item; down
	 * stops at the last one when the list fills the window, and wraps to the top when it is
	 * shorter.
	 */
	private static void handleMenuScroll() {

		if (isUpRepeated()) {

			if (scroll == 0 && selection == 0) {
				return;
			}

			if (selection - 1 < 0 && scroll > 0) {
				scroll--;
			}
			else { selection = (selection - 1 + itemCount) % itemCount; }
			while (selection >= visibleRows) {
				scroll++;
				selection--;
			}

			needsRedraw = true;
		}
		if (isDownRepeated()) {

			if (scroll + visibleRows == itemCount && selection == visibleRows - 1) {
				return;
			}

			selection = (selection + 1 + itemCount) % itemCount;
			while (selection >= visibleRows) {
				scroll++;
				selection--;
			}

			//Wraps back to the top after the last item
			if (itemCount - visibleRows >= 0 && scroll > itemCount - visibleRows) {
				scroll = 0;
				selection = 0;
			}
			needsRedraw = true;
		}
	}

	/**
	 * Acts on transitionMode once. Any non-zero mode forces menuPhase below zero so the action
	 * happens this frame; the menu counters are reset and the mode is cleared. Returns true when
	 * something was done.
	 */
	private static boolean processPendingAction(boolean unused) {

		if (transitionMode != 0) menuPhase = -1;
		if (menuPhase < 0) {

			if (state != 15) { needsRedraw = true; }
			menuTick = 0;
			menuPhase = 0;

			// Mode 4 switches straight to pendingState; mode 1 goes through the loader, which then
			// enters pendingState.
			if (transitionMode == 4) {
				setKey(pendingState);
			}
			else if (transitionMode == 1) {
				setKey(4);
			}
			else if (transitionMode == 2) {
				menuHidden = true;
				menuPhase = 1;
			}
			else if (transitionMode == 3) {

				// Mode 3 closes the box. In state 15, question 98 answered 0 drops the level and
				// returns to the main menu through the loader with introLevels (steps 22, 21, 20
				// and 24).
				if (state == 15) {

					//End game messages
					if (messageId == 98 && dialogChoice == 0) {

						//End credits cleanup
						if (currentScene == 102) {
							Score.resetGameState();
						}
						if (blocked) {
							blocked = false;
						}
						if (debugMode) {
							debugMode = false;
						}
						touchReleased = false;
						lastScore = 0;
						dirty3 = false;
						menuReady = false;
						scriptBase = 0;
						loadSteps = introLevels;
						pendingState = 6;
						setKey(4);
					}
					else if (messageId == 39 && dialogChoice == 0) {
						runState = -1;
					}
				}
				else if (state == 10 && messageId == 89 && dialogChoice == 1) {

					//Rebuilds the touch areas of the menu
					clearWidgets();
					addWidget(0, 0, 240, 297, 213);

					// Touch rows start 17 pixels above 168 per visible row and are 45 apart; their
					// ids are item indexes, so a tap selects that row.
					int top = 168 - Math.min(itemCount, visibleRows) * 17;
					for (int i = 0; i < Math.min(itemCount, visibleRows); i++) {
						addWidget(20, top + i * 45, 200, 28, scroll + i);
					}
					addWidget(0, 257, 67, 40, 202);
				}
				menuHidden = false;
				menuPhase = 1;
			}
			transitionMode = 0;

			return true;
		}
		return false;
	}

	/**
	 * Draws the visible rows top-down, 35 pixels apart, starting 17 pixels above 168 per row: 3
	 * rows start at 117. States 10 to 17 draw bars and text 50 pixels higher than the main menu
	 * does.
	 */
	private static void drawMenu(int unused) {

		int y = 168 - Math.min(itemCount, visibleRows) * 17;
		int barOffset = 50;
		int textOffset = 68;

		if (state >= 10 && state <= 17) {
			barOffset = 0;
			textOffset = 18;
		}

		for (int row = 0; row < Math.min(itemCount, visibleRows); row++) {

			//Sets item offset
			int index;
			if ((index = (scroll + row) % itemCount) >= 0) {

				//Formats the local string
				String label;
				if (menuItemsSource != null) {
					label = getSlotString(menuItems[index] & 0xfffffff);
				}
				else {
					label = new StringBuffer().append(getSlotString(0)).append(" ").append(index + 1).toString();
				}
				String text = label;
				sprites[121].setText(text.toUpperCase());

				//Sets the itemFormat (color)
				sprites[117].setStyle(0);
				int frame;
				// Greyed-out items draw frame 0 with sheet style 1 and text style 4; the
				// highlighted row uses frame 1 and text style 2.
				if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[117].setStyle(1);
					frame = 0;
				}
				else if (row == selection) {
					frame = 1;
				}
				else {
					frame = 0;
				}

				//Draws item bar
				sprites[117].drawFrame(graphics, frame, 20, y + barOffset, 0);

				//Re-formats the font for the item option name
				if (row == selection) sprites[121].setStyle(2);
				else sprites[121].setStyle(0);
				if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[121].setStyle(4);
				}

				//Draws new items with a blinking alert
				if ((menuItems[index] & 0x40000000) == 0x40000000 && !storeMain && frameTick % 10 < 5) {
					drawImage(graphics, images[1], 219, y + 59, 24);
				}

				if ((menuItems[index] & 0x20000000) == 0x20000000) {
					sprites[121].setStyle(5);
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
				sprites[121].drawString(graphics, text, 120, y + textOffset, 3);
			}

			y += 35;
		}

		// A key tapped this frame (8 or 1 above, 14 or 2 below) or a press on widget 203 or 204
		// shows the pressed arrow frame instead of the animated arrow.
		int key = findFirstTapped();

		if (itemCount > visibleRows) {

			//Draws the arrow for scrolling up
			if (scroll > 0) {
				if (key != 8 && key != 1
						&& (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 203)) {
					selectorTop.draw();
				}
				else if (state == 6) {
					sprites[117].drawFrame(graphics, 3, 120, 155, 0);
				}
				else if (state == 10) {
					sprites[117].drawFrame(graphics, 3, 120, 165, 0);
				}
			}

			//Draws the arrow for scrolling down
			if (scroll < itemCount - visibleRows) {
				if (key != 14 && key != 2
						&& (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 204)) {
					selectorBottom.draw();
				}
				else if (state == 6) {
					sprites[117].drawFrame(graphics, 5, 120, 283, 0);
				}
				else if (state == 10) {
					sprites[117].drawFrame(graphics, 5, 120, 293, 0);
				}
			}
		}

		// The touch animation runs to its end once and is then dropped.
		if (rightAnimating && touchAnimation != null) {
			touchAnimation.update(frameDelta);
			if (touchAnimation.isDone()) {
				rightAnimating = false;
				touchAnimation = null;
			}
		}
	}

	/**
	 * Walks progressTable from the end to the first row whose level (column 0, counted from 1) has
	 * bit 4 set, and returns its column 1 for the label of item 95. 0 becomes 1 and 100 becomes
	 * 99.
	 */
	private static int getCompletionPercent() {

		int score = 0;

		//Takes the percentage of the last completed level in the table
		for (int i = LevelTable.progressTable.length - 1; i >= 0; i--) {
			if ((Score.getInitialized(LevelTable.progressTable[i][0] - 1) & 4) != 0) {
				score = LevelTable.progressTable[i][1];
				break;
			}
		}

		if (score == 0) return 1;
		if (score == 100) return 99;
		return score;
	}

	/**
	 * Opens a plain message box (comboCount 0) with the given text. The caller still has to set
	 * transitionMode 2 for the box to appear.
	 */
	private static void showMessage(String text) {

		comboCount = 0;
		messageId = -1;
		messageText = text;
		sprites[119].setText(messageText);
		textHeight = GameData.lastTextHeight();
		needsRedraw = true;
	}

	/**
	 * Opens a question box for string textId, with param as the starting answer; flag lets key 19
	 * close it. As above, transitionMode 2 makes it visible.
	 */
	private static void showMessage(int textId, int param, boolean flag) {

		pauseRequested = false;
		comboCount = 1;
		messageFlag = flag;
		messageId = textId;
		messageText = getSlotString(textId);
		dialogChoice = param;
		sprites[119].setText(messageText);
		textHeight = GameData.lastTextHeight();
		needsRedraw = true;
	}

	public static final String getLocalizedString(int index) {
		return getSlotString(index);
	}

	/**
	 * Deletes one space of each pair and steps back after every deletion, so longer runs shrink to
	 * one: "a   b" becomes "a b".
	 */
	public static String collapseSpaces(String aLine) {

		StringBuffer newLine = new StringBuffer(aLine);

		for (int i = 0; i < newLine.length() - 1; i++) {
			if (newLine.charAt(i) == ' ' && newLine.charAt(i + 1) == ' ') {
				newLine.deleteCharAt(i);
				i--;
			}
		}

		return newLine.toString();
	}

	/**
	 * Draws the text centred in the band [y, y + height) when it fits; otherwise the text rolls up
	 * 2 pixels per call from scrollTextY, and once its bottom has passed above y it restarts at
	 * the bottom of the band. The caller's clip is saved and put back.
	 */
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
		if (textHeight <= height) textFont.drawText(g, text, lineData, 120, y + (height >> 1), 0, 999, 3);
		else textFont.drawText(g, text, lineData, 120, scrollTextY, 0, 999, 17);

		//Restores clip state
		setClip(g, clipX, clipY, clipW, clipH);

		scrollTextY -= 2;
	}

	/**
	 * Allocates a blank record (8 header bytes, the progress block and two level blocks), resets
	 * game state and writes it, replacing any stored save.
	 */
	private static void createSaveData() {

		hasSave = false;
		gameFinished = false;
		savedToggle = false;

		//Header, progress block and two level blocks
		saveData = new byte[8 + progressDataSize + (levelDataSize << 1)];

		resetState();
		writeSaveData(false);
	}

	/**
	 * Fills saveData and writes it to the record store, little-endian. The header flags are at
	 * bytes 3 to 6. From byte 8 comes the progress block: level, sound on, sound level, bonus
	 * score, chapter, key table, attempt counts, the three trail arrays, facing, object count and
	 * objects. Level block 1 and level block 2 follow. With levelsOnly only level block 2 is
	 * written.
	 */
	public static void writeSaveData(boolean levelsOnly) {

		putByte(saveData, 4, storeMain ? 1 : 0);
		putByte(saveData, 3, savedToggle ? 1 : 0);
		putByte(saveData, 5, hasSave ? 1 : 0);
		putByte(saveData, 6, gameFinished ? 1 : 0);

		int pos;
		if (!levelsOnly) {
			pos = 8;

			//Writes settings and progress
			saveData[pos++] = (byte) level;
			saveData[pos++] = (byte) (soundEnabled ? 1 : 0);
			saveData[pos++] = (byte) Animation.soundLevel;
			putInt(saveData, pos, Score.bonusScore);
			pos += 4;
			saveData[pos++] = (byte) Sprite.chapter;

			for (int i = 0; i < Score.keyTable.length; i++) {
				saveData[pos++] = (byte) Score.keyTable[i];
			}
			for (int i = 0; i < Score.attemptCounts.length; i++) {
				putInt(saveData, pos, Score.attemptCounts[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.trailX.length; i++) {
				putInt(saveData, pos, Sprite.trailX[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.trailY.length; i++) {
				putInt(saveData, pos, Sprite.trailY[i]);
				pos += 4;
			}
			for (int i = 0; i < Sprite.trailFacing.length; i++) {
				putInt(saveData, pos, Sprite.trailFacing[i]);
				pos += 4;
			}
			putInt(saveData, pos, Sprite.facingDirection);
			pos += 4;
			putInt(saveData, pos, savedObjectCount);
			pos += 4;
			for (int i = 0; i < savedObjects.length; i++) {
				putInt(saveData, pos, savedObjects[i]);
				pos += 4;
			}
		}
		else {
			pos = 8 + progressDataSize + levelDataSize;
		}

		//Writes the most recent level data
		saveData[pos++] = (byte) Score.lastWorld;
		saveData[pos++] = (byte) Score.lastStage;
		putShort(saveData, pos, (short) Score.level);
		pos += 2;

		//Writes level states, keeping already completed ones in levels-only mode
		for (int i = 0; i < Score.initializedLevels.length; i++) {
			// In levels-only mode a stored non-zero value with bit 4 is kept, so a level once
			// completed there stays completed.
			if (getInt(saveData, pos) != 0 && (getInt(saveData, pos) & 4) == 4 && levelsOnly) {
				pos += 4;
			}
			else {
				putInt(saveData, pos, Score.initializedLevels[i]);
				pos += 4;
			}
		}

		writeRecord("AroundTheWorld", saveData, 0, saveData.length);
	}

	/**
	 * Parses saveData, reloaded from the record store when fromStore is set: the header flags
	 * always, the progress block when withProgress, then one level block. backup reads level block
	 * 2 into Score.dirtyLevels and skips its header. Otherwise block 1 fills Score's last world,
	 * stage, level and initializedLevels, and the header is skipped while scene 107 is requested.
	 * A missing record, or one shorter than 8 bytes, is replaced by a blank save.
	 */
	static void readSaveData(boolean fromStore, boolean withProgress, boolean backup) {

		if (fromStore) {
			saveData = readRecord("AroundTheWorld");
		}

		if (saveData != null && saveData.length >= 8) {

			int pos = 0;
			storeMain = saveData[4] == 1;
			savedToggle = saveData[3] == 1;
			hasSave = saveData[5] == 1;
			gameFinished = saveData[6] == 1;

			if (withProgress) {
				pos = 8;
				level = saveData[pos++];
				//Sound settings are skipped
				pos++;
				pos++;
				Score.bonusScore = getInt(saveData, pos);
				pos += 4;
				Sprite.chapter = saveData[pos++];

				for (int i = 0; i < Score.keyTable.length; i++) {
					Score.keyTable[i] = saveData[pos++];
				}
				for (int i = 0; i < Score.attemptCounts.length; i++) {
					Score.attemptCounts[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.trailX.length; i++) {
					Sprite.trailX[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.trailY.length; i++) {
					Sprite.trailY[i] = getInt(saveData, pos);
					pos += 4;
				}
				for (int i = 0; i < Sprite.trailFacing.length; i++) {
					Sprite.trailFacing[i] = getInt(saveData, pos);
					pos += 4;
				}
				Sprite.facingDirection = getInt(saveData, pos);
				pos += 4;
				savedObjectCount = getInt(saveData, pos);
				pos += 4;
				for (int i = 0; i < savedObjects.length; i++) {
					savedObjects[i] = getInt(saveData, pos);
					pos += 4;
				}
			}

			if (!withProgress) {
				if (backup) {
					pos = 8 + progressDataSize + levelDataSize;
				}
				else {
					pos = 8 + progressDataSize;
				}
			}

			if (cameraShake != 107 && !backup) {
				Score.lastWorld = saveData[pos++];
				Score.lastStage = saveData[pos++];
				Score.level = getShort(saveData, pos);
				pos += 2;
			}
			else {
				pos += 4;
			}

			for (int i = 0; i < Score.initializedLevels.length; i++) {
				if (backup) {
					Score.dirtyLevels[i] = getInt(saveData, pos);
				}
				else {
					Score.initializedLevels[i] = getInt(saveData, pos);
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
			savedObjects[i] = -1;
		}
		savedObjectCount = 0;
	}

	/**
	 * Inserts or updates the 5-int record of an entity whose state must survive a continue: bucket
	 * 1 (type 91 only when removed), bucket 2, type 54 in animation 45 or 46, type 96 in 8, 10 or
	 * 11, and type 110. A removed entity is stored with 32768 as its flags. Records are matched by
	 * serial and new ones are appended.
	 */
	static void storeObject(Sprite obj, boolean removed) {

		if (obj.bucket == 1 && (obj.type != 91 || removed) || obj.bucket == 2
				|| obj.type == 54 && (obj.sprite.getAnimation() == 45 || obj.sprite.getAnimation() == 46)
				|| obj.type == 96 && (obj.sprite.getAnimation() == 8 || obj.sprite.getAnimation() == 10 || obj.sprite.getAnimation() == 11)
				|| obj.type == 110) {

			//Each entry takes five ints
			int slot = -1;
			for (int i = 0; i < savedObjectCount; i += 5) {
				if (savedObjects[i] == obj.serial) {
					slot = i;
					break;
				}
			}
			if (slot == -1) {
				slot = savedObjectCount;
				savedObjectCount += 5;
			}

			savedObjects[slot] = obj.serial;
			if (removed) {
				savedObjects[slot + 1] = 32768;
			}
			else {
				savedObjects[slot + 1] = obj.flags;
			}
			savedObjects[slot + 2] = obj.posX;
			savedObjects[slot + 3] = obj.posY;
			// The fifth int is the current animation or, for type 106 without an animation, its
			// state.
			if (obj.sprite != null) {
				savedObjects[slot + 4] = obj.sprite.getAnimation();
				return;
			}
			if (obj.type == 106) {
				savedObjects[slot + 4] = obj.state;
			}
		}
	}

	private static int putByte(byte[] aByteBuffer, int i, int aVal) {
		aByteBuffer[i++] = (byte) aVal;
		return i;
	}

	/**
	 * Little-endian: putShort(b, 0, 0x1234) writes 0x34, then 0x12. Returns the index after the
	 * value.
	 */
	static int putShort(byte[] aByteBuffer, int i, short aVal) {
		aByteBuffer[i++] = (byte) aVal;
		aByteBuffer[i++] = (byte) (aVal >>> 8);
		return i;
	}

	static int putInt(byte[] aByteBuffer, int i, int aVal) {
		aByteBuffer[i++] = (byte) aVal;
		aByteBuffer[i++] = (byte) (aVal >>> 8);
		aByteBuffer[i++] = (byte) (aVal >>> 16);
		aByteBuffer[i++] = (byte) (aVal >>> 24);
		return i;
	}

	/**
	 * Reads back a little-endian short; the cast keeps the sign, so bytes FF FF give -1.
	 */
	static short getShort(byte[] aByteBuffer, int i) {
		return (short) (aByteBuffer[i++] & 0xff | (aByteBuffer[i] & 0xff) << 8);
	}

	/**
	 * Reads back a little-endian int: bytes 04 03 02 01 give 0x01020304.
	 */
	static int getInt(byte[] aByteBuffer, int i) {
		return aByteBuffer[i++] & 0xff
				| (aByteBuffer[i++] & 0xff) << 8
				| (aByteBuffer[i++] & 0xff) << 16
				| (aByteBuffer[i] & 0xff) << 24;
	}

	/**
	 * Draws with the font in sprites[fontNumber] (119, 120 or 121 in this class) after setting its
	 * style.
	 */
	public static void drawText(int fontNumber, int style, String textToPaint, int x, int y, int anchor) {
		sprites[fontNumber].setStyle(style);
		sprites[fontNumber].drawString(graphics, textToPaint, x, y, anchor);
	}

	/**
	 * Draws sheet 118 centred when it is loaded; without it a gradient fills the screen.
	 */
	private static void drawBackground(Graphics g) {

		if (sprites[118] != null) {
			sprites[118].drawFrame(g, 0, 120, 148, 0);
			return;
		}

		//Draws a plain box when no background is loaded
		drawGradientLineRange(0, 0, 240, 297, -16777216, -1, 16);
	}

	/**
	 * Draws txt with font 120 at y 283. Text wider than 168 pixels is clipped to x 36-204 and
	 * swings back and forth: left 1 pixel per call until it has moved 10 past the overflow, then
	 * right until 5 past the start. With a width of 200 the overflow is 32, so the offset runs
	 * from 0 to -43 and back to 6.
	 */
	public static void sMenu(int fontNum, int align, String txt, int x, int yOff, int hLimit, int inc, int c) {

		sprites[120].setText(txt);
		int len;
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

	/**
	 * Same swinging text for titles, with font 121 at y 30 and its own titleScroll state.
	 */
	public static void sDetail(int fontNum, int align, String txt, int x, int yOff, int hLimit, int inc, int c) {

		sprites[121].setText(txt);
		int len;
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

	/**
	 * Restarts channel 0 with track, played once. Nothing happens while a track 0 is still playing
	 * (resumeTrack 0).
	 */
	public static void playMusic(int track) {
		if (soundEnabled) {
			if (resumeTrack == 0 && isLoaded()) {
				return;
			}
			Animation.stopMusic(0);
			startMusic(0, track, false);
		}
	}

	/**
	 * Starts track on channel 0, looping when repeat is set, if sound is on.
	 */
	public static void playMusic(int track, boolean repeat) {
		if (soundEnabled) {
			startMusic(0, track, repeat);
		}
	}

	/**
	 * Starts track on channel 0, looping when repeat is set, unless one of tracks 3 to 7 is still
	 * playing. Tracks 0, 2 and 10 to 14 are remembered in resumeTrack so they can be replayed
	 * after an interruption; any other track sets it to -1.
	 */
	static void startMusic(int channel, int track, boolean repeat) {

		if (soundEnabled) {
			try {

				//Busy tracks are not interrupted
				if (currentTrack >= 3 && currentTrack <= 7 && isLoaded()) {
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

	/**
	 * Builds the level's entities from entry 0. Each record is a count byte followed by that many
	 * little-endian signed 16-bit fields, and field 0 is the type, which chooses the mode passed
	 * to Sprite.create. Entities go to entries[] sorted by serial. Then either the saved state is
	 * applied (continue), or every entity is saved fresh and hasSave is set.
	 */
	private static void compileScript(byte[] data) {
		cameraX2 = 0;
		Sprite.removeAll();
		int pos = 0;
		while (pos < data.length) {
			int length = data[pos++];
			Sprite sprite = null;
			int[] fields = new int[length];
			for (int i = 0; i < length; i++) {
				// Low byte plus the signed high byte shifted left 8, then cast to short: bytes
				// 0x10 0xFF give -240.
				fields[i] = (data[pos++] & 0xff) + (data[pos++] << 8);
				fields[i] = (short) fields[i];
			}
			int type = fields[0];
			switch (type) {
			default:
				sprite = Sprite.create(type, 1, fields);
				// Type 53 in animation 36 takes sheet 109's data, plays once and gets flags 4096
				// and 4.
				if (type == 53 && sprite.sprite.getAnimation() == 36) {
					sprite.sprite.copyFrom(sprites[109]);
					sprite.sprite.play(0, 1);
					sprite.setFlag(4096);
					sprite.setFlag(4);
					sprite.timer = 0;
				}
				break;
			case 54:
			case 92:
			case 93:
			case 95:
			case 96:
			case 101:
			case 102:
			case 104:
			case 107:
			case 108:
				// Type 54 uses mode 3 when field 5 is 0, 39, 60 or 45; the other listed types use
				// mode 0.
				if (type == 54 && (fields[5] == 0 || fields[5] == 39 || fields[5] == 60 || fields[5] == 45)) {
					sprite = Sprite.create(type, 3, fields);
				} else {
					sprite = Sprite.create(type, 0, fields);
				}
				break;
			case 103:
			case 105:
			case 106:
				sprite = Sprite.create(type, 2, fields);
				break;
			case 110:
				sprite = Sprite.create(type, 4, fields);
				break;
			}
			entries[cameraX2++] = sprite;
			if (continueRequested) {
				Sprite i = sprite;
				// only these kinds of entries take their saved state back
				if (i.bucket != 1 && i.bucket != 2
						&& (i.type != 54 || i.sprite.getAnimation() != 45 && i.sprite.getAnimation() != 46)
						&& (i.type != 96 || i.sprite.getAnimation() != 8 && i.sprite.getAnimation() != 10 && i.sprite.getAnimation() != 11)
						&& i.type != 110) {
					continue;
				}
				// A saved flags value of 32768 removes the entity again. Otherwise flags, position
				// and animation come back: types 55 and 56 replay the saved animation minus 4, and
				// type 53's animations 31, 32 and 11 play once.
				for (int k = 0; k < savedObjects.length; k += 5) {
					if (savedObjects[k] == i.serial) {
						if (savedObjects[k + 1] == 32768) {
							removeScript(i);
							break;
						} else {
							i.flags = savedObjects[k + 1];
							i.posX = savedObjects[k + 2];
							i.posY = savedObjects[k + 3];
							if (i.sprite != null) {
								if (i.type == 55 && savedObjects[k + 4] >= 4) {
									i.sprite.play(savedObjects[k + 4] - 4, -1);
									break;
								} else if (i.type == 56 && savedObjects[k + 4] >= 4) {
									i.sprite.play(savedObjects[k + 4] - 4, -1);
									break;
								} else if (i.type == 53 && (savedObjects[k + 4] == 31 || savedObjects[k + 4] == 32 || savedObjects[k + 4] == 11)) {
									i.sprite.play(savedObjects[k + 4], 1);
									break;
								}
								i.sprite.play(savedObjects[k + 4], -1);
								break;
							} else if (i.type == 106) {
								i.state = savedObjects[k + 4];
								break;
							}
							break;
						}
					}
				}
			}
		}
		// After sorting, a continue reloads progress from the saved copy; a new level instead
		// resets the pending facing and saves every entity, marking a game in progress.
		sortScripts(0);
		if (continueRequested) {
			Sprite.resortBucket(1);
			readSaveData(false, true, false);
			continueRequested = false;
		} else {
			Sprite.pendingFacing = 0;
			hasSave = true;
			for (int i = cameraX2; --i >= 0;) {
				storeObject(entries[i], false);
			}
			writeSaveData(false);
		}
	}

	/**
	 * Orders entries[start..count) by ascending serial with a swap sort, then derives scriptBase
	 * so that scriptBase + index is the serial when serials are contiguous: serials 100 to 149
	 * give 100.
	 */
	private static void sortScripts(int start) {
		for (int i = start; i < cameraX2 - 1; i++) {
			for (int k = i; k < cameraX2; k++) {
				if (entries[i].serial > entries[k].serial) {
					Sprite tmp = entries[i];
					entries[i] = entries[k];
					entries[k] = tmp;
				}
			}
		}
		scriptBase = entries[cameraX2 - 1].serial - cameraX2 + 1;
	}

	/**
	 * Finds the entity with serial key by bisection, between a lower index of key - scriptBase - 1
	 * and an upper index of min(count - 1, key). Entities flagged 1024 (made by addScript) are not
	 * returned. With serials 100 to 149, key 120 tries indexes 49, 34, 26, 22 and 20, and finds it
	 * there. Returns null for keys of 0 or less, or when the bisection stops moving.
	 */
	public static Sprite findScriptByKey(int key) {
		if (key <= 0) {
			return null;
		}
		int min = Math.min(cameraX2 - 1, key);
		int max = Math.max(0, (key - scriptBase) - 1);
		int index = min;
		while (max <= min) {
			int uid = entries[index].serial;
			if (uid > key) {
				min = index;
			} else if (uid < key) {
				max = index;
			} else if (!entries[index].hasFlag(1024)) {
				return entries[index];
			}
			int mid = (max + min) / 2;
			if (index == mid) {
				return null;
			}
			index = mid;
		}
		return null;
	}

	/**
	 * Moves the last entry into the gap and re-sorts from the slot before it, then records the
	 * entity as removed in the save list and unlinks it from its bucket.
	 */
	public static void removeScript(Sprite sprite) {
		for (int i = cameraX2; --i >= 0;) {
			if (entries[i] == sprite) {
				cameraX2--;
				entries[i] = entries[cameraX2];
				entries[cameraX2] = null;
				if (cameraX2 > 0) {
					sortScripts(Math.max(i - 1, 0));
				}
				break;
			}
		}
		storeObject(sprite, true);
		if (sprite.bucket > 0) {
			sprite.unlink();
		}
	}

	/**
	 * Creates a runtime entity with serial scriptBase + count, one past the highest when serials
	 * are contiguous, so entries stays sorted without a re-sort. x and y are 8-bit fixed point;
	 * extra is a sheet slot, or -1 for none. Types 300 and 301 go to buckets 3 and 4, everything
	 * else to bucket 1.
	 */
	public static Sprite addScript(int type, int extra, int x, int y) {
		Sprite sprite = new Sprite();
		sprite.serial = scriptBase + cameraX2;
		entries[cameraX2++] = sprite;
		sprite.type = type;
		if (extra != -1) {
			sprite.sprite = new Animation(sprites[extra], Game.fromFixed(x), Game.fromFixed(y));
		}
		sprite.setFlag(1024);
		sprite.posX = x;
		sprite.posY = y;
		if (sprite.type == 300) {
			Sprite.addToBucket(sprite, 3);
		} else if (sprite.type == 301) {
			Sprite.addToBucket(sprite, 4);
		} else {
			Sprite.addToBucket(sprite, 1);
		}
		return sprite;
	}

	/**
	 * Empties all 1000 entity slots and drops ScriptedScene's grid pieces; cameraX2 is not changed
	 * here.
	 */
	private static void clearScripts() {
		for (int i = 0; i < 1000; i++) {
			entries[i] = null;
		}
		ScriptedScene.gridPieces = null;
	}

	/**
	 * Clears all progress for a new game: first level, chapter card scene, camera, key table,
	 * level states, attempts and saved entities. Score.bonusCount returns to 5 unless
	 * Score.gameOver is set.
	 */
	private static void resetState() {
		currentScene = 105;
		cursorY2 = -1;
		cameraShake = 0;
		delayTimer = 0;
		level = 0;
		scrollX = 0;
		scrollY = 0;
		if (!Score.gameOver) {
			Score.bonusCount = 5;
		}
		currentScript = null;
		clearSavedObjects();
		for (int i = 0; i < Score.keyTable.length; i++) {
			Score.keyTable[i] = 0;
		}
		for (int i = 0; i < Score.initializedLevels.length; i++) {
			Score.initializedLevels[i] = 0;
			Score.dirtyLevels[i] = 0;
		}
		for (int i = 0; i < Score.attemptCounts.length; i++) {
			Score.attemptCounts[i] = 0;
		}
		Score.bonusScore = 0;
		Score.selectedIndex = 0;
		Score.completions = 0;
		gameOver = false;
		dirty3 = false;
		menuActive = false;
		Sprite.alarmActive = false;
		Sprite.noTargetIndex = -1;
		blocked = false;
		savedSelections[0] = 0;
	}

	/**
	 * Changes the sub-screen of state 18 and runs its setup. 102 switches at once; 103 and 106
	 * switch after their setup; 107 builds its level list; 101 after 102 adds two widgets. Any
	 * other target from a scene other than 102, 103, 105 and 107 starts a fade (bannerY 202) and
	 * leaves currentScene unchanged for updateFade to finish.
	 */
	public static void setScreen(int screen) {
		cursorY2 = currentScene;
		cameraShake = screen;
		if (screen != 102) {
			if (cameraShake == 103) {
				currentScene = cameraShake;
				activeActor.state = 0;
				activeActor.setFacing(Sprite.facingDirection, 0);
				return;
			}
			if (cameraShake == 106) {
				currentScene = cameraShake;
				if (sprites[0] == null) {
					openResource("/7");
					sprites[0] = createSprite(0, 1, true, false);
					closeResource();
				}
				// Scene 106 shows string 456, marks the game as finished and clears the
				// in-progress flag in the save.
				text = getLocalizedString(456);
				textLines = sprites[120].measure(text, 230, 0);
				readSaveData(false, true, false);
				gameFinished = true;
				hasSave = false;
				writeSaveData(false);
				return;
			}
			if (cameraShake != 105) {
				if (cameraShake == 101 && cursorY2 == 102) {
					addWidget(0, 0, 50, 40, 201);
					addWidget(150, 0, 90, 50, 202);
				} else if (cameraShake == 107) {
					// Scene 107 reads level block 2 into Score.dirtyLevels, prepares the arrows
					// and lists the levels to offer.
					readSaveData(false, false, true);
					if (sprites[117] == null) {
						openResource("/4");
						sprites[117] = createSprite(3, 3, false, false);
						closeResource();
					}
					if (selectorTop == null) {
						Game.selectorTop = new Animation(Game.sprites[117], 0, 0);
					}
					if (selectorBottom == null) {
						Game.selectorBottom = new Animation(Game.sprites[117], 0, 0);
					}
					Game.selectorBottom.play(1, -1);
					Game.selectorBottom.setPosition(0x78, 0xf8);
					Game.selectorTop.play(0, -1);
					Game.selectorTop.setPosition(0x78, 0x3a);
					if (blocked) {
						clearWidgets();
						addWidget(0, 0, 240, 297, 213);
						addWidget(0, 0, 50, 40, 201);
					}
					ammoCounts = new int[LevelTable.levelTable.length];
					coinsCollected = 0;
					for (int i = 0; i < LevelTable.levelTable.length; i++) {
						// The flag test reduces to bit 4 alone, since (bit8 or bit4) and (not bit8
						// or bit4) equals bit4. A level is therefore listed when it lacks bit 4
						// and its column 7 value is below the current level.
						if (((((Score.getInitialized(i) & 8) != 0) || ((Score.getInitialized(i) & 4) != 0)) && ((Score.getInitialized(i) & 8) != 8 || (Score.getInitialized(i) & 4) == 4)) || LevelTable.levelTable[i][7] >= level) {
							continue;
						}
						ammoCounts[coinsCollected] = i;
						coinsCollected++;
					}
					int last;
					// flashTicks becomes the last index of the list (0 for one entry), and
					// bonusCounter is clamped into that range.
					if (coinsCollected > 0 && coinsCollected < 2) {
						last = 0;
					} else {
						last = coinsCollected - 1;
					}
					flashTicks = last;
					if (bonusCounter > flashTicks) {
						bonusCounter = flashTicks;
					}
					if (bonusCounter < 0) {
						bonusCounter = 0;
					}
					menuReady = true;
				} else if (cursorY2 != 102 && cursorY2 != 103 && cursorY2 != 107 && cursorY2 != 105) {
					// start fading out; the screen switches once the fade is done
					bannerY = 202;
					alpha = 0;
					if (cursorY2 == 101) {
						menuActive = true;
					}
					return;
				}
			}
		}
		currentScene = cameraShake;
	}

	/**
	 * Steps the fade once per update and returns true once the scene may go on. Phase 202 raises
	 * alpha by 51 a frame, five frames from 0 to 255; at full cover it shows scene 106 when level
	 * passed 6 or, if menuActive, tears the level down and reloads it through the loader. Phase
	 * 200 lowers alpha the same way and then becomes 201. Any other phase returns true.
	 */
	private static boolean updateFade() {
		if (bannerY == 202) {
			if (alpha == 255) {
				// A level above 6 switches to scene 106, and level is capped at 6.
				if (level > 6) {
					setScreen(106);
					level = 6;
				} else if (menuActive) {
					clearScripts();
					clearCinematics();
					Animation.releaseLayer(0);
					Animation.releaseLayer(1);
					Animation.releaseLayer(2);
					Animation.releaseLayer(3);
					sprites[122].release();
					sprites[122] = null;
					resetSlots();
					processSprites();
					scrollX = 0;
					scrollY = 0;
					loadSteps = gameSteps;
					pendingState = 18;
					setScreen(105);
					menuActive = false;
					setKey(4);
				}
				return true;
			}
			alpha = (alpha += 51) > 255 ? 255 : alpha;
			return false;
		} else if (bannerY == 200) {
			if (alpha != 0) {
				alpha = (alpha -= 51) < 0 ? 0 : alpha;
				return false;
			} else {
				bannerY = 201;
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Starts cinematic i from frame 0, marks it running and puts the camera in mode 1. Each
	 * track's read position, kept in its last two bytes, is set to the first event: 4 after a
	 * camera track's header, 6 after a header that carries an entity key (types 2 and 3). Type 1
	 * tracks set creditsFromGame while they run; type 2 tracks flag their entity with 512.
	 */
	private static void startScript(int i) {
		byte[][] movement = mapData[i];
		collisionTable[i] = 0;
		paletteData[i] |= 1;
		cinematicLoaded = true;
		delayTimer = 1;
		activeActor.state = 0;
		for (int k = 0; k < movement.length; k++) {
			byte[] d = movement[k];
			int byteLength = 4;
			switch (d[0]) {
			case 1:
				creditsFromGame = true;
				break;
			case 2:
				Sprite e = findScriptByKey(Game.getShort(d, 2));
				e.flags |= 512;
				byteLength = 6;
				break;
			case 3:
				int eid = Game.getShort(d, 2);
				if ((paletteData[i] & 2) == 0) {
					if (eid >= Game.sprites.length || Game.sprites[eid] == null) {
						new StringBuffer().append("Error, can not find sprite id: ").append(eid);
					}
					Game.putShort(d, 2, (short) ((Sprite) null).serial);
				}
				byteLength = 6;
				break;
			}
			// the last two bytes of a track hold its read position
			Game.putShort(d, d.length - 2, (short) byteLength);
		}
	}

	/**
	 * Advances every running cinematic by one frame and returns how many running ones lack bit 2.
	 * Each track scans its events from the saved read position; a move command in an event at or
	 * after this frame sets the target and ends the scan. The camera or entity then covers (target
	 * - now) / (frames left + 1): from 0 to 90 with the target 3 frames ahead, it moves 22, 22, 23
	 * and 23.
	 */
	private static int updateScripts() {
		int playerActive = 0;
		for (int i = 0; i < animTable.length; i++) {
			if (collisionTable[i] >= 0) {
				if ((paletteData[i] & 2) == 0) {
					playerActive++;
				}
				boolean finished = true;
				byte[][] movement = mapData[i];
				int frame = collisionTable[i]++;
				for (int k = 0; k < movement.length; k++) {
					byte[] d = movement[k];
					Sprite e = null;
					switch (d[0]) {
					case 2:
					case 3:
						// Entity tracks skip the frame when their entity is gone; on frame 0 they
						// clear the entity's flag 4.
						if ((e = findScriptByKey(Game.getShort(d, 2))) != null) {
							e.flags |= 512;
							if (frame == 0) {
								e.flags &= -5;
							}
							break;
						}
						continue;
					}
					int mi = Game.getShort(d, d.length - 2);
					int movLen = d.length - 2;
					int nx = 0;
					int ny = 0;
					int ni = -1;
					while (mi < movLen) {
						int fi = Game.getShort(d, mi);
						if (frame < fi) {
							finished = false;
							// The read position moves to an event on the frame before it is due,
							// so later frames do not rescan the events already passed.
							if (frame + 1 == fi) {
								Game.putShort(d, d.length - 2, (short) mi);
							}
						}
						mi += 2;
						boolean breakOut = false;
						int commandLen = d[mi++];
						for (int j = 0; j < commandLen; j++) {
							int command = d[mi++] & 0xff;
							switch (command) {
							case 11:
							case 12:
							case 21:
							case 31:
							case 41:
								int dx = Game.getShort(d, mi);
								mi += 2;
								int dy = Game.getShort(d, mi);
								mi += 2;
								if (fi >= frame) {
									nx = dx;
									ny = dy;
									// Command 12 gives a screen-centre position, so 120 and 148
									// are taken off to get a top-left.
									if (command == 12) {
										nx -= 120;
										ny -= 148;
									}
									ni = fi;
									breakOut = true;
								}
								break;
							case 22:
							case 42:
								int af = d[mi++] & 0xff;
								if (fi == frame && af != e.sprite.getAnimation()) {
									e.sprite.play(af, -1);
								}
								break;
							case 23:
							case 43:
								mi += 4;
								break;
							case 24:
							case 44:
								mi += 4;
								break;
							case 32:
								mi += 2;
								// Command 32 turns on the black bars that paintState draws in
								// scene 101.
								fadingOut = true;
								break;
							case 34:
								int anime = Game.getShort(d, mi);
								mi += 2;
								short val = Game.getShort(d, mi);
								mi += 2;
								// Command 34 names an entity and gives 0 to resume it or 1 to stop
								// it.
								if (fi == frame) {
									switch (val) {
									case 0:
										if ((e = findScriptByKey(anime)) != null) {
											e.setStopped(false);
										}
										break;
									case 1:
										if ((e = findScriptByKey(anime)) != null) {
											e.setStopped(true);
										}
										break;
									}
								}
								break;
							case 37:
								int moveTo = Game.getShort(d, mi);
								if (fi == frame) {
									playMusic(moveTo);
								}
								mi += 2;
								break;
							case 39:
								mi += 2;
								mi += 2;
								mi += 2;
								break;
							case 101:
								int sceneId = Game.getShort(d, mi);
								mi += 2;
								int paletteIndex = Game.getShort(d, mi);
								mi += 2;
								// Command 101 switches to scene 103 and enters scripted scene
								// sceneId with paletteIndex.
								if (fi == frame) {
									setScreen(103);
									ScriptedScene.enterScene(sceneId, paletteIndex, -1);
								}
								break;
							case 102:
								int help = d[mi++] & 0xff;
								int bg = d[mi++] & 0xff;
								// Command 102 sets the level and the fade colour (white for 1,
								// otherwise black). helpShown makes the end of this cinematic call
								// setScreen(101), which fades out and then reloads at the new
								// level, or shows scene 106 once the level is above 6.
								if (fi == frame) {
									Game.level = help;
									Game.helpShown = true;
									if (bg == 1) {
										Game.fadeColorRgb = 0xffffff;
									} else {
										Game.fadeColorRgb = 0;
									}
								}
								break;
							case 103:
								int sid = d[mi++] & 0xff;
								if (fi == frame) {
									playMusic(sid);
								}
								break;
							case 104:
								int max = d[mi++] & 0xff;
								if (fi == frame) {
									Sprite.noTargetIndex = max;
								}
								break;
							case 105:
								int off = d[mi++] & 0xff;
								// Command 105 starts a darkening that paintState ramps in and out
								// over off frames each way.
								if (fi == frame) {
									Game.animOffset = off;
									Game.effectPending = true;
									Game.alpha = 0;
									ScriptedScene.heldPiece = 0;
								}
								break;
							}
						}
						if (!breakOut) {
							continue;
						}
						if (frame == fi && mi < movLen) {
							finished = false;
							int nextFrame = Game.getShort(d, mi);
							if (frame + 1 == nextFrame) {
								Game.putShort(d, d.length - 2, (short) mi);
							}
						}
						break;
					}
					// Camera tracks move the scroll position. Entity tracks move their entity in
					// 8-bit fixed point, and for the active actor the new position is pushed onto
					// the five-entry trail.
					if (d[0] == 1) {
						delayTimer = 1;
						if (ni >= 0) {
							nx = (nx - scrollX) / ((ni - frame) + 1);
							ny = (ny - scrollY) / ((ni - frame) + 1);
							scrollX += nx;
							scrollY += ny;
							scrollX = clamp(scrollX, 0, maxX);
							scrollY = clamp(scrollY, 0, bulletCount);
						}
					} else if (e != null && ni >= 0) {
						nx <<= 8;
						ny <<= 8;
						e.posX += (nx - e.posX) / ((ni - frame) + 1);
						e.posY += (ny - e.posY) / ((ni - frame) + 1);
						if (e == activeActor) {
							Sprite.facingDirection = Sprite.facingOf(activeActor.sprite.getAnimation());
							for (int j = 4; j > 0; j--) {
								Sprite.trailX[j] = Sprite.trailX[j - 1];
								Sprite.trailY[j] = Sprite.trailY[j - 1];
								Sprite.trailFacing[j] = Sprite.trailFacing[j - 1];
							}
							Sprite.trailX[0] = e.posX;
							Sprite.trailY[0] = e.posY;
							Sprite.trailFacing[0] = Sprite.facingDirection;
						}
					}
				}
				// A finished cinematic is marked done (-2 and bit 4) and stops blocking updates.
				// The widget with exactly those bounds values is removed, and the camera mode and
				// the entity flags its tracks set are released. With bit 2 it starts again at
				// once.
				if (finished) {
					if (collisionTable[i] >= 0) {
						fadingOut = false;
						effectPending = false;
						byte[][] movement2 = mapData[i];
						collisionTable[i] = -2;
						paletteData[i] |= 4;
						paletteData[i] = (byte) (paletteData[i] & -2);
						cinematicLoaded = false;
						for (int k2 = widgets.size() - 1; k2 >= 0; k2--) {
							KeyInput key = (KeyInput) widgets.elementAt(k2);
							if (key.bottom == 173 && key.right == 257 && key.top == 67 && key.left == 40) {
								widgets.removeElementAt(k2);
								break;
							}
						}
						if (helpShown) {
							helpShown = false;
							setScreen(101);
						}
						delayTimer = 0;
						creditsFromGame = false;
						for (int k2 = 0; k2 < movement2.length; k2++) {
							byte[] d2 = movement2[k2];
							Sprite e2 = null;
							switch (d2[0]) {
							case 1:
								creditsFromGame = false;
								break;
							case 2:
								e2 = findScriptByKey(Game.getShort(d2, 2));
								e2.flags &= -513;
								break;
							}
						}
					}
					if ((paletteData[i] & 2) != 0) {
						startScript(i);
					}
				}
			}
		}
		return playerActive;
	}

	/**
	 * Starts the first cinematic whose id matches and that is not running; its counter is -1 or
	 * -2, so a finished one can play again. Id 257 also plays track 31. Returns null in every
	 * case.
	 */
	public static Sprite triggerScript(int id) {
		if (id > 0) {
			int first = 0;
			while (first < animTable.length && animTable[first] != id) {
				first++;
			}
			if (first < animTable.length && collisionTable[first] < 0) {
				if (id == 257) {
					playMusic(31);
				}
				startScript(first);
			}
		}
		return null;
	}

    /**
     * Parses entry 1: a count byte, then for each cinematic an id short, a track count byte and
     * two skipped bytes; for each track a type byte, one skipped byte, a 2-byte key for types 2
     * and 3, an event count short and the events (time short, command count byte, commands).
     * Commands are only skipped here by the size of their parameters. Each track's bytes are
     * copied with two spare bytes, and the largest event time becomes the cinematic's length.
     */
    private static void loadCinematics(byte[] data) {
        int pos = 0;
        short numCinematics;
        mapData = new byte[numCinematics = (short) data[pos++]][][];
        animTable = new short[numCinematics];
        spriteTable = new short[numCinematics];
        for (int idx = 0; idx < numCinematics; idx++) {
            short dur = 0;
            animTable[idx] = getShort(data, pos);
            pos += 2;
            int numTracks = data[pos++];
            pos += 2;
            mapData[idx] = new byte[numTracks][];
            for (int track = 0; track < numTracks; track++) {
                int start = pos;
                int type = data[pos++];
                pos++;
                switch (type) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        short anim = getShort(data, pos);
                        pos += 2;
                        fadeStep = (int) (fadeStep | 1L << anim);
                        break;
                }
                short numEvents = getShort(data, pos);
                pos += 2;
                for (int e = 0; e < numEvents; e++) {
                    short time = getShort(data, pos);
                    pos += 2;
                    if (time > dur) {
                        dur = time;
                    }
                    int numParams = data[pos++];
                    for (int p = 0; p < numParams; p++) {
                        // Only the size of each command's parameters matters here
                        int cmd = data[pos++] & 255;
                        switch (cmd) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 4;
                                break;
                            case 101:
                                pos += 4;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                pos += 4;
                                break;
                            case 32:
                            case 102:
                                pos += 2;
                                break;
                            case 34:
                            case 38:
                                pos += 4;
                                break;
                            case 35:
                            case 39:
                                pos += 6;
                                break;
                            case 36:
                                pos += 2;
                                pos += 6;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 22:
                            case 42:
                            case 103:
                            case 104:
                            case 105:
                                pos++;
                                break;
                        }
                    }
                }
                int len = pos - start;
                mapData[idx][track] = new byte[len + 2];
                System.arraycopy(data, start, mapData[idx][track], 0, len);
            }
            spriteTable[idx] = dur;
        }
        // Every cinematic starts idle (-1).
        collisionTable = new short[numCinematics];
        for (int c = 0; c < collisionTable.length; c++) {
            collisionTable[c] = -1;
        }
        paletteData = new byte[numCinematics];
    }

    /**
     * Drops the cinematic tables. collisionTable is kept, and loadCinematics replaces it.
     */
    private static void clearCinematics() {
        mapData = null;
        animTable = null;
        spriteTable = null;
        paletteData = null;
        cinematicLoaded = false;
    }

    private static void updateCamera() {
        // Mode 0 eases towards the actor 8 pixels a frame on each axis once it is 8 or more away,
        // and does not move for smaller gaps.
        switch (delayTimer) {
            case 0:
                setTargetFromScreen(activeActor.posX, activeActor.posY);
                int dx = cameraX3 - scrollX;
                int dy = cameraY2 - scrollY;
                if (dx <= -8) {
                    cursorY3 = -8;
                } else if (dx >= 8) {
                    cursorY3 = 8;
                } else {
                    cursorY3 = 0;
                }
                if (dy <= -8) {
                    distance = -8;
                } else if (dy >= 8) {
                    distance = 8;
                } else {
                    distance = 0;
                }
                scrollX += cursorY3;
                scrollY += distance;
                break;
            // Mode 1 jumps to the actor every frame unless cameraFrozen is set.
            case 1:
                if (cameraFrozen) break;
                setTargetFromScreen(activeActor.posX, activeActor.posY);
                cursorY3 = cameraX3 - scrollX;
                distance = cameraY2 - scrollY;
                scrollX += cursorY3;
                scrollY += distance;
                break;
            // Mode 2 snaps straight to the actor when snapCameraPending is set and falls back to
            // mode 0. Otherwise it waits for the player's animation 11 to end and for
            // cooldownTicks, then moves back towards dragDeltaY and lockY until within 8 pixels.
            case 2: {
                if (snapCameraPending) {
                    setTargetFromScreen(activeActor.posX, activeActor.posY);
                    cursorY3 = 0;
                    distance = cameraY2 - scrollY;
                    scrollX = cameraX3;
                    scrollY = cameraY2;
                    snapCameraPending = false;
                    delayTimer = 0;
                    break;
                }
                if (Sprite.player.sprite.getAnimation() == 11) {
                    if (!Sprite.player.sprite.isDone()) return;
                    Sprite.player.sprite.play(9, -1);
                }
                if (cooldownTicks > 0) {
                    --cooldownTicks;
                    if (cooldownTicks == 0) {
                        Game.playMusic(27);
                    }
                    return;
                }
                boolean moveX = Math.abs(scrollX - dragDeltaY) >= 8 && cursorY3 != 0;
                boolean moveY = Math.abs(scrollY - lockY) >= 8 && distance != 0;
                if (!moveX && !moveY) {
                    delayTimer = 0;
                    return;
                }
                if (moveX) {
                    scrollX += cursorY3;
                }
                if (moveY) {
                    scrollY += distance;
                }
                break;
            }
            // Mode 3 pans at the set speed until within 16 pixels of the target, then plays the
            // player's animation 11, reverses the speed and enters mode 2.
            case 3: {
                boolean moveX = Math.abs(cameraX3 - scrollX) >= 16 && cursorY3 != 0;
                boolean moveY = Math.abs(cameraY2 - scrollY) >= 16 && distance != 0;
                if (!moveX && !moveY) {
                    Sprite.player.sprite.play(11, 1);
                    Game.playMusic(32);
                    cooldownTicks = 6;
                    cursorY3 = -cursorY3;
                    distance = -distance;
                    delayTimer = 2;
                    return;
                }
                if (moveX) {
                    scrollX += cursorY3;
                }
                if (moveY) {
                    scrollY += distance;
                }
                break;
            }
        }
        // Whatever the mode, the camera is clamped to the level and layers 0 and 3 scroll with it.
        scrollX = clamp(scrollX, 0, maxX);
        scrollY = clamp(scrollY, 0, bulletCount);
        Animation.setLayerScroll(0, scrollX, scrollY);
        Animation.setLayerScroll(3, scrollX, scrollY);
        Animation.refreshLayer(0);
        Animation.refreshLayer(1);
        Sprite.drawAll(true);
    }

    public static int getPointerWorldX() {
        return scrollX + pointerX;
    }

    public static int getPointerWorldY() {
        return scrollY + pointerY;
    }

    /**
     * Turns an 8-bit fixed-point world position into a camera top-left that centres it at (120,
     * 148): (400 << 8, 200 << 8) gives (280, 52), then clamped to the level.
     */
    static void setTargetFromScreen(int screenX, int screenY) {
        cameraX3 = fromFixed(screenX);
        cameraY2 = fromFixed(screenY);
        cameraX3 -= 120;
        cameraY2 -= 148;
        cameraX3 = clamp(cameraX3, 0, maxX);
        cameraY2 = clamp(cameraY2, 0, bulletCount);
    }

    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * State 21 gets raw pointer events. Elsewhere a press stores the point, clears key state and
     * sets activePopup to the topmost widget under it, with keySoftRight, which run() copies to
     * hasSpecialItem.
     */
    protected final void pointerPressed(int x, int y) {
        if (state == 21) {
            DialogScreen.onPointerPressed(x, y);
            return;
        }
        fireHeld = false;
        backgroundDirty = false;
        hasSeenIntro = true;
        menuWidth = x;
        menuHeight = y;
        pointerX = x;
        pointerY = y;
        clearKeyState();
        for (int i = widgets.size() - 1; i >= 0; i--) {
            KeyInput zone = (KeyInput) widgets.elementAt(i);
            if (zone.contains(x, y)) {
                activePopup = zone;
                keySoftRight = true;
                break;
            }
        }
    }

    /**
     * Sets fireHeld, which run() turns into aboutShown for one frame. activePopup becomes the
     * widget under the release, so a tap counts where the finger lifted.
     */
    protected final void pointerReleased(int x, int y) {
        if (state == 21) {
            DialogScreen.onPointerReleased(x, y);
            return;
        }
        pointerX = x;
        pointerY = y;
        keySoftRight = false;
        backgroundDirty = false;
        hasSeenIntro = false;
        fireHeld = true;
        clearKeyState();
        activePopup = null;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            KeyInput zone = (KeyInput) widgets.elementAt(i);
            if (zone.contains(x, y)) {
                activePopup = zone;
                break;
            }
        }
    }

    /**
     * Sets backgroundDirty, which run() copies to hasBonus, and tracks the widget under the
     * finger.
     */
    protected final void pointerDragged(int x, int y) {
        if (state == 21) {
            DialogScreen.onPointerDragged(x, y);
            return;
        }
        fireHeld = false;
        backgroundDirty = true;
        clearKeyState();
        pointerX = x;
        pointerY = y;
        for (int i = widgets.size() - 1; i >= 0; i--) {
            KeyInput zone = (KeyInput) widgets.elementAt(i);
            if (zone.contains(x, y)) {
                activePopup = zone;
                break;
            }
        }
    }

    /**
     * Appends a touch area. activePopup is cleared so that an old hit does not carry over into the
     * new set.
     */
    public static void addWidget(int left, int top, int width, int height, int popup) {
        KeyInput i = new KeyInput(left, top, width, height, popup);
        widgets.addElement(i);
        activePopup = null;
    }

    /**
     * Removes every touch area. Outside state 20 this also sets visibleRows to 0, so a menu built
     * before this call has to set its rows again.
     */
    public static void clearWidgets() {
        widgets.removeAllElements();
        System.gc();
        if (state != 20) {
            visibleRows = 0;
        }
        activePopup = null;
    }

    /**
     * Forgets this frame's tap and press so that they are handled only once.
     */
    public static void resetPointerState() {
        aboutShown = false;
        hasSpecialItem = false;
        hasBonus = false;
        activePopup = null;
    }

    /**
     * State 8 lists the seven level packs with visibleRows as the cursor. Entering replaces the
     * save with a blank one. Up and down wrap (0 up gives 6), confirm or a tap loads that level
     * through the loader, and key 19 returns to state 6.
     */
    private static void handleMenuStage(int stage) {
        if (stage == 0) {
            visibleRows = 0;
            Game.setSoftKeys(2, 0, false);
            menuPhase = 1;
            menuTick = 0;
            needsRedraw = true;
            saveData = null;
            createSaveData();
        }
        if (stage == 3) {
            savedSelections[2] = visibleRows;
        }
        if (stage == 1) {
            int key = findReleasedKey();
            // A tap on widget n selects row n and acts as a confirm.
            if (aboutShown && activePopup != null && activePopup.id < levelChoices.length) {
                visibleRows = activePopup.id;
                resetPointerState();
                key = 5;
                Animation.resetLayer(0);
            }
            if (key == 8 || key == 1) {
                visibleRows = (visibleRows - 1 + levelChoices.length) % levelChoices.length;
            }
            if (key == 14 || key == 2) {
                visibleRows = (visibleRows + 1) % levelChoices.length;
            }
            if ((key == 18 || key == 11 || key == 5) && visibleRows >= 0) {
                level = visibleRows;
                Game.currentScene = 101;
                Game.clearScripts();
                Game.clearCinematics();
                Game.scrollX = 0;
                Game.scrollY = 0;
                Game.loadSteps = gameSteps;
                Game.pendingState = 18;
                Game.setKey(4);
            }
            if (key == 19) {
                transitionMode = 4;
                Game.pendingState = 6;
            }
            Game.processPendingAction(true);
        }
        if (stage == 2) {
            Game.drawBackground(graphics);
            setClip(0, 0, 240, 297);
            // Seven rows 35 apart start at 168 - 7 * 17 = 49; the cursor row gets a red box behind
            // it.
            sprites[121].drawString(graphics, getSlotString(78), 120, 60, 17);
            int startY = 168 - levelChoices.length * 17;
            sprites[121].setStyle(0);
            for (int i = 0; i < levelChoices.length; ++i) {
                if (i == visibleRows) {
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(80, startY + i * 35 - 9, 80, 20);
                }
                sprites[121].drawString(graphics, (getSlotString(46) + (i + 1)).toUpperCase(), 120, startY + i * 35, 17);
            }
            needsRedraw = false;
        }
    }

    /**
     * State 12 lists completed levels (bit 4 of Score.getLevelFlags) as a three-row carousel and
     * opens a detail view (debugDraw set) where left and right choose between two buttons.
     * cellColors collects the level indexes and frameCounterTotal counts them, starting from the 0
     * that state 6 set; lastScore holds the last index.
     */
    private static void handleLevelSelectStage(int stage) {
        if (stage == 0) {
            if (selectorTop == null) {
                selectorTop = new Animation(sprites[117], 0, 0);
            }
            if (selectorBottom == null) {
                selectorBottom = new Animation(sprites[117], 0, 0);
            }
            selectorBottom.play(1, -1);
            selectorTop.play(0, -1);
            if (backAnimation == null) {
                backAnimation = new Animation(sprites[117], 0, 0);
            }
            cellColors = new int[LevelTable.levelTable.length];
            Game.readSaveData(false, false, true);
            for (int i = 0; i < LevelTable.levelTable.length; i++) {
                if ((Score.getLevelFlags(i) & 4) != 0) {
                    cellColors[frameCounterTotal] = i;
                    frameCounterTotal++;
                }
            }
            // One entry gives 0; more give the count minus one.
            lastScore = frameCounterTotal > 0 && frameCounterTotal < 2 ? 0 : frameCounterTotal - 1;
            idleTicks2 = 0;
            scrollSpeed = 0;
            Game.setSoftKeys(2, -1, false);
            touchReleased = true;
            pauseRequested = false;
        }
        if (stage == 1) {
            // Widgets are rebuilt only when touchReleased asks for it, after entering the state or
            // switching view.
            if (touchReleased) {
                Game.addWidget(0, 0, 240, 297, 213);
                Game.setSoftKeys(2, 0, false);
                Game.addWidget(0, 257, 62, 40, 202);
                if (!debugDraw) {
                    if (frameCounterTotal > 0) {
                        for (int i = 0; i < 3; i++) {
                            Game.addWidget(14, 83 + i * 50, 480, 40, i);
                        }
                        Game.addWidget(90, 43, 60, 30, 203);
                        Game.addWidget(90, 233, 60, 30, 204);
                    }
                } else {
                    Game.addWidget(130, 178, 125, 82, 354);
                    Game.addWidget(65, 178, 125, 82, 309);
                }
                touchReleased = false;
            }
            int keyConsumed = findReleasedKey();
            if (aboutShown && activePopup != null && activePopup.id == 202 && !backTouched) {
                backTouched = true;
                backAnimation = new Animation(sprites[117], 0, 0);
                backAnimation.play(6, 1);
                resetPointerState();
            }
            if (backTouched && backAnimation != null) {
                backAnimation.update(frameDelta);
            }
            if (!debugDraw) {
                if (selectorTop != null) {
                    selectorTop.setPosition(120, 58);
                    selectorTop.update(frameDelta);
                }
                if (selectorBottom != null) {
                    selectorBottom.setPosition(120, 248);
                    selectorBottom.update(frameDelta);
                }
                // A row tap plays a highlight animation, and the detail view opens when the
                // animation ends.
                if (aboutShown && activePopup != null && activePopup.id < 3 && !creditsFromGame) {
                    if (idleTicks2 != lastScore || frameCounterTotal % 3 == 0 || activePopup.id < frameCounterTotal % 3) {
                        creditsFromGame = true;
                        scrollSpeed = activePopup.id;
                        levelSelectAnim = new Animation(sprites[0], 0, 0);
                        levelSelectAnim.play(47, 1);
                        levelSelectAnim.setPosition(14, 83 + activePopup.id * 50);
                        resetPointerState();
                    } else {
                        return;
                    }
                } else if (aboutShown && activePopup != null && activePopup.id == 203 && !hintVisible && idleTicks2 > 0) {
                    hintVisible = true;
                    backgroundAnim = new Animation(sprites[117], 0, 0);
                    backgroundAnim.play(9, 1);
                    backgroundAnim.setPosition(120, 58);
                    resetPointerState();
                } else if (aboutShown && activePopup != null && activePopup.id == 204 && !bossDefeated && idleTicks2 < lastScore) {
                    bossDefeated = true;
                    aboutAnim = new Animation(sprites[117], 0, 0);
                    aboutAnim.play(10, 1);
                    aboutAnim.setPosition(120, 248);
                    resetPointerState();
                }
                if (hintVisible && backgroundAnim != null) {
                    backgroundAnim.update(frameDelta);
                }
                if (bossDefeated && aboutAnim != null) {
                    aboutAnim.update(frameDelta);
                }
                if (creditsFromGame && levelSelectAnim != null) {
                    levelSelectAnim.update(frameDelta);
                }
                if (keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18 || (creditsFromGame && levelSelectAnim != null && levelSelectAnim.isDone())) {
                    creditsFromGame = false;
                    levelSelectAnim = null;
                    resetPointerState();
                    debugDraw = true;
                    touchReleased = true;
                    bossActive = false;
                }
                if (keyConsumed == 19 || (aboutShown && activePopup != null && activePopup.id == 202)) {
                    gameOver = false;
                    transitionMode = 4;
                    backTouched = false;
                    backAnimation = null;
                    pendingState = 6;
                }
                // Up and down rotate the carousel: with 5 entries, going up from 0 gives (0 - 1 +
                // 5) % 5 = 4. A two-entry list allows one step each way, tracked by
                // pauseRequested.
                if ((keyConsumed == 8 || keyConsumed == 1) && (lastScore >= 2 || pauseRequested)) {
                    int barIdx = idleTicks2 - 1;
                    idleTicks2 = (barIdx + lastScore + 1) % (lastScore + 1);
                    pauseRequested = !pauseRequested;
                }
                if ((keyConsumed == 14 || keyConsumed == 2) && (lastScore >= 2 || !pauseRequested)) {
                    int barIdx = idleTicks2 + 1;
                    idleTicks2 = (barIdx + lastScore + 1) % (lastScore + 1);
                    pauseRequested = !pauseRequested;
                }
            } else {
                if (keyConsumed == 10 || keyConsumed == 3 || keyConsumed == 12 || keyConsumed == 4) {
                    // Left and right switch the focused button.
                    bossActive = !bossActive;
                }
                if ((keyConsumed == 19 || ((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && !bossActive) || (aboutShown && activePopup != null && activePopup.id == 354)) {
                    if (dialogVisible) {
                        coinPanel.update(frameDelta);
                    }
                }
                if (confirmVisible) {
                    confirmSprite.update(frameDelta);
                }
                // Confirm on the left button (bossActive false), or the end of the confirm
                // animation, returns to the list.
                if (((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && !bossActive || (confirmVisible && confirmSprite != null && confirmSprite.isDone())) {
                    debugDraw = false;
                    confirmVisible = false;
                    confirmSprite = null;
                    touchReleased = true;
                }
                // Confirm on the right button, or a tap on widget 309 for a completed level,
                // replays that level in scene 102 using the short step list.
                if (((keyConsumed == 11 || keyConsumed == 5 || keyConsumed == 18)) && bossActive || (aboutShown && activePopup != null && activePopup.id == 309 && (Score.getInitialized(cellColors[idleTicks2 + scrollSpeed]) & 4) != 0)) {
                    Game.transitionMode = 1;
                    Game.pendingState = 18;
                    Game.loadSteps = pauseMenuItemsShort;
                    gameOver = true;
                    dialogVisible = false;
                    coinPanel = null;
                    Score.loadLevel(cellColors[idleTicks2 + scrollSpeed] , null , null );
                    Game.setScreen(102);
                }
                if (keyConsumed == 19 || (aboutShown && activePopup != null && activePopup.id == 202)) {
                    debugDraw = false;
                    touchReleased = true;
                    backTouched = false;
                    backAnimation = null;
                }
            }
            Game.processPendingAction(true);
        }
        if (stage == 2) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                sprites[0].drawFrame(graphics, 147, 120, 0, 0);
            }
            if (!debugDraw) {
                drawCenteredLabel(70, 0);
                // Rows -1, 0 and 1 show entry (idleTicks2 + row) modulo the count. A one-entry
                // list shows only the middle row, and a two-entry list hides one outer row
                // depending on pauseRequested.
                for (int i = -1; i < 2; ++i) {
                    if (lastScore == 0 && i != 0) {
                        continue;
                    }
                    if (lastScore == 1 && (pauseRequested && i == 1 || !pauseRequested && i == -1)) {
                        continue;
                    }
                    sprites[0].drawFrame(graphics, i != scrollSpeed ? 148 : 149, 14, 83 + (i + 1) * 50, 0);
                    drawText(120, i != scrollSpeed ? 2 : 3, getSlotString(287 + cellColors[(idleTicks2 + i + (lastScore + 1)) % (lastScore + 1)]), 126, 91 + (i + 1) * 50, 17);
                    drawText(121, i != scrollSpeed ? 0 : 2, new StringBuffer().append("").append(cellColors[(idleTicks2 + i + (lastScore + 1)) % (lastScore + 1)] + 1).toString(), 24, 96 + (i + 1) * 50, 17);
                }
                if (lastScore > 0 && (lastScore >= 2 || pauseRequested)) {
                    if (hintVisible && backgroundAnim != null) {
                        backgroundAnim.draw();
                    } else if ((hasSpecialItem || hasBonus) && activePopup != null && activePopup.id == 203) {
                        sprites[117].drawFrame(graphics, 3, 120, 58, 0);
                    } else {
                        selectorTop.draw();
                    }
                }
                if (lastScore > 0 && (lastScore >= 2 || !pauseRequested)) {
                    if (bossDefeated && aboutAnim != null) {
                        aboutAnim.draw();
                    } else if ((hasSpecialItem || hasBonus) && activePopup != null && activePopup.id == 204) {
                        sprites[117].drawFrame(graphics, 5, 120, 248, 0);
                    } else {
                        selectorBottom.draw();
                    }
                }
            } else {
                sprites[117].drawFrame(graphics, 14, 120, 45, 0);
                sprites[117].drawFrame(graphics, 15, 120, 160, 0);
                if ((Score.getLevelFlags(cellColors[idleTicks2 + scrollSpeed]) & 4) != 0) {
                    if (bossActive) {
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 0x200L) != 0L ? 151 : 150, 65, 178, 0);
                    } else {
                        sprites[0].drawFrame(graphics, 150, 65, 178, 0);
                    }
                    if (dialogVisible && coinPanel != null) {
                        coinPanel.draw();
                    }
                }
                if (!bossActive) {
                    sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 0x200L) != 0L ? 153 : 152, 130, 178, 0);
                } else {
                    sprites[0].drawFrame(graphics, 152, 130, 178, 0);
                }
                if (confirmVisible && confirmSprite != null) {
                    confirmSprite.draw();
                }
                int i = cellColors[idleTicks2 + scrollSpeed];
                int it = LevelTable.levelTable[i][7];
                int h = sprites[121].getLineHeight();
                // String 4096 + 12 * level (table 2, string 12 * level) is parsed as a number,
                // shown as two digits, and picks the name string 286 plus that number.
                int dt = Integer.parseInt(getSlotString(4096 + i * 12));
                drawText(121, 1, getSlotString(106 + (it << 1)), 120, 148 - (h << 1) - 10 - 30, 3);
                drawText(121, 0, new StringBuffer().append(getSlotString(122)).append(" ").append(getSlotString(123)).append("").append(dt < 10 ? 0 : dt / 10 % 10).append("").append(dt < 10 ? dt : dt % 10).append(":").toString(), 120, 108, 3);
                sprites[121].setMode(10);
                sprites[121].drawText(graphics, getSlotString(287 + dt - 1), sprites[121].measure(getSlotString(287 + dt - 1), 230, 0), 120, 148 + (h << 1) - 10 - 30, 0, 1000, 17);
                sprites[121].endBlock();
            }
        }
    }

    // Paged help screen; message 0 sets up, 1 updates, 2 paints.
    private static void helpScreen(int message) {
        // Pages are strings 437 to 450 plus two more, so pageCount is 16; pages 15 and 16 show
        // strings 148 and 149.
        if (message == 0) {
            scrollSpeed = 437;
            idleTicks2 = 450;
            pageCount = 450 - scrollSpeed + 1 + 2;
            setSoftKeys(2, -1, false);
            clearWidgets();
            addWidget(0, 0, 240, 297, 213);
            addWidget(0, 257, 67, 40, 202);
            addWidget(25, 100, 75, 45, 205);
            addWidget(345, 100, 75, 45, 206);
            pageIndex = 0;
            sprites[120].prepare();
            if (sprites[75] == null || sprites[77] == null) {
                openResource("/7");
                if (sprites[75] == null) {
                    sprites[75] = createSprite(75, 1, false, false);
                }
                if (sprites[77] == null) {
                    sprites[77] = createSprite(77, 1, false, false);
                }
                closeResource();
            }
        }
        if (message == 1) {
            int key = findReleasedKey();
            if (aboutShown && activePopup != null && activePopup.id == 202 && !backTouched) {
                backTouched = true;
                backAnimation = new Animation(sprites[117], 0, 0);
                backAnimation.play(6, 1);
                resetPointerState();
            } else if (aboutShown && activePopup != null && activePopup.id == 205 && !bossDefeated) {
                bossDefeated = true;
                aboutAnim = new Animation(sprites[117], 0, 0);
                aboutAnim.play(8, 1);
                aboutAnim.setPosition(40, 120);
                resetPointerState();
            } else if (aboutShown && activePopup != null && activePopup.id == 206 && !rightAnimating) {
                rightAnimating = true;
                rightArrowAnimation = new Animation(sprites[117], 0, 0);
                rightArrowAnimation.play(7, 1);
                rightArrowAnimation.setPosition(360, 120);
                resetPointerState();
            }
            if (backTouched) {
                backAnimation.update(frameDelta);
            }
            if (bossDefeated && aboutAnim != null) {
                aboutAnim.update(frameDelta);
            }
            if (rightAnimating && rightArrowAnimation != null) {
                rightArrowAnimation.update(frameDelta);
            }
            // Key 19 returns to state 10 if that was the previous state, otherwise to 16. Coming
            // from 16, lastScore is set to 2 so the options menu opens on its second row.
            if (key == 19) {
                backTouched = false;
                backAnimation = null;
                playMusic(18);
                setKey(previousState == 10 ? 10 : 16);
                messageText = null;
                if (previousState == 16) {
                    lastScore = 2;
                }
            }
            // Left and right wrap around the pages.
            if (key == 10 || key == 3) {
                if (--pageIndex < 0) {
                    pageIndex = pageCount - 1;
                }
                bossDefeated = false;
                aboutAnim = null;
            }
            if (key == 12 || key == 4) {
                if (++pageIndex > pageCount - 1) {
                    pageIndex = 0;
                }
                resetPointerState();
                rightAnimating = false;
                rightArrowAnimation = null;
            }
        }
        if (message == 2) {
            graphics.setColor(0);
            fillRect(0, 0, 240, 297);
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
            }
            int titleWidth = sprites[0].frameWidth(162);
            sprites[0].drawFrame(graphics, 162, 240 - titleWidth >> 1, 0, 0);
            sprites[121].drawString(graphics, getSlotString(79), 120, 25, 3);
            int textId = scrollSpeed + pageIndex;
            int page = pageIndex + 1;
            if (textId == idleTicks2 + 1) {
                textId = 148;
            } else if (textId == idleTicks2 + 2) {
                textId = 149;
            }
            messageText = getSlotString(textId);
            textLines = sprites[120].measure(messageText, 180, 0);
            sprites[120].setStyle(0);
            // Pages after 14 put the text higher and draw frame 37 + (page - 15) of sheet 77 below
            // it.
            if (page > 14) {
                sprites[120].drawText(graphics, messageText, textLines, 30, 106, 0, 999, 6);
            } else {
                sprites[120].drawText(graphics, messageText, textLines, 30, 158, 0, 999, 6);
            }
            if (page == 11) {
                sprites[0].drawFrame(graphics, 31, 120, 86, 0);
            }
            if (page == 12) {
                sprites[75].drawFrame(graphics, 91, 90, 86, 0);
            }
            if (page == -1) {
                sprites[75].drawFrame(graphics, 18, 120, 106, 0);
            }
            if (page == -1) {
                sprites[75].drawFrame(graphics, 20, 120, 106, 0);
            }
            if (page == 14) {
                sprites[75].drawFrame(graphics, 81, 72, 86, 0);
            }
            if (page > 14) {
                int frame = 37 + (page - 15);
                int frameWidth = sprites[77].frameWidth(frame);
                sprites[77].drawFrame(graphics, frame, 41 - (frameWidth >> 1) + 183, 225, 0);
            }
            sprites[120].setStyle(1);
            sprites[120].drawString(graphics, "" + (pageIndex + 1) + "/" + pageCount, 120, 277, 17);
            int bounce = 0;
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                bounce += 2;
            }
            // The side arrows move 2 pixels every 512 ms.
            sprites[117].drawFrame(graphics, 20, 18 - bounce, 148, 0);
            sprites[117].drawFrame(graphics, 18, bounce + 222, 148, 0);
        }
    }

    // Options menu; message 0 sets up, 1 updates, 2 paints, 3 leaves.
    private void optionsScreen(int message) {
        if (message == 0) {
            // Uses the options items with 86 and 81 removed, adds touch rows 55 pixels apart from
            // 138 minus 17 per row, and shows every item at once (visibleRows = itemCount).
            setupMenu(2, bulletTypes, 4);
            disableMenuItem(86, true);
            disableMenuItem(81, true);
            addWidget(0, 0, 240, 297, 213);
            int top = 138 - Math.min(itemCount, visibleRows) * 17;
            for (int i = 0; i < Math.min(itemCount, visibleRows); i++) {
                addWidget(20, top + i * 55, 200, 28, scroll + i);
            }
            addWidget(0, 257, 67, 40, 202);
            // lastScore 2, set by state 20 on the way back here, starts on the second row; it is
            // then set to 1.
            if (lastScore != 2) {
                selection = 0;
            } else {
                selection = 1;
            }
            lastScore = 1;
            setSoftKeys(2, 0, false);
            visibleRows = itemCount;
            if (backAnimation == null) {
                backAnimation = new Animation(sprites[117], 0, 0);
            }
            menuPhase = 1;
            menuTick = 0;
            needsRedraw = true;
        }
        if (message == 3) {
            savedSelections[2] = selection;
        }
        if (message == 1) {
            handleMenuScroll();
            int key = findReleasedKey();
            if (aboutShown && activePopup != null && activePopup.id > -1 && activePopup.id < 4 && !touchHandled
                    && (menuItems[activePopup.id] & 0x80000000) != Integer.MIN_VALUE) {
                touchHandled = true;
                selection = activePopup.id;
                touchAnimation = new Animation(sprites[117], 0, 0);
                touchAnimation.play(3, 1);
                resetPointerState();
                if (selection != 210) {
                    key = 5;
                }
            } else if (aboutShown && activePopup != null && activePopup.id == 202 && !backTouched) {
                backTouched = true;
                backAnimation.play(6, 1);
                resetPointerState();
            }
            if (backTouched) {
                backAnimation.update(frameDelta);
            }
            if (selection >= 0 && (key == 18 || key == 11 || key == 5)) {
                // This menu never scrolls, so selection indexes menuItems directly.
                if ((menuItems[selection] & 0xfffffff) == 29) {
                    if (soundEnabled = !soundEnabled) {
                        playMusic(17);
                    } else {
                        Animation.reset(0);
                    }
                    resetPointerState();
                } else if ((menuItems[selection] & 0xfffffff) == 79) {
                    transitionMode = 4;
                    pendingState = 20;
                    playMusic(17);
                }
            } else if (key == 19) {
                backTouched = false;
                backAnimation = null;
                transitionMode = 4;
                pendingState = 15;
                playMusic(18);
            }
            processPendingAction(true);
        }
        if (message == 2 && (needsRedraw || interrupted)) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
                drawCenteredLabel(78, 0);
            }
            drawMenu(168);
            setClip(0, 0, 240, 297);
        }
    }

    /**
     * Creates the canvas in full-screen mode and builds the key tables. Digit keys (codes 48 to
     * 57), '#' (35) and '*' (42) map to game keys, -6 and -7 to 18 and 19, and -1 to -5, through
     * gameActionKeyMap, to 1 to 5. setKeyCount then remaps '6', '2', '8', '4' and '5' to 8, 10,
     * 12, 14 and 11. The machine starts in state 1, with message 0 due on the first frame.
     */
    Game(Object aMidlet, Object aDisplay) {
        super();
        instance = this;
        runState = -1;
        threadStarting = true;
        midlet = (MIDlet) aMidlet;
        display = (Display) aDisplay;
        enableFullScreen();
        gameActionKeyMap = new Hashtable();
        defaultKeyMap = new Hashtable();
        defaultKeyMap.put(new Integer(48), new Integer(6));
        defaultKeyMap.put(new Integer(49), new Integer(7));
        defaultKeyMap.put(new Integer(50), new Integer(1));
        defaultKeyMap.put(new Integer(51), new Integer(9));
        defaultKeyMap.put(new Integer(52), new Integer(3));
        defaultKeyMap.put(new Integer(53), new Integer(5));
        defaultKeyMap.put(new Integer(54), new Integer(4));
        defaultKeyMap.put(new Integer(55), new Integer(13));
        defaultKeyMap.put(new Integer(56), new Integer(2));
        defaultKeyMap.put(new Integer(57), new Integer(15));
        defaultKeyMap.put(new Integer(35), new Integer(17));
        defaultKeyMap.put(new Integer(42), new Integer(16));
        defaultKeyMap.put(new Integer(-6), new Integer(18));
        defaultKeyMap.put(new Integer(-7), new Integer(19));
        gameActionKeyMap.put(new Integer(-5), new Integer(5));
        gameActionKeyMap.put(new Integer(-1), new Integer(1));
        gameActionKeyMap.put(new Integer(-2), new Integer(2));
        gameActionKeyMap.put(new Integer(-3), new Integer(3));
        gameActionKeyMap.put(new Integer(-4), new Integer(4));
        nextTick = System.currentTimeMillis();
        lastFrameTime = nextTick;
        setKeyCount(false, 54, 8);
        setKeyCount(false, 50, 10);
        setKeyCount(false, 56, 12);
        setKeyCount(false, 52, 14);
        setKeyCount(false, 53, 11);
        state = 1;
        previousState = -1;
        nextState = -1;
        hasPendingTransition = false;
        stateJustChanged = true;
        frameTick = 0;
        elapsedMs = 0;
        // Canvas height, used by paint to black out the space below the 297-pixel area.
        runCounter = (short) getHeight();
    }

    // The four key checks below fire at once, then repeat after a hold.
    public static boolean isLeftRepeated() {
        // idleSince is the earliest time of the next repeat. A press fires at once and sets it 200
        // ms ahead; checks before then see a negative gap and return false. After that, any check
        // within 100 ms of idleSince fires and moves it to now, so with 66 ms frames a press at 0
        // fires, 66 to 198 are skipped, 264 fires, and then every frame fires.
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(10) && !isKeyDown(3)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    /**
     * Same timing as isLeftRepeated, for game keys 12 and 4.
     */
    public static boolean isRightRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(12) && !isKeyDown(4)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    /**
     * Same timing as isLeftRepeated, for game keys 8 and 1, used by the menus to move the
     * highlight back.
     */
    public static boolean isUpRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(8) && !isKeyDown(1)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    /**
     * Same timing as isLeftRepeated, for game keys 14 and 2, used by the menus to move the
     * highlight forward.
     */
    public static boolean isDownRepeated() {
        long sinceLast = System.currentTimeMillis() - idleSince;
        if (!isKeyDown(14) && !isKeyDown(2)) {
            return false;
        }
        keyRepeating = false;
        if (sinceLast < 0L) {
            return false;
        }
        if (sinceLast >= 0L && sinceLast <= 100L) {
            idleSince = System.currentTimeMillis();
            return true;
        }
        if (sinceLast <= 100L) {
            return false;
        }
        idleSince = System.currentTimeMillis() + 200L;
        keyRepeating = true;
        return true;
    }

    public final void hideNotify() {
        // The emulator queues a hide for every setCurrent, and the constructor and run() both set
        // the canvas: a hide that arrives while the canvas is still shown is not a real one.
        if (isShown()) {
            return;
        }
        // Stops channel 0 and marks a resumable track for replay, then pauses the game and sends
        // message 5 to the state.
        if (isLoaded()) {
            Animation.reset(0);
            if (resumeTrack >= 0) {
                hasNext = true;
            }
        }
        pauseGame();
        dispatchMessage(5);
    }

    /**
     * On becoming visible it resets channel 0, resumes timing and sends message 4. It replays
     * resumeTrack unless the state is 15, 4 or 21 or Score is in phase 2, resets the question
     * answer (0 in state 3, otherwise 1) and sets Score's redraw flags.
     */
    public final void showNotify() {
        Animation.reset(0);
        if (resumeTrack >= 0) {
            hasNext = true;
        }
        resumeGame();
        dispatchMessage(4);
        if (hasNext && state != 15 && state != 4 && state != 21 && Score.phase != 2) {
            playMusic(resumeTrack, true);
        }
        bossActive = false;
        if (state == 3) {
            dialogChoice = 0;
        } else {
            dialogChoice = 1;
        }
        if (allowInput) {
            ScriptedScene.menuChoice = 2;
        }
        Score.hintShown = false;
        Score.firstFrame = true;
        Score.backdropDirty = true;
    }

    /**
     * Starts the game thread only once (runState goes from -1 to 0), allocating the 24-entry key
     * arrays and seeding the random generator from the clock.
     */
    protected final void startThread() {
        if (runState >= 0) {
            return;
        }
        screenWidth = 240;
        screenHeight = 302;
        keyState = new byte[bufferSize];
        inputBuffer = new byte[bufferSize];
        long now = System.currentTimeMillis();
        if (random == null) {
            random = new Random(now);
        } else {
            random.setSeed(now);
        }
        runState = 0;
        new Thread(this).start();
    }

    /**
     * Marks the game paused and releases the sound resources; a second call does nothing.
     */
    protected static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        Animation.release();
    }

    /**
     * Resets every frame clock to now so the pause is not counted as one long frame, sets
     * interrupted so every state redraws, and drops keys held during the pause.
     */
    protected final void resumeGame() {
        if (!paused) {
            return;
        }
        long now = System.currentTimeMillis();
        currentTime = now;
        nextTick = now;
        lastFrameTime = now;
        paused = false;
        enableFullScreen();
        interrupted = true;
        if (!threadStarting) {
            repaint();
        }
        clearKeyState();
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Switches to full screen and makes this canvas the current displayable if it is not already.
     */
    private void enableFullScreen() {
        setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    protected static final void stopGame() {
        runState = -1;
    }

    public final void run() {
        try {
            enableFullScreen();
            threadStarting = false;
            while (runState >= 0) {
                if (paused) {
                    lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                } else {
                    repaint();
                    serviceRepaints();
                    aboutShown = fireHeld;
                    hasSpecialItem = keySoftRight;
                    hasBonus = backgroundDirty;
                    fireHeld = false;
                    if (hasPendingTransition) {
                        dispatchMessage(3);
                        hasPendingTransition = false;
                        stateJustChanged = true;
                        previousState = state;
                        state = nextState;
                        nextState = -1;
                    }
                    if (stateJustChanged) {
                        stateJustChanged = false;
                        frameTick = 0;
                        elapsedMs = 0;
                        dispatchMessage(0);
                    }
                    if (menuHidden) {
                        if (!pauseRequested) {
                            int key = findReleasedKey();
                            if (comboCount == 1 && (key == 10 || key == 3 || key == 12 || key == 4)) {
                                dialogChoice = (dialogChoice + 1) % 2;
                                needsRedraw = true;
                            }
                            int savedItem = selection;
                            if (key == 18 || key == 5 || key == 11) {
                                if (messageId != 28) {
                                    playMusic(17);
                                }
                                switch (state) {
                                    case 3: {
                                        addWidget(0, 0, 240, 297, 0);
                                        break;
                                    }
                                    case 10: {
                                        setupMenu(2, bulletTypes, 4);
                                        if ((hasSave || gameFinished)) {
                                            savedSelection = 2;
                                            savedScroll = 0;
                                        } else {
                                            disableMenuItem(86, false);
                                        }
                                        setSoftKeys(2, 0, false);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                if (dialogVisible) {
                                    dialogVisible = false;
                                    coinPanel = null;
                                } else if (confirmVisible) {
                                    confirmVisible = false;
                                    confirmSprite = null;
                                }
                                transitionMode = 3;
                                dialogAnswered = true;
                            }
                            if (messageText.endsWith(getSlotString(92))) {
                                setupMenu(0, shopItems, 3);
                                if (!hasSave) {
                                    disableMenuItem(95, true);
                                }
                                if (!gameFinished) {
                                    disableMenuItem(70, true);
                                }
                                if (!levelSelectUnlocked) {
                                    disableMenuItem(122, true);
                                    disableMenuItem(97, true);
                                }
                                switch (state) {
                                    case 3: {
                                        addWidget(0, 0, 240, 297, 0);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                                boolean dialogOpen = DialogScreen.isAvailable();
                                if (dialogOpen) {
                                    replaceMenuItem(72, 1610612808);
                                } else {
                                    disableMenuItem(72, true);
                                }
                                if (!DialogScreen.hasContent()) {
                                    disableMenuItem(75, true);
                                } else {
                                    replaceMenuItem(75, 536870987);
                                }
                                transitionMode = 3;
                                dialogAnswered = true;
                            }
                            if (comboCount == 1 && messageFlag && key == 19) {
                                dialogAnswered = true;
                                transitionMode = 3;
                                playMusic(18);
                                dialogChoice = 2;
                            }
                            processPendingAction(true);
                            selection = savedItem;
                        }
                        if (!menuHidden) {
                            clearKeyState();
                            dispatchMessage(1);
                        }
                    } else {
                        dispatchMessage(1);
                    }
                    ++frameTick;
                    elapsedMs += frameDelta;
                    Animation.tick();
                    interrupted = false;
                    long now = System.currentTimeMillis();
                    lastFrameTime = Math.min(lastFrameTime, now);
                    if (frameSleep >= 0) {
                        if (frameSleep == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep((long) frameSleep);
                        }
                    } else {
                        Thread.sleep(Math.max(1L, frameMillis - (now - lastFrameTime)));
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            runState = -1;
        }
        keyState = null;
        inputBuffer = null;
        slotData = null;
        System.gc();
        midlet.notifyDestroyed();
    }

public final void paint(Graphics g) {
    final Graphics g2 = g;
    final Game g3 = this;
    overlayBuffer = g2;
    long l = (System.currentTimeMillis() - endTime);
    endTime = System.currentTimeMillis();
    if (l > 2500)
        if (endTime != 0L) {
            pauseGame();
            g3.resumeGame();
        }
    if (paused)
        return;
    if (threadStarting)
        return;
    threadStarting = true;
    for (int i1 = 0; i1 < bufferSize; i1++) {
        keyState[i1] = inputBuffer[i1];
        if (
            inputBuffer[i1] != 0
        )
            if (inputBuffer[i1] < 0)
                inputBuffer[i1] = 0;
            else
                if (inputBuffer[i1] < 126) {
                    inputBuffer[i1]++;
                    if (i1 >= 18) {
                        inputBuffer[i1] = (byte)
                            -inputBuffer[i1];
                    }
                }
    }

    if (lastSpawnTick > 0) {
        if (lastSpawnTick != Integer.MAX_VALUE)
            lastSpawnTick -= frameDelta;
        clearKeyState();
    }
    frameDelta = (int) ((currentTime = System
        .currentTimeMillis()) - nextTick);
    if (frameDelta < 0)
        frameDelta = 0;
    if (frameDelta > 1000)
        frameDelta = 1000;
    nextTick = currentTime;
    elapsedTotal += frameDelta;
    frameCount++;

    try {
        frontBuffer = g2;
        graphics = g2;
        final Game g21 = g3;
        if (
            findReleasedKey() > 0
        ) {
            idleSince = 0L;
        }
        final Game g22 = g21;
        if (menuHidden) {
            if (needsRedraw || interrupted) {
                g22.dispatchMessage(2);
                needsRedraw = false;
            }
            final int _j = textHeight + 32;
            if (
                sprites[1] == null
            ) {
                openResource("/7");
                sprites[1] = createSprite(
                    1,
                    1,
                    false, false);
                closeResource();
            }
            if (comboCount == 0) {
                setColor(-1);
                fillRect(
                    15,
                    148 - (_j >> 1),
                    210,
                    _j);
                graphics.setColor(-1);
                drawRect(
                    15, 148 - (_j >> 1),
                    210, _j);
                sprites[121]
                    .drawString(
                        graphics,
                        messageText,
                        120,
                        153,
                        3);
            } else
                if (comboCount == 1) {
                    final int yy = _j + 66 + 36;
                    if (sprites[1] != null)
                        sprites[1].drawFrame(graphics, 1, 0, 0,
                            0);
                    sprites[117]
                        .drawFrame(
                            graphics,
                            12 + 2,
                            120,
                            148 - (yy >> 1) - 35,
                            0);
                    final int cH = (textHeight >> 1);
                    final int y2 = 148 - (yy >> 1) + 16 + cH;
                    textLines = sprites[121]
                        .measure(messageText, 220,
                            0);
                    sprites[121].setMode(10);
                    sprites[121].drawText(
                        graphics,
                        messageText,
                        textLines,
                        120,
                        y2,
                        0,
                        999,
                        3);
                    sprites[121].endBlock();
                    final int yCoins = (textHeight >> 1) + 16 + 35;
                    final int y3 = y2 + yCoins;
                    int BAR_COUNT;
                    // the selected option blinks
                    if (
                        dialogChoice == 0
                    )
                        BAR_COUNT = (
                            System
                            .currentTimeMillis()
                            & 512) != 0 ?
                            151 :
                            150;
                    else
                        BAR_COUNT = 150;
                    sprites[0].drawFrame(graphics, BAR_COUNT,
                        65,
                        148,
                        0);
                    if (
                        dialogVisible
                    )
                        if (
                            coinPanel != null
                        )
                            coinPanel.draw();
                    if (
                        dialogChoice == 1
                    )
                        BAR_COUNT = (
                            System
                            .currentTimeMillis()
                            & 512) !=
                            0 ? 153
                                : 152;
                    else
                        BAR_COUNT = 152;
                    sprites[0].drawFrame(graphics, BAR_COUNT,
                        131,
                        148,
                        0);
                    if (
                        confirmVisible
                    )
                        if (
                            confirmSprite != null
                        )
                            confirmSprite.draw();
                    sprites[117]
                        .drawFrame(
                            graphics,
                            12 + 3,
                            120,
                            y3 +
                                (yy >> 1)
                                - 10,
                            0);
                }
            int i2 = leftSoftKey;
            int j2 = cursorY;
            boolean flag1 = softKeyFlag;
            if (
                comboCount == 1
            )
                if (
                    messageFlag
                )
                    setSoftKeys(2, 0,
                        true);
                else
                    setSoftKeys(-1,
                        0, true);
            else {
                setSoftKeys(-1, 1,
                    true);
            }
            drawSoftKeys();
            setSoftKeys(j2, i2, flag1);
        } else {
            g22.dispatchMessage(2);
            drawSoftKeys();
        }
        // black out the area below the 297 pixel high playfield
        if (
            (runCounter = (short) ((Displayable) g21)
                .getHeight()) -
                297 > 0
        ) {
            graphics.setColor(0);
            setClip(graphics, 0, 297, 240,
                runCounter - 297);
            fillRect(graphics, 0, 297, 240,
                runCounter - 297);
            setClip(
                graphics,
                0,
                0, 240, 297
            );
        }
    } catch (Exception exception) {
        runState = -1;
    }
    threadStarting = false;
    overlayBuffer = null;
}

protected final void keyPressed(int key) {
    byte keyOrdinal = getKeyValue(key);
    if (inputBuffer == null) {}
    else if (inputBuffer[keyOrdinal] > 0) {}
    else {
        if (inputBuffer[keyOrdinal] < 0)
            inputBuffer[keyOrdinal] = 0;
        if (inputBuffer[keyOrdinal] < 126)
            inputBuffer[keyOrdinal]++;
    }
}

protected final void keyReleased(int key) {
    byte keyOrdinal = getKeyValue(key);
    if (inputBuffer == null) {}
    else if (inputBuffer[keyOrdinal] > 0)
        inputBuffer[keyOrdinal] =
            (byte) -inputBuffer[keyOrdinal];
}

private static
void setKeyCount(boolean flag, int n, int gameKey) {
    Integer integer = new Integer(n);
    Integer _tmp = (Integer) defaultKeyMap.get(integer);
    if (_tmp != null) {
        defaultKeyMap.remove(integer);
    }
    defaultKeyMap.put(integer,
        new Integer(gameKey));
}

private static
byte getKeyValue(int data) {
    Integer integer = new Integer(data);
    if (defaultKeyMap == null) {
        return 0;
    }
    Integer o = (Integer) defaultKeyMap.get(integer);
    if (o != null) {
        return o.byteValue();
    }
    Object _tmp = (Integer) gameActionKeyMap.get(integer);
    if (_tmp != null) {
        return ((Integer) _tmp).byteValue();
    } else {
        return 0;
    }
}

public static
void clearKeyState() {
    if (keyState != null)
        if (inputBuffer != null)
            for (int b0 = 0; b0 < bufferSize; b0++) {
                keyState[b0] = 0;
                inputBuffer[b0] = 0;
            }
}

public static
boolean isKeyDown(int GameKey) {
    if (keyState[GameKey] > 0)
        return true;
    else
        return false;
}

public static
int findFirstTapped() {
    for (int b0 = bufferSize; --b0 >= 0;) {
        if (keyState[b0] == 1) {
            return b0;
        }
    }

    return -1;
}

public static
boolean isSelectTapped() {
    return isKeyDown(5) || isKeyDown(11);
}

public static
int findReleasedKey() {
    int b0;
    for (b0 = bufferSize; --b0 >= 0;) {
        if (keyState[b0] < 0)
            return b0;
    }

    return -1;
}

static final
int toFixed(int iNum) {
    return iNum << 8;
}

static final
int fromFixed(int iNum) {
    return iNum + (_fixedOne >> 1) >> 8;
}

private static
boolean sameSign(long a, long b) {
    if ((a ^ b) >= 0L)
        return true;
    else
        return false;
}

// Intersects segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4).
// Returns 1 and stores the point in intersectX/intersectY, 0 if they miss,
// -1 if they are parallel.
static
int segmentIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
    long dx1 = x2 - x1;
    long dx2 = x3 - x4;
    int minX;
    int maxX;
    if (dx1 < 0L) {
        minX = x2;
        maxX = x1;
    } else {
        maxX = x2;
        minX = x1;
    }
    if (dx2 > 0L) {
        if (maxX < x4 || x3 < minX) {
            return 0;
        }
    } else if (maxX < x3 || x4 < minX) {
        return 0;
    }
    long dy1 = y2 - y1;
    long dy2 = y3 - y4;
    int minY;
    int maxY;
    if (dy1 < 0L) {
        minY = y2;
        maxY = y1;
    } else {
        maxY = y2;
        minY = y1;
    }
    if (dy2 > 0L) {
        if (maxY < y4 || y3 < minY) {
            return 0;
        }
    } else if (maxY < y3 || y4 < minY) {
        return 0;
    }
    long ox = x1 - x3;
    long oy = y1 - y3;
    long numA = dy2 * ox - dx2 * oy;
    long denom;
    if ((denom = dy1 * dx2 - dx1 * dy2) > 0L) {
        if (numA < 0L || numA > denom) {
            return 0;
        }
    } else if (numA > 0L || numA < denom) {
        return 0;
    }
    long numB = dx1 * oy - dy1 * ox;
    if (denom > 0L) {
        if (numB < 0L || numB > denom) {
            return 0;
        }
    } else if (numB > 0L || numB < denom) {
        return 0;
    }
    if (denom == 0L) {
        return -1;
    }
    long prodX;
    long roundX = sameSign(prodX = numA * dx1, denom) ? denom >> 1 : -denom >> 1;
    intersectX = (int) (x1 + (prodX + roundX) / denom);
    long prodY;
    long roundY = sameSign(prodY = numA * dy1, denom) ? denom >> 1 : -denom >> 1;
    intersectY = (int) (y1 + (prodY + roundY) / denom);
    return 1;
}

// Rounded 8-bit fixed point division.
private static
int fixedDivide(int a, int b) {
    return (int) (((long) a << 8 << 1) / b + 1L) >> 1;
}

static final
int absolute(int i) {
    int j = i;

    if (j < 0)
        j = -j;

    return j;
}

private static
byte[] loadChunk(int i) {
    int j = selectChunk(i);

    byte dataArray[] = null;
    if (
        bAudioAvailable
    )

        try {
            // the chunk is LZMA compressed: 13 byte header, then the range coded data
            InputStream stream = fileStream;
            byte in[] = new byte[j + 1];
            readFully(stream, in, 0, j);
            int outSize = 0;
            for (int k = 0; k < 4; k++) {
                outSize += (in[k + 5] & 0xff) << (k << 3);
            }
            int props;
            int pb = (props = in[0] & 0xff) / 45;
            int rest;
            int lp = (rest = props % 45) / 9;
            int lc = rest % 9;
            int probCount = 1846 + (768 << lc + lp);
            buffer = new byte[outSize];
            probabilities = new short[probCount];
            int probBytes = probCount << 1;
            int needed = 1846 + (768 << lc + lp);
            short[] probs = probabilities;
            int state = 0;
            int matchMode = 0;
            int prevByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posMask = (1 << pb) - 1;
            int literalPosMask = (1 << lp) - 1;
            if (probBytes >= needed << 1) {
                for (int k = 0; k < needed; k++) {
                    probs[k] = 1024;
                }
                rangeInput = in;
                rangeInputLength = in.length;
                rangeInputPos = 13;
                rangeCode = 0L;
                nRange = 4294967295L;
                in[rangeInputLength - 1] = -1;
                for (int k = 0; k < 5; k++) {
                    rangeCode = rangeCode << 8 | rangeInput[rangeInputPos++] & 0xff;
                }
                while (outPos < outSize) {
                    int posState = outPos & posMask;
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // literal
                        int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                        if (state < 4) {
                            state = 0;
                        } else if (state < 10) {
                            state -= 3;
                        } else {
                            state -= 6;
                        }
                        if (matchMode != 0) {
                            byte matchByte = buffer[outPos - rep0];
                            int base = literalBase;
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(base + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {}
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            matchMode = 0;
                        } else {
                            int base = literalBase;
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
                            prevByte = symbol & 0xff;
                        }
                        buffer[outPos++] = (byte) prevByte;
                        continue;
                    }
                    matchMode = 1;
                    int length;
                    if (decodeBit(state + 192) == 1) {
                        // repeated match
                        if (decodeBit(state + 204) == 0) {
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                state = state < 7 ? 9 : 11;
                                prevByte = buffer[outPos - rep0] & 0xff;
                                buffer[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (decodeBit(state + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        // new match
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            int numDirectBits = (posSlot >> 1) - 1;
                            int base = (2 | posSlot & 1) << numDirectBits;
                            if (posSlot < 14) {
                                rep0 = base + decodeDirectBits(base + 688 - posSlot - 1, numDirectBits);
                            } else {
                                int count = numDirectBits - 4;
                                long range = nRange;
                                long code = rangeCode;
                                int direct = 0;
                                for (int k = count; k > 0; k--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | rangeInput[rangeInputPos++] & 0xff;
                                    }
                                }
                                nRange = range;
                                rangeCode = code;
                                rep0 = base + (direct << 4) + decodeDirectBits(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }
                        rep0++;
                    }
                    length += 2;
                    do {
                        prevByte = buffer[outPos - rep0] & 0xff;
                        buffer[outPos++] = (byte) prevByte;
                    } while (--length > 0 && outPos < outSize);
                }
            }
            probabilities = null;
            rangeInput = null;
            System.gc();

            currentTransformIdx += j;

            dataArray = buffer;
            buffer = null;
        }
        catch (Exception exception) {}
    else

    {
        byte rawData[] = new byte[j];
        readFully(rawData, 0, rawData.length);
        dataArray = rawData;
    }
    return dataArray;
}

private static
void loadBlockTable() {
    int totalSize = 0;
    if (
        currentFileIdx == fileCount - 1
    )
        totalSize = totalFileCount
                - fileTable[currentFileIdx];
    else
        totalSize = fileTable[currentFileIdx + 1]
            - fileTable[currentFileIdx];

    blockTable = new int[totalSize + 1];

    for (int i = 0; i < totalSize + 1; i++) {
        blockTable[i] = readByte() & 0xff |
                  (readByte() & 0xff) << 8 |
                 (readByte() & 0xff) << 16 |
                (readByte() & 0xff) << 24;
    }
}

static final
void openResource(String languageCode) {
    langDataType = 1;
    Object o = null;
    if (
        languageCode != null
        && currentLanguage != null
        && languageCode
            .compareTo(currentLanguage) == 0
    ) {
    } else
    {
        closeResource();
        currentLanguage = languageCode;
        fileBuffer = null;
        fileOffset = 0;
        fileStream = openStream(
            currentLanguage);
        totalFileCount = (short) readShort();
        fileCount = (short) readShort();
        fileTable = new short[fileCount];
        for (int i = 0; i < fileCount; i++)
            fileTable[i] = (short) readShort();

        currentFileIdx = 0;
        loadBlockTable();
    }
}

private static
InputStream openStream(String f) {
    InputStream is = null;
    if (langDataType == 3) {
        is = new ByteArrayInputStream(
            fileBuffer, fileOffset,
            fileBuffer.length
                - fileOffset);
    } else
    if (langDataType != 2)
        if (langDataType == 1)
            is = Game.class
                .getResourceAsStream(
                    f);
    return is;
}

static final
void closeResource() {
    closeStream();
    if (langDataType == 3)
        fileBuffer = null;
    System.gc();
}

private static final
void closeStream() {
    if (fileStream != null) {
        try {
            fileStream.close();
        }
        catch (Exception _ex) {}
        fileStream = null;
    }
    currentTransformIdx = 0;
}

// Positions the stream at the start of the given entry and returns its size.
private static
int selectChunk(int key) {
    int newFileIdx;
    for (newFileIdx = fileCount - 1
        ; newFileIdx >= 0
            && fileTable[newFileIdx] > key
        ; newFileIdx--);

    boolean only_load_block_table = false;

    if (currentFileIdx != newFileIdx) {
        currentFileIdx = newFileIdx;
        closeResource();
        if (currentFileIdx == 0)
        {
            String s = currentLanguage;
            currentLanguage = null;
            openResource(s);
        } else {
            fileStream = openStream(
                currentLanguage + "." + currentFileIdx);
            only_load_block_table = true;
        }
    } else if (fileStream == null) {
        if (currentFileIdx == 0) {
            String s = currentLanguage;
            currentLanguage = null;
            openResource(s);
        } else {
            fileStream = openStream(
                currentLanguage + "." + currentFileIdx);
        }
    }

    if (
        only_load_block_table
    )
        loadBlockTable();


    int fullLength = 0;
    int partLength = 0;
    partLength = key - fileTable[currentFileIdx];
    fullLength = blockTable[partLength];
    int skip = blockTable[partLength + 1]
        - blockTable[partLength];

    int order = fullLength;
    if (currentTransformIdx != order) {
        if (currentTransformIdx > order) {
            closeStream();
            if (currentFileIdx == 0)
            {
                fileStream = openStream(currentLanguage);
            } else {
                fileStream = openStream(
                    currentLanguage + "." + currentFileIdx);
            }
        } else
            order -= currentTransformIdx;
        skipBytes(order);
    }

    bAudioAvailable = false;
    if (skip > 0) {
        setFlags(readByte() & 0xff);
        skip--;
    }
    return skip;
}

private static
void setFlags(int i) {
    loadStep = i;

    if (i >= 127) {
        loadStep -= 127;

        bAudioAvailable = true;
    }
}

static final
byte[] loadData(int fileIndex) {
    return loadChunk(fileIndex);
}

private static
void skipBytes(int i) {
    if (i == 0)
        return;
    if (langDataType == 3)
    {
        currentTransformIdx += i;
        try {
            while (
                i > 0) {
                i = (int) (i
                    - fileStream.skip(i));
            }
        }
        catch (Exception exception1) {}
        return;
    }
    if (audioBuffer == null)
        audioBuffer = new byte[256];
    while (i > 256) {
        readFully(audioBuffer, 0, 256);
        i -= 256;
    }
    if (i > 0)
        readFully(audioBuffer, 0, i);
}

private static
int readByte() {
    int i = 0;
    try {
        i = fileStream.read();
    }
    catch (Exception exception) {}
    currentTransformIdx++;
    return i;
}

private static
int readShort() {
    return readByte() & 0xff
         | (readByte() & 0xff) << 8;
}

private static
int readFully(byte transform[], int pos, int partLength) {
    int r = 0;
    int t = partLength;

    try {
        while (
            t > 0
        ) {
            int _b = fileStream.read(transform, r,
                t);
            t -= _b;
            r += _b;
        }
    }
    catch (Exception exception) {}

    currentTransformIdx += partLength;
    return partLength;
}

	private static Object getObject(int slot_id) {
		selectChunk(slot_id);
		nBytesRead2 = 0;
		Object o = bAudioAvailable ? readValue(new ByteArrayInputStream(loadChunk(slot_id))) 
				: readValue(fileStream);
		if (!bAudioAvailable) currentTransformIdx += nBytesRead2;
		return o;
	}

	private static void loadStrings(String name) {
		if (bySoundInfo == null) {	
			InputStream tmp = fileStream;
			fileStream = openStream(name);
			int nObjCount = readByte();
			bySoundInfo = new byte[nObjCount][];
			for(int i = 0; i < nObjCount; ++i){
				int len = readByte();
				bySoundInfo[i] = new byte[len];
				readFully(bySoundInfo[i], 0, len);
			}
			try {
				fileStream.close();
			} catch (Exception e) { }
			fileStream = tmp;
		}
	}

	static String getString(int index) {
		if (index >= bySoundInfo.length) {
			return "";
		}
		try {
			return new String(bySoundInfo[index], "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static int decodeBit(int p_nOffset)
	{
		long i = (nRange >> 11) * probabilities[p_nOffset];
		if(rangeCode < i)
		{
			nRange = i;
			probabilities[p_nOffset] = (short)(probabilities[p_nOffset] + ((2048 - probabilities[p_nOffset]) >> 5));
			if(nRange < 16777216L)
			{
				rangeCode = (rangeCode << 8) | (rangeInput[rangeInputPos++] & 0xff);
				nRange <<= 8;
			}
			return 0;
		} else
		{
			nRange -= i;
			rangeCode -= i;
			probabilities[p_nOffset] -= probabilities[p_nOffset] >> 5;
			if(nRange < 16777216L)
			{
				rangeCode = (rangeCode << 8) | (rangeInput[rangeInputPos++] & 0xff);
				nRange <<= 8;
			}
			return 1;
		}
	}

	private static int decodeBitTree(int p_nOffset, int p_cBits)
	{
		int m = 1;
		for(int c = p_cBits; c > 0; c--)
			m = (m << 1) + decodeBit(p_nOffset + m);
		return m - (1 << p_cBits);
	}

	private static int decodeLength(int p_nOffset, int p_nPosState)
	{
		if(decodeBit(p_nOffset) == 0)
			return decodeBitTree((p_nOffset + 2) + (p_nPosState << 3), 3);
		if(decodeBit(p_nOffset + 1) == 0)
			return 8 + decodeBitTree((p_nOffset + 130) + (p_nPosState << 3), 3);
		else
			return 16 + decodeBitTree(p_nOffset + 258, 8);
	}

	private static int decodeDirectBits(int p_nOffset, int p_cBits)
	{
		int m = 1;
		int v = 0;
		for(int i = 0; i < p_cBits; i++)
		{
			int b = decodeBit(p_nOffset + m);
			m = (m << 1) + b;
			v |= b << i;
		}

		return v;
	}

	static final int getScreenWidth()
	{
		return screenWidth;
	}

	static final int getScreenHeight()
	{
		return screenHeight;
	}

	static final void runGc()
	{
		System.gc();
	}

	static final void setColor(int rgb)
	{
		graphics.setColor(rgb);

	}

	private static void setColorRgb(int r, int g, int b)
	{
		graphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
	}

	static final void setClip(int x, int y, int width, int height) {
		setClip(graphics, x, y, width, height);
	}

	static final int getClipX2(Graphics grph)
	{
		return grph.getClipX();
	}

	static final int getClipY2(Graphics grph)
	{
		return grph.getClipY();
	}

	static final int getClipWidth2(Graphics grph)
	{
		return grph.getClipWidth();
	}

	static final int getClipHeight2(Graphics grph)
	{
		return grph.getClipHeight();
	}

	static final void clipRect(Graphics grph, int i, int j, int k, int l)
	{
		grph.clipRect(i, j, k, l);
	}

	static final void setClip(Graphics grph, int x, int y, int width, int height) {
		grph.setClip(x, y, width, height);
	}

	static final boolean hasGraphics(Graphics grph)
	{
		return grph != null;
	}

	static final void drawLine(int i, int j, int k, int l)
	{
		drawLine(graphics, i, j, k, l);
	}

	static final void drawLine(Graphics grph, int i1, int j1, int k1, int i2)
	{
		grph.drawLine(i1, j1, k1, i2);
	}

	static final void fillRect(int i1, int j1, int k1, int i2)
	{
		fillRect(graphics, i1, j1, k1, i2);
	}

	static final void fillRect(Graphics grph, int i1, int j1, int k1, int i2)
	{
		grph.fillRect(i1, j1, k1, i2);
	}

	static final void drawRect(int i, int j, int k, int l)
	{
		graphics.drawRect(i, j, k, l);
	}

	static final void fillArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.fillArc(i, j, k, l, i1, j1);
	}

	static final void drawArc(int i, int j, int k, int l, int i1, int j1)
	{
		graphics.drawArc(i, j, k, l, i1, j1);
	}

	static final void drawText(String s, int i, int j, int k) {
		// the anchor is always TOP | LEFT, k is not used
		int nAnchor = 20;
		if ((nAnchor & 2) != 0) { nAnchor &= -3; nAnchor |= 64; }
		try {
			graphics.drawString(s, i, j, nAnchor);
		} catch(Exception ex){
		}
	}

	static final void drawImage(Graphics grph, Image image, int x, int y, int anchor) {
		try {
			grph.drawImage(image, x, y, anchor);
		} catch(Exception ex) {
		}
	}

	static final void fillTriangle(int nAX, int nAY, int nBX, int nBY, int nCX, int nCY) {
		graphics.fillTriangle(nAX, nAY, nBX, nBY, nCX, nCY);
	}

	static final Image createImage(int[] in, int width, int height, boolean hasAlphaChannel)
	{
		return Image.createRGBImage(in, width, height, hasAlphaChannel);
	}

	static final void drawPixels(Graphics l, int[] ab, int i, int j, int k, int l4, int x, int y, boolean flag) {
		drawTransformedPixels(l, ab, i, j, k, l4, x, y, flag, true, 0);
	}

	static final void drawTransformedPixels(Graphics l, int[] ab, int i, int j, int k, int l4, int x, int y, boolean flag, boolean flag1, int transform)
	{
		if (transform != 0) {
			// transforms with bit 4 set swap width and height
			if ((transform & 4) != 0) {
				int temp = x; x = y; y = temp;
				j = x;
			}
			ab = GameData.transformPixels(ab, x, y, transform);
		}	
		
		if (l == frontBuffer) {
			int i5 = i % j;
			int j5 = i / j;
			drawClippedPixels(l, screenWidth, screenHeight, ab, j, i5, j5, k, l4, x, y, flag);
			return;
		} else {
			int i2 = l.getClipX() + l.getClipWidth();
			int j2 = l.getClipY() + l.getClipHeight();
			drawClippedPixels(l, i2, j2, ab, j, i % j, i / j, k, l4, x, y, flag);
		}
	}

	private static void drawClippedPixels(Graphics l, int maxX, int maxY, int[] ab, int array_pitch, int offset_x,
			int offset_y, int render_x, int render_y, int i2, int j2, boolean flag) {
		int m1 = offset_x + offset_y * array_pitch;
		if (render_x >= maxX || render_x + i2 <= 0 || render_y >= maxY
				|| render_y + j2 <= 0)
			return;
		int i3 = graphics.getClipX();
		int j3 = graphics.getClipY();
		int k3 = graphics.getClipWidth();
		int l3 = graphics.getClipHeight();
		if (i3 >= maxX || i3 + k3 <= 0 || j3 >= maxY || j3 + l3 <= 0)
			return;
		if (render_x <= 0) {
			m1 -= render_x;
			i2 += render_x;
			render_x = 0;
		}
		if (render_x + i2 >= maxX)
			i2 = maxX - render_x;
		if (render_y + j2 >= maxY)
			j2 = maxY - render_y;
		if (render_y <= 0) {
			m1 -= render_y * array_pitch;
			j2 += render_y;
			render_y = 0;
		}
		// move the visible pixels to the start of the array
		if (m1 > 0) {
			int j4 = ab.length;
			int k4 = 0;
			for (int l4 = m1; l4 < j4;) {
				ab[k4++] = ab[l4++];
			}
			m1 = 0;
		}
		l.drawRGB(ab, m1, array_pitch, render_x, render_y, i2, j2, flag);
	}

	public static final void getRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		image.getRGB(rgb, offset, scanlength, x, y, width, height);
	}

	private static Object readValue(InputStream s) {
		Object t = null;
		try {
			int value = readUnsignedByte(s);
			int type = value >> 4;
			int subtype = value & 0x07;
			int nObjCount = ((value & 0x08) != 0) ? readUnsignedShort(s) : readUnsignedByte(s);
			switch (subtype) {
				case 0: {
					byte[] b = new byte[nObjCount];
					for (int i = 0; i < nObjCount; ++i) {
						b[i] = (byte) readUnsignedByte(s);
					}
					t = b;
					break;
				}
				case 1: {
					short[] b = new short[nObjCount];
					if (type == 0) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (byte) readUnsignedByte(s);
						}
					} else {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (short) readUnsignedShort(s);
						}
					}
					t = b;
					break;
				}
				case 2: {
					int[] b = new int[nObjCount];
					if (type == 0) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (byte) readUnsignedByte(s);
						}
					} else if (type == 1) {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = (short) readUnsignedShort(s);
						}
					} else {
						for (int i = 0; i < nObjCount; ++i) {
							b[i] = readInt(s);
						}
					}
					t = b;
					break;
				}
				default: {
					Object[] b;
					switch (subtype&3) {
						case 0:
							b = (type == 2) ? (Object[])new byte[nObjCount][] 
									: (Object[])new byte[nObjCount][][]; break;
						case 1:
							b = (type == 2) ?  (Object[])new short[nObjCount][] 
									: (Object[])new short[nObjCount][][]; break;
						default:
							b = (type == 2) ? (Object[])new int[nObjCount][] 
									: (Object[])new int[nObjCount][][]; break;
					}
					for (int i = 0; i < nObjCount; ++i) {
						b[i] = readValue(s);
					}
					t = b;
					break;
				}
			}
		} catch (Exception e) { }
		return t;
	}

	private static int readUnsignedByte(InputStream s) throws IOException {
		int n = s.read();
		if (n >= 0) nBytesRead2++;
		return n;
	}

	private static int readUnsignedShort(InputStream s) throws IOException {
		return (readUnsignedByte(s) & 0xFF) | ((readUnsignedByte(s) & 0xFF) << 8);	
	}

	private static int readInt(InputStream s) throws IOException {
		return (readUnsignedByte(s) & 0xFF) | ((readUnsignedByte(s) & 0xFF) << 8) | 
				((readUnsignedByte(s) & 0xFF) << 16) | ((readUnsignedByte(s) & 0xFF) << 24);
	}

	private static int readFully(InputStream is, byte[] b, int off, int len) {
		int n = 0;
		try {
			int count = len;
			while (count > 0) {
				int rd = is.read(b, n, count);
				count -= rd;
				n += rd;
			}
		} catch (Exception e) {
		}
		nBytesRead2 += len;
		return len;
	}

	private static String getLanguageCode(int language)
	{
		String Languages[] = {
			englishCode,
			germanCode,
			frenchCode,
			italianCode,
			langEs,
			brazilCode,
			langPt,
			japaneseCode,
			chineseCode,
			koreanCode,
			langRu,
			langTr,
			langPl,
			czechCode,
			dutchCode
		};
		switch (language)
		{
		case 0:
			return Languages[0];

		case 1:
			return Languages[1];

		case 2:
			return Languages[2];

		case 3:
			return Languages[3];

		case 4:
			return Languages[4];

		case 5:
			return Languages[5];

		case 6:
			return Languages[6];

		case 7:
			return Languages[7];

		case 8:
			return Languages[8];

		case 9:
			return Languages[9];

		case 10:
			return Languages[10];

		case 11:
			return Languages[11];

		case 12:
			return Languages[12];

		case 13:
			return Languages[13];

		case 14:
			return Languages[14];
		}
		return null;
	}

	private static void loadResource(String file, int slot_id) {
		releaseSlot(slot_id);
		openResource(file);
		selectChunk(slot_id);
		if (cachegoodimage2 == null) {
			cachegoodimage2 = new int[32];
			for (int i = 0; i < 32; ++i) {
				cachegoodimage2[i] = -1;
			}
			slotData = new byte[32][];
			fc0 = new int[32][];
			fc3 = new int[32];
		}
		cachegoodimage2[slot_id] = bAudioAvailable ? readSlotHeader(
				new ByteArrayInputStream(loadChunk(slot_id)))
					: readSlotHeader(fileStream);
		closeResource();
	}

	private static int readSlotHeader(InputStream inStream)	{
		int file_id = 0;
		try {
			file_id = readUnsignedByte(inStream);
			fc3[file_id] = readInt(inStream);
			if (fc3[file_id] > 2048) {
				fc3[file_id] = 2048;
			}
			fc0[file_id] = new int[fc3[file_id] + 1];
			for (int i = 1; i < fc3[file_id] + 1; i++) {
				fc0[file_id][i] = readInt(inStream);
			}
			slotData[file_id] = new byte[fc0[file_id][fc3[file_id]]];
			readFully(inStream, slotData[file_id], 0, slotData[file_id].length);
		} catch (Exception e) {
		}
		return file_id;
	}

	private static void reloadSlot(String string, int slot_id) {
		if (cachegoodimage2 == null || slotData == null) return;
		openResource(string);
		selectChunk(slot_id);
		cachegoodimage2[slot_id] = bAudioAvailable ? readSlotHeader(
				new ByteArrayInputStream(loadChunk(slot_id)))
					: readSlotHeader(fileStream);
		closeResource();
	}

	private static String decodeUtf8(byte[] buf, int offset, int length) {
		char[] chars = new char[length];
		int count = 0;
		for (int i = offset, end = offset + length; i < end; )
		{
			if ((buf[i] & 0x80) == 0) chars[count++] = (char) buf[i++];
			else if ((buf[i] & 0xE0) == 0xE0 && i + 2 < end && 
					(buf[i+1] & 0xC0) == 0x80 && (buf[i+2] & 0xC0) == 0x80) {

				chars[count++] = (char)(((buf[i] & 0x0F)<<0x0C) | 
						((buf[i+1] & 0x3F)<<0x06) | (buf[i+2] & 0x3F));
				i += 3;
			}
			else if ((buf[i] & 0xC0) == 0xC0 && i + 1 < end && 
					(buf[i+1] & 0xC0) == 0x80) {

				chars[count++] = (char)(((buf[i] & 0x1F)<<6) | (buf[i+1] & 0x3F));
				i += 2;
			}
			else 
			{
				return "";
			}
		}
		return new String(chars, 0, count);
	}

	static String getSlotString(int slot_id) {
		// the upper bits select the loaded file, the lower 11 bits the string in it
		int file_id = slot_id >> 0x0B;
		slot_id &= 0x07FF;
		try {
			int length = fc0[file_id][slot_id + 1] - fc0[file_id][slot_id]; 
			if (length == 0) return null;
			return !encoding.equals("UTF-8")
					? new String(slotData[file_id], fc0[file_id][slot_id], length, encoding)
					: decodeUtf8(slotData[file_id], fc0[file_id][slot_id], length);
		} catch (Exception e) { }
		return null;
	}

	private static void releaseSlot(int slot_id) {
		if (cachegoodimage2 == null) return;
		int i = cachegoodimage2[slot_id];
		if (i == -1) return;
		fc0[i] = null;
		slotData[i] = null;
		fc3[i] = 0;
		cachegoodimage2[slot_id] = -1;
	}

	private static String formatString(String str, String argv[]) {
		String result = "";
		int pos = str.indexOf('%');
		if (pos < 0) return str;
		int index;
		int start = index = 0;
		while (index >= 0) {
			if ((index = str.indexOf('%', index)) < 0 || index == str.length() - 1) {
				result += str.substring(start);
				break;
			}
			else if (str.charAt(index + 1) != 's') {
				index++;
				continue;
			}
			int arg_index = -1; // the digit after "%s" selects the argument
			if (index + 2 < str.length()) {
				arg_index = (str.charAt(index + 2) - '0');
			}
			if (arg_index < 0 || arg_index > 9) {
				index++;
				continue;
			}
			result += str.substring(start, index) + argv[arg_index];
			start = index = index + 2 + 1;
		}
		return result;
	}

	private static void closeRecordStore() {
		if (recordStore == null) return;
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
		recordStore = null;
	}

	private static void openRecordStore(String store_name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(store_name, true);
	}

	private static byte[] readRecord(String store_name) {
		byte[] buffer = null;
		try {
			openRecordStore(store_name);
			if (recordStore.getNumRecords() > 0) {
				buffer = recordStore.getRecord(1);
			}
		} catch (RecordStoreException e) {
			buffer = null;
		}
		closeRecordStore();
		return buffer;
	}

	private static void writeRecord(String store_name, byte[] buffer, int nOffset, int length) {
		try {
			openRecordStore(store_name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, buffer, 0, length);
			} else {
				recordStore.addRecord(buffer, 0, length);
			}
		} catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	static void ignoreName(String _op) {
	}

	static void reserveHook()
	{
	}

    /**
     * Draws the outline of a rectangle with a translucent colour.
     *
     * @param g The graphics context.
     * @param x The left coordinate.
     * @param y The top coordinate.
     * @param width The rectangle width.
     * @param height The rectangle height.
     * @param argbColor The colour, alpha in the top byte.
     */
    static void drawBorder(Graphics g, int x, int y, int width, int height, int argbColor) {
        int alpha = argbColor >>> 24 % 32;
        argbColor &= 0xFFFFFF;

        drawGradientLine(g, x + 1, y, x + width, y, argbColor, alpha, alpha);
        drawGradientLine(g, x, y, x, y + height, argbColor, alpha, alpha);
        drawGradientLine(g, x + width, y + height, x + width, y, argbColor, alpha, alpha);
        drawGradientLine(g, x + width + 1, y + height, x, y + height, argbColor, alpha, alpha);
    }

    /**
     * This method is called in order to reduce a color to a gray level taken
     * from its red channel.
     *
     * @param color The true color.
     *
     * @return The gray color, the top byte is kept.
     */
    static final int redToGray(int color) {
        int red = color >> (16 % 32) & 255;
        return (color & ~0xFFFF)
                | (red << 8)
                | red;
    }

    /**
     * This method is called in order to draw the pixels of a RGB array in a
     * surface.
     *
     * @param g The graphics context.
     * @param pixels The pixel array.
     * @param unused -- unused --
     * @param scanLength The number of array entries per row.
     * @param x The left coordinate.
     * @param y The top coordinate.
     * @param width The drawn width.
     * @param height The drawn height.
     * @param alpha If <i>true</i>, alpha is present.
     */
    private static final void drawPixels2(Graphics g, int[] pixels, int unused, int scanLength, int x, int y, int width, int height, boolean alpha) {

        drawPixels(g, pixels, 0, scanLength, x, y, width, height, alpha);
    }

    /**
     * This method is called in order to set the default values for the
     * parameters of the specified Effect.
     *
     * @param effectId The effect type ID.
     */
    private static void setEffectDefaults(int effectId) {
        // Init the effect params
        switch (effectId) {
            case 0:
                return;
            case 1:
                return;
            case 7:
                effectParams[7][1] = -1;
                effectParams[7][0] = -1;
                effectParams[7][2] = 0;
                return;
            case 8:
                effectParams[8][1] = 0;
                effectParams[8][2] = 40;
                effectParams[8][3] = 0xFFFFFF;
                effectParams[8][4] = 0;
                effectParams[8][5] = 8;
                effectParams[8][0] = -1;
                return;
            case 9:
                return;
            case 10:
                effectParams[10][1] = 255;
                effectParams[10][0] = -1;
                return;
            case 11:
                effectParams[11][1] = 100;
                effectParams[11][2] = -1;
                effectParams[11][0] = -1;
                effectParams[11][3] = 100;
                effectParams[11][4] = 100;
                return;
            case 12:
                effectParams[12][0] = 0xFF000000;
                break;
            default:
                break;
        }
    }

    /**
     * Apply a new effect.
     *
     * @param effectId The effect type ID.
     */
    static final void enableEffect(int effectId) {
        int i = 0;

        int effectBit = 1 << effectId;
        effectFlags |= effectBit;

        if ((effectBit & 639) != 0) {
            effectFlags = effectFlags & ~639 | effectBit;
        }

        if ((effectBit & 31) != 0) {
            effectFlagsAux |= effectBit;
        }

    }

    /**
     * Disable effect 11; the given ID is not used.
     *
     * @param effectId The effect type ID (ignored).
     */
    static final void disableEffect(int effectId) {
        int j = 0;
        int effectBit = 11;

        // Disable the effect
        effectFlags &= ~(1 << effectBit);

        if ((1 << effectBit & 31) != 0) {
            // Aux flags
            effectFlagsAux &= ~(1 << effectBit);
        }
    }

    /**
     * Check if the specified Effect is currently applied or not.
     *
     * @param effectId The effect ID to check.
     *
     * @return <i>true</i> if the effect was effectively applied, <i>false</i>
     * otherwise.
     */
    static final boolean isEffectEnabled(int effectId) {
        return ((effectFlags & 1 << effectId) != 0);
    }

    /**
     * This method is called in order to get the flags of the enabled image
     * effects (bits 5, 6, 7, 8, 10, 11 and 12).
     *
     * @return The flags.
     */
    static final int getEffectFlags() {
        return effectFlags & 0x1DE0;
    }

    /**
     * This method is called in order to disable all the image effects
     * reported by {@link #getEffectFlags()}.
     */
    static final void clearEffectFlags() {
        effectFlags &= ~0x1DE0;
    }

    /**
     * This method is called in order to set a parameter of an effect.
     *
     * @param effectId The effect ID.
     * @param index The parameter index.
     * @param value The parameter value.
     */
    static final void setEffectParam(int effectId, int index, int value) {
        effectParams[effectId][index] = value;
    }

    /**
     * This method is called in order to get a parameter value of an effect.
     *
     * @param effectId The effect ID.
     * @param index The parameter index.
     *
     * @return The parameter value.
     */
    static final int getEffectParam(int effectId, int index) {
        return effectParams[effectId][index];
    }

    /**
     * This method is called in order to get the horizontal scale of the fade
     * effect (11).
     *
     * @return The horizontal scale in percentage.
     */
    static final int getFadeStart() {
        // A common level overrides the horizontal one
        int level = effectParams[11][1];

        if (level != 100) {
            return level;
        }
        return effectParams[11][3];
    }

    /**
     * This method is called in order to get the vertical scale of the fade
     * effect (11).
     *
     * @return The vertical scale in percentage.
     */
    static final int getFadeEnd() {
        // A common level overrides the vertical one
        int level = effectParams[11][1];

        if (level != 100) {
            return level;
        }
        return effectParams[11][4];
    }

    /**
     * This method is called in order to set the common, horizontal and
     * vertical levels of the fade effect at once.
     *
     * @param level The level value in percentage.
     */
    static final void setFadeLevel(int level) {
        setEffectParam(11, 1, level);
        setEffectParam(11, 3, level);
        setEffectParam(11, 4, level);
    }

    /**
     * This method is called in order to get if an effect should be applied
     * using alpha color or not.
     *
     * @param defaultMode The default alpha color mode value ('true' for an
     * image having alpha color).
     * @param mode The effect application mode: 0 (default), 1 (disabled), 2
     * (enabled).
     *
     * @return 'true' if the effect should be applied using alpha color or not.
     */
    private static final boolean resolveAlphaMode(boolean defaultMode, int mode) {
        boolean alphaMode = defaultMode;

        // Change?
        if (mode == 1) {
            alphaMode = false;
        } else if (mode == 2) {
            alphaMode = true;
        }

        return alphaMode;
    }

    /**
     * This method is called in order to read the pixels of an image and apply
     * the front most enabled effect to them.
     *
     * @param g The graphics context.
     * @param ig The source image.
     * @param x The left x-coordinate of the image data.
     * @param y The top y-coordinate of the image data.
     * @param width The source image width.
     * @param height The source image height.
     * @param flags Transformation flags; bit 4 swaps width and height.
     * @param colorKey <i>true</i> if the colour 0xFF00FF stands for
     * transparent pixels.
     * @param useAlpha The alpha channel mode used when the effect does not set
     * its own.
     *
     * @return See {@link #applyEffects}.
     */
    static final int[] applyEffectsToImage(Graphics g, Image ig, int x, int y, int width, int height, int flags, boolean colorKey, boolean useAlpha) {
        // Lock the pixel array
        int[] pixels = GameData.obtainBuffer(null);

        // Lock and init the data
        getRGB(ig, pixels, 0, width, 0, 0, width, height);

        // Process the data then
        return applyEffects(g, pixels, x, y, width, height, flags, colorKey, useAlpha);
    }

    /**
     * This method is called in order to apply the front most enabled effect
     * to an RGB array of pixels.
     *
     * @param graphics The graphics context.
     * @param imageData The source pixels.
     * @param x The left x-coordinate of the image data.
     * @param y The top y-coordinate of the image data.
     * @param width The source image width.
     * @param height The source image height.
     * @param flags Transformation flags; bit 4 swaps width and height.
     * @param colorKey <i>true</i> if the colour 0xFF00FF stands for
     * transparent pixels.
     * @param useAlpha The alpha channel mode used when the effect does not set
     * its own.
     *
     * @return The processed RGB array; the source array when the fade effect
     * has nothing to do; 'null' when the fade effect drew the pixels itself or
     * no effect applies.
     */
    static final int[] applyEffects(Graphics graphics, int[] imageData, int x, int y, int width, int height, int flags, boolean colorKey, boolean useAlpha) {
        pixelsChanged = colorKey;
        lastWidth = width;
        lastHeight = height;

        if ((effectFlags & 0x1D80) != 0) {
            // Transposition?
            if ((flags & 4) != 0) {
                lastWidth = height;
                lastHeight = width;
                width = lastWidth;
                height = lastHeight;
            }

            imageData = GameData.transformPixels(imageData, width, height, flags);
        }

        // Allocate the output pixels array
        int[] outPixels = GameData.obtainOutputBuffer(imageData, width, height);

        // Scaled fade
        if ((effectFlags & 0x800) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[11][0]);

            // Nothing to do here?
            if (getFadeStart() == 100 && getFadeEnd() == 100 && effectParams[11][2] == -1) {
                return imageData;
            }
            int scaleX = getFadeStart();
            int scaleY = getFadeEnd();
            int maskAlpha = effectParams[11][2];
            int sourceLength = imageData.length;
            int outIndex = 0;
            int newWidth = width * scaleX / 100 + (width * scaleX % 100 != 0 ? 1 : 0);
            int newHeight = height * scaleY / 100 + (height * scaleY % 100 != 0 ? 1 : 0);
            if (newWidth > 0 && newHeight > 0) {
                // Lines that fit in the output buffer at once
                int blockHeight;
                if ((blockHeight = outPixels.length / newWidth) > 0) {
                    int linesLeft = blockHeight;
                    int drawY = y;
                    int stepX = fixedDivide(width << 8, newWidth << 8);
                    int stepY = fixedDivide(height << 8, newHeight << 8);

                    if (maskAlpha < 0) {
                        // Fill from the last line upwards, drawing each full block
                        int fullBlockSize = blockHeight * newWidth;
                        int lastColumnPos = (newWidth - 1) * stepX;
                        int blockLines;
                        if ((blockLines = newHeight - newHeight / blockHeight * blockHeight) == 0) {
                            blockLines = blockHeight;
                        }
                        int drawLines = blockLines;
                        int writePos = blockLines * newWidth;
                        int blockY = y + newHeight - blockLines;
                        int row = newHeight;
                        int srcY = newHeight * stepY;
                        while (--row >= 0) {
                            int srcPos = (((srcY -= stepY) >> 8) * width << 8) + lastColumnPos;
                            int column = newWidth;
                            while (--column >= 0) {
                                writePos--;
                                outPixels[writePos] = imageData[srcPos >> 8];
                                srcPos -= stepX;
                            }
                            // Block full?
                            if (--blockLines == 0) {
                                drawPixels2(graphics, outPixels, 0, newWidth, x, blockY, newWidth, drawLines, colorKey);
                                drawLines = blockHeight;
                                blockY -= blockHeight;
                                blockLines = blockHeight;
                                writePos = fullBlockSize;
                            }
                        }
                    } else {
                        if (!alphaMode && !colorKey) {
                            int alpha = maskAlpha << 24;
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        outPixels[outIndex++] = alpha | imageData[srcIndex] & 0xFFFFFF;
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else if (!alphaMode && colorKey) {
                            int alpha = maskAlpha << 24;
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        int color;
                                        if ((color = imageData[srcIndex] & 0xFFFFFF) != 0xFF00FF) {
                                            outPixels[outIndex++] = alpha | color;
                                        } else {
                                            outPixels[outIndex++] = 0;
                                        }
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        } else {
                            int row = 0;
                            int srcY = 0;
                            while (row < newHeight) {
                                int rowStart = (srcY >> 8) * width;
                                int column = 0;
                                int srcX = 0;
                                while (column < newWidth) {
                                    int srcIndex;
                                    if ((srcIndex = rowStart + (srcX >> 8)) < sourceLength) {
                                        // Scale the source alpha by the mask alpha
                                        int alpha = ((imageData[srcIndex] >>> 24) * maskAlpha >> 8 & 0xFF) << 24;
                                        outPixels[outIndex++] = alpha | imageData[srcIndex] & 0xFFFFFF;
                                    } else {
                                        outPixels[outIndex++] = 0;
                                    }
                                    column++;
                                    srcX += stepX;
                                }
                                // Block full?
                                if (--linesLeft == 0) {
                                    drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight, true);
                                    drawY += blockHeight;
                                    linesLeft = blockHeight;
                                    outIndex = 0;
                                }
                                row++;
                                srcY += stepY;
                            }
                        }

                        // Final block?
                        if (linesLeft != blockHeight) {
                            drawPixels2(graphics, outPixels, 0, newWidth, x, drawY, newWidth, blockHeight - linesLeft, true);
                        }
                    }
                }
                return null;
            }
            // Invalid size
            return null;
        }

        // Alpha level
        if ((effectFlags & 0x400) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[10][0]);
            int level = effectParams[10][1];
            int count = width * height;
            int clamped = (level < 0 ? 0 : level > 255 ? 255 : level) & 0xFF;
            if (alphaMode) {
                while (count > 0) {
                    count--;
                    int alpha = ((imageData[count] >>> 24) * clamped >> 8 & 0xFF) << 24;
                    outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                }
            } else if (colorKey) {
                int alpha = clamped << 24;
                while (count > 0) {
                    count--;
                    if ((imageData[count] & 0xFFFFFF) != 0xFF00FF) {
                        outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                        continue;
                    }
                    outPixels[count] = 0;
                }
            } else {
                int alpha = clamped << 24;
                while (count > 0) {
                    count--;
                    outPixels[count] = imageData[count] & 0xFFFFFF | alpha;
                }
            }
            pixelsChanged = true;
            return outPixels;
        }

        // Gray levels from the red channel
        if ((effectFlags & 0x80) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[7][0]);
            int saturation = effectParams[7][2];
            int alphaLevel = effectParams[7][1];
            int count = width * height;
            int[] result = outPixels;
            if (alphaLevel < 0) {
                if (saturation <= 0) {
                    while (count != 0) {
                        count--;
                        int color = imageData[count];
                        int red = color >> 16 & 0xFF;
                        result[count] = color & ~0xFFFF | red << 8 | red;
                    }
                } else if (saturation < 255) {
                    // Blend green and blue between the gray level and their own value
                    while (count != 0) {
                        count--;
                        int color = imageData[count];
                        int red = color >> 16 & 0xFF;
                        result[count] = color & ~0xFFFF;
                        result[count] |= (red + (((color >> 8 & 0xFF) - red) * saturation >> 8) & 0xFF) << 8;
                        result[count] |= red + (((color & 0xFF) - red) * saturation >> 8) & 0xFF;
                    }
                } else {
                    result = imageData;
                }
            } else {
                pixelsChanged = true;
                if (alphaMode) {
                    while (count != 0) {
                        count--;
                        int red = imageData[count] >> 16 & 0xFF;
                        result[count] = ((imageData[count] >>> 24) * alphaLevel >> 8 & 0xFF) << 24 | red << 16 | red << 8 | red;
                    }
                } else if (colorKey) {
                    int alpha = alphaLevel << 24;
                    while (count != 0) {
                        count--;
                        int color;
                        if (((color = imageData[count]) & 0xFF00FF) != 0xFF00FF) {
                            int red = color >> 16 & 0xFF;
                            result[count] = alpha | red << 16 | red << 8 | red;
                            continue;
                        }
                        result[count] = 0;
                    }
                } else {
                    int alpha = alphaLevel << 24;
                    while (count != 0) {
                        count--;
                        int red = imageData[count] >> 16 & 0xFF;
                        result[count] = alpha | red << 16 | red << 8 | red;
                    }
                }
            }
            return result;
        }

        // Glowing vertical band
        if ((effectFlags & 0x100) != 0) {
            boolean alphaMode = resolveAlphaMode(useAlpha, effectParams[8][0]);
            int bandStart = effectParams[8][1];
            int bandWidth = effectParams[8][2];
            int color = effectParams[8][3] & 0xFFFFFF;
            int shift = effectParams[8][5];
            int maxLevel = (1 << shift) - 1;
            int index = 0;
            if (effectParams[8][4] != 0) {
                // Band position given as its centre on the screen
                bandStart = bandStart - x - (bandWidth >> 1);
            }
            drawPixels2(graphics, imageData, 0, width, x, y, width, height, true);
            if (!alphaMode) {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int level = 0;
                        if (column > bandStart && column < bandStart + bandWidth && (imageData[index] & ~0xFFFFFF) != 0) {
                            int distance = column - (bandStart + (bandWidth >> 1));
                            level = maxLevel - (((distance < 0 ? -distance : distance) << shift) - 1) / (bandWidth >> 1);
                        }
                        outPixels[index] = (level & 0xFF) << 24 | color;
                        index++;
                    }
                }
            } else {
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        int level = 0;
                        if (column > bandStart && column < bandStart + bandWidth && (imageData[index] & ~0xFFFFFF) != 0) {
                            int distance = column - (bandStart + (bandWidth >> 1));
                            level = maxLevel - ((distance < 0 ? -distance : distance) << shift) / (bandWidth >> 1);
                        }
                        outPixels[index] = ((imageData[index] >>> 24) * level >> 8 & 0xFF) << 24 | color;
                        index++;
                    }
                }
            }
            pixelsChanged = true;
            return outPixels;
        }

        // Fill the visible pixels with one colour
        if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x1000) != 0) {
            int fillColor = effectParams[12][0];
            int count = width * height;
            while (count > 0) {
                count--;
                if ((imageData[count] & ~0xFFFFFF) != 0) {
                    outPixels[count] = fillColor;
                    continue;
                }
                outPixels[count] = imageData[count];
            }
            if ((fillColor & ~0xFFFFFF) != 0xFF000000) {
                pixelsChanged = true;
            }
            return outPixels;
        }

        // No effect to manage
        return null;
    }

    // Fills a rectangle with a colour gradient line by line; alignment 4/8 runs horizontally, 16/32 vertically
    public static void drawGradientLineRange(int xStart, int yStart, int width, int height, int startColor, int endColor, int alignment) {
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = endColor & 0xFF;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int xEnd = xStart + width - 1;
        int yEnd = yStart + height - 1;
        int red = startRed << 16;
        int green = startGreen << 16;
        int blue = startBlue << 16;

        int stepRed;
        int stepGreen;
        int stepBlue;

        if (alignment == 4) {
            stepRed = (deltaRed << 16) / (xEnd - xStart);
            stepGreen = (deltaGreen << 16) / (xEnd - xStart);
            stepBlue = (deltaBlue << 16) / (xEnd - xStart);
            for (int lineX = xEnd; lineX >= xStart; lineX--) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(lineX, yStart, lineX, yEnd);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 8) {
            stepRed = (deltaRed << 16) / (xEnd - xStart);
            stepGreen = (deltaGreen << 16) / (xEnd - xStart);
            stepBlue = (deltaBlue << 16) / (xEnd - xStart);
            for (int lineX = xStart; lineX <= xEnd; lineX++) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(lineX, yStart, lineX, yEnd);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 16) {
            stepRed = (deltaRed << 16) / (yEnd - yStart);
            stepGreen = (deltaGreen << 16) / (yEnd - yStart);
            stepBlue = (deltaBlue << 16) / (yEnd - yStart);
            for (int lineY = yEnd; lineY >= yStart; lineY--) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(xStart, lineY, xEnd, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        } else if (alignment == 32) {
            stepRed = (deltaRed << 16) / (yEnd - yStart);
            stepGreen = (deltaGreen << 16) / (yEnd - yStart);
            stepBlue = (deltaBlue << 16) / (yEnd - yStart);
            for (int lineY = yStart; lineY <= yEnd; lineY++) {
                setColorRgb(red >> 16, green >> 16, blue >> 16);
                drawLine(xStart, lineY, xEnd, lineY);
                red += stepRed;
                green += stepGreen;
                blue += stepBlue;
            }
        }
    }

    // Anti-aliased line whose alpha runs from colorAStart to colorAEnd
    private static void drawGradientLine(Graphics g, int xStart, int yStart, int xEnd, int yEnd,
                                         int rgbColor, int colorAStart, int colorAEnd) {
        int dx = xEnd - xStart;
        int dy = yEnd - yStart;
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            if (xEnd < xStart) {
                int tmp = xStart;
                xStart = xEnd;
                xEnd = tmp;
                tmp = yStart;
                yStart = yEnd;
                yEnd = tmp;
                tmp = colorAStart;
                colorAStart = colorAEnd;
                colorAEnd = tmp;
            }

            int xLen = xEnd - xStart;
            int yLen = yEnd - yStart;
            int yIncFixed = ((xLen != 0) ? (yLen << 16) / xLen : 0);
            int x = xStart;
            int yFixed = (yStart << 16) + 0;
            yFixed += yIncFixed;
            int alphaIncFixed = ((xLen != 0) ? (colorAEnd - colorAStart << 16) / xLen : 0);
            int alphaFixed = colorAStart << 16;

            int[] colors = GameData.obtainBuffer(null);
            while (x < xEnd) {
                int newY = yFixed >> 16;
                int subAlpha = yFixed & 65535;
                colors[0] = (((65535 - subAlpha) >> 8) * alphaFixed & (~16777215)) | rgbColor;
                colors[1] = ((subAlpha >> 8) * alphaFixed & (~16777215)) | rgbColor;
                drawPixels(g, colors, 0, 1, x, newY, 1, 2, true);
                x++;
                yFixed += yIncFixed;
                alphaFixed += alphaIncFixed;
            }
        } else {
            if (yEnd < yStart) {
                int tmp = xStart;
                xStart = xEnd;
                xEnd = tmp;
                tmp = yStart;
                yStart = yEnd;
                yEnd = tmp;
                tmp = colorAStart;
                colorAStart = colorAEnd;
                colorAEnd = tmp;
            }

            int xLen = xEnd - xStart;
            int yLen = yEnd - yStart;
            int xIncFixed = ((yLen != 0) ? (xLen << 16) / yLen : 0);
            int y = yStart;
            int xFixed = (xStart << 16) + 0;
            xFixed += xIncFixed;
            int yEnd2 = yEnd;
            int alphaIncFixed = ((yLen != 0) ? (colorAEnd - colorAStart << 16) / yLen : 0);
            int alphaFixed = colorAStart << 16;
            int[] colors = GameData.pixelBuffer;
            while (y < yEnd2) {
                int newX = xFixed >> 16;
                int subAlpha = xFixed & 65535;
                colors[0] = (((65535 - subAlpha) >> 8) * alphaFixed & (~16777215)) | rgbColor;
                colors[1] = ((subAlpha >> 8) * alphaFixed & (~16777215)) | rgbColor;
                drawPixels(g, colors, 0, 2, newX, y, 2, 1, true);
                y++;
                xFixed += xIncFixed;
                alphaFixed += alphaIncFixed;
            }
        }
    }

    public static void clearDisplay() {
        Animation.resetLayer(0);
    }

    public static boolean isLoaded() {
        if (!soundEnabled) {
            return false;
        }
        try {
            if (!Animation.isReady(0)) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public static void setDrawColor(int color) {
        graphics.setColor(color);
    }

    // Replaces every "$$" marker in text with the replacement.
    private static String substituteMarker(String text, String replacement) {
        String result = "";
        if (text.indexOf('$') < 0) {
            return text;
        }
        int start = 0;
        int pos = 0;
        do {
            if ((pos = text.indexOf('$', pos)) < 0 || pos == text.length() - 1) {
                result = new StringBuffer().append(result).append(text.substring(start)).toString();
                pos = -1;
                continue;
            }
            char next = text.charAt(pos + 1);
            if (next == '$') {
                result = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
                result = new StringBuffer().append(result).append(replacement).toString();
                start = (pos += 2);
                continue;
            }
            ++pos;
        } while (pos >= 0);
        return result;
    }

    private static void paintState() {
        setClip(0, 0, 240, 297);
        if (currentScene == 102) {
            if (!blocked && !debugMode) {
                Score.render();
                return;
            }
            Animation.drawAll(graphics, 0, 0, 0);
            Sprite.drawAll(false);
            Sprite.drawLayer(3, false);
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 178, 120, 265, 0);
            }
            if (!debugMode && blocked) {
                drawText(120, 0, new StringBuffer().append(getSlotString(122)).append("  ").append(Score.bonusScore).toString(), 120, 197, 17);
                drawText(120, 1, getSlotString(287 + Score.level), 120, 210, 17);
                String hint = getSlotString(206);
                sprites[120].setStyle(0);
                sprites[120].drawText(graphics, hint, sprites[120].measure(hint, 230, 0), 120, 223, 0, 1000, 17);
            } else if (debugMode) {
                text = substituteMarker(getSlotString(2050), "5");
                textLines = sprites[120].measure(text, 210, 0);
                sprites[120].setStyle(1);
                int spacing = sprites[120].getSpacing();
                sprites[120].setMode(spacing);
                sprites[120].drawText(graphics, text, textLines, 120, 224, 0, 999, 3);
                sprites[120].setMode(spacing);
            }
            ScriptedScene.selectionCursor.posX = scrollX + 117 << 8;
            ScriptedScene.selectionCursor.posY = scrollY + 247 << 8;
            ScriptedScene.selectionCursor.render();
            if (Sprite.isNearFocus(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        } else if (currentScene == 107) {
            if (sprites[0] != null) {
                sprites[0].drawFrame(graphics, 143, 0, 0, 0);
            }
            if (!blocked && !debugMode) {
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 147, 120, 0, 0);
                }
                if (!autoFire) {
                    int key = findReleasedKey();
                    drawCenteredLabel(85, 0);
                    if (coinsCollected == 0) {
                        drawText(119, 0, getSlotString(418), 120, 148, 17);
                    } else {
                        for (int row = -1; row < 2; ++row) {
                            if ((flashTicks != 0 || row == 0) && (flashTicks != 1 || (!flipDirection || row != 1) && (flipDirection || row != -1))) {
                                sprites[0].drawFrame(graphics, row != 0 ? 148 : 149, 14, 83 + (row + 1) * 50, 0);
                                drawText(120, row != 0 ? 2 : 3, getSlotString(287 + ammoCounts[(bonusCounter + row + (flashTicks + 1)) % (flashTicks + 1)]), 126, 91 + (row + 1) * 50, 17);
                                drawText(121, row != 0 ? 0 : 2, new StringBuffer().append("").append(ammoCounts[(bonusCounter + row + (flashTicks + 1)) % (flashTicks + 1)] + 1).toString(), 24, 96 + (row + 1) * 50, 17);
                            }
                        }
                    }
                    if (coinsCollected != 0) {
                        drawText(121, 0, getSlotString(0), 7, 290, 36);
                    }
                    drawText(121, 0, getSlotString(2), 233, 290, 40);
                    if (backTouched) {
                        backAnimation.setPosition(209, 266);
                        backAnimation.draw();
                    }
                    if (flashTicks > 0 && (flashTicks >= 2 || flipDirection)) {
                        if (hintVisible && backgroundEffect != null) {
                            backgroundEffect.draw();
                        } else if (key != 8 && key != 1 && (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 203)) {
                            selectorTop.draw();
                        } else {
                            sprites[117].drawFrame(graphics, 3, 120, 58, 0);
                        }
                    }
                    if (flashTicks > 0 && (flashTicks >= 2 || !flipDirection)) {
                        if (bossDefeated && backgroundAnim != null) {
                            backgroundAnim.draw();
                        } else if (key != 14 && key != 2 && (!hasSpecialItem && !hasBonus || activePopup == null || activePopup.id != 204)) {
                            selectorBottom.draw();
                        } else {
                            sprites[117].drawFrame(graphics, 5, 120, 248, 0);
                        }
                    }
                } else {
                    int level = ammoCounts[bonusCounter] + 1;
                    sprites[0].drawFrame(graphics, 148, 14, 48, 0);
                    drawText(120, 2, getSlotString(level + 287 - 1), 127, 57, 17);
                    drawText(121, 0, new StringBuffer().append("").append(level).toString(), 24, 60, 17);
                    // the selected option blinks every 512 ms
                    if (!bossActive) {
                        sprites[0].drawFrame(graphics, 150, 65, 178, 0);
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 512L) != 0L ? 153 : 152, 130, 178, 0);
                    } else {
                        sprites[0].drawFrame(graphics, (System.currentTimeMillis() & 512L) != 0L ? 151 : 150, 65, 178, 0);
                        sprites[0].drawFrame(graphics, 152, 130, 178, 0);
                    }
                    drawText(121, 0, getSlotString(0), 7, 290, 36);
                    if (confirmVisible) {
                        confirmSprite.draw();
                    }
                    int difficulty = LevelTable.levelTable[level - 1][7];
                    int target = Integer.parseInt(getSlotString(4097 + (level - 1) * 12));
                    int lineHeight = sprites[121].getLineHeight();
                    drawText(121, 0, new StringBuffer().append(getSlotString(204)).append(" ").append(target).toString(), 120, lineHeight + 148, 3);
                    drawText(121, 0, getSlotString(106 + (difficulty << 1)), 120, 148 - lineHeight, 3);
                }
            } else {
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 178, 120, 183, 0);
                }
                if (!debugMode && blocked) {
                    drawText(120, 0, new StringBuffer().append(getSlotString(122)).append("  ").append(Score.bonusScore).toString(), 120, 118, 17);
                    drawText(120, 1, getSlotString(287 + Score.level), 120, 136, 17);
                    drawText(120, 0, getSlotString(206), 120, 154, 17);
                } else if (debugMode) {
                    text = substituteMarker(getSlotString(2050), "5");
                    textLines = sprites[120].measure(text, 177, 0);
                    sprites[120].setStyle(1);
                    sprites[120].drawText(graphics, text, textLines, 120, 141, 0, 999, 3);
                }
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    setClip(0, 0, 240, 297);
                    drawText(120, 1, getSlotString(40), 120, 275, 3);
                }
            }
            if (Sprite.isNearFocus(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else if (currentScene != 107) {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        } else if (currentScene == 106) {
            graphics.setColor(0);
            fillRect(0, 0, 240, 297);
            drawText(121, 6, getSlotString(455), 120, 20, 3);
            sprites[0].drawFrame(graphics, 195, 120, 108, 0);
            sprites[4].drawPart(graphics, 0, 0, 55, 145, 0);
            sprites[3].drawPart(graphics, 0, 0, 185, 145, 1);
            drawText(121, 0, getSlotString(451), 220, 272, 40);
            int style = sprites[120].getStyle();
            int spacing = sprites[120].getSpacing();
            sprites[120].setStyle(4);
            sprites[120].setMode(4);
            sprites[120].drawTextBlock(graphics, text, textLines, 120, 207, 0, 1000, 3, 1000);
            sprites[120].setStyle(style);
            sprites[120].setMode(spacing);
            if (frameTick % 10 > 5) {
                drawText(120, 1, getSlotString(40), 120, 287, 33);
            }
        } else if (currentScene == 105) {
            if (sprites[1] != null) {
                sprites[1].drawFrame(graphics, 1, 0, 0, 0);
                sprites[1].drawFrame(graphics, 0, 0, 0, 0);
                if (sprites[0] != null) {
                    sprites[0].drawFrame(graphics, 141, 120, 148, 0);
                }
                sprites[1].drawFrame(graphics, 2 + Game.level, 120, 134, 0);
                drawText(121, 0, getSlotString(107 + 2 * Game.level), 120, 188, 3);
            }
            if (bannerY != 202 && bannerY != 200) {
                if ((position > textLines[0] || currentScene == 105) && (System.currentTimeMillis() & 512L) != 0L) {
                    setClip(0, 0, 240, 297);
                    drawText(120, 0, getSlotString(40), 121, 283, 3);
                    drawText(120, 2, getSlotString(40), 120, 282, 3);
                }
            } else {
                setDrawColor(alpha << 24 | fadeColorRgb);
                fillRect(0, 0, 240, 297);
            }
        } else {
            Animation.drawAll(graphics, 0, 0, 0);
            Sprite.drawAll(false);
            Sprite.drawLayer(3, false);
            if (currentScene == 101) {
                currentScript.render();
                if (currentScript.sprite.isDone()) {
                    currentScript.setFlag(4);
                }
            }
            if (!fadingOut || currentScene == 103) {
                sprites[0].drawFrame(graphics, 99, 165, 62, 0);
                if (Sprite.isNearFocus(350, 0, 50, 45) || Sprite.isTouched(350, 0, 50, 45)) {
                    sprites[0].drawFrame(graphics, 46, 199, 297, 0);
                } else if (ScriptedScene.menuOpen) {
                    sprites[0].drawFrame(graphics, 32, 199, 297, 0);
                } else if (elapsedMs > 60000) {
                    elapsedMs = frameDelta;
                } else if (!allowInput) {
                    if (ScriptedScene.sceneState != 1 && !cinematicLoaded) {
                        sprites[0].drawFrame(graphics, 31, 227, 284, 0);
                    } else if (currentScene != 103) {
                        sprites[0].drawFrame(graphics, 197, 120, 297, 0);
                    }
                }
                if (dirty2) {
                    drawText(120, 2, getSlotString(noticeId), 76, 6, 20);
                }
            }
            if (currentScene == 103) {
                ScriptedScene.renderScene();
            }
            if (currentScene != 103 && !ScriptedScene.menuOpen || allowInput) {
                if (!allowInput) {
                    sprites[0].drawFrame(graphics, 93, 120, 297, 0);
                }
            } else {
                sprites[0].drawFrame(graphics, 196, 120, 297, 0);
            }
            if (bannerY == 202 || bannerY == 200) {
                setDrawColor(alpha << 24 | fadeColorRgb);
                fillRect(0, 0, 240, 297);
            }
            if (currentScene == 101) {
                Sprite.drawLayer(4, false);
            }
            ScriptedScene.drawMenuOverlay();
            if (fadingOut && currentScene == 101) {
                if (effectPending) {
                    setDrawColor(alpha << 24);
                    fillRect(0, 25, 240, 247);
                    // fade in to full alpha, then back out
                    if (ScriptedScene.heldPiece == 0) {
                        alpha += 255 / animOffset;
                        if (alpha > 255) {
                            alpha = 255;
                        }
                        if (alpha == 255) {
                            ScriptedScene.heldPiece = 1;
                        }
                    } else {
                        alpha -= 255 / animOffset;
                        if (alpha < 0) {
                            alpha = 0;
                        }
                        if (alpha == 0) {
                            effectPending = false;
                        }
                    }
                }
                graphics.setColor(0);
                fillRect(0, 0, 240, 25);
                fillRect(0, 272, 240, 25);
                sprites[0].drawFrame(graphics, 196, 120, 297, 0);
                sprites[0].drawFrame(graphics, 197, 120, 297, 0);
            }
            if (Sprite.isNearFocus(0, 0, 50, 40)) {
                sprites[0].drawFrame(graphics, 17, 0, 297, 0);
            } else if (!allowInput) {
                sprites[0].drawFrame(graphics, 16, 0, 297, 0);
            }
            if (mapPanel != null && debugMode2) {
                mapPanel.draw();
            }
        }
    }

    private static void drawCenteredLabel(int labelId, int y) {
        int width = sprites[0].frameWidth(162);
        int height = sprites[0].frameHeight(162);
        sprites[0].drawFrame(graphics, 162, 120 - (width >> 1), 0, 0);
        sprites[121].drawString(graphics, getSlotString(labelId), 120, height >> 1, 17);
    }

    private static void updateState() {
        if (currentScene == 102) {
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2 && Score.state == 0) {
                debugMode2 = true;
                mapPanel.play(42, 1);
                mapPanel.setPosition(0, 297);
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (blocked || debugMode) {
                if (debugMode) {
                    if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                        if (blocked) {
                            debugMode = false;
                        } else {
                            if (Score.currentFrame != null && Score.currentFrame.type == 105) {
                                setScreen(103);
                                ScriptedScene.enterScene(Score.currentFrame.params[7], Score.currentFrame.params[8], Score.currentFrame.params[16]);
                                ScriptedScene.activeActor = Score.currentFrame;
                                debugMode = false;
                            }
                            if (currentScene != 103) {
                                setScreen(101);
                                debugMode = false;
                            }
                        }
                    }
                } else if ((findReleasedKey() == 11 || findReleasedKey() == 5) && !debugMode) {
                    if (Score.currentFrame != null && Score.currentFrame.type == 105) {
                        setScreen(103);
                        ScriptedScene.enterScene(Score.currentFrame.params[7], Score.currentFrame.params[8], Score.currentFrame.params[16]);
                        ScriptedScene.activeActor = Score.currentFrame;
                        blocked = false;
                    }
                    if (currentScene != 103) {
                        setScreen(101);
                        blocked = false;
                    }
                }
            } else {
                Score.update();
            }
        } else if (currentScene == 103) {
            if (findReleasedKey() == 19 && ScriptedScene.scriptCommands[ScriptedScene.sceneIndex * 3] != 101) {
                ScriptedScene.forceAdvance = true;
            }
            if (!debugMode2) {
                ScriptedScene.updateScene();
            }
            while (ScriptedScene.forceAdvance) {
                ScriptedScene.updateScene();
            }
        } else if (currentScene == 107) {
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2 && Score.state == 0) {
                debugMode2 = true;
                mapPanel.play(42, 1);
                mapPanel.setPosition(0, 297);
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (blocked || debugMode) {
                if (findReleasedKey() == 11 || findReleasedKey() == 5) {
                    if (debugMode) {
                        debugMode = false;
                    } else {
                        blocked = false;
                    }
                }
            } else {
                if (menuReady) {
                    clearWidgets();
                    addWidget(0, 0, 240, 297, 213);
                    setSoftKeys(-1, -3, false);
                    addWidget(0, 0, 62, 40, 201);
                    if (!autoFire) {
                        addWidget(0, 257, 62, 40, 202);
                        for (int row = 0; row < 3; ++row) {
                            addWidget(14, 83 + row * 50, 480, 45, row);
                        }
                        addWidget(105, 51, 60, 30, 203);
                        addWidget(105, 241, 60, 30, 204);
                    } else {
                        addWidget(130, 178, 125, 82, 354);
                        addWidget(65, 178, 125, 82, 309);
                    }
                    menuReady = false;
                }
                int key = findReleasedKey();
                if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2) {
                    debugMode2 = true;
                    mapPanel = new Animation(sprites[0], 0, 0);
                    mapPanel.play(42, 1);
                    mapPanel.setPosition(0, 297);
                    resetPointerState();
                }
                if (debugMode2) {
                    mapPanel.update(frameDelta);
                }
                if (!autoFire) {
                    if (key == 19) {
                        dirty3 = false;
                        bonusCounter = 0;
                        backTouched = false;
                        backAnimation = null;
                        setScreen(101);
                        playMusic(18);
                    }
                    if (coinsCollected == 0) {
                        return;
                    }
                    if (selectorTop != null) {
                        selectorTop.setPosition(120, 58);
                        selectorTop.update(frameDelta);
                    }
                    if (selectorBottom != null) {
                        selectorBottom.setPosition(120, 248);
                        selectorBottom.update(frameDelta);
                    }
                    if (key == 11 || key == 5 || key == 18) {
                        creditsFromGame = false;
                        levelSelectAnim = null;
                        resetPointerState();
                        autoFire = true;
                        menuReady = true;
                        playMusic(17);
                        bossActive = false;
                    }
                    if (key == 8 || key == 1) {
                        if (flashTicks >= 2 || flipDirection) {
                            bonusCounter = (bonusCounter - 1 + (flashTicks + 1)) % (flashTicks + 1);
                            flipDirection = !flipDirection;
                        }
                    }
                    if (key == 14 || key == 2) {
                        if (flashTicks >= 2 || !flipDirection) {
                            bonusCounter = (bonusCounter + 1 + (flashTicks + 1)) % (flashTicks + 1);
                            flipDirection = !flipDirection;
                        }
                    }
                } else {
                    if (key == 10 || key == 3 || key == 12 || key == 4) {
                        bossActive = !bossActive;
                    }
                    if (key == 11 || key == 5 || key == 18) {
                        if (!bossActive) {
                            autoFire = false;
                            menuReady = true;
                            confirmVisible = false;
                            confirmSprite = null;
                            playMusic(18);
                        } else {
                            pendingState = 18;
                            loadSteps = pauseMenuItemsShort;
                            dirty3 = true;
                            dialogVisible = false;
                            coinPanel = null;
                            Score.loadLevel(ammoCounts[bonusCounter], null, null);
                            setScreen(102);
                            playMusic(17);
                        }
                    }
                }
            }
        } else if (currentScene == 106) {
            if (findReleasedKey() == 11 || findReleasedKey() == 5 || aboutShown) {
                rightAnimating = true;
                setKey(19);
            }
        } else if (currentScene == 105) {
            if (!updateFade()) {
                return;
            }
            int key;
            if (((key = findReleasedKey()) == 11 || key == 5 || aboutShown) && frameTick > 6) {
                setScreen(101);
                sprites[1] = null;
                Sprite.linkNumber = 0;
                Animation.resetLayer(0);
                int screen = level;
                if (level >= 5) {
                    screen -= 2;
                } else if (level >= 2) {
                    screen--;
                }
                playMusic(screen + 3, false);
            }
        } else {
            if (!updateFade()) {
                return;
            }
            if (bannerY == 202) {
                return;
            }
            if (aboutShown && activePopup != null && activePopup.id == 201 && !debugMode2) {
                debugMode2 = true;
                mapPanel = new Animation(sprites[0], 0, 0);
                mapPanel.play(42, 1);
                mapPanel.setPosition(0, 297);
                resetPointerState();
            }
            if (debugMode2) {
                mapPanel.update(frameDelta);
            }
            if (cinematicLoaded && !ScriptedScene.menuOpen) {
                if (findReleasedKey() == 19) {
                    while (cinematicLoaded && currentScene == 101) {
                        updateScripts();
                    }
                    clearKeyState();
                } else {
                    updateScripts();
                }
            }
            ScriptedScene.handleMenuKey();
            updateCamera();
            if (!cinematicLoaded && delayTimer == 0 && !ScriptedScene.menuOpen) {
                dirty2 = false;
                Sprite.updateAll();
            }
            Sprite.resortBucket(1);
            if (!cinematicLoaded && aboutShown) {
                currentScript.posX = scrollX + pointerX << 8;
                currentScript.posY = scrollY + pointerY << 8;
                currentScript.clearFlag(4);
            }
        }
        aboutShown = false;
    }
}
