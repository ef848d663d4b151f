/*
 * Runs one puzzle level screen: it sets a level up, traces beams across the puzzle grid, scores
 * the result, shows text and dialogs, plays the bonus-mode level banner, and saves and releases
 * everything on exit. All state lives in shared static fields, so the methods work as one state
 * machine. enterScreen must run before the others, since it sets currentState, bonusOnly and the
 * score fields they read. solvePuzzle reads the piece tables and the model background and writes
 * lit targets and beam segments back into them. The text helpers keep textActive in step with the
 * layout and transition calls.
 */
import javax.microedition.lcdui.Graphics;

final class ClueScreen {
    private static boolean initialized = false;
    private static int barProgress;
    private static final int FRAME_BOTTOM = Game.screenWidth - 45 - 35;
    private static final int FRAME_TOP = Game.screenWidth - 50 - 20;
    private static final int[] TURN_RIGHT = {1, 5, 3, 4, 0, 2, 1};
    private static final int[] clueIdsC = {59, 67, 50, 71, 55, 63};
    private static boolean suppressSplash = false;
    private static final int[] HINT_TEXT_IDS = {73, 74, 72, 71, 70, 69, 68, 70, 69, 68, 67, 66, 65, 64, 63, 62, 61, 65, 63, 48,
            59, 58, 57, 65, 47, 56, 55, 54, 53, 65, 57};
    private static final int[] frameEntryPercent = {119, 120, 121, 122, 123, 124, 125, 126, 126};
    private static final int[] flowProgressPercent = {127, 128, 129, 130, 131, 132, 133, 134, 134};
    private static final int[] STEP_TEXT_IDS = {83, 82, 81, 80, 79, 78, 77, 76, 75};
    private static int lastSelection = -1;
    private static int previousSelection = -2;
    private static StringBuffer scratchText = new StringBuffer();
    private static int scrollY;
    private static int fadeLevel;
    private static boolean[] levelFlags;
    private static boolean[] cellFlags;
    private static StringBuffer[] paragraphs;
    private static int paragraphCount;
    private static int padY;
    private static int textTop;
    private static int textLeft;
    private static int textWidth;
    private static int textHeight;
    private static String prevPhaseText;
    private static final short[] CURVE_ANIM;
    private static int scrollTimer;
    private static StringBuffer messageBuffer;
    private static int currentMode;
    private static int nextState;
    static boolean needsFullRedraw;
    private static final int[] statTitleId;
    private static final int[] clearMsgId;
    private static final int[] notClearMsgId;
    /**
     * One flag per level index. triggerEvent clears it the first time it shows that level's clue
     * text, so the clue is shown once.
     */
    private static final boolean[] cellFixed;
    /**
     * One progress value per level index: above zero counts as unlocked for isUnlocked, and
     * markUnlocked raises it to at least 3.
     */
    private static final byte[] levelsChecked;
    private static boolean bonusAwarded1;
    private static boolean bonusAwarded2;
    private static boolean IntruderAlert;
    private static int bestScore;
    private static int currentState;
    private static int thanks;
    private static int score;
    /**
     * Points added by the last result. showResult leaves them here, so the next enterScreen
     * subtracts them from score again; showStatus sets this back to 0, so its points stay.
     */
    private static int addit;
    private static int level;
    private static boolean levelWon;
    private static boolean bonusOnly;
    private static TiledBackground theColors;
    private static TiledBackground theModel;
    private static int modelCols;
    private static int modelRows;
    /**
     * Holds piece types at pieceTypeOffset + p and the pending branch directions at
     * branchDirOffset + b, which solvePuzzle fills.
     */
    private static final byte[] COLOR_BLOCKS;
    /**
     * Holds piece p's grid column and row at 2p and 2p+1. Beam segments start at 120, four values
     * each (start x, start y, end x, end y) for at most 30 segments. The branch stack starts at
     * 240 as cell pairs for at most 10 branches.
     */
    private static final int[] PACKAGE_MS;
    private static int animStep;
    private static String curText;
    private static int pieceTypeOffset;
    private static final int branchDirOffset;
    private static int pieceCount;
    private static int targetCount;
    private static int segmentCount;
    private static int pickIndex;
    private static int gameOverCount;
    private static boolean textActive;
    private static boolean wasGameOver;
    private static boolean startedInBonusMode;
    private static int animationCounter;
    private static int creditTimer;
    /**
     * False while the banner opens and waits; true while it closes again. isCreditsDone and
     * drawCredits both branch on it.
     */
    private static boolean Come;
    private static StringBuffer dialogMsg;
    private static StringBuffer outputB;

