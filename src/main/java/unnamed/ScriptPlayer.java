/*
 * Runs event scripts. buildBlock turns a flat table of command rows into a tree of nested blocks.
 * On each call, update or updateBattle first waits for the script's trigger condition, then walks
 * that tree with runBlock, starting commands through execute. A command either finishes at once or
 * hands its path index to another object; completions go through complete and markDone, which find
 * the entry through pathTable and move the enclosing sequential blocks on. load and applyHeader
 * must run before a script plays. Static fields hold state shared by every script: the actor saved
 * for a talk, a pending warp, a saved position and a timer.
 */
package unnamed;

import java.util.Vector;

public class ScriptPlayer {
    /**
     * Selects the operand tables: 0 means SceneLoader's scene tables and 1 its global tables. Any
     * other value makes strings, ints and arrays return null.
     */
    byte tableIndex;
    /**
     * Path strings, one per entry; an entry keeps its index here in slot [1], and complete looks
     * the string back up. The table only grows, and a repeated string still gets a new index.
     */
    Vector pathTable = new Vector();
    /**
     * Root of the tree built by load. It is always sequential (type 1) and has no opening or
     * closing command of its own, so its last child is the script's last command.
     */
    private Vector rootBlock = new Vector();
    /**
     * Index into ScriptExpr.eventFlags, or negative for none. A nonzero flag there stops update
     * and updateBattle at once, and it also keeps the tree from being reset when the script ends.
     */
    public int flagIndex;
    /**
     * Static value shared by all scripts, written by commands 22, 54, 101 and 115.
     */
    static int timer;
    /**
     * Raw header operands; applyHeader reads slots 1 to 3 and then drops the array.
     */
    short[] header;
    /**
     * Set by commands 96 and 107 so that the script ends in the current update even though the
     * tree is not done.
     */
    boolean finished = false;

    // Actor whose state is put back once the running script ends (-1 = none)
    static byte restoreIndex = -1;
    /**
     * These fields form a single shared slot: saveActor fills all of them and restoreActor reads
     * them back, so a second save before a restore overwrites the first.
     */
    static byte restoreState = 0;
    static int restoreFrame = 0;
    static byte restoreFrameDelay = 0;
    static byte restoreAction;
    static byte restoreActionParam;
    static int restoreDirection;
    static int restoreMoveStep;
    static int restoreMoveX;
    static int restoreMoveY;

    // 0 = area, 1 = sprite, 2 = null, 3 = nextArea, 4 = expression, -1 = unknown
    private int conditionType;
    /**
     * NPC indices from a sprite condition; checkTrigger tests the probe point against the frame of
     * each listed NPC.
     */
    private int[] spriteIds;
    /**
     * Rectangle as x, y, width, height for area and nextArea conditions, passed on to
     * SpriteRenderer.rectsOverlap.
     */
    private int[] area;
    private String expression;
    /**
     * True from the moment the condition fires until the script ends; while it is true,
     * checkTrigger is not called again.
     */
    boolean triggered;
    /**
     * Starts true, so an area condition cannot fire until the probe point has been outside the
     * rectangle once, even if the hero starts inside it.
     */
    boolean insideArea = true;
    /**
     * When set, area and sprite conditions fire only while GameCanvas.softKeyHeld is true.
     */
    public boolean needsConfirm;
    static boolean halted = false;
    /**
     * Item list last handed to the shop by command 47.
     */
    short[] battleIds = null;
    /**
     * Hex text of the opcode last started; opcode 96 gives "60". Command 96 also writes step
     * markers here.
     */
    static String lastCommand;
    /**
     * Value stored by command 61 just before GameCanvas switches to state 106.
     */
    static int menuChoice = 0;
    /**
     * Warp target stored by scheduleWarp (command 97). It is only acted on by warp, which command
     * 96 calls while warpPending is set.
     */
    static int warpMap;
    static int warpX;
    static int warpY;
    static int warpDir;
    static boolean warpPending;
    /**
     * savePosition and restorePosition keep the stage, position and facing in savedPosition[0..3];
     * savedOffset holds Camera.spareR.
     */
    static short savedOffset;
    static short[] savedPosition = new short[4];

    /**
     * Widens an opcode or operand to int with its sign kept, so a stored short above 32767 reads
     * as negative.
     */
    int toInt(short value) {
        return value;
    }

    /**
     * Strings used for operand lookup, chosen by tableIndex. ints and arrays use the same switch,
     * so all three tables always come from the same scope.
     */
    String[] strings() {
        switch (tableIndex) {
            case 0:
                return SceneLoader.sceneStrings;
            case 1:
                return SceneLoader.globalStrings;
            default:
                return null;
        }
    }

    int[] ints() {
        switch (tableIndex) {
            case 0:
                return SceneLoader.sceneInts;
            case 1:
                return SceneLoader.globalInts;
            default:
                return null;
        }
    }

    short[][] arrays() {
        switch (tableIndex) {
            case 0:
                return SceneLoader.sceneScripts;
            case 1:
                return SceneLoader.globalScripts;
            default:
                return null;
        }
    }

    /**
     * Each operand helper hands a raw operand short to ScriptExpr along with the current scope's
     * tables and returns the decoded int, flag, string or array.
     */
    int intArg(short value) {
        return ScriptExpr.getOperandValue(value, strings(), ints());
    }

    boolean boolArg(short value) {
        return ScriptExpr.evalOperandFlag(value, strings());
    }

    String stringArg(short value) {
        return ScriptExpr.getOperandString(value, strings());
    }

    short[] arrayArg(short value) {
        return ScriptExpr.getOperandArray(value, arrays());
    }

    /**
     * Builds the whole script as one sequential root block over every row; each row is one command
     * whose first value is its opcode. This must run before update, updateBattle or step.
     */
    public void load(short[][] scriptData) {
        this.rootBlock = buildBlock(scriptData, 0, scriptData.length, "", 1);
    }

    /**
     * needsConfirm is assigned after parseCondition, so the header value replaces the false that a
     * sprite condition sets. The header is cleared afterwards, so it can be applied only once.
     */
    public void applyHeader() {
        flagIndex = intArg(header[1]);
        parseCondition(stringArg(header[2]));
        needsConfirm = boolArg(header[3]);
        header = null;
    }

    public void update() {
        // Nothing happens while BattleState.verifyChecksumA reports true.
        if (BattleState.verifyChecksumA()) {
            return;
        }
        // A set event flag means this script has already run to its end.
        if (this.flagIndex >= 0 && ScriptExpr.eventFlags[this.flagIndex] != 0) {
            return;
        }
        if (!this.triggered) {
            checkTrigger();
            if (this.triggered) {
                // Clearing needsReload closes the gate that checkTrigger tests outside battle, so
                // a running script keeps other scripts from firing; the gate is reopened when this
                // script ends.
                SceneLoader.needsReload = false;
                DatabaseReaders.bombsPaused = true;
            }
        }
        if (this.triggered) {
            // One pass over the tree. Commands waiting on a callback keep the tree unfinished
            // until they report back through complete.
            runBlock(this.rootBlock);
            // The script ends on command 96 or 107, or when the root block's state string is "2".
            if (this.finished || ScriptExpr.parseInt((String) this.rootBlock.elementAt(1)) == 2) {
                // The reset is skipped when the flag has been set, because the flag already blocks
                // further runs.
                if (this.flagIndex < 0 || ScriptExpr.eventFlags[this.flagIndex] == 0) {
                    resetBlock(this.rootBlock);
                }
                // The talked-to NPC gets its saved state back before the gates reopen.
                restoreActor();
                this.triggered = false;
                this.finished = false;
                SceneLoader.needsReload = true;
                DatabaseReaders.bombsPaused = false;
            }
        }
    }

