/**
 * A map actor that keeps its own position, facing, action and animation state, moves one tile at a
 * time, and draws itself with its overlays. Scripts set it up with loadFromData and then steer it
 * with setPathFromPoints, pathTo, holdAction, queueAction or queueDelayedAction, while onKey turns
 * key presses into walk requests. updateFrame must run once per update: it commits nextAction and
 * facing only when the pixel position lines up with the claimed tile, claims the next tile with
 * tryMove, and moves posX/posY by moveStep. draw then turns drawX/drawY and the layer values into
 * draw calls. A single CommandScript callback is fired and cleared by runCallback when a hold,
 * path, delay, blink, one-shot action or emote finishes.
 */
public final class Sprite {

    /**
     * Number of ticks each walk frame (animations 3 to 5) stays on screen. setSpeedLevel sets it
     * from walkDelays, and loadFromData resets it to 1.
     */
    private int defaultDelay;

    /**
     * Divides Screen.tileWidth into moveStep. It is copied from speedDivisor at every tile arrival
     * and forced to 2 for the player under smoothMove.
     */
    private int moveDivisor;

    /**
     * Set from speedDivisors by setJumpLevel. A larger divisor means smaller pixel steps, so it
     * takes more ticks to cross a tile.
     */
    int speedDivisor;

    /**
     * Pixels posX/posY move each time a walk frame expires. For example, a tileWidth of 16 with a
     * divisor of 4 gives 4, so four frame advances finish one tile.
     */
    int moveStep;

    /**
     * Facing that chooses which animation plays. It is copied from lastFacing only at tile
     * arrival, so a turn made mid-step keeps the old animation until the tile is reached.
     */
    int targetFacingBuffer;

    /**
     * Facing most recently asked for through setFacing.
     */
    int lastFacing;

    /**
     * Vertical draw offsets that action 14 applies one per update. With five entries the bounce
     * lasts five updates.
     */
    private static byte[] bounceOffsets = {0, -4, -8, -4, 0};

    private byte frameCnt;

    /**
     * Pixel position. When the sprite is aligned, posY is one more than tileY, as updateTile sets
     * it.
     */
    int posX;

    int posY;

    /**
     * Direction used for step deltas: 0 is y-1, 1 is x+1, 2 is y+1 and 3 is x-1. It is copied from
     * targetFacing only at tile arrival.
     */
    int facing;

    int targetFacing;

    /**
     * Rebuilt from zero on every updateFrame: playAnimation subtracts the frame's anchor offsets,
     * then the position is added.
     */
    int drawX;

    int drawY;

    /**
     * Width and height passed to every collision query for this sprite.
     */
    short spriteWidth = 16;

    short spriteHeight = 16;

    /**
     * Unit direction of the current step, taken from facing. It is multiplied by the tile size
     * when claiming a tile and by moveStep when moving.
     */
    int stepDx = 0;

    int stepDy = 0;

    /**
     * Action being played: -1 is idle, -2 is walking, 14 is the bounce and 16 is a walk that
     * claims tiles without moving. Any other value plays the animation with that number.
     */
    byte currentAction;

    /**
     * Requested action. It becomes currentAction only when atTile is true, so a step is never cut
     * off halfway.
     */
    byte nextAction;

    private byte frameIndex;

    /**
     * Index of the current frame in the animation's frame table. It wraps at stepLimit.
     */
    int stepCounter;

    /**
     * Per-update behaviour: 1 wanders at random and 2 patrols path in a loop. Any other value does
     * nothing extra.
     */
    byte type;
    boolean scriptFlag;
    /**
     * Slot index. It is compared with World.playerIndex and passed to collision queries so the
     * sprite never collides with itself.
     */
    private int id;

    /**
     * Index into the SpriteData tables. -1 makes draw skip the sprite entirely.
     */
    short spriteId;
    boolean visible = true;

    /**
     * Picks the ground or head marker drawn first in draw: 1 is a box, 2 and 3 are animated icons,
     * and 4 is an effect animation.
     */
    int drawState;
    /**
     * Updates left before the next animation frame. playAnimation reloads it only once it has
     * reached zero or below.
     */
    byte actionTicks = 0;
    private byte frameFlags;
    private short[][] path;
    /**
     * While blinkTicks is positive, visibility is toggled on updates where blinkTicks /
     * blinkInterval is even. The callback runs when the count reaches zero, and blinkInterval must
     * be nonzero while blinking.
     */
    short blinkTicks;
    short blinkInterval;
    int hitboxHeight = 29;
    int hitboxWidth = 29;
    /**
     * Set by the key 109 handler. The rest of that handler continues only when this is true.
     */
    private boolean dropBlocked = false;
    /**
     * Scene id that activateGhost compares with World.sceneId and passes to World.startScene.
     */
    private static int fallbackSprite;
    /**
     * Under smoothMove this is set by setPendingTrigger, and it stops a walking sprite at the next
     * tile arrival. onKey and idle updates clear it.
     */
    private boolean pendingTrigger;
    /**
     * True while walking a route set by setPathFromPoints. It also makes isWalkable accept every
     * tile.
     */
    private boolean followingPath;
    /**
     * Frame count of the animation played last, which is the wrap point for stepCounter.
     */
    private int stepLimit;

    /**
     * Committed grid cell. tryMove moves it a whole tile ahead, and posX/posY then move toward it
     * in moveStep increments.
     */
    int tileX;

    int tileY;

    /**
     * True when the pixel position matches the claimed tile. Action and facing changes wait for
     * this.
     */
    boolean atTile;

    /**
     * Set by pathTo. While it is true, walking copies positions from path instead of stepping tile
     * by tile.
     */
    private boolean pathMode;
    private int pathStep = 0;
    /**
     * Type 1 wandering alternates between a random facing and the reverse of the current facing.
     * toggleTicks counts down to the next change.
     */
    private boolean toggleFlag = true;
    private byte toggleTicks;
    /**
     * Current waypoint index, shared by followingPath routes and type 2 patrols.
     */
    private byte pathIndex;

    /**
     * When not null, draw shows it in a filled box above the sprite.
     */
    String chatText = null;
    /**
     * Source rectangles for the overlay that draw shows while disguised. Each frame in
     * spriteFrameData points into this table.
     */
    private byte[][] sheetRects =
        {
            {0, 0, 44, 22},
            {0, 23, 45, 22},
            {0, 46, 45, 23},
            {0, 70, 24, 37},
            {25, 70, 25, 37},
            {51, 69, 26, 38},
            {45, 56, 34, 13},
            {46, 45, 33, 11},
            {46, 43, 26, 1},
            {46, 41, 26, 1},
            {73, 36, 6, 8},
            {45, 35, 8, 6},
            {53, 35, 8, 6},
            {73, 28, 6, 8},
            {45, 0, 11, 35},
            {57, 0, 1, 28},
            {59, 0, 1, 28},
            {61, 1, 1, 27},
            {62, 0, 7, 7},
            {73, 0, 5, 5},
            {56, 28, 7, 7},
            {71, 24, 1, 1},
            {74, 24, 1, 1},
            {64, 37, 3, 2},
            {63, 7, 11, 14},
            {63, 23, 4, 11},
            {68, 33, 5, 7}
        };