    /**
     * Draws a one-pixel frame with cut corners, optional corner pixels and an optional inner frame line.
     */
    private static void drawFrame(Graphics g, int left, int top, int width, int height,
            int outlineColor, int fillColor, int cornerColor) {
        g.setColor(outlineColor);
        // Each edge stops one pixel short of the corners, so corners stay unpainted unless a
        // non-negative corner color is given.
        g.drawLine(left + 1, top, left + width - 2, top);
        g.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
        g.drawLine(left, top + 1, left, top + height - 2);
        g.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
        if (cornerColor >= 0) {
            g.setColor(cornerColor);
            g.drawLine(left, top, left, top);
            g.drawLine(left + width - 1, top, left + width - 1, top);
            g.drawLine(left, top + height - 1, left, top + height - 1);
            g.drawLine(left + width - 1, top + height - 1, left + width - 1, top + height - 1);
        }
        // A negative fill color skips the second ring, which sits one pixel inside the outline.
        if (fillColor >= 0) {
            g.setColor(fillColor);
            g.drawLine(left + 1, top + 1, left + width - 2, top + 1);
            g.drawLine(left + 1, top + height - 2, left + width - 2, top + height - 2);
            g.drawLine(left + 1, top + 1, left + 1, top + height - 2);
            g.drawLine(left + width - 2, top + 1, left + width - 2, top + height - 2);
        }
    }

    /**
     * Draws the frame and fills its interior with the inner color.
     */
    private static void drawFramedRect(Graphics g, int left, int top, int width, int height,
            int outlineColor, int fillColor, int cornerColor) {
        drawFrame(g, left, top, width, height, outlineColor, fillColor, cornerColor);
        if (fillColor >= 0) {
            g.setColor(fillColor);
            // The fill starts two pixels in, past the outline and the inner ring, so those are not
            // painted over.
            g.fillRect(left + 2, top + 2, width - 4, height - 4);
        }
    }

