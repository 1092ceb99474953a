/*
 * Runs a turn-based battle between units of team 0 (the party) and team 1 (enemies), with team 2
 * treated as team 0's ally when targets are chosen, all held in one static units array. initBattle
 * places each unit on one of twelve screen cells and resets the turn pattern. After that, update()
 * advances a byte state machine each frame, while paint() queues sprites and, in several states,
 * also does that state's work. A repeating row of speedPatterns, chosen from status-effect speed
 * gaps, decides which side acts next, and advancePattern, findReadyUnit and each unit's paused
 * flag pick the actor. handleKey and the automatic path build an action and its targets, then hand
 * it to the unit's script by setting scriptReady, and rewards and level-ups are applied on the
 * first frame of their states and drawn on later ones.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All battle data lives in static fields so the static helpers (targeting, damage, script flags)
 * can reach the current battle without an instance; only one battle can be active at a time.
 */
public final class BattleScreen {

    /**
     * Set by the constructor and later used to schedule timer task 9 when leaving the battle and
     * to set up the shop sprite grid.
     */
    static DatabaseReaders host;
    GameCanvas manager;
    public static final int[][] slotPositions = {
            {50, 140}, {104, 140}, {158, 140}
    };

    /**
     * Pixel spot for each posIndex. initBattle gives team-1 units cells 0–5 and team-0 units cells
     * 6–11; target pointers are drawn 30 px right of cells below 6 and 30 px left, with the other
     * image variant, for cells 6 and above.
     */
    public static final int[][] cellPositions = {
            {50, 120}, {35, 120}, {50, 140}, {35, 150}, {50, 160}, {35, 180}, // 像素
            {158, 120}, {173, 140}, {158, 150}, {138, 150}, {158, 160}, {173, 180},

    };

    /**
     * Row of speedPatterns used when both sides have equal speed gaps; computeSpeedLevel shifts it
     * by the gap difference and clamps it to 0–9.
     */
    public static int baseSpeed = 4;

    /**
     * Each row is a repeating cycle of which team gets the next action slot (0 or 1). Rows further
     * down hold more 1s: row 4 alternates, row 0 gives team 1 one slot in four, row 9 gives it
     * three in four. patternIndex walks the current row and wraps to 0.
     */
    public static final byte[][] speedPatterns = {
        /* 0 */{0, 0, 0, 1},
        /* 1 */{0, 0, 0, 1, 0, 0, 1},
        /* 2 */{0, 0, 1},
        /* 3 */{0, 0, 1, 0, 1},
        /* 4 */{0, 1},
        /* 5 */{1, 0},
        /* 6 */{1, 1, 0, 1, 0},
        /* 7 */{1, 1, 0},
        /* 8 */{1, 1, 1, 0, 1, 1, 0},
        /* 9 */{1, 1, 1, 0},
    };
    /**
     * Recomputed in advanceTurn just before advancePattern, which compares patternIndex against
     * the new row's length, so a shorter row sends the index back to 0: index 5 moving onto row
     * {0, 1} gives 6 >= 2, hence 0.
     */
    public static int speedLevel = 1;
    /**
     * Position inside speedPatterns[speedLevel] of the slot now acting; drawSpeedGrid reads it
     * modulo the row length, so a row change cannot push its tiles out of range.
     */
    private static int patternIndex = 0;
    /**
     * Every acting unit of the battle, in the order initBattle added them: party first, then
     * enemies. activeIndex, targetIndex and posTo entries index this array, while posIndex and
     * cursor name screen cells.
     */
    public static Unit[] units;
    /**
     * Shared counter whose meaning depends on the state: frames of the start banner in state 0,
     * the highlighted cell during target choice (state 3), the slide-in step of the reward and
     * level-up panels (0–3), and the delay before leaving a defeat.
     */
    private static int cursor = 0;  //菜单光标位置
    /**
     * 0 start banner, 1 actions resolving, 2 action wheel, 3 target choice, 4 actor's turn start,
     * 5 item list, 7 skill list, 8 round end, 9 and 10 shop, 11 rewards, 12 level-up, 13 leaving.
     * Change it through setState so phase, lastState and turnCounter stay in step.
     */
    public static byte state = 0; //状态
    /**
     * State before the last setState; target choice returns to it on cancel and checks it for 5 to
     * know an item must be consumed.
     */
    private static byte lastState = 0;
    /**
     * Written only by updateOutcome, once per frame in state 1; resetRound and
     * handleConfirmVictory read it afterwards.
     */
    public static byte outcome;  //结果 	-1：继续，0：失败，1：胜利，2：逃跑
    public static boolean victory;  //胜利
    /**
     * Picks the alternate backdrop in paintFrame and makes totalExp count each enemy's stamina
     * four times.
     */
    static boolean useAltLayout;
    /**
     * When set, a defeat does not trigger requestPay(5), menu option 4 only shows a dialog, and
     * handleConfirmVictory calls updateHeroes before scheduling task 9.
     */
    static boolean noSkip;
    /**
     * When on, showActing commits party turns through finishAction just as for enemies, and keys
     * other than 48 are ignored on the action wheel.
     */
    private static boolean autoFight;
    static byte pendingType = -1;
    /**
     * Team whose slot is current; it always comes from a speedPatterns entry, so it is 0 or 1 and
     * team-2 units never match in findReadyUnit.
     */
    static int activeSlotType = 0;  //当前行动的阵营
    /**
     * Index into units of the unit whose turn it is, or -1 after findReadyUnit found nobody;
     * advanceTurn treats -1 as a request to shift the pattern again.
     */
    static byte activeIndex = 0;  //活动单位
    /**
     * Forces outcome 2 in updateOutcome, ahead of the win and loss checks.
     */
    static boolean retreatBlocked;
    /**
     * While false, advanceTurn does nothing and the auto label is not drawn; initBattle sets it
     * back to true.
     */
    static boolean battleRunning = true;
    Vector teamList = new Vector();   //队伍列表
    static final byte[] cooldownTable = new byte[]{80,72,64,57,51,45,40,36,32,28,25};
    /**
     * True while the speed-queue strip slides by one tile; drawSpeedGrid clears it on the tenth
     * frame and advanceTurn waits for that before opening the next turn.
     */
    boolean queueShifting = false;
    byte animFrame = 0;
    /**
     * Makes the speed recalculation and actor lookup in advanceTurn happen once per turn, even
     * though advanceTurn is called every frame while the slide plays.
     */
    boolean turnPrepared = false;
    /**
     * Index into units of the main target; assignTargets puts it first, so it must be set before
     * assignTargets runs.
     */
    private static byte targetIndex;
    /**
     * Kept across frames so runActorTurn can redraw the poison or stun line for the whole wait.
     */
    String message;
    static int phase = 0;  //行动阶段
    static byte chosenUnit = -1;
    /**
     * Background choice in paintFrame: 0 draws an image backdrop, 1 and 2 call drawHeroEffect2
     * with black and white.
     */
    static byte formation;
    /**
     * Row 0 holds x offsets and row 1 y offsets for each frame of a floating number or icon; the
     * nine columns also set how many frames such an effect lives, rising 35 px and then holding.
     */
    byte[][] offsets = {

        {0, 0, 0, 0, 0, 0, 0, 0, 0,},
        {0, -12, -18, -26, -30, -32, -35, -35, -35,}

    };  //绘制偏移量
    /**
     * Each entry is int[6] {value, type, x, y, frame, z}; paintEffects advances frame and removes
     * the entry when it is done.
     */
    static Vector effectQueue = new Vector();  //特效队列
    /**
     * Set to 0 when a turn opens and moved by the arrow and digit keys in state 2; the confirm
     * branch of handleKey runs the option it names.
     */
    public static int menuChoice;  //活动单位菜单的选择
    /**
     * False on every eighth frame, so the wheel highlight blinks.
     */
    boolean showIcon;
    /**
     * Source rectangle of the party portrait for each unitType; drawUnitCard indexes it with
     * unitType, so only types 0–3 fit.
     */
    static int[][] portraitBounds = new int[][]{
        {46, 0, 96, 126},
        {36, 0, 96, 126},
        {56, 0, 96, 126},
        {0, 0, 0, 0},};
    /**
     * Moved by the down and up keys during target choice between units.length - party size + 1 and
     * units.length; six units with three heroes keep it within 4–6.
     */
    int reserveCount;
    boolean reserveSpawned;
    /**
     * Multiplier applied to totalExp in settleRewards.
     */
    byte expRate = 1;
    byte goldRate = 1;  //战斗奖励的金钱系数
    /**
     * Frames spent in the current state, reset by setState; reward and level-up states use the
     * value 0 to run their one-time work.
     */
    static int turnCounter;
    /**
     * Includes the bonuses that collectSetBonuses adds before the gold is banked.
     */
    int goldReward;  //金钱总量
    int expReward;  //经验总量
    /**
     * Rows of {kind, id, count}; when drawn, kind 0 is looked up in consumableDefs and kind 1 in
     * equipDefs.
     */
    int[][] rewardItems;
    String rewardedName;  //升级角色名称
    int rewardLevel;  //升级后的等级
    static boolean pauseFlag = false;

    /**
     * Keeps the host in the static field and the canvas singleton; no battle data is built until
     * initBattle.
     */
    public BattleScreen(DatabaseReaders host) {
        this.host = host;
        manager = GameCanvas.instance;
    }

    /**
     * With units null, isSideDefeated reports false and paint skips drawing units until the next
     * initBattle.
     */
    public void releaseUnits() {
        units = null;
    }

    /**
     * Resets phase and turnCounter so every state starts its own frame counters from zero, and
     * remembers the previous state for cancel paths; setting the same state again also restarts
     * the counters.
     */
    public static void setState(byte s) {
        phase = 0;
        lastState = state;
        state = s;
        turnCounter = 0;
    }

    //初始化战斗系统
    public void initBattle() {

        // Empties the reused teamList, fills it with rows {index in its source list, team, cell}
        // for party, enemies and level NPC ids, then builds units from the party and enemy rows
        // and resets turn flow. Party cells are getTurnOrder + 6, so three heroes with {3, 1, 5}
        // stand on cells 9, 7 and 11; two enemies get cells 1 and 5.
        victory = false;
        //获得角色数据
        teamList.removeAllElements();
        byte[] turnOrder = null;
        if (DatabaseReaders.partyIndices != null) {
            for (int i = 0; i < DatabaseReaders.partyIndices.length; i++) {
                turnOrder = getTurnOrder(DatabaseReaders.partyIndices.length, 0);
                teamList.addElement(new byte[]{(byte) i, (byte) 0, (byte) (turnOrder[i] + 6)});
            }
        }
        if (DatabaseReaders.enemyTargets != null) {
            for (int i = 0; i < DatabaseReaders.enemyTargets.length; i++) {
                turnOrder = getTurnOrder(DatabaseReaders.enemyTargets.length, 1);
                teamList.addElement(new byte[]{(byte) i, (byte) 1, turnOrder[i]});
            }
        }
        if (DatabaseReaders.levelNpcIds != null) {
            for (int i = 0; i < DatabaseReaders.levelNpcIds.length; i++) {
                teamList.addElement(new byte[]{(byte) i, (byte) 2, (byte) (6)});
            }
        }
        System.out.println("fTeamV.size()----" + teamList.size());
        // One slot per teamList row: party rows first, then enemies, then NPC rows.
        units = new Unit[teamList.size()];


        for (int i = 0; i < teamList.size(); i++) {
            byte[] team = (byte[]) teamList.elementAt(i);  //从队列中取出一个角色信息。
            byte idx2 = team[0];
            byte id = team[1];
            byte pos = team[2];  //位置

            switch (id) {
                case 0: //角色
                    // Party entries are references to the shared hero objects, so hp and level
                    // changes made in battle stay on them.
                    units[i] = DatabaseReaders.heroes[DatabaseReaders.partyIndices[idx2]];
                    break;
                case 1: //敌人
                    // Enemy rows follow all party rows, so i minus the party size is the enemy's
                    // own 0-based slot; this reads partyIndices.length and needs it non-null
                    // whenever enemies exist.
                    DatabaseReaders.enemyUnits[i - DatabaseReaders.partyIndices.length].init(
                            DatabaseReaders.enemyTargets[idx2], DatabaseReaders.enemyNames[idx2]);
                    units[i] = DatabaseReaders.enemyUnits[i - DatabaseReaders.partyIndices.length];
                    break;
            }
            // Runs after the switch so party and enemies get the same status, cell and animation
            // reset.
            initUnit(units[i], id, pos);
        }


        autoFight = false;
        DatabaseReaders.levelLoading = true;
        // The wheel starts on option 1 here; advanceTurn sets it to 0 when a turn actually opens.
        menuChoice = 1;
        // The start banner in state 0 counts cursor up from this 0 to 10.
        cursor = 0;
        retreatBlocked = false;
        battleRunning = true;
        patternIndex = 0;
        activeSlotType = speedPatterns[speedLevel][patternIndex]; //根据速度表确定先行动的阵营。
        resetActed();     //将所有角色标志置为未行动。

    }

