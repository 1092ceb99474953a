/*
 * Loads images from packed resource archives into a two-level table of image groups, queues draw
 * commands into fixed-size parallel arrays, and renders them in depth order. Callers queue text,
 * shapes, image regions, digit strips, character grids and keyframe sprites during a frame, then
 * call flushQueue once with the Graphics. flushQueue sorts the queued slots by depth, draws them
 * relative to the camera, and empties the queue and the shared data list. Queued image ids are
 * group * 1000 + index, so 9065 means group 9, slot 65, and they resolve only when drawn. Random
 * helpers, bit and byte decoding, and step-based fade and popup animations are also here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw
{
    /**
     * Number of named groups (12). Tile rows filled by loadTileSet live after them, at groupCount
     * + g.
     */
    static int groupCount;
    /**
     * Images indexed [group][slot]. A null row means that group has not been allocated or has been
     * cleared.
     */
    private static Image[][] imageGroups;
    /**
     * Each name builds an archive path "/images/<name>.pak", and its position is the group number
     * used in image ids.
     */
    private static String[] groupNames;
    /**
     * Nine Graphics anchor values, chosen by the align byte stored with each command. That index
     * must be 0 to 8 when the command is drawn.
     */
    private static final int[] ANCHOR_FLAGS;
    // vertical bounce offsets for animated digits
    static byte[] COS;
    /**
     * Next slot to write in the parallel command arrays. It wraps from 999 back to 0 and is not
     * reset by a flush.
     */
    private static int queueWriteIndex;
    /**
     * Count of commands queued since the last flush. It is also the next free position in
     * queueOrder.
     */
    private static short queueSize;
    /**
     * Slot numbers in call order. flushQueue reads the first queueSize of them.
     */
    private static short[] queueOrder;
    /**
     * drawParamA through drawType are parallel arrays: one slot holds one command, and what each
     * field means depends on drawType (see the cases in flushQueue).
     */
    private static short[] drawParamA;
    private static short[] drawParamB;
    private static short[] drawWidth;
    private static short[] drawHeight;
    private static short[] drawX;
    private static short[] drawY;
    private static short[] drawDepth;
    /**
     * Holds a colour, an image id, a number to draw or a dataRefs index, depending on the command
     * type.
     */
    private static int[] drawColor;
    private static byte[] drawAnchor;
    /**
     * Holds 99 for filled versus -1 for outlined shapes, a stroke style, a characters-per-row
     * count or a flip code, depending on the command type.
     */
    private static byte[] drawFlag;
    private static String[] drawText;
    private static byte[] drawType;
    /**
     * Arrays that commands refer to by position. The position is stored in a short field and stays
     * valid only until flushQueue empties this list.
     */
    private static Vector dataRefs;
    private static Random random;
    /**
     * Lower depth bound of each bucket, in ascending order. A command goes to the highest bucket
     * whose bound its depth reaches, so depth 10700 goes to bucket 5 (10500). A negative depth
     * matches no bucket and is never drawn.
     */
    private static short[] depthThresholds;
    /**
     * Each bucket can hold 1000 slot numbers, the whole queue capacity.
     */
    private static short[][] depthBuckets;
    private static short[] bucketCounts;
    /**
     * Current size step of the fade box, from 0 to 3.
     */
    private static byte fadeStep;
    private static boolean fadeIn;
    private static boolean fadeActive;
    /**
     * Current growth step of the popup, from 0 to 5.
     */
    private static int popupStep;
    
    /**
     * Returns a data stream over a bundled resource, or null when no resource exists at that path.
     * Callers of the loaders below must expect the null.
     */
    public static DataInputStream openResource(final String resourcePath) {
        // Class.getResourceAsStream with a leading slash resolves the path from the root of the
        // application's resources.
        final InputStream stream = "".getClass().getResourceAsStream(resourcePath);
        if (stream == null) {
            if (resourcePath.equals("/data/tileIndices.dat")) {}
            if (resourcePath.equals("/images/tile.pak")) {}
            return null;
        }
        return new DataInputStream(stream);
    }
    
    /**
     * Maps a per-character letter code to the colour that type-10 character grids pass to
     * setColor. Any letter not listed gets the same value as 'A', and 'P' and 'Z' share one value.
     */
    public static int colorOf(final char code) {
        switch (code) {
            case 'A': {
                return 14931361;
            }
            case 'B': {
                return 65322;
            }
            case 'C': {
                return 16753152;
            }
            case 'D': {
                return 15720599;
            }
            case 'G': {
                return 65280;
            }
            case 'H': {
                return 9109504;
            }
            case 'I': {
                return 11487744;
            }
            case 'J': {
                return 16777145;
            }
            case 'O': {
                return 12263905;
            }
            case 'P': {
                return 2188769;
            }
            case 'Q': {
                return 1989530;
            }
            case 'W': {
                return 5356528;
            }
            case 'X': {
                return 9600381;
            }
            case 'Y': {
                return 1535497;
            }
            case 'Z': {
                return 2188769;
            }
            default: {
                return 14931361;
            }
        }
    }
    
    /**
     * Splits an image id into group and slot with / and %, e.g. 9065 gives group 9, slot 65.
     * Returns null when that image is not loaded.
     */
    private static Image imageById(final int imageId) {
        return getImage(imageId / 1000, imageId % 1000);
    }
    
    /**
     * Returns null for an unallocated group or an empty slot. A slot past the end of the row, or a
     * group past 16, throws ArrayIndexOutOfBoundsException instead.
     */
    public static Image getImage(final int group, final int index) {
        if (Draw.imageGroups[group] != null && Draw.imageGroups[group][index] != null) {
            return Draw.imageGroups[group][index];
        }
        return null;
    }
    
    /**
     * Requests decimal slot names in one group and loads only those not already present. Returns
     * true at once when every requested image exists; otherwise the result of loadImagesScattered.
     * A non-numeric name throws NumberFormatException from parseInt.
     */
    public static boolean loadImagesIfMissing(final int group, final String[] indices) {
        final Vector missing = new Vector();
        for (int i = 0; i < indices.length; ++i) {
            if (getImage(group, Integer.parseInt(indices[i])) != null) {
                System.out.println("image exists >> " + Draw.groupNames[group] + " : " + indices[i]);
            }
            else if (!missing.contains(indices[i])) {
                missing.addElement(indices[i]);
            }
        }
        if (missing.size() < 1) {
            return true;
        }
        final String[] toLoad = new String[missing.size()];
        missing.copyInto(toLoad);
        return loadImagesScattered(group, toLoad);
    }
    
    /**
     * Reads every entry of a group's archive in file order. After ConfigData.readHeader, entry i
     * spans the bytes from entryEnds[i-1] (0 for the first) up to entryEnds[i]. Because entries
     * sit back to back, sequential reads need no skipping. For example, ends {100, 250} give a
     * 100-byte entry 0 and a 150-byte entry 1. Any failure is printed and stops the loop, and
     * images decoded before it stay stored.
     */
    public static void loadGroup(final int group) {
        final DataInputStream in = openResource("/images/" + Draw.groupNames[group] + ".pak");
        try {
            ConfigData.readHeader(in);
            // The row is allocated only when absent, so images already in the group keep their
            // slots and are overwritten only by entries with the same slot number.
            if (Draw.imageGroups[group] == null) {
                final int count = ConfigData.countEntries(ConfigData.entryNames);
                Draw.imageGroups[group] = new Image[count];
            }
            // Each image goes into the slot whose number is its entry name, so the row size from
            // countEntries has to exceed the largest name.
            for (int i = 0; i < ConfigData.entryNames.length; ++i) {
                // Start offset of entry i is the end offset of entry i-1, with 0 for the first
                // entry.
                final int from = (i == 0) ? 0 : ConfigData.entryEnds[i - 1];
                final int size = ConfigData.entryEnds[i] - from;
                final byte[] data = new byte[size];
                // readFully keeps reading until the whole entry is in the buffer.
                in.readFully(data);
                final Image img = Image.createImage(data, 0, data.length);
                final int idx = Integer.parseInt(ConfigData.entryNames[i]);
                Draw.imageGroups[group][idx] = img;
            }
            in.close();
            new StringBuffer().append(group).append("加载成功整体").toString();
        }
        catch (Exception ex) {
            new StringBuffer().append(group).append("加载失败").toString();
            ex.printStackTrace();
        }
        finally {
            // Runs on both paths, so the stream is also closed after an exception. The second
            // close after a normal finish goes through closeQuietly, which swallows any error.
            closeQuietly(in);
        }
    }
    
    /**
     * Loads only the named entries of a group's archive by skipping forward over unwanted bytes.
     * Returns false when the archive is missing or none of the names occurs in it. The positions
     * from findIndices must be ascending, because the cursor only moves forward and skipFully
     * ignores a negative distance.
     */
    public static boolean loadImagesScattered(final int group, final String[] indices) {
        final DataInputStream in = openResource("/images/" + Draw.groupNames[group] + ".pak");
        if (in == null) {
            return false;
        }
        try {
            ConfigData.readHeader(in);
            if (Draw.imageGroups[group] == null) {
                final int count = ConfigData.countEntries(ConfigData.entryNames);
                Draw.imageGroups[group] = new Image[count];
            }
            final int[] wanted = ConfigData.findIndices(ConfigData.entryNames, indices);
            if (wanted.length == 0) {
                closeQuietly(in);
                return false;
            }
            // Offset, counted from the start of the entry data, just past the last entry read. For
            // example, ends {100, 250, 400} with wanted {0, 2}: the loop reads 100 bytes (cursor
            // 100), skips 150, then reads 150 (cursor 400).
            int cursor = 0;
            for (int i = 0; i < wanted.length; ++i) {
                final int idx = wanted[i];
                final int from = (idx == 0) ? 0 : ConfigData.entryEnds[idx - 1];
                final int size = ConfigData.entryEnds[idx] - from;
                final byte[] data = new byte[size];
                skipFully(in, from - cursor);
                in.readFully(data);
                final Image img = Image.createImage(data, 0, data.length);
                final int mapIdx = Integer.parseInt(ConfigData.entryNames[idx]);
                Draw.imageGroups[group][mapIdx] = img;
                // Advancing the cursor to this entry's end lets the next iteration skip only the
                // gap between entries.
                cursor = ConfigData.entryEnds[idx];
            }
            in.close();
            new StringBuffer().append(group).append("加载成功分散").toString();
        }
        catch (Exception ex2) {
            new StringBuffer().append(group).append("失败成功分散").toString();
            ex2.printStackTrace();
            closeQuietly(in);
        }
        return true;
    }
    
    /**
     * Closes the stream if it is non-null and discards any exception, so it can follow an earlier
     * close.
     */
    private static void closeQuietly(final InputStream in) {
        if (in != null) {
            try {
                in.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * DataInputStream.skipBytes may skip fewer bytes than asked, or none. When it skips none, one
     * byte is read to tell a stall from end of stream, and end of stream throws EOFException. A
     * count of zero or less skips nothing.
     */
    private static void skipFully(final DataInputStream in, final int count) throws IOException {
        int n = count;
        while (n > 0) {
            int s = in.skipBytes(n);
            if (s <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                s = 1;
            }
            n -= s;
        }
    }
    
    /**
     * Decodes a standalone image resource by path. Any failure, including a missing file, yields
     * null instead of an exception.
     */
    public static Image loadImage(final String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        }
        catch (Exception ex) {}
        return img;
    }
    
    /**
     * Only upper bounds are checked. A negative bank or slot, or a bank whose row is null, still
     * throws.
     */
    public static void clearImageSlot(final int bank, final int slot) {
        // Clears the given slot in the requested bank.
        if (bank < Draw.imageGroups.length && slot < Draw.imageGroups[bank].length) {
            Draw.imageGroups[bank][slot] = null;
        }
    }
    
    /**
     * Drops the whole row. The next loadGroup or loadImagesScattered for this group allocates a
     * fresh one.
     */
    public static void clearGroup(final int group) {
        Draw.imageGroups[group] = null;
    }
    
    /**
     * Queues a type-99 command, which flushQueue applies as a clip rectangle at the
     * camera-relative position. The clip stays on the Graphics for every command drawn after it.
     */
    public static void queueSprite(final int x, final int y, final int width, final int height, final int z) {
        enqueueCommand((byte)99, x, y, 0, 0, width, height, z, 0, (byte)0, 0, null);
    }
    
    /**
     * Queues a type-4 command. The string is held in the slot until it is drawn and then released.
     */
    public static void queueText(final String text, final int x, final int y, final byte align, final int color, final int z) {
        enqueueCommand((byte)4, x, y, 0, 0, 0, 0, z, color, align, 0, text);
    }
    
    /**
     * Queues a type-10 grid over every character in chars[0], coloured per character through
     * colorOf(chars[1][i]). As stored, the columns argument becomes the cell width in pixels, rows
     * becomes the line height, and frameBegin becomes the characters per line. That last value is
     * cast to a byte and must be non-zero, since the flush divides by it.
     */
    public static void queueCharGrid(final char[][] chars, final int x, final int y, final int columns, final int rows, final int frameBegin, final byte align, final int z) {
        final int dataIndex = registerChars(chars);
        enqueueCommand((byte)10, x, y, 0, chars[0].length, columns, rows, z, dataIndex, align, frameBegin, null);
    }
    
    public static void queueBackdrop(final int x, final int y, final int width, final int height, final int color, final int z) {
        enqueueCommand((byte)11, x, y, 0, 0, 240, 320, z, color, (byte)0, 0, null);
    }
    
    /**
     * Queues a type-10 grid of characters frameBegin (inclusive) to frameEnd (exclusive) in cells
     * 18 pixels wide and 20 high, with perRow characters per line. perRow is cast to a byte and
     * must be non-zero.
     */
    public static void queueCharGridFrame(final char[][] chars, final int x, final int y, final int columns, final int rows, final int frameBegin, final int frameEnd, final int perRow, final byte align, final int z) {
        final int dataIndex = registerChars(chars);
        enqueueCommand((byte)10, x, y, frameBegin, frameEnd, 18, 20, z, dataIndex, (byte)0, perRow, null);
    }
    
    /**
     * Same layout as queueCharGridFrame but type 12, so the flush draws every character in one
     * fixed colour instead of looking up chars[1].
     */
    public static void queueWhiteCharGrid(final char[][] chars, final int x, final int y, final int columns, final int rows, final int frameBegin, final int frameEnd, final int perRow, final byte align, final int z) {
        final int dataIndex = registerChars(chars);
        enqueueCommand((byte)12, x, y, frameBegin, frameEnd, 18, 20, z, dataIndex, (byte)0, perRow, null);
    }
    
    /**
     * Queues a type-2 arc inside the given box, culled first. rx and ry are passed on to fillArc
     * or drawArc as the start angle and arc angle in degrees.
     */
    public static void queueRectIfVisible(final int x, final int y, final int width, final int height, final int rx, final int ry, final boolean fill, final byte unused, final int color, final int z) {
        if (isVisible(x, y, width, height, (byte)0)) {
            enqueueCommand((byte)2, x, y, rx, ry, width, height, z, color, (byte)0, toByteFlag(fill), null);
        }
    }
    
    /**
     * Queues a type-0 rounded rectangle with 4 by 4 corner arcs. Its depth is fixed at 10500,
     * which puts it in bucket 5 no matter what the caller asks for.
     */
    public static void queueBoxIfVisible(final int x, final int y, final int width, final int height, final int offW, final int offH, final boolean fill, final byte align, final int color, final int z) {
        if (isVisible(x, y, width, height, (byte)0)) {
            enqueueCommand((byte)0, x, y, 4, 4, width, height, 10500, color, (byte)0, toByteFlag(fill), null);
        }
    }
    
    /**
     * Queues a type-6 number strip from image bank * 1000 + style. As stored, the scale argument
     * becomes the pixel gap between digits and spacing becomes the number of equal digit cells
     * across the image. For example, a 240-pixel-wide strip with spacing 10 gives 24-pixel cells.
     */
    public static void queueDigits(final int number, final int bank, final int style, final int x, final int y, final int spacing, final int scale, final byte align, final int z) {
        final int imageId = bank * 1000 + style;
        enqueueCommand((byte)6, x, y, imageId, 0, scale, spacing, z, number, align, 0, null);
    }
    
    /**
     * Queues a type-7 tiled frame that always uses image 9033 (group 9, slot 33) with the filled
     * interior switched on.
     */
    public static void queueFramedBox(final int bank, final int style, final int x, final int y, final int width, final int height, final boolean fill, final int z) {
        enqueueCommand((byte)7, x, y, 0, 0, width, height, z, 9033, (byte)0, toByteFlag(true), null);
    }
    
    /**
     * Queues a type-8 keyframe sprite. As stored, frame and rate become the world x and y, z picks
     * the row of xFrames to draw, and paint is the sort depth. A flag of exactly 1 mirrors the
     * sprite. Both frame tables go into dataRefs, so they must stay unchanged until the flush.
     */
    public static void queueKeyframes(final int bank, final int style, final byte[][] xFrames, final byte[][] yFrames, final int frame, final int rate, final int z, final byte flag, final byte align, final int paint) {
        final int xId = registerBytes(xFrames);
        final int yId = registerBytes(yFrames);
        enqueueCommand((byte)8, frame, rate, xId, yId, z, 0, paint, bank * 1000 + style, align, flag, null);
    }
    
    /**
     * Boolean form of queueKeyframes: true is stored as flag 1, which the flush treats as
     * mirrored.
     */
    public static void queueKeyframesFlag(final int bank, final int style, final byte[][] xFrames, final byte[][] yFrames, final int frame, final int rate, final int z, final boolean flag, final byte align, final int paint) {
        final int xId = registerBytes(xFrames);
        final int yId = registerBytes(yFrames);
        enqueueCommand((byte)8, frame, rate, xId, yId, z, 0, paint, bank * 1000 + style, align, flag ? 1 : 0, null);
    }
    
    /**
     * flushQueue draws a shape filled only when its flag byte is 99, so true maps to 99 and false
     * to -1.
     */
    private static byte toByteFlag(final boolean flag) {
        if (flag) {
            return 99;
        }
        return -1;
    }
    
    /**
     * Queues a type-3 line. x2 and y2 are the world coordinates of the end point, and the flush
     * shifts them by the camera as well. A style of 1 sets Graphics.DOTTED for this line only.
     */
    public static void queueLineIfVisible(final int x, final int y, final int x2, final int y2, final byte unused, final int color, final int style, final int z) {
        if (isVisible(x, y, x2, y2, (byte)0)) {
            enqueueCommand((byte)3, x, y, 0, 0, x2, y2, z, color, (byte)0, style, null);
        }
    }
    
    /**
     * Queues a type-1 rectangle. With align 2 the flush draws it upward from y, treating y as the
     * bottom edge.
     */
    public static void queueRectShape(final int x, final int y, final int width, final int height, final boolean fill, final byte align, final int color, final int z) {
        if (isVisible(x, y, width, height, align)) {
            enqueueCommand((byte)1, x, y, 0, 0, width, height, z, color, align, toByteFlag(fill), null);
        }
    }
    
    /**
     * Queues an outline in fillColor, then a fill in lineColor inset by one pixel. Equal depths
     * keep their queue order, so the fill lands on top. drawRect spans width + 1 pixels, so for x
     * = 10 and width 20 the outline covers 10 to 30 and the fill covers 11 to 29, leaving the
     * outline's edges visible.
     */
    public static void queueOutlinedRect(final int x, final int y, final int width, final int height, final int fillColor, final int lineColor, final int z) {
        queueRectShape(x, y, width, height, false, (byte)0, fillColor, z);
        queueRectShape(x + 1, y + 1, width - 1, height - 1, true, (byte)0, lineColor, z);
    }
    
    /**
     * Queues an outline in the colour passed as drawFlag, then one corner image at each corner.
     * Anchor indices 0, 6, 2 and 8 pin it to the matching corner, and flip codes 0 to 3 mirror it
     * so one piece serves all four corners. The corner image must be loaded, because
     * queueImageSized reads its size.
     */
    public static void queueBorderedBox(final int bank, final int style, final int x, final int y, final int width, final int height, final boolean fill, final int drawFlag, final int z) {
        queueRectShape(x, y, width - 1, height - 1, false, (byte)0, drawFlag, z);
        queueImageSized(bank, style, x + 1, y + 1, (byte)0, (byte)0, z);
        queueImageSized(bank, style, x + width - 1, y + 1, (byte)6, (byte)1, z);
        queueImageSized(bank, style, x + 1, y + height - 1, (byte)2, (byte)2, z);
        queueImageSized(bank, style, x + width - 1, y + height - 1, (byte)8, (byte)3, z);
    }
    
    /**
     * Queues a type-9 outlined string. Each param field holds only a short, so the shadow colour
     * is stored as two 16-bit halves; for example, 70000 is kept as 1 and 4464. The fill colour
     * goes in the colour field.
     */
    public static void queueShadowText(final String text, final int x, final int y, final byte align, final int shadow, final int fill, final int z) {
        enqueueCommand((byte)9, x, y, (short)(shadow >> 16), (short)shadow, 0, 0, z, fill, align, 0, text);
    }
    
    /**
     * Queues the whole image with its size read now, so the image must already be loaded or
     * getWidth fails on null. The argument named unused is the anchor index, and it drives both
     * the cull and the drawing.
     */
    public static void queueImageSized(final int bank, final int style, final int dx, final int dy, final byte unused, final byte flip, final int z) {
        final int imageId = bank * 1000 + style;
        final int w = imageById(imageId).getWidth();
        final int h = imageById(imageId).getHeight();
        if (isVisible(dx, dy, w, h, unused)) {
            enqueueCommand((byte)5, dx, dy, 0, 0, w, h, z, imageId, unused, flip, null);
        }
    }
    
    /**
     * Queues a source rectangle of an image without touching the image. A missing image or an
     * out-of-range region is only rejected at flush time by drawImageRegion.
     */
    public static void queueImageRegion(final int bank, final int style, final int dx, final int dy, final int sx, final int sy, final int w, final int h, final byte unused, final byte flip, final int z) {
        final int imageId = bank * 1000 + style;
        if (isVisible(dx, dy, w, h, unused)) {
            enqueueCommand((byte)5, dx, dy, sx, sy, w, h, z, imageId, unused, flip, null);
        }
    }
    
    /**
     * Reads the source rectangle as four unsigned bytes, so values up to 255 work; a stored byte
     * of -56 means 200.
     */
    public static void queueImageFrame(final int bank, final int style, final int dx, final int dy, final byte[] rect, final byte unused, final byte flip, final int z) {
        final int imageId = bank * 1000 + style;
        final int sx = unsignedByte(rect[0]);
        final int sy = unsignedByte(rect[1]);
        final int w = unsignedByte(rect[2]);
        final int h = unsignedByte(rect[3]);
        if (isVisible(dx, dy, w, h, unused)) {
            enqueueCommand((byte)5, dx, dy, sx, sy, w, h, z, imageId, unused, flip, null);
        }
    }
    
    /**
     * Always draws from group 9, slot style (the id is style + 9000), with the flip forced to 0.
     */
    public static void queueImageFrameInts(final int bank, final int style, final int dx, final int dy, final int[] frame, final byte unused, final byte flip, final int z) {
        final int imageId = style + 9000;
        final int sx = frame[0];
        final int sy = frame[1];
        final int w = frame[2];
        final int h = frame[3];
        if (isVisible(dx, dy, w, h, unused)) {
            enqueueCommand((byte)5, dx, dy, sx, sy, w, h, z, imageId, unused, 0, null);
        }
    }
    
    /**
     * Treats image 9065 as a sheet of 3 columns by 2 rows and draws the top-row frame at column
     * state, with anchor index 4. For example, a 90 by 40 sheet gives 30 by 20 frames, and state 2
     * starts at x = 60.
     */
    public static void queueHealthBar(final int current, final int max, final int dx, final int dy, final int orientation, final int direction, final int state, final int typeParam, final byte unused, final byte flip, final int z) {
        final int imageId = 9065;
        final int imgW = imageById(imageId).getWidth();
        final int imgH = imageById(imageId).getHeight();
        final int frameW = imgW / 3;
        final int frameH = imgH / 2;
        final int sx = frameW * state;
        final int sy = 0;
        final byte paint = 4;
        if (isVisible(dx, dy, frameW, frameH, paint)) {
            enqueueCommand((byte)5, dx, dy, sx, sy, frameW, frameH, z, imageId, paint, 0, null);
        }
    }
    
    /**
     * Queues one 24 by 32 cell of image group 0, slot 1 per decimal digit, 25 pixels apart, each
     * raised by a COS entry for a bouncing effect. The entry index is colorIndex minus two steps
     * per digit position, clamped to 0..8. For example, value 305 with colorIndex 4 draws 3 at
     * COS[4] = -12, 0 at COS[2] = -10 and 5 at COS[0] = 0.
     */
    public static void queueNumberDigits(final int value, final int bank, final int style, final int x, final int y, final int spacing, final int scale, final int frames, final int phase, final int z, final int colorIndex) {
        int remaining = value;
        // digitCount(0) is 0, so the max keeps at least one digit and zero draws a single 0.
        int divisor = Math.max(digitCount(value), 1) - 1;
        final int column = divisor;
        int offset = 0;
        while (divisor >= 0) {
            // Subtraction binds tighter than <<, so this is (digits already drawn) * 2.
            final int frameIndex = Math.min(Math.max(colorIndex - (column - divisor << 1), 0), Draw.COS.length - 1);
            final int offsetY = y + Draw.COS[frameIndex];
            // Dividing by 10^divisor takes the leading remaining digit: 305 / 100 = 3, leaving 305
            // % 100 = 5 for the next pass.
            final int digit = remaining / powerOfTen(10, divisor);
            queueImageRegion(0, 1, x + offset, offsetY, digit * 24, 0, 24, 32, (byte)2, (byte)0, z);
            remaining %= powerOfTen(10, divisor);
            --divisor;
            offset += 25;
        }
    }
    
    /**
     * Draws a source region of an image at screen coordinates. It returns without drawing when the
     * image is missing, when the requested size exceeds the image, or when the size is
     * non-positive or the source origin negative. Any exception from drawRegion is caught, and the
     * image id is printed.
     */
    public static void drawImageRegion(final Graphics g, final int imageId, final int dx, final int dy, final int sx, final int sy, final int w, final int h, final byte align, final int flip) {
        final Image img = imageById(imageId);
        if (img == null) {
            return;
        }
        final int imgW = img.getWidth();
        final int imgH = img.getHeight();
        if (w > imgW) {
            return;
        }
        if (h > imgH) {
            return;
        }
        int flipMode = 0;
        // Translates the command's flip code into a drawRegion transform. Per the MIDP Sprite
        // constants, 1 becomes TRANS_MIRROR (left-right), 2 becomes TRANS_MIRROR_ROT180 (upside
        // down), 3 becomes TRANS_ROT180, and anything else means no transform.
        switch (flip) {
            case 1: {
                flipMode = 2;
                break;
            }
            case 2: {
                flipMode = 1;
                break;
            }
            case 3: {
                flipMode = 3;
                break;
            }
            default: {
                flipMode = 0;
                break;
            }
        }
        if (w <= 0 || h <= 0 || sx < 0 || sy < 0) {
            return;
        }
        int finalW = w;
        int finalH = h;
        // Clips the region at the image's right and bottom edges. For example, sx 90 with w 20 on
        // a 100-pixel-wide image draws 10 columns.
        if (sx + w > img.getWidth()) {
            finalW = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            finalH = img.getHeight() - sy;
        }
        try {
            g.drawRegion(img, sx, sy, finalW, finalH, flipMode, dx, dy, Draw.ANCHOR_FLAGS[align]);
        }
        catch (Exception ex) {
            System.out.println("index===" + imageId);
        }
    }
    
    /**
     * Sets the colour and draws one string. For anchor indices 1, 4 and 7 it instead uses the
     * anchors at 2, 5 and 8 and lowers y by half the font height, so a 16-pixel font moves down 8.
     * That gives vertical centring, which MIDP drawString does not accept as an anchor.
     */
    private static void drawTextLine(final Graphics g, final String text, final int x, final int y, final byte align, final int color) {
        int anchor = Draw.ANCHOR_FLAGS[align];
        int yPos = y;
        switch (align) {
            case 1: {
                yPos = y + GameCanvas2.fontHeight / 2;
                anchor = Draw.ANCHOR_FLAGS[2];
                break;
            }
            case 4: {
                yPos = y + GameCanvas2.fontHeight / 2;
                anchor = Draw.ANCHOR_FLAGS[5];
                break;
            }
            case 7: {
                yPos = y + GameCanvas2.fontHeight / 2;
                anchor = Draw.ANCHOR_FLAGS[8];
                break;
            }
        }
        g.setColor(color);
        g.drawString(text, x, yPos, anchor);
    }
    
    /**
     * Culls against a 240 by 320 screen relative to the camera. Only anchor indices 0 and 2 are
     * tested; every other index always counts as visible.
     */
    private static boolean isVisible(final int dx, final int dy, final int w, final int h, final byte align) {
        switch (align) {
            case 0: {
                if (dx - Camera.cameraX > -w && dx - Camera.cameraX < 240 || dy - Camera.cameraY <= -h || dy - Camera.cameraY >= 320) {
                    return true;
                }
                return false;
            }
            case 2: {
                if (dx - Camera.cameraX > -w && dx - Camera.cameraX < 240 || dy - Camera.cameraY <= 0 || dy - Camera.cameraY >= h + 320) {
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }
    
    /**
     * Appends the array to dataRefs and returns its position, which a command stores in a short
     * field. The position is valid until the next flushQueue.
     */
    private static int registerBytes(final byte[][] data) {
        Draw.dataRefs.addElement(data);
        return Draw.dataRefs.size() - 1;
    }
    
    /**
     * Character-array counterpart of registerBytes, with the same position rule.
     */
    private static int registerChars(final char[][] data) {
        Draw.dataRefs.addElement(data);
        return Draw.dataRefs.size() - 1;
    }
    
    // stores a draw command in the ring buffer and appends its slot to the draw order
    private static void enqueueCommand(final byte type, final int x, final int y, final int p0, final int p1, final int p2, final int p3, final int depth, final int p4, final byte p5, final int p6, final String text) {
        Draw.drawType[Draw.queueWriteIndex] = type;
        // Coordinates and sizes are narrowed to short, so values outside -32768..32767 wrap
        // around. Colours and ids stay full ints.
        Draw.drawX[Draw.queueWriteIndex] = (short)x;
        Draw.drawY[Draw.queueWriteIndex] = (short)y;
        Draw.drawParamA[Draw.queueWriteIndex] = (short)p0;
        Draw.drawParamB[Draw.queueWriteIndex] = (short)p1;
        Draw.drawWidth[Draw.queueWriteIndex] = (short)p2;
        Draw.drawHeight[Draw.queueWriteIndex] = (short)p3;
        Draw.drawDepth[Draw.queueWriteIndex] = (short)depth;
        Draw.drawColor[Draw.queueWriteIndex] = p4;
        Draw.drawAnchor[Draw.queueWriteIndex] = p5;
        Draw.drawFlag[Draw.queueWriteIndex] = (byte)p6;
        Draw.drawText[Draw.queueWriteIndex] = text;
        // queueOrder has 1000 entries, so at most 1000 commands can be queued between two flushes.
        Draw.queueOrder[Draw.queueSize++] = (short)Draw.queueWriteIndex;
        // Wrapping makes the slots a ring. Slot numbers keep rising across flushes instead of
        // restarting at 0.
        if (++Draw.queueWriteIndex == 1000) {
            Draw.queueWriteIndex = 0;
        }
    }
    
    /**
     * Tests only the lowest bit of value.
     */
    private static boolean hasBitOne(final int value, final int bit) {
        return (value & 1) == 0x1;
    }
    
    /**
     * Integer percentage, truncated toward zero, e.g. percentOf(250, 30) = 75 and percentOf(7, 50)
     * = 3.
     */
    public static int percentOf(final int value, final int percent) {
        return value * percent / 100;
    }
    
    /**
     * Counts decimal digits by repeated division, e.g. 305 gives 3. Zero and negative values give
     * 0.
     */
    public static int digitCount(final int value) {
        int n = value;
        int count = 0;
        while (n > 0) {
            n /= 10;
            ++count;
        }
        return count;
    }
    
    /**
     * Shifts the chosen bit down to position 0 and tests it, e.g. value 5 with bit 2 is true.
     */
    public static boolean isBitSet(final short value, final byte bit) {
        return ((value >> bit & 0x1) == 0x1) ? true : false;
    }
    
    /**
     * Allocates one image row per tile group at groupCount + g, sized to that group's list of file
     * names. It then decodes the entries of "/images/tile.pak" named by ConfigData.indexList and
     * stores each one into every group that lists its file name. At most five groups fit, because
     * imageGroups has 12 + 5 rows. The index list must be ascending for the forward-only skipping
     * to land on the right bytes.
     */
    static void loadTileSet(final String[][] tileFileNames) {
        final Vector needed = new Vector();
        for (int g = 0; g < tileFileNames.length; ++g) {
            final int count = tileFileNames[g].length;
            Draw.imageGroups[Draw.groupCount + g] = new Image[count];
            for (int f = 0; f < count; ++f) {
                final String fileName = tileFileNames[g][f];
                if (!needed.contains(fileName)) {
                    needed.addElement(fileName);
                }
            }
        }
        needed.copyInto(new String[needed.size()]);
        final DataInputStream in = openResource("/images/tile.pak");
        try {
            ConfigData.readHeader(in);
            final short[] wanted = ConfigData.indexList();
            int cursor = 0;
            for (int i = 0; i < wanted.length; ++i) {
                final int idx = wanted[i];
                final int from = (idx == 0) ? 0 : ConfigData.entryEnds[idx - 1];
                final int size = ConfigData.entryEnds[idx] - from;
                final byte[] data = new byte[size];
                // Skips from the end of the previous entry to the start of this one. Entries
                // between them are passed over, not decoded.
                skipFully(in, from - cursor);
                in.readFully(data);
                final Image img = Image.createImage(data, 0, data.length);
                // Lookup is by the entry's file name, not its position, so one decoded image can
                // serve several groups.
                assignTileImage(tileFileNames, ConfigData.entryNames[wanted[i]], img);
                cursor = ConfigData.entryEnds[idx];
            }
            in.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            closeQuietly(in);
        }
    }
    
    /**
     * Stores the image into each group's first slot named fileName. For example, a name at group 0
     * slot 3 and group 1 slot 0 fills both with the same Image object; a second slot with that
     * name in the same group stays null.
     */
    private static void assignTileImage(final String[][] tileFileNames, final String fileName, final Image img) {
        for (int g = 0; g < tileFileNames.length; ++g) {
            for (int f = 0; f < tileFileNames[g].length; ++f) {
                if (fileName.equals(tileFileNames[g][f])) {
                    Draw.imageGroups[Draw.groupCount + g][f] = img;
                    break;
                }
            }
        }
    }
    
    /**
     * Reads a byte as 0..255, e.g. -1 becomes 255.
     */
    private static int unsignedByte(final byte value) {
        int n = value;
        if (n < 0) {
            n += 256;
        }
        return n;
    }
    
    /**
     * Draws a number from 0 to 99 and succeeds when it is below chance, so 30 succeeds on 30 of
     * the 100 values. A chance of 0 or less never succeeds; 100 or more always does.
     */
    public static boolean rollChance(final int chance) {
        final int n = randomRange(0, 99);
        if (n < chance) {
            return true;
        }
        return false;
    }
    
    /**
     * Multiplies 1 by ten exp times, so exp 3 gives 1000 and exp 0 gives 1. Beyond exp 9 the int
     * overflows.
     */
    private static int powerOfTen(final int base, final int exp) {
        int result = 1;
        for (int i = 0; i < exp; ++i) {
            result *= 10;
        }
        return result;
    }
    
    /**
     * Strict overlap test for two boxes whose y values are bottom edges: each top is y minus
     * height. For example, a box at bottom 10 with height 10 spans 0..10 and one at bottom 25 with
     * height 10 spans 15..25, so they do not overlap. Touching edges do not count.
     */
    public static boolean rectsOverlap(final int ax, final int bx, final int aw, final int ah, final int cx, final int cy, final int cw, final int ch) {
        final int az = bx - ah;
        final int cz = cy - ch;
        return ax < cx + cw && cx < ax + aw && az < cz + ch && cz < az + ah;
    }
    
    /**
     * Decodes one field from a packed motion record. Kind 0 is byte 0 unsigned, kind 1 the low 2
     * bits of byte 1, and kind 2 its upper 6 bits. Kinds 3 to 6 are four 10-bit fields packed into
     * the 40 bits of bytes 2..6. Any other kind prints a message and returns Integer.MAX_VALUE.
     */
    static int motionValue(final byte[] data, final int kind) {
        switch (kind) {
            case 0: {
                return unsignedByte(data[0]);
            }
            case 1: {
                return data[1] & 0x3;
            }
            case 2: {
                // The byte is sign-extended before the shift, so the 0x3F mask is what keeps the
                // result in 0..63.
                return data[1] >> 2 & 0x3F;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                // Kind 3 is the top 10 bits (shift 30) and kind 6 the bottom 10 (shift 0). Each
                // field is sign and magnitude: bit 0x200 is the sign, so 0x205 decodes to -5 and
                // values span -511..511.
                final long packed = ((long)unsignedByte(data[2]) << 32 | (long)unsignedByte(data[3]) << 24 | (long)unsignedByte(data[4]) << 16 | (long)unsignedByte(data[5]) << 8 | unsignedByte(data[6])) >> 30 - (kind - 3) * 10;
                final int n = (int)(packed & 0x3FFL);
                if ((n & 0x200) == 0x0) {
                    return n & 0x1FF;
                }
                return -(n & 0x1FF);
            }
            default: {
                System.out.println("getMotionValue error!");
                return Integer.MAX_VALUE;
            }
        }
    }
    
    /**
     * Returns 0..max inclusive by taking the absolute value of a random int modulo max + 1.
     */
    public static int randomInt(final int max) {
        return Math.abs(Draw.random.nextInt()) % (max + 1);
    }
    
    /**
     * Returns a value from min to max inclusive; reversed bounds are swapped first, so (5, 2)
     * behaves like (2, 5).
     */
    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        }
        if (min > max) {
            final int tmp = min;
            min = max;
            max = tmp;
        }
        return Math.abs(Draw.random.nextInt()) % (max - min + 1) + min;
    }
    
    // sorts the queued commands into depth buckets and draws them in depth order
    static void flushQueue(final Graphics g) {
        // Phase one sorts slots into buckets. Scanning thresholds from the top finds the highest
        // bound the depth reaches, e.g. depth 700 goes to bucket 0 and depth 25000 to bucket 8.
        for (int i = 0; i < Draw.queueSize; ++i) {
            for (int n = Draw.depthThresholds.length - 1; n >= 0; --n) {
                if (Draw.drawDepth[Draw.queueOrder[i]] >= Draw.depthThresholds[n]) {
                    Draw.depthBuckets[n][Draw.bucketCounts[n]] = Draw.queueOrder[i];
                    ++Draw.bucketCounts[n];
                    break;
                }
            }
        }
        for (int j = 0; j < Draw.depthBuckets.length; ++j) {
            final short[] level = Draw.depthBuckets[j];
            final short count = Draw.bucketCounts[j];
            // Phase two is an insertion sort by exact depth within each bucket. It moves an entry
            // only past strictly greater depths, so commands with equal depth keep their queue
            // order and later ones draw on top.
            for (int k = 1; k < count; ++k) {
                if (Draw.drawDepth[level[k]] < Draw.drawDepth[level[k - 1]]) {
                    final short key = level[k];
                    int m = k - 1;
                    do {
                        level[m + 1] = level[m];
                    } while (--m >= 0 && Draw.drawDepth[key] < Draw.drawDepth[level[m]]);
                    level[m + 1] = key;
                }
            }
        }
        for (int j = 0; j < Draw.depthBuckets.length; ++j) {
            for (int k = 0; k < Draw.bucketCounts[j]; ++k) {
                final int idx = Draw.depthBuckets[j][k];
                // Queued coordinates are world positions; the camera offset is applied only here,
                // at draw time.
                final int px = Draw.drawX[idx] - Camera.cameraX;
                final int py = Draw.drawY[idx] - Camera.cameraY;
                switch (Draw.drawType[idx]) {
                    // Number strip: drawColor holds the value, paramA the image id, width the gap
                    // and height the count of digit cells. Anchors 0..2 draw left to right from x,
                    // 3..5 centre the strip, and 6..8 draw right to left starting with the last
                    // digit.
                    case 6: {
                        int value = Draw.drawColor[idx];
                        final int imgIndex = Draw.drawParamA[idx];
                        final int space = Draw.drawWidth[idx];
                        final int count2 = Draw.drawHeight[idx];
                        final byte pAlign = Draw.drawAnchor[idx];
                        final int startX = px;
                        final int startY = py;
                        int digits = 0;
                        int tmp = value;
                        final int[] divfit = new int[10];
                        // Collects digits least significant first, so 305 becomes {5, 0, 3}. The
                        // do-while yields one digit even for 0, and ten entries cover any positive
                        // int.
                        do {
                            divfit[digits] = tmp % 10;
                            tmp /= 10;
                            ++digits;
                        } while (tmp > 0);
                        // The cell count in drawHeight must be non-zero, since the image width is
                        // divided by it.
                        final int imgW = imageById(imgIndex).getWidth() / count2;
                        final int imgH = imageById(imgIndex).getHeight();
                        int px2 = 0;
                        switch (pAlign) {
                            case 0:
                            case 1:
                            case 2: {
                                px2 = startX;
                                for (int n3 = digits - 1; n3 >= 0; --n3) {
                                    drawImageRegion(g, imgIndex, px2, startY, divfit[n3] * imgW, 0, imgW, imgH, pAlign, 0);
                                    px2 += space + imgW;
                                }
                                break;
                            }
                            case 3:
                            case 4:
                            case 5: {
                                // Centring starts half of (digits - 1) advances to the left, e.g.
                                // 24-pixel cells with a gap of 2 and three digits start 26 pixels
                                // left of x.
                                px2 = startX - (imgW + space) * (digits - 1) / 2;
                                for (int n3 = digits - 1; n3 >= 0; --n3) {
                                    drawImageRegion(g, imgIndex, px2, startY, divfit[n3] * imgW, 0, imgW, imgH, pAlign, 0);
                                    px2 += space + imgW;
                                }
                                break;
                            }
                            case 6:
                            case 7:
                            case 8: {
                                px2 = startX;
                                for (int n3 = 0; n3 <= digits - 1; ++n3) {
                                    drawImageRegion(g, imgIndex, px2, startY, divfit[n3] * imgW, 0, imgW, imgH, pAlign, 0);
                                    px2 -= space + imgW;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // Line: the end point is stored in the width and height fields and is also
                    // shifted by the camera.
                    case 3: {
                        final int x_r = Draw.drawWidth[idx] - Camera.cameraX;
                        final int y_r = Draw.drawHeight[idx] - Camera.cameraY;
                        switch (Draw.drawFlag[idx]) {
                            case 0: {
                                g.setStrokeStyle(0);
                                break;
                            }
                            case 1: {
                                g.setStrokeStyle(1);
                                break;
                            }
                        }
                        g.setColor(Draw.drawColor[idx]);
                        g.drawLine(px, py, x_r, y_r);
                        // Resets to a solid stroke so a dotted line does not affect later
                        // commands.
                        g.setStrokeStyle(0);
                        break;
                    }
                    // Outlined character grid: each character of chars[0] is drawn at one-pixel
                    // offsets left, right, up and down in a fixed colour, then in drawColor on
                    // top. paramB characters go on each line, spaced by width and height.
                    case 13: {
                        final char[][] chars = (char[][])Draw.dataRefs.elementAt(Draw.drawParamA[idx]);
                        final int total = chars[0].length;
                        final int snap = Draw.drawWidth[idx];
                        final int blocks = Draw.drawHeight[idx];
                        final int scope = Draw.drawColor[idx];
                        final int span = Draw.drawParamB[idx];
                        for (int w = 0; w < total; ++w) {
                            g.setColor(12115);
                            g.drawChar(chars[0][w], px + snap * (w % span) - 1, py + w / span * blocks, 0);
                            g.drawChar(chars[0][w], px + snap * (w % span) + 1, py + w / span * blocks, 0);
                            g.drawChar(chars[0][w], px + snap * (w % span), py + w / span * blocks - 1, 0);
                            g.drawChar(chars[0][w], px + snap * (w % span), py + w / span * blocks + 1, 0);
                            g.setColor(scope);
                            g.drawChar(chars[0][w], px + snap * (w % span), py + w / span * blocks, 0);
                        }
                        break;
                    }
                    case 0: {
                        int h_r = py;
                        final int v_r = Draw.drawParamA[idx];
                        final int b_r = Draw.drawParamB[idx];
                        final int g_r = Draw.drawWidth[idx];
                        final int r_r = Draw.drawHeight[idx];
                        // Anchor 2 treats y as the bottom edge, so the shape is raised by its
                        // height.
                        if (Draw.drawAnchor[idx] == 2) {
                            h_r -= r_r;
                        }
                        final int color0 = Draw.drawColor[idx];
                        g.setColor(color0);
                        if (Draw.drawFlag[idx] == 99) {
                            g.fillRoundRect(px, h_r, g_r, r_r, v_r, b_r);
                            break;
                        }
                        g.drawRoundRect(px, h_r, g_r, r_r, v_r, b_r);
                        break;
                    }
                    // Arc: paramA and paramB are the start and arc angles. Any non-zero anchor
                    // raises it by its height.
                    case 2: {
                        int h_r = py;
                        final int v_r = Draw.drawParamA[idx];
                        final int b_r = Draw.drawParamB[idx];
                        final int g_r = Draw.drawWidth[idx];
                        final int r_r = Draw.drawHeight[idx];
                        if (Draw.drawAnchor[idx] != 0) {
                            h_r -= r_r;
                        }
                        g.setColor(Draw.drawColor[idx]);
                        if (Draw.drawFlag[idx] == 99) {
                            g.fillArc(px, h_r, g_r, r_r, v_r, b_r);
                            break;
                        }
                        g.drawArc(px, h_r, g_r, r_r, v_r, b_r);
                        break;
                    }
                    // The four offset passes draw the shadow colour around the text, and the last
                    // pass puts the fill colour on top. The string slot is then cleared.
                    case 9: {
                        final int v_r2 = Draw.drawAnchor[idx];
                        final int b_r = py;
                        final int g_r = Draw.drawParamA[idx];
                        final int r_r = Draw.drawParamB[idx];
                        // Shadow colour was split into high and low 16-bit halves by
                        // queueShadowText because each param holds only a short; this rejoins
                        // them. The low half is masked to 16 bits so its sign extension through the
                        // short does not reach the high half.
                        final int u_r = g_r << 16 | (r_r & 0xFFFF);
                        drawTextLine(g, Draw.drawText[idx], px - 1, b_r, Draw.drawAnchor[idx], u_r);
                        drawTextLine(g, Draw.drawText[idx], px + 1, b_r, Draw.drawAnchor[idx], u_r);
                        drawTextLine(g, Draw.drawText[idx], px, b_r - 1, Draw.drawAnchor[idx], u_r);
                        drawTextLine(g, Draw.drawText[idx], px, b_r + 1, Draw.drawAnchor[idx], u_r);
                        drawTextLine(g, Draw.drawText[idx], px, b_r, Draw.drawAnchor[idx], Draw.drawColor[idx]);
                        Draw.drawText[idx] = null;
                        break;
                    }
                    // Tiled frame: drawColor holds the image id, and the image is a strip of
                    // square pieces as tall as the image. The corner piece sits at x 0, the
                    // horizontal edge piece at x = stepH and the vertical edge piece at x = 2 *
                    // stepH. Flip codes orient each piece for its side and corner.
                    case 7: {
                        final int frameColor = Draw.drawColor[idx];
                        final int frameW = Draw.drawWidth[idx];
                        final int frameH = Draw.drawHeight[idx];
                        final boolean filled = Draw.drawFlag[idx] == 99;
                        final int h_r = frameH;
                        final int v_r = frameW;
                        final int imgX = px;
                        final int imgY = py;
                        final int imgId = frameColor;
                        final Image img = imageById(imgId);
                        if (filled) {
                            final int[] rgb = new int[1];
                            // The fill colour is taken from the image's top-left pixel, and the
                            // fill is inset 3 pixels on every side.
                            img.getRGB(rgb, 0, 1, 0, 0, 1, 1);
                            final int c = rgb[0];
                            g.setColor(c);
                            g.fillRect(imgX + 3, imgY + 3, v_r - 6, h_r - 6);
                        }
                        final int stepH = img.getHeight();
                        // Edge pieces between the corners: for width 100 and 8-pixel pieces, (100
                        // - 9) / 8 = 11 pieces cover x 8 to 96. The corners are drawn afterwards,
                        // at 0 and 92, so they cover the overlap.
                        final int stepHCount = (v_r - stepH - 1) / stepH;
                        final int stepVCount = (h_r - stepH - 1) / stepH;
                        for (int i_r = 0; i_r < stepHCount; ++i_r) {
                            drawImageRegion(g, imgId, imgX + stepH + i_r * stepH, imgY, stepH, 0, stepH, stepH, (byte)0, 0);
                            drawImageRegion(g, imgId, imgX + stepH + i_r * stepH, imgY + h_r - stepH, stepH, 0, stepH, stepH, (byte)0, 2);
                        }
                        for (int i_r = 0; i_r < stepVCount; ++i_r) {
                            drawImageRegion(g, imgId, imgX, imgY + stepH + i_r * stepH, stepH << 1, 0, stepH, stepH, (byte)0, 0);
                            drawImageRegion(g, imgId, imgX + v_r - stepH, imgY + stepH + i_r * stepH, stepH << 1, 0, stepH, stepH, (byte)0, 1);
                        }
                        drawImageRegion(g, imgId, imgX, imgY, 0, 0, stepH, stepH, (byte)0, 3);
                        drawImageRegion(g, imgId, imgX + v_r - stepH, imgY, 0, 0, stepH, stepH, (byte)0, 2);
                        drawImageRegion(g, imgId, imgX, imgY + h_r - stepH, 0, 0, stepH, stepH, (byte)0, 1);
                        drawImageRegion(g, imgId, imgX + v_r - stepH, imgY + h_r - stepH, 0, 0, stepH, stepH, (byte)0, 0);
                        break;
                    }
                    case 4: {
                        drawTextLine(g, Draw.drawText[idx], px, py, Draw.drawAnchor[idx], Draw.drawColor[idx]);
                        Draw.drawText[idx] = null;
                        break;
                    }
                    // Image region: drawColor is the image id; paramA and paramB give the source
                    // origin; width and height give the size.
                    case 5: {
                        drawImageRegion(g, Draw.drawColor[idx], px, py, Draw.drawParamA[idx], Draw.drawParamB[idx], Draw.drawWidth[idx], Draw.drawHeight[idx], Draw.drawAnchor[idx], Draw.drawFlag[idx]);
                        break;
                    }
                    // Character grid: chars[0] holds the glyphs and chars[1] the colour codes used
                    // by type 10. Characters begin to end are placed with each line starting at
                    // column 0, cols per line, using anchor index 0. The command's own anchor only
                    // decides whether the grid is centred.
                    case 12:
                    case 10: {
                        final char[][] chars = (char[][])Draw.dataRefs.elementAt(Draw.drawColor[idx]);
                        final int align2 = Draw.ANCHOR_FLAGS[Draw.drawAnchor[idx]];
                        final int colW = Draw.drawWidth[idx];
                        final int colH = Draw.drawHeight[idx];
                        final int begin = Draw.drawParamA[idx];
                        final int end = Draw.drawParamB[idx];
                        final int cols = Draw.drawFlag[idx];
                        // Width of the widest line, where the last cell counts only one glyph
                        // width. For example, 10 characters, 4 per line, 18-pixel cells and
                        // 12-pixel glyphs give 4 * 18 - 6 = 66, so centring shifts left by 33.
                        final int total = Math.min(chars[0].length, cols) * colW - (colW - GameCanvas2.charWidth);
                        int x_r = px;
                        // horizontally centred anchors shift the grid left by half its width
                        if (hasBitOne(align2, 1)) {
                            x_r = px - total / 2;
                        }
                        for (int i_r = begin; i_r < end; ++i_r) {
                            if (Draw.drawType[idx] == 12) {
                                g.setColor(16777215);
                            }
                            else {
                                g.setColor(colorOf(chars[1][i_r]));
                            }
                            g.drawChar(chars[0][i_r], x_r + (i_r - begin) % cols * colW, py + (i_r - begin) / cols * colH, Draw.ANCHOR_FLAGS[0]);
                        }
                        break;
                    }
                    case 1: {
                        int h_r = py;
                        final int g_r2 = Draw.drawWidth[idx];
                        final int r_r2 = Draw.drawHeight[idx];
                        if (Draw.drawAnchor[idx] == 2) {
                            h_r -= r_r2;
                        }
                        g.setColor(Draw.drawColor[idx]);
                        if (Draw.drawFlag[idx] == 99) {
                            g.fillRect(px, h_r, g_r2, r_r2);
                            break;
                        }
                        g.drawRect(px, h_r, g_r2, r_r2);
                        break;
                    }
                    // The clip persists on the Graphics for the remaining commands in this flush
                    // and beyond, until something resets it.
                    case 99: {
                        g.setClip(px, py, Draw.drawWidth[idx], Draw.drawHeight[idx]);
                        break;
                    }
                    // Keyframe sprite: row kfIndex of xdata starts with a big-endian 16-bit width
                    // and height. Then come 5-byte parts: a piece index into ydata, the x offset,
                    // the y offset, the mirrored x offset and a flip code. Each ydata piece is the
                    // source x, y, width and height as unsigned bytes.
                    case 8: {
                        final byte[][] xdata = (byte[][])Draw.dataRefs.elementAt(Draw.drawParamA[idx]);
                        final byte[][] ydata = (byte[][])Draw.dataRefs.elementAt(Draw.drawParamB[idx]);
                        final int kfIndex = Draw.drawWidth[idx];
                        final int flipFlag = (Draw.drawFlag[idx] == 1) ? 1 : 0;
                        final byte[] frameData = xdata[kfIndex];
                        final short[] dim = new short[2];
                        // Values above 32767 become negative once narrowed to short.
                        dim[0] = (short)(unsignedByte(frameData[0]) << 8 | unsignedByte(frameData[1]));
                        dim[1] = (short)(unsignedByte(frameData[2]) << 8 | unsignedByte(frameData[3]));
                        final short[] size = dim;
                        short ncX = 0;
                        int ncY = 0;
                        // Moves the origin so the anchor point lands on the queued position, e.g.
                        // a 40 by 60 frame with anchor 8 starts at x - 40 and y - 60.
                        switch (Draw.drawAnchor[idx]) {
                            case 1: {
                                ncY = size[1] / 2;
                                break;
                            }
                            case 2: {
                                ncY = size[1];
                                break;
                            }
                            case 6: {
                                ncX = size[0];
                                break;
                            }
                            case 7: {
                                ncX = size[0];
                                ncY = size[1] / 2;
                                break;
                            }
                            case 8: {
                                ncX = size[0];
                                ncY = size[1];
                                break;
                            }
                        }
                        final int imgId2 = Draw.drawColor[idx];
                        final int bottom = py - ncY;
                        final int bottomOne = bottom;
                        final int fx = px - ncX;
                        final byte[] pos = xdata[kfIndex];
                        for (int j2 = 4; j2 < pos.length; j2 += 5) {
                            final int xoff = unsignedByte(pos[j2 + ((flipFlag == 0) ? 1 : 3)]);
                            final int yoff = unsignedByte(pos[j2 + 2]);
                            final int dataIdx = unsignedByte(pos[j2]);
                            final int src0 = unsignedByte(ydata[dataIdx][0]);
                            final int src2 = unsignedByte(ydata[dataIdx][1]);
                            final int src3 = unsignedByte(ydata[dataIdx][2]);
                            final int src4 = unsignedByte(ydata[dataIdx][3]);
                            // When mirrored, toggling the low bit swaps flip code 0 with 1 and 2
                            // with 3. Through drawImageRegion's mapping, that adds a left-right
                            // mirror to each piece.
                            final int flip = (flipFlag != 0) ? (pos[j2 + 4] ^ 0x1) : pos[j2 + 4];
                            drawImageRegion(g, imgId2, fx + xoff, bottomOne + yoff, src0, src2, src3, src4, (byte)0, flip);
                        }
                        break;
                    }
                }
            }
        }
        // Resetting the counts, the queue size and dataRefs prepares the next frame.
        // queueWriteIndex keeps going around the ring.
        for (int j = 0; j < Draw.bucketCounts.length; ++j) {
            Draw.bucketCounts[j] = 0;
        }
        Draw.queueSize = 0;
        Draw.dataRefs.removeAllElements();
    }
    
    /**
     * Clears the listed decimal slots in one bank. A null or empty list does nothing, and the loop
     * stops at the first check that finds the bank out of range or unallocated.
     */
    public static void unloadImages(final int bank, final String[] indices) {
        if (indices == null || indices.length < 1) {
            return;
        }
        for (int i = 0; i < indices.length; ++i) {
            final int idx = Integer.parseInt(indices[i]);
            if (bank >= Draw.imageGroups.length) {
                return;
            }
            if (Draw.imageGroups[bank] == null) {
                return;
            }
            if (idx >= Draw.imageGroups[bank].length) {
                System.out.println("removeImage exception! OutOfBounds: " + bank + ", " + idx);
            }
            Draw.imageGroups[bank][idx] = null;
        }
    }
    
    /**
     * Switching the fade off also resets its step to 0.
     */
    public static void setFadeActive(final boolean active) {
        Draw.fadeActive = active;
        if (!active) {
            Draw.fadeStep = 0;
        }
    }
    
    /**
     * Called once per frame. Each call queues a filled box in color plus an outline in colour 0,
     * growing from the centre of a fixed 44-pixel band, then moves fadeStep one step. It returns
     * true only once the step has reached its end.
     */
    public static boolean drawFadeTransition(final int x, final int y, final int width, final int height, final int maxStep, final int color, final int frame, final byte flip, final int z) {
        if (GameCanvas2.keyHeld && SceneLoader.firstLoad) {
            Effects.shakeTimer = 20;
            Effects.shakeX = 0;
            Effects.shakeY = 0;
            // While a key is held on first load, this sets the shake timer to 20 with zero offsets
            // and, if the fade is inactive, restarts the step at 0 (growing) or 3 (shrinking).
            if (!Draw.fadeActive) {
                Draw.fadeStep = (byte)(Draw.fadeIn ? 0 : 3);
            }
        }
        // Size scales in thirds; for width 120, step 1 gives a 40 by 14 box placed at x + 40, y +
        // 15. The step changes after queuing, so the first growing frame draws a zero-sized box.
        final int w = Draw.fadeStep * width / 3;
        final int h = Draw.fadeStep * 44 / 3;
        final int gx = x + (width - w) / 2;
        final int gy = y + (44 - h) / 2;
        queueRectShape(gx, gy, w, h, true, (byte)0, color, z);
        queueRectShape(gx, gy, w, h, false, (byte)0, 0, z);
        if (Draw.fadeIn) {
            if (Draw.fadeStep < 3) {
                ++Draw.fadeStep;
                return false;
            }
        }
        else if (Draw.fadeStep > 0) {
            --Draw.fadeStep;
            return false;
        }
        return true;
    }
    
    /**
     * Called once per frame. It queues a 176-pixel-wide filled panel plus a bordered box from
     * image group 9, slot 101, both vertically centred in the given height. A held key sets the
     * shake timer to 20 and restarts the growth.
     */
    public static boolean drawPopupGauge(final int baseX, final int baseY, final int x, final int y, final int width, final int height, final int fillColor, final int borderColor, final int type, final int z) {
        if (GameCanvas2.keyHeld) {
            Effects.shakeTimer = 20;
            Effects.shakeX = 0;
            Effects.shakeY = 0;
            Draw.popupStep = 0;
        }
        // This corner image must be loaded, since its height sets the minimum panel height.
        final Image img = getImage(9, 101);
        final int h = Draw.popupStep * height / 5;
        // Height grows in fifths but never drops below twice the corner image height. For example,
        // with height 100 and an 8-pixel corner, step 0 gives 16, step 1 gives 20 and step 5 gives
        // 100.
        final int imgH = Math.max(img.getHeight() << 1, h);
        queueRectShape(x, y + (height - imgH) / 2, 176, imgH, true, (byte)0, fillColor, z);
        queueBorderedBox(9, 101, x, y + (height - imgH) / 2, 176, imgH, true, borderColor, z);
        // The step rises after drawing, so the first five calls return false and the sixth, drawn
        // at full height, returns true.
        if (Draw.popupStep < 5) {
            ++Draw.popupStep;
            return false;
        }
        return true;
    }
    
    /**
     * Returns a new array in which each line longer than lineWidth characters is replaced by the
     * pieces from GameCanvas2.splitText. Shorter lines pass through unchanged, in the same order.
     */
    public static String[] wrapLines(final String[] lines, final int lineWidth) {
        final Vector v = new Vector();
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].length() > lineWidth) {
                final String[] split = GameCanvas2.splitText(lines[i], lineWidth);
                for (int j = 0; j < split.length; ++j) {
                    v.addElement(split[j]);
                }
            }
            else {
                v.addElement(lines[i]);
            }
        }
        final String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
    
    static {
        Draw.groupNames = new String[] { "battle", "bg", "deck", "effect", "fighter", "head", "open", "other", "sprite", "ui", "face", "more" };
        ANCHOR_FLAGS = new int[] { 20, 6, 36, 17, 3, 33, 24, 10, 40 };
        Draw.COS = new byte[] { 0, -6, -10, -11, -12, -11, -10, -6, 0 };
        Draw.groupCount = Draw.groupNames.length;
        // Twelve rows for the named archives plus five for tile groups loaded by loadTileSet.
        Draw.imageGroups = new Image[12 + 5][];
        Draw.queueWriteIndex = 0;
        Draw.queueSize = 0;
        // All command arrays share the capacity of 1000 slots that enqueueCommand wraps at.
        Draw.queueOrder = new short[1000];
        Draw.drawParamA = new short[1000];
        Draw.drawParamB = new short[1000];
        Draw.drawWidth = new short[1000];
        Draw.drawHeight = new short[1000];
        Draw.drawX = new short[1000];
        Draw.drawY = new short[1000];
        Draw.drawDepth = new short[1000];
        Draw.drawColor = new int[1000];
        Draw.drawAnchor = new byte[1000];
        Draw.drawFlag = new byte[1000];
        Draw.drawText = new String[1000];
        Draw.drawType = new byte[1000];
        Draw.dataRefs = new Vector();
        Draw.random = new Random();
        // Thresholds must stay ascending, because flushQueue searches them from the top down.
        depthThresholds = new short[] { 0, 1000, 2000, 3000, 6500, 10500, 11000, 12000, 20000 };
        depthBuckets = new short[Draw.depthThresholds.length][1000];
        bucketCounts = new short[Draw.depthThresholds.length];
        Draw.fadeStep = 0;
        Draw.fadeIn = true;
        Draw.fadeActive = false;
        Draw.popupStep = 0;
    }
}
