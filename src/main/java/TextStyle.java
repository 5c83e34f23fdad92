import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font with a colour, optionally drawn with a one pixel outline.
 */
public final class TextStyle {

    /**
     * These masks only tell whether the caller gave a horizontal or a vertical anchor part.
     */
    private static final int H_BITS = Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
    private static final int V_BITS = Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE;

    private final Font font;
    private final int colour, outlineColour;
    private final boolean outlined;

    public TextStyle(Font font, int colour, int outlineColour, boolean outlined) {
        this.font = font;
        this.colour = colour;
        this.outlineColour = outlineColour;
        this.outlined = outlined;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int charWidth(char c) {
        return font.charWidth(c);
    }

    public final int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s);
    }

    /**
     * anchor takes the Graphics anchor bits; VCENTER, which Graphics.drawString refuses, is turned
     * into TOP half a line higher, and a missing horizontal or vertical part becomes LEFT or TOP.
     */
    public final void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
            // A 13 pixel font moves y up by 6, since odd heights round down.
            y -= font.getHeight() >> 1;
        }
        if ((anchor & H_BITS) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & V_BITS) == 0) {
            anchor |= Graphics.TOP;
        }
        g.setFont(font);
        // The outline is four copies, one pixel left, right, up and down, drawn before the main
        // colour so the text sits on top.
        if (outlined) {
            g.setColor(outlineColour);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        // g keeps this colour and font after the call.
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }
}
