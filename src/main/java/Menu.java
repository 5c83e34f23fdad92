/*
 * Holds one menu's items in parallel arrays indexed by slot id, lays them out for a given size,
 * draws them through a scrolling window, and turns keys into results. Call add(kind, slots,
 * anchor) first, since it allocates the arrays, then add the title, commands and items, then
 * layout before any draw; setStyles must have run for the title style. Keys change the selection,
 * the scroll or a value and post at most one pending {type, value} result to a static slot that
 * only the posting menu's update hands back: type 0 carries a soft-key command id, type 1 an
 * item's action.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list to choose from, a page of text and pictures, or a message box. Items sit in slots
 * indexed by their id and are shown in id order; empty slots are skipped.
 */
public final class Menu {

    /**
     * Only a menu of this kind moves the selection with up and down; any other kind scrolls
     * instead.
     */
    private static final int KIND_LIST = 0;

    /**
     * NONE marks an empty slot, SHOW is page content that is never selected, CHOOSE fires its
     * action, SLIDER holds a clamped number and CHOICE an index into its options.
     */
    private static final int TYPE_NONE   = -1;
    private static final int TYPE_CHOOSE =  0;
    private static final int TYPE_SHOW   =  1;
    private static final int TYPE_SLIDER =  2;
    private static final int TYPE_CHOICE =  3;

    /**
     * These are the codes Platform.toGameAction returns, so the number keys and the matching
     * directions both reach them.
     */
    private static final int KEY_UP    = 50;
    private static final int KEY_DOWN  = 56;
    private static final int KEY_LEFT  = 52;
    private static final int KEY_RIGHT = 54;
    private static final int KEY_FIRE  = 53;

    // the soft-key command that stands for "select" in the list menus
    private static final int COMMAND_SELECT = 0;

    private static final int PAD = 2;
    private static final int BAR_COLOUR = 0x580909;
    private static final int BAR_COLOUR_ON_BACK = 0xFFFFFF;
    private static final int SLIDER_COLOUR = 0xFFC000;
    private static final int[] ARROW_IDS = {65578, 65577, 65580, 65575};

    private static final int H_BITS = Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;

    /**
     * Arrow sprites in ARROW_IDS order: index 0 is drawn above the view, 2 below it, 1 at the
     * right of a value and 3 at its left.
     */
    public static Resources[] arrowSprites;
    private static TextStyle titleStyle, itemStyle;

    // one result waits for the next update of the menu that made it
    private static Menu resultOwner;
    private static int[] result;

    public int selected, menuHeight;
    public int backColor = -1;

    private int kind, anchor;
    /**
     * All per-slot arrays are sized by add(kind, slots, anchor); itemY is an item's top within the
     * scrolled content and itemH its height with padding.
     */
    private int[] types, actions, values, mins, maxs, itemY, itemH;
    private String[] texts;
    private String[][] lines, options;
    private Image[][] images, optionImages;
    /**
     * Command ids for the two soft-key sides, -1 where a side has none.
     */
    private int[] commands = {-1, -1};

    private String title;
    private Image titleImage;
    private int titleAnchor;
    private String[] titleLines;

    private TextStyle style;
    /**
     * Filled by layout: viewY and viewH give the visible item window, contentH the height of all
     * items, scroll how far the content is moved up, valueW the width of the value column.
     */
    private int width, titleH, viewY, viewH, contentH, scroll, valueW;

    public static final void setStyles(TextStyle title, TextStyle item) {
        titleStyle = title;
        itemStyle = item;
        // Arrows are loaded once and shared by every menu.
        if (arrowSprites == null) {
            Resources[] arrows = new Resources[ARROW_IDS.length];
            int l = arrows.length;
            while (--l >= 0) {
                arrows[l] = new Resources(new short[][]{Resources.loadData(ARROW_IDS[l])}, true);
            }
            arrowSprites = arrows;
        }
    }

    public static final void reset() {
        result = null;
        resultOwner = null;
    }

