/*
 * Models one map character, hero or NPC. Script data sets it up, and key input and the AI choose a
 * direction and a state. countdownTick then runs timers, path walking, updateMovement and updateAi
 * in that order each tick, and render queues the sprites through SpriteRenderer. Movement is cell
 * based: tryMove shifts an anchor one tile ahead when canStandAt allows it, and posX/posY then
 * step toward that anchor. New directions and states are only applied while the character stands
 * on the anchor. Script commands pass in a ScriptPlayer callback, and fireCallback runs it once
 * when a walk, wait, hop, motion or effect finishes.
 */
package unnamed;

public class Character {
  DatabaseReaders world;
  /**
   * Tick count that walk motions reload their frame timer from; set through setStepSize.
   */
  int moveSpeed;
  /**
   * Number of steps a cell move is split into, since stepSize is Camera.tileWidth divided by this.
   * It is reloaded from moveDelayBase each time the anchor is reached, or forced to 2 for the hero
   * while SceneLoader.needsReload holds.
   */
  int moveDelay;
  int moveDelayBase;
  /**
   * Pixels per position step, recomputed on every updateMovement call.
   */
  int stepSize;
  /**
   * facing and moveDir are the directions in effect (0 up, 1 right, 2 down, 3 left). savedFacing
   * and targetDir hold the requested ones and are copied over only while the character stands on
   * its anchor.
   */
  int facing;
  int savedFacing;

  /**
   * Per-tick screen Y offsets for hop state 14, one entry per updateMovement call.
   */
  static byte[] bounceOffsets = {0, -4, -8, -4, 0};
  static byte[] jumpOffsets = {0, -1, -2, 0, 0, 0};

  /**
   * Index into bounceOffsets for the running hop; set back to 0 when the hop ends.
   */
  byte pulseIndex;
  int scratch;
  /**
   * Feet position in pixels; at rest it equals (anchorX, anchorY + 1).
   */
  int posX;
  int posY;
  int moveDir;
  int targetDir;
  /**
   * Draw origin rebuilt by every updateMovement call: the motion entry's offsets plus posX +
   * frameWidth / 2 and posY - 4.
   */
  int screenX;
  int screenY;
  short frameWidth = 16;
  short frameHeight = 16;
  int dirX = 0;
  int dirY = 0;
  /**
   * state is the running behaviour: -1 idle, -2 walk, 14 hop, and 16 or any other value used as a
   * motion index. nextState is the requested behaviour and is adopted only on the anchor.
   */
  byte state;
  byte nextState;
  byte animFrame;
  /**
   * Index of the current entry in the current motion. frameValue reads it directly, so it must
   * stay below that motion's length.
   */
  int stepCount;
  /**
   * 1 makes updateAi wander; 2 makes it patrol path.
   */
  byte aiMode;
  boolean flagB;
  int playerIndex;
  String name;
  short spriteId;
  boolean active = true;
  int drawType;
  byte timer = 0;
  byte mirror;
  /**
   * Waypoints as {x, y}. They are walked by walkPath, by the patrol AI, or by state -2 in
   * pathMode, depending on which method filled them.
   */
  short[][] path;
  /**
   * While positive, countdownTick toggles active to make the character blink and fires the
   * callback when it reaches zero; interval sets the blink rhythm.
   */
  short countdown;
  short interval;
  int lowerBound = 29;
  int upperBound = 29;
  boolean unlocked = false;
  /**
   * Level that advanceLevel enters and leaves.
   */
  static int cityId = 62;
  /**
   * When set, a walk stops at the next anchor. update sets it while SceneLoader.needsReload holds,
   * and direction keys clear it.
   */
  boolean pending;
  boolean followingPath;
  /**
   * Length of the current motion, refreshed by every setAnimation call.
   */
  private int maxSteps;
  /**
   * Target cell. anchorY is one above the feet, so the on-anchor test is posY == anchorY + 1.
   */
  int anchorX;
  int anchorY;
  boolean atAnchor;
  int hitCount = 0;
  /**
   * Makes state -2 follow the straight path from moveTowards, indexed by pathIndex, instead of
   * stepping cell by cell.
   */
  boolean pathMode;
  int pathIndex = 0;
  /**
   * When set, state 16 nudges the position diagonally on ticks where tryMove was refused.
   */
  static boolean smoothTurn = false;
  static int spare = 0;
  boolean toggle = true;
  byte toggleTimer;
  /**
   * Waypoint index shared by walkPath and the patrol AI in updateAi.
   */
  byte pathPos;

  static boolean debugMode = false;
  String caption = null;

  byte[][] nameOffsets = {
      { 0, 0, 44, 22 },
      { 0, 23, 45, 22 },
      { 0, 46, 45, 23 },
      { 0, 70, 24, 37 },
      { 25, 70, 25, 37 },
      { 51, 69, 26, 38 },
      { 45, 56, 34, 13 },
      { 46, 45, 33, 11 },
      { 46, 43, 26, 1 },
      { 46, 41, 26, 1 },
      { 73, 36, 6, 8 },
      { 45, 35, 8, 6 },
      { 53, 35, 8, 6 },
      { 73, 28, 6, 8 },
      { 45, 0, 11, 35 },
      { 57, 0, 1, 28 },
      { 59, 0, 1, 28 },
      { 61, 1, 1, 27 },
      { 62, 0, 7, 7 },
      { 73, 0, 5, 5 },
      { 56, 28, 7, 7 },
      { 71, 24, 1, 1 },
      { 74, 24, 1, 1 },
      { 64, 37, 3, 2 },
      { 63, 7, 11, 14 },
      { 63, 23, 4, 11 },
      { 68, 33, 5, 7 }
  };

  /**
   * Frame set that drawBody queues under the body in altMode. Rows 0-2, 3-5 and 6-8 are the
   * three-frame cycles that moveDir selects.
   */
  byte[][] nameFrames = {
      { 0, 29, 0, 73, 14, 6, 1, 12, 0, 3, 0, 36, 5, 0, 15, 5, 8, 23, 0,
          15, 17, 8, 11, 0, 10, 6, 0, 17, 0, 10, 11, 0, 12, 1, 20, 22, 51, 0,
          0 },
      { 0, 32, 0, 84, 14, 7, 1, 14, 0, 4, 0, 36, 7, 0, 13, 7, 0, 19, 0, 13,
          12, 0, 14, 1, 16, 6, 8, 25, 0, 16, 18, 8, 13, 0, 18, 25, 53, 0, 0,
          21, 7, 73, 24, 0, 22, 17, 76, 14, 0, 19, 8, 79, 19, 0 },
      { 0, 26, 0, 79, 14, 7, 1, 8, 0, 10, 7, 0, 13, 0, 10, 12, 0, 8, 1, 5,
          0, 34, 0, 0, 17, 6, 8, 19, 0, 17, 18, 8, 7, 0, 26, 7, 72, 14, 0 },
      { 0, 83, 0, 22, 6, 0, 4, 49, 0, 0, 34, 0, 5, 0, 23, 80, 13, 0, 0 },
      { 0, 91, 0, 22, 7, 1, 5, 57, 0, 11, 0, 10, 83, 0, 11, 0, 4, 83, 2,
          9, 8, 4, 57, 0, 9, 8, 16, 57, 0, 1, 34, 0, 12, 0, 24, 80, 2, 0, 0 },
      { 0, 93, 0, 23, 7, 1, 5, 59, 0, 2, 34, 0, 14, 0, 12, 0, 10, 85, 0,
          12, 0, 4, 85, 2, 8, 8, 4, 59, 0, 8, 8, 16, 59, 0, 25, 79, 1, 10, 0,
          21, 92, 8, 0, 0 },
      { 0, 24, 0, 72, 14, 6, 37, 7, 2, 3, 0, 0, 0, 2 },
      { 0, 25, 0, 72, 14, 7, 37, 7, 2, 4, 0, 0, 0, 2 },
      { 0, 26, 0, 72, 5, 0, 0, 0, 2, 14, 7, 37, 8, 2 },
      { 0, 78, 0, 22, 6, 44, 4, 0, 1, 0, 0, 0, 34, 1 },
      { 0, 77, 0, 22, 1, 0, 0, 32, 1, 7, 44, 5, 0, 1 },
      { 0, 78, 0, 23, 7, 45, 5, 0, 1, 2, 0, 0, 33, 1 }
  };

