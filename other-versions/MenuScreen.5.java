/*
 * Draws the party menu screens and handles their keys: a status panel with HP and MP gauges,
 * framed windows, a two-entry tab list and a paged skill view with a scrollbar. Static cursors tie
 * everything together. anchorX picks the party member, selectedIndex and focusIndex pick list
 * rows, and cursor2 picks a tab or a caster. itemIds and cellsB map visible rows to cellList
 * entries. Handlers change GameState, rebuild the affected list, reset their cursor and call
 * GameCanvas.changeScene. The draw methods read the same fields every frame, and the build methods
 * fill detailLines for the detail view.
 */
import java.util.Vector;

public final class MenuScreen {
    /**
     * Every draw method adds this pair to Screen.viewX and Screen.viewY to get the menu origin, so
     * changing them moves the whole menu.
     */
    private static int offsetX = 85;
    private static int offsetY = 41;
    private static int menuIndex = 0;
    private static int defaultState = 1;
    private static byte[][] tileData;
    /**
     * Position in GameState.partyIndexes of the member the handlers act on. It wraps over
     * 0..partyIndexes.length-1 and is reset to 0 whenever a handler leaves its scene.
     */
    static int anchorX;
    /**
     * Chooses which filtered list handleSkillInput rebuilds (values 0 to 3) and which scene
     * handleTabInput2 opens (1 or 2).
     */
    static int lastAction2;
    /**
     * Indexed by lastAction2 in handleSkillInput's case 0 to get the kind passed to
     * findSlotsByKind.
     */
    private static byte[] flagBytes;
    static int focusIndex;
    private static int pageOffset;
    /**
     * Either the tab cursor (0 or 1) in drawTabs and handleTabInput2, or the caster's party
     * position in handleUseSkillInput.
     */
    static int cursor2;
    /**
     * Per-skill cell arrays, indexed by Skill.cellIndex. Element 0 is overwritten before each
     * drawCells call, so its value is whatever the last frame drawn left there.
     */
    private static byte[][] cellBuffers;
    /**
     * Row cursor into itemIds or into the current member's activeSkills, depending on the scene.
     * Handlers index with it directly, so it must stay below that list's length.
     */
    static int selectedIndex;
    /**
     * Text lines rendered by drawDetailView. Each build method replaces the whole array and never
     * appends to it.
     */
    private static String[] detailLines;
    static int optionCount;
    private static int aboutIconId;
    private static int lastItem;
    private static int cursorIndex;
    static int scrollOffset;
    /**
     * Inventory entries stored as short arrays. Element 1 carries the definition id; for equipment
     * it goes through GameState.unpackIndex, while for items it indexes itemDefs directly.
     */
    static Vector cellList;
    /**
     * Maps a visible row to a cellList index. The use handlers read it as itemIds[selectedIndex],
     * and handleUseSkillInput reads it as a skillDefs index.
     */
    static short[] itemIds;
    /**
     * Row-to-cellList mapping for the equipment list, read with focusIndex.
     */
    static short[] cellsB;

