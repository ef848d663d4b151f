/*
 * Tests the game's canvas layer by starting it through the Phone harness and reaching its members
 * by name with get, call and invoke. Several tests exit the phone and then go on calling loaders
 * and canvas methods directly. The @After hook exits any phone a test left running. The tests
 * cover save slots across a restart, a text bank against its source file, sprite frames against
 * their table, font measuring and wrapping, a recoloured palette with its chunk checksum, and a
 * scrolled tile map's painting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** The canvas layer the game stands on: record stores, text banks, sprite sets, tile maps. */
public class FrameworkTest {
    /**
     * The current test's phone, or null if none was started; stop() exits it.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    @Test
    public void slotsOfBothStoresKeepTheirOwnDataAcrossARestart() throws Exception {
        // Storage is wiped first, so the unsaved slot 8 is expected to read back as null.
        Phone.wipe();
        phone = Phone.start();
        Object canvas = phone.get("GameScreen.instance");
        byte[] main = {1, 2, 3};
        byte[] aux = {7, 8, 9};
        phone.invoke("GameCanvas.saveSlot", canvas, 3, main);
        phone.invoke("GameCanvas.saveSlot", canvas, 9, aux);
        phone.exit();

        // A second start checks that both slots were kept across the restart.
        phone = Phone.start();
        byte[] mainBack = (byte[]) phone.call("GameCanvas.loadSlot", 3);
        byte[] auxBack = (byte[]) phone.call("GameCanvas.loadSlot", 9);
        // Only the first three bytes are compared, so loadSlot may return a longer array than was
        // saved.
        assertArrayEquals(main, java.util.Arrays.copyOf(mainBack, 3));
        assertArrayEquals(aux, java.util.Arrays.copyOf(auxBack, 3));
        assertEquals(null, phone.call("GameCanvas.loadSlot", 8));
    }

    @Test
    public void textBankReadsBackEveryStringOfItsSource() throws Exception {
        phone = Phone.start();
        Object canvas = phone.get("GameScreen.instance");
        phone.exit();
        // Id 1025 is 1 << 10 | 1, pack 1 entry 1, which is checked against the source file
        // res/1/1.txt.
        phone.invoke("GameCanvas.loadStrings", canvas, 1025);
        java.util.List<String> source = java.nio.file.Files.readAllLines(java.nio.file.Paths.get("res/1/1.txt"),
                java.nio.charset.StandardCharsets.UTF_8);
        // Each line index of the source is a string id, so line n must come back as string n.
        for (int id = 0; id < source.size(); id++) {
            assertEquals(source.get(id), phone.invoke("GameCanvas.getString", canvas, id));
        }
    }

    @Test
    public void spriteSetFramesHaveTheSizesOfTheirTable() throws Exception {
        phone = Phone.start();
        phone.exit();
        // 24584 is 24 << 10 | 8, pack 24 entry 8, whose frame table is res/24/8.sprites.
        Object[] frames = (Object[]) phone.call("ResourceLoader.load", 24584);
        int frame = 0;
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("res/24/8.sprites"))) {
            // Text after # is dropped; a frame line has its width and height as its fourth and
            // fifth words.
            String[] words = line.split("#")[0].trim().split("\\s+");
            if (words[0].equals("frame")) {
                java.lang.reflect.Field width = frames[frame].getClass().getField("width");
                java.lang.reflect.Field height = frames[frame].getClass().getField("height");
                assertEquals(Short.parseShort(words[3]), width.getShort(frames[frame]));
                assertEquals(Short.parseShort(words[4]), height.getShort(frames[frame]));
                frame++;
            }
        }
        // Every frame line must match a loaded frame, with none left over.
        assertEquals(frame, frames.length);
    }

    @Test
    public void fontMeasuresTextByItsGlyphAdvancesAndTheDefaultForMissingCharacters() throws Exception {
        phone = Phone.start();
        Object canvas = phone.get("GameScreen.instance");
        phone.exit();
        // 2050 is 2 << 10 | 2, pack 2 entry 2, a font whose glyphs advance() searches by
        // character.
        Object[] font = (Object[]) phone.call("ResourceLoader.load", 2050);
        phone.invoke("GameCanvas.setGlyphs", canvas, new Object[] {font});
        // The é has no glyph, so it is expected to count as glyph 2's spanY, the default taken for
        // a missing character.
        int expected = advance(font, 'H') + advance(font, 'i') + font[2].getClass().getField("spanY").getShort(font[2]);
        assertEquals(expected, phone.invoke("GameCanvas.measureString", canvas, "Hi\u00e9"));
        // The line height is expected to be the first glyph's spanY.
        assertEquals((int) font[0].getClass().getField("spanY").getShort(font[0]), phone.invoke("GameCanvas.getLineHeight", canvas));
    }

    @Test
    public void wrappingBreaksAfterPunctuationAndAnItemsClipKeepsTheCallersFont() throws Exception {
        phone = Phone.start();
        Object canvas = phone.get("GameScreen.instance");
        phone.exit();
        Object[] font = (Object[]) phone.call("ResourceLoader.load", 2050);
        phone.invoke("GameCanvas.setGlyphs", canvas, new Object[] {font});
        // With a width of three H advances, "HH." fits and breaks after the full stop, and the
        // remaining Hs then wrap three to a line.
        StringBuffer text = new StringBuffer("HH.HHHHHHH");
        int width = 3 * advance(font, 'H');
        // Wrapping runs on a daemon thread joined for at most 5 s, so a loop that never ends fails
        // the isAlive check instead of hanging the run.
        Thread wrap = new Thread(() -> {
            try {
                phone.call("GameScreen.wrapText", text, width);
            } catch (Exception ex) {
                // the assertions below fail
            }
        });
        wrap.setDaemon(true);
        wrap.start();
        wrap.join(5000);
        assertFalse("the wrapping ends", wrap.isAlive());
        assertEquals("HH.\nHHH\nHHH\nH", text.toString());

        // After clipToItem with an empty rectangle, the canvas must still hold the very glyph
        // array set above.
        phone.call("ClueScreen.clipToItem", Image.createImage(176, 208).getGraphics(), 0, 0, 0, 0);
        assertSame(font, phone.invoke("GameCanvas.getGlyphs", canvas));
    }

    private static int advance(Object[] font, char c) throws Exception {
        for (Object glyph : font) {
            // A glyph's extentX is compared with the character code and its spanX is the advance;
            // a character with no glyph fails the test.
            if (glyph.getClass().getField("extentX").getShort(glyph) == c) {
                return glyph.getClass().getField("spanX").getShort(glyph);
            }
        }
        throw new AssertionError("no glyph " + c);
    }

    @Test
    public void recolouredPaletteGetsItsChecksumAndColoursTheDecodedImage() throws Exception {
        phone = Phone.start();
        // the splash's fonts are recoloured from palette 2054: slot 0 is font 2049 along ramp 6
        phone.await("the splash's fonts", 5000, () -> phone.get("GameScreen.fontSlots[0]") != null);
        int[] ramp = (int[]) phone.get("GameScreen.colorsTeal");
        java.util.Set<Integer> splash = colours((Object[]) phone.get("GameScreen.fontSlots[0]"));
        // the edge at the ramp's start, the body at its end (a 255 lands just short of it)
        assertEquals(3, splash.size());
        assertTrue(splash.remove(0) && splash.remove(0xff000000 | ramp[0]));
        int body = splash.iterator().next(), end = ramp[ramp.length - 1];
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the body's blue, green and red bytes may differ from the ramp's end by at
            // most 2.
            assertEquals(end >> shift & 255, body >> shift & 255, 2);
        }
        phone.exit();
        // Three RGB entries (magenta, black, red) followed by four bytes that writeChunkCrc fills
        // with the checksum.
        byte[] palette = {(byte) 0xff, 0, (byte) 0xff, 0, 0, 0, (byte) 0xff, 0, 0, 0, 0, 0, 0};
        phone.call("GameCanvas.writeChunkCrc", palette);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update("PLTE".getBytes("US-ASCII"));
        crc.update(palette, 0, 9);
        // The CRC covers the chunk type PLTE and the nine data bytes, and is stored big-endian
        // after them.
        assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(palette, 9, 4).getInt());
        // loadGlyphs copies all 13 bytes over the PLTE data and CRC of font 2049's PNG, so that
        // palette must also hold nine data bytes.
        Object[] font = (Object[]) phone.call("ResourceLoader.loadGlyphs", 2049, palette);
        // the body now red, the edge black, the rest transparent
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(0xffff0000, 0xff000000, 0)), colours(font));
    }

    /** The colours of a font's image, with every transparent pixel as 0. */
    private static java.util.Set<Integer> colours(Object[] font) throws Exception {
        // The first glyph's image is taken as the whole font image.
        Image image = (Image) font[0].getClass().getField("image").get(font[0]);
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
        for (int pixel : rgb) {
            // Any pixel with alpha 0 becomes 0 whatever its RGB bits, so all transparent pixels
            // count as one colour.
            colours.add(pixel >>> 24 == 0 ? 0 : pixel);
        }
        return colours;
    }

