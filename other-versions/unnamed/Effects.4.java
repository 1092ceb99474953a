/*
 * Draws and drives a four-tab inventory and equipment screen. All of its state sits in static
 * fields. The four tabs are equipped slots with a 7x2 item grid, plus three 7x5 item grids.
 * drawScreen paints the panel from originX/originY plus the camera offset, choosing overlays by
 * GameCanvas2.screenId. The handle*Key methods take integer key codes, move the shared cursors
 * (cursorX2, menuState, itemCursor, scrollOffset) and switch screens through
 * GameCanvas2.changeScreen. Cursor moves end by reloading the detail text (loadShopInfo,
 * loadItemInfo or refreshItemDetail), and drawScreen later reads that text back through
 * detailLines.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {
    /**
     * Panel origin relative to the camera; every draw method adds Camera.offsetX/offsetY to these.
     */
    private static int originX;
    private static int originY;
    private static int frameCount2;
    private static byte[][] cacheBytes;
    private static String[] labels;
    /**
     * Index into GameWorld.partyIds used by drawQuantityDialog for the stats shown, and passed to
     * drawPopupList on screen 81.
     */
    static int currentSlot;
    private static int loadStage;
    // selected tab (0..3)
    static int cursorX2;
    // cursor over the eight equipped slots
    static int menuState;
    /**
     * Highlighted row of the action submenu. It counts rows, not option ids, and is reset to 0
     * before the submenu opens and when it closes.
     */
    private static int scrollOffset;
    static int gap;
    /**
     * Cursor in the item grid. On tab 0 a page is 14 cells (7 columns, 2 rows); on the other tabs
     * it is 35 cells (7x5). It may rest on empty cells past itemIds.length.
     */
    static int itemCursor;
    /**
     * Detail text for the current selection. Its length sizes every detail box, and the
     * equipped-slot box reads entries 0 to 2, so it needs at least three lines there.
     */
    private static String[] detailLines;
    private static int bufferX;
    private static int bufferY;
    /**
     * Records as short[]. Element [1] is resolved through GameWorld.itemIndex to an equipments or
     * items entry, and element [2] is drawn as a number in the tab 0 grid.
     */
    static Vector itemList;
    /**
     * Indices into itemList for the grid of the current tab; rebuilt by handleTabKey2 when the tab
     * changes.
     */
    static short[] itemIds;
    /**
     * Indices into itemList for the equipped slots on tab 0. The slot cursor allows 0..7, so only
     * the first eight show.
     */
    static short[] altTileData;

    /**
     * Queues the whole panel to SpriteRenderer at depth 10500 and above; later overlays (detail
     * boxes, cursors, submenus) use higher depths so they sort on top. Each tab draws its own grid
     * layout, and the screenId switch adds the detail view or popup list.
     */
    static void drawScreen() {
        int WX = originX + Camera.offsetX;
        int WY = originY + Camera.offsetY;
        drawPanel(WX, WY, 10500, 1);
        // tab headers
        if (!GameWorld.loading) {
            // Four tab headers 42 px apart. The selected one takes source row 17 of both strips,
            // the others row 0, and each label is cut at tab*26. The marker under the selected tab
            // bobs by frameCounter % 4 / 2, which gives 0,0,1,1.
            int TX = cursorX2;
            int TY = WY + 19;
            int tabX = WX - 5;
            for (int iz = 0; iz < 4; iz++) {
                if (iz == TX) {
                    SpriteRenderer.queueImageRegion(9, 2, tabX + TX * 42 + 12, TY + 10, 0, 17, 38, 17, (byte) 0, (byte) 0, 10500);
                    SpriteRenderer.queueImageRegion(9, 21, tabX + TX * 42 + 19, TY + 11, TX * 26, 13, 26, 13, (byte) 0, (byte) 0, 10500);
                    SpriteRenderer.queueImageSized(9, 75, tabX + TX * 42 + 12 - 3, TY + 10 + 15 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10500);
                } else {
                    SpriteRenderer.queueImageRegion(9, 2, tabX + iz * 42 + 12, TY + 10, 0, 0, 38, 17, (byte) 0, (byte) 0, 10500);
                    SpriteRenderer.queueImageRegion(9, 21, tabX + iz * 42 + 19, TY + 11, iz * 26, 0, 26, 13, (byte) 0, (byte) 0, 10500);
                }
            }
        }

        int TX = cursorX2;
        int TY = WY;
        // Tab 0 draws eight slot backgrounds in a 4x2 layout with a 40 px pitch; for i = 5 that is
        // column 1, row 1, so (IX+40, IY+40).
        if (TX == 0) {
            int depth = 10500;
            int maxNum = 4;
            int num = 8;
            int width = 40;
            int width2 = 40;
            int IY = TY + 61;
            int IX = WX + 12;
            for (int i = 0; i < num; i++) {
                SpriteRenderer.queueImageRegion(9, 20, (IX + i % maxNum * width), (IY + i / maxNum * width2), 76, 0, 38, 39, (byte) 0, (byte) 0, 10500);
            }
            // Filled box, outer outline, then a 1 px inset outline frame the 7x2 grid below the
            // slots.
            SpriteRenderer.queueRectShape(WX + 10, TY + 141, 158, 48, true, (byte) 0, 3871246, 10500);
            SpriteRenderer.queueRectShape(WX + 10, TY + 141, 158, 48, false, (byte) 0, 3021583, 10500);
            SpriteRenderer.queueRectShape(WX + 11, TY + 142, 156, 46, false, (byte) 0, 15914590, 10500);
            drawGrid(WX + 13, TY + 144, 20, 22, 14, 7, 10500);
            SpriteRenderer.queueImageRegion(9, 15, WX + 157, TY + 146, 6, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            // Because + binds tighter than <<, the total is (itemIds.length / 14 + 1) * 2 rows.
            // With 20 items that is 2 pages, so 4 rows, and itemCursor 9 shows at row 1.
            drawFrame(itemCursor / 7, itemIds.length / 14 + 1 << 1, WX + 157, TY + 150, 36, 10500);
        } else {
            SpriteRenderer.queueRectShape(WX + 9, TY + 65, 159, 128, true, (byte) 0, 3871246, 10500);
            SpriteRenderer.queueRectShape(WX + 9, TY + 65, 159, 128, false, (byte) 0, 3021583, 10500);
            SpriteRenderer.queueRectShape(WX + 10, TY + 66, 157, 126, false, (byte) 0, 15914590, 10500);
            drawGrid(WX + 13, TY + 71, 20, 24, 35, 7, 10500);
            // Other tabs measure the scrollbar in whole 35-cell pages; 40 items give 40/35+1 = 2
            // pages, and cursor 37 is on page 1.
            drawFrame(itemCursor / 35, itemIds.length / 35 + 1, WX + 158, TY + 67, 117, 10500);
        }

        if (cursorX2 == 0) {
            int MY = WY + 64;
            int MX = WX + 14;

            // equipped slots
            for (int i = 0; i < altTileData.length; i++) {
                if (i < altTileData.length) {
                    // Each slot resolves through itemList and itemIndex to an EquipStats entry.
                    short equipType = altTileData[i];
                    short[] itemInfo = (short[]) itemList.elementAt(equipType);
                    short equipIndex = GameWorld.itemIndex(itemInfo[1]);
                    EquipStats EQ;
                    byte frameI;
                    // Frame comes from ConfigData.entryTable at itemId + tier when that index
                    // exists, otherwise from baseFrame.
                    if ((EQ = GameWorld.equipments[equipIndex]).itemId + EQ.tier < ConfigData.entryTable.length) {
                        frameI = ConfigData.entryTable[EQ.itemId + EQ.tier].frameIndex;
                    } else {
                        frameI = (byte) EQ.baseFrame;
                    }
                    // Black fill at depth 10510 sits between the panel (10500) and the icon and
                    // border (10550).
                    SpriteRenderer.queueRectShape(MX + i % 4 * 40 - 1, MY + i / 4 * 40 - 1, 34, 35, true, (byte) 0, 0, 10510);
                    // The icon sheet holds 33x33 cells four per row, so frameI 6 is cut from (66,
                    // 33).
                    SpriteRenderer.queueImageRegion(9, 80, MX + i % 4 * 40, MY + i / 4 * 40, frameI % 4 * 33, frameI / 4 * 33, 33, 33, (byte) 0, (byte) 0, 10550);
                    SpriteRenderer.queueRectShape(MX + i % 4 * 40 - 2, MY + i / 4 * 40 - 2, 35, 36, false, (byte) 0, EQ.getColor(), 10550);
                }
            }
            // cursor and detail box for the selected slot
            if (cursorX2 == 0 && GameCanvas2.screenId == 36) {
                // menuState % 8 / 4 gives the slot row, so the marker follows the 4x2 layout.
                SpriteRenderer.queueImageSized(9, 75, MX + menuState % 4 * 40 - 6, MY + menuState % 8 / 4 * 40 + 27 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 11000);
                if (menuState < altTileData.length) {
                    short[] itemInfo = (short[]) itemList.elementAt(altTileData[menuState]);
                    EquipStats equip = GameWorld.equipments[GameWorld.itemIndex(itemInfo[1])];
                    // Box opens 36 px below the selected slot row, spanning the panel width from
                    // its left edge.
                    int boxY = MY + menuState / 4 * 40 + 36;
                    int depth = 11000;
                    int boxX = Camera.offsetX + originX;
                    // Text is queued only when queuePanelBox returns true.
                    if (SpriteRenderer.queuePanelBox(9, 101, boxX, boxY, 176, 75, -872415232, 14004572, 5, 11000)) {
                        int length = detailLines.length;
                        // spread the lines evenly over the box height
                        int lineStep = (75 - GameCanvas2.fontHeight * length) / (length + 1) + GameCanvas2.fontHeight;
                        // Example: fontHeight 16 and three lines give (75-48)/4 + 16 = 22, so
                        // lines sit at 22, 44 and 66.
                        SpriteRenderer.queueString(detailLines[0], boxX + 88, boxY + lineStep, (byte) 5, equip.getColor(), 11000);
                        SpriteRenderer.queueString(detailLines[1], boxX + 10, boxY + lineStep * 2, (byte) 2, 16750848, 11000);
                        // The third line is wrapped to 156 px and starts one font height above its
                        // step position.
                        drawWrappedText(detailLines[2], boxX + 10, boxY + lineStep * 3 - GameCanvas2.fontHeight, 156, 16776960, 11000);
                    }
                }
            }
            MY = WY + 148;
            MX = WX + 17;
            int startRow;
            // Page of the 7x2 grid. For itemCursor 17 it is page 1, so cells 14..27 are drawn and
            // the loop stops early at the end of itemIds; cell 17 lands in column 3, row 0.
            startRow = itemCursor / 14;

            int i = startRow * 14;
            while (i < startRow * 14 + 14 && i < itemIds.length) {
                short equipType = itemIds[i];
                short[] itemInfo = (short[]) itemList.elementAt(equipType);
                short equipIndex = GameWorld.itemIndex(itemInfo[1]);
                byte iconFrame = GameWorld.equipments[equipIndex].iconFrame;
                drawIcon(MX + i % 7 * 20 - 2, MY + i % 14 / 7 * 22 - 2, 10550, iconFrame);
                // Count from record element [2], drawn at the cell's lower right.
                SpriteRenderer.queueDigits(itemInfo[2], 9, 11, MX + i % 7 * 20 + 15, MY + i % 14 / 7 * 22 + 15, 11, 1, (byte) 8, 10550);
                SpriteRenderer.queueRectShape(MX + i % 7 * 20 - 3, MY + i % 14 / 7 * 22 - 3, 17, 17, false, (byte) 0, GameWorld.equipments[equipIndex].getColor(), 10550);
                i++;
            }

            // Screen 70 is the grid focus entered from the slots by handleSlotKey2.
            if (GameCanvas2.screenId == 70) {
                SpriteRenderer.queueImageSized(9, 75, MX + itemCursor % 7 * 20 - 6, MY + itemCursor % 14 / 7 * 22 + 8 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 11000);
                if (itemCursor < itemIds.length) {
                    short equipType = itemIds[itemCursor];
                    short[] itemInfo = (short[]) itemList.elementAt(equipType);
                    short equipIndex = GameWorld.itemIndex(itemInfo[1]);
                    EquipStats equip = GameWorld.equipments[equipIndex];
                    // Box height is lines times fontHeight plus 30; with 3 lines of 16 that is 78.
                    // It is then centred 93 px above the cell row.
                    int dialogHeight = detailLines.length * GameCanvas2.fontHeight + 30;
                    drawItemInfo(equip, MY + itemCursor % 14 / 7 * 22 - 93 - dialogHeight / 2, dialogHeight, 11000);
                }
            }
        }

        // Tab 1 uses a 7x5 grid with a 24 px row pitch. Screen 32 hides the cursor and detail, as
        // it is where the handlers return on key -22.
        if (cursorX2 == 1) {
            int MY2 = WY + 78;
            int MX = WX + 16;
            int startRow = itemCursor / 35;
            MY2 -= 4;
            for (int i = startRow * 35; i < startRow * 35 + 35; i++) {
                if (GameCanvas2.screenId != 32) {
                    SpriteRenderer.queueImageSized(9, 75, MX - 4 + itemCursor % 7 * 20, MY2 + 8 + itemCursor % 35 / 7 * 24 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10580);
                }
                if (i < itemIds.length) {
                    short equipType = itemIds[i];
                    short[] itemInfo = (short[]) itemList.elementAt(equipType);
                    // The record resolves to itemIndex, and that index is resolved again to
                    // linkedIndex. The icon comes from items[itemIndex], while the number and the
                    // detail box use linkedIndex.
                    short itemIndex = GameWorld.itemIndex(itemInfo[1]);
                    short linkedIndex = GameWorld.itemIndex(itemIndex);
                    byte kind = GameWorld.itemKindAt(itemIndex);
                    short itemFrame = GameWorld.itemFrameOf(kind, linkedIndex);
                    byte iconFrame = GameWorld.items[itemIndex].iconFrame;
                    drawIcon(MX + i % 7 * 20 - 1, MY2 + i % 35 / 7 * 24 - 1, 10500, iconFrame);
                    SpriteRenderer.queueDigits(itemFrame, 9, 11, MX + i % 7 * 20 + 16, MY2 + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);

                    if (i == itemCursor && GameCanvas2.screenId != 32) {
                        int y = detailLines.length * GameCanvas2.fontHeight + 30;
                        // first two rows show the info below, the rest above
                        if (i < 14) {
                            drawItemInfo(GameWorld.items[linkedIndex], MY2 + i % 35 / 7 * 24 + 20, y, 10590);
                        } else {
                            drawItemInfo(GameWorld.items[linkedIndex], MY2 + i % 35 / 7 * 24 - y, y, 10590);
                        }
                    }
                }
            }
        }

        // Tab 2 matches tab 1 but sits 4 px higher, and the detail box always opens below the
        // cell.
        if (cursorX2 == 2) {
            int MY2 = WY + 74;
            int MX = WX + 16;
            int startRow = itemCursor / 35;

            int i = startRow * 35;
            while (i < startRow * 35 + 35) {
                if (GameCanvas2.screenId != 32) {
                    SpriteRenderer.queueImageSized(9, 75, MX - 4 + itemCursor % 7 * 20, MY2 + 8 + itemCursor % 35 / 7 * 24 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10580);
                }
                if (i < itemIds.length) {
                    short equipType = itemIds[i];
                    short[] itemInfo = (short[]) itemList.elementAt(equipType);
                    short itemIndex = GameWorld.itemIndex(itemInfo[1]);
                    short linkedIndex = GameWorld.itemIndex(itemIndex);
                    byte kind = GameWorld.itemKindAt(itemIndex);
                    short itemFrame = GameWorld.itemFrameOf(kind, linkedIndex);
                    byte iconFrame = GameWorld.items[itemIndex].iconFrame;
                    drawIcon(MX + i % 7 * 20 - 1, MY2 + i % 35 / 7 * 24 - 1, 10500, iconFrame);
                    SpriteRenderer.queueDigits(itemFrame, 9, 11, MX + i % 7 * 20 + 16, MY2 + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);

                    if (i == itemCursor && GameCanvas2.screenId != 32) {
                        int y = detailLines.length * GameCanvas2.fontHeight + 30;
                        drawItemInfo(GameWorld.items[linkedIndex], MY2 + i % 35 / 7 * 24 + 20, y, 10590);
                    }
                }
                i++;
            }
        }

        // Tab 3 matches tab 2, with its base moved from WY+79 to WY+74.
        if (cursorX2 == 3) {
            int MY2 = WY + 79;
            int MX = WX + 16;
            int startRow = itemCursor / 35;
            MY2 -= 5;
            for (int i = startRow * 35; i < startRow * 35 + 35; i++) {
                if (GameCanvas2.screenId != 32) {
                    SpriteRenderer.queueImageSized(9, 75, MX - 4 + itemCursor % 7 * 20, MY2 + 8 + itemCursor % 35 / 7 * 24 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10580);
                }
                if (i < itemIds.length) {
                    short equipType = itemIds[i];
                    short[] itemInfo = (short[]) itemList.elementAt(equipType);
                    short itemIndex = GameWorld.itemIndex(itemInfo[1]);
                    short linkedIndex = GameWorld.itemIndex(itemIndex);
                    byte kind = GameWorld.itemKindAt(itemIndex);
                    short itemFrame = GameWorld.itemFrameOf(kind, linkedIndex);
                    byte iconFrame = GameWorld.items[itemIndex].iconFrame;
                    drawIcon(MX + i % 7 * 20 - 1, MY2 + i % 35 / 7 * 24 - 1, 10500, iconFrame);
                    SpriteRenderer.queueDigits(itemFrame, 9, 11, MX + i % 7 * 20 + 16, MY2 + 14 + i % 35 / 7 * 24, 10, 1, (byte) 8, 10500);

                    if (i == itemCursor && GameCanvas2.screenId != 32) {
                        int y = detailLines.length * GameCanvas2.fontHeight + 30;
                        drawItemInfo(GameWorld.items[linkedIndex], MY2 + i % 35 / 7 * 24 + 20, y, 10590);
                    }
                }
            }
        }

        // Screens 77 and 78 show equipment detail, and 81 a popup list for currentSlot.
        switch (GameCanvas2.screenId) {
            case 78:
            case 77:
                EquipStats equip;
                short equipType;

                boolean isFromItemList;
                // A previous screen of 63 means the grid submenu, so the record comes from itemIds
                // at itemCursor; otherwise it comes from the equipped slot at menuState.
                if (isFromItemList = (GameCanvas2.previousScreenId == 63)) {
                    equipType = itemIds[itemCursor];
                } else {
                    equipType = altTileData[menuState];
                }
                short[] itemInfo = (short[]) itemList.elementAt(equipType);
                short equipIndex = GameWorld.itemIndex(itemInfo[1]);
                drawEquipDetail(equip = GameWorld.equipments[equipIndex], 10600);
                break;

            case 81:
                drawPopupList(currentSlot, 10800);
                break;
        }
        drawTitleBar(WX + 51, WY + 199, 10500);
        // Drawn last, after every grid and overlay.
        drawPageArrows(-1, -1);
    }

    /**
     * Moves the slot cursor over the 4x2 equipped slots. Key -4 steps forward and -3 back, both
     * wrapping between 0 and 7. Key -2 goes down a row and -1 up a row, and -21/-5 opens the
     * submenu. Detail is reloaded for the new slot after each key that does not return early.
     */
    static void handleSlotKey2(int key) {
        switch (key) {
            case -22:
                menuState = 0;
                GameCanvas2.changeScreen((byte) 32);
                break;

            case -21:
            case -5:
                // Empty slots (index past altTileData.length) cannot open the submenu.
                if (menuState >= altTileData.length) {
                    return;
                }
                scrollOffset = 0;
                GameCanvas2.changeScreen((byte) 79);
                break;

            case -4:
                menuState = (menuState == 7) ? 0 : ++menuState;
                break;

            case -3:
                menuState = (menuState == 0) ? 7 : --menuState;
                break;

            case -2:
                // moving down from the bottom slot row enters the item grid
                if (menuState > 3 && menuState < 8) {
                    loadItemInfo(itemCursor = (menuState % 4 << 1));
                    GameCanvas2.changeScreen((byte) 70);
                    return;
                }
                // Top row slots 0..3 move to 4..7.
                menuState += 4;
                break;

            case -1:
                // Top row stays put instead of wrapping.
                menuState = (menuState > 3 ? menuState - 4 : menuState);
                break;
        }
        loadShopInfo(menuState);
    }

    /**
     * Moves the cursor over the tab 0 grid, which has num pages of 14 cells. With 20 items num is
     * 2, so the cursor covers 0..27 and may rest on empty cells. A length that is an exact
     * multiple of 14 still adds one more page.
     */
    static void handleGridKey2(int key) {
        int num = itemIds.length / 14 + 1;
        switch (key) {
            case -22:
                itemCursor = 0;
                menuState = 0;
                GameCanvas2.changeScreen((byte) 32);
                break;
            case -21:
            case -5:
                scrollOffset = 0;
                // Only an occupied cell opens the submenu on screen 63.
                if (itemCursor < itemIds.length) {
                    GameCanvas2.changeScreen((byte) 63);
                }
                break;
            case -4:
                itemCursor = (itemCursor == num * 14 - 1) ? 0 : ++itemCursor;
                break;
            case -3:
                itemCursor = (itemCursor == 0) ? (num * 14 - 1) : --itemCursor;
                break;
            case -2:
                // Within the last 7 cells of the grid, moving down wraps to the same column in row
                // 0; for example 24 of 28 goes to 3.
                itemCursor = (num * 14 - 1 - itemCursor < 7) ? itemCursor % 7 : (itemCursor + 7);
                break;
            case -1:
                // moving up from the top grid row returns to the equipped slots
                if (itemCursor >= 0 && itemCursor <= 6) {
                    menuState = itemCursor / 2 + 4;
                    loadShopInfo(menuState);
                    GameCanvas2.changeScreen((byte) 36);
                    return;
                }
                itemCursor = (itemCursor < 7) ? (itemCursor + 7 * (num * 2 - 1)) : (itemCursor - 7);
                break;
        }

        loadItemInfo(itemCursor);
    }

    /**
     * Tab bar keys. -22 leaves to screen 3 with no tab selected. -21/-5 opens the focused screen
     * for the current tab. -3/-4 cycle through the four tabs with wrap and rebuild the lists for
     * the new tab.
     */
    static void handleTabKey2(int key) {
        switch (key) {
            case -22:
                cursorX2 = -1;
                GameCanvas2.changeScreen((byte) 3);
                break;

            case -21:
            case -5:
                // Tab 0 opens on the slots (screen 36); tabs 1 to 3 open their 35-cell grids on
                // screens 60, 83 and 84.
                if (cursorX2 == 0) {
                    loadShopInfo(menuState);
                    GameCanvas2.changeScreen((byte) 36);
                    return;
                }

                if (cursorX2 == 1) {
                    refreshItemDetail();
                    GameCanvas2.changeScreen((byte) 60);
                    return;
                }

                if (cursorX2 == 2) {
                    refreshItemDetail();
                    GameCanvas2.changeScreen((byte) 83);
                    return;
                }

                if (cursorX2 == 3) {
                    refreshItemDetail();
                    GameCanvas2.changeScreen((byte) 84);
                    return;
                }
                break;

            case -3:
            case -4:
                if (key == -3) {
                    cursorX2 = (cursorX2 == 0) ? 3 : --cursorX2;
                } else {
                    cursorX2 = (cursorX2 == 3) ? 0 : ++cursorX2;
                }

                // Tab 0 fills the grid with kind 17 entries and the slots from findSkillsOfKinds
                // with kind 17. The other tabs only refill itemIds, from the ItemKinds arrays.
                switch (cursorX2) {
                    case 0:
                        setTileData(GameWorld.inventory, GameWorld.itemsByKind(1, (byte) 17), true);
                        setAltTileData(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[]{17}), true);
                        return;

                    case 1:
                        setTileData(GameWorld.inventory, GameWorld.findItemsByKindsIn(0, ItemKinds.compatibleSlots), true);
                        return;

                    case 2:
                        setTileData(GameWorld.inventory, GameWorld.findItemsByKindsIn(0, ItemKinds.bagSlots), true);

                        for (int i = 0; i < itemIds.length; i++) {
                            itemList.elementAt(itemIds[i]);
                        }

                        return;

                    case 3:
                        setTileData(GameWorld.inventory, GameWorld.findItemsByKindsIn(0, ItemKinds.tradeTypes), true);
                        break;
                }
                return;
        }
    }

    /**
     * Pages of 35 cells, one more than itemIds.length / 35, with wrap in both axes: on one page
     * down from 30 goes to 2, up from 3 goes to 31. Confirm opens screen 61 only on an occupied cell, and the detail is refreshed
     * after every key.
     */
    static void handleListKey3(int key) {
        int num = itemIds.length / 35 + 1;
        switch (key) {
            case -22:
                itemCursor = 0;
                GameCanvas2.changeScreen((byte) 32);
                break;

            case -21:
            case -5:
                if (itemCursor < itemIds.length) {
                    GameCanvas2.changeScreen((byte) 61);
                }
                break;

            case -4:
                itemCursor = (itemCursor == num * 35 - 1) ? 0 : ++itemCursor;
                break;

            case -3:
                itemCursor = (itemCursor == 0) ? (num * 35 - 1) : --itemCursor;
                break;

            case -2:
                itemCursor = (num * 35 - 1 - itemCursor < 7) ? itemCursor % 7 : (itemCursor + 7);
                break;

            case -1:
                itemCursor = (itemCursor < 7) ? (itemCursor + 7 * (num * 5 - 1)) : (itemCursor - 7);
                break;
        }

        refreshItemDetail();
    }

    /**
     * Same movement and confirm rule as handleListKey3.
     */
    static void handleListSelectKey(int key) {
        int num = itemIds.length / 35 + 1;
        switch (key) {
            case -22:
                itemCursor = 0;
                GameCanvas2.changeScreen((byte) 32);
                break;

            case -21:
            case -5:
                if (itemCursor < itemIds.length) {
                    itemList.elementAt(itemIds[itemCursor]);
                    GameCanvas2.changeScreen((byte) 61);
                }
                break;

            case -4:
                itemCursor = (itemCursor == num * 35 - 1) ? 0 : ++itemCursor;
                break;

            case -3:
                itemCursor = (itemCursor == 0) ? (num * 35 - 1) : --itemCursor;
                break;

            case -2:
                itemCursor = (num * 35 - 1 - itemCursor < 7) ? itemCursor % 7 : (itemCursor + 7);
                break;

            case -1:
                itemCursor = (itemCursor < 7) ? (itemCursor + 7 * (num * 5 - 1)) : (itemCursor - 7);
                break;
        }

        refreshItemDetail();
    }

    /**
     * Same movement but no confirm key, so it only browses and refreshes the detail.
     */
    static void handleNavKey(int key) {
        int num = itemIds.length / 35 + 1;
        switch (key) {
            case -22:
                itemCursor = 0;
                GameCanvas2.changeScreen((byte) 32);
                break;

            case -4:
                itemCursor = (itemCursor == num * 35 - 1) ? 0 : ++itemCursor;
                break;

            case -3:
                itemCursor = (itemCursor == 0) ? (num * 35 - 1) : --itemCursor;
                break;

            case -2:
                itemCursor = (num * 35 - 1 - itemCursor < 7) ? itemCursor % 7 : (itemCursor + 7);
                break;

            case -1:
                itemCursor = (itemCursor < 7) ? (itemCursor + 7 * (num * 5 - 1)) : (itemCursor - 7);
                break;
        }

        refreshItemDetail();
    }

    /**
     * Draws the action submenu for the record chosen by the current screen: 79 for a slot, 63 for
     * a grid cell. The option list must match handleSubMenuKey so that scrollOffset selects the
     * same action in both.
     */
    public static void drawSubMenu() {
        int MX = originX + Camera.offsetX;
        int MY = originY + Camera.offsetY;
        short[] ITEMS2 = null;

        switch (GameCanvas2.screenId) {
            case 79:
                ITEMS2 = (short[]) itemList.elementAt(altTileData[menuState]);
                break;

            case 63:
                ITEMS2 = (short[]) itemList.elementAt(itemIds[itemCursor]);
                break;
        }

        short equipIndex = GameWorld.itemIndex(ITEMS2[1]);
        EquipStats EQ = GameWorld.equipments[equipIndex];

        // options without the middle entry when it does not apply
        int[] options = {0, 1, 2};
        // Option 1 is left out when star is at most 0 or tier is 2, which leaves two rows.
        if (EQ.star <= 0 || EQ.tier == 2) {
            options = new int[]{0, 2};
        }

        // Box height is 17 px per option: 51 with three options, 34 with two.
        SpriteRenderer.queueOutlinedRect(MX + 69, MY + 92, 38, 17 * options.length, 3410689, 10995554, 10700);

        if (GameCanvas2.screenId == 34) {
            return;
        }

        int depth = 10700;
        int[] o = options;
        int WY = MY + 72 + 22;
        int WX = MX + 52 + 17;
        for (int h = 0; h < o.length; h++) {
            if (scrollOffset == h) {
                SpriteRenderer.queueFramedBox(9, 33, WX + 2, WY + 1 + (h << 4), 35, 14, true, 10700);
                // Labels are cut at o[h]*25 + 24, so they follow the option id rather than the
                // row. When option 1 is dropped, row 1 still shows label 2. Rows are 16 px apart
                // (h << 4).
                SpriteRenderer.queueImageRegion(9, 22, WX + 7, WY + 1 + (h << 4), o[h] * 25 + 24, 0, 25, 14, (byte) 0, (byte) 0, 10700);
            } else {
                SpriteRenderer.queueImageRegion(9, 22, WX + 7, WY + 3 + (h << 4), o[h] * 25 + 24, 14, 25, 11, (byte) 0, (byte) 0, 10700);
            }
        }
    }

    /**
     * Handles the submenu keys for a grid record on screen 63 or an equipped slot otherwise,
     * rebuilding the same option list as drawSubMenu. -2/-1 wrap the highlight within that list,
     * and -22 returns to the previous screen.
     */
    static void handleSubMenuKey(int key) {
        short equipType;
        short[] itemInfo;
        EquipStats EQ;
        boolean isFromItemList = GameCanvas2.screenId == 63;
        short[] list = isFromItemList ? itemIds : altTileData;
        int cur = isFromItemList ? itemCursor : menuState;

        equipType = list[cur];
        itemInfo = (short[]) itemList.elementAt(equipType);
        short equipIndex = GameWorld.itemIndex(itemInfo[1]);
        EQ = GameWorld.equipments[equipIndex];

        int[] options = {0, 1, 2};
        if (EQ.star <= 0 || EQ.tier == 2) {
            options = new int[]{0, 2};
        }

        int len = options.length;
        switch (key) {
            case -22:
                scrollOffset = 0;
                GameCanvas2.changeScreen(GameCanvas2.previousScreenId);
                break;

            case -21:
            case -5:
                // The option id, not the row, picks the action. Option 0 opens screen 96 from
                // either source. Option 1 fills the equipment detail and opens 77 for a grid item,
                // or enables the fade and opens 80 for a slot. Option 2 opens 58 for a grid item,
                // while for a slot it only shows a one-line dialog and stays on the submenu.
                switch (options[scrollOffset]) {
                    case 0:
                        GameCanvas2.changeScreen((byte) 96);
                        return;

                    case 1:
                        if (isFromItemList) {
                            buildEquipDetail(EQ);
                            GameCanvas2.changeScreen((byte) 77);
                            return;
                        }
                        SpriteRenderer.setFadeActive(true);
                        GameCanvas2.changeScreen((byte) 80);
                        return;

                    case 2:
                        if (isFromItemList) {
                            setupItem(itemIds[itemCursor]);
                            GameCanvas2.changeScreen((byte) 58);
                            return;
                        }
                        GameCanvas2.setDialogLines(new String[]{"不能出售"});
                        break;
                }
                return;

            case -2:
                scrollOffset = scrollOffset == len - 1 ? 0 : ++scrollOffset;
                return;

            case -1:
                scrollOffset = scrollOffset == 0 ? len - 1 : --scrollOffset;
                return;
        }
    }

    /**
     * Draws the party list with the key row highlighted, then HP and MP bars and values for the
     * member at currentSlot. One member uses two copies of the same image region, the second drawn
     * 28 px right with its last flag set to 1. Two or three members use a frame 80 or 100 px tall.
     */
    static void drawQuantityDialog(int key) {
        int MX = Camera.offsetX + originX + 21;
        int MY = Camera.offsetY + originY + 18;
        if (GameWorld.partyIds.length == 1) {
            SpriteRenderer.queueImageRegion(7, 41, MX + 30, MY + 40, 0, 0, 50, 60, (byte) 0, (byte) 0, 11000);
            SpriteRenderer.queueImageRegion(7, 41, MX + 58, MY + 40, 0, 0, 50, 60, (byte) 0, (byte) 1, 11000);
        } else if (GameWorld.partyIds.length == 2) {
            drawSlotFrame(MX + 30, MY + 40, 77, 80, 11000);
        } else {
            drawSlotFrame(MX + 30, MY + 40, 77, 100, 11000);
        }
        for (int i = 0; i < GameWorld.partyIds.length; i++) {
            if (i == key) {
                // Rows are 20 px apart, so the row for key 2 starts at MY+85.
                SpriteRenderer.queueImageRegion(9, 2, MX + 44, MY + 45 + key * 20, 38, 17, 50, 17, (byte) 0, (byte) 0, 11000);
                SpriteRenderer.queueImageRegion(9, 65, MX + 49, MY + 46 + key * 20, GameWorld.partyIds[currentSlot] * 44, 0, 44, 13, (byte) 0, (byte) 0, 11000);
            } else {
                SpriteRenderer.queueImageRegion(9, 2, MX + 44, MY + 45 + i * 20, 38, 0, 50, 17, (byte) 0, (byte) 0, 11000);
                SpriteRenderer.queueImageRegion(9, 65, MX + 49, MY + 46 + i * 20, i * 44, 13, 44, 13, (byte) 0, (byte) 0, 11000);
            }
        }
        // Stats move down 21 px per extra member; with three members baseY equals MY, so the HP
        // bar sits at MY+113.
        int baseY = MY - 42 + (GameWorld.partyIds.length - 1) * 21;
        short ORG = GameWorld.partyIds[currentSlot];
        int depth = 11000;
        int py = baseY;
        int px = MX;
        // hp and mp bars with their values
        SpriteRenderer.queueImageRegion(9, 6, px + 33, py + 105, 0, 0, 13, 26, (byte) 0, (byte) 0, 11000);
        SpriteRenderer.queueImageRegion(9, 51, px + 47, py + 113, 0, 6, 57, 4, (byte) 0, (byte) 0, 11000);
        // Bar width is hp*54/maxHp, so maxHp must be non-zero. For example, 30 of 120 gives 13 px.
        SpriteRenderer.queueImageRegion(9, 51, px + 48, py + 114, 0, 0, GameWorld.heroes[ORG].hp * 54 / GameWorld.heroes[ORG].maxHp, 2, (byte) 0, (byte) 0, 11000);
        SpriteRenderer.queueDigits(GameWorld.heroes[ORG].hp, 9, 11, px + 67, py + 114, 10, 0, (byte) 8, 11000);
        SpriteRenderer.queueImageRegion(9, 11, px + 73, py + 114, 61, 0, 4, 7, (byte) 8, (byte) 0, 11000);
        SpriteRenderer.queueDigits(GameWorld.heroes[ORG].maxHp, 9, 11, px + 78, py + 114, 10, 0, (byte) 2, 11000);
        SpriteRenderer.queueImageRegion(9, 51, px + 47, py + 126, 0, 6, 57, 4, (byte) 0, (byte) 0, 11000);
        // MP bar uses the same 54 px scale against maxMp, cut from source row 2 of the same strip.
        SpriteRenderer.queueImageRegion(9, 51, px + 48, py + 127, 0, 2, GameWorld.heroes[ORG].mp * 54 / GameWorld.heroes[ORG].maxMp, 2, (byte) 0, (byte) 0, 11000);
        SpriteRenderer.queueDigits(GameWorld.heroes[ORG].mp, 9, 11, px + 67, py + 127, 10, 0, (byte) 8, 11000);
        SpriteRenderer.queueImageRegion(9, 11, px + 73, py + 127, 61, 0, 4, 7, (byte) 8, (byte) 0, 11000);
        SpriteRenderer.queueDigits(GameWorld.heroes[ORG].maxMp, 9, 11, px + 78, py + 127, 10, 0, (byte) 2, 11000);
    }
}
