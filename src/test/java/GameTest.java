import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @BeforeClass
    public static void toMainMenu() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
    }

    static int screen(String name) throws Exception {
        return Emulator.intField(MissionScreen.class, name);
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) Emulator.field(MissionScreen.class, name)).booleanValue();
    }

    static ProceduralSim city(int n) throws Exception {
        return ((ProceduralSim[]) Emulator.field(MissionScreen.class, "units"))[n];
    }

    static void waitForScreen(final int state) throws Exception {
        Emulator.waitFor("screen state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(screen("state") == state && screen("overlayTimer") % 500 == 0
                    && screen("pendingAction") == 0);
            }
        }, 20000);
        Emulator.settle();
    }

    /** Job 3: overview of three cities, entering city 0, its map, the tab strip. */
    @Test
    public void a_overviewAndCityMap() throws Exception {
        Emulator.choose(0);
        Emulator.waitForState(Emulator.STATE_BATTLE);
        waitForScreen(7);
        assertTrue(Emulator.paint() > 4);
        assertEquals(161, screen("messageId"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(7);
        assertEquals(160, screen("messageId"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(7);
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, screen("activeUnit"));
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        assertEquals(0, screen("activeUnit"));
        waitForScreen(8);
        assertEquals(162, screen("messageId"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(1);
        assertTrue(flag("awaitingInput"));
        Emulator.hold('8', 400);
        assertTrue(screen("camTargetY") > 0);
        Emulator.key(Emulator.FIRE);
        assertFalse(flag("awaitingInput"));
        assertTrue(Emulator.paint() > 4);
        Emulator.command(5);
        assertTrue(flag("awaitingInput"));
    }

    /** Job 4: the shop of tab 0, buying item 0 (the tutorial's first step). */
    @Test
    public void b_shopBuysTheFirstItem() throws Exception {
        Emulator.key(Emulator.FIRE);
        assertEquals(0, screen("selectedTab"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(8);
        assertEquals(163, screen("messageId"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(2);
        assertTrue(Emulator.paint() > 4);
        int cash = city(0).getBalance();
        Emulator.key(Emulator.FIRE);
        waitForScreen(8);
        assertTrue(city(0).hasItem(0));
        assertEquals(cash - ProceduralSim.getItemInfo(0, 0), city(0).getBalance());
        assertEquals(4, MissionScreen.stage);
        assertEquals(164, screen("messageId"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(1);
    }

    /** Job 5: turns raise the cash. */
    @Test
    public void c_cityLives() throws Exception {
        final int cash = city(0).getBalance();
        Emulator.waitFor("income", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(city(0).getBalance() > cash);
            }
        }, 15000);
    }

    /** Leaves the map in scrolling mode (true) or on the tab strip (false). */
    static void mapMode(boolean scrolling) throws Exception {
        waitForScreen(1);
        if (flag("awaitingInput") != scrolling) {
            if (scrolling) {
                Emulator.command(5);
            } else {
                Emulator.key(Emulator.FIRE);
            }
            waitForScreen(1);
        }
        assertEquals(scrolling, flag("awaitingInput"));
    }

    /** Job 9: the pause soft key, the pause menu's volume, continue. */
    @Test
    public void d_pause() throws Exception {
        mapMode(true);
        Emulator.command(9);
        Emulator.waitForMenu(Emulator.MENU_YES_NO);
        assertTrue(Emulator.paint() > 2);
        Emulator.choose(1);
        Emulator.key(Emulator.LEFT);
        assertEquals(2, Platform.getLevel());
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(Emulator.STATE_BATTLE);
        waitForScreen(1);
    }

    /** Job 14: hidden and shown again, the game pauses and its music starts again. */
    @Test
    public void e_interruption() throws Exception {
        GameEngine game = GameEngine.getInstance();
        Display display = (Display) Emulator.field(GameEngine.class, "display", game);
        display.setCurrent(new Form("call"));
        Emulator.pause(300);
        int time = screen("playTime");
        MissionScreen.lastMusic = 0;
        Emulator.pause(1000);
        assertEquals(time, screen("playTime"));
        display.setCurrent(game);
        Emulator.pause(500);
        assertEquals(65538, MissionScreen.lastMusic);
        assertEquals(Emulator.STATE_BATTLE, Emulator.intField(DCRock.class, "currentState"));
        assertTrue(screen("playTime") > time);
    }

    /** Job 6, tab 6: back to the overview; then back to the main menu through the pause menu. */
    @Test
    public void f_backToOverviewAndMainMenu() throws Exception {
        mapMode(false);
        assertEquals(0, screen("selectedTab"));
        for (int n = 6; --n >= 0;) {
            Emulator.key(Emulator.LEFT);
        }
        assertEquals(2, screen("selectedTab"));
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.LEFT);
        assertEquals(6, screen("selectedTab"));
        Emulator.key(Emulator.FIRE);
        waitForScreen(7);
        Emulator.command(9);
        Emulator.waitForMenu(Emulator.MENU_YES_NO);
        Emulator.command(13);
        Emulator.waitForMenu(Emulator.MENU_BATTLE);
    }
}
