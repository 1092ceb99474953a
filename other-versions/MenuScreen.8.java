/*
 * Runs a set of static menu screens: a paged skill list, a 7-by-5 item grid used by the palette
 * and shop screens, a save-slot list, quantity pickers for buying and selling, and a scrolling
 * help text. Key handlers change shared statics such as selectedIndex, itemCursor2, itemIds,
 * cellList, detailLines and the count and price fields. The draw methods read those same statics
 * each frame. Codes -1 to -4 move the cursor, -5 and -6 confirm, and -7 backs out. initItemList
 * has to fill cellList and itemIds before any grid, preview or price code indexes them, which is
 * why openShop and openScreen call it before they change scene.
 */
import java.util.Vector;

public final class MenuScreen {
    /**
     * Every draw method adds these to Screen.viewX and Screen.viewY to get the panel's top-left
     * corner.
     */
    private static int offsetX = 85, offsetY = 41;
    private static int menuIndex = 0, defaultState = 1;
    private static byte[][] tileData;
    static int anchorX;
    static int lastAction2;
    private static byte[] flagBytes;
    private static int pageOffset;
    /**
     * Per-icon frame arrays, indexed by a skill's iconIndex; drawSkillGrid writes element 0 just
     * before each draw, so one buffer gives both the selected and the unselected look.
     */
    private static byte[][] cellBuffers;
    /**
     * Shared cursor: in the skill list it indexes activeSkills; in the grid screens it is a cell
     * 0..34 and can point past the end of itemIds.
     */
    static int selectedIndex;
    /**
     * Detail text for the selected entry; it becomes an empty array when the cursor sits on an
     * empty grid cell.
     */
    private static String[] detailLines;
    /**
     * Selected save slot, always kept in 0..slotCount-1 by handleSaveKey.
     */
    static int optionCount;
    /**
     * Save progress step from 0 to 10; drawSaveSlots advances it once per frame while confirmOpen
     * is set.
     */
    private static int flashStep;
    static boolean confirmOpen;
    /**
     * Percentage applied to costs in computeSellPrice; openShop takes it from its caller, while
     * openScreen and loadItemPrice force 50.
     */
    private static int discountPercent;
    /**
     * Chosen quantity; the pickers keep it between 1 and aboutIconId.
     */
    private static int helpIconId;
    private static int aboutIconId;
    /**
     * Unit price; cursorIndex always holds lastItem times helpIconId and is recomputed after every
     * quantity change.
     */
    private static int lastItem;
    private static int cursorIndex;
    /**
     * selectItem sets this; when it is false, handlePurchaseKey charges Game.potential instead of
     * gold.
     */
    private static boolean isBuying;
    static int scrollOffset;
    /**
     * Scroll direction of -1, 0 or 1; drawTextBlock applies it every frame until resetScroll
     * clears it.
     */
    static byte lastAction;
    /**
     * Entries are short arrays: entry[1] packs the kind and the definition index, and
     * loadItemPrice uses entry[2] as the largest sellable count.
     */
    static Vector cellList;
    /**
     * cellList positions in display order: grid cell k shows itemIds[k].
     */
    static short[] itemIds;
    /**
     * First visible row of the five-row window in handleListKey.
     */
    private static int itemPosition;
    static int itemCursor2;
    private static String[] helpLines;

    /**
     * Draws a framed box of 125 by 88 with two centred text lines and two button images cut from
     * image 9 at its lower corners, all on layer 10700 rather than the 10500/10600 the list
     * screens use.
     */
    static void drawReturnConfirm() {
        int baseX = (Screen.viewX + offsetX), baseY = (Screen.viewY + offsetY);
        drawFrame(baseX + 12, baseY + 21, 125, 88, 10700);
        Painter.drawText("\u786E\u5B9A\u8981\u8FD4\u56DE", baseX + 12 + 125/2, baseY + 44 - 14, (byte)3, 0xFFFFFF, 10700);
        Painter.drawText("\u4E3B\u83DC\u5355\uFF1F", baseX + 12 + 125/2 + 3, baseY + 8 + 44, (byte)3, 0xFFFFFF, 10700);
        Painter.drawImageRegion(9, 16, baseX + 12 + 2, baseY + 20 + 88, 0, 0, 0x2C, 17, (byte)2, (byte)0, 10700);
        Painter.drawImageRegion(9, 16, baseX + 12 + 125 - 2, baseY + 20 + 88, 0x38, 0, 0x2C, 17, (byte)8, (byte)0, 10700);
    }

