import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Scripted scenes (scene 103), reached by walking the player into the kind-105 triggers of the
 * shipped levels (make_resources.py SCENES): one game from New game, the tests in name order,
 * each going on from where the player stands after the one before. The player turns onto the
 * 15-pixel lanes (15 c + 7); the routes keep to lanes outside the other 24x24 trigger boxes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedSceneTest {

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame();
    }

    private static int px() {
        return Game.activeActor.posX >> 8;
    }

    private static int py() {
        return Game.activeActor.posY >> 8;
    }

    /** Holds a direction key until the player passes the given x (left, right) or y (up, down). */
    private static void walk(int key, int to) throws Exception {
        Phone.walk(key, key == Phone.LEFT || key == Phone.RIGHT ? "x" : "y", to);
        assertEquals("walked " + key + " to " + to + " but stands at " + px() + "," + py(), 101, Game.currentScene);
    }

    /** Holds a direction key until the player walks into a trigger and its scene starts. */
    private static void enter(int key, int dialogId) throws Exception {
        Phone.display().keyPressed(key);
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Game.currentScene == 101) {
            Thread.sleep(5);
        }
        Phone.display().keyReleased(key);
        assertEquals("at " + px() + "," + py(), 103, Game.currentScene);
        for (int i = 0; i < 100 && (ScriptedScene.activeActor == null
                || ScriptedScene.activeActor.params[7] != dialogId); i++) {
            Thread.sleep(20);                // the trigger code sets it after enterScene
        }
        assertEquals(dialogId, ScriptedScene.activeActor.params[7]);
    }

    /** Moves the quiz's row cursor down (it wraps over the 3 answers and "leave") to the row. */
    private static void toRow(int row) throws Exception {
        for (int i = 0; i < 4 && Phone.num("ScriptedScene.menuCursorIndex") != row; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(row, Phone.num("ScriptedScene.menuCursorIndex"));
    }

    private static int code() {
        return ScriptedScene.scriptCommands[ScriptedScene.sceneIndex * 3];
    }

    private static void waitExplore() throws Exception {
        Phone.waitFor("currentScene", 101, 5000);
    }

    /** Ends the chapter's end scene (dialog 21) with the key and plays on from the next card. */
    private static void nextChapter(int key, int chapter) throws Exception {
        Phone.press(key);
        Phone.waitFor("bannerY", 201, 30000);
        assertEquals(chapter, Game.level);
        Phone.press(Phone.FIRE);
        waitExplore();
    }

    @Test
    public void a_dialogPagesEveryPanelAndOverlay() throws Exception {
        // the overlay: soft right opens it over exploring and stops the player, soft right closes it
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(ScriptedScene.menuOpen);
        int y = py();
        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(300);
        Phone.display().keyReleased(Phone.DOWN);
        assertEquals(y, py());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(!ScriptedScene.menuOpen);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 172);
        walk(Phone.RIGHT, 187);
        enter(Phone.DOWN, 2);                // dialog 2 at (184, 184)
        int[] codes = {0, 0, 2, -1, 100, 100, 101, 101, 103, 106};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(i, ScriptedScene.sceneIndex);
            assertEquals(codes[i], code());
            if (i == 4) {
                String text = Game.text;
                Phone.press(Phone.SOFT_LEFT);    // the pause menu over the scene
                Phone.waitState(15, 5000);
                Phone.press(Phone.FIRE);         // Resume: the scene's page comes back
                Phone.waitState(18, 5000);
                Thread.sleep(100);
                assertEquals(103, Game.currentScene);
                assertEquals(null, ScriptedScene.savedText);   // the page kept at the pause is back
                assertEquals(text, Game.text);
                assertEquals(i, ScriptedScene.sceneIndex);
            }
            if (codes[i] == 101) {
                Phone.press(Phone.SOFT_RIGHT);   // no skipping a 101 panel
                assertEquals(i, ScriptedScene.sceneIndex);
            }
            if (codes[i] == 103) {
                Phone.waitFor("ScriptedScene.sceneIndex", i + 1, 3000);  // the picture moves on by itself
                continue;
            }
            Phone.press(Phone.FIRE);
        }
        waitExplore();
        assertEquals(null, Game.findScriptByKey(29));   // the trigger (params[11] 0) is gone
    }

    @Test
    public void b_quizAndYesNo() throws Exception {
        walk(Phone.UP, 172);
        walk(Phone.RIGHT, 262);
        walk(Phone.DOWN, 187);
        enter(Phone.RIGHT, 6);               // dialog 6 at (280, 184): quiz, row 2 is right
        assertEquals(107, code());
        int coins = Score.bonusCount;
        Phone.press(Phone.RIGHT);            // opens the answers
        assertEquals(1, ScriptedScene.menuChoice);
        toRow(1);
        Phone.press(Phone.FIRE);             // right answer: the reward (params 13, 14 are 0: 1 coin)
        assertEquals(2, ScriptedScene.menuChoice);
        assertEquals(coins + 1, Score.bonusCount);
        assertEquals("T2049", Game.text);
        Phone.press(Phone.FIRE);
        waitExplore();

        walk(Phone.DOWN, 217);
        walk(Phone.LEFT, 52);
        enter(Phone.DOWN, 7);                // dialog 7 at (40, 232): yes / no
        assertEquals(108, code());
        Phone.waitFor("ScriptedScene.menuChoice", 2, 1000);
        Phone.press(Phone.LEFT);             // to "yes"
        assertEquals(1, ScriptedScene.menuChoice);
        assertTrue(ScriptedScene.hasWideMenu);
        Phone.press(Phone.FIRE);
        waitExplore();
        assertTrue(!ScriptedScene.hasWideMenu);
        assertEquals(-1, ScriptedScene.pendingHint);

        // The kind-106 quiz giver at (232, 232), talked to from below: a wrong answer counts a try
        // and plays its follow-up (params 11), the next talk asks again, a right one solves it.
        walk(Phone.UP, 217);
        walk(Phone.RIGHT, 247);
        walk(Phone.DOWN, 262);
        Sprite giver = Game.findScriptByKey(36);
        coins = Score.bonusCount;
        for (int tries = 0; tries < 2; tries++) {
            Phone.press(Phone.FIRE);         // talk
            Phone.waitFor("currentScene", 103, 2000);
            Phone.waitFor("ScriptedScene.waitingForMove", 0, 2000);   // the portraits are in
            assertEquals(giver, ScriptedScene.activeActor);
            Phone.press(Phone.FIRE);         // the line, then the quiz (row 1 right)
            Phone.waitFor("ScriptedScene.sceneIndex", 1, 2000);
            assertEquals(107, code());
            Phone.press(Phone.RIGHT);
            toRow(tries == 0 ? 2 : 0);       // row 2 is wrong, row 0 right
            Phone.press(Phone.FIRE);
            if (tries == 1) {
                assertEquals(coins + 1, Score.bonusCount);
                Phone.press(Phone.FIRE);
            }
            Phone.waitFor("ScriptedScene.matchedSlot", 41, 2000);   // the follow-up scene
            Phone.press(Phone.FIRE);
            waitExplore();
            assertEquals(tries == 0 ? 1 : -1, giver.state);
        }
        assertEquals(coins + 1, Score.bonusCount);
    }

    @Test
    public void c_collectStageAndAutosave() throws Exception {
        walk(Phone.UP, 217);
        walk(Phone.LEFT, 97);
        byte[] saved = Phone.savedRecord();        // written when the chapter loaded
        enter(Phone.DOWN, 12);               // dialog 12 at (88, 232): autosave
        assertEquals(112, code());
        waitExplore();
        assertTrue(!Arrays.equals(saved, Phone.savedRecord()));   // the scenes played since are stored

        walk(Phone.UP, 217);
        walk(Phone.RIGHT, 247);
        enter(Phone.UP, 3);                  // dialog 3 at (232, 184): collect 5 slots
        assertEquals(102, code());
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("ScriptedScene.puzzleStage"));
        long end = System.currentTimeMillis() + 10000;
        while (Phone.num("ScriptedScene.puzzleStage") != 3 && System.currentTimeMillis() < end) {
            if (Phone.num("ScriptedScene.selectedSlot") < 0 && Phone.num("ScriptedScene.puzzleStage") == 1) {
                Phone.press(Phone.FIRE);     // takes the next slot
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(31, Phone.num("ScriptedScene.collectedMask"));
        Phone.waitFor("ScriptedScene.puzzleStage", 3, 3000);
        Phone.press(Phone.FIRE);
        waitExplore();
    }

    @Test
    public void d_stagesOfTheLaterChapters() throws Exception {
        // Each chapter's end trigger loads the next chapter (the path of the chapter cards); each
        // chapter has the stage its sheets allow (make_resources.py SCENES).
        walk(Phone.DOWN, 262);
        walk(Phone.LEFT, 187);
        enter(Phone.DOWN, 21);               // dialog 21 at (184, 280): the chapter's end
        nextChapter(Phone.SOFT_RIGHT, 1);    // soft right skips to the scene's end

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 127);
        walk(Phone.RIGHT, 187);
        enter(Phone.DOWN, 4);                // dialog 4 at (184, 136): find 3 points
        assertEquals(104, code());
        Phone.press(Phone.FIRE);
        for (int found = 1; found <= 3; found++) {
            Phone.waitFor("ScriptedScene.moveState", 2, 2000);
            int[] r = ((int[][]) Phone.get("ScriptedScene.pointRects"))[found - 1];
            Phone.tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
            assertEquals(found, Phone.num("ScriptedScene.foundCount"));
            Phone.press(Phone.FIRE);         // pages the point's text
        }
        waitExplore();
        walk(Phone.DOWN, 172);
        walk(Phone.RIGHT, 247);
        enter(Phone.DOWN, 21);
        nextChapter(Phone.FIRE, 2);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 127);
        walk(Phone.LEFT, 52);
        enter(Phone.DOWN, 5);                // dialog 5 at (40, 136): a cursor onto the target
        assertEquals(105, code());
        while (Phone.num("ScriptedScene.cursorX") >= 120) {
            Phone.press(Phone.LEFT);
        }
        while (Phone.num("ScriptedScene.cursorY") <= 140) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("ScriptedScene.sceneIndex", 1, 3000);   // moves on to the next step itself
        assertEquals(0, code());
        Phone.press(Phone.FIRE);
        waitExplore();
        walk(Phone.DOWN, 172);
        walk(Phone.RIGHT, 97);
        enter(Phone.DOWN, 21);
        nextChapter(Phone.FIRE, 3);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 127);
        walk(Phone.RIGHT, 187);
        enter(Phone.DOWN, 13);               // dialog 13 at (184, 136): pick 1 of 6
        assertEquals(113, code());
        Phone.press(Phone.FIRE);             // option 0 is wrong: its text, then the choice again
        assertEquals("T3121", Game.text);
        Phone.waitFor("ScriptedScene.chosenOption", -1, 3000);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.num("ScriptedScene.optionFocus"));
        Phone.press(Phone.FIRE);             // option 1 is right and ends the scene
        assertEquals("T3120", Game.text);
        waitExplore();
        walk(Phone.DOWN, 172);
        walk(Phone.RIGHT, 247);
        enter(Phone.DOWN, 21);
        nextChapter(Phone.FIRE, 4);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 127);
        walk(Phone.RIGHT, 262);
        walk(Phone.DOWN, 142);
        enter(Phone.RIGHT, 9);               // dialog 9 at (280, 136): tap-and-animate rounds
        assertEquals(110, code());
        long end = System.currentTimeMillis() + 15000;
        while (Game.currentScene == 103 && System.currentTimeMillis() < end) {
            if (Phone.num("ScriptedScene.stepCounter") == 1) {
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        waitExplore();
        assertEquals(5, Phone.num("ScriptedScene.stepsDone"));
        walk(Phone.DOWN, 217);
        walk(Phone.LEFT, 52);
        enter(Phone.DOWN, 21);
        nextChapter(Phone.FIRE, 5);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 67);
        walk(Phone.RIGHT, 262);
        walk(Phone.DOWN, 97);
        enter(Phone.RIGHT, 11);              // dialog 11 at (280, 88): place the grid pieces
        assertEquals(111, code());
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.FIRE);         // one piece per press into the 2x2 grid
        }
        Phone.waitFor("ScriptedScene.puzzleState", 4, 3000);
        Phone.press(Phone.FIRE);
        waitExplore();
        walk(Phone.DOWN, 172);
        walk(Phone.LEFT, 52);
        enter(Phone.DOWN, 21);
        nextChapter(Phone.FIRE, 6);

        walk(Phone.RIGHT, 67);
        walk(Phone.DOWN, 67);
        walk(Phone.RIGHT, 232);
        enter(Phone.DOWN, 8);                // dialog 8 at (232, 88): 5 pieces, then the slot
        assertEquals(109, code());
        end = System.currentTimeMillis() + 10000;
        while (Phone.num("ScriptedScene.subStage") == 1 && System.currentTimeMillis() < end) {
            if (ScriptedScene.heldPiece < 0) {
                Phone.press(Phone.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        Phone.waitFor("ScriptedScene.subStage", 3, 3000);
        Phone.press(Phone.FIRE);             // slot 0 is kind 13: wrong, back to the choice
        assertEquals("T3004", Game.text);
        Phone.waitFor("ScriptedScene.heldPiece", -1, 3000);
        Phone.press(Phone.LEFT);             // the focus wraps to slot 3, kind 15
        Phone.press(Phone.FIRE);
        assertEquals("T3003", Game.text);
        waitExplore();
    }
}
