/*
 * Shows a full-screen splash canvas and also provides static drawing and parsing helpers for the
 * game screens. The constructor decrypts keyData with an RC4 key derived through SHA-1 and
 * verifies its trailing SHA-1 sum. From that payload it takes decimal strings for buyTexts and the
 * splash image. startSplash then runs a fixed number of timed frames, during which paint decodes
 * buyTexts one entry per call. After that, markStarted unlocks openResource and shutdownApp hands
 * control to the MIDlet. The static helpers queue skill panels, scrolling labels and lists, and
 * scrollbars on RenderQueue, and they load the tagged sections of gameInfo.txt into menu and Gui
 * arrays.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Effects extends Canvas implements Runnable
{
	private static int animFrame;
	private static int menuState;
	private static byte[][] byteTables;
	static boolean active;
	static int menuIndex;
	static int listOffset;
	private static byte[] rawData;
	private static byte[] extraData;
	private static String[] gossipLines;
	static int cursorY;
	static int skillIndex;
	private static int[] valueTable;
	private static String[] detailLines;
	private static char[][] charTable;
	static int scrollOffset;
	private static int cursorMode;
	private static int inputMode;
	private static int panelExtra;
	private static int itemCount;
	static Vector itemList;
	static short[] itemIds;
	static short[] altItemIds;
	private static int cursorCol;
	static int cursorRow;
	/**
	 * Pixels or fraction of a line moved per frame by both scrolling helpers; it is subtracted
	 * from labelOffset and added to listScroll.
	 */
	private static byte scrollAccel;
	/**
	 * Frame countdown shared by drawScrollingLabel and drawScrollingList, so drawing both in one
	 * frame decrements it twice.
	 */
	static byte scrollPause;
	static int listScroll;
	static int labelOffset;
	private static int listTopLine;
	private static String[] menuItems;
	private static String[] aboutItems;
	private static short[][] buttonRects;
	static int activeTask;
	/**
	 * Strings filled from the decrypted payload as decimal numbers, then transformed in place by
	 * decodeString during splash paints; the integrity checks hash entries 1 and 6.
	 */
	private static String[] buyTexts;
	private static byte[] keyData;
	/**
	 * Next buyTexts entry that paint will decode; it stops at 20.
	 */
	private int focusedIndex = 0;
	/**
	 * Milliseconds per splash frame; also the amount added to elapsedTime for every shown frame,
	 * whatever time really passed.
	 */
	private int frameDelay;
	/**
	 * Splash budget of 64 * 32 = 2048 counted milliseconds, i.e. 32 frames at frameDelay 64.
	 */
	private long lastUpdateTime;
	/**
	 * Counted splash time; after run finishes it equals lastUpdateTime, and the integrity checks
	 * subtract it from their hashes.
	 */
	private static long elapsedTime;
	private static MIDlet midlet;
	private Image iconImage;
	/**
	 * Required value of the first byte of data passed to decryptData.
	 */
	private byte gridSpacing = 2;
	/**
	 * RC4 permutation of 0..255, stored as signed bytes; every index computed from it is masked
	 * with 0xff.
	 */
	private final byte[] keyStates = new byte[256];
	/**
	 * listLeft and listTop hold the RC4 i and j counters between crypt calls.
	 */
	private int listLeft;
	private int listTop;
	/**
	 * listWidth, buttonRow, itemWidth, frameCount and sha1E hold the five SHA-1 chaining words.
	 */
	private int listWidth;
	private int buttonRow;
	private int itemWidth;
	private int frameCount;
	private int sha1E;
	/**
	 * lastPaintTime counts hashed bits in whole blocks, dragOffset counts bytes buffered in
	 * itemData, and itemOffsets is the 80-word message schedule.
	 */
	private long lastPaintTime;
	private int dragOffset;
	private byte[] itemData;
	private int[] itemOffsets;
	/**
	 * Becomes 1 when the splash loop ends; paint and openResource test it.
	 */
	private static int loadedCount;
	/**
	 * Expected hashes for checkIntegrityB and checkIntegrityA.
	 */
	private static long expectedHashB = 425115119;
	private static int expectedHashA = 19526;

	// Builds the detail lines for the skill slot selected on the current unit.
	static void updateSkillDetail()
	{
		// Units without skill slots leave detailLines unchanged.
		final BattleUnit unit;
		if ((unit = Battle.units[Battle.currentUnit]).skillSlots == null) return;

		final SkillSlot slot = unit.skillSlots[skillIndex];
		// A talent whose abilityName matches the slot name wins. Its description is wrapped to 150
		// / Gui.charWidth characters per line, e.g. 12 characters when charWidth is 12.
		for (int i = 0; i < unit.talents.length; i++)
		{
			final Talent talent;
			if ((talent = unit.talents[i]).abilityName.equals(slot.name))
			{
				detailLines = RenderQueue.wrapLines(describeItem(unit, talent), 150 / Gui.charWidth);
				return;
			}
		}
		// Only two specific slot names fall back to the slot's own description; any other
		// unmatched slot gets an empty array.
		if (!slot.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !slot.name.equals("\u5929\u7f57\u5730\u7f51"))
		{
			detailLines = new String[0];
			return;
		}
		// The narrower width of 120 / charWidth gives 10 characters per line when charWidth is 12.
		detailLines = RenderQueue.wrapLines(new String[] {slot.description}, 120 / Gui.charWidth);
	}

	static void setTileData(final Vector items, final short[] data, boolean reset)
	{
		// The caller's Vector and array are stored directly, not copied.
		itemList = items;
		itemIds = data;
		// A reset puts the cursor back on the first cell; otherwise the current row and column go
		// to clampRect together with data.length and 5, and its adjusted first two values are read
		// back.
		if (reset)
		{
			cursorCol = 0;
			cursorRow = 0;
			return;
		}
		int[] bounds = new int[] {cursorRow, cursorCol, data.length,
				5};
		clampRect(bounds);
		cursorRow = bounds[0];
		cursorCol = bounds[1];
	}

	/**
	 * Same as setTileData, but it stores the ids in altItemIds and leaves itemIds alone.
	 */
	private static void setAltTileData(final Vector items, final short[] data, boolean reset)
	{
		itemList = items;
		altItemIds = data;
		if (reset)
		{
			cursorCol = 0;
			cursorRow = 0;
			return;
		}
		int[] bounds = new int[] {cursorRow, cursorCol, data.length,
				5};
		clampRect(bounds);
		cursorRow = bounds[0];
		cursorCol = bounds[1];
	}

	private static void drawInfoPanel(final int x, final int y)
	{
		final int panelX;
		if (detailLines == null) return;

		// The 120x100 panel is centered on x, so panelX is x - 60, and every element is placed
		// relative to panelX and y.
		RenderQueue.queueRectShape(panelX = x - 60, y, 120, 100, true, (byte) 0, 83565, 10700);
		RenderQueue.queueBorderedBox(9, 101, panelX, y, 120, 100, true, 8307382, 10700);
		RenderQueue.queueImageSized(9, 48, panelX + 10, y + 50, (byte) 4, (byte) 1, 10700);
		RenderQueue.queueImageSized(9, 48, panelX + 120 - 10, y + 50, (byte) 4, (byte) 0, 10700);
		RenderQueue.queueImageRegion(9, 16, panelX + 1, y + 100 - 2, 0, 0, 44, 17, (byte) 2,
				(byte) 0, 10700);
		RenderQueue.queueImageRegion(9, 16, panelX + 120 - 1, y + 100 - 2, 56, 0, 44, 17,
				(byte) 8, (byte) 0, 10700);
		RenderQueue.queueShadowText(detailLines[0], panelX + 60, y + 10, (byte) 3, 7550478, 16777215, 10700);
		RenderQueue.queueOutlinedRect(panelX + 37, y + 38, 46, 14, 8307382, 147267, 10700);
		// cursorMode and inputMode are drawn on either side of a separator image at panelX + 60,
		// using different anchors.
		RenderQueue.queueDigits(cursorMode, 9, 11, panelX + 59, y + 42, 11, 1, (byte) 6,
				10700);
		RenderQueue.queueImageRegion(9, 11, panelX + 60, y + 45, 60, 0, 6, 7, (byte) 4,
				(byte) 0, 10700);
		RenderQueue.queueDigits(inputMode, 9, 11, panelX + 61, y + 42, 11, 1, (byte) 0, 10700);
		RenderQueue.queueOutlinedRect(panelX + 35, y + 62, 50, 14, 8307382, 147267, 10700);
		// The animated icon steps through source columns 0, 13 and 26, holding each for 4 ticks:
		// tickCount % 12 / 4 gives 0, 1 or 2.
		RenderQueue.queueImageRegion(9, 49, panelX + 38, y + 63, Gui.tickCount % 12 / 4 * 13, 0,
				13, 13, (byte) 0, (byte) 0, 10700);
		// Centers the count around panelX + 67 at 7 pixels per digit, e.g. itemCount 150 has 3
		// digits, so x is panelX + 67 - 10.
		RenderQueue.queueDigits(itemCount, 9, 11, panelX + 67 - new StringBuffer().append(itemCount).append("")
				.toString().length() * 7 / 2, y + 66, 11, 1, (byte) 0, 10700);
	}

	private static void drawScrollingLabel(final String text, final int x, final int y, final int width,
	                                       final int color, final int layer)
	{
		// The text is drawn between a queueSprite call sized to the 156x20 label area and one
		// sized to the 240x320 view.
		RenderQueue.queueSprite(x, y, 156, 20, layer);

		// While a key is held, the label returns to its start and waits 20 frames.
		if (Gui.keyHeld)
		{
			scrollPause = 20;
			labelOffset = 0;
		}
		if (scrollPause > 0) scrollPause--;
		// Once the text has moved fully past the left edge it restarts at 156. For example, with
		// 10 characters and charWidth 12 the wrap happens when labelOffset reaches -120.
		if (scrollPause == 0 && (labelOffset -= scrollAccel) <= -(text.length() * Gui.charWidth))
			labelOffset = 156;
		RenderQueue.queueText(text, x + labelOffset, y, (byte) 0, color, layer);
		RenderQueue.queueSprite(Camera.viewX, Camera.viewY, 240, 320, layer);
	}

	private static void drawScrollingList(final String[] entries, final int x, final int y, final int width, final int height,
	                                      final int color, final int layer)
	{
		if (entries == null) return;

		// visibleLines is how many whole font rows fit in height; rowSpan adds the spacing that
		// Gui.lineOffset returns.
		final int visibleLines = height / Gui.fontHeight;
		final int gap = Gui.lineOffset(visibleLines, height);
		final int rowSpan = gap + Gui.fontHeight;
		RenderQueue.queueSprite(x, y, width, visibleLines * rowSpan, layer);

		final int count = entries.length;

		if (Gui.keyHeld)
		{
			scrollPause = 20;
			listScroll = 0;
			listTopLine = 0;
		}
		if (scrollPause > 0) scrollPause--;
		// Scroll one line at a time and pause after each full page
		if (scrollPause == 0 && count > visibleLines && (
				listScroll += scrollAccel) > rowSpan)
		{
			if (listTopLine + 1 < count) listTopLine++;
			else listTopLine = 0;
			if (listTopLine % visibleLines == 0) scrollPause = 20;
			listScroll = 0;
		}
		final int yOffset;
		// All entries are queued every frame, shifted up by whole rows plus the partial
		// listScroll.
		yOffset = listScroll + listTopLine * rowSpan;
		for (int i = 0; i < count; i++)
			RenderQueue.queueText(entries[i], x, y + i * rowSpan - yOffset + gap / 2,
					(byte) 0, color, layer);
		RenderQueue.queueSprite(Camera.viewX, Camera.viewY, 240, 320, layer);
	}

	public static int drawWrappedText(final String str, final int x, final int y, final int lineHeight, final int color,
	                                  final int layer, final int maxCharsPerLine, final byte anchor)
	{
		int max;
		int count = 0, start = 0;
		// Breaks are at fixed character counts, not at word boundaries. For example, 25 characters
		// at 10 per line give chunks of 10, 10 and 5 and return 3. maxCharsPerLine must be
		// positive for start to advance.
		max = str.length();
		int nextBreak;
		// do-while means an empty string still queues one empty line and returns 1.
		do
		{
			nextBreak = Math.min(start + maxCharsPerLine, max);
			RenderQueue.queueText(str.substring(start, nextBreak), x, y + count * lineHeight,
					anchor, color, layer);
			start = nextBreak;
			count++;
		}
		while (nextBreak < max);
		return count;
	}

	// A '#' followed by a character sets the label for the characters after it.
	public static void fillCharTable(final String str2, final char[][] outArray)
	{
		char label;
		char c;
		// outArray needs at least two rows: row 0 receives the characters and row 1 the label in
		// force for each.
		int start, origLen, len = str2.length();
		origLen = len;
		// A one-character string is stored directly with label 'A'.
		if (len <= 1)
		{
			outArray[0] = new char[1];
			outArray[1] = new char[1];
			outArray[0][0] = str2.charAt(0);
			outArray[1][0] = 'A';
			return;
		}
		// Each '#' pair removes two characters from the output length. For example, "ab#Bcd"
		// yields chars a,b,c,d with labels A,A,B,B.
		for (start = 0; start < len; start++)
			if (str2.charAt(start) == '#') origLen -= 2;

		outArray[0] = new char[origLen];
		outArray[1] = new char[origLen];
		start = 0;
		label = 65;
		for (int i = 0; i < len; i++)
		{
			c = str2.charAt(i);
			// The character after '#' is consumed as the new label and is not stored.
			if (c == '#') label = str2.charAt(++i);
			else
			{
				outArray[0][start] = c;
				outArray[1][start] = label;
				start++;
			}
		}
	}

	/**
	 * Same parsing as fillCharTable, but it allocates and returns the two-row table itself and has
	 * no one-character special case.
	 */
	private static char[][] parseCharTable(final String charsStr)
	{
		final char[][] result;
		int codeLen, labeledCount, start = 0;
		char curLabel;
		result = new char[2][];
		codeLen = labeledCount = charsStr.length();
		for (start = 0; start < codeLen; start++)
			if (charsStr.charAt(start) == '#') labeledCount -= 2;

		result[0] = new char[labeledCount];
		result[1] = new char[labeledCount];
		labeledCount = 0;
		curLabel = 65;

		for (start = 0; start < codeLen; start++)
		{
			char c;
			if ((c = charsStr.charAt(start)) == '#') curLabel = charsStr
					.charAt(++start);
			else
			{
				result[0][labeledCount] = c;
				result[1][labeledCount] = curLabel;
				labeledCount++;
			}
		}
		return result;
	}

	// Reads the tagged text sections of /gameInfo.txt; a line containing "/>" ends a section.
	static void loadGameInfo()
	{
		// tag 0 means outside a section. The line holding the opening tag and the line holding
		// "/>" are never stored.
		int tag = 0;
		Vector vec = new Vector();
		String[] lines = TextUtil
				.splitByDelimiter(ResourceLoader.readResource("/gameInfo.txt"), "\n");

		for (int i = 0; i < lines.length; i++)
		{
			if (tag != 0)
			{
				if (lines[i].indexOf("/>") != -1)
				{
					// The collected lines replace the target array for that tag; the Vector is
					// then cleared for the next section.
					switch (tag)
					{
						case 1:
							menuItems = new String[vec.size()];
							vec.copyInto(menuItems);
							break;

						case 2:
							aboutItems = new String[vec.size()];
							vec.copyInto(aboutItems);
							break;

						case 3:
							Gui.gameInfoLines = new String[vec.size()];
							vec.copyInto(Gui.gameInfoLines);
							break;

						case 4:
							Gui.disLines = new String[vec.size()];
							vec.copyInto(Gui.disLines);
							break;

						case 5:
							Gui.loadLines = new String[vec.size()];
							vec.copyInto(Gui.loadLines);
							break;

						case 6:
							Menu.screenLines = new String[vec.size()];
							vec.copyInto(Menu.screenLines);
							break;
					}

					vec.removeAllElements();
					tag = 0;
				}
				else
					vec.addElement(lines[i]);
			}
			else if (lines[i].indexOf("<help") != -1)
				tag = 1;
			else if (lines[i].indexOf("<about") != -1)
				tag = 2;
			else if (lines[i].indexOf("<game") != -1)
				tag = 3;
			else if (lines[i].indexOf("<dis") != -1)
				tag = 4;
			else if (lines[i].indexOf("<load") != -1)
				tag = 5;
			else if (lines[i].indexOf("<screen") != -1)
				tag = 6;
		}
	}

	private static void initButtons(final int x, final int y, final int minInterval, final int intervalRange)
	{
		// Creates 12 entries, each holding a random x within [x, x+170], a random y within [y,
		// y+30], a value from randomInt(2) and one from randomRange(2, 4).
		final int len = 12;
		final int width = 170;
		final int height = 30;
		buttonRects = new short[len][4];
		for (int i = 0; i < buttonRects.length; i++)
		{
			buttonRects[i][0] = (short) RenderQueue.randomRange(x,
					x + width);
			buttonRects[i][1] = (short) RenderQueue.randomRange(y,
					y + height);
			buttonRects[i][2] = (short) RenderQueue.randomInt(2);
			buttonRects[i][3] = (short) RenderQueue.randomRange(2, 4);
		}
	}

	static void drawSelectedName()
	{
		// Selects the first task whose state is 1 or 2. activeTask is not reset here, so when no
		// task qualifies it keeps its previous value.
		for (int i = 0; i < Tasks.taskStates.length; i++)
			if (Tasks.taskStates[i] == 1 || Tasks.taskStates[i] == 2)
			{
				activeTask = i;
				break;
			}
		if (activeTask != -1)
		{
			final String name;
			name = Tasks.taskNames[activeTask][1];
			final String dialogType;
			// Column 9 of the task data chooses among three specific speaker names, with a fourth
			// used for every other value; that column value is also passed to setTextBlocks.
			if (Tasks.taskData[activeTask][9] == 2)
				dialogType = "\u4e8e\u5c0f\u96ea";
			else if (Tasks.taskData[activeTask][9] == 3)
				dialogType = "\u6e29\u9752\u9752";
			else if (Tasks.taskData[activeTask][9] == 4) dialogType = "\u5929\u513f";
			else dialogType = "\u53f6\u9752\u4e91";
			Gui.setTextBlocks(Tasks.taskData[activeTask][9], 0, 0, dialogType, name);
		}
	}

	private static void drawFrame(final int index, final int total, final int x, final int y, final int height,
	                              final int depth)
	{
		final int ARROW_H = 10;
		// Tiles the 10-pixel track between two 6-pixel caps, e.g. height 100 gives (100 - 12) / 10
		// + 1 = 9 tiles.
		final int np = (height - 6 - 6) / ARROW_H + 1;
		for (int i = 0; i < np; i++)
			RenderQueue.queueImageRegion(9, 15, x, y + i * 10 + 6, 0, 0,
					6, 10, (byte) 0, (byte) 0, depth);
		RenderQueue.queueImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, depth);
		RenderQueue.queueImageRegion(9, 15, x, y + height - 6, 6, 0, 6, 6, (byte) 0, (byte) 2,
				depth);
		final int thumbY;
		// The thumb travels over the track minus its own 4 pixels. For example, height 100, total
		// 5 and index 2 give 84 * 2 / 4 = 42. When total is 1 the thumb is at 0, which avoids
		// dividing by zero.
		thumbY = (total == 1) ? 0 : ((height - 6 - 6) - 4) * index / (total - 1);

		RenderQueue.queueImageRegion(9, 15, x + 1, y + 6 + thumbY, 7, 6, 4, 4, (byte) 0,
				(byte) 0, depth);
	}

	private void initRc4Key(final byte[] key)
	{
		// RC4 key scheduling starts from the identity permutation, then swaps each entry with the
		// index built from the running j, the entry and the key byte key[count % key.length].
		int i, count = 256;
		for (i = 0; i < count; i++)
			keyStates[i] = (byte) i;

		i = 0;
		for (count = 0; count < 256; count++)
		{
			int j = 0;
			j = i + keyStates[count] + key[count % key.length] & 255;
			byte b = keyStates[count];
			keyStates[count] = keyStates[j];
			keyStates[j] = b;
			i = j;
		}
		// Resets the i and j counters so crypt starts a fresh keystream.
		listLeft = 0;
		listTop = 0;
	}

	private static final int hashString(final String s)
	{
		final byte[] chars;
		int i, iter;
		chars = s.getBytes();
		// Hashes bytes from the last to the first with i = i * 147 ^ byte, starting from 147. "a"
		// (byte 97) gives 21609 ^ 97 = 21512, and an empty string gives 147. getBytes uses the
		// platform default encoding.
		i = 147;
		try
		{
			for (iter = chars.length; iter > 0; )
			{
				iter--;
				i = i * 147 ^ chars[iter];
			}
		}
		catch (Exception ex)
		{
		}

		return i;
	}

	public static InputStream openResource(final Class app, final String name)
	{
		final String str;
		// Returns null until the splash has finished and markStarted has run.
		if (loadedCount >= 1)
		{
			if (app != null) return app.getResourceAsStream(name);
			else
			{
				// Without a class, the name is made absolute and resolved through String's class.
				str = name.startsWith("/") ? name : new StringBuffer().append("/")
						.append(name).toString();
				return str.getClass().getResourceAsStream(str);
			}
		}
		else return null;
	}

	private String decodeString(final String str)
	{
		final char[] chars;
		int k, j;
		chars = new char[str.length()];
		str.getChars(0, str.length(), chars, 0);
		// Each character becomes (c - 1) XOR its index, e.g. code 0x45 at index 2 becomes 0x44 ^ 2
		// = 0x46.
		j = (char) 0;
		for (k = 0; k < chars.length; k++)
			chars[k] = (char) (chars[k] - 1 ^ j++);

		return new String(chars);
	}

	private void crypt(final byte[] input, final int offset, final byte[] output, final int outOffset,
	                   final int length)
	{
		// RC4 output step: continues from the saved i and j, so consecutive calls produce one
		// continuous keystream. Input and output may be the same array at the same offset, since
		// each byte is read before it is written.
		int i = listLeft;
		int j = listTop;
		int k = 0;
		for (; k < length; k++)
		{
			i = i + 1 & 0xff;
			j = j + keyStates[i] & 0xff;
			byte b = keyStates[i];
			keyStates[i] = keyStates[j];
			keyStates[j] = b;
			int idx = keyStates[i] + keyStates[j] & 0xff;
			output[outOffset + k] = (byte) (input[offset + k] ^ keyStates[idx]);
		}
		listLeft = i;
		listTop = j;
	}

	private final void resetSha1State()
	{
		// Standard SHA-1 initial chaining words. The buffer and schedule are reallocated because
		// finishSha1 discards them.
		listWidth = 1732584193;
		buttonRow = -271733879;
		itemWidth = -1732584194;
		frameCount = 271733878;
		sha1E = -1009589776;
		lastPaintTime = 0L;
		dragOffset = 0;
		itemData = new byte[64];
		itemOffsets = new int[80];
	}

	private static void writeInt32(final byte[] buf, final int offset, final int value)
	{
		buf[offset] = (byte) (value >>> 24);
		buf[offset + 1] = (byte) (value >>> 16);
		buf[offset + 2] = (byte) (value >>> 8);
		buf[offset + 3] = (byte) value;
	}

	private void processSha1Block(final byte[] block, int offset)
	{
		final int[] w = itemOffsets;
		int j = 0;
		while (j < 16)
		{
			// Loads 16 big-endian words; the first byte needs no mask because it is shifted into
			// the top bits.
			w[j] = block[offset] << 24 | (block[offset + 1] & 255) << 16
					| (block[offset + 2] & 255) << 8 | block[offset + 3] & 255;
			j++;
			offset += 4;
		}

		for (j = 16; j < 80; j++)
		{
			final int t = w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16];
			w[j] = t << 1 | t >>> 31;
		}

		int a = listWidth;
		int b = buttonRow;
		int c = itemWidth;
		int d = frameCount;
		int e = sha1E;
		int round;
		for (round = 0; round < 20; round++)
		{
			final int t = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; round < 40; round++)
		{
			final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; round < 60; round++)
		{
			final int t = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		for (; round < 80; round++)
		{
			final int t = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = t;
		}
		// Adds the compressed words into the chaining state and counts 512 more bits.
		listWidth += a;
		buttonRow += b;
		itemWidth += c;
		frameCount += d;
		sha1E += e;
		lastPaintTime += 512L;
	}

	/**
	 * Finishes SHA-1 and writes the 20-byte hash into the specified position
	 * of the specified byte-array.
	 *
	 * @param output byte-array, in which the hash is to be stored.
	 * @param offset position to store hash.
	 */
	private void finishSha1(final byte[] output, final int offset)
	{
		final byte[] buf;
		int i;
		long l;

		buf = itemData;
		if (buf != null)
		{
			// Total length in bits is the processed block bits plus 8 per buffered byte.
			i = dragOffset;
			l = lastPaintTime + ((long) i << 3);
			buf[i++] = (byte) 0x80;
			// If the 0x80 marker leaves more than 56 bytes used, the length field no longer fits.
			// For example, 60 buffered bytes become 61, so this block is zero-filled and hashed
			// and the length goes into an extra block.
			if (i > 56)
			{
				while (i < 64)
					buf[i++] = 0;
				processSha1Block(buf, 0);
				i = 0;
			}
			while (i < 56)
				buf[i++] = 0;
			writeInt32(buf, 56, (int) (l >> 32));
			writeInt32(buf, 60, (int) l);
			processSha1Block(buf, 0);
			// Dropping the buffers means resetSha1State must run before hashing again; calling
			// this again only rewrites the current words.
			itemData = null;
			itemOffsets = null;
		}
		writeInt32(output, offset, listWidth);
		writeInt32(output, offset + 4, buttonRow);
		writeInt32(output, offset + 8, itemWidth);
		writeInt32(output, offset + 12, frameCount);
		writeInt32(output, offset + 16, sha1E);
	}

	private final byte[] sha1Digest()
	{
		final byte[] hash = new byte[20];
		finishSha1(hash, 0);
		return hash;
	}

	private final void updateSha1(byte[] buf, int offset, int length)
	{
		int l;
		// First tops up a partly filled buffer. For example, with 10 bytes buffered and 70
		// arriving, 54 complete the block and 16 stay buffered.
		if (dragOffset > 0)
		{
			l = 64 - dragOffset;
			if (length >= l)
			{
				System.arraycopy(buf, offset, itemData, dragOffset, l);
				processSha1Block(itemData, 0);
				dragOffset = 0;
				offset += l;
				length -= l;
			}
		}
		// Whole blocks are hashed straight from the caller's array without copying.
		while (length >= 64)
		{
			processSha1Block(buf, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(buf, offset, itemData, dragOffset, length);
		dragOffset += length;
	}

	private void markStarted()
	{
		loadedCount++;
	}

	private static int readInt32(final byte[] buf, final int offset)
	{
		return (buf[offset] & 255) << 24 | (buf[offset + 1] & 255) << 16
				| (buf[offset + 2] & 255) << 8 | buf[offset + 3] & 255;
	}

	// Decrypts data with an RC4 key derived by SHA-1, checks the trailing SHA-1 sum
	// and returns the payload that follows the size and marker words.
	private byte[] decryptData(final byte[] keyHash, final byte[] data)
	{
		int length = data.length;
		// Layout: byte 0 must equal gridSpacing, bytes 1..7 together with keyHash derive the RC4
		// key, and the rest is ciphertext. Anything shorter than 36 bytes cannot hold the 8-byte
		// header, the two payload header words and the 20-byte sum.
		if (length < 36 || data[0] != gridSpacing) throw new
				IllegalArgumentException();
		// The key is SHA-1 over data[1..8) followed by keyHash, so the same header with a
		// different keyHash gives a different keystream.
		resetSha1State();
		updateSha1(data, 1, 7);
		updateSha1(keyHash, 0, keyHash.length);
		initRc4Key(sha1Digest());
		byte[] decrypted = new byte[length - 8];
		crypt(data, 8, decrypted, 0, length - 8);
		// The state is reset, then the sum is taken over the clear 8-byte header plus the
		// decrypted bytes before the last 20, and compared with those last 20 bytes.
		resetSha1State();
		updateSha1(data, 0, 8);
		updateSha1(decrypted, 0, length - 8 - 20);
		byte[] checksum2 = sha1Digest();
		for (int i = 0; i < 20; i++)
		{
			if (checksum2[i] != decrypted[length - 8 - 20 + i])
			{
				throw new IllegalArgumentException();
			}
		}
		// Decrypted word 0 is the result size and word 1 must be -1. The payload is everything
		// between word 1 and the sum, i.e. length - 36 bytes. For example, 100 input bytes give 64
		// payload bytes, and size must be at least that for the copy to succeed.
		final int size = readInt32(decrypted, 0);
		final int marker = readInt32(decrypted, 4);
		final byte[] result = new byte[size];
		if (marker == -1)
		{
			System.arraycopy(decrypted, 8, result, 0, length - 36);
			return result;
		}
		throw new IllegalArgumentException();
	}

	private byte[] loadKeyData()
	{
		try
		{
			// The 16-byte keyHash is the first 8 bytes of each of two decoded strings; any
			// exception, including a failed check, results in null.
			final byte[] salt = new byte[16];
			System.arraycopy(decodeString("c16b14a1").getBytes(), 0, salt, 0, 8);
			System.arraycopy(decodeString("ff88h238").getBytes(), 0, salt, 8, 8);
			return decryptData(salt, keyData);
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	private void loadResources()
	{
		int byteOff, index, value;
		try
		{
			keyData = loadKeyData();
			byteOff = 0;
			// The first 4 * buyTexts.length payload bytes are big-endian ints stored as decimal
			// strings.
			for (index = 0; index < buyTexts.length; index++)
			{
				value = (keyData[byteOff] & 255) << 24 | (keyData[byteOff + 1] & 255) << 16
						| (keyData[byteOff + 2] & 255) << 8
						| keyData[byteOff + 3] & 255;
				buyTexts[index] = new StringBuffer().append("").append(value)
						.toString();
				byteOff += 4;
			}

			// The splash image is decoded from payload offset 80 to the end.
			iconImage = Image.createImage(keyData, 80, keyData.length - 80);

			keyData = null;
			// Without a payload or an image the MIDlet is destroyed; the exception path also
			// covers a null keyData.
			if (iconImage == null) midlet.notifyDestroyed();
		}
		catch (Exception ex)
		{
			keyData = null;
			midlet.notifyDestroyed();
		}
	}

	public void shutdownApp()
	{
		((GMIDlet) midlet).restartGame();
		((GMIDlet) midlet).resumeGame();
	}

	private void updateFrame()
	{
	}

	public Effects(MIDlet paramMIDlet)
	{
		// Loads and verifies resources before the canvas becomes current, so paint already has the
		// image and buyTexts.
		frameDelay = 64;
		lastUpdateTime = 64L * 32L;
		elapsedTime = 0L;
		midlet = paramMIDlet;
		loadResources();
		setFullScreenMode(true);

		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run()
	{
		long l;
		// Time is counted only while the canvas is shown, and every shown frame adds frameDelay
		// even if drawing ran long, so the loop ends after exactly 32 shown frames.
		while (elapsedTime < lastUpdateTime)
		{
			if (isShown())
			{
				l = System.currentTimeMillis();
				updateFrame();
				repaint();
				serviceRepaints();
				long l1 = System.currentTimeMillis();

				int i = (int) (l1 - l);
				if (i < frameDelay)
				{
					try
					{
						Thread.sleep(frameDelay - i);
					}
					catch (Exception ex)
					{
					}
					elapsedTime += frameDelay;
				}
				else
				{
					elapsedTime += frameDelay;
				}
			}
		}

		// Must run before shutdownApp so openResource works and paint stops drawing the splash
		// once the game takes over.
		markStarted();

		try
		{
			shutdownApp();
		}
		catch (Exception ex)
		{
		}
	}

	public void startSplash()
	{
		new Thread(this).start();
	}

	public void paint(final Graphics paramGraphics)
	{
		if (loadedCount < 1)
		{
			// Decodes one buyTexts entry per paint, so entries 0..19 are decoded after 20 splash
			// paints, before the 32-frame loop ends.
			if (focusedIndex < 20)
			{
				buyTexts[focusedIndex] = decodeString(buyTexts[focusedIndex]);

				focusedIndex++;
			}
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0, 0, getWidth(), getHeight());
			paramGraphics.setColor(16777215);
			if (iconImage != null)
			{
				// Anchor 3 is HCENTER | VCENTER, centering the image on the screen.
				paramGraphics.drawImage(iconImage, getWidth() / 2,
						getHeight() / 2, 3);
			}
		}
	}

	// True when the stored value no longer matches the expected hash.
	public static boolean checkIntegrityA()
	{
		// Because elapsedTime is subtracted, the hash must equal expectedHashA plus the counted
		// splash time, so the result depends on whether the splash has finished.
		if (expectedHashA != hashString(buyTexts[6]) - elapsedTime) return true;
		return false;
	}

	public static boolean checkIntegrityB()
	{
		// Same test applied to buyTexts[1] against expectedHashB; it returns true on a mismatch.
		if (expectedHashB != hashString(buyTexts[1]) - elapsedTime) return true;
		return false;
	}

}