    /**
     * Traces the beams from the emitters through the placed pieces, lights the targets they hit
     * and records the beam segments; returns whether enough targets were lit.
     */
    private static boolean solvePuzzle() {
        int headX = 0;
        int headY = 0;
        int headDir = 2;
        int litTargets = 0;
        // Turns every lit target tile (22) back to unlit (21), so a trace only counts targets it
        // reaches this time.
        for (int y = 0; y < modelRows; y++) {
            for (int x = 0; x < modelCols; x++) {
                if (theModel.getTile(x, y) - 1 == 21) {
                    theModel.setTile(x, y, 21);
                }
            }
        }
        // the first emitter starts the trace, further ones are stored as pending branches
        int branch = -1;
        for (int p = 0; p < pieceCount; p++) {
            if (COLOR_BLOCKS[pieceTypeOffset + p] >= 16 && COLOR_BLOCKS[pieceTypeOffset + p] < 20) {
                if (branch < 0) {
                    headX = PACKAGE_MS[p << 1];
                    headY = PACKAGE_MS[(p << 1) + 1];
                    // Emitter types 16 to 19 become directions 0, 2, 4, 6 (up, right, down, left),
                    // since ((type - 16) << 1) & 7 gives 18 -> 4.
                    headDir = COLOR_BLOCKS[pieceTypeOffset + p] - 16 << 1 & 7;
                } else if (branch < 10) {
                    PACKAGE_MS[240 + (branch << 1)] = PACKAGE_MS[p << 1];
                    PACKAGE_MS[240 + (branch << 1) + 1] = PACKAGE_MS[(p << 1) + 1];
                    COLOR_BLOCKS[branchDirOffset + branch] = (byte) (COLOR_BLOCKS[pieceTypeOffset + p] - 16 << 1 & 7);
                }
                branch++;
            }
        }
        segmentCount = 0;
        // Segment points are pixel centres of 12-pixel cells, so cell (3, 1) becomes (42, 18).
        PACKAGE_MS[120] = headX * 12 + 6;
        PACKAGE_MS[121] = headY * 12 + 6;
        boolean hitWall = false;
        while (branch >= 0) {
            // After a stop, the open segment is closed at the stopping cell, which may lie just
            // outside the grid. The trace then resumes from the newest pending branch, or ends
            // when none are left.
            if (hitWall) {
                PACKAGE_MS[120 + (segmentCount << 2) + 2] = headX * 12 + 6;
                PACKAGE_MS[120 + (segmentCount << 2) + 3] = headY * 12 + 6;
                segmentCount++;
                if (branch <= 0) {
                    break;
                }
                branch--;
                headX = PACKAGE_MS[240 + (branch << 1)];
                headY = PACKAGE_MS[240 + (branch << 1) + 1];
                PACKAGE_MS[120 + (segmentCount << 2)] = headX * 12 + 6;
                PACKAGE_MS[120 + (segmentCount << 2) + 1] = headY * 12 + 6;
                headDir = COLOR_BLOCKS[branchDirOffset + branch];
                hitWall = false;
            }
            // direction 0 points up, the others follow clockwise
            int dx = 0;
            int dy = 0;
            // Directions 7, 0, 1 step up and 3, 4, 5 step down; 1, 2, 3 step right and 5, 6, 7
            // step left. So direction 3 moves (+1, +1).
            if (headDir != 0 && headDir != 7 && headDir != 1) {
                if (headDir == 4 || headDir == 5 || headDir == 3) {
                    dy = 1;
                }
            } else {
                dy = -1;
            }
            if (headDir != 6 && headDir != 7 && headDir != 5) {
                if (headDir == 2 || headDir == 3 || headDir == 1) {
                    dx = 1;
                }
            } else {
                dx = -1;
            }
            headX += dx;
            headY += dy;
            // Leaving the grid, or nearing the 30-segment cap, ends the current beam. Since every
            // bend adds a segment, this also bounds a beam that bounces in a cycle.
            if (headX >= 0 && headX < modelCols && headY >= 0 && headY < modelRows && segmentCount + 1 < 30) {
                for (int p = 0; p < pieceCount; p++) {
                    if (headX == PACKAGE_MS[p << 1] && headY == PACKAGE_MS[(p << 1) + 1]) {
                        int type;
                        // A target lights only once, even if several beams cross it, and the beam
                        // passes on straight.
                        if ((type = COLOR_BLOCKS[pieceTypeOffset + p]) == 20) {
                            if (theModel.getTile(headX, headY) == 21) {
                                theModel.setTile(headX, headY, 22);
                                litTargets++;
                            }
                        } else if (type >= 0 && type < 8) {
                            // Mirrors 0 to 7 turn the beam 90 degrees left when type equals (dir +
                            // 5) & 7, or right when it equals (dir + 3) & 7; otherwise they block.
                            // Heading right (2), type 7 sends it up (0) and type 5 sends it down
                            // (4).
                            if ((headDir + 5 & 7) == type) {
                                headDir = headDir + 6 & 7;
                            } else {
                                if ((headDir + 3 & 7) != type) {
                                    hitWall = true;
                                    break;
                                }
                                headDir = headDir + 2 & 7;
                            }
                        } else if (type >= 8 && type < 16) {
                            // A splitter passes only when its type minus 8 equals the reverse of
                            // the beam direction. It then turns right and pushes a branch going
                            // left: heading up into type 12 continues right and stores a left
                            // branch.
                            type -= 8;
                            if ((headDir + 4 & 7) != type) {
                                hitWall = true;
                                break;
                            }
                            headDir = headDir + 2 & 7;
                            if (branch < 10) {
                                PACKAGE_MS[240 + (branch << 1)] = headX;
                                PACKAGE_MS[240 + (branch << 1) + 1] = headY;
                                COLOR_BLOCKS[branchDirOffset + branch] = (byte) (headDir + 4 & 7);
                                branch++;
                            }
                        } else {
                            // Types 22 to 25 turn the beam 45 degrees, clockwise when (dir + 1) &
                            // 3 matches and counter-clockwise when dir & 3 matches. Heading right
                            // (2), type 25 gives 3 and type 24 gives 1. Emitters and any other
                            // type block the beam.
                            if (type < 22 || type >= 26) {
                                hitWall = true;
                                break;
                            }
                            type -= 22;
                            if ((headDir + 1 & 3) == type) {
                                headDir = headDir + 1 & 7;
                            } else {
                                if ((headDir & 3) != type) {
                                    hitWall = true;
                                    break;
                                }
                                headDir = headDir - 1 & 7;
                            }
                        }
                        // Every piece that lets the beam through ends one segment and starts the
                        // next at the same cell centre, so each bend becomes a segment boundary.
                        if (segmentCount < 30) {
                            PACKAGE_MS[120 + (segmentCount << 2) + 2] = headX * 12 + 6;
                            PACKAGE_MS[120 + (segmentCount << 2) + 3] = headY * 12 + 6;
                            segmentCount++;
                            PACKAGE_MS[120 + (segmentCount << 2)] = headX * 12 + 6;
                            PACKAGE_MS[120 + (segmentCount << 2) + 1] = headY * 12 + 6;
                        }
                    }
                }
                continue;
            }
            hitWall = true;
        }
        if (litTargets >= targetCount) {
            return true;
        }
        return false;
    }

