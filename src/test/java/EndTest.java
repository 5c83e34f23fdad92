import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {

    /** Job 8: after 100 minutes of play the score dialogs, the high scores, a new game that wipes progress. */
    @Test
    public void gameEndsAfterHundredMinutes() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        Emulator.toCityMap();
        assertEquals(2, Emulator.openTab(0));
        Emulator.waitForScreen(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(8);
        assertTrue(Emulator.city(0).hasItem(0));
        Emulator.key(Emulator.FIRE);
        Emulator.city(0).grantBonus();
        Emulator.setField(MissionScreen.class, "playTime", Integer.valueOf(6000000 - 500));
        Emulator.waitForScreen(7);
        assertEquals(229, Emulator.screen("messageId"));
        int[] args = (int[]) Emulator.field(MissionScreen.class, "messageArgs");
        assertTrue(args[0] > 0);
        assertEquals(args[0], ((int[]) Emulator.field(DCRock.class, "rankScores"))[0]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForScreen(7);
        assertEquals(230, Emulator.screen("messageId"));
        int games = Emulator.intField(DCRock.class, "gameCount");
        Emulator.command(2);
        Emulator.waitForMenu(Emulator.MENU_BATTLE);
        assertEquals(games + 1, Emulator.intField(DCRock.class, "gameCount"));
        assertEquals(0, MissionScreen.stage);
        assertEquals(60000, Emulator.screen("playTime"));
        assertFalse(Emulator.city(0).hasItem(0));
    }
}
