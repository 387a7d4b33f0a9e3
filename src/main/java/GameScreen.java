/**
 * Runs scripted dialogue scenes. enterScene finds a record in the byte table that loadDialog reads
 * and unpacks its steps into parallel per-step arrays; the game loop then calls tick to handle
 * input, cue timers and phase changes, and update to draw the current step. The first stepInfo
 * value of a step is either a speaker id below 100, shown as sliding portraits with revealed text,
 * or a kind code from 100 to 113 that picks a small interactive sub-scene with its own phase
 * counter. All state is static and shared by both paths: state 0 shows one filled frame, 1 runs
 * steps, and 2 makes tick call finishStep, which fires exit or return objects, may chain into
 * another scene, and clears the step arrays. handleTouchMenu and drawMap separately toggle and
 * draw a map panel; while it is open, update stops before drawing dialogue.
 */
public final class GameScreen {
    /**
     * Both portraits are placed at the same point (56,166 plus camera, shifted into 8-bit fixed
     * point), and update draws only the one on the side that stepSpeaker names.
     */
    private static Sprite leftPortrait = new Sprite();
    private static Sprite rightPortrait = new Sprite();
    /**
     * Shared by several step kinds: loadStep and the phase code swap its sheet and frame, and
     * drawSelectionCount and drawItemScene move it and draw it once per uncollected slot within a
     * single frame.
     */
    static Sprite overlaySprite = new Sprite();
    /**
     * Marks a picked slot, item or node in interactive steps; for plain text steps update draws it
     * at a fixed per-kind spot after the text. loadStep and the tick phases swap its sheet.
     */
    static Sprite markerSprite = new Sprite();
    /**
     * Fields of the last cue read. A follow value other than -1 makes the cue animation play once,
     * after which tick switches that portrait to the follow animation looping and sets the field
     * back to -1.
     */
    private static int leftAnim;
    private static int leftFollowAnim;
    private static int rightAnim;
    private static int rightFollowAnim;
    /**
     * 0 draws one filled frame and becomes 1 on the next tick; 1 runs the current step; 2 makes
     * each tick call finishStep. update draws only the fill colour while state is 0 or 2.
     */
    private static int state;
    /**
     * While true, tick only updates portrait movement and returns; the wait ends when
     * movingPortrait, the last portrait given startMove, reports advance().
     */
    private static boolean portraitMoving;
    private static Sprite movingPortrait;
    /**
     * One trigger of the shared advance block at the end of tick. Interactive kinds clear it every
     * tick so it cannot skip them; when set, it ends the step without waiting for the text reveal
     * to reach the end.
     */
    static boolean advanceRequested;
    /**
     * Bit n set means slot n of five has been used in kind 102 or 109; loadStep clears it for
     * every step.
     */
    private static int collectedMask;
    /**
     * Id of the record last matched by enterScene; finishStep sets an effects flag when it is 1.
     */
    private static int dialogId;
    /**
     * Whole dialog table from loadDialog, made of big-endian 16-bit and single-byte fields;
     * enterScene parses it on each scene start.
     */
    private static byte[] dialogData;
    /**
     * Three shorts per step: [0] the left speaker id or a kind code of 100 and up, [1] the right
     * speaker id or, for kinds 106 and 107, a title string id, [2] the string id of the step text.
     */
    static short[] stepInfo;
    /**
     * 1 selects the left portrait and name and any other value the right. Kind 107 reuses it as
     * the number, 1 to 3, of the option row that counts as correct.
     */
    private static byte[] stepSpeaker;
    /**
     * Value 1 starts a one-pixel jitter of the text box that lasts until about 1000 ms of
     * frameDelta have passed.
     */
    private static byte[] stepShake;
    /**
     * Frame selector for kinds 101 and 103; on kind 101 the value 2 also plays sound 30 and skips
     * the scene music choice.
     */
    private static byte[] stepParam;
    private static byte[] stepExtra;
    /**
     * Value 1 on kind 100 switches overlaySprite to sheet 72 frame 2 and starts looped track 20.
     */
    private static byte[] stepFlag;
    /**
     * First of three consecutive option string ids for kind 107; option n reads stepTextBase + n.
     */
    private static short[] stepTextBase;
    /**
     * stepIndex runs from 0 to stepCount - 1; advancing past the last step sets state 2 instead of
     * incrementing.
     */
    static int stepIndex;
    private static int stepCount;
    /**
     * Sprite id handed to activateObject by finishStep, skipped when negative. At the last step,
     * if that sprite exists with type 102 or 104, finishStep is called at once before state
     * becomes 2.
     */
    private static int exitTarget;
    /**
     * Last argument of drawWrappedText for revealed text. loadStep sets it to 1000, update adds 5
     * per frame, and tick raises it to getScrollX before each manual reveal.
     */
    private static int textWidth;
    /**
     * Reveal argument for speaker text. update raises it by one per frame up to 3; tick sets it to
     * 3 on a press while it is lower and the text is incomplete, and returns without revealing
     * more.
     */
    private static int revealRate;
    /**
     * Sprite id finishStep updates after the scene when positive; enterScene forces -1 for scene
     * 4203.
     */
    private static int returnTarget;
    /**
     * Sprite whose data array feeds kind 107's reward, kind 108's decline target and finishStep's
     * follow-on scene. enterScene sets it to null after loading the first step, so it has to be
     * assigned later and before those steps read it.
     */
    static Sprite triggerSprite;
    /**
     * Set once a speaker theme starts so later steps in the scene keep it; enterScene clears it.
     */
    private static boolean musicStarted;
    /**
     * Sum of frameDelta since the step or its portrait move began; each cue fires once this passes
     * its delay.
     */
    static int stepTime;
    /**
     * Read from the dialog record. A negative textX selects the bottom box with portrait and
     * speaker name; otherwise text is drawn in a bubble frame at (textX, textY).
     */
    private static int textX;
    private static int textY;
    /**
     * Per step, five shorts per cue: delay, left animation, left follow, right animation, right
     * follow. cueIndex is the next cue not yet applied; values of -1 leave that side unchanged.
     */
    private static short[][] stepCues;
    private static int cueIndex;
    /**
     * update negates shakeOffset every frame, so a value of 1 moves the box one pixel up and down
     * alternately; once shakeTime passes 1000 the offset is forced to 0.
     */
    private static int shakeOffset;
    private static int shakeTime;
    // sprite sheet index of each speaker's portrait
    private static byte[] portraitSheets = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12,
            13, 14, 15, 16, 17, 9, 13, 18, 19, 6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
    /**
     * Snapshot taken by handleTouchMenu when the map opens on level 103, restored by update once
     * the map is closed and elapsedCounter is -1; null means nothing to restore.
     */
    static short[] savedCoords = null;
    static String savedLabel = null;
    static int savedProgress = 0;
    /**
     * Toggled by the corner button animation in handleTouchMenu. While true, update stops after
     * the shake timer, drawMap shows its panel, and any pending layout is applied.
     */
    static boolean mapOpen;
    /**
     * Answer of a kind 108 step; finishStep combines it with confirmMode to choose between
     * exitTarget and triggerSprite.data[18].
     */
    static boolean confirmed;
    /**
     * Layout that update copies into GameCanvas while the map is open, then clears.
     */
    static short[] pendingCoords = null;
    static String pendingLabel = null;
    static Sprite mapMarker = new Sprite();
    /**
     * Kind 107: 0 and 1 are the two pages toggled by the corner buttons, 2 a correct row, 3 a
     * wrong row, 4 the last row. Kind 108: 1 yes and 2 no, then update moves it through 3 to 4 so
     * the pressed button shows for one frame. finishStep resets it to -1.
     */
    static int choice;
    /**
     * Set to 1 by a kind 108 step and to -1 by finishStep; values below 1 let finishStep activate
     * exitTarget without checking confirmed.
     */
    static int confirmMode;
    /**
     * Per slot of kind 102: 0 uses a 118x80 hit box and other values a 120x50 one; the value is
     * the overlay frame drawn for an unpicked slot and the value plus 1 the marker frame played
     * when it is picked.
     */
    private static byte[] slotKinds = {0, 0, 0, 0, 0};
    /**
     * pickedSlot is -1 unless a picked slot's marker animation is still playing. pickPhase 0 waits
     * for a key release, 1 lets slots be picked, 2 plays the completion overlay, 3 waits for a
     * release to leave.
     */
    private static int pickedSlot;
    private static int pickPhase;
    /**
     * mapPhase 0 waits for a drag in the start area, 1 plays the overlay, 2 waits for a hover on
     * an unvisited region, 3 reveals that region's text.
     */
    private static byte mapPhase;
    /**
     * Rows 0 to 2 are hover regions filled when mapPhase reaches 2; row 3 is the drag area set in
     * loadStep. Each row is x, y, width, height, shifted by the 216,120 point the sheet is drawn
     * at.
     */
    private static int[][] mapRegions;
    /**
     * Bit n marks region n as visited; visitedCount counts them, and reaching 3 ends the step.
     */
    private static byte visitedMask;
    private static int visitedCount;
    /**
     * 0 waits for a hover on sheet 110's frame 0 bounds, 1 plays overlay frame 2, 2 keeps drawing
     * the overlay behind later steps until tick's state 2 branch sets it back to 0.
     */
    private static byte selectPhase;
    /**
     * Only kind 15 (index 3) ends the item step; picking a kind 13 shows string 3004 and lets the
     * player try again. itemBounds holds each item's module box from sheet 124, relative to the
     * screen centre.
     */
    private static byte[] itemKinds;
    private static int[][] itemBounds;
    /**
     * Index of the item whose marker animation is playing, or -1. itemPhase 1 picks the five
     * slots, 2 plays the completion overlay, 3 picks among the four items.
     */
    static int pickedItem;
    private static int itemPhase;
    /**
     * Uncollected slot count recomputed by drawItemScene while itemPhase is at most 1; tick uses
     * it to pick a hint after a collection.
     */
    private static int remainingItems;
    /**
     * gridPhase 0 waits for a release, 1 places pieces, 2 shows a hint until the next release, 3
     * plays the completion marker, 4 waits for a release to leave.
     */
    private static int gridPhase;
    /**
     * One row per cell (x, y, width, height) built in loadStep; gridSprites holds the placed piece
     * per cell or null. Both are allocated only when null and released when the step ends.
     */
    private static int[][] gridCells;
    static Sprite[] gridSprites;
    /**
     * Whole placement area as x, y, width, height; a hover inside it that misses every cell shows
     * hint 2975.
     */
    private static int[] gridArea;
    private static String gridHint;
    /**
     * Recounted each frame by drawGridScene; 0 makes the first placement show hint 2974.
     */
    private static int placedCount;
    /**
     * swipePhase 1 waits for a swipe and 2 waits for its animation; swipeCount grows by two per
     * swipe and three swipes reach 5, ending the step.
     */
    private static int swipePhase;
    private static int swipeCount;
    /**
     * Current swipe target as x, y, width, height in screen pixels, loaded from sheet 115's frame
     * 1 modules.
     */
    private static int[] swipeBounds;
    /**
     * Counts ticks of kind 112; 0 means the save work has not run yet.
     */
    private static int loadTicks;
    /**
     * Node kinds drawn as module frames of sheet 66; only kind 1 (index 1) ends the step.
     * nodeBounds holds each node's box from sheet 124 and is nulled when the step ends.
     */
    private static byte[] nodeKinds;
    private static int[][] nodeBounds;
    /**
     * nodePhase 0 waits for a release and 1 allows picking; pickedNode is -1 or the node blinking
     * for 21 ticks; blinkTicks counts those ticks.
     */
    private static int nodePhase;
    private static int pickedNode;
    private static int blinkTicks;

    static {
        byte[] spanPair = {48, 90};
        byte[] gapPair = {30, 60};
        mapPhase = 0;
        mapRegions = new int[4][4];
        visitedMask = 0;
        visitedCount = 0;
        selectPhase = 0;
        // itemBounds and nodeBounds get one row per entry of their kind arrays, so the row counts
        // follow the kind arrays if those change.
        itemBounds = new int[(itemKinds = new byte[]{13, 13, 13, 15}).length][4];
        remainingItems = 0;
        gridPhase = 0;
        gridCells = null;
        gridSprites = null;
        gridArea = null;
        gridHint = null;
        placedCount = 0;
        swipePhase = 0;
        swipeCount = 0;
        swipeBounds = new int[4];
        loadTicks = 0;
        nodeBounds = new int[(nodeKinds = new byte[]{0, 1, 0, 0, 0, 0}).length][4];
        nodePhase = 0;
        pickedNode = -1;
        blinkTicks = 0;
    }

    /**
     * Has to run before enterScene, which indexes dialogData directly; the resource is released
     * once chunk 0 is held in the array.
     */
    static void loadDialog() {
        GameCanvas.loadResource("/DIALOG");
        dialogData = GameCanvas.readChunk(0);
        GameCanvas.releaseResource();
    }

