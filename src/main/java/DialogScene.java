/**
 * Runs a scripted dialog scene whose records are unpacked from a packed big-endian byte table.
 * startScene finds a record by id and fills parallel per-segment arrays, and loadSegment prepares
 * the current segment. Each frame updateScene handles input and timing and drawFrame renders; both
 * branch on the current segment's first speaker code. Codes below 100 are two-actor conversations,
 * and codes from 100 up select special panels such as an item picker, a room map, a marker, a cup
 * pick, a puzzle, a step sequence, a wait screen and a tile grid. All state is static and shared,
 * so one scene runs at a time, moving from state 0 or 1 to state 2, where endScene applies the
 * outcome and clears the scene.
 */
public final class DialogScene
{
  /**
   * Portrait sprites for the two speaker slots; startScene gives them new animations and endScene
   * sets those to null, so they are only usable between the two calls.
   */
  private static Sprite firstActor = new Sprite();
  private static Sprite secondActor = new Sprite();
  /**
   * Shared panel sprite whose animation source is swapped by loadSegment and updateScene for each
   * special segment kind.
   */
  static Sprite effectSprite = new Sprite();
  /**
   * Either the continue arrow under the text or the sprite that plays a picked item, cup, tile or
   * finish effect, depending on the segment kind.
   */
  static Sprite pointerSprite = new Sprite();
  /**
   * Animations of the current script step. A following animation of -1 means the first one loops;
   * otherwise the first plays once and updateScene switches to the following one when it finishes.
   */
  private static int firstActorAnim;
  private static int firstActorNextAnim;
  private static int secondActorAnim;
  private static int secondActorNextAnim;
  /**
   * 0 means started and waiting one update, 1 running, 2 ending; drawFrame draws the scene only in
   * state 1 and otherwise fills the screen with the fade colour.
   */
  static int state;
  /**
   * While true, updateScene only steps the actors, and movingActor is the one whose isDone ends
   * the wait; when both actors move, the one assigned last is watched.
   */
  private static boolean actorsMoving;
  private static Sprite movingActor;
  /**
   * When set, the next update pages on as if confirm were pressed; every special segment clears it
   * on each update.
   */
  static boolean skipText;
  /**
   * Bit i is set once item slot i (0..4) has been used; loadSegment resets it for every segment.
   */
  private static int usedItems;
  /**
   * Id of the record the search in startScene stopped on; endScene stops a sound channel when it
   * is 1.
   */
  private static int dialogId;
  /**
   * Layout: a 2-byte record count, then one 2-byte offset per record, each pointing at a record
   * that starts with its 2-byte id; all values are big-endian.
   */
  private static byte[] dialogData;
  /**
   * Three shorts per segment at index i*3: first speaker code, second speaker code, text string
   * id.
   */
  static short[] segments;
  /**
   * For talk segments, 1 marks the first speaker as the one talking; for the 107 choice it holds
   * the number (1..3) of the right option.
   */
  private static byte[] speakerSides;
  private static byte[] shakeFlags;
  private static byte[] iconFrames;
  private static byte[] segmentFlags;
  private static byte[] effectFlags;
  private static short[] choiceTextIds;
  static int segmentIndex;
  private static int segmentCount;
  private static int targetId;
  /**
   * Reveal cap passed to drawLayout; loadSegment sets it to 1000, each drawn frame adds 5, and a
   * confirm press raises it to the current page's segmentProgress.
   */
  private static int revealLimit;
  /**
   * Lines shown in the standard box; it grows by one per drawn frame up to 3, and a confirm press
   * while it is below 3 only completes it.
   */
  private static int visibleLines;
  /**
   * Object that opened the dialog; startScene forces -1 for dialog 4203 and endScene only uses it
   * when positive.
   */
  private static int sourceId;
  /**
   * Object whose data drives choice rewards and follow-up dialogs; startScene sets it to null, so
   * it must be set again before a 107 choice or a declined 108 reaches code that reads its data.
   */
  static Sprite owner;
  /**
   * Once a speaker voice has played, later segments of the scene play no voice clip.
   */
  private static boolean voicePlayed;
  /**
   * Milliseconds since the segment began, summed from frameDelta and compared with each script
   * step's start time.
   */
  static int segmentTime;
  /**
   * A negative boxX selects the portrait layout; otherwise the text is drawn in a small box placed
   * at (boxX, boxY).
   */
  private static int boxX;
  private static int boxY;
  /**
   * Per segment, five shorts per step: start time, first actor animation, its following animation,
   * second actor animation, its following animation.
   */
  private static short[][] animScripts;
  private static int scriptStep;
  /**
   * Flipped in sign on every drawn frame, so the box jitters by one pixel up and down; set to 0
   * once shakeTime passes 1000 ms.
   */
  private static int shakeOffset;
  private static int shakeTime;
  /**
   * Maps a speaker code to its animation index; it has 40 entries, so speaker codes below 100 must
   * stay within 0..39.
   */
  private static byte[] speakerSheets = { 3, 4, 5, 6, 7, 8, 9, 9, 10, 11, 12, 9, 9, 9, 9, 12, 13, 14, 15, 16, 17, 9, 13, 18, 19,
      6, 20, 21, 22, 21, 23, 24, 25, 26, 26, 27, 12, 28, 29, 28 };
  /**
   * Copy of the text layout, string and page taken when the menu opens during a kind 103 scene;
   * drawFrame puts it back once the menu is closed.
   */
  static short[] savedLayout = null;
  static String savedText = null;
  static int savedPos = 0;
  static boolean menuOpen;
  /**
   * Result of a 108 yes/no segment: true when button 1 was selected when it ended.
   */
  static boolean confirmed;
  static short[] menuLayout = null;
  static String menuText = null;
  static Sprite menuPointer = new Sprite();
  /**
   * For 107: 0 question, 1 option list, 2 right answer, 3 wrong answer, 4 extra option. For 108: 1
   * or 2, the selected button. endScene resets it to -1.
   */
  static int choice;
  private static int choiceCursor = 0;
  /**
   * Set to 1 by a 108 segment and to -1 by endScene; endScene uses it to decide which object to
   * activate.
   */
  static int choiceKind;
  /**
   * Base animation frame of each item slot; the pointer plays frame + 1 once when a slot is used.
   */
  private static byte[] itemFrames = { 0, 0, 0, 0, 0 };
  private static int selectedItem;
  /**
   * 0 intro waiting for confirm, 1 using items, 2 finish effect playing, 3 waiting for any key to
   * page on.
   */
  private static int itemState;
  /**
   * 0 closed map waiting for confirm, 1 opening, 2 choosing an area, 3 reading an area's text.
   */
  private static byte mapState = 0;
  /**
   * Rows 0..2 are the screen rectangles (x, y, width, height) of the three areas; row 3 holds the
   * bounds of the whole map.
   */
  private static int[][] mapAreas = new int[4][4];
  private static byte visitedAreas = 0;
  private static int visitedCount = 0;
  /**
   * 0 while the marker is being moved, 1 while the hit animation plays, 2 once done, which keeps
   * the marker drawn under the following talk segment.
   */
  private static byte markerState = 0;
  /**
   * Marker position in screen pixels; with 5-pixel steps from 105,97 the checks in updateScene
   * keep x within 65..145 and y within 62..132.
   */
  private static int markerX = 105;
  private static int markerY = 97;
  /**
   * Frame of each cup; the cup with frame 15 ends the game when picked, the others send the player
   * back to pick again.
   */
  private static byte[] cupFrames = { 13, 13, 13, 15 };
  private static int[][] cupBounds = new int[cupFrames.length][4];
  /**
   * While items are used it is the slot being played; while cups are picked it is the chosen cup;
   * -1 means none.
   */
  static int pickedCup;
  /**
   * 0 waiting for a key, 1 using items, 2 finish effect, 3 picking a cup.
   */
  private static int cupState;
  private static int cupCursor = -1;
  /**
   * Count of unused item slots, recomputed by drawPickBoard while cupState is at most 1 and read
   * by updateScene to choose a message.
   */
  private static int remainingItems = 0;
  /**
   * 0 intro, 1 placing pieces, 2 hint shown until any key, 3 finish effect, 4 finished picture
   * waiting for any key.
   */
  private static int puzzleState = 0;
  /**
   * Cell rectangles built once by loadSegment and kept until the puzzle ends; puzzlePieces holds
   * one sprite per cell, null while that cell is empty.
   */
  private static int[][] puzzleCells = null;
  static Sprite[] puzzlePieces = null;
  private static int[] puzzleArea = null;
  private static String puzzleHint = null;
  private static int placedPieces = 0;
  /**
   * 0 intro, 1 waiting for confirm, 2 playing the step animation; stepIndex picks the next
   * animation part.
   */
  private static int stepState = 0;
  private static int stepIndex = 0;
  private static int[] stepBounds = new int[4];
  /**
   * Counts updates of the 112 wait segment; drawTyping turns it into trailing dots.
   */
  private static int loadingTicks = 0;
  /**
   * Frame per tile; the tile with frame 1 ends the game when picked.
   */
  private static byte[] tileFrames = { 0, 1, 0, 0, 0, 0 };
  private static int[][] tileBounds = new int[tileFrames.length][4];
  private static int tileState = 0;
  private static int pickedTile = -1;
  private static int tileCursor = 0;
  /**
   * Ticks since a tile was picked; the picked tile blinks and is judged once this passes 20.
   */
  private static int blinkTicks = 0;
  
  /**
   * Loads the whole dialog table into dialogData; this must run before startScene, which indexes
   * the array directly.
   */
  static void loadDialogResource()
  {
    GameCanvas.selectResource("/DIALOG");
    dialogData = GameCanvas.readResource(0);
    GameCanvas.releaseResource();
  }
  
