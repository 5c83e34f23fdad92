/*
 * Checks ProceduralSim's turn income, prices, item lifetime and cash and loss events on cities
 * loaded from stream 65544, without the emulator. Before each test three cities are rebuilt from
 * that data and MissionScreen.stage, which is static, is reset to 0, so each test starts on fresh
 * cities. untilEvent advances a city until a given event type appears and returns that turn's
 * balance change. One test calls MissionScreen's private mission methods through reflection on
 * these cities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The economy rules, on the shipped data, without the emulator. */
public class EconomyTest {

    private final ProceduralSim[] city = new ProceduralSim[3];
    private int arg;

    /** The cities as MissionScreen.loadUnits builds them, in its order (unitData is static). */
    @Before
    public void loadCities() throws Exception {
        MissionScreen.stage = 0;
        // readHeader gives the offset of the city data; each city opens a new stream and skips to
        // it, as loadState reads its stream onward.
        int offset = ProceduralSim.readHeader(Platform.openStream(65544));
        for (int l = 3; --l >= 0;) {
            city[l] = new ProceduralSim(1234, new int[] {29, 30, 31, 32});
            DataInputStream in = Platform.openStream(65544);
            in.skip(offset);
            // Cities are loaded in index order 2, 1, 0, each with the same seed and item list.
            city[l].loadState(l, in);
        }
    }

    /** Runs turns until one returns event type, using all action points when full; returns the
     *  balance change of that turn and keeps the event's arg. */
    private int untilEvent(ProceduralSim c, int type) {
        // Gives up after 3000 turns; fail throws, so the return below it is never reached.
        for (int t = 0; t < 3000; t++) {
            // Spending all 20 points whenever they are full keeps the points from staying at their
            // cap.
            if (c.actionPoints == 20) c.spendPoints(20);
            int before = c.getBalance();
            int[] event = c.advanceTurn();
            if (event[0] == type) {
                arg = event[1];
                // Only the change over this one advanceTurn is returned; the event's second
                // element is kept in arg.
                return c.getBalance() - before;
            }
        }
        fail("no event " + type);
        return 0;
    }

    @Test
    public void turnEarnsFromItemsAndScoresAboveBaseline() {
        ProceduralSim idle = city[1], c = city[0];
        c.deployUnit(0);
        int cash = c.getBalance(), income = 0;
        for (int t = 0; t < 80; t++) {
            idle.advanceTurn();
            c.advanceTurn();
            // getHealth never falls from one turn to the next, and the score stays 0 while it is
            // 20 or less.
            assertTrue(c.getHealth() >= income);
            income = c.getHealth();
            if (income <= 20) assertEquals(0, c.getScore());
        }
        assertTrue(income >= 25);
        assertTrue(c.getBalance() > cash + 300);
        assertTrue(c.getScore() > 0);
        // without items only the reserve's base of 1/16 a turn
        assertEquals(6005, idle.getBalance());
        assertEquals(0, idle.getHealth());
        assertEquals(0, idle.getScore());
    }

    @Test
    public void buyingPaysAndFillsTheSlot() {
        ProceduralSim c = city[1];
        c.deployUnit(12);
        // Item 12 costs 800; item 13 costs 3000 and takes the same slot (6, 0), replacing 12.
        assertEquals(6000 - 800, c.getBalance());
        assertTrue(c.hasItem(12));
        c.deployUnit(13);
        assertEquals(5200 - 3000, c.getBalance());
        assertEquals(13, c.getEquipped(6, 0));
        assertFalse(c.hasItem(12));
        // 2200 + 6799 = 8999, one short of item 14's 9000; the next line makes it exactly 9000.
        c.adjustBalance(9000 - 2200 - 1);
        assertFalse(c.canBuy(14));
        c.adjustBalance(1);
        assertTrue(c.canBuy(14));
        // 9000 + 20999 = 29999, one short of item 126's 30000, so buying it leaves 0.
        c.adjustBalance(30000 - 9000 - 1);
        assertFalse(c.canBuy(126));
        c.adjustBalance(1);
        assertTrue(c.canBuy(126));
        c.deployUnit(126);
        assertEquals(0, c.getBalance());
        c.adjustBalance(45000 - 1);
        assertFalse(c.canBuy(127));
        c.adjustBalance(1);
        assertTrue(c.canBuy(127));
        c.deployUnit(127);
        assertEquals(0, c.getBalance());
    }

