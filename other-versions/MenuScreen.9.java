/*
 * Draws the menu, info and item panels of a 320 by 240 view, and loads the text they show.
 * Animated widgets such as the text scroller, the marquee and the line ticker keep their position
 * in static fields between calls. Each call draws one frame and moves the animation on one step.
 * Drawing that clips to a region resets the clip to the full view afterward. loadGameInfo fills
 * aboutLines and several arrays in other classes from one tagged text resource, so it must run
 * before drawInfoPanel. loadDescription fills detailLines, which drawListItem and drawDetailPanel
 * read.
 */
import java.util.Vector;

public final class MenuScreen {

    /**
     * Offset of the info panel from the view origin, used only by drawInfoPanel.
     */
    private static int offsetX = 85;

    private static int offsetY = 41;

    private static int menuIndex = 0;

    private static int defaultState = 1;

    private static byte[][] tileData;

    static boolean needsRedraw;

    static int anchorX;

    static int lastAction2;

    static int selectedIndex;

    /**
     * Wrapped description lines set by loadDescription; drawDetailPanel uses the first entry as
     * its title and drawListItem sizes its popup from the count.
     */
    private static String[] detailLines;

    private static int helpIconId;

    private static int aboutIconId;

    private static int cursorIndex;

    /**
     * Pixel scroll position of drawTextScroller, kept between 0 and the content height minus 130.
     */
    static int scrollOffset;

    /**
     * Multiplied by 5 and added to scrollOffset on each drawTextScroller call.
     */
    static byte lastAction;

    static Vector cellList;

    static short[] itemIds;

    static short[] cellsB;

    private static int itemPosition;

    static int itemCursor2;

    private static byte scrollStep;

    /**
     * Pause countdown in frames, shared by drawMarquee and drawScrollingList, so a key press
     * pauses both.
     */
    static byte flag;

    /**
     * Pixel offset within the current row of drawScrollingList; this is separate from
     * GameCanvas.frameCounter.
     */
    static int frameCounter;

    /**
     * Horizontal pixel offset of the marquee text from its clip's left edge.
     */
    static int costIndex;

    private static int lineIndex;

    /**
     * Moves the scroll bar of drawTextScroller left by this many pixels.
     */
    private static byte panelInset;

    /**
     * Shortens how far the scroll bar thumb of drawTextScroller can travel.
     */
    private static byte slotCount;

    private static String[] helpLines;

    private static String[] aboutLines;

    private static short[][] buttonRects;

    static int pendingIndex;