    /**
     * Frame layouts drawn with sheetRects from image 9/100. draw chooses the frame from the tick
     * count and facing.
     */
    private byte[][] spriteFrameData =
        {
            {0, 29, 0, 73, 14, 6, 1, 12, 0, 3, 0, 36, 5, 0, 15, 5, 8, 23, 0, 15, 17, 8, 11, 0,
                10, 6, 0, 17, 0, 10, 11, 0, 12, 1, 20, 22, 51, 0, 0},
            {0, 32, 0, 84, 14, 7, 1, 14, 0, 4, 0, 36, 7, 0, 13, 7, 0, 19, 0, 13, 12, 0, 14, 1,
                16, 6, 8, 25, 0, 16, 18, 8, 13, 0, 18, 25, 53, 0, 0, 21, 7, 73, 24, 0, 22, 17,
                76, 14, 0, 19, 8, 79, 19, 0},
            {0, 26, 0, 79, 14, 7, 1, 8, 0, 10, 7, 0, 13, 0, 10, 12, 0, 8, 1, 5,
                0, 34, 0, 0, 17, 6, 8, 19, 0, 17, 18, 8, 7, 0, 26, 7, 72, 14, 0},
            {0, 83, 0, 22, 6, 0, 4, 49, 0, 0, 34, 0, 5, 0, 23, 80, 13, 0, 0},
            {0, 91, 0, 22, 7, 1, 5, 57, 0, 11, 0, 10, 83, 0, 11, 0, 4, 83, 2, 9, 8, 4,
                57, 0, 9, 8, 16, 57, 0, 1, 34, 0, 12, 0, 24, 80, 2, 0, 0},
            {0, 93, 0, 23, 7, 1, 5, 59, 0, 2, 34, 0, 14, 0, 12, 0, 10, 85, 0, 12, 0, 4,
                85, 2, 8, 8, 4, 59, 0, 8, 8, 16, 59, 0, 25, 79, 1, 10, 0, 21, 92, 8, 0, 0},
            {0, 24, 0, 72, 14, 6, 37, 7, 2, 3, 0, 0, 0, 2},
            {0, 25, 0, 72, 14, 7, 37, 7, 2, 4, 0, 0, 0, 2},
            {0, 26, 0, 72, 5, 0, 0, 0, 2, 14, 7, 37, 8, 2},
            {0, 78, 0, 22, 6, 44, 4, 0, 1, 0, 0, 0, 34, 1},
            {0, 77, 0, 22, 1, 0, 0, 32, 1, 7, 44, 5, 0, 1},
            {0, 78, 0, 23, 7, 45, 5, 0, 1, 2, 0, 0, 33, 1}
        };

    /**
     * Added to the draw layer of the main sprite and of the disguise overlay, to shift this sprite
     * in front of or behind others at the same posY.
     */
    int depthOffset = 0;
    /**
     * While set, walk animations show standing frames, collisions only check screen bounds, the
     * disguise overlay is drawn and the sprite is raised 10 px.
     */
    boolean disguised = false;
    boolean nameVisible = true;
    String nameLabel;
    /**
     * -1 means no effect. Positive values draw image effectId + 24 above the head.
     */
    private int effectId = -1;
    /**
     * Emote row in animFrames and the position within it. -1 means no emote is playing.
     */
    private int animId = -1;
    private int animFrame;

    /**
     * Frame numbers for each emote. draw steps through a row and ends the emote when it passes the
     * row's length.
     */
    private static byte[][] animFrames;

    /**
     * Speech sequence state. It advances once per draw call, so it only runs while the sprite is
     * visible and has a spriteId.
     */
    private int speechTick = 0;
    private boolean speaking = false;
    private boolean canMove = true;
    private boolean speechFlag = false;
    /**
     * Index into TaskData.markerTypes. Values outside that range draw no marker.
     */
    private int markerIndex = -1;
    boolean showMarker;
    /**
     * Advances once per draw, and each marker picture is held for two draws.
     */
    private byte markerFrame;
    /**
     * Whether the last tryMove claimed a tile. Until the next tile arrival it decides whether walk
     * frames move posX/posY at all.
     */
    private boolean movedLastTick;
    /**
     * Walk direction chosen by the last directional key. Only the smooth-move branch of
     * updateFrame reads it.
     */
    private byte direction;
    /**
     * The one pending callback and its entry argument. runCallback runs it at most once and then
     * clears it.
     */
    private CommandScript callback;
    private short callbackArg;
    /**
     * Counts tile arrivals while holding. The hold ends once it is zero and the sprite is aligned.
     */
    private int waitTicks;
    private boolean holding;
    /**
     * Set while a scripted action or delay runs. It blocks key input until the callback fires.
     */
    private boolean actionQueued;
    private int delayTicks;

    /**
     * Indexed by level: level 0 gives divisor 16 (slowest steps) and level 4 gives 1 (a whole tile
     * per frame).
     */
    private static byte[] speedDivisors;

    private static byte[] walkDelays;

    static {
        byte[] offsets = {0, -1, -2, 0, 0, 0};
        fallbackSprite = 62;
        animFrames = new byte[][]
            {
                {0, 1, 2, 3, 34, 35, 36, 35, 36, 35, 36},
                {0, 1, 2, 3, 19, 20, 19, 20, 19, 20},
                {0, 1, 2, 3, 26, 27, 26, 27, 26, 27},
                {0, 1, 2, 3, 17, 18, 17, 18, 17, 18},
                {0, 1, 2, 3, 10, 11, 12, 13, 14},
                {0, 1, 2, 3, 21, 22, 21, 22, 21, 22},
                {0, 1, 2, 3, 23, 24, 25, 23, 24, 25},
                {0, 1, 2, 3, 6, 7, 6, 7, 6, 7},
                {0, 1, 2, 3, 8, 9, 8, 9, 8, 9},
                {0, 1, 2, 3, 15, 15, 16, 15, 16, 15, 16},
                {0, 1, 2, 3, 28, 29, 30, 31, 32, 33},
                {0, 1, 2, 3, 37, 37, 38, 38, 39, 39},
                {0, 1, 2, 3, 40, 41, 40, 41, 40, 41},
                {0, 1, 2, 3, 4, 5, 4, 5, 4, 5},
                {0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2,
                        0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2,
                        0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2
                }
            };
        // Level 2 gives divisor 4 and level 4 gives delay 1, which are the values loadFromData
        // uses as defaults.
        speedDivisors = new byte[] {16, 8, 4, 2, 1};
        walkDelays = new byte[] {5, 4, 3, 2, 1};
    }

    public Sprite(int slot) {
        byte[][] rects = {{0, 0, 46, 38}, {55, 0, 23, 23}, {55, 23, 23, 23}, {0, 41, 56, 46}};
        byte[][] frames = {{0, 46, 0, 38, 0, 0, 0, 0, 0}, {0, 56, 0, 46, 3, 0, 0, 0, 0, 2, 15, 12, 18, 0},
                {0, 56, 0, 46, 3, 0, 0, 0, 0, 1, 15, 12, 18, 0}};

        // The slot is cast to byte, so slots above 127 wrap to negative ids.
        this.id = (byte) slot;

    }

    public final void loadFromData(short[] data) {

            ScriptData.decodeText(data[0], GameContext.vars);

            this.visible = ScriptData.decodeCondition(data[1], GameContext.vars);

            this.type = (byte) ScriptData.decodeOperand(data[2], GameContext.vars, GameContext.operands);

            this.scriptFlag = ScriptData.decodeCondition(data[3], GameContext.vars);

            this.drawState = ScriptData.decodeOperand(data[4], GameContext.vars, GameContext.operands);

            short[] row = ScriptData.decodeRow(data[5], GameContext.rows);

            this.spriteId = row[0];

            this.posX = row[1];

            // Shifts y by the sprite height. For example, row y 100 with height 32 gives posY 84,
            // while a height of 16 leaves it at 100.
            this.posY = row[2] - row[4] + 16;

            this.spriteWidth = row[3];

            this.spriteHeight = row[4];

            // All four facing fields get the same value so that no turn is pending when the first
            // update runs.
            short face = row[5];

            this.targetFacing = face;

            this.facing = face;

            this.targetFacingBuffer = face;

            this.lastFacing = face;

            // Must follow the position assignments so that the sprite starts aligned and atTile is
            // true on the first update.
            this.updateTile();

            // Starts idle with a fresh animation, and drops any route left over from an earlier
            // use.
            this.currentAction = -1;

            this.nextAction = -1;

            this.stepCounter = 0;

            this.actionTicks = 0;

            this.pathIndex = 0;

            this.path = null;
            // The divisor 4 and delay 1 match speedDivisors[2] and walkDelays[4], the values a
            // script would otherwise set.
            this.moveDivisor = 4;
            this.speedDivisor = 4;
            this.defaultDelay = 1;
            this.disguised = false;

    }

