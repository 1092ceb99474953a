/*
 * Keeps every loaded image in static per-pack arrays and turns drawing requests into a deferred
 * command queue that is painted layer by layer each frame. Loaders read a pak header through
 * ResourceLoader and decode image sections into images; tile groups go into the slots after the
 * packs. Each add method records one command into parallel arrays at a ring index and lists that
 * index in queueIds, and byte or char tables ride along in refTables. renderAll buckets and sorts
 * the listed commands by layer, calls drawCommand for each with coordinates made relative to
 * Camera, then empties the queue and the tables for the next frame.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 图片包管理与分层绘制命令队列
public final class SpriteRenderer {

    /**
     * Number of image packs, which is also the first images slot used by the tile groups.
     */
    static int typeCount;

    /**
     * The outer index is a pack type or tile group and the inner index is the image key read from
     * the pak, so an id built as type*1000+key resolves through getImage.
     */
    private static Image[][] images;

    /**
     * Pack type n loads from /images/<packNames[n]>.pak, so this order fixes the meaning of every
     * pack type number passed to the loaders.
     */
    public static final String[] packNames = new String[]{"battle", "bg", "deck", "effect", "fighter", "head",
            "open", "other", "sprite", "ui", "face", "more"};

    // 图片包之后多出的槽位用来存放图块组
    static {
        // At most five tile groups fit, because loadTiles writes group i into slot typeCount+i.
        typeCount = packNames.length;
        images = new Image[typeCount + 5][];
    }

    /**
     * MIDP Graphics anchors laid out as a 3x3 grid: index/3 picks left, horizontal centre or
     * right, and index%3 picks top, vertical centre or bottom. For example, index 0 is LEFT|TOP
     * (20) and index 8 is RIGHT|BOTTOM (40), which matches the public alignment constants below.
     */
    private static int[] alignments = new int[]{20, 6, 36, 17, 3, 33, 24, 10, 40};

    /**
     * Holds the text of the last load outcome, set by loadPack and loadPackSubset as the pack type
     * followed by a success or failure note.
     */
    static String loadStatus = "无加载";

    // 数字上下跳动的偏移
    static byte[] waveOffsets = {0, -6, -10, -11, -12, -11, -10, -6, 0};

    /**
     * "".getClass() yields the String class, so the absolute path is resolved from the
     * application's resource root; a missing resource returns null instead of throwing.
     */
    public static DataInputStream openResource(String name) {
        InputStream stream = "".getClass().getResourceAsStream(name);

        // For the two tile resources, a missing file is also recorded as code 101 or 102 in
        // DatabaseReaders.loadStep, next to the progress steps that loadTiles writes there.
        if (stream == null) {
            if ((name).equals(( "/data/tileIndices.dat"))) {
                DatabaseReaders.loadStep = 101;
            }

            if ((name).equals(("/images/tile.pak"))) {
                DatabaseReaders.loadStep = 102;
            }


            return null;
        } else {
            return new DataInputStream(stream);
        }
    }

    // convert character to color
    public static int charColor(char code) {
        // Maps the colour code letters kept in row 1 of a char grid table to RGB values for
        // drawChar. 'A' and any unknown letter give the same colour, and so do 'P' and 'Z'.
        switch (code) {
            case 'W':
                return 0x51BBF0;
            case 'G':
                return 0x00ff00;
            case 'C':
                return 0xFFA200;
            case 'Y':
                return 0x176E09;
            case 'I':
                return 0xAF4A00;
            case 'H':
                return 0x8B0000;
            case 'B':
                return 0x00FF2A;
            case 'A':
                return 0xE3D5A1;
            case 'P':
                return 0x2165E1;
            case 'Z':
                return 0x2165E1;
            case 'Q':
                return 0x1E5B9A;
            case 'O':
                return 0xBB21E1;
            case 'J':
                return 0xFFFFB9;
            case 'X':
                return 0x927D7D;
            case 'D':
                return 0xEFE097;
            default:
                return 0xE3D5A1;
        }
    }
    /**
     * Splits a combined id: 5012 becomes pack 5, key 12. Every id built as pack*1000+key must
     * therefore keep the key below 1000.
     */
    private static Image getImageById(int imageId) {
        return getImage(imageId / 1000, imageId % 1000);
    }

    // 从图片包中获取图片
    // type：图片包类型，keyframe：图片序号
    public static Image getImage(int type, int keyframe) {
        // Gives null when the pack is not loaded or the key slot is empty. A type or key beyond
        // the array sizes throws instead.
        if (images[type] != null && images[type][keyframe] != null)
            return images[type][keyframe];
        else
            return null;
    }

    /**
     * Returns true at once when every requested key is already loaded; otherwise it reads only the
     * missing ones and returns loadPackSubset's result. Each key must parse as a decimal int.
     */
    public static boolean preloadImages(int packType, String[] indices) {
        Vector notFound = new Vector();

        // 检查哪些图片尚未加载
        for (int i = 0; i < indices.length; i++)
            if (getImage(packType, Integer.parseInt(indices[i])) != null)
                System.out.println("image exists >> "
                        + packNames[packType] + " : " + indices[i]);
            else if (!notFound.contains(indices[i]))
                notFound.addElement(indices[i]);
        // A repeated key was listed only once above, so the subset read decodes each image at most
        // once.
        if (notFound.size() < 1)
            return true;

        String[] notfoList = new String[notFound.size()];
        notFound.copyInto(notfoList);

        // 加载尚未加载的图片
        return loadPackSubset(packType, notfoList);
    }

    /**
     * Draws one frame of a packed animation. relations[frame] starts with four size bytes,
     * followed by groups of five bytes: part index into frames, x offset, y offset, mirrored x
     * offset and flip mode. Each part's source rectangle is frames[part] read as four unsigned
     * bytes: x, y, width, height.
     */
    private static void drawPackedFrames(Graphics g, int img, byte[][] relations, byte[][] frames, int x, int y,
                                         int frame, boolean flipped) {
        byte[] array = relations[frame];
        for (int j = 4; j < array.length; j += 5) {
            // When mirrored, the x offset comes from byte 3 and the low bit of the flip mode is
            // toggled. For group {2, 10, 5, 30, 0}, part frames[2] lands at (x+10, y+5) unflipped,
            // or at (x+30, y+5) with flip mode 1.
            int offsetX = unsigned(array[j + (flipped ? 3 : 1)]);
            int offsetY = unsigned(array[j + 2]);
            int arr4 = unsigned(array[j]);

            drawImageAligned(g, img, x + offsetX, y + offsetY, unsigned(frames[arr4][0]), unsigned(frames[arr4][1]),
                    unsigned(frames[arr4][2]), unsigned(frames[arr4][3]), 0, flipped ? array[j + 4] ^ 1 : array[j + 4]);
        }
    }


    // load by PAK image package type
    public static void loadPack(int packType) {
        DataInputStream dis = openResource("/images/" + packNames[packType] + ".pak");
        try {
            // reader decodes indices and offsets
            ResourceLoader.readHeader(dis);

            // An array created by an earlier load is reused, which keeps the images already in it;
            // its size came from the header read at that time.
            if (images[packType] == null) {
                int maxIndex = ResourceLoader.maxIndex(ResourceLoader.pakKeys);
                images[packType] = new Image[maxIndex];
            }

            for (int i = 0; i < ResourceLoader.pakKeys.length; i++) {
                // sectionEnds holds cumulative end offsets after the header, so ends {120, 300}
                // give the second image 180 bytes starting at 120. All sections are read back to
                // back, so no skipping is needed here.
                int start = (i == 0 ? 0 : ResourceLoader.sectionEnds[i - 1]);
                int len = ResourceLoader.sectionEnds[i] - start;
                byte[] tempbytes = new byte[len];
                dis.readFully(tempbytes);
                Image img = Image.createImage(tempbytes, 0, len);
                // The image is stored at the key named in the header, not at its section position
                // i.
                int idx = Integer.parseInt(ResourceLoader.pakKeys[i]);
                images[packType][idx] = img;
            }

            dis.close();
            loadStatus = packType + "加载成功整体";
        } catch (Exception e) {
            loadStatus = packType + "加载失败";
            e.printStackTrace();
            closeQuietly(dis);
        }
    }

    // 从图片包中加载一部分图片
    // subsetFrames : list of image keyframes
    // 找不到图片包或没有匹配的图片时返回false
    public static boolean loadPackSubset(int packType, String[] subsetFrames) {
        // Unlike loadPack, this method reports a missing pak by returning false.
        DataInputStream dis = openResource("/images/" + packNames[packType] + ".pak");
        if (dis == null) {
            return false;
        }

        try {
            // Tracks the stream position past the header, as the end offset of the last section
            // read.
            int tempint = 0;
            ResourceLoader.readHeader(dis);

            if (images[packType] == null) {
                int maxIndex = ResourceLoader.maxIndex(ResourceLoader.pakKeys);
                images[packType] = new Image[maxIndex];
            }

            // Gives the section positions in pakKeys whose keys appear in subsetFrames; an empty
            // result means no requested key exists in this pak.
            int[] arr = ResourceLoader.matchIndices(ResourceLoader.pakKeys, subsetFrames);

            if (arr.length == 0) {
                dis.close();
                return false;
            }

            for (int i = 0; i < arr.length; i++) {
                int k = arr[i];
                int start = (k == 0 ? 0 : ResourceLoader.sectionEnds[k - 1]);
                int len = ResourceLoader.sectionEnds[k] - start;
                byte[] tempbytes = new byte[len];
                // The stream only moves forward, because skipBytes skips nothing for a negative
                // count, so the positions in arr must rise. After reading a section that ends at
                // 300, a section starting at 450 needs a skip of 150.
                dis.skipBytes(start - tempint);
                dis.readFully(tempbytes);
                Image img = Image.createImage(tempbytes, 0, tempbytes.length);
                int idx = Integer.parseInt(ResourceLoader.pakKeys[k]);
                images[packType][idx] = img;
                tempint = ResourceLoader.sectionEnds[k];
            }

            dis.close();
            loadStatus = packType + "加载成功分散";
        } catch (Exception e) {
            // Images decoded before the exception stay loaded, but the call still returns false.
            loadStatus = packType + "失败成功分散";
            e.printStackTrace();
            closeQuietly(dis);
            return false;
        }

        return true;
    }

    // 载入一张图片
    public static Image loadImageFile(String keyframe) {
        try {
            // Any failure to find or decode the resource gives null rather than an exception.
            return Image.createImage(keyframe);
        } catch (Exception e) {
            return null;
        }
    }

    // 卸载从图片包中加载的图片
    // keyframe : index of image
    public static void clearImage(int packType, int keyframe) {
        // Only a pack type or key at or past the array length is turned away here; in range, the
        // slot is simply emptied.
        if (packType >= images.length || keyframe >= images[packType].length)
            return;

        images[packType][keyframe] = null;
    }


    // remove an entire pack
    public static void clearPack(int packType) {
        // Dropping the whole array lets the next load allocate a fresh one sized from its header.
        images[packType] = null;
    }

    public static void addClipRect(int x, int y, int width, int height, int depth) {
        // Coordinates are world coordinates; drawCommand subtracts the camera view before calling
        // setClip.
        storeCommand(CLIP_RECT, x, y, 0, 0, width, height, depth, 0, (byte) 0, 0, null);
    }

    //add text
    public static void addText(String content, int x, int y, byte alignment, int color, int depth) {
        // Text commands are not checked by isOnScreen, unlike shapes and images.
        storeCommand(TEXT, x, y, 0, 0, 0, 0, depth, color, alignment, 0, content);
    }

    // 数组输出器
    public static void addCharGrid(char[][] charArrays, int x, int y, int charWidth, int lineHeight, int perLine, byte align, int depth) {
        // Row 0 of charArrays holds the characters and row 1 their colour codes for charColor; the
        // whole of row 0 is drawn. perLine goes into a byte slot, so it must stay between 1 and
        // 127, since drawCommand divides by it.
        int charArrayIdx = registerCharTable(charArrays);
        storeCommand(CHAR_GRID, x, y, 0, charArrays[0].length, charWidth, lineHeight, depth, charArrayIdx, align, perLine, null);
    }

    // 不绘制任何内容的命令
    public static void addEmptyOp(int x, int y, int width, int height, int color, int depth) {
        // EMPTY_CMD has no case in drawCommand, so this command takes a queue slot and a layer
        // position but paints nothing.
        storeCommand(EMPTY_CMD, x, y, 0, 0, width, height, depth, color, (byte) 0, 0, null);
    }

    /**
     * Draws characters from startChar up to but not including endChar. endLine is stored as the
     * number of characters per line, and grid positions count from startChar.
     */
    public static void addCharGridAt(char[][] charArrays, int xOffset, int yOffset, int maxWidth, int lineHeight, int startChar, int endChar, int endLine, byte align, int depth) {
        int charArrayIdx = registerCharTable(charArrays);
        storeCommand(CHAR_GRID, xOffset, yOffset, startChar, endChar, maxWidth, lineHeight, depth, charArrayIdx, align, endLine, null);
    }

    /**
     * Uses the same layout as addCharGridAt, but every character is painted white and the colour
     * row is ignored.
     */
    public static void addWhiteCharGrid(char[][] charArrays, int xOffset, int yOffset, int maxWidth, int lineHeight, int startChar, int endChar, int endLine, byte align, int depth) {
        int charArrayIdx = SpriteRenderer.registerCharTable(charArrays);
        SpriteRenderer.storeCommand(WHITE_CHAR_GRID, xOffset, yOffset, startChar, endChar, maxWidth, lineHeight, depth, charArrayIdx, align, endLine, null);
    }

    /**
     * The angles go to MIDP fillArc or drawArc in degrees, and isFilled chooses which one. Any
     * mode other than TOP_LEFT makes y the bottom edge.
     */
    public static void addFilledArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean isFilled, byte mode, int color, int depth) {
        if (!isOnScreen(x, y, width, height, mode)) return;
        storeCommand(FILLED_ARC, x, y, startAngle, arcAngle, width, height, depth, color, mode, flagFromBool(isFilled), null);
    }

    /**
     * Here the two angle parameters reach fillRoundRect and drawRoundRect as the arc width and
     * height of the corners, not as angles.
     */
    public static void addRoundRect(int x, int y, int width, int height, int startAngle, int arcAngle, boolean isFilled, byte mode, int color, int depth) {
        if (!isOnScreen(x, y, width, height, mode)) return;
        storeCommand(ROUND_RECT, x, y, startAngle, arcAngle, width, height, depth, color, mode, flagFromBool(isFilled), null);
    }

    public static void addNumber(int number, int sheetId, int imgIndex, int x, int y, int cols, int gap, byte mode, int depth) {
        // The image id is stored in a short slot, so sheetId*1000+imgIndex must stay below 32768.
        // The number itself goes into the int colour slot.
        storeCommand(DIGITS, x, y, sheetId * 1000 + imgIndex, 0, gap, cols, depth, number, mode, 0, null);
    }

    public static void addFramedBox(int sheetId, int imgIndex, int x, int y, int width, int height, boolean isFilled, int depth) {
        // The image id goes into the colour slot, and drawFramedBox builds the frame from that
        // image's tiles.
        storeCommand(FRAMED_BOX, x, y, 0, 0, width, height, depth, sheetId * 1000 + imgIndex, (byte) 0, flagFromBool(isFilled), null);
    }

    public static void addFrameSet(int animCount, int animIdx, byte[][] frameData, byte[][] animData, int xOffset, int yOffset, int frame, byte lookDir, byte mode, int depth) {
        // Both tables are registered for this frame only, and their refTables indices ride in argX
        // and argY. animCount*1000+animIdx is used as the image id of the parts sheet, and only a
        // lookDir of 1 draws mirrored.
        storeCommand(FRAME_SET, xOffset, yOffset, registerByteTable(frameData), registerByteTable(animData),
                frame, 0, depth, animCount * 1000 + animIdx,
                mode, lookDir, null);
    }

    public static void addFrameSetFlagged(int animCount, int animIdx, byte[][] frameData, byte[][] animData, int xOffset, int yOffset, int frame, boolean flipped, byte mode, int depth) {
        // flipped becomes flag 1, the only flag value that drawCommand treats as mirrored.
        storeCommand(FRAME_SET, xOffset, yOffset, registerByteTable(frameData), registerByteTable(animData),
                frame, 0, depth, animCount * 1000 + animIdx,
                mode, flipped ? 1 : 0, null);
    }

    private static byte flagFromBool(boolean flag) {
        // 99 is the value drawCommand tests to fill a shape; anything else draws only the outline.
        return flag ? (byte) 99 : (byte) -1;
    }

    /**
     * w and h are the line's end point in world coordinates, not a size; drawCommand shifts them
     * by the camera just like the start point. A lineStrokeType of 0 draws solid and 1 draws
     * dotted.
     */
    public static void addLine(int x, int y, int w, int h, byte mode, int color, int lineStrokeType, int depth) {

        if (!isOnScreen(x, y, w, h, mode)) return;

        storeCommand(LINE, x, y, 0, 0,
                w, h, depth, color, mode, lineStrokeType, null);
    }

    public static void addRect(int x, int y, int w, int h,
                               boolean fill, byte mode, int color, int depth) {

        if (!isOnScreen(x, y, w, h, mode)) return;

        storeCommand(RECT, x, y, 0, 0,
                w, h, depth, color, mode, flagFromBool(fill), null);
    }

    public static void addBorder(int x, int y, int w, int h,
                                 int borderColor, int fillColor, int depth) {
        // MIDP drawRect covers w+1 by h+1 pixels while fillRect covers w by h, so filling from
        // (x+1, y+1) with w-1 by h-1 covers exactly the inside of the outline. With w of 10, the
        // outline spans x..x+10 and the fill spans x+1..x+9.
        addRect(x, y, w, h, false, TOP_LEFT,
                borderColor, depth);
        addRect(x + 1, y + 1, w - 1, h - 1, true, TOP_LEFT, fillColor, depth);
    }

    public static void addCornerBox(int sheetId, int imgIndex, int x, int y, int w, int h, boolean drawBorder, int color, int depth) {
        // The outline is given w-1 by h-1 so that it spans exactly w by h pixels. Each corner
        // image is anchored one pixel inside its corner with flip modes 0 to 3, so one corner
        // graphic serves all four corners.
        if (drawBorder) addRect(x, y, w - 1, h - 1, false, TOP_LEFT, color, depth);
        addImage(sheetId, imgIndex, x + 1, y + 1, TOP_LEFT, (byte) 0, depth);
        addImage(sheetId, imgIndex, x + w - 1, y + 1, TOP_RIGHT, (byte) 1, depth);
        addImage(sheetId, imgIndex, x + 1, y + h - 1, BOTTOM_LEFT, (byte) 2, depth);
        addImage(sheetId, imgIndex, x + w - 1, y + h - 1, BOTTOM_RIGHT, (byte) 3, depth);
    }

    public static void addOutlinedText(String content, int x, int y, byte alignment, int strokeColor, int textColor, int depth) {
        // The int stroke colour is split in two because argX and argY hold 16 bits each: 0xFF8000
        // becomes 0x00FF and (short) 0x8000, and drawCommand joins them again.
        storeCommand(STROKED_TEXT, x, y,
                (short) (strokeColor >> 16 & 0xFFFF), (short) (strokeColor & 0xFFFF),
                0, 0, depth, textColor, alignment, 0, content);
    }

    public static void addImage(int imageSheetKey, int singleIdx, int x, int y, byte alignment, byte flipMode, int layer) {
        // The image must already be loaded, because its size is read here for culling and a
        // missing image throws.
        int idx = imageSheetKey * 1000 + singleIdx;
        int w = getImageById(idx).getWidth();
        int h = getImageById(idx).getHeight();
        if (!isOnScreen(x, y, w, h, alignment)) return;
        storeCommand(IMAGE, x, y, 0, 0,
                w, h, layer, idx, alignment, flipMode, null);
    }

    /**
     * The region size is given directly, so the image is not looked up until draw time, when
     * drawImageAligned skips it if it is absent.
     */
    public static void addImageRegion(int sheetId, int imgIndex, int x, int y, int srcX, int srcY, int width, int height, byte alignment, byte flipMode, int layer) {
        int idx = sheetId * 1000 + imgIndex;
        int w = width;
        int h = height;
        if (!isOnScreen(x, y, w, h, alignment)) return;

        storeCommand(IMAGE, x, y, srcX, srcY,
                w, h, layer, idx, alignment, flipMode, null);
    }

    public static void addImageRect(int sheetId, int imgIndex, int x, int y, byte[] bounds, byte alignment, byte flipMode, int layer) {
        int idx = sheetId * 1000 + imgIndex;
        // The bounds are read unsigned, so each one ranges from 0 to 255.
        int srcX = unsigned(bounds[0]);
        int srcY = unsigned(bounds[1]);
        int w = unsigned(bounds[2]);
        int h = unsigned(bounds[3]);
        if (!isOnScreen(x, y, w, h, alignment)) return;
        storeCommand(IMAGE, x, y, srcX, srcY,
                w, h, layer, idx, alignment, flipMode, null);
    }

    public static void addImageRectInts(int sheetId, int imgIndex, int x, int y, int[] bounds, byte alignment, byte flipMode, int layer) {
        int idx = sheetId * 1000 + imgIndex;
        int srcX = bounds[0];
        int srcY = bounds[1];
        int w = bounds[2];
        int h = bounds[3];
        if (!isOnScreen(x, y, w, h, alignment)) return;
        storeCommand(IMAGE, x, y, srcX, srcY,
                w, h, layer, idx, alignment, flipMode, null);
    }

    public static void addImageGrid(int sheetId, int imgIndex, int x, int y, int cols, int rows, int gridX, int gridY, byte alignment, byte flipMode, int layer) {
        int idx = sheetId * 1000 + imgIndex;
        int fullW = getImageById(idx).getWidth();
        int fullH = getImageById(idx).getHeight();
        // The sheet is cut into equal cells. A 100x40 sheet with 5 columns and 2 rows has 20x20
        // cells, so gridX 3 and gridY 1 read from (60, 20).
        int cellW = fullW / cols;
        int cellH = fullH / rows;
        int sx = cellW * gridX;
        int sy = cellH * gridY;
        if (!isOnScreen(x, y, cellW, cellH, alignment)) return;
        storeCommand(IMAGE, x, y, sx, sy,
                cellW, cellH, layer, idx, alignment, flipMode, null);
    }

    public static void addWaveDigits(int num, int sheetId, int imgIndex, int xOffset, int yOffset, int w, int h, int gap, int delay, int depth, int tempcounter) {
        // Digits are drawn most significant first. Each one lags delay ticks behind the one before
        // it. With delay 2 and tempcounter 5, the wave indices are 5, 3, 1. The index is clamped
        // to 0..8, so finished digits rest on offset 0. A num of 0 draws a single 0.
        for (int i = Math.max(digitCount(num), 1) - 1, f = 0, j = i; i >= 0; i--) {
            int idx = Math.min(Math.max(tempcounter - (j - i) * delay, 0), waveOffsets.length - 1);
            // The source x num/10^i*w picks the digit's cell in a strip of w-wide cells: for 472
            // with i of 2, it picks 4 at 4w, and num then becomes 72. BOTTOM_LEFT anchors y at the
            // bottom of the digits, so the negative wave offsets lift them.
            addImageRegion(sheetId, imgIndex, xOffset + f, yOffset + waveOffsets[idx],
                    num / power(10, i) * w, 0, w, h, BOTTOM_LEFT, (byte) 0, depth);
            num %= power(10, i);
            f = f + (w + gap);
        }
        tempcounter++;
    }

    /**
     * queueTail is the next ring slot to write in the parallel arrays, and queueCount is the
     * number of commands listed since the last renderAll.
     */
    private static int queueTail = 0;
    static short queueCount = 0;
    private static final int QUEUE_MAX = 1000; // 定义元组队列的最大容量
    // 元组队列
    static short[] queueIds = new short[QUEUE_MAX];
    /**
     * For each slot, argX and argY hold a source origin, arc size, angles, table indices or colour
     * halves depending on the kind, and argW and argH hold a size or a line end point.
     */
    private static short[] argX = new short[queueIds.length];
    private static short[] argY = new short[queueIds.length];
    private static short[] argW = new short[queueIds.length];
    private static short[] argH = new short[queueIds.length];
    private static short[] posX = new short[queueIds.length];
    private static short[] posY = new short[queueIds.length];
    /**
     * Holds the depth of each slot, which distributeLayers uses to bucket commands and sortByLayer
     * uses to order them.
     */
    static short[] layers = new short[queueIds.length];
    /**
     * Holds an RGB colour for shapes and text, but an image id, a number or a refTables index for
     * the other kinds.
     */
    private static int[] colors = new int[queueIds.length];
    private static byte[] modes = new byte[queueIds.length];
    /**
     * Depending on the kind, holds the fill marker 99, a flip mode, a stroke type, a mirror flag
     * or a characters-per-line count.
     */
    private static byte[] flags = new byte[queueIds.length];
    private static String[] texts = new String[queueIds.length];


    // command kinds
    private final static byte
            ROUND_RECT = 0,
            RECT = 1,
            FILLED_ARC = 2,
            LINE = 3,
            TEXT = 4,
            IMAGE = 5,
            DIGITS = 6,
            FRAMED_BOX = 7,
            FRAME_SET = 8,
            STROKED_TEXT = 9,
            CHAR_GRID = 10,
            EMPTY_CMD = 11,
            WHITE_CHAR_GRID = 12,
            OUTLINED_CHAR_GRID = 13,
            CLIP_RECT = 99;
    // alignments 数组中的对齐下标
    public final static byte
            TOP_LEFT = 0,
            TOP_RIGHT = 6,
            BOTTOM_LEFT = 2,
            BOTTOM_RIGHT = 8;

    /**
     * Emptied by every renderAll, so an index registered here is valid only for the frame it was
     * queued in.
     */
    private static Vector refTables = new Vector();
    static Random random = new Random();

    /**
     * A command goes into the highest bucket whose threshold its layer reaches: 2500 goes to
     * bucket 2 (2000) and 25000 to bucket 8. A negative layer reaches none and is never drawn.
     */
    static short[] layerThresholds = {0, 1000, 2000, 3000, 6500, 10500, 11000, 12000, 20000};

    // which commands get parsed into every layer
    static short[][] layerQueues = new short[layerThresholds.length][queueIds.length];
    static short[] layerCounts = new short[layerThresholds.length];


    /**
     * Current stage of the transition, from 0 to transitionLen. It is a byte, so a transitionLen
     * above 127 wraps when cast at the reset below.
     */
    static byte transitionStep = 0;
    static boolean transitionIn = true;
    private static boolean transitionLocked = false;

    static int transitionCounter = 0;


    // 逐帧展开或收起的矩形过渡，完成时返回 true
    public static boolean drawTransition(int x, int y, int width, int height,
                                         int borderColor, int fillColor, int transitionLen, byte mode, int layer) {

        int h, w;
        // A held key while a reload is pending restarts the transition: from 0 when expanding, or
        // from full size when collapsing, unless the step is locked.
        if (GameCanvas.keyHeld && SceneLoader.needsReload) {
            BattleState.pageColumns = 20;
            BattleState.iconSizeX = 0;
            BattleState.iconSizeY = 0;
            if (transitionLocked == false) transitionStep = transitionIn ? 0 : (byte) transitionLen;
        }

        // transitionLen must be non-zero. At step 3 of 10 with width 200, w is 60, and mode 0 then
        // moves x by 70 to centre it.
        w = transitionStep * width / transitionLen; // width
        h = transitionStep * height / transitionLen;  // height

        // Mode 1 centres only horizontally and mode 2 only vertically; any other mode grows from
        // the top-left corner.
        switch (mode) {
            case 0:
                x += (width - w) / 2;
                y += (height - h) / 2;
                break;
            case 1:
                x += (width - w) / 2;
                break;
            case 2:
                y += (height - h) / 2;
                break;
        }

        // The fill is queued before the outline at the same layer, and the stable sort keeps that
        // order, so the border stays on top.
        addRect(x, y, w, h, true, TOP_LEFT, fillColor, layer);

        addRect(x, y, w, h, false,
                TOP_LEFT, borderColor, layer);

        // The call that returns true draws the final size. Expanding from 0 to 10 returns false
        // ten times and true on the eleventh call.
        if (transitionIn == true) {
            if (transitionStep < transitionLen) transitionStep++;
            else return true;
        } else {
            if (transitionStep > 0) transitionStep--;
            else return true;
        }

        return false;
    }

    // 锁定过渡进度；解锁时归零
    public static void setTransitionLocked(boolean b) {
        transitionLocked = b;
        // Locking leaves the step where it is; unlocking sends it back to 0.
        if (transitionLocked == false) transitionStep = 0;
    }

    public static boolean drawProgressBar(int sheetId, int imgIndex, int x, int y, int width, int height, int fillColor, int borderColor, int transitionLen, int layer) {
        int h;

        // A held key restarts the bar from counter 0.
        if (GameCanvas.keyHeld) {
            BattleState.pageColumns = 20;
            BattleState.iconSizeX = 0;
            BattleState.iconSizeY = 0;
            transitionCounter = 0;
        }

        // The height grows with the counter but never drops below twice the corner image height,
        // so the four corners never overlap. With 6-pixel corners, counter 2 of 10 and height 100,
        // h is max(12, 20), which is 20.
        h = Math.max(SpriteRenderer.getImage(sheetId, imgIndex).getHeight() * 2, transitionCounter * height / transitionLen);

        // The bar stays centred vertically inside the given box as it grows.
        addRect(x, y + (height - h) / 2, width, h, true, TOP_LEFT, fillColor, layer);
        addCornerBox(sheetId, imgIndex, x, y + (height - h) / 2, width, h,
                true, borderColor, layer);

        // Returns true on the call made once the counter has reached transitionLen.
        if (transitionCounter < transitionLen) transitionCounter++;
        else return true;
        return false;
    }

    public static String[] splitLine(String[] text, int maxChars) {
        Vector lines = new Vector();
        // A line longer than maxChars is replaced by the pieces from GameCanvas.splitText; all
        // other lines keep their order.
        for (int i = 0; i < text.length; i++)
            if (text[i].length() > maxChars)
                for (String s : GameCanvas.splitText(text[i], maxChars))
                    lines.addElement(s);
            else
                lines.addElement(text[i]);
        String[] splitText = new String[lines.size()];
        lines.copyInto(splitText);
        return splitText;
    }

    public static void drawText(Graphics g, String text, int x, int y, byte alignment, int txtColor) {
        // MIDP drawString rejects VCENTER anchors, so the middle-row alignments 1, 4 and 7 move
        // down half a font height and use the bottom anchor of the same column.
        switch (alignment) {
            case 1:
                y += GameCanvas.fontHeight / 2;
                alignment = 2;
                break;
            case 4:
                y += GameCanvas.fontHeight / 2;
                alignment = 5;
                break;
            case 7:
                y += GameCanvas.fontHeight / 2;
                alignment = 8;
                break;
        }
        g.setColor(txtColor);
        g.drawString(text, x, y, alignments[alignment]);
    }

    /**
     * Draws the source rectangle of an image by clipping to the destination rectangle and drawing
     * the whole image shifted by the source origin, so only that region shows. If the image is not
     * loaded, nothing is drawn.
     */
    public static void drawImageAligned(Graphics g, int imageId, int x, int y, int srcX, int srcY, int srcWidth,
                                        int srcHeight, int alignment, int flipMode) {
        // 判断图片
        Image imageSrc = getImageById(imageId);
        if (imageSrc == null) {
            return;
        }

        // -1 means no flip. Because a flip applies to the whole image, the source rectangle is
        // mirrored to match: with image width 100, srcX 20 and srcWidth 10, mode 1 reads from x
        // 70.
        int flipValue = -1;

        switch (flipMode) {
            case 1:
                flipValue = 8192;
                srcX = imageSrc.getWidth() - (srcX + srcWidth);
                break;
            case 2:
                flipValue = 16384;
                srcY = imageSrc.getHeight() - (srcY + srcHeight);
                break;
            case 3:
                flipValue = 180;
                srcX = imageSrc.getWidth() - (srcX + srcWidth);
                srcY = imageSrc.getHeight() - (srcY + srcHeight);
                break;
        }
        // With no flip, the plain Graphics path is used; any flip mode goes through DirectGraphics
        // with its manipulation value.
        DirectGraphics drawc = DirectUtils.getDirectGraphics(g);
        switch (flipValue) {
            // 如果不使用镜像，直接用g来画
            case -1:
                switch (alignments[alignment]) {
                    // Example: LEFT|TOP at (50, 60) with source (20, 0, 10, 16) clips to (50, 60,
                    // 10, 16) and draws the image at (30, 60), so source columns 20..29 fill the
                    // clip.
                    case Graphics.LEFT | Graphics.TOP:
                        g.setClip(x, y, srcWidth, srcHeight);
                        g.drawImage(imageSrc, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
                        break;
                    // Bottom and right anchors move both the clip and the image up by srcHeight or
                    // left by srcWidth, and centred anchors move them by half, computed with >>>
                    // 1.
                    case Graphics.LEFT | Graphics.BOTTOM:
                        g.setClip(x, y - srcHeight, srcWidth, srcHeight);
                        g.drawImage(imageSrc, x - srcX, y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    case Graphics.RIGHT | Graphics.TOP:
                        g.setClip(x - srcWidth, y, srcWidth, srcHeight);
                        g.drawImage(imageSrc, x - srcX - srcWidth, y - srcY,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    case Graphics.RIGHT | Graphics.BOTTOM:
                        g.setClip(x - srcWidth, y - srcHeight, srcWidth, srcHeight);
                        g.drawImage(imageSrc, x - srcX - srcWidth, y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    case Graphics.HCENTER | Graphics.TOP:
                        g.setClip(x - (srcWidth >>> 1), y, srcWidth, srcHeight);
                        g.drawImage(imageSrc, x - srcX - (srcWidth >>> 1), y - srcY,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                    case Graphics.HCENTER | Graphics.VCENTER:
                        g.setClip(x - (srcWidth >>> 1), y - (srcHeight >>> 1), srcWidth,
                                srcHeight);
                        g.drawImage(imageSrc, x - srcX - (srcWidth >>> 1),
                                y - srcY - (srcHeight >>> 1), Graphics.LEFT
                                | Graphics.TOP);
                        break;
                    case Graphics.HCENTER | Graphics.BOTTOM:
                        g.setClip(x - (srcWidth >>> 1), y - srcHeight, srcWidth,
                                srcHeight);
                        g.drawImage(imageSrc, x - srcX - (srcWidth >>> 1), y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP);
                        break;
                }
                break;
            // 否则，使用DirectGraphics绘图
            default:
                // The clip arithmetic matches the plain path. The manipulation applies to the
                // whole image before it is placed, which is why the source rectangle was mirrored
                // above.
                switch (alignments[alignment]) {
                    case Graphics.LEFT | Graphics.TOP:
                        g.setClip(x, y, srcWidth, srcHeight);
                        drawc.drawImage(imageSrc, x - srcX, y - srcY, Graphics.LEFT
                                        | Graphics.TOP,
                                flipValue);
                        break;
                    case Graphics.LEFT | Graphics.BOTTOM:
                        g.setClip(x, y - srcHeight, srcWidth, srcHeight);
                        drawc.drawImage(imageSrc, x - srcX, y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP, flipValue);
                        break;
                    case Graphics.RIGHT | Graphics.TOP:
                        g.setClip(x - srcWidth, y, srcWidth, srcHeight);
                        drawc.drawImage(imageSrc, x - srcX - srcWidth, y - srcY,
                                Graphics.LEFT | Graphics.TOP,
                                flipValue);
                        break;
                    case Graphics.RIGHT | Graphics.BOTTOM:
                        g.setClip(x - srcWidth, y - srcHeight, srcWidth, srcHeight);
                        drawc.drawImage(imageSrc, x - srcX - srcWidth, y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP,
                                flipValue);
                        break;
                    case Graphics.HCENTER | Graphics.TOP:
                        g.setClip(x - (srcWidth >>> 1), y, srcWidth, srcHeight);
                        drawc.drawImage(imageSrc, x - srcX - (srcWidth >>> 1), y - srcY,
                                Graphics.LEFT | Graphics.TOP,
                                flipValue);
                        break;
                    case Graphics.HCENTER | Graphics.VCENTER:
                        g.setClip(x - (srcWidth >>> 1), y - (srcHeight >>> 1), srcWidth,
                                srcHeight);
                        drawc.drawImage(imageSrc, x - srcX - (srcWidth >>> 1),
                                y - srcY - (srcHeight >>> 1), Graphics.LEFT
                                        | Graphics.TOP,
                                flipValue);
                        break;
                    case Graphics.HCENTER | Graphics.BOTTOM:
                        g.setClip(x - (srcWidth >>> 1), y - srcHeight, srcWidth,
                                srcHeight);
                        drawc.drawImage(imageSrc, x - srcX - (srcWidth >>> 1), y - srcY - srcHeight,
                                Graphics.LEFT | Graphics.TOP,
                                flipValue);
                        break;
                }
                break;
        }
        // Every image draw ends by resetting the clip to the full 240x320 screen. A CLIP_RECT
        // command therefore only holds until the next image is drawn.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Integer power with no overflow check; power(10, 3) is 1000, and a times of 0 or less gives
     * 1.
     */
    static int power(int num, int times) {
        int res = 1;
        for (int i = 0; i < times; i++)
            res *= num;
        return res;
    }

    // 判断是否需要加入绘制队列
    public static final boolean isOnScreen(int srcX, int srcY, int width,
                                           int height, byte alignment) {
        // Only TOP_LEFT and BOTTOM_LEFT are tested against the 240x320 view. Every other
        // alignment is always queued.
        switch (alignment) {
            case TOP_LEFT:
                if (!((srcX - Camera.viewX) > -width
                        && (srcX - Camera.viewX) < 240)
                        && (srcY - Camera.viewY) > -height
                        && (srcY - Camera.viewY) < 320)
                    return false;
                break;
            case BOTTOM_LEFT:
                if (!((srcX - Camera.viewX) > -width
                        && (srcX - Camera.viewX) < 240)
                        && (srcY - Camera.viewY) > 0
                        && (srcY - Camera.viewY) < 320 + height)
                    return false;
                break;
        }
        return true;
    }

    /**
     * Lists the slot just written, then moves the ring tail, wrapping at QUEUE_MAX so old slots
     * are reused. queueIds holds at most QUEUE_MAX entries, so more commands than that between
     * renderAll calls throws.
     */
    private static void enqueueSlot() {
        queueIds[queueCount++] = (short) queueTail;
        queueTail++;
        if (queueTail == QUEUE_MAX) queueTail = 0;
    }

    // 将图形数组加入渲染表，并返回渲染表的索引
    private static int registerByteTable(byte[][] byteTable) {
        // The returned index stays valid only until renderAll clears refTables.
        refTables.addElement(byteTable);
        return refTables.size() - 1;
    }


    private static int registerCharTable(char[][] charTable) {
        refTables.addElement(charTable);
        return refTables.size() - 1;
    }

    /**
     * Every add method funnels through here. Positions, sizes and layer are stored as shorts, so
     * values outside -32768..32767 wrap, and flag keeps only its low byte.
     */
    private static void storeCommand(byte kind, int posX2, int posY2,
                                     int x, int y, int w, int h, int layer, int color, byte mode,
                                     int flag, String text) {
        kinds[queueTail] = kind;
        SpriteRenderer.posX[queueTail] = (short) posX2;
        SpriteRenderer.posY[queueTail] = (short) posY2;
        argX[queueTail] = (short) x;
        argY[queueTail] = (short) y;
        argW[queueTail] = (short) w;
        argH[queueTail] = (short) h;
        layers[queueTail] = (short) layer;
        colors[queueTail] = color;
        modes[queueTail] = mode;
        flags[queueTail] = (byte) flag;
        texts[queueTail] = text;

        enqueueSlot();
    }


    /**
     * Holds the command kind of each slot, matched against the kind constants in drawCommand.
     */
    private static byte[] kinds = new byte[queueIds.length];

    // 执行队列中的一条绘制命令
    public static void drawCommand(Graphics g, int idx) {
        // Queued positions are world coordinates; subtracting the camera view turns them into
        // screen coordinates.
        int x = posX[idx] - Camera.viewX;
        int y = posY[idx] - Camera.viewY;
        switch (kinds[idx]) {
            case ROUND_RECT: {
                int top = y;
                short arcW = argX[idx];
                short arcH = argY[idx];
                short w = argW[idx];
                short h = argH[idx];
                // BOTTOM_LEFT makes y the bottom edge; every other mode keeps y as the top.
                if (modes[idx] == BOTTOM_LEFT)
                    top = y - h;
                g.setColor(colors[idx]);
                if (flags[idx] == 99) {
                    g.fillRoundRect(x, top, w, h, arcW, arcH);
                    break;
                }
                g.drawRoundRect(x, top, w, h, arcW, arcH);
                break;
            }
            case RECT: {
                int top = y;
                short w = argW[idx];
                short h = argH[idx];
                if (modes[idx] == BOTTOM_LEFT)
                    top = y - h;
                g.setColor(colors[idx]);
                if (flags[idx] == 99) {
                    g.fillRect(x, top, w, h);
                    break;
                }
                g.drawRect(x, top, w, h);
                break;
            }
            case FILLED_ARC: {
                int top = y;
                short startAngle = argX[idx];
                short arcAngle = argY[idx];
                short w = argW[idx];
                short h = argH[idx];
                if (modes[idx] != TOP_LEFT)
                    top = y - h;
                g.setColor(colors[idx]);
                if (flags[idx] == 99) {
                    g.fillArc(x, top, w, h, startAngle, arcAngle);
                    break;
                }
                g.drawArc(x, top, w, h, startAngle, arcAngle);
                break;
            }
            case LINE: {
                // The end point is in world coordinates too and is shifted the same way.
                int x2 = argW[idx] - Camera.viewX;
                int y2 = argH[idx] - Camera.viewY;
                // Flag values other than 0 and 1 keep the stroke style that is already set. The
                // style is reset to SOLID afterwards so later draws are not dotted.
                switch (flags[idx]) {
                    case 0:
                        g.setStrokeStyle(Graphics.SOLID);
                        break;
                    case 1:
                        g.setStrokeStyle(Graphics.DOTTED);
                        break;
                }
                g.setColor(colors[idx]);
                g.drawLine(x, y, x2, y2);
                g.setStrokeStyle(Graphics.SOLID);
                break;
            }
            case TEXT:
                drawText(g, texts[idx], x, y, modes[idx], colors[idx]);
                // Clearing the slot drops the string reference that the ring slot would otherwise
                // keep until it is overwritten.
                texts[idx] = null;
                break;
            case IMAGE:
                drawImageAligned(g, colors[idx], x, y, argX[idx], argY[idx], argW[idx], argH[idx], modes[idx], flags[idx]);
                break;
            case DIGITS:
                drawDigits(g, colors[idx], argX[idx], x, y, argW[idx], argH[idx], modes[idx]);
                break;
            case FRAMED_BOX:
                drawFramedBox(g, colors[idx], x, y, argW[idx], argH[idx], flags[idx] == 99);
                break;
            case FRAME_SET: {
                // Both tables are looked up by the refTables indices registered while this frame
                // was queued.
                byte[][] relations = (byte[][]) refTables.elementAt(argX[idx]);
                byte[][] frames = (byte[][]) refTables.elementAt(argY[idx]);
                short frame = argW[idx];
                boolean flipped = flags[idx] == 1;
                // The frame's first four bytes give its 16-bit width and height. Modes 1 and 2
                // lift the frame by half or all of its height, and modes 6 to 8 also move it left
                // by its full width; modes 0, 3, 4 and 5 leave the point unchanged.
                short[] size = decodeShortPair(relations[frame]);
                short offsetX = 0;
                int offsetY = 0;
                switch (modes[idx]) {
                    case 1:
                        offsetY = size[1] / 2;
                        break;
                    case 2:
                        offsetY = size[1];
                        break;
                    case 6:
                        offsetX = size[0];
                        break;
                    case 7:
                        offsetX = size[0];
                        offsetY = size[1] / 2;
                        break;
                    case 8:
                        offsetX = size[0];
                        offsetY = size[1];
                        break;
                }
                drawPackedFrames(g, colors[idx], relations, frames, x - offsetX, y - offsetY, frame, flipped);
                break;
            }
            case STROKED_TEXT: {
                int tx = x;
                int ty = y;
                // Masking argY stops sign extension: 0x00FF and (short) 0x8000 join back to
                // 0xFF8000, not a negative value.
                int stroke = argX[idx] << 16 | (argY[idx] & 0xFFFF);
                // The outline is made of four copies offset by one pixel in each direction, with
                // the text drawn last on top.
                drawText(g, texts[idx], tx - 1, ty, modes[idx], stroke);
                drawText(g, texts[idx], tx + 1, ty, modes[idx], stroke);
                drawText(g, texts[idx], tx, ty - 1, modes[idx], stroke);
                drawText(g, texts[idx], tx, ty + 1, modes[idx], stroke);
                drawText(g, texts[idx], tx, ty, modes[idx], colors[idx]);
                texts[idx] = null;
                break;
            }
            case CHAR_GRID: {
                char[][] chars = (char[][]) refTables.elementAt(colors[idx]);
                int align = alignments[modes[idx]];
                short charW = argW[idx];
                short lineH = argH[idx];
                short start = argX[idx];
                short end = argY[idx];
                byte perLine = flags[idx];
                // The last character counts only its glyph width: 5 characters, perLine 10, charW
                // 12 and GameCanvas.charWidth 10 give 58. The length of row 0 is used even when
                // only a range is drawn.
                int lineWidth = Math.min(chars[0].length, perLine) * charW - (charW - GameCanvas.charWidth);
                int left = x;
                // testBit with mask 1 checks the HCENTER bit, so the three horizontally centred
                // alignments centre the line on x.
                if (testBit(align, 1))
                    left -= lineWidth / 2;
                for (int k = start; k < end; k++) {
                    g.setColor(charColor(chars[1][k]));
                    // Character k goes to column (k-start)%perLine and row (k-start)/perLine: with
                    // start 0 and perLine 4, k 6 lands in column 2, row 1.
                    g.drawChar(chars[0][k], left + (k - start) % perLine * charW, y + (k - start) / perLine * lineH,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case WHITE_CHAR_GRID: {
                char[][] chars = (char[][]) refTables.elementAt(colors[idx]);
                int align = alignments[modes[idx]];
                short charW = argW[idx];
                short lineH = argH[idx];
                short start = argX[idx];
                short end = argY[idx];
                byte perLine = flags[idx];
                int lineWidth = Math.min(chars[0].length, perLine) * charW - (charW - GameCanvas.charWidth);
                int left = x;
                if (testBit(align, 1))
                    left -= lineWidth / 2;
                for (int k = start; k < end; k++) {
                    g.setColor(0xFFFFFF);
                    g.drawChar(chars[0][k], left + (k - start) % perLine * charW, y + (k - start) / perLine * lineH,
                            Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case OUTLINED_CHAR_GRID: {
                // This kind reads its table index from argX and its characters-per-line count from
                // argY, and always draws the whole of row 0. Anchor 0 in MIDP means TOP|LEFT.
                char[][] chars = (char[][]) refTables.elementAt(argX[idx]);
                int align = alignments[modes[idx]];
                int length = chars[0].length;
                short charW = argW[idx];
                short lineH = argH[idx];
                int color = colors[idx];
                short perLine = argY[idx];
                int outline = 0x002F53;
                for (int k = 0; k < length; k++) {
                    g.setColor(outline);
                    g.drawChar(chars[0][k], x + charW * (k % perLine) - 1, y + k / perLine * lineH, 0);
                    g.drawChar(chars[0][k], x + charW * (k % perLine) + 1, y + k / perLine * lineH, 0);
                    g.drawChar(chars[0][k], x + charW * (k % perLine), y + k / perLine * lineH - 1, 0);
                    g.drawChar(chars[0][k], x + charW * (k % perLine), y + k / perLine * lineH + 1, 0);
                    g.setColor(color);
                    g.drawChar(chars[0][k], x + charW * (k % perLine), y + k / perLine * lineH, 0);
                }
                break;
            }
            case CLIP_RECT:
                g.setClip(x, y, argW[idx], argH[idx]);
                break;
        }
    }


    // 判断 value 中 bit 对应的位是否为 1
    private static boolean testBit(int value, int bit) {
        // bit is a mask (1, 2, 4 and so on up to 0x20), not a bit index, and any other value gives
        // false. testBit(36, 4) is true because 36 is 100100 in binary.
        switch (bit) {
            case 0x01:
                return (value & 0x01) == 0x01;
            case 0x02:
                return ((value >> 1) & 0x01) == 0x01;
            case 0x04:
                return ((value >> 2) & 0x01) == 0x01;
            case 0x08:
                return ((value >> 3) & 0x01) == 0x01;
            case 0x10:
                return ((value >> 4) & 0x01) == 0x01;
            case 0x20:
                return ((value >> 5) & 0x01) == 0x01;
            default:
                return false;
        }
    }

    private static short[] decodeShortPair(byte[] data) {
        short[] result = new short[2];
        // Reads two big-endian 16-bit values: bytes {0x01, 0x2C, 0x00, 0x40} give 300 and 64.
        result[0] = (short) (unsigned(data[0]) << 8 | unsigned(data[1]));
        result[1] = (short) (unsigned(data[2]) << 8 | unsigned(data[3]));
        return result;
    }


    public static int percentOf(int value, int percent) {
        // Multiplies before dividing, so the result truncates: percentOf(7, 33) is 2. Large values
        // can overflow before the division.
        return value * percent / 100;
    }

    // 十进制位数
    public static int digitCount(int i) {
        // Zero and negative numbers give 0, which is why addWaveDigits applies Math.max(..., 1).
        int temp = 0;
        while (i > 0) {
            i /= 10;
            temp++;
        }
        return temp;
    }

    private static void drawDigits(Graphics g, int num, int img, int centerX, int topY, int gap, int cols, byte mode) {
        int temp = 0;
        int[] nums = new int[10];
        // The do-while still gives one digit for 0. Digits are stored least significant first, and
        // ten slots cover any positive int.
        do {
            nums[temp] = num % 10;
            num /= 10;
            temp++;
        } while (num > 0);

        // The strip is cut into cols equal cells, with digit d at d*w: a 100-wide strip with 10
        // columns gives w 10, so digit 7 is read from x 70.
        int w = getImageById(img).getWidth() / cols, h = getImageById(img).getHeight();
        switch (mode) {
            // Modes 0 to 2 start at centerX and step right, most significant digit first.
            case 0:
            case 1:
            case 2:
                for (int i = 0, x = centerX; i <= temp - 1; i++, x += (gap + w))
                    drawImageAligned(g, img, x, topY, nums[temp - 1 - i] * w, 0, w, h, mode, 0);
                break;
            case 3:
            case 4:
            case 5:
                // Centred modes start half the run to the left: 3 digits with w 8 and gap 2 are
                // placed at centerX-10, centerX and centerX+10, each drawn with its own centred
                // anchor.
                for (int i = 0, x = centerX - (w + gap) * (temp - 1) / 2; i <= temp - 1; i++, x += (gap + w))
                    drawImageAligned(g, img, x, topY, nums[temp - 1 - i] * w, 0, w, h, mode, 0);
                break;
            case 6:
            case 7:
            case 8:
                // Modes 6 to 8 step left from centerX, least significant digit first, so the last
                // digit sits at centerX.
                for (int i = 0, x = centerX; i <= temp - 1; i++, x -= (gap + w))
                    drawImageAligned(g, img, x, topY, nums[i] * w, 0, w, h, mode, 0);
                break;
        }
    }

    public static int getPixel(Image img, int x, int y) {
        int[] argbData = new int[1];
        // Reads one pixel as a packed ARGB int through Image.getRGB.
        img.getRGB(argbData, 0, 1, x, y, 1, 1);
        return argbData[0];
    }

    /**
     * The image is a strip of square tiles as tall as the image: tile 0 is the corner, tile 1 the
     * horizontal edge and tile 2 the vertical edge.
     */
    private static void drawFramedBox(Graphics g, int img, int x, int y, int w, int h, boolean isFilled) {
        int cr, cc;
        int i;
        Image src = getImageById(img);
        // 用图片左上角像素的颜色填充底色
        if (isFilled) {
            g.setColor(getPixel(src, 0, 0));
            // The fill is inset 3 pixels on every side and takes its colour from the image's
            // top-left pixel.
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        //--------- draw border parts
        int tile = src.getHeight();
        // Counts the edge tiles between the corners: w 50 with tile 8 gives 5 tiles covering
        // x+8..x+47, and the right corner drawn at x+42 covers the overlap.
        cc = (w - tile - 1) / tile;
        cr = (h - tile - 1) / tile;
        for (i = 0; i < cc; i++) {
            drawImageAligned(g, img, x + tile + i * tile, y, tile, 0, tile,
                    tile, 0, 0); // top
            drawImageAligned(g, img, x + tile + i * tile, y + h - tile, tile,
                    0, tile, tile, 0, 2); // bottom

        }

        // The left edge uses tile 2 as stored and the right edge mirrors it horizontally.
        for (i = 0; i < cr; i++) {
            drawImageAligned(g, img, x, y + tile + i * tile, tile * 2, 0, tile,
                    tile, 0, 0); // left
            drawImageAligned(g, img, x + w - tile, y + tile + i * tile,
                    tile * 2, 0, tile, tile, 0, 1); // right
        }

        //-------- draw corners
        drawImageAligned(g, img, x, y, 0, 0, tile, tile, 0, 3); // top left
        // Corners reuse tile 0 with flips: the bottom-right corner draws it unflipped, so the
        // stored tile is shaped as a bottom-right corner and the others are mirrored from it.
        drawImageAligned(g, img, x + w - tile, y, 0, 0, tile, tile, 0, 2); // top right
        drawImageAligned(g, img, x, y + h - tile, 0, 0, tile, tile, 0, 1); // bottom left
        drawImageAligned(g, img, x + w - tile, y + h - tile, 0, 0, tile, tile, 0,
                0); // bottom right
    }

    public static boolean isBitSet(short value, byte bit) {
        // Unlike testBit, bit here is an index: isBitSet(10, 1) is true because 10 is 1010 in
        // binary.
        return (value >> bit & 1) == 1;
    }

    // 从 tile.pak 读取图块，按名字放入各图块组；loadStep 记录加载进度
    static void loadTiles(String[][] tileNames) {
        // loadStep values 41 to 48 mark how far the tile load got.
        DatabaseReaders.loadStep = 41;
        Vector names = new Vector();
        for (int i = 0; i < tileNames.length; i++) {
            int length = tileNames[i].length;
            // Group i gets its own array in slot typeCount+i, sized to its list of names.
            images[SpriteRenderer.typeCount + i] = new Image[length];
            for (int j = 0; j < length; j++) {
                String name = tileNames[i][j];
                if (!names.contains(name)) {
                    names.addElement(name);
                }
            }
        }
        DatabaseReaders.loadStep = 42;
        names.copyInto(new String[names.size()]);
        DatabaseReaders.loadStep = 43;
        DataInputStream dis = openResource("/images/tile.pak");
        DatabaseReaders.loadStep = 44;
        try {
            DatabaseReaders.loadStep = 45;
            ResourceLoader.readHeader(dis);
            DatabaseReaders.loadStep = 46;
            // Gives the section positions to read. They must rise, because the reads below only
            // skip forward.
            short[] indices = ResourceLoader.loadTileIndices();
            DatabaseReaders.loadStep = 47;
            int tempint = 0;
            for (int i = 0; i < indices.length; i++) {
                short k = indices[i];
                int start = (k == 0 ? 0 : ResourceLoader.sectionEnds[k - 1]);
                byte[] tempbytes = new byte[ResourceLoader.sectionEnds[k] - start];
                dis.skipBytes(start - tempint);
                dis.readFully(tempbytes);
                Image img = Image.createImage(tempbytes, 0, tempbytes.length);
                // The tile is matched by its name in pakKeys, and assignTile stores it in the
                // matching group slots.
                assignTile(tileNames, ResourceLoader.pakKeys[indices[i]], img);
                tempint = ResourceLoader.sectionEnds[k];
            }
            DatabaseReaders.loadStep = 48;
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Tiles decoded before the failure stay in place.
            closeQuietly(dis);
        }
    }

    static void closeQuietly(DataInputStream dis) {
        try {
            // Accepts null and ignores any error from close.
            if (dis != null) dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * The break leaves only the inner loop, so a name fills at most one slot per group but can
     * fill a slot in several groups, all sharing the same Image.
     */
    private static void assignTile(String[][] tileNames, String name, Image image) {
        for (int i = 0; i < tileNames.length; i++) {
            for (int j = 0; j < tileNames[i].length; j++) {
                if (name.equals(tileNames[i][j])) {
                    images[typeCount + i][j] = image;
                    break;
                }
            }
        }
    }

    // unsigned byte to int
    public static int unsigned(byte value) {
        // Gives 0..255: -1 becomes 255 and -128 becomes 128.
        return value < 0 ? 256 + value : value;
    }

    // 以 freq% 的几率返回 true
    public static boolean rollPercent(int freq) {
        // randomRange(0, 99) gives one of 100 values, so a freq of 30 succeeds for 30 of them; 0
        // never succeeds and 100 or more always does.
        if (randomRange(0, 99) < freq)
            return true;
        return false;
    }

    // 从front到end产生随机数
    public static int randomRange(int front, int end) {
        // Both ends are inclusive and reversed bounds are swapped, so (5, 2) gives a value from 2
        // to 5.
        if (front == end)
            return front;
        else if (front > end) {
            int t = front;
            front = end;
            end = t;
        }
        return Math.abs(random.nextInt()) % (end - front + 1) + front;
    }

    // 产生0到end间的随机数
    public static int randomUpTo(int end) {
        // Gives a value from 0 to end inclusive; end must be at least 0, since an end of -1 makes
        // the modulus zero.
        return Math.abs(random.nextInt()) % (end + 1);
    }

    // check if two rectangles overlap (y is the bottom edge)
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
                                       int w2, int h2) {
        // Converts each bottom edge to a top edge. The comparisons are strict, so rectangles that
        // only share an edge, such as x1 0 with w1 10 and x2 10, do not overlap.
        y1 -= h1;
        y2 -= h2;
        return !(x1 >= x2 + w2 || x2 >= x1 + w1 || y1 >= y2 + h2 || y2 >= y1 + h1);
    }

    // 解析动作数据中的字段
    static int getMotionValue(byte[] line, int index) {
        // Field 0 is byte 0 unsigned. Byte 1 holds field 1 in its low 2 bits and field 2 in its
        // upper 6 bits, and the mask drops the sign extension.
        switch (index) {
            case 0:
                return unsigned(line[0]);
            case 1:
                return line[1] & 3;
            case 2:
                return (line[1] >> 2) & 0x3f;
            case 3:
            case 4:
            case 5:
            case 6:
                // Bytes 2 to 6 form a 40-bit big-endian value holding four 10-bit fields: index 3
                // takes bits 30..39 and index 6 takes bits 0..9.
                long fiveBytePayload = ((long) unsigned(line[2]) << 32) | ((long) unsigned(line[3]) << 24)
                        | ((long) unsigned(line[4]) << 16) | ((long) unsigned(line[5]) << 8) | unsigned(line[6]);
                int val = (int) ((fiveBytePayload >> (30 - (index - 3) * 10)) & 0x3FF);
                // Uses sign and magnitude rather than two's complement: bit 9 is the sign and the
                // low 9 bits the size, giving -511..511, so 0x205 becomes -5.
                if ((val & 0x200) != 0) {    // is negative?
                    return 0 - (val & 0x01ff);
                } else {
                    return val & 0x1ff;
                }
            default:
                System.out.println("getMotionValue error!");
                // Any other index prints an error and returns Integer.MAX_VALUE as a sentinel.
                return Integer.MAX_VALUE;
        }
    }

    // 按层绘制所有命令并清空队列
    static void renderAll(Graphics g) {
        // Bucketing and sorting must come first, because the loops below read only layerQueues and
        // layerCounts.
        distributeLayers();

        // 遍历每一层
        for (int discrete = 0; discrete < layerQueues.length; discrete++)
            for (int j = 0; j < layerCounts[discrete]; j++)
                drawCommand(g, layerQueues[discrete][j]);


        // Per-frame counters are reset, but queueTail keeps moving, so the next frame writes into
        // further ring slots.
        for (int i = 0; i < layerCounts.length; i++)
            layerCounts[i] = 0;
        queueCount = 0;
        // Table indices stored in this frame's commands are no longer valid after this.
        refTables.removeAllElements();
    }

    // distribute drawing commands to discrete layers
    private static void distributeLayers() {
        for (int i = 0; i < queueCount; i++)
            for (int j = layerThresholds.length - 1; j >= 0; j--) {
                if (layers[queueIds[i]] >= layerThresholds[j]) {
                    layerQueues[j][layerCounts[j]] = queueIds[i];
                    layerCounts[j]++;
                    break; // only one
                }
            }
        // Buckets are drawn in order, so sorting each one gives an overall order by layer.
        for (int i = 0; i < layerQueues.length; i++)
            sortByLayer(layerQueues[i], layerCounts[i]);
    }


    // 插入排序
    private static void sortByLayer(short[] arr, int size) {
        // Insertion sort with a strict comparison, so equal layers keep their queue order: layers
        // [5, 3, 5] become [3, 5, 5] with the two 5s in their original order.
        for (int j = 1; j < size; j++) {
            if (layers[arr[j]] < layers[arr[j - 1]]) {
                short key = arr[j];
                int k = j - 1;

                do {
                    arr[k + 1] = arr[k];
                    k--;
                } while ((k >= 0) && (layers[key] < layers[arr[k]]));

                arr[k + 1] = key;
            }
        }
    }

    // 从图片包中删除一部分图片
    // keyframes : list of image keyframes
    public static void removeImages(int packType, String[] subsetFrames) {
        // A null or empty list does nothing.
        if (subsetFrames == null || subsetFrames.length < 1)
            return;

        for (int i = 0; i < subsetFrames.length; i++) {
            int k = Integer.parseInt(subsetFrames[i]);
            // An invalid pack type or an unloaded pack ends the whole call, not just this key.
            if (packType >= images.length)
                return;
            if (images[packType] == null)
                return;
            if (k >= images[packType].length)
                System.out.println("removeImage exception! OutOfBounds: "
                        + packType + ", " + k);
            images[packType][k] = null;
        }
    }
}
