/*
 * Drives the front end on a wiped phone with key taps and waits for each state number in turn:
 * splash cards 124, 125 and 123, the sound question 121, then the main menu 2. Picking the second
 * answer sets musicMode to 1, after which the menu cursor's moves are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/** The front end: splash cards, the sound question, the main menu. */
public class FrontEndTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    @Test
    public void fireSkipsTheSplashAndTheAnswerToTheSoundQuestionLeadsToTheMainMenu() throws Exception {
        Phone.wipe();
        phone = Phone.start();
        phone.awaitState("the first splash card", 124);
        phone.tap(-5);
        phone.awaitState("the second splash card", 125);
        phone.tap(-5);
        phone.awaitState("the third splash card", 123);
        phone.tap(-5);
        phone.awaitState("the sound question", 121);
        // down to the second answer, sound on
        phone.tap(-2);
        phone.tap(-5);
        phone.awaitState("the main menu", 2);
        assertEquals(1, phone.getInt("GameScreen.musicMode"));
        phone.tap(-2);
        assertEquals(1, phone.getInt("ClueScreen.selectedItem"));
        // From item 1, two taps of -1 land on item 6, so the cursor wraps around the list.
        phone.tap(-1);
        phone.tap(-1);
        assertEquals(6, phone.getInt("ClueScreen.selectedItem"));
        // No error message was recorded along the way.
        assertNull(phone.get("GameCanvas.errorMessage"));
    }
}
