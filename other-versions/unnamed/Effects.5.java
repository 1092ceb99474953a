/*
 * Runs the party menu's item, equipment, artifact and skill screens. Key handlers move the cursors
 * and switch screens through GameCanvas2.setScreen, drawing routines queue panels, boxes and lists
 * into SpriteRenderer layers, and builders fill the shared detailLines array that the detail box
 * displays. All state lives in static fields: the cursors heroIndex, optionIndex, selectedItem,
 * artifactIndex and tabIndex, plus items with its index arrays itemList and artifactList.
 * setItemList and setArtifactList must fill those arrays before a confirm handler indexes them.
 * Handlers usually reset their cursor to 0 when they leave a screen.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Every member shown is static, so one set of cursors and lists is shared by every screen that
 * calls into this class.
 */
public final class Effects extends Canvas implements Runnable {
    /** X offset of the screen. */
    private static int offsetX;

    /** Y offset of the screen. */
    private static int offsetY;

    private static int panelMode;
    private static byte[][] frameTable;
    private static String[] menuLabels;

    /** Index of the currently selected hero slot in the party. */
    static int heroIndex;

    /** Which tab/category is active in the item screens. */
    static int tabIndex;

    /** Item kinds per tab, used to filter the inventory. */
    private static byte[] itemKinds;

    /** Index of the selected entry in the artifact list. */
    static int artifactIndex;

    /** Selected option: button on the tab screen, target hero on the skill-use screen. */
    static int optionIndex;

    /** -1 when the item in use affects the whole party, 0 otherwise. */
    private static int targetAll;

    /** Frame descriptors of the skill icons; element 0 picks the highlighted frame. */
    private static byte[][] skillIconFrames;

    /** Index of the currently selected item in the item list. */
    static int selectedItem;

    static int listOffset;

    /** Text lines of the current detail box. */
    private static String[] detailLines;

    static int animTick;
    private static int scrollTop;
    private static int scrollStep;
    private static int pageCount;

    /** Source of the listed items; each element is a short[] entry. */
    static Vector items;

    /** Indices into {@link #items} of the current item list. */
    static short[] itemList;

    /** Indices into {@link #items} of the artifacts. */
    static short[] artifactList;

    private static int pendingAction;

    /**
     * Queues four filled rectangles, each inset one pixel more, so width and height shrink by 2
     * per step; a 40x30 frame ends with a 34x24 rectangle at x+3,y+3. Four 9x12 corner pieces of
     * image 41 follow. The right corners start at x + width - 9 so they end flush with the right
     * edge, and the bottom corners are anchored at y + height using the source row at 40.
     */
    private static void drawSlotFrame(int x, int y, int width, int height, int layer) {
        SpriteRenderer.queueRectShape(x, y, width, height, true, (byte)0, 327725, layer);
        SpriteRenderer.queueRectShape(x + 1, y + 1, width - 2, height - 2, true, (byte)0, 3788253, layer);
        SpriteRenderer.queueRectShape(x + 2, y + 2, width - 4, height - 4, true, (byte)0, 327725, layer);
        SpriteRenderer.queueRectShape(x + 3, y + 3, width - 6, height - 6, true, (byte)0, 664138, layer);
        SpriteRenderer.queueImageRegion(7, 41, x, y, 0, 0, 9, 12, (byte)0, (byte)0, layer);
        SpriteRenderer.queueImageRegion(7, 41, x + width - 9, y, 0, 0, 9, 12, (byte)0, (byte)1, layer);
        SpriteRenderer.queueImageRegion(7, 41, x, y + height, 0, 40, 9, 12, (byte)2, (byte)0, layer);
        SpriteRenderer.queueImageRegion(7, 41, x + width - 9, y + height, 0, 40, 9, 12, (byte)2, (byte)1, layer);
    }

    /**
     * Draws a panel with golden outlines, dark fill and corner ornaments.
     */
    static void drawPanel(int x, int y, int width, int height, int layer) {
        SpriteRenderer.queueRectShape(x, y, width, height, true, (byte)0, 8307382, layer);
        SpriteRenderer.queueRectShape(x + 1, y + 1, width - 2, height - 2, true, (byte)0, 601666, layer);
        SpriteRenderer.queueRectShape(x + 2, y + 2, width - 4, height - 4, true, (byte)0, 147267, layer);
        // Corner ornaments are 16x16, so the right ones start at x + width - 16. The bottom ones
        // are anchored at y + height and use the region 16 pixels to the right in the source
        // image.
        SpriteRenderer.queueImageRegion(9, 113, x, y, 0, 0, 16, 16, (byte)0, (byte)0, layer);
        SpriteRenderer.queueImageRegion(9, 113, x + width - 16, y, 0, 0, 16, 16, (byte)0, (byte)1, layer);
        SpriteRenderer.queueImageRegion(9, 113, x, y + height, 16, 0, 16, 16, (byte)2, (byte)0, layer);
        SpriteRenderer.queueImageRegion(9, 113, x + width - 16, y + height, 16, 0, 16, 16, (byte)2, (byte)1, layer);
    }

