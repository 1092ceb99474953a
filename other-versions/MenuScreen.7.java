/*
 * Draws the in-game menu screens and handles their keys: a 20-slot talent grid with a learn box, a
 * two-button action box for items, two paged lists with a scrollable reward panel, a four-button
 * menu and a volume bar. Each screen pairs a draw method with a key handler for the matching
 * GameCanvas scene. The handlers change the shared static cursors and move between scenes with
 * changeScene or setSceneTicks, while the draw methods only read those cursors. A list's confirm
 * handler must fill rewardLines before its reward panel is drawn or scrolled, because both of
 * those read it.
 */
import java.util.Vector;

public final class MenuScreen {
    /**
     * Offset of the menu panel from the view origin; most draw methods here add it to Screen.viewX
     * and Screen.viewY.
     */
    private static int offsetX = 85;
    private static int offsetY = 41;
    private static int savedY = 0;
    private static int textFlag = 1;
    private static byte[][] byteTables;
    private static String[] messageLines;
    static int cursor;
    static int heroSlot;
    static int equipSlot;
    static int bagIndex;
    /**
     * Cursor shared by several screens, with a different meaning in each: talent slot 0..19, panel
     * or tile index, or list position for scene 63. Each screen wraps or clamps it in its own way.
     */
    static int menuIndex;
    /**
     * Which of the two stacked buttons in drawButtons is selected, 0 or 1; onActionKey toggles it
     * and reads it on confirm.
     */
    private static int actionChoice;
    /**
     * Which of the two buttons in drawSecondaryButtons is selected, 0 or 1; onUpgradeKey toggles
     * it and reads it on confirm.
     */
    private static int upgradeChoice;
    /**
     * Top visible row of a reward panel, counting the text rows of rewardLines first and the item
     * rows after them; it is reset to 0 when the panel closes.
     */
    private static int rewardScroll;
    /**
     * Only its length is read here, as the wrap bound for cursor in onTabKey2.
     */
    private static int[] menuOptions = new int[4];
    /**
     * Text rows shown above the reward items; onTaskKey or onSkillSelect rebuilds it each time a
     * panel opens.
     */
    private static String[] rewardLines;
    static int scrollY;
    static int subIndex;
    static Vector bagItems;
    /**
     * Maps a list position to an index into bagItems; onActionKey uses this array with menuIndex
     * when the box was opened from scene 63, and secondarySlots with bagIndex otherwise.
     */
    static short[] primarySlots;
    static short[] secondarySlots;
    private static int usePageCount;
    static int frameCount;

