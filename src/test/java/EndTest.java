import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A long game: a warning on the way, then its end. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {

    /**
     * The tests run in name order on one MIDlet run, so each one starts where the previous one
     * left off. This class starts on the city map.
     */
    @BeforeClass
    public static void toCityMap() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.toCityMap();
    }

    /** On the overview, a city whose health stays under a third for 60 turns raises a warning. */
    @Test
    public void a_lowHealthWarning() throws Exception {
        // Tab 6 opens screen 7, the overview, which is where the low-health turns are counted.
        assertEquals(7, Emulator.openTab(6));
        assertTrue(Emulator.city(0).getHealth() < ProceduralSim.getMaxHealth() / 3);
        // the turns before the last few (two seconds each on the overview) have passed
        ((int[]) Emulator.field(MissionScreen.class, "lowHealthCounters"))[0] = 57;
        // Counter 57 of 60 leaves 3 turns at two seconds each, about 6 s, well inside the 20 s
        // limit.
        Emulator.waitFor("the warning", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.screen("messageId") == 222);
            }
        }, 20000);
        Emulator.waitForScreen(7);
        assertTrue(Emulator.paint() > 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        Emulator.key(Emulator.FIRE);
        // The next test opens tab 0, so this one leaves map mode on.
        Emulator.mapMode(true);
    }

    /** After 100 minutes of play the score dialogs, the high scores, a new game that wipes progress. */
    @Test
    public void b_gameEndsAfterHundredMinutes() throws Exception {
        assertEquals(2, Emulator.openTab(0));
        Emulator.waitForScreen(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        assertTrue(Emulator.city(0).hasItem(0));
        Emulator.key(Emulator.FIRE);
        // The bonus is granted before the end so the final score checked below can be above zero.
        Emulator.city(0).grantBonus();
        // 100 minutes is 6,000,000 ms. Setting the clock 500 ms short makes the end arrive within
        // half a second.
        Emulator.setField(MissionScreen.class, "playTime", Integer.valueOf(6000000 - 500));
        Emulator.waitForScreen(7);
        assertEquals(229, Emulator.screen("messageId"));
        int[] args = (int[]) Emulator.field(MissionScreen.class, "messageArgs");
        assertTrue(args[0] > 0);
        // The final score is also entered as rank 0 in the high scores.
        assertEquals(args[0], ((int[]) Emulator.field(DCRock.class, "rankScores"))[0]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        assertEquals(230, Emulator.screen("messageId"));
        // Read before command(2) starts the new game, so the count can be checked to rise by
        // exactly one.
        int games = Emulator.intField(DCRock.class, "gameCount");
        Emulator.command(2);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        assertEquals(Arrays.asList(0, 6), Emulator.shown());
        assertEquals(games + 1, Emulator.intField(DCRock.class, "gameCount"));
        assertEquals(0, MissionScreen.stage);
        // A new game restarts the clock at 60000, not at 0.
        assertEquals(60000, Emulator.screen("playTime"));
        assertFalse(Emulator.city(0).hasItem(0));
    }
}
