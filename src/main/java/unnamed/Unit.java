/*
 * Models one battle combatant. It builds its stats from table rows, level growth, equipment and
 * talents, and runs an animation state machine that moves and draws its sprite. It also plays the
 * script rows of its current action against its targets. refreshStats rebuilds every stat from
 * base values, so it can be rerun after level or gear changes. update advances frames once per
 * call, and executeActions runs the script rows whose step equals scriptStep; those rows change
 * the states, hp, rage and status rows of this unit and its targets. An action ends through state
 * 11 or flee, which clear the script fields and report to the ScriptPlayer owner through
 * notifyFinished.
 */
package unnamed;

import java.util.Vector;

public final class Unit {
    /**
     * state picks the branch taken in update. setState records the outgoing state and frame here,
     * so restoreState can resume them after the hit reaction in state 4.
     */
    byte state, previousState;
    int x, y;
    /**
     * Per-frame position deltas for the current animation, indexed by frameIndex. update nulls
     * both at the start of every call, so only frame setters that rebuild them move the unit, and
     * mirrorOffsets can negate a fresh copy without the sign flipping twice.
     */
    short[] offsetsX;
    short[] offsetsY;
    boolean facingLeft;
    /**
     * frameIndex points into frames and must stay below frames.length when updateSprite reads it;
     * each state branch either wraps it, holds it on the last frame or changes state once it runs
     * past the end.
     */
    int frameIndex, savedFrameIndex;
    byte[] frames;
    byte frame;
    boolean active = true;
    /**
     * Screen position of the sprite, computed by updateSprite from x and y and the fighterMotions
     * row of the current frame.
     */
    int drawX;
    int drawY;
    /**
     * Destination of a move set by setTarget; states 6 and 7 snap x and y to it when their frames
     * end. setDeathFrames also writes random values here for non-hero units.
     */
    short targetX;
    short targetY;
    /**
     * Position at the moment setTarget was called; computeMoveSteps spreads the gap between this
     * and the target across the move frames.
     */
    short startX, startY;
    /**
     * Definition of the action being played. Each rawTable row holds a command code in column 0,
     * the script step it runs on in column 1, and that command's parameters after.
     */
    UnitData unitData;
    Unit[] targets;
    /**
     * executeActions does nothing unless scriptReady is set and scriptDone is clear; reset clears
     * scriptReady again when the action ends.
     */
    boolean scriptReady;
    boolean scriptDone;
    /**
     * Pause counter set by script command 18. update and executeActions both count it down and
     * skip their work while it is above zero.
     */
    byte delayTicks;
    byte skillIndex = 0;
    /**
     * Rows 0 to 2 are the heroes that get talents, level growth and skill lists; most tables in
     * ResourceLoader are indexed by this value.
     */
    byte unitIndex;
    String name;
    byte level = 1;
    byte bonusIndex;
    /**
     * Selects sprite data, frame sequences and the ground image in draw; read from column 0 of the
     * unit's mapCells row.
     */
    byte unitType;
    int maxHp, hp;
    /**
     * defense is the full value from refreshStats; currentDefense is kept at or below it and is
     * refilled by effects of rank 5 and 6.
     */
    short defense, currentDefense;
    /**
     * initHitBoxes sets rageCap to 300. Rage grows through applyGuard, applyBonusGuard and effects
     * of rank 7, each capped at a rageCap.
     */
    short rageCap, rage;
    int initiative;
    int stamina;
    short attack;
    short hitRate, crit;
    byte reach;
    short evasion, magic;
    short guardBonus;
    byte actionStep;
    byte posMode;
    short bonusRate;
    short mpRate;
    /**
     * Flat additions applied by addGearStats on every refreshStats; nothing shown here sets them.
     */
    int attackBonus, critBonus, magicBonus, evasionBonus, hpBonus, defenseBonus;
    /**
     * Ten rows of two shorts allocated in init. A nonzero column 0 means the effect is active and
     * is counted down by tickStatusEffects; column 1 holds the strength that canCast compares
     * against.
     */
    short[][] statusEffects;
    short[][] skillTable;
    /**
     * Six slots, each null or an array whose element 0 indexes DatabaseReaders.equipDefs. Slot 5
     * also drives applySetBonus and the extra skill in collectAttackTargets.
     */
    short[][] equipment = new short[6][];
    /**
     * Item ids that stealItem hands out in order, with stolenCount marking how many are gone.
     */
    byte[] stealableItems;
    RefineData[] talents;
    /**
     * Skill definitions this hero can use, rebuilt by collectAttackTargets on every stat refresh.
     */
    UnitData[] attackTargets;
    /**
     * One level per talent, indexed through talent.equipIds[unitIndex] rather than directly by
     * talent position.
     */
    int[] talentLevels;
    int actionCost;
    byte hitChance;
    int tempCount;
    short actionCount;
    /**
     * Result of the roll against magic made at script step 3. When set, dealDamage shows effect
     * kind 2 instead of 0 and flashes the screen for each hit.
     */
    boolean allDead;
    /**
     * Set on every target at script step 3, then cleared by checkDodge for targets that evade.
     * dealDamage and command 6/9 rows with a nonzero flag only reach targetable units.
     */
    boolean targetable;
    int lastDamage;
    /**
     * 1 marks an enemy, whose offsets, facing and formation slots are mirrored; 0 marks a player
     * unit, the only kind that gains rage.
     */
    byte teamType;
    /**
     * Row in BattleScreen.cellPositions that idle states snap the unit back to.
     */
    byte posIndex;
    boolean paused;
    /**
     * Scratch counters for drawStatusIcons: totalShown is the number of icons to draw this frame,
     * shownCount the number drawn so far.
     */
    private int shownCount = 0;
    private int totalShown = 0;
    int scriptStep;
    /**
     * Each entry is an int[5] of x, y, resource id, label index and age in frames.
     */
    Vector floatingTexts = new Vector();
    /**
     * Texts chosen by status id modulo the array length in drawFloatingTexts.
     */
    String[] damageLabels = {
            "", "\u6218\u6597\u4e0d\u80fd", "\u653b\u51fb\u63d0\u5347", "\u653b\u51fb\u4e0b\u964d",
            "\u901f\u5ea6\u63d0\u5347", "\u51cf\u901f\u4e0b\u964d", "\u4e2d\u6bd2", "\u660f\u8ff7", "\u547d\u4e2d\u4e0b\u964d"
    };
    /**
     * Armed at script step 3 and cleared by applyGuard on the first damaging row, so the
     * attacker's rage gain and the blade steal happen once per action.
     */
    boolean guardPending = false;
    private boolean bonusGuardAvailable = false;
    byte hpBarOffset;
    /**
     * Receives complete(ownerId) once when the action ends; notifyFinished then drops the
     * reference.
     */
    ScriptPlayer owner;
    short ownerId;
    /**
     * Counts items already taken from this unit, so each entry of stealableItems is given out
     * once.
     */
    int stolenCount;

    /**
     * Linear scan returning the first talent whose code matches, or null when none does. talents
     * must be loaded; it stays null for units where loadTalents returned early.
     */
    public RefineData findTalent(int refineCode) {
        for (int i = 0; i < this.talents.length; i++) {
            if (this.talents[i].code == refineCode) {
                return this.talents[i];
            }
        }
        return null;
    }

    public void loadTalents() {
        // Only player units with index 0 to 2 get talents; for everyone else talents and
        // talentLevels stay null.
        if (teamType != 0 || unitIndex > 2) {
            return;
        }
        Vector vector = new Vector();
        for (int i = 0; i < DatabaseReaders.talentDefs.length; i++) {
            RefineData talent = DatabaseReaders.talentDefs[i];
            // seq 3 marks talents shared by all heroes; the rest belong to one hero index.
            if (talent.seq == unitIndex || talent.seq == 3) {
                vector.addElement(talent);
            }
        }
        talents = new RefineData[vector.size()];
        vector.copyInto(talents);
        // A shared RefineData object can belong to several heroes, so each hero stores its own
        // slot number in equipIds[unitIndex]. talentLevels is then read through that slot, never
        // by the definition's own position.
        for (int i = 0; i < talents.length; i++) {
            talents[i].equipIds[this.unitIndex] = i;
        }
        // Levels are reset here, so calling loadTalents again discards any levels already raised.
        loadSkillMatrix();
    }