    /**
     * Input handler for picking a hero; what confirm does depends on the
     * screen this one was opened from.
     */
    static void handleKeyMain(int key) {
        // Party size bounds the hero cursor, which keys -2 and -1 wrap around: with 3 members,
        // forward from 2 goes to 0 and back from 0 goes to 2.
        int partySize = GameWorld.partyIds.length;
        BattleUnit hero;
        switch(key) {
            // Cancel resets the cursor and returns to the screen chosen by where this one was
            // opened from (63 leads to 70, 79 leads to 36); from any other screen it stays here.
            case -22:
                heroIndex = 0;
                switch(GameCanvas2.previousScreenId) {
                    case 63:
                        GameCanvas2.setScreen((byte)70);
                        return;
                    case 79:
                        GameCanvas2.setScreen((byte)36);
                        return;
                    default:
                        return;
                }
            case -21:
            case -5:
                // Keys -21 and -5 both confirm, on the hero under the cursor.
                hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
                short[] entry;
                switch(GameCanvas2.previousScreenId) {
                    case 63:
                        // Keeps itemList[selectedItem] in range; with an empty or exhausted list
                        // the key is ignored and the screen stays.
                        if(selectedItem >= itemList.length) {
                            return;
                        }

                        entry = (short[])items.elementAt(itemList[selectedItem]);
                        // Coming from screen 63, confirm only builds the stat-difference lines for
                        // the selected equipment and opens the comparison screen 81.
                        buildDiffLinesFor(hero, GameWorld.equipments[GameWorld.itemIndex(entry[1])]);
                        GameCanvas2.setScreen((byte)81);
                        break;
                    case 79:
                        if(artifactIndex >= artifactList.length) {
                            return;
                        }

                        entry = (short[])items.elementAt(artifactList[artifactIndex]);
                        // Equips the artifact into the slot derived from its quality, then
                        // rebuilds both lists so they reflect the inventory afterwards. It then
                        // reloads the detail text at the same artifact index before returning to
                        // screen 36.
                        GameWorld.equipArtifact(hero, EquipStats.getSlotIndex(GameWorld.equipments[GameWorld.itemIndex(entry[1])].quality), artifactList[artifactIndex]);
                        setItemList(GameWorld.inventory, GameWorld.findItemsOfType(1, (byte)17), true);
                        setArtifactList(GameWorld.inventory, GameWorld.findSkillsOfKinds(new byte[]{17}), true);
                        loadShopInfo(artifactIndex);
                        GameCanvas2.setScreen((byte)36);
                        heroIndex = 0;
                        break;
                    default:
                        break;
                }

                // Reached by both confirm branches and by unknown previous screens, but not by the
                // guarded early returns, so the hero's stats are recomputed after any confirm.
                hero.applyStats();
                return;
            case -2:
                heroIndex = heroIndex == partySize - 1 ? 0 : heroIndex + 1;
                return;
            case -1:
                heroIndex = heroIndex == 0 ? partySize - 1 : heroIndex - 1;
                return;
            default:
                break;
        }

    }