    /**
     * Replaces every per-slot array, so items added before are lost, and marks every slot empty.
     */
    public final void add(int kind, int slots, int anchor) {
        this.kind = kind;
        this.anchor = anchor;
        types = new int[slots];
        actions = new int[slots];
        values = new int[slots];
        mins = new int[slots];
        maxs = new int[slots];
        itemY = new int[slots];
        itemH = new int[slots];
        texts = new String[slots];
        lines = new String[slots][];
        options = new String[slots][];
        images = new Image[slots][];
        optionImages = new Image[slots][];
        int l = slots;
        while (--l >= 0) {
            types[l] = TYPE_NONE;
        }
    }

    public final void add(String title, Image image, int anchor) {
        this.title = title;
        titleImage = image;
        titleAnchor = anchor;
    }

    public final void add(int command, int side) {
        commands[side] = command;
    }

    /**
     * A slider starts at its min until setValue moves it.
     */
    public final void add(int id, String label, Image[] images, int min, int max, int action) {
        add(id, TYPE_SLIDER, label, images, action);
        mins[id] = min;
        maxs[id] = max;
        values[id] = min;
    }

    public final void add(int id, String label, Image[] images, String[] options,
            Image[] optionImages, int action) {
        add(id, TYPE_CHOICE, label, images, action);
        this.options[id] = options;
        this.optionImages[id] = optionImages;
        // mins stays 0 for a choice, so its value runs from 0 to options.length - 1.
        maxs[id] = options.length - 1;
    }

    public final void add(int id, int type, String text, Image[] images, int action) {
        types[id] = type;
        texts[id] = text;
        this.images[id] = images;
        actions[id] = action;
        // the first choosable id is selected, whatever the order the items come in
        if (isChoosable(id) && (id < selected || !isChoosable(selected))) {
            selected = id;
        }
    }

    public final int getItemValue(int id) {
        return values[id];
    }

    /**
     * Ids outside the slots are ignored; a slider or choice value is clamped, so a choice of 3
     * options set to 7 becomes 2, while other types store v as given.
     */
    public final void setValue(int id, int v) {
        if (id >= 0 && id < values.length) {
            if (types[id] == TYPE_SLIDER || types[id] == TYPE_CHOICE) {
                v = Math.max(mins[id], Math.min(maxs[id], v));
            }
            values[id] = v;
        }
    }

    public final void setStyle(TextStyle ts) {
        style = ts;
    }

    /**
     * Falls back to the shared item style from setStyles when setStyle was not called.
     */
    private final TextStyle getStyle() {
        return style != null ? style : itemStyle;
    }

    /**
     * Side 1 is added before side 0.
     */
    public final void onEnter() {
        int side = 2;
        while (--side >= 0) {
            if (commands[side] >= 0) {
                Platform.addCommand(commands[side], side);
            }
        }
    }