    /**
     * Handles keys on the talent grid of four rows of five slots. Left and right step through all
     * 20 slots with wraparound, up and down jump one row, and every move calls showSkillDetail for
     * the new slot.
     */
    static void onSkillKey(int key) {
        Hero hero = GameState.players[GameState.partyIndexes[heroSlot]];

        switch (key) {
        case -11:
        case -7:
            // In auto mode the grid cannot be left; the prompt dialog is queued and the scene
            // stays as it is.
            if (GameState.autoMode) {
                GameCanvas.queueDialog(new String[] {
                    "\u8BF7\u9009\u62E9\u6280\u80FD#B\u5DE7\u53D6\u8C6A\u593A#A\u8FDB\u884C\u5B66\u4E60\u3002"
                });
                break;
            }
            // Resetting the cursor makes the grid open at slot 0 next time.
            menuIndex = 0;
            GameCanvas.changeScene((byte) 40);
            break;

        case -6:
        case -5:
            // Scans talent ids 0..19 for the talent whose slotIndex equals the cursor; findTalent
            // gives null for ids the hero lacks. Every refusal returns at once, so at most one
            // dialog is queued.
            for (int k = 0; k < 20; k++) {
                Talent t = Talent.findTalent(k, hero);
                if (t == null) continue;
                for (int level = 0; level < hero.talents.length; level++) {
                    if (menuIndex != t.slotIndex) continue;
                    // In auto mode only the talent whose name matches this fixed string may be
                    // opened; any other slot queues the same prompt that the cancel key shows.
                    if (GameState.autoMode && t.name.equals("\u5DE7\u53D6\u8C6A\u593A")) {
                        CanvasUtil.setActive(true);
                        GameCanvas.changeScene((byte) 43);
                        return;
                    }
                    if (GameState.autoMode) {
                        GameCanvas.queueDialog(new String[] {
                            "\u8BF7\u9009\u62E9\u6280\u80FD#B\u5DE7\u53D6\u8C6A\u593A#A\u8FDB\u884C\u5B66\u4E60\u3002"
                        });
                        return;
                    }
                    // talentActive is indexed by the talent's entry for the hero's side; a talent
                    // already at maxLevel does not open the upgrade scene.
                    if (hero.talentActive[t.sideIndexes[hero.side]] >= t.maxLevel) {
                        GameCanvas.queueDialog(new String[] {
                            new StringBuffer().append(t.name).append("\u5DF2\u5230\u6700\u9AD8\u7EA7").toString()
                        });
                        return;
                    }
                    // the prerequisite talent must have reached the required level first
                    if (t.requiredId != 99 && t.requiredLevel > hero.talentActive[Talent.findTalent(t.requiredId, hero).sideIndexes[hero.side]]) {
                        // The prerequisite is looked up again only to name it in the dialog;
                        // levelReq formats the required level.
                        Talent t2 = Talent.findTalent(t.requiredId, hero);
                        GameCanvas.queueDialog(new String[] {
                            new StringBuffer().append("\u9700").append(t2.name)
                                    .append("\u4FEE\u70BC").append(Talent.levelReq(t.requiredLevel)).toString()
                        });
                        return;
                    }
                    // All checks have passed, so the overlay is turned on and scene 43 opens;
                    // onUpgradeKey later moves from scene 43 back to 45.
                    CanvasUtil.setActive(true);
                    GameCanvas.changeScene((byte) 43);
                }
            }
            break;

        case -4:
            // Wraparound: right from slot 19 goes to 0, and left from slot 0 (next case) goes to
            // 19.
            menuIndex = menuIndex == 19 ? 0 : menuIndex + 1;
            showSkillDetail(menuIndex);
            break;

        case -3:
            menuIndex = menuIndex == 0 ? 19 : menuIndex - 1;
            showSkillDetail(menuIndex);
            break;

        case -2:
            int slot = menuIndex;
            // Down moves one row of five. From the last row (slots 15..19) it wraps to the same
            // column of the first row, so 17 becomes 2, while 7 simply becomes 12.
            if (19 - slot < 5) {
                slot %= 5;
                menuIndex = slot;
            } else {
                slot += 5;
                menuIndex = slot;
            }
            showSkillDetail(slot);
            break;

        case -1:
            slot = menuIndex;
            // Up mirrors down: slots 0..4 wrap to the bottom row, so 3 becomes 18; any other slot
            // drops by 5.
            if (slot < 5) {
                slot += 15;
                menuIndex = slot;
            } else {
                slot -= 5;
                menuIndex = slot;
            }
            showSkillDetail(slot);
            break;
        }
    }

    /**
     * Draws a two-button box at a fixed position in the view, and draws nothing inside it when
     * drawPanelFrame returns false. The selected button gets a filled background and the taller
     * sprite row at source y 26 + choice*14; the other button uses its plain row at i*13.
     */
    static void drawButtons() {
        int baseX = Screen.viewX + 120;
        int baseY = Screen.viewY + 98;
        short bg = 10600;
        if (!CanvasUtil.drawPanelFrame(baseX, baseY, 80, 44, 0, 10995554, bg))
            return;

        for (int i = 0; i < 2; i++) {
            if (actionChoice == i) {
                CanvasUtil.fillRect(baseX + 2, baseY + 2 + actionChoice * 20, 76, 18, bg);
                CanvasUtil.drawSprite(9, 69, baseX + 40, baseY + 11 + actionChoice * 20, 0, 26 + actionChoice * 14, 56, 14,
                        (byte) 4, (byte) 0, bg);
            } else {
                CanvasUtil.drawSprite(9, 69, baseX + 40, baseY + 12 + i * 20, 0, i * 13, 56, 13, (byte) 4, (byte) 0, bg);
            }
        }
    }

