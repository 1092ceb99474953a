/*
 * Loads game data from packed resource files into static arrays that other code indexes by numeric
 * key. Each pak starts with a header that readPakHeader parses into the shared pakKeys and
 * pakOffsets scratch arrays. A loader then walks the sections in ascending position, skipping
 * forward with the offsets and decoding each section through readSpriteSection and its clip, frame
 * and motion readers. Every loader nulls the scratch arrays at its end, so each load must parse
 * its own header first. Tables allocated on first load keep their size, and the release methods
 * only null their elements.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ConfigData {
	static short[][][] hitBoxes;
	static byte[][][] poseFrames;
	static byte[][][] spriteClips;
	static byte[][][] spriteFrames;
	static byte[][][][] spriteMotions;
	static byte[][][] fighterClips;
	static byte[][][] fighterFrames;
	static byte[][][] fighterMotions;
	static byte[][] tileFlags;
	static short[][] collisionMap;
	static byte[][] stageData;
	static int[] layerIds;
	static byte[][] sceneData;
	static String[] clipNames;
	static byte[][][] effectClips;
	static byte[][][] effectFrames;
	static byte[][][][] effectMotions;
	static String[] spriteNames;
	static short[][] tileMap;
	static String[] effectNames;
	static Deity[] entryTable;
	/**
	 * Section names from the last parsed header, in file order; in the sprite-style paks each name
	 * is a number that is also the array slot its data goes into.
	 */
	static String[] pakKeys;
	/**
	 * Cumulative end offset of each section, counted from the first byte after the header; section
	 * i spans from pakOffsets[i-1], or 0 when i is 0, up to pakOffsets[i].
	 */
	static int[] pakOffsets;
	static byte[][][] faceClips;
	static byte[][][] faceFrames;
	/**
	 * Selects which block loadTileIndices extracts, so it must be set before that call.
	 */
	static short targetTileId;

	static {
		// layout table that is built but never used
		byte[][] layout = { { 0, 0, 60, 6 }, { 1, 6, 59, 4 },
				{ 1, 10, 59, 4 }, { 1, 14, 59, 4 }, { 1, 18, 59, 4 } };
	}

	/**
	 * Nulls each element but keeps the array itself; the loaders allocate only when the array is
	 * null, so later loads refill the same slots without resizing. A null array is ignored.
	 */
	private static void clearArray(Object[] os) {
		if (os == null)
			return;
		for (int i = 0; i < os.length; i++)
			os[i] = null;
	}

	static void releaseSprites() {
		clearArray(spriteClips);
		clearArray(spriteFrames);
		clearArray(spriteMotions);
	}

	static void releaseFighters() {
		clearArray(fighterClips);
		clearArray(fighterFrames);
		clearArray(fighterMotions);
	}

	/**
	 * Reads only the wanted sections of the fighter pak; each wanted entry is a numeric key, and
	 * the loaded tables are stored at that key. Here the block tagged 0x6F, slot 3 of the section,
	 * becomes the motion table rather than slot 2. Any exception ends loading silently, leaving
	 * keys already read in place.
	 */
	static void loadFighters(String[] wanted) {
		DataInputStream stream = SpriteRenderer
				.openResource("/data/fighter.pak");
		try {
			readPakHeader(stream);
			// Allocated only on the first call, sized by maxIndex of that header; later calls
			// reuse these arrays.
			if (fighterClips == null) {
				int count;

				fighterClips = new byte[count = maxIndex(pakKeys)][][];
				ConfigData.fighterFrames = new byte[count][][];
				fighterMotions = new byte[count][][];
			}
			int[] indices = findMatchingIndices(pakKeys, wanted);
			// Position reached in the section data. With offsets {100,250,400,600} and indices
			// {1,3}: skip 100 and read section 1, previousEnd becomes 250; then skip 150 and read
			// section 3. This relies on readSpriteSection consuming exactly one section.
			int previousEnd = 0;
			for (int k = 0; k < indices.length; k++) {
				int index = indices[k];
				int key = Integer.parseInt(pakKeys[index]);
				stream.skip((index == 0 ? 0 : pakOffsets[index - 1])
						- previousEnd);
				Object[] os = readSpriteSection(stream);
				fighterClips[key] = (byte[][]) os[0];
				ConfigData.fighterFrames[key] = (byte[][]) os[1];
				fighterMotions[key] = (byte[][]) os[3];
				previousEnd = pakOffsets[index];
			}
			stream.close();
		} catch (Exception e) {
		}
		// Cleared whether or not loading succeeded, so the next loader has to read its own header.
		pakKeys = null;
		pakOffsets = null;
	}

	/**
	 * Same forward walk as loadFighters, but a key that already holds a table keeps it, so
	 * reloading a key only fills parts still null; the motion table comes from slot 2, the block
	 * tagged 0x6D.
	 */
	static void loadSprites(String[] wanted) {
		DataInputStream stream = SpriteRenderer.openResource("/data/sprite.pak");
		try {
			readPakHeader(stream);
			if (spriteClips == null) {
				int count;

				spriteClips = new byte[count = maxIndex(pakKeys)][][];
				spriteFrames = new byte[count][][];
				spriteMotions = new byte[count][][][];
			}
			int[] indices = findMatchingIndices(pakKeys, wanted);
			int previousEnd = 0;
			for (int k = 0; k < indices.length; k++) {
				int index = indices[k];
				int key = Integer.parseInt(pakKeys[index]);
				stream.skip((index == 0 ? 0 : pakOffsets[index - 1])
						- previousEnd);
				Object[] os = readSpriteSection(stream);
				if (spriteClips[key] == null)
					spriteClips[key] = (byte[][]) os[0];
				if (spriteFrames[key] == null)
					spriteFrames[key] = (byte[][]) os[1];
				if (spriteMotions[key] == null)
					spriteMotions[key] = (byte[][][]) os[2];
				previousEnd = pakOffsets[index];
			}
			stream.close();
		} catch (Exception e) {
		}
		pakKeys = null;
		pakOffsets = null;
	}

	/**
	 * Loads every effect section in file order without skipping, so each section must be fully
	 * consumed by readSpriteSection for the next one to line up.
	 */
	static void loadEffects() {
		DataInputStream stream = SpriteRenderer
				.openResource("/data/effect.pak");
		try {
			readPakHeader(stream);
			if (effectClips == null) {
				int count;

				effectClips = new byte[count = maxIndex(pakKeys)][][];
				effectFrames = new byte[count][][];
				effectMotions = new byte[count][][][];
			}
			for (int i = 0; i < pakKeys.length; i++) {
				Object[] os = readSpriteSection(stream);
				int key = Integer.parseInt(pakKeys[i]);
				effectClips[key] = (byte[][]) os[0];
				effectFrames[key] = (byte[][]) os[1];
				effectMotions[key] = (byte[][][]) os[2];
			}
			stream.close();
		} catch (Exception e) {
		}
		pakKeys = null;
		pakOffsets = null;
	}

	/**
	 * Hands each named section of the database pak to its loader in file order; since only
	 * unrecognised names are skipped by offset, each loader must read exactly its own section.
	 */
	static void loadDatabase() {
		DataInputStream stream = SpriteRenderer.openResource("/data/db.pak");
		try {
			readPakHeader(stream);
			for (int i = 0; i < pakKeys.length; i++) {
				if (pakKeys[i].equals("consumable")) {
					GameWorld.loadItems(stream);
				} else if (pakKeys[i].equals("fighter")) {
					GameWorld.loadFighters(stream);
				} else if (pakKeys[i].equals("formula")) {
					GameWorld.loadFormulas(stream);
				} else if (pakKeys[i].equals("equip")) {
					GameWorld.loadEquipments(stream);
				} else if (pakKeys[i].equals("talent")) {
					GameWorld.loadTalents(stream);
				} else if (pakKeys[i].equals("roleEquipType")) {
					GameWorld.loadRoleEquipTypes(stream);
				} else if (pakKeys[i].equals("task")) {
					Inventory.loadTasks(stream);
				} else if (pakKeys[i].equals("subTask")) {
					// Each record is a name and a description as short-length UTF-8 strings, kind
					// and flag bytes, one short read and dropped, target id and amount shorts, a
					// rank byte, threshold and limit shorts, then two comma-separated id lists.
					DataInputStream subStream = stream;
					try {
						short count = subStream.readShort();
						GameWorld.subTasks = new SubTask[count];

						for (int j = 0; j < count; ++j) {
							GameWorld.subTasks[j] = new SubTask();

							short nameLen = subStream.readShort();
							byte[] nameBuff = new byte[nameLen];
							subStream.readFully(nameBuff);
							GameWorld.subTasks[j].name = new String(nameBuff,
									"UTF-8");

							short descLen = subStream.readShort();
							byte[] descBuff = new byte[descLen];
							subStream.readFully(descBuff);
							GameWorld.subTasks[j].description = new String(
									descBuff, "UTF-8");

							GameWorld.subTasks[j].kind = subStream.readByte();

							GameWorld.subTasks[j].flag = subStream.readByte();

							subStream.readShort();

							GameWorld.subTasks[j].targetId = subStream
									.readShort();

							GameWorld.subTasks[j].amount = subStream.readShort();

							GameWorld.subTasks[j].rank = subStream.readByte();

							GameWorld.subTasks[j].threshold = subStream
									.readShort();

							GameWorld.subTasks[j].limit = subStream.readShort();

							short preLen = subStream.readShort();
							byte[] preBuff = new byte[preLen];
							subStream.readFully(preBuff);
							String preStr = new String(preBuff, "UTF-8");
							String[] preArr;
							// The literal "Null" in the first field marks an empty list and gives
							// a zero-length array, never null; otherwise every field must parse as
							// an integer.
							if (!(preArr = Flags.split(preStr, ","))[0]
									.equals("Null")) {
								GameWorld.subTasks[j].requiredIds = new int[preArr.length];
								for (int k = 0; k < preArr.length; ++k) {
									GameWorld.subTasks[j].requiredIds[k] = Integer
											.parseInt(preArr[k]);
								}
							} else {
								GameWorld.subTasks[j].requiredIds = new int[0];
							}

							short nextLen = subStream.readShort();
							byte[] nextBuff = new byte[nextLen];
							subStream.readFully(nextBuff);
							String nextStr = new String(nextBuff, "UTF-8");
							String[] nextArr;
							if (!(nextArr = Flags.split(nextStr, ","))[0]
									.equals("Null")) {
								GameWorld.subTasks[j].optionalIds = new int[nextArr.length];
								for (int k = 0; k < nextArr.length; ++k) {
									GameWorld.subTasks[j].optionalIds[k] = Integer
											.parseInt(nextArr[k]);
								}
							} else {
								GameWorld.subTasks[j].optionalIds = new int[0];
							}
						}
					} catch (IOException e) {
						// The catch sits inside the section loop, so after reporting, the loop
						// moves on to the next name from wherever the stream stopped.
						System.out
								.println("SubTask - initSubTask Error !");
						e.printStackTrace();
					}
				} else if (pakKeys[i].equals("manual")) {
					ManualEntry.loadEntries(stream);
				} else if (pakKeys[i].equals("suit")) {
					GameWorld.loadSuits(stream);
				} else if (pakKeys[i].equals("thumbnail")) {
					Camera.loadThumbnails(stream);
				} else if (pakKeys[i].equals("deity")) {
					GameWorld.loadDeities(stream);
				} else {
					// Unrecognised section: skip its full length, taken from the cumulative
					// offsets.
					int _start = i == 0 ? 0 : pakOffsets[i - 1];
					stream.skip(pakOffsets[i] - _start);
				}

			}
			stream.close();
		} catch (Exception e) {
			Exception ex = e;
			ex.printStackTrace();
		}
		pakKeys = null;
		pakOffsets = null;
	}

	/**
	 * Parses a pak header into pakKeys and pakOffsets and returns the section count. The first
	 * short must equal 0x41; otherwise it prints an error and returns -1, leaving the scratch
	 * arrays as they were. Key lengths are one unsigned byte (0 to 255), keys are UTF-8, and all
	 * keys come before all offsets.
	 */
	public static int readPakHeader(DataInputStream stream) throws IOException {
		char magic;

		if ((magic = (char) stream.readShort()) != 0x41) {
			System.out.println("file format error");
			return -1;
		}
		short count;
		pakKeys = new String[count = stream.readShort()];
		pakOffsets = new int[count];

		for (int i = 0; i < count; i++) {
			int length;
			byte[] bytes = new byte[length = stream.read()];
			stream.readFully(bytes);
			pakKeys[i] = new String(bytes, "UTF-8");
		}

		for (int i = 0; i < count; i++) {
			pakOffsets[i] = stream.readInt();
		}
		return count;
	}

	/**
	 * Returns one more than the largest numeric key, so every key is a valid index; keys
	 * {"3","7","1"} give 8. Since max starts at 0, the result is never below 1.
	 */
	static int maxIndex(String[] keys) {
		int max = 0;
		for (int i = 0; i < keys.length; i++) {
			int value;

			if ((value = Integer.parseInt(keys[i])) > max) {
				max = value;
			}
		}
		return max + 1;
	}

	/**
	 * Returns positions in keys, not key values, whose number equals any wanted entry. The
	 * positions are sorted ascending so callers only ever skip forward through the stream. A
	 * value named twice in wanted yields its position once.
	 */
	static int[] findMatchingIndices(String[] keys, String[] wanted) {
		// Positions are kept as strings in the Vector, and contains on those strings is what
		// filters out duplicates.
		Vector vector = new Vector();
		for (int i = 0; i < wanted.length; i++) {
			for (int j = 0; j < keys.length; j++) {
				if (Integer.parseInt(keys[j]) == Integer.parseInt(wanted[i]) && !vector.contains("" + j)) {
					vector.addElement("" + j);
				}
			}
		}
		int[] result = new int[vector.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = Integer.parseInt(vector.elementAt(i).toString());
		}
		// Plain exchange sort; the XOR swap is sound because i and j are always different
		// positions.
		for (int i = 0; i < result.length; i++) {
			for (int j = i + 1; j < result.length; j++) {
				if (result[i] > result[j]) {
					result[i] ^= result[j];
					result[j] = result[i] ^ result[j];
					result[i] ^= result[j];
				}
			}
		}
		return result;
	}

	/**
	 * Reads the header, skips to the first section whose name equals section and returns its byte
	 * length with the stream at its start; with offsets {40,90} and a match at index 1 it skips 40
	 * and returns 50. It returns -1 if the name is absent or any exception occurs, and unlike the
	 * loaders it leaves pakKeys and pakOffsets set.
	 */
	public static int seekSection(DataInputStream stream, String section) {
		try {
			readPakHeader(stream);
			int index = -1;
			for (int i = 0; i < pakKeys.length; i++) {
				if (pakKeys[i].equals(section)) {
					index = i;
					break;
				}
			}
			if (index == -1)
				return -1;
			int start = index == 0 ? 0 : pakOffsets[index - 1];
			int length = pakOffsets[index] - start;
			stream.skip(start);
			return length;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Reads a count byte, then that many blocks, each led by a two-byte tag: 0x63 goes to slot 0,
	 * 0x66 to slot 1, 0x6D to slot 2 and 0x6F to slot 3. A tag that is not present leaves its slot
	 * null.
	 */
	private static Object[] readSpriteSection(DataInputStream stream)
			throws IOException {
		byte count = stream.readByte();
		Object[] os = new Object[4];
		for (int i = 0; i < count; ++i) {
			char tag;

			switch (tag = stream.readChar()) {
			case 0x63:
				os[0] = readClipData(stream);
				break;
			case 0x66:
				os[1] = readFrameData(stream);
				break;
			case 0x6D:
				os[2] = readMotionData(stream);
				break;
			case 0x6F:
				os[3] = readClipData(stream);
				break;
			}
		}
		return os;
	}

	/**
	 * A short count of fixed four-byte rows. On an error this returns the partly filled array, or
	 * null if the count itself failed, and the caller goes on reading.
	 */
	private static byte[][] readClipData(DataInputStream stream) {
		byte[][] clips = null;
		try {
			short count;
			clips = new byte[count = stream.readShort()][4];
			for (int i = 0; i < count; ++i) {
				for (int j = 0; j < 4; ++j) {
					clips[i][j] = stream.readByte();
				}
			}
		} catch (Exception e) {
			System.out.println("read ClipData error!");
			e.printStackTrace();
		}
		return clips;
	}

	private static byte[][] readFrameData(DataInputStream stream) {
		byte[][] frames = null;
		try {
			byte count;
			frames = new byte[count = stream.readByte()][];
			for (int i = 0; i < count; ++i) {
				// The stored size byte b gives (b - 4) * 5 + 4 bytes, that is four leading bytes
				// plus five per step above four; b of 6 gives 14.
				int length = (stream.readByte() - 4) * 5 + 4;
				frames[i] = new byte[length];
				for (int j = 0; j < length; ++j) {
					frames[i][j] = stream.readByte();
				}
			}
		} catch (Exception e) {
			System.out.println("read frameData error!");
			e.printStackTrace();
		}
		return frames;
	}

	private static byte[][][] readMotionData(DataInputStream stream) {
		byte[][][] motions = null;
		try {
			byte count = stream.readByte();
			// Always 16 slots, each entry naming its slot by an index byte, so unlisted slots stay
			// null. Rows are seven bytes. An index outside 0 to 15 throws, is caught, and what was
			// read so far is returned.
			motions = new byte[16][][];
			for (int i = 0; i < count; ++i) {
				byte index = stream.readByte();
				byte rows = stream.readByte();
				motions[index] = new byte[rows][7];
				for (int j = 0; j < rows; ++j) {
					for (int k = 0; k < 7; ++k) {
						motions[index][j][k] = stream.readByte();
					}
				}
			}
		} catch (Exception e) {
			System.out.println("read motionData error!");
			e.printStackTrace();
		}
		return motions;
	}

	/**
	 * Opens resource, seeks the named section and reads a short row count, then rows of a length
	 * byte followed by that many shorts. Returns null if the resource or the section is missing.
	 */
	static short[][] loadShortTable(String resource, String section) {
		DataInputStream stream;

		if ((stream = SpriteRenderer.openResource(resource)) == null) {
			return null;
		}
		int length;

		if ((length = seekSection(stream, section)) == -1) {
			return null;
		}
		short[][] table = null;
		try {
			short count;
			table = new short[count = stream.readShort()][];
			for (int i = 0; i < count; ++i) {
				byte rowLength = stream.readByte();
				table[i] = new short[rowLength];
				for (int j = 0; j < rowLength; ++j) {
					table[i][j] = stream.readShort();
				}
			}
			stream.close();
		} catch (Exception e) {
			Exception ex = e;
			ex.printStackTrace();
		}
		return table;
	}

	/**
	 * Reads a rows byte and a cols byte, then rows times cols shorts in row-major order; 2 and 3
	 * give six shorts. Returns null if the resource cannot be opened or a read fails.
	 */
	static short[][] loadShortGrid(String resource) {
		DataInputStream stream = SpriteRenderer.openResource(resource);
		try {
			if (stream == null) {
				return null;
			}
			byte rows = stream.readByte();
			byte cols = stream.readByte();
			short[][] grid = new short[rows][cols];
			for (int i = 0; i < rows; ++i) {
				for (int j = 0; j < cols; ++j) {
					grid[i][j] = stream.readShort();
				}
			}
			stream.close();
			return grid;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Same forward-skipping walk as loadFighters, but only the clip and frame tables are kept.
	 */
	static void loadFaces(String[] wanted) {
		DataInputStream stream = SpriteRenderer.openResource("/data/face.pak");
		try {
			readPakHeader(stream);
			if (ConfigData.faceClips == null) {
				int count;

				ConfigData.faceClips = new byte[count = maxIndex(pakKeys)][][];
				faceFrames = new byte[count][][];
			}
			int[] indices = findMatchingIndices(pakKeys, wanted);
			int previousEnd = 0;
			for (int k = 0; k < indices.length; k++) {
				int index = indices[k];
				int key = Integer.parseInt(pakKeys[index]);
				stream.skip((index == 0 ? 0 : pakOffsets[index - 1])
						- previousEnd);
				Object[] os = readSpriteSection(stream);
				ConfigData.faceClips[key] = (byte[][]) os[0];
				faceFrames[key] = (byte[][]) os[1];
				previousEnd = pakOffsets[index];
			}
			stream.close();
		} catch (Exception e) {
		}
		pakKeys = null;
		pakOffsets = null;
	}

	/**
	 * Reads count (id, value) pairs. The pair for targetTileId holds the end of its block; any
	 * other pair's value becomes the start for the next. With pairs (5,10),(7,25) and target 7:
	 * start 10, end 25, length 15.
	 */
	public static short[] loadTileIndices() {
		short[] tiles = null;
		DataInputStream stream = SpriteRenderer
				.openResource("/data/tileIndices.dat");
		try {
			short count = stream.readShort();
			short start = 0;
			short end = 0;
			int length = 0;
			for (int i = 0; i < count; ++i) {
				short id = stream.readShort();
				if (targetTileId == id) {
					length = (end = stream.readShort()) - start;
				} else {
					start = stream.readShort();
				}
			}
			// Subtraction binds before the shift, so this skips end - length, which is start, in
			// shorts, doubled into bytes; in the example above that is 20 bytes past the index.
			stream.skip(end - length << 1);

			tiles = new short[length];

			for (int i = 0; i < length; ++i) {
				tiles[i] = stream.readShort();
			}
			stream.close();
		} catch (Exception e) {
			System.out.println("tileIndices error!!!!!");
			e.printStackTrace();
		}
		return tiles;
	}

}