    /**
     * Draws the member-choice panel in three steps: a backdrop sized to the party, one name plate
     * per member spaced 20 px apart, then HP and MP gauges for partyIndexes[anchorX]. The plate at
     * highlightIndex is drawn from the lit source rows.
     */
    static void drawStatusPanel(int highlightIndex) {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        int panelX = baseX + 21;
        int panelY = baseY + 18;
        // A lone member gets two halves of image 41, the second mirrored with transform 1, instead
        // of a frame. Two members get an 80-high frame, and three or more get a 100-high frame.
        if (GameState.partyIndexes.length == 1) {
            CanvasUtil.drawRegion(9, 41, panelX + 30, panelY + 40, 0, 0, 50, 60, (byte) 0, (byte) 0, 11000);
            CanvasUtil.drawRegion(9, 41, panelX + 58, panelY + 40, 0, 0, 50, 60, (byte) 0, (byte) 1, 11000);
        } else if (GameState.partyIndexes.length == 2) {
            drawFrame(panelX + 30, panelY + 40, 77, 80, 11000);
        } else {
            drawFrame(panelX + 30, panelY + 40, 77, 100, 11000);
        }

        for (int row = 0; row < GameState.partyIndexes.length; row++) {
            if (row == highlightIndex) {
                // The highlighted plate takes source y 17 instead of 0, and its label takes source
                // y 0 instead of 13.
                CanvasUtil.drawRegion(9, 2, panelX + 44, panelY + 45 + (highlightIndex * 20), 38, 17, 50, 17, (byte) 0, (byte) 0, 11000);
                CanvasUtil.drawRegion(9, 65, panelX + 49, panelY + 46 + (highlightIndex * 20), GameState.partyIndexes[anchorX] * 44, 0, 44, 13, (byte) 0, (byte) 0, 11000);
            } else {
                CanvasUtil.drawRegion(9, 2, panelX + 44, panelY + 45 + (row * 20), 38, 0, 50, 17, (byte) 0, (byte) 0, 11000);
                CanvasUtil.drawRegion(9, 65, panelX + 49, panelY + 46 + (row * 20), row * 44, 13, 44, 13, (byte) 0, (byte) 0, 11000);
            }
        }

        // The gauge block moves down 21 px per extra member. With three members, rowTop is panelY
        // - 42 + 2*21, which equals panelY.
        int rowTop = (panelY - 42) + (GameState.partyIndexes.length - 1) * 21;
        short heroIdx = GameState.partyIndexes[anchorX];
        int y0 = rowTop;
        int x0 = panelX;
        CanvasUtil.drawRegion(9, 6, x0 + 33, y0 + 105, 0, 0, 13, 26, (byte) 0, (byte) 0, 11000);
        CanvasUtil.drawRegion(9, 51, x0 + 47, y0 + 113, 0, 6, 57, 4, (byte) 0, (byte) 0, 11000);
        // Scales hp into a 54 px bar. For example, hp 30 with maxHp 120 gives 30*54/120 = 13 px.
        // Integer division truncates, and a maxHp of 0 throws ArithmeticException.
        CanvasUtil.drawRegion(9, 51, x0 + 48, y0 + 114, 0, 0, GameState.players[heroIdx].hp * 54 / GameState.players[heroIdx].maxHp, 2, (byte) 0, (byte) 0, 11000);
        // The current value, a 4-px glyph from image 11 at x+73, and then the maximum at x+78 form
        // one readout.
        CanvasUtil.drawNumber(GameState.players[heroIdx].hp, 9, 11, x0 + 67, y0 + 114, 10, 0, (byte) 8, 11000);
        CanvasUtil.drawRegion(9, 11, x0 + 73, y0 + 114, 61, 0, 4, 7, (byte) 8, (byte) 0, 11000);
        CanvasUtil.drawNumber(GameState.players[heroIdx].maxHp, 9, 11, x0 + 78, y0 + 114, 10, 0, (byte) 2, 11000);
        CanvasUtil.drawRegion(9, 51, x0 + 47, y0 + 126, 0, 6, 57, 4, (byte) 0, (byte) 0, 11000);
        // Uses the same scaling for MP but draws from source y 2 of image 51. A maxMp of 0
        // likewise throws on the division.
        CanvasUtil.drawRegion(9, 51, x0 + 48, y0 + 127, 0, 2, GameState.players[heroIdx].mp * 54 / GameState.players[heroIdx].maxMp, 2, (byte) 0, (byte) 0, 11000);
        CanvasUtil.drawNumber(GameState.players[heroIdx].mp, 9, 11, x0 + 67, y0 + 127, 10, 0, (byte) 8, 11000);
        CanvasUtil.drawRegion(9, 11, x0 + 73, y0 + 127, 61, 0, 4, 7, (byte) 8, (byte) 0, 11000);
        CanvasUtil.drawNumber(GameState.players[heroIdx].maxMp, 9, 11, x0 + 78, y0 + 127, 10, 0, (byte) 2, 11000);
    }

    /**
     * Stacks four fills, each inset one pixel on every side with alternating colours, then adds
     * four 9x12 corners from image 41. Right corners are mirrored with transform 1. Bottom corners
     * use source y 40 and anchor 2 and sit at y + height. width and height must be at least 7 for
     * the innermost fill to have positive size.
     */
    private static void drawFrame(int x, int y, int width, int height, int layer) {
        CanvasUtil.fillRect(x, y, width, height, true, (byte) 0, 327725, layer);
        CanvasUtil.fillRect(x + 1, y + 1, width - 2, height - 2, true, (byte) 0, 3788253, layer);
        CanvasUtil.fillRect(x + 2, y + 2, width - 4, height - 4, true, (byte) 0, 327725, layer);
        CanvasUtil.fillRect(x + 3, y + 3, width - 6, height - 6, true, (byte) 0, 664138, layer);
        CanvasUtil.drawRegion(7, 41, x, y, 0, 0, 9, 12, (byte) 0, (byte) 0, layer);
        CanvasUtil.drawRegion(7, 41, x + width - 9, y, 0, 0, 9, 12, (byte) 0, (byte) 1, layer);
        CanvasUtil.drawRegion(7, 41, x, y + height, 0, 40, 9, 12, (byte) 2, (byte) 0, layer);
        CanvasUtil.drawRegion(7, 41, x + width - 9, y + height, 0, 40, 9, 12, (byte) 2, (byte) 1, layer);
    }