    /**
     * Handles keys on the two-button box shown over an item. Cancel turns the overlay off and
     * returns to previousState. Confirm picks a description and a target scene from the scene that
     * opened the box and from actionChoice.
     */
    static void onActionKey(int key) {
        switch (key) {
        case -7:
            CanvasUtil.setActive(false);
            GameCanvas.setSceneTicks(GameCanvas.previousState);
            break;

        case -6:
        case -5:
            CanvasUtil.setActive(true);
            switch (GameCanvas.previousState) {
            case 63: // '?'
            case 79: // 'O'
                // From scene 63 the item is read through primarySlots at menuIndex; from scene 79
                // it is read through secondarySlots at bagIndex. The second short of the bag entry
                // is unpacked into an equipDefs index.
                boolean packedSctor = GameCanvas.previousState == 63;

                short packedVector[] = packedSctor ? primarySlots : secondarySlots;
                int index = packedSctor ? menuIndex : bagIndex;
                short packedDo[] = (short[]) bagItems.elementAt(packedVector[index]);
                HeroTemplate equipmentDo = GameState.equipDefs[GameState.unpackIndex(packedDo[1])];

                // From scene 63 the choice is not read; describeLink is used and scene 77 opens.
                if (packedSctor) {
                    describeLink(equipmentDo);
                    GameCanvas.changeScene((byte) 77);
                    break;
                }

                // From scene 79, choice 1 uses describeNext and choice 0 uses describeLink; both
                // go to scene 78.
                if (actionChoice == 1) {
                    describeNext(equipmentDo);
                    GameCanvas.changeScene((byte) 78);
                    break;
                }

                describeLink(equipmentDo);
                GameCanvas.changeScene((byte) 78);
                break;

            case 38: // '&'
                // Scene 38 works on the item in the selected hero's equipSlot. Type 17 items
                // honour actionChoice and go to scene 76; every other type gets describeLink and
                // scene 75.
                Hero hero = GameState.players[GameState.partyIndexes[heroSlot]];
                HeroTemplate heroTemplate = GameState.equipDefs[hero.equipment[equipSlot][0]];
                if (heroTemplate.type == 17 && actionChoice == 1) {
                    describeNext(heroTemplate);
                    GameCanvas.changeScene((byte) 76);
                    break;
                }
                describeLink(heroTemplate);
                if (heroTemplate.type == 17) {
                    GameCanvas.changeScene((byte) 76);
                    break;
                } else {
                    GameCanvas.changeScene((byte) 75);
                }
                break;
            }
            break;

        case -2:
        case -1:
            actionChoice = actionChoice != 0 ? 0 : 1;
            break;
        }
    }

    /**
     * Draws the same two-button box as drawButtons, but positioned from offsetX and offsetY and
     * driven by upgradeChoice.
     */
    static void drawSecondaryButtons() {
        int baseX = Screen.viewX + MenuScreen.offsetX;
        int baseY = Screen.viewY + MenuScreen.offsetY;
        short bg = 11000;
        if (!CanvasUtil.drawPanelFrame(baseX + 50, baseY + 81, 79, 44, 0, 10995554, bg))
            return;

        for (int i = 0; i < 2; i++) {
            if (MenuScreen.upgradeChoice == i) {
                CanvasUtil.fillRect(baseX + 52, baseY + 85 + MenuScreen.upgradeChoice * 19, 78, 18, bg);
                CanvasUtil.drawSprite(9, 69, baseX + 60, baseY + 87 + MenuScreen.upgradeChoice * 19, 0, 26 + MenuScreen.upgradeChoice * 14, 56, 14,
                        (byte) 0, (byte) 0, bg);
            } else {
                CanvasUtil.drawSprite(9, 69, baseX + 61, baseY + 64 + 23 + i * 19, 0, i * 13, 56, 13, (byte) 0,
                        (byte) 0, bg);
            }
        }
    }