    /**
     * Keys -5 and -6 reset menuIndex and switch the game to mode 5/2; -7 changes to scene 29.
     * Every other key is ignored.
     */
    static void onCommandKey(int param1) {
        switch(param1) {
        case -6:
        case -5:
            menuIndex = 0;
            Game.instance.setMode((byte)5, (byte)2);
            break;
        case -7:
            SceneManager.changeScene((byte)29);
            break;
        }
    }

    /**
     * Draws the active hero's skill panel: the description window from detailLines, the cost of
     * the selected skill, a scrollbar and four empty row frames 24px apart, followed by the names
     * and icons of the current page.
     */
    static void drawSkillGrid() {
        int baseX = (Screen.viewX + offsetX), baseY = (Screen.viewY + offsetY);
        drawSubMenuPanel(baseX, baseY, 3);
        Hero _hero = BattleScene.heroes[BattleScene.activeHero];
        Skill _skill = _hero.activeSkills[selectedIndex];
        drawWindow(baseX + 5, baseY + 78 + 48, 140, 28, 10500);
        drawScrollingList(detailLines, baseX + 17, baseY + 78 + 50, 133, 26, 0xDA9953, 10500);
        drawSkillCost(_skill, baseX + 40, baseY + 2 + 154);
        drawScrollbar(baseX + 140, baseY + 30, _hero);
        drawArrows(-1, -1);
        for(int i = 0; i < 4; ++i) {
            Painter.drawImageRegion(9, 3, baseX + 5, baseY + 32 + i * 24, 0, 0, 20, 20, (byte)0, (byte)0, 10500);
            drawButtonPair(baseX + 20 + 7, baseY + 72 + 7 + i * 24, 0);
        }

        // the list shows the page of four skills that holds the selection
        int i = 0;
        while(i < 4) {
            // Integer division comes before the shift, so the page start rounds down to a multiple
            // of 4. For example, selectedIndex 6 gives (6/4)<<2 = 4: rows show skills 4..7 and row
            // 2 is highlighted.
            int n = (selectedIndex / 4 << 2) + i;
            // A last partial page stops early; with 6 skills the second page draws only rows for
            // skills 4 and 5.
            if(n >= _hero.activeSkills.length) {
                return;
            }

            Skill _skill2 = _hero.activeSkills[n];
            boolean succeed = selectedIndex % 4 == i;
            // n%4 equals i here because the page start is a multiple of 4; the selected name is
            // drawn in 0xFF0000 and the others in 0xFF.
            Painter.drawText(copyText(_skill2.name), baseX + 75 + 7, baseY + 33 + n % 4 * 24, (byte)3, succeed? 0xFF0000 : 0xFF, 10600);
            if(!succeed) {
                cellBuffers[_skill2.iconIndex][0] = 16;
                Painter.drawImageFrames(9, 44, baseX + 5 + 2, baseY + 34 + i * 24, cellBuffers[_skill2.iconIndex], (byte)0, (byte)0, 10600);
            } else {
                cellBuffers[_skill2.iconIndex][0] = 0;
                // Redraws the selected row's button pair in state 1 over the state-0 pair the
                // frame loop drew.
                drawButtonPair(baseX + 20 + 7, baseY + 72 + 7 + selectedIndex % 4 * 24, 1);
                Painter.drawImageFrames(9, 44, baseX + 5 + 2, baseY + 34 + i * 24, cellBuffers[_skill2.iconIndex], (byte)0, (byte)0, 10600);
            }

            ++i;
        }

    }

    /**
     * Returns a substring spanning the whole string, so the text is unchanged; a null argument
     * throws NullPointerException.
     */
    private static String copyText(String obj){
    	return obj.substring(0, obj.length());
    }
    
    /**
     * Wraps the skill cursor: -1 below 0 goes to length-1, and -2 past the end goes to 0. With 5
     * skills, -1 from 0 gives 4. loadDescription runs for every nav value, even one that moved
     * nothing.
     */
    static void moveCursor(Hero hero, int nav) {
        int length = hero.activeSkills.length;
        switch(nav) {
            case -1: {
                selectedIndex = (selectedIndex < 1? length - 1: selectedIndex - 1);
                break;
            }
            case -2: {
                selectedIndex = (selectedIndex + 1 >= length? 0: selectedIndex + 1);
                break;
            }
        }

        loadDescription();
    }

