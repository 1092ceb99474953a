/*
 * Runs the party equipment menu: choosing a hero, moving between six equipment slots, opening a
 * slot's action menu, picking an item from a paged grid and equipping it, plus the drawing of item
 * descriptions and hero tabs. The key handlers share static cursors (anchorX for the hero,
 * itemCursor for the slot, selectedRow for the action row, selectedIndex for the grid cell). Each
 * handler moves a cursor, rebuilds the text arrays the drawers read (detailLines, descText) and
 * switches the scene with GameCanvas.changeScene. Handlers must rebuild that text before the next
 * frame draws it, which is why nearly every branch calls a build method next to its scene change.
 */
import java.util.Vector;

public final class MenuScreen {
    /**
     * Horizontal inset that centres a 150-pixel-wide panel on a 320-pixel view: (320 - 150) / 2 =
     * 85.
     */
    private static int offsetX = (320 - 150) / 2;
    private static int defaultState = 1;
    private static byte[][] tileData;
    private static String[] labelTexts;
    static boolean needsRedraw;
    /**
     * Index into GameState.partyIndexes for the hero being equipped; handleSlotKey cycles it and
     * handleEquipKey resets it to 0.
     */
    static int anchorX;
    private static String[] characterIntros;
    /**
     * Row within the slot action menu; handleSkillKey wraps it over 1, 2 or 3 rows.
     */
    private static int selectedRow;
    /**
     * Equipment slot under the cursor, 0 to 5, laid out as two columns of three (0-2 and 3-5).
     */
    static int itemCursor;
    static int focusIndex;
    static int scrollOffset;
    /**
     * Cell in the paged item grid; it may point past the end of itemIds, onto an empty cell.
     */
    static int selectedIndex;
    private static String[] detailLines;
    private static char[][] descText;
    static int optionCount;
    private static int lastItem;
    private static int lastSlot;
    static int cursor2;
    /**
     * Entries are short arrays: element 0 is compared with 1 to decide on a confirm step, element
     * 1 is a packed index that GameState.unpackIndex turns into an equipDefs index.
     */
    static Vector cellList;
    /**
     * Indices into cellList for the cells of the item grid, in display order.
     */
    static short[] itemIds;
    private static byte scrollStep;
    /**
     * Countdown of frames before the intro text starts scrolling again.
     */
    static byte flag;
    /**
     * Scroll position of the intro text in pixels; it becomes negative after a wrap so the text
     * re-enters from below.
     */
    static int frameCounter;

