import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator (headless) and plays it as a person would: keys and soft-key
 * commands go through the emulator's display. Each test class gets a fresh JVM (pom.xml), so a
 * fresh emulator with empty record stores.
 */
final class Emulator {

    /**
     * Negative codes stand for the arrows and fire; key() also takes a digit's character code.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    // DCRock's states and menus
    static final int STATE_MAIN = 2, STATE_SPLASH = 3, STATE_TITLE = 4, STATE_BATTLE = 5,
        STATE_HELP = 6, STATE_RANK = 7, STATE_CREDITS = 8, STATE_STORY = 9;
    static final int MENU_FIRST_LANGUAGE = 1, MENU_SOUND_PROMPT = 2, MENU_MAIN = 3,
        MENU_EXIT_CONFIRM = 4, MENU_PAUSE = 5, MENU_OPTIONS = 6, MENU_LANGUAGE = 7,
        MENU_NEW_GAME_CONFIRM = 8, MENU_HELP = 9, MENU_ABOUT = 10, MENU_SCORES = 14;

    private Emulator() {
    }

    /** Starts the MIDlet with the given JAD's attributes (optional parts) and record stores. */
    static void start(String jad, String records) {
        // "memory" keeps record stores in memory, so nothing survives between JVMs.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", records, "DCRockMIDlet", "--propertiesjad", jad});
    }

    static void start(String jad) {
        start(jad, "memory");
    }

    static void start() {
        start("src/main/jad/DCRock.jad");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) throws Exception {
        // Press and release go back to back; use hold() to keep a key down.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        handled();
        pause(150);
    }

    /** Holds a key down for ms. */
    static void hold(int keyCode, long ms) throws Exception {
        display().keyPressed(keyCode);
        pause(ms);
        display().keyReleased(keyCode);
        handled();
        pause(150);
    }

