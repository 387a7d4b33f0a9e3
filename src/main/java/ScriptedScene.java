/**
 * Runs scripted dialogue scenes decoded from the "/DIALOG" resource, including plain speaker
 * lines, special panels and small interactive stages, with all state held in static fields so only
 * one scene runs at a time. loadDialogData must run first. enterScene then finds a dialog record
 * by id, unpacks its steps into parallel per-step arrays, and prepares step 0 through setupStep.
 * After that, updateScene runs once per tick to take input, advance text pages and move between
 * steps, and renderScene runs once per frame to draw the step chosen by its command word. When the
 * last step ends, sceneState becomes 2 and the next update calls endScene, which fires the linked
 * actors and releases the step arrays.
 */
public final class ScriptedScene {
    /**
     * Portrait marker for the first speaker slot of a step, drawn when choiceFlags is 1.
     * enterScene gives it a fresh Animation and endScene sets that to null.
     */
    private static Sprite playerMarker = new Sprite();
    /**
     * Portrait marker for the second speaker slot, drawn when choiceFlags is not 1. It shares the
     * player marker's x position.
     */
    private static Sprite partnerMarker = new Sprite();
    /**
     * General stage sprite. setupStep copies a different sprite sheet into it for each command,
     * and the find and piece stages reposition it once per item while drawing.
     */
    static Sprite menuCursor = new Sprite();
    /**
     * Continue marker on text panels. The find, piece, grid and option stages also use it for
     * their pick animation.
     */
    static Sprite selectionCursor = new Sprite();
    /**
     * effectA to effectD hold the current stepData action. A is the player marker animation and B
     * is the animation that follows it (-1 means A loops). C and D are the same pair for the
     * partner marker.
     */
    private static int effectA;
    private static int effectB;
    private static int effectC;
    private static int effectD;
    /**
     * Set by the command-100 draw branch and cleared in the same renderScene call after it has
     * placed the continue marker.
     */
    private static boolean speakerFlip = false;
    /**
     * 0 means the first update has not run yet, 1 means the scene is running, and 2 means endScene
     * runs on the next update. States 0 and 2 draw only the fade fill.
     */
    static int sceneState;
    /**
     * While true, updateScene only ticks the markers until activeMarker finishes its slide.
     */
    private static boolean waitingForMove;
    /**
     * The marker whose transition updateScene waits on. When both markers start a slide, the
     * partner is assigned last and is the one waited on.
     */
    private static Sprite activeMarker;
    /**
     * When set, the next confirm check acts as if a confirm key was pressed and ends the step even
     * if text pages remain. Each interactive command clears it every update.
     */
    static boolean forceAdvance;
    /**
     * One bit per item 0 to 4 collected in the find stage (102) and the piece stage (109).
     * setupStep clears it for every step.
     */
    private static int collectedMask;
    /**
     * Id read from the dialog record that enterScene stopped on. If no id matches, it holds the
     * last record's id. endScene sets a player flag when it is 1.
     */
    private static int matchedSlot;
    private static int collectedPlaceholderUnused;
    /**
     * The whole dialog resource. It starts with a big-endian entry count, then one 2-byte offset
     * per entry, each pointing to a record.
     */
    private static byte[] sceneData;
    /**
     * Three shorts per step: command or first speaker, second speaker or a label string id, and
     * the text string id. A value of -1 in a speaker slot means no speaker.
     */
    static short[] scriptCommands;
    /**
     * Per step. For speaker steps, 1 selects the first slot as the talking side. For command 107,
     * a value of 1 to 3 marks which list row is the right answer.
     */
    private static byte[] choiceFlags;
    /**
     * A value of 1 starts the shake: shakeOffset 1 and shakeTimer 0.
     */
    private static byte[] resetFlags;
    /**
     * Animation or frame variant used by commands 101 and 103. For command 101, variant 2 also
     * plays sound 30 and skips the voice logic.
     */
    private static byte[] variantIds;
    private static byte[] subKinds;
    /**
     * For command 100, 1 plays animation 2 of sprite 71 and sound 20 when the step starts.
     */
    private static byte[] showPortrait;
    /**
     * Base string id for the three answer rows of the command-107 list. Row r shows string textIds
     * + r.
     */
    private static short[] textIds;
    /**
     * Index of the current step, used as the row into every per-step array (scriptCommands uses
     * sceneIndex * 3).
     */
    static int sceneIndex;
    private static int sceneCount;
    /**
     * Script key that endScene passes to triggerActor. A negative value disables it.
     */
    private static int linkedActorId;
    /**
     * Passed as the last drawTextBlock argument. setupStep sets it to 1000, each rendered frame
     * adds 5, and a confirm raises it to at least currentSegmentWidth().
     */
    private static int timerValue;
    /**
     * Passed to drawTextBlock for plain speaker steps and raised by 1 per frame up to 3. A confirm
     * while it is below 3 only sets it to 3 and does not turn the page.
     */
    private static int hintLevel;
    /**
     * Script key of a second actor that endScene updates when the key is greater than 0. Dialog
     * 4203 forces it to -1.
     */
    private static int secondaryActorId;
    /**
     * Actor that owns the scene. enterScene clears it, so it has to be set after enterScene
     * returns. The command-107 reward and endScene both read its params.
     */
    static Sprite activeActor;
    /**
     * Ensures that at most one voice sound plays per scene. enterScene resets it.
     */
    private static boolean voicePlayed;
    /**
     * Sum of Game.frameDelta since the step started or since the last slide finished. It is
     * compared with each stepData action's start tick.
     */
    static int elapsedTicks;
    /**
     * A negative anchorX selects the standard bottom panel with portraits. Otherwise the text
     * bubble is drawn at (anchorX, anchorY).
     */
    private static int anchorX;
    private static int anchorY;
    /**
     * Per step, five shorts per timed action: start tick, player animation, player follow-up,
     * partner animation, partner follow-up.
     */
    private static short[][] stepData;
    /**
     * Index of the next stepData action to fire. Actions fire in order, at most one per update.
     */
    private static int stepIndex;
    /**
     * Shake offset in pixels. Its sign flips every frame, and it becomes 0 once shakeTimer passes
     * 1000.
     */
    private static int shakeOffset;
    private static int shakeTimer;
    // Image slot of the portrait shown for each speaker id below 100
    private static byte[] markerImageIds = {3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19,
            6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28};
    /**
     * Copy of the text page taken by handleMenuKey when the menu opens during scene 103.
     * renderScene restores it after the menu closes.
     */
    static short[] savedBuffer = null;
    static String savedText = null;
    static int savedPosition = 0;
    static boolean menuOpen;
    /**
     * True while the command-108 choice rests on option 1. endScene uses it to pick which actor to
     * trigger.
     */
    static boolean hasWideMenu;
    /**
     * Text page that renderScene copies into Game while the menu is open, then clears.
     */
    static short[] pendingBuffer = null;
    static String pendingText = null;
    static Sprite endCursor = new Sprite();
    /**
     * For command 107: 0 is the prompt, 1 the list, 2 the right answer shown, 3 a wrong answer and
     * 4 the fourth row. For command 108 it is 1 or 2. endScene resets it to -1.
     */
    static int menuChoice;
    /**
     * Row 0 to 3 highlighted in the command-107 list. It wraps in both directions.
     */
    private static int menuCursorIndex = 0;
    /**
     * Set to 1 by a command-108 step and reset to -1 by endScene. endScene reads it to choose
     * between the linked actor and activeActor.params[18].
     */
    static int pendingHint;
    /**
     * Animation offset per find-stage item. The drawn item plays this value and its pick animation
     * plays this value + 1.
     */
    private static byte[] slotBonus = {0, 0, 0, 0, 0};
    private static int selectedSlot;
    /**
     * Command-102 stages: 0 is the intro, 1 picking items, 2 the completion animation, 3 waiting
     * for any key.
     */
    private static int puzzleStage;
    /**
     * Command-104 stages: 0 waits for confirm, 1 loads the touch areas, 2 waits for a touch, 3
     * shows the text of the point just found.
     */
    private static byte moveState;
    /**
     * Entries 0 to 2 are the touch areas of the three points, in screen pixels. Entry 3 is set
     * from frame 0 of sprite 107 in setupStep.
     */
    private static int[][] pointRects;
    private static byte foundMask;
    private static int foundCount;
    /**
     * Command-105 stages: 0 is aiming, 1 the hit animation, 2 done. Stage 2 also keeps the cursor
     * sprite drawn in the following plain speaker step.
     */
    private static byte stageState;
    /**
     * Aim point of the command-105 stage in screen pixels. It starts at (142, 120) and returns
     * there after a hit.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Kind of each of the four command-109 slots. Kind 15 is the slot that ends the stage; kind 13
     * slots only show text 3004. The pick animation is kind + 1.
     */
    private static byte[] slotKinds;
    private static int[][] slotRects;
    /**
     * Item being picked in command 109's subStage 1. In subStage 3 it is instead the index of the
     * slot being opened. -1 means none.
     */
    static int heldPiece;
    /**
     * Command-109 stages: 0 is the intro, 1 picking items, 2 the completion animation, 3 choosing
     * a slot.
     */
    private static int subStage;
    private static int focusIndex;
    /**
     * Set by drawPieceBoard to the number of uncollected items, counting the one being picked.
     * updateScene reads the value from the last drawn frame.
     */
    private static int pieceCount;
    /**
     * Command-111 stages: 0 intro, 1 placing pieces, 2 message shown, 3 completion animation, 4
     * final image.
     */
    private static int puzzleState;
    /**
     * Built in setupStep only while null. The command-111 stage sets all of them to null when it
     * ends, so the next grid step rebuilds them.
     */
    private static int[][] gridRects;
    static Sprite[] gridPieces;
    private static int[] gridBounds;
    private static String statusText;
    private static int placedCount;
    /**
     * Command-110 stage: 0 intro, 1 waiting for confirm, 2 one-shot animation running.
     */
    private static int stepCounter;
    private static int stepsDone;
    private static int[] stepPosition;
    /**
     * Counts updates of the command-112 save step. drawTypingText also uses it for the dots.
     */
    private static int frameCounter;
    /**
     * Icon frame for each of the six options. 1 marks the option that ends the stage; 0 shows text
     * 3121 and lets the player pick again.
     */
    private static byte[] optionIcons;
    private static int[][] optionRects;
    private static int optionStage;
    private static int chosenOption;
    /**
     * Highlighted option, 0 to 5. Left and right move by 1 and up and down by 3, all wrapping.
     */
    private static int optionFocus;
    /**
     * Updates counted after an option is picked. The result resolves when it passes 20.
     */
    private static int optionTicks;

    static {
        // Starting values for the stage fields. setupStep resets most of them again whenever a
        // step with that command begins.
        moveState = 0;
        pointRects = new int[4][4];
        foundMask = 0;
        foundCount = 0;
        stageState = 0;
        cursorX = 142;
        cursorY = 120;
        slotKinds = new byte[]{13, 13, 13, 15};
        slotRects = new int[slotKinds.length][4];
        focusIndex = -1;
        pieceCount = 0;
        puzzleState = 0;
        gridRects = null;
        gridPieces = null;
        gridBounds = null;
        statusText = null;
        placedCount = 0;
        stepCounter = 0;
        stepsDone = 0;
        stepPosition = new int[4];
        frameCounter = 0;
        optionIcons = new byte[]{0, 1, 0, 0, 0, 0};
        optionRects = new int[optionIcons.length][4];
        optionStage = 0;
        chosenOption = -1;
        optionFocus = 0;
        optionTicks = 0;
    }

    /**
     * Loads entry 0 of the "/DIALOG" resource into sceneData. This must run before enterScene,
     * which reads sceneData without a check.
     */
    static void loadDialogData() {
        Game.openResource("/DIALOG");
        sceneData = Game.loadData(0);
        Game.closeResource();
    }

