/*
 * Starts a fresh MIDlet and walks the first-start path, from the language menu and sound prompt
 * through splash, story and title, to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Language menu, sound prompt, loading, splash, intro pages, title, main menu. */
    @Test
    public void firstStartReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitForMenu(Emulator.MENU_FIRST_LANGUAGE);
        assertEquals(2, Platform.getLanguages().length);
        // DOWN then FIRE picks the second of the two languages, language 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Platform.getLanguage());
        Emulator.waitForMenu(Emulator.MENU_SOUND_PROMPT);
        // Command 7 at the sound prompt leaves the volume level at 0.
        Emulator.command(7);
        assertEquals(0, Platform.getLevel());
        Emulator.waitForState(Emulator.STATE_SPLASH);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(Emulator.STATE_STORY);
        Emulator.waitForState(Emulator.STATE_TITLE);
        Emulator.command(14);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertTrue(Emulator.currentMenu().selected == 0);
    }
}
