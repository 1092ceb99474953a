/*
 * Draws and drives a four-tab inventory screen whose selected tab, cursors and item index arrays
 * live in static fields shared by the draw code and the key handlers. drawScreen reads
 * GameState.state to decide which grid shows a cursor and which popup to overlay: details, the
 * action menu or a choice list. Each handle*Input method moves one cursor and may change the
 * GameState state. It then refreshes the text in detailLines through describeItem, buildItemText
 * or showItemInfo, and the next draw reads that text. Grid cells hold positions into cellList,
 * whose short[] entries carry an item code at index 1 that ItemTable.lookup resolves.
 */
import java.util.Vector;

// Inventory menu screen: tab bar, item grids, the action menu and their key handling.
public final class MenuScreen {
    /**
     * Panel position relative to Viewport.originX/originY; drawScreen and drawItemDetails add
     * these to the viewport origin before laying anything out.
     */
    private static int offsetX = 85, offsetY = 41;
    private static int menuIndex = 0;
    private static int defaultState = 1;
    private static byte[][] tileData;
    private static String[] labelTexts;
    /**
     * Horizontal position passed to drawListDialog while state 81 is active.
     */
    static int anchorX;
    static int lastAction2;// selected tab
    static int focusIndex;// cursor in the upper slot grid
    private static int pageOffset;// cursor in the action menu
    static int cursor2;
    static int selectedIndex;// cursor in the item grid
    /**
     * Text lines filled by the describe and build methods: index 0 is the title drawn in the item
     * colour, index 1 the next line, and index 2 is scrolled by drawMarquee. The array length
     * sizes tooltip spacing and dialog height.
     */
    private static String[] detailLines;
    private static int lastItem;
    private static int cursorIndex;
    /**
     * Entries are short[] records: index 1 holds the item code passed to ItemTable.lookup, and
     * index 2 is the number drawn in the tab 0 lower grid. itemIds and cellsB hold positions into
     * this vector, not item codes.
     */
    static Vector cellList;
    /**
     * Positions into cellList for the paged grid that selectedIndex walks; its length bounds which
     * cells are drawn and which can be confirmed.
     */
    static short[] itemIds;
    /**
     * Positions into cellList for the eight upper slots of tab 0 that focusIndex walks; slots at
     * or beyond its length are drawn empty and cannot be confirmed.
     */
    static short[] cellsB;