    /**
     * Makes the claimed tile match the pixel position. tileY is posY - 1, which is why the
     * alignment checks compare posY with tileY + 1.
     */
    public final void updateTile() {

            this.tileX = this.posX;

            this.tileY = this.posY - 1;

    }

    /**
     * Ignored while a route, scripted action, hold or speech is in progress. Directional keys only
     * request walking, and facing changes are left to updateFrame.
     */
    public final void onKey(int key) {

            if (this.followingPath || this.actionQueued) {
                return;
            }

            if (this.holding) {
                return;
            }

            if (!this.canMove) {
                return;
            }

            switch (key) {
            case -1:
            case 116:
                this.nextAction = -2;

                this.direction = 0;

                break;

            case -4:
            case 104:
                this.nextAction = -2;

                this.direction = 1;

                break;

            case -3:
            case 102:
                this.nextAction = -2;

                this.direction = 3;

                break;

            case -2:
            case 98:
                this.nextAction = -2;

                this.direction = 2;

                break;

            case 118:
                // Event flag 17 must be set, or a dialog is shown instead.
                if (ScriptData.eventFlags[17] == 0) {

                    Ui.queueDialog(new String[] {"#D灵珠空间暂未开放！"});

                    return;
                }

                activateGhost();

                return;

            case 109:
                // Only acts when event flag 190 equals 1. Without it the key falls through and
                // only resets pendingTrigger.
                if (ScriptData.eventFlags[190] == 1) {

                    this.dropBlocked = false;

                    // A dialog is shown when flag 22 and smsCount[3] are both nonzero. Otherwise
                    // the drop is allowed.
                    if (ScriptData.eventFlags[22] != 0 && Billing.smsCount[3] != 0) {
                        Ui.queueDialog(new String[] {"请去聚宝轩开通"});
                    } else {
                        this.dropBlocked = true;
                    }

                    if (!this.dropBlocked) {
                        return;
                    }

                    // Only spriteId 0 can drop. Any other sprite gets the dialog at the end of
                    // this branch.
                    if (this.spriteId == 0) {
                        if (World.sceneId == 51) {
                            Ui.queueDialog(new String[] {"无法降落！"});

                            return;
                        }

                        // An action other than -1 or 0 stops the drop. The break still falls
                        // through to the pendingTrigger reset below.
                        if (this.currentAction != -1 && this.currentAction != 0) {
                            break;
                        }

                        // In peace mode the current tile must be free of map blocks, NPCs and
                        // placed objects before World.showMenuOff runs. Otherwise a refusal dialog
                        // is shown.
                        if (World.peaceMode) {
                            if (World.camera.canWalkTo(this.tileX, this.tileY)
                                    && World.findCollidingNpc(this.id, this.tileX,
                                            this.tileY, this.spriteWidth,
                                            this.spriteHeight) == -1 && World.camera.findPlacedAt(
                                            this.tileX, this.tileY, this.spriteWidth,
                                            this.spriteHeight) == -1) {
                                World.showMenuOff();

                                return;
                            }

                            Ui.queueDialog(new String[] {"无法降落！"});

                            return;
                        }

                        World.showMenuOn();

                        break;
                    }

                    Ui.queueDialog(new String[] {"暂时无法爬剑飞行"});
                }

                break;

            // These codes, and any key not listed, return early, so they leave pendingTrigger and
            // stepCounter untouched.
            case 110:
                return;

            default:
                return;
            }

            // A new key cancels an earlier stop request so that the walk it starts is not cut
            // short at the next tile.
            this.pendingTrigger = false;

            // An idle sprite restarts its animation from the first frame.
            if (this.currentAction == -1) {

                this.stepCounter = 0;

            }

    }

    /**
     * Toggles in and out of the fallback scene. Inside it, the saved checkpoint is restored.
     * Elsewhere, a checkpoint is saved, the return position 240,304 is stored with the player's
     * facing, and the scene is started.
     */
    static void activateGhost() {
        if (World.sceneId == fallbackSprite) {
            CommandScript.restoreCheckpoint();
            return;
        }
        CommandScript.saveCheckpoint();
        World.setSavedPosition(240, 304, World.npcs[0].facing, true);
        World.startScene(fallbackSprite);
    }

    /**
     * Has an effect only under smoothMove. updateFrame then stops the walk at the next aligned
     * tile.
     */
    public final void setPendingTrigger() {

            if (!GameContext.smoothMove) {
                return;
            }

            this.pendingTrigger = true;

    }

    /**
     * Reads one packed field of the current frame through Tools.unpack. The fields used are 0 for
     * frame index, 1 for flip, 2 for ticks, 3 or 4 for x anchor (plain or mirrored) and 5 for y
     * anchor. Returns 0 when the sprite has no frame tables.
     */
    private byte getFrameValue(byte anim, byte field) {

            if (SpriteData.frameTables[this.spriteId] == null) {
                return 0;
            }

            if (SpriteData.frameTables[this.spriteId][anim] == null) {
                // Animations without their own table reuse the first one
                int frame = this.stepCounter % SpriteData.frameTables[this.spriteId][0].length;
                return (byte) Tools.unpack(SpriteData.frameTables[this.spriteId][0][frame], field);
            }

            // stepCounter stays below this table's length because playAnimation sets stepLimit to
            // it.
            return (byte) Tools.unpack(SpriteData.frameTables[this.spriteId][anim][this.stepCounter], field);

    }

    /**
     * Loads frame, flip and anchor from the current frame of an animation. It also reloads the
     * tick count once it has expired, and records the animation length in stepLimit.
     */
    private void playAnimation(byte animIndex, boolean mirror) {

        byte origAnim = animIndex;

        // A disguised sprite swaps walk animations 3 to 5 for the standing animations 0 to 2, so
        // it appears to stand while it moves.
        if (this.disguised) {

            switch (animIndex) {
            case 3:
                animIndex = 0;
                break;

            case 4:
                animIndex = 1;
                break;

            case 5:
                animIndex = 2;
                break;

            default:
                break;
            }

        }

        this.frameIndex = getFrameValue(animIndex, (byte) 0);

        byte flip;

        if (mirror) {
            // Mirroring inverts the table's flip bit, which lets one left-facing animation also
            // serve as right-facing.
            flip = (byte) (getFrameValue(animIndex, (byte) 1) ^ 1);
        } else {
            flip = getFrameValue(animIndex, (byte) 1);
        }

        this.frameFlags = flip;

        // The mirrored anchor uses field 4 instead of 3 so the frame stays centred after flipping.
        this.drawX -= getFrameValue(animIndex, mirror ? (byte) 4 : (byte) 3);

        this.drawY -= getFrameValue(animIndex, (byte) 5);

        // The switch uses origAnim, so a disguised sprite keeps walk timing (defaultDelay) while
        // it shows standing frames.
        if (this.actionTicks <= 0) {

            switch (origAnim) {
            case 3:
            case 4:
            case 5:
                this.actionTicks = (byte) this.defaultDelay;

                break;

            default:
                this.actionTicks = getFrameValue(animIndex, (byte) 2);

                break;
            }

        }

        // Animations without their own table take their length from table 0, which matches the
        // fallback in getFrameValue.
        this.stepLimit = (SpriteData.frameTables[this.spriteId] == null) ? 0
                : ((SpriteData.frameTables[this.spriteId][animIndex] == null)
                        ? SpriteData.frameTables[this.spriteId][0].length
                        : SpriteData.frameTables[this.spriteId][animIndex].length);

    }

