/*
 * Drives a scrolling list menu and its helpers for the clue screen. Each item is appended into
 * parallel static arrays: ids, icons, selectable flags, and two text handles per item, one for the
 * label and one for the value. handleNavigation moves the selection with wraparound, needsRedraw
 * decides whether anything changed, and drawList paints the highlight, the arrows or scroll bar
 * and the eased scrolling rows. All layout lives in static fields, so initMenu must run before
 * items are added, and saveMenu/restoreMenu copy that state into an int array so one menu can be
 * set aside and brought back. Text drawing, a ten-strip bar wipe, table interpolation and
 * record-store save/load round it out.
 */
import javax.microedition.lcdui.Graphics;

final class ClueScreen {
    private static int blinkCounter = 0;
    private static boolean blinkEnabled = false;
    private static boolean active = false;
    private static int menuIndex;
    private static int menuCount;
    private static int menuOffset;
    static long startTime;
    /**
     * Height left after four fixed margins totalling 157 pixels; with a 208-pixel screen this
     * gives 51, so listHeight is 43.
     */
    private static final int contentHeight = Game.screenHeight - 94 - 27 - 30 - 6;
    private static final int listHeight = contentHeight - 8;
    /**
     * Shift binds looser than minus, so this is 94 + ((listHeight - 40) >> 1) + 4; with listHeight
     * 43 that is 94 + 1 + 4 = 99.
     */
    private static final int listTop = 94 + (listHeight - 40 >> 1) + 4;
    private static final int[] optionOrder = {2, 3, 1, 0, 4, 5};
    private static final int[] rowOffsets = {58, 66, 49, 70, 54, 62, 58};
    private static final int[] altRowOffsets = {59, 67, 50, 71, 55, 63};
    private static boolean dirty = false;
    private static final int[] rowWidths = {52, 51, 51, 50, 50, 49, 50, 49, 48, 48, 47, 46, 47};
    private static int moveCount = 0;
    private static int hintCount = 0;
    private static StringBuffer labelBuffer = new StringBuffer();
    private static StringBuffer valueBuffer = new StringBuffer();
    private static StringBuffer tempBuffer = new StringBuffer();
    private static StringBuffer lineBuffer = new StringBuffer();
    private static int screenMode;
    private static int pageIndex;
    private static int pageCount;
    private static int entryIndex;
    private static int entryCount;
    static boolean redrawAll;
    private static int scrollTime;
    private static int textCount;
    private static boolean[] textDirty;
    private static boolean[] textReady;
    private static boolean extraItem;
    private static boolean allSelectable;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean storageAvailable;
    private static final int[] counters;
    private static int menuStyle;
    private static final short[] highlightCurve;
    private static int arrowBob;
    private static final int[] itemIds;
    private static final byte[] itemTexts;
    private static final boolean[] itemSelectable;
    private static final byte[] itemIcons;
    private static int selectedIndex;
    private static int itemCount;
    private static final short[] scrollCurve;
    private static int listWidth;
    private static int itemHeight;
    private static int labelWidth;
    private static int textAlign;
    private static int labelIndent;
    private static boolean twoColumns;
    private static boolean singleLineValues;
    private static int valueHeight;
    private static int labelStyle;
    private static int disabledLabelStyle;
    private static int valueStyle;
    private static int disabledValueStyle;
    private static int itemOffset;
    private static int firstVisible;
    private static int visibleCount;
    private static int lastSelected;
    private static boolean fullRedraw;
    private static boolean partialRedraw;
    private static int loadedSlot;
    private static final int[] recordSizes;
    private static byte[] saveData;
    private static int saveOffset;
    private static boolean hintShown;
    private static final boolean[] slotsEnabled;
    private static final byte[] progressData;
    private static boolean solved;
    private static boolean failed;

    /**
     * Covers a band of height h centred on y with ten 176-wide strips. Strip i starts once
     * progress passes i*50 and opens from its middle over the next 350 units, so every strip is
     * full from progress 800 (9*50 + 350). The clip is captured first and restored at the end.
     */
    private static void drawSegmentedBar(Graphics graphics, int x, int y, int w, int h, int progress) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int startY = y - (h >> 1);

        graphics.clipRect(clipX, clipY, clipW, clipH);

        graphics.setColor(0);

