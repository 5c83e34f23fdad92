import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class LocalScoresTest {

    /** With part 3 off: the local top-3 list, each line the score text with rank and score. */
    @Test
    public void localTopThreeList() throws Exception {
        // Only the three required attributes are written, so the optional parts stay off. With
        // part 3 off, item 1 opens the local scores menu, not the ranking state.
        File jad = new File("target/no-ranking.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: DCRock,,DCRockMIDlet\nMIDlet-Name: DCRock\nMIDlet-Version: 1.0.0\n");
        out.close();
        Emulator.start(jad.getPath());
        Emulator.toMainMenu();
        Emulator.choose(1);
        Emulator.waitForMenu(Emulator.MENU_SCORES);
        String[] texts = (String[]) Emulator.field(Menu.class, "texts", Emulator.currentMenu());
        String line = Platform.getString(231);
        // Text 231 takes {0} as the rank and {1} as the score. A fresh list holds three scores of
        // 0.
        assertEquals(line.replaceAll("\\{0\\}", "1").replaceAll("\\{1\\}", "0"), texts[0]);
        assertEquals(line.replaceAll("\\{0\\}", "3").replaceAll("\\{1\\}", "0"), texts[2]);
        Emulator.command(5);
        Emulator.waitForMenu(Emulator.MENU_MAIN);
        // parts 5 and 6 are off too: no credits, no help screen between options and help
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals(5, Emulator.currentMenu().selected);
    }
}
