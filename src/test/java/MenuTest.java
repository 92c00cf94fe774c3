/*
 * JUnit tests that walk the start screens, the main menu and its pages by key presses, then read
 * the engine's state number, cursor and texts. Each test gets a fresh MIDlet and an empty record
 * store from PhoneTest, so the menu starts with four entries and the cursor on 0. Phone's waits
 * let each page finish before the next check.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start, the main menu and its lists: settings, credits, help, exit, pause and resume.
 */
public class MenuTest extends PhoneTest {

    @Test
    public void firstStartGoesThroughIntroAndLanguageChooserToMenu() throws Exception {
        phone.waitState(0);
        // Intro pages advance on L until the state leaves 0; state 10 is the language chooser
        // shown at a first start.
        while (game.screenState == 0) {
            phone.press("L");
        }
        assertEquals(10, game.screenState);
        // Four downs leave the cursor on index 1: there are two languages and the list does not
        // wrap.
        phone.press("D D D D");
        assertEquals("the cursor stops at the last language", 1, game.menuIndex);
        phone.press("L");
        phone.waitState(4);
        assertEquals(1, phone.canvas.saveManager.langIndex);
        // Choosing a language reloads texts in it.
        assertEquals("Nuova partita", game.texts[2]);
        assertEquals("no save: New game, Settings, Help, Exit", 4, game.menuCount);
    }

    @Test
    public void settingsToggleMusicSwitchLanguageAndShowCredits() throws Exception {
        phone.toMenu();
        // D L opens settings (state 5), where L on the first entry toggles music.
        phone.press("D L");
        phone.waitState(5);
        assertTrue(phone.canvas.saveManager.soundOn);
        phone.press("L");
        assertFalse("music off", phone.canvas.saveManager.soundOn);

        assertEquals("New game", game.texts[2]);
        // The cursor stays on the last used entry, so each D L moves one further: language, then
        // credits.
        phone.press("D L");
        phone.waitState(5);
        assertEquals("Nuova partita", game.texts[2]);

        phone.press("D L");
        phone.waitState(6);
        assertNotNull(game.creditsDialog);
        assertTrue(game.creditsDialog.lineCount > 3);
        phone.press("R");
        phone.waitState(5);

        // Leaving settings writes the options record, which a new SaveManager reads back;
        // initialize returns false once the record exists.
        phone.press("R");
        phone.waitState(4);
        SaveManager stored = new SaveManager();
        assertFalse("the options record exists", stored.initialize());
        assertFalse(stored.soundOn);
        assertEquals(1, stored.langIndex);
    }

    @Test
    public void helpShowsScrollingText() throws Exception {
        phone.toMenu();
        phone.press("D D L");
        phone.waitState(7);
        assertTrue(game.helpDialog.canScrollDown);
        phone.press("D");
        assertTrue(game.helpDialog.canScrollUp);
        phone.press("R");
        phone.waitState(4);
    }

    @Test
    public void exitAsksForConfirmation() throws Exception {
        phone.toMenu();
        // R on the menu asks before exiting; R answers no, and R L asks again and confirms.
        phone.press("R");
        assertEquals(8, game.screenState);
        phone.press("R");
        assertEquals("no goes back to the menu", 4, game.screenState);
        phone.press("R L");
        // Polls for up to 100 × 50 ms while the MIDlet shuts down.
        for (int i = 0; i < 100 && phone.midlet.running; i++) {
            Thread.sleep(50);
        }
        assertFalse(phone.midlet.running);
    }

    @Test
    public void pauseAndResumeKeepTheScreen() throws Exception {
        phone.toMenu();
        // Pausing stops the music (musicId -1) and marks the game interrupted; after resuming, D
        // still moves the cursor from 0 to 1 on the menu.
        phone.midlet.pauseApp();
        assertTrue(game.interrupted);
        assertEquals(-1, game.musicId);
        phone.midlet.startApp();
        phone.press("D");
        assertEquals(4, game.screenState);
        assertEquals(1, game.menuIndex);
    }
}