        // height of one of the ten bars
        int barHeight = h / 10;

        // Example with progress 225: strips 0 to 4 have started because 225 > 200. Strip 0 is
        // 225/350 open and strip 4 is 25/350 open. Integer division of h leaves the last h % 10
        // rows of the band uncovered.
        for (int i = 0; i < 10; i++) {
            int barStart = i * 50;
            if (progress > barStart) {
                // a bar grows from its middle until fully open
                if (progress - barStart < 350) {
                    // Visible strip height grows linearly. Offsetting by half the unused space
                    // keeps it centred inside its slot.
                    int a = barHeight * (progress - barStart) / 350;
                    graphics.fillRect(0, startY + i * barHeight + (barHeight - a >> 1), 176, a);
                }
                else {
                    graphics.fillRect(0, startY + i * barHeight, 176, barHeight);
                }
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Opens the clip to the full 176-pixel width and the whole screen height.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, Game.screenHeight);
    }

    /**
     * A nonzero frame is shifted by that frame's own offset. Alignment bits are then applied: 1
     * centres horizontally, 2 centres vertically, 8 right-aligns and 32 bottom-aligns. Only these
     * bits are tested, so align 17 acts like 1, and 3 centres on both axes.
     */
    private static void drawSprite(Graphics g, CharGlyph a, int x, int y, int frame, int align) {
        if (frame != 0) {
            x -= a.x(frame);
            y -= a.y(frame);
        }
        if ((align & 1) == 1) {
            x -= a.width(frame) / 2;
        }
        if ((align & 2) == 2) {
            y -= a.height(frame) / 2;
        }
        if ((align & 8) == 8) {
            x -= a.width(frame);
        }
        if ((align & 32) == 32) {
            y -= a.height(frame);
        }
        a.draw(g, x, y, frame);
    }

    // t[0] is the step length, t[1..] the sampled values
    private static int interpolate(int x, short[] t) {
        int scale = 65536 / t[0];
        if (x < 0) {
            return (t[1]);
        }
        if (x >= (t.length - 2) * t[0]) {
            return (t[t.length - 1]);
        }
        int i = (x * scale >> 16) + 1;
        int dx = (x - (i - 1) * t[0]) * scale;
        return (t[i] + ((t[i + 1] - t[i]) * dx >> 16));
    }

    /**
     * Same clamping as interpolate, but between the bounds it blends only t[1] and t[2] across one
     * step, using plain integer division instead of a fixed-point scale.
     */
    private static int interpolateLinear(int x, short[] t) {
        if (x < 0) {
            return (t[1]);
        }
        if (x >= (t.length - 2) * t[0]) {
            return (t[t.length - 1]);
        }
        return (t[1] + (t[2] - t[1]) * x / t[0]);
    }

    /**
     * Copies the string into the shared valueBuffer, so any text held there is overwritten. It is
     * then drawn line by line from height 150 with anchor 0.
     */
    private static void drawMessage(Graphics g, String n, int x, int y) {
        valueBuffer.setLength(0);
        valueBuffer.append(n);
        drawMultiline(g, valueBuffer, x, 150, 0);
    }

    /**
     * Splits the buffer on '\n' and draws each piece one font height lower than the last, using
     * lineBuffer as scratch. Empty lines still advance py, and a trailing newline draws nothing
     * extra. Example: "AB\nC" draws "AB" at y and "C" at y + lineH.
     */
    private static void drawMultiline(Graphics g, StringBuffer s, int x, int y, int anchor) {
        int offset = 0;
        int lineH = ((MainCanvas) Game.canvas).fontHeight();
        int py = y;
        int px = x;
        StringBuffer word;
        (word = lineBuffer).setLength(0);
        for (; offset < s.length(); offset++) {
            char c;
            if ((c = s.charAt(offset)) != '\n') {
                word.append(c);
            }
            else {
                ((MainCanvas) Game.canvas).drawBuffer(g, word, px, py, anchor);
                py += lineH;
                word.setLength(0);
            }
        }

        if (word.length() != 0) {
            ((MainCanvas) Game.canvas).drawBuffer(g, word, px, py, anchor);
        }
    }