    /**
     * Uses the same layering as drawFrame but with three fills and 16x16 corners from image 113.
     * Top corners come from source x 0, bottom corners from x 16 with anchor 2.
     */
    static void drawWindow(int x, int y, int width, int height, int layer) {
        CanvasUtil.fillRect(x, y, width, height, true, (byte) 0, 8307382, layer);
        CanvasUtil.fillRect(x + 1, y + 1, width - 2, height - 2, true, (byte) 0, 601666, layer);
        CanvasUtil.fillRect(x + 2, y + 2, width - 4, height - 4, true, (byte) 0, 147267, layer);
        CanvasUtil.drawRegion(9, 113, x, y, 0, 0, 16, 16, (byte) 0, (byte) 0, layer);
        CanvasUtil.drawRegion(9, 113, x + width - 16, y, 0, 0, 16, 16, (byte) 0, (byte) 1, layer);
        CanvasUtil.drawRegion(9, 113, x, y + height, 16, 0, 16, 16, (byte) 2, (byte) 0, layer);
        CanvasUtil.drawRegion(9, 113, x + width - 16, y + height, 16, 0, 16, 16, (byte) 2, (byte) 1, layer);
    }

    /**
     * Picks the member who receives equipment or whose comparison is shown. Keys -1 and -2 cycle
     * anchorX, and -7 backs out to a scene chosen by GameCanvas.previousState. On -5 or -6,
     * previous state 79 equips the focused piece and rebuilds both lists, while previous state 63
     * builds comparison text and opens scene 81.
     */
    static void handleItemInput(int key) {
        Hero hero = null;
        int playerCount = GameState.partyIndexes.length;
        switch (key) {
            case -1:
                // Wraps around: with three members, 0 goes to 2. Key -2 wraps 2 back to 0 the same
                // way.
                anchorX = (anchorX == 0) ? playerCount - 1 : anchorX - 1;
                break;
            case -2:
                anchorX = (anchorX == playerCount - 1) ? 0 : anchorX + 1;
                break;
            case -7:
                // Reset before leaving so the next visit starts on the first member.
                anchorX = 0;
                switch (GameCanvas.previousState) {
                    case 79:
                        GameCanvas.changeScene((byte) 36);
                        break;
                    case 63:
                        GameCanvas.changeScene((byte) 70);
                        break;
                }
                break;
            case -6:
            case -5:
                // hero is set only in this branch, so recalcStats below runs only after a confirm.
                hero = GameState.players[GameState.partyIndexes[anchorX]];
                switch (GameCanvas.previousState) {
                    case 79:
                        if (focusIndex >= cellsB.length) {
                            return;
                        }
                        short[] equip = (short[]) cellList.elementAt(cellsB[focusIndex]);
                        HeroTemplate equipDef = GameState.equipDefs[GameState.unpackIndex(equip[1])];
                        // The slot comes from the piece's kind through HeroTemplate.toSlot, and
                        // the cellList index is passed rather than the definition.
                        GameState.equipItem(hero, HeroTemplate.toSlot(equipDef.kind), cellsB[focusIndex]);
                        // The inventory changed, so both lists are rebuilt from
                        // GameState.inventory before the slot is redrawn and the scene changes.
                        initItemList(GameState.inventory, GameState.findUsableItems(1, (byte)17), true);
                        initItemCodes(GameState.inventory, GameState.findEquipsByType(new byte[]{17}), true);
                        drawItemSlotsHelper(focusIndex);
                        GameCanvas.changeScene((byte) 36);
                        anchorX = 0;
                        break;
                    case 63:
                        if (selectedIndex >= itemIds.length) {
                            return;
                        }
                        short[] item = (short[]) cellList.elementAt(itemIds[selectedIndex]);
                        HeroTemplate itemDef = GameState.equipDefs[GameState.unpackIndex(item[1])];
                        buildDetailText(hero, itemDef);
                        GameCanvas.changeScene((byte) 81);
                        break;
                }
                // Runs after either previous-state branch, so stats are recalculated whenever a
                // member was confirmed.
                hero.recalcStats();
                break;
        }
    }

