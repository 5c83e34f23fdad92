/*
 * Shows a block of text given through setText, wrapped on the first paint after each change.
 * handleKey moves the first shown line or asks to leave, paint clamps that line and draws the
 * window with arrows, and update reports the leave request once and clears it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The help screen (optional part 6): a page of wrapped text that scrolls with up and down; fire
 * leaves it.
 */
public final class HelpScreen {

    private static String text;
    private static String[] lines;
    private static int top, leave;

    private HelpScreen() {
    }

    public static final void setText(String s) {
        text = s;
        lines = null;
        top = 0;
        leave = 0;
    }

    /** Returns non-zero once the player leaves. */
    public static final int update(int ms) {
        int result = leave;
        leave = 0;
        return result;
    }

    public static final void handleKey(int keyCode, int action) {
        if (action == 0) {
            int key = Platform.toGameAction(keyCode);
            if (key == 53) {
                leave = 1;
            } else if (key == 50) {
                top--;
            } else if (key == 56) {
                top++;
            }
        }
    }

    public static final void paint(Graphics g) {
        TextStyle style = DCRock.textStyles[0];
        int h = style.getHeight(), w = Platform.getWidth();
        if (lines == null) {
            lines = Menu.wrapText(text, style, w - 8);
        }
        int visible = (Platform.getHeight() - 8) / h;
        // Keys move top without bounds, so it is clamped here: 30 lines with 10 visible allow 0 to
        // 20, and a text that fits keeps top at 0.
        top = Math.max(0, Math.min(top, lines.length - visible));
        for (int i = 0; i < visible && top + i < lines.length; i++) {
            style.drawString(g, lines[top + i], 4, 4 + i * h, Graphics.LEFT | Graphics.TOP);
        }
        if (top > 0) {
            Menu.arrowSprites[0].draw(g, w >> 1, 2);
        }
        if (top + visible < lines.length) {
            Menu.arrowSprites[2].draw(g, w >> 1, Platform.getHeight() - 2);
        }
    }
}