  static int selectedIndex = -1;
  static int sharedCount;
  static int sharedIndex;
  static int sharedLimit;
  int depthOffset = 0;
  static boolean wasPressed = false;

  boolean altMode = false;
  boolean labelVisible = true;
  String label;
  /**
   * Selects image taskFlag + 24, which drawTask shows above the head; 0 or below draws nothing.
   */
  int taskFlag = -1;
  int spareFrame = 0;
  /**
   * -1 means no effect; otherwise it is a row of effectFrames, stepped through by effectFrame.
   */
  int effectId = -1;
  int effectFrame;

  byte[][] cellTable = {
      { 0, 0, 46, 38 },
      { 55, 0, 23, 23 },
      { 55, 23, 23, 23 },
      { 0, 41, 56, 46 }
  };

  byte[][] hitTable = {
      { 0, 46, 0, 38, 0, 0, 0, 0, 0 },
      { 0, 56, 0, 46, 3, 0, 0, 0, 0, 2, 15, 12, 18, 0 },
      { 0, 56, 0, 46, 3, 0, 0, 0, 0, 1, 15, 12, 18, 0 }
  };

  /**
   * Frame sequences per effectId, used by drawEffect. The effect ends once effectFrame passes the
   * last entry of its row.
   */
  static byte[][] effectFrames = {
      { 0, 1, 2, 3, 34, 35, 36, 35, 36, 35, 36 },
      { 0, 1, 2, 3, 19, 20, 19, 20, 19, 20 },
      { 0, 1, 2, 3, 26, 27, 26, 27, 26, 27 },
      { 0, 1, 2, 3, 17, 18, 17, 18, 17, 18 },
      { 0, 1, 2, 3, 10, 11, 12, 13, 14 },
      { 0, 1, 2, 3, 21, 22, 21, 22, 21, 22 },
      { 0, 1, 2, 3, 23, 24, 25, 23, 24, 25 },
      { 0, 1, 2, 3, 6, 7, 6, 7, 6, 7 },
      { 0, 1, 2, 3, 8, 9, 8, 9, 8, 9 },
      { 0, 1, 2, 3, 15, 15, 16, 15, 16, 15, 16 },
      { 0, 1, 2, 3, 28, 29, 30, 31, 32, 33 },
      { 0, 1, 2, 3, 37, 37, 38, 38, 39, 39 },
      { 0, 1, 2, 3, 40, 41, 40, 41, 40, 41 },
      { 0, 1, 2, 3, 4, 5, 4, 5, 4, 5 },
      { 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 0, 1, 2, 1, 2, 1, 2, 1, 2, 1, 2, 0,
          1, 2, 1, 2, 1, 2, 1, 2, 1, 2 }
  };

  /**
   * Counts the 36 rendered ticks of the sequence that startAnimation begins.
   */
  int animStep = 0;
  boolean animating = false;
  /**
   * Cleared for the length of that sequence, so handleKey ignores keys meanwhile.
   */
  boolean inputEnabled = true;
  boolean reverseFlag = false;
  /**
   * Index into Inventory.taskStates for drawDecoration; a negative value draws nothing.
   */
  int decoIndex = -1;
  boolean showBubble;
  /**
   * Advances twice per bubble image, so each of the four images lasts two draws.
   */
  byte bubbleFrame;
  /**
   * Result of the last tryMove. Cell walking only moves posX/posY while this is true.
   */
  boolean moved;
  /**
   * Direction of the last direction key, used by chooseEscapeDir.
   */
  byte attackDir;
  ScriptPlayer callback;
  short callbackId;
  /**
   * tryMove attempts left before a startWait walk may end.
   */
  int waitTicks;
  boolean waiting;
  boolean busy;
  /**
   * Idle ticks left in a waitForTicks wait.
   */
  int duration;

  /**
   * Values for moveDelayBase chosen by setMoveDelay. A larger value splits a cell into more,
   * smaller steps.
   */
  static byte[] moveDelays = {
      16, 8, 4, 2, 1
  };

  /**
   * Values for moveSpeed chosen by setStepSize. A larger value holds each walk frame, and each
   * position step, for more ticks.
   */
  static byte[] stepSizes = {
      5, 4, 3, 2, 1
  };

  static int noneValue = -1;
  static int defaultMode = 2;

  /**
   * The index goes through a byte cast, so only values 0 to 127 keep their value.
   */
  public Character(DatabaseReaders world, int playerIdx) {
    playerIndex = (byte) playerIdx;
    this.world = world;
  }

  /**
   * Loads initial character state from script data.
   * Parses name, active flag, AI mode, draw type, and position/direction info.
   */
  public void loadState(short[] data) {
    // Operands are resolved against the scene's string, int and script tables, so data needs at
    // least six entries.
    name = ScriptExpr.getOperandString(data[0], SceneLoader.sceneStrings);
    active = ScriptExpr.evalOperandFlag(data[1], SceneLoader.sceneStrings);
    aiMode = (byte) ScriptExpr.getOperandValue(data[2], SceneLoader.sceneStrings, SceneLoader.sceneInts);
    flagB = ScriptExpr.evalOperandFlag(data[3], SceneLoader.sceneStrings);
    drawType = ScriptExpr.getOperandValue(data[4], SceneLoader.sceneStrings, SceneLoader.sceneInts);
    short[] posData = ScriptExpr.getOperandArray(data[5], SceneLoader.sceneScripts);

    spriteId = posData[0];
    // posData holds sprite, x, y, width, height and direction. posY below is y minus height plus
    // 16; for example, y 100 with height 40 gives 76.
    posX = posData[1];
    // Adjust Y for sprite height offset
    posY = posData[2] - posData[4] + 16;
    frameWidth = posData[3];
    frameHeight = posData[4];

    // Initialize all direction-related fields to same value
    short dir = posData[5];
    facing = savedFacing = moveDir = targetDir = dir;
    // Runs after the position is set, so the first updateMovement finds the character on its
    // anchor.
    resetAnchor();

    // Starts idle with no path, moveDelay 4 and moveSpeed 1.
    state = nextState = -1;
    stepCount = 0;
    timer = 0;
    pathPos = 0;
    path = null;
    moveDelay = moveDelayBase = 4;
    moveSpeed = 1;
    altMode = false;
  }

  /**
   * Resets anchor to current position. The anchor Y is kept one above
   * the foot position.
   */
  public void resetAnchor() {
    // Callers set posX/posY first. Afterwards the on-anchor test holds, so pending state and
    // direction requests apply on the next tick.
    anchorX = posX;
    anchorY = posY - 1;
  }

