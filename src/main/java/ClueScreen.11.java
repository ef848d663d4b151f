/*
 * Drives a branching text chapter. loadChapter reads a chapter's text line offsets and its binary
 * tables of keys, records, option entries and effects into flat arrays. applyRecord then shows one
 * record: it queues the record's text ids, filters its options through the effect chains in
 * checkAvailable and copies the loaded lines into the header, body, footer and answer buffers.
 * Text is fetched lazily, with ids queued by pushPending and decoded by buildLines into a small
 * slot cache. Keys hold integer variables whose committed values carry between chapters through
 * loadKeyNames, and restoreState rebuilds a position from saved ints, while a time budget, an
 * interrupt hook and a one-byte record store slot share the same static state.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ClueScreen {
    private static long startTime;
    static boolean running = false;
    private static boolean optionFlag = false;
    private static int counter;
    /**
     * Milliseconds allowed since startTime; checkTimeLimit lengthens it by each pause so paused
     * time is not counted.
     */
    private static int timeBudget;
    static boolean paused;
    /**
     * Set together with paused; checkTimeLimit adds the time since this moment to timeBudget once,
     * then clears paused.
     */
    static long pauseStartTime;
    private static final int configValue;
    private static boolean choiceMade = false;
    private static final int[] modeTable = {2, 2, 2, 3, 6, 4, 5, 7};
    private static final int[] frameCodes = {83, 82, 81, 80, 79, 78, 77, 76, 75};
    private static final int[] resourceCodes = {3076, 3085, 3086, 3072, 3080, 3078, 3074, 3080, 3082, 3083, 3073, 3081,
            3079, 3084, 3077, 3075};
    private static final int[] orderTable = {0, 1, 2, 3, 4};
    private static int pendingCursor = -1;
    private static StringBuffer workBuffer = new StringBuffer();
    private static int state;
    static boolean statusFlag;
    static boolean modeFlag;
    public static boolean displayFlag;
    private static Image image;
    private static int bestTime;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutStep;
    private static int layoutOffset;
    private static String title;
    private static final short[] shortTable;
    private static final byte[] byteTable;
    private static final boolean[] flags;
    private static GameScreen screen;
    private static Controller controller;
    /**
     * Scratch line that readLine fills before buildLines unescapes it into a slot.
     */
    private static StringBuffer lineBuffer3;
    /**
     * Thirty decoded line slots; for the first lineCount3 slots, slot i holds the text whose id is
     * pendingIds[i].
     */
    private static StringBuffer[] lineBuffers;
    private static int[] pendingIds;
    private static int lineCount3;
    /**
     * Text ids waiting for the next buildLines; unused entries are -1 and pendingCount is the next
     * free index.
     */
    private static int[] pendingQueue;
    private static int pendingCount;
    private static StringBuffer scratchBuffer;
    /**
     * Start of each text line, measured from the start of the chapter text block; the index is the
     * text id.
     */
    private static int[] lineOffsets;
    private static int recordSize;
    private static int enterEffectCount;
    private static int exitEffectCount;
    private static int entryEffectCount;
    /**
     * Six ints per key: 0 a short read from data, 1 the value restored on reset, 2 the committed
     * value, 3 the working value that effects change, 5 the last operator applied.
     */
    private static int[] keyMap;
    private static String[] conditionKeys3;
    /**
     * Number of keys in keyMap and conditionKeys3.
     */
    private static int effectLimitCount;
    private static int recordByteSize;
    private static int enterEffectStart;
    private static int exitEffectStart;
    private static int optionStart;
    /**
     * Records of recordByteSize shorts each: 1 to 3 are text ids, 4 a flag, and 5 a text id used
     * only when 4 is not -1; then come enter-effect ids, exit-effect ids and option entry ids, all
     * padded with -1.
     */
    private static short[] visibleLines;
    private static int dispatchBitmaskSize;
    /**
     * Option entries of dispatchBitmaskSize shorts each: 0 the target record, 1 the text id, 2
     * zero when the entry needs no check, then effect ids padded with -1.
     */
    private static short[] hintQueue3;
    /**
     * Effects of nine ints each: 0 target key, 1 value or source, 2 upper bound for random, 3
     * mode, 5 operator, 6 limit, 7 condition, 8 the value given to jumpTarget on failure.
     */
    private static int[] scrollPages2;
    /**
     * True once a record offers no available option; isFinalChapter reads it.
     */
    private static boolean hintInHistory;
    private static boolean choiceConfirmed;
    private static final int[] headerOffsets;
    private static final int[] chapterOffsets;
    /**
     * Committed key values captured by loadKeyNames, matched by name to the next chapter's keys
     * that still hold -5.
     */
    private static int[] savedKeyValues;
    private static String[] savedKeyNames;
    private static int savedKeyCount;
    private static int currentRecord;
    private static int baseScore;
    private static StringBuffer hintHeader;
    private static StringBuffer hintBody;
    private static StringBuffer hintFooter;
    private static StringBuffer[] answerLines;
    /**
     * Entry ids of the options that passed their checks, compacted into the first hintItemCount2
     * places.
     */
    private static int[] dispatchBitmask;
    private static int[] heartFlags2;
    private static int[] heartFlags3;
    private static int hintItemCount2;
    /**
     * Field 8 of the last effect whose condition failed; applyRecord resets it to -1 after
     * filtering.
     */
    private static int jumpTarget;
    private static Random random;
    private static String recordStoreName;
    /**
     * Buffer for the one-byte save slot; its first byte is the value readSaveSlot returns.
     */
    private static byte[] recordBuffer2;

    /**
     * There is no bound check here: callers rely on buildLines emptying the queue before it fills.
     */
    private static void pushPending(int value) {
        pendingQueue[pendingCount++] = value;
    }

    /**
     * Drops every cached line and loads exactly the queued ids, so any line that is not queued
     * again must be fetched anew.
     */
    private static void buildLines() {
        int[] queue = pendingQueue;
        for (int i = 0; i < 30; i++) {
            pendingIds[i] = -1;
            lineBuffers[i].setLength(0);
        }
        // The chapter text block is chosen by baseScore plus eight times bestTime.
        ResourceLoader.openBlock(chapterOffsets[baseScore + (bestTime << 3)]);
        // lineOffsets are relative to this position, so each id is reached with a single seek.
        int savedPos = GameCanvas.dataPos;
        int slot = 0;
        // Slots fill in queue order with -1 entries skipped, so a duplicated id takes two slots
        // and findLine returns the first of them.
        for (int pos = 0; pos < queue.length; pos++) {
            if (queue[pos] >= 0) {
                GameCanvas.dataPos = savedPos + lineOffsets[queue[pos]];
                lineBuffer3.setLength(0);
                int len = readLine(lineBuffer3);
                StringBuffer buffer = lineBuffers[slot];
                buffer.setLength(0);
                for (int charIndex = 0; charIndex < len; charIndex++) {
                    char ch = lineBuffer3.charAt(charIndex);
                    // A backslash followed by n or N becomes a newline, so a\nb turns into a,
                    // newline, b; a backslash before any other character, or at the end of the
                    // line, is kept.
                    if (ch == '\\') {
                        if (charIndex < len - 1) {
                            if (lineBuffer3.charAt(charIndex + 1) == 'n'
                                    || lineBuffer3.charAt(charIndex + 1) == 'N') {
                                buffer.append('\n');
                                charIndex++;
                            } else {
                                buffer.append(ch);
                            }
                        } else {
                            buffer.append(ch);
                        }
                    } else {
                        buffer.append(ch);
                    }
                }
                pendingIds[slot] = queue[pos];
                slot++;
            }
        }
        lineCount3 = slot;
        pendingCount = 0;
        // Empties the queue for the next round of pushPending calls.
        for (int i = 0; i < 30; i++) {
            pendingQueue[i] = -1;
        }
    }

    /**
     * Linear search of the loaded slots; returns -1 when the id is not loaded.
     */
    private static int findLine(int id) {
        for (int i = 0; i < lineCount3; i++) {
            if (pendingIds[i] == id) return i;
        }
        return -1;
    }

    /**
     * A miss queues the id and reloads, yet still returns null this time; copyBuffer then clears
     * its target, so the text appears only on a later call.
     */
    private static StringBuffer getLineBuffer(int id) {
        if (id == -1) {
            return null;
        }
        int pos;
        if ((pos = findLine(id)) == -1) {
            pushPending(id);
            buildLines();
            return null;
        }
        return lineBuffers[pos];
    }

    /**
     * Copies character by character so target keeps its own storage; the same buffer is left as it
     * is, and a null source empties target.
     */
    private static void copyBuffer(StringBuffer target, StringBuffer source) {
        if (target == source) {
            return;
        }
        if (source == null) {
            target.setLength(0);
            return;
        }
        target.setLength(0);
        for (int i = 0; i < source.length(); i++) {
            target.append(source.charAt(i));
        }
    }

    // Reads one UTF-8 encoded line, skipping byte order marks; after a CR the next byte is skipped as well.
    private static int readLine(StringBuffer buffer) {
        // Returns the number of characters appended, not the number of bytes read.
        int count = 0;
        while (true) {
            int lead = GameCanvas.readByte() & 255;
            int raw;
            // Bytes below 192, including stray continuation bytes, are taken as they are.
            if (lead < 192) {
                raw = lead;
            } else if (lead < 224) {
                // Two-byte form: for example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 233.
                raw = (lead & 31) << 6 | GameCanvas.readByte() & 255 & 63;
            } else if (lead < 240) {
                raw = ((lead & 15) << 6 | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63;
            } else {
                // Four-byte values do not fit in a char and are cut to their low sixteen bits by
                // the cast below.
                raw = (((lead & 7) << 6 | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63) << 6
                    | GameCanvas.readByte() & 255 & 63;
            }
            if (raw == 65279) continue;
            // Only a line feed or a carriage return ends the loop; there is no end-of-data check.
            if (raw == 10) {
                return count;
            } else if (raw != 13) {
                buffer.append((char) raw);
                count++;
            } else {
                GameCanvas.dataPos++;
                return count;
            }
        }
    }

    /**
     * Must run before any record is applied, because it sizes every table that applyRecord,
     * checkAvailable and the key accessors index.
     */
    private static void loadChapter() {
        choiceMade = false;
        choiceConfirmed = false;
        ResourceLoader.openBlock(chapterOffsets[baseScore
                              + (bestTime << 3)]);
        int savedPos = GameCanvas.dataPos;
        scratchBuffer.setLength(0);
        // The first line holds the number of text lines; a value that parseIntOr cannot read gives
        // 0 lines.
        readLine(scratchBuffer);
        lineOffsets =
            new int[GameCanvas.parseIntOr(scratchBuffer.toString(), 0)];
        // Reads each line once just to note where it starts, so lineOffsets[0] is the line after
        // the count line.
        for (int i = 0; i < lineOffsets.length; i++) {
            lineOffsets[i] = GameCanvas.dataPos - savedPos;
            scratchBuffer.setLength(0);
            readLine(scratchBuffer);
        }
        hintInHistory = false;
        ResourceLoader.openBlock(headerOffsets[baseScore]);
        // Four header bytes give options per record, enter effects, exit effects and effects per
        // option entry.
        recordSize = GameCanvas.readByte() & 255;
        enterEffectCount = GameCanvas.readByte() & 255;
        exitEffectCount = GameCanvas.readByte() & 255;
        entryEffectCount = GameCanvas.readByte() & 255;
        // Record layout: 6 header values, enter effects, exit effects, options
        recordByteSize = 6 + enterEffectCount + exitEffectCount + recordSize;
        // For example, 4 options, 2 enter effects and 3 exit effects give a stride of 15, with
        // enter effects at 6, exit effects at 8 and options at 11.
        enterEffectStart = 6;
        optionStart = (exitEffectStart = 6 + enterEffectCount) + exitEffectCount;
        // Option entries hold three fixed fields before their effect ids.
        dispatchBitmaskSize = 3 + entryEffectCount;
        dispatchBitmask = new int[recordSize];
        heartFlags2 = new int[enterEffectCount];
        heartFlags3 = new int[exitEffectCount];
        short keyMapCount;
        keyMap = new int[(keyMapCount = GameCanvas.readShort()) * 6];
        effectLimitCount = 0;
        conditionKeys3 = new String[keyMapCount];
        // Each key is a length-prefixed name of one byte per character, then a short, then an int
        // start value that also becomes its committed and working value.
        for (int i = 0; i < keyMapCount; i++) {
            int base = i * 6;
            short len = GameCanvas.readShort();
            scratchBuffer.setLength(0);
            for (int j = 0; j < len; j++) {
                scratchBuffer
                .append((char) (GameCanvas.readByte() & 255));
            }
            conditionKeys3[i] = scratchBuffer.toString();
            keyMap[base] = GameCanvas.readShort();
            keyMap[base + 1] = GameCanvas.readInt();
            keyMap[base + 2] = keyMap[base + 1];
            keyMap[base + 3] = keyMap[base + 1];
            effectLimitCount++;
        }
        // Keys still holding -5 take over the values saved from the previous chapter
        if (baseScore > 0) {
            for (int i = 0; i < savedKeyCount; i++) {
                int id;
                if ((id = indexOfString(savedKeyNames[i])) >= 0
                        && getStringField(id, 2) == -5) {
                    // Setting field 1 as well makes resetChapter return to the carried value
                    // instead of -5.
                    setStringField(id, 2, savedKeyValues[i]);
                    setStringField(id, 3, savedKeyValues[i]);
                    setStringField(id, 1, savedKeyValues[i]);
                }
            }
        }
        short recordCount;
        visibleLines =
            new short[(recordCount = GameCanvas.readShort()) * recordByteSize];
        for (int i = 0; i < recordCount; i++) {
            int base = i * recordByteSize;
            visibleLines[base] = GameCanvas.readShort();
            visibleLines[base + 1] = GameCanvas.readShort();
            visibleLines[base + 2] = GameCanvas.readShort();
            visibleLines[base + 3] = GameCanvas.readShort();
            visibleLines[base + 4] = GameCanvas.readShort();
            if (visibleLines[base + 4] != -1) {
                // In the first record of the first chapter with AppSettings.softkeyReverse set,
                // field 5 is forced to 48; the stored short is still read so the stream stays
                // aligned.
                if (i == 0 && baseScore == 0) {
                    if (AppSettings.softkeyReverse) {
                        visibleLines[base + 5] = 48;
                        GameCanvas.readShort();
                    } else {
                        visibleLines[base + 5] =
                            GameCanvas.readShort();
                    }
                } else {
                    visibleLines[base + 5] =
                        GameCanvas.readShort();
                }
            } else {
                visibleLines[base + 5] = -1;
            }
            // Each list is stored with its own count and padded here to the fixed width with -1,
            // which every reader treats as empty.
            short aCount = GameCanvas.readShort();
            for (int k = 0; k < aCount; k++) {
                visibleLines[base + enterEffectStart
                                  + k] = GameCanvas.readShort();
            }
            for (int k = aCount; k < enterEffectCount; k++) {
                visibleLines[base + enterEffectStart
                                  + k] = -1;
            }
            short bCount = GameCanvas.readShort();
            for (int k = 0; k < bCount; k++) {
                visibleLines[base + exitEffectStart
                                  + k] = GameCanvas.readShort();
            }
            for (int k = bCount; k < exitEffectCount; k++) {
                visibleLines[base + exitEffectStart
                                  + k] = -1;
            }
            short cCount = GameCanvas.readShort();
            for (int k = 0; k < cCount; k++) {
                visibleLines[base + recordByteSize
                                  - recordSize + k] = GameCanvas.readShort();
            }
            for (int k = cCount; k < recordSize; k++) {
                visibleLines[base + recordByteSize
                                  - recordSize + k] = -1;
            }
        }
        short entryCount;
        hintQueue3 =
            new short[(entryCount = GameCanvas.readShort()) * dispatchBitmaskSize];
        for (int i = 0; i < entryCount; i++) {
            int base = i * dispatchBitmaskSize;
            hintQueue3[base] = GameCanvas.readShort();
            hintQueue3[base + 1] = GameCanvas.readShort();
            // Field 2 is a single byte; applyRecord skips the checks when it is zero.
            hintQueue3[base + 2] = (short) GameCanvas.readByte();
            short paramCount =
                GameCanvas.readShort();
            for (int k = 0; k < paramCount; k++) {
                hintQueue3[base + dispatchBitmaskSize
                                    - entryEffectCount + k] = GameCanvas.readShort();
            }
            for (int k = paramCount; k < entryEffectCount; k++) {
                hintQueue3[base + dispatchBitmaskSize
                                    - entryEffectCount + k] = -1;
            }
        }
        short effectCount;
        // Effect fields mix shorts, ints and bytes in a fixed order, so these reads must not be
        // reordered.
        scrollPages2 = new int[(effectCount = GameCanvas.readShort()) * 9];
        for (int i = 0; i < effectCount; i++) {
            int base = i * 9;
            scrollPages2[base] = GameCanvas.readShort();
            scrollPages2[base + 1] = GameCanvas.readInt();
            scrollPages2[base + 2] = GameCanvas.readByte();
            scrollPages2[base + 3] = GameCanvas.readByte();
            scrollPages2[base + 4] = GameCanvas.readByte();
            scrollPages2[base + 5] = GameCanvas.readByte();
            scrollPages2[base + 6] = GameCanvas.readInt();
            scrollPages2[base + 7] = GameCanvas.readByte();
            scrollPages2[base + 8] =
                GameCanvas.readShort();
        }
        // Shows the chapter's first record.
        applyRecord(0);
    }

    /**
     * Drops the chapter tables and recreates the text buffers, leaving no chapter loaded;
     * loadChapter must run before any record is accessed again.
     */
    private static void clearState() {
        choiceMade = false;
        choiceConfirmed = false;
        keyMap = null;
        conditionKeys3 = null;
        effectLimitCount = 0;
        visibleLines = null;
        hintQueue3 = null;
        scrollPages2 = null;
        dispatchBitmask = null;
        heartFlags2 = null;
        heartFlags3 = null;
        currentRecord = 0;
        hintItemCount2 = 0;
        hintHeader = new StringBuffer();
        hintBody = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            answerLines[i] = new StringBuffer();
        }
        for (int i = 0; i < 30; i++) {
            lineBuffers[i] = new StringBuffer();
        }
    }

    /**
     * Restarts the loaded chapter without rereading data: every key's committed and working values
     * go back to field 1, and record 0 is shown again.
     */
    private static void resetChapter() {
        choiceMade = false;
        choiceConfirmed = false;
        currentRecord = 0;
        for (int i = 0; i < effectLimitCount; i++) {
            int base = i * 6;
            keyMap[base + 2] = keyMap[base + 1];
            keyMap[base + 3] = keyMap[base + 1];
        }
        applyRecord(currentRecord);
        hintInHistory = false;
    }

    /**
     * Snapshots the committed value of each named key for the next chapter. A key with an empty
     * name keeps a null name, which indexOfString never matches, so it is not carried over.
     */
    private static void loadKeyNames() {
        savedKeyValues =
            new int[savedKeyCount = effectLimitCount];
        savedKeyNames =
            new String[savedKeyCount];
        for (int i = 0; i < savedKeyCount; i++) {
            if (conditionKeys3[i].length() > 0) {
                scratchBuffer.setLength(0);
                scratchBuffer.append(conditionKeys3[i]);
                savedKeyNames[i] = scratchBuffer.toString();
                savedKeyValues[i] = getStringField(i, 2);
            }
        }
    }

    /** Loads the texts of a record and collects the options that are currently available. */
    private static void applyRecord(int recordIndex) {
        // The exit effects checked below come from currentRecord, not from recordIndex.
        int base = recordIndex * recordByteSize;
        // Header, body and footer text ids are queued first so that one buildLines call loads
        // everything.
        pushPending(visibleLines[base + 1]);
        pushPending(visibleLines[base + 2]);
        pushPending(visibleLines[base + 3]);
        if (visibleLines[base + 4] != -1) {
            pushPending(visibleLines[base + 5]);
        }
        for (int i = 0; i < enterEffectCount; i++) {
            heartFlags2[i] =
                visibleLines[base + enterEffectStart + i];
        }
        for (int i = 0; i < exitEffectCount; i++) {
            heartFlags3[i] =
                visibleLines[base + exitEffectStart + i];
        }
        hintItemCount2 = 0;
        // An option that fails its check is overwritten by the next candidate, because
        // hintItemCount2 grows only on success; slots holding entries 5, 9 and 7, where 9 fails,
        // leave 5 and 7 in places 0 and 1.
        for (int i = 0; i < recordSize; i++) {
            if (visibleLines[base + optionStart + i] != -1) {
                dispatchBitmask[hintItemCount2] =
                    visibleLines[base + optionStart + i];
                // The text id is queued before the check and again when it passes, so a shown
                // option occupies two line slots.
                pushPending(getEntryField(dispatchBitmask[hintItemCount2], 1));
                if (getEntryField(dispatchBitmask[hintItemCount2], 2) == 0
                        || checkAvailable(hintItemCount2)) {
                    pushPending(getEntryField(dispatchBitmask[hintItemCount2], 1));
                    hintItemCount2++;
                }
            } else {
                // An empty slot clears the answer line at the same slot index, not at the
                // compacted index.
                answerLines[i].setLength(0);
            }
        }
        // Discards any jump target set by failed conditions during filtering.
        jumpTarget = -1;
        buildLines();
        // A record with no available option marks the end for isFinalChapter.
        if (hintItemCount2 == 0) {
            hintInHistory = true;
        } else {
            for (int i = 0; i < hintItemCount2; i++) {
                // Each answer line takes the text of an entry that passed, in compacted order.
                copyBuffer(answerLines[i],
                    getLineBuffer(hintQueue3[dispatchBitmask[i] * dispatchBitmaskSize + 1]));
            }
        }
        copyBuffer(hintHeader, getLineBuffer(visibleLines[base + 1]));
        copyBuffer(hintBody, getLineBuffer(visibleLines[base + 2]));
        copyBuffer(hintFooter, getLineBuffer(visibleLines[base + 3]));
    }

    private static int getStringField(int index, int field) {
        return keyMap[index * 6 + field];
    }

    /**
     * Returns the committed value of the named key, or -1 when no key has that name.
     */
    private static int getStringPriority(String name, int anchor) {
        if (indexOfString(name) < 0) {
            return -1;
        } else {
            return keyMap[(indexOfString(name)
                                 * 6) + 2];
        }
    }

    /**
     * A negative index, which indexOfString gives for an unknown name, is ignored.
     */
    private static void setStringField(int index, int field, int value) {
        if (index >= 0) {
            keyMap[index * 6 + field] = value;
        }
    }

    /**
     * Writes only the committed value, field 2; the working value is refreshed from it at the next
     * checkAvailable.
     */
    private static void setStringByName(String name, int anchor, int value) {
        setStringField(indexOfString(name), 2, value);
    }

    private static int getRecordField(int record, int field) {
        return visibleLines[recordByteSize * record
                             + field];
    }

    private static int getEntryField(int entry, int field) {
        return hintQueue3[dispatchBitmaskSize * entry
                              + field];
    }

    private static int getEffectField(int effect, int field) {
        return scrollPages2[effect * 9
                               + field];
    }

    /**
     * Operator codes: 1 add, 2 subtract, 3 multiply, 4 integer divide, 5 replace, 6 scale by whole
     * hundreds, 7 keep; any other code yields 0.
     */
    private static int applyOperator(int value, int op, int operand) {
        switch (op) {
        case 1:
            return value + operand;
        case 2:
            return value - operand;
        case 3:
            return value * operand;
        case 4:
            // An operand of 0 throws ArithmeticException.
            return value / operand;
        case 5:
            return operand;
        case 6:
            // operand / 100 truncates first: value 50 with operand 150 gives 50 * 1 = 50, and any
            // operand below 100 gives 0.
            return value * (operand / 100);
        case 7:
            return value;
        default:
            return 0;
        }
    }

    /**
     * Returns a value from min to max - 1. For min 3 and max 7 the remainder modulo 4 has an
     * absolute value of 0 to 3, giving 3 to 6. min must be below max, since equal bounds throw
     * ArithmeticException.
     */
    private static int randomRange(int min, int max) {
        return min + Math.abs
        (random.nextInt() % (max - min));
    }

    /**
     * Changes only the target key's working value, field 3, and records the operator in field 5.
     * Mode 0 takes field 1 as the operand, mode 1 a random number from field 1 up to but not
     * including field 2, and mode 2 the committed value of the key indexed by field 1; other modes
     * change nothing.
     */
    private static void executeEffect(int effect) {
        int target;
        int current =
            getStringField
            (target = getEffectField(effect, 0), 3);
        int source =
            getEffectField(effect, 1);
        int operand =
            getEffectField(effect, 2);
        int mode = getEffectField(effect, 3);
        int op = getEffectField(effect, 5);
        switch (mode) {
        case 0:
            int newValue = applyOperator(current, op, source);
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
            return;
        case 1:
            int randVal = randomRange(source, operand);
            newValue = applyOperator(current, op, randVal);
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
            return;
        case 2:
            newValue = applyOperator
                       (current, op, getStringField(source, 2));
            setStringField(target, 3, newValue);
            setStringField(target, 5, op);
        default:
            return;
        }
    }

    /**
     * Compares the subject key's working value with the limit: 0 always runs, 1 needs greater, 2
     * less, 3 equal and 4 not equal. On failure the effect does not run, jumpTarget takes field 8
     * and false is returned; unknown codes run nothing yet return true.
     */
    private static boolean checkCondition(int effect) {
        int cond = getEffectField(effect, 7);
        int subject = getEffectField(effect, 0);
        int limit = getEffectField(effect, 6);
        switch (cond) {
        case 0:
            executeEffect(effect);
            break;
        case 1:
            if (getStringField(subject, 3) > limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 2:
            if (getStringField(subject, 3) < limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 3:
            if (getStringField(subject, 3) == limit) {
                executeEffect(effect);
            } else {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            break;
        case 4:
            if (getStringField(subject, 3) == limit) {
                jumpTarget = getEffectField(effect, 8);
                return false;
            }
            executeEffect(effect);
        }
        return true;
    }

    // Runs the effects of leaving the current record, of the option and of entering its target
    private static boolean checkAvailable(int activeIndex) {
        // Every check starts from the committed values, so effects from an earlier check do not
        // leak into this one, and working values left behind by a failure are overwritten by the
        // next call.
        for (int i = 0; i < effectLimitCount; i++) {
            setStringField(i, 3,
                getStringField(i, 2));
        }
        // Effects stack in order, so a later condition sees the changes of earlier effects; an
        // exit effect adding 2 to a key at 3 lets an option that requires more than 4 pass.
        for (int i = 0; i < exitEffectCount; i++) {
            int recCond;
            if ((recCond = getRecordField(currentRecord,
                    exitEffectStart + i)) != -1) {
                if (!checkCondition(recCond)) {
                    return false;
                }
            }
        }
        for (int i = 0; i < entryEffectCount; i++) {
            int entryCond;
            if ((entryCond = getEntryField(dispatchBitmask[activeIndex],
                    dispatchBitmaskSize - entryEffectCount + i)) != -1) {
                if (!checkCondition(entryCond)) {
                    return false;
                }
            }
        }
        // Field 0 of the entry names the record the option leads to, whose enter effects are
        // checked last.
        int entry = getEntryField(dispatchBitmask[activeIndex], 0);
        for (int i = 0; i < enterEffectCount; i++) {
            int recCond;
            if ((recCond = getRecordField(entry,
                    enterEffectStart + i)) != -1) {
                if (!checkCondition(recCond)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Linear first-match search over key names; a null name never matches and gives -1.
     */
    private static int indexOfString(String name) {
        int count = effectLimitCount;
        for (int i = 0; i < count; i++) {
            if (conditionKeys3[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFinalChapter() {
        if (hintInHistory && (baseScore == 7 || baseScore == 8)) {
            return true;
        }
        return false;
    }

    /**
     * The saved ints must come in this order: chapter, record, then for each key its committed
     * value followed by its reset value. loadChapter shows record 0 first, the saved values then
     * overwrite any carried-over ones, and the saved record is shown.
     */
    private static void restoreState() {
        baseScore = readSavedInt();
        currentRecord = readSavedInt();
        loadChapter();
        int index = 0;
        for (int i = 0; i < effectLimitCount; i++, index += 6) {
            keyMap[index + 2] = readSavedInt();
            keyMap[index + 1] = readSavedInt();
        }
        // Working values are not saved, because checkAvailable recomputes them from the committed
        // ones.
        applyRecord(currentRecord);
    }

    /**
     * Returns the first byte of record 1, creating the store if it is missing.
     */
    private static int readSaveSlot() {
        try {
            RecordStore recordStore;
            (recordStore = RecordStore.openRecordStore
            (recordStoreName, true)).getRecord(1,
                recordBuffer2, 0);
            if (recordBuffer2 != null) {
                recordStore.closeRecordStore();
                return recordBuffer2[0];
            } else {
                recordBuffer2[0] = (byte)AppSettings.demoPlayLimit;
                recordStore.addRecord(recordBuffer2, 0, 1);
                recordStore.closeRecordStore();
                return AppSettings.demoPlayLimit;
            }
        } catch (Exception e) {
            // Any failure, such as record 1 not existing yet, stores AppSettings.demoPlayLimit as
            // a new one-byte record and returns it; errors while doing so are ignored.
            try {
                recordBuffer2[0] = (byte)AppSettings.demoPlayLimit;
                RecordStore recordStore = RecordStore.openRecordStore
                                          (recordStoreName, true);
                recordStore.addRecord(recordBuffer2, 0, 1);
                recordStore.closeRecordStore();
            } catch (Exception e1) { }
            return AppSettings.demoPlayLimit;
        }
    }

    /**
     * A pending pause is credited once: a 60000 ms budget with a 5000 ms pause becomes 65000, so
     * time runs out only after 65000 ms of wall time since startTime.
     */
    public static void checkTimeLimit() {
        if (paused) {
            paused = false;
            int pausedFor = (int) (System.currentTimeMillis() - pauseStartTime);
            timeBudget += pausedFor;
        }
        // Differences are cast to int, which holds about 24 days of milliseconds.
        int elapsed = (int) (System.currentTimeMillis() - startTime);
        if (timeBudget < elapsed) {
            GameScreen.mode = 0;
            state = -31;
            running = false;
        }
    }

    static void handleInterrupt() {
        // States 2, 4, 5, 6, 7, 8 and 18 keep the current screen; any other state calls
        // setScreen(-1) on the shared instance.
        if (state != 2 && state != 6 && state != 4 && state != 5 && state != 18 && state != 7 && state != 8) {
            GameScreen.instance.setScreen(-1);
        }
    }
}
