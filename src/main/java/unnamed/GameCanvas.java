/*
 * Runs a 240 by 320 full-screen game as a state machine. Each paint call lets the screen chosen by
 * screenState queue sprites and text with SpriteRenderer, adds the dialog overlay chosen by
 * dialogMode on top, and then flushes everything with SpriteRenderer.renderAll. keyPressed folds
 * number keys onto direction codes, handles the pause screen first, then any open overlay, and
 * only when neither takes the key passes it to the current screen's handler. setState shifts a
 * two-step screen history and clears the per-screen timers, which many screens use to count frames
 * from zero. The show* methods fill static overlay data before they switch dialogMode, and the
 * purchase callbacks apply rewards and pick the next screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance is expected: the constructor stores itself in the static instance field.
 * Almost all screen, dialog and timer state is static, so other classes read and change it
 * directly between frames.
 */
public final class GameCanvas extends Canvas {
    static boolean paused = false;
    /**
     * Small system font. paint sets it on the Graphics every frame, and the static block derives
     * fontHeight and charWidth from it, so every layout that uses those two values assumes this
     * font.
     */
    protected static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight;
    public static int charWidth;
    /**
     * Current screen id, which both paint and keyPressed switch on. The negative values cover the
     * startup splashes, the sound prompt and a loading screen, and 9 is the pause screen. Changes
     * normally go through setState so that history and timers stay in step.
     */
    static byte screenState;
    /**
     * The two prior screens, shifted by setState. The purchase callbacks read previousState to
     * decide where to return, which is why the shift is skipped when leaving screen 54.
     */
    static byte previousState;
    static byte olderState;
    /**
     * Read only by screen 107, when its stateTimer is 1; value 0 opens the shop through
     * BattleState.enterShop.
     */
    static byte choice;
    /**
     * Debug overlay that is rendered at the start of every paint and is given every key release.
     */
    private DebugOverlay input;
    /**
     * Frames spent in the current screen, zeroed by setState. Some screens reuse it: on the title
     * screen (2) it is the menu cursor, and in the stage gallery (115) it is the index of the
     * stage shown.
     */
    private static int stateTimer;
    /**
     * Raised once per paint and not reset in this class. Blinking text and looping animations take
     * it modulo a small period.
     */
    static int tickCount;
    /**
     * Game model and scene renderer. Gameplay screens update and paint through it, and most
     * loading work is handed to it with scheduleTimerTask and scheduleAction.
     */
    DatabaseReaders game;
    static GameCanvas instance;
    /**
     * Drawn by screens 24 and 99; screen 99 also sends its keys to intro.handleKey.
     */
    PayPoint intro;
    /**
     * Graphics passed to the current paint call; it is only meaningful while paint is running.
     */
    private static Graphics graphics;
    private static boolean loaded;
    /**
     * Set by any key press that no overlay took, cleared by any key release.
     */
    static boolean keyHeld;
    /**
     * Set when -5 or -6 reaches the screen handlers. It is cleared on key release, by setState,
     * and when the pause screen is left.
     */
    public static boolean softKeyHeld;
    /**
     * Splash picture, loaded lazily by drawSplash and dropped when its splash ends so that the
     * next splash loads its own file.
     */
    private Image spriteImage;
    /**
     * Row of the title menu strip for each cursor position; each row is 20 pixels high. Its
     * length, 8, is also the number of title entries used for left/right wraparound.
     */
    private byte[] frameMap = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Parallel to stageDescriptions and filled outside this class. Screen 115 indexes both with
     * stateTimer and cycles through their length.
     */
    static String[] stageNames;
    static String[] stageDescriptions;
    /**
     * Frame counter of the stage gallery. It counts 51 frames per stage, and twice its value is
     * the width of the red progress bar, up to about 100 pixels.
     */
    private byte scrollOffset;
    /**
     * Loading tips filled outside this class; drawLoading picks one at random on the first frame
     * of each loading screen.
     */
    static String[] tips;
    private String currentTip;
    /**
     * Frames spent in the current loading screen. Because setState zeroes it, drawLoading picks a
     * fresh tip whenever the screen changes.
     */
    private static int tipTimer;
    /**
     * Frames spent in screen 0, which waits for at least 30 of them before moving on.
     */
    private static int introTimer;
    /**
     * Edge length of the square cells used by the transitions of screens 13 and 14.
     */
    private static byte tileSize;
    /**
     * Progress of the screen 13 reveal. It rises by two on each drawn frame and returns to 0 when
     * the reveal ends.
     */
    private static byte transitionStep;
    /**
     * Pattern, from 0 to 2, picked at random on the first frame of screen 13 or screen 14.
     */
    private static int transitionStyle;
    /**
     * Frame counters for slideInBackground and slideOutBackground. Each goes back to 0 when its
     * slide reports completion, so the next slide starts fresh.
     */
    private static int slideInStep;
    private static int slideOutStep;
    /**
     * Overlay drawn over any screen except the pause screen: 1 and 9 are sliding banners fed from
     * dialogQueue, 2 and 10 typed talk boxes, 3 scrolling text, 4 a menu, 7 an icon box, 8 paged
     * text, and 0 none. While it is non-zero, key presses go to the overlay instead of the screen
     * handlers.
     */
    static byte dialogMode;
    static boolean shown;
    /**
     * Height of the mode 7 box. showDialog starts it at 11, paint grows it 5 pixels a frame up to
     * 144, and keys are ignored until it gets there.
     */
    private static int dialogHeight;
    /**
     * Chooses image 6, 7 or 8 of pack 5 for the mode 7 box, so it must be 0, 1 or 2.
     */
    private static int dialogIcon;
    private static String dialogText;
    /**
     * Text of the mode 7 box, split into lines of 9 characters.
     */
    private static String[] dialogLines;
    /**
     * Index into slideOffsets shared by the banner and paged overlays. It advances one step a
     * frame, holds at 3 (offset 0) until a key moves it to 4, then runs on to 8, the array length,
     * where the overlay ends or takes the next queued line.
     */
    private static byte dialogStep;
    /**
     * One pair of char arrays per line or page, filled by BattleState.splitColorMarkup. Each call
     * to queueDialog or showPagedText replaces the whole array.
     */
    private static char[][][] dialogPages;
    /**
     * Banner lines waiting for modes 1 and 9. Only the head is drawn, and it is removed once its
     * slide-out ends. queueDialog appends, so several calls stack up.
     */
    private static Vector dialogQueue;
    /**
     * Horizontal offset of the panel for each dialogStep: it enters from the right in three steps,
     * rests at index 3 with offset 0, then leaves to the left in four steps.
     */
    private int[] slideOffsets = {120, 60, 30, 0, -30, -60, -120, -240};
    private static String lastDialogText;
    /**
     * Intro clock. setStartTick gives both fields the same count, each playIntroFrame call lowers
     * remainingTicks by one, and startTick - remainingTicks is the number of ticks elapsed.
     */
    private static int startTick;
    private static int remainingTicks;
    /**
     * Intro frame numbers at which each stage of the title animation starts. One frame lasts three
     * ticks, and endFrame is the last frame.
     */
    private int cloudStart = 10;
    private int treeStart = 13;
    private int fadeStart = 32;
    private int dropStart = 13;
    private int riseStart = 26;
    private int endFrame = 35;
    /**
     * Region and frame tables handed to SpriteRenderer.addFrameSet for the two framed sprites of
     * the intro.
     */
    private static byte[][] bannerSprites;
    private static byte[][] bannerFrames;
    private static byte[][] wordSprites;
    private static byte[][] wordFrames;
    /**
     * Intro particles, held as 200 entries in parallel arrays. They are created on the intro's
     * frame 0, and updateParticles moves and draws them.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleKind;
    private static int[] particleDX;
    private static int[] particleDY;
    /**
     * State of the mode 3 scroll. textScroll counts frames, each worth 2 pixels of scroll;
     * textScrollEnd is the frame at which the skip label appears; scrollLines holds lines of 10
     * characters.
     */
    private static int textScroll;
    private static int textScrollEnd;
    private static String[] scrollLines;
    /**
     * Set once the scroll passes textScrollEnd. Until then the -6 key cannot close the scroll.
     */
    private static boolean skipVisible;
    /**
     * Characters per row in the talk boxes. cellSize * textColumns, 12 * 2 = 24, is the number of
     * characters shown on one page.
     */
    static byte cellSize;
    private static byte textColumns;
    /**
     * Two char arrays from BattleState.splitColorMarkup. The length of the first one is used as
     * the text length when paging.
     */
    private static char[][] typedText;
    /**
     * textStart is the index of the first character on the visible page, and textCoords is the
     * count of characters typed so far. textCoords grows by one a frame up to the end of the page.
     */
    private static int textStart;
    private static int textCoords;
    /**
     * Portrait 1 to 3 of pack 5 for the mode 2 box; any other value draws no portrait.
     */
    private static int characterId;
    /**
     * Value 0 puts the portrait at the left and the name and frame plate at the right; any other
     * value swaps the sides.
     */
    private static int portraitSide;
    /**
     * The literal string "null" means that no speaker name is drawn.
     */
    private static String speakerName;
    /**
     * Set by handleAdvanceKey and consumed by the next paint of mode 2 or 10, so at most one page
     * action happens per frame.
     */
    private static boolean advancePressed;
    /**
     * Counts the frames on which the bubble could appear, so that the speech bubble is drawn on
     * every second one.
     */
    private static int portraitTick;
    /**
     * Cursor of the mode 4 menu. Callers read it after the menu closes, and -1 means the menu was
     * cancelled.
     */
    static int menuSelection;
    private static String menuTitle;
    private static String[] menuItems;
    private static boolean menuCancellable;
    /**
     * Screen to return to when the pause screen (9) is left.
     */
    private byte savedState;