  /**
   * Keys are ignored during a script walk, wait or timed action, and during startAnimation's
   * sequence. Direction keys do not turn the character here. They store the key in attackDir,
   * request the walk state and clear pending, so the walk is not stopped at the next anchor.
   */
  public void handleKey(int keyCode) {
    if (followingPath || busy || waiting)
      return;

    if (!inputEnabled)
      return;

    switch (keyCode) {
      // Walk right (-4 or key 6)
      case -4:
      case 54:
        setNextState(-2);
        attackDir = 1;
        clearPending();
        break;
      // Walk left (-3 or key 4)
      case -3:
      case 52:
        setNextState(-2);
        attackDir = 3;
        clearPending();
        break;
      // Walk down (-2 or key 8)
      case -2:
      case 56:
        setNextState(-2);
        attackDir = 2;
        clearPending();
        break;
      // Walk up (-1 or key 2)
      case -1:
      case 50:
        setNextState(-2);
        attackDir = 0;
        clearPending();
        break;
      // Toggle flight (key 0)
      case 48:
        // Key 0 works only once event flag 190 is 1. unlocked becomes true when flag 22 is 0, or
        // when flag 22 is set and PayPoint.sentCount[3] is 0. Otherwise a message is shown and the
        // key does nothing more.
        if (ScriptExpr.eventFlags[190] == 1) {
          unlocked = false;
          if (ScriptExpr.eventFlags[22] == 0) {
            unlocked = true;
          } else if (PayPoint.sentCount[3] != 0) {
            GameCanvas.queueDialog(new String[] { "\u8bf7\u53bb\u805a\u5b9d\u8f69\u5f00\u901a" });
          } else {
            unlocked = true;
          }

          if (!unlocked)
            return;

          // Only sprite 0 can switch; any other sprite gets a message.
          if (spriteId == 0) {
            // Cannot land in specific maps
            if (DatabaseReaders.levelId == 51) {
              GameCanvas.queueDialog(new String[] { "\u65e0\u6cd5\u964d\u843d\uff01" });
              return;
            }

            // Switching happens only while idle (state -1 or 0). While DatabaseReaders.heroSafe
            // holds, deactivateFirstNpc runs only if the anchor cell passes canPlace and is clear
            // of NPCs and map hits; otherwise a message is shown. When heroSafe is false,
            // activateFirstNpc runs.
            if (state == -1 || state == 0) {
              if (DatabaseReaders.heroSafe) {
                if (DatabaseReaders.mapView.canPlace(anchorX, anchorY)) {
                  if (DatabaseReaders.findCollidingNpc(playerIndex, anchorX, anchorY, frameWidth, frameHeight) == -1
                      && DatabaseReaders.mapView.checkHit(anchorX, anchorY, frameWidth, frameHeight) == -1) {
                    DatabaseReaders.deactivateFirstNpc();
                    return;
                  }
                }

                GameCanvas.queueDialog(new String[] { "\u65e0\u6cd5\u964d\u843d\uff01" });
                return;
              }

              DatabaseReaders.activateFirstNpc();
            }
          } else {
            GameCanvas.queueDialog(new String[] { "\u6682\u65f6\u65e0\u6cd5\u722c\u5251\u98de\u884c" });
          }
        }

        clearPending();
        break;
      // Spirit pearl space (key 7)
      case 55:
        // Key 7 needs event flag 17, and it does nothing while DatabaseReaders.dialogActive is set.
        if (ScriptExpr.eventFlags[17] == 0) {
          GameCanvas.queueDialog(new String[] { "#D\u7075\u73e0\u7a7a\u95f4\u6682\u672a\u5f00\u653e\uff01" });
        } else if (!DatabaseReaders.dialogActive) {
          advanceLevel();
        }
        break;
    }
  }

  /**
   * Works as a toggle. Inside cityId it restores snapshot 1. Anywhere else it saves snapshot 1,
   * calls setNpcPending with (240, 304), npcs[0].moveDir and true, and starts the cityId script.
   */
  static void advanceLevel() {
    if (DatabaseReaders.levelId == cityId) {
      ScriptPlayer.restorePosition(1);
      return;
    }

    ScriptPlayer.savePosition(1);
    DatabaseReaders.setNpcPending(240, 304, DatabaseReaders.npcs[0].moveDir, true);
    DatabaseReaders.startScript(cityId);
  }

  /**
   * stepCount is reset only when idle, so a running walk keeps its animation phase.
   */
  public void clearPending() {
    pending = false;
    if (state == -1)
      stepCount = 0;
  }

  /**
   * Only sets pending; updateMovement does the actual stop when the walk next reaches an anchor.
   */
  public void update() {
    if (BattleState.verifyChecksumB())
      return;

    if (!SceneLoader.needsReload)
      return;

    pending = true;
  }

  /**
   * A missing motion for state falls back to motion 0; a sprite with no motions has length 0.
   */
  public int frameLength(byte state) {
    if (ResourceLoader.spriteMotions[spriteId] == null)
      return 0;
    if (ResourceLoader.spriteMotions[spriteId][state] == null)
      return ResourceLoader.spriteMotions[spriteId][0].length;
    return ResourceLoader.spriteMotions[spriteId][state].length;
  }

  /**
   * Reads a selector of the current motion entry through SpriteRenderer.getMotionValue. setAnimation
   * uses selector 0 for the frame, 1 for mirror, 2 for the tick count, 3 or 4 for the x offset and
   * 5 for the y offset. Only the fallback to motion 0 wraps stepCount, because stepCount may have
   * been counted against a longer motion.
   */
  public byte frameValue(byte state, byte frame) {
    if (ResourceLoader.spriteMotions[spriteId] == null)
      return 0;
    if (ResourceLoader.spriteMotions[spriteId][state] == null) {
      int idx = stepCount % ResourceLoader.spriteMotions[spriteId][0].length;
      return (byte) SpriteRenderer.getMotionValue(ResourceLoader.spriteMotions[spriteId][0][idx], frame);
    }
    return (byte) SpriteRenderer.getMotionValue(ResourceLoader.spriteMotions[spriteId][state][stepCount], frame);
  }

  /**
   * Sets sprite animation frame with optional horizontal flip.
   * In altMode, remaps animation states: 3->0, 4->1, 5->2.
   */
  private void setAnimation(byte animType, boolean flipH) {
    // origAnim keeps the unmapped value, so walk motions still reload their timer from moveSpeed
    // after the altMode remap. With a reload of 3, the timer goes 3, 2, 1, 0 after the callers'
    // decrements: stepCount advances on the third tick and the timer reloads on the fourth, so
    // each entry shows for 3 ticks.
    byte origAnim = animType;
    if (altMode) {
      switch (animType) {
        case 3:
          animType = 0;
          break;
        case 4:
          animType = 1;
          break;
        case 5:
          animType = 2;
          break;
      }
    }

    animFrame = frameValue(animType, (byte) 0);
    // Flipping XORs the stored mirror bit, so an entry that is already mirrored turns back.
    mirror = (byte) (flipH ? frameValue(animType, (byte) 1)
        ^ 1 : frameValue(animType, (byte) 1));

    // Subtract animation offsets (negated multiplication)
    screenX += frameValue(animType, flipH ? (byte) 4 : (byte) 3) * -1;
    screenY += frameValue(animType, (byte) 5) * -1;

    // Walk animations use moveSpeed as timer, others use frame data
    if (timer <= 0) {
      switch (origAnim) {
        case 3:
        case 4:
        case 5:
          timer = (byte) moveSpeed;
          break;
        default:
          timer = frameValue(animType, (byte) 2);
          break;
      }
    }
    maxSteps = frameLength(animType);
  }

