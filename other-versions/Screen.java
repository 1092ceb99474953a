/*
 * Shows one stage's field view and a separate zone map. A stage record gives the map, deck and
 * zone keys, and loadMap turns them into layered tile arrays and a list of placed objects. Each
 * frame, drawMap copies the static tiles from a wrapping off-screen buffer, then queues raised
 * tiles, objects, markers and the effect chosen by the static phase as depth-sorted Renderer
 * calls. The camera is the static pair viewX/viewY: snapToTarget or followTarget sets it and
 * clamps it to the map, and drawing and setPhase read it. Call loadStageData before loadMap, and
 * loadThumbnails before loadZone; objectTable must be filled before loadDeck, drawMap or
 * findPlacedAt run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so every instance shares the camera, the tile layers, the event list
 * and the effect arrays; only the stage record fields, the buffer and the follow and arrival state
 * belong to an instance.
 */
public final class Screen {
    /**
     * The constructor fixes these at 320 by 240. Buffer sizing, clamping and edge tests read them,
     * but some drawing code uses the literals 320 and 240 directly.
     */
    static int screenWidth;
    static int screenHeight;

    /**
     * Tile size in pixels. loadMap sets 16 before it sizes the buffer, and then each layer header
     * overwrites it, so the last layer read wins.
     */
    static byte tileWidth;
    static byte tileHeight;

    /**
     * Map size in tiles: [0] is columns and [1] is rows. Each layer header overwrites it. Tiles
     * are stored column by column, so the index is column * rows + row, as in tileAt.
     */
    static int[] mapTileCounts = new int[2];
    
    /**
     * Map size in pixels, computed at the end of loadMap and used only by snapToTarget for
     * clamping.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    
    /**
     * Top-left corner of the view in map pixels. Effects and overlays are placed relative to it,
     * so they stay on screen while the camera scrolls.
     */
    static int viewX;
    static int viewY;

    /**
     * Read from the stage record. It is compared with tileLinks entries on the zone map and with
     * hintStage, and the value 51 adds a full-screen image in drawMap.
     */
    static byte stageId;
    String label;
    private String mapKey;
    private String deckKey;

    static int sceneFlag;
    /**
     * One row per ';'-separated group in the record, five slots per row, with -1 for slots the
     * record leaves empty.
     */
    short[][] tileSlots;
    byte difficulty;

    /**
     * Read from record field 4 as a number, but loadZone uses it as the zone id that picks a grid.
     */
    private static short unlockCost;

    /**
     * Selects the effect that drawMap draws after the map. setPhase must run for a phase before
     * drawMap reaches it, because several phases draw from arrays that setPhase allocates.
     */
    static byte phase = 0; 

    /**
     * One byte per tile per layer. The low 6 bits index that layer's tileAttrs and tileNames
     * tables, bits 6 and 7 give the transform passed to Renderer, and -1 means no tile.
     */
    private static byte[][] tileLayers;
    private static short[][] tileAttrs;
    private static String[][] tileNames;
    private static int layerCount;

    /**
     * Streaks for phases 14 and 15: each entry is {x offset, y offset, length}, relative to the
     * view.
     */
    private static short[][] particles;
    /**
     * Two source rectangles {x, y, w, h} that drawWalkers alternates every two frames.
     */
    static byte[][] spriteRects = {
            {0, 0, 10, 15},
            {10, 0, 14, 15}};

    static int[] particleX;
    static int[] particleY;
    static int[] particleSizes;
    static int[] particleStartX;

    private static int[] dropX, dropY, dropKind, dropSpeed, dropLimitY;

    /**
     * Falling sprites for phase 6. Each has a position, an animation frame of 0 or 1, a step that
     * sets both its fall and its drift, and the y at which it lands and respawns.
     */
    private static int[] bubbleX, bubbleY, bubbleFrame, bubbleSize, bubbleLimitY;
    
    /**
     * Shared by two users: icon kind 1 in drawMap writes 0 or 1 here, and rollBlink and
     * drawTimingMarker compare the frame counter modulo 100 against it.
     */
    private static int animFrame = 0;
    /**
     * Frames left in the current flash. drawBlink counts it down to zero.
     */
    private static int blinkCount = 0;
    /**
     * Number of updateClouds calls since the last reset. Zero means the cloud positions must be
     * generated again.
     */
    private static int frameCount;
    /**
     * Five rows, each {x, y, x scatter step, y scatter step, unused slot}.
     */
    private static int[][] cloudPositions;

    /**
     * Frames since phase 13 started. Zero makes drawMap allocate and scatter the 20 bursts.
     */
    private static int burstStep;
    private static int[][] burstPositions;
    private static byte[][] burstSpeeds;

    /**
     * Map position of the hint marker. It is drawn only while hintStage is not -1 and equals
     * stageId.
     */
    static int hintX;
    static int hintY;
    static int hintStage = -1;

    /**
     * Holds short[5] events {kind, x, y, arg, arg2}. drawEvents draws them and removeEventsOfType
     * removes them by arg2.
     */
    private static Vector eventList = new Vector<>();

    static byte pendingAction;

    boolean overlayEnabled;

    /**
     * objectTable rows hold {id, image index, depth mode, draw offset x, draw offset y, hit width,
     * hit height}. placedObjects rows hold {object id, x, y, transform}.
     */
    static short[][] objectTable;
    static short[][] placedObjects;

    /**
     * The most pixels followTarget moves the camera on each axis per call.
     */
    public static byte scrollSpeed = 10;
    
    /**
     * Where the followed point sits on screen: centred horizontally and 20 pixels below the
     * vertical centre. loadMap sets these.
     */
    private int focusOffsetX;
    private int focusOffsetY;
    
    /**
     * While true, each followTarget call checks whether the camera has reached its resting
     * position, and runs the arrival listener once when it has.
     */
    static boolean followingTarget;
    
    private CommandScript arrivalListener;
    private short arrivalCode;
    
    /**
     * A ring buffer of pre-rendered tiles. It is created once on the first loadMap and reused for
     * later maps, so its size depends only on the screen and a 16-pixel tile.
     */
    private Image mapBuffer;
    private int bufferWidth;
    private int bufferHeight;
    private Graphics bufferGraphics;
    
    /**
     * The animated icon is drawn only in the scene whose id equals highlightScreen, and only while
     * iconKind is 1 or 2.
     */
    static int highlightScreen = -1;
    static int iconX;
    static int iconY;
    static int iconKind;
    
    /**
     * Set by loadMap so the next drawMap repaints the whole visible tile range into the buffer,
     * not just the new edges.
     */
    private boolean needsRedraw;
    
    /**
     * The inclusive tile range that the buffer holds at the moment. drawMap compares it with the
     * current view to find newly exposed columns and rows.
     */
    private int cachedStartX;
    private int cachedStartY;
    private int cachedEndX;
    private int cachedEndY;
    
    private static byte zoneId;
    private static String zoneName;
    static byte[][] zoneGrid;
    /**
     * Cursor cell in zoneGrid. drawZoneMap moves it and keeps it inside the grid.
     */
    private static byte cursorRow;
    private static byte cursorCol;
    /**
     * Per thumbnail: [0] is a size step for its box, and [1] to [4] are 1 when an arrow is drawn
     * above, below, left or right of it.
     */
    private static byte[][] tileInfo;
    private static String[] tileLabels;
    private static byte[][] tileLinks;
    /**
     * Screen position where the cursor cell's centre is meant to settle.
     */
    private static int zoneCenterX;
    private static int zoneCenterY;
    /**
     * Current origin of the drawn grid. It eases towards the cursor target in 12-pixel steps.
     */
    private static int zoneViewX;
    private static int zoneViewY;
    
    /**
     * Fill and border colour pairs: [0] for plain cells, [1] for cells linked to the current
     * stage, [2] for cells linked to stage 0.
     */
    private static int[][] colorPalette = new int[][]{
        {5652787, 16768922},
        {90997, 65023},
        {8454920, 16615308},
    };
    
    /**
     * Frames left before the pending move is applied. handleKey sets it to 1 so a press acts on
     * the next draw, and later moves repeat every third frame while pendingMove stays set.
     */
    private static byte moveCooldown = 1;
    /**
     * 0 means no move, 1 means row - 1, 2 means row + 1, 3 means column - 1 and 4 means column +
     * 1.
     */
    private static int pendingMove;

    /**
     * Indices 0, 1 and 2 give 0, 1000 and 2000; every other value, negative ones included, gives
     * 20000.
     */
    public static short rewardFor(int i) {
        switch (i) {
            case 0:
                return 0;
            case 1:
                return 1000;
            case 2:
                return 2000;
            default:
                return 20000;
        }
    }

