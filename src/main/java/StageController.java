/*
 * Runs a level's scripted dialog sequence from the DIALOG resource: enterLevel looks up the
 * level's record, unpacks it into parallel per-step arrays and resets the shared actors, setupStep
 * prepares text, sprites and sounds for the current step, updateStep advances it each frame from
 * input and animation state, and updateScene draws it. The first of each step's three shorts picks
 * its kind: values below 100 are speaker ids shown with portrait actors, and values from 100 up
 * select special screens such as the dialog box, piece picking, map markers, swipes or multiple
 * choice. All state is static, so loadDialogData must run before enterLevel, and enterLevel before
 * updateStep or updateScene, which index stepTable. sceneMode moves from 0 to 1 to 2, and in mode
 * 2 updateStep calls finishLevel, which fires follow-up events and can clear the step arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class StageController {
   /**
    * Portrait actor for the speaker id in a step's first short; its sprite is created in
    * enterLevel and dropped in finishLevel.
    */
   private static Actor playerActor = new Actor();
   /**
    * Portrait actor for the speaker id in a step's second short; it is shown instead of
    * playerActor when stepFlagA is not 1.
    */
   private static Actor partnerActor = new Actor();
   /**
    * One actor reused by the special steps, each giving it a different image layer and position in
    * setupStep.
    */
   static Actor guideActor = new Actor();
   /**
    * Prompt or selection indicator; the special steps also use it as a one-shot animation whose
    * finish they wait for.
    */
   static Actor cursorActor = new Actor();
   /**
    * Animation for playerActor from the current timed event; -1 or below means leave the sprite
    * alone.
    */
   private static int stepEffectA;
   /**
    * -1 makes the event animation loop; any other value plays it once, and updateStep then loops
    * this value as the follow-up animation and sets it back to -1.
    */
   private static int stepEffectAMode;
   private static int stepEffectB;
   private static int stepEffectBMode;
   /**
    * 0 means entered but not yet drawn, 1 means running, 2 means finishing; in modes 0 and 2
    * updateScene only fills the screen with the fade colour.
    */
   private static int sceneMode;
   /**
    * True while a portrait enter or leave transition plays; updateStep then only steps the two
    * portraits and skips input.
    */
   private static boolean waitingForActors;
   /**
    * Actor whose finished transition ends the wait; when both speakers change, the partner is set
    * last and is the one waited on.
    */
   private static Actor activeActor;
   /**
    * Set from outside this class and treated like an advance key in updateStep; the interactive
    * steps clear it every frame so it cannot skip them.
    */
   static boolean stepAdvanceRequested;
   /**
    * Bit i is set once piece i of the five in steps 102 and 109 has been cleared; setupStep resets
    * it to 0.
    */
   private static int defeatedMask;
   /**
    * Id of the record last read during enterLevel's lookup; finishLevel checks it for 1.
    */
   private static int currentEventId;
   /**
    * Raw DIALOG block, read as big-endian 16-bit values and single signed bytes.
    */
   private static byte[] scriptData;
   /**
    * Three shorts per step: kind or first speaker id, second speaker id or a text id, and the
    * dialog text id.
    */
   private static short[] stepTable;
   /**
    * Per step: 1 makes the first speaker the one talking; in step 107 it is the number of the
    * correct answer row.
    */
   private static byte[] stepFlagA;
   /**
    * Per step: 1 starts the short text jitter driven by bobOffset.
    */
   private static byte[] stepFlagB;
   /**
    * Per step: icon offset for kind 101 and animation id for kind 103.
    */
   private static byte[] stepValueA;
   private static byte[] stepValueB;
   /**
    * Per step: 1 makes a kind 100 step play the guide's animation 2 with sound 20.
    */
   private static byte[] stepValueC;
   /**
    * Per step: for kind 107, drawTitleScene uses it as the first of three consecutive answer text
    * ids.
    */
   private static short[] stepDelay;
   private static int stepIndex;
   private static int stepCount;
   /**
    * Actor id given to enterLevel and triggered by finishLevel; negative means none.
    */
   private static int levelIndexParam;
   /**
    * Reveal timer passed to drawText; setupStep sets it to 1000, each drawn frame adds 5, and an
    * advance press raises it to the page width so the page shows at once.
    */
   private static int animTimer;
   /**
    * Counts drawn frames up to 3; while it is below 3 an advance press only sets it to 3 instead
    * of turning the page.
    */
   private static int phaseCounter;
   private static int nextLevelId;
   /**
    * Object set elsewhere before a question scene; enterLevel clears it, and step 107 and
    * finishLevel read its data array.
    */
   static Actor currentObject;
   /**
    * Keeps the speaker voice sounds in setupStep to one per level, since nothing in this class
    * sets it back to false except enterLevel.
    */
   private static boolean stepEventFired;
   /**
    * Milliseconds since the step began or since the last portrait transition, compared against
    * event times.
    */
   static int stepElapsed;
   /**
    * A negative start X selects the portrait layout; otherwise the dialog box is drawn at (startX,
    * startY).
    */
   private static int startX;
   private static int startY;
   /**
    * Per step, five shorts per event: time, effect A, mode A, effect B, mode B.
    */
   private static short[][] stepEvents;
   /**
    * Next event to test; at most one event fires per frame because each test looks at this index
    * only.
    */
   private static int eventIndex;
   /**
    * Jitter amount: setupStep sets 2, updateScene flips its sign each drawn frame and sets it to 0
    * after 1000 ms.
    */
   private static int bobOffset;
   private static int bobTimer;
   /**
    * Maps a speaker id (0 to 39, the 40 entries) to the image layer used for its portrait.
    */
   private static byte[] stepIconTable = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19,
           6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
   /**
    * Snapshot of the wrapped dialog taken when the menu opens in level type 103; updateScene
    * copies it back once the menu closes and no slot is selected.
    */
   static short[] savedState;
   static String savedText;
   static int savedSelection;
   static boolean menuOpen;
   /**
    * Answer of the two-button step 108: true for the left button, false for the right; finishLevel
    * uses it to pick which event to fire.
    */
   static boolean menuFlag;
   /**
    * Second snapshot that updateScene restores while the menu is open, then clears.
    */
   static short[] savedStateAlt;
   static String savedTextAlt;
   static Actor scoreActor;
   /**
    * Shared by steps 107 and 108 and read by finishLevel: 2 means the right answer, 3 a wrong one,
    * 4 the fourth row or a finished step 108 pick; in step 107, 0 and 1 are the intro and answer
    * pages.
    */
   private static int choiceState;
   /**
    * Set to 1 by step 108 and reset to -1 by finishLevel, which uses it to decide which event to
    * fire.
    */
   static int choiceMode;
   /**
    * Centres of the five pieces in step 102, in screen coordinates before adding the camera
    * origin.
    */
   private static short[] puzzleX = {300, 400, 470, 545, 250};
   private static short[] puzzleY = {185, 165, 245, 285, 265};
   /**
    * Orientation per piece: 0 uses a 196 by 120 hit box and animation 0, otherwise a 240 by 100
    * hit box; the selection animation is this value plus 1.
    */
   private static byte[] puzzleFlip = {0, 0, 0, 0, 0};
   /**
    * Piece whose clear animation plays in step 102, or -1 when none.
    */
   private static int selectedPiece;
   /**
    * Step 102 phase: 0 waits for a tap, 1 picks pieces, 2 plays the guide animation, 3 waits for a
    * tap to continue.
    */
   private static int selectPhase;
   /**
    * Step 104 phase: 0 waits for a drag from the start area, 1 plays the opening animation, 2
    * waits for a node tap, 3 pages through that node's text.
    */
   private static byte pathPhase;
   /**
    * Rows 0 to 2 hold the three node rectangles and row 3 the start area, each as x, y, width,
    * height in 800 by 480 screen coordinates.
    */
   private static int[][] pathNodes;
   /**
    * Bit i is set once node i has been tapped, so each node counts only once toward
    * pathVisitCount.
    */
   private static byte pathVisitedMask;
   private static int pathVisitCount;
   /**
    * Step 105 state: 0 waits for a tap on the image, 1 plays its animation, 2 is done; at 2
    * updateScene keeps drawing the final image behind the next step.
    */
   private static byte guideState;
   /**
    * Piece centres for step 109's first stage, with the same values as puzzleX and puzzleY but
    * used with 132 by 132 hit boxes.
    */
   private static short[] puzzleXAlt;
   private static short[] puzzleYAlt;
   /**
    * Kind per target in step 109's last stage; picking the kind 15 target ends the step, the kind
    * 13 ones only change the text.
    */
   private static byte[] pieceKinds;
   private static int[][] pieceRects;
   /**
    * Index of the piece in play: in stage 1 it indexes the five pieces, in stage 3 it indexes
    * pieceKinds; -1 means none.
    */
   static int draggedPiece;
   /**
    * Step 109 stage: 0 waits for a tap, 1 picks pieces, 2 plays the guide animation, 3 picks a
    * target.
    */
   private static int pieceStage;
   /**
    * Count of uncleared pieces, recounted by drawGridScene each frame and read by updateStep to
    * change the hint text.
    */
   private static int piecesRemaining;
   /**
    * Step 111 stage: 0 waits for a tap, 1 places markers, 2 shows a message until the next tap, 3
    * plays the finish animation, 4 waits to close.
    */
   private static int markerStage;
   /**
    * Grid cells of step 111 as x, y, width, height; built once per run of the step and cleared
    * when it ends.
    */
   private static int[][] mapCells;
   /**
    * One optional marker per cell; a null entry means the cell is still free.
    */
   static Actor[] mapMarkers;
   private static int[] mapBounds;
   private static String mapLabel;
   /**
    * Markers drawn in the last frame, recounted by drawCounterScene; 0 makes a tap on a free cell
    * set the first-placement label.
    */
   private static int markersPlaced;
   /**
    * Step 110 stage: 0 waits for a tap, 1 waits for a swipe, 2 plays the row animation.
    */
   private static int rowStage;
   /**
    * Grows by two for each completed row in step 110, so the step ends after three swipes.
    */
   private static int rowIndex;
   /**
    * Current swipe row as x, y, width, height in screen coordinates.
    */
   private static int[] rowRect;
   /**
    * Frame counter for step 112; 0 marks the frame that has not yet stopped the actors.
    */
   private static int waitTimer;
   /**
    * Kind per cell in step 113; the kind 1 cell is the one that ends the step.
    */
   private static byte[] gridKinds;
   private static int[][] gridRects;
   private static int gridStage;
   /**
    * Cell picked in step 113, or -1; while it is set, taps are ignored and gridTimer counts the
    * blink.
    */
   private static int gridSelected;
   private static int gridTimer;

   static {
      byte[] paramBuf = new byte[] {48, 90};
      byte[] parambuf = new byte[] {30, 60};
      savedState = null;
      savedText = null;
      savedSelection = 0;
      menuOpen = false;
      menuFlag = false;
      savedStateAlt = null;
      savedTextAlt = null;
      scoreActor = new Actor();
      pathPhase = 0;
      pathNodes = new int[4][4];
      pathVisitedMask = 0;
      pathVisitCount = 0;
      guideState = 0;
      puzzleXAlt = new short[]{300, 400, 470, 545, 250};
      puzzleYAlt = new short[]{185, 165, 245, 285, 265};
      // One four-int rectangle per piece kind, filled by setupStep from layer 124's layout.
      pieceRects = new int[(pieceKinds = new byte[]{13, 13, 13, 15}).length][4];
      piecesRemaining = 0;
      markerStage = 0;
      mapCells = null;
      mapMarkers = null;
      mapBounds = null;
      mapLabel = null;
      markersPlaced = 0;
      rowStage = 0;
      rowIndex = 0;
      rowRect = new int[4];
      waitTimer = 0;
      // One four-int rectangle per cell kind, filled by setupStep from layer 124's layout.
      gridRects = new int[(gridKinds = new byte[]{0, 0, 1, 0, 0, 0}).length][4];
      gridStage = 0;
      gridSelected = -1;
      gridTimer = 0;
   }

   /**
    * Keeps block 0 of the DIALOG resource in scriptData, which enterLevel needs before it can look
    * up any level.
    */
   static void loadDialogData() {
      Game.loadResource("/DIALOG");
      scriptData = Game.loadBlock(0);
      Game.releaseResource();
   }

   /**
    * A negative levelId only re-enters the current scene and leaves all dialog state as it was.
    */
   static void enterLevel(int levelId, int levelIndex, int nextId) {
      if (levelId < 0) {
         Game.changeScene(Game.sceneId);
      } else {
         Actor next;
         // Each kind 91 actor in state 1 is moved back to its saved position and set to state 4
         // with looping animation 4 before the dialog starts; next is read first so the walk
         // survives changes to the list.
         for(Actor actor = Actor.lists[1]; actor != null; actor = next) {
            next = actor.nextActor;
            if(actor.kind == 91 && actor.state == 1) {
               actor.state = 4;
               actor.baseX = actor.savedX;
               actor.baseY = actor.savedY;
               actor.sprite.play(4, -1);
            }
         }

         Game.overlay.setMode(4);
         Game.setCamera(-1, -2, false);
         int pos = levelId;
         // The block begins with a 16-bit record count followed by one 16-bit offset per record.
         int count = (scriptData[0] << 8) + (scriptData[1] & 255);
         int entry = -1;

         // find the script entry whose id matches the requested level
         for(int i = 0; i < count; ++i) {
            int off = 2 + (i << 1);
            // The sum is masked as a whole so offsets above 32767 stay positive: bytes 0x80, 0x10
            // give -32768 + 16 = -32752, masked to 32784.
            entry = (scriptData[off] << 8) + (scriptData[off + 1] & 255) & '\uffff';
            // The loop stops at the first record whose leading 16-bit id equals the requested
            // level id, leaving entry pointing at that record.
            if((currentEventId = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255)) == pos) {
               break;
            }
         }

         if(entry != -1) {
            entry += 2;
            // Read without masking, so a high byte of 0xFF gives a negative value: bytes 0xFF,
            // 0xFF give -256 + 255 = -1, which selects the portrait layout.
            startX = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
            entry += 2;
            startY = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
            entry += 2;
            stepCount = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
            entry += 2;
            stepTable = new short[stepCount * 3];
            stepFlagA = new byte[stepCount];
            stepFlagB = new byte[stepCount];
            stepValueA = new byte[stepCount];
            stepValueB = new byte[stepCount];
            stepValueC = new byte[stepCount];
            stepDelay = new short[stepCount];
            stepEvents = new short[stepCount][];

            // Each step record holds three shorts, two flag bytes, an event count byte, the
            // events, three value bytes and a 16-bit value, read in that order.
            for(int i = 0; i < stepCount; ++i) {
               int v1 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
               entry += 2;
               stepTable[i * 3] = (short)v1;
               int v2 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
               entry += 2;
               stepTable[i * 3 + 1] = (short)v2;
               int v3 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
               entry += 2;
               stepTable[i * 3 + 2] = (short)v3;
               stepFlagA[i] = scriptData[entry++];
               stepFlagB[i] = scriptData[entry++];
               // The count is a signed byte, so the record supports up to 127 events per step.
               byte eventCount = scriptData[entry++];
               // each event holds five 16-bit values: time, effect A, mode A, effect B, mode B
               stepEvents[i] = new short[eventCount * 5];

               for(int j = 0; j < eventCount; ++j) {
                  int e1 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
                  entry += 2;
                  stepEvents[i][j * 5] = (short)e1;
                  int e2 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
                  entry += 2;
                  stepEvents[i][j * 5 + 1] = (short)e2;
                  int e3 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
                  entry += 2;
                  stepEvents[i][j * 5 + 2] = (short)e3;
                  int e4 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
                  entry += 2;
                  stepEvents[i][j * 5 + 3] = (short)e4;
                  int e5 = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
                  entry += 2;
                  stepEvents[i][j * 5 + 4] = (short)e5;
               }

               stepValueA[i] = scriptData[entry++];
               stepValueB[i] = scriptData[entry++];
               stepValueC[i] = scriptData[entry++];
               int delay = (scriptData[entry] << 8) + (scriptData[entry + 1] & 255);
               entry += 2;
               stepDelay[i] = (short)delay;
            }
         }

         // Fresh portrait sprites each time, since finishLevel sets both to null.
         playerActor.sprite = new Sprite(Game.layers[3], 120, 120);
         partnerActor.sprite = new Sprite(Game.layers[3], 120, 120);
         stepIndex = 0;
         levelIndexParam = levelIndex;
         nextLevelId = nextId;
         Game.refreshScreen();
         stepEventFired = false;
         // setupStep reads stepIndex, so it must be 0 here before the first step is prepared.
         setupStep();
         // Special screens, including ones shown while sceneId is 102, start drawing at once in
         // mode 1; other first steps start in mode 0 and show on the next updateStep.
         if(stepTable[stepIndex * 3] != 100 && stepTable[stepIndex * 3] != 102 && stepTable[stepIndex * 3] != 101 && stepTable[stepIndex * 3] != 103 && stepTable[stepIndex * 3] != 104 && stepTable[stepIndex * 3] != 105 && stepTable[stepIndex * 3] != 109 && stepTable[stepIndex * 3] != 111 && stepTable[stepIndex * 3] != 110 && stepTable[stepIndex * 3] != 112 && stepTable[stepIndex * 3] != 113 && Game.sceneId != 102) {
            sceneMode = 0;
         } else {
            sceneMode = 1;
         }

         Game.fadeAlpha = 0;
         Game.fadeRgb = 0;
         currentObject = null;
         Game.clearScreen();
         // The first button covers the same area that handleMenuTouch leaves unhandled while the
         // menu is open.
         Game.addButton(0, 3, 100, 80, 201);
         Game.addButton(100, 0, 700, 480, 202);
         Game.addButton(0, 80, 130, 400, 202);
      }
   }

   /**
    * Per-frame drawing of the current step; it changes only drawing state such as bobOffset,
    * animTimer, phaseCounter and choiceState.
    */
   static void updateScene() {
      // Restores the dialog saved when the menu opened, once the menu is closed and no slot is
      // selected, and drops the snapshot so it is copied only once.
      if(savedState != null && Game.selectedSlot == -1 && !menuOpen) {
         System.arraycopy(savedState, 0, Game.dialogWidths, 0, ImageLayer.textData.length);
         StringBuffer buffer;
         Game.dialogText = (buffer = new StringBuffer(savedText)).toString();
         Game.textIndex = savedSelection;
         savedState = null;
         savedText = null;
      }

      if(savedStateAlt != null && menuOpen) {
         System.arraycopy(savedStateAlt, 0, Game.dialogWidths, 0, ImageLayer.textData.length);
         StringBuffer buffer;
         Game.dialogText = (buffer = new StringBuffer(savedTextAlt)).toString();
         savedStateAlt = null;
         savedTextAlt = null;
      }

      if(sceneMode != 0 && sceneMode != 2) {
         // The jitter lasts about a second: setupStep sets bobTimer to 0, and after 1000 ms of
         // frame time the offset becomes 0.
         if(bobTimer > 1000) {
            bobOffset = 0;
         } else {
            bobTimer += Game.frameMs;
         }

         if(!menuOpen) {
            int yOffset = 0;
            // Speaker steps draw the portrait box; portraits appear only in the portrait layout,
            // the player when stepFlagA is 1 and the partner otherwise.
            if(stepTable[stepIndex * 3] < 100) {
               Game.layers[0].drawImage(Game.gfx, 125, 400, 480 + bobOffset, 32, 0, 0);
               if(startX < 0) {
                  if(stepTable[stepIndex * 3] != -1 && stepFlagA[stepIndex] == 1) {
                     playerActor.posX = 113 + Game.originX << Fixed.SHIFT;
                     playerActor.posY = 318 + Game.originY << Fixed.SHIFT;
                     playerActor.draw();
                  }

                  if(stepTable[stepIndex * 3 + 1] != -1 && stepFlagA[stepIndex] != 1) {
                     partnerActor.posX = 113 + Game.originX << Fixed.SHIFT;
                     partnerActor.posY = 318 + Game.originY << Fixed.SHIFT;
                     partnerActor.draw();
                  }
               }
            }

            // Flipping the sign each frame makes the text shake by plus and minus 2 pixels while
            // the jitter lasts.
            bobOffset = -bobOffset;
            Game.layers[121].setScroll(0);
            Game.layers[122].frameDelay = 8;
            if(stepTable[stepIndex * 3] == 100) {
               yOffset = 180;
               Game.layers[121].frameDelay = 3;
               Game.layers[0].drawImage(Game.gfx, 129, 400, 420, 0, 0, 0);
               Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 196, 420, Game.textIndex, 3, 6, animTimer);
            } else if(stepTable[stepIndex * 3] == 106) {
               // The panel offset comes from the hero's x: with x = 200, dx = 100, a1 = 26 and a2
               // = 206 give 26, minus 28 is -2; with x = 150 the test fails and the offset is -28.
               int dx = Game.hero.x - 100;
               if(Game.hero.x > 174 && dx < 306) {
                  int a1 = Game.hero.x - 174;
                  int a2 = 306 - dx;
                  yOffset = a1 < a2?a1:-a2;
               }

               yOffset -= 28;
               Game.layers[0].drawImage(Game.gfx, 132, 400, yOffset + 120, 0, 0, 0);
               Game.drawText(123, 0, Game.getText(stepTable[stepIndex * 3 + 1]), 400, yOffset + 170, 3);
               Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 196, yOffset + 240, Game.textIndex, 3, 6, animTimer);
            } else if(stepTable[stepIndex * 3] == 107) {
               drawTitleScene();
            } else if(stepTable[stepIndex * 3] == 108) {
               Game.layers[0].drawImage(Game.gfx, 142, 400, 240, 0, 0, 0);
               // A tapped button is drawn pressed for one frame; 1 and 2 become 3 and then 4 in
               // the same frame, which lets updateStep finish step 108.
               if(choiceState == 1) {
                  Game.layers[0].drawImage(Game.gfx, 151, 240, 260, 0, 0, 0);
                  choiceState = 3;
               } else if(Actor.isHovered(240, 260, 180, 90)) {
                  Game.layers[0].drawImage(Game.gfx, 151, 240, 260, 0, 0, 0);
               } else {
                  Game.layers[0].drawImage(Game.gfx, 150, 240, 260, 0, 0, 0);
               }

               if(choiceState == 2) {
                  Game.layers[0].drawImage(Game.gfx, 153, 460, 260, 0, 0, 0);
                  choiceState = 3;
               } else if(Actor.isHovered(460, 260, 180, 90)) {
                  Game.layers[0].drawImage(Game.gfx, 153, 460, 260, 0, 0, 0);
               } else {
                  Game.layers[0].drawImage(Game.gfx, 152, 460, 260, 0, 0, 0);
               }

               if(choiceState == 3) {
                  choiceState = 4;
               }

               Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 196, Game.textIndex, 3, 3, animTimer);
            } else if(stepTable[stepIndex * 3] == 102) {
               Game.layers[76].drawImage(Game.gfx, 8, 400, 240, 0, 0, 0);
               Game.layers[122].setScroll(0);
               Game.layers[122].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 160, 240, Game.textIndex, 10, 6, animTimer);
               Game.layers[123].frameDelay = 18;
               if(selectPhase == 2) {
                  guideActor.draw();
               } else if(selectPhase == 3) {
                  // Bit 9 of the millisecond clock makes the prompt blink, visible for 512 ms out
                  // of every 1024.
                  if((System.currentTimeMillis() & 512L) != 0L) {
                     Game.drawText(122, 1, Game.getText(40), 400, 450, 3);
                  }
               } else {
                  drawSelectionHint();
                  if(selectPhase == 0) {
                     Game.drawText(123, 0, Game.getText(340), 400, 240, 3);
                     if((System.currentTimeMillis() & 512L) != 0L) {
                        Game.drawText(122, 1, Game.getText(40), 400, 450, 3);
                     }
                  }
               }
            } else if(stepTable[stepIndex * 3] == 104) {
               Game.layers[123].frameDelay = 18;
               drawProgressScene();
            } else if(stepTable[stepIndex * 3] == 105) {
               Game.layers[123].frameDelay = 18;
               drawFinalScene();
            } else if(stepTable[stepIndex * 3] == 109) {
               Game.layers[123].frameDelay = 18;
               drawGridScene();
            } else if(stepTable[stepIndex * 3] == 111) {
               Game.layers[123].frameDelay = 18;
               drawCounterScene();
            } else if(stepTable[stepIndex * 3] == 110) {
               Game.layers[123].frameDelay = 18;
               Game.layers[115].drawImage(Game.gfx, 0, 400, 240, 0, 0, 0);
               guideActor.draw();
               Game.layers[123].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 410, 0, 1000, 3, 1000);
            } else if(stepTable[stepIndex * 3] == 112) {
               drawLoadingDots();
            } else if(stepTable[stepIndex * 3] == 113) {
               Game.layers[123].frameDelay = 18;
               drawPuzzleScene();
            } else if(stepTable[stepIndex * 3] == 101) {
               yOffset = 182;
               Game.layers[0].drawImage(Game.gfx, 126, 400, 422, 0, 0, 0);
               // stepValueA picks the icon, so a value of 1 draws image 9.
               Game.layers[2].drawImage(Game.gfx, 9 + stepValueA[stepIndex] - 1, 243, 420, 0, 0, 0);
               Game.layers[122].setScroll(0);
               Game.layers[122].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 320, 425, Game.textIndex, 3, 6, animTimer);
            } else if(stepTable[stepIndex * 3] == 103) {
               Game.layers[0].drawImage(Game.gfx, 129, 400, 240 + bobOffset, 0, 0, 0);
               guideActor.draw();
            } else {
               // Default branch: speaker steps and any kind not listed above. A completed step 105
               // leaves guideState at 2 so its image stays behind this step.
               if(guideState == 2) {
                  drawFinalScene();
               }

               if(Actor.isHovered(560, 280, 230, 60)) {
                  Game.layers[0].drawImage(Game.gfx, 179, 560, 280, 0, 0, 0);
               } else {
                  Game.layers[0].drawImage(Game.gfx, 180, 560, 280, 0, 0, 0);
               }

               if(Game.hintVisible && Game.hintSprite != null) {
                  Game.hintSprite.tick();
               }

               int textWidth = Game.layers[0].width(179);
               // The label is placed from half the button image's width.
               Game.drawText(123, 0, Game.getText(5), 560 + (textWidth >> 1), 309, 17);
               // Portrait layout shows the name of the speaker who is talking, using text id
               // speaker + 207, then the text at the fixed box; otherwise the box and text go at
               // the record's start point.
               if(startX < 0) {
                  if(stepFlagA[stepIndex] == 1) {
                     short speaker = stepTable[stepIndex * 3];
                     Game.layers[123].setOffset(-2);
                     Game.drawText(123, 0, Game.getText(speaker + 207), 210, 368, 24);
                     Game.layers[123].stop();
                  } else {
                     short speaker = stepTable[stepIndex * 3 + 1];
                     Game.layers[123].setOffset(-2);
                     Game.drawText(123, 0, Game.getText(speaker + 207), 210, 368, 24);
                     Game.layers[123].stop();
                  }

                  Game.layers[121].frameDelay = 8;
                  Game.layers[121].setScroll(0);
                  Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 213, 356 + bobOffset, Game.textIndex, phaseCounter, 20, animTimer);
               } else {
                  Game.layers[2].drawImage(Game.gfx, 129, startX, startY, 0, 0, 0);
                  Game.layers[122].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, startX - 100, startY, Game.textIndex, 3, 6, animTimer);
               }
            }

            Game.layers[122].advance();
            animTimer += 5;
            if(phaseCounter < 3) {
               ++phaseCounter;
            }

            // Only the plain dialog kinds draw the advance cursor here; interactive screens and
            // steps 103, 107 and 108 draw their own actors or none.
            if(stepTable[stepIndex * 3] != 102 && stepTable[stepIndex * 3] != 104 && stepTable[stepIndex * 3] != 105 && stepTable[stepIndex * 3] != 109 && stepTable[stepIndex * 3] != 110 && stepTable[stepIndex * 3] != 111 && stepTable[stepIndex * 3] != 112 && stepTable[stepIndex * 3] != 113) {
               if(stepTable[stepIndex * 3] != 103 && stepTable[stepIndex * 3] != 108 && stepTable[stepIndex * 3] != 107) {
                  if(stepTable[stepIndex * 3] == 100) {
                     cursorActor.posX = Anchors.dialogX + (Game.originX << Fixed.SHIFT);
                     cursorActor.posY = Anchors.dialogY + (Game.originY << Fixed.SHIFT);
                  } else if(stepTable[stepIndex * 3] == 106) {
                     cursorActor.posX = Anchors.warnX + (Game.originX << Fixed.SHIFT);
                     cursorActor.posY = Anchors.warnY + (Game.originY << Fixed.SHIFT);
                  } else if(stepTable[stepIndex * 3] == 101) {
                     cursorActor.posX = Anchors.hintX + (Game.originX << Fixed.SHIFT);
                     cursorActor.posY = Anchors.hintY + (Game.originY << Fixed.SHIFT);
                  } else {
                     cursorActor.posX = Anchors.defaultX + (Game.originX << Fixed.SHIFT);
                     cursorActor.posY = Anchors.defaultY + (Game.originY << Fixed.SHIFT);
                  }

                  // yOffset moves the cursor with the panel drawn above, such as 180 for kind 100
                  // or the hero-based offset for kind 106.
                  cursorActor.posY += yOffset << Fixed.SHIFT;
                  cursorActor.draw();
               }
            }
         }
      } else {
         Game.setBackground(Game.fadeAlpha << 24 | Game.fadeRgb);
         Game.fillRect(Game.gfx, 0, 0, 800, 480);
      }
   }

   /**
    * Prepares stepIndex: wraps its text at a width that depends on the kind, resets the per-kind
    * state, sets up portraits, fires an event due at time 0 and plays the step's sound.
    */
   private static void setupStep() {
      int soundHandled = 0;
      // The third short of each step is the dialog text id, shown by every kind unless it later
      // replaces the text itself.
      Game.dialogText = Game.getText(stepTable[stepIndex * 3 + 2]);
      Game.layers[121].setScroll(0);
      animTimer = 1000;
      if(stepTable[stepIndex * 3] == 100) {
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 430, false);
         if(stepValueC[stepIndex] == 1) {
            guideActor.sprite.setImage(Game.layers[72]);
            guideActor.sprite.play(2, 1);
            Game.playSound(20, false);
         }

         cursorActor.posX = Anchors.dialogX + (Game.originX << Fixed.SHIFT);
         cursorActor.posY = Anchors.dialogY + (Game.originY << Fixed.SHIFT);
      } else if(stepTable[stepIndex * 3] == 108) {
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 430, false);
         stepAdvanceRequested = false;
      } else if(stepTable[stepIndex * 3] == 107) {
         choiceState = 0;
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 430, false);
         stepAdvanceRequested = false;
      } else if(stepTable[stepIndex * 3] == 106) {
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 400, false);
         cursorActor.posX = Anchors.warnX + (Game.originX << Fixed.SHIFT);
         cursorActor.posY = Anchors.warnY + (Game.originY << Fixed.SHIFT);
      } else if(stepTable[stepIndex * 3] == 101) {
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 320, false);
         cursorActor.sprite.setImage(Game.layers[0]);
         cursorActor.sprite.play(32, -1);
         cursorActor.posX = Anchors.hintX + (Game.originX << Fixed.SHIFT);
         cursorActor.posY = Anchors.hintY + (Game.originY << Fixed.SHIFT);
         // Icon 2 calls setVolume(30) and marks the sound as done, so the speaker sound logic
         // below is skipped for this step.
         if(stepValueA[stepIndex] == 2) {
            Game.setVolume(30);
            soundHandled = 1;
         }
      } else if(stepTable[stepIndex * 3] == 103) {
         guideActor.sprite.setImage(Game.layers[2]);
         guideActor.sprite.play(stepValueA[stepIndex], 1);
         guideActor.posX = Anchors.guideX + (Game.originX << Fixed.SHIFT);
         guideActor.posY = Anchors.guideY + (Game.originY << Fixed.SHIFT);
         stepAdvanceRequested = false;
      } else if(stepTable[stepIndex * 3] == 102) {
         selectedPiece = -1;
         selectPhase = 0;
         guideActor.sprite.setImage(Game.layers[68]);
         cursorActor.sprite.setImage(Game.layers[68]);
         Game.dialogWidths = Game.layers[122].wrapText(Game.dialogText, 490, false);
         stepAdvanceRequested = false;
         Game.refreshScreen();
      } else if(stepTable[stepIndex * 3] == 104) {
         Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 600, false);
         guideActor.sprite.setImage(Game.layers[109]);
         guideActor.sprite.play(1, 1);
         guideActor.posX = Game.originX + 400 << Fixed.SHIFT;
         guideActor.posY = Game.originY + 240 << Fixed.SHIFT;
         pathVisitedMask = 0;
         pathVisitCount = 0;
         pathPhase = 0;
         // The start area is measured relative to the screen centre, so 400 and 240 are added to
         // turn it into screen coordinates on the 800 by 480 screen.
         Game.layers[109].measure(0, 0, pathNodes[3], 0);
         pathNodes[3][0] += 400;
         pathNodes[3][1] += 240;
         stepAdvanceRequested = false;
         cursorActor.sprite.setImage(Game.layers[0]);
         cursorActor.sprite.play(32, -1);
      } else if(stepTable[stepIndex * 3] == 105) {
         Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 790, false);
         guideActor.sprite.setImage(Game.layers[110]);
         guideActor.sprite.play(0, -1);
         guideActor.posX = Game.originX + 400 << Fixed.SHIFT;
         guideActor.posY = Game.originY + 240 << Fixed.SHIFT;
         guideState = 0;
         stepAdvanceRequested = false;
      } else if(stepTable[stepIndex * 3] == 109) {
         stepAdvanceRequested = false;
         draggedPiece = -1;
         pieceStage = 1;
         piecesRemaining = 0;
         guideActor.sprite.setImage(Game.layers[38]);
         cursorActor.sprite.setImage(Game.layers[38]);
         Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 790, false);

         for(int i = 0; i < pieceKinds.length; ++i) {
            Game.layers[124].layout(0, 0, i, pieceRects[i], 0, false);
         }
      } else if(stepTable[stepIndex * 3] == 111) {
         // Builds a grid of cells, each roughly one marker in size, inside the layer 76 image;
         // taps in step 111 are tested against these cells.
         Game.dialogWidths = Game.layers[122].wrapText(Game.dialogText, 490, false);
         mapLabel = Game.getText(2973);
         markerStage = 1;
         int[] bounds = new int[4];
         Game.layers[113].measure(0, 0, bounds, 0);
         int boundW = bounds[2];
         int boundH = bounds[3];
         int cellX = Game.layers[76].left(8);
         int cellY = Game.layers[76].top(8);
         int cellW = Game.layers[76].width(8);
         int cellH = Game.layers[76].height(8);
         cellX += 400;
         cellY += 240;
         if(mapBounds == null) {
            mapBounds = new int[4];
         }

         mapBounds[0] = cellX;
         mapBounds[1] = cellY;
         mapBounds[2] = cellW;
         mapBounds[3] = cellH;
         // split the area into a grid of cells the size of one marker
         int startCx = cellX + (boundW >> 1);
         int startCy = cellY + (boundH >> 1);
         int spanW = cellW - boundW;
         int spanH = cellH - boundH;
         // The area must be at least two markers wide and high so cols and rows are not 0. With a
         // 40 by 40 marker and a 170 wide area: spanW 130, cols 3, stepW 43, and the last column
         // is 130 - 86 = 44 wide.
         int cols = spanW / boundW;
         int rows = spanH / boundH;
         int stepW = spanW / cols;
         int stepH = spanH / rows;
         // Created only when null, so a new step 111 gets fresh cells only after the previous one
         // has cleared them on finishing.
         if(mapCells == null) {
            mapCells = new int[rows * cols][4];
         }

         for(int r = 0; r < rows; ++r) {
            for(int c = 0; c < cols; ++c) {
               mapCells[r * cols + c][0] = startCx + c * stepW;
               mapCells[r * cols + c][1] = startCy + r * stepH;
               // The last column and row take the remainder left by integer division, so the cells
               // cover the whole span.
               mapCells[r * cols + c][2] = c == cols - 1?spanW - stepW * c:stepW;
               mapCells[r * cols + c][3] = r == rows - 1?spanH - stepH * r:stepH;
            }
         }

         if(mapMarkers == null) {
            mapMarkers = new Actor[mapCells.length];
         }

         markersPlaced = 0;
         Game.refreshScreen();
      } else if(stepTable[stepIndex * 3] == 110) {
         Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 790, false);
         guideActor.sprite.setImage(Game.layers[115]);
         guideActor.sprite.play(1, -1);
         guideActor.posX = Game.originX + 400 << Fixed.SHIFT;
         guideActor.posY = Game.originY + 240 << Fixed.SHIFT;
         rowStage = 1;
         rowIndex = 0;
         // Measures the first swipe row into rowRect, converted to screen coordinates the same way
         // as the start area.
         Game.layers[115].measure(1, 0, rowRect, 0);
         rowRect[0] += 400;
         rowRect[1] += 240;
      } else if(stepTable[stepIndex * 3] == 112) {
         waitTimer = 0;
      } else if(stepTable[stepIndex * 3] == 113) {
         gridStage = 1;
         gridSelected = -1;
         cursorActor.sprite.setImage(Game.layers[66]);
         Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 790, false);
         if(gridRects == null) {
            gridRects = new int[gridKinds.length][4];
         }

         for(int i = 0; i < gridRects.length; ++i) {
            Game.layers[124].layout(0, 0, i, gridRects[i], 0, false);
         }

         gridTimer = 0;
         Game.refreshScreen();
      } else {
         phaseCounter = 3;
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 522, false);
         cursorActor.sprite.setImage(Game.layers[0]);
         cursorActor.sprite.play(32, -1);
         cursorActor.posX = Anchors.defaultX + (Game.originX << Fixed.SHIFT);
         cursorActor.posY = Anchors.defaultY + (Game.originY << Fixed.SHIFT);
      }

      // Every step starts at its first page with text ready and no cleared pieces.
      Game.textIndex = 0;
      Game.textReady = true;
      defeatedMask = 0;
      playerActor.setVisible(false);
      playerActor.posX = 113 + Game.originX << Fixed.SHIFT;
      playerActor.posY = 318 + Game.originY << Fixed.SHIFT;
      boolean hasIcon = false;
      // Only speaker ids get portraits, looked up in stepIconTable; the partner gets one only when
      // the first slot also has a speaker id.
      if(stepTable[stepIndex * 3] != -1 && stepTable[stepIndex * 3] < 100) {
         hasIcon = true;
         byte iconId = stepIconTable[stepTable[stepIndex * 3]];
         playerActor.sprite.setImage(Game.layers[iconId]);
         playerActor.sprite.play(0, -1);
      }

      partnerActor.setVisible(false);
      partnerActor.posX = playerActor.posX;
      partnerActor.posY = 318 + Game.originY << Fixed.SHIFT;
      if(hasIcon && stepTable[stepIndex * 3 + 1] != -1) {
         byte iconId = stepIconTable[stepTable[stepIndex * 3 + 1]];
         partnerActor.sprite.setImage(Game.layers[iconId]);
         partnerActor.sprite.play(0, -1);
      }

      // On the first step both portraits animate in; later, only a speaker who changed from the
      // previous step does, and that actor becomes the one waited for.
      if(stepIndex == 0) {
         waitingForActors = true;
         activeActor = playerActor;
         // updateStep moves to the next step only when the waited actor's finished transition has
         // a negative transitionDir; false here and true when leaving tell the two apart.
         playerActor.setActive(2, false);
         partnerActor.setActive(2, false);
      } else if(stepTable[stepIndex * 3] < 100) {
         if(stepTable[stepIndex * 3] != stepTable[(stepIndex - 1) * 3]) {
            waitingForActors = true;
            activeActor = playerActor;
            playerActor.setActive(2, false);
         }

         if(stepTable[stepIndex * 3 + 1] != stepTable[(stepIndex - 1) * 3 + 1]) {
            waitingForActors = true;
            activeActor = partnerActor;
            partnerActor.setActive(2, false);
         }
      }

      if(stepFlagB[stepIndex] == 1) {
         bobOffset = 2;
         bobTimer = 0;
      }

      // Fires the first event now if its time is 0 or less; updateStep tests later events with a
      // strict greater-than.
      stepElapsed = 0;
      eventIndex = 0;
      if(eventIndex >= 0 && eventIndex <= stepEvents[stepIndex].length / 5 - 1) {
         short eventTime = stepEvents[stepIndex][eventIndex * 5];
         stepEffectA = stepEvents[stepIndex][eventIndex * 5 + 1];
         stepEffectAMode = stepEvents[stepIndex][eventIndex * 5 + 2];
         stepEffectB = stepEvents[stepIndex][eventIndex * 5 + 3];
         stepEffectBMode = stepEvents[stepIndex][eventIndex * 5 + 4];
         if(stepElapsed >= eventTime) {
            if(stepEffectA > -1) {
               if(stepEffectAMode == -1) {
                  playerActor.sprite.play(stepEffectA, -1);
               } else {
                  playerActor.sprite.play(stepEffectA, 1);
               }
            }

            if(stepEffectB > -1) {
               if(stepEffectBMode == -1) {
                  partnerActor.sprite.play(stepEffectB, -1);
               } else {
                  partnerActor.sprite.play(stepEffectB, 1);
               }
            }

            ++eventIndex;
         }
      }

      if(soundHandled != 0) {
         ;
      } else if(stepTable[stepIndex * 3] != -1 && stepTable[stepIndex * 3] < 100 && !stepEventFired) {
         // a speaker's first appearance plays their own sound once
         if((stepTable[stepIndex * 3] != 2 || stepFlagA[stepIndex] != 1) && (stepTable[stepIndex * 3 + 1] != 2 || stepFlagA[stepIndex] == 1)) {
            if((stepTable[stepIndex * 3] != 3 || stepFlagA[stepIndex] != 1) && (stepTable[stepIndex * 3 + 1] != 3 || stepFlagA[stepIndex] == 1)) {
               if((stepTable[stepIndex * 3] != 4 || stepFlagA[stepIndex] != 1) && (stepTable[stepIndex * 3 + 1] != 4 || stepFlagA[stepIndex] == 1)) {
                  if((stepTable[stepIndex * 3] != 30 || stepFlagA[stepIndex] != 1) && (stepTable[stepIndex * 3 + 1] != 30 || stepFlagA[stepIndex] == 1)) {
                     if((stepTable[stepIndex * 3] != 20 || stepFlagA[stepIndex] != 1) && (stepTable[stepIndex * 3 + 1] != 20 || stepFlagA[stepIndex] == 1)) {
                        // Other steps play sound 21 on the first step, skip when the last key was
                        // 54 to 58, and otherwise call setVolume(25).
                        if(stepIndex == 0) {
                           Game.playSound(21, false);
                        } else if(Game.lastKey >= 54 && Game.lastKey <= 58) {
                           ;
                        } else {
                           Game.setVolume(25);
                        }
                     } else {
                        Game.playSound(58, false);
                        stepEventFired = true;
                     }
                  } else {
                     Game.playSound(57, false);
                     stepEventFired = true;
                  }
               } else {
                  Game.playSound(55, false);
                  stepEventFired = true;
               }
            } else {
               Game.playSound(56, false);
               stepEventFired = true;
            }
         } else {
            Game.playSound(54, false);
            stepEventFired = true;
         }
      } else if(stepIndex == 0) {
         Game.playSound(21, false);
      } else if(Game.lastKey >= 54 && Game.lastKey <= 58) {
         ;
      } else {
         Game.setVolume(25);
      }

   }

   /**
    * Returns the reveal width of the current three-line page, the difference of the values stored
    * at index 2 * line + 1 for the page's last line and for the line before it; dialogWidths[0] is
    * the line count.
    */
   private static int currentStepDuration() {
      int i1 = Game.textIndex - 1 + 3;
      // Clamps the last line of the page to the last wrapped line: with textIndex 9 and 10 lines,
      // i1 becomes 9 instead of 11.
      if(Game.textIndex - 1 + 3 >= Game.dialogWidths[0]) {
         i1 = Game.dialogWidths[0] - 1;
      }

      short s1 = Game.textIndex > 0?Game.dialogWidths[(Game.textIndex - 1 << 1) + 1]:0;
      short s2 = Game.dialogWidths[(i1 << 1) + 1];
      return s2 - s1;
   }

   /**
    * Draws the stats menu only while it is open: fixed labels, a help text chosen by
    * Actor.language and four numbers drawn with drawNumber.
    */
   static void drawOverlayMenu() {
      if(scoreActor.sprite == null) {
         scoreActor.sprite = new Sprite(Game.layers[0], 10, 10);
      }

      if(menuOpen) {
         Game.layers[0].drawImage(Game.gfx, 67, 400, 70, 0, 0, 0);
         Game.layers[123].setOffset(0);
         Game.layers[123].frameDelay = 12;
         Game.drawText(123, 0, Game.getText(351), 126, 380, 6);
         Game.drawText(123, 0, Game.getText(100), 126, 150, 6);
         Game.drawText(123, 0, Game.getText(102), 422, 150, 6);
         Game.drawText(123, 0, Game.getText(103), 366, 265, 6);
         Game.layers[123].stop();
         Game.layers[123].advance();
         // The help text is re-wrapped every frame, so it replaces the dialog widths while the
         // menu is shown; the snapshot in handleMenuTouch lets updateScene put the dialog back.
         Game.dialogText = Game.getText(352 + Actor.language);
         Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 375, false);
         Game.layers[121].setScroll(1);
         Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 500, 375, 0, 999, 3, -1);
         drawNumber(Scenes.score, 300, 242, 6, 115);
         drawNumber(Scenes.optionB, 572, 238, 4, 115);
         drawNumber(Scenes.optionC, 370, 136, 6, 115);
         drawNumber(Scenes.optionD, 670, 136, 6, 115);
         scoreActor.sprite.play(32, -1);
         scoreActor.posX = Game.originX + 670 << Fixed.SHIFT;
         scoreActor.posY = Game.originY + 440 << Fixed.SHIFT;
         scoreActor.draw();
      }

   }

   /**
    * Draws a value up to 99999 as digit images 115 to 124 at 24 pixels per digit, with a separator
    * image after the thousands digit.
    */
   private static void drawNumber(int value, int x, int y, int align, int digitBase) {
      byte[] digits;
      if(value > 9999) {
         digits = new byte[5];
      } else if(value > 999) {
         digits = new byte[4];
      } else if(value > 99) {
         digits = new byte[3];
      } else if(value > 9) {
         digits = new byte[2];
      } else {
         digits = new byte[1];
      }

      // Alignment 4 starts at x, 1 centres, and any other value ends at x, using 24 pixels per
      // digit for the total width.
      int totalW = digits.length * 24;
      int offX;
      if(align == 4) {
         offX = 0;
      } else if(align == 1) {
         offX = -totalW / 2;
      } else {
         offX = -totalW;
      }

      // the glyph for "1" is narrower than the other digits
      int tenThousands;
      // Example 1234 with alignment 6: offX starts at -96, the 1 advances 15 to -81, the separator
      // sits at x - 79 and adds 15 to -66, the 2 and 3 advance 24 each to -18, and the 4 is drawn
      // at x - 18.
      if((tenThousands = value / 10000) > 0) {
         Game.layers[0].drawImage(Game.gfx, tenThousands + 115, x + offX, y, 0, 0, 0);
         offX += tenThousands + 115 == 116?15:24;
      }

      int thousands;
      if((thousands = value / 1000) > 0) {
         int thousandsDigit = thousands % 10;
         Game.layers[0].drawImage(Game.gfx, thousandsDigit + 115, x + offX, y, 0, 0, 0);
         offX += thousandsDigit + 115 == 116?15:24;
         Game.layers[0].drawImage(Game.gfx, 196, x + offX + 2, y + 20, 0, 0, 0);
         offX += 15;
      }

      int hundreds;
      if((hundreds = value / 100) > 0) {
         int hundredsDigit = hundreds % 10;
         Game.layers[0].drawImage(Game.gfx, hundredsDigit + 115, x + offX, y, 0, 0, 0);
         offX += hundredsDigit + 115 == 116?15:24;
      }

      int tens;
      if((tens = value / 10) > 0) {
         int tensDigit = tens % 10;
         Game.layers[0].drawImage(Game.gfx, tensDigit + 115, x + offX, y, 0, 0, 0);
         offX += tensDigit + 115 == 116?15:24;
      }

      int unit = value % 10;
      Game.layers[0].drawImage(Game.gfx, unit + 115, x + offX, y, 0, 0, 0);
   }

   /**
    * Handles touches for the top-right menu button and returns true when the touch was used, so
    * the caller skips it; it does nothing while input is locked, except in level type 103.
    */
   static boolean handleMenuTouch() {
      int levelType = Game.levelType;
      if(!Game.inputLocked || levelType == 103) {
         // A tap on the button while the menu is closed starts the open animation and returns at
         // once; menuOpen changes only when that animation ends.
         if(Actor.isInside(710, 0, 140, 90) && !Game.menuOpening && !menuOpen) {
            Game.menuOpening = true;
            Game.menuSprite = new Sprite(Game.layers[0], 0, 0);
            Game.menuSprite.play(43, 1);
            Game.menuSprite.x = 760;
            Game.menuSprite.y = 35;
            Game.dialogBlock = null;
            return true;
         } else {
            // While the animation plays, it is updated here each call, and every touch is used
            // until it finishes.
            if(Game.menuOpening && Game.menuSprite != null) {
               Game.menuSprite.update(Game.frameMs);
               if(Game.menuSprite.isDone()) {
                  menuOpen = !menuOpen;
                  Game.setVolume(59);
                  Game.menuOpening = false;
                  Game.menuSprite = null;
                  // Opening the menu in level type 103 saves the dialog so updateScene can restore
                  // it after the menu closes.
                  if(menuOpen && Game.levelType == 103) {
                     savedState = new short[1000];
                     System.arraycopy(Game.dialogWidths, 0, savedState, 0, ImageLayer.textData.length);
                     savedText = new String(Game.dialogText);
                     savedSelection = Game.textIndex;
                  }
               }

               Game.clearSelection();
               Game.refreshScreen();
               return true;
            } else if(menuOpen && Actor.isInside(0, 3, 100, 80)) {
               return false;
            } else {
               // Any other tap on the screen closes an open menu.
               if(menuOpen && Actor.isInside(0, 0, 800, 480)) {
                  menuOpen = false;
                  Game.clearSelection();
                  Game.refreshScreen();
                  return true;
               } else if(Actor.isTapped(710, 0, 140, 90)) {
                  return true;
               } else {
                  return false;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Per-frame logic: mode 0 turns into 1, mode 2 finishes the level, and mode 1 runs portrait
    * transitions, timed events, the interactive step kinds and then dialog paging.
    */
   static void updateStep() {
      if(sceneMode == 0) {
         sceneMode = 1;
      } else if(sceneMode == 2) {
         finishLevel();
         if(guideState == 2) {
            guideState = 0;
         }

      } else {
         // Only portrait transitions run while waiting; once the waited actor finishes with a
         // negative transitionDir, the dialog moves to the next step or the level ends.
         if(waitingForActors) {
            playerActor.advance();
            partnerActor.advance();
            if(activeActor.isFinished()) {
               waitingForActors = false;
               if(activeActor.transitionDir < 0) {
                  if(stepIndex >= stepCount - 1) {
                     Actor target;
                     // When the given actor is kind 102 or 104, finishLevel runs here; mode 2 then
                     // makes the next call run it as well.
                     if(levelIndexParam >= 0 && (target = Game.findActor(levelIndexParam)) != null && (target.kind == 102 || target.kind == 104)) {
                        finishLevel();
                     }

                     sceneMode = 2;
                     return;
                  }

                  ++stepIndex;
                  setupStep();
               }

               stepElapsed = 0;
               eventIndex = 0;
            }
         } else {
            // Event times are compared with milliseconds since the step began.
            stepElapsed += Game.frameMs;
            if(eventIndex >= 0 && eventIndex <= stepEvents[stepIndex].length / 5 - 1) {
               short eventTime = stepEvents[stepIndex][eventIndex * 5];
               stepEffectA = stepEvents[stepIndex][eventIndex * 5 + 1];
               stepEffectAMode = stepEvents[stepIndex][eventIndex * 5 + 2];
               stepEffectB = stepEvents[stepIndex][eventIndex * 5 + 3];
               stepEffectBMode = stepEvents[stepIndex][eventIndex * 5 + 4];
               if(stepElapsed > eventTime) {
                  if(stepEffectA > -1) {
                     if(stepEffectAMode == -1) {
                        playerActor.sprite.play(stepEffectA, -1);
                     } else {
                        playerActor.sprite.play(stepEffectA, 1);
                     }
                  }

                  if(stepEffectB > -1) {
                     if(stepEffectBMode == -1) {
                        partnerActor.sprite.play(stepEffectB, -1);
                     } else {
                        partnerActor.sprite.play(stepEffectB, 1);
                     }
                  }

                  ++eventIndex;
               }
            }

            // A one-shot animation with a follow-up mode switches to that mode as a loop once it
            // finishes.
            if(stepEffectAMode != -1 && playerActor.sprite.isDone()) {
               playerActor.sprite.play(stepEffectAMode, -1);
               stepEffectAMode = -1;
            }

            if(stepEffectBMode != -1 && partnerActor.sprite.isDone()) {
               partnerActor.sprite.play(stepEffectBMode, -1);
               stepEffectBMode = -1;
            }

            // Step 102: after a first tap, each tap on an uncleared piece plays its clear
            // animation and marks it in defeatedMask; when none remain, the guide animation plays,
            // and a last tap falls through to paging.
            if(stepTable[stepIndex * 3] == 102) {
               boolean allDefeated = true;
               stepAdvanceRequested = false;
               boolean proceed;
               if(selectPhase == 0) {
                  if(Game.pollInput() > 0) {
                     selectPhase = 1;
                  }

                  proceed = false;
               } else if(selectPhase == 1) {
                  if(selectedPiece < 0) {
                     // Only one piece is tested per frame loop until a hit; allDefeated stays true
                     // only if all five bits are set.
                     for(int i = 0; i < 5; ++i) {
                        if((defeatedMask >> i & 1) == 0) {
                           allDefeated = false;
                           int hitX;
                           int hitY;
                           int hitW;
                           int hitH;
                           if(puzzleFlip[i] == 0) {
                              hitX = puzzleX[i] - 88;
                              hitY = puzzleY[i] - 60;
                              hitW = 196;
                              hitH = 120;
                           } else {
                              hitX = puzzleX[i] - 120;
                              hitY = puzzleY[i] - 50;
                              hitW = 240;
                              hitH = 100;
                           }

                           if(Actor.isHovered(hitX, hitY, hitW, hitH)) {
                              selectedPiece = i;
                              cursorActor.posX = Game.originX + puzzleX[i] << Fixed.SHIFT;
                              cursorActor.posY = Game.originY + puzzleY[i] << Fixed.SHIFT;
                              cursorActor.sprite.play(puzzleFlip[i] + 1, 1);
                              Game.setVolume(29);
                              break;
                           }
                        }
                     }

                     if(allDefeated) {
                        guideActor.sprite.setImage(Game.layers[72]);
                        guideActor.sprite.play(4, 1);
                        guideActor.posX = Game.originX + 400 << Fixed.SHIFT;
                        guideActor.posY = Game.originY + 240 << Fixed.SHIFT;
                        selectPhase = 2;
                        Game.setVolume(23);
                     }
                  } else if(cursorActor.sprite.isDone()) {
                     defeatedMask |= 1 << selectedPiece;
                     selectedPiece = -1;
                  }

                  proceed = false;
               } else if(selectPhase == 2) {
                  if(guideActor.sprite.isDone()) {
                     selectPhase = 3;
                     stepElapsed = 0;
                  }

                  proceed = false;
               } else if(Game.pollInput() > 0) {
                  stepElapsed = 0;
                  proceed = true;
               } else {
                  proceed = false;
               }

               if(!proceed) {
                  return;
               }
            } else if(stepTable[stepIndex * 3] == 104) {
               stepAdvanceRequested = false;
               boolean proceed = false;
               if(pathPhase == 0) {
                  // The drag must start in the start area and move more than 50 pixels in
                  // Manhattan distance, for example 30 across and 25 down.
                  if(Actor.isInRect(pathNodes[3][0], pathNodes[3][1], pathNodes[3][2], pathNodes[3][3]) && Math.abs(Game.touchX - Game.dragStartX) + Math.abs(Game.touchY - Game.dragStartY) > 50) {
                     pathPhase = 1;
                     guideActor.sprite.play(1, 1);
                     Game.setVolume(36);
                  }
               } else if(pathPhase == 1) {
                  // Node rectangles are measured only once the opening animation has ended, using
                  // layer 109's second set of rectangles.
                  if(guideActor.sprite.animId == 1 && guideActor.sprite.isDone()) {
                     pathPhase = 2;
                     Game.dialogText = Game.getText(2522);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 600, false);

                     for(int i = 0; i < pathNodes.length - 1; ++i) {
                        Game.layers[109].measure(1, i, pathNodes[i], 0);
                        pathNodes[i][0] += 400;
                        pathNodes[i][1] += 240;
                     }
                  }
               } else if(pathPhase == 2) {
                  for(int i = 0; i < pathNodes.length - 1; ++i) {
                     int nodeX = pathNodes[i][0];
                     int nodeY = pathNodes[i][1];
                     int nodeW = pathNodes[i][2];
                     int nodeH = pathNodes[i][3];
                     // A node counts once; tapping it shows its text (2526 + node) wrapped to the
                     // box image's width minus 40.
                     if((pathVisitedMask >> i & 1) == 0 && Actor.isInside(nodeX, nodeY, nodeW, nodeH)) {
                        pathVisitedMask = (byte)(pathVisitedMask | 1 << i);
                        pathPhase = 3;
                        ++pathVisitCount;
                        Game.textIndex = 0;
                        Game.dialogText = Game.getText(i + 2526);
                        int textWidth = Game.layers[0].width(129);
                        textWidth -= 40;
                        Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, textWidth, false);
                        Game.refreshScreen();
                        Game.setVolume(36);
                        break;
                     }
                  }
               } else if(pathPhase == 3 && Game.pollInput() > 0) {
                  // Pages move three lines at a time; after the last page, the step ends once all
                  // three nodes are visited, otherwise the prompt 2522 + visits returns.
                  if(Game.textIndex + 3 >= Game.dialogWidths[0]) {
                     if(pathVisitCount == pathNodes.length - 1) {
                        phaseCounter = 3;
                        proceed = true;
                     } else {
                        pathPhase = 2;
                        Game.dialogText = Game.getText(2522 + pathVisitCount);
                        Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 600, false);
                     }
                  } else {
                     Game.textIndex += 3;
                  }
               }

               if(!proceed) {
                  return;
               }
            } else if(stepTable[stepIndex * 3] == 105) {
               stepAdvanceRequested = false;
               if(guideState == 0) {
                  int[] rect = new int[4];
                  // The tap area is measured again each frame from layer 110.
                  Game.layers[110].measure(0, 0, rect, 0);
                  rect[0] += 400;
                  rect[1] += 240;
                  if(Actor.isInside(rect[0], rect[1], rect[2], rect[3])) {
                     guideState = 1;
                     guideActor.sprite.play(2, 1);
                     return;
                  }
               } else if(guideState == 1 && guideActor.sprite.animId == 2 && guideActor.sprite.isDone()) {
                  guideState = 2;
                  guideActor.sprite.play(1, -1);
                  ++stepIndex;
                  setupStep();
                  stepElapsed = 0;
                  eventIndex = 0;
               }

               return;
            } else if(stepTable[stepIndex * 3] == 109) {
               boolean allDefeated = true;
               stepAdvanceRequested = false;
               boolean proceed;
               if(pieceStage == 0) {
                  if(Game.pollInput() > 0) {
                     pieceStage = 1;
                     Game.dialogText = Game.getText(3000);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                  }

                  proceed = false;
               } else if(pieceStage == 1) {
                  if(draggedPiece < 0) {
                     for(int i = 0; i < 5; ++i) {
                        if((defeatedMask >> i & 1) == 0) {
                           allDefeated = false;
                           if(Actor.isHovered(puzzleXAlt[i] - 66, puzzleYAlt[i] - 66, 132, 132)) {
                              draggedPiece = i;
                              cursorActor.posX = Game.originX + puzzleXAlt[i] << Fixed.SHIFT;
                              cursorActor.posY = Game.originY + puzzleYAlt[i] << Fixed.SHIFT;
                              cursorActor.sprite.play(18, 1);
                              Game.setVolume(38);
                              break;
                           }
                        }
                     }

                     if(allDefeated) {
                        guideActor.sprite.setImage(Game.layers[72]);
                        guideActor.sprite.play(4, 1);
                        guideActor.posX = Game.originX + 400 << Fixed.SHIFT;
                        guideActor.posY = Game.originY + 240 << Fixed.SHIFT;
                        pieceStage = 2;
                     }
                  } else if(cursorActor.sprite.isDone()) {
                     defeatedMask |= 1 << draggedPiece;
                     draggedPiece = -1;
                     // piecesRemaining comes from the last draw, which still counted the piece
                     // just cleared, so these texts change when the remaining count drops to 4 and
                     // to 1.
                     if(piecesRemaining == 5) {
                        Game.dialogText = Game.getText(3000);
                        Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                     } else if(piecesRemaining == 2) {
                        Game.dialogText = Game.getText(3001);
                        Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                     }
                  }

                  proceed = false;
               } else if(pieceStage == 2) {
                  if(guideActor.sprite.isDone()) {
                     pieceStage = 3;
                     Game.dialogText = Game.getText(3002);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                     Game.refreshScreen();
                     Game.dragging = false;
                  }

                  proceed = false;
               } else if(draggedPiece == -1) {
                  for(int i = 0; i < pieceKinds.length; ++i) {
                     int px = 400 + pieceRects[i][0];
                     int py = 240 + pieceRects[i][1];
                     int pw = pieceRects[i][2];
                     int ph = pieceRects[i][3];
                     int hw = pw >> 1;
                     int hh = ph >> 1;
                     int centerX = Game.originX + px + hw << Fixed.SHIFT;
                     int centerY = Game.originY + py + hh << Fixed.SHIFT;
                     if(Actor.isInside(px, py, pw, ph)) {
                        draggedPiece = i;
                        cursorActor.posX = centerX;
                        cursorActor.posY = centerY;
                        cursorActor.sprite.play(pieceKinds[i] + 1, 1);
                        if(pieceKinds[draggedPiece] == 15) {
                           Game.dialogText = Game.getText(3003);
                           Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                        } else {
                           Game.dialogText = Game.getText(3004);
                           Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                        }
                        break;
                     }
                  }

                  proceed = false;
               } else if(cursorActor.sprite.isDone()) {
                  // After the target animation, kind 15 ends the level through mode 2; other kinds
                  // restore the prompt text for another try.
                  if(pieceKinds[draggedPiece] == 15) {
                     sceneMode = 2;
                     proceed = true;
                  } else {
                     draggedPiece = -1;
                     Game.dialogText = Game.getText(3002);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                     proceed = false;
                  }
               } else {
                  proceed = false;
               }

               if(!proceed) {
                  return;
               }
            } else if(stepTable[stepIndex * 3] == 111) {
               stepAdvanceRequested = false;
               boolean allPlaced = true;
               boolean proceed;
               if(markerStage == 0) {
                  if(Game.pollInput() > 0) {
                     Game.refreshScreen();
                     markerStage = 1;
                     mapLabel = Game.getText(2974);
                  }

                  proceed = false;
               } else if(markerStage == 1) {
                  boolean cellTapped = false;
                  // allPlaced is complete only when no cell was tapped, because a hit breaks the
                  // loop early, and that is the only case where it is used.
                  for(int i = 0; i < mapCells.length; ++i) {
                     if(mapMarkers[i] == null) {
                        allPlaced = false;
                     }

                     if(Actor.isInside(mapCells[i][0], mapCells[i][1], mapCells[i][2], mapCells[i][3])) {
                        if(mapMarkers[i] != null) {
                           markerStage = 2;
                           mapLabel = Game.getText(2976);
                        } else {
                           if(markersPlaced == 0) {
                              mapLabel = Game.getText(2974);
                           }

                           mapMarkers[i] = new Actor();
                           mapMarkers[i].sprite = new Sprite(Game.layers[113], 120, 120);
                           mapMarkers[i].sprite.setImage(Game.layers[113]);
                           mapMarkers[i].sprite.play(0, -1);
                           mapMarkers[i].posX = Game.cursorX() << Fixed.SHIFT;
                           mapMarkers[i].posY = Game.cursorY() << Fixed.SHIFT;
                           Game.setVolume(39);
                        }

                        Game.refreshScreen();
                        cellTapped = true;
                        break;
                     }
                  }

                  if(!cellTapped) {
                     if(allPlaced) {
                        cursorActor.sprite.setImage(Game.layers[72]);
                        cursorActor.sprite.play(4, 1);
                        cursorActor.posX = Game.originX + 400 << Fixed.SHIFT;
                        cursorActor.posY = Game.originY + 240 << Fixed.SHIFT;
                        markerStage = 3;
                     } else if(Actor.isInside(mapBounds[0], mapBounds[1], mapBounds[2], mapBounds[3])) {
                        markerStage = 2;
                        mapLabel = Game.getText(2975);
                        Game.refreshScreen();
                     }
                  }

                  proceed = false;
               } else if(markerStage == 3) {
                  if(cursorActor.sprite.animId == 4 && cursorActor.sprite.isDone()) {
                     markerStage = 4;
                  }

                  proceed = false;
               } else if(markerStage == 4) {
                  if(Game.pollInput() > 0) {
                     Game.refreshScreen();
                     sceneMode = 2;
                     mapCells = null;
                     mapMarkers = null;
                     mapBounds = null;
                     mapLabel = null;
                     proceed = true;
                  } else {
                     proceed = false;
                  }
               } else if(markerStage == 2 && Game.pollInput() > 0) {
                  Game.refreshScreen();
                  markerStage = 1;
                  mapLabel = Game.getText(2974);
                  proceed = false;
               } else {
                  proceed = false;
               }

               if(!proceed) {
                  return;
               }
            } else if(stepTable[stepIndex * 3] == 110) {
               stepAdvanceRequested = false;
               boolean proceed = false;
               if(rowStage == 0) {
                  if(Game.pollInput() > 0) {
                     Game.refreshScreen();
                     rowStage = 1;
                     Game.dialogText = Game.getText(2830);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                  }
               } else if(rowStage == 1) {
                  int swipeStart = 0;
                  int swipeEnd = 0;
                  // clamp the swipe to the vertical extent of the current row
                  if(Game.touchDown) {
                     // Horizontal touch coordinates are turned into the row's vertical axis as 480
                     // minus x, then both ends are clamped to the row's range, so only travel
                     // inside the row counts.
                     int fromY = 480 - Game.dragStartX;
                     int toY = 480 - Game.touchX;
                     if(fromY < rowRect[1]) {
                        swipeStart = rowRect[1];
                     } else if(fromY > rowRect[1] + rowRect[3]) {
                        swipeStart = rowRect[1] + rowRect[3];
                     } else {
                        swipeStart = fromY;
                     }

                     if(toY < rowRect[1]) {
                        swipeEnd = rowRect[1];
                     } else if(toY > rowRect[1] + rowRect[3]) {
                        swipeEnd = rowRect[1] + rowRect[3];
                     } else {
                        swipeEnd = toY;
                     }
                  }

                  // The swipe must cover more than 25 clamped units while the touch's y stays
                  // within the row's range from rowRect[0] to rowRect[0] + rowRect[2].
                  if(Game.dragging && Math.abs(swipeEnd - swipeStart) > 25 && Game.touchY >= rowRect[0] && Game.touchY <= rowRect[0] + rowRect[2]) {
                     Game.dragging = false;
                     rowStage = 2;
                     Game.layers[115].measure(1, rowIndex, rowRect, 0);
                     rowRect[0] += 400;
                     rowRect[1] += 240;
                     ++rowIndex;
                     guideActor.sprite.play(1 + rowIndex, 1);
                  }
               } else if(rowStage == 2 && guideActor.sprite.isDone()) {
                  if(rowIndex >= 5) {
                     sceneMode = 2;
                     proceed = true;
                  } else {
                     rowStage = 1;
                     ++rowIndex;
                     guideActor.sprite.play(1 + rowIndex, -1);
                     if(rowIndex == 2) {
                        Game.dialogText = Game.getText(2830);
                        Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                     }
                  }
               }

               if(!proceed) {
                  return;
               }
            } else if(stepTable[stepIndex * 3] == 112) {
               stepAdvanceRequested = false;
               if(waitTimer == 0) {
                  ++waitTimer;
                  Game.busy = true;
                  int remaining = Game.actorTotal;
                  while(--remaining >= 0) {
                     Game.stopActor(Game.actorArray[remaining], false);
                  }

                  Game.clearActors(false);
                  Game.scrollX = Scenes.optionD;
                  Game.scrollY = Scenes.optionC;
               }

               if(++waitTimer >= 30) {
                  waitTimer = 0;
                  sceneMode = 2;
               }

               return;
            } else if(stepTable[stepIndex * 3] == 113) {
               stepAdvanceRequested = false;
               boolean proceed = false;
               if(gridStage == 0) {
                  if(Game.pollInput() > 0) {
                     gridStage = 1;
                     Game.dialogText = Game.getText(3119);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                  }
               } else if(gridSelected == -1) {
                  for(int i = 0; i < gridKinds.length; ++i) {
                     if(Actor.isInside(400 + gridRects[i][0], 240 + gridRects[i][1], gridRects[i][2], gridRects[i][3])) {
                        gridSelected = i;
                        if(gridKinds[gridSelected] == 0) {
                           Game.dialogText = Game.getText(3121);
                           Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                        } else {
                           Game.dialogText = Game.getText(3120);
                           Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                        }
                        break;
                     }
                  }
               } else if(++gridTimer > 20) {
                  gridTimer = 0;
                  if(gridKinds[gridSelected] == 1) {
                     sceneMode = 2;
                     gridRects = null;
                     proceed = true;
                  } else {
                     gridSelected = -1;
                     Game.dialogText = Game.getText(3119);
                     Game.dialogWidths = Game.layers[123].wrapText(Game.dialogText, 800, false);
                  }
               }

               if(!proceed) {
                  return;
               }
            }

            boolean forceAdvance = false;
            // Step 103 calls setVolume(28) on animation frame 3 and advances when the animation
            // ends, without needing a key.
            if(stepTable[stepIndex * 3] == 103) {
               stepAdvanceRequested = false;
               if(guideActor.sprite.frame == 3) {
                  Game.setVolume(28);
               }

               if(guideActor.sprite.isDone()) {
                  forceAdvance = true;
               }
            }

            // Step 107: a button moves between the intro page (0) and the answer list (1) through
            // a short transition sprite. A row tap gives 2 if its number matches stepFlagA, 3
            // otherwise, and 4 for the fourth row.
            if(stepTable[stepIndex * 3] == 107) {
               stepAdvanceRequested = false;
               boolean proceed;
               if(choiceState == 2) {
                  // After a right answer, the step waits for Game.confirmed before paging on.
                  proceed = Game.confirmed;
               } else {
                  if((Actor.isInside(519, 382, 140, 90) && choiceState == 0 || Actor.isInside(135, 382, 140, 90) && choiceState == 1) && !Game.dialogOpen) {
                     Game.setVolume(60);
                     Game.dialogOpen = true;
                     Game.dialogSprite = new Sprite(Game.layers[76], 0, 0);
                     if(choiceState == 0) {
                        Game.dialogSprite.play(18, 1);
                        Game.dialogSprite.x = 525;
                        Game.dialogSprite.y = 392;
                     } else if(choiceState == 1) {
                        Game.dialogSprite.play(17, 1);
                        Game.dialogSprite.x = 141;
                        Game.dialogSprite.y = 392;
                     }

                     Game.clearSelection();
                  }

                  if(Game.dialogOpen && Game.dialogSprite != null) {
                     Game.dialogSprite.update(Game.frameMs);
                  }

                  if(Game.dialogSprite != null && Game.dialogSprite.isDone() && Game.dialogOpen) {
                     if(choiceState == 0) {
                        choiceState = 1;
                     } else if(choiceState == 1) {
                        choiceState = 0;
                     }

                     Game.dialogOpen = false;
                     Game.dialogSprite = null;
                  }

                  if(choiceState == 1) {
                     if(Actor.isInside(262, 136, 294, 70)) {
                        if(stepFlagA[stepIndex] == 1) {
                           choiceState = 2;
                        } else {
                           choiceState = 3;
                        }
                     } else if(Actor.isInside(262, 208, 294, 70)) {
                        if(stepFlagA[stepIndex] == 2) {
                           choiceState = 2;
                        } else {
                           choiceState = 3;
                        }
                     } else if(Actor.isInside(262, 280, 294, 70)) {
                        if(stepFlagA[stepIndex] == 3) {
                           choiceState = 2;
                        } else {
                           choiceState = 3;
                        }
                     } else if(Actor.isInside(262, 352, 294, 70)) {
                        choiceState = 4;
                     }

                     if(choiceState >= 3) {
                        proceed = true;
                     } else {
                        if(choiceState == 2) {
                           // the reward shrinks with every earlier attempt, but never below one
                           int reward;
                           if((reward = currentObject.data[13] - currentObject.state * currentObject.data[14]) < 1) {
                              reward = 1;
                           }

                           if(reward == 1) {
                              Game.dialogText = Game.getText(2049);
                           } else {
                              // The first "$$" in text 2050 is replaced by the reward number.
                              int index = (Game.dialogText = Game.getText(2050)).indexOf("$$");
                              Game.dialogText = (new StringBuffer()).append(Game.dialogText.substring(0, index)).append(Integer.toString(reward)).append(Game.dialogText.substring(index + 2, Game.dialogText.length())).toString();
                           }

                           // The score is capped at 999.
                           if((Scenes.score += reward) > 999) {
                              Scenes.score = 999;
                           }

                           Game.dialogWidths = Game.layers[121].wrapText(Game.dialogText, 430, false);
                           cursorActor.posX = Anchors.dialogX + (Game.originX + 10 << Fixed.SHIFT);
                           cursorActor.posY = Anchors.dialogY + (Game.originY + 180 << Fixed.SHIFT);
                        }

                        proceed = false;
                     }
                  } else {
                     proceed = false;
                  }
               }

               if(!proceed) {
                  return;
               }

               forceAdvance = true;
            }

            // Step 108 records the tapped button in menuFlag and choiceState and waits until
            // updateScene has moved the choice state to 4.
            if(stepTable[stepIndex * 3] == 108) {
               choiceMode = 1;
               stepAdvanceRequested = false;
               if(Actor.isInside(240, 260, 180, 90)) {
                  menuFlag = true;
                  choiceState = 1;
                  Game.setVolume(17);
               } else if(Actor.isInside(460, 260, 180, 90)) {
                  menuFlag = false;
                  choiceState = 2;
                  Game.setVolume(18);
               }

               if(choiceState < 4) {
                  return;
               }

               forceAdvance = true;
            }

            // page through the dialog, then move on to the next step once all text is shown
            int key = Game.pollInput();
            if(stepAdvanceRequested || forceAdvance || key == 19 || key == 5 || key == 11) {
               // Raising animTimer to the page width shows the current page in full.
               if(currentStepDuration() > animTimer) {
                  animTimer = currentStepDuration();
               }

               if(phaseCounter < 3 && Game.textIndex < Game.dialogWidths[0]) {
                  phaseCounter = 3;
                  return;
               }

               // Step 102 pages ten lines at a time and the others three; step 103 also waits for
               // its animation.
               if(stepTable[stepIndex * 3] == 102) {
                  Game.textIndex += 10;
               } else if(stepTable[stepIndex * 3] == 103) {
                  if(!guideActor.sprite.isDone()) {
                     return;
                  }

                  Game.textIndex += 3;
               } else {
                  Game.textIndex += 3;
               }

               // Past the last page, textIndex steps back so the final page stays drawn while
               // speakers leave.
               if(stepAdvanceRequested || Game.textIndex >= Game.dialogWidths[0]) {
                  Game.textIndex -= 3;
                  if(stepTable[stepIndex * 3] < 100) {
                     waitingForActors = false;
                     // A speaker leaves when the level ends or the next step has a different
                     // speaker in that slot; the wait then moves the dialog on once the exit
                     // finishes.
                     if(stepIndex == stepCount - 1 || stepTable[stepIndex * 3] != stepTable[(stepIndex + 1) * 3]) {
                        waitingForActors = true;
                        activeActor = playerActor;
                        playerActor.setActive(2, true);
                     }

                     if(stepIndex == stepCount - 1 || stepTable[stepIndex * 3 + 1] != stepTable[(stepIndex + 1) * 3 + 1]) {
                        waitingForActors = true;
                        activeActor = partnerActor;
                        partnerActor.setActive(2, true);
                     }
                  }

                  // With no exit to wait for, the next step starts at once, or the level finishes
                  // through mode 2 after the last step.
                  if(!waitingForActors) {
                     if(stepIndex >= stepCount - 1) {
                        Actor target;
                        if(levelIndexParam >= 0 && (target = Game.findActor(levelIndexParam)) != null && (target.kind == 102 || target.kind == 104)) {
                           finishLevel();
                        }

                        sceneMode = 2;
                        return;
                     }

                     ++stepIndex;
                     setupStep();
                     stepElapsed = 0;
                     eventIndex = 0;
                  }
               }

            }
         }
      }
   }

   /**
    * Runs the follow-up for an actor id: a missing actor is marked, kind 102 is activated, kind
    * 104 starts a scene change to its data[7] level, and any other kind is triggered.
    */
   private static void triggerEvent(int id) {
      Actor target;
      if((target = Game.findActor(id)) == null) {
         Game.markMissing(id);
      } else if(target.kind == 102) {
         Actor.activate(id);
      } else if(target.kind == 104) {
         Game.targetLevel = target.data[7];
         // data[8] of 1 fades through white (0xFFFFFF), otherwise through black.
         if(target.data[8] == 1) {
            Game.fadeRgb = 16777215;
         } else {
            Game.fadeRgb = 0;
         }

         Game.changeScene(101);
         Game.nextState = 202;
         Game.transitionPending = true;
      } else {
         target.trigger(true);
      }
   }

   /**
    * Ends the dialog. For a kind 106 object it enters the next level chosen by the answer;
    * otherwise it fires events, updates linked actors, resets the choice state, and releases the
    * step arrays and portrait sprites.
    */
   private static void finishLevel() {
      stepAdvanceRequested = false;
      if(currentEventId == 1) {
         Actor.inputLayer.setFlags(4096);
      }

      if(currentObject != null && currentObject.kind == 106) {
         // A right answer resets the object's state; a wrong one increases it, which lowers the
         // next reward in step 107. Each branch starts another dialog level from the object's
         // data.
         if(choiceState == 2) {
            currentObject.state = Actor.defaultState;
            enterLevel(currentObject.data[10], -1, -1);
         } else if(choiceState == 3) {
            ++currentObject.state;
            enterLevel(currentObject.data[11], -1, -1);
         } else if(choiceState == 4) {
            enterLevel(currentObject.data[12], -1, -1);
         }

      } else {
         // The given actor is triggered unless step 108 was answered with the right button, in
         // which case the object's data[18] event runs instead when it is 0 or more.
         if(levelIndexParam >= 0 && (choiceMode < 1 || choiceMode == 1 && menuFlag)) {
            triggerEvent(levelIndexParam);
         }

         if(choiceMode == 1 && !menuFlag && currentObject.data[18] >= 0) {
            triggerEvent(currentObject.data[18]);
         }

         if(nextLevelId > 0) {
            Actor source = Game.findActor(levelIndexParam);
            Actor next;
            // A kind 53 actor showing animation 9 or 11 stores the source actor's index when the
            // source is kind 102, and otherwise switches to animation 8; a kind 98 actor plays
            // animation 1.
            if((next = Game.findActor(nextLevelId)) != null && next.kind == 53) {
               if(next.sprite.animId == 9 || next.sprite.animId == 11) {
                  if(source != null && source.kind == 102) {
                     next.data[11] = source.index;
                  } else {
                     next.sprite.play(8, -1);
                  }
               }
            } else if(next != null && next.kind == 98) {
               next.sprite.play(1, -1);
            }
         }

         if(currentObject != null) {
            if(currentObject.data[17] >= 0) {
               Actor.language = currentObject.data[17];
            }

            if(currentObject.data[12] == 2) {
               Game.changeScene(107);
            }
         }

         Game.paused = false;
         if(Game.levelType == 103) {
            Game.changeScene(101);
         }

         // The step arrays are dropped here, so updateScene and updateStep must not run a step
         // again before the next enterLevel.
         stepTable = null;
         stepFlagA = null;
         stepFlagB = null;
         menuFlag = false;
         choiceMode = -1;
         choiceState = -1;
         playerActor.sprite = null;
         partnerActor.sprite = null;
         Game.playSound(22, false);
         Game.setCamera(-1, -2, false);
         Game.clearScreen();
         Game.addButton(0, 3, 100, 80, 201);
      }
   }

   /**
    * Draws the uncleared pieces of step 102 except the selected one, which is drawn through the
    * cursor, then a hint based on how many remain, counting the selected one.
    */
   private static void drawSelectionHint() {
      int count = 0;

      for(int i = 0; i < 5; ++i) {
         if((defeatedMask >> i & 1) == 0) {
            if(i == selectedPiece) {
               ++count;
            } else {
               ++count;
               guideActor.posX = Game.originX + puzzleX[i] << Fixed.SHIFT;
               guideActor.posY = Game.originY + puzzleY[i] << Fixed.SHIFT;
               guideActor.sprite.play(puzzleFlip[i], 1);
               guideActor.draw();
            }
         }
      }

      if(selectedPiece >= 0) {
         cursorActor.draw();
      }

      // One piece left uses text 342, two to four use 341, and all five use 344, but only after
      // the first tap.
      if(count == 1) {
         Game.drawText(123, 0, Game.getText(342), 400, 450, 3);
      } else if(count > 1 && count <= 4) {
         Game.drawText(123, 0, Game.getText(341), 400, 450, 3);
      } else if(count == 5 && selectPhase != 0) {
         Game.drawText(123, 0, Game.getText(344), 400, 450, 3);
      }

   }

   /**
    * Phase 1 shows only the opening animation; otherwise the base image (frame 0 before the
    * opening, 4 after) is drawn with frame i + 1 over it for each visited node.
    */
   private static void drawProgressScene() {
      if(pathPhase == 1) {
         guideActor.draw();
      } else {
         int frame = 0;
         if(pathPhase != 0) {
            frame = 4;
         }

         Game.layers[109].drawImage(Game.gfx, frame, 400, 240, 0, 0, 0);

         for(int i = 0; i < pathNodes.length - 1; ++i) {
            if((pathVisitedMask >> i & 1) == 1) {
               Game.layers[109].drawImage(Game.gfx, i + 1, 400, 240, 0, 0, 0);
            }
         }

         Game.layers[121].setScroll(0);
         // Phase 3 shows the node text in a centred box with a cursor; other phases show the
         // prompt across the bottom.
         if(pathPhase == 3) {
            Game.layers[0].drawImage(Game.gfx, 129, 400, 240, 0, 0, 0);
            Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 240, Game.textIndex, 3, 3, animTimer);
            cursorActor.posX = Anchors.knobX + (Game.originX << Fixed.SHIFT);
            cursorActor.posY = Anchors.knobY + (Game.originY << Fixed.SHIFT);
            cursorActor.draw();
         } else {
            Game.layers[123].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 390, 0, 1000, 3, 1000);
         }
      }

   }

   /**
    * Draws the step 105 image, and its prompt text only while the image has not been tapped.
    */
   private static void drawFinalScene() {
      guideActor.draw();
      Game.layers[123].frameDelay = 22;
      if(guideState == 0) {
         Game.layers[123].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 390, 0, 1000, 3, 1000);
      }

      Game.layers[123].advance();
   }

   /**
    * Multiple-choice screen: after a right answer it shows the reward text in the lower box;
    * otherwise it shows the title, then either the intro page or the four answer rows.
    */
   private static void drawTitleScene() {
      if(choiceState == 2) {
         Game.layers[121].frameDelay = 3;
         Game.layers[0].drawImage(Game.gfx, 129, 400, 420, 0, 0, 0);
         Game.layers[121].setScroll(0);
         Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 196, 420, Game.textIndex, 3, 6, animTimer);
         cursorActor.draw();
      } else {
         Game.layers[0].drawImage(Game.gfx, 166, 400, 60, 0, 0, 0);
         Game.drawText(122, 0, Game.getText(stepTable[stepIndex * 3 + 1]), 400, 110, 3);
         if(choiceState == 0) {
            if(Actor.isHovered(519, 382, 140, 90)) {
               Game.layers[76].drawImage(Game.gfx, 111, 525, 392, 0, 0, 0);
            } else {
               Game.layers[76].drawImage(Game.gfx, 110, 525, 392, 0, 0, 0);
            }

            if(Game.dialogOpen && Game.dialogSprite != null) {
               Game.dialogSprite.tick();
            }

            Game.layers[121].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 245, Game.textIndex, 3, 3, animTimer);
         } else if(choiceState == 1) {
            if(Actor.isHovered(135, 382, 140, 90)) {
               Game.layers[76].drawImage(Game.gfx, 109, 141, 392, 0, 0, 0);
            } else {
               Game.layers[76].drawImage(Game.gfx, 108, 141, 392, 0, 0, 0);
            }

            if(Game.dialogOpen && Game.dialogSprite != null) {
               Game.dialogSprite.tick();
            }

            // Rows are 72 pixels apart and 70 high, matching the tap areas in updateStep; the
            // fourth row always uses text 3.
            for(int i = 0; i < 4; ++i) {
               if(Actor.isHovered(262, 136 + i * 72, 294, 70)) {
                  Game.layers[76].drawImage(Game.gfx, 94, 254, 136 + i * 72, 0, 0, 0);
               } else {
                  Game.layers[76].drawImage(Game.gfx, 93, 254, 136 + i * 72, 0, 0, 0);
               }

               if(i < 3) {
                  Game.drawText(122, 2, Game.getText(stepDelay[stepIndex] + i), 288, 164 + i * 72, 20);
               } else {
                  Game.drawText(122, 2, Game.getText(3), 288, 164 + i * 72, 20);
               }
            }
         }

      }
   }

   /**
    * Draws step 109: the targets (except the picked one in stage 3, which the cursor draws), then
    * the pieces in stage 1, the guide animation in stage 2, and the prompt in every stage but 2.
    */
   private static void drawGridScene() {
      Game.layers[124].drawSubImage(Game.gfx, 0, 0, 400, 240, 0, 0, 0);

      for(int k = 0; k < pieceKinds.length; ++k) {
         if(pieceStage != 3 || k != draggedPiece) {
            int px = 400 + pieceRects[k][0];
            int py = 240 + pieceRects[k][1];
            int hw = pieceRects[k][2] >> 1;
            int hh = pieceRects[k][3] >> 1;
            int cx = px + hw;
            int cy = py + hh;
            if(pieceKinds[k] == 13) {
               Game.layers[38].drawSubImage(Game.gfx, 13, 0, cx, cy, 0, 0, 0);
            } else {
               Game.layers[38].drawSubImage(Game.gfx, 15, 0, cx, cy, 0, 0, 0);
            }
         }
      }

      // Recounts the uncleared pieces each frame for updateStep's text changes; the piece being
      // cleared is counted but drawn by the cursor.
      if(pieceStage <= 1) {
         piecesRemaining = 0;

         for(int k = 0; k < 5; ++k) {
            if((defeatedMask >> k & 1) == 0) {
               if(k == draggedPiece) {
                  ++piecesRemaining;
               } else {
                  ++piecesRemaining;
                  guideActor.posX = Game.originX + puzzleXAlt[k] << Fixed.SHIFT;
                  guideActor.posY = Game.originY + puzzleYAlt[k] << Fixed.SHIFT;
                  guideActor.sprite.play(17, -1);
                  guideActor.draw();
               }
            }
         }

         if(draggedPiece >= 0) {
            cursorActor.draw();
         }
      } else if(pieceStage == 2) {
         guideActor.draw();
      } else if(pieceStage == 3 && draggedPiece >= 0) {
         cursorActor.draw();
      }

      if(pieceStage != 2) {
         Game.layers[123].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 440, 0, 1000, 3, 1000);
      }

   }

   /**
    * Draws step 111: the area and instructions, the placed markers while placing or finishing, the
    * result image in stage 4, and either the label or a blinking continue prompt.
    */
   private static void drawCounterScene() {
      Game.layers[76].drawImage(Game.gfx, 8, 400, 240, 0, 0, 0);
      if(markerStage <= 3) {
         Game.layers[122].setScroll(0);
         Game.layers[122].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 160, 240 + bobOffset, 0, 1000, 6, 1000);
      }

      if(markerStage >= 1 && markerStage <= 3) {
         // markersPlaced is rebuilt from the non-null markers so it matches the grid after each
         // tap.
         markersPlaced = 0;

         for(int i = 0; i < mapCells.length; ++i) {
            if(mapMarkers[i] != null) {
               mapMarkers[i].draw();
               ++markersPlaced;
            }
         }

         if(markerStage == 3) {
            cursorActor.draw();
         }
      } else if(markerStage == 4) {
         Game.layers[114].drawImage(Game.gfx, 0, 400, 240, 0, 0, 0);
      }

      if(markerStage <= 2) {
         Game.drawText(123, 0, mapLabel, 400, 450, 3);
      } else if(markerStage == 4) {
         if((System.currentTimeMillis() & 512L) != 0L) {
            Game.drawText(122, 1, Game.getText(40), 400, 450, 3);
         }
      }

   }

   /**
    * Appends dots for j = 0, 2, 4 and so on below waitTimer % 12: a timer of 7 gives n = 7 and
    * four dots, so the count cycles from 0 to 6.
    */
   private static void drawLoadingDots() {
      StringBuffer buffer = new StringBuffer(Game.dialogText);
      int n = waitTimer % 12;

      for(int j = 0; j < n; ++j) {
         if(j % 2 == 0) {
            buffer.append(".");
         }
      }

      Game.drawText(123, 0, buffer.toString(), 330, 240, 6);
   }

   /**
    * Draws step 113's cells from layer 66, anchored at each cell's horizontal centre and bottom
    * edge, with the prompt text below.
    */
   private static void drawPuzzleScene() {
      Game.layers[124].drawSubImage(Game.gfx, 0, 0, 400, 240, 0, 0, 0);

      for(int i = 0; i < gridKinds.length; ++i) {
         // the selected cell blinks while its answer is shown
         if(gridStage != 1 || i != gridSelected || gridTimer % 5 <= 2) {
            int px = 400 + gridRects[i][0];
            int py = 240 + gridRects[i][1];
            int hw = gridRects[i][2] >> 1;
            int sh = gridRects[i][3];
            int cx = px + hw;
            int cy = py + sh;
            Game.layers[66].drawSubImage(Game.gfx, gridKinds[i], 0, cx, cy, 0, 0, 0);
         }
      }

      Game.layers[123].drawText(Game.gfx, Game.dialogText, Game.dialogWidths, 400, 440, 0, 1000, 3, 1000);
   }
}
