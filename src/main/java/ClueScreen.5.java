/*
 * Drives a clue screen in two views chosen by currentLevel. With a level loaded, it reveals a red
 * aim line from one ball sprite to another and then shows a label at the target. With currentLevel
 * at -1, it paints a menu made of a banner, a scrolling content panel and a footer with left and
 * right arrows, in one of two styles chosen by screenMode. All state lives in static fields:
 * loadLevel, startRound and prepareTurn fill the text buffers and item slots, and paint2 reads
 * them each frame. Repainting is driven by dirty flags, which forceRedraw or menuDirty promote all
 * at once, and time advances by GameEngine.frameTime per paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ClueScreen {

    private static boolean initialized = false;
    private static int frameCounter;
    private static int elapsedMillis;
    /**
     * Used as the y coordinate of the hint text in screenMode 1, 20 px above the bottom of the
     * screen.
     */
    private static final int clueWidth = GameEngine.screenHeight - 20;
    /**
     * Y coordinate of the hint animation in screenMode 1, 15 px above the bottom.
     */
    private static final int clueMargin = GameEngine.screenHeight - 15;
    /**
     * Height of the content panel that starts at y 94. It leaves room for the 27-px bottom strip,
     * the 30-px footer box and a 6-px gap. For a 208-px screen this is 208-94-27-30-6 = 51.
     */
    private static final int panelHeight2 = GameEngine.screenHeight - 94 - 27 - 30 - 6;
    /**
     * Inner height of the content panel after 4 px of padding at each edge; 43 for a 208-px
     * screen.
     */
    private static final int contentBottom = panelHeight2 - 8;
    /**
     * Top of the 40-px intro gauge, centred vertically in the content area; for a 208-px screen it
     * is 94 + ((43-40)>>1) + 4 = 99.
     */
    private static final int gaugeTop = 94 + ((contentBottom - 40) >> 1) + 4;
    /**
     * -1 means no background is chosen; refreshScreen falls back to 15, and resetAim treats 14
     * specially.
     */
    private static int backgroundId = -1;
    /**
     * indices and levelTextIds are both indexed by heartIndex, so heartIndex must stay in 0..4.
     */
    private static final int[] indices = {0, 1, 2, 3, 4};
    private static final int[] levelTextIds = {31, 32, 33, 34, 35};
    private static final int[] stageIds = {42, 41, 40};
    /**
     * -1 means no character; when set, refreshScreen loads its background and paint2 draws the
     * banner image and the fadeStep item.
     */
    private static int charId = -1;
    private static int heartIndex = -1;
    /**
     * -1 selects the menu view in paint2. 0 or more selects the level view and indexes ballIndexA,
     * ballIndexB and ballLabelIds in loadLevel.
     */
    private static int currentLevel = -1;
    private static int tickCount = 0;
    private static int tickTotal = 0;

    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer bannerBuffer = new StringBuffer();
    private static StringBuffer answerBuffer = new StringBuffer();
    private static StringBuffer footerBuffer = new StringBuffer();
    private static StringBuffer hintBuffer2;

    private static int currentState;
    private static int currentState2;
    private static int stateTimer;
    static boolean forceRedraw;
    private static boolean clearPending;
    private static int bufferUsed;
    /**
     * itemTexts, dirtyRegions, cellLocked and gaugeMetrics are per-item tables addressed by item
     * index. gaugeMetrics holds 19 ints per item, so item 0 owns entries 0..18.
     */
    private static StringBuffer[] itemTexts;
    private static boolean[] dirtyRegions;
    private static boolean[] cellLocked;
    private static int[] gaugeMetrics;
    private static Image background2;
    private static final int[] ballIndexA;
    private static final int[] ballIndexB;
    private static final int[] ballLabelIds;

    /**
     * End point of the revealed aim line, interpolated from pointX and pointY.
     */
    private static int aimX;
    private static int aimY;
    private static int aimStep;
    /**
     * Index 1 holds the centre of the start ball and index 2 the centre of the target ball, both
     * relative to the background sprite. Index 0 holds the distance-scaled value that loadLevel
     * stores before interpolating.
     */
    private static short[] pointX;
    private static short[] pointY;
    /**
     * Level-view progress read by paint2: 0 shows only the start marker, 1 and above add the aim
     * line, 2 shows animation 0 at the target, and 3 and above show the label and animation 1.
     */
    private static int scrollPhase;
    private static int ballRadius;
    private static int animTarget;
    private static int animTimer;
    private static boolean menuDirty;
    private static boolean needsTextRedraw;
    private static boolean needsPanelRedraw;
    private static boolean needsFullRedraw;
    private static boolean needsBannerRedraw;
    /**
     * Item slot of the footer label; it is -1 until prepareTurn creates the slot.
     */
    private static int gaugeState;
    private static boolean mapSwitchPending;
    private static int scoreA;
    /**
     * Item slot of the character header drawn in the banner.
     */
    private static int fadeStep;
    private static int blinkState;
    /**
     * Milliseconds since resetFlags; drives the intro gauge in paint2 until the timer passes 5000.
     */
    private static int demoTimer;
    private static boolean timeoutFired;
    private static String cachedTitle;
    private static boolean canScrollBack;
    private static boolean leftArrowHeld;
    private static boolean canScrollForward;
    private static boolean rightArrowHeld;
    private static int menuIndex;
    /**
     * Line count of the footer label at width 118; paint2 uses it to raise the label for 1 or 2
     * lines.
     */
    private static int labelKind;
    private static int screenMode;
    private static int advanceTime;
    private static int bonusPoints;
    private static int bonusMask;
    private static final short[] alphaTable;
    /**
     * Marquee position in fixed point with 10 fractional bits; paint2 shifts it right by 10 to get
     * pixels.
     */
    private static int scrollOffset;
    private static int scrollWidth;
    private static int scrollX;
    private static int scrollY2;
    /**
     * Milliseconds the marquee has waited off-screen before restarting.
     */
    private static int scrollPause;
    private static StringBuffer scrollText;
    private static int bonusPoints2;
    private static StringBuffer headerBuffer;
    private static StringBuffer outputB;
    private static StringBuffer footerBuffer2;
    private static StringBuffer[] menuLabels;

    /**
     * Loads the level view for currentLevel, which must already be 0 or more because it indexes
     * the ball tables. forceRedraw makes the next paint repaint everything over the newly loaded
     * sprites.
     */
    private static void loadLevel() {
        forceRedraw = true;
        GameEngine.freeResources();
        GameEngine.beginLoading(4);
        GameEngine.sprites[11] = GameEngine.loadSprites(17411);
        GameEngine.sprites[10] = GameEngine.loadAnimatedSprites(17410, 17408, 10);
        ((GameCanvas) GameEngine.canvas).startAnim(0, 17408, 0);
        ((GameCanvas) GameEngine.canvas).startAnim(1, 17408, 1);
        scrollPhase = 0;
        // Both balls share the radius taken from ball A's first frame; adding it to each sprite's
        // offset gives that ball's centre.
        ballRadius = GameEngine.sprites[10][ballIndexA[currentLevel]].frameWidth(0) >> 1;
        pointX[1] = (short) (GameEngine.sprites[10][ballIndexA[currentLevel]].offsetX(0) + ballRadius);
        pointY[1] = (short) (GameEngine.sprites[10][ballIndexA[currentLevel]].offsetY(0) + ballRadius);
        pointX[2] = (short) (GameEngine.sprites[10][ballIndexB[currentLevel]].offsetX(0) + ballRadius);
        pointY[2] = (short) (GameEngine.sprites[10][ballIndexB[currentLevel]].offsetY(0) + ballRadius);
        int deltaX = pointX[2] - pointX[1];
        int deltaY = pointY[2] - pointY[1];
        // duration of the aim line animation grows with the distance between both points
        int scaledLength = (integerSqrt(deltaX * deltaX + deltaY * deltaY) >> 7) * 30;
        // The same value goes into index 0 of both tables, so x and y share one duration. A root
        // of 640 gives (640>>7)*30 = 150, and any root under 128 gives 0.
        pointX[0] = (short) scaledLength;
        pointY[0] = (short) scaledLength;
        aimX = 0;
        aimY = 0;
        aimStep = 0;
        // With aimStep at 0, both coordinates start at the first interpolated point. paint2 clips
        // the line to the box between point 1 and this point, so the line starts mostly hidden.
        aimX = interpolateLinear(0, pointX);
        aimY = interpolateLinear(aimStep, pointY);
        lineBuffer.setLength(0);
        lineBuffer.append(lookupText(1, ballLabelIds[currentLevel]));
        // The label's item index is kept in animTarget; paint2 draws and measures it from phase 3
        // on.
        animTarget = addTextBlockWrapped(lineBuffer, 176, GameEngine.screenHeight, 4, 30, true);
        // animTimer restarts at 0; isRoundActive compares it against 3000 once the phase is 3.
        animTimer = 0;
    }

    private static void resetState2() {
        mapSwitchPending = false;
        currentState2 = -58;
    }

    /**
     * Reports the round as running until the phase is exactly 3 and animTimer has reached 3000.
     * Every other phase, including values above 3, counts as active.
     */
    private static boolean isRoundActive() {
        if(scrollPhase != 3) {
            return true;
        } else if(animTimer < 3000) {
            return true;
        }
        return false;
    }

    /**
     * Puts menuLabels[menuIndex] into the footer. The first call after startRound creates the text
     * item; later calls rewrite the gaugeState slot in place. It then scrolls the item to the end
     * and flags the footer for repaint.
     */
    private static void prepareTurn() {
        answerBuffer.setLength(0);
        StringBuffer answerRef = answerBuffer;
        int menuRef = menuIndex;
        answerRef.append((Object) menuLabels[menuRef]);
        ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[0]);
        labelKind = GameEngine.countLines(answerBuffer, 118);
        if(gaugeState == -1) {
            gaugeState = addTextBlock(answerBuffer, 121, 30, 0);
        } else {
            int gaugeRef = gaugeState;
            StringBuffer answerRef2 = answerBuffer;
            int height1 = 30;
            int x1 = 121;
            StringBuffer textBuf = answerRef2;
            int index = gaugeRef;
            int zero = 0;
            int pad = 15;
            // Reuses the slot, passing back the slot's own field 16 from its 19-int record in
            // gaugeMetrics.
            setupItem(gaugeRef, textBuf, 121, 30, 15, gaugeMetrics[gaugeRef * 19 + 16], false);
        }
        scrollToEnd(gaugeState);
        needsPanelRedraw = true;
    }

    /**
     * Starts a fresh menu round. It clears all items and the intro state, resets the marquee strip
     * to the full 176-px width at y 4, builds the content text from outputB and sets up the first
     * footer label.
     */
    private static void startRound() {
        bufferUsed = 0;
        resetAllItems();
        resetFlags();
        ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[0]);
        StringBuffer promptBuf = footerBuffer2;
        int unusedWidth = 176;
        int unusedX = 4;
        int unusedY = 0;
        copyBuffer(scrollText, promptBuf);
        scrollX = 0;
        scrollY2 = 4;
        scrollWidth = 176;
        scrollOffset = 0;
        scrollOffset = 0;
        needsFullRedraw = true;
        footerBuffer.setLength(0);
        footerBuffer.append((Object) outputB);
        // The returned index is not kept. paint2 draws the content panel as item 0 and reads its
        // scroll bar from gaugeMetrics 9 to 11, and this is the first block added since
        // resetAllItems.
        addTextBlock(footerBuffer, 146, contentBottom, 0);
        // Setting -1 sends prepareTurn down the addTextBlock branch, so it creates a new footer
        // item instead of rewriting a slot cleared above.
        gaugeState = -1;
        canScrollBack = false;
        canScrollForward = false;
        menuIndex = 0;
        prepareTurn();
    }

    /**
     * Reloads assets from the current state: the background for charId (setting backgroundId to 15
     * if it is unset), the level view, the chosen background and the hint.
     */
    private static void refreshScreen() {
        if(charId != -1) {
            if(backgroundId == -1) {
                setStringByName("bg", 2, 15);
                backgroundId = 15;
            }
            loadBackground(charId);
        }
        if(currentLevel >= 0) {
            loadLevel();
        }
        if(backgroundId != -1) {
            selectBackground(backgroundId);
        }
        if(heartIndex != -1) {
            updateHint();
        }
    }

    /**
     * Builds the hint from text 30 plus the level text for heartIndex and starts its animation in
     * slot 5. It does nothing outside screenMode 1 and treats an unset heartIndex as 0.
     */
    private static void updateHint() {
        if(screenMode == 1) {
            if(heartIndex == -1) {
                heartIndex = 0;
            }
            hintBuffer2.setLength(0);
            hintBuffer2.append(lookupText(1, 30));
            hintBuffer2.append(lookupText(1, levelTextIds[heartIndex]));
            ((GameCanvas) GameEngine.canvas).startAnim(5, 24576, indices[heartIndex]);
        }
    }

    /**
     * Per-frame paint. Dirty flags are promoted first so paintLayers sees them. It then either
     * draws the level view and returns early, or draws the menu panels, the marquee, and then the
     * intro gauge or the content and footer.
     */
    private static void paint2(Graphics graphics) {
        if(currentLevel != -1) {
            setChoices(-1, 1);
        } else {
            setChoices(4, 1);
        }
        if(forceRedraw) {
            menuDirty = true;
        }
        if(menuDirty) {
            needsFullRedraw = true;
            needsBannerRedraw = true;
            needsPanelRedraw = true;
            needsTextRedraw = true;
            clearPending = true;
        }
        if(needsFullRedraw) {
            dirtyRegions[0] = true;
        }
        // paintLayers clears menuDirty before returning, so the later menuDirty checks in this
        // method see false and only the individual region flags decide what is redrawn.
        paintLayers(graphics, 1);
        if(screenMode == 0 && currentLevel == -1) {
            Graphics panelGraphics = graphics;
            if(needsBannerRedraw) {
                // Banner box at y 27, 61 px tall, filled and then outlined in the menu style.
                panelGraphics.setColor(13684944);
                panelGraphics.fillRect(4, 27, 168, 61);
                panelGraphics.setColor(16711422);
                panelGraphics.drawRect(4, 27, 168, 61);
            }
            // The content panel is cleared when item 0 is unlocked or dirty, or when a full redraw
            // is pending. Without a full redraw, the fill is clipped to item 0's area so only its
            // text region is wiped.
            if(!cellLocked[0] || dirtyRegions[0] || needsFullRedraw) {
                if(!needsFullRedraw && !menuDirty) {
                    clipToItem(panelGraphics, 0, 8, 97, 4);
                }
                panelGraphics.setColor(13684944);
                panelGraphics.fillRect(4, 94, 168, panelHeight2);
                panelGraphics.setColor(16711422);
                panelGraphics.drawRect(4, 94, 168, panelHeight2);
                clipToScreen(panelGraphics);
            }
            if(needsPanelRedraw) {
                panelGraphics.setColor(13684944);
                // Footer box, 30 px tall and ending 27 px above the screen bottom; this matches
                // the space panelHeight2 leaves free.
                panelGraphics.fillRect(4, GameEngine.screenHeight - 27 - 30, 168, 30);
                panelGraphics.setColor(16711422);
                panelGraphics.drawRect(4, GameEngine.screenHeight - 27 - 30, 168, 30);
            }
        }
        if(screenMode == 1 && currentLevel == -1) {
            if(needsBannerRedraw) {
                graphics.setColor(23127);
                drawHLine(graphics, 7, 168, 42);
                drawHLine(graphics, 7, 168, 86);
                drawVLine(graphics, 6, 43, 85);
                drawVLine(graphics, 169, 43, 85);
            }
        }
        if(currentLevel != -1) {
            // Centres the background sprite on the 176-px screen. Subtraction binds tighter than
            // the shift, so this is (176 - width) >> 1.
            int leftX = 176 - GameEngine.sprites[11][0].width >> 1;
            int topY = GameEngine.screenHeight - GameEngine.sprites[11][0].height >> 1;
            drawSpriteAligned(graphics, GameEngine.sprites[11][0], leftX, topY, 0, 0);
            int baseY = topY;
            int baseX = leftX;
            Graphics panelGraphics = graphics;
            if(scrollPhase >= 0) {
                clipToScreen(panelGraphics);
                // All later positions add this sprite origin to the ball centres computed in
                // loadLevel.
                drawSpriteAligned(panelGraphics, GameEngine.sprites[10][5], baseX + pointX[1], baseY + pointY[1], 0, 3);
            }
            if(scrollPhase >= 1) {
                panelGraphics.setColor(16711680);
                int lineX1 = baseX + pointX[1];
                int lineY1 = baseY + pointY[1];
                int lineX2 = baseX + aimX;
                int lineY2 = baseY + aimY;
                int sx = lineX2;
                int sy = lineY1;
                int ex = lineX1;
                Graphics clipGraphics = panelGraphics;
                int zeroOffset = 0;
                // The line is always drawn in full from ball to ball, but the clip spans only
                // point 1 to the aim point. After the swaps ex <= sx and sy <= lineY2, and the box
                // grows by 1 px on each side. For example, a start of (10,20) and an aim of
                // (40,30) give a clip of (9,19,33,13).
                if(sx - ex < 0) {
                    int swap = ex;
                    ex = sx;
                    sx = swap;
                }
                if(lineY2 - sy < 0) {
                    int swap = sy;
                    sy = lineY2;
                    lineY2 = swap;
                }
                // reveal the line only up to the current aim point
                clipGraphics.setClip(ex - 1, sy - 1, sx - ex + 3, lineY2 - sy + 3);
                panelGraphics.drawLine(baseX + pointX[1], baseY + pointY[1], baseX + pointX[2], baseY + pointY[2]);
                clipToScreen(panelGraphics);
            }
            if(scrollPhase == 2) {
                ((GameCanvas) GameEngine.canvas).drawAnim(panelGraphics, GameEngine.sprites[10], 0, baseX + pointX[2] - ballRadius, baseY + pointY[2] - ballRadius, 0);
            }
            if(scrollPhase >= 3) {
                int animX;
                // Labels for targets right of the screen centre (x 88) are shifted left by their
                // text width, so the text ends at the ball instead of running off the right edge.
                if((animX = baseX + pointX[2] - ballRadius) > 88) {
                    animX -= ((GameCanvas) GameEngine.canvas).measureText(itemTexts[animTarget]);
                }
                // The label sits one line height plus 5 px above the top of the ball.
                drawClueRow(animTarget, panelGraphics, animX, baseY + pointY[2] - 5 - ballRadius - ((GameCanvas) GameEngine.canvas).getLineHeight(), 4);
                ((GameCanvas) GameEngine.canvas).drawAnim(panelGraphics, GameEngine.sprites[10], 1, baseX + pointX[2] - ballRadius, baseY + pointY[2] - ballRadius, 0);
            }
            // Returning here skips the marquee and all menu panels in the level view.
            return;
        } else if(needsBannerRedraw) {
            // The flag is cleared first and set again below while the banner still animates, so
            // the banner repaints on the next frame too.
            needsBannerRedraw = false;
            if(backgroundId != -1) {
                int bgIndex = backgroundId;
                drawSpriteAligned(graphics, GameEngine.sprites[3][0], 88, 43, 0, 17);
            }
            if(charId != -1) {
                Graphics panelGraphics = graphics;
                // Clips to the banner's 162x43 interior, so the character image, drawn with its
                // bottom centre at (33,86), stays inside the frame.
                graphics.clipRect(7, 43, 162, 43);
                Image bgImage = background2;
                int imgX = 33;
                int imgY = 86;
                int unusedX2 = 33;
                Image image = bgImage;
                Graphics clipGraphics = panelGraphics;
                int height = image.getHeight();
                int width = image.getWidth();
                GameCanvas.drawImagePart(image, 0, 0, width, height, clipGraphics, 33 - (width >> 1), 86 - height);
                // While bonusPoints is below 100 (resetAim sets it to 0), the banner repaints
                // every frame.
                if(bonusPoints < 100) {
                    needsBannerRedraw = true;
                }
                if(needsRedraw(fadeStep)) {
                    needsBannerRedraw = true;
                }
                drawItemLayout(fadeStep, panelGraphics, 70, 43, 0, true);
                clipToScreen(panelGraphics);
            }
            ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[0]);
            drawMultiLineText(graphics, headerBuffer, 88, 29, 17);
        }
        // The marquee advances except in state 52. The text starts at scrollX + scrollWidth -
        // (scrollOffset >> 10). Once its right end is at least 10 px left of scrollX, it waits
        // 1000 ms and then restarts from the right edge.
        if(currentState != 52) {
            ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[2]);
            if(scrollWidth - (scrollOffset >> 10) + ((GameCanvas) GameEngine.canvas).measureText(scrollText) <= -10) {
                if(scrollPause < 1000) {
                    scrollPause += GameEngine.frameTime;
                } else {
                    scrollPause = 0;
                    scrollOffset = 0;
                }
            } else {
                // 50 units per ms is 50/1024 px, about 49 px per second; a 40 ms frame adds 2000
                // units, just under 2 px.
                scrollOffset += 50 * GameEngine.frameTime;
            }
        }
        Graphics panelGraphics = graphics;
        if(scrollText.length() > 0) {
            int clipX = panelGraphics.getClipX();
            int clipY = panelGraphics.getClipY();
            int clipWidth = panelGraphics.getClipWidth();
            int clipHeight = panelGraphics.getClipHeight();
            ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[2]);
            // The clip is narrowed to one text line plus 4 px so the moving text stays inside its
            // strip; the caller's clip is restored afterwards.
            panelGraphics.clipRect(scrollX, scrollY2 + 4, scrollWidth, ((GameCanvas) GameEngine.canvas).getLineHeight() + 4);
            drawMultiLineText(panelGraphics, scrollText, scrollX + scrollWidth - (scrollOffset >> 10), scrollY2, 16);
            panelGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            // Keeping needsTextRedraw set makes paintLayers repaint the top strip under the
            // marquee on every frame while there is text.
            needsTextRedraw = true;
        } else {
            needsTextRedraw = false;
        }
        if(currentLevel == -1) {
            // The intro gauge runs when field 4 of record bonusPoints2 is 1 and the gauge has not
            // finished. Past 5000 ms it forces one full repaint and then stays off until
            // resetFlags.
            if(getRecordField(bonusPoints2, 4) == 1 && !timeoutFired) {
                Graphics clipGraphics = graphics;
                if(demoTimer > 5000) {
                    forceRedraw = true;
                    timeoutFired = true;
                } else {
                    // Toggles every 256 ms; the cast applies to the time value before the shift
                    // and mask.
                    blinkState = (int) System.currentTimeMillis() >> 8 & 1;
                    int alpha = interpolateCurve(demoTimer, alphaTable);
                    // alpha is on a 0..255 scale, so 255 gives a bar of 255*40>>8 = 39 px. The
                    // text stays hidden until the curve reaches 255.
                    int barHeight = alpha * 40 >> 8;
                    if(alpha < 255) {
                        blinkState = 0;
                    }
                    // In the last 300 ms the bar shrinks: the curve is read again from 0 at
                    // demoTimer 4700. forceRedraw on each of these frames repaints the area the
                    // bar leaves.
                    if(demoTimer > 4700) {
                        barHeight = 40 - (interpolateCurve(demoTimer - 5000 + 300, alphaTable) * 40 >> 8);
                        forceRedraw = true;
                        blinkState = 0;
                    }
                    demoTimer += GameEngine.frameTime;
                    clipGraphics.setColor(15204352);
                    // The bar is centred in the 40-px gauge; for example, a 20-px bar starts 10 px
                    // below gaugeTop.
                    clipGraphics.fillRect(6, gaugeTop + (40 - barHeight >> 1), 164, barHeight);
                    if(blinkState == 1) {
                        Graphics textGraphics = clipGraphics;
                        int textY = gaugeTop + 20;
                        // For the first 1500 ms sprite 14[0] is shown at the gauge centre; after
                        // that the title text appears.
                        if(demoTimer < 1500) {
                            drawSpriteAligned(textGraphics, GameEngine.sprites[14][0], 88, textY, 0, 3);
                        } else {
                            ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[4]);
                            // The title is looked up once per intro; resetFlags clears it so the
                            // next round looks it up again.
                            if(cachedTitle == null) {
                                cachedTitle = lookupText(1, 174);
                            }
                            bannerBuffer.setLength(0);
                            bannerBuffer.append(cachedTitle);
                            StringBuffer titleBuf = bannerBuffer;
                            int titleY = textY - 13;
                            int titleX = 88;
                            StringBuffer buffer1 = titleBuf;
                            Graphics frameGraphics = textGraphics;
                            int charIndex = 0;
                            int lineHeight = ((GameCanvas) GameEngine.canvas).getLineHeight();
                            int lineY = titleY;
                            StringBuffer lineOut;
                            (lineOut = lineBuffer).setLength(0);
                            // Each newline-separated line is drawn centred at x 88, one line
                            // height apart, starting 13 px above the gauge centre. The last line
                            // has no trailing newline, so it is drawn after the loop.
                            for(; charIndex < buffer1.length(); charIndex++) {
                                char charAt;
                                if((charAt = buffer1.charAt(charIndex)) != '\n') {
                                    lineOut.append(charAt);
                                } else {
                                    ((GameCanvas) GameEngine.canvas).drawText(frameGraphics, lineOut, 88, lineY, 1);
                                    lineY += lineHeight;
                                    lineOut.setLength(0);
                                }
                            }
                            if(lineOut.length() != 0) {
                                ((GameCanvas) GameEngine.canvas).drawText(frameGraphics, lineOut, 88, lineY, 1);
                            }
                        }
                    }
                }
            } else {
                Graphics clipGraphics = graphics;
                drawItemDefault(0, clipGraphics, 8, 97, 4);
                // The scroll bar spans panelHeight2 - 7 px from y 98 at x 168 and uses item 0's
                // fields 9, 10 and 11 in gaugeMetrics.
                int scrollH = panelHeight2 - 8 + 1;
                int unusedOne = 1;
                int unusedZero = 0;
                int scrollY = scrollH;
                int scrollTop = 98;
                int scrollRight = 168;
                Graphics scrollGraphics = clipGraphics;
                int unusedSeven = 0;
                drawScrollBarFull(scrollGraphics, 168, 98, scrollY, gaugeMetrics[11], gaugeMetrics[9], gaugeMetrics[10], false);
                // State 52 stops the marquee and also keeps the footer label from being drawn.
                boolean cursorActive = currentState != 52;
                Graphics frameGraphics = graphics;
                // buttonY is the vertical middle of the footer box (top at screenHeight - 57, 30
                // px tall); bannerY is 1 px inside the box's top edge.
                int buttonY = GameEngine.screenHeight - 27 - 15;
                int bannerY = GameEngine.screenHeight - 27 - 30 + 1;
                ((GameCanvas) GameEngine.canvas).loadSlot(GameEngine.fontSlots[0]);
                int leftArrowX = 8;
                int rightArrowX = 168;
                if(screenMode == 0) {
                    // In the menu style, each arrow that can scroll wiggles 1 px outward every 128
                    // ms. The other style moves both arrows 5 px inward with no motion.
                    int blink = (int) System.currentTimeMillis() >> 7 & 1;
                    if(canScrollBack) {
                        leftArrowX = 8 - blink;
                    }
                    if(canScrollForward) {
                        rightArrowX = blink + 168;
                    }
                } else {
                    leftArrowX += 5;
                    rightArrowX -= 5;
                }
                // Arrow frame 2 is idle, 3 is held, and 4 is used when that direction cannot
                // scroll.
                int leftFrame = 2;
                if(canScrollBack) {
                    if(leftArrowHeld) {
                        leftFrame = 3;
                    }
                } else {
                    leftFrame = 4;
                }
                drawSpriteAligned(frameGraphics, GameEngine.sprites[1][leftFrame], leftArrowX, buttonY, 0, 6);
                int rightFrame = 2;
                if(canScrollForward) {
                    if(rightArrowHeld) {
                        rightFrame = 3;
                    }
                } else {
                    rightFrame = 4;
                }
                drawSpriteAligned(frameGraphics, GameEngine.sprites[1][rightFrame], rightArrowX, buttonY, 2, 10);
                if(screenMode == 1) {
                    if(needsPanelRedraw) {
                        frameGraphics.setColor(6424);
                        frameGraphics.fillRect(25, buttonY - 15, 126, 30);
                    }
                    drawCorners(frameGraphics, 88, buttonY, 130, 34, 3);
                }
                if(needsPanelRedraw) {
                    // The label position starts 5 px below buttonY. labelKind 1 ends 8 px above
                    // buttonY and labelKind 2 ends 13 px above it; other counts keep the +5.
                    buttonY += 5;
                    if(labelKind == 1) {
                        buttonY -= 13;
                    }
                    if(labelKind == 2) {
                        buttonY -= 18;
                    }
                    int clipX = frameGraphics.getClipX();
                    int clipY = frameGraphics.getClipY();
                    int clipHeight = frameGraphics.getClipHeight();
                    int clipWidth = frameGraphics.getClipWidth();
                    if(cursorActive) {
                        // Labels of more than two lines are laid out from the top of the footer
                        // and leave needsPanelRedraw set, so they repaint every frame. Shorter
                        // labels clear the flag and go through drawItemIfDirty.
                        if(labelKind > 2) {
                            drawItemLayout(gaugeState, frameGraphics, 88, bannerY, 1, true);
                        } else {
                            needsPanelRedraw = false;
                            drawItemIfDirty(gaugeState, frameGraphics, 88, buttonY, 1, true);
                        }
                    }
                    frameGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                needsFullRedraw = false;
            }
        }
        // In the second style, the hint text and the animation started by updateHint are drawn
        // every frame, and clearPending is set again each time.
        if(screenMode == 1) {
            drawMultiLineText(graphics, hintBuffer2, 22, clueWidth, 4);
            ((GameCanvas) GameEngine.canvas).drawAnim(graphics, GameEngine.sprites[6], 5, 122, clueMargin, 0);
            clearPending = true;
        }
        menuDirty = false;
    }

    /**
     * Resets the score, bonus points and bonus mask for a new character and rebuilds the banner
     * header item (fadeStep) for charId. Background 14 starts with all 16 mask bits set (0xFFFF).
     */
    private static void resetAim() {
        scoreA = 0;
        bonusPoints = 0;
        bonusMask = 0;
        if(backgroundId == 14) {
            bonusMask = '\uffff';
        }
        setupItem(fadeStep, buildClueHeader(charId), 96, 43, 15, 2, false);
    }

    /**
     * Restarts the intro gauge: paint2 runs it again from 0 ms and looks up the title again.
     */
    private static void resetFlags() {
        timeoutFired = false;
        demoTimer = 0;
        cachedTitle = null;
    }

    private static void drawHLine(Graphics graphics, int startX, int endX, int y) {
        graphics.drawLine(startX, y, endX, y);
    }

    private static void drawVLine(Graphics graphics, int x, int startY, int endY) {
        graphics.drawLine(x, startY, x, endY);
    }

    /**
     * Paints the screen frame behind the panels for the current screenMode, then the choice bar.
     * forceRedraw or menuDirty promote every region flag, but forceRedraw itself is not cleared
     * here. menuDirty is always cleared, and the caller's clip is kept in the four locals for
     * restoring.
     */
    private static void paintLayers(Graphics graphics, int layer) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if(forceRedraw || menuDirty) {
            needsFullRedraw = true;
            needsBannerRedraw = true;
            needsTextRedraw = true;
            needsPanelRedraw = true;
            clearPending = true;
            menuDirty = true;
        }
        switch(screenMode) {
        case 0:
            if(menuDirty) {
                // Menu-style frame: corners from sprite 1[7] below the top strip, edges from 1[8]
                // between them, and side tiles 1[5] 80 px wide with a 16-px gray strip at x 80 to
                // 96. The right-hand pieces are placed at x 176 with other frame and anchor
                // arguments. The side height subtracts edgeY at top and bottom so both ends match.
                drawSpriteAligned(graphics, GameEngine.sprites[1][7], 0, GameEngine.sprites[1][6].frameHeight(0), 0, 0);
                drawTiled(graphics, GameEngine.sprites[1][7].frameWidth(0), GameEngine.sprites[1][6].frameHeight(0), 176 - (GameEngine.sprites[1][7].frameWidth(0) << 1), GameEngine.sprites[1][8].frameHeight(0), GameEngine.sprites[1][8]);
                drawSpriteAligned(graphics, GameEngine.sprites[1][7], 176, GameEngine.sprites[1][6].frameHeight(0), 2, 8);
                int edgeY = GameEngine.sprites[1][6].frameHeight(0) + GameEngine.sprites[1][8].frameHeight(0);
                drawTiled(graphics, 0, edgeY, 80, GameEngine.screenHeight - (edgeY << 1), GameEngine.sprites[1][5]);
                graphics.setColor(13224393);
                graphics.fillRect(80, edgeY, 16, GameEngine.screenHeight - (edgeY << 1));
                drawTiledFrame(graphics, 176, edgeY, 80, GameEngine.screenHeight - (edgeY << 1), GameEngine.sprites[1][5], 2);
                drawSpriteAligned(graphics, GameEngine.sprites[1][7], 0, GameEngine.screenHeight - GameEngine.sprites[1][6].frameHeight(0), 1, 32);
                drawTiledFrame(graphics, GameEngine.sprites[1][7].frameWidth(0), GameEngine.screenHeight - GameEngine.sprites[1][6].frameHeight(0), 176 - (GameEngine.sprites[1][7].frameWidth(0) << 1), GameEngine.sprites[1][8].frameHeight(0), GameEngine.sprites[1][8], 1);
                drawSpriteAligned(graphics, GameEngine.sprites[1][7], 176, GameEngine.screenHeight - GameEngine.sprites[1][6].frameHeight(0), 3, 40);
            }
            if(needsTextRedraw) {
                // Top strip, repainted while needsTextRedraw is set; paint2 keeps that flag on
                // while the marquee has text.
                drawTiled(graphics, 0, 0, 176, GameEngine.sprites[1][6].frameHeight(0), GameEngine.sprites[1][6]);
                needsTextRedraw = false;
            }
            if(clearPending) {
                // Bottom strip, drawn at y screenHeight and placed by frame 1's offset, since
                // drawTiledFrame shifts its clip by that offset.
                drawTiledFrame(graphics, 0, GameEngine.screenHeight, 176, GameEngine.sprites[1][6].frameHeight(0), GameEngine.sprites[1][6], 1);
            }
            break;
        case 1:
            // Layer -1 fills the whole screen, layer 1 repaints only the dirty content and banner
            // areas, and layer 2 repaints everything on menuDirty; paint2 passes 1.
            switch(layer) {
            case -1:
                graphics.setColor(397844);
                graphics.fillRect(0, 0, 176, GameEngine.screenHeight);
                break;
            case 1:
                // Same test as paint2's content panel. When menuDirty is set no clip is applied,
                // so drawPanelFrame covers the whole screen.
                if(!cellLocked[0] || dirtyRegions[0] || needsFullRedraw) {
                    if(!menuDirty) {
                        if(needsFullRedraw) {
                            graphics.setClip(4, 94, 168, panelHeight2);
                        } else {
                            clipToItem(graphics, 0, 8, 97, 4);
                        }
                    }
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                if(needsBannerRedraw) {
                    graphics.setClip(4, 27, 168, 61);
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            case 2:
                if(menuDirty) {
                    drawPanelFrame(graphics);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                break;
            }
            // Unlike the menu style, this style leaves needsTextRedraw set, and the bottom strip
            // is drawn on every call.
            if(needsTextRedraw) {
                drawSpriteAligned(graphics, GameEngine.sprites[1][9], 0, 0, 1, 16);
                int rightX = 176 - (GameEngine.sprites[1][9].frameWidth(0) << 1);
                drawTiledFrame(graphics, GameEngine.sprites[1][9].frameWidth(0), GameEngine.sprites[1][9].frameHeight(0), rightX, 24, GameEngine.sprites[1][10], 1);
                drawSpriteAligned(graphics, GameEngine.sprites[1][9], 176, 0, 3, 24);
            }
            drawSpriteAligned(graphics, GameEngine.sprites[1][9], 0, GameEngine.screenHeight, 0, 32);
            int rightX = 176 - (GameEngine.sprites[1][9].frameWidth(0) << 1);
            drawTiled(graphics, GameEngine.sprites[1][9].frameWidth(0), GameEngine.screenHeight - GameEngine.sprites[1][9].frameHeight(0), rightX, GameEngine.sprites[1][10].frameHeight(0), GameEngine.sprites[1][10]);
            drawSpriteAligned(graphics, GameEngine.sprites[1][9], 176, GameEngine.screenHeight, 2, 40);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            break;
        }
        menuDirty = false;
        drawChoices(graphics);
    }

    /**
     * Fills the full screen height with three tiled columns: sprite 1[11] on the left, 1[12]
     * between, and 1[11] frame 2 placed at x 176. The caller's clip limits what shows.
     */
    private static void drawPanelFrame(Graphics graphics) {
        drawTiled(graphics, 0, 0, GameEngine.sprites[1][11].frameWidth(0), GameEngine.screenHeight, GameEngine.sprites[1][11]);
        drawTiled(graphics, GameEngine.sprites[1][11].frameWidth(0), 0, 176 - (GameEngine.sprites[1][11].frameWidth(0) << 1), GameEngine.screenHeight, GameEngine.sprites[1][12]);
        drawTiledFrame(graphics, 176, 0, GameEngine.sprites[1][11].frameWidth(0), GameEngine.screenHeight, GameEngine.sprites[1][11], 2);
    }

    private static void drawTiled(Graphics graphics, int x, int y, int width, int height, CharGlyph tiles) {
        drawTiledFrame(graphics, x, y, width, height, tiles, 0);
    }

    /**
     * Tiles one frame across a rectangle. The clip is intersected with the rectangle shifted by
     * the frame's offset, and tiles step by the frame size from (x,y), so the clip cuts the last
     * row and column. For example, width 170 with 16-px tiles draws 11 columns, the last showing
     * 10 px. Frame width and height must be positive or the loops never end; the caller's clip is
     * restored afterwards.
     */
    private static void drawTiledFrame(Graphics graphics, int x, int y, int width, int height, CharGlyph tiles, int frame) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x + tiles.offsetX(frame), y + tiles.offsetY(frame), width, height);
        for(int tileX = x; tileX < x + width; tileX += tiles.frameWidth(frame)) {
            for(int tileY = y; tileY < y + height; tileY += tiles.frameHeight(frame)) {
                tiles.drawFrame(graphics, tileX, tileY, frame);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Advances the timer by one frame and returns true until advanceTime passes 850 ms; the first
     * call over 850 returns false without advancing. Starting from 0 with 100 ms frames, nine
     * calls return true and the tenth returns false.
     */
    private static boolean advanceIntro() {
        if(advanceTime > 850) {
            return false;
        }
        advanceTime += GameEngine.frameTime;
        return true;
    }
}