    /**
     * Touch areas as {x, y, width, height} in screen pixels. pointerPressed turns a hit on entry i
     * into the key code chosen for i.
     */
    private int[][] touchRegions = {
        {123, 7, 42, 15},
        {19, 8, 50, 14},
        {0, 280, 40, 40},
        {200, 280, 40, 40},
        {100, 280, 40, 40},
    };

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // Computed once from defaultFont; layouts read these values instead of asking the font
        // each frame.
        fontHeight = defaultFont.getHeight();
        charWidth = defaultFont.charWidth('字');
        // Startup begins at the first splash (-5). The history fields start with the same value,
        // so early reads of previousState see that splash id.
        screenState = -5;
        previousState = -5;
        olderState = -5;
        stateTimer = 0;
        tickCount = 0;
        loaded = false;
        softKeyHeld = false;
        tileSize = 24;
        slideInStep = 0;
        slideOutStep = 0;
        shown = false;
        dialogQueue = new Vector();
        bannerSprites = new byte[][]{{0, 0, 9, 13}, {0, 13, 5, 5}, {10, 0, 16, 16}};
        bannerFrames = new byte[][]{{0, 5, 0, 5, 1, 0, 0, 0, 0}, {0, 16, 0, 16, 2, 0, 0, 0, 0}, {0, 9, 0, 13, 0, 0, 0, 0, 0}};
        wordSprites = new byte[][]{{0, 0, 77, 111}, {4, 111, 57, 63}, {62, -125, 69, 29}, {107, -96, 24, 14}, {77, 0, 54, 86},
                {74, 86, 57, 45}};
        wordFrames = new byte[][]{{0, -116, 0, -81, 1, 69, 0, 14, 0, 2, 0, 31, 71, 0, 0, 63, 64, 0, 0},
                {0, -32, 0, -70, 1, 69, 0, 98, 0, 2, 0, 31, -101, 0, 0, 63, 64, 84, 0, 4, -86, 55, 0, 0, 5, -109, -115,
                20, 0}};
        cellSize = 12;
        textColumns = 2;
        typedText = new char[2][];
        portraitTick = 0;
    }

    /** Vertical gap between the given number of text lines spread over the given height. */
    public static int lineSpacing(int lines, int height) {
        return (height - lines * fontHeight) / (lines + 1) << 1;
    }

    /**
     * Creates the game model before the debug overlay, which is given it, and then enables
     * DebugOverlay toggle 2. All coordinates in this class assume a 240 by 320 drawing area.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        game = new DatabaseReaders();
        new MusicPlayer();
        intro = new PayPoint();
        input = new DebugOverlay(game);
        input.toggleEnabled[2] = true;
    }

    /**
     * Runs one frame: it counts the tick, lets the current screen queue its drawing, adds the
     * overlay, and renders the queue. A screen that calls setState in its case still finishes that
     * case, so a trailing stateTimer++ makes the new screen's timer start at 1.
     */
    protected final void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        input.renderDebug(Camera.viewX, Camera.viewY, 30000);
        graphics.setFont(defaultFont);
        tickCount++;
        DatabaseReaders.updateFlashFx();

        switch (screenState) {
            case -6:
                drawSplash(graphics, -6);
                break;
            case -5:
                drawSplash(graphics, -5);
                break;
            case -4:
                drawSplash(graphics, -4);
                break;
            // Sound prompt with key hint images at the bottom corners. keyPressed answers it by
            // starting the music and moving to screen 0.
            case -3:
            {
                fillBackground(graphics, 0);
                int x = Camera.viewX;
                int y = Camera.viewY;
                SpriteRenderer.addText("要打开声音吗？", x + 120, y + 160, (byte) 4, 0xFFFFFF, 50);
                drawSoftKeys("是", "否", 50);
                SpriteRenderer.addImageRegion(6, 9, x + 5, y + 320 - 5, 0, 0, 20, 18, (byte) 2, (byte) 0, 50);
                SpriteRenderer.addImageRegion(6, 9, x + 240 - 5, y + 320 - 5, 20, 0, 20, 18, (byte) 8, (byte) 0, 50);
                break;
            }
            case -2:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                break;
            case 0:
            {
                fillBackground(graphics, 0);
                int x = Camera.viewX;
                int y = Camera.viewY;

                SpriteRenderer.addText("关闭音乐游戏更加流畅", 120, 160, (byte) 4, 0xFFFFFF, 12000);
                SpriteRenderer.addText("初始资料载入中", x + 240 - 140, y + 320, (byte) 2, 0xFFFFFF, 12000);

                // Waits at least 30 frames, and then until DatabaseReaders.timerBusy is true,
                // before it switches to loading screen -2 and schedules timer task 2.
                if (introTimer >= 30 && DatabaseReaders.timerBusy) {
                    setState((byte) -2);
                    game.scheduleTimerTask((byte) 2);
                }
                introTimer++;
                break;
            }
            case 1:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                break;
            case 2:
                fillBackground(graphics, 0);
                Camera.setViewOffset(0, 0);
                // The static title is drawn only after playIntroFrame reports that the intro has
                // finished; until then the intro draws itself.
                if (playIntroFrame()) {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    updateParticles();
                    SpriteRenderer.addImageRegion(1, 22, x, y, 0, 208, 120, 105, (byte) 0, (byte) 0, 0);
                    SpriteRenderer.addImageRegion(1, 22, x + 120, y, 0, 208, 120, 105, (byte) 0, (byte) 1, 0);
                    SpriteRenderer.addImageRegion(6, 0, x, y + 105, 0, 0, 240, 215, (byte) 0, (byte) 0, 0);
                    ActionQueue.drawSprite(3, 60, 17 + tickCount / 2 % 5, 0, x + 33 + 7, y + 296 - 19, 1, ResourceLoader.effectFrames[60], ResourceLoader.effectBoxes[60], ResourceLoader.effectMotions[60][0]);
                    SpriteRenderer.addImage(6, 6, x + 240 - 23, y + 12, (byte) 6, (byte) 0, 10);
                    // The strip row is frameMap[stateTimer] * 20: cursor 3 reads rows 60 to 79 of
                    // image 1 in pack 6, which shows the selected entry.
                    SpriteRenderer.addImageRegion(6, 1, x + 119, y + 265, 0, frameMap[stateTimer] * 20, 105, 20, (byte) 0, (byte) 0, 10);
                    SpriteRenderer.addImage(6, 7, x + 104, y + 274, (byte) 0, (byte) 0, 5);
                    SpriteRenderer.addImage(6, 7, x + 196, y + 261, (byte) 0, (byte) 1, 5);
                }
                break;
            case 3:
                fillBlack(graphics, 0);
                BattleState.drawTabs();
                break;
            case 4:
                BattleState.drawCounter();
                break;
            case 5:
                BattleState.drawMenuLabels();
                break;
            case 6:
                BattleState.drawHelpPanel();
                break;
            case 7:
                game.updateFrame();
                // The level 12 restart hint blinks: it is left out on frames where tickCount is a
                // multiple of 10. keyPressed resets the board on keyCode 49.
                if (DatabaseReaders.levelId == 12 && tickCount % 10 != 0 && DatabaseReaders.boardActive) {
                    SpriteRenderer.addText("1键重新开始游戏", Camera.viewX, Camera.viewY + Camera.screenHeight, (byte) 2, 0xFF0000, 20000);
                }
                game.paintScene(graphics);
                break;
            case 8:
            {
                fillBackground(graphics, 0);
                int x = Camera.viewX;
                int y = Camera.viewY;
                DatabaseReaders.drawHeroEffect2(0, 0);
                SpriteRenderer.addText("游戏失败", x + 120, y + 148 + 12, (byte) 4, 0, 2);
                // The colour alternates, so the prompt flashes white on one frame in three.
                SpriteRenderer.addText("按5键回主菜单", x + 120, y + 320 - 30, (byte) 4, tickCount % 3 == 0 ? 0xFFFFFF : 12301493, 2);
                break;
            }
            case 9:
            {
                // The pause screen draws straight to the Graphics, outside the sprite queue.
                // Anchor 17 is HCENTER | TOP, which centres each line on x 120.
                Graphics pauseGraphics = graphics;
                pauseGraphics.setColor(0);
                pauseGraphics.fillRect(0, 0, 240, 320);
                pauseGraphics.setColor(tickCount % 3 == 0 ? 0xFF0000 : 0xFFFFFF);
                pauseGraphics.drawString("暂 停", 120, 160, 17);
                pauseGraphics.drawString("按确定键返回", 120, 180, 17);
                break;
            }
            case 12:
            case 27:
                fillBlack(graphics, 0);
                BattleState.drawRecordList();
                break;
            case 13:
            {
                game.updateNpcs();
                game.paintScene(graphics);
                DatabaseReaders.bombsPaused = true;
                // With 24-pixel tiles this gives 11 columns and 14 rows; the extra one in each
                // direction covers the partial cells at the right and bottom edges.
                byte cols = (byte) (240 / tileSize + 1);
                byte rows = (byte) (320 / tileSize + 1);

                // The style is chosen before the first increment, while the step is still 0.
                if (transitionStep == 0) {
                    transitionStyle = SpriteRenderer.randomRange(0, 2);
                }

                boolean done;
                // The step rises here and again at the end of the drawn branch, so this check sees
                // 1, 3, ..., 33 (rows + tileSize - 5 = 33). That gives 17 drawn frames, then one
                // frame with no cover that resets the step and moves to screen 15.
                if (++transitionStep <= rows + tileSize - 5) {
                    if (transitionStyle == 0) {
                        for (int x = 0; x < cols; x++) {
                            for (int y = 0; y < rows; y++) {
                                // Black squares shrink along the diagonal from the top-left. Cell
                                // (2, 3) at step 5 is 2 + 3 - 5 + 24 = 24 pixels and fully covers
                                // its tile; at step 29 it is 0.
                                int size = Math.max(x + y - transitionStep + tileSize, 0);
                                SpriteRenderer.addRect(Camera.viewX + x * tileSize, Camera.viewY + y * tileSize, size, size, true, (byte) 0, 0, 10200);
                            }
                        }
                    } else if (transitionStyle == 1) {
                        // Style 1 uses sixteen 16-pixel columns, 256 pixels in all, to cover the
                        // width. Column v starts to shrink once the step reaches v: it moves right
                        // one pixel per step while its width falls from 12 to 0.
                        for (int v = 0; v < 16; v++) {
                            if (transitionStep >= v) {
                                SpriteRenderer.addRect(Camera.viewX + 1 * (transitionStep - v) + (v << 4), Camera.viewY, Math.max(0, 12 - (transitionStep - v)), 320, true, (byte) 0, 0, 10200);
                            } else {
                                SpriteRenderer.addRect(Camera.viewX + (v << 4), Camera.viewY, 16, 320, true, (byte) 0, 0, 10200);
                            }
                        }
                    } else {
                        // Style 2 does the same with twenty-one 16-pixel rows, 336 pixels in all,
                        // covering the height.
                        for (int h = 0; h < 21; h++) {
                            if (transitionStep >= h) {
                                SpriteRenderer.addRect(Camera.viewX, Camera.viewY + 1 * (transitionStep - h) + (h << 4), 240, Math.max(0, 18 - (transitionStep - h)), true, (byte) 0, 0, 10200);
                            } else {
                                SpriteRenderer.addRect(Camera.viewX, Camera.viewY + (h << 4), 240, 16, true, (byte) 0, 0, 10200);
                            }
                        }
                    }
                    transitionStep++;
                    done = false;
                } else {
                    transitionStep = 0;
                    done = true;
                }

                if (done) {
                    // After the reveal, screen 15 resets the map view before gameplay resumes.
                    setState((byte) 15);
                }
                break;
            }
            case 14:
            {
                game.paintScene(g);
                DatabaseReaders.bombsPaused = true;

                // Covering transition: squares grow 4 pixels a frame while stateTimer goes from 0
                // to 8, reaching 32 pixels, and the next frame fills the whole screen and picks
                // where to go. The cover is white instead of black while
                // DatabaseReaders.auraFlashing is set.
                if (stateTimer == 0) {
                    transitionStyle = SpriteRenderer.randomRange(0, 2);
                }

                if (stateTimer <= 8) {
                    if (transitionStyle == 0) {
                        // Style 0 grows each 24-pixel cell from its top-left corner, so the grid
                        // is fully covered from stateTimer 6 (24 pixels) onward.
                        for (int y = 0; y < 320 / tileSize + 1; y++) {
                            for (int x = 0; x < 240 / tileSize + 1; x++) {
                                SpriteRenderer.addRect(Camera.viewX + x * tileSize, Camera.viewY + y * tileSize, stateTimer << 2, stateTimer << 2, true, (byte) 0, DatabaseReaders.auraFlashing ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    } else if (transitionStyle == 1) {
                        // These styles use 48-pixel cells and grow each square outward from the
                        // cell centre: the left edge is at the centre minus 2 * stateTimer, and
                        // the width is 4 * stateTimer.
                        int size = tileSize << 1;
                        for (int y = 0; y < 320 / size + 1; y++) {
                            for (int x = 0; x < 240 / size + 1; x++) {
                                SpriteRenderer.addRect(Camera.viewX + x * size + size / 2 - (stateTimer << 1), Camera.viewY + y * size + size / 2 - (stateTimer << 1), stateTimer << 2, stateTimer << 2, true, (byte) 0, DatabaseReaders.auraFlashing ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    } else {
                        int size = tileSize << 1;
                        for (int y = 0; y < 320 / size + 1; y++) {
                            for (int x = 0; x < 240 / size + 1; x++) {
                                SpriteRenderer.addRect(Camera.viewX + x * size + size / 2 - (stateTimer << 1), Camera.viewY + y * size + size / 2 - (stateTimer << 1), stateTimer << 2, stateTimer << 2, true, (byte) 0, DatabaseReaders.auraFlashing ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    }
                } else {
                    SpriteRenderer.addRect(Camera.viewX, Camera.viewY, 240, 320, true, (byte) 0, DatabaseReaders.auraFlashing ? 0xFFFFFF : 0, 10200);
                    // The order matters. A finished battle goes to the ending screen 16 first.
                    // Otherwise, while a level is loading, the battle result picks the next
                    // screen; in any other case the game reloads through screen 1 with timer task
                    // 7.
                    if (DatabaseReaders.battleDone) {
                        setState((byte) 16);
                    } else if (DatabaseReaders.levelLoading) {
                        // BattleScreen.noSkip, or any outcome other than 0, returns to the map
                        // through the slide-in of screen 23 while timer task 9 runs. Outcome 0
                        // shows the defeat screen 8.
                        if (BattleScreen.noSkip) {
                            DatabaseReaders.updateHeroes(DatabaseReaders.partyIndices);
                            setState((byte) 23);
                            game.scheduleTimerTask((byte) 9);
                        } else if (BattleScreen.outcome == 0) {
                            setState((byte) 8);
                        } else {
                            setState((byte) 23);
                            game.scheduleTimerTask((byte) 9);
                        }
                    } else {
                        setState((byte) 1);
                        game.scheduleTimerTask((byte) 7);
                    }
                }
                stateTimer++;
                break;
            }
            case 15:
            {
                // The first frame resets the map view. After three frames gameplay (7) resumes and
                // bombs run again; they have been paused since the transition began.
                if (stateTimer == 0) {
                    DatabaseReaders.mapView.reset();
                }
                if (++stateTimer >= 3) {
                    setState((byte) 7);
                    DatabaseReaders.bombsPaused = false;
                }
                game.paintScene(graphics);
                break;
            }
            case 16:
            {
                fillBackground(graphics, 0);
                Camera.setViewOffset(0, 0);
                DatabaseReaders.drawHeroEffect2(0, 0);
                String[] lines = {"恭喜你", "通关了", "请期待下一期"};
                for (int i = 0; i < lines.length; i++) {
                    SpriteRenderer.addText(lines[i], 120, 130 + i * 20, (byte) 4, 0xFFFFFF, 20);
                }
                // From the 30th frame on, action (5, 2) is scheduled on every frame for as long as
                // the screen stays 16.
                if (++stateTimer >= 30) {
                    DatabaseReaders.instance.scheduleAction((byte) 5, (byte) 2);
                }
                break;
            }
            case 17:
            {
                fillBackground(graphics, 0);
                int x = Camera.viewX;
                int y = Camera.viewY;
                DatabaseReaders.drawHeroEffect2(0, 0);
                SpriteRenderer.addText("是否退出游戏", x + 50 + 70, y + 148 + 12, (byte) 4, 16775337, 10500);
                drawSoftKeys("是", "否", 10500);
                break;
            }
            case 19:
                DatabaseReaders.menu.update();
                DatabaseReaders.menu.paint(graphics);
                break;
            case 20:
                game.paintScene(graphics);
                // Slide-out over the map. When it completes on its ninth frame, timer task 8 is
                // scheduled and the menu slides back in under screen 22. The loading label appears
                // once stateTimer reaches 6.
                if (slideOutBackground()) {
                    game.scheduleTimerTask((byte) 8);
                    setState((byte) 22);
                }
                if (++stateTimer >= 6) {
                    drawLoading(Camera.viewX, Camera.viewY);
                }
                break;
            case 22:
                DatabaseReaders.menu.update();
                DatabaseReaders.menu.paint(graphics);
                // Once the slide-in ends on its fifth frame, menu screen 19 takes over with
                // BattleScreen set to state 0.
                if (slideInBackground()) {
                    setState((byte) 19);
                    BattleScreen.setState((byte) 0);
                }
                break;
            case 23:
                game.paintScene(graphics);
                // The map is drawn under the slide-in, and gameplay resumes when the slide ends.
                if (slideInBackground()) {
                    setState((byte) 7);
                }
                break;
            case 24:
            case 99:
                intro.render(Camera.viewX, Camera.viewY, 10500);
                break;
            case 29:
                fillBlack(graphics, 0);
                BattleState.drawItemPanel();
                break;
            case 30:
                fillBlack(graphics, 0);
                BattleState.drawSkillPage();
                break;
            case 31:
                fillBlack(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 32:
            case 81:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                break;
            case 33:
                fillBlack(graphics, 0);
                BattleState.drawHeroPanel();
                break;
            case 34:
                fillBlack(graphics, 0);
                BattleState.drawRecordList();
                break;
            case 36:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                break;
            case 37:
                fillBackground(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 38:
                fillBlack(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 39:
            case 73:
            case 74:
                fillBlack(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 40:
                fillBlack(graphics, 0);
                BattleState.drawMasteryPanel();
                break;
            case 41:
                fillBlack(graphics, 0);
                BattleState.drawHeroPanel();
                BattleState.drawSlotPanel(BattleState.listCursor);
                break;
            case 42:
                fillBlack(graphics, 0);
                BattleState.drawHeroPanel();
                break;
            case 43:
                fillBlack(graphics, 0);
                BattleState.drawMasteryPanel();
                BattleState.drawConfirmPanel();
                break;
            case 45:
                fillBackground(graphics, 0);
                BattleState.drawMasteryPanel();
                break;
            case 47:
                Camera.drawMenuPanel();
                break;
            case 50:
            case 51:
                fillBlack(graphics, 0);
                BattleState.drawEquipPanel();
                break;
            case 52:
                fillBlack(graphics, 0);
                BattleState.drawShopFrame();
                break;
            case 53:
                fillBlack(graphics, 0);
                BattleState.drawShopPanel2();
                break;
            case 54:
                fillBlack(graphics, 0);
                BattleState.drawShopPanel2();
                BattleState.drawPurchasePanel();
                break;
            case 58:
                fillBlack(graphics, 0);
                BattleState.drawCurrentItem();
                break;
            case 59:
                fillBlack(graphics, 0);
                BattleState.drawShopPanel();
                break;
            case 60:
            case 83:
            case 84:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                break;
            case 61:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                BattleState.drawTabs2();
                break;
            case 62:
                fillBlack(graphics, 0);
                BattleState.drawCounter();
                break;
            case 63:
            case 79:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                BattleState.drawSellPanel();
                break;
            case 64:
            case 87:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                BattleState.drawSlotPanel(BattleState.activeRoleIndex);
                break;
            case 65:
                drawPagedDialog(Camera.viewX, Camera.viewY, 10500);
                break;
            case 70:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                break;
            case 71:
                fillBlack(graphics, 0);
                BattleState.drawItemPanel();
                BattleState.drawConfirmDialog();
                break;
            case 72:
                fillBlack(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 75:
            case 76:
                fillBlack(graphics, 0);
                BattleState.drawHeroDetail();
                break;
            case 77:
            case 78:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                break;
            case 80:
                BattleState.drawDialogFrame();
                break;
            case 82:
                BattleState.drawStageDetail();
                break;
            case 85:
            case 86:
                fillBlack(graphics, 0);
                BattleState.drawDetailPanel();
                break;
            case 88:
            {
                int x = Camera.viewX;
                int y = Camera.viewY;
                DatabaseReaders.drawHeroEffect2(0, 0);
                SpriteRenderer.addText("是否跳过片头动画", x + 50 + 70, y + 148 + 12, (byte) 4, 16775337, 10500);
                drawSoftKeys("是", "否", 10500);
                break;
            }
            case 95:
                DatabaseReaders.dialogActive = false;
                DatabaseReaders.deactivateFirstNpc();
                break;
            case 96:
                fillBlack(graphics, 0);
                BattleState.paintEquipScreen();
                BattleState.drawSlotPanel(BattleState.activeRoleIndex);
                break;
            case 97:
                fillBlack(graphics, 0);
                BattleState.drawSkillPage();
                break;
            case 98:
                DatabaseReaders.dialogActive = true;
                DatabaseReaders.deactivateFirstNpc();
                break;
            case 100:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                // The loading screens from 100 to 109 act when stateTimer is 1. When one is
                // entered with stateTimer 0, its first frame only paints the loading screen, and
                // the work is scheduled on the next frame.
                if (stateTimer == 1) {
                    game.scheduleAction((byte) 10, (byte) 3);
                }
                stateTimer++;
                break;
            case 101:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                if (stateTimer == 1) {
                    DatabaseReaders.instance.scheduleAction((byte) 11, (byte) 7);
                }
                stateTimer++;
                break;
            case 102:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                if (stateTimer == 1) {
                    game.scheduleAction((byte) 10, (byte) 59);
                }
                stateTimer++;
                break;
            case 103:
            case 109:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                if (stateTimer == 1) {
                    // The BattleState list scroll, shop index and dirty flag are cleared before
                    // action (11, 7) is scheduled, so the screen it opens starts with those values
                    // at zero.
                    BattleState.maxScrollIndex = 0;
                    BattleState.shopIndex = 0;
                    BattleState.dirty = false;
                    DatabaseReaders.instance.scheduleAction((byte) 11, (byte) 7);
                }
                stateTimer++;
                break;
            case 104:
                // DatabaseReaders.enterBattle has already parked the effect list, and state 20
                // still draws the map, so only the loading frames remain before it.
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                // Keeps the loading screen up until stateTimer reaches 5, then starts the
                // slide-out of screen 20.
                if (stateTimer == 5) {
                    setState((byte) 20);
                }
                stateTimer++;
                break;
            case 105:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                // Acts when stateTimer is 3 instead of 1; otherwise it does the same as screens
                // 103 and 109.
                if (stateTimer == 3) {
                    BattleState.maxScrollIndex = 0;
                    BattleState.shopIndex = 0;
                    BattleState.dirty = false;
                    DatabaseReaders.instance.scheduleAction((byte) 11, (byte) 7);
                }
                stateTimer++;
                break;
            case 106:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                // Frame 1 unloads the map; frame 2 loads pack 9 and opens the screen the script
                // chose: 1 the talents (45), 2 the equipment (37), each with its tutorial flag.
                if (stateTimer == 1) {
                    DatabaseReaders.mapView.clearCache();
                    Camera.entities = null;
                    SpriteRenderer.clearPack(2);
                }
                if (stateTimer == 2) {
                    SpriteRenderer.loadPack(9);
                    if (ScriptPlayer.menuChoice == 1) {
                        SpriteRenderer.setTransitionLocked(true);
                        setState((byte) 45);
                        DatabaseReaders.skillTutorial = true;
                    }
                    if (ScriptPlayer.menuChoice == 2) {
                        SpriteRenderer.setTransitionLocked(true);
                        setState((byte) 37);
                        DatabaseReaders.equipTutorial = true;
                    }
                }
                stateTimer++;
                break;
            case 107:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                // Acts when stateTimer is 1. Choice 0 opens the shop with BattleState.enterShop(1,
                // 50).
                if (stateTimer == 1) {
                    switch (choice) {
                        case 0:
                            BattleState.enterShop(1, 50);
                            break;
                        case 1:
                            setState((byte) 107);
                            break;
                        default:
                            break;
                    }
                }
                stateTimer++;
                break;
            case 108:
                fillBlack(graphics, 0);
                drawLoading(Camera.viewX, Camera.viewY);
                if (stateTimer == 1) {
                    game.scheduleAction((byte) 10, (byte) 53);
                }
                stateTimer++;
                break;
            case 115:
            {
                int x = Camera.viewX;
                int y = Camera.viewY;
                fillBlack(graphics, 0);
                // Stage gallery. stateTimer is the stage index, so the picture is image stateTimer
                // + 3 of pack 11, and the description is cut into 10-character lines set 20 pixels
                // apart.
                SpriteRenderer.addImage(11, stateTimer + 3, x + 32, y + 30, (byte) 0, (byte) 0, 1);
                SpriteRenderer.addText(stageNames[stateTimer], x + 120, y + 90, (byte) 3, 0xFFFFFF, 1);
                String[] lines = splitText(stageDescriptions[stateTimer], 10);
                for (int i = 0; i < lines.length; i++) {
                    SpriteRenderer.addText(lines[i], x + 120, y + 110 + i * 20, (byte) 3, 0xFFFFFF, 1);
                }
                SpriteRenderer.addImage(11, 2, x + 40, y + 30 + 165 + 10, (byte) 0, (byte) 0, 1);
                SpriteRenderer.addImage(11, 1, x + 67, y + 255, (byte) 0, (byte) 0, 1);
                // progress bar until the next stage is shown
                SpriteRenderer.addRect(x + 70, y + 258, scrollOffset << 1, 3, true, (byte) 0, 0xFF0000, 1);
                // The two arrow images move one pixel outward for two frames out of every four.
                SpriteRenderer.addImage(11, 0, x + 3 + (tickCount % 4 < 2 ? 0 : -1), y + 220, (byte) 0, (byte) 0, 1);
                SpriteRenderer.addImage(11, 0, x + 240 - 18 + (tickCount % 4 < 2 ? 0 : 1), y + 220, (byte) 0, (byte) 1, 1);

                // After 51 frames on one stage the gallery moves to the next, wrapping from the
                // last stage back to 0. The left and right keys do the same at once and restart
                // the bar.
                if (++scrollOffset > 50) {
                    scrollOffset = 0;
                    stateTimer = stateTimer == stageNames.length - 1 ? 0 : stateTimer + 1;
                }

                drawSoftKeys("免费下载", "返回菜单", 1);
                break;
            }
            default:
                break;
        }
        // Overlays are skipped on the pause screen, and keyPressed returns early there, so an open
        // overlay is left as it was until the pause ends.
        if (screenState != 9) {
            switch (dialogMode) {
                case 1:
                {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    char[][] line;
                    // Mode 1 draws only the head of dialogQueue, centred vertically on y + 160.
                    if (dialogQueue.size() > 0 && (line = (char[][]) dialogQueue.elementAt(0)) != null) {
                        int lineCount;
                        // Height estimate: a single array is treated as text of 9 characters per
                        // row, so 20 characters give (20 + 8) / 9 = 3 rows and a banner 4 + 3 * 20
                        // = 64 pixels tall. Otherwise the number of arrays is used as the row
                        // count.
                        if ((lineCount = line.length) == 1) {
                            lineCount = (line[0].length + 9 - 1) / 9;
                        }
                        int bannerHeight = 4 + lineCount * 20;
                        int cx = x + 20;
                        int cy = y + 160;
                        // The two banner halves, at cx and at cx + 101, share the slide offset of
                        // the current step.
                        SpriteRenderer.addImage(9, 42, cx + slideOffsets[dialogStep], cy - bannerHeight / 2, (byte) 0, (byte) 0, 21200);
                        SpriteRenderer.addImage(9, 42, cx + 101 + slideOffsets[dialogStep], cy - bannerHeight / 2, (byte) 0, (byte) 3, 21200);
                        int textX = cx - 20 + 120 + slideOffsets[dialogStep];
                        for (int i = 0; i < dialogPages.length; i++) {
                            // The text wraps at 9 characters when only one line or page is in
                            // dialogPages, and at 99 otherwise.
                            SpriteRenderer.addCharGrid(line, textX, Camera.viewY + 140, charWidth, fontHeight, dialogPages.length == 1 ? 9 : 99, (byte) 3, 21200);
                        }
                        // Step 3 is the resting position; keyPressed moves it to 4, which starts
                        // the slide-out.
                        if (dialogStep != 3) {
                            dialogStep++;
                        }
                        // Step 8 means the slide-out has finished. The head is dropped; if more
                        // lines are waiting, the break keeps mode 1 with step 0 for the next line,
                        // and otherwise the overlay closes.
                        if (dialogStep == slideOffsets.length) {
                            if (dialogQueue.size() > 0) {
                                dialogStep = 0;
                                dialogQueue.removeElementAt(0);
                                if (dialogQueue.size() > 0) {
                                    break;
                                }
                            }
                            dialogMode = 0;
                        }
                    }
                    break;
                }
                case 2:
                {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    // Paging uses the length of the first array only.
                    int length = typedText[0].length;
                    if (advancePressed) {
                        advancePressed = false;
                        // Advance key: if every character is shown the box closes; if a page is
                        // still typing it completes the page; if the page is fully shown textStart
                        // moves on to the next page. With 30 characters, the first press shows 24,
                        // the second starts a page at 24, typing stops at 30, and the third press
                        // closes the box.
                        if (textCoords >= length) {
                            dialogMode = 0;
                            break;
                        }
                        if (textCoords < textStart + cellSize * textColumns) {
                            textCoords = Math.min(textStart + cellSize * textColumns, length);
                        } else {
                            textStart = textCoords;
                        }
                    }
                    // A portrait is drawn only for ids 1 to 3 whose image is loaded. Each row of
                    // portraitRects holds the body region and then a small bubble region, and
                    // bubbleOffsets places the bubble relative to the portrait for each side.
                    if (characterId >= 1 && characterId <= 3 && SpriteRenderer.getImage(5, characterId) != null) {
                        short[][][] bubbleOffsets = {{{80, -138}, {-80, -138}}, {{67, -136}, {-67, -136}},
                                {{87, -132}, {-87, -132}}};
                        int[][][] portraitRects = {{{0, 0, 208, 202}, {80, 203, 37, 17}},
                                {{0, 0, 153, 220}, {67, 220, 45, 17}}, {{0, 0, 152, 200}, {87, 200, 36, 26}}};

                        SpriteRenderer.addImageRectInts(5, characterId,
                                portraitSide == 0 ? Camera.viewX : Camera.viewX + 240,
                                Camera.viewY + 320 - 52,
                                portraitRects[characterId - 1][0],
                                portraitSide == 0 ? (byte) 2 : (byte) 8,
                                portraitSide == 0 ? (byte) 0 : (byte) 1, 11000);

                        // The bubble appears for a single frame, on every second frame in which
                        // GMIDlet.frameCount is a multiple of 20, because portraitTick alternates
                        // between drawing and resetting.
                        if (GMIDlet.frameCount % 20 == 0) {
                            if (++portraitTick < 2) {
                                SpriteRenderer.addImageRectInts(5, characterId,
                                        (portraitSide == 0 ? Camera.viewX : Camera.viewX + 240) + bubbleOffsets[characterId - 1][portraitSide == 0 ? 0 : 1][0],
                                        Camera.viewY + 320 - 52 + bubbleOffsets[characterId - 1][portraitSide == 0 ? 0 : 1][1],
                                        portraitRects[characterId - 1][1],
                                        portraitSide == 0 ? (byte) 2 : (byte) 8,
                                        portraitSide == 0 ? (byte) 0 : (byte) 1, 11000);
                            } else {
                                portraitTick = 0;
                            }
                        }
                    }

                    // Draws the box and the portrait frame plate; the plate sits on the side away
                    // from the portrait.
                    drawDialogBox(x, y + 320, 11000, true);

                    int textX = x + 6;
                    int textBottom = y + 320;
                    int nameY = textBottom - 60;
                    // The name goes above the frame plate, on the side away from the portrait.
                    if (!speakerName.equals("null")) {
                        if (portraitSide == 0) {
                            SpriteRenderer.addText(speakerName, textX + 240 - 66, nameY - 14, (byte) 3, 16442629, 11000 + 1);
                        } else {
                            SpriteRenderer.addText(speakerName, textX + 54, nameY - 14, (byte) 3, 16442629, 11000 + 1);
                        }
                    }
                    // Uses 18 by 20 pixel cells with cellSize characters per row, and shows only
                    // the characters from textStart up to textCoords.
                    SpriteRenderer.addCharGridAt(typedText, textX + 5, textBottom - 49, 18, 20, textStart, textCoords, cellSize, (byte) 0, 11200);

                    // One more character is revealed each frame until the page (24 characters) or
                    // the text runs out.
                    if (textCoords < Math.min(textStart + cellSize * textColumns, length)) {
                        textCoords++;
                    }
                    break;
                }
                case 3:
                {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    if (scrollLines != null) {
                        int count = scrollLines.length;
                        // The clip keeps the scroll inside the band from y + 50 to y + 270. The
                        // full-screen clip is queued again after the lines so that later drawing
                        // is not cut.
                        SpriteRenderer.addClipRect(x, y + 50, 240, 220, 11000);
                        int textStartX;
                        // A single line is centred on its own width. Longer texts centre a
                        // 10-character block, the width that splitText used.
                        if (count == 1) {
                            textStartX = x + 120 - charWidth * scrollLines[0].length() / 2;
                        } else {
                            textStartX = x + 120 - charWidth * 10 / 2;
                        }

                        for (int i = 0; i < scrollLines.length; i++) {
                            // Lines start 20 pixels below y + 270 and are 23 pixels apart; they
                            // move up 2 pixels a frame.
                            SpriteRenderer.addText(scrollLines[i], textStartX, y + 320 - 50 + 20 + i * 23 - (textScroll << 1), (byte) 1, 0xFFFFFF, 11000);
                        }
                        SpriteRenderer.addClipRect(x, y, 240, 320, 11000);
                        // textScrollEnd is half the text height in pixels (lines * 23 / 2),
                        // counted in frames. Six lines give 69 frames, or 138 pixels of travel,
                        // before the skip label shows, and 115 frames after that the scroll starts
                        // over.
                        if (++textScroll >= textScrollEnd) {
                            skipVisible = true;
                        }
                        if (textScroll > textScrollEnd + 110 + 5) {
                            textScroll = 0;
                        }
                    }
                    if (skipVisible) {
                        SpriteRenderer.addText("跳过", x + 12, y + 320 - 10 + fontHeight / 2, (byte) 2, 0xFFFFFF, 11000);
                    }
                    break;
                }
                case 4:
                {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    // Left edge of the menu and the y of its first item; items are 22 pixels
                    // apart.
                    int menuX = x + 52;
                    int menuY = y + 160;
                    // drawHeroButtons draws 50 px above the y it is given: this puts each box
                    // behind its item, at menuY and menuY + 22.
                    int boxY = menuY + 50;
                    BattleState.drawHeroButtons(menuX, boxY, 11000, 0);
                    BattleState.drawHeroButtons(menuX, boxY + 22, 11000, 0);
                    // The highlight box goes behind the first item when selection is 0 and behind
                    // the second box otherwise, so the layout fits two items. The selected label
                    // is drawn in a different colour.
                    for (int i = 0; i < menuItems.length; i++) {
                        if (menuSelection == 0) {
                            BattleState.drawHeroButtons(menuX, boxY, 11000, 1);
                        } else {
                            BattleState.drawHeroButtons(menuX, boxY + 22, 11000, 1);
                        }
                        SpriteRenderer.addText(menuItems[i], menuX + 68, menuY + 11 + i * 22 - 1, (byte) 4, i == menuSelection ? 11487744 : 16777145, 11500);
                    }
                    // A title other than "null" is shown wrapped inside the dialog box at the
                    // bottom.
                    if (!menuTitle.equals("null")) {
                        drawDialogBox(x, y + 320, 11000, false);
                        BattleState.drawWrappedText(menuTitle, x + 10, y + 320 - 44, 20, 14931361, 11000, cellSize, (byte) 0);
                    }
                    break;
                }
                case 7:
                {
                    int x = Camera.viewX;
                    // The box is centred vertically: top = viewY + (320 - dialogHeight) / 2, so at
                    // its full height of 144 it starts 88 pixels down.
                    int top = Camera.viewY + (320 - dialogHeight) / 2;
                    SpriteRenderer.addEmptyOp(x, top, 240, dialogHeight, Integer.MIN_VALUE, 11000);
                    // the box grows by 5 pixels a frame until it is fully open
                    if ((dialogHeight = dialogHeight < 144 ? dialogHeight + 5 : 144) == 144) {
                        // Drawn only once the box is fully open. dialogIcon picks image 6, 7 or 8
                        // of pack 5, and the text lines are 20 pixels apart.
                        int[] iconIndices = {6, 7, 8};
                        int[] iconRect = {0, 0, 100, 200};
                        SpriteRenderer.addImageRectInts(5, iconIndices[dialogIcon], x + 40, top + 10, iconRect, (byte) 6, (byte) 0, 11000);
                        int textY = top + 10;
                        int textX = x + 55;
                        for (int i = 0; i < dialogLines.length; i++) {
                            SpriteRenderer.addText(dialogLines[i], textX, textY + i * 20, (byte) 0, 0xFFFFFF, 12000);
                        }
                        SpriteRenderer.addText("按5键继续", x + 120, top + dialogHeight + 20, (byte) 3, 0xFF0000, 11000);
                    }
                    break;
                }
                case 8:
                    drawPagedDialog(Camera.viewX, Camera.viewY, 12000);
                    break;
                case 9:
                {
                    int x = Camera.viewX;
                    int y = Camera.viewY;
                    char[][] line;
                    // Same banner cycle as mode 1, but centred on y + 80, with the two halves 87
                    // pixels apart.
                    if (dialogQueue.size() > 0 && (line = (char[][]) dialogQueue.elementAt(0)) != null) {
                        int lineCount;
                        if ((lineCount = line.length) == 1) {
                            lineCount = (line[0].length + 9 - 1) / 9;
                        }
                        int bannerHeight = 4 + lineCount * 20;
                        int cx = x + 33;
                        int cy = y + 80;
                        SpriteRenderer.addImage(9, 42, cx + slideOffsets[dialogStep], cy - bannerHeight / 2, (byte) 0, (byte) 0, 21200);
                        SpriteRenderer.addImage(9, 42, cx + 87 + slideOffsets[dialogStep], cy - bannerHeight / 2, (byte) 0, (byte) 3, 21200);
                        SpriteRenderer.addCharGrid(line, cx - 33 + 120 + slideOffsets[dialogStep], Camera.viewY + 60, charWidth, fontHeight, dialogPages.length == 1 ? 9 : 99,
                                (byte) 3, 21200);
                        if (dialogStep != 3) {
                            dialogStep++;
                        }
                        if (dialogStep == slideOffsets.length) {
                            if (dialogQueue.size() > 0) {
                                dialogStep = 0;
                                dialogQueue.removeElementAt(0);
                                if (dialogQueue.size() > 0) {
                                    break;
                                }
                            }
                            dialogMode = 0;
                        }
                    }
                    break;
                }
                case 10:
                {
                    // Same paging rules as mode 2, for the box that sits mid-screen.
                    int length = typedText[0].length;
                    if (advancePressed) {
                        advancePressed = false;
                        if (textCoords >= length) {
                            dialogMode = 0;
                            break;
                        }
                        if (textCoords < textStart + cellSize * textColumns) {
                            textCoords = Math.min(textStart + cellSize * textColumns, length);
                        } else {
                            textStart = textCoords;
                        }
                    }
                    int baseX = Camera.viewX;
                    // baseY sits 160 pixels above the view, so the bottom of the box lands at
                    // mid-screen (viewY + 160).
                    int baseY = Camera.viewY - 160;
                    int bottom = baseY + 320;
                    // Four 120 by 15 pixel pieces of image 41 in pack 9, two above and two below
                    // the bottom line, make up the box.
                    SpriteRenderer.addImageRegion(9, 41, baseX, bottom - 15, 0, 0, 120, 15, (byte) 2, (byte) 0, 11000);
                    SpriteRenderer.addImageRegion(9, 41, baseX + 120, bottom - 15, 0, 0, 120, 15, (byte) 2, (byte) 1, 11000);
                    SpriteRenderer.addImageRegion(9, 41, baseX, bottom, 0, 0, 120, 15, (byte) 2, (byte) 2, 11000);
                    SpriteRenderer.addImageRegion(9, 41, baseX + 120, bottom, 0, 0, 120, 15, (byte) 2, (byte) 3, 11000);

                    // The frame plate goes to the right for side 1 and to the left otherwise.
                    if (portraitSide == 1) {
                        SpriteRenderer.addImage(9, 61, baseX + 150, bottom - 28, (byte) 2, (byte) 0, 11000);
                        SpriteRenderer.addImage(9, 61, baseX + 180, bottom - 28, (byte) 2, (byte) 1, 11000);
                    } else {
                        SpriteRenderer.addImage(9, 61, baseX, bottom - 28, (byte) 2, (byte) 0, 11000);
                        SpriteRenderer.addImage(9, 61, baseX + 30, bottom - 28, (byte) 2, (byte) 1, 11000);
                    }

                    int textX = baseX + 6;
                    int textBottom = baseY + 320;
                    int nameY = textBottom - 27;
                    if (!speakerName.equals("null")) {
                        // the name is drawn three times, offset by a pixel, to look bold
                        if (portraitSide == 1) {
                            SpriteRenderer.addText(speakerName, textX + 184, nameY - 27, (byte) 3, 16442629, 11000 + 1);
                            SpriteRenderer.addText(speakerName, textX + 185, nameY - 27, (byte) 3, 16442629, 11000 + 1);
                            SpriteRenderer.addText(speakerName, textX + 184, nameY - 26, (byte) 3, 16442629, 11000 + 1);
                        } else {
                            SpriteRenderer.addText(speakerName, textX + 44, nameY - 27, (byte) 3, 16442629, 11000 + 1);
                            SpriteRenderer.addText(speakerName, textX + 45, nameY - 27, (byte) 3, 16442629, 11000 + 1);
                            SpriteRenderer.addText(speakerName, textX + 44, nameY - 26, (byte) 3, 16442629, 11000 + 1);
                        }
                    }
                    // The text is queued twice: first with addWhiteCharGrid, one pixel right and
                    // below, then with addCharGridAt at the normal place.
                    SpriteRenderer.addWhiteCharGrid(typedText, textX + 6, textBottom - 25, 18, 20, textStart, textCoords,
                            cellSize, (byte) 0, 11000);
                    SpriteRenderer.addCharGridAt(typedText, textX + 5, textBottom - 26, 18, 20, textStart, textCoords, cellSize,
                            (byte) 0, 11000);

                    if (textCoords < Math.min(textStart + cellSize * textColumns, length)) {
                        textCoords++;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Flushes everything that the screen and the overlay queued this frame. It has to come
        // last so that the overlay drawing is included.
        SpriteRenderer.renderAll(graphics);
    }

    /**
     * Routes one key. Number keys are folded onto direction codes, the pause screen is handled
     * first, then any open overlay, and only if no overlay is open does the current screen get the
     * key.
     */
    public final void keyPressed(int keyCode) {
        // number keys double as the direction and fire keys
        int key;
        // KEY_NUM5, 6, 4, 8 and 2 (53, 54, 52, 56 and 50) become -5, -4, -3, -2 and -1; every
        // other code passes unchanged.
        switch (keyCode) {
            case -5:
            case 53:
                key = -5;
                break;
            case -4:
            case 54:
                key = -4;
                break;
            case -3:
            case 52:
                key = -3;
                break;
            case -2:
            case 56:
                key = -2;
                break;
            case -1:
            case 50:
                key = -1;
                break;
            default:
                key = keyCode;
                break;
        }

        // keyCode 49, KEY_NUM1, resets the board before the pause and overlay checks, so it acts
        // even while paused. It matches the restart hint drawn for level 12.
        if (keyCode == 49) {
            game.resetBoard();
        }
        // Leaving the pause screen tests the raw keyCode, so only -6 or -5 work here, not
        // KEY_NUM5. The saved screen is restored directly, without setState, so its timers and
        // history are untouched.
        if (screenState == 9 && (keyCode == -6 || keyCode == -5)) {
            screenState = savedState;
            MusicPlayer.resume();
            softKeyHeld = false;
            return;
        }
        if (screenState == 9) {
            return;
        }

        // Stays true for every non-zero dialogMode, including modes that have no case here, so any
        // open overlay takes the key.
        boolean handled = true;
        switch (dialogMode) {
            case 0:
                handled = false;
                break;
            case 1:
                // Keys count only at the resting step; presses during the slide-in or the
                // slide-out are dropped.
                if (dialogStep == 3) {
                    dialogStep = 4;
                }
                break;
            case 2:
                handleAdvanceKey(key);
                break;
            case 3:
                switch (key) {
                    case -6:
                        if (skipVisible) {
                            dialogMode = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (key) {
                    case -7:
                        // -7 cancels only when showMenu allowed it, leaving menuSelection at -1.
                        // -6 and -5 close the menu with the current selection.
                        if (menuCancellable) {
                            dialogMode = 0;
                            menuSelection = -1;
                        }
                        break;
                    case -6:
                    case -5:
                        dialogMode = 0;
                        break;
                    case -2:
                        // Up and down stop at the ends: -2 on the last item leaves the selection
                        // there.
                        menuSelection = Math.min(menuSelection + 1, menuItems.length - 1);
                        break;
                    case -1:
                        menuSelection = Math.max(menuSelection - 1, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                // Keys are ignored while the box is still growing.
                if (dialogHeight == 144) {
                    switch (key) {
                        case -6:
                        case -5:
                            dialogMode = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 8:
                handleScrollKey(key);
                break;
            case 9:
                if (dialogStep == 3) {
                    dialogStep = 4;
                }
                break;
            case 10:
                handleAdvanceKey(key);
                break;
            default:
                break;
        }
        if (handled) {
            return;
        }

        // Reached only when no overlay is open. -5 or -6 marks the soft key as held and, during a
        // DatabaseReaders dialog, asks for the next line.
        if (key == -5 || key == -6) {
            softKeyHeld = true;
            if (DatabaseReaders.dialogActive) {
                DatabaseReaders.textAdvance = true;
            }
        }
        keyHeld = true;
        switch (screenState) {
            case -3:
                switch (key) {
                    // -7 starts the music at volume 0, and -6 or -5 starts it at the normal
                    // volume. Both then go to screen 0 and schedule timer task 1.
                    case -7:
                        MusicPlayer.setVolume(0);
                        MusicPlayer.play(0, -1);
                        setState((byte) 0);
                        game.scheduleTimerTask((byte) 1);
                        break;
                    case -6:
                    case -5:
                        MusicPlayer.play(0, -1);
                        setState((byte) 0);
                        game.scheduleTimerTask((byte) 1);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Title input is taken only once the intro has finished. While the intro is still
                // running, this call also queues an intro frame and uses up one tick, just as the
                // call in paint does.
                if (playIntroFrame()) {
                    int itemCount = frameMap.length;
                    switch (key) {
                        case -6:
                        case -5:
                            SpriteRenderer.addRect(Camera.viewX, Camera.viewY, 240, 320, true, (byte) 0, 0, 10500);
                            // stateTimer is the menu cursor here. Entry 0 opens record list 27, 1
                            // starts a new game, 2 to 5 open screens 4, 5, 6 and exit prompt 17, 6
                            // opens the browser, and 7 opens the stage gallery through action (3,
                            // 115).
                            switch (stateTimer) {
                                case 0:
                                    setState((byte) 27);
                                    break;
                                case 1:
                                {
                                    // A failure in SceneLoader.loadGlobalData is only printed; the
                                    // new game still sets its flags and starts loading.
                                    try {
                                        SceneLoader.loadGlobalData();
                                    } catch (Exception e) {
                                        System.out.println("init exception");
                                    }
                                    // A new game raises event flags 1 to 7 and 23, clears
                                    // loadedGame, and goes to loading screen 1 with timer task 6
                                    // and a pending script.
                                    int[] flagIds = {1, 2, 3, 4, 5, 6, 7, 23};
                                    for (int i = 0; i < flagIds.length; i++) {
                                        ScriptExpr.eventFlags[flagIds[i]] = 1;
                                    }
                                    DatabaseReaders.loadedGame = false;
                                    game.scheduleTimerTask((byte) 6);
                                    setState((byte) 1);
                                    DatabaseReaders.scriptPending = true;
                                    break;
                                }
                                case 2:
                                    setState((byte) 4);
                                    break;
                                case 3:
                                    setState((byte) 5);
                                    break;
                                case 4:
                                    setState((byte) 6);
                                    break;
                                case 5:
                                    setState((byte) 17);
                                    break;
                                case 6:
                                    GMIDlet.instance.openBrowser();
                                    break;
                                case 7:
                                    game.scheduleAction((byte) 3, (byte) 115);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                            // The cursor wraps over the 8 entries: right from 7 gives 0, and left
                            // from 0 gives (0 + 8 - 1) % 8 = 7.
                            stateTimer = (stateTimer + 1) % itemCount;
                            break;
                        case -3:
                            stateTimer = (stateTimer + itemCount - 1) % itemCount;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                BattleState.handleSoftKey(key);
                break;
            case 4:
                BattleState.handleVolumeKey(key);
                break;
            case 5:
                BattleState.onHelpKey(key);
                break;
            case 6:
                BattleState.dispatchHelpKey(key);
                break;
            case 7:
                game.onSoftKey(key);
                break;
            case 8:
                // Any key on the defeat screen schedules action (12, 2).
                DatabaseReaders.instance.scheduleAction((byte) 12, (byte) 2);
                break;
            case 12:
                BattleState.handleRecordKey(key, true);
                break;
            case 17:
                // Exit prompt: -6 quits the game and -7 returns to the title; other keys do
                // nothing.
                if (key == -6) {
                    GMIDlet.exitGame();
                    break;
                }
                if (key == -7) {
                    setState((byte) 2);
                    break;
                }
                break;
            case 19:
                DatabaseReaders.menu.handleKey(key);
                break;
            case 24:
                break;
            case 27:
                BattleState.handleRecordKey(key, false);
                break;
            case 29:
                BattleState.handleSubmenuKey(key);
                break;
            case 30:
                BattleState.handleStageKey(key);
                break;
            case 31:
                BattleState.handleRoleKey(key);
                break;
            case 32:
                BattleState.onPageCommand(key);
                break;
            case 33:
                BattleState.handleSkillRoleKey(key);
                break;
            case 36:
                BattleState.handleBagKey(key);
                break;
            case 37:
                BattleState.handleEquipKey(key);
                break;
            case 38:
                BattleState.handleSubMenuKey(key);
                break;
            case 39:
                BattleState.handleGridKey3(key);
                break;
            case 40:
                BattleState.handleMasteryRoleKey(key);
                break;
            case 41:
                BattleState.handleSkillTargetKey(key);
                break;
            case 42:
                BattleState.handleSkillListKey(key);
                break;
            case 43:
                BattleState.handleUpgradeKey(key);
                break;
            case 45:
                BattleState.handleSkillKey(key);
                break;
            case 47:
                Camera.handleKey(key);
                break;
            case 50:
                BattleState.handleTabKey(key);
                break;
            case 51:
                BattleState.handleShopGridKey(key);
                break;
            case 52:
                BattleState.onListKey(key);
                break;
            case 53:
                BattleState.handleItemKey(key);
                break;
            case 54:
                BattleState.onPurchaseKey(key);
                break;
            case 58:
                BattleState.onQuantityKey(key);
                break;
            case 59:
                BattleState.handleBuyKey(key);
                break;
            case 60:
                BattleState.onCursorCommand(key);
                break;
            case 61:
                BattleState.handleTabCommand(key);
                break;
            case 62:
                BattleState.handleMusicKey(key);
                break;
            case 63:
            case 79:
                BattleState.handleOptionCommand(key);
                break;
            case 64:
                BattleState.handleBuyCommand(key);
                break;
            case 65:
                handleScrollKey(key);
                break;
            case 70:
                BattleState.handleItemListKey(key);
                break;
            case 71:
                BattleState.handleBackKey(key);
                break;
            case 72:
                BattleState.handleSelect(key);
                break;
            case 73:
                BattleState.handleConfirmKey(key);
                break;
            case 74:
                BattleState.handleDetailKey(key);
                break;
            case 75:
            case 76:
            case 77:
            case 78:
                BattleState.handleKey(key);
                break;
            case 80:
                BattleState.handleBattleKey(key);
                break;
            case 81:
                BattleState.handleCancelKey(key);
                break;
            case 82:
                BattleState.handleScrollKey(key);
                break;
            case 83:
                BattleState.onCursorAction(key);
                break;
            case 84:
                BattleState.onTabCommand(key);
                break;
            case 85:
                BattleState.handleItemSelect(key);
                break;
            case 86:
                BattleState.scrollItemDetail(key);
                break;
            case 87:
                BattleState.handleConfirmCommand(key);
                break;
            case 88:
                switch (key) {
                    // Skip-intro prompt: -7 moves to level 51 through timer task 6 with a pending
                    // script.
                    case -7:
                        DatabaseReaders.levelId = 51;
                        game.scheduleTimerTask((byte) 6);
                        DatabaseReaders.scriptPending = true;
                        break;
                    case -6:
                    case -5:
                        // -6 or -5 skips the intro only if event flag 7 is not set yet. It closes
                        // dialogs, runs one timer tick with ScriptPlayer.timer at 0, raises flags
                        // 1 to 7 and 23, and primes the title intro with 105 ticks, which is
                        // endFrame 35 times three ticks per frame.
                        if (ScriptExpr.eventFlags[7] != 1) {
                            dialogMode = 0;
                            DatabaseReaders.swingDir = -1;
                            DatabaseReaders.dialogActive = false;
                            ScriptPlayer.timer = 0;
                            game.onTimerTick();
                            if (ScriptExpr.eventFlags[6] == 1) {
                                Camera.setState((byte) 4);
                            }
                            DatabaseReaders.effectFlags[2] = false;
                            ScriptExpr.eventFlags[1] = 1;
                            ScriptExpr.eventFlags[2] = 1;
                            ScriptExpr.eventFlags[3] = 1;
                            ScriptExpr.eventFlags[4] = 1;
                            ScriptExpr.eventFlags[5] = 1;
                            ScriptExpr.eventFlags[6] = 1;
                            ScriptExpr.eventFlags[23] = 1;
                            ScriptExpr.eventFlags[7] = 1;
                            DatabaseReaders.instance.scheduleAction((byte) 5, (byte) 2);
                            setStartTick(105);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 96:
                BattleState.handleSlotCommand(key);
                break;
            case 97:
                BattleState.handleStageKey(key);
                break;
            case 98:
                break;
            case 99:
                intro.handleKey(key);
                break;
            case 115:
                switch (key) {
                    // Stage gallery keys: -7 leaves through action (4, 2), -6 opens the link for
                    // the stage index shown, and left and right step through the stages with
                    // wraparound, restarting the progress bar.
                    case -7:
                        game.scheduleAction((byte) 4, (byte) 2);
                        break;
                    case -6:
                        GMIDlet.instance.openUrl(stateTimer);
                        break;
                    case -4:
                        scrollOffset = 0;
                        stateTimer = stateTimer == stageNames.length - 1 ? 0 : stateTimer + 1;
                        break;
                    case -3:
                        scrollOffset = 0;
                        stateTimer = stateTimer == 0 ? stageNames.length - 1 : stateTimer - 1;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every release feeds the debug overlay and clears both held flags, and in gameplay (7) the
     * raw code also goes to game.onAttackKey. BattleState scrolling and the Camera timer are reset
     * on every release, whatever the screen.
     */
    public final void keyReleased(int keyCode) {
        input.onUpdate(keyCode);
        keyHeld = false;
        softKeyHeld = false;
        switch (screenState) {
            case 7:
                game.onAttackKey(keyCode);
                break;
            default:
                break;
        }
        BattleState.resetScroll();
        Camera.resetTimer();
    }

    /**
     * Screen changes that need fresh timers go through here: stateTimer, tipTimer,
     * BattleState.animTimer and softKeyHeld are all cleared. The history shifts previousState into
     * olderState and the current screen into previousState, except when leaving 54, so a move away
     * from 54 leaves the history pointing at the screens before it.
     */
    public static void setState(byte state) {
        stateTimer = 0;
        if (screenState != 54) {
            olderState = previousState;
            previousState = screenState;
        }
        screenState = state;
        softKeyHeld = false;
        BattleState.animTimer = 0;
        tipTimer = 0;
    }

    /**
     * Two timed splash pictures. Mode -5 shows /sp.png, starts timer task 0 on its first frame and
     * moves to -4 after 20 frames. Mode -4 shows /cp.png for at least 20 frames and until
     * DatabaseReaders.timerBusy is set, then opens the sound prompt (-3). Any other mode draws
     * only the background.
     */
    private void drawSplash(Graphics g, int mode) {
        fillBackground(g, 0);
        switch (mode) {
            case -5:
                if (spriteImage == null) {
                    spriteImage = SpriteRenderer.loadImageFile("/sp.png");
                }
                if (spriteImage != null) {
                    // Anchor 3 is HCENTER | VCENTER, which centres the picture on (120, 160). If
                    // the file is missing, only the background is drawn.
                    g.drawImage(spriteImage, 120, 160, 3);
                }
                if (stateTimer == 0) {
                    game.scheduleTimerTask((byte) 0);
                }
                if (++stateTimer >= 20) {
                    setState((byte) -4);
                    // Dropping the image here lets mode -4 load its own file on its first frame.
                    spriteImage = null;
                    return;
                }
                break;
            case -4:
                if (spriteImage == null) {
                    spriteImage = SpriteRenderer.loadImageFile("/cp.png");
                }
                if (spriteImage != null) {
                    g.drawImage(spriteImage, 120, 160, 3);
                }
                if (++stateTimer >= 20 && DatabaseReaders.timerBusy) {
                    setState((byte) -3);
                    spriteImage = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loading screen with a random tip, an animated figure and a label with cycling dots. tipTimer
     * counts its frames, and setState zeroes it.
     */
    private void drawLoading(int x, int y) {
        if (tipTimer == 0) {
            currentTip = tips[SpriteRenderer.randomUpTo(tips.length - 1)];
        } else {
            String[] lines = splitText(currentTip, 9);
            for (int line = 0; line < lines.length; line++) {
                SpriteRenderer.addText(lines[line], x + 120, y + 160 - 20 + line * 20, (byte) 4, 16775337, 12000);
            }
        }
        // The figure frame index tickCount % 12 / 3 runs from 0 to 3 and is mapped to 0, 1, 2, 1,
        // so each frame lasts three ticks and the animation swings back; the source x is 21 times
        // that value.
        SpriteRenderer.addImageRegion(9, 81, x + 240 - 80 - 10, y + 320, 21 * (new int[]{0, 1, 2, 1})[tickCount % 12 / 3], 0, 21, 49, (byte) 8,
                (byte) 0, 10500);
        String text = "载入中";
        // Shows 0 to 3 dots, each count lasting 2 frames: tipTimer 5 gives 5 % 8 / 2 = 2 dots.
        int dots = tipTimer % 8 / 2;
        for (int j = 1; j <= dots; j++) {
            text = text.concat(".");
        }
        SpriteRenderer.addText(text, x + 240 - 80, y + 320, (byte) 2, 0xFFFFFF, 12000);
        tipTimer++;
    }

    /**
     * Four bands 80 pixels tall, each 60 pixels right of the band above, move right 30 pixels a
     * frame with a black rectangle behind the edge image. Returns true on the fifth call and
     * resets itself for the next use.
     */
    private static boolean slideInBackground() {
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addImage(7, 8, Camera.viewX - 120 + i * 60 + slideInStep * 30, Camera.viewY + i * 80, (byte) 0, (byte) 1, 10500);
            SpriteRenderer.addRect(Camera.viewX - 120 + i * 60 + slideInStep * 30 + 120, Camera.viewY + i * 80, 480 - i * 80, 80, true, (byte) 0, 0, 10500);
        }
        if (++slideInStep > 4) {
            slideInStep = 0;
            return true;
        }
        return false;
    }

    /**
     * Wipe the other way: the bands start staggered 80 pixels further left per row and move right
     * 60 pixels a frame, each trailing a 480-pixel black rectangle on its left. Reports done on
     * the ninth call.
     */
    public static boolean slideOutBackground() {
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addImage(7, 8, Camera.viewX - i * 80 + slideOutStep * 60, Camera.viewY + i * 80, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addRect(Camera.viewX - i * 80 + slideOutStep * 60 - 480, Camera.viewY + i * 80, 480, 80, true, (byte) 0, 0, 10500);
        }
        if (++slideOutStep > 8) {
            slideOutStep = 0;
            return true;
        }
        return false;
    }

    /**
     * Clears the screen to white while DatabaseReaders.auraFlashing is set, and to black
     * otherwise.
     */
    private static void fillBackground(Graphics g, int colour) {
        g.setColor(DatabaseReaders.auraFlashing ? 0xFFFFFF : 0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Clears to black whatever the flash state is.
     */
    private static void fillBlack(Graphics g, int colour) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Queues the left label at the bottom-left and the right label at the bottom-right, 2 pixels
     * from the edges; a null label is skipped.
     */
    public static void drawSoftKeys(String left, String right, int layer) {
        if (left != null) {
            SpriteRenderer.addText(left, Camera.viewX + 2, Camera.viewY + 320 - 2, (byte) 2, 16775337, layer);
        }
        if (right != null) {
            SpriteRenderer.addText(right, Camera.viewX + 240 - 2, Camera.viewY + 320 - 2, (byte) 8, 16775337, layer);
        }
    }

    /**
     * Cuts text into chunks of width characters, with a shorter last chunk: "abcdefghijk" at width
     * 9 gives "abcdefghi" and "jk". An empty text gives no lines.
     */
    public static String[] splitText(String text, int width) {
        byte count;
        // The count is the length divided by width, rounded up. It is held in a byte, so the
        // result is correct only while the text needs at most 127 lines.
        String[] lines = new String[count = (byte) ((text.length() + width - 1) / width)];
        for (int i = 0; i < count; i++) {
            lines[i] = text.substring(i * width, Math.min(i * width + width, text.length()));
        }
        return lines;
    }

    /**
     * Opens the mode 7 icon box, which starts 11 pixels high and grows in paint.
     * BattleState.scrollTarget is set to -80 at the same time.
     */
    public static void showDialog(int icon, String text) {
        dialogIcon = icon;
        dialogText = text;
        dialogHeight = 11;
        BattleState.scrollTarget = -80;
        dialogLines = splitText(dialogText, 9);
        dialogMode = 7;
    }

    /**
     * Only params[0] is used. It is cut into 9-character lines, the '#' joins are applied, and
     * empty lines are dropped; each remaining line is split by BattleState.splitColorMarkup and
     * appended to dialogQueue for the mode 1 banner.
     */
    public static void queueDialog(String[] params) {
        dialogStep = 0;
        String[] lines = splitText(lastDialogText = params[0], 9);
        String[] processedLines;
        if (lines == null) {
            processedLines = null;
        } else {
            Vector kept = new Vector();
            for (int i = 0; i < lines.length; i++) {
                int end = Math.max(1, lines[i].length());
                // With the lines "ABCDEFGH#" and "IJ", the first becomes "ABCDEFGH#I" and the
                // second "J". A following line of one character becomes "", which this check then
                // drops.
                if (!lines[i].equals("")) {
                    // a trailing '#' pulls the first character of the next line onto this one
                    if (lines[i].substring(end - 1, end).equals("#") && i + 1 < lines.length) {
                        lines[i] = new StringBuffer().append(lines[i]).append(lines[i + 1].substring(0, 1)).toString();
                        if (lines[i + 1].length() > 1) {
                            // The remainder drops the character moved up.
                            lines[i + 1] = lines[i + 1].substring(1);
                        } else {
                            lines[i + 1] = "";
                        }
                    }
                    kept.addElement(lines[i]);
                }
            }
            String[] keptLines = new String[kept.size()];
            kept.copyInto(keptLines);
            processedLines = keptLines;
        }
        // dialogPages is replaced by this batch while the queue keeps any earlier batches, so the
        // 9-or-99 wrap choice in paint follows the latest call.
        dialogPages = new char[processedLines.length][2][];
        for (int i = 0; i < processedLines.length; i++) {
            BattleState.splitColorMarkup(processedLines[i], dialogPages[i]);
            dialogQueue.addElement(dialogPages[i]);
        }
        dialogMode = 1;
    }

    /**
     * Splits each page into dialogPages and opens mode 8. The panel slides in and stays until a -7
     * press starts the slide-out.
     */
    public static void showPagedText(String[] pages) {
        dialogStep = 0;
        int count;
        dialogPages = new char[count = pages.length][2][];
        for (int page = 0; page < count; page++) {
            BattleState.splitColorMarkup(pages[page], dialogPages[page]);
        }
        dialogMode = 8;
    }

    /**
     * Draws the sliding panel over a dimmed full-screen layer, with one page per line, fontHeight
     * apart. Returns at once when there are no pages.
     */
    private void drawPagedDialog(int dx, int dy, int layer) {
        if (dialogPages == null) {
            return;
        }
        int left = dx + 33;
        int y = dy + 160 - 100;

        SpriteRenderer.addEmptyOp(Camera.viewX, Camera.viewY, 240, 320, 0x77000000, layer);

        SpriteRenderer.addImage(9, 76, left + slideOffsets[dialogStep], y, (byte) 0, (byte) 0, layer);
        SpriteRenderer.addImage(9, 76, left + 87 + slideOffsets[dialogStep], y, (byte) 0, (byte) 1, layer);
        SpriteRenderer.addImage(9, 77, left + 44 + slideOffsets[dialogStep], y - 7, (byte) 0, (byte) 0, layer);
        SpriteRenderer.addImageRegion(9, 16, left + slideOffsets[dialogStep] + 136, y + 184, 0, 0, 41, 19, (byte) 0, (byte) 0, layer);
        SpriteRenderer.addImageRegion(9, 17, left + slideOffsets[dialogStep] + 143, y + 187, 26, 0, 26, 13, (byte) 0, (byte) 0, layer);
        int textLeft = left - 90 + 120 + slideOffsets[dialogStep];
        int textTopY = y + 40 + 12 - fontHeight / 2;

        for (int i = 0; i < dialogPages.length; i++) {
            BattleState.drawTextBlock(dialogPages[i], textLeft, textTopY + fontHeight * i, 120, 130, 19, layer);
        }
        // Same step cycle as the banners: the panel holds at step 3, slides out after a key, and
        // the overlay closes at step 8.
        if (dialogStep != 3) {
            dialogStep++;
        }
        if (dialogStep == slideOffsets.length) {
            dialogMode = 0;
        }
    }

    /**
     * -7 starts the slide-out when the panel is resting and schedules action (11, 7). -2 and -1
     * set BattleState.difficulty to 1 and -1 without closing anything.
     */
    private static void handleScrollKey(int key) {
        switch (key) {
            case -7:
                if (dialogStep == 3) {
                    dialogStep = 4;
                }
                DatabaseReaders.instance.scheduleAction((byte) 11, (byte) 7);
                break;
            case -2:
                BattleState.difficulty = 1;
                return;
            case -1:
                BattleState.difficulty = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Restarts the intro clock. Equal values mean zero ticks elapsed, so when ticks is a multiple
     * of 3 the next playIntroFrame runs its frame 0 setup and rebuilds the particles.
     */
    public static void setStartTick(int ticks) {
        startTick = ticks;
        remainingTicks = ticks;
    }

    /** Plays one frame of the title intro; returns true once it has finished. */
    public final boolean playIntroFrame() {
        // Runs one tick of the intro. The frame number is elapsed ticks / 3, capped at endFrame:
        // with startTick 105 and 60 ticks left, elapsed is 45 and the frame is 15. While
        // verifyChecksumA is true it draws nothing and reports the intro unfinished; once
        // remainingTicks reaches 0 it returns true without drawing.
        if (BattleState.verifyChecksumA()) {
            return false;
        }
        if (remainingTicks == 0) {
            return true;
        }
        DatabaseReaders.drawWeaponAura();
        int x = Camera.viewX;
        int y = Camera.viewY;
        // During gameplay the intro is layered above the map (6400); elsewhere it uses the bottom
        // layers.
        int layer = screenState == 7 ? 6400 : 1;
        int frame;
        boolean finished = (frame = Math.min((startTick - remainingTicks) / 3, endFrame)) >= endFrame;
        // remainingTicks % 3 == 0 picks one tick of each frame when startTick is a multiple of 3,
        // so one-shot events like this fire only once.
        if (frame == 0 && remainingTicks % 3 == 0) {
            DatabaseReaders.auraActive = false;
            DatabaseReaders.auraPeriod = 4;
            DatabaseReaders.auraStep = DatabaseReaders.auraAlphaOn.length - 1;
            // Frame 0 resets the aura and creates 200 particles, each with a random kind from 0 to
            // 4, a random start point and a fixed step per tick.
            particleKind = new int[200];
            particleX = new int[200];
            particleY = new int[200];
            particleDX = new int[200];
            particleDY = new int[200];
            for (int i = 0; i < 200; i++) {
                particleKind[i] = SpriteRenderer.randomRange(0, 4);
                particleX[i] = Camera.viewX + SpriteRenderer.randomRange(x - 240, x);
                particleY[i] = Camera.viewY + SpriteRenderer.randomRange(y, y + 480);
                particleDX[i] = SpriteRenderer.randomRange(10, 15);
                particleDY[i] = SpriteRenderer.randomRange(-3, -5);
            }
        }
        if (frame == 4 && remainingTicks % 3 == 0) {
            DatabaseReaders.setFlashColor(2, 0);
        }
        // Frames 10 to 12 show the three frames of the first framed sprite.
        if (frame >= cloudStart && frame < cloudStart + 3) {
            SpriteRenderer.addFrameSet(6, 2, bannerFrames, bannerSprites, x + 172, y + 34, frame - cloudStart, (byte) 0, (byte) 4, layer + 5);
        }
        // Frames 13 to 35 play the effect sprite one frame at a time. Within that span frame 25
        // flashes, frames 26 to 29 shake, frames 32 and 33 show the second framed sprite, and
        // frame 33 turns the aura on.
        if (frame >= treeStart && frame <= treeStart + 22) {
            ActionQueue.drawSprite(3, 60, frame - treeStart, 0, x + 33 + 7, y + 296 - 19, layer + 5, ResourceLoader.effectFrames[60], ResourceLoader.effectBoxes[60], ResourceLoader.effectMotions[60][0]);
            if (frame == treeStart + 12 && remainingTicks % 3 == 0) {
                DatabaseReaders.setFlashColor(1, 0);
            }
            // The shake offset (remainingTicks % 3 - 1) << 1 is -2, 0 or 2 pixels and changes
            // every tick.
            if (frame >= treeStart + 13 && frame < treeStart + 17) {
                // screen shake
                y = Camera.viewY + (remainingTicks % 3 - 1 << 1);
            }
            if (frame >= fadeStart && frame < fadeStart + 2) {
                SpriteRenderer.addFrameSet(6, 3, wordFrames, wordSprites, x + 240, y, frame - fadeStart, (byte) 0, (byte) 6, layer + 5);
            }
            if (frame == fadeStart + 1 && remainingTicks % 3 == 0) {
                DatabaseReaders.auraActive = true;
                DatabaseReaders.auraPeriod = 1;
                DatabaseReaders.auraStep = DatabaseReaders.auraAlphaOn.length - 1;
            }
        }
        // From frame 34 on, image 6 of pack 6 is revealed 16 pixels further per tick, capped at
        // 215: at 104 elapsed ticks the height is (104 - 102) * 16 = 32 pixels.
        if (frame >= fadeStart + 2) {
            SpriteRenderer.addImageRegion(6, 6, x + 240 - 23, y + 12, 0, 0, 104, Math.min(215, (startTick - (fadeStart + 2) * 3 - remainingTicks) * 16), (byte) 6,
                    (byte) 0, layer + 9);
        }
        // Backdrop: frames 1 to 12 show the full upper picture, 313 pixels tall, above a 7-pixel
        // ground strip.
        if (frame >= 1 && frame < dropStart) {
            SpriteRenderer.addImageRegion(1, 22, x, y, 0, 0, 120, 313, (byte) 0, (byte) 0, layer);
            SpriteRenderer.addImageRegion(1, 22, x + 120, y, 0, 0, 120, 313, (byte) 0, (byte) 1, layer);
            SpriteRenderer.addImageRegion(6, 0, x, y + 313, 0, 0, 240, 7, (byte) 0, (byte) 0, layer);
        } else if (frame >= dropStart && frame < riseStart) {
            // Frames 13 to 25 scroll the upper picture up 17 pixels a frame while the ground
            // grows. At frame 18 it is read from y 85 and is 228 pixels tall, with 92 pixels of
            // ground below; the limits 208 and 105 give the final layout used from frame 26.
            SpriteRenderer.addImageRegion(1, 22, x, y, 0, Math.min(17 * (frame - dropStart), 208), 120, Math.max(313 - 17 * (frame - dropStart), 105),
                    (byte) 0, (byte) 0, layer);
            SpriteRenderer.addImageRegion(1, 22, x + 120, y, 0, Math.min(17 * (frame - dropStart), 208), 120, Math.max(313 - 17 * (frame - dropStart), 105),
                    (byte) 0, (byte) 1, layer);
            SpriteRenderer.addImageRegion(6, 0, x, y + Math.max(313 - 17 * (frame - dropStart), 105), 0, 0, 240, Math.min(7 + 17 * (frame - dropStart), 215),
                    (byte) 0, (byte) 0, layer);
        } else if (frame >= riseStart && frame <= endFrame) {
            // Final layout, the same one that paint draws for the title once the intro is over.
            SpriteRenderer.addImageRegion(1, 22, x, y, 0, 208, 120, 105, (byte) 0, (byte) 0, layer);
            SpriteRenderer.addImageRegion(1, 22, x + 120, y, 0, 208, 120, 105, (byte) 0, (byte) 1, layer);
            SpriteRenderer.addImageRegion(6, 0, x, y + 105, 0, 0, 240, 215, (byte) 0, (byte) 0, layer);
        }
        if (screenState == 7 && frame > endFrame) {
            SpriteRenderer.addImageRegion(1, 22, x, y, 0, 208, 120, 105, (byte) 0, (byte) 0, layer);
            SpriteRenderer.addImageRegion(1, 22, x + 120, y, 0, 208, 120, 105, (byte) 0, (byte) 1, layer);
            SpriteRenderer.addImageRegion(6, 0, x, y + 105, 0, 0, 240, 215, (byte) 0, (byte) 0, layer);
            ActionQueue.drawSprite(3, 60, 17 + tickCount / 2 % 5, 0, x + 33 + 7, y + 296 - 19, layer + 1, ResourceLoader.effectFrames[60], ResourceLoader.effectBoxes[60], ResourceLoader.effectMotions[60][0]);
            SpriteRenderer.addImage(6, 6, x + 240 - 23, y + 12, (byte) 6, (byte) 0, layer + 10);
        }
        updateParticles();
        // Counts down to 0 and then stops, so the next call returns true straight away.
        if (remainingTicks > 0) {
            remainingTicks--;
        }
        return finished;
    }

    /**
     * Moves and draws the intro particles. The live count is 200 minus three per elapsed tick, but
     * never below 20: after 30 ticks it is 110.
     */
    private static void updateParticles() {
        for (int i = 0; i < Math.max(particleKind.length - (startTick - remainingTicks) * 3, 20); i++) {
            int px = particleX[i];
            int py = particleY[i];
            // The particle kind picks a source rectangle from the inline table. The byte after the
            // anchor cycles from 0 to 3, changing every 5 ticks, offset by the particle index so
            // that particles do not change in step.
            SpriteRenderer.addImageRect(6, 5, px, py,
                    (new byte[][]{{0, 0, 14, 9}, {14, 0, 6, 6}, {14, 0, 6, 6}, {14, 0, 6, 6}, {0, 9, 10, 10},
                    {0, 9, 10, 10}, {10, 9, 16, 21}, {26, 9, 5, 12}})[particleKind[i]], (byte) 2, (byte) ((remainingTicks + i) / 5 % 4),
                    20000);
            int nextX;
            int nextY;
            // A particle keeps moving while its next position stays below the top of the view and
            // left of the view's right edge. Otherwise it is placed again up to 240 pixels left of
            // the view, at a random height within 480 pixels.
            if (py + particleDY[i] > Camera.viewY && px + particleDX[i] < Camera.viewX + Camera.screenWidth) {
                nextX = px + particleDX[i];
                nextY = py + particleDY[i];
            } else {
                // respawn off screen to the left
                nextX = Camera.viewX + SpriteRenderer.randomRange(-240, 0);
                nextY = Camera.viewY + SpriteRenderer.randomRange(0, 480);
            }
            particleX[i] = nextX;
            particleY[i] = nextY;
        }
    }

    /**
     * Starts the mode 3 scroll with 10-character lines. The string "null" clears the lines and
     * returns without changing dialogMode, so a scroll that is already open then draws no lines.
     */
    public static void showScrollText(String text) {
        if (text.equals("null")) {
            scrollLines = null;
            return;
        }
        textScroll = 0;
        scrollLines = splitText(text, 10);
        skipVisible = false;
        textScrollEnd = scrollLines.length * 23 / 2;
        dialogMode = 3;
    }

    /**
     * centred picks the mid-screen box of mode 10 instead of the lower box of mode 2. Every caller
     * passes false as flag, and no overlay here reads it.
     */
    public static void showTalk(int character, int side, int style, String speaker, String text, boolean flag, boolean centred) {
        // Resets paging to the start, stores the portrait and speaker, and splits the text into
        // typedText with BattleState.splitColorMarkup before opening the box.
        characterId = character;
        portraitSide = side;
        textStart = 0;
        textCoords = 0;
        speakerName = speaker;
        if (!speaker.equals("null")) {
        }
        BattleState.splitColorMarkup(text, typedText);
        dialogMode = (byte) (centred ? 10 : 2);
    }

    /**
     * Only -5, and KEY_NUM5 once it is folded onto -5, counts as advance; the work happens in the
     * next paint.
     */
    private static void handleAdvanceKey(int key) {
        switch (key) {
            case -5:
                advancePressed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Two halves of image 41 form the box at y. With the frame flag set, two halves of image 61
     * are placed 51 pixels above y on the side away from the portrait: at the right for side 0 and
     * at the left otherwise.
     */
    private static void drawDialogBox(int x, int y, int layer, boolean withPortraitFrame) {
        SpriteRenderer.addImage(9, 41, x, y, (byte) 2, (byte) 0, layer);
        SpriteRenderer.addImage(9, 41, x + 120, y, (byte) 2, (byte) 3, layer);
        if (withPortraitFrame) {
            if (portraitSide == 0) {
                SpriteRenderer.addImage(9, 61, x + 240 - 50, y - 51, (byte) 8, (byte) 0, layer);
                SpriteRenderer.addImage(9, 61, x + 240, y - 51, (byte) 8, (byte) 1, layer);
                return;
            }
            SpriteRenderer.addImage(9, 61, x, y - 51, (byte) 2, (byte) 0, layer);
            SpriteRenderer.addImage(9, 61, x + 50, y - 51, (byte) 2, (byte) 1, layer);
        }
    }

    /**
     * Opens the mode 4 menu with the first item selected; cancellable lets -7 close it with a
     * selection of -1.
     */
    static void showMenu(String title, String[] items, boolean cancellable) {
        menuTitle = title;
        menuItems = items;
        menuSelection = 0;
        menuCancellable = cancellable;
        dialogMode = 4;
    }

    /**
     * Sets mode 5, which draws nothing here but keeps the screen handlers from receiving keys
     * while it is set, and schedules timer task 13.
     */
    static void startPurchase(int id) {
        dialogMode = 5;
        DatabaseReaders.instance.scheduleTimerTask((byte) 13);
    }

    /**
     * Applies the reward for purchase id, usually queueing a banner and choosing the next screen,
     * then reports through PayPoint.autoFillSent. Id 30 returns early after making that call
     * itself.
     */
    static void onPurchaseSuccess(int id) {
        switch (id) {
            case 0:
                DatabaseReaders.menu.expRate = 2;
                queueDialog(new String[]{"两倍经验开放"});
                setState((byte) 59);
                break;
            case 1:
                DatabaseReaders.menu.goldRate = 2;
                queueDialog(new String[]{"两倍金钱开放"});
                setState((byte) 59);
                break;
            case 2:
                // Every enemy (teamType 1) above 1 HP drops to 1, and every ally (teamType 0) is
                // resynced and set to state 0. The battle then resumes in screen 19 with outcome
                // -1 and turn 1.
                for (int i = 0; i < BattleScreen.units.length; i++) {
                    if (BattleScreen.units[i].teamType == 1 && BattleScreen.units[i].hp > 1) {
                        BattleScreen.units[i].hp = 1;
                    }
                    if (BattleScreen.units[i].teamType == 0) {
                        BattleScreen.units[i].syncStats();
                        BattleScreen.units[i].state = 0;
                    }
                }
                DatabaseReaders.gold += 8000;
                BattleScreen.outcome = -1;
                BattleScreen.turnCounter = 1;
                setState((byte) 19);
                // Only the first string reaches the banner, because queueDialog ignores the rest
                // of the array.
                queueDialog(new String[]{"获得8000两,请尽快保存游戏", ""});
                break;
            case 4:
                queueDialog(new String[]{"您开通了爬剑飞行",
                        "0号键开启/取消"});
                setState((byte) 59);
                break;
            case 5:
                // Each party hero gains three levels, capped at 99: level 97 becomes 99.
                for (byte i = 0; i < DatabaseReaders.partyIndices.length; i++) {
                    DatabaseReaders.heroes[DatabaseReaders.partyIndices[i]].setLevel(Math.min(DatabaseReaders.heroes[DatabaseReaders.partyIndices[i]].level + 3, 99));
                    DatabaseReaders.heroes[DatabaseReaders.partyIndices[i]].refreshStats();
                }
                queueDialog(new String[]{"等级提升3级,请尽快保存游戏", ""});
                setState((byte) 59);
                break;
            case 6:
                DatabaseReaders.gold += 20000;
                queueDialog(new String[]{"获得20000两,请尽快保存游戏", ""});
                setState((byte) 59);
                break;
            case 8:
                DatabaseReaders.menu.startAttack();
                setState((byte) 19);
                break;
            case 10:
                setState((byte) 7);
                break;
            case 30:
                // The item raised to full level depends on the screen before the purchase: from 76
                // it is the equipment in slot BattleState.slotIndex, from 78 an entry of
                // BattleState.messageQueue.
                switch (previousState) {
                    case 76:
                    {
                        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                        Equipment skill = DatabaseReaders.equipDefs[hero.equipment[BattleState.slotIndex][0]];
                        queueDialog(new String[]{new StringBuffer().append(((Grade) skill).name)
                                .append("升至满级,请尽快保存游戏")
                                .toString(), ""});
                        skill.kind = 2;
                        hero.refreshStats();
                        BattleState.buildEquipDetail(BattleState.slotIndex);
                        setState((byte) 37);
                        PayPoint.autoFillSent();
                        return;
                    }
                    case 78:
                    {
                        short[] entry = (short[]) BattleState.messageQueue.elementAt(BattleState.itemPrices[BattleState.itemCount]);
                        short skillIndex = DatabaseReaders.indexOf(entry[1]);
                        Equipment skill = DatabaseReaders.equipDefs[skillIndex];
                        queueDialog(new String[]{new StringBuffer().append(((Grade) skill).name)
                                .append("升至满级,请尽快保存游戏")
                                .toString(), "", ""});
                        skill.kind = 2;
                        BattleState.buildTreasureDetail(BattleState.itemCount);
                        setState((byte) 36);
                        PayPoint.autoFillSent();
                        return;
                    }
                    default:
                        PayPoint.autoFillSent();
                        return;
                }
            case 50:
            {
                // The technique is found by matching its code to BattleState.cursorIndex, and the
                // hero's level entry for it is set to technique.levelCount.
                Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                int techniqueId = BattleState.cursorIndex;
                RefineData technique = null;
                for (int i = 0; i < hero.talents.length; i++) {
                    if (hero.talents[i].code == techniqueId) {
                        technique = hero.talents[i];
                        break;
                    }
                }
                // Assumes the technique with BattleState.cursorIndex is among the hero's techniques;
                // otherwise technique stays null here.
                hero.talentLevels[technique.equipIds[hero.unitIndex]] = technique.levelCount;
                queueDialog(new String[]{new StringBuffer().append(technique.name)
                        .append("升至满级,请尽快保存游戏").toString(),
                        "", ""});
                hero.refreshStats();
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                setState((byte) 45);
                break;
            }
            default:
                break;
        }
        PayPoint.autoFillSent();
    }

    /**
     * Returns to a screen chosen by purchase id. Id 2 goes to transition 14; id 6 goes to 14 when
     * the screen before was 24 and to 59 otherwise; id 8 goes to menu 19 with BattleScreen state
     * 2; id 10 goes to gameplay; id 30 goes back to the detail screen it came from; id 50 goes to
     * screen 45; and any other id goes to 59.
     */
    static void onPurchaseCancelled(int id) {
        switch (id) {
            case 2:
                setState((byte) 14);
                return;
            case 6:
                if (previousState == 24) {
                    setState((byte) 14);
                    return;
                }
                setState((byte) 59);
                return;
            case 8:
                BattleScreen.setState((byte) 2);
                setState((byte) 19);
                return;
            case 10:
                setState((byte) 7);
                return;
            case 30:
                switch (previousState) {
                    case 76:
                        BattleState.buildEquipDetail(BattleState.slotIndex);
                        setState((byte) 37);
                        return;
                    case 78:
                        BattleState.buildTreasureDetail(BattleState.itemCount);
                        setState((byte) 36);
                        break;
                    default:
                        break;
                }
                return;
            case 50:
                setState((byte) 45);
                return;
            default:
                setState((byte) 59);
                break;
        }
    }

    /**
     * On return to the foreground, any screen above 0 other than 9 and 99 is saved in savedState
     * and replaced by the pause screen, without setState, so its timers survive. Music resumes
     * only when the pause screen was not entered.
     */
    public final void showNotify() {
        if (screenState > 0 && screenState != 9 && screenState != 99) {
            savedState = screenState;
            screenState = 9;
        }

        if (screenState != 9) {
            MusicPlayer.resume();
        }

        repaint();
    }

    /**
     * Pauses the music whenever the canvas is hidden.
     */
    public final void hideNotify() {
        MusicPlayer.pause();
        repaint();
    }

    /**
     * Turns taps into key presses: region 0 sends 51, region 1 sends 48, region 2 sends -6, region
     * 3 sends -7 and region 4 sends 35. The edges are inclusive, so a tap at (40, 320) still hits
     * region 2, and every region that contains the point fires.
     */
    public final void pointerPressed(int x, int y) {
        for (int i = 0; i < touchRegions.length; i++) {
            if (x >= touchRegions[i][0] && x <= touchRegions[i][0] + touchRegions[i][2]
                    && y >= touchRegions[i][1] && y <= touchRegions[i][1] + touchRegions[i][3]) {
                switch (i) {
                    case 0:
                        keyPressed(51);
                        break;
                    case 1:
                        keyPressed(48);
                        break;
                    case 2:
                        keyPressed(-6);
                        break;
                    case 3:
                        keyPressed(-7);
                        break;
                    case 4:
                        keyPressed(35);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Like drawSoftKeys, with an extra label at the top-left corner.
     */
    public static void drawCornerLabels(String top, String left, String right, int layer) {
        if (top != null) {
            SpriteRenderer.addText(top, Camera.viewX + 2, Camera.viewY + 2, (byte) 0, 16775337, layer);
        }
        if (left != null) {
            SpriteRenderer.addText(left, Camera.viewX + 2, Camera.viewY + 320 - 2, (byte) 2, 16775337, layer);
        }
        if (right != null) {
            SpriteRenderer.addText(right, Camera.viewX + 240 - 2, Camera.viewY + 320 - 2, (byte) 8, 16775337, layer);
        }
    }

    /**
     * Forwards to DebugOverlay.recordMemory; nothing is drawn here.
     */
    static void showTitle(String title, boolean flag) {
        DebugOverlay.recordMemory(title, flag);
    }
}
