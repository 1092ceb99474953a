/*
 * Static helpers for a set of in-game menu screens: a quest list with a scrollable reward panel,
 * the main submenu, the volume setting, the return-to-menu confirmation, the target list, the item
 * and shop grids, and the save/load slot list. Each screen has a draw method that queues sprites,
 * text and rectangles into SpriteRenderer at a layer number, and a key handler that updates shared
 * static cursor fields and switches GameCanvas state. Every draw positions its panel at
 * Camera.viewX/viewY plus offsetX/offsetY. Because cursorIndex, settingIndex and detailLines are
 * shared, the screen that is entered must reset or rebuild them before its draw method runs.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas subclass, but every member shown is static, so all the screens share a single copy of
 * their cursor and scroll state.
 */
public class BattleState extends Canvas implements Runnable
{







    /**
     * Selected save slot in drawRecordList and handleRecordKey, and set to 0 by the submenu before
     * it opens state 12.
     */
    static int bagPageCount;
    static boolean animating;



    /**
     * The scroll limit keeps the last page full. For example, with 4 text lines and 2 sub-task
     * items, total is 6 and 3 rows are visible, so settingIndex stops at 3.
     */
    public static void handleScrollKey(int key)
    {
        SubTaskReader subTask = DatabaseReaders.subTasks[cursorIndex];
        int visibleRows = 3;
        int total = detailLines.length + subTask.itemRefs.length;
        switch(key)
        {
        case  -7 : 
            settingIndex = 0;
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -2: 
            if(settingIndex + visibleRows < total)
                settingIndex++;
            break;
        case  -1: 
            if(settingIndex > 0)
                settingIndex--;
            break;
        }
    }