    /**
     * Input handler for choosing the hero an item is used on. Confirm
     * applies the item, removes it, refreshes the list and then closes
     * the screen like cancel does.
     */
    static void handleKeyUse(int key) {
        // Same wrap-around hero cursor as handleKeyMain, here choosing who receives the item.
        int partySize = GameWorld.partyIds.length;
        switch(key) {
            case -21:
            case -5:
                // With no list built there is nothing to use, so confirm is ignored and the screen
                // stays open.
                if (itemList == null) {
                    return;
                }
                // Order matters: the effect reads the entry at itemList[selectedItem] before one
                // unit is removed from that inventory position.
                GameWorld.useItemEffect((short[])items.elementAt(itemList[selectedItem]), GameWorld.heroes[GameWorld.partyIds[heroIndex]]);
                GameWorld.removeItemAt(itemList[selectedItem], 1);
                // Rebuilds the list with the active tab's filter. Tab 0 filters by that tab's item
                // kind, and tabs 1 to 3 filter item type 0 by different slot sets; only tab 2
                // passes true as the last argument.
                switch(tabIndex) {
                    case 0:
                        setItemList(GameWorld.inventory, GameWorld.findItemsByKind(itemKinds[tabIndex]), false);
                        break;
                    case 1:
                        setItemList(GameWorld.inventory, GameWorld.findItemsOfType(0, Equipment.compatibleSlots), false);
                        break;
                    case 2:
                        setItemList(GameWorld.inventory, GameWorld.findItemsOfType(0, Equipment.bagSlots), true);
                        break;
                    case 3:
                        setItemList(GameWorld.inventory, GameWorld.findItemsOfType(0, Equipment.tradeTypes), false);
                        break;
                    default:
                        break;
                }

                // Reloads the detail text for the rebuilt list before the screen closes.
                refreshItemDetail();
                // falls through: the screen closes after use
            case -22:
                // Reached both by cancel and by falling through after a use; the cursor resets and
                // screen 83 opens.
                heroIndex = 0;
                GameCanvas2.setScreen((byte)83);
                break;
            case -2:
                heroIndex = heroIndex == partySize - 1 ? 0 : heroIndex + 1;
                return;
            case -1:
                heroIndex = heroIndex == 0 ? partySize - 1 : heroIndex - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Input handler for using an item on the selected hero, or on the
     * whole party when the item's rarity is 3.
     */
    static void handleKeyEquip(int key) {
        // The hero cursor wraps as in the other pickers; unknown keys return without leaving the
        // screen.
        int partySize = GameWorld.partyIds.length;
        switch(key) {
            // Cancel breaks out to the shared exit at the end, which resets the cursor and opens
            // screen 60.
            case -22:
                break;
            case -21:
            case -5:
                if (itemList == null) {
                    return;
                }
                short[] entry = (short[])items.elementAt(itemList[selectedItem]);
                // If the item can't be used on this hero, the handler returns with nothing changed
                // and the screen stays open.
                if (GameWorld.canUseItemOnHero((byte) heroIndex, entry)) {
                    Equipment def = GameWorld.itemDefs[entry[1]];
                    // Rarity 3 marks a party-wide item: targetAll becomes -1 and the effect runs
                    // once per member (three calls for a party of 3). Any other rarity affects
                    // only the selected hero.
                    targetAll = def.rarity == 3 ? -1 : 0;
                    if (targetAll == -1) {
                        for(int member = 0; member < partySize; ++member) {
                            GameWorld.useItemEffect(entry, GameWorld.heroes[GameWorld.partyIds[member]]);
                        }
                    } else {
                        GameWorld.useItemEffect(entry, GameWorld.heroes[GameWorld.partyIds[heroIndex]]);
                    }

                    // Only one unit is removed, even when the effect reached the whole party.
                    GameWorld.removeItemAt(itemList[selectedItem], 1);
                    setItemList(GameWorld.inventory, GameWorld.findItemsOfType(0, Equipment.compatibleSlots), true);
                    refreshItemDetail();
                    break;
                }
                return;
            case -2:
                heroIndex = heroIndex == partySize - 1 ? 0 : heroIndex + 1;
                return;
            case -1:
                heroIndex = heroIndex == 0 ? partySize - 1 : heroIndex - 1;
                return;
            default:
                return;
        }
        // Shared exit of cancel and successful use.
        heroIndex = 0;
        GameCanvas2.setScreen((byte)60);
    }

    /**
     * Draws the two option buttons, the selected one highlighted.
     */
    static void drawTabs() {
        // Positions are the camera position plus the screen offset, so the panel follows the
        // camera.
        int left = Camera.x + offsetX;
        int top = Camera.y + offsetY;
        // The button background is one 38x18 region drawn twice, the second copy 18 pixels lower
        // with flag 3.
        SpriteRenderer.queueImageRegion(9, 34, left + 70, top + 60, 0, 0, 38, 18, (byte)0, (byte)0, 10700);
        SpriteRenderer.queueImageRegion(9, 34, left + 70, top + 60 + 18, 0, 0, 38, 18, (byte)0, (byte)3, 10700);

        for(int button = 0; button < 2; ++button) {
            if(optionIndex == button) {
                // Buttons are 16 pixels apart (optionIndex << 4), so button 1 lands at top + 78.
                // The selected button gets a framed box and its label from source x optionIndex *
                // 73 at row 0.
                SpriteRenderer.queueFramedBox(9, 33, left + 72, top + 62 + (optionIndex << 4), 34, 14, true, 10700);
                SpriteRenderer.queueImageRegion(9, 22, left + 75, top + 62 + (optionIndex << 4), optionIndex * 73, 0, 25, 14, (byte)0, (byte)0, 10700);
            } else {
                // Unselected labels come from source row 14, are 11 pixels high instead of 14, sit
                // 2 pixels lower and use a source stride of 74.
                SpriteRenderer.queueImageRegion(9, 22, left + 75, top + 64 + (button << 4), button * 74, 14, 25, 11, (byte)0, (byte)0, 10700);
            }
        }

    }

    /**
     * Input handler for the two option buttons.
     */
    static void handleKeySkill(int key) {
        // Cancel resets the option cursor and returns to screen 60.
        switch(key) {
            case -22:
                optionIndex = 0;
                GameCanvas2.setScreen((byte)60);
                break;
            case -21:
            case -5:
                // Option 0 opens a follow-up screen that depends on the tab: tab 1 opens 64 and
                // tab 2 opens 87, while other tabs stay here.
                if (optionIndex == 0) {
                    switch(tabIndex) {
                        case 1:
                            GameCanvas2.setScreen((byte) 64);
                            return;
                        case 2:
                            GameCanvas2.setScreen((byte) 87);
                            break;
                        default:
                            break;
                    }

                    return;
                }

                // Option 1 prepares the selected item with setupItem and opens screen 58.
                setupItem(itemList[selectedItem]);
                GameCanvas2.setScreen((byte)58);
                return;
            case -2:
                // With only two options, next and previous both simply toggle between 0 and 1.
                optionIndex = optionIndex == 1 ? 0 : optionIndex + 1;
                return;
            case -1:
                optionIndex = optionIndex == 0 ? 1 : optionIndex - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Fills the detail lines with the stat differences between the given
     * equipment and the one the hero wears in the same slot, as pairs of
     * stat index and value.
     */
    private static void buildDiffLinesFor(BattleUnit hero, EquipStats candidate) {
        // The candidate's quality picks the slot to compare against. worn stays null when that
        // slot is empty, and the null is passed to subtractStats as is.
        byte slot = EquipStats.getSlotIndex(candidate.quality);
        EquipStats worn = null;
        if(hero.equipment[slot] != null) {
            worn = GameWorld.equipments[hero.equipment[slot][0]];
        }

        int[] diff = EquipStats.subtractStats(candidate, worn);
        Vector lines = new Vector();

        // The last element of diff is never listed, and stats with a zero difference are skipped.
        // For example, diff {0, 5, -3, 9} yields the lines "1", "5", "2", "-3".
        for(int stat = 0; stat < diff.length - 1; ++stat) {
            if(diff[stat] != 0) {
                lines.addElement(stat + "");
                lines.addElement(diff[stat] + "");
            }
        }

        // Replaces detailLines with a new array sized to the collected lines, which is empty when
        // nothing differs.
        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }

    /**
     * Fills the detail lines with the stat differences between two
     * equipments, as pairs of stat index and value.
     */
    private static void buildDiffLines(EquipStats current, EquipStats next) {
        // next is passed first and current second, matching the candidate-before-worn order in
        // buildDiffLinesFor.
        int[] diff = EquipStats.subtractStats(next, current);
        Vector lines = new Vector();

        for(int stat = 0; stat < diff.length - 1; ++stat) {
            if(diff[stat] != 0) {
                lines.addElement(stat + "");
                lines.addElement(diff[stat] + "");
            }
        }

        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }

    /**
     * Draws the selected hero's active-effect list: four row slots, a description box for the
     * selected effect with its cost row, up to four names from the page that holds the selection,
     * a scroll bar and page arrows.
     */
    public static void drawDetailScreen() {
        int left = Camera.x + offsetX;
        int top = Camera.y + offsetY;
        BattleUnit hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];

        drawScreenBackground(left, top, 10500, 3);

        // Only screen 33 also draws the slot grid above the list.
        if(GameCanvas2.screenId == 33) {
            drawSlotGrid(left, top + 28, heroIndex);
        }

        for(int row = 0; row < 4; ++row) {
            SpriteRenderer.queueImageRegion(9, 3, left + 5, top + 51 + row * 24, 0, 0, 20, 20, (byte)0, (byte)0, 10500);
            drawBlankValueBox(left + 28, top + 50 + row * 24, 0);
        }

        // On screens 41 and 42 the selected row is redrawn on top in state 1. selectedItem % 4
        // gives its row within the page, so item 6 is row 2.
        if(GameCanvas2.screenId == 42 || GameCanvas2.screenId == 41) {
            SpriteRenderer.queueImageRegion(9, 3, left + 5, top + 51 + (selectedItem % 4) * 24, 0, 0, 20, 20, (byte)0, (byte)0, 10500);
            drawBlankValueBox(left + 28, top + 50 + (selectedItem % 4) * 24, 1);
        }

        int listTop = top + 50;
        int listLeft = left;
        BattleUnit unit = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
        // The description box, cost row and names are drawn only when selectedItem indexes an
        // existing effect.
        if(selectedItem < unit.activeEffects.length) {
            Skill skill = unit.activeEffects[selectedItem];
            char[][] chars = new char[2][];
            SpriteRenderer.queueRectShape(listLeft + 6, listTop + 96, 164, 37, true, (byte)0, 147267, 10600);
            SpriteRenderer.queueBorderedBox(9, 101, listLeft + 6, listTop + 96, 164, 38, true, 8307382, 10600);
            fillCharTable(skill.descriptionText, chars);
            if(detailLines == null) {
                System.out.println("dis==null");
            }

            drawTextLines2(detailLines, listLeft + 13, listTop + 96 + 2, 153, 35, 14931361, 10600);
            drawStatRow(skill, listLeft + 51, listTop + 199 - 68 + 18, 72, 36, 10601);

            int index;
            // The page starts at selectedItem / 4 << 2, the selection rounded down to a multiple
            // of 4. selectedItem 6 gives indices 4 to 7, and the loop stops early at the end of
            // the list.
            for(int slot = 0; slot < 4 && (index = (selectedItem / 4 << 2) + slot) < unit.activeEffects.length; ++slot) {
                Skill entry = unit.activeEffects[index];
                boolean highlighted = false;
                if(GameCanvas2.screenId == 42 || GameCanvas2.screenId == 41) {
                    highlighted = selectedItem == index;
                }

                // index % 4 equals slot because the page starts at a multiple of 4; the
                // highlighted name gets a different colour.
                SpriteRenderer.queueText(copyString(entry.nameText), listLeft + 90, listTop + (index % 4) * 24 + 2, (byte)3, highlighted ? 16711680 : 8553090, 10600);
                if(!highlighted) {
                    // Element 0 of the spirit's frame descriptor is overwritten before each draw
                    // (16 when not highlighted, 0 when highlighted), so it must be set right
                    // before every queue call.
                    skillIconFrames[entry.spirit][0] = 16;
                    SpriteRenderer.queueImageFrame(9, 44, listLeft + 7, listTop + slot * 24 + 3, skillIconFrames[entry.spirit], (byte)0, (byte)0, 10600);
                } else {
                    skillIconFrames[entry.spirit][0] = 0;
                    SpriteRenderer.queueImageFrame(9, 44, listLeft + 7, listTop + slot * 24 + 3, skillIconFrames[entry.spirit], (byte)0, (byte)0, 10600);
                }
            }
        }

        drawScrollBar(left + 165, top + 51, hero);
        drawPageArrows(-1, -1);
    }

    /**
     * Draws an empty value box; state 1 uses the highlighted frames.
     * Loads image 110 on first use.
     */
    static void drawBlankValueBox(int x, int y, int state) {
        // Only the state-0 path loads image 110. drawDetailScreen draws all four rows in state 0
        // before any row in state 1, so the image is loaded by then.
        if (state == 0) {
            if (SpriteRenderer.findImage(9, 110) == null) {
                SpriteRenderer.loadImages(9, new String[]{"110"});
            }
            // The box is 136 pixels wide: a 64-pixel left half, an 8-pixel middle piece from
            // source x 36, and the left half again at x+72 with flag 1. State 1 uses the source
            // row 22 pixels lower.
            SpriteRenderer.queueImageRegion(9, 110, x, y, 0, 0, 64, 22, (byte)0, (byte)0, 10500);
            SpriteRenderer.queueImageRegion(9, 110, x + 64, y, 36, 0, 8, 22, (byte)0, (byte)0, 10500);
            SpriteRenderer.queueImageRegion(9, 110, x + 72, y, 0, 0, 64, 22, (byte)0, (byte)1, 10500);
            return;
        }
        SpriteRenderer.queueImageRegion(9, 110, x, y, 0, 22, 64, 22, (byte)0, (byte)0, 10500);
        SpriteRenderer.queueImageRegion(9, 110, x + 64, y, 36, 22, 8, 22, (byte)0, (byte)0, 10500);
        SpriteRenderer.queueImageRegion(9, 110, x + 72, y, 0, 22, 64, 22, (byte)0, (byte)1, 10500);
    }

    /**
     * Shows one cost of the skill: evasion when it is positive, otherwise critRate, with the label
     * taken from row 0 or row 13 of image 5. The digits use style 10 when the cost exceeds the
     * hero's anger (or mp) and style 11 otherwise.
     */
    private static void drawStatRow(Skill skill, int x, int y, int width, int height, int layer) {
        SpriteRenderer.queueImageSized(9, 24, x, y, (byte)0, (byte)0, 10601);
        if(skill.evasion > 0) {
            SpriteRenderer.queueImageRegion(9, 5, x + 8, y + 1, 0, 0, 58, 13, (byte)0, (byte)0, 10601);
            SpriteRenderer.queueDigits(skill.evasion, 9, skill.evasion > GameWorld.heroes[GameWorld.partyIds[heroIndex]].anger ? 10 : 11, x + 48, y + 4, 10, 1, (byte)6, 10601);
            return;
        }
        SpriteRenderer.queueImageRegion(9, 5, x + 8, y + 1, 0, 13, 58, 13, (byte)0, (byte)0, 10601);
        SpriteRenderer.queueDigits(skill.critRate, 9, skill.critRate > GameWorld.heroes[GameWorld.partyIds[heroIndex]].mp ? 10 : 11, x + 48, y + 4, 10, 1, (byte)6, 10601);
    }

    /**
     * Draws the vertical scroll bar of the effect list.
     */
    private static void drawScrollBar(int x, int y, BattleUnit hero) {
        // The track is eight 10-pixel segments from y+5 plus one more at y+78, capped by 6-pixel
        // ends at y and y+88.
        SpriteRenderer.queueImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte)0, (byte)0, 10500);
        for(int segment = 0; segment < 8; ++segment) {
            SpriteRenderer.queueImageRegion(9, 15, x, y + 5 + segment * 10, 0, 0, 6, 10, (byte)0, (byte)0, 10500);
        }

        SpriteRenderer.queueImageRegion(9, 15, x, y + 78, 0, 0, 6, 10, (byte)0, (byte)0, 10500);
        // The thumb sits at y + 6 + selectedItem * 81 / length; selection 3 of 6 effects gives y +
        // 46. Multiplying before dividing keeps the integer result precise.
        if (hero.activeEffects.length > 0) {
            SpriteRenderer.queueImageRegion(9, 15, x, y + 6 + selectedItem * 81 / hero.activeEffects.length, 6, 6, 6, 4, (byte)0, (byte)0, 10600);
        }
        SpriteRenderer.queueImageRegion(9, 15, x, y + 88, 6, 0, 6, 6, (byte)0, (byte)3, 10500);
    }

    /**
     * Handles keys on the effect list. Cancel (-22 or -11) resets the selection and returns to
     * screen 33, confirm does nothing, and down/up move the selection and reload the tooltip.
     */
    static void handleKeyList(int key) {
        BattleUnit hero;
        int count = (hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]]).activeEffects.length;
        switch(key) {
            case -22:
            case -11:
                selectedItem = 0;
                GameCanvas2.setScreen((byte)33);
                break;
            case -21:
            case -5:
                return;
            case -2:
                // The selection wraps over the hero's effect count: with 5 effects, 4 goes to 0
                // and 0 goes back to 4.
                selectedItem = selectedItem + 1 >= count ? 0 : selectedItem + 1;
                showSelectedTooltip();
                return;
            case -1:
                selectedItem = selectedItem < 1 ? count - 1 : selectedItem - 1;
                showSelectedTooltip();
                return;
            default:
                break;
        }
    }

    /**
     * Input handler for using a healing skill on a party member: the
     * target heals by a share of its max HP, the caster pays the cost.
     */
    static void handleKeyUseItem(int key) {
        // optionIndex is the target cursor here and wraps over the party like heroIndex does
        // elsewhere.
        int partySize = GameWorld.partyIds.length;
        switch(key) {
            case -22:
            case -11:
                optionIndex = 0;
                GameCanvas2.setScreen((byte)42);
                break;
            case -21:
            case -5:
                // optionIndex picks the target and heroIndex the caster; the skill is looked up
                // through itemList[selectedItem].
                BattleUnit target = GameWorld.heroes[GameWorld.partyIds[optionIndex]];
                BattleUnit caster = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
                Skill skill = GameWorld.skills[itemList[selectedItem]];
                if (target.maxHp <= target.hp) {
                    GameCanvas2.showMessage(new String[]{"生命已满，无需使用！"});
                } else if (caster.mp >= skill.critRate) {
                    // The heal is maxHp / 100 times speed, capped at maxHp. For example, maxHp 350
                    // and speed 20 give 3 * 20 = 60.
                    int heal = target.maxHp / 100;
                    heal *= skill.speed;
                    target.hp = Math.min(target.hp + heal, target.maxHp);
                    caster.mp = (short)(caster.mp - skill.critRate);
                } else {
                    GameCanvas2.showMessage(new String[]{"技力不够，无法使用！"});
                }

                // Every confirm outcome, including either message, returns to screen 42 with the
                // target cursor reset.
                GameCanvas2.setScreen((byte)42);
                optionIndex = 0;
                return;
            case -2:
                optionIndex = optionIndex == partySize - 1 ? 0 : optionIndex + 1;
                return;
            case -1:
                optionIndex = optionIndex == 0 ? partySize - 1 : optionIndex - 1;
                return;
            default:
                break;
        }
    }

    /**
     * Fills the detail lines with the description of the equipment the
     * selected hero wears in the given slot.
     */
    static void loadItemTooltip(int slot) {
        BattleUnit hero = GameWorld.heroes[GameWorld.partyIds[heroIndex]];
        // An empty slot gives an empty array rather than null, so the detail box draws nothing.
        if(hero.equipment[slot] == null) {
            detailLines = new String[0];
        } else {
            short equipId = hero.equipment[slot][0];
            EquipStats equip = GameWorld.equipments[equipId];
            String name = ((BaseStats) GameWorld.equipments[equipId]).name;
            String suffix = ((BaseStats) GameWorld.equipments[equipId]).suffix;
            byte level = GameWorld.equipments[equipId].slot;
            short power = GameWorld.equipments[equipId].immortalPower;
            Vector lines = new Vector();
            lines.addElement(name);
            // Quality 17 takes its text from entryTable[itemId + tier]. Other equipment lists its
            // suffix (unless it is the literal "Null"), an upgrade note when star > 0 and tier is
            // not 2, and its level and power.
            if(equip.quality != 17) {
                if(!suffix.equals("Null")) {
                    lines.addElement(suffix);
                }

                if(equip.star > 0 && equip.tier != 2) {
                    lines.addElement("可继续升级");
                }

                if(equip.quality == 17) {
                    lines.addElement("仙力" + power);
                } else {
                    lines.addElement("等级:" + level + ",仙力" + power);
                }
            } else {
                lines.addElement(ConfigData.entryTable[equip.itemId + equip.tier].text);
            }

            detailLines = new String[lines.size()];
            lines.copyInto(detailLines);
            // Wraps the lines to 145 pixels counted in characters; a charWidth of 12 gives 12
            // characters per line.
            detailLines = SpriteRenderer.wrapLines(detailLines, 145 / GameCanvas2.charWidth);
        }
    }

    /**
     * Builds the item-list detail text: name, optional suffix, type name (prefixed with the level
     * unless quality is 17), power, and a summary line joining name, upgrade note and level with
     * '|' separators. An index past the list gives empty lines.
     */
    static void loadItemInfo(int index) {
        if(index >= itemList.length) {
            detailLines = new String[0];
        } else {
            short[] entry = (short[])items.elementAt(itemList[selectedItem]);
            short equipId = GameWorld.itemIndex(entry[1]);
            EquipStats equip = GameWorld.equipments[equipId];
            Vector lines = new Vector();
            lines.addElement(((BaseStats) equip).name);
            if(!((BaseStats) equip).suffix.equals("Null")) {
                lines.addElement(((BaseStats) equip).suffix);
            }

            if(equip.quality == 17) {
                lines.addElement(EquipStats.getTypeName(equip.quality));
            } else {
                lines.addElement(equip.slot + "级" + EquipStats.getTypeName(equip.quality));
            }

            lines.addElement("仙力：" + equip.immortalPower);
            String upgradeNote = "";
            if(equip.star > 0 && equip.tier != 2) {
                upgradeNote = "|可继续升级";
            }

            if(equip.quality == 17) {
                lines.addElement(((BaseStats) equip).name + upgradeNote + ",仙力" + equip.immortalPower);
            } else {
                lines.addElement(((BaseStats) equip).name + upgradeNote + "|等级:" + equip.slot + ",仙力" + equip.immortalPower);
            }

            detailLines = new String[lines.size()];
            lines.copyInto(detailLines);
        }
    }

    /**
     * Builds the artifact detail text: name, power, and name plus description when itemId + tier
     * is inside entryTable, otherwise a fixed fallback line. An index past the list gives empty
     * lines.
     */
    static void loadShopInfo(int index) {
        if(index >= artifactList.length) {
            detailLines = new String[0];
        } else {
            short[] entry = (short[])items.elementAt(artifactList[index]);
            short equipId = GameWorld.itemIndex(entry[1]);
            EquipStats equip = GameWorld.equipments[equipId];
            Vector lines = new Vector();
            lines.addElement(((BaseStats) equip).name);
            lines.addElement("仙力：" + equip.immortalPower);
            if (equip.itemId + equip.tier < ConfigData.entryTable.length) {
                lines.addElement(((BaseStats) equip).name + "|" + ConfigData.entryTable[equip.itemId + equip.tier].text);
            } else {
                lines.addElement("神器描述");
            }

            detailLines = new String[lines.size()];
            lines.copyInto(detailLines);
        }
    }

    /**
     * Fills the detail lines with the upgrade preview of an equipment:
     * for artifacts the current and next description, otherwise the stat
     * changes; both followed by the cost.
     */
    private static void buildEquipDetail(EquipStats equip) {
        // Artifacts (quality 17) show the current entry and the one at tier + 1, each split by
        // splitText with 8 and separated by an arrow line, followed by the cost from forgeLevel.
        Vector lines = new Vector();
        if (equip.quality == 17) {
            lines.addElement(((BaseStats) equip).name);
            String text = ConfigData.entryTable[equip.itemId + equip.tier].text;
            String[] parts = GameCanvas2.splitText(text, 8);

            for(int i = 0; i < parts.length; ++i) {
                lines.addElement(parts[i]);
            }

            lines.addElement("↓");
            lines.addElement(((BaseStats) equip).name);
            text = ConfigData.entryTable[equip.itemId + equip.tier + 1].text;
            String[] nextParts = GameCanvas2.splitText(text, 8);

            for(int i = 0; i < nextParts.length; ++i) {
                lines.addElement(nextParts[i]);
            }

            lines.addElement("需要金钱：" + equip.forgeLevel);
        } else {
            // Other equipment uses star as the index of its upgraded form. buildDiffLines fills
            // detailLines here, but the assignment at the end replaces them with this method's own
            // lines.
            EquipStats upgraded = GameWorld.equipments[equip.star];
            buildDiffLines(equip, upgraded);
            int[] diff = EquipStats.subtractStats(upgraded, equip);

            for(int stat = 0; stat < diff.length - 1; ++stat) {
                if(diff[stat] != 0) {
                    lines.addElement(EquipStats.getStatName(stat) + (diff[stat] > 0 ? "+" : "") + diff[stat]);
                }
            }

            lines.addElement("需要金钱：" + equip.forgeLevel);
        }

        // Whichever branch ran, this final assignment decides the detail text.
        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }

    /**
     * Fills the detail lines with the current description of an equipment
     * and the one two steps further.
     */
    private static void buildUpgradeDetail(EquipStats equip) {
        // Same layout as the artifact branch of buildEquipDetail, but it looks two entries ahead
        // (tier + 2) and adds no cost line. entryTable must therefore reach index itemId + tier +
        // 2.
        Vector lines = new Vector();
        lines.addElement(((BaseStats) equip).name);
        String text = ConfigData.entryTable[equip.itemId + equip.tier].text;
        String[] parts = GameCanvas2.splitText(text, 8);

        for(int i = 0; i < parts.length; ++i) {
            lines.addElement(parts[i]);
        }

        lines.addElement("↓");
        lines.addElement(((BaseStats) equip).name);
        text = ConfigData.entryTable[equip.itemId + equip.tier + 2].text;
        String[] nextParts = GameCanvas2.splitText(text, 8);

        for(int i = 0; i < nextParts.length; ++i) {
            lines.addElement(nextParts[i]);
        }

        detailLines = new String[lines.size()];
        lines.copyInto(detailLines);
    }
}
