/*
 * Reads packed resource files into static arrays. Each pack starts with a header that readHeader
 * parses into the shared pakKeys and sectionEnds. The loaders then walk or skip sections in order
 * and set both back to null at the end, so two loads must not interleave. Graphics packs key their
 * sections by numeric strings; their arrays are sized once, on first load, to the largest key plus
 * one, then filled or cleared slot by slot. Each graphics section holds tagged blocks read by
 * readEntries, while db.pak sections go by name to their own readers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceLoader {
   static short[][][] pieceTable;
   static byte[][] defaultTiles = new byte[][]{{0, 0, 60, 6}, {1, 6, 59, 4}, {1, 10, 59, 4}, {1, 14, 59, 4}, {1, 18, 59, 4}};
   static byte[][][] fighterFrames;
   static byte[][][] spriteFrames;
   static byte[][][] spriteBoxes;
   static byte[][][][] spriteMotions;
   static byte[][][] fighterClips;
   static byte[][][] fighterBoxes;
   static byte[][][] fighterMotions;
   static byte[][] effectBytes;
   static short[][] mapCells;
   static byte[][] cellBytes;
   static int[] sectionOffsets;
   static byte[][] frameBytes;
   static String[] sectionNames;
   static byte[][][] effectFrames;
   static byte[][][] effectBoxes;
   static byte[][][][] effectMotions;
   static String[] spriteNames;
   static short[][] spriteTable;
   static String[] faceNames;
   static EntryRecord[] records;
   /**
    * Section names from the pack whose header was read last. It is null between loads.
    */
   static String[] pakKeys;
   /**
    * Cumulative end offset of each section in bytes, counted from the end of the header. Section i
    * starts at entry i - 1, or at 0 for the first section.
    */
   static int[] sectionEnds;
   static byte[][][] faceFrames;
   static byte[][][] faceBoxes;
   /**
    * Key of the block that loadTileIndices extracts.
    */
   static short tileKey;

   /**
    * Nulls every slot but keeps the array itself, so loaders reuse it instead of allocating again.
    * A null array is ignored.
    */
   private static void clearArray(Object[] arr) {
      if (arr != null) {
         for(int i = 0; i < arr.length; ++i) {
            arr[i] = null;
         }
      }

   }

   static void unloadSprites() {
      clearArray(spriteFrames);
      clearArray(spriteBoxes);
      clearArray(spriteMotions);
   }

   static void unloadFighters() {
      clearArray(fighterClips);
      clearArray(fighterBoxes);
      clearArray(fighterMotions);
   }

   /**
    * Loads only the fighter sections named in ids. Each section's 'c' block goes to fighterClips,
    * its 'f' block to fighterBoxes and its 'o' block to fighterMotions, at the slot given by the
    * section's numeric key.
    */
   static void loadFighters(String[] ids) {
      DataInputStream stream = SpriteRenderer.openResource("/data/fighter.pak");

      try {
         readHeader(stream);
         // The arrays are sized from the first header read and kept afterwards, so later loads
         // fill the same slots.
         if (fighterClips == null) {
            int count = maxIndex(pakKeys);
            fighterClips = new byte[count][][];
            fighterBoxes = new byte[count][][];
            fighterMotions = new byte[count][][];
         }

         // The indices come back sorted ascending, which the forward-only skips below need.
         int[] indices = matchIndices(pakKeys, ids);
         int pos = 0;

         int i;
         for(i = 0; i < indices.length; ++i) {
            int idx = indices[i];
            int key = Integer.parseInt(pakKeys[idx]);
            // pos is where the stream sits within the section data. Example: with ends {50, 90,
            // 140} and indices {0, 2}, section 0 needs no skip and leaves pos at 50, and section 2
            // starts at 90, so 40 bytes are skipped.
            int end = idx == 0 ? 0 : sectionEnds[idx - 1];
            stream.skip(end - pos);
            Object[] entries = readEntries(stream);
            fighterClips[key] = (byte[][])entries[0];
            fighterBoxes[key] = (byte[][])entries[1];
            fighterMotions[key] = (byte[][])entries[3];
            // pos is set to the section end rather than to the bytes actually read, so readEntries
            // must consume each section exactly.
            pos = sectionEnds[idx];
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         SpriteRenderer.closeQuietly(stream);
      }

      // Both fields are cleared whether or not loading failed, so the next pack starts from a
      // fresh header.
      pakKeys = null;
      sectionEnds = null;
   }

   /**
    * Same walk as loadFighters, but for sprite.pak, storing clip, frame and motion blocks only
    * into slots that are still null.
    */
   static void loadSprites(String[] ids) {
      DataInputStream stream = SpriteRenderer.openResource("/data/sprite.pak");

      try {
         readHeader(stream);
         if (spriteFrames == null) {
            int count = maxIndex(pakKeys);
            spriteFrames = new byte[count][][];
            spriteBoxes = new byte[count][][];
            spriteMotions = new byte[count][][][];
         }

         int[] indices = matchIndices(pakKeys, ids);
         int pos = 0;

         int idx;
         int key;
         Object[] entries;
         int end;
         for(idx = 0; idx < indices.length; ++idx) {
            key = indices[idx];
            int id = Integer.parseInt(pakKeys[key]);
            end = key == 0 ? 0 : sectionEnds[key - 1];
            stream.skip(end - pos);
            entries = readEntries(stream);
            // A sprite that is already loaded is kept. Its section is still read, so the stream
            // stays in step.
            if (spriteFrames[id] == null) {
               spriteFrames[id] = (byte[][])entries[0];
            }

            if (spriteBoxes[id] == null) {
               spriteBoxes[id] = (byte[][])entries[1];
            }

            if (spriteMotions[id] == null) {
               spriteMotions[id] = (byte[][][])entries[2];
            }

            pos = sectionEnds[key];
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         SpriteRenderer.closeQuietly(stream);
      }

      pakKeys = null;
      sectionEnds = null;
   }

   /**
    * Reads every effect section in header order without skipping, so the sections must lie back to
    * back.
    */
   static void loadEffects() {
      DataInputStream stream = SpriteRenderer.openResource("/data/effect.pak");

      try {
         readHeader(stream);
         if (effectFrames == null) {
            int count = maxIndex(pakKeys);
            effectFrames = new byte[count][][];
            effectBoxes = new byte[count][][];
            effectMotions = new byte[count][][][];
         }

         for(int i = 0; i < pakKeys.length; ++i) {
            Object[] entries = readEntries(stream);
            int key = Integer.parseInt(pakKeys[i]);
            effectFrames[key] = (byte[][])entries[0];
            effectBoxes[key] = (byte[][])entries[1];
            effectMotions[key] = (byte[][][])entries[2];
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         SpriteRenderer.closeQuietly(stream);
      }

      pakKeys = null;
      sectionEnds = null;
   }

   /**
    * Hands each db.pak section to the reader for its name, in header order. Known readers must
    * consume exactly their own section, because only unknown sections are skipped by length.
    */
   static void loadDatabase() {
      DataInputStream stream = SpriteRenderer.openResource("/data/db.pak");

      try {
         readHeader(stream);

         for(int i = 0; i < pakKeys.length; ++i) {
            if (pakKeys[i].equals("consumable")) {
               DatabaseReaders.readItemData(stream);
            } else if (pakKeys[i].equals("fighter")) {
               DatabaseReaders.readFighterData(stream);
            } else if (pakKeys[i].equals("formula")) {
               DatabaseReaders.readFormulaData(stream);
            } else if (pakKeys[i].equals("equip")) {
               DatabaseReaders.readEquipmentData(stream);
            } else if (pakKeys[i].equals("talent")) {
               DatabaseReaders.readTalentData(stream);
            } else if (pakKeys[i].equals("roleEquipType")) {
               DatabaseReaders.readRoleEquipTypes(stream);
            } else if (pakKeys[i].equals("task")) {
               Inventory.loadTasks(stream);
            } else if (pakKeys[i].equals("subTask")) {
               SubTaskReader.readSubTasks(stream);
            } else if (pakKeys[i].equals("manual")) {
               ManualEntry.loadManual(stream);
            } else if (pakKeys[i].equals("suit")) {
               DatabaseReaders.readSuitData(stream);
            } else if (pakKeys[i].equals("thumbnail")) {
               Camera.loadThumbnails(stream);
            } else if (pakKeys[i].equals("deity")) {
               DatabaseReaders.readDeityData(stream);
            } else {
               // unknown section: skip over its bytes
               int start = i == 0 ? 0 : sectionEnds[i - 1];
               stream.skip(sectionEnds[i] - start);
            }
         }

         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         SpriteRenderer.closeQuietly(stream);
      }

      pakKeys = null;
      sectionEnds = null;
   }

   /**
    * Header layout: a short that must be 'A', then a short count, then count names each prefixed
    * by one unsigned length byte and decoded as UTF-8, then count int section ends. Returns the
    * count, or -1 when the first short is wrong; in that case pakKeys and sectionEnds keep their
    * previous values.
    */
   public static int readHeader(DataInputStream stream) throws IOException {
      if (stream == null) {
         DatabaseReaders.loadStep = 98;
      }

      int key = stream.readShort();
      if ((char)key != 'A') {
         System.out.println("file format error");
         return -1;
      } else {
         short count = stream.readShort();
         pakKeys = new String[count];
         sectionEnds = new int[count];

         int i;
         for(i = 0; i < count; ++i) {
            byte[] buf = new byte[stream.read()];
            stream.readFully(buf);
            pakKeys[i] = new String(buf, "UTF-8");
         }

         for(i = 0; i < count; ++i) {
            sectionEnds[i] = stream.readInt();
         }

         return count;
      }
   }

   /**
    * Gives the array length for numeric keys, which is the largest key plus one, so {"3", "7",
    * "1"} gives 8. An empty array gives 1, and a non-numeric key throws NumberFormatException.
    */
   static int maxIndex(String[] keys) {
      int max = 0;

      for(int i = 0; i < keys.length; ++i) {
         int k = Integer.parseInt(keys[i]);
         if (k > max) {
            max = k;
         }
      }

      return max + 1;
   }

   /**
    * Returns the positions in ids whose numeric value equals any wanted value, sorted ascending. A
    * value named twice in wanted yields its position once, so each section is read once.
    */
   static int[] matchIndices(String[] ids, String[] wanted) {
      Vector vector = new Vector();

      for(int i = 0; i < wanted.length; ++i) {
         for(int j = 0; j < ids.length; ++j) {
            // Both sides are compared as integers, so "07" matches "7". The Vector stores
            // positions as decimal strings, which is the form that contains checks.
            if (Integer.parseInt(ids[j]) == Integer.parseInt(wanted[i]) && !vector.contains("" + j)) {
               vector.addElement(new StringBuffer().append("").append(j).toString());
            }
         }
      }

      int[] result = new int[vector.size()];

      for(int i = 0; i < result.length; ++i) {
         result[i] = Integer.parseInt(vector.elementAt(i).toString());
      }

      Object none = null;

      // Exchange sort. The XOR swap works here because i and j are always different slots.
      for(int i = 0; i < result.length; ++i) {
         for(int j = i + 1; j < result.length; ++j) {
            if (result[i] > result[j]) {
               result[i] ^= result[j];
               result[j] ^= result[i];
               result[i] ^= result[j];
            }
         }
      }

      return result;
   }

   /**
    * Reads the header, finds the first section with the given name, skips to its start and returns
    * its length in bytes, leaving the stream at the section's first byte. Returns -1 if the name
    * is absent or reading fails. pakKeys and sectionEnds stay set afterwards.
    */
   public static int seekSection(DataInputStream stream, String name) {
      try {
         readHeader(stream);
         int index = -1;

         for(int i = 0; i < pakKeys.length; ++i) {
            if (pakKeys[i].equals(name)) {
               index = i;
               break;
            }
         }

         if (index == -1) {
            return -1;
         } else {
            int start = index == 0 ? 0 : sectionEnds[index - 1];
            int size = sectionEnds[index] - start;
            stream.skip((long)start);
            return size;
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Reads a one-byte count of blocks, each tagged by a two-byte char, into four slots: 'c' to 0,
    * 'f' to 1, 'm' to 2 and 'o' to 3, with 'o' read like 'c'. An absent tag leaves its slot null,
    * a repeated tag overwrites its slot, and an unknown tag consumes no payload.
    */
   public static Object[] readEntries(DataInputStream stream) throws IOException {
      byte count = stream.readByte();
      Object[] entries = new Object[4];

      for(int i = 0; i < count; ++i) {
         char type = stream.readChar();
         switch(type) {
         case 'c':
            entries[0] = readClipData(stream);
            break;
         case 'f':
            entries[1] = readFrameData(stream);
            break;
         case 'm':
            entries[2] = readMotionData(stream);
            break;
         case 'o':
            entries[3] = readClipData(stream);
         }
      }

      return entries;
   }

   /**
    * Reads a short count, then four bytes per clip. If reading fails partway, the partly filled
    * array is returned, or null if the count itself could not be read.
    */
   static byte[][] readClipData(DataInputStream stream) {
      byte[][] clips = null;
      int pos = 0;

      try {
         short count = stream.readShort();
         clips = new byte[count][4];

         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 4; ++j) {
               clips[i][j] = stream.readByte();
            }
         }
      } catch (Exception e) {
         System.out.println("read ClipData error!");
         e.printStackTrace();
      }

      return clips;
   }

   /**
    * Reads a byte count of frames. Each frame starts with a byte n, not stored, that sets the
    * frame length to (n - 4) * 5 + 4, so n = 6 gives 14 bytes and n = 4 gives 4. n must be at
    * least 4.
    */
   static byte[][] readFrameData(DataInputStream stream) {
      byte[][] frames = null;

      try {
         byte count = stream.readByte();
         frames = new byte[count][];

         for(int i = 0; i < count; ++i) {
            int size = (stream.readByte() - 4) * 5 + 4;
            frames[i] = new byte[size];

            for(int j = 0; j < size; ++j) {
               frames[i][j] = stream.readByte();
            }
         }
      } catch (Exception e) {
         System.out.println("read frameData error!");
         e.printStackTrace();
      }

      return frames;
   }

   /**
    * Always returns 16 slots, indexed by the slot byte, which must be 0 to 15. Each listed slot
    * gets length rows of 7 bytes, and unlisted slots stay null.
    */
   static byte[][][] readMotionData(DataInputStream stream) {
      byte[][][] motions = null;
      int pos = 0;

      try {
         byte count = stream.readByte();
         motions = new byte[16][][];

         for(int i = 0; i < count; ++i) {
            byte slot = stream.readByte();
            byte length = stream.readByte();
            motions[slot] = new byte[length][7];

            for(int j = 0; j < length; ++j) {
               for(int k = 0; k < 7; ++k) {
                  motions[slot][j][k] = stream.readByte();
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
    * Opens path, seeks the named section and reads a short row count, then for each row a byte
    * length and that many shorts. Returns null for a missing file or section. The length byte is
    * signed, so a row holds at most 127 values.
    */
   static short[][] loadShortTable(String path, String sectionName) {
      DataInputStream stream = SpriteRenderer.openResource(path);
      if (stream == null) {
         return null;
      } else {
         int size = seekSection(stream, sectionName);
         if (size == -1) {
            SpriteRenderer.closeQuietly(stream);
            return null;
         } else {
            short[][] table = null;

            try {
               short count = stream.readShort();
               table = new short[count][];

               for(int i = 0; i < count; ++i) {
                  byte length = stream.readByte();
                  table[i] = new short[length];

                  for(int j = 0; j < length; ++j) {
                     table[i][j] = stream.readShort();
                  }
               }

               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
               SpriteRenderer.closeQuietly(stream);
            }

            return table;
         }
      }
   }

   /**
    * Reads a byte row count and a byte column count, then rows × cols shorts, row by row. Returns
    * null for a missing file or on an IOException.
    */
   static short[][] loadShortGrid(String path) {
      DataInputStream stream = SpriteRenderer.openResource(path);

      try {
         if (stream == null) {
            return null;
         } else {
            byte rows = stream.readByte();
            byte cols = stream.readByte();
            short[][] grid = new short[rows][cols];

            for(int i = 0; i < rows; ++i) {
               for(int j = 0; j < cols; ++j) {
                  grid[i][j] = stream.readShort();
               }
            }

            stream.close();
            return grid;
         }
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Same walk as loadFighters, but for face.pak, keeping only clip and frame blocks. Failures are
    * swallowed without output.
    */
   static void loadFaces(String[] ids) {
      DataInputStream stream = SpriteRenderer.openResource("/data/face.pak");

      try {
         readHeader(stream);
         if (faceFrames == null) {
            int count = maxIndex(pakKeys);
            faceFrames = new byte[count][][];
            faceBoxes = new byte[count][][];
         }

         int[] indices = matchIndices(pakKeys, ids);
         int pos = 0;

         int i;
         for(i = 0; i < indices.length; ++i) {
            int idx = indices[i];
            int key = Integer.parseInt(pakKeys[idx]);
            int end = idx == 0 ? 0 : sectionEnds[idx - 1];
            stream.skip(end - pos);
            Object[] entries = readEntries(stream);
            faceFrames[key] = (byte[][])entries[0];
            faceBoxes[key] = (byte[][])entries[1];
            pos = sectionEnds[idx];
         }

         stream.close();
      } catch (Exception e) {
      }

      pakKeys = null;
      sectionEnds = null;
   }

   /**
    * tileIndices.dat holds a short count, then count pairs of key and end offset, then the data.
    * The offsets count shorts, not bytes.
    */
   public static short[] loadTileIndices() {
      short[] tiles = null;
      DataInputStream stream = SpriteRenderer.openResource("/data/tileIndices.dat");

      try {
         short count = stream.readShort();
         int found = -1;
         short endIdx = 0;
         short prevEnd = 0;
         int size = 0;

         // index table of (key, end offset) pairs
         for(int i = 0; i < count; ++i) {
            short id = stream.readShort();
            // Only the matching pair sets the size, from its end minus the end of the pair before
            // it. Later pairs overwrite prevEnd but not size. Example: pairs (5,10), (9,25),
            // (3,40) with tileKey 9 give size 15.
            if (tileKey == id) {
               endIdx = stream.readShort();
               size = endIdx - prevEnd;
            } else {
               prevEnd = stream.readShort();
            }
         }

         // The start offset is end minus size, counted in shorts and doubled to get bytes: 25 - 15
         // = 10 shorts, so 20 bytes are skipped. With no matching key, size stays 0 and an empty
         // array is returned.
         stream.skip((endIdx - size) * 2);
         tiles = new short[size];

         for(int i = 0; i < size; ++i) {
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
