/*
 * Draws one frame of several timed puzzle games onto a MIDP Graphics, picking the layout from
 * gameType and what to show from gameState. All data comes from static fields that other code
 * updates; paintScreen mostly only reads them, but it clears redrawAll and backgroundInvalid once
 * it has done a full repaint, and for one game it drops expired entries from workData. A set
 * backgroundInvalid forces redrawAll, which in turn sets screenDirty, so the background and panel
 * frames are repainted before the content that changes each frame. Each game shows drawLoading
 * until GameEngine reports its resources loaded, uses drawResult on its finishing or failed
 * states, and calls drawOverlay when gameState is 50.
 */
import javax.microedition.lcdui.Graphics;

final class ClueScreen {

    static boolean active = false;
    private static boolean started = false;
    private static int counter;
    private static int phase;
    /**
     * Computed once, when the class is initialised, from GameEngine.screenHeight at that moment,
     * minus 45 and 35.
     */
    private static final int PLAY_AREA_HEIGHT = GameEngine.screenHeight - 45 - 35;
    private static final int[] STEP_TABLE = {2, 2, 2, 3, 6, 4, 5, 7};
    private static StringBuffer textBuffer = new StringBuffer();
    /**
     * Set whenever a paint starts with redrawAll set; nothing in paintScreen clears it.
     */
    static boolean screenDirty;
    /**
     * When set, the next paint turns into a full redraw; it is cleared only after drawBackground
     * has run.
     */
    private static boolean backgroundInvalid;
    private static StringBuffer numberBuffer;
    private static int gameState;
    /**
     * Requests the full repaint of background and frames. Each branch clears it after painting, so
     * the next frame draws only the parts that change.
     */
    static boolean redrawAll;
    private static int tick;
    private static int gameType;
    private static int timeLeft;
    private static int timeLimit;
    private static int hintDelay;
    private static GameEngine renderer;
    private static TiledBackground background;
    private static TiledBackground foreground;
    private static int gridWidth;
    private static int gridHeight;
    /**
     * Layout depends on the game: slot values from index 10 and marks from 20; guess rows of five
     * bytes from index 5; piece sprite/transform pairs from 49; or clue lists from cluesOffset.
     */
    private static final byte[] gameData;
    /**
     * Also per game: line segments from index 120, piece pixel positions as x/y pairs, or a list
     * of floating numbers headed by a count in element 0.
     */
    private static final int[] workData;
    private static boolean markerVisible;
    /**
     * Cell coordinates; they are drawn at markerX << 4, so one cell is 16 pixels.
     */
    private static int markerX;
    private static int markerY;
    private static int playerX;
    private static int playerY;
    private static int pieceCount;
    private static int effectAnim;
    private static int effectFrame;
    private static int effectX;
    private static int effectY;
    private static boolean effectActive;
    /**
     * Read as cameraX << 4 >> 14, so only the low 28 bits count and the value acts as 10
     * fractional bits.
     */
    private static int cameraX;
    private static int cameraY;
    private static int heroX;
    private static int heroY;
    private static boolean heroTransformed;
    private static int hintType;
    private static int hintFrame;
    private static final int[] PEG_COLORS;
    private static int colorCount;
    private static int rowCount;
    private static int pegCount;
    private static int selectedColor;
    /**
     * Fixed point, 14 fractional bits, added to the y of the lowest guess row so that rows scroll.
     */
    private static int scrollOffset;
    private static boolean footerDirty;
    private static boolean altLabel;
    private static int lineCount;
    private static int slotCount;
    private static int progress;
    private static int progressMax;
    private static int cursorSlot;
    private static boolean buttonPressed;
    private static int cluesOffset;
    private static int cursorX;
    private static int cursorY;
    private static int columnOffset;
    private static int rowOffset;