    /**
     * Gives a unit a fresh ten-row status table (column 1 holds the strength read by the speed,
     * hit-rate and row-6 damage helpers) and places it at cellPositions[pos], so pos must be 0–11.
     * It also starts the idle animation at a random frame so units do not move in step.
     */
    private static void initUnit(Unit unit, int team, int pos) {
        unit.statusEffects = new short[10][2];
        unit.actionCount = 0;  //行动次数
        unit.teamType = (byte) team;
        unit.posIndex = (byte) pos;  //位置
        unit.x = cellPositions[pos][0];
        unit.y = cellPositions[pos][1];
        unit.setState((byte) 0);
        unit.frameIndex = SpriteRenderer.randomUpTo(8);
        unit.paused = false;
        unit.reset();
    }



    /**
     * Maps how many units a side has to the cells they occupy, in list order; four units, for
     * example, take cells 2, 1, 4 and 5. Counts 1–6 are handled and any other count returns null,
     * so a side larger than six cannot be placed.
     */
    private static byte[] getTurnOrder(int count, int id) {
        byte[] ret = null;
        switch (count) {
            case 1: {
                ret = new byte[]{3};
                break;
            }
            case 2: {
                ret = new byte[]{1, 5};
                break;
            }
            case 3: {
                if (id == 1) {
                    ret = new byte[]{3, 1, 5};
                } else {
                    ret = new byte[]{3, 1, 5};
                }
                break;
            }
            case 4: {
                ret = new byte[]{2, 1, 4, 5};
                break;
            }
            case 5: {
                ret = new byte[]{3, 2, 1, 4, 5};
                break;
            }
            case 6: {
                ret = new byte[]{0, 2, 4, 1, 3, 5};
                break;
            }
        }
        return ret;
    }

    /**
     * Draws the turn queue in the top bar: four copies of one 8×8 corner piece, then, from right
     * to left, one tile per upcoming slot of the current speed row, 17 px wide for team 0 and 13
     * px for team 1. Tile i shows slot (patternIndex + i) mod row length, so with row {0, 1} and
     * patternIndex 1 the rightmost tile is team 1 and the next one team 0.
     */
    private void drawSpeedGrid(int px, int py, int pz) {
        //绘制插槽。
        SpriteRenderer.addImageRegion(0, 12, px + 208 - 48 - 34, py + 38, 70, 0, 8, 8, (byte) 2, (byte) 0, pz + 1);
        SpriteRenderer.addImageRegion(0, 12, px + 208 - 48 - 17, py + 38, 70, 0, 8, 8, (byte) 2, (byte) 1, pz + 1);
        SpriteRenderer.addImageRegion(0, 12, px + 208 - 48 - 34, py + 54, 70, 0, 8, 8, (byte) 2, (byte) 2, pz + 1);
        SpriteRenderer.addImageRegion(0, 12, px + 208 - 48 - 17, py + 54, 70, 0, 8, 8, (byte) 2, (byte) 3, pz + 1);

        // Advances the slide once per paint; on the tenth frame it ends and animFrame returns to
        // 0.
        if (queueShifting) {
            if (++animFrame > 9) {
                queueShifting = false;
                animFrame = 0;
            }
        }

        for (int i = 0; i < 7; i++) {
            // While sliding, only six tiles are drawn.
            if (queueShifting && i == 6) {
                break;
            }
            if ((patternIndex + i) == -1) {
                continue;
            }
            byte[][][] queueRegion = {{{0, 0, 17, 20}, {57, 0, 13, 20}},}; //x,y,width,height
            // On the first slide frame tiles sit 16 px left of their rest spot and move 2 px per
            // frame, reaching 0 on the ninth.
            int sx = queueShifting ? -18 + animFrame * 2 : 0;
            SpriteRenderer.addImageRect(0,
                    12,
                    px + 208 - (i + 1) * (17 + 5) + sx - 48,
                    py + 42,
                    queueRegion[0][speedPatterns[speedLevel][(patternIndex + i) % speedPatterns[speedLevel].length]],
                    (byte) 4,
                    (byte) 0,
                    pz);
        }
    }

    /**
     * Called each frame from state 1 once no unit is still acting. With a known actor it first,
     * once per turn, recomputes speedLevel, moves the pattern and looks up the next ready unit;
     * when the queue slide is not running it opens that unit's turn in state 4. If the last lookup
     * gave -1, it starts a slide, calls advancePattern and looks again.
     */
    private void advanceTurn() {
        if (!battleRunning) {
            return;
        }

        if (activeIndex != -1) {
            if (!turnPrepared) {
                turnPrepared = true;
                speedLevel = computeSpeedLevel();
                System.out.println("speedLev = " + speedLevel);
                advancePattern();
                activeIndex = findReadyUnit();
            }
            if (!queueShifting) {
                turnPrepared = false;
                for (int i = 0; i < units.length; i++) {
                    units[i].skillIndex = 0;
                }
                // State 4 runs the poison and stun checks before the unit chooses an action.
                setState((byte) 4);
                menuChoice = 0;
                // Marks the actor as having used its slot, so findReadyUnit and allUnitsActed skip
                // it until resetActed.
                units[activeIndex].paused = true;

            }
        } else {
            queueShifting = true;
            turnPrepared = true;
            advancePattern();
            activeIndex = findReadyUnit();
        }
    }

    /**
     * Team 1's gap raises the row and team 0's lowers it: with baseSpeed 4, a team-1 gap of 2 and
     * a team-0 gap of 0 give row 6, {1, 1, 0, 1, 0}, which hands team 1 three slots in five; the
     * result is clamped to 0–9.
     */
    private int computeSpeedLevel() {
        int level = baseSpeed;
        int i = computeSpeedGap(0);
        int j = computeSpeedGap(1);

        level += (j - i);

        return Math.max(Math.min(speedPatterns.length - 1, level), 0);
    }

    /**
     * Takes the largest status row 4 strength and the largest row 5 strength among the team's
     * units (maximums, not sums) and divides their difference by 50 with truncation: 120 and 30
     * give 90 / 50 = 1, and any difference under 50 either way gives 0.
     */
    private int computeSpeedGap(int team) {

        short speedUp = 0;
        short speedLow = 0;

        for (int i = 0; i < units.length; i++) {
            Unit unit = units[i];
            if (unit.teamType == team) {
                if (unit.statusEffects[4][1] > speedUp) {
                    speedUp = unit.statusEffects[4][1];
                }
                if (unit.statusEffects[5][1] > speedLow) {
                    speedLow = unit.statusEffects[5][1];
                }
            }
        }
        System.out.println("speedUp = " + speedUp + ", speedLow = " + speedLow);

        return (speedUp - speedLow) / 50;
    }

    /**
     * Moves to the next slot of the speed row in two cases. When no living unit is left unpaused,
     * the whole cycle is over: flags are cleared, the slide starts and each unit's status effects
     * tick once. When only the current team has nobody left, the next slot's team becomes the only
     * unpaused one. Otherwise nothing changes and the same team keeps the slot.
     */
    public void advancePattern() {
        if (allUnitsActed()) {
            // Wraps at the row end: in row {0, 0, 1}, index 2 goes to 0.
            patternIndex = patternIndex + 1 >= speedPatterns[speedLevel].length ? 0 : ++patternIndex;  //速度表不能越界。
            activeSlotType = speedPatterns[speedLevel][patternIndex];

            resetActed(); //全部行动完了。

            queueShifting = true;

            // Effects tick here, once per full cycle, not once per unit turn.
            for (int i = 0; i < units.length; i++) {
                units[i].tickStatusEffects();
            }
        } else if (noTargetForType()) {
            patternIndex = patternIndex + 1 >= speedPatterns[speedLevel].length ? 0 : ++patternIndex;  //速度表不能越界。
            activeSlotType = speedPatterns[speedLevel][patternIndex];

            // Pauses every unit of the other team, dead ones included, and unpauses every unit of
            // the new team, including any that acted earlier in this cycle.
            setTargetType();

            queueShifting = true;
        }

    }

    /**
     * Returns the first unit in array order that is alive, unpaused, not already queued
     * (scriptReady) and on the current team, so party units act in party order. With none, it
     * recenters the camera offset and returns -1.
     */
    public byte findReadyUnit() {
        for (int i = 0; i < units.length; i++) {
            if (!units[i].paused && units[i].isAlive() && !units[i].scriptReady && units[i].teamType == activeSlotType) //当前阵营中未行动且活着的角色
            {
                return (byte) i;
            }
        }
        Camera.setViewOffset(0, 0);
        return -1;
    }

