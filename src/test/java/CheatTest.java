/*
 * Plays the game through the emulator in a fixed order: NAME_ASCENDING runs a_ to e_
 * alphabetically, and each test starts on the screen the one before it left. The class setup
 * reaches city 0's map once. The first test types the cheat keys, and the later tests rely on the
 * cash that key '7' then adds. buy scrolls a shop list to an item and confirms it, leaving a
 * message on screen for the caller to check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheats, then what they open: the tutorial chain and cities bought with cheat cash, tabs 3 and 7. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    @BeforeClass
    public static void toCityMap() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.toCityMap();
    }

    static void buy(int item) throws Exception {
        // Moves down while the cursor is valid, at most 12 presses, until column 0 of the row
        // under the cursor holds the wanted item id.
        for (int n = 12; Emulator.screen("cursor") >= 0 && --n >= 0;) {
            int[][] rows = (int[][]) Emulator.field(MissionScreen.class, "targetTable");
            if (rows[Emulator.screen("cursor")][0] == item) {
                break;
            }
            Emulator.key(Emulator.DOWN);
        }
        // Waits until the current screen has no overlay running and no pending action, so the FIRE
        // below is not lost in a fade.
        Emulator.waitForScreen(Emulator.screen("state"));
        Emulator.key(Emulator.FIRE);
        // Callers read messageId once this message screen has settled.
        Emulator.waitForScreen(8);
    }

    /** The key sequence on the map, then its cash command. */
    @Test
    public void a_cheatSequence() throws Exception {
        // Each digit is sent as its character code, as key('7') is later.
        String sequence = "438472789";
        for (int i = 0; i < sequence.length(); i++) {
            Emulator.key(sequence.charAt(i));
        }
        Emulator.waitForScreen(8);
        assertEquals(191, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        Emulator.mapMode(true);
        int cash = Emulator.city(0).getBalance();
        Emulator.key('7');
        // One '7' on the scrolling map adds exactly 10000 to city 0's balance.
        assertEquals(cash + 10000, Emulator.city(0).getBalance());
        assertEquals(-1, MissionScreen.getTotalScore());
    }

    /** The tutorial chain 0, 16, 12, then tab 4, each with its message. */
    @Test
    public void b_tutorialChain() throws Exception {
        // Tab 0 opens state 2, the list that buy scrolls; each purchase is followed by its
        // message, dismissed with FIRE.
        assertEquals(2, Emulator.openTab(0));
        buy(0);
        assertEquals(164, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.openTab(0));
        buy(16);
        assertEquals(168, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.openTab(0));
        buy(12);
        assertEquals(170, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        assertEquals(4, Emulator.openTab(4));
        buy(29);
        assertEquals(172, Emulator.screen("messageId"));
        // Buying item 29 moves the stage to 7; dismissing its message brings message 233 a frame
        // later, and dismissing that sets stage 8.
        assertEquals(7, MissionScreen.stage);
        assertTrue(Emulator.city(0).hasItem(29));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        assertEquals(233, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        assertEquals(8, MissionScreen.stage);
    }

    /** The second and third city bought in the shop (their missions count as done). */
    @Test
    public void c_cityUnlocks() throws Exception {
        Emulator.mapMode(true);
        // Five presses add 50000, more than item 126's 30000 price checked in EconomyTest.
        Emulator.key('7');
        Emulator.key('7');
        Emulator.key('7');
        Emulator.key('7');
        Emulator.key('7');
        // a turn on the map applies the missions, all counted as done with cheats on
        Emulator.waitFor("the city unlocks", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.screen("cityUnlock") == 2);
            }
        }, 10000);
        assertEquals(2, Emulator.openTab(0));
        buy(126);
        assertEquals(189, Emulator.screen("messageId"));
        // Buying item 126 advances missionIndex to 1, and the following state 7 screen has
        // activeUnit 1.
        assertEquals(1, MissionScreen.missionIndex);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        assertEquals(1, Emulator.screen("activeUnit"));
        Emulator.key(Emulator.FIRE);
        Emulator.mapMode(true);
        // Another 40000 toward item 127, whose price EconomyTest puts at 45000.
        for (int n = 4; --n >= 0;) {
            Emulator.key('7');
        }
        assertEquals(2, Emulator.openTab(0));
        buy(127);
        assertEquals(190, Emulator.screen("messageId"));
        assertEquals(2, MissionScreen.missionIndex);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        // LEFT then FIRE leaves state 7 for the map, state 1.
        Emulator.key(Emulator.LEFT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(1);
    }

    /** Tab 3: the special action, free of action points with cheats on. */
    @Test
    public void d_specialAction() throws Exception {
        Emulator.key('0');
        assertEquals(8, MissionScreen.stage);
        // Action points are set to a known 20, so any cost of the action would show in the check
        // below.
        Emulator.city(0).actionPoints = 20;
        int state = Emulator.openTab(3);
        // The tab may first show message 177 in state 8; it is dismissed and the map returned to
        // the tab strip before FIRE chooses the tab again.
        if (state == 8) {
            assertEquals(177, Emulator.screen("messageId"));
            Emulator.key(Emulator.FIRE);
            Emulator.mapMode(false);
            Emulator.key(Emulator.FIRE);
        }
        Emulator.pause(300);
        assertEquals(20, Emulator.city(0).actionPoints);
        assertTrue(Emulator.flag("awaitingInput"));
    }

    /** Tab 7: the rhythm game: a note hit scores, the result message, the bonus cash. */
    @Test
    public void e_rhythmGame() throws Exception {
        Emulator.key('9');
        Emulator.key('9');
        assertEquals(10, Emulator.openTab(7));
        Emulator.waitForScreen(10);
        assertEquals(180, Emulator.screen("messageId"));
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.screen("controlState"));
        // The arrays are read once by reflection; the callback below reads their current elements
        // on each poll.
        final byte[] notes = (byte[]) Emulator.field(MissionScreen.class, "noteFlags");
        final byte[] groups = (byte[]) Emulator.field(MissionScreen.class, "noteGroups");
        // a press on a single note as it reaches the car scores (a slow machine may miss one)
        for (int tries = 5; Emulator.screen("trackScore") == 0 && --tries >= 0;) {
            Emulator.waitFor("a note at the car", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // The track is split into blocks of 800; at position 1630 the block is 2 with
                    // offset 30, inside the first 60, so it counts if that block has a note flag
                    // and group 0.
                    int position = Emulator.screen("trackPosition"), block = position / 800;
                    return Boolean.valueOf(position % 800 < 60 && notes[block] != 0 && groups[block] == 0);
                }
            }, 30000);
            // FIRE is held for 100 ms; up to 6 notes are tried until trackScore is nonzero.
            Emulator.hold(Emulator.FIRE, 100);
        }
        int score = Emulator.screen("trackScore");
        assertTrue(score > 0);
        // Setting trackElapsed to 100000 moves the track on to its result, controlState 2.
        Emulator.setField(MissionScreen.class, "trackElapsed", Integer.valueOf(100000));
        int cash = Emulator.city(0).getBalance();
        Emulator.waitFor("the result", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(Emulator.screen("controlState") == 2);
            }
        }, 30000);
        score = Emulator.screen("trackScore");
        // For example a score of 6000 is not below 5000 but is below 8000, so message 199 is
        // expected.
        int id = score < 10 ? 197 : score < 5000 ? 198 : score < 8000 ? 199 : 200;
        assertEquals(id, Emulator.screen("messageId"));
        // The balance rises by exactly the final score.
        assertEquals(cash + score, Emulator.city(0).getBalance());
        Emulator.waitForScreen(10);
        // More than two colours shows the result screen painted something beyond a plain fill.
        assertTrue(Emulator.paint() > 2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(1);
    }
}