    public void collectAttackTargets() {
        // Enemies and units past index 2 keep attackTargets unchanged.
        if (unitIndex >= 3 || teamType == 1) {
            return;
        }
        Vector vector = new Vector();
        for (int i = 0; i < talents.length; i++) {
            // Type 15 talents are active skills; they only join the list once their level is above
            // zero.
            if (talents[i].type == 15 && talentLevels[talents[i].equipIds[unitIndex]] > 0) {
                vector.addElement(makeTalentTarget(talents[i]));
            }
        }
        // The slot 5 piece adds one more skill when its record for the equipped grade has a
        // nonzero minLevel; that value is used as the index into DatabaseReaders.skills.
        if (equipment != null && equipment[5] != null) {
            short equipCode = equipment[5][0];
            Equipment equip = DatabaseReaders.equipDefs[equipCode];
            byte upgradeLevelByte = DatabaseReaders.equippedGrade(this, equipCode);
            if (upgradeLevelByte != -1 && ResourceLoader.records[equip.id + upgradeLevelByte].minLevel != 0) {
                vector.addElement(DatabaseReaders.skills[ResourceLoader.records[equip.id + upgradeLevelByte].minLevel]);
            }
        }
        // Vector.copyInto fills the array in insertion order: talent skills first, then the
        // equipment skill.
        attackTargets = new UnitData[vector.size()];
        vector.copyInto(attackTargets);
    }

    /**
     * Returns the shared DatabaseReaders.skills entry itself, edited in place with values for the
     * hero's talent level, so every holder of that entry sees the new values.
     */
    private UnitData makeTalentTarget(RefineData refineData) {
        UnitData unitData = DatabaseReaders.skills[refineData.grade];
        int talentLevel = this.talentLevels[refineData.equipIds[unitIndex]];
        unitData.targetKind = refineData.getLevelByte(talentLevel);
        // Only one of speed and maxHp is replaced, whichever is positive first; a skill with
        // neither keeps both.
        if (unitData.speed > 0) {
            unitData.speed = refineData.getLevelShort(talentLevel);
        } else if (unitData.maxHp > 0) {
            unitData.maxHp = refineData.getLevelShort(talentLevel);
        }
        unitData.mpCost = refineData.getLevelCost(talentLevel);
        unitData.rageCost = refineData.getLevelPower(talentLevel);
        return unitData;
    }

    /**
     * Every talent starts at level 0 except those with code 5, which start at 1.
     */
    private void loadSkillMatrix() {
        this.talentLevels = new int[this.talents.length];
        for (int i = 0; i < this.talentLevels.length; i++) {
            if (this.talents[i].code == 5) {
                this.talentLevels[i] = 1;
            } else {
                this.talentLevels[i] = 0;
            }
        }
    }

    private void applyPassives() {
        Object debug = null;
        // When BattleState.verifyChecksumA reports true, no passive is applied and attackTargets
        // is not rebuilt.
        if (BattleState.verifyChecksumA()) {
            return;
        }
        if (unitIndex >= 3) {
            return;
        }
        // attackTargets is rebuilt on every stat refresh, so it follows changes to talent levels
        // and slot 5 equipment.
        collectAttackTargets();
        if (this.talents == null) {
            System.out.println(name + "talent == null");
            return;
        }
        for (int i = 0; i < this.talents.length; i++) {
            RefineData refineData = this.talents[i];
            // Type 15 talents are skipped because they are skills collected above, not stat
            // passives.
            if (refineData.type != 15) {
                short level = refineData.getLevelShort(this.talentLevels[refineData.equipIds[unitIndex]]);
                switch (refineData.type) {
                    case 7:
                        // Percentage raise of hit rate and attack. With attack 300 and a level
                        // value of 20, attack becomes 300 * 120 / 100 = 360; integer division
                        // drops fractions.
                        this.hitRate = (short) (this.hitRate * (level + 100) / 100);
                        this.attack = (short) (this.attack * (level + 100) / 100);
                        break;
                    case 8:
                        this.crit = (short) (this.crit + level);
                        break;
                    case 9:
                        this.maxHp += level;
                        break;
                    case 10:
                        this.defense += level;
                        break;
                    case 11:
                        // These steps run after divideStats, so the level value is added to magic
                        // and evasion in their final units, not in hundredths.
                        this.magic = (short) (this.magic + level);
                        break;
                    case 12:
                        this.evasion = (short) (this.evasion + level);
                        break;
                }
            }
        }
    }

    /**
     * parameters[0] is unitIndex, [1] is passed to percentOf for hp, and [2] is the level. Talents
     * load before refreshStats because passives read talentLevels.
     */
    public void init(byte[] parameters, String name) {
        // parameters must hold at least three bytes.
        this.unitIndex = parameters[0];
        this.name = name;
        loadTalents();
        // level is set after loadTalents and before refreshStats; for an enemy, refreshStats
        // replaces it with the table level through resolveLevel.
        this.level = parameters[2];
        refreshStats();
        onInit();
        // loadStats and initHitBoxes both run after refreshStats, so they see final stats and set
        // the skill table and rage cap last.
        loadStats();
        initHitBoxes(this.unitIndex);
        // hp is set only after refreshStats, because refreshStats caps hp at maxHp and hp is still
        // 0 during the first refresh.
        this.hp = SpriteRenderer.percentOf(this.maxHp, parameters[1]);
        this.currentDefense = this.defense;
        this.initiative = DatabaseReaders.expForLevel(this.level);
        this.hpBarOffset = (byte) -15;
        // The status rows exist only after this line; hasStatus, isStunned and drawStatusIcons
        // need them, so those calls are not valid before init.
        this.statusEffects = new short[10][2];
        this.scriptDone = false;
        this.actionStep = (byte) 1;
        this.posMode = (byte) 0;
        this.bonusRate = (short) 0;
        this.mpRate = (short) 0;
        this.active = true;
        this.tempCount = 0;
    }

    void initHitBoxes(int unitIndex) {
        Object debug = null;
        // When BattleState.verifyChecksumB reports true, the rage cap and rage keep their previous
        // values.
        if (BattleState.verifyChecksumB()) {
            return;
        }
        this.rageCap = (short) 300;
        this.rage = (short) 0;
    }

    private void onInit() {
    }

    /**
     * skillTable gets one single-column row per byte of effectBytes[unitIndex]; it stays null when
     * that entry is null.
     */
    private void loadStats() {
        this.skillTable = null;
        if (ResourceLoader.effectBytes[this.unitIndex] != null) {
            this.skillTable = new short[ResourceLoader.effectBytes[this.unitIndex].length][1];
            for (int i = 0; i < this.skillTable.length; i++) {
                this.skillTable[i][0] = (short) ResourceLoader.effectBytes[this.unitIndex][i];
            }
        }
    }

    public void refreshStats() {
        // Each step after loadBaseStats adds to the values it resets, so rerunning refreshStats
        // never stacks bonuses twice. The order matters: growth, equipment, set and flat bonuses
        // all add in hundredths before divideStats, and passives then work on the divided values.
        loadBaseStats();
        // The multiplier is level minus 1. At level 1 level growth adds nothing; at level 5 a growth
        // byte of 12 adds 48.
        applyStatBonus(this.bonusIndex, this.level - 1);
        applyTalentBonuses();
        applySetBonus();
        addGearStats();
        // Only magic and evasion are divided. With a total magic of 1550 this gives 15, because
        // integer division drops the 50.
        divideStats(100);
        applyPassives();
        this.initiative = DatabaseReaders.expForLevel(this.level);
        // Lowering maxHp or defense, by a level or gear change, pulls hp and currentDefense down
        // with it; raising them leaves the current values as they were.
        this.hp = Math.min(this.hp, this.maxHp);
        this.currentDefense = (short) Math.min(this.currentDefense, this.defense);
    }

    /**
     * Enemies take their level from column 1 of baseStats. Everyone else keeps the current level.
     */
    private byte resolveLevel(int teamType) {
        byte level = this.level;
        switch (teamType) {
            case 1:
                level = (byte) ResourceLoader.mapCells[this.unitIndex][1];
                break;
        }
        return level;
    }

    /**
     * Reads the unit's mapCells row column by column, with column 1 used only for enemy levels
     * through resolveLevel; maxHp comes from sectionOffsets instead.
     */
    private void loadBaseStats() {
        this.unitType = (byte) ResourceLoader.mapCells[this.unitIndex][0];
        this.level = resolveLevel(this.teamType);
        this.maxHp = ResourceLoader.sectionOffsets[this.unitIndex];
        this.defense = ResourceLoader.mapCells[this.unitIndex][2];
        this.attack = ResourceLoader.mapCells[this.unitIndex][3];
        this.hitRate = ResourceLoader.mapCells[this.unitIndex][4];
        this.crit = ResourceLoader.mapCells[this.unitIndex][5];
        this.evasion = ResourceLoader.mapCells[this.unitIndex][6];
        this.magic = ResourceLoader.mapCells[this.unitIndex][7];
        this.reach = (byte) ResourceLoader.mapCells[this.unitIndex][8];
        this.stamina = ResourceLoader.mapCells[this.unitIndex][9];
        this.actionCost = ResourceLoader.mapCells[this.unitIndex][10];
        this.hitChance = (byte) ResourceLoader.mapCells[this.unitIndex][11];
        this.stealableItems = ResourceLoader.frameBytes[this.unitIndex];
        // guardBonus is reset here because applyTalentBonuses only adds to it; without the reset
        // it would grow on every refresh.
        this.guardBonus = (short) 0;
    }

