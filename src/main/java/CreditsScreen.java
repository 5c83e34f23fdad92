import javax.microedition.lcdui.Graphics;

/**
 * The credits screen (optional part 5): text 54 rolls up the screen by itself; fire leaves it
 * early.
 */
public final class CreditsScreen {

    private static final int CREDITS_TEXT = 54;
    private static final int PIXELS_PER_SECOND = 20;

    private static String[] lines;
    private static int elapsed;
    private static boolean leave;

    private CreditsScreen() {
    }

    /** 0 while the credits roll, 1 when the player left early, 2 when they have run out. */
    public static final int update(int ms) {
        if (lines == null) {
            lines = Menu.wrapText(Platform.getString(CREDITS_TEXT), DCRock.textStyles[0], Platform.getWidth() - 8);
            elapsed = 0;
        }
        elapsed += ms;
        int result = 0;
        if (leave) {
            result = 1;
        } else if (rolled() > Platform.getHeight() + lines.length * DCRock.textStyles[0].getHeight()) {
            result = 2;
        }
        if (result != 0) {
            // the next visit starts again from the bottom
            lines = null;
            leave = false;
        }
        return result;
    }

    public static final void handleKey(int keyCode, int action) {
        // Action 0 is a press. Fire arrives as 53 because toGameAction maps it to the number-5 key
        // code.
        if (action == 0 && Platform.toGameAction(keyCode) == 53) {
            leave = true;
        }
    }

    public static final void paint(Graphics g) {
        if (lines != null) {
            TextStyle style = DCRock.textStyles[0];
            int y = Platform.getHeight() - rolled();
            for (int i = 0; i < lines.length; i++) {
                style.drawString(g, lines[i], Platform.getWidth() >> 1, y, Graphics.HCENTER | Graphics.TOP);
                y += style.getHeight();
            }
        }
    }

    private static int rolled() {
        // Pixels rolled so far. For example, 1500 ms at 20 px/s gives 30 px.
        return elapsed * PIXELS_PER_SECOND / 1000;
    }
}
