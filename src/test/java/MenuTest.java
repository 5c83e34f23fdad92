/*
 * Exercises the menus of a single MIDlet run: main-menu movement, options, ranking, credits, help,
 * about and exit. One setup reaches the main menu, and the tests run in name order. Each test
 * starts and must end on the main menu, so a test that stops elsewhere breaks the ones after it.
 * b_ switches the language and resets the game for the rest of the run. e_ must come last because
 * it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus of one MIDlet run, each test from the main menu back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * Runs once, so all five tests share the started emulator and the main menu it reaches.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** Title picture, icons, moving and choosing. */
    @Test
    public void a_mainMenuMovesAndChooses() throws Exception {
        assertTrue(Emulator.paint() > 4);
        Menu menu = Emulator.currentMenu();
        assertEquals(0, menu.selected);
        // Selection wraps at both ends. Two DOWN presses give 2. Three UP presses go 2, 1, 0, then
        // to 6. Three DOWN presses go 6, 0, 1, 2.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, menu.selected);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        assertEquals(6, menu.selected);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(2, menu.selected);
        // With item 2 selected, Select (command 0) opens the options menu; command 5 goes back.
        Emulator.command(0);
        Emulator.waitForMenu(Emulator.MENU_OPTIONS);
        Emulator.command(5);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
    }

    /** Volume slider, hints choice, language, reset with confirm. */
    @Test
    public void b_options() throws Exception {
        Emulator.choose(2);
        Emulator.waitForMenu(Emulator.MENU_OPTIONS);
        assertTrue(Emulator.paint() > 2);
        // The volume slider starts at level 3. RIGHT raises it to 4, and two LEFT presses bring it
        // to 2.
        Emulator.choose(1);
        assertEquals(3, Platform.getLevel());
        Emulator.key(Emulator.RIGHT);
        assertEquals(4, Platform.getLevel());
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        assertEquals(2, Platform.getLevel());
        assertTrue(DCRock.hintsOn());
        // DOWN moves to the hints choice and RIGHT turns hints off, which the menu stores as value
        // 0 for item 2.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertFalse(DCRock.hintsOn());
        assertEquals(0, Emulator.currentMenu().getItemValue(2));

        // Text 96 is read before switching, so a different text afterwards proves the new
        // language's strings were loaded.
        String english = Platform.getString(96);
        Emulator.choose(3);
        Emulator.waitForMenu(Emulator.MENU_LANGUAGE);
        Emulator.choose(1);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(1, Platform.getLanguage());
        assertFalse(english.equals(Platform.getString(96)));

        // The count is read first because confirming the reset with command 2 must raise it by
        // exactly one.
        int games = Emulator.intField(DCRock.class, "gameCount");
        Emulator.choose(2);
        Emulator.waitForMenu(Emulator.MENU_OPTIONS);
        Emulator.choose(0);
        Emulator.waitForMenu(Emulator.MENU_NEW_GAME_CONFIRM);
        Emulator.command(2);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(games + 1, Emulator.intField(DCRock.class, "gameCount"));
    }

    /** With part 3 on: the ranking screen, left with fire. */
    @Test
    public void c_ranking() throws Exception {
        // Main-menu item 1 opens the ranking state, and FIRE must return straight to the main
        // menu.
        Emulator.choose(1);
        Emulator.waitForState(Emulator.STATE_RANK);
        assertTrue(Emulator.paint() > 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
    }

    /** Credits, help screen, the help menu's topics, about. */
    @Test
    public void d_creditsHelpAbout() throws Exception {
        // left early, the credits keep the music off; run out, the menu's music comes back
        Emulator.choose(3);
        Emulator.waitForState(Emulator.STATE_CREDITS);
        Emulator.pause(500);
        assertTrue(Emulator.paint() > 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(-1, MissionScreen.lastMusic);
        Emulator.choose(3);
        Emulator.waitForState(Emulator.STATE_CREDITS);
        // Waits up to 60000 for the credits to finish on their own and hand control back to the
        // main state.
        Emulator.waitFor("the credits' end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.intField(DCRock.class, "currentState") == Emulator.STATE_MAIN);
            }
        }, 60000);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(65538, MissionScreen.lastMusic);

        Emulator.choose(4);
        Emulator.waitForState(Emulator.STATE_HELP);
        assertTrue(Emulator.paint() > 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForMenu(Emulator.MENU_MAIN);

        Emulator.choose(5);
        Emulator.waitForMenu(Emulator.MENU_HELP);
        // Topics 0 to 2 each open their own menu, numbered 11 + topic (11, 12, 13), and command 5
        // goes back to the help menu.
        for (int topic = 0; topic < 3; topic++) {
            Emulator.choose(topic);
            Emulator.waitForMenu(11 + topic);
            assertTrue(Emulator.paint() > 2);
            Emulator.command(5);
            Emulator.waitForMenu(Emulator.MENU_HELP);
        }
        Emulator.command(5);
        Emulator.waitForMenu(Emulator.MENU_MAIN);

        Emulator.choose(6);
        Emulator.waitForMenu(Emulator.MENU_ABOUT);
        assertTrue(Emulator.paint() > 2);
        Emulator.command(5);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
    }

    /** The Exit soft key asks, and yes ends the MIDlet. */
    @Test
    public void e_exit() throws Exception {
        // The first confirmation is refused with command 7, which must return to the main menu.
        // The second is accepted with command 2, which sets the engine's exitRequested flag.
        Emulator.command(6);
        Emulator.waitForMenu(Emulator.MENU_EXIT_CONFIRM);
        Emulator.command(7);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        Emulator.command(6);
        Emulator.waitForMenu(Emulator.MENU_EXIT_CONFIRM);
        Emulator.command(2);
        assertTrue(GameEngine.getInstance().exitRequested);
    }
}