    /**
     * True while any unit has scriptDone set; update holds the battle in state 1 until every flag
     * clears.
     */
    public static boolean hasActingUnit() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].scriptDone) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills unit.targets from unit.unitData.targetKind, with targetIndex as the main target: kinds
     * 0, 1, 4 and 8 take just that unit; 3 takes every living unit of the actor's own alliance; 7
     * every living opponent; 5 and 6 the main target plus random opponents, up to 2 or 3; 9 every
     * living unit. Any other kind leaves targets null.
     */
    private static void assignTargets(Unit unit) {
        unit.targets = null;
        switch (unit.unitData.targetKind) {
            case 0:
            case 1:
            case 4:
            case 8: {
                unit.targets = new Unit[1];
                unit.targets[0] = units[targetIndex];
                break;
            }
            case 3: {
                assignTargetsByType(unit, targetsForOpposite(unit.teamType));
                break;
            }
            case 5: {
                assignTargetsN(unit, targetsForSide(unit.teamType), 2);
                break;
            }
            case 6: {
                assignTargetsN(unit, targetsForSide(unit.teamType), 3);
                break;
            }
            case 7: {
                assignTargetsByType(unit, targetsForSide(unit.teamType));
                break;
            }
            case 9: {
                assignTargetsByType(unit, new byte[]{0, 1, 2});
                break;
            }
        }
    }

    /**
     * Takes min(max, living units of teams) targets, the first always units[targetIndex]; each
     * further one is drawn at random until it is alive, on a listed team and not yet chosen. Three
     * wanted with two living opponents gives two targets. The main target should be one of those
     * living candidates so enough remain for the draw loop to finish.
     */
    private static void assignTargetsN(Unit unit, byte[] teams, int max) {
        int count = Math.min(max, countMatchingUnits(teams));
        unit.targets = new Unit[count];
        unit.targets[0] = units[targetIndex];
        byte[] posTo = new byte[unit.targets.length];
        for (int i = 0; i < posTo.length; i++) {
            // -1 marks unused entries, since 0 is a valid unit index.
            posTo[i] = -1;
        }
        posTo[0] = targetIndex;
        int retry;
        for (int i = 1; i < unit.targets.length; i++) {
            // 随机挑选一个尚未选中的存活目标
            while (true) {
                retry = (byte) SpriteRenderer.randomUpTo(units.length - 1);
                if (units[retry].isAlive()
                        && isInTypes(units[retry], teams)
                        && isFreeSlot(posTo, retry, i)) {
                    break;
                }
            }
            unit.targets[i] = units[retry];
            posTo[i] = (byte) retry;
        }
    }

    /**
     * True when pos is not among the first count entries; later entries are still -1 and are not
     * checked.
     */
    private static boolean isFreeSlot(byte[] target, int pos, int count) {
        for (int i = 0; i < count; i++) {
            if (target[i] == pos) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects every living unit of the listed teams in units order; teamIdx restarts the scan
     * after the last hit, so no unit is taken twice and the array sized by countMatchingUnits
     * fills exactly.
     */
    private static void assignTargetsByType(Unit unit, byte[] teams) {
        int teamIdx = 0;
        unit.targets = new Unit[countMatchingUnits(teams)];
        for (int i = 0; i < unit.targets.length; i++) {
            boolean found = false;
            for (int i2 = teamIdx; i2 < units.length; i2++) {
                for (int j = 0; j < teams.length; j++) {
                    if (units[i2].teamType == teams[j] && units[i2].isAlive()) {
                        unit.targets[i] = units[i2];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    teamIdx = i2 + 1;
                    break;
                }
            }
        }
    }

    /**
     * Counts living units whose team appears in teams; a team listed twice would count its units
     * twice.
     */
    private static byte countMatchingUnits(byte[] teams) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < teams.length; j++) {
                if (units[i].teamType == teams[j]) {
                    if (units[i].isAlive()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Opponents of a team: the party and team 2 face team 1, and team 1 faces both 0 and 2.
     * Unknown teams get null.
     */
    private static byte[] targetsForSide(int team) {
        switch (team) {
            case 0: {
                return new byte[]{1};
            }
            case 1: {
                return new byte[]{0, 2};
            }
            case 2: {
                return new byte[]{1};
            }
            default: {
                return null;
            }
        }
    }

    /**
     * The team's own alliance: 0 and 2 share one side, 1 is alone. Unknown teams get null.
     */
    private static byte[] targetsForOpposite(int team) {
        switch (team) {
            case 0: {
                return new byte[]{0, 2};
            }
            case 1: {
                return new byte[]{1};
            }
            case 2: {
                return new byte[]{0, 2};
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Only skills with a rage cost get the bonus, and only while the unit has clothes equipped.
     * The percentage comes from the clothes' current record. Example: 80 damage with a
     * 25 bonus gives 80*125/100 = 100.
     */
    private static int applyBonus(int damage, Unit unit, UnitData skill) {
        if (skill.rageCost > 0) {
            int grade = DatabaseReaders.equippedGrade(unit, Equipment.typeClothes);
            if (grade != -1) {
                Equipment clothes = DatabaseReaders.equipDefs[Equipment.typeClothes];
                int dmgBons = ResourceLoader.records[clothes.id + clothes.kind].value;
                damage = (damage * (100 + dmgBons)) / 100;
            }
        }
        return damage;
    }

    /**
     * True when the side has no living unit, including when it has no units at all; false while
     * units is null, so no result is reached before initBattle.
     */
    public static boolean isSideDefeated(byte side) {
        if (units == null) {
            return false;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].teamType == side) {
                if (units[i].isAlive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks run in priority order: a blocked retreat beats everything, and the enemy side being
     * wiped out is checked before the party, so a turn that empties both sides counts as victory.
     */
    private static void updateOutcome() {
        if (retreatBlocked) {
            outcome = 2;
        } else if (isSideDefeated((byte) 1)) {
            victory = true;
            outcome = 1;
        } else if (isSideDefeated((byte) 0)) {
            outcome = 0;
        } else {
            outcome = -1;
        }
    }

    /**
     * Commits an automatic turn: picks the skill and main target, builds the target list, then
     * sets scriptReady with scriptStep 0 so the unit's action script starts from its first step
     * while state 1 waits for it.
     */
    private void finishAction(Unit unit) {
        chooseTarget(unit);
        assignTargets(unit);
        unit.scriptReady = true;
        unit.scriptStep = 0;
        setState((byte) 1);
    }

    /**
     * Picks the skillTable entry, then loads it and the main target. By default it cycles with
     * actionCount; hitChance 1 picks at random; 2 follows a ten-step cycle where steps 5 and 9 use
     * entry 1 or 2 at random, step 2 uses entry 3 and the rest entry 0, so the table needs four
     * entries; 3 follows a six-step cycle 0, 0, 2, 0, 0, 1. Example: hitChance 2 with actionCount
     * 12 is step 2, entry 3.
     */
    private void chooseTarget(Unit unit) {
        int actionIdx = 0;
        byte actionIdx2 = 0;
        actionIdx2 = (byte) (unit.actionCount % unit.skillTable.length);
        switch (unit.hitChance) {
            case 1: {
                actionIdx2 = (byte) SpriteRenderer.randomRange(0, unit.skillTable.length - 1);
                break;
            }
            case 2: {
                actionIdx = unit.actionCount % 10;
                if ((actionIdx >= 0 && actionIdx <= 1) || (actionIdx >= 3 && actionIdx <= 4) || (actionIdx >= 6 && actionIdx <= 8)) {
                    actionIdx2 = 0;
                } else if (actionIdx == 5 || actionIdx == 9) {
                    actionIdx2 = (byte) SpriteRenderer.randomRange(1, 2);
                } else if (actionIdx == 2) {
                    actionIdx2 = 3;
                }
                break;
            }
            case 3: {
                actionIdx = unit.actionCount % 6;
                if ((actionIdx >= 0 && actionIdx <= 1) || (actionIdx >= 3 && actionIdx <= 4)) {
                    actionIdx2 = 0;
                } else if (actionIdx == 2) {
                    actionIdx2 = 2;
                } else if (actionIdx == 5) {
                    actionIdx2 = 1;
                }
                break;
            }
        }
        // pickTarget reads unit.unitData.targetKind, so the action is set before the target is picked.
        DatabaseReaders.loadSkillInto(unit, unit.skillTable[actionIdx2], true);
        targetIndex = pickTarget(unit.unitData.targetKind, unit);
    }

    /**
     * Chooses the main target index for a kind: 0 and 9 the current actor, 1 and 3 a random living
     * unit of the actor's own alliance, 4–7 a random living opponent; every other kind, 8
     * included, gives 0.
     */
    private byte pickTarget(byte kind, Unit unit) {
        byte pos = 0;
        switch (kind) {
            case 0:
            case 9: {
                pos = activeIndex;
                break;
            }
            case 1:
            case 3: {
                pos = pickRandomUnit(targetsForOpposite(unit.teamType));
                break;
            }
            case 4:
            case 5:
            case 6:
            case 7: {
                pos = pickRandomUnit(targetsForSide(unit.teamType));
                break;
            }
        }
        return pos;
    }

    /**
     * Draws random unit indices until one is alive and on a listed team; it does not return unless
     * at least one such unit exists.
     */
    private byte pickRandomUnit(byte[] teams) {
        byte pos;
        while (true) {
            pos = (byte) SpriteRenderer.randomUpTo(units.length - 1);
            if (units[pos].isAlive() && isInTypes(units[pos], teams)) {
                break;
            }
        }
        return pos;
    }

    private static boolean isInTypes(Unit unit, byte[] list) {
        for (int i = 0; i < list.length; i++) {
            if (unit.teamType == list[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-frame logic: runs screen shake and each unit's own update, then the state's work. State
     * 0 holds the banner for ten frames; state 1 applies finished actions, settles the outcome
     * and, once no unit is acting, either ends the battle or moves to the next turn; state 4 runs
     * the actor's turn start. Other states do their work from paint or handleKey.
     */
    public void update() {
        DatabaseReaders.updateShake();
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].update();
            }
        }
        switch (state) {
            case 0: {
                // Relies on initBattle having set cursor to 0.
                if (++cursor >= 10) {
                    setState((byte) 1);
                }
                break;
            }
            case 1: {
                //根据胜负，设置结果。
                updateOutcome();
                updateUnits();
                if (outcome != -1) {
                    if (!hasActingUnit()) {
                        // On a defeat with event flag 22 at 1 and noSkip off, requestPay(5) is
                        // called and the method returns while still in state 1, so the check
                        // repeats on later frames unless something else changes the state.
                        if (outcome == 0 && !noSkip && ScriptExpr.eventFlags[22] == 1) {
                            GameCanvas.instance.intro.requestPay(5);
                            return;
                        }
                        setState((byte) 8);
                    }
                } else {
                    if (!hasActingUnit()) {

                        // Scene objects only update between actions.
                        SceneLoader.updateObjects();

                        advanceTurn();
                    }
                }
                break;
            }
            case 4: {
                runActorTurn(units[activeIndex]);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateUnits() {
        for (int i = 0; i < units.length; i++) {
            units[i].executeActions();
        }
    }

    /**
     * Called each frame in state 4, with phase starting at 0. At phase 1 a unit with status 6
     * takes row-6 damage and a stunned unit gets a message; either way the message stays up for
     * the fifteen frames of phases 1–15. Otherwise phase jumps to 16 and the turn goes on in the
     * same frame. Then a dead or stunned unit flees and returns to state 1, a party unit opens the
     * action wheel (state 2), and teams 1 and 2 choose automatically.
     */
    private void runActorTurn(Unit unit) {
        if (phase == 1) {
            message = null;
            if (unit.hasStatus(6)) // 毒性损伤
            {
                message = unit.name + "毒发";
                applyDamage(unit);
            }
            else if (unit.isStunned()) {
                message = unit.name + "不能行动";
            } else {
                phase = 16;
            }
        }
        showMessage(message);

        phase++;
        if (phase > 15) {
            if (!unit.isAlive() || unit.isStunned()) {
                unit.flee();
                unit.tempCount -= 192000;
                setState((byte) 1);
            } else {
                switch (unit.teamType) {
                    case 0: {
                        setState((byte) 2);
                        break;
                    }
                    case 2: {
                        finishAction(unit);
                        break;
                    }
                    case 1: {
                        finishAction(unit);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Commits a fixed action (skill 36) for the current actor without the target screen: the
     * starting cell from getTargetCount picks the main target, an item is consumed if the previous
     * state was the item list, and the remaining steps match confirming in state 3.
     */
    void startAttack() {
        DatabaseReaders.loadSkillInto(units[activeIndex], new short[]{36}, true);
        cursor = getTargetCount(units[activeIndex].unitData);
        targetIndex = findUnitAt(cursor);
        if (lastState == 5) {
            DatabaseReaders.reduceStack(BattleState.itemIds[BattleState.lastWIndex], 1);
        }

        DatabaseReaders.consumeStatus(units[activeIndex]);

        assignTargets(units[activeIndex]);
        setState((byte) 1);
        units[activeIndex].scriptReady = true;
        units[activeIndex].scriptStep = 0;
        // Lower bound of reserveCount: six units with three heroes give 6 - 3 + 1 = 4.
        reserveCount = units.length - DatabaseReaders.partyIndices.length + 1;
        reserveSpawned = false;
    }

    /**
     * Queues the frame: background, floating effects, units, pending action animations, then the
     * state's overlay. In states 2, 8, 11, 12 and 13 the called routines also commit actions,
     * change state or pay rewards, so those states advance on paint frames rather than in update.
     */
    public void paint(Graphics g) {
        paintBackground();
        paintEffects();
        //绘制战场人物。
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                units[i].draw();
            }
        }
        //绘制战斗系统动画。
        ActionQueue.processQueue();
        ActionQueue.processPending();
        switch (state) {
            case 0: {
                showBattleStart();
                break;
            }
            case 2: {
                showActing();
                break;
            }
            case 3: {
                showTargets();
                break;
            }
            case 5: { //绘制攻击子菜单1 item.
                BattleState.shopTab = 1;
                BattleState.drawInventoryGrid();
                break;
            }
            case 7: { //绘制攻击子菜单2 skill.
                BattleState.drawSlotPanel();
                break;
            }
            case 8: {
                resetRound();
                break;
            }
            case 9: {
                BattleState.drawShopPanel2();
                break;
            }
            case 10: {
                BattleState.drawShopPanel2();
                BattleState.drawPurchasePanel();
                break;
            }
            case 11: { //绘制胜利。
                showVictory();
                break;
            }
            case 12: { //绘制胜利后的升级。
                showWin();
                break;
            }
            case 13: {
                handleConfirmVictory();
                break;
            }
        }
    }

    private void paintBackground() {
        paintFrame();

        SpriteRenderer.addRect(Camera.viewX, Camera.viewY,
                208, 25, //
                true,
                (byte) 0,
                0x7F3913,
                700);
        //速度表

        drawSpeedGrid(Camera.viewX + 29, Camera.viewY - 5, 700);

        if (!battleRunning) {
            return;
        }
        // Blinks the auto label: shown on three ticks out of every six.
        if (autoFight && GameCanvas.tickCount % 6 < 3) {
            int pmX = 104, pmY = 50;
			SpriteRenderer.addOutlinedText("自动",
					Camera.viewX + pmX,
                    Camera.viewY + pmY,
                    (byte) 5,
                    0,
                    0xff0000,
                    11000);
        }
    }

    /**
     * Formation 0 draws a backdrop image twice side by side, the second copy shifted by the
     * image's width and drawn with argument 1; useAltLayout picks image 22 placed 40 px up,
     * otherwise image 20 placed 113 px up. Formations 1 and 2 call drawHeroEffect2 with black and
     * white.
     */
    private void paintFrame() {

        switch (formation) {
            case 0: {
                if (useAltLayout) {
                    int bgWidth = SpriteRenderer.getImage(1, 22).getWidth();
                    SpriteRenderer.addImage(1, 22,
                            Camera.viewX - 32, Camera.viewY - 40,
                            (byte) 0, (byte) 0, 0);
                    SpriteRenderer.addImage(1, 22,
                            Camera.viewX - 32 + bgWidth, Camera.viewY - 40,
                            (byte) 0, (byte) 1, 0);
                } else {
                    int bgWidth = SpriteRenderer.getImage(1, 20).getWidth();
                    SpriteRenderer.addImage(1, 20,
                            Camera.viewX - 32, Camera.viewY - 113,
                            (byte) 0, (byte) 0, 400);
                    SpriteRenderer.addImage(1, 20,
                            Camera.viewX - 32 + bgWidth, Camera.viewY - 113,
                            (byte) 0, (byte) 1, 0);
                }
                break;
            }
            case 1: {

                DatabaseReaders.drawHeroEffect2(0, 500);
                break;
            }
            case 2: {
                DatabaseReaders.drawHeroEffect2(0xffffff, 500);
                break;
            }
        }

    }

    /**
     * Draws each queued effect and advances its frame, removing it once frame reaches its
     * duration: nine frames, the width of offsets, for all types except 2, whose duration depends
     * on the digit count. Values are capped at 99999. Types 0, 1 and 6 are rising numbers in
     * styles 0, 5 and 18, type 2 is wave digits, and types 3–5 are icons cut from image 2 at rows
     * 0, 23 and 46.
     */
    private void paintEffects() {
        for (int i = 0; i < effectQueue.size(); i++) {
            int[] entry = (int[]) effectQueue.elementAt(i);
            int effectType = 0;
            int offsetIdx = 0;
            int duration = offsets[offsetIdx].length;
            switch (entry[1]) {
                case 0: {
                    effectType = 0;
                    entry[0] = Math.min(99999, entry[0]);
                    int numX = entry[2] + offsets[offsetIdx][entry[4]];
                    int numY = entry[3] + offsets[offsetIdx + 1][entry[4]];
                    if (entry[0] > 9999) {
                        numX += 10;
                    }
                    SpriteRenderer.addNumber(entry[0],
                            0,
                            effectType,
                            numX,
                            numY,
                            11,
                            1,
                            (byte) 5,
                            entry[5]);
                    break;
                }
                case 1: {
                    effectType = 5;
                    entry[0] = Math.min(99999, entry[0]);
                    SpriteRenderer.addNumber(entry[0],
                            0,
                            effectType,
                            entry[2] + offsets[offsetIdx][entry[4]],
                            entry[3] + offsets[offsetIdx + 1][entry[4]],
                            11,
                            1,
                            (byte) 5,
                            entry[5]);
                    break;
                }
                case 2: {
                    effectType = 1;
                    entry[0] = Math.min(99999, entry[0]);
                    int digitCount = SpriteRenderer.digitCount(entry[0]);
                    int spacing = 2;
                    // The wave needs its whole offset table plus 2 per digit and 5 more: three
                    // digits give waveOffsets.length + 11.
                    duration = SpriteRenderer.waveOffsets.length + spacing * digitCount + 5;
                    // Centers digits 24 px wide with 1 px gaps, then shifts 10 px right: three
                    // digits span 74 px, so baseX = x - 37 + 10.
                    int baseX = entry[2] - (24 * digitCount + (digitCount - 1)) / 2 + 10;
                    int baseY = entry[3] - 30;
                    SpriteRenderer.addWaveDigits(
                            entry[0],
                            0,
                            effectType,
                            baseX,
                            baseY,
                            24,
                            32,
                            1,
                            spacing,
                            entry[5],
                            entry[4]);
                    break;
                }
                case 3: {
                    SpriteRenderer.addImageRegion(0,
                            2,
                            entry[2] - 22 + offsets[offsetIdx][entry[4]],
                            entry[3] + offsets[offsetIdx + 1][entry[4]],
                            0,
                            0,
                            22 * 2,
                            23,
                            (byte) 2,
                            (byte) 0,
                            entry[5]);
                    break;
                }
                case 4: {
                    SpriteRenderer.addImageRegion(0,
                            2,
                            entry[2] - 22 + offsets[offsetIdx][entry[4]],
                            entry[3] + offsets[offsetIdx + 1][entry[4]],
                            0,
                            23,
                            22 * 2,
                            23,
                            (byte) 2,
                            (byte) 0,
                            entry[5]);
                    break;
                }
                case 5: {
                    SpriteRenderer.addImageRegion(0,
                            2,
                            entry[2] - 22 + offsets[offsetIdx][entry[4]],
                            entry[3] + offsets[offsetIdx + 1][entry[4]],
                            0,
                            46,
                            22 * 2,
                            23,
                            (byte) 2,
                            (byte) 0,
                            entry[5]);
                    break;
                }
                case 6: {
                    effectType = 18;
                    entry[0] = Math.min(99999, entry[0]);

                    SpriteRenderer.addNumber(entry[0], 0, effectType,
                            entry[2] + offsets[offsetIdx][entry[4]],
                            entry[3] + offsets[offsetIdx + 1][entry[4]], 11, 1, (byte) 5,
                            entry[5]);
                    break;
                }
            }
            entry[4]++;
            if (entry[4] >= duration) {
                // Decrements i after removal so the entry that moved into this slot is not
                // skipped.
                effectQueue.removeElementAt(i--);
            }
        }
    }

    /**
     * Zero values are not queued; new entries start at frame 0 with z as their draw depth.
     */
    public static void addEffect(int value, int type, int x, int y, int z) {
        if (value == 0) {
            return;
        }
        effectQueue.addElement(new int[]{value, type, x, y, 0, z});
    }

    /**
     * True when every unit is paused or at 0 hp or below, meaning the whole cycle has acted.
     */
    private boolean allUnitsActed() {
        for (int i = 0; i < units.length; i++) {
            if (!units[i].paused && units[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the current team has no living unit left unpaused.
     */
    private boolean noTargetForType() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].teamType == activeSlotType && !units[i].paused && units[i].hp > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears every unit's paused flag, dead ones included.
     */
    private void resetActed() {
        for (int i = 0; i < units.length; i++) {
            units[i].paused = false;
        }
    }

    private void setTargetType() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].teamType != activeSlotType) {
                units[i].paused = true;
            } else {
                units[i].paused = false;
            }
        }
    }

    /**
     * Draws the text 104 px from the view's left, near the top, on the uppermost layer; null draws
     * nothing.
     */
    public static void showMessage(String msg) {
        if (msg == null) {
            return;
        }
        SpriteRenderer.addOutlinedText(msg, Camera.viewX + 104, Camera.viewY + 7, (byte) 3, 0, 0xE3D5A1, 11000);
    }

    private void showBattleStart() {
        showMessage("战斗即将开始！");
    }

    /**
     * Runs each paint in state 2. A party actor with auto off gets the action bar, its name and
     * the wheel, and waits for keys; any other actor is committed at once through finishAction,
     * which also leaves state 2.
     */
    private void showActing() {
        if (!autoFight && units[activeIndex].teamType == 0) {
            drawActionBar(units[activeIndex].x, units[activeIndex].y);
            showMessage(units[activeIndex].name + "行动中");
            drawUnitStats(units[activeIndex], Camera.viewX, Camera.viewY);
            return;
        }
        finishAction(units[activeIndex]);
    }

    /**
     * The pointer bobs 0, 1, 2, 1 px with the tick; pause selects image variant 1, and z grows
     * with py so lower pointers draw over higher ones.
     */
    private void drawSkillIcon(int px, int py, boolean pause) {
        byte[] offsets = new byte[]{0, 1, 2, 1};
        int i = (offsets[GameCanvas.tickCount % offsets.length]);
        SpriteRenderer.addImage(0, 8, px - 12 + i, py + 6, (byte) 2, pause ? (byte) 1 : (byte) 0, py + 3000);
    }

    /**
     * Six-tick cycle holding each of three 26 px frames for two ticks.
     */
    private void drawActionBar(int px, int py) {
        byte[] offsets = new byte[]{0, 0, 1, 1, 2, 2,};
        int i = (offsets[GameCanvas.tickCount % offsets.length]);
        SpriteRenderer.addImageRegion(0, 9, px - 24 + 0, py + 13 + 0, 0, i * 26, 24 * 2, 26,
                (byte) 2, (byte) 0, 1000);
    }

    /**
     * Draws the action wheel around the view centre (x and y shifted by 104): two halves of image
     * 57, four option icons and, only when the canvas screen state is 19, a blinking highlight on
     * menuChoice, with 0 in the centre, 1 left, 2 right, 3 below and 4 above. Then the actor's
     * card is drawn at the bottom.
     */
    private void drawUnitStats(Unit unit, int x, int y) {
        showIcon = !(GMIDlet.frameCount % 8 == 0);

        int[][] posOf4Protrait = new int[][]{{-10, -19}, {-41 - 5, -19 + 3}, {23, -19 + 3}, {-10 - 4, 18 - 3}};
        int[][] bounds = {{0, 0, 23, 20}, {23, 0, 23, 20}, {46, 0, 23, 20}, {69, 0, 23, 20}};
        int[][] bounds2 = {{0, 0, 28, 24}, {28, 0, 28, 24}, {55, 0, 28, 24}, {82, 0, 28, 24}};
        int[][] bounds3 = {{0, 0, 51, 50}, {51, 0, 41, 39}};
        int[][] middleLbutton = {{0, 0, 34, 21}, {34, 0, 34, 21}, {68, 0, 34, 21}};

        int[][] middleLbuttonBonus = {{-4, 0}, {-1, 0}, {0, 0}};
        x += 104;
        y += 104;

        SpriteRenderer.addImage(9, 57, x - 60 + 13, y - 50, (byte) 0, (byte) 0, 11000);
        SpriteRenderer.addImage(9, 57, x - 60 + 72 - 13, y - 50, (byte) 0, (byte) 1, 11000);

        int[][] bgRange = new int[][]{{}, {}, {}, {}};
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addImageRectInts(9, 59, x
                    + posOf4Protrait[i][0],
                    y + posOf4Protrait[i][1],
                    bounds[i],
                    (byte) 0,
                    (byte) 0,
                    11000);
        }

        for (int i = 0; i < bounds.length; i++) {
            SpriteRenderer.addImageRectInts(9, 59, x
                    + posOf4Protrait[i][0],
                    y + posOf4Protrait[i][1],
                    bounds[i],
                    (byte) 0,
                    (byte) 0,
                    11000);
        }
        // 闪烁显示当前选中的菜单项
        if (GameCanvas.screenState == 19 && showIcon) {
            if (menuChoice == 4) {
                SpriteRenderer.addImageRectInts(9, 58, x - 16, y - 52,
                        middleLbutton[GameCanvas.tickCount % 6 / 2],
                        (byte) 0,
                        (byte) 0,
                        11000);
            } else if (menuChoice == 3) {
                SpriteRenderer.addImageRectInts(9, 60, x - 14, y + 13, bounds2[3], (byte) 0, (byte) 0, 11000);
            } else if (menuChoice == 2) {
                SpriteRenderer.addImageRectInts(9, 60, x + 21, y - 18, bounds2[2], (byte) 0, (byte) 0, 11000);
            } else if (menuChoice == 1) {
                SpriteRenderer.addImageRectInts(9, 60, x - 49, y - 18, bounds2[1], (byte) 0, (byte) 0, 11000);
            } else if (menuChoice == 0) {
                SpriteRenderer.addImageRectInts(9, 60, x - 15, y - 21, bounds2[0], (byte) 0, (byte) 0, 11000);
            }
        }

        // y ends at viewY + 312, and the card gets y - 104, the view's bottom edge, the same spot
        // showTargets uses.
        y += 208;
        drawUnitCard(unit, x - 104, y - 104, 11000);
    }

    /**
     * Party units get the full card: portrait by unitType, name strip, and three 54 px bars with
     * numbers for hp/maxHp, currentDefense/defense and rage/rageCap; other teams get only an hp
     * bar and value. Bar length is value * 54 / max, so 30 of 60 hp gives 27 px and each max must
     * be non-zero. Status icons sit above, 40 px higher on party cards, bobbing 1 px every two
     * frames.
     */
    void drawUnitCard(Unit unit, int x, int y, int z) {
        int bx = x + 20;
        if (unit.teamType == 0) {
            //主角牌。
            SpriteRenderer.addImage(9, 53, x - 128, y + 1, (byte) 2, (byte) 0, z);

            SpriteRenderer.addImageRectInts(5,
                    unit.unitType + 1,
                    x,
                    y,
                    portraitBounds[unit.unitType],
                    (byte) 2,
                    (byte) 0,
                    z);
            SpriteRenderer.addImageRegion(9, 2, bx - 12, y - 45, 19 * 2, 0, 25 * 2, 17, (byte) 2, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 65, bx - 8, y - 47, unit.unitType * 45, 0, 44, 13,
                    (byte) 2, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 6, bx - 12, y - 41, 0, 0, 13, 26,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 6, bx - 12, y - 15, 0, 39, 13, 13,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx + 6, y - 33, 0, 6, 57, 4,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx + 7, y - 32, 0, 0,
                    unit.hp * 54 / unit.maxHp, 2,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 11, bx + 30, y - 33, 61, 0, 4, 7,
                    (byte) 2, (byte) 0, z);
            SpriteRenderer.addNumber(unit.hp, 9, 11, bx + 30 - 3, y - 33, 10, 0,
                    (byte) 8, z);
            SpriteRenderer.addNumber(unit.maxHp, 9, 10, bx + 30 + 30, y - 33, 10, 0,
                    (byte) 8, z);

            SpriteRenderer.addImageRegion(9, 51, bx + 6, y - 20, 0, 6, 57, 4,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx + 7, y - 19, 0, 2,
                    unit.currentDefense * 54 / unit.defense, 2,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 11, bx + 30, y - 20, 60, 0, 6, 7,
                    (byte) 2, (byte) 0, z);
            SpriteRenderer.addNumber(unit.currentDefense, 9, 11, bx + 30 - 3, y - 20, 10, 0,
                    (byte) 8, z);
            SpriteRenderer.addNumber(unit.defense, 9, 10, bx + 30 + 30, y - 20, 10, 0,
                    (byte) 8, z);

            SpriteRenderer.addImageRegion(9, 51, bx + 6, y - 7, 0, 6, 57, 4,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx + 7, y - 6, 0, 4,
                    unit.rage * 54 / unit.rageCap, 2,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 11, bx + 30, y - 7, 60, 0, 6, 7,
                    (byte) 2, (byte) 0, z);
            SpriteRenderer.addNumber(unit.rage, 9, 11, bx + 30 - 3, y - 7, 10, 0,
                    (byte) 8, z);
            SpriteRenderer.addNumber(unit.rageCap, 9, 10, bx + 30 + 30, y - 7, 10, 0,
                    (byte) 8, z);
        } else {
            SpriteRenderer.addImageRegion(9, 6, bx - 17, y - 3, 0, 0, 13, 13,
                    (byte) 2, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx, y - 8, 0, 6, 57, 4,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addImageRegion(9, 51, bx + 1, y - 7, 0, 0,
                    unit.hp * 54 / unit.maxHp, 2,
                    (byte) 0, (byte) 0, z);
            SpriteRenderer.addNumber(unit.hp, 9, 11, bx + 55, y - 8, 10, 0,
                    (byte) 8, z);
        }
        int py = 0;
        if (unit.teamType == 0) {
            py = -40;
        }

        unit.drawStatusIcons(x + 90, y-35+ py + (GMIDlet.frameCount % 4/2), z + 300);
    }

    /**
     * Short card used during targeting when the unit's currentDefense is 0: name, hp bar and
     * hp/maxHp.
     */
    void drawUnitSummary(Unit unit, int x, int y, int z) {

        x += 45;
        SpriteRenderer.addText(unit.name, x + 15, y - 30, (byte) 2, 0xFFFFFF, z);
        SpriteRenderer.addImageRegion(9, 51, x + 6, y - 20, 0, 6, 57, 4,
                (byte) 0, (byte) 0, z);
        SpriteRenderer.addImageRegion(9, 51, x + 7, y - 19, 0,
                0,
                unit.hp * 54 / unit.maxHp, 2, (byte) 0, (byte) 0, z);
        SpriteRenderer.addImageRegion(9, 11, x + 30, y - 20, 61, 0, 4, 7,
                (byte) 2, (byte) 0, z);
        SpriteRenderer.addNumber(unit.hp, 9, 11, x + 27, y - 20, 10, 0,
                (byte) 8, z);
        SpriteRenderer.addNumber(unit.maxHp, 9, 10, x + 27 + 29, y - 20, 10, 0,
                (byte) 8, z);
    }

    /**
     * Paints target pointers in state 3. Single-target kinds point at the cursor cell and show
     * that unit's name, level and card (the summary when its currentDefense is 0), so the cursor
     * must sit on an occupied cell; kind 0 points at the actor; kinds 3, 7 and 9 point at every
     * living unit of the teams assignTargets uses for a team-0 actor.
     */
    private void showTargets() {
        if (BattleState.verifyChecksumA()) {
            return;
        }
        drawActionBar(units[activeIndex].x, units[activeIndex].y);
        byte kind = units[activeIndex].unitData.targetKind;
        switch (kind) {
            case 0: {
                Unit activeUnit = units[activeIndex];
                int cellX = cellPositions[activeUnit.posIndex][0];
                int cellY = cellPositions[activeUnit.posIndex][1];
                showMessage(activeUnit.name);
                drawSkillIcon(cellX - 30, cellY - 30, true);
                break;
            }
            case 1:
            case 4:
            case 5:
            case 6:
            case 8: {
                showMessage(units[findUnitAt(cursor)].name + " (" + units[findUnitAt(cursor)].level + "级)");
                drawSkillIcon(cellPositions[cursor][0] + (cursor < 6 ? 30 : -30),
                        cellPositions[cursor][1] - 30,
                        cursor >= 6);
                if (units[findUnitAt(cursor)].currentDefense != 0) {
                    drawUnitCard(units[findUnitAt(cursor)], Camera.viewX, Camera.viewY + 208, 11000);
                    break;
                }
                drawUnitSummary(units[findUnitAt(cursor)], Camera.viewX, Camera.viewY + 208, 11000);
                break;
            }
            case 3:
            case 7:
            case 9: {
                byte[] side;
                if (kind == 3) {
                    showMessage("我方全体");
                    side = new byte[]{0, 2};
                } else if (kind == 7) {
                    showMessage("敌方全体");
                    side = new byte[]{1};
                } else {
                    showMessage("全部");
                    side = new byte[]{0, 2, 1};
                }
                for (int i = 0; i < units.length; i++) {
                    if (units[i].isAlive() && isInTypes(units[i], side)) {
                        byte pos = units[i].posIndex;
                        drawSkillIcon(cellPositions[pos][0] + (pos < 6 ? 30 : -30),
                                cellPositions[pos][1] - 30,
                                pos >= 6);
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps a cell to the first units index standing on it; cells outside 0–11, or empty ones, give
     * -1.
     */
    private static byte findUnitAt(int pos) {
        if (pos < 0 || pos >= cellPositions.length) {
            return -1;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].posIndex == pos) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Runs each paint in state 8: wipes status tables and stolenCount, then branches on the
     * result. A defeat holds its message until cursor counts to 10 and then goes to state 13; a
     * victory goes to state 11 at once; otherwise (outcome 2) it goes straight to state 13 with
     * cursor 0. It also drops floating effects and resets activeIndex to 0.
     */
    private void resetRound() {
        for (int i = 0; i < units.length; i++) {
            units[i].statusEffects = new short[10][2];
            units[i].stolenCount = 0;

        }

        if (outcome == 0) {
            showMessage("战斗失败！");
            if (++cursor >= 10) {
                cursor = 0;
                setState((byte) 13);
            }
        } else if (victory) {
            showMessage("战斗胜利！");
            setState((byte) 11);
        } else {
            showMessage("逃跑成功！");
            cursor = 0;
            setState((byte) 13);
        }
        if (activeIndex != 0) {
            activeIndex = 0;
        }
        effectQueue.removeAllElements();
    }

    public void showVictory() {
        if (BattleState.verifyChecksumA()) {
            return;
        }
        showMessage("战斗胜利！");
        settleRewards();
    }

    /**
     * On the first frame of state 11 it pays out: gold is the sum of the enemies' actionCost times
     * goldRate, exp the enemy total times expRate. Later frames draw the panel. Example: enemies
     * worth 30 and 45 with goldRate 1 give 75 gold plus any set bonus.
     */
    private void settleRewards() {
        if (turnCounter == 0) {
            goldReward = totalAttack() * goldRate;
            expReward = totalExp() * expRate;
            //计算获得物品及装备列表。
            rewardItems = buildRewardList(units[DatabaseReaders.partyIndices.length].level);
            // Banked only after buildRewardList, whose set bonuses have already raised goldReward
            // and expReward; the drop level comes from the first enemy, which initBattle puts
            // right after the party.
            DatabaseReaders.gold += goldReward;
            //分配战斗经验。
            for (int i = 0; i < units.length; i++) {
                //队员存活且未满级，才能获得经验。
                if (units[i].teamType == 0
                        && units[i].hp > 0
                        && units[i].level < 99) {
                    // Exp accumulates in stamina; showWin later converts it into levels.
                    units[i].stamina += expReward;
                }
            }
        } else {
            drawRewards(expReward, goldReward);
        }

        turnCounter++;
    }

    /**
     * Sums the enemies' actionCost into a short.
     */
    private short totalAttack() {
        short gold = 0;
        for (int i = 0; i < units.length; i++) {
            if (units[i].isEnemy()) {
                gold += units[i].actionCost;
            }
        }
        return gold;
    }

    /**
     * With useAltLayout, each enemy counts four times its stamina: stamina 25 and 40 give 260
     * instead of 65.
     */
    private int totalExp() {
        int exp = 0;

        for (int i = 0; i < units.length; i++) {
            if (useAltLayout) {
                if (units[i].isEnemy()) {
                    exp += units[i].stamina * 4;
                }
            } else {
                if (units[i].isEnemy()) {
                    exp += units[i].stamina;
                }
            }

        }

        return exp;
    }

    /**
     * Set bonuses from collectSetBonuses come first; only when they add no rows are the random
     * drops tried, each adding at most one row: equipment and a fixed-list consumable each when
     * randomRange(0, 99) falls under 10, then a quest item. Every row is granted through
     * tryGrantItem and also kept in rewardItems for the panel.
     */
    public int[][] buildRewardList(int map) {
        int dropBase = 10;
        int skillBase = 10;
        int eqBase = 100;

        Vector reward = collectSetBonuses();
        if (reward.size() < 1) {
            int[] item = randomItemReward(dropBase, map);
            if (item != null) {
                reward.addElement(item);
            }
            int[] skill = randomSkillReward(skillBase);
            if (skill != null) {
                reward.addElement(skill);
            }
            int[] equip = randomQuestReward(eqBase);
            if (equip != null) {
                reward.addElement(equip);
            }
        }
        
        rewardItems = new int[reward.size()][];
        reward.copyInto(rewardItems);

        //获得相应奖励。
        for (int i = 0; i < rewardItems.length; i++) {
            DatabaseReaders.tryGrantItem(rewardItems[i][0], rewardItems[i][1], rewardItems[i][2], false);
        }
        return rewardItems;
    }

    /**
     * For each unit, the first manual entry whose key equals its unitIndex and whose category is
     * not yet 1 adds group to goldReward and value to expReward, and yields one kind-0 row per
     * requiredIds entry, with the matching prerequisiteIds value as the count. The entry's
     * category is then set to 1, so later units and later calls skip it.
     */
    private Vector collectSetBonuses() {
        ManualEntry setRec;
        Vector result = new Vector();
        for (int i = 0; i < units.length; i++) {
            for (int j = 0; j < DatabaseReaders.manualEntries.length; j++) {
                setRec = DatabaseReaders.manualEntries[j];
                if (units[i].unitIndex == setRec.key
                        && setRec.category != 1) {
                    goldReward += setRec.group;
                    expReward += setRec.value;
                    for (int k = 0; k < setRec.requiredIds.length; k++) {
                        result.addElement(
                                new int[]{0, setRec.requiredIds[k], setRec.prerequisiteIds[k]}
                        );
                    }
                    DatabaseReaders.manualEntries[j].category = 1;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * When the roll falls under value, lists equipment whose category equals the level rounded
     * down to a multiple of 5 (23 gives 20), whose bonusStat is not -1 and whose quality is not
     * 17, and returns {1, one of them at random, 1}. A failed roll or an empty list gives null.
     */
    private int[] randomItemReward(int value, int startA) {

        int endA = 0;
        Equipment record;
        int items[];
        endA = startA / 5 * 5;
        //掉物品。
        int[] item = null;
        Vector result = new Vector();
        if (SpriteRenderer.randomRange(0, 99) < value) {
            //根据等级范围查找装备。
            for (int i = 0; i < DatabaseReaders.equipDefs.length; i++) {
                record = DatabaseReaders.equipDefs[i];
                if (record.category == endA
                        && record.bonusStat != -1
                        && record.quality != 17) {
                    result.addElement(i + "");
                }
            }
            if (result.size() < 1) {
                return null;
            }
            //输出。
            items = new int[result.size()];
            for (int i = 0; i < result.size(); i++) {
                items[i] = Integer.parseInt((String) result.elementAt(i));
            }
            item = new int[]{ 1, items[SpriteRenderer.randomRange(0, items.length - 1)], 1};
        }
        return item;
    }

    /**
     * When the roll falls under value, returns {0, one id from the fixed list, 1}; otherwise null.
     */
    private int[] randomSkillReward(int value) {

        int[] item = null;
        final int[] skills = new int[]{0, 1, 3, 4, 6, 8, 9, 10};
        //掉技能。
        if (SpriteRenderer.randomRange(0, 99) < value) {
            item = new int[]{0, skills[SpriteRenderer.randomRange(0, skills.length - 1)], 1};
        }
        return item;
    }

    /**
     * Scans the sub-task records: one whose item count already reaches its threshold gets state 2;
     * the first other record whose requiredKey matches a unitIndex in this battle returns {0,
     * statId, 1} at once, leaving later records unchecked. Null when none match.
     */
    private int[] randomQuestReward(int value) {

        int[] item = null;
        SubTaskReader record;
        //增加任务装备。
        SubTaskReader recs[] = SubTaskReader.loadAll();
        for (int i = 0; i < recs.length; i++) {
            record = recs[i];
            if (DatabaseReaders.countItemKind(0, record.statId) >= record.threshold) {   //如果 已经达到任务的要求
                record.state = 2;
            } else {
                for (int j = 0; j < units.length; j++) {
                    if (record.requiredKey == units[j].unitIndex) {
                        item = new int[]{0, record.statId, 1};
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Draws the reward panel: a title row, one exp row per party member, a title row and a gold
     * row, then one line per reward item. It slides in from the right as offsetTable halves the
     * offset each frame, from (screenWidth - windowX) / 2 down to 0, indexed by cursor, which
     * stops at 3. The background is tiled in 96 px strips, the last cut to totalHeight % 96, so a
     * 200 px panel uses two full strips and one of 8 px.
     */
    private void drawRewards(int exp, int gold) {

        // Three heroes make six rows: two titles, three names and the gold line.
        int windowCount = DatabaseReaders.partyIndices.length + 3;
        int windowWidth = 70 * 2 + 2;
        int totalHeight = windowCount * (GameCanvas.fontHeight + 4)
                + rewardItems.length * (GameCanvas.fontHeight + 2) + 29;
        int drawZ = 3000;

        //资料窗口。
        short windowX = (short) (((Camera.screenWidth - windowWidth)) / 2);
        short windowY = (short) (((Camera.screenHeight - totalHeight)) / 2);
        int[] offsetTable = {
            (Camera.screenWidth - windowX) / 2,
            (Camera.screenWidth - windowX) / 4,
            (Camera.screenWidth - windowX) / 8,
            0
        };
        // Math.min keeps any larger cursor on the last entry, offset 0.
        int index = (byte) Math.min(cursor, offsetTable.length - 1);
        for (int i = 0; i < totalHeight / 96 + 1; i++) {
            if (i == totalHeight / 96) {
                SpriteRenderer.addImageRegion(9, 18,
                        Camera.viewX + windowX + offsetTable[index],
                        Camera.viewY + windowY + i * 96 - 2,
                        0 + 1, 1 + 1, windowWidth, totalHeight % 96,
                        (byte) 0, (byte) 0, 3000);
            } else {
                SpriteRenderer.addImageRegion(9, 18,
                        Camera.viewX + windowX + offsetTable[index],
                        Camera.viewY + windowY + i * 96,
                        0 + 1, 0 + 1, windowWidth, 96,
                        (byte) 0, (byte) 0, 3000);
            }
        }
        BattleState.drawPanel(Camera.viewX + windowX + offsetTable[index],
                Camera.viewY + windowY,
                windowWidth,
                totalHeight - 2,
                drawZ);

        String[] strs = new String[windowCount];
        strs[0] = "经验获得：";
        for (int i = 0; i < DatabaseReaders.partyIndices.length; i++) {
            Unit unit = DatabaseReaders.heroes[ DatabaseReaders.partyIndices[i] ];
            strs[i + 1] = unit.name + "：" + exp;
        }
        strs[windowCount-2] = "战斗奖励：";
        strs[windowCount-1] = "金钱" + gold;
        for (int i = 0; i < strs.length; i++) {
            //用以展示标题部分。
            if (i == 0 || i == windowCount-2) {
                SpriteRenderer.addRect(Camera.viewX + windowX + offsetTable[index] + 1,
                        Camera.viewY + windowY + 20 + (GameCanvas.fontHeight + 4) * i - 2,
                        windowWidth - 2, 22, true, (byte) 0,
                        0, drawZ);
            }
            SpriteRenderer.addText(strs[i],
                    Camera.viewX + windowX + offsetTable[index] + 17,
                    Camera.viewY + windowY + 24 + (GameCanvas.fontHeight + 4) * i,
                    (byte) 0,
                    //标题、金钱与其他行使用不同颜色。
                    (i == 0 || i == windowCount-2) ? 0x5AFF00 :
                    (i == windowCount-1 ? 0xFFC600 : 0xFFFFFF),
                    drawZ);
        }
        for (int i = 0; i < rewardItems.length; i++) {
            int offsetY = windowCount * (GameCanvas.fontHeight + 4) + 22;
            Grade record = null;
            switch (rewardItems[i][0]) {
                case 0: {
                    record = DatabaseReaders.consumableDefs[rewardItems[i][1]];
                    break;
                }
                case 1: {
                    record = DatabaseReaders.equipDefs[rewardItems[i][1]];
                    break;
                }
            }
            BattleState.drawIcon(Camera.viewX + windowX + offsetTable[index] + 17,
            		Camera.viewY + windowY + offsetY + i * 18 + 4,
                    drawZ, record.maxRarity);
            SpriteRenderer.addText(record.name + "x" + rewardItems[i][2],
            		Camera.viewX + windowX + offsetTable[index] + 17 + 19,
                    Camera.viewY + windowY + 4 + offsetY + i * 18,
                    (byte) 0,
                    0xFFFFFF,
                    drawZ);
        }

        if (++cursor >= offsetTable.length) {
            cursor = offsetTable.length - 1;
        }
    }

    /**
     * Same four-step slide as the reward panel, with a single 208×25 bar centered vertically
     * holding the hero's name and new level.
     */
    private void drawLevelUp(String name, int level) {
        int windowX = 0;
        int windowHeight = 30;
        short windowY = (short) (((Camera.screenHeight - windowHeight)) / 2);
        int[] offsetTable = {
            (Camera.screenWidth - windowX) / 2,
            (Camera.screenWidth - windowX) / 4,
            (Camera.screenWidth - windowX) / 8,
            0
        };
        int index = (byte) Math.min(cursor, offsetTable.length - 1);
        SpriteRenderer.addRect(Camera.viewX + windowX + offsetTable[index],
                Camera.viewY + windowY,
                208, 25, //
                true,
                (byte) 0,
                0x7F3913,
                3000);
        SpriteRenderer.addText(name + "升到 " + level + " 级",
        		Camera.viewX + windowX + offsetTable[index] + Camera.screenWidth / 2,
                Camera.viewY + windowY + 15,
                (byte) 4,
                0xFFFFFF,
                3000);

        if (++cursor >= offsetTable.length) {
            cursor = offsetTable.length - 1;
        }
    }

    /**
     * On its first frame it raises one level for the first party unit whose stamina reaches its
     * initiative and whose level is below 99, spending initiative from stamina; later frames show
     * that line, or move to state 13 when nobody rose. A key in state 12 after the slide resets
     * turnCounter, so the check runs again and further levels, for the same hero or another,
     * appear one per pass.
     */
    public void showWin() {
        showMessage("战斗胜利！");

        if (turnCounter == 0) {
            rewardedName = null;
            rewardLevel = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].teamType == 0
                        && units[i].stamina >= units[i].initiative
                        && units[i].level < 99) {
                    units[i].stamina -= units[i].initiative;
                    units[i].setLevel(++units[i].level);
                    rewardLevel = units[i].level;
                    rewardedName = units[i].name;
                    break;
                }
            }
        } else {
            if (rewardedName != null) {
                drawLevelUp(rewardedName, rewardLevel);
                return;
            }
            setState((byte) 13);
        }
        turnCounter++;
    }

    /**
     * Waits until slideOutBackground reports done, then leaves: with noSkip the heroes are updated
     * and timer task 9 scheduled, a defeat sets canvas state 8, and any other outcome schedules
     * task 9.
     */
    void handleConfirmVictory() {
        if (GameCanvas.slideOutBackground()) {
            if (noSkip) {
                DatabaseReaders.updateHeroes( DatabaseReaders.partyIndices);
                host.scheduleTimerTask((byte) 9);
            } else if (outcome == 0) {
                GameCanvas.setState((byte) 8);
            } else {
                host.scheduleTimerTask((byte) 9);
            }
        }
    }

    /**
     * Moves the target cursor only for single-target kinds 1, 4, 5, 6 and 8, and only for
     * direction 0 (previous cell) or 2 (next cell); handleKey sends 1 and 3 for right and left,
     * which do nothing here. Kinds 1 and 8 search with isEnemy set, and kind 8 looks for dead
     * units.
     */
    private void handleMenuMove(byte kind, int direction) {
        switch (kind) {
            case 1:
            case 4:
            case 5:
            case 6:
            case 8: {
                boolean isEnemy = (kind == 1 || kind == 8);
                int deadOnly = kind == 8 ? 1 : 0;
                switch (direction) {
                    case 0: {
                        tryMoveCursor(direction, isEnemy, cursor - 1, deadOnly);
                        break;
                    }
                    case 2: {
                        tryMoveCursor(direction, isEnemy, cursor + 1, deadOnly);
                        break;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * If the neighbouring cell holds a living unit and dead units are not wanted, the cursor moves
     * there only when that unit is team 0 with isEnemy set or team 1 without it; a living unit of
     * another team blocks the move. Otherwise findNextSlot searches on from that cell in the same
     * direction.
     */
    private void tryMoveCursor(int direction, boolean isEnemy, int next, int deadOnly) {
        byte unitIdx = findUnitAt(next);
        if (unitIdx != -1 && deadOnly != 1 && units[findUnitAt(next)].isAlive()) {
            if (units[unitIdx].teamType == 0 && isEnemy || units[unitIdx].teamType == 1 && !isEnemy) {
                cursor = next;
            }
        } else if (findNextSlot(isEnemy, next, deadOnly, direction) != -1) {
            cursor = findNextSlot(isEnemy, next, deadOnly, direction);
        }
    }

    /**
     * Scans from start toward a bound: direction 0 down to cell 6 when isEnemy, else to 0;
     * direction 2 up to cell 11 when isEnemy, else to 5. It returns the first cell slotMatches
     * accepts, or -1. Example: isEnemy, start 8, direction 0 checks 8, 7, 6.
     */
    private byte findNextSlot(boolean isEnemy, int start, int deadOnly, int direction) {
        if (BattleState.verifyChecksumB()) {
            return 0;
        }
        switch (direction) {
            case 0: {
                int end = isEnemy ? 6 : 0;
                for (int i = start; i >= end; i--) {
                    if (slotMatches(i, deadOnly)) {
                        return (byte) i;
                    }
                }
                break;
            }
            case 2: {
                int end = isEnemy ? cellPositions.length : 6;
                for (int i = start; i < end; i++) {
                    if (slotMatches(i, deadOnly)) {
                        return (byte) i;
                    }
                }
                break;
            }
        }
        return -1;
    }

    /**
     * deadOnly 0 accepts a living unit on the cell, 1 a dead one; an empty cell never matches.
     */
    private boolean slotMatches(int pos, int deadOnly) {
        if (findUnitAt(pos) != -1) {
            byte unitIdx = findUnitAt(pos);
            switch (deadOnly) {
                case 0:
                    if (units[unitIdx].isAlive()) {
                        return true;
                    }
                    break;
                case 1:
                    if (!units[unitIdx].isAlive()) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Gate for confirming a target. Actions whose attack is 0 or 1 are refused with a dialog, and
     * actions with speed, exp, crit and gold all 0 pass. Rank 3 and 4 need hp below maxHp, rank 5
     * currentDefense below defense: on the target at units index pos or, for targetKind 3, on any
     * living party unit; otherwise a dialog is shown and false returned. Other ranks pass.
     */
    private boolean canUseItem(UnitData skill, int pos) {

        if (skill.attack != 1 && skill.attack != 0) {
            if (skill.speed == 0
                    && skill.exp == 0
                    && skill.crit == 0
                    && skill.gold == 0 ) {
                return true;
            }
            switch (skill.rank) {
                case 3:
                case 4: {
                    if (skill.targetKind == 3) {
                        boolean anyNeeds = false;
                        for (int i = 0; i < units.length; i++) {
                            if (units[i].teamType == 0 && units[i].isAlive() && units[i].hp < units[i].maxHp) {
                                anyNeeds = true;
                                break;
                            }
                        }
                        if (!anyNeeds) {
                            GameCanvas.queueDialog(new String[]{"无需使用！"});
                        }
                        return anyNeeds;
                    }
                    boolean needs = units[pos].hp != units[pos].maxHp;
                    if (!needs) {
                        GameCanvas.queueDialog(new String[]{"无需使用！"});
                    }
                    return needs;
                }

                case 5: {
                    if (skill.targetKind == 3) {
                        boolean anyNeeds = false;
                        for (int i = 0; i < units.length; i++) {
                            if (units[i].teamType == 0 && units[i].isAlive() && units[i].currentDefense < units[i].defense) {
                                anyNeeds = true;
                                break;
                            }
                        }
                        if (!anyNeeds) {
                            GameCanvas.queueDialog(new String[]{"无需使用！"});
                        }
                        return anyNeeds;
                    }
                    boolean needs = units[pos].currentDefense < units[pos].defense;
                    if (!needs) {
                        GameCanvas.queueDialog(new String[]{units[pos].name + "无需使用！"});
                    }
                    return needs;
                }
                default:
                    return true;
            }
        }
        GameCanvas.queueDialog(new String[]{"无法在战斗中使用！"});
        return false;
    }

    /**
     * Returns the cell where target choice starts: the actor's own cell for kinds 0, 1, 3 and 9,
     * the first living team-1 unit's cell for 4–7, the first dead unit's cell outside team 1 for 8
     * (-1 if none), and 0 for other kinds. Callers treat -1 as nothing to target.
     */
    private int getTargetCount(UnitData skill) {
        switch (skill.targetKind) {
            case 0:
            case 1:
            case 3:
            case 9: {
                return getUnitPos(activeIndex);
            }

            case 4:
            case 5:
            case 6:
            case 7: {
                return findActiveEnemy();
            }

            case 8: {
                return findFirstFreeSlot();
            }
            
        }
        return 0;
    }

    /**
     * Falls back to cell 0 when no team-1 unit is alive.
     */
    private byte findActiveEnemy() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].isAlive() && units[i].teamType == 1) {
                return getUnitPos(i);
            }
        }
        return 0;
    }

    /**
     * -1 for an index outside units.
     */
    private static byte getUnitPos(int id) {
        if (id < 0 || id >= units.length) {
            return -1;
        }
        return units[id].posIndex;
    }

    private static byte findFirstFreeSlot() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].teamType != 1
                    && units[i].isAlive() == false) {
                return units[i].posIndex;
            }
        }
        return -1;
    }

    /**
     * Key handling per state; each negative code is paired with a digit key, 2, 8, 4, 6 and 5
     * (ASCII 50, 56, 52, 54, 53), acting as up, down, left, right and confirm.
     */
    public void handleKey(int keyCode) {
        // Key 48 ('0') clears autoFight in any state; in state 2 the toggle below then runs on the
        // cleared value, so there it always ends with autoFight on.
        if (keyCode == 48)
        {
            autoFight = false;
        }

        switch (state) {
            case 2: {
                if (autoFight) {
                    return;
                }
                switch (keyCode) {
                    case -7: {
                        menuChoice = 0;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Option 0 attacks with the first skill, 1 opens the skill list (state 7),
                        // 2 the item list (state 5), 3 the shop when event flag 15 is 1, and 4
                        // calls requestPay(6) when flag 22 is 1 and noSkip is off; a refused
                        // option only shows a dialog.
                        switch (menuChoice) {
                            case 0: {
                                DatabaseReaders.loadSkillInto(units[activeIndex], units[activeIndex].skillTable[0], true);
                                setState((byte) 3);
                                cursor = getTargetCount(units[activeIndex].unitData);
                                break;
                            }
                            case 1: {
                                BattleState.setItemList(null, DatabaseReaders.findHeroSkills(units[activeIndex]), true);
                                BattleState.loadDetails();
                                BattleState.cursorIndex = 0;
                                setState((byte) 7);
                                break;
                            }
                            case 2: {
                                BattleState.setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.ENHANCE_CODES), true);
                                BattleState.lastWIndex = 0;
                                BattleState.layoutY = 0;
                                BattleState.iconSizeX = 0;
                                BattleState.hitCount = 0;
                                BattleState.cursorIndex = 0;
                                BattleState.resetScroll();
                                setState((byte) 5);
                                break;
                            }
                            case 3: {
                            	if(ScriptExpr.eventFlags[15] !=1)
                            	{
                            		GameCanvas.queueDialog(new String[]{"此功能尚未开启"});
                            	}
                            	else
                            	{
                            		BattleState.openShop( 0, new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, 200);
                            		BattleState.lastWIndex = 0;
                            		BattleState.layoutY = 0;
                            		BattleState.iconSizeX = 0;
                            		BattleState.hitCount = 0;
                            		BattleState.resetScroll();
                            		BattleState.cursorIndex = 0;
                            		setState((byte) 9);
                            		host.initSpriteGrid(Camera.viewX + 32, Camera.viewY + 32, 176, 40);
                            	}
                                break;
                            }
                            case 4: {
                            	if(ScriptExpr.eventFlags[22] == 1)
                            	{
                            		if(noSkip)
                                	{
                                		GameCanvas.queueDialog(new String[]{"此场战斗不能用秒杀"});
                                	}
                            		else 
                                	{
                            			GameCanvas.instance.intro.requestPay(6);
                                	}
                            	}
                                else 
                                {
                            		GameCanvas.queueDialog(new String[]{"此功能尚未开放"});
                                }
                                		
                                break;
                            }
                        }
                        break;
                    }
                    // Arrow moves on the wheel (centre 0, left 1, right 2, below 3, above 4):
                    // right goes to 2 from 0, 3 or 4 and from 1 back to 0, and the other three
                    // directions follow the same pattern.
                    case -4:
                    case 54: {
                        if (menuChoice == 4) {
                            menuChoice = 2;
                            break;
                        }
                        if (menuChoice == 3) {
                            menuChoice = 2;
                            break;
                        }
                        if (menuChoice == 0) {
                            menuChoice = 2;
                            break;
                        }
                        if (menuChoice == 1) {
                            menuChoice = 0;
                            break;
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        if (menuChoice == 4) {
                            menuChoice = 1;
                            break;
                        }
                        if (menuChoice == 3) {
                            menuChoice = 1;
                            break;
                        }
                        if (menuChoice == 0) {
                            menuChoice = 1;
                            break;
                        }
                        if (menuChoice == 2) {
                            menuChoice = 0;
                            break;
                        }
                        break;
                    }
                    case -2:
                    case 56: {
                        if (menuChoice == 4) {
                            menuChoice = 0;
                            break;
                        }
                        if (menuChoice == 1) {
                            menuChoice = 3;
                            break;
                        }
                        if (menuChoice == 2) {
                            menuChoice = 3;
                            break;
                        }
                        if (menuChoice == 0) {
                            menuChoice = 3;
                            break;
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        if (menuChoice == 0) {
                            menuChoice = 4;
                            break;
                        }
                        if (menuChoice == 1) {
                            menuChoice = 4;
                            break;
                        }
                        if (menuChoice == 2) {
                            menuChoice = 4;
                            break;
                        }
                        if (menuChoice == 3) {
                            menuChoice = 0;
                            break;
                        }
                        break;
                    }
                    case 48: {
                        autoFight = !autoFight;
                        break;
                    }
                }
                break;
            }

            case 3: {
                switch (keyCode) {
                    case -11:
                    case -7: {
                        // Cancel returns to the list or wheel that opened target choice.
                        setState(lastState);
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        switch (lastState) {
                            case 2: //技能
                            case 5:
                            case 7: {
                                // Same commit steps as startAttack: consume the item when coming
                                // from the item list, call consumeStatus, build targets and queue
                                // the actor's script.
                                targetIndex = findUnitAt( cursor);
                                if ( canUseItem( units[activeIndex].unitData, targetIndex) ) {
                                    if( lastState == 5 ) {
                                        DatabaseReaders.reduceStack(  BattleState.itemIds[BattleState.lastWIndex], 1);
                                    }
                                    DatabaseReaders.consumeStatus(units[activeIndex]);
                                    assignTargets(units[activeIndex]);
                                    setState((byte) 1);
                                    units[activeIndex].scriptReady = true;
                                    units[activeIndex].scriptStep = 0;
                                    reserveCount = units.length - DatabaseReaders.partyIndices.length + 1;
                                    reserveSpawned = false;
                                } else {
                                    GameCanvas.queueDialog(new String[]{"目标不符合"});
                                }
                                // Resets the list cursor whether or not the target was accepted.
                                BattleState.cursorIndex = 0;
                                break;
                            }
                        }
                        break;
                    }
                    // Right and left send directions 1 and 3, which handleMenuMove ignores.
                    case -4:
                    case 54: {
                        handleMenuMove(units[activeIndex].unitData.targetKind, 1);
                        break;
                    }
                    case -3:
                    case 52: {
                        handleMenuMove(units[activeIndex].unitData.targetKind, 3);
                        break;
                    }
                    case -2:
                    case 56: {
                        handleMenuMove(units[activeIndex].unitData.targetKind, 2);
                        // Down raises reserveCount up to units.length and sets reserveSpawned; up
                        // lowers it to its floor and clears the flag.
                        reserveCount =
                            reserveCount < units.length ?
                            reserveCount + 1 : reserveCount;
                        reserveSpawned = true;
                        break;
                    }
                    case -1:
                    case 50: {
                        handleMenuMove(units[activeIndex].unitData.targetKind, 0);
                        reserveCount =
                            reserveCount > units.length - DatabaseReaders.partyIndices.length + 1 ?
                            reserveCount - 1 : reserveCount;
                        reserveSpawned = false;
                        break;
                    }
                }
                break;
            }

            case 5:
            {
                switch (keyCode) {
                    case -11:
                    case -7: {
                        setState((byte) 2);
                        break;
                    }
                    case -6:
                    case -5: {
                        // Confirm maps the list cursor through itemIds to a bag entry, refuses
                        // tiers 0 and 1, builds the item action with equipItem and opens target
                        // choice at its starting cell; a start of -1 keeps the list open with a
                        // dialog.
                        if (BattleState.itemIds.length > 0) {
                            BattleState.lastWIndex = BattleState.cursorIndex;
                            if( BattleState.lastWIndex >= BattleState.itemIds.length) return;
                            short[] item = (short[])BattleState.messageQueue.elementAt(
                            		BattleState.itemIds[BattleState.lastWIndex]);
                            ItemCategory dc = DatabaseReaders.consumableDefs[ DatabaseReaders.indexOf( item[1] )];
                            if( dc.tier == 0 || dc.tier == 1) {
	                        	GameCanvas.queueDialog(new String[]{"无法使用！"});
	                        	return;
	                        }
                            equipItem(item[1]);
                            cursor = getTargetCount(units[activeIndex].unitData);
                            if (cursor != -1) {
                                setState((byte) 3);
                            } else {
                                GameCanvas.queueDialog(new String[]{"无需使用该物品"});
                            }
                        }
                        break;
                    }
                    default: {
                    	BattleState.handleGridKeyAlt(keyCode);
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (keyCode) {
                    case -11:
                    case -7: {
                        setState((byte) 2);
                        break;
                    }
                    case -6:
                    case -5: {
                        if ( BattleState.itemIds.length > 0 ) {
                            // The skill is loaded with false so checkStatusNeeded can inspect its
                            // costs, and loaded again with true only when that check returns -1.
                            // Codes 0, 1 and 2 each show their own shortage dialog and keep the
                            // list open.
                            DatabaseReaders.loadSkillInto( units[activeIndex],
                            		new short[]{(short) units[activeIndex].attackTargets[ BattleState.cursorIndex ].typeId}, false);
                            byte errCode = DatabaseReaders.checkStatusNeeded( units[activeIndex]);
                            if( errCode == -1) {
                            	DatabaseReaders.loadSkillInto( units[activeIndex],
                                		new short[]{(short) units[activeIndex].attackTargets[ BattleState.cursorIndex ].typeId}, true);
                                cursor = getTargetCount(units[activeIndex].unitData);
                                if (cursor != -1) {
                                	setState((byte) 3);
                                }
                                else GameCanvas.queueDialog(new String[]{"无需使用该技能"});
                                
                            }
                            else if( errCode == 0) GameCanvas.queueDialog(new String[]{"精不够"});
                            else if( errCode == 1) GameCanvas.queueDialog(new String[]{"怒不够"});
                            else if( errCode == 2) GameCanvas.queueDialog(new String[]{"血不够"});
                            
                        }
                        break;
                    }
                    default: {
                    	BattleState.moveSlot( units[activeIndex], keyCode);
                        break;
                    }
                }
                break;
            }

            case 9: {
                switch (keyCode) {
                    case -7: {
                        BattleState.cursorIndex = 0;
                        setState((byte) 2);
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Ignores confirm when the cursor is past the last entry.
                        if( BattleState.cursorIndex > BattleState.itemIds.length - 1) return;
                        BattleState.lastWIndex = BattleState.cursorIndex;
                        BattleState.selectItem( BattleState.itemIds[BattleState.lastWIndex], true);
                        break;
                    }
                    default: {
                        BattleState.handleItemKey(keyCode);
                        break;
                    }
                }
                break;
            }
            case 10: {
                BattleState.onPurchaseKey(keyCode);
                break;
            }

            case 11: {
                // Any key leaves the reward panel once it has been drawn on two frames after the
                // payout frame.
                if (turnCounter >= 3) {
                    turnCounter = 0;
                    setState((byte) 12);
                }
                break;
            }
            case 12: {
                // After the level-up bar has slid in, a key resets both counters, so showWin
                // checks for another level on the next paint.
                if (cursor >= 3) {
                    turnCounter = 0;
                    cursor = 0;
                }
                break;
            }
        }
    }

	/**
	 * Heal amount: ds.speed percent of the caster's maxHp through percentOf, plus ds.exp as a flat
	 * amount.
	 */
	public static int calcHeal(Unit attacker, UnitData ds) {
		return SpriteRenderer.percentOf(attacker.maxHp, ds.speed) + ds.exp;
	}

	/**
	 * Untargetable defenders take 0. Otherwise the roll lies between attacker.attack and
	 * attacker.hitRate; rank 0 returns ds.speed percent of it plus ds.exp, with no defense or
	 * floor. Other ranks scale the roll by ds.speed percent, then by calcHitRate percent, subtract
	 * defender.crit, add ds.exp, double when attacker.allDead, apply applyBonus and floor at 1.
	 * Example: roll 100, speed 150, hit rate 110, crit 20, exp 5 gives 150, then 165, then 150.
	 */
	public static int calcDamage(Unit attacker, Unit defender, UnitData ds) {
		if (!defender.targetable)
			return 0;
		int minAtt = SpriteRenderer.randomRange(attacker.attack, attacker.hitRate);
		short degree = defender.crit;
		short att_reform = calcHitRate(attacker);
		int dmg = 0;

		switch (ds.rank) {
		case 0:
			return SpriteRenderer.percentOf(minAtt, ds.speed) + ds.exp;
		default: {
			short effect = ds.speed;
			int modifier = ds.exp;
			return Math.max(applyBonus(((minAtt * effect / 100
					* att_reform / 100) - degree + modifier)
					* (attacker.allDead ? 2 : 1), attacker, ds), 1);
		}
		}
	}

	/**
	 * 100 plus status row 2 strength minus row 3 strength, used as a percent: 20 and 5 give 115.
	 */
	public static short calcHitRate(Unit unit) {
		return (short) (100 + unit.statusEffects[2][1]
				- unit.statusEffects[3][1]);
	}

	/**
	 * Status row 6 strength; applyDamage treats it as a percent of maxHp.
	 */
	public static short getAgility(Unit unit) {
		return unit.statusEffects[6][1];
	}

	/**
	 * Applies status row 6 damage: strength 10 on 300 maxHp costs 30 hp. The number floats at the
	 * unit (not queued when 0), hp stops at 0, the unit enters state 4 if it survives or 5 if not,
	 * and its shield is cleared.
	 */
	public static void applyDamage(Unit unit) {
		unit.lastDamage = getAgility(unit) * unit.maxHp / 100;
		addEffect(unit.lastDamage, 0, unit.x, unit.y, unit.y + 3000);
		unit.hp -= unit.lastDamage;
		unit.hp = Math.max(0, unit.hp);
		unit.setState(unit.isAlive() ? (byte) 4 : (byte) 5);
		unit.clearShield();

	}

	/**
	 * scriptDone flags drive hasActingUnit, which keeps update in state 1 while any flag is set.
	 */
	public static void markActing(Unit u) {
		u.scriptDone = true;
	}
	
	public static void clearActing(Unit u) {
		u.scriptDone = false;
	}

	/**
	 * Leaves every unit flagged except u.
	 */
	public static void resetActing(Unit u) {
		markAllActing();
		clearActing(u);
	}
	
	public static void markAllActing() {
		for (int i = 0; i < units.length; i++) {
			markActing(units[i]);
		}
	}

	public static void clearAllActing() {
		for (int i = 0; i < units.length; i++) {
			units[i].scriptDone = false;
		}
	}
	
	/**
	 * Queues an action for units[i] with skill skillType and main target units[k], the same way a
	 * committed turn does: target list built, scriptReady set and scriptStep reset.
	 */
	public static void setUnitTarget(int i, int k, int skillType) {
		DatabaseReaders.loadSkillInto(units[i],
				new short[] { (short) skillType }, true);
		targetIndex = (byte) k;
		assignTargets(units[i]);
		units[i].scriptReady = true;
		units[i].scriptStep = 0;
	}

	/**
	 * Turns consumable definition itemIndex into the actor's current action: loads base skill 48,
	 * then copies name, target kind and amounts (level to speed, price to exp, maxStack to crit,
	 * weight to gold, durability to dodge, flags to mpCost). Rank becomes 6 when both level/price
	 * and maxStack/weight are set, 5 for only the latter, 4 for only the former and 7 for
	 * durability alone; otherwise it stays as skill 48 set it. A level-only item thus gets rank 4,
	 * which canUseItem checks against missing hp, and rageCost 0 keeps applyBonus from applying.
	 */
	public static void equipItem(int itemIndex) {
		DatabaseReaders.loadSkillInto(units[activeIndex],
				new short[]{ 48 }, true);
		units[activeIndex].unitData.loaded = DatabaseReaders.consumableDefs[itemIndex].usable;
		units[activeIndex].unitData.name = ((Grade) DatabaseReaders.consumableDefs[itemIndex]).name;
		units[activeIndex].unitData.targetKind = DatabaseReaders.consumableDefs[itemIndex].subType;
		boolean perm0 = false;
		boolean perm1 = false;
		if( DatabaseReaders.consumableDefs[itemIndex].level > 0
				|| DatabaseReaders.consumableDefs[itemIndex].price > 0) perm0 = true;
		if( DatabaseReaders.consumableDefs[itemIndex].maxStack > 0
				|| DatabaseReaders.consumableDefs[itemIndex].weight > 0) perm1 = true;
		byte catID = DatabaseReaders.consumableDefs[itemIndex].category;
		if( perm0 && perm1) units[activeIndex].unitData.rank = 6;
		else if( perm1) units[activeIndex].unitData.rank = 5;
		else if( perm0 ) units[activeIndex].unitData.rank = 4;
		else if( DatabaseReaders.consumableDefs[itemIndex].durability > 0) units[activeIndex].unitData.rank = 7;
		units[activeIndex].unitData.loaded = DatabaseReaders.consumableDefs[itemIndex].usable;
		units[activeIndex].unitData.speed = (short)DatabaseReaders.consumableDefs[itemIndex].level;
		units[activeIndex].unitData.exp = DatabaseReaders.consumableDefs[itemIndex].price;
		units[activeIndex].unitData.crit = (short)DatabaseReaders.consumableDefs[itemIndex].maxStack;
		units[activeIndex].unitData.gold = DatabaseReaders.consumableDefs[itemIndex].weight;
		units[activeIndex].unitData.dodge = (short)DatabaseReaders.consumableDefs[itemIndex].durability;
		units[activeIndex].unitData.mpCost = DatabaseReaders.consumableDefs[itemIndex].flags;
		units[activeIndex].unitData.rageCost = 0;
		units[activeIndex].unitData.hpCost = 0;
		units[activeIndex].unitData.tier = 0;
		
	}
}
