/*
 * Keeps a list of rows, each an int array paired with a text label, and draws them as a numbered
 * list under a title with one selected row. addRow and clear change the rows, handleKey moves the
 * selection or asks to leave, and update reports that request one time. paint shows a page of rows
 * chosen so the selected row stays on screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The ranking screen (optional part 3): rows of values that DCRock adds, shown under the title
 * and formatted by the game.
 */
public final class RankingTable {

    /**
     * Parallel to labels: addRow and clear change both at the same index, so element i of each
     * belongs to the same row.
     */
    private final Vector rows = new Vector();
    private final Vector labels = new Vector();
    private int selected;
    private boolean leave;

    public final void clear() {
        rows.removeAllElements();
        labels.removeAllElements();
    }

    /** pos 0 puts the row first; -1 (or past the end) puts it last. */
    public final void addRow(int pos, int[] values, String label) {
        // With 3 rows, pos -1 or 5 becomes 3 and the row is appended; pos 3 also appends.
        if (pos < 0 || pos > rows.size()) {
            pos = rows.size();
        }
        rows.insertElementAt(values, pos);
        // A null label is stored as an empty string, so paint can cast and append every label.
        labels.insertElementAt(label == null ? "" : label, pos);
    }

    public final void select(int row) {
        selected = row;
        // Choosing a row also drops a leave request not yet reported.
        leave = false;
    }

    /** Returns 1 once the player leaves, else 0. */
    public final int update(int ms) {
        // The flag is cleared as it is reported, so one key press gives a single 1.
        if (leave) {
            leave = false;
            return 1;
        }
        return 0;
    }

    public final void handleKey(int keyCode, int action) {
        if (action == 0) {
            int key = Platform.toGameAction(keyCode);
            // The selection is clamped to 0 and size-1 here; with no rows size-1 is -1, so it
            // never moves.
            if (key == 53) {
                leave = true;
            } else if (key == 50 && selected > 0) {
                selected--;
            } else if (key == 56 && selected < rows.size() - 1) {
                selected++;
            }
        }
    }

    public final void paint(Graphics g) {
        GameEngine engine = GameEngine.getInstance();
        TextStyle title = DCRock.textStyles[0], style = DCRock.textStyles[1];
        int w = Platform.getWidth(), y = 4, rowH = style.getHeight() + 2;
        title.drawString(g, engine.getMenuText()[engine.getMode()][0], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += title.getHeight() + 6;
        // Rows that fit below the title; with visible 5 and selected 7 the loop starts at 3 and
        // draws rows 3 to 7, the selected one last.
        int visible = (Platform.getHeight() - y) / rowH;
        // the selected row stays on the page
        for (int i = Math.max(0, selected - visible + 1); i < rows.size() && visible-- > 0; i++) {
            if (i == selected) {
                g.setColor(0x580909);
                g.fillRect(2, y, w - 4, rowH);
            }
            int[] values = (int[]) rows.elementAt(i);
            // Rows are numbered from 1, and each value goes through engine.formatValue, separated
            // by spaces.
            StringBuffer text = new StringBuffer().append(i + 1).append('.');
            for (int v = 0; v < values.length; v++) {
                text.append(' ').append(engine.formatValue(values[v]));
            }
            text.append(' ').append((String) labels.elementAt(i));
            style.drawString(g, text.toString(), 4, y + 1, Graphics.LEFT | Graphics.TOP);
            y += rowH;
        }
    }
}
