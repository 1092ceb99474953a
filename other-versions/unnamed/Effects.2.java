/*
 * Draws the party equipment screens and handles their confirm and back keys, in a J2ME Canvas
 * class whose state is all static. drawMainScreen queues one frame of the shared layout: the
 * current hero's HP, MP and energy bars, stats, portrait and six equipment boxes. It then adds
 * overlays chosen by GameCanvas2.screenId: the item grid, the slot option menu, a marquee text
 * box, stat changes or an upgrade dialog. handleKeyAction reads the same cursors to pay gold
 * through tryPay, change equipment or tiers, and move to another screen. Before drawing,
 * detailLines and textLines must be filled by the loaders named in the key handler.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {

    private static int originX;
    private static int originY;
    private static int frameCount2;
    /**
     * Per-frame byte arrays kept at class level; no method here reads or writes them.
     */
    private static byte[][] cacheBytes;
    /**
     * Index into GameWorld.partyIds for the hero being shown; every hero lookup in this class goes
     * through partyIds[currentSlot].
     */
    static int currentSlot;
    /**
     * Per-slot pixel offsets from the panel origin, indexed by selectedSlot, where the slot cursor
     * and the slot option menu are placed.
     */
    private static byte[] slotOffsetX;
    private static byte[] slotOffsetY;
    private static String[] equipmentNames;
    /**
     * Highlighted row in the slot option menu on screen 38; it must stay below that menu's row
     * count (2 or 3).
     */
    private static int optionCursor;
    static int selectedSlot;
    static int cursorX2;
    static int menuState;
    /**
     * Flat index into itemIds for the item grid: page = itemCursor / 10, column = itemCursor % 5,
     * row on the page = itemCursor % 10 / 5.
     */
    static int itemCursor;
    /**
     * Zero lets screens 76 and 78 do the paid upgrade; any other value shows a notice or a dialog
     * line instead.
     */
    private static int gateState;
    /**
     * Text lines reused by several overlays: plain rows for lists and dialogs, but for screens 73
     * and 74 they are pairs of a stat id and a signed change, both stored as decimal strings.
     */
    private static String[] detailLines;
    /**
     * Only row 0 is read here, as the characters of the marquee line on screen 72.
     */
    private static char[][] textLines;
    static int buttonState;
    private static int cachedHint;
    private static int bufferX;
    private static int bufferY;
    /**
     * Set to 1 or -1 by key codes -2 and -1; this class only writes it.
     */
    static byte pendingAction;
    /**
     * Each element is a short[] where [1] is the item id passed to GameWorld.itemIndex and [2] is
     * the amount drawn on the grid.
     */
    static Vector itemList;
    /**
     * Indexes into itemList for the grid entries; altTileData plays the same role for screen 78,
     * indexed by menuState.
     */
    static short[] itemIds;
    static short[] altTileData;
    private static byte scrollStep;
    /**
     * Frames left before the marquee starts to move; labelOffset is the marquee's current x shift
     * in pixels.
     */
    static byte scrollDelay;
    static int labelOffset;

    /**
     * Queues the whole equipment screen for one frame. Each part is a call to a SpriteRenderer
     * queue method, not a direct draw, so the order of calls here is not the paint order. The last
     * argument of each call is the layer value. The shared panel, bars, stats and equipment boxes
     * are always queued, and the checks on GameCanvas2.screenId add the overlay that belongs to
     * the current sub-screen.
     */
    static void drawMainScreen() {
        int ox = Camera.cameraX + originX;
        int oy = Camera.cameraY + originY;
        BattleUnit hero = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        drawPanel(ox, oy, 10500, 0);
        drawPopupList(ox, oy + 28, currentSlot);

        // Screen 39 adds the item picker, a 166 by 39 box at oy+159 holding ten items per page in
        // two rows of five cells of 22 by 18 pixels.
        if (GameCanvas2.screenId == 39) {
            SpriteRenderer.queueRectShape(ox + 4, oy + 159, 166, 39, true, (byte) 0, 13542763, 10500);
            SpriteRenderer.queueRectShape(ox + 4, oy + 159, 166, 39, false, (byte) 0, 3021583, 10500);
            SpriteRenderer.queueText(equipmentNames[selectedSlot], ox + 4 + 20, oy + 159 + (39 - GameCanvas2.fontHeight) / 2, (byte) 3, 16777215, 10500);
            drawGrid(ox + 4 + 40, oy + 159 + 1, 22, 18, 10, 5, 10500);
            // Passes the cursor's row of five and a total row count. With 13 items that count is
            // (13 / 10 + 1) << 1 = 4, so rows are counted over whole pages.
            drawFrame(itemCursor / 5, (itemIds.length / 10 + 1) << 1, ox + 4 + 158, oy + 159 + 2, 36, 10500);
            if (itemIds.length >= 1) {
                // Cursor arrow over the selected cell. frameCounter % 4 / 2 gives 0,0,1,1, so the
                // arrow bobs by one pixel every two frames.
                SpriteRenderer.queueImageSized(9, 75, ox + 4 + 42 + itemCursor % 5 * 22, oy + 159 + 13 + itemCursor % 10 / 5 * 18 - 5 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 11000);
                int page = itemCursor / 10;
                // Only the cursor's page is drawn. With itemCursor 13 and 13 items, page is 1 and
                // i runs from 10 to 12.
                for (int i = page * 10; i < (page + 1) * 10 && i < itemIds.length; i++) {
                    short[] itemData = (short[]) itemList.elementAt(itemIds[i]);
                    short itemIdx = GameWorld.itemIndex(itemData[1]);
                    BaseStats equip = GameWorld.equipments[itemIdx];
                    byte frameIndex = equip.frameIndex;
                    short amount = itemData[2];
                    // Cell position for item i: column i % 5 times 22 px and row i % 10 / 5 times
                    // 18 px. For i = 13 that is column 3 (66 px) and row 0.
                    drawIcon(ox + 4 + 40 + i % 5 * 22 + 2, oy + 159 + 2 + i % 10 / 5 * 18, 10700, frameIndex);
                    SpriteRenderer.queueRectShape(ox + 4 + 40 + i % 5 * 22 + 1, oy + 159 + 2 + i % 10 / 5 * 18, 17, 16, false, (byte) 0, equip.getColor(), 10700);
                    SpriteRenderer.queueDigits(amount, 9, 11, ox + 45 + 4 + i % 5 * 22 + 14, oy + 159 + 18 + i % 10 / 5 * 18, 11, 1, (byte) 8, 10800);
                    if (i == itemCursor && equip != null) {
                        // The info popup is sized from detailLines and centred on the cursor's
                        // row: y is oy+68 plus row times 18, minus half the height.
                        int popupHeight = detailLines.length * GameCanvas2.fontHeight + 30;
                        drawInfoLines(equip, oy + 68 + itemCursor % 10 / 5 * 18 - popupHeight / 2, popupHeight, 10590);
                    }
                }
            }
        }

        int barX = ox + 14;
        int barY = oy + 45;
        // Net offset of +5 x and -12 y from the bar anchor, so barX is ox+19 and barY is oy+33.
        barX += 5;
        barY -= 12;

        SpriteRenderer.queueImageRegion(9, 6, barX + 68, barY + 30, 0, 0, 25, 39, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86, barY + 30, 0, 12, 30, 7, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86 + 30, barY + 30, 0, 12, 30, 7, (byte) 0, (byte) 1, 10500);
        // The fill width scales hp to 60 px. For example hp 50 of maxHp 200 gives 50 * 60 / 200 =
        // 15 px. A maxHp of zero would throw ArithmeticException, and the same applies to maxMp
        // and interval below.
        SpriteRenderer.queueImageRegion(9, 14, barX + 87, barY + 32, 0, 0, hero.hp * 60 / hero.maxHp, 3, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(hero.hp, 9, 10, barX + 114, barY + 30, 10, 0, (byte) 8, 10500);
        SpriteRenderer.queueImageRegion(9, 10, barX + 120, barY + 30, 61, 0, 4, 7, (byte) 8, (byte) 0, 10500);
        SpriteRenderer.queueDigits(hero.maxHp, 9, 10, barX + 86 + 30 + 28, barY + 30, 10, 0, (byte) 8, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86, barY + 48, 0, 12, 30, 7, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86 + 30, barY + 48, 0, 12, 30, 7, (byte) 0, (byte) 1, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 87, barY + 50, 0, 3, hero.mp * 60 / hero.maxMp, 3, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(hero.mp, 9, 10, barX + 114, barY + 48, 10, 0, (byte) 8, 10500);
        SpriteRenderer.queueImageRegion(9, 10, barX + 120, barY + 48, 61, 0, 4, 7, (byte) 8, (byte) 0, 10500);
        SpriteRenderer.queueDigits(hero.maxMp, 9, 10, barX + 86 + 30 + 28, barY + 48, 10, 0, (byte) 8, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86, barY + 64, 0, 12, 30, 7, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageRegion(9, 14, barX + 86 + 30, barY + 64, 0, 12, 30, 7, (byte) 0, (byte) 1, 10500);
        // Energy fills toward interval over 63 px and is capped at 65 px, so an energy value above
        // interval cannot widen the bar any further.
        SpriteRenderer.queueImageRegion(9, 14, barX + 87, barY + 66, 0, 6, Math.min(65, hero.energy * 63 / hero.interval), 3, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(hero.interval, 9, 11, barX + 86 + 30 + 28, barY + 64, 10, 0, (byte) 8, 10500);

        int statY = oy + 50;
        int statX = ox + 14;
        BattleUnit attr = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        statX--;
        // statY+107 is oy+157, where the screen-39 item box at oy+159 sits, so this bordered box
        // is queued only when the picker is not open.
        if (GameCanvas2.screenId != 39) {
            SpriteRenderer.queueBorderedBox(9, 101, statX - 9, statY + 107, 168, 42, true, 8307382, 10500);
        }
        SpriteRenderer.queueImageRegion(9, 8, statX - 6, statY + 65, 0, 0, 25, 39, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.rank, 9, 4, statX + 45, statY + 64, 10, 1, (byte) 3, 10500);
        SpriteRenderer.queueImageSized(9, 9, statX + 25, statY + 79, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.attack, 9, 10, statX + 50, statY + 82, 10, 1, (byte) 3, 10500);
        SpriteRenderer.queueImageSized(9, 9, statX + 25, statY + 92, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.defense, 9, 10, statX + 50, statY + 95, 10, 1, (byte) 3, 10500);
        SpriteRenderer.queueImageRegion(9, 8, statX + 80, statY + 65, 0, 39, 25, 39, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 9, statX + 109, statY + 66, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.speed, 9, 10, statX + 50 + 86, statY + 69, 10, 1, (byte) 3, 10500);
        SpriteRenderer.queueImageSized(9, 9, statX + 109, statY + 79, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.critical2, 9, 10, statX + 50 + 86, statY + 82, 10, 1, (byte) 3, 10500);
        SpriteRenderer.queueImageSized(9, 9, statX + 109, statY + 92, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(attr.accuracy, 9, 10, statX + 50 + 86, statY + 95, 10, 1, (byte) 3, 10500);
        drawPageArrows(-1, -1);
        // On screens 37, 38 and 39, a bobbing cursor marks the selected equipment slot, using the
        // per-slot offset tables.
        if (GameCanvas2.screenId == 37 || GameCanvas2.screenId == 38 || GameCanvas2.screenId == 39) {
            SpriteRenderer.queueImageSized(9, 75, ox + slotOffsetX[selectedSlot], oy + slotOffsetY[selectedSlot] + 11 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10501);
        }
        // Screen 38 is the slot option menu. Its rows are 16 px apart (i << 4), and its outline
        // height is rows * 16 + 4: 36 for two rows, 52 for three, and 20 for the single row of an
        // empty slot.
        if (GameCanvas2.screenId == 38) {
            int menuX = ox + slotOffsetX[selectedSlot] - 3;
            int menuY = oy + slotOffsetY[selectedSlot] + 1 + 5;
            BattleUnit hero2 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
            int[][] slotFrameBounds = {
                {0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 53, 13}, {109, 0, 28, 13}
            };
            int[][] slotHighlightBounds = {
                {0, 13, 28, 14}, {28, 13, 28, 14}, {56, 13, 53, 14}, {109, 13, 28, 14}
            };
            // An equipped slot gets 2 or 3 rows. Star > 0 with tier 2 gives two rows. Star > 0
            // with any other tier gives three rows, the third taking the fourth label. Star 0
            // gives three rows using the first three labels.
            if (hero2.equipment[selectedSlot] != null) {
                EquipStats equip = GameWorld.equipments[hero2.equipment[selectedSlot][0]];
                int slotRows;
                if (equip.star > 0) {
                    if (equip.tier == 2) {
                        slotRows = 2;
                        int slotHeight = 36;
                        SpriteRenderer.queueOutlinedRect(menuX + 10, menuY + 10, 60, slotHeight, 3410689, 10995554, 11000);
                        for (int i = 0; i < slotRows; i++) {
                            if (i == optionCursor) {
                                SpriteRenderer.queueFramedBox(9, 33, menuX + 12, menuY + 12 + (i << 4), 56, 16, true, 11000);
                                SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + (i << 4), slotHighlightBounds[optionCursor], (byte) 3, (byte) 0, 11000);
                            } else {
                                SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + 1 + (i << 4), slotFrameBounds[i], (byte) 3, (byte) 0, 11000);
                            }
                        }
                    } else {
                        slotRows = 3;
                        int slotHeight = 52;
                        SpriteRenderer.queueOutlinedRect(menuX + 10, menuY + 10, 60, slotHeight, 3410689, 10995554, 11000);
                        // Copies the fourth label bounds into index 2 of these local arrays, so
                        // the third row shows the 28 px wide label instead of the 53 px one.
                        slotFrameBounds[2] = slotFrameBounds[3];
                        slotHighlightBounds[2] = slotHighlightBounds[3];
                        for (int i = 0; i < slotRows; i++) {
                            if (i == optionCursor) {
                                SpriteRenderer.queueFramedBox(9, 33, menuX + 12, menuY + 12 + (i << 4), 56, 16, true, 11000);
                                SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + (i << 4), slotHighlightBounds[optionCursor], (byte) 3, (byte) 0, 11000);
                            } else {
                                SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + 1 + (i << 4), slotFrameBounds[i], (byte) 3, (byte) 0, 11000);
                            }
                        }
                    }
                } else {
                    slotRows = 3;
                    int slotHeight = 52;
                    SpriteRenderer.queueOutlinedRect(menuX + 10, menuY + 10, 60, slotHeight, 3410689, 10995554, 11000);
                    for (int i = 0; i < slotRows; i++) {
                        if (i == optionCursor) {
                            // Here i equals optionCursor, so using optionCursor for y gives the
                            // same position as the other branches.
                            SpriteRenderer.queueFramedBox(9, 33, menuX + 12, menuY + 12 + (optionCursor << 4), 56, 16, true, 11000);
                            SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + (optionCursor << 4), slotHighlightBounds[optionCursor], (byte) 3, (byte) 0, 11000);
                        } else {
                            SpriteRenderer.queueImageFrameInts(9, 74, menuX + 40, menuY + 12 + 1 + (i << 4), slotFrameBounds[i], (byte) 3, (byte) 0, 11000);
                        }
                    }
                }
            } else {
                // An empty slot shows one fixed highlighted row and no cursor-driven choice.
                int slotHeight = 20;
                SpriteRenderer.queueOutlinedRect(menuX + 10, menuY + 10, 60, slotHeight, 3410689, 10995554, 11000);
                SpriteRenderer.queueFramedBox(9, 33, menuX + 12, menuY + 12, 56, 16, true, 11000);
                SpriteRenderer.queueRectShape(menuX + 12, menuY + 12, 57, 17, true, (byte) 0, 4746293, 11000);
                SpriteRenderer.queueImageRegion(9, 22, menuX + 40, menuY + 12, 24, 0, 25, 13, (byte) 3, (byte) 0, 11000);
            }
        }
        if (GameCanvas2.screenId == 73 || GameCanvas2.screenId == 74) {
            drawStatChanges(GameWorld.partyIds[currentSlot], 11000);
        }
        if (GameCanvas2.screenId == 37) {
            drawScrollingList(detailLines, Camera.cameraX + 45, Camera.cameraY + 200 + 14, 145, 35, 14326099, 11000);
        }

        int previewX = Camera.cameraX + originX + 5;
        int previewY = Camera.cameraY + originY;
        BattleUnit shown = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        GameWorld.drawShadow(previewX + 40, previewY + 96, 16, 8, 0, 10500);
        // Declared here but not read by the calls that follow.
        int[] frameSequence = {0, 1, 2, 1};
        // The portrait is a 21 px wide column of the sheet, picked by the hero id, so party id 2
        // starts at x 42.
        SpriteRenderer.queueImageRegion(9, 81, previewX + 40, previewY + 58, 21 * GameWorld.partyIds[currentSlot], 0, 21, 43, (byte) 3, (byte) 0, 10500);
        int[][] slotBoxBounds = {{0, 0, 20, 20}, {22, 0, 23, 23}};
        // equipment slots: two columns of three
        for (int i = 0; i < shown.equipment.length; i++) {
            // Box for slot i: column i / 3 is 55 px apart and row i % 3 is 20 px apart. For i = 4
            // that is column 1 and row 1, at previewX+57 and previewY+73.
            SpriteRenderer.queueImageFrameInts(9, 3, previewX + i / 3 * 55 + 2, previewY + i % 3 * 20 + 53, slotBoxBounds[0], (byte) 0, (byte) 0, 10500);
            if (shown.equipment[i] != null) {
                short equipId = shown.equipment[i][0];
                byte frameIndex = GameWorld.equipments[shown.equipment[i][0]].frameIndex;
                drawIcon(previewX + i / 3 * 55 + 4, previewY + i % 3 * 20 + 56, 10500, frameIndex);
                SpriteRenderer.queueRectShape(previewX + i / 3 * 55 + 3, previewY + i % 3 * 20 + 55, 18, 18, false, (byte) 0, GameWorld.equipments[equipId].getColor(), 10500);
            }
        }
        // Screen 72 shows detailLines plus one marquee line. The marquee line counts only when
        // textLines[0] is non-empty. For example 3 detail lines, a marquee line and fontHeight 12
        // give 4 * 22 + 30 = 118 px, so boxY is (320 - 118) / 2 = 101.
        if (GameCanvas2.screenId == 72) {
            int width = 176;
            int lineCount = detailLines.length + (textLines[0].length == 0 ? 0 : 1);
            int height = lineCount * (GameCanvas2.fontHeight + 10) + 30;
            int boxX2 = Camera.cameraX + 32;
            int boxY2 = Camera.cameraY + (320 - height) / 2;
            // The text is queued only when queueBoxIfVisible returns true. Every y here is
            // measured from boxY, matching the box, which is queued at boxY.
            if (SpriteRenderer.queueBoxIfVisible(9, 101, boxX2, boxY2, width, height, -872415232, 14004572, 5, 10500)) {
                for (int i = 0; i < detailLines.length; i++) {
                    SpriteRenderer.queueText(detailLines[i], boxX2 + 88, boxY2 + i * (GameCanvas2.fontHeight + 10) + 15, (byte) 3, SpriteRenderer.colorOf('A'), 10500);
                }
                int textY = boxY2 + detailLines.length * (GameCanvas2.fontHeight + 10) + 15;
                int textX = boxX2 + 5;
                char[][] chars = textLines;
                // This call is 166 by 20 at the text origin, and the call after the characters
                // covers the full 240 by 320 view. The 166 matches the marquee width tested below.
                SpriteRenderer.queueSprite(textX, textY, 166, 20, 10500);
                // restart the marquee on entering the screen, then scroll after a short delay
                if (GameCanvas2.screenEntered) {
                    scrollDelay = 20;
                    labelOffset = 0;
                }
                if (scrollDelay > 0) {
                    scrollDelay--;
                }
                // The offset moves only after the delay and only for text wider than 166 px. It
                // then steps left by scrollStep, and once it passes minus the text width it
                // restarts at 166. With 20 chars of width 12 that is 240 px: it runs down to -240,
                // then jumps to 166.
                if (scrollDelay == 0 && chars[0].length * GameCanvas2.charWidth > 166 && (labelOffset -= scrollStep) <= -(chars[0].length * GameCanvas2.charWidth)) {
                    labelOffset = 166;
                }
                SpriteRenderer.queueChars(chars, textX + labelOffset, textY, GameCanvas2.charWidth, GameCanvas2.fontHeight, chars[0].length, (byte) 0, 10500);
                SpriteRenderer.queueSprite(Camera.cameraX, Camera.cameraY, 240, 320, 10500);
            }
        }
        if (GameCanvas2.screenId == 75 || GameCanvas2.screenId == 76) {
            // Screens 75 and 76 need the selected slot to be equipped, because
            // hero.equipment[selectedSlot] is indexed without a null check.
            EquipStats equip = GameWorld.equipments[hero.equipment[selectedSlot][0]];
            drawItemDialog(equip, 10500);
        }
    }

    /**
     * Modal upgrade dialog. A 156 by 176 box is centred horizontally ((240 - 156) / 2 = 42) over a
     * full-screen backdrop. It shows the current item's name and, below it, the name of
     * equipments[equip.star], the entry a slot-0 upgrade switches to. detailLines scrolls inside
     * the lower frame at layer + 100.
     */
    private static void drawItemDialog(EquipStats equip, int layer) {
        int width = 156;
        int height = 176;
        int boxX = Camera.cameraX + 42;
        int boxY = Camera.cameraY + 72;
        BaseStats base = GameWorld.equipments[equip.star];
        SpriteRenderer.queueBackdrop(Camera.cameraX, Camera.cameraY, 240, 320, -2013265920, layer);
        SpriteRenderer.queueRectShape(boxX, boxY, width, height, true, (byte) 0, 83565, layer);
        SpriteRenderer.queueBorderedBox(9, 101, boxX, boxY, width, height, true, 8307382, layer);
        SpriteRenderer.queueOutlinedRect(boxX + 21, boxY + 11, 114, 24, 8307382, 147267, layer);
        SpriteRenderer.queueText(((BaseStats) equip).name, boxX + 41 + 37, boxY + 11 + 12, (byte) 4, equip.getColor(), layer);
        SpriteRenderer.queueOutlinedRect(boxX + 21, boxY + 45, 114, 24, 8307382, 147267, layer);
        SpriteRenderer.queueText(base.name, boxX + 41 + 37, boxY + 45 + 12, (byte) 4, base.getColor(), layer);
        SpriteRenderer.queueImageRegion(9, 16, boxX + 2, boxY + height - 6, 0, 0, 44, 17, (byte) 2, (byte) 0, layer);
        SpriteRenderer.queueImageRegion(9, 16, boxX + width - 2, boxY + height - 6, 56, 0, 44, 17, (byte) 8, (byte) 0, layer);
        SpriteRenderer.queueOutlinedRect(boxX + 3, boxY + 77, width - 6, 66, 8307382, 147267, layer);
        drawScrollingList(detailLines, boxX + 6, boxY + 79, 144, 60, 65280, layer + 100);
    }

    /**
     * Gold counter with a coin animation. frameCounter % 9 / 3 gives 0,0,0,1,1,1,2,2,2, picking
     * one of three 13 px frames for three frames each.
     */
    private static void drawTitleBar(int x, int y, int layer) {
        SpriteRenderer.queueImageSized(9, 24, x, y, (byte) 0, (byte) 0, layer);
        SpriteRenderer.queueImageRegion(9, 49, x + 7, y + 1, 13 * (GMIDlet.frameCounter % 9 / 3), 0, 13, 13, (byte) 0, (byte) 0, layer);
        SpriteRenderer.queueDigits(GameWorld.gold, 9, 10, x + 7 + 15, y + 3, 10, 1, (byte) 0, layer);
    }

    /**
     * Maps key codes to actions. Code -22 goes back, -2 and -1 only set pendingAction, and -5 and
     * -21 confirm the current sub-screen. All other codes do nothing.
     */
    public static void handleKeyAction(int code) {
        short equipItemIndex;
        EquipStats baseItem;
        EquipStats items;

        switch (code) {
            case -22:
                // Both switches run in turn. If previousScreenId is 38 and olderScreenId is 79,
                // screen 37 is set first and then replaced by 36, and loadShopInfo runs last.
                switch (GameCanvas2.previousScreenId) {
                    case 38:
                        loadItemTooltip(selectedSlot);
                        GameCanvas2.changeScreen((byte) 37);
                        break;
                    case 63:
                        loadItemInfo(itemCursor);
                        GameCanvas2.changeScreen((byte) 70);
                        break;
                }
                switch (GameCanvas2.olderScreenId) {
                    case 38:
                        loadItemTooltip(selectedSlot);
                        GameCanvas2.changeScreen((byte) 37);
                        break;
                    case 79:
                        loadShopInfo(menuState);
                        GameCanvas2.changeScreen((byte) 36);
                        break;
                }
                return;

            case -2:
                pendingAction = 1;
                return;

            case -1:
                pendingAction = -1;
                return;

            case -5:
            case -21:
                switch (GameCanvas2.screenId) {
                    case 75:
                        BattleUnit hero = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
                        items = GameWorld.equipments[hero.equipment[selectedSlot][0]];
                        // tryPay has already taken the gold when it returns true. Slot 0 then
                        // swaps the hero's item id for items.star, while other slots raise the
                        // tier of the shared equipments entry, so every holder of that id sees the
                        // change.
                        if (tryPay(items)) {
                            if (selectedSlot == 0) {
                                hero.equipment[selectedSlot][0] = items.star;
                                hero.applyStats();
                            } else {
                                GameWorld.equipments[hero.equipment[selectedSlot][0]].tier++;
                            }
                        }
                        // The tooltip is reloaded and screen 37 is set whether or not the payment
                        // went through.
                        loadItemTooltip(selectedSlot);
                        GameCanvas2.changeScreen((byte) 37);
                        break;

                    case 76:
                        if (gateState == 0) {
                            hero = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
                            items = GameWorld.equipments[hero.equipment[selectedSlot][0]];
                            if (tryPay(items)) {
                                if (selectedSlot == 0) {
                                    hero.equipment[selectedSlot][0] = items.star;
                                    hero.applyStats();
                                } else {
                                    GameWorld.equipments[hero.equipment[selectedSlot][0]].tier++;
                                }
                            }
                            loadItemTooltip(selectedSlot);
                            GameCanvas2.changeScreen((byte) 37);
                        } else if (Flags.flags[22] == 1) {
                            GameCanvas.showNotice(8);
                        } else {
                            GameCanvas2.setDialogLines(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e!"});
                        }
                        break;

                    // Screen 77 upgrades an inventory item. When paid, one item of id
                    // baseItem.level is removed and one of id baseItem.star is added, both of type
                    // 1. Both grid index lists are then rebuilt so itemIds and altTileData match
                    // the changed inventory.
                    case 77:
                        short[] item = (short[]) itemList.elementAt(itemIds[itemCursor]);
                        equipItemIndex = GameWorld.itemIndex(item[1]);
                        baseItem = GameWorld.equipments[equipItemIndex];
                        if (tryPay(baseItem)) {
                            GameWorld.removeItem(1, baseItem.level, 1);
                            GameWorld.addItem(1, baseItem.star, 1, false);
                            setTileData(GameWorld.inventory, GameWorld.findItemsOfType(1, (byte) 17), false);
                            setAltTileData(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[]{17}), false);
                        }
                        loadItemInfo(itemCursor);
                        GameCanvas2.changeScreen((byte) 70);
                        break;

                    case 78:
                        if (gateState == 0) {
                            // Indexes altTileData by menuState, not by itemCursor. On success it
                            // raises the tier of that shared entry and moves to screen 36, and
                            // loadShopInfo runs whether or not payment succeeded.
                            short[] entry = (short[]) itemList.elementAt(altTileData[menuState]);
                            equipItemIndex = GameWorld.itemIndex(entry[1]);
                            baseItem = GameWorld.equipments[equipItemIndex];
                            if (tryPay(baseItem)) {
                                GameWorld.equipments[equipItemIndex].tier++;
                                GameCanvas2.changeScreen((byte) 36);
                            }
                            loadShopInfo(menuState);
                        } else if (Flags.flags[22] == 1) {
                            GameCanvas.showNotice(8);
                        } else {
                            GameCanvas2.setDialogLines(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e!"});
                        }
                        break;
                }
                // Runs after every confirm, whatever the screen or result, so the shown hero's
                // stats always match its equipment and tiers.
                GameWorld.heroes[GameWorld.partyIds[currentSlot]].applyStats();
                return;

            default:
                return;
        }
    }

    /**
     * Charges item.forgeLevel gold and sets a single dialog line for either outcome. Gold exactly
     * equal to the cost passes. For example, gold 500 and cost 300 leave 200 and return true,
     * while gold 200 is left unchanged and returns false.
     */
    private static boolean tryPay(EquipStats item) {
        if (GameWorld.gold < item.forgeLevel) {
            GameCanvas2.setDialogLines(new String[]{"\u91d1\u94b1\u4e0d\u8db3!"});
            return false;
        } else {
            GameWorld.gold -= item.forgeLevel;
            GameCanvas2.setDialogLines(new String[]{"\u5f3a\u5316\u6210\u529f!"});
            return true;
        }
    }

    /**
     * Pop-up listing stat changes for screens 73 and 74. The box is 120 px wide, centred at x 60,
     * and its height is rowCount * (fontHeight + 5) + 50. detailLines is read as pairs, so an odd
     * trailing line is ignored, and a line that is not a decimal integer throws
     * NumberFormatException.
     */
    private static void drawStatChanges(int heroId, int layer) {
        int rowCount = detailLines.length / 2;
        int boxHeight = rowCount * (GameCanvas2.fontHeight + 5) + 50;
        int boxWidth = 120;
        int boxX = Camera.cameraX + 60;
        int boxY = Camera.cameraY + (320 - boxHeight) / 2;
        SpriteRenderer.queueBackdrop(Camera.cameraX, Camera.cameraY, 240, 320, -2013265920, layer);
        SpriteRenderer.queueRectShape(boxX, boxY, boxWidth, boxHeight, true, (byte) 0, 147267, layer);
        SpriteRenderer.queueBorderedBox(9, 101, boxX, boxY, boxWidth, boxHeight, true, 8307382, layer);
        SpriteRenderer.queueImageRegion(9, 2, boxX + 60, boxY + 15, 38, 17, 50, 17, (byte) 4, (byte) 0, layer);
        SpriteRenderer.queueHealthBar(9, 65, boxX + 60, boxY + 15, 3, 2, heroId, 0, (byte) 4, (byte) 0, layer);
        SpriteRenderer.queueImageRegion(9, 16, boxX + 1, boxY + boxHeight - 1, 0, 0, 44, 17, (byte) 2, (byte) 0, layer);
        SpriteRenderer.queueImageRegion(9, 16, boxX + boxWidth - 1, boxY + boxHeight - 1, 56, 0, 44, 17, (byte) 8, (byte) 0, layer);

        for (int i = 0; i < rowCount; i++) {
            // Even entries are stat ids, which getStatName turns into a label.
            int value = Integer.parseInt(detailLines[i << 1]);
            int baseY = boxY + i * (GameCanvas2.fontHeight + 5) + 25;
            SpriteRenderer.queueShadowText(
                    EquipStats.getStatName(value),
                    boxX + 5, baseY,
                    (byte) 0, 7550478, 16777215, layer
            );

            // Only the magnitude is drawn; the sign is shown by the marker below.
            int valueNumber = Math.abs(Integer.parseInt(detailLines[(i << 1) + 1]));
            SpriteRenderer.queueDigits(
                    valueNumber,
                    9, 11,
                    boxX + boxWidth - 5, baseY + 10,
                    11, 1, (byte) 7, layer
            );

            // draw positive/negative change marker
            int[] iconFrame;
            // Only a strictly positive change uses the 8 by 8 frame. Zero and negative values both
            // use the 8 by 1 frame.
            if (Integer.parseInt(detailLines[(i << 1) + 1]) > 0) {
                iconFrame = new int[]{0, 0, 8, 8};
            } else {
                iconFrame = new int[]{0, 9, 8, 1};
            }
            // The marker sits left of the right-aligned digits at 9 px per digit. A change of -15
            // draws 15, which is 2 digits, so the marker is 18 px left of boxX + boxWidth - 5.
            SpriteRenderer.queueImageFrameInts(
                    9, 85,
                    boxX + boxWidth - 5 - ("" + valueNumber + "").length() * 9,
                    boxY + i * (GameCanvas2.fontHeight + 5) + 35,
                    iconFrame, (byte) 7, (byte) 0, layer
            );
        }
    }

    /**
     * Returns from a slot sub-screen to the slot overview, screen 37, reloading the tooltip for
     * the selected slot first.
     */
    public static void resetSelection() {
        loadItemTooltip(selectedSlot);
        GameCanvas2.changeScreen((byte) 37);
    }
}