    /**
     * A negative dialogId only switches to screen Game.cursorY2. Otherwise this ends type-91
     * actors in state 1, decodes the matching record, prepares step 0, and sets up the touch
     * widgets.
     */
    static void enterScene(int dialogId, int linkedId, int secondaryId) {
        if(dialogId < 0) {
            Game.setScreen(Game.cursorY2);
        } else {
            // Dialog 4203 never updates a secondary actor in endScene.
            if(dialogId == 4203) {
                secondaryId = -1;
            }

            Sprite nextSprite;
            // Walks the list in bucket 1 and reads nextEntity before changing the current sprite.
            // Each type-91 sprite in state 1 moves to state 4, takes its previous position as its
            // velocity, and plays animation 4.
            for(Sprite sprite = Sprite.bucketHeads[1]; sprite != null; sprite = nextSprite) {
                nextSprite = sprite.nextEntity;
                if(sprite.type == 91 && sprite.state == 1) {
                    sprite.state = 4;
                    sprite.velX = sprite.prevPosX;
                    sprite.velY = sprite.prevPosY;
                    sprite.sprite.play(4, -1);
                }
            }

            Game.currentScript.setFlag(4);
            Game.setSoftKeys(-1, -2, false);
            // Two bytes are combined big-endian with the high byte sign-extended. For example,
            // bytes 0xFF 0xFF give (-1 << 8) + 255 = -1. This is how -1 is stored to mean no
            // speaker.
            int dialogCount = (sceneData[0] << 8) + (sceneData[1] & 255);
            int offset = -1;

            // Linear search over the offset table. The offset is masked to 16 bits so offsets
            // above 32767 stay positive. If no id matches, the loop ends on the last entry, and
            // that record is decoded.
            for(int entry = 0; entry < dialogCount; ++entry) {
                int indexPos = 2 + (entry << 1);
                offset = (sceneData[indexPos] << 8) + (sceneData[indexPos + 1] & 255) & '\uffff';
                matchedSlot = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                if(matchedSlot == dialogId) {
                    break;
                }
            }

            // The record layout is id, anchorX, anchorY and step count (2 bytes each). Each step
            // then has three shorts, a choice byte, a reset byte, an action count byte, five
            // shorts per action, variant, sub-kind and portrait bytes, and a text id short. A step
            // with one action takes 14 + 10 = 24 bytes.
            if(offset != -1) {
                offset += 2;
                anchorX = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                offset += 2;
                anchorY = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                offset += 2;
                sceneCount = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                offset += 2;
                scriptCommands = new short[sceneCount * 3];
                choiceFlags = new byte[sceneCount];
                resetFlags = new byte[sceneCount];
                variantIds = new byte[sceneCount];
                subKinds = new byte[sceneCount];
                showPortrait = new byte[sceneCount];
                textIds = new short[sceneCount];
                stepData = new short[sceneCount][];

                // Each step's fields are read in file order. Changing any field width shifts every
                // following step, so the reads must match the resource layout exactly.
                for(int step = 0; step < sceneCount; ++step) {
                    int value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                    offset += 2;
                    scriptCommands[step * 3] = (short)value;
                    value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                    offset += 2;
                    scriptCommands[step * 3 + 1] = (short)value;
                    value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                    offset += 2;
                    scriptCommands[step * 3 + 2] = (short)value;
                    choiceFlags[step] = sceneData[offset++];
                    resetFlags[step] = sceneData[offset++];
                    byte actionCount = sceneData[offset++];
                    stepData[step] = new short[actionCount * 5];

                    for(int action = 0; action < actionCount; ++action) {
                        value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                        offset += 2;
                        stepData[step][action * 5] = (short)value;
                        value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                        offset += 2;
                        stepData[step][action * 5 + 1] = (short)value;
                        value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                        offset += 2;
                        stepData[step][action * 5 + 2] = (short)value;
                        value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                        offset += 2;
                        stepData[step][action * 5 + 3] = (short)value;
                        value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                        offset += 2;
                        stepData[step][action * 5 + 4] = (short)value;
                    }

                    variantIds[step] = sceneData[offset++];
                    subKinds[step] = sceneData[offset++];
                    showPortrait[step] = sceneData[offset++];
                    value = (sceneData[offset] << 8) + (sceneData[offset + 1] & 255);
                    offset += 2;
                    textIds[step] = (short)value;
                }
            }

            // The markers get new Animations every scene because endScene sets their sprite fields
            // to null.
            playerMarker.sprite = new Animation(Game.sprites[3], 120, 120);
            partnerMarker.sprite = new Animation(Game.sprites[3], 120, 120);
            sceneIndex = 0;
            linkedActorId = linkedId;
            secondaryActorId = secondaryId;
            Game.clearKeyState();
            voicePlayed = false;
            // setupStep runs before sceneState is chosen because it needs sceneIndex 0 and the
            // decoded arrays.
            setupStep();
            // Steps with command 100 to 105 or 109 to 113, or screen 102, start directly in state
            // 1. Commands 106 to 108 and speaker steps get one state-0 update first, so the fade
            // fill is drawn for a frame.
            if(scriptCommands[sceneIndex * 3] != 100 && scriptCommands[sceneIndex * 3] != 102 && scriptCommands[sceneIndex * 3] != 101 && scriptCommands[sceneIndex * 3] != 103 && scriptCommands[sceneIndex * 3] != 104 && scriptCommands[sceneIndex * 3] != 105 && scriptCommands[sceneIndex * 3] != 109 && scriptCommands[sceneIndex * 3] != 111 && scriptCommands[sceneIndex * 3] != 110 && scriptCommands[sceneIndex * 3] != 112 && scriptCommands[sceneIndex * 3] != 113 && Game.cursorY2 != 102) {
                sceneState = 0;
            } else {
                sceneState = 1;
            }

            // Alpha 0 with black makes the state-0 and state-2 fill in renderScene transparent.
            Game.alpha = 0;
            Game.fadeColorRgb = 0;
            activeActor = null;
            // Touch regions (x, y, width, height, id). The 0,0,50,40 region matches the one
            // handleMenuKey tests while the menu is open.
            Game.clearWidgets();
            Game.addWidget(0, 0, 50, 40, 201);
            Game.addWidget(50, 0, 190, 297, 202);
            Game.addWidget(0, 40, 62, 257, 202);
        }

    }