    /**
     * Fills the rectangle and draws its outline.
     */
    private static void fillFrame(Graphics g, int left, int top, int width, int height,
            int fillColor, int outlineColor) {
        g.setColor(fillColor);
        // The fill covers only the interior one pixel in, and the outline leaves the corner pixels
        // untouched.
        g.fillRect(left + 1, top + 1, width - 2, height - 2);
        drawFrameOutline(g, left, top, width, height, outlineColor);
    }

    /**
     * Draws only the outline with cut corners.
     */
    private static void drawFrameOutline(Graphics g, int left, int top, int width, int height,
            int outlineColor) {
        g.setColor(outlineColor);
        g.drawLine(left + 1, top, left + width - 2, top);
        g.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
        g.drawLine(left, top + 1, left, top + height - 2);
        g.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
    }

    /**
     * Keeps the score only after a showStatus result. It steps the per-state counters back, then
     * releases resources and saves before it clears pending keys.
     */
    private static void leaveLevel() {
        if (!wasGameOver) {
            score = 0;
        }
        if (currentState == 5) {
            gameOverCount--;
        } else if (currentState == 0 || currentState == 6 || currentState == 9) {
            pickIndex--;
        } else if (currentState == 4 && ++animStep == 3) {
            animStep = 0;
        }
        releaseResources();
        saveGame();
        Game.pendingKeys = 0;
    }

    /**
     * Replaces the buffer's content with the given text.
     */
    private static void setText(StringBuffer sb, String s) {
        sb.setLength(0);
        sb.append(s);
    }

    /**
     * Shows the level's intro text the first time it is entered, otherwise goes on to mode 49.
     */
    private static void triggerEvent(int type, int tileType) {
        // cellFixed is indexed by level, so states that share a level (for example 0, 6 and 9)
        // share one clue.
        int idx = levelIndex(currentState);
        if (cellFixed[idx]) {
            cellFixed[idx] = false;
            currentMode = type;
            nextState = 49;
            showMessage(clueIdsC[idx]);
            return;
        }
        currentMode = 49;
    }

    private static void showPrompt(int nextPhase, int nextScreen) {
        // Goes straight to nextScreen in bonus mode or when outputB is null or empty. Otherwise it
        // shows outputB first and stores nextScreen for later.
        if (bonusOnly || outputB == null || outputB.length() <= 0) {
            currentMode = nextScreen;
        } else {
            currentMode = nextPhase;
            nextState = nextScreen;
            copyBuffer(messageBuffer, outputB);
            displayText(messageBuffer);
        }
    }

    private static void showMessage(int idsIndex) {
        messageBuffer.setLength(0);
        messageBuffer.append(lookupText(0, idsIndex));
        displayText(messageBuffer);
    }