    /**
     * Applies an item from one of four filtered lists to the member at anchorX. It then drops one
     * from that stack, rebuilds the same filtered list and returns to scene 83. Keys -1 and -2
     * cycle anchorX, and -7 returns without using anything.
     */
    static void handleSkillInput(int key) {
        int playerCount = GameState.partyIndexes.length;
        switch (key) {
            case -1:
                anchorX = anchorX == 0 ? playerCount - 1 : anchorX - 1;
                break;
            case -2:
                anchorX = anchorX == playerCount - 1 ? 0 : anchorX + 1;
                break;
            case -7:
                anchorX = 0;
                GameCanvas.changeScene((byte) 83);
                break;
            case -6:
            case -5:
                // With no list built yet, confirm does nothing.
                if (itemIds == null) {
                    return;
                }
                GameState.applyItemEffect((short[]) cellList.elementAt(itemIds[selectedIndex]), GameState.players[GameState.partyIndexes[anchorX]]);
                // The effect is applied first, then the stack in cellList loses one unit.
                GameState.reduceStack(itemIds[selectedIndex], 1);
                // The list is rebuilt with the same filter the player was browsing, so rows keep
                // their meaning. Only case 2 passes true as the third argument. A lastAction2
                // outside 0 to 3 skips the rebuild.
                switch (lastAction2) {
                    case 3:
                        initItemList(GameState.inventory, GameState.findUsableItems(0, ItemData.specialType), false);
                        break;
                    case 1:
                        initItemList(GameState.inventory, GameState.findUsableItems(0, ItemData.recoveryType), false);
                        break;
                    case 2:
                        initItemList(GameState.inventory, GameState.findUsableItems(0, ItemData.supportType), true);
                        break;
                    case 0:
                        initItemList(GameState.inventory, GameState.findSlotsByKind(flagBytes[lastAction2]), false);
                        break;
                }
                showItemInfo();
                anchorX = 0;
                GameCanvas.changeScene((byte) 83);
                break;
        }
    }

    /**
     * Confirms a recovery item on a target. GameState.canUseItem, given anchorX, decides whether
     * anything happens; if it refuses, nothing changes and the scene stays. After use the stack
     * drops by one, the recovery list is rebuilt and scene 60 opens.
     */
    static void handleUseInput(int key) {
        int playerCount = GameState.partyIndexes.length;
        switch (key) {
            case -7:
                anchorX = 0;
                GameCanvas.changeScene((byte) 60);
                break;
            case -6:
            case -5:
                if (itemIds == null) {
                    return;
                }
                short[] item = (short[]) cellList.elementAt(itemIds[selectedIndex]);
                if (GameState.canUseItem((byte) anchorX, item)) {
                    // targetMode 3 means the item reaches every member of partyIndexes; any other
                    // mode reaches only the member at anchorX.
                    ItemData itemDef = GameState.itemDefs[item[1]];
                    boolean applyToAll = false;
                    if (itemDef.targetMode == 3) {
                        applyToAll = true;
                    }
                    if (applyToAll) {
                        for (int i = 0; i < playerCount; i++) {
                            GameState.applyItemEffect(item, GameState.players[GameState.partyIndexes[i]]);
                        }
                    } else {
                        GameState.applyItemEffect(item, GameState.players[GameState.partyIndexes[anchorX]]);
                    }
                    GameState.reduceStack(itemIds[selectedIndex], 1);
                    initItemList(GameState.inventory, GameState.findUsableItems(0, ItemData.recoveryType), true);
                    showItemInfo();
                    anchorX = 0;
                    GameCanvas.changeScene((byte) 60);
                }
                break;
            case -1:
                anchorX = (anchorX == 0) ? playerCount - 1 : anchorX - 1;
                break;
            case -2:
                anchorX = (anchorX == playerCount - 1) ? 0 : anchorX + 1;
                break;
        }
    }