    private void applyStatBonus(int bonusIndex, int multiplier) {
        if (unitIndex >= 3) {
            return;
        }
        // cellBytes[bonusIndex] holds per-level gains in the order maxHp, defense, attack,
        // hitRate, crit, magic, evasion.
        byte[] bytes = ResourceLoader.cellBytes[bonusIndex];
        this.maxHp += bytes[0] * multiplier;
        this.defense += bytes[1] * multiplier;
        this.attack = (short) (this.attack + bytes[2] * multiplier);
        this.hitRate = (short) (this.hitRate + bytes[3] * multiplier);
        this.crit = (short) (this.crit + bytes[4] * multiplier);
        this.magic = (short) (this.magic + bytes[5] * multiplier);
        this.evasion = (short) (this.evasion + bytes[6] * multiplier);
    }

    private void applySetBonus() {
        // Only the piece in slot 5 can give a set bonus, and only when it is the accessory or the
        // shoes definition.
        if (this.equipment == null || this.equipment[5] == null) {
            return;
        }
        short equipCode = this.equipment[5][0];
        byte upgradeLevelByte = DatabaseReaders.equippedGrade(this, equipCode);
        if (equipCode == Equipment.typeAccessory) {
            // The gain grows linearly with grade. Grade 0 adds 200 attack and grade 2 adds 600; if
            // equippedGrade returns -1, 200 + (-200) adds nothing.
            this.attack += 200 + upgradeLevelByte * 200;
            this.hitRate += 200 + upgradeLevelByte * 200;
            this.maxHp += 500 + upgradeLevelByte * 500;
            this.defense += 200 + upgradeLevelByte * 200;
            this.crit += 50 + upgradeLevelByte * 50;
        } else if (equipCode == Equipment.typeShoes) {
            // The shoes bonus is a fixed table for grades 0 to 2; any other grade adds nothing.
            switch (upgradeLevelByte) {
                case 0:
                    this.attack += 100;
                    this.hitRate += 100;
                    this.maxHp += 300;
                    this.defense += 100;
                    this.crit += 25;
                    break;
                case 1:
                    this.attack += 200;
                    this.hitRate += 200;
                    this.maxHp += 600;
                    this.defense += 200;
                    this.crit += 50;
                    this.evasion += 200;
                    this.magic += 200;
                    break;
                case 2:
                    this.attack += 300;
                    this.hitRate += 300;
                    this.maxHp += 900;
                    this.defense += 300;
                    this.crit += 80;
                    this.evasion += 500;
                    this.magic += 500;
                    break;
            }
        }
    }

    private void applyTalentBonuses() {
        if (this.equipment == null) {
            return;
        }
        // Each call to sumEquipStat walks all six slots, and the stat numbers used here pick which
        // equipDefs field is summed.
        this.attack += sumEquipStat(0);
        this.hitRate += sumEquipStat(1);
        this.crit += sumEquipStat(2);
        this.magic += sumEquipStat(5);
        this.evasion += sumEquipStat(6);
        this.maxHp += sumEquipStat(3);
        this.defense += sumEquipStat(4);
        this.guardBonus += sumEquipStat(7);
    }

    /**
     * Runs after the equipment and set steps but before divideStats, so these bonuses also count
     * in hundredths for magic and evasion.
     */
    private void addGearStats() {
        this.attack += this.attackBonus;
        this.hitRate += this.attackBonus;
        this.crit += this.critBonus;
        this.magic += this.magicBonus;
        this.evasion += this.evasionBonus;
        this.maxHp += this.hpBonus;
        this.defense += this.defenseBonus;
    }

    private void divideStats(int divisor) {
        this.magic /= divisor;
        this.evasion /= divisor;
    }

    /**
     * Adds up one field over all occupied slots; an equipment array of six nulls gives 0.
     */
    private int sumEquipStat(int statType) {
        int total = 0;
        // Empty slots are skipped. equipment[i][0] is an index into DatabaseReaders.equipDefs.
        for (int i = 0; i < this.equipment.length; i++) {
            if (this.equipment[i] != null) {
                short equipCode = this.equipment[i][0];
                switch (statType) {
                    case 0:
                        total += DatabaseReaders.equipDefs[equipCode].attackStat;
                        break;
                    case 1:
                        total += DatabaseReaders.equipDefs[equipCode].defenseStat;
                        break;
                    case 2:
                        total += DatabaseReaders.equipDefs[equipCode].critStat;
                        break;
                    case 3:
                        total += DatabaseReaders.equipDefs[equipCode].dodgeStat;
                        break;
                    case 4:
                        total += DatabaseReaders.equipDefs[equipCode].hitStat;
                        break;
                    case 5:
                        total += DatabaseReaders.equipDefs[equipCode].rawSpeed;
                        break;
                    case 6:
                        total += DatabaseReaders.equipDefs[equipCode].speedStat;
                        break;
                    case 7:
                        total += DatabaseReaders.equipDefs[equipCode].extraStat;
                        break;
                }
            }
        }
        return total;
    }

    /**
     * Dead units draw no icons. Rows 0, 1 and 9 are active statuses that never get an icon.
     */
    void drawStatusIcons(int x, int y, int z) {
        if (!isAlive()) {
            return;
        }
        // totalShown counts the active rows 2 to 8, the ones that draw an icon. Icons are
        // placed leftwards from x. With 3 drawn icons the offsets are -36, -18 and 0.
        this.shownCount = 0;
        this.totalShown = 0;
        for (int i = 0; i < this.statusEffects.length; i++) {
            if (this.statusEffects[i][0] != 0 && i >= 2 && i <= 8) {
                totalShown++;
            }
        }
        // The drawing order by row number also fixes the left-to-right order of icons, since each
        // drawn icon raises shownCount before its offset is computed.
        for (int i = 0; i < this.statusEffects.length; i++) {
            if (this.statusEffects[i][0] != 0) {
                switch (i) {
                    case 2:
                        shownCount++;
                        drawBurnIcon(x, y, z);
                        break;
                    case 3:
                        shownCount++;
                        drawShieldIcon(x, y, z);
                        break;
                    case 4:
                        shownCount++;
                        drawBlindIcon(x, y, z);
                        break;
                    case 5:
                        shownCount++;
                        drawConfuseIcon(x, y, z);
                        break;
                    case 6:
                        shownCount++;
                        drawPoisonIcon(x, y, z);
                        break;
                    case 7:
                        shownCount++;
                        drawSleepIcon(x, y, z);
                        break;
                    case 8:
                        shownCount++;
                        drawStunIcon(x, y, z);
                        break;
                }
            }
        }
    }