    private static void showStatus(int tMs, boolean timedOut) {
        messageBuffer.setLength(0);
        if (bonusOnly) {
            if (levelWon) {
                Game.appendValue(messageBuffer,
                        lookupText(0, 84),
                        lookupText(0, statTitleId[currentState]));
            } else {
                Game.appendValue(messageBuffer,
                        lookupText(0, 90),
                        level + 1);
                Game.appendValue(messageBuffer,
                        lookupText(0, 91),
                        3);
            }
        }
        messageBuffer.append(lookupText(0, clearMsgId[currentState]));
        // The base points are tMs; a timed-out result adds 500 and shows that extra amount on its
        // own line.
        addit = tMs;
        if (timedOut) {
            addit += 500;
            Game.appendValue(messageBuffer,
                    lookupText(0, 88),
                    500);
        }
        // The debug switch forces both addit and score to 1, so the total shows a fixed value.
        if (Game.gameDebugInstantScore) {
            addit = 1;
            score = addit;
        } else {
            score += addit;
        }
        String label;
        if (bonusOnly) {
            label = lookupText(0, 85);
        } else {
            label = lookupText(0, 87);
        }
        Game.appendValue(messageBuffer, label, addit);
        if (bonusOnly) {
            Game.appendValue(messageBuffer,
                    lookupText(0, 86),
                    score);
            if (levelWon) {
                if (updateBest(currentState, score)) {
                    messageBuffer.append(lookupText(0, 94));
                }
            }
        } else if (IntruderAlert) {
            Game.appendValue(messageBuffer,
                    lookupText(0, 135),
                    lookupText(0, statTitleId[currentState]));
        }
        displayText(messageBuffer);
        // addit is cleared here, so a later enterScreen does not take these points back out of
        // score.
        addit = 0;
        wasGameOver = true;
        if (currentState != 5) {
            Game.canvas.setScreen(5);
        }
    }

    private static void showResult(int tMs) {
        messageBuffer.setLength(0);
        // State 1 with thanks at zero or below gets text 104 instead of the level's own message.
        if (currentState == 1 && thanks <= 0) {
            messageBuffer.append(lookupText(0, 104));
        } else {
            messageBuffer.append(lookupText(0, notClearMsgId[currentState]));
        }
        if (Game.gameDebugInstantScore) {
            addit = 0;
            score = 0;
        } else {
            // addit keeps tMs after this method, so restarting takes the points back out of score.
            addit = tMs;
            score += tMs;
        }
        if (bonusOnly) {
            Game.appendValue(messageBuffer,
                    lookupText(0, 85),
                    addit);
            Game.appendValue(messageBuffer,
                    lookupText(0, 86),
                    score);
            if (updateBest(currentState, score)) {
                messageBuffer.append(lookupText(0, 94));
            }
        }
        if (IntruderAlert) {
            if (!bonusOnly) {
                Game.appendValue(messageBuffer,
                        lookupText(0, 135),
                        lookupText(0, statTitleId[currentState]));
            }
        }
        displayText(messageBuffer);
        // levelWon and wasGameOver are both set only after the text is laid out; leaveLevel and
        // showHeader read wasGameOver later.
        levelWon = true;
        wasGameOver = false;
        Game.canvas.setScreen(6);
    }

    /**
     * Replaces any shown text with the given buffer and lays it out.
     */
    private static void displayText(StringBuffer buffer) {
        // Any text still shown is torn down first, so only one text block with one running
        // transition exists at a time.
        if (textActive) {
            clearText();
        }
        textActive = true;
        scrollTimer = 0;
        animateOut();
        layoutText(buffer);
        needsFullRedraw = true;
    }

    /**
     * Hides the current text and resets the choices.
     */
    private static void clearText() {
        if (textActive) {
            textActive = false;
            endTransition();
        }
        // The choices are reset even when no text was active.
        setChoices(-1, 1);
    }

    /**
     * Moves the selection and, once confirmed and faded out, switches to the given mode.
     */
    private static void updateMenu(boolean allowUp, boolean allowDown, boolean back, int nextState2) {
        animateBar(allowUp, allowDown);
        // The mode changes only once the fade has finished, so a confirm pressed mid-fade is
        // ignored until then.
        if ((back ||
                ((GameCanvas) Game.canvas).isHeld((byte) 27)) &&
                isFadedOut()) {
            clearText();
            needsFullRedraw = true;
            fadeLevel = 0;
            currentMode = nextState2;
        }
    }