    /**
     * The row count depends on the slot: an empty slot offers one row, an equipped item of level 2
     * offers two, any other equipped item three; for example with three rows, row 2 plus the -2
     * key wraps to row 0. Rows 1 and 2 read hero.equipment[itemCursor], which is only safe because
     * those rows exist only when the slot is filled.
     */
    static void handleSkillKey(int key) {
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        int icons = 1;
        if (hero.equipment[itemCursor] != null) {
            HeroTemplate eq = GameState.equipDefs[hero.equipment[itemCursor][0]];
            icons = eq.level == 2 ? 2 : 3;
        }

        switch (key) {
            case -2:
                if (selectedRow == icons - 1) {
                    selectedRow = 0;
                } else {
                    selectedRow++;
                }
                break;
            case -1:
                if (selectedRow == 0) {
                    selectedRow = icons - 1;
                } else {
                    selectedRow--;
                }
                break;
            case -6:
            case -5:
                switch (selectedRow) {
                    case 0:
                        // Fills the grid with the inventory items whose types this hero may wear
                        // in this slot, then shows that grid.
                        addItemStacks(GameState.inventory, GameState.findEquipsByType(Tables.slotTable[GameState.partyIndexes[anchorX]][itemCursor]), true);
                        buildItemText(selectedIndex);
                        GameCanvas.changeScene((byte) 39);
                        return;
                    case 1: {
                        HeroTemplate eq = GameState.equipDefs[hero.equipment[itemCursor][0]];
                        drawUpgradeDialog(eq, null);
                        selectedRow = 0;
                        GameCanvas.changeScene((byte) 74);
                        return;
                    }
                    case 2: {
                        HeroTemplate eq;
                        // Items with a positive remaining count open one of two follow-up scenes
                        // depending on category 17; the others fall through to the set-effect
                        // summary below.
                        if ((eq = GameState.equipDefs[hero.equipment[itemCursor][0]]).remaining > 0) {
                            if (eq.category == 17) {
                                CanvasUtil.setLocked(true);
                                GameCanvas.changeScene((byte) 80);
                                return;
                            }

                            describeLink(eq);
                            GameCanvas.changeScene((byte) 75);
                            return;
                        }

                        byte i = eq.effectType;
                        Hero hero2 = hero;
                        int count;
                        String cls;
                        // The summary text depends on how many worn items share this effect type:
                        // none, one (set not active), or two or more, which names the set and the
                        // count.
                        switch (count = hero.countEquipmentOfType(i)) {
                            case 0:
                                cls = "无套装效果";
                                break;
                            case 1:
                                cls = "套装属性未激活";
                                break;
                            default:
                                cls = "激活" + Tables.effectNames[i] + count + "件效果";
                                break;
                        }

                        // Wraps the summary so each line fits 140 pixels at the current character
                        // width.
                        detailLines = GameCanvas.splitText(cls, 140 / GameCanvas.charWidth);
                        if (count != 0 && count != 1) {
                            String desc = "";
                            desc = desc + "效果: ";
                            // The bonus table is indexed by count - 1, so wearing three pieces
                            // reads entry 2.
                            int[] bonus = GameState.computeSuitBonus(i, hero2.countEquipmentOfType(i) - 1);
                            for (int k = 0; k < bonus.length; k++) {
                                if (bonus[k] != 0) {
                                    // Each non-zero stat is appended as name, plus sign and value
                                    // wrapped in #B/#A colour codes, then a comma.
                                    desc = desc + Tables.statNames[k] + "+" + "#B" + bonus[k] + "#A" + ",";
                                }
                            }
                            // The text always starts with the prefix, so this always runs; it
                            // removes the final character, which is the trailing comma whenever at
                            // least one bonus was added.
                            if (!desc.equals("")) {
                                desc = desc.substring(0, desc.length() - 1);
                            }

                            descText = parseColoredText(desc);
                        } else {
                            descText = parseColoredText("");
                        }
                        GameCanvas.changeScene((byte) 72);
                        break;
                    }
                }
                return;
            // Going back resets the action row so the menu reopens on its first row.
            case -7:
                selectedRow = 0;
                buildEquipText(itemCursor);
                GameCanvas.changeScene((byte) 37);
                break;
        }
    }

    /**
     * In the equipped-item detail view, -7 returns to whatever state was active before, while -6
     * takes the item off. Stats are recalculated after the unequip and before the slot text is
     * rebuilt, so the text shows the new values.
     */
    static void handleDetailKey(int key) {
        Hero hero;
        switch (key) {
            case -7:
                GameCanvas.setSceneTicks(GameCanvas.previousState);
                break;
            case -6:
                GameState.unequipSlot(hero = GameState.players[GameState.partyIndexes[anchorX]], itemCursor);
                hero.recalcStats();
                buildEquipText(itemCursor);
                GameCanvas.changeScene((byte) 37);
                break;
        }
    }

    /**
     * Keeps only the non-empty strings, in order; for example {"a", "", "b"} becomes {"a", "b"},
     * and an all-empty input gives a zero-length array.
     */
    private static void setDescLines(String[] desc) {
        Vector<String> list = new Vector<>();
        for (int i = 0; i < desc.length; i++) {
            if (!desc[i].equals("")) {
                list.addElement(desc[i]);
            }
        }
        detailLines = new String[list.size()];
        list.copyInto(detailLines);
    }

    private static void drawDescription(ItemTemplate item, int y0, int width, int alpha) {
        if (GameCanvas.sceneState == 54 || GameCanvas.sceneState == 50) {
            return;
        }
        int x0 = Screen.viewX + offsetX;
        int lineHeight = GameCanvas.lineHeight;
        byte textOffset = 14;
        int linesCount = detailLines.length;
        int boxX = x0;
        int boxY = y0 + 10;
        int boxH = width - 20;

        if (!CanvasUtil.drawBox(9, boxX, boxY, boxH, -872415232, 14004572, alpha + 100)) {
            return;
        }
        for (int h = 0; h < linesCount; ++h) {
            // the last line is drawn in yellow, the others in per-line colours
            if (h == linesCount - 1) {
                drawMarquee(detailLines[h], boxX + 10, y0 + h * lineHeight + textOffset - 1, 16776960, 100 + alpha);
                continue;
            }
            int col = (h == 0) ? 75 : 10;
            int cl;
            switch (h) {
                case 0:
                    cl = item.getColor();
                    break;
                case 1:
                    cl = 16504998;
                    break;
                default:
                    cl = 16750848;
                    break;
            }
            CanvasUtil.drawText(detailLines[h], boxX + col, y0 + h * lineHeight + textOffset - 1, h == 0 ? (byte) 3
                    : (byte) 0, cl, 100 + alpha);
        }
    }