    /**
     * Computes the title height, the value column, each item's place and height and the view
     * window for a w by h area, then keeps the selection valid and in view. draw only reads these
     * results, so layout must run again after items or size change.
     */
    public final void layout(int w, int h) {
        TextStyle st = getStyle();
        int lh = st.getHeight();
        int n = types.length;
        int arrowW = arrowSprites != null ? arrowSprites[1].getWidth() + PAD : 0;
        width = w;

        titleLines = wrapText(title, titleStyle, w - (PAD << 1));
        titleH = titleLines.length > 0 ? titleLines.length * titleStyle.getHeight() : 0;
        titleH += titleImage != null ? titleImage.getHeight() : 0;
        // Padding goes above and below the title only when there is one.
        titleH += titleH > 0 ? PAD << 1 : 0;

        // room at the right for the values of sliders and choices, with an arrow either side
        valueW = 0;
        int l = n;
        while (--l >= 0) {
            if (types[l] == TYPE_SLIDER) {
                // A 120-wide menu gives a 40-pixel slider column.
                valueW = Math.max(valueW, w / 3);
            } else if (types[l] == TYPE_CHOICE) {
                int k = options[l].length;
                while (--k >= 0) {
                    Image im = imageAt(optionImages[l], k);
                    valueW = Math.max(valueW, st.stringWidth(options[l][k])
                        + (im != null ? im.getWidth() + PAD : 0));
                }
            }
        }
        if (valueW > 0) {
            // Room for an arrow each side: with arrows 6 wide and PAD 2, a 40 column becomes 56.
            valueW += arrowW << 1;
        }

        contentH = 0;
        for (int i = 0; i < n; i++) {
            itemY[i] = contentH;
            itemH[i] = 0;
            lines[i] = null;
            int type = types[i];
            if (type == TYPE_NONE) {
                continue;
            }
            // a picture sits above its text; an icon sits left of the text, a value right of it
            Image icon = imageAt(images[i], 0);
            int iconH = icon != null ? icon.getHeight() + PAD : 0;
            int textW = w - (PAD << 1);
            if (type != TYPE_SHOW) {
                textW -= (icon != null ? icon.getWidth() + PAD : 0) + (type != TYPE_CHOOSE ? valueW + PAD : 0);
            }
            lines[i] = wrapText(texts[i], st, textW);
            int textH = lines[i].length * lh;
            // Two lines of 12 and a 16-high icon give iconH 18: a selectable item is max(24, 12,
            // 16) = 24 plus 4 padding, while a SHOW item stacks them to 42 plus 4.
            textH = type == TYPE_SHOW ? textH + iconH : Math.max(Math.max(textH, lh), iconH - PAD);
            itemH[i] = textH + (PAD << 1);
            contentH += itemH[i];
        }

        int room = h - titleH;
        // Too tall for the room: the view loses one arrow height above and below for the scroll
        // arrows, and the menu takes the whole height.
        if (contentH > room) {
            int arrowH = arrowSprites != null ? arrowSprites[0].getHeight() : 0;
            viewY = titleH + arrowH;
            viewH = Math.max(0, room - (arrowH << 1));
            menuHeight = h;
        } else {
            viewY = titleH;
            viewH = contentH;
            menuHeight = titleH + contentH;
            // A menu that fits is centred in the room under the title when its anchor has VCENTER.
            if ((anchor & Graphics.VCENTER) != 0) {
                viewY += (room - contentH) >> 1;
                menuHeight = h;
            }
        }
        // The selected slot may be empty or SHOW after items change; move to the first choosable
        // slot if there is one.
        if (!isChoosable(selected)) {
            selectFirst();
        }
        // Clamp the old scroll to the new content height before bringing the selection into view.
        scrollBy(0);
        showSelected();
    }

    /**
     * Draws at x, y from the last layout: background, title, the items reaching into the view
     * clipped to it, then the scroll arrows outside the clip.
     */
    public final void draw(Graphics g, int x, int y) {
        TextStyle st = getStyle();
        int w = width;
        int lh = st.getHeight();
        // -1 means no background; the selection bar then uses BAR_COLOUR, otherwise the other
        // colour so it shows on the fill.
        if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(x, y, w, menuHeight);
        }

        int cy = y + PAD;
        int tx = alignX(x, w, titleAnchor);
        int hAnchor = titleAnchor & H_BITS;
        if (titleImage != null) {
            g.drawImage(titleImage, tx, cy, Graphics.TOP | (hAnchor != 0 ? hAnchor : Graphics.LEFT));
            cy += titleImage.getHeight();
        }
        drawLines(g, titleStyle, titleLines, tx, cy, Graphics.TOP | hAnchor);

