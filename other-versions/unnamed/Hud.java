/*
 * Hud is the game's full-screen canvas and screen state machine. Each paint call runs one frame: a
 * switch on screenId queues that screen's drawing, a second switch on subState queues any modal
 * overlay, and SpriteRenderer.flushQueue then draws everything. The pause screen is the one case
 * that draws straight to graphics. keyPressed folds number keys into direction codes, lets the
 * pause screen and any overlay take the key first, and otherwise hands it to a per-screen handler
 * in Effects, GameWorld, Camera or this class. changeScreen is the shared way to switch screens.
 * It zeroes stepCounter, which the timed screens use as their frame clock, and shifts the screen
 * history. Static setters such as setDialog, setDialogLines, setSubtitle, setTextBlocks and
 * setMenu fill shared static fields and set subState, which paint and keyPressed then read until
 * the overlay closes itself.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud
extends Canvas {
    static boolean initialized = false;
    /**
     * Uses the system face, plain style and small size (MIDP constants 0, 0 and 8). paint sets
     * this font on the Graphics each frame, and fontHeight and charWidth are measured from it.
     */
    private static Font font = Font.getFont(0, 0, 8);
    static {
        // The medium (0) and large (16) sizes are requested here and the results are discarded.
        // Only the small font is kept in a field.
        Font.getFont(0, 0, 0);
        Font.getFont(0, 0, 16);
    }
    /**
     * The row height used by lineOffset, by the dialog character grids, by the dialog line spacing
     * in drawMenuBackground and by the subtitle skip prompt.
     */
    public static int fontHeight = font.getHeight();
    /**
     * The width of one sample character in the small font. It is the column width of the popup
     * character grids and the unit used to centre subtitle lines.
     */
    public static int charWidth = font.charWidth('\u5b57');
    /**
     * The current screen. It starts at -5, the first splash, and only changes through
     * changeScreen, the pause parking in showNotify and hideNotify, or the resume in keyPressed.
     */
    static byte screenId = -5;
    /**
     * One step of history, written by changeScreen. handleMenuAction and handleMenuBack branch on
     * it to return to the list or detail screen that opened an offer.
     */
    static byte previousScreenId = -5;
    static byte olderScreenId = -5;
    /**
     * Screen 107 reads this on its second frame to decide between drawing a menu selection and
     * re-entering itself.
     */
    static byte menuIndex = 0;
    /**
     * The per-screen frame clock, zeroed by changeScreen. The main menu (2) and the chapter cards
     * (115) reuse it as the selected entry index instead, which keeps the selection within
     * 0..length-1 by wrapping.
     */
    private static int stepCounter = 0;
    /**
     * Counts every painted frame and is never reset. Blinking prompts and looping animations take
     * it modulo a small period.
     */
    static int tickCount = 0;
    /**
     * The single GameWorld, built in the constructor. Screens ask it for deferred work through
     * setPendingAction instead of doing the loading themselves.
     */
    GameWorld gameState;
    static Hud instance;
    /**
     * A Scene that screens 99 and 24 render, and that receives keys on screen 99.
     */
    Scene overlay;
    static boolean keyHeld;
    /**
     * Raised only for the confirm and left soft keys on screens that get keys. It is cleared on
     * key release and on every screen change.
     */
    public static boolean keyDown = false;
    private Image splashImage;
    /**
     * Maps the main menu cursor (stepCounter) to a row of the menu strip image, where each row is
     * 20 pixels high. Its length, 7, is also the wrap size for left and right.
     */
    private byte[] menuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
    /**
     * Parallel arrays indexed by stepCounter on the chapter card screen (115). Both must have the
     * same length, because only chapterTitles.length is used for wrapping.
     */
    static String[] chapterTitles;
    static String[] chapterTexts;
    /**
     * Frames elapsed on the current chapter card, from 0 to 50. The red progress bar is twice this
     * many pixels wide.
     */
    private byte scrollOffset;
    static String[] unusedTexts;
    /**
     * Frames since the last changeScreen, counted by drawLoading. It picks the loading dots and,
     * at zero, triggers a fresh random hint.
     */
    private static int hintTimer;
    private String[] hints;
    private static int hintIndex;
    /**
     * Frames spent on the initial load screen (0). It only grows and is not reset in this class.
     */
    private static int loadProgress;
    /**
     * The edge length of the transition wipe grid, set to 24 in the static block. It must be
     * non-zero, because 240 and 320 are divided by it.
     */
    private static byte cellSize;
    /**
     * The reveal wipe's (13) progress. It goes back to 0 when the wipe finishes, so the next wipe
     * picks a fresh random style.
     */
    private static byte transitionStep;
    /**
     * The wipe style (0, 1 or 2) picked by randomRange at the start of the reveal (13) and
     * close-in (14) transitions.
     */
    private static int transitionType;
    /**
     * The band position for drawWipe. Screen 23 also reads it to run its asset swap exactly once,
     * when it equals 1.
     */
    private static int fadeStep;
    /**
     * The counter behind tickIdle. It is shared by every caller, so calls from two places would
     * interleave their counts.
     */
    private static int idleCounter;
    /**
     * Selects the modal overlay that paint draws after the screen and that keyPressed serves
     * first. 0 means none; each overlay sets it back to 0 when it closes.
     */
    static byte subState;
    static boolean flag;
    /**
     * The current height in pixels of the growing message box in overlay 7. setDialog starts it at
     * 11.
     */
    private static int textScroll;
    private static String dialogText;
    /**
     * setDialog's text cut into 9-character lines, drawn 20 pixels apart once the box is full.
     */
    private static String[] dialogLines;
    /**
     * Index into wobbleOffsets for the sliding popups. Values 0..2 slide in, 3 is the rest
     * position where a key is awaited, and 4..7 slide out. Reaching 8 ends the entry.
     */
    private static byte wobbleIndex;
    /**
     * One entry per text row. Each entry is a char[2][] pair filled by Effects.registerLine. The
     * popup overlays use its length both as a loop count and to choose the grid wrap width.
     */
    private static char[][][] dialogBlocks;
    /**
     * The pending popup entries for overlays 1 and 9. Only the head is drawn; it is removed after
     * it slides out, so later calls to setDialogLines queue up behind it.
     */
    private static Vector dialogQueue;
    /**
     * Horizontal offsets in pixels, one for each wobbleIndex step. Index 3 is zero, the resting
     * place. For example, step 0 draws the popup 120 pixels to the right and step 7 draws it 240
     * pixels to the left, fully off screen.
     */
    private int[] wobbleOffsets = new int[]{120, 60, 30, 0, -30, -60, -120, -240};
    private static String currentTitle;
    /**
     * slideTarget is the intro's total tick count and slideCounter the ticks left. Their
     * difference, divided by 3, is the intro phase. setSlideTiming sets both to the same value.
     */
    private static int slideTarget;
    private static int slideCounter;
    /**
     * Phase thresholds for shouldDrawIntro, in units of 3 ticks. 10 starts the first sprite, 13
     * starts the animated sprite and the top-image shrink, 26 holds the final layout, 32 starts
     * the second frame set and 35 ends the intro.
     */
    private int introStart = 10;
    private int introPhase = 13;
    private int introEnd = 32;
    private int introSplit = 13;
    private int introRise = 26;
    private int introLast = 35;
    /**
     * Frame tables for SpriteRenderer.queueImageFrame. spriteFrames with spriteRects drive the
     * phase 10 to 12 animation, and spriteFramesC with spriteFramesB drive phases 32 and 33.
     */
    private static byte[][] spriteRects;
    private static byte[][] spriteFrames;
    private static byte[][] spriteFramesB;
    private static byte[][] spriteFramesC;
    /**
     * Parallel particle arrays of equal length (200), created on the intro's first phase.
     * updateParticles reads all five, so they must exist before it runs.
     */
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleKind;
    private static int[] particleSpeedX;
    private static int[] particleSpeedY;
    /**
     * Subtitle scroll progress in frames, with each frame moving the text up 2 pixels. scrollLimit
     * is the frame at which skipping becomes allowed.
     */
    private static int scrollPos;
    private static int scrollLimit;
    private static String[] subtitleLines;
    private static boolean subtitleDone;
    /**
     * charsPerLine*revealSpeed is the size of one typewriter page (12*2 = 24 characters).
     * charsPerLine also sets the grid wrap width and the menu footer line width.
     */
    private static byte charsPerLine;
    private static byte revealSpeed;
    /**
     * A char[2][] filled by Effects.registerLine in setTextBlocks. textBlocks[0].length is the
     * total text length that textPos runs up to.
     */
    private static char[][] textBlocks;
    private static int textStart;
    private static int textPos;
    /**
     * Chooses which side the portrait and speaker name go on in the text overlays and title bar.
     * Overlay 2 and drawTitleBar test for 0, while overlay 10 tests for 1.
     */
    private static int layoutVariant;
    private static String caption;
    /**
     * Set by a confirm key in overlays 2 and 10 and used up on the next paint, so the page logic
     * only changes during drawing.
     */
    private static boolean advanceRequested;
    /**
     * The highlighted row of overlay 4, starting at 0. A cancel on the right soft key sets it to
     * -1, so a caller can tell a cancel from a choice after subState returns to 0.
     */
    static int menuSelection;
    private static String footerText;
    private static String[] menuItems;
    private static boolean allowBack;
    /**
     * The screen that was showing when showNotify or hideNotify switched to the pause screen. It
     * is restored on resume.
     */
    private byte savedScreenId;
    /**
     * Rectangles as {x, y, width, height} in screen pixels. pointerPressed turns a tap in each one
     * into a fixed key code, matched by index.
     */
    private int[][] touchRegions = new int[][]{{123, 7, 42, 15}, {19, 8, 50, 14}, {0, 280, 40, 40}, {200, 280, 40, 40}, {100, 280, 40, 40}};

    public static int lineOffset(int stepFactor, int baseOffset) {
        // Vertical gap between evenly spaced text rows, doubled. The free height left after
        // stepFactor rows of fontHeight is split into stepFactor+1 gaps. With baseOffset 100,
        // stepFactor 3 and fontHeight 16: (100-48)/4 = 13, shifted left once gives 26.
        return (baseOffset - stepFactor * fontHeight) / (stepFactor + 1) << 1;
    }

    /**
     * Publishes this canvas in the static instance field, then builds the world and the overlay
     * scene once. Neither field is reassigned elsewhere in this class.
     */
    public Hud() {
        int[] slideOffsets = new int[]{120, 60, 30, 0, -30, -60, -120, -240};
        this.setFullScreenMode(true);
        instance = this;
        this.gameState = new GameWorld();
        new IntroScreen();
        this.overlay = new Scene();
    }

    /**
     * One frame: count the tick, run sound, queue the current screen's drawing, queue any overlay
     * for subState, then flush the queue. Drawing is only queued, never immediate, except the
     * pause screen (9), which draws straight to graphics.
     */
    protected final void paint(Graphics graphics) {
        // The font is set before any drawing, so direct drawString calls such as those on the
        // pause screen use the small font.
        graphics.setFont(font);
        ++tickCount;
        // Sound is advanced on every frame, including the pause screen.
        GameWorld.playSound();
        // The screen id selects both the frame's drawing and, for loading screens, a staged step
        // list timed by stepCounter.
        switch (screenId) {
            case 2: {
                // With the camera at (0, 0), camX and camY below are the screen origin, so the
                // menu art is laid out in screen pixels.
                this.fillBackground(graphics, 0);
                Camera.setPosition(0, 0);
                // Until the intro finishes, shouldDrawIntro queues the intro frame itself and the
                // menu art is skipped. Once it returns true, this branch draws the same final
                // layout as the last intro phase.
                if (!this.shouldDrawIntro()) break;
                int n = Camera.camX;
                int n2 = Camera.camY;
                // Particles keep drifting behind the menu after the intro, thinned to at least 20
                // by updateParticles.
                Hud.updateParticles();
                // The top image is drawn as two 120-pixel halves taken from row 208, the second
                // mirrored with flag 1, and the lower image sits under it at y+105. This matches
                // the last intro stage, so the switch to the menu does not jump.
                SpriteRenderer.queueImageRegion(1, 22, n, n2, 0, 208, 120, 105, (byte)0, (byte)0, 0);
                SpriteRenderer.queueImageRegion(1, 22, n + 120, n2, 0, 208, 120, 105, (byte)0, (byte)1, 0);
                SpriteRenderer.queueImageRegion(6, 0, n, n2 + 105, 0, 0, 240, 215, (byte)0, (byte)0, 0);
                // The sprite loops through frames 17 to 21, one frame every two ticks: 17 +
                // tickCount/2 % 5.
                ActionQueue.drawSprite(3, 60, 17 + tickCount / 2 % 5, 0, n + 33 + 7, n2 + 296 - 19, 1, ConfigData.sheetA[60], ConfigData.sheetB[60], ConfigData.sheetC[60][0]);
                SpriteRenderer.queueImageSized(6, 6, n + 240 - 23, n2 + 12, (byte)6, (byte)0, 10);
                // The strip row for the current entry: menuOrder[stepCounter]*20 picks a 105x20
                // slice of the strip image.
                SpriteRenderer.queueImageRegion(6, 1, n + 119, n2 + 265, 0, this.menuOrder[stepCounter] * 20, 105, 20, (byte)0, (byte)0, 10);
                // Two copies of the same image sit on either side of the menu strip, the second
                // mirrored with flag 1.
                SpriteRenderer.queueImageSized(6, 7, n + 104, n2 + 274, (byte)0, (byte)0, 5);
                SpriteRenderer.queueImageSized(6, 7, n + 196, n2 + 261, (byte)0, (byte)1, 5);
                break;
            }
            case -2: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                break;
            }
            case 1: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                break;
            }
            case -5: {
                this.drawSplash(graphics, -5);
                break;
            }
            case -4: {
                this.drawSplash(graphics, -4);
                break;
            }
            case -6: {
                this.drawSplash(graphics, -6);
                break;
            }
            case 13: {
                // The world is drawn under the wipe, so cells that have been revealed show the
                // live scene. Spawning is allowed again right away.
                GameWorld.drawAllNpcs();
                this.gameState.drawWorld(graphics);
                GameWorld.spawnBlocked = false;
                // Number of cells across and down, plus one so the last partial cell is covered.
                // With cellSize 24: 240/24+1 = 11 columns and 320/24+1 = 14 rows.
                byte by = (byte)(240 / cellSize + 1);
                // The same rounding-up count for rows. With cellSize 24, 320/24+1 gives 14 rows.
                byte by2 = (byte)(320 / cellSize + 1);
                // A random wipe style is picked on the first frame of each transition and kept
                // until it ends.
                if (transitionStep == 0) {
                    transitionType = SpriteRenderer.randomRange(0, 2);
                }
                // Becomes true only on the frame the wipe finishes, and moves the game on to the
                // world screen.
                boolean bl = false;
                // transitionStep also advances once more inside the block, so it moves by 2 per
                // frame. With cellSize 24 and 14 rows, the wipe runs until the step passes 14+24-5
                // = 33.
                if (++transitionStep <= by2 + cellSize - 5) {
                    if (transitionType == 0) {
                        // Columns are the outer loop and rows the inner, but the shrink depends
                        // only on their sum, so the order does not change the picture.
                        for (int i = 0; i < by; ++i) {
                            for (int i2 = 0; i2 < by2; ++i2) {
                                // Diagonal reveal: each cell's square shrinks as the step passes
                                // its row+column sum. The size is clamped at zero so cells already
                                // uncovered draw nothing.
                                int n = Math.max(i + i2 - transitionStep + cellSize, 0);
                                SpriteRenderer.queueRectShape(Camera.camX + i * cellSize, Camera.camY + i2 * cellSize, n, n, true, (byte)0, 0, 10200);
                            }
                        }
                    } else if (transitionType == 1) {
                        for (int i = 0; i < 16; ++i) {
                            if (transitionStep >= i) {
                                // Vertical bars start shrinking one step apart each, from left to
                                // right. The 16 bars are each 16 pixels wide at i<<4.
                                SpriteRenderer.queueRectShape(Camera.camX + 1 * (transitionStep - i) + (i << 4), Camera.camY, Math.max(0, 12 - (transitionStep - i)), 320, true, (byte)0, 0, 10200);
                                continue;
                            }
                            // A bar whose start step has not come yet is still drawn at full
                            // 16-pixel width, so the screen stays covered.
                            SpriteRenderer.queueRectShape(Camera.camX + (i << 4), Camera.camY, 16, 320, true, (byte)0, 0, 10200);
                        }
                    } else {
                        for (int i = 0; i < 21; ++i) {
                            if (transitionStep >= i) {
                                // The same staggered shrink using 21 horizontal bands, each 16
                                // pixels high, which covers the 320-pixel height.
                                SpriteRenderer.queueRectShape(Camera.camX, Camera.camY + 1 * (transitionStep - i) + (i << 4), 240, Math.max(0, 18 - (transitionStep - i)), true, (byte)0, 0, 10200);
                                continue;
                            }
                            // Bands that have not started yet cover their full 16-pixel strip.
                            SpriteRenderer.queueRectShape(Camera.camX, Camera.camY + (i << 4), 240, 16, true, (byte)0, 0, 10200);
                        }
                    }
                    ++transitionStep;
                } else {
                    // Reset before changeScreen, so the next screen-13 wipe starts again from step
                    // 0 and picks a new style.
                    transitionStep = 0;
                    bl = true;
                }
                // The world screen (7) is only entered after the wipe reports done. transitionStep
                // has already been reset for the next use.
                if (!bl) break;
                Hud.changeScreen((byte)7);
                break;
            }
            case 3: {
                this.fillBlack(graphics, 0);
                Effects.drawStory();
                break;
            }
            case 14: {
                this.gameState.drawWorld(graphics);
                GameWorld.spawnBlocked = true;
                // The world is still drawn under the closing squares, and spawning is held off
                // while they grow.
                if (stepCounter == 0) {
                    transitionType = SpriteRenderer.randomRange(0, 2);
                }
                // Squares grow 4 pixels a frame for 9 frames. After that a full-screen fill hides
                // the world while the next screen is chosen.
                if (stepCounter <= 8) {
                    if (transitionType == 0) {
                        for (int i = 0; i < 320 / cellSize + 1; ++i) {
                            for (int i3 = 0; i3 < 240 / cellSize + 1; ++i3) {
                                // The fill is white when GameWorld.windStrong is set and black
                                // otherwise, the same rule fillBackground uses.
                                SpriteRenderer.queueRectShape(Camera.camX + i3 * cellSize, Camera.camY + i * cellSize, stepCounter << 2, stepCounter << 2, true, (byte)0, GameWorld.windStrong ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    } else if (transitionType == 1) {
                        int n = cellSize << 1;
                        for (int i = 0; i < 320 / n + 1; ++i) {
                            for (int i4 = 0; i4 < 240 / n + 1; ++i4) {
                                // Squares are centred in each double-size cell, so they grow
                                // outward from the middle.
                                SpriteRenderer.queueRectShape(Camera.camX + i4 * n + n / 2 - (stepCounter << 1), Camera.camY + i * n + n / 2 - (stepCounter << 1), stepCounter << 2, stepCounter << 2, true, (byte)0, GameWorld.windStrong ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    } else {
                        int n = cellSize << 1;
                        for (int i = 0; i < 320 / n + 1; ++i) {
                            for (int i5 = 0; i5 < 240 / n + 1; ++i5) {
                                SpriteRenderer.queueRectShape(Camera.camX + i5 * n + n / 2 - (stepCounter << 1), Camera.camY + i * n + n / 2 - (stepCounter << 1), stepCounter << 2, stepCounter << 2, true, (byte)0, GameWorld.windStrong ? 0xFFFFFF : 0, 10200);
                            }
                        }
                    }
                } else {
                    // From the tenth frame on, a single full-screen fill keeps the world hidden
                    // while the route below is chosen.
                    SpriteRenderer.queueRectShape(Camera.camX, Camera.camY, 240, 320, true, (byte)0, GameWorld.windStrong ? 0xFFFFFF : 0, 10200);
                    // Route after the close-in: game over goes to the end screen (16). Otherwise,
                    // in loading mode, the route depends on the last battle. A boss win revives
                    // the party and reloads (23). A result of 0 goes to the fail screen (8). Any
                    // other result also reloads. With no loading flag the game goes through the
                    // loading screen (1).
                    if (GameWorld.gameOver) {
                        Hud.changeScreen((byte)16);
                    } else if (GameWorld.loading) {
                        if (BattleScreen.bossDefeated) {
                            GameWorld.reviveHeroes(GameWorld.partyIds);
                            Hud.changeScreen((byte)23);
                            // Pending action 9 is queued for the reload screen (23), which swaps
                            // assets during its wipe.
                            this.gameState.setPendingAction((byte)9);
                        } else if (BattleScreen.battleResult == 0) {
                            Hud.changeScreen((byte)8);
                        } else {
                            Hud.changeScreen((byte)23);
                            this.gameState.setPendingAction((byte)9);
                        }
                    } else {
                        Hud.changeScreen((byte)1);
                        this.gameState.setPendingAction((byte)7);
                    }
                }
                // This runs after any changeScreen above, so the next screen sees stepCounter 1 on
                // its first frame instead of 0.
                ++stepCounter;
                break;
            }
            case 4: {
                Effects.drawMainMenu();
                break;
            }
            case 6: {
                Effects.drawSaveMenu();
                break;
            }
            case 5: {
                Effects.drawPauseMenu();
                break;
            }
            case 12: 
            case 27: 
            case 34: {
                this.fillBlack(graphics, 0);
                Effects.drawTitleMenu();
                break;
            }
            case 7: {
                // The world state is advanced before the restart hint and the world are queued, so
                // each frame draws the updated positions.
                this.gameState.updateWorld();
                // The red restart hint on scene 12 blinks: it is hidden one frame in ten.
                if (GameWorld.sceneId == 12 && tickCount % 10 != 0 && GameWorld.gameRunning) {
                    SpriteRenderer.queueText("1\u952e\u91cd\u65b0\u5f00\u59cb\u6e38\u620f", Camera.camX, Camera.camY + Camera.camHeight, (byte)2, 0xFF0000, 20000);
                }
                this.gameState.drawWorld(graphics);
                break;
            }
            case 51: 
            case 50: {
                this.fillBlack(graphics, 0);
                Effects.drawNpcMenu();
                break;
            }
            case 19: {
                // Screen 19 resets and starts the controller on every frame and queues no drawing
                // of its own here.
                GameWorld.controller.reset();
                GameWorld.controller.start();
                break;
            }
            case 22: {
                GameWorld.controller.reset();
                GameWorld.controller.start();
                // While the wipe runs the controller is still restarted each frame. When drawWipe
                // reports the fifth call, the game enters screen 19 with BattleScreen mode 0.
                if (!Hud.drawWipe()) break;
                Hud.changeScreen((byte)19);
                BattleScreen.setMode((byte)0);
                break;
            }
            case 20: {
                this.fillBackground(graphics, 0);
                // After 9 idle frames, a pending action is queued and the game moves on to the
                // wipe screen (22).
                if (Hud.tickIdle()) {
                    this.gameState.setPendingAction((byte)8);
                    Hud.changeScreen((byte)22);
                }
                ++stepCounter;
                // The loading text is only drawn from the sixth frame on, so short waits show
                // nothing.
                if (stepCounter < 6) break;
                this.drawLoading(Camera.camX, Camera.camY);
                break;
            }
            case 16: {
                this.fillBackground(graphics, 0);
                Camera.setPosition(0, 0);
                GameWorld.drawFrame(0, 0);
                // Three lines of ending text are stacked 20 pixels apart, starting at y 130 and
                // centred on x 120.
                String[] stringArray = new String[]{"\u606d\u559c\u4f60", "\u901a\u5173\u4e86", "\u8bf7\u671f\u5f85\u4e0b\u4e00\u671f"};
                int n = 0;
                while (true) {
                    if (n < stringArray.length) {
                        SpriteRenderer.queueText(stringArray[n], 120, 130 + n * 20, (byte)4, 0xFFFFFF, 20);
                        ++n;
                        continue;
                    }
                    // The ending text is held for 30 frames before the pending action is queued.
                    // The action is queued again on every later frame while the screen stays here.
                    if (++stepCounter < 30) break;
                    GameWorld.instance.setPendingAction((byte)5, (byte)2);
                    break;
                }
                break;
            }
            case 0: {
                this.fillBackground(graphics, 0);
                int n = Camera.camX;
                int n3 = Camera.camY;
                // The text is anchored near the bottom right of the screen.
                SpriteRenderer.queueText("\u521d\u59cb\u8d44\u6599\u8f7d\u5165\u4e2d", n + 240 - 140, n3 + 320, (byte)2, 0xFFFFFF, 12000);
                // Leaves the initial-load screen only after at least 30 frames and once
                // GameWorld.menuOpen is set. Either condition alone keeps waiting.
                if (loadProgress >= 30 && GameWorld.menuOpen) {
                    Hud.changeScreen((byte)-2);
                    this.gameState.setPendingAction((byte)2);
                }
                ++loadProgress;
                break;
            }
            case 74: 
            case 73: 
            case 39: 
            case 75: 
            case 76: {
                this.fillBlack(graphics, 0);
                Effects.drawDetailMenu();
                break;
            }
            case 101: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                // The first frame only shows the loading text. On the second frame (stepCounter
                // 1), action 11 is queued once with argument 7.
                if (stepCounter == 1) {
                    GameWorld.instance.setPendingAction((byte)11, (byte)7);
                }
                ++stepCounter;
                break;
            }
            case 104: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                // The heavy reload runs on frame 3, after two loading frames have already been
                // drawn. Map icons are copied out of ActionQueue.queue before that queue is
                // cleared, so they survive the reset.
                if (stepCounter == 3) {
                    // The list is emptied before copying, so icons from earlier reloads do not
                    // pile up.
                    GameWorld.mapIcons.removeAllElements();
                    int n = 0;
                    while (true) {
                        if (n >= ActionQueue.queue.size()) {
                            ActionQueue.queue.removeAllElements();
                            GameWorld.startEffect(2, 0);
                            Camera.clear();
                            Camera.layer = null;
                            // Image groups are released before ConfigData.reset and the reloads
                            // below. This order keeps the old and new image sets from being held
                            // at the same time.
                            SpriteRenderer.clearGroup(SpriteRenderer.groupCount);
                            SpriteRenderer.clearGroup(2);
                            SpriteRenderer.clearGroup(8);
                            SpriteRenderer.clearGroup(10);
                            ConfigData.reset();
                            SpriteRenderer.loadGroup(0);
                            // This fixed list of image names is loaded into group 9 before group 9
                            // is built.
                            SpriteRenderer.loadImagesScattered(9, new String[]{"0", "2", "3", "6", "10", "11", "13", "15", "16", "18", "19", "21", "24", "39", "44", "45", "48", "49", "51", "53", "54", "57", "58", "59", "60", "65", "75", "80", "101", "113", "110"});
                            SpriteRenderer.loadGroup(9);
                            GameWorld.loadScriptStrings(GameWorld.partyIds, null, GameWorld.view.slot);
                            // GameWorld.partyLocked chooses which one of two images goes into
                            // group 1.
                            if (!GameWorld.partyLocked) {
                                SpriteRenderer.loadImagesScattered(1, new String[]{"20"});
                            } else {
                                SpriteRenderer.loadImagesScattered(1, new String[]{"22"});
                            }
                            SpriteRenderer.clearGroup(3);
                            break;
                        }
                        GameWorld.mapIcons.addElement(ActionQueue.queue.elementAt(n));
                        ++n;
                    }
                }
                // Two frames after the reload the game moves on to screen 20, which waits for the
                // idle tick.
                if (stepCounter == 5) {
                    Hud.changeScreen((byte)20);
                }
                ++stepCounter;
                break;
            }
            case 115: {
                int n = Camera.camX;
                int n4 = Camera.camY;
                this.fillBlack(graphics, 0);
                // The chapter image is taken from group 11 at index stepCounter+3. Indices 0, 1
                // and 2 of the same group are drawn below as the arrows, the bar frame and the
                // card frame.
                SpriteRenderer.queueImageSized(11, stepCounter + 3, n + 32, n4 + 30, (byte)0, (byte)0, 1);
                SpriteRenderer.queueText(chapterTitles[stepCounter], n + 120, n4 + 90, (byte)3, 0xFFFFFF, 1);
                // The chapter text is wrapped at 10 characters and drawn 20 pixels per line below
                // the title.
                String[] stringArray = Hud.splitText(chapterTexts[stepCounter], 10);
                int n5 = 0;
                while (n5 < stringArray.length) {
                    SpriteRenderer.queueText(stringArray[n5], n + 120, n4 + 110 + n5 * 20, (byte)3, 0xFFFFFF, 1);
                    ++n5;
                }
                SpriteRenderer.queueImageSized(11, 2, n + 40, n4 + 30 + 165 + 10, (byte)0, (byte)0, 1);
                SpriteRenderer.queueImageSized(11, 1, n + 67, n4 + 255, (byte)0, (byte)0, 1);
                SpriteRenderer.queueRectShape(n + 70, n4 + 258, this.scrollOffset << 1, 3, true, (byte)0, 0xFF0000, 1);
                // The arrows shift one pixel outward for two ticks out of every four (tickCount%4
                // < 2 keeps them still), so they pulse. The right arrow is mirrored with flag 1.
                SpriteRenderer.queueImageSized(11, 0, n + 3 + (tickCount % 4 < 2 ? 0 : -1), n4 + 220, (byte)0, (byte)0, 1);
                SpriteRenderer.queueImageSized(11, 0, n + 240 - 18 + (tickCount % 4 < 2 ? 0 : 1), n4 + 220, (byte)0, (byte)1, 1);
                // Each chapter card shows for 51 frames. The red bar grows 2 pixels a frame
                // (scrollOffset<<1), then the next chapter comes up, wrapping back to the first.
                if (++this.scrollOffset > 50) {
                    this.scrollOffset = 0;
                    stepCounter = stepCounter == chapterTitles.length - 1 ? 0 : stepCounter + 1;
                }
                Hud.drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355", 1);
                break;
            }
            case 60: 
            case 83: 
            case 84: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                break;
            }
            case 61: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                Effects.drawConfirmMenu();
                break;
            }
            case 103: 
            case 109: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                // On the second frame, list paging and the cursor are reset before the pending
                // action reloads the list, so the list opens at its first page.
                if (stepCounter == 1) {
                    Effects.pageStart = 0;
                    Effects.cursorIndex = 0;
                    Effects.listExpanded = false;
                    GameWorld.instance.setPendingAction((byte)11, (byte)7);
                }
                ++stepCounter;
                break;
            }
            case -3: {
                this.fillBackground(graphics, 0);
                int n = Camera.camX;
                int n6 = Camera.camY;
                String[] stringArray = new String[]{"\u8981\u6253\u5f00\u58f0\u97f3\u5417\uff1f"};
                // A one-line question with yes and no soft keys. In keyPressed, both answers lead
                // to the same screen and action.
                SpriteRenderer.queueText(stringArray[0], n + 120, n6 + 160, (byte)4, 0xFFFFFF, 50);
                Hud.drawSoftKeys("\u662f", "\u5426", 50);
                // Two small slices of one image mark the soft-key corners, the left slice at x 0
                // to 20 and the right slice at x 20 to 40.
                SpriteRenderer.queueImageRegion(6, 9, n + 5, n6 + 320 - 5, 0, 0, 20, 18, (byte)2, (byte)0, 50);
                SpriteRenderer.queueImageRegion(6, 9, n + 240 - 5, n6 + 320 - 5, 20, 0, 20, 18, (byte)8, (byte)0, 50);
                break;
            }
            case 17: {
                this.fillBackground(graphics, 0);
                int n = Camera.camX;
                int n7 = Camera.camY;
                GameWorld.drawFrame(0, 0);
                // Confirmed with the left soft key in keyPressed, which quits the app. The right
                // soft key returns to the main menu.
                SpriteRenderer.queueText("\u662f\u5426\u9000\u51fa\u6e38\u620f", n + 50 + 70, n7 + 148 + 12, (byte)4, 0xFFF8A9, 10500);
                Hud.drawSoftKeys("\u662f", "\u5426", 10500);
                break;
            }
            case 77: 
            case 78: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                break;
            }
            case 102: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                if (stepCounter == 1) {
                    // Queued once on the second frame. Later frames only show the loading text
                    // until the pending action changes the screen.
                    this.gameState.setPendingAction((byte)10, (byte)59);
                }
                ++stepCounter;
                break;
            }
            case 62: {
                this.fillBlack(graphics, 0);
                Effects.drawMainMenu();
                break;
            }
            case 59: {
                this.fillBlack(graphics, 0);
                Effects.drawMapMenu();
                break;
            }
            case 85: 
            case 86: {
                this.fillBlack(graphics, 0);
                Effects.drawTextMenu();
                break;
            }
            case 99: 
            case 24: {
                // The scene draws itself at the camera origin at layer 10500. Screen 24 ignores
                // keys, while screen 99 forwards them to the same scene.
                this.overlay.render(Camera.camX, Camera.camY, 10500);
                break;
            }
            case 30: {
                this.fillBlack(graphics, 0);
                Effects.drawItemMenu();
                break;
            }
            case 82: {
                Effects.drawResultMenu();
                break;
            }
            case 54: {
                this.fillBlack(graphics, 0);
                Effects.drawBuyMenu();
                // The sell layer is queued after the buy layer, so it draws over it.
                Effects.drawSellMenu();
                break;
            }
            case 87: 
            case 96: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                // The list is drawn and then the entry at Effects.heroIndex is marked, so the
                // marker sits over the list.
                Effects.selectIndex(Effects.heroIndex);
                break;
            }
            case 79: 
            case 63: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                Effects.drawHintMenu();
                break;
            }
            case 42: {
                this.fillBlack(graphics, 0);
                Effects.drawSkillMenu();
                break;
            }
            case 97: {
                this.fillBlack(graphics, 0);
                Effects.drawItemMenu();
                break;
            }
            case 33: {
                this.fillBlack(graphics, 0);
                Effects.drawSkillMenu();
                break;
            }
            case 81: 
            case 32: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                break;
            }
            case 45: {
                this.fillBackground(graphics, 0);
                Effects.drawEquipMenu();
                break;
            }
            case 38: {
                this.fillBlack(graphics, 0);
                Effects.drawDetailMenu();
                break;
            }
            case 72: {
                this.fillBlack(graphics, 0);
                Effects.drawDetailMenu();
                break;
            }
            case 31: {
                this.fillBlack(graphics, 0);
                Effects.drawDetailMenu();
                break;
            }
            case 36: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                break;
            }
            case 100: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                if (stepCounter == 1) {
                    this.gameState.setPendingAction((byte)10, (byte)3);
                }
                ++stepCounter;
                break;
            }
            case 47: {
                Camera.render();
                break;
            }
            case 108: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                if (stepCounter == 1) {
                    this.gameState.setPendingAction((byte)10, (byte)53);
                }
                ++stepCounter;
                break;
            }
            case 43: {
                this.fillBlack(graphics, 0);
                Effects.drawEquipMenu();
                Effects.drawEquipSlots();
                break;
            }
            case 41: {
                this.fillBlack(graphics, 0);
                Effects.drawSkillMenu();
                Effects.selectIndex(Effects.skillCursor);
                break;
            }
            case 40: {
                this.fillBlack(graphics, 0);
                Effects.drawEquipMenu();
                break;
            }
            case 64: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                Effects.selectIndex(Effects.heroIndex);
                break;
            }
            case 29: {
                this.fillBlack(graphics, 0);
                Effects.drawDeathMenu();
                break;
            }
            case 71: {
                this.fillBlack(graphics, 0);
                Effects.drawDeathMenu();
                Effects.drawRecordMenu();
                break;
            }
            case 95: {
                // These two screens differ only in the value they write to GameWorld.dialogActive
                // before calling stopNpcZero. Neither draws anything itself.
                GameWorld.dialogActive = false;
                this.gameState.stopNpcZero();
                break;
            }
            case 98: {
                GameWorld.dialogActive = true;
                this.gameState.stopNpcZero();
                break;
            }
            case 88: {
                int n = Camera.camX;
                int n8 = Camera.camY;
                GameWorld.drawFrame(0, 0);
                // The prompt is confirmed or refused in keyPressed. There, a confirm can only skip
                // once, guarded by flag 7.
                SpriteRenderer.queueText("\u662f\u5426\u8df3\u8fc7\u7247\u5934\u52a8\u753b", n + 50 + 70, n8 + 148 + 12, (byte)4, 0xFFF8A9, 10500);
                Hud.drawSoftKeys("\u662f", "\u5426", 10500);
                break;
            }
            case 106: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                // Stage 1 unloads the world layer. Stage 2 reloads group 9 and jumps to the screen
                // for ScriptRunner.stageNo (1 goes to 45, 2 goes to 37). Any other stage stays on
                // this loading screen.
                if (stepCounter == 1) {
                    Camera.clear();
                    Camera.layer = null;
                    SpriteRenderer.clearGroup(2);
                }
                if (stepCounter == 2) {
                    SpriteRenderer.loadGroup(9);
                    if (ScriptRunner.stageNo == 1) {
                        SpriteRenderer.setFadeActive(true);
                        Hud.changeScreen((byte)45);
                        GameWorld.mapDirty = true;
                    }
                    if (ScriptRunner.stageNo == 2) {
                        SpriteRenderer.setFadeActive(true);
                        Hud.changeScreen((byte)37);
                        GameWorld.sceneReady = true;
                    }
                }
                ++stepCounter;
                break;
            }
            case 107: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                if (stepCounter == 1) {
                    switch (menuIndex) {
                        case 0: {
                            // Menu index 0 hands control to Effects on the second frame. Other
                            // indices other than 1 just keep showing the loading text.
                            Effects.drawMenuSelection(1, 50);
                            break;
                        }
                        case 1: {
                            // Menu index 1 re-enters this same screen. changeScreen zeroes
                            // stepCounter, so frame 1 comes again on the next pass.
                            Hud.changeScreen((byte)107);
                            break;
                        }
                    }
                }
                ++stepCounter;
                break;
            }
            case 80: {
                Effects.clearMenuView();
                break;
            }
            case 8: {
                this.fillBackground(graphics, 0);
                int n = Camera.camX;
                int n9 = Camera.camY;
                GameWorld.drawFrame(0, 0);
                SpriteRenderer.queueText("\u6e38\u620f\u5931\u8d25", n + 120, n9 + 148 + 12, (byte)4, 0, 2);
                // The lower prompt flashes white on one frame in three and uses a second colour on
                // the other frames.
                SpriteRenderer.queueText("\u63095\u952e\u56de\u4e3b\u83dc\u5355", n + 120, n9 + 320 - 30, (byte)4, tickCount % 3 == 0 ? 0xFFFFFF : 12301493, 2);
                break;
            }
            case 9: {
                // Draws straight to graphics instead of queueing. The fill covers the whole
                // 240x320 screen, and anchor 17 is HCENTER|TOP, centring both lines on x 120.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(tickCount % 3 == 0 ? 0xFF0000 : 0xFFFFFF);
                graphics.drawString("\u6682 \u505c", 120, 160, 17);
                graphics.drawString("\u6309\u786e\u5b9a\u952e\u8fd4\u56de", 120, 180, 17);
                break;
            }
            case 15: {
                // Frame 0 prepares the view. From frame 3 the game returns to the world with
                // spawning allowed.
                if (stepCounter == 0) {
                    GameWorld.view.prepare();
                }
                if (++stepCounter >= 3) {
                    Hud.changeScreen((byte)7);
                    GameWorld.spawnBlocked = false;
                }
                this.gameState.drawWorld(graphics);
                break;
            }
            case 23: {
                this.fillBackground(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                // fadeStep is 1 only on the second call of drawWipe, so the asset swap runs once,
                // with the wipe already started on screen. drawWipe resets fadeStep to 0 when it
                // ends.
                if (fadeStep == 1) {
                    SpriteRenderer.clearGroup(9);
                    SpriteRenderer.clearGroup(0);
                    SpriteRenderer.clearGroup(4);
                    SpriteRenderer.clearGroup(3);
                    ConfigData.release();
                    SpriteRenderer.loadGroup(10);
                    SpriteRenderer.loadImagesScattered(9, new String[]{"100"});
                    SpriteRenderer.loadImagesScattered(8, Dialog.imageIds);
                    ConfigData.load(Dialog.imageIds);
                    GameWorld.view.restore();
                }
                if (!Hud.drawWipe()) break;
                Hud.changeScreen((byte)7);
                break;
            }
            case 37: {
                this.fillBackground(graphics, 0);
                Effects.drawDetailMenu();
                break;
            }
            case 52: {
                this.fillBlack(graphics, 0);
                Effects.drawTradeMenu();
                break;
            }
            case 53: {
                this.fillBlack(graphics, 0);
                Effects.drawBuyMenu();
                break;
            }
            case 58: {
                this.fillBlack(graphics, 0);
                Effects.drawSaleMenu();
                break;
            }
            case 65: {
                // Shows the popup of dialog lines built by setDialogBlocks. Keys on this screen go
                // to handleSubKey.
                this.drawMenuBackground(Camera.camX, Camera.camY, 10500);
                break;
            }
            case 70: {
                this.fillBlack(graphics, 0);
                Effects.drawListMenu();
                break;
            }
            case 105: {
                this.fillBlack(graphics, 0);
                this.drawLoading(Camera.camX, Camera.camY);
                if (stepCounter == 3) {
                    Effects.pageStart = 0;
                    Effects.cursorIndex = 0;
                    Effects.listExpanded = false;
                    GameWorld.instance.setPendingAction((byte)11, (byte)7);
                }
                ++stepCounter;
                break;
            }
        }
        // Overlays are not drawn while paused. The pause screen is plain graphics calls and would
        // be hidden under queued overlay layers.
        if (screenId != 9) {
            // Only one overlay is drawn per frame, above the screen layers, because of its high
            // layer numbers. Each case closes itself by setting subState back to 0.
            switch (subState) {
                case 1: {
                    int n = Camera.camX;
                    int n9 = Camera.camY;
                    int n10 = 21200;
                    // An empty queue or a null head draws nothing, and subState stays 1 until a
                    // key or new content changes it.
                    if (dialogQueue.size() <= 0) break;
                    char[][] cArray = (char[][])dialogQueue.elementAt(0);
                    if (cArray == null) break;
                    int n11 = cArray.length;
                    // A single line is counted in rows of 9 characters for the box height. 20
                    // characters gives (20+8)/9 = 3 rows, so the height is 4+3*20 = 64.
                    if (n11 == 1) {
                        int n12 = cArray[0].length;
                        // The row count sets the box height (4 + rows*20). The box is centred on y
                        // 160, so its top is 160 - height/2.
                        n11 = (n12 + 9 - 1) / 9;
                    }
                    int n13 = 4 + n11 * 20;
                    int n14 = n + 20;
                    int n15 = n9 + 160;
                    // Left and right halves of the popup frame, the right one 101 pixels over and
                    // drawn with transform flag 3. Both shift by the same slide offset.
                    SpriteRenderer.queueImageSized(7, 42, n14 + this.wobbleOffsets[wobbleIndex], n15 - n13 / 2, (byte)0, (byte)0, n10);
                    SpriteRenderer.queueImageSized(7, 42, n14 + 101 + this.wobbleOffsets[wobbleIndex], n15 - n13 / 2, (byte)0, (byte)3, n10);
                    // The text x is the screen centre (120) plus the slide offset, so the text
                    // moves with the frame.
                    int n16 = n14 - 20 + 120 + this.wobbleOffsets[wobbleIndex];
                    int n17 = 0;
                    // Queues the current entry once for each dialog block. The slide index then
                    // steps through wobbleOffsets, holding at index 3 until a key is pressed. Past
                    // the last offset the entry is removed. The overlay closes once the queue is
                    // empty.
                    while (true) {
                        if (n17 >= dialogBlocks.length) {
                            if (wobbleIndex != 3) {
                                ++wobbleIndex;
                            }
                            if (wobbleIndex == this.wobbleOffsets.length) {
                                if (dialogQueue.size() > 0) {
                                    wobbleIndex = 0;
                                    dialogQueue.removeElementAt(0);
                                    if (dialogQueue.size() > 0) break;
                                }
                                subState = 0;
                            }
                        } else {
                            // When there is a single row the grid wraps at 9 characters, matching
                            // the 9-character split in setDialogLines. Otherwise the limit of 99
                            // effectively keeps each row on one line.
                            SpriteRenderer.queueCharGrid(cArray, n16, Camera.camY + 140, charWidth, fontHeight, dialogBlocks.length == 1 ? 9 : 99, (byte)3, n10);
                            ++n17;
                            continue;
                        }
                        break;
                    }
                    break;
                }
                case 2: {
                    int n = Camera.camX;
                    int n18 = Camera.camY;
                    int n19 = 11000;
                    // Typewriter text: textPos is how far the text is revealed and textStart is
                    // the page start. A page holds charsPerLine*revealSpeed characters (12*2 = 24
                    // by default).
                    int n20 = textBlocks[0].length;
                    // On confirm: when all text is shown the box closes. When the page is still
                    // typing it completes at once. When the page is complete the next page starts
                    // at textPos.
                    if (advanceRequested) {
                        advanceRequested = false;
                        if (textPos >= n20) {
                            subState = 0;
                            break;
                        }
                        if (textPos < textStart + charsPerLine * revealSpeed) {
                            textPos = Math.min(textStart + charsPerLine * revealSpeed, n20);
                        } else {
                            textStart = textPos;
                        }
                    }
                    // The title bar is anchored to the bottom edge and its portrait is shown
                    // (true), on the side chosen by layoutVariant.
                    Hud.drawTitleBar(n, n18 + 320, 11000, true);
                    int n21 = n + 6;
                    int n22 = n18 + 320;
                    int n23 = n22 - 60;
                    // A caption holding the literal string "null" means no speaker name.
                    if (!caption.equals("null")) {
                        if (layoutVariant == 0) {
                            // With layoutVariant 0 the speaker name sits towards the right, above
                            // the portrait. With any other value it sits at the left.
                            SpriteRenderer.queueText(caption, n21 + 240 - 66, n23 - 14, (byte)3, 0xFAE505, n19 + 1);
                        } else {
                            SpriteRenderer.queueText(caption, n21 + 54, n23 - 14, (byte)3, 0xFAE505, n19 + 1);
                        }
                    }
                    // Only characters from textStart up to textPos are drawn, wrapped every
                    // charsPerLine characters on an 18x20 cell grid.
                    SpriteRenderer.queueCharGridFrame(textBlocks, n21 + 5, n22 - 49, 18, 20, textStart, textPos, charsPerLine, (byte)0, 11200);
                    // Reveals one more character per frame until the page end or the end of the
                    // text.
                    if (textPos >= Math.min(textStart + charsPerLine * revealSpeed, n20)) break;
                    ++textPos;
                    break;
                }
                case 3: {
                    int n = Camera.camX;
                    int n24 = Camera.camY;
                    int n25 = 11000;
                    if (subtitleLines != null) {
                        int n26 = subtitleLines.length;
                        // A 220-pixel band is queued behind the text, and a full-screen sprite is
                        // queued after the lines at the same layer.
                        SpriteRenderer.queueSprite(n, n24 + 50, 240, 220, 11000);
                        int n27;
                        if (n26 == 1) {
                            // A one-line subtitle is centred on its own width. Longer text is
                            // centred on the 10-character line width that splitText uses.
                            n27 = n + 120 - charWidth * subtitleLines[0].length() / 2;
                        } else {
                            n27 = n + 120 - charWidth * 10 / 2;
                        }
                        int n28 = 0;
                        while (n28 < subtitleLines.length) {
                            SpriteRenderer.queueText(subtitleLines[n28], n27, n24 + 320 - 50 + 20 + n28 * 23 - (scrollPos << 1), (byte)1, 0xFFFFFF, 11000);
                            ++n28;
                        }
                        SpriteRenderer.queueSprite(n, n24, 240, 320, 11000);
                        ++scrollPos;
                        // scrollPos moves the lines up 2 pixels a frame. The skip prompt is
                        // enabled once scrollPos reaches scrollLimit. Scrolling wraps about 115
                        // frames later.
                        if (scrollPos >= scrollLimit) {
                            subtitleDone = true;
                        }
                        // With scrollLimit 46 (4 lines), scrolling runs to frame 161 and then
                        // restarts from the bottom, while subtitleDone stays set.
                        if (scrollPos > scrollLimit + 110 + 5) {
                            scrollPos = 0;
                        }
                    }
                    if (!subtitleDone) break;
                    // Once skipping is allowed, the skip prompt is drawn at the bottom left,
                    // centred vertically on the last half line.
                    SpriteRenderer.queueText("\u8df3\u8fc7", n + 12, n24 + 320 - 10 + fontHeight / 2, (byte)2, 0xFFFFFF, 11000);
                    break;
                }
                case 7: {
                    int n = Camera.camX;
                    // The box grows 5 pixels per frame from 11 up to 144 and stays centred
                    // vertically. Text and the continue prompt appear only once it is full.
                    int n29 = Camera.camY + (320 - textScroll) / 2;
                    // The box spans the full width and grows at both edges. Its top is recomputed
                    // from textScroll each frame, so it stays centred.
                    SpriteRenderer.queueRectShape(n, n29, 240, textScroll, true, (byte)0, Integer.MIN_VALUE, 11000);
                    // Starting from 11, the height steps through 141 and then 146 before being
                    // clamped to 144. The text therefore first appears on the 28th frame.
                    textScroll = textScroll < 144 ? textScroll + 5 : 144;
                    if (textScroll != 144) break;
                    int[] nArray = new int[]{6, 7, 8};
                    short[] sArray = new short[]{0, 0, 100, 200};
                    int n30 = n29 + 10;
                    int n31 = n + 55;
                    int n32 = 0xFFFFFF;
                    int n33 = 0;
                    while (n33 < dialogLines.length) {
                        // Lines start 10 pixels below the box top and 55 pixels from the left,
                        // spaced 20 pixels apart.
                        SpriteRenderer.queueText(dialogLines[n33], n31, n30 + n33 * 20, (byte)0, n32, 12000);
                        ++n33;
                    }
                    SpriteRenderer.queueText("\u63095\u952e\u7ee7\u7eed", n + 120, n29 + textScroll + 20, (byte)3, 0xFF0000, 11000);
                    break;
                }
                case 9: {
                    int n = Camera.camX;
                    int n34 = Camera.camY;
                    int n35 = 21200;
                    if (dialogQueue.size() <= 0) break;
                    char[][] cArray = (char[][])dialogQueue.elementAt(0);
                    if (cArray == null) break;
                    int n36 = cArray.length;
                    if (n36 == 1) {
                        int n37 = cArray[0].length;
                        n36 = (n37 + 9 - 1) / 9;
                    }
                    int n38 = 4 + n36 * 20;
                    // A smaller version of overlay 1, placed higher (centred on y 80) with the
                    // halves 87 pixels apart. The text grid is queued once rather than once per
                    // block.
                    int n39 = n + 33;
                    int n40 = n34 + 80;
                    SpriteRenderer.queueImageSized(7, 42, n39 + this.wobbleOffsets[wobbleIndex], n40 - n38 / 2, (byte)0, (byte)0, n35);
                    SpriteRenderer.queueImageSized(7, 42, n39 + 87 + this.wobbleOffsets[wobbleIndex], n40 - n38 / 2, (byte)0, (byte)3, n35);
                    SpriteRenderer.queueCharGrid(cArray, n39 - 33 + 120 + this.wobbleOffsets[wobbleIndex], Camera.camY + 60, charWidth, fontHeight, dialogBlocks.length == 1 ? 9 : 99, (byte)3, n35);
                    // Same stepping as overlay 1: move forward until the rest position (3), wait
                    // there for a key, then slide out. After the eighth step the head entry is
                    // dropped.
                    if (wobbleIndex != 3) {
                        ++wobbleIndex;
                    }
                    if (wobbleIndex != this.wobbleOffsets.length) break;
                    if (dialogQueue.size() > 0) {
                        wobbleIndex = 0;
                        dialogQueue.removeElementAt(0);
                        if (dialogQueue.size() > 0) break;
                    }
                    subState = 0;
                    break;
                }
                case 8: {
                    this.drawMenuBackground(Camera.camX, Camera.camY, 12000);
                    break;
                }
                case 10: {
                    int n = Camera.camX;
                    int n41 = Camera.camY;
                    int n42 = 11000;
                    // The page and confirm logic match overlay 2. Only the box art and position
                    // differ.
                    int n43 = textBlocks[0].length;
                    if (advanceRequested) {
                        advanceRequested = false;
                        if (textPos >= n43) {
                            subState = 0;
                            break;
                        }
                        if (textPos < textStart + charsPerLine * revealSpeed) {
                            textPos = Math.min(textStart + charsPerLine * revealSpeed, n43);
                        } else {
                            textStart = textPos;
                        }
                    }
                    int n44 = Camera.camX;
                    // Shifting the base up by 160 puts the box's bottom edge at camY+160, the
                    // middle of the screen.
                    int n45 = Camera.camY - 160;
                    int n46 = 11000;
                    int n47 = n45 + 320;
                    // The box is built from four quarter pieces of one image, each 120x15, using
                    // transform flags 0 to 3 for the mirrored corners.
                    SpriteRenderer.queueImageRegion(7, 41, n44, n47 - 15, 0, 0, 120, 15, (byte)2, (byte)0, n46);
                    SpriteRenderer.queueImageRegion(7, 41, n44 + 120, n47 - 15, 0, 0, 120, 15, (byte)2, (byte)1, n46);
                    SpriteRenderer.queueImageRegion(7, 41, n44, n47, 0, 0, 120, 15, (byte)2, (byte)2, n46);
                    SpriteRenderer.queueImageRegion(7, 41, n44 + 120, n47, 0, 0, 120, 15, (byte)2, (byte)3, n46);
                    if (layoutVariant == 1) {
                        SpriteRenderer.queueImageSized(7, 61, n44 + 150, n47 - 28, (byte)2, (byte)0, n46);
                        SpriteRenderer.queueImageSized(7, 61, n44 + 180, n47 - 28, (byte)2, (byte)1, n46);
                    } else {
                        SpriteRenderer.queueImageSized(7, 61, n44, n47 - 28, (byte)2, (byte)0, n46);
                        SpriteRenderer.queueImageSized(7, 61, n44 + 30, n47 - 28, (byte)2, (byte)1, n46);
                    }
                    int n48 = n44 + 6;
                    int n49 = n45 + 320;
                    int n50 = 11000;
                    int n51 = n49 - 27;
                    if (!caption.equals("null")) {
                        if (layoutVariant == 1) {
                            // The name is drawn three times, offset by one pixel right and one
                            // pixel down, which thickens the strokes.
                            SpriteRenderer.queueText(caption, n48 + 184, n51 - 27, (byte)3, 0xFAE505, n50 + 1);
                            SpriteRenderer.queueText(caption, n48 + 185, n51 - 27, (byte)3, 0xFAE505, n50 + 1);
                            SpriteRenderer.queueText(caption, n48 + 184, n51 - 26, (byte)3, 0xFAE505, n50 + 1);
                        } else {
                            SpriteRenderer.queueText(caption, n48 + 44, n51 - 27, (byte)3, 0xFAE505, n50 + 1);
                            SpriteRenderer.queueText(caption, n48 + 45, n51 - 27, (byte)3, 0xFAE505, n50 + 1);
                            SpriteRenderer.queueText(caption, n48 + 44, n51 - 26, (byte)3, 0xFAE505, n50 + 1);
                        }
                    }
                    // A white copy of the text is drawn one pixel right and one pixel down from
                    // the framed copy, giving an outline or shadow.
                    SpriteRenderer.queueWhiteCharGrid(textBlocks, n48 + 6, n49 - 25, 18, 20, textStart, textPos, charsPerLine, (byte)0, 11000);
                    SpriteRenderer.queueCharGridFrame(textBlocks, n48 + 5, n49 - 26, 18, 20, textStart, textPos, charsPerLine, (byte)0, 11000);
                    if (textPos >= Math.min(textStart + charsPerLine * revealSpeed, n43)) break;
                    ++textPos;
                    break;
                }
                case 4: {
                    int n = Camera.camX;
                    int n52 = Camera.camY;
                    int n53 = 11000;
                    int n54 = n + 52;
                    int n55 = n52 + 160;
                    // Both row backgrounds are drawn in the normal style first, and the selected
                    // row is then overdrawn with style 1 inside the loop.
                    Effects.drawMenuBackground(n54, n55, 0);
                    Effects.drawMenuBackground(n54, n55 + 22, 0);
                    int n56 = 0;
                    while (n56 < menuItems.length) {
                        // The highlight background is only drawn for the first or second row.
                        // Selections beyond index 1 fall back to the second row's background.
                        if (menuSelection == 0) {
                            Effects.drawMenuBackground(n54, n55, 1);
                        } else {
                            Effects.drawMenuBackground(n54, n55 + 22, 1);
                        }
                        // Rows are 22 pixels apart. The selected row uses a dark orange text
                        // colour and the others a pale one.
                        SpriteRenderer.queueText(menuItems[n56], n54 + 68, n55 + 11 + n56 * 22 - 1, (byte)4, n56 == menuSelection ? 0xAF4A00 : 0xFFFFB9, 11500);
                        ++n56;
                    }
                    // A footer of the literal "null" means the menu has no bottom text.
                    if (footerText.equals("null")) break;
                    // The title bar is drawn without a portrait (false). The footer wraps at
                    // charsPerLine characters, 20 pixels per line.
                    Hud.drawTitleBar(n, n52 + 320, 11000, false);
                    Effects.drawFooter(footerText, n + 10, n52 + 320 - 44, 20, 0xE3D5A1, 11000, charsPerLine, (byte)0);
                }
            }
        }
        // Everything queued this frame, screen and overlay together, is drawn here in one pass.
        SpriteRenderer.flushQueue(graphics);
    }

    /**
     * Handles each key in three stages: number keys are folded into direction codes, the pause
     * screen and any overlay get the key first, and the rest is dispatched by screenId. Handlers
     * only change state; the result shows on the next paint.
     */
    public final void keyPressed(int n) {
        Object object = null;
        // While Effects reports a blocked menu, every key is dropped, including the resume keys on
        // the pause screen.
        if (Effects.isMenuBlocked()) {
            return;
        }
        int n2 = n;
        // Number keys 5, 6, 4, 8 and 2 are folded into the matching direction/fire codes (-5, -4,
        // -3, -2, -1), so every handler below only needs the negative codes. Soft keys -21/-22
        // pass through unchanged.
        switch (n) {
            case -5: 
            case 53: {
                n2 = -5;
                break;
            }
            case -4: 
            case 54: {
                n2 = -4;
                break;
            }
            case -3: 
            case 52: {
                n2 = -3;
                break;
            }
            case -2: 
            case 56: {
                n2 = -2;
                break;
            }
            case -1: 
            case 50: {
                n2 = -1;
                break;
            }
        }
        int n3 = n2;
        // The raw 1 key (MIDP code 49) calls updateBrickRound before the pause and overlay checks,
        // so it runs on every screen, even while paused or with an overlay open.
        if (n == 49) {
            this.gameState.updateBrickRound();
        }
        // The pause screen is handled before the overlay states and key remapping. While paused,
        // only the raw codes -21 and -5 resume. The numeric 5 key (53) is remapped to -5 only in
        // n2, and that remapped value is not checked here, so 53 does not resume.
        if (screenId == 9 && (n == -21 || n == -5)) {
            screenId = this.savedScreenId;
            keyDown = false;
            return;
        }
        if (screenId == 9) {
            return;
        }
        // A non-zero subState is a modal overlay that takes every key first. Only subState 0 falls
        // through to the per-screen handlers, and unknown overlay states swallow the key.
        switch (subState) {
            case 4: {
                switch (n2) {
                    case -1: {
                        // Up stops at the first row and down stops at the last row. Neither wraps.
                        menuSelection = Math.max(menuSelection - 1, 0);
                        return;
                    }
                    case -2: {
                        menuSelection = Math.min(menuSelection + 1, menuItems.length - 1);
                        return;
                    }
                    case -5: 
                    // Confirm closes the menu and keeps menuSelection, which the caller reads
                    // after subState returns to 0.
                    case -21: {
                        subState = 0;
                        return;
                    }
                    case -22: {
                        // Without allowBack the right soft key is ignored and the menu stays open.
                        if (!allowBack) return;
                        subState = 0;
                        menuSelection = -1;
                        return;
                    }
                }
                return;
            }
            case 1: {
                // A popup stays on its resting offset (wobbleIndex 3) until a key moves it to 4.
                // After that, paint advances it off screen and drops the queue entry.
                if (wobbleIndex != 3) return;
                wobbleIndex = 4;
                return;
            }
            case 2: {
                // Only confirm matters here. It sets advanceRequested, which paint uses to finish
                // or turn the page.
                Hud.handleSubtitleKey(n3);
                return;
            }
            case 8: {
                // The dialog-list popup uses the shared scroll and close handler, the same one
                // screen 65 uses.
                Hud.handleSubKey(n3);
                return;
            }
            case 7: {
                // Keys are ignored until the box has finished growing, so the message cannot be
                // dismissed unseen.
                if (textScroll != 144) return;
                switch (n3) {
                    case -5: 
                    case -21: {
                        subState = 0;
                        return;
                    }
                }
                return;
            }
            case 10: {
                Hud.handleSubtitleKey(n3);
                return;
            }
            case 9: {
                if (wobbleIndex != 3) return;
                wobbleIndex = 4;
                return;
            }
            case 3: {
                switch (n3) {
                    case -21: {
                        // Skipping a subtitle is only allowed after it has scrolled as far as
                        // scrollLimit.
                        if (!subtitleDone) return;
                        subState = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 0: {
                break;
            }
            default: {
                return;
            }
        }
        // keyDown is raised only for confirm/left-soft. When a world dialog is open, textRedraw is
        // also set so the text is redrawn on the next frame.
        if (n3 == -5 || n3 == -21) {
            keyDown = true;
            if (GameWorld.dialogActive) {
                GameWorld.textRedraw = true;
            }
        }
        // keyHeld is raised for every key that reaches the screen handlers, whatever the key.
        keyHeld = true;
        switch (screenId) {
            case 74: {
                Effects.handleDetailPageKey(n3);
                return;
            }
            case 60: {
                Effects.handleRecordKey(n3);
                return;
            }
            case 83: {
                Effects.handleListPageKey(n3);
                return;
            }
            case 84: {
                Effects.handleListEndKey(n3);
                return;
            }
            case 98: {
                // Screen 98 ignores keys; only the overlay switch above can react while it shows.
                return;
            }
            case 88: {
                switch (n3) {
                    case -5: 
                    case -21: {
                        // Skipping the intro only works once. Flag 7 is set below, so a second
                        // confirm does nothing.
                        if (Flags.values[7] == 1) return;
                        subState = 0;
                        // A confirmed skip resets the world and script wait, sets a fixed set of
                        // flags, loads image group 6, and starts the menu intro with 105 ticks,
                        // which setSlideTiming stores.
                        GameWorld.scrollVelocity = -1;
                        GameWorld.dialogActive = false;
                        ScriptRunner.waitTicks = 0;
                        GameWorld.resetWorld();
                        if (Flags.values[6] == 1) {
                            Camera.setMode(4);
                        }
                        GameWorld.hintFlags[2] = false;
                        Flags.values[1] = 1;
                        Flags.values[2] = 1;
                        Flags.values[3] = 1;
                        Flags.values[4] = 1;
                        Flags.values[5] = 1;
                        Flags.values[6] = 1;
                        Flags.values[23] = 1;
                        Flags.values[7] = 1;
                        SpriteRenderer.loadGroup(6);
                        Hud.setSlideTiming(105);
                        Hud.changeScreen((byte)2);
                        return;
                    }
                    case -22: {
                        // The right soft key plays the intro instead: scene 51 is set and a script
                        // run is queued through pending action 6.
                        GameWorld.sceneId = 51;
                        this.gameState.setPendingAction((byte)6);
                        GameWorld.scriptPending = true;
                        return;
                    }
                }
                return;
            }
            case 73: {
                Effects.handleDetailListKey(n3);
                return;
            }
            case 75: 
            case 76: {
                Effects.handleTextBoxKey(n3);
                return;
            }
            case 29: {
                Effects.handlePauseKey(n3);
                return;
            }
            case 45: {
                Effects.handleTextKey(n3);
                return;
            }
            case 54: {
                Effects.handleBuyConfirmKey(n3);
                return;
            }
            case 64: {
                Effects.handleWaitKey(n3);
                return;
            }
            case 17: {
                switch (n3) {
                    case -21: {
                        GMIDlet.quitApp();
                        return;
                    }
                    case -22: {
                        Hud.changeScreen((byte)2);
                        return;
                    }
                }
                return;
            }
            case 59: {
                Effects.handleMapKey(n3);
                return;
            }
            case 12: {
                Effects.showPanel(n3, true);
                return;
            }
            case 27: {
                Effects.showPanel(n3, false);
                return;
            }
            case 3: {
                Effects.handleStoryKey(n3);
                return;
            }
            case 62: {
                Effects.handleMainMenuKey(n3);
                return;
            }
            case 50: {
                Effects.handleNpcKey(n3);
                return;
            }
            case 51: {
                Effects.handleNpcTalkKey(n3);
                return;
            }
            case 52: {
                Effects.handleBuyKey(n3);
                return;
            }
            case 96: {
                Effects.handleSelectListKey(n3);
                return;
            }
            case 53: {
                Effects.handleCloseKey(n3);
                return;
            }
            case 86: {
                Effects.handleTextPageKey(n3);
                return;
            }
            case 77: 
            case 78: {
                Effects.handleTextBoxKey(n3);
                return;
            }
            case 32: {
                Effects.handleListKey(n3);
                return;
            }
            case 81: {
                Effects.handleChoiceListKey(n3);
                return;
            }
            case 87: {
                Effects.handleSelectKey(n3);
                return;
            }
            case 4: {
                Effects.handleMainKey(n3);
                return;
            }
            case 5: {
                Effects.handleOptionsKey(n3);
                return;
            }
            case 7: {
                GameWorld.handleWorldKey(n3);
                return;
            }
            case 8: {
                // Any key on the fail screen queues action 12 with argument 2; the key code itself
                // is not checked.
                GameWorld.instance.setPendingAction((byte)12, (byte)2);
                return;
            }
            case 47: {
                Camera.handleKey(n3);
                return;
            }
            case 24: {
                // Screen 24 ignores keys while its scene renders.
                return;
            }
            case 63: 
            case 79: {
                Effects.handleSubKey(n3);
                return;
            }
            case 82: {
                Effects.handleLoadKey(n3);
                return;
            }
            case 85: {
                Effects.handleTextMenuKey(n3);
                return;
            }
            case 42: {
                Effects.handleShopKey(n3);
                return;
            }
            case 99: {
                this.overlay.handleKey(n3);
                return;
            }
            case 31: {
                Effects.handleDetailKey(n3);
                return;
            }
            case 80: {
                Effects.handleChoiceKey(n3);
                return;
            }
            case 58: {
                Effects.handleSaleKey(n3);
                return;
            }
            case 19: {
                GameWorld.controller.handleKey(n3);
                return;
            }
            case 115: {
                switch (n3) {
                    case -21: {
                        // The left soft key opens the link that belongs to the chapter now
                        // showing, identified by its index.
                        GMIDlet.instance.openLinkByIndex(stepCounter);
                        return;
                    }
                    case -3: {
                        this.scrollOffset = 0;
                        // Left and right wrap around the chapter list and restart the progress
                        // bar, so the new card gets its full 51 frames.
                        stepCounter = stepCounter == 0 ? chapterTitles.length - 1 : stepCounter - 1;
                        return;
                    }
                    case -4: {
                        this.scrollOffset = 0;
                        stepCounter = stepCounter == chapterTitles.length - 1 ? 0 : stepCounter + 1;
                        return;
                    }
                    case -22: {
                        // The right soft key leaves the chapter cards through pending action 4
                        // with argument 2.
                        this.gameState.setPendingAction((byte)4, (byte)2);
                        return;
                    }
                }
                return;
            }
            case 33: {
                Effects.handleSkillKey(n3);
                return;
            }
            case 40: {
                Effects.handleEquipSlotKey(n3);
                return;
            }
            case 71: {
                Effects.handleRecordListKey(n3);
                return;
            }
            case 39: {
                Effects.handleEquipKey(n3);
                return;
            }
            case 37: {
                Effects.handleDetailSubKey(n3);
                return;
            }
            case 41: {
                Effects.handleUseKey(n3);
                return;
            }
            case 43: {
                Effects.handleSellKey(n3);
                return;
            }
            case 38: {
                Effects.handleEquipDetailKey(n3);
                return;
            }
            case 65: {
                Hud.handleSubKey(n3);
                return;
            }
            case 61: {
                Effects.handleResultKey(n3);
                return;
            }
            case 36: {
                Effects.handleDeathKey(n3);
                return;
            }
            case 70: {
                Effects.handleHelpKey(n3);
                return;
            }
            case 72: {
                Effects.handleMenuFinish();
                return;
            }
            case 30: {
                Effects.handleItemKey(n3);
                return;
            }
            case 6: {
                Effects.handleSaveConfirmKey(n3);
                return;
            }
            case -3: {
                switch (n3) {
                    case -5: 
                    case -21: {
                        Hud.changeScreen((byte)0);
                        this.gameState.setPendingAction((byte)1);
                        return;
                    }
                    case -22: {
                        Hud.changeScreen((byte)0);
                        this.gameState.setPendingAction((byte)1);
                        return;
                    }
                }
                return;
            }
            case 2: {
                // Menu keys are ignored until the intro has finished. shouldDrawIntro is called
                // here, so every key press also advances the intro by one tick.
                if (!this.shouldDrawIntro()) return;
                int n4 = this.menuOrder.length;
                switch (n3) {
                    case -4: {
                        // The selection wraps both ways through the 7 entries of menuOrder.
                        stepCounter = (stepCounter + 1) % n4;
                        return;
                    }
                    case -3: {
                        stepCounter = (stepCounter + n4 - 1) % n4;
                        return;
                    }
                    case -5: 
                    case -21: {
                        // A full-screen black rectangle is queued. It is drawn in the next flush
                        // over the menu, since the selection only switches screens or queues
                        // actions.
                        SpriteRenderer.queueRectShape(Camera.camX, Camera.camY, 240, 320, true, (byte)0, 0, 10500);
                        switch (stepCounter) {
                            case 0: {
                                Hud.changeScreen((byte)27);
                                return;
                            }
                            case 1: {
                                // A failure while loading global dialog data is only printed, and
                                // the new game goes ahead.
                                try {
                                    Dialog.loadGlobal();
                                } catch (Exception exception) {
                                    System.out.println("init exception");
                                }
                                int[] nArray = new int[]{1, 2, 3, 4, 5, 6, 7, 23};
                                int n5 = 0;
                                while (true) {
                                    if (n5 >= nArray.length) {
                                        // After the flags are set, the opening script is queued
                                        // and the loading screen (1) shows while GameWorld runs
                                        // action 6.
                                        GameWorld.flag = false;
                                        this.gameState.setPendingAction((byte)6);
                                        Hud.changeScreen((byte)1);
                                        GameWorld.scriptPending = true;
                                        return;
                                    }
                                    // New game: these flag slots are set to 1 before the opening
                                    // script is queued.
                                    Flags.values[nArray[n5]] = 1;
                                    ++n5;
                                }
                            }
                            case 4: {
                                Hud.changeScreen((byte)17);
                                return;
                            }
                            case 5: {
                                // Entry 5 opens the other-games link directly. Entry 6 shows the
                                // chapter cards (115) through pending action 3.
                                GMIDlet.instance.openMoreGamesLink();
                                return;
                            }
                            case 3: {
                                Hud.changeScreen((byte)6);
                                return;
                            }
                            case 2: {
                                Hud.changeScreen((byte)5);
                                return;
                            }
                            case 6: {
                                this.gameState.setPendingAction((byte)3, (byte)115);
                                return;
                            }
                        }
                        return;
                    }
                }
                return;
            }
            case 97: {
                Effects.handleItemKey(n3);
                return;
            }
        }
    }

    /**
     * Any release clears both key flags, whichever key was held. On the world screen it also
     * advances hero timers. Effects and Camera are told of the release on every screen.
     */
    public final void keyReleased(int n) {
        keyHeld = false;
        keyDown = false;
        switch (screenId) {
            case 7: {
                GameWorld.stepHeroTimers();
                break;
            }
        }
        Effects.releaseMenu();
        Camera.release();
    }

    public static void changeScreen(byte by) {
        // Each screen uses stepCounter as its own frame clock, so it is zeroed on every switch,
        // even a switch to the same id. Screens that poll for counts like 1, 3 or 5 depend on this
        // reset.
        stepCounter = 0;
        // Leaving screen 54 does not push it onto the history. Screens that return by
        // previousScreenId then skip back past it to the screen before. olderScreenId keeps one
        // further step.
        if (screenId != 54) {
            olderScreenId = previousScreenId;
            previousScreenId = screenId;
        }
        screenId = by;
        // Cleared so that the new screen does not start with a confirm already counted.
        keyDown = false;
        // The menu timer in Effects restarts with each screen.
        Effects.menuTimer = 0;
        // Zeroing hintTimer makes the next drawLoading call pick a new random hint.
        hintTimer = 0;
    }

    private void drawSplash(Graphics graphics, int n) {
        this.fillBackground(graphics, 0);
        switch (n) {
            case -5: {
                // Each splash image is loaded lazily, then released when the splash ends. A
                // missing image just leaves a blank fill.
                if (this.splashImage == null) {
                    this.splashImage = SpriteRenderer.loadImage("/sp.png");
                }
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 120, 160, 3);
                }
                // Pending action 0 is queued only on the first splash frame, so the world's first
                // load starts while the splash image shows.
                if (stepCounter == 0) {
                    this.gameState.setPendingAction((byte)0);
                }
                ++stepCounter;
                if (stepCounter < 20) break;
                Hud.changeScreen((byte)-4);
                // The image is dropped so that the next splash loads its own file instead of
                // reusing this one.
                this.splashImage = null;
                break;
            }
            case -4: {
                if (this.splashImage == null) {
                    this.splashImage = SpriteRenderer.loadImage("/cp.png");
                }
                if (this.splashImage != null) {
                    graphics.drawImage(this.splashImage, 120, 160, 3);
                }
                ++stepCounter;
                // The second splash waits for both 20 frames and GameWorld.menuOpen.
                if (stepCounter < 20 || !GameWorld.menuOpen) break;
                Hud.changeScreen((byte)0);
                // Leaves the second splash for the initial-load screen (0) and queues pending
                // action 1.
                this.gameState.setPendingAction((byte)1);
                this.splashImage = null;
                break;
            }
        }
    }

    private void drawLoading(int n, int n2) {
        // The first call after a reset only picks the hint, so that frame shows no hint text.
        if (hintTimer == 0) {
            // The hint list is rebuilt on each reset and one entry is picked at random. The chosen
            // index stays fixed until changeScreen zeroes hintTimer again.
            this.hints = new String[]{"\u6bcf\u6b21\u4e8b\u4ef6\u6216\u8005BOSS\u6218\u6597\u524d\u4fdd\u5b58\u6e38\u620f\uff0c\u662f\u4e2a\u5f88\u4e0d\u9519\u7684\u9009\u62e9", "\u5f53\u4f60\u5fd8\u4e86\u8981\u505a\u4ec0\u4e48\u7684\u65f6\u5019\uff0c\u6309\u4e0b\u6570\u5b579\u53f7\u952e\u53ef\u4ee5\u67e5\u770b\u5f53\u524d\u4efb\u52a1", "\u8d2d\u4e70\u968f\u8eab\u5546\u5e97\u4e2d\u7684\u9053\u5177\u53ef\u4ee5\u5e2e\u60a8\u66f4\u597d\u7684\u9a70\u9a8b\u6e38\u620f", "\u968f\u8eab\u5546\u5e97\u4e2d\u8d2d\u4e70\u7269\u54c1\u6bd4\u5e73\u65f6\u8d35", "\u652f\u6301\u56fd\u4ea7\uff0c\u652f\u6301\u6b63\u7248", "BOSS\u65f6\u8981\u7559\u610fBOSS\u7684\u7b49\u7ea7\uff0c\u5982\u679c\u5dee\u8ddd\u592a\u5927\uff0c\u8981\u5148\u63d0\u5347\u81ea\u5df1\u7684\u7b49\u7ea7"};
            hintIndex = new Random().nextInt(this.hints.length);
        } else {
            // The hint is wrapped at 9 characters and drawn 20 pixels per line, from 20 pixels
            // above the middle of the screen.
            String[] stringArray = Hud.splitText(this.hints[hintIndex], 9);
            int n4 = 0;
            while (true) {
                if (n4 >= stringArray.length) break;
                SpriteRenderer.queueText(stringArray[n4], n + 120, n2 + 160 - 20 + n4 * 20, (byte)4, 0xFFF8A9, 12000);
                ++n4;
            }
        }
        String string = "\u8f7d\u5165\u4e2d";
        // Dots cycle 0 to 3, each lasting two frames: hintTimer%8/2.
        int n5 = hintTimer % 8 / 2;
        int n6 = 1;
        while (n6 <= n5) {
            string = string.concat(".");
            ++n6;
        }
        SpriteRenderer.queueText(string, n + 240 - 80, n2 + 320, (byte)2, 0xFFFFFF, 12000);
        ++hintTimer;
    }

    /**
     * Four diagonal black bands slide 30 pixels a frame. Returns true on the fifth call and resets
     * fadeStep to 0 for the next wipe.
     */
    private static boolean drawWipe() {
        int n = 0;
        while (true) {
            if (n >= 4) {
                // Calls 1 to 4 leave fadeStep at 1 to 4 and return false. The fifth call reaches
                // 5, resets it and returns true, after queueing its bands.
                if (++fadeStep <= 4) break;
                fadeStep = 0;
                return true;
            }
            // Band n starts at x = camX + 60n + 30*fadeStep and y = camY + 80n, with width 480 -
            // 80n. The four 80-pixel bands together cover the 320-pixel height.
            SpriteRenderer.queueRectShape(Camera.camX - 120 + n * 60 + fadeStep * 30 + 120, Camera.camY + n * 80, 480 - n * 80, 80, true, (byte)0, 0, 10500);
            ++n;
        }
        return false;
    }

    /**
     * Returns true once every 9 calls, then starts counting again.
     */
    public static boolean tickIdle() {
        ++idleCounter;
        // For example, the first 8 calls raise the counter to 1..8 and return false. The ninth
        // call finds 9, resets to 0 and returns true.
        if (idleCounter > 8) {
            idleCounter = 0;
            return true;
        }
        return false;
    }

    private static void fillBackground(Graphics graphics, int n) {
        // White when GameWorld.windStrong is set, otherwise black. The same rule decides the
        // colour of the close-in transition squares.
        graphics.setColor(GameWorld.windStrong ? 0xFFFFFF : 0);
        graphics.fillRect(0, 0, 240, 320);
    }

    private static void fillBlack(Graphics graphics, int n) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Left text goes to the bottom-left corner and right text to the bottom-right, both 2 pixels
     * in from the edge, at the given layer. A null label is simply not drawn.
     */
    public static void drawSoftKeys(String string, String string2, int n) {
        if (string != null) {
            SpriteRenderer.queueText(string, Camera.camX + 2, Camera.camY + 320 - 2, (byte)2, 0xFFF8A9, n);
        }
        if (string2 != null) {
            SpriteRenderer.queueText(string2, Camera.camX + 240 - 2, Camera.camY + 320 - 2, (byte)8, 0xFFF8A9, n);
        }
    }

    /**
     * Splits into chunks of n characters, with the last one shorter. For 23 characters and n=10
     * the chunks are 10, 10 and 3. An empty string gives an empty array. The count is cast to
     * byte, so text over 127 chunks wraps around.
     */
    public static String[] splitText(String string, int n) {
        // The ceiling of length/n, so n must be positive; the string must not be null.
        byte by = (byte)((string.length() + n - 1) / n);
        String[] stringArray = new String[by];
        int n2 = 0;
        while (n2 < by) {
            stringArray[n2] = string.substring(n2 * n, Math.min(n2 * n + n, string.length()));
            ++n2;
        }
        return stringArray;
    }

    /**
     * Starts the growing message box (overlay 7). Until the box reaches 144 pixels, keys are
     * ignored, and confirm or the left soft key then closes it.
     */
    public static void setDialog(int n, String string) {
        dialogText = string;
        textScroll = 11;
        // The text is split into 9-character lines once here, and paint draws from the stored
        // lines every frame.
        Effects.slideTarget = -80;
        dialogLines = Hud.splitText(dialogText, 9);
        subState = 7;
    }

    /**
     * Only the first string is shown. The title is split in 9-character rows and appended to
     * dialogQueue, so calls made while a popup is showing wait their turn.
     */
    public static void setDialogLines(String[] stringArray) {
        // The slide restarts at step 0 on every call, even if a popup entry is already on screen,
        // so the current head slides in again.
        wobbleIndex = 0;
        currentTitle = stringArray[0];
        String[] stringArray2 = Hud.splitText(currentTitle, 9);
        String[] stringArray3;
        if (stringArray2 == null) {
            stringArray3 = null;
        } else {
            Vector vector = new Vector();
            for (int i = 0; i < stringArray2.length; ++i) {
                // At least 1, so the substring below does not get a negative start on an empty
                // row.
                int n = Math.max(1, stringArray2[i].length());
                // Rows emptied by the carry below are skipped.
                if (stringArray2[i].equals("")) continue;
                // a line ending in '#' takes the first character of the next line with it
                if (stringArray2[i].substring(n - 1, n).equals("#") && i + 1 < stringArray2.length) {
                    // For example, the rows "ab#" and "cde" become "ab#c" and "de". A
                    // one-character next row is emptied and then skipped on the next pass.
                    stringArray2[i] = new StringBuffer().append(stringArray2[i]).append(stringArray2[i + 1].substring(0, 1)).toString();
                    if (stringArray2[i + 1].length() > 1) {
                        stringArray2[i + 1] = stringArray2[i + 1].substring(1);
                    } else {
                        stringArray2[i + 1] = "";
                    }
                }
                vector.addElement(stringArray2[i]);
            }
            stringArray3 = new String[vector.size()];
            vector.copyInto(stringArray3);
        }
        // dialogBlocks is replaced by this call's rows, and paint uses its length as the number of
        // grid passes for whatever head entry is showing.
        dialogBlocks = new char[stringArray3.length][2][];
        int n = 0;
        while (n < stringArray3.length) {
            Effects.registerLine(stringArray3[n], dialogBlocks[n]);
            dialogQueue.addElement(dialogBlocks[n]);
            ++n;
        }
        // Overlay 1 then draws the head of the queue. The same arrays are shared by dialogBlocks
        // and the queue entries.
        subState = 1;
    }

    /**
     * Fills dialogBlocks for the dialog-list popup (overlay 8, drawn by drawMenuBackground).
     * Unlike setDialogLines, nothing is queued and no rows are split or joined.
     */
    public static void setDialogBlocks(String[] stringArray) {
        wobbleIndex = 0;
        dialogBlocks = new char[stringArray.length][2][];
        int n = 0;
        while (n < dialogBlocks.length) {
            Effects.registerLine(stringArray[n], dialogBlocks[n]);
            ++n;
        }
        subState = 8;
    }

    private void drawMenuBackground(int n, int n2, int n3) {
        // Nothing is drawn before setDialogBlocks or setDialogLines has created dialogBlocks.
        if (dialogBlocks == null) {
            return;
        }
        int n4 = n + 33;
        int n5 = n2 + 160 - 100;
        // A full-screen translucent layer is queued first, so everything below it is dimmed behind
        // the popup.
        SpriteRenderer.queueOverlay(Camera.camX, Camera.camY, 240, 320, 1996488704, n3);
        SpriteRenderer.queueImageSized(9, 76, n4 + this.wobbleOffsets[wobbleIndex], n5, (byte)0, (byte)0, n3);
        SpriteRenderer.queueImageSized(9, 76, n4 + 87 + this.wobbleOffsets[wobbleIndex], n5, (byte)0, (byte)1, n3);
        SpriteRenderer.queueImageSized(9, 77, n4 + 44 + this.wobbleOffsets[wobbleIndex], n5 - 7, (byte)0, (byte)0, n3);
        SpriteRenderer.queueImageRegion(9, 16, n4 + this.wobbleOffsets[wobbleIndex] + 136, n5 + 184, 0, 0, 41, 19, (byte)0, (byte)0, n3);
        SpriteRenderer.queueImageRegion(9, 17, n4 + this.wobbleOffsets[wobbleIndex] + 143, n5 + 187, 26, 0, 26, 13, (byte)0, (byte)0, n3);
        // Every part of the popup, including the text start at x + 63 + offset, moves by the same
        // wobbleOffsets entry, so the whole popup slides as one piece.
        int n6 = n4 - 90 + 120 + this.wobbleOffsets[wobbleIndex];
        int n7 = n5 + 40 + 12 - fontHeight / 2;
        int n8 = 0;
        while (n8 < dialogBlocks.length) {
            // Each dialog line is drawn one fontHeight below the previous one, from about 52
            // pixels under the popup top.
            Effects.drawDialogLine(dialogBlocks[n8], n6, n7 + fontHeight * n8, 120, 130, 19, n3);
            ++n8;
        }
        if (wobbleIndex != 3) {
            ++wobbleIndex;
        }
        // Past the last slide offset the popup is closed. The entries are not removed, so the next
        // setDialogBlocks replaces them.
        if (wobbleIndex == this.wobbleOffsets.length) {
            subState = 0;
        }
    }

    private static void handleSubKey(int n) {
        switch (n) {
            case -2: {
                // Down and up only set Effects.scrollDirection. Effects applies the scrolling.
                Effects.scrollDirection = 1;
                return;
            }
            case -1: {
                Effects.scrollDirection = -1;
                return;
            }
            case -22: {
                // The right soft key starts the slide-out only from the rest position, while
                // action 11 is queued on every press.
                if (wobbleIndex == 3) {
                    wobbleIndex = 4;
                }
                GameWorld.instance.setPendingAction((byte)11, (byte)7);
                return;
            }
        }
    }

    /**
     * Both values are set equal, so the elapsed count starts at 0. With 105, each 3-tick phase
     * lasts 3 frames: the last body call sees phase 104/3 = 34, and the next call returns true
     * from the zero check.
     */
    public static void setSlideTiming(int n) {
        Hud.slideTarget = n;
        Hud.slideCounter = n;
    }

    /**
     * Plays one tick of the opening sequence and returns true once the phase reaches introLast. A
     * zero counter means the intro is done or was never started, and it returns true at once. The
     * phase is elapsed ticks/3, so each stage lasts 3 frames.
     */
    public final boolean shouldDrawIntro() {
        boolean bl;
        if (slideCounter == 0) {
            return true;
        }
        GameWorld.updateWind();
        int n = Camera.camX;
        int n2 = Camera.camY;
        // Layers are raised by 6400 on the world screen, so the intro draws above world layers
        // there. Elsewhere the base is 1.
        int n3 = screenId == 7 ? 6400 : 1;
        // Elapsed ticks divided by 3, capped at introLast. For example, with slideTarget 105 and
        // slideCounter 75, (105-75)/3 gives phase 10.
        int n4 = Math.min((slideTarget - slideCounter) / 3, introLast);
        bl = n4 >= introLast;
        // On the first phase, spawns 200 particles off the left side and below, and sets the
        // strong wind. The %3 check runs this only once within the 3-frame phase.
        if (n4 == 0 && slideCounter % 3 == 0) {
            GameWorld.windRight = false;
            GameWorld.windPeriod = 4;
            GameWorld.windLevel = GameWorld.windPaletteLow.length - 1;
            int n5 = -5;
            int n6 = -3;
            int n7 = 15;
            int n8 = 10;
            // Particles spawn up to 240 pixels left of the view and anywhere from the camera top
            // to 480 pixels down. Horizontal speeds are between 10 and 15, and vertical speeds
            // come from randomRange(-3, -5).
            int n9 = n2 + 480;
            int n10 = n2;
            int n11 = n;
            int n12 = n - 240;
            int n13 = 4;
            int n14 = 200;
            int[] nArray = new int[n14];
            particleKind = nArray;
            nArray = new int[n14];
            particleX = nArray;
            nArray = new int[n14];
            particleY = nArray;
            nArray = new int[n14];
            particleSpeedX = nArray;
            nArray = new int[n14];
            particleSpeedY = nArray;
            int n15 = 0;
            while (n15 < n14) {
                particleKind[n15] = SpriteRenderer.randomRange(0, 4);
                Hud.particleX[n15] = Camera.camX + SpriteRenderer.randomRange(n12, n11);
                Hud.particleY[n15] = Camera.camY + SpriteRenderer.randomRange(n10, n9);
                Hud.particleSpeedX[n15] = SpriteRenderer.randomRange(10, 15);
                Hud.particleSpeedY[n15] = SpriteRenderer.randomRange(n6, n5);
                ++n15;
            }
        }
        // The effect is started once, on the first tick of phase 4.
        if (n4 == 4 && slideCounter % 3 == 0) {
            GameWorld.startEffect(2, 0);
        }
        if (n4 >= this.introStart && n4 < this.introStart + 3) {
            // Phases 10, 11 and 12 play frames 0, 1 and 2 of the small sprite near the top right.
            SpriteRenderer.queueImageFrame(6, 2, spriteFrames, spriteRects, n + 172, n2 + 34, n4 - this.introStart, (byte)0, (byte)4, n3 + 5);
        }
        if (n4 >= this.introPhase && n4 <= this.introPhase + 22) {
            // During phases 13 to 35 the sprite plays frame phase-13. At phase 25 (introPhase+12)
            // effect 1 starts once, and the shake covers phases 26 to 29.
            ActionQueue.drawSprite(3, 60, n4 - this.introPhase, 0, n + 33 + 7, n2 + 296 - 19, n3 + 5, ConfigData.sheetA[60], ConfigData.sheetB[60], ConfigData.sheetC[60][0]);
            if (n4 == this.introPhase + 12 && slideCounter % 3 == 0) {
                GameWorld.startEffect(1, 0);
            }
            if (n4 >= this.introPhase + 13 && n4 < this.introPhase + 17) {
                // Shakes the screen vertically by -2, 0 or +2 pixels for four phases.
                n2 = Camera.camY + (slideCounter % 3 - 1 << 1);
            }
            if (n4 >= this.introEnd && n4 < this.introEnd + 2) {
                // Phases 32 and 33 show frames 0 and 1 of the second frame set at the right edge.
                SpriteRenderer.queueImageFrame(6, 3, spriteFramesC, spriteFramesB, n + 240, n2, n4 - this.introEnd, (byte)0, (byte)6, n3 + 5);
            }
            if (n4 == this.introEnd + 1 && slideCounter % 3 == 0) {
                // From phase 33 the wind turns to blow right with period 1 at full level, once per
                // phase because of the %3 check.
                GameWorld.windRight = true;
                GameWorld.windPeriod = 1;
                GameWorld.windLevel = GameWorld.windPaletteLow.length - 1;
            }
        }
        if (n4 >= this.introEnd + 2) {
            // The image height grows 16 pixels per tick from phase 34 and is capped at 215. For
            // example, with slideTarget 105, 102 ticks pass before it starts, so at slideCounter 2
            // the height is (105-102-2)*16 = 16.
            SpriteRenderer.queueImageRegion(6, 6, n + 240 - 23, n2 + 12, 0, 0, 104, Math.min(215, (slideTarget - (this.introEnd + 2) * 3 - slideCounter) * 16), (byte)6, (byte)0, n3 + 9);
        }
        if (n4 >= 1 && n4 < this.introSplit) {
            // Phases 1 to 12 show the full 313-pixel top image, split into mirrored halves, over a
            // 7-pixel strip of the lower image.
            SpriteRenderer.queueImageRegion(1, 22, n, n2, 0, 0, 120, 313, (byte)0, (byte)0, n3);
            SpriteRenderer.queueImageRegion(1, 22, n + 120, n2, 0, 0, 120, 313, (byte)0, (byte)1, n3);
            SpriteRenderer.queueImageRegion(6, 0, n, n2 + 313, 0, 0, 240, 7, (byte)0, (byte)0, n3);
        } else if (n4 >= this.introSplit && n4 < this.introRise) {
            // The top image shrinks 17 pixels per phase, from 313 down to 105. The lower image
            // grows to match, and both are clamped at their final sizes.
            SpriteRenderer.queueImageRegion(1, 22, n, n2, 0, Math.min(17 * (n4 - this.introSplit), 208), 120, Math.max(313 - 17 * (n4 - this.introSplit), 105), (byte)0, (byte)0, n3);
            SpriteRenderer.queueImageRegion(1, 22, n + 120, n2, 0, Math.min(17 * (n4 - this.introSplit), 208), 120, Math.max(313 - 17 * (n4 - this.introSplit), 105), (byte)0, (byte)1, n3);
            SpriteRenderer.queueImageRegion(6, 0, n, n2 + Math.max(313 - 17 * (n4 - this.introSplit), 105), 0, 0, 240, Math.min(7 + 17 * (n4 - this.introSplit), 215), (byte)0, (byte)0, n3);
        } else if (n4 >= this.introRise && n4 <= this.introLast) {
            SpriteRenderer.queueImageRegion(1, 22, n, n2, 0, 208, 120, 105, (byte)0, (byte)0, n3);
            SpriteRenderer.queueImageRegion(1, 22, n + 120, n2, 0, 208, 120, 105, (byte)0, (byte)1, n3);
            SpriteRenderer.queueImageRegion(6, 0, n, n2 + 105, 0, 0, 240, 215, (byte)0, (byte)0, n3);
        }
        if (screenId == 7 && n4 > this.introLast) {
            SpriteRenderer.queueImageRegion(1, 22, n, n2, 0, 208, 120, 105, (byte)0, (byte)0, n3);
            SpriteRenderer.queueImageRegion(1, 22, n + 120, n2, 0, 208, 120, 105, (byte)0, (byte)1, n3);
            SpriteRenderer.queueImageRegion(6, 0, n, n2 + 105, 0, 0, 240, 215, (byte)0, (byte)0, n3);
            ActionQueue.drawSprite(3, 60, 17 + tickCount / 2 % 5, 0, n + 33 + 7, n2 + 296 - 19, n3 + 1, ConfigData.sheetA[60], ConfigData.sheetB[60], ConfigData.sheetC[60][0]);
            SpriteRenderer.queueImageSized(6, 6, n + 240 - 23, n2 + 12, (byte)6, (byte)0, n3 + 10);
        }
        // Particles are moved and drawn on every intro tick, after the intro layers are queued.
        Hud.updateParticles();
        // The counter stops at zero, which makes every later call return true without drawing.
        if (slideCounter > 0) {
            --slideCounter;
        }
        return bl;
    }

    private static void updateParticles() {
        int n = 0;
        while (true) {
            // Fewer particles are drawn as the intro goes on, 3 fewer per elapsed tick, but never
            // fewer than 20. particleKind must already be filled by the first intro phase, or this
            // fails.
            if (n >= Math.max(particleKind.length - (slideTarget - slideCounter) * 3, 20)) {
                return;
            }
            int n2 = particleX[n];
            int n3 = particleY[n];
            byte[][] byArray = new byte[][]{{0, 0, 14, 9}, {14, 0, 6, 6}, {14, 0, 6, 6}, {14, 0, 6, 6}, {0, 9, 10, 10}, {0, 9, 10, 10}, {10, 9, 16, 21}, {26, 9, 5, 12}};
            // Each particle's kind selects its source rectangle. Its animation frame cycles
            // through 4 values every 5 ticks, offset by index so that neighbours are out of step.
            SpriteRenderer.queueImagePart(6, 5, n2, n3, byArray[particleKind[n]], (byte)2, (byte)((slideCounter + n) / 5 % 4), 20000);
            // A particle keeps moving while it stays below the camera top and left of the right
            // edge. Otherwise it respawns at a random spot to the left of the view.
            int n4 = n3 + particleSpeedY[n] > Camera.camY && n2 + particleSpeedX[n] < Camera.camX + Camera.camWidth ? n2 + particleSpeedX[n] : Camera.camX + SpriteRenderer.randomRange(-240, 0);
            int n5 = n3 + particleSpeedY[n] > Camera.camY && n2 + particleSpeedX[n] < Camera.camX + Camera.camWidth ? n3 + particleSpeedY[n] : Camera.camY + SpriteRenderer.randomRange(0, 480);
            particleX[n] = n4;
            particleY[n] = n5;
            ++n;
        }
    }

    /**
     * The literal "null" clears the subtitle without changing subState.
     */
    public static void setSubtitle(String string) {
        if (string.equals("null")) {
            subtitleLines = null;
            return;
        }
        // The scroll and skip state are reset for the new text, which wraps at 10 characters per
        // line.
        scrollPos = 0;
        subtitleLines = Hud.splitText(string, 10);
        subtitleDone = false;
        // The scroll length is half the text height in pixels. For 4 lines: 4*23/2 = 46 frames.
        scrollLimit = subtitleLines.length * 23 / 2;
        subState = 3;
    }

    /**
     * Starts the typewriter overlay (2) at the first character. Only n2 (the layout side), the
     * caption and the text are used. Effects.registerLine fills the shared textBlocks.
     */
    public static void setTextBlocks(int n, int n2, int n3, String string, String string2) {
        layoutVariant = n2;
        textStart = 0;
        textPos = 0;
        caption = string;
        if (!string.equals("null")) {
        }
        Effects.registerLine(string2, textBlocks);
        subState = 2;
    }

    private static void handleSubtitleKey(int n) {
        switch (n) {
            // Only confirm (a raw -5 or the number 5) requests an advance. The soft keys leave the
            // typewriter text as it is.
            case -5: {
                advanceRequested = true;
            }
        }
    }

    private static void drawTitleBar(int n, int n2, int n3, boolean bl) {
        // A 52-pixel bar in a solid colour across the full width, anchored at y n2. Its two end
        // pieces use one image, with the right end mirrored.
        SpriteRenderer.queueRectShape(n, n2, 240, 52, true, (byte)2, 664138, n3);
        SpriteRenderer.queueImageSized(7, 41, n, n2, (byte)2, (byte)0, n3);
        SpriteRenderer.queueImageSized(7, 41, n + 240, n2, (byte)8, (byte)3, n3);
        if (bl) {
            if (layoutVariant == 0) {
                // With layoutVariant 0 the portrait halves sit at the right end of the bar.
                // Otherwise they sit at the left, matching where overlay 2 puts the speaker name.
                SpriteRenderer.queueImageSized(7, 61, n + 240 - 50, n2 - 51, (byte)8, (byte)0, n3);
                SpriteRenderer.queueImageSized(7, 61, n + 240, n2 - 51, (byte)8, (byte)1, n3);
            } else {
                SpriteRenderer.queueImageSized(7, 61, n, n2 - 51, (byte)2, (byte)0, n3);
                SpriteRenderer.queueImageSized(7, 61, n + 50, n2 - 51, (byte)2, (byte)1, n3);
            }
        }
    }

    /**
     * The selection starts at the first item. allowBack controls whether the right soft key may
     * cancel, which sets menuSelection to -1.
     */
    static void setMenu(String string, String[] stringArray, boolean bl) {
        footerText = string;
        menuItems = stringArray;
        menuSelection = 0;
        allowBack = bl;
        subState = 4;
    }

    /**
     * Sets subState 5 and queues pending action 13. paint has no case for 5, and keyPressed's
     * default branch drops every key while it is set.
     */
    static void openMenu(int n) {
        subState = 5;
        GameWorld.instance.setPendingAction((byte)13);
    }

    /**
     * Applies a purchased bonus chosen by id and shows the confirmation popup. Most cases then go
     * to the map menu (59), and Scene.reset runs at the end.
     */
    static void handleMenuAction(int n) {
        switch (n) {
            case 0: {
                // Ids 0 and 1 set a multiplier of 2 on the controller, confirm with a popup, and
                // move to screen 59.
                GameWorld.controller.doubleExp = 2;
                Hud.setDialogLines(new String[]{"\u4e24\u500d\u7ecf\u9a8c\u5f00\u653e"});
                Hud.changeScreen((byte)59);
                break;
            }
            case 1: {
                GameWorld.controller.doubleGold = 2;
                Hud.setDialogLines(new String[]{"\u4e24\u500d\u91d1\u94b1\u5f00\u653e"});
                Hud.changeScreen((byte)59);
                break;
            }
            case 2: {
                for (int n2 = 0; n2 < BattleScreen.units.length; ++n2) {
                    // Id 2 sets every unit with side 1 to 1 hp, and refills units with side 0 and
                    // sets their state to 0. It then adds 8000 gold, resets the battle result and
                    // turn count, and returns to screen 19.
                    if (BattleScreen.units[n2].side == 1) {
                        BattleScreen.units[n2].hp = 1;
                    }
                    if (BattleScreen.units[n2].side == 0) {
                        BattleScreen.units[n2].refill();
                        BattleScreen.units[n2].state = 0;
                    }
                }
                GameWorld.gold += 8000;
                BattleScreen.battleResult = -1;
                BattleScreen.turnCount = 1;
                Hud.changeScreen((byte)19);
                Hud.setDialogLines(new String[]{"\u83b7\u5f978000\u4e24,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", ""});
                break;
            }
            case 4: {
                Hud.setDialogLines(new String[]{"\u60a8\u5f00\u901a\u4e86\u722c\u5251\u98de\u884c", "0\u53f7\u952e\u5f00\u542f/\u53d6\u6d88"});
                Hud.changeScreen((byte)59);
                break;
            }
            case 5: {
                for (byte n3 = 0; n3 < GameWorld.partyIds.length; ++n3) {
                    // Id 5 raises each party hero's level by 3 from rank, capped at 99, then
                    // recomputes stats. For example, rank 97 gives level 99, not 100.
                    GameWorld.heroes[GameWorld.partyIds[n3]].setLevel(Math.min(GameWorld.heroes[GameWorld.partyIds[n3]].rank + 3, 99));
                    GameWorld.heroes[GameWorld.partyIds[n3]].applyStats();
                }
                Hud.setDialogLines(new String[]{"\u7b49\u7ea7\u63d0\u53473\u7ea7,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", ""});
                Hud.changeScreen((byte)59);
                break;
            }
            case 6: {
                GameWorld.gold += 20000;
                Hud.setDialogLines(new String[]{"\u83b7\u5f9720000\u4e24,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", ""});
                Hud.changeScreen((byte)59);
                break;
            }
            case 8: {
                GameWorld.controller.finish();
                Hud.changeScreen((byte)19);
                break;
            }
            case 10: {
                Hud.changeScreen((byte)7);
                break;
            }
            case 30: {
                // Id 30 depends on which screen opened the offer: previousScreenId 76 upgrades an
                // equipped item, 78 upgrades an item from the list. Each branch returns after its
                // own Scene.reset.
                switch (previousScreenId) {
                    case 76: {
                        BattleUnit battleUnit = GameWorld.heroes[GameWorld.partyIds[Effects.heroIndex]];
                        BaseStats baseStats = GameWorld.equipments[battleUnit.equipment[Effects.equipSlot][0]];
                        Hud.setDialogLines(new String[]{((NamedItem)baseStats).name + "\u5347\u81f3\u6ee1\u7ea7,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", ""});
                        // Tier 2 is written straight onto the shared equipment entry. applyStats
                        // and the refresh calls then rebuild the derived values and the slot
                        // display.
                        baseStats.tier = 2;
                        battleUnit.applyStats();
                        Effects.refreshEquip(Effects.equipSlot);
                        Hud.changeScreen((byte)37);
                        Scene.reset();
                        return;
                    }
                    case 78: {
                        // The list entry's second value is an item id, which GameWorld.itemIndex
                        // maps to an index into GameWorld.equipments.
                        short[] sArray = (short[])Effects.itemList.elementAt(Effects.itemOrder[Effects.itemCursor]);
                        short s = GameWorld.itemIndex(sArray[1]);
                        BaseStats baseStats = GameWorld.equipments[s];
                        Hud.setDialogLines(new String[]{((NamedItem)baseStats).name + "\u5347\u81f3\u6ee1\u7ea7,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", "", ""});
                        baseStats.tier = 2;
                        Effects.refreshSlot(Effects.itemCursor);
                        Hud.changeScreen((byte)36);
                        Scene.reset();
                        return;
                    }
                    default: {
                        Scene.reset();
                        return;
                    }
                }
            }
            case 50: {
                BattleUnit battleUnit = GameWorld.heroes[GameWorld.partyIds[Effects.heroIndex]];
                Talent talent = null;
                int n4 = Effects.talentId;
                // A linear search of the hero's talents for Effects.talentId. The first match
                // wins.
                for (int n5 = 0; n5 < battleUnit.talents.length; ++n5) {
                    if (battleUnit.talents[n5].talentId == n4) {
                        talent = battleUnit.talents[n5];
                        break;
                    }
                }
                // Expects the talent id to be present in this hero's list. If no talent matches,
                // talent is null here.
                battleUnit.talentActive[talent.slots[battleUnit.job]] = talent.maxLevel;
                Hud.setDialogLines(new String[]{talent.name + "\u5347\u81f3\u6ee1\u7ea7,\u8bf7\u5c3d\u5feb\u4fdd\u5b58\u6e38\u620f", "", ""});
                battleUnit.applyStats();
                Effects.refreshTalent(Effects.talentId);
                Hud.changeScreen((byte)45);
                break;
            }
        }
        // Reached by every id that does not return early, including ids without a case, so the
        // scene is reset once per call.
        Scene.reset();
    }

    /**
     * Returns from a declined offer to the screen that fits the id. Id 30 returns by
     * previousScreenId and leaves the screen unchanged for other origins.
     */
    static void handleMenuBack(int n) {
        switch (n) {
            case 2: {
                // Id 2 declined closes in from the world through screen 14.
                Hud.changeScreen((byte)14);
                break;
            }
            case 6: {
                if (previousScreenId == 24) {
                    Hud.changeScreen((byte)14);
                    break;
                }
                Hud.changeScreen((byte)59);
                break;
            }
            case 8: {
                // Id 8 declined sets BattleScreen mode 2 before going back to screen 19.
                BattleScreen.setMode((byte)2);
                Hud.changeScreen((byte)19);
                break;
            }
            case 10: {
                Hud.changeScreen((byte)7);
                break;
            }
            case 30: {
                switch (previousScreenId) {
                    case 76: {
                        Effects.refreshEquip(Effects.equipSlot);
                        Hud.changeScreen((byte)37);
                        break;
                    }
                    case 78: {
                        Effects.refreshSlot(Effects.itemCursor);
                        Hud.changeScreen((byte)36);
                        break;
                    }
                }
                return;
            }
            case 50: {
                Hud.changeScreen((byte)45);
                break;
            }
            default: {
                Hud.changeScreen((byte)59);
            }
        }
    }

    public final void showNotify() {
        Object object = null;
        if (Effects.isMenuBlocked()) {
            return;
        }
        // Any screen with a positive id except pause (9) and 99 is parked in savedScreenId and the
        // pause screen shown. Splash and loading ids are zero or negative and keep running.
        // Pressing -21 or -5 on screen 9 restores the parked id.
        if (screenId > 0 && screenId != 9 && screenId != 99) {
            this.savedScreenId = screenId;
            screenId = 9;
        }
        // A repaint is requested in both branches, so a paused game shows the pause screen at
        // once.
        this.repaint();
    }

    public final void hideNotify() {
        // Same parking rule as showNotify, without the menu-blocked check. A hide always pauses a
        // positive, non-99 screen.
        if (screenId > 0 && screenId != 9 && screenId != 99) {
            this.savedScreenId = screenId;
            screenId = 9;
        }
        this.repaint();
    }

    /**
     * Tests every region in order and presses the matching key for each hit. Taps outside all
     * regions do nothing.
     */
    public final void pointerPressed(int n, int n2) {
        int n3 = 0;
        while (true) {
            if (n3 >= this.touchRegions.length) {
                return;
            }
            // Touch regions are {x, y, width, height}, with inclusive edges. Each hit becomes a
            // synthetic key press, and overlapping regions would each fire.
            if (n >= this.touchRegions[n3][0] && n <= this.touchRegions[n3][0] + this.touchRegions[n3][2] && n2 >= this.touchRegions[n3][1] && n2 <= this.touchRegions[n3][1] + this.touchRegions[n3][3]) {
                switch (n3) {
                    case 0: {
                        // Region 0 sends the number 3 key (MIDP code 51), region 1 the number 0
                        // key (48), and region 4 the pound key (35). Regions 2 and 3 send the left
                        // and right soft keys.
                        this.keyPressed(51);
                        break;
                    }
                    case 1: {
                        this.keyPressed(48);
                        break;
                    }
                    case 2: {
                        this.keyPressed(-21);
                        break;
                    }
                    case 3: {
                        this.keyPressed(-22);
                        break;
                    }
                    case 4: {
                        this.keyPressed(35);
                    }
                }
            }
            ++n3;
        }
    }

    /**
     * Like drawSoftKeys, with one more label at the top-left corner. Each null label is skipped.
     */
    public static void drawThreeSoftKeys(String string, String string2, String string3, int n) {
        if (string != null) {
            SpriteRenderer.queueText(string, Camera.camX + 2, Camera.camY + 2, (byte)0, 0xFFF8A9, n);
        }
        if (string2 != null) {
            SpriteRenderer.queueText(string2, Camera.camX + 2, Camera.camY + 320 - 2, (byte)2, 0xFFF8A9, n);
        }
        if (string3 != null) {
            SpriteRenderer.queueText(string3, Camera.camX + 240 - 2, Camera.camY + 320 - 2, (byte)8, 0xFFF8A9, n);
        }
    }

    static {
        c_2_reset();
    }

    private static void c_2_reset() {
    }

    static {
        hintIndex = 0;
        // The wipe grid size. The reveal and close-in transitions divide the 240x320 screen by it.
        cellSize = 24;
        fadeStep = 0;
        idleCounter = 0;
        int[] darkAlphas = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216};
        int[] lightAlphas = new int[]{16777215, 301989887, 587202559, 872415231, 1157627903, 1442840575, 1728053247, 2013265919, -1996488705, -1711276033, -1426063361, -1140850689, -855638017, -570425345, -285212673, -1};
        flag = false;
        // Created once here, so setDialogLines can append entries before any popup has been shown.
        dialogQueue = new Vector();
        spriteRects = new byte[][]{{0, 0, 9, 13}, {0, 13, 5, 5}, {10, 0, 16, 16}};
        spriteFrames = new byte[][]{{0, 5, 0, 5, 1, 0, 0, 0, 0}, {0, 16, 0, 16, 2, 0, 0, 0, 0}, {0, 9, 0, 13, 0, 0, 0, 0, 0}};
        spriteFramesB = new byte[][]{{0, 0, 77, 111}, {4, 111, 57, 63}, {62, -125, 69, 29}, {107, -96, 24, 14}, {77, 0, 54, 86}, {74, 86, 57, 45}};
        spriteFramesC = new byte[][]{{0, -116, 0, -81, 1, 69, 0, 14, 0, 2, 0, 31, 71, 0, 0, 63, 64, 0, 0}, {0, -32, 0, -70, 1, 69, 0, 98, 0, 2, 0, 31, -101, 0, 0, 63, 64, 84, 0, 4, -86, 55, 0, 0, 5, -109, -115, 20, 0}};
        // The default typewriter page is 12 characters per line and 2 lines, so 24 characters.
        charsPerLine = 12;
        revealSpeed = 2;
        // Two empty slots, filled by Effects.registerLine in setTextBlocks before the typewriter
        // overlays read textBlocks[0].
        textBlocks = new char[2][];
        int[][] portraitBounds = new int[][]{{0, 0, 0, 0}, {0, 0, 135, 179}, {0, 0, 118, 180}, {0, 0, 106, 154}, {0, 0, 120, 162}, {0, 0, 102, 152}, {0, 0, 138, 182}};
        int[][] firstHeroFrames = new int[][]{{135, 1, 42, 18}, {135, 20, 42, 18}, {135, 78, 40, 38}, {135, 39, 40, 38}, {135, 117, 40, 38}};
        int[][] secondHeroFrames = new int[][]{{118, 1, 40, 15}, {118, 17, 40, 15}, {118, 69, 40, 35}, {118, 33, 40, 35}, {118, 106, 40, 35}};
        int[][] thirdHeroFrames = new int[][]{{106, 1, 40, 18}, {106, 20, 40, 18}, {107, 76, 40, 36}, {106, 39, 40, 36}, {0, 0, 0, 0}};
        int[][] fourthHeroFrames = new int[][]{{120, 1, 43, 16}, {120, 18, 43, 16}, {120, 71, 43, 36}, {120, 35, 43, 36}, {120, 107, 43, 52}};
        int[][] fifthHeroFrames = new int[][]{{102, 1, 42, 25}, {102, 27, 42, 25}, {102, 109, 42, 42}, {0, 0, 0, 0}, {102, 53, 42, 55}};
        int[][] sixthHeroFrames = new int[][]{{146, 1, 43, 21}, {146, 23, 43, 21}, {146, 89, 40, 43}, {146, 45, 40, 43}, {146, 133, 40, 43}};
    }
}