    /**
     * Handles the two-button box over the talent grid. Choice 0 tries to raise the selected talent
     * by one level. Choice 1 calls EffectPlayer.selectIndex(4) only when smsCount[4] is nonzero
     * and event flag 22 is 1; otherwise it queues a dialog.
     */
    static void onUpgradeKey(int key) {
        switch (key) {
        case -11:
        case -7:
            CanvasUtil.setActive(false);
            GameCanvas.changeScene((byte) 45);
            break;

        case -6:
        case -5:
            Hero hero = GameState.players[GameState.partyIndexes[heroSlot]];
            Talent t = Talent.findTalent(menuIndex, hero);
            if (t == null)
                return;

            if (upgradeChoice == 0) {
                // Picking this named talent ends auto mode and resets CommandScript before the
                // level and gold checks run, so this happens even when the upgrade is refused.
                if (GameState.autoMode && t.name.equals("\u5DE7\u53D6\u8C6A\u593A")) {
                    GameState.autoMode = false;
                    CommandScript.resetState();
                }
                // The checks run in order: the hero's level for the next talent level, then gold
                // for that level, then the maxLevel cap. Only the first failing check queues a
                // dialog.
                if (hero.level < t.levelNeeded(hero.talentActive[t.sideIndexes[hero.side]] + 1)) {
                    GameCanvas.queueDialog(new String[] {
                        new StringBuffer().append("\u9700\u8981\u4EBA\u7269\u7B49\u7EA7 ").append(t.levelNeeded(hero.talentActive[t.sideIndexes[hero.side]] + 1)).toString()
                    });
                } else if (GameState.gold < t.goldCost(hero.talentActive[t.sideIndexes[hero.side]] + 1)) {
                    GameCanvas.queueDialog(new String[] {
                        "\u91D1\u94B1\u4E0D\u8DB3"
                    });
                } else if (hero.talentActive[t.sideIndexes[hero.side]] < t.maxLevel) {
                    GameState.drawHighlight(0xffffff, 10500);
                    Hero hero2 = hero;
                    // The level is raised before the cost is read, so goldCost gets the new level,
                    // which is the same value checked above as current+1. For example, at level 2
                    // both the check and the charge use goldCost(3).
                    hero2.talentActive[t.sideIndexes[hero.side]]++;
                    GameState.gold -= t.goldCost(hero.talentActive[t.sideIndexes[hero.side]]);
                    hero.recalcStats();
                    // After the raise, a talent still below maxLevel shows its new level number;
                    // one that reached maxLevel shows the full-level message.
                    if (hero.talentActive[t.sideIndexes[hero.side]] < t.maxLevel) {
                        GameCanvas.queueDialog(new String[] {
                            new StringBuffer().append(t.name).append("\u5DF2\u5347\u81F3")
                                    .append(hero.talentActive[t.sideIndexes[hero.side]]).append("\u7EA7").toString()
                        });
                    } else {
                        GameCanvas.queueDialog(new String[] {
                            new StringBuffer().append(t.name).append("\u5DF2\u5347\u81F3\u6EE1\u7EA7").toString()
                        });
                    }
                }
                // Scene 43 switches to 45 whatever the outcome, and the detail is refreshed so it
                // shows the new level and cost.
                if (GameCanvas.sceneState == 43)
                    GameCanvas.changeScene((byte) 45);
                CanvasUtil.setActive(false);
                showSkillDetail(menuIndex);
                hero.recalcStats();
            } else if (EffectPlayer.smsCount[4] == 0 || ConfigFlags.eventFlags[22] != 1) {
                GameCanvas.queueDialog(new String[] {
                    "\u6B64\u529F\u80FD\u672A\u5F00\u653E\uFF01"
                });
            } else {
                EffectPlayer.selectIndex(4);
            }
            break;

        case -2:
        case -1:
            upgradeChoice = upgradeChoice == 0 ? 1 : 0;
            break;
        }
    }

    /**
     * Draws one page of five GameState.panels entries; the page is menuIndex/5, so the page flips
     * when the cursor crosses a multiple of 5. Entries with state 0 show question marks instead of
     * a name, and state 3 adds a marker sprite. The highlight only appears in scene 30.
     */
    static void drawTaskList() {
        int baseX = Screen.viewX + MenuScreen.offsetX;
        int baseY = Screen.viewY + MenuScreen.offsetY;
        drawSubMenuPanel(baseX, baseY, 4);
        // The two steps shift the first row 58 pixels below the panel top; rows are 24 pixels
        // apart.
        baseY -= 20;
        int baseX2 = baseX;
        baseY = baseY + 78;
        baseX += 8;

        int pageStart = menuIndex / 5;

        for (int i = 0; i < 5; i++) {
            drawButtonPair(baseX + 8, baseY + i * 24, 0);

            boolean selected = false;
            if (GameCanvas.sceneState == 30)
                selected = menuIndex == pageStart * 5 + i;

            int index = pageStart * 5 + i;
            // The last page can be short, so rows past the end of panels are not drawn.
            if (index >= GameState.panels.length)
                break;

            LevelEntry entry = GameState.panels[index];

            if (entry.state == 0) {
                CanvasUtil.drawString("? ? ? ?", baseX + 75, baseY + i * 24 + 2, (byte) 3,
                        selected ? 0xffffff : 0x148D6, 10600);
            } else {
                CanvasUtil.drawString(entry.name, baseX + 75, baseY + i * 24 + 2, (byte) 3,
                        selected ? 0xffffff : 0x148D6, 10600);

                if (entry.state == 3) {
                    CanvasUtil.drawSprite(9, 29, baseX + 125, baseY + i * 24, (byte) 0, (byte) 0, 10600);
                }
            }
        }

        if (GameCanvas.sceneState == 30)
            drawButtonPair(baseX + 8, baseY + menuIndex % 5 * 24, 1);

        CanvasUtil.drawSprite(9, 27, baseX2 + 30, baseY - 28, 0, 32, 43, 16, (byte) 0, (byte) 0, 10500);
        CanvasUtil.drawSprite(9, 24, baseX2 + 80, baseY - 28, (byte) 0, (byte) 0, 10500);
        // The slider shows the page number, and the page count is rounded up: 12 panels give
        // 11/5+1 = 3 pages.
        drawSlider(menuIndex / 5, (GameState.panels.length - 1) / 5 + 1, baseX2 + 165, baseY - 1, 120, 10500);
        drawArrows(-1, -1);
    }