    static void renderScene() {
        // Restores the text page saved by handleMenuKey once the menu is closed and no state change
        // is pending. The copy length is GameData.segmentBuffer.length, not the length of
        // savedBuffer, so savedBuffer must be at least that long.
        if(savedBuffer != null && Game.nextState == -1 && !menuOpen) {
            System.arraycopy(savedBuffer, 0, Game.textLines, 0, GameData.segmentBuffer.length);
            Game.text = new StringBuffer(savedText).toString();
            Game.position = savedPosition;
            savedBuffer = null;
            savedText = null;
        }

        // While the menu is open, any page queued in pendingBuffer replaces the current text.
        // Unlike the restore above, this does not touch Game.position.
        if(pendingBuffer != null && menuOpen) {
            System.arraycopy(pendingBuffer, 0, Game.textLines, 0, GameData.segmentBuffer.length);
            Game.text = new StringBuffer(pendingText).toString();
            pendingBuffer = null;
            pendingText = null;
        }

        // States 0 and 2 skip every panel and draw only the fade fill at the end.
        if(sceneState != 0 && sceneState != 2) {
            // shakeTimer counts frameDelta from the step that started the shake. After 1000 the
            // offset stays at 0.
            if(shakeTimer > 1000) {
                shakeOffset = 0;
            } else {
                shakeTimer += Game.frameDelta;
            }

            // With the menu open, the scene draws nothing here. drawMenuOverlay draws the menu
            // instead.
            if(menuOpen) {
                return;
            }

            int panelOffset = 0;
            // Commands below 100, including -1, draw the bottom frame. In panel mode the talking
            // side's marker is drawn at (46, 195) plus scroll, as an 8.8 fixed-point world
            // position: (46 + scrollX) << 8.
            if(scriptCommands[sceneIndex * 3] < 100) {
                Game.sprites[0].drawFrame(Game.graphics, 125, 120, 297 + shakeOffset, 32);
                if(anchorX < 0) {
                    if(scriptCommands[sceneIndex * 3] != -1 && choiceFlags[sceneIndex] == 1) {
                        playerMarker.posX = 46 + Game.scrollX << 8;
                        playerMarker.posY = 195 + Game.scrollY << 8;
                        playerMarker.render();
                    }

                    if(scriptCommands[sceneIndex * 3 + 1] != -1 && choiceFlags[sceneIndex] != 1) {
                        partnerMarker.posX = 46 + Game.scrollX << 8;
                        partnerMarker.posY = 195 + Game.scrollY << 8;
                        partnerMarker.render();
                    }
                }
            }

            // Flipping the sign every frame makes a shake of 1 alternate between +1 and -1 pixels.
            shakeOffset = -shakeOffset;
            Game.sprites[119].setStyle(0);
            Game.sprites[120].endBlock();
            // Panel chosen by command word. Values below 100 that match no branch fall through to
            // the plain speaker panel at the end.
            if(scriptCommands[sceneIndex * 3] == 100) {
                panelOffset = 90;
                speakerFlip = true;
                Game.sprites[119].setMode(3);
                Game.sprites[0].drawFrame(Game.graphics, 129, 120, 238, 0);
                Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 30, 238, Game.position, 3, 6, timerValue);
            } else if(scriptCommands[sceneIndex * 3] == 106) {
                // The panel is moved away from the active actor when the actor sits in the band it
                // would cover. For screenY 150: top is 100, below is 35 and above is 81, so the
                // offset is 35 - 14 = 21 and the frame is drawn at y 95. An actor outside the band
                // leaves the offset at -14.
                int top = Game.activeActor.screenY - 50;
                if(Game.activeActor.screenY > 115 && top < 181) {
                    int below = Game.activeActor.screenY - 115;
                    int above = 181 - top;
                    panelOffset = below < above ? below : -above;
                }

                panelOffset -= 14;
                Game.sprites[0].drawFrame(Game.graphics, 132, 120, panelOffset + 74, 0);
                Game.drawText(121, 0, Game.getLocalizedString(scriptCommands[sceneIndex * 3 + 1]), 120, panelOffset + 52, 3);
                Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 30, panelOffset + 137, Game.position, 3, 6, timerValue);
            } else if(scriptCommands[sceneIndex * 3] == 107) {
                drawChoiceList();
            } else if(scriptCommands[sceneIndex * 3] == 108) {
                Game.sprites[0].drawFrame(Game.graphics, 142, 120, 148, 0);
                // Yes/no buttons at x 60 and 135. The selected button toggles frames every 512 ms
                // through bit 9 of the clock. An unselected button shows its lit frame only when
                // Sprite.isNearFocus reports its area.
                if(menuChoice == 1) {
                    if((System.currentTimeMillis() & 512L) != 0L) {
                        Game.sprites[0].drawFrame(Game.graphics, 151, 60, 148, 0);
                    } else {
                        Game.sprites[0].drawFrame(Game.graphics, 150, 60, 148, 0);
                    }
                } else if(Sprite.isNearFocus(60, 148, 180, 90)) {
                    Game.sprites[0].drawFrame(Game.graphics, 151, 60, 148, 0);
                } else {
                    Game.sprites[0].drawFrame(Game.graphics, 150, 60, 148, 0);
                }

                if(menuChoice == 2) {
                    if((System.currentTimeMillis() & 512L) != 0L) {
                        Game.sprites[0].drawFrame(Game.graphics, 153, 135, 148, 0);
                    } else {
                        Game.sprites[0].drawFrame(Game.graphics, 152, 135, 148, 0);
                    }
                } else if(Sprite.isNearFocus(135, 148, 180, 90)) {
                    Game.sprites[0].drawFrame(Game.graphics, 153, 135, 148, 0);
                } else {
                    Game.sprites[0].drawFrame(Game.graphics, 152, 135, 148, 0);
                }

                Game.drawText(121, 0, Game.getLocalizedString(0), 7, 290, 36);
                Game.allowInput = true;
                Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 118, Game.position, 3, 3, timerValue);
            } else if(scriptCommands[sceneIndex * 3] == 102) {
                Game.sprites[75].drawFrame(Game.graphics, 8, 120, 148, 0);
                Game.sprites[120].setStyle(0);
                // The stage text is measured again every frame at width 232, so changes to
                // Game.text show without a separate measure call.
                Game.textLines = Game.sprites[120].measure(Game.text, 232, 0);
                Game.sprites[120].drawTextBlock(Game.graphics, Game.text, Game.textLines, 7, 148 + shakeOffset, Game.position, 10, 6, timerValue);
                Game.sprites[121].setMode(9);
                // Stage 2 draws only the completion animation and stage 3 only the text. Stages 0
                // and 1 draw the items, and stage 0 also overlays prompt 340.
                if(puzzleStage == 2) {
                    menuCursor.render();
                } else if(puzzleStage != 3) {
                    drawFindGame();
                    if(puzzleStage == 0) {
                        Game.sprites[121].drawText(Game.graphics, Game.getLocalizedString(340), Game.sprites[121].measure(Game.getLocalizedString(340), 236, 0), 120, 148, 0, 999, 3);
                    }
                }

                // Hint string 38 blinks at the bottom, shown in alternate 512 ms halves.
                if((System.currentTimeMillis() & 512L) != 0L) {
                    Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
                }
            } else if(scriptCommands[sceneIndex * 3] == 104) {
                Game.sprites[121].setMode(9);
                drawPointStage();
                if((System.currentTimeMillis() & 512L) != 0L) {
                    Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
                }
            } else if(scriptCommands[sceneIndex * 3] == 105) {
                Game.sprites[121].setMode(9);
                drawCursorSprite();
            } else if(scriptCommands[sceneIndex * 3] == 109) {
                Game.sprites[121].setMode(9);
                drawPieceBoard();
                if(heldPiece == -1 && subStage != 3 && (System.currentTimeMillis() & 512L) != 0L) {
                    Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
                }
            } else if(scriptCommands[sceneIndex * 3] == 111) {
                Game.sprites[121].setMode(9);
                drawGridStage();
                if((System.currentTimeMillis() & 512L) != 0L) {
                    Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
                }
            } else if(scriptCommands[sceneIndex * 3] == 110) {
                Game.sprites[121].setMode(9);
                Game.sprites[113].drawFrame(Game.graphics, 0, 120, 148, 0);
                menuCursor.render();
                Game.sprites[121].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 248, 0, 1000, 3, 1000);
                if((System.currentTimeMillis() & 512L) != 0L) {
                    Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
                }
            } else if(scriptCommands[sceneIndex * 3] == 112) {
                drawTypingText();
            } else if(scriptCommands[sceneIndex * 3] == 113) {
                Game.sprites[121].setMode(9);
                drawOptionPicker();
            } else if(scriptCommands[sceneIndex * 3] == 101) {
                // The variant picks frame 8 + variant of sprite 2 for the side picture, so variant
                // 1 is frame 9. The text is wrapped again every frame at width 175.
                panelOffset = 93;
                Game.sprites[0].drawFrame(Game.graphics, 126, 120, 148 + shakeOffset + 93, 0);
                Game.sprites[2].drawFrame(Game.graphics, 9 + variantIds[sceneIndex] - 1, 35, 236, 0);
                Game.sprites[120].setStyle(0);
                Game.textLines = Game.sprites[120].measure(Game.text, 175, 0);
                Game.sprites[120].drawTextBlock(Game.graphics, Game.text, Game.textLines, 60, 234, Game.position, 3, 6, timerValue);
            } else if(scriptCommands[sceneIndex * 3] == 103) {
                Game.sprites[0].drawFrame(Game.graphics, 129, 120, 148 + shakeOffset, 0);
                menuCursor.render();
            } else {
                if(stageState == 2) {
                    drawCursorSprite();
                }

                Game.sprites[0].frameWidth(179);
                Game.sprites[0].drawFrame(Game.graphics, 197, 120, 297, 0);
                // The speaking side's name is string speaker + 207, so speaker 5 shows string 212.
                // With anchorX set, a bubble is drawn at the anchor and the text starts 100 pixels
                // to its left.
                if(anchorX < 0) {
                    if(choiceFlags[sceneIndex] == 1) {
                        short speaker = scriptCommands[sceneIndex * 3];
                        Game.sprites[121].setStyle(0);
                        Game.drawText(121, 3, Game.getLocalizedString(speaker + 207), 20, 210, 20);
                        Game.sprites[121].endBlock();
                    } else {
                        short speaker = scriptCommands[sceneIndex * 3 + 1];
                        Game.sprites[121].setStyle(0);
                        Game.drawText(121, 3, Game.getLocalizedString(speaker + 207), 20, 210, 20);
                        Game.sprites[121].endBlock();
                    }

                    Game.sprites[119].setMode(4);
                    Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 30, 222 + shakeOffset, Game.position, hintLevel, 20, timerValue);
                } else {
                    Game.sprites[2].drawFrame(Game.graphics, 129, anchorX, anchorY, 0);
                    Game.sprites[120].drawTextBlock(Game.graphics, Game.text, Game.textLines, anchorX - 100, anchorY, Game.position, 3, 6, timerValue);
                }
            }

            Game.sprites[120].endBlock();
            // Runs for every panel that was drawn, so timerValue and hintLevel advance once per
            // visible frame.
            timerValue += 5;
            if(hintLevel < 3) {
                ++hintLevel;
            }

            // Only commands 100, 101, 106 and the plain speaker panel get the continue marker. The
            // second test catches 103, 107 and 108.
            if(scriptCommands[sceneIndex * 3] != 102 && scriptCommands[sceneIndex * 3] != 104 && scriptCommands[sceneIndex * 3] != 105 && scriptCommands[sceneIndex * 3] != 109 && scriptCommands[sceneIndex * 3] != 110 && scriptCommands[sceneIndex * 3] != 111 && scriptCommands[sceneIndex * 3] != 112 && scriptCommands[sceneIndex * 3] != 113) {
                if(scriptCommands[sceneIndex * 3] == 103 || scriptCommands[sceneIndex * 3] == 108 || scriptCommands[sceneIndex * 3] == 104 || scriptCommands[sceneIndex * 3] == 105 || scriptCommands[sceneIndex * 3] == 109 || scriptCommands[sceneIndex * 3] == 107) {
                    return;
                }

                // Positions are 8.8 fixed point: 55040 is 215 << 8, 39168 is 153, 31488 is 123,
                // 40960 is 160, 56576 is 221, 38400 is 150, 30720 is 120 and 71168 is 278. For
                // command 100, speakerFlip was set earlier in this call, so y is 153.
                if(scriptCommands[sceneIndex * 3] == 100) {
                    selectionCursor.posX = 55040 + (Game.scrollX << 8);
                    if(speakerFlip) {
                        selectionCursor.posY = 39168 + (Game.scrollY << 8);
                        speakerFlip = false;
                    } else {
                        selectionCursor.posY = 31488 + (Game.scrollY << 8);
                    }
                } else if(scriptCommands[sceneIndex * 3] == 106) {
                    selectionCursor.posX = 55040 + (Game.scrollX << 8);
                    selectionCursor.posY = 40960 + (Game.scrollY << 8);
                } else if(scriptCommands[sceneIndex * 3] == 101) {
                    selectionCursor.posX = 56576 + (Game.scrollX << 8);
                    selectionCursor.posY = 38400 + (Game.scrollY << 8);
                } else {
                    selectionCursor.posX = 30720 + (Game.scrollX << 8);
                    selectionCursor.posY = 71168 + (Game.scrollY << 8);
                }

                // panelOffset is in pixels, so it is shifted to 8.8 before it is added. Command
                // 100's offset of 90 puts the marker at y 243.
                selectionCursor.posY += panelOffset << 8;
                selectionCursor.render();
            }
        } else {
            // Fade fill over the whole 240 by 297 screen, with Game.alpha in the top byte.
            Game.setDrawColor(Game.alpha << 24 | Game.fadeColorRgb);
            Game.fillRect(0, 0, 240, 297);
        }

    }

    /**
     * Prepares the step at sceneIndex: loads and wraps its text at a width that depends on the
     * command, resets that command's stage state, loads marker portraits, starts slides, applies
     * tick-0 actions and picks a sound.
     */
    private static void setupStep() {
        boolean skipVoice = false;
        // The third short of the step is the string id of its text.
        Game.text = Game.getLocalizedString(scriptCommands[sceneIndex * 3 + 2]);
        Game.sprites[119].setStyle(0);
        timerValue = 1000;
        if(scriptCommands[sceneIndex * 3] == 100) {
            Game.textLines = Game.sprites[119].measure(Game.text, 177, 0);
            if(showPortrait[sceneIndex] == 1) {
                // The portrait animation plays once, together with sound 20.
                menuCursor.sprite.copyFrom(Game.sprites[71]);
                menuCursor.sprite.play(2, 1);
                Game.playMusic(20, false);
            }

            selectionCursor.posX = 55040 + (Game.scrollX << 8);
            selectionCursor.posY = 31488 + (Game.scrollY << 8);
        } else if(scriptCommands[sceneIndex * 3] == 108) {
            Game.textLines = Game.sprites[119].measure(Game.text, 177, 0);
            forceAdvance = false;
        } else if(scriptCommands[sceneIndex * 3] == 107) {
            menuChoice = 0;
            Game.textLines = Game.sprites[119].measure(Game.text, 177, 0);
            forceAdvance = false;
        } else if(scriptCommands[sceneIndex * 3] == 106) {
            Game.textLines = Game.sprites[119].measure(Game.text, 215, 0);
            selectionCursor.posX = 55040 + (Game.scrollX << 8);
            selectionCursor.posY = 40960 + (Game.scrollY << 8);
        } else if(scriptCommands[sceneIndex * 3] == 101) {
            Game.textLines = Game.sprites[119].measure(Game.text, 120, 0);
            selectionCursor.sprite.copyFrom(Game.sprites[0]);
            selectionCursor.sprite.play(32, -1);
            selectionCursor.posX = 56576 + (Game.scrollX << 8);
            selectionCursor.posY = 38400 + (Game.scrollY << 8);
            // Variant 2 plays sound 30 and sets skipVoice so the voice and sound logic below is
            // skipped.
            if(variantIds[sceneIndex] == 2) {
                Game.playMusic(30);
                skipVoice = true;
            }
        } else if(scriptCommands[sceneIndex * 3] == 103) {
            // The animation number comes from the step's variant and plays once. updateScene
            // advances when it finishes. It is placed at pixel (120, 130); 33280 is 130 << 8.
            menuCursor.sprite.copyFrom(Game.sprites[2]);
            menuCursor.sprite.play(variantIds[sceneIndex], 1);
            menuCursor.posX = 30720 + (Game.scrollX << 8);
            menuCursor.posY = 33280 + (Game.scrollY << 8);
            forceAdvance = false;
        } else if(scriptCommands[sceneIndex * 3] == 102) {
            // The find stage always starts at its intro with nothing selected. collectedMask is
            // cleared further below for every step.
            selectedSlot = -1;
            puzzleStage = 0;
            menuCursor.sprite.copyFrom(Game.sprites[68]);
            selectionCursor.sprite.copyFrom(Game.sprites[68]);
            Game.textLines = Game.sprites[120].measure(Game.text, 232, 0);
            forceAdvance = false;
            Game.clearKeyState();
        } else if(scriptCommands[sceneIndex * 3] == 104) {
            Game.textLines = Game.sprites[121].measure(Game.text, 180, 0);
            menuCursor.sprite.copyFrom(Game.sprites[107]);
            menuCursor.sprite.play(1, 1);
            menuCursor.posX = Game.scrollX + 120 << 8;
            menuCursor.posY = Game.scrollY + 148 << 8;
            foundMask = 0;
            foundCount = 0;
            moveState = 0;
            // Entry 3 of pointRects gets frame 0 of sprite 107, moved to the panel centre (120,
            // 148).
            Game.sprites[107].getFrameRect(0, 0, pointRects[3], 0);
            pointRects[3][0] += 120;
            pointRects[3][1] += 148;
            forceAdvance = false;
            selectionCursor.sprite.copyFrom(Game.sprites[0]);
            selectionCursor.sprite.play(32, -1);
        } else if(scriptCommands[sceneIndex * 3] == 105) {
            Game.textLines = Game.sprites[121].measure(Game.text, 230, 0);
            menuCursor.sprite.copyFrom(Game.sprites[108]);
            menuCursor.sprite.play(0, -1);
            menuCursor.posX = Game.scrollX + 120 << 8;
            menuCursor.posY = Game.scrollY + 148 << 8;
            // The aim stage starts in stage 0 each time. cursorX and cursorY keep their last
            // values unless a hit reset them.
            stageState = 0;
            forceAdvance = false;
        } else if(scriptCommands[sceneIndex * 3] == 109) {
            forceAdvance = false;
            heldPiece = -1;
            // subStage starts at 1, so the intro stage 0 is skipped. Slot rectangles come from
            // parts 0 to 3 of sprite 122, relative to the panel centre.
            subStage = 1;
            pieceCount = 0;
            menuCursor.sprite.copyFrom(Game.sprites[38]);
            selectionCursor.sprite.copyFrom(Game.sprites[38]);
            Game.textLines = Game.sprites[121].measure(Game.text, 230, 0);

            for(int slot = 0; slot < slotKinds.length; ++slot) {
                Game.sprites[122].getPartRect(0, 0, slot, slotRects[slot], 0);
            }
        } else if(scriptCommands[sceneIndex * 3] == 111) {
            Game.textLines = Game.sprites[120].measure(Game.text, 232, 0);
            statusText = Game.getLocalizedString(2973);
            puzzleState = 1;
            int[] pieceRect = new int[4];
            Game.sprites[111].getFrameRect(0, 0, pieceRect, 0);
            // Cells are sized from one piece and the area under frame 8 of sprite 75, shrunk by
            // one piece so piece centres stay inside. For example, a 110 by 60 area with 20 by 20
            // pieces gives a grid of 90 by 40, 4 columns and 2 rows, and cells of 22 by 20. The
            // area must be at least two pieces wide and two pieces tall, or columns or rows would
            // be 0.
            int pieceWidth = pieceRect[2];
            int pieceHeight = pieceRect[3];
            int areaX = Game.sprites[75].frameOffsetX(8);
            int areaY = Game.sprites[75].frameOffsetY(8);
            int areaWidth = Game.sprites[75].frameWidth(8);
            int areaHeight = Game.sprites[75].frameHeight(8);
            areaX += 120;
            areaY += 148;
            if(gridBounds == null) {
                gridBounds = new int[4];
            }

            int gridX = areaX + (pieceWidth >> 1);
            int gridY = areaY + (pieceHeight >> 1);
            int gridWidth = areaWidth - pieceWidth;
            int gridHeight = areaHeight - pieceHeight;
            gridBounds[0] = gridX;
            gridBounds[1] = gridY;
            gridBounds[2] = gridWidth;
            gridBounds[3] = gridHeight;
            int columns = gridWidth / pieceWidth;
            int rows = gridHeight / pieceHeight;
            int cellWidth = gridWidth / columns;
            int cellHeight = gridHeight / rows;
            // The arrays are built only when null, so an earlier unfinished grid keeps its cells
            // and placed pieces.
            if(gridRects == null) {
                gridRects = new int[rows * columns][4];
            }

            for(int row = 0; row < rows; ++row) {
                for(int column = 0; column < columns; ++column) {
                    gridRects[row * columns + column][0] = gridX + column * cellWidth;
                    gridRects[row * columns + column][1] = gridY + row * cellHeight;
                    // The last column and row take the remaining space
                    gridRects[row * columns + column][2] = (column == columns - 1?gridWidth - cellWidth * column:cellWidth);
                    gridRects[row * columns + column][3] = (row == rows - 1?gridHeight - cellHeight * row:cellHeight);
                }
            }

            if(gridPieces == null) {
                gridPieces = new Sprite[gridRects.length];
            }

            placedCount = 0;
            Game.clearKeyState();
        } else if(scriptCommands[sceneIndex * 3] == 110) {
            Game.textLines = Game.sprites[121].measure(Game.text, 230, 0);
            menuCursor.sprite.copyFrom(Game.sprites[113]);
            menuCursor.sprite.play(1, -1);
            menuCursor.posX = Game.scrollX + 120 << 8;
            menuCursor.posY = Game.scrollY + 148 << 8;
            // Starts at stage 1, so the intro branch is skipped. stepPosition takes frame rect 0
            // of sprite 113 at the panel centre.
            stepCounter = 1;
            stepsDone = 0;
            Game.sprites[113].getFrameRect(1, 0, stepPosition, 0);
            stepPosition[0] += 120;
            stepPosition[1] += 148;
        } else if(scriptCommands[sceneIndex * 3] == 112) {
            frameCounter = 0;
        } else if(scriptCommands[sceneIndex * 3] == 113) {
            // Starts at stage 1 with nothing picked. The six option rectangles come from parts 0
            // to 5 of sprite 122.
            optionStage = 1;
            chosenOption = -1;
            selectionCursor.sprite.copyFrom(Game.sprites[66]);
            Game.textLines = Game.sprites[121].measure(Game.text, 230, 0);
            if(optionRects == null) {
                optionRects = new int[optionIcons.length][4];
            }

            for(int option = 0; option < optionRects.length; ++option) {
                Game.sprites[122].getPartRect(0, 0, option, optionRects[option], 0);
            }

            optionTicks = 0;
            Game.clearKeyState();
        } else {
            hintLevel = 3;
            Game.textLines = Game.sprites[119].measure(Game.text, 187, 0);
            selectionCursor.sprite.copyFrom(Game.sprites[0]);
            selectionCursor.sprite.play(32, -1);
            selectionCursor.posX = 30720 + (Game.scrollX << 8);
            selectionCursor.posY = 71168 + (Game.scrollY << 8);
        }

        Game.position = 0;
        Game.needsRedraw = true;
        // Every step starts with no items collected, including steps that are not stages.
        collectedMask = 0;
        playerMarker.setHighlight(false);
        playerMarker.posX = 46 + Game.scrollX << 8;
        playerMarker.posY = 195 + Game.scrollY << 8;
        boolean hasSpeaker = false;
        // Speaker ids index markerImageIds, so they must be below its 40 entries. The partner
        // portrait is loaded only when the first slot has a speaker, and its sheet is created on
        // demand.
        if(scriptCommands[sceneIndex * 3] != -1 && scriptCommands[sceneIndex * 3] < 100) {
            hasSpeaker = true;
            byte imageId = markerImageIds[scriptCommands[sceneIndex * 3]];
            playerMarker.sprite.copyFrom(Game.sprites[imageId]);
            playerMarker.sprite.play(0, -1);
        }

        partnerMarker.setHighlight(false);
        partnerMarker.posX = playerMarker.posX;
        partnerMarker.posY = 195 + Game.scrollY << 8;
        if(hasSpeaker && scriptCommands[sceneIndex * 3 + 1] != -1) {
            byte imageId = markerImageIds[scriptCommands[sceneIndex * 3 + 1]];
            if(Game.sprites[imageId] == null) {
                Game.sprites[imageId] = Game.createSprite(imageId, 1, true, false);
            }

            partnerMarker.sprite.copyFrom(Game.sprites[imageId]);
            partnerMarker.sprite.play(0, -1);
        }

        // Step 0 slides both markers in. Later speaker steps slide in only the side whose speaker
        // differs from the previous step. If both differ, the partner is the one waited on.
        if(sceneIndex == 0) {
            waitingForMove = true;
            activeMarker = playerMarker;
            playerMarker.startTransition(2, false);
            partnerMarker.startTransition(2, false);
        } else if(scriptCommands[sceneIndex * 3] < 100) {
            if(scriptCommands[sceneIndex * 3] != scriptCommands[(sceneIndex - 1) * 3]) {
                waitingForMove = true;
                activeMarker = playerMarker;
                playerMarker.startTransition(2, false);
            }

            if(scriptCommands[sceneIndex * 3 + 1] != scriptCommands[(sceneIndex - 1) * 3 + 1]) {
                waitingForMove = true;
                activeMarker = partnerMarker;
                partnerMarker.startTransition(2, false);
            }
        }

        if(resetFlags[sceneIndex] == 1) {
            shakeOffset = 1;
            shakeTimer = 0;
        }

        // Actions with start tick 0 fire here because this test uses >=. updateScene uses >, so
        // only ticks after the first frame fire there.
        elapsedTicks = 0;
        stepIndex = 0;
        if(0 >= 0 && stepIndex <= stepData[sceneIndex].length / 5 - 1) {
            short startTick = stepData[sceneIndex][stepIndex * 5];
            effectA = stepData[sceneIndex][stepIndex * 5 + 1];
            effectB = stepData[sceneIndex][stepIndex * 5 + 2];
            effectC = stepData[sceneIndex][stepIndex * 5 + 3];
            effectD = stepData[sceneIndex][stepIndex * 5 + 4];
            if(elapsedTicks >= startTick) {
                if(effectA > -1) {
                    if(effectB == -1) {
                        playerMarker.sprite.play(effectA, -1);
                    } else {
                        playerMarker.sprite.play(effectA, 1);
                    }
                }

                if(effectC > -1) {
                    if(effectD == -1) {
                        partnerMarker.sprite.play(effectC, -1);
                    } else {
                        partnerMarker.sprite.play(effectC, 1);
                    }
                }

                ++stepIndex;
            }
        }

        // A voice plays once per scene, and only when speaker 2, 3, 4, 30 or 20 is the side
        // speaking (choiceFlags 1 means the player side). Otherwise sound 25 is queued, except
        // when the last sound started (Game.currentTrack) is 54 to 58.
        if(!skipVoice) {
            if(scriptCommands[sceneIndex * 3] != -1 && scriptCommands[sceneIndex * 3] < 100 && !voicePlayed) {
                if((scriptCommands[sceneIndex * 3] != 2 || choiceFlags[sceneIndex] != 1) && (scriptCommands[sceneIndex * 3 + 1] != 2 || choiceFlags[sceneIndex] == 1)) {
                    if((scriptCommands[sceneIndex * 3] != 3 || choiceFlags[sceneIndex] != 1) && (scriptCommands[sceneIndex * 3 + 1] != 3 || choiceFlags[sceneIndex] == 1)) {
                        if((scriptCommands[sceneIndex * 3] != 4 || choiceFlags[sceneIndex] != 1) && (scriptCommands[sceneIndex * 3 + 1] != 4 || choiceFlags[sceneIndex] == 1)) {
                            if((scriptCommands[sceneIndex * 3] != 30 || choiceFlags[sceneIndex] != 1) && (scriptCommands[sceneIndex * 3 + 1] != 30 || choiceFlags[sceneIndex] == 1)) {
                                if((scriptCommands[sceneIndex * 3] != 20 || choiceFlags[sceneIndex] != 1) && (scriptCommands[sceneIndex * 3 + 1] != 20 || choiceFlags[sceneIndex] == 1)) {
                                    if(Game.currentTrack < 54 || Game.currentTrack > 58) {
                                        Game.playMusic(25);
                                    }
                                } else {
                                    Game.playMusic(58, false);
                                    voicePlayed = true;
                                }
                            } else {
                                Game.playMusic(57, false);
                                voicePlayed = true;
                            }
                        } else {
                            Game.playMusic(55, false);
                            voicePlayed = true;
                        }
                    } else {
                        Game.playMusic(56, false);
                        voicePlayed = true;
                    }
                } else {
                    Game.playMusic(54, false);
                    voicePlayed = true;
                }
            } else if(sceneIndex == 0) {
                Game.playMusic(19, false);
            } else if(Game.currentTrack < 54 || Game.currentTrack > 58) {
                Game.playMusic(25);
            }
        }

    }

    /**
     * textLines[0] holds the number of lines. The odd slots hold each line's end position. The
     * result is the span of the up to three lines shown from position. With position 3 and
     * 5 lines, the last line is 4, so the span is textLines[9] minus textLines[5].
     */
    private static int currentSegmentWidth() {
        int lastSegment = Game.position - 1 + 3;
        if(Game.position - 1 + 3 >= Game.textLines[0]) {
            lastSegment = Game.textLines[0] - 1;
        }

        short start = Game.position > 0 ? Game.textLines[(Game.position - 1 << 1) + 1] : (short)0;
        short end = Game.textLines[(lastSegment << 1) + 1];
        return end - start;
    }

    /**
     * endCursor's animation is created on first use. When the menu is open, this draws four
     * labels, the chapter name (string 352 + chapter) and four score counters, plus the end
     * cursor.
     */
    static void drawMenuOverlay() {
        if(endCursor.sprite == null) {
            endCursor.sprite = new Animation(Game.sprites[0], 10, 10);
        }

        if(menuOpen) {
            Game.sprites[0].drawFrame(Game.graphics, 67, 120, 148, 0);
            Game.sprites[121].setStyle(0);
            Game.sprites[121].setMode(7);
            Game.drawText(121, 0, Game.getLocalizedString(351), 16, 213, 6);
            Game.drawText(121, 0, Game.getLocalizedString(100), 16, 67, 6);
            Game.drawText(121, 0, Game.getLocalizedString(102), 126, 67, 6);
            Game.drawText(121, 0, Game.getLocalizedString(103), 126, 146, 6);
            Game.sprites[121].endBlock();
            String chapterText = Game.getLocalizedString(352 + Sprite.chapter);
            Game.sprites[120].setStyle(2);
            Game.sprites[120].setMode(7);
            Game.sprites[120].drawText(Game.graphics, chapterText, Game.sprites[120].measure(chapterText, 200, 0), 120, 222, 0, 1000, 17);
            Game.sprites[120].endBlock();
            drawNumber(Score.bonusCount, 105, 169, 10, 115);
            drawNumber(Score.bestScore, 217, 169, 8, 115);
            drawNumber(Score.completions, 105, 93, 10, 115);
            drawNumber(Score.attempts, 217, 93, 10, 115);
            Game.sprites[75].drawFrame(Game.graphics, 11, 175, 257, 0);
            endCursor.sprite.play(32, -1);
            endCursor.posX = Game.scrollX + 335 << 8;
            endCursor.posY = Game.scrollY + 220 << 8;
            endCursor.render();
        }

    }

    /**
     * The digit count comes from thresholds up to 5. align 4 is left aligned, align 1 centred, and
     * any other value right aligned, assuming 14 pixels per digit. Digit 1 (frame 116) advances 9
     * pixels, other digits 14, and a frame-198 mark after the thousands digit adds 7. For 1205
     * right aligned: start at x - 56; 1 is drawn at -56, the mark at -46, 2 at -40, 0 at -26 and 5
     * at -12.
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

        int totalWidth = digits.length * 14;
        int offsetX;
        if(align == 4) {
            offsetX = 0;
        } else if(align == 1) {
            offsetX = -totalWidth / 2;
        } else {
            offsetX = -totalWidth;
        }

        int tenThousands;
        if((tenThousands = value / 10000) > 0) {
            int digit = tenThousands % 10;
            Game.sprites[0].drawFrame(Game.graphics, digit + 115, x + offsetX, y, 0);
            offsetX += (digit + 115 == 116?9 : 14);
        }

        int thousands;
        if((thousands = value / 1000) > 0) {
            int digit = thousands % 10;
            Game.sprites[0].drawFrame(Game.graphics, digit + 115, x + offsetX, y, 0);
            offsetX += (digit + 115 == 116?9 : 14);
            Game.sprites[0].drawFrame(Game.graphics, 198, x + offsetX + 1, y + 10, 0);
            offsetX += 7;
        }

        int hundreds;
        if((hundreds = value / 100) > 0) {
            int digit = hundreds % 10;
            Game.sprites[0].drawFrame(Game.graphics, digit + 115, x + offsetX, y, 0);
            offsetX += (digit + 115 == 116?9 : 14);
        }

        int tens;
        // Each place is drawn whenever the number reaches it, so inner zeros appear: the tens
        // place of 1205 is 120 % 10 = 0.
        if((tens = value / 10) > 0) {
            int digit = tens % 10;
            Game.sprites[0].drawFrame(Game.graphics, digit + 115, x + offsetX, y, 0);
            offsetX += (digit + 115 == 116?9 : 14);
        }

        int units = value % 10;
        Game.sprites[0].drawFrame(Game.graphics, units + 115, x + offsetX, y, 0);
    }

    /**
     * Key 19 toggles the menu and returns true, after clearing the debug flag, the map panel,
     * pointer state and key state. Opening it during scene 103 saves the text page for renderScene
     * to restore.
     */
    static boolean handleMenuKey() {
        if(Game.findReleasedKey() == 19) {
            menuOpen = !menuOpen;
            Game.debugMode2 = false;
            Game.mapPanel = null;
            if(menuOpen && Game.currentScene == 103) {
                savedBuffer = new short[1000];
                System.arraycopy(Game.textLines, 0, savedBuffer, 0, GameData.segmentBuffer.length);
                savedText = new String(Game.text);
                savedPosition = Game.position;
            }

            Game.resetPointerState();
            Game.clearKeyState();
            return true;
        }

        if(menuOpen && Sprite.isTouched(0, 0, 50, 40)) {
            return false;
        }

        return false;
    }

    static void updateScene() {
        // Captured once for the command-108 choice and the final advance test. Other stages query
        // findReleasedKey again.
        int key = Game.findReleasedKey();
        // State 0 lasts exactly one update and does nothing else.
        if(sceneState == 0) {
            sceneState = 1;
            return;
        }

        // endScene may start a follow-up dialog through enterScene, which sets sceneState again.
        // Clearing stageState 2 stops the command-105 cursor from being drawn.
        if(sceneState == 2) {
            endScene();
            if(stageState == 2) {
                stageState = 0;
            }

            return;
        }

        // Nothing else runs during a slide. A finished slide with negative fadeStep was a
        // slide-out, so the scene moves to the next step or ends. A finished slide-in only
        // restarts the action timing.
        if(waitingForMove) {
            playerMarker.tick();
            partnerMarker.tick();
            if(activeMarker.isFadeDone()) {
                waitingForMove = false;
                if(activeMarker.fadeStep < 0) {
                    if(sceneIndex >= sceneCount - 1) {
                        Sprite linked;
                        // When the linked actor is type 102 or 104, endScene runs here at once,
                        // and again on the next update through state 2.
                        if(linkedActorId >= 0 && (linked = Game.findScriptByKey(linkedActorId)) != null && (linked.type == 102 || linked.type == 104)) {
                            endScene();
                        }

                        sceneState = 2;
                        return;
                    }

                    ++sceneIndex;
                    setupStep();
                }

                elapsedTicks = 0;
                stepIndex = 0;
            }

            return;
        }

        elapsedTicks += Game.frameDelta;
        if(stepIndex >= 0 && stepIndex <= stepData[sceneIndex].length / 5 - 1) {
            short startTick = stepData[sceneIndex][stepIndex * 5];
            effectA = stepData[sceneIndex][stepIndex * 5 + 1];
            effectB = stepData[sceneIndex][stepIndex * 5 + 2];
            effectC = stepData[sceneIndex][stepIndex * 5 + 3];
            effectD = stepData[sceneIndex][stepIndex * 5 + 4];
            if(elapsedTicks > startTick) {
                if(effectA > -1) {
                    if(effectB == -1) {
                        playerMarker.sprite.play(effectA, -1);
                    } else {
                        playerMarker.sprite.play(effectA, 1);
                    }
                }

                if(effectC > -1) {
                    if(effectD == -1) {
                        partnerMarker.sprite.play(effectC, -1);
                    } else {
                        partnerMarker.sprite.play(effectC, 1);
                    }
                }

                ++stepIndex;
            }
        }

        // After a one-shot animation finishes, its follow-up loops and the follow-up is cleared so
        // it starts only once.
        if(effectB != -1 && playerMarker.sprite.isDone()) {
            playerMarker.sprite.play(effectB, -1);
            effectB = -1;
        }

        if(effectD != -1 && partnerMarker.sprite.isDone()) {
            partnerMarker.sprite.play(effectD, -1);
            effectD = -1;
        }

        if(scriptCommands[sceneIndex * 3] == 102) {
            boolean allCollected = true;
            forceAdvance = false;
            boolean proceed;
            if(puzzleStage == 0) {
                // Keys 11 and 5 are the confirm keys in every stage.
                if(Game.findReleasedKey() == 11 || Game.findReleasedKey() == 5) {
                    puzzleStage = 1;
                }

                proceed = false;
            } else if(puzzleStage == 1) {
                if(selectedSlot < 0) {
                    // The first uncollected item takes the confirm, so items are collected in
                    // order 0 to 4. With mask 0b00011, item 2 is picked. Item positions come from
                    // pointTableA and pointTableB.
                    for(int slot = 0; slot < 5; ++slot) {
                        if((collectedMask >> slot & 1) == 0) {
                            allCollected = false;
                            if(Game.findReleasedKey() == 11 || Game.findReleasedKey() == 5) {
                                selectedSlot = slot;
                                selectionCursor.posX = Game.scrollX + TableConstants.pointTableA[slot] << 8;
                                selectionCursor.posY = Game.scrollY + TableConstants.pointTableB[slot] << 8;
                                selectionCursor.sprite.play(slotBonus[slot] + 1, 1);
                                Game.playMusic(29);
                                break;
                            }
                        }
                    }

                    // allCollected stays true only when the loop found no clear bit. Any item
                    // still missing sets it false before the break.
                    if(allCollected) {
                        menuCursor.sprite.copyFrom(Game.sprites[71]);
                        menuCursor.sprite.play(4, 1);
                        menuCursor.posX = Game.scrollX + 120 << 8;
                        menuCursor.posY = Game.scrollY + 148 << 8;
                        puzzleStage = 2;
                        Game.playMusic(23);
                    }
                } else if(selectionCursor.sprite.isDone()) {
                    collectedMask |= 1 << selectedSlot;
                    selectedSlot = -1;
                }

                proceed = false;
            } else if(puzzleStage == 2) {
                if(menuCursor.sprite.isDone()) {
                    puzzleStage = 3;
                    elapsedTicks = 0;
                }

                proceed = false;
            } else if(Game.findReleasedKey() > 0) {
                elapsedTicks = 0;
                proceed = true;
            } else {
                proceed = false;
            }

            if(!proceed) {
                return;
            }
        } else if(scriptCommands[sceneIndex * 3] == 104) {
            int pressed = Game.findReleasedKey();
            forceAdvance = false;
            boolean proceed = false;
            if(moveState == 0) {
                if(pressed == 11 || pressed == 5) {
                    moveState = 1;
                    menuCursor.sprite.play(1, 1);
                    Game.playMusic(36);
                }
            } else if(moveState == 1) {
                // Stage 1 lasts one update. It shows prompt 2522 and loads the three touch areas
                // from frames 1 to 3 of sprite 107.
                moveState = 2;
                Game.text = Game.getLocalizedString(2522);
                Game.textLines = Game.sprites[121].measure(Game.text, 180, 0);

                for(int point = 0; point < pointRects.length - 1; ++point) {
                    Game.sprites[107].getFrameRect(1, point, pointRects[point], 0);
                    pointRects[point][0] += 120;
                    pointRects[point][1] += 148;
                }
            } else if(moveState == 2) {
                for(int point = 0; point < pointRects.length - 1; ++point) {
                    int rectX = pointRects[point][0];
                    int rectY = pointRects[point][1];
                    int rectWidth = pointRects[point][2];
                    int rectHeight = pointRects[point][3];
                    // Only points not yet found react. The found point's text is string 2526 +
                    // point, wrapped at the width of frame 129 of sprite 0 minus 40.
                    if((foundMask >> point & 1) == 0 && Sprite.isTouched(rectX, rectY, rectWidth, rectHeight)) {
                        foundMask |= 1 << point;
                        moveState = 3;
                        ++foundCount;
                        Game.position = 0;
                        Game.text = Game.getLocalizedString(point + 2526);
                        int textWidth = Game.sprites[0].frameWidth(129);
                        textWidth -= 40;
                        Game.textLines = Game.sprites[119].measure(Game.text, textWidth, 0);
                        Game.clearKeyState();
                        Game.playMusic(36);
                        break;
                    }
                }
            } else if(moveState == 3 && (pressed == 11 || pressed == 5)) {
                // Confirm pages forward 3 lines. After the last page the stage ends when all three
                // points are found; otherwise it goes back to stage 2 with prompt 2522 +
                // foundCount, so one find shows 2523.
                if(Game.position + 3 >= Game.textLines[0]) {
                    if(foundCount == pointRects.length - 1) {
                        hintLevel = 3;
                        proceed = true;
                    } else {
                        moveState = 2;
                        Game.text = Game.getLocalizedString(2522 + foundCount);
                        Game.textLines = Game.sprites[121].measure(Game.text, 180, 0);
                    }
                } else {
                    Game.position += 3;
                }
            }

            if(!proceed) {
                return;
            }
        } else {
            if(scriptCommands[sceneIndex * 3] == 105) {
                forceAdvance = false;
                if(stageState == 0) {
                    int[] targetRect = new int[4];
                    Game.sprites[108].getFrameRect(0, 0, targetRect, 0);
                    targetRect[0] += 120;
                    targetRect[1] += 148;
                    int pressed = Game.findReleasedKey();
                    // Each repeat moves the aim 5 pixels, kept strictly inside x 75 to 210 and y
                    // 60 to 180.
                    if(Game.isUpRepeated() && cursorY - 5 > 60) {
                        cursorY -= 5;
                    }

                    if(Game.isDownRepeated() && cursorY + 5 < 180) {
                        cursorY += 5;
                    }

                    if(Game.isLeftRepeated() && cursorX - 5 > 75) {
                        cursorX -= 5;
                    }

                    if(Game.isRightRepeated() && cursorX + 5 < 210) {
                        cursorX += 5;
                    }

                    // A hit needs the aim in the upper-left quarter of the target rectangle. For a
                    // rectangle at x 100 and 40 wide, x must be between 100 and 120 exclusive.
                    if((pressed == 11 || pressed == 5) && cursorX > targetRect[0] && cursorX < targetRect[0] + targetRect[2] / 2 && cursorY > targetRect[1] && cursorY < targetRect[1] + targetRect[3] / 2) {
                        cursorX = 142;
                        cursorY = 120;
                        stageState = 1;
                        menuCursor.sprite.play(2, 1);
                        return;
                    }
                } else if(stageState == 1 && menuCursor.sprite.getAnimation() == 2 && menuCursor.sprite.isDone()) {
                    stageState = 2;
                    menuCursor.sprite.play(1, -1);
                    ++sceneIndex;
                    setupStep();
                    elapsedTicks = 0;
                    stepIndex = 0;
                }

                return;
            }

            if(scriptCommands[sceneIndex * 3] == 109) {
                boolean allPlaced = true;
                forceAdvance = false;
                boolean proceed = false;
                if(subStage == 0) {
                    if(Game.findReleasedKey() > 0) {
                        subStage = 1;
                        Game.text = Game.getLocalizedString(3000);
                        Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                    }
                } else if(subStage == 1) {
                    focusIndex = -1;
                    if(heldPiece < 0) {
                        // Same rule as the find stage: confirm picks the first uncollected item,
                        // at positions from pointTableC and pointTableD.
                        for(int piece = 0; piece < 5; ++piece) {
                            if((collectedMask >> piece & 1) == 0) {
                                allPlaced = false;
                                if(Game.findReleasedKey() == 11 || Game.findReleasedKey() == 5) {
                                    heldPiece = piece;
                                    selectionCursor.posX = Game.scrollX + TableConstants.pointTableC[piece] << 8;
                                    selectionCursor.posY = Game.scrollY + TableConstants.pointTableD[piece] << 8;
                                    selectionCursor.sprite.play(18, 1);
                                    Game.playMusic(38);
                                    break;
                                }
                            }
                        }

                        if(allPlaced) {
                            menuCursor.sprite.copyFrom(Game.sprites[71]);
                            menuCursor.sprite.play(4, 1);
                            menuCursor.posX = Game.scrollX + 120 << 8;
                            menuCursor.posY = Game.scrollY + 148 << 8;
                            subStage = 2;
                            focusIndex = 0;
                        }
                    } else if(selectionCursor.sprite.isDone()) {
                        collectedMask |= 1 << heldPiece;
                        heldPiece = -1;
                        // pieceCount comes from the last drawPieceBoard call and still counts the
                        // item just finished. A count of 5 or 2 there changes the prompt.
                        if(pieceCount == 5) {
                            Game.text = Game.getLocalizedString(3000);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        } else if(pieceCount == 2) {
                            Game.text = Game.getLocalizedString(3001);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        }
                    }
                } else if(subStage == 2) {
                    if(menuCursor.sprite.isDone()) {
                        subStage = 3;
                        Game.text = Game.getLocalizedString(3002);
                        Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        Game.clearKeyState();
                        Game.hasBonus = false;
                    }
                } else if(heldPiece == -1) {
                    // Focus wraps over the four slots, so Left from 0 gives 3.
                    if(Game.isLeftRepeated()) {
                        focusIndex = (focusIndex - 1 + 4) % 4;
                    }

                    if(Game.isRightRepeated()) {
                        focusIndex = (focusIndex + 1 + 4) % 4;
                    }

                    for(int slot = 0; slot < slotKinds.length; ++slot) {
                        int left = 120 + slotRects[slot][0];
                        int top = 148 + slotRects[slot][1];
                        int width = slotRects[slot][2];
                        int height = slotRects[slot][3];
                        int halfWidth = width >> 1;
                        int halfHeight = height >> 1;
                        int centerX = Game.scrollX + left + halfWidth << 8;
                        int centerY = Game.scrollY + top + halfHeight << 8;
                        // heldPiece now holds the opened slot index. The goal kind 15 shows text
                        // 3003 and the others show 3004.
                        if(focusIndex == slot && (Game.findReleasedKey() == 11 || Game.findReleasedKey() == 5)) {
                            heldPiece = focusIndex;
                            selectionCursor.posX = centerX;
                            selectionCursor.posY = centerY;
                            selectionCursor.sprite.play(slotKinds[focusIndex] + 1, 1);
                            if(slotKinds[heldPiece] == 15) {
                                Game.text = Game.getLocalizedString(3003);
                                Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                                break;
                            }

                            Game.text = Game.getLocalizedString(3004);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                            break;
                        }
                    }
                } else if(selectionCursor.sprite.isDone()) {
                    // After the opening animation, the goal slot ends the scene. Any other slot
                    // returns to choosing with text 3002.
                    if(slotKinds[heldPiece] == 15) {
                        sceneState = 2;
                        proceed = true;
                    } else {
                        heldPiece = -1;
                        Game.text = Game.getLocalizedString(3002);
                        Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                    }
                }

                if(!proceed) {
                    return;
                }
            } else if(scriptCommands[sceneIndex * 3] == 111) {
                forceAdvance = false;
                boolean allPlaced = true;
                int pressed = Game.findReleasedKey();
                boolean proceed = false;
                if(puzzleState == 0) {
                    if(pressed > 0) {
                        Game.clearKeyState();
                        puzzleState = 1;
                        statusText = Game.getLocalizedString(2974);
                    }
                } else if(puzzleState == 1) {
                    boolean handled = false;
                    // The first iteration that sees a confirm jumps to the first free cell, places
                    // a piece there or reports that the grid is full, and stops the loop. Without
                    // a confirm the loop only checks for free cells.
                    for(int cell = 0; cell < gridRects.length; ++cell) {
                        if(gridPieces[cell] == null) {
                            allPlaced = false;
                        }

                        if(pressed == 11 || pressed == 5) {
                            // Look for the next free cell
                            while(cell < gridRects.length && gridPieces[cell] != null) {
                                ++cell;
                            }

                            if(cell >= gridRects.length) {
                                puzzleState = 2;
                                statusText = Game.getLocalizedString(2976);
                            } else {
                                if(placedCount == 0) {
                                    statusText = Game.getLocalizedString(2974);
                                }

                                gridPieces[cell] = new Sprite();
                                gridPieces[cell].sprite = new Animation(Game.sprites[111], 120, 120);
                                gridPieces[cell].sprite.copyFrom(Game.sprites[111]);
                                gridPieces[cell].sprite.play(0, -1);
                                // The new piece goes at getPointerWorldX plus 120 for cell 0, plus
                                // 60 for cell 1, and plus 180 for every later cell. Its y is
                                // getPointerWorldY plus 148.
                                if(cell == 0) {
                                    gridPieces[cell].posX = Game.getPointerWorldX() + 120 << 8;
                                    gridPieces[cell].posY = Game.getPointerWorldY() + 148 << 8;
                                } else if(cell == 1) {
                                    gridPieces[cell].posX = Game.getPointerWorldX() + 60 << 8;
                                    gridPieces[cell].posY = Game.getPointerWorldY() + 148 << 8;
                                } else {
                                    gridPieces[cell].posX = Game.getPointerWorldX() + 180 << 8;
                                    gridPieces[cell].posY = Game.getPointerWorldY() + 148 << 8;
                                }

                                Game.playMusic(39);
                            }

                            Game.clearKeyState();
                            handled = true;
                            break;
                        }
                    }

                    if(!handled) {
                        // A full grid starts completion animation 4 of sprite 71 on the selection
                        // cursor.
                        if(allPlaced) {
                            selectionCursor.sprite.copyFrom(Game.sprites[71]);
                            selectionCursor.sprite.play(4, 1);
                            selectionCursor.posX = Game.scrollX + 120 << 8;
                            selectionCursor.posY = Game.scrollY + 148 << 8;
                            puzzleState = 3;
                        } else if(pressed == 11 || pressed == 5) {
                            puzzleState = 2;
                            statusText = Game.getLocalizedString(2975);
                            Game.clearKeyState();
                        }
                    }
                } else if(puzzleState == 3) {
                    if(selectionCursor.sprite.getAnimation() == 4 && selectionCursor.sprite.isDone()) {
                        puzzleState = 4;
                    }
                } else if(puzzleState == 4) {
                    // Leaving stage 4 ends the scene and sets the grid arrays to null, so the next
                    // grid step rebuilds them.
                    if(pressed > 0) {
                        Game.clearKeyState();
                        sceneState = 2;
                        gridRects = null;
                        gridPieces = null;
                        gridBounds = null;
                        statusText = null;
                        proceed = true;
                    }
                } else if(puzzleState == 2 && pressed > 0) {
                    // Leaving state 2 only restores the prompt; the grid step goes on.
                    Game.clearKeyState();
                    puzzleState = 1;
                    statusText = Game.getLocalizedString(2974);
                }

                if(!proceed) {
                    return;
                }
            } else if(scriptCommands[sceneIndex * 3] == 110) {
                forceAdvance = false;
                int pressed = Game.findReleasedKey();
                boolean proceed = false;
                if(stepCounter == 0) {
                    if(pressed > 0) {
                        Game.clearKeyState();
                        stepCounter = 1;
                        Game.text = Game.getLocalizedString(2830);
                        Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                    }
                } else if(stepCounter == 1) {
                    // Confirm loads the frame rect for stepsDone, counts one step and plays the
                    // next animation once. Starting from 0, three confirms run animations 2, 4 and
                    // 6. Between them, the finish of each animation bumps stepsDone again and
                    // loops animations 3 and 5.
                    if(pressed == 11 || pressed == 5) {
                        stepCounter = 2;
                        Game.sprites[113].getFrameRect(1, stepsDone, stepPosition, 0);
                        stepPosition[0] += 120;
                        stepPosition[1] += 148;
                        ++stepsDone;
                        menuCursor.sprite.play(1 + stepsDone, 1);
                        Game.playMusic(33);
                    }
                } else if(stepCounter == 2 && menuCursor.sprite.isDone()) {
                    // The stage ends when the animation after the third confirm finishes, with
                    // stepsDone at 5.
                    if(stepsDone >= 5) {
                        sceneState = 2;
                        proceed = true;
                    } else {
                        stepCounter = 1;
                        ++stepsDone;
                        menuCursor.sprite.play(1 + stepsDone, -1);
                        if(stepsDone == 2) {
                            Game.text = Game.getLocalizedString(2830);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        }
                    }
                }

                if(!proceed) {
                    return;
                }
            } else {
                if(scriptCommands[sceneIndex * 3] == 112) {
                    forceAdvance = false;
                    // The first update saves: it stores every entry from index cameraX2 - 1 down
                    // to 0, writes the save data and copies two score counters into the progress
                    // fields.
                    if(frameCounter == 0) {
                        ++frameCounter;
                        Game.hasSave = true;
                        int spriteIndex = Game.cameraX2;
                        while(--spriteIndex >= 0) {
                            Game.storeObject(Game.entries[spriteIndex], false);
                        }

                        Game.writeSaveData(false);
                        Game.progressMax = Score.attempts;
                        Game.progressCount = Score.completions;
                    }

                    // The counter reaches 2 on the first update and 1 more each update after, so
                    // the step ends on its 29th update.
                    if(++frameCounter >= 30) {
                        frameCounter = 0;
                        sceneState = 2;
                    }

                    return;
                }

                if(scriptCommands[sceneIndex * 3] == 113) {
                    forceAdvance = false;
                    int pressed = Game.findReleasedKey();
                    if(Game.isLeftRepeated()) {
                        optionFocus = (optionFocus - 1 + optionIcons.length) % optionIcons.length;
                    }

                    if(Game.isRightRepeated()) {
                        optionFocus = (optionFocus + 1 + optionIcons.length) % optionIcons.length;
                    }

                    // Up and down move by half the option count, 3, switching between two rows of
                    // three. Focus 1 moves down to 4, and 4 moves down to 7 % 6 = 1.
                    if(Game.isUpRepeated()) {
                        optionFocus = (optionFocus - (optionIcons.length >> 1) + optionIcons.length) % optionIcons.length;
                    }

                    if(Game.isDownRepeated()) {
                        optionFocus = (optionFocus + (optionIcons.length >> 1) + optionIcons.length) % optionIcons.length;
                    }

                    boolean proceed = false;
                    if(optionStage == 0) {
                        if(pressed > 0) {
                            optionStage = 1;
                            Game.text = Game.getLocalizedString(3119);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        }
                    } else if(chosenOption == -1) {
                        // Any confirm picks the highlighted option. Icon 0 shows text 3121 and
                        // icon 1 shows 3120.
                        for(int option = 0; option < optionIcons.length; ++option) {
                            if(pressed == 11 || pressed == 5) {
                                chosenOption = optionFocus;
                                if(optionIcons[chosenOption] == 0) {
                                    Game.text = Game.getLocalizedString(3121);
                                    Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                                } else {
                                    Game.text = Game.getLocalizedString(3120);
                                    Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                                }
                                break;
                            }
                        }
                    } else if(++optionTicks > 20) {
                        optionTicks = 0;
                        if(optionIcons[chosenOption] == 1) {
                            sceneState = 2;
                            optionRects = null;
                            proceed = true;
                        } else {
                            chosenOption = -1;
                            Game.text = Game.getLocalizedString(3119);
                            Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
                        }
                    }

                    if(!proceed) {
                        return;
                    }
                }
            }
        }

        boolean autoAdvance = false;
        // Command 103 plays sound 28 while its animation shows frame 3, and advances without a key
        // once the animation finishes.
        if(scriptCommands[sceneIndex * 3] == 103) {
            forceAdvance = false;
            if(menuCursor.sprite.getFrame() == 3) {
                Game.playMusic(28);
            }

            if(menuCursor.sprite.isDone()) {
                autoAdvance = true;
            }
        }

        if(scriptCommands[sceneIndex * 3] == 107) {
            forceAdvance = false;
            int pressed;
            // Keys 12 and 4 move from the prompt to the list, and keys 10 and 3 move back.
            if((pressed = Game.findReleasedKey()) == 10 || pressed == 3 || pressed == 12 || pressed == 4) {
                if(menuChoice == 0 && (pressed == 12 || pressed == 4)) {
                    menuChoice = 1;
                } else if(menuChoice == 1 && (pressed == 10 || pressed == 3)) {
                    menuChoice = 0;
                }
            }

            if(Game.isDownRepeated() && menuChoice == 1) {
                menuCursorIndex = (menuCursorIndex + 1 + 4) % 4;
            }

            if(Game.isUpRepeated() && menuChoice == 1) {
                menuCursorIndex = (menuCursorIndex - 1 + 4) % 4;
            }

            boolean chosen;
            if(menuChoice == 2) {
                chosen = (pressed == 11 || pressed == 5);
            } else if(menuChoice == 1) {
                // Rows 0 to 2 are right when choiceFlags equals row + 1, which sets menuChoice 2;
                // otherwise it is 3. Row 3 sets 4. Choices 3 and 4 end the step at once. Choice 2
                // shows the reward text and waits for a confirm.
                if(pressed != 11 && pressed != 5 || menuCursorIndex != 0) {
                    if((pressed == 11 || pressed == 5) && menuCursorIndex == 1) {
                        if(choiceFlags[sceneIndex] == 2) {
                            menuChoice = 2;
                        } else {
                            menuChoice = 3;
                        }
                    } else if((pressed == 11 || pressed == 5) && menuCursorIndex == 2) {
                        if(choiceFlags[sceneIndex] == 3) {
                            menuChoice = 2;
                        } else {
                            menuChoice = 3;
                        }
                    } else if((pressed == 11 || pressed == 5) && menuCursorIndex == 3) {
                        menuChoice = 4;
                    }
                } else if(choiceFlags[sceneIndex] == 1) {
                    menuChoice = 2;
                } else {
                    menuChoice = 3;
                }

                if(menuChoice >= 3) {
                    chosen = true;
                } else {
                    if(menuChoice == 2) {
                        int reward;
                        // The reward is params[13] - state * params[14], at least 1. With 10,
                        // state 2 and 3 it is 4. Text 2050 then has its "$$" replaced by 4.
                        if((reward = activeActor.params[13] - activeActor.state * activeActor.params[14]) < 1) {
                            reward = 1;
                        }

                        if(reward == 1) {
                            Game.text = Game.getLocalizedString(2049);
                        } else {
                            Game.text = Game.getLocalizedString(2050);
                            int placeholder = Game.text.indexOf("$$");
                            Game.text = (new StringBuffer()).append(Game.text.substring(0, placeholder)).append(Integer.toString(reward)).append(Game.text.substring(placeholder + 2, Game.text.length())).toString();
                        }

                        // The bonus counter is capped at 999.
                        if((Score.bonusCount += reward) > 999) {
                            Score.bonusCount = 999;
                        }

                        Game.textLines = Game.sprites[119].measure(Game.text, 177, 0);
                        selectionCursor.posX = 55040 + (Game.scrollX + 5 << 8);
                        selectionCursor.posY = 31488 + (Game.scrollY + 117 - 2 << 8);
                    }

                    chosen = false;
                }
            } else {
                chosen = false;
            }

            if(!chosen) {
                return;
            }

            autoAdvance = true;
        }

        if(scriptCommands[sceneIndex * 3] == 108) {
            pendingHint = 1;
            forceAdvance = false;
            // Any value other than 1 or 2 starts the choice on 2. Direction keys swap 1 and 2
            // through choice % 2 + 1. Confirm or key 18 ends the scene, and endScene acts on the
            // option.
            if(menuChoice < 1 || menuChoice > 2) {
                menuChoice = 2;
            }

            if(key == 10 || key == 3 || key == 12 || key == 4) {
                menuChoice = menuChoice % 2 + 1;
            } else if(key == 11 || key == 5 || key == 18) {
                sceneState = 2;
                Game.allowInput = false;
                sceneState = 2;
                Game.clearKeyState();
                Game.playMusic(17);
            }

            hasWideMenu = menuChoice == 1;
            return;
        }

        // Past this point only a confirm key, forceAdvance or a finished command-103 animation
        // turns the page.
        if(!forceAdvance && !autoAdvance && key != 11 && key != 5) {
            return;
        }

        // Raising timerValue to the span of the visible lines means the whole current page is
        // shown before the page turns.
        if(currentSegmentWidth() > timerValue) {
            timerValue = currentSegmentWidth();
        }

        if(hintLevel < 3 && Game.position < Game.textLines[0]) {
            hintLevel = 3;
            return;
        }

        if(scriptCommands[sceneIndex * 3] == 102) {
            Game.position += 10;
        } else if(scriptCommands[sceneIndex * 3] == 103) {
            if(!menuCursor.sprite.isDone()) {
                return;
            }

            Game.position += 3;
        } else {
            Game.position += 3;
        }

        // Past the last page, the position steps back 3 so the final page stays drawn during the
        // slide-out. A side slides out when the next step changes its speaker or this is the last
        // step. For steps (5, 7) then (5, 9), only the partner slides out.
        if(forceAdvance || Game.position >= Game.textLines[0]) {
            Game.position -= 3;
            if(scriptCommands[sceneIndex * 3] < 100) {
                waitingForMove = false;
                if(sceneIndex == sceneCount - 1 || scriptCommands[sceneIndex * 3] != scriptCommands[(sceneIndex + 1) * 3]) {
                    waitingForMove = true;
                    activeMarker = playerMarker;
                    playerMarker.startTransition(2, true);
                }

                if(sceneIndex == sceneCount - 1 || scriptCommands[sceneIndex * 3 + 1] != scriptCommands[(sceneIndex + 1) * 3 + 1]) {
                    waitingForMove = true;
                    activeMarker = partnerMarker;
                    partnerMarker.startTransition(2, true);
                }
            }

            // With no slide to wait for, the next step starts at once. On the last step the scene
            // ends, running endScene early for linked actors of type 102 or 104.
            if(!waitingForMove) {
                if(sceneIndex >= sceneCount - 1) {
                    Sprite linked;
                    if(linkedActorId >= 0 && (linked = Game.findScriptByKey(linkedActorId)) != null && (linked.type == 102 || linked.type == 104)) {
                        endScene();
                    }

                    sceneState = 2;
                    return;
                }

                ++sceneIndex;
                setupStep();
                elapsedTicks = 0;
                stepIndex = 0;
            }
        }
    }

    /**
     * With no script for the key, it runs Game.triggerScript. Type 102 fires an event, type 104
     * changes level, and any other type is stopped.
     */
    private static void triggerActor(int actorId) {
        Sprite actor;
        if((actor = Game.findScriptByKey(actorId)) == null) {
            Game.triggerScript(actorId);
        } else if(actor.type == 102) {
            Sprite.triggerEvent(actorId);
        } else if(actor.type == 104) {
            // The level comes from params[7]. params[8] of 1 fades through white (0xFFFFFF); any
            // other value fades through black.
            Game.level = actor.params[7];
            if(actor.params[8] == 1) {
                Game.fadeColorRgb = 16777215;
            } else {
                Game.fadeColorRgb = 0;
            }

            Game.setScreen(101);
            Game.bannerY = 202;
            Game.menuActive = true;
        } else {
            actor.setStopped(true);
        }

    }

    /**
     * Wraps up the scene: chains to another dialog for type-106 actors, triggers linked actors,
     * updates the secondary actor, and releases the step arrays.
     */
    private static void endScene() {
        forceAdvance = false;
        if(matchedSlot == 1) {
            Sprite.player.setFlag(4096);
        }

        // The owning actor's params 10 to 12 name the next dialog for a right answer, a wrong
        // answer and the fourth row. A right answer resets its state and a wrong one raises it,
        // which lowers the next reward. This path returns without the cleanup below.
        if(activeActor != null && activeActor.type == 106) {
            if(menuChoice == 2) {
                activeActor.state = Sprite.noTargetIndex;
                enterScene(activeActor.params[10], -1, -1);
                return;
            }

            if(menuChoice == 3) {
                ++activeActor.state;
                enterScene(activeActor.params[11], -1, -1);
                return;
            }

            if(menuChoice == 4) {
                enterScene(activeActor.params[12], -1, -1);
            }

            return;
        }

        // pendingHint below 1 means no command-108 choice was made this scene. In that case, or
        // when option 1 was chosen, the linked actor is triggered. Option 2 triggers
        // activeActor.params[18] instead, when that value is non-negative.
        if(linkedActorId >= 0 && (pendingHint < 1 || pendingHint == 1 && hasWideMenu)) {
            triggerActor(linkedActorId);
        }

        if(pendingHint == 1 && !hasWideMenu && activeActor.params[18] >= 0) {
            triggerActor(activeActor.params[18]);
        }

        if(secondaryActorId > 0) {
            Sprite linked = Game.findScriptByKey(linkedActorId);
            Sprite secondary;
            if((secondary = Game.findScriptByKey(secondaryActorId)) != null && secondary.type == 53) {
                // A type-53 secondary actor in animation 9 or 11 either stores the serial of a
                // linked type-102 actor in params[11] or plays animation 8. A type-98 actor plays
                // animation 1.
                if(secondary.sprite.getAnimation() == 9 || secondary.sprite.getAnimation() == 11) {
                    if(linked != null && linked.type == 102) {
                        secondary.params[11] = linked.serial;
                    } else {
                        secondary.sprite.play(8, -1);
                    }
                }
            } else if(secondary != null && secondary.type == 98) {
                secondary.sprite.play(1, -1);
            }
        }

        if(activeActor != null) {
            // A non-negative params[17] sets the chapter, and params[12] of 2 switches to screen
            // 107.
            if(activeActor.params[17] >= 0) {
                Sprite.chapter = activeActor.params[17];
            }

            if(activeActor.params[12] == 2) {
                Game.setScreen(107);
            }
        }

        Game.sceneLoaded = false;
        if(Game.currentScene == 103) {
            Game.setScreen(101);
        }

        // The step arrays and marker animations are set to null, so another scene can only start
        // through enterScene, which rebuilds them.
        scriptCommands = null;
        choiceFlags = null;
        resetFlags = null;
        hasWideMenu = false;
        pendingHint = -1;
        menuChoice = -1;
        playerMarker.sprite = null;
        partnerMarker.sprite = null;
        Game.setSoftKeys(-1, -2, false);
        Game.clearWidgets();
        Game.addWidget(0, 0, 50, 40, 201);
    }

    /**
     * Uncollected items are drawn by moving the shared menuCursor sprite to each item's table
     * position in turn. The item being picked is counted but drawn through selectionCursor.
     */
    private static void drawFindGame() {
        int remaining = 0;

        for(int slot = 0; slot < 5; ++slot) {
            if((collectedMask >> slot & 1) == 0) {
                if(slot == selectedSlot) {
                    ++remaining;
                } else {
                    ++remaining;
                    menuCursor.posX = Game.scrollX + TableConstants.pointTableA[slot] << 8;
                    menuCursor.posY = Game.scrollY + TableConstants.pointTableB[slot] << 8;
                    menuCursor.sprite.play(slotBonus[slot], 1);
                    menuCursor.render();
                }
            }
        }

        if(selectedSlot >= 0) {
            selectionCursor.render();
        }

        Game.sprites[121].setMode(10);
        String message = "";
        // 1 item left shows string 342 and 2 to 4 show 341. All 5 left shows 344 except in the
        // intro, where renderScene draws prompt 340 instead.
        if(remaining == 1) {
            message = Game.getLocalizedString(342);
        } else if(remaining > 1 && remaining <= 4) {
            message = Game.getLocalizedString(341);
        } else if(remaining == 5 && puzzleStage != 0) {
            message = Game.getLocalizedString(344);
        }

        Game.sprites[121].setStyle(0);
        Game.sprites[121].drawText(Game.graphics, message, Game.sprites[121].measure(message, 236, 0), 120, 237, 0, 10, 17);
        if((System.currentTimeMillis() & 512L) != 0L) {
            Game.drawText(120, 2, Game.getLocalizedString(38), 120, 292, 33);
        }

    }

    private static void drawPointStage() {
        // Stage 1 shows only the opening animation. After it, the background uses frame 4, and
        // each found point adds frame point + 1.
        if(moveState == 1) {
            menuCursor.render();
            return;
        }

        int backgroundFrame = 0;
        if(moveState != 0) {
            backgroundFrame = 4;
        }

        Game.sprites[107].drawFrame(Game.graphics, backgroundFrame, 120, 148, 0);

        for(int point = 0; point < pointRects.length - 1; ++point) {
            if((foundMask >> point & 1) == 1) {
                Game.sprites[107].drawFrame(Game.graphics, point + 1, 120, 148, 0);
            }
        }

        Game.sprites[119].setStyle(0);
        // Stage 3 draws the found point's text in a panel at the centre. The other stages draw the
        // prompt at the bottom.
        if(moveState == 3) {
            Game.sprites[0].drawFrame(Game.graphics, 129, 120, 148, 0);
            Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 148, Game.position, 3, 3, timerValue);
            return;
        }

        Game.sprites[121].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 243, 0, 1000, 3, 1000);
    }

    private static void drawCursorSprite() {
        menuCursor.render();
        Game.sprites[121].setMode(11);
        // In aiming stage 0, the pointer frame is drawn 12 pixels above the aim point and bobs 2
        // pixels every 512 ms.
        if(stageState == 0) {
            Game.sprites[121].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 230, 0, 1000, 3, 1000);
            Game.sprites[31].drawFrame(Game.graphics, 1, cursorX, cursorY - 12 + ((System.currentTimeMillis() & 512L) != 0L?2 : 0), 0);
        }

        Game.sprites[121].endBlock();
    }

    private static void drawChoiceList() {
        // Choice 2 shows the reward text with the continue marker. Choices 3 and 4 draw only the
        // header until endScene runs.
        if(menuChoice == 2) {
            Game.sprites[119].setMode(3);
            Game.sprites[0].drawFrame(Game.graphics, 129, 120, 235, 0);
            Game.sprites[119].setStyle(0);
            Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 30, 235, Game.position, 3, 6, timerValue);
            selectionCursor.render();
            return;
        }

        Game.sprites[0].drawFrame(Game.graphics, 166, 120, 48, 0);
        Game.drawText(120, 0, Game.getLocalizedString(scriptCommands[sceneIndex * 3 + 1]), 120, 74, 3);
        if(menuChoice == 0) {
            Game.sprites[117].drawFrame(Game.graphics, 18, 215 + ((System.currentTimeMillis() & 512L) != 0L?2 : 0), 223, 0);
            Game.sprites[119].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 148, Game.position, 3, 3, timerValue);
            return;
        }

        if(menuChoice == 1) {
            Game.sprites[117].drawFrame(Game.graphics, 20, 215 + ((System.currentTimeMillis() & 512L) != 0L?2 : 0), 223, 0);

            // Rows are 36 pixels apart starting at y 108. Rows 0 to 2 show textIds + row, so a
            // base of 500 gives 500, 501 and 502. Row 3 shows string 3. The cursor frame marks
            // menuCursorIndex.
            for(int row = 0; row < 4; ++row) {
                if(Sprite.isNearFocus(262, 136 + row * 36, 294, 70)) {
                    Game.sprites[75].drawFrame(Game.graphics, 94, 30, 98 + row * 36, 0);
                } else {
                    Game.sprites[75].drawFrame(Game.graphics, 93, 30, 98 + row * 36, 0);
                }

                if(row < 3) {
                    Game.drawText(120, 2, Game.getLocalizedString(textIds[sceneIndex] + row), 35, 108 + row * 36, 20);
                } else {
                    Game.drawText(120, 2, Game.getLocalizedString(3), 35, 108 + row * 36, 20);
                }

                if(row == menuCursorIndex) {
                    Game.sprites[31].drawFrame(Game.graphics, 0, 185 + ((System.currentTimeMillis() & 512L) != 0L?-2 : 0), 108 + row * 36, 0);
                }
            }
        }

    }

    private static void drawPieceBoard() {
        Game.sprites[122].drawPart(Game.graphics, 0, 0, 120, 148, 0);

        for(int slot = 0; slot < slotKinds.length; ++slot) {
            // During slot choice, the slot being opened is hidden because its animation plays on
            // selectionCursor.
            if(subStage != 3 || slot != heldPiece) {
                int left = 120 + slotRects[slot][0];
                int top = 148 + slotRects[slot][1];
                int halfWidth = slotRects[slot][2] >> 1;
                int halfHeight = slotRects[slot][3] >> 1;
                int centerX = left + halfWidth;
                int centerY = top + halfHeight;
                if(slotKinds[slot] == 13) {
                    Game.sprites[38].drawPart(Game.graphics, 13, 0, centerX, centerY, 0);
                } else {
                    Game.sprites[38].drawPart(Game.graphics, 15, 0, centerX, centerY, 0);
                }

                if(focusIndex == slot) {
                    // While a confirm key is reported, the focus arrow is drawn 6 pixels lower.
                    if(Game.findReleasedKey() != 11 && Game.findReleasedKey() != 5) {
                        Game.sprites[31].drawFrame(Game.graphics, 20, centerX, centerY - 70 + ((System.currentTimeMillis() & 512L) != 0L?2 : 0), 0);
                    } else {
                        Game.sprites[31].drawFrame(Game.graphics, 20, centerX, centerY - 70 + ((System.currentTimeMillis() & 512L) != 0L?2 : 0) - -6, 0);
                    }
                }
            }
        }

        // pieceCount is recounted on every draw during the picking stages. updateScene relies on
        // this for its prompt changes.
        if(subStage <= 1) {
            pieceCount = 0;

            for(int piece = 0; piece < 5; ++piece) {
                if((collectedMask >> piece & 1) == 0) {
                    if(piece == heldPiece) {
                        ++pieceCount;
                    } else {
                        ++pieceCount;
                        menuCursor.posX = Game.scrollX + TableConstants.pointTableC[piece] << 8;
                        menuCursor.posY = Game.scrollY + TableConstants.pointTableD[piece] << 8;
                        menuCursor.sprite.play(17, -1);
                        menuCursor.render();
                    }
                }
            }

            if(heldPiece >= 0) {
                selectionCursor.render();
            }
        } else if(subStage == 2) {
            menuCursor.render();
        } else if(subStage == 3 && heldPiece >= 0) {
            selectionCursor.render();
        }

        if(subStage != 2) {
            Game.sprites[121].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 245, 0, 1000, 3, 1000);
        }

    }

    private static void drawGridStage() {
        Game.sprites[75].drawFrame(Game.graphics, 8, 120, 138, 0);
        if(puzzleState <= 3) {
            Game.sprites[120].setStyle(0);
            Game.sprites[120].setMode(0);
            Game.textLines = Game.sprites[120].measure(Game.text, 232, 0);
            Game.sprites[120].drawTextBlock(Game.graphics, Game.text, Game.textLines, 7, 138 + shakeOffset, 0, 1000, 6, 1000);
        }

        // placedCount is recounted from the non-null cells each frame. Stage 4 replaces the grid
        // with frame 0 of sprite 112.
        if(puzzleState >= 1 && puzzleState <= 3) {
            placedCount = 0;

            for(int cell = 0; cell < gridRects.length; ++cell) {
                if(gridPieces[cell] != null) {
                    gridPieces[cell].render();
                    ++placedCount;
                }
            }

            if(puzzleState == 3) {
                selectionCursor.render();
            }
        } else if(puzzleState == 4) {
            Game.sprites[112].drawFrame(Game.graphics, 0, 120, 138, 0);
        }

        if(puzzleState <= 2) {
            Game.sprites[121].setStyle(0);
            Game.sprites[121].drawText(Game.graphics, statusText, Game.sprites[121].measure(statusText, 236, 0), 120, 252, 0, 10, 3);
        }

    }

    private static void drawTypingText() {
        StringBuffer buffer = new StringBuffer(Game.text);
        // One dot is added for each even step below frameCounter % 12, so 0 to 6 dots cycle. At
        // count 7, steps 0, 2, 4 and 6 give 4 dots.
        int dotSteps = frameCounter % 12;

        for(int step = 0; step < dotSteps; ++step) {
            if(step % 2 == 0) {
                buffer.append(".");
            }
        }

        Game.drawText(121, 0, buffer.toString(), 50, 148, 6);
    }

    private static void drawOptionPicker() {
        Game.sprites[122].drawPart(Game.graphics, 0, 0, 120, 138, 0);

        for(int option = 0; option < optionIcons.length; ++option) {
            // The chosen option blinks while its result is shown
            if(optionStage != 1 || option != chosenOption || optionTicks % 5 <= 2) {
                int left = 120 + optionRects[option][0];
                int top = 138 + optionRects[option][1];
                int halfWidth = optionRects[option][2] >> 1;
                int height = optionRects[option][3];
                int centerX = left + halfWidth;
                int bottom = top + height;
                Game.sprites[66].drawPart(Game.graphics, optionIcons[option], 0, centerX, bottom, 0);
                // The focus arrow sits 58 pixels above the option's bottom edge and drops 2 pixels
                // while a confirm key is reported.
                if(option == optionFocus) {
                    if(Game.findReleasedKey() != 11 && Game.findReleasedKey() != 5) {
                        Game.sprites[31].drawFrame(Game.graphics, 20, centerX, bottom - 58, 0);
                    } else {
                        Game.sprites[31].drawFrame(Game.graphics, 20, centerX, bottom - 58 + 2, 0);
                    }
                }
            }
        }

        // The prompt is wrapped again every frame at width 240, so text changes made in
        // updateScene show without a separate measure.
        Game.textLines = Game.sprites[121].measure(Game.text, 240, 0);
        Game.sprites[121].drawTextBlock(Game.graphics, Game.text, Game.textLines, 120, 238, 0, 1000, 3, 1000);
    }
}
