import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the resource packs, JAR resources named by their number ("/1", "/2", ...): u16 count,
 * count x u32 size, then the entries back to back, all big-endian. An id is pack << 10 | entry.
 */
public final class ResourceLoader
{
    /** The entry sizes of the pack opened last. */
    public static int[] sizes;

    /** A stream at the first byte of the entry. */
    public static DataInputStream openStream(int id) throws IOException
    {
        InputStream stream = ResourceLoader.class.getResourceAsStream("/" + (id >> 10));
        if (stream == null)
            throw new IOException("no pack " + (id >> 10));
        DataInputStream in = new DataInputStream(stream);
        sizes = new int[in.readUnsignedShort()];
        long skip = 0;
        for (int i = 0; i < sizes.length; i++)
        {
            sizes[i] = in.readInt();
            if (i < (id & 1023))
                skip += sizes[i];
        }
        while (skip > 0)
        {
            long skipped = in.skip(skip);
            if (skipped <= 0)
                throw new IOException("short pack " + (id >> 10));
            skip -= skipped;
        }
        return in;
    }

    /** The whole entry, or null if it cannot be read. */
    public static byte[] loadBytes(int id)
    {
        try
        {
            DataInputStream in = openStream(id);
            byte[] data = new byte[sizes[id & 1023]];
            in.readFully(data);
            in.close();
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** An entry that is a PNG file, or null. */
    public static Image loadImage(int id)
    {
        try
        {
            byte[] data = loadBytes(id);
            return Image.createImage(data, 0, data.length);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** Puts the entry into GameCanvas.dataBuffer, with dataPos at its first byte. */
    public static void openBlock(int id)
    {
        GameCanvas.dataBuffer = loadBytes(id);
        GameCanvas.dataPos = 0;
    }

    public static ImageSprite[] load(int id)
    {
        return loadGlyphs(id, null);
    }

    /**
     * A sprite set: u16 n; n frames of ten s16 (x and y of the frame in the image, width, height,
     * offsetX, offsetY, extentX, extentY, spanX, spanY); a PNG file holding every frame. A palette,
     * if given, replaces the data and CRC of the PNG's PLTE chunk, which must be as long. Returns
     * null if the set cannot be read.
     */
    public static ImageSprite[] loadGlyphs(int id, byte[] palette)
    {
        try
        {
            DataInputStream in = openStream(id);
            ImageSprite[] frames = new ImageSprite[in.readUnsignedShort()];
            for (int i = 0; i < frames.length; i++)
            {
                ImageSprite frame = frames[i] = new ImageSprite(null);
                frame.trimLeft = in.readShort();
                frame.trimTop = in.readShort();
                frame.width = in.readShort();
                frame.height = in.readShort();
                frame.offsetX = in.readShort();
                frame.offsetY = in.readShort();
                frame.extentX = in.readShort();
                frame.extentY = in.readShort();
                frame.spanX = in.readShort();
                frame.spanY = in.readShort();
            }
            byte[] png = new byte[sizes[id & 1023] - 2 - frames.length * 20];
            in.readFully(png);
            in.close();
            if (palette != null)
            {
                // chunks follow the 8-byte signature: u32 length, type, data, CRC
                int pos = 8;
                while (!new String(png, pos + 4, 4).equals("PLTE"))
                {
                    pos += 12 + ((png[pos] & 255) << 24 | (png[pos + 1] & 255) << 16
                            | (png[pos + 2] & 255) << 8 | png[pos + 3] & 255);
                }
                System.arraycopy(palette, 0, png, pos + 8, palette.length);
            }
            Image image = Image.createImage(png, 0, png.length);
            for (int i = 0; i < frames.length; i++)
            {
                frames[i].image = image;
            }
            return frames;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
}