    /**
     * Runs once per update in this order: blink, hold or route steering, then (when aligned)
     * action, facing and speed commits. After that it plays and advances the current action and
     * turns the anchor offsets into drawX/drawY. The type 1 or 2 behaviour comes last.
     */
    public final void updateFrame() {

            // With blinkInterval 3, visibility flips on ticks 8, 7 and 6 (quotient 2, even) and
            // holds on 5, 4 and 3 (quotient 1, odd).
            if (this.blinkTicks > 0) {

                if (this.blinkTicks / this.blinkInterval % 2 == 0) {
                    this.visible = !this.visible;
                }

                if (--this.blinkTicks == 0) {
                    this.runCallback();
                }

            }

            // The hold ends only after waitTicks has run out and the sprite is aligned. It then
            // goes idle and restores targetFacing from the buffered facing, which undoes the
            // faceBack turn.
            if (this.holding) {
                if ((this.waitTicks == 0)
                        && (this.posX == this.tileX)
                        && (this.posY == this.tileY + 1)) {

                    this.nextAction = -1;

                    this.holding = false;

                    this.targetFacing = this.targetFacingBuffer;

                    this.runCallback();
                }
            } else if (this.followingPath) {
                // Skips waypoints already reached and faces the first unreached one, checking x
                // before y. After the last waypoint it goes idle and fires the callback. path must
                // be non-empty.
                short stepX;
                short stepY;
                while (true) {

                    stepX = this.path[this.pathIndex][0];

                    stepY = this.path[this.pathIndex][1];

                    if (this.posX < stepX) {
                        this.setFacing(1);
                        break;
                    } else if (this.posX > stepX) {
                        this.setFacing(3);
                        break;
                    }

                    if (this.posY < stepY) {
                        this.setFacing(2);
                        break;
                    } else if (this.posY > stepY) {
                        this.setFacing(0);
                        break;
                    }

                    if ((++this.pathIndex) >= this.path.length) {
                        this.nextAction = -1;

                        this.followingPath = false;

                        this.runCallback();

                        break;
                    }
                }
            }

            // Reset here because playAnimation subtracts anchor offsets from these values and the
            // position is added at the end.
            this.drawX = 0;

            this.drawY = 0;

            this.atTile = this.posX == this.tileX && this.posY == this.tileY + 1;

            if (this.atTile) {

                // A walk stops at a tile boundary when a stop is pending, but routes and holds
                // ignore the request.
                if (this.currentAction == -2
                        && this.pendingTrigger && !this.followingPath
                        && !this.holding) {

                    this.nextAction = -1;

                    this.pendingTrigger = false;

                    this.stepCounter = 0;
                }

                // Switching actions resets ticks and frame so that the new animation starts from
                // its first frame.
                if (this.currentAction != this.nextAction) {

                    this.currentAction = this.nextAction;

                    this.actionTicks = 0;

                    this.stepCounter = 0;
                }

                // For the player under smoothMove, walking looks one tile ahead in the key
                // direction. If the map blocks that tile but no NPC does, it tries to slide
                // sideways around the corner.
                if (GameContext.smoothMove && this.currentAction == -2
                        && this.id == World.playerIndex) {

                    byte dir = this.direction;

                    int dirX = dir == 1 ? 1 : dir == 3 ? -1 : 0;

                    int dirY = dir == 2 ? 1 : dir == 0 ? -1 : 0;

                    int calcX = this.tileX + dirX * Screen.tileWidth;

                    int calcY = this.tileY + dirY * Screen.tileHeight;

                    byte newDir;

                    // Blocked by the map but not by another sprite: try to slide around the corner
                    if (!this.isWalkable(calcX, calcY)
                            && World.findCollidingNpc(this.id, calcX, calcY,
                                    this.spriteWidth, this.spriteHeight) == -1) {

                        int neg1;

                        int pos1;

                        // probeDistance returns 1 for an open side and MAX_VALUE for a blocked
                        // one. Walking up with only the upper-left tile open gives neg1 1 and pos1
                        // MAX, so the sprite turns to 3. If both sides are open, neither strict
                        // comparison holds and the direction is kept.
                        switch (dir) {
                        case 0:
                        case 2:
                            neg1 = this.probeDistance(calcX, calcY,
                                    -Screen.tileWidth, 0);

                            pos1 = this.probeDistance(calcX, calcY,
                                    Screen.tileWidth, 0);

                            if (neg1 < pos1 && this.canMoveSteps(-Screen.tileWidth, 0, neg1)
                                    || neg1 > pos1 && neg1 <= 1
                                            && this.canMoveSteps(-Screen.tileWidth, 0, neg1)
                                            && !this.canMoveSteps(Screen.tileWidth, 0, pos1)) {
                                newDir = 3;
                                break;
                            }

                            if (pos1 < neg1 && this.canMoveSteps(Screen.tileWidth, 0, pos1)
                                    || neg1 < pos1 && pos1 <= 1
                                            && this.canMoveSteps(Screen.tileWidth, 0, pos1)
                                            && !this.canMoveSteps(-Screen.tileWidth, 0, neg1)) {
                                newDir = 1;
                                break;
                            }

                            newDir = dir;
                            break;

                        case 1:
                        case 3:
                            neg1 = this.probeDistance(calcX, calcY,
                                    0, -Screen.tileWidth);

                            pos1 = this.probeDistance(calcX, calcY,
                                    0, Screen.tileWidth);

                            if (neg1 < pos1 && this.canMoveSteps(0, -Screen.tileWidth, neg1)
                                    || neg1 > pos1 && neg1 <= 1
                                            && this.canMoveSteps(0, -Screen.tileWidth, neg1)
                                            && !this.canMoveSteps(0, Screen.tileWidth, pos1)) {
                                newDir = 0;
                                break;
                            }

                            if (pos1 < neg1 && this.canMoveSteps(0, Screen.tileWidth, pos1)
                                    || neg1 < pos1 && pos1 <= 1
                                            && this.canMoveSteps(0, Screen.tileWidth, pos1)
                                            && !this.canMoveSteps(0, -Screen.tileWidth, neg1)) {
                                newDir = 2;
                                break;
                            }

                            newDir = dir;
                            break;

                        default:
                            newDir = dir;
                            break;
                        }
                    } else {
                        newDir = dir;
                    }

                    // setFacing only sets targetFacing. The next line then commits it to facing at
                    // once, because the sprite is aligned.
                    this.setFacing(newDir);
                }

                this.facing = this.targetFacing;

                // Buffering the facing here means the animation switches direction only at tile
                // boundaries.
                this.targetFacingBuffer = this.lastFacing;

                this.moveDivisor = this.speedDivisor;

                if (GameContext.smoothMove && this.id == World.playerIndex) {

                    // Under smoothMove the player moves half a tile per frame advance.
                    this.moveDivisor = 2;

                }
            }

            this.moveStep = Screen.tileWidth / this.moveDivisor;

            switch (this.currentAction) {
            // Idle animations by buffered facing: 0 uses 1, 2 uses 0, and 1 and 3 share animation
            // 2, with 1 mirrored.
            case -1:
            {
                switch (this.targetFacingBuffer) {
                case 0:
                    this.playAnimation((byte) 1, false);
                    break;

                case 1:
                    this.playAnimation((byte) 2, true);
                    break;

                case 2:
                    this.playAnimation((byte) 0, false);
                    break;

                case 3:
                    this.playAnimation((byte) 2, false);
                    break;

                default:
                    break;
                }

                // An idle sprite has nothing to stop, so any pending stop request is dropped.
                this.pendingTrigger = false;

                this.actionTicks--;

                if (this.actionTicks <= 0) {

                    this.stepCounter++;

                    if (this.stepCounter >= this.stepLimit) {

                        this.stepCounter = 0;

                        this.actionTicks = 0;

                    }

                }

                // Countdown set by queueDelayedAction. When it reaches zero, key input is
                // unblocked and the callback runs.
                if (this.delayTicks > 0) {

                    this.delayTicks--;

                    if (this.delayTicks == 0) {

                        this.actionQueued = false;
                        this.runCallback();

                    }
                }

                break;
            }

            case -2:
            {

                switch (this.targetFacingBuffer) {
                case 0:
                    this.playAnimation((byte) 4, false);
                    break;

                case 1:
                    this.playAnimation((byte) 5, true);
                    break;

                case 2:
                    this.playAnimation((byte) 3, false);
                    break;

                case 3:
                    this.playAnimation((byte) 5, false);
                    break;

                default:
                    break;
                }

                // Tile mode claims the next tile once per arrival. Frame advances then move the
                // pixel position toward it.
                if (!pathMode) {

                    stepDx = this.facing == 1 ? 1 : this.facing == 3 ? -1 : 0;

                    stepDy = this.facing == 2 ? 1 : this.facing == 0 ? -1 : 0;

                    if (this.atTile) {

                        this.tryMove(stepDx * Screen.tileWidth, stepDy * Screen.tileWidth);

                        // Each tile arrival while walking uses up one tick of a holdAction wait.
                        if (this.waitTicks > 0) {

                            this.waitTicks--;

                        }
                    }

                    this.actionTicks--;

                    if (this.actionTicks <= 0) {

                        // When the claim failed, the walk frames still play but the position stays
                        // put.
                        if (this.movedLastTick) {

                            this.posX += (stepDx * this.moveStep);

                            this.posY += (stepDy * this.moveStep);

                        }

                        // On two of every three frames this cancels the increment below, so a
                        // disguised sprite animates at one-third speed while its position still
                        // moves at full speed.
                        if (this.disguised
                                && (Ui.frameCounter % 3) >= 1) {

                            this.stepCounter--;

                        }

                        this.stepCounter += 1;

                        if (this.stepCounter >= this.stepLimit) {

                            this.stepCounter = 0;

                            this.actionTicks = 0;

                        }
                    }

                } else {
                    // pathTo mode copies the current point when the frame expires. pathStep
                    // advances on every update, so with a delay above 1 the points in between are
                    // passed over.
                    this.actionTicks--;

                    if (this.actionTicks <= 0) {

                        this.posX = this.path[this.pathStep][0];

                        this.posY = this.path[this.pathStep][1];

                        this.stepCounter++;

                        if (this.stepCounter >= this.stepLimit) {

                            this.stepCounter = 0;

                            this.actionTicks = 0;

                        }
                    }

                    this.pathStep++;

                    // At the end of the route, the tile is snapped to the final pixel position so
                    // the sprite is aligned. It then goes idle and fires the callback.
                    if (this.pathStep >= this.path.length) {

                        this.nextAction = -1;

                        this.stepCounter = 0;

                        this.pathMode = false;

                        this.tileX = this.posX;

                        this.tileY = this.posY - 1;

                        this.posY = this.tileY + 1;

                        this.runCallback();

                    }
                }

                break;

            }

            // Plays the walk animation and claims tiles like walking, but never changes posX/posY.
            case 16:
            {

                switch (this.targetFacingBuffer) {
                case 0:
                    this.playAnimation((byte) 4, false);
                    break;

                case 1:
                    this.playAnimation((byte) 5, true);
                    break;

                case 2:
                    this.playAnimation((byte) 3, false);
                    break;

                case 3:
                    this.playAnimation((byte) 5, false);
                    break;

                default:
                    break;
                }

                this.stepDx = this.facing == 1 ? 1 : this.facing == 3 ? -1 : 0;

                this.stepDy = this.facing == 2 ? 1 : this.facing == 0 ? -1 : 0;

                if (this.atTile) {
                    this.tryMove(this.stepDx * Screen.tileWidth, this.stepDy * Screen.tileWidth);

                    if (this.waitTicks > 0) {
                        this.waitTicks--;
                    }
                }

                this.actionTicks--;

                if (this.actionTicks <= 0) {
                    this.stepCounter++;
                    if (this.stepCounter >= this.stepLimit) {
                        this.stepCounter = 0;
                        this.actionTicks = 0;
                    }
                }

                break;

            }

            // Plays animation number currentAction, mirrored for facing 1. At the end of the cycle
            // spriteId 61 returns to idle and others loop. A queued callback fires once at the
            // first completion.
            default:
            {

                this.playAnimation(this.currentAction, (this.targetFacingBuffer == 1));

                this.actionTicks--;

                if (this.actionTicks <= 0) {

                    this.stepCounter++;

                    if (this.stepCounter >= this.stepLimit) {

                        if (this.spriteId == 61) {

                            this.nextAction = -1;

                        } else {

                            this.stepCounter = 0;

                        }

                        this.actionTicks = 0;

                        if (this.actionQueued) {

                            this.runCallback();

                            this.actionQueued = false;

                        }
                    }
                }

                break;
            }

            // Matched by value even though default comes first, because that default ends in
            // break. The idle pose is pinned to frame 0 while drawY follows bounceOffsets. After
            // five updates the sprite goes idle and the callback fires.
            case 14:
            {

                    this.stepCounter = 0;

                    switch (this.targetFacingBuffer) {
                    case 0:
                        this.playAnimation((byte) 1, false);
                        break;

                    case 1:
                        this.playAnimation((byte) 2, true);
                        break;

                    case 2:
                        this.playAnimation((byte) 0, false);
                        break;

                    case 3:
                        this.playAnimation((byte) 2, false);
                        break;

                    default:
                        break;
                    }

                    this.drawY += bounceOffsets[this.frameCnt];

                    this.frameCnt++;

                    if (this.frameCnt >= bounceOffsets.length) {
                        this.frameCnt = 0;

                        this.nextAction = -1;

                        this.runCallback();

                        this.actionQueued = false;

                    }

                    break;
            }

            }

            // Turns the anchor offsets into screen coordinates: horizontally centred on the sprite
            // and 4 px above posY.
            this.drawX += (this.posX) + (this.spriteWidth / 2);

            this.drawY += (this.posY - 4);

            switch (this.type) {
            case 1:

                // toggleTicks starts at zero, so a wanderer makes its first move on its first
                // update.
                this.toggleTicks--;

                if (this.toggleTicks <= 0) {
                    if (this.toggleFlag) {

                        // Picks a random facing with argument 3 and walks for two tile arrivals.
                        this.setFacing(Tools.randomInt(new byte[] {0, 2, 3, 1}.length - 1));

                        this.holdAction(false, 2);

                        this.toggleFlag = false;

                    } else {
                        // XOR with 2 swaps 0 with 2 and 1 with 3, which reverses direction for the
                        // next short walk.
                        this.setFacing(this.facing ^ 2);

                        this.holdAction(false, 2);

                        this.toggleFlag = true;

                    }

                    // The next wander decision comes after a random count with bounds 20 and 40.
                    this.toggleTicks = (byte) Tools.randomBetween(20, 40);

                }

                break;

            case 2:
                short stepY;
                short stepX;
                // Faces the current waypoint, x first. On arrival it asks for idle and moves to
                // the next index, wrapping to 0 after the last so the patrol loops.
                stepX = this.path[this.pathIndex][0];
                stepY = this.path[this.pathIndex][1];

                if (this.posX < stepX) {
                    this.setFacing(1);
                } else if (this.posX > stepX) {
                    this.setFacing(3);
                } else if (this.posY < stepY) {
                    this.setFacing(2);
                } else if (this.posY > stepY) {
                    this.setFacing(0);
                } else {
                    this.nextAction = -1;
                    this.pathIndex = (byte) ((this.pathIndex + 1) % this.path.length);
                }

                // A patroller that is not walking is sent walking again, so after reaching a
                // waypoint it idles for about one update and then starts the next leg.
                if (this.currentAction != -2) {
                    this.nextAction = -2;
                }

                break;

            default:
            }

    }

