import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The Canvas that runs the game from its own thread: the thread times the frames and
 * has each run on the display's event thread, where keys are queued and paint runs too, so the
 * game state is only changed between two paints.
 */
public abstract class GameEngine extends Canvas implements Runnable, CommandListener {

    private static final int FRAME_MS = 20;
    /** Not full screen: the device shows the soft-key labels under the canvas. */
    static final boolean FULL_SCREEN = false;

    private static GameEngine instance;

    public boolean exitRequested;

    private boolean started, hidden, resumed;
    /**
     * Set by the loop thread and cleared on the event thread, so it is volatile.
     */
    private volatile boolean framePending;
    private long lastFrame = System.currentTimeMillis();
    private final Runnable frame = new Runnable() {
        public void run() {
            frame();
        }
    };
    private final int[] keyQueue = new int[64];
    private int keyCount;

    // taken on the MIDlet's thread: the emulator gives other threads a display of their own
    private final Display display = Display.getDisplay(Platform.midlet);

    protected GameEngine() {
        instance = this;
        setFullScreenMode(FULL_SCREEN);
        setCommandListener(this);
    }

    public static final GameEngine getInstance() {
        return instance;
    }

    public abstract void resetTimer();

    public abstract void updateFrame(int frameMs);

    public abstract void onPhase(int phase);

    /** action 0 = pressed, 1 = released, 3 = soft-key command (keyCode is the command id) */
    public abstract void handleKey(int keyCode, int action);

    public abstract int getMode();

    public abstract String[][] getMenuText();

    public abstract String formatValue(int value);

    public final void requestRepaint() {
        repaint();
    }

    /** The loop: one frame every FRAME_MS, run on the display's event thread (see frame()). */
    public void run() {
        while (!exitRequested) {
            // At most one frame waits on the event thread. If that thread lags, frames are skipped
            // rather than piled up, and the next frame's ms covers the gap.
            if (!framePending) {
                framePending = true;
                display.callSerially(frame);
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
        Platform.stopMusic();
        // Reached only after exitRequested, from the game or destroyApp.
        Platform.midlet.notifyDestroyed();
    }

    /**
     * One frame: the queued keys, then updateFrame, then a repaint. It runs on the event thread,
     * like paint, so the two never overlap.
     */
    private void frame() {
        long now = System.currentTimeMillis();
        if (!hidden && isShown() && !exitRequested) {
            if (!started) {
                // the screen size is known once the canvas is shown
                started = true;
                onPhase(2);
            } else if (resumed) {
                resumed = false;
                resetTimer();
                onPhase(0);
            }
            while (true) {
                int keyCode, action;
                // The queue holds (keyCode, action) pairs. The lock is dropped before handleKey,
                // so key callbacks are never held up by the game.
                synchronized (keyQueue) {
                    if (keyCount == 0) {
                        break;
                    }
                    keyCode = keyQueue[0];
                    action = keyQueue[1];
                    keyCount -= 2;
                    // Removes the first pair by shifting the rest down two places.
                    System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount);
                }
                handleKey(keyCode, action);
            }
            updateFrame((int) (now - lastFrame));
            repaint();
        }
        // Updated even while hidden, so time spent hidden is not passed to updateFrame as one
        // large step.
        lastFrame = now;
        framePending = false;
    }

    /** Drops the keys that are queued and not yet handled. */
    final void flushKeys() {
        synchronized (keyQueue) {
            keyCount = 0;
        }
    }

    private void post(int keyCode, int action) {
        synchronized (keyQueue) {
            // A full queue of 32 pairs drops further keys.
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = keyCode;
                keyQueue[keyCount++] = action;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        post(keyCode, 0);
    }

    protected void keyReleased(int keyCode) {
        post(keyCode, 1);
    }

    public void commandAction(Command c, Displayable d) {
        int id = Platform.commands.length;
        // A command's id is its index in Platform.commands; it is posted with action 3.
        while (--id >= 0) {
            if (Platform.commands[id] == c) {
                post(id, 3);
            }
        }
    }

    protected void showNotify() {
        if (hidden) {
            hidden = false;
            // Only a screen that has already started counts as resumed; the first show goes
            // through the started branch.
            resumed = started;
        }
    }

    protected void hideNotify() {
        hidden = true;
        Platform.stopMusic();
    }
}
