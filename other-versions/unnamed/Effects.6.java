/*
 * Shows the talent screen for one party member and the small two-row popups used for equipment
 * actions. Key handlers move the static cursors and switch screens through
 * GameCanvas2.changeScreen. They also rebuild detailLines, the wrapped tooltip text. The paint
 * methods then read the same static state and queue sprites and text through SpriteRenderer, with
 * a layer value as the last argument. currentSlot picks the hero through GameWorld.partyIds,
 * itemCursor picks a cell in the 5-column, 20-cell talent grid, and gateState picks a popup row.
 * Tooltip text must be built before screen 45 paints, because paintSkillPanel only reads
 * detailLines.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class Effects extends Canvas implements Runnable {
    /**
     * Offset added to Layout.offsetX by paintSkillPanel and paintOptions, so both panels move
     * together.
     */
    private static int originX;
    private static int originY;
    private static int frameCount2;

    private static byte[][] cacheBytes;
    private static String[] labels;

    /**
     * Index into GameWorld.partyIds, not a hero id. The left and right keys wrap it over the party
     * length, and the back key resets it to 0.
     */
    static int currentSlot;
    /**
     * Equipment slot row read in handleActionKey as unit.equipment[selectedSlot][0] when the popup
     * was opened from screen 38.
     */
    static int selectedSlot;
    /**
     * Used as the index into altTileData when the popup was opened from screen 79.
     */
    static int menuState;
    /**
     * Cursor 0..19 in the talent grid on screens 43 and 45, drawn 5 cells per row. On screen 42 it
     * indexes the hero's activeEffects instead.
     */
    static int itemCursor;

    /**
     * One frame descriptor per talent, indexed by Talent.stackLimit. paintSkillPanel rewrites
     * element 0 every frame to 0 for usable cells or 16 for locked ones, then passes the row to
     * queueImageFrame.
     */
    private static byte[][] cellStates;
    /**
     * Highlighted popup row, 0 or 1. The up and down keys toggle it, paintTabs draws it, and
     * handleActionKey uses it to choose between the upgrade and the plain detail view.
     */
    private static int gateState;
    /**
     * Highlighted row of the paintOptions popup, which is drawn 19 pixels per row.
     */
    private static int selectedOption;

    /**
     * Wrapped tooltip lines drawn by drawScrollingList on screen 45. showSkillTooltip sets this to
     * null first and leaves it null when no talent matches. showSelectedTooltip always leaves an
     * array, empty when it has nothing to show.
     */
    private static String[] detailLines;

    static int buttonState;
    private static int cursorMode;
    private static int lastKeyCode;
    private static int pageIndex;
    /**
     * Entries are short[] arrays; element 1 goes through GameWorld.itemIndex to find the
     * EquipStats.
     */
    static Vector itemList;
    /**
     * Holds indexes into itemList, looked up by itemCursor for the screen-63 path.
     */
    static short[] itemIds;
    static short[] altTileData;
    private static int cursorX;
    static int confirmIndex;

    private static int animFrame;
    private static int animTick;

    /**
     * Finds the current hero's talent whose itemId equals the grid cell and builds up to three
     * lines. The first line is the name, the tier name of the current level and that level's
     * effect. The second part is one of three cases: a max-level message when the level equals
     * effectCount; a prerequisite message when the level is 0 and requiredLevel is not 99;
     * otherwise the next tier's name and effect. Cells with no talent leave detailLines null.
     */
    static void showSkillTooltip(int itemId) {
        BattleUnit unit6 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];

        detailLines = null;
        for (int rr = 0; rr < unit6.talents.length; rr++) {
            Talent t11 = unit6.talents[rr];
            if (t11.itemId != itemId) {
                continue;
            }

            Talent t12 = t11;
            BattleUnit unit7 = unit6;
            Vector v6 = new Vector();

            // The expression talentActive[bonusValues[type]] is the talent's current level for
            // this unit type; every level check in this class uses the same lookup.
            String title2 = new StringBuffer().append(t12.displayName).append(" ").append(Talent.getTierName(unit7.talentActive[t12.bonusValues[unit7.type]])).append(" ").append(describeEffect(unit7, t12, false)).toString();
            v6.addElement(title2);

            if (unit7.talentActive[t12.bonusValues[unit7.type]] == t12.effectCount) {
                v6.addElement("\u5df2\u7ecf\u5347\u81f3\u6700\u9ad8\u7ea7");
            } else if (unit7.talentActive[t12.bonusValues[unit7.type]] == 0 && t12.requiredLevel != 99) {
                if (unit7.talentActive[t12.bonusValues[unit7.type]] == 0 && t12.requiredLevel != 99) {
                    // requiredLevel is passed as an id to Talent.findById; the found talent's
                    // display name is shown, and this talent's rarity is shown as the tier it must
                    // reach.
                    Talent need = Talent.findById(t12.requiredLevel, unit7);
                    String msg2 = new StringBuffer().append("\u9700").append(need.displayName).append("\u4fee\u70bc").append(Talent.getTierName(t12.rarity)).toString();
                    v6.addElement(msg2);
                }
            } else {
                v6.addElement("\u4e0b\u7ea7\u6548\u679c");
                String line2 = new StringBuffer().append(Talent.getTierName(unit7.talentActive[t12.bonusValues[unit7.type]] + 1)).append(" ").append(describeEffect(unit7, t12, true)).toString();
                v6.addElement(line2);
            }

            String[] arr2 = new String[v6.size()];
            v6.copyInto(arr2);
            // The wrap width is characters per line: 150 pixels divided by the glyph width. With a
            // charWidth of 12 that gives 12 characters.
            detailLines = SpriteRenderer.wrapLines(arr2, 150 / GameCanvas2.charWidth);
            return;
        }
    }

    /**
     * Returns the effect text for the current level, or for the next level when nextTier is true.
     * The text is empty when the current level is 0 and nextTier is false, and also for categories
     * the switch does not list.
     */
    private static String describeEffect(BattleUnit u, Talent t, boolean nextTier) {
        String desc6 = "";

        if (!nextTier) {
            if (u.talentActive[t.bonusValues[u.type]] == 0) {
                return desc6;
            }
        }

        // Example: a level-2 talent gives lvlDesc 2, or 3 when nextTier previews the next level.
        int lvlDesc = u.talentActive[t.bonusValues[u.type]] + (nextTier ? 1 : 0);

        switch (t.category) {
            case 7:
                // Stat categories 7 to 12 show the gain of this level over the previous one. With
                // effect values 5 at level 1 and 12 at level 2, level 2 shows 7, and level 1 shows
                // its full value because the subtraction uses 0.
                desc6 = new StringBuffer().append("\u589e\u52a0\u653b\u51fb").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).append("%").toString();
                break;
            case 8:
                desc6 = new StringBuffer().append("\u589e\u52a0\u9632\u5fa1").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).toString();
                break;
            case 9:
                desc6 = new StringBuffer().append("\u589e\u52a0\u751f\u547d\u4e0a\u9650").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).toString();
                break;
            case 10:
                desc6 = new StringBuffer().append("\u589e\u52a0\u7cbe\u6c14\u4e0a\u9650").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).toString();
                break;
            case 11:
                desc6 = new StringBuffer().append("\u589e\u52a0\u66b4\u51fb").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).toString();
                break;
            case 12:
                desc6 = new StringBuffer().append("\u589e\u52a0\u8eb2\u95ea").append(t.getEffectValue(lvlDesc) - (lvlDesc > 1 ? t.getEffectValue(lvlDesc - 1) : (short) 0)).toString();
                break;
            // Category 15 describes a skill: t.quality indexes GameWorld.skills, and the effect
            // type of the level chooses the target text.
            case 15: {
                Skill sk6 = GameWorld.skills[t.quality];

                String targetText6;
                byte et6 = t.getEffectType(lvlDesc);
                switch (et6) {
                    // Effect types 1, 4 and 8 share one target text. Types 5 and 6 have their own
                    // texts, and every other type falls to the default text.
                    case 0:
                        targetText6 = "\u81ea\u8eab";
                        break;
                    case 1:
                    case 4:
                    case 8:
                        targetText6 = "\u5355\u4f53";
                        break;
                    case 5:
                        targetText6 = "\u53cc\u4f53";
                        break;
                    case 6:
                        targetText6 = "\u4e09\u4f53";
                        break;
                    default:
                        targetText6 = "\u7fa4\u4f53";
                        break;
                }

                // Unlike categories 7 to 12, this is the absolute value for the level, not the
                // difference from the previous level.
                short val6 = t.getEffectValue((nextTier ? 1 : 0) + u.talentActive[t.bonusValues[u.type]]);

                // Spirit values 0, 1 and 3 give a restore text when the skill has speed or
                // hitPoints. Spirit 8 gives its own text. Every other spirit value gives a damage
                // text. With speed and hitPoints both zero, every spirit except 8 uses skillSlot 2
                // or 3 for a raise or lower text, and any other slot falls back to the talent's
                // own description.
                switch (sk6.spirit) {
                    case 0:
                    case 1:
                    case 3:
                        if (sk6.speed == 0 && sk6.hitPoints == 0) {
                            switch (sk6.skillSlot) {
                                case 2:
                                    desc6 = new StringBuffer().append(targetText6).append("\u4f24\u5bb3\u589e\u52a0").append(val6).append("%").toString();
                                    break;
                                case 3:
                                    desc6 = new StringBuffer().append(targetText6).append("\u4f24\u5bb3\u964d\u4f4e").append(val6).append("%").toString();
                                    break;
                                default:
                                    desc6 = t.description;
                                    break;
                            }
                        } else {
                            desc6 = new StringBuffer().append(targetText6).append("\u6062\u590d\u8840").append(val6).append("%").toString();
                        }
                        break;
                    case 8:
                        desc6 = new StringBuffer().append(targetText6).append("\u590d\u6d3b\u5e76\u6062\u590d").append(val6).append("%\u8840\u7cbe").toString();
                        break;
                    default:
                        if (sk6.speed == 0 && sk6.hitPoints == 0) {
                            switch (sk6.skillSlot) {
                                case 2:
                                    desc6 = new StringBuffer().append(targetText6).append("\u4f24\u5bb3\u589e\u52a0").append(val6).append("%").toString();
                                    break;
                                case 3:
                                    desc6 = new StringBuffer().append(targetText6).append("\u4f24\u5bb3\u964d\u4f4e").append(val6).append("%").toString();
                                    break;
                                default:
                                    desc6 = t.description;
                                    break;
                            }
                        } else {
                            desc6 = new StringBuffer().append(targetText6).append(val6).append("%\u4f24\u5bb3").toString();
                        }
                        break;
                }
                break;
            }
        }

        return desc6;
    }

    /**
     * Builds the tooltip for the active effect under itemCursor. It matches a talent by display
     * name, not by id, and passes it to describeItem. With no match, two named effects show their
     * own description wrapped at 120 pixels; anything else gets an empty array.
     */
    private static void showSelectedTooltip() {
        BattleUnit unit7 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
        Skill sk7 = unit7.activeEffects[itemCursor];

        for (int rr = 0; rr < unit7.talents.length; rr++) {
            Talent t13 = unit7.talents[rr];
            if (t13.displayName.equals(sk7.nameText) == true) {
                detailLines = SpriteRenderer.wrapLines(describeItem(unit7, t13), 150 / GameCanvas2.charWidth);
                return;
            }
        }

        if (sk7.nameText.equals("\u8ff7\u8e2a\u6b65\u6cd5") == true || sk7.nameText.equals("\u5929\u7f57\u5730\u7f51") == true) {
            detailLines = SpriteRenderer.wrapLines(new String[]{sk7.descriptionText}, 120 / GameCanvas2.charWidth);
        } else {
            detailLines = new String[0];
        }
    }

    /**
     * Key handler for screen 42's entry point. -22 returns to screen 3 and resets the slot. -21
     * and -5 open screen 42 with the cursor on effect 0. -4 and -3 cycle heroes with wrap-around.
     */
    static void handleCategoryKey(int keyCode) {
        int size = GameWorld.partyIds.length;

        switch (keyCode) {
            case -22:
                currentSlot = 0;
                GameCanvas2.changeScreen((byte) 3);
                break;
            case -21:
            case -5:
                // itemCursor must be reset before showSelectedTooltip, which indexes activeEffects
                // with it.
                itemCursor = 0;
                GameCanvas2.changeScreen((byte) 42);
                showSelectedTooltip();
                break;
            case -4:
                // Example: with 3 party members, slot 2 wraps to 0, and on -3 slot 0 wraps to 2.
                currentSlot = (currentSlot == size - 1) ? 0 : (currentSlot + 1);
                break;
            case -3:
                currentSlot = (currentSlot == 0) ? (size - 1) : (currentSlot - 1);
                break;
        }
    }

    /**
     * Queues the whole talent panel for the current hero at layer 10500. It draws the slot grid,
     * connector decoration chosen by the hero id in partyIds, the 20 talent cells with locked or
     * unlocked frames, and the level pips and magnitude for the cell under itemCursor. On screen
     * 45 it also draws the tooltip text at layer 10600, and on screens 43 and 45 a blinking cell
     * cursor on top.
     */
    public static void paintSkillPanel() {
        int bx8 = Layout.offsetX + originX;
        int by8 = Layout.offsetY + originY;
        BattleUnit unit8 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];

        drawPanel(bx8, by8, 10500, 2);

        int topBarY = 28;
        drawSlotGrid(bx8, by8 + topBarY, currentSlot);

        int localX = bx8;
        // The talent grid starts 76 pixels below the panel top; the cell cursor below uses the
        // same offset as 48 + 29 - 1.
        int localY = (by8 + 76);
        BattleUnit who = unit8;
        int dsbLocalX = localX;
        int dsbLocalY = localY;

        int heightDsb = 5;
        int SPRITE_ID = 9;

        // decoration
        if (GameWorld.partyIds[currentSlot] == 0) {
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24, dsbLocalY + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29, dsbLocalY + 23, 5, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 23 + 3, 10, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 23 + 3, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 14 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 7 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 0 + 5, 16, 0, 9, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 0 + 5, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58, dsbLocalY + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64, dsbLocalY + 26 - 22, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58, dsbLocalY + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64, dsbLocalY + 26, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58 + 30, dsbLocalY + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64 + 30, dsbLocalY + 26, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58 + 30 + 30, dsbLocalY + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64 + 30 + 30, dsbLocalY + 26, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
        } else if (GameWorld.partyIds[currentSlot] == 1) {
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24, dsbLocalY + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29, dsbLocalY + 23, 5, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 23 + 3, 10, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 23 + 3, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 14 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 7 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 0 + 5, 16, 0, 9, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 0 + 5, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58, dsbLocalY + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64, dsbLocalY + 26 - 22, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58 + 30, dsbLocalY + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64 + 30, dsbLocalY + 26 - 22, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
        } else {
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24, dsbLocalY + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29, dsbLocalY + 23, 5, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 23 + 3, 10, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 23 + 3, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 14 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 7 + 5, 26, 0, 4, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 24 + 6, dsbLocalY + 0 + 5, 16, 0, 9, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 29 + 6, dsbLocalY + 0 + 5, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58 + 30, dsbLocalY + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64 + 30, dsbLocalY + 26 - 22, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 58, dsbLocalY + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageRegion(SPRITE_ID, 78, dsbLocalX + 64, dsbLocalY + 26 - 22, 0, 0, 5, (heightDsb + 2), (byte) 0, (byte) 0, 10500);
        }

        // Talent area
        drawInfoBox(localX + 5, localY + 80, 167, 40, 10500);
        SpriteRenderer.queueImageSized(SPRITE_ID, 46, localX + 80, localY - 24, (byte) 0, (byte) 0, 10500);

        // Each talent is placed by itemId: column itemId % 5 at 30 pixels apart and row itemId / 5
        // at 20 pixels apart. Example: itemId 7 lands at column 2, row 1, which is localX + 67,
        // localY + 17 for the cell background.
        for (int j2 = 0; j2 < who.talents.length; j2++) {
            Talent t15 = who.talents[j2];
            // Talents with requiredLevel 99 are always drawn unlocked.
            if (t15.requiredLevel == 99) {
                cellStates[t15.stackLimit][0] = 0;
            } else {
                boolean isActive2 = who.talentActive[t15.bonusValues[who.type]] > 0;
                Talent mat2 = Talent.findById(t15.requiredLevel, who);
                // A cell is usable when it is already learned, or when the prerequisite talent has
                // reached this talent's rarity and the hero's rank meets getEffectParam for the
                // next level. Example: rarity 2, prerequisite level 3, rank 10 and param 8 unlock
                // it.
                boolean isMaterialUnlocked2 = (t15.rarity <= who.talentActive[mat2.bonusValues[who.type]]) && (who.rank >= t15.getEffectParam(who.talentActive[t15.bonusValues[who.type]] + 1));

                if (isActive2 || isMaterialUnlocked2) {
                    cellStates[t15.stackLimit][0] = 0;
                } else {
                    cellStates[t15.stackLimit][0] = (byte) 16;
                }
            }

            SpriteRenderer.queueImageRegion(SPRITE_ID, 25, localX + 7 + t15.itemId % 5 * 30, localY - 3 + t15.itemId / 5 * 20, 22, 0, 22, 22, (byte) 0, (byte) 0, 10500);
            SpriteRenderer.queueImageFrame(SPRITE_ID, 44, localX + 10 + t15.itemId % 5 * 30, localY + t15.itemId / 5 * 20, cellStates[t15.stackLimit], (byte) 0, (byte) 0, 10500);

            // Only the cell under the cursor gets level pips. Each empty pip is 11 pixels tall,
            // stacked downward, and the filled overlay is level * 11 pixels tall, so level 2 of 3
            // fills 22 of 33 pixels.
            if (t15.itemId == itemCursor) {
                for (int k2 = 0; k2 < t15.effectCount; k2++) {
                    SpriteRenderer.queueImageRegion(SPRITE_ID, 79, localX + 156, localY + k2 * 11, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                    SpriteRenderer.queueImageRegion(SPRITE_ID, 79, localX + 156, localY, 0, 11, 11, who.talentActive[t15.bonusValues[who.type]] * 11, (byte) 0, (byte) 0, 10500);
                    SpriteRenderer.queueImageSized(SPRITE_ID, 7, localX + 80 + 2, localY - 24 + 3, (byte) 0, (byte) 0, 10500);
                    // Shows the magnitude for the next level (current level + 1) beside the icon
                    // above the grid.
                    SpriteRenderer.queueDigits(t15.getEffectMagnitude(who.talentActive[t15.bonusValues[who.type]] + 1), SPRITE_ID, 10, localX + 80 + 2 + 44 + 4, localY - 24 + 5, 10, 1, (byte) 0, 10500);
                }
            }
        }

        switch (GameCanvas2.screenId) {
            case 45:
                drawScrollingList(detailLines, localX + 14, localY + 80, 145, 35, 14326099, 10600);
                break;
            default:
                break;
        }

        drawTitleBar(bx8 + 51, by8 + 199, 10600);
        drawPageArrows(-1, -1);

        // selected cell highlight
        if (GameCanvas2.screenId == 45 || GameCanvas2.screenId == 43) {
            int x8 = bx8 + 7 + (itemCursor % 5) * 30 - 1;
            int y8 = by8 + 48 + 29 + (itemCursor % 20) / 5 * 20 - 4;
            int borderCol2 = 10700;
            final int SPRITE_MINI_CURSOR = 26;

            int spriteY = y8;
            int spriteX = x8;
            byte[][] frames = {
                    {0, 0, 7, 20},
                    {7, 0, 7, 20}
            };
            // frameCounter % 6 picks the pattern: ticks 0 and 1 draw frame 0, ticks 2 and 3 draw
            // both frames, and ticks 4 and 5 draw frame 1. Each frame is drawn twice, 13 pixels
            // apart, with the second copy using 1 as the final byte flag.
            int animTick2 = GMIDlet.frameCounter;
            int[][] anim = {{0}, {0}, {0, 1}, {0, 1}, {1}, {1}};
            int pick3 = animTick2 % anim.length;
            for (int i3c = 0; i3c < anim[pick3].length; i3c++) {
                SpriteRenderer.queueImageFrame(SPRITE_ID, SPRITE_MINI_CURSOR, spriteX + 2, spriteY + 1, frames[anim[pick3][i3c]], (byte) 0, (byte) 0, borderCol2);
                SpriteRenderer.queueImageFrame(SPRITE_ID, SPRITE_MINI_CURSOR, spriteX + 2 + 13, spriteY + 1, frames[anim[pick3][i3c]], (byte) 0, (byte) 1, borderCol2);
            }
        }
    }

    /**
     * Entry-screen key handler that opens screen 45. It builds the tooltip for cell 5 before
     * changing screen, so detailLines is ready when that screen first paints.
     */
    static void handleDetailKey(int keyCode) {
        int size = GameWorld.partyIds.length;

        switch (keyCode) {
            case -22:
                currentSlot = 0;
                GameCanvas2.changeScreen((byte) 3);
                break;
            case -21:
            case -5:
                itemCursor = 5;
                showSkillTooltip(5);
                GameCanvas2.changeScreen((byte) 45);
                break;
            case -4:
                currentSlot = (currentSlot == size - 1) ? 0 : (currentSlot + 1);
                break;
            case -3:
                currentSlot = (currentSlot == 0) ? (size - 1) : (currentSlot - 1);
                break;
        }
    }

    /**
     * Key handler for the talent grid. The back keys leave to screen 40 unless GameWorld.mapDirty
     * is set, in which case a dialog is shown. The confirm keys try to learn the cell under the
     * cursor. The arrow keys move the cursor with wrap-around and refresh the tooltip each time.
     */
    static void handleSkillAction(int keyCode) {
        int cols = 5;
        BattleUnit unit25 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];

        switch (keyCode) {
            case -22:
            case -11:
                if (GameWorld.mapDirty) {
                    String[] l78 = {"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"};
                    GameCanvas2.setDialogLines(l78);
                } else {
                    itemCursor = 0;
                    GameCanvas2.changeScreen((byte) 40);
                }
                break;
            case -21:
            case -5:
                // Ids 0..19 are scanned with findById. Only the talent whose itemId equals the
                // cursor is tested, and each failed condition shows a dialog and returns.
                for (int id31 = 0; id31 < 20; id31++) {
                    Talent found2 = Talent.findById(id31, unit25);
                    if (found2 != null) {
                        for (int k31 = 0; k31 < unit25.talents.length; k31++) {
                            if (itemCursor == found2.itemId) {
                                // While mapDirty is set, only the talent whose name equals the
                                // fixed string may proceed, and it skips the level and
                                // prerequisite checks.
                                if (GameWorld.mapDirty && found2.displayName.equals("\u5de7\u53d6\u8c6a\u593a")) {
                                    SpriteRenderer.setFadeActive(true);
                                    GameCanvas2.changeScreen((byte) 43);
                                    return;
                                } else if (GameWorld.mapDirty) {
                                    String[] l78c = {"\u8bf7\u9009\u62e9\u6280\u80fd#B\u5de7\u53d6\u8c6a\u593a#A\u8fdb\u884c\u5b66\u4e60\u3002"};
                                    GameCanvas2.setDialogLines(l78c);
                                    return;
                                } else if (unit25.talentActive[found2.bonusValues[unit25.type]] >= found2.effectCount) {
                                    String[] l78d = {new StringBuffer().append(found2.displayName).append("\u5df2\u5230\u6700\u9ad8\u7ea7").toString()};
                                    GameCanvas2.setDialogLines(l78d);
                                    return;
                                } else if (found2.requiredLevel != 99 && found2.rarity > unit25.talentActive[Talent.findById(found2.requiredLevel, unit25).bonusValues[unit25.type]]) {
                                    Talent lv21 = Talent.findById(found2.requiredLevel, unit25);
                                    String[] l78e = {new StringBuffer().append("\u9700").append(lv21.displayName).append("\u4fee\u70bc").append(Talent.getTierName(found2.rarity)).toString()};
                                    GameCanvas2.setDialogLines(l78e);
                                    return;
                                } else {
                                    // Starting the fade before screen 43 lets paintTabs show its
                                    // choice popup once the fade transition finishes.
                                    SpriteRenderer.setFadeActive(true);
                                    GameCanvas2.changeScreen((byte) 43);
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            case -4:
                // Right and left step through all 20 cells in reading order, wrapping from 19 to 0
                // and from 0 to 19.
                itemCursor = (itemCursor == 19) ? 0 : (itemCursor + 1);
                showSkillTooltip(itemCursor);
                break;
            case -3:
                itemCursor = (itemCursor == 0) ? 19 : (itemCursor - 1);
                showSkillTooltip(itemCursor);
                break;
            case -2:
                // Down moves one row of 5. From the last row it wraps to the same column in the
                // top row: 17 goes to 2, while 7 goes to 12.
                itemCursor = 19 - itemCursor < cols ? itemCursor % cols : itemCursor + cols;
                showSkillTooltip(itemCursor);
                break;
            case -1:
                // Up from the top row jumps to the same column in the bottom row: 2 goes to 17,
                // while 12 goes to 7.
                itemCursor = itemCursor < cols ? itemCursor + 15 : itemCursor - cols;
                showSkillTooltip(itemCursor);
                break;
        }
    }

    /**
     * Draws the two-row choice popup after its fade transition reports done. Rows are 20 pixels
     * apart. The selected row gets a framed box and a 14-pixel-tall label taken from source row
     * gateState * 14 + 26, and the other row uses a 13-pixel label from source row j * 13.
     */
    static void paintTabs() {
        int bx28 = Layout.offsetX + 80;
        int by28 = Layout.offsetY + 138;
        boolean done2 = SpriteRenderer.drawFadeTransition(bx28, by28, 80, 44, 0, 10995554, 3, (byte) 0, 10600);
        if (!done2) {
            return;
        }
        for (int j29 = 0; j29 < 2; j29++) {
            if (gateState == j29) {
                SpriteRenderer.queueFramedBox(9, 33, bx28 + 2, by28 + 2 + gateState * 20, 76, 18, true, 10600);
                SpriteRenderer.queueImageRegion(9, 69, bx28 + 40, by28 + 11 + gateState * 20, 0, gateState * 14 + 26, 56, 14, (byte) 4, (byte) 0, 10600);
            } else {
                SpriteRenderer.queueImageRegion(9, 69, bx28 + 40, by28 + 12 + j29 * 20, 0, j29 * 13, 56, 13, (byte) 4, (byte) 0, 10600);
            }
        }
    }

    /**
     * Key handler for the gateState popup. Back clears the fade and returns by slide to
     * previousScreenId. Up and down toggle gateState. Confirm builds the detail view for the item
     * chosen on the previous screen.
     */
    static void handleActionKey(int keyCode) {
        switch (keyCode) {
            case -22:
                SpriteRenderer.setFadeActive(false);
                GameCanvas2.setSlideTiming(GameCanvas2.previousScreenId);
                break;
            case -21:
            case -5:
                SpriteRenderer.setFadeActive(true);
                switch (GameCanvas2.previousScreenId) {
                    // From screen 79 the item comes from altTileData[menuState]. gateState 1
                    // builds the upgrade detail, other values the plain detail, and both open
                    // screen 78.
                    case 79:
                        boolean f29 = false;
                        short[] ids30 = f29 ? itemIds : altTileData;
                        int idxA = f29 ? itemCursor : menuState;

                        short[] entry31 = (short[]) itemList.elementAt(ids30[idxA]);
                        EquipStats eq31 = GameWorld.equipments[GameWorld.itemIndex(entry31[1])];
                        if (f29) {
                            buildEquipDetail(eq31);
                            GameCanvas2.changeScreen((byte) 77);
                        } else if (gateState != 1) {
                            buildEquipDetail(eq31);
                            GameCanvas2.changeScreen((byte) 78);
                        } else {
                            buildUpgradeDetail(eq31);
                            GameCanvas2.changeScreen((byte) 78);
                        }
                        break;
                    case 38:
                        // From screen 38 the item is the hero's equipped item in selectedSlot.
                        // Quality 17 items open screen 76, with the upgrade detail when gateState
                        // is 1. All other items get the plain detail on screen 75.
                        BattleUnit unit30 = GameWorld.heroes[GameWorld.partyIds[currentSlot]];
                        EquipStats eq30 = GameWorld.equipments[unit30.equipment[selectedSlot][0]];
                        if (eq30.quality == 17 && gateState == 1) {
                            buildUpgradeDetail(eq30);
                            GameCanvas2.changeScreen((byte) 76);
                            break;
                        } else {
                            buildEquipDetail(eq30);
                            if (eq30.quality == 17) {
                                GameCanvas2.changeScreen((byte) 76);
                                break;
                            }
                            GameCanvas2.changeScreen((byte) 75);
                            break;
                        }
                    case 63:
                        // From screen 63 the item comes from itemIds[itemCursor], gets the plain
                        // detail and opens screen 77.
                        boolean isEquipInv30 = true;
                        short[] ids31 = isEquipInv30 ? itemIds : altTileData;
                        int idxB = isEquipInv30 ? itemCursor : menuState;

                        short[] entry32 = (short[]) itemList.elementAt(ids31[idxB]);
                        EquipStats eq32 = GameWorld.equipments[GameWorld.itemIndex(entry32[1])];
                        if (isEquipInv30) {
                            buildEquipDetail(eq32);
                            GameCanvas2.changeScreen((byte) 77);
                        } else if (gateState == 1) {
                            buildUpgradeDetail(eq32);
                            GameCanvas2.changeScreen((byte) 78);
                        } else {
                            buildEquipDetail(eq32);
                            GameCanvas2.changeScreen((byte) 78);
                        }
                        break;
                }
                break;
            case -2:
            case -1:
                gateState = (gateState == 0) ? 1 : 0;
                break;
        }
    }

    /**
     * Same two-row popup as paintTabs, but anchored at originX and originY, with rows 19 pixels
     * apart, highlighted by selectedOption and drawn at layer 11000.
     */
    static void paintOptions() {
        int bx31 = Layout.offsetX + originX;
        int by31 = Layout.offsetY + originY;
        boolean done3 = SpriteRenderer.drawFadeTransition(bx31 + 50, by31 + 81, 79, 44, 0, 10995554, 3, (byte) 0, 11000);
        if (!done3) {
            return;
        }
        for (int j33 = 0; j33 < 2; j33++) {
            if (selectedOption == j33) {
                SpriteRenderer.queueFramedBox(9, 33, bx31 + 52, by31 + 85 + selectedOption * 19, 78, 18, true, 11000);
                SpriteRenderer.queueImageRegion(9, 69, bx31 + 60, by31 + 87 + selectedOption * 19, 0, selectedOption * 14 + 26, 56, 14, (byte) 0, (byte) 0, 11000);
            } else {
                SpriteRenderer.queueImageRegion(9, 69, bx31 + 61, by31 + 64 + 23 + j33 * 19, 0, j33 * 13, 56, 13, (byte) 0, (byte) 0, 11000);
            }
        }
    }
}