    static void redraw(int value) {
        DatabaseReaders.dismissScene();
    }

    /**
     * Puts back what saveActor took. aiMode is always restored, but movement and facing only while
     * the NPC's state is still -1, so an action a script gave it in the meantime is kept. Clearing
     * restoreIndex makes a second call do nothing.
     */
    private void restoreActor() {
        if (restoreIndex != -1) {
            Character actor = DatabaseReaders.npcs[restoreIndex];
            actor.aiMode = restoreState;
            if (actor.state == -1) {
                actor.state = restoreAction;
                actor.nextState = restoreActionParam;
                actor.stepCount = restoreFrame;
                actor.timer = restoreFrameDelay;
                actor.facing = restoreDirection;
                actor.savedFacing = restoreMoveStep;
                actor.moveDir = restoreMoveX;
                actor.targetDir = restoreMoveY;
            }
            restoreIndex = -1;
        }
    }

    /**
     * Saves the talked-to actor's state for restoreActor and stops its AI for the talk. An idle or
     * walking actor (state -1 or -2) is also halted and turned to face the hero.
     */
    private static void saveActor(int index) {
        Character actor = DatabaseReaders.npcs[index];
        restoreIndex = (byte) index;
        restoreState = actor.aiMode;
        restoreAction = actor.state;
        restoreActionParam = actor.nextState;
        restoreFrame = actor.stepCount;
        restoreFrameDelay = actor.timer;
        restoreDirection = actor.facing;
        restoreMoveStep = actor.savedFacing;
        restoreMoveX = actor.moveDir;
        restoreMoveY = actor.targetDir;
        actor.aiMode = 0;
        if (actor.state == -1 || actor.state == -2) {
            // XOR with 2 swaps directions 0 and 2, and 1 and 3, so a hero facing 1 makes the NPC
            // face 3.
            int opposite = DatabaseReaders.npcs[DatabaseReaders.heroIndex].facing ^ 2;
            actor.state = -1;
            actor.nextState = -1;
            actor.stepCount = 0;
            actor.timer = 0;
            actor.facing = opposite;
            actor.savedFacing = opposite;
            actor.moveDir = opposite;
            actor.targetDir = opposite;
        }
    }

    /**
     * Battle counterpart of update. It has no checksum test and no actor restore, and it closes
     * BattleScreen.battleRunning instead of the scene gates while the script runs, reopening it
     * afterwards.
     */
    public void updateBattle() {
        if (this.flagIndex >= 0 && ScriptExpr.eventFlags[this.flagIndex] != 0) {
            return;
        }
        if (!this.triggered) {
            checkTrigger();
            if (this.triggered) {
                // In battle, BattleScreen.battleRunning plays the role that scriptsEnabled plays outside
                // it.
                BattleScreen.battleRunning = false;
            }
        }
        if (this.triggered) {
            runBlock(this.rootBlock);
            if (this.finished || ScriptExpr.parseInt((String) this.rootBlock.elementAt(1)) == 2) {
                if (this.flagIndex < 0 || ScriptExpr.eventFlags[this.flagIndex] == 0) {
                    resetBlock(this.rootBlock);
                }
                this.triggered = false;
                this.finished = false;
                BattleScreen.battleRunning = true;
            }
        }
    }