    /**
     * Handles keys on the task list. Up and down wrap over all panels. Cancel resets the cursor
     * and returns to scene 3. Confirm on a revealed entry builds rewardLines and opens the reward
     * detail, scene 82.
     */
    static void onTaskKey(int key) {
        int len = GameState.panels.length;
        switch (key) {
        case -7:
            menuIndex = 0;
            GameCanvas.changeScene((byte) 3);
            break;

        case -6:
        case -5:
            // Entries with state 0 are hidden and cannot be opened.
            if (menuIndex >= GameState.panels.length || GameState.panels[menuIndex].state == 0)
                break;
            int levelIndex = menuIndex;
            LevelEntry le = GameState.panels[levelIndex];
            // rewardLines gets four text rows: a heading, a row with step, a row with limit and a
            // closing heading. drawDetail and onDetailKey count these rows before the item rows.
            Vector v = new Vector();
            v.addElement("\u4EFB\u52A1\u5956\u52B1\uFF1A");
            v.addElement(new StringBuffer().append("\u91D1\u94B1\uFF1A").append(le.step).toString());
            v.addElement(new StringBuffer().append("\u7ECF\u9A8C\uFF1A").append(le.limit).toString());
            v.addElement("\u7269\u54C1\uFF1A");
            rewardLines = new String[v.size()];
            v.copyInto(rewardLines);

            GameCanvas.changeScene((byte) 82);
            break;

        case -2:
            // DOWN
            menuIndex = menuIndex == len - 1 ? 0 : menuIndex + 1;
            break;
        case -1:
            // UP
            menuIndex = menuIndex < 1 ? len - 1 : menuIndex - 1;
            break;
        }
    }

    /**
     * Draws the selected panel's name and its description, wrapped to 130 pixels by dividing by
     * charWidth. Below that comes a reward box of rewardLines followed by the item ids in valuesA
     * and counts in valuesB, scrolled by rewardScroll.
     */
    public static void drawDetail() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;

        drawSubMenuPanel(baseX, baseY, 3);

        drawArrows(0, 0);

        baseY += 55;

        LevelEntry entry = GameState.panels[menuIndex];

        CanvasUtil.drawString(new StringBuffer().append("\u652F\u7EBF\uFF1A").append(entry.name).toString(), baseX + 75,
                baseY + 3, (byte) 3, 0xA1663D, 0, 10500);

        CanvasUtil.drawGradientBox(baseX + 18, baseY + 23, 140, 60, 0x884702, 0x987456, 10500);
        drawScrollingList(
                GameCanvas.splitText(entry.description, 130 / GameCanvas.charWidth),
                baseX + 23, baseY + 28, 130, 50, 0xffffff, 10500);

        CanvasUtil.drawGradientBox(baseX + 18, baseY + 86, 140, 60, 0x987456, 0x673014, 10500);