    /**
     * Builds a straight-line pixel route to target for pathMode. The major axis moves 6 px per
     * point (60 tenths), and the minor axis is spread evenly over the points in tenths. Equal |dx|
     * and |dy| use the vertical branch.
     */
    public final void pathTo(short[] target) {

            short targetX = target[0];

            short targetY = target[1];

            int dx = targetX - this.posX;

            int dy = targetY - this.posY;

            int offCalcX = 0;

            int offCalcY = 0;

            if (Math.abs(dx) > Math.abs(dy)) {

                if (dx > 0) {
                    this.setFacing(1);

                    offCalcX = 60;
                }

                if (dx < 0) {
                    this.setFacing(3);

                    offCalcX = -60;
                }

                // From (0,0) to (60,20): count = 600/6/10 = 10 and stepY = 200/10 = 20 tenths. The
                // points run x 0,6,…,48 and y 0,2,…,16, and the tenth point is replaced by
                // (60,20).
                int count = Math.max(1, Math.abs(dx * 10 / 6 / 10));

                int stepY = dy * 10 / count;

                buildPath(count,
                        this.posX, this.posY, offCalcX, stepY,
                        targetX, targetY);

            } else if (Math.abs(dy) > Math.abs(dx)) {
                if (dy > 0) {
                    this.setFacing(2);
                    offCalcY = 60;
                }
                if (dy < 0) {
                    this.setFacing(0);
                    offCalcY = -60;
                }

                int count = Math.max(1, Math.abs(dy * 10 / 6 / 10));

                int stepX = dx * 10 / count;

                buildPath(count,
                        this.posX, this.posY, stepX, offCalcY,
                        targetX, targetY);

            } else {

                if (dy > 0) {
                    this.setFacing(2);

                    offCalcY = 60;
                }

                if (dy < 0) {
                    this.setFacing(0);
                    offCalcY = -60;
                }

                int count = Math.max(1, Math.abs(dy * 10 / 6 / 10));

                int stepX = dx * 10 / count;

                buildPath(count,
                        this.posX, this.posY, stepX, offCalcY, targetX, targetY);

            }

            // Walking starts from the first point. updateFrame consumes one point per update and
            // goes idle after the last one.
            this.pathMode = true;
            this.pathStep = 0;
            this.nextAction = -2;

    }

