/*
 * Holds two unrelated sets of code. The first is static helpers that queue scrolling text,
 * colour-coded glyph rows, wrapped text, a scrollbar frame and random sprite positions into
 * SpriteRenderer, and that load the sectioned texts of /gameInfo.txt. The scrolling helpers share
 * the static pause counter pageColumns and the offsets iconSizeX, iconSizeY and hitCount, so only one
 * scrolling widget at a time animates consistently. The second is a full-screen Canvas. On
 * construction it derives a 16-byte key and decrypts resourceData with an RC4 keystream keyed by a
 * SHA-1 digest, checking a trailing SHA-1. It then fills resourceStrings and builds a centred
 * image. After startGameThread, run repaints every frameDelay of counted time until durationMillis
 * is reached, then raises checkCounter, which loadResource requires to be at least 1, and restarts
 * the MIDlet.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BattleState extends Canvas implements Runnable {
   /**
    * Vertical scroll offset shared by drawScrollingList and drawScrollingColumns.
    */
   static int iconSizeX;
   /**
    * Horizontal scroll offset shared by drawScrollingText and drawScrollingChars.
    */
   static int iconSizeY;
   /**
    * Index of the list line currently scrolled to the top in drawScrollingList.
    */
   static int hitCount;
   static String[] screenTexts;
   private int frameCounter = 0;
   private long durationMillis;
   private static long elapsedMillis;
   private static MIDlet midlet;
   private Image backBuffer;
   private byte formatVersion = 2;
   private int animStep;
   private int drawOffset;
   /**
    * digestA, digestB, barWidth, digestD and digestE are the five SHA-1 chaining words, with
    * barWidth third.
    */
   private int digestA;
   private int digestB;
   private int barWidth;
   private int digestD;
   private int digestE;
   /**
    * Counts bits already compressed, since each block adds 512.
    */
   private long byteCount;
   /**
    * Number of pending bytes in blockBuffer that are not yet compressed.
    */
   private int bufferLength;
   private byte[] blockBuffer;
   private int[] rankTable;

   /**
    * Clips to a 20-pixel strip and, once the pause ends, moves the text left by pageRows per
    * frame. When its right edge passes x, the text restarts at the box's right edge. For example,
    * 5 characters at wideCharWidth 12 are 60 wide, so the offset wraps to width once it reaches
    * -60. Unlike drawScrollingChars, it scrolls even when the text fits.
    */
   public static void drawScrollingText(String text, int x, int y, int width, int color, int layer) {
      SpriteRenderer.addClipRect(x, y, width, 20, layer);
      // A held key restarts the 20-frame pause with the offset at zero, so the text shows from its
      // start.
      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeY = 0;
      }

      if(pageColumns > 0) {
         --pageColumns;
      }

      if(pageColumns == 0) {
         iconSizeY -= pageRows;
         if(iconSizeY <= -(text.length() * GameCanvas.charWidth)) {
            iconSizeY = width;
         }
      }

      SpriteRenderer.addText(text, x + iconSizeY, y, (byte)0, color, layer);
      // Restores the full 208x208 view clip so later items queued on the same layer are not cut to
      // the strip.
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   public static void drawScrollingChars(char[][] chars, int x, int y, int width, int layer) {
      SpriteRenderer.addClipRect(x, y, width, 20, layer);
      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeY = 0;
      }

      if(pageColumns > 0) {
         --pageColumns;
      }

      // Only scrolls when the glyph row is wider than the box; otherwise the row stays at x.
      if(pageColumns == 0 && chars[0].length * GameCanvas.charWidth > width) {
         iconSizeY -= pageRows;
         if(iconSizeY <= -(chars[0].length * GameCanvas.charWidth)) {
            iconSizeY = width;
         }
      }

      SpriteRenderer.addCharGrid(chars, x + iconSizeY, y, GameCanvas.charWidth, GameCanvas.fontHeight, chars[0].length, (byte)0, layer);
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   public static void drawScrollingList(String[] lines, int x, int y, int width, int height, int color, int layer) {
      if(lines != null) {
         // Integer division drops a partial row, and computeSpacing then spreads the leftover
         // height as row spacing.
         int visibleRows = height / GameCanvas.fontHeight;
         int spacing = GameCanvas.lineSpacing(visibleRows, height);
         SpriteRenderer.addClipRect(x, y, width, visibleRows * (spacing + GameCanvas.fontHeight), layer);
         int count = lines.length;
         if(GameCanvas.keyHeld) {
            pageColumns = 20;
            iconSizeX = 0;
            hitCount = 0;
         }

         if(pageColumns > 0) {
            --pageColumns;
         }

         // Only scrolls when more lines exist than fit. Each step adds pageRows, and after one row
         // pitch hitCount advances, wrapping to 0 after the last line.
         if(pageColumns == 0 && count > visibleRows) {
            iconSizeX += pageRows;
            if(iconSizeX > spacing + GameCanvas.fontHeight) {
               if(hitCount + 1 < count) {
                  ++hitCount;
               } else {
                  hitCount = 0;
               }

               // pause again at the start of every page
               if(hitCount % visibleRows == 0) {
                  pageColumns = 20;
               }

               iconSizeX = 0;
            }
         }

         int scrollPos = iconSizeX + hitCount * (GameCanvas.fontHeight + spacing);

         for(int i = 0; i < count; ++i) {
            // Every line is queued and the clip hides those outside the box; spacing / 2 centres
            // each line in its pitch.
            SpriteRenderer.addText(lines[i], x, y + i * (spacing + GameCanvas.fontHeight) - scrollPos + spacing / 2, (byte)0, color, layer);
         }

         SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
      }
   }

   /**
    * Uses a fixed 17-pixel line height and scrolls upward only when the text has more lines than
    * fit in height. A perLine of -1 means lines end at backslashes.
    */
   public static void drawScrollingColumns(char[][] chars, int x, int y, int width, int height, int perLine, int layer) {
      SpriteRenderer.addClipRect(x, y, width, height, layer);
      int visibleRows = height / 17;
      int lineCount;
      int i;
      if(perLine == -1) {
         // lines are separated by backslashes
         lineCount = 1;

         for(i = 0; i < chars[0].length; ++i) {
            if(chars[0][i] == 92) {
               ++lineCount;
            }
         }
      } else {
         // Rounds up, so 25 characters at 10 per line make 3 lines.
         lineCount = (chars[0].length + perLine - 1) / perLine;
      }

      if(GameCanvas.keyHeld) {
         pageColumns = 20;
         iconSizeX = 0;
      }

      if(lineCount > visibleRows) {
         if(pageColumns > 0) {
            --pageColumns;
         }

         if(pageColumns == 0) {
            // Advances only on every fourth GameCanvas frame, so this scrolls slower than the
            // other helpers.
            if(GameCanvas.tickCount % 4 == 0) {
               iconSizeX += pageRows;
            }

            // After all lines have passed, -height - 5 moves the first line to 5 pixels below the
            // box's bottom, so the text scrolls in again from below.
            if(iconSizeX >= 17 * lineCount) {
               iconSizeX = -height - 5;
            }
         }
      }

      SpriteRenderer.addCharGrid(chars, x, y - iconSizeX, GameCanvas.charWidth, 17, perLine, (byte)0, layer);
      SpriteRenderer.addClipRect(Camera.viewX, Camera.viewY, 208, 208, layer);
   }

   /**
    * Cuts the text into chunks of exactly charsPerLine characters with no regard to words, and
    * returns the line count. charsPerLine must be positive. An empty string still counts one line.
    * For example, 25 characters at 10 per line give 3 lines, the last of 5 characters.
    */
   public static int drawWrappedText(String text, int x, int y, int lineHeight, int color, int layer, int charsPerLine, byte anchor) {
      int start = 0;
      int lines = 0;
      int length = text.length();

      int end;
      do {
         end = Math.min(start + charsPerLine, length);
         SpriteRenderer.addText(text.substring(start, end), x, y + lines * lineHeight, anchor, color, layer);
         start = end;
         ++lines;
      } while(end < length);

      return lines;
   }

   // "#X" in the markup switches the colour code to X for the following characters
   public static void splitColorMarkup(String markup, char[][] out) {
      // Fills out[0] with the visible characters and out[1] with each one's colour code, which
      // defaults to 'A'. Each '#' removes two characters from the count, so "ab#Bcd" gives abcd
      // coloured A, A, B, B. The markup must be non-empty.
      int length = markup.length();
      int count;
      if((count = length) <= 1) {
         out[0] = new char[1];
         out[1] = new char[1];
         out[0][0] = markup.charAt(0);
         out[1][0] = 65;
      } else {
         for(int i = 0; i < length; ++i) {
            if(markup.charAt(i) == 35) {
               count -= 2;
            }
         }

         out[0] = new char[count];
         out[1] = new char[count];
         int pos = 0;
         char color = 65;

         for(int i = 0; i < length; ++i) {
            char ch = markup.charAt(i);
            if(ch == 35) {
               color = markup.charAt(++i);
            } else {
               out[0][pos] = ch;
               out[1][pos] = color;
               ++pos;
            }
         }
      }

   }

   /**
    * Same parsing as splitColorMarkup but returns a new array and has no single-character branch.
    */
   public static char[][] parseColorMarkup(String markup) {
      char[][] result = new char[2][];
      int length = markup.length();

      int count = length;
      for(int i = 0; i < length; ++i) {
         if(markup.charAt(i) == 35) {
            count -= 2;
         }
      }

      result[0] = new char[count];
      result[1] = new char[count];
      // Reused as the write position once the arrays are sized.
      count = 0;
      char color = 65;

      for(int i = 0; i < length; ++i) {
         char ch = markup.charAt(i);
         if(ch == 35) {
            color = markup.charAt(++i);
         } else {
            result[0][count] = ch;
            result[1][count] = color;
            ++count;
         }
      }

      return result;
   }

   /**
    * Collects the lines between an opening tag line and the next line containing "/>" into the
    * matching array. Neither tag line is stored. Tags are matched by substring in the order
    * tested, and inside a section tag lines are stored as plain text, so sections cannot nest.
    */
   static void loadGameInfo() {
      int section = 0;
      Vector buffer = new Vector();
      String content = SceneLoader.readResourceText("/gameInfo.txt");
      String[] lines = ScriptExpr.splitTokens(content, "\n");

      for(int i = 0; i < lines.length; ++i) {
         String line;
         if(section != 0) {
            if((line = lines[i]).indexOf("/>") != -1) {
               switch(section) {
               case 1:
                  helpLines = new String[buffer.size()];
                  buffer.copyInto(helpLines);
                  break;
               case 2:
                  aboutLines = new String[buffer.size()];
                  buffer.copyInto(aboutLines);
                  break;
               case 3:
                  GameCanvas.stageNames = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.stageNames);
                  break;
               case 4:
                  GameCanvas.stageDescriptions = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.stageDescriptions);
                  break;
               case 5:
                  GameCanvas.tips = new String[buffer.size()];
                  buffer.copyInto(GameCanvas.tips);
                  break;
               case 6:
                  screenTexts = new String[buffer.size()];
                  buffer.copyInto(screenTexts);
               }

               buffer.removeAllElements();
               section = 0;
            } else {
               buffer.addElement(line);
            }
         } else if(lines[i].indexOf("<help") != -1) {
            section = 1;
         } else if(lines[i].indexOf("<about") != -1) {
            section = 2;
         } else if(lines[i].indexOf("<game") != -1) {
            section = 3;
         } else if(lines[i].indexOf("<dis") != -1) {
            section = 4;
         } else if(lines[i].indexOf("<load") != -1) {
            section = 5;
         } else if(lines[i].indexOf("<screen") != -1) {
            section = 6;
         }
      }

      buffer = null;
   }

   /**
    * Recreates the table and gives all 12 entries random positions inside the rectangle.
    */
   public static void initSpriteTable(int x, int y, int width, int height) {
      shopStock = new short[12][4];

      for(int i = 0; i < shopStock.length; ++i) {
         setSpriteEntry(i, x, y, width, height);
      }

   }

   /**
    * Values are stored as short, so coordinates must fit in 16 bits.
    */
   public static void setSpriteEntry(int index, int x, int y, int width, int height) {
      shopStock[index][0] = (short)SpriteRenderer.randomRange(x, x + width);
      shopStock[index][1] = (short)SpriteRenderer.randomRange(y, y + height);
      shopStock[index][2] = (short)SpriteRenderer.randomUpTo(2);
      shopStock[index][3] = (short)SpriteRenderer.randomRange(2, 4);
   }

   /**
    * Picks the first task in state 1 or 2. If none matches, pendingPayment keeps its earlier
    * value, and only -1 suppresses the dialog. The dialog opens only while taskCategory is 0 and uses
    * the task's second text.
    */
   static void showSelectedItemInfo() {
      String text;
      String speaker;
      for(int i = 0; i < Inventory.taskStates.length; ++i) {
         if(Inventory.taskStates[i] == 1 || Inventory.taskStates[i] == 2) {
            pendingPayment = i;
            break;
         }
      }

      if(pendingPayment != -1 && taskCategory == 0) {
         text = Inventory.taskNames[pendingPayment][1];
         // taskParams column 9 picks the speaker: 2, 3 and 4 select other names, and any other
         // value uses this default. The same value is also the first argument of startDialog.
         speaker = "叶青云";
         if(Inventory.taskData[pendingPayment][9] == 2) {
            speaker = "于小雪";
         } else if(Inventory.taskData[pendingPayment][9] == 3) {
            speaker = "温青青";
         } else if(Inventory.taskData[pendingPayment][9] == 4) {
            speaker = "天儿";
         } else {
            speaker = "叶青云";
         }

         GameCanvas.showTalk(Inventory.taskData[pendingPayment][9], 0, 0, speaker, text, false, true);
      }

   }

   /**
    * Tiles the track in 10-pixel pieces, caps both ends with 6-pixel pieces (the bottom one with
    * transform 2), and places the thumb in proportion to position. For example, height 116, total
    * 11 and position 5 give 100*5/10 = 50, so the thumb sits at y + 56. A total of 1 pins the
    * thumb at the top, which avoids dividing by zero.
    */
   public static void drawFrame(int position, int total, int x, int y, int height, int layer) {
      // For example, height 116 gives (116 - 12) / 10 + 1 = 11 track pieces.
      for(int i = 0; i < (height - 12) / 10 + 1; ++i) {
         SpriteRenderer.addWaveDigits(9, 15, x, y + i * 10 + 6, 0, 0, 6, 10, (byte)0, (byte)0, layer);
      }

      SpriteRenderer.addWaveDigits(9, 15, x, y, 6, 0, 6, 6, (byte)0, (byte)0, layer);
      SpriteRenderer.addWaveDigits(9, 15, x, y + height - 6, 6, 0, 6, 6, (byte)0, (byte)2, layer);
      int top = y;
      int thumbX = x + 1;
      int thumbOffset = total == 1?0:(height - 16) * position / (total - 1);
      SpriteRenderer.addWaveDigits(9, 15, thumbX, top + thumbOffset + 6, 7, 6, 4, 4, (byte)0, (byte)0, layer);
   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.keyStates[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // The key is used cyclically. The & 255 applies to the whole sum, so signed bytes give
         // the same j as unsigned ones.
         j = j + this.keyStates[i] + key[i % key.length] & 255;
         byte tmp = this.keyStates[i];
         this.keyStates[i] = this.keyStates[j];
         this.keyStates[j] = tmp;
      }

      // Resets i and j so the keystream starts from the first byte.
      this.animStep = 0;
      this.drawOffset = 0;
   }

   /**
    * Walks the default-encoded bytes from last to first, multiplying by 147 and XORing each byte.
    * For example, a single byte 65 gives 147*147 ^ 65 = 21609 ^ 65 = 21544.
    */
   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int i = bytes.length;

         while(i > 0) {
            --i;
            hash = hash * 147 ^ bytes[i];
         }
      } catch (Exception e) {
         ;
      }

      return hash;
   }

   /**
    * Returns null until checkCounter is at least 1. Without a class, a leading "/" is added so the
    * path resolves from the root of the application's resources.
    */
   public static InputStream loadResource(Class clazz, String path) {
      if(checkCounter >= 1) {
         if(clazz != null) {
            return clazz.getResourceAsStream(path);
         }

         if(!path.startsWith("/")) {
            path = (new StringBuffer()).append("/").append(path).toString();
         }

         return "".getClass().getResourceAsStream(path);
      } else {
         return null;
      }
   }

   // each character is shifted down by one and xored with its position
   private String decodeString(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = (char)0;

      for(int i = 0; i < chars.length; ++i) {
         // The pre-decrement updates the array element before the XOR, and the post-increment
         // means the first character is XORed with 0.
         chars[i] = (char)(--chars[i] ^ key++);
      }

      return new String(chars);
   }

   // RC4 keystream xor
   private void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
      int i = this.animStep;
      int j = this.drawOffset;

      for(int k = 0; k < len; ++k) {
         i = i + 1 & 255;
         j = j + this.keyStates[i] & 255;
         byte tmp = this.keyStates[i];
         this.keyStates[i] = this.keyStates[j];
         this.keyStates[j] = tmp;
         dst[dstOff + k] = (byte)(src[srcOff + k] ^ this.keyStates[this.keyStates[i] + this.keyStates[j] & 255]);
      }

      this.animStep = i;
      this.drawOffset = j;
   }

   // SHA-1 initial state
   private final void resetDigest() {
      this.digestA = 1732584193;
      this.digestB = -271733879;
      this.barWidth = -1732584194;
      this.digestD = 271733878;
      this.digestE = 0;
      this.byteCount = 0L;
      this.bufferLength = 0;
      this.digestE = -1009589776;
      // Fresh buffers are needed because finishDigest nulls them, so every digest must start with
      // resetDigest.
      this.blockBuffer = new byte[64];
      this.rankTable = new int[80];
   }

   private static void writeIntBigEndian(byte[] buf, int off, int value) {
      buf[off] = (byte)(value >>> 24);
      buf[off + 1] = (byte)(value >>> 16);
      buf[off + 2] = (byte)(value >>> 8);
      buf[off + 3] = (byte)value;
   }

   // SHA-1 compression of one 64-byte block
   private void processDigestBlock(byte[] block, int off) {
      int[] schedule = this.rankTable;

      int i;
      for(i = 0; i < 16; off += 4) {
         // The first byte needs no mask because shifting left by 24 discards its sign extension.
         schedule[i] = block[off] << 24 | (block[off + 1] & 255) << 16 | (block[off + 2] & 255) << 8 | block[off + 3] & 255;
         ++i;
      }

      for(i = 16; i < 80; ++i) {
         int temp = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
         // Rotates the XOR of four earlier words left by one bit.
         schedule[i] = temp << 1 | temp >>> 31;
      }

      int a = this.digestA;
      int b = this.digestB;
      int c = this.barWidth;
      int d = this.digestD;
      int e = this.digestE;

      int round;
      for(round = 0; round < 20; ++round) {
         i = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + schedule[round] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
      }

      while(round < 40) {
         i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      while(round < 60) {
         i = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + schedule[round] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      while(round < 80) {
         i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + schedule[round] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = i;
         ++round;
      }

      this.digestA += a;
      this.digestB += b;
      this.barWidth += c;
      this.digestD += d;
      this.digestE += e;
      this.byteCount += 512L;
   }

   /**
    * Appends 0x80, adds an extra block if the length no longer fits, pads with zeros to byte 56,
    * and stores the 64-bit bit length. For example, a 7-byte salt plus a 16-byte key leave 23
    * pending bytes: padding fills to 56 and the length written is 184 bits.
    */
   private final void finishDigest(byte[] out, int off) {
      byte[] buffer = this.blockBuffer;
      if(buffer != null) {
         int pos = this.bufferLength;
         // pos << 3 converts the pending bytes to bits.
         long bitCount = this.byteCount + (long)(pos << 3);
         buffer[pos++] = -128;
         if(pos > 56) {
            while(pos < 64) {
               buffer[pos++] = 0;
            }

            this.processDigestBlock(buffer, 0);
            pos = 0;
         }

         while(pos < 56) {
            buffer[pos++] = 0;
         }

         writeIntBigEndian(buffer, 56, (int)(bitCount >> 32));
         writeIntBigEndian(buffer, 60, (int)bitCount);
         this.processDigestBlock(buffer, 0);
         // Freed buffers make a repeated call only re-emit the same state words.
         this.blockBuffer = null;
         this.rankTable = null;
      }

      writeIntBigEndian(out, off, this.digestA);
      writeIntBigEndian(out, off + 4, this.digestB);
      writeIntBigEndian(out, off + 8, this.barWidth);
      writeIntBigEndian(out, off + 12, this.digestD);
      writeIntBigEndian(out, off + 16, this.digestE);
   }

   private final byte[] computeDigest() {
      byte[] out;
      this.finishDigest(out = new byte[20], 0);
      return out;
   }

   /**
    * Tops up a partly filled buffer first, then compresses whole 64-byte blocks straight from data
    * and copies the rest. For example, 7 pending bytes plus 16 new ones stay below 64, so both
    * loops are skipped and bufferLength becomes 23.
    */
   private final void updateDigest(byte[] data, int off, int len) {
      if(this.bufferLength > 0) {
         int room = 64 - this.bufferLength;
         if(len >= room) {
            System.arraycopy(data, off, this.blockBuffer, this.bufferLength, room);
            this.processDigestBlock(this.blockBuffer, 0);
            this.bufferLength = 0;
            off += room;
            len -= room;
         }
      }

      while(len >= 64) {
         this.processDigestBlock(data, off);
         off += 64;
         len -= 64;
      }

      System.arraycopy(data, off, this.blockBuffer, this.bufferLength, len);
      this.bufferLength += len;
   }

   private void incrementLicenseLevel() {
      ++checkCounter;
   }

   private static int readIntBigEndian(byte[] buf, int off) {
      return (buf[off] & 255) << 24 | (buf[off + 1] & 255) << 16 | (buf[off + 2] & 255) << 8 | buf[off + 3] & 255;
   }

   // payload: version byte, 7-byte salt, then RC4 data ending in a 20-byte SHA-1 check
   private byte[] decryptPayload(byte[] key, byte[] payload) {
      int length = payload.length;
      // 36 is the minimum length: an 8-byte header, 8 bytes of size and marker, and the 20-byte
      // check.
      if(length >= 36 && payload[0] == this.formatVersion) {
         this.resetDigest();
         this.updateDigest(payload, 1, 7);
         this.updateDigest(key, 0, key.length);
         // The RC4 key is the SHA-1 of the salt followed by the key.
         this.initRc4(this.computeDigest());
         byte[] plain;
         this.rc4Crypt(payload, 8, plain = new byte[length - 8], 0, length - 8);
         this.resetDigest();
         this.updateDigest(payload, 0, 8);
         // length - 28 is the plaintext minus its trailing 20-byte check, which is hashed together
         // with the header.
         this.updateDigest(plain, 0, length - 28);
         byte[] digest = this.computeDigest();

         for(int i = 0; i < 20; ++i) {
            if(digest[i] != plain[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         // The plaintext begins with the result size and a marker that must be -1.
         int size = readIntBigEndian(plain, 0);
         int marker = readIntBigEndian(plain, 4);
         byte[] result = new byte[size];
         if(marker == -1) {
            // Copies length - 36 data bytes. size must be at least that, and any extra result
            // bytes stay zero.
            System.arraycopy(plain, 8, result, 0, length - 8 - 28);
            return result;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Builds a 16-byte key from two decoded 8-character strings. Any failure returns null.
    */
   private byte[] loadKeyData() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("471h7bcd").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString(":54<b5e5").getBytes(), 0, key, 8, 8);
         return this.decryptPayload(key, resourceData);
      } catch (Exception e) {
         ;
      }

      return null;
   }

   private void initResources() {
      try {
         int pos = 0;
         resourceData = this.loadKeyData();

         for(int i = 0; i < resourceStrings.length; ++i) {
            // Each 4-byte big-endian value becomes its decimal string, taken from the start of the
            // decrypted data.
            resourceStrings[i] = (new StringBuffer()).append("").append((resourceData[pos] & 255) << 24 | (resourceData[pos + 1] & 255) << 16 | (resourceData[pos + 2] & 255) << 8 | resourceData[pos + 3] & 255).toString();
            pos += 4;
         }

         // Image bytes start at offset 80, the end of 20 four-byte values.
         this.backBuffer = Image.createImage(resourceData, 80, resourceData.length - 80);
         resourceData = null;
         // A null key result causes an exception here, and both that and a missing image end the
         // MIDlet.
         if(this.backBuffer == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         resourceData = null;
         midlet.notifyDestroyed();
         return;
      }

   }

   /**
    * Restarts and then resumes the GMIDlet rather than stopping it.
    */
   public void shutdownGame() {
      ((GMIDlet)midlet).restart();
      ((GMIDlet)midlet).resume();
   }

   private void tick() {
   }

   /**
    * A frameDelay of 64 and durationMillis of 2048 give 32 counted frames. Resources are prepared
    * before the canvas is shown.
    */
   public BattleState(MIDlet owner) {
      this.frameDelay = 64;
      this.durationMillis = 2048L;
      elapsedMillis = 0L;
      midlet = owner;
      this.initResources();
      ((Canvas)this).setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent((Displayable)this);
   }

   public void run() {
      // Time accrues only while the canvas is shown. Each frame adds exactly frameDelay whether or
      // not it ran late, so the loop ends after 32 frames.
      while(elapsedMillis < this.durationMillis) {
         if(((Displayable)this).isShown()) {
            long start = System.currentTimeMillis();
            this.tick();
            ((Canvas)this).repaint();
            ((Canvas)this).serviceRepaints();
            int elapsed = (int)(System.currentTimeMillis() - start);
            if(elapsed < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - elapsed));
               } catch (Exception e) {
                  ;
               }

               elapsedMillis += (long)this.frameDelay;
            } else {
               elapsedMillis += (long)this.frameDelay;
            }
         }
      }

      // Raised only after the loop, which makes loadResource return streams. Restart failures are
      // ignored.
      this.incrementLicenseLevel();

      try {
         this.shutdownGame();
      } catch (Exception e) {
         ;
      }

   }

   public void startGameThread() {
      (new Thread(this)).start();
   }

   /**
    * While checkCounter is below 1, each paint decodes the next of the first 20 resourceStrings in
    * order and draws the image centred on black. Anchor 3 combines horizontal and vertical
    * centring.
    */
   public void paint(Graphics g) {
      if(checkCounter < 1) {
         if(this.frameCounter < 20) {
            resourceStrings[this.frameCounter] = this.decodeString(resourceStrings[this.frameCounter]);
            ++this.frameCounter;
         }

         g.setColor(0);
         g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
         g.setColor(16777215);
         if(this.backBuffer != null) {
            g.drawImage(this.backBuffer, ((Canvas)this).getWidth() / 2, ((Canvas)this).getHeight() / 2, 3);
         }

      }
   }

   public static boolean verifyChecksumA() {
      // The result depends on elapsedMillis at call time, which run leaves at 2048; entry 16 must
      // already be decoded by paint.
      return intIota != hashString(resourceStrings[16]) - elapsedMillis;
   }

   public static boolean verifyChecksumB() {
      // Uses entry 11 and the same elapsedMillis offset as verifyChecksumA.
      return longZeta != hashString(resourceStrings[11]) - elapsedMillis;
   }
}