        drawItemList(rewardLines, entry.valuesA, entry.valuesB, rewardScroll, baseX + 23,
                baseY + 91, 130, 50, 10500);
    }

    /**
     * Draws three rows of a combined list: the first strings.length rows are text, and later rows
     * are items from itemIds with the count at the same index. With 4 text rows and scrollY 2, the
     * rows show text 2, text 3 and item 0.
     */
    private static void drawItemList(String strings[], int itemIds[], int itemCounts[],
            int scrollY, int x, int y, int w, int h, int layer) {
        int totalRows = strings.length + itemIds.length;

        // three visible rows: the text lines first, then the reward items
        for (int i = 0; i < 3; i++) {
            int idx = scrollY + i;

            if (idx < strings.length) {
                CanvasUtil.drawString(strings[idx], x, y + i * (GameCanvas.lineHeight + 3), (byte) 0, 0xffffff,
                        10500);
                continue;
            }
            // Subtracting strings.length turns the row index into an item index; this relies on
            // onDetailKey keeping scrollY + 3 no larger than the total row count.
            ItemTemplate def = GameState.itemDefs[itemIds[idx - strings.length]];
            int count = itemCounts[idx - strings.length];

            drawCell(x, y + i * (GameCanvas.lineHeight + 3), 10500, def.level);

            CanvasUtil.drawString(new StringBuffer().append(def.title).append("x").append(count).toString(), x + 20,
                    y + i * (GameCanvas.lineHeight + 3), (byte) 0, 0xffffff, 10500);
        }
        // The slider range is the number of scroll positions: total rows minus the three visible
        // rows, plus one.
        drawSlider(scrollY, totalRows - 3 + 1, x + 130 - 10, y + 5, 0x28, 10500);
    }

    /**
     * Scrolls drawDetail's reward box one row at a time, and stops going down once the last row is
     * visible. With 4 text rows and 2 items there are 6 rows, so the top row is at most 3.
     */
    public static void onDetailKey(int key) {
        LevelEntry entry = GameState.panels[menuIndex];
        int totalItems = rewardLines.length + entry.valuesA.length;

        switch (key) {
        case -7:
            // Reset so the next entry opened starts at its first row.
            rewardScroll = 0;
            GameCanvas.setSceneTicks(GameCanvas.previousState);
            break;

        case -2:
            if (rewardScroll + 3 < totalItems)
                rewardScroll++;
            break;

        case -1:
            if (rewardScroll > 0)
                rewardScroll--;
            break;
        }
    }

    /**
     * Draws pages of four GameState.tiles entries, each with its name, a marker when badge is 1
     * and a bobbing pointer at the selected entry. In scene 86 it also draws the selected entry's
     * reward panel on top of the list.
     */
    public static void drawSkillList() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;

        drawMenuPanel(baseX, baseY, 5);
        drawArrows(-1, -1);

        baseY += 55;

        int pageCount = GameState.tiles.length;
        // startIndex is the page number, and <<2 multiplies it by 4, so menuIndex 6 gives page 1
        // and rows for indexes 4..7.
        int startIndex = menuIndex / 4;

        for (int i = 0; i < 4; i++) {
            int index = (startIndex << 2) + i;
            if (index >= pageCount)
                continue;
            boolean selected = index == menuIndex;

            drawWindow(baseX + 25, baseY - 38 + (i << 5), 100, 28, 10500);

            CanvasUtil.drawString(GameState.tiles[index].name, baseX + 75, baseY - 40 + (i << 5)
                    + (30 - GameCanvas.lineHeight) / 2, (byte) 3, 0xBB4A00, 0xffffff, 10500);

            if (GameState.tiles[index].badge == 1) {
                CanvasUtil.drawSprite(9, 29, baseX + 120, baseY + (i << 5) + 18, (byte) 0, (byte) 0, 10500);
            }

            // frameTick % 4 / 2 runs 0,0,1,1, so the pointer moves by one pixel every two frames.
            if (selected) {
                CanvasUtil.drawSprite(9, 75, baseX + 18,
                        baseY + (i << 5) - 26 + GMIDlet.frameTick % 4 / 2,
                        (byte) 0, (byte) 0, 10501);
            }
        }

        // This slider follows the entry index over all tiles, not the page.
        drawSlider(menuIndex, pageCount, baseX + 135, baseY - 26, 105, 10501);

        if (GameCanvas.sceneState == 86) {
            int panelX = baseX + 13;
            int panelY = baseY + 4;
            drawWindow(panelX, panelY - 35, 125, 110, 10510);

            RewardEntry reward = GameState.tiles[menuIndex];
            String[] preInstruction = rewardLines;
            int[] hpType = reward.itemCounts;
            int[] level = reward.itemKinds;

            // The panel fits 100/rowHeight rows; a lineHeight of 14 gives 16-pixel rows and 6
            // visible rows.
            int rowHeight = GameCanvas.lineHeight + 2;
            int totalRows = preInstruction.length + level.length;
            for (int i = 0; i < 100 / rowHeight; i++) {
                int idx = rewardScroll + i;

                if (idx < preInstruction.length) {
                    CanvasUtil.drawString(preInstruction[idx], panelX + 4, (panelY - 31)
                            + i * rowHeight, (byte) 0, 0xffffff, 10510);
                } else {
                    // An entry with no items draws only its text rows.
                    if (level == null || idx - preInstruction.length >= level.length) {
                        continue;
                    }
                    ItemTemplate def = GameState.itemDefs[level[idx - preInstruction.length]];
                    int count = hpType[idx - preInstruction.length];

                    drawCell(panelX + 4, (panelY - 31) + i * (GameCanvas.lineHeight + 3) + 2, 10510, def.level);

                    CanvasUtil.drawString(new StringBuffer().append(def.title).append("x").append(count).toString(),
                            panelX + 4 + 20, (panelY - 31) + i * (GameCanvas.lineHeight + 3),
                            (byte) 0, 0xffffff, 10510);
                }
            }
            // The scroll range is the total rows minus the visible rows, plus one, the same page
            // size that onSkillListKey uses.
            drawSlider(rewardScroll, totalRows - 100 / rowHeight + 1,
                    panelX + 4 + 130 - 20, (panelY - 31) + 5, 0x5a, 10510);
        }
    }

    /**
     * Scrolls the scene 86 reward panel. Its page size must match drawSkillList's
     * 100/(lineHeight+2) so that down stops exactly when the last row becomes visible.
     */
    public static void onSkillListKey(int key) {
        RewardEntry reward = GameState.tiles[menuIndex];
        int pageSize = 100 / (GameCanvas.lineHeight + 2);
        int totalItems = rewardLines.length + reward.itemKinds.length;

        switch (key) {
        case -7:
            rewardScroll = 0;
            GameCanvas.setSceneTicks(GameCanvas.previousState);
            break;

        case -2:
            if (rewardScroll + pageSize < totalItems) {
                rewardScroll++;
            }

            break;

        case -1:
            if (rewardScroll > 0) {
                rewardScroll--;
            }
            break;
        }
    }

    /**
     * Handles keys on the tiles list itself. Up and down clamp at the ends instead of wrapping,
     * and cancel goes to scene 3. Confirm switches to scene 86 and fills rewardLines with a
     * heading, the entry's silver and exp values, and an item heading.
     */
    public static void onSkillSelect(int key) {

        int len = GameState.tiles.length;

        Math.min(4, len - rewardScroll);

        switch (key) {
        case -7:
            GameCanvas.changeScene((byte) 3);
            break;

        case -6:
        case -5:
            // rewardLines is rebuilt in this same handler right after the scene change, so it is
            // ready before the next draw of scene 86 reads it.
            GameCanvas.changeScene((byte) 86);

            int levelIndex = menuIndex;
            RewardEntry reward = GameState.tiles[levelIndex];
            Vector v = new Vector();
            v.addElement("\u4EFB\u52A1\u5956\u52B1\uFF1A");
            v.addElement(new StringBuffer().append("\u94F6\u4E24\uFF1A").append(reward.silver).toString());
            v.addElement(new StringBuffer().append("\u7ECF\u9A8C\uFF1A").append(reward.exp).toString());
            v.addElement("\u7269\u54C1\uFF1A");
            rewardLines = new String[v.size()];
            v.copyInto(rewardLines);
            break;

        case -2:
            menuIndex = menuIndex == len - 1 ? len - 1 : menuIndex + 1;
            break;

        case -1:
            menuIndex = menuIndex == 0 ? 0 : menuIndex - 1;
            break;
        }
    }

    /**
     * Draws a four-button menu. labels maps each position to a row of the label sprite (row*16);
     * the selected button uses pair state 1 and the label column at source x 0, while the others
     * use the column at 50.
     */
    public static void drawTabs2() {
        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;

        drawMenuPanel(baseX, baseY, 6);

        int menu = MenuScreen.cursor;
        baseY += 68;
        baseX += 75;

        int[] labels = { 0, 5, 6, 7 };

        for (int i = 0; i < labels.length; i++) {
            if (i == menu) {
                drawButtonPair(baseX - 54, baseY + menu * 24 + 16, 1);
                CanvasUtil.drawSprite(9, 112, baseX - 25, baseY + menu * 24 - 31, 0, labels[menu] << 4, 50, 16,
                        (byte) 0, (byte) 0, 10550);
            } else {
                drawButtonPair(baseX - 54, baseY + i * 24 + 16, 0);
                CanvasUtil.drawSprite(9, 112, baseX - 25, baseY + i * 24 - 31, 50, labels[i] << 4, 50, 16,
                        (byte) 0, (byte) 0, 10550);
            }
        }

        drawArrows(-1, -1);
    }

    /**
     * Left and right change Bag.volume in steps of 12, and any confirm or cancel key returns to
     * previousState.
     */
    static void onScrollKeyA(int key) {
        switch (key) {
        case -7:
        case -6:
        case -5:
            GameCanvas.setSceneTicks(GameCanvas.previousState);
            break;

        case -4:
            Bag.setVolume(Bag.volume + 12);
            break;

        case -3:
            Bag.setVolume(Bag.volume - 12);
            break;
        }

        // After every key, including keys that did not change the volume, Bag.volume is clamped to
        // 0..84, which is 0 to 7 steps, the seven segments that drawScrollBar draws.
        Bag.volume = Math.max(Math.min(Bag.volume, 84), 0);
    }

    /**
     * Changes Bag.volume in the same steps as onScrollKeyA but clamps it to 0..96, up to 8 steps,
     * and every confirm or cancel key goes to scene 2.
     */
    static void onScrollKeyB(int key) {
        switch (key) {
        case -7:
            GameCanvas.changeScene((byte) 2);
            break;

        case -6:
        case -5:
            GameCanvas.changeScene((byte) 2);
            break;

        case -4:
            // RIGHT
            Bag.setVolume(Bag.volume + 12);
            break;
        case -3:
            // LEFT
            Bag.setVolume(Bag.volume - 12);
            break;
        }

        Bag.volume = Math.max(Math.min(Bag.volume, 96), 0);
    }

    /**
     * Draws the volume bar: seven empty segments 10 pixels apart, then one filled segment for
     * every 12 of Bag.volume, so volume 36 fills three.
     */
    public static void drawScrollBar() {

        int baseX = Screen.viewX + offsetX;
        int baseY = Screen.viewY + offsetY;
        drawFrame(baseX - 6, baseY);
        CanvasUtil.drawSprite(9, 70, baseX + 54, baseY - 6, 0, 0, 44, 14, (byte) 0, (byte) 0, 10500);

        for (int i = 0; i < 7; i++) {
            CanvasUtil.drawSprite(9, 67, baseX + 41 + i * 10, baseY + 115, i * 7, 0, 7, 47, (byte) 2,
                    (byte) 0, 10500);
        }

        for (int i = 0; i < Bag.volume / 12; i++) {
            CanvasUtil.drawSprite(9, 67, baseX + 42 + i * 10, baseY + 114, 49 + i * 6, 0, 5, 47, (byte) 2,
                    (byte) 0, 10500);
        }

        drawArrows(-1, -1);
    }

    /**
     * Handles keys on drawTabs2's menu. Up and down wrap over menuOptions.length positions, and
     * cancel resets the cursor and returns to scene 3. Confirm opens scene 12, 5, 62 or 71 for
     * positions 0 to 3, and resets scrollY first for position 0.
     */
    static void onTabKey2(int key) {
        switch (key) {
        case -7:
            MenuScreen.cursor = 0;
            GameCanvas.changeScene((byte) 3);
            break;

        case -6:
        case -5:
            switch (MenuScreen.cursor) {
            case -7:
                GameCanvas.changeScene((byte) 29);
                break;

            case 0:
                scrollY = 0;
                GameCanvas.changeScene((byte) 12);
                break;

            case 1:
                GameCanvas.changeScene((byte) 5);
                break;

            case 2:
                GameCanvas.changeScene((byte) 62);
                break;

            case 3:
                GameCanvas.changeScene((byte) 71);
                break;
            }
            break;

        case -2:
            MenuScreen.cursor = MenuScreen.cursor == MenuScreen.menuOptions.length - 1 ? 0 : MenuScreen.cursor + 1;
            break;
        case -1:
            MenuScreen.cursor = MenuScreen.cursor == 0 ? MenuScreen.menuOptions.length - 1 : MenuScreen.cursor - 1;
            break;
        }
    }
}