    public Screen() {
        byte[] frameOffsetY = {-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The screen size is fixed here, not queried from the display, and the view starts at the
        // map origin.
        screenWidth = 320;
        screenHeight = 240;
        resetView(0);
    }

    /**
     * Drops the events and the tile arrays, then asks for garbage collection. Until loadMap runs
     * again, drawMap skips all tile and object drawing because tileLayers is null.
     */
    public static void clearCaches() {
        eventList.removeAllElements();
        tileLayers = null;
        tileAttrs = null;
        tileNames = null;
        System.gc();
    }
    
    /**
     * data holds seven indices into the Options text and number tables, in this order: stage id,
     * label, map key, deck key, unlock cost, difficulty and the tile slot rows.
     */
    public final void loadStageData(short[] data) {
        stageId = (byte) TextUtil.readNumber(data[0], Options.textData, Options.numberData);
        label = TextUtil.readText(data[1], Options.textData);
        mapKey = TextUtil.readText(data[2], Options.textData);
        deckKey = TextUtil.readText(data[3], Options.textData);
        unlockCost = (short) TextUtil.readNumber(data[4], Options.textData, Options.numberData);
        difficulty = (byte) TextUtil.readNumber(data[5], Options.textData, Options.numberData);
        String[] rows = TextUtil.split(TextUtil.readText(data[6], Options.textData), ";");
        // Each ';' group becomes a row of up to five ','-separated numbers; slots a row leaves out
        // stay -1.
        tileSlots = new short[rows.length][5];
        for (int i = 0; i < tileSlots.length; i++) {
            for (int j = 0; j < tileSlots[i].length; j++) {
                tileSlots[i][j] = -1;
            }
        }
        for (int i = 0; i < rows.length; i++) {
            String[] cells = TextUtil.split(rows[i], ",");
            for (int j = 0; j < cells.length; j++) {
                tileSlots[i][j] = (short) TextUtil.parseNumber(cells[j]);
            }
        }
    }

    public final void loadMap() {
        needsRedraw = true;
        
        // The buffer is sized only on the first call, while the tile size is still the 16 set
        // here.
        if (mapBuffer == null) {
            tileWidth = 16;
            tileHeight = 16;
            // off-screen ring buffer a little larger than the screen, in whole tiles
            bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth / 4 + 1) * tileWidth << 2;
            bufferHeight = ((screenHeight + tileHeight - 1) / tileHeight / 4 + 1) * tileHeight << 2;
            // With 320 by 240 and 16-pixel tiles: (335 / 16 = 20) / 4 + 1 = 6, then 6 * 16 << 2 =
            // 384; and (255 / 16 = 15) / 4 + 1 = 4, then 4 * 16 << 2 = 256. The buffer is 384 by
            // 256, at least one tile larger than the screen each way.
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = mapBuffer.getGraphics();
        }
        
        placedObjects = null;
        // Both offsets come from the screen size, so the followed point lands at (160, 140).
        focusOffsetX = screenWidth / 2;
        focusOffsetY = screenHeight / 2 + 20;
        DataInputStream stream = Renderer.openStream("/data/map.pak");
        String mapToLoad = mapKey;
        // The map key must be a decimal number, since parseShort throws NumberFormatException
        // otherwise; the parsed value also becomes Tables.mapId.
        Tables.mapId = Short.parseShort(mapToLoad);
        // A result of -1 closes the stream without reading, so the tile arrays and map sizes keep
        // the values of the previous map.
        int cachedSize = Tables.loadMapData(stream, mapToLoad);
        try {
            if (cachedSize == -1) {
                stream.close();
            } else {
                // Layout: a layer count byte, then for each layer: column and row count bytes,
                // tile width and height bytes, columns*rows tile bytes, a short table size, and
                // for each table entry a length-prefixed name and a short attribute.
                layerCount = toUnsigned(stream.readByte());
                tileLayers = new byte[layerCount][];
                tileAttrs = new short[layerCount][];
                tileNames = new String[layerCount][];
                // Every layer overwrites the shared size fields, so the layers must agree in size;
                // the arrays of the last layer decide the pixel size.
                for (int i = 0; i < layerCount; i++) {
                    mapTileCounts[0] = toUnsigned(stream.readByte());
                    mapTileCounts[1] = toUnsigned(stream.readByte());
                    tileWidth = stream.readByte();
                    tileHeight = stream.readByte();
                    int tileCount = mapTileCounts[0] * mapTileCounts[1];
                    tileLayers[i] = new byte[tileCount];
                    stream.readFully(tileLayers[i]);
                    short tableCount = stream.readShort();
                    tileNames[i] = new String[tableCount];
                    tileAttrs[i] = new short[tableCount];
                    for (int j = 0; j < tableCount; j++) {
                        byte nameLength = stream.readByte();
                        int k = 0;
                        byte[] nameBytes = new byte[nameLength];
                        stream.readFully(nameBytes);
                        // The name bytes are decoded with the platform default charset.
                        tileNames[i][j] = new String(nameBytes);
                        tileAttrs[i][j] = stream.readShort();
                    }
                }
                stream.close();
            }
        } catch (IOException e) {
            // A read failure is only logged. Layers read before it stay filled, and the later
            // steps below still run on what was loaded.
            System.out.println("************* Read Map Error !!! ******************");
        }
        Renderer.loadTileSets(tileNames);
        mapPixelWidth = mapTileCounts[0] * tileWidth;
        mapPixelHeight = mapTileCounts[1] * tileHeight;
        // The deck is loaded after the pixel size is known. setPhase is then run again with the
        // current phase, so effect arrays are rebuilt around the new view.
        loadDeck();
        setPhase(phase);
    }

    /**
     * Loads the deck's placed objects, then loads each distinct object image once into image group
     * 2; objects whose id is not in objectTable are skipped.
     */
    final void loadDeck() {
        String deckToLoad = deckKey;
        placedObjects = null;
        placedObjects = Tables.loadTable("/data/deck.pak", deckToLoad);
        if (placedObjects != null) {
            Vector names = new Vector<>();
            for (int i = 0; i < placedObjects.length; i++) {
                int objectIndex;
                if ((objectIndex = findObjectIndex(placedObjects[i][0])) >= 0) {
                    // The image index is turned into a String so that Vector.contains, which uses
                    // equals, can drop repeats.
                    String s1 = objectTable[objectIndex][1] + "";
                    if (!names.contains(s1)) {
                        names.addElement(s1);
                    }
                }
            }
            String[] ss = new String[names.size()];
            names.copyInto(ss);
            Renderer.loadImages(2, ss);
        }
    }

