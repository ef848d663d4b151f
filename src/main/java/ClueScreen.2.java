/*
 * Draws wrapped text items that appear one character at a time, line by line, with a random letter
 * trailing the visible text. It also draws scroll bars, and scrolls text that overflows its box
 * sideways or up and down as a marquee. Items are added in order through addTextBlockWrapped and
 * setupItem, which wrap the text and fill the item's metrics. Each frame, updateItem advances the
 * reveal from GameEngine.tickStep and a drawItem method paints what changed. All state is static
 * and shared: per-item texts and flags, plus a flat metrics array indexed by item*19. Measuring
 * and drawing routines load the item's glyph slot on the canvas first and reset the glyphs with
 * setGlyphs afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ClueScreen {
  private static boolean initialized = false;
  private static Image barImage;
  private static int cursorPos;
  private static int frameCounter;
  static boolean animating;
  static long lastTime;
  private static int panelHeight2;
  private static final int[] alignmentOrder = new int[] {2, 3, 1, 0, 4, 5};
  private static final int[] buttonXs = new int[] {58, 66, 49, 70, 54, 62, 58};
  private static final int[] buttonYs = new int[] {60, 68, 52, 72, 56, 64, 60};
  /**
   * Scratch buffer that layoutText refills with its String argument on every call before passing
   * it on as a new item's text.
   */
  private static StringBuffer lineBuffer = new StringBuffer();
  /**
   * When set, every drawItemText or needsRedraw call marks its item dirty, forcing a full repaint
   * instead of the incremental one.
   */
  static boolean forceRedraw;
  /**
   * Count of items added so far, and the index the next addTextBlockWrapped call fills;
   * updateAllItems walks items 0 to bufferUsed-1.
   */
  private static int bufferUsed;
  /**
   * Item i owns itemTexts[i], dirtyRegions[i], cellLocked[i] and gaugeMetrics[i*19..i*19+18]. In
   * those slots, 0 is elapsed ticks and 1 is characters drawn on the current line. 2 is characters
   * due, 3 the line length and 4 the reveal line. 5 is the line width, 6 the speed and 7 the pen
   * offset. 9 is window lines, 10 the scroll position and 11 total lines. 12 is the line start, 13
   * to 15 the marquee offset, direction and pause, 16 the glyph slot, 17 the box width and 18 the
   * saved window lines.
   */
  private static StringBuffer[] itemTexts;
  /**
   * Per-item flag: when true the next drawItemText repaints every visible line; when false only
   * the previous and current reveal lines are painted. drawItemText clears it after painting.
   */
  private static boolean[] dirtyRegions;
  /**
   * Per-item flag set by updateItem once the last window line is fully revealed. drawItemText
   * skips a locked, clean item, and scrolling or clearItem unlock it.
   */
  private static boolean[] cellLocked;
  // 19 ints of layout and reveal state per text item
  private static int[] gaugeMetrics;
  /**
   * Scratch buffer drawItemText uses to collect one line, then the characters newly revealed.
   */
  private static StringBuffer lineBuffer2;
  /**
   * Key-held flags set by updateScrollState on each call and read by drawScrollBarFull to pick the
   * pressed arrow art (glyph 1 instead of glyph 0).
   */
  private static boolean upPressed;
  private static boolean downPressed;
  /**
   * Selects the scroll bar style in drawScrollBarFull: 0 draws the bevelled track and capped
   * slider, any other value draws flat filled rectangles.
   */
  private static int screenMode;
  /**
   * Draws a single-line item. When the box width (slot 17) is less than the line width (slot 5),
   * the text is clipped to a one-line strip and, once locked, slides back and forth. Otherwise it
   * is drawn normally. A slot of -1 means the item's own glyph slot.
   */
  private static void drawItemClipped(int cellIndex, Graphics graphics, int x, int y, int alignment, int slot) {
    int itemIndex = cellIndex * 19;
    int savedX = graphics.getClipX();
    int savedY = graphics.getClipY();
    int savedWidth = graphics.getClipWidth();
    int savedHeight = graphics.getClipHeight();
    if (gaugeMetrics[itemIndex + 17] < gaugeMetrics[itemIndex + 5]) {
      // Bit 0 of alignment centres the box on x, so the clip starts half the box width to the
      // left.
      if ((alignment & 1) != 0) {
        x -= gaugeMetrics[itemIndex + 17] >> 1;
      }

      graphics.clipRect(x, y + 4, gaugeMetrics[itemIndex + 17], ((GameCanvas) GameEngine.canvas).getLineHeight());
      if (cellLocked[cellIndex]) {
        // Slot 15 is a pause timer: the offset only moves once it passes 1000, and it is zeroed at
        // each end, so the text rests at both ends.
        gaugeMetrics[itemIndex + 15] += GameEngine.tickStep;
        if (gaugeMetrics[itemIndex + 15] > 1000) {
          if (gaugeMetrics[itemIndex + 14] > 0) {
            // Slot 13 is a 16.16 fixed-point offset; adding tickStep<<10 moves tickStep/64 pixels,
            // so tickStep 32 moves half a pixel.
            gaugeMetrics[itemIndex + 13] += GameEngine.tickStep << 10;
          } else {
            gaugeMetrics[itemIndex + 13] -= GameEngine.tickStep << 10;
          }

          // The direction reverses at either end. Below 0 the offset clamps to 0 and direction
          // becomes +1; past the overflow it clamps and direction becomes -1. A 160 px line in a
          // 100 px box gives a maximum of 60<<16.
          if (gaugeMetrics[itemIndex + 13] < 0) {
            gaugeMetrics[itemIndex + 14] = 1;
            gaugeMetrics[itemIndex + 13] = 0;
            gaugeMetrics[itemIndex + 15] = 0;
          } else {
            int maxVal = gaugeMetrics[itemIndex + 5] - gaugeMetrics[itemIndex + 17] << 16;
            if (gaugeMetrics[itemIndex + 13] > maxVal) {
              gaugeMetrics[itemIndex + 14] = -1;
              gaugeMetrics[itemIndex + 13] = maxVal;
              gaugeMetrics[itemIndex + 15] = 0;
            }
          }
        }

        Sprite[] oldGlyphs = ((GameCanvas) GameEngine.canvas).getGlyphs();
        if (slot == -1) {
          ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[gaugeMetrics[itemIndex + 16]]);
        } else {
          ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[slot]);
        }

        // The offset is brought back to whole pixels with >>16 and subtracted, so the text moves
        // left; alignment 4 draws from the clipped left edge.
        drawMultiLineText(graphics, itemTexts[cellIndex], x - (gaugeMetrics[itemIndex + 13] >> 16), y, 4);
        ((GameCanvas) GameEngine.canvas).setGlyphs(oldGlyphs);
        // Stays dirty so the marquee is repainted every frame.
        dirtyRegions[cellIndex] = true;
      } else {
        // Still revealing: draw normally, left-aligned from the shifted x, inside the one-line
        // clip.
        drawItemWithFlag(cellIndex, graphics, x, y, 4, true, slot);
      }

      // Restore the caller's clip, since clipRect only narrows it.
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    } else {
      drawItemWithFlag(cellIndex, graphics, x, y, alignment, true, slot);
    }

  }

  /**
   * Draws a multi-line item. Once locked, the whole text scrolls up and down through a window of
   * slot 18 lines; unlocked items draw as usual.
   */
  private static void drawItemLayout(int itemIndex, Graphics graphics, int x, int y, int alignment, boolean flag) {
    int slot = -1;
    boolean dirty = true;
    int baseOffset = itemIndex * 19;
    Sprite[] glyphs = ((GameCanvas) GameEngine.canvas).getGlyphs();
    ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[gaugeMetrics[baseOffset + 16]]);
    if (cellLocked[itemIndex]) {
      int lockedOffset = itemIndex * 19;
      // When slot 18 is 0, it takes the window size, the window is widened to the total line count
      // and scrollToEnd reveals everything. syncItemLength later copies slot 18 back into slot 9.
      if (gaugeMetrics[lockedOffset + 18] == 0) {
        gaugeMetrics[lockedOffset + 18] = gaugeMetrics[lockedOffset + 9];
        gaugeMetrics[lockedOffset + 9] = gaugeMetrics[lockedOffset + 11];
        scrollToEnd(itemIndex);
      }

      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      if (gaugeMetrics[baseOffset + 15] > 1000) {
        if (gaugeMetrics[baseOffset + 14] > 0) {
          gaugeMetrics[baseOffset + 13] += GameEngine.tickStep << 10;
        } else {
          gaugeMetrics[baseOffset + 13] -= GameEngine.tickStep << 10;
        }

        if (gaugeMetrics[baseOffset + 13] < 0) {
          gaugeMetrics[baseOffset + 14] = 1;
          gaugeMetrics[baseOffset + 13] = 0;
          gaugeMetrics[baseOffset + 15] = 0;
        } else {
          // The limit is the overflow in pixels: 5 total lines, 2 shown and 12 px lines give
          // (5-2)*12 = 36 px, stored as 36<<16.
          int maxOffset = (gaugeMetrics[baseOffset + 11] - gaugeMetrics[baseOffset + 18]) * ((GameCanvas) GameEngine.canvas).getLineHeight() << 16;
          if (gaugeMetrics[baseOffset + 13] > maxOffset) {
            gaugeMetrics[baseOffset + 14] = -1;
            gaugeMetrics[baseOffset + 13] = maxOffset;
            gaugeMetrics[baseOffset + 15] = 0;
          }
        }
      }

      // Clip to slot 18 lines plus 4 pixels across the full 176-pixel width, then draw the text
      // shifted up by the whole-pixel offset.
      graphics.clipRect(0, y, 176, gaugeMetrics[baseOffset + 18] * ((GameCanvas) GameEngine.canvas).getLineHeight() + 4);
      drawMultiLineText(graphics, itemTexts[itemIndex], x, y - (gaugeMetrics[baseOffset + 13] >> 16), alignment);
      // The pause timer grows after drawing, so the frame after a reversal draws at the clamped
      // end.
      gaugeMetrics[baseOffset + 15] += GameEngine.tickStep;
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
    } else {
      drawItemWithFlag(itemIndex, graphics, x, y, alignment, dirty, slot);
    }

    // While the text has more lines than the window shows, the item stays dirty so the scroll
    // keeps repainting.
    if (gaugeMetrics[baseOffset + 18] < gaugeMetrics[baseOffset + 11]) {
      dirtyRegions[itemIndex] = true;
    }

    ((GameCanvas) GameEngine.canvas).setGlyphs(glyphs);
  }

  /**
   * Resets all 30 item records; bufferUsed is left as it is.
   */
  private static void updateScrollAll() {
    for(int i = 0; i < 30; ++i) {
      resetItem(i);
    }

  }

  /**
   * Clears an item completely: unlocks it, zeroes all 19 metrics (slot, width and line counts
   * included) and empties its text.
   */
  private static void resetItem(int itemIndex) {
    int baseIndex = itemIndex * 19;
    cellLocked[itemIndex] = false;

    for(int i = 0; i < 19; ++i) {
      gaugeMetrics[baseIndex + i] = 0;
    }

    itemTexts[itemIndex].setLength(0);
  }

  /**
   * Restarts an item's reveal from its first line. It keeps the speed, window and total line
   * counts, glyph slot, box width and slot 18. Scroll position, progress and marquee state go back
   * to 0, with direction +1.
   */
  private static void clearItem(int itemIndex) {
    int baseOffset = itemIndex * 19;
    // Must run before the loop: if drawItemLayout widened slot 9 on a locked item, this puts the
    // saved window size back before the reveal restarts.
    syncItemLength(itemIndex);

    int i;
    for(i = 0; i < 19; ++i) {
      if (i != 11 && i != 9 && i != 6 && i != 16 && i != 17 && i != 18) {
        gaugeMetrics[baseOffset + i] = 0;
      }
    }

    gaugeMetrics[baseOffset + 14] = 1;
    cellLocked[itemIndex] = false;
    measureVisibleLine(itemIndex);
  }

  /**
   * Undoes drawItemLayout's swap: for a locked item with a saved window size in slot 18, slot 9
   * gets that size back.
   */
  private static void syncItemLength(int itemIndex) {
    int baseOffset = itemIndex * 19;
    if (gaugeMetrics[baseOffset + 18] != 0 && cellLocked[itemIndex]) {
      gaugeMetrics[baseOffset + 9] = gaugeMetrics[baseOffset + 18];
    }

  }

  /**
   * Adds the text as a new item 176 pixels wide and two lines tall, with speed 15 and glyph slot
   * 0, and returns its index.
   */
  private static int layoutText(String text) {
    lineBuffer.setLength(0);
    lineBuffer.append(text);
    int cellIndex = addTextBlockWrapped(lineBuffer, 176, ((GameCanvas) GameEngine.canvas).getLineHeight() << 1, 0, 15, false);
    return cellIndex;
  }

  /**
   * Adds an item at the default speed of 15 tick units per character.
   */
  private static int addTextBlock(StringBuffer text, int width, int height, int alignment) {
    return addTextBlockAligned(text, width, height, alignment, 15);
  }

  private static int addTextBlockAligned(StringBuffer text, int width, int height, int alignment, int speed) {
    return addTextBlockWrapped(text, width, height, alignment, speed, false);
  }

  /**
   * Fills the next free item, returns its index and advances bufferUsed. The alignment argument
   * lands in setupItem's slot parameter, so it selects the item's glyph slot.
   */
  private static int addTextBlockWrapped(StringBuffer text, int width, int height, int alignment, int speed, boolean flag) {
    setupItem(bufferUsed, text, width, height, speed, alignment, flag);
    return bufferUsed++;
  }

  /**
   * Wraps the text into lines and sets up the reveal. The window holds height/lineHeight lines,
   * capped at the wrapped total: height 50 with 12 px lines gives 4, cut to 3 if the text wraps to
   * 3 lines. With flag set, the text counts as one line and the window is one line.
   */
  private static void setupItem(int itemIndex, StringBuffer text, int width, int height, int speed, int slot, boolean flag) {
    int baseIndex = itemIndex * 19;
    Sprite[] oldSlot = ((GameCanvas) GameEngine.canvas).getGlyphs();
    ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[slot]);
    int lineCount = height / ((GameCanvas) GameEngine.canvas).getLineHeight();
    // resetItem must come first: it zeroes all metrics and empties the text before the new text is
    // copied in.
    resetItem(itemIndex);
    copyBuffer(itemTexts[itemIndex], text);
    if (flag) {
      gaugeMetrics[baseIndex + 14] = 1;
      gaugeMetrics[baseIndex + 13] = 0;
      gaugeMetrics[baseIndex + 15] = 0;
      gaugeMetrics[baseIndex + 11] = 1;
      ((GameCanvas) GameEngine.canvas).getLineHeight();
      lineCount = 1;
    } else {
      gaugeMetrics[baseIndex + 11] = GameEngine.wrapLines(itemTexts[itemIndex], width);
    }

    if (lineCount > gaugeMetrics[baseIndex + 11]) {
      lineCount = gaugeMetrics[baseIndex + 11];
    }

    gaugeMetrics[baseIndex + 9] = lineCount;
    gaugeMetrics[baseIndex + 6] = speed;
    gaugeMetrics[baseIndex + 14] = 1;
    gaugeMetrics[baseIndex + 16] = slot;
    // The box is 4 pixels wider than the wrap width.
    gaugeMetrics[baseIndex + 17] = width + 4;
    gaugeMetrics[baseIndex + 18] = lineCount;
    measureVisibleLine(itemIndex);
    ((GameCanvas) GameEngine.canvas).setGlyphs(oldSlot);
  }

  /**
   * Returns the window height in pixels: slot 18 lines times the line height of the item's own
   * glyph slot.
   */
  private static int getItemHeight(int itemIndex) {
    int baseIndex = itemIndex * 19;
    Sprite[] oldCache = ((GameCanvas) GameEngine.canvas).getGlyphs();
    ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[gaugeMetrics[baseIndex + 16]]);
    int visibleLines = gaugeMetrics[baseIndex + 18];
    int lineHeight = visibleLines * ((GameCanvas) GameEngine.canvas).getLineHeight();
    ((GameCanvas) GameEngine.canvas).setGlyphs(oldCache);
    return lineHeight;
  }

  /**
   * Finds the line whose index is in slot 4. It records the line's start index (slot 12), its
   * character count including a trailing newline (slot 3) and its pixel width without the newline
   * (slot 5). Text ab, newline, cd, newline, with slot 4 = 1, gives start 3, count 3 and the width
   * of cd.
   */
  private static void measureVisibleLine(int itemIndex) {
    int baseIndex = itemIndex * 19;
    Sprite[] oldSlot = ((GameCanvas) GameEngine.canvas).getGlyphs();
    ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[gaugeMetrics[baseIndex + 16]]);
    gaugeMetrics[baseIndex + 3] = 0;
    int visibleCount = 0;
    gaugeMetrics[baseIndex + 12] = 0;
    int firstVisibleChar = -1;
    gaugeMetrics[baseIndex + 5] = 0;

    for(int i = 0; i < itemTexts[itemIndex].length(); ++i) {
      // Characters count only while on the wanted line; the first one seen there gives the start
      // index.
      if (visibleCount == gaugeMetrics[baseIndex + 4]) {
        if (firstVisibleChar == -1) {
          firstVisibleChar = i;
          gaugeMetrics[baseIndex + 12] = firstVisibleChar;
        }

        ++gaugeMetrics[baseIndex + 3];
        if (itemTexts[itemIndex].charAt(i) != '\n') {
          gaugeMetrics[baseIndex + 5] += ((GameCanvas) GameEngine.canvas).measureChar(itemTexts[itemIndex].charAt(i));
        }
      }

      if (itemTexts[itemIndex].charAt(i) == '\n') {
        ++visibleCount;
      }

      // Stop after the wanted line's newline; if the text has fewer lines, all three slots stay 0.
      if (visibleCount > gaugeMetrics[baseIndex + 4]) {
        break;
      }
    }

    ((GameCanvas) GameEngine.canvas).setGlyphs(oldSlot);
  }

  private static void updateAllItems() {
    for(int i = 0; i < bufferUsed; ++i) {
      updateItem(i);
    }

  }

  /**
   * Advances the reveal of an unlocked item by one frame. Slot 0 collects elapsed ticks. Slot 2,
   * the characters due on the current line, is slot 0 divided by the speed, capped at the line
   * length: speed 15 and 45 ticks give 3 characters.
   */
  private static void updateItem(int cellIndex) {
    if (!cellLocked[cellIndex]) {
      int baseOffset = cellIndex * 19;
      Sprite[] oldFontCache = ((GameCanvas) GameEngine.canvas).getGlyphs();
      ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[gaugeMetrics[baseOffset + 16]]);
      // A line is done only when all its characters are due and drawItemText has drawn them, so
      // slot 1 has caught up with slot 2.
      if (gaugeMetrics[baseOffset + 2] >= gaugeMetrics[baseOffset + 3] && gaugeMetrics[baseOffset + 1] == gaugeMetrics[baseOffset + 2]) {
        if (gaugeMetrics[baseOffset + 4] >= gaugeMetrics[baseOffset + 10] + gaugeMetrics[baseOffset + 9] - 1) {
          cellLocked[cellIndex] = true;
          ((GameCanvas) GameEngine.canvas).setGlyphs(oldFontCache);
          return;
        }

        ++gaugeMetrics[baseOffset + 4];
        measureVisibleLine(cellIndex);
        gaugeMetrics[baseOffset] = 0;
        gaugeMetrics[baseOffset + 2] = 0;
        gaugeMetrics[baseOffset + 1] = 0;
        gaugeMetrics[baseOffset + 7] = 0;
      }

      // Texts under 4 characters are shown in full at once.
      if (itemTexts[cellIndex].length() < 4) {
        gaugeMetrics[baseOffset + 2] = itemTexts[cellIndex].length();
        ((GameCanvas) GameEngine.canvas).setGlyphs(oldFontCache);
      } else {
        int targetVisibleChars = gaugeMetrics[baseOffset] / gaugeMetrics[baseOffset + 6];
        gaugeMetrics[baseOffset + 2] = targetVisibleChars;
        if (gaugeMetrics[baseOffset + 2] >= gaugeMetrics[baseOffset + 3]) {
          gaugeMetrics[baseOffset + 2] = gaugeMetrics[baseOffset + 3];
        }

        // Ticks are added after the target is computed, so the first call for a new line reveals
        // nothing.
        gaugeMetrics[baseOffset] += GameEngine.tickStep;
        ((GameCanvas) GameEngine.canvas).setGlyphs(oldFontCache);
      }
    }
  }

  /**
   * Returns the horizontal space the scroll bar takes, or 0 when all lines fit in the window.
   */
  private static int getScrollOffset(int cellIndex) {
    int baseIndex = cellIndex * 19;
    return gaugeMetrics[baseIndex + 11] != gaugeMetrics[baseIndex + 9] ? getScrollbarWidth() : 0;
  }

  /**
   * Width of the first scroll bar glyph plus 4 pixels of margin.
   */
  private static int getScrollbarWidth() {
    return GameEngine.glyphSets[1][0].width + 4;
  }

  /**
   * Draws the item's scroll bar from its total lines, window size and scroll position; nothing is
   * drawn when all lines fit.
   */
  private static void drawItemAt(int cellIndex, Graphics graphics, int x, int y, int height) {
    int baseIndex = cellIndex * 19;
    drawScrollBar(graphics, x, y, height, gaugeMetrics[baseIndex + 11], gaugeMetrics[baseIndex + 9], gaugeMetrics[baseIndex + 10]);
  }

  private static void drawScrollBar(Graphics graphics, int x, int y, int height, int totalLines, int visibleLines, int scrollPos) {
    drawScrollBarFull(graphics, x, y, height, totalLines, visibleLines, scrollPos, false);
  }

  /**
   * Draws arrow glyphs at the top and bottom of a bar placed left of x, then a track and a slider
   * sized in 16.16 fixed point, where each line takes trackHeight/totalLines pixels. A track of 80
   * with 10 lines, 4 visible and scroll 3 gives a slider top of trackY+25 and a height of 33 in
   * style 0.
   */
  private static void drawScrollBarFull(Graphics graphics, int x, int y, int height, int totalLines, int visibleLines, int scrollPos, boolean alwaysDraw) {
    if (totalLines != visibleLines || alwaysDraw) {
      Sprite[] glyphs = GameEngine.glyphSets[1];
      int nowX = x - glyphs[0].getWidth(0);
      if (!upPressed) {
        drawSpriteAligned(graphics, glyphs[0], nowX, y, 0, 16);
      } else {
        drawSpriteAligned(graphics, glyphs[1], nowX, y, 0, 16);
      }

      if (!downPressed) {
        drawSpriteAligned(graphics, glyphs[0], nowX, y + height, 1, 32);
      } else {
        drawSpriteAligned(graphics, glyphs[1], nowX, y + height, 1, 32);
      }

      if (screenMode == 0) {
        // The track spans between the arrows, overlapping each by one pixel: height minus two
        // arrow heights plus 2.
        int trackHeight = height - ((glyphs[0].getHeight(0) << 1) - 2);
        int trackY = y + (glyphs[0].getHeight(0) - 1);
        graphics.setColor(11184810);
        drawVLine(graphics, nowX, trackY, trackY + trackHeight);
        graphics.setColor(6908265);
        drawVLine(graphics, nowX + 1, trackY, trackY + trackHeight);
        graphics.setColor(3947580);
        graphics.drawRect(nowX + 2, trackY, glyphs[0].getWidth(0) - 5, trackHeight - 1);
        graphics.setColor(5789784);
        graphics.fillRect(nowX + 3, trackY + 1, glyphs[0].getWidth(0) - 6, trackHeight - 2);
        graphics.setColor(6908265);
        drawVLine(graphics, nowX + 11, trackY, trackY + trackHeight);
        graphics.setColor(11184810);
        drawVLine(graphics, nowX + 12, trackY, trackY + trackHeight);
        int sliderStep = (trackHeight << 16) / totalLines;
        int sliderY = trackY + (sliderStep * scrollPos >> 16) + 1;
        int sliderHeight = (visibleLines * sliderStep >> 16) + 1;
        int minSliderPx = GameEngine.glyphSets[1][9].getHeight(0) << 1;
        // Cut the slider so it never runs past the bottom of the track.
        if (sliderY + sliderHeight > trackY + trackHeight) {
          sliderHeight = trackY + trackHeight - sliderY;
        }

        boolean sliderEnabled = true;
        // A slider shorter than two end-cap glyphs is drawn as a plain block with no caps.
        if (sliderHeight < minSliderPx) {
          sliderEnabled = false;
        }

        if (!sliderEnabled) {
          graphics.setColor(14737632);
          graphics.fillRect(nowX + 3, sliderY, 7, sliderHeight - 1);
        } else {
          graphics.setColor(16777215);
          graphics.fillRect(nowX + 3, sliderY, 7, sliderHeight - 1);
          graphics.setColor(11776947);
          graphics.drawRect(nowX + 4, sliderY + 1, 4, sliderHeight - 4);
          graphics.setColor(14737632);
          graphics.fillRect(nowX + 5, sliderY + 2, 2, sliderHeight - 6);
          drawSpriteAligned(graphics, GameEngine.glyphSets[1][9], nowX + 3, sliderY, 0, 0);
          drawSpriteAligned(graphics, GameEngine.glyphSets[1][9], nowX + 3, sliderY + sliderHeight - GameEngine.glyphSets[1][9].getHeight(1) - 1, 1, 0);
        }
      } else {
        int trackHeight = height - ((glyphs[0].getHeight(0) << 1) - 2);
        int trackY = y + (glyphs[0].getHeight(0) - 1);
        graphics.setColor(2562315);
        graphics.fillRect(nowX, trackY, glyphs[0].getWidth(0), trackHeight);
        int sliderStep = (trackHeight << 16) / totalLines;
        int sliderY = trackY + (sliderStep * scrollPos >> 16) + 1;
        // This style has no +1, so its slider is one pixel shorter than style 0 for the same
        // numbers.
        int sliderHeight = visibleLines * sliderStep >> 16;
        if (sliderY + sliderHeight > trackY + trackHeight) {
          sliderHeight = trackY + trackHeight - sliderY;
        }

        graphics.setColor(11820803);
        graphics.fillRect(nowX, sliderY, glyphs[0].getWidth(0), sliderHeight - 1);
      }

    }
  }

  /**
   * Sets the dirty flag as given, then draws.
   */
  private static void drawItemWithFlag(int cellIndex, Graphics graphics, int x, int y, int alignment, boolean dirty, int slot) {
    dirtyRegions[cellIndex] = dirty;
    drawItemText(cellIndex, graphics, x, y, alignment, slot);
  }

  /**
   * Always repaints the whole item with its own glyph slot.
   */
  private static void drawItemIfDirty(int cellIndex, Graphics graphics, int x, int y, int alignment, boolean flag) {
    dirtyRegions[cellIndex] = true;
    drawItemText(cellIndex, graphics, x, y, alignment, -1);
  }

  /**
   * Draws with the item's own glyph slot and its current dirty flag.
   */
  private static void drawItemDefault(int cellIndex, Graphics graphics, int x, int y, int alignment) {
    drawItemText(cellIndex, graphics, x, y, alignment, -1);
  }

  /**
   * Paints an item. When dirty, it paints every fully revealed line in the window; otherwise only
   * the line just finished. It then adds the characters revealed since the last call at the pen
   * offset in slot 7, on the current line's row. Clean locked items are skipped, and the dirty
   * flag is cleared at the end.
   */
  private static void drawItemText(int cellIndex, Graphics graphics, int x, int y, int alignment, int slot) {
    if (forceRedraw) {
      dirtyRegions[cellIndex] = true;
    }

    if (!cellLocked[cellIndex] || dirtyRegions[cellIndex]) {
      Sprite[] oldSlot = ((GameCanvas) GameEngine.canvas).getGlyphs();
      int savedX = graphics.getClipX();
      int savedY = graphics.getClipY();
      int savedWidth = graphics.getClipWidth();
      int savedHeight = graphics.getClipHeight();
      int baseIndex = cellIndex * 19;
      int slotId = slot;
      if (slot < 0) {
        slotId = gaugeMetrics[baseIndex + 16];
      }

      ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[slotId]);
      int lineHeight = ((GameCanvas) GameEngine.canvas).getLineHeight();
      // Window height in pixels: visible lines times line height, plus 3.
      int clipHeight = gaugeMetrics[baseIndex + 9] * lineHeight + 4 - 1;
      int clipWidth = x;
      // For centred items the clip starts half the box width left of x. If the current line is
      // wider than the box, drawing switches to left alignment (4) from that edge.
      if ((alignment & 1) != 0) {
        clipWidth = x - (gaugeMetrics[baseIndex + 17] >> 1);
        if (gaugeMetrics[baseIndex + 17] < gaugeMetrics[baseIndex + 5]) {
          x = clipWidth;
          alignment = 4;
        }
      }

      graphics.clipRect(clipWidth, y, gaugeMetrics[baseIndex + 17], clipHeight);
      lineBuffer2.setLength(0);
      int alignX = x;
      int alignY = y;
      int lineCount = 0;
      int lineWidth = 0;
      StringBuffer text;
      // Short texts skip the per-line pass and are drawn whole, only when dirty, shifted up by the
      // scroll position.
      if ((text = itemTexts[cellIndex]).length() < 4) {
        if (dirtyRegions[cellIndex]) {
          if (alignment == 1) {
            x -= gaugeMetrics[baseIndex + 5] >> 1;
          }

          drawMultiLineText(graphics, text, x, y - gaugeMetrics[baseIndex + 10] * lineHeight, 0);
        }
      } else {
        int innerX = graphics.getClipX();
        int innerY = graphics.getClipY();
        int innerWidth = graphics.getClipWidth();
        int innerHeight = graphics.getClipHeight();
        // Once scrolled, narrow the clip to exactly the window rows, starting 3 pixels below y.
        if (gaugeMetrics[baseIndex + 10] > 0) {
          graphics.clipRect(0, y + 4 - 1, 176, gaugeMetrics[baseIndex + 9] * lineHeight);
        }

        // Walk up to the characters of the current line already drawn; each newline ends a line.
        int lastVisibleChar = gaugeMetrics[baseIndex + 12] + gaugeMetrics[baseIndex + 1];

        for(int i = 0; i < lastVisibleChar; ++i) {
          char nowChar = text.charAt(i);
          lineBuffer2.append(nowChar);
          if (nowChar == '\n') {
            int lineShiftLeft = 0;
            if (alignment == 1) {
              lineShiftLeft = lineWidth >> 1;
            }

            int yPos;
            // A finished line is painted only if its scrolled position lies inside the window and
            // either the item is dirty or it is the line just before the reveal line, so clean
            // frames repaint only that one.
            if ((yPos = y - gaugeMetrics[baseIndex + 10] * lineHeight) >= alignY && yPos + lineHeight <= alignY + clipHeight && (dirtyRegions[cellIndex] || lineCount >= gaugeMetrics[baseIndex + 4] - 1)) {
              drawMultiLineText(graphics, lineBuffer2, alignX - lineShiftLeft, yPos, 0);
            }

            y += lineHeight;
            lineWidth = 0;
            ++lineCount;
            lineBuffer2.setLength(0);
          } else {
            lineWidth += ((GameCanvas) GameEngine.canvas).measureChar(nowChar);
          }
        }

        // After the loop the buffer holds the drawn part of the current line; it is repainted when
        // the walk ended on that line.
        if (lineCount == gaugeMetrics[baseIndex + 4] && lineBuffer2.length() != 0) {
          if (alignment == 1) {
            x -= gaugeMetrics[baseIndex + 5] >> 1;
          }

          drawMultiLineText(graphics, lineBuffer2, x, y - gaugeMetrics[baseIndex + 10] * lineHeight, 0);
        }

        lineBuffer2.setLength(0);
        graphics.setClip(innerX, innerY, innerWidth, innerHeight);
      }

      // New characters start at the line's left edge, or half the line width left of x when
      // centred, plus the pen offset in slot 7.
      int drawX = alignX;
      int drawY = alignY;
      if (alignment == 1) {
        drawX = alignX - (gaugeMetrics[baseIndex + 5] >> 1);
      }

      int arandom = 0;

      int calTextWidth;
      // Append the characters that are due (slot 2) but not yet drawn (slot 1), advancing slot 1
      // so updateItem can tell when the line is finished.
      for(calTextWidth = gaugeMetrics[baseIndex + 1]; calTextWidth < gaugeMetrics[baseIndex + 2]; ++calTextWidth) {
        ++gaugeMetrics[baseIndex + 1];
        lineBuffer2.append(text.charAt(gaugeMetrics[baseIndex + 12] + calTextWidth));
      }

      // The width is taken before any random letter is added, so the pen advances only by real
      // characters.
      arandom = ((GameCanvas) GameEngine.canvas).measureText(lineBuffer2);
      // while the line is still being revealed, a random letter trails the visible text
      if (lineBuffer2.length() > 0 && calTextWidth < gaugeMetrics[baseIndex + 3] - 1 && lineBuffer2.charAt(lineBuffer2.length() - 1) != '\n' && lineBuffer2.charAt(lineBuffer2.length() - 1) != '.') {
        // The trailing letter comes from the uppercase range when the glyph slot allows it,
        // otherwise from the lowercase range.
        if (GameEngine.isUpperAllowed(slotId)) {
          lineBuffer2.append((char)randomRange(65, 90));
        } else {
          lineBuffer2.append((char)randomRange(97, 122));
        }
      }

      // The row is the reveal line minus the scroll position, counted in line heights below the
      // item top.
      drawMultiLineText(graphics, lineBuffer2, drawX + gaugeMetrics[baseIndex + 7], drawY + (gaugeMetrics[baseIndex + 4] - gaugeMetrics[baseIndex + 10]) * ((GameCanvas) GameEngine.canvas).getLineHeight(), 0);
      gaugeMetrics[baseIndex + 7] += arandom;
      graphics.setClip(savedX, savedY, savedWidth, savedHeight);
      ((GameCanvas) GameEngine.canvas).setGlyphs(oldSlot);
      dirtyRegions[cellIndex] = false;
    }
  }

  /**
   * Same dirty rule as drawItemText, without drawing.
   */
  private static boolean needsRedraw(int cellIndex) {
    if (forceRedraw) {
      dirtyRegions[cellIndex] = true;
    }

    return !cellLocked[cellIndex] || dirtyRegions[cellIndex];
  }

  /**
   * Narrows the clip to the item's box. When the item is clean, it narrows further to the reveal
   * row, two line heights plus 4 tall, which is all an incremental draw paints.
   */
  private static void clipToItem(Graphics graphics, int cellIndex, int x, int y, int alignment) {
    int baseIndex = cellIndex * 19;
    int width = gaugeMetrics[baseIndex + 17];
    int slot = gaugeMetrics[baseIndex + 16];
    ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.slotIds[slot]);
    int lineHeight = ((GameCanvas) GameEngine.canvas).getLineHeight();
    Sprite[] oldSlot = ((GameCanvas) GameEngine.canvas).getGlyphs();
    int clipHeight = gaugeMetrics[baseIndex + 9] * lineHeight + 4 - 1;
    if ((alignment & 1) != 0) {
      x -= gaugeMetrics[baseIndex + 17] >> 1;
    }

    graphics.clipRect(x, y, width, clipHeight);
    if (!dirtyRegions[cellIndex]) {
      graphics.clipRect(x, y + (gaugeMetrics[baseIndex + 4] - gaugeMetrics[baseIndex + 10]) * lineHeight, width, (lineHeight << 1) + 4);
    }

    ((GameCanvas) GameEngine.canvas).setGlyphs(oldSlot);
  }

  /**
   * Records arrow-key state for the scroll bar and applies a scroll: sub moves the window down one
   * line and add moves it up one. Scrolling down makes the new bottom line type out again.
   */
  private static void updateScrollState(int cellIndex, boolean add, boolean sub) {
    upPressed = downPressed = false;
    if (((GameCanvas) GameEngine.canvas).isPressed((byte) 6) || ((GameCanvas) GameEngine.canvas).isPressed((byte) 24)) {
      downPressed = true;
    }

    if (((GameCanvas) GameEngine.canvas).isPressed((byte) 1) || ((GameCanvas) GameEngine.canvas).isPressed((byte) 18)) {
      upPressed = true;
    }

    int baseIndex = cellIndex * 19;
    if (sub) {
      // Only when lines remain below the window: the reveal line becomes the new bottom row, is
      // re-measured and has its progress reset.
      if (gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] < gaugeMetrics[baseIndex + 11]) {
        ++gaugeMetrics[baseIndex + 10];
        dirtyRegions[cellIndex] = true;
        gaugeMetrics[baseIndex + 4] = gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] - 1;
        measureVisibleLine(cellIndex);
        gaugeMetrics[baseIndex] = 0;
        gaugeMetrics[baseIndex + 2] = 0;
        gaugeMetrics[baseIndex + 1] = 0;
        gaugeMetrics[baseIndex + 7] = 0;
        cellLocked[cellIndex] = false;
      } else {
        // Already at the bottom: finish revealing every line at once.
        scrollToEnd(cellIndex);
      }
    }

    if (add && gaugeMetrics[baseIndex + 10] > 0) {
      --gaugeMetrics[baseIndex + 10];
      dirtyRegions[cellIndex] = true;
    }

    // Any scroll repaints the whole window and unlocks the item.
    if (add || sub) {
      dirtyRegions[cellIndex] = true;
      cellLocked[cellIndex] = false;
    }

  }

  /**
   * Jumps the reveal to the last window row, marking each line it passes as fully due. It then
   * sets a large tick total so updateItem reveals the final line in full. The item is left dirty
   * and unlocked, so the next draw repaints everything and updateItem can lock it.
   */
  private static void scrollToEnd(int cellIndex) {
    int baseIndex = cellIndex * 19;

    while(gaugeMetrics[baseIndex + 4] < gaugeMetrics[baseIndex + 10] + gaugeMetrics[baseIndex + 9] - 1) {
      ++gaugeMetrics[baseIndex + 4];
      measureVisibleLine(cellIndex);
      gaugeMetrics[baseIndex] = 0;
      gaugeMetrics[baseIndex + 2] = gaugeMetrics[baseIndex + 3];
      gaugeMetrics[baseIndex + 1] = 0;
      gaugeMetrics[baseIndex + 7] = 0;
    }

    gaugeMetrics[baseIndex] = 16777215;
    updateItem(cellIndex);
    dirtyRegions[cellIndex] = true;
    cellLocked[cellIndex] = false;
  }

}
