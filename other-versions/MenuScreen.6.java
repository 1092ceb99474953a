/*
 * Builds the text and graphics for a party member's talent panel and its detail lines, and handles
 * the keys that switch between party members or leave the screen. The key handlers set anchorX,
 * the party slot being viewed, and selectedIndex, the talent slot under the cursor. The describe
 * methods read equipment, talent and skill definitions from GameState and Tables and store wrapped
 * text lines in detailLines. drawPanel reads all of this state every frame and draws detailLines
 * only while the scene state is 45. Because detailLines is replaced wholesale by each describe
 * call, whichever describe method ran last decides what the detail box shows.
 */
import java.util.Vector;

public final class MenuScreen {

    /**
     * Base offsets added to Screen.viewX and Screen.viewY in drawPanel to place the panel's
     * top-left corner.
     */
    private static int offsetX = 85;
    private static int offsetY = 41;
    private static int menuIndex = 0;
    private static int defaultState = 1;

    private static byte[][] tileData;
    private static String[] labelTexts;

    /**
     * Index into GameState.partyIndexes for the member being shown. It wraps at both ends in the
     * key handlers and is reset to 0 when the screen is left.
     */
    static int anchorX;
    /**
     * Talent slot under the cursor. drawPanel turns it into a grid position of five columns per
     * row.
     */
    static int selectedIndex;

    /**
     * Per-icon source rectangles passed to Renderer.drawClip, indexed by Talent.iconIndex.
     * drawPanel rewrites element 0 of each one every frame to choose the normal or greyed icon.
     */
    private static byte[][] itemSpriteRects;
    /**
     * Lines shown in the detail box. It may be null after showSkillDetail finds no talent in the
     * requested slot, and it is empty when describeItem or describeSelected has nothing to show.
     */
    private static String[] detailLines;
    private static int scrollOffset;
    private static int cursorIndex;

    /**
     * Vector of short[] cell definitions. cellsB holds indexes into it, so describeItem reads
     * cellList.elementAt(cellsB[i]).
     */
    static Vector cellList;

    static short[] cellsB;

    private static int itemPosition;

    private static int lineIndex;

    /**
     * Builds the name, spirit-power and description lines for the equipment in list position i.
     * The position goes through cellsB to a cellList entry, and that entry's second short is
     * unpacked into an index into GameState.equipDefs.
     */
    static void describeItem(int i) {
        // Any position at or past the end of cellsB clears the detail box instead of failing. With
        // three entries, i = 3 gives an empty array.
        if (i >= cellsB.length) {
            detailLines = new String[0];
            return;
        }
        short[] cellDef = (short[]) cellList.elementAt((int) cellsB[i]);
        HeroTemplate equipDef = null;
        short equipIndex = GameState.unpackIndex(cellDef[1]);
        equipDef = GameState.equipDefs[(int) equipIndex];
        Vector infoLines = new Vector();
        infoLines.addElement(((NamedObject) equipDef).title);
        infoLines.addElement(new StringBuffer().append("仙力：").append(equipDef.spiritPower).toString());
        // The description text is found at textIndex plus refineLevel, so each refine level has
        // its own entry. For example, textIndex 40 and refineLevel 2 read Tables.texts[42] when
        // more than 42 texts exist; otherwise a fixed placeholder line is used.
        if (equipDef.textIndex + equipDef.refineLevel < Tables.texts.length) {
            infoLines.addElement(new StringBuffer().append(((NamedObject) equipDef).title).append("|").append(Tables.texts[equipDef.textIndex + equipDef.refineLevel].text).toString());
        } else {
            infoLines.addElement("神器描述");
        }
        detailLines = new String[infoLines.size()];
        infoLines.copyInto(detailLines);
    }