    /**
     * Draws in layers: the tile buffer is blitted straight to graphics, and everything after that
     * is queued through Renderer with a depth value, so the call order below does not decide what
     * is drawn on top.
     */
    public final void drawMap(Graphics graphics) {
        if (tileLayers != null) {
            int viewX1 = viewX;
            int viewY1 = viewY;
            // For example, with viewX 100 and 16-pixel tiles, startX is 6 and endX is 6 + 20 = 26.
            // The inclusive range of 21 columns covers the column that is only partly visible.
            int startX = viewX1 / tileWidth;
            int startY = viewY1 / tileHeight;
            int endX = startX + (screenWidth + tileWidth - 1) / tileWidth;
            int endY = startY + (screenHeight + tileHeight - 1) / tileHeight;
            
            if (needsRedraw) {
                needsRedraw = false;
                renderTiles(bufferGraphics, startX, startY, endX, endY);
                cachedStartX = startX;
                cachedStartY = startY;
                cachedEndX = endX;
                cachedEndY = endY;
            }
            
            // only the newly exposed columns and rows are rendered into the buffer
            if (cachedStartX != startX) {
                int newEdgeStart, newEdgeEnd;
                // Scrolling right from a cached range 6..26 to 7..27 renders only column 27, from
                // cachedEndX + 1 (or startX, if later) to endX; scrolling left renders the columns
                // from startX up to cachedStartX - 1 or endX, whichever is smaller.
                if (cachedStartX < startX) {
                    newEdgeStart = Math.max(cachedEndX + 1, startX);
                    newEdgeEnd = endX;
                } else {
                    newEdgeStart = startX;
                    newEdgeEnd = Math.min(cachedStartX - 1, endX);
                }
                // The new columns are drawn over the full current row range.
                renderTiles(bufferGraphics, newEdgeStart, startY, newEdgeEnd, endY);
                cachedStartX = startX;
                cachedEndX = endX;
            }
            
            // The rows are handled after the columns and use the already updated column range, so
            // a diagonal move also fills the corner tiles.
            if (cachedStartY != startY) {
                int newEdgeStart, newEdgeEnd;
                if (cachedStartY < startY) {
                    newEdgeStart = Math.max(cachedEndY + 1, startY);
                    newEdgeEnd = endY;
                } else {
                    newEdgeStart = startY;
                    newEdgeEnd = Math.min(cachedStartY - 1, endY);
                }
                renderTiles(bufferGraphics, startX, newEdgeStart, endX, newEdgeEnd);
                cachedStartY = startY;
                cachedEndY = endY;
            }
            
            // the buffer wraps around, so the view may need up to four pieces
            int startX1 = viewX1 % bufferWidth;
            int startY1 = viewY1 % bufferHeight;
            // For example, viewX 100 in a 384-wide buffer gives startX1 100 and endX1 420 % 384 =
            // 36. Since 36 < 100 the view wraps, and it is copied as 284 columns from x 100 plus
            // 36 columns from x 0 placed at screen x 284.
            int endX1 = (viewX1 + screenWidth) % bufferWidth;
            int endY1 = (viewY1 + screenHeight) % bufferHeight;
            
            if (endX1 > startX1) {
                if (endY1 > startY1) {
                    blitBuffer(graphics, startX1, startY1, screenWidth, screenHeight, 0, 0);
                } else {
                    blitBuffer(graphics, startX1, startY1, screenWidth, screenHeight - endY1, 0, 0);
                    blitBuffer(graphics, startX1, 0, screenWidth, endY1, 0, screenHeight - endY1);
                }
            } else {
                if (endY1 > startY1) {
                    blitBuffer(graphics, startX1, startY1, screenWidth - endX1, screenHeight, 0, 0);
                    blitBuffer(graphics, 0, startY1, endX1, screenHeight, screenWidth - endX1, 0);
                } else {
                    blitBuffer(graphics, startX1, startY1, screenWidth - endX1, screenHeight - endY1, 0, 0);
                    blitBuffer(graphics, startX1, 0, screenWidth - endX1, endY1, 0, screenHeight - endY1);
                    blitBuffer(graphics, 0, startY1, endX1, screenHeight - endY1, screenWidth - endX1, 0);
                    blitBuffer(graphics, 0, 0, endX1, endY1, screenWidth - endX1, screenHeight - endY1);
                }
            }
            // Second pass for raised tiles. This is the index of the top-left visible tile in the
            // column-major array; the loops cover two more columns and rows than fit on screen.
            int i12 = viewX / tileWidth * mapTileCounts[1] + viewY / tileHeight;
            int i13 = screenWidth / tileWidth + 2;
            int i14 = screenHeight / tileHeight + 2;
            for (int i15 = 0; i15 < i13; i15++) {
                // Consecutive values of i16 are consecutive rows in one column. The range check
                // skips indices that fall outside layer 0's array.
                for (int i16 = i12 + i15 * mapTileCounts[1]; i16 < i12 + i15 * mapTileCounts[1] + i14; i16++) {
                    if (i16 < tileLayers[0].length && i16 >= 0) {
                        int i17 = i16 / mapTileCounts[1] * tileHeight;
                        int i18 = i16 % mapTileCounts[1] * tileWidth;
                        // Layer 0 lives only in the buffer. Upper-layer tiles are already in the
                        // buffer too, and are queued again here only when they carry a depth flag.
                        for (int i19 = 1; i19 < layerCount; i19++) {
                            int i20 = tileLayers[i19][i16] & 0x3f;
                            int i21 = tileLayers[i19][i16];
                            int i22;
                            // tiles flagged as raised are drawn again as sprites with a depth
                            switch (i22 = i21 == -1 ? -1 : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 14) ? 1
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 13) ? 2
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 12) ? 3
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 11) ? 4
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 10) ? 5
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 9) ? 6
                                    : Renderer.hasFlag(tileAttrs[i19][i21 & 0x3f], (byte) 8) ? 7 : 0) {
                                // Depth by flag: 14 gives a fixed 3000; 13 gives row y + 1032; 12
                                // to 8 give row y + 1000 + 16 * (k - 2), that is +16 to +80. For
                                // example, flag 11 (case 4) at y 64 gives 1096. Tiles with none of
                                // these flags hit continue and are not queued.
                                case 1:
                                    i21 = 3000;
                                    break;
                                case 2:
                                    i21 = i18 + 1000 + 32;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    i21 = i18 + 1000 + 16 * (i22 - 2);
                                    break;
                                default:
                                    continue;
                            }
                            // Tile sets are numbered Renderer.tileSetBase plus the layer, and the
                            // tile's top two bits are passed on as its transform.
                            Renderer.drawRegion(Renderer.tileSetBase + i19, i20, i17, i18, 0, 0, tileWidth, tileHeight, (byte) 0, (byte) (tileLayers[i19][i16] >> 6 & 3), i21);
                        }
                    }
                }
            }
            // Objects are drawn at their placed position plus the offset from objectTable.
            if (placedObjects != null) {
                for (int i3 = 0; i3 < placedObjects.length; i3++) {
                    short s1 = placedObjects[i3][0];
                    short s2 = placedObjects[i3][1];
                    short s3 = placedObjects[i3][2];
                    byte b1 = (byte) placedObjects[i3][3];
                    int objectIndex;
                    if ((objectIndex = findObjectIndex(s1)) != -1) {
                        short s4 = objectTable[objectIndex][3];
                        short s5 = objectTable[objectIndex][4];
                        short s6 = objectTable[objectIndex][1];
                        short s7 = objectTable[objectIndex][2];
                        // objectTable[2] picks the depth: -1 gives 2, behind nearly everything; 0
                        // gives y + 1000, sorted together with the raised tiles; 1 gives 3000, on
                        // top; any other value keeps the raw y.
                        short s8 = s3;
                        switch (s7) {
                            case -1:
                                s8 = 2;
                                break;
                            case 0:
                                s8 = (short) (s3 + 1000);
                                break;
                            case 1:
                                s8 = 3000;
                        }
                        // is is a 24-step bob of 1,2,3,2,1,0 pixels with each value held four
                        // ticks; is1 cycles frames 0,1,2 with each held two ticks. Adding i3 * 7
                        // to the frame counter keeps neighbouring objects out of step.
                        int[] is = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 0, 0, 0, 0};
                        int[] is1 = {0, 0, 1, 1, 2, 2};
                        int i8 = (GameView.frameCounter + i3 * 7);
                        // The cases match the row position found in objectTable, not the object
                        // id. Row 19 draws nothing.
                        switch (objectIndex) {
                            case 19:
                                break;
                            case 18:
                            case 28:
                            case 58:
                            case 63:
                                Renderer.drawImage(2, s6, s2 + s4, s3 + s5 + is[i8 % is.length], (byte) 2, (byte) 0, s8);
                                break;
                            case 65:
                                // For example, with i8 = 3, is1[3] = 1, so the 14-pixel frame is
                                // taken from source x 17.
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, is1[i8 % is1.length] * 17, 0, 14, 50, (byte) 2, b1, s8);
                                break;
                            case 66:
                                // (i8 % 8) >> 2 is 0 for ticks 0 to 3 and 1 for ticks 4 to 7, so
                                // the two 23-pixel frames swap every four ticks.
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, (i8 % 8 >> 2) * 23, 0, 23, 23, (byte) 2, b1, s8);
                                break;
                            case 67:
                                // (i8 % 16) >> 2 steps through four 15-pixel frames, each held
                                // four ticks.
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, (i8 % 16 >> 2) * 15, 0, 15, 30, (byte) 2, b1, s8);
                                break;
                            case 68: {
                                int[] is2 = {5, 16, 48, 69, 56, 37, 21};
                                int[] is3 = {8, 15, 13, 12, 4, 0, 13};
                                int[] is4 = {11, 11, 8, 7, 11, 8, 7};
                                int[] is5 = {8, 8, 11, 10, 8, 11, 10};
                                int[] is6 = {5, 16, 48, 69, 51, 37, 21};
                                int[] is7 = {8, 15, 13, 12, 4, 0, 3};
                                // i9 runs 0 to 6, changing every two ticks. Each table gives that
                                // frame's value for source x, source y, width, height and the draw
                                // offsets.
                                int i9 = i8 % 14 >> 1;
                                Renderer.drawRegion(2, s6, s2 + s4 + is6[i9], s3 + s5 + is7[i9], is2[i9], is3[i9], is4[i9], is5[i9], (byte) 2, b1, s8);
                                break;
                            }
                            case 44:
                                // The left half is drawn as stored and the right half is the same
                                // region mirrored with transform 1 and placed 68 pixels to the
                                // right; an animated piece is then laid over the middle.
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, 0, 0, 68, 73, (byte) 2, (byte) 0, s8);
                                Renderer.drawRegion(2, s6, s2 + s4 + 68, s3 + s5, 0, 0, 68, 73, (byte) 2, (byte) 1, s8);
                                switch (is1[i8 % is1.length]) {
                                    case 0:
                                        Renderer.drawRegion(2, s6, s2 + s4 + 39, s3 + s5 - 5, 68, 0, 58, 47, (byte) 2, (byte) 0, s8);
                                        break;
                                    case 1:
                                        Renderer.drawRegion(2, s6, s2 + s4 + 39, s3 + s5 - 5, 0, 73, 58, 47, (byte) 2, (byte) 0, s8);
                                        break;
                                    case 2:
                                        Renderer.drawRegion(2, s6, s2 + s4 + 39, s3 + s5 - 5, 63, 73, 58, 47, (byte) 2, (byte) 0, s8);
                                        break;
                                    default:
                                        Renderer.drawRegion(2, s6, s2 + s4 + 39, s3 + s5 - 5, 63, 73, 58, 47, (byte) 2, (byte) 0, s8);
                                        break;
                                }
                                break;
                            case 15:
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5 - 40, 0, 0, 21, 21, (byte) 2, b1, s8);
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, 22, 7, 23, 10, (byte) 2, b1, s8);
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5 - 10, is1[i8 % is1.length] * 20, 21, 19, 30, (byte) 2, b1, s8);
                                break;
                            case 8:
                            case 20:
                                // The image's width places a mirrored copy right next to the
                                // first, which makes a symmetric object twice as wide.
                                int i10 = Renderer.getImage(2, s6).getWidth();
                                Renderer.drawImage(2, s6, s2 + s4, s3 + s5, (byte) 2, b1, s8);
                                Renderer.drawImage(2, s6, s2 + s4 + i10, s3 + s5, (byte) 2, (byte) 1, s8);
                                break;
                            case 0:
                                // frameCounter % 24 >> 3 << 4 gives source x 0, 16 or 32, each
                                // held eight ticks.
                                Renderer.drawRegion(2, s6, s2 + s4, s3 + s5, GameView.frameCounter % 24 >> 3 << 4, 0, 16, 64, (byte) 2, b1, s8);
                                break;
                            default:
                                Renderer.drawImage(2, s6, s2 + s4, s3 + s5, (byte) 2, b1, s8);
                                break;
                        }
                    }
                }
            }
        int mapWidth = mapTileCounts[0] * tileWidth;
        int mapHeight = mapTileCounts[1] * tileHeight;
        // For a map narrower than the screen, for example 12 columns of 16 pixels (192 wide),
        // marginX is 64. snapToTarget then sets viewX to -64, so the bars cover x -64..-1 and
        // 192..255.
        int marginX = (screenWidth - mapWidth) / 2;
        int marginY = (screenHeight - mapHeight) / 2;
        // black bars around maps smaller than the screen
        if (marginX > 0) {
            Renderer.drawRect(viewX, viewY, marginX, screenHeight, true, (byte) 0, 0, 1111);
            Renderer.drawRect(viewX + mapWidth + marginX, viewY, marginX, screenHeight, true, (byte) 0, 0, 1111);
        }
        if (marginY > 0) {
            Renderer.drawRect(viewX, viewY, screenWidth, marginY, true, (byte) 0, 0, 1111);
            Renderer.drawRect(viewX, viewY + mapHeight + marginY, screenWidth, marginY, true, (byte) 0, 0, 1111);
        }
        // Scene 13 gets two more bars, placed at 360 - viewX.
        if (GameState.sceneId == 13) {
            Renderer.drawRect(360 - viewX, viewY, screenWidth, marginY, true, (byte) 0, 0, 1111);
            Renderer.drawRect(360 - viewX, viewY + mapHeight + marginY, screenWidth, marginY, true, (byte) 0, 0, 1111);
        }
        // The image is loaded the first time it is needed and then drawn at map origin every
        // frame.
        if (stageId == 51) {
            if (Renderer.getImage(1, 19) == null) {
                Renderer.loadImages(1, new String[]{"19"});
            }
            Renderer.drawImage(1, 19, 0, 0, (byte) 0, (byte) 0, 0);
        }
        if (GameState.sceneId == 0) {
            if (Renderer.getImage(1, 20) == null) {
                Renderer.loadImages(1, new String[]{"20"});
            }
            int width = Renderer.getImage(1, 20).getWidth();
            // In scene 0 the camera is forced back to (0, 100) on every frame.
            resetView(100);
            Renderer.drawImage(1, 20, 0, 90, (byte) 0, (byte) 0, 0);
            Renderer.drawImage(1, 20, width, 90, (byte) 0, (byte) 1, 0);
        }
        // Three 17-pixel frames that change every two ticks. The depth is hintY + 31, the bottom
        // row of the 32-pixel sprite, so the marker sorts by its foot.
        if (hintStage != -1 && stageId == hintStage) {
            Renderer.drawRegion(7, 2, hintX + 1, hintY, GameView.frameCounter % 6 / 2 * 17, 0, 17, 32, (byte) 2, (byte) 0, hintY + 31);
        }
        if (highlightScreen != -1 && GameState.sceneId == highlightScreen && Options.markersEnabled && iconKind != 0) {
            switch (iconKind) {
                case 1:
                    // This write to animFrame also moves the 100-frame window that
                    // drawTimingMarker and rollBlink use.
                    animFrame = GMIDlet.frameTick % 24 / 12;
                    Renderer.drawRegion(7, 10, iconX - 4, iconY + GMIDlet.frameTick % 6 / 3, 28 * animFrame, 0, 28, 17, (byte) 2, (byte) 0, 3000);
                    break;
                case 2:
                    int frame = GMIDlet.frameTick % 24 / 12;
                    Renderer.drawRegion(7, 11, iconX - 4, iconY + GMIDlet.frameTick % 6 / 3, 0, 23, 26, 13, (byte) 2, (byte) 0, 3000);
                    if (frame == 0) {
                        Renderer.drawRegion(7, 11, iconX - 1, iconY - 13, 0, 0, 17, 23, (byte) 2, (byte) 0, 3000);
                    } else {
                        Renderer.drawRegion(7, 11, iconX, iconY - 13, 26, 0, 20, 31, (byte) 2, (byte) 0, 3000);
                    }
            }
        }
        // Phases 4 to 6 share the flash and the dimming window; 5 and 6 add clouds, and 6 adds
        // falling sprites. Phases 3, 10 and 1 draw nothing here.
        switch (phase) {
            case 2:
                updateClouds();
                break;
            case 4:
                rollBlink();
                drawBlink();
                drawTimingMarker();
                break;
            case 5:
                rollBlink();
                drawBlink();
                updateClouds();
                drawTimingMarker();
                break;
            case 6: {
                rollBlink();
                drawBlink();
                updateClouds();
                drawTimingMarker();
                Object o3 = null;
                // The arrays exist only after setPhase(6), so the effect is skipped when they are
                // missing.
                if (bubbleFrame == null) {
                    System.out.println("error");
                    break;
                }
                // GameState.setAnimColor(2, 0) is called every 150 frames.
                if (GameView.frameCounter % 150 == 0) {
                    GameState.setAnimColor(2, 0);
                }
                for (int i2 = 0; i2 < bubbleFrame.length; i2++) {
                    int i3 = bubbleX[i2];
                    int i4 = bubbleY[i2];
                    Renderer.drawRegion(7, 3, i3, i4, 6 * bubbleFrame[i2], 0, 6, 12, (byte) 2, (byte) 1, 11000);
                    int i5;
                    int i6;
                    // A sprite lands when its next step would reach its limit; for example, y 100
                    // with step 15 and limit 110 lands, because 115 >= 110. Otherwise it moves
                    // down by the step and right by half of it: +15 and +7.
                    if (i4 + bubbleSize[i2] >= bubbleLimitY[i2]) {
                        int i7 = i4 + 3;
                        int i8 = i3 + 5;
                        int i9 = 16777215;
                        // small splash where the drop lands, then respawn it at the top
                        Renderer.drawRect(i8 + 3, i7 - 3, 1, 1, true, (byte) 0, i9, 11000);
                        Renderer.drawRect(i8 + 3, i7, 1, 1, true, (byte) 0, i9, 11000);
                        Renderer.drawArc(i8, i7 - 3, 4, 4, 180, 180, false, i9, 11000);
                        // A landed sprite restarts at the top of the view at viewX - screenWidth
                        // plus a random offset up to 480, with a new landing height.
                        i5 = viewX - screenWidth + Renderer.random(0, 480);
                        i6 = viewY;
                        bubbleLimitY[i2] = viewY + Renderer.random(0, 320);
                    } else {
                        i5 = i3 + bubbleSize[i2] / 2;
                        i6 = i4 + bubbleSize[i2];
                    }
                    bubbleX[i2] = i5;
                    bubbleY[i2] = i6;
                }
                break;
            }
            case 7:
                drawWalkers(true);
                break;
            case 9:
                drawWalkers(false);
                break;
            case 3:
                break;
            case 8:
                // frameCounter % 10 / 2 is 0 on two ticks out of every ten, so one overlay colour
                // flashes briefly within the other.
                Renderer.fillOverlay(viewX, viewY, GameView.frameCounter % 10 / 2 == 0 ? -2013265920 : -1879048192, 10500);
                break;
            case 12:
                Renderer.fillOverlay(viewX, viewY, -2006765308, 10500);
                break;
            case 13: {
                Object o3 = null;
                // The first frame after setPhase(13) allocates 20 bursts and scatters them from
                // their start edges by several random steps.
                if (burstStep == 0) {
                    int i2 = 0;
                    Object o4 = null;
                    burstPositions = new int[20][2];
                    burstSpeeds = new byte[20][2];
                    for (int i3 = 0; i3 < 20; i3++) {
                        burstSpeeds[i3][0] = 5;
                        burstSpeeds[i3][1] = 2;
                        resetBurst(i3);
                        burstPositions[i3][0] += 5 * Renderer.random(5, 20);
                        burstPositions[i3][1] += 2 * Renderer.random(5, 25);
                    }
                }
                for (int i2 = 0; i2 < 20; i2++) {
                    // Each burst drifts right by up to its x speed and down by at least 1 and up
                    // to its y speed every frame.
                    burstPositions[i2][0] += Renderer.random(0, burstSpeeds[i2][0]);
                    burstPositions[i2][1] += Renderer.random(1, burstSpeeds[i2][1]);
                    Renderer.drawRegion(7, 4, burstPositions[i2][0], burstPositions[i2][1], Renderer.randomIndex(7) * 6, 0, 6, 5, (byte) 0, (byte) 0, 5500);
                }
                for (int i2 = 0; i2 < 20; i2++) {
                    // A burst that passes 10 pixels beyond the right edge or the bottom of a 320
                    // by 240 view restarts at its edge.
                    if (burstPositions[i2][0] >= viewX + 320 + 10 || burstPositions[i2][1] >= viewY + 240) {
                        resetBurst(i2);
                    }
                }
                burstStep++;
                break;
            }
            case 10:
                break;
            case 14:
                updateRain(0);
                break;
            case 15:
                updateRain(1);
                break;
            case 1:
            default:
                break;
        }
        }
    }

    /**
     * Stores the phase and, for some phases, builds that effect's arrays around the current viewX
     * and viewY, so the camera should be placed first. Phases that allocate nothing keep whatever
     * arrays were built before.
     */
    static void setPhase(byte newPhase) {
        phase = newPhase;
        switch (newPhase) {
            case 1:
                // Clearing the counter makes the next updateClouds call generate fresh positions.
                frameCount = 0;
                cloudPositions = null;
                break;
            case 2: 
                Renderer.random(2, 5);
                Renderer.random(2, 5);
                Renderer.random(0, 240);
                Renderer.random(0, 240);
                Renderer.random(0, 240);
                break;
            case 3:
            case 4:
            case 5:
                break;
            case 6: 
                // 80 sprites start along the top of the view, spread across 480 pixels, with
                // landing heights up to 480 pixels lower.
                bubbleX = new int[80];
                bubbleY = new int[80];
                bubbleFrame = new int[80];
                bubbleSize = new int[80];
                bubbleLimitY = new int[80];
                for (int i = 0; i < 80; i++) {
                    bubbleX[i] = viewX - screenWidth + Renderer.random(0, 480);
                    bubbleY[i] = viewY;
                    bubbleFrame[i] = Renderer.random(0, 2);
                    bubbleSize[i] = Renderer.random(10, 20);
                    bubbleLimitY[i] = viewY + Renderer.random(0, 480);
                }
                break;
            case 8:
                break;
            case 7: 
                // 25 walkers are placed at random points across the whole map, not just the view.
                particleX = new int[25];
                particleY = new int[25];
                particleSizes = new int[25];
                particleStartX = new int[25];
                for (int i = 0; i < 25; i++) {
                    particleX[i] = Renderer.random(0, mapTileCounts[0] * tileHeight - tileHeight);
                    particleY[i] = Renderer.random(0, mapTileCounts[1] * tileHeight);
                    particleStartX[i] = viewX + Renderer.random(280, 300);
                }
                break;
            case 10:
                dropX = new int[200];
                dropY = new int[200];
                dropKind = new int[200];
                dropSpeed = new int[200];
                dropLimitY = new int[200];
                for (int i = 0; i < 200; i++) {
                    dropX[i] = viewX + Renderer.random(-150, 320);
                    dropY[i] = viewY + Renderer.random(-100, 380);
                    int b1 = Renderer.random(0, 13);
                    dropKind[i] = b1 <= 10 ? 0 : b1 % 10;
                    dropSpeed[i] = Renderer.random(-2, -2);
                    dropLimitY[i] = viewY + Renderer.random(-120, -200);
                }
                break;
            case 11: 
                particleX = new int[50];
                particleY = new int[50];
                particleSizes = new int[50];
                particleStartX = new int[50];
                for (int i = 0; i < 50; i++) {
                    particleX[i] = viewX + Renderer.random(-20, 250);
                    particleY[i] = viewY + Renderer.random(0, 330);
                    particleStartX[i] = viewX + Renderer.random(-10, -20);
                }
                break;
            case 13: 
                // A zero step and null arrays make the next phase 13 draw start the bursts over.
                burstStep = 0;
                burstPositions = null;
                burstSpeeds = null;
                break;
            case 12:
            case 9:
            default:
                break;
            case 14:
            case 15: 
                // Ten streaks with random x offsets, y offsets from -60 to 320 and lengths from 20
                // to 80.
                particles = new short[10][];
                for (int i = 0; i < particles.length; i++) {
                    particles[i] = new short[3];
                    particles[i][0] = (short) Renderer.random(0, 240);
                    particles[i][1] = (short) Renderer.random(-60, 320);
                    particles[i][2] = (short) Renderer.random(20, 80);
                }
        }
    }

    /**
     * Fills the view at depth 6497 and then draws each streak one depth above it. Mode 0 moves
     * streaks up 40 pixels per frame and mode 1 moves them down 40, recycling them at the far
     * edge.
     */
    private static void updateRain(int mode) {
        Renderer.drawRect(viewX, viewY, screenWidth, screenHeight, true, (byte) 0, 0, 6497);
        for (int i = 0; i < particles.length; i++) {
            short s1 = particles[i][0];
            short s2 = particles[i][1];
            short s3 = particles[i][2];
            Renderer.drawRect(viewX + s1, viewY + s2, 1, s3, true, (byte) 0, 16777215, 6498);
            particles[i][1] = (short) (s2 + (mode == 0 ? -40 : 40));
            // For example, y 10 and length 20: 10 - 40 + 20 = -10 < 0, so the streak has left the
            // top and restarts at y 320 with a new x and length, which overwrites the step just
            // written.
            if (mode == 0 && s2 - 40 + s3 < 0) {
                particles[i][0] = (short) Renderer.random(0, 240);
                particles[i][1] = 320;
                particles[i][2] = (short) Renderer.random(20, 80);
                continue;
            }
            // For example, y 300: 340 > 320, so it restarts at y equal to minus its new length,
            // just above the view.
            if (mode == 1 && s2 + 40 > 320) {
                particles[i][0] = (short) Renderer.random(0, 240);
                particles[i][2] = (short) Renderer.random(20, 80);
                particles[i][1] = (short) -particles[i][2];
            }
        }
    }

    /**
     * Always dims the view. When walk is true, each walker's x moves by -1, 0 or +1 and is stored
     * back, so the walkers wander over time; only those with x above 20 are drawn. Phase 9 passes
     * false and so gets only the dimming.
     */
    private static void drawWalkers(boolean walk) {
        Renderer.fillOverlay(viewX, viewY, -2013265920, 10500);
        if (walk) {
            for (int i = 0; i < particleSizes.length; i++) {
                int x = particleX[i] + Renderer.random(-1, 1);
                int y = particleY[i];
                if (x > 20) {
                    // frameCounter % 4 / 2 gives 0,0,1,1, which picks the sprite rectangle.
                    Renderer.drawSprite(7, 6, x, y, spriteRects[GameView.frameCounter % 4 / 2], (byte) 4, (byte) 0, 10600);
                }
                particleX[i] = x;
                particleY[i] = y;
            }
        }
    }

    /**
     * The first call after a reset builds five clouds. Each call then moves entries 0 and 1 right
     * and recycles them once they pass 10 pixels beyond a 320-wide view; nothing is drawn here.
     */
    private void updateClouds() {
        if (frameCount == 0) {
            byte b1 = 0;
            Object o1 = null;
            cloudPositions = new int[5][5];
            for (int i = 0; i < 5; i++) {
                cloudPositions[i][2] = 7; 
                cloudPositions[i][3] = 4; 
                resetCloud(i);
                // Clouds start off the left edge and are pushed right by 7 times a random count
                // from 3 to 25, and down by 4 times a random count from 2 to 25.
                cloudPositions[i][0] += cloudPositions[i][2] * Renderer.random(3, 25);
                cloudPositions[i][1] += cloudPositions[i][3] * Renderer.random(2, 25);
            }
        }
        // The step is Renderer.random(5, 5), the same range for both bounds.
        for (int i = 0; i < 2; i++) {
            cloudPositions[i][0] += Renderer.random(5, 5);
        }
        for (int i = 0; i < 2; i++) {
            if (cloudPositions[i][0] >= viewX + 320 + 10) {
                resetCloud(i);
            }
        }
        frameCount++;
    }

    /**
     * Dims the view on every frame except a short window in each 100-frame cycle: frames animFrame
     * - 1 to animFrame + 3, or up to animFrame + 5 while blinkCount is 4 or more. With animFrame 0
     * that is frames 0 to 3, since the remainder is never -1.
     */
    private static void drawTimingMarker() {
        int i1 = 3;
        if (blinkCount >= 4) {
            i1 = 5;
        }
        if (GameView.frameCounter % 100 >= animFrame - 1 && GameView.frameCounter % 100 <= animFrame + i1) {
            return;
        }
        Renderer.fillOverlay(viewX, viewY, 1996488704, 10500);
    }

    /**
     * Once per 100-frame cycle, on the frame equal to animFrame, starts a flash of 3 to 5 frames.
     */
    private static void rollBlink() {
        if (GameView.frameCounter % 100 == animFrame) {
            blinkCount = Renderer.random(3, 5);
        }
    }
    /**
     * Counts the flash down before drawing, then picks one of two overlays by parity. From 4 the
     * frames draw 3 (odd), 2, 1 and 0 (even), and after that the call returns at once until
     * rollBlink restarts it.
     */
    private static void drawBlink() {
        if (blinkCount == 0) {
            return;
        }
        if (blinkCount > 0) {
            blinkCount--;
        }
        if (blinkCount % 2 == 0) {
            Renderer.fillOverlay(viewX, viewY, -1140850689, 5000);
        }
        if (blinkCount % 2 != 0) {
            Renderer.fillOverlay(viewX, viewY, -1, 5000);
        }
    }

    /**
     * Places a cloud 130 to 450 pixels left of the view, at a random height within the view.
     */
    private static void resetCloud(int i) {
        int b1 = Renderer.random(0, 1);
        cloudPositions[i][0] = viewX - Renderer.random(0, 320) - 130;
        cloudPositions[i][1] = viewY + Renderer.random(0, 240);
    }

    /**
     * When random(0, 1) gives 0, the burst starts on the top edge: within 160 pixels right of
     * viewX and up to 30 pixels above it. Otherwise it starts on the left edge: up to 40 pixels
     * left and within 120 pixels below the top.
     */
    private static void resetBurst(int i) {
        int b1 = Renderer.random(0, 1);
        if (((byte) b1) == 0) {
            int i2 = Renderer.random(0, 160);
            int i3 = i2;
            burstPositions[i][0] = viewX + i3;
            burstPositions[i][1] = viewY - Renderer.random(0, 30);
            return;
        }
        burstPositions[i][0] = viewX - Renderer.random(0, 40);
        burstPositions[i][1] = viewY + Renderer.random(0, 120);
    }

    /**
     * All five values are cast to short, so anything outside the short range wraps.
     */
    static void addEvent(int kind, int x, int y, int arg, int arg2) {
        short[] event = new short[5];
        event[0] = (short) kind;
        event[1] = (short) x;
        event[2] = (short) y;
        event[3] = (short) arg;
        event[4] = (short) arg2;
        eventList.addElement(event);
    }

    /**
     * Only loads the images a help message needs, and for id 0 also sets GameView.overlayState to
     * 6. It adds no event; other ids do nothing.
     */
    static void queueHelpMessage(int id) {
        switch (id) {
            case 0: 
                GameView.overlayState = 6;
                Renderer.loadImages(1, new String[]{"0"});
                Renderer.loadImages(1, new String[]{"7"});
                break;
            case 2: 
                Renderer.loadImages(1, new String[]{"5"});
                break;
            case 3: 
                Renderer.loadImages(1, new String[]{"6"});
                Renderer.loadImages(8, new String[]{"18"});
                break;
            case 4: 
                Renderer.loadImages(1, new String[]{"22"});
                break;
        }
    }

    /**
     * Removes every event whose arg2 (slot 4) equals kind, releasing the help images once per
     * match. It then calls Renderer.finishEvent with the slot 0 kind of the last event removed and
     * clears pendingAction.
     */
    static void removeEventsOfType(int kind) {
        int size = eventList.size();
        short s1 = -1;
        int i2 = 1;
        // The walk runs backwards so removing an element does not shift the indices still to be
        // visited.
        for (int i = size - 1; i >= 0; i--) {
            short[] event = (short[]) eventList.elementAt(i);
            // If an earlier event shares the kind of one already removed, the finishing step below
            // is skipped. When nothing matches, s1 stays -1 and finishEvent(-1) still runs unless
            // some event has kind -1.
            if (event[0] == s1) {
                i2 = 0;
            }
            if (event[4] == kind) {
                Renderer.releaseImages(1, new String[]{"0", "7", "5", "6", "22"});
                Renderer.releaseImages(8, new String[]{"18"});
                eventList.removeElementAt(i);
                s1 = event[0];
            }
        }
        if (i2 != 0) {
            pendingAction = 0;
            Renderer.finishEvent(s1);
        }
    }

    /**
     * Kind 0 covers the whole view in black with image 0 above it; kind 4 draws image 22 as three
     * pieces around the event's x and y. Other kinds are kept in the list but not drawn here.
     */
    final void drawEvents() {
        int size = eventList.size();
        for (int i = 0; i < size; i++) {
            short[] event = (short[]) eventList.elementAt(i);
            switch (event[0]) {
                case 0: 
                    Renderer.drawRect(viewX, viewY, 320, 240, true, (byte) 0, 0, 9500);
                    Renderer.drawImage(1, 0, viewX + 100, viewY + 90, (byte) 0, (byte) 0, 10000);
                    break;
                case 4: 
                    // The width places the mirrored copy right next to the first piece.
                    int i2 = Renderer.getImage(1, 22).getWidth();
                    Renderer.drawRegion(1, 22, event[1] - 40, event[2] + 65, 0, 0, 120, 400, (byte) 0, (byte) 0, 3100);
                    Renderer.drawRegion(1, 22, event[1] - 40, event[2] + 65, 0, 0, 160, 400, (byte) 0, (byte) 0, 100);
                    Renderer.drawRegion(1, 22, event[1] - 40 + i2, event[2] + 65, 0, 0, 160, 400, (byte) 0, (byte) 1, 100);
                    break;
            }
        }
    }

    /**
     * Clears a fixed 320 by 240 area on the real screen, not the map view.
     */
    public static void clearScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
    }

    final void enableOverlay() {
        overlayEnabled = true;
    }

    /**
     * Draws this stage's label only after enableOverlay, with markers on and while
     * GameView.sceneState is 7. The text starts 10 pixels right of and 1 pixel below (x, y).
     */
    final void drawLabel(int x, int y) {
        if (!overlayEnabled) {
            return;
        }
        if (!Options.markersEnabled) {
            return;
        }
        if (GameView.sceneState != 7) {
            return;
        }
        int length = this.label.length();
        String text = this.label;
        int textY = y + 1;
        int textX = x + 10;
        // black outline
        Renderer.drawString(text, textX + 1, textY - 1, (byte) 0, 0, 10500);
        Renderer.drawString(text, textX + 1, textY + 1, (byte) 0, 0, 10500);
        Renderer.drawString(text, textX - 1, textY + 1, (byte) 0, 0, 10500);
        Renderer.drawString(text, textX - 1, textY - 1, (byte) 0, 0, 10500);
        // The width assumes every character is GameView.charWidth wide.
        int textWidth = length * GameView.charWidth;
        // the text is filled in three horizontal colour bands
        Renderer.setClip(textX, textY, textWidth, GameView.lineHeight / 3, 10500);
        Renderer.drawString(text, textX, textY, (byte) 0, 16316664, 10500);
        Renderer.setClip(textX, textY + GameView.lineHeight / 3, textWidth, GameView.lineHeight / 3, 10500);
        Renderer.drawString(text, textX, textY, (byte) 0, 10092543, 10500);
        Renderer.setClip(textX, textY + (GameView.lineHeight / 3 << 1), textWidth, GameView.lineHeight / 3, 10500);
        Renderer.drawString(text, textX, textY, (byte) 0, 39372, 10500);
        // The clip goes back to the whole view so later calls at this depth are not cut off.
        Renderer.setClip(viewX, viewY, screenWidth, screenHeight, 10500);
    }

    /**
     * Linear scan that returns the first row whose id matches, or -1 when there is none.
     */
    private static int findObjectIndex(int id) {
        for (int i = 0; i < objectTable.length; i++) {
            if (objectTable[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    public static void resetView(int y) {
        viewX = 0;
        viewY = y;
    }

    /**
     * Puts the target at the focus offset, then clamps the view to the map. For example, with a
     * 640-wide map and x 600: 600 - 160 = 440, clamped to 640 - 320 = 320. A map narrower than the
     * screen is centred instead, with a negative view x.
     */
    public final void snapToTarget(int x, int y) {
        viewX = (short) Math.max(viewX = (short) (x - focusOffsetX), 0);
        if (mapPixelWidth >= screenWidth) {
            viewX = (short) Math.min(viewX, mapPixelWidth - screenWidth);
        } else {
            viewX = (mapPixelWidth - screenWidth) / 2;
        }
        viewY = (short) Math.max(viewY = (short) (y - focusOffsetY), 0);
        if (mapPixelHeight >= screenHeight) {
            viewY = (short) Math.min(viewY, mapPixelHeight - screenHeight);
        } else {
            viewY = (mapPixelHeight - screenHeight) / 2;
        }
    }

    /**
     * Moves the camera by scrollSpeed per axis per call, and jumps the last bit once within range.
     * With speed 10 and a distance of 35, it moves 10, 10 and 10 pixels and then snaps the last 5.
     * It clamps the same way as snapToTarget, using the tile counts rather than the cached pixel
     * size.
     */
    public final void followTarget(int x, int y) {
        if (Math.abs(x - viewX - focusOffsetX) > scrollSpeed) {
            if (x - viewX - focusOffsetX >= scrollSpeed) {
                viewX += scrollSpeed;
            } else {
                viewX -= scrollSpeed;
            }
        } else {
            viewX = (short) (x - focusOffsetX);
        }
        viewX = (short) Math.max(viewX, 0);
        int i3;
        if ((i3 = mapTileCounts[0] * tileWidth) >= screenWidth) {
            viewX = (short) Math.min(viewX, i3 - screenWidth);
        } else {
            viewX = (i3 - screenWidth) / 2;
        }
        if (Math.abs(y - viewY - focusOffsetY) > scrollSpeed) {
            if (y - viewY - focusOffsetY >= scrollSpeed) {
                viewY += scrollSpeed;
            } else {
                viewY -= scrollSpeed;
            }
        } else {
            viewY = (short) (y - focusOffsetY);
        }
        viewY = (short) Math.max(viewY, 0);
        int i4;
        if ((i4 = mapTileCounts[1] * tileHeight) >= screenHeight) {
            viewY = (short) Math.min(viewY, i4 - screenHeight);
        } else {
            viewY = (i4 - screenHeight) / 2;
        }
        // Recomputes where the camera would settle for this target. Only when both axes are
        // already there is following switched off, and the listener runs once and is cleared.
        if (followingTarget) {
            int i5 = y;
            Object o1 = null;
            // where the view would settle for this target
            short s1 = (short) Math.max((short) (x - focusOffsetX), 0);
            int i7;
            int targetX;
            if ((i7 = mapTileCounts[0] * tileWidth) >= screenWidth) {
                targetX = (short) Math.min(s1, i7 - screenWidth);
            } else {
                targetX = (short) (i7 - screenWidth) / 2;
            }
            short s2 = (short) (i5 - focusOffsetY);
            int i9 = 0;
            short s3 = (short) Math.max(s2, 0);
            int i10;
            int targetY;
            if ((i10 = mapTileCounts[1] * tileHeight) > screenHeight) {
                targetY = (short) Math.min(s3, mapTileCounts[1] * tileHeight - screenHeight);
            } else {
                targetY = (i10 - screenHeight) / 2;
            }
            boolean pinnedX1 = viewX == targetX;
            boolean pinnedY1 = viewY == targetY;
            boolean pinnedBoth = pinnedX1 && pinnedY1;
            if (pinnedBoth) {
                followingTarget = false;
                if (arrivalListener != null) {
                    arrivalListener.runEntry(arrivalCode);
                    arrivalListener = null;
                }
            }
        }
    }

    /**
     * Replaces any earlier listener. It fires only from followTarget while followingTarget is
     * true, and this method does not set that flag.
     */
    public final void setArrivalListener(CommandScript listener, short code) {
        arrivalListener = listener;
        arrivalCode = code;
    }

    /**
     * Scenes 51 and 0 first restrict the point to x 64..288 and y 64..368. The point must then be
     * on the map, layer 0 must have a tile there, and every non-empty tile on any layer must carry
     * flag 15; empty upper layers do not block.
     */
    public final boolean canWalkTo(int x, int y) {
        if ((GameState.sceneId == 51 || GameState.sceneId == 0) && (x < 64 || x > 288 || y < 64 || y > 368)) {
            return false;
        }
        // The right bound leaves room for one whole tile, and y must be at least one tile height
        // minus one.
        if (x < 0 || x > mapTileCounts[0] * tileHeight - tileHeight || y < tileHeight - 1 || y >= mapTileCounts[1] * tileHeight) {
            return false;
        }
        for (int i = 0; i < layerCount; i++) {
            if (tileAt(x, y, i) == -1) {
                if (i == 0) {
                    return false;
                }
            } else {
                int i3 = i;
                int i4 = y;
                // flag 15 marks a walkable tile
                if (!(tileAt(x, i4, i3) == -1 ? false : Renderer.hasFlag(tileAttrs[i3][tileAt(x, i4, i3) & 0x3f], (byte) 15))) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Checks only the scene-specific boxes and the map bounds; unlike canWalkTo, it never looks at
     * tile flags.
     */
    public static boolean isInBounds(int x, int y) {
        if ((GameState.sceneId == 51) && (x < 0 || x > 328 || y < 30 || y > 368)) {
            return false;
        }
        if ((GameState.sceneId == 0) && (x < 60 || x > 234 || y < 30 || y > 368)) {
            return false;
        }
        
        if (x > 0 && x > mapTileCounts[0] * tileHeight - tileHeight && y < tileHeight - 1 && y > mapTileCounts[1] * tileHeight) {
            if (tileAt(x, y, 0) == -1 && tileAt(x, y, 1) == -1) {
                return true;
            }
        }
        if (x < 0 || x > mapTileCounts[0] * tileHeight - tileHeight || y < tileHeight - 1 || y > mapTileCounts[1] * tileHeight) {
            return false;
        }
        return true;
    }

    /**
     * Converts pixels to a column-major index: with 16-pixel tiles and 15 rows, (40, 70) is 2 * 15
     * + 4 = 34. An index or layer out of range returns -1, the same as an empty tile, and a stored
     * byte of 0xFF also reads as -1.
     */
    private static byte tileAt(int x, int y, int layer) {
        int index = x / tileWidth * mapTileCounts[1] + y / tileHeight;
        if (layer >= tileLayers.length) {
            return -1;
        }
        if (index < 0 || index >= tileLayers[layer].length) {
            return -1;
        }
        return (byte) tileLayers[layer][index];
    }

    /**
     * For example, -1 becomes 255; values from 0 to 127 pass through unchanged.
     */
    private static int toUnsigned(byte b1) {
        int i1;
        i1 = b1;
        if (b1 < 0) {
            i1 += 256;
        }
        return i1;
    }

    /**
     * Returns the index in placedObjects of the first object whose box intersects the rectangle
     * moved down by one pixel. The box is its placed position with size from objectTable slots 5
     * and 6, and objects with a zero width or height are ignored. Returns -1 when none matches or
     * no deck is loaded.
     */
    public final int findPlacedAt(int x, int y, int w, int h) {
        if (placedObjects == null) {
            return -1;
        }
        for (int i5 = 0; i5 < placedObjects.length; i5++) {
            short s1 = placedObjects[i5][0];
            int i6 = 0;
            int objectIndex;
            if ((objectIndex = findObjectIndex(s1)) != -1) {
                short s2 = objectTable[objectIndex][5];
                short s3 = objectTable[objectIndex][6];
                if (!(s2 != 0) || !(s3 != 0) || !Renderer.intersects(x, y + 1, w, h, placedObjects[i5][1], placedObjects[i5][2], s2, s3)) {
                    continue;
                }
                return i5;
            }
        }
        return -1;
    }

    /**
     * The clip limits drawing to the destination rectangle, and the whole buffer is offset so that
     * (srcX, srcY) lands on (destX, destY). The clip is then reset to the full screen.
     */
    private void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(mapBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Repaints an inclusive tile range into the buffer, wrapping buffer positions. For example,
     * column 25 at 16 pixels goes to 400 % 384 = 16. Layers are drawn in order into each cell, so
     * higher layers cover lower ones.
     */
    private void renderTiles(Graphics graphics, int startX, int startY, int endX, int endY) {
        int i8 = startY * tileHeight % bufferHeight;
        for (int i9 = startY; i9 <= endY; i9++) {
            int i10 = startX * tileWidth % bufferWidth;
            for (int i11 = startX; i11 <= endX; i11++) {
                for (int i12 = 0; i12 < layerCount; i12++) {
                    int i13;
                    byte a1;
                    // The tile is looked up by the pixel position of its top-left corner.
                    a1 = tileAt(i11 * tileWidth, i9 * tileHeight, i12);
                    i13 = a1;
                    int i14 = a1 & 0x3f;
                    int i15 = a1 >> 6 & 3;
                    if ((byte) i13 != -1) {
                        graphics.setClip(i10, i8, tileWidth, tileHeight);
                        // The tile id combines the set number and the index: (tileSetBase + layer)
                        // * 1000 + index.
                        Renderer.drawTile(graphics, (Renderer.tileSetBase + i12) * 1000 + i14, i10, i8, 0, 0, tileWidth, tileHeight, (byte) 0, i15);
                    } else {
                        if (i12 != 0) {
                            continue;
                        }
                        // empty base tile: black, with a background pattern in some scenes
                        graphics.setClip(i10, i8, tileWidth, tileHeight);
                        graphics.setColor(0);
                        graphics.fillRect(i10, i8, tileWidth, tileHeight);
                        if ((GameState.sceneId >= 0 && GameState.sceneId <= 20) || GameState.sceneId == 57 || GameState.sceneId == 67 || GameState.sceneId == 68 || (GameState.sceneId == 79 | GameState.sceneId == 78) || GameState.sceneId == 80) {
                            // The source offset is the buffer position modulo 64, so neighbouring
                            // cells take neighbouring parts of a 64-pixel pattern.
                            Renderer.drawTile(graphics, 9082, i10, i8, i10 % 64, i8 % 64, tileWidth, tileHeight, (byte) 0, 0);
                        }
                    }
                    // Each cell's clip is removed before the next layer or cell is drawn.
                    graphics.setClip(0, 0, bufferWidth, bufferHeight);
                }
                i10 += tileWidth;
                // Subtracting rather than using modulo is enough, because each step adds exactly
                // one tile.
                if (i10 >= bufferWidth) {
                    i10 -= bufferWidth;
                }
            }
            i8 += tileHeight;
            if (i8 >= bufferHeight) {
                i8 -= bufferHeight;
            }
        }
    }

    /**
     * Each entry is a short length and UTF-8 text of comma-separated stage numbers (the links), a
     * short length and UTF-8 label, then five bytes for tileInfo. Any exception is only logged,
     * leaving the entries read so far.
     */
    static void loadThumbnails(DataInputStream stream) {
        try {
            short count = stream.readShort();
            tileInfo = new byte[count][5];
            tileLabels = new String[count];
            tileLinks = new byte[count][];
            for (int i = 0; i < tileInfo.length; i++) {
                short linkLength = stream.readShort();
                byte[] linkBytes = new byte[linkLength];
                stream.readFully(linkBytes);
                String linkText = new String(linkBytes, "UTF-8");
                String[] parts = TextUtil.split(linkText, ",");
                tileLinks[i] = new byte[parts.length];
                for (int j = 0; j < parts.length; j++) {
                    tileLinks[i][j] = (byte) TextUtil.parseNumber(parts[j]);
                }
                short labelLength = stream.readShort();
                byte[] labelBytes = new byte[labelLength];
                stream.readFully(labelBytes);
                tileLabels[i] = new String(labelBytes, "UTF-8");
                tileInfo[i][0] = stream.readByte(); 
                tileInfo[i][1] = stream.readByte();
                tileInfo[i][2] = stream.readByte();
                tileInfo[i][3] = stream.readByte();
                tileInfo[i][4] = stream.readByte(); 
            }
        } catch (Exception e) {
            System.out.println("thumbnailData  error!");
            return;
        }
    }

    public static void drawZoneMap() {
        if (zoneGrid == null) {
            return;
        }
        Renderer.drawRect(viewX, viewY, screenWidth, screenHeight, true, (byte) 0, 3352094, 0);
        // The cooldown reaches zero on the first frame after a key press. It is then reset to 3,
        // so while pendingMove stays set the cursor keeps stepping every third frame, stopping at
        // the grid edges.
        if (pendingMove != 0) {
            if (moveCooldown > 0) moveCooldown--;
            if (moveCooldown <= 0) {
                switch (pendingMove) {
                    case 1:
                        cursorRow = (byte) (cursorRow > 0 ? cursorRow - 1 : cursorRow);
                        break;
                    case 2:
                        cursorRow = (byte) (cursorRow < zoneGrid.length - 1 ? cursorRow + 1 : cursorRow);
                        break;
                    case 3:
                        cursorCol = (byte) (cursorCol > 0 ? cursorCol - 1 : cursorCol);
                        break;
                    case 4:
                        cursorCol = (byte) (cursorCol < zoneGrid[0].length - 1 ? cursorCol + 1 : cursorCol);
                        break;
                }
                moveCooldown = 3;
            }
        }
        int i2 = viewX + zoneCenterX;
        int i3 = viewY + zoneCenterY;
        // Cells are 80 pixels apart. This is the grid origin that would put the cursor cell at the
        // screen centre point, and the origin eases towards it but stops once within 12 pixels.
        // For example, from 0 towards -100 it moves -12 for eight frames to -96 and stops 4 short.
        int i4 = i2 - cursorCol * 80;
        int i5 = i3 - cursorRow * 80;
        // scroll towards the cursor cell in steps of 12 pixels
        if (Math.abs(i4 - zoneViewX) > 12) {
            zoneViewX += (i4 > zoneViewX ? 12 : -12);
        }
        if (Math.abs(i5 - zoneViewY) > 12) {
            zoneViewY += (i5 > zoneViewY ? 12 : -12);
        }
        for (int i6 = 0; i6 < zoneGrid.length; i6++) {
            for (int i7 = 0; i7 < zoneGrid[i6].length; i7++) {
                if (zoneGrid[i6][i7] != -1) {
                    byte b1 = zoneGrid[i6][i7];
                    byte b2 = tileInfo[b1][0];
                    int i8 = zoneViewX + i7 * 80;
                    int i9 = zoneViewY + i6 * 80;
                    byte b3 = b1;
                    // 1: current stage, 2: linked to stage 0, 3: both
                    int i10 = 0;
                    if (b1 != -1) {
                        // The first link that decides sets the state. The 'both' case applies only
                        // when stageId is 0, because a single link must equal stageId and 0 at
                        // once.
                        for (int i11 = 0; i11 < tileLinks[b3].length; i11++) {
                            if (tileLinks[b3][i11] == stageId && tileLinks[b3][i11] == 0) {
                                i10 = 3;
                                break;
                            }
                            if (tileLinks[b3][i11] == stageId) {
                                i10 = 1;
                                break;
                            }
                            if (tileLinks[b3][i11] == 0) {
                                i10 = 2;
                                break;
                            }
                        }
                    }

                    int i11 = i10;
                    byte b4 = b1;
                    byte b5 = b2;
                    int i12 = i9;
                    int i13 = i8;
                    int i14 = colorPalette[0][0];
                    int i15 = colorPalette[0][1];
                    switch (i11) {
                        case 1:
                            i14 = colorPalette[1][0];
                            i15 = colorPalette[1][1];
                            if (GameView.frameCounter % 24 / 12 == 0) {
                                Renderer.drawRegion(7, 20, i13 - 12, i12 + 30 - 2, 0, 0, 25, 25, (byte) 2, (byte) 0, 2000);
                            }
                            break;
                        case 2:
                            i14 = colorPalette[2][0];
                            i15 = colorPalette[2][1];
                            Renderer.drawRegion(7, 20, i13 - 12, i12 + 30 - 2, 25, 0, 25, 25, (byte) 2, (byte) 0, 2000);
                            break;
                        case 3:
                            i14 = 5505157;
                            i15 = 13135356;
                            Renderer.drawRegion(7, 20, i13 - 25, i12 + 30 - 2, 0, 0, 50, 25, (byte) 2, (byte) 0, 2000);
                            break;
                    }

                    // The box grows 80 pixels per size step: 60 for step 0 and 140 for step 1. It
                    // always starts 30 pixels up and left of the cell centre, so larger boxes
                    // extend right and down.
                    int i16 = 60 + b5 * 60 + b5 * 20;
                    Renderer.drawRect(i13 - 30, i12 - 30, i16, i16, true, (byte) 0, i14, 1000);
                    Renderer.drawRect(i13 - 30, i12 - 30, i16, i16, false, (byte) 0, i15, 1000);
                    String s1 = tileLabels[b4];
                    int i17 = i12 - 10;
                    int i18 = i13;
                    Object o1 = null;
                    // The label is split by GameView.splitText with a limit of 3, and its lines
                    // are drawn 20 pixels apart starting 10 pixels above the cell centre.
                    String[] ss = GameView.splitText(s1, 3);
                    for (int i19 = 0; i19 < ss.length; i19++) {
                        Renderer.drawString(ss[i19], i18, i17 + i19 * 20, (byte) 4, i15, 1000);
                    }

                    byte b6 = b4;
                    int i19 = i12;
                    int i20 = i13;
                    // Each flagged side gets an arrow 40 pixels from the centre: vertical ones
                    // above and below, horizontal ones left and right.
                    if (tileInfo[b6][1] == 1) {
                        drawArrow(i20, i19 - 30 - 10, 1);
                    }
                    if (tileInfo[b6][2] == 1) {
                        drawArrow(i20, i19 + 30 + 10, 1);
                    }
                    if (tileInfo[b6][3] == 1) {
                        drawArrow(i20 - 30 - 10, i19, 0);
                    }
                    if (tileInfo[b6][4] == 1) {
                        drawArrow(i20 + 30 + 10, i19, 0);
                    }
                }
            }
        }

        // Zone 1 draws connector lines between fixed cells, using grid offsets in multiples of 80.
        switch (zoneId) {
            case 1:
                drawLine(zoneViewX + 240, zoneViewY + 80 + 30, zoneViewX + 240, zoneViewY + 240 - 30);
                drawLine(zoneViewX + 160, zoneViewY + 160 + 30, zoneViewX + 240 - 30, zoneViewY + 240);
                drawLine(zoneViewX + 320, zoneViewY + 160 + 30, zoneViewX + 240 + 30, zoneViewY + 240);
                drawLine(zoneViewX + 240 + 30, zoneViewY + 320 + 30, zoneViewX + 320, zoneViewY + 480 - 30);
                break;
        }
        // A fixed header with the zone name, and a footer legend with swatches in colorPalette[1]
        // and [2] and their markers, so the legend matches the cell colours.
        Renderer.drawRect(viewX, viewY, screenWidth, 27, true, (byte) 0, 5203829, 3000);
        Renderer.drawRect(viewX, viewY, screenWidth, 27, false, (byte) 0, 0, 3000);
        Renderer.drawString(zoneName, viewX + screenWidth / 2, viewY + 12, (byte) 4, 16777157, 3000);
        Renderer.drawRect(viewX, viewY + screenHeight, screenWidth, 65, true, (byte) 2, 5203829, 3000);
        Renderer.drawRect(viewX, viewY + screenHeight, screenWidth, 65, false, (byte) 2, 0, 3000);
        Renderer.drawRect(viewX + 5, viewY + screenHeight - 60, 35, 35, true, (byte) 0, colorPalette[1][0], 3000);
        Renderer.drawRect(viewX + 5, viewY + screenHeight - 60, 35, 35, false, (byte) 0, colorPalette[1][1], 3000);
        Renderer.drawRegion(7, 20, viewX + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 0, 0, 25, 25, (byte) 2, (byte) 0, 3000);
        Renderer.drawRegion(7, 20, viewX + 45, viewY + screenHeight - 60 + 17 + 6, 0, 25, 50, 12, (byte) 2, (byte) 0, 3000);
        Renderer.drawRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, true, (byte) 0, colorPalette[2][0], 3000);
        Renderer.drawRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - 60, 35, 35, false, (byte) 0, colorPalette[2][1], 3000);
        Renderer.drawRegion(7, 20, viewX + screenWidth / 2 + 5 + 17 - 12, viewY + screenHeight - 60 + 17 + 12, 25, 0, 25, 25, (byte) 2, (byte) 0, 3000);
        Renderer.drawRegion(7, 20, viewX + screenWidth / 2 + 45, viewY + screenHeight - 60 + 17 + 6, 0, 37, 50, 12, (byte) 2, (byte) 0, 3000);
        Renderer.drawString("上下左右键查看", viewX + screenWidth / 2, viewY + screenHeight - 13, (byte) 4, 16777215, 3000);
    }

    /**
     * Draws a 16-pixel line centred on (x, y) with a line of a second colour on each side; dir 0
     * is horizontal and dir 1 vertical.
     */
    private static void drawArrow(int x, int y, int dir) {
        switch (dir) {
            case 0:
                Renderer.strokeLine(x - 8, y, x + 8, y, 16768922, 0, 1000);
                Renderer.strokeLine(x - 8, y + 1, x + 8, y + 1, 5652787, 0, 1000);
                Renderer.strokeLine(x - 8, y - 1, x + 8, y - 1, 5652787, 0, 1000);
                break;
            case 1:
                Renderer.strokeLine(x, y - 8, x, y + 8, 16768922, 0, 1000);
                Renderer.strokeLine(x + 1, y - 8, x + 1, y + 8, 5652787, 0, 1000);
                Renderer.strokeLine(x - 1, y - 8, x - 1, y + 8, 5652787, 0, 1000);
                break;
        }
    }

    /**
     * The zone id comes from unlockCost. Each grid holds thumbnail indices, or -1 for an empty
     * cell, and ids without a grid leave zoneGrid null, so drawZoneMap draws nothing. The cursor
     * starts on a cell linked to the current stage, and the origin is placed at once, without
     * easing.
     */
    public static void loadZone() {
        zoneGrid = null;
        switch (zoneId = (byte) unlockCost) {
            case 1:
                zoneGrid = new byte[][]{{-1, -1, -1, 19, -1, -1},
                        {17, 16, 15, 18, -1, -1},
                        {-1, -1, 14, -1, 12, 13},
                        {-1, 10, -1, 11, -1, -1},
                        {-1, 9, 8, 5, 6, 7},
                        {-1, -1, -1, 4, -1, -1},
                        {-1, -1, 3, 1, 2, -1},
                        {-1, -1, -1, 0, -1, -1},
                };
                zoneName = "仙    宫";
                break;
            case 2:
                zoneGrid = new byte[][]{
                        {26, -1, -1},
                        {25, -1, -1},
                        {24, 23, 27},
                        {-1, 21, 22},
                        {-1, 20, -1},
                };
                zoneName = "妖    界";
                break;
            case 3:
                zoneGrid = new byte[][]{
                        {32, -1, -1},
                        {31, -1, -1},
                        {30, 29, 28},
                };
                zoneName = "西  瑶  池";
                break;
            case 4:
                zoneGrid = new byte[][]{
                        {-1, -1, 42},
                        {46, -1, 41},
                        {45, -1, 40},
                        {44, -1, 39},
                        {43, 37, 38},
                };
                zoneName = "镇  妖  塔";
                break;
            case 5:
                zoneGrid = new byte[][]{
                        {-1, 36, -1},
                        {-1, 35, -1},
                        {-1, 34, -1},
                        {-1, 33, -1},
                };
                zoneName = "古 域 炎 洞";
                break;
            case 6:
                zoneGrid = new byte[][]{
                        {-1, 54, -1},
                        {-1, 53, -1},
                        {-1, 52, 51},
                        {-1, 49, 50},
                };
                zoneName = "修 灵 地";
                break;
        }
        cursorCol = 0;
        cursorRow = 0;
        zoneViewX = 0;
        zoneViewY = 0;
        zoneCenterX = screenWidth / 2;
        zoneCenterY = screenHeight / 2 - 30;
        if (zoneGrid != null) {
            // start with the cursor on the cell that links to the current stage
            for (int i1 = 0; i1 < zoneGrid.length; i1++) {
                for (int i2 = 0; i2 < zoneGrid[i1].length; i2++) {
                    byte b1;
                    if ((b1 = zoneGrid[i1][i2]) != -1) {
                        // The scan goes row by row and never stops early, so if several cells link
                        // to the stage, the last one found wins.
                        for (int i3 = 0; i3 < tileLinks[b1].length; i3++) {
                            if (tileLinks[b1][i3] == stageId) {
                                cursorRow = (byte) i1;
                                cursorCol = (byte) i2;
                            }
                        }
                    }
                }
            }
            // The origin is set straight to the target, so the first drawZoneMap frame shows the
            // cursor cell already centred.
            int i1 = viewX + zoneCenterX;
            int i2 = viewY + zoneCenterY;
            zoneViewX = i1 - cursorCol * 80;
            zoneViewY = i2 - cursorRow * 80;
        }
    }

    /**
     * Keys -1 to -4 set a repeating move and let it act on the next draw. Key -7 schedules scene
     * 11 with state 7 on the game's screen. Other keys are ignored.
     */
    public static void handleKey(int key) {
        switch (key) {
            case -7:
                GameState.screen.scheduleScene((byte) 11, (byte) 7);
                break;
            case -4:
                pendingMove = 4;
                moveCooldown = 1;
                return;
            case -3:
                pendingMove = 3;
                moveCooldown = 1;
                return;
            case -2:
                pendingMove = 2;
                moveCooldown = 1;
                return;
            case -1:
                pendingMove = 1;
                moveCooldown = 1;
                return;
                default: break;
        }
    }

    /**
     * Ends the repeat that handleKey started. The cursor stays where it is.
     */
    static void clearPendingMove() {
        pendingMove = 0;
    }


    /**
     * All connector lines share one colour and style value at depth 1000.
     */
    private static void drawLine(int x1, int y1, int x2, int y2) {
        Renderer.strokeLine(x1, y1, x2, y2, 4124961, 1, 1000);
    }

}
