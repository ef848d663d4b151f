/*
 * Drives the end-of-round clue screen. loadRound compares every tracked entry's value before and
 * after a round record is applied, and turns each change into a tagged text line; it also reloads
 * the background, the character image and the hint when their entries change. Text lives in a pool
 * of reusable StringBuffers in lines, with a parallel tag array, and is filled through clearLines
 * and addLine. Soft-key choices are picked by setChoices, which caches the last pair, and are
 * painted by drawChoices as text or as sprites depending on screenMode. drawScroll animates the
 * panel open or closed from a time accumulator, and all state is static and shared between these
 * calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Ecran des indices : messages de fin de manche, libelles des touches programmables,
// panneau anime et tableau des meilleurs scores.
final class ClueScreen {

    private static boolean enabled = false;
    private static Image barImage;
    private static int viewX;
    private static int viewY;
    private static final int contentHeight;
    /**
     * Height left once 45 pixels above and 35 below are taken off, for example 208 - 80 = 128 on a
     * 208-pixel screen.
     */
    private static final int listHeight = GameEngine.screenHeight - 45 - 35;
    /**
     * Fixed-point fraction of the screen height, about 0.586: for 208 pixels, 208 * 600 = 124800,
     * and shifting right by 10 gives 121.
     */
    private static final int dialogHeight = GameEngine.screenHeight * 600 >> 10;
    /**
     * Sits 70 pixels above the bottom edge; showTextPage passes it when it lays out the body
     * block.
     */
    private static final int footerY = GameEngine.screenHeight - 50 - 20;
    private static final int[] menuOrder = {2, 3, 1, 0, 4, 5};
    private static final int[] altMenuOrder = {6, 1, 2, 3, 4, 5};
    private static final int[] stageTextIds = {73, 74, 72, 71, 70, 69, 68, 70, 69, 68, 67, 66, 65, 64, 63, 62, 61, 65, 63, 48,
            59, 58, 57, 65, 47, 56, 55, 54, 53, 65, 57};
    /**
     * Indexed by baseScore in showTextPage for the page-0 heading text; flowIds holds the matching
     * body text, and both have nine entries.
     */
    private static final int[] frameIdsA = {119, 120, 121, 122, 123, 124, 125, 126, 126};
    private static final int[] flowIds = {127, 128, 129, 130, 131, 132, 133, 134, 134};
    private static final int[] levelTextIds = {83, 82, 81, 80, 79, 78, 77, 76, 75};
    /**
     * Indexed by a background index; showMenu and selectBackground both load the sprite set
     * glyphCodes[index] into slot 3.
     */
    private static final int[] glyphCodes = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081, 3079, 3084,
            3077, 3075};
    private static int backgroundId = -1;
    // -2 : aucun fond charge
    private static int lastBgIndex = -2;
    private static final int[] slotOrder = {0, 1, 2, 3, 4};
    /**
     * charId, heartIndex and currentLevel use -1 for an absent entry, and loadRound rereads them
     * from the "char1", "heart_rate" and "map" entries.
     */
    private static int charId = -1;
    private static int heartIndex = -1;
    private static int currentLevel = -1;
    private static int scoreBonus = 0;
    private static int depth = 0;
    private static int frameCount = 0;
    /**
     * resetBuffers replaces these buffers and messageBuffer with new instances; answerBuffer is
     * never replaced there.
     */
    private static StringBuffer lineBuffer = new StringBuffer();
    private static StringBuffer bannerBuffer = new StringBuffer();
    private static StringBuffer bodyText = new StringBuffer();
    private static StringBuffer answerBuffer = new StringBuffer();
    /**
     * currentState2 and countdown2 are set together: to startValue or 1 in startRound, to -80 in
     * endRound and to 1 in resetGame. loadRound sets only countdown2, to 70 or -52.
     */
    private static int currentState2;
    private static int countdown2;
    private static int cursorLine;
    private static int frameCounter2;
    private static int countdown;
    /**
     * Requests a full repaint of the panel or page; drawScroll leaves it set only while the panel
     * is closing.
     */
    static boolean forceRedraw;
    private static boolean clearPending;
    static boolean fadeReset;
    private static final int[] exitMenuItems;
    /**
     * Time accumulator that is read through interpolateCurve with alphaTable; drawScroll adds
     * frameTime to it on every frame.
     */
    private static int fadeLevel;
    private static int bufferUsed;
    private static boolean[] dirtyRegions;
    private static boolean leftHeld;
    private static boolean rightHeld;
    /**
     * Pool of line buffers. lineOffsets2 is a parallel array holding one tag per line, and
     * lineCount is the number of lines in use.
     */
    private static StringBuffer[] lines;
    private static int[] lineOffsets2;
    private static int lineCount;
    private static int cursorY;
    private static Image background2;
    /**
     * Indexed by charId, not by a background index; loadBackground loads background2 from it.
     */
    private static final int[] bgImageIds;
    private static int exitMode;
    private static int moveCount2;
    private static int savedFrame;
    private static int pageIndex;
    /**
     * lastSelection and pendingRecord hold the left and right soft-key codes last passed to
     * setChoices; they let setChoices skip rebuilding labels that have not changed.
     */
    private static int lastSelection;
    private static int pendingRecord;
    /**
     * Set only in screenMode 0; in the other modes drawChoices draws sprites instead of these
     * labels.
     */
    private static String leftLabel;
    private static String rightLabel;
    /**
     * Best score per stage, indexed through toStage; buildSummary prints the first six entries.
     */
    private static final int[] bestScores;
    private static int cursorY2;
    private static int currentSlot;
    /**
     * Holds four ints per slot, read at currentSlot << 2; drawScroll takes the first of them as
     * the height of the fully opened panel.
     */
    private static int[] layout;
    private static final int[] exitTransitionIds;
    private static CharGlyph[] loadedSprites;
    private static short inputState;
    private static int animTime;
    /**
     * Drift offset of the first panel sprite. It moves toward targetX and targetYPos, and each
     * target comes from randomRange(-8, 8).
     */
    private static int cageX;
    private static int cageY;
    private static int angle;
    /**
     * Curve that drives the drift; its first element is overwritten with inputState each time a
     * new target is picked.
     */
    private static short[] cellData;
    private static int targetX;
    private static int targetYPos;
    private static int startX;
    private static int startYPos;
    private static boolean needsLayout;
    private static boolean menuDirty;
    private static boolean needsBannerRedraw;
    private static int fadeStep;
    private static String cachedTitle;
    private static int menuIndex;
    private static int lastScore;
    private static int screenMode;
    private static int bonusTimer;
    private static int bonusMask;
    /**
     * Curve read by interpolateCurve; a result of 255 or more counts as fully open.
     */
    private static final short[] alphaTable;
    private static final byte[] byteTable;
    private static int baseOffset;
    private static int barHeight;
    private static int accumulatedOffset;
    private static StringBuffer messageBuffer;
    private static final int[] statLabelIds;
    private static GameEngine canvas;
    private static TiledBackground background;
    private static int[] itemSlots;
    private static String[] ruleKeys;
    private static int entryCount;
    private static boolean hasWarning;
    private static boolean lockedLayout;
    private static int bonusPoints2;
    private static int baseScore;
    private static int[] categoryIds;
    private static int jumpTarget;

    /**
     * Allocates fresh text buffers so that no earlier text carries over. It then releases sprite
     * set 1, the shared sprites and barImage before asking for garbage collection; the try only
     * absorbs an exception thrown by System.gc.
     */
    private static void resetBuffers() {
        lineBuffer = new StringBuffer();
        bannerBuffer = new StringBuffer();
        bodyText = new StringBuffer();
        messageBuffer = new StringBuffer();
        startScrollEffect();
        GameEngine.spriteSets[1] = null;
        GameEngine.releaseSprites();
        barImage = null;
        try {
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the screen's resources after resetBuffers has freed them: sprite set 13, the
     * character image and the background glyph set. It then picks the screen number from
     * screenMode and baseScore.
     */
    private static void showMenu() {
        resetBuffers();
        GameEngine.spriteSets[13] = GameEngine.loadSpriteSet(24581);
        // A character without a background gets background 15 written into the "bg" entry, so
        // later reads of that entry agree with backgroundId.
        if (charId != -1) {
            if (backgroundId == -1) {
                setStringByName("bg", 2, 15);
                backgroundId = 15;
            }
            loadBackground(charId);
        }
        if (backgroundId != -1) {
            // lastBgIndex records which set is loaded, so loadRound calls selectBackground only
            // when the index actually changes.
            lastBgIndex = backgroundId;
            GameEngine.loadSpriteSetInto(glyphCodes[backgroundId], 3);
        } else {
            lastBgIndex = -2;
        }
        // Mode 1 loads a five-sprite range into set 6 and refreshes the hint; the screen choice
        // below depends on mode 0 versus any other mode.
        if (screenMode == 1) {
            GameEngine.spriteSets[6] = GameEngine.loadSpriteRange(24578, 24576, 5);
            updateHint();
        }
        if (screenMode == 0) {
            GameEngine.loadSpriteSetInto(24586, 1);
            // In mode 0, baseScore 2 gets screen 5 plus an extra sprite set in slot 14; every
            // other baseScore uses screen 2.
            if (baseScore == 2) {
                GameEngine.setScreen(5);
                GameEngine.loadSpriteSetInto(24577, 14);
            } else {
                GameEngine.setScreen(2);
            }
        } else {
            GameEngine.loadSpriteSetInto(24585, 1);
            GameEngine.setScreen(1);
        }
    }

    private static void clearLines() {
        // The buffers are allocated once, keyed on lines[0] being null. After that the same
        // buffers are emptied with setLength(0), so repeated rounds do not allocate.
        if (lines[0] == null) {
            for (int i = 0; i < 10; i++) {
                lines[i] = new StringBuffer();
            }
        }
        for (int i = 0; i < lines.length; i++) {
            lines[i].setLength(0);
        }
        for (int i = 0; i < lineOffsets2.length; i++) {
            lineOffsets2[i] = 0;
        }
        lineCount = 0;
        cursorY = 0;
    }

    /**
     * Hands buffer and the next pooled line to copyBuffer, then stores index as that line's tag.
     * The tags used are 3 and 4 for record kinds 2 and 3, 1 for a "$" gain, 2 for item 10 and 0
     * otherwise.
     */
    private static void addLine(StringBuffer buffer, int index) {
        lineOffsets2[lineCount] = index;
        copyBuffer(lines[lineCount], buffer);
        lineCount++;
    }

    /**
     * Applies a round's outcome and builds its messages. The "game", "map", "heart_rate", "bg" and
     * "char1" entries are first cleared to -1, so afterwards only the entries the record sets
     * again are non-negative. Field 2 of every entry is snapshotted, the record is applied, and
     * every entry whose field 2 moved gets a line chosen by its rule key.
     */
    private static void loadRound(int index) {
        resetFlags();
        // Starts at 851 each round; only a kind-2 record with changes resets it to 0 further down.
        bonusTimer = 851;
        // Values from before the round, compared later to tell whether the character or the hint
        // changed and whether the previous background was 14.
        int bgBefore = getStringPriority("bg", 2);
        int charBefore = getStringPriority("char1", 2);
        int heartBefore = getStringPriority("heart_rate", 2);
        setStringByName("game", 2, -1);
        setStringByName("map", 2, -1);
        setStringByName("heart_rate", 2, -1);
        currentLevel = -1;
        setStringByName("bg", 2, -1);
        setStringByName("char1", 2, -1);
        // valeurs avant la manche, pour annoncer ce qui a change
        int[] oldCounts = new int[entryCount];
        for (int i = 0; i < entryCount; i++) {
            oldCounts[i] = getStringField(i, 2);
        }
        int entry = index;
        int entryCopy = index;
        // Reset here, so any value other than -1 afterwards can only come from the calls made
        // below.
        jumpTarget = -1;
        // When the entry is available, field 3 of every entry becomes its field 2 before the
        // record from categoryIds[index] is applied; otherwise the pending target is pushed and
        // lines are built.
        if (checkAvailable(entryCopy)) {
            for (int i = 0; i < entryCount; i++) {
                setStringField(i, 2, getStringField(i, 3));
            }
            applyRecord(bonusPoints2 = getEntryField(categoryIds[entryCopy], 0));
        } else {
            int pending;
            pushPending(pending = jumpTarget);
            buildLines();
        }
        if (jumpTarget != -1) {
        }
        bodyText.setLength(0);
        clearLines();
        int changed = 0;
        int kind;
        // Field 4 of the record selects the opening line's tag, and field 5 its text. Kind 2 gives
        // tag 3 and sets countdown2 to 70, kind 3 gives tag 4, and any other value except -1 gives
        // tag 0.
        if ((kind = getRecordField(bonusPoints2, 4)) != -1) {
            if (kind == 2) {
                int field;
                addLine(getLineBuffer(field = getRecordField(bonusPoints2, 5)), 3);
                countdown2 = 70;
            } else if (kind == 3) {
                int field;
                addLine(getLineBuffer(field = getRecordField(bonusPoints2, 5)), 4);
            } else {
                int field;
                StringBuffer buffer;
                addLine(buffer = getLineBuffer(field = getRecordField(bonusPoints2, 5)), 0);
            }
            changed = 1;
        }
        // Only entries whose field 2 changed and whose key is non-empty report. Keys starting with
        // i, q or c must be at least two characters long, since charAt(1) is read.
        for (int j = 0; j < entryCount; j++) {
            int newValue = getStringField(j, 2);
            if (oldCounts[j] != newValue && ruleKeys[j].length() != 0) {
                if (ruleKeys[j].equals("$")) {
                    // Reports only when field 5 is 1 or 2. For example, 10 to 15 gives text 25
                    // with "5...", then text 27 with 15, tagged 1. The reverse, 15 to 10, uses
                    // text 26 with "5..." and tag 0.
                    if (getStringField(j, 5) == 1 || getStringField(j, 5) == 2) {
                        changed = 1;
                        bodyText.setLength(0);
                        int diff;
                        // diff is never zero here, because entries that stayed equal were skipped
                        // above.
                        if ((diff = newValue - oldCounts[j]) > 0) {
                            bodyText.append(lookupText(1, 25));
                            bodyText.append(newValue - oldCounts[j]);
                            bodyText.append("...");
                        } else {
                            bodyText.append(lookupText(1, 26));
                            bodyText.append(oldCounts[j] - newValue);
                            bodyText.append("...");
                        }
                        bodyText.append('\n');
                        bodyText.append(lookupText(1, 27));
                        bodyText.append(newValue);
                        if (diff > 0) {
                            addLine(bodyText, 1);
                        } else {
                            StringBuffer target;
                            addLine(target = bodyText, 0);
                        }
                    }
                }
                if (ruleKeys[j].equals("score")) {
                    changed = 1;
                    bodyText.setLength(0);
                    // Gains of 400 or more use text 36, smaller gains use text 37 and losses use
                    // text 38; for example, 100 to 550 is +450 and picks text 36. The shown total
                    // adds scoreBonus to the new value.
                    if (newValue - oldCounts[j] > 0) {
                        if (newValue - oldCounts[j] >= 400) {
                            GameEngine.appendFormatted(bodyText, lookupText(1, 36), newValue - oldCounts[j]);
                        } else {
                            GameEngine.appendFormatted(bodyText, lookupText(1, 37), newValue - oldCounts[j]);
                        }
                    } else {
                        GameEngine.appendFormatted(bodyText, lookupText(1, 38), newValue - oldCounts[j]);
                    }
                    bodyText.append("\n");
                    bodyText.append(lookupText(1, 39));
                    bodyText.append(newValue + scoreBonus);
                    bodyText.append("\n");
                    StringBuffer target;
                    addLine(target = bodyText, 0);
                }
                // cles "iN" / "iNN" : objet obtenu
                char ch1;
                // An "i" followed by one or two digits gives the index, so "i12" becomes 1 * 10 +
                // 2 = 12. Only an increase to a positive value reports. Index 10 adds a line with
                // no text and tag 2 instead of the upper-cased name.
                if (ruleKeys[j].charAt(0) == 'i' && (ch1 = ruleKeys[j].charAt(1)) <= '9' && ch1 >= '0') {
                    changed = 1;
                    int diff = ruleKeys[j].charAt(1) - 48;
                    if (ruleKeys[j].length() > 2) {
                        diff = diff * 10 + (ruleKeys[j].charAt(2) - 48);
                    }
                    bodyText.setLength(0);
                    if (oldCounts[j] < newValue && newValue > 0) {
                        bodyText.append(lookupText(1, 28));
                        bodyText.append(storyText(diff).toUpperCase());
                        if (diff != 10) {
                            StringBuffer target;
                            addLine(target = bodyText, 0);
                        } else {
                            addLine((StringBuffer) null, 2);
                        }
                    }
                }
                char ch2;
                // Every changed "q" key adds a line. The line carries text 29 and sets hasWarning
                // and lockedLayout only when field 2 has reached 3; otherwise the line is empty.
                if (ruleKeys[j].charAt(0) == 'q' && (ch2 = ruleKeys[j].charAt(1)) <= '9' && ch2 >= '0') {
                    changed = 1;
                    ruleKeys[j].charAt(1);
                    int diff = 0;
                    bodyText.setLength(0);
                    if (getStringField(j, 2) == 3) {
                        hasWarning = true;
                        lockedLayout = true;
                        bodyText.setLength(0);
                        bodyText.append(lookupText(1, 29));
                    }
                    StringBuffer target;
                    addLine(target = bodyText, 0);
                }
                char ch3;
                if (ruleKeys[j].charAt(0) == 'c' && (ch3 = ruleKeys[j].charAt(1)) <= '9' && ch3 >= '0') {
                    if (changed == 0) {
                        changed = 1;
                    }
                    // The digit is 1-based, so "c3" asks printClue for clue 2.
                    int diff = ruleKeys[j].charAt(1) - 48 - 1;
                    bodyText.setLength(0);
                    GameEngine.appendFormatted(bodyText, lookupText(1, 173), printClue(diff));
                    StringBuffer target;
                    addLine(target = bodyText, 0);
                }
            }
        }
        // Read after the record was applied; because "game" was cleared at the start, this is -1
        // unless a call in between set it again.
        int gameState = getStringPriority("game", 2);
        int gameDiff = getStringPriority("game_diff", 2);
        // A jump target discards every collected line and shows only the text for that target.
        if (jumpTarget != -1) {
            bodyText.setLength(0);
            bodyText.append((Object) getLineBuffer(jumpTarget));
            clearLines();
            StringBuffer target;
            addLine(target = bodyText, 0);
            countdown2 = -52;
        } else {
            // Without a jump, lastScore counts the round, and the cached ids are refreshed from
            // whatever the record wrote into their entries.
            lastScore++;
            menuIndex = 0;
            clearState();
            backgroundId = getStringPriority("bg", 2);
            charId = getStringPriority("char1", 2);
            heartIndex = getStringPriority("heart_rate", 2);
            // A map entry restores saved state; without one, sprite sets 10 and 11 are released.
            if ((currentLevel = getStringPriority("map", 2)) != -1) {
                readSaveState();
            } else {
                GameEngine.spriteSets[11] = null;
                GameEngine.spriteSets[10] = null;
            }
            if (charId != -1) {
                // The header item is set up only when the record removed the background and the
                // previous background was 14.
                if (backgroundId == -1 && bgBefore == 14) {
                    setupItem(fadeStep, buildClueHeader(charId), 96, 43, 15, 2, false);
                }
                if (backgroundId == -1) {
                    setStringByName("bg", 2, 15);
                    backgroundId = 15;
                }
                // The character image is reloaded and the aim reset only when "char1" changed
                // during this round.
                if (charBefore != charId) {
                    loadBackground(charId);
                    resetAim();
                }
            }
            // No reload happens when the background is unchanged or absent (-1).
            if (backgroundId != lastBgIndex && backgroundId != -1) {
                selectBackground(backgroundId);
            }
            if (heartIndex != heartBefore) {
                updateHint();
            }
            // When any line was added, countdown2 becomes 70 for a kind-2 record and -52
            // otherwise, including the case where kind is -1.
            if (changed != 0) {
                if (kind == 2) {
                    bonusTimer = 0;
                    countdown2 = 70;
                } else {
                    countdown2 = -52;
                }
            }
        }
        // A non-negative "game" entry starts the next round at once, with start value 100 and the
        // "game_diff" entry as the slot.
        if (gameState >= 0) {
            startRound(gameState, 100, gameDiff, false);
        }
    }

    private static void loadBackground(int index) {
        // The image index is a character id, so background2 comes from bgImageIds[index] rather
        // than from glyphCodes.
        bonusMask = 65535;
        background2 = ResourceLoader.loadImage(bgImageIds[index]);
        needsBannerRedraw = true;
    }

    private static void selectBackground(int backgroundIndex) {
        // Menu and banner are marked dirty because the glyph set in slot 3 is about to change;
        // recording lastBgIndex stops loadRound from reloading the same set.
        menuDirty = true;
        needsBannerRedraw = true;
        lastBgIndex = backgroundIndex;
        GameEngine.spriteSets[3] = GameEngine.loadSpriteSet(glyphCodes[backgroundIndex]);
    }

    /**
     * Sprites, items and layout are reset first, so enterScreen starts from empty. A new round
     * starts the counters at 1 and switches to screenMode 1, while a resumed round uses startValue
     * and places the tile at slot + 1. For example, loadRound passes 100 with isNew false, so
     * countdown2, currentState2 and frameCounter2 all become 100.
     */
    private static void startRound(int level, int startValue, int slot, boolean isNew) {
        GameEngine.releaseSprites();
        bufferUsed = 0;
        resetAllItems();
        accumulatedOffset = 0;
        initSmallLayout();
        menuIndex = 0;
        if (isNew) {
            countdown2 = 1;
        } else {
            countdown2 = startValue;
        }
        currentState2 = countdown2;
        frameCounter2 = startValue;
        GameEngine.gameMode = 1;
        boolean isNewCopy = isNew;
        int slotCopy = slot;
        int levelCopy = level;
        enterScreen(level, slotCopy, isNewCopy, false);
        if (isNew) {
            screenMode = 1;
        } else {
            placeTile(level, slot + 1, false);
        }
        // -1 matches no left case, so the left key stays blank and the right key gets record 1.
        setChoices(-1, 1);
        GameEngine.refresh();
    }

    private static void setSpeedForDifficulty() {
        // baseScore values share tracks in pairs: 0 and 1 give 7, 2 and 4 give 8, 3 and 6 give 9,
        // 5 and 7 give 10, and anything else stops the track with -1. For example, baseScore 6
        // selects track 9.
        if (baseScore == 0 || baseScore == 1) {
            GameEngine.screen.setTrack(7);
        } else if (baseScore == 2 || baseScore == 4) {
            GameEngine.screen.setTrack(8);
        } else if (baseScore == 3 || baseScore == 6) {
            GameEngine.screen.setTrack(9);
        } else if (baseScore == 5 || baseScore == 7) {
            GameEngine.screen.setTrack(10);
        } else {
            GameEngine.screen.setTrack(-1);
        }
    }

    private static void configureCanvas() {
        ((GameCanvas) GameEngine.screen).loadStrings(1024);
    }

    static void endRound() {
        // Values are saved before they are overwritten: moveCount2 keeps currentState2 from before
        // both counters become -80, and exitMode keeps the mode from before gameMode drops to 0.
        // accumulatedOffset grows by baseOffset on every call, so repeated exits add up.
        savedFrame = bufferUsed;
        pageIndex = GameEngine.pageNumber;
        GameEngine.screen.setTrack(-1);
        moveCount2 = currentState2;
        currentState2 = -80;
        countdown2 = -80;
        exportFullState(exitTransitionIds);
        accumulatedOffset += baseOffset;
        exitMode = GameEngine.gameMode;
        GameEngine.gameMode = 0;
        GameEngine.refresh();
        forceRedraw = true;
    }

    private static void resetGame() {
        // Returns to the exit menu with no line selected, and the counters restart at 1 as they
        // would for a new round.
        GameEngine.gameMode = 0;
        GameEngine.setMenu(exitMenuItems);
        int[] slots = itemSlots;
        cursorLine = -1;
        clearSlots();
        resetBuffers();
        countdown2 = 1;
        currentState2 = 1;
    }

    private static void setChoices(int selection, int record) {
        // Calling again with the same pair does nothing, so clearPending is raised only on a real
        // change. Text labels exist only in screenMode 0; other modes leave them null, and
        // drawChoices picks sprites from the same codes. A code without a case leaves that side
        // blank.
        if (selection == lastSelection && pendingRecord == record) return;
        clearPending = true;
        lastSelection = selection;
        pendingRecord = record;
        leftLabel = null;
        rightLabel = null;
        if (screenMode == 0) {
            switch (lastSelection) {
                case 0:
                    leftLabel = lookupText(0, 32);
                    break;
                case 4:
                    leftLabel = lookupText(99, 9);
                    break;
                case 6:
                    leftLabel = lookupText(99, 17);
                    break;
                case 7:
                    leftLabel = lookupText(99, 12);
                    break;
            }
            switch (pendingRecord) {
                case 1:
                    rightLabel = lookupText(99, 8);
                    break;
                case 2:
                    rightLabel = lookupText(99, 11);
                    break;
                case 3:
                    rightLabel = lookupText(99, 13);
                    break;
                case 8:
                    rightLabel = lookupText(99, 18);
                    break;
            }
            // if reversed swap both
            if (AppSettings.softkeyReverse) {
                String tmp = leftLabel;
                leftLabel = rightLabel;
                rightLabel = tmp;
            }
        }
    }

    /**
     * A held key is drawn one pixel lower (screenHeight - 3 instead of - 4) and, for text, in
     * style 1 instead of 2. The x values 4 and 172 leave a 4-pixel margin on the 176-wide layout,
     * and anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
     */
    private static void drawChoices(Graphics graphics) {
        CharGlyph leftSprite = null;
        CharGlyph rightSprite = null;
        if (screenMode == 0) {
            if (AppSettings.softkeyReverse) {
                boolean tmpHeld = leftHeld;
                leftHeld = rightHeld;
                rightHeld = tmpHeld;
            }
            if (leftLabel != null) {
                if (leftHeld) {
                    ((GameCanvas) GameEngine.screen).loadSlot(GameEngine.textStyles[1]);
                    drawAlignedText(graphics, leftLabel, 4, GameEngine.screenHeight - 3, 36);
                } else {
                    ((GameCanvas) GameEngine.screen).loadSlot(GameEngine.textStyles[2]);
                    drawAlignedText(graphics, leftLabel, 4, GameEngine.screenHeight - 4, 36);
                }
            }
            if (rightLabel != null) {
                if (rightHeld) {
                    ((GameCanvas) GameEngine.screen).loadSlot(GameEngine.textStyles[1]);
                    drawAlignedText(graphics, rightLabel, 172, GameEngine.screenHeight - 3, 40);
                } else {
                    ((GameCanvas) GameEngine.screen).loadSlot(GameEngine.textStyles[2]);
                    drawAlignedText(graphics, rightLabel, 172, GameEngine.screenHeight - 4, 40);
                }
            }
        } else {
            // Mode 1 takes sprites from set 1 and the other modes from set 0. In both, each key's
            // normal frame is followed by its held frame at the next index, for example 5/6 or
            // 15/16.
            if (screenMode == 1) {
                switch (lastSelection) {
                    case 0:
                        if (leftHeld) {
                            leftSprite = GameEngine.spriteSets[1][6];
                        } else {
                            leftSprite = GameEngine.spriteSets[1][5];
                        }
                        break;
                    case 4:
                    case 6:
                        if (leftHeld) {
                            leftSprite = GameEngine.spriteSets[1][14];
                        } else {
                            leftSprite = GameEngine.spriteSets[1][13];
                        }
                        break;
                }
                switch (pendingRecord) {
                    case 1:
                        if (rightHeld) {
                            rightSprite = GameEngine.spriteSets[1][8];
                        } else {
                            rightSprite = GameEngine.spriteSets[1][7];
                        }
                        break;
                    case 2:
                    case 8:
                        if (rightHeld) {
                            rightSprite = GameEngine.spriteSets[1][16];
                        } else {
                            rightSprite = GameEngine.spriteSets[1][15];
                        }
                        break;
                }
            } else {
                switch (lastSelection) {
                    case 0:
                    case 4:
                        if (leftHeld) {
                            leftSprite = GameEngine.spriteSets[0][1];
                        } else {
                            leftSprite = GameEngine.spriteSets[0][0];
                        }
                        break;
                }
                switch (pendingRecord) {
                    case 2:
                        if (rightHeld) {
                            rightSprite = GameEngine.spriteSets[0][5];
                        } else {
                            rightSprite = GameEngine.spriteSets[0][4];
                        }
                        break;
                    case 3:
                        if (rightHeld) {
                            rightSprite = GameEngine.spriteSets[0][3];
                        } else {
                            rightSprite = GameEngine.spriteSets[0][2];
                        }
                        break;
                }
            }
            // if reversed swap both
            if (AppSettings.softkeyReverse) {
                CharGlyph swap = leftSprite;
                leftSprite = rightSprite;
                rightSprite = swap;
            }
            // Sprites use the same held offset and the same anchors as the text labels.
            if (leftSprite != null) {
                if (leftHeld) {
                    drawSpriteAligned(graphics, leftSprite, 4, GameEngine.screenHeight - 3, 0, 36);
                } else {
                    drawSpriteAligned(graphics, leftSprite, 4, GameEngine.screenHeight - 4, 0, 36);
                }
            }
            if (rightSprite != null) {
                if (rightHeld) {
                    drawSpriteAligned(graphics, rightSprite, 172, GameEngine.screenHeight - 3, 0, 40);
                } else {
                    drawSpriteAligned(graphics, rightSprite, 172, GameEngine.screenHeight - 4, 0, 40);
                }
            }
        }
    }

    // Quatre coins clignotants autour d'un rectangle, selon l'ancrage donne.
    private static void drawCorners(Graphics graphics, int x, int y, int w, int h, int flags) {
        // The flag bits match Graphics HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM (32), and x
        // and y are moved to the top-left corner. For example, HCENTER with w 40 shifts x left by
        // 20.
        if ((flags & 1) == 1) x -= w / 2;
        if ((flags & 2) == 2) y -= h / 2;
        if ((flags & 8) == 8) x -= w;
        if ((flags & 0x20) == 32) y -= h;
        // The cast applies first, then the shift, then the mask, so this reads bit 7 of the clock.
        // pulse therefore flips between 0 and 1 every 128 ms, and all four corners step one pixel
        // inward together.
        int pulse = (int) System.currentTimeMillis() >> 7 & 1;
        CharGlyph[] sprites = GameEngine.spriteSets[0];
        // Each corner uses its own transform value and its own Graphics anchor (TOP|LEFT 20,
        // TOP|RIGHT 24, BOTTOM|LEFT 36, BOTTOM|RIGHT 40).
        drawSpriteAligned(graphics, sprites[7], x + pulse, y + pulse, 0, 20);
        drawSpriteAligned(graphics, sprites[7], x + w - pulse, y + pulse, 2, 24);
        drawSpriteAligned(graphics, sprites[7], x + pulse, y + h - pulse, 1, 36);
        drawSpriteAligned(graphics, sprites[7], x + w - pulse, y + h - pulse, 3, 40);
    }

    private static boolean updateBest(int stage, int score) {
        int stageIndex = toStage(stage);
        // The comparison is strict, so equalling the stored best returns false and leaves it
        // unchanged.
        if (bestScores[stageIndex] < score) {
            bestScores[stageIndex] = score;
            return true;
        }
        return false;
    }

    private static void buildSummary() {
        // Records are loaded first so bestScores is current. The body then lists text 35 formatted
        // with frameCount, followed by six label and value pairs from statLabelIds and bestScores,
        // separated by blank lines.
        loadRecords();
        bannerBuffer.setLength(0);
        bannerBuffer.append(lookupText(0, 28));
        bodyText.setLength(0);
        bodyText.append(lookupText(0, 34));
        GameEngine.appendFormatted(bodyText, lookupText(0, 35), frameCount);
        bodyText.append("\n\n");
        bodyText.append(lookupText(0, 33));
        for (int i = 0; i < 6; i++) {
            bodyText.append("\n\n");
            bodyText.append(lookupText(0, statLabelIds[i]));
            bodyText.append("\n");
            bodyText.append(bestScores[i]);
        }
        setupText(bannerBuffer, bodyText);
    }

    private static void drawPanel(Graphics graphics, int y, int height) {
        // Fills a full-width band starting at y and draws lines at both y and y + height, so the
        // band covers height + 1 rows.
        graphics.setColor(4120);
        graphics.fillRect(0, y, 176, height);
        graphics.setColor(2539455);
        drawHLine(graphics, 0, 176, y);
        drawHLine(graphics, 0, 176, y + height);
    }

    private static void showTextPage(int titleId, int bodyId, int altId, int page) {
        cursorY2 = page;
        int topPad;
        int bottomPad;
        // Page 0 gets keys (6, 1), page 1 gets (6, 3) and page 2 gets (7, 3); any other page keeps
        // the previous keys.
        switch (page) {
            case 0:
                setChoices(6, 1);
                break;
            case 1:
                setChoices(6, 3);
                break;
            case 2:
                setChoices(7, 3);
                break;
        }
        GameEngine.screen.setTrack(-1);
        bufferUsed = 0;
        resetAllItems();
        topPad = 0;
        bottomPad = 0;
        if (screenMode == 0) {
            topPad = 2;
            bottomPad = 2;
        }
        bannerBuffer.setLength(0);
        if (page == 0) {
            // Page 0 shows the level intro titled with baseScore + 1, so baseScore 0 shows 1;
            // other pages use titleId, bodyId and altId from group 0.
            GameEngine.appendFormatted(bannerBuffer, lookupText(99, 14), baseScore + 1);
        } else {
            bannerBuffer.append(lookupText(0, titleId));
        }
        addTextBlockWrapped(bannerBuffer, 156, 0, topPad, 30, true);
        bannerBuffer.setLength(0);
        bodyText.setLength(0);
        if (page == 0) {
            // A baseScore of 9 or more leaves both blocks empty.
            if (baseScore < frameIdsA.length) {
                bannerBuffer.append(lookupText(1, frameIdsA[baseScore]));
                bodyText.append(lookupText(1, flowIds[baseScore]));
            }
        } else {
            bannerBuffer.append(lookupText(0, bodyId));
            bodyText.append(lookupText(0, altId));
        }
        addTextBlockWrapped(bannerBuffer, 156, 0, bottomPad, 30, true);
        // The body block is narrowed by the scrollbar width and receives footerY where the
        // headings receive 0.
        addTextBlockWrapped(bodyText, 156 - getScrollbarWidth(), footerY, bottomPad, 30, false);
        forceRedraw = true;
    }

    private static boolean isFadeDone() {
        // Returns true once the curve at the current fadeLevel reaches 255; when the key was held
        // last frame, isFadedOut is called first.
        if (((GameCanvas) GameEngine.screen).wasHeldLastFrame()) {
            isFadedOut();
        }
        if (interpolateCurve(fadeLevel, alphaTable) >= 255) {
            return true;
        }
        return false;
    }

    private static void appendLabel(String text, int first, int second) {
        // Places text in bodyText and opens a two-button dialog with texts 5 and 4 of group 99;
        // note that second is passed before first.
        bodyText.setLength(0);
        bodyText.append(text);
        StringBuffer target = bodyText;
        int zero = 0;
        int secondCopy = second;
        int firstCopy = first;
        StringBuffer copy = target;
        drawDialog(target, lookupText(99, 5), lookupText(99, 4), secondCopy, firstCopy, false);
    }

    private static void showMessage(StringBuffer buffer) {
        // One-button variant of the dialog: text 6, no second label, arguments 1 and 0.
        drawDialog(buffer, lookupText(99, 6), null, 1, 0, true);
    }

    // Ouverture ou fermeture animee du panneau ; une fois ouvert, le premier sprite derive au hasard.
    private static void drawScroll(Graphics graphics, boolean reverse) {
        // A fadeReset request sets fadeLevel to 16777215 before this frame's frameTime is added to
        // it.
        if (fadeReset) {
            fadeLevel = 16777215;
            fadeReset = false;
        }
        int h1 = layout[currentSlot << 2];
        int alpha = interpolateCurve(fadeLevel += GameEngine.frameTime, alphaTable);
        // For example, h1 120 at alpha 128 gives 60, and closing also gives 120 - 60 = 60. At
        // alpha 255 the height is 119, and closing leaves 1.
        int height = h1 * alpha >> 8;
        if (reverse) {
            height = h1 - height;
        }
        // Subtraction binds before the shift, so the panel is centred vertically: on a 208-pixel
        // screen, (208 - 120) >> 1 = 44.
        int top = GameEngine.screenHeight - height >> 1;
        if (forceRedraw || reverse || needsLayout) {
            drawPopup(graphics, top, height, true);
        }
        // The cage sprite drifts only once the panel is fully open and not closing; while opening,
        // forceRedraw is cleared after the first repaint.
        if (alpha < 255 || reverse) {
            forceRedraw = reverse;
        } else {
            // Reaching the target starts a new leg: the old target becomes the start, and the
            // curve time restarts from 0.
            if (cageX == targetX && cageY == targetYPos) {
                startX = targetX;
                startYPos = targetYPos;
                targetX = randomRange(-8, 8);
                targetYPos = randomRange(-8, 8);
                angle = inputState;
                cellData[0] = (short) angle;
                animTime = 0;
            } else {
                animTime += GameEngine.frameTime;
                int deltaX = targetX - startX;
                int deltaY = targetYPos - startYPos;
                // Multiplying before dividing keeps precision. For example, start 0, target 8 and
                // curve 128 give 128 * 8 / 255 = 4.
                cageX = startX + interpolateCurve(animTime, cellData) * deltaX / 255;
                cageY = startYPos + interpolateCurve(animTime, cellData) * deltaY / 255;
            }
            short spriteHeight = loadedSprites[0].height;
            graphics.setColor(255);
            // Clips to the inner area of the first sprite, centred on x 88: the left edge is 88 -
            // ((w - 8) >> 1) + 5, the width w - 18 and the height h - 24. This keeps the drifting
            // sprite inside the frame, and clipToScreen lifts the clip again.
            graphics.clipRect(88 - (loadedSprites[0].frameWidth(0) - 8 >> 1) + 5, top + 10 + 8 + 8, loadedSprites[0].frameWidth(0) - 8 - 10, loadedSprites[0].frameHeight(0) - 8 - 16);
            drawSpriteAligned(graphics, loadedSprites[0], 88 + cageX, top + 10 + cageY + (spriteHeight >> 1) + 4, 0, 3);
            drawSpriteAligned(graphics, loadedSprites[1], 88, top + 10 + (spriteHeight >> 1) + 4, 0, 3);
            drawSpriteAligned(graphics, loadedSprites[2], 88, top + 10 + (spriteHeight >> 1) + 4, 0, 3);
            clipToScreen(graphics);
            // The bar is barHeight * baseOffset rows tall and ends 5 pixels above the panel
            // bottom. The popup is repainted inside that clip before the items are painted and
            // unloaded.
            int barSize = barHeight * baseOffset;
            int barSizeCopy = barSize;
            int barTop = top + height - barSize - 5;
            Graphics graphicsCopy = graphics;
            clipToSelection(graphics, barTop, barSizeCopy, true);
            drawPopup(graphics, top, height, true);
            paintItems(graphics, top + height - barSize - 5, barSize, true, true, true, true);
            unloadItems();
            needsLayout = false;
            forceRedraw = reverse;
        }
    }
}