    /**
     * Builds upgrade details for one equipment definition. Kind 17 shows its current description,
     * an arrow, and the description for the next refine level, split into 8-character lines. Any
     * other kind lists the stat changes against the definition at baseId. Both branches end with
     * the price line.
     */
    private static void describeLink(HeroTemplate equipDef) {
        Vector list = new Vector();
        String[] lines;
        if (equipDef.kind == 17) {
            list.addElement(((NamedObject) equipDef).title);
            lines = GameCanvas.splitText(Tables.texts[equipDef.textIndex + equipDef.refineLevel].text, 8);
            for (int i = 0; i < lines.length; i++) {
                list.addElement(lines[i]);
            }
            list.addElement("↓");
            list.addElement(((NamedObject) equipDef).title);
            lines = GameCanvas.splitText(Tables.texts[equipDef.textIndex + equipDef.refineLevel + 1].text, 8);
            for (int i = 0; i < lines.length; i++) {
                list.addElement(lines[i]);
            }
            list.addElement(new StringBuffer().append("需要金钱：").append(equipDef.price).toString());
        } else {
            HeroTemplate direct = GameState.equipDefs[equipDef.baseId];
            compareEquipment(equipDef, direct);
            // statDiff returns one value per stat, and the loop stops one short of the array's
            // end. Only stats with a nonzero difference get a line, with an explicit sign and the
            // absolute value, so a difference of -3 prints as "-3" after the stat name.
            int[] params = HeroTemplate.statDiff(direct, equipDef);
            for (int i = 0; i < params.length - 1; ++i) {
                if (params[i] != 0) {
                    list.addElement(new StringBuffer().append(HeroTemplate.statName(i)).append(params[i] > 0 ? "+" : "-").append(Math.abs(params[i])).toString());
                }
            }
            list.addElement(new StringBuffer().append("需要金钱：").append(equipDef.price).toString());
        }
        detailLines = new String[list.size()];
        list.copyInto(detailLines);
    }

    /**
     * Like the kind-17 branch of describeLink, but the text after the arrow is taken two entries
     * past the current one, at textIndex + refineLevel + 2. That entry must exist in Tables.texts.
     */
    private static void describeNext(HeroTemplate equipDef) {
        Vector list = new Vector();
        list.addElement(((NamedObject) equipDef).title);
        String[] desc = GameCanvas.splitText(Tables.texts[equipDef.textIndex + equipDef.refineLevel].text, 8);

        for (int i1 = 0; i1 < desc.length; ++i1) {
            list.addElement(desc[i1]);
        }

        list.addElement("↓");
        list.addElement(((NamedObject) equipDef).title);
        desc = GameCanvas.splitText(Tables.texts[equipDef.textIndex + equipDef.refineLevel + 2].text, 8);

        for (int i1 = 0; i1 < desc.length; ++i1) {
            list.addElement(desc[i1]);
        }

        detailLines = new String[list.size()];
        list.copyInto(detailLines);
    }

    /**
     * Fills detailLines for the talent of the viewed hero whose slot equals selIndex. It shows the
     * current level and effect, then one of: a max-level notice, the next level's effect, or the
     * prerequisite talent and level still needed. The lines are wrapped to 150 / charWidth
     * characters, so a charWidth of 12 gives 12 characters per line.
     */
    static void showSkillDetail(int selIndex) {
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        int k;

        // Cleared first so that when no talent occupies the slot the box is left null, not showing
        // the previous talent.
        detailLines = null;

        for (k = 0; k < hero.talents.length; ++k) {
            Talent talent;

            if ((talent = hero.talents[k]).slot == selIndex) {
                Vector list = new Vector();
                list.addElement(new StringBuffer().append(talent.name).append(" ").append(Talent.levelLabel(hero.talentActive[talent.levelIndex[hero.side]])).append(" ").append(formatEffect(hero, talent, false)).toString());
                if (hero.talentActive[talent.levelIndex[hero.side]] == talent.maxLevel) {
                    list.addElement("已经升至最高级");
                } else if (hero.talentActive[talent.levelIndex[hero.side]] != 0 || talent.prerequisite == 99) {
                    list.addElement("下级效果");
                    list.addElement(new StringBuffer().append(Talent.levelLabel(hero.talentActive[talent.levelIndex[hero.side]] + 1)).append(" ").append(formatEffect(hero, talent, true)).toString());
                } else if (hero.talentActive[talent.levelIndex[hero.side]] == 0 && talent.prerequisite != 99) {
                    Talent upgrade = Talent.find(talent.prerequisite, hero);
                    list.addElement(new StringBuffer().append("需").append(upgrade.name).append("修炼").append(Talent.levelLabel(talent.prerequisiteLevel)).toString());
                }

                String[] desc = new String[list.size()];
                list.copyInto(desc);
                detailLines = Renderer.wrapLines(desc, 150 / GameCanvas.charWidth);
                // Slots are assumed unique, so the first match ends the search.
                break;
            }
        }

    }

