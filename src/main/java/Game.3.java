import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static. Loading runs as numbered steps from loadSteps, one per runLoadStep call.
 * Sprite slots and sounds are loaded through request flags, which steps 140 and 141 work through
 * over several calls.
 */
public final class Game extends Canvas implements Runnable, LevelTable {
    private static Animation menuAnimA;
    private static Animation menuAnimB;
    public static Animation menuAnimE;
    public static Animation menuAnimF;
    private static Animation menuAnimC;
    public static Animation menuAnimD;
    public static Animation extraAnimA;
    public static Animation extraAnimB;
    public static Animation commonAnim;
    public static Animation extraAnimC;
    private static Animation extraAnimD;
    public static Animation menuAnimG;
    public static Animation menuAnimH;
    public static Animation menuAnimI;
    public static Animation menuAnimJ;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private static boolean softKeyFlag;
    private static int[] keyTable;
    private static int[] valueTable;
    private static String[] levelPacks;
    public static int[] loadSteps;
    public static int loadPause;
    public static int loadStep;
    private static int loadStepCount;
    private static boolean loadDone;
    private static boolean stepBusy;
    private static int stepRetries;
    private static int requestCount;
    public static int level;
    // per-slot request flags: bit 0 load, bit 1 unload, bit 2 pending
    private static byte[] spriteFlags;
    private static short[] spriteModules;
    // per-sound request flags: bits 0/2 load, bits 1/3 release
    private static byte[] soundFlags;
    private static boolean resumeGame;
    private static byte[][] levelSprites;
    private static byte[] levelMapSprites;
    public static int state;
    public static int lastState;
    public static boolean levelEnded;
    private static byte[][][] levelData;
    private static short[] objectTable;
    private static boolean scrolling;
    private static boolean shaking;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static boolean forceCamera;
    public static int frameCount;
    public static int timer;
    public static int updateMode;
    public static int subMode;
    private static boolean dialogOpen;
    private static int language;
    private static Image[] images;
    public static Sprite[] sprites;
    public static Entity mainActor;
    public static Entity cursorActor;
    private static Entity effectActor;
    public static Graphics graphics = null;
    static boolean soundInit;
    private static int screenWidth = 240;
    private static int screenHeight = 302;
    static Game instance;
    private static boolean tablesReady;
    private static int tableIndex;
    private static int[][] tables;
    private static int tableCursor;
    private static int tableWidth;
    private static int tableHeight;

    /**
     * The right key comes first in the parameters.
     */
    public static void setSoftKeys(int right, int left, boolean flag) {
        leftSoftKey = left;
        rightSoftKey = right;
        softKeyFlag = flag;
    }

    private static void drawSoftKeys() {
        if (sprites != null && sprites[121] != null) {
            sprites[121].setPalette(0);
            // Values -1, -2 and -3 mean no label on that side. Anchor 36 is BOTTOM|LEFT and 40 is
            // BOTTOM|RIGHT. The right label with value 4 is hidden in state 102.
            if (leftSoftKey != -1 && leftSoftKey != -2 && leftSoftKey != -3) {
                sprites[121].drawString(graphics, softKeyLabel(leftSoftKey), 7, 290, 36);
            }
            if (rightSoftKey != -1 && rightSoftKey != -2 && leftSoftKey != -3 && (state != 102 || rightSoftKey != 4)) {
                sprites[121].drawString(graphics, softKeyLabel(rightSoftKey), 233, 290, 40);
            }
        }
    }

    static void clearRightSoftKey() {
        rightSoftKey = -1;
        softKeyFlag = false;
    }