    /**
     * Waits until the game has taken the keys sent so far, ended the frame that handled them and
     * faded any screen change they made, so that on a slow machine a check doesn't see the screen
     * from before them (the game queues keys for its next frame) and the next key isn't dropped
     * in the fade.
     */
    private static void handled() throws Exception {
        final GameEngine game = GameEngine.getInstance();
        // the events sent before this have reached the game's key queue
        serially(new Runnable() {
            public void run() {
            }
        });
        // exitRequested ends the wait when the MIDlet stops, since the key queue may then never
        // empty.
        waitFor("the keys taken", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((Integer) field(GameEngine.class, "keyCount", game)).intValue() == 0
                    || game.exitRequested);
            }
        }, 2000);
        // the frame that took them may still be under way
        framesEnded(1);
        if (!game.exitRequested) {
            settle();
        }
    }

    /**
     * Runs work on the game's event thread, where its frames and paint run, and waits for it; a
     * fault in it fails the test.
     */
    private static void serially(final Runnable work) throws Exception {
        // One-element arrays carry the result out of the anonymous Runnable.
        final Throwable[] error = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display display = (Display) field(GameEngine.class, "display", GameEngine.getInstance());
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    work.run();
                } catch (Throwable t) {
                    error[0] = t;
                }
                // done is set even when work throws, so the wait ends and the fault is raised on
                // the test thread.
                done[0] = true;
            }
        });
        waitFor("the event thread", new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(done[0]);
            }
        }, 5000);
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    /** The ids of the soft-key commands that the current screen shows, in id order. */
    static List shown() throws Exception {
        // MIDP's Displayable has no public way to list its commands, so the private getCommands is
        // called by reflection.
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(display().getCurrent());
        List ids = new ArrayList();
        // Scanning by id gives the list in id order; empty command slots are skipped.
        for (int id = 0; id < Platform.commands.length; id++) {
            if (Platform.commands[id] != null && commands.contains(Platform.commands[id])) {
                ids.add(Integer.valueOf(id));
            }
        }
        return ids;
    }

    /** Sends soft-key command id, once the current screen shows it; fails if it doesn't. */
    static void command(final int id) throws Exception {
        waitFor("command " + id + " on the screen", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(shown().contains(Integer.valueOf(id)));
            }
        }, 2000);
        // The command goes through the display, as a soft-key press would.
        display().commandAction(Platform.commands[id], display().getCurrent());
        handled();
        pause(150);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the deadline, so one met at the last poll still passes;
        // polling is every 50 ms.
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(50);
        }
    }

    static void waitForState(final int state) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(intField(DCRock.class, "currentState") == state);
            }
        }, 20000);
        settle();
    }

    static void waitForMenu(final int menu) throws Exception {
        waitFor("menu " + menu, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // nextMenu must also be 0, so a menu that is about to be replaced does not count.
                return Boolean.valueOf(intField(DCRock.class, "currentState") == STATE_MAIN
                    && intField(DCRock.class, "currentMenu") == menu
                    && intField(DCRock.class, "nextMenu") == 0);
            }
        }, 20000);
        settle();
    }

    /** Waits until a screen change has faded, when the game takes keys again. */
    static void settle() throws Exception {
        waitFor("the fade", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(intField(DCRock.class, "fadeFrames") == 0);
            }
        }, 5000);
    }

    static void toMainMenu() throws Exception {
        toMainMenu(0);
    }

    /** First start: language n, sound prompt (yes), splash, intro pages, title, main menu. */
    static void toMainMenu(int language) throws Exception {
        waitForMenu(MENU_FIRST_LANGUAGE);
        while (currentMenu().selected != language) {
            key(DOWN);
        }
        key(FIRE);
        waitForMenu(MENU_SOUND_PROMPT);
        command(2);
        waitForState(STATE_SPLASH);
        key(FIRE);
        waitForState(STATE_TITLE);
        command(14);
        waitForMenu(MENU_MAIN);
    }

    static Object field(Class type, String name) throws Exception {
        return field(type, name, null);
    }

    static Object field(Class type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int intField(Class type, String name) throws Exception {
        return ((Integer) field(type, name)).intValue();
    }

    static void setField(Class type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Paints the current screen into an image on the game's event thread, as the device does,
     * and returns how many colours it shows; a fault in paint fails the test.
     */
    static int paint() throws Exception {
        final DCRock game = (DCRock) GameEngine.getInstance();
        final Image image = Image.createImage(game.getWidth(), game.getHeight());
        serially(new Runnable() {
            public void run() {
                game.paint(image.getGraphics());
            }
        });
        // Colours are counted as exact pixel values, alpha included.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Set colours = new HashSet();
        for (int i = 0; i < pixels.length; i++) {
            colours.add(Integer.valueOf(pixels[i]));
        }
        return colours.size();
    }

    /** On a list menu: moves the highlight to item id, then chooses it. */
    static void choose(int id) throws Exception {
        // This presses DOWN at most 10 times; FIRE is sent even if id was never reached.
        for (int n = 10; currentMenu().selected != id && --n >= 0;) {
            key(DOWN);
        }
        key(FIRE);
    }

    static Menu currentMenu() throws Exception {
        return ((Menu[]) field(DCRock.class, "menus"))[intField(DCRock.class, "currentMenu")];
    }

    static int screen(String name) throws Exception {
        return intField(MissionScreen.class, name);
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(MissionScreen.class, name)).booleanValue();
    }

    static ProceduralSim city(int n) throws Exception {
        return ((ProceduralSim[]) field(MissionScreen.class, "units"))[n];
    }

    /**
     * Waits for the screen state, with no dialog opening and no action pending, through a whole
     * frame (the first of the two may have been under way): a confirmed message is only followed
     * by the next one a frame later.
     */
    static void waitForScreen(final int state) throws Exception {
        waitFor("screen state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // onScreen is checked before and after two frames, so a state that lasts only one
                // frame does not pass. framesEnded always returns true and is in the expression
                // only to wait.
                return Boolean.valueOf(onScreen(state) && framesEnded(2) && onScreen(state));
            }
        }, 20000);
        settle();
    }

    private static boolean onScreen(int state) throws Exception {
        // overlayTimer must be a multiple of 500 and pendingAction must be 0.
        return screen("state") == state && screen("overlayTimer") % 500 == 0 && screen("pendingAction") == 0;
    }

    /** Waits until the game has ended n frames, or has stopped as the MIDlet ends; returns true. */
    private static boolean framesEnded(int n) throws Exception {
        final GameEngine game = GameEngine.getInstance();
        while (--n >= 0) {
            // A frame has ended once lastFrame no longer equals its value from before the wait;
            // each frame gets 2 s.
            final Object last = field(GameEngine.class, "lastFrame", game);
            waitFor("a frame", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(!last.equals(field(GameEngine.class, "lastFrame", game))
                        || game.exitRequested);
                }
            }, 2000);
        }
        return true;
    }

    /** Leaves the map in scrolling mode (true) or on the tab strip (false). */
    static void mapMode(boolean scrolling) throws Exception {
        waitForScreen(1);
        // awaitingInput true means scrolling mode; command 5 enters it, and FIRE leaves it for the
        // tab strip.
        if (flag("awaitingInput") != scrolling) {
            if (scrolling) {
                command(5);
            } else {
                key(FIRE);
            }
            waitForScreen(1);
        }
        org.junit.Assert.assertEquals(scrolling, flag("awaitingInput"));
    }

    /** From the main menu: a new game, the overview's first messages, city 0's map. */
    static void toCityMap() throws Exception {
        choose(0);
        waitForState(STATE_BATTLE);
        // A new game opens with three messages in state 7, then one in state 8.
        for (int n = 3; --n >= 0;) {
            waitForScreen(7);
            key(FIRE);
        }
        waitForScreen(8);
        key(FIRE);
        mapMode(true);
    }

    /** Chooses tab n on the map's tab strip, past its hint; returns the state it opens. */
    static int openTab(int tab) throws Exception {
        mapMode(false);
        while (screen("selectedTab") != tab) {
            key(RIGHT);
        }
        key(FIRE);
        // These fixed pauses give the tab time to open and its hint time to appear.
        pause(300);
        // The hint shows only as a state 8 message with hintShown set; it is confirmed so that the
        // tab's own state is returned.
        if (screen("state") == 8 && flag("hintShown")) {
            waitForScreen(8);
            key(FIRE);
        }
        pause(300);
        return screen("state");
    }
}