    // Step offsets are in tenths of a pixel; the last point snaps to the target
    private void buildPath(int count, int startX, int startY,
            int stepX, int stepY, int targetX, int targetY) {

            this.path = new short[count][2];

            for (int i = 0; i < count; i++) {
                // Multiplying before dividing by 10 keeps the fractions. For example, 25 tenths at
                // i=3 gives 75/10 = 7 px, and the division truncates toward zero.
                this.path[i][0] = (short) (startX + (stepX * i / 10));

                this.path[i][1] = (short) (startY + (stepY * i / 10));

            }

            // The last point is overwritten so the route always ends exactly on the target,
            // whatever truncation happened along the way.
            this.path[count - 1][0] = (short) targetX;

            this.path[count - 1][1] = (short) targetY;

    }

    /**
     * Draws, in order, the ground marker, head effect, chat bubble, disguise overlay and sprite
     * body, then the emote, task marker, facing marker and name. Each is layered by a depth value
     * that mostly grows with posY so that lower sprites cover higher ones.
     */
    public final void draw() {

            if (this.spriteId == -1) {
                return;
            }

            if (!this.visible) {
                return;
            }

            // Speech runs for 36 draws. Tick 0 locks key input and spawns an effect above the
            // sprite. The emote variant marks the NPC busy at tick 33, and the other variant marks
            // it idle at tick 3. At the end, input is unlocked and CommandScript.waitTicks is
            // cleared.
            if (this.speaking) {

                if (this.speechTick == 0) {

                    this.canMove = false;

                    Effects.spawn(this.drawX + 10, this.drawY,
                            this.speechFlag ? 47 : 62, 0, 2962);
                }

                if (this.speechFlag) {

                    if (this.speechTick == 33) {
                        World.setNpcBusy(this.id);
                    }

                } else if (this.speechTick == 3) {

                    World.setNpcIdle(this.id);
                }

                this.speechTick++;

                if (this.speechTick > 35) {

                    this.speaking = false;

                    this.canMove = true;

                    CommandScript.waitTicks = 0;
                }
            }

            byte[] cycle = {0, 1, 2, 1};
            byte[] order = {0, 1, 2, 3};

            switch (this.drawState) {
            default:
                break;

            case 4:
                // frameCounter % 12 / 3 cycles through 0 to 3, holding each frame for three
                // counter ticks.
                int frame = Ui.frameCounter % 12 / 3;
                Tools.drawAnimFrame(3, 17, SpriteData.effectFrames[17], SpriteData.effectRects[17],
                        this.posX - 35, this.posY + 23,
                        frame,
                        false, (byte) 2, 999);

                break;

            case 3:
                // The frame shifted left by 4 selects a 16-px row, so frame 2 reads from offset
                // 32. The icon is centred 8 px left of the sprite's midpoint and 52 px above its
                // feet.
                Tools.drawRegion(7, 11,
                        this.posX + this.spriteWidth / 2 - 8,
                        this.posY - 4 - 52, 0,
                        Ui.frameCounter % 12 / 3 << 4,
                        16, 16, (byte) 0,
                        (byte) 0, this.posY + 1000);

                break;

            case 2:
                Tools.drawRegion(7, 10,
                        this.posX + this.spriteWidth / 2 - 8,
                        this.posY - 4 - 52, 0,
                        Ui.frameCounter % 12 / 3 << 4,
                        16, 16, (byte) 0,
                        (byte) 0, this.posY + 1000);

                break;

            case 1:
                // A disguised sprite's box uses a fixed depth instead of the posY-based one.
                if (this.disguised) {
                    World.drawCenteredBox(
                            this.posX + this.spriteWidth / 2,
                            this.posY - 4, 16, 8, 3014);

                } else {
                    World.drawCenteredBox(
                            this.posX + this.spriteWidth / 2,
                            this.posY - 4, 16, 8, this.posY + 1000);

                }

                break;
            }

            int effectDepth = this.posY + 1000;

            if (this.effectId > 0) {

                if (Tools.getImage(7, this.effectId + 24) != null) {

                    switch (this.effectId) {
                    default:
                        // Two frames alternate every three ticks (ticks % 6 / 3 gives 0 or 1).
                        // offsetX centres the 18-px frame, so a width of 16 gives -1.
                        int flagFrame = GMIDlet.ticks % 6 / 3;
                        int offsetX = -(18 - this.spriteWidth) / 2;

                        Tools.drawRegion(7, this.effectId + 24,
                                this.posX + offsetX, this.posY - 45,
                                flagFrame * 18, 0,
                                18, 18, (byte) 2, (byte) 0, effectDepth);

                        break;

                    case 4:
                    case 5:
                        // Effects 4 and 5 use 24-px frames and bob down 1 px on the second frame.
                        int bigFrame = GMIDlet.ticks % 6 / 3;

                        Tools.drawRegion(7, this.effectId + 24,
                                this.posX - 4,
                                this.posY + GMIDlet.ticks % 6 / 3 - 45,
                                bigFrame * 24, 0,
                                24, 25, (byte) 2, (byte) 0, effectDepth);

                        break;
                    }

                } else {
                    System.out.println("Tools.getImage(Tools.D_OTHER, taskFlagID) != null :"
                            + this.effectId);

                }
            }

            if (this.chatText != null) {

                int textY = this.posY - 80;

                // The box width is estimated from character count. The bubble is centred on posX,
                // 80 px above the feet, and drawn at depths 5000 and 5001 so it sits above
                // everything.
                int textWidth = this.chatText.length() * Ui.charWidth;

                int textX = this.posX - textWidth / 2;

                Tools.fillRect(textX - 2, textY - 2,
                        this.chatText.length() * Ui.charWidth + 4, Ui.lineHeight + 4, true,
                        (byte) 0, Integer.MIN_VALUE, 5000);

                Tools.drawString(this.chatText, textX, textY, (byte) 0,
                        16777215, 5001);

            }

            int overlayDepth = this.posY + 1000;

            // The overlay frame is ticks % 6 / 2 (0 to 2) plus a base of 0, 3 or 6 chosen by
            // facing, drawn one depth below the body. Several offsets shift by 1 px every 5 frames
            // to make it shimmer.
            if (this.disguised) {

                switch (this.facing) {
                case 3:
                    Tools.drawFrame(9, 100, this.spriteFrameData, this.sheetRects,
                            (Ui.frameCounter / 5 % 2 == 0) ? this.drawX - 21 : this.drawX - 20,
                            this.drawY, GMIDlet.ticks % 6 / 2 + 3, (byte) 0, (byte) 2,
                            overlayDepth + this.depthOffset - 1);

                    break;

                case 2:
                    Tools.drawFrame(9, 100, this.spriteFrameData, this.sheetRects,
                            this.drawX - 1,
                            (Ui.frameCounter / 5 % 2 == 0) ? this.drawY + 15 : this.drawY + 14,
                            GMIDlet.ticks % 6 / 2 + 6, (byte) 2, (byte) 2,
                            overlayDepth + this.depthOffset - 1);

                    break;

                case 1:
                    Tools.drawFrame(9, 100, this.spriteFrameData, this.sheetRects,
                            this.spriteId == 9 ? this.drawX + 50 : this.drawX + 40,
                            this.drawY, GMIDlet.ticks % 6 / 2 + 3, (byte) 1, (byte) 8,
                            overlayDepth + this.depthOffset - 1);

                    break;

                case 0:
                    Tools.drawFrame(9, 100, this.spriteFrameData, this.sheetRects,
                            this.drawX - 2,
                            (Ui.frameCounter / 5 % 2 == 0) ? this.drawY - 45 : this.drawY - 44,
                            GMIDlet.ticks % 6 / 2, (byte) 0, (byte) 5,
                            overlayDepth + this.depthOffset - 1);

                    break;

                default:
                    break;
                }

            }

            int layer;

            // Listed ids are drawn at base 500 (behind ordinary sprites at the same posY) or at
            // 2000 (in front). Sprite 93 stays behind unless it is playing action 6.
            switch (this.spriteId) {
            default:
                layer = 1000 + this.posY;

                break;

            case 93:
                if (this.currentAction != 6) {
                    layer = 500 + this.posY;

                } else {
                    layer = 1000 + this.posY;
                }

                break;

            case 94:
            case 81:
            case 80:
            case 79:
            case 78:
            case 77:
            case 76:
            case 75:
            case 74:
            case 73:
            case 72:
            case 71:
            case 69:
            case 63:
            case 61:
            case 44:
            case 43:
            case 39:
            case 32:
                layer = 500 + this.posY;

                break;

            case 67:
            case 65:
            case 58:
            case 55:
            case 41:
            case 34:
                layer = 2000 + this.posY;
            }

            // The 10-px lift applies only to this draw. drawY is restored afterwards so the next
            // update's offsets start from the right value.
            if (this.disguised) {
                this.drawY -= 10;
            }

            // Three render paths. With no clip rects and no frame tables, the whole image is
            // centred over the sprite. With clip rects but no layouts, one clip is chosen by
            // frameIndex and flipped when frameFlags is nonzero. With both, a composite frame is
            // drawn.
            if (SpriteData.clipRects[this.spriteId] == null) {
                if (SpriteData.frameTables[this.spriteId] == null) {
                    Tools.drawImage(8, this.spriteId,
                            this.posX + this.spriteWidth / 2
                                    - Tools.getImage(8, this.spriteId).getWidth() / 2,
                            this.posY - 4, (byte) 2, (byte) 0, layer);
                } else {
                    Tools.drawImage(8, this.spriteId, this.drawX, this.drawY,
                            (byte) 2, (byte) 0, layer);
                }
            } else if (SpriteData.frameLayouts[this.spriteId] == null) {
                Tools.drawClip(8, this.spriteId, this.drawX, this.drawY,
                        SpriteData.clipRects[this.spriteId][this.frameIndex],
                        (byte) 2, this.frameFlags == 0 ? (byte) 0 : (byte) 1, layer);
            } else {
                // A few sprites share another sprite's image
                short imageId = this.spriteId;
                if (this.spriteId == 69) {
                    imageId = 14;
                }
                if (this.spriteId == 82) {
                    imageId = 2;
                }
                if (this.spriteId == 37) {
                    imageId = 3;
                }
                if (this.spriteId == 8) {
                    imageId = 7;
                }
                Tools.drawFrame(8, imageId,
                        SpriteData.frameLayouts[this.spriteId],
                        SpriteData.clipRects[this.spriteId], this.drawX, this.drawY,
                        this.frameIndex, this.frameFlags,
                        (byte) 2,
                        layer + this.depthOffset);
            }

            if (this.disguised) {
                this.drawY += 10;
            }

            int emoteY = this.posY - 40;

            int emoteDepth =
                    this.disguised
                    ? (this.posY + 3000 + this.depthOffset)
                    : (this.posY + 3000);

            // Emote 14 draws nothing and runs the callback on every draw while it is active. Other
            // emotes draw their frame, 10 px higher with +200 depth when the NPC in this slot is
            // disguised.
            if (this.animId != -1) {

                if (this.animId != 14) {

                    if (World.npcs[this.id].disguised) {

                        Tools.drawFrame(10, 0,
                                SpriteData.emoteFrames[0], SpriteData.emoteRects[0],
                                this.posX - 5,
                                emoteY - 10,
                                animFrames[this.animId][this.animFrame],
                                (byte) 0, (byte) 2, emoteDepth + 200);

                    } else {

                        Tools.drawFrame(10, 0,
                                SpriteData.emoteFrames[0], SpriteData.emoteRects[0],
                                this.posX - 5,
                                emoteY,
                                animFrames[this.animId][this.animFrame],
                                (byte) 0, (byte) 2, emoteDepth);

                    }
                }

                // The frame moves one step every draw plus an extra step every third frame, so a
                // 10-entry row ends after about eight draws.
                if (Ui.frameCounter % 3 == 0) {

                    this.animFrame++;

                }

                if (this.animId == 14) {

                    this.runCallback();
                }

                this.animFrame++;

                if (this.animFrame >= animFrames[this.animId].length) {

                    this.animFrame = 0;

                    this.animId = -1;

                    // Reaching the end of the row clears the emote. The callback fires here too,
                    // unless emote 14 has already used it.
                    this.runCallback();

                }
            }

            if (this.markerIndex >= 0
                    && this.markerIndex < TaskData.markerTypes.length) {

                byte[][] markerRects = {{0, 0, 29, 18}, {29, 0, 29, 18}, {29, 0, 29, 18}};

                byte markerType;

                // Marker type 3 and spriteId 13 draw nothing. Otherwise the marker bobs 1 px,
                // switching every two frames.
                if ((markerType = TaskData.markerTypes[this.markerIndex]) != 3
                        && this.spriteId != 13) {

                    Tools.drawClip(7, 2, this.posX - 5,
                            this.posY - 40 + 2 + ((Ui.frameCounter % 4 / 2 == 0) ? 1 : 0),
                            markerRects[markerType],
                            (byte) 2, (byte) 0, this.posY + 1000);

                }
            }

            if (this.showMarker) {

                int markerX = this.posX;

                int markerY = this.posY;

                byte[][] markerFrames = {{0, 0, 20, 23}, {20, 0, 19, 23}, {39, 0, 23, 23}, {62, 0, 27, 23}};

                int drawTransform = 0;

                int drawAnchor = 8;

                // Facing 3 mirrors the marker and moves it 15 px right. Every other facing uses
                // the plain image.
                switch (this.targetFacingBuffer) {
                case 3:
                    markerX += 15;
                    drawTransform = 1;
                    drawAnchor = 2;
                    break;
                default:
                    break;
                }

                Tools.drawClip(1, 4, markerX + 1, markerY - 2,
                        markerFrames[this.markerFrame / 2], (byte) drawAnchor,
                        (byte) drawTransform, this.posY + 1000);

                this.markerFrame++;

                if (this.markerFrame / 2 >= markerFrames.length) {
                    this.markerFrame = 0;

                }
            }

            // The name is drawn twice, first in red 1 px lower as a shadow and then in white on
            // top. Labels equal to "0" are treated as no name.
            if (this.nameVisible && this.nameLabel != null
                    && !this.nameLabel.equals("0") && !this.nameLabel.equals("")) {
                this.nameLabel.length();

                Tools.drawString(this.nameLabel,
                        this.posX + this.spriteWidth / 2,
                        this.posY - 40 + 1,
                        (byte) 5, 16711680, 3000);

                Tools.drawString(this.nameLabel,
                        this.posX + this.spriteWidth / 2,
                        this.posY - 40,
                        (byte) 5, 16777215, 3000);

            }

    }