  /**
   * With interval 4 and countdown 10, countdown / interval is even for 10, 9, 8 and for 3, 2, 1,
   * so active toggles on those six ticks before the callback fires at 0. interval must not be 0
   * while countdown is positive.
   */
  public void countdownTick() {
    if (countdown > 0) {
      if (countdown / interval % 2 == 0)
        active = !active;
      if (--countdown == 0)
        fireCallback();
    }

    if (waiting) {
      // A startWait walk ends only on an anchor after waitTicks has reached 0. The requested
      // direction is then reset to the current facing.
      if (waitTicks == 0 && posX == anchorX && posY == anchorY + 1) {
        setNextState(-1);
        waiting = false;
        targetDir = facing;
        fireCallback();
      }
    } else if (followingPath) {
      walkPath();
    }

    // Direction changes made above are picked up by updateMovement in this same tick; changes made
    // by updateAi wait for the next tick.
    updateMovement();
    updateAi();
  }

  /**
   * Faces the current waypoint, closing the x gap before the y gap, so each leg is L-shaped. A
   * reached waypoint advances pathPos and recurses, so the next direction is chosen in the same
   * tick and duplicate points are passed over. After the last point the character goes idle,
   * followingPath clears and the callback fires.
   */
  public void walkPath() {
    Object current = null;
    if (BattleState.verifyChecksumB())
      return;

    short targetX = path[pathPos][0];
    short targetY = path[pathPos][1];

    if (posX < targetX) {
      setFacing(1);
    } else if (posX > targetX) {
      setFacing(3);
    } else if (posY < targetY) {
      setFacing(2);
    } else if (posY > targetY) {
      setFacing(0);
    } else if (++pathPos >= path.length) {
      setNextState(-1);
      followingPath = false;
      fireCallback();
    } else {
      walkPath();
    }
  }

  /**
   * Builds a straight movement path from the current position to
   * (targetX, targetY), advancing about 6 pixels per step along the
   * major axis.
   */
  public void moveTowards(short[] params) {
    // Lengths are in tenths of a pixel. The longer axis moves 60 per step (6 px), and steps is the
    // longer delta divided by 6. For dx 30 and dy 12, steps is 5 and stepY is 120 / 5 = 24. x then
    // runs 0, 6, 12, 18 and y runs 0, 2, 4, 7, and the fifth point is forced to the target. When
    // |dx| equals |dy| the vertical branch is used.
    short targetX = params[0];
    short targetY = params[1];
    int dx = targetX - posX;
    int dy = targetY - posY;
    int spare = 0;

    int offX = 0;
    int offY = 0;

    if (Math.abs(dx) > Math.abs(dy)) {
      if (dx > 0) {
        setFacing(1);
        offX = 60;
      }
      if (dx < 0) {
        setFacing(3);
        offX = -60;
      }

      int steps = Math.max(1, Math.abs(dx * 10 / 6 / 10));
      int stepY = dy * 10 / steps;
      buildPath(steps, posX, posY, offX, stepY, targetX, targetY);
    } else if (Math.abs(dy) > Math.abs(dx)) {
      if (dy > 0) {
        setFacing(2);
        offY = 60;
      }
      if (dy < 0) {
        setFacing(0);
        offY = -60;
      }

      int steps = Math.max(1, Math.abs(dy * 10 / 6 / 10));
      int stepX = dx * 10 / steps;
      buildPath(steps, posX, posY, stepX, offY, targetX, targetY);
    } else {
      if (dy > 0) {
        setFacing(2);
        offY = 60;
      }
      if (dy < 0) {
        setFacing(0);
        offY = -60;
      }

      int steps = Math.max(1, Math.abs(dy * 10 / 6 / 10));
      int stepX = dx * 10 / steps;
      buildPath(steps, posX, posY, stepX, offY, targetX, targetY);
    }

    // State -2 now follows path by pathIndex; its first point is the start position.
    pathMode = true;
    pathIndex = 0;
    setNextState(-2);
  }

  /**
   * dx and dy are per-step increments in tenths, multiplied by i before dividing so rounding does
   * not build up. The last entry is overwritten with the exact target. steps must be at least 1.
   */
  void buildPath(int steps, int startX, int startY, int dx, int dy, int targetX, int targetY) {
    path = new short[steps][2];
    for (int i = 0; i < steps; i++) {
      path[i][0] = (short) (startX + dx * i / 10);
      path[i][1] = (short) (startY + dy * i / 10);
    }
    path[steps - 1][0] = (short) targetX;
    path[steps - 1][1] = (short) targetY;
  }

