import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The story: chapters of records and options, the mini-game branch, saves and Continue. */
public class StoryTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    /** Fire through the splash cards and the sound question to the main menu. */
    private void toMainMenu() throws Exception {
        phone = Phone.start("Glu-Cheats-Enable: true");
        phone.awaitState("the first splash card", 124);
        while (phone.getInt("ClueScreen.gameState") != 2) {
            phone.tap(Phone.FIRE);
        }
    }

    /** Taps fire until the front end reaches the state (a dialog takes fire once it is open). */
    private void fireTo(int state) throws Exception {
        for (int i = 0; i < 30 && phone.getInt("ClueScreen.gameState") != state; i++) {
            phone.tap(Phone.FIRE);
        }
        phone.awaitState("state " + state, state);
    }

    private int key(String name) throws Exception {
        return (Integer) phone.call("ClueScreen.getKeyValue", name, 2);
    }

    /** Picks the option at the given place on the play screen and waits for the record it leads to. */
    private void choose(int place, int record) throws Exception {
        phone.tap(Phone.LEFT);
        phone.tap(Phone.LEFT);
        for (int i = 0; i < place; i++) {
            phone.tap(Phone.RIGHT);
        }
        phone.tap(Phone.FIRE);
        phone.await("record " + record, 10000, () -> phone.getInt("ClueScreen.currentRecord") == record);
    }

    /** Plays the running mini-game to a win or a loss through its cheat, back to the play screen. */
    private void playMiniGame(boolean win, int record) throws Exception {
        phone.await("the mini-game", 10000, () -> phone.getInt("GameScreen.gameState") == 1
                && phone.getInt("ClueScreen.gamePhase") > 2);
        for (int code : new int[] {'#', '1', '1', win ? '3' : '9', '1'}) {
            phone.tap(code);
        }
        while (phone.getInt("GameScreen.gameState") == 1) {
            phone.tap(Phone.FIRE);
        }
        phone.await("record " + record, 10000, () -> phone.getInt("ClueScreen.currentRecord") == record);
        phone.awaitState("the play screen", 50);
    }

    /** New game: the first chapter's intro page, then its opening line, then its first record. */
    private void newGame() throws Exception {
        toMainMenu();
        phone.tap(Phone.FIRE);
        phone.awaitState("the chapter intro page", 47);
        phone.tap(Phone.FIRE);
        phone.awaitState("the opening line", 52);
        fireTo(50);
    }

    @Test
    public void aChapterPlayedFromNewGameThroughAMiniGameLossAndWinToItsSummaryAndTheNextChaptersCourseUnlocksItsMode() throws Exception {
        Phone.wipe();
        newGame();
        // the right road gives 100 points and the errand (quest 1)
        choose(1, 2);
        phone.awaitState("the outcome", 52);
        fireTo(50);
        assertEquals(100, key("score"));
        assertEquals(1, key("q1"));
        // a guide costs 150 coins: the condition fails with its text and the record stays
        choose(1, 2);
        phone.awaitState("the failed condition's text", 52);
        assertEquals("Not enough coins.", phone.get("ClueScreen.lines[0]").toString());
        assertEquals(100, key("$"));
        fireTo(50);
        // the puzzle record sets the game key: a loss takes the second option, a win the first
        choose(0, 3);
        playMiniGame(false, 5);
        assertEquals(90, key("$"));
        assertEquals(3, (int) phone.getInt("ClueScreen.menuCount"));
        choose(0, 3);
        playMiniGame(true, 4);
        assertEquals(1, key("c1"));
        // finishing leaves record 4 (200 points on the way out) for the last record, which ends
        // the chapter; the summary adds no par points, as more rounds than par (15) were played
        phone.set("ClueScreen.roundsPlayed", 16);
        phone.tap(Phone.FIRE);
        phone.awaitState("the chapter summary", 54);
        assertEquals(1, phone.getInt("ClueScreen.currentChapter"));
        assertEquals(300, key("score"));
        assertEquals(90, key("$"));
        // the next chapter's slot starts it at record 0, with the values carried over
        byte[] slot = (byte[]) phone.call("GameCanvas.loadSlot", 3);
        assertEquals(1, slot[3]);
        assertEquals(0, slot[7]);
        assertEquals(300, (slot[10] & 255) << 8 | slot[11] & 255);
        fireTo(47);
        assertNull(phone.get("GameCanvas.errorMessage"));
        // chapter 2's puzzle is the course: the story starting it unlocks the course in Modes
        assertEquals(0, ((byte[]) phone.call("GameCanvas.loadSlot", 0))[7 * 4 + 4]);
        phone.tap(Phone.FIRE);
        fireTo(50);
        choose(1, 2);
        fireTo(50);
        choose(0, 3);
        playMiniGame(true, 4);
        assertEquals(3, ((byte[]) phone.call("GameCanvas.loadSlot", 0))[7 * 4 + 4]);
    }

    @Test
    public void continueAfterARestartResumesTheSavedChapterAndRecord() throws Exception {
        Phone.wipe();
        newGame();
        choose(1, 2);
        // the pause menu's last entry leaves the application after its confirm, saving first
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState("the pause menu", 81);
        phone.tap(Phone.UP);
        phone.tap(Phone.FIRE);
        phone.awaitState("the exit confirm", 90);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.await("the exit", 10000, () -> phone.getInt("ClueScreen.gameState") == 201);
        phone.exit();
        toMainMenu();
        byte[] slot = (byte[]) phone.call("GameCanvas.loadSlot", 1);
        assertEquals(0, slot[3]);
        assertEquals(2, slot[7]);
        // the play entry now continues
        phone.tap(Phone.FIRE);
        phone.awaitState("the play screen", 50);
        assertEquals(0, phone.getInt("ClueScreen.currentChapter"));
        assertEquals(2, phone.getInt("ClueScreen.currentRecord"));
        assertEquals("Right road", phone.get("ClueScreen.summaryBuffer").toString());
        assertEquals(100, key("score"));
    }

    @Test
    public void conditionsAndEffectsFollowTheirRules() throws Exception {
        toMainMenu();
        phone.set("ClueScreen.currentChapter", 0);
        phone.set("ClueScreen.currentRecord", 0);
        phone.call("ClueScreen.loadChapter");
        int[][] operations = {{1, 15}, {2, 5}, {3, 50}, {4, 2}, {5, 5}, {7, 10}, {8, 0}};
        for (int[] op : operations) {
            assertEquals(op[1], phone.call("ClueScreen.applyOperator", 10, op[0], 5));
        }
        assertEquals(50, phone.call("ClueScreen.applyOperator", 50, 6, 150));
        // effect 1 adds 20 coins to the working value (field 3) only, and notes its operator
        phone.call("ClueScreen.executeEffect", 1);
        assertEquals(120, phone.call("ClueScreen.getKeyField", 1, 3));
        assertEquals(100, phone.call("ClueScreen.getKeyField", 1, 2));
        assertEquals(1, phone.call("ClueScreen.getKeyField", 1, 5));
        // effect 9 takes 150 coins only from more than 149, else it names text 7
        assertFalse((Boolean) phone.call("ClueScreen.checkCondition", 9));
        assertEquals(7, phone.getInt("ClueScreen.failTextId"));
        assertEquals(120, phone.call("ClueScreen.getKeyField", 1, 3));
        phone.call("ClueScreen.setKeyField", 1, 3, 200);
        assertTrue((Boolean) phone.call("ClueScreen.checkCondition", 9));
        assertEquals(50, phone.call("ClueScreen.getKeyField", 1, 3));
        // record 5 lists its third option, checked, only while quest 1 (key 6) is at 1
        phone.call("ClueScreen.applyRecord", 5);
        assertEquals(2, phone.getInt("ClueScreen.menuCount"));
        phone.call("ClueScreen.setKeyField", 6, 2, 1);
        phone.call("ClueScreen.applyRecord", 5);
        assertEquals(3, phone.getInt("ClueScreen.menuCount"));
    }
}