        int top = y + viewY;
        g.setClip(x, top, w, viewH);
        hAnchor = anchor & H_BITS;
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            int iy = top - scroll + itemY[i];
            int ih = itemH[i];
            // Skip empty slots and items wholly above or below the view.
            if (type == TYPE_NONE || iy + ih <= top || iy >= top + viewH) {
                continue;
            }
            boolean lit = i == selected && isChoosable(i);
            if (lit) {
                g.setColor(backColor == -1 ? BAR_COLOUR : BAR_COLOUR_ON_BACK);
                g.fillRect(x, iy, w, ih);
            }
            iy += PAD;
            ih -= PAD << 1;
            String[] text = lines[i];
            // A selected item shows its second image when it has one, else its first.
            Image icon = imageAt(images[i], lit ? 1 : 0);
            if (icon == null) {
                icon = imageAt(images[i], 0);
            }
            if (type == TYPE_SHOW) {
                if (icon != null) {
                    g.drawImage(icon, alignX(x, w, anchor), iy,
                        Graphics.TOP | (hAnchor != 0 ? hAnchor : Graphics.LEFT));
                    iy += icon.getHeight() + PAD;
                }
                drawLines(g, st, text, alignX(x, w, anchor), iy, Graphics.TOP | hAnchor);
                continue;
            }
            // a chosen item: the icon and the text block side by side, centred with the anchor
            int iconW = icon != null ? icon.getWidth() + PAD : 0;
            int textW = 0;
            int l = text.length;
            while (--l >= 0) {
                textW = Math.max(textW, st.stringWidth(text[l]));
            }
            int ix = x + PAD;
            // A centred CHOOSE item centres icon and widest line as one block: width 120, icon 18
            // and text 50 start at x + 26.
            if (type == TYPE_CHOOSE && hAnchor == Graphics.HCENTER) {
                ix = x + ((w - iconW - textW) >> 1);
            }
            if (icon != null) {
                g.drawImage(icon, ix, iy + ((ih - icon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            }
            drawLines(g, st, text, ix + iconW, iy + ((ih - text.length * lh) >> 1),
                Graphics.TOP | Graphics.LEFT);
            if (type != TYPE_CHOOSE) {
                drawValue(g, st, i, x + w - PAD - valueW, iy, ih, lit);
            }
        }

        // The clip is reset to the whole screen so the arrows, which sit just outside the view,
        // can show.
        g.setClip(0, 0, Platform.getWidth(), Platform.getHeight());
        // Up arrow while content is scrolled away above; down arrow while more lies below.
        if (arrowSprites != null && scroll > 0) {
            Resources a = arrowSprites[0];
            a.draw(g, x + ((w - a.getWidth()) >> 1), top - a.getHeight());
        }
        if (arrowSprites != null && scroll < contentH - viewH) {
            Resources a = arrowSprites[2];
            a.draw(g, x + ((w - a.getWidth()) >> 1), top + viewH);
        }
    }

    // the value column of a slider (a bar) or a choice (the option), with arrows when selected
    private final void drawValue(Graphics g, TextStyle st, int i, int vx, int vy, int vh, boolean lit) {
        // When arrows exist each end of the column loses an arrow width plus PAD, and the arrows
        // themselves show only on the selected item.
        int vw = valueW;
        if (arrowSprites != null) {
            Resources left = arrowSprites[3], right = arrowSprites[1];
            int aw = right.getWidth() + PAD;
            if (lit) {
                left.draw(g, vx, vy + ((vh - left.getHeight()) >> 1));
                right.draw(g, vx + vw - right.getWidth(), vy + ((vh - right.getHeight()) >> 1));
            }
            vx += aw;
            vw -= aw << 1;
        }
        int v = values[i];
        if (types[i] == TYPE_SLIDER) {
            int bh = Math.max(4, st.getHeight() >> 1);
            int by = vy + ((vh - bh) >> 1);
            int range = maxs[i] - mins[i];
            g.setColor(SLIDER_COLOUR);
            if (range > 0) {
                // Fill in proportion to the value: min 0, max 5, value 3 and vw 40 fill 39 * 3 / 5
                // = 23 pixels; a zero range draws only the outline.
                g.fillRect(vx, by, (vw - 1) * (v - mins[i]) / range, bh);
            }
            g.setColor(0xFFFFFF);
            g.drawRect(vx, by, vw - 1, bh - 1);
            return;
        }
        // A value outside the options draws no option.
        if (v < 0 || v >= options[i].length) {
            return;
        }
        String s = options[i][v];
        Image im = imageAt(optionImages[i], v);
        int ow = st.stringWidth(s) + (im != null ? im.getWidth() + PAD : 0);
        vx += (vw - ow) >> 1;
        if (im != null) {
            g.drawImage(im, vx, vy + ((vh - im.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            vx += im.getWidth() + PAD;
        }
        st.drawString(g, s, vx, vy + ((vh - st.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
    }

    private static final void drawLines(Graphics g, TextStyle st, String[] text, int x, int y, int anchor) {
        int lh = st.getHeight();
        for (int i = 0; i < text.length; i++) {
            st.drawString(g, text[i], x, y, anchor);
            y += lh;
        }
    }

    /**
     * The x for text with this anchor: the middle for HCENTER, PAD in from the right for RIGHT,
     * else PAD in from the left.
     */
    private static final int alignX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (w >> 1);
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + w - PAD;
        }
        return x + PAD;
    }

    /**
     * Null for a missing array or an index past its end, so an item may have zero, one or two
     * images.
     */
    private static final Image imageAt(Image[] a, int i) {
        return a != null && i < a.length ? a[i] : null;
    }

    /**
     * action 3 counts only for this menu's own two commands: select fires the highlighted item,
     * any other posts {0, command id}. A pressed key fires or steps; releases are ignored.
     */
    public final void keyEvent(int keyCode, int action) {
        if (action == 3) {
            if (keyCode == commands[0] || keyCode == commands[1]) {
                if (keyCode == COMMAND_SELECT && isChoosable(selected)) {
                    fire();
                } else {
                    post(0, keyCode);
                }
            }
        } else if (action == 0) {
            int key = Platform.toGameAction(keyCode);
            if (key == KEY_FIRE) {
                fire();
            } else {
                step(key);
            }
        }
    }

    /**
     * Advances the arrow sprites, then returns and clears the pending result only if this menu
     * posted it; other menus get null and leave it pending.
     */
    public final int[] update(int ms) {
        if (arrowSprites != null) {
            int l = arrowSprites.length;
            while (--l >= 0) {
                arrowSprites[l].update(ms);
            }
        }
        if (resultOwner != this) {
            return null;
        }
        int[] r = result;
        result = null;
        resultOwner = null;
        return r;
    }

    /**
     * A new result replaces one not yet collected, whichever menu posted it.
     */
    private final void post(int type, int value) {
        result = new int[]{type, value};
        resultOwner = this;
    }

    private final void step(int key) {
        if (key == KEY_UP || key == KEY_DOWN) {
            int dir = key == KEY_UP ? -1 : 1;
            // Moves to the next choosable slot, wrapping past either end; after n tries the search
            // is back at the start, so with one choosable item the selection stays.
            if (kind == KIND_LIST && isChoosable(selected)) {
                int n = types.length;
                int i = selected;
                int l = n;
                while (--l >= 0) {
                    i = (i + dir + n) % n;
                    if (isChoosable(i)) {
                        selected = i;
                        break;
                    }
                }
                showSelected();
            } else {
                // Other kinds of menu, and lists with nothing to choose, scroll by one text line.
                scrollBy(dir * getStyle().getHeight());
            }
        } else if ((key == KEY_LEFT || key == KEY_RIGHT) && isChoosable(selected)) {
            change(key == KEY_LEFT ? -1 : 1);
        }
    }

    /**
     * A slider moves by one and stops at its ends; a choice wraps, so with 3 options 2 + 1 gives 0
     * and 0 - 1 gives 2. Only a real change stores the value and posts {1, action}.
     */
    private final void change(int dir) {
        int i = selected;
        int v = values[i];
        if (types[i] == TYPE_SLIDER) {
            v = Math.max(mins[i], Math.min(maxs[i], v + dir));
        } else if (types[i] == TYPE_CHOICE) {
            int n = options[i].length;
            v = (v + dir + n) % n;
        } else {
            return;
        }
        if (v != values[i]) {
            values[i] = v;
            post(1, actions[i]);
        }
    }

    private final void fire() {
        if (!isChoosable(selected)) {
            return;
        }
        // Fire on a choice steps to its next option; on a slider or button it posts the action at
        // once.
        if (types[selected] == TYPE_CHOICE) {
            change(1);
        } else {
            post(1, actions[selected]);
        }
    }

    private final boolean isChoosable(int i) {
        return types != null && i >= 0 && i < types.length
            && types[i] != TYPE_NONE && types[i] != TYPE_SHOW;
    }

    private final void selectFirst() {
        for (int i = 0; i < types.length; i++) {
            if (isChoosable(i)) {
                selected = i;
                return;
            }
        }
    }

    /**
     * Keeps scroll between 0 and contentH - viewH; a menu that fits has viewH equal to contentH,
     * so its scroll stays 0.
     */
    private final void scrollBy(int dy) {
        scroll = Math.max(0, Math.min(contentH - viewH, scroll + dy));
    }

    /**
     * Scrolls the least needed to show the whole selected item: up to its top when above the view,
     * else until its bottom meets the view's bottom.
     */
    private final void showSelected() {
        if (isChoosable(selected)) {
            int i = selected;
            if (itemY[i] < scroll) {
                scroll = itemY[i];
            }
            if (itemY[i] + itemH[i] > scroll + viewH) {
                scroll = itemY[i] + itemH[i] - viewH;
            }
            scrollBy(0);
        }
    }

    /**
     * The lines of s that fit width w in the style's font, broken at '\n' and between words; a
     * word wider than w is broken between characters. Null or empty s gives no lines.
     */
    public static final String[] wrapText(String s, TextStyle style, int w) {
        Vector out = new Vector();
        int len = s != null ? s.length() : 0;
        int start = 0;
        while (start < len) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            // An empty line between two line breaks is kept as an empty string.
            if (start == end) {
                out.addElement("");
            }
            while (start < end) {
                // x sums character widths from start; space remembers the last space seen on this
                // line.
                int i = start, x = 0, space = -1;
                while (i < end) {
                    char c = s.charAt(i);
                    if (c == ' ') {
                        space = i;
                    }
                    x += style.charWidth(c);
                    // A line keeps at least one character, so a character wider than w still moves
                    // on.
                    if (x > w && i > start) {
                        break;
                    }
                    i++;
                }
                int next = i;
                // The line broke early: a break at a space drops it, else the line ends at the
                // last space after start, so "ab cd" with 6-pixel characters and w 20 gives "ab"
                // and "cd"; with no such space the word is cut.
                if (i < end) {
                    if (s.charAt(i) == ' ') {
                        next = i + 1;
                    } else if (space > start) {
                        i = space;
                        next = space + 1;
                    }
                }
                out.addElement(s.substring(start, i));
                // Spaces at the start of the next line are skipped.
                while (next < end && s.charAt(next) == ' ') {
                    next++;
                }
                start = next;
            }
            // A trailing line break adds no empty line at the end.
            start = end + 1;
        }
        String[] a = new String[out.size()];
        out.copyInto(a);
        return a;
    }

    /**
     * The loading bar: an outlined bar centred on the screen, filled to percent; full adds a box
     * behind it.
     */
    public static final void paintLoadingBar(Graphics g, int percent, boolean full) {
        int sw = Platform.getWidth(), sh = Platform.getHeight();
        // A 240-wide screen gives a 160-wide bar starting at x 40; 50 percent fills (160 - 4) * 50
        // / 100 = 78 pixels.
        int bw = sw * 2 / 3, bh = 8;
        int bx = (sw - bw) >> 1, by = (sh - bh) >> 1;
        // Values below 0 or above 100 draw an empty or a full bar.
        percent = Math.max(0, Math.min(100, percent));
        g.setClip(0, 0, sw, sh);
        if (full) {
            g.setColor(0x303030);
            g.fillRect(bx - 4, by - 4, bw + 8, bh + 8);
        }
        // A black outline outside the white one.
        g.setColor(0x000000);
        g.drawRect(bx - 1, by - 1, bw + 1, bh + 1);
        g.setColor(0xFFFFFF);
        g.drawRect(bx, by, bw - 1, bh - 1);
        g.setColor(SLIDER_COLOUR);
        g.fillRect(bx + 2, by + 2, (bw - 4) * percent / 100, bh - 4);
    }
}