    /**
     * Draws one 50-pixel tab per party member. The selected tab takes the lower sprite row (offset
     * 17) and the portrait column of the hero at anchorX; the others take column i * 44. In the
     * listed scene states a marker bobs under the selected tab, since frameTick % 4 / 2 gives 0,
     * 0, 1, 1.
     */
    private static void drawItemSlots(int x0, int y0, int currentIdx) {
        x0 += 5;
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        for (int i = 0; i < GameState.partyIndexes.length; i++) {

            CanvasUtil.drawSprite(9, 2, x0 + i * 50, y0, 38, i == currentIdx ? 17 : 0, 50, 17, (byte) 0, (byte) 0, 10500);

            CanvasUtil.drawSprite(9, 65, x0 + i * 50 + 3, y0 + 2, i == currentIdx ? 44 * GameState.partyIndexes[anchorX] : i * 44, i == currentIdx ? 13 : 0, 44, 13, (byte) 0, (byte) 0, 10500);

            if (i == currentIdx) {
                if (GameCanvas.sceneState == 31 || GameCanvas.sceneState == 32 || GameCanvas.sceneState == 33 || GameCanvas.sceneState == 40) {
                    CanvasUtil.drawIcon(9, 75, x0 + i * 50 - 3, y0 + 15 + GMIDlet.frameTick % 4 / 2, (byte) 0, (byte) 0, 11500);
                }

                if (GameCanvas.sceneState == 31) {
                    // The intro text and the hero's hitRate are joined with colour codes and split
                    // into a two-row character array for coloured drawing.
                    String desc = "#A" + characterIntros[GameState.partyIndexes[anchorX]] + "#C" + hero.hitRate;

                    char[][] cellDesc;
                    splitColoredText(desc, cellDesc = new char[2][]);

                    int startX = 0;
                    int startY = y0 + 126;
                    int ofsX = x0 + 10;
                    char[][] lines = cellDesc;
                    CanvasUtil.fillRect(ofsX, startY, 142, 17, 10500);

                    // Rounds up to the number of 9-character lines; for example 20 characters give
                    // (20 + 8) / 9 = 3.
                    int pages = (lines[0].length + 9 - 1) / 9;

                    // restart the scrolling after a key press
                    if (GameCanvas.keyDown) {
                        flag = 20;
                        frameCounter = 0;
                    }
                    // scroll the intro text when it spans more than one line
                    if (pages > 1) {
                        if (flag > 0) {
                            flag--;
                        }

                        if (flag == 0) {
                            // Advances by scrollStep every fourth frame; once past pages * 17
                            // pixels (51 for three lines) it restarts at -22.
                            if (GameCanvas.frameCounter % 4 == 0) {
                                frameCounter += scrollStep;
                            }
                            if (frameCounter >= pages * 17) {
                                frameCounter = -22;
                            }
                        }
                    }
                    CanvasUtil.drawColoredText(lines, ofsX, startY + startX - frameCounter, GameCanvas.charWidth, 17, 9, (byte) 0, 10500);

                    CanvasUtil.fillRect(Screen.viewX, Screen.viewY, 320, 240, 10500);

                }
            }
        }
    }

    /**
     * -3 and -4 step through the party with wrap-around; with three members, moving left from 0
     * gives 2. Confirming opens the slot grid for the current hero, and -7 resets the hero choice
     * before leaving.
     */
    static void handleSlotKey(int key) {
        int slots = GameState.partyIndexes.length;
        switch (key) {
            case -3:
                anchorX = anchorX == 0 ? slots - 1 : anchorX - 1;
                break;
            case -4:
                anchorX = anchorX == slots - 1 ? 0 : anchorX + 1;
                break;
            case -6:
            case -5:
                GameCanvas.changeScene((byte) 37);
                buildEquipText(itemCursor);
                break;
            case -7:
                anchorX = 0;
                GameCanvas.changeScene((byte) 3);
                break;
        }
    }