    /**
     * Returns the effect text for a talent at the hero's current level, or at the next level when
     * param is true. An unlearned talent with param false returns the empty string. Effect types 7
     * to 12 show a stat increase; type 15 describes the linked skill; every other type returns the
     * empty string.
     */
    private static String formatEffect(Hero hero, Talent talent, boolean param) {
        Talent talent1 = talent;
        Hero hero1 = hero;
        boolean isActive = param;
        String effectValue = "";
        // an unlearned talent has no current effect, only a next-level one
        if (isActive || hero1.talentActive[talent1.levelIndex[hero1.side]] != 0) {
            boolean flag1 = isActive;
            Talent talent2 = talent;
            Hero hero2 = hero;
            // Level being described: the hero's learned level for this talent, plus one when
            // previewing.
            int level = hero2.talentActive[talent2.levelIndex[hero2.side]] + (flag1 ? 1 : 0);

            switch (talent1.effectType) {
                // Types 7 to 12 show only the gain over the previous level, not the running total.
                // If effectValue returns 5, 10 and 15 for levels 1 to 3, level 3 shows 15 - 10 =
                // 5, while level 1 shows its full value because level 0 counts as 0.
                case 7 -> effectValue = new StringBuffer()
                        .append("增加攻击")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0))
                        .append("%").toString();
                case 8 -> effectValue = new StringBuffer()
                        .append("增加防御")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0)).toString();
                case 9 -> effectValue = new StringBuffer()
                        .append("增加生命上限")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0)).toString();
                case 10 -> effectValue = new StringBuffer()
                        .append("增加精气上限")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0)).toString();
                case 11 -> effectValue = new StringBuffer()
                        .append("增加暴击")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0)).toString();
                case 12 -> effectValue = new StringBuffer()
                        .append("增加躲闪")
                        .append(talent1.effectValue(level) - (level > 1 ? talent1.effectValue(level - 1) : 0)).toString();
                case 15 -> {
                    Skill skill = GameState.skillDefs[talent1.skillId];
                    // The target type picks the wording for self, two targets, three targets, or
                    // single target (types 1, 4 and 8). Any other value is worded as a group.
                    byte pos = talent1.targetType(level);
                    String prefix;
                    switch (pos) {
                        case 0 -> prefix = "自身";
                        case 5 -> prefix = "双体";
                        case 6 -> prefix = "三体";
                        case 1, 4, 8 -> prefix = "单体";
                        default -> prefix = "群体";
                    }
                    boolean flag = isActive;
                    Talent talent4 = talent;
                    Hero hero4 = hero;
                    // Unlike types 7 to 12, the skill-linked text uses the full value for the
                    // level rather than the gain over the previous level.
                    int value = talent4.effectValue((flag ? 1 : 0) + hero4.talentActive[talent4.levelIndex[hero4.side]]);

                    switch (skill.type) {
                        case 0, 1, 3 -> {
                            // A skill with neither HP nor MP effect is described by its buff kind;
                            // kinds 2 and 3 read as a damage increase or a decrease. An HP or MP
                            // skill of type 0, 1 or 3 reads as restoring a percentage of HP.
                            if (skill.hpEffect == 0 && skill.mpEffect == 0) {
                                switch (skill.buffKind) {
                                    case 2 -> effectValue = new StringBuffer()
                                            .append(prefix)
                                            .append("伤害增加")
                                            .append(value)
                                            .append("%").toString();
                                    case 3 -> effectValue = new StringBuffer()
                                            .append(prefix)
                                            .append("伤害降低")
                                            .append(value)
                                            .append("%").toString();
                                    // For any other buff kind, the talent's own description text
                                    // is used in place of a computed value.
                                    default -> effectValue = talent.description;

                                }
                            } else {
                                effectValue = new StringBuffer()
                                        .append(prefix)
                                        .append("恢复血")
                                        .append(value)
                                        .append("%")
                                        .toString();
                            }
                        }
                        // Type 8 reads as a revive that restores a percentage of both HP and MP.
                        case 8 -> effectValue = new StringBuffer()
                                .append(prefix)
                                .append("复活并恢复")
                                .append(value)
                                .append("%血精")
                                .toString();
                        // Other skill types use the same buff-kind wording, but an HP or MP effect
                        // reads as a percentage of damage rather than healing.
                        default -> {
                            if (skill.hpEffect == 0 && skill.mpEffect == 0) {
                                switch (skill.buffKind) {
                                    case 2 -> effectValue = new StringBuffer()
                                            .append(prefix)
                                            .append("伤害增加")
                                            .append(value)
                                            .append("%").toString();
                                    case 3 -> effectValue = new StringBuffer()
                                            .append(prefix)
                                            .append("伤害降低")
                                            .append(value)
                                            .append("%").toString();
                                    default -> effectValue = talent.description;

                                }
                            } else {
                                effectValue = new StringBuffer()
                                        .append(prefix)
                                        .append(value)
                                        .append("%伤害")
                                        .toString();
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }

        return effectValue;
    }

    /**
     * Describes the skill at selectedIndex in the viewed hero's skill table. When a talent has the
     * same name as the skill, buildInfoLines supplies the text, wrapped to 150 / charWidth. Two
     * skills matched by name instead show their own description, wrapped to the narrower 120 /
     * charWidth. Any other skill leaves the box empty.
     */
    private static void describeSelected() {
        Hero hero = GameState.players[GameState.partyIndexes[anchorX]];
        Skill skill = hero.skillTable[selectedIndex];

        for (int i = 0; i < hero.talents.length; ++i) {
            Talent talent;
            if ((talent = hero.talents[i]).name.equals(skill.name)) {
                detailLines = Renderer.wrapLines(buildInfoLines(hero, talent), 150 / GameCanvas.charWidth);
                return;
            }
        }

        if (skill.name.equals("迷踪步法") || skill.name.equals("天罗地网")) {
            detailLines = Renderer.wrapLines(new String[]{skill.description}, 120 / GameCanvas.charWidth);
        } else {
            detailLines = new String[0];
        }

    }

    /**
     * Key handler for the talent view. Codes -5 and -6 put the cursor on slot 5, describe it, and
     * switch to scene 45. Codes -4 and -3 step anchorX forward and back with wrap-around, so with
     * three members, stepping forward from index 2 goes to 0. Code -7 resets anchorX and the
     * camera and switches to scene 3.
     */
    static void onTabKey(int key) {
        int partySize = GameState.partyIndexes.length;
        switch (key) {
            case -6:
            case -5:
                // The cursor starts on slot 5 and is described before the scene changes, so the
                // detail box is already filled when drawPanel first runs in scene 45.
                selectedIndex = 5;
                showSkillDetail(5);
                GameCanvas.changeScene((byte) 45);
                break;
            case -4:
                anchorX = anchorX == partySize - 1 ? 0 : ++anchorX;
                break;
            case -3:
                anchorX = anchorX == 0 ? partySize - 1 : --anchorX;
                break;
            case -7:
                anchorX = 0;
                GameState.camera.reset();
                GameCanvas.changeScene((byte) 3);
        }
    }

    /**
     * Same party cycling as onTabKey, but codes -5 and -6 enter scene 42 with selectedIndex 0 and
     * describe that skill. Leaving with -7 does not reset the camera.
     */
    static void onPageKey(int key) {
        int partySize = GameState.partyIndexes.length;
        switch (key) {
            case -6:
            case -5:
                selectedIndex = 0;
                GameCanvas.changeScene((byte) 42);
                describeSelected();
                break;
            case -4:
                anchorX = anchorX == partySize - 1 ? 0 : ++anchorX;
                break;
            case -3:
                anchorX = anchorX == 0 ? partySize - 1 : --anchorX;
                break;
            case -7:
                anchorX = 0;
                GameCanvas.changeScene((byte) 3);
        }
    }

    /**
     * Draws the whole panel for the hero at anchorX: frame and item slots, the connector sprites
     * for that member's talent tree, the talent icon grid, the level pips and upgrade cost of the
     * selected talent, the detail text in scene 45, the money bar, and the animated cursor in
     * scenes 43 and 45. Every position is relative to x0/y0, so changing offsetX or offsetY moves
     * everything together.
     */
    public static void drawPanel() {
        int x0 = Screen.viewX + offsetX;
        int y0 = Screen.viewY + offsetY;
        Hero currentHero = GameState.players[GameState.partyIndexes[anchorX]];

        drawSubMenuPanel(x0, y0, 2);

        drawItemSlots(x0 - 5, y0 + 9, anchorX);
        int yOff = y0 + 47;
        int localX = x0;
        // talent tree connector lines differ per party member
        if (GameState.partyIndexes[anchorX] == 0) {
            Renderer.drawRegion(9, 78, localX + 24, yOff + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 29, yOff + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48, yOff + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54, yOff + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48, yOff + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48 + 25, yOff + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54 + 25, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48 + 25 + 25, yOff + 26, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54 + 25 + 25, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else if (GameState.partyIndexes[anchorX] == 1) {
            Renderer.drawRegion(9, 78, localX + 24, yOff + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 29, yOff + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48, yOff + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54, yOff + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48 + 25, yOff + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54 + 25, yOff + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        } else {
            Renderer.drawRegion(9, 78, localX + 24, yOff + 23, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 29, yOff + 23, 5, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 26, 10, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 26, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 19, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 12, 26, 0, 4, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 30, yOff + 5, 16, 0, 9, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 35, yOff + 5, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48, yOff + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54, yOff + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48 + 25, yOff + 26 - 22, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54 + 25, yOff + 26 - 22, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 48, yOff + 24, 19, 0, 6, 6, (byte) 0, (byte) 0, 10500);
            Renderer.drawRegion(9, 78, localX + 54, yOff + 24, 0, 0, 5, 7, (byte) 0, (byte) 0, 10500);
        }

        drawWindow(localX + 5, yOff + 80, 140, 26, 10500);
        Renderer.drawImage(9, 46, localX + 65, yOff - 19, (byte) 0, (byte) 0, 10500);

        for (int talentIdx = 0; talentIdx < currentHero.talents.length; ++talentIdx) {
            Talent talent = currentHero.talents[talentIdx];

            // Talents with prerequisite 99 are always drawn in normal colour and skip the
            // prerequisite lookup.
            if (talent.prerequisite == 99) {
                itemSpriteRects[talent.iconIndex][0] = 0;
            } else {
                // A talent is shown normal when already learned, or when its prerequisite talent
                // has reached prerequisiteLevel and the hero's level meets requiredLevel for the
                // next level. Otherwise element 0 of its clip rectangle is moved from 0 to 16 to
                // pick the other icon frame.
                boolean learnedCurrent = currentHero.talentActive[talent.levelIndex[currentHero.side]] > 0;
                boolean prevReqMet = talent.prerequisiteLevel <= currentHero.talentActive[Talent.find(talent.prerequisite, currentHero).levelIndex[currentHero.side]];
                boolean heroLevelEnough = currentHero.level >= talent.requiredLevel(currentHero.talentActive[talent.levelIndex[currentHero.side]] + 1);

                // icons of talents that can be neither shown as learned nor learned yet are greyed out
                if (learnedCurrent || prevReqMet && heroLevelEnough) {
                    itemSpriteRects[talent.iconIndex][0] = 0;
                } else {
                    itemSpriteRects[talent.iconIndex][0] = 16;
                }
            }

            // Slots form a grid five wide, 25 pixels apart across and 20 down. For example, slot 7
            // is column 2 and row 1, so its frame sits at localX + 57 and yOff + 17.
            Renderer.drawRegion(9, 25, localX + 7 + talent.slot % 5 * 25, yOff - 3 + talent.slot / 5 * 20, 22, 0, 22, 22, (byte) 0, (byte) 0, 10500);
            Renderer.drawClip(9, 44, localX + 10 + talent.slot % 5 * 25, yOff + talent.slot / 5 * 20, itemSpriteRects[talent.iconIndex], (byte) 0, (byte) 0, 10500);

            if (talent.slot == selectedIndex) {
                // For the selected talent, a column of maxLevel boxes 11 pixels apart is drawn at
                // the right. A second region taller by 11 pixels per learned level is drawn over
                // it from the top. The cost shown is upgradeCost for the next level.
                for (int i = 0; i < talent.maxLevel; ++i) {
                    Renderer.drawRegion(9, 79, localX + 136, yOff + 1 + i * 11, 0, 0, 11, 11, (byte) 0, (byte) 0, 10500);
                    Renderer.drawRegion(9, 79, localX + 136, yOff + 1, 0, 11, 11, currentHero.talentActive[talent.levelIndex[currentHero.side]] * 11, (byte) 0, (byte) 0, 10500);
                    Renderer.drawImage(9, 7, localX + 72, yOff - 18, (byte) 0, (byte) 0, 10500);
                    Renderer.drawNumber(talent.upgradeCost(currentHero.talentActive[talent.levelIndex[currentHero.side]] + 1), 9, 10, localX + 120, yOff - 16, 10, 1, (byte) 0, 10500);
                }
            }
        }

        // The detail text box is drawn only in scene 45. In scene 42, detailLines may still hold
        // data but is not drawn here.
        switch (GameCanvas.sceneState) {
            case 45:
                drawScrollingList(detailLines, localX + 14, yOff + 83, 145, 20, 14326099, 10600);
                break;
        }

        drawMoneyBar(localX + 2 + 38, y0 + 155);

        drawArrows(-1, -1);

        if (GameCanvas.sceneState == 45 || GameCanvas.sceneState == 43 ) {
            int cursorX = localX + 7 + selectedIndex % 5 * 25 - 1;
            // The cursor row is selectedIndex % 20 / 5, so slots 0 to 19 map to rows 0 to 3 and
            // slot 20 returns to row 0. Its column uses the same 25-pixel spacing as the icons.
            int cursorY = y0 + 48 + 29 + selectedIndex % 20 / 5 * 20;
            cursorY -= 4;
            int cursorBaseX = cursorX + 2;
            int cursorBaseY = cursorY - 28;
            int cursorRightX = cursorBaseX + 13;
            byte[][] rects = new byte[][]{{0, 0, 7, 20}, {7, 0, 7, 20}};
            // A six-tick cycle chosen from GMIDlet.tick: ticks 0 and 1 draw cursor frame 0, ticks
            // 2 and 3 draw both frames, and ticks 4 and 5 draw frame 1. This makes the two halves
            // of the cursor pulse.
            int[][] frames = new int[][]{{0}, {0}, {0, 1}, {0, 1}, {1}, {1}};

            for (int i = 0; i < frames[GMIDlet.tick % frames.length].length; ++i) {
                Renderer.drawClip(9, 26, cursorBaseX, cursorBaseY, rects[frames[GMIDlet.tick % frames.length][i]], (byte) 0, (byte) 0, 10700);
                // The right half uses the same clip as the left half with the last argument set to
                // 1, placed 13 pixels further right, so it faces the left half.
                Renderer.drawClip(9, 26, cursorRightX, cursorBaseY, rects[frames[GMIDlet.tick % frames.length][i]], (byte) 0, (byte) 1, 10700);
            }
        }
    }

}
