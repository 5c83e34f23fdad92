import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played from the main menu: overview, city map, shops, pause, interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Runs once for the whole class, so every test shares this single started emulator and its
     * state.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    /** Overview of three cities, entering city 0, its map, the tab strip. */
    @Test
    public void a_overviewAndCityMap() throws Exception {
        // Item 0 of the main menu starts the game; the test then waits for the battle state and
        // screen 7 before reading message ids.
        Emulator.choose(0);
        Emulator.waitForState(Emulator.STATE_BATTLE);
        Emulator.waitForScreen(7);
        assertTrue(Emulator.paint() > 4);
        assertEquals(161, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        assertEquals(160, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        // RIGHT from city 0 selects unit 2, so LEFT must return to 0 before FIRE; the later
        // city(0) checks rely on city 0 being the one entered.
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, Emulator.screen("activeUnit"));
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.screen("activeUnit"));
        Emulator.waitForScreen(8);
        assertEquals(162, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(1);
        assertTrue(Emulator.flag("awaitingInput"));
        // Holding the '8' key for 400 ms must move the camera target below its start, so
        // camTargetY ends above 0.
        Emulator.hold('8', 400);
        assertTrue(Emulator.screen("camTargetY") > 0);
        Emulator.key(Emulator.FIRE);
        assertFalse(Emulator.flag("awaitingInput"));
        assertTrue(Emulator.paint() > 4);
        // Command 5 sets awaitingInput again after FIRE cleared it, which b_ relies on when its
        // first FIRE picks a tab.
        Emulator.command(5);
        assertTrue(Emulator.flag("awaitingInput"));
    }

    /** The shop of tab 0, buying item 0 (the tutorial's first step). */
    @Test
    public void b_shopBuysTheFirstItem() throws Exception {
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.screen("selectedTab"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        assertEquals(163, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(2);
        assertTrue(Emulator.paint() > 4);
        // The balance is read before the purchase so the next checks can require a drop of exactly
        // the item's price from getItemInfo(0, 0).
        int cash = Emulator.city(0).getBalance();
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        assertTrue(Emulator.city(0).hasItem(0));
        assertEquals(cash - ProceduralSim.getItemInfo(0, 0), Emulator.city(0).getBalance());
        // Buying the first item moves the tutorial stage to 4; SavingTest expects this same
        // stage=4 after a restart.
        assertEquals(4, MissionScreen.stage);
        assertEquals(164, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(1);
    }

    /** Turns raise the cash. */
    @Test
    public void c_cityLives() throws Exception {
        // Declared final so the anonymous Callable can read it; the wait passes once any turn
        // raises the balance above it, or fails after the 15000 limit.
        final int cash = Emulator.city(0).getBalance();
        Emulator.waitFor("income", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.city(0).getBalance() > cash);
            }
        }, 15000);
    }

    /** The pause soft key, the pause menu's volume, continue. */
    @Test
    public void d_pause() throws Exception {
        Emulator.mapMode(true);
        // Command 9 opens the pause menu only after mapMode(true), which puts the game on the map
        // view first.
        Emulator.command(9);
        Emulator.waitForMenu(Emulator.MENU_PAUSE);
        assertTrue(Emulator.paint() > 2);
        Emulator.choose(1);
        // LEFT on the volume item lowers the level one step, to 2 here; UP then moves back to the
        // first item, so FIRE continues the game.
        Emulator.key(Emulator.LEFT);
        assertEquals(2, Platform.getLevel());
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(Emulator.STATE_BATTLE);
        Emulator.waitForScreen(1);
    }

    /** Hidden and shown again, the game pauses and its music starts again. */
    @Test
    public void e_interruption() throws Exception {
        GameEngine game = GameEngine.getInstance();
        Display display = (Display) Emulator.field(GameEngine.class, "display", game);
        // Showing a Form in place of the game canvas hides the game, as an incoming call would.
        display.setCurrent(new Form("call"));
        Emulator.pause(300);
        // The play time is sampled after a 300 ms settle, and lastMusic is cleared. A later
        // non-zero value can then only come from music started on return.
        int time = Emulator.screen("playTime");
        MissionScreen.lastMusic = 0;
        Emulator.pause(1000);
        // playTime unchanged after a further second proves the clock stops while hidden.
        assertEquals(time, Emulator.screen("playTime"));
        display.setCurrent(game);
        Emulator.pause(500);
        assertEquals(65538, MissionScreen.lastMusic);
        assertEquals(Emulator.STATE_BATTLE, Emulator.intField(DCRock.class, "currentState"));
        assertTrue(Emulator.screen("playTime") > time);
    }

    /**
     * Tab 6: back to the overview, its Menu soft key, Play with the main menu's Select;
     * then from the map back to the main menu through the pause menu.
     */
    @Test
    public void f_backToOverviewAndMainMenu() throws Exception {
        Emulator.mapMode(false);
        assertEquals(0, Emulator.screen("selectedTab"));
        // Counts n from 5 down to 0, six LEFT presses; from tab 0 they wrap round to tab 2, and
        // the four presses after them reach tab 6.
        for (int n = 6; --n >= 0;) {
            Emulator.key(Emulator.LEFT);
        }
        assertEquals(2, Emulator.screen("selectedTab"));
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        assertEquals(6, Emulator.screen("selectedTab"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        // Command 13 on the overview leaves for the main menu, whose selection must be back on 0
        // so Select (command 0) plays again.
        Emulator.command(13);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(Arrays.asList(0, 6), Emulator.shown());
        assertEquals(0, Emulator.currentMenu().selected);
        Emulator.command(0);
        Emulator.waitForState(Emulator.STATE_BATTLE);
        Emulator.waitForScreen(7);
        Emulator.key(Emulator.FIRE);
        Emulator.mapMode(true);
        // Leaves the game through the pause menu's command 13, ending the class on the main menu.
        Emulator.command(9);
        Emulator.waitForMenu(Emulator.MENU_PAUSE);
        Emulator.command(13);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
    }
}