    /**
     * Draws a two-entry vertical tab list on layer 10700. The image 34 background is drawn twice,
     * the second copy 18 px lower with transform 3. Entries sit 16 px apart (i << 4). The cursor2
     * entry gets the cursor and a label from source row 0. The other entry uses source row 14, 2
     * px lower and 3 px shorter.
     */
    static void drawTabs() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        CanvasUtil.drawRegion(9, 34, baseX + 70, baseY + 60, 0, 0, 38, 18, (byte) 0, (byte) 0, 10700);
        CanvasUtil.drawRegion(9, 34, baseX + 70, baseY + 60 + 18, 0, 0, 38, 18, (byte) 0, (byte) 3, 10700);
        int i = 0;
        while (i < 2) {
            if (cursor2 == i) {
                CanvasUtil.drawCursor(baseX + 72, baseY + 62 + (cursor2 << 4), 34, 14, 10700);
                CanvasUtil.drawRegion(9, 22, baseX + 75, baseY + 62 + (cursor2 << 4), cursor2 * 73, 0, 25, 14, (byte) 0, (byte) 0, 10700);
            } else {
                CanvasUtil.drawRegion(9, 22, baseX + 75, baseY + 64 + (i << 4), i * 74, 14, 25, 11, (byte) 0, (byte) 0, 10700);
            }
            ++i;
        }
    }

    /**
     * Confirm on entry 0 opens scene 87 when lastAction2 is 2, scene 64 when it is 1, and nothing
     * otherwise. Confirm on entry 1 loads the price for itemIds[selectedIndex] and opens scene 58.
     * Key -7 resets the cursor and returns to scene 60.
     */
    static void handleTabInput2(int key) {
        switch (key) {
            case -1:
                // Wraps between the two entries: 0 goes to 1 and 1 goes to 0.
                cursor2 = cursor2 == 0 ? 1 : cursor2 - 1;
                break;
            case -2:
                cursor2 = cursor2 == 1 ? 0 : cursor2 + 1;
                break;
            case -5:
            case -6:
                if (cursor2 == 0) {
                    switch (lastAction2) {
                        case 2:
                            GameCanvas.changeScene((byte) 87);
                            break;
                        case 1:
                            GameCanvas.changeScene((byte) 64);
                            break;
                    }
                } else {
                    loadItemPrice(itemIds[selectedIndex]);
                    GameCanvas.changeScene((byte) 58);
                }
                break;
            case -7:
                cursor2 = 0;
                GameCanvas.changeScene((byte) 60);
                break;
        }
    }

    /**
     * Compares the candidate with what the member wears in the same slot; compareStats gets null
     * when that slot is empty. detailLines alternates stat index and difference, only for nonzero
     * differences, and the last diff element is never read. For example, diff {0,5,-2,7} yields
     * "1","5","2","-2".
     */
    private static void buildDetailText(Hero hero, HeroTemplate itemTemplate) {
        byte targetSlot = HeroTemplate.toSlot(itemTemplate.kind);
        HeroTemplate currentEquip = null;
        if (hero.equipment[targetSlot] != null) {
            // The worn entry's element 0 indexes equipDefs directly, without unpackIndex.
            currentEquip = GameState.equipDefs[hero.equipment[targetSlot][0]];
        }
        int[] diff = HeroTemplate.compareStats(itemTemplate, currentEquip);
        Vector lines = new Vector();
        for (int i = 0; i < diff.length - 1; i++) {
            if (diff[i] != 0) {
                lines.addElement(i + "");
                lines.addElement(diff[i] + "");
            }
        }
        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }

    /**
     * Uses the same index/difference encoding as buildDetailText, but the caller supplies the
     * current piece. The new template is passed to compareStats first.
     */
    private static void buildCompareText(HeroTemplate currentEquip, HeroTemplate itemTemplate) {
        int[] diff = HeroTemplate.compareStats(itemTemplate, currentEquip);
        Vector lines = new Vector();
        for (int i = 0; i < diff.length - 1; i++) {
            if (diff[i] != 0) {
                lines.addElement(i + "");
                lines.addElement(diff[i] + "");
            }
        }
        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }

    /**
     * Draws the skill page for the member at anchorX in this order: panel, item slots (scene 33
     * only), four icon frames with button pairs, the selected row again in scenes 41 and 42, then
     * a description box, cost, names, scrollbar and arrows. Skills show four per page.
     */
    public static void drawDetailView() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        drawPanel(baseX, baseY, 3);
        if (GameCanvas.sceneState == 33) {
            drawItemSlots(baseX - 5, baseY + 8, anchorX);
        }
        // All four rows get their normal look first; the selected row is redrawn on top
        // afterwards.
        for (int slot = 0; slot < 4; ++slot) {
            CanvasUtil.drawRegion(9, 3, baseX + 5, baseY + 33 + slot * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawButtonPair(baseX + 28, baseY + 80 + slot * 24, 0);
        }
        if (GameCanvas.sceneState == 42 || GameCanvas.sceneState == 41) {
            CanvasUtil.drawRegion(9, 3, baseX + 5, baseY + 33 + (selectedIndex % 4) * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawButtonPair(baseX + 28, baseY + 80 + (selectedIndex % 4) * 24, 1);
        }
        int top = baseY + 31;
        int left = baseX - 7;
        Hero current = GameState.players[GameState.partyIndexes[(anchorX)]];
        // The whole block is skipped when selectedIndex has no skill, for example when the member
        // has none.
        if (selectedIndex < current.activeSkills.length) {
            Skill skill = current.activeSkills[selectedIndex];
            char[][] buffer = new char[2][];
            CanvasUtil.fillRect(left + 6, top + 96, 151, 27, true, (byte) 0, 147267, 10600);
            CanvasUtil.drawRect(left + 6, top + 96, 151, 28, 8307382, 10600);
            splitColoredText(skill.description, buffer);
            if (detailLines == null) {
                System.out.println("dis==null");
            }
            // The box shows detailLines, not skill.description. A null detailLines only adds the
            // console message above.
            drawScrollingList(detailLines, left + 18, top + 96 + 2, 153, 25, 14931361, 10600);
            drawSkillCost(skill, left + 4 + 44, top + 123);
            for (int row = 0; row < 4; ++row) {
                // The page starts at selectedIndex/4*4. With selectedIndex 6 that is 4, so skills
                // 4 to 7 are shown, stopping at the end of activeSkills.
                int index = (selectedIndex / 4 << 2) + row;
                if (index >= current.activeSkills.length) {
                    break;
                }
                Skill skill1 = current.activeSkills[index];
                int selectedFlag = 0;
                if (GameCanvas.sceneState == 42 || GameCanvas.sceneState == 41) {
                    selectedFlag = (selectedIndex == index) ? 1 : 0;
                }
                // Because index is pageStart + row, index % 4 equals row. The selected name gets
                // one colour and the others another.
                CanvasUtil.drawText(iconOf(skill1.iconId), left + 90, top + (index % 4) * 24 + 2, (byte) 3, selectedFlag != 0 ? 16711680 : 8553090, 10600);
                if (selectedFlag == 0) {
                    // Unselected rows set element 0 to 16 before drawing; the selected row sets it
                    // to 0.
                    cellBuffers[skill1.cellIndex][0] = 16;
                    CanvasUtil.drawCells(9, 44, left + 14, top + row * 24 + 3, cellBuffers[skill1.cellIndex], (byte) 0, (byte) 0, 10600);
                    continue;
                }
                cellBuffers[skill1.cellIndex][0] = 0;
                CanvasUtil.drawCells(9, 44, left + 14, top + row * 24 + 3, cellBuffers[skill1.cellIndex], (byte) 0, (byte) 0, 10600);
            }
        }
        drawScrollbar(baseX + 140, baseY + 31, hero);
        drawArrows(-1, -1);
    }

    /**
     * Draws a 64x22 strip plus a mirrored copy 45 px to the right, 50 px above y. Flag 0 uses
     * source y 0 and loads image 110 if absent; any other flag uses y 22 and loads nothing.
     * drawDetailView always draws flag 0 first, so the image is present by then.
     */
    static void drawButtonPair(int x, int y, int flag) {
        if (flag == 0) {
            if (CanvasUtil.getImage(9, 110) == null) {
                CanvasUtil.loadImages(9, new String[]{"110"});
            }
            CanvasUtil.drawRegion(9, 110, x, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 0, 10500);
            CanvasUtil.drawRegion(9, 110, x + 45, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 1, 10500);
        } else {
            CanvasUtil.drawRegion(9, 110, x, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 0, 10500);
            CanvasUtil.drawRegion(9, 110, x + 45, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 1, 10500);
        }
    }

    /**
     * Shows the rage cost when it is positive, otherwise the MP cost, with label strips from image
     * 5 at source y 0 and 13 respectively. The number uses font 10 when the cost exceeds the value
     * of the member at GameState.partyIndexes[anchorX], and 11 otherwise.
     */
    private static void drawSkillCost(Skill skill, int x, int y) {
        if (skill.rageCost > 0) {
            CanvasUtil.drawRegion(9, 5, x + 5, y + 1, 0, 0, 58, 13, (byte) 0, (byte) 0, 10601);
            CanvasUtil.drawNumber(skill.rageCost, 9, skill.rageCost > GameState.players[GameState.partyIndexes[anchorX]].rage ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, 10601);
        } else {
            CanvasUtil.drawRegion(9, 5, x + 5, y + 1, 0, 13, 58, 13, (byte) 0, (byte) 0, 10601);
            CanvasUtil.drawNumber(skill.mpCost, 9, skill.mpCost > GameState.players[GameState.partyIndexes[anchorX]].mp ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, 10601);
        }
    }

    /**
     * Builds a track from image 15: a top cap, eight 10-px segments plus one more at y+78, and a
     * bottom cap with transform 3 at y+88. The thumb is drawn on layer 10600, offset
     * selectedIndex*81/length; for example, 5 of 10 skills gives 40 px. A length of 0 draws no
     * thumb.
     */
    private static void drawScrollbar(int x, int y, Hero hero) {
        CanvasUtil.drawRegion(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, 10500);
        for (int segment = 0; segment < 8; ++segment) {
            CanvasUtil.drawRegion(9, 15, x, y + 5 + segment * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        }
        CanvasUtil.drawRegion(9, 15, x, y + 78, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        if (hero.activeSkills.length > 0) {
            CanvasUtil.drawRegion(9, 15, x, y + 6 + selectedIndex * 81 / hero.activeSkills.length, 6, 6, 6, 4, (byte) 0, (byte) 0, 10600);
        }
        CanvasUtil.drawRegion(9, 15, x, y + 88, 6, 0, 6, 6, (byte) 0, (byte) 3, 10500);
    }

    /**
     * Browses the current member's skills. Keys -1 and -2 wrap selectedIndex over activeSkills and
     * call describeSelected. Keys -7 and -11 reset to 0 and return to scene 33. Keys -5 and -6 do
     * nothing.
     */
    static void handleMemberInput(int key) {
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        int maxSlot = hero.activeSkills.length;
        switch (key) {
            case -11:
            case -7:
                selectedIndex = 0;
                GameCanvas.changeScene((byte) 33);
                break;
            case -6:
            case -5:
                break;
            case -1:
                // Stepping back from 0 lands on maxSlot-1, the last skill.
                selectedIndex = selectedIndex < 1 ? maxSlot - 1 : selectedIndex - 1;
                describeSelected();
                break;
            case -2:
                selectedIndex = selectedIndex + 1 >= maxSlot ? 0 : selectedIndex + 1;
                describeSelected();
        }
    }

    /**
     * Uses the healing skill skillDefs[itemIds[selectedIndex]]. The caster is at
     * partyIndexes[cursor2] and the target at partyIndexes[anchorX]. The heal goes to caster.hp,
     * capped at maxHp, and mpCost comes out of target.mp. A dialog is queued when the heal or cost
     * check fails, and scene 42 follows in every case.
     */
    static void handleUseSkillInput(int key) {
        int playerCount = GameState.partyIndexes.length;
        switch (key) {
            case -11:
            case -7:
                cursor2 = 0;
                GameCanvas.changeScene((byte) 42);
                break;
            case -6:
            case -5:
                Hero caster = GameState.players[GameState.partyIndexes[cursor2]];
                Hero target = GameState.players[GameState.partyIndexes[anchorX]];
                Skill skill = GameState.skillDefs[itemIds[selectedIndex]];
                if (caster.maxHp <= caster.hp) {
                    GameCanvas.queueDialog(new String[]{"\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u4f7f\u7528\uff01"});
                } else if (target.mp > skill.mpCost) {
                    // For example, maxHp 450 with healMultiplier 20 gives 450/100 = 4, and 4*20 =
                    // 80 healed. With maxHp under 100 the heal is 0.
                    int healPower = caster.maxHp / 100;
                    int healAmount = healPower * skill.healMultiplier;
                    caster.hp = Math.min(caster.hp + healAmount, caster.maxHp);
                    short cost = skill.mpCost;
                    target.mp = (short) (target.mp - cost);
                } else {
                    GameCanvas.queueDialog(new String[]{"\u6280\u529b\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01"});
                }
                GameCanvas.changeScene((byte) 42);
                cursor2 = 0;
                break;
            case -1:
                cursor2 = cursor2 == 0 ? playerCount - 1 : cursor2 - 1;
                break;
            case -2:
                cursor2 = cursor2 == playerCount - 1 ? 0 : cursor2 + 1;
                break;
        }
    }

    /**
     * Builds text for what the member at anchorX wears in the given slot, or an empty array if the
     * slot is empty. The lines are the title, the description unless it is the literal "Null", an
     * extra line when maxLevel > 0 and stage != 2, and a level/spirit line. Kind 17 instead gets
     * the label at Tables.stageEntries[baseIndex + stage].
     */
    static void buildEquipText(int slot) {
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        if (hero.equipment[slot] == null) {
            detailLines = new String[0];
        } else {
            short equipId = hero.equipment[slot][0];
            HeroTemplate def = GameState.equipDefs[equipId];
            String name = ((ItemTemplate) GameState.equipDefs[equipId]).title;
            String desc = ((ItemTemplate) GameState.equipDefs[equipId]).description;
            byte level = GameState.equipDefs[equipId].level;
            short spirit = GameState.equipDefs[equipId].spirit;
            Vector lines = new Vector();
            lines.addElement(name);
            if (def.kind != 17) {
                if (!desc.equals("Null")) {
                    lines.addElement(desc);
                }
                if (def.maxLevel > 0 && def.stage != 2) {
                    lines.addElement("\u53ef\u7ee7\u7eed\u5347\u7ea7");
                }
                if (def.kind == 17) {
                    lines.addElement("\u4ed9\u529b" + spirit);
                } else {
                    lines.addElement("\u7b49\u7ea7:" + level + ",\u4ed9\u529b" + spirit);
                }
            } else {
                lines.addElement(Tables.stageEntries[def.baseIndex + def.stage].label);
            }
            detailLines = new String[lines.size()];
            lines.copyInto(detailLines);
            // Wraps to 145/charWidth characters per line; a charWidth of 12 gives 12 columns.
            detailLines = CanvasUtil.wrapText(detailLines, 145 / GameCanvas.charWidth);
        }
    }

    /**
     * Builds inventory text for the row at selectedIndex. The lines are the title, the description
     * unless it is "Null", the kind name (prefixed by level except for kind 17), a spirit line,
     * and a summary joining the name, an optional '|' note and the stats. An index past itemIds
     * yields an empty array. Unlike buildEquipText, the result is not wrapped.
     */
    static void buildItemText(int index) {
        short itemIdx2;
        if (index >= itemIds.length) {
            detailLines = new String[0];
        } else {
            Vector lines = null;
            short[] itemData = (short[]) cellList.elementAt(itemIds[selectedIndex]);
            // cellList stores the equipment id packed; unpackIndex turns it into an equipDefs
            // index.
            itemIdx2 = GameState.unpackIndex(itemData[1]);
            HeroTemplate itemDef2 = GameState.equipDefs[itemIdx2];
            String name = ((ItemTemplate)GameState.equipDefs[itemIdx2]).title;
            String desc = ((ItemTemplate)GameState.equipDefs[itemIdx2]).description;
            byte level = GameState.equipDefs[itemIdx2].level;
            (lines = new Vector()).addElement(name);
            if (!desc.equals("Null")) {
                lines.addElement(desc);
            }
            if (itemDef2.kind == 17) {
                lines.addElement(HeroTemplate.kindName(itemDef2.kind));
            } else {
                lines.addElement(level + "\u7ea7" + HeroTemplate.kindName(itemDef2.kind));
            }
            lines.addElement("\u4ed9\u529b\uff1a" + itemDef2.spirit);
            String levelStr = "";
            if (itemDef2.maxLevel > 0 && itemDef2.stage != 2) {
                levelStr = "|\u53ef\u7ee7\u7eed\u5347\u7ea7";
            }
            if (itemDef2.kind == 17) {
                lines.addElement(name + levelStr + ",\u4ed9\u529b" + itemDef2.spirit);
            } else {
                lines.addElement(name + levelStr + "|\u7b49\u7ea7:" + itemDef2.level + ",\u4ed9\u529b" + itemDef2.spirit);
            }
            detailLines = new String[lines.size()];
            lines.copyInto(detailLines);
        }
    }
}