    /**
     * Up and down (-1, -2) move within a column and stop at its ends without wrapping; left and
     * right (-3, -4) map slot i to i + 3 and back. Confirm opens the action menu on its first row.
     * The slot text is rebuilt after every key except the hint branch of -7, which returns early.
     */
    static void handleCursorKey(int key) {
        switch (key) {
            case -2:
                if (itemCursor == 0) {
                    itemCursor = 1;
                } else if (itemCursor == 1) {
                    itemCursor = 2;
                } else if (itemCursor == 3) {
                    itemCursor = 4;
                } else if (itemCursor == 4) {
                    itemCursor = 5;
                }
                break;
            case -1:
                if (itemCursor == 1) {
                    itemCursor = 0;
                } else if (itemCursor == 2) {
                    itemCursor = 1;
                } else if (itemCursor == 4) {
                    itemCursor = 3;
                } else if (itemCursor == 5) {
                    itemCursor = 4;
                }
                break;
            case -4:
                if (itemCursor == 0) {
                    itemCursor = 3;
                } else if (itemCursor == 1) {
                    itemCursor = 4;
                } else if (itemCursor == 2) {
                    itemCursor = 5;
                }
                break;
            case -3:
                if (itemCursor == 3) {
                    itemCursor = 0;
                } else if (itemCursor == 4) {
                    itemCursor = 1;
                } else if (itemCursor == 5) {
                    itemCursor = 2;
                }
                break;
            case -6:
            case -5:
                selectedRow = 0;
                GameCanvas.changeScene((byte) 38);
                break;
            case -7:
                // While this flag is set, leaving is blocked: the cursor is reset and a hint
                // dialog is shown instead of the scene change.
                if (GameState.hasLoadedScene) {
                    itemCursor = 0;
                    GameCanvas.queueDialog(new String[]{"选中角色#B身边方框#A进行装备。"});
                    return;
                } else {
                    itemCursor = 0;
                    GameCanvas.changeScene((byte) 31);
                }
                break;
        }
        buildEquipText(itemCursor);
    }

    static void handleListKey2(int key) {
        // the list is laid out in pages of two rows of five cells
        int pages = itemIds.length / 10 + 1;

        switch (key) {
            case -4:
                // Left and right walk every cell in order and wrap; with 2 pages the last cell is
                // 19.
                selectedIndex = selectedIndex == pages * 10 - 1 ? 0 : selectedIndex + 1;
                break;
            case -3:
                selectedIndex = selectedIndex == 0 ? pages * 10 - 1 : selectedIndex - 1;
                break;
            case -2:
                // Down from the last row wraps to the same column in the first row; for example,
                // cell 17 of 20 has 19 - 17 = 2 cells after it, so it goes to 17 % 5 = 2.
                if (pages * 10 - 1 - selectedIndex < 5) {
                    selectedIndex %= 5;
                } else {
                    selectedIndex += 5;
                }
                break;
            case -1:
                if (selectedIndex < 5) {
                    // Up from the first row jumps to the same column in the last row: with 2
                    // pages, cell 3 becomes 3 + 5 * 3 = 18.
                    selectedIndex += 5 * ((pages << 1) - 1);
                } else {
                    selectedIndex -= 5;
                }
                break;
            case -7:
            case -11:
                selectedIndex = 0;
                GameCanvas.changeScene((byte) 37);
                buildEquipText(itemCursor);
                return;
            case -6:
            case -5:
                Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
                // Empty cells past the end of itemIds ignore confirm.
                if (selectedIndex >= itemIds.length) {
                    return;
                }
                short[] ic = (short[]) cellList.elementAt(itemIds[selectedIndex]);
                HeroTemplate item = GameState.equipDefs[GameState.unpackIndex(ic[1])];

                buildDetailText(hero, item);

                // Items flagged 1 with some detail text go to a confirm scene first; all others
                // are equipped at once through the confirm branch of handleLevelUp.
                if (detailLines.length > 0 && ic[0] == 1) {
                    GameCanvas.changeScene((byte) 73);
                    return;
                }
                handleLevelUp(-5);
                return;
        }
        buildItemText(selectedIndex);
    }