    @Test
    public void scoreOf200ReachesCity0FirstMissionAndUnlocksItem9() throws Exception {
        Method progress = MissionScreen.class.getDeclaredMethod("loadProgress");
        Method rewards = MissionScreen.class.getDeclaredMethod("applyMissionRewards");
        Field units = MissionScreen.class.getDeclaredField("units");
        progress.setAccessible(true);
        rewards.setAccessible(true);
        units.setAccessible(true);
        progress.invoke(null); // no saved "missions" record without the emulator's RMS
        // The mission methods read the static units, so the test's cities are put there.
        units.set(null, city);
        MissionScreen.stage = 8; // before stage 8 the score stops at 50
        ProceduralSim c = city[0];
        c.adjustBalance(3000);
        c.deployUnit(9);
        // the score rises less than 1 a turn: the game checks the missions after each turn
        for (int t = 0; c.getScore() < 200 && t < 1000; t++) {
            // applyMissionRewards returns -1 while no mission is reached; it is called before each
            // turn, as the game does.
            assertEquals(-1, rewards.invoke(null));
            c.advanceTurn();
        }
        assertFalse(ProceduralSim.isUnlocked(9));
        assertEquals(200, c.getScore());
        // At score 200 it returns 0, sets progressFlags[0][0] and unlocks item 9; the next call
        // gives -1, so the reward comes only once.
        assertEquals(0, rewards.invoke(null));
        assertEquals(1, MissionScreen.progressFlags[0][0]);
        assertEquals(0, MissionScreen.progressFlags[0][1]);
        assertTrue(ProceduralSim.isUnlocked(9));
        assertEquals(-1, rewards.invoke(null));
    }

    @Test
    public void itemWearsOutAtItsLifetime() {
        ProceduralSim c = city[1];
        c.deployUnit(9);
        c.deployUnit(12);
        // Each of the turns counted by getTurnsLeft(3) gives event type -1 with item 9 kept.
        for (int t = c.getTurnsLeft(3); t > 0; t--) { // turns left, then the item goes
            assertEquals(-1, c.advanceTurn()[0]);
        }
        assertTrue(c.hasItem(9));
        // The next turn gives event 0 with arg 9, removing item 9 while item 12 stays.
        int[] event = c.advanceTurn();
        assertEquals(0, event[0]);
        assertEquals(9, event[1]);
        assertFalse(c.hasItem(9));
        assertTrue(c.hasItem(12));
    }

    @Test
    public void cashEventsWinAndLose() {
        MissionScreen.stage = 8; // with a score above 50 the event rules run
        ProceduralSim c = city[0];
        c.grantBonus();
        c.adjustBalance(-300);
        // Event 5 raises the balance by 400 and event 7 lowers it by 1500, each within 1.
        assertTrue(Math.abs(untilEvent(c, 5) - 400) <= 1);
        c.adjustBalance(30000);
        assertTrue(Math.abs(untilEvent(c, 7) + 1500) <= 1);
    }

    @Test
    public void buildingLostEmptiesItsSlot() {
        MissionScreen.stage = 8;
        ProceduralSim c = city[1];
        c.grantBonus();
        c.deployUnit(12);
        // Event 2 carries item 12 in arg and leaves slot (6, 0) at -1.
        untilEvent(c, 2);
        assertEquals(12, arg);
        assertEquals(-1, c.getEquipped(6, 0));
    }
}