    /**
     * chars holds the visible characters in row 0 and their colour codes in row 1, in the layout
     * splitColoredText produces. Text is drawn in a 120 by 130 clip shifted up by scrollOffset.
     * The scroll step is applied only after drawing, so a change appears on the next frame.
     */
    public static void drawTextScroller(char[][] chars, int x, int y, int spare1, int spare2, int spare3, int layer) {
        int charsPerLine = 120 / GameCanvas.charWidth;

        CanvasUtil.setClip(x, y, 120, 130, layer);
        int drawY = y - scrollOffset;

        // Rounding up counts a partly filled last line. With 10 characters per line and 25 characters,
        // that gives 3 lines and a height of 57.
        int lineCount = (chars[0].length + charsPerLine - 1) / charsPerLine;
        CanvasUtil.drawColoredText(chars, x, drawY, GameCanvas.charWidth, 19, charsPerLine, (byte) 0, layer);
        CanvasUtil.setClip(Screen.viewX, Screen.viewY, 320, 240, layer);

        int totalHeight = lineCount * 19;
        int savedOffset = scrollOffset;
        // The bar is drawn only when maxScroll is above 1, which means the content is taller than
        // 130. For example, 8 lines give 152 and so maxScroll is 23.
        int maxScroll = totalHeight - 130 + 1;
        int barTop = y + 8;
        int barX = x + 120 + 17;
        if (1 < maxScroll) {
            CanvasUtil.drawSprite(9, 15, barX - panelInset, barTop, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
            for (int k = 0; k < 12; k++) {
                CanvasUtil.drawSprite(9, 15, barX - panelInset, barTop + 5 + k * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            }
            CanvasUtil.drawSprite(9, 15, barX - panelInset, barTop + 130 - 30, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            CanvasUtil.drawSprite(9, 15, barX - panelInset, barTop + 130 - 9, 6, 0, 6, 6, (byte) 0, (byte) 3, layer);
            barTop += 14;
            // Scales savedOffset from the range 0 to maxScroll-1 onto the thumb travel of
            // 116-slotCount. With slotCount 0, an offset of 11 and maxScroll 23, the thumb sits
            // 116*11/22 = 58 pixels down.
            CanvasUtil.drawSprite(9, 15, barX - panelInset, barTop - 9 + (116 - slotCount) * savedOffset / (maxScroll - 1), 6, 6, 6, 4, (byte) 0, (byte) 0, layer);
        }
        scrollOffset += lastAction * 5;
        // min comes before max on purpose. When the content is shorter than 130, min gives a
        // negative value, and max then pins it to 0.
        scrollOffset = Math.min(totalHeight - 130, scrollOffset);
        scrollOffset = Math.max(0, scrollOffset);
    }

    /**
     * Shows aboutLines in a 122 by 128 area on the frame from drawFrame, so loadGameInfo must have
     * run first.
     */
    static void drawInfoPanel() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawFrame(baseX - 5, baseY);
        int panelX = baseX + 75 - 61;
        int panelY = baseY + 22;
        CanvasUtil.drawSprite(9, 70, panelX + 38, baseY - 6, 0, 30, 44, 14, (byte) 0, (byte) 0, 10500);
        drawTextBlock(aboutLines, 16777215, panelX, panelY, 122, 128, 19, 10500);
        drawArrows(0, -1);
    }

    static void redrawAt(int i1) {
        handleScrollKey(i1);
    }

    /**
     * Stacks three copies of image 18 and puts image 0 at both top corners; the right corner is
     * drawn with transform 1.
     */
    private static void drawFrame(int x, int y) {
        CanvasUtil.drawImage(9, 18, x + 5, y + 75, (byte) 0, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 18, x + 5, y + 37, (byte) 0, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 18, x + 5, y + 7, (byte) 0, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 0, x - 2, y - 11, (byte) 0, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 0, x + 80, y - 11, (byte) 0, (byte) 1, 10500);
    }


    private static void drawFooter() {
        CanvasUtil.drawImage(9, 35, Screen.viewX + Screen.screenWidth / 2, Screen.viewY + 240, (byte) 5, (byte) 0, 10500);
    }

    /**
     * Builds a frame on layers 10499 and 10500. Index 7 leaves off the header label; any other
     * index draws the 19-pixel strip at row selected*19 of sheet 39, so selected 2 reads from y
     * 38.
     */
    private static void drawMenuPanel(int x, int y, int selected) {
        int selectedMenuIndex = 7;
        CanvasUtil.drawImage(9, 0, x + 75, y - 13, (byte) 6, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 0, x + 75, y - 13, (byte) 0, (byte) 1, 10500);
        CanvasUtil.drawImage(9, 18, x, y + 75, (byte) 0, (byte) 0, 10499);
        CanvasUtil.drawImage(9, 18, x, y + 37, (byte) 0, (byte) 0, 10499);
        CanvasUtil.drawImage(9, 18, x, y + 10, (byte) 0, (byte) 0, 10499);
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 10, 0, 113, 84, 59, (byte) 6, (byte) 0, 10500);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 10, 0, 113, 84, 59, (byte) 0, (byte) 1, 10500);
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 62, 0, 59, 84, 54, (byte) 6, (byte) 0, 10500);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 62, 0, 59, 84, 54, (byte) 0, (byte) 1, 10500);
        // The offsets sum to y+95, just under the middle strip drawn at y+62.
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 11 - 29 + 59 + 54, 0, 0, 84, 59, (byte) 6, (byte) 0, 10500);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 11 - 29 + 59 + 54, 0, 0, 84, 59, (byte) 0, (byte) 1, 10500);
        if (selected == selectedMenuIndex) {
            return;
        }
        CanvasUtil.drawSprite(9, 39, x + 75, y - 10, 0, selected * 19, 56, 19, (byte) 3, (byte) 0, 10500);
    }

    /**
     * Same layout as drawMenuPanel with different offsets; here index 8 is the one that skips the
     * header strip.
     */
    private static void drawSubMenuPanel(int x, int y, int selected) {
        int subMenuCancelIndex = 8;
        CanvasUtil.drawImage(9, 0, x + 75, y - 13, (byte) 6, (byte) 0, 10500);
        CanvasUtil.drawImage(9, 0, x + 75, y - 13, (byte) 0, (byte) 1, 10500);
        CanvasUtil.drawImage(9, 18, x + 75, y, (byte) 3, (byte) 0, 10499);
        CanvasUtil.drawImage(9, 18, x + 75, y + 35, (byte) 3, (byte) 0, 10499);
        CanvasUtil.drawImage(9, 18, x + 75, y + 80, (byte) 3, (byte) 0, 10499);
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 26, 0, 113, 84, 59, (byte) 6, (byte) 0, 10499);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 26, 0, 113, 84, 59, (byte) 0, (byte) 1, 10499);
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 77, 0, 59, 84, 54, (byte) 6, (byte) 0, 10499);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 77, 0, 59, 84, 54, (byte) 0, (byte) 1, 10499);
        CanvasUtil.drawSprite(9, 13, x + 9 + 75, y + 95, 0, 0, 84, 59, (byte) 6, (byte) 0, 10499);
        CanvasUtil.drawSprite(9, 13, x - 9 + 75, y + 95, 0, 0, 84, 59, (byte) 0, (byte) 1, 10499);
        if (selected == subMenuCancelIndex) {
            return;
        }
        CanvasUtil.drawSprite(9, 39, x + 75, y - 10, 0, selected * 19, 56, 19, (byte) 3, (byte) 0, 10500);
    }

    /**
     * Lays count 20 by 20 tiles out row by row, so columns must not be zero. With 4 columns, tile
     * 5 lands one step right and one step down.
     */
    private static void drawTileGrid(int x, int y, int stepX, int stepY, int count, int columns, int spare) {
        for (int k = 0; k < count; k++) {
            CanvasUtil.drawSprite(9, 3, x + k % columns * stepX, y + k / columns * stepY, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
        }
    }

    /**
     * itemIds maps a list row to an entry of cellList, and that short[] is resolved with
     * GameState.getItemDef. For the selected row, the description popup opens below the cell for
     * rows under 14 and above it otherwise.
     */
    private static void drawListItem(int x, int y, int index, int layer) {
        short[] ss = (short[]) cellList.elementAt(itemIds[index]);
        Object o1 = null;
        ItemTemplate template = GameState.getItemDef(ss);
        drawCell(x, y, 10500, template.level);
        if (selectedIndex == index) {
            // The popup height is one lineHeight per detail line plus 30, so loadDescription must
            // have set detailLines first.
            int h = detailLines.length * GameCanvas.lineHeight + 30;
            if (selectedIndex < 14) {
                drawDescription(template, y + 10, h, 10500);
                return;
            }
            drawDescription(template, y - h + 6, h, 10500);
        }
    }

    /**
     * Picks a 16 by 16 cell from a sheet 10 cells wide. The column is code%10 and the row is
     * code/10, each shifted left by 4. For code 23 that gives source x 48 and y 32.
     */
    static void drawCell(int x, int y, int layer, int code) {
        CanvasUtil.drawSprite(9, 45, x, y, code % 10 << 4, code / 10 << 4, 16, 16, (byte) 0, (byte) 0, layer);
    }

    /**
     * Returns a single string: the formatted active talent value for the hero's side, then the
     * talent label, then its effect text.
     */
    private static String[] buildInfoLines(Hero hero, Talent talent) {
        Vector vector;
        (vector = new Vector<>()).addElement(new StringBuffer().append(Talent.formatName(hero.talentActive[talent.indexes[hero.side]])).append(" ").append(talent.label).append(" ").append(formatEffect(hero, talent, false)).toString());
        String[] ss = new String[vector.size()];
        vector.copyInto(ss);
        return ss;
    }

    static void loadDescription() {
        Hero hero;
        // When the active unit has no skills, detailLines keeps whatever value it had before.
        if ((hero = BattleScreen.units[BattleScreen.activeUnitIndex]).activeSkills == null) {
            return;
        }
        Skill skill = hero.activeSkills[selectedIndex];
        // A talent whose label matches the skill name wins, and its text is wrapped to the
        // characters that fit in 150 pixels.
        for (int k = 0; k < hero.talents.length; k++) {
            Talent talent;
            if ((talent = hero.talents[k]).label.equals(skill.name)) {
                detailLines = CanvasUtil.splitText(buildInfoLines(hero, talent), 150 / GameCanvas.charWidth);
                return;
            }
        }
        // Of the skills with no matching talent, only the two named here show their own
        // description, wrapped to 120 pixels. Every other skill gets an empty array.
        if (!skill.name.equals("迷踪步法") && !skill.name.equals("天罗地网")) {
            detailLines = new String[0];
            return;
        }
        detailLines = CanvasUtil.splitText(new String[]{skill.description}, 120 / GameCanvas.charWidth);
    }

    /**
     * With reset set, the cursor and position go back to 0. Otherwise clampBounds gets the current
     * cursor, the position, the list length and 5, and the adjusted values are read back from the
     * first two array slots.
     */
    static void initItemList(Vector cells, short[] ids, boolean reset) {
        cellList = cells;
        itemIds = ids;
        if (reset) {
            itemPosition = 0;
            itemCursor2 = 0;
            return;
        }
        int[] is;
        clampBounds(is = new int[]{itemCursor2, itemPosition, ids.length, 5});
        itemCursor2 = is[0];
        itemPosition = is[1];
    }

    /**
     * Shares itemPosition and itemCursor2 with initItemList, so the cursor belongs to whichever
     * list was set up last.
     */
    private static void initItemCodes(Vector cells, short[] codes, boolean reset) {
        cellList = cells;
        cellsB = codes;
        if (reset) {
            itemPosition = 0;
            itemCursor2 = 0;
            return;
        }
        int[] is;
        clampBounds(is = new int[]{itemCursor2, itemPosition, codes.length, 5});
        itemCursor2 = is[0];
        itemPosition = is[1];
    }

    /**
     * Draws a 120 by 100 panel centred on x (px = x-60) on layer 10700, above the menu layers. It
     * returns early until loadDescription has run at least once.
     */
    private static void drawDetailPanel(int x, int y) {
        if (detailLines == null) {
            return;
        }
        int px;
        CanvasUtil.fillRoundRect(px = x - 60, y, 120, 100, true, (byte) 0, 83565, 10700);
        CanvasUtil.fillRect(px, y, 120, 100, 8307382, 10700);
        CanvasUtil.drawImage(9, 48, px + 10, y + 50, (byte) 4, (byte) 1, 10700);
        CanvasUtil.drawImage(9, 48, px + 120 - 10, y + 50, (byte) 4, (byte) 0, 10700);
        CanvasUtil.drawSprite(9, 16, px + 1, y + 100 - 2, 0, 0, 44, 17, (byte) 2, (byte) 0, 10700);
        CanvasUtil.drawSprite(9, 16, px + 120 - 1, y + 100 - 2, 56, 0, 44, 17, (byte) 8, (byte) 0, 10700);
        CanvasUtil.drawBorderedText(detailLines[0], px + 60, y + 10, (byte) 3, 7550478, 16777215, 10700);
        CanvasUtil.drawBox(px + 37, y + 38, 46, 14, 8307382, 147267, 10700);
        CanvasUtil.drawNumber(helpIconId, 9, 11, px + 59, y + 42, 11, 1, (byte) 6, 10700);
        CanvasUtil.drawSprite(9, 11, px + 60, y + 45, 60, 0, 6, 7, (byte) 4, (byte) 0, 10700);
        CanvasUtil.drawNumber(aboutIconId, 9, 11, px + 61, y + 42, 11, 1, (byte) 0, 10700);
        CanvasUtil.drawBox(px + 35, y + 62, 50, 14, 8307382, 147267, 10700);
        // frameCounter%12/4 steps through 0, 1 and 2, each held for 4 ticks, which picks 13-pixel
        // frames at x 0, 13 and 26.
        CanvasUtil.drawSprite(9, 49, px + 38, y + 63, GameCanvas.frameCounter % 12 / 4 * 13, 0, 13, 13, (byte) 0, (byte) 0, 10700);
        // Centres the number at px+67 by subtracting half its digit count times 7. For 123 that is
        // 67 - 21/2 = 57.
        CanvasUtil.drawNumber(cursorIndex, 9, 11, px + 67 - new StringBuffer().append(cursorIndex).append("").toString().length() * 7 / 2, y + 66, 11, 1, (byte) 0, 10700);
    }

    /**
     * Scrolls text left inside a 130 by 20 clip. A key press puts the text back at the left edge
     * and pauses it for 20 frames; after the pause it moves scrollStep pixels per frame.
     */
    private static void drawMarquee(String text, int x, int y, int color, int layer) {
        CanvasUtil.setClip(x, y, 130, 20, layer);
        if (GameCanvas.keyDown) {
            flag = 20;
            costIndex = 0;
        }
        if (flag > 0) {
            flag--;
        }
        // Once the text has fully left the clip, it restarts from the right edge at 130. For 10
        // characters of width 12, that happens when costIndex reaches -120.
        if (flag == 0 && (costIndex -= scrollStep) <= -(text.length() * GameCanvas.charWidth)) {
            costIndex = 130;
        }
        CanvasUtil.drawText(text, x + costIndex, y, (byte) 0, color, layer);
        CanvasUtil.setClip(Screen.viewX, Screen.viewY, 320, 240, layer);
    }

    /**
     * A vertical ticker: visible is the number of rows that fit, and each row takes rowHeight plus
     * lineHeight pixels. Every line is drawn, and the clip hides the ones out of view.
     */
    private static void drawScrollingList(String[] lines, int x, int y, int width, int height, int color, int layer) {
        if (lines == null) {
            return;
        }
        int visible;
        int rowHeight = GameCanvas.lineGap(visible = height / GameCanvas.lineHeight, height);
        CanvasUtil.setClip(x, y, width, visible * (rowHeight + GameCanvas.lineHeight), layer);
        int length = lines.length;
        if (GameCanvas.keyDown) {
            flag = 20;
            frameCounter = 0;
            lineIndex = 0;
        }
        if (flag > 0) {
            flag--;
        }
        // This moves only when the pause has ended and there are more lines than fit. After a full
        // row, lineIndex advances, going back to 0 after the last line.
        if (flag == 0 && length > visible && (frameCounter += scrollStep) > rowHeight + GameCanvas.lineHeight) {
            if (lineIndex + 1 < length) {
                lineIndex++;
            } else {
                lineIndex = 0;
            }
            // Pauses again at each page boundary, so with 3 visible rows it stops when lineIndex
            // is 0, 3, 6 and so on.
            if (lineIndex % visible == 0) {
                flag = 20;
            }
            frameCounter = 0;
        }
        int offset = frameCounter + lineIndex * (GameCanvas.lineHeight + rowHeight);
        for (int k = 0; k < length; k++) {
            CanvasUtil.drawText(lines[k], x, y + k * (rowHeight + GameCanvas.lineHeight) - offset + rowHeight / 2, (byte) 0, color, layer);
        }
        CanvasUtil.setClip(Screen.viewX, Screen.viewY, 320, 240, layer);
    }

    /**
     * Cuts the text into fixed chunks of charsPerLine characters, not at word breaks, and returns
     * the number of lines drawn. charsPerLine must be positive, or end never moves forward. For 25
     * characters at 10 per line, it draws 3 lines and returns 3.
     */
    public static int drawWrappedText(String text, int x, int y, int lineStep, int color, int shadow, int charsPerLine, byte alignment) {
        int start = 0;
        int lineNo = 0;
        int length = text.length();
        int end;
        // The do-while means an empty string still counts as one line.
        do {
            end = Math.min(start + charsPerLine, length);
            String via = text.substring(start, end);
            Object via1 = null;
            CanvasUtil.drawText(via, x, y + lineNo * lineStep, alignment, color, shadow);
            start = end;
            lineNo++;
        } while (end < length);
        return lineNo;
    }

    // '#' followed by a character switches the colour code for the characters after it
    public static void splitColoredText(String text, char[][] out) {
        // out needs at least two rows. Each '#' and the character after it take up no output slot,
        // so "ab#Bcd" gives out[0] = "abcd" and out[1] = "AABB".
        int length;
        int count = length = text.length();
        // A string of one character is copied as it is with colour 'A', even when that character
        // is '#'.
        if (length == 1) {
            out[0] = new char[1];
            out[1] = new char[1];
            out[0][0] = text.charAt(0);
            out[1][0] = 'A';
            return;
        }
        for (int k = 0; k < length; k++) {
            if (text.charAt(k) == '#') {
                count -= 2;
            }
        }
        out[0] = new char[count];
        out[1] = new char[count];
        int outIndex = 0;
        char color = 'A';
        for (int k = 0; k < length; k++) {
            char ch;
            if ((ch = text.charAt(k)) == '#') {
                color = text.charAt(++k);
            } else {
                out[0][outIndex] = ch;
                out[1][outIndex] = color;
                ++outIndex;
            }
        }
    }

    /**
     * Does the same parsing as splitColoredText without the short-string branch and returns a new
     * two-row array.
     */
    private static char[][] parseColoredText(String text) {
        char[][] out = new char[2][];
        int length;
        int count = length = text.length();
        for (int k = 0; k < length; k++) {
            if (text.charAt(k) == '#') {
                count -= 2;
            }
        }
        out[0] = new char[count];
        out[1] = new char[count];
        int outIndex = 0;
        char color = 'A';
        for (int k = 0; k < length; k++) {
            char ch;
            if ((ch = text.charAt(k)) == '#') {
                color = text.charAt(++k);
            } else {
                out[0][outIndex] = ch;
                out[1][outIndex] = color;
                ++outIndex;
            }
        }
        return out;
    }

    /**
     * Works as a small state machine. In section 0 it looks for an opening tag, and the first tag
     * matched wins. The tag line itself is not stored. Lines are gathered until a line containing
     * "/>", which is dropped, and that line copies what was gathered into the target array. For
     * example "<help", "a", "b", "/>" gives helpLines {"a","b"}. A section with no closing line is
     * thrown away.
     */
    static void loadGameInfo() {
        int section = 0;
        Vector items = new Vector<>();
        String[] source = ConfigFlags.splitLines(Config.readResource("/gameInfo.txt"), "\n");
        for (int i = 0; i < source.length; i++) {
            if (section == 0) {
                if (source[i].indexOf("<help") != -1) {
                    section = 1;
                } else if (source[i].indexOf("<about") != -1) {
                    section = 2;
                } else if (source[i].indexOf("<game") != -1) {
                    section = 3;
                } else if (source[i].indexOf("<dis") != -1) {
                    section = 4;
                } else if (source[i].indexOf("<load") != -1) {
                    section = 5;
                } else if (source[i].indexOf("<screen") != -1) {
                    section = 6;
                }
                continue;
            }
            // The opening line is never tested for "/>", so a tag closed on the same line still
            // takes in the lines that follow it.
            if (source[i].indexOf("/>") != -1) {
                switch (section) {
                    case 1: {
                        helpLines = new String[items.size()];
                        items.copyInto(helpLines);
                        break;
                    }
                    case 2: {
                        aboutLines = new String[items.size()];
                        items.copyInto(aboutLines);
                        break;
                    }
                    case 3: {
                        GameCanvas.stageNames = new String[items.size()];
                        items.copyInto(GameCanvas.stageNames);
                        break;
                    }
                    case 4: {
                        GameCanvas.stageTexts = new String[items.size()];
                        items.copyInto(GameCanvas.stageTexts);
                        break;
                    }
                    case 5: {
                        GameCanvas.optionLabels = new String[items.size()];
                        items.copyInto(GameCanvas.optionLabels);
                        break;
                    }
                    case 6: {
                        GameState.textPages = new String[items.size()];
                        items.copyInto(GameState.textPages);
                        break;
                    }
                }
                // Clears the Vector so the next section starts empty.
                items.removeAllElements();
                section = 0;
                continue;
            }
            items.addElement(source[i]);
        }
    }

    /**
     * Fills 12 entries. Each holds an x between x and x+170, a y between y and y+30, a value from
     * randomBelow(2) and a value between 2 and 4.
     */
    private static void initButtonRects(int x, int y, int spare1, int spare2) {
        buttonRects = new short[12][4];
        int k = 0;
        int row;
        int baseX;
        int baseY;
        while (k < buttonRects.length) {
            baseY = y;
            baseX = x;
            row = k;
            buttonRects[row][0] = (short) CanvasUtil.randomBetween(baseX, baseX + 170);
            buttonRects[row][1] = (short) CanvasUtil.randomBetween(baseY, baseY + 30);
            buttonRects[row][2] = (short) CanvasUtil.randomBelow(2);
            buttonRects[row][3] = (short) CanvasUtil.randomBetween(2, 4);
            k++;
        }
    }

    /**
     * Takes the first slot whose state flag is 1 or 2. If none matches, pendingIndex keeps its old
     * value, so the caller must set it to -1 beforehand for this to do nothing.
     */
    static void drawSelectedGame() {
        for (int i = 0; i < Sound.stateFlags.length; i++) {
            if (Sound.stateFlags[i] == 1 || Sound.stateFlags[i] == 2) {
                pendingIndex = i;
                break;
            }
        }
        if (pendingIndex != -1) {
            String title = Sound.infoTable[pendingIndex][1];
            String label;
            // Column 9 of the stat row chooses the speaker label: 2, 3 and 4 each have their own,
            // and any other value uses the default.
            if (Sound.statTable[pendingIndex][9] == 2) {
                label = "于小雪";
            } else if (Sound.statTable[pendingIndex][9] == 3) {
                label = "温青青";
            } else if (Sound.statTable[pendingIndex][9] == 4) {
                label = "天儿";
            } else {
                label = "叶青云";
            }
            GameCanvas.showTypewriter(0, label, title);
        }
    }

    /**
     * Draws a track of 10-pixel pieces with end caps, then a thumb placed by index.
     */
    private static void drawSlider(int index, int count, int x, int y, int height, int layer) {
        for (int k = 0; k < (height - 12) / 10 + 1; k++) {
            CanvasUtil.drawSprite(9, 15, x, y + k * 10 + 6, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
        }
        CanvasUtil.drawSprite(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
        CanvasUtil.drawSprite(9, 15, x, y + height - 6, 6, 0, 6, 6, (byte) 0, (byte) 2, layer);
        // With count 1 the thumb stays at the top, which also avoids dividing by zero. For height
        // 100, count 5 and index 2, the thumb is 84*2/4 = 42 pixels down, so it sits at y+48.
        CanvasUtil.drawSprite(9, 15, x + 1, y + (count == 1 ? 0 : (height - 16) * index / (count - 1)) + 6, 7, 6, 4, 4, (byte) 0, (byte) 0, layer);
    }
}
