/*
 * Loads a layered tile map and an entity deck from packed resources, keeps a camera origin (viewX,
 * viewY) in map pixels, and each frame draws the ground layers through a wrap-around off-screen
 * tile cache. It then queues overlay tiles, entities, markers, HUD and weather effects into
 * SpriteRenderer with depth values. Most state is static and shared by every method: the map
 * arrays, mapSize, tile size and view origin. Expected order is loadConfig, then enterStage, then
 * paint once per frame; setState picks the effect that updateState runs. The same class also
 * drives a scrollable area panel through loadPanelLayout, handleKey and drawMenuPanel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {

	/**
	 * Screen size set by the constructor; used for view clamping, buffer sizing and most full-view
	 * rectangles.
	 */
	static int screenWidth;
	static int screenHeight;
	static byte tileWidth;
	static byte tileHeight;
	/**
	 * [0] is the column count and [1] the row count; loadMap overwrites both for every layer, so
	 * the last layer read decides them.
	 */
	static int[] mapSize = new int[2];
	/**
	 * Map size in pixels, computed by loadTiles from the last layer's dimensions; centerView
	 * clamps against these.
	 */
	static int mapPixelWidth;
	static int mapPixelHeight;

	/**
	 * Top-left of the visible area in map pixels; queued draws add these, so SpriteRenderer
	 * coordinates are map-space.
	 */
	static int viewX, viewY;
	static DatabaseReaders game;

	static byte stage;
	String name, mapFile, deckFile;
	static int mapTrack;

	/**
	 * One row of five shorts per group in the config string; -1 marks a slot the config did not
	 * fill.
	 */
	short[][] cellGrid;

	byte flags;

	static short limit;

	/**
	 * Effect mode chosen by setState; updateState dispatches on it every frame.
	 */
	static byte state = 0;
	/**
	 * One byte per cell per layer, stored column by column (index = column * rows + row); low six
	 * bits select the tile image and the top two bits its transform.
	 */
	static byte[][] mapTiles;
	/**
	 * Per layer, a short of bit flags for each tile index; bit 15 is read by hasItem and bits 14
	 * to 8 by getCellLevel.
	 */
	static short[][] tileFlags;
	static String[][] tileLabels;
	
	static int layerCount;
	public final byte minStep;
	static int originX;
	static int originY;
	static int originY2;
	static int speedA;
	static int speedB;
	static int spreadX;
	static int anchorX;
	static int anchorY;
	static short[][] sprites;
	/**
	 * Source rectangles for the two rain frames, selected in drawRain by frameCounter % 4 / 2, so
	 * each frame shows for two ticks.
	 */
	static byte[][] frameRects = {{0, 0, 10, 15}, {10, 0, 14, 15}};
	static int offsetZ;
	static int[] presetSpeeds = {-60, -30, -60, -100, -100};
	static int[] presetLimits = {170, 230, 290, 200, 260};
	/**
	 * Parallel particle arrays shared by rain and snow; initRain and initSnow each replace all
	 * four.
	 */
	static int[] partX;
	static int[] partY;
	static int[] partSpeed;
	static int[] partLimit;
	
	static boolean hasRain = false;
	static int[] bubbleX;
	static int[] bubbleY;
	static int[] bubbleKind;
	static int[] bubbleSpeed;
	static int[] bubbleLimit;
	static byte[][] topRowRects = {{11, 11, 6, 6}, {19, 8, 11, 10}, {0, 0, 10, 19}, {10, 0, 12, 10}};
	static byte[][] midRowRects = {{11, 31, 6, 6}, {19, 28, 11, 10}, {0, 20, 10, 19}, {10, 20, 12, 10}};
	static byte[][] bottomRowRects = {{11, 51, 6, 6}, {19, 48, 11, 10}, {0, 40, 10, 19}, {10, 40, 12, 10}};
	static int spareR = 0;
	static byte[][] currentRowRects = topRowRects;
	static int[] wispX;
	static int[] wispY;
	static int[] wispKind;
	static int[] wispSize;
	static int[] wispLimit;
	static byte[][] buttonRects = {{0, 0, 57, 88}, {59, 0, 66, 88}, {127, 0, 76, 88}, {59, 0, 66, 88}};
	static byte[][] buttonRectsAlt = {{0, 0, 57, 88}, {59, 0, 66, 88}, {127, 0, 76, 88}, {59, 0, 66, 88}};

	static int spareS = 0;

	static int spareT = 1;

	static int refFrame = 0;

	static int flashTimer = 0;
	static int spareW = 0;
	static int animTick;
	/**
	 * Rows of five ints: [0] and [1] position, [2] and [3] the per-axis factors stored by
	 * initParticles.
	 */
	static int[][] starPositions;
	static int fallTick;
	/**
	 * Twenty x/y pairs for falling particles; starSpeeds holds the largest random step per axis
	 * for each.
	 */
	static int[][] starData;
	static byte[][] starSpeeds;
	public final byte maxStep;
	static int markerX;
	static int markerY;
	static int markerStage = -1;
	/**
	 * Queue of short[5] records {type, x, y, param0, param1} appended by addEvent and read by
	 * drawEvents and removeEvents.
	 */
	static Vector events = new Vector();
	static byte resetFlag;
	byte[] fadeTable;
	byte hintTimer;
	boolean hintReady;
	static int eventCounter;

	static boolean spareFlag = false;

	/**
	 * Rows looked up by findMapItem: [0] definition id, [1] sprite id, [2] anchor type, [3] and
	 * [4] draw offsets, [5] and [6] hit size.
	 */
	static short[][] spriteDefs;

	/**
	 * Rows from the deck table: [0] definition id, [1] and [2] position, [3] mirror flag.
	 */
	static short[][] entities;

	/**
	 * Largest number of pixels moveView shifts the view per axis in one call.
	 */
	public static byte scrollStep = 10;

	/**
	 * Screen point where a followed target sits; enterStage puts it at the centre, 20 px lower.
	 */
	int centerOffsetX, centerOffsetY;

	/**
	 * When set, moveView fires the stored callback once the view has reached its target.
	 */
	static boolean callbackPending;
	ScriptPlayer callback;
	short callbackArg;

	/**
	 * Off-screen tile cache addressed with wrap-around; its size is a multiple of 64 on both axes.
	 */
	Image bufferImage;
	int bufferWidth, bufferHeight;
	Graphics bufferGraphics;

	static int hudStage = -1;

	static int hudX, hudY, hudMode;

	/**
	 * Tile rectangle, inclusive and in tile units, currently held in the buffer; cacheDirty forces
	 * a full redraw.
	 */
	boolean cacheDirty;
	int cacheLeft, cacheTop;
	int cacheRight, cacheBottom;

	static boolean effectFlag = false;

	static byte layoutId, panelCol, panelRow;
	static String panelTitle;
	static byte[][] panelLayout, thumbData;
	static String[] thumbNames;
	static byte[][] thumbItems;
	static int panelOffsetX, panelOffsetY, panelX, panelY;
	static byte targetCode;

	/**
	 * Pairs of {fill, border} colours for thumbnail states 0, 1 and 2; drawButtons reuses 1 and 2
	 * for its legend.
	 */
	static int[][] palettes = {{5652787, 16768922}, {90997, 65023}, {8454920, 16615308}};

	/**
	 * Frames left before the held panel command moves again; reset to 3 after each move.
	 */
	static byte panelCmdDelay = 1;

	static int panelCmd;

	/**
	 * Rows whose [0] is a type and [1], [2] a corner point; only type 2 is tested by hasBlocker.
	 */
	static short[][] blockers;

	/**
	 * Levels 0, 1 and 2 give 0, 1000 and 2000; every other value, negative ones included, gives
	 * 20000.
	 */
	public static short levelScore(int level) {
		switch (level) {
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

	/**
	 * Screen size goes into statics, so the most recent instance sets it for all code here; the
	 * view starts at the map origin.
	 */
	public Camera(DatabaseReaders game, int width, int height) {
		minStep = 5;
		maxStep = 20;
		fadeTable = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		screenWidth = width;
		screenHeight = height;
		setViewOffset(0, 0);
		Camera.game = game;
	}

	/**
	 * After this, paint draws nothing because mapTiles is null, but getCell, canPlace and
	 * drawTiles read mapTiles without a null check, so a map must be loaded before they run.
	 */
	public void clearCache() {
		events.removeAllElements();

		mapTiles = null;

		tileFlags = null;

		tileLabels = null;

		System.gc();
	}

	/**
	 * Every slot starts at -1, so a group with fewer than five values keeps -1 in its remaining
	 * columns.
	 */
	void resetCells(int count) {
		cellGrid = new short[count][5];

		for (int i = 0; i < cellGrid.length; ++i) {
			for (int j = 0; j < cellGrid[i].length; ++j) {
				cellGrid[i][j] = -1;
			}
		}

	}

	/**
	 * Seven operands are resolved against the scene tables; [4] becomes limit, which
	 * loadPanelLayout reads as the layout id. Operand 6 is a string of groups split by ";" whose
	 * values are split by ","; for example "1,2;3" yields rows {1,2,-1,-1,-1} and {3,-1,-1,-1,-1}.
	 * A group must hold at most five values to fit its row.
	 */
	public void loadConfig(short config[]) {
		stage = (byte) ScriptExpr.getOperandValue(config[0], SceneLoader.sceneStrings, SceneLoader.sceneInts);
		name = ScriptExpr.getOperandString(config[1], SceneLoader.sceneStrings);
		mapFile = ScriptExpr.getOperandString(config[2], SceneLoader.sceneStrings);
		deckFile = ScriptExpr.getOperandString(config[3], SceneLoader.sceneStrings);
		limit = (short) ScriptExpr.getOperandValue(config[4], SceneLoader.sceneStrings, SceneLoader.sceneInts);
		flags = (byte) ScriptExpr.getOperandValue(config[5], SceneLoader.sceneStrings, SceneLoader.sceneInts);
		String cellStr = ScriptExpr.getOperandString(config[6], SceneLoader.sceneStrings);
		String strings[] = ScriptExpr.splitTokens(cellStr, ";");
		resetCells(strings.length);

		for (int i = 0; i < strings.length; ++i) {
			String substrings[] = ScriptExpr.splitTokens(strings[i], ",");

			for (int j = 0; j < substrings.length; ++j) {
				cellGrid[i][j] = (short) ScriptExpr.getIntValue(substrings[j]);
			}
		}

		if (cellGrid != null) {
			for (int i = 0; i < cellGrid.length; ++i) {
			}
		}

	}

	/**
	 * Order matters: initImage runs first because it sets tile size to 16 when creating the buffer
	 * and loadMap then overwrites it; loadDeck follows loadTiles; setState(state) reapplies the
	 * current effect so its particles are seeded around the view. loadPhase records progress at
	 * each step.
	 */
	public void enterStage() {
		game.loadPhase = 199;
		initImage();
		game.loadPhase = 299;
		entities = null;
		centerOffsetX = screenWidth / 2;
		centerOffsetY = screenHeight / 2 + 20;
		game.loadPhase = 399;
		loadTiles();
		game.loadPhase = 499;
		loadDeck();
		game.loadPhase = 599;
		setState(state);
		game.loadPhase = 699;
	}

	/**
	 * Reads the entity table named by deckFile from the deck pack, then buildMenu loads only the
	 * sprite images those entities use.
	 */
	void loadDeck() {
		entities = null;
		entities = ResourceLoader.loadShortTable("/data/deck.pak", deckFile);
		buildMenu();
	}

	/**
	 * Pixel size comes from mapSize and tile size as left by the last layer loadMap read.
	 */
	void loadTiles() {
		loadMap(mapFile);
		game.loadPhase = 37;
		SpriteRenderer.loadTiles(tileLabels);
		game.loadPhase = 38;
		mapPixelWidth = mapSize[0] * tileWidth;
		mapPixelHeight = mapSize[1] * tileHeight;
	}

	/**
	 * Section layout: unsigned layer count byte; then per layer unsigned column and row bytes,
	 * tile width and height bytes, columns*rows cell bytes, a short label count, and per label a
	 * length byte, the label bytes and a short of flags. filename must parse as a short or parsing
	 * throws before anything is read.
	 */
	public void loadMap(String filename) {
		DataInputStream dis = SpriteRenderer.openResource("/data/map.pak");
		ResourceLoader.tileKey = Short.parseShort(filename);
		game.loadPhase = 31;
		game.loadPhase = 32;
		int size = ResourceLoader.seekSection(dis, filename);
		game.loadPhase = 33;

		try {
			// A size of -1 means the section was not found; the stream is closed and the previous
			// map arrays are kept.
			if (size == -1) {
				dis.close();
				return;
			}

			layerCount = toUnsigned(dis.readByte());
			mapTiles = new byte[layerCount][];
			tileFlags = new short[layerCount][];
			tileLabels = new String[layerCount][];

			game.loadPhase = 34;

			for (int i = 0; i < layerCount; ++i) {
				mapSize[0] = toUnsigned(dis.readByte());
				mapSize[1] = toUnsigned(dis.readByte());
				tileWidth = dis.readByte();
				tileHeight = dis.readByte();
				int tableSize = mapSize[0] * mapSize[1];
				mapTiles[i] = new byte[tableSize];
				dis.readFully(mapTiles[i]);
				short labelCount = dis.readShort();
				tileLabels[i] = new String[labelCount];
				tileFlags[i] = new short[labelCount];

				for (int j = 0; j < labelCount; ++j) {
					int labelLength = dis.readByte();
					byte[] bytes = new byte[labelLength];
					dis.readFully(bytes);
					tileLabels[i][j] = new String(bytes);
					tileFlags[i][j] = dis.readShort();
				}
			}

			game.loadPhase = 35;
			dis.close();
			game.loadPhase = 36;
		}
		catch (IOException e) {
			System.out.println("************* Read Map Error !!! ******************");
		}
	}

	/**
	 * The ground is drawn straight to g from the cache, while everything after it is queued with
	 * depth values; nothing is drawn until a map is loaded.
	 */
	public void paint(Graphics g) {
		if (mapTiles != null) {
			drawViewport(g, viewX, viewY);
			drawTiles(g);
			drawMap();
			drawMarker();
			drawHUD(3000);
			updateState();
		}
	}

	/**
	 * Seeds per-state data; states 4, 5, 8, 9 and 12 need none and only change what updateState
	 * does.
	 */
	static void setState(byte newState) {
		state = newState;

		switch (state) {
			case 1:
				animTick = 0;
				clearParticles();
				break;

			case 2:
				offsetZ = -204;
				speedA = SpriteRenderer.randomRange(2, 5);
				speedB = SpriteRenderer.randomRange(2, 5);
				spreadX = SpriteRenderer.randomRange(0, 240);
				originX = viewX;
				originY = viewY + SpriteRenderer.randomRange(0, 240);
				originY2 = viewY + SpriteRenderer.randomRange(0, 240);
				break;

			case 13:
				fallTick = 0;
				clearStars();
				break;

			case 3:
				anchorX = viewX;
				anchorY = viewY;
				break;

			case 6:
				initWisps(80);
				break;

			case 7:
				initRain(25);
				break;

			case 10:
				initBubbles(200);
				break;

			case 11:
				initSnow(50);
				break;

			case 14:
			case 15:
				initSprites(10);
				break;
		}

	}

	/**
	 * Each streak is {x in 0..240, y in -60..320, length 20..80}, as the randomRange bounds give.
	 */
	static void initSprites(int num) {
		sprites = new short[num][];

		for (int i = 0; i < sprites.length; ++i) {
			sprites[i] = new short[3];
			sprites[i][0] = (short) SpriteRenderer.randomRange(0, 240);
			sprites[i][1] = (short) SpriteRenderer.randomRange(-60, 320);
			sprites[i][2] = (short) SpriteRenderer.randomRange(20, 80);
		}

	}

	/**
	 * Per-frame effect dispatch; states 4 to 6 combine the flash trigger, the flicker at layer
	 * 5000 and the darkening overlay at 4500, with 6 adding falling wisps.
	 */
	void updateState() {
		switch (state) {
			case 2:
				updateEffects(false, 4500);
				break;

			case 4:
				trigger(4500);
				drawFlicker(5000);
				drawOverlay(4500);
				break;

			case 5:
				trigger(4500);
				drawFlicker(5000);
				updateEffects(true, 4500);
				drawOverlay(4500);
				break;

			case 6:
				trigger(4500);
				drawFlicker(5000);
				updateEffects(true, 4500);
				drawOverlay(4500);
				drawWisps();
				break;

			case 7:
				drawRain(true);
				break;

			case 8:
				drawFlash();
				break;

			case 9:
				drawRain(false);
				break;

			case 12:
				drawBackground();
				break;

			case 13:
				updateParticles(5500);
				break;

			case 14:
				updateSprites(0);
				break;

			case 15:
				updateSprites(1);
				break;
		}

	}

	/**
	 * A black rect at layer 6497 sits under white one-pixel streaks at 6498; mode 0 moves streaks
	 * up 40 px per call and mode 1 down. The respawn test uses the y read before the move: rising
	 * with y=10 and length 20 gives 10-40+20 = -10, so it reappears at y=320; falling with y=290
	 * gives 330 > 320, so it restarts at minus its length.
	 */
	void updateSprites(int i) {
		SpriteRenderer.addRect(viewX, viewY, screenWidth, screenHeight, true, (byte) 0, 0, 6497);

		for (int j = 0; j < sprites.length; ++j) {
			short x = sprites[j][0];
			short y = sprites[j][1];
			short height = sprites[j][2];
			SpriteRenderer.addRect(viewX + x, viewY + y, 1, height, true, (byte) 0, 0xffffff, 6498);
			sprites[j][1] += i == 0 ? -40 : 40;

			if (i == 0 && y - 40 + height < 0) {
				sprites[j][0] = (short) SpriteRenderer.randomRange(0, 240);
				sprites[j][1] = (short) 320;
				sprites[j][2] = (short) SpriteRenderer.randomRange(20, 80);
			}
			else if (i == 1 && y + 40 > 320) {
				sprites[j][0] = (short) SpriteRenderer.randomRange(0, 240);
				sprites[j][2] = (short) SpriteRenderer.randomRange(20, 80);
				sprites[j][1] = (short) (-sprites[j][2]);
			}
		}

	}

	/**
	 * The darkening rect always goes in; when fill is set, each drop's x drifts by -1..1 per frame
	 * and accumulates, and drops at x 20 or less are skipped. y is written back as read.
	 */
	static void drawRain(boolean fill) {
		SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, 0x88000000, 10500);

		if (fill) {
			for (int i = 0; i < partSpeed.length; ++i) {
				int x = partX[i] + SpriteRenderer.randomRange(-1, 1);
				int y = partY[i];

				if (x > 20) {
					SpriteRenderer.addImageRect(7, 6, x, y, frameRects[GameCanvas.tickCount % 4 / 2],
					 	(byte) 4, (byte) 0, 10600);
				}

				if (y + partSpeed[i] >= partLimit[i]) {
				}

				partX[i] = x;
				partY[i] = y;
			}
		}

	}

	/**
	 * The first call (animTick 0) builds five entries; each call then moves the first two right
	 * and respawns any past 10 px beyond the right edge of the view.
	 */
	private void updateEffects(boolean flag, int i) {
		if (animTick == 0) {
			initParticles(7, 4);
		}

		for (int j = 0; j < 2; ++j) {
			starPositions[j][0] += SpriteRenderer.randomRange(5, 5);
		}

		for (int j = 0; j < 2; ++j) {
			if (starPositions[j][0] >= viewX + screenWidth + 10) {
				resetParticle(j);
			}
		}

		++animTick;
	}

	void drawBackground() {
		SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, 0x88633104, 10500);
	}

	/**
	 * frameCounter % 10 / 2 runs 0 to 4, so frames 0 and 1 of every ten use the first colour and
	 * the other eight the second.
	 */
	static void drawFlash() {
		int i = GameCanvas.tickCount % 10 / 2;
		int color = i == 0 ? 0x88000000 : 0x90000000;
		SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, color, 10500);
	}

	/**
	 * x spans the map width less one tile and y the map height; speeds stay zero.
	 */
	static void initRain(int num) {
		partX = new int[num];
		partY = new int[num];
		partSpeed = new int[num];
		partLimit = new int[num];

		for (int i = 0; i < num; ++i) {
			partX[i] = SpriteRenderer.randomRange(0, mapSize[0] * tileHeight - tileHeight);
			partY[i] = SpriteRenderer.randomRange(0, mapSize[1] * tileHeight);
			partLimit[i] = viewX + SpriteRenderer.randomRange(280, 300);
		}

	}

	/**
	 * Flakes are placed around the current view in a band wider and taller than the screen.
	 */
	static void initSnow(int num) {
		partX = new int[num];
		partY = new int[num];
		partSpeed = new int[num];
		partLimit = new int[num];

		for (int i = 0; i < num; ++i) {
			partX[i] = viewX + SpriteRenderer.randomRange(-20, 250);
			partY[i] = viewY + SpriteRenderer.randomRange(0, 330);
			partLimit[i] = viewX + SpriteRenderer.randomRange(-10, -20);
		}

	}

	/**
	 * r above 10 becomes r % 10 (11 gives 1, 12 gives 2); every other r gives kind 0, so most
	 * bubbles are kind 0.
	 */
	static void initBubbles(int num) {
		bubbleX = new int[num];
		bubbleY = new int[num];
		bubbleKind = new int[num];
		bubbleSpeed = new int[num];
		bubbleLimit = new int[num];

		for (int i = 0; i < num; ++i) {
			bubbleX[i] = viewX + SpriteRenderer.randomRange(-150, 320);
			bubbleY[i] = viewY + SpriteRenderer.randomRange(-100, 380);
			int r = SpriteRenderer.randomRange(0, 13);
			bubbleKind[i] = r > 10 ? r % 10 : 0;
			bubbleSpeed[i] = SpriteRenderer.randomRange(-2, -2);
			bubbleLimit[i] = viewY + SpriteRenderer.randomRange(-120, -200);
		}

	}

	/**
	 * Wisps start on the top edge anywhere from one screen width left of the view across 480 px,
	 * each with its own fall limit up to 480 px down.
	 */
	private static void initWisps(int num) {
		wispX = new int[num];
		wispY = new int[num];
		wispKind = new int[num];
		wispSize = new int[num];
		wispLimit = new int[num];

		for (int i = 0; i < num; ++i) {
			wispX[i] = viewX - screenWidth + SpriteRenderer.randomRange(0, 480);
			wispY[i] = viewY;
			wispKind[i] = SpriteRenderer.randomRange(0, 2);
			wispSize[i] = SpriteRenderer.randomRange(10, 20);
			wispLimit[i] = viewY + SpriteRenderer.randomRange(0, 480);
		}

	}

	/**
	 * Every 150 frames a flash colour is set. Each wisp steps size/2 right and size down per
	 * frame, for example 6 and 12 for size 12; on reaching its limit it draws a splash icon and
	 * restarts at the top with a new limit up to 320 px down.
	 */
	private void drawWisps() {
		if (wispKind == null) {
			System.out.println("error");
			return;
		}

		if (GameCanvas.tickCount % 150 == 0) {
			DatabaseReaders.setFlashColor(2, 0);
		}

		for (int i = 0; i < wispKind.length; ++i) {
			int x = wispX[i];
			int y = wispY[i];
			SpriteRenderer.addImageRegion(7, 3, x, y, 6 * wispKind[i], 0, 6, 12, (byte) 2, (byte) 1, 11000);

			if (y + wispSize[i] >= wispLimit[i]) {
				drawIcon(5, x + 5, y + 3, 11000);
				x = viewX - screenWidth + SpriteRenderer.randomRange(0, 480);
				y = viewY;
				wispLimit[i] = viewY + SpriteRenderer.randomRange(0, 320);
			}
			else {
				x += wispSize[i] / 2;
				y += wispSize[i];
			}

			wispX[i] = x;
			wispY[i] = y;
		}

	}

	/**
	 * Kind 5 draws two dots and a half arc, kinds 3 and 4 four-dot patterns (1 px and 2 px); any
	 * other kind draws nothing.
	 */
	private void drawIcon(int kind, int x, int y, int layer) {
		int white = 0xffffff;

		switch (kind) {
			case 5:
				SpriteRenderer.addRect(x + 3, y - 3, 1, 1, true, (byte) 0, white, layer);
				SpriteRenderer.addRect(x + 3, y, 1, 1, true, (byte) 0, white, layer);
				SpriteRenderer.addFilledArc(x, y - 3, 4, 4, 180, 180, false, (byte) 0, white, layer);
				break;

			case 3:
				int pos1[][] = {{0, -3}, {0, 1}, {-5, -2}, {5, -2}};

				for (int i = 0; i < pos1.length; ++i) {
					SpriteRenderer.addRect(x + pos1[i][0], y + pos1[i][1], 1, 1, true, (byte) 0, white, layer);
				}

				break;

			case 4:
				int pos2[][] = {{0, -5}, {0, 0}, {-3, -3}, {3, -3}};

				for (int i = 0; i < pos2.length; ++i) {
					SpriteRenderer.addRect(x + pos2[i][0], y + pos2[i][1], 2, 2, true, (byte) 0, white, layer);
				}

				break;
		}

		if (GameCanvas.tickCount % 3 == 0 && kind > 0) {
			--kind;
		}

	}

	/**
	 * Darkens the view except in a window around refFrame in each 100-frame cycle. With refFrame 0
	 * and pad 3, frames 0 to 3 stay bright; pad grows to 5 while flashTimer is 4 or more.
	 */
	private void drawOverlay(int i) {
		int pad = 3;
		if (flashTimer >= 4) {
			pad = 5;
		}

		if (GameCanvas.tickCount % 100 < refFrame - 1 || GameCanvas.tickCount % 100 > refFrame + pad) {
			SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, 0x77000000, 10500);
		}

	}

	/**
	 * Once per 100-frame cycle, at frame refFrame, arms the flicker for 3 to 5 calls.
	 */
	static void trigger(int i) {
		if (GameCanvas.tickCount % 100 == refFrame) {
			flashTimer = SpriteRenderer.randomRange(3, 5);
		}

	}

	/**
	 * Decrements first, then the parity of the new value chooses the colour: from 4 it becomes 3,
	 * which is odd, so the -1 colour (0xFFFFFFFF) is queued; the call that reaches 0 still draws
	 * once before later calls return.
	 */
	static void drawFlicker(int i) {
		if (flashTimer == 0) {
			return;
		}

		if (flashTimer > 0) {
			--flashTimer;
		}

		//-1140850689 is 0xBBFFFFFF: translucent white
		if (flashTimer % 2 == 0) {
			SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, -1140850689, i);
		}

		if (flashTimer % 2 != 0) {
			SpriteRenderer.addEmptyOp(viewX, viewY, screenWidth, screenHeight, -1, i);
		}

	}

	/**
	 * Returns without building when verifyChecksumB is true. Each row stores its factors, is
	 * respawned, then pushed forward by factor times a random amount so the entries start spread
	 * out.
	 */
	void initParticles(int i, int j) {
		if (BattleState.verifyChecksumB()) {
			return;
		}

		starPositions = new int[5][5];

		for (int k = 0; k < 5; ++k) {
			starPositions[k][2] = (byte) i;
			starPositions[k][3] = (byte) j;
			resetParticle(k);
			starPositions[k][0] += i * SpriteRenderer.randomRange(3, 25);
			starPositions[k][1] += j * SpriteRenderer.randomRange(2, 25);
		}

	}

	/**
	 * Spawns 130 px or more left of the view, at a random height within the view.
	 */
	void resetParticle(int i) {
		byte side = (byte) SpriteRenderer.randomRange(0, 1);

		starPositions[i][0] = viewX - SpriteRenderer.randomRange(0, screenWidth) - 130;
		starPositions[i][1] = viewY + SpriteRenderer.randomRange(0, screenHeight);
	}

	static void clearParticles() {
		starPositions = null;
	}

	/**
	 * Returns without drawing when verifyChecksumB is true. The first call builds twenty
	 * particles; each call moves them right and down by random steps up to their stored speeds,
	 * draws a random 6-px-wide frame, and respawns those that pass the right edge plus 10 or the
	 * bottom of the view.
	 */
	void updateParticles(int i) {
		if (BattleState.verifyChecksumB()) {
			return;
		}

		if (fallTick == 0) {
			initStars(5, 2);
		}

		for (int j = 0; j < 20; ++j) {
			starData[j][0] += SpriteRenderer.randomRange(0, starSpeeds[j][0]);
			starData[j][1] += SpriteRenderer.randomRange(1, starSpeeds[j][1]);
			SpriteRenderer.addImageRegion(7, 4, starData[j][0], starData[j][1], SpriteRenderer.randomUpTo(7) * 6, 0, 6, 5, (byte) 0, (byte) 0, i);
		}

		for (int j = 0; j < 20; ++j) {
			if (starData[j][0] >= viewX + screenWidth + 10 || starData[j][1] >= viewY + screenHeight) {
				resetStar(j);
			}
		}

		++fallTick;
	}

	/**
	 * Each particle gets speeds (i, j), is respawned, then offset by speed times 5..20
	 * horizontally and 5..25 vertically.
	 */
	void initStars(int i, int j) {
		starData = new int[20][2];
		starSpeeds = new byte[20][2];

		for (int k = 0; k < 20; ++k) {
			starSpeeds[k][0] = (byte) i;
			starSpeeds[k][1] = (byte) j;
			resetStar(k);
			starData[k][0] += i * SpriteRenderer.randomRange(5, 20);
			starData[k][1] += j * SpriteRenderer.randomRange(5, 25);
		}

	}

	/**
	 * A coin flip spawns the particle either just above the view's top-left 104 px or just left of
	 * its top 104 px, so particles enter from the top or left edge.
	 */
	void resetStar(int j) {
		byte side = (byte) SpriteRenderer.randomRange(0, 1);

		if (side == 0) {
			starData[j][0] = viewX + SpriteRenderer.randomRange(0, 104);
			starData[j][1] = viewY - SpriteRenderer.randomRange(0, 26);
		}
		else {
			starData[j][0] = viewX - SpriteRenderer.randomRange(0, 26);
			starData[j][1] = viewY + SpriteRenderer.randomRange(0, 104);
		}

	}

	static void clearStars() {
		starData = null;
		starSpeeds = null;
	}

	/**
	 * Only drawn while markerStage names the current stage; three 17-px frames each last two
	 * ticks, and the depth is the sprite's bottom row (markerY + 31) so it sorts with entities by
	 * y.
	 */
	private void drawMarker() {
		if (markerStage == -1 || stage != markerStage) {
			return;
		}
		else {
			SpriteRenderer.addImageRegion(7, 2, markerX + 1, markerY, GameCanvas.tickCount % 6 / 2 * 17, 0, 17, 32,
			 (byte) 2, (byte) 0, markerY + 32 - 1);
			return;
		}
	}

	/**
	 * All five values are narrowed to short; anything outside -32768..32767 wraps.
	 */
	static void addEvent(int type, int x, int y, int param0, int param1) {
		short event[] = new short[5];
		event[0] = (short) type;
		event[1] = (short) x;
		event[2] = (short) y;
		event[3] = (short) param0;
		event[4] = (short) param1;
		events.addElement(event);
	}

	/**
	 * Each hint loads the image subsets it needs; hint 0 also switches GameCanvas to substate 6
	 * and resets eventCounter, and other values load nothing.
	 */
	static void setHint(int hint) {
		switch (hint) {
			case 0:
				GameCanvas.dialogMode = 6;
				GameCanvas.shown = false;
				SpriteRenderer.loadPackSubset(1, new String[]{ "0"});
				SpriteRenderer.loadPackSubset(1, new String[]{ "7"});
				eventCounter = 0;
				break;

			case 2:
				SpriteRenderer.loadPackSubset(1, new String[]{ "5"});
				break;

			case 3:
				SpriteRenderer.loadPackSubset(1, new String[]{ "6"});
				SpriteRenderer.loadPackSubset(8, new String[]{ "18"});
				break;

			case 4:
				SpriteRenderer.loadPackSubset(1, new String[]{ "22"});
				break;
		}

	}

	/**
	 * Walks backwards so removeElementAt does not shift entries still to be visited. Every match
	 * unloads the whole image set. flag turns false when an earlier entry repeats the type of one
	 * already removed; otherwise resetFlag is cleared and clearImage receives lastType, which
	 * stays -1 when nothing matched.
	 */
	static void removeEvents(int param) {
		int index = events.size();
		short lastType = -1;
		boolean flag = true;

		for (int j = index - 1; j >= 0; --j) {
			short event[] = (short[]) (short[]) events.elementAt(j);

			if (event[0] == lastType) {
				flag = false;
			}

			if (event[4] == param) {
				SpriteRenderer.removeImages(1, new String[]{ "0", "7", "5", "6", "22"});
				SpriteRenderer.removeImages(8, new String[]{ "18"});
				events.removeElementAt(j);
				lastType = event[0];
			}
		}

		if (flag) {
			resetFlag = 0;
			SpriteRenderer.clearImage(1, lastType);
		}

	}

	/**
	 * Type 0 draws a black frame and image, type 4 draws image 22 twice side by side with the
	 * second mirrored; other types are skipped.
	 */
	void drawEvents() {
		int index = events.size();

		for (int j = 0; j < index; ++j) {
			short event[] = (short[]) (short[]) events.elementAt(j);

			switch (event[0]) {
				case 0:
					drawEventFrame();
					break;

				case 4:
					int width = SpriteRenderer.getImage(1, 22).getWidth();
					SpriteRenderer.addImageRegion(1, 22, event[1], event[2] + 80, 0, 0, 120, 400, (byte) 0, (byte) 0, 100);
					SpriteRenderer.addImageRegion(1, 22, event[1] + width, event[2] + 80, 0, 0, 120, 400, (byte) 0, (byte) 1, 100);

					if (effectFlag) {
					}

					break;
			}

		}

	}

	void drawEventFrame() {
		SpriteRenderer.addRect(viewX, viewY, screenWidth, screenHeight, true, (byte) 0, 0, 9500);
		SpriteRenderer.addImage(1, 0, viewX + 100, viewY + 90, (byte) 0, (byte) 0, 10000);
	}

	/**
	 * Fills the screen black at the origin of g.
	 */
	public void paintBlack(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Re-enables the name tag drawn by drawNameTag.
	 */
	void reset() {
		hintReady = true;
		hintTimer = 0;
	}

	/**
	 * Only draws while hintReady, SceneLoader.needsReload and GameCanvas state 7 all hold.
	 */
	void drawNameTag(int x, int y) {

		if (!hintReady || !SceneLoader.needsReload) {
			return;
		}

		if (GameCanvas.screenState != 7) {
			return;
		}
		else {
			byte len = (byte) name.length();
			drawText(name, x + 10, y + 1, 10500);
			SpriteRenderer.addClipRect(viewX, viewY, screenWidth, screenHeight, 10500);
			return;
		}
	}

	/**
	 * Four black copies offset diagonally form an outline; three coloured copies each follow a
	 * clip one third of the font height tall, giving a top-to-bottom colour gradient. Width is
	 * estimated as length times wideCharWidth.
	 */
	void drawText(String text, int x, int y, int layer) {
		SpriteRenderer.addText(text, x + 1, y - 1, (byte) 0, 0, layer);
		SpriteRenderer.addText(text, x + 1, y + 1, (byte) 0, 0, layer);
		SpriteRenderer.addText(text, x - 1, y + 1, (byte) 0, 0, layer);
		SpriteRenderer.addText(text, x - 1, y - 1, (byte) 0, 0, layer);
		int width = text.length() * GameCanvas.charWidth;
		SpriteRenderer.addClipRect(x, y, width, GameCanvas.fontHeight / 3, layer);
		SpriteRenderer.addText(text, x, y, (byte) 0, 0xf8f8f8, layer);
		SpriteRenderer.addClipRect(x, y + GameCanvas.fontHeight / 3, width, GameCanvas.fontHeight / 3, layer);
		SpriteRenderer.addText(text, x, y, (byte) 0, 0x99ffff, layer);
		SpriteRenderer.addClipRect(x, y + GameCanvas.fontHeight / 3 * 2, width, GameCanvas.fontHeight / 3, layer);
		SpriteRenderer.addText(text, x, y, (byte) 0, 0x0099cc, layer);
	}

	/**
	 * When the map is smaller than the screen, black bars at layer 1111 cover the margins; for
	 * example a 240-px screen and a 200-px map give offsetX 20 and a 20-px bar on each side. For
	 * level 0 the view is forced to (65, 160) on every call.
	 */
	public void drawMap() {
		drawEntities();
		int width = mapSize[0] * tileWidth;
		int height = mapSize[1] * tileHeight;
		int offsetX = (screenWidth - width) / 2;
		int offsetY = (screenHeight - height) / 2;

		if (offsetX > 0) {
			SpriteRenderer.addRect(viewX, viewY, offsetX, screenHeight, true, (byte) 0, 0, 1111);
			SpriteRenderer.addRect(viewX + width + offsetX, viewY, offsetX, screenHeight, true, (byte) 0, 0, 1111);
		}

		if (offsetY > 0) {
			SpriteRenderer.addRect(viewX, viewY, screenWidth, offsetY, true, (byte) 0, 0, 1111);
			SpriteRenderer.addRect(viewX, viewY + height + offsetY, screenWidth, offsetY, true, (byte) 0, 0, 1111);
		}

		if (stage == 51) {
			if (SpriteRenderer.getImage(1, 19) == null) {
				SpriteRenderer.loadPackSubset(1, new String[]{ "19"});
			}

			SpriteRenderer.addImage(1, 19, 0, 0, (byte) 0, (byte) 0, 0);
		}

		if (game.levelId == 0) {
			if (SpriteRenderer.getImage(1, 20) == null) {
				SpriteRenderer.loadPackSubset(1, new String[]{ "20"});
			}

			int skyWidth = SpriteRenderer.getImage(1, 20).getWidth();
			setViewOffset(65, 160);
			SpriteRenderer.addImage(1, 20, 35, 50, (byte) 0, (byte) 0, 0);
			SpriteRenderer.addImage(1, 20, 35 + skyWidth, 50, (byte) 0, (byte) 1, 0);
		}

	}

	/**
	 * Linear search returning the first row whose id matches, or -1.
	 */
	int findMapItem(int itemId) {
		for (int i = 0; i < spriteDefs.length; ++i) {
			if (spriteDefs[i][0] == itemId) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Entities without a definition are skipped. Depth comes from the anchor type: -1 puts them at
	 * 2 (behind), 0 at posY + 1000 so they sort among overlay tiles, 1 at 3000 above everything;
	 * other types keep posY.
	 */
	public void drawEntities() {
		if (entities == null) {
			return;
		}

		for (int i = 0; i < entities.length; ++i) {
			short mapId = entities[i][0];
			short posX = entities[i][1];
			short posY = entities[i][2];
			byte isFacingRight = (byte) entities[i][3];
			int index = findMapItem(mapId);

			if (index == -1) {
				continue;
			}

			short offsetX = spriteDefs[index][3];
			short offsetY = spriteDefs[index][4];
			short spriteId = spriteDefs[index][1];
			short anchorType = spriteDefs[index][2];
			short zOrder = posY;

			switch (anchorType) {
				case -1:
					zOrder = 2;
					break;

				case 0:
					zOrder += 1000;
					break;

				case 1:
					zOrder = 3000;
					break;
			}

			int bobFrames[] = {
				1, 1, 1, 1, 2, 2, 2, 2, 3, 3,
				3, 3, 2, 2, 2, 2, 1, 1, 1, 1,
				0, 0, 0, 0
			};
			int pulseFrames[] = {
				0, 0, 1, 1, 2, 2
			};
			// Adding i * 7 keeps identical animated entities out of step.
			int animSeed = GameCanvas.tickCount + i * 7;

			// definition 19 is never drawn
			if (index == 19) {
				continue;
			}

			// Animation is chosen by the definition's row index, not its id.
			switch (index) {
				case 0:
					// frameCounter % 24 >> 3 gives 0..2; at frame 17 it is 2, selecting the strip
					// at x 32.
					int animFrame = GameCanvas.tickCount % 24 >> 3;
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, animFrame * 16, 0, 16, 64,
					 (byte) 2, isFacingRight, zOrder);
					break;

				case 8:

				// The sprite is followed by a mirrored copy placed one image width to its right.
				case 20:
					int spriteWidth = SpriteRenderer.getImage(2, spriteId).getWidth();
					SpriteRenderer.addImage(2, spriteId, posX + offsetX, posY + offsetY, (byte) 2, isFacingRight, zOrder);
					SpriteRenderer.addImage(2, spriteId, posX + offsetX + spriteWidth, posY + offsetY, (byte) 2, (byte) 1, zOrder);
					break;

				case 65:
					int pulseFrame = pulseFrames[animSeed % pulseFrames.length];
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, pulseFrame * 17, 0, 14, 50, (byte) 2, isFacingRight, zOrder);
					break;

				case 66:
					int spinFrame = animSeed % 8 >> 2;
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, spinFrame * 23, 0, 23, 23, (byte) 2, isFacingRight, zOrder);
					break;

				case 67:
					int flickerFrame = animSeed % 16 >> 2;
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, flickerFrame * 15, 0, 15, 30, (byte) 2, isFacingRight, zOrder);
					break;

				case 68:
					int sx[] = {5, 16, 48, 69, 56, 37, 21};
					int sy[] = {8, 15, 13, 12, 4, 0, 13};
					int sw[] = {11, 11, 8, 7, 11, 8, 7};
					int sh[] = {8, 8, 11, 10, 8, 11, 10};
					int dx[] = {5, 16, 48, 69, 51, 37, 21};
					int dy[] = {8, 15, 13, 12, 4, 0, 3};
					// Seven sub-rectangles are cycled, each for two ticks, over a 14-tick period.
					int partFrame = animSeed % 14 >> 1;
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + dx[partFrame], posY + offsetY + dy[partFrame], sx[partFrame], sy[partFrame], sw[partFrame], sh[partFrame],
					 (byte) 2, isFacingRight, zOrder);
					break;

				case 18:

				case 28:

				case 58:

				case 63:
					// bobFrames lifts the sprite 0..3 px over a 24-tick cycle; these entities
					// ignore the mirror flag.
					SpriteRenderer.addImage(2, spriteId, posX + offsetX, posY + offsetY + bobFrames[animSeed % bobFrames.length], (byte) 2, (byte) 0, zOrder);
					break;

				case 15:
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY - 40, 0, 0, 21, 21, (byte) 2, isFacingRight, zOrder);
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, 22, 7, 23, 10, (byte) 2, isFacingRight, zOrder);
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY - 10, pulseFrames[animSeed % pulseFrames.length] * 20, 21, 19, 30,
					 (byte) 2, (byte) isFacingRight, zOrder);
					break;

				case 44:
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX, posY + offsetY, 0, 0, 68, 73, (byte) 2,
					 (byte) 0, zOrder);
					SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + 68, posY + offsetY, 0, 0, 68,
					 73, (byte) 2, (byte) 1, zOrder);
					switch (pulseFrames[animSeed % pulseFrames.length]) {
						case 0:
							SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + 39, posY + offsetY - 5,
							 68, 0, 58, 47,
							 (byte) 2, (byte) 0, zOrder);
							// Each continue here resumes the entity loop, so none of these cases
							// falls through into default.
							continue;

						case 1:
							SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + 39, posY + offsetY - 5,
							 0, 73, 58, 47, (byte) 2,
							 (byte) 0, zOrder);
							continue;

						case 2:
							SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + 39, posY + offsetY - 5,
							 63, 73, 58, 47, (byte) 2,
							 (byte) 0, zOrder);
							continue;

						default:
							SpriteRenderer.addImageRegion(2, spriteId, posX + offsetX + 39, posY + offsetY - 5,
							 63, 73, 58, 47, (byte) 2,
							 (byte) 0, zOrder);
							continue;
					}

				default:
					SpriteRenderer.addImage(2, spriteId, posX + offsetX, posY + offsetY, (byte) 2, isFacingRight, zOrder);
					break;
			}
		}

	}

	/**
	 * Collects each distinct sprite id used by the deck as a string (Vector.contains compares with
	 * equals), then loads only those images into group 2.
	 */
	void buildMenu() {
		if (entities == null) {
			return;
		}

		Vector itemIds = new Vector();

		for (int i = 0; i < entities.length; ++i) {
			int itemIndex = findMapItem(entities[i][0]);

			if (itemIndex < 0) {
				continue;
			}

			String spriteName = spriteDefs[itemIndex][1] + "";

			if (!itemIds.contains(spriteName)) {
				itemIds.addElement(spriteName);
			}
		}

		String spriteNames[] = new String[itemIds.size()];
		itemIds.copyInto(spriteNames);
		itemIds = null;
		SpriteRenderer.loadPackSubset(2, spriteNames);
	}

	/**
	 * Sets the origin as given, with no clamping.
	 */
	public static void setViewOffset(int x, int y) {
		viewX = x;
		viewY = y;
	}

	/**
	 * Snaps to the target and clamps to 0..map-screen; a map narrower than the screen is centred
	 * with a negative origin, for example width 200 and screen 240 give -20.
	 */
	public void centerView(int x, int y) {
		viewX = (short) (x - centerOffsetX);

		viewX = (short) Math.max(viewX, 0);

		if (mapPixelWidth >= screenWidth) {
			viewX = (short) Math.min(viewX, mapPixelWidth - screenWidth);
		}
		else {
			viewX = (mapPixelWidth - screenWidth) / 2;
		}

		viewY = (short) (y - centerOffsetY);
		viewY = (short) Math.max(viewY, 0);

		if (mapPixelHeight >= screenHeight) {
			viewY = (short) Math.min(viewY, mapPixelHeight - screenHeight);
		}
		else {
			viewY = (mapPixelHeight - screenHeight) / 2;
		}

	}

	/**
	 * Moves at most scrollStep toward the target per axis: with a gap of 35 and a step of 10 the
	 * view moves 10 per call until within 10, then snaps. The clamp matches centerView but uses
	 * mapSize directly, and a pending callback fires once the target is reached.
	 */
	public void moveView(int x, int y) {
		if (Math.abs(x - viewX - centerOffsetX) > scrollStep) {
			if (x - viewX - centerOffsetX >= scrollStep) {
				viewX += scrollStep;
			}
			else {
				viewX -= scrollStep;
			}
		}
		else {
			viewX = (short) (x - centerOffsetX);
		}

		viewX = (short) Math.max(viewX, 0);
		int width = mapSize[0] * tileWidth;

		if (width >= screenWidth) {
			viewX = (short) Math.min(viewX, width - screenWidth);
		}
		else {
			viewX = (width - screenWidth) / 2;
		}

		if (Math.abs(y - viewY - centerOffsetY) > scrollStep) {
			if (y - viewY - centerOffsetY >= scrollStep) {
				viewY += scrollStep;
			}
			else {
				viewY -= scrollStep;
			}
		}
		else {
			viewY = (short) (y - centerOffsetY);
		}

		viewY = (short) Math.max(viewY, 0);
		int height = mapSize[1] * tileHeight;

		if (height >= screenHeight) {
			viewY = (short) Math.min(viewY, height - screenHeight);
		}
		else {
			viewY = (height - screenHeight) / 2;
		}

		if (callbackPending && isAtView(x, y)) {
			callbackPending = false;
			fireCallback();
		}

	}

	/**
	 * Recomputes the same clamped target as moveView and compares it with the current origin; when
	 * height equals screen height both branches give 0.
	 */
	public boolean isAtView(int x, int y) {
		int targetX = (short) Math.max((short) (x - centerOffsetX), 0);
		int width = mapSize[0] * tileWidth;

		if (width >= screenWidth) {
			targetX = (short) Math.min(targetX, width - screenWidth);
		}
		else {
			targetX = (short) (width - screenWidth) / 2;
		}

		int targetY = (short) Math.max((short) (y - centerOffsetY), 0);
		int height = mapSize[1] * tileHeight;

		if (height > screenHeight) {
			targetY = (short) Math.min(targetY, mapSize[1] * tileHeight - screenHeight);
		}
		else {
			targetY = (height - screenHeight) / 2;
		}

		return viewX == targetX && viewY == targetY;
	}

	/**
	 * Only stores the script and argument; moveView fires it only while callbackPending is set.
	 */
	public void setCallback(ScriptPlayer callback, short callbackArg) {
		this.callback = callback;
		this.callbackArg = callbackArg;
	}

	/**
	 * Runs the script once and clears it; returns without running or clearing when verifyChecksumA
	 * is true.
	 */
	public void fireCallback() {
		if (BattleState.verifyChecksumA()) {
			return;
		}

		if (callback != null) {
			callback.complete((int) callbackArg);
			callback = null;
		}

	}

	/**
	 * Levels 51 and 0 have their own bounds first. Then layer 0 must hold a tile, and any upper
	 * layer with a tile must have flag bit 15 set; an upper tile without it blocks placement.
	 */
	public boolean canPlace(int x, int y) {
		if (game.levelId == 51 || game.levelId == 0) {
			if (x < 64 || x > 288 || y < 64 || y > 368) {
				return false;
			}

		}

		if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1 || y >= mapSize[1] * tileHeight) {
			return false;
		}

		for (int i = 0; i < layerCount; ++i) {
			if (getCell(x, y, i) == -1) {
				if (i == 0) {
					return false;
				}
			}
			else if (!hasItem(x, y, i)) {
				return false;
			}
		}

		return true;
	}

	public boolean hasItem(int x, int y, int layer) {
		if (getCell(x, y, layer) == -1) {
			return false;
		}
		else {
			return SpriteRenderer.isBitSet(tileFlags[layer][getCellIndex(getCell(x, y, layer))], (byte) 15);
		}
	}

	/**
	 * After the level-specific bounds, the final result depends only on the pixel rectangle; tile
	 * contents do not change it.
	 */
	public boolean canMove(int x, int y) {
		if (BattleState.verifyChecksumB()) {
			return false;
		}

		if (game.levelId == 51) {
			if (x < 0 || x > 328 || y < 30 || y > 368) {
				return false;
			}
		}
		else if (game.levelId == 0) {
			if (x < 60 || x > 234 || y < 30 || y > 368) {
				return false;
			}
		}

		if (x > 0 && x > mapSize[0] * tileHeight - tileHeight && y < tileHeight - 1 && y > mapSize[1] * tileHeight && getCell(x, y, 0) == -1 && getCell(x, y, 1) == -1) {
			return true;
		}

		if (x >= 0 && x <= mapSize[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapSize[1] * tileHeight) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Column-major lookup: with 16-px tiles and 20 rows, (40, 70) gives column 2, row 4, index 44.
	 * Only the total index is bounds-checked, so a y past the last row reads the next column. A
	 * stored cell byte of -1 looks the same as out of range.
	 */
	public static byte getCell(int x, int y, int layer) {
		int index = x / tileWidth * mapSize[1] + y / tileHeight;

		if (layer >= mapTiles.length) {
			return -1;
		}

		if (index < 0 || index >= mapTiles[layer].length) {
			return -1;
		}
		else {
			return mapTiles[layer][index];
		}
	}

	// bits 6-7 of a cell byte
	public static int getCellType(int i) {
		// For byte 0x85 the sign-extended int is -123; -123 >> 6 is -2 and & 3 gives 2.
		return i >> 6 & 3;
	}
	
	// lower six bits of a cell byte
	public static int getCellIndex(int i) {
		// For byte 0x85 this gives 5.
		return i & 63;
	}

	/**
	 * Same as b & 0xFF; -1 becomes 255.
	 */
	static int toUnsigned(byte b) {
		if (b < 0) {
			return b + 256;
		}
		else {
			return b;
		}
	}

	/**
	 * Returns the first entity whose hit box overlaps the rectangle moved 1 px down; zero-sized
	 * hit boxes are skipped. -1 means no hit, and the 0 returned when verifyChecksumA is true is
	 * indistinguishable from entity 0.
	 */
	public int checkHit(int x, int y, int width, int height) {
		if (BattleState.verifyChecksumA()) {
			return 0;
		}

		if (entities == null) {
			return -1;
		}

		for (int i = 0; i < entities.length; ++i) {
			int index = findMapItem(entities[i][0]);

			if (index == -1) {
				continue;
			}

			short hitWidth = spriteDefs[index][5];
			short hitHeight = spriteDefs[index][6];

			if (hitWidth == 0 || hitHeight == 0) {
				continue;
			}

			if (SpriteRenderer.rectsOverlap(x, y + 1, width, height, entities[i][1], entities[i][2], hitWidth, hitHeight)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Same mask as getCellIndex.
	 */
	public static int getCellId(int i)
	{
		return i & 63;
	}

	/**
	 * The highest set bit from 14 down to 8 wins: bit 14 gives 1 and bit 8 gives 7; none gives 0,
	 * and an empty cell (-1) gives -1.
	 */
	private int getCellLevel(int id, int i) {
		if (id == -1) {
			return -1;
		}

		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 14)) {
			return 1;
		}

		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 13)) {
			return 2;
		}
		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 12)) {
			return 3;
		}
		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 11)) {
			return 4;
		}
		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 10)) {
			return 5;
		}
		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 9)) {
			return 6;
		}
		if (SpriteRenderer.isBitSet(tileFlags[i][getCellIndex(id)], (byte) 8)) {
			return 7;
		}
		else {
			return 0;
		}
	}

	/**
	 * Queues overlay layers 1 and up only, since layer 0 comes from the cache. Given column-major
	 * storage, rowOffset is the column and columnOffset the row. Level 1 draws at 3000, level 2 at
	 * pixel y + 1032, levels 3 to 7 at y + 1000 + 16*(level-2); for example level 4 on a tile at y
	 * 80 sorts at 1112, above entities with posY below 112. Level 0 and empty cells are skipped.
	 */
	public void drawTiles(Graphics g) {
		int startCell = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
		int xStep = screenWidth / tileWidth + 2;
		int yStep = screenHeight / tileHeight + 2;

		for (int x = 0; x < xStep; ++x) {
			int row = startCell + x * mapSize[1];

			for (int y = row; y < row + yStep; ++y) {
				if (y >= mapTiles[0].length || y < 0) {
					continue;
				}

				int rowOffset = y / mapSize[1];
				int columnOffset = y % mapSize[1];
				int offsetX = rowOffset * tileHeight;
				int offsetY = columnOffset * tileWidth;

				for (int j = 1; j < layerCount; ++j) {
					int currentTile = getCellIndex(mapTiles[j][y]);
					int cellLevel = getCellLevel(mapTiles[j][y], j);
					int subIndex = 0;

					int level = 0;
					switch (cellLevel) {
						case 1:
							level = 3000;
							break;

						case 2:
							level = offsetY + 1000 + 32;
							break;

						case 3:

						case 4:

						case 5:

						case 6:

						case 7:
							level = offsetY + 1000 + 16 * (cellLevel - 2);
							break;

						default:
							continue;
					}

					SpriteRenderer.addImageRegion(SpriteRenderer.typeCount + j, currentTile, offsetX, offsetY,
						0, 0, tileWidth, tileHeight, (byte) 0, (byte) getCellType(mapTiles[j][y]), level);
				}
			}
		}

	}

	/**
	 * Created once; later calls only force a full redraw. Each side is rounded up to whole 64-px
	 * blocks with room to spare: a 240x320 screen gives a 256x384 buffer.
	 */
	void initImage() {
		cacheDirty = true;

		if (bufferImage == null) {
			tileWidth = 16;
			tileHeight = 16;

			bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth / 4 + 1) * (tileWidth * 4);
			bufferHeight = ((screenHeight + tileHeight - 1) / tileHeight / 4 + 1) * (tileHeight * 4);

			bufferImage = Image.createImage(bufferWidth, bufferHeight);

			bufferGraphics = bufferImage.getGraphics();
		}

	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so (sx, sy) lands on
	 * (dx, dy); 20 is TOP|LEFT.
	 */
	void drawBuffer(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
		g.setClip(dx, dy, w, h);
		g.drawImage(bufferImage, dx - sx, dy - sy, 20);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Only newly exposed tiles are drawn into the cache: moving from columns 3..18 to 4..19 draws
	 * column 19 alone. The blit then copies from sx mod bufferWidth; when the visible span wraps
	 * past the buffer edge it splits into two or four pieces. With width 256, screen 240 and sx
	 * 100, srcX is 100 and the end is 84, so 156 px come from 100..255 and 84 px from 0.
	 */
	void drawViewport(Graphics g, int sx, int sy) {
		int left = sx / tileWidth;
		int trueRight = left + (screenWidth + tileWidth - 1) / tileWidth;
		int top = sy / tileHeight;
		int trueBottom = top + (screenHeight + tileHeight - 1) / tileHeight;

		if (cacheDirty) {
			cacheDirty = false;
			drawTileRow(bufferGraphics, left, top, trueRight, trueBottom);
			cacheLeft = left;
			cacheTop = top;
			cacheRight = trueRight;
			cacheBottom = trueBottom;
		}

		if (cacheLeft != left) {
			int x1;
			int x2;

			if (cacheLeft < left) {
				x1 = Math.max(cacheRight + 1, left);
				x2 = trueRight;
			}
			else {
				x1 = left;
				x2 = Math.min(cacheLeft - 1, trueRight);
			}

			drawTileRow(bufferGraphics, x1, top, x2, trueBottom);
			cacheLeft = left;
			cacheRight = trueRight;
		}

		if (cacheTop != top) {
			int y1;
			int y2;

			if (cacheTop < top) {
				y1 = Math.max(cacheBottom + 1, top);
				y2 = trueBottom;
			}
			else {
				y1 = top;
				y2 = Math.min(cacheTop - 1, trueBottom);
			}

			drawTileRow(bufferGraphics, left, y1, trueRight, y2);
			cacheTop = top;
			cacheBottom = trueBottom;
		}

		int srcX = sx % bufferWidth;
		int srcY = sy % bufferHeight;
		int dx = (sx + screenWidth) % bufferWidth;
		int dy = (sy + screenHeight) % bufferHeight;

		if (dx > srcX) {
			if (dy > srcY) {
				drawBuffer(g, srcX, srcY, screenWidth, screenHeight, 0, 0);
			}
			else {
				drawBuffer(g, srcX, srcY, screenWidth, screenHeight - dy, 0, 0);
				drawBuffer(g, srcX, 0, screenWidth, dy, 0, screenHeight - dy);
			}
		}
		else if (dy > srcY) {
			drawBuffer(g, srcX, srcY, screenWidth - dx, screenHeight, 0, 0);
			drawBuffer(g, 0, srcY, dx, screenHeight, screenWidth - dx, 0);
		}
		else {
			drawBuffer(g, srcX, srcY, screenWidth - dx, screenHeight - dy, 0, 0);
			drawBuffer(g, srcX, 0, screenWidth - dx, dy, 0, screenHeight - dy);
			drawBuffer(g, 0, srcY, dx, screenHeight - dy, screenWidth - dx, 0);
			drawBuffer(g, 0, 0, dx, dy, screenWidth - dx, screenHeight - dy);
		}

	}

	/**
	 * Shown only when hudStage is the current level, needsReload holds and hudMode is nonzero.
	 * Mode 1 also writes refFrame, which trigger and drawOverlay read, so the HUD sets the timing
	 * of the flash window.
	 */
	public void drawHUD(int layer) {
		if (hudStage == -1 || DatabaseReaders.levelId != hudStage) {
			return;
		}

		if (!SceneLoader.needsReload) {
			return;
		}

		if (hudMode == 0) {
			return;
		}

		int animFrame;
		
		switch (hudMode) {
			case 1:
				refFrame = GMIDlet.frameCount % 24 / 12;
				SpriteRenderer.addImageRegion(7, 10, hudX - 4, hudY + GMIDlet.frameCount % 6 / 3, 28 * refFrame, 0, 28, 17,
				(byte) 2, (byte) 0, layer);
				break;

			case 2:
				animFrame = GMIDlet.frameCount % 24 / 12;
				SpriteRenderer.addImageRegion(7, 11, hudX - 4, hudY + GMIDlet.frameCount % 6 / 3, 0, 23, 26, 13, (byte) 2,
				 (byte) 0, layer);

				if (animFrame == 0) {
					SpriteRenderer.addImageRegion(7, 11, hudX - 1, hudY - 13, 0, 0, 17, 23, (byte) 2, (byte) 0, layer);
				}
				else {
					SpriteRenderer.addImageRegion(7, 11, hudX, hudY - 13, 26, 0, 20, 31, (byte) 2, (byte) 0, layer);
				}

				break;
		}

	}

	/**
	 * Draws an inclusive tile rectangle, compositing all layers into the buffer at wrapped
	 * positions. Tile images are keyed 1000*(typeCount+layer)+id. An empty layer-0 cell is filled
	 * black, and for the listed levels it is covered by a 64-px pattern sampled at x % 64, y % 64,
	 * which tiles seamlessly because buffer sides are multiples of 64.
	 */
	void drawTileRow(Graphics g, int left, int top, int right, int bottom) {
		int y = (top * tileHeight) % bufferHeight;

		for (int i = top; i <= bottom; ++i) {
			int x = (left * tileWidth) % bufferWidth;

			for (int j = left; j <= right; ++j) {
				for (int k = 0; k < layerCount; ++k) {
					byte cell = getCell(j * tileWidth, i * tileHeight, k);
					int id = getCellId(cell);
					int type = getCellType(cell);

					if ((byte) cell != -1) {
						g.setClip(x, y, tileWidth, tileHeight);
						int index = 1000 * (SpriteRenderer.typeCount + k) + id;
						SpriteRenderer.drawImageAligned(g, index, x, y, 0, 0, tileWidth, tileHeight, 0, type);
						g.setClip(0, 0, bufferWidth, bufferHeight);
					}
					else if (k == 0) {
						g.setClip(x, y, tileWidth, tileHeight);
						g.setColor(0);
						g.fillRect(x, y, tileWidth, tileHeight);

						int levelId = DatabaseReaders.levelId;

						if (levelId >= 0 && levelId <= 20 || levelId == 57 || levelId == 67 ||
						 levelId == 68 || (levelId == 79 | levelId == 78) || levelId == 80) {
							int index = 9082;
							SpriteRenderer.drawImageAligned(g, index, x, y, x % 64, y % 64, tileWidth, tileHeight, 0, 0);
						}
						
						g.setClip(0, 0, bufferWidth, bufferHeight);
					}
				}

				x += tileWidth;

				if (x >= bufferWidth) {
					x -= bufferWidth;
				}
			}

			y += tileHeight;

			if (y >= bufferHeight) {
				y -= bufferHeight;
			}
		}

	}

	/**
	 * Format: a short count; per entry a length-prefixed UTF-8 comma list of stage codes, a
	 * length-prefixed UTF-8 name, then five bytes (span and the four link flags). Any exception
	 * prints a message and leaves the arrays partly filled.
	 */
	static void loadThumbnails(DataInputStream dataInputStream) {
		try {
			short num = dataInputStream.readShort();
			thumbData = new byte[num][5];
			thumbNames = new String[num];
			thumbItems = new byte[num][];

			for (int i = 0; i < thumbData.length; ++i) {
				byte itemBytes[] = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(itemBytes);
				String itemTokens[] = ScriptExpr.splitTokens(new String(itemBytes, "UTF-8"), ",");
				thumbItems[i] = new byte[itemTokens.length];

				for (int j = 0; j < itemTokens.length; ++j) {
					thumbItems[i][j] = (byte) ScriptExpr.getIntValue(itemTokens[j]);
				}

				byte nameBytes[] = new byte[dataInputStream.readShort()];
				dataInputStream.readFully(nameBytes);
				thumbNames[i] = new String(nameBytes, "UTF-8");
				thumbData[i][0] = dataInputStream.readByte();
				thumbData[i][1] = dataInputStream.readByte();
				thumbData[i][2] = dataInputStream.readByte();
				thumbData[i][3] = dataInputStream.readByte();
				thumbData[i][4] = dataInputStream.readByte();
			}

		}
		catch (Exception exception) {
			System.out.println("thumbnailData  error!");
		}
	}

	/**
	 * Draws nothing until a layout is loaded; thumbnails sit at layer 1000 between the backdrop at
	 * 0 and the bars at 3000, and drawSelector also applies pending key moves.
	 */
	public static void drawMenuPanel() {
		if (panelLayout == null) {
			return;
		}
		else {
			drawBackdrop(0);
			drawSelector(1000);
			drawTitleBar(3000);
			drawButtons(3000);
			return;
		}
	}

	private static void drawBackdrop(int i) {
		SpriteRenderer.addRect(viewX, viewY, screenWidth, screenHeight, true, (byte) 0, 3352094, i);
	}

	private static void drawTitleBar(int i) {
		SpriteRenderer.addRect(viewX, viewY, screenWidth, 27, true, (byte) 0, 5203829, i);
		SpriteRenderer.addRect(viewX, viewY, screenWidth, 27, false, (byte) 0, 0, i);
		SpriteRenderer.addText(panelTitle, viewX + screenWidth / 2, viewY + 12, (byte) 4, 0xffffc5, i);
	}

	/**
	 * Adds a bottom bar and a legend: two sample boxes in the state-1 and state-2 palettes with
	 * their icons and labels, plus a fixed instruction string.
	 */
	private static void drawButtons(int i) {
		int boxTop = 60;
		SpriteRenderer.addRect(viewX, viewY + screenHeight, screenWidth, 65, true, (byte) 2, 5203829, i);
		SpriteRenderer.addRect(viewX, viewY + screenHeight, screenWidth, 65, false, (byte) 2, 0, i);
		SpriteRenderer.addRect(viewX + 5, viewY + screenHeight - boxTop, 35, 35, true, (byte) 0, palettes[1][0], i);
		SpriteRenderer.addRect(viewX + 5, viewY + screenHeight - boxTop, 35, 35, false, (byte) 0, palettes[1][1], i);
		SpriteRenderer.addImageRegion(7, 20, viewX + 5 + 17 - 12, viewY + screenHeight - boxTop + 17 + 12, 0, 0, 25, 25,
		 (byte) 2, (byte) 0, i);
		SpriteRenderer.addImageRegion(7, 20, viewX + 45, viewY + (screenHeight - boxTop) + 17 + 6, 0, 25, 50, 12, (byte) 2, (byte) 0, i);
		SpriteRenderer.addRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - boxTop, 35, 35, true, (byte) 0, palettes[2][0], i);
		SpriteRenderer.addRect(viewX + screenWidth / 2 + 5, viewY + screenHeight - boxTop, 35, 35, false, (byte) 0, palettes[2][1], i);
		SpriteRenderer.addImageRegion(7, 20, viewX + screenWidth / 2 + 5 + 17 - 12, viewY + screenHeight - boxTop + 17 + 12, 25, 0, 25, 25,
		 (byte) 2, (byte) 0, i);
		SpriteRenderer.addImageRegion(7, 20, viewX + screenWidth / 2 + 45, viewY + (screenHeight - boxTop) + 17 + 6, 0, 37, 50, 12, (byte) 2,
		 (byte) 0, i);
		SpriteRenderer.addText("上下左右键查看", viewX + screenWidth / 2, viewY + screenHeight - 13, (byte) 4, 0xffffff, i);
	}

	/**
	 * State 1 uses palette 1 with an icon blinking every 12 frames, state 2 palette 2, state 3 its
	 * own colours; other values keep palette 0. Box side is 60 + 80*span, so span 0 gives a 60-px
	 * box centred on (x, y) and span 1 a 140-px box.
	 */
	private static void drawPanelItem(int x, int y, int span, int layer, int thumbIndex, int thumbState) {
		int fillColor = palettes[0][0];
		int borderColor = palettes[0][1];
		switch (thumbState) {
			case 1:
				fillColor = palettes[1][0];
				borderColor = palettes[1][1];

				if (GameCanvas.tickCount % 24 / 12 == 0) {
					SpriteRenderer.addImageRegion(7, 20, x - 12, y + 30 - 2, 0, 0, 25, 25, (byte) 2, (byte) 0, 2000);
				}

				break;

			case 2:
				fillColor = palettes[2][0];
				borderColor = palettes[2][1];
				SpriteRenderer.addImageRegion(7, 20, x - 12, y + 30 - 2, 25, 0, 25, 25, (byte) 2, (byte) 0, 2000);
				break;

			case 3:
				fillColor = 5505157;
				borderColor = 13135356;
				SpriteRenderer.addImageRegion(7, 20, x - 25, y + 30 - 2, 0, 0, 50, 25, (byte) 2, (byte) 0, 2000);
				break;
		}

		int width = 60 + 60 * span + 20 * span;
		int height = 60 + 60 * span + 20 * span;
		SpriteRenderer.addRect(x - 30, y - 30, width, height, true, (byte) 0, fillColor, layer);
		SpriteRenderer.addRect(x - 30, y - 30, width, height, false, (byte) 0, borderColor, layer);
		drawLines(thumbNames[thumbIndex], x, y - 10, borderColor, layer);
		drawThumbFrame(x, y, layer, thumbIndex);
	}

	/**
	 * Name lines are centred at x and spaced 20 px apart.
	 */
	private static void drawLines(String text, int i, int j, int k, int l) {
		String lines[] = GameCanvas.splitText(text, 3);

		for (int i1 = 0; i1 < lines.length; ++i1) {
			SpriteRenderer.addText(lines[i1], i, j + i1 * 20, (byte) 4, k, l);
		}

	}

	/**
	 * A 16-px connector with darker lines on either side; k 0 is horizontal, 1 vertical, any other
	 * value draws nothing.
	 */
	private static void drawCross(int i, int j, int k, int l) {
		switch (k) {
			case 0:
				SpriteRenderer.addLine(i - 8, j, i + 8, j, (byte) 0, 16768922, 0, l);
				SpriteRenderer.addLine(i - 8, j + 1, i + 8, j + 1, (byte) 0, 5652787, 0, l);
				SpriteRenderer.addLine(i - 8, j - 1, i + 8, j - 1, (byte) 0, 5652787, 0, l);
				break;

			case 1:
				SpriteRenderer.addLine(i, j - 8, i, j + 8, (byte) 0, 16768922, 0, l);
				SpriteRenderer.addLine(i + 1, j - 8, i + 1, j + 8, (byte) 0, 5652787, 0, l);
				SpriteRenderer.addLine(i - 1, j - 8, i - 1, j + 8, (byte) 0, 5652787, 0, l);
				break;
		}

	}

	// entries 1-4 of thumbData flag links above, below, left and right
	private static void drawThumbFrame(int i, int j, int k, int l) {
		// Connectors sit 10 px beyond the box's 30-px half-width, midway to the neighbouring cell
		// 80 px away.
		int i1 = 10;
		int j1 = 10;

		if (thumbData[l][1] == 1) {
			drawCross(i, j - 30 - j1, 1, k);
		}
        
		if (thumbData[l][2] == 1) {
			drawCross(i, j + 30 + j1, 1, k);
		}

		if (thumbData[l][3] == 1) {
			drawCross(i - 30 - i1, j, 0, k);
		}
		if (thumbData[l][4] == 1) {
			drawCross(i + 30 + i1, j, 0, k);
		}

	}

	/**
	 * The first move happens one frame after a key press and repeats every 3 frames until
	 * resetTimer clears panelCmd; row and column stay inside the grid. The panel then eases 12 px
	 * per frame and stops once within 12 of the target: moving from 0 to 200 stops at 192.
	 */
	private static void drawSelector(int layer) {
		int step = 12;
		
		if (panelCmd != 0) {
			if (panelCmdDelay > 0) {
				--panelCmdDelay;
			}

			if (panelCmdDelay <= 0) {
				switch (panelCmd) {
					case 1:
						panelRow = (byte) (panelRow > 0 ? panelRow - 1 : panelRow);
						break;

					case 2:
						panelRow = (byte) (panelRow < panelLayout.length - 1 ? panelRow + 1 : panelRow);
						break;

					case 3:
						panelCol = (byte) (panelCol > 0 ? panelCol - 1 : panelCol);
						break;

					case 4:
						panelCol = (byte) (panelCol < panelLayout[0].length - 1 ? panelCol + 1 : panelCol);
						break;
				}

				panelCmdDelay = 3;
			}
		}

		int cellWidth = 80;
		int cellHeight = 80;
		int baseX = viewX + panelOffsetX;
		int baseY = viewY + panelOffsetY;
		int targetX = baseX - panelCol * cellWidth;
		int targetY = baseY - panelRow * cellHeight;

		if (Math.abs(targetX - panelX) > step) {
			panelX += targetX > panelX ? step : -step;
		}

		if (Math.abs(targetY - panelY) > step) {
			panelY += targetY > panelY ? step : -step;
		}

		for (int row = 0; row < panelLayout.length; ++row) {
			for (int col = 0; col < panelLayout[row].length; ++col) {
				if (panelLayout[row][col] != -1) {
					byte thumb = panelLayout[row][col];
					byte span = thumbData[thumb][0];
					drawPanelItem(panelX + col * cellWidth, panelY + row * cellHeight, span, layer, thumb, getThumbState(thumb));
				}
			}

		}

		switch (layoutId) {
			case 1:
				// Layout 1 gets four extra guide lines between fixed cells.
				drawOutline(panelX + 3 * cellWidth, panelY + cellHeight + 30, panelX + 3 * cellWidth, panelY + 3 * cellHeight - 30, layer);
				drawOutline(panelX + 2 * cellWidth, panelY + 2 * cellHeight + 30, panelX + 3 * cellWidth - 30, panelY + 3 * cellHeight, layer);
				drawOutline(panelX + 4 * cellWidth, panelY + 2 * cellHeight + 30, panelX + 3 * cellWidth + 30, panelY + 3 * cellHeight, layer);
				drawOutline(panelX + 3 * cellWidth + 30, panelY + 4 * cellHeight + 30, panelX + 4 * cellWidth, panelY + 6 * cellHeight - 30, layer);
				break;
		}

	}

	/**
	 * Items are checked in order and the first match decides: 3 for both stage and targetCode, 1
	 * for stage, 2 for targetCode, 0 for none. An earlier item matching only the target wins over
	 * a later one matching the stage.
	 */
	private static byte getThumbState(int i) {
		if (i == -1) {
			return 0;
		}

		for (int j = 0; j < thumbItems[i].length; ++j) {
			if (thumbItems[i][j] == stage && thumbItems[i][j] == targetCode) {
				return 3;
			}

			if (thumbItems[i][j] == stage) {
				return 1;
			}

			if (thumbItems[i][j] == targetCode) {
				return 2;
			}
		}

		return 0;
	}

	/**
	 * Selects the cell listing the current stage (the last match in row-major order wins), then
	 * places the panel there without easing.
	 */
	private static void computeSelector() {
		if (panelLayout == null) {
			return;
		}

		for (int i = 0; i < panelLayout.length; ++i) {
			for (int j = 0; j < panelLayout[i].length; ++j) {
				byte thumb = panelLayout[i][j];

				if (thumb != -1) {
					for (int k = 0; k < thumbItems[thumb].length; ++k) {
						if (thumbItems[thumb][k] == stage) {
							panelRow = (byte) i;
							panelCol = (byte) j;
						}
					}

				}
			}

		}

		int l = 80;
		int i1 = 80;
		int j1 = viewX + panelOffsetX;
		int l1 = viewY + panelOffsetY;
		panelX = j1 - panelCol * l;
		panelY = l1 - panelRow * i1;
	}

	/**
	 * The layout id comes from limit; grids hold thumbnail indices with -1 for empty cells. Other
	 * ids leave panelLayout null, so drawMenuPanel draws nothing. The selected cell sits centred,
	 * 30 px above the screen middle.
	 */
	public static void loadPanelLayout() {
		panelLayout = null;
		layoutId = (byte) limit;
		
		switch (layoutId) {
			case 1:
				panelLayout = new byte[][]{{-1, -1, -1, 19, -1, -1}, {17, 16, 15, 18, -1, -1}, {-1, -1, 14, -1, 12, 13}, 
				{-1, 10, -1, 11, -1, -1}, {-1, 9, 8, 5, 6, 7}, {-1, -1, -1, 4, -1, -1}, {-1, -1, 3, 1, 2, -1}, {-1, -1, -1, 0, -1, -1}};
				panelTitle = "仙    宫";
				break;

			case 2:
				panelLayout = new byte[][]{{26, -1, -1}, {25, -1, -1}, {24, 23, 27}, {-1, 21, 22}, {-1, 20, -1}};
				panelTitle = "妖    界";
				break;

			case 3:
				panelLayout = new byte[][]{{32, -1, -1}, {31, -1, -1}, {30, 29, 28}};
				panelTitle = "西  瑶  池";
				break;

			case 4:
				panelLayout = new byte[][]{{-1, -1, 42}, {46, -1, 41}, {45, -1, 40}, {44, -1, 39}, {43, 37, 38}};
				panelTitle = "镇  妖  塔";
				break;

			case 5:
				panelLayout = new byte[][]{{-1, 36, -1}, {-1, 35, -1}, {-1, 34, -1}, {-1, 33, -1}};
				panelTitle = "古 域 炎 洞";
				break;

			case 6:
				panelLayout = new byte[][]{{-1, 54, -1}, {-1, 53, -1}, {-1, 52, 51}, {-1, 49, 50}};
				panelTitle = "修 灵 地";
				break;
		}

		panelCol = 0;
		panelRow = 0;
		panelX = 0;
		panelY = 0;
		panelOffsetX = screenWidth / 2;
		panelOffsetY = screenHeight / 2 - 30;
		computeSelector();
	}

	/**
	 * Keys -1 to -4 set commands 1 to 4 (row up, row down, column left, column right) and set the
	 * delay to 1 so the move happens next frame; -7 schedules action (11, 7); all other keys are
	 * ignored.
	 */
	public static void handleKey(int key) {
		switch (key) {
			case -7:
				DatabaseReaders.instance.scheduleAction((byte) 11, (byte) 7);
				break;

			case -1:
				panelCmd = 1;
				panelCmdDelay = 1;
				break;

			case -2:
				panelCmd = 2;
				panelCmdDelay = 1;
				break;

			case -3:
				panelCmd = 3;
				panelCmdDelay = 1;
				break;

			case -4:
				panelCmd = 4;
				panelCmdDelay = 1;
				break;

			default:
				break;
		}

	}

	/**
	 * Clears the held command, so drawSelector stops repeating moves.
	 */
	static void resetTimer() {
		panelCmd = 0;
	}

	private static void drawOutline(int i, int j, int k, int l, int i1) {
		SpriteRenderer.addLine(i, j, k, l, (byte) 0, 0x3ef121, 1, i1);
	}

	/**
	 * True when a type-2 blocker covers the point strictly inside the 32-px square extending right
	 * and up from its corner: corner (100, 200) covers (110, 190) but not (100, 190).
	 */
	boolean hasBlocker(int x, int y) {
		if (blockers == null) {
			return false;
		}

		for (int i = 0; i < blockers.length; ++i) {
			if (blockers[i][0] != 2 || blockers[i][1] >= x || blockers[i][1] + 32 <= x || blockers[i][2] - 32 >= y || blockers[i][2] <= y) {
				continue;
			}

			return true;
		}

		return false;
	}

}