    /**
     * Drops everything up to the first space, then splits the rest on commas; with no space,
     * indexOf gives -1 and the whole text is used. For "on area,3,10,20,30" the parts are area, 3,
     * 10, 20 and 30, and area becomes {2, 10, 20, 30}, with the x stored one less.
     */
    private void parseCondition(String text) {
        String[] parts = ScriptExpr.splitTokens(text.substring(text.indexOf(' ') + 1, text.length()), ",");
        String kind = parts[0];
        if (kind.equals("area")) {
            conditionType = 0;
            area = new int[]{ScriptExpr.parseInt(parts[1]) - 1, ScriptExpr.parseInt(parts[2]),
                    ScriptExpr.parseInt(parts[3]), ScriptExpr.parseInt(parts[4])};
        } else if (kind.equals("nextArea")) {
            conditionType = 3;
            area = new int[]{ScriptExpr.parseInt(parts[1]) - 1, ScriptExpr.parseInt(parts[2]),
                    ScriptExpr.parseInt(parts[3]), ScriptExpr.parseInt(parts[4])};
        } else if (kind.equals("sprite")) {
            // Every part after the kind is an NPC index, so "sprite,4,7" gives spriteIds {4, 7}.
            spriteIds = new int[parts.length - 1];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = ScriptExpr.parseInt(parts[i + 1]);
            }
            conditionType = 1;
            needsConfirm = false;
        } else if (kind.equals("null")) {
            conditionType = 2;
        } else if (kind.equals("expression")) {
            conditionType = 4;
            // Only parts[1] is kept as the text later given to ScriptExpr.evalLogic.
            expression = parts[1];
        } else {
            // Unknown kinds get -1, which checkTrigger's switch passes over, so checkTrigger never
            // sets triggered for them.
            conditionType = -1;
        }
    }

    /**
     * Does nothing during a running battle, or while the current mode's gate is closed:
     * BattleScreen.battleRunning in battle mode, scriptsEnabled otherwise.
     */
    private void checkTrigger() {
        if (BattleState.verifyChecksumA()) {
            return;
        }
        // In battle mode (levelLoading true) the gate is BattleScreen.battleRunning; otherwise it
        // is SceneLoader.needsReload. update and updateBattle close these gates while a script
        // runs.
        if (DatabaseReaders.levelLoading && !BattleScreen.battleRunning || !DatabaseReaders.levelLoading && !SceneLoader.needsReload) {
            return;
        }
        // The probe starts at the hero's anchor with a zero-size box; for sprite and nextArea
        // conditions it is moved in front of the hero.
        int x = DatabaseReaders.npcs[DatabaseReaders.heroIndex].anchorX;
        int y = DatabaseReaders.npcs[DatabaseReaders.heroIndex].anchorY;
        int boxW = 0;
        int boxH = 0;
        short width = DatabaseReaders.npcs[DatabaseReaders.heroIndex].frameWidth;
        short height = DatabaseReaders.npcs[DatabaseReaders.heroIndex].frameHeight;
        // Conditions are tested only when the hero's position is level with its anchor on x and
        // exactly one unit below it on y. In any other case the method returns without testing.
        if (DatabaseReaders.npcs[DatabaseReaders.heroIndex].posX == x && DatabaseReaders.npcs[DatabaseReaders.heroIndex].posY == y + 1) {
            // sprite and nextArea conditions test the point in front of the player
            if (conditionType == 1 || conditionType == 3) {
                if (DatabaseReaders.npcs[DatabaseReaders.heroIndex].spriteId != 29) {
                    // Facing 0 moves the probe to negative y, 1 to positive x, 2 to positive y and
                    // 3 to negative x. With width 16 and height 32, facing 1 gives x + 24 and y -
                    // 16.
                    switch (DatabaseReaders.npcs[DatabaseReaders.heroIndex].facing) {
                        case 0:
                            x += width / 2;
                            y += -height - 8;
                            break;
                        case 1:
                            x += width + 8;
                            y += -height / 2;
                            break;
                        case 2:
                            x += width / 2;
                            y += 8;
                            break;
                        case 3:
                            x -= 8;
                            y += -height / 2;
                            break;
                        default:
                            break;
                    }
                } else {
                    // With sprite 29 the probe gets a 16 by 16 box and other offsets: facing 0
                    // uses y - height + 8 instead of y - height - 8, and facing 1 pulls x back by
                    // 14.
                    boxW = 16;
                    boxH = 16;
                    switch (DatabaseReaders.npcs[DatabaseReaders.heroIndex].facing) {
                        case 0:
                            x += width / 2;
                            y += -height + 8;
                            break;
                        case 1:
                            x += width + 8 - 14;
                            y += -height / 2;
                            break;
                        case 2:
                            x += width / 2;
                            y += 8;
                            break;
                        case 3:
                            x -= 8;
                            y += -height / 2;
                            break;
                        default:
                            break;
                    }
                }
            }
            switch (conditionType) {
                case 0:
                case 3:
                    // the player has to leave the area once before it triggers again
                    if (insideArea) {
                        // Leaving the rectangle only re-arms the trigger; nothing fires on this
                        // check.
                        if (!SpriteRenderer.rectsOverlap(x, y, boxW, boxH, area[0], area[1], area[2], area[3])) {
                            insideArea = false;
                        }
                        break;
                    }
                    if (SpriteRenderer.rectsOverlap(x, y, boxW, boxH, area[0], area[1], area[2], area[3])) {
                        // Without confirmation, entering the rectangle fires at once and sets
                        // insideArea, so the hero must leave before it fires again.
                        if (!needsConfirm) {
                            insideArea = true;
                            triggered = true;
                            DatabaseReaders.bombsPaused = true;
                            break;
                        }
                        // With confirmation the trigger waits for the soft key. insideArea stays
                        // false here, so holding the key while still inside can fire again after
                        // the script ends.
                        if (GameCanvas.softKeyHeld) {
                            triggered = true;
                            DatabaseReaders.bombsPaused = true;
                        }
                        // Called on every check while the probe is inside, with the third argument
                        // true on one tick in six.
                        DatabaseReaders.drawNothing(DatabaseReaders.npcs[DatabaseReaders.heroIndex].anchorX - 2,
                                DatabaseReaders.npcs[DatabaseReaders.heroIndex].anchorY - 48, GameCanvas.tickCount % 6 == 0, 10500);
                    }
                    break;
                case 1:
                    if (spriteIds == null) {
                        return;
                    }
                    // A confirmed sprite talk tests the probe against each NPC's exact frame, and
                    // only while the soft key is held. Inactive NPCs never match, and the first
                    // listed NPC that matches is the one saved.
                    if (needsConfirm) {
                        if (!GameCanvas.softKeyHeld) {
                            return;
                        }
                        for (int i = 0; i < spriteIds.length; i++) {
                            if (DatabaseReaders.npcs[spriteIds[i]].active && SpriteRenderer.rectsOverlap(x, y, boxW, boxH,
                                    DatabaseReaders.npcs[spriteIds[i]].posX, DatabaseReaders.npcs[spriteIds[i]].posY,
                                    DatabaseReaders.npcs[spriteIds[i]].frameWidth, DatabaseReaders.npcs[spriteIds[i]].frameHeight)) {
                                // DatabaseReaders.bombsPaused is left to update(), which sets it once
                                // triggered is true.
                                triggered = true;
                                saveActor(spriteIds[i]);
                                return;
                            }
                        }
                        return;
                    }
                    // Without confirmation each NPC frame is grown by 32 in both width and height
                    // and moved 16 left and 16 down. An NPC at (100, 50) sized 16 by 32 is tested
                    // as (84, 66, 48, 64).
                    for (int i = 0; i < spriteIds.length; i++) {
                        if (DatabaseReaders.npcs[spriteIds[i]].active && SpriteRenderer.rectsOverlap(x, y, boxW, boxH,
                                DatabaseReaders.npcs[spriteIds[i]].posX - 16, DatabaseReaders.npcs[spriteIds[i]].posY + 16,
                                DatabaseReaders.npcs[spriteIds[i]].frameWidth + 32, DatabaseReaders.npcs[spriteIds[i]].frameHeight + 32)) {
                            triggered = true;
                            saveActor(spriteIds[i]);
                            return;
                        }
                    }
                    return;
                case 2:
                    // A null condition fires on the first check that gets past the gates.
                    triggered = true;
                    DatabaseReaders.bombsPaused = true;
                    break;
                case 4:
                    // An expression condition is evaluated again on every check until it is true.
                    if (ScriptExpr.evalLogic(expression)) {
                        triggered = true;
                        DatabaseReaders.bombsPaused = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Returns the index of the new path. The cast to short means indices past 32767 wrap to
     * negative values.
     */
    short addPath(String text) {
        this.pathTable.addElement(text);
        return (short) (this.pathTable.size() - 1);
    }

    /**
     * Entry layout: [0] status (0 not started, 1 started, 2 done), [1] path index, [2] opcode,
     * [3..] operands. The row is copied, so status changes never touch the source data.
     */
    private void addEntry(Vector block, short blockId, String pathSuffix, short[] params) {
        short[] entry = new short[params.length + 2];
        entry[0] = blockId;
        entry[1] = addPath(pathSuffix); // index into pathTable
        System.arraycopy(params, 0, entry, 2, params.length);
        block.addElement(entry);
    }

    // Builds a block vector from data[start..end).
    // Layout: [0] type (0 = all children run together, 1 = sequential),
    // [1] state ("2" = done), [2] index of the current child, then the children.
    private Vector buildBlock(short[][] data, int start, int end, String pathKey, int blockType) {
        // Path segments count from 3, so each number equals the child's index in the block vector;
        // markDone relies on this to find a child.
        int pathCounter = 3;
        Vector block = new Vector();

        // State starts at "0" and the cursor at "3", the first child; resetBlock restores the same
        // values.
        block.addElement("" + blockType);
        block.addElement("0");
        block.addElement("3");

        // The command that opened this block is stored as its first child
        if (start > 0) {
            // Example: a 255 at row 5 with its 254 at row 9 gives a nested block whose children
            // are row 5 at index 3, rows 6 to 8, and row 9 as the last child.
            addEntry(block, (short) 0, pathKey + "|" + pathCounter++, data[start - 1]);
        }

        for (int i = start; i < end; i++) {
            String subKey = pathKey + "|" + pathCounter++;
            switch (toInt(data[i][0])) {
                // 249 opens a block of type 0 whose children all run together, while 251, 253 and
                // 255 open sequential blocks. Each nested block keeps its end marker as its last
                // child, and i jumps to that marker so those rows are not added twice.
                case 249: {
                    int blockEnd = findBlockEnd(data, i, (short) 249, (short) 248);
                    block.addElement(buildBlock(data, i + 1, blockEnd + 1, subKey, 0));
                    i = blockEnd;
                    break;
                }
                case 251: {
                    int blockEnd = findBlockEnd(data, i, (short) 251, (short) 250);
                    block.addElement(buildBlock(data, i + 1, blockEnd + 1, subKey, 1));
                    i = blockEnd;
                    break;
                }
                case 253: {
                    int blockEnd = findBlockEnd(data, i, (short) 253, (short) 252);
                    block.addElement(buildBlock(data, i + 1, blockEnd + 1, subKey, 1));
                    i = blockEnd;
                    break;
                }
                case 255: {
                    int blockEnd = findBlockEnd(data, i, (short) 255, (short) 254);
                    block.addElement(buildBlock(data, i + 1, blockEnd + 1, subKey, 1));
                    i = blockEnd;
                    break;
                }
                default:
                    addEntry(block, (short) 0, subKey, data[i]);
                    break;
            }
        }
        return block;
    }

    // Index of the first command 247 in the block, or -1
    private int findElse(Vector block) {
        // Only this block's direct entries are searched, so a 247 inside a nested block is not
        // found here.
        for (int i = 3; i < block.size(); i++) {
            Object elem = block.elementAt(i);
            if (!(elem instanceof Vector) && opcode((short[]) elem) == 247) {
                return i;
            }
        }
        return -1;
    }

    // Finds the end marker matching the start marker at data[start], allowing nesting.
    private int findBlockEnd(short[][] data, int start, short startMarker, short endMarker) {
        // Depth counts only this marker pair, so 255 255 254 254 returns the second 254. The
        // result is -1 when no marker matches.
        int depth = 0;
        for (int i = start; i < data.length; i++) {
            int opcode = toInt(data[i][0]);
            if (opcode == startMarker) {
                depth++;
            } else if (opcode == endMarker && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Marks the entry with this path index as done, walking down from the root. execute hands the
     * same index to setCallback and setOwner for commands that finish later.
     */
    public void complete(int pathIndex) {
        String path = (String) this.pathTable.elementAt(pathIndex);
        markDone(this.rootBlock, path);
    }

    // Marks the entry at the given path as done and returns the resulting block state
    private short markDone(Vector block, String path) {
        // An empty block counts as done.
        if (block.size() <= 0) {
            return 2;
        }
        // For the path "|5|4" the first segment gives targetIdx 5, and "|4" is passed on to the
        // child at index 5.
        int delimIdx = path.indexOf('|', 1);
        if (delimIdx == -1) {
            delimIdx = path.length();
        }
        int blockType = ScriptExpr.parseInt((String) block.elementAt(0));
        int targetIdx = ScriptExpr.parseInt(path.substring(1, delimIdx));

        switch (blockType) {
            case 0: {
                int combined = 2;
                // The range skips the opener at index 3 and the end marker at the last index,
                // matching what runBlock runs. The block is done only when every child in between
                // is done.
                for (int i = 4; i < block.size() - 1; i++) {
                    Object child = block.elementAt(i);
                    if (child instanceof Vector) {
                        Vector v = (Vector) child;
                        if (i == targetIdx) {
                            if (markDone(v, path.substring(delimIdx, path.length())) != 2) {
                                combined = 0;
                            }
                        } else if (ScriptExpr.parseInt((String) v.elementAt(1)) != 2) {
                            combined = 0;
                        }
                    } else {
                        short[] entry = (short[]) child;
                        if (i == targetIdx) {
                            entry[0] = 2;
                        }
                        if (entry[0] != 2) {
                            combined = 0;
                        }
                    }
                }
                block.setElementAt("" + combined, 1);
                return (short) combined;
            }
            case 1: {
                // The cursor is advanced without comparing it to targetIdx, so the completed child
                // is taken to be the current one. The block ends when the target is its last
                // child, which for a nested block is its end marker.
                Object child = block.elementAt(targetIdx);
                if (child instanceof Vector) {
                    if (markDone((Vector) child, path.substring(delimIdx, path.length())) == 2) {
                        int next = ScriptExpr.parseInt((String) block.elementAt(2)) + 1;
                        block.setElementAt("" + next, 2);
                        if (targetIdx == block.size() - 1) {
                            block.setElementAt("2", 1);
                            return 2;
                        }
                        return 0;
                    }
                    return 0;
                }
                // For a plain entry the cursor moves on and the status becomes 2. Reaching the
                // last child ends the block, and the parent sees that "2" on return.
                int next = ScriptExpr.parseInt((String) block.elementAt(2)) + 1;
                block.setElementAt("" + next, 2);
                ((short[]) block.elementAt(targetIdx))[0] = 2;
                if (targetIdx == block.size() - 1) {
                    block.setElementAt("2", 1);
                    return 2;
                }
                return 0;
            }
            default:
                return 2;
        }
    }

    private void runBlock(Vector block) {
        // Stops while BattleState.verifyChecksumB is true.
        if (BattleState.verifyChecksumB()) {
            return;
        }
        if (block.size() <= 0) {
            return;
        }
        // A finished block is never entered again until resetBlock clears its state.
        if (ScriptExpr.parseInt((String) block.elementAt(1)) == 2) {
            return;
        }
        switch (ScriptExpr.parseInt((String) block.elementAt(0))) {
            case 0:
                // Every inner child is visited on each pass; execute's status check keeps a
                // started command from starting twice.
                for (int i = 4; i < block.size() - 1; i++) {
                    Object child = block.elementAt(i);
                    if (child instanceof Vector) {
                        runBlock((Vector) child);
                    } else {
                        execute((short[]) child);
                    }
                }
                break;
            case 1: {
                // Only the child at the cursor runs. The cursor moves only through markDone or
                // through the opener and marker cases below.
                int seqIdx = ScriptExpr.parseInt((String) block.elementAt(2));
                Object child = block.elementAt(seqIdx);
                if (child instanceof Vector) {
                    runBlock((Vector) child);
                    break;
                }
                short[] entry = (short[]) child;
                switch (opcode(entry)) {
                    // 247 closes the then-branch of an if: the cursor jumps to the end marker,
                    // which is completed, skipping the else part and ending the block.
                    case 247: {
                        int last = block.size() - 1;
                        block.setElementAt("" + last, 2);
                        complete(((short[]) block.elementAt(last))[1]);
                        break;
                    }
                    // End markers advance the cursor and complete themselves; as the last child,
                    // this marks the block done and moves the parent on.
                    case 248:
                    case 250:
                    case 254: {
                        int next = ScriptExpr.parseInt((String) block.elementAt(2)) + 1;
                        block.setElementAt("" + next, 2);
                        complete(entry[1]);
                        break;
                    }
                    // Openers that need no test step past themselves and run the next child in the
                    // same pass.
                    case 249:
                    case 251: {
                        int next = ScriptExpr.parseInt((String) block.elementAt(2)) + 1;
                        block.setElementAt("" + next, 2);
                        runBlock(block);
                        break;
                    }
                    // Loop end: the cursor goes back to the 253 opener at index 3, so its
                    // condition is tested again in this pass.
                    case 252:
                        block.setElementAt("" + 3, 2);
                        runBlock(block);
                        break;
                    case 253: {
                        // Loop start: while the condition is true the whole body is reset so its
                        // commands can run again, and the first body command runs in this pass.
                        // When it is false, the end marker is completed and the loop block ends.
                        if (boolArg(entry[3])) {
                            resetBlock(block);
                            block.setElementAt("" + (seqIdx + 1), 2);
                            runBlock(block);
                            break;
                        }
                        int last = block.size() - 1;
                        block.setElementAt("" + last, 2);
                        complete(((short[]) block.elementAt(last))[1]);
                        return;
                    }
                    case 255: {
                        // If: a true condition goes to the first then-command. A false one goes
                        // past the first 247 or, with none, to the end marker so the block ends.
                        boolean cond = boolArg(entry[3]);
                        int next;
                        if (cond) {
                            next = seqIdx + 1;
                        } else {
                            int elseIdx = findElse(block);
                            if (elseIdx == -1) {
                                int last = block.size() - 1;
                                block.setElementAt("" + last, 2);
                                complete(((short[]) block.elementAt(last))[1]);
                                return;
                            }
                            next = elseIdx + 1;
                        }
                        block.setElementAt("" + next, 2);
                        runBlock(block);
                        break;
                    }
                    default:
                        execute(entry);
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Restores state "0" and cursor "3" in every block of the subtree and sets every entry's
     * status to 0; the block type in slot 0 is kept.
     */
    private void resetBlock(Vector block) {
        for (int i = 0; i < block.size(); i++) {
            Object child = block.elementAt(i);
            switch (i) {
                case 0:
                    break;
                case 1:
                    block.setElementAt("0", 1);
                    break;
                case 2:
                    block.setElementAt("3", 2);
                    break;
                default:
                    if (child instanceof Vector) {
                        resetBlock((Vector) child);
                        break;
                    }
                    ((short[]) child)[0] = 0;
                    break;
            }
        }
    }

    // Runs one command once; commands that return here are completed later by their target.
    private void execute(short[] entry) {
        // Only status 0 starts a command. Status 1 marks it as started, so later passes and
        // parallel blocks skip it until complete or resetBlock changes it.
        if (entry[0] != 0) {
            return;
        }
        entry[0] = 1;

        int cmd = opcode(entry);
        lastCommand = Integer.toHexString(cmd);
        System.out.println("command========" + Integer.toHexString(cmd));

        switch (cmd) {
            case 1: {
                // One value selects a new hero index and turns followCamera off; two values give a
                // camera point and turn it on. Either way the command waits for mapView's
                // callback.
                String[] parts = ScriptExpr.splitTokens(stringArg(entry[3]), ",");
                if (parts.length == 1) {
                    DatabaseReaders.heroIndex = (byte) ScriptExpr.parseInt(parts[0]);
                    DatabaseReaders.followCamera = false;
                } else {
                    DatabaseReaders.cameraX = ScriptExpr.parseInt(parts[0]);
                    DatabaseReaders.cameraY = ScriptExpr.parseInt(parts[1]);
                    DatabaseReaders.followCamera = true;
                }
                DatabaseReaders.mapView.setCallback(this, entry[1]);
                Camera.callbackPending = true;
                DatabaseReaders.resetNpcStatus();
                return;
            }
            case 2:
                // True sets swingDir to 1 and clears a walking hero's action; false sets it to -1.
                // Completion comes through the DatabaseReaders callback.
                if (boolArg(entry[3])) {
                    DatabaseReaders.swingDir = 1;
                    resetPlayerAction();
                } else {
                    DatabaseReaders.swingDir = -1;
                }
                DatabaseReaders.setCallback(this, entry[1]);
                return;
            case 3: {
                int effId = intArg(entry[3]);
                // Positions move by half a tile, x up and y down. time defaults to offy + 1016, so
                // offy 100 gives 1116, while dir 1 and 2 replace it with 2000 and 500.
                int offx = intArg(entry[4]) + Camera.tileWidth / 2;
                int offy = intArg(entry[5]) - Camera.tileWidth / 2;
                int layer = intArg(entry[6]) == 0 ? 0 : 1;
                int frames = intArg(entry[7]);
                int param = intArg(entry[8]);
                int dir = intArg(entry[9]);
                int interval = intArg(entry[10]);

                int time = offy + 1000 + 16;
                switch (dir) {
                    case 1:
                        time = 2000;
                        break;
                    case 2:
                        time = 500;
                        break;
                    default:
                        break;
                }
                // Two effect ids are placed relative to the screen centre instead of the given
                // offsets, and two others add no sprite entry.
                if (effId == 93) {
                    offx = Camera.viewX + Camera.screenWidth / 2 + 7;
                    offy = Camera.viewY + Camera.screenHeight / 2 - 54;
                }
                if (effId == 94) {
                    offx = Camera.viewX + Camera.screenWidth / 2;
                    offy = Camera.viewY + Camera.screenHeight / 2;
                }
                if (effId != 54 && effId != 59) {
                    ActionQueue.addSpriteEntry(offx, offy, effId, layer, time, frames, interval, 0, param);
                }
                break;
            }
            case 4:
                ActionQueue.removeByKey(intArg(entry[3]));
                break;
            case 5: {
                int duration = intArg(entry[3]);
                int x = intArg(entry[4]);
                int y = intArg(entry[5]);
                int w = intArg(entry[6]);
                int h = intArg(entry[7]);
                Camera.addEvent(duration, x, y, w, h);
                Camera.setHint(duration);
                break;
            }
            case 6:
                Camera.removeEvents(intArg(entry[3]));
                break;
            case 7: {
                short[] visSet = arrayArg(entry[3]);
                // All layers are hidden first. Each listed value that is a valid layer index is
                // then shown, values out of range are skipped, and a null list leaves every layer
                // hidden.
                for (int i = 0; i < DatabaseReaders.layerVisible.length; i++) {
                    DatabaseReaders.layerVisible[i] = false;
                }
                if (visSet != null) {
                    for (int i = 0; i < visSet.length; i++) {
                        for (int j = 0; j < DatabaseReaders.layerVisible.length; j++) {
                            if (visSet[i] == j) {
                                DatabaseReaders.layerVisible[j] = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 8:
                DatabaseReaders.setFlashColor(intArg(entry[3]), intArg(entry[4]));
                break;
            case 9:
                DatabaseReaders.shakeTimer = intArg(entry[3]);
                break;
            case 10:
                Camera.setState((byte) intArg(entry[3]));
                break;
            case 11: {
                int musicTrack = intArg(entry[3]);
                int musicVol = intArg(entry[4]);
                boolean isNew = boolArg(entry[5]);
                // Volume 0 stops the music. Otherwise a new track plays at once without looping,
                // or the track is stored in Camera.mapTrack.
                if (musicVol == 0) {
                    MusicPlayer.release();
                    break;
                }
                if (isNew) {
                    MusicPlayer.disabled = false;
                    MusicPlayer.play(musicTrack, musicVol);
                    break;
                }
                Camera.mapTrack = musicTrack;
                break;
            }
            case 12: {
                int effId = intArg(entry[3]);
                intArg(entry[4]);
                int dir = intArg(entry[5]);
                short[] points = arrayArg(entry[6]);
                // Points are read four at a time, with x, y and count taken from the first three.
                // dir 2 gives time 0 here, unlike the 500 that command 3 uses.
                for (int i = 0; i < points.length; i += 4) {
                    int x = points[i] + Camera.tileWidth / 2;
                    int y = points[i + 1] - Camera.tileWidth / 2;
                    short count = points[i + 2];
                    int time = y + 1000 + 16;
                    switch (dir) {
                        case 1:
                            time = 2000;
                            break;
                        case 2:
                            time = 0;
                            break;
                        default:
                            break;
                    }
                    ActionQueue.addPending(x, y, effId, count, time);
                }
                break;
            }
            case 13:
                DatabaseReaders.startFlash(boolArg(entry[3]));
                DatabaseReaders.setCallback(this, entry[1]);
                return;
            case 14:
                Camera.eventCounter++;
                break;
            case 15:
                DatabaseReaders.auraOn = boolArg(entry[3]);
                DatabaseReaders.auraActive = boolArg(entry[4]);
                break;
            case 16:
                DatabaseReaders.statusAuraOn = arrayArg(entry[3]);
                break;
            case 17:
                // While event flag 17 is still 0 a fixed dialog is queued instead; otherwise
                // Character.advanceLevel runs unless a dialog is active.
                if (ScriptExpr.eventFlags[17] == 0) {
                    GameCanvas.queueDialog(new String[]{"#D\u7075\u73e0\u7a7a\u95f4\u6682\u672a\u5f00\u653e\uff01"});
                    break;
                }
                if (!DatabaseReaders.dialogActive) {
                    Character.advanceLevel();
                }
                break;
            case 18:
                DatabaseReaders.shakeActive = boolArg(entry[3]);
                Camera.setState((byte) intArg(entry[4]));
                Camera.spareS = intArg(entry[5]);
                break;
            case 19:
                Character.selectedIndex = intArg(entry[3]);
                Character.sharedCount = intArg(entry[4]);
                Character.sharedIndex = intArg(entry[5]);
                Character.sharedLimit = intArg(entry[6]);
                break;
            case 20:
                DatabaseReaders.skillAuraOn = boolArg(entry[3]);
                break;
            case 21:
                DatabaseReaders.effectFlags[intArg(entry[3]) - 1] = boolArg(entry[4]);
                break;
            case 22:
                DatabaseReaders.dialogActive = boolArg(entry[3]);
                DatabaseReaders.dialogIndex = intArg(entry[4]);
                timer = 30000000;
                break;
            case 23: {
                int effId = intArg(entry[3]);
                int frames = intArg(entry[4]);
                int param = intArg(entry[5]);
                int interval = intArg(entry[6]);
                int step = intArg(entry[7]);
                int count = 0;
                short[] points = arrayArg(entry[8]);
                int delay = 0;
                // Groups of three: x, y and a per-point value passed in the fourth argument of
                // addSpriteEntry, which command 3 fills with layer. Each point's delay grows by
                // step, so step 10 gives delays 0, 10 and 20.
                for (int i = 0; i < points.length; i += 3) {
                    ActionQueue.addSpriteEntry(points[i] + Camera.tileWidth / 2, points[i + 1] - Camera.tileWidth / 2, effId,
                            points[i + 2], 6500, frames, interval, delay, param);
                    delay += step;
                }
                break;
            }
            case 24:
                Camera.spareFlag = boolArg(entry[3]);
                break;
            case 25:
                DatabaseReaders.setStatusText(
                        intArg(entry[3]),
                        intArg(entry[4]),
                        intArg(entry[5]),
                        boolArg(entry[6]));
                break;
            case 26:
                Camera.setViewOffset(0, 0);
                GameCanvas.setStartTick(150);
                break;
            case 32:
                DatabaseReaders.partyIndices = arrayArg(entry[3]);
                GameCanvas.startPurchase(0);
                break;
            case 33:
                DatabaseReaders.addPendingMessage(intArg(entry[3]), intArg(entry[4]), intArg(entry[5]), stringArg(entry[6]));
                break;
            case 34: {
                boolean spawnSales = boolArg(entry[3]);
                boolean spawnGear = boolArg(entry[4]);
                String str = stringArg(entry[5]);
                // The text "null" clears SceneLoader.updateIndices; otherwise each comma-separated
                // number becomes one byte.
                if (str.equals("null")) {
                    SceneLoader.updateIndices = null;
                } else {
                    String[] parts = ScriptExpr.splitTokens(str, ",");
                    SceneLoader.updateIndices = new byte[parts.length];
                    for (int i = 0; i < SceneLoader.updateIndices.length; i++) {
                        SceneLoader.updateIndices[i] = (byte) ScriptExpr.parseInt(parts[i]);
                    }
                }
                DatabaseReaders.enterBattle(false, spawnSales, spawnGear, 0);
                DatabaseReaders.resetNpcStatus();
                break;
            }
            case 35:
                Inventory.startTask(intArg(entry[3]), intArg(entry[4]));
                break;
            case 36:
                Inventory.completeTask(intArg(entry[4]));
                break;
            case 37: {
                // Mode 9 grants and any other value removes. Commands 37, 38 and 39 differ only in
                // the item kind passed: 0, 1 and 3.
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                int partyIdx = intArg(entry[4]);
                int slotIdx = intArg(entry[5]);
                if (mode != 0) {
                    DatabaseReaders.grantItem(0, partyIdx, slotIdx, true);
                    break;
                }
                DatabaseReaders.removeItems(0, partyIdx, slotIdx);
                break;
            }
            case 38: {
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                int partyIdx = intArg(entry[4]);
                int slotIdx = intArg(entry[5]);
                if (mode != 0) {
                    DatabaseReaders.grantItem(1, partyIdx, slotIdx, true);
                    break;
                }
                DatabaseReaders.removeItems(1, partyIdx, slotIdx);
                break;
            }
            case 39: {
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                int partyIdx = intArg(entry[4]);
                int slotIdx = intArg(entry[5]);
                if (mode != 0) {
                    DatabaseReaders.grantItem(3, partyIdx, slotIdx, true);
                    break;
                }
                DatabaseReaders.removeItems(3, partyIdx, slotIdx);
                break;
            }
            case 40: { // gold
                // Mode 9 adds delta to the money and anything else subtracts it, so mode 1 with 50
                // gives -50.
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                int delta = intArg(entry[4]);
                DatabaseReaders.addMoney(mode != 0 ? delta : -delta);
                break;
            }
            case 41: {
                int unitIdx = intArg(entry[4]);
                int exp = intArg(entry[5]);
                // Experience piles up in stamina, and each time it is above initiative the excess
                // rolls into a new level with a dialog. With stamina 90, initiative 100 and 130
                // added, 220 becomes 120 and then 20 over two levels if initiative stays 100;
                // exactly 100 does not level up.
                DatabaseReaders.heroes[unitIdx].stamina += exp;
                while (DatabaseReaders.heroes[unitIdx].stamina > DatabaseReaders.heroes[unitIdx].initiative) {
                    DatabaseReaders.heroes[unitIdx].stamina -= DatabaseReaders.heroes[unitIdx].initiative;
                    DatabaseReaders.heroes[unitIdx].setLevel(++DatabaseReaders.heroes[unitIdx].level);
                    DatabaseReaders.heroes[unitIdx].refreshStats();
                    String name = DatabaseReaders.heroes[unitIdx].name;
                    GameCanvas.queueDialog(new String[]{name + "\u7b49\u7ea7\u63d0\u5347"});
                }
                break;
            }
            case 42: {
                int unitIdx = intArg(entry[3]);
                int newLevel = intArg(entry[4]);
                DatabaseReaders.heroes[unitIdx].setLevel(newLevel);
                break;
            }
            case 43: {
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                intArg(entry[4]);
                intArg(entry[5]);
                break;
            }
            case 44: {
                Unit unit = DatabaseReaders.heroes[intArg(entry[3])];
                short[] itemIds = arrayArg(entry[4]);
                for (int i = 0; i < itemIds.length; i++) {
                    DatabaseReaders.equipToSlot(unit, i, DatabaseReaders.newItemStack(1, itemIds[i], 1));
                }
                // Each listed item is equipped in the slot given by its list position, then stats
                // are refreshed with stamina held at its value from before the refresh.
                int savedExp = unit.stamina;
                unit.refreshStats();
                unit.stamina = savedExp;
                break;
            }
            case 45:
                DatabaseReaders.updateHeroes(DatabaseReaders.partyIndices);
                break;
            case 46:
                BattleState.openShop(1, arrayArg(entry[3]), 100);
                BattleState.shopTab = 1;
                BattleState.buildBagItemDetail(0);
                break;
            case 47:
                battleIds = arrayArg(entry[3]);
                BattleState.openShop(0, battleIds, 100);
                BattleState.shopTab = 0;
                BattleState.refreshDetail();
                break;
            case 48:
                GameCanvas.setState((byte) 107);
                GameCanvas.choice = 0;
                resetPlayerAction();
                break;
            case 49:
                GameCanvas.choice = 1;
                BattleState.enterShop(0, 50);
                resetPlayerAction();
                break;
            case 53: {
                int mode = intArg(entry[3]) == 9 ? 1 : 0;
                int delta = intArg(entry[4]);
                // Same sign rule as command 40, applied to potential.
                DatabaseReaders.addPotential(mode != 0 ? delta : -delta);
                break;
            }
            case 54: {
                int unitIdx = intArg(entry[3]);
                boolean right = boolArg(entry[4]);
                // With the third operand set, the first NPC is switched on or off and timer
                // becomes 50; otherwise slot unitIdx is made active or idle.
                if (boolArg(entry[5])) {
                    if (right) {
                        DatabaseReaders.activateFirstNpc();
                    } else {
                        DatabaseReaders.deactivateFirstNpc();
                    }
                    timer = 50;
                    break;
                }
                if (right) {
                    DatabaseReaders.setNpcActive(unitIdx);
                    break;
                }
                DatabaseReaders.setNpcIdle(unitIdx);
                break;
            }
            case 55:
                // The count is left in ScriptExpr.tempValue, where later expressions can read it.
                ScriptExpr.tempValue = DatabaseReaders.countItemKind(intArg(entry[3]), intArg(entry[4]));
                break;
            case 56:
                DatabaseReaders.bombsHidden = boolArg(entry[3]);
                break;
            case 58:
                Camera.hudStage = intArg(entry[3]);
                Camera.hudX = intArg(entry[4]);
                Camera.hudY = intArg(entry[5]);
                Camera.hudMode = intArg(entry[6]);
                break;
            case 59:
                BattleScreen.pauseFlag = boolArg(entry[3]);
                break;
            case 60:
                Character.updateFlag(intArg(entry[3]), intArg(entry[3]));
                break;
            case 61:
                menuChoice = intArg(entry[3]);
                // Waits in GameCanvas state 106 until the DatabaseReaders callback completes it.
                GameCanvas.setState((byte) 106);
                DatabaseReaders.setCallback(this, entry[1]);
                return;
            case 64: {
                int index = intArg(entry[3]);
                short[] params = arrayArg(entry[4]);
                // Like the other NPC commands that return here, this one stays unfinished; the NPC
                // holds the path index given through setCallback.
                DatabaseReaders.npcs[index].setPath(params);
                DatabaseReaders.npcs[index].setCallback(this, entry[1]);
                return;
            }
            case 65: {
                int slot = intArg(entry[3]);
                boolean reverse = boolArg(entry[4]);
                int action = intArg(entry[5]);
                // A true fourth operand sends the wait to the hero instead of the given slot.
                int target = boolArg(entry[6]) ? (int) DatabaseReaders.heroIndex : slot;
                DatabaseReaders.npcs[target].startWait(reverse, action);
                DatabaseReaders.npcs[target].setCallback(this, entry[1]);
                return;
            }
            case 66: {
                int slot = intArg(entry[3]);
                int x = intArg(entry[5]);
                int y = intArg(entry[6]);
                int dir = intArg(entry[7]);
                DatabaseReaders.npcs[slot].setNextState(-1);
                DatabaseReaders.npcs[slot].reset(x, y, dir);
                break;
            }
            case 67: {
                String[] parts = ScriptExpr.splitTokens(stringArg(entry[3]), ",");
                // The last part is the on/off flag and all earlier parts are NPC indices, so
                // "3,5,true" activates 3 and 5.
                boolean flag = parts[parts.length - 1].equals("true");
                for (int i = 0; i < parts.length - 1; i++) {
                    DatabaseReaders.npcs[ScriptExpr.parseInt(parts[i])].setActive(flag);
                }
                break;
            }
            case 68: {
                int index = intArg(entry[3]);
                // countdown becomes count times interval times 2 and is stored in a short, so 5
                // and 3 give 30.
                DatabaseReaders.npcs[index].countdown = (short) intArg(entry[4]);
                DatabaseReaders.npcs[index].interval = (short) intArg(entry[5]);
                DatabaseReaders.npcs[index].countdown *= DatabaseReaders.npcs[index].interval * 2;
                DatabaseReaders.npcs[index].setCallback(this, entry[1]);
                return;
            }
            case 69: {
                int slot = intArg(entry[3]);
                DatabaseReaders.npcs[slot].setFacing(intArg(entry[4]));
                break;
            }
            case 70: {
                int slot = intArg(entry[3]);
                int value = intArg(entry[4]);
                DatabaseReaders.npcs[slot].setCallback(this, entry[1]);
                DatabaseReaders.npcs[slot].waitForTicks(value);
                return;
            }
            case 71: {
                int slot = intArg(entry[3]);
                byte pack = (byte) intArg(entry[4]);
                DatabaseReaders.npcs[slot].waitFor(pack);
                DatabaseReaders.npcs[slot].setCallback(this, entry[1]);
                return;
            }
            case 72: {
                int slot = intArg(entry[3]);
                byte action = (byte) intArg(entry[4]);
                DatabaseReaders.npcs[slot].setNextState(action);
                break;
            }
            case 73: {
                int slot = intArg(entry[3]);
                int x = intArg(entry[4]);
                DatabaseReaders.npcs[slot].setMoveDelay(x);
                break;
            }
            case 74: {
                int slot = intArg(entry[3]);
                int y = intArg(entry[4]);
                DatabaseReaders.npcs[slot].setStepSize(y);
                break;
            }
            case 75: {
                int slot = intArg(entry[3]);
                DatabaseReaders.npcs[slot].setPatrolPath(arrayArg(entry[4]));
                break;
            }
            case 76: {
                int slot = intArg(entry[3]);
                int value = intArg(entry[4]);
                DatabaseReaders.npcs[slot].setDecoIndex(value);
                SceneLoader.textCount++;
                break;
            }
            case 77: {
                int index = intArg(entry[3]);
                int sq = intArg(entry[4]);
                DatabaseReaders.npcs[index].setEffect(sq);
                DatabaseReaders.npcs[index].setCallback(this, entry[1]);
                return;
            }
            case 78: {
                int slot = intArg(entry[3]);
                int shader = intArg(entry[4]);
                DatabaseReaders.npcs[slot].aiMode = (byte) shader;
                break;
            }
            case 79: {
                int slot = intArg(entry[3]);
                int sprite = intArg(entry[4]);
                DatabaseReaders.npcs[slot].setSpriteId(sprite);
                break;
            }
            case 80: {
                SpriteRenderer.loadPackSubset(1, new String[]{"4"});
                int slot = intArg(entry[3]);
                DatabaseReaders.npcs[slot].showBubble = boolArg(entry[4]);
                break;
            }
            case 81: {
                int slot = intArg(entry[3]);
                DatabaseReaders.npcs[slot].drawType = (byte) intArg(entry[4]);
                break;
            }
            case 82: {
                int slot = intArg(entry[3]);
                short[] vals = arrayArg(entry[4]);
                DatabaseReaders.npcs[slot].moveTowards(vals);
                DatabaseReaders.npcs[slot].setCallback(this, entry[1]);
                return;
            }
            case 83: {
                int slot = intArg(entry[3]);
                int dir = intArg(entry[4]);
                // Only values 0 to 5 are passed on; any other value is ignored, and the command
                // still completes.
                if (dir >= 0 && dir <= 5) {
                    DatabaseReaders.npcs[slot].setTaskFlag(dir);
                }
                break;
            }
            case 84: {
                int slot = intArg(entry[3]);
                String str = stringArg(entry[4]);
                // The text "null" clears the label.
                if (str.equals("null")) {
                    DatabaseReaders.npcs[slot].label = null;
                    break;
                }
                DatabaseReaders.npcs[slot].label = str;
                break;
            }
            case 85: {
                int slot = intArg(entry[3]);
                String str = stringArg(entry[4]);
                // The text "0" turns debugMode off; any other text turns it on and becomes the
                // caption.
                if (str.equals("0")) {
                    DatabaseReaders.npcs[slot].debugMode = false;
                    break;
                }
                DatabaseReaders.npcs[slot].debugMode = true;
                DatabaseReaders.npcs[slot].caption = str;
                break;
            }
            case 96: {
                // lastCommand takes the values a to e as this case proceeds. The flag value is
                // stored only for a script with a flag index, a warp scheduled by command 97 is
                // carried out, and finished ends the script in update.
                lastCommand = "a";
                int flag = intArg(entry[3]);
                lastCommand = "b";
                if (flagIndex >= 0) {
                    lastCommand = "c";
                    ScriptExpr.eventFlags[flagIndex] = (byte) flag;
                    lastCommand = "d";
                }
                lastCommand = "e";
                if (warpPending) {
                    warp();
                }
                this.finished = true;
                break;
            }
            case 97:
                // Only stores the target; the move happens when command 96 runs.
                scheduleWarp(
                        intArg(entry[3]),
                        intArg(entry[4]),
                        intArg(entry[5]),
                        intArg(entry[6]));
                DatabaseReaders.resetNpcStatus();
                break;
            case 98: {
                byte type = (byte) intArg(entry[3]);
                byte face = (byte) intArg(entry[4]);
                int key = intArg(entry[5]);
                String text = stringArg(entry[6]);
                String name = stringArg(entry[7]);
                GameCanvas.showTalk(type, face, key, text, name, false, false);
                DatabaseReaders.resetNpcStatus();
                break;
            }
            case 99:
                // Writes the scene gate directly; update writes it again when the script ends.
                SceneLoader.needsReload = boolArg(entry[3]);
                DatabaseReaders.resetNpcStatus();
                break;
            case 100: {
                String key = stringArg(entry[3]);
                String val = stringArg(entry[4]);
                ScriptExpr.setValue(key, val);
                break;
            }
            case 101:
                timer = intArg(entry[3]);
                break;
            case 102: {
                boolean recurring = boolArg(entry[3]);
                GameCanvas.showMenu(stringArg(entry[4]), ScriptExpr.splitTokens(stringArg(entry[5]), ","), recurring);
                DatabaseReaders.resetNpcStatus();
                break;
            }
            case 103:
                DatabaseReaders.startFight();
                break;
            case 104:
                DatabaseReaders.heroIndex = (byte) intArg(entry[3]);
                break;
            case 105: { // random number
                // A random value between the two bounds is stored, as text, under the variable
                // named by the first operand.
                int value = SpriteRenderer.randomRange(intArg(entry[4]), intArg(entry[5]));
                ScriptExpr.setValue(stringArg(entry[3]), value + "");
                break;
            }
            case 106:
                GameCanvas.queueDialog(ScriptExpr.splitTokens(stringArg(entry[3]), "/"));
                break;
            case 107:
                GameCanvas.setState((byte) 12);
                BattleState.bagPageCount = 1;
                BattleState.handleRecordKey(1, true);
                BattleState.animating = true;
                // Like command 96 this ends the script, but it always stores flag value 1.
                if (flagIndex >= 0) {
                    ScriptExpr.eventFlags[flagIndex] = 1;
                }
                this.finished = true;
                break;
            case 108: {
                String[] parts = ScriptExpr.splitTokens(stringArg(entry[3]), ",");
                // "null" as the first part sets markerStage to -1; otherwise stage, x and y are
                // read from three parts.
                if (parts[0].equals("null")) {
                    Camera.markerStage = -1;
                    break;
                }
                Camera.markerStage = ScriptExpr.parseInt(parts[0]);
                Camera.markerX = ScriptExpr.parseInt(parts[1]);
                Camera.markerY = ScriptExpr.parseInt(parts[2]);
                break;
            }
            case 110: {
                int slot = intArg(entry[3]);
                if (PayPoint.hasSent(slot)) {
                    GameCanvas.instance.intro.requestPay(slot);
                    resetPlayerAction();
                }
                break;
            }
            case 111: {
                int index = intArg(entry[3]);
                // Clears another global script's flag and resets its tree, so it can trigger
                // again.
                if (SceneLoader.globalObjects[index].flagIndex >= 0) {
                    ScriptExpr.eventFlags[SceneLoader.globalObjects[index].flagIndex] = 0;
                }
                SceneLoader.globalObjects[index].resetBlock(SceneLoader.globalObjects[index].rootBlock);
                break;
            }
            case 112:
                GameCanvas.showScrollText(stringArg(entry[3]));
                DatabaseReaders.resetNpcStatus();
                break;
            case 113: {
                int width = intArg(entry[3]);
                String script = stringArg(entry[4]);
                GameCanvas.showDialog(width, script);
                DatabaseReaders.resetNpcStatus();
                break;
            }
            case 114:
                GameCanvas.showPagedText(ScriptExpr.splitTokens(stringArg(entry[3]), "/"));
                break;
            case 115:
                DatabaseReaders.boardActive = boolArg(entry[3]);
                // Two level ids get the hero placed at fixed coordinates, and level 12 also sets
                // timer.
                if (DatabaseReaders.levelId == 12) {
                    DatabaseReaders.npcs[DatabaseReaders.heroIndex].reset(176, 304, 0);
                    timer = 500000;
                    break;
                }
                if (DatabaseReaders.levelId == 67) {
                    DatabaseReaders.puzzleFinished = false;
                    DatabaseReaders.npcs[DatabaseReaders.heroIndex].reset(256, 288, 3);
                }
                break;
            case 116:
                ScriptExpr.eventFlags[7] = 1;
                DatabaseReaders.instance.scheduleAction((byte) 5, (byte) 2);
                GameCanvas.setStartTick(150);
                break;
            case 128:
                BattleScreen.retreatBlocked = true;
                break;
            case 129: {
                int unitIdx = intArg(entry[3]);
                BattleScreen.setUnitTarget(unitIdx, intArg(entry[4]), intArg(entry[5]));
                // Completion comes from the battle unit that was given this script and path index
                // through setOwner.
                BattleScreen.units[unitIdx].setOwner(this, entry[1]);
                return;
            }
            default:
                break;
        }

        // Commands without a callback, unknown opcodes included, finish here, advancing the
        // enclosing block.
        complete(entry[1]);
    }

    /**
     * Only a hero in state -2 is changed, getting next state -1 and step count 0; any other state
     * is left as it is.
     */
    public static void resetPlayerAction() {
        if (DatabaseReaders.npcs[DatabaseReaders.heroIndex].state == -2) {
            DatabaseReaders.npcs[DatabaseReaders.heroIndex].setNextState(-1);
            DatabaseReaders.npcs[DatabaseReaders.heroIndex].stepCount = 0;
        }
    }

    /**
     * Overwrites any earlier pending warp with the new target.
     */
    public static void scheduleWarp(int map, int x, int y, int dir) {
        warpMap = map;
        warpX = x;
        warpY = y;
        warpDir = dir;
        warpPending = true;
    }

    /**
     * Places the hero target through setNpcPending, then starts the target map's script.
     */
    public static void warp() {
        DatabaseReaders.setNpcPending(warpX, warpY, warpDir, true);
        DatabaseReaders.startScript(warpMap);
    }

    private int opcode(short[] entry) {
        return toInt(entry[2]);
    }

    /**
     * Runs one pass without the trigger, flag or checksum-A tests and reports whether the root
     * block is done. Unlike update, it never resets the tree.
     */
    public boolean step() {
        runBlock(this.rootBlock);
        if (ScriptExpr.parseInt((String) this.rootBlock.elementAt(1)) == 2) {
            return true;
        }
        return false;
    }

    /**
     * Always reads NPC 0, not DatabaseReaders.heroIndex, and cuts each value to a short.
     */
    public static void savePosition(int index) {
        savedPosition[0] = (short) Camera.stage;
        savedPosition[1] = (short) DatabaseReaders.npcs[0].posX;
        savedPosition[2] = (short) DatabaseReaders.npcs[0].posY;
        savedPosition[3] = (short) DatabaseReaders.npcs[0].facing;
        savedOffset = (short) Camera.spareR;
    }

    /**
     * Same two steps as warp, using the saved values instead of the warp fields.
     */
    public static void restorePosition(int index) {
        DatabaseReaders.setNpcPending(savedPosition[1], savedPosition[2], savedPosition[3], true);
        DatabaseReaders.startScript(savedPosition[0]);
    }
}