    /**
     * Starts the scene whose record id equals sceneId; a negative id returns to
     * GameCanvas.previousState instead. It resets some sprites, unpacks the record into the step
     * arrays, loads step 0, picks the start state and registers touch regions. exitArg and
     * returnArg are kept for finishStep.
     */
    static void enterScene(int sceneId, int exitArg, int returnArg) {
        if (sceneId < 0) {
            GameCanvas.setScreenState(GameCanvas.previousState);
            return;
        }
        if (sceneId == 4203) {
            returnArg = -1;
        }
        Sprite next;
        // Each type 91 sprite in list 1 whose count is 1 gets count 4, frame 4 and a saved copy of
        // its position; next is read before the body touches the sprite.
        for (Sprite sprite = Sprite.spriteLists[1]; sprite != null; sprite = next) {
            next = sprite.next;
            if (sprite.type == 91 && sprite.count == 1) {
                sprite.count = 4;
                sprite.savedX = sprite.x;
                sprite.savedY = sprite.y;
                sprite.animation.setFrame(4, -1);
            }
        }
        GameCanvas.heroActor.setState(4);
        GameCanvas.setPending(-1, -2, false);
        int target = sceneId;
        // dialog table: entry count, then offsets to each dialog record
        int count = (dialogData[0] << 8) + (dialogData[1] & 0xff);
        // Linear search of the index that follows the entry count: each entry is an offset masked
        // with 0xffff to make it unsigned (bytes 80 10 give -32752, masked 32784), pointing at a
        // record whose first field is its id. The loop stops at the first match.
        int found = -1;
        for (int idx = 0; idx < count; idx++) {
            int entry = 2 + (idx << 1);
            found = (dialogData[entry] << 8) + (dialogData[entry + 1] & 0xff) & 0xffff;
            if ((dialogId = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff)) == target) {
                break;
            }
        }
        if (found != -1) {
            // Fields are big-endian and signed because the high byte keeps its sign: bytes FF FF
            // read as (-1 << 8) + 255 = -1, which is how -1 speaker and cue values are stored.
            found += 2;
            textX = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
            found += 2;
            textY = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
            found += 2;
            stepCount = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
            found += 2;
            // After the id, textX, textY and stepCount, each step takes 14 fixed bytes plus 10 per
            // cue: three shorts, speaker, shake and cue count bytes, the cues, then param, extra
            // and flag bytes and a text base short.
            stepInfo = new short[stepCount * 3];
            stepSpeaker = new byte[stepCount];
            stepShake = new byte[stepCount];
            stepParam = new byte[stepCount];
            stepExtra = new byte[stepCount];
            stepFlag = new byte[stepCount];
            stepTextBase = new short[stepCount];
            stepCues = new short[stepCount][];
            for (int step = 0; step < stepCount; step++) {
                int opA = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                found += 2;
                stepInfo[step * 3] = (short) opA;
                int opB = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                found += 2;
                stepInfo[step * 3 + 1] = (short) opB;
                int opC = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                found += 2;
                stepInfo[step * 3 + 2] = (short) opC;
                stepSpeaker[step] = dialogData[found++];
                stepShake[step] = dialogData[found++];
                // The cue count is a signed byte; each cue is five shorts stored flat, so cue n
                // starts at index n * 5.
                byte cueCount = dialogData[found++];
                stepCues[step] = new short[cueCount * 5];
                for (int sub = 0; sub < cueCount; sub++) {
                    int v0 = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                    found += 2;
                    stepCues[step][sub * 5] = (short) v0;
                    int v1 = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                    found += 2;
                    stepCues[step][sub * 5 + 1] = (short) v1;
                    int v2 = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                    found += 2;
                    stepCues[step][sub * 5 + 2] = (short) v2;
                    int v3 = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                    found += 2;
                    stepCues[step][sub * 5 + 3] = (short) v3;
                    int v4 = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                    found += 2;
                    stepCues[step][sub * 5 + 4] = (short) v4;
                }
                stepParam[step] = dialogData[found++];
                stepExtra[step] = dialogData[found++];
                stepFlag[step] = dialogData[found++];
                int textBase = (dialogData[found] << 8) + (dialogData[found + 1] & 0xff);
                found += 2;
                stepTextBase[step] = (short) textBase;
            }
        }
        // Portraits get new animations on every scene because finishStep sets them to null;
        // loadStep then switches their sheets per speaker.
        leftPortrait.animation = new Animation(GameCanvas.spriteSheets[3], 120, 120);
        rightPortrait.animation = new Animation(GameCanvas.spriteSheets[3], 120, 120);
        stepIndex = 0;
        exitTarget = exitArg;
        returnTarget = returnArg;
        GameCanvas.clearKeys();
        musicStarted = false;
        // Step 0 is loaded before the start state is chosen: only a first step of kind 106, 107,
        // 108 or a speaker id starts in state 0 with one filled frame, and an entry from state 102
        // always starts drawing at once.
        loadStep();
        if (stepInfo[stepIndex * 3] != 100 && stepInfo[stepIndex * 3] != 102 && stepInfo[stepIndex * 3] != 101 && stepInfo[stepIndex * 3] != 103
                && stepInfo[stepIndex * 3] != 104 && stepInfo[stepIndex * 3] != 105 && stepInfo[stepIndex * 3] != 109 && stepInfo[stepIndex * 3] != 111
                && stepInfo[stepIndex * 3] != 110 && stepInfo[stepIndex * 3] != 112 && stepInfo[stepIndex * 3] != 113 && GameCanvas.previousState != 102) {
            state = 0;
        } else {
            state = 1;
        }
        // Both 0, so update's fill for states 0 and 2 uses colour 0 with alpha 0.
        GameCanvas.fadeAlpha = 0;
        GameCanvas.fadeColor = 0;
        triggerSprite = null;
        // Touch regions: the 50x40 top-left corner reports 201, and two rectangles covering the
        // rest of the 432x240 screen report 202.
        GameCanvas.clearButtons();
        GameCanvas.addButton(0, 0, 50, 40, 201);
        GameCanvas.addButton(50, 0, 382, 240, 202);
        GameCanvas.addButton(0, 40, 62, 200, 202);
    }

    /**
     * Draws one frame. It first applies any saved or pending text layout, then either fills the
     * screen (states 0 and 2) or draws the text box, portrait and the content chosen by
     * stepInfo[stepIndex * 3], and at the end the continue marker for plain text kinds. Each
     * kind's drawing relies on what loadStep and tick set up.
     */
    static void update() {
        // Copies SpriteSheet.slots.length entries back and restores label and reveal position, so
        // text resumes where handleTouchMenu took the snapshot.
        if (savedCoords != null && GameCanvas.elapsedCounter == -1 && !mapOpen) {
            System.arraycopy(savedCoords, 0, GameCanvas.coords, 0, SpriteSheet.slots.length);
            GameCanvas.currentLabel = new StringBuffer(savedLabel).toString();
            GameCanvas.elapsedTime2 = savedProgress;
            savedCoords = null;
            savedLabel = null;
        }
        if (pendingCoords != null && mapOpen) {
            System.arraycopy(pendingCoords, 0, GameCanvas.coords, 0, SpriteSheet.slots.length);
            GameCanvas.currentLabel = new StringBuffer(pendingLabel).toString();
            pendingCoords = null;
            pendingLabel = null;
        }
        if (state == 0 || state == 2) {
            // The fill colour is fadeAlpha in the top byte over the 24-bit fadeColor.
            GameCanvas.updateSwatch(GameCanvas.fadeAlpha << 24 | GameCanvas.fadeColor);
            GameCanvas.fillTiled(GameCanvas.screenGraphics, 0, 0, 432, 240);
            return;
        }
        // shakeTime advances by frameDelta until it passes 1000, and only then is the offset
        // cleared; loadStep restarts it when a step has stepShake 1.
        if (shakeTime > 1000) {
            shakeOffset = 0;
        } else {
            shakeTime += GameCanvas.frameDelta;
        }
        // With the map open nothing of the dialogue is drawn; drawMap draws the panel instead.
        if (mapOpen) {
            return;
        }
        int yOffset = 0;
        // Speaker steps draw box frame 125 at the bottom and, with textX negative, the portrait of
        // the speaking side if that side's id is not -1.
        if (stepInfo[stepIndex * 3] < 100) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 125, 216, 240 + shakeOffset, 32);
            if (textX < 0) {
                if (stepInfo[stepIndex * 3] != -1 && stepSpeaker[stepIndex] == 1) {
                    leftPortrait.fixedX = 56 + GameCanvas.cameraX << 8;
                    leftPortrait.fixedY = 166 + GameCanvas.cameraY << 8;
                    leftPortrait.draw();
                }
                if (stepInfo[stepIndex * 3 + 1] != -1 && stepSpeaker[stepIndex] != 1) {
                    rightPortrait.fixedX = 56 + GameCanvas.cameraX << 8;
                    rightPortrait.fixedY = 166 + GameCanvas.cameraY << 8;
                    rightPortrait.draw();
                }
            }
        }
        // Flipping each frame alternates the box between +1 and -1 pixels while a shake runs.
        shakeOffset = -shakeOffset;
        GameCanvas.spriteSheets[121].setMode(0);
        GameCanvas.spriteSheets[122].endBatch();
        if (stepInfo[stepIndex * 3] == 100) {
            yOffset = 90;
            GameCanvas.spriteSheets[121].setStyle(3);
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 216, 210, 0);
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 106, 210, GameCanvas.elapsedTime2, 3, 6, textWidth);
        } else if (stepInfo[stepIndex * 3] == 106) {
            // The title box moves away from the menu scroll position: with scrollY 100, upDist 13
            // is below downDist 103, so yOffset is 13 - 30 = -17; with scrollY 190 it is -13 - 30
            // = -43. Outside 88 to 202 it stays -30.
            int relY = GameCanvas.menuView.scrollY - 50;
            if (GameCanvas.menuView.scrollY > 87 && relY < 153) {
                int upDist = GameCanvas.menuView.scrollY - 87;
                int downDist = 153 - relY;
                yOffset = upDist < downDist ? upDist : -downDist;
            }
            yOffset -= 30;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 132, 216, yOffset + 60, 0);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(stepInfo[stepIndex * 3 + 1]), 216, yOffset + 85, 3);
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 106, yOffset + 120, GameCanvas.elapsedTime2, 3, 6, textWidth);
        } else if (stepInfo[stepIndex * 3] == 107) {
            drawChoices();
        } else if (stepInfo[stepIndex * 3] == 108) {
            // A yes or no chosen in tick shows its pressed frame for this one frame: choice 1 or 2
            // becomes 3 here and then 4 below, which lets tick finish the step; otherwise frames
            // follow the hit test.
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 142, 216, 120, 0);
            if (choice == 1) {
                choice = 3;
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 136, 130, 0);
            } else if (Sprite.hitTest(136, 130, 50, 45)) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 151, 136, 130, 0);
            } else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 150, 136, 130, 0);
            }
            if (choice == 2) {
                choice = 3;
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 251, 130, 0);
            } else if (Sprite.hitTest(251, 130, 50, 45)) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 153, 251, 130, 0);
            } else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 152, 251, 130, 0);
            }
            if (choice == 3) {
                choice = 4;
            }
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 98, GameCanvas.elapsedTime2, 3, 3, textWidth);
        } else if (stepInfo[stepIndex * 3] == 102) {
            // Text is laid out again every frame on sheet 122 at width 255. pickPhase 2 shows the
            // completion overlay; 3 a prompt that is on while bit 512 of the clock is set, so 512
            // ms on and 512 ms off, drawn one pixel apart on layers 0 and 1; otherwise the open
            // slots.
            GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 8, 216, 120, 0);
            GameCanvas.spriteSheets[122].setMode(0);
            GameCanvas.coords = GameCanvas.spriteSheets[122].layoutText(GameCanvas.currentLabel, 255, 0);
            GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 91, 120 + shakeOffset, GameCanvas.elapsedTime2, 10, 6, textWidth);
            GameCanvas.spriteSheets[123].setStyle(9);
            if (pickPhase == 2) {
                overlaySprite.draw();
            } else if (pickPhase == 3) {
                if ((System.currentTimeMillis() & 512) != 0) {
                    GameCanvas.drawTextOnLayer(122, 0, GameCanvas.getLocalizedString(40),
                            217, 226, 3);
                    GameCanvas.drawTextOnLayer(122, 1, GameCanvas.getLocalizedString(40),
                            216, 225, 3);
                }
            } else {
                drawSelectionCount();
                if (pickPhase == 0) {
                    GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(340),
                            216, 120, 3);
                    if ((System.currentTimeMillis() & 512) != 0) {
                        GameCanvas.drawTextOnLayer(122, 0, GameCanvas.getLocalizedString(40),
                                217, 226, 3);
                        GameCanvas.drawTextOnLayer(122, 1, GameCanvas.getLocalizedString(40),
                                216, 225, 3);
                    }
                }
            }
        } else if (stepInfo[stepIndex * 3] == 104) {
            GameCanvas.spriteSheets[123].setStyle(9);
            drawMapPhase();
        } else if (stepInfo[stepIndex * 3] == 105) {
            GameCanvas.spriteSheets[123].setStyle(9);
            drawSelectScene();
        } else if (stepInfo[stepIndex * 3] == 109) {
            GameCanvas.spriteSheets[123].setStyle(9);
            drawItemScene();
        } else if (stepInfo[stepIndex * 3] == 111) {
            GameCanvas.spriteSheets[123].setStyle(9);
            drawGridScene();
        } else if (stepInfo[stepIndex * 3] == 110) {
            GameCanvas.spriteSheets[123].setStyle(9);
            // The swipe picture is frame 0 of sheet 115 at the centre; the overlay on top shows
            // the current swipe frame.
            GameCanvas.spriteSheets[115].drawFrame(GameCanvas.screenGraphics, 0, 216, 120, 0);
            overlaySprite.draw();
            GameCanvas.spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 220, 0, 1000, 3, 1000);
        } else if (stepInfo[stepIndex * 3] == 112) {
            drawLoadingDots();
        } else if (stepInfo[stepIndex * 3] == 113) {
            GameCanvas.spriteSheets[123].setStyle(9);
            drawNodeScene();
        } else if (stepInfo[stepIndex * 3] == 101) {
            // Frame 9 + stepParam - 1 of sheet 2 sits beside the text, so stepParam 1 selects
            // frame 9.
            yOffset = 90;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 126, 216, 120 + shakeOffset + 90, 0);
            GameCanvas.spriteSheets[2].drawFrame(GameCanvas.screenGraphics, 9 + stepParam[stepIndex] - 1, 138, 209, 0);
            GameCanvas.spriteSheets[122].setMode(0);
            GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 166, 211, GameCanvas.elapsedTime2, 3, 6, textWidth);
        } else if (stepInfo[stepIndex * 3] == 103) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 216, 120 + shakeOffset, 0);
            overlaySprite.draw();
        } else {
            // Speaker steps: a 105 overlay left in selectPhase 2 is drawn behind, then the button
            // at 312,140 with its hover frame, the hint button and string 5.
            if (selectPhase == 2) {
                drawSelectScene();
            }
            if (Sprite.hitTest(312, 140, 115, 30)) {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 179, 312, 140, 0);
            } else {
                GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 180, 312, 140, 0);
            }
            if (GameCanvas.hintEnabled && GameCanvas.hintButton != null) {
                GameCanvas.hintButton.draw();
            }
            GameCanvas.spriteSheets[0].getFrameWidth(179);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(5),
                    370, 165, 33);
            if (textX < 0) {
                if (stepSpeaker[stepIndex] == 1) {
                    // The speaker name string id is the speaking side's speaker id plus 207.
                    short label = stepInfo[stepIndex * 3];
                    GameCanvas.spriteSheets[123].setOffset(-2);
                    GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(label + 207), 90, 184, 24);
                    GameCanvas.spriteSheets[123].resetOffset();
                } else {
                    short label = stepInfo[stepIndex * 3 + 1];
                    GameCanvas.spriteSheets[123].setOffset(-2);
                    GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(label + 207), 90, 184, 24);
                    GameCanvas.spriteSheets[123].resetOffset();
                }
                GameCanvas.spriteSheets[121].setStyle(4);
                GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, 
                        GameCanvas.currentLabel, GameCanvas.coords, 100, 178 + shakeOffset, 
                        GameCanvas.elapsedTime2, revealRate, 20, textWidth);
            } else {
                // Bubble mode: frame 129 of sheet 2 at (textX, textY), text starting 100 pixels to
                // its left.
                GameCanvas.spriteSheets[2].drawFrame(GameCanvas.screenGraphics, 129, textX, textY, 0);
                GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, 
                        GameCanvas.currentLabel, GameCanvas.coords, textX - 100, 
                        textY, GameCanvas.elapsedTime2, 3, 6, textWidth);
            }
        }
        GameCanvas.spriteSheets[122].endBatch();
        // Per-frame growth: textWidth by 5, revealRate by 1 until 3.
        textWidth += 5;
        if (revealRate < 3) {
            revealRate++;
        }
        // Only kinds 100, 101, 106 and speaker steps reach the continue marker; interactive kinds
        // and kinds 103, 107 and 108 stop here.
        if (stepInfo[stepIndex * 3] != 102 && stepInfo[stepIndex * 3] != 104 && stepInfo[stepIndex * 3] != 105 && stepInfo[stepIndex * 3] != 109
                && stepInfo[stepIndex * 3] != 110 && stepInfo[stepIndex * 3] != 111 && stepInfo[stepIndex * 3] != 112 && stepInfo[stepIndex * 3] != 113) {
            if (stepInfo[stepIndex * 3] == 103 || stepInfo[stepIndex * 3] == 108 || stepInfo[stepIndex * 3] == 107) {
                return;
            }
            if (stepInfo[stepIndex * 3] == 100) {
                // The constants are in the same 8-bit fixed-point form as cameraX << 8; yOffset <<
                // 8 afterwards moves the marker with the box for kinds 100, 101 and 106.
                markerSprite.fixedX = 79872 + (GameCanvas.cameraX << 8);
                markerSprite.fixedY = 36608 + (GameCanvas.cameraY << 8);
            } else if (stepInfo[stepIndex * 3] == 106) {
                markerSprite.fixedX = 79616 + (GameCanvas.cameraX << 8);
                markerSprite.fixedY = 38912 + (GameCanvas.cameraY << 8);
            } else if (stepInfo[stepIndex * 3] == 101) {
                markerSprite.fixedX = 81664 + (GameCanvas.cameraX << 8);
                markerSprite.fixedY = 36864 + (GameCanvas.cameraY << 8);
            } else {
                markerSprite.fixedX = 105216 + (GameCanvas.cameraX << 8);
                markerSprite.fixedY = 59904 + (GameCanvas.cameraY << 8);
            }
            markerSprite.fixedY += yOffset << 8;
            markerSprite.draw();
        }
    }

    /**
     * Prepares step stepIndex: fetches its text, lays it out for the kind's box width, resets that
     * kind's phase state, sets portrait sheets and slide-ins, applies a zero-delay first cue and
     * chooses music. The kind branches must run before the portrait code, which reads the same
     * stepInfo entry.
     */
    private static void loadStep() {
        int skipMusic = 0;
        // Text id comes from the third short of the step; textWidth 1000 gives the first frames a
        // wide value before update starts adding 5.
        GameCanvas.currentLabel = GameCanvas.getLocalizedString(stepInfo[stepIndex * 3 + 2]);
        GameCanvas.spriteSheets[121].setMode(0);
        textWidth = 1000;
        if (stepInfo[stepIndex * 3] == 100) {
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 210, 0);
            if (stepFlag[stepIndex] == 1) {
                overlaySprite.animation.setSheet(GameCanvas.spriteSheets[72]);
                overlaySprite.animation.setFrame(2, 1);
                GameCanvas.playMusicLooped(20, false);
            }
            markerSprite.fixedX = 79872 + (GameCanvas.cameraX << 8);
            markerSprite.fixedY = 36608 + (GameCanvas.cameraY << 8);
        } else if (stepInfo[stepIndex * 3] == 108) {
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 210, 0);
            advanceRequested = false;
        } else if (stepInfo[stepIndex * 3] == 107) {
            choice = 0;
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 210, 0);
            advanceRequested = false;
        } else if (stepInfo[stepIndex * 3] == 106) {
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 200, 0);
            markerSprite.fixedX = 79616 + (GameCanvas.cameraX << 8);
            markerSprite.fixedY = 38912 + (GameCanvas.cameraY << 8);
        } else if (stepInfo[stepIndex * 3] == 101) {
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 147, 0);
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[0]);
            markerSprite.animation.setFrame(32, -1);
            markerSprite.fixedX = 81664 + (GameCanvas.cameraX << 8);
            markerSprite.fixedY = 36864 + (GameCanvas.cameraY << 8);
            // stepParam 2 plays sound 30 and sets skipMusic, which stops loadStep before the music
            // choice so that sound is not replaced.
            if (stepParam[stepIndex] == 2) {
                GameCanvas.playMusic(30);
                skipMusic = 1;
            }
        } else if (stepInfo[stepIndex * 3] == 103) {
            // The overlay plays stepParam's frame of sheet 2 once; tick ends the step when it
            // finishes.
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[2]);
            overlaySprite.animation.setFrame(stepParam[stepIndex], 1);
            overlaySprite.fixedX = 55296 + (GameCanvas.cameraX << 8);
            overlaySprite.fixedY = 30720 + (GameCanvas.cameraY << 8);
            advanceRequested = false;
        } else if (stepInfo[stepIndex * 3] == 102) {
            // Kind 102 starts with no slot picked and the phase waiting for a release; overlay and
            // marker both use sheet 68.
            pickedSlot = -1;
            pickPhase = 0;
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[68]);
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[68]);
            GameCanvas.coords = GameCanvas.spriteSheets[122].layoutText(GameCanvas.currentLabel, 255, 0);
            advanceRequested = false;
            GameCanvas.clearKeys();
        } else if (stepInfo[stepIndex * 3] == 104) {
            // Row 3 of mapRegions becomes the drag area: the bounds of sheet 109's frame 0,
            // shifted by the 216,120 point the sheet is drawn at.
            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 324, 0);
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[109]);
            overlaySprite.animation.setFrame(1, 1);
            overlaySprite.fixedX = GameCanvas.cameraX + 216 << 8;
            overlaySprite.fixedY = GameCanvas.cameraY + 120 << 8;
            visitedMask = 0;
            visitedCount = 0;
            mapPhase = 0;
            GameCanvas.spriteSheets[109].fillBoundsAt(0, 0, mapRegions[3], 0);
            mapRegions[3][0] += 216;
            mapRegions[3][1] += 120;
            advanceRequested = false;
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[0]);
            markerSprite.animation.setFrame(32, -1);
        } else if (stepInfo[stepIndex * 3] == 105) {
            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 422, 0);
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[110]);
            overlaySprite.animation.setFrame(0, -1);
            // The overlay sits 12 pixels below the screen centre; the hover test in tick uses
            // frame 0's bounds shifted to the centre.
            overlaySprite.fixedX = GameCanvas.cameraX + 216 << 8;
            overlaySprite.fixedY = GameCanvas.cameraY + 120 + 12 << 8;
            selectPhase = 0;
            advanceRequested = false;
        } else if (stepInfo[stepIndex * 3] == 109) {
            // itemPhase starts at 1, so slot picking begins without waiting for a release; each
            // item's box comes from module itemIdx of sheet 124.
            advanceRequested = false;
            pickedItem = -1;
            itemPhase = 1;
            remainingItems = 0;
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[38]);
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[38]);
            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 422, 0);
            for (int itemIdx = 0; itemIdx < itemKinds.length; itemIdx++) {
                GameCanvas.spriteSheets[124].fillModuleBounds(0, 0, itemIdx, itemBounds[itemIdx], 0);
            }
        } else if (stepInfo[stepIndex * 3] == 111) {
            // Builds a cell grid inside frame 8 of sheet 76, inset by half a piece, where a piece
            // is frame 0 of sheet 113. The area has to fit at least one piece each way, since cols
            // and rows are divisors.
            GameCanvas.coords = GameCanvas.spriteSheets[122].layoutText(GameCanvas.currentLabel, 255, 0);
            gridHint = GameCanvas.getLocalizedString(2973);
            gridPhase = 1;
            int[] bounds = new int[4];
            GameCanvas.spriteSheets[113].fillBoundsAt(0, 0, bounds, 0);
            int boundW = bounds[2];
            int boundH = bounds[3];
            int cellLeft = GameCanvas.spriteSheets[76].getFrameX(8);
            int cellTop = GameCanvas.spriteSheets[76].getFrameY(8);
            int cellRight = GameCanvas.spriteSheets[76].getFrameWidth(8);
            int cellBottom = GameCanvas.spriteSheets[76].getFrameHeight(8);
            cellLeft += 216;
            cellTop += 120;
            if (gridArea == null) {
                gridArea = new int[4];
            }
            int startX = cellLeft + (boundW >> 1);
            int startY = cellTop + (boundH >> 1);
            int spanW = cellRight - boundW;
            int spanH = cellBottom - boundH;
            gridArea[0] = startX;
            gridArea[1] = startY;
            gridArea[2] = spanW;
            gridArea[3] = spanH;
            // Example: spanW 170 with boundW 40 gives cols 4 and cellW 42; the last column takes
            // the remainder 170 - 42 * 3 = 44 so the cells cover the whole span.
            int cols = spanW / boundW;
            int rows = spanH / boundH;
            int cellW = spanW / cols;
            int cellH = spanH / rows;
            // gridCells keeps its first size while non-null; it is nulled only when the grid step
            // completes.
            if (gridCells == null) {
                gridCells = new int[rows * cols][4];
            }
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    gridCells[row * cols + col][0] = startX + col * cellW;
                    gridCells[row * cols + col][1] = startY + row * cellH;
                    gridCells[row * cols + col][2] = col == cols - 1 ? spanW - cellW * col : cellW;
                    gridCells[row * cols + col][3] = row == rows - 1 ? spanH - cellH * row : cellH;
                }
            }
            if (gridSprites == null) {
                gridSprites = new Sprite[gridCells.length];
            }
            placedCount = 0;
            GameCanvas.clearKeys();
        } else if (stepInfo[stepIndex * 3] == 110) {
            // Swipe setup: overlay frame 1 loops at the centre and swipeBounds starts as module 0
            // of frame 1, shifted to screen position.
            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 422, 0);
            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[115]);
            overlaySprite.animation.setFrame(1, -1);
            overlaySprite.fixedX = GameCanvas.cameraX + 216 << 8;
            overlaySprite.fixedY = GameCanvas.cameraY + 120 << 8;
            swipePhase = 1;
            swipeCount = 0;
            GameCanvas.spriteSheets[115].fillBoundsAt(1, 0, swipeBounds, 0);
            swipeBounds[0] += 216;
            swipeBounds[1] += 120;
        } else if (stepInfo[stepIndex * 3] == 112) {
            // 0 tells tick that the save work has not run yet for this step.
            loadTicks = 0;
        } else if (stepInfo[stepIndex * 3] == 113) {
            nodePhase = 1;
            pickedNode = -1;
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[66]);
            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 422, 0);
            // nodeBounds is rebuilt when a completed node step set it to null.
            if (nodeBounds == null) {
                nodeBounds = new int[nodeKinds.length][4];
            }
            for (int nodeIdx = 0; nodeIdx < nodeBounds.length; nodeIdx++) {
                GameCanvas.spriteSheets[124].fillModuleBounds(0, 0, nodeIdx, nodeBounds[nodeIdx], 0);
            }
            blinkTicks = 0;
            GameCanvas.clearKeys();
        } else {
            revealRate = 3;
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 299, 0);
            markerSprite.animation.setSheet(GameCanvas.spriteSheets[0]);
            markerSprite.animation.setFrame(32, -1);
            markerSprite.fixedX = 105216 + (GameCanvas.cameraX << 8);
            markerSprite.fixedY = 59904 + (GameCanvas.cameraY << 8);
        }
        // Every kind restarts the reveal at 0 and clears collectedMask, so slot progress never
        // carries over between steps.
        GameCanvas.elapsedTime2 = 0;
        GameCanvas.needsRedraw = true;
        collectedMask = 0;
        leftPortrait.setEnabled(false);
        leftPortrait.fixedX = 56 + GameCanvas.cameraX << 8;
        leftPortrait.fixedY = 166 + GameCanvas.cameraY << 8;
        int hasLeft = 0;
        // Speaker ids index portraitSheets, which has 40 entries, so they must lie between 0 and
        // 39.
        if (stepInfo[stepIndex * 3] != -1 && stepInfo[stepIndex * 3] < 100) {
            hasLeft = 1;
            byte iconIdx = portraitSheets[stepInfo[stepIndex * 3]];
            leftPortrait.animation.setSheet(GameCanvas.spriteSheets[iconIdx]);
            leftPortrait.animation.setFrame(0, -1);
        }
        rightPortrait.setEnabled(false);
        rightPortrait.fixedX = leftPortrait.fixedX;
        rightPortrait.fixedY = 166 + GameCanvas.cameraY << 8;
        // The right portrait is set up only when the left id is a real speaker; its sheet is
        // loaded on demand if the slot is still null.
        if (hasLeft != 0 && stepInfo[stepIndex * 3 + 1] != -1) {
            byte iconIdx = portraitSheets[stepInfo[stepIndex * 3 + 1]];
            if (GameCanvas.spriteSheets[iconIdx] == null) {
                GameCanvas.spriteSheets[iconIdx] = GameCanvas.loadSprite(iconIdx, 1, true, false);
            }
            rightPortrait.animation.setSheet(GameCanvas.spriteSheets[iconIdx]);
            rightPortrait.animation.setFrame(0, -1);
        }
        // The first step slides both portraits in; later speaker steps slide in only a side whose
        // speaker id differs from the previous step.
        if (stepIndex == 0) {
            portraitMoving = true;
            movingPortrait = leftPortrait;
            leftPortrait.startMove(2, false);
            rightPortrait.startMove(2, false);
        } else if (stepInfo[stepIndex * 3] < 100) {
            if (stepInfo[stepIndex * 3]
                    != stepInfo[(stepIndex - 1) * 3]) {
                portraitMoving = true;
                movingPortrait = leftPortrait;
                leftPortrait.startMove(2, false);
            }
            if (stepInfo[stepIndex * 3 + 1]
                    != stepInfo[(stepIndex - 1) * 3 + 1]) {
                portraitMoving = true;
                movingPortrait = rightPortrait;
                rightPortrait.startMove(2, false);
            }
        }
        // Only value 1 restarts the shake; other values leave a running shake as it is.
        if (stepShake[stepIndex] == 1) {
            shakeOffset = 1;
            shakeTime = 0;
        }
        stepTime = 0;
        cueIndex = 0;
        // Cue 0 fires here only when its delay is 0 or less, since stepTime was just reset;
        // otherwise tick applies it once stepTime exceeds the delay.
        if (0 >= 0 && cueIndex <= stepCues[stepIndex].length / 5 - 1) {
            short delay = stepCues[stepIndex][cueIndex * 5];
            leftAnim = stepCues[stepIndex][cueIndex * 5 + 1];
            leftFollowAnim = stepCues[stepIndex][cueIndex * 5 + 2];
            rightAnim = stepCues[stepIndex][cueIndex * 5 + 3];
            rightFollowAnim = stepCues[stepIndex][cueIndex * 5 + 4];
            if (stepTime >= delay) {
                if (leftAnim > -1) {
                    if (leftFollowAnim == -1) {
                        leftPortrait.animation.setFrame(leftAnim, -1);
                    } else {
                        leftPortrait.animation.setFrame(leftAnim, 1);
                    }
                }
                if (rightAnim > -1) {
                    if (rightFollowAnim == -1) {
                        rightPortrait.animation.setFrame(rightAnim, -1);
                    } else {
                        rightPortrait.animation.setFrame(rightAnim, 1);
                    }
                }
                cueIndex++;
            }
        }
        // Kind 101 with stepParam 2 already started sound 30 above.
        if (skipMusic != 0) {
            return;
        }
        // The first speaker step whose speaking side is speaker 2, 3, 4, 30 or 20 starts its
        // looped track (54, 56, 55, 57, 58) and fixes musicStarted for the rest of the scene.
        if (stepInfo[stepIndex * 3] != -1 && stepInfo[stepIndex * 3] < 100 && !musicStarted) {
            if (stepInfo[stepIndex * 3] == 2 && stepSpeaker[stepIndex] == 1 || stepInfo[stepIndex * 3 + 1] == 2 && stepSpeaker[stepIndex] != 1) {
                GameCanvas.playMusicLooped(54, false);
                musicStarted = true;
            } else if (stepInfo[stepIndex * 3] == 3 && stepSpeaker[stepIndex] == 1 || stepInfo[stepIndex * 3 + 1] == 3 && stepSpeaker[stepIndex] != 1) {
                GameCanvas.playMusicLooped(56, false);
                musicStarted = true;
            } else if (stepInfo[stepIndex * 3] == 4 && stepSpeaker[stepIndex] == 1 || stepInfo[stepIndex * 3 + 1] == 4 && stepSpeaker[stepIndex] != 1) {
                GameCanvas.playMusicLooped(55, false);
                musicStarted = true;
            } else if (stepInfo[stepIndex * 3] == 30 && stepSpeaker[stepIndex] == 1 || stepInfo[stepIndex * 3 + 1] == 30 && stepSpeaker[stepIndex] != 1) {
                GameCanvas.playMusicLooped(57, false);
                musicStarted = true;
            } else if (stepInfo[stepIndex * 3] == 20 && stepSpeaker[stepIndex] == 1 || stepInfo[stepIndex * 3 + 1] == 20 && stepSpeaker[stepIndex] != 1) {
                GameCanvas.playMusicLooped(58, false);
                musicStarted = true;
            } else if (GameCanvas.musicTrack < 54 || GameCanvas.musicTrack > 58) {
                GameCanvas.playMusic(25);
            }
        } else if (stepIndex == 0) {
            GameCanvas.playMusicLooped(19, false);
        } else if (GameCanvas.musicTrack < 54 || GameCanvas.musicTrack > 58) {
            GameCanvas.playMusic(25);
        }
    }

    /**
     * Returns the horizontal span of the next three laid-out entries, reading entry i's x at
     * coords[2i + 1]. With elapsedTime2 4 and coords[0] 10, endIdx is 6 and the result is
     * coords[13] - coords[7]; near the end endIdx is clamped to coords[0] - 1, and at 0 the start
     * is 0.
     */
    private static int getScrollX() {
        int endIdx = GameCanvas.elapsedTime2 - 1 + 3;
        if (GameCanvas.elapsedTime2 - 1 + 3 >= GameCanvas.coords[0]) {
            endIdx = GameCanvas.coords[0] - 1;
        }
        short startX = GameCanvas.elapsedTime2 > 0 ? GameCanvas.coords[(GameCanvas.elapsedTime2 - 1 << 1) + 1] : (short) 0;
        short endX;
        return (endX = GameCanvas.coords[(endIdx << 1) + 1]) - startX;
    }

    /**
     * Draws the map panel while mapOpen: frame 67, four localized labels, a tip chosen by
     * Sprite.tipIndex, gold, stars, keys and lives counters, and a marker at 345,212.
     */
    static void drawMap() {
        if (mapMarker.animation == null) {
            mapMarker.animation = new Animation(GameCanvas.spriteSheets[0], 10, 10);
        }
        if (mapOpen) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 67, 210, 30, 0);
            GameCanvas.spriteSheets[123].setOffset(0);
            GameCanvas.spriteSheets[123].setStyle(7);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(351), 73, 190, 6);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(100), 73, 68, 6);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(102), 223, 68, 6);
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(103), 193, 128, 6);
            GameCanvas.spriteSheets[123].resetOffset();
            GameCanvas.spriteSheets[123].endBatch();
            // finishStep sets tipIndex from triggerSprite.data[17], so the tip shown is string 352
            // plus that value.
            GameCanvas.currentLabel = GameCanvas.getLocalizedString(352 + Sprite.tipIndex);
            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 170, 0);
            GameCanvas.spriteSheets[121].setMode(1);
            GameCanvas.spriteSheets[121].drawTextBlock(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 260, 180, 0, 999, 3);
            drawNumber(GameWorld.gold, 180, 121, 10, 115);
            drawNumber(GameWorld.stars, 351, 121, 8, 115);
            drawNumber(GameWorld.keys, 207, 65, 10, 115);
            drawNumber(GameWorld.lives, 354, 65, 10, 115);
            mapMarker.animation.setFrame(32, -1);
            mapMarker.fixedX = GameCanvas.cameraX + 345 << 8;
            mapMarker.fixedY = GameCanvas.cameraY + 212 << 8;
            mapMarker.draw();
        }
    }

    /**
     * Draws value with digit frames 115 to 124 of sheet 0. The digit count only sets the width
     * used for alignment: align 4 starts at x, 1 centres on x, any other value ends at x. Digit 1
     * (frame 116) advances 9 pixels and the others 14.
     */
    private static void drawNumber(int value, int x, int y, int align, int digitsY) {
        byte[] digits;
        if (value > 9999) {
            digits = new byte[5];
        } else if (value > 999) {
            digits = new byte[4];
        } else if (value > 99) {
            digits = new byte[3];
        } else if (value > 9) {
            digits = new byte[2];
        } else {
            digits = new byte[1];
        }
        // Example for 1234 with align 1: width 56, start -28; digit 1 at x-28, separator at x-18,
        // then 2 at x-12, 3 at x+2 and 4 at x+16.
        int totalWidth = digits.length * 14;
        int penX;
        if (align == 4) {
            penX = 0;
        } else if (align == 1) {
            penX = -totalWidth / 2;
        } else {
            penX = -totalWidth;
        }
        int tenThousands;
        // Each place is drawn only when value divided by its power is above 0, so leading zeros
        // are skipped and the ones digit is always drawn.
        if ((tenThousands = value / 10000) > 0) {
            int digit = tenThousands % 10;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, x + penX, y, 0);
            penX += digit + 115 == 116 ? 9 : 14;
        }
        int thousands;
        if ((thousands = value / 1000) > 0) {
            int digit = thousands % 10;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, x + penX, y, 0);
            penX += digit + 115 == 116 ? 9 : 14;
            // thousands separator
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 196, x + penX + 1, y + 10, 0);
            penX += 7;
        }
        int hundreds;
        if ((hundreds = value / 100) > 0) {
            int digit = hundreds % 10;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, x + penX, y, 0);
            penX += digit + 115 == 116 ? 9 : 14;
        }
        int tens;
        if ((tens = value / 10) > 0) {
            int digit = tens % 10;
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, digit + 115, x + penX, y, 0);
            penX += digit + 115 == 116 ? 9 : 14;
        }
        int ones = value % 10;
        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, ones + 115, x + penX, y, 0);
    }

    /**
     * Handles the corner button that toggles the map, returning true on the paths that handle the
     * touch themselves. A press starts a one-shot cursor animation; only its end toggles mapOpen.
     * While the map is open, a touch anywhere except the top-left corner closes it.
     */
    static boolean handleTouchMenu() {
        // Outside level 103 nothing here runs once readyFlag is set.
        if (GameCanvas.readyFlag && GameCanvas.currentLevel != 103) {
            return false;
        }
        // Starting the animation is allowed only when none is running and the map is closed.
        if (Sprite.isHovering(382, 0, 50, 45) && !GameCanvas.skipEnabled && !mapOpen) {
            GameCanvas.skipEnabled = true;
            (GameCanvas.cursorSprite = new Animation(GameCanvas.spriteSheets[0], 0, 0)).setFrame(43, 1);
            GameCanvas.cursorSprite.setPosition(413, 0);
            GameCanvas.currentEvent = null;
            return true;
        }
        // The animation advances by frameDelta here; all input is cleared until it ends, and then
        // mapOpen flips.
        if (GameCanvas.skipEnabled && GameCanvas.cursorSprite != null) {
            GameCanvas.cursorSprite.update(GameCanvas.frameDelta);
            if (GameCanvas.cursorSprite.isFinished()) {
                mapOpen = !mapOpen;
                GameCanvas.skipEnabled = false;
                GameCanvas.cursorSprite = null;
                // Opening on level 103 copies the layout, label and reveal position; savedCoords
                // holds 1000 entries, so SpriteSheet.slots.length must not exceed that.
                if (mapOpen && GameCanvas.currentLevel == 103) {
                    savedCoords = new short[1000];
                    System.arraycopy(GameCanvas.coords, 0, savedCoords, 0, SpriteSheet.slots.length);
                    savedLabel = new String(GameCanvas.currentLabel);
                    savedProgress = GameCanvas.elapsedTime2;
                }
            }
            GameCanvas.resetKeyStates();
            GameCanvas.clearKeys();
            return true;
        }
        // Returning false lets the top-left 201 touch region act while the map is open.
        if (mapOpen && Sprite.isHovering(0, 0, 50, 40)) {
            return false;
        }
        if (mapOpen && Sprite.isHovering(0, 0, 432, 240)) {
            mapOpen = false;
            GameCanvas.resetKeyStates();
            GameCanvas.clearKeys();
            return true;
        }
        if (Sprite.wasPressed(382, 0, 50, 45)) {
            return true;
        }
        return false;
    }

    /**
     * Advances the scene by one game tick: state changes, portrait moves, cue timing, the phase
     * code of the current interactive kind, then a shared block that reveals text and moves to the
     * next step or ends the scene. Interactive kinds return early until their own end condition
     * sets action 1 and falls through to that block.
     */
    static void tick() {
        int releasedKey = GameCanvas.findReleasedKey();
        // The state 0 frame lasts exactly one tick.
        if (state == 0) {
            state = 1;
            return;
        }
        // finishStep runs on each tick while state is 2; a 105 overlay kept for drawing is
        // released here.
        if (state == 2) {
            finishStep();
            if (selectPhase == 2) {
                selectPhase = 0;
            }
            return;
        }
        if (portraitMoving) {
            leftPortrait.updateSprite();
            rightPortrait.updateSprite();
            if (movingPortrait.advance()) {
                portraitMoving = false;
                // A negative vertical speed means the portrait finished sliding out, so the next
                // step loads or the scene ends; a finished slide-in only restarts cue timing.
                if (movingPortrait.velocityY < 0) {
                    if (stepIndex >= stepCount - 1) {
                        Sprite exitSprite;
                        if (exitTarget >= 0 && (exitSprite = GameCanvas.findSprite(exitTarget)) != null && (exitSprite.type == 102 || exitSprite.type == 104)) {
                            finishStep();
                        }
                        state = 2;
                        return;
                    }
                    stepIndex++;
                    loadStep();
                }
                // Cue timing restarts after any finished move, so cue delays count from the end of
                // the slide-in.
                stepTime = 0;
                cueIndex = 0;
            }
            return;
        }
        // Cues apply in order, at most one per tick, once stepTime is strictly above the cue's
        // delay.
        stepTime += GameCanvas.frameDelta;
        if (cueIndex >= 0 && cueIndex <= stepCues[stepIndex].length / 5 - 1) {
            short delay = stepCues[stepIndex][cueIndex * 5];
            leftAnim = stepCues[stepIndex][cueIndex * 5 + 1];
            leftFollowAnim = stepCues[stepIndex][cueIndex * 5 + 2];
            rightAnim = stepCues[stepIndex][cueIndex * 5 + 3];
            rightFollowAnim = stepCues[stepIndex][cueIndex * 5 + 4];
            if (stepTime > delay) {
                if (leftAnim > -1) {
                    if (leftFollowAnim == -1) {
                        leftPortrait.animation.setFrame(leftAnim, -1);
                    } else {
                        leftPortrait.animation.setFrame(leftAnim, 1);
                    }
                }
                if (rightAnim > -1) {
                    if (rightFollowAnim == -1) {
                        rightPortrait.animation.setFrame(rightAnim, -1);
                    } else {
                        rightPortrait.animation.setFrame(rightAnim, 1);
                    }
                }
                cueIndex++;
            }
        }
        // A one-shot cue animation that has finished hands over to its follow animation, which
        // then loops.
        if (leftFollowAnim != -1 && leftPortrait.animation.isFinished()) {
            leftPortrait.animation.setFrame(leftFollowAnim, -1);
            leftFollowAnim = -1;
        }
        if (rightFollowAnim != -1 && rightPortrait.animation.isFinished()) {
            rightPortrait.animation.setFrame(rightFollowAnim, -1);
            rightFollowAnim = -1;
        }
        // Kind 102: the player uses each of five slots once; when none is left an overlay plays
        // and a release then falls through to the advance block.
        if (stepInfo[stepIndex * 3] == 102) {
            int allPlaced = 1;
            advanceRequested = false;
            int action;
            if (pickPhase == 0) {
                int released;
                if ((released = GameCanvas.findReleasedKey()) > 0) {
                    pickPhase = 1;
                }
                action = 0;
            } else if (pickPhase == 1) {
                // Scans uncollected slots for a hit; allPlaced stays 1 only if every bit in
                // collectedMask is already set, which triggers the completion overlay and sound
                // 23.
                if (pickedSlot < 0) {
                    for (int slot = 0; slot < 5; slot++) {
                        if ((collectedMask >> slot & 1) == 0) {
                            allPlaced = 0;
                            int hitX;
                            int hitY;
                            int hitW;
                            int hitH;
                            if (slotKinds[slot] == 0) {
                                hitX = Layout.slotX[slot] - 54;
                                hitY = Layout.slotY[slot] - 40;
                                hitW = 118;
                                hitH = 80;
                            } else {
                                hitX = Layout.slotX[slot] - 60;
                                hitY = Layout.slotY[slot] - 25;
                                hitW = 120;
                                hitH = 50;
                            }
                            if (Sprite.hitTest(hitX, hitY, hitW, hitH)) {
                                pickedSlot = slot;
                                markerSprite.fixedX = GameCanvas.cameraX + Layout.slotX[slot] << 8;
                                markerSprite.fixedY = GameCanvas.cameraY + Layout.slotY[slot] << 8;
                                markerSprite.animation.setFrame(slotKinds[slot] + 1, 1);
                                GameCanvas.playMusic(29);
                                break;
                            }
                        }
                    }
                    if (allPlaced != 0) {
                        overlaySprite.animation.setSheet(GameCanvas.spriteSheets[72]);
                        overlaySprite.animation.setFrame(4, 1);
                        overlaySprite.fixedX = GameCanvas.cameraX + 216 << 8;
                        overlaySprite.fixedY = GameCanvas.cameraY + 120 << 8;
                        pickPhase = 2;
                        GameCanvas.playMusic(23);
                    }
                    action = 0;
                } else {
                    // The slot counts as used only once its marker animation finishes; no other
                    // pick is taken meanwhile.
                    if (markerSprite.animation.isFinished()) {
                        collectedMask |= 1 << pickedSlot;
                        pickedSlot = -1;
                    }
                    action = 0;
                }
            } else if (pickPhase == 2) {
                if (overlaySprite.animation.isFinished()) {
                    pickPhase = 3;
                    stepTime = 0;
                }
                action = 0;
            } else {
                // action 1 only reaches the shared advance block, which still needs one of its own
                // triggers, and for this kind adds 10 to the reveal.
                int released;
                if ((released = GameCanvas.findReleasedKey()) > 0) {
                    stepTime = 0;
                    action = 1;
                } else {
                    action = 0;
                }
            }
            if (action == 0) {
                return;
            }
        } else if (stepInfo[stepIndex * 3] == 104) {
            int released = GameCanvas.findReleasedKey();
            advanceRequested = false;
            int sceneDone;
            fsm: {
                if (mapPhase == 0) {
                    // The drag needs the pointer inside area 3 and a Manhattan distance from the
                    // press above 50: moving 30 right and 25 down gives 55 and passes.
                    if (Sprite.isInside(mapRegions[3][0], mapRegions[3][1], mapRegions[3][2], mapRegions[3][3])
                            && GameCanvas.absValue(GameCanvas.pointerX - GameCanvas.pressX) + GameCanvas.absValue(GameCanvas.pointerY - GameCanvas.pressY) > 50) {
                        mapPhase = 1;
                        overlaySprite.animation.setFrame(1, 1);
                        GameCanvas.playMusic(36);
                    }
                } else if (mapPhase == 1) {
                    // Regions 0 to 2 are filled from sheet 109 frame 1 only after the overlay has
                    // finished, and the prompt switches to string 2522.
                    if (overlaySprite.animation.getFrame() == 1 && overlaySprite.animation.isFinished()) {
                        mapPhase = 2;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(2522);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 324, 0);
                        for (int mapIdx = 0; mapIdx < mapRegions.length - 1; mapIdx++) {
                            GameCanvas.spriteSheets[109].fillBoundsAt(1, mapIdx, mapRegions[mapIdx], 0);
                            mapRegions[mapIdx][0] += 216;
                            mapRegions[mapIdx][1] += 120;
                        }
                    }
                } else if (mapPhase == 2) {
                    // The first unvisited region under the pointer is marked, its text (string
                    // 2526 plus index) laid out for the width of frame 129 minus 40, and input
                    // cleared.
                    int mapIdx = 0;
                    while (true) {
                        if (mapIdx >= mapRegions.length - 1) {
                            break;
                        }
                        int rx = mapRegions[mapIdx][0];
                        int ry = mapRegions[mapIdx][1];
                        int rw = mapRegions[mapIdx][2];
                        int rh = mapRegions[mapIdx][3];
                        if ((visitedMask >> mapIdx & 1) == 0 && Sprite.isHovering(rx, ry, rw, rh)) {
                            visitedMask |= 1 << mapIdx;
                            mapPhase = 3;
                            visitedCount++;
                            GameCanvas.elapsedTime2 = 0;
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(mapIdx + 2526);
                            int labelW = GameCanvas.spriteSheets[0].getFrameWidth(129);
                            labelW -= 40;
                            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, labelW, 0);
                            GameCanvas.clearKeys();
                            GameCanvas.playMusic(36);
                            break;
                        }
                        mapIdx++;
                    }
                } else if (mapPhase == 3 && released > 0) {
                    if (GameCanvas.elapsedTime2 + 3 >= GameCanvas.coords[0]) {
                        if (visitedCount == mapRegions.length - 1) {
                            revealRate = 3;
                            sceneDone = 1;
                            break fsm;
                        }
                        mapPhase = 2;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(2522 + visitedCount);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 324, 0);
                    } else {
                        GameCanvas.elapsedTime2 += 3;
                    }
                }
                sceneDone = 0;
            }
            if (sceneDone == 0) {
                return;
            }
        } else {
            // Kind 105: a hover on the figure plays overlay frame 2, and when that finishes the
            // next step loads directly without the advance block, leaving selectPhase 2 so the
            // figure stays drawn.
            if (stepInfo[stepIndex * 3] == 105) {
                advanceRequested = false;
                if (selectPhase == 0) {
                    int[] bounds = new int[4];
                    GameCanvas.spriteSheets[110].fillBoundsAt(0, 0, bounds, 0);
                    bounds[0] += 216;
                    bounds[1] += 120;
                    if (Sprite.isHovering(bounds[0], bounds[1], bounds[2], bounds[3])) {
                        selectPhase = 1;
                        overlaySprite.animation.setFrame(2, 1);
                        return;
                    }
                } else if (selectPhase == 1 && overlaySprite.animation.getFrame() == 2 && overlaySprite.animation.isFinished()) {
                    selectPhase = 2;
                    overlaySprite.animation.setFrame(1, -1);
                    stepIndex++;
                    loadStep();
                    stepTime = 0;
                    cueIndex = 0;
                }
                return;
            }
            // Kind 109: all five slots are collected first, then the player picks among four items
            // until one of kind 15 ends the step.
            if (stepInfo[stepIndex * 3] == 109) {
                int sceneOk = 1;
                advanceRequested = false;
                int action;
                if (itemPhase == 0) {
                    int released;
                    if ((released = GameCanvas.findReleasedKey()) > 0) {
                        itemPhase = 1;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(3000);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                    }
                    action = 0;
                } else if (itemPhase == 1) {
                    // sceneOk stays 1 only when every slot bit is set, which starts the completion
                    // overlay and moves to itemPhase 2.
                    if (pickedItem < 0) {
                        for (int slot = 0; slot < 5; slot++) {
                            if ((collectedMask >> slot & 1) == 0) {
                                sceneOk = 0;
                                if (Sprite.hitTest(Layout.itemX[slot] - 33, Layout.itemY[slot] - 33, 66, 66)) {
                                    pickedItem = slot;
                                    markerSprite.fixedX = GameCanvas.cameraX + Layout.itemX[slot] << 8;
                                    markerSprite.fixedY = GameCanvas.cameraY + Layout.itemY[slot] << 8;
                                    markerSprite.animation.setFrame(18, 1);
                                    GameCanvas.playMusic(38);
                                    break;
                                }
                            }
                        }
                        if (sceneOk != 0) {
                            overlaySprite.animation.setSheet(GameCanvas.spriteSheets[72]);
                            overlaySprite.animation.setFrame(4, 1);
                            overlaySprite.fixedX = GameCanvas.cameraX + 216 << 8;
                            overlaySprite.fixedY = GameCanvas.cameraY + 120 << 8;
                            itemPhase = 2;
                        }
                        action = 0;
                    } else {
                        // remainingItems still includes the slot just collected, since
                        // drawItemScene counted it before: the first pick sees 5 and shows string
                        // 3000, the pick that leaves one slot sees 2 and shows 3001.
                        if (markerSprite.animation.isFinished()) {
                            collectedMask |= 1 << pickedItem;
                            pickedItem = -1;
                            if (remainingItems == 5) {
                                GameCanvas.currentLabel = GameCanvas.getLocalizedString(3000);
                                GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                            } else if (remainingItems == 2) {
                                GameCanvas.currentLabel = GameCanvas.getLocalizedString(3001);
                                GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                            }
                        }
                        action = 0;
                    }
                } else if (itemPhase == 2) {
                    // After the overlay, the prompt becomes string 3002, input is cleared and
                    // GameCanvas.eventLocked is released.
                    if (overlaySprite.animation.isFinished()) {
                        itemPhase = 3;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(3002);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                        GameCanvas.clearKeys();
                        GameCanvas.eventLocked = false;
                    }
                    action = 0;
                } else if (pickedItem == -1) {
                    for (int slot = 0; slot < itemKinds.length; slot++) {
                        int rx = 216 + itemBounds[slot][0];
                        int ry = 120 + itemBounds[slot][1];
                        int rw = itemBounds[slot][2];
                        int rh = itemBounds[slot][3];
                        int cx = rw >> 1;
                        int cy = rh >> 1;
                        int fixedX = GameCanvas.cameraX + rx + cx << 8;
                        int fixedY = GameCanvas.cameraY + ry + cy << 8;
                        if (Sprite.isHovering(rx, ry, rw, rh)) {
                            pickedItem = slot;
                            markerSprite.fixedX = fixedX;
                            markerSprite.fixedY = fixedY;
                            markerSprite.animation.setFrame(itemKinds[slot] + 1, 1);
                            if (itemKinds[pickedItem] == 15) {
                                GameCanvas.currentLabel = GameCanvas.getLocalizedString(3003);
                                GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                                break;
                            }
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(3004);
                            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                            break;
                        }
                    }
                    action = 0;
                } else if (markerSprite.animation.isFinished()) {
                    if (itemKinds[pickedItem] == 15) {
                        state = 2;
                        action = 1;
                    } else {
                        pickedItem = -1;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(3002);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                        action = 0;
                    }
                } else {
                    action = 0;
                }
                if (action == 0) {
                    return;
                }
            } else if (stepInfo[stepIndex * 3] == 111) {
                advanceRequested = false;
                int sceneOk = 1;
                int released = GameCanvas.findReleasedKey();
                int action;
                if (gridPhase == 0) {
                    if (released > 0) {
                        GameCanvas.clearKeys();
                        gridPhase = 1;
                        gridHint = GameCanvas.getLocalizedString(2974);
                    }
                    action = 0;
                } else if (gridPhase == 1) {
                    // All cells are scanned to prove the grid full before the completion branch,
                    // unless a hovered cell stops the scan first.
                    int cell = 0;
                    while (true) {
                        if (cell >= gridCells.length) {
                            if (sceneOk != 0) {
                                markerSprite.animation.setSheet(GameCanvas.spriteSheets[72]);
                                markerSprite.animation.setFrame(4, 1);
                                markerSprite.fixedX = GameCanvas.cameraX + 216 << 8;
                                markerSprite.fixedY = GameCanvas.cameraY + 120 << 8;
                                gridPhase = 3;
                                break;
                            }
                            // A hover inside the area that hits no cell shows hint 2975 and waits
                            // for a release.
                            if (Sprite.isHovering(gridArea[0], gridArea[1], gridArea[2], gridArea[3])) {
                                gridPhase = 2;
                                gridHint = GameCanvas.getLocalizedString(2975);
                                GameCanvas.clearKeys();
                            }
                            break;
                        }
                        if (gridSprites[cell] == null) {
                            sceneOk = 0;
                        }
                        // Hovering a filled cell shows hint 2976; hovering an empty one creates
                        // its piece with sheet 113 frame 0 and plays sound 39. The hint then waits
                        // for a release in phase 2.
                        if (Sprite.isHovering(gridCells[cell][0], gridCells[cell][1], gridCells[cell][2], gridCells[cell][3])) {
                            if (gridSprites[cell] != null) {
                                gridPhase = 2;
                                gridHint = GameCanvas.getLocalizedString(2976);
                            } else {
                                if (placedCount == 0) {
                                    gridHint = GameCanvas.getLocalizedString(2974);
                                }
                                gridSprites[cell] = new Sprite();
                                gridSprites[cell].animation = new Animation(GameCanvas.spriteSheets[113], 120, 120);
                                gridSprites[cell].animation.setSheet(GameCanvas.spriteSheets[113]);
                                gridSprites[cell].animation.setFrame(0, -1);
                                // Pieces sit at the camera origin in fixed point; the frame itself
                                // is drawn by Sprite.draw at that spot.
                                gridSprites[cell].fixedX = GameCanvas.getCameraX() << 8;
                                gridSprites[cell].fixedY = GameCanvas.getCameraY() << 8;
                                GameCanvas.playMusic(39);
                            }
                            GameCanvas.clearKeys();
                            break;
                        }
                        cell++;
                    }
                    action = 0;
                } else if (gridPhase == 3) {
                    if (markerSprite.animation.getFrame() == 4 && markerSprite.animation.isFinished()) {
                        gridPhase = 4;
                    }
                    action = 0;
                } else if (gridPhase == 4) {
                    if (released > 0) {
                        GameCanvas.clearKeys();
                        state = 2;
                        gridCells = null;
                        gridSprites = null;
                        gridArea = null;
                        gridHint = null;
                        action = 1;
                    } else {
                        action = 0;
                    }
                } else if (gridPhase == 2 && released > 0) {
                    GameCanvas.clearKeys();
                    gridPhase = 1;
                    gridHint = GameCanvas.getLocalizedString(2974);
                    action = 0;
                } else {
                    action = 0;
                }
                if (action == 0) {
                    return;
                }
            } else if (stepInfo[stepIndex * 3] == 110) {
                advanceRequested = false;
                int released = GameCanvas.findReleasedKey();
                int action;
                if (swipePhase == 0) {
                    if (released > 0) {
                        GameCanvas.clearKeys();
                        swipePhase = 1;
                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(2830);
                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                    }
                    action = 0;
                } else if (swipePhase == 1) {
                    int pass = 0;
                    int dx0 = 0;
                    int dy0 = 0;
                    int dx1 = 0;
                    int dy1 = 0;
                    // The test uses a quarter-turned frame: 240 minus the press and current x give
                    // vertical positions clamped to the target's y range, and the current pointer
                    // y is checked against its x range. Press x 100 and pointer x 130 give 140 and
                    // 110, a gap of 30.
                    int fy = 240 - GameCanvas.pressX;
                    int fx = 240 - GameCanvas.pointerX;
                    int cursorX = GameCanvas.pointerY;
                    // Without bonusActive both clamped positions stay 0, so the distance test
                    // below cannot pass.
                    if (GameCanvas.bonusActive) {
                        if (fy < swipeBounds[1]) {
                            dx0 = swipeBounds[1];
                        } else if (fy > swipeBounds[1] + swipeBounds[3]) {
                            dx0 = swipeBounds[1] + swipeBounds[3];
                        } else {
                            dx0 = fy;
                        }
                        if (fx < swipeBounds[1]) {
                            dy0 = swipeBounds[1];
                        } else if (fx > swipeBounds[1] + swipeBounds[3]) {
                            dy0 = swipeBounds[1] + swipeBounds[3];
                        } else {
                            dy0 = fx;
                        }
                    }
                    // A swipe also needs GameCanvas.eventLocked, which it clears. swipeBounds is
                    // reloaded from module swipeCount before the count goes up, and the overlay
                    // plays frame 1 + swipeCount once.
                    if (GameCanvas.eventLocked && GameCanvas.absValue(dy0 - dx0) > 10 && cursorX >= swipeBounds[0] && cursorX <= swipeBounds[0] + swipeBounds[2]) {
                        GameCanvas.eventLocked = false;
                        swipePhase = 2;
                        GameCanvas.spriteSheets[115].fillBoundsAt(1, swipeCount, swipeBounds, 0);
                        swipeBounds[0] += 216;
                        swipeBounds[1] += 120;
                        swipeCount++;
                        overlaySprite.animation.setFrame(1 + swipeCount, 1);
                        GameCanvas.playMusic(33);
                    }
                    action = 0;
                } else if (swipePhase == 2 && overlaySprite.animation.isFinished()) {
                    if (swipeCount >= 5) {
                        state = 2;
                        action = 1;
                    } else {
                        swipePhase = 1;
                        swipeCount++;
                        overlaySprite.animation.setFrame(1 + swipeCount, -1);
                        if (swipeCount == 2) {
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(2830);
                            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                        }
                        action = 0;
                    }
                } else {
                    action = 0;
                }
                if (action == 0) {
                    return;
                }
            } else {
                // Kind 112: the first tick sets savePending, records every effect slot from the
                // last down to 0, writes the save and copies lives and keys into itemsFound and
                // itemsTotal. loadTicks goes up twice on that tick, so the count reaches 30 and
                // ends the step on the 29th tick.
                if (stepInfo[stepIndex * 3] == 112) {
                    advanceRequested = false;
                    if (loadTicks == 0) {
                        loadTicks++;
                        GameCanvas.savePending = true;
                        int remaining = GameCanvas.spriteCount;
                        while (--remaining >= 0) {
                            GameCanvas.recordRewardSlot(GameCanvas.effects[remaining], false);
                        }
                        GameCanvas.writeSaveData(false);
                        GameCanvas.itemsFound = GameWorld.lives;
                        GameCanvas.itemsTotal = GameWorld.keys;
                    }
                    if (++loadTicks >= 30) {
                        loadTicks = 0;
                        state = 2;
                    }
                    return;
                }
                // Kind 113: hovering a node shows string 3121 for kind 0 or 3120 for others; after
                // 21 ticks of blinking, kind 1 ends the step and any other kind returns to prompt
                // 3119.
                if (stepInfo[stepIndex * 3] == 113) {
                    advanceRequested = false;
                    int released = GameCanvas.findReleasedKey();
                    int action;
                    fsm2: {
                        if (nodePhase == 0) {
                            if (released > 0) {
                                nodePhase = 1;
                                GameCanvas.currentLabel = GameCanvas.getLocalizedString(3119);
                                GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                            }
                        } else if (pickedNode == -1) {
                            int slot = 0;
                            while (true) {
                                if (slot >= nodeKinds.length) {
                                    break;
                                }
                                if (Sprite.isHovering(216 + nodeBounds[slot][0], 120 + nodeBounds[slot][1], nodeBounds[slot][2], nodeBounds[slot][3])) {
                                    pickedNode = slot;
                                    if (nodeKinds[pickedNode] == 0) {
                                        GameCanvas.currentLabel = GameCanvas.getLocalizedString(3121);
                                        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                                        break;
                                    }
                                    GameCanvas.currentLabel = GameCanvas.getLocalizedString(3120);
                                    GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                                    break;
                                }
                                slot++;
                            }
                        } else if (++blinkTicks > 20) {
                            blinkTicks = 0;
                            if (nodeKinds[pickedNode] == 1) {
                                state = 2;
                                nodeBounds = null;
                                action = 1;
                                break fsm2;
                            }
                            pickedNode = -1;
                            GameCanvas.currentLabel = GameCanvas.getLocalizedString(3119);
                            GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
                        }
                        action = 0;
                    }
                    if (action == 0) {
                        return;
                    }
                }
            }
        }
        // stepDone lets kinds 103, 107 and 108 enter the advance block without a key release.
        int stepDone = 0;
        // Kind 103: sound 28 plays while the overlay is at animation step 3, and the step can end
        // once the overlay finishes.
        if (stepInfo[stepIndex * 3] == 103) {
            advanceRequested = false;
            if (overlaySprite.animation.getStep() == 3) {
                GameCanvas.playMusic(28);
            }
            if (overlaySprite.animation.isFinished()) {
                stepDone = 1;
            }
        }
        // Kind 107: two pages toggled by corner buttons; on page 1 four rows are choices. A
        // correct row pays a reward and shows its text; a wrong row or the fourth row ends the
        // step at once.
        if (stepInfo[stepIndex * 3] == 107) {
            advanceRequested = false;
            int action;
            if (choice == 2) {
                // After a correct answer the step ends only while GameCanvas.paused is true.
                action = GameCanvas.paused ? 1 : 0;
            } else {
                // A corner button starts a one-shot hint animation (frame 18 or 17 of sheet 76);
                // the page changes only when that animation has finished.
                if ((Sprite.isHovering(275, 195, 70, 45) && choice == 0
                        || Sprite.isHovering(80, 195, 70, 45) && choice == 1) && !GameCanvas.menuOpen) {
                    GameCanvas.menuOpen = true;
                    GameCanvas.hintSprite = new Animation(GameCanvas.spriteSheets[76], 0, 0);
                    if (choice == 0) {
                        GameCanvas.hintSprite.setFrame(18, 1);
                        GameCanvas.hintSprite.setPosition(279, 196);
                    } else if (choice == 1) {
                        GameCanvas.hintSprite.setFrame(17, 1);
                        GameCanvas.hintSprite.setPosition(85, 196);
                    }
                    GameCanvas.resetKeyStates();
                }
                if (GameCanvas.menuOpen && GameCanvas.hintSprite != null) {
                    GameCanvas.hintSprite.update(GameCanvas.frameDelta);
                }
                if (GameCanvas.hintSprite != null && GameCanvas.hintSprite.isFinished() && GameCanvas.menuOpen) {
                    if (choice == 0) {
                        choice = 1;
                    } else if (choice == 1) {
                        choice = 0;
                    }
                    GameCanvas.menuOpen = false;
                    GameCanvas.hintSprite = null;
                }
                // Rows at y 65, 101, 137 and 173, 35 pixels tall: rows 1 to 3 are correct when
                // stepSpeaker equals the row number, and row 4 sets choice 4.
                if (choice == 1) {
                    if (Sprite.isHovering(140, 65, 145, 35)) {
                        if (stepSpeaker[stepIndex] == 1) {
                            choice = 2;
                        } else {
                            choice = 3;
                        }
                    } else if (Sprite.isHovering(140, 101, 145, 35)) {
                        if (stepSpeaker[stepIndex] == 2) {
                            choice = 2;
                        } else {
                            choice = 3;
                        }
                    } else if (Sprite.isHovering(140, 137, 145, 35)) {
                        if (stepSpeaker[stepIndex] == 3) {
                            choice = 2;
                        } else {
                            choice = 3;
                        }
                    } else if (Sprite.isHovering(140, 173, 145, 35)) {
                        choice = 4;
                    }
                    if (choice >= 3) {
                        action = 1;
                    } else {
                        // Reward: data[13] minus count times data[14], at least 1. With data[13]
                        // 10 and data[14] 3, count 2 gives 4; count 4 gives -2, raised to 1.
                        if (choice == 2) {
                            int gain;
                            if ((gain = triggerSprite.data[13] - triggerSprite.count * triggerSprite.data[14]) < 1) {
                                gain = 1;
                            }
                            if (gain == 1) {
                                GameCanvas.currentLabel = GameCanvas.getLocalizedString(2049);
                            } else {
                                // String 2050 must contain "$$"; those two characters are replaced
                                // with the decimal reward.
                                int dollars = (GameCanvas.currentLabel = GameCanvas.getLocalizedString(2050)).indexOf("$$");
                                GameCanvas.currentLabel = new StringBuffer().append(GameCanvas.currentLabel.substring(0, dollars))
                                        .append(Integer.toString(gain))
                                        .append(GameCanvas.currentLabel.substring(dollars + 2, GameCanvas.currentLabel.length()))
                                        .toString();
                            }
                            // Gold is capped at 999 after adding the reward.
                            if ((GameWorld.gold += gain) > 999) {
                                GameWorld.gold = 999;
                            }
                            GameCanvas.coords = GameCanvas.spriteSheets[121].layoutText(GameCanvas.currentLabel, 210, 0);
                            // The marker sits 5 pixels right of and 88 pixels below kind 100's
                            // marker spot, in the same fixed-point form.
                            markerSprite.fixedX = 79872 + (GameCanvas.cameraX + 5 << 8);
                            markerSprite.fixedY = 36608 + (GameCanvas.cameraY + 90 - 2 << 8);
                        }
                        action = 0;
                    }
                } else {
                    action = 0;
                }
            }
            if (action == 0) {
                return;
            }
            stepDone = 1;
        }
        // Kind 108: hovering yes at 136,130 or no at 251,130 records the answer and plays sound 17
        // or 18; the step waits until update has moved choice to 4.
        if (stepInfo[stepIndex * 3] == 108) {
            confirmMode = 1;
            advanceRequested = false;
            if (Sprite.isHovering(136, 130, 50, 45)) {
                confirmed = true;
                choice = 1;
                GameCanvas.playMusic(17);
            } else if (Sprite.isHovering(251, 130, 50, 45)) {
                confirmed = false;
                choice = 2;
                GameCanvas.playMusic(18);
            }
            if (choice < 4) {
                return;
            }
            stepDone = 1;
        }
        // Shared advance: runs on advanceRequested, a finished interactive step, or released key
        // 11, 5 or 19.
        if (advanceRequested || stepDone != 0 || releasedKey == 11 || releasedKey == 5 || releasedKey == 19) {
            if (getScrollX() > textWidth) {
                textWidth = getScrollX();
            }
            // A press while revealRate is below 3 and text is incomplete only sets revealRate to
            // 3.
            if (revealRate < 3 && GameCanvas.elapsedTime2 < GameCanvas.coords[0]) {
                revealRate = 3;
                return;
            }
            // Kind 102 reveals 10 entries per press and the others 3; kind 103 waits until its
            // overlay animation has finished.
            if (stepInfo[stepIndex * 3] == 102) {
                GameCanvas.elapsedTime2 += 10;
            } else if (stepInfo[stepIndex * 3] == 103) {
                if (!overlaySprite.animation.isFinished()) {
                    return;
                }
                GameCanvas.elapsedTime2 += 3;
            } else {
                GameCanvas.elapsedTime2 += 3;
            }
            // The step ends when the reveal passes the end or advanceRequested is set; with
            // coords[0] 20, going from 18 to 21 ends it and restores 18.
            if (advanceRequested || GameCanvas.elapsedTime2 >= GameCanvas.coords[0]) {
                GameCanvas.elapsedTime2 -= 3;
                // Speaker steps slide out each portrait whose speaker changes in the next step, or
                // both on the last step; the slide-out's end in the moving branch then loads the
                // next step.
                if (stepInfo[stepIndex * 3] < 100) {
                    portraitMoving = false;
                    if (stepIndex == stepCount - 1 || stepInfo[stepIndex * 3] != stepInfo[(stepIndex + 1) * 3]) {
                        portraitMoving = true;
                        movingPortrait = leftPortrait;
                        leftPortrait.startMove(2, true);
                    }
                    if (stepIndex == stepCount - 1 || stepInfo[stepIndex * 3 + 1] != stepInfo[(stepIndex + 1) * 3 + 1]) {
                        portraitMoving = true;
                        movingPortrait = rightPortrait;
                        rightPortrait.startMove(2, true);
                    }
                    boolean movingNow = portraitMoving;
                }
                // With no slide-out pending the next step loads at once or, on the last step, the
                // scene ends as in the moving branch.
                if (!portraitMoving) {
                    if (stepIndex >= stepCount - 1) {
                        Sprite exitSprite;
                        if (exitTarget >= 0 && (exitSprite = GameCanvas.findSprite(exitTarget)) != null && (exitSprite.type == 102 || exitSprite.type == 104)) {
                            finishStep();
                        }
                        state = 2;
                        return;
                    }
                    stepIndex++;
                    loadStep();
                    // loadStep may already have applied cue 0, but cueIndex goes back to 0 here,
                    // so tick applies cue 0 again once stepTime passes its delay.
                    stepTime = 0;
                    cueIndex = 0;
                }
            }
        }
    }

    /**
     * A missing sprite starts the cinematic with that id; type 102 sprites are triggered through
     * Sprite.triggerObject; type 104 sprites set difficulty from data[7] and a fade colour and
     * switch to state 101; any other sprite is activated.
     */
    private static void activateObject(int objectId) {
        Sprite obj;
        if ((obj = GameCanvas.findSprite(objectId)) == null) {
            GameCanvas.startCinematic(objectId);
            return;
        }
        if (obj.type == 102) {
            Sprite.triggerObject(objectId);
            return;
        }
        if (obj.type == 104) {
            int speed;
            GameCanvas.difficulty = speed = obj.data[7];
            if (obj.data[8] == 1) {
                // 16777215 is 0xFFFFFF, and data[8] 1 picks it as fadeColor, used with fadeAlpha
                // << 24 in update.
                GameCanvas.fadeColor = 16777215;
            } else {
                GameCanvas.fadeColor = 0;
            }
            GameCanvas.setScreenState(101);
            GameCanvas.alphaLevel = 202;
            GameCanvas.exitRequested2 = true;
            return;
        }
        obj.activate(true);
    }

    /**
     * Ends the scene. A type 106 triggerSprite chains into the scene chosen by choice; otherwise
     * the exit, decline and return targets are activated, tip and screen state updated, and step
     * data, portraits and touch regions reset.
     */
    private static void finishStep() {
        advanceRequested = false;
        if (dialogId == 1) {
            Sprite.effectsBank.setFlags(4096);
        }
        // For type 106, choice 2 restores count to Sprite.baseCount and enters scene data[10],
        // choice 3 raises count and enters data[11], choice 4 enters data[12]; other values return
        // without clean-up.
        if (triggerSprite != null && triggerSprite.type == 106) {
            if (choice == 2) {
                triggerSprite.count = Sprite.baseCount;
                enterScene(triggerSprite.data[10], -1, -1);
                return;
            }
            if (choice == 3) {
                triggerSprite.count++;
                enterScene(triggerSprite.data[11], -1, -1);
                return;
            }
            if (choice == 4) {
                enterScene(triggerSprite.data[12], -1, -1);
            }
            return;
        }
        // exitTarget fires for scenes without a confirm step or when the player confirmed.
        if (exitTarget >= 0 && (confirmMode < 1 || confirmMode == 1 && confirmed)) {
            activateObject(exitTarget);
        }
        // A declined confirm activates triggerSprite.data[18] when it is not negative;
        // triggerSprite must be set for this path.
        if (confirmMode == 1 && !confirmed && triggerSprite.data[18] >= 0) {
            activateObject(triggerSprite.data[18]);
        }
        // A type 53 return sprite on frame 9 or 11 takes the exit sprite's value into data[11] if
        // the exit sprite has type 102, else goes to frame 8; a type 98 return sprite goes to
        // frame 1.
        if (returnTarget > 0) {
            Sprite exitSprite = GameCanvas.findSprite(exitTarget);
            Sprite returnSprite;
            if ((returnSprite = GameCanvas.findSprite(returnTarget)) != null && returnSprite.type == 53) {
                if (returnSprite.animation.getFrame() == 9 || returnSprite.animation.getFrame() == 11) {
                    if (exitSprite != null && exitSprite.type == 102) {
                        returnSprite.data[11] = exitSprite.value;
                    } else {
                        returnSprite.animation.setFrame(8, -1);
                    }
                }
            } else if (returnSprite != null && returnSprite.type == 98) {
                returnSprite.animation.setFrame(1, -1);
            }
        }
        if (triggerSprite != null) {
            if (triggerSprite.data[17] >= 0) {
                Sprite.tipIndex = triggerSprite.data[17];
            }
            // data[12] equal to 2 switches to screen state 107; level 103 below then switches to
            // 101.
            if (triggerSprite.data[12] == 2) {
                GameCanvas.setScreenState(107);
            }
        }
        GameCanvas.forceRender = false;
        if (GameCanvas.currentLevel == 103) {
            GameCanvas.setScreenState(101);
        }
        // After this stepInfo is null, so update and tick avoid step data only while state stays
        // 2, until the next enterScene.
        stepInfo = null;
        stepSpeaker = null;
        stepShake = null;
        confirmed = false;
        confirmMode = -1;
        choice = -1;
        leftPortrait.animation = null;
        rightPortrait.animation = null;
        GameCanvas.setPending(-1, -2, false);
        GameCanvas.clearButtons();
        // Only the top-left 201 region stays registered after the scene.
        GameCanvas.addButton(0, 0, 50, 40, 201);
    }

    /**
     * Draws the overlay at each uncollected slot except the picked one, the marker for the picked
     * slot, and a count message: string 342 for one open slot, 341 for two to four, 344 for five
     * once pickPhase has left 0, and nothing for none.
     */
    private static void drawSelectionCount() {
        int selectedCount = 0;
        for (int slot = 0; slot < 5; slot++) {
            if ((collectedMask >> slot & 1) == 0) {
                if (slot == pickedSlot) {
                    selectedCount++;
                } else {
                    selectedCount++;
                    overlaySprite.fixedX = GameCanvas.cameraX + Layout.slotX[slot] << 8;
                    overlaySprite.fixedY = GameCanvas.cameraY + Layout.slotY[slot] << 8;
                    overlaySprite.animation.setFrame(slotKinds[slot], 1);
                    overlaySprite.draw();
                }
            }
        }
        if (pickedSlot >= 0) {
            markerSprite.draw();
        }
        GameCanvas.spriteSheets[123].setStyle(8);
        if (selectedCount == 1) {
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(342), 216, 208, 17);
            return;
        }
        if (selectedCount > 1 && selectedCount <= 4) {
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(341), 216, 208, 17);
            return;
        }
        if (selectedCount == 5 && pickPhase != 0) {
            GameCanvas.drawTextOnLayer(123, 0, GameCanvas.getLocalizedString(344), 216, 208, 17);
        }
    }

    /**
     * Phase 1 shows only the overlay animation. Otherwise the base frame is 0 before the drag and
     * 4 after, visited regions add frame index + 1, and phase 3 draws the region text in box 129
     * with the marker while the other phases show the prompt at the bottom.
     */
    private static void drawMapPhase() {
        if (mapPhase == 1) {
            overlaySprite.draw();
            return;
        }
        int mapFrame = 0;
        if (mapPhase != 0) {
            mapFrame = 4;
        }
        GameCanvas.spriteSheets[109].drawFrame(GameCanvas.screenGraphics, mapFrame, 216, 120, 0);
        for (int mapIdx = 0; mapIdx < mapRegions.length - 1; mapIdx++) {
            if ((visitedMask >> mapIdx & 1) == 1) {
                GameCanvas.spriteSheets[109].drawFrame(GameCanvas.screenGraphics, mapIdx + 1, 216, 120, 0);
            }
        }
        GameCanvas.spriteSheets[121].setMode(0);
        if (mapPhase == 3) {
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 216, 120, 0);
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 120, GameCanvas.elapsedTime2, 3, 3, textWidth);
            markerSprite.fixedX = 81664 + (GameCanvas.cameraX << 8);
            markerSprite.fixedY = 36864 + (GameCanvas.cameraY << 8);
            markerSprite.draw();
        } else {
            GameCanvas.spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, 
                    GameCanvas.currentLabel, GameCanvas.coords, 216, 195, 0, 1000, 3, 1000);
        }
    }

    /**
     * The prompt is shown only while selectPhase is 0; in phase 2 only the overlay is drawn behind
     * later steps.
     */
    private static void drawSelectScene() {
        overlaySprite.draw();
        GameCanvas.spriteSheets[123].setStyle(11);
        if (selectPhase == 0) {
            GameCanvas.spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 200, 0, 1000, 3, 1000);
        }
        GameCanvas.spriteSheets[123].endBatch();
    }

    /**
     * Choice 2 shows the reward text in box 129 with the marker. Otherwise the title box is drawn,
     * and page 0 shows the page button and text while page 1 shows the other button and the four
     * option rows.
     */
    private static void drawChoices() {
        if (choice == 2) {
            GameCanvas.spriteSheets[121].setStyle(3);
            GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 129, 216, 207, 0);
            GameCanvas.spriteSheets[121].setMode(0);
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 106, 206, GameCanvas.elapsedTime2, 3, 6, textWidth);
            markerSprite.draw();
            return;
        }
        GameCanvas.spriteSheets[0].drawFrame(GameCanvas.screenGraphics, 166, 216, 30, 0);
        GameCanvas.drawTextOnLayer(122, 0, GameCanvas.getLocalizedString(stepInfo[stepIndex * 3 + 1]), 216, 55, 3);
        if (choice == 0) {
            if (Sprite.hitTest(275, 195, 70, 45)) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 111, 279, 196, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 110, 279, 196, 0);
            }
            if (GameCanvas.menuOpen && GameCanvas.hintSprite != null) {
                GameCanvas.hintSprite.draw();
            }
            GameCanvas.spriteSheets[121].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 118, GameCanvas.elapsedTime2, 3, 3, textWidth);
            return;
        }
        if (choice == 1) {
            if (Sprite.hitTest(80, 195, 70, 45)) {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 109, 85, 196, 0);
            } else {
                GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 108, 85, 196, 0);
            }
            if (GameCanvas.menuOpen && GameCanvas.hintSprite != null) {
                GameCanvas.hintSprite.draw();
            }
            // Rows 1 to 3 show strings stepTextBase + row, and the fourth shows string 3; each row
            // has a hover frame 94 and a normal frame 93.
            for (int option = 0; option < 4; option++) {
                if (Sprite.hitTest(140, 65 + option * 36, 145, 35)) {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 94, 161, 71 + option * 36, 0);
                } else {
                    GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 93, 161, 71 + option * 36, 0);
                }
                if (option < 3) {
                    GameCanvas.drawTextOnLayer(122, 2, GameCanvas.getLocalizedString(stepTextBase[stepIndex] + option), 155, 79 + option * 36, 20);
                } else {
                    GameCanvas.drawTextOnLayer(122, 2, GameCanvas.getLocalizedString(3), 155, 79 + option * 36, 20);
                }
            }
        }
    }

    /**
     * Draws the background module and the four items centred in their boxes, leaving out the
     * picked item in phase 3 where the marker stands in. In phases 0 and 1 it also recounts
     * remainingItems, which tick reads, while drawing each open slot.
     */
    private static void drawItemScene() {
        GameCanvas.spriteSheets[124].drawModuleFrame(GameCanvas.screenGraphics, 0, 0, 216, 120, 0);
        for (int itemIdx = 0; itemIdx < itemKinds.length; itemIdx++) {
            if (itemPhase != 3 || itemIdx != pickedItem) {
                int itemX = 216 + itemBounds[itemIdx][0];
                int itemY = 120 + itemBounds[itemIdx][1];
                int halfW = itemBounds[itemIdx][2] >> 1;
                int halfH = itemBounds[itemIdx][3] >> 1;
                int drawCx = itemX + halfW;
                int drawCy = itemY + halfH;
                if (itemKinds[itemIdx] == 13) {
                    GameCanvas.spriteSheets[38].drawModuleFrame(GameCanvas.screenGraphics, 13, 0, drawCx, drawCy, 0);
                } else {
                    GameCanvas.spriteSheets[38].drawModuleFrame(GameCanvas.screenGraphics, 15, 0, drawCx, drawCy, 0);
                }
            }
        }
        if (itemPhase <= 1) {
            remainingItems = 0;
            for (int slot = 0; slot < 5; slot++) {
                if ((collectedMask >> slot & 1) == 0) {
                    if (slot == pickedItem) {
                        remainingItems++;
                    } else {
                        remainingItems++;
                        overlaySprite.fixedX = GameCanvas.cameraX + Layout.itemX[slot] << 8;
                        overlaySprite.fixedY = GameCanvas.cameraY + Layout.itemY[slot] << 8;
                        overlaySprite.animation.setFrame(17, -1);
                        overlaySprite.draw();
                    }
                }
            }
            if (pickedItem >= 0) {
                markerSprite.draw();
            }
        } else if (itemPhase == 2) {
            overlaySprite.draw();
        } else if (itemPhase == 3 && pickedItem >= 0) {
            markerSprite.draw();
        }
        if (itemPhase != 2) {
            GameCanvas.spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 216, 220, 0, 1000, 3, 1000);
        }
    }

    /**
     * Frame 8 of sheet 76 is the board. Phases up to 3 lay out and draw the step text on its left,
     * phases 1 to 3 draw placed pieces and recount placedCount, phase 4 shows frame 0 of sheet
     * 114.
     */
    private static void drawGridScene() {
        GameCanvas.spriteSheets[76].drawFrame(GameCanvas.screenGraphics, 8, 216, 120, 0);
        if (gridPhase <= 3) {
            GameCanvas.spriteSheets[122].setMode(0);
            GameCanvas.coords = GameCanvas.spriteSheets[122].layoutText(GameCanvas.currentLabel, 255, 0);
            GameCanvas.spriteSheets[122].drawWrappedText(GameCanvas.screenGraphics, GameCanvas.currentLabel, GameCanvas.coords, 91, 120 + shakeOffset, 0, 1000, 6, 1000);
        }
        if (gridPhase >= 1 && gridPhase <= 3) {
            placedCount = 0;
            for (int cell = 0; cell < gridCells.length; cell++) {
                if (gridSprites[cell] != null) {
                    gridSprites[cell].draw();
                    placedCount++;
                }
            }
            if (gridPhase == 3) {
                markerSprite.draw();
            }
        } else if (gridPhase == 4) {
            GameCanvas.spriteSheets[114].drawFrame(GameCanvas.screenGraphics, 0, 216, 120, 0);
        }
        // Phases up to 2 show gridHint; phase 4 shows string 40 blinking, 512 ms on and 512 ms
        // off.
        if (gridPhase <= 2) {
            GameCanvas.drawTextOnLayer(123, 0, gridHint, 216, 223, 3);
            return;
        }
        if (gridPhase == 4 && (System.currentTimeMillis() & 512) != 0) {
            GameCanvas.drawTextOnLayer(122, 1, GameCanvas.getLocalizedString(40), 216, 223, 3);
        }
    }

    /**
     * Appends one dot per even number below loadTicks % 12: loadTicks 7 gives 4 dots, and the
     * count runs from 0 to 6 dots before wrapping.
     */
    private static void drawLoadingDots() {
        StringBuffer buffer = new StringBuffer(GameCanvas.currentLabel);
        int dotCount = loadTicks % 12;
        for (int dot = 0; dot < dotCount; dot++) {
            if (dot % 2 == 0) {
                buffer.append(".");
            }
        }
        GameCanvas.drawTextOnLayer(123, 0, buffer.toString(), 146, 120, 6);
    }

    /**
     * Draws the background module and the six nodes, each anchored at the middle of its box's
     * bottom edge. The picked node shows 3 ticks out of every 5 of blinkTicks; the text is laid
     * out again each frame.
     */
    private static void drawNodeScene() {
        GameCanvas.spriteSheets[124].drawModuleFrame(GameCanvas.screenGraphics, 0, 0, 216, 120, 0);
        for (int nodeIdx = 0; nodeIdx < nodeKinds.length; nodeIdx++) {
            // the picked node blinks while its result is shown
            if (nodePhase != 1 || nodeIdx != pickedNode || blinkTicks % 5 <= 2) {
                int nodeX = 216 + nodeBounds[nodeIdx][0];
                int nodeY = 120 + nodeBounds[nodeIdx][1];
                int halfW = nodeBounds[nodeIdx][2] >> 1;
                int offH = nodeBounds[nodeIdx][3];
                GameCanvas.spriteSheets[66].drawModuleFrame(GameCanvas.screenGraphics, nodeKinds[nodeIdx], 0, nodeX + halfW, nodeY + offH, 0);
            }
        }
        GameCanvas.coords = GameCanvas.spriteSheets[123].layoutText(GameCanvas.currentLabel, 432, 0);
        GameCanvas.spriteSheets[123].drawWrappedText(GameCanvas.screenGraphics, 
                GameCanvas.currentLabel, GameCanvas.coords, 216, 220, 0, 1000, 3, 1000);
    }
}