    // Positions stored in fixed point carry 14 fractional bits.
    static void paintScreen(Graphics g) {
        // This must come before the redrawAll test so that an invalid background also marks the
        // screen dirty.
        if (backgroundInvalid) {
            redrawAll = true;
        }
        if (redrawAll) {
            screenDirty = true;
        }
        // Each branch ends the method whether it breaks or returns, since the switch is the last
        // statement. An unknown gameType draws nothing.
        switch (gameType) {
            case 0:
            case 6:
            case 9:
                {
                    if (!GameEngine.resourcesLoaded()) {
                        drawLoading(g);
                        break;
                    }
                    // States 0 to 2 draw nothing in this layout once loading is done.
                    if (gameState > 2) {
                        // In the finishing states 11 and 51 the board is repainted only on a full
                        // redraw, so the result view sits over a frozen board.
                        boolean finishing = gameState == 11 || gameState == 51;
                        if (!finishing || redrawAll) {
                            // Cells are 12 pixels square; a 10 by 8 grid gives a 120 by 96 board.
                            int width = gridWidth * 12;
                            int height = gridHeight * 12;
                            // Board plus 15 and 31 pixels of extra space plus 2 for the frame; for
                            // 8 rows, 96 + 48 = 144.
                            int panelHeight = height + 15 + 31 + 2;
                            // Subtraction binds tighter than >>, so this centres the panel between
                            // 19-pixel bands at top and bottom: with screenHeight 208 and
                            // panelHeight 144, (208 - 144 - 38) >> 1 = 13, and 13 + 19 = 32.
                            int top = (GameEngine.screenHeight - panelHeight - 19 - 19 >> 1) + 19;
                            if (redrawAll) {
                                drawBackground(g, -1);
                                backgroundInvalid = false;
                                int border = 0;
                                // Types 6 and 9 get a frame one pixel wider and taller.
                                if (gameType == 6 || gameType == 9) {
                                    border = 1;
                                }
                                drawFrame(g, (176 - width >> 1) - 1, top + 5, width + 2 + border, height + 2 + border, 665898, 1329740);
                            } else {
                                redrawAll = false;
                            }
                            // Moves the origin to the board's top-left cell, using 176 as the
                            // screen width; the clip keeps tiles and lines inside the board.
                            g.translate(176 - width >> 1, top + 5 + 1);
                            g.clipRect(0, 0, width, height);
                            background.paint(g);
                            // The time is cast to int before the shift, so pulse runs 0 to 255 and
                            // wraps every 512 ms. It is repeated into all three channels and ANDed
                            // with the base colour; pulse 0x80 gives 0x808000.
                            int pulse = (int) System.currentTimeMillis() >> 1 & 0xff;
                            g.setColor(0xffb034 & (pulse << 8 | pulse << 16 | pulse));
                            // Each segment takes four ints, so lineCount segments cover lineCount
                            // << 2 entries.
                            int lineEnd = lineCount << 2;
                            // Line segments are stored from index 120 on, four coordinates each.
                            for (int n = 0; n < lineEnd; n += 4) {
                                g.drawLine(workData[n + 120], workData[n + 120 + 1], workData[n + 120 + 2],
                                        workData[n + 120 + 3]);
                            }
                            foreground.paint(g);
                            GameEngine.spriteSets[3][0].draw(g, playerX >> 14, playerY >> 14, 0);
                            // Translating by minus the current offset restores the origin whatever
                            // translations came before.
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // Undoes the clipRect set for the board so the time bar and result can
                            // draw outside it.
                            resetClip(g);
                            // The bar sits 5 + 31 pixels above the panel's bottom; its last
                            // argument is true only in state 4.
                            drawTimeBar(g, top + panelHeight - 5 - 31, 166, timeLeft, gameState == 4);
                            redrawAll = false;
                        }
                        // State 12 is the failed outcome; both it and the finishing states hand
                        // over to drawResult and skip the overlay.
                        boolean failed = gameState == 12;
                        if (finishing || failed) {
                            drawResult(g, failed);
                            break;
                        }
                        if (gameState == 50) {
                            drawOverlay(g);
                        }
                    }
                    return;
                }
            case 1:
                {
                    if (!GameEngine.resourcesLoaded()) {
                        drawLoading(g);
                        break;
                    }
                    // State 100, like states 0 to 2, draws nothing here.
                    if (gameState != 100 && gameState > 2) {
                        boolean finishing = gameState == 21 || gameState == 51;
                        if (!finishing || redrawAll) {
                            // Toggles every 128 ticks; it drives the slot flashing and the
                            // one-pixel bob of the marker sprites.
                            int blink = tick >> 7 & 1;
                            Sprite[] sprites = GameEngine.spriteSets[2];
                            // Stacks sprite 18's height, a 40-pixel slot row, 45 pixels for the
                            // mark strip, a 4-pixel gap and the button sprite's height.
                            int panelHeight = 45 + sprites[18].height + 40 + 4 + sprites[16].height;
                            short slotWidth = sprites[11].width;
                            short panelWidth = sprites[18].width;
                            int left = 176 - panelWidth >> 1;
                            // Centres between the 19-pixel bands while keeping a further 31 pixels
                            // free below for the time bar.
                            int top = 19 + (GameEngine.screenHeight - panelHeight - 31 - 19 - 19 >> 1);
                            int slotsY = top + sprites[18].height + 1;
                            // Marks go below the 40-pixel slot row, after a 1-pixel line and a
                            // 4-pixel gap.
                            int marksY = slotsY + 40 + 1 + 4;
                            // State 22 also repaints the background on every frame, not only on a
                            // full redraw.
                            if (redrawAll || gameState == 22) {
                                drawBackground(g, -1);
                                backgroundInvalid = false;
                                drawFrame(g, left - 4, top - 4, panelWidth + 8, panelHeight + 8, 665898, 1329740);
                                g.setColor(1329740);
                                g.fillRect(left, slotsY + 40 + 1, panelWidth, 45);
                                drawFrame(g, 35, marksY, 106, 15, 468005, 687479);
                                ((GameRenderer) GameEngine.instance).setFont(GameEngine.fonts[5]);
                                ((GameRenderer) GameEngine.instance).drawString(g, getString(0, 114), 35, marksY + 15, 0);
                            }
                            sprites[18].draw(g, left, top, 0);
                            drawFrame(g, left, slotsY, panelWidth, 40, 0, 1263690);
                            // Centres the slot row; four slots of 20 pixels start at (176 - 80) >>
                            // 1 = 48.
                            int slotX = 176 - slotCount * slotWidth >> 1;
                            // The cursor is drawn first, so the slot sprites drawn after it land
                            // on top.
                            sprites[11].draw(g, slotX + cursorSlot * slotWidth, slotsY, 0);
                            for (int slot = 0; slot < slotCount; slot++) {
                                // In state 99 every slot shows sprite 10 on alternate blink
                                // phases.
                                if (gameState == 99 && blink == 0) {
                                    sprites[10].draw(g, slotX, slotsY, 0);
                                } else {
                                    // The slot value in gameData[10 + slot] is used directly as
                                    // the sprite index.
                                    sprites[0 + gameData[slot + 10]].draw(g, slotX, slotsY, 0);
                                }
                                // A mark of 3 or more shows sprite 15. Lower marks show sprite 14,
                                // plus sprite 13 bobbing up for mark 1 or sprite 12 bobbing down
                                // for mark 0, unless the slot holds 10.
                                byte mark = gameData[slot + 20];
                                if (mark >= 3) {
                                    sprites[15].draw(g, slotX, marksY, 0);
                                } else {
                                    sprites[14].draw(g, slotX, marksY, 0);
                                    if (gameData[slot + 10] != 10) {
                                        if (mark == 1) {
                                            sprites[13].draw(g, slotX, top - blink, 0);
                                        } else if (mark == 0) {
                                            sprites[12].draw(g, slotX, top + blink, 0);
                                        }
                                    }
                                }
                                slotX += slotWidth;
                            }
                            int barY = marksY + 15 + 10 + 4;
                            g.setColor(0);
                            g.fillRect(35, barY, 106, 8);
                            g.setColor(14835534);
                            // Bar segment width in 16.16 fixed point.
                            int segmentWidth = 6750208 / progressMax;
                            g.fillRect(37, barY + 2, (segmentWidth * progress >> 16) - 1, 4);
                            g.setColor(0);
                            // 2293760 is x = 35 in 16.16 form. Dividers run from the last segment
                            // boundary back toward the start and exclude it; for progressMax 4
                            // they fall at x = 112, 86 and 60.
                            for (int dividerX = 2293760 + (progressMax - 1) * segmentWidth; dividerX > 2293760; dividerX -= segmentWidth) {
                                g.drawLine(dividerX >> 16, barY, dividerX >> 16, barY + 8 - 1);
                            }
                            int buttonY = barY + 8 + 4 + 2;
                            int buttonX = left;
                            if (buttonPressed) {
                                sprites[17].draw(g, buttonX, buttonY, 0);
                            } else {
                                sprites[16].draw(g, buttonX, buttonY, 0);
                            }
                            ((GameRenderer) GameEngine.instance).setFont(GameEngine.fonts[5]);
                            ((GameRenderer) GameEngine.instance).drawString(g, getString(0, 113), 88, buttonY - 1, 1);
                            drawTimeBar(g, top + panelHeight + 8, panelWidth + 8, timeLeft, false);
                        }
                        // Cleared even when a finishing state skipped the repaint, so drawResult
                        // runs over the last full frame.
                        redrawAll = false;
                        boolean failed = gameState == 22;
                        if (!finishing && !failed) {
                            if (gameState == 50) {
                                drawOverlay(g);
                            }
                            return;
                        }
                        drawResult(g, failed);
                    }
                    break;
                }
            case 2:
            case 8:
                {
                    // State 0 shows the loading screen just as unloaded resources do.
                    if (GameEngine.resourcesLoaded() && gameState != 0) {
                        // State 11 draws nothing at all, not even the loading screen.
                        if (gameState > 2 && gameState != 11) {
                            boolean finishing = gameState == 13 || gameState == 51;
                            if (!finishing || redrawAll) {
                                if (redrawAll) {
                                    // A full redraw wipes the footer area too, so the footer must
                                    // be repainted in the same frame.
                                    footerDirty = true;
                                    redrawAll = false;
                                    drawBackground(g, -1);
                                    backgroundInvalid = false;
                                    drawPanel(g, 13, 27, 149, 117, 1329740, 665898, 1259836);
                                    drawPanel(g, 19, 33, 137, 82, 1329740, 0, 1259836);
                                    ((GameRenderer) renderer).setFont(GameEngine.fonts[5]);
                                    ((GameRenderer) renderer).drawString(g, getString(0, 78), 27, 38, 0);
                                    ((GameRenderer) renderer).drawString(g, getString(0, 79), 110, 38, 0);
                                }
                                if (footerDirty) {
                                    footerDirty = false;
                                    drawPanel(g, 13, 147, 149, 31, 1329740, 0, 1259836);
                                    ((GameRenderer) renderer).setFont(GameEngine.fonts[5]);
                                    String label;
                                    // Game type 2 and type 8 use different label strings, each
                                    // with an alternate chosen by altLabel.
                                    if (gameType == 2) {
                                        if (altLabel) {
                                            label = getString(0, 80);
                                        } else {
                                            label = getString(0, 82);
                                        }
                                    } else if (altLabel) {
                                        label = getString(0, 163);
                                    } else {
                                        label = getString(0, 164);
                                    }
                                    drawLabel(g, label, 18, 150);
                                    drawLabel(g, getString(0, 81), 90, 150);
                                    numberBuffer.setLength(0);
                                    // Shows 11 - rowCount, capped at 10, padded to two digits with
                                    // a trailing dot: rowCount 3 gives "08." and rowCount 0 gives
                                    // "10.".
                                    int remaining = 10 - rowCount + 1;
                                    if (remaining > 10) {
                                        remaining = 10;
                                    }
                                    if (remaining < 10) {
                                        numberBuffer.append('0');
                                    }
                                    numberBuffer.append(remaining);
                                    numberBuffer.append('.');
                                    ((GameRenderer) renderer).setFont(GameEngine.fonts[6]);
                                    drawText(g, numberBuffer, 125, 153, 0);
                                }
                                // The lowest row starts at y 99 plus the scroll in whole pixels.
                                // Rows go upward 15 pixels each and are clipped to y 54 to 114.
                                int rowY = 99 + (scrollOffset >> 14);
                                g.setClip(0, 54, 176, 60);
                                // Stops after ten rows or once a row's bottom is above y 34. Rows
                                // starting below 114 are skipped but still move rowY.
                                for (int row = 0; row < 10 && rowY + 15 >= 34; row++, rowY -= 15) {
                                    if (rowY <= 114) {
                                        g.setColor(0);
                                        g.fillRect(20, rowY, 135, 15);
                                        for (int peg = 0; peg < 4; peg++) {
                                            int pegX = 20 + peg * 22 + 8;
                                            drawBox(g, pegX - 2, rowY + 3 - 2, 18, 11, 687479, 0, 412230);
                                            g.setColor(273193);
                                            g.fillRect(pegX, rowY + 3, 14, 7);
                                            int markX = 20 + peg * 8 + 98;
                                            drawBox(g, markX - 2, rowY + 4 - 2, 9, 9, 687479, 0, 412230);
                                            g.setColor(273193);
                                            g.fillRect(markX, rowY + 4, 5, 5);
                                        }
                                        // Row r's data starts at (r + 1) * 5, so bytes 0 to 4 hold
                                        // no row.
                                        if (row < rowCount) {
                                            // Each row holds four pegs and a score byte: high nibble exact hits, low nibble color hits.
                                            byte score = gameData[(row + 1) * 5 + 4];
                                            int filled;
                                            // The row being entered shows only the pegCount pegs
                                            // placed so far, and its score stays hidden until all
                                            // four are placed.
                                            if (row == rowCount - 1) {
                                                if (pegCount != 4) {
                                                    score = 0;
                                                }
                                                filled = pegCount;
                                            } else {
                                                filled = 4;
                                            }
                                            for (int peg = 0; peg < filled; peg++) {
                                                g.setColor(PEG_COLORS[gameData[(row + 1) * 5 + peg]]);
                                                g.fillRect(20 + peg * 22 + 8, rowY + 3, 14, 7);
                                            }
                                            // A score of 0x21 gives two exact marks and then one
                                            // colour mark.
                                            int colorHits = score & 0xf;
                                            int exactHits = score >> 4 & 0xf;
                                            int markY = rowY + 4;
                                            int markX = 118;
                                            // Exact marks are drawn first, then colour marks; the
                                            // loop ends early once both counts run out.
                                            for (int mark = 0; mark < 4; mark++) {
                                                if (exactHits != 0) {
                                                    g.setColor(7861324);
                                                    g.fillRect(markX, markY, 5, 5);
                                                    exactHits--;
                                                } else {
                                                    if (colorHits == 0) {
                                                        break;
                                                    }
                                                    g.setColor(14232854);
                                                    g.fillRect(markX, markY, 5, 5);
                                                    colorHits--;
                                                }
                                                markX += 8;
                                            }
                                        }
                                    }
                                }
                                resetClip(g);
                                // Buttons are spaced 23 pixels apart and centred; six colours
                                // start at (176 - 138 + 1) >> 1 = 19.
                                int paletteX = 176 - colorCount * 23 + 1 >> 1;
                                for (int color = 0; color < colorCount; color++) {
                                    int buttonX = paletteX + color * 23;
                                    if (color == selectedColor) {
                                        drawPanel(g, buttonX, 118, 22, 22, 1297859, 485218, 485218);
                                    } else {
                                        drawPanel(g, buttonX, 118, 22, 22, 687479, 18250, 18250);
                                    }
                                    drawBox(g, buttonX + 2, 120, 18, 11, 687479, 0, 412230);
                                    g.setColor(PEG_COLORS[color]);
                                    g.fillRect(buttonX + 2 + 2, 122, 14, 7);
                                }
                            }
                            // State 14 is failure; 13 and 51 are the finishing states handled
                            // above.
                            boolean failed = gameState == 14;
                            if (!finishing && !failed) {
                                if (gameState == 50) {
                                    drawOverlay(g);
                                }
                                return;
                            }
                            drawResult(g, failed);
                        }
                        break;
                    }
                    drawLoading(g);
                    break;
                }
            case 3:
            case 7:
                {
                    if (!GameEngine.resourcesLoaded()) {
                        drawLoading(g);
                        // Returning here has the same effect as break, since nothing follows the
                        // switch.
                        return;
                    }
                    if (gameState > 2 && gameState != 100) {
                        boolean finishing = gameState == 21 || gameState == 51;
                        if (!finishing || redrawAll) {
                            // The panel is a fixed 158 pixels high, holding a 114-pixel square
                            // board frame.
                            int top = (GameEngine.screenHeight - 158 - 19 - 19 >> 1) + 19;
                            if (redrawAll || gameState == 22) {
                                drawBackground(g, -1);
                                backgroundInvalid = false;
                                drawFrame(g, 31, top + 5 - 1, 114, 114, 665898, 1329740);
                            }
                            g.translate(32, top + 5);
                            background.paint(g);
                            // The effect animation is drawn while effectActive is set, or always
                            // when more than one piece is present.
                            if (effectActive || pieceCount > 1) {
                                ((GameRenderer) renderer).drawAnimation(g, GameEngine.spriteSets[4], effectAnim, effectX, effectY, effectFrame);
                            }
                            Sprite[] pieces = GameEngine.spriteSets[3];
                            // Piece p takes its sprite index from gameData[49 + 2p], its transform
                            // from the next byte and its pixel position from workData[2p] and
                            // workData[2p + 1]; these are plain pixels, not fixed point.
                            for (int piece = 0; piece < pieceCount; piece++) {
                                pieces[gameData[49 + (piece << 1)]]
                                        .draw(g, workData[piece << 1], workData[(piece << 1) + 1], gameData[49 + (piece << 1) + 1]);
                            }
                            Sprite[] sprites = GameEngine.spriteSets[2];
                            sprites[0].draw(g, playerX >> 14, playerY >> 14, 0);
                            if (markerVisible) {
                                sprites[1].draw(g, markerX << 4, markerY << 4, 0);
                            }
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            // The time bar is highlighted only in state 16.
                            drawTimeBar(g, top + 158 - 5 - 31, 114, timeLeft, gameState == 16);
                            redrawAll = false;
                        }
                        boolean failed = gameState == 22;
                        if (!finishing && !failed) {
                            if (gameState == 50) {
                                drawOverlay(g);
                            }
                            break;
                        }
                        drawResult(g, failed);
                        return;
                    }
                    return;
                }
            case 4:
                {
                    if (GameEngine.resourcesLoaded() && gameState != 0) {
                        // States 8 and 51 finish. State 9 is failure and also forces the
                        // background to repaint on every frame.
                        boolean finishing = gameState == 8 || gameState == 51;
                        if ((!finishing || redrawAll) && gameState > 2) {
                            if (redrawAll || gameState == 9) {
                                redrawAll = false;
                                drawBackground(g, -1);
                                backgroundInvalid = false;
                                drawBox(g, 14, 29, 147, 142, 1329740, -1, 1259836);
                            }
                            // With no tile map the method returns here, skipping drawResult and
                            // drawOverlay for this frame.
                            if (background == null) {
                                return;
                            }
                            // The 145 by 140 viewport is clamped to a map of 16-pixel tiles; a
                            // width of 12 tiles (192 pixels) limits viewX to 47. The upper clamp
                            // comes last, so a map narrower than the viewport gives a negative
                            // view.
                            int viewX = cameraX << 4 >> 14;
                            int viewY = cameraY << 4 >> 14;
                            if (viewX < 0) {
                                viewX = 0;
                            }
                            if (viewX + 145 > 16 * gridWidth) {
                                viewX = 16 * gridWidth - 145;
                            }
                            if (viewY < 0) {
                                viewY = 0;
                            }
                            if (viewY + 140 > 16 * gridHeight) {
                                viewY = 16 * gridHeight - 140;
                            }
                            // Tiles are painted at the viewport origin (15, 30); sprites and text
                            // then use screen coordinates under a clip matching the viewport.
                            g.translate(15, 30);
                            background.scrollTo(viewX, viewY);
                            background.paint(g);
                            g.translate(-15, -30);
                            g.setClip(15, 30, 145, 140);
                            int heroScreenX = (heroX << 4 >> 14) - viewX + 15;
                            int heroScreenY = (heroY << 4 >> 14) - viewY + 30;
                            // Animation 0 is drawn when the hero is not transformed. Animation 3
                            // is drawn only while advanceAnimation returns true for it.
                            if (!heroTransformed) {
                                ((GameRenderer) renderer).advanceAnimation(0, GameEngine.animationTimers);
                                ((GameRenderer) renderer).drawAnimation(g, GameEngine.spriteSets[2], 0, heroScreenX, heroScreenY, 0);
                            }
                            if (heroTransformed && ((GameRenderer) renderer).advanceAnimation(3, GameEngine.animationTimers)) {
                                ((GameRenderer) renderer).drawAnimation(g, GameEngine.spriteSets[3], 3, heroScreenX, heroScreenY, 0);
                            }
                            ((GameRenderer) renderer).setFont(GameEngine.fonts[5]);
                            // workData[0] holds the count of floating numbers; each entry is a start tick and a packed value/position.
                            for (int entry = 1; entry < workData[0]; entry++) {
                                int offset = entry << 1;
                                int age = tick - workData[offset];
                                // After 600 ticks an entry is removed by shifting the later
                                // entries down one slot. entry is stepped back so the entry moved
                                // into this slot is checked next.
                                if (age > 600) {
                                    if (workData[0] - 1 != 0) {
                                        System.arraycopy(workData, offset + 2, workData, offset, workData[0] - 1 << 1);
                                    }
                                    workData[0]--;
                                    entry--;
                                } else {
                                    // The packed value holds x in bits 0 to 11 and y in bits 12 to
                                    // 23 as pixels. The << 10 makes them match the << 4 >> 14
                                    // conversion used for the camera.
                                    int startX = (workData[offset + 1] & 0xfff) << 10;
                                    int startY = (workData[offset + 1] >> 12 & 0xfff) << 10;
                                    // The number rises 40 units per tick, about 23 pixels over its
                                    // 600-tick life (24000 / 1024).
                                    int risenY = startY - age * 40;
                                    int textX = (startX << 4 >> 14) - viewX + 15;
                                    int textY = (risenY << 4 >> 14) - viewY + 30;
                                    numberBuffer.setLength(0);
                                    // Bits 24 to 31 hold the value shown; the arithmetic shift
                                    // keeps its sign. The text is centred on the entry's x.
                                    numberBuffer.append(workData[offset + 1] >> 24);
                                    ((GameRenderer) renderer).drawString(g, numberBuffer, textX - (((GameRenderer) renderer).stringWidth(numberBuffer) >> 1), textY, 0);
                                }
                            }
                            resetClip(g);
                            // The hint text and animation (2 for type 1, otherwise 1) appear only
                            // after hintDelay reaches zero, centred on x 88.
                            if ((hintType == 1 || hintType == 2) && hintDelay == 0) {
                                String hint = getString(0, 151);
                                ((GameRenderer) renderer).setFont(GameEngine.fonts[5]);
                                ((GameRenderer) renderer).drawString(g, hint, 176 - ((GameRenderer) renderer).stringWidth(hint) >> 1, 150, 0);
                                ((GameRenderer) renderer).advanceAnimation(2, GameEngine.animationTimers);
                                ((GameRenderer) renderer).advanceAnimation(1, GameEngine.animationTimers);
                                if (hintType == 1) {
                                    ((GameRenderer) renderer).drawAnimation(g, GameEngine.spriteSets[2], 2, 88, 140, hintFrame);
                                } else {
                                    ((GameRenderer) renderer).drawAnimation(g, GameEngine.spriteSets[2], 1, 88, 140, hintFrame);
                                }
                            }
                        }
                        boolean failed = gameState == 9;
                        if (finishing || failed) {
                            drawResult(g, failed);
                            break;
                        }
                        if (gameState == 50) {
                            drawOverlay(g);
                        }
                        return;
                    }
                    drawLoading(g);
                    break;
                }
            case 5:
                {
                    if (!GameEngine.resourcesLoaded()) {
                        drawLoading(g);
                        break;
                    }
                    if (gameState > 2 && gameState != 100) {
                        boolean finishing = gameState == 10 || gameState == 51;
                        if (!finishing || redrawAll) {
                            Sprite[] portraits = GameEngine.spriteSets[4];
                            short sideWidth = portraits[0].width;
                            // Cells are 10 pixels wide and 8 pixels high.
                            int gridPixelHeight = gridHeight << 3;
                            int gridPixelWidth = gridWidth * 10;
                            // The grid sits under a 40-pixel clue header, and its left column is
                            // as wide as portrait sprite 0.
                            int panelHeight = gridPixelHeight + 40 + 1;
                            int panelWidth = sideWidth + gridPixelWidth + 1;
                            int left = 176 - panelWidth >> 1;
                            // The vertical centring is offset by 24 and leaves 31 + 15 + 6 pixels
                            // below for the time bar.
                            int top = 24 + (GameEngine.screenHeight - (panelHeight + 31 + 15 + 6) - 19 - 19 >> 1);
                            if (redrawAll || gameState == 11) {
                                drawBackground(g, -1);
                                backgroundInvalid = false;
                                drawFrame(g, left - 3, top - 3, panelWidth + 6, panelHeight + 6, 665898, 1329740);
                            }
                            g.translate(left, top);
                            g.setColor(0);
                            g.fillRect(0, 0, sideWidth, 40);
                            // Picks animation 4 to 7 by time left; timeLimit must not be zero.
                            // With timeLimit 100, timeLeft 80 gives 3 - 3 = 0, 30 gives 2, 10
                            // gives 3, and a full 100 gives -1, which the mask turns into 3.
                            int portraitAnim = 3 - (timeLeft << 2) / timeLimit & 3;
                            ((GameRenderer) renderer).advanceAnimation(portraitAnim + 4, GameEngine.animationTimers);
                            ((GameRenderer) renderer).drawAnimation(g, portraits, portraitAnim + 4, sideWidth - portraits[0].frameWidth(0) >> 1, 40 - portraits[0].frameHeight(0) >> 1, 0);
                            GameEngine.spriteSets[2][12].draw(g, sideWidth >> 1, 40, 0);
                            Sprite[] sprites = GameEngine.spriteSets[2];
                            // Clues are stored as a count followed by that many sprite numbers, columns first, then rows.
                            int clue = cluesOffset;
                            int columnX = sideWidth + 1;
                            for (int column = columnOffset; column < gridWidth + columnOffset; column++) {
                                // Blanks a 9-pixel strip for each column in black, the colour set
                                // before the portrait was drawn.
                                g.fillRect(columnX + 1, 0, 9, 40);
                                byte clueCount = gameData[clue++];
                                int clueY = 32;
                                // Column clues stack upward from y 32 in steps of 8; 1 + value - 1
                                // makes the stored value the sprite index.
                                for (int n = 0; n < clueCount; n++) {
                                    sprites[1 + gameData[clue++] - 1].draw(g, columnX, clueY, 0);
                                    clueY -= 8;
                                }
                                columnX += 10;
                            }
                            int rowY = 41;
                            // Row clues begin at y 42, one pixel below the header line.
                            rowY++;
                            for (int row = rowOffset; row < gridHeight + rowOffset; row++) {
                                g.fillRect(0, rowY, sideWidth, 7);
                                byte clueCount = gameData[clue++];
                                int clueX = sideWidth;
                                // A row whose first clue is 10 starts 2 pixels further left.
                                if (gameData[clue] == 10) {
                                    clueX -= 2;
                                }
                                // Row clues are laid out right to left from the column's edge, 10
                                // pixels each.
                                for (int n = 0; n < clueCount; n++) {
                                    clueX -= 10;
                                    sprites[1 + gameData[clue++] - 1].draw(g, clueX, rowY, 0);
                                }
                                rowY += 8;
                            }
                            // Moves to the grid origin, just past the clue column and the 41-pixel
                            // header.
                            g.translate(sideWidth + 1, 41);
                            background.paint(g);
                            // The cursor is hidden for one 128 ms slot in every four.
                            if ((System.currentTimeMillis() >> 7 & 3L) > 0L) {
                                GameEngine.spriteSets[2][11].draw(g, cursorX >> 14, cursorY >> 14, 0);
                            }
                            g.setColor(0);
                            // The grid draws its own right and bottom border lines.
                            g.drawLine(gridPixelWidth, 0, gridPixelWidth, gridPixelHeight);
                            g.drawLine(0, gridPixelHeight, gridPixelWidth, gridPixelHeight);
                            g.translate(-g.getTranslateX(), -g.getTranslateY());
                            drawTimeBar(g, top + panelHeight + 6 + 5, panelWidth + 6, timeLeft, false);
                            redrawAll = false;
                        }
                        // State 11 is failure; it also forces the background to repaint each
                        // frame.
                        boolean failed = gameState == 11;
                        if (!finishing && !failed) {
                            if (gameState == 50) {
                                drawOverlay(g);
                            }
                            return;
                        }
                        drawResult(g, failed);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