  /**
   * Starts dialog number dialog: finds its record, unpacks every segment, loads the first one and
   * chooses the starting state; target is activated by endScene and source is adjusted there.
   */
  static void startScene(int dialog, int target, int source)
  {
    // A negative dialog id starts no scene and re-enters the current scene instead.
    if (dialog < 0)
    {
      GameCanvas.changeScene(GameCanvas.currentScene);
      return;
    }
    if (dialog == 4203) {
      source = -1;
    }
    Sprite next;
    // next is read before each type-91 sprite in mode 1 is changed; each such sprite goes back to
    // its start position with mode 4.
    for (Sprite sprite = Sprite.lists[1]; sprite != null; sprite = next)
    {
      next = sprite.next;
      if ((sprite.type == 91) && (sprite.mode == 1))
      {
        sprite.mode = 4;
        sprite.baseX = sprite.startX;
        sprite.baseY = sprite.startY;
        sprite.animation.setFrame(4, -1);
      }
    }
    GameCanvas.layers.clear(4);
    GameCanvas.setDialogMode(-1, -2, false);
    int id = dialog;
    // Big-endian record count; the high byte is signed, so counts of 0x8000 and up read negative
    // and no record is searched.
    int count = (dialogData[0] << 8) + (dialogData[1] & 0xFF);
    int offset = -1;
    // Linear search by id; if no id matches, the loop ends on the last record, which is then
    // unpacked. offset stays -1 only when the count is 0.
    for (int i = 0; i < count; i++)
    {
      int index = 2 + (i << 1);
      // Offsets are masked to 16 bits so records up to offset 65535 can be reached; ids and counts
      // are not masked.
      offset = (dialogData[index] << 8) + (dialogData[index + 1] & 0xFF) & 0xFFFF;
      if ((dialogId = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF)) == id) {
        break;
      }
    }
    if (offset != -1)
    {
      // After the 2-byte id come boxX, boxY and the segment count, each 2 bytes.
      offset += 2;
      boxX = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
      offset += 2;
      boxY = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
      offset += 2;
      segmentCount = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
      offset += 2;
      segments = new short[segmentCount * 3];
      speakerSides = new byte[segmentCount];
      shakeFlags = new byte[segmentCount];
      iconFrames = new byte[segmentCount];
      segmentFlags = new byte[segmentCount];
      effectFlags = new byte[segmentCount];
      choiceTextIds = new short[segmentCount];
      animScripts = new short[segmentCount][];
      // Each segment is 14 bytes plus 10 per script step: two speakers, text id, side, shake, step
      // count, steps, icon frame, flags, effect flag, choice text id. With 2 steps a segment takes
      // 34 bytes.
      for (int i = 0; i < segmentCount; i++)
      {
        int firstSpeaker = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
        offset += 2;
        segments[(i * 3)] = ((short)firstSpeaker);
        int secondSpeaker = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
        offset += 2;
        segments[(i * 3 + 1)] = ((short)secondSpeaker);
        int textId = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
        offset += 2;
        segments[(i * 3 + 2)] = ((short)textId);
        speakerSides[i] = dialogData[offset++];
        shakeFlags[i] = dialogData[offset++];
        // Read as a signed byte, so a segment can hold 0..127 script steps.
        byte steps = dialogData[offset++];
        animScripts[i] = new short[steps * 5];
        for (int step = 0; step < steps; step++)
        {
          int time = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
          offset += 2;
          animScripts[i][(step * 5)] = ((short)time);
          int firstAnim = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
          offset += 2;
          animScripts[i][(step * 5 + 1)] = ((short)firstAnim);
          int firstNextAnim = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
          offset += 2;
          animScripts[i][(step * 5 + 2)] = ((short)firstNextAnim);
          int secondAnim = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
          offset += 2;
          animScripts[i][(step * 5 + 3)] = ((short)secondAnim);
          int secondNextAnim = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
          offset += 2;
          animScripts[i][(step * 5 + 4)] = ((short)secondNextAnim);
        }
        iconFrames[i] = dialogData[offset++];
        segmentFlags[i] = dialogData[offset++];
        effectFlags[i] = dialogData[offset++];
        int choiceText = (dialogData[offset] << 8) + (dialogData[offset + 1] & 0xFF);
        offset += 2;
        choiceTextIds[i] = ((short)choiceText);
      }
    }
    firstActor.animation = new Animation(GameCanvas.animations[3], 120, 120);
    secondActor.animation = new Animation(GameCanvas.animations[3], 120, 120);
    segmentIndex = 0;
    targetId = target;
    sourceId = source;
    GameCanvas.flushFrame();
    voicePlayed = false;
    loadSegment();
    // Special kinds and scene 102 start in state 1 at once; other scenes start in state 0, so the
    // first frame shows the fade fill and the first update only switches to state 1.
    if ((segments[(segmentIndex * 3)] == 100) || (segments[(segmentIndex * 3)] == 102) || (segments[(segmentIndex * 3)] == 101) || (segments[(segmentIndex * 3)] == 103) || (segments[(segmentIndex * 3)] == 104) || (segments[(segmentIndex * 3)] == 105) || (segments[(segmentIndex * 3)] == 109) || (segments[(segmentIndex * 3)] == 111) || (segments[(segmentIndex * 3)] == 110) || (segments[(segmentIndex * 3)] == 112) || (segments[(segmentIndex * 3)] == 113) || (GameCanvas.currentScene == 102)) {
      state = 1;
    } else {
      state = 0;
    }
    GameCanvas.fadeAlpha = (GameCanvas.fadeColor = 0);
    owner = null;
    GameCanvas.resetView();
    GameCanvas.drawTile(0, 0, 50, 40, 201);
    GameCanvas.drawTile(50, 0, 126, 220, 202);
    GameCanvas.drawTile(0, 40, 62, 180, 202);
  }
  
  static void drawFrame()
  {
    // The saved text comes back only after the menu is closed and nothing is pending; the copy
    // covers Level.tiles.length entries.
    if ((savedLayout != null) && (GameCanvas.pendingId == -1) && (!menuOpen))
    {
      System.arraycopy(savedLayout, 0, GameCanvas.textLayout, 0, Level.tiles.length);
      StringBuffer buffer = new StringBuffer(savedText);
      GameCanvas.currentText = buffer.toString();
      GameCanvas.textPos = savedPos;
      savedLayout = null;
      savedText = null;
    }
    if ((menuLayout != null) && (menuOpen))
    {
      System.arraycopy(menuLayout, 0, GameCanvas.textLayout, 0, Level.tiles.length);
      StringBuffer buffer = new StringBuffer(menuText);
      GameCanvas.currentText = buffer.toString();
      menuLayout = null;
      menuText = null;
    }
    // The scene itself is drawn only in state 1; states 0 and 2 drop to the fade fill at the end.
    if ((state != 0) && (state != 2))
    {
      // Shake runs for about a second after loadSegment arms it, then the offset is pinned at 0.
      if (shakeTime > 1000) {
        shakeOffset = 0;
      } else {
        shakeTime += GameCanvas.frameDelta;
      }
      // With the overlay menu open only the shake timer advances; drawOverlay draws the menu.
      if (menuOpen) {
        return;
      }
      int offsetY = 0;
      // Talk segments draw the backdrop and, in portrait layout, only the actor on the side that
      // is talking, at 30,136 relative to the map origin.
      if (segments[(segmentIndex * 3)] < 100)
      {
        GameCanvas.animations[0].draw(GameCanvas.graphics, 125, 88, 220 + shakeOffset, 32);
        if (boxX < 0)
        {
          if ((segments[(segmentIndex * 3)] != -1) && (speakerSides[segmentIndex] == 1))
          {
            firstActor.x = (30 + GameCanvas.mapX << 8);
            firstActor.y = (136 + GameCanvas.mapY << 8);
            firstActor.draw();
          }
          if ((segments[(segmentIndex * 3 + 1)] != -1) && (speakerSides[segmentIndex] != 1))
          {
            secondActor.x = (30 + GameCanvas.mapX << 8);
            secondActor.y = (136 + GameCanvas.mapY << 8);
            secondActor.draw();
          }
        }
      }
      // Flipping the sign each frame makes the box alternate between +1 and -1 pixels while
      // shaking.
      shakeOffset = (-shakeOffset);
      GameCanvas.animations[120].setColor(0);
      GameCanvas.animations[121].reset();
      if (segments[(segmentIndex * 3)] == 100)
      {
        offsetY = 77;
        GameCanvas.animations[120].setStyle(3);
        GameCanvas.animations[0].draw(GameCanvas.graphics, 129, 88, 187, 0);
        GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 8, 187, GameCanvas.textPos, 3, 6, revealLimit);
      }
      else if (segments[(segmentIndex * 3)] == 106)
      {
        // Shifts the 106 panel away from the player. With anchorX 100: top 50, below 23, above 93,
        // so offsetY is 23, then 9 after subtracting 14, and the panel is drawn at y 94.
        int top = GameCanvas.player.anchorX - 50;
        if ((GameCanvas.player.anchorX > 77) && (top < 143))
        {
          int below = GameCanvas.player.anchorX - 77;
          int above = 143 - top;
          offsetY = below < above ? below : -above;
        }
        offsetY -= 14;
        GameCanvas.animations[0].draw(GameCanvas.graphics, 132, 88, offsetY + 85, 0);
        GameCanvas.drawText(122, 0, GameCanvas.getString(segments[(segmentIndex * 3 + 1)]), 88, offsetY + 102, 3);
        GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 8, offsetY + 130, GameCanvas.textPos, 3, 6, revealLimit);
      }
      else if (segments[(segmentIndex * 3)] == 107)
      {
        drawChoices();
      }
      else if (segments[(segmentIndex * 3)] == 108)
      {
        GameCanvas.animations[0].draw(GameCanvas.graphics, 142, 88, 110, 0);
        if (choice == 1) {
          // Bit 0x200 of the clock flips every 512 ms, so the selected button blinks; an
          // unselected button lights while the pointer is over it.
          GameCanvas.animations[0].draw(GameCanvas.graphics, (System.currentTimeMillis() & 0x200) != 0L ? 151 : 150, 28, 118, 0);
        } else if (Sprite.isInside(28, 118, 180, 90)) {
          GameCanvas.animations[0].draw(GameCanvas.graphics, 151, 28, 118, 0);
        } else {
          GameCanvas.animations[0].draw(GameCanvas.graphics, 150, 28, 118, 0);
        }
        if (choice == 2) {
          GameCanvas.animations[0].draw(GameCanvas.graphics, (System.currentTimeMillis() & 0x200) != 0L ? 153 : 152, 113, 118, 0);
        } else if (Sprite.isInside(113, 118, 180, 90)) {
          GameCanvas.animations[0].draw(GameCanvas.graphics, 153, 113, 118, 0);
        } else {
          GameCanvas.animations[0].draw(GameCanvas.graphics, 152, 113, 118, 0);
        }
        GameCanvas.drawText(122, 0, GameCanvas.getString(0), 2, 218, 36);
        GameCanvas.menuVisible = true;
        GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 85, GameCanvas.textPos, 3, 3, revealLimit);
      }
      else if (segments[(segmentIndex * 3)] == 102)
      {
        // Item panel: its text is laid out again each frame at width 164 and drawn 15 lines at a
        // time, matching the 15-line paging used for this kind.
        GameCanvas.animations[75].draw(GameCanvas.graphics, 8, 88, 100, 0);
        GameCanvas.animations[121].setColor(0);
        GameCanvas.textLayout = GameCanvas.animations[121].layout(GameCanvas.currentText, 164, 0);
        GameCanvas.animations[121].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 6, 110 + shakeOffset - 10, GameCanvas.textPos, 15, 6, revealLimit);
        GameCanvas.animations[122].setStyle(9);
        // In itemState 2 only the finish effect shows; in state 3 neither slots nor hints are
        // drawn.
        if (itemState == 2)
        {
          effectSprite.draw();
        }
        else if (itemState != 3)
        {
          drawItemHud();
          if (itemState == 0) {
            GameCanvas.animations[122].drawWrapped(GameCanvas.graphics, GameCanvas.getString(340), GameCanvas.animations[122].layout(GameCanvas.getString(340), 172, 0), 88, 110, 0, 999, 3);
          }
        }
        if ((System.currentTimeMillis() & 0x200) != 0L) {
          GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
        }
      }
      else if (segments[(segmentIndex * 3)] == 104)
      {
        GameCanvas.animations[122].setStyle(9);
        drawRoomMap();
        if ((System.currentTimeMillis() & 0x200) != 0L) {
          GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
        }
      }
      else if (segments[(segmentIndex * 3)] == 105)
      {
        GameCanvas.animations[122].setStyle(9);
        drawMarker();
      }
      else if (segments[(segmentIndex * 3)] == 109)
      {
        GameCanvas.animations[122].setStyle(9);
        drawPickBoard();
        // The blinking prompt shows only while no item is playing and before the cup-picking
        // stage.
        if ((pickedCup == -1) && (cupState != 3) && ((System.currentTimeMillis() & 0x200) != 0L)) {
          GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
        }
      }
      else if (segments[(segmentIndex * 3)] == 111)
      {
        GameCanvas.animations[122].setStyle(9);
        drawPuzzle();
        if ((System.currentTimeMillis() & 0x200) != 0L) {
          GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
        }
      }
      else if (segments[(segmentIndex * 3)] == 110)
      {
        GameCanvas.animations[122].setStyle(9);
        GameCanvas.animations[114].draw(GameCanvas.graphics, 0, 88, 110, 0);
        effectSprite.draw();
        GameCanvas.animations[122].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 180, 0, 1000, 3, 1000);
        if ((System.currentTimeMillis() & 0x200) != 0L) {
          GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
        }
      }
      else if (segments[(segmentIndex * 3)] == 112)
      {
        drawTyping();
      }
      else if (segments[(segmentIndex * 3)] == 113)
      {
        GameCanvas.animations[122].setStyle(9);
        drawGrid();
      }
      else if (segments[(segmentIndex * 3)] == 101)
      {
        // Notice box with an icon; the icon frame is 8 plus the segment's icon number.
        offsetY = 67;
        GameCanvas.animations[0].draw(GameCanvas.graphics, 126, 82, 110 + shakeOffset + 67, 0);
        GameCanvas.animations[2].draw(GameCanvas.graphics, 9 + iconFrames[segmentIndex] - 1, 24, 177, 0);
        GameCanvas.animations[121].setColor(0);
        GameCanvas.animations[121].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 45, 177, GameCanvas.textPos, 4, 6, revealLimit);
      }
      else if (segments[(segmentIndex * 3)] == 103)
      {
        GameCanvas.animations[0].draw(GameCanvas.graphics, 129, 88, 110 + shakeOffset, 0);
        effectSprite.draw();
      }
      else
      {
        // Standard talk box; a finished marker from a preceding 105 segment stays drawn behind it.
        if (markerState == 2) {
          drawMarker();
        }
        GameCanvas.animations[0].getWidth(179);
        GameCanvas.animations[0].draw(GameCanvas.graphics, 197, 88, 220, 0);
        if (boxX < 0)
        {
          if (speakerSides[segmentIndex] == 1)
          {
            short speaker = segments[(segmentIndex * 3)];
            GameCanvas.animations[122].setAlign(0);
            // Speaker names are string ids offset by 207 from the speaker code of the side that is
            // talking.
            GameCanvas.drawText(122, 3, GameCanvas.getString(speaker + 207), 20, 155, 20);
            GameCanvas.animations[122].restoreStyle();
          }
          else
          {
            short speaker = segments[(segmentIndex * 3 + 1)];
            GameCanvas.animations[122].setAlign(0);
            GameCanvas.drawText(122, 3, GameCanvas.getString(speaker + 207), 20, 155, 20);
            GameCanvas.animations[122].restoreStyle();
          }
          GameCanvas.animations[120].setStyle(3);
          GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 18, 164 + shakeOffset, GameCanvas.textPos, visibleLines, 20, revealLimit);
        }
        else
        {
          // With boxX set, a small box at (boxX, boxY) is used, with the text starting 100 pixels
          // left of it.
          GameCanvas.animations[2].draw(GameCanvas.graphics, 129, boxX, boxY, 0);
          GameCanvas.animations[121].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, boxX - 100, boxY, GameCanvas.textPos, 3, 6, revealLimit);
        }
      }
      GameCanvas.animations[121].reset();
      revealLimit += 5;
      if (visibleLines < 3) {
        visibleLines += 1;
      }
      // The continue arrow is drawn only for text segments; panel kinds and the 103, 107 and 108
      // kinds return without it.
      if ((segments[(segmentIndex * 3)] != 102) && (segments[(segmentIndex * 3)] != 104) && (segments[(segmentIndex * 3)] != 105) && (segments[(segmentIndex * 3)] != 109) && (segments[(segmentIndex * 3)] != 110) && (segments[(segmentIndex * 3)] != 111) && (segments[(segmentIndex * 3)] != 112) && (segments[(segmentIndex * 3)] != 113))
      {
        if ((segments[(segmentIndex * 3)] == 103) || (segments[(segmentIndex * 3)] == 108) || (segments[(segmentIndex * 3)] == 104) || (segments[(segmentIndex * 3)] == 105) || (segments[(segmentIndex * 3)] == 109) || (segments[(segmentIndex * 3)] == 107)) {
          return;
        }
        if (segments[(segmentIndex * 3)] == 100)
        {
          // Positions are 8.8 fixed point: 40448 is 158 and 30720 is 120 pixels, so the arrow sits
          // at 158,120 from the map origin, moved down by offsetY.
          pointerSprite.x = (40448 + (GameCanvas.mapX << 8));
          pointerSprite.y = (30720 + (GameCanvas.mapY << 8));
        }
        else if (segments[(segmentIndex * 3)] == 106)
        {
          pointerSprite.x = (40448 + (GameCanvas.mapX << 8));
          pointerSprite.y = (38400 + (GameCanvas.mapY << 8));
        }
        else if (segments[(segmentIndex * 3)] == 101)
        {
          pointerSprite.x = (42240 + (GameCanvas.mapX << 8));
          pointerSprite.y = (32512 + (GameCanvas.mapY << 8));
        }
        else
        {
          // 22528 and 55552 are 88 and 217 pixels: the arrow sits centred below the standard talk
          // box.
          pointerSprite.x = (22528 + (GameCanvas.mapX << 8));
          pointerSprite.y = (55552 + (GameCanvas.mapY << 8));
        }
        pointerSprite.y += (offsetY << 8);
        pointerSprite.draw();
      }
      return;
    }
    // In states 0 and 2 the whole 176 by 220 screen is filled with fadeColor, with fadeAlpha in
    // the top byte as alpha.
    GameCanvas.setOverlayColor((GameCanvas.fadeAlpha << 24) | GameCanvas.fadeColor);
    GameCanvas.fillRect(GameCanvas.graphics, 0, 0, 176, 220);
  }
  
  /**
   * Prepares segment segmentIndex: lays out its text for its kind, resets the panel state that
   * kind uses, positions both actors, starts entry moves, applies script step 0 and plays a voice
   * or a sound.
   */
  private static void loadSegment()
  {
    boolean skipVoice = false;
    GameCanvas.currentText = GameCanvas.getString(segments[(segmentIndex * 3 + 2)]);
    GameCanvas.animations[120].setColor(0);
    // Starts high so a new page is not held back by the reveal cap.
    revealLimit = 1000;
    if (segments[(segmentIndex * 3)] == 100)
    {
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 150, 0);
      // An effect flag of 1 on a 100 segment starts a one-shot effect and its sound.
      if (effectFlags[segmentIndex] == 1)
      {
        effectSprite.animation.setSource(GameCanvas.animations[71]);
        effectSprite.animation.setFrame(2, 1);
        GameCanvas.playSound(20, false);
      }
      pointerSprite.x = (40448 + (GameCanvas.mapX << 8));
      pointerSprite.y = (30720 + (GameCanvas.mapY << 8));
    }
    else if (segments[(segmentIndex * 3)] == 108)
    {
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 150, 0);
      skipText = false;
    }
    else if (segments[(segmentIndex * 3)] == 107)
    {
      choice = 0;
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 150, 0);
      skipText = false;
    }
    else if (segments[(segmentIndex * 3)] == 106)
    {
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 151, 0);
      pointerSprite.x = (40448 + (GameCanvas.mapX << 8));
      pointerSprite.y = (38400 + (GameCanvas.mapY << 8));
    }
    else if (segments[(segmentIndex * 3)] == 101)
    {
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 141, 0);
      pointerSprite.animation.setSource(GameCanvas.animations[0]);
      pointerSprite.animation.setFrame(32, -1);
      pointerSprite.x = (42240 + (GameCanvas.mapX << 8));
      pointerSprite.y = (32512 + (GameCanvas.mapY << 8));
      // Icon number 2 plays its own effect and suppresses any voice for this segment.
      if (iconFrames[segmentIndex] == 2)
      {
        GameCanvas.playEffect(30);
        skipVoice = true;
      }
    }
    else if (segments[(segmentIndex * 3)] == 103)
    {
      effectSprite.animation.setSource(GameCanvas.animations[2]);
      effectSprite.animation.setFrame(iconFrames[segmentIndex], 1);
      effectSprite.x = (25600 + (GameCanvas.mapX << 8));
      effectSprite.y = (25600 + (GameCanvas.mapY << 8));
      skipText = false;
    }
    else if (segments[(segmentIndex * 3)] == 102)
    {
      selectedItem = -1;
      itemState = 0;
      effectSprite.animation.setSource(GameCanvas.animations[68]);
      pointerSprite.animation.setSource(GameCanvas.animations[68]);
      GameCanvas.textLayout = GameCanvas.animations[121].layout(GameCanvas.currentText, 164, 0);
      skipText = false;
      GameCanvas.flushFrame();
    }
    else if (segments[(segmentIndex * 3)] == 104)
    {
      GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 132, 0);
      effectSprite.animation.setSource(GameCanvas.animations[108]);
      effectSprite.animation.setFrame(1, 1);
      effectSprite.x = (GameCanvas.mapX + 88 << 8);
      effectSprite.y = (GameCanvas.mapY + 110 << 8);
      visitedAreas = 0;
      visitedCount = 0;
      mapState = 0;
      // Row 3 of mapAreas keeps the whole map bounds; 88,110 is the centre of the 176 by 220
      // screen, which every panel uses as its origin.
      GameCanvas.animations[108].getBounds(0, 0, mapAreas[3], 0);
      mapAreas[3][0] += 88;
      mapAreas[3][1] += 110;
      skipText = false;
      pointerSprite.animation.setSource(GameCanvas.animations[0]);
      pointerSprite.animation.setFrame(32, -1);
    }
    else if (segments[(segmentIndex * 3)] == 105)
    {
      GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 166, 0);
      effectSprite.animation.setSource(GameCanvas.animations[109]);
      effectSprite.animation.setFrame(0, -1);
      effectSprite.x = (GameCanvas.mapX + 88 << 8);
      effectSprite.y = (GameCanvas.mapY + 110 + 5 << 8);
      markerState = 0;
      skipText = false;
    }
    else if (segments[(segmentIndex * 3)] == 109)
    {
      skipText = false;
      pickedCup = -1;
      cupState = 1;
      remainingItems = 0;
      effectSprite.animation.setSource(GameCanvas.animations[38]);
      pointerSprite.animation.setSource(GameCanvas.animations[38]);
      GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 166, 0);
      // Cup rectangles are taken from parts 0..3 of the board animation, relative to the board
      // origin.
      for (int i = 0; i < cupFrames.length; i++) {
        GameCanvas.animations[123].getPartBounds(0, 0, i, cupBounds[i], 0);
      }
    }
    else if (segments[(segmentIndex * 3)] == 111)
    {
      GameCanvas.textLayout = GameCanvas.animations[121].layout(GameCanvas.currentText, 164, 0);
      puzzleHint = GameCanvas.getString(2973);
      puzzleState = 1;
      int[] pieceBounds = new int[4];
      GameCanvas.animations[112].getBounds(0, 0, pieceBounds, 0);
      int pieceWidth = pieceBounds[2];
      int pieceHeight = pieceBounds[3];
      int boardX = GameCanvas.animations[75].getX(8);
      int boardY = GameCanvas.animations[75].getY(8);
      int boardWidth = GameCanvas.animations[75].getWidth(8);
      int boardHeight = GameCanvas.animations[75].getHeight(8);
      boardX += 88;
      boardY += 110;
      if (puzzleArea == null) {
        puzzleArea = new int[4];
      }
      // Piece centres must stay inside the board shrunk by half a piece on every side. Board
      // 120x90 with 30x30 pieces gives area 90x60, 3 columns and 2 rows of 30-pixel cells; columns
      // is then capped at 2 and the last column takes the remaining 60 pixels.
      int areaX = boardX + (pieceWidth >> 1);
      int areaY = boardY + (pieceHeight >> 1);
      int areaWidth = boardWidth - pieceWidth;
      int areaHeight = boardHeight - pieceHeight;
      puzzleArea[0] = areaX;
      puzzleArea[1] = areaY;
      puzzleArea[2] = areaWidth;
      puzzleArea[3] = areaHeight;
      // The board must be at least two pieces wide and tall, or columns or rows is 0 and the next
      // division fails.
      int columns = areaWidth / pieceWidth;
      int rows = areaHeight / pieceHeight;
      int cellWidth = areaWidth / columns;
      int cellHeight = areaHeight / rows;
      if (columns > 2) {
        columns = 2;
      }
      // Cells and pieces are allocated only when null and cleared when the puzzle ends, so a
      // repeat of the same puzzle reuses the first layout.
      if (puzzleCells == null) {
        puzzleCells = new int[rows * columns][4];
      }
      for (int row = 0; row < rows; row++) {
        for (int column = 0; column < columns; column++)
        {
          puzzleCells[(row * columns + column)][0] = (areaX + column * cellWidth);
          puzzleCells[(row * columns + column)][1] = (areaY + row * cellHeight);
          puzzleCells[(row * columns + column)][2] = (column == columns - 1 ? areaWidth - cellWidth * column : cellWidth);
          puzzleCells[(row * columns + column)][3] = (row == rows - 1 ? areaHeight - cellHeight * row : cellHeight);
        }
      }
      if (puzzlePieces == null) {
        puzzlePieces = new Sprite[puzzleCells.length];
      }
      placedPieces = 0;
      GameCanvas.flushFrame();
    }
    else if (segments[(segmentIndex * 3)] == 110)
    {
      GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 166, 0);
      effectSprite.animation.setSource(GameCanvas.animations[114]);
      effectSprite.animation.setFrame(1, -1);
      effectSprite.x = (GameCanvas.mapX + 88 << 8);
      effectSprite.y = (GameCanvas.mapY + 110 << 8);
      stepState = 1;
      stepIndex = 0;
      GameCanvas.animations[114].getBounds(1, 0, stepBounds, 0);
      stepBounds[0] += 88;
      stepBounds[1] += 110;
    }
    else if (segments[(segmentIndex * 3)] == 112)
    {
      loadingTicks = 0;
    }
    else if (segments[(segmentIndex * 3)] == 113)
    {
      tileState = 1;
      pickedTile = -1;
      pointerSprite.animation.setSource(GameCanvas.animations[66]);
      GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 166, 0);
      if (tileBounds == null) {
        tileBounds = new int[tileFrames.length][4];
      }
      for (int i = 0; i < tileBounds.length; i++) {
        GameCanvas.animations[123].getPartBounds(0, 0, i, tileBounds[i], 0);
      }
      blinkTicks = 0;
      GameCanvas.flushFrame();
    }
    else
    {
      visibleLines = 3;
      GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 150, 0);
      pointerSprite.animation.setSource(GameCanvas.animations[0]);
      pointerSprite.animation.setFrame(32, -1);
      pointerSprite.x = (22528 + (GameCanvas.mapX << 8));
      pointerSprite.y = (55552 + (GameCanvas.mapY << 8));
    }
    // Every segment starts on its first page with an empty item mask and both actors parked at
    // 30,136.
    GameCanvas.textPos = 0;
    GameCanvas.bgRedraw = true;
    usedItems = 0;
    firstActor.setMoving(false);
    firstActor.x = (30 + GameCanvas.mapX << 8);
    firstActor.y = (136 + GameCanvas.mapY << 8);
    // The first actor's sheet is taken as already loaded, while the second actor's sheet is loaded
    // on demand if missing.
    boolean hasSpeaker = false;
    if ((segments[(segmentIndex * 3)] != -1) && (segments[(segmentIndex * 3)] < 100))
    {
      hasSpeaker = true;
      byte sheet = speakerSheets[segments[(segmentIndex * 3)]];
      firstActor.animation.setSource(GameCanvas.animations[sheet]);
      firstActor.animation.setFrame(0, -1);
    }
    secondActor.setMoving(false);
    secondActor.x = firstActor.x;
    secondActor.y = (136 + GameCanvas.mapY << 8);
    if ((hasSpeaker) && (segments[(segmentIndex * 3 + 1)] != -1))
    {
      byte sheet = speakerSheets[segments[(segmentIndex * 3 + 1)]];
      if (GameCanvas.animations[sheet] == null) {
        GameCanvas.animations[sheet] = GameCanvas.loadAnimation(sheet, 1, true, false);
      }
      secondActor.animation.setSource(GameCanvas.animations[sheet]);
      secondActor.animation.setFrame(0, -1);
    }
    // The first segment moves both actors in; later talk segments move only an actor whose speaker
    // code changed from the previous segment.
    if (segmentIndex == 0)
    {
      actorsMoving = true;
      movingActor = firstActor;
      firstActor.setMove(2, false);
      secondActor.setMove(2, false);
    }
    else if (segments[(segmentIndex * 3)] < 100)
    {
      if (segments[(segmentIndex * 3)] != segments[((segmentIndex - 1) * 3)])
      {
        actorsMoving = true;
        movingActor = firstActor;
        firstActor.setMove(2, false);
      }
      if (segments[(segmentIndex * 3 + 1)] != segments[((segmentIndex - 1) * 3 + 1)])
      {
        actorsMoving = true;
        movingActor = secondActor;
        secondActor.setMove(2, false);
      }
    }
    if (shakeFlags[segmentIndex] == 1)
    {
      shakeOffset = 1;
      shakeTime = 0;
    }
    segmentTime = 0;
    scriptStep = 0;
    // Step 0 fires at load when its start time is 0 or less; updateScene compares with a strict
    // greater-than, so later steps need their time to be passed.
    if ((scriptStep >= 0) && (scriptStep <= animScripts[segmentIndex].length / 5 - 1))
    {
      short startTime = animScripts[segmentIndex][(scriptStep * 5)];
      firstActorAnim = animScripts[segmentIndex][(scriptStep * 5 + 1)];
      firstActorNextAnim = animScripts[segmentIndex][(scriptStep * 5 + 2)];
      secondActorAnim = animScripts[segmentIndex][(scriptStep * 5 + 3)];
      secondActorNextAnim = animScripts[segmentIndex][(scriptStep * 5 + 4)];
      if (segmentTime >= startTime)
      {
        if (firstActorAnim > -1)
        {
          if (firstActorNextAnim == -1) {
            firstActor.animation.setFrame(firstActorAnim, -1);
          } else {
            firstActor.animation.setFrame(firstActorAnim, 1);
          }
        }
        if (secondActorAnim > -1)
        {
          if (secondActorNextAnim == -1) {
            secondActor.animation.setFrame(secondActorAnim, -1);
          } else {
            secondActor.animation.setFrame(secondActorAnim, 1);
          }
        }
        scriptStep += 1;
      }
    }
    if (skipVoice) {
      return;
    }
    // Speaker codes 2, 3, 4, 30 and 20 on the talking side play sounds 54, 56, 55, 57 and 58;
    // after one voice no other plays in this scene.
    if ((segments[(segmentIndex * 3)] != -1) && (segments[(segmentIndex * 3)] < 100) && (!voicePlayed))
    {
      if (((segments[(segmentIndex * 3)] == 2) && (speakerSides[segmentIndex] == 1)) || ((segments[(segmentIndex * 3 + 1)] == 2) && (speakerSides[segmentIndex] != 1)))
      {
        GameCanvas.playSound(54, false);
        voicePlayed = true;
        return;
      }
      if (((segments[(segmentIndex * 3)] == 3) && (speakerSides[segmentIndex] == 1)) || ((segments[(segmentIndex * 3 + 1)] == 3) && (speakerSides[segmentIndex] != 1)))
      {
        GameCanvas.playSound(56, false);
        voicePlayed = true;
        return;
      }
      if (((segments[(segmentIndex * 3)] == 4) && (speakerSides[segmentIndex] == 1)) || ((segments[(segmentIndex * 3 + 1)] == 4) && (speakerSides[segmentIndex] != 1)))
      {
        GameCanvas.playSound(55, false);
        voicePlayed = true;
        return;
      }
      if (((segments[(segmentIndex * 3)] == 30) && (speakerSides[segmentIndex] == 1)) || ((segments[(segmentIndex * 3 + 1)] == 30) && (speakerSides[segmentIndex] != 1)))
      {
        GameCanvas.playSound(57, false);
        voicePlayed = true;
        return;
      }
      if (((segments[(segmentIndex * 3)] == 20) && (speakerSides[segmentIndex] == 1)) || ((segments[(segmentIndex * 3 + 1)] == 20) && (speakerSides[segmentIndex] != 1)))
      {
        GameCanvas.playSound(58, false);
        voicePlayed = true;
        return;
      }
      if ((GameCanvas.lastKey < 54) || (GameCanvas.lastKey > 58))
      {
        GameCanvas.showMessage(1, 25, false);
        return;
      }
    }
    else
    {
      // Non-talk segments play sound 19 only when they open the scene.
      if (segmentIndex == 0)
      {
        GameCanvas.playSound(19, false);
        return;
      }
      if ((GameCanvas.lastKey < 54) || (GameCanvas.lastKey > 58)) {
        GameCanvas.showMessage(1, 25, false);
      }
    }
  }
  
  /**
   * Returns how far the current page reaches in the layout: the per-line value at index 2l+1 for
   * the page's last line, clamped to the last line, minus the value for the line before the page.
   * With textPos 3 and 10 lines it returns layout[11] - layout[5].
   */
  private static int segmentProgress()
  {
    int i = GameCanvas.textPos - 1 + 3;
    if (GameCanvas.textPos - 1 + 3 >= GameCanvas.textLayout[0]) {
      i = GameCanvas.textLayout[0] - 1;
    }
    short s = 0;
    if (GameCanvas.textPos > 0) {
      s = GameCanvas.textLayout[((GameCanvas.textPos - 1 << 1) + 1)];
    }
    return GameCanvas.textLayout[((i << 1) + 1)] - s;
  }
  
  /**
   * Draws the score menu when it is open: labels, a description chosen by selectedFrame and four
   * scores, with the menu pointer created on first use.
   */
  static void drawOverlay()
  {
    if (menuPointer.animation == null) {
      menuPointer.animation = new Animation(GameCanvas.animations[0], 10, 10);
    }
    if (menuOpen)
    {
      GameCanvas.animations[0].draw(GameCanvas.graphics, 67, 88, 110, 0);
      GameCanvas.animations[122].setAlign(0);
      GameCanvas.animations[122].setStyle(7);
      GameCanvas.drawText(122, 0, GameCanvas.getString(351), 15, 157, 6);
      GameCanvas.drawText(122, 0, GameCanvas.getString(100), 15, 50, 6);
      GameCanvas.drawText(122, 0, GameCanvas.getString(102), 95, 50, 6);
      GameCanvas.drawText(122, 0, GameCanvas.getString(103), 94, 108, 6);
      GameCanvas.animations[122].restoreStyle();
      // Description string id is 352 plus selectedFrame, which endScene can set from owner data.
      String str = GameCanvas.getString(352 + Sprite.selectedFrame);
      GameCanvas.animations[121].setColor(2);
      GameCanvas.animations[121].setStyle(7);
      GameCanvas.animations[121].drawWrapped(GameCanvas.graphics, str, GameCanvas.animations[121].layout(str, 156, 0), 88, 166, 0, 1000, 17);
      GameCanvas.animations[121].restoreStyle();
      drawNumber(Score.dailyScore, 78, 120, 10, 115);
      drawNumber(Score.bestScore, 156, 120, 8, 115);
      drawNumber(Score.lastScore, 78, 64, 10, 115);
      drawNumber(Score.totalScore, 156, 64, 10, 115);
      GameCanvas.animations[75].draw(GameCanvas.graphics, 11, 126, 189, 0);
      menuPointer.animation.setFrame(32, -1);
      menuPointer.x = (GameCanvas.mapX + 335 << 8);
      menuPointer.y = (GameCanvas.mapY + 220 << 8);
      menuPointer.draw();
    }
  }
  
  /**
   * Draws n with digit frames 115..124; digits are 12 pixels wide except 1, which is 9, and a
   * separator glyph plus 7 pixels follow the thousands digit. align 4 draws from startX, 1 centres
   * and anything else ends at startX.
   */
  private static void drawNumber(int n, int startX, int y, int align, int length)
  {
    byte[] digits;
    if (n > 9999) {
      digits = new byte[5];
    } else if (n > 999) {
      digits = new byte[4];
    } else if (n > 99) {
      digits = new byte[3];
    } else if (n > 9) {
      digits = new byte[2];
    } else {
      digits = new byte[1];
    }
    // Width is estimated as 12 per digit. For 1234 right-aligned k starts at -48; the 1 moves it
    // to -39, the separator to -32, then 2 and 3 bring it to -8, where the 4 is drawn.
    int m = digits.length * 12;
    int k;
    if (align == 4) {
      k = 0;
    } else if (align == 1) {
      k = -m / 2;
    } else {
      k = -m;
    }
    // Each leading place is drawn only when the quotient is positive, so leading zeros are skipped
    // but inner zeros are kept: 1005 draws 1,0,0,5 and 0 draws a single 0.
    int part = n / 10000;
    if (part > 0)
    {
      int digit = part % 10;
      GameCanvas.animations[0].draw(GameCanvas.graphics, digit + 115, startX + k, y, 0);
      k += (digit + 115 == 116 ? 9 : 12);
    }
    part = n / 1000;
    if (part > 0)
    {
      int digit = part % 10;
      GameCanvas.animations[0].draw(GameCanvas.graphics, digit + 115, startX + k, y, 0);
      k += (digit + 115 == 116 ? 9 : 12);
      GameCanvas.animations[0].draw(GameCanvas.graphics, 198, startX + k + 1, y + 10, 0);
      k += 7;
    }
    part = n / 100;
    if (part > 0)
    {
      int digit = part % 10;
      GameCanvas.animations[0].draw(GameCanvas.graphics, digit + 115, startX + k, y, 0);
      k += (digit + 115 == 116 ? 9 : 12);
    }
    part = n / 10;
    if (part > 0)
    {
      int digit = part % 10;
      GameCanvas.animations[0].draw(GameCanvas.graphics, digit + 115, startX + k, y, 0);
      k += (digit + 115 == 116 ? 9 : 12);
    }
    int digit = n % 10;
    GameCanvas.animations[0].draw(GameCanvas.graphics, digit + 115, startX + k, y, 0);
  }
  
  /**
   * Toggles the overlay menu on key 19 and returns true only when it toggled.
   */
  static boolean toggleMenu()
  {
    int key = GameCanvas.pollKey();
    if (key == 19)
    {
      menuOpen = (menuOpen ? false : true);
      GameCanvas.playEffect(59);
      GameCanvas.menuLatch = false;
      GameCanvas.hoverSprite = null;
      // Opening the menu in a kind 103 scene saves the text state; the copy length is
      // Level.tiles.length, so it must fit both the 1000-entry buffer and textLayout.
      if ((menuOpen) && (GameCanvas.currentKind == 103))
      {
        savedLayout = new short[1000];
        System.arraycopy(GameCanvas.textLayout, 0, savedLayout, 0, Level.tiles.length);
        savedText = new String(GameCanvas.currentText);
        savedPos = GameCanvas.textPos;
      }
      GameCanvas.closeDialog();
      GameCanvas.flushFrame();
      return true;
    }
    if ((menuOpen) && (Sprite.hitTest(0, 0, 50, 40))) {
      return false;
    }
    return false;
  }
  
  /**
   * Advances the scene one step: state changes, actor moves, script animations, the handler of the
   * current special kind, then shared paging. key is polled once here and used by the 108 branch
   * and the paging test.
   */
  static void updateScene()
  {
    int key = GameCanvas.pollKey();
    // State 0 lasts exactly one update, giving one fade frame before the scene is drawn.
    if (state == 0)
    {
      state = 1;
      return;
    }
    // In state 2 every update runs endScene; a marker left in state 2 by a 105 segment is cleared
    // here.
    if (state == 2)
    {
      endScene();
      if (markerState == 2) {
        markerState = 0;
      }
      return;
    }
    if (actorsMoving)
    {
      firstActor.update();
      secondActor.update();
      // A negative exitState of the watched actor marks a finished exit move: the scene then loads
      // the next segment or, after the last one, goes to state 2.
      if (movingActor.isDone())
      {
        actorsMoving = false;
        if (movingActor.exitState < 0)
        {
          if (segmentIndex >= segmentCount - 1)
          {
            Sprite target;
            if ((targetId >= 0) && ((target = GameCanvas.findSprite(targetId)) != null) && ((target.type == 102) || (target.type == 104))) {
              endScene();
            }
            state = 2;
            return;
          }
          segmentIndex += 1;
          loadSegment();
        }
        segmentTime = 0;
        scriptStep = 0;
      }
      return;
    }
    segmentTime += GameCanvas.frameDelta;
    // Each update fires at most one script step, the next one whose start time segmentTime has
    // passed.
    if ((scriptStep >= 0) && (scriptStep <= animScripts[segmentIndex].length / 5 - 1))
    {
      short startTime = animScripts[segmentIndex][(scriptStep * 5)];
      firstActorAnim = animScripts[segmentIndex][(scriptStep * 5 + 1)];
      firstActorNextAnim = animScripts[segmentIndex][(scriptStep * 5 + 2)];
      secondActorAnim = animScripts[segmentIndex][(scriptStep * 5 + 3)];
      secondActorNextAnim = animScripts[segmentIndex][(scriptStep * 5 + 4)];
      if (segmentTime > startTime)
      {
        if (firstActorAnim > -1)
        {
          if (firstActorNextAnim == -1) {
            firstActor.animation.setFrame(firstActorAnim, -1);
          } else {
            firstActor.animation.setFrame(firstActorAnim, 1);
          }
        }
        if (secondActorAnim > -1)
        {
          if (secondActorNextAnim == -1) {
            secondActor.animation.setFrame(secondActorAnim, -1);
          } else {
            secondActor.animation.setFrame(secondActorAnim, 1);
          }
        }
        scriptStep += 1;
      }
    }
    // A one-shot animation hands over to its following animation once finished; the field is reset
    // to -1 so this happens once.
    if ((firstActorNextAnim != -1) && (firstActor.animation.isFinished()))
    {
      firstActor.animation.setFrame(firstActorNextAnim, -1);
      firstActorNextAnim = -1;
    }
    if ((secondActorNextAnim != -1) && (secondActor.animation.isFinished()))
    {
      secondActor.animation.setFrame(secondActorNextAnim, -1);
      secondActorNextAnim = -1;
    }
    if (segments[(segmentIndex * 3)] == 102)
    {
      boolean allUsed = true;
      skipText = false;
      boolean advance = false;
      // Keys 11 and 5 are treated alike as confirm in every handler below.
      if (itemState == 0)
      {
        if ((GameCanvas.pollKey() == 11) || (GameCanvas.pollKey() == 5)) {
          itemState = 1;
        }
      }
      else if (itemState == 1)
      {
        if (selectedItem < 0)
        {
          // Each confirm uses the lowest unused slot: with usedItems 0b00011 slot 2 plays next.
          // The slot's bit is set only when its animation finishes, and with all five set the
          // finish effect starts.
          for (int i = 0; i < 5; i++) {
            if ((usedItems >> i & 1) == 0)
            {
              allUsed = false;
              if ((GameCanvas.pollKey() == 11) || (GameCanvas.pollKey() == 5))
              {
                selectedItem = i;
                pointerSprite.x = (GameCanvas.mapX + ItemSlots.itemX[i] << 8);
                pointerSprite.y = (GameCanvas.mapY + ItemSlots.itemY[i] << 8);
                pointerSprite.animation.setFrame(itemFrames[i] + 1, 1);
                GameCanvas.playEffect(29);
                break;
              }
            }
          }
          if (allUsed)
          {
            effectSprite.animation.setSource(GameCanvas.animations[71]);
            effectSprite.animation.setFrame(4, 1);
            effectSprite.x = (GameCanvas.mapX + 88 << 8);
            effectSprite.y = (GameCanvas.mapY + 110 << 8);
            itemState = 2;
            GameCanvas.playEffect(23);
          }
        }
        else if (pointerSprite.animation.isFinished())
        {
          usedItems |= 1 << selectedItem;
          selectedItem = -1;
        }
      }
      else if (itemState == 2)
      {
        if (effectSprite.animation.isFinished())
        {
          itemState = 3;
          segmentTime = 0;
        }
      }
      else if (GameCanvas.pollKey() > 0)
      {
        segmentTime = 0;
        advance = true;
      }
      // Kinds that set advance fall through to the shared paging code, which still needs skipText,
      // a finished effect or a confirm key.
      if (!advance) {
        return;
      }
    }
    else if (segments[(segmentIndex * 3)] == 104)
    {
      int mapKey = GameCanvas.pollKey();
      skipText = false;
      boolean advance = false;
      if (mapState == 0)
      {
        if ((mapKey == 11) || (mapKey == 5))
        {
          mapState = 1;
          effectSprite.animation.setFrame(1, 1);
          GameCanvas.playEffect(36);
        }
      }
      else if (mapState == 1)
      {
        // The opening step lasts one update: the map switches to area choice at once, with prompt
        // text and area rectangles from parts 0..2.
        mapState = 2;
        GameCanvas.currentText = GameCanvas.getString(2522);
        GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 132, 0);
        for (int i = 0; i < mapAreas.length - 1; i++)
        {
          GameCanvas.animations[108].getBounds(1, i, mapAreas[i], 0);
          mapAreas[i][0] += 88;
          mapAreas[i][1] += 110;
        }
      }
      else if (mapState == 2)
      {
        for (int i = 0; i < mapAreas.length - 1; i++)
        {
          int areaX = mapAreas[i][0];
          int areaY = mapAreas[i][1];
          int areaWidth = mapAreas[i][2];
          int areaHeight = mapAreas[i][3];
          // Each area can be chosen once; its bit and the visited count go up and its description
          // string (2526 plus the area) is shown three lines at a time.
          if (((visitedAreas >> i & 1) == 0) && (Sprite.hitTest(areaX, areaY, areaWidth, areaHeight)))
          {
            visitedAreas |= 1 << i;
            mapState = 3;
            visitedCount += 1;
            GameCanvas.textPos = 0;
            GameCanvas.currentText = GameCanvas.getString(i + 2526);
            int width = GameCanvas.animations[0].getWidth(129);
            width -= 40;
            GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, width, 0);
            GameCanvas.flushFrame();
            GameCanvas.playEffect(36);
            break;
          }
        }
      }
      else if ((mapState == 3) && ((mapKey == 11) || (mapKey == 5)))
      {
        // Confirm pages three lines; after the last page the segment ends once all three areas
        // were seen, otherwise the next prompt is 2522 plus the visited count, so after the first
        // area it is 2523.
        if (GameCanvas.textPos + 3 >= GameCanvas.textLayout[0])
        {
          if (visitedCount == mapAreas.length - 1)
          {
            visibleLines = 3;
            advance = true;
          }
          else
          {
            mapState = 2;
            GameCanvas.currentText = GameCanvas.getString(2522 + visitedCount);
            GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 132, 0);
          }
        }
        else
        {
          GameCanvas.textPos += 3;
        }
      }
      if (!advance) {
        return;
      }
    }
    else if (segments[(segmentIndex * 3)] == 105)
    {
      skipText = false;
      if (markerState == 0)
      {
        int[] bounds = new int[4];
        GameCanvas.animations[109].getBounds(0, 0, bounds, 0);
        bounds[0] += 88;
        bounds[1] += 110;
        int markerKey = GameCanvas.pollKey();
        // The marker moves 5 pixels per update with a direction held, within the ranges kept by
        // these checks.
        if ((GameCanvas.isUpHeld()) && (markerY - 5 > 60)) {
          markerY -= 5;
        }
        if ((GameCanvas.isDownHeld()) && (markerY + 5 < 135)) {
          markerY += 5;
        }
        if ((GameCanvas.isLeftHeld()) && (markerX - 5 > 60)) {
          markerX -= 5;
        }
        if ((GameCanvas.isRightHeld()) && (markerX + 5 < 150)) {
          markerX += 5;
        }
        // A hit counts only inside the top-left quarter of the target bounds; the marker then goes
        // back to 105,97 and the hit animation plays.
        if (((markerKey == 11) || (markerKey == 5)) && (markerX > bounds[0]) && (markerX < bounds[0] + bounds[2] / 2) && (markerY > bounds[1]) && (markerY < bounds[1] + bounds[3] / 2))
        {
          markerX = 105;
          markerY = 97;
          markerState = 1;
          effectSprite.animation.setFrame(2, 1);
          return;
        }
      }
      else if ((markerState == 1) && (effectSprite.animation.getState() == 2) && (effectSprite.animation.isFinished()))
      {
        // After the hit animation the next segment loads directly, without the end-of-scene check,
        // so a 105 segment must be followed by another segment.
        markerState = 2;
        effectSprite.animation.setFrame(1, -1);
        segmentIndex += 1;
        loadSegment();
        segmentTime = 0;
        scriptStep = 0;
      }
      return;
    }
    else if (segments[(segmentIndex * 3)] == 109)
    {
      boolean allUsed = true;
      skipText = false;
      boolean advance = false;
      if (cupState == 0)
      {
        if (GameCanvas.pollKey() > 0)
        {
          cupState = 1;
          GameCanvas.currentText = GameCanvas.getString(3000);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
        }
      }
      else if (cupState == 1)
      {
        // The cup cursor is hidden while items are still being used.
        cupCursor = -1;
        if (pickedCup < 0)
        {
          for (int i = 0; i < 5; i++) {
            if ((usedItems >> i & 1) == 0)
            {
              allUsed = false;
              if ((GameCanvas.pollKey() == 11) || (GameCanvas.pollKey() == 5))
              {
                pickedCup = i;
                pointerSprite.x = (GameCanvas.mapX + ItemSlots.cupItemX[i] << 8);
                pointerSprite.y = (GameCanvas.mapY + ItemSlots.cupItemY[i] << 8);
                pointerSprite.animation.setFrame(18, 1);
                GameCanvas.playEffect(38);
                break;
              }
            }
          }
          if (allUsed)
          {
            effectSprite.animation.setSource(GameCanvas.animations[71]);
            effectSprite.animation.setFrame(4, 1);
            effectSprite.x = (GameCanvas.mapX + 88 << 8);
            effectSprite.y = (GameCanvas.mapY + 110 << 8);
            cupState = 2;
            cupCursor = 0;
          }
        }
        else if (pointerSprite.animation.isFinished())
        {
          usedItems |= 1 << pickedCup;
          pickedCup = -1;
          // remainingItems was counted in the last draw, with the just-used slot still included,
          // so message 3000 follows the first use and 3001 the fourth.
          if (remainingItems == 5)
          {
            GameCanvas.currentText = GameCanvas.getString(3000);
            GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
          }
          else if (remainingItems == 2)
          {
            GameCanvas.currentText = GameCanvas.getString(3001);
            GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
          }
        }
      }
      else if (cupState == 2)
      {
        // After the finish effect the cup stage begins at cupState 3, with message 3002.
        if (effectSprite.animation.isFinished())
        {
          cupState = 3;
          GameCanvas.currentText = GameCanvas.getString(3002);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
          GameCanvas.flushFrame();
          GameCanvas.quietMode = false;
        }
      }
      else if (pickedCup == -1)
      {
        // Left and right wrap the cursor over the four cups: from 0, left gives (0 - 1 + 4) % 4 =
        // 3.
        if (GameCanvas.isLeftHeld()) {
          cupCursor = ((cupCursor - 1 + 4) % 4);
        }
        if (GameCanvas.isRightHeld()) {
          cupCursor = ((cupCursor + 1 + 4) % 4);
        }
        // Only the cup under the cursor reacts to confirm; the pointer is centred on it and plays
        // that cup's frame plus one once.
        for (int i = 0; i < cupFrames.length; i++)
        {
          int cupX = 88 + cupBounds[i][0];
          int cupY = 90 + cupBounds[i][1];
          int cupWidth = cupBounds[i][2];
          int cupHeight = cupBounds[i][3];
          int halfWidth = cupWidth >> 1;
          int halfHeight = cupHeight >> 1;
          int targetX = GameCanvas.mapX + cupX + halfWidth << 8;
          int targetY = GameCanvas.mapY + cupY + halfHeight << 8;
          if ((cupCursor == i) && ((GameCanvas.pollKey() == 11) || (GameCanvas.pollKey() == 5)))
          {
            GameCanvas.playSound(17, false);
            pickedCup = cupCursor;
            pointerSprite.x = targetX;
            pointerSprite.y = targetY;
            pointerSprite.animation.setFrame(cupFrames[cupCursor] + 1, 1);
            if (cupFrames[pickedCup] == 15)
            {
              GameCanvas.currentText = GameCanvas.getString(3003);
              GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
            }
            else
            {
              GameCanvas.currentText = GameCanvas.getString(3004);
              GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
            }
            break;
          }
        }
      }
      else if (pointerSprite.animation.isFinished())
      {
        // After the reveal animation the frame-15 cup ends the scene; any other cup is put back
        // and picking starts again.
        if (cupFrames[pickedCup] == 15)
        {
          state = 2;
          advance = true;
        }
        else
        {
          pickedCup = -1;
          GameCanvas.currentText = GameCanvas.getString(3002);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
        }
      }
      if (!advance) {
        return;
      }
    }
    else if (segments[(segmentIndex * 3)] == 111)
    {
      skipText = false;
      boolean allPlaced = true;
      int puzzleKey = GameCanvas.pollKey();
      boolean advance = false;
      if (puzzleState == 0)
      {
        if (puzzleKey > 0)
        {
          GameCanvas.flushFrame();
          puzzleState = 1;
          puzzleHint = GameCanvas.getString(2974);
        }
      }
      else if (puzzleState == 1)
      {
        // Without a confirm press the loop scans every cell so allPlaced is exact; with a press it
        // stops at the first empty cell and places one piece there.
        boolean pressed = false;
        int n = 0;
        while (n < puzzleCells.length)
        {
          if (puzzlePieces[n] == null) {
            allPlaced = false;
          }
          if ((puzzleKey != 11) && (puzzleKey != 5))
          {
            n++;
            continue;
          }
          // Filled cells are skipped; if none is empty the hint 2976 is shown instead of a new
          // piece.
          while ((n < puzzlePieces.length) && (puzzlePieces[n] != null)) {
            n++;
          }
          if (n >= puzzlePieces.length)
          {
            puzzleState = 2;
            puzzleHint = GameCanvas.getString(2976);
          }
          else
          {
            if (placedPieces == 0) {
              puzzleHint = GameCanvas.getString(2974);
            }
            puzzlePieces[n] = new Sprite();
            puzzlePieces[n].animation = new Animation(GameCanvas.animations[112], 120, 120);
            puzzlePieces[n].animation.setSource(GameCanvas.animations[112]);
            puzzlePieces[n].animation.setFrame(0, -1);
            // New pieces are placed at the pointer offset by cell: 88 for cell 0, 44 for cell 1,
            // 132 for later ones, and 110 down.
            if (n == 0)
            {
              puzzlePieces[n].x = (GameCanvas.getPointerX() + 88 << 8);
              puzzlePieces[n].y = (GameCanvas.getPointerY() + 110 << 8);
            }
            else if (n == 1)
            {
              puzzlePieces[n].x = (GameCanvas.getPointerX() + 44 << 8);
              puzzlePieces[n].y = (GameCanvas.getPointerY() + 110 << 8);
            }
            else
            {
              puzzlePieces[n].x = (GameCanvas.getPointerX() + 132 << 8);
              puzzlePieces[n].y = (GameCanvas.getPointerY() + 110 << 8);
            }
            GameCanvas.playEffect(39);
          }
          GameCanvas.flushFrame();
          pressed = true;
          break;
        }
        // Completion is checked on the next update without a press, which then starts the finish
        // effect on the pointer sprite.
        if (!pressed)
        {
          if (allPlaced)
          {
            pointerSprite.animation.setSource(GameCanvas.animations[71]);
            pointerSprite.animation.setFrame(4, 1);
            pointerSprite.x = (GameCanvas.mapX + 88 << 8);
            pointerSprite.y = (GameCanvas.mapY + 110 << 8);
            puzzleState = 3;
          }
          else if ((puzzleKey == 11) || (puzzleKey == 5))
          {
            puzzleState = 2;
            puzzleHint = GameCanvas.getString(2975);
            GameCanvas.flushFrame();
          }
        }
      }
      else if (puzzleState == 3)
      {
        // Waits until the finish animation started with setFrame(4, 1) has played out.
        if ((pointerSprite.animation.getState() == 4) && (pointerSprite.animation.isFinished())) {
          puzzleState = 4;
        }
      }
      else if (puzzleState == 4)
      {
        // Any key ends the puzzle; the arrays are cleared so the next puzzle rebuilds its cells
        // and pieces.
        if (puzzleKey > 0)
        {
          GameCanvas.flushFrame();
          state = 2;
          puzzleCells = null;
          puzzlePieces = null;
          puzzleArea = null;
          puzzleHint = null;
          advance = true;
        }
      }
      else if ((puzzleState == 2) && (puzzleKey > 0))
      {
        // Any key leaves the hint state and returns to placing.
        GameCanvas.flushFrame();
        puzzleState = 1;
        puzzleHint = GameCanvas.getString(2974);
      }
      if (!advance) {
        return;
      }
    }
    else if (segments[(segmentIndex * 3)] == 110)
    {
      skipText = false;
      int stepKey = GameCanvas.pollKey();
      boolean advance = false;
      if (stepState == 0)
      {
        if (stepKey > 0)
        {
          GameCanvas.flushFrame();
          stepState = 1;
          GameCanvas.currentText = GameCanvas.getString(2830);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
        }
      }
      else if (stepState == 1)
      {
        // Each confirm reads part stepIndex's bounds, then raises stepIndex and plays frame
        // stepIndex + 1 once.
        if ((stepKey == 11) || (stepKey == 5))
        {
          stepState = 2;
          GameCanvas.animations[114].getBounds(1, stepIndex, stepBounds, 0);
          stepBounds[0] += 88;
          stepBounds[1] += 110;
          stepIndex += 1;
          effectSprite.animation.setFrame(1 + stepIndex, 1);
          GameCanvas.playEffect(33);
        }
      }
      else if ((stepState == 2) && (effectSprite.animation.isFinished()))
      {
        // Once finished, stepIndex rises again and the next frame loops. From 0: press gives 1,
        // finish 2, press 3, finish 4, press 5, and that finish ends the segment, so three presses
        // are needed.
        if (stepIndex >= 5)
        {
          state = 2;
          advance = true;
        }
        else
        {
          stepState = 1;
          stepIndex += 1;
          effectSprite.animation.setFrame(1 + stepIndex, -1);
          if (stepIndex == 2)
          {
            GameCanvas.currentText = GameCanvas.getString(2830);
            GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
          }
        }
      }
      if (!advance) {
        return;
      }
    }
    else if (segments[(segmentIndex * 3)] == 112)
    {
      skipText = false;
      // The first update removes every sprite, counting down from the end of the list, resets the
      // sprite set and stores the two scores.
      if (loadingTicks == 0)
      {
        loadingTicks += 1;
        GameCanvas.freezeFrames = true;
        int count = GameCanvas.spriteCount;
        while (--count >= 0) {
          GameCanvas.removeSprite(GameCanvas.sprites[count], false);
        }
        GameCanvas.resetSprites(false);
        GameCanvas.savedTotal = Score.totalScore;
        GameCanvas.savedLast = Score.lastScore;
      }
      // The first update leaves the counter at 2 and each later one adds 1, so the segment ends on
      // its 29th update.
      if (++loadingTicks >= 30)
      {
        loadingTicks = 0;
        state = 2;
      }
      return;
    }
    else if (segments[(segmentIndex * 3)] == 113)
    {
      skipText = false;
      int tileKey = GameCanvas.pollKey();
      if (GameCanvas.isLeftHeld()) {
        tileCursor = ((tileCursor - 1 + tileFrames.length) % tileFrames.length);
      }
      if (GameCanvas.isRightHeld()) {
        tileCursor = ((tileCursor + 1 + tileFrames.length) % tileFrames.length);
      }
      // Six tiles in two rows of three: up and down move by three with wrap, so from tile 1 up
      // gives (1 - 3 + 6) % 6 = 4.
      if (GameCanvas.isUpHeld()) {
        tileCursor = (((tileCursor - (tileFrames.length >> 1)) + tileFrames.length) % tileFrames.length);
      }
      if (GameCanvas.isDownHeld()) {
        tileCursor = (((tileCursor + (tileFrames.length >> 1)) + tileFrames.length) % tileFrames.length);
      }
      boolean advance = false;
      if (tileState == 0)
      {
        if (tileKey > 0)
        {
          tileState = 1;
          GameCanvas.currentText = GameCanvas.getString(3119);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
        }
      }
      else if (pickedTile == -1)
      {
        // Confirm picks the tile under the cursor, and the message depends on its frame: 3121 for
        // frame 0, 3120 otherwise.
        for (int i = 0; i < tileFrames.length; i++) {
          if ((tileKey == 11) || (tileKey == 5))
          {
            pickedTile = tileCursor;
            GameCanvas.playSound(17, false);
            if (tileFrames[pickedTile] == 0)
            {
              GameCanvas.currentText = GameCanvas.getString(3121);
              GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
            }
            else
            {
              GameCanvas.currentText = GameCanvas.getString(3120);
              GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
            }
            break;
          }
        }
      }
      else if (++blinkTicks > 20)
      {
        // After 21 updates the pick is judged: the frame-1 tile ends the scene, any other returns
        // to picking with message 3119.
        blinkTicks = 0;
        if (tileFrames[pickedTile] == 1)
        {
          state = 2;
          tileBounds = null;
          advance = true;
        }
        else
        {
          pickedTile = -1;
          GameCanvas.currentText = GameCanvas.getString(3119);
          GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
        }
      }
      if (!advance) {
        return;
      }
    }
    boolean finished = false;
    // The segment finishes when its one-shot icon effect does; effect 28 plays on every update
    // while frame 3 is showing.
    if (segments[(segmentIndex * 3)] == 103)
    {
      skipText = false;
      if (effectSprite.animation.getFrame() == 3) {
        GameCanvas.playEffect(28);
      }
      if (effectSprite.animation.isFinished()) {
        finished = true;
      }
    }
    // Left and right keys switch between the question and the option list; up and down move the
    // cursor in the list with wrap.
    if (segments[(segmentIndex * 3)] == 107)
    {
      skipText = false;
      int choiceKey;
      if (((choiceKey = GameCanvas.pollKey()) == 11) || (choiceKey == 5)) {
        GameCanvas.playSound(17, false);
      }
      if ((choiceKey == 10) || (choiceKey == 3) || (choiceKey == 12) || (choiceKey == 4)) {
        if ((choice == 0) && ((choiceKey == 12) || (choiceKey == 4))) {
          choice = 1;
        } else if ((choice == 1) && ((choiceKey == 10) || (choiceKey == 3))) {
          choice = 0;
        }
      }
      if ((GameCanvas.isDownHeld()) && (choice == 1)) {
        choiceCursor = ((choiceCursor + 1 + 4) % 4);
      }
      if ((GameCanvas.isUpHeld()) && (choice == 1)) {
        choiceCursor = ((choiceCursor - 1 + 4) % 4);
      }
      boolean chosen;
      // The right-answer text waits for confirm, then ends the scene with choice 2 for endScene to
      // act on.
      if (choice == 2)
      {
        chosen = (choiceKey == 11) || (choiceKey == 5);
      }
      else if (choice == 1)
      {
        // A wrong pick (3) or the extra option (4) ends the scene at once; a right pick (2) first
        // shows the reward text.
        boolean select = (choiceKey == 11) || (choiceKey == 5);
        // Option 0..2 is right when it matches the segment's answer; option 3 is the extra choice.
        if ((select) && (choiceCursor == 0)) {
          choice = speakerSides[segmentIndex] == 1 ? 2 : 3;
        } else if ((select) && (choiceCursor == 1)) {
          choice = speakerSides[segmentIndex] == 2 ? 2 : 3;
        } else if ((select) && (choiceCursor == 2)) {
          choice = speakerSides[segmentIndex] == 3 ? 2 : 3;
        } else if ((select) && (choiceCursor == 3)) {
          choice = 4;
        }
        if (choice >= 3)
        {
          chosen = true;
        }
        else
        {
          if (choice == 2)
          {
            int reward;
            // The reward falls with owner.mode and is at least 1: data 13 of 10, mode 2 and data
            // 14 of 3 give 4. String 2050 must contain "$$", which is replaced by the number.
            if ((reward = owner.data[13] - owner.mode * owner.data[14]) < 1) {
              reward = 1;
            }
            if (reward == 1)
            {
              GameCanvas.currentText = GameCanvas.getString(2049);
            }
            else
            {
              int marker = (GameCanvas.currentText = GameCanvas.getString(2050)).indexOf("$$");
              GameCanvas.currentText = GameCanvas.currentText.substring(0, marker) + Integer.toString(reward) + GameCanvas.currentText.substring(marker + 2, GameCanvas.currentText.length());
            }
            // The daily score is capped at 999.
            if ((Score.dailyScore += reward) > 999) {
              Score.dailyScore = 999;
            }
            GameCanvas.textLayout = GameCanvas.animations[120].layout(GameCanvas.currentText, 150, 0);
            pointerSprite.x = (40448 + (GameCanvas.mapX + 5 << 8));
            pointerSprite.y = (30720 + (GameCanvas.mapY + 71 - 2 << 8));
          }
          chosen = false;
        }
      }
      else
      {
        chosen = false;
      }
      if (!chosen) {
        return;
      }
      finished = true;
    }
    if (segments[(segmentIndex * 3)] == 108)
    {
      // Yes/no segment: the choice is kept at 1 or 2, direction keys swap it (choice % 2 + 1 turns
      // 1 into 2 and 2 into 1), and confirm or key 18 ends the scene.
      choiceKind = 1;
      skipText = false;
      if ((choice < 1) || (choice > 2)) {
        choice = 2;
      }
      if ((key == 10) || (key == 3) || (key == 12) || (key == 4))
      {
        choice = (choice % 2 + 1);
        GameCanvas.showMessage(1, 60, false);
      }
      else if ((key == 11) || (key == 5) || (key == 18))
      {
        state = 2;
        GameCanvas.menuVisible = false;
        state = 2;
        GameCanvas.flushFrame();
        GameCanvas.playEffect(17);
      }
      // Updated on every update so endScene sees the button that was selected when the scene
      // ended.
      confirmed = (choice == 1 ? true : false);
      return;
    }
    // Shared paging: the first press with lines still growing only completes them; otherwise the
    // page moves on by 3 lines, or 15 for the item panel, after the cap is raised to show the page
    // fully.
    if ((skipText) || (finished) || (key == 11) || (key == 5))
    {
      if (segmentProgress() > revealLimit) {
        revealLimit = segmentProgress();
      }
      if ((visibleLines < 3) && (GameCanvas.textPos < GameCanvas.textLayout[0]))
      {
        visibleLines = 3;
        return;
      }
      if (segments[(segmentIndex * 3)] == 102)
      {
        GameCanvas.textPos += 15;
      }
      else if (segments[(segmentIndex * 3)] == 103)
      {
        if (!effectSprite.animation.isFinished()) {
          return;
        }
        GameCanvas.textPos += 3;
      }
      else
      {
        GameCanvas.textPos += 3;
      }
      // Past the last page, textPos steps back so the last page stays drawn while actors leave.
      if ((skipText) || (GameCanvas.textPos >= GameCanvas.textLayout[0]))
      {
        GameCanvas.textPos -= 3;
        if (segments[(segmentIndex * 3)] < 100)
        {
          actorsMoving = false;
          // An actor leaves when this is the last segment or the next segment changes its speaker;
          // the next segment is read only when one exists.
          if ((segmentIndex == segmentCount - 1) || (segments[(segmentIndex * 3)] != segments[((segmentIndex + 1) * 3)]))
          {
            actorsMoving = true;
            movingActor = firstActor;
            firstActor.setMove(2, true);
          }
          if ((segmentIndex == segmentCount - 1) || (segments[(segmentIndex * 3 + 1)] != segments[((segmentIndex + 1) * 3 + 1)]))
          {
            actorsMoving = true;
            movingActor = secondActor;
            secondActor.setMove(2, true);
          }
          boolean moving = actorsMoving;
        }
        // With no exit move the next segment loads at once; otherwise the actor-move branch loads
        // it when the exit finishes.
        if (!actorsMoving)
        {
          if (segmentIndex >= segmentCount - 1)
          {
            Sprite target;
            if ((targetId >= 0) && ((target = GameCanvas.findSprite(targetId)) != null) && ((target.type == 102) || (target.type == 104))) {
              endScene();
            }
            state = 2;
            return;
          }
          segmentIndex += 1;
          loadSegment();
          segmentTime = 0;
          scriptStep = 0;
        }
      }
    }
  }
  
  /**
   * Activates the object with this id: a missing one is spawned, type 102 is triggered, type 104
   * leads to scene 101 with its code and a fade colour, and others are activated directly.
   */
  private static void activateObject(int id)
  {
    Sprite sprite = GameCanvas.findSprite(id);
    if (sprite == null)
    {
      GameCanvas.spawnObject(id);
      return;
    }
    if (sprite.type == 102)
    {
      Sprite.triggerSprite(id);
      return;
    }
    if (sprite.type == 104)
    {
      GameCanvas.pendingCode = sprite.data[7];
      // Data 8 of 1 selects a white fade (0xFFFFFF); any other value selects black.
      if (sprite.data[8] == 1) {
        GameCanvas.fadeColor = 16777215;
      } else {
        GameCanvas.fadeColor = 0;
      }
      GameCanvas.changeScene(101);
      GameCanvas.pendingTarget = 202;
      GameCanvas.handled = true;
      return;
    }
    sprite.activate(true);
  }
  
  /**
   * Applies the scene's outcome: follow-up dialogs for a type-106 owner, activation of the target
   * or a declined object, changes to the source object and owner settings, then clears scene data.
   */
  private static void endScene()
  {
    skipText = false;
    if (dialogId == 1) {
      Sprite.mixer.stopChannel(4096);
    }
    // A type-106 owner chains on by answer: right starts data 10 and resets its mode, wrong raises
    // its mode, which lowers the next reward, and starts data 11, and the extra option starts data
    // 12.
    if ((owner != null) && (owner.type == 106))
    {
      if (choice == 2)
      {
        owner.mode = Sprite.defaultMode;
        startScene(owner.data[10], -1, -1);
        return;
      }
      if (choice == 3)
      {
        owner.mode += 1;
        startScene(owner.data[11], -1, -1);
        return;
      }
      if (choice == 4) {
        startScene(owner.data[12], -1, -1);
      }
      return;
    }
    // The target is activated when no yes/no ran (choiceKind -1) or the answer was yes.
    if ((targetId >= 0) && ((choiceKind < 1) || ((choiceKind == 1) && (confirmed)))) {
      activateObject(targetId);
    }
    // A declined yes/no activates the owner's object in data 18 when it is not negative.
    if ((choiceKind == 1) && (!confirmed) && (owner.data[18] >= 0)) {
      activateObject(owner.data[18]);
    }
    if (sourceId > 0)
    {
      Sprite target = GameCanvas.findSprite(targetId);
      Sprite source;
      if (((source = GameCanvas.findSprite(sourceId)) != null) && (source.type == 53))
      {
        // A type-53 source in animation state 9 or 11 takes the target's value when the target is
        // type 102, otherwise it switches to frame 8.
        if ((source.animation.getState() == 9) || (source.animation.getState() == 11))
        {
          if ((target != null) && (target.type == 102)) {
            source.data[11] = target.value;
          } else {
            source.animation.setFrame(8, -1);
          }
        }
      }
      else if ((source != null) && (source.type == 98))
      {
        source.animation.setFrame(1, -1);
      }
    }
    if (owner != null)
    {
      if (owner.data[17] >= 0) {
        Sprite.selectedFrame = owner.data[17];
      }
      // For owners other than type 106, data 12 equal to 2 moves to scene 107.
      if (owner.data[12] == 2) {
        GameCanvas.changeScene(107);
      }
    }
    GameCanvas.restoreFlag = false;
    if (GameCanvas.currentKind == 103) {
      GameCanvas.changeScene(101);
    }
    // Actor animations are dropped here and rebuilt by the next startScene.
    segments = null;
    speakerSides = null;
    shakeFlags = null;
    confirmed = false;
    choiceKind = -1;
    choice = -1;
    firstActor.animation = null;
    secondActor.animation = null;
    GameCanvas.setDialogMode(-1, -2, false);
    GameCanvas.resetView();
    GameCanvas.drawTile(0, 0, 50, 40, 201);
  }
  
  /**
   * Draws each unused item slot except the one playing on the pointer and counts them, then picks
   * a message: one left (342), two to four (341), five after the intro (344), or empty.
   */
  private static void drawItemHud()
  {
    int remaining = 0;
    for (int i = 0; i < 5; i++) {
      if ((usedItems >> i & 1) == 0)
      {
        if (i == selectedItem)
        {
          remaining++;
        }
        else
        {
          remaining++;
          effectSprite.x = (GameCanvas.mapX + ItemSlots.itemX[i] << 8);
          effectSprite.y = (GameCanvas.mapY + ItemSlots.itemY[i] << 8);
          effectSprite.animation.setFrame(itemFrames[i], 1);
          effectSprite.draw();
        }
      }
    }
    if (selectedItem >= 0) {
      pointerSprite.draw();
    }
    GameCanvas.animations[122].setStyle(10);
    String str = "";
    if (remaining == 1) {
      str = GameCanvas.getString(342);
    } else if ((remaining > 1) && (remaining <= 4)) {
      str = GameCanvas.getString(341);
    } else if ((remaining == 5) && (itemState != 0)) {
      str = GameCanvas.getString(344);
    }
    GameCanvas.animations[122].setColor(0);
    GameCanvas.animations[122].drawWrapped(GameCanvas.graphics, str, GameCanvas.animations[122].layout(str, 172, 0), 88, 180, 0, 10, 17);
    if ((System.currentTimeMillis() & 0x200) != 0L) {
      GameCanvas.drawText(121, 2, GameCanvas.getString(38), 88, 215, 33);
    }
  }
  
  private static void drawRoomMap()
  {
    // While opening, only the opening animation is drawn.
    if (mapState == 1)
    {
      effectSprite.draw();
      return;
    }
    // Frame 0 is the closed map and 4 the open one; each visited area adds its highlight frame
    // (area + 1).
    int frame = 0;
    if (mapState != 0) {
      frame = 4;
    }
    GameCanvas.animations[108].draw(GameCanvas.graphics, frame, 88, 110, 0);
    for (int j = 0; j < mapAreas.length - 1; j++) {
      if ((visitedAreas >> j & 1) == 1) {
        GameCanvas.animations[108].draw(GameCanvas.graphics, j + 1, 88, 110, 0);
      }
    }
    GameCanvas.animations[120].setColor(0);
    // While an area's text is read, it is drawn in a box over the map with the same three-line
    // paging as talk.
    if (mapState == 3)
    {
      GameCanvas.animations[0].draw(GameCanvas.graphics, 129, 88, 110, 0);
      GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 110, GameCanvas.textPos, 3, 3, revealLimit);
      return;
    }
    GameCanvas.animations[122].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 165, 0, 1000, 3, 1000);
  }
  
  private static void drawMarker()
  {
    effectSprite.draw();
    GameCanvas.animations[122].setStyle(11);
    if (markerState == 0)
    {
      GameCanvas.animations[122].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 173, 0, 1000, 3, 1000);
      // The marker bobs by 2 pixels every 512 ms and is drawn only while it can be moved.
      GameCanvas.animations[31].draw(GameCanvas.graphics, 1, markerX, markerY - 12 + ((System.currentTimeMillis() & 0x200) != 0L ? 2 : 0), 0);
    }
    GameCanvas.animations[122].reset();
  }
  
  private static void drawChoices()
  {
    // After a right answer the reward text and the continue arrow are drawn instead of the
    // question.
    if (choice == 2)
    {
      GameCanvas.animations[120].setStyle(3);
      GameCanvas.animations[0].draw(GameCanvas.graphics, 129, 88, 172, 0);
      GameCanvas.animations[120].setColor(0);
      GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 8, 172, GameCanvas.textPos, 3, 6, revealLimit);
      pointerSprite.draw();
      return;
    }
    // The header text uses the segment's second speaker field as a string id.
    GameCanvas.animations[0].draw(GameCanvas.graphics, 166, 88, 30, 0);
    GameCanvas.drawTextBox(121, 0, GameCanvas.getString(segments[(segmentIndex * 3 + 1)]), 88, 46, 1, 90, 30);
    if (choice == 0)
    {
      GameCanvas.animations[118].draw(GameCanvas.graphics, 18, 158 + ((System.currentTimeMillis() & 0x200) != 0L ? 2 : 0), 160, 0);
      GameCanvas.animations[120].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 110, GameCanvas.textPos, 3, 3, revealLimit);
      return;
    }
    if (choice == 1)
    {
      GameCanvas.animations[118].draw(GameCanvas.graphics, 20, 158 + ((System.currentTimeMillis() & 0x200) != 0L ? 2 : 0), 160, 0);
      // Four rows, 28 pixels apart: rows 0..2 use the strings that follow the segment's choice
      // text id, row 3 uses string 3, and the cursor row gets a bobbing arrow.
      for (int i = 0; i < 4; i++)
      {
        if (Sprite.isInside(262, 136 + i * 28, 294, 70)) {
          GameCanvas.animations[75].draw(GameCanvas.graphics, 94, 28, 65 + i * 28, 0);
        } else {
          GameCanvas.animations[75].draw(GameCanvas.graphics, 93, 28, 65 + i * 28, 0);
        }
        if (i < 3) {
          GameCanvas.drawTextBox(121, 2, GameCanvas.getString(choiceTextIds[segmentIndex] + i), 28, 75 + i * 28, 4, 80, 30);
        } else {
          GameCanvas.drawText(121, 2, GameCanvas.getString(3), 28, 75 + i * 28, 20);
        }
        if (i == choiceCursor) {
          GameCanvas.animations[31].draw(GameCanvas.graphics, 0, 133 + ((System.currentTimeMillis() & 0x200) != 0L ? -2 : 0), 75 + i * 28, 0);
        }
      }
    }
  }
  
  private static void drawPickBoard()
  {
    GameCanvas.animations[123].drawPart(GameCanvas.graphics, 0, 0, 88, 90, 0);
    for (int i = 0; i < cupFrames.length; i++) {
      // In cup-picking, the chosen cup is left out and drawn by the pointer's reveal animation
      // instead.
      if ((cupState != 3) || (i != pickedCup))
      {
        int j = 88 + cupBounds[i][0];
        int k = 90 + cupBounds[i][1];
        int m = cupBounds[i][2] >> 1;
        int n = cupBounds[i][3] >> 1;
        int centerX = j + m;
        int centerY = k + n;
        if (cupFrames[i] == 13) {
          GameCanvas.animations[38].drawPart(GameCanvas.graphics, 13, 0, centerX, centerY, 0);
        } else {
          GameCanvas.animations[38].drawPart(GameCanvas.graphics, 15, 0, centerX, centerY, 0);
        }
        // The cursor arrow sits 55 pixels above the cup's centre and drops 6 pixels while confirm
        // is read as pressed.
        if (cupCursor == i) {
          if ((GameCanvas.pollKey() != 11) && (GameCanvas.pollKey() != 5)) {
            GameCanvas.animations[31].draw(GameCanvas.graphics, 20, centerX, centerY - 55 + ((System.currentTimeMillis() & 0x200) != 0L ? 2 : 0), 0);
          } else {
            GameCanvas.animations[31].draw(GameCanvas.graphics, 20, centerX, centerY - 55 + ((System.currentTimeMillis() & 0x200) != 0L ? 2 : 0) - -6, 0);
          }
        }
      }
    }
    // Unused item slots are drawn and counted only while items are in play; the result is kept in
    // remainingItems for updateScene.
    if (cupState <= 1)
    {
      remainingItems = 0;
      for (int i = 0; i < 5; i++) {
        if ((usedItems >> i & 1) == 0)
        {
          if (i == pickedCup)
          {
            remainingItems += 1;
          }
          else
          {
            remainingItems += 1;
            effectSprite.x = (GameCanvas.mapX + ItemSlots.cupItemX[i] << 8);
            effectSprite.y = (GameCanvas.mapY + ItemSlots.cupItemY[i] << 8);
            effectSprite.animation.setFrame(17, -1);
            effectSprite.draw();
          }
        }
      }
      if (pickedCup >= 0) {
        pointerSprite.draw();
      }
    }
    else if (cupState == 2)
    {
      effectSprite.draw();
    }
    else if ((cupState == 3) && (pickedCup >= 0))
    {
      pointerSprite.draw();
    }
    if (cupState != 2) {
      GameCanvas.animations[122].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 187, 0, 1000, 3, 1000);
    }
  }
  
  private static void drawPuzzle()
  {
    GameCanvas.animations[75].draw(GameCanvas.graphics, 8, 88, 95, 0);
    // The text is laid out again every frame at width 164 while the puzzle is still running.
    if (puzzleState <= 3)
    {
      GameCanvas.animations[121].setColor(0);
      GameCanvas.animations[121].setStyle(0);
      GameCanvas.textLayout = GameCanvas.animations[121].layout(GameCanvas.currentText, 164, 0);
      GameCanvas.animations[121].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 6, 95 + shakeOffset, 0, 1000, 6, 1000);
    }
    // Placed pieces are drawn and counted each frame; updateScene uses the count to reset the
    // hint.
    if ((puzzleState >= 1) && (puzzleState <= 3))
    {
      placedPieces = 0;
      for (int i = 0; i < puzzleCells.length; i++) {
        if (puzzlePieces[i] != null)
        {
          puzzlePieces[i].draw();
          placedPieces += 1;
        }
      }
      if (puzzleState == 3) {
        pointerSprite.draw();
      }
    }
    else if (puzzleState == 4)
    {
      GameCanvas.animations[113].draw(GameCanvas.graphics, 0, 88, 95, 0);
    }
    if (puzzleState <= 2)
    {
      GameCanvas.animations[122].setColor(0);
      GameCanvas.animations[122].drawWrapped(GameCanvas.graphics, puzzleHint, GameCanvas.animations[122].layout(puzzleHint, 172, 0), 88, 175, 0, 10, 3);
    }
  }
  
  /**
   * Appends one dot for every even i below loadingTicks % 12, giving 0 to 6 dots: with
   * loadingTicks 7, i = 0, 2, 4, 6 gives four dots.
   */
  private static void drawTyping()
  {
    StringBuffer buffer = new StringBuffer(GameCanvas.currentText);
    int j = loadingTicks % 12;
    for (int i = 0; i < j; i++) {
      if (i % 2 == 0) {
        buffer.append(".");
      }
    }
    GameCanvas.drawText(122, 0, buffer.toString(), 18, 110, 6);
  }
  
  private static void drawGrid()
  {
    GameCanvas.animations[123].drawPart(GameCanvas.graphics, 0, 0, 88, 110, 0);
    for (int i = 0; i < tileFrames.length; i++) {
      // The picked tile is drawn on 3 of every 5 ticks (blinkTicks % 5 of 0..2), so it blinks
      // while being judged.
      if ((tileState != 1) || (i != pickedTile) || (blinkTicks % 5 <= 2))
      {
        // Tiles are anchored at their bottom centre, and the cursor arrow sits 43 pixels above
        // that point.
        int j = 88 + tileBounds[i][0];
        int k = 110 + tileBounds[i][1];
        int m = tileBounds[i][2] >> 1;
        int n = tileBounds[i][3];
        int centerX = j + m;
        int bottomY = k + n;
        GameCanvas.animations[66].drawPart(GameCanvas.graphics, tileFrames[i], 0, centerX, bottomY, 0);
        if (i == tileCursor) {
          if ((GameCanvas.pollKey() != 11) && (GameCanvas.pollKey() != 5)) {
            GameCanvas.animations[31].draw(GameCanvas.graphics, 20, centerX, bottomY - 43, 0);
          } else {
            GameCanvas.animations[31].draw(GameCanvas.graphics, 20, centerX, bottomY - 43 + 2, 0);
          }
        }
      }
    }
    GameCanvas.textLayout = GameCanvas.animations[122].layout(GameCanvas.currentText, 176, 0);
    GameCanvas.animations[122].drawLayout(GameCanvas.graphics, GameCanvas.currentText, GameCanvas.textLayout, 88, 190, 0, 1000, 3, 1000);
  }
  
  static
  {
    byte[] unusedSizes = { 48, 90 };
    byte[] unusedOffsets = { 30, 60 };
  }
}
