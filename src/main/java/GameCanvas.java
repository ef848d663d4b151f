import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas
extends Canvas
implements Runnable {
    public static boolean offscreen;
    public static boolean ignoreVisibility;
    public static int idleLimit;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyBuffer;
    public static boolean releaseAllKeys;
    private static long lastFrameTime;
    private Graphics paintGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    private Graphics bufferGraphics;
    private Image bufferImage;
    public static int[] keyMap;
    public static boolean keyMapEnabled;
    private static String errorMessage;
    private static String statusText;
    private static int[] slotSizes;
    private static int[] slotOffsets;
    private static int[] auxSizes;
    private static int[] auxOffsets;
    private static byte[] slotStore;
    private static byte[] auxStore;
    private volatile boolean repaintPending;
    private static Thread loopThread;
    private long lastTickTime;
    private MIDlet midlet;
    SoundPlayer listener;
    private static int[] crcTable;
    private final Object lock = new Object();
    public static byte[] dataBuffer;
    public static int dataPos;
    private boolean stopRequested;
    boolean stateChanged;
    private byte[] stringData;
    private char[] stringOffsets;
    private ImageSprite[] glyphs;
    private char[] charBuffer;
    private Font font = Font.getFont(0, 0, 0);
    private short[] loadedIds;
    private int[][] spriteFrames;
    private byte[][] stepTimings;
    private int[][] stepPoses;
    private char[][] spriteChars;
    private int[][] poseParts;
    private int[][] spriteParts;
    private int[][] partData;
    private char[][] partChars;
    private char[][] durations;
    private DataInputStream inputStream;
    private short[] animState;
    private int currentSprite;
    public static final int[] keyCodes;
    private byte[] keyState = new byte[64];
    private byte[] pendingKeyState = new byte[64];
    private boolean keyPressPending;
    private boolean anyKeyPressed;
    private int frameTime = 10;
    private int targetFrameTime = 10;
    private int maxFrameTime = 100;
    private boolean resumeFlag;
    private volatile boolean running;
    private volatile boolean exiting;
    private int canvasWidth;
    private int canvasHeight;
    private int offsetX;
    private int offsetY;
    private volatile int pendingState = -1;
    private volatile boolean letterbox;
    private volatile boolean needFullRepaint;
    private boolean savedStateChanged;
    private boolean pausedFlag;
    private long resumedAt;
    private volatile long stateTime;
    private int currentState = 2;

    public abstract void update();

    public abstract void render(Graphics graphics);

    public static byte readByte() {
        return dataBuffer[dataPos++];
    }

    public static short readShort() {
        return (short)(dataBuffer[dataPos++] << 8 | dataBuffer[dataPos++] & 255);
    }

    public static int readInt() {
        return dataBuffer[dataPos++] << 24 | (dataBuffer[dataPos++] & 255) << 16 | (dataBuffer[dataPos++] & 255) << 8 | dataBuffer[dataPos++] & 255;
    }

    public static int parseIntOr(String string, int def) {
    	try {
        	def = Integer.parseInt(string);
        } catch (Exception ex) {
	        return def;
        }
	    return def;
    }

    private static void loadRecordStores() {
        try {
            int slot;
            int i;
            slotSizes[0] = 80;
            slotOffsets[0] = 0;
            slotSizes[1] = 512;
            slotOffsets[1] = slotSizes[0];
            for (i = 0; i < 6; ++i) {
                slotSizes[i + 2] = 512;
                slotOffsets[i + 2] = slotOffsets[1] + slotSizes[1] + (i << 9);
            }
            for (i = 0; i < 2; ++i) {
                auxSizes[i] = 512;
                auxOffsets[i] = i << 9;
            }
            RecordStore recordStore = RecordStore.openRecordStore("main", true);
            if (recordStore.getNumRecords() <= 0) {
                // header of three bytes per slot: offset, size, used flag
                for (slot = 0; slot < 8; ++slot) {
                    GameCanvas.slotStore[slot * 3] = (byte)slotOffsets[slot];
                    GameCanvas.slotStore[slot * 3 + 1] = (byte)slotSizes[slot];
                    GameCanvas.slotStore[slot * 3 + 2] = 0;
                }
                for (i = 0; i < 3664; ++i) {
                    GameCanvas.slotStore[i + 24] = -1;
                }
                recordStore.addRecord(slotStore, 0, slotStore.length);
            } else {
                slotStore = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
            recordStore = RecordStore.openRecordStore("aux", true);
            if (recordStore.getNumRecords() <= 0) {
                for (slot = 0; slot < 2; ++slot) {
                    GameCanvas.auxStore[slot * 3] = (byte)auxOffsets[slot];
                    GameCanvas.auxStore[slot * 3 + 1] = (byte)auxSizes[slot];
                    GameCanvas.auxStore[slot * 3 + 2] = 0;
                }
                for (i = 0; i < 1024; ++i) {
                    GameCanvas.auxStore[i + 6] = -1;
                }
                recordStore.addRecord(auxStore, 0, auxStore.length);
            } else {
                auxStore = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
           ex.printStackTrace();
        }
    }

    public static byte[] loadSlot(int slot) {
        byte[] data = null;
        if (slot < 8) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("main", false);
                int records = recordStore.getNumRecords();
                if (records <= 0) {
                    data = null;
                    recordStore.closeRecordStore();
                    return data;
                }
                slotStore = recordStore.getRecord(1);
                if (slotStore[slot * 3 + 2] == 0) {
                    data = null;
                    recordStore.closeRecordStore();
                    return data;
                }
                if (slotStore[slot * 3 + 2] == 1) {
                    data = new byte[slotSizes[slot]];
                    System.arraycopy(slotStore, 24 + slotOffsets[slot], data, 0, data.length);
                }
            }
            catch (Throwable t) {
                data = null;
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Throwable t) {
                }
            }
        } else {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("aux", false);
                int records = recordStore.getNumRecords();
                if (records <= 0) {
                    data = null;
                    recordStore.closeRecordStore();
                    return data;
                }
                auxStore = recordStore.getRecord(1);
                if (auxStore[(slot - 8) * 3 + 2] == 0) {
                    data = null;
                    recordStore.closeRecordStore();
                    return data;
                }
                if (auxStore[(slot - 8) * 3 + 2] == 1) {
                    data = new byte[auxSizes[slot - 8]];
                    System.arraycopy(auxStore, 6 + auxOffsets[slot - 8], data, 0, data.length);
                }
            }
            catch (Throwable t) {
                data = null;
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Throwable t) {
                }
            }
        }
        return data;
    }

    public final boolean saveSlot(int slot, byte[] data) {
        boolean ok = true;
        if (slot < 8) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("main", false);
                if (data == null) {
                    slotStore[slot * 3 + 2] = 0;
                    for (int i = 0; i < slotSizes[slot]; ++i) {
                        GameCanvas.slotStore[24 + slotOffsets[slot] + i] = 0;
                    }
                } else {
                    slotStore[slot * 3 + 2] = 1;
                    System.arraycopy(data, 0, slotStore, 24 + slotOffsets[slot], data.length);
                }
                recordStore.setRecord(1, slotStore, 0, slotStore.length);
            }
            catch (Exception ex) {
                ok = false;
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Throwable t) {
                }
            }
        } else {
            slot -= 8;
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("aux", false);
                int index = slot;
                if (slot > 7) {
                    index -= 8;
                }
                if (data == null) {
                    auxStore[index * 3 + 2] = 0;
                    for (int i = 0; i < auxSizes[index]; ++i) {
                        GameCanvas.auxStore[6 + auxOffsets[index] + i] = 0;
                    }
                } else {
                    auxStore[index * 3 + 2] = 1;
                    System.arraycopy(data, 0, auxStore, 6 + auxOffsets[index], data.length);
                }
                recordStore.setRecord(1, auxStore, 0, auxStore.length);
            }
            catch (Exception ex) {
                ok = false;
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                }
                catch (Throwable t) {
                }
            }
        }
        return ok;
    }

    final synchronized void requestStop() {
        if (!stopRequested) {
            stopRequested = true;
            stateChanged = true;
        }
    }

    public static ImageSprite[] loadGlyphs(int id, byte[] data) {
        return ResourceLoader.loadGlyphs(id, data);
    }

    public static byte[] loadResource(int id) {
        return ResourceLoader.loadBytes(id);
    }

    public final String getString(int index) {
        char start = this.stringOffsets[index];
        char end = this.stringOffsets[index + 1];
        int length = end - start;
        if (this.stringOffsets[0] != '\u0000') {
            length -= 2;
        }
        String string = null;
        try {
            string = new String(this.stringData, start, length, "UTF-8");
        }
        catch (Exception ex) {
        }
        return string;
    }

    public final void loadStrings(int id) {
        this.stringData = null;
        this.stringOffsets = null;
        if (id == -1) {
            return;
        }
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = ResourceLoader.openStream(id);
            this.stringOffsets = new char[dataInputStream.readShort() + 1];
            this.stringData = new byte[ResourceLoader.sizes[id & 1023] - (this.stringOffsets.length << 1)];
            char dataOffset = '\u0000';
            int i;
            for (i = 0; i < this.stringOffsets.length - 1; ++i) {
                this.stringOffsets[i] = dataOffset;
                short length = dataInputStream.readShort();
                if (length > 0) {
                    dataInputStream.readFully(this.stringData, dataOffset, length);
                }
                dataOffset += length;
            }
            this.stringOffsets[i] = dataOffset;
            dataInputStream.close();
        }
        catch (Exception ex) {
        }
    }

    public final void setGlyphs(ImageSprite[] glyphArray) {
        this.glyphs = glyphArray;
        // a marker of 255 means the glyph table still holds delta-coded character codes
        if (this.glyphs != null && glyphArray[3].spanY == 255) {
            glyphArray[3].spanY = 0;
            short charCode = 0;
            for (int i = 0; i < glyphArray.length; ++i) {
                ImageSprite glyph = glyphArray[i];
                charCode = (short)(charCode + (glyph.offsetX << 8) + (glyph.offsetY & 255));
                glyph.offsetX = glyph.extentX;
                glyph.offsetY = glyph.extentY;
                glyph.extentX = charCode;
            }
        }
    }

    public final ImageSprite[] getGlyphs() {
        return this.glyphs;
    }

    private void ensureCharBuffer(int size) {
        if (this.charBuffer == null || this.charBuffer.length < size) {
            this.charBuffer = new char[size];
        }
    }

    public final int measureText(StringBuffer stringBuffer) {
        int length = stringBuffer.length();
        this.ensureCharBuffer(length);
        for (int i = 0; i < length; ++i) {
            this.charBuffer[i] = stringBuffer.charAt(i);
        }
        return this.measureChars(this.charBuffer, 0, length);
    }

    public final int measureString(String string) {
        int length = string.length();
        this.ensureCharBuffer(length);
        for (int i = 0; i < length; ++i) {
            this.charBuffer[i] = string.charAt(0 + i);
        }
        return this.measureChars(this.charBuffer, 0, length);
    }

    public final int measureChar(char c) {
        this.ensureCharBuffer(1);
        this.charBuffer[0] = c;
        return this.measureChars(this.charBuffer, 0, 1);
    }

    private int measureChars(char[] chars, int offset, int length) {
        if (this.glyphs != null) {
            int i = 0;
            int width = 0;
            int end = length + offset;
            for (i = offset; i < end; ++i) {
                ImageSprite glyph = this.findGlyph(chars[i]);
                width += glyph == null ? this.glyphs[2].spanY : glyph.spanX;
            }
            return width;
        }
        if (length == 0) {
            return 0;
        }
        return this.font.charsWidth(chars, offset, length);
    }

    private ImageSprite findGlyph(char c) {
        int low = 0;
        int high = this.glyphs.length - 1;
        while (low <= high) {
            int mid = low + high >> 1;
            char code = (char)this.glyphs[mid].extentX;
            if (code < c) {
                low = mid + 1;
                continue;
            }
            if (code <= c) {
                return this.glyphs[mid];
            }
            high = mid - 1;
        }
        return null;
    }

    public final int getLineHeight() {
        if (this.glyphs != null) {
            return this.glyphs[0].spanY;
        }
        return this.font.getHeight();
    }

    public final void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        int length = string.length();
        this.ensureCharBuffer(length);
        for (int i = 0; i < length; ++i) {
            this.charBuffer[i] = string.charAt(0 + i);
        }
        this.drawChars(graphics, this.charBuffer, 0, length, x, y, anchor);
    }

    public final void drawText(Graphics graphics, StringBuffer stringBuffer, int x, int y, int anchor) {
        int length = stringBuffer.length();
        this.ensureCharBuffer(length);
        stringBuffer.getChars(0, length, this.charBuffer, 0);
        this.drawChars(graphics, this.charBuffer, 0, length, x, y, anchor);
    }

    private void drawChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        int shift = 0;
        if ((anchor & 64) != 0) {
            shift = this.glyphs != null ? this.glyphs[1].spanY : this.font.getBaselinePosition();
        } else if ((anchor & 32) != 0) {
            shift = this.getLineHeight();
        }
        int drawY = y - shift;
        if ((anchor &= 9) != 0) {
            int width = this.measureChars(chars, 0, length);
            width >>= (anchor & 1);
            if (ImageSprite.isRotated(0)) {
                drawY -= width;
            } else {
                x -= width;
            }
        }
        if (this.glyphs != null) {
            int i = 0;
            for (i = offset; i < length; ++i) {
                short advance;
                ImageSprite glyph = this.findGlyph(chars[i]);
                if (glyph != null) {
                    glyph.drawRotated(graphics, x, drawY, 0);
                    advance = glyph.spanX;
                } else {
                    advance = this.glyphs[2].spanY;
                }
                if (ImageSprite.isRotated(0)) {
                    drawY += advance;
                    continue;
                }
                x += advance;
            }
        } else {
            if (length == 0) {
                return;
            }
            if (graphics.getFont() != this.font) {
                graphics.setFont(this.font);
            }
            graphics.drawChars(chars, 0, length, x, drawY, 20);
        }
    }

    public static void drawImagePart(Image image, int srcX, int srcY, int width, int height, Graphics graphics, int x, int y) {
        GameCanvas.drawRegion(image, srcX, srcY, width, height, graphics, x, y);
    }

    public static void drawRegion(Image image, int srcX, int srcY, int width, int height, Graphics graphics, int x, int y) {
        graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 20);
    }

    /** Fills the triangle in the current colour, with alpha 0-255 (more is opaque). */
    public final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int alpha) {
        if (alpha >= 255) {
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            return;
        }
        int[] xs = {x1, x2, x3};
        int[] ys = {y1, y2, y3};
        int[] row = new int[screenWidth];
        int argb = alpha << 24 | g.getColor() & 16777215;
        for (int i = 0; i < row.length; ++i) {
            row[i] = argb;
        }
        // an image with alpha rather than drawRGB, which MicroEmulator does not blend
        Image line = Image.createRGBImage(row, row.length, 1, true);
        int top = Math.max(0, Math.min(y1, Math.min(y2, y3)));
        int bottom = Math.min(screenHeight - 1, Math.max(y1, Math.max(y2, y3)));
        for (int y = top; y <= bottom; ++y) {
            // the row's span is where it crosses the edges
            int left = screenWidth;
            int right = -1;
            for (int i = 0; i < 3; ++i) {
                int ax = xs[i], ay = ys[i], bx = xs[(i + 1) % 3], by = ys[(i + 1) % 3];
                if (ay != by && y >= Math.min(ay, by) && y <= Math.max(ay, by)) {
                    int x = ax + (y - ay) * (bx - ax) / (by - ay);
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
            left = Math.max(left, 0);
            right = Math.min(right, screenWidth - 1);
            if (left <= right) {
                g.drawRegion(line, 0, 0, right - left + 1, 1, 0, left, y, 20);
            }
        }
    }

    /** Writes a checksum over "PLTE" and the chunk data into the last four bytes of the chunk. */
    public static void writeChunkCrc(byte[] chunk) {
        int dataLength = chunk.length - 4;
        byte[] typed = new byte[dataLength + 4];
        typed[0] = 80;
        typed[1] = 76;
        typed[2] = 84;
        typed[3] = 69;
        System.arraycopy(chunk, 0, typed, 4, dataLength);
        int length = typed.length;
        if (crcTable == null) {
            // PNG's CRC-32 table
            crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int c = i;
                for (int bit = 0; bit < 8; ++bit) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
                }
                crcTable[i] = c;
            }
        }
        int crc = -1;
        for (int i = 0; i < length; ++i) {
            crc = crcTable[(crc ^ typed[i + 0]) & 255] ^ crc >>> 8;
        }
        crc = ~crc;
        chunk[dataLength] = (byte)(crc >> 24);
        chunk[dataLength + 1] = (byte)(crc >> 16);
        chunk[dataLength + 2] = (byte)(crc >> 8);
        chunk[dataLength + 3] = (byte)crc;
    }

    public final void loadSprite(int id) {
        if (this.loadedIds != null) {
            for (int i = 0; i < this.loadedIds.length; ++i) {
                if (id != (this.loadedIds[i] & Short.MAX_VALUE)) continue;
                return;
            }
        }
        short[] ids = this.loadedIds;
        if (ids == null) {
            ids = new short[0];
        }
        short[] grownIds = new short[ids.length + 1];
        System.arraycopy(ids, 0, grownIds, 0, ids.length);
        grownIds[ids.length] = (short)id;
        this.loadedIds = grownIds;
        int row = this.loadedIds.length - 1;
        try {
            this.inputStream = ResourceLoader.openStream(id);
            this.inputStream.read();
            int value = this.inputStream.readChar();
            this.spriteFrames = GameCanvas.appendIntRow(this.spriteFrames, value);
            int[] frames = this.spriteFrames[row];
            int stepCount = this.readRunLengths(frames);
            for (int i = 0; i < value; ++i) {
                frames[i] |= (63 & this.readSigned()) << 10;
            }
            byte[][] data = this.stepTimings;
            if (data == null) {
                data = new byte[0][];
            }
            byte[][] grownData = new byte[data.length + 1][];
            System.arraycopy(data, 0, grownData, 0, data.length);
            grownData[data.length] = new byte[stepCount];
            this.stepTimings = grownData;
            byte[] stepData = this.stepTimings[row];
            this.stepPoses = GameCanvas.appendIntRow(this.stepPoses, stepCount);
            int[] flags = this.stepPoses[row];
            for (int i = 0; i < stepCount; ++i) {
                value = this.readUnsigned();
                stepData[i] = (byte)value;
                flags[i] = value >> 8;
            }
            this.readPacked(flags);
            char poseCount = this.inputStream.readChar();
            this.spriteChars = GameCanvas.appendCharRow(this.spriteChars, poseCount);
            this.poseParts = GameCanvas.appendIntRow(this.poseParts, poseCount);
            int partCount = this.readRunLengths(this.poseParts[row]);
            this.spriteParts = GameCanvas.appendIntRow(this.spriteParts, partCount);
            int[] parts = this.spriteParts[row];
            // two bits per part, four parts per byte
            int bits = 0;
            for (int i = 0; i < partCount; ++i) {
                if (bits == 0) {
                    value = this.readUnsigned();
                    bits = 8;
                }
                bits -= 2;
                parts[i] = 3 & value >> bits;
            }
            this.readPacked(parts);
            int total = 0;
            for (int i = 0; i < poseCount; ++i) {
                int count = this.readUnsigned();
                this.poseParts[row][i] |= count << 8;
                this.spriteChars[row][i] = (char)total;
                total += count;
            }
            this.partData = GameCanvas.appendIntRow(this.partData, total);
            this.partChars = GameCanvas.appendCharRow(this.partChars, total);
            int[] partValues = this.partData[row];
            char[] partCodes = this.partChars[row];
            int j = 0;
            while (j < total) {
                partValues[j++] = this.readSigned() << 21;
            }
            j = 0;
            while (j < total) {
                partValues[j++] |= this.readSigned() << 21 >>> 11;
            }
            j = 0;
            while (j < total) {
                partValues[j++] |= this.readUnsigned();
            }
            j = 0;
            while (j < total) {
                partCodes[j++] = (char)(this.readUnsigned() << 6);
            }
            j = 0;
            while (j < total) {
                partCodes[j++] |= (char)this.readUnsigned();
            }
            char durationCount = this.inputStream.readChar();
            this.durations = GameCanvas.appendCharRow(this.durations, durationCount);
            for (j = 0; j < durationCount; ++j) {
                this.durations[row][j] = (char)this.readUnsigned();
            }
        }
        catch (Exception ex) {
        }
        try {
            this.inputStream.close();
        }
        catch (Exception ex) {
        }
        this.inputStream = null;
    }

    private int readRunLengths(int[] values) throws IOException {
        int total = 0;
        int i = 0;
        while (i < values.length) {
            int count = this.readUnsigned();
            values[i++] = total << 16 | count;
            total += count;
        }
        return total;
    }

    private void readPacked(int[] values) throws IOException {
        int length = values.length;
        int i = 0;
        while (i < length) {
            values[i++] |= this.readUnsigned() << 22;
        }
        i = 0;
        while (i < length) {
            values[i++] |= this.readSigned() << 22 >>> 10;
        }
        i = 0;
        while (i < length) {
            values[i++] |= this.readSigned() << 22 >>> 20;
        }
    }

    private int readUnsigned() throws IOException {
        int value;
        if ((value = this.inputStream.read()) == 255) {
            value = this.inputStream.readChar();
        }
        return value;
    }

    private int readSigned() throws IOException {
        int value;
        if ((value = this.inputStream.readByte()) == -128) {
            value = this.inputStream.readShort();
        }
        return value;
    }

    private static int[][] appendIntRow(int[][] rows, int size) {
        if (rows == null) {
            rows = new int[0][];
        }
        int[][] grown = new int[rows.length + 1][];
        System.arraycopy(rows, 0, grown, 0, rows.length);
        grown[rows.length] = new int[size];
        return grown;
    }

    private static char[][] appendCharRow(char[][] rows, int size) {
        if (rows == null) {
            rows = new char[0][];
        }
        char[][] grown = new char[rows.length + 1][];
        System.arraycopy(rows, 0, grown, 0, rows.length);
        grown[rows.length] = new char[size];
        return grown;
    }

    public final void clearSprites() {
        this.loadedIds = null;
        this.spriteFrames = null;
        this.stepTimings = null;
        this.stepPoses = null;
        this.spriteChars = null;
        this.poseParts = null;
        this.spriteParts = null;
        this.partData = null;
        this.partChars = null;
        this.durations = null;
        this.animState = null;
    }

    public final void startAnim(int slot, int spriteId, int frame) {
        int sprite = 0;
        while (spriteId != (this.loadedIds[sprite] & Short.MAX_VALUE)) {
            ++sprite;
        }
        int base = slot * 8;
        short[] state = this.animState;
        short[] grown = state;
        if (state == null) {
            grown = new short[0];
        }
        if (base + 8 > grown.length) {
            state = new short[base + 8];
            System.arraycopy(grown, 0, state, 0, grown.length);
            grown = state;
        }
        this.animState = grown;
        this.animState[base] = (short)sprite;
        this.animState[base + 1] = (short)frame;
        this.animState[base + 2] = 0;
        this.animState[base + 3] = (short)(this.spriteFrames[sprite][frame] << 16 >> 26);
        this.animState[base + 4] = 0;
        this.animState[base + 5] = 0;
        this.animState[base + 6] = 0;
        this.animState[base + 7] = 0;
    }

    public final boolean stepAnim(int slot, int elapsed) {
        int base = slot * 8;
        int loops = this.animState[base + 3];
        if (loops == 0) {
            return false;
        }
        short sprite = this.animState[base];
        int step = this.animState[base + 2];
        int time = elapsed + (this.animState[base + 4] & 65535);
        int frame = this.spriteFrames[sprite][this.animState[base + 1]];
        int first = frame >>> 16;
        int stepCount = frame & 1023;
        int keyStep = step;
        int priority = step != this.animState[base + 7] ? this.stepTimings[sprite][first + keyStep] >> 6 & 3 : 0;
        char duration;
        while (time >= (duration = this.durations[sprite][this.stepTimings[sprite][first + step] & 63])) {
            time -= duration;
            if (++step == stepCount) {
                if (loops > 0 && --loops == 0) {
                    --step;
                    time = duration;
                    break;
                }
                step = 0;
            }
            int stepPriority = this.stepTimings[sprite][first + step] >> 6 & 3;
            if (stepPriority < priority) {
                continue;
            }
            priority = stepPriority;
            keyStep = step;
            if (stepPriority == 3) {
                break;
            }
        }
        int packed = this.stepPoses[sprite][first + step];
        int x = packed << 10 >> 22;
        int y = packed << 20 >> 22;
        // interpolate the position towards the next step
        if ((packed & 3) > 0 && loops != 0 && (step + 1 != stepCount || loops != 1)) {
            int baseX;
            int baseY;
            int next;
            if (step + 1 == stepCount) {
                int current = this.stepPoses[sprite][first + step];
                baseX = current << 10 >> 22;
                baseY = current << 20 >> 22;
                next = 0;
            } else {
                baseX = 0;
                baseY = 0;
                next = step + 1;
            }
            int nextPacked = this.stepPoses[sprite][first + next];
            int targetX = baseX + (nextPacked << 10 >> 22);
            int targetY = baseY + (nextPacked << 20 >> 22);
            int fraction = (time << 12) / duration;
            x += (targetX - x) * fraction >> 12;
            y += (targetY - y) * fraction >> 12;
        }
        this.animState[base + 2] = (short)step;
        this.animState[base + 3] = (short)loops;
        this.animState[base + 4] = (short)time;
        this.animState[base + 5] = (short)x;
        this.animState[base + 6] = (short)y;
        this.animState[base + 7] = (short)keyStep;
        return loops != 0;
    }

    public final void drawAnim(Graphics g, ImageSprite[] parts, int slot, int x, int y, int flags) {
        int base = slot * 8;
        short sprite = this.animState[base];
        short frame = this.animState[base + 1];
        if ((this.spriteFrames[sprite][frame] & 1023) == 0) {
            return;
        }
        this.currentSprite = this.animState[base];
        int step = (this.spriteFrames[this.currentSprite][frame] >>> 16) + this.animState[base + 7];
        int pose = this.stepPoses[this.currentSprite][step] >>> 22;
        int range = this.poseParts[this.currentSprite][pose];
        int index = range >>> 16;
        int[] partList = this.spriteParts[this.currentSprite];
        int end = index + (range & 255);
        while (index < end) {
            int part = partList[index++];
            int dx = part << 10 >> 22;
            int dy = part << 20 >> 22;
            ImageSprite glyph = parts[part >>> 22];
            glyph.offsetX += dx;
            glyph.offsetY += dy;
            glyph.drawRotated(g, x, y, part & 3 ^ flags);
            glyph.offsetX -= dx;
            glyph.offsetY -= dy;
        }
    }

    public final void swapKeyState() {
        byte[] previous = this.keyState;
        this.keyState = this.pendingKeyState;
        this.pendingKeyState = previous;
        int i = 0;
        while (i < 64) {
            this.pendingKeyState[i] = (byte)(this.keyState[i] & 64);
            if ((this.keyState[i] & 63) != 0) {
                this.keyState[i++] |= 64;
                continue;
            }
            ++i;
        }
        this.anyKeyPressed = this.keyPressPending;
        this.keyPressPending = false;
    }

    public final void resetKeyState() {
        for (int i = 1; i < 64; ++i) {
            if ((this.keyState[i] & 64) != 0) {
                this.pendingKeyState[i] = -128;
            } else {
                this.pendingKeyState[i] = 0;
            }
            this.keyState[i] = 0;
        }
        this.keyPressPending = false;
        this.anyKeyPressed = false;
    }

    public final boolean wasKeyPressed(byte key) {
        return this.checkKeyBits(key, (byte)63);
    }

    public final boolean isKeyDown(byte key) {
        return this.checkKeyBits(key, (byte)64);
    }

    public final boolean isReleased(byte key) {
        return this.checkKeyBits(key, (byte)-128);
    }

    public final boolean wasAnyKeyPressed() {
        return this.anyKeyPressed;
    }

    private boolean checkKeyBits(byte key, byte mask) {
        int index = key;
        if (key != 0 && index < 64 && index >= 0) {
            if (index < 0) {
                index = 63 - index;
            }
        } else {
            index = -1;
        }
        byte state = 0;
        if (index >= 0) {
            state = this.keyState[index];
        }
        if ((state & mask) != 0) {
            return true;
        }
        return false;
    }

    private static int translateKey(int keyCode) {
        if (keyMapEnabled && keyMap != null) {
            for (int i = 0; i < keyMap.length; i += 2) {
                if (keyMap[i] != keyCode) continue;
                keyCode = keyMap[i + 1];
            }
        }
        return keyCode;
    }

    protected void keyPressed(int keyCode) {
        keyCode = GameCanvas.translateKey(keyCode);
        // digits shift their value into keyBuffer, codes from 42 up shift 0xA, from 35 up 0xB
        if (keyCode >= 48 && keyCode <= 57) {
            GameCanvas.keyBuffer = GameCanvas.keyBuffer << 4 | keyCode - 48;
        } else if (keyCode >= 42) {
            GameCanvas.keyBuffer = GameCanvas.keyBuffer << 4 | 10;
        } else if (keyCode >= 35) {
            GameCanvas.keyBuffer = GameCanvas.keyBuffer << 4 | 11;
        }
        this.setKeyState(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        this.setKeyState(GameCanvas.translateKey(keyCode), false);
    }

    protected void keyRepeated(int keyCode) {
    }

    private void setKeyState(int keyCode, boolean pressed) {
        if (keyCode == 0) {
            return;
        }
        if (pressed) {
            this.keyPressPending = true;
        }
        for (int i = 1; i < 64; ++i) {
            // with releaseAllKeys a release lets go of every held key
            if (keyCodes[i] != keyCode && (pressed || !releaseAllKeys) || pressed && (this.pendingKeyState[i] & 64) != 0) continue;
            if (pressed) {
                this.keyPressPending = true;
            }
            byte count = (byte)(this.pendingKeyState[i] & 63);
            if (pressed) {
                if (count < 63) {
                    ++count;
                }
                this.pendingKeyState[i] = (byte)(count | 64);
                continue;
            }
            if ((this.pendingKeyState[i] & 64) == 0) continue;
            this.pendingKeyState[i] = (byte)('\u0080' | count);
        }
    }

    public final int getFrameTime() {
        return this.frameTime;
    }

    public void paint(Graphics g) {
        if (offscreen) {
            this.paintGraphics = g;
            g = this.bufferGraphics;
        }
        if (g == null) {
            this.needFullRepaint = true;
            return;
        }
        if (!this.repaintPending) {
            return;
        }
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        boolean resized = width != this.canvasWidth || height != this.canvasHeight;
        if (resized) {
            if (this.letterbox) {
                int barHeight = height - this.canvasHeight + 1 >>> 1;
                g.setColor(-16777216);
                if (barHeight > 0) {
                    if (this.offsetY > 0) {
                        g.fillRect(0, 0, width, this.offsetY);
                    }
                    g.fillRect(0, height - barHeight, width, barHeight);
                }
                int barWidth = width - this.canvasWidth + 1 >>> 1;
                if (barWidth > 0) {
                    if (this.offsetX > 0) {
                        g.fillRect(0, this.offsetY, this.offsetX, this.canvasHeight);
                    }
                    g.fillRect(width - barWidth, this.offsetY, barWidth, this.canvasHeight);
                }
            }
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.translate(this.offsetX, this.offsetY);
        }
        try {
            g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            this.render(g);
        }
        catch (Exception ex) {
            GameCanvas.errorMessage = ex.toString();
        }
        this.repaintPending = false;
        if (this.pendingState == 1 || this.pendingState == 2) {
            g.setColor(-1);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, width, height);
            g.fillRect(0, 0, width, height);
        }
        if (GameCanvas.errorMessage != null) {
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(errorMessage).append("").toString(), 0, 0, 0);
            g.drawString(new StringBuffer().append(statusText).append("").toString(), 0, 25, 0);
        }
        if (GameCanvas.offscreen) {
            this.paintGraphics.setClip(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            this.paintGraphics.setColor(0);
            this.paintGraphics.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            this.paintGraphics.drawImage(this.bufferImage, 0, 0, 0);
        }
    }

    public void onStateChange(int state) {
        if (state == 3) {
            if (this.exiting) {
                return;
            }
            this.exiting = true;
            if (this.listener != null) {
                this.listener.stop();
            }
            this.midlet.notifyDestroyed();
        }
        if (state == 0 || state == 1 || state == 2) {
            this.needFullRepaint = true;
            this.resumeFlag = true;
            this.resetKeyState();
        }
    }

    public final void hideNotify() {
        if (!GameCanvas.ignoreVisibility) {
            this.setState(1);
        }
    }

    public final void showNotify() {
        if (!GameCanvas.ignoreVisibility) {
            this.setState(2);
        }
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public final void startLoop() {
        this.setState(2);
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }
    }

    public final void setState(int state) {
        if (this.exiting) {
            return;
        }
        if (state == 3) {
            this.onStateChange(state);
            return;
        }
        if (!this.running || state != 1 && state != 2) {
            return;
        }
        if (state == 1) {
            if (this.listener != null) {
                this.listener.pause();
            }
        } else if (this.listener != null) {
            this.listener.pause();
        }
        this.pendingState = state;
        this.stateTime = System.currentTimeMillis();
    }

    public final boolean openUrl(String url) {
        return this.platformRequestUrl(url);
    }

    private boolean platformRequestUrl(String url) {
        boolean ok = true;
        if (this.listener != null) {
            this.listener.pause();
        }
        try {
            if (this.midlet.platformRequest(url)) {
                this.setState(3);
            }
        }
        catch (Throwable t) {
            ok = false;
        }
        return ok;
    }

    public final void run() {
        this.running = true;
        this.onStateChange(0);
        while (!this.exiting) {
            while (this.pendingState != -1) {
                if (this.currentState != 1) {
                    if (this.listener != null) {
                        this.listener.pause();
                    }
                    if (!this.pausedFlag) {
                        this.pausedFlag = true;
                        this.savedStateChanged = this.stateChanged;
                        this.stateChanged = false;
                    }
                    if (this.listener != null) {
                        this.listener.pause();
                    }
                    this.onStateChange(1);
                    this.currentState = 1;
                }
                if (this.pendingState == 1) {
                    this.pendingState = -1;
                }
                while (this.pendingState == 2 && this.isShown()) {
                    this.resumedAt = System.currentTimeMillis();
                    // wait until the resume request has settled
                    if ((int)(System.currentTimeMillis() - this.stateTime) < 750) {
                        try {
                            Thread.sleep(250L);
                            Thread.yield();
                            continue;
                        }
                        catch (Exception ex) {
                            continue;
                        }
                    }
                    if (this.pendingState != 2) continue;
                    this.pendingState = -1;
                    if (this.listener != null) {
                        this.listener.resume(0);
                    }
                    this.onStateChange(6);
                    this.onStateChange(2);
                    this.currentState = 2;
                }
            }
            if (this.pausedFlag && this.currentState == 2 && System.currentTimeMillis() - this.resumedAt > 2000L) {
                this.pausedFlag = false;
                this.stateChanged = this.savedStateChanged;
                this.onStateChange(5);
            }
            if (!this.isShown()) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {
                }
                this.resumeFlag = true;
            } else {
                int elapsed;
                long now = System.currentTimeMillis();
                if (this.resumeFlag) {
                    this.resumeFlag = false;
                    this.frameTime = this.targetFrameTime;
                } else {
                    elapsed = (int)(now - this.lastTickTime);
                    elapsed = elapsed > this.maxFrameTime || elapsed < 0 ? this.maxFrameTime : elapsed;
                    this.frameTime = elapsed;
                    if (this.frameTime < this.targetFrameTime) {
                        int sleep = this.targetFrameTime - this.frameTime;
                        if (sleep < 10) {
                            sleep = 10;
                        }
                        int missing = this.targetFrameTime - this.frameTime;
                        this.frameTime += missing;
                        now += missing;
                        try {
                            Thread.sleep(sleep);
                        }
                        catch (Exception ex) {}
                    }
                }
                this.lastTickTime = now;
                try {
                    this.update();
                }
                catch (Exception ex) {
	                GameCanvas.errorMessage = new StringBuffer().append("").append(ex.toString()).toString();
                }
                if (this.exiting) {
                    return;
                }
                if (this.listener != null) {
                    this.listener.run();
                }
                try {
                    Thread.sleep(20L);
                }
                catch (Exception ex) {}
                if (this.exiting) {
                    return;
                }
                if (this.isShown()) {
                    this.letterbox = this.needFullRepaint;
                    this.needFullRepaint = false;
                    this.repaintPending = true;
                    now = System.currentTimeMillis();
                    do {
                        this.repaint();
                        this.serviceRepaints();
                        if (!this.repaintPending) continue;
                        elapsed = (int)(System.currentTimeMillis() - now);
                        if (elapsed > 250 || !this.isShown()) {
                            this.needFullRepaint = true;
                            break;
                        }
                        Thread.yield();
                        if (!this.repaintPending) break;
                        try {
                            Thread.sleep(20L);
                        }
                        catch (Exception ex) {
                        }
                    }
                    while (this.repaintPending);
                    this.repaintPending = false;
                    elapsed = 0;
                    if (lastFrameTime != 0) {
                        elapsed = (int)(System.currentTimeMillis() - lastFrameTime);
                    }
                    if (elapsed > GameCanvas.idleLimit && GameCanvas.idleLimit != 0) {
                        this.setState(2);
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
            }
            Thread.yield();
        }
    }

    public GameCanvas(MIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.needFullRepaint = true;
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.offsetX = GameCanvas.screenWidth - width;
        this.offsetY = GameCanvas.screenHeight - height;
        if (this.offsetX < 0) {
            ++this.offsetX;
        }
        if (this.offsetY < 0) {
            ++this.offsetY;
        }
        this.offsetX >>= 1;
        this.offsetY >>= 1;
        GameCanvas.loadRecordStores();
        if (GameCanvas.offscreen) {
            GameCanvas.bufferWidth = GameCanvas.screenWidth;
            GameCanvas.bufferHeight = GameCanvas.screenHeight;
            this.bufferImage = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            this.bufferGraphics = this.bufferImage.getGraphics();
            this.bufferGraphics.setClip(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
        }
    }

    static {
        GameCanvas.slotSizes = new int[8];
        GameCanvas.slotOffsets = new int[8];
        GameCanvas.auxSizes = new int[2];
        GameCanvas.auxOffsets = new int[2];
        GameCanvas.slotStore = new byte[3688];
        GameCanvas.auxStore = new byte[1030];
        keyCodes = new int[64];
        GameCanvas.keyCodes[1] = 1;
        GameCanvas.keyCodes[2] = 2;
        GameCanvas.keyCodes[3] = 35;
        GameCanvas.keyCodes[4] = -8;
        GameCanvas.keyCodes[5] = 5;
        GameCanvas.keyCodes[6] = 6;
        GameCanvas.keyCodes[8] = 20;
        GameCanvas.keyCodes[10] = 42;
        GameCanvas.keyCodes[13] = 48;
        GameCanvas.keyCodes[14] = 35;
        GameCanvas.keyCodes[15] = -11;
        for (int i = 0; i < 10; ++i) {
            GameCanvas.keyCodes[i + 16] = i + 48;
        }
        GameCanvas.keyCodes[27] = 21;
        GameCanvas.keyCodes[29] = 22;
    }
}
