/*
 * Draws the menu, dialog, pager, choice-list, loading-bar and score screens for a 176-pixel-wide
 * display, picking the routine in paint from the state value nextState and otherwise handing
 * painting to GameCanvas.paintGame. Panels grow open and shrink closed. Each frame
 * GameCanvas.frameDelta is added to fadeLevel, alphaTable maps it through fadeCurve to a level
 * that tops out at 255, and a panel height is scaled by level >> 8. Contents are drawn only when
 * the level has reached 255 and the panel is not closing. The shared flags fullRedraw,
 * clearPending and fadeReset tie frames together. Dialog contents live in layout as four ints per
 * slot, chosen by currentSlot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MenuScreen {
    private static boolean initialized = false;
    private static Image splashImage;
    private static int cursorX;
    private static int cursorY;
    static boolean needsRepaint;
    static long lastTick;
    private static final int headerHeight;
    /**
     * Lowest y used for footer text and the height of the choice list; with a screen height of 208
     * this is 208 - 45 - 35 = 128.
     */
    private static final int bottomY = GameCanvas.screenHeight - 45 - 35;
    /**
     * Tallest a dialog may grow: screenHeight * 600 / 1024, about 58.6 percent, so 208 gives
     * 124800 >> 10 = 121.
     */
    private static final int maxDialogHeight = GameCanvas.screenHeight * 600 >> 10;
    /**
     * Height of the list area in state 47, which starts at y 50 and stops 20 pixels above the
     * bottom edge.
     */
    private static final int listAreaHeight = GameCanvas.screenHeight - 50 - 20;
    private static final int[] menuOrder = {2, 3, 1, 0, 4, 5};
    private static final int[] offsetTable = {52, 51, 51, 50, 50, 49, 50, 49, 48, 48, 47, 46, 47};
    private static final int[] frameIds = {83, 82, 81, 80, 79, 78, 77, 76, 75};
    private static final int[] textIds = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
            3077, 3075};
    private static int scoreBonus = 0;
    /**
     * Scratch buffers that are reused across calls and emptied with setLength(0) before each fill.
     */
    private static StringBuffer sbText = new StringBuffer();
    private static StringBuffer sbParserBuffer1 = new StringBuffer();
    private static StringBuffer sbDialogText = new StringBuffer();
    /**
     * Picks the drawing branch in paint; values missing from the switch draw nothing.
     */
    private static int nextState;
    private static int pendingState;
    private static int stateArg;
    /**
     * Set when a panel must be painted whole; the opening routines clear it once contents have
     * been drawn at full size.
     */
    static boolean fullRedraw;
    /**
     * When set, only the bottom 20-pixel strip is repainted under a clip; paint clears it after
     * every handled state.
     */
    private static boolean clearPending;
    static boolean fadeReset;
    /**
     * Animation clock fed to alphaTable; 0 restarts an opening, and 16777215 is written to jump
     * straight to the end.
     */
    private static int fadeLevel;
    private static int dialogFlag;
    private static boolean[] dirtyRegions;
    private static boolean[] itemDrawn;
    private static boolean promptVisible;
    public static boolean transitioning;
    private static int firstSlot;
    private static int currentSlot;
    /**
     * Four ints per slot starting at currentSlot * 4: total height, text height, text item id and
     * bar area height.
     */
    private static int[] layout;
    private static final int[] defaultLayoutA;
    private static final int[] defaultLayoutB;
    private static final int[] altRowsPrimary;
    private static final int[] altRowsSecondary;
    private static int[] activeLayout;
    private static int[] activeLayoutB;
    private static int labelRowY;
    private static int hoverItem;
    private static int descRowY;
    private static int fallbackItem;
    private static int elapsed;
    private static int elapsedLocked;
    private static int panelHeight;
    private static int maxRowWidth;
    private static int textWidth;
    private static int footerSlot;
    private static int scrollOffset;
    private static int blinkCounter;
    private static boolean music;
    private static boolean showAltPanel;
    private static boolean showProgressBar;
    private static final int scoreBoxHeight;
    private static final int scoreBoxY;
    static boolean backgroundDirty;
    private static boolean listMode;
    private static int hallOfFame;
    private static boolean reverseTransition;
    private static boolean blankScreen;
    private static int transitionTime;
    private static final short[] fadeCurve;
    private static int baseOffset;
    private static int barHeight;
    private static int layoutOffset;
    private static GameCanvas canvas;
    private static int[] itemSlots;
    private static boolean altPanelColor;
    private static int transitionFlags;
    private static int scoreBase;

    /**
     * Shows text in dialog slot 1 using the alternate row layouts and the narrow 146-pixel panel.
     * Titles come from lookupText(99, 5) and (99, 4). The text is copied into sbDialogText, so the
     * caller's String is not kept.
     */
    private static void showMessage(String text, int subtitleArg, int titleArg) {
        currentSlot = 1;
        activeLayout = altRowsPrimary;
        activeLayoutB = altRowsSecondary;
        sbDialogText.setLength(0);
        sbDialogText.append(text);
        drawDialog(sbDialogText, lookupText(99, 5), lookupText(99, 4), titleArg, subtitleArg, true);
    }

    /**
     * Measures and registers a dialog in the current slot. activeLayout is pushed before the
     * contents are built and activeLayoutB after them; restoreLayout pops them in the reverse
     * order. A null layout falls back to the default pair. Setting fullRedraw and zeroing
     * fadeLevel makes drawSlide replay the opening animation over a freshly painted panel.
     */
    private static void drawDialog(StringBuffer dialogText, String title, String subtitle, int titleArg, int subtitleArg, boolean narrow) {
        if (activeLayout == null) {
            activeLayout = defaultLayoutA;
        }
        if (activeLayoutB == null) {
            activeLayoutB = defaultLayoutB;
        }
        fullRedraw = true;
        pushLayout(activeLayout);
        layoutOffset += baseOffset;

        // Slot 1 uses indexes 4 to 7 of layout.
        int slotOffset = currentSlot << 2;
        // The panel width passed to initLayout shrinks to 146 for narrow dialogs, but the body
        // text always wraps at 146 minus the scrollbar width.
        int panelWidth = 176;
        if (narrow) {
            panelWidth = 146;
        }
        initLayout(panelWidth, 16, false, false, 0, 0, 0, 0, 0);
        if (title != null) {
            addLine(title, titleArg);
        }
        if (subtitle != null) {
            addLine(subtitle, subtitleArg);
        }

        // barArea is the space reserved below the text, and drawSlide later paints the selection
        // rows into it.
        int barArea = barHeight * baseOffset;
        ((BitmapFont) GameCanvas.display).setGlyphs(GameCanvas.map[0]);
        int lineHeight = ((BitmapFont) GameCanvas.display).getLineHeight();
        int textHeight;
        int totalHeight;
        // Height is wrapped line count times line height plus barArea plus 17 pixels of padding.
        // With 10 lines of 12 pixels, a 20-pixel bar and a 121 limit, 120 + 20 + 17 = 157 is too
        // tall, so the text clips to (121 - 20 - 17) / 12 = 7 lines, and 84 + 20 + 17 = 121.
        if ((totalHeight = (textHeight = GameCanvas.wrapText(dialogText, 146 - getScrollbarWidth()) * lineHeight) + barArea + 17) > maxDialogHeight) {
            // Clip the text to whole lines so the dialog fits the maximum height
            totalHeight = (textHeight = (maxDialogHeight - barArea - 17) / lineHeight * lineHeight) + barArea + 17;
        }

        // Each slot row holds: total height, text height, text item, bar area height
        layout[slotOffset + 1] = textHeight;
        layout[slotOffset] = totalHeight;
        layout[slotOffset + 3] = barArea;
        // The text item is built after the clipping above, so it receives the possibly reduced
        // text height.
        layout[slotOffset + 2] = addTextBlock(dialogText, 146 - getScrollbarWidth(), layout[slotOffset + 1], 0);
        fadeLevel = 0;
        pushLayout(activeLayoutB);
    }

    /**
     * Undoes drawDialog: pops the layouts in reverse push order, drops the items, lowers
     * dialogFlag and rewinds the animation.
     */
    private static void restoreLayout() {
        popLayout(activeLayoutB);
        clearItems();
        dialogFlag--;
        popLayout(activeLayout);
        fadeLevel = 0;
    }

    /**
     * Returns true once the curve level has reached 255. Otherwise it moves fadeLevel to the same
     * end value fadeReset uses and returns false for this call.
     */
    private static boolean isFadedOut() {
        if (alphaTable(fadeLevel, fadeCurve) < 255) {
            fadeLevel = 16777215;
            return false;
        }
        return true;
    }

    private static void drawAnimatedBar(boolean isReversed, boolean isUIFade) {
        updateScrollState(layout[(currentSlot << 2) + 2], isReversed, isUIFade);
    }

    /**
     * A hallOfFame value other than 0 or 1 draws a full-width band with lines on its top and
     * bottom edges. Value 0 draws a grey box when highlighted and a red one otherwise. Value 1
     * keeps the default colours when highlighted and turns blue otherwise. Boxes are inset 10
     * pixels and are 156 wide.
     */
    private static void drawPanel(Graphics g0, int y, int height, boolean highlighted) {
        if (hallOfFame != 0 && hallOfFame != 1) {
            g0.setColor(0x1018);
            g0.fillRect(0, y, 176, height);
            g0.setColor(0x26BFBF);
            g0.drawLine(0, y, 176, y);
            g0.drawLine(0, y + height, 176, y + height);
            return;
        }
        int fillColor = 0x171D;
        int borderColor = 0x26BFBF;
        if (hallOfFame == 0) {
            if (highlighted) {
                fillColor = 0xC8C8C8;
                borderColor = 0x585858;
            } else {
                fillColor = 0xFF0000;
                borderColor = 0xD00000;
            }
        } else if (!highlighted) {
            fillColor = 0xFF;
            borderColor = 0xD0;
        }
        g0.setColor(fillColor);
        g0.fillRect(10, y, 156, height);
        g0.setColor(borderColor);
        g0.drawRect(10, y, 156, height);
    }

    /**
     * Draws the current dialog slot growing open, or shrinking when revert is set, centred
     * vertically. With fullHeight 121 and level 128, animY = 121 * 128 >> 8 = 60; on a 208-pixel
     * screen the top is (208 - 60) >> 1 = 74, because subtraction binds before the shift.
     */
    private static void drawSlide(Graphics g0, boolean revert, boolean highlighted) {
        fadeLevel += GameCanvas.frameDelta;
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        // While fully open, items are unloaded and the text item is updated on every frame.
        if (alphaTable(fadeLevel, fadeCurve) == 255) {
            unloadItems();
            updateItem(layout[(currentSlot << 2) + 2]);
        }

        int slot = currentSlot << 2;
        int fullHeight = layout[slot];
        int animLevel = alphaTable(fadeLevel, fadeCurve);
        int animY = fullHeight * animLevel >> 8;
        if (revert) {
            animY = fullHeight - animY;
        }
        // Panels shorter than 5 pixels are skipped entirely, so the first and last frames draw
        // nothing.
        if (animY < 5) {
            return;
        }
        int yOffset = GameCanvas.screenHeight - animY >> 1;

        // fullRedraw stays set from drawDialog until the contents appear, so the panel is
        // repainted on every opening frame and on every closing frame.
        if (fullRedraw || revert) {
            drawPanel(g0, yOffset, animY, highlighted);
        }
        if (animLevel >= 255 && !revert) {
            int textItem;
            // Only a dirty text item is repainted. The clip is limited to its area, the panel is
            // repainted beneath it, and the x is (176 - offset / 2) / 2.
            if (needsRedraw(textItem = layout[slot + 2])) {
                clipToItem(g0, textItem, 176 - (getScrollOffset(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                drawPanel(g0, yOffset, animY, highlighted);
                drawItemDefault(textItem, g0, 176 - (getScrollOffset(layout[slot + 2]) >> 1) >> 1, yOffset + 7, 1);
                clipToScreen(g0);
            }
            // Passes the stored, possibly clipped, text height as the visible height.
            drawItemAt(layout[slot + 2], g0, 161, yOffset + 7, layout[slot + 1]);

            // The selection rows sit in the barArea strip whose bottom edge is 5 pixels above the
            // panel's bottom edge.
            if (isRepaintNeeded()) {
                int h = layout[slot + 3];
                int selectionY = yOffset + animY - h - 5;

                clipToSelection(g0, selectionY, h, true);
                drawPanel(g0, yOffset, animY, highlighted);
                paintItems(g0, yOffset + animY - h - 5, h, true, true, true, true);
                clipToScreen(g0);
            }
            fullRedraw = false;
        }
    }

    /**
     * Draws a black loading panel of height panelHeight with a progress bar. When a label row
     * exists, the bar moves below it by the label height plus 5. Unlike drawPager, it advances
     * fadeLevel itself.
     */
    private static void drawBar(Graphics g0, boolean revert) {
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        int dt = GameCanvas.frameDelta;
        fadeLevel += dt;
        int barTop = 2;
        if (labelRowY >= 0) {
            barTop = 2 + (getItemHeight(labelRowY) + 5);
        }

        int animLevel = alphaTable(fadeLevel, fadeCurve);
        int animY = panelHeight * animLevel >> 8;
        if (revert) {
            animY = panelHeight - animY;
        }
        int yOffset = GameCanvas.screenHeight - animY >> 1;

        if (animY > 5) {
            int borderColor = 0x484848;

            g0.setColor(0);
            g0.fillRect(10, yOffset, 156, animY);
            g0.setColor(borderColor);
            g0.drawRect(10, yOffset, 156, animY);
        }

        if (animLevel >= 255 && !revert) {
            elapsed += dt;
            // elapsedLocked advances only when no hover item is set or the hover item has already
            // been drawn.
            if (hoverItem < 0 || itemDrawn[hoverItem]) {
                elapsedLocked += dt;
            }
            // The bar fills over 4000 time units
            int fillWidth = elapsed * 144 / 4000;
            // done is set once elapsed passes 4000; for example, elapsed 2000 gives 2000 * 144 /
            // 4000 = 72 pixels.
            int done = 0;
            if (fillWidth > 144) {
                fillWidth = 144;
                done = 1;
            }

            if (labelRowY >= 0) {
                drawItemIfDirty(labelRowY, g0, 88, yOffset + 2, 1, true);
            }

            // Text below the bar changes with time: descRowY at first, fallbackItem after 2000
            // units, and hoverItem once the bar is full.
            if (hoverItem >= 0) {
                int shownItem = descRowY;
                if (done != 0) {
                    shownItem = hoverItem;
                } else if (elapsed > 2000) {
                    shownItem = fallbackItem;
                }

                // Centres the shown item vertically within a row of maxRowWidth pixels, 14 pixels
                // below the bar top.
                drawItemIfDirty(shownItem, g0, 88, yOffset + barTop + 12 + 2 + (maxRowWidth - getItemHeight(shownItem) >> 1), 1, true);
                updateItem(shownItem);
            }

            // A 146-pixel white frame at x 15 holds a red fill inset by one pixel. The 144-pixel
            // limit ends the fill at 160, inside the frame's right edge at 161.
            g0.setColor(0xFFFFFF);
            g0.fillRect(15, yOffset + barTop, 146, 12);
            g0.setColor(0xA01A1A);
            g0.fillRect(16, yOffset + barTop + 1, fillWidth, 10);
            updateItem(labelRowY);
        }
        // Keeps fullRedraw set on every closing frame and clears it after an opening frame.
        fullRedraw = revert;
    }

    /**
     * Prepares pager contents: a wrapped text block at the top and a status block at bottomY.
     * Their item ids are kept in firstSlot and footerSlot for drawPager, and fadeLevel is rewound
     * so the pager opens from zero.
     */
    private static void setupText(StringBuffer text, StringBuffer status) {
        setChoices(-1, 2);
        dialogFlag = 0;
        resetAllItems();
        fadeLevel = 0;
        textWidth = 156 - getScrollbarWidth();
        firstSlot = addTextBlockWrapped(text, textWidth, 0, 0, 30, true);
        footerSlot = addTextBlock(status, textWidth, bottomY, 0);
        fullRedraw = true;
    }

    /**
     * Items are updated only once the panel is fully open. The clock is advanced after the check,
     * so updates start on the frame after the level reaches 255.
     */
    private static void advanceAnimation() {
        if (alphaTable(fadeLevel, fadeCurve) == 255) {
            updateAllItems();
        }

        fadeLevel += GameCanvas.frameDelta;
    }

    /**
     * Draws the pager panel between y 9 and 25 pixels above the bottom, centred within that span.
     * It never advances fadeLevel itself. With a 208-pixel screen, maxHeight is 174; level 128
     * gives 87 pixels, so yOffset = 9 + 43 = 52.
     */
    private static void drawPager(Graphics graphics, boolean reverse) {
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }

        int maxHeight = GameCanvas.screenHeight - 9 - 25;
        int animLevel = alphaTable(fadeLevel, fadeCurve);
        int animHeight = maxHeight * animLevel >> 8;

        if (reverse) {
            animHeight = maxHeight - animHeight;
        }

        int yOffset = 9 + (maxHeight - animHeight >> 1);

        if (fullRedraw || clearPending || reverse) {
            drawBackground(graphics, false);
        }
        // The panel is repainted on every frame until the opening finishes.
        if (fullRedraw || reverse || animLevel < 255) {
            drawPanel(graphics, yOffset, animHeight);
        }
        if (animLevel >= 255 && !reverse) {
            // A full redraw paints a fresh panel over the items, so both are marked dirty and
            // drawn again below.
            if (fullRedraw) {
                dirtyRegions[firstSlot] = true;
                dirtyRegions[footerSlot] = true;
            }
            if (needsRedraw(firstSlot)) {
                clipToItem(graphics, firstSlot, 88, 20, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(firstSlot, graphics, 88, 20, 1);
            }

            if (needsRedraw(footerSlot)) {
                clipToScreen(graphics);
                clipToItem(graphics, footerSlot, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
                drawPanel(graphics, yOffset, animHeight);
                drawItemDefault(footerSlot, graphics, 176 - (getScrollbarWidth() >> 1) >> 1, 45, 1);
            }
            clipToScreen(graphics);
            // The footer is drawn from x 172, y 45, with bottomY as its last argument.
            drawItemAt(footerSlot, graphics, 172, 45, bottomY);

            fullRedraw = false;
        }
    }

    /**
     * Paints the scrolling grid background, the splash image and the blinking prompt. When animate
     * is false and clearPending is set, the clip limits drawing to the bottom 20-pixel strip. Only
     * animated calls with no pending clear advance scrollOffset.
     */
    private static void drawBackground(Graphics g0, boolean animate) {
        if (!animate && clearPending) {
            g0.setClip(0, GameCanvas.screenHeight - 16 - 4, 176, 20);
        }
        if (animate && !clearPending) {
            scrollOffset += GameCanvas.frameDelta;
        }
        // The grid moves one pixel per 32 clock units and repeats every 20 pixels; scrollOffset
        // 1000 gives (1000 >> 5) % 20 = 11.
        int gridOffset = (scrollOffset >> 5) % 20;

        drawTiled(g0, 0, 0, 176, GameCanvas.screenHeight, GameCanvas.glyphRows[12][0]);
        g0.setColor(0x042F2F);
        for (int i = gridOffset; i < 176; i += 20) {
            g0.drawLine(i, 0, i, GameCanvas.screenHeight);
        }
        for (int i = gridOffset; i < GameCanvas.screenHeight; i += 20) {
            g0.drawLine(0, i, 176, i);
        }
        drawChoices(g0);

        // The splash image is loaded lazily. If loading throws, the stack trace is printed, the
        // field stays null and the next call tries again.
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, centring the image on x 88 with its top at
        // y 21.
        g0.drawImage(splashImage, 88, 21, 17);

        if (nextState == 2 && promptVisible) {
            clipToScreen(g0);
            ((BitmapFont) GameCanvas.display).setGlyphs(GameCanvas.map[0]);
            // The prompt blinks: shown for half of each 20-step cycle
            if (blinkCounter >= 10) {
                drawAlignedText(g0, lookupText(0, 179), 88, 10, 17);
            }

            // The pre-increment runs before the modulo, so the counter cycles 0 to 19 and the
            // prompt is visible on ten frames out of every twenty.
            blinkCounter = ++blinkCounter % 20;
        }

        if (animate) {
            // Animated calls also paint the list rows from y 80, stopping 30 pixels above the
            // bottom edge.
            paintList(g0, 80, GameCanvas.screenHeight - 80 - 30, true, true);
            unloadItems();
        }

        clipToScreen(g0);
    }

    /**
     * Like drawPager, but it advances fadeLevel itself and draws clue rows and a list. The
     * background is painted only while opening. The music flag forces the panel to be repainted.
     */
    private static void drawChoices(Graphics g0, boolean revert) {
        int maxHeight = GameCanvas.screenHeight - 9 - 25;

        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }

        int animLevel = alphaTable(fadeLevel += GameCanvas.frameDelta, fadeCurve);
        int animHeight = maxHeight * animLevel >> 8;

        if (revert) {
            animHeight = maxHeight - animHeight;
        }

        if ((fullRedraw || clearPending) && !revert) {
            drawBackground(g0, false);
        }
        if (fullRedraw || music || revert) {
            drawPanel(g0, 9 + (maxHeight - animHeight >> 1), animHeight);
            ((BitmapFont) GameCanvas.display).setGlyphs(GameCanvas.map[0]);
        }

        if (animLevel >= 255 && !revert) {
            if (needsRedraw(firstSlot)) {
                clipToItem(g0, firstSlot, 88, 20, 1);
                drawPanel(g0, 9 + (maxHeight - animHeight >> 1), animHeight);
                drawClueRow(firstSlot, g0, 88, 20, 1);
                clipToScreen(g0);
            }
            if (isRepaintNeeded()) {
                // The list occupies y 45 with height bottomY, repainted under a clip only when
                // isRepaintNeeded reports a change.
                clipToSelection(g0, 45, bottomY, true);
                drawPanel(g0, 9 + (maxHeight - animHeight >> 1), animHeight);
                paintList(g0, 45, bottomY, true, true);
                clipToScreen(g0);
            }
            updateAllItems();
            fullRedraw = false;
        }
    }

    /**
     * Clears the screen to black; when only a pending clear is outstanding, the bottom 20-pixel
     * strip is cleared.
     */
    private static void drawBackdrop(Graphics graphics) {
        if (!fullRedraw && clearPending) {
            graphics.setClip(0, GameCanvas.screenHeight - 16 - 4, 176, 20);
        }
        fillScreen(graphics, 0);
    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, GameCanvas.screenHeight);
    }

    /**
     * Menu states are drawn only when GameCanvas allows painting and no transition is running. Odd
     * pairs share routines: one value opens a panel and another closes it, as 7 and 13 do for
     * slides, 4 and 14 for the pager, and 6 and 15 for choices. The fall-through call to paintGame
     * always happens while transitioning; when painting is refused otherwise, it is skipped only
     * for states -123 and 124.
     */
    static void paint(Graphics g0) {
        if (GameCanvas.canPaint() && !transitioning) {
            switch (nextState) {
                case -50:
                    clipToScreen(g0);
                    blankScreen = false;
                    break;
                case 2:
                case 5:
                case 18:
                    drawBackground(g0, true);
                    break;
                case 4:
                case 8:
                case 9:
                    drawPager(g0, false);
                    break;
                case 6:
                    drawChoices(g0, false);
                    break;
                case 7:
                case 27:
                    if (fullRedraw || clearPending) {
                        drawBackground(g0, false);
                    }
                    drawSlide(g0, false, true);
                    break;
                case 13:
                    drawBackground(g0, false);
                    drawSlide(g0, true, true);
                    break;
                case 14:
                    drawPager(g0, true);
                    break;
                case 15:
                    drawBackground(g0, false);
                    drawChoices(g0, true);
                    break;
                case 23:
                case 25:
                    if (fullRedraw) {
                        drawBackground(g0, false);
                    }
                    drawSlide(g0, false, true);
                    break;
                case 24:
                case 26:
                    drawBackground(g0, false);
                    drawSlide(g0, true, true);
                    break;
                // Three rows are used, and row 2 is centred in listAreaHeight. On a full redraw
                // all three are marked dirty; otherwise only the bottom strip is cleared.
                case 47: {
                    if (fullRedraw || clearPending) {
                        if (fullRedraw) {
                            dirtyRegions[0] = true;
                            dirtyRegions[1] = true;
                            dirtyRegions[2] = true;
                        } else {
                            g0.setClip(0, GameCanvas.screenHeight - 16 - 4, 176, 20);
                        }
                        drawBackdrop(g0);
                        clipToScreen(g0);
                    }
                    drawChoices(g0);
                    // Rows 0 and 1 sit 40 and 25 pixels above row 2's top.
                    int rowY = 50 + (listAreaHeight - getItemHeight(2) >> 1);
                    if (!itemDrawn[0] || dirtyRegions[0] || fullRedraw) {
                        clipToItem(g0, 0, 88, rowY - 40, 1);
                        drawBackdrop(g0);
                        drawClueRow(0, g0, 88, rowY - 40, 1);
                        clipToScreen(g0);
                    }
                    if (!itemDrawn[1] || dirtyRegions[1] || fullRedraw) {
                        clipToItem(g0, 1, 88, rowY - 25, 1);
                        drawBackdrop(g0);
                        drawClueRow(1, g0, 88, rowY - 25, 1);
                        clipToScreen(g0);
                    }
                    if (!itemDrawn[2] || dirtyRegions[2] || fullRedraw) {
                        clipToItem(g0, 2, 176 - (getScrollOffset(2) >> 1) >> 1, rowY, 1);
                        drawBackdrop(g0);
                        drawItemDefault(2, g0, 176 - (getScrollOffset(2) >> 1) >> 1, rowY, 1);
                        clipToScreen(g0);
                    }
                    drawItemAt(2, g0, 172, 50, GameCanvas.screenHeight - 50 - 20);
                    updateAllItems();
                    clearPending = false;
                    fullRedraw = false;
                    break;
                }
                case 50:
                    drawScene(g0);
                    fullRedraw = false;
                    break;
                // An overlay drawn on top of the scene. When field 4 of transitionFlags equals 2
                // and blankScreen is set, a black screen replaces the scene. The overlay is an
                // alternate panel, the progress bar or a slide, checked in that order.
                case 52:
                    if (backgroundDirty || fullRedraw) {
                        if (getField(transitionFlags, 4) == 2 && blankScreen) {
                            g0.setColor(0);
                            g0.fillRect(0, 0, 176, GameCanvas.screenHeight);
                        } else {
                            drawScene(g0);
                        }
                    }
                    if (showAltPanel) {
                        drawAltPanel(g0, false);
                    } else if (showProgressBar) {
                        drawBar(g0, false);
                    } else {
                        drawSlide(g0, false, !altPanelColor);
                    }
                    if (backgroundDirty) {
                        backgroundDirty = false;
                    }
                    break;
                case 53:
                    if (getField(transitionFlags, 4) == 2 && blankScreen) {
                        g0.setColor(0);
                        g0.fillRect(0, 0, 176, GameCanvas.screenHeight);
                    } else {
                        drawScene(g0);
                    }
                    if (showAltPanel) {
                        drawAltPanel(g0, true);
                    } else if (showProgressBar) {
                        drawBar(g0, true);
                    } else {
                        drawSlide(g0, true, true);
                    }
                    // After closing, these flags make the next state repaint the scene and all
                    // panels whole.
                    backgroundDirty = true;
                    fullRedraw = true;
                    listMode = true;
                    break;
                case 54:
                case 58:
                    drawGameLayer(g0, 2);
                    drawSlide(g0, false, true);
                    break;
                case 70:
                    setChoices(-1, -1);
                    if (!reverseTransition) {
                        updateTransition();
                        drawScene(g0);
                        // The opening transition runs on transitionTime, while the reverse runs on
                        // 850 - transitionTime, so the same drawing plays backwards.
                        drawTransition(g0, 88, GameCanvas.screenHeight >> 1, 176, GameCanvas.screenHeight, transitionTime);
                        break;
                    }
                    updateTransition();
                    drawScene(g0);
                    drawTransition(g0, 88, GameCanvas.screenHeight >> 1, 176, GameCanvas.screenHeight, 850 - transitionTime);
                    break;
                case 81: {
                    g0.setClip(0, 0, 176, GameCanvas.screenHeight);
                    g0.setColor(0);
                    // Black 3-pixel bands cover the top and bottom edges.
                    g0.fillRect(0, 0, 176, 3);
                    g0.fillRect(0, GameCanvas.screenHeight - 3, 176, 3);
                    clipToScreen(g0);
                    if (clearPending) {
                        drawGameLayer(g0, 2);
                    }
                    int listHeight = GameCanvas.screenHeight - 30 - 35;
                    if (itemSlots != null) {
                        // When score slots exist, the list shrinks to leave room for the score box
                        // and a 5-pixel gap.
                        listHeight -= 5 + scoreBoxHeight;
                    }
                    if (isRepaintNeeded()) {
                        if (!fullRedraw) {
                            clipToSelection(g0, 30, listHeight, true);
                            listMode = true;
                        }
                        drawGameLayer(g0, 2);
                        clipToScreen(g0);
                    }
                    paintList(g0, 30, listHeight, true, true);
                    if (fullRedraw) {
                        if (itemSlots != null) {
                            if (hallOfFame == 1) {
                                drawFrameRect(g0, 10, scoreBoxY, 156, scoreBoxHeight, 0x26BFBF);
                            } else {
                                g0.setColor(0xFFFFFF);
                                g0.drawRect(10, scoreBoxY, 156, scoreBoxHeight);
                            }
                            ((BitmapFont) GameCanvas.display).setGlyphs(GameCanvas.map[0]);
                            sbParserBuffer1.setLength(0);
                            sbParserBuffer1.append(lookupText(1, 19));
                            sbParserBuffer1.append(getStringPriority("score", 2) + scoreBonus);
                            sbParserBuffer1.append("\n");
                            GameCanvas.appendLabel(sbParserBuffer1, lookupText(99, 14), scoreBase + 1);
                            sbParserBuffer1.append("\n");
                            sbParserBuffer1.append(lookupText(1, 20));
                            // Fixed-point percentage of scoreBase out of 8: scoreBase 3 gives
                            // (3072 / 8) * 100 >> 10 = 37.
                            sbParserBuffer1.append((scoreBase << 10) / 8 * 100 >> 10);
                            sbParserBuffer1.append("%");
                            // The three text lines are centred vertically in the score box.
                            int textHeight = ((BitmapFont) GameCanvas.display).getLineHeight() * 3;
                            drawMultiLineText(g0, sbParserBuffer1, 88, scoreBoxY + (scoreBoxHeight - textHeight >> 1), 1);
                        }
                        fullRedraw = false;
                    }
                    break;
                }
                case 82:
                case 84:
                case 85:
                    clipToScreen(g0);
                    if (clearPending) {
                        drawGameLayer(g0, 2);
                    }
                    if (isRepaintNeeded()) {
                        // The list starts at y 50. Its repaint marks the title row dirty, so the
                        // title is drawn again on top at y 30.
                        int listHeight = GameCanvas.screenHeight - 50 - 35;
                        if (!fullRedraw) {
                            clipToSelection(g0, 50, listHeight, false);
                        }
                        listMode = true;
                        drawGameLayer(g0, 2);
                        paintItems(g0, 50, listHeight, true, false, false, false);
                        clipToScreen(g0);
                        dirtyRegions[firstSlot] = true;
                    }
                    if (needsRedraw(firstSlot)) {
                        clipToItem(g0, firstSlot, 88, 30, 1);
                        listMode = true;
                        drawGameLayer(g0, 2);
                        drawItemIfDirty(firstSlot, g0, 88, 30, 1, true);
                    }
                    fullRedraw = false;
                    break;
                case 90:
                    clipToScreen(g0);
                    if (fullRedraw) {
                        drawGameLayer(g0, 2);
                    }
                    drawSlide(g0, false, true);
                    break;
                case 91:
                    drawSlide(g0, true, true);
                    break;
                case 120:
                case 121:
                case 126:
                    if (fullRedraw || clearPending) {
                        drawBackdrop(g0);
                        drawChoices(g0);
                    }
                    drawSlide(g0, false, true);
                    break;
                case 122:
                    drawBackdrop(g0);
                    drawSlide(g0, true, true);
                    fullRedraw = true;
                    break;
                case 123:
                case 124:
                case 125:
                    if (fullRedraw || clearPending) {
                        // Full-screen colour card with a centred sprite: state 123 uses red and
                        // sprite 0, while 124 and 125 use black with sprites 1 and 2.
                        SpriteFrame sprite = GameCanvas.glyphRows[9][0];
                        int color = 0xFF2D00;
                        switch (nextState) {
                            case 124:
                                sprite = GameCanvas.glyphRows[9][1];
                                color = 0;
                                break;
                            case 125:
                                sprite = GameCanvas.glyphRows[9][2];
                                color = 0;
                                break;
                            default:
                                break;
                        }
                        fillScreen(g0, color);
                        drawSpriteAligned(g0, sprite, 88, GameCanvas.screenHeight >> 1, 0, 3);
                        fullRedraw = false;
                    }
                    // The clock keeps running while the card is shown, even though nothing here is
                    // animated.
                    fadeLevel += GameCanvas.frameDelta;
                    break;
                case 180:
                case 182:
                    if (fullRedraw) {
                        drawBackdrop(g0);
                    }
                    drawSlide(g0, false, true);
                    drawChoices(g0);
                    break;
                case 183:
                    drawBackdrop(g0);
                    drawSlide(g0, true, true);
                    break;
                default:
                    break;
            }
            // Any handled state consumes the pending clear, so the bottom-strip repaint happens
            // only once.
            if (clearPending) {
                clearPending = false;
            }
            return;
        }
        if (nextState != -123 && nextState != 124 || transitioning) {
            GameCanvas.paintGame(g0);
        }
    }
}