    /**
     * Resets the translation and redraws the whole screen.
     */
    private static void renderScreen(Graphics splashBuffer, boolean forceRedraw) {
        if (!forceRedraw) {
            setChoices(4, 1);
        }
        // Translating by the negative of the current offset puts the origin back at the screen's
        // top-left before clipping and drawing.
        splashBuffer.translate(-splashBuffer.getTranslateX(),
                -splashBuffer.getTranslateY());
        clipScreen(splashBuffer);
        drawSlide(splashBuffer, forceRedraw, true);
        needsFullRedraw = forceRedraw;
    }

    /**
     * Opens the dialog whose text depends on whether the last level was passed.
     */
    private static void showHeader() {
        if (textActive) {
            clearText();
        }
        textActive = true;
        messageBuffer.setLength(0);
        // The body text depends on whether the last result came through showStatus (93) or
        // showResult (92). Texts 4 and 5 label the two choices.
        if (wasGameOver) {
            messageBuffer.append(lookupText(0, 93));
        } else {
            messageBuffer.append(lookupText(0, 92));
        }
        drawDialog(messageBuffer,
                lookupText(0, 4),
                lookupText(0, 5), 1, 0, true);
    }

    /**
     * Handles the dialog choice: the first item restarts the level, any other leaves it.
     */
    private static void handleInput2(boolean confirm, boolean allowUp, boolean allowDown) {
        handleInput(allowUp, allowDown, false);
        if (confirm ||
                ((GameCanvas) Game.canvas).isHeld((byte) 27)) {
            // Item id 1 saves and reloads the same state in place. Any other id runs leaveLevel,
            // which releases resources and saves.
            if (getSelectedItemId() == 1) {
                saveGame();
                restartLevel();
            } else {
                leaveLevel();
            }
            clearText();
        }
    }

    /**
     * Prepares the level banner shown in bonus mode.
     */
    private static void initCredits() {
        if (bonusOnly) {
            Come = false;
            animationCounter = 0;
            creditTimer = 0;
            // Text 90 takes the one-based level number (level 0 shows 1), and text 91 takes the
            // value 3.
            Game.appendValue(dialogMsg = new StringBuffer(), lookupText(0, 90), level + 1);
            Game.appendValue(dialogMsg, lookupText(0, 91), 3);
        }
    }

    private static boolean isCreditsDone() {
        if (!bonusOnly)
            return true;
        // The closing phase ends once the curve value reaches 255. The waiting phase switches to
        // closing after more than 2000 of accumulated frame time or a key hold.
        if (Come) {
            if (interpolateCurve(animationCounter, CURVE_ANIM) >= 255) {
                return true;
            }
        } else if (creditTimer > 2000 ||
                ((GameCanvas) Game.canvas).wasHeldLastFrame()) {
            dialogMsg = null;
            animationCounter = 0;
            needsFullRedraw = true;
            Come = true;
        }
        return false;
    }

    private static void drawCredits(Graphics g2d) {
        if (!bonusOnly)
            return;
        int alpha;
        animationCounter += Game.frameDelta;
        alpha = interpolateCurve(animationCounter, CURVE_ANIM);
        // The curve value 0 to 255 scales to widths 0 to 14; a value of 128 gives 7. While
        // closing, the width is mirrored as 15 minus that.
        int width = alpha * 15 >> 8;
        if (Come) {
            needsFullRedraw = true;
            width = 15 - width;
        }
        // Centres the panel: on a 176-wide screen with width 7, left is (176 - 7) >> 1 = 84.
        int left = Game.screenWidth - width >> 1;
        drawPanel(g2d, left, width);
        ((GameCanvas) Game.canvas).setImage(Game.images[5]);
        // The text, and the timer that isCreditsDone checks, advance only once the opening
        // animation is complete.
        if (!Come && alpha >= 255) {
            creditTimer += Game.frameDelta;
            drawMultiLineText(
                    g2d, dialogMsg, 88, left, 1);
        }
    }

    private static void releaseResources() {
        curText = null;
        clearText();
        // Layers 0 and 1 are kept; every layer from index 2 on is dropped.
        for (int i = 2; i < Game.layers.length; i++) {
            Game.layers[i] = null;
        }
        if (theColors != null) {
            theColors.clearTiles();
            theColors = null;
        }
        if (theModel != null) {
            theModel.clearTiles();
            theModel = null;
        }
        ((GameCanvas) Game.canvas).clearSprites();
    }

