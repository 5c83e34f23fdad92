import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The full-screen Canvas that runs the game from its own thread. Keys and soft-key commands are
 * queued by the event thread and handed to handleKey on the game thread, before each frame, so the
 * game state is only changed from one thread.
 */
public abstract class GameEngine extends Canvas implements Runnable, CommandListener {

    private static final int FRAME_MS = 20;

    private static GameEngine instance;

    public boolean exitRequested;

    private boolean started, hidden, resumed;
    private final int[] keyQueue = new int[64];
    private int keyCount;

    protected GameEngine() {
        instance = this;
        setFullScreenMode(true);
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

    public void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            if (!hidden && isShown()) {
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
                    synchronized (keyQueue) {
                        if (keyCount == 0) {
                            break;
                        }
                        keyCode = keyQueue[0];
                        action = keyQueue[1];
                        keyCount -= 2;
                        System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount);
                    }
                    handleKey(keyCode, action);
                }
                updateFrame((int) (now - last));
                repaint();
                serviceRepaints();
            }
            last = now;
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
            }
        }
        Platform.stopMusic();
        Platform.midlet.notifyDestroyed();
    }

    /** Drops the keys that are queued and not yet handled. */
    final void flushKeys() {
        synchronized (keyQueue) {
            keyCount = 0;
        }
    }

    private void post(int keyCode, int action) {
        synchronized (keyQueue) {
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
        while (--id >= 0) {
            if (Platform.commands[id] == c) {
                post(id, 3);
            }
        }
    }

    protected void showNotify() {
        if (hidden) {
            hidden = false;
            resumed = started;
        }
    }

    protected void hideNotify() {
        hidden = true;
        Platform.stopMusic();
    }
}