    public final void setEffect(int effect) {

            this.effectId = effect;

    }

    /**
     * Effect -4 fires the pending callback at once. Any other value restarts emote playback from
     * its first frame.
     */
    public final void playEffect(int effect) {

            if (effect == -4) {

                this.runCallback();

                return;

            }

            this.animId = effect;

            this.animFrame = 0;

    }

    /**
     * The speech sequence then runs from draw. Facing 0 is only a target and takes effect at the
     * next tile arrival.
     */
    final void startSpeech(boolean emote) {

        this.speechTick = 0;
        this.speaking = true;
        this.speechFlag = emote;

        this.setFacing(0);

    }

    public final void setMarker(int index) {

        this.markerIndex = index;
    }

    public final int getTileX() {

        return this.tileX;
    }

    /**
     * Matches posY whenever the sprite is aligned with its tile.
     */
    public final int getTileYBelow() {

        return this.tileY + 1;
    }

    /**
     * Claims the neighbouring tile if it is walkable. movedLastTick records the result for the
     * pixel movement that follows.
     */
    private void tryMove(int dx, int dy) {
        if (this.isWalkable(this.tileX + dx, this.tileY + dy)) {
            this.tileX += dx;

            this.tileY += dy;

            this.movedLastTick = true;

            return;
        }

        this.movedLastTick = false;
    }