    /**
     * Moves over the 35-cell grid of 7 columns and 5 rows. -3/-4 step one cell and wrap between 0
     * and 34. -2 moves down a row, and from the bottom row (index ≥ 28) it wraps to the same
     * column on top: 30 gives 30%7 = 2. -1 moves up, and from the top row it adds 28: 2 gives 30.
     */
    static void handleIndexKey(int key) {
        switch(key) {
            case -3: {
                selectedIndex = (selectedIndex == 0? 34: selectedIndex - 1);
                showItemInfo();
                break;
            }
            case -4: {
                selectedIndex = (selectedIndex == 34? 0: selectedIndex + 1);
                showItemInfo();
                break;
            }
            case -2: {
                selectedIndex = (34 - selectedIndex < 7? selectedIndex % 7: selectedIndex + 7);
                showItemInfo();
                break;
            }
            case -1: {
                selectedIndex = (selectedIndex < 7? selectedIndex + 28: selectedIndex - 7);
                showItemInfo();
                break;
            }
            // Confirm stores the cell in itemCursor2 and then falls through, so both confirm and
            // back reset selectedIndex to 0.
            case -6:
            case -5:
            	itemCursor2 = selectedIndex;
            case -7:
                selectedIndex = 0;
                break;
        }
    }
	/**
	 * Compared with the raw packed entry[1] in handlePurchaseKey; that entry turns gold into
	 * potential rather than adding items.
	 */
	private static final int kItemStackSpanEquip = 16;
    /**
     * Draws the money bar, the panel and a 35-cell grid of 20x24 cells, highlights the selected
     * cell from image 9, then puts each itemIds entry into its cell with a 2px inset.
     */
    static void drawPaletteGrid() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawMoneyBar(baseX + 45, baseY + 155);
        drawSubMenuPanel(baseX, baseY, 7);
        drawTileGrid(baseX + 4, baseY + 31, 20, 24, 35, 7, 10500);
        Painter.drawImageRegion(9, 3, baseX + 4 + selectedIndex % ((int)7) * 20, baseY + 31 + selectedIndex/7 * 24, 20, 0, 20, 20, (byte)0, (byte)0, 10500);
        int itemIndex = 0;
        for(int col = 0; col < itemIds.length; col++){
            drawListItem(baseX + 4 + 2 + itemIndex % ((int)7) * 20, baseY + 31 + 2 + itemIndex/7 * 24, itemIds[col], 10500);
            itemIndex++;
        }
        drawArrows(-1, -1);
    }

    /**
     * The same four grid moves as handleIndexKey, with no confirm or back handling.
     */
    static void handleNavKey(int key) {
        switch(key) {
        case -3: {
            selectedIndex = (selectedIndex == 0? 34: selectedIndex - 1);
            showItemInfo();
            break;
        }
        case -4: {
            selectedIndex = (selectedIndex == 34? 0: selectedIndex + 1);
            showItemInfo();
            break;
        }
        case -2: {
            selectedIndex = (34 - selectedIndex < 7? selectedIndex % 7: selectedIndex + 7);
            showItemInfo();
            break;
        }
        case -1: {
            selectedIndex = (selectedIndex < 7? selectedIndex + 28: selectedIndex - 7);
            showItemInfo();
            break;
        }
        }

    }

    /**
     * Stacks the save slots 50px apart. The selected slot has its colours swapped: black fill, a
     * light border and white text.
     */
    static void drawSaveSlots() {
        int baseX = (Screen.viewX + offsetX), baseY = (Screen.viewY + offsetY);
        drawPanel(baseX - 5, baseY);
        int _saveSlotNum = baseX + 75 - 55;
        int xOffsetDialog = baseY + 10 + 13;

        for(int i = 0; i < SaveManager.slotCount; ++i) {
            boolean isSelected = i == MenuScreen.optionCount;
            Painter.drawRect(_saveSlotNum, xOffsetDialog + i * 50 + 15, 113, 44, true, isSelected? 0 : 0xE3D5A1);
            Painter.drawRect(_saveSlotNum - 2, xOffsetDialog + i * 50 + 15 - 2, 115, 46, false, isSelected? 0xE3D5A1 : 0);
            for(int j = 0; j < 2; j++){
            	// Builds the slot time from the four bytes of slotTimes[i] with separators between
            	// them; it is drawn only when slotData[i] is non-null.
            	String saveNumTime = SaveManager.slotTimes[i][0] + "\u6708" + SaveManager.slotTimes[i][1] + "\u65E5" + SaveManager.slotTimes[i][2] + "\u65F6" + SaveManager.slotTimes[i][3] + "\u5206";
                if(SaveManager.slotData[i] != null) {
                    Painter.drawText(SaveManager.slotLabels[i], _saveSlotNum + 110, xOffsetDialog + 52 + i * 50, (byte)7, isSelected? 0xFFFFFF : 0, 10500);
                    Painter.drawText(saveNumTime, _saveSlotNum + 50, xOffsetDialog + i * 50 + 27, (byte)4, isSelected? 0xFFFFFF: 0, 10500);
                }
            }
            String d;
            // A zero first time byte marks the slot as empty, and the fixed placeholder text is
            // drawn in its place.
            if(SaveManager.slotTimes[i][0] == 0) {
                d = null;
                d = "\u65E0\u8BB0\u5F55";
                Painter.drawText(d, _saveSlotNum + 28 + 27, xOffsetDialog + 21 + i * 50 + 20, (byte)4, isSelected? 0xFFFFFF : 0, 10500);
            } else {
                // digits of the save time, not drawn
                byte[] b = SaveManager.slotTimes[i];
                int[] digits = new int[11];
                digits[0] = b[0] / 10;
                digits[1] = b[0] % 10;
                digits[2] = 11;
                digits[3] = b[1] / 10;
                digits[4] = b[1] % 10;
                digits[5] = -1;
                digits[6] = b[2] / 10;
                digits[7] = b[2] % 10;
                digits[8] = 10;
                digits[9] = b[3] / 10;
                digits[10] = b[3] % 10;
            }
        }

        // The bar fill is 56*flashStep/10 pixels wide, so step 5 gives 28. saveProgress gets steps
        // 0 through 10, one per frame, then the step resets and the progress closes.
        if(MenuScreen.confirmOpen) {
            Painter.drawBar(baseX + 75 - 30, baseY + 158 - 3, 60, 6, true, (byte)2, 0xC3883B, 20500);
            Painter.drawBar(baseX + 75 - 30 + 2, baseY + 158 - 3 - 1, 56 * MenuScreen.flashStep / 10, 4, true, (byte)2, 0x482300, 20500);
            SaveManager.saveProgress(MenuScreen.optionCount, MenuScreen.flashStep);
            MenuScreen.flashStep++;
            if(MenuScreen.flashStep > 10) {
                MenuScreen.flashStep = 0;
                MenuScreen.confirmOpen = false;
            }
        }

        drawArrows(-1, -1);
    }

    /**
     * flag selects saving (true) or loading (false). Up adds slotCount-1 before the modulo so the
     * result never goes negative: with 3 slots, 0 goes to (0+2)%3 = 2.
     */
    static void handleSaveKey(int key, boolean flag) {
        switch(key) {
            case -1: {
                MenuScreen.optionCount = (MenuScreen.optionCount + SaveManager.slotCount - 1) % SaveManager.slotCount;
                break;
            }
            case -2: {
                MenuScreen.optionCount = (MenuScreen.optionCount + 1) % SaveManager.slotCount;
                break;
            }
            case -7: {
                SceneManager.setSceneTicks(SceneManager.previousState);
                break;
            }
            case -6:
			case -5: {
                // Saving only opens the progress; drawSaveSlots then performs the save over the
                // next frames.
                if(flag) {
                    MenuScreen.confirmOpen = true;
                    return;
                }

                // Loading refuses when byte 1 of the slot's time is zero and queues a dialog
                // instead.
                if(SaveManager.slotTimes[MenuScreen.optionCount][1] == 0) {
                    SceneManager.queueDialog(new String[]{"没有存档"});
                    return;
                }

                // Load sequence: record the slot in Game.pendingSlot, load string table 10, run
                // the script, switch to mode 6 and scene 1, then request a script run.
                Game.pendingSlot = (byte)MenuScreen.optionCount;
                Painter.loadStrings(10, new String[]{"0"});
                ScriptEngine.run(new String[]{"0"});
                Game.instance.loadMode((byte)6);
                SceneManager.changeScene((byte)1);
                Game.needScript = true;
            }
        }
    }

    /**
     * Price is the definition cost times discountPercent/100, with integer truncation: cost 75 at
     * 50 gives 37. Kind 0 uses itemDefs, kind 1 uses equipDefs, and any other kind is priced 0.
     */
    private static int computeSellPrice(short[] entry) {
        byte kind = Game.unpackKind(entry[1]);
        short index = Game.unpackIndex(entry[1]);
        Game.getItemDef(entry);
        switch(kind){
        case 0: {
            return Game.itemDefs[index].cost * discountPercent / 100;
        }
        case 1: {
            return Game.equipDefs[index].cost * discountPercent / 100;
        }
        default:
            return 0;
        }
    }

    /**
     * Makes one entry per code with a count of 1. The identity index array means grid cell k shows
     * codes[k]. The scene changes to 108 only when the game is not busy and the scene state is not
     * 50.
     */
    static void openShop(int shopId, short[] codes, int discount) {
        Vector combined = new Vector();
        discountPercent = discount;
        short[] indices = new short[codes.length];
        for(int i = 0; i < codes.length; i++){
            combined.addElement(Game.newItemEntry(shopId, codes[i], 1));
            indices[i] = (short)i;
        }
        initButtonRects(Screen.viewX + 27 + 5, Screen.viewY + 147, 170, 30);
        initItemList(combined, indices, true);
        if(Game.busy != true && SceneManager.sceneState != 50) {
            SceneManager.changeScene((byte)108);
        }
    }

    /**
     * Same grid as drawPaletteGrid, shifted 2px right and 1px up; the cursor highlight appears
     * only while the scene state is 53.
     */
    static void drawShopGrid() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawMoneyBar(baseX + 45, baseY + 155);
        drawSubMenuPanel(baseX, baseY, 7);
        drawTileGrid(baseX + 6, baseY + 30, 20, 24, 35, 7, 10500);
        if(SceneManager.sceneState == 53) {
            Painter.drawImageRegion(9, 3, baseX + 7 + selectedIndex % 7 * 20, baseY + 30 + selectedIndex / 7 * 24, 20, 0, 20, 20, (byte)0, (byte)0, 10500);
        }
        int itemIndex = 0;
        for(int col = 0; col < itemIds.length; col++){
            drawListItem(baseX + 7 + 2 + itemIndex % 7 * 20, baseY + 30 + 2 + itemIndex / 7 * 24, itemIds[col], 10500);
            itemIndex++;
        }
        drawArrows(-1, -1);
    }

    /**
     * Fills detailLines for the selected cell. An empty cell clears it. Kind 0 lists the title, an
     * extra fixed line when the item is not consumable, then describe() and the description, and
     * passes the lines to setDescLines. Kind 1 hands off to buildItemText. Other kinds leave the
     * old lines.
     */
    static void showItemInfo() {
        if(selectedIndex >= itemIds.length) {
            detailLines = new String[0];
            return;
        }
        short[] entry = (short[])cellList.elementAt(itemIds[selectedIndex]);
        byte kind = Game.unpackKind(entry[1]);
        switch(kind) {
        case 0: {
            UsableItem def = Game.itemDefs[Game.unpackIndex(entry[1])];
            Vector buf = new Vector();
            buf.addElement(((ItemData) def).title);
            if(def.consumable != true) {
                buf.addElement("\u4E0D\u6D88\u8017\u51FA\u624B");
            }
            buf.addElement(def.describe());
            buf.addElement(((ItemData) def).description);
            detailLines = new String[buf.size()];
            buf.copyInto(detailLines);
            setDescLines(detailLines);
            break;
        }
        case 1: {
            buildItemText(selectedIndex);
            break;
        }
        }
    }

    /**
     * Grid moves as in handleIndexKey. Back resets the cursor and goes to scene 109. Confirm on an
     * occupied cell saves the cursor in itemCursor2 and opens the quantity picker through
     * selectItem.
     */
    static void handleItemKey(int key) {
        switch(key) {
        case -3: {
            selectedIndex = (selectedIndex == 0? 34: selectedIndex - 1);
            showItemInfo();
            break;
        }
        case -4: {
            selectedIndex = (selectedIndex == 34? 0: selectedIndex + 1);
            showItemInfo();
            break;
        }
        case -2: {
            selectedIndex = (34 - selectedIndex < 7? selectedIndex % 7: selectedIndex + 7);
            showItemInfo();
            break;
        }
        case -1: {
            selectedIndex = (selectedIndex < 7? selectedIndex + 28: selectedIndex - 7);
            showItemInfo();
            break;
        }
        case -7: {
            selectedIndex = 0;
            SceneManager.changeScene((byte)109);
            break;
        }
        case -6:
		case -5: {
            if(selectedIndex >= itemIds.length) {
                return;
            }
            MenuScreen.itemCursor2 = selectedIndex;
            selectItem(itemIds[selectedIndex], true);
            break;
        }
        }
    }

    /**
     * listPos is a cellList index, not a grid cell. The quantity starts at 1, the unit price uses
     * the current discountPercent, and the cap comes from the definition's maxValue. In battle it
     * sets battle state 10; otherwise it goes to scene 54.
     */
    static void selectItem(int listPos, boolean isBuy) {
        helpIconId = 1;
        aboutIconId = 1;
        short[] entry = (short[])cellList.elementAt(listPos);
        ItemData def = Game.getItemDef(entry);
        lastItem = computeSellPrice(entry);
        aboutIconId = def.maxValue;
        cursorIndex = helpIconId * lastItem;
        isBuying = true;
        if(Game.busy == true) {
            BattleScene.setState((byte)10);
            return;
        }
        SceneManager.changeScene((byte)54);
    }

    /**
     * Reads cellList at itemCursor2 directly, whereas drawSelectedPreview maps its cursor through
     * itemIds first.
     */
    static void drawItemPreview() {
        int baseX = (Screen.viewX + offsetX + 75), baseY = (Screen.viewY + offsetY);
        Game.getItemDef((short[])cellList.elementAt(itemCursor2));
        drawDetailPanel(baseX, baseY + 78 - 16);
    }

    /**
     * Left/right step the quantity by one within [1, aboutIconId]. Down drops it by ten with a
     * floor of 1, and up raises it by ten with a cap at the maximum: with a cap of 25, 12 goes to
     * 22, then to 25.
     */
    static void handlePurchaseKey(int key) {
        switch(key) {
        case -3: {
            if(helpIconId > 1) {
                --helpIconId;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -4: {
            if(helpIconId < aboutIconId) {
                ++helpIconId;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -2: {
            if(helpIconId > 10) {
                helpIconId -= 10;
            } else {
                helpIconId = 1;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -1: {
            if(helpIconId < aboutIconId - 10) {
                helpIconId += 10;
            } else {
                helpIconId = aboutIconId;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -6:
		case -5: {
            // Gold purchase: too little gold only queues a dialog. Otherwise the entry is found
            // through itemIds at itemCursor2.
            if(isBuying) {
                if(Game.gold < cursorIndex) {
                    SceneManager.queueDialog(new String[]{"\u91D1\u94B1\u4E0D\u8DB3\uFF01", "\u5728\u5546\u57CE\u4E2D\u53EF\u8D2D\u4E70"});
                } else {
                    short[] entry = (short[])cellList.elementAt(itemIds[itemCursor2]);
                    byte kind = Game.unpackKind(entry[1]);
                    short index = Game.unpackIndex(entry[1]);
                    // The special entry costs gold and adds 3 potential per unit: 4 units at 20
                    // each take 80 gold and give 12 potential.
                    if(entry[1] == kItemStackSpanEquip) {
                        Game.gold -= cursorIndex;
                        Game.potential += helpIconId * 3;
                        SceneManager.queueDialog(new String[]{"\u5931\u53BB\u91D1\u94B1" + cursorIndex + "\u4E24", "\u63D0\u5347\u4E86" + helpIconId * 3 + "\u70B9\u6F5C\u80FD"});
                    } else if(Game.hasRoom(kind, index, helpIconId)) {
                        Game.addItemStacks(kind, index, helpIconId, true);
                        Game.gold -= cursorIndex;
                        SceneManager.queueDialog(new String[]{"\u5931\u53BB\u91D1\u94B1" + cursorIndex + "\u4E24", "\u5F97\u5230" + ((ItemData) Game.getItemByKind(kind, index)).title + 'x' + helpIconId});
                    }
                }
            } else if(Game.potential < cursorIndex) {
                SceneManager.queueDialog(new String[]{"\u6F5C\u80FD\u70B9\u4E0D\u8DB3\uFF01", "\u5728\u5546\u57CE\u4E2D\u53EF\u8D2D\u4E70"});
            } else {
                short[] entry = (short[])cellList.elementAt(itemIds[itemCursor2]);
                byte kind = Game.unpackKind(entry[1]);
                short index = Game.unpackIndex(entry[1]);
                if(Game.hasRoom(kind, index, helpIconId)) {
                    Game.addItemStacks(kind, index, helpIconId, true);
                    Game.potential -= cursorIndex;
                    SceneManager.queueDialog(new String[]{"\u5931\u53BB\u6F5C\u80FD" + cursorIndex + "\u70B9", "\u5F97\u5230#H" + ((ItemData) Game.getItemByKind(kind, index)).title + "#Ax" + helpIconId});
                }
            }

            // Every confirm ends with the same exit as back: battle state 9 when busy, scene 51
            // when a dialog is open, otherwise scene 53.
            if(Game.busy == true) {
                BattleScene.setState((byte)9);
                System.out.println("isBattle");
                return;
            }

            if(Game.dialogOpen) {
                SceneManager.changeScene((byte)51);
                System.out.println("issmmshop");
                return;
            }

            SceneManager.changeScene((byte)53);
            System.out.println("else");
            return;
        }
        case -7: {
            if(Game.busy == true) {
                BattleScene.setState((byte)9);
                return;
            }

            if(Game.dialogOpen) {
                SceneManager.changeScene((byte)51);
                return;
            }

            SceneManager.changeScene((byte)53);
            break;
        }
        }
    }

    /**
     * Sets a fixed 50% rate, clears placed objects and caches, swaps image set 2 for set 9, then
     * lists the inventory slots whose kind matches action before entering scene 52. The images
     * load first because the following screens draw from image 9.
     */
    static void openScreen(int action) {
        lastAction2 = action;
        discountPercent = 50;
        Screen.placedObjects = null;
        Painter.unloadImages(2);
        Screen.clearCaches();
        Painter.loadImages(9);
        initItemList(Game.inventory, Game.findSlotsByKind(lastAction2), true);
        SceneManager.changeScene((byte)52);
    }

    /**
     * Draws the panel, tab 6 and the arrows, whose first argument depends on whether lastAction2
     * is 0, then the gold icon and amount below the panel.
     */
    static void drawShopFooter() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawSubMenuPanel(baseX, baseY, 0);
        drawTab(6, baseX + 150 - 50, baseY, false);
        drawArrows(lastAction2 == 0? 1: -1, 0);
        int _offsetX = Screen.viewX + offsetX, _offsetY = Screen.viewY + offsetY + 5;
        Painter.drawImage(9, 46, _offsetX + 60, _offsetY + 199, (byte)0, (byte)0, 10500);
        Painter.drawNumber(Game.gold, 9, 10, _offsetX + 90, _offsetY + 201, 10, 1, (byte)3, 10500);
    }

    /**
     * Moves the list cursor with a five-row window starting at itemPosition. Down past the window
     * makes the cursor the last visible row: with itemPosition 0, moving to 5 sets itemPosition to
     * 1. Confirm prices the entry only if the list is non-empty. Back unloads image set 9, which
     * openScreen loaded.
     */
    static void handleListKey(int key) {
        int count = itemIds.length;
        switch(key) {
        case -1: {
            if(itemCursor2 > 0) {
                --itemCursor2;
            }

            if(itemCursor2 < itemPosition) {
                itemPosition = itemCursor2;
            }

            showItemInfo();
            break;
        }
        case -2: {
            if(itemCursor2 < count - 1) {
                ++itemCursor2;
            }

            if(itemCursor2 >= itemPosition + 5) {
                itemPosition = itemCursor2 - 5 + 1;
            }

            showItemInfo();
            break;
        }
        case -6:
		case -5: {
            if(count > 0) {
                loadItemPrice(itemIds[itemCursor2]);
            }
            break;
        }
        case -7: {
            Painter.unloadImages(9);
            Game.camera.reset();
            SceneManager.changeScene((byte)7);
            break;
        }
        }
    }

    /**
     * Resets the rate to 50 before pricing. The quantity starts at 1 and is capped by the entry's
     * own count in entry[2].
     */
    private static void loadItemPrice(int listPos) {
        short[] entry = (short[])cellList.elementAt(listPos);
        discountPercent = 50;
        lastItem = computeSellPrice(entry);
        helpIconId = 1;
        aboutIconId = entry[2];
        cursorIndex = helpIconId * lastItem;
    }

    static void drawSelectedPreview() {
        int baseX = (Screen.viewX + offsetX + 75), baseY = (Screen.viewY + offsetY);
        Game.getItemDef((short[])cellList.elementAt(itemIds[selectedIndex]));
        drawDetailPanel(baseX, baseY + 78 - 16);
    }

    /**
     * Unlike handlePurchaseKey, up and down wrap the quantity: down from 1 goes to the maximum and
     * up from the maximum goes to 1. Left and right step by ten with clamping.
     */
    static void handleBuyKey(int key) {
        switch(key) {
        case -2: {
            helpIconId = helpIconId == 1? aboutIconId: helpIconId - 1;
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -1: {
            helpIconId = helpIconId == aboutIconId? 1: helpIconId + 1;
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -3: {
            if(helpIconId > 10) {
                helpIconId -= 10;
            } else {
                helpIconId = 1;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -4: {
            if(helpIconId < aboutIconId - 10) {
                helpIconId += 10;
            } else {
                helpIconId = aboutIconId;
            }
            cursorIndex = lastItem * helpIconId;
            break;
        }
        case -6:
		case -5: {
            // From state 61 it sells the quantity from the stack, rebuilds the list, refreshes the
            // details and goes to scene 60. From 63 it also rebuilds the codes for equipment type
            // 17 and the item text, then goes to scene 70.
            switch(SceneManager.previousState) {
            case 61: {
                cellList.elementAt(itemIds[selectedIndex]);
                Game.reduceStack(itemIds[selectedIndex], helpIconId);
                initItemList(Game.inventory, Game.scheduleScene(flagBytes[lastAction2], (byte)17), true);
                showItemInfo();
                SceneManager.changeScene((byte)60);
                break;
            }
            case 63: {
                cellList.elementAt(itemIds[selectedIndex]);
                Game.reduceStack(itemIds[selectedIndex], helpIconId);
                initItemList(Game.inventory, Game.scheduleScene(flagBytes[lastAction2], (byte)17), true);
                initItemCodes(Game.inventory, Game.findEquipsByType(new byte[]{17}), true);
                buildItemText(selectedIndex);
                SceneManager.changeScene((byte)70);
            }
            }

            // The total is credited after either branch, and also when previousState matches
            // neither.
            Game.addGold(cursorIndex);
            break;
        }
        // Back returns to scene 61 or 70 to match the screen it came from; any other previous
        // state stays put.
        case -7: {
            switch(SceneManager.previousState) {
            case 61: {
                SceneManager.changeScene((byte)61);
                break;
            }
            case 63:
                SceneManager.changeScene((byte)70);
            }
        }
        }
    }

    /**
     * Draws the panel and its title image, then the help text in a 122x128 area 22px below the
     * top.
     */
    static void drawTitleBar() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawPanel(baseX - 6, baseY);
        Painter.drawImageRegion(9, 70, baseX + (75) - 21, baseY - 6, 0, 15, 44, 14, (byte)0, (byte)0, 10500);
        int _posX = baseX + 75 - 61;
        baseY += 20 + 2;
        drawTextBlock(helpLines, 0xE7E6E2, _posX, baseY, 122, 128, 19, 10500);
        drawArrows(0, -1);
    }

    /**
     * Only records the scroll direction; drawTextBlock applies it each frame until resetScroll
     * clears it. Back restores the previous scene's ticks.
     */
    static void handleScrollKey(int param1) {
        switch(param1) {
        case -2: {
            lastAction = 1;
            break;
        }
        case -1: {
            lastAction = -1;
            break;
        }
        case -7: {
            SceneManager.setSceneTicks(SceneManager.previousState);
            break;
        }
        }
    }

    static void resetScroll() {
        lastAction = 0;
    }

    private static void drawTextBlock(String[] lines, int color, int posX, int posY, int width, int height, int lineHeight, int layer){
        // Characters per wrapped row: with charWidth 12, 118/12 gives 9.
        int columnWidth = 118 / SceneManager.charWidth;
        Painter.setClip(posX, posY, 122, 128, 10500);
        int linePos = posY - scrollOffset;
        int i = 0;
        for(int obj = 0; obj < lines.length; obj++){
			i += drawWrappedText(lines[obj], (lines[obj].equals("\u2193") ? posX + 61 : posX), linePos + i * 19, 19, color, 10500, columnWidth, (byte) 0);
        }
        Painter.setClip(Screen.viewX, Screen.viewY, 320, 240, 10500);
        // k is the total text height; the slider range is k-128+1.
        int k = i * 19;
        drawSlider(scrollOffset, k - 128 + 1, posX + 122, posY, 128, 10500);
        // scroll by the held direction, kept inside the text height
        scrollOffset += lastAction * 5;
        // Applying min before max means text shorter than 128px (k-128 negative) always ends at
        // offset 0. For k = 190 the offset stops at 62, reached in steps of 5.
        scrollOffset = Math.min(k - 128, scrollOffset);
        scrollOffset = Math.max(0, scrollOffset);
    }

}