  /**
   * Updates character position based on current state (idle, walk, hop,
   * etc.).
   * Each state has different movement logic, animation, and collision rules.
   */
  public void updateMovement() {
    // One tick of motion. On the anchor it applies pending state and direction requests, then the
    // state branch advances animation and position, and last the draw origin is finished. Requests
    // made in the middle of a cell wait until the cell is done.
    scratch = 0;
    screenX = 0;
    screenY = 0;
    atAnchor = (posX == anchorX && posY == anchorY + 1);

    if (atAnchor) {
      // Stop a pending walk when reaching the next cell
      if (state == -2 && pending && !followingPath && !waiting) {
        setNextState(-1);
        pending = false;
        stepCount = 0;
      }

      // A new state restarts the timer and the motion index, so its motion begins at the first
      // entry.
      if (nextState != state) {
        state = nextState;
        timer = 0;
        stepCount = 0;
      }

      // Runs before targetDir is copied into moveDir, so a sidestep chosen for the hero applies to
      // this very cell.
      if (SceneLoader.needsReload && state == -2 &&
          playerIndex == DatabaseReaders.heroIndex)
        setFacing(chooseEscapeDir(attackDir));

      moveDir = targetDir;
      facing = savedFacing;
      moveDelay = moveDelayBase;

      if (SceneLoader.needsReload && playerIndex == DatabaseReaders.heroIndex)
        moveDelay = 2;
    }

    // The feet land back on the anchor only when moveDelay divides Camera.tileWidth. For example,
    // 16 and 4 give four steps of 4 px.
    stepSize = Camera.tileWidth / moveDelay;

    switch (state) {
      case -1:
        // Idle state - set standing animation based on direction
        switch (facing) {
          case 2: // down
            setAnimation((byte) 0, false);
            break;
          case 0: // up
            setAnimation((byte) 1, false);
            break;
          case 1: // right
            setAnimation((byte) 2, true);
            break;
          case 3: // left
            setAnimation((byte) 2, false);
            break;
        }

        pending = false;
        // The standing motion loops: when it runs out, stepCount and timer restart.
        if (--timer <= 0 && ++stepCount >= maxSteps) {
          stepCount = 0;
          timer = 0;
        }

        // Duration countdown for timed idle states
        if (duration > 0 && --duration == 0) {
          busy = false;
          fireCallback();
        }
        break;

      case -2:
        // Movement state - direction-based walking with collision detection
        switch (facing) {
          case 2: // down
            setAnimation((byte) 3, false);
            break;
          case 0: // up
            setAnimation((byte) 4, false);
            break;
          case 1: // right
            setAnimation((byte) 5, true);
            break;
          case 3: // left
            setAnimation((byte) 5, false);
            break;
        }

        // Cell mode: each anchor visit books the next cell with tryMove. Whenever the frame timer
        // runs out, posX/posY step toward that cell, but only if the booking succeeded.
        if (!pathMode) {
          dirX = moveDir == 1 ? 1 : moveDir == 3 ? -1 : 0;
          dirY = moveDir == 2 ? 1 : moveDir == 0 ? -1 : 0;

          if (atAnchor) {
            tryMove(dirX * Camera.tileWidth, dirY * Camera.tileWidth);
            if (waitTicks > 0)
              waitTicks--;
          }

          // Update visual position based on move delay timing
          if (--timer <= 0) {
            if (moved) {
              posX += dirX * stepSize;
              posY += dirY * stepSize;
            }
            // Flutter animation in altMode - periodic step reversal
            if (altMode && GameCanvas.tickCount % 3 >= 1)
              stepCount--;
            if (++stepCount >= maxSteps) {
              stepCount = 0;
              timer = 0;
            }
          }
          break;
        }

        // Path mode - follow pre-calculated coordinates
        if (--timer <= 0) {
          // pathIndex below advances on every tick, whether or not the timer allowed this snap.
          posX = path[pathIndex][0];
          posY = path[pathIndex][1];
          if (++stepCount >= maxSteps) {
            stepCount = 0;
            timer = 0;
          }
        }

        // After the last point the feet become the new anchor, which restores the posY == anchorY
        // + 1 rule before the callback runs.
        if (++pathIndex >= path.length) {
          setNextState(-1);
          stepCount = 0;
          pathMode = false;
          anchorX = posX;
          anchorY = posY - 1;
          posY = anchorY + 1;
          fireCallback();
        }
        break;

      case 14:
        // Hop animation - vertical offsets from bounceOffsets
        stepCount = 0;
        switch (facing) {
          case 0: // up
            setAnimation((byte) 1, false);
            break;
          case 1: // right
            setAnimation((byte) 2, true);
            break;
          case 2: // down
            setAnimation((byte) 0, false);
            break;
          case 3: // left
            setAnimation((byte) 2, false);
            break;
        }

        // stepCount is pinned to 0, so the hop shows the first standing entry while only screenY
        // moves, through 0, -4, -8, -4 and 0 over five ticks.
        screenY += bounceOffsets[pulseIndex];
        if (++pulseIndex >= bounceOffsets.length) {
          pulseIndex = 0;
          setNextState(-1);
          fireCallback();
          busy = false;
        }
        break;

      case 16:
        // Other movement state
        switch (facing) {
          case 2: // down
            setAnimation((byte) 3, false);
            break;
          case 0: // up
            setAnimation((byte) 4, false);
            break;
          case 1: // right
            setAnimation((byte) 5, true);
            break;
          case 3: // left
            setAnimation((byte) 5, false);
            break;
        }

        // Same direction and tryMove logic as cell walking, but here the position changes only
        // through the smoothTurn branch below.
        dirX = moveDir == 1 ? 1 : moveDir == 3 ? -1 : 0;
        dirY = moveDir == 2 ? 1 : moveDir == 0 ? -1 : 0;

        if (atAnchor) {
          tryMove(dirX * Camera.tileWidth, dirY * Camera.tileWidth);
          if (waitTicks > 0)
            waitTicks--;
        }

        // Animation stepping - slide diagonally when blocked and smoothTurn is set
        if (--timer <= 0) {
          if (!moved && smoothTurn) {
            posX += dirX * stepSize;
            posY += dirX * stepSize / 2;
          }
          if (++stepCount >= maxSteps) {
            stepCount = 0;
            timer = 0;
          }
        }
        break;

      default:
        // Generic animation for numeric states
        setAnimation(state, facing == 1);
        // state itself is the motion index here, flipped when facing right. When the motion
        // completes, sprite 61 returns to idle and other sprites loop, and a callback pending from
        // waitFor fires once.
        if (--timer <= 0 && ++stepCount >= maxSteps) {
          if (spriteId == 61)
            setNextState(-1);
          else
            stepCount = 0;

          timer = 0;
          if (busy) {
            fireCallback();
            busy = false;
          }
        }
        break;
    }

    // Apply final screen offsets
    screenX += posX + frameWidth / 2;
    // The origin ends up at the frame's horizontal centre, 4 px above the feet, shifted by the
    // motion offsets.
    screenY += posY - 4;
  }

  /**
   * AI update - handles movement patterns based on aiMode.
   * Supports random wandering and patrol path following.
   */
  void updateAi() {
    // Mode 1 acts every 20 to 40 ticks, switching between a random direction and the opposite of
    // moveDir, and walks two cells through startWait each time. Mode 2 steers toward
    // path[pathPos]. On arrival it requests idle and moves to the next waypoint circularly.
    // Because state turns idle only at the anchor, the following tick sees state -1 and requests
    // the walk again.
    switch (aiMode) {
      case 1:
        // Wander - alternate between a random direction and turning back
        if (--toggleTimer <= 0) {
          // The byte array only supplies the upper bound 3 for randomUpTo. XOR with 2 below swaps
          // 0 with 2 and 1 with 3, which gives the opposite direction.
          if (toggle) {
            // Face a random direction and walk briefly
            setFacing(SpriteRenderer.randomUpTo((new byte[] { 0, 2, 3, 1 }).length - 1));
            startWait(false, 2);
            toggle = false;
          } else {
            // Turn around and walk briefly
            setFacing(moveDir ^ 2);
            startWait(false, 2);
            toggle = true;
          }
          // toggleTimer is a byte counted down once per tick.
          toggleTimer = (byte) SpriteRenderer.randomRange(20, 40);
        }
        break;
      case 2:
        // Waypoints must be positions that cell stepping reaches exactly, or the equality tests
        // never all match.
        short targetX = path[pathPos][0];
        short targetY = path[pathPos][1];
        if (posX < targetX) {
          setFacing(1);
        } else if (posX > targetX) {
          setFacing(3); // moving LEFT
        } else if (posY < targetY) {
          setFacing(2); // moving DOWN
        } else if (posY > targetY) {
          setFacing(0); // moving UP
        } else {
          setNextState(-1);
          pathPos = (byte) ((pathPos + 1) % path.length); // MOVE TO NEXT WAYPOINT (circular)
        }
        if (state != -2) {
          setNextState(-2); // START MOVING
        }
        break;
    }
  }

  /**
   * Queues an extra sprite chosen by drawType. Types 2 and 3 cycle four 16-px columns, changing
   * every 3 frameCounter ticks; frameCounter 7 gives 7 % 12 / 3 * 16 = 32. In altMode, type 1 uses
   * the fixed depth 3014 instead of posY + 1000.
   */
  void drawExtra() {
    byte[] walkCycle = { 0, 1, 2, 1 };
    byte[] idleCycle = { 0, 1, 2, 3 };

    switch (drawType) {
      case 1:
        if (altMode)
          DatabaseReaders.drawCenteredSprite(posX + frameWidth / 2, posY - 4, 16, 8, 0, 3014);
        else
          DatabaseReaders.drawCenteredSprite(posX + frameWidth / 2, posY - 4, 16, 8, 0, posY + 1000);
        break;
      case 2:
        SpriteRenderer.addImageRegion(7, 10, posX + frameWidth / 2 - 8, posY - 4 - 52, 0,
            GameCanvas.tickCount % 12 / 3 * 16, 16, 16, (byte) 0, (byte) 0, posY + 1000);
        break;
      case 3:
        SpriteRenderer.addImageRegion(7, 11, posX + frameWidth / 2 - 8, posY - 4 - 52, 0,
            GameCanvas.tickCount % 12 / 3 * 16, 16, 16, (byte) 0, (byte) 0, posY + 1000);
        break;
      case 4:
        int frame = GameCanvas.tickCount % 12 / 3;
        SpriteRenderer.addFrameSetFlagged(3, 17, ResourceLoader.effectBoxes[17], ResourceLoader.effectFrames[17],
            posX - 35, posY + 23, frame, false, (byte) 2, 999);
        break;
    }
  }