    /**
     * Route walking skips every check and a disguised sprite checks only screen bounds. Otherwise
     * the tile must be open on the map and clear of other NPCs and placed objects.
     */
    private boolean isWalkable(int x, int y) {

        Screen camera = World.camera;

        if (this.followingPath) {
            return true;
        }

        if (this.disguised) {
            return Screen.isInBounds(x, y);
        }

        if (camera.canWalkTo(x, y)
                && World.findCollidingNpc(this.id, x, y,
                        this.spriteWidth, this.spriteHeight) == -1
                && camera.findPlacedAt(x, y,
                        this.spriteWidth, this.spriteHeight) == -1) {

            return true;
        }

        return false;
    }

    /**
     * Tests only the neighbour at offset dx,dy. It returns 1 when that tile is walkable and
     * Integer.MAX_VALUE when it is not.
     */
    private int probeDistance(int x, int y, int dx, int dy) {

            for (int step = 1; step <= 1; step++) {

                if (isWalkable(x + dx, y + dy)) {
                    return 1;
                }
            }

            return Integer.MAX_VALUE;

    }

    /**
     * Checks the first step from the current tile in the given direction. A steps value of zero or
     * less returns true without checking anything.
     */
    private boolean canMoveSteps(int dx, int dy, int steps) {

            for (int step = 1; step <= Math.min(steps, 1); step++) {

                if (!this.isWalkable(this.tileX + dx * step,
                        this.tileY + dy * step)) {
                    return false;
                }
            }

            return true;

    }

    /**
     * Replaces any callback still pending, because only one can wait at a time.
     */
    public final void setCallback(CommandScript callback, short arg) {
        this.callback = callback;

        this.callbackArg = arg;
    }

    /**
     * The callback is cleared after runEntry returns, so a callback that this runEntry sets on the
     * same sprite is cleared as well.
     */
    private void runCallback() {

        if (this.callback != null) {

            this.callback.runEntry((int) this.callbackArg);

            this.callback = null;
        }
    }

    /**
     * Reads flat x,y pairs, so {10,20,30,20} gives two waypoints and an odd trailing value is
     * ignored. Walking starts at the first waypoint, and updateFrame steers through them in order.
     */
    public final void setPathFromPoints(short[] points) {

        this.path = new short[points.length / 2][2];

        for (int i = 0; i < this.path.length; i++) {
            this.path[i][0] = points[i << 1];

            this.path[i][1] = points[1 + (i << 1)];
        }

        this.pathIndex = 0;

        this.nextAction = -2;

        this.followingPath = true;

    }

    /**
     * Walks in the current facing for ticks tile arrivals and then stops. With faceBack the sprite
     * turns around, for example (3 + 2) % 4 = 1. The callback fires when the hold ends.
     */
    public final void holdAction(boolean faceBack, int ticks) {

        if (faceBack) {
           this.targetFacing = (this.facing + 2) % 4;
        }

        this.waitTicks = ticks;

        this.nextAction = -2;

        this.holding = true;
    }

    /**
     * Plays animation number action, blocking keys until one cycle completes. The callback then
     * fires from the default branch of updateFrame.
     */
    public final void queueAction(int action) {

        this.actionQueued = true;

        this.nextAction = (byte) action;
    }

    /**
     * Idles for duration updates and then fires the callback. With zero or less no countdown runs,
     * so actionQueued stays set.
     */
    public final void queueDelayedAction(int duration)
    {
        this.actionQueued = true;

        this.delayTicks = duration;

        this.nextAction = -1;
    }

    /**
     * Levels past the end of speedDivisors are ignored and leave the current divisor in place.
     */
    public final void setJumpLevel(int level) {
        if (level >= speedDivisors.length) {
            return;
        }

        this.speedDivisor = speedDivisors[level];
    }

    /**
     * Levels past the end of walkDelays are ignored and leave the current delay in place.
     */
    public final void setSpeedLevel(int level) {
            if (level >= walkDelays.length) {
                return;
            }

            this.defaultDelay = walkDelays[level];

    }

    final void setSpriteId(int id) {

        this.spriteId = (short) id;
    }

    /**
     * Moves instantly and aligns the tile, with every facing field set alike so no turn is
     * pending. The current action is left unchanged.
     */
    public final void teleport(int x, int y, int facing) {

        this.visible = true;

        this.posX = x;

        this.posY = y;

        this.facing = facing;

        this.lastFacing = facing;

        this.targetFacing = facing;

        this.targetFacingBuffer = facing;

        this.updateTile();
    }

    public final void setVisible(boolean isVisible) {

        this.visible = isVisible;
    }

    /**
     * Switches to patrol behaviour (type 2) with the new waypoints. pathIndex is kept unless it
     * lies past the new waypoints.
     */
    final void setPathKeepingMode(short[] pathPoints)
    {
                    this.type = ((byte) 2);

                    this.path = new short[pathPoints.length / 2][2];

                    for (int i = 0; i < this.path.length; i++)
                    {
                        this.path[i][0] = pathPoints[i << 1];
                        this.path[i][1] = pathPoints[1 + (i << 1)];
                    }

                    if (this.pathIndex >= this.path.length) {
                        this.pathIndex = 0;
                    }
    }

    /**
     * Only sets targets. facing and the animation direction follow at the next tile arrival in
     * updateFrame.
     */
    public final void setFacing(int facing) {
        this.targetFacing = facing;
        this.lastFacing = facing;
    }

    /**
     * Takes effect at the next aligned update, when updateFrame copies it into currentAction.
     */
    public final void setNextActionCode(int code) {

        this.nextAction = (byte) code;
    }
}