    /**
     * Same anchor bits as drawSprite, but the offsets are measured from the current font's string
     * width and height.
     */
    private static void drawAnchoredString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 1) == 1) {
            x -= ((MainCanvas) Game.canvas).stringWidth(s) / 2;
        }
        if ((anchor & 2) == 2) {
            y -= ((MainCanvas) Game.canvas).fontHeight() / 2;
        }
        if ((anchor & 8) == 8) {
            x -= ((MainCanvas) Game.canvas).stringWidth(s);
        }
        if ((anchor & 32) == 32) {
            y -= ((MainCanvas) Game.canvas).fontHeight();
        }
        ((MainCanvas) Game.canvas).drawString(g, s, x, y, 0);
    }

    /**
     * Stores the scroll target, the first visible row and the selection in slots 1 to 3; slot 0 is
     * left untouched.
     */
    private static void saveScroll(int[] state) {
        state[1] = scrollCurve[3];
        state[2] = firstVisible;
        state[3] = selectedIndex;
    }

    /**
     * Setting all three curve samples to the saved offset holds the scroll still at that position.
     * Making lastSelected equal to the selection stops drawList from treating the restore as a
     * move.
     */
    private static void restoreScroll(int[] state) {
        short position = (short) state[1];
        scrollCurve[3] = position;
        scrollCurve[2] = position;
        scrollCurve[1] = position;
        firstVisible = state[2];
        lastSelected = selectedIndex = state[3];
    }

    /**
     * Fills slots 1 to 14 of state, so the array needs at least 15 entries. Booleans are stored as
     * 1 or 0.
     */
    private static void saveMenu(int[] state) {
        saveScroll(state);

        state[4] = visibleCount;
        state[5] = itemCount;
        state[6] = itemOffset;

        state[7] = listWidth;
        state[8] = itemHeight;

        state[10] = labelWidth;
        state[9] = textAlign;

        state[11] = labelIndent;
        state[12] = valueHeight;

        if (twoColumns) {
            state[13] = 1;
        }
        else {
            state[13] = 0;
        }
        if (singleLineValues) {
            state[14] = 1;
            return;
        }
        state[14] = 0;
    }

    /**
     * Reverses saveMenu slot for slot. Only the value 1 counts as true for the two flags.
     */
    private static void restoreMenu(int[] state) {
        restoreScroll(state);

        visibleCount = state[4];
        itemCount = state[5];
        itemOffset = state[6];

        listWidth = state[7];
        itemHeight = state[8];

        labelWidth = state[10];
        textAlign = state[9];

        labelIndent = state[11];
        valueHeight = state[12];

        if (state[13] == 1) {
            twoColumns = true;
        }
        else {
            twoColumns = false;
        }
        if (state[14] == 1) {
            singleLineValues = true;
            return;
        }
        singleLineValues = false;
    }

    /**
     * One-column layout with full width, 16-pixel rows and labels centred at x 88.
     */
    private static void initSimpleMenu() {
        initMenu(176, 16, false, false, 0, 0, 1, 0, 1);
    }

    /**
     * Builds a two-column, single-line layout from fixed values: 176 wide, 26-pixel rows, 30-pixel
     * label indent.
     */
    private static void initOptionsMenu(int w, int h, boolean columns, boolean compact, int indent) {
        initMenu(176, 26, true, true, 30, 0, 1, 0, 1);
    }

    /**
     * Must run before any addItem call, because addStyledEntry measures texts against labelWidth
     * and valueHeight set here. The selection is reset to -1 so the first enabled item added
     * becomes selected. visibleCount is reset to 0 so drawList recomputes it.
     */
    private static void initMenu(int w, int h, boolean columns, boolean compact, int indent, int style, int disabledStyle, int valueStyleValue, int disabledValueStyleValue) {
        listWidth = w;
        itemHeight = h;

        twoColumns = columns;
        singleLineValues = compact;

        labelIndent = indent;
        labelStyle = 0;
        disabledLabelStyle = disabledStyle;
        valueStyle = 0;
        disabledValueStyle = disabledValueStyleValue;

        itemCount = 0;
        selectedIndex = -1;
        visibleCount = 0;
        lastSelected = 0;
        firstVisible = 0;
        scrollTime = 0;

        scrollCurve[3] = 0;
        scrollCurve[2] = 0;
        scrollCurve[1] = 0;
        // Two-column rows give up space for the scroll bar. The label box is then narrowed by the
        // indent plus 10, so indent 30 leaves listWidth - 40.
        if (twoColumns) {
            listWidth -= scrollBarWidth();
            textAlign = 4;
            labelWidth = listWidth - indent - 10;

            // Single-line values share the whole row. Otherwise font 0 is selected first so
            // fontHeight measures it, and the value gets the row minus one label line and 10
            // pixels.
            if (singleLineValues) {
                valueHeight = itemHeight;
            }
            else {
                ((MainCanvas) Game.canvas).selectFont(Game.fonts[0]);
                valueHeight = itemHeight - ((MainCanvas) Game.canvas).fontHeight() - 10;
            }
        }
        else {
            labelWidth = listWidth;
            textAlign = 1;
        }
        // Forces the first drawList call to paint every row.
        fullRedraw = true;
    }

    /**
     * Enabled entry with an empty value and icon -1, meaning no icon is drawn.
     */
    private static void addItem(String l, int id) {
        addEntry(l, "", id, true, -1);
    }

    private static void addEntry(String l, String v, int id, boolean enabled, int icon) {
        labelBuffer.setLength(0);
        labelBuffer.append(l);

        valueBuffer.setLength(0);
        valueBuffer.append(v);

        addBufferEntry(labelBuffer, valueBuffer, id, enabled, icon);
    }

    private static void addBufferEntry(StringBuffer l, StringBuffer v, int id, boolean enabled, int icon) {
        addStyledEntry(l, v, id, enabled, icon, -1, -1);
    }

    /**
     * Item slot r = itemOffset + itemCount, with its label text handle at 2r and its value handle
     * at 2r + 1. When both lw and rw are negative, the default styles apply, or the disabled
     * styles for a disabled item; otherwise lw and rw are used as given.
     */
    private static void addStyledEntry(StringBuffer l, StringBuffer v, int id, boolean enabled, int icon, int lw, int rw) {
        int r;
        int i = (r = itemOffset + itemCount) << 1;

        itemIds[r] = id;
        itemIcons[r] = (byte) icon;
        itemSelectable[r] = enabled;

        // The first enabled item becomes the selection. If none is enabled, the selection stays -1
        // until drawList clamps it to 0.
        if (enabled && selectedIndex == -1) {
            selectedIndex = itemCount;
        }

        int labelStyleValue = labelStyle;
        int valueStyleValue = valueStyle;
        if (lw < 0 && rw < 0) {
            if (!enabled) {
                labelStyleValue = disabledLabelStyle;
                valueStyleValue = disabledValueStyle;
            }
        }
        else {
            labelStyleValue = lw;
            valueStyleValue = rw;
        }

        itemTexts[i] = (byte) createLabel(l, labelWidth, 0, labelStyleValue, 30, true);
        itemTexts[i + 1] = (byte) createValueText(v, labelWidth, valueHeight, valueStyleValue);

        if (enabled && selectedIndex == -1) {
            selectedIndex = itemCount;
        }
        itemCount++;
    }

    /**
     * allSelectable overrides the per-item flag. Otherwise the selection must be a valid index.
     */
    private static boolean isSelectionEnabled() {
        if (allSelectable) {
            return true;
        }
        return itemSelectable[itemOffset + selectedIndex];
    }

    /**
     * Wraps from the last item to 0 through nextIndex(-1); an empty list yields 0. With 3 items, 2
     * goes to 0.
     */
    private static int nextIndex(int i) {
        if (itemCount <= 0) {
            return 0;
        }

        if (i + 1 > itemCount - 1) {
            return nextIndex(-1);
        }

        return i + 1;
    }

    /**
     * Wraps from 0 to itemCount - 1 through previousIndex(itemCount).
     */
    private static int previousIndex(int i) {
        if (itemCount <= 0) {
            return 0;
        }

        if (i - 1 < 0) {
            return previousIndex(itemCount);
        }

        return i - 1;
    }

    private static int selectedId() {
        return itemIds[itemOffset + selectedIndex];
    }

    /**
     * Takes back two text slots per item, one label and one value, from textCount and empties the
     * list; itemOffset is kept.
     */
    private static void clearItems() {
        textCount -= itemCount << 1;
        itemCount = 0;
    }

    /**
     * Shift binds looser than plus, so this frees handles 2(itemOffset + i) and the one after.
     * itemCount is not reset here.
     */
    private static void freeItemTexts() {
        for (int i = 0; i < itemCount; i++) {
            freeText(itemTexts[itemOffset + i << 1]);
            freeText(itemTexts[(itemOffset + i << 1) + 1]);
        }
    }

    /**
     * Records which held keys drawList should treat as scrolling: keys 6 or 24 set downPressed,
     * and otherwise keys 1 or 18 set upPressed. Up is handled first and returns, so it wins when
     * both flags are passed. With synchronize, a move starts from the edge of the visible window.
     * Example: firstVisible 4 and visibleCount 3, moving down starts at 6 and lands on 7.
     */
    private static void handleNavigation(boolean up, boolean down, boolean synchronize) {
        upPressed = false;
        downPressed = false;

        if (!((MainCanvas) Game.canvas).isKeyDown((byte) 6) && !((MainCanvas) Game.canvas).isKeyDown((byte) 24)) {
            if (((MainCanvas) Game.canvas).isKeyDown((byte) 1) || ((MainCanvas) Game.canvas).isKeyDown((byte) 18)) {
                upPressed = true;
            }
        }
        else {
            downPressed = true;
        }

        // prev
        if (up) {
            if (synchronize) {
                selectedIndex = firstVisible;
            }
            selectedIndex = previousIndex(selectedIndex);
            return;
        }

        // next
        if (down) {
            if (synchronize) {
                selectedIndex = firstVisible + visibleCount - 1;
            }
            selectedIndex = nextIndex(selectedIndex);
        }
    }

    /**
     * Forwards to drawList with a forced full repaint, vertical centring, a non-fitted highlight
     * and animation on.
     */
    private static void drawMenu(Graphics g, int y, int h, boolean center, boolean forceScroll) {
        drawList(g, y, h, true, true, false, true);
    }

    /**
     * Only sets the redraw flags and reports them; drawList clears them. A selection move needs a
     * partial repaint, or a full one when it leaves the visible window. A changed or unready text
     * in a visible row needs a partial repaint on the selected row and a full one elsewhere.
     */
    private static boolean needsRedraw() {
        if (redrawAll) {
            fullRedraw = true;
        }
        else {
            if (itemCount <= 0) {
                return false;
            }

            if (selectedIndex != lastSelected) {
                partialRedraw = true;

                // scroll if the selection left the visible range
                if (selectedIndex > lastSelected) {
                    if (selectedIndex - firstVisible + 1 > visibleCount) {
                        fullRedraw = true;
                    }
                }
                else if (selectedIndex < firstVisible) {
                    fullRedraw = true;
                }
            }

            // check the visible texts for changes
            for (int i = itemOffset + visibleCount + firstVisible - 1; i >= itemOffset + firstVisible; i--) {
                // Label texts are checked unless the layout is two-column single-line; value texts
                // are checked in every two-column layout.
                if ((!twoColumns || twoColumns && !singleLineValues) && (textDirty[itemTexts[i << 1]] || !textReady[itemTexts[i << 1]])
                        || twoColumns && (textDirty[itemTexts[(i << 1) + 1]] || !textReady[itemTexts[(i << 1) + 1]])) {
                    if (i == selectedIndex) {
                        partialRedraw = true;
                    }
                    else {
                        fullRedraw = true;
                    }
                }
            }
        }

        if (!fullRedraw && !partialRedraw) {
            return false;
        }
        return true;
    }

    /**
     * Clips to the list with a 2-pixel margin. Without a full redraw it narrows further to the
     * rows between the old and new selection. Example with itemHeight 16 and firstVisible 0,
     * moving from row 2 to row 3: s = 32, e = 48, and the clip is 35 pixels tall starting at y +
     * 30.
     */
    private static void clipList(Graphics g, int y, int h, boolean center) {
        g.clipRect(0, y - 2, 176, h + 4);

        if (center) {
            y += h - visibleCount * itemHeight >> 1;
        }

        // only the rows between the old and the new selection
        if (!fullRedraw) {
            int s = (selectedIndex - firstVisible) * itemHeight;
            int e = (lastSelected - firstVisible) * itemHeight;

            if (s > e) {
                int t = s;
                s = e;
                e = t;
            }
            g.clipRect(0, y + s - 2, 176, e - s + itemHeight + 2 + 1);
        }
    }

    /**
     * Paints one frame of the list. The arrows or scroll bar are drawn on every call, but rows
     * only when a redraw flag is set. It then keeps the flags set while the scroll or highlight is
     * still animating, so callers keep calling it each frame.
     */
    private static void drawList(Graphics graphics, int y, int height, boolean forceRedraw, boolean center, boolean fitHighlight, boolean animate) {
        if (itemCount <= 0) {
            return;
        }

        if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        if (forceRedraw) {
            partialRedraw = true;
            fullRedraw = true;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        CharGlyph arrow;
        // Styles 0 and 1 share the same arrow glyph; every other style uses a different sprite.
        if (menuStyle == 0) {
            arrow = Game.sprites[1][0];
        }
        else if (menuStyle == 1) {
            arrow = Game.sprites[1][0];
        }
        else {
            arrow = Game.sprites[0][6];
        }
        short arrowHeight = arrow.defaultHeight;

        // visibleCount is computed once, when it is still 0. If rows do not all fit a one-column
        // list, room for an arrow plus 5 pixels is reserved above and below. Example: height 120,
        // itemHeight 16, arrowHeight 8 and 10 items gives (120 - 26) / 16 = 5 rows.
        if (visibleCount == 0) {
            if ((visibleCount = height / itemHeight) >= itemCount) {
                visibleCount = itemCount;
            }
            else if (!twoColumns) {
                // leave room for the scroll arrows
                visibleCount = (height - (arrowHeight + 5 << 1)) / itemHeight;
            }
        }

        int top = y;
        // Centres the list horizontally on the 176-pixel width.
        int left = 176 - listWidth >> 1;
        int listPixels = visibleCount * itemHeight;

        if (center) {
            y += height - listPixels >> 1;
        }
        int visibleTop = y;

        // not all items fit: show a scroll bar or arrows
        if (visibleCount < itemCount) {
            // Two-column lists shift left by half the bar width so list and bar stay centred
            // together. The bar is drawn with the clip opened, and holding a scroll key forces
            // full repaints.
            if (twoColumns) {
                left -= scrollBarWidth() >> 1;
                resetClip(graphics);
                drawScrollBar(graphics, left + listWidth + scrollBarWidth(), visibleTop, listPixels, itemCount, visibleCount, firstVisible);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                if (downPressed || upPressed) {
                    fullRedraw = true;
                }
            }
            else {
                // Bit 7 of the millisecond clock flips every 128 ms, moving the arrows by one
                // pixel. The top arrow appears only when scrolled down, and the bottom one only
                // while rows remain below.
                arrowBob = (int) System.currentTimeMillis() >> 7 & 1;

                if (firstVisible > 0 && !twoColumns) {
                    drawSprite(graphics, arrow, 88, y - arrowHeight - 5 + arrowBob, 0, 1);
                }
                if (firstVisible + visibleCount != itemCount) {
                    graphics.setClip(0, top, 176, height);
                    drawSprite(graphics, arrow, 88, top + listPixels + (height - listPixels >> 1) + 5 - arrowBob, 1, 17);
                }
            }
        }

        if (!partialRedraw && !fullRedraw) {
            return;
        }

        partialRedraw = false;
        fullRedraw = false;

        int textX;
        if (twoColumns) {
            textX = left + labelIndent;
        }
        else {
            textX = 88;
        }

        // Scrolls just enough to keep the new selection visible. Example: visibleCount 5 and
        // firstVisible 0, moving to row 5 gives 6 > 5, so firstVisible becomes 1.
        if (selectedIndex != lastSelected) {
            if (selectedIndex > lastSelected) {
                if (selectedIndex - firstVisible + 1 > visibleCount) {
                    firstVisible = selectedIndex - visibleCount + 1;
                }
            }
            else if (selectedIndex < firstVisible) {
                firstVisible = selectedIndex;
            }

            // restart the scroll animation from the current position
            scrollCurve[1] = (short) interpolate(scrollTime, scrollCurve);
            // The new target is the top of the first visible row. Putting the middle sample
            // halfway between start and target makes a two-step curve, and scrollTime is reset to
            // 0 so the ease replays.
            scrollCurve[3] = (short) (itemHeight * firstVisible);
            scrollCurve[2] = (short) (scrollCurve[3] + scrollCurve[1] >> 1);
            scrollTime = 0;

            // Only the old value text is deselected; both texts of the new selection are selected
            // when animating.
            deselectText(itemTexts[(itemOffset + lastSelected << 1) + 1]);
            lastSelected = selectedIndex;

            if (animate) {
                selectText(itemTexts[itemOffset + selectedIndex << 1]);
                selectText(itemTexts[(itemOffset + selectedIndex << 1) + 1]);
            }
        }

        // Placed at the selection's target row position, so the highlight sits at its final place
        // while the rows ease underneath.
        int highlightY = y + (selectedIndex - firstVisible) * itemHeight;

        // Frame time accumulates so both curves advance. Under 500 ms the list keeps asking for
        // repaints.
        scrollTime += Game.frameTime;

        if (animate) {
            if (scrollTime < 500) {
                partialRedraw = true;
            }

            // pulse is a factor out of 256. The box height is scaled by it and centred both in the
            // row and on its own middle. Example: itemHeight 16, boxHeight 17 and pulse 128 give
            // scaledHeight 8 and boxY = highlightY - 1 + 4.
            int pulse = interpolate(scrollTime, highlightCurve);
            int outlineColor = 0;
            int boxHeight;
            int boxWidth;
            int fillColor;
            // A fitted highlight takes its height from the selected label's text; the other
            // branches use fixed sizes per style and layout.
            if (fitHighlight && menuStyle != 2) {
                boxHeight = textHeight(itemTexts[itemOffset + selectedIndex << 1]);
                boxWidth = listWidth;
                if (menuStyle == 0) {
                    outlineColor = 0;
                    fillColor = 3881787;
                }
                else {
                    outlineColor = 1006427;
                    fillColor = 14392;
                }
            }
            else if (menuStyle == 0) {
                if (twoColumns) {
                    fillColor = 0;
                    outlineColor = 3881787;
                    boxWidth = listWidth + 6;
                    boxHeight = itemHeight + 6;
                }
                else {
                    fillColor = 3881787;
                    outlineColor = 0;
                    boxWidth = 168;
                    boxHeight = 17;
                }
            }
            else if (twoColumns) {
                fillColor = 0;
                boxHeight = itemHeight + 6;
                boxWidth = listWidth + 6;
            }
            else if (menuStyle == 1) {
                fillColor = 0;
                outlineColor = 1138527;
                boxWidth = 168;
                boxHeight = 17;
            }
            else {
                fillColor = 0;
                outlineColor = 1138527;
                boxWidth = 178;
                boxHeight = 17;
            }

            // the highlight opens from its vertical center
            int scaledHeight = boxHeight * pulse >> 8;
            int boxY = highlightY + ((itemHeight - boxHeight >> 1) + (boxHeight - scaledHeight >> 1));
            // This style draws a panel inside the fill and keeps partialRedraw set, so it repaints
            // every frame.
            if (menuStyle == 2 && twoColumns) {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (listWidth - boxWidth >> 1), boxY, boxWidth, scaledHeight);
                drawPanel(graphics, left, boxY + 3, boxWidth - 6, scaledHeight - 6, 20);
                partialRedraw = true;
            }
            else {
                graphics.setColor(fillColor);
                graphics.fillRect(left + (listWidth - boxWidth >> 1), boxY, boxWidth, scaledHeight);
                graphics.setColor(outlineColor);
                graphics.drawRect(left + (listWidth - boxWidth >> 1), boxY, boxWidth, scaledHeight);
            }
        }

        // Rows are clipped to the visible window and offset by the eased scroll value. Rows fully
        // outside the window are skipped, but rowY still advances for them.
        graphics.clipRect(0, visibleTop, 176, listPixels);
        int scroll = interpolate(scrollTime, scrollCurve);
        int rowY = y - scroll;
        int iconX = left + (labelIndent >> 1);
        int halfItem = itemHeight >> 1;
        int labelOffset = 0;
        // In two-line rows the label sits 4 pixels below the row top, above the value.
        if (twoColumns && !singleLineValues) {
            labelOffset = 4;
        }

        for (int item = 0; item < itemCount; item++) {
            if (rowY + itemHeight > visibleTop && rowY < visibleTop + listPixels) {
                int index;
                int textIndex = (index = itemOffset + item) << 1;
                if (twoColumns) {
                    if (itemIcons[index] >= 0) {
                        drawSprite(graphics, Game.sprites[13][itemIcons[index]], iconX, rowY + halfItem, 0, 3);
                    }

                    int valueY;
                    if (singleLineValues) {
                        valueY = rowY + (itemHeight - textHeight(itemTexts[textIndex + 1]) >> 1);
                    }
                    else {
                        valueY = rowY + (itemHeight - valueHeight);
                    }

                    // The selected row, or any row when not animating, uses the selected text
                    // drawing.
                    if (selectedIndex != item && animate) {
                        drawText(itemTexts[textIndex + 1], graphics, textX, valueY, textAlign, true);
                    }
                    else {
                        drawSelectedText(itemTexts[textIndex + 1], graphics, textX, valueY, textAlign, true);
                    }
                }

                if (selectedIndex != item && animate) {
                    int blinkIndex = 1;
                    if (extraItem) {
                        blinkIndex = 2;
                    }

                    // In screen mode 2 with blinking on, row 1 (row 2 when extraItem is set) is
                    // drawn only while the counter is between 10 and 19. The counter advances on
                    // each draw of that row and wraps at 20, giving 10 draws shown and 10 hidden.
                    if (screenMode == 2 && blinkEnabled && item == blinkIndex) {
                        if (blinkCounter >= 10) {
                            drawText(itemTexts[textIndex], graphics, textX, rowY + labelOffset, textAlign, true);
                        }
                        blinkCounter = ++blinkCounter % 20;
                    }
                    else {
                        drawText(itemTexts[textIndex], graphics, textX, rowY + labelOffset, textAlign, true);
                    }
                }
                else {
                    // The selected label uses style 2, or -1 when the item is not selectable.
                    int style = 2;
                    if (!itemSelectable[itemOffset + item]) {
                        style = -1;
                    }
                    drawHighlightedText(itemTexts[textIndex], graphics, textX, rowY + labelOffset, textAlign, style);
                }
                rowY += itemHeight;
            }
            else {
                rowY += itemHeight;
            }
        }

        // keep redrawing while the list is still scrolling
        if (scrollCurve[3] != scroll) {
            // The repaint request stays set until the eased scroll reaches the target offset.
            fullRedraw = true;
        }
        else {
            fullRedraw = false;
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Clears the move and hint counts, all counters and progress bytes, and the hint and outcome
     * flags, and re-enables all six slots.
     */
    private static void resetProgress() {
        moveCount = 0;
        for (int i = 0; i < counters.length; i++) {
            counters[i] = 0;
        }
        for (int i = 0; i < progressData.length; i++) {
            progressData[i] = 0;
        }
        for (int i = 0; i < 6; i++) {
            slotsEnabled[i] = true;
        }
        hintShown = false;
        solved = false;
        failed = false;
        hintCount = 0;
    }

    /**
     * Record 1 is read first, and it is parsed only when storage is available. Parsing starts at
     * offset 0 and the buffer is dropped afterwards. Success means the parse returned a slot other
     * than -1; otherwise loadedSlot is -1.
     */
    private static boolean loadGame() {
        saveOffset = 0;
        if ((saveData = MainCanvas.readRecord(1)) != null && storageAvailable) {
            loadedSlot = parseSaveData();
            saveData = null;
            if (loadedSlot != -1) {
                return true;
            }
            return false;
        }
        loadedSlot = -1;
        return false;
    }

    /**
     * Needs storage and a successful prepareSave. One buffer of recordSizes[1] bytes, with its
     * first four bytes set to -1, is written to records 1 through 9. The first failed write
     * returns false at once, so later records are not written.
     */
    private static boolean saveGame() {
        if (storageAvailable) {
            if (!prepareSave()) {
                return false;
            }
            saveData = new byte[recordSizes[1]];
            for (int i = 0; i < 4; i++) {
                saveData[i] = -1;
            }
            for (int i = 0; i < 9; i++) {
                if (!((MainCanvas) Game.canvas).writeRecord(i + 1, saveData)) {
                    return false;
                }
            }
            saveData = null;
            return true;
        }
        return false;
    }
}
