/*
 * Draws and handles input for several in-game menu screens: a talent grid for the active party
 * member with an upgrade confirmation, a two-choice equip/unequip dialog, and a paged sub-task
 * list with a detail page. Draw methods only queue sprites and text through SpriteRenderer at
 * fixed layers (10500 for panels, 10600 for text and overlays, 11000 for the confirm panel). Key
 * handlers change the shared static cursor fields and GameCanvas.screenState, and the draw methods read
 * both on the next frame. A handler that opens a dialog locks the SpriteRenderer transition and
 * its cancel path unlocks it; the dialog draw methods draw nothing until drawTransition returns
 * true.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public class BattleState extends Canvas implements Runnable {
    /**
     * Either 0 or 1 in the upgrade confirmation: 0 runs the gold-paid upgrade and 1 takes the
     * PayPoint request path.
     */
    static int dialogState;

    /**
     * Places each talent by its code in a 5-wide grid with 25 px columns and 20 px rows, so code 7
     * sits in column 2, row 1 at (x+57, y+17). Only the cell whose code equals cursorIndex gets
     * the level column and the next-level cost.
     */
    static void drawSkillPanel(int x, int y, Unit unit) {
        BattleState.drawStatusIcons(x, y);
        BattleState.drawPanel(x + 5, y + 80, 140, 26, 10500);
        SpriteRenderer.addImage(9, 46, x + 65, y - 19, (byte) 0, (byte) 0, 10500);
        for (int talent = 0; talent < unit.talents.length; ++talent) {
            boolean canLevelUp;
            boolean isUnlocked;
            RefineData skill = unit.talents[talent];
            // Prerequisite 0x63 marks a talent with no parent; it is never greyed here, and
            // handleSkillKey skips its parent-level check.
            if (skill.prerequisite == 0x63) {
                BattleState.arrowRegions[skill.flagBits][0] = 0;
            } else {
                // Levels are stored per role: talentLevels is indexed through equipIds[roleIndex],
                // so one RefineData maps to a different level slot for each hero.
                isUnlocked = unit.talentLevels[skill.equipIds[unit.unitIndex]] > 0;
                RefineData defaultParent = RefineData.findByCode(skill.prerequisite, unit);
                // Learnable means the parent's level is at least this talent's rarity and
                // unit.side reaches getLevelFlag of the next level; for example, rarity 2 with
                // parent level 1 gives false whatever side is.
                canLevelUp = skill.rarity <= unit.talentLevels[defaultParent.equipIds[unit.unitIndex]] && unit.side >= skill.getLevelFlag(unit.talentLevels[skill.equipIds[unit.unitIndex]] + 1);
                // grey out skills that are neither learned nor learnable yet
                if (!isUnlocked && !canLevelUp) {
                    BattleState.arrowRegions[skill.flagBits][0] = 16;
                } else {
                    BattleState.arrowRegions[skill.flagBits][0] = 0;
                }
            }
            SpriteRenderer.addImageRegion(9, 25, x + 7 + skill.code % 5 * 25, y - 3 + skill.code / 5 * 20, 22, 0, 22, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRect(9, 44, x + 10 + skill.code % 5 * 25, y + skill.code / 5 * 20, BattleState.arrowRegions[skill.flagBits], (byte) 0, (byte) 0, 10500);
            if (skill.code != BattleState.cursorIndex) continue;
            // One 11 px slot per level, stacked downward; the fill region is as tall as the
            // current level, so 2 of 3 levels gives a 22 px fill over slots at y+1, y+12 and y+23.
            for (int i = 0; i < skill.levelCount; ++i) {
                SpriteRenderer.addImageRegion(9, 79, x + 136, y + 1 + i * 11, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                SpriteRenderer.addImageRegion(9, 79, x + 136, y + 1, 0, 11, 11, unit.talentLevels[skill.equipIds[unit.unitIndex]] * 11, (byte) 0, (byte) 0, 10500);
                SpriteRenderer.addImage(9, 7, x + 72, y - 18, (byte) 0, (byte) 0, 10500);
                // Shows getLevelMax(level+1), which is the same gold amount handleUpgradeKey
                // checks and then deducts for the next level.
                SpriteRenderer.addNumber(skill.getLevelMax(unit.talentLevels[skill.equipIds[unit.unitIndex]] + 1), 9, 10, x + 120, y - 16, 10, 1, (byte) 0, 10500);
            }
        }
        // State 45 is the state handleUpgradeKey returns to, and in it detailLines also scrolls in
        // the lower panel.
        switch (GameCanvas.screenState) {
            case 45: {
                BattleState.drawScrollingList(BattleState.detailLines, x + 14, y + 83, 145, 20, 14326099, 10600);
            }
        }
    }

    /**
     * The six-entry position table is indexed by frameCount % 6: frames 0-1 draw rect 0, frames
     * 2-3 draw both rects, and frames 4-5 draw rect 1. Each rect is drawn twice, the second copy
     * 13 px to the right with transform byte 1.
     */
    static void drawTabIcons(int x, int y, int alpha) {
        byte[][] iconRects = new byte[][]{{0, 0, 7, 20}, {7, 0, 7, 20}};
        int[][] positions = new int[][]{{0}, {0}, {0, 1}, {0, 1}, {1}, {1}};
        int i = GMIDlet.frameCount % positions.length;
        for (int k = 0; k < positions[i].length; ++k) {
            SpriteRenderer.addImageRect(9, 26, x + 2, y - 28, iconRects[positions[i][k]], (byte) 0, (byte) 0, alpha);
            SpriteRenderer.addImageRect(9, 26, x + 2 + 13, y - 28, iconRects[positions[i][k]], (byte) 0, (byte) 1, alpha);
        }
    }

    /**
     * Moves a 20-cell cursor (5 columns by 4 rows) over the talent grid, or opens the upgrade
     * confirmation at state 43 after the tutorial, max-level and parent-level checks.
     */
    static void handleSkillKey(int key) {
        int pages = 1;
        int cols = 5;
        // 5 columns x 4 rows of skill cells
        int perPage = cols * 4 * pages;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
        switch (key) {
            case -6:
            case -5: {
                // Searches codes 0..19 for the talent under the cursor; for any other code the
                // inner loop only skips, and a code with no talent is skipped.
                for (int i = 0; i < 20; ++i) {
                    RefineData skill = RefineData.findByCode(i, hero);
                    if (skill == null) continue;
                    for (int j = 0; j < hero.talents.length; ++j) {
                        if (BattleState.cursorIndex != skill.code) continue;
                        // While the tutorial is active, only the talent whose name matches this
                        // literal may proceed; every other talent shows the hint line and returns.
                        if (DatabaseReaders.flagI && skill.name.equals("\u5de7\u53d6\u8c6a\u593a")) {
                            SpriteRenderer.setTransitionLocked(true);
                            GameCanvas.setState((byte) 43);
                            return;
                        }
                        if (DatabaseReaders.flagI) {
                            GameCanvas.queueDialog(new String[]{"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"});
                            return;
                        }
                        if (hero.talentLevels[skill.equipIds[hero.unitIndex]] >= skill.levelCount) {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5230\u6700\u9ad8\u7ea7"});
                            return;
                        }
                        // The parent's level must reach this talent's rarity; the message names
                        // the parent and the level name that RefineData.getLevelName returns for
                        // that rarity.
                        if (skill.prerequisite != 0x63 && skill.rarity > hero.talentLevels[RefineData.findByCode(skill.prerequisite, hero).equipIds[hero.unitIndex]]) {
                            RefineData parent = RefineData.findByCode(skill.prerequisite, hero);
                            GameCanvas.queueDialog(new String[]{"\u9700" + parent.name + "\u4fee\u70bc" + RefineData.getLevelName(skill.rarity)});
                            return;
                        }
                        SpriteRenderer.setTransitionLocked(true);
                        GameCanvas.setState((byte) 43);
                    }
                }
                break;
            }
            case -7:
            // Leaving the grid is blocked during the tutorial so that the player stays on the
            // required talent.
            case -11: {
                if (DatabaseReaders.flagI) {
                    GameCanvas.queueDialog(new String[]{"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"});
                    return;
                }
                BattleState.cursorIndex = 0;
                GameCanvas.setState((byte) 40);
                break;
            }
            case -1: {
                // Up from the top row wraps to the same column in the bottom row: 2 becomes 2+20-5
                // = 17, while 12 becomes 7.
                BattleState.cursorIndex = BattleState.cursorIndex < cols ? BattleState.cursorIndex + perPage - cols : BattleState.cursorIndex - cols;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -2: {
                // Down from the bottom row (cells 15-19, where 19-cursor < 5) wraps to the top row
                // of the same column: 17 becomes 17 % 5 = 2.
                BattleState.cursorIndex = perPage - 1 - BattleState.cursorIndex < cols ? BattleState.cursorIndex % cols : BattleState.cursorIndex + cols;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -3: {
                // Left and right step through the cells in reading order and wrap at both ends, 0
                // to 19 and 19 to 0.
                BattleState.cursorIndex = BattleState.cursorIndex == 0 ? perPage - 1 : BattleState.cursorIndex - 1;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
            case -4: {
                BattleState.cursorIndex = BattleState.cursorIndex == perPage - 1 ? 0 : BattleState.cursorIndex + 1;
                BattleState.buildMasteryDetail(BattleState.cursorIndex);
                break;
            }
        }
    }

    /**
     * Centres an 80x44 box in the 208 px view, giving (viewX+64, viewY+82). The selected option
     * gets a framed box and a 14 px label from source row 26+14*scrollX; the other option uses
     * a 13 px label from row 13*i.
     */
    static void drawDialogFrame() {
        int width = 80;
        int height = 44;
        int x = Camera.viewX + (208 - width) / 2;
        int y = Camera.viewY + (208 - height) / 2;
        int layer = 10600;
        int bg = 0;
        int edgeAlpha = 3;
        if (!SpriteRenderer.drawTransition(x, y, width, height, 0, 10995554, edgeAlpha, (byte) bg, layer)) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (BattleState.scrollX == i) {
                SpriteRenderer.addFramedBox(9, 33, x + 2, y + 2 + BattleState.scrollX * 20, 76, 18, true, layer);
                SpriteRenderer.addImageRegion(9, 69, x + width / 2, y + 11 + BattleState.scrollX * 20, 0, 14 * BattleState.scrollX + 26, 56, 14, (byte) 4, (byte) 0, layer);
                continue;
            }
            SpriteRenderer.addImageRegion(9, 69, x + width / 2, y + 12 + i * 20, 0, 13 * i, 56, 13, (byte) 4, (byte) 0, layer);
        }
    }

    /**
     * Confirm applies or removes the chosen equipment according to where the dialog was opened
     * (GameCanvas.previousState) and scrollX, then moves to a result state: 75-78 depending on the
     * branch.
     */
    static void handleBattleKey(int key) {
        switch (key) {
            case -6:
            case -5: {
                SpriteRenderer.setTransitionLocked(true);
                switch (GameCanvas.previousState) {
                    case 38: {
                        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                        // The equipped item's definition index is element 0 of the hero's
                        // slotIndex row.
                        Equipment equip = DatabaseReaders.equipDefs[hero.equipment[BattleState.slotIndex][0]];
                        // Only quality-17 items offer removal from the slot screen; any other item
                        // is always applied and leads to state 75 instead of 76.
                        if (equip.quality == 17 && BattleState.scrollX == 1) {
                            BattleState.buildRefineDetail(equip);
                            GameCanvas.setState((byte) 76);
                            break;
                        }
                        BattleState.buildUpgradeDetail(equip);
                        if (equip.quality == 17) {
                            GameCanvas.setState((byte) 76);
                            break;
                        }
                        GameCanvas.setState((byte) 75);
                        break;
                    }
                    case 63: 
                    case 79: {
                        boolean fromFullBagUpgrade = GameCanvas.previousState == 63;
                        // State 63 reads the entry through itemIds at cursorIndex and always
                        // applies it; state 79 reads it through itemPrices at itemCount and
                        // lets scrollX pick apply or remove.
                        short[] lst = fromFullBagUpgrade ? itemIds : itemPrices;
                        int pos = fromFullBagUpgrade ? BattleState.cursorIndex : BattleState.itemCount;
                        short[] eq = (short[])BattleState.messageQueue.elementAt(lst[pos]);
                        Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(eq[1])];
                        if (fromFullBagUpgrade) {
                            BattleState.buildUpgradeDetail(equip);
                            GameCanvas.setState((byte) 77);
                            break;
                        }
                        if (BattleState.scrollX == 1) {
                            BattleState.buildRefineDetail(equip);
                            GameCanvas.setState((byte) 78);
                            break;
                        }
                        BattleState.buildUpgradeDetail(equip);
                        GameCanvas.setState((byte) 78);
                        break;
                    }
                }
                break;
            }
            case -7: {
                SpriteRenderer.setTransitionLocked(false);
                // Cancel unlocks the transition before handing prevState to normalizeKey, so that
                // the dialog's transition does not stay locked.
                GameCanvas.setState(GameCanvas.previousState);
                return;
            }
            case -1:
            case -2: {
                BattleState.scrollX = BattleState.scrollX == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Same two-option layout as drawDialogFrame, but anchored to the panel offset at (x+50, y+81)
     * with 19 px option spacing. It is drawn at layer 11000, above the 10500 and 10600 panels
     * underneath.
     */
    static void drawConfirmPanel() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
        int layer = 11000;
        int bg = 0;
        int edgeAlpha = 3;
        if (!SpriteRenderer.drawTransition(x + 50, y + 81, 79, 44, 0, 10995554, edgeAlpha, (byte) bg, layer)) {
            return;
        }
        for (int i = 0; i < 2; ++i) {
            if (BattleState.dialogState == i) {
                SpriteRenderer.addFramedBox(9, 33, x + 52, y + 85 + BattleState.dialogState * 19, 78, 18, true, layer);
                SpriteRenderer.addImageRegion(9, 69, x + 60, y + 87 + BattleState.dialogState * 19, 0, 14 * BattleState.dialogState + 26, 56, 14, (byte) 0, (byte) 0, layer);
                continue;
            }
            SpriteRenderer.addImageRegion(9, 69, x + 61, y + 64 + 23 + i * 19, 0, 13 * i, 56, 13, (byte) 0, (byte) 0, layer);
        }
    }

    /**
     * Handles the upgrade confirmation. Option 0 raises the talent under the cursor by one level
     * for gold, and option 1 starts payment request 4; either confirm or cancel ends on state 45.
     */
    static void handleUpgradeKey(int key) {
        switch (key) {
            case -6:
            case -5: {
                Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[BattleState.activeRoleIndex]];
                RefineData skill = RefineData.findByCode(BattleState.cursorIndex, hero);
                if (skill == null) break;
                if (BattleState.dialogState == 0) {
                    // Upgrading the tutorial talent ends the tutorial before the checks run, so
                    // tutorialActive is cleared even if the upgrade then fails for side or gold.
                    if (DatabaseReaders.flagI && skill.name.equals("\u5de7\u53d6\u8c6a\u593a")) {
                        DatabaseReaders.flagI = false;
                        ScriptPlayer.redraw(194);
                    }
                    // Checks run in order: side against the next level's flag, then gold against
                    // the next level's cost, then the level cap. If the talent is already at its
                    // cap, no message is shown.
                    if (hero.side < skill.getLevelFlag(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)) {
                        GameCanvas.queueDialog(new String[]{"\u9700\u8981\u4eba\u7269\u7b49\u7ea7 " + skill.getLevelFlag(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)});
                    } else if (DatabaseReaders.gold < skill.getLevelMax(hero.talentLevels[skill.equipIds[hero.unitIndex]] + 1)) {
                        GameCanvas.queueDialog(new String[]{"\u91d1\u94b1\u4e0d\u8db3"});
                    } else if (hero.talentLevels[skill.equipIds[hero.unitIndex]] < skill.levelCount) {
                        DatabaseReaders.drawHeroEffect2(16777215, 10500);
                        // The level is increased before the cost is read, so getLevelMax(new
                        // level) equals the getLevelMax(old+1) already checked against gold; for
                        // example, going from level 1 to level 2 deducts getLevelMax(2).
                        ++hero.talentLevels[skill.equipIds[hero.unitIndex]];
                        DatabaseReaders.gold -= skill.getLevelMax(hero.talentLevels[skill.equipIds[hero.unitIndex]]);
                        hero.refreshStats();
                        if (hero.talentLevels[skill.equipIds[hero.unitIndex]] < skill.levelCount) {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5347\u81f3" + hero.talentLevels[skill.equipIds[hero.unitIndex]] + "\u7ea7"});
                        } else {
                            GameCanvas.queueDialog(new String[]{skill.name + "\u5df2\u5347\u81f3\u6ee1\u7ea7"});
                        }
                    }
                    // Only the state-43 confirmation moves on to 45; the transition is unlocked
                    // and the cursor re-set in every case.
                    if (GameCanvas.screenState == 43) {
                        GameCanvas.setState((byte) 45);
                    }
                    SpriteRenderer.setTransitionLocked(false);
                    BattleState.buildMasteryDetail(BattleState.cursorIndex);
                    hero.refreshStats();
                    return;
                }
                // The pay option shows a message and stops unless PayPoint.sentCount[4] is
                // non-zero and eventFlags[22] equals 1.
                if (PayPoint.sentCount[4] == 0 || ScriptExpr.eventFlags[22] != 1) {
                    GameCanvas.queueDialog(new String[]{"\u6b64\u529f\u80fd\u672a\u5f00\u653e\uff01"});
                    return;
                }
                GameCanvas.instance.intro.requestPay(4);
                break;
            }
            case -11:
            case -7: {
                SpriteRenderer.setTransitionLocked(false);
                GameCanvas.setState((byte) 45);
                return;
            }
            case -1:
            case -2: {
                BattleState.dialogState = BattleState.dialogState == 0 ? 1 : 0;
            }
        }
    }

    // marker layout differs per party member
    static void drawStatusIcons(int x, int y) {
        // Branches on the hero index stored in partyIndices, not on the party slot. All three
        // layouts share their first ten pieces; hero 1 adds one pair at (x+73, y+4), and the other
        // heroes add a further pair at (x+48, y+24).
        if (DatabaseReaders.partyIndices[BattleState.activeRoleIndex] == 0) {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25 + 25, y + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25 + 25, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else if (DatabaseReaders.partyIndices[BattleState.activeRoleIndex] == 1) {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else {
            SpriteRenderer.addImageRegion(9, 78, x + 24, y + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 29, y + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 30, y + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 35, y + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48 + 25, y + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54 + 25, y + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 48, y + 26 - 2, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.addImageRegion(9, 78, x + 54, y + 26 - 2, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        }
    }

    /**
     * Draws the sub-task list page: a style-4 small frame, the list 20 px higher than the frame
     * origin, and scroll arrows with both arguments -1.
     */
    static void drawSkillPage() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        BattleState.drawSmallFrame(x, y, 10500, 4);
        BattleState.drawSkillGrid(x, y - 20);
        BattleState.drawScrollArrows(-1, -1);
    }

    /**
     * The scroll bar receives the current page (cursorIndex / 5) and the page count, rounded up:
     * 12 sub-tasks gives (11)/5+1 = 3 pages, and cursor 7 is on page 1.
     */
    static void drawSkillGrid(int x, int y) {
        BattleState.drawSkillList(x + 8, y + 78);
        SpriteRenderer.addImageRegion(9, 27, x + 30, y + 50, 0, 32, 43, 16, (byte) 0, (byte) 0, 10500);
        SpriteRenderer.addImage(9, 24, x + 80, y + 50, (byte) 0, (byte) 0, 10500);
        int cols = 5;
        BattleState.drawFrame(BattleState.cursorIndex / cols, (DatabaseReaders.subTasks.length - 1) / cols + 1, x + 165, y + 77, 120, 10500);
    }

    /**
     * Shows the 5 rows of the page that holds cursorIndex, 24 px apart. Each row's box is drawn
     * before the end-of-list check, so the first empty row still shows its box.
     */
    static void drawSkillList(int x, int y) {
        int selected;
        int cols = 5;
        int page = BattleState.cursorIndex / cols;
        for (int i = 0; i < cols; ++i) {
            BattleState.drawHeroButtons(x + 8, y + i * 24, 10500, 0);
            selected = 0;
            int index = page * cols + i;
            // Highlight colour and the cursor box appear only in state 30, so the same list can be
            // drawn without a cursor.
            if (GameCanvas.screenState == 30) {
                selected = BattleState.cursorIndex == index ? 1 : 0;
            }
            if (index >= DatabaseReaders.subTasks.length) break;
            SubTaskReader sub = DatabaseReaders.subTasks[index];
            // Sub-task state 0 shows a placeholder instead of the title, and state 3 adds a marker
            // image at x+125.
            if (sub.state == 0) {
                SpriteRenderer.addText("? ? ? ?", x + 75, y + i * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
                continue;
            }
            SpriteRenderer.addText(sub.title, x + 75, y + i * 24 + 2, (byte) 3, selected != 0 ? 16777215 : 84182, 10600);
            if (sub.state != 3) continue;
            SpriteRenderer.addImage(9, 29, x + 125, y + i * 24, (byte) 0, (byte) 0, 10600);
        }
        if (GameCanvas.screenState == 30) {
            BattleState.drawHeroButtons(x + 8, y + BattleState.cursorIndex % cols * 24, 10500, 1);
        }
    }

    /**
     * Walks the sub-task list one entry at a time with wrap-around, and opens the detail page
     * (state 82) only for an in-range entry whose state is not 0.
     */
    static void handleStageKey(int key) {
        int count = DatabaseReaders.subTasks.length;
        int scrollAmt = 1;
        int cols = 5;
        switch (key) {
            case -6: 
            case -5: {
                // The range and state check here is what lets drawStageDetail index
                // subTasks[cursorIndex] directly.
                if (BattleState.cursorIndex >= count || DatabaseReaders.subTasks[BattleState.cursorIndex].state == 0) break;
                BattleState.buildQuestRewardDetail(BattleState.cursorIndex);
                GameCanvas.setState((byte) 82);
                break;
            }
            case -7: {
                BattleState.cursorIndex = 0;
                GameCanvas.setState((byte) 3);
                break;
            }
            case -1: {
                // Up from 0 wraps to the last entry, and down from the last entry wraps to 0; with
                // 4 entries, 0 goes to 3 and 3 goes to 0.
                BattleState.cursorIndex = BattleState.cursorIndex < scrollAmt ? count - 1 : BattleState.cursorIndex - scrollAmt;
                break;
            }
            case -2: {
                BattleState.cursorIndex = BattleState.cursorIndex == count - 1 ? 0 : BattleState.cursorIndex + 1;
            }
        }
    }

    /**
     * Draws the detail page of the sub-task at cursorIndex: the title, a summary box that scrolls,
     * and a reward box listing detailLines and then reward items from settingIndex on.
     */
    public static void drawStageDetail() {
        int x = Camera.viewX + BattleState.offsetX;
        int y = Camera.viewY + BattleState.offsetY;
        int layer = 10500;
        BattleState.drawSmallFrame(x, y, 10500, 3);
        BattleState.drawScrollArrows(0, 0);
        y += 55;
        SubTaskReader sub = DatabaseReaders.subTasks[BattleState.cursorIndex];
        SpriteRenderer.addOutlinedText("\u652f\u7ebf\uff1a" + sub.title, x + 75, y + 3, (byte) 3, 10577469, 0, layer);
        SpriteRenderer.addBorder(x + 18, y + 23, 140, 60, 8931074, 9991254, layer);
        // Summary wraps at 130 / wideCharWidth characters per line, so a wide character width of
        // 13 gives 10 characters a line.
        BattleState.drawScrollingList(GameCanvas.splitText(sub.summary, 130 / GameCanvas.charWidth), x + 23, y + 28, 130, 50, 16777215, layer);
        SpriteRenderer.addBorder(x + 18, y + 86, 140, 60, 9991254, 6762516, layer);
        BattleState.drawTextList(BattleState.detailLines, sub.itemRefs, sub.itemCounts, BattleState.settingIndex, x + 23, y + 91, 130, 50, layer);
    }

    // text lines come first, followed by one row per reward item
    private static void drawTextList(String[] linesA, int[] itemIds, int[] qtys, int startIndex, int x, int y, int width, int height, int layer) {
        int visibleRows = 3;
        int total = linesA.length + itemIds.length;
        int endIndex = startIndex + visibleRows;
        for (int row = 0; row < visibleRows; ++row) {
            int idx = startIndex + row;
            if (idx < linesA.length) {
                SpriteRenderer.addText(linesA[idx], x, y + row * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
                continue;
            }
            // Item rows index itemIds and qtys at idx - linesA.length, and each row is an icon
            // chosen by the item's maxRarity plus "name x qty".
            Grade item = DatabaseReaders.consumableDefs[itemIds[idx - linesA.length]];
            int qty = qtys[idx - linesA.length];
            BattleState.drawIcon(x, y + row * (GameCanvas.fontHeight + 3), layer, item.maxRarity);
            SpriteRenderer.addText(item.name + "x" + qty, x + 20, y + row * (GameCanvas.fontHeight + 3), (byte) 0, 16777215, layer);
        }
        // The scroll bar gets total-3+1 positions, so 6 rows give 4 start positions, 0 to 3.
        BattleState.drawFrame(startIndex, total - visibleRows + 1, x + width - 10, y + 5, height - 10, layer);
    }
}