  /**
   * The box spans wideCharWidth per character and is centred on posX, 80 px above the feet, with a
   * 2-px margin. 0x80000000 is black at half alpha in ARGB, and the text depth 5001 sits one above
   * the box.
   */
  void drawCaption() {
    if (caption == null)
      return;

    int y = posY - 80;
    int textWidth = caption.length() * GameCanvas.charWidth;
    int left = posX - textWidth / 2;

    SpriteRenderer.addRect(left - 2, y - 2,
        caption.length() * GameCanvas.charWidth + 4,
        GameCanvas.fontHeight + 4,
        true, (byte) 0, 0x80000000, 5000);
    SpriteRenderer.addText(caption, left, y, (byte) 0, 0xFFFFFF, 5001);
  }

  /**
   * Draws only in altMode. moveDir picks a three-frame cycle (0-2 up, 3-5 sideways, 6-8 down), and
   * frameCount % 6 / 2 steps through it every two counts. Left and right share frames and differ
   * in the mirror argument. Up, down and left jitter by one pixel every five frameCounter ticks,
   * and the depth sits one below the body.
   */
  void drawBody(int depth) {
    if (!altMode)
      return;

    switch (moveDir) {
      case 0:
        SpriteRenderer.addFrameSet(9, 100, nameFrames, nameOffsets,
            screenX - 2,
            GameCanvas.tickCount / 5 % 2 == 0 ? screenY - 45 : screenY - 44,
            GMIDlet.frameCount % 6 / 2, (byte) 0, (byte) 5,
            depth + depthOffset - 1);
        break;
      case 1:
        SpriteRenderer.addFrameSet(9, 100, nameFrames, nameOffsets,
            spriteId == 9 ? screenX + 50 : screenX + 40,
            screenY,
            GMIDlet.frameCount % 6 / 2 + 3, (byte) 1, (byte) 8,
            depth + depthOffset - 1);
        break;
      case 2:
        SpriteRenderer.addFrameSet(9, 100, nameFrames, nameOffsets,
            screenX - 1,
            GameCanvas.tickCount / 5 % 2 == 0 ? screenY + 15 : screenY + 14,
            GMIDlet.frameCount % 6 / 2 + 6, (byte) 2, (byte) 2,
            depth + depthOffset - 1);
        break;
      case 3:
        SpriteRenderer.addFrameSet(9, 100, nameFrames, nameOffsets,
            GameCanvas.tickCount / 5 % 2 == 0 ? screenX - 21 : screenX - 20,
            screenY,
            GMIDlet.frameCount % 6 / 2 + 3, (byte) 0, (byte) 2,
            depth + depthOffset - 1);
        break;
    }
  }

  /**
   * Queues, in order, the animation step, the extra sprite, the task icon, the caption and the
   * altMode frames, then the body, then the effect, decoration, bubble and label. A sprite without
   * frames uses its whole image, centred on frameWidth when it also has no motions. A sprite with
   * frames but no boxes draws one rectangle. Any other sprite draws a frame set, and sprites 69,
   * 82, 37 and 8 use a different image key for it.
   */
  public void render() {
    Object current = null;
    if (BattleState.verifyChecksumA())
      return;

    if (spriteId == -1)
      return;

    if (!active)
      return;

    updateAnimation();
    drawExtra();

    int layer;
    drawTask(posX, posY, posY + 1000);
    drawCaption();
    drawBody(posY + 1000);

    // Depth keys grow with posY. The listed sprite ids sit 500 below or 1000 above the default
    // posY + 1000, and sprite 93 uses the default only in state 6.
    switch (spriteId) {
      case 32:
      case 39:
      case 43:
      case 44:
      case 61:
      case 63:
      case 69:
      case 71:
      case 72:
      case 73:
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
      case 81:
      case 94:
        layer = posY + 0 + 500;
        break;
      case 34:
      case 41:
      case 55:
      case 58:
      case 65:
      case 67:
        layer = posY + 2000;
        break;
      case 93:
        if (state == 6)
          layer = posY + 1000;
        else
          layer = posY + 0 + 500;
        break;
      default:
        layer = posY + 1000;
        break;
    }

    // The 10-px lift in altMode applies only to the body and is undone right after the body is
    // queued.
    if (altMode)
      screenY -= 10;
    if (ResourceLoader.spriteFrames[spriteId] == null) {
      if (ResourceLoader.spriteMotions[spriteId] == null) {
        SpriteRenderer.addImage(8, spriteId,
            posX + frameWidth / 2 - SpriteRenderer.getImage(8, spriteId).getWidth() / 2,
            posY - 4,
            (byte) 2, (byte) 0, layer);
      } else {
        SpriteRenderer.addImage(8, spriteId, screenX, screenY, (byte) 2, (byte) 0, layer);
      }
    } else if (ResourceLoader.spriteBoxes[spriteId] == null) {
      SpriteRenderer.addImageRect(8, spriteId, screenX, screenY,
          ResourceLoader.spriteFrames[spriteId][animFrame],
          (byte) 2, mirror == 0 ? (byte) 0 : (byte) 1, layer);
    } else {
      short spriteKey = spriteId;
      if (spriteId == 69)
        spriteKey = 14;
      if (spriteId == 82)
        spriteKey = 2;
      if (spriteId == 37)
        spriteKey = 3;
      if (spriteId == 8)
        spriteKey = 7;
      SpriteRenderer.addFrameSet(8, spriteKey, ResourceLoader.spriteBoxes[spriteId],
          ResourceLoader.spriteFrames[spriteId], screenX, screenY,
          animFrame, mirror, (byte) 2, layer + depthOffset);
    }
    if (altMode) {
      screenY += 10;
    }

    drawEffect(posX, posY - 40, altMode ? posY + 3000 + depthOffset : posY + 3000);
    drawDecoration(posX - 5, posY - 40, posY + 1000);
    drawBubbleAt(posX, posY, posY + 1000);
    drawLabel();
  }

  /**
   * Nothing is drawn when labelVisible is off or the label is null, "0" or empty. The text is
   * queued twice at depth 3000: a red copy one pixel lower first, then a white copy.
   */
  void drawLabel() {
    if (!labelVisible)
      return;
    if (label == null)
      return;
    if (label.equals("0"))
      return;
    if (label.equals(""))
      return;

    int textWidth = label.length() * GameCanvas.charWidth;
    SpriteRenderer.addText(label,
        posX + frameWidth / 2,
        posY - 40 + 1, (byte) 5, 0xFF0000, 3000);
    SpriteRenderer.addText(label,
        posX + frameWidth / 2,
        posY - 40, (byte) 5, 0xFFFFFF, 3000);
  }

  public void setTaskFlag(int flag) {
    taskFlag = flag;
  }