    private void drawShieldIcon(int x, int y, int z) {
        // The offset is (shownCount - totalShown) * 18, so the last icon drawn lands at x and
        // earlier ones step left by 18.
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 8);
    }

    private void drawBurnIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 7);
    }

    private void drawStunIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 4);
    }

    private void drawPoisonIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 2);
    }

    private void drawBlindIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 11);
    }

    private void drawConfuseIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 5);
    }

    private void drawSleepIcon(int x, int y, int z) {
        BattleState.drawIcon(x + (this.shownCount - this.totalShown) * 18, y, z, 3);
    }

    /**
     * Nothing is drawn while active is false, which states 6 and 5 use to hide the unit during
     * moves and deaths.
     */
    public void draw() {
        if (!this.active) {
            return;
        }
        // Depth grows with y, so units lower on screen draw over those above them.
        int z = this.y + 1000 + 500;
        // Three groups of unitType pick the ground image under the sprite. The types listed here
        // use image 14 at (-18, -15), the types in the next test use image 11 at (-44, -18), and
        // every other type uses image 11 at (-25, -10). Enemies pass 1 as the flip flag.
        if (this.unitType != 0 && this.unitType != 1 && this.unitType != 2 && this.unitType != 3 && this.unitType != 4 && this.unitType != 5 && this.unitType != 6 && this.unitType != 8 && this.unitType != 10 && this.unitType != 14 && this.unitType != 17 && this.unitType != 18 && this.unitType != 23 && this.unitType != 19 && this.unitType != 20 && this.unitType != 28 && this.unitType != 29 && this.unitType != 30) {
            if (this.unitType != 7 && this.unitType != 9 && this.unitType != 11 && this.unitType != 12 && this.unitType != 13 && this.unitType != 15 && this.unitType != 16 && this.unitType != 21 && this.unitType != 22 && this.unitType != 24 && this.unitType != 25 && this.unitType != 26 && this.unitType != 27) {
                SpriteRenderer.addImage(0, 11, this.x - 25, this.y - 10, (byte) 0, isEnemy() ? (byte) 1 : (byte) 0, 1500);
            } else {
                SpriteRenderer.addImage(0, 11, this.x - 44, this.y - 18, (byte) 0, isEnemy() ? (byte) 1 : (byte) 0, 1500);
            }
        } else {
            SpriteRenderer.addImage(0, 14, this.x - 18, this.y - 15, (byte) 0, isEnemy() ? (byte) 1 : (byte) 0, 1500);
        }
        // Types 0 to 2 are drawn 14 deeper than other units on the same row.
        if (this.unitType == 0 || this.unitType == 1 || this.unitType == 2) {
            SpriteRenderer.addFrameSetFlagged(4, this.unitType, ResourceLoader.fighterBoxes[this.unitType], ResourceLoader.fighterClips[this.unitType], this.drawX, this.drawY, this.frame, this.facingLeft, (byte) 2, 14 + z);
        } else {
            SpriteRenderer.addFrameSetFlagged(4, this.unitType, ResourceLoader.fighterBoxes[this.unitType], ResourceLoader.fighterClips[this.unitType], this.drawX, this.drawY, this.frame, this.facingLeft, (byte) 2, z);
        }
        drawFloatingTexts();
    }

    /**
     * When BattleState.verifyChecksumA reports true, frame and position stay as they were.
     */
    void updateSprite() {
        Object debug = null;
        if (BattleState.verifyChecksumA()) {
            return;
        }
        this.frame = this.frames[this.frameIndex];
        // Offsets add up over the frames of a move, so x and y travel by the sum of the array. A
        // null array adds nothing.
        this.x += this.offsetsX == null ? (short) 0 : this.offsetsX[this.frameIndex];
        this.y += this.offsetsY == null ? (short) 0 : this.offsetsY[this.frameIndex];
        // The motion table row for the frame gives the horizontal anchor in column 0 or 1, chosen
        // by facing, and the vertical anchor in column 3.
        this.drawX = this.x - ResourceLoader.fighterMotions[this.unitType][this.frame][this.facingLeft ? 1 : 0];
        this.drawY = this.y + ResourceLoader.fighterMotions[this.unitType][this.frame][3];
    }

    public void update() {
        // Offsets are cleared before the delay check, so a delayed tick never repeats the previous
        // frame's movement.
        this.offsetsX = null;
        this.offsetsY = null;
        if (this.delayTicks > 0) {
            this.delayTicks--;
            return;
        }
        // Facing and visibility are reset every tick; states 6 and 5 may change them again below.
        this.facingLeft = isEnemy();
        this.active = true;
        switch (this.state) {
            case 0:
                setSkillFrames();
                // updateSprite runs before x and y are snapped back to the cell, so the drawn
                // position uses the old coordinates for one tick after a move ends.
                updateSprite();
                this.x = BattleScreen.cellPositions[this.posIndex][0];
                this.y = BattleScreen.cellPositions[this.posIndex][1];
                // Status rows 1 and 7 freeze the idle loop on frame 0.
                if (isStunned()) {
                    this.frameIndex = 0;
                    break;
                } else {
                    this.frameIndex++;
                    if (this.frameIndex >= this.frames.length) {
                        this.frameIndex = 0;
                    }
                    break;
                }
            case 1:
                // A fresh one-frame array is built each tick, so this state stays on frame 0.
                this.frames = new byte[]{0};
                this.frameIndex = 0;
                updateSprite();
                break;
            // Plays once and then settles in state 1.
            case 2:
                setShadowFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 1);
                    break;
                }
                break;
            // Loops for as long as the state is held; something else must change the state to
            // leave it.
            case 3:
                setAttackFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = 0;
                    break;
                }
                break;
            // Hit reaction set by dealDamage. When its frames end, restoreState returns to the
            // state and frame active before the hit.
            case 4:
                setCastFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    restoreState();
                    break;
                }
                break;
            // Holds on the last frame, leaving the unit in state 5 until another call changes it.
            case 5:
                setDeathFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = this.frames.length - 1;
                }
                break;
            case 6:
                // A player unit moving toward a larger x gets facingLeft set; an enemy already has
                // it set from isEnemy.
                if ((!isEnemy() && this.targetX > this.x) || (isEnemy() && this.targetX < this.x)) {
                    this.facingLeft = true;
                }
                // The unit is hidden on the first frame of the move and shown again when it
                // arrives.
                if (this.frameIndex == 0) {
                    this.active = false;
                }
                setHitFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.active = true;
                    this.x = this.targetX;
                    this.y = this.targetY;
                    setState((byte) 1);
                    break;
                }
                break;
            case 7:
                // Return move to the cell; computeMoveSteps must run after setGuardFrames and
                // before updateSprite so the offsets exist when the frame is applied.
                setGuardFrames();
                computeMoveSteps();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.x = this.targetX;
                    this.y = this.targetY;
                    setState((byte) 0);
                }
                break;
            // State 8 is the step aside used by checkDodge for an evading target; clearDeathMarks
            // later moves it to state 9, which steps back the same distance.
            case 8:
                setDashFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = this.frames.length - 1;
                    setState((byte) 0);
                }
                break;
            case 9:
                setRecoilFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 0);
                    break;
                }
                break;
            case 10:
                setCounterFrames();
                updateSprite();
                // The roll happens once, on frame 4. Success sets BattleScreen.retreatBlocked;
                // failure queues a dialog line.
                if (this.frameIndex == 4) {
                    if (SpriteRenderer.rollPercent(100)) {
                        BattleScreen.retreatBlocked = true;
                    } else {
                        GameCanvas.queueDialog(new String[]{"\u9003\u8dd1\u5931\u8d25\uff01"});
                    }
                }
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 0);
                    break;
                }
                break;
            case 11:
                setSkillFrames();
                updateSprite();
                this.x = BattleScreen.cellPositions[this.posIndex][0];
                this.y = BattleScreen.cellPositions[this.posIndex][1];
                this.frameIndex++;
                // Runs once, on the first tick: status counters drop by one, the script fields
                // clear, actionCount goes up and the owner is told the action is over.
                if (this.frameIndex >= 1) {
                    tickStatusEffects();
                    reset();
                    BattleScreen.clearAllActing();
                    setState((byte) 0);
                    this.actionCount++;
                    notifyFinished();
                    break;
                }
                break;
            // Plays once and ends in state 1.
            case 12:
                setSpecialFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    setState((byte) 1);
                    break;
                }
                break;
            // Holds on the last frame like the death state.
            case 13:
                setReviveFrames();
                updateSprite();
                this.frameIndex++;
                if (this.frameIndex >= this.frames.length) {
                    this.frameIndex = this.frames.length - 1;
                    break;
                }
                break;
        }
    }

    /**
     * Only types 0 to 2 have attack frames; others show frame 0.
     */
    private void setAttackFrames() {
        switch (this.unitType) {
            case 0:
                this.frames = new byte[]{10, 10, 10, 10, 11, 11, 11, 11, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 14, 14, 14, 14, 14, 14, 14, 14};
                break;
            case 1:
                this.frames = new byte[]{10, 10, 10, 10, 9, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10};
                break;
            case 2:
                this.frames = new byte[]{15, 15, 15, 15, 16, 16, 16, 16, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19, 20, 20, 20, 20};
                break;
            default:
                this.frames = new byte[]{0};
                break;
        }
    }

    /**
     * Unit types not listed keep whatever frames array was set before.
     */
    private void setSkillFrames() {
        switch (this.unitType) {
            case 0:
            case 2:
                this.frames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
                break;
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
            case 23:
            case 24:
            case 25:
            case 26:
            case 29:
            case 30:
                this.frames = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
                break;
            case 11:
            case 14:
            case 18:
            case 28:
                this.frames = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
                break;
            case 16:
            case 20:
            case 22:
            case 27:
                this.frames = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0};
                break;
        }
    }

    /**
     * Types 0 to 2 play distinct frames; all other types shake in place with offsets -2, 0, -1, 0,
     * 2, 0, 1, 0, which add up to 0.
     */
    private void setShadowFrames() {
        switch (this.unitType) {
            case 0:
                this.frames = new byte[]{3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9};
                break;
            case 1:
                this.frames = new byte[]{0, 1, 0, 1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8};
                break;
            case 2:
                this.frames = new byte[]{0, 1, 0, 1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8};
                break;
            default:
                this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                this.offsetsX = new short[]{-2, 0, -1, 0, 2, 0, 1, 0};
                break;
        }
        mirrorOffsets();
    }

    /**
     * All frames are 0, so these frames only time the move; computeMoveSteps supplies the motion.
     */
    private void setGuardFrames() {
        switch (this.unitType) {
            case 0:
                this.frames = new byte[]{0, 0, 0};
                break;
            case 1:
                this.frames = new byte[]{0, 0, 0, 0};
                break;
            case 2:
                this.frames = new byte[]{0, 0, 0};
                break;
            default:
                this.frames = new byte[]{0, 0, 0};
                break;
        }
    }

    /**
     * Offsets 21 + 2 + 1 forward and -1 - 2 - 21 back add up to 0, so the unit ends where it
     * started.
     */
    private void setCounterFrames() {
        this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.offsetsX = new short[]{21, 2, 1, 0, 0, 0, 0, 0, -1, -2, -21, 0};
        mirrorOffsets();
    }

    /**
     * Enemies face the other way, so their horizontal offsets are negated. This is only correct on
     * a freshly built array, which update provides by nulling offsets each tick.
     */
    private void mirrorOffsets() {
        if (this.offsetsX != null && isEnemy()) {
            for (int i = 0; i < this.offsetsX.length; i++) {
                this.offsetsX[i] = (short) (this.offsetsX[i] * -1);
            }
        }
    }

    /**
     * Only types 0 to 2 get the 29 blank frames; other types keep their previous frames array.
     */
    private void setReviveFrames() {
        switch (this.unitType) {
            case 0:
            case 1:
            case 2:
                this.frames = new byte[29];
                break;
        }
    }

    /**
     * Only types 0 to 2 get these frames and offsets, and no mirroring is applied.
     */
    private void setSpecialFrames() {
        switch (this.unitType) {
            case 0:
            case 1:
            case 2:
                this.frames = new byte[21];
                this.offsetsX = new short[]{0, 0, 0, 1, 1, 0, -6, -10, 0, 1, 1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0};
                break;
        }
    }

    /**
     * Moves the unit 24 forward over the first three frames; setRecoilFrames moves it 24 back.
     */
    private void setDashFrames() {
        this.frames = new byte[]{0, 0, 0, 0, 0, 0, 0};
        this.offsetsX = new short[]{21, 2, 1, 0, 0, 0, 0};
        mirrorOffsets();
    }

    private void setRecoilFrames() {
        this.frames = new byte[]{0, 0, 0, 0};
        this.offsetsX = new short[]{-21, -2, -1, 0};
        mirrorOffsets();
    }

    /**
     * computeMoveSteps must run after the frames are set, because updateSprite reads offsets at
     * the same frameIndex.
     */
    private void setHitFrames() {
        switch (this.unitType) {
            case 0:
                this.frames = new byte[]{0, 0, 0, 0};
                break;
            case 1:
                this.frames = new byte[]{0, 0, 0, 0};
                break;
            case 2:
                this.frames = new byte[]{0, 0, 0, 0};
                break;
            default:
                this.frames = new byte[]{0, 0, 0};
                break;
        }
        computeMoveSteps();
    }

    private void setCastFrames() {
        Object debug = null;
        // When BattleState.verifyChecksumB reports true, frames and offsets are not rebuilt for
        // this tick, and updateSprite then reads the previous frames array with no offsets.
        if (BattleState.verifyChecksumB()) {
            return;
        }
        // Chosen by unitIndex, not unitType: heroes 0 to 2 get their own frames, all others get
        // seven blank frames.
        switch (this.unitIndex) {
            case 0:
                this.frames = new byte[]{16, 16, 17, 17};
                break;
            case 1:
                this.frames = new byte[]{0, 0, 13, 13};
                break;
            case 2:
                this.frames = new byte[]{0, 0, 25, 25};
                break;
            default:
                this.frames = new byte[7];
                break;
        }
        // For a four-frame hero the first four offsets, 4 - 2 + 3 - 5, add up to 0, so the shake
        // leaves the unit in place.
        this.offsetsX = new short[]{4, -2, 3, -5, 4, -2, 3, -5};
        mirrorOffsets();
    }

    private void setDeathFrames() {
        Object debug = null;
        if (BattleState.verifyChecksumA()) {
            return;
        }
        // Chosen by unitIndex; heroes 0 to 2 hold a two-frame pose, others play a 25-frame
        // sequence.
        switch (this.unitIndex) {
            case 0:
                this.frames = new byte[]{18, 18};
                break;
            case 1:
                this.frames = new byte[]{14, 14};
                break;
            case 2:
                this.frames = new byte[]{26, 26};
                break;
            default:
                this.frames = new byte[25];
                // On frame 1 random values go into targetX and targetY, cast through byte.
                if (this.frameIndex == 1) {
                    this.targetX = (short) (byte) SpriteRenderer.randomRange(10, 12);
                    this.targetY = (short) (byte) (SpriteRenderer.randomUpTo(10) * (SpriteRenderer.randomUpTo(1) == 0 ? -1 : 1));
                }
                this.offsetsX = null;
                this.offsetsY = null;
                // frames.length - 20 is frame 5, where one effect sprite is added just above the
                // unit.
                if (this.frameIndex == this.frames.length - 20) {
                    ActionQueue.addSprite(this.x, this.y - 10, 42, 0, 1000);
                }
                // From frame 5 on the unit is hidden, but state 5 keeps ticking on the last frame.
                if (this.frameIndex > 4) {
                    this.active = false;
                    break;
                }
                break;
        }
    }

    /**
     * Builds four-frame offsets that add up to the full distance. For deltaX 50 the steps are 44,
     * 4, 2, 0; for -50 they are -44, -4, -2, 0. With no change at all, nothing is built and the
     * offsets stay as they were.
     */
    void computeMoveSteps() {
        int deltaX = this.targetX - this.startX;
        int deltaY = this.targetY - this.startY;
        if (deltaX == 0 && deltaY == 0) {
            return;
        }
        // When deltaX is 0 but deltaY is not, the steps are 6, -4, -2, 0, which still add up to 0.
        short projectedX = (short) (deltaX > 0 ? deltaX - 6 : deltaX + 6);
        short stepX1 = (short) (deltaX > 0 ? 4 : -4);
        short stepX2 = (short) (deltaX > 0 ? 2 : -2);
        int cumulative = 0;
        int stepsTaken = 0;
        int stepIncrement = 0;
        short projectedY;
        short stepY1;
        short stepY2;
        // Vertical gaps under 8 in size, where deltaY / 8 is 0, give no vertical motion. For
        // deltaY 20 the steps are 16, 3, 1, 0.
        if (deltaY == 0 || deltaY / 8 == 0) {
            projectedY = 0;
            stepY1 = 0;
            stepY2 = 0;
        } else {
            projectedY = (short) (deltaY > 0 ? deltaY - 4 : deltaY + 4);
            stepY1 = (short) (deltaY > 0 ? 3 : -3);
            stepY2 = (short) (deltaY > 0 ? 1 : -1);
        }
        this.offsetsX = new short[]{projectedX, stepX1, stepX2, 0};
        this.offsetsY = new short[]{projectedY, stepY1, stepY2, 0};
    }

    void setTarget(int x, int y) {
        // The start is taken from the current position, so call this before the move begins; the
        // coordinates are narrowed to short.
        this.startX = (short) this.x;
        this.startY = (short) this.y;
        this.targetX = (short) x;
        this.targetY = (short) y;
    }

    public void setState(byte state) {
        // Setting the same state again only restarts its frames; the saved state and frame keep
        // their earlier values, so restoreState never returns to the state it leaves.
        if (this.state != state) {
            this.previousState = this.state;
            this.savedFrameIndex = this.frameIndex;
        }
        this.frameIndex = 0;
        this.state = state;
    }

    /**
     * Used when the hit reaction in state 4 ends, to resume the interrupted animation at its saved
     * frame.
     */
    public void restoreState() {
        this.frameIndex = this.savedFrameIndex;
        this.state = this.previousState;
    }

    /**
     * Refills hp and currentDefense to their full values; setLevel calls it after refreshStats so
     * the new maxima apply.
     */
    public void syncStats() {
        this.hp = this.maxHp;
        this.currentDefense = this.defense;
    }

    public void setLevel(int level) {
        // The new level is stored before stats are computed, so they reflect the new level.
        this.level = (byte) level;
        refreshStats();
        syncStats();
    }

    // Runs every script row of the current action whose step equals scriptStep.
    void executeActions() {
        // Returns without advancing scriptStep when there is no action, when the script is not
        // ready or when it is done.
        if (this.unitData == null || !this.scriptReady || this.scriptDone) {
            return;
        }
        if (this.delayTicks > 0) {
            this.delayTicks--;
            return;
        }
        // At step 0 the unit registers with BattleScreen as the one acting.
        if (this.scriptStep == 0) {
            BattleScreen.resetActing(this);
        }
        // Step 3 arms every target: each becomes targetable again and may gain rage once, the
        // attacker's own rage gain is armed, and the magic roll for this action is made.
        if (this.scriptStep == 3 && this.targets != null) {
            for (int i = 0; i < this.targets.length; i++) {
                this.targets[i].bonusGuardAvailable = true;
                this.targets[i].targetable = true;
            }
            this.guardPending = true;
            this.delayTicks = (byte) 0;
            this.allDead = rollEvade();
        }
        int styleParam1 = 0;
        int styleParam2 = 0;
        int styleParam3 = 0;
        int styleParam4 = 0;
        int styleParam5 = 0;
        int styleParam6 = 0;
        int styleParam7 = 0;
        // All rows are scanned on each call, so several rows may share a step and run in table
        // order.
        for (int row = 0; row < this.unitData.rawTable.length; row++) {
            short cmd = this.unitData.rawTable[row][0];
            // Once the unit is dead, only command 23 still runs, so a script can still end the
            // action through flee.
            if (this.unitData.rawTable[row][1] == this.scriptStep && (isAlive() || cmd == 23)) {
                switch (cmd) {
                    case 0:
                        setState((byte) this.unitData.rawTable[row][2]);
                        break;
                    // Puts every target into the state given in column 2.
                    case 1: {
                        byte targetState = (byte) this.unitData.rawTable[row][2];
                        for (int j = 0; j < this.targets.length; j++) {
                            this.targets[j].setState(targetState);
                        }
                        break;
                    }
                    // Moves next to the first target, with the horizontal gap in column 2 mirrored
                    // for enemies and the vertical gap in column 3.
                    case 2:
                        setTarget(this.targets[0].x + this.unitData.rawTable[row][2] * (isEnemy() ? -1 : 1), this.targets[0].y + this.unitData.rawTable[row][3]);
                        break;
                    // Sets the unit's own cell as the destination of the return move.
                    case 3:
                        setTarget(BattleScreen.cellPositions[this.posIndex][0], BattleScreen.cellPositions[this.posIndex][1]);
                        break;
                    case 4: {
                        short formationSlot = this.unitData.rawTable[row][2];
                        // Enemies swap formation slots 0 and 2 and keep slot 1, so slot 0 in an
                        // enemy script means slot 2 on screen.
                        if (isEnemy() && formationSlot != 1) {
                            formationSlot = (short) (formationSlot == 0 ? 2 : 0);
                        }
                        setTarget(BattleScreen.slotPositions[formationSlot][0] + this.unitData.rawTable[row][3] * (isEnemy() ? -1 : 1), BattleScreen.slotPositions[formationSlot][1] + this.unitData.rawTable[row][4]);
                        break;
                    }
                    // Spawns an effect at the unit's own position. Command 5 adds it now with
                    // addSprite; command 8 queues it with addPending.
                    case 5:
                    case 8: {
                        short imageId = this.unitData.rawTable[row][2];
                        int posX = this.x + this.unitData.rawTable[row][3] * (isEnemy() ? -1 : 1);
                        int posY = this.y + this.unitData.rawTable[row][4];
                        // The facing flag in the row is inverted for enemies, so script data can
                        // be written for the player side.
                        short facingLeft = this.unitData.rawTable[row][5];
                        if (isEnemy()) {
                            facingLeft = (short) (facingLeft == 0 ? 1 : 0);
                        }
                        short zOffsetType = this.unitData.rawTable[row][6];
                        short zVal = Camera.levelScore(zOffsetType);
                        if (cmd == 5) {
                            ActionQueue.addSprite(posX, posY, imageId, facingLeft, this.y + zVal);
                        } else {
                            ActionQueue.addPending(posX, posY, imageId, facingLeft, this.y + zVal);
                        }
                        break;
                    }
                    // Spawns an effect on each target. A zero flag in column 2 reaches all
                    // targets; any other value only reaches those still targetable after
                    // checkDodge.
                    case 6:
                    case 9:
                        for (int j = 0; j < this.targets.length; j++) {
                            if ((byte) this.unitData.rawTable[row][2] == 0 || this.targets[j].targetable) {
                                short imageId = this.unitData.rawTable[row][3];
                                int posX = this.targets[j].x + this.unitData.rawTable[row][4] * (isEnemy() ? -1 : 1);
                                int posY = this.targets[j].y + this.unitData.rawTable[row][5];
                                short facingLeft = this.unitData.rawTable[row][6];
                                // Facing is inverted when the target is a player unit, the
                                // opposite of commands 5 and 8, because here the effect faces from
                                // the target's side.
                                if (!this.targets[j].isEnemy()) {
                                    facingLeft = (short) (facingLeft == 0 ? 1 : 0);
                                }
                                short zOffsetType = this.unitData.rawTable[row][7];
                                short zVal = Camera.levelScore(zOffsetType);
                                if (cmd == 6) {
                                    ActionQueue.addSprite(posX, posY, imageId, facingLeft, this.targets[j].y + zVal);
                                } else {
                                    ActionQueue.addPending(posX, posY, imageId, facingLeft, this.targets[j].y + zVal);
                                }
                            }
                        }
                        break;
                    // Spawns an effect at a formation slot; depth uses the effect's own y, not
                    // that of a unit.
                    case 7:
                    case 10: {
                        short imageId = this.unitData.rawTable[row][2];
                        short formationSlot = this.unitData.rawTable[row][3];
                        if (isEnemy() && formationSlot != 1) {
                            formationSlot = (byte) (formationSlot == 0 ? 2 : 0);
                        }
                        int posX = BattleScreen.slotPositions[formationSlot][0] + this.unitData.rawTable[row][4] * (isEnemy() ? -1 : 1);
                        int posY = BattleScreen.slotPositions[formationSlot][1] + this.unitData.rawTable[row][5];
                        short facingLeft = this.unitData.rawTable[row][6];
                        if (isEnemy()) {
                            facingLeft = (short) (facingLeft == 0 ? 1 : 0);
                        }
                        short zOffsetType = this.unitData.rawTable[row][7];
                        short zVal = Camera.levelScore(zOffsetType);
                        if (cmd == 7) {
                            ActionQueue.addSprite(posX, posY, imageId, facingLeft, posY + zVal);
                        } else {
                            ActionQueue.addPending(posX, posY, imageId, facingLeft, posY + zVal);
                        }
                        break;
                    }
                    case 11: {
                        short spriteId = this.unitData.rawTable[row][2];
                        byte releaseState = (byte) this.unitData.rawTable[row][3];
                        // The action's rank picks the outcome: 3 heals, 4 to 7 apply a support
                        // effect, and any other rank deals damage.
                        switch (this.unitData.rank) {
                            case 3:
                                heal(spriteId);
                                // continue moves on to the next row; without it control would fall
                                // into case 12 and also run checkDodge.
                                continue;
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                                applyEffect(this.unitData.rank);
                                continue;
                            default: {
                                byte bladeGrade = DatabaseReaders.equippedGrade(this, Equipment.typeBlade);
                                Equipment equip = DatabaseReaders.equipDefs[Equipment.typeBlade];
                                // The steal check runs before dealDamage, because applyGuard
                                // inside it clears guardPending for player units; only the first
                                // damage row of the action can then trigger the steal.
                                if (bladeGrade >= 0 && this.guardPending) {
                                    stealItem(ResourceLoader.records[equip.id + equip.kind].value, true);
                                }
                                // Column 2 is the scale passed to percentOf for each hit, and a
                                // value of 1 in column 3 lets a hit that kills move the target to
                                // the death state.
                                dealDamage(spriteId, releaseState == 1);
                                continue;
                            }
                        }
                    }
                    // Rolls evasion for every target; those that evade are marked untargetable and
                    // step aside.
                    case 12:
                        checkDodge();
                        break;
                    case 13:
                        clearDeathMarks();
                        break;
                    // Inflicts the status row named by unitData.agility on each target that passes
                    // canCast.
                    case 16:
                        for (int j = 0; j < this.targets.length; j++) {
                            int skillLevel = this.unitData.intellect;
                            // An enemy attacking a player who has the Sword equipment loses chance
                            // by that record's value, not below 0. With a chance of 40 and a value
                            // of 15 the roll uses 25.
                            if (this.teamType == 1 && this.targets[j].teamType == 0 && DatabaseReaders.equippedGrade(this.targets[j], Equipment.typeSword) != -1) {
                                Equipment equip = DatabaseReaders.equipDefs[Equipment.typeSword];
                                skillLevel = Math.max(0, skillLevel - ResourceLoader.records[equip.id + equip.kind].value);
                            }
                            if (this.targets[j].canCast(this.unitData.agility, skillLevel, this.unitData.maxHp)) {
                                // Column 0 of the row receives unitData.maxMp, which
                                // tickStatusEffects counts down, and column 1 receives
                                // unitData.maxHp, the strength later compared by canCast.
                                this.targets[j].addStatus(this.unitData.agility, this.unitData.maxHp, this.unitData.maxMp);
                            }
                        }
                        break;
                    case 17:
                        for (int j = 0; j < this.targets.length; j++) {
                            // unitData.rageCap is used here as a status code for applyState.
                            this.targets[j].applyState(this.unitData.rageCap);
                        }
                        break;
                    case 18:
                        // The pause holds this script and, since update reads the same counter,
                        // the unit's animation too.
                        this.delayTicks = (byte) this.unitData.rawTable[row][2];
                        break;
                    case 19:
                        setState((byte) 10);
                        break;
                    case 20:
                        BattleScreen.formation = (byte) this.unitData.rawTable[row][2];
                        break;
                    case 21:
                        DatabaseReaders.setFlashColor(this.unitData.rawTable[row][3], this.unitData.rawTable[row][2]);
                        break;
                    case 22:
                        DatabaseReaders.shakeTimer = this.unitData.rawTable[row][2];
                        DatabaseReaders.shakeAmount = this.unitData.rawTable[row][3];
                        break;
                    // Allowed even for a dead unit; flee either starts state 11 or ends the action
                    // at once.
                    case 23:
                        flee();
                        break;
                    case 24: {
                        // A fixed chance of 100, shown to the player.
                        int stealProbability = 100;
                        System.out.println("\u5077\u7a83");
                        stealItem(stealProbability, true);
                        break;
                    }
                }
            }
        }
        // Advances on every call that passes the gates above, even when no row matched the step.
        this.scriptStep++;
    }

    /**
     * Called once per finished action from state 11; each positive column 0 drops by one.
     */
    void tickStatusEffects() {
        for (int i = 0; i < this.statusEffects.length; i++) {
            if (this.statusEffects[i][0] > 0) {
                this.statusEffects[i][0] = (short) (this.statusEffects[i][0] - 1);
            }
            // A row whose count reaches 0 is replaced with a new zeroed row, which also clears its
            // strength in column 1; negative counts stay as they are.
            if (this.statusEffects[i][0] == 0) {
                this.statusEffects[i] = new short[2];
            }
        }
    }

    void applyState(int state) {
        Object debug = null;
        // When BattleState.verifyChecksumA reports true, no state or status changes.
        if (BattleState.verifyChecksumA()) {
            return;
        }
        switch (state) {
            // Code 1 sends the unit back to idle and leaves status rows as they are.
            case 1:
                setState((byte) 0);
                break;
            // Code 9 clears five status rows at once: 3, 5, 6, 7 and 8.
            case 9:
                this.statusEffects[6] = new short[2];
                this.statusEffects[3] = new short[2];
                this.statusEffects[5] = new short[2];
                this.statusEffects[7] = new short[2];
                this.statusEffects[8] = new short[2];
                break;
            // Any other code clears the row with that number, so codes must lie from 0 to 9.
            default:
                this.statusEffects[state] = new short[2];
                break;
        }
    }

    /**
     * Succeeds only for a live, targetable unit that passes the roll, and only if the row is free
     * or its current strength is not above the new one. An existing strength of 30 is replaced by
     * 30 or more, never by 20.
     */
    private boolean canCast(int statusId, int skillLevel, int maxHp) {
        if (this.targetable && isAlive() && SpriteRenderer.rollPercent(skillLevel) && (!hasStatus(statusId) || this.statusEffects[statusId][1] <= maxHp)) {
            return true;
        }
        return false;
    }

    /**
     * New entries start at age 0; drawFloatingTexts moves and ages them.
     */
    void addFloatingText(int x, int y, int resourceId, int index) {
        this.floatingTexts.addElement(new int[]{x, y, resourceId, index, 0});
    }

    private void drawFloatingTexts() {
        if (this.floatingTexts.size() <= 0) {
            return;
        }
        // Walks from the end so removing an entry does not skip the next one.
        for (int i = this.floatingTexts.size() - 1; i >= 0; i--) {
            int[] entry = (int[]) this.floatingTexts.elementAt(i);
            int x = entry[0];
            int y = entry[1];
            int resourceId = entry[2];
            int index = entry[3];
            // Each text is drawn twice: once with color 0 one step lower, then with color 16711680
            // at y.
            SpriteRenderer.addText(this.damageLabels[index % this.damageLabels.length], x, y + 1, (byte) 5, 0, resourceId);
            SpriteRenderer.addText(this.damageLabels[index % this.damageLabels.length], x, y, (byte) 5, 16711680, resourceId);
            // The age rises before the checks, so the text rises by 5 on its first nine draws, 45
            // in all, and is removed after its fifteenth draw.
            entry[4]++;
            if (entry[4] < 10) {
                entry[1] -= 5;
            }
            if (entry[4] > 14) {
                this.floatingTexts.removeElementAt(i);
            }
        }
    }

    /**
     * Overwrites the row even if the status is already active, then shows the status label above
     * the unit.
     */
    private void addStatus(int statusId, int duration, int resourceId) {
        this.statusEffects[statusId][0] = (short) resourceId;
        this.statusEffects[statusId][1] = (short) duration;
        addFloatingText(this.x, this.y - 32, 11000, statusId);
    }

    private void applyGuard() {
        // Enemies never gain rage, and the gain happens at most once per action because
        // guardPending is cleared.
        if (this.teamType != 0 || !this.guardPending) {
            return;
        }
        // Actions with typeId below 3 give 5 rage; all others give 10.
        if (this.unitData.typeId < 3) {
            this.rage = (short) (this.rage + 5);
        } else {
            this.rage = (short) (this.rage + 10);
        }
        this.rage = (short) Math.min(this.rage, this.rageCap);
        this.guardPending = false;
    }

    private void applyBonusGuard(Unit target, boolean cancel) {
        // Only player targets gain rage. The flag checked here is the target's own, set at step 3.
        // A hit adds randomRange(7, 8) and clears it, so later hits of this action add nothing; a
        // dodge adds 5 and leaves it set.
        if (target.teamType != 0 || !target.bonusGuardAvailable) {
            return;
        }
        if (cancel) {
            target.rage = (short) (target.rage + SpriteRenderer.randomRange(7, 8));
            target.bonusGuardAvailable = false;
        } else {
            target.rage = (short) (target.rage + 5);
        }
        target.rage = (short) Math.min(target.rage, this.rageCap);
    }

    /**
     * A live unit plays state 11, which ends the action when its tick runs; a dead unit ends the
     * action at once with the same steps.
     */
    void flee() {
        if (isAlive()) {
            setState((byte) 11);
            return;
        }
        reset();
        BattleScreen.clearAllActing();
        this.actionCount++;
        notifyFinished();
    }

    /**
     * Clears everything executeActions depends on, so the next action must set scriptReady and
     * targets again.
     */
    void reset() {
        this.scriptReady = false;
        this.targets = null;
        this.tempCount = 0;
        this.scriptStep = 0;
        this.scriptDone = false;
    }

    /**
     * Called from script command 12; needs targets to be non-null.
     */
    private void checkDodge() {
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].targetable = isAttackable(this.targets[i]);
            if (!this.targets[i].targetable) {
                // Evading targets get effect 1 of kind 5 and move to state 8, the step aside.
                BattleScreen.addEffect(1, 5, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                this.targets[i].setState((byte) 8);
            }
        }
    }

    /**
     * Sends targets still in the step-aside state 8 to state 9, which steps them back; other
     * targets are left alone.
     */
    private void clearDeathMarks() {
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i].state == 8) {
                this.targets[i].setState((byte) 9);
            }
        }
    }

    /**
     * A target with status row 1 or 7 active can never evade; otherwise it evades when rollPercent
     * succeeds with its evasion.
     */
    boolean isAttackable(Unit target) {
        if (target.isStunned()) {
            return true;
        }
        return !SpriteRenderer.rollPercent(target.evasion);
    }

    private void dealDamage(int damage, boolean z) {
        // The attacker's rage gain comes before any hit, once per action.
        applyGuard();
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i].targetable) {
                applyBonusGuard(this.targets[i], true);
                this.targets[i].lastDamage = BattleScreen.calcDamage(this, this.targets[i], this.unitData);
                // The damage from calcDamage is scaled by the row value through percentOf; when
                // the result is 0, the hit still removes 1.
                this.targets[i].lastDamage = Math.max(1, SpriteRenderer.percentOf(this.targets[i].lastDamage, damage));
                // Actions with typeId 36 replace the damage with the target's whole hp, so the hit
                // always takes hp to 0.
                if (this.unitData.typeId == 36) {
                    this.targets[i].lastDamage = this.targets[i].hp;
                }
                BattleScreen.addEffect(this.targets[i].lastDamage, this.allDead ? 2 : 0, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                // hp is floored at 0, so isAlive turns false exactly when a hit reaches or passes
                // the remaining hp.
                this.targets[i].hp -= this.targets[i].lastDamage;
                this.targets[i].hp = Math.max(0, this.targets[i].hp);
                // Every landed hit clears status row 8.
                this.targets[i].clearShield();
                if (this.allDead) {
                    DatabaseReaders.drawHeroEffect2(16711680, 6500);
                }
                // Without the kill flag from the script row, a target at 0 hp still plays the hit
                // reaction instead of the death state.
                if (z && !this.targets[i].isAlive()) {
                    this.targets[i].setState((byte) 5);
                } else {
                    this.targets[i].setState((byte) 4);
                }
            } else {
                applyBonusGuard(this.targets[i], false);
            }
        }
    }

    /**
     * Heals every target, even one that evaded or is at 0 hp, with calcHeal scaled by percent
     * through percentOf and capped at maxHp.
     */
    private void heal(int percent) {
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i].lastDamage = BattleScreen.calcHeal(this.targets[i], this.unitData);
            this.targets[i].lastDamage = SpriteRenderer.percentOf(this.targets[i].lastDamage, percent);
            BattleScreen.addEffect(this.targets[i].lastDamage, 1, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
            this.targets[i].hp += this.targets[i].lastDamage;
            this.targets[i].hp = Math.min(this.targets[i].maxHp, this.targets[i].hp);
        }
    }

    /**
     * Support effects by rank: 4 restores hp, 5 restores currentDefense, 6 does both, and 7 adds
     * rage; each value is percentOf a target maximum plus a flat amount from unitData.
     */
    private void applyEffect(byte rank) {
        switch (rank) {
            case 4:
                for (int i = 0; i < this.targets.length; i++) {
                    this.targets[i].lastDamage = SpriteRenderer.percentOf(this.targets[i].maxHp, this.unitData.speed) + this.unitData.exp;
                    BattleScreen.addEffect(this.targets[i].lastDamage, 1, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                    this.targets[i].hp += this.targets[i].lastDamage;
                    this.targets[i].hp = Math.min(this.targets[i].maxHp, this.targets[i].hp);
                    // A target in the death state is set straight to idle; the field is assigned
                    // directly, so previousState and the frame index are left as they were.
                    if (this.targets[i].state == 5) {
                        this.targets[i].state = 0;
                    }
                }
                break;
            case 5:
                for (int i = 0; i < this.targets.length; i++) {
                    // currentDefense is refilled by a share of full defense plus unitData.gold,
                    // never past defense.
                    this.targets[i].lastDamage = SpriteRenderer.percentOf(this.targets[i].defense, this.unitData.crit) + this.unitData.gold;
                    BattleScreen.addEffect(this.targets[i].lastDamage, 6, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                    this.targets[i].currentDefense += this.targets[i].lastDamage;
                    this.targets[i].currentDefense = (short) Math.min(this.targets[i].defense, this.targets[i].currentDefense);
                }
                break;
            case 6:
                for (int i = 0; i < this.targets.length; i++) {
                    // Both amounts are computed before either is applied and shown as two effects,
                    // the second offset by 10 and -15 so they do not overlap.
                    int percentOf = SpriteRenderer.percentOf(this.targets[i].maxHp, this.unitData.speed) + this.unitData.exp;
                    int percentOf2 = SpriteRenderer.percentOf(this.targets[i].defense, this.unitData.crit) + this.unitData.gold;
                    this.targets[i].lastDamage = percentOf;
                    BattleScreen.addEffect(percentOf, 1, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                    BattleScreen.addEffect(percentOf2, 6, this.targets[i].x + 10, this.targets[i].y - 15, this.targets[i].y + 3000);
                    this.targets[i].hp += this.targets[i].lastDamage;
                    this.targets[i].hp = Math.min(this.targets[i].maxHp, this.targets[i].hp);
                    this.targets[i].currentDefense += percentOf2;
                    this.targets[i].currentDefense = (short) Math.min(this.targets[i].defense, this.targets[i].currentDefense);
                }
                break;
            // Rage rises by a share of the target's own rageCap and stops at that cap.
            case 7:
                for (int i = 0; i < this.targets.length; i++) {
                    this.targets[i].lastDamage = SpriteRenderer.percentOf(this.targets[i].rageCap, this.unitData.dodge);
                    BattleScreen.addEffect(this.targets[i].lastDamage, 0, this.targets[i].x, this.targets[i].y, this.targets[i].y + 3000);
                    this.targets[i].rage += this.targets[i].lastDamage;
                    this.targets[i].rage = (short) Math.min(this.targets[i].rageCap, this.targets[i].rage);
                }
                break;
        }
    }

    boolean isAlive() {
        return this.hp > 0;
    }

    /**
     * The roll against magic made at script step 3; its result is stored in allDead.
     */
    private boolean rollEvade() {
        return SpriteRenderer.rollPercent(this.magic);
    }

    boolean isEnemy() {
        return this.teamType == 1;
    }

    boolean hasStatus(int statusId) {
        return this.statusEffects[statusId][0] != 0;
    }

    /**
     * Status rows 1 and 7 both count as stunned: the idle animation freezes and evasion is
     * skipped.
     */
    boolean isStunned() {
        return hasStatus(1) || hasStatus(7);
    }

    /**
     * Replaces row 8 with a zeroed row; dealDamage calls this on every landed hit.
     */
    void clearShield() {
        this.statusEffects[8] = new short[2];
    }

    public void setOwner(ScriptPlayer owner, short ownerId) {
        this.owner = owner;
        this.ownerId = ownerId;
    }

    /**
     * The owner is cleared after the call, so a second call does nothing.
     */
    public void notifyFinished() {
        if (this.owner == null) {
            return;
        }
        this.owner.complete((int) this.ownerId);
        this.owner = null;
    }

    /**
     * Category 0 always counts 0; otherwise counts the slots whose definition has that slot value.
     */
    public int countEquipped(int categoryType) {
        if (categoryType == 0) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < this.equipment.length; i++) {
            if (this.equipment[i] != null && DatabaseReaders.equipDefs[this.equipment[i][0]].slot == categoryType) {
                count++;
            }
        }
        return count;
    }

    /**
     * The count is passed minus one, so one matching piece gives 0 and none gives -1.
     */
    public int[] getSkillLevels(int category) {
        return DatabaseReaders.sumSuitBonus(category, countEquipped(category) - 1);
    }

    /**
     * Returns the row indexes of fighterFrames whose column for the item's category contains the
     * quality; a row with several matches appears once per match.
     */
    public int[] findTalentIndices(byte quality) {
        Vector vector = new Vector();
        byte categoryType = Equipment.getCategoryType(quality);
        for (int i = 0; i < ResourceLoader.fighterFrames.length; i++) {
            for (int j = 0; j < ResourceLoader.fighterFrames[i][categoryType].length; j++) {
                if (ResourceLoader.fighterFrames[i][categoryType][j] == quality) {
                    vector.addElement(i + "");
                }
            }
        }
        int[] result = new int[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            result[k] = Integer.parseInt((String) vector.elementAt(k));
        }
        return result;
    }

    public boolean tryEquip(int i) {
        boolean equipped = false;
        // entry[1] is an item id that indexOf turns into a position in equipDefs.
        short[] entry = (short[]) DatabaseReaders.bagItems.elementAt(i);
        Equipment equip = DatabaseReaders.equipDefs[DatabaseReaders.indexOf(entry[1])];
        byte categoryType = Equipment.getCategoryType(equip.quality);
        int[] findTalentIndices = findTalentIndices(equip.quality);
        for (int i2 = 0; i2 < findTalentIndices.length; i2++) {
            // Only units listed for the item try to equip it from the bag, through
            // tryEquipFromBag.
            if (findTalentIndices[i2] == this.unitIndex) {
                equipped = DatabaseReaders.tryEquipFromBag(this, categoryType, i);
                break;
            }
        }
        // The message lists every allowed hero name. It also appears when an allowed unit fails to
        // equip, since it only depends on the result.
        if (!equipped) {
            String str = "";
            for (int i3 = 0; i3 < findTalentIndices.length; i3++) {
                str = new StringBuffer().append(str).append(i3 == 0 ? "" : "\u3001").append(DatabaseReaders.heroes[findTalentIndices[i3]].name).toString();
            }
            String message = new StringBuffer().append(str).append("\u4e13\u5c5e\u88c5\u5907").toString();
            GameCanvas.queueDialog(new String[]{message});
        }
        return equipped;
    }

    /**
     * For each target, in order, a message is added if it has no items or all are taken; otherwise
     * the roll decides. A failed roll adds no message.
     */
    void stealItem(int chance, boolean show) {
        Vector vector = new Vector();
        for (int i = 0; i < this.targets.length; i++) {
            if (this.targets[i].stealableItems == null) {
                vector.addElement(this.targets[i].name + "\u8eab\u4e0a\u7a7a\u65e0\u4e00\u7269");
            } else if (this.targets[i].stolenCount >= this.targets[i].stealableItems.length) {
                vector.addElement(this.targets[i].name + "\u5df2\u7ecf\u5077\u8fc7\u4e86");
            } else if (SpriteRenderer.randomRange(0, 99) < chance) {
                DatabaseReaders.tryGrantItem(0, this.targets[i].stealableItems[this.targets[i].stolenCount], 1, false);
                Grade grade = DatabaseReaders.consumableDefs[this.targets[i].stealableItems[this.targets[i].stolenCount]];
                vector.addElement("\u83b7\u5f97#" + grade.getSymbol() + grade.name + "#A");
                this.targets[i].stolenCount++;
                // After one successful steal the loop stops, so later targets get neither a roll
                // nor a message.
                break;
            }
        }
        // Messages are only shown when show is true and at least one was collected.
        if (show && vector.size() > 0) {
            String[] lines = new String[vector.size()];
            vector.copyInto(lines);
            GameCanvas.queueDialog(lines);
        }
    }
}