    public static void drawDetailPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int layer = 10500;
        drawLargeFrame(x, y, 10500, 5);
        drawScrollArrows(-1, -1);
        y += 55;
        drawItemList2(x, y, layer);
    }

    /**
     * Shows four quests per page, choosing the page from the cursor. For example, cursorIndex 6
     * gives page 1 and indexes 4 to 7, and indexes at or past the list length are skipped. Quests
     * of category 1 get an extra icon, and the selected row gets a pointer that bobs by one pixel
     * using menuIndex % 4 / 2.
     */
    private static void drawItemList2(int x, int y, int layer)
    {
        int length = DatabaseReaders.manualEntries.length;
        int rows = 4;
        int page = cursorIndex / rows;
        for(int row = 0; row < rows; row++)
        {
            int index = page * rows + row;
            if(index >= length)
                continue;
            int selected = index == cursorIndex ? 1 : 0;
            drawPanel(x + 25, (y - 38) + row * 32, 100, 28, layer);
            SpriteRenderer.addOutlinedText(DatabaseReaders.manualEntries[index].name, x + 75, (y - 40)+ row * 32 + (30 - GameCanvas.cellSize)/2, (byte)3, 0xbb4a00, 0xffffff, layer);
            if(DatabaseReaders.manualEntries[index].category == 1)
                SpriteRenderer.addImage(9, 29, x + 120, (y + row * 32) + 18, (byte)0, (byte)0, layer);

            if(selected != 0)
                SpriteRenderer.addImage(9, 75, x + 18, ((y + row * 32) - 26) + GMIDlet.frameCount % 4 / 2, (byte)0, (byte)0, layer + 1);
        }

        drawFrame(cursorIndex,length, x + 135, y - 26, 105, layer + 1);
        // The reward panel is overlaid only in state 86, the state that handleItemSelect enters on
        // confirm.
        if(GameCanvas.screenState == 86)
            drawDetailText(x + 13, y + 4, layer + 10);
    }

    private static void drawDetailText(int x,int y,int layer)
    {
        drawPanel(x, y - 35, 125, 110, layer);
        ManualEntry entry = DatabaseReaders.manualEntries[cursorIndex];
        drawTextList2(detailLines,entry.requiredIds,entry.prerequisiteIds, settingIndex, x + 4, y - 31, 130, 100, layer);
    }

    /**
     * Lists the text lines first and then one row per entry of count. Row index minus texts.length
     * picks both the definition id from count and the amount from the parallel array count2. The
     * row count comes from the cell size, for example 100 / (12 + 2) = 7 rows when cellSize is 12.
     * Item rows advance by cellSize + 3 rather than cellSize + 2.
     */
    private static void drawTextList2(String[] texts,int[] count,int[] count2,int start,int x,int y,int w,int h,int layer)
    {
        int rows = 100 / (GameCanvas.cellSize + 2);
        int total = texts.length + count.length;
        int end = start + rows;
        for(int row = 0; row < rows; row++)
        {
            int index = start + row;
            if(index < texts.length)
            {
                SpriteRenderer.addText(texts[index], x, y + row * (GameCanvas.cellSize + 2), (byte)0, 16777215, layer);
            } else
            if(count != null && count.length >= 1)
            {
                // entries past the text lines show item icon, name and amount
                Grade grade = DatabaseReaders.consumableDefs[count[index - texts.length]];
                int count3 = count2[index - texts.length];
                drawIcon(x, y + row * (GameCanvas.cellSize + 3) + 2, layer, grade.maxRarity);
                SpriteRenderer.addText(new StringBuffer()
                    .append(grade.name).append("x").append(count3).toString(), x + 20, y + row * (GameCanvas.cellSize + 3), (byte)0, 16777215, layer);
            }
        }

        drawFrame(start, total - rows + 1, x + w - 20, y + 5, h - 10, layer);
    }

    /**
     * Uses the same rows-per-panel formula as drawTextList2, so scrolling stops where the drawn
     * list ends. For example, with 7 visible rows, 4 lines and 5 required items, settingIndex
     * ranges from 0 to 2.
     */
    public static void scrollItemDetail(int key)
    {
        ManualEntry entry = DatabaseReaders.manualEntries[cursorIndex];
        int visibleRows = 100 / (GameCanvas.cellSize + 2);
        int total = detailLines.length +entry.requiredIds.length;
        switch(key)
        {
        case  -7 : 
            settingIndex = 0;
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -2: 
            if(settingIndex + visibleRows < total)
                settingIndex++;
            break;
        case  -1: 
            if(settingIndex > 0)
                settingIndex--;
            break;
        }
    }

    /**
     * Moving the cursor clamps at both ends instead of wrapping. Confirming builds the reward
     * lines before the next draw shows them in state 86.
     */
    public static void handleItemSelect(int key)
    {
        int length = DatabaseReaders.manualEntries.length;
        int end = settingIndex + Math.min(4, length - settingIndex);
        switch(key)
        {
        case  -7 : 
                GameCanvas.setState((byte)3);
            break;
        case  -5:
        case  -6: 
            GameCanvas.setState((byte)86);
            buildItemDescription(cursorIndex);
            break;
        case  -2 : 
                cursorIndex = cursorIndex == length - 1 ? length - 1 : ++cursorIndex;
            break;
        case  -1: 
                cursorIndex = cursorIndex == 0 ? 0 : --cursorIndex;
            break;
        }
    }

    /**
     * Only the header, the silver amount taken from entry.group, the experience taken from
     * entry.value and an items header are built here. The item rows themselves are added during
     * drawing from entry.requiredIds.
     */
    static void buildItemDescription(int index)
    {
        ManualEntry entry = DatabaseReaders.manualEntries[index];
        Vector vector = new Vector();
        vector.addElement("任务奖励：");
        vector.addElement(new StringBuffer().append("银两：").append(entry.group).toString());
        vector.addElement(new StringBuffer().append("经验：").append(entry.value).toString());
        vector.addElement("物品：");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    public static void drawItemPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawLargeFrame(x, y, 10500, 6);
        drawMenuButtons(x + 75, y + 68, shopIndex);
        drawScrollArrows(-1, -1);
    }

    /**
     * Each row label is a 50x16 region of image 112. The row's frame number times 16 gives the
     * source y, and the source x is 0 for the selected row and 50 otherwise. For example, row 2
     * unselected reads from (50, 96).
     */
    public static void drawMenuButtons(int x, int y, int selected)
    {
        int[] rowFrames = {
            0, 5, 6, 7
        };
        for(int i = 0; i < rowFrames.length; i++) {
            if(i == selected) {
                drawHeroButtons(x - 54, y + selected * 24 + 16, 10500, 1);
                SpriteRenderer.addImageRegion(9, 112, x - 25, y + selected * 24 - 31, 0, rowFrames[selected] * 16, 50, 16, (byte)0, (byte)0, 10550);
            } else {
                drawHeroButtons(x - 54, y + i * 24 + 16, 10500, 0);
                SpriteRenderer.addImageRegion(9, 112, x - 25, y + i * 24 - 31, 50, rowFrames[i] * 16, 50, 16, (byte)0, (byte)0, 10550);
            }
        }
    }

    /**
     * Volume moves in steps of 12. The field is clamped to the range 0 to 84 after setVolume runs,
     * which gives at most 7 bars in drawCounter.
     */
    static void handleMusicKey(int key)
    {
        switch(key)
        {
        case  -7 : 
        case  -5 : 
        case  -6 : 
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -4: 
            MusicPlayer.setVolume(MusicPlayer.volume + 12);
            break;
        case  -3: 
            MusicPlayer.setVolume(MusicPlayer.volume - 12);
            break;
        }
        MusicPlayer.volume = Math.max(Math.min(MusicPlayer.volume, 84), 0);
    }

    /**
     * Same stepping as handleMusicKey, but the clamp is 96 and every exit key goes to state 2.
     */
    static void handleVolumeKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            GameCanvas.setState((byte)2);
            break;
        case  -6 : 
        case  -5 : 
            GameCanvas.setState((byte)2);
            break;
        case  -4: 
            MusicPlayer.setVolume(MusicPlayer.volume + 12);
            break;
        case  -3: 
            MusicPlayer.setVolume(MusicPlayer.volume - 12);
            break;
        }
        MusicPlayer.volume = Math.max(Math.min(MusicPlayer.volume, 96), 0);
    }

    public static void drawCounter()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawFrameBorders(x - 6, y, 10500);
        SpriteRenderer.addImageRegion(9, 70, x + 54, y - 6, 0, 0, 44, 14, (byte)0, (byte)0, 10500);
        for(int i = 0; i < 7; i++)
            SpriteRenderer.addImageRegion(9, 67, x + 41 + i * 10, y + 115, i * 7, 0, 7, 47, (byte)2, (byte)0, 10500);

        // One bar is drawn per full 12 volume units. For example, volume 36 draws 3 bars over the
        // 7 empty slots.
        for(int i = 0; i < MusicPlayer.volume / 12; i++)
            SpriteRenderer.addImageRegion(9, 67, (x + 42) + i * 10, (y + 114), 49 + i * 6, 0, 5, 47, (byte)2, (byte)0, 10500);

        drawScrollArrows(-1, -1);
    }

    /**
     * Key -2 wraps past the last entry to 0 and key -1 wraps from 0 to the last entry. Confirming
     * opens the state that matches shopIndex, and bagPageCount is reset before state 12 opens.
     */
    static void handleSubmenuKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            shopIndex = 0;
            GameCanvas.setState((byte)3);
            break;
        case  -5:
        case  -6 : 
            switch(shopIndex)
            {
            default:
                break;
            case -7:
                GameCanvas.setState((byte)29);
                break;
            case  0: 
                bagPageCount = 0;
                GameCanvas.setState((byte)12);
                break;
            case  1: 
                GameCanvas.setState((byte)5);
                break;
            case  2: 
                GameCanvas.setState((byte)62);
                break;
            case  3: 
                GameCanvas.setState((byte)71);
                break;
            }
            break;
        case  -2 : 
            shopIndex = shopIndex == menuItemMap.length - 1 ? 0 : ++shopIndex;
            break;
        case  -1: 
            shopIndex = shopIndex == 0 ? menuItemMap.length - 1 : --shopIndex;
            break;
        }
    }

    static void drawConfirmDialog()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int w = 125;
        int h = 88;
        int layer = 10700;
        // Centres the 125-wide frame in a 150-wide area: (150 - 125) / 2 = 12 pixels from x.
        drawFrame(x + (150 - w) / 2, y + 21, w, h, layer);
        SpriteRenderer.addText("确定要返回", x + 74, y + h / 2 - 14, (byte)3, 16777215, layer);
        SpriteRenderer.addText("主菜单？", x + 77, y + 8 + h / 2, (byte)3, 16777215, layer);
        SpriteRenderer.addImageRegion(9, 16, x + (150 - w) / 2 + 2, y + 20 + h, 0, 0, 44, 17, (byte)2, (byte)0, layer);
        SpriteRenderer.addImageRegion(9, 16, (x + (150 - w) / 2 + w) - 2, y + 20 + h, 56, 0, 44, 17, (byte)8, (byte)0, layer);
    }

    /**
     * Cancel returns to state 29. Confirm clears menuIndex and hands the transition to
     * DatabaseReaders.instance.scheduleAction.
     */
    static void handleBackKey(int key)
    {
        switch(key)
        {
        case  -7 : 
            GameCanvas.setState((byte)29);
            break;
        case  -5:
        case  -6 : 
            menuIndex = 0;
            DatabaseReaders.instance.scheduleAction((byte)5, (byte)2);
            break;
        }
    }

    /**
     * The panels, detail text, target data and arrows are queued before the row loop because that
     * loop returns early once it passes the last target.
     */
    static void drawSlotPanel()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int layer = 10500;
        drawSmallFrame(x, y, 10500, 3);
        Unit unit = BattleScreen.units[BattleScreen.activeIndex];
        UnitData target = unit.attackTargets[cursorIndex];
        char[][] cs = new char[2][];
        drawPanel(x + 5, (y + 48) + 78, 140, 28, layer);
        drawScrollingList(detailLines, x + 17, (y + 50) + 78, 133, 26, 14326099, 10500);
        drawUnitBars(target, x + 2 + 38, y + 156, 72, 36, 10601);
        drawXpBar(x + 140, y + 30, unit);
        drawScrollArrows(-1, -1);
        for(int i = 0; i < 4; i++)
        {
            SpriteRenderer.addImageRegion(9, 3, x + 5, (y + 32) + i * 24, 0, 0, 20, 20, (byte)0, (byte)0, 10500);
            drawHeroButtons(x + 27, (y + 79) + i * 24, layer, 0);
        }
        for(int i = 0; i < 4; i++)
        {
            // Four targets per page. For example, cursorIndex 5 draws indexes 4 to 7.
            int index = cursorIndex / 4 * 4 + i;
            if(index >= unit.attackTargets.length)
                return;
            UnitData entry = unit.attackTargets[index];
            int colorIndex = 0;
            int selected = cursorIndex % 4 == i ? 1 : 0;
            SpriteRenderer.addText(copyText(entry.name), x + 82, (y + (index % 4) * 24) + 33, (byte)3, selected != 0 ? 16711680 : 255, 10600);
            if(selected == 0)
            {
                // Element 0 of the shared colour row is overwritten before each draw: 16 for
                // normal rows and 0 for the selected row.
                iconRegions[entry.defense][0] = 16;
                SpriteRenderer.addImageRect(9, 44, x + 7, (y + i * 24) + 34, iconRegions[entry.defense], (byte)0, (byte)0, 10600);
            } else
            {
                iconRegions[entry.defense][0] = 0;
                drawHeroButtons(x + 27, (y + 79) + (cursorIndex % 4) * 24, 10500, 1);
                SpriteRenderer.addImageRect(9, 44, x + 7, (y + i * 24) + 34, iconRegions[entry.defense], (byte)0, (byte)0, 10600);
            }
        }
    }

    /**
     * Returns a substring that spans the whole text.
     */
    static String copyText(String text)
    {
        return text.substring(0, text.length());
    }

    /**
     * Both directions wrap around the target list, and the detail text is reloaded after every
     * move.
     */
    static void moveSlot(Unit unit,int key)
    {
        int length = unit.attackTargets.length;
        int half = length / 3;
        int step = 1;
        int rows = 4;
        switch(key)
        {
        case  -2:
            cursorIndex = cursorIndex + 1 >= length ? 0 : cursorIndex + step;
            break;
        case  -1: 
            cursorIndex = cursorIndex < step ? length - 1 : cursorIndex - step;
            break;
        }
        loadDetails();
    }

    /**
     * Treats the grid as 35 cells (7 x 5) whatever the length of itemIds. Key -2 moves down by 7,
     * and from the last row it wraps to the top with the same column, so cell 30 goes to 2. Key -1
     * from the top row adds 28, so cell 3 goes to 31.
     */
    static void handleFixedGridKey(int key)
    {
        int length = itemIds.length;
        int columns = 1;
        int rows = 7;
        int pages = 5;
        switch(key)
        {
        case  -5:
        case  -6: 
            // The confirmed cell is kept in lastWIndex before the cursor is reset.
            lastWIndex = cursorIndex;
            cursorIndex = 0;
            break;
        case  -7:
            cursorIndex = 0;
            break;
        case  -4 : 
            cursorIndex = cursorIndex == rows * pages - columns ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? rows * pages - columns : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = rows * pages - 1 - cursorIndex < rows ? cursorIndex % rows : cursorIndex + rows;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < rows ? cursorIndex + rows * (pages - 1) : cursorIndex - rows;
            refreshDetail();
            break;
        }
        
    }


    static void drawInventoryGrid()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int columns = 7;
        int cell = 20;
        int rowHeight = 24;
        int layer = 10500;
        drawSlotFrame(x + 7 + 38, y + 155, 10500);
        drawSmallFrame(x, y, 10500, 7);
        drawGrid(x + 4, y + 31, cell, rowHeight, 35, columns, layer);
        // The highlight comes from the second 20-pixel column of image 3. For example, cursorIndex
        // 9 lands in column 2, row 1, at x + 44 and y + 55.
        SpriteRenderer.addImageRegion(9, 3, x + 4 + (cursorIndex % 7) * cell, (y + 31) + (cursorIndex / 7) * rowHeight, cell, 0, cell, cell, (byte)0, (byte)0, layer);
        for(int i = 0; i < itemIds.length; i++)
            drawItemSlot(x + 4 + 2 + (i % columns) * cell, (y + 31) + 2 + (i / columns) * rowHeight, itemIds[i], true, layer, false);

        drawScrollArrows(-1, -1);
    }

    /**
     * Same 7 x 5 navigation as handleFixedGridKey, with factor multiplying the row count. Every move
     * refreshes the detail lines.
     */
    static void handleGridKeyAlt(int key)
    {
        int length = itemIds.length;
        int factor = 1;
        int columns = 7;
        int rows = 5;
        switch(key)
        {
        case  -4 : 
            cursorIndex = cursorIndex == columns * rows * factor - 1 ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? columns * rows * factor - 1 : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = columns * rows * factor - 1 - cursorIndex < columns ? cursorIndex % columns : cursorIndex + columns;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < columns ? cursorIndex + columns * (rows * factor - 1) : cursorIndex - columns;
            refreshDetail();
            break;
        }
    }


    static void drawRecordList()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        drawFrameBorders(x - 5, y, 10500);
        int width = 111;
        int height = 42;
        int listX = x + 75 - width / 2;
        int listY = y + 23;
        int rowGap = 50;
        // Slots are stacked 50 pixels apart. The selected slot is filled black with a coloured
        // outline, and the other slots invert those colours.
        for(int i = 0; i < SaveStore.slotCount; i++)
        {
            boolean selected = i == bagPageCount;
            SpriteRenderer.addRoundRect(listX, listY+ 15 + rowGap * i, width + 2, height + 2, 4, 4, true, (byte)0, selected ? 0x0 : 0xe3d5a1, 10500);
            SpriteRenderer.addRoundRect(listX - 2, listY+ 15 + rowGap * i - 2, width + 4, height + 4, 4, 4, false, (byte)0, !selected ? 0x0 : 0xe3d5a1, 10500);
            String mapTitle = DatabaseReaders.mapView.name;
            for(int j = 0; j < 2; j++)
            {
                String stamp = new StringBuffer().append(SaveStore.slotDates[i][0])
                        .append("月").append(SaveStore.slotDates[i][1])
                        .append("日").append(SaveStore.slotDates[i][2])
                        .append("时").append(SaveStore.slotDates[i][3])
                        .append("分").toString();
                    if(SaveStore.slotPartyIndices[i] != null)
                    {
                        SpriteRenderer.addText(SaveStore.slotNames[i], listX + 105, listY +  52 + rowGap * i, (byte) 7, selected ? 0xffffff : 0x0, 10500);
                        SpriteRenderer.addText(stamp, listX + 45, listY + rowGap * i + 15 + 12, (byte) 4, selected ? 0xffffff : 0x0, 10500);
                    }
            }

            // A first time field of 0 marks an empty slot, which shows a placeholder instead of
            // digits.
            if(SaveStore.slotDates[i][0] == 0)
                SpriteRenderer.addText("无记录", listX + width / 2, listY + height / 2+ rowGap * i + 20, (byte) 4, selected ? 0xffffff : 0x0, 10500);
            else
                drawDigits(SaveStore.slotDates[i], listX + 80, listY + 68 + rowGap * i, 10500, selected);
        }

        // Set by handleRecordKey. The bar grows by (60 - 4) * animTimer / 10, so animTimer 5 gives
        // 28 pixels. SaveStore.slotOperation is called on each of the 11 frames, and then the
        // animation stops.
        if(animating)
        {
            // progress bar advanced one step per frame until it is full
            int barWidth = 60;
            SpriteRenderer.addRect(x + 75 - barWidth / 2, (y + 158) - 3, barWidth, 6, true, (byte)2, 0xc3883b, 20500);
            SpriteRenderer.addRect((x + 75 - barWidth / 2)+ 2, ((y + 158) - 3)- 1, (barWidth - 4) * animTimer / 10, 4, true, (byte)2, 0x482300, 20500);
            SaveStore.slotOperation(bagPageCount, animTimer);
            if(++animTimer > 10)
            {
                animTimer = 0;
                animating = false;
            }
        }
        drawScrollArrows(-1, -1);
    }

    /**
     * With dual true, confirming only starts the animation that drawRecordList runs. Otherwise it
     * loads the chosen slot.
     */
    static void handleRecordKey(int key,boolean dual)
    {
        switch(key)
        {
        case  -7:
            // When returning to state 2, image pack 6 is loaded first.
            if(GameCanvas.previousState == 2)
                SpriteRenderer.loadPack(6);
            GameCanvas.setState(GameCanvas.previousState);
            break;
        case  -5:
        case  -6: 
            if(dual)
            {
                animating = true;
            } else
            {
                // A slot whose second time field is 0 cannot be loaded, so the code shows a
                // one-line message and stays on this screen.
                if(SaveStore.slotDates[bagPageCount][1] == 0)
                {
                    GameCanvas.queueDialog(new String[] {
                        "\u6CA1\u6709\u5B58\u6863"
                    });
                    return;
                }
                // Stores the slot index in pendingMusic, loads resources, schedules timer task 6,
                // enters state 1 and flags a pending script.
                DatabaseReaders.pendingMusic = (byte)bagPageCount;
                SpriteRenderer.loadPackSubset(10, new String[] {
                    "0"
                });
                ResourceLoader.loadFaces(new String[] {
                    "0"
                });
                DatabaseReaders.instance.scheduleTimerTask((byte)6);
                GameCanvas.setState((byte)1);
                DatabaseReaders.scriptPending = true;
            }
            break;
        case  -2: 
            // Both directions wrap over SaveStore.slotCount. For example, with 3 slots, -1 from slot
            // 0 gives (0 + 3 - 1) % 3 = 2.
            bagPageCount = (bagPageCount + 1) % SaveStore.slotCount;
            break;
        case  -1 : 
            bagPageCount = (bagPageCount + SaveStore.slotCount - 1) % SaveStore.slotCount;
            break;
        }
        
    }


    static void drawDigits(byte[] digits,int x,int y,int layer,boolean selected)
    {
        // splits the four two-digit time fields into single digits with separator codes
        int[] parts = new int[11];
        // Each field becomes its tens and ones digits. For example, 9 becomes 0 and 9, and 23
        // becomes 2 and 3. Codes 11, -1 and 10 sit between the fields, and negative entries are
        // skipped by the loop.
        parts[0] = digits[0] / 10;
        parts[1] = digits[0] % 10;
        parts[2] = 11;
        parts[3] = digits[1] / 10;
        parts[4] = digits[1] % 10;
        parts[5] = -1;
        parts[6] = digits[2] / 10;
        parts[7] = digits[2] % 10;
        parts[8] = 10;
        parts[9] = digits[3] / 10;
        parts[10] = digits[3] % 10;
        for(int i = 0; i < parts.length; i++)
        {
            if(parts[i] < 0)
                continue;
        }

    }

    /**
     * Kind 1 prices come from equipDefs and kind 0 prices from consumableDefs, each scaled as
     * sortOrder * sortIndex / 100. For example, 200 at rating 80 gives 160. Any other kind prices at
     * 0.
     */
    static int itemPrice(short[] item)
    {
        byte kind = DatabaseReaders.kindOf(item[1]);
        short index = DatabaseReaders.indexOf(item[1]);
        DatabaseReaders.itemOfSlot(item);
        switch(kind)
        {
        default:
            break;
        case  1: 
            return DatabaseReaders.equipDefs[index].sortOrder * sortIndex / 100;

        case  0: 
            return DatabaseReaders.consumableDefs[index].sortOrder * sortIndex / 100;

        }
        return 0;
    }

    /**
     * Creates one stack of count 1 for each category. The order array is the identity 0 to n-1, so
     * the grid shows the categories in the given order. State 108 is entered only when no level is
     * loading and the current state is not 50.
     */
    static void openShop(int mode,short[] categories,int rating)
    {
        Vector vector = new Vector();
        sortIndex = rating;
        short[] order = new short[categories.length];
        for(int i = 0; i < categories.length; i++)
        {
            vector.addElement(DatabaseReaders.newItemStack(mode, categories[i], 1));
            order[i] = (short)i;
        }

        initSpriteTable(Camera.viewX + 32, Camera.viewY + 147, 170, 30);
        setItemList(vector, order, true);
        if(!DatabaseReaders.levelLoading && GameCanvas.screenState != 50)
            GameCanvas.setState((byte)108);
    }

    static void drawShopPanel2()
    {
        int x = Camera.viewX + offsetX;
        int y = Camera.viewY + offsetY;
        int columns = 7;
        int cell = 20;
        int rowHeight = 24;
        int layer = 10500;
        drawSlotFrame(x + 7 + 38, y + 155, layer);
        drawSmallFrame(x, y, 10500, 7);
        drawGrid(x + 6, y + 30, cell, rowHeight, 35, columns, layer);
        // The cursor highlight is drawn only in state 53. flagEnabled is forwarded to every slot.
        if(GameCanvas.screenState == 53)
            SpriteRenderer.addImageRegion(9, 3, x + 7 + (cursorIndex % columns) * cell, (y + 30) + (cursorIndex / columns) * rowHeight, cell, 0, cell, cell, (byte)0, (byte)0, layer);
        for(int i = 0; i < itemIds.length; i++)
            drawItemSlot(x + 7 + 2 + (i % columns) * cell, (y + 30) + 2 + (i / columns) * rowHeight, itemIds[i], true, layer, flagEnabled);

        drawScrollArrows(-1, -1);
    }

    /**
     * An empty cell clears the detail lines. Otherwise itemIds maps the cell to the stack in
     * messageQueue, and the item kind in element 1 decides which detail builder runs.
     */
    static void refreshDetail()
    {
        if(cursorIndex >= itemIds.length)
        {
            detailLines = new String[0];
            return;
        }
        short[] item = (short[])messageQueue.elementAt(itemIds[cursorIndex]);
        switch(DatabaseReaders.kindOf(item[1]))
        {
        default:
            break;
        case  1: 
            // The grid cell index, not the item, is passed on.
            buildBagItemDetail(cursorIndex);
            break;

        case  0: 
            showItemInfo(item);
            break;
        }
    }

    /**
     * Builds, in order, the name, an extra line only when the item is not usable, the category
     * name and the label. The result then goes through setNonEmptyLines.
     */
    static void showItemInfo(short[] item)
    {
        ItemCategory category = DatabaseReaders.consumableDefs[DatabaseReaders.indexOf(item[1])];
        Vector vector = new Vector();
        vector.addElement(((Grade) (category)).name);
        if(!category.usable)
            vector.addElement("不消耗出手");
        vector.addElement(category.getCategoryName());
        vector.addElement(((Grade) (category)).label);
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
        setNonEmptyLines(detailLines);
    }

    /**
     * Navigation matches handleFixedGridKey because columns is 1. Confirming on a cell past the end of
     * itemIds does nothing, so only occupied cells reach selectItem. Cancel resets the cursor and
     * enters state 109.
     */
    static void handleItemKey(int key)
    {
        int columns = 1;
        int rows = 7;
        int pages = 5;
        switch(key)
        {
        case  -5:
        case  -6: 
            if(cursorIndex >= itemIds.length)
                return;
            lastWIndex = cursorIndex;
            selectItem(itemIds[cursorIndex], true);
            break;
        case  -7 : 
            cursorIndex = 0;
            GameCanvas.setState((byte)109);
            break;
        case  -4 : 
            cursorIndex = cursorIndex == rows * pages * columns - columns ? 0 : ++cursorIndex;
            refreshDetail();
            break;
        case  -3: 
            cursorIndex = cursorIndex == 0 ? rows * pages * columns - columns : --cursorIndex;
            refreshDetail();
            break;
        case  -2 : 
            cursorIndex = rows * pages * columns - 1 - cursorIndex < rows ? cursorIndex % rows : cursorIndex + rows;
            refreshDetail();
            break;
        case  -1: 
            cursorIndex = cursorIndex < rows ? cursorIndex + rows * (pages * columns - 1) : cursorIndex - rows;
            refreshDetail();
            break;
        }
        
    }
}