  /**
   * Flags 4 and 5 use a 24x25 two-frame strip that also bobs by 1 px. Other flags use 18x18 frames
   * centred on frameWidth; width 16 gives offX = -(18 - 16) / 2 = -1. A missing image only prints
   * a console line.
   */
  public void drawTask(int x, int y, int depth) {
    if (taskFlag <= 0)
      return;

    if (SpriteRenderer.getImage(7, taskFlag + 24) != null) {
      switch (taskFlag) {
        case 4:
        case 5:
          int frameIdx = GMIDlet.frameCount % 6 / 3;
          SpriteRenderer.addImageRegion(7, taskFlag + 24, x - 4,
              y + GMIDlet.frameCount % 6 / 3 - 45, 24 * frameIdx, 0, 24, 25,
              (byte) 2, (byte) 0, depth);
          break;
        default:
          frameIdx = 18;
          int col = GMIDlet.frameCount % 6 / 3;
          int offX = -(frameIdx - frameWidth) / 2;
          SpriteRenderer.addImageRegion(7, taskFlag + 24, x + offX, y - 45, col * 18, 0,
              18, 18, (byte) 2, (byte) 0, depth);
          break;
      }
    } else {
      System.out.println((new StringBuffer()).append("Tools.getImage(Tools.D_OTHER, taskFlagID) != null :").append(taskFlag)
          .toString());
    }
  }

  /**
   * -4 fires the waiting callback at once and leaves the running effect; any other value
   * restarts effectFrame at 0.
   */
  public void setEffect(int effectType) {
    if (effectType == -4) {
      fireCallback();
      return;
    }
    effectId = effectType;
    effectFrame = 0;
  }

  /**
   * Effect 14 draws nothing and fires the callback on its first call. Each call moves one entry
   * forward, plus one more when frameCounter % 3 is 0. The altMode check reads the npcs entry at
   * playerIndex, and in that case the effect is drawn 10 px higher at depth + 200.
   */
  public void drawEffect(int x, int y, int depth) {
    if (effectId == -1)
      return;

    if (effectId != 14) {
      if (DatabaseReaders.npcs[playerIndex].altMode)
        SpriteRenderer.addFrameSet(10, 0, ResourceLoader.effectBoxes[0], ResourceLoader.effectFrames[0],
            x - 5, y - 10, effectFrames[effectId][effectFrame],
            (byte) 0, (byte) 2, depth + 200);
      else
        SpriteRenderer.addFrameSet(10, 0, ResourceLoader.effectBoxes[0], ResourceLoader.effectFrames[0],
            x - 5, y, effectFrames[effectId][effectFrame],
            (byte) 0, (byte) 2, depth);
    }

    if (GameCanvas.tickCount % 3 == 0)
      effectFrame++;
    if (effectId == 14)
      fireCallback();

    if (++effectFrame >= effectFrames[effectId].length) {
      effectFrame = 0;
      effectId = -1;
      fireCallback();
    }
  }

  // Starts a timed effect sequence
  void startAnimation(boolean direction) {
    // The sequence lasts 36 calls of updateAnimation. With direction set it spawns effect 47 and
    // calls setNpcActive at step 33; without it, it spawns effect 62 and calls setNpcIdle at step
    // 3. setFacing(0) requests facing up.
    animStep = 0;
    animating = true;
    reverseFlag = direction;
    setFacing(0);
  }

  /**
   * Called from render, so it only advances while the character is active and has a sprite. When
   * it ends it re-enables input and sets ScriptPlayer.timer to 0.
   */
  public void updateAnimation() {
    if (!animating)
      return;

    if (animStep == 0) {
      inputEnabled = false;
      ActionQueue.addSprite(screenX + 10, screenY, reverseFlag ? 47 : 62, 0, 2962);
    }

    if (reverseFlag) {
      if (animStep == 33)
        DatabaseReaders.setNpcActive(playerIndex);
    } else if (animStep == 3)
      DatabaseReaders.setNpcIdle(playerIndex);

    if (++animStep > 35) {
      animating = false;
      inputEnabled = true;
      ScriptPlayer.timer = 0;
    }
  }

  public void setDecoIndex(int index) {
    decoIndex = index;
  }

  /**
   * Type 3 and sprite 13 show nothing; other types index decoFrames. The icon sits 3 or 2 px below
   * y and switches every two frameCounter ticks.
   */
  public void drawDecoration(int x, int y, int depth) {
    if (decoIndex < 0 || decoIndex >= Inventory.taskStates.length)
      return;

    byte[][] decoFrames = {
        { 0, 0, 29, 18 },
        { 29, 0, 29, 18 },
        { 29, 0, 29, 18 }
    };

    byte type = Inventory.taskStates[decoIndex];
    if (type == 3 || spriteId == 13)
      return;

    SpriteRenderer.addImageRect(7, 2, x,
        y + 2 + (GameCanvas.tickCount % 4 / 2 == 0 ? 1 : 0),
        decoFrames[type],
        (byte) 2, (byte) 0, depth);
  }

  /**
   * Cycles four rectangles, two calls each, then wraps. Facing left moves the bubble 15 px right
   * and flips it, with alignment 2 instead of 8.
   */
  public void drawBubbleAt(int x, int y, int depth) {
    Object current = null;
    if (BattleState.verifyChecksumB())
      return;

    if (!showBubble)
      return;

    byte[][] bubbleRects = {
        { 0, 0, 20, 23 },
        { 20, 0, 19, 23 },
        { 39, 0, 23, 23 },
        { 62, 0, 27, 23 }
    };

    int flip = 0;
    int align = 8;

    switch (facing) {
      case 3:
        x += 15;
        flip = 1;
        align = 2;
        break;
    }

    SpriteRenderer.addImageRect(1, 4, x + 1, y - 2,
        bubbleRects[bubbleFrame / 2],
        (byte) align, (byte) flip, depth);
    if (++bubbleFrame / 2 >= bubbleRects.length)
      bubbleFrame = 0;
  }

  public int getAnchorX() {
    return anchorX;
  }

  /**
   * Feet row of the anchor, which matches posY at rest.
   */
  public int getFootY() {
    return anchorY + 1;
  }

  /**
   * Moves only the anchor, never posX/posY. moved tells the walk states whether to step toward it.
   */
  public void tryMove(int dx, int dy) {
    if (canStandAt(anchorX + dx, anchorY + dy)) {
      anchorX += dx;
      anchorY += dy;
      moved = true;
    } else {
      moved = false;
    }
  }

  /**
   * The checks run in order. A map blocker at (x + 8, y - 8), or an active followingPath, returns
   * true at once. In altMode, Camera.canMove alone decides. Otherwise the cell must pass canPlace,
   * overlap no other NPC's frame box, and hit nothing on the map.
   */
  public boolean canStandAt(int x, int y) {
    Camera mapView = DatabaseReaders.mapView;

    if (mapView.hasBlocker(x + 8, y - 8))
      return true;
    if (followingPath)
      return true;

    if (altMode)
      return mapView.canMove(x, y);

    if (!mapView.canPlace(x, y)) {
      return false;
    }
    if (DatabaseReaders.findCollidingNpc(playerIndex, x, y, frameWidth, frameHeight) != -1) {
      return false;
    }
    if (mapView.checkHit(x, y, frameWidth, frameHeight) != -1) {
      return false;
    }
    return true;
  }

  /**
   * Probes only one step. It returns 1 when that cell is standable and Integer.MAX_VALUE when it
   * is not.
   */
  int findFreeStep(int x, int y, int dx, int dy) {
    final int maxTryHorizontal = 1;
    for (int i = 1; i <= maxTryHorizontal; i++) {
      if (canStandAt(x + dx * i, y + dy * i)) {
        return i;
      }
    }
    return Integer.MAX_VALUE;
  }

