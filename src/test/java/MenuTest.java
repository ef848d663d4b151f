/*
 * Drives the game's front end through Phone: each test starts the MIDlet with extra JAD lines,
 * taps keys through the emulator and polls static fields until ClueScreen.gameState reaches an
 * expected screen, then checks sound, saves, exit or opened links. A listener installed once per
 * class load collects URLs from the emulator's messages into a shared list, which the link tests
 * clear before starting. Tests that depend on record contents wipe the stores first, because they
 * outlive restarts. After each test, stop() ends the MIDlet unless the game has already exited by
 * itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The main menu's pages, the JAD settings and the links the game opens. */
public class MenuTest {
    /**
     * The MIDlet of the current test; the helpers and stop() all read it, so it must be set before
     * they run.
     */
    private Phone phone;
    /** The URLs the headless emulator was asked to open through MIDlet.platformRequest. */
    private static final List<String> urls = new ArrayList<>();

    static {
        Message.addListener((level, title, text, ex) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                urls.add(text.substring(prefix.length()));
            }
        });
    }

    @After
    public void stop() throws Exception {
        // A game that already ended itself, through its exit question or a link, is not ended a
        // second time.
        if (phone != null && !exited()) {
            phone.exit();
        }
    }

    private int state() throws Exception {
        return phone.getInt("ClueScreen.gameState");
    }

    /** Skips the splash cards and answers the sound question with the given key presses. */
    private void toMainMenu(int... answer) throws Exception {
        // Each poll that finds a splash card (states 123 to 125) taps fire to skip it, and the
        // wait ends once state 121, the sound question, shows.
        phone.await("the sound question", 15000, () -> {
            if (state() >= 123 && state() <= 125) {
                phone.tap(Phone.FIRE);
            }
            return state() == 121;
        });
        // FIRE alone takes the first answer; DOWN then FIRE takes the second.
        for (int key : answer) {
            phone.tap(key);
        }
        phone.awaitState("the main menu", 2);
    }

    /** Moves the list's selection down to the given row and selects it. */
    private void choose(int row) throws Exception {
        // The loop stops after ten DOWN taps, so a row the selection never reaches still ends in a
        // FIRE instead of a loop that never ends.
        for (int i = 0; i < 10 && phone.getInt("ClueScreen.selectedItem") != row; i++) {
            phone.tap(Phone.DOWN);
        }
        phone.tap(Phone.FIRE);
    }

    private boolean exited() throws Exception {
        // The flag is declared on GameCanvas but read on the GameScreen instance that the game
        // keeps.
        Field exiting = phone.type("GameCanvas").getDeclaredField("exiting");
        exiting.setAccessible(true);
        return exiting.getBoolean(phone.get("GameScreen.instance"));
    }

    @Test
    public void optionsToggleSoundListTheReachedChaptersAndEraseTheSaveAfterTheQuestion() throws Exception {
        Phone.wipe();
        phone = Phone.start();
        Object canvas = phone.get("GameScreen.instance");
        // a save in the third chapter: record 1 starts with the chapter index
        phone.invoke("GameCanvas.saveSlot", canvas, 1, new byte[] {0, 0, 0, 2});
        toMainMenu(Phone.FIRE);
        choose(3);
        phone.awaitState("the options", 5);
        phone.tap(Phone.FIRE);
        // Firing on the first options row sets musicMode to 1, and currentSoundId 0 then shows
        // that the menu music has started.
        phone.await("sound on", 5000, () -> phone.getInt("GameScreen.musicMode") == 1 && state() == 5);
        assertEquals(0, phone.getInt("GameScreen.currentSoundId"));
        choose(1);
        phone.awaitState("the chapter list", 18);
        boolean[] enabled = (boolean[]) phone.get("ClueScreen.itemEnabled");
        // The save at chapter index 2 enables rows 0 through 2 of the chapter list and leaves row
        // 3 disabled.
        assertTrue(enabled[0] && enabled[2] && !enabled[3]);
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState("the options", 5);
        choose(2);
        phone.awaitState("the erase question", 7);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        // The erase is done once loading record 1 gives -1 as its first byte.
        phone.await("the erase", 5000, () -> state() == 5 && ((byte[]) phone.call("GameCanvas.loadSlot", 1))[0] == -1);
    }

    @Test
    public void aboutShowsTheVersionAndSupportMailAndExitEndsTheApplication() throws Exception {
        phone = Phone.start("Glu-Support-Mail: help@example.com");
        toMainMenu(Phone.FIRE);
        choose(5);
        phone.awaitState("the about page", 8);
        String about = phone.get("ClueScreen.bannerBuffer").toString();
        // The version comes from the MIDlet-Version line that Phone writes, and the mail from this
        // test's extra JAD line.
        assertTrue(about, about.contains("1.0.0") && about.contains("help@example.com"));
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState("the main menu", 2);
        phone.tap(Phone.RIGHT_SOFT);
        phone.awaitState("the exit question", 7);
        phone.tap(Phone.DOWN);
        phone.tap(Phone.FIRE);
        phone.await("the exit", 5000, this::exited);
    }

    @Test
    public void upsellEntryOpensTheUpsellUrl() throws Exception {
        urls.clear();
        phone = Phone.start("Glu-Wap-Type: 2", "Glu-Upsell-Enabled: true", "Glu-Upsell-URL: http://example.com/more");
        toMainMenu(Phone.FIRE);
        choose(1);
        // Opening the link also ends the application, so the wait requires both the exit and a
        // captured URL.
        phone.await("the link", 5000, () -> exited() && urls.size() > 0);
        assertEquals("[http://example.com/more]", urls.toString());
    }

    @Test
    public void demoPlayIsUsedUpOnAcceptingItsPageAndTheNextStartShowsThePurchasePageAndItsLink() throws Exception {
        Phone.wipe();
        urls.clear();
        String[] jad = {"Glu-Wap-Type: 2", "Glu-Demo-Enabled: true", "Glu-Demo-URL: http://example.com/full",
            "Glu-Demo-Play-Limit: 1"};
        phone = Phone.start(jad);
        toMainMenu(Phone.FIRE);
        choose(1);
        // textPageType tells the pages apart: 1 is the demo page, 0 the chapter page, 2 the
        // purchase page.
        phone.await("the demo page", 10000, () -> state() == 47 && phone.getInt("ClueScreen.textPageType") == 1);
        phone.tap(Phone.FIRE);
        phone.await("the chapter page", 10000, () -> state() == 47 && phone.getInt("ClueScreen.textPageType") == 0);
        phone.exit();
        // The store is not wiped, so this start sees the single demo play already used up.
        phone = Phone.start(jad);
        toMainMenu(Phone.FIRE);
        choose(1);
        phone.await("the purchase page", 10000, () -> state() == 47 && phone.getInt("ClueScreen.textPageType") == 2);
        phone.tap(Phone.FIRE);
        phone.await("the link", 5000, () -> exited() && urls.size() > 0);
        assertEquals("[http://example.com/full]", urls.toString());
    }

    @Test
    public void cheatSequenceSkipsTheChapterWhenTheJadEnablesCheats() throws Exception {
        phone = Phone.start("Glu-Cheats-Enable: true");
        toMainMenu(Phone.FIRE);
        choose(0);
        phone.awaitState("the chapter page", 47);
        phone.tap(Phone.FIRE);
        phone.await("play", 10000, () -> state() == 50 || state() == 52);
        for (int key : new int[] {'*', '*', '1', '7', '9', '3', '*'}) {
            phone.tap(key);
        }
        phone.awaitState("the chapter summary", 54);
        assertEquals(1, phone.getInt("ClueScreen.currentChapter"));
    }

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenuAndMusicResumesAfterIt() throws Exception {
        phone = Phone.start();
        toMainMenu(Phone.DOWN, Phone.FIRE);
        choose(0);
        phone.awaitState("the chapter page", 47);
        phone.tap(Phone.FIRE);
        phone.await("play", 10000, () -> state() == 50 || state() == 52);
        assertEquals(7, phone.getInt("GameScreen.currentSoundId"));
        // Putting a Form in front of the canvas hides it as an incoming call would, which pauses
        // the game (state -80) and stops its sound.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("call"));
        phone.awaitState("the pause", -80);
        assertEquals(-1, phone.getInt("GameScreen.currentSoundId"));
        display.setCurrent(canvas);
        // Showing the canvas again opens the pause menu (81), and RIGHT_SOFT resumes play with
        // sound 7.
        phone.awaitState("the pause menu", 81);
        phone.tap(Phone.RIGHT_SOFT);
        phone.await("play again", 10000, () -> state() == 50 || state() == 52);
        assertEquals(7, phone.getInt("GameScreen.currentSoundId"));
    }

    @Test
    public void jadSetsKeyTranslationReversedSoftKeysAndCanvasHeight() throws Exception {
        // this key translation replaces the one Phone writes (the JAD's last line wins)
        phone = Phone.start("Glu-Key-Trans: -5 20 56 6", "Glu-Left-Key-Code: -21", "Glu-Right-Key-Code: -22",
                "Glu-Softkey-Reverse: true", "Glu-Canvas-Variance: -20");
        // The device is 208 pixels high, and the canvas variance of -20 leaves 188.
        assertEquals(188, phone.getInt("GameScreen.screenHeight"));
        // '8' (56) translates to down: the second answer, sound on; the right soft key selects
        toMainMenu(56, -22);
        assertEquals(1, phone.getInt("GameScreen.musicMode"));
    }
}