    /**
     * Equips the selected grid item once the hero's level reaches the item's minLevel, otherwise
     * shows a dialog (insufficient level) and leaves everything unchanged. After equipping, the
     * inventory stacks are refreshed and the stats recalculated. The flag and script state are
     * also cleared, the selection resets, and the slot text is rebuilt before the slot grid is
     * shown.
     */
    public static void handleLevelUp(int key) {
        switch (key) {
            case -7:
                buildItemText(selectedIndex);
                GameCanvas.setSceneTicks(GameCanvas.previousState);
                break;
            case -6:
            case -5:
                Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
                short[] ic = (short[]) cellList.elementAt(itemIds[selectedIndex]);
                HeroTemplate item = GameState.equipDefs[GameState.unpackIndex(ic[1])];

                if (hero.level >= item.minLevel) {
                    // The item goes into the slot that HeroTemplate.typeOf derives from its
                    // category.
                    GameState.equipItem(hero, HeroTemplate.typeOf(item.category), itemIds[selectedIndex]);

                    addItemStacks(GameState.inventory, GameState.findSlotsByKind(1), false);
                    hero.recalcStats();
                    GameState.hasLoadedScene = false;
                    CommandScript.resetState();
                    selectedIndex = 0;
                    buildEquipText(itemCursor);

                    GameCanvas.changeScene((byte) 37);
                } else {
                    GameCanvas.queueDialog(new String[]{"等级不足！"});
                }
                break;
        }
    }

    /**
     * Here the selected grid cell indexes GameState.inventory directly. Equipping succeeds only
     * when the hero's side matches a hero whose slot table lists the item's category and equipItem
     * reports success. Any other outcome shows the permitted heroes' names. anchorX is reset to 0
     * after every key.
     */
    public static void handleEquipKey(int key) {
        switch (key) {
            case -7:
                buildItemText(selectedIndex);
                GameCanvas.changeScene((byte) 70);
                break;
            case -6:
            case -5:
                Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
                cellList.elementAt(itemIds[selectedIndex]);
                short itemId = itemIds[selectedIndex];
                boolean success = false;
                short[] ic = (short[]) GameState.inventory.elementAt(itemId);
                HeroTemplate item = GameState.equipDefs[GameState.unpackIndex(ic[1])];
                byte equipSlot = HeroTemplate.typeOf(item.category);
                byte itemType = item.category;

                // collect the heroes that may wear this item
                Vector<String> heroIdList = new Vector<>();

                // A hero index is added once for every matching entry in its slot row, so a
                // category listed twice for one hero appears twice.
                for (int j4 = 0, slotId = HeroTemplate.typeOf(itemType); j4 < Tables.slotTable.length; j4++) {
                    for (int k4 = 0; k4 < Tables.slotTable[j4][slotId].length; k4++) {
                        if (Tables.slotTable[j4][slotId][k4] == itemType) {
                            heroIdList.addElement(j4 + "");
                        }
                    }
                }

                int[] heroIds = new int[heroIdList.size()];

                for (int i = 0; i < heroIdList.size(); i++) {
                    heroIds[i] = Integer.parseInt(heroIdList.elementAt(i));
                }

                for (int i = 0; i < heroIds.length; i++) {
                    if (heroIds[i] == hero.side) {
                        success = GameState.equipItem(hero, equipSlot, itemId);
                        break;
                    }
                }
                if (!success) {
                    String heroNames = "";

                    for (int i = 0; i < heroIds.length; i++) {
                        // Names are joined with "、" and followed by the exclusive-equipment
                        // suffix; with no permitted heroes only the suffix is shown.
                        heroNames = heroNames + (i == 0 ? "" : "、") + GameState.players[heroIds[i]].name;
                    }
                    heroNames = heroNames + "专属装备";
                    GameCanvas.queueDialog(new String[]{heroNames});
                }

                // On success both item lists are rebuilt with category 17 so the grid reflects the
                // changed inventory.
                if (success) {
                    addItemStacks(GameState.inventory, GameState.findUsableItems(1, (byte) 17), false);
                    initItemCodes(GameState.inventory, GameState.findEquipsByType(new byte[]{17}), false);
                    hero.recalcStats();
                }
                buildItemText(selectedIndex);

                GameCanvas.changeScene((byte) 70);
                break;
        }
        anchorX = 0;
    }

    /**
     * Announces a set only when two or more of the hero's items share the effect type of the newly
     * gained item; a single piece shows nothing.
     */
    public static void showGainedEffect(Hero hero, HeroTemplate eq) {
        int count;
        if ((count = hero.countEquipmentOfType(eq.effectType)) > 1) {

            GameCanvas.queueDialog(new String[]{hero.name + "获得" + Tables.effectNames[eq.effectType] + count + "件"});
        }
    }
}