  /**
   * A steps value of 0 checks nothing and returns true. Any positive count, Integer.MAX_VALUE
   * included, checks only the first step from the anchor.
   */
  boolean canMoveSteps(int dx, int dy, int steps) {
    // Checks at most one step from the anchor
    for (int i = 1; i <= Math.min(steps, 1); i++) {
      if (!canStandAt(anchorX + dx * i, anchorY + dy * i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The cell ahead is kept when it is free or when only another NPC blocks it; otherwise the cells
   * one tile to each side of it are probed. Example for a right move: if the cell above-right is
   * free and the cell below-right is not, d1 is 1 and d2 is Integer.MAX_VALUE, so the result is 0
   * (up) when the cell above the anchor is free. When both sides or neither side is free, the
   * direction passed in is returned.
   */
  byte chooseEscapeDir(byte blockedDir) {
    // Picks a sidestep direction when the cell ahead is blocked by the map
    int dx = blockedDir == 1 ? 1 : blockedDir == 3 ? -1 : 0;
    int dy = blockedDir == 2 ? 1 : blockedDir == 0 ? -1 : 0;
    int nx = anchorX + dx * Camera.tileWidth;
    int ny = anchorY + dy * Camera.tileHeight;

    if (canStandAt(nx, ny) || DatabaseReaders.findCollidingNpc(playerIndex, nx, ny, frameWidth, frameHeight) != -1) {
      return blockedDir;
    }

    byte b1, b2;
    int d1, d2;
    switch (blockedDir) {
      case 1:
      case 3:
        b1 = 0;
        b2 = 2;
        d1 = findFreeStep(nx, ny, 0, -Camera.tileWidth);
        d2 = findFreeStep(nx, ny, 0, Camera.tileWidth);
        if (d1 < d2 && canMoveSteps(0, -Camera.tileWidth, d1))
          return b1;

        if (d1 > d2 && d1 <= 1 && canMoveSteps(0, -Camera.tileWidth, d1) && !canMoveSteps(0, Camera.tileWidth, d2))
          return b1;

        if (d2 < d1 && canMoveSteps(0, Camera.tileWidth, d2))
          return b2;

        if (d1 < d2 && d2 <= 1 && canMoveSteps(0, Camera.tileWidth, d2) && !canMoveSteps(0, -Camera.tileWidth, d1))
          return b2;
        break;
      case 0:
      case 2:
        b1 = 3;
        b2 = 1;
        d1 = findFreeStep(nx, ny, -Camera.tileWidth, 0);
        d2 = findFreeStep(nx, ny, Camera.tileWidth, 0);
        if (d1 < d2 && canMoveSteps(-Camera.tileWidth, 0, d1))
          return b1;

        if (d1 > d2 && d1 <= 1 && canMoveSteps(-Camera.tileWidth, 0, d1) && !canMoveSteps(Camera.tileWidth, 0, d2))
          return b1;

        if (d2 < d1 && canMoveSteps(Camera.tileWidth, 0, d2))
          return b2;

        if (d1 < d2 && d2 <= 1 && canMoveSteps(Camera.tileWidth, 0, d2) && !canMoveSteps(-Camera.tileWidth, 0, d1))
          return b2;
        break;
    }

    return blockedDir;
  }

  /**
   * There is one callback slot, so a second call before the first fires replaces it.
   */
  public void setCallback(ScriptPlayer caller, short callbackType) {
    callback = caller;
    callbackId = callbackType;
  }

  /**
   * The slot is cleared after running, so each setCallback fires at most once and later
   * completions do nothing.
   */
  public void fireCallback() {
    if (callback == null)
      return;
    callback.complete(callbackId);
    callback = null;
  }

  /**
   * coords is a flat x, y list, and an odd trailing value is dropped. followingPath starts the
   * walk and also makes canStandAt accept every cell.
   */
  public void setPath(short[] coords) {
    path = new short[coords.length / 2][2];
    for (int i = 0; i < path.length; i++) {
      path[i][0] = coords[i * 2];
      path[i][1] = coords[(i * 2) + 1];
    }

    pathPos = 0;
    setNextState(-2);
    followingPath = true;
  }

  /**
   * clearDir requests the opposite direction, (moveDir + 2) % 4, so 3 (left) becomes 1 (right).
   * ticks counts tryMove attempts, roughly cells, before countdownTick ends the wait on an anchor
   * and fires the callback.
   */
  public void startWait(boolean clearDir, int ticks) {
    Object current = null;
    if (BattleState.verifyChecksumB())
      return;

    if (clearDir)
      targetDir = (moveDir + 2) % 4;
    waitTicks = ticks;
    setNextState(-2);
    waiting = true;
  }

  /**
   * The default branch of updateMovement fires the callback and clears busy when this motion
   * completes.
   */
  public void waitFor(int animState) {
    busy = true;
    setNextState(animState);
  }

  /**
   * The idle branch of updateMovement counts duration down once per tick, then clears busy and
   * fires the callback.
   */
  public void waitForTicks(int ticks) {
    busy = true;
    duration = ticks;
    setNextState(-1);
  }

  /**
   * Indexes at or past the table length are ignored. The new base takes effect at the next anchor.
   */
  public void setMoveDelay(int delayIndex) {
    if (delayIndex >= moveDelays.length)
      return;
    moveDelayBase = moveDelays[delayIndex];
  }

  /**
   * Sets the reload count of the walk frame timer, not a distance in pixels.
   */
  public void setStepSize(int sizeIndex) {
    if (sizeIndex >= stepSizes.length)
      return;
    moveSpeed = stepSizes[sizeIndex];
  }

  void setSpriteId(int spriteId) {
    this.spriteId = (short) spriteId;
  }

  /**
   * Sets the requested and current directions together, so no turn is pending, and moves the
   * anchor onto the new feet position.
   */
  public void reset(int x, int y, int dir) {
    active = true;
    posX = x;
    posY = y;
    moveDir = dir;
    savedFacing = dir;
    targetDir = dir;
    facing = dir;
    resetAnchor();
  }

  public void setActive(boolean value) {
    active = value;
  }

  /**
   * Compares value with the level of the current party hero. Mode 0 sets
   * DatabaseReaders.tutorialDone when value is smaller; modes 1 and 2 set it when they are equal.
   * Other modes leave it unchanged.
   */
  static void updateFlag(int mode, int value) {
    byte level = DatabaseReaders.heroes[
        DatabaseReaders.partyIndices[DatabaseReaders.heroIndex]].level;

    if (mode == 0) {
      if (value < level)
        DatabaseReaders.tutorialDone = true;
      else
        DatabaseReaders.tutorialDone = false;
    } else if (mode == 1) {
      if (value == level)
        DatabaseReaders.tutorialDone = true;
      else
        DatabaseReaders.tutorialDone = false;
    } else if (mode == 2) {
      if (value == level)
        DatabaseReaders.tutorialDone = true;
      else
        DatabaseReaders.tutorialDone = false;
    }
  }

  /**
   * Switches updateAi to patrol, using the same flat x, y layout as setPath. updateAi starts the
   * walk, not this method. pathPos is kept unless it lies past the new waypoints.
   */
  void setPatrolPath(short[] coords) {
    aiMode = 2;
    path = new short[coords.length / 2][2];
    for (int i = 0; i < path.length; i++) {
      path[i][0] = coords[i * 2];
      path[i][1] = coords[i * 2 + 1];
    }
    if (pathPos >= path.length)
      pathPos = 0;
  }

  /**
   * Only records the request. updateMovement copies it into moveDir and facing when the character
   * next stands on its anchor.
   */
  public void setFacing(int value) {
    if (BattleState.verifyChecksumB())
      return;

    targetDir = value;
    savedFacing = value;
  }

  /**
   * Like setFacing, the request is applied only at the anchor.
   */
  public void setNextState(int value) {
    nextState = (byte) value;
  }

}