    /**
     * Paints the whole screen each frame in a fixed order: panel frame, tab bar, the selected
     * tab's background and grids, any state-specific popup, then the money bar and arrows. The
     * local offsetX/offsetY shadow the static fields and already include the viewport origin.
     */
    static void drawScreen() {
        int offsetX = Viewport.originX + MenuScreen.offsetX, offsetY = Viewport.originY + MenuScreen.offsetY;
        MenuScreen.drawSubMenuPanel(offsetX, offsetY, 1);
        if (!ItemTable.tabsHidden) {
            // Each tab is 38 px wide and starts one pixel left of offsetX, so tab 2 starts at
            // offsetX + 75. The selected tab uses source row y 17 of the strip and gets a bouncing
            // marker; the others use row 0.
            for (int k = 0; k < 4; k++) { // tab bar
                if (k == lastAction2)//selected
                {
                    CanvasUtil.drawImageRegion(9, 2, offsetX - 13 + 12 + k * 38, offsetY + 10, 0, 17, 38, 17, (byte) 0, (byte) 0, 10500);
                    CanvasUtil.drawImageRegion(9, 21, offsetX - 13 + 7 + 12 + k * 38, offsetY + 10 + 1, k * 26, 13, 26, 13,
                            (byte) 0, (byte) 0, 10500);
                    // (frameCount % 4) / 2 yields 0, 0, 1, 1, so the marker bobs one pixel every
                    // two frames; the other cursors reuse this.
                    CanvasUtil.drawImage(9, 75, offsetX - 13 + 12 + k * 38 - 3,
                            offsetY + 10 + 15 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0, 10501);
                } else// not selected
                {
                    CanvasUtil.drawImageRegion(9, 2, offsetX - 13 + 12 + k * 38, offsetY + 10,
                            0, 0, 38, 17,
                            (byte) 0, (byte) 0, 10500);
                    CanvasUtil.drawImageRegion(9, 21, offsetX - 13 + 7 + 12 + k * 38, offsetY + 10 + 1, k * 26, 0, 26,
                            13, (byte) 0, (byte) 0, 10500);
                }
            }
        }
        //panel backgrounds
        if (lastAction2 == 0) {
            // Eight 37 px cell backgrounds in two rows of four sit behind the upper slots; for
            // example, k = 5 lands at column 1, row 1.
            for (int k = 0; k < 8; k++) {
                CanvasUtil.drawImageRegion(9, 20, offsetX + 2 + k % 4 * 37, offsetY + 31 + k / 4 * 37, 76, 0, 38, 39,
                        (byte) 0, (byte) 0, 10500);
            }
            // A filled box plus two outlines frame the lower grid area at offsetY + 107.
            CanvasUtil.drawRect(offsetX + 2, offsetY + 107, 144, 48, true, (byte) 0, 3871246, 10500);
            CanvasUtil.drawRect(offsetX + 2, offsetY + 107, 144, 48, false, (byte) 0, 3021583, 10500);
            CanvasUtil.drawRect(offsetX + 3, offsetY + 108, 142, 46, false, (byte) 0, 15914590, 10500);

            MenuScreen.drawTileGrid(offsetX + 5, offsetY + 110, 20, 22, 14, 7, 10500);
        } else {
            CanvasUtil.drawRect(offsetX + 2, offsetY + 30, 144, 118, true, (byte) 0, 3871246, 10500);
            CanvasUtil.drawRect(offsetX + 2, offsetY + 30, 144, 118, false, (byte) 0, 3021583, 10500);
            CanvasUtil.drawRect(offsetX + 3, offsetY + 30, 142, 119, false, (byte) 0, 15914590, 10500);
            MenuScreen.drawTileGrid(offsetX + 3 + 2, offsetY + 31, 20, 24, 35, 7, 10500);
        }
        //first tab
        if (lastAction2 == 0) {
            int slotY = offsetY + 30;
            int slotX = offsetX + 4;
            //upper slots
            for (int k = 0; k < MenuScreen.cellsB.length; k++) {
                if (k >= cellsB.length) {
                    break;
                }
                short[] d = (short[]) cellList.elementAt(cellsB[k]);
                Item d_ = ItemTable.items[ItemTable.lookup(d[1])];
                // The icon frame comes from IconTable when iconBase + grade is inside that table,
                // otherwise from the item's own fallbackIcon.
                byte icon = d_.iconBase + d_.grade < IconTable.icons.length ?
                        IconTable.icons[d_.iconBase + d_.grade].frame : (byte) d_.fallbackIcon;
                CanvasUtil.drawRect(slotX + k % 4 * 36, slotY + 3 + k / 4 * 36, 33, 33, true, (byte) 0, 0, 10510);
                // Icons sit in a sheet four to a row at 30 px, so frame 6 is read from (60, 30).
                CanvasUtil.drawImageRegion(9, 80, slotX + 1 + k % 4 * 36, slotY + 4 + k / 4 * 36, icon % 4 * 30, icon / 4 * 30,
                        30, 30, (byte) 0, (byte) 0, 10550);
                CanvasUtil.drawRect(slotX + k % 4 * 36 - 1, slotY + 4 + k / 4 * 36 - 2, 34, 34, false, (byte) 0, d_.getColor(), 10550);
            }
            // The slot cursor and tooltip appear only while the upper slots have focus (state 36).
            if (MenuScreen.lastAction2 == 0 && GameState.state == 36) {
                // focusIndex % 8 / 4 gives the row: 0 for slots 0-3 and 1 for slots 4-7.
                CanvasUtil.drawImageRegion(9, 75, slotX + focusIndex % 4 * 36 - 6,
                        slotY + (focusIndex % 8 / 4) * 36 + 27 +
                                (GMIDlet.frameCount % 4) / 2, 0, 0, 38, 39,
                        (byte) 0, (byte) 0, 11000);
                // An empty slot under the cursor gets the cursor but no tooltip.
                if (focusIndex < cellsB.length) {
                    short[] d = (short[]) cellList.elementAt(cellsB[focusIndex]);
                    ItemBase name = ItemTable.items[ItemTable.lookup(d[1])];
                    int boxY = slotY + (focusIndex / 4) * 40 + 36;
                    int boxX = Viewport.originX + MenuScreen.offsetX;
                    // The text is drawn only when drawTooltipBox returns true.
                    if (CanvasUtil.drawTooltipBox(9, boxX, boxY, 75,
                            -872415232, 14004572
                            , 11000)) {
                        // Lines are spread evenly over the 75 px box: with three lines and a line
                        // height of 12, space is (75 - 36) / 4 + 12 = 21, so the lines fall at 21,
                        // 42 and 63.
                        int len = detailLines.length, space = (75 - GameState.lineHeight * len) /
                                (len + 1) + GameState.lineHeight;
                        CanvasUtil.drawString(detailLines[0], boxX + 75, boxY + space,
                                (byte) 5, name.getColor(), 11000);
                        //actual content
                        CanvasUtil.drawString(detailLines[1], boxX + 10, boxY + (space << 1), (byte) 2, 16750848, 11000);
                        // The third line is raised by one line height, so in that example it sits
                        // at 51 instead of 63.
                        MenuScreen.drawMarquee(detailLines[2], boxX + 10, boxY + space * 3 - GameState.lineHeight, 16776960, 11000);
                    }
                }
            }
            int gridY = offsetY + 115;
            int gridX = offsetX + 10;
            // The lower grid shows 14 cells a page, in 7 columns of 20 px and 2 rows of 22 px;
            // selectedIndex 17 gives page 1, which draws k 14-27, with k 17 at column 3, row 0.
            int page = selectedIndex / 14;
            for (int k = page * 14; k < page * 14 + 14 && k < itemIds.length; k++) {
                short[] d = (short[]) cellList.elementAt(itemIds[k]);
                short id = ItemTable.lookup(d[1]);
                byte frame = ItemTable.items[id].iconFrame;
                MenuScreen.drawItemIcon(gridX + k % 7 * 20 - 2, gridY + k % 14 / 7 * 22 - 2, 10550, frame);
                // d[2] is drawn as the number at the icon's lower right.
                CanvasUtil.drawNumber(d[2], 9, 11, gridX + k % 7 * 20 + 15, gridY + k % 14 / 7 * 22 + 15, 11, 1, (byte) 8, 10550);
                CanvasUtil.drawRect(gridX + k % 7 * 20 - 3, gridY + k % 14 / 7 * 22 - 3, 17, 17, false, (byte) 0,
                        ItemTable.items[id].getColor(), 10550);
            }
            // State 70 means the lower grid has focus; the cursor uses % 7 and % 14 / 7, so it
            // stays on the visible page.
            if (GameState.state == 70) {
                CanvasUtil.drawImage(9, 75, gridX + selectedIndex % 7 * 20 - 6,
                        gridY + selectedIndex % 14 / 7 * 22 + 8 + (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0,
                        11000);
                if (selectedIndex < itemIds.length) {
                    short[] d = (short[]) cellList.elementAt(itemIds[selectedIndex]);
                    short id = ItemTable.lookup(d[1]);
                    Item item = ItemTable.items[id];
                    // Dialog height grows with the text, so three lines at a line height of 12
                    // give 66. Its top is placed 83 px plus half that height above the cell row.
                    int h = detailLines.length * GameState.lineHeight + 30;
                    drawUpgradeDialog(item, gridY + selectedIndex % 14 / 7 * 22 - 83 - h / 2, h, 11000);
                }
            }
        }
        // Tabs 1-3 show 35-cell pages of 7 columns by 5 rows at 20 by 24 px. In state 32 the tab
        // bar has focus, so these grids show neither cursor nor dialog.
        if (lastAction2 == 1) {
            int gridY = offsetY + 38;
            int gridX = offsetX + 8;
            int page = selectedIndex / 35;
            // The net top is offsetY + 34, the same as tabs 2 and 3.
            gridY -= 4;
            for (int k = page * 35; k < page * 35 + 35; k++) {
                if (GameState.state != 32)//grid has focus
                    CanvasUtil.drawImage(9, 75, gridX - 4 +
                                    selectedIndex % 7 * 20,
                            gridY + 8 + selectedIndex % 35 / 7 * 24 +
                                    (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0
                            , 10580);
                if (k < itemIds.length) {
                    short[] d = (short[]) cellList.elementAt(itemIds[k]);
                    short id = ItemTable.lookup(d[1]);
                    // The resolved id is looked up a second time; that result selects the template
                    // shown in the dialog and is also passed to countOf.
                    short iconId = ItemTable.lookup(id);
                    short level = ItemTable.countOf(ItemTable.findItem(id), iconId);
                    byte frame = ItemTable.templates[id].iconFrame;
                    MenuScreen.drawItemIcon(gridX + k % 7 * 20 - 1, gridY + k % 35 / 7 * 24 - 1, 10500, frame);
                    // These tabs show countOf's result beside the icon rather than d[2].
                    CanvasUtil.drawNumber(level, 9, 11, gridX + k % 7 * 20 + 15,
                            gridY + 14 + k % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
                    if (k == selectedIndex && GameState.state != 32) {
                        int h = detailLines.length * GameState.lineHeight + 30;
                        // In the first two rows (k < 14) the dialog opens below the cell; for
                        // lower rows its bottom sits at the cell's top edge.
                        if (k < 14) {
                            drawUpgradeDialog(ItemTable.templates[iconId], gridY + k % 35 / 7 * 24 + 20, h, 10590);
                        } else
                            drawUpgradeDialog(ItemTable.templates[iconId], gridY + k % 35 / 7 * 24 - h, h, 10590);
                    }
                }
            }
        }
        // Tab 2 lays out like tab 1, but icons sit 2 px further left and the dialog always opens
        // below the cell.
        if (lastAction2 == 2) {
            int gridY = offsetY + 34;
            int gridX = offsetX + 10;
            int page = selectedIndex / 35;
            for (int k = page * 35; k < page * 35 + 35; k++) {
                if (GameState.state != 32)//grid has focus
                    CanvasUtil.drawImage(9, 75, gridX - 4 +
                                    selectedIndex % 7 * 20,
                            gridY + 8 + selectedIndex % 35 / 7 * 24 +
                                    (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0
                            , 10580);
                if (k < itemIds.length) {
                    short[] d = (short[]) cellList.elementAt(itemIds[k]);
                    short id = ItemTable.lookup(d[1]);
                    short iconId = ItemTable.lookup(id);
                    short level = ItemTable.countOf(ItemTable.findItem(id), iconId);
                    byte frame = ItemTable.templates[id].iconFrame;
                    MenuScreen.drawItemIcon(gridX + k % 7 * 20 - 3, gridY + k % 35 / 7 * 24 - 1, 10500, frame);
                    CanvasUtil.drawNumber(level, 9, 11, gridX + k % 7 * 20 + 13, gridY + 14 + k % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
                    if (k == selectedIndex && GameState.state != 32) {
                        int h = detailLines.length * GameState.lineHeight + 30;
                        drawUpgradeDialog(ItemTable.templates[iconId], gridY + k % 35 / 7 * 24 + 20, h, 10590);
                    }
                }
            }
        }

        if (lastAction2 == 3) {
            int gridY = offsetY + 39;
            int gridX = offsetX + 10;
            int page = selectedIndex / 35;
            // The net top is offsetY + 34, as in tabs 1 and 2; the dialog always opens below the
            // cell.
            gridY -= 5;
            for (int k = page * 35; k < page * 35 + 35; k++) {
                if (GameState.state != 32)//grid has focus
                    CanvasUtil.drawImage(9, 75, gridX - 4 +
                                    selectedIndex % 7 * 20,
                            gridY + 8 + selectedIndex % 35 / 7 * 24 +
                                    (GMIDlet.frameCount % 4) / 2, (byte) 0, (byte) 0
                            , 10580);
                if (k < itemIds.length) {
                    short[] d = (short[]) cellList.elementAt(itemIds[k]);
                    short id = ItemTable.lookup(d[1]);
                    short iconId = ItemTable.lookup(id);
                    short level = ItemTable.countOf(ItemTable.findItem(id), iconId);
                    byte frame = ItemTable.templates[id].iconFrame;
                    MenuScreen.drawItemIcon(gridX + k % 7 * 20 - 3, gridY + k % 35 / 7 * 24 - 1, 10500, frame);
                    CanvasUtil.drawNumber(level, 9, 11, gridX + k % 7 * 20 + 13, gridY + 14 + k % 35 / 7 * 24, 10, 1, (byte) 8, 10500);
                    if (k == selectedIndex && GameState.state != 32) {
                        int h = detailLines.length * GameState.lineHeight + 30;
                        drawUpgradeDialog(ItemTable.templates[iconId], gridY + k % 35 / 7 * 24 + 20, h, 10590);
                    }
                }
            }
        }
        // Popups for the current state are drawn over the grids.
        switch (GameState.state) {
            case 77:// display details
            case 78: {
                short[] d;
                // Details reached from the bag action menu (state 63) describe the lower-grid
                // item; otherwise they describe the upper slot under focusIndex.
                if ((GameState.previousState == 63)) {
                    d = (short[]) MenuScreen.cellList.elementAt(MenuScreen.itemIds[MenuScreen.selectedIndex]);
                } else {
                    d = (short[]) MenuScreen.cellList.elementAt(MenuScreen.cellsB[MenuScreen.focusIndex]);
                }
                short id = ItemTable.lookup(d[1]);
                Item item_3 = ItemTable.items[id];
                drawDetailDialog(item_3, 10600);
                break;
            }
            case 81:// choose
                // State 81 overlays the choice list at anchorX.
                MenuScreen.drawListDialog(anchorX, 10800);
                break;
            default:
                break;
        }
        // The money bar and arrows are drawn on every frame, whatever the tab.
        drawMoneyBar(offsetX + 2 + 38, offsetY + 155);
        drawArrows(-1, -1);
    }
    /**
     * Key handler for the tab 0 upper slots (state 36). focusIndex covers 0-7 as two rows of four.
     */
    static void handleListInput(int key) {
        switch (key) {
            case -6:// confirm
            case -5:
                if (focusIndex >= cellsB.length)
                    return;// 若选择边框为无法选择则不前进
                // pageOffset is reset so the action menu (state 79) opens on its first entry.
                pageOffset = 0;
                GameState.setState((byte) 79);// change the state
                break;
            case -7:// keyBack
                // Back resets the slot cursor and returns to the tab bar (state 32).
                focusIndex = 0;
                GameState.setState((byte) 32);// change the state
                break;
            case -1:// keyUP
                // Row 1 moves up to row 0, and row 0 stays where it is.
                focusIndex = (focusIndex > 3) ? focusIndex - 4 : focusIndex;
                break;
            case -4:// keyRight
                // Right and left wrap across both rows: 7 goes to 0, 0 goes to 7, and 3 moves
                // right to 4.
                focusIndex = (focusIndex == 7) ? 0 : ++focusIndex;
                break;
            case -3:// keyLeft
                focusIndex = (focusIndex == 0) ? 7 : --focusIndex;
                break;
            case -2:// keyDown
                if (focusIndex > 3 && focusIndex < 8) {//选择第二行是进入分割栏
                    // Each upper column maps to an even lower cell, so focusIndex 6 becomes
                    // selectedIndex 4; handleGridInput's up key maps 4 back to 6.
                    MenuScreen.selectedIndex = (focusIndex % 4) << 1;
                    MenuScreen.buildItemText(selectedIndex);
                    GameState.setState((byte) 70);// change the state
                    return;
                }
                // From row 0, down moves to the slot below.
                focusIndex += 4;
                break;
        }
        // This runs after every case that falls out of the switch, so detailLines follows
        // focusIndex before the next draw.
        MenuScreen.describeItem(focusIndex);// describe the item
    }
    /**
     * Key handler for the tab 0 lower grid (state 70). maxIndex is the page count and is always
     * one more than the number of full pages, so 20 ids give 2 pages and a cursor range of 0-27.
     * Cells past itemIds.length can be reached but not confirmed.
     */
    static void handleGridInput(int key) {
        int maxIndex = MenuScreen.itemIds.length / 14 + 1;
        switch (key) {
            case -4:
                //keyRight
                selectedIndex = selectedIndex == maxIndex * 14 - 1 ? 0 : ++selectedIndex;
                break;
            case -3:
                //keyLeft
                selectedIndex = selectedIndex == 0 ? maxIndex * 14 - 1 : --selectedIndex;
                break;
            case -2:
                //keyDown
                selectedIndex = ((maxIndex * 14) - 1 - selectedIndex) < 7 ? ((selectedIndex % 7)) : (MenuScreen.selectedIndex + 7);
                break;
            case -1:
                //keyUp
                if (selectedIndex >= 0 && selectedIndex <= 6) {//当前索引在第一行
                    // Row 0 hands focus to the upper slots, so selectedIndex 5 becomes focusIndex
                    // 6, and that slot is described before entering state 36.
                    MenuScreen.focusIndex = selectedIndex / 2 + 4;
                    MenuScreen.describeItem(focusIndex);//进入分割栏
                    GameState.setState((byte) 36);// change the state
                    return;
                }
                // Cells in other rows move up by 7.
                selectedIndex = selectedIndex < 7 ? (MenuScreen.selectedIndex + 7 *
                        ((maxIndex << 1) - 1)) : (MenuScreen.selectedIndex - 7);
                break;
            case -7:
                //keyBack
                selectedIndex = 0;
                focusIndex = 0;
                GameState.setState((byte) 32);// change the state
                break;
            case -6:
            case -5:
                //confirm
                MenuScreen.pageOffset = 0;
                // Only cells holding an item open the action menu (state 63).
                if (selectedIndex < MenuScreen.itemIds.length) {
                    GameState.setState((byte) 63);// change the state
                }
                break;
        }
        // This runs for every key except up from row 0, which describes the upper slot instead.
        MenuScreen.buildItemText(selectedIndex);// 显示当前选择道具信息
        return;
    }
    /**
     * Tab bar handler (state 32). Left and right fall through to reload the lists for the new tab,
     * while confirm and back return before that reload.
     */
    static void handleTabInput(int key) {
        switch (key) {
            case -3: {//keyLeft
                // Left and right wrap lastAction2 over 0-3, so left from 0 selects tab 3.
                MenuScreen.lastAction2 = lastAction2 == 0 ? 3 : --MenuScreen.lastAction2;
            }
            break;
            case -4:
                //keyRight
                MenuScreen.lastAction2 = lastAction2 == 3 ? 0 : ++MenuScreen.lastAction2;
                break;
            case -6:
            case -5:
                //confirm
                if (MenuScreen.lastAction2 == 0) {
                    //描述当前道具
                    MenuScreen.describeItem(focusIndex);
                    GameState.setState((byte) 36);// change the state
                    return;
                }
                if (MenuScreen.lastAction2 == 1) {
                    MenuScreen.showItemInfo();
                    GameState.setState((byte) 60);// change the state
                    return;
                }
                if (MenuScreen.lastAction2 == 2) {
                    MenuScreen.showItemInfo();
                    GameState.setState((byte) 83);// change the state
                    return;
                }
                if (MenuScreen.lastAction2 == 3) {
                    MenuScreen.showItemInfo();
                    GameState.setState((byte) 84);// change the state
                    return;
                }
                return;
            case -7:
                //keyBack
                MenuScreen.lastAction2 = -1;
                GameState.setState((byte) 3);// change the state
                return;
            default:
                return;
        }
        // reload the item list of the newly selected tab
        switch (MenuScreen.lastAction2) {
            case 3:
                MenuScreen.initItemList(ItemTable.inventory, ItemTable.select(0, ItemFilters.tertiaryTypes), true);
                break;
            case 0:
                MenuScreen.initItemList(ItemTable.inventory, ItemTable.select(1, (byte) 17), true);
                MenuScreen.initItemCodes(ItemTable.inventory, ItemTable.selectAll(new byte[]{17}), true);
                break;
            case 1:
                MenuScreen.initItemList(ItemTable.inventory, ItemTable.select(0, ItemFilters.primaryTypes), true);
                break;
            case 2:
                MenuScreen.initItemList(ItemTable.inventory, ItemTable.select(0, ItemFilters.secondaryTypes), true);
                for (int k = 0; k < MenuScreen.itemIds.length; k++) {
                    MenuScreen.cellList.elementAt(MenuScreen.itemIds[k]);
                }
                break;
        }
        return;
    }
    /**
     * Cursor handler for the 35-cell grids of tabs 1-3. The range 0-34 is fixed at 7 columns by 5
     * rows and does not depend on how many items exist.
     */
    static void handleSlotInput(int key) {
        switch (key) {
            case -7:
                //keyBack
                MenuScreen.selectedIndex = 0;
                GameState.setState((byte) 32);// change the state
                break;
            case -4:
                //keyRight
                MenuScreen.selectedIndex = MenuScreen.selectedIndex ==
                        34 ? 0 : ++MenuScreen.selectedIndex;
                break;
            case -3:
                //keyLeft
                MenuScreen.selectedIndex = MenuScreen.selectedIndex ==
                        0 ? 34 : --MenuScreen.selectedIndex;
                break;
            case -5:
            case -6:
                //confirm
                if (MenuScreen.selectedIndex < MenuScreen.itemIds.length)
                    GameState.setState((byte) 61);// change the state
                break;
            case -2:
                //keyDown
                MenuScreen.selectedIndex = 34 - MenuScreen.selectedIndex <
                        7 ? (MenuScreen.selectedIndex % 7) : (MenuScreen.selectedIndex + 7);
                break;
            case -1:
                //keyUp
                MenuScreen.selectedIndex = MenuScreen.selectedIndex <
                        7 ? (MenuScreen.selectedIndex + 28) : (MenuScreen.selectedIndex - 7);
                break;
        }
        // The info is refreshed after every key so the dialog matches the new cell.
        MenuScreen.showItemInfo();
        return;
    }
    /**
     * Follows the same cursor rules, confirm condition and target state 61 as handleSlotInput.
     */
    static void handleSlotInputWithItem(int key) {
        switch (key) {
            case -7:
                //keyBack
                selectedIndex = 0;
                GameState.setState((byte) 32);// change the state
                break;
            case -4:
                //keyRight
                selectedIndex = selectedIndex == 34 ? 0 : ++MenuScreen.selectedIndex;
                break;
            case -3:
                //keyLeft
                selectedIndex = selectedIndex == 0 ? 34 : --MenuScreen.selectedIndex;
                break;
            case -5:
            case -6:
                //confirm
                if (selectedIndex < itemIds.length) {
                    cellList.elementAt(itemIds[selectedIndex]);
                    GameState.setState((byte) 61);// change the state
                }
                break;
            case -2:
                //keyDown
                selectedIndex = 34 - selectedIndex < 7 ? ((selectedIndex % 7)) : (MenuScreen.selectedIndex + 7);
                break;
            case -1:
                //keyUp
                selectedIndex = selectedIndex < 7 ? (MenuScreen.selectedIndex + 28) : (MenuScreen.selectedIndex - 7);
                break;
        }
        showItemInfo();
        return;
    }
    /**
     * Follows the same movement as handleSlotInput but has no confirm case, so -5 and -6 only
     * refresh the info.
     */
    static void handleSlotInputSimple(int key) {
        switch (key) {
            case -7:
                MenuScreen.selectedIndex = 0;
                GameState.setState((byte) 32);// change the state
                break;
            case -4:
                //keyRight
                MenuScreen.selectedIndex = MenuScreen.selectedIndex ==
                        34 ? 0 : ++MenuScreen.selectedIndex;
                break;
            case -3:
                //keyLeft
                MenuScreen.selectedIndex = MenuScreen.selectedIndex ==
                        0 ? 34 : --MenuScreen.selectedIndex;
                break;
            case -2:
                //keyDown
                MenuScreen.selectedIndex = 34 - MenuScreen.selectedIndex <
                        7 ? (MenuScreen.selectedIndex % 7) : (MenuScreen.selectedIndex + 7);
                break;
            case -1:
                //keyUp
                MenuScreen.selectedIndex = MenuScreen.selectedIndex <
                        7 ? (MenuScreen.selectedIndex + 28) : (MenuScreen.selectedIndex - 7);
                break;
        }
        MenuScreen.showItemInfo();
        return;
    }
    /**
     * Draws the action menu for the item chosen in the bag grid (state 63) or in the upper slots
     * (state 79).
     */
    public static void drawItemDetails() {
        int offsetX = Viewport.originX + MenuScreen.offsetX, offsetY = Viewport.originY + MenuScreen.offsetY;
        short[] d = null;
        switch (GameState.state) {
            case 63: {
                d = (short[]) cellList.elementAt(itemIds[selectedIndex]);
            }
            break;
            case 79: {
                d = (short[]) cellList.elementAt(cellsB[focusIndex]);
            }
            break;
        }
        short id = ItemTable.lookup(d[1]);
        Item item_3 = ItemTable.items[id];
        int[] actions = new int[]{0, 1, 2};
        // Items with usableCount of zero or less, or grade 2, drop action 1, which leaves two
        // entries.
        if (item_3.usableCount <= 0 || item_3.grade == 2) actions = new int[]{0, 2};
        // The panel is 17 px tall per action, so 51 px for three actions and 34 px for two.
        CanvasUtil.drawPanel(offsetX + 69, offsetY + 92,
                38, (17) * actions.length,
                3410689, 10995554, 10700);
        if (GameState.state != 34) {
            int[] a = actions;
            // These steps shift the entries 94 px down and 69 px right, onto the panel's origin.
            offsetY += 72;
            offsetY += 22;
            offsetX += 52;
            offsetX += 17;
            // Entries are 16 px apart, and entry k's label is read at column a[k] * 25 + 24, so
            // action 2 reads x 74. The highlighted entry uses row 0 at height 14; the others use
            // row 14 cut to 11 px and drawn 2 px lower.
            for (int k = 0; k < a.length; k++) {
                if (pageOffset == k) {
                    CanvasUtil.drawHighlight(offsetX + 2, offsetY + 1 + (k << 4),
                            35, 14,
                            10700);
                    CanvasUtil.drawImageRegion(9, 22,
                            offsetX + 7, offsetY + 1 + (k << 4),
                            a[k] * (25) + 24, 0,
                            (24 + 1), (13 + 1), (byte) 0,
                            (byte) 0, 10700);
                } else {
                    CanvasUtil.drawImageRegion(9, 22,
                            offsetX + 7, offsetY + 3 + (k << 4),
                            a[k] * (25) + 24, 14,
                            (24 + 1), (13 - 2), (byte) 0,
                            (byte) 0, 10700);
                }
            }
        }
    }
    /**
     * Key handler for the action menu. It rebuilds the same action list as drawItemDetails, so
     * pageOffset indexes the entries that were drawn. isBag picks the lower-grid item in state 63
     * and the upper slot otherwise.
     */
    static void handleDetailInput(int key) {
        boolean isBag = (GameState.state == 63);//items in the bag
        short[] ids = isBag ? itemIds : cellsB;
        int focus = isBag ? selectedIndex : focusIndex;
        short[] d = (short[]) cellList.elementAt(ids[focus]);
        short id = ItemTable.lookup(d[1]);
        Item item_3 = ItemTable.items[id];
        int[] actions = new int[]{0, 1, 2};
        if (item_3.usableCount <= 0 || item_3.grade == 2) actions = new int[]{0, 2};
        int count = actions.length;
        switch (key) {
            case -1:
                //keyUp
                pageOffset = pageOffset == 0 ? count - 1 : --pageOffset;
                return;
            case -2:
                //keyDown
                pageOffset = pageOffset == count - 1 ? 0 : ++pageOffset;
                return;
            //run the selected action
            case -5:
            case -6:
                //confirm
                switch (actions[pageOffset]) {
                    case 0:
                        GameState.setState((byte) 96);//change the state
                        return;
                    case 1:
                        // For a bag item, action 1 fills the linked description and enters state
                        // 77, which drawScreen renders through drawDetailDialog. For a slot item,
                        // it turns on selection mode and enters state 80.
                        if (isBag) {
                            describeLink(item_3);
                            GameState.setState((byte) 77);//change the state
                            return;
                        }
                        CanvasUtil.setSelectionMode(true);
                        GameState.setState((byte) 80);//change the state
                        return;
                    case 2:
                        // For a bag item, action 2 loads its price and opens state 58; a slot item
                        // only gets a message and keeps the menu.
                        if (isBag) {
                            loadItemPrice(itemIds[selectedIndex]);
                            GameState.setState((byte) 58);//change the state
                            return;
                        }
                        GameState.showMessage(new String[]{"\u4e0d\u80fd\u51fa\u552e"});
                        return;
                }
                return;
            case -7:
                //keyBack
                pageOffset = 0;
                GameState.setState(GameState.previousState);//change the state
                return;
        }
    }
}