    /**
     * Runs one load step per call, chosen by loadSteps[loadStep]. loadDone is set once the last
     * step has advanced.
     */
    private static void runLoadStep() {
        try {
            switch (loadSteps[loadStep]) {
                case 0:
                    closePack();
                    break;
                case 1:
                    openPack("/2");
                    break;
                case 2:
                    openPack("/8");
                    break;
                case 6:
                    openPack("/7");
                    break;
                case 20:
                    resetSlots();
                    processSprites();
                    break;
                case 21:
                    Animation.releaseLayer(0);
                    Animation.releaseLayer(1);
                    Animation.releaseLayer(2);
                    Animation.releaseLayer(3);
                    sprites[122].release();
                    sprites[122] = null;
                    break;
                case 22:
                    Entity.releaseAll();
                    releaseLevelObjects();
                    releaseLevelData();
                    mainActor = null;
                    Stage.mainEntity.anim = null;
                    Stage.started = false;
                    Stage.lastTarget = -1;
                    Stage.lastSource = -1;
                    break;
                case 24:
                    if (sprites[118] == null) {
                        openPack("/4");
                        // Created only when missing; step 40 clears the reference again.
                        sprites[118] = createSprite(2, 1, true, false);
                        closePack();
                    }
                    break;
                case 30:
                    {
                        String path = new StringBuffer().append("/").append(resourceName(language)).toString();
                        loadStrings(path, 1);
                        loadStrings(path, 2);
                        break;
                    }
                case 34:
                    {
                        openPack("/5");
                        byte[] data = loadChunk(0);
                        images[1] = Image.createImage(data, 0, data.length);
                        closePack();
                        Screen.init(GloftARTW.midlet, instance, 240, 297);
                        break;
                    }
                case 35:
                    if (menuAnimA == null) {
                        menuAnimA = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimB == null) {
                        menuAnimB = new Animation(sprites[117], 0, 0);
                    }
                    menuAnimB.setAnimation(1, -1);
                    menuAnimA.setAnimation(0, -1);
                    if (menuAnimG == null) {
                        menuAnimG = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimH == null) {
                        menuAnimH = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimI == null) {
                        menuAnimI = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimJ == null) {
                        menuAnimJ = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimE == null) {
                        menuAnimE = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimF == null) {
                        menuAnimF = new Animation(sprites[117], 0, 0);
                    }
                    menuAnimF.setAnimation(5, -1);
                    menuAnimE.setAnimation(4, -1);
                    if (menuAnimC == null) {
                        menuAnimC = new Animation(sprites[117], 0, 0);
                    }
                    if (menuAnimD == null) {
                        menuAnimD = new Animation(sprites[117], 0, 0);
                    }
                    if (commonAnim == null) {
                        commonAnim = new Animation(sprites[0], 0, 0);
                    }
                    break;
                case 36:
                    loadPause = 5;
                    break;
                case 37:
                    openPack("/1");
                    loadPackObject(0);
                    loadPackObject(1);
                    closePack();
                    tableIndex = 0;
                    tableWidth = screenWidth;
                    tableHeight = screenHeight;
                    (tables = new int[13][])[7] = new int[3];
                    initTable(7);
                    tables[8] = new int[6];
                    initTable(8);
                    tables[10] = new int[2];
                    initTable(10);
                    tables[11] = new int[5];
                    initTable(11);
                    tables[12] = new int[1];
                    initTable(12);
                    tableCursor = 0;
                    tablesReady = true;
                    break;
                case 39:
                    openSoundPack("/0");
                    Animation.initSounds(61);
                    // Sounds 0 to 60 that are not yet loaded get flag 1, a load request handled in
                    // step 141.
                    for (int sound = 0; sound < 61; sound++) {
                        if (!Animation.isEntryLoaded(sound)) {
                            soundFlags[sound] = 1;
                        }
                    }
                    break;
                case 40:
                    {
                        sprites[118] = null;
                        for (int i = 0; i < 3; i++) {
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
                        // Chooses parts per level for each listed sprite. Mask 7 is parts 0 to 2,
                        // 15 is parts 0 to 3 and 3 is parts 0 and 1. Requests with flags 24 are
                        // built and finished on load.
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
                        // Sprite 0 is requested only if missing, with flags 88, so it is built,
                        // finished and kept through resetSlots.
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
                        sprites[122] = createSprite(levelMapSprites[level], modules, false, false);
                        // Only levels 2 and 4 reach setPalette(1) on the map sprite; the early
                        // break skips it for the rest.
                        if (level != 2 && level != 4) {
                            break;
                        }
                        sprites[122].setPalette(1);
                        break;
                    }
                case 42:
                    {
                        // A resumed game goes straight to state 101 without setState. Otherwise
                        // state 105 leads to the intro and its music.
                        if (resumeGame) {
                            state = 101;
                        } else {
                            setState(105);
                        }
                        if (state == 105) {
                            initIntro();
                            Animation.resetLayer(0);
                            selectMusic(2, true);
                        } else {
                            Animation.resetLayer(0);
                            // Levels 0 and 1 use music 3 and 4, levels 2 to 4 use 4 to 6, and
                            // levels 5 and up use level + 1. Levels 1 and 2 therefore both get 4,
                            // and levels 4 and 5 both get 6.
                            int track = level;
                            if (level >= 5) {
                                track -= 2;
                            } else if (level >= 2) {
                                track--;
                            }
                            selectMusic(track + 3, false);
                        }
                        // Chunks 0 to 6 of the level pack are all read before closePack. Entity
                        // and trigger data are applied only after the layers and Entity.initAll
                        // are set up.
                        openPack(levelPacks[level]);
                        byte[] entityData = loadChunk(0);
                        byte[] triggerData = loadChunk(1);
                        byte[] mapData = loadChunk(2);
                        byte[] mapFlags = loadChunk(3);
                        Animation.loadLayer(0, mapData, mapFlags, loadChunk(4), sprites[122], 0, 16, 1, 1, true);
                        byte[] objectData = loadChunk(5);
                        Animation.loadObjectLayer(3, objectData, loadChunk(6), null, sprites[124], false, 16, 1, 1);
                        Entity.initAll();
                        closePack();
                        cameraMinX = 0;
                        // Camera limits are layer 3's size minus the 240 by 297 view, so a
                        // 640-pixel-wide layer allows x from 0 to 400.
                        cameraMaxX = Animation.layerWidth(3) - 240;
                        cameraMinY = 0;
                        cameraMaxY = Animation.layerHeight(3) - 297;
                        if (!resumeGame) {
                            Entity.focusIndex = -1;
                        }
                        Stage.paused = false;
                        loadEntities(entityData);
                        loadTriggers(triggerData);
                        Entity.focused = null;
                        Stage.reset();
                        levelEnded = false;
                        if (cursorActor == null) {
                            cursorActor = new Entity();
                        }
                        if (effectActor == null) {
                            effectActor = new Entity();
                        }
                        cursorActor.anim = new Animation(sprites[31], 120, 120);
                        cursorActor.anim.setAnimation(3, 1);
                        cursorActor.setState(4);
                        effectActor.anim = new Animation(sprites[0], 120, 120);
                        effectActor.anim.setAnimation(9, 1);
                        effectActor.setState(4);
                        Stage.partner.anim = new Animation(sprites[2], 120, 120);
                        Stage.marker.anim = new Animation(sprites[0], 120, 120);
                        Stage.marker.anim.setAnimation(32, -1);
                        dialogOpen = false;
                        shaking = false;
                        Entity.delay = 40;
                        resumeGame = false;
                        scrolling = false;
                        // With a main actor present, one view update runs in mode 2 with
                        // forceCamera set, then the mode returns to 0.
                        if (mainActor != null) {
                            updateMode = 2;
                            forceCamera = true;
                            updateView();
                            updateMode = 0;
                        }
                        break;
                    }
                case 140:
                    if (!stepBusy) {
                        stepBusy = true;
                        requestCount = countActiveSlots();
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
                    }
                    stepBusy = flushSprites();
                    break;
                case 141:
                    if (!stepBusy) {
                        stepBusy = true;
                        requestCount = countPendingSounds();
                        new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
                    }
                    // Once no sound is left pending, this plays sound 17, stops playback and
                    // prepares sounds. soundInit is true only during prepareSounds.
                    if (!(stepBusy = flushSounds())) {
                        playSound(17);
                        Animation.stopSounds();
                        soundInit = true;
                        Animation.prepareSounds();
                        soundInit = false;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!loadDone) {
            // A busy step leaves loadStep unchanged and runs again on the next call. Exceptions
            // above are only printed; they do not stop the step from advancing.
            if (stepBusy) {
                stepRetries++;
                return;
            }
            loadStep++;
            stepRetries = 0;
            Stage.redrawFrames = 2;
            if (loadStep >= loadStepCount) {
                loadDone = true;
            }
        }
    }

    /**
     * Callers open the pack first and close it after, as step 24 does.
     */
    public static Sprite createSprite(int index, int modules, boolean buildParts, boolean finish) {
        return buildSprite(index, modules, 0, 0, buildParts, finish, false);
    }

    private static Sprite buildSprite(int index, int modules, int offsetX, int offsetY, boolean buildParts, boolean finish, boolean keepData) {
        Sprite sprite;
        (sprite = new Sprite()).load(loadChunk(index), 0);

        // Walks the set bits of the module mask from bit 0 until no higher bits remain. For 7 it
        // adds parts 0, 1 and 2 and stops at module 3, since 7 >> 3 is 0. The mask must be
        // non-negative, because an arithmetic shift of a negative value never reaches zero. The
        // all-ones 0xFFFF mask only comes with the release action, which never builds.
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
            done = !released || slot == -1;
        }

        // True while a requested slot is still left. This keeps stepBusy set, so runLoadStep
        // repeats step 140 on its next call instead of advancing.
        return slot >= 0;
    }

    private static void processSprites() {
        // The search restarts at the same slot, not slot + 1. It ends only because updateSlot
        // always clears bits 0 and 1 of the slot it handles; a change that leaves either bit set
        // would loop forever.
        for(int slot = findActiveSlot(0); slot != -1; slot = findActiveSlot(slot)) {
            updateSlot(slot);
        }

    }

    private static boolean updateSlot(int slot) {
        boolean released = false;
        if ((spriteFlags[slot] & 1) != 0) {
            if (sprites[slot] == null) {
                boolean buildParts = (spriteFlags[slot] & 8) != 0;
                boolean finish = (spriteFlags[slot] & 16) != 0;
                boolean keepData = (spriteFlags[slot] & 32) != 0;
                sprites[slot] = buildSprite(slot, spriteModules[slot], 0, 0, buildParts, finish, keepData);
                // -8 clears bits 0 to 2 (load, release, pending) and keeps the option bits. A
                // sprite that is already loaded just has its request dropped.
                spriteFlags[slot] &= -8;
            } else {
                spriteFlags[slot] &= -8;
            }
        } else if ((spriteFlags[slot] & 2) != 0) {
            // Mask 0xFFFF means release the whole sprite. The short stores it as -1, hence the
            // 0xFFFF mask before comparing. Any other mask drops only those of its parts that are
            // present.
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

                // -3 clears only the release bit.
                spriteFlags[slot] &= -3;
            }

            spriteModules[slot] = 0;
            released = true;
        } else if ((spriteFlags[slot] & 4) != 0) {
            released = true;
        }

        return released;
    }

    private static void resetSlots() {
        for(int slot = 0; slot < 115; ++slot) {
            // 68 is flags 4 and 64. Slots 0 and 1, and slots with either flag set, keep their
            // sprites. Every other slot below 115 gets a full release queued.
            if (slot != 0 && slot != 1 && (spriteFlags[slot] & 68) == 0) {
                setSlot(slot, '\uffff', 1, 0);
            }
        }

    }

    private static void setSlot(int slot, int modules, int action, int flags) {
        if (action == 0) {
            // A load request is skipped only when the sprite exists and already has every
            // requested part and option bit.
            boolean missingParts = (~getSlotFlags(slot) & modules) != 0;
            boolean missingFlags = (~(spriteFlags[slot] & -8) & flags) != 0;
            if (sprites[slot] != null && !missingParts && !missingFlags) {
                return;
            }
        } else if (action == 1) {
            // A release cancels a pending load. If no sprite is loaded, nothing is queued.
            if ((spriteFlags[slot] & 1) != 0) {
                spriteFlags[slot] = 0;
            }

            if (sprites[slot] == null) {
                return;
            }
        }

        // Replaces any earlier request on the slot. The action bit (1 load, 2 release) is combined
        // with option bits: 8 builds parts, 16 finishes, 32 keeps data, and 64 survives
        // resetSlots. As a byte, -25 is 0xE7, with 32 and 64 set and 8 and 16 clear. 24 is build
        // plus finish, and 88 adds 64 to that.
        spriteFlags[slot] = (byte)((1 << action) | flags);
        spriteModules[slot] = (short)modules;
    }

    /**
     * Only the load and release bits make a slot active; a slot with just bit 2 is skipped. Slots
     * run from 0 to 125.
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
     * Counts load requests only, not releases.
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
     * Bitmask of parts 0 to 15 present on the slot's sprite, or 0 when there is no sprite.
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
     * Same pattern as flushSprites: true while any sound with a flag is left.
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

    private static boolean updateSound(int sound) {
        boolean released = false;
        if (soundFlags[sound] == 0) {
            // True lets the flush move on to the next sound.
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

                // Returning false after a load stops flushSounds, so at most one sound entry loads
                // per call. A failed load keeps bit 0 and is attempted again on a later call.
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
}
