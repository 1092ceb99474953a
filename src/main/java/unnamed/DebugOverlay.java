/*
 * Queues debug drawing into SpriteRenderer each frame and keeps a static log of free-memory
 * readings. renderDebug checks the toggleEnabled flags to add memory figures, NPC index labels or
 * a map grid, the last two only when GameCanvas.screenState is 7. recordMemory and logMemoryDelta
 * share the two-slot memorySnapshots array: a call with b false sets the baseline, and later calls
 * subtract current free memory from it and append a label/delta pair to log.
 */
package unnamed;

import java.util.Vector;

public final class DebugOverlay {
    private DatabaseReaders owner;
    private Camera map;
    private int frameCount;
    private int screenHeight;
    private String[] menuTitles;
    private int[] counters;
    private boolean showMemory;
    private boolean showSpriteIds;
    private boolean showGrid;
    private int fontSize;
    private String[] toggleNames;
    private String[] toggleDescriptions;
    boolean[] toggleEnabled;
    private int lineSpacing;
    private static Vector log;
    private static long[] memorySnapshots;

    public DebugOverlay(final DatabaseReaders owner) {
        this.screenHeight = GameCanvas.defaultFont.getHeight();
        this.menuTitles = new String[] { "\u811a\u672c\u4e8b\u4ef6", "\u8bbe\u7f6e\u5173\u5361", "\u5730\u56fe\u5c5e\u6027", "\u7cbe\u7075\u5c5e\u6027", "\u7cfb\u7edf\u4fe1\u606f", "\u5e38\u7528\u529f\u80fd", "\u589e\u52a0\u91d1\u94b1", "\u589e\u52a0\u7ecf\u9a8c", "\u66f4\u6539\u79fb\u901f", "\u5185\u5b58\u76d1\u63a7" };
        this.counters = new int[] { 0, 0, 0 };
        this.showMemory = true;
        this.showSpriteIds = true;
        this.showGrid = true;
        this.fontSize = 14;
        this.toggleNames = new String[] { "\u5185\u5b58\u76d1\u89c6", "\u7cbe\u7075\u6807\u8bb0", "\u6e38\u620f\u901f\u5ea6", "\u5730\u56fe\u7f51\u683c", "\u89e6\u96f7\u5f00\u5173" };
        this.toggleDescriptions = new String[] { "\u6253\u5370\u5185\u5b58\u4f7f\u7528\u60c5\u51b5\u548c\u7ed8\u56fe\u6b21\u6570", "\u5728\u6bcf\u4e2a\u7cbe\u7075\u8eab\u4e0a\u6807\u8bb0\u51fa\u7cbe\u7075\u7684ID", "\u53ef\u4ee5\u63091\uff0c3\u952e\u6539\u53d8\u6e38\u620f\u901f\u5ea6", "\u663e\u793a\u5730\u56fe\u7f51\u683c", "\u5173\u95ed/\u5f00\u542f\u5730\u56fe\u4e0a\u7684\u660e\u96f7" };
        // Java starts every flag false, so renderDebug draws nothing until one is set.
        this.toggleEnabled = new boolean[this.toggleNames.length];
        this.lineSpacing = 8;
        this.owner = owner;
        this.map = DatabaseReaders.mapView;
    }
    
    public final void renderDebug(final int n, final int n2, final int n3) {
        // Counted first so the NPC label colour, picked by frameCount % 4 < 2, switches every two
        // calls.
        ++this.frameCount;
        if (this.toggleEnabled[0]) {
            SpriteRenderer.addText("总内存: " + Runtime.getRuntime().totalMemory(), n + 5, n2 + 10, (byte)0, 16711680, 30000);
            SpriteRenderer.addText("剩余内存: " + Runtime.getRuntime().freeMemory(), n + 5, n2 + 30, (byte)0, 16711680, 30000);
            SpriteRenderer.addText("绘图次数: " + SpriteRenderer.queueCount, n + 5, n2 + 50, (byte)0, 16711680, 30000);
        }
        // The null check skips frames before NPCs exist; each label is the NPC's array index,
        // drawn 4 pixels right of its screen position.
        if (this.toggleEnabled[1] && DatabaseReaders.npcs != null && GameCanvas.screenState == 7) {
            for (int i = 0; i < DatabaseReaders.npcs.length; ++i) {
                SpriteRenderer.addOutlinedText("" + i, DatabaseReaders.npcs[i].screenX + 4, DatabaseReaders.npcs[i].screenY, (byte)2, 0, ((this.frameCount % 4 < 2) ? 16711680 : 16777113), 30000);
            }
        }
        if (this.toggleEnabled[3] && GameCanvas.screenState == 7) {
            this.drawGrid(30);
        }
    }
    
    /**
     * Draws an unfilled one-tile rectangle at every second column and row; neighbouring outlines
     * share edges, so every tile boundary is covered. With mapSize[0] of 10, columns 0, 2, 4, 6
     * and 8 give five rectangles spanning 0 to 10 tiles.
     */
    private void drawGrid(final int n) {
        for (int i = 0; i < Camera.mapSize[0]; i += 2) {
            SpriteRenderer.addRect(Camera.tileWidth * i, 0, Camera.tileWidth, Camera.mapSize[1] * Camera.tileHeight, false, (byte)0, 255, 30);
        }
        for (int j = 0; j < Camera.mapSize[1]; j += 2) {
            SpriteRenderer.addRect(0, Camera.tileHeight * j, Camera.mapSize[0] * Camera.tileWidth, Camera.tileHeight, false, (byte)0, 255, 30);
        }
    }
    
    public final void onUpdate(final int n) {
    }
    
    /**
     * gc and yield run before reading so collectable garbage is not counted. With b false the
     * reading becomes the baseline; with b true the baseline minus it is logged, so 500000 then
     * 420000 logs 80000.
     */
    static void recordMemory(final String s, final boolean b) {
        System.gc();
        Thread.yield();
        final long freeMemory = GMIDlet.runtime.freeMemory();
        DebugOverlay.memorySnapshots[b ? 1 : 0] = freeMemory;
        if (b) {
            DebugOverlay.log.addElement(new String[] { s, "" + (DebugOverlay.memorySnapshots[0] - DebugOverlay.memorySnapshots[1]) });
        }
    }
    
    /**
     * Measures against the slot 0 baseline without replacing it, so several starred deltas can
     * follow one baseline; before any baseline the slot is 0 and the delta is negative.
     */
    static void logMemoryDelta(final String s) {
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        final long n = DebugOverlay.memorySnapshots[0] - freeMemory;
        DebugOverlay.log.addElement(new String[] { "*" + s, "" + n });
    }
    
    static {
        short[] levelThresholds = new short[] { 30, 45, 60, 90, 120, 300, 500, 1000 };
        DebugOverlay.log = new Vector();
        DebugOverlay.memorySnapshots = new long[2];
    }
}
