/*
 * Runs the party skill screen and mastery screen. Draw methods queue image regions, numbers, text
 * and icons through SpriteRenderer at depths 10500 to 10700. Key handlers move the shared static
 * cursors and switch GameCanvas states: 3 for the outer menu, 33 for hero choice, 42 and 41 for
 * the skill list and skill target, and 43 and 45 for the mastery grid. Detail builders fill
 * detailLines, which the draw code shows in its text box, so a builder has to run after every
 * cursor move. The code indexes hero arrays directly with activeRoleIndex, cursorIndex and
 * listCursor, so the handlers must keep those values in range.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BattleState extends Canvas implements Runnable {

    /**
     * Draws the skill screen for the hero at activeRoleIndex, whose hero index is read through
     * partyIndices. The panel sits at the camera view plus offsetX and offsetY, so it moves with
     * the view. The hero row strip is drawn only in state 33. The four list rows are drawn plain
     * first, and in states 41 and 42 the row under the cursor is drawn again in the highlighted
     * style on top of them.
     */
    public static void drawHeroPanel() {
        int panelX = Camera.viewX + offsetX;
        int panelY = Camera.viewY + offsetY;
        Unit curHero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        drawSmallFrame(panelX, panelY, 10500, 3);
        if (GameCanvas.screenState == 33) {
            drawRoleTabs(panelX - 5, panelY + 8, activeRoleIndex);
        }
        for (int j = 0; j < 4; j++) {
            // Each row is 24 pixels below the one before. The first icon sits at panelY + 33.
            SpriteRenderer.addImageRegion(9, 3, panelX + 5, panelY + 51 - 18 + j * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawHeroButtons(panelX + 28, panelY + 80 + j * 24, 10500, 0);
        }
        // 技能选择模块
        if (GameCanvas.screenState == 42 || GameCanvas.screenState == 41) {
            // The on-screen row is cursorIndex % 4. For example, cursorIndex 6 lands on row 2, 48
            // pixels below the first row. Dividing by 1 leaves the value unchanged.
            SpriteRenderer.addImageRegion(9, 3, panelX + 5, panelY + 51 - 18 + cursorIndex % 4 / 1 * 24, 0, 0, 20, 20, (byte) 0, (byte) 0, 10500);
            drawHeroButtons(panelX + 28, panelY + 80 + cursorIndex % 4 / 1 * 24, 10500, 1);
        }
        drawSelectedSkill(panelX - 7, panelY + 33, selectedItem);
        drawXpBar(panelX + 140, panelY + 31, curHero);
        drawScrollArrows(-1, -1);
    }

    /**
     * Draws one button bar from image 110 of pack 9. It is drawn twice: once at x, and again 45
     * pixels to the right with the next-to-last argument set to 1. With state 0 it uses the top
     * 22-pixel half of the image, and with any other state the lower half. The image is loaded on
     * demand only in the state 0 path. That works because drawHeroPanel always draws all four rows
     * with state 0 before any highlighted row.
     */
    static void drawHeroButtons(int x, int y, int depth, int state) {
        if (state == 0) {
            if (SpriteRenderer.getImage(9, 110) == null) {
                SpriteRenderer.loadPackSubset(9, new String[]{"110"});
            }
            SpriteRenderer.addImageRegion(9, 110, x, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 110, x + 45, y - 50, 0, 0, 64, 22, (byte) 0, (byte) 1, 10500);
        } else {
            SpriteRenderer.addImageRegion(9, 110, x, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 110, x + 45, y - 50, 0, 22, 64, 22, (byte) 0, (byte) 1, 10500);
        }
    }

    /**
     * Shows one number for the skill on image 5. If the skill has a positive skillCost, the code
     * draws the upper half of the image and skillCost. Otherwise it draws the lower half and
     * skillPower. The third argument to addNumber switches from 11 to 10 when the shown value is
     * greater than the compared hero stat.
     */
    static void drawUnitBars(UnitData spell, int x, int y, int w, int h, int depth) {
        int panelX = 50;
        int panelY = 15;
        if (spell.skillCost > 0) {
            SpriteRenderer.addImageRegion(9, 5, x + 5, y + 1, 0, 0, 58, 13, (byte) 0, (byte) 0, depth);
            SpriteRenderer.addNumber(spell.skillCost, 9, spell.skillCost > DatabaseReaders.heroes[activeRoleIndex].rage ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, depth);
        } else {
            SpriteRenderer.addImageRegion(9, 5, x + 5, y + 1, 0, 13, 58, 13, (byte) 0, (byte) 0, depth);
            SpriteRenderer.addNumber(spell.skillPower, 9, spell.skillPower > DatabaseReaders.heroes[activeRoleIndex].currentDefense ? 10 : 11, x + 42, y + 4, 10, 1, (byte) 6, depth);
        }
    }

    /**
     * Draws a vertical scroll bar for the skill list. It has a top cap, eight 10-pixel track
     * pieces, a last piece at y + 78, and a bottom cap drawn with transform byte 3. The thumb sits
     * at y + 6 + cursorIndex * 81 / count. For example, cursor 5 of 10 skills puts the thumb at y
     * + 46. The hero must have at least one skill, because the count is the divisor.
     */
    static void drawXpBar(int x, int y, Unit curHero) {
        SpriteRenderer.addImageRegion(9, 15, x, y, 6, 0, 6, 6, (byte) 0, (byte) 0, 10500);
        for (int j = 0; j < 8; j++) {
            SpriteRenderer.addImageRegion(9, 15, x, y + 5 + j * 10, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        }
        SpriteRenderer.addImageRegion(9, 15, x, y + 78, 0, 0, 6, 10, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImageRegion(9, 15, x, y + 6 + cursorIndex * 81 / curHero.attackTargets.length, 6, 6, 6, 4, (byte) 0, (byte) 0, 10600);
        SpriteRenderer.addImageRegion(9, 15, x, y + 88, 6, 0, 6, 6, (byte) 0, (byte) 3, 10500);
    }

    /**
     * Handles keys in the skill list. Key -11 or -7 resets the cursor and returns to hero choice
     * (state 33). Keys -2 and -1 move down and up one row and wrap at both ends. With 6 skills,
     * moving down from row 5 gives 0, and moving up from row 0 gives 5. Each move rebuilds
     * detailLines so the text box follows the cursor.
     */
    static void handleSkillListKey(int key) {
        int step = 1;
        int rowsPerPage = 4;
        int length = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]].attackTargets.length;
        switch (key) {
            case -11:
            case -7:
                cursorIndex = 0;
                GameCanvas.setState((byte) 33);
                break;
            case -2:
                cursorIndex = cursorIndex + 1 >= length ? 0 : cursorIndex + step;
                refreshSkillDetail();
                break;
            case -1:
                cursorIndex = cursorIndex < step ? length - 1 : cursorIndex - step;
                refreshSkillDetail();
                break;
            default:
                break;
        }
    }

    /**
     * Handles keys while a healing skill looks for a party target. Keys -2 and -1 cycle
     * listCursor through the party and wrap at both ends. Key -11 or -7 leaves without casting.
     * On confirm (-6 or -5) the spell is looked up through itemIds[cursorIndex], not through the
     * hero's skill list. Every confirm ends back in the skill list (state 42) with listCursor
     * reset, whether or not the cast happened.
     */
    static void handleSkillTargetKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        switch (key) {
            case -11:
            case -7:
                listCursor = 0;
                GameCanvas.setState((byte) 42);
                break;
            case -6:
            case -5:
                {
                    Unit target = DatabaseReaders.heroes[DatabaseReaders.partyIndices[listCursor]];
                    Unit caster = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
                    UnitData spell = DatabaseReaders.skills[itemIds[cursorIndex]];
                    // A target at or above full hp gets a message, and nothing is spent.
                    if (target.maxHp <= target.hp) {
                        GameCanvas.queueDialog(new String[]{"\u751f\u547d\u5df2\u6ee1\uff0c\u65e0\u9700\u4f7f\u7528\uff01"});
                    } else if (caster.currentDefense > spell.skillPower) {
                        // maxHp is divided by 100 before the multiply, so the remainder is lost.
                        // For example, maxHp 350 and restoreRate 20 give 3 * 20 = 60. A target
                        // with maxHp under 100 heals 0.
                        int healed = target.maxHp / 100 * spell.speed;
                        // The result is capped at maxHp, so a heal never raises hp above the
                        // maximum.
                        target.hp = Math.min(target.hp + healed, target.maxHp);
                        short cost = spell.skillPower;
                        caster.currentDefense -= cost;
                    } else {
                        GameCanvas.queueDialog(new String[]{"\u6280\u529b\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\uff01"});
                    }
                    GameCanvas.setState((byte) 42);
                    listCursor = 0;
                    break;
                }
            case -2:
                listCursor = listCursor == length - 1 ? 0 : ++listCursor;
                break;
            case -1:
                listCursor = listCursor == 0 ? length - 1 : --listCursor;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the detail box, the cost number and the four list rows of the current page. The focus
     * argument is not read. The method returns before drawing anything when cursorIndex is past
     * the hero's skill list.
     */
    private static void drawSelectedSkill(int x, int y, int focus) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        if (cursorIndex >= hero.attackTargets.length) {
            return;
        }
        UnitData selected = hero.attackTargets[cursorIndex];
        char[][] textLines = new char[2][];
        SpriteRenderer.addRect(x + 6, y + 96, 151, 27, true, (byte) 0, 147267, 10600);
        SpriteRenderer.addCornerBox(9, 101, x + 6, y + 96, 151, 28, true, 8307382, 10600);
        splitColorMarkup(selected.description, textLines);
        if (detailLines == null) {
            System.out.println("dis==null");
        }
        // The text drawn is detailLines, so the box shows whatever the last detail builder stored,
        // not the output of splitText above.
        drawScrollingList(detailLines, x + 18, y + 96 + 2, 153, 25, 14931361, 10600);
        drawUnitBars(selected, x + 3 + 44, y + 123, 60, 36, 10601);
        for (int row = 0; row < 4; row++) {
            // Pages start at multiples of 4. For example, cursorIndex 6 shows entries 4 to 7, and
            // the loop stops early at the end of the list.
            int index = cursorIndex / 4 * 4 + row;
            if (index >= hero.attackTargets.length) {
                return;
            }
            UnitData skill = hero.attackTargets[index];
            int highlighted = 0;
            if (GameCanvas.screenState == 42 || GameCanvas.screenState == 41) {
                highlighted = cursorIndex == index ? 1 : 0;
            }
            // Text y uses index % 4 and the icon y uses row. The two are equal, because index is
            // the page start plus row.
            SpriteRenderer.addText(copyText(skill.name), x + 90, y + index % 4 * 24 + 2, (byte) 3, highlighted != 0 ? 16711680 : 8553090, 10600);
            if (highlighted == 0) {
                // The per-type frame array is shared, so its first byte is rewritten before every
                // draw. 16 gives the plain frame and 0 gives the highlighted one, and the last
                // value written stays in the array.
                iconRegions[skill.defense][0] = 16;
                SpriteRenderer.addImageRect(9, 44, x + 14, y + row * 24 + 3, iconRegions[skill.defense], (byte) 0, (byte) 0, 10600);
            } else {
                iconRegions[skill.defense][0] = 0;
                SpriteRenderer.addImageRect(9, 44, x + 14, y + row * 24 + 3, iconRegions[skill.defense], (byte) 0, (byte) 0, 10600);
            }
        }
    }

    /**
     * Builds the detail text for the hero's equipment in the given slot. An empty slot gives an
     * empty array. Element [0] of the slot record is the item table index. Category 17 items get
     * only their name and their TextTable line at baseIndex + grade. Other items also get their
     * description (skipped when it is the literal "Null"), an upgrade notice when upgradeTarget >
     * 0 and grade != 2, and a level and power line.
     */
    static void buildEquipDetail(int slot) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        if (hero.equipment[slot] == null) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = hero.equipment[slot][0];
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        String name = ((Grade) DatabaseReaders.equipDefs[itemIndex]).name;
        String description = ((Grade) DatabaseReaders.equipDefs[itemIndex]).label;
        byte level = DatabaseReaders.equipDefs[itemIndex].category;
        short power = DatabaseReaders.equipDefs[itemIndex].extraStat;
        Vector vector = new Vector<>();
        vector.addElement(name);
        if (item.quality != 17) {
            if (!description.equals("Null")) {
                vector.addElement(description);
            }
            if (item.bonusStat > 0 && item.kind != 2) {
                String suffix = "";
                vector.addElement("\u53ef\u7ee7\u7eed\u5347\u7ea7");
            }
            if (item.quality == 17) {
                vector.addElement(new StringBuffer().append("\u4ed9\u529b").append(power).toString());
            } else {
                vector.addElement(new StringBuffer().append("\u7b49\u7ea7:").append(level).append(",\u4ed9\u529b")
                        .append(power).toString());
            }
        } else {
            vector.addElement(ResourceLoader.records[item.id + item.kind].text);
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
        // The line width in characters is 145 / charWidth. A charWidth of 12 gives 12 characters
        // per line.
        detailLines = SpriteRenderer.splitLine(detailLines, 145 / GameCanvas.charWidth);
    }

    /**
     * Builds the bag item text. If index is not below itemIds.length, the result is an empty
     * array. The lines are the name, the description unless it is "Null", a category line (with
     * the level in front except for category 17), a power line, and a summary line. The summary
     * adds an upgrade suffix when upgradeTarget > 0 and grade != 2. Unlike buildEquipDetail, the
     * result is not passed through wrapText.
     */
    static void buildBagItemDetail(int index) {
        if (index >= itemIds.length) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemIds[cursorIndex]))[1]);
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        if (!((Grade) item).label.equals("Null")) {
            vector.addElement(((Grade) item).label);
        }
        if (item.quality == 17) {
            vector.addElement(Equipment.getCategoryName(item.quality));
        } else {
            vector.addElement(new StringBuffer().append(item.category).append("\u7ea7").append(Equipment.getCategoryName(item.quality)).toString());
        }
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.extraStat).toString());
        String suffix = "";
        if (item.bonusStat > 0 && item.kind != 2) {
            suffix = "|\u53ef\u7ee7\u7eed\u5347\u7ea7";
        }
        if (item.quality == 17) {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append(suffix).append(",\u4ed9\u529b").append(item.extraStat)
                    .toString());
        } else {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append(suffix).append("|\u7b49\u7ea7:").append(item.category)
                    .append(",\u4ed9\u529b").append(item.extraStat).toString());
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the treasure text from itemPrices[index] through messageQueue and findItemIndex. An index
     * at or past itemPrices.length gives an empty array. The third line joins the name and the
     * TextTable entry at baseIndex + grade. If that position is outside the table, a fixed line is
     * used instead, so no lookup goes out of range.
     */
    static void buildTreasureDetail(int index) {
        if (index >= itemPrices.length) {
            detailLines = new String[0];
            return;
        }
        short itemIndex = DatabaseReaders.indexOf(((short[]) messageQueue.elementAt(itemPrices[index]))[1]);
        Equipment item = DatabaseReaders.equipDefs[itemIndex];
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        vector.addElement(new StringBuffer().append("\u4ed9\u529b\uff1a").append(item.extraStat).toString());
        if (item.id + item.kind < ResourceLoader.records.length) {
            vector.addElement(new StringBuffer().append(((Grade) item).name).append("|").append(ResourceLoader.records[item.id + item.kind].text)
                    .toString());
        } else {
            vector.addElement("\u795e\u5668\u63cf\u8ff0");
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the text for an upgrade offer, ending with the item's price. Category 17 items show
     * the current grade's text and the next grade's text, split into 8-character lines, with an
     * arrow line between them. TextTable must therefore hold an entry at baseIndex + grade + 1.
     * Other items are compared with the item at upgradeTarget.
     */
    static void buildUpgradeDetail(Equipment item) {
        Vector vector = new Vector<>();
        if (item.quality == 17) {
            vector.addElement(((Grade) item).name);
            String[] lines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind].text, 8);
            for (int k = 0; k < lines.length; k++) {
                vector.addElement(lines[k]);
            }
            vector.addElement("\u2193");
            vector.addElement(((Grade) item).name);
            String[] nextLines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind + 1].text, 8);
            for (int k = 0; k < nextLines.length; k++) {
                vector.addElement(nextLines[k]);
            }
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.magicStat).toString());
        } else {
            Equipment upgraded = DatabaseReaders.equipDefs[item.bonusStat];
            // prepareUpgradeCompare is called before statDiff and before the lines are built from
            // its result.
            loadCompareDetails(item, upgraded);
            int[] diffs = Equipment.diffStats(upgraded, item);
            // The last element of the diff array is never listed. Zero diffs are skipped, and the
            // others show a sign and the absolute value. For example, -7 becomes the stat name
            // followed by "-7".
            for (int k = 0; k < diffs.length - 1; k++) {
                if (diffs[k] != 0) {
                    vector.addElement(new StringBuffer().append(Equipment.getAttributeName(k)).append(diffs[k] > 0 ? "+" : "-").append(Math.abs(diffs[k]))
                            .toString());
                }
            }
            vector.addElement(new StringBuffer().append("\u9700\u8981\u91d1\u94b1\uff1a").append(item.magicStat).toString());
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Builds the same two-part comparison as the category 17 upgrade text, without a price line.
     * It skips two grades, so TextTable must hold an entry at baseIndex + grade + 2.
     */
    static void buildRefineDetail(Equipment item) {
        Vector vector = new Vector<>();
        vector.addElement(((Grade) item).name);
        String[] lines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind].text, 8);
        for (int k = 0; k < lines.length; k++) {
            vector.addElement(lines[k]);
        }
        vector.addElement("\u2193");
        vector.addElement(((Grade) item).name);
        String[] nextLines = GameCanvas.splitText(ResourceLoader.records[item.id + item.kind + 2].text, 8);
        for (int k = 0; k < nextLines.length; k++) {
            vector.addElement(nextLines[k]);
        }
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * Finds the hero's mastery with the given id and stores its wrapped description, at 150 /
     * charWidth characters per line. If no id matches, detailLines stays null because it is
     * cleared first.
     */
    static void buildMasteryDetail(int masteryId) {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        detailLines = null;
        for (int k = 0; k < hero.talents.length; k++) {
            RefineData mastery = hero.talents[k];
            if (mastery.code == masteryId) {
                detailLines = SpriteRenderer.splitLine(describeMastery(hero, mastery), 150 / GameCanvas.charWidth);
                break;
            }
        }
    }

    /**
     * Always gives four lines: a header, the money reward, the experience reward, and an items
     * label. No item names follow the label.
     */
    static void buildQuestRewardDetail(int questIndex) {
        SubTaskReader quest = DatabaseReaders.subTasks[questIndex];
        Vector vector = new Vector<>();
        vector.addElement("\u4efb\u52a1\u5956\u52b1\uff1a");
        vector.addElement(new StringBuffer().append("\u91d1\u94b1\uff1a").append(quest.rewardMoney).toString());
        vector.addElement(new StringBuffer().append("\u7ecf\u9a8c\uff1a").append(quest.rewardExp).toString());
        vector.addElement("\u7269\u54c1\uff1a");
        detailLines = new String[vector.size()];
        vector.copyInto(detailLines);
    }

    /**
     * The hero's level in a mastery is masteryLevels[mastery.equipIds[hero.unitIndex]], so the same
     * mastery reads a different slot for each school. The first line shows the name, the level
     * name and the current effect. Next comes a max-level message when the level equals maxLevel.
     * Otherwise, an unlearned mastery whose prerequisite is not 99 gets a requirement line naming
     * the required mastery and level. Every other case shows the next level's effect, including an
     * unlearned mastery whose prerequisite is 99.
     */
    static String[] describeMastery(Unit hero, RefineData mastery) {
        Vector vector = new Vector<>();
        vector.addElement(new StringBuffer().append(mastery.name).append(" ").append(RefineData.getLevelName(hero.talentLevels[mastery.equipIds[hero.unitIndex]])).append(" ")
                .append(describeMasteryEffect(hero, mastery, false)).toString());
        if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == mastery.levelCount) {
            vector.addElement("\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\u7ea7");
        } else if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0 && mastery.prerequisite != 99) {
            if (hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0 && mastery.prerequisite != 99) {
                RefineData required = RefineData.findByCode(mastery.prerequisite, hero);
                vector.addElement(new StringBuffer().append("\u9700").append(required.name).append("\u4fee\u70bc")
                        .append(RefineData.getLevelName(mastery.rarity)).toString());
            }
        } else {
            vector.addElement("\u4e0b\u7ea7\u6548\u679c");
            vector.addElement(new StringBuffer().append(RefineData.getLevelName(hero.talentLevels[mastery.equipIds[hero.unitIndex]] + 1)).append(" ")
                    .append(describeMasteryEffect(hero, mastery, true)).toString());
        }
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    /**
     * Returns "" for the current effect of an unlearned mastery, and for any effectType other than
     * 7 to 12 or 15. Types 7 to 12 show only the gain this level adds: bonus(level) - bonus(level
     * - 1), with 0 subtracted at level 1. For example, bonus(2) = 15 and bonus(3) = 25 show 10 for
     * level 3. Only type 7 adds "%".
     */
    static String describeMasteryEffect(Unit hero, RefineData mastery, boolean nextLevel) {
        String text = "";
        if (!nextLevel && hero.talentLevels[mastery.equipIds[hero.unitIndex]] == 0) {
            return text;
        }
        int level = hero.talentLevels[mastery.equipIds[hero.unitIndex]] + (nextLevel ? 1 : 0);
        switch (mastery.type) {
            case 7:
                text = new StringBuffer().append("\u589e\u52a0\u653b\u51fb")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).append("%").toString();
                break;
            case 8:
                text = new StringBuffer().append("\u589e\u52a0\u9632\u5fa1")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 9:
                text = new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 10:
                text = new StringBuffer().append("\u589e\u52a0\u7cbe\u6c14\u4e0a\u9650")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 11:
                text = new StringBuffer().append("\u589e\u52a0\u66b4\u51fb")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            case 12:
                text = new StringBuffer().append("\u589e\u52a0\u8eb2\u95ea")
                        .append(mastery.getLevelShort(level) - (level > 1 ? mastery.getLevelShort(level - 1) : (short) 0)).toString();
                break;
            // For spell-linked masteries, the text uses the target range of this level and the
            // full bonus from masteryEffectValue, not the increase. If the spell has neither
            // restore rate, modifier 2 or 3 picks the raised or lowered damage text, and any other
            // modifier falls back to mastery.desc. If a restore rate is set, types 0, 1 and
            // 3 use the restore text, type 8 uses the revive text, and other types use the damage
            // percent text.
            case 15:
                {
                    UnitData spell = DatabaseReaders.skills[mastery.grade];
                    String range = targetRangeName(mastery.getLevelByte(level));
                    int value = masteryEffectValue(hero, mastery, spell, nextLevel);
                    switch (spell.defense) {
                        case 0:
                        case 1:
                        case 3:
                            if (spell.speed == 0 && spell.crit == 0) {
                                switch (spell.agility) {
                                    case 2:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u589e\u52a0").append(value)
                                                .append("%").toString();
                                        break;
                                    case 3:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u964d\u4f4e").append(value)
                                                .append("%").toString();
                                        break;
                                    default:
                                        text = mastery.desc;
                                        break;
                                }
                                break;
                            }
                            text = new StringBuffer().append(range).append("\u6062\u590d\u8840").append(value).append("%")
                                    .toString();
                            break;
                        case 8:
                            text = new StringBuffer().append(range).append("\u590d\u6d3b\u5e76\u6062\u590d").append(value)
                                    .append("%\u8840\u7cbe").toString();
                            break;
                        default:
                            if (spell.speed == 0 && spell.crit == 0) {
                                switch (spell.agility) {
                                    case 2:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u589e\u52a0").append(value)
                                                .append("%").toString();
                                        break;
                                    case 3:
                                        text = new StringBuffer().append(range).append("\u4f24\u5bb3\u964d\u4f4e").append(value)
                                                .append("%").toString();
                                        break;
                                    default:
                                        text = mastery.desc;
                                        break;
                                }
                                break;
                            }
                            text = new StringBuffer().append(range).append(value).append("%\u4f24\u5bb3").toString();
                            break;
                    }
                    break;
                }
            default:
                break;
        }
        return text;
    }

    /**
     * Gives the full bonus at the current level, or at the next level when nextLevel is set. The
     * spell argument is not read.
     */
    static int masteryEffectValue(Unit hero, RefineData mastery, UnitData spell, boolean nextLevel) {
        return mastery.getLevelShort((nextLevel ? 1 : 0) + hero.talentLevels[mastery.equipIds[hero.unitIndex]]);
    }

    /**
     * Range 0 has its own label, 1, 4 and 8 share one, and 5 and 6 each have one. Every other
     * value, including negative ones, gets the default label.
     */
    static String targetRangeName(int range) {
        String empty = "";
        String name;
        switch (range) {
            case 0:
                name = "\u81ea\u8eab";
                break;
            case 1:
            case 4:
            case 8:
                name = "\u5355\u4f53";
                break;
            case 5:
                name = "\u53cc\u4f53";
                break;
            case 6:
                name = "\u4e09\u4f53";
                break;
            default:
                name = "\u7fa4\u4f53";
                break;
        }
        return name;
    }

    /**
     * Rebuilds detailLines for the skill under the cursor, so cursorIndex must be within the
     * hero's skill list. The first mastery whose name matches the skill supplies the text, wrapped
     * at 150 / charWidth. With no match, two skills named in the code show their own description
     * at 120 / charWidth, and every other skill gets an empty array.
     */
    static void refreshSkillDetail() {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        UnitData skill = hero.attackTargets[cursorIndex];
        for (int k = 0; k < hero.talents.length; k++) {
            RefineData mastery = hero.talents[k];
            if (mastery.name.equals(skill.name)) {
                detailLines = SpriteRenderer.splitLine(describeEntry(hero, mastery), 150 / GameCanvas.charWidth);
                return;
            }
        }
        if (!skill.name.equals("\u8ff7\u8e2a\u6b65\u6cd5") && !skill.name.equals("\u5929\u7f57\u5730\u7f51")) {
            detailLines = new String[0];
        } else {
            detailLines = SpriteRenderer.splitLine(new String[]{skill.description}, 120 / GameCanvas.charWidth);
        }
    }

    /**
     * Handles keys on the hero row of the skill screen. Keys -4 and -3 cycle activeRoleIndex and
     * wrap. With 3 members, moving right from 2 gives 0. Key -7 resets the hero and returns to
     * state 3.
     */
    static void handleSkillRoleKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        switch (key) {
            case -7:
                activeRoleIndex = 0;
                GameCanvas.setState((byte) 3);
                break;
            case -6:
            case -5:
                // The cursor is reset before refreshSkillDetail runs, so the detail always
                // describes row 0 of the new hero.
                cursorIndex = 0;
                GameCanvas.setState((byte) 42);
                refreshSkillDetail();
                break;
            case -4:
                activeRoleIndex = activeRoleIndex == length - 1 ? 0 : ++activeRoleIndex;
                break;
            case -3:
                activeRoleIndex = activeRoleIndex == 0 ? length - 1 : --activeRoleIndex;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the mastery screen. The hero row strip is always shown, followed by the list of the
     * active hero's masteries and the footer. The cursor is drawn only in states 43 and 45. For
     * example, cursorIndex 13 falls in column 3 (75 pixels right) and row 2 (40 pixels down).
     */
    public static void drawMasteryPanel() {
        int panelX = Camera.viewX + offsetX;
        int panelY = Camera.viewY + offsetY;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        drawSmallFrame(panelX, panelY, 10500, 2);
        drawRoleTabs(panelX - 5, panelY + 9, activeRoleIndex);
        drawSkillPanel(panelX, panelY + 47, hero);
        drawSlotFrame(panelX + 38, panelY + 155, 10600);
        drawScrollArrows(-1, -1);
        if (GameCanvas.screenState == 45 || GameCanvas.screenState == 43) {
            // grid of 5 columns, 4 rows per page
            drawTabIcons(panelX + 7 + cursorIndex % 5 * 25 - 1, panelY + 48 + 29 + cursorIndex % 20 / 5 * 20 - 4, 10700);
        }
    }

    /**
     * Handles keys on the hero row of the mastery screen. Keys -4 and -3 cycle the hero and wrap.
     * Key -7 resets the hero, calls partyState.refresh, and then returns to state 3.
     */
    static void handleMasteryRoleKey(int key) {
        int length = DatabaseReaders.partyIndices.length;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[activeRoleIndex]];
        switch (key) {
            case -7:
                {
                    activeRoleIndex = 0;
                    DatabaseReaders database = GameCanvas.instance.game;
                    database.refreshParty();
                    GameCanvas.setState((byte) 3);
                    break;
                }
            case -6:
            case -5:
                // The grid cursor starts at 5, and the same number is passed as the mastery id.
                // The detail is filled before the state change to 45.
                cursorIndex = 5;
                buildMasteryDetail(cursorIndex);
                GameCanvas.setState((byte) 45);
                break;
            case -4:
                activeRoleIndex = activeRoleIndex == length - 1 ? 0 : ++activeRoleIndex;
                break;
            case -3:
                activeRoleIndex = activeRoleIndex == 0 ? length - 1 : --activeRoleIndex;
                break;
            default:
                break;
        }
    }
}