    private static void shuffleIndices(int[] array, int shuffleSize) {
        for (int a = 0; a < array.length; a++) {
            array[a] = a;
        }
        // Only whole blocks of shuffleSize entries are shuffled, each within itself, and
        // shuffleSize must be positive. With length 10 and size 4, entries 0 to 3 and 4 to 7 are
        // mixed, while 8 and 9 stay in place.
        for (int i = 0; i < (array.length) / shuffleSize; i++) {
            for (int j = 0; j < shuffleSize; j++) {
                int pos1 = i * shuffleSize + randomBelow(shuffleSize);
                int pos2 = i * shuffleSize + randomBelow(shuffleSize);
                int value = array[pos1];
                array[pos1] = array[pos2];
                array[pos2] = value;
            }
        }
    }

    private static void markUnlocked(int state) {
        int index = levelIndex(state);
        // Progress is only raised, never lowered. Reaching level index 4 or 5 also sets its bonus
        // flag.
        if (levelsChecked[index] < 3) {
            levelsChecked[index] = 3;
            if (index == 4) {
                bonusAwarded1 = true;
            } else if (index == 5) {
                bonusAwarded2 = true;
            }
        }
    }

    private static boolean isUnlocked(int state) {
        int index = levelIndex(state);
        // A level counts as unlocked once its progress value is above zero.
        if (levelsChecked[index] > 0) {
            return true;
        }
        return false;
    }

    private static void restartLevel() {
        // Passes level 0 and the doNothing flag, so the resources stay loaded. The level and the
        // score are reset only when the last result came through showStatus.
        enterScreen(currentState, 0, bonusOnly, true);
    }

    /**
     * Maps a state to the level it belongs to.
     */
    private static int levelIndex(int state) {
        // States 6 and 9 map to 0, 7 to 3 and 8 to 2; all others keep their own value. This makes
        // an index already in 0 to 5 map to itself.
        if (state != 6 && state != 9) {
            if (state == 7) {
                state = 3;
            } else if (state == 8) {
                state = 2;
            }
        } else {
            state = 0;
        }
        return state;
    }

    /**
     * Sets up the given state; a restart keeps the loaded resources.
     */
    private static void enterScreen(int toScreen, int cellSize, boolean quitIf2, boolean doNothing) {
        currentState = toScreen;
        Game.resetFrame();
        int index = levelIndex(toScreen);
        if (!doNothing) {
            releaseResources();
            loadResources();
        }
        // Takes back any points still held in addit, which are those from showResult.
        score -= addit;
        addit = 0;
        // A fresh entry always resets level, score and best score; a restart resets them only
        // after a showStatus result.
        if (!doNothing || wasGameOver) {
            level = cellSize;
            score = 0;
            bestScore = 0;
        }
        bonusOnly = quitIf2;
        startedInBonusMode = quitIf2;
        // Outside bonus mode, or from level 2 on, this is true. Otherwise the next level number
        // must reach the stored progress: in bonus mode with cellSize 0 and progress 3, 1 >= 3 is
        // false.
        levelWon = !bonusOnly || level >= 2 || cellSize + 1 >= levelsChecked[index];
        IntruderAlert = false;
        // isUnlocked receives the level index, which maps to itself, and the alert is raised while
        // that level's progress is still zero.
        if (!isUnlocked(index)) {
            IntruderAlert = true;
        }
        needsFullRedraw = true;
        currentMode = 0;
        nextState = 0;
        switch (currentState) {
            case 4:
                bonusAwarded1 = true;
                break;
            case 5:
                bonusAwarded2 = true;
                break;
            default:
                break;
        }
        // On a restart every state goes to mode 2 with nextState 2; a fresh entry stays in mode 0.
        if (doNothing) {
            switch (currentState) {
                case 0:
                case 6:
                case 9:
                    currentMode = 2;
                    break;
                case 1:
                    currentMode = 2;
                    break;
                case 2:
                case 8:
                    currentMode = 2;
                    break;
                case 3:
                case 7:
                    currentMode = 2;
                    break;
                case 4:
                    currentMode = 2;
                    break;
                case 5:
                    currentMode = 2;
                    break;
                default:
                    break;
            }
            nextState = currentMode;
        }
    }
}
