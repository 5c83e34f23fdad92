/*
 * Checks that settings, tutorial progress and the best score survive a restart. The test runs this
 * class's own main twice, each time in a fresh JVM. Both runs point user.home at the same
 * directory, so the second run loads the record files the first one wrote. The "play" step changes
 * options, buys item 0 and returns to the main menu. The "check" step prints the loaded values as
 * one line, which the test matches.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/** Two runs of the MIDlet, each in its own JVM, share the emulator's record files. */
public class SavingTest {

    /**
     * Used as user.home for both child JVMs, so the emulator's record files land here and are
     * shared between runs.
     */
    private static final File HOME = new File("target/saving-home");

    @Test
    public void progressScoresAndSettingsSurviveARestart() throws Exception {
        // Wiped first so the "play" run starts with no saved records from an earlier test run.
        delete(HOME);
        run("play");
        String saved = run("check");
        assertTrue(saved, saved.contains("level=1 language=1 hints=false stage=4 item0=true"));
        assertTrue(saved, saved.matches("(?s).*best=[1-9][0-9]* .*"));
    }

    /**
     * Starts a child JVM from the same java.home and class path, with stderr merged into stdout so
     * any failure text shows in the assertion message.
     */
    private static String run(String step) throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "-Duser.home=" + HOME.getAbsolutePath(),
            "-Djava.awt.headless=true", "SavingTest", step).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Output is read to the end before waitFor, so a child writing more than the pipe holds
        // cannot block.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        assertEquals(out.toString(), 0, process.waitFor());
        return out.toString();
    }

    /**
     * Deletes children before the directory itself, since File.delete fails on a non-empty
     * directory; listFiles gives null for a plain or missing file, ending the recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** "play": German, volume 1, hints off, item 0 bought, a score, back to the main menu. "check": prints what loads. */
    public static void main(String[] args) throws Exception {
        Emulator.start("src/main/jad/DCRock.jad", "file");
        if ("play".equals(args[0])) {
            // Reaches the main menu with language 1, which "check" expects to read back as
            // language=1.
            Emulator.toMainMenu(1);
            Emulator.choose(2);
            Emulator.waitForMenu(Emulator.MENU_OPTIONS);
            Emulator.choose(1);
            // Two LEFT presses on the volume item leave level 1, and DOWN then RIGHT turns hints
            // off. These match level=1 and hints=false in the expected line.
            Emulator.key(Emulator.LEFT);
            Emulator.key(Emulator.LEFT);
            Emulator.key(Emulator.DOWN);
            Emulator.key(Emulator.RIGHT);
            Emulator.command(5);
            Emulator.waitForMenu(Emulator.MENU_MAIN);
            Emulator.toCityMap();
            Emulator.openTab(0);
            Emulator.waitForScreen(2);
            Emulator.key(Emulator.FIRE);
            Emulator.waitForScreen(8);
            Emulator.key(Emulator.FIRE);
            Emulator.city(0).grantBonus();
            Emulator.mapMode(true);
            Emulator.command(9);
            Emulator.waitForMenu(Emulator.MENU_PAUSE);
            Emulator.command(13);
            Emulator.waitForMenu(Emulator.MENU_MAIN);
        } else {
            // Waits for the sound prompt, not the first-language menu StartTest sees, before
            // reading the loaded state.
            Emulator.waitForMenu(Emulator.MENU_SOUND_PROMPT);
            // The trailing space after best lets the test's pattern require a whole positive
            // number.
            System.out.println("level=" + Platform.getLevel() + " language=" + Platform.getLanguage()
                + " hints=" + DCRock.hintsOn() + " stage=" + MissionScreen.stage
                + " item0=" + Emulator.city(0).hasItem(0)
                + " best=" + ((int[]) Emulator.field(DCRock.class, "rankScores"))[0] + " ");
        }
        // Exits explicitly so the child JVM ends with status 0, which run asserts.
        System.exit(0);
    }
}