    @Test
    public void scrolledTileMapPaintsTheTilesUnderTheViewAndClearsAnEmptiedCell() throws Exception {
        phone = Phone.start();
        // a sheet of two 8x8 tiles, red and blue
        int[] pixels = new int[16 * 8];
        for (int i = 0; i < pixels.length; i++) {
            // Columns 0 to 7 are red and columns 8 to 15 are blue, making two side-by-side 8x8
            // tiles.
            pixels[i] = i % 16 < 8 ? 0xffff0000 : 0xff0000ff;
        }
        Image sheet = Image.createRGBImage(pixels, 16, 8, false);
        Object map = phone.call("TiledBackground.createBuffered", 16, 16);
        phone.invoke("TiledBackground.setTileSheet", map, 4, 4, sheet, 8, 8);
        // Cell (2,1) gets tile 2, which the assertions below expect to paint blue.
        phone.invoke("TiledBackground.setTile", map, 2, 1, 2);
        // The view's top-left corner is placed at world pixel (12,4).
        phone.invoke("TiledBackground.setOffset", map, 12, 4);
        Image screen = Image.createImage(16, 16);
        Graphics g = screen.getGraphics();
        phone.invoke("TiledBackground.paint", map, g);
        int[] rgb = new int[16 * 16];
        screen.getRGB(rgb, 0, 16, 0, 0, 16, 16);
        // world cell (2,1) spans x 16..23, y 8..15, so the view from (12,4) shows it at x 4..11, y 4..11
        assertEquals(0xff0000ff, rgb[4 * 16 + 4] | 0xff000000);
        assertEquals(0xff0000ff, rgb[11 * 16 + 11] | 0xff000000);
        // (3,3) lies outside the cell and keeps the white of a fresh mutable image.
        assertEquals(0xffffffff, rgb[3 * 16 + 3] | 0xff000000);

        // an emptied cell is cleared from the buffer
        phone.invoke("TiledBackground.setTile", map, 2, 1, 0);
        phone.invoke("TiledBackground.paint", map, g);
        screen.getRGB(rgb, 0, 16, 0, 0, 16, 16);
        assertEquals(0xffffffff, rgb[4 * 16 + 4] | 0xff000000);
    }
}
