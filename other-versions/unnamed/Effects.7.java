/*
 * Runs several menu screens from shared static state: talent upgrades, a task list with a reward
 * popup, a manual entry list with a detail popup, a main menu, a level bar, a battle-effect list
 * and a 35-cell item grid. Each draw method places its panel at Camera offset plus originX/originY
 * and queues sprites and text into SpriteRenderer. Each handle method takes a key code, moves a
 * cursor static, or switches screens through GameCanvas2.changeScreen. itemCursor is reused by
 * most screens, so its meaning depends on the active screen. detailLines is filled by a key
 * handler before the matching popup is drawn, so the confirm handler must run before that draw.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {
    /**
     * Panel origin, added to Camera.offsetX/offsetY by every draw method so all screens move
     * together.
     */
    private static int originX;
    private static int originY;
    private static int frameCount2;
    private static byte[][] cacheBytes;
    static boolean isDirty;
    static int currentIndex;
    static int currentSlot;
    private static int loadStage;
    static int menuState;
    /**
     * Frame arrays indexed by an effect's spirit value. drawCharacterPanel rewrites entry 0 of an
     * array (16 when unselected, 0 when selected) just before queueing it.
     */
    private static byte[][] iconBuffers;
    /**
     * Shared cursor. It is a talent id on the upgrade screen, a task or entry index in the lists,
     * an index into activeEffects on the character panel, and a cell 0..34 on the grids.
     */
    static int itemCursor;
    /**
     * Toggled between 0 and 1 by keys -2/-1 in handleUpgradeKey. 0 makes confirm attempt an
     * upgrade, 1 takes the panel-4 branch.
     */
    private static int selectedOption;
    /**
     * First visible row of the reward and detail popups. Both scroll handlers reset it to 0 on key
     * -22, so the next popup opens at the top.
     */
    private static int scrollOffset2;
    /**
     * Only its length is read here, as the number of entries handleTabKey cycles through.
     */
    private static int[] shuffleKey;
    private static String[] actionLabels;
    /**
     * Header lines for a popup, built by handleTaskKey or handleRewardKey on confirm. The popup
     * draws these before the item rows.
     */
    private static String[] detailLines;
    static int buttonState;
    private static int cursorMode;
    static short[] itemIds;
    /**
     * Set to the cursor when handleSelectKey confirms; the cursor itself is then reset to 0.
     */
    static int confirmIndex;
    private static int animTick;
    private int focusedIndex = 0;
    private int frameDelay;
    private int listLeft;
    private int listTop;
    private int listWidth;
    private int buttonRow;
    private int itemWidth;
    private int frameCount;
    private int itemHeight;
    private int dragOffset;

    /**
     * Keys -22/-11 leave for screen 45 with fade off. Confirm looks up the talent itemCursor on
     * the hero in currentSlot. The talent's current level is talentActive[bonusValues[type]], and
     * the next level L+1 supplies both the required rank (getEffectParam) and the cost
     * (getEffectMagnitude). Example: level 2 reads param(3) and magnitude(3). When the talent is
     * null, confirm falls to the break and nothing happens.
     */
    static void handleUpgradeKey(int key) {
        switch (key) {
            case -22:
            case -11:
                SpriteRenderer.setFadeActive(false);
                GameCanvas2.changeScreen((byte) 45);
                break;
            case -21:
            case -5:
                BattleUnit unit = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
                Talent talent;
                if ((talent = Talent.findById(itemCursor, unit)) != null) {
                    if (selectedOption == 0) {
                        // Clearing mapDirty before restarting the script makes this a one-shot
                        // trigger for that talent name.
                        if (GameWorld.mapDirty && talent.displayName.equals("巧取豪夺")) {
                            GameWorld.mapDirty = false;
                            ScriptRunner.restart();
                        }
                        // Checks run in a fixed order: rank, then gold, then the level cap. A
                        // talent already at effectCount passes the first two and gets no message,
                        // but still reaches the refresh steps below.
                        if (unit.rank < talent.getEffectParam(unit.talentActive[talent.bonusValues[unit.type]] + 1)) {
                            GameCanvas2.setDialogLines(new String[]{"需要人物等级 " + talent.getEffectParam(unit.talentActive[talent.bonusValues[unit.type]] + 1)});
                        } else if (GameWorld.gold < talent.getEffectMagnitude(unit.talentActive[talent.bonusValues[unit.type]] + 1)) {
                            GameCanvas2.setDialogLines(new String[]{"金钱不足"});
                        } else if (unit.talentActive[talent.bonusValues[unit.type]] < talent.effectCount) {
                            GameWorld.drawFrame(16777215, 10500);
                            // The level is incremented first, so the cost charged on the next line
                            // is magnitude(L+1), the same value the gold check used.
                            unit.talentActive[talent.bonusValues[unit.type]]++;
                            GameWorld.gold -= talent.getEffectMagnitude(unit.talentActive[talent.bonusValues[unit.type]]);
                            unit.applyStats();
                            // Re-compares the new level with effectCount to choose between a plain
                            // level-up message and the max-level message.
                            if (unit.talentActive[talent.bonusValues[unit.type]] < talent.effectCount) {
                                GameCanvas2.setDialogLines(new String[]{talent.displayName + "已升至" + unit.talentActive[talent.bonusValues[unit.type]] + "级"});
                            } else {
                                GameCanvas2.setDialogLines(new String[]{talent.displayName + "已升至满级"});
                            }
                        }
                        // After any confirm with selectedOption 0, screen 43 moves on to 45, the
                        // tooltip for itemCursor is refreshed and stats are recomputed again.
                        if (GameCanvas2.screenId == 43) {
                            GameCanvas2.changeScreen((byte) 45);
                        }
                        SpriteRenderer.setFadeActive(false);
                        showSkillTooltip(itemCursor);
                        unit.applyStats();
                    } else if (GameCanvas.keyStates[4] != 0 && Flags.flags[22] == 1) {
                        GameCanvas.openPanel(4);
                    } else {
                        GameCanvas2.setDialogLines(new String[]{"此功能未开放！"});
                    }
                    // Returning here skips the break, so a confirm on an existing talent never
                    // reaches the toggle case.
                    return;
                }
                break;
            case -2:
            case -1:
                selectedOption = selectedOption == 0 ? 1 : 0;
        }

    }

    /**
     * Lists tasks five per page. firstRow is a page number, and rows show indices firstRow*5 to
     * firstRow*5+4. Example: cursor 12 gives page 2, rows 10..14, with the highlight at row 12 % 5
     * = 2. The highlight is drawn only while screenId is 30.
     */
    static void drawItemGrid() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawPanel(baseX, baseY, 10500, 4);
        int titleY = baseY - 20;
        int x = baseX;
        int listY = titleY + 78;
        int rowX = baseX + 8;
        int firstRow = itemCursor / 5;
        for (int row = 0; row < 5; row++) {
            drawButtonRow(rowX + 8, listY + row * 24, 0);
            int selected = 0;
            int index = firstRow * 5 + row;
            if (GameCanvas2.screenId == 30) {
                selected = itemCursor == index ? 1 : 0;
            }
            // Stops the page at the last task, so the final page can be short.
            if (index >= GameWorld.tasks.length) {
                break;
            }
            SubTask task;
            // Status 0 shows a placeholder instead of the title. Status 3 adds an extra icon after
            // the title.
            if ((task = GameWorld.tasks[index]).status == 0) {
                SpriteRenderer.queueText("? ? ? ?", rowX + 75, listY + row * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
            } else {
                SpriteRenderer.queueText(task.title, rowX + 75, listY + row * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
                if (task.status == 3) {
                    SpriteRenderer.queueImageSized(9, 29, rowX + 125, listY + row * 24, (byte) 0, (byte) 0, 10600);
                }
            }
        }
        if (GameCanvas2.screenId == 30) {
            drawButtonRow(rowX + 8, listY + itemCursor % 5 * 24, 1);
        }
        SpriteRenderer.queueImageRegion(9, 27, x + 30, titleY + 50, 0, 32, 43, 16, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 24, x + 80, titleY + 50, (byte) 0, (byte) 0, 10500);
        // The page count is (length - 1) / 5 + 1. Example: 11 tasks give 3 pages, and 10 give 2.
        drawFrame(firstRow, (GameWorld.tasks.length - 1) / 5 + 1, x + 165, titleY + 77, 120, 10500);
        drawPageArrows(-1, -1);
    }

    /**
     * Key -22 resets the cursor and goes to screen 3. Confirm on a task whose status is not 0
     * builds the reward header into detailLines and opens screen 82, where drawTaskPanel reads it.
     * Keys -2/-1 wrap around at both ends.
     */
    static void handleTaskKey(int key) {
        int length = GameWorld.tasks.length;
        switch (key) {
            case -22:
                itemCursor = 0;
                GameCanvas2.changeScreen((byte) 3);
                break;
            case -21:
            case -5:
                if (itemCursor <= GameWorld.tasks.length && GameWorld.tasks[itemCursor].status != 0) {
                    int index = itemCursor;
                    SubTask task = GameWorld.tasks[index];
                    Vector vector;
                    (vector = new Vector()).addElement("任务奖励：");
                    vector.addElement("金钱：" + task.rewardGold);
                    vector.addElement("经验：" + task.rewardExp);
                    vector.addElement("物品：");
                    detailLines = new String[vector.size()];
                    vector.copyInto(detailLines);
                    GameCanvas2.changeScreen((byte) 82);
                }
                break;
            case -2:
                itemCursor = itemCursor == length - 1 ? 0 : itemCursor + 1;
                break;
            case -1:
                itemCursor = itemCursor < 1 ? length - 1 : itemCursor - 1;
                break;
            default:
                break;
        }

    }

    /**
     * Reads tasks[itemCursor] and detailLines, so it depends on handleTaskKey having filled
     * detailLines for the same cursor. The description is wrapped to 130 / charWidth characters
     * per line.
     */
    public static void drawTaskPanel() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawPanel(baseX, baseY, 10500, 3);
        drawPageArrows(0, 0);
        baseY += 55;
        SubTask task = GameWorld.tasks[itemCursor];
        SpriteRenderer.queueShadowText("支线：" + task.title, baseX + 88, baseY + 3, (byte) 3, 10577469, 0, 10500);
        SpriteRenderer.queueOutlinedRect(baseX + 18, baseY + 23, 140, 60, 8931074, 9991254, 10500);
        String[] lines;
        drawScrollingList(lines = GameCanvas2.splitText(task.description, 130 / GameCanvas2.charWidth), baseX + 23, baseY + 28, 130, 50, 16777215, 10500);
        SpriteRenderer.queueOutlinedRect(baseX + 18, baseY + 86, 140, 60, 9991254, 6762516, 10500);
        drawTextAndItemList(detailLines, task.rewardItemIds, task.rewardCounts, scrollOffset2, baseX + 23, baseY + 91, 130, 50, 10500);
    }

    // Three visible rows: the text lines first, then the reward items with icon and count.
    private static void drawTextAndItemList(String[] labels, int[] itemIndexes, int[] itemCounts, int startIndex, int x, int y, int width, int height, int layer) {
        // Rows below labels.length index the item arrays, offset by labels.length. Example: with 4
        // labels, row index 5 reads item 1.
        int total = labels.length + itemIndexes.length;
        for (int row = 0; row < 3; row++) {
            int index;
            if ((index = startIndex + row) < labels.length) {
                SpriteRenderer.queueText(labels[index], x, y + row * (GameCanvas2.fontHeight + 3), (byte) 0, 16777215, 10500);
            } else {
                BaseStats stats = GameWorld.items[itemIndexes[index - labels.length]];
                int count = itemCounts[index - labels.length];
                drawIcon(x, y + row * (GameCanvas2.fontHeight + 3), 10500, stats.iconIndex);
                SpriteRenderer.queueText(stats.name + "x" + count, x + 20, y + row * (GameCanvas2.fontHeight + 3), (byte) 0, 16777215, 10500);
            }
        }
        // The scroll frame gets total - 3 + 1 positions. Example: 4 labels plus 2 items give 4
        // positions, offsets 0..3.
        drawFrame(startIndex, total - 3 + 1, x + 130 - 10, y + 5, 40, 10500);
    }

    /**
     * Scrolls the three-row reward popup. Scrolling down stops once scrollOffset2 + 3 reaches the
     * row count. Example: 6 rows allow offsets 0..3. Key -22 resets the offset and returns via
     * setSlideTiming to the previous screen.
     */
    public static void handleRewardScroll(int key) {
        SubTask task = GameWorld.tasks[itemCursor];
        int count = detailLines.length + task.rewardItemIds.length;
        switch (key) {
            case -22:
                scrollOffset2 = 0;
                GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
                break;
            case -2:
                if (scrollOffset2 + 3 < count) {
                    scrollOffset2++;
                }
                break;
            case -1:
                if (scrollOffset2 > 0) {
                    scrollOffset2--;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Lists manual entries four per page, with rows 32 px apart (row << 5). The page start is
     * firstRow << 2. Entries with flags 1 get a marker. The selected row's pointer bobs on
     * frameCounter % 4 / 2, giving 0,0,1,1. On screen 86 a detail popup is also drawn over the
     * list.
     */
    public static void drawInventoryGrid() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawPanel(baseX, baseY, 10500, 5);
        drawPageArrows(-1, -1);
        baseY += 55;
        int unusedColor = 10500;
        int rowBaseY = baseY;
        int rowBaseX = baseX;
        int length = GameWorld.entries.length;
        int firstRow = itemCursor / 4;
        for (int row = 0; row < 4; row++) {
            int index;
            if ((index = (firstRow << 2) + row) < length) {
                int selected = index == itemCursor ? 1 : 0;
                drawBox(rowBaseX + 28, rowBaseY + 8 + (row << 5), 120, 30, 10500);
                SpriteRenderer.queueShadowText(GameWorld.entries[index].text, rowBaseX + 88, rowBaseY + 8 + (row << 5) + (30 - GameCanvas2.fontHeight) / 2, (byte) 3, 12274176, 16777215, 10500);
                if (GameWorld.entries[index].flags == 1) {
                    SpriteRenderer.queueImageSized(9, 29, rowBaseX + 120, rowBaseY + (row << 5) + 18, (byte) 0, (byte) 0, 10500);
                }
                if (selected != 0) {
                    SpriteRenderer.queueImageSized(9, 75, rowBaseX + 35, rowBaseY + (row << 5) + 20 + GMIDlet.frameCounter % 4 / 2, (byte) 0, (byte) 0, 10501);
                }
            }
        }
        drawFrame(itemCursor, length, rowBaseX + 160, rowBaseY + 18, 110, 10501);
        if (GameCanvas2.screenId == 86) {
            int popupX = rowBaseX + 20;
            int popupColor = 10510;
            int popupY = rowBaseY + 30;
            int textX0 = popupX;
            drawBox(popupX, popupY, 140, 106, popupColor);
            ManualEntry entry = GameWorld.entries[itemCursor];
            String[] labels = detailLines;
            int[] requiredIds = entry.requiredIds;
            int[] optionalIds = entry.optionalIds;
            int offsetRow = scrollOffset2;
            int layer = popupColor;
            int listHeight = 100;
            int listWidth = 130;
            int textY = popupY + 4;
            int textX = textX0 + 4;
            int rowOffset = offsetRow;
            // requiredIds supply the item ids and optionalIds supply the counts for each item row.
            int[] counts = optionalIds;
            int[] idList = requiredIds;
            String[] strings = labels;
            // Rows that fit in a height of 100. Example: a fontHeight of 12 gives 100 / 14 = 7
            // rows. handleItemScroll uses the same formula, so its scroll limit matches this view.
            int visibleRows = 100 / (GameCanvas2.fontHeight + 2);
            int total = strings.length + idList.length;
            for (int row = 0; row < visibleRows; row++) {
                int index;
                if ((index = rowOffset + row) < strings.length) {
                    SpriteRenderer.queueText(strings[index], textX, textY + row * (GameCanvas2.fontHeight + 2), (byte) 0, 16777215, layer);
                } else if (idList != null && index - strings.length < idList.length) {
                    BaseStats stats = GameWorld.items[idList[index - strings.length]];
                    int count = counts[index - strings.length];
                    drawIcon(textX, textY + row * (GameCanvas2.fontHeight + 3) + 2, layer, stats.iconIndex);
                    SpriteRenderer.queueText(stats.name + "x" + count, textX + 20, textY + row * (GameCanvas2.fontHeight + 3), (byte) 0, 16777215, layer);
                }
            }
            // Scroll positions are total - visibleRows + 1, matching the limit in
            // handleItemScroll.
            drawFrame(rowOffset, total - visibleRows + 1, textX + 130 - 10, textY + 5, 90, layer);
        }
    }

    /**
     * Down stops once scrollOffset2 + visibleRows reaches the total. Example: 7 visible rows and 9
     * total allow offsets 0..2. Key -22 resets the offset and returns to the previous screen.
     */
    public static void handleItemScroll(int key) {
        ManualEntry entry = GameWorld.entries[itemCursor];
        int visibleRows = 100 / (GameCanvas2.fontHeight + 2);
        int total = detailLines.length + entry.requiredIds.length;
        switch (key) {
            case -22:
                scrollOffset2 = 0;
                GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
                break;
            case -2:
                if (scrollOffset2 + visibleRows < total) {
                    scrollOffset2++;
                }
                break;
            case -1:
                if (scrollOffset2 > 0) {
                    scrollOffset2--;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Confirm switches to screen 86 and then fills detailLines from the entry, with posX on the
     * money line and posY on the experience line. Keys -2/-1 clamp at the ends instead of
     * wrapping.
     */
    public static void handleRewardKey(int key) {
        int length = GameWorld.entries.length;
        Math.min(4, length - scrollOffset2);
        switch (key) {
            case -22:
                GameCanvas2.changeScreen((byte) 3);
                break;
            case -21:
            case -5:
                GameCanvas2.changeScreen((byte) 86);
                int index = itemCursor;
                ManualEntry entry = GameWorld.entries[index];
                Vector vector;
                (vector = new Vector()).addElement("任务奖励：");
                vector.addElement("银两：" + entry.posX);
                vector.addElement("经验：" + entry.posY);
                vector.addElement("物品：");
                detailLines = new String[vector.size()];
                vector.copyInto(detailLines);
                break;
            case -2:
                itemCursor = itemCursor == length - 1 ? length - 1 : ++itemCursor;
                break;
            case -1:
                itemCursor = itemCursor == 0 ? 0 : --itemCursor;
                break;
            default:
                break;
        }

    }

    /**
     * Assembles the menu background from image pieces, each queued twice with different byte
     * arguments. It then draws three buttons 24 px apart, labelled with actionLabels entries 0, 5
     * and 7. The button at currentIndex is drawn in state 1. Label x works out to baseX + 82.
     */
    public static void drawMainMenuFrame() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        int style = 6;
        int color = 10500;
        int rowY = baseY;
        int colX = baseX;
        SpriteRenderer.queueImageSized(9, 0, colX + 88, rowY, (byte) 6, (byte) 0, 10500);
        SpriteRenderer.queueImageSized(9, 0, colX + 88, rowY, (byte) 0, (byte) 1, 10500);
        SpriteRenderer.queueImageSized(9, 18, colX + 88, rowY + 28, (byte) 3, (byte) 0, 10499);
        SpriteRenderer.queueImageSized(9, 18, colX + 88, rowY + 124, (byte) 3, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17, 0, 113, 84, 59, (byte) 6, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17, 0, 113, 84, 59, (byte) 0, (byte) 1, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17 + 59, 0, 59, 84, 54, (byte) 6, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17 + 59, 0, 59, 84, 54, (byte) 0, (byte) 1, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17 + 59 + 54, 0, 0, 84, 59, (byte) 6, (byte) 0, 10499);
        SpriteRenderer.queueImageRegion(9, 13, colX + 88, rowY + 46 - 17 + 59 + 54, 0, 0, 84, 59, (byte) 0, (byte) 1, 10499);
        SpriteRenderer.queueImageRegion(9, 39, colX + 88, rowY + 4, 0, 114, 56, 19, (byte) 3, (byte) 0, 10500);
        int selectedIndex = currentIndex;
        int firstY = baseY + 48;
        int labelBaseX = baseX + 62;
        int[] labelIndexes = new int[]{0, 5, 7};
        for (int i = 0; i < labelIndexes.length; i++) {
            if (i == selectedIndex) {
                drawButtonRow(labelBaseX - 20 - 22, firstY + selectedIndex * 24 - 14 + 30, 1);
            } else {
                drawButtonRow(labelBaseX - 20 - 22, firstY + i * 24 - 14 + 30, 0);
            }
            SpriteRenderer.queueText(actionLabels[labelIndexes[i]], labelBaseX + 120 - 120 + 20, firstY + i * 24 - 11 + 30, (byte) 3, 16777215, 10550);
        }
        drawPageArrows(-1, -1);
    }

    /**
     * Back and confirm return to the previous screen and then fall through. So every key,
     * including those, clamps IntroScreen.scrollPos to 0..84.
     */
    static void handleSettingsKey(int key) {
        switch (key) {
            case -22:
            case -21:
            case -5:
                GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
            default:
                IntroScreen.scrollPos = Math.max(Math.min(IntroScreen.scrollPos, 84), 0);
        }
    }

    /**
     * Back and confirm both go to screen 2. Every key then clamps scrollPos to 0..96.
     */
    static void handleDifficultyKey(int key) {
        switch (key) {
            case -22:
                GameCanvas2.changeScreen((byte) 2);
                break;
            case -21:
            case -5:
                GameCanvas2.changeScreen((byte) 2);
        }

        IntroScreen.scrollPos = Math.max(Math.min(IntroScreen.scrollPos, 96), 0);
    }

    /**
     * Draws seven empty slots 10 px apart, then one filled bar per 12 units of scrollPos. Example:
     * scrollPos 30 gives 2 bars, and the settings limit of 84 fills all 7.
     */
    public static void drawStatusBars() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawBackdrop(baseX - 6, baseY);
        SpriteRenderer.queueImageRegion(9, 70, baseX + 65, baseY + 6, 0, 0, 44, 14, (byte) 0, (byte) 0, 10500);
        for (int i = 0; i < 7; i++) {
            SpriteRenderer.queueImageRegion(9, 67, baseX + 56 + i * 10, baseY + 140 - 10, i * 7, 0, 7, 47, (byte) 2, (byte) 0, 10500);
        }
        // One filled bar per 12 units of the level.
        for (int i = 0; i < IntroScreen.scrollPos / 12; i++) {
            SpriteRenderer.queueImageRegion(9, 67, baseX + 57 + i * 10, baseY + 140 - 11, 49 + i * 6, 0, 5, 47, (byte) 2, (byte) 0, 10500);
        }
        drawPageArrows(-1, -1);
    }

    /**
     * Confirm dispatches on currentIndex: 0 clears buttonState and opens screen 12, 1 opens 5 and
     * 2 opens 71. Keys -2/-1 wrap over shuffleKey.length entries. Key -22 resets the index and
     * goes to screen 3.
     */
    static void handleTabKey(int key) {
        switch (key) {
            case -22:
                currentIndex = 0;
                GameCanvas2.changeScreen((byte) 3);
                break;
            case -21:
            case -5:
                switch (currentIndex) {
                    case -22:
                        GameCanvas2.changeScreen((byte) 29);
                        return;
                    case 0:
                        buttonState = 0;
                        GameCanvas2.changeScreen((byte) 12);
                        return;
                    case 1:
                        GameCanvas2.changeScreen((byte) 5);
                        return;
                    case 2:
                        GameCanvas2.changeScreen((byte) 71);
                }
                break;
            case -2:
                currentIndex = currentIndex == shuffleKey.length - 1 ? 0 : ++currentIndex;
                break;
            case -1:
                currentIndex = currentIndex == 0 ? shuffleKey.length - 1 : --currentIndex;
                break;
            default:
                break;
        }

    }

    /**
     * A two-line return-to-menu prompt on layer 10700. Two regions of the same image, at x 0 and x
     * 56, sit in the bottom corners of the box.
     */
    static void drawConfirmReturn() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawSlotFrame(baseX + 25, baseY + 80, 125, 88, 10700);
        SpriteRenderer.queueText("确定要返回", baseX + 40 + 30 + 17, baseY + 80 + 44 - 22, (byte) 3, 16777215, 10700);
        SpriteRenderer.queueText("主菜单？", baseX + 40 + 30 + 20, baseY + 80 + 44, (byte) 3, 16777215, 10700);
        SpriteRenderer.queueImageRegion(9, 16, baseX + 25 + 2, baseY + 80 + 88 - 2, 0, 0, 44, 17, (byte) 2, (byte) 0, 10700);
        SpriteRenderer.queueImageRegion(9, 16, baseX + 25 + 125 - 2, baseY + 80 + 88 - 2, 56, 0, 44, 17, (byte) 8, (byte) 0, 10700);
    }

    /**
     * Key -22 goes back to screen 29. Confirm clears frameCount2 and queues pending action (5, 2)
     * on GameWorld.instance.
     */
    static void handleResetKey(int key) {
        switch (key) {
            case -22:
                GameCanvas2.changeScreen((byte) 29);
                break;
            case -21:
            case -5:
                frameCount2 = 0;
                GameWorld.instance.setPendingAction((byte) 5, (byte) 2);
        }

    }

    /**
     * Shows the current battle unit's activeEffects four per page. The effect at itemCursor feeds
     * the stat row and detailLines feeds the text box. Four empty row backgrounds are drawn first.
     * The label loop returns at the first index past the end, so a short last page leaves its rows
     * empty.
     */
    static void drawCharacterPanel() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawPanel(baseX, baseY, 10500, 3);
        BattleUnit unit;
        Skill skill = (unit = BattleManager.units[BattleManager.currentUnit]).activeEffects[itemCursor];
        drawBox(baseX + 5, baseY + 70 + 78 + 5, 157, 45, 10500);
        drawScrollingList(detailLines, baseX + 7 + 10, baseY + 70 + 78 + 8, 153, 35, 14326099, 10500);
        drawStatRow(skill, baseX + 51, baseY + 199, 72, 36, 10601);
        drawScrollBar(baseX + 165, baseY + 55, unit);
        drawPageArrows(-1, -1);

        for (int i = 0; i < 4; ++i) {
            SpriteRenderer.queueImageRegion(9, 3, baseX + 5, baseY + 56 + i * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawButtonRow(baseX + 27, baseY + 55 + i * 24, 0);
        }

        for (int i = 0; i < 4; ++i) {
            int index;
            if ((index = (itemCursor / 4 << 2) + i) >= unit.activeEffects.length) {
                return;
            }

            Skill effect = unit.activeEffects[index];
            int selected = itemCursor % 4 == i ? 1 : 0;
            // The selected row's name uses a different colour from the others, chosen by selected.
            SpriteRenderer.queueText(copyString(effect.nameText), baseX + 95, baseY + index % 4 * 24 + 57, (byte) 3, selected != 0 ? 16711680 : 255, 10600);
            if (selected == 0) {
                iconBuffers[effect.spirit][0] = 16;
                SpriteRenderer.queueImageFrame(9, 44, baseX + 7, baseY + i * 24 + 58, iconBuffers[effect.spirit], (byte) 0, (byte) 0, 10600);
            } else {
                iconBuffers[effect.spirit][0] = 0;
                drawButtonRow(baseX + 27, baseY + 55 + itemCursor % 4 * 24, 1);
                SpriteRenderer.queueImageFrame(9, 44, baseX + 7, baseY + i * 24 + 58, iconBuffers[effect.spirit], (byte) 0, (byte) 0, 10600);
            }
        }
    }

    /**
     * Returns a string holding the same characters as text, from index 0 to its full length.
     */
    private static String copyString(String text) {
        return text.substring(0, text.length());
    }

    /**
     * Wraps the cursor over activeEffects. Example: with 6 effects, -2 at 5 gives 0 and -1 at 0
     * gives 5. Other direction values leave the cursor alone, and loadHelpText runs after every
     * call.
     */
    static void moveCharacterSelection(BattleUnit unit, int direction) {
        int length = unit.activeEffects.length;
        switch (direction) {
            case -2:
                itemCursor = itemCursor + 1 >= length ? 0 : itemCursor + 1;
                break;
            case -1:
                itemCursor = itemCursor < 1 ? length - 1 : itemCursor - 1;
        }

        loadHelpText();
    }

    // Cursor moves over a 7 x 5 grid of 35 cells, wrapping at the edges.
    static void handleSelectKey(int key) {
        switch (key) {
            case -21:
            case -5:
                // Confirm records the cursor and falls through into the -22 case, so both keys end
                // with the cursor at 0.
                confirmIndex = itemCursor;
            case -22:
                itemCursor = 0;
                break;
            case -4:
                itemCursor = itemCursor == 34 ? 0 : ++itemCursor;
                refreshItemDetail();
                break;
            case -3:
                itemCursor = itemCursor == 0 ? 34 : --itemCursor;
                refreshItemDetail();
                break;
            case -2:
                // Down from the bottom row (cells 28..34, where 34 - cursor < 7) wraps to the same
                // column at the top. Example: 30 becomes 2, while 10 becomes 17.
                itemCursor = 34 - itemCursor < 7 ? itemCursor % 7 : itemCursor + 7;
                refreshItemDetail();
                break;
            case -1:
                // Up from the top row wraps to the bottom row. Example: 3 becomes 31, while 20
                // becomes 13.
                itemCursor = itemCursor < 7 ? itemCursor + 28 : itemCursor - 7;
                refreshItemDetail();
                break;
            default:
                break;
        }

    }

    /**
     * Draws a 7-column grid of 35 cells, 20 x 24 px. The highlight sits at column cursor % 7 and
     * row cursor / 7. Example: cursor 16 is column 2, row 2, so x + 40 and y + 48. Items are drawn
     * in the same layout, inset by 2 px.
     */
    static void drawSkillGrid() {
        int baseX = Camera.offsetX + originX;
        int baseY = Camera.offsetY + originY;
        drawTitleBar(baseX + 51, baseY + 199, 10500);
        drawPanel(baseX, baseY, 10500, 7);
        drawGrid(baseX + 19, baseY + 66, 20, 24, 35, 7, 10500);
        SpriteRenderer.queueImageRegion(9, 3, baseX + 19 + itemCursor % 7 * 20, baseY + 66 + itemCursor / 7 * 24, 20, 0, 20, 20, (byte) 0, (byte) 0, 10500);

        for (int i = 0; i < itemIds.length; ++i) {
            drawItemSlot(baseX + 19 + 2 + i % 7 * 20, baseY + 66 + 2 + i / 7 * 24, i, 10500, false);
        }

        drawPageArrows(-1, -1);
    }

    /**
     * Same wrapping movement as handleSelectKey, without confirm or back. The default case sits
     * before -1, but -1 is last, so no case falls into another.
     */
    static void handleGridKey(int key) {
        switch (key) {
            case -4:
                itemCursor = itemCursor == 34 ? 0 : ++itemCursor;
                refreshItemDetail();
                break;
            case -3:
                itemCursor = itemCursor == 0 ? 34 : --itemCursor;
                refreshItemDetail();
                break;
            case -2:
                itemCursor = 34 - itemCursor < 7 ? itemCursor % 7 : itemCursor + 7;
                refreshItemDetail();
                break;
            default:
                break;
            case -1:
                itemCursor = itemCursor < 7 ? itemCursor + 28 : itemCursor - 7;
                refreshItemDetail();
        }

    }

}
