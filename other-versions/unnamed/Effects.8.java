/*
 * Draws and drives a group of menu screens: the save-slot list with its animated save bar, a
 * 7-column item grid, a scrolling item list, a quantity and price chooser used for buying and
 * selling, and scrollable text pages. All state is held in static fields that the draw methods
 * read each frame and the key handlers update; the handlers move cursors, change amounts and then
 * switch screens through GameCanvas2.changeScreen. The item screens read itemList (short[] tuples)
 * through the index array itemIds, so both must be filled by setTileData before any grid or list
 * screen is drawn or handles a key. Price state is one chain: bufferX percent gives the unit price
 * lastKeyCode, and the total pageIndex is recomputed after every change to the quantity bufferY.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {

    /**
     * Offset of the menu panel from the camera position; every draw method adds the camera
     * position to it.
     */
    private static int originX;
    private static int originY;
    private static int leftAlignOffset;
    private static byte[][] cacheBytes;
    static int currentSlot;
    // shop category index
    static int cursorX2;
    /**
     * Indexed by cursorX2 to pick the type filter used when the inventory list is rebuilt after a
     * sale.
     */
    private static byte[] categoryIds;
    /**
     * Cell index in the 5 by 7 grid, 0..34; it may point past itemIds.length at an empty cell,
     * which the handlers check before reading the list.
     */
    static int itemCursor;
    /**
     * Its length sets the height of the info box in drawItemSlot; it is set to an empty array when
     * the cursor is on an empty cell.
     */
    private static String[] detailLines;
    // selected save slot
    static int buttonState;
    // progress of the save bar, 0..10
    private static int cachedHint;
    /**
     * While true, each call of drawSaveSlots runs one step of the save operation and advances the
     * bar.
     */
    static boolean saveAnimating;
    // price percentage applied to item prices
    private static int bufferX;
    private static boolean isDirty2;
    // chosen quantity
    private static int bufferY;
    // largest quantity that may be chosen
    private static int cursorMode;
    // price of a single unit
    private static int lastKeyCode;
    // price of the chosen quantity
    private static int pageIndex;
    // true when paying with gold, false when paying with potential points
    private static boolean isActive;
    // scroll offset of text lists
    static int pendingAction2;
    // scroll direction: -1, 0 or 1
    static byte pendingAction;
    /**
     * Entries are short[] tuples: element 1 is the item code passed to itemKindAt and itemIndex,
     * and element 2 is used as the quantity limit by setupItem.
     */
    static Vector itemList;
    /**
     * Positions in itemList of the entries shown, in display order; screen positions index this
     * array, not itemList.
     */
    static short[] itemIds;
    // first visible row of the item list
    private static int cursorX;
    /**
     * Selected row of the vertical list in handleItemKey; handleListKey also copies the grid
     * cursor here so that handleBuyKey can find the chosen entry.
     */
    static int confirmIndex;
    /**
     * Both are used only by the scroll bar of drawScrollableText: maxRows shifts it left and
     * maxColumns is taken from the track height when the thumb is placed.
     */
    private static byte maxRows;
    private static byte maxColumns;
    private static String[] menuItems;
    private static String[] aboutItems;
    private static int wuZhuangXiangCd;
    private static int hashSeed1 = 1788025160;
    private static int hashSeed3 = -335921618;
    private static int hashSeed5 = -664336614;
    private static int checkValueA = 19526;
    private static int hashSeed9 = -1671684058;
    private static int hashSeed15 = 408513641;

    /**
     * Queues one box per save slot, 78 px apart; the selected slot (buttonState) swaps the fill
     * and outline colours and draws white text. While saveAnimating is set, the bar below the
     * slots is drawn and SaveStore.slotOperation gets one step per frame, cachedHint 0..10, so a
     * save takes 11 frames. The bar is drawn before cachedHint is increased, so step 10 shows a
     * full bar before the reset.
     */
    static void drawSaveSlots() {
        int cx = Camera.cameraX + originX;
        int cy = Camera.cameraY + originY;
        drawFrame(cx - 5, cy);
        int btnW = 148;
        int btnH = 66;
        // 88 - 74 centres the 148 px box on cx + 88.
        int ox = cx + 88 - 74;
        int oy = cy + 32;
        for (int i = 0; i < SaveStore.slotCount; i++) {
            boolean highlighted = i == buttonState;
            SpriteRenderer.queueBoxIfVisible(ox, oy + i * 78 + 15, btnW, btnH, 4, 4, true, (byte) 0, highlighted ? 0 : 14931361, 10500);
            // Outline box, 2 px larger on every side than the filled box.
            SpriteRenderer.queueBoxIfVisible(ox - 2, oy + i * 78 + 15 - 2, btnW + 4, btnH + 4, 4, 4, false, (byte) 0, highlighted ? 14931361 : 0, 10500);
            for (int pass = 0; pass < 2; pass++) {
                String timeStr = SaveStore.slotDates[i][0] + "月" + SaveStore.slotDates[i][1] + "日" + SaveStore.slotDates[i][2] + "时" + SaveStore.slotDates[i][3] + "分";
                // Name and time are drawn only for slots that have party data.
                if (SaveStore.slotPartyIndices[i] != null) {
                    SpriteRenderer.queueText(SaveStore.slotNames[i], ox + btnW - 8, oy + 15 + i * 78 + 50, (byte) 7, highlighted ? 16777215 : 0, 10500);
                    SpriteRenderer.queueText(timeStr, ox + 70, oy + 15 + i * 78 + 15, (byte) 4, highlighted ? 16777215 : 0, 10500);
                }
            }
            // A zero in the first date field marks the slot as having no record.
            if (SaveStore.slotDates[i][0] == 0) {
                String label = "无记录";
                SpriteRenderer.queueText("无记录", ox + 74, oy + 33 + i * 78 + 20, (byte) 4, highlighted ? 16777215 : 0, 10500);
            } else {
                byte[] date = SaveStore.slotDates[i];
                int[] digits = {date[0] / 10, date[0] % 10, 11, date[1] / 10, date[1] % 10, -1, date[2] / 10, date[2] % 10, 10, date[3] / 10, date[3] % 10};
            }
        }
        if (saveAnimating) {
            int barW = 60;
            int barH = 6;
            // Centres the 60 px bar on cx + 88, like the slot boxes.
            int barX = cx + 88 - (barW >> 1);
            int barY = cy + 208 - 3;
            SpriteRenderer.queueRectShape(barX, barY, barW, barH, true, (byte) 2, 12814395, 20500);
            // Width grows with the step: at step 5 it is (60 - 4) * 5 / 10 = 28 px of the 56 px
            // inner width.
            int filled = (barW - 4) * cachedHint / 10;
            SpriteRenderer.queueRectShape(barX + 2, barY - (barH - 4) / 2, filled, barH - 2, true, (byte) 2, 4727552, 20500);
            SaveStore.slotOperation(buttonState, cachedHint);
            cachedHint++;
            if (cachedHint > 10) {
                cachedHint = 0;
                saveAnimating = false;
            }
        }
        drawPageArrows(-1, -1);
    }

    /**
     * A confirm key with isTouch set only starts the save animation, and the save itself runs from
     * drawSaveSlots. Without isTouch it loads the selected slot: an empty slot shows a message,
     * otherwise the slot number is stored in GameWorld.pendingMusic, images and faces are loaded,
     * the world moves to state 6 and screen 1, and scriptPending is set. The up and down keys wrap
     * the selection around the slot list, and the back key returns to the previous screen.
     */
    static void handleSaveCommand(int key, boolean isTouch) {

        switch (key) {
            case -21:
            case -5:
                if (isTouch) {
                    saveAnimating = true;
                    return;
                }
                // This test uses date field 1, while drawSaveSlots uses field 0 to find empty
                // slots.
                if (SaveStore.slotDates[buttonState][1] == 0) {
                    GameCanvas2.setDialogLines(new String[]{"没有存档"});
                    return;
                }

                GameWorld.pendingMusic = (byte) buttonState;
                SpriteRenderer.loadImagesScattered(10, new String[] {"0"});
                ConfigData.loadFaces(new String[] {"0"});
                GameWorld.instance.changeState((byte) 6);
                GameCanvas2.changeScreen((byte) 1);
                GameWorld.scriptPending = true;
                return;
            case -1:
                // Adding slotCount before taking the remainder keeps the result from going
                // negative: with 3 slots, slot 0 moves to (0 + 3 - 1) % 3 = 2.
                buttonState = (buttonState + SaveStore.slotCount - 1) % SaveStore.slotCount;
                return;
            case -22:
                GameCanvas2.changeScreen(GameCanvas2.previousScreenId);
                return;
            case -2:
                buttonState = (buttonState + 1) % SaveStore.slotCount;
                return;
        }
    }

    /**
     * Scales the catalogue price of kind 0 and kind 1 entries by bufferX percent, with integer
     * division: price 75 at 50 % gives 37. Any other kind is worth 0.
     */
    private static int sellValue(short[] item) {
        byte type = GameWorld.itemKindAt(item[1]);
        short id = GameWorld.itemIndex(item[1]);
        GameWorld.itemOf(item);
        switch (type) {
            case 0:
                return GameWorld.items[id].price * bufferX / 100;
            case 1:
                return GameWorld.equipments[id].price * bufferX / 100;
        }
        return 0;
    }

    /**
     * Builds a fresh list with one entry per tuple, each with count 1, and shows it in tuple order
     * (ids 0..n-1). The ratio becomes the price percent for sellValue. Unless a load is running or
     * screen 50 is showing, it opens screen 108 and sets isDirty2, so the back key in
     * handleListKey goes to screen 109.
     */
    static void openSellList(int index, short[] tuples, int ratio) {
        Vector items = new Vector();
        bufferX = ratio;
        short[] ids = new short[tuples.length];
        for (int i = 0; i < tuples.length; i++) {
            items.addElement(GameWorld.newItemEntry(index, tuples[i], 1));
            ids[i] = (short) i;
        }
        initButtons(Camera.cameraX + 32, Camera.cameraY + 147, 170, 30);
        setTileData(items, ids, true);
        if (!GameWorld.loading && GameCanvas2.screenId != 50) {
            GameCanvas2.changeScreen((byte) 108);
            isDirty2 = true;
        }
    }

    /**
     * Draws a 5 by 7 grid of 20 by 24 px cells at cx + 19, cy + 66, and places each item 2 px
     * inside its cell. Item 9, for example, goes to column 9 % 7 = 2 and row 9 / 7 = 1, which is
     * 40 px right and 24 px down. The cursor frame is drawn only on screen 53.
     */
    static void drawItemGrid2() {
        int cx = Camera.cameraX + originX;
        int cy = Camera.cameraY + originY;
        drawTitleBar(cx + 51, cy + 199, 10500);
        drawPanel(cx, cy, 10500, 7);
        int tabY = cy + 66;
        int actionCol = 7;
        drawGrid(cx + 19, tabY, 20, 24, 5 * actionCol, actionCol, 10500);
        if (GameCanvas2.screenId == 53) {
            SpriteRenderer.queueImageRegion(9, 3, cx + 19 + (itemCursor % actionCol * 20), tabY + (itemCursor / actionCol * 24), 20, 0, 20, 20, (byte) 0, (byte) 0, 10500);
        }
        for (int i = 0; i < itemIds.length; i++) {
            int ox = cx + 19 + 2;
            int oy = tabY + 2;
            drawItemSlot(ox + (i % actionCol * 20), oy + (i / actionCol * 24), i, 10500, false);
        }
        drawPageArrows(-1, -1);
    }

    /**
     * Rebuilds the info lines for the entry under itemCursor. Kind 0 gets the title, an extra line
     * when the entry is not sellable, the category name and the note. Kind 1 goes through
     * loadItemInfo, and other kinds keep the previous lines.
     */
    static void refreshItemDetail() {
        short[] tuple;
        Equipment equip;
        if (itemCursor >= itemIds.length) {
            detailLines = new String[0];
            return;
        }
        tuple = (short[]) itemList.elementAt(itemIds[itemCursor]);
        byte itemType = GameWorld.itemKindAt(tuple[1]);
        switch (itemType) {
            case 0:
                equip = GameWorld.items[GameWorld.itemIndex(tuple[1])];
                Vector content = new Vector();
                content.addElement(((BaseStats) equip).title);
                if (!equip.sellable) {
                    content.addElement("不消耗出手");
                }
                content.addElement(equip.getCategoryName());
                content.addElement(((BaseStats) equip).note);
                detailLines = new String[content.size()];
                content.copyInto(detailLines);
                setInfoLines(detailLines);
                return;
            case 1:
                loadItemInfo(itemCursor);
                break;
        }
    }

    /**
     * A confirm key on an occupied cell records the cell in confirmIndex and opens the quantity
     * chooser through beginSell. The arrow keys move the grid cursor with wraparound and refresh
     * the info lines. The back key resets the cursor and chooses the next screen from isDirty2 or
     * the previous screen.
     */
    static void handleListKey(int key) {

        // the grid holds 5 rows of 7 slots, indices 0..34
        switch (key) {
            case -21:
            case -5:
                if (itemCursor >= itemIds.length) {
                    return;
                }
                confirmIndex = itemCursor;
                beginSell(itemIds[itemCursor], true);
                return;
            case -1:
                // The top row wraps to the same column of the bottom row: cell 3 becomes 3 + 28 =
                // 31.
                itemCursor = itemCursor < 7 ? itemCursor + ((5 - 1) * 7) : itemCursor - 7;
                refreshItemDetail();
                break;
            case -2:
                // The bottom row (cells 28..34, where 34 - cursor < 7) wraps to the same column of
                // the top row: cell 30 becomes 30 % 7 = 2.
                itemCursor = 34 - itemCursor < 7 ? itemCursor % 7 : itemCursor + 7;
                refreshItemDetail();
                break;
            case -3:
                itemCursor = itemCursor == 0 ? 34 : --itemCursor;
                refreshItemDetail();
                break;
            case -4:
                itemCursor = itemCursor == 34 ? 0 : ++itemCursor;
                refreshItemDetail();
                break;
            case -22:
                itemCursor = 0;
                // The flag set by openSellList takes priority over the previous screen and is
                // cleared here, so it leads to screen 109 only once.
                if (isDirty2) {
                    GameCanvas2.changeScreen((byte) 109);
                    isDirty2 = false;
                    return;
                } else if (GameCanvas2.previousScreenId == 50) {
                    GameCanvas2.changeScreen((byte) 50);
                } else if (GameCanvas2.previousScreenId == 51) {
                    GameCanvas2.changeScreen((byte) 50);
                } else if (GameCanvas2.previousScreenId == 53) {
                    GameCanvas2.changeScreen((byte) 50);
                } else if (GameCanvas2.previousScreenId == 108) {
                    GameCanvas2.changeScreen((byte) 109);
                }
        }
    }

    /**
     * Sets up the quantity chooser for the itemList entry at selectedIndex. The quantity starts at
     * 1, the maximum is the entry's limit, the unit price comes from sellValue, and the total
     * starts at one unit. isActive is set, so handleBuyKey charges gold. During a load the battle
     * state is set to 10 and the screen is not changed.
     */
    static void beginSell(int selectedIndex, boolean showQuantitySelect) {
        short[] item;
        BaseStats o;
        bufferY = 1;
        // This value is replaced by the entry's limit a few lines below.
        cursorMode = 1;
        item = (short[]) itemList.elementAt(selectedIndex);
        o = GameWorld.itemOf(item);
        lastKeyCode = sellValue(item);
        cursorMode = o.limit;
        pageIndex = bufferY * lastKeyCode;
        isActive = true;
        if (GameWorld.loading) {
            BattleManager.setState((byte) 10);
            return;
        }
        GameCanvas2.changeScreen((byte) 54);
    }

    /**
     * Shows the info panel for the entry at confirmIndex, read from itemList through itemIds.
     */
    static void drawDetail() {
        int cx = Camera.cameraX + originX + 88;
        int cy = Camera.cameraY + originY;
        short[] item = (short[]) itemList.elementAt(itemIds[confirmIndex]);
        GameWorld.itemOf(item);
        drawInfoPanel(cx, cy + 62);
    }

    /**
     * Handles the quantity chooser. A confirm key checks the total pageIndex against gold when
     * isActive is set, or against potential points otherwise. It then charges and adds the items
     * only if canAddItem accepts them; if it does not, nothing is charged and no message is shown.
     * Either way control goes back to screen 53, or to battle state 9 during a load. The left and
     * right keys step the quantity by 1 between 1 and cursorMode; the up and down keys step it by
     * 10 with the same limits.
     */
    static void handleBuyKey(int key) {
        short[] item;
        byte type;
        switch (key) {
            case -22:
                if (GameWorld.loading) {
                    BattleManager.setState((byte) 9);
                    return;
                }
                GameCanvas2.changeScreen((byte) 53);
                break;
            case -21:
            case -5:
                if (isActive) {
                    if (GameWorld.gold < pageIndex) {
                        GameCanvas2.setDialogLines(new String[]{"金钱不足！", "在商城中可购买"});
                    } else {
                        item = (short[]) itemList.elementAt(itemIds[confirmIndex]);
                        type = GameWorld.itemKindAt(item[1]);
                        short index = GameWorld.itemIndex(item[1]);
                        // Item code 16 is not added to the inventory; it turns gold into 3
                        // potential points per unit, so a quantity of 4 adds 12 points.
                        if (item[1] == 16) {
                            GameWorld.gold -= pageIndex;
                            GameWorld.potential += (3 * bufferY);
                            GameCanvas2.setDialogLines(new String[]{"失去金钱" + pageIndex + "两", "提升了" + (3 * bufferY) + "点潜能"});
                        } else if (GameWorld.canAddItem(type, index, bufferY)) {
                            GameWorld.addItem(type, index, bufferY, true);
                            GameWorld.gold -= pageIndex;
                            GameCanvas2.setDialogLines(new String[]{"失去金钱" + pageIndex + "两", "得到" + ((BaseStats) GameWorld.itemByKind(type, index)).title + "x" + bufferY});
                        }

                    }
                } else {
                    if (GameWorld.potential < pageIndex) {
                        GameCanvas2.setDialogLines(new String[]{"潜能点不足！", "在商城中可购买"});
                    } else {
                        item = (short[]) itemList.elementAt(itemIds[confirmIndex]);
                        type = GameWorld.itemKindAt(item[1]);
                        short index = GameWorld.itemIndex(item[1]);
                        if (GameWorld.canAddItem(type, index, bufferY)) {
                            GameWorld.addItem(type, index, bufferY, true);
                            GameWorld.potential -= pageIndex;
                            GameCanvas2.setDialogLines(new String[]{"失去潜能" + pageIndex + "点", "得到#H" + ((BaseStats) GameWorld.itemByKind(type, index)).title + "#Ax" + bufferY});
                        }

                    }
                }
                if (GameWorld.loading) {
                    BattleManager.setState((byte) 9);
                    return;
                }
                GameCanvas2.changeScreen((byte) 53);
                return;
            case -4:
                if (bufferY < cursorMode) {
                    bufferY++;
                }
                pageIndex = lastKeyCode * bufferY;
                break;
            case -3:
                if (bufferY > 1) {
                    bufferY--;
                }
                pageIndex = lastKeyCode * bufferY;
                break;
            case -2:
                if (bufferY > 10) {
                    bufferY = bufferY - 10;
                } else {
                    bufferY = 1;
                }
                pageIndex = lastKeyCode * bufferY;
                break;
            case -1:
                // A step of 10 is capped at the maximum: with a maximum of 25 and quantity 18, 18
                // < 15 is false, so the quantity becomes 25.
                if (bufferY < cursorMode - 10) {
                    bufferY = bufferY + 10;
                } else {
                    bufferY = cursorMode;
                }
                pageIndex = lastKeyCode * bufferY;
                break;
        }

    }

    /**
     * Opens the list of inventory items of kind index on screen 52 at a 50 % price ratio. Camera
     * focus is dropped, image group 2 is cleared and group 9 is loaded; group 9 holds the images
     * drawn by every draw method here.
     */
    static void enterSlot(int index, int tuple) {
        cursorX2 = index;
        bufferX = 50;
        Camera.cameraFocus = null;
        SpriteRenderer.clearGroup(2);
        Camera.resetView();
        SpriteRenderer.loadGroup(9);
        setTileData(GameWorld.inventory, GameWorld.findItemsByKind(cursorX2), true);
        GameCanvas2.changeScreen((byte) 52);
    }

    /**
     * Draws the panel, tab 6 and the page arrows (the first argument is 1 only for category 0),
     * then the gold icon and the gold amount below the panel.
     */
    static void drawShopFooter() {
        int cx = Camera.cameraX + originX;
        int cy = Camera.cameraY + originY;
        drawPanel(cx, cy, 10500, 0);
        drawTab(6, cx + 176 - 50, cy, false);
        drawPageArrows(cursorX2 == 0 ? 1 : -1, 0);
        int cx2 = Camera.cameraX + originX;
        int cy2 = Camera.cameraY + originY + 5;
        SpriteRenderer.queueImageSized(9, 46, cx2 + 60, cy2 + 199, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueDigits(GameWorld.gold, 9, 10, cx2 + 90, cy2 + 201, 10, 1, (byte) 3, 10500);
    }

    /**
     * Moves through a vertical list that shows 5 rows, with cursorX as the first visible row. The
     * back key unloads image group 9, refreshes the world view and returns to screen 7. A confirm
     * key sets up the price state only when the list is not empty.
     */
    static void handleItemKey(int key) {
        int min = itemIds.length;
        switch (key) {
            case -22:
                SpriteRenderer.clearGroup(9);
                GameWorld.view.refresh();
                GameCanvas2.changeScreen((byte) 7);
                break;
            case -21:
            case -5:
                if (min > 0) {
                    setupItem(itemIds[confirmIndex]);
                }
                break;
            case -2:
                if (confirmIndex < min - 1) {
                    confirmIndex++;
                }
                // keep the cursor inside the 5 visible rows
                if (confirmIndex >= cursorX + 5) {
                    // Scrolls just far enough to show the cursor on the last visible row: from
                    // cursorX 0, moving to row 5 gives cursorX 5 - 5 + 1 = 1.
                    cursorX = confirmIndex - 5 + 1;
                }
                itemCursor = confirmIndex;
                refreshItemDetail();
                break;
            case -1:
                if (confirmIndex > 0) {
                    confirmIndex--;
                }
                if (confirmIndex < cursorX) {
                    cursorX = confirmIndex;
                }
                itemCursor = confirmIndex;
                refreshItemDetail();
                break;
        }

    }

    /**
     * Prices the entry at 50 % and lets the quantity go up to the count held in tuple element 2.
     */
    private static void setupItem(int selectedIndex) {
        short[] item = (short[]) itemList.elementAt(selectedIndex);
        bufferX = 50;
        lastKeyCode = sellValue(item);
        bufferY = 1;
        cursorMode = item[2];
        pageIndex = bufferY * lastKeyCode;
    }

    /**
     * itemIds[itemCursor] must exist, so this is valid only while the grid cursor is on an
     * occupied cell.
     */
    static void drawItemDetail() {
        int cx = Camera.cameraX + originX + 88;
        int cy = Camera.cameraY + originY;
        GameWorld.itemOf((short[]) itemList.elementAt(itemIds[itemCursor]));
        drawInfoPanel(cx, cy + 62);
    }

    /**
     * Up and down step the quantity by 1 and wrap: from 1 down goes to cursorMode, and from
     * cursorMode up goes to 1. Left and right step it by 10 within 1..cursorMode. A confirm key
     * removes bufferY units, rebuilds the list and then credits pageIndex gold. The back key
     * returns to screen 61 or 70, depending on the previous screen.
     */
    static void handleQuantityKey(int key) {
        switch (key) {
            case -22:
                switch (GameCanvas2.previousScreenId) {
                    case 61:
                        GameCanvas2.changeScreen((byte) 61);
                        return;
                    case 63:
                        GameCanvas2.changeScreen((byte) 70);
                        return;
                    default:
                        return;
                }
            case -21:
            case -5:
                // remove the chosen quantity and pay out its price
                switch (GameCanvas2.previousScreenId) {
                    case 61:
                        itemList.elementAt(itemIds[itemCursor]);
                        // The removal must come first: setTileData then reads the changed
                        // inventory, and refreshItemDetail reads the rebuilt lists.
                        GameWorld.removeItemAt(itemIds[itemCursor], bufferY);
                        setTileData(GameWorld.inventory, GameWorld.findItemsOfType(categoryIds[cursorX2], (byte) 17), true);
                        refreshItemDetail();
                        GameCanvas2.changeScreen((byte) 60);
                        break;
                    case 63:
                        itemList.elementAt(itemIds[itemCursor]);
                        GameWorld.removeItemAt(itemIds[itemCursor], bufferY);
                        setTileData(GameWorld.inventory, GameWorld.findItemsOfType(categoryIds[cursorX2], (byte) 17), true);
                        setAltTileData(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[]{17}), true);
                        loadItemInfo(itemCursor);
                        GameCanvas2.changeScreen((byte) 70);
                        break;
                    default:
                        break;
                }
                GameWorld.addGold(pageIndex);
                return;
            case -4:
                if (bufferY < cursorMode - 10) {
                    bufferY += 10;
                } else {
                    bufferY = cursorMode;
                }
                pageIndex = lastKeyCode * bufferY;
                return;
            case -3:
                if (bufferY > 10) {
                    bufferY -= 10;
                } else {
                    bufferY = 1;
                }
                pageIndex = lastKeyCode * bufferY;
                return;
            case -2:
                bufferY = bufferY == 1 ? cursorMode : --bufferY;
                pageIndex = lastKeyCode * bufferY;
                return;
            case -1:
                bufferY = bufferY == cursorMode ? 1 : ++bufferY;
                pageIndex = lastKeyCode * bufferY;
                return;
            default:
                break;
        }
    }

    /**
     * Draws the framed title and the scrollable menuItems text with the page arrows.
     */
    static void drawHeader() {
        int cx = Camera.cameraX + originX;
        int cy = Camera.cameraY + originY;
        drawFrame(cx - 6, cy);
        SpriteRenderer.queueImageRegion(9, 70, cx + 40 + 25, cy + 6, 0, 15, 44, 14, (byte) 0, (byte) 0, 10500);
        drawTextList(menuItems, 15197922, cx + 88 - 78, cy + 40, 156, 152, 19, 10500);
        drawPageArrows(0, -1);
    }

    /**
     * Only records the scroll direction. drawTextList applies 5 px per frame while it stays set,
     * until resetScroll clears it.
     */
    static void handleScrollKey(int key) {
        switch (key) {
            case -22:
                GameCanvas2.changeScreen(GameCanvas2.previousScreenId);
                break;
            case -1:
                pendingAction = -1;
                return;
            case -2:
                pendingAction = 1;
                return;
        }
    }

    static void resetScroll() {
        pendingAction = 0;
    }

    /**
     * Wraps each string to 152 / charWidth characters; drawWrappedText returns the number of lines
     * used, and these are added up to place each later string. An entry that is exactly the arrow
     * string starts at x + 78. After drawing, the scroll offset moves 5 px in pendingAction's
     * direction and is clamped to 0..totalPx - 152; because the lower bound is applied last, text
     * shorter than 152 px keeps offset 0. Ten lines give 190 px and a maximum offset of 38.
     */
    private static void drawTextList(String[] arrOfStr, int color, int x, int y, int w, int h, int lineHeight,
                                     int layer) {
        int totalLines = 0;
        int charsPerLine = 152 / GameCanvas2.charWidth;
        // The 156 by 152 text area is queued before the text, and the full 240 by 320 view is
        // queued after it.
        SpriteRenderer.queueSprite(x, y, 156, 152, 10500);
        int y2 = y - pendingAction2;
        int dx = 0;
        for (int i = 0; i < arrOfStr.length; i++) {
            dx += drawWrappedText(arrOfStr[i], arrOfStr[i].equals("↓") ? x + 78 : x, y2 + (totalLines * 19), 19, color, 10500, charsPerLine, (byte) 0);
            totalLines += dx;
            dx = 0;
        }

        SpriteRenderer.queueSprite(Camera.cameraX, Camera.cameraY, 240, 320, 10500);
        totalLines *= 19;
        drawScrollbar(pendingAction2, totalLines - 152 + 1, x + 156, y, 152, 10500);

        pendingAction2 += pendingAction * 5;
        pendingAction2 = Math.min(totalLines - 152, pendingAction2);
        pendingAction2 = Math.max(0, pendingAction2);
    }

    /**
     * Estimates the line count from the length of the first row only: 100 characters with
     * charWidth 12 give 10 per line, 11 lines, 209 px and a thumb range of 80. The scroll bar is
     * drawn only when that range is more than 1, which means the text is taller than 130 px. The
     * offset is then clamped to 0..totalPx - 130, as in drawTextList.
     */
    public static void drawScrollableText(char[][] arrOfStr, int x, int y, int w, int h, int lineHeight, int layer) {
        int totalLines = 0;
        int charsPerLine = 120 / GameCanvas2.charWidth;
        SpriteRenderer.queueSprite(x, y, 120, 130, layer);
        int y2 = y - pendingAction2;
        totalLines = arrOfStr[0].length / charsPerLine + 1;
        SpriteRenderer.queueCharGrid(arrOfStr, x, y2, GameCanvas2.charWidth, 19, charsPerLine, (byte) 0, layer);
        SpriteRenderer.queueSprite(Camera.cameraX, Camera.cameraY, 240, 320, layer);
        totalLines *= 19;
        // scroll bar to the right of the text
        int thumbOffset = pendingAction2;
        int trackOrigin = 1;
        int thumbRange = totalLines - 130 + 1;
        int trackH = 130;
        int trackY = y + 8;
        int trackX = x + 120 + 17;
        if (trackOrigin < thumbRange) {
            SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY, 6, 0, 6, 6, (byte) 0, (byte) 0, layer);
            // With the track fixed at 130 px this draws (130 - 24) / 10 + 2 = 12 segments of 10
            // px; the filler below is skipped because (130 - 30) % 10 is 0.
            for (int ii = 0; ii < (trackH - 24) / 10 + 2; ii++) {
                SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY + 5 + ii * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            }
            if ((trackH - 30) % 10 != 0) {
                int lastH = (trackH - 30) % 10;
                SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY + trackH - 15 - lastH, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            }
            SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY + trackH - 30, 0, 0, 6, 10, (byte) 0, (byte) 0, layer);
            SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY + trackH - 9, 6, 0, 6, 6, (byte) 0, (byte) 3, layer);
            trackY += 14;
            trackH -= 14;
            // The offset runs from 0 to thumbRange - 1, so the thumb moves from the top of the
            // shortened track down to trackH - maxColumns.
            SpriteRenderer.queueImageRegion(9, 15, trackX - maxRows, trackY - 9 + (trackH - maxColumns) * thumbOffset / (thumbRange - 1), 6, 6, 6, 4, (byte) 0, (byte) 0, layer);
        }

        pendingAction2 += pendingAction * 5;
        pendingAction2 = Math.min(totalLines - 130, pendingAction2);
        pendingAction2 = Math.max(0, pendingAction2);
    }

    /**
     * Same layout as drawHeader, but with aboutItems in a different text colour and the title
     * image taken from source row 30.
     */
    static void drawHelp() {
        int cx = Camera.cameraX + originX;
        int cy = Camera.cameraY + originY;
        drawFrame(cx - 5, cy);
        int cx1 = cx + 88 - 78;
        int cy1 = cy + 40;
        SpriteRenderer.queueImageRegion(9, 70, cx1 + 27 + 30, cy + 6, 0, 30, 44, 14, (byte) 0, (byte) 0, 10500);
        drawTextList(aboutItems, 16777215, cx1, cy1, 156, 152, 19, 10500);
        drawPageArrows(0, -1);
    }

    static void scrollByKey(int key) {
        handleScrollKey(key);
    }

    /**
     * Draws three background tiles down the frame and the header image twice: at x, and at x + 94
     * with transform 1.
     */
    private static void drawFrame(int x, int y) {
        SpriteRenderer.queueImageSized(9, 18, x + 9, y + 125, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 18, x + 9, y + 90, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 18, x + 9, y + 20, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 0, x, y, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 0, x + 94, y, (byte) 0, (byte) 1, 10500);
    }

    private static void drawBottomLabel(int icon) {
        int ax = Camera.cameraX + Camera.screenWidth / 2;
        int ay = Camera.cameraY + 320;
        SpriteRenderer.queueImageSized(9, 35, ax, ay, (byte) 5, (byte) 0, 10500);
    }

    /**
     * The panel is built from image pairs drawn at the same x + 88, one with anchor 6 and one with
     * transform 1, so each pair fills both sides of the centre. The body is on layer 10499, under
     * the 10500 content. The title is the 19 px strip at row tabIndex * 19 of image 39: tab 7
     * starts at source y 133.
     */
    private static void drawPanel(int x, int y, int layer, int tabIndex) {
        SpriteRenderer.queueImageSized(9, 0, x + 88, y, (byte) 6, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 0, x + 88, y, (byte) 0, (byte) 1, 10500);
        SpriteRenderer.queueImageSized(9, 18, x + 88, y + 28, (byte) 3, (byte) 0, 10499);
        SpriteRenderer.queueImageSized(9, 18, x + 88, y + 124, (byte) 3, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46, 0, 113, 84, 59, (byte) 6, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46, 0, 113, 84, 59, (byte) 0, (byte) 1, 10499);
        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46 + 59, 0, 59, 84, 54, (byte) 6, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46 + 59, 0, 59, 84, 54, (byte) 0, (byte) 1, 10499);
        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46 + 59 + 54, 0, 0, 84, 59, (byte) 6, (byte) 0, 10499);

        SpriteRenderer.queueImageRegion(9, 13, x + 88, y + 46 + 59 + 54, 0, 0, 84, 59, (byte) 0, (byte) 1, 10499);
        // tab 8 has no title
        if (tabIndex == 8) {
            return;
        }
        SpriteRenderer.queueImageRegion(9, 39, x + 88, y + 4, 0, tabIndex * (45 - 26), 56, 45 - 26, (byte) 3, (byte) 0, 10500);
    }

    /**
     * Cell i is placed at column i % perRow and row i / perRow.
     */
    private static void drawGrid(int x, int y, int w, int h, int slotCount, int perRow, int layer) {
        for (int i = 0; i < slotCount; i++) {
            int cx = x + (i % perRow * w);
            int cy = y + (i / perRow * h);
            SpriteRenderer.queueImageRegion(9, 3, cx, cy, 0, 0, 20, 20, (byte) 0, (byte) 0, layer);
        }
    }

    /**
     * Draws the icon of the entry at itemIds[index], and for the cell under the cursor an info box
     * of detailLines.length * fontHeight + 30 px: 4 lines at fontHeight 16 give 94 px. With
     * showPrice set the entry is cast to EquipStats, and a box placed above the cell gets an extra
     * 10 px gap.
     */
    private static void drawItemSlot(int x, int y, int index, int layer, boolean showPrice) {
        short[] item = (short[]) itemList.elementAt(itemIds[index]);
        if (showPrice) {
            BaseStats o = (EquipStats) GameWorld.itemOf(item);
            drawIcon(x, y, 10500, o.iconId);
            if (itemCursor == index) {
                int boxHeight = detailLines.length * GameCanvas2.fontHeight + 30;
                // the first two rows show the details below the slot, the others above it
                if (itemCursor < 7 * 2) {
                    drawInfoLines(o, y + 20, boxHeight, 10500);
                    return;
                }
                drawInfoLines(o, y - boxHeight - 10, boxHeight, 10500);
            }
            return;
        }
        BaseStats o = GameWorld.itemOf(item);
        drawIcon(x, y, 10500, o.iconId);

        if (itemCursor == index) {
            int boxHeight = detailLines.length * GameCanvas2.fontHeight + 30;
            if (itemCursor < 7 * 2) {
                drawInfoLines(o, y + 20, boxHeight, 10500);
                return;
            }
            drawInfoLines(o, y - boxHeight, boxHeight, 10500);
        }
    }

    /**
     * The icon sheet has 10 icons of 16 px per row: icon 23 is cut from column 3 and row 2, at
     * source (48, 32).
     */
    static void drawIcon(int x, int y, int layer, int icon) {
        int ix = icon % 10;
        int iy = icon / 10;
        int w = 16;
        int h = 16;
        SpriteRenderer.queueImageRegion(9, 45, x, y, ix * w, iy * h, w, h, (byte) 0, (byte) 0, layer);
    }

    /**
     * Returns one line: the tier name, found through the talent's bonusValues entry for the lead's
     * type, then the talent's display name and its effect text.
     */
    private static String[] describeItem(BattleUnit lead, Talent talemtarget) {
        Vector content = new Vector();
        String tString = Talent.getTierName(lead.talentActive[talemtarget.bonusValues[lead.type]]);
        tString += " " + talemtarget.displayName + " " + describeEffect(lead, talemtarget, false);
        content.addElement(tString);
        String[] infos = new String[content.size()];
        content.copyInto(infos);
        return infos;
    }
}
