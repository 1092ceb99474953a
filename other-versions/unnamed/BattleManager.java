/*
 * Runs a turn-based battle between the party (side 0, placed on slots 6 to 11) and enemies (side
 * 1, slots 0 to 5). initBattle builds the shared units array. update, called each frame, advances
 * the battleState machine: it schedules which side and unit acts, applies start-of-turn effects
 * and hands each unit to the player menu or to performAction. draw queues all sprites and also
 * drives several states itself (automatic actions, the battle end, rewards and level-ups), while
 * handleKey moves the command menu and target cursor. All state changes should go through
 * setBattleState, which resets the per-state counters and records previousState.
 */
package unnamed;

import java.util.Vector;

public final class BattleManager {

  /**
   * Set by the constructor, so the most recently constructed manager's world is the one used; it
   * is read only for itemKindAt on leaving the battle and for laying out the option menu.
   */
  private static GameWorld gameState;

  // Fixed x/y screen positions
  public static final int[][] fixedPositions = {
    {80, 200}, {120, 200}, {160, 200}
  };

  // Unit placement positions on map
  public static final int[][] positions = {
    {80, 150}, {35, 180}, {80, 200}, {60, 220},
    {80, 240}, {35, 250}, {160, 150}, {205, 180},
    {160, 200}, {170, 210}, {160, 240}, {205, 240}
  };

  // Default speed level
  private static int baseSpeedLevel = 4;
  /**
   * Each row is a repeating turn order whose entries are the side allowed to act next (0 party, 1
   * enemies). Rows run from party-heavy to enemy-heavy, and update picks the row from the speed
   * difference; with equal speeds it picks row 4, {0, 1}, so the sides alternate.
   */
  private static byte[][] turnPatterns = {
    {0, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 1}, {0, 0, 1, 0, 1},
    {0, 1}, {1, 0}, {1, 1, 0, 1, 0}, {1, 1, 0}, {1, 1, 1, 0, 1, 1, 0}, {1, 1, 1, 0}
  };
  /**
   * Row of turnPatterns in use; it is recomputed and clamped to 0..9 each time update starts
   * scheduling a new turn.
   */
  private static int patternIndex = 1;
  /**
   * Position within the current row; advanceTurnPattern wraps it to 0 after the last entry.
   */
  private static int patternStep = 0;

  /**
   * Party units come first, in partyIds order, followed by enemies in dialogChoices order;
   * initBattle relies on this order when it indexes GameWorld.partners.
   */
  public static BattleUnit[] units;

  /**
   * Used as several counters depending on battleState: intro frames in state 0, the highlighted
   * position slot in state 3, defeat delay frames in state 8, and the slide-in step (0 to 3) of
   * the reward and level-up panels.
   */
  private static int selectedSlot = 0;
  /**
   * States handled here: 0 intro, 1 scheduling and resolving actions, 2 command menu, 3 target
   * choice, 4 start-of-turn effects, 5 item list, 7 skill list, 8 battle end, 9 and 10 options, 11
   * rewards, 12 level-ups, 13 leaving the battle.
   */
  public static byte battleState = 0;
  /**
   * Saved by setBattleState; the target screen returns here on cancel and checks it to know
   * whether the action came from the item list (5), in which case the item is consumed.
   */
  private static byte previousState = 0;
  /**
   * -1 while both sides stand, 0 when the party has fallen, 1 when the enemies have fallen, 2
   * after a forced escape; computed every frame in state 1.
   */
  public static byte winResult;
  /**
   * Chooses background image 22 instead of 20 and makes enemies give four times their experience.
   */
  static boolean altBanner = false;
  /**
   * Blocks the instant-kill offer and, when leaving the battle, revives the party instead of
   * taking the defeat path.
   */
  static boolean skillBanned = false;
  private static boolean autoOn = false;
  /**
   * Side whose units may currently act; units whose side differs are paused by advanceTurnPattern.
   */
  private static int activeSide = 0;
  /**
   * Index into units of the acting unit, or -1 when findReadyUnit found nobody ready.
   */
  static byte activeUnitIndex = 0;
  static boolean forceEscape = false;
  /**
   * Gates all turn scheduling in state 1; while false the battle only runs the current actions.
   */
  static boolean autoEnabled = true;

  /**
   * Holds temporary {index in source list, side, position slot} triples while initBattle builds
   * units.
   */
  private Vector teamList = new Vector();
  /**
   * Raised whenever the turn pattern advances; draw slides the turn icon strip for ten frames and
   * then clears it, and update waits for that before opening the next unit's turn.
   */
  private boolean actionPending = false;
  /**
   * Frames elapsed in the icon slide; the strip is drawn offset by -18 + 2 * wobbleTick pixels.
   */
  private byte wobbleTick = 0;
  /**
   * Set once a turn has been scheduled so that the speed-based pattern choice is made only once
   * per turn, not every frame.
   */
  private boolean scanning = false;
  /**
   * Holds an index into units, not a position slot: it is filled from unitIndexAtSlot or
   * randomTargetIn, and chooseTargets reads units[targetSlot].
   */
  private static byte targetSlot;

  private String statusText;
  /**
   * Frame count inside state 4, reset to 0 by setBattleState.
   */
  private static int actionTimer = 0;
  static byte fadeMode = 0;

  /**
   * Path of a rising number: row 0 is the x offset and row 1 the y offset for each of nine frames,
   * so most floating texts live nine frames and rise 35 pixels.
   */
  private byte[][] offsets = {
    {0, 0, 0, 0, 0, 0, 0, 0, 0},
    {0, -12, -18, -26, -30, -32, -35, -35, -35}
  };

  /**
   * Each entry is {value, display type, x, y, frame, layer}; draw advances and removes entries.
   */
  static Vector floatTexts = new Vector();

  // Selected command in the action menu (0 center, 1 left, 2 right, 3 bottom, 4 top)
  private static int commandCursor;
  /**
   * False one frame in eight, making the command highlight blink.
   */
  private boolean blinkOn;
  private int scrollIndex;
  /**
   * Multipliers applied to the experience and gold totals in resolveVictoryRewards.
   */
  byte rewardScale = 1;
  byte goldScale = 1;
  /**
   * Counts frames within states 11 and 12; setBattleState resets it to 0, and handleKey uses it to
   * tell when the rewards have been shown long enough.
   */
  private static int sequenceStep;

  static {
    byte[] stepTable = {80, 72, 64, 57, 51, 45, 40, 36, 32, 28, 25};
    int[][] frameRects = {{46, 0, 96, 126}, {36, 0, 96, 126}, {56, 0, 96, 126}, {0, 0, 0, 0}};
  }

  public BattleManager(GameWorld gameState) {
    // Stored statically so the static helpers and the key handler can reach the world.
    BattleManager.gameState = gameState;
  }

  public static void clearUnits() {
    units = null;
  }

  /**
   * Resetting actionTimer and sequenceStep gives each state a fresh frame count; skipping this
   * method would leave stale counts and make states 4, 11 and 12 skip their first step.
   */
  public static void setBattleState(byte state) {
    actionTimer = 0;
    previousState = battleState;
    battleState = state;
    sequenceStep = 0;
  }

  /**
   * Rebuilds units for a new battle, places every unit, clears its buffs and battle counters, and
   * resets the turn scheduling; GameWorld.partyIds and the enemy lists must already be set.
   */
  public final void initBattle() {
    teamList.removeAllElements();
    
    // Add player party units
    if (GameWorld.partyIds != null) {
      for (int i = 0; i < GameWorld.partyIds.length; i++) {
        // Party slots get +6 so they use positions 6 to 11; for example three heroes receive {3,
        // 1, 5} and stand on slots 9, 7 and 11.
        byte[] posOffset = buildOrder(GameWorld.partyIds.length, 0);
        teamList.addElement(new byte[] {
          (byte)i, 0, (byte)(posOffset[i] + 6) // Player units start at position index 6
        });
      }
    }
    
    // Add enemy units  
    if (GameWorld.dialogChoices != null) {
      for (int j = 0; j < GameWorld.dialogChoices.length; j++) {
        // Enemy slots stay in 0 to 5; two enemies receive {1, 5}.
        byte[] posOffset = buildOrder(GameWorld.dialogChoices.length, 1);
        teamList.addElement(new byte[] {
          (byte)j, 1, posOffset[j] // Enemy units start at position index 0
        });
      }
    }
    
    System.out.println("fTeamV.size()----" + teamList.size());
    units = new BattleUnit[teamList.size()];
    
    for (int i = 0; i < teamList.size(); i++) {
      byte[] teamEntry = (byte[]) teamList.elementAt(i);
      byte index = teamEntry[0];
      byte unitTeam = teamEntry[1];
      byte positionOffset = teamEntry[2];
      
      switch (unitTeam) {
        case 0:
          // Player party member
          units[i] = GameWorld.heroes[GameWorld.partyIds[index]];
          break;
          
        case 1:
          // Enemy unit
          GameWorld.partners[i - GameWorld.partyIds.length].initialize(
            GameWorld.dialogChoices[index],
            GameWorld.dialogLabels[index]
          );
          units[i] = GameWorld.partners[i - GameWorld.partyIds.length];
          break;
      }
      
      BattleUnit unit = units[i];
      // Ten buff rows of two values; the code here reads row 2/3 for attack changes, 4/5 for speed
      // and 6 for poison damage percent.
      unit.buffs = new short[10][2];
      unit.killCount = 0;
      unit.side = unitTeam;
      unit.positionIndex = positionOffset;
      unit.x = positions[positionOffset][0];
      unit.y = positions[positionOffset][1];
      unit.setState((byte)0);
      // Random starting animation frame so units do not animate in step.
      unit.frame = SpriteRenderer.randomInt(8);
      unit.paused = false;
      unit.reset();
    }
    
    autoOn = false;
    GameWorld.loading = true;
    commandCursor = 1;
    selectedSlot = 0;
    forceEscape = false;
    autoEnabled = true;
    patternStep = 0;
    // The first acting side comes from whatever row patternIndex holds from the last battle (1 at
    // start-up), at step 0.
    activeSide = turnPatterns[patternIndex][patternStep];
    clearPausedFlags();
  }

  /**
   * Returns the position slots for a side with unitCount members, filling the centre first; counts
   * outside 1 to 6 give null, so each side may have at most six units.
   */
  private static byte[] buildOrder(int unitCount, int side) {
    byte[] positions = null;
    
    switch (unitCount) {
      case 1:
        positions = new byte[] {3};
        break;
      case 2:
        positions = new byte[] {1, 5};
        break;
      case 3:
        if (side == 1) {
          positions = new byte[] {3, 1, 5};
        } else {
          positions = new byte[] {3, 1, 5};
        }
        break;
      case 4:
        positions = new byte[] {2, 1, 4, 5};
        break;
      case 5:
        positions = new byte[] {3, 2, 1, 4, 5};
        break;
      case 6:
        positions = new byte[] {0, 2, 4, 1, 3, 5};
        break;
    }
    
    return positions;
  }

  /**
   * Returns the side's speed difference in steps of 50: the largest buffs[4][1] minus the largest
   * buffs[5][1]. Both start at 0, so negative values are ignored. Example: 120 and 20 give (120 -
   * 20) / 50 = 2.
   */
  private static int speedGap(int side) {
    short maxSpeed = 0;
    short minSpeed = 0;
    
    for (int i = 0; i < units.length; i++) {
      BattleUnit unit = units[i];
      if (unit.side == side) {
        if (unit.buffs[4][1] > maxSpeed) {
          maxSpeed = unit.buffs[4][1];
        }
        if (unit.buffs[5][1] > minSpeed) {
          minSpeed = unit.buffs[5][1];
        }
      }
    }
    
    System.out.println("speedUp = " + maxSpeed + ", speedLow = " + minSpeed);
    return (maxSpeed - minSpeed) / 50;
  }

  /**
   * Moves to the next pattern entry when nobody can act or when the active side has no ready unit
   * left; otherwise it changes nothing.
   */
  private void advanceTurnPattern() {
    boolean allPaused = true;
    
    for (int i = 0; i < units.length; i++) {
      if (!units[i].paused && units[i].hp > 0) {
        allPaused = false;
        break;
      }
    }
    
    // Every living unit has acted: a new round starts, all pause flags are cleared and each unit's
    // buffs tick once.
    if (allPaused) {
      if (patternStep + 1 >= turnPatterns[patternIndex].length) {
        patternStep = 0;
      } else {
        patternStep++;
      }
      
      activeSide = turnPatterns[patternIndex][patternStep];
      clearPausedFlags();
      actionPending = true;
      
      for (int i = 0; i < units.length; i++) {
        units[i].tickBuffs();
      }
    } else {
      // Only the active side is used up: the next entry decides the side, and the other side is
      // paused so only the new side can be picked. With row {1, 1, 0}, enemies act twice before
      // the party.
      boolean sideExhausted = true;
      
      for (int i = 0; i < units.length; i++) {
        if (units[i].side == activeSide && !units[i].paused && units[i].hp > 0) {
          sideExhausted = false;
          break;
        }
      }
      
      if (sideExhausted) {
        if (patternStep + 1 >= turnPatterns[patternIndex].length) {
          patternStep = 0;
        } else {
          patternStep++;
        }
        
        activeSide = turnPatterns[patternIndex][patternStep];
        
        for (int i = 0; i < units.length; i++) {
          if (units[i].side != activeSide) {
            units[i].paused = true;
          } else {
            units[i].paused = false;
          }
        }
        
        actionPending = true;
      }
    }
  }

  /**
   * Picks the first unit in array order that is on the active side, alive, not paused and not
   * already acting; when none is found the camera returns to the origin and -1 is returned.
   */
  private static byte findReadyUnit() {
    for (int i = 0; i < units.length; i++) {
      if (!units[i].paused && units[i].isAlive() && !units[i].active && units[i].side == activeSide) {
        return (byte)i;
      }
    }
    Camera.moveTo(0, 0);
    return -1;
  }

  /**
   * While any unit's dead flag is set (see markDeadExcept), state 1 returns early every frame and
   * no new turn starts.
   */
  private static boolean anyDead() {
    for (int i = 0; i < units.length; i++) {
      if (units[i].dead) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills actor.targets from the active skill's target type: 0, 1, 4 and 8 hit units[targetSlot]
   * alone; 9 hits every living unit; 3 all living allies; 7 all living opponents; 5 and 6 hit the
   * chosen unit plus random opponents up to 2 or 3. Any other type leaves targets null.
   */
  private static void chooseTargets(BattleUnit actor) {
    actor.targets = null;
    
    switch (actor.activeSkill.targetType) {
      case 0:
      case 1:
      case 4:
      case 8:
        actor.targets = new BattleUnit[1];
        actor.targets[0] = units[targetSlot];
        return;
        
      case 9:
        pickTargetsOfSides(actor, new byte[] {0, 1, 2});
        break;
        
      case 3:
        pickTargetsOfSides(actor, alliedSides(actor.side));
        break;
        
      case 7:
        pickTargetsOfSides(actor, opposingSides(actor.side));
        break;
        
      case 5:
        pickRandomTargets(actor, opposingSides(actor.side), 2);
        break;
        
      case 6:
        pickRandomTargets(actor, opposingSides(actor.side), 3);
        break;
    }
  }

  /**
   * The chosen unit is always first; the other entries are drawn at random among living units of
   * the given sides. A candidate already chosen is thrown away and the same position is drawn
   * again through i--.
   */
  private static void pickRandomTargets(BattleUnit actor, byte[] sides, int count) {
    // The count is capped by the living units, so three requested targets against two living
    // enemies yields two.
    actor.targets = new BattleUnit[Math.min(count, countAlive(sides))];
    actor.targets[0] = units[targetSlot];
    
    byte[] chosen = new byte[actor.targets.length];
    for (int i = 0; i < chosen.length; i++) {
      chosen[i] = -1;
    }
    chosen[0] = targetSlot;
    
    for (int i = 1; i < actor.targets.length; i++) {
      int tryIndex = SpriteRenderer.randomInt(units.length - 1);
      while (!units[tryIndex].isAlive() || !sideMatches(units[tryIndex], sides)) {
        tryIndex = SpriteRenderer.randomInt(units.length - 1);
      }
      
      boolean duplicate = false;
      byte candidate = (byte)tryIndex;
      byte[] existing = chosen;
      int j = 0;
      for (; j < i; j++) {
        if (existing[j] == candidate) {
          duplicate = true;
          break;
        }
      }
      
      if (!duplicate) {
        actor.targets[i] = units[tryIndex];
        chosen[i] = (byte)tryIndex;
      } else {
        i--;
      }
    }
  }

  /**
   * Collects every living unit of the given sides in array order; searchStart resumes the scan
   * just after the last unit found, so no unit is added twice.
   */
  private static void pickTargetsOfSides(BattleUnit actor, byte[] sides) {
    int searchStart = 0;
    actor.targets = new BattleUnit[countAlive(sides)];
    
    for (int j = 0; j < actor.targets.length; j++) {
      boolean found = false;
      
      for (int i = searchStart; i < units.length; i++) {
        for (int k = 0; k < sides.length; k++) {
          if (units[i].side == sides[k] && units[i].isAlive()) {
            actor.targets[j] = units[i];
            found = true;
            break;
          }
        }
        
        if (found) {
          searchStart = i + 1;
          break;
        }
      }
    }
  }

  /**
   * Counts living units whose side appears in sides; a side listed twice would count each unit
   * twice.
   */
  private static byte countAlive(byte[] sides) {
    byte alive = 0;
    
    for (int i = 0; i < units.length; i++) {
      for (int j = 0; j < sides.length; j++) {
        if (units[i].side == sides[j] && units[i].isAlive()) {
          alive++;
        }
      }
    }
    
    return alive;
  }

  /**
   * Side 2 is treated as a party ally: it fights side 1, and side 1 fights both 0 and 2. Unknown
   * sides give null.
   */
  private static byte[] opposingSides(int unitSide) {
    switch (unitSide) {
      case 0:
      case 2:
        return new byte[] {1};
      case 1:
        return new byte[] {0, 2};
      default:
        return null;
    }
  }

  private static byte[] alliedSides(int unitSide) {
    switch (unitSide) {
      case 0:
      case 2:
        return new byte[] {0, 2};
      case 1:
        return new byte[] {1};
      default:
        return null;
    }
  }

  /**
   * True when no living unit of the side remains, including when the side has no units at all.
   */
  private static boolean sideDefeated(byte side) {
    for (int i = 0; i < units.length; i++) {
      if (units[i].side == side && units[i].isAlive()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Chooses an action for a computer-controlled unit, picks a target and starts the action. The
   * default choice cycles through defaultEquipment by killCount; categories 1, 2 and 3 override
   * it.
   */
  private void performAction(BattleUnit actor) {
    byte actionIndex = (byte)(actor.killCount % actor.defaultEquipment.length);
    
    switch (actor.category) {
      case 2:
        // Ten-step cycle: values 0, 1, 3, 4, 6, 7, 8 use entry 0, 2 uses entry 3, and 5 or 9 pick
        // entry 1 or 2 at random; such units need at least four entries.
        byte moveVariant = (byte)(actor.killCount % 10);
        if (moveVariant >= 0 && moveVariant <= 1 || 
            moveVariant >= 3 && moveVariant <= 4 || 
            moveVariant >= 6 && moveVariant <= 8) {
          actionIndex = 0;
        } else if (moveVariant == 5 || moveVariant == 9) {
          actionIndex = (byte)SpriteRenderer.randomRange(1, 2);
        } else if (moveVariant == 2) {
          actionIndex = 3;
        }
        break;
        
      case 3:
        // Six-step cycle: 2 uses entry 2, 5 uses entry 1 and the rest use entry 0, so three
        // entries are needed.
        byte piercingMove = (byte)(actor.killCount % 6);
        if (piercingMove >= 0 && piercingMove <= 1 || piercingMove >= 3 && piercingMove <= 4) {
          actionIndex = 0;
        } else if (piercingMove == 2) {
          actionIndex = 2;
        } else if (piercingMove == 5) {
          actionIndex = 1;
        }
        break;
        
      case 1:
        actionIndex = (byte)SpriteRenderer.randomRange(0, actor.defaultEquipment.length - 1);
        break;
    }
    
    // The target switch below reads actor.activeSkill after this call.
    GameWorld.equipHero(actor, actor.defaultEquipment[actionIndex], true);
    
    byte targetIndex = 0;
    // Types 0 and 9 centre on the actor, 1 and 3 on a random living ally, 4 to 7 on a random
    // living opponent; type 8 keeps index 0.
    switch (actor.activeSkill.targetType) {
      case 0:
      case 9:
        targetIndex = activeUnitIndex;
        break;
        
      case 1:
      case 3:
        targetIndex = randomTargetIn(alliedSides(actor.side));
        break;
        
      case 4:
      case 5:
      case 6:
      case 7:
        targetIndex = randomTargetIn(opposingSides(actor.side));
        break;
    }
    
    targetSlot = targetIndex;
    chooseTargets(actor);
    actor.active = true;
    actor.phase = 0;
    // State 1 runs runActions every frame, which plays out the now active action.
    setBattleState((byte)1);
  }

  /**
   * Keeps drawing random indices until one lands on a living unit of the given sides.
   */
  private static byte randomTargetIn(byte[] sides) {
    byte slot;
    for (slot = (byte)SpriteRenderer.randomInt(units.length - 1);
         !units[slot].isAlive() || !sideMatches(units[slot], sides);
         slot = (byte)SpriteRenderer.randomInt(units.length - 1));
    return slot;
  }

  private static boolean sideMatches(BattleUnit unit, byte[] sides) {
    for (int i = 0; i < sides.length; i++) {
      if (unit.side == sides[i]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs one frame of battle logic: updates every unit, then advances the current battleState.
   */
  public final void update() {
    GameWorld.applyKnockback();
    
    if (units != null) {
      for (int i = 0; i < units.length; i++) {
        units[i].update();
      }
    }
    
    switch (battleState) {
      case 0:
        // The intro lasts ten frames, counted in selectedSlot.
        if (++selectedSlot >= 10) {
          setBattleState((byte)1);
        }
        break;
        
      case 1:
        {
          // Escape is checked first, and enemy defeat before party defeat, so if both sides fall
          // in the same frame the result is a victory.
          if (forceEscape) {
            winResult = 2;
          } else if (sideDefeated((byte)1)) {
            winResult = 1;
          } else if (sideDefeated((byte)0)) {
            winResult = 0;
          } else {
            winResult = -1;
          }
          
          for (int i = 0; i < units.length; i++) {
            // Actions keep running after a result is known so running animations can finish before
            // the battle ends.
            units[i].runActions();
          }
          
          if (winResult != -1) {
            if (anyDead()) {
              return;
            }
            if (winResult == 0) {
              // On defeat, with flag 22 set and the instant-kill option allowed, an offer is shown
              // and the battle stays in state 1 instead of ending.
              if (!skillBanned && Flags.values[22] == 1) {
                GameCanvas.showOffer(5);
                return;
              }
            }
            setBattleState((byte)8);
            return;
          }
          
          if (anyDead()) {
            return;
          }
          
          SceneLoader.updateObjects();
          
          if (autoEnabled) {
            // Nobody was ready: the pattern is advanced and a unit is sought again; the turn opens
            // on a later frame.
            if (activeUnitIndex == -1) {
              actionPending = true;
              scanning = true;
              advanceTurnPattern();
              activeUnitIndex = findReadyUnit();
              return;
            }
            
            // Done once per turn: the enemy speed gap minus the party speed gap shifts the row
            // from baseSpeedLevel. Example: party 0, enemies 2 gives 4 + 2 = 6, row {1, 1, 0, 1,
            // 0}; party 3, enemies 0 gives 1, row {0, 0, 0, 1, 0, 0, 1}.
            if (!scanning) {
              scanning = true;
              int playerSpeed = speedGap(0);
              int level = baseSpeedLevel + (speedGap(1) - playerSpeed);
              patternIndex = Math.max(
                Math.min(turnPatterns.length - 1, level), 0
              );
              System.out.println("speedLev = " + patternIndex);
              advanceTurnPattern();
              activeUnitIndex = findReadyUnit();
            }
            
            // Waits until draw has finished the icon slide, then opens the unit's start-of-turn
            // state and pauses it so it is not picked again for this entry.
            if (!actionPending) {
              scanning = false;
              setBattleState((byte)4);
              commandCursor = 0;
              units[activeUnitIndex].paused = true;
            }
          }
        }
        break;
        
      // Start-of-turn effects. At tick 1, poison damages the unit, a stunned unit gets a message,
      // and otherwise the timer jumps to 16 so the turn proceeds in the same frame; poisoned or
      // stunned units wait until the timer passes 15.
      case 4:
        BattleUnit actor = units[activeUnitIndex];
        
        if (actionTimer == 1) {
          statusText = null;
          
          if (actor.hasBuff(6)) {
            statusText = actor.name + "毒发";
            // Poison removes buffs[6][1] percent of max HP: 10 with 500 max HP deals 50, floored
            // at 0 HP.
            actor.damageDealt = actor.buffs[6][1] * actor.maxHp / 100;
            addFloatText(actor.damageDealt, 0, actor.x, actor.y, actor.y + 3000);
            actor.hp -= actor.damageDealt;
            actor.hp = Math.max(0, actor.hp);
            byte deathState = actor.isAlive() ? (byte)4 : (byte)5;
            actor.setState(deathState);
            actor.resetSlot8();
          } else if (actor.isStunned()) {
            statusText = actor.name + "不能行动";
          } else {
            actionTimer = 16;
          }
        }
        
        drawStatusText(statusText);
        
        if (++actionTimer > 15) {
          // A unit that died from poison or is stunned loses its turn: it runs perform, its
          // turnCount drops by 192000, and scheduling resumes.
          if (!actor.isAlive() || actor.isStunned()) {
            actor.perform();
            actor.turnCount -= 192000;
            setBattleState((byte)1);
            return;
          }
          
          // Party units go to the command menu; enemies and side-2 units choose by themselves.
          switch (actor.side) {
            case 0:
              setBattleState((byte)2);
              break;
            case 1:
            case 2:
              performAction(actor);
              break;
          }
        }
        break;
    }
  }

  /**
   * Queues the battle scene each frame and also drives the states whose progress is tied to
   * drawing: automatic actions in state 2, the battle end, rewards, level-ups and leaving the
   * battle.
   */
  public final void draw() {
    // Mode 0 draws the background image in two halves, the second mirrored; modes 1 and 2 fill
    // with black or white.
    switch (fadeMode) {
      case 0:
        if (altBanner) {
          int imgW = SpriteRenderer.getImage(1, 22).getWidth();
          SpriteRenderer.queueImageSized(1, 22, Camera.x, Camera.y, (byte)0, (byte)0, 0);
          SpriteRenderer.queueImageSized(1, 22, Camera.x + imgW, Camera.y, (byte)0, (byte)1, 0);
        } else {
          int imgW = SpriteRenderer.getImage(1, 20).getWidth();
          SpriteRenderer.queueImageSized(1, 20, Camera.x, Camera.y, (byte)0, (byte)0, 400);
          SpriteRenderer.queueImageSized(1, 20, Camera.x + imgW, Camera.y, (byte)0, (byte)1, 0);
        }
        break;
      case 1:
        GameWorld.drawFrame(0, 500);
        break;
      case 2:
        GameWorld.drawFrame(16777215, 500);
        break;
    }
    
    SpriteRenderer.queueImageSized(7, 42, Camera.x + 19, Camera.y, (byte)0, (byte)0, 700);
    SpriteRenderer.queueImageSized(7, 42, Camera.x + 19 + 101, Camera.y, (byte)0, (byte)1, 700);
    
    SpriteRenderer.queueImageRegion(0, 12, Camera.x + 240 - 82, Camera.y + 38, 70, 0, 8, 8, (byte)2, (byte)0, 701);
    SpriteRenderer.queueImageRegion(0, 12, Camera.x + 240 - 65, Camera.y + 38, 70, 0, 8, 8, (byte)2, (byte)1, 701);
    SpriteRenderer.queueImageRegion(0, 12, Camera.x + 240 - 82, Camera.y + 54, 70, 0, 8, 8, (byte)2, (byte)2, 701);
    SpriteRenderer.queueImageRegion(0, 12, Camera.x + 240 - 65, Camera.y + 54, 70, 0, 8, 8, (byte)2, (byte)3, 701);
    
    // The icon slide lasts ten frames, after which actionPending drops and update may open the
    // next turn.
    if (actionPending) {
      wobbleTick++;
      if (wobbleTick > 9) {
        actionPending = false;
        wobbleTick = 0;
      }
    }
    
    // Draws up to seven upcoming sides from right to left, starting at the current pattern entry
    // and wrapping around the row. The seventh icon is skipped during the slide, which moves the
    // strip from 16 pixels left back to its place.
    for (int i = 0; i < 7; i++) {
      if (actionPending && i == 6) {
        break;
      }
      
      if (patternStep + i == -1) {
        continue;
      }
      
      byte[][] turnIcons = {
        {0, 0, 17, 20}, {57, 0, 13, 20}
      };
      
      int iconX = Camera.x + 240 - 22 * (i + 1) + (actionPending ? -18 + (wobbleTick << 1) : 0) - 48;
      // The entry value (0 or 1) picks the icon frame, so the strip shows which side acts in each
      // coming turn.
      byte iconType = turnPatterns[patternIndex][(patternStep + i) % turnPatterns[patternIndex].length];
      
      SpriteRenderer.queueImageFrame(0, 12, iconX, Camera.y + 42, turnIcons[iconType], (byte)4, (byte)0, 700);
    }
    
    // While auto mode is on, the label shows for three frames out of six.
    if (autoEnabled && autoOn && GameCanvas2.tickCount % 6 < 3) {
      SpriteRenderer.queueShadowText("自动", Camera.x + 120, Camera.y + 50, (byte)5, 0, 16711680, 11000);
    }
    
    // Each floating text uses its frame counter to index the rise path. Types 0, 1 and 6 draw
    // small digits from different number strips capped at 99999, type 0 shifting 10 pixels right
    // for five digits; types 3 to 5 draw 44 by 23 images from rows 0, 23 and 46.
    for (int i = 0; i < floatTexts.size(); i++) {
      int[] textEntry = (int[])floatTexts.elementAt(i);
      int progress = textEntry[4];
      int maxFrames = offsets[0].length;
      int displayX, displayY;
      
      switch (textEntry[1]) {
        case 0:
          textEntry[0] = Math.min(99999, textEntry[0]);
          displayX = textEntry[2] + offsets[0][progress];
          if (textEntry[0] > 9999) {
            displayX += 10;
          }
          displayY = textEntry[3] + offsets[1][progress];
          SpriteRenderer.queueDigits(textEntry[0], 0, 0, displayX, displayY, 11, 1, (byte)5, textEntry[5]);
          break;
          
        case 1:
          textEntry[0] = Math.min(99999, textEntry[0]);
          displayX = textEntry[2] + offsets[0][progress];
          displayY = textEntry[3] + offsets[1][progress];
          SpriteRenderer.queueDigits(textEntry[0], 0, 5, displayX, displayY, 11, 1, (byte)5, textEntry[5]);
          break;
          
        case 2:
          textEntry[0] = Math.min(99999, textEntry[0]);
          int digitCount = SpriteRenderer.digitCount(textEntry[0]);
          // Large numbers live longer: the shake length plus two frames per digit plus five. They
          // are centred on width digits * 24 + digits - 1, so 3 digits span 74 pixels and start 37
          // pixels left of x, plus 10.
          maxFrames = SpriteRenderer.shakeOffsets.length + (digitCount << 1) + 5;
          int digitWidth = digitCount * 24 + digitCount - 1;
          SpriteRenderer.queueNumberDigits(textEntry[0], 0, 1, textEntry[2] - digitWidth / 2 + 10, textEntry[3] - 30, 24, 32, 1, 2, textEntry[5], textEntry[4]);
          break;
          
        case 3:
          SpriteRenderer.queueImageRegion(0, 2, textEntry[2] - 22 + offsets[0][progress], textEntry[3] + offsets[1][progress], 0, 0, 44, 23, (byte)2, (byte)0, textEntry[5]);
          break;
          
        case 4:
          SpriteRenderer.queueImageRegion(0, 2, textEntry[2] - 22 + offsets[0][progress], textEntry[3] + offsets[1][progress], 0, 23, 44, 23, (byte)2, (byte)0, textEntry[5]);
          break;
          
        case 5:
          SpriteRenderer.queueImageRegion(0, 2, textEntry[2] - 22 + offsets[0][progress], textEntry[3] + offsets[1][progress], 0, 46, 44, 23, (byte)2, (byte)0, textEntry[5]);
          break;
          
        case 6:
          textEntry[0] = Math.min(99999, textEntry[0]);
          SpriteRenderer.queueDigits(textEntry[0], 0, 18, textEntry[2] + offsets[0][progress], textEntry[3] + offsets[1][progress], 11, 1, (byte)5, textEntry[5]);
          break;
      }
      
      // Expired entries are removed and i is stepped back so the entry that slides into this index
      // is not skipped.
      if (++textEntry[4] >= maxFrames) {
        floatTexts.removeElementAt(i);
        i--;
      }
    }
    
    if (units != null) {
      for (int i = 0; i < units.length; i++) {
        units[i].draw();
      }
    }
    
    ActionQueue.processQueue();
    ActionQueue.processPending();
    
    switch (battleState) {
      case 0:
        drawStatusText("战斗即将开始！");
        return;
        
      case 2:
        // Player units outside auto mode get the cursor, name and command panel; otherwise the
        // action is chosen here, so auto-mode turns start from draw.
        if (!autoOn && units[activeUnitIndex].side == 0) {
          drawCursor(units[activeUnitIndex].x, units[activeUnitIndex].y);
          drawStatusText(units[activeUnitIndex].name + "行动中");
          drawUnitPanel(units[activeUnitIndex], Camera.x, Camera.y);
        } else {
          performAction(units[activeUnitIndex]);
        }
        break;
        
      case 3:
        drawTargetInfo();
        break;
        
      case 5:
        Effects.listMode = 1;
        Effects.drawItemMenu();
        break;
        
      case 7:
        Effects.drawSkillMenu();
        break;
        
      case 8:
        endBattle();
        break;
        
      case 9:
        Effects.drawOptionMenu();
        break;
        
      case 10:
        Effects.drawOptionMenu();
        Effects.drawOptionDetail();
        break;
        
      case 11:
        drawStatusText("战斗胜利！");
        resolveVictoryRewards();
        break;
        
      case 12:
        drawStatusText("战斗胜利！");
        
        // At step 0, the first living or fallen party unit whose energy reaches its interval and
        // whose rank is below 99 spends that energy and rises one level. Later frames slide in a
        // banner; with no level-up the battle moves to state 13.
        if (sequenceStep == 0) {
          levelUpName = null;
          levelUpLevel = 0;
          
          for (int unitIdx = 0; unitIdx < units.length; unitIdx++) {
            if (units[unitIdx].side == 0 && units[unitIdx].energy >= units[unitIdx].interval) {
              if (units[unitIdx].rank < 99) {
                units[unitIdx].energy -= units[unitIdx].interval;
                units[unitIdx].setLevel((int)++units[unitIdx].rank);
                levelUpLevel = units[unitIdx].rank;
                levelUpName = units[unitIdx].name;
                break;
              }
            }
          }
        } else {
          if (levelUpName != null) {
            String unitName = levelUpName;
            int level = levelUpLevel;
            short banner_y = (short)((Camera.height - 30) / 2);
            // Slide positions for the banner, from half the screen width to 0, indexed by
            // selectedSlot clamped to 3.
            int[] positions = {Camera.width / 2, Camera.width / 4, Camera.width / 8, 0};
            SpriteRenderer.queueImageSized(7, 42, Camera.x + 33 + positions[Math.min(selectedSlot, 3)], Camera.y + banner_y, (byte)0, (byte)0, 3000);
            SpriteRenderer.queueImageSized(7, 42, Camera.x + 33 + 87 + positions[Math.min(selectedSlot, 3)], Camera.y + banner_y, (byte)0, (byte)3, 3000);
            SpriteRenderer.queueText(unitName + "升到 " + level + " 级", Camera.x + positions[Math.min(selectedSlot, 3)] + Camera.width / 2, Camera.y + banner_y + 13, (byte)4, 16777215, 3000);
            selectedSlot++;
            if (selectedSlot >= positions.length) {
              selectedSlot = positions.length - 1;
            }
            // The level-up banner keeps the current step
            break;
          } else {
            setBattleState((byte)13);
          }
        }
        sequenceStep++;
        break;
        
      case 13:
        // Waits for the canvas to report idle before leaving. A banned battle revives the party,
        // and a defeat unloads battle graphics and switches to screen 8; other results and the
        // banned case end with itemKindAt(9).
        if (GameCanvas2.tickIdle()) {
          if (skillBanned) {
            GameWorld.reviveHeroes(GameWorld.partyIds);
          } else if (winResult == 0) {
            SpriteRenderer.clearGroup(9);
            SpriteRenderer.clearGroup(0);
            SpriteRenderer.clearGroup(4);
            SpriteRenderer.clearGroup(3);
            SpriteRenderer.loadGroup(10);
            SpriteRenderer.loadImagesScattered(9, new String[] {"100"});
            GameWorld.view.reload();
            SpriteRenderer.loadImagesScattered(8, SceneLoader.scriptStrings);
            ConfigData.loadStrings(SceneLoader.scriptStrings);
            GameCanvas2.changeScreen((byte)8);
            break;
          }
          gameState.itemKindAt((byte)9);
        }
        break;
    }
  }

  /**
   * A value of 0 adds nothing, so a zero damage or heal shows no number.
   */
  public static void addFloatText(int value, int displayType, int x, int y, int layer) {
    if (value == 0) {
      return;
    }
    floatTexts.addElement(new int[] {value, displayType, x, y, 0, layer});
  }

  private static void clearPausedFlags() {
    for (int i = 0; i < units.length; i++) {
      units[i].paused = false;
    }
  }

  /**
   * Null text draws nothing, which state 4 relies on when no start-of-turn effect applies.
   */
  private static void drawStatusText(String text) {
    if (text == null) {
      return;
    }
    SpriteRenderer.queueShadowText(text, Camera.x + 120, Camera.y + 2, (byte)3, 0, 14931361, 11000);
  }

  private static void drawSelectionMarker(int x, int y, boolean mirrored) {
    // Bounces the marker 0, 1, 2, 1 pixels over four ticks; its layer grows with y so lower
    // markers draw on top.
    byte[] bounceOffsets = {0, 1, 2, 1};
    int bounce = bounceOffsets[GameCanvas2.tickCount % bounceOffsets.length];
    SpriteRenderer.queueImageSized(0, 8, x - 12 + bounce, y + 6, (byte)2, (byte)(mirrored ? 1 : 0), y + 3000);
  }

  private static void drawCursor(int worldX, int worldY) {
    // Cycles three 26-pixel-high frames, each shown for two ticks.
    byte[] animFrames = {0, 0, 1, 1, 2, 2};
    int animFrame = animFrames[GameCanvas2.tickCount % animFrames.length];
    SpriteRenderer.queueImageRegion(0, 9, worldX - 24, worldY + 13, 0, animFrame * 26, 48, 26, (byte)2, (byte)0, 1000);
  }

  /**
   * Draws the command panel centred on the camera: background, command icons, the highlight for
   * commandCursor on screen 19 only, and the acting unit's stats.
   */
  private void drawUnitPanel(BattleUnit unit, int cameraX, int cameraY) {
    blinkOn = GMIDlet.frameCounter % 8 != 0;
    
    // Command icon offsets around the panel center
    int[][] handOffsets = {
      {-12, -11}, {-64, -13}, {40, -10}, {-14, 35}
    };
    
    // Command icon frames from image 59
    int[][] handFrames = {
      {0, 0, 32, 32}, {32, 0, 32, 32}, {64, 0, 32, 32}, {96, 0, 32, 32}
    };
    
    // Highlight frames from image 60
    int[][] selectFrames = {
      {0, 0, 39, 38}, {39, 0, 39, 38}, {78, 0, 39, 38}, {117, 0, 39, 38}
    };
    
    int[][] hpBarFrames = {
      {0, 0, 51, 50}, {51, 0, 41, 39}
    };
    
    // Top highlight frames from image 58
    int[][] warningFrames = {
      {0, 0, 63, 51}, {63, 0, 63, 51}, {126, 0, 63, 51}
    };
    
    int[][] warningOffsets = {
      {-4, 0}, {-1, 0}, {0, 0}
    };
    
    int panelX = cameraX + 120;
    int panelY = cameraY + 160;
    
    // Draw panel background
    SpriteRenderer.queueImageSized(9, 57, panelX - 68, panelY - 60, (byte)0, (byte)0, 11000);
    SpriteRenderer.queueImageSized(9, 57, panelX - 68 + 72, panelY - 60, (byte)0, (byte)1, 11000);
    
    // Draw command icons
    for (int i = 0; i < 4; i++) {
      SpriteRenderer.queueImageFrameInts(9, 59, panelX + handOffsets[i][0], panelY + handOffsets[i][1], handFrames[i], (byte)0, (byte)0, 11000);
    }
    
    for (int i = 0; i < handFrames.length; i++) {
      SpriteRenderer.queueImageFrameInts(9, 59, panelX + handOffsets[i][0], panelY + handOffsets[i][1], handFrames[i], (byte)0, (byte)0, 11000);
    }
    
    // Blinking highlight of the selected command on screen 19
    if (GameCanvas2.screenId == 19 && blinkOn) {
      // The top command uses three frames from image 58, changing every two ticks; the other
      // commands use fixed frames from image 60.
      if (commandCursor == 4) {
        SpriteRenderer.queueImageFrameInts(9, 58, panelX - 29, panelY - 70, warningFrames[GameCanvas2.tickCount % 6 / 2], (byte)0, (byte)0, 11000);
      } else if (commandCursor == 3) {
        SpriteRenderer.queueImageFrameInts(9, 60, panelX - 14, panelY + 33, selectFrames[3], (byte)0, (byte)0, 11000);
      } else if (commandCursor == 2) {
        SpriteRenderer.queueImageFrameInts(9, 60, panelX + 35, panelY - 14, selectFrames[2], (byte)0, (byte)0, 11000);
      } else if (commandCursor == 1) {
        SpriteRenderer.queueImageFrameInts(9, 60, panelX - 70, panelY - 16, selectFrames[1], (byte)0, (byte)0, 11000);
      } else if (commandCursor == 0) {
        SpriteRenderer.queueImageFrameInts(9, 60, panelX - 17, panelY - 15, selectFrames[0], (byte)0, (byte)0, 11000);
      }
    }
    
    // Draw HP, MP, and ANGER bars
    drawUnitStats(unit, cameraX, cameraY + 320, 11000);
  }

  /**
   * Party units get a portrait plus HP, MP and anger bars; other units get a single HP bar. Each
   * bar is value * 54 / maximum pixels wide, so 150 of 300 HP fills 27 pixels; maxHp, maxMp and
   * maxAnger must not be 0.
   */
  private static void drawUnitStats(BattleUnit unit, int x, int y, int layer) {
    int barX = x + 100;
    
    if (unit.side == 0) {
      // Player unit - draw full stats
      SpriteRenderer.queueImageSized(9, 53, x, y, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 81, 29, 267, 21 * unit.skillId, 0, 21, 43, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 2, barX + 2, y - 45, 38, 0, 50, 17, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 65, barX + 6, y - 47, unit.skillId * 45, 0, 44, 13, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 6, barX - 12, y - 42, 0, 0, 13, 26, (byte)0, (byte)0, 11000);
      
      // HP
      SpriteRenderer.queueImageRegion(9, 6, barX - 12, y - 16, 0, 39, 13, 13, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX + 6, y - 34, 0, 6, 57, 4, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX + 7, y - 33, 0, 0, unit.hp * 54 / unit.maxHp, 2, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 11, barX + 30, y - 34, 61, 0, 4, 7, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueDigits(unit.hp, 9, 11, barX + 27, y - 34, 10, 0, (byte)8, 11000);
      SpriteRenderer.queueDigits(unit.maxHp, 9, 10, barX + 60, y - 34, 10, 0, (byte)8, 11000);
      
      // MP
      SpriteRenderer.queueImageRegion(9, 51, barX + 6, y - 21, 0, 6, 57, 4, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX + 7, y - 20, 0, 2, unit.mp * 54 / unit.maxMp, 2, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 11, barX + 30, y - 21, 60, 0, 6, 7, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueDigits(unit.mp, 9, 11, barX + 27, y - 21, 10, 0, (byte)8, 11000);
      SpriteRenderer.queueDigits(unit.maxMp, 9, 10, barX + 60, y - 21, 10, 0, (byte)8, 11000);
      
      // ANGER
      SpriteRenderer.queueImageRegion(9, 51, barX + 6, y - 8, 0, 6, 57, 4, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX + 7, y - 7, 0, 4, unit.anger * 54 / unit.maxAnger, 2, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 11, barX + 30, y - 8, 60, 0, 6, 7, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueDigits(unit.anger, 9, 11, barX + 27, y - 8, 10, 0, (byte)8, 11000);
      SpriteRenderer.queueDigits(unit.maxAnger, 9, 10, barX + 60, y - 8, 10, 0, (byte)8, 11000);
    } else {
      // Enemy unit - draw simplified stats
      SpriteRenderer.queueImageSized(9, 54, x, y, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 6, barX - 17, y - 3, 0, 0, 13, 13, (byte)2, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX, y - 8, 0, 6, 57, 4, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueImageRegion(9, 51, barX + 1, y - 7, 0, 0, unit.hp * 54 / unit.maxHp, 2, (byte)0, (byte)0, 11000);
      SpriteRenderer.queueDigits(unit.hp, 9, 11, barX + 55, y - 8, 10, 0, (byte)8, 11000);
    }
    
    // Status icons sit 40 pixels higher for party units and bob one pixel every two frames.
    int bounce = 0;
    if (unit.side == 0) {
      bounce = -40;
    }
    unit.drawStatusIcons(x + 90, y - 35 + bounce + GMIDlet.frameCounter % 4 / 2, 11300);
  }

  /**
   * Shows what the pending skill will hit. Self-targeted skills mark the actor; single-target
   * skills mark the slot under selectedSlot and show its unit; area skills mark every living unit
   * of the covered sides.
   */
  private void drawTargetInfo() {
    drawCursor(units[activeUnitIndex].x, units[activeUnitIndex].y);
    byte targetType = units[activeUnitIndex].activeSkill.targetType;
    byte[] targetSides;
    
    switch (targetType) {
      case 0:
        drawStatusText(units[activeUnitIndex].name);
        drawSelectionMarker(positions[units[activeUnitIndex].positionIndex][0] - 30, positions[units[activeUnitIndex].positionIndex][1] - 30, true);
        return;
        
      case 1:
      case 4:
      case 5:
      case 6:
      case 8:
        // Slots below 6 are enemy positions, so their marker sits 30 pixels right; party slots get
        // a mirrored marker 30 pixels left.
        drawStatusText(units[unitIndexAtSlot(selectedSlot)].name + " (" + units[unitIndexAtSlot(selectedSlot)].rank + "级)");
        drawSelectionMarker(positions[selectedSlot][0] + (selectedSlot < 6 ? 30 : -30), positions[selectedSlot][1] - 30, selectedSlot >= 6);
        
        // A unit with 0 MP gets a reduced panel showing only its name and HP.
        if (units[unitIndexAtSlot(selectedSlot)].mp != 0) {
          drawUnitStats(units[unitIndexAtSlot(selectedSlot)], Camera.x, Camera.y + 320, 11000);
        } else {
          int panelY = Camera.y + 320;
          int panelX = Camera.x + 45;
          int deadUnitIdx = unitIndexAtSlot(selectedSlot);
          BattleUnit deadUnit = units[deadUnitIdx];
          SpriteRenderer.queueText(deadUnit.name, panelX + 15, panelY - 30, (byte)2, 16777215, 11000);
          SpriteRenderer.queueImageRegion(9, 51, panelX + 6, panelY - 20, 0, 6, 57, 4, (byte)0, (byte)0, 11000);
          SpriteRenderer.queueImageRegion(9, 51, panelX + 7, panelY - 19, 0, 0, deadUnit.hp * 54 / deadUnit.maxHp, 2, (byte)0, (byte)0, 11000);
          SpriteRenderer.queueImageRegion(9, 11, panelX + 30, panelY - 20, 61, 0, 4, 7, (byte)2, (byte)0, 11000);
          SpriteRenderer.queueDigits(deadUnit.hp, 9, 11, panelX + 27, panelY - 20, 10, 0, (byte)8, 11000);
          SpriteRenderer.queueDigits(deadUnit.maxHp, 9, 10, panelX + 56, panelY - 20, 10, 0, (byte)8, 11000);
        }
        return;
        
      case 9:
        targetSides = new byte[] {0, 2, 1};
        drawStatusText("全部");
        break;
        
      case 3:
        targetSides = new byte[] {0, 2};
        drawStatusText("我方全体");
        break;
        
      case 7:
        targetSides = new byte[] {1};
        drawStatusText("敌方全体");
        break;
        
      default:
        return;
    }
    
    // Highlight all targeted units
    for (int i = 0; i < units.length; i++) {
      if (units[i].isAlive() && sideMatches(units[i], targetSides)) {
        byte posIdx = units[i].positionIndex;
        drawSelectionMarker(positions[posIdx][0] + (posIdx < 6 ? 30 : -30), positions[posIdx][1] - 30, posIdx >= 6);
      }
    }
  }

  /**
   * Runs every frame in state 8 from draw. Buffs and stolen counts are cleared; a defeat waits ten
   * frames before leaving, a victory goes to the reward screen, an escape leaves at once.
   */
  private static void endBattle() {
    for (int i = 0; i < units.length; i++) {
      units[i].buffs = new short[10][2];
      units[i].stolenCount = 0;
    }
    
    if (winResult == 0) {
      drawStatusText("战斗失败！");
      if (++selectedSlot >= 10) {
        selectedSlot = 0;
        setBattleState((byte)13);
      }
    } else if (winResult == 1) {
      drawStatusText("战斗胜利！");
      setBattleState((byte)11);
    } else {
      drawStatusText("逃跑成功！");
      selectedSlot = 0;
      setBattleState((byte)13);
    }
    
    if (activeUnitIndex != 0) {
      activeUnitIndex = 0;
    }
    floatTexts.removeAllElements();
  }

  private int goldGain;
  private int expGain;
  /**
   * Rewards as {kind, id, count} rows, where kind 0 is an item and 1 is equipment; built at step 0
   * and drawn on later frames.
   */
  private int[][] rewardList;
  /**
   * Null after a level-up check means no unit leveled, which ends state 12.
   */
  private String levelUpName;
  private int levelUpLevel;

  /**
   * At step 0 it totals gold and experience, applies bestiary bonuses and random drops, and grants
   * everything; later frames only draw the panel. handleKey moves on once sequenceStep reaches 3.
   */
  private void resolveVictoryRewards() {
    if (sequenceStep == 0) {
      short totalGold = 0;
      int totalExp = 0;
      
      for (int i = 0; i < units.length; i++) {
        if (units[i].isEnemy()) {
          totalGold += units[i].cost;
        }
      }
      
      goldGain = totalGold * goldScale;
      
      for (int i = 0; i < units.length; i++) {
        if (altBanner) {
          if (units[i].isEnemy()) {
            // With altBanner each enemy gives four times its energy.
            totalExp += units[i].energy << 2;
          }
        } else if (units[i].isEnemy()) {
          totalExp += units[i].energy;
        }
      }
      
      expGain = totalExp * rewardScale;
      // Index partyIds.length is the first enemy in the order initBattle builds, so this rank sets
      // the equipment tier.
      byte partyLeaderRank = units[GameWorld.partyIds.length].rank;
      Vector itemVector = new Vector();
      
      for (int i = 0; i < units.length; i++) {
        // Each bestiary entry matching an enemy type pays out once: it adds posX gold, posY
        // experience and its item pairs, then flags is set to 1. Each unit matches at most one
        // entry.
        for (int j = 0; j < GameWorld.manualEntries.length; j++) {
          ManualEntry manual = GameWorld.manualEntries[j];
          if (units[i].type == manual.id && manual.flags != 1) {
            goldGain += manual.posX;
            expGain += manual.posY;
            
            for (int k = 0; k < manual.requiredIds.length; k++) {
              itemVector.addElement(new int[] {
                0, manual.requiredIds[k], manual.optionalIds[k]
              });
            }
            
            GameWorld.manualEntries[j].flags = 1;
            break;
          }
        }
      }
      
      // Gold is added after manual bonuses, so manual posX is included in GameWorld.gold.
      GameWorld.gold += goldGain;
      
      // Random drops only happen when no bestiary items were gained: a 10 percent equipment roll,
      // a 10 percent roll for one of eight items, and an item needed for a spawn.
      if (itemVector.size() < 1) {
        int[] equipReward = pickEnemyReward(10, partyLeaderRank);
        if (equipReward != null) {
          itemVector.addElement(equipReward);
        }
        
        int[] rareItems = {0, 1, 3, 4, 6, 8, 9, 10};
        int[] itemReward = null;
        if (SpriteRenderer.randomRange(0, 99) < 10) {
          byte itemId = (byte)SpriteRenderer.randomRange(0, rareItems.length - 1);
          itemReward = new int[] {0, rareItems[itemId], 1};
        }
        if (itemReward != null) {
          itemVector.addElement(itemReward);
        }
        
        int[] spawnReward = pickSpawnReward();
        if (spawnReward != null) {
          itemVector.addElement(spawnReward);
        }
      }
      
      rewardList = new int[itemVector.size()][];
      itemVector.copyInto(rewardList);
      
      for (int i = 0; i < rewardList.length; i++) {
        GameWorld.addItemChecked(rewardList[i][0], rewardList[i][1], rewardList[i][2], false);
      }
      
      // Experience goes only to party units with HP left and rank below 99; level-ups are applied
      // later in state 12.
      for (int i = 0; i < units.length; i++) {
        if (units[i].side == 0 && units[i].hp > 0 && units[i].rank < 99) {
          units[i].energy += expGain;
        }
      }
    } else {
      drawRewards(expGain, goldGain);
    }
    
    sequenceStep++;
  }

  /**
   * With a 10 percent chance, picks random equipment whose slot value equals the rank rounded down
   * to a multiple of 5 (rank 17 gives 15), excluding star -1 and quality 17. Returns null when the
   * roll fails or nothing qualifies.
   */
  private static int[] pickEnemyReward(int difficulty, int partyLeaderRank) {
    int minRank = partyLeaderRank / 5 * 5;
    Vector eligibleEquipment = new Vector();
    
    if (SpriteRenderer.randomRange(0, 99) < 10) {
      for (int requiredRank = 0; requiredRank < GameWorld.equipments.length; requiredRank++) {
        EquipStats equipment = GameWorld.equipments[requiredRank];
        if (equipment.slot == minRank && equipment.star != -1 && equipment.quality != 17) {
          eligibleEquipment.addElement(requiredRank + "");
        }
      }
      
      if (eligibleEquipment.size() < 1) {
        return null;
      }
      
      int[] equipIds = new int[eligibleEquipment.size()];
      for (int i = 0; i < eligibleEquipment.size(); i++) {
        equipIds[i] = Integer.parseInt((String)eligibleEquipment.elementAt(i));
      }
      
      byte equipId = (byte)SpriteRenderer.randomRange(0, equipIds.length - 1);
      return new int[] {1, equipIds[equipId], 1};
    }
    
    return null;
  }

  /**
   * Looks at spawns with state 1 and kind 1. Those already satisfied by the inventory move to
   * state 2; the first whose monster type fought in this battle gives one of its item.
   */
  private static int[] pickSpawnReward() {
    Vector eligibleSpawns = new Vector();
    
    for (int i = 0; i < GameWorld.spawns.length; i++) {
      Spawn spawn = GameWorld.spawns[i];
      if (spawn.state == 1 && spawn.kind == 1) {
        eligibleSpawns.addElement(spawn);
      }
    }
    
    Spawn[] spawns = new Spawn[eligibleSpawns.size()];
    eligibleSpawns.copyInto(spawns);
    
    for (int k = 0; k < spawns.length; k++) {
      Spawn spawn = spawns[k];
      short inventoryAmount = GameWorld.countItemsById(0, spawn.itemId);
      
      if (inventoryAmount >= spawn.targetCount) {
        spawn.state = 2;
        continue;
      }
      
      for (int i = 0; i < units.length; i++) {
        if (spawn.monsterType == units[i].type) {
          return new int[] {0, spawn.itemId, 1};
        }
      }
    }
    
    return null;
  }

  /**
   * Draws the reward panel, sliding in from the right over four frames through selectedSlot. The
   * height grows with the lines: two party members, font height 12 and one reward give 29 + 5 * 16
   * + 1 * 14 = 123 pixels.
   */
  private void drawRewards(int expReward, int goldReward) {
    int priorPartyCount = GameWorld.partyIds.length + 3;
    int panelHeight = 29 + priorPartyCount * (GameCanvas2.fontHeight + 4) + rewardList.length * (GameCanvas2.fontHeight + 2);
    short panelWidth = 142;
    short panelX = (short)((Camera.width - panelWidth) / 2);
    short panelY = (short)((Camera.height - panelHeight) / 2);
    int[] slotOffsets = {(Camera.width - panelX) / 2, (Camera.width - panelX) / 4, (Camera.width - panelX) / 8, 0};
    
    // The background is tiled in 96-pixel rows; for 123 pixels one full row is drawn, then a
    // 27-pixel remainder.
    int segments = panelHeight / 96 + 1;
    for (int i = 0; i < segments; i++) {
      if (i == panelHeight / 96) {
        SpriteRenderer.queueImageRegion(9, 18, Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)], Camera.y + panelY + i * 96 - 2, 1, 2, panelWidth, panelHeight % 96, (byte)0, (byte)0, 3000);
      } else {
        SpriteRenderer.queueImageRegion(9, 18, Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)], Camera.y + panelY + i * 96, 1, 1, panelWidth, 96, (byte)0, (byte)0, 3000);
      }
    }
    
    Effects.drawPanelBorder(Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)], Camera.y + panelY, panelWidth, panelHeight - 2, 3000);
    
    String[] lines = new String[priorPartyCount];
    lines[0] = "经验获得：";
    for (int i = 0; i < GameWorld.partyIds.length; i++) {
      BattleUnit hero = GameWorld.heroes[GameWorld.partyIds[i]];
      lines[i + 1] = hero.name + "：" + expReward;
    }
    
    lines[priorPartyCount - 2] = "战斗奖励：";
    lines[priorPartyCount - 1] = "金钱" + goldReward;
    
    for (int i = 0; i < lines.length; i++) {
      // The two heading lines get a dark bar and a distinct colour; the gold line uses its own
      // colour.
      if (i == 0 || i == priorPartyCount - 2) {
        SpriteRenderer.queueRectShape(Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)] + 1, Camera.y + panelY + 20 + (GameCanvas2.fontHeight + 4) * i - 2, panelWidth - 2, 22, true, (byte)0, 0, 3000);
      }
      
      int textColor = 16777215;
      if (i == 0 || i == priorPartyCount - 2) {
        textColor = 5963520;
      } else if (i == priorPartyCount - 1) {
        textColor = 16762368;
      }
      
      SpriteRenderer.queueText(lines[i], Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)] + 15 + 2, Camera.y + panelY + 20 + (GameCanvas2.fontHeight + 4) * i - 2, (byte)0, textColor, 3000);
    }
    
    for (int i = 0; i < rewardList.length; i++) {
      int rewardStartY = priorPartyCount * (GameCanvas2.fontHeight + 4) + 22;
      BaseStats item = null;
      
      switch (rewardList[i][0]) {
        case 0:
          item = GameWorld.items[rewardList[i][1]];
          break;
        case 1:
          item = GameWorld.equipments[rewardList[i][1]];
          break;
      }
      
      Effects.drawItemIcon(Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)] + 15 + 2, Camera.y + panelY + rewardStartY + i * 18 + 2, 3000, item.iconId);
      SpriteRenderer.queueText(item.name + "x" + rewardList[i][2], Camera.x + panelX + slotOffsets[Math.min(selectedSlot, 3)] + 36, Camera.y + panelY + rewardStartY + i * 18, (byte)0, 16777215, 3000);
    }
    
    selectedSlot++;
    if (selectedSlot >= slotOffsets.length) {
      selectedSlot = slotOffsets.length - 1;
    }
  }

  /**
   * Only single-target types move the cursor; direction 0 tries the previous slot and 2 the next.
   * Types 1 and 8 set useEnemySide, which in selectSlot accepts side-0 units and limits the search
   * to slots 6 and up, where the party stands.
   */
  private void moveCursor(byte targetType, int direction) {
    switch (targetType) {
      case 1:
      case 4:
      case 5:
      case 6:
      case 8:
        boolean useEnemySide = targetType == 1 || targetType == 8;
        // Type 8 looks for fallen units instead of living ones.
        int requiredDeadState = targetType == 8 ? 1 : 0;
        
        switch (direction) {
          case 0:
            selectSlot(direction, useEnemySide, selectedSlot - 1, requiredDeadState);
            return;
            
          case 2:
            selectSlot(direction, useEnemySide, selectedSlot + 1, requiredDeadState);
            break;
        }
        break;
    }
  }

  /**
   * An empty slot, a dead unit or a search for fallen units triggers a scan in the move direction,
   * keeping the old slot if the scan finds nothing; otherwise the slot is taken if its side fits
   * the flag.
   */
  private void selectSlot(int direction, boolean useEnemySide, int slot, int requiredDeadState) {
    byte unitIdx = unitIndexAtSlot(slot);
    
    if (unitIdx == -1 || requiredDeadState == 1 || !units[unitIndexAtSlot(slot)].isAlive()) {
      byte nextValid = findSelectableSlot(useEnemySide, slot, requiredDeadState, direction);
      if (nextValid != -1) {
        selectedSlot = nextValid;
      }
      return;
    }
    
    if (units[unitIdx].side == 0 && useEnemySide || units[unitIdx].side == 1 && !useEnemySide) {
      selectedSlot = slot;
    }
  }

  /**
   * Scans position slots in the move direction for a unit in the required state. Direction 0 goes
   * down from currentSlot to 6 (party) or 0; direction 2 goes up to 12 or 6. Moving up from party
   * slot 9 checks 8, 7, 6.
   */
  private byte findSelectableSlot(boolean useEnemySide, int currentSlot, int requiredDeadState, int direction) {
    int startIdx = 0;
    int endIdx = 0;
    byte result = -1;
    
    // While Effects reports a lock, slot 0 is returned without scanning.
    if (Effects.isLocked()) {
      return 0;
    }
    
    switch (direction) {
      case 0:
        startIdx = currentSlot + 1 - 1;
        endIdx = useEnemySide ? 6 : 0;
        
        for (int i = startIdx; i >= endIdx; i--) {
          if (slotMatches(i, requiredDeadState)) {
            return (byte)i;
          }
        }
        break;
        
      case 2:
        startIdx = currentSlot;
        endIdx = useEnemySide ? positions.length : 6;
        
        for (int i = startIdx; i < endIdx; i++) {
          if (slotMatches(i, requiredDeadState)) {
            return (byte)i;
          }
        }
        break;
    }
    
    return result;
  }

  private static boolean slotMatches(int slot, int requiredDeadState) {
    if (unitIndexAtSlot(slot) != -1) {
      byte unitIdx = unitIndexAtSlot(slot);
      switch (requiredDeadState) {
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
   * Maps a position slot to the index of the unit standing there, or -1 for an empty or
   * out-of-range slot.
   */
  private static byte unitIndexAtSlot(int slot) {
    if (slot < 0 || slot >= positions.length) {
      return -1;
    }
    
    for (int i = 0; i < units.length; i++) {
      if (units[i].positionIndex == slot) {
        return (byte)i;
      }
    }
    
    return -1;
  }
  
  /**
   * Gives the slot where the target cursor starts: the actor's own slot for types 0, 1, 3 and 9,
   * the first living enemy for 4 to 7, and the first fallen non-enemy for 8. It returns -1 when
   * type 8 finds none, which callers report as not needed.
   */
  private int skillTargetSlot(Skill skill) {
    switch (skill.targetType) {
      case 0:
      case 1:
      case 3:
      case 9:
        return slotOfUnit(activeUnitIndex);
        
      case 4:
      case 5:
      case 6:
      case 7:
        for (int i = 0; i < units.length; i++) {
          if (units[i].isAlive() && units[i].side == 1) {
            return slotOfUnit(i);
          }
        }
        return 0;
        
      case 8:
        for (int i = 0; i < units.length; i++) {
          if (units[i].side != 1 && !units[i].isAlive()) {
            return units[i].positionIndex;
          }
        }
        return -1;
        
      default:
        return 0;
    }
  }
  
  private static byte slotOfUnit(int unitIndex) {
    if (unitIndex < 0 || unitIndex >= units.length) {
      return -1;
    }
    return units[unitIndex].positionIndex;
  }

  /**
   * Handles one key press for the current battle state. Each direction accepts a negative key code
   * or a digit key: -1 or 50 up, -2 or 56 down, -3 or 52 left, -4 or 54 right, and -5, -21 or 53
   * to confirm.
   */
  public final void handleKey(int keyCode) {
    if (Effects.isBusy()) {
      return;
    }
    
    // Key 48 clears auto mode in every state; in state 2 the toggle below then turns it on.
    if (keyCode == 48) {
      autoOn = false;
    }
    
    l1:
    switch (battleState) {
      case 2:
        if (autoOn) {
          return;
        }
        
        switch (keyCode) {
          case -22:
            break;
            
          case -21:
          case -5:
          case 53:
            // Confirm runs the highlighted command: 0 attacks with the first default entry and
            // opens target choice, 1 opens skills, 2 battle items, 3 options when flag 15 is set,
            // 4 the instant-kill offer when flag 22 is set.
            switch (commandCursor) {
              case 0:
                GameWorld.equipHero(units[activeUnitIndex], units[activeUnitIndex].defaultEquipment[0], true);
                setBattleState((byte)3);
                selectedSlot = skillTargetSlot(units[activeUnitIndex].activeSkill);
                return;
                
              case 1:
                Effects.openList(null, GameWorld.collectSkillIds(units[activeUnitIndex]), true);
                Effects.prepareSkillList();
                Effects.cursor = 0;
                setBattleState((byte)7);
                return;
                
              case 2:
                Effects.openList(GameWorld.inventory, GameWorld.encodeItem(0, Equipment.battleKinds), true);
                Effects.selected = 0;
                Effects.cursor = 0;
                Effects.resetScroll();
                setBattleState((byte)5);
                return;
                
              case 3:
                if (Flags.values[15] != 1) {
                  GameCanvas2.setDialogLines(new String[] { "此功能尚未开启" });
                  return;
                }
                
                Effects.openOptions(0, new short[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, 200);
                Effects.selected = 0;
                Effects.resetScroll();
                Effects.cursor = 0;
                setBattleState((byte)9);
                gameState.layoutMenuSlots(Camera.x + 32, Camera.y + 32, 176, 40);
                return;
                
              case 4:
                if (Flags.values[22] == 1) {
                  if (!skillBanned) {
                    GameCanvas.showOffer(6);
                    return;
                  }
                  GameCanvas2.setDialogLines(new String[] { "此场战斗不能用秒杀" });
                  return;
                }
                GameCanvas2.setDialogLines(new String[] { "此功能尚未开放" });
            }
            break l1;
            
          case -4:
          case 54:
            // Cursor layout is centre 0, left 1, right 2, bottom 3, top 4. Right from centre,
            // bottom or top goes to 2; right from left breaks to the reset below and returns to
            // centre; right while on 2 returns unchanged. The other directions follow the same
            // rule.
            if (commandCursor == 4) {
              commandCursor = 2;
            } else if (commandCursor == 3) {
              commandCursor = 2;
            } else if (commandCursor == 0) {
              commandCursor = 2;
            } else if (commandCursor == 1) {
              break;
            } else {
              return;
            }
            break l1;
            
          case -3:
          case 52:
            if (commandCursor == 4) {
              commandCursor = 1;
            } else if (commandCursor == 3) {
              commandCursor = 1;
            } else if (commandCursor == 0) {
              commandCursor = 1;
            } else if (commandCursor == 2) {
              break;
            } else {
              return;
            }
            break l1;
            
          case -2:
          case 56:
            if (commandCursor == 4) {
              break;
            }
            if (commandCursor == 1) {
              commandCursor = 3;
            } else if (commandCursor == 2) {
              commandCursor = 3;
            } else if (commandCursor == 0) {
              commandCursor = 3;
            } else {
              return;
            }
            break l1;
            
          case -1:
          case 50:
            if (commandCursor == 0) {
              commandCursor = 4;
            } else if (commandCursor == 1) {
              commandCursor = 4;
            } else if (commandCursor == 2) {
              commandCursor = 4;
            } else if (commandCursor == 3) {
              break;
            } else {
              return;
            }
            break l1;
            
          case 48:
            autoOn = !autoOn;
            break l1;
            
          default:
            return;
        }
        // Reached by the opposite-direction breaks, returning the cursor to the centre command.
        commandCursor = 0;
        break;
        
      case 3:
        switch (keyCode) {
          case -22:
          case -11:
            // Cancel returns to the menu that opened the target screen.
            setBattleState(previousState);
            break;
            
          case -21:
          case -5:
          case 53:
            switch (previousState) {
              case 2:
              case 5:
              case 7:
                // Converts the highlighted slot into a unit index for chooseTargets.
                targetSlot = unitIndexAtSlot(selectedSlot);
                boolean canExecute = true;
                Skill skill = units[activeUnitIndex].activeSkill;
                
                // Usage 0 and 1 are rejected in battle; restoring skills of effect kind 3 or 4
                // need an injured target, kind 5 a target missing MP, and area versions need one
                // such party unit.
                if (skill.usage == 1 || skill.usage == 0) {
                  GameCanvas2.setDialogLines(new String[] { "无法在战斗中使用！" });
                  canExecute = false;
                } else if (skill.healAmount != 0 || skill.healFlat != 0 || skill.mpRestore != 0 || skill.mpRestoreFlat != 0) {
                  switch (skill.effectKind) {
                    case 3:
                    case 4:
                      if (skill.targetType == 3) {
                        canExecute = false;
                        for (int i = 0; i < units.length; i++) {
                          if (units[i].side == 0 && units[i].isAlive() && units[i].hp < units[i].maxHp) {
                            canExecute = true;
                            break;
                          }
                        }
                        if (!canExecute) {
                          GameCanvas2.setDialogLines(new String[] { "无需使用！" });
                        }
                      } else {
                        canExecute = units[targetSlot].hp != units[targetSlot].maxHp;
                        if (!canExecute) {
                          GameCanvas2.setDialogLines(new String[] { "无需使用！" });
                        }
                      }
                      break;
                      
                    case 5:
                      if (skill.targetType == 3) {
                        canExecute = false;
                        for (int i = 0; i < units.length; i++) {
                          if (units[i].side == 0 && units[i].isAlive() && units[i].mp < units[i].maxMp) {
                            canExecute = true;
                            break;
                          }
                        }
                        if (!canExecute) {
                          GameCanvas2.setDialogLines(new String[] { "无需使用！" });
                        }
                      } else {
                        canExecute = units[targetSlot].mp < units[targetSlot].maxMp;
                        if (!canExecute) {
                          GameCanvas2.setDialogLines(new String[] { units[targetSlot].name + "无需使用！" });
                        }
                      }
                      break;
                  }
                }
                
                // On success the item (when coming from the item list) and the skill cost are used
                // up, targets are fixed and state 1 starts the action.
                if (canExecute) {
                  if (previousState == 5) {
                    GameWorld.removeItemAt(Effects.visibleIds[Effects.selected], 1);
                  }
                  GameWorld.consumeRecovery(units[activeUnitIndex]);
                  chooseTargets(units[activeUnitIndex]);
                  setBattleState((byte)1);
                  units[activeUnitIndex].active = true;
                  units[activeUnitIndex].phase = 0;
                  scrollIndex = units.length - GameWorld.partyIds.length + 1;
                } else {
                  GameCanvas2.setDialogLines(new String[] { "目标不符合" });
                }
                Effects.cursor = 0;
                return;
                
              default:
                return;
            }
            
          case -4:
          case 54:
            // Left and right pass directions 1 and 3, which moveCursor does not handle; down and
            // up move to the next or previous slot.
            moveCursor(units[activeUnitIndex].activeSkill.targetType, 1);
            break;
            
          case -3:
          case 52:
            moveCursor(units[activeUnitIndex].activeSkill.targetType, 3);
            break;
            
          case -2:
          case 56:
            moveCursor(units[activeUnitIndex].activeSkill.targetType, 2);
            scrollIndex = scrollIndex < units.length ? scrollIndex + 1 : scrollIndex;
            break;
            
          case -1:
          case 50:
            moveCursor(units[activeUnitIndex].activeSkill.targetType, 0);
            scrollIndex = scrollIndex > units.length - GameWorld.partyIds.length + 1 ? scrollIndex - 1 : scrollIndex;
            break;
            
          default:
            return;
        }
        break;
        
      case 5:
        switch (keyCode) {
          case -22:
          case -11:
            setBattleState((byte)2);
            return;
            
          case -21:
          case -5:
            if (Effects.visibleIds.length > 0) {
              // The cursor is copied into selected before the bounds check so the later item
              // removal knows which entry to use.
              if ((Effects.selected = Effects.cursor) >= Effects.visibleIds.length) {
                return;
              }
              short[] itemData = (short[])Effects.entries.elementAt(Effects.visibleIds[Effects.selected]);
              Equipment item = GameWorld.items[GameWorld.itemIndex(itemData[1])];
              
              if (item.useType == 0 || item.useType == 1) {
                GameCanvas2.setDialogLines(new String[] { "无法使用！" });
                return;
              }
              
              short itemId = itemData[1];
              // Entry 48 is loaded as the acting skill and then overwritten field by field with
              // the item's effect, target type and amounts.
              GameWorld.equipHero(units[activeUnitIndex], new short[] {48}, true);
              units[activeUnitIndex].activeSkill.effectId = GameWorld.items[itemId].effectId;
              units[activeUnitIndex].activeSkill.name = ((BaseStats)GameWorld.items[itemId]).name;
              units[activeUnitIndex].activeSkill.targetType = GameWorld.items[itemId].targetType;
              
              boolean hasDamage = false;
              boolean hasHeal = false;
              if (GameWorld.items[itemId].hpPercent > 0 || GameWorld.items[itemId].hpFlat > 0) {
                hasDamage = true;
              }
              if (GameWorld.items[itemId].mpPercent > 0 || GameWorld.items[itemId].mpFlat > 0) {
                hasHeal = true;
              }
              
              // The effect kind is 6 for items restoring both HP and MP, 5 for MP only, 4 for HP
              // only, and 7 for buff items.
              if (hasDamage && hasHeal) {
                units[activeUnitIndex].activeSkill.effectKind = 6;
              } else if (hasHeal) {
                units[activeUnitIndex].activeSkill.effectKind = 5;
              } else if (hasDamage) {
                units[activeUnitIndex].activeSkill.effectKind = 4;
              } else if (GameWorld.items[itemId].buffValue > 0) {
                units[activeUnitIndex].activeSkill.effectKind = 7;
              }
              
              units[activeUnitIndex].activeSkill.effectId = GameWorld.items[itemId].effectId;
              units[activeUnitIndex].activeSkill.healAmount = (short)GameWorld.items[itemId].hpPercent;
              units[activeUnitIndex].activeSkill.healFlat = GameWorld.items[itemId].hpFlat;
              units[activeUnitIndex].activeSkill.mpRestore = (short)GameWorld.items[itemId].mpPercent;
              units[activeUnitIndex].activeSkill.mpRestoreFlat = GameWorld.items[itemId].mpFlat;
              units[activeUnitIndex].activeSkill.buffValue = (short)GameWorld.items[itemId].buffValue;
              units[activeUnitIndex].activeSkill.duration = GameWorld.items[itemId].duration;
              units[activeUnitIndex].activeSkill.equipBonus = 0;
              units[activeUnitIndex].activeSkill.extraHits = 0;
              units[activeUnitIndex].activeSkill.delay = 0;
              
              selectedSlot = skillTargetSlot(units[activeUnitIndex].activeSkill);
              if (selectedSlot != -1) {
                setBattleState((byte)3);
              } else {
                GameCanvas2.setDialogLines(new String[] { "无需使用该物品" });
              }
            }
            break;
            
          default:
            Effects.handleItemKey(keyCode);
            return;
        }
        break;
        
      case 7:
        switch (keyCode) {
          case -22:
          case -11:
            setBattleState((byte)2);
            return;
            
          case -21:
          case -5:
            if (Effects.visibleIds.length <= 0) {
              return;
            }
            
            // The skill is first loaded without committing so needsRecovery can check its cost: -1
            // means it can be paid, 0, 1 and 2 name the resource that is short (energy, anger or
            // HP).
            GameWorld.equipHero(units[activeUnitIndex], new short[] {(short)units[activeUnitIndex].activeEffects[Effects.cursor].id}, false);
            byte recoveryResult = GameWorld.needsRecovery(units[activeUnitIndex]);
            
            if (recoveryResult == -1) {
              GameWorld.equipHero(units[activeUnitIndex], new short[] {(short)units[activeUnitIndex].activeEffects[Effects.cursor].id}, true);
              
              if ((selectedSlot = skillTargetSlot(units[activeUnitIndex].activeSkill)) != -1) {
                setBattleState((byte)3);
              } else {
                GameCanvas2.setDialogLines(new String[] { "无需使用该技能" });
              }
            } else if (recoveryResult == 0) {
              GameCanvas2.setDialogLines(new String[] { "精不够" });
            } else if (recoveryResult == 1) {
              GameCanvas2.setDialogLines(new String[] { "怒不够" });
            } else if (recoveryResult == 2) {
              GameCanvas2.setDialogLines(new String[] { "血不够" });
            }
            return;
            
          default:
            Effects.handleSkillKey(units[activeUnitIndex], keyCode);
            return;
        }
        
      case 8:
        return;
        
      case 9:
        switch (keyCode) {
          case -22:
            Effects.cursor = 0;
            setBattleState((byte)2);
            return;
            
          case -21:
          case -5:
          case 53:
            // A cursor past the visible options is ignored.
            if (Effects.cursor > Effects.visibleIds.length - 1) {
              return;
            }
            Effects.selected = Effects.cursor;
            Effects.selectOption(Effects.visibleIds[Effects.selected], true);
            return;
            
          default:
            Effects.handleOptionKey(keyCode);
            return;
        }
        
      case 10:
        Effects.handleDetailKey(keyCode);
        break;
        
      case 11:
        // Rewards are computed on the first frame of state 11; the player can continue once three
        // frames have passed.
        if (sequenceStep >= 3) {
          sequenceStep = 0;
          setBattleState((byte)12);
          return;
        }
        break;
        
      case 12:
        // Once the level-up banner has slid in, resetting both counters makes state 12 run its
        // level-up check again.
        if (selectedSlot >= 3) {
          sequenceStep = 0;
          selectedSlot = 0;
          return;
        }
        break;
    }
  }

  /**
   * Percentage of the source's max HP plus the flat amount.
   */
  public static int healAmount(BattleUnit source, Skill skill) {
    return SpriteRenderer.percentOf(source.maxHp, skill.healAmount) + skill.healFlat;
  }

  /**
   * Zero when the target is not targeted. Kind 0 skills take a percentage of a random base roll
   * plus a flat amount and ignore defence. Others scale the roll by percent and attack buffs,
   * subtract target.speed, add the flat amount, double on a critical and apply an equipment bonus,
   * never below 1. Example: roll 200, 150 percent gives 300, buff 120 gives 360, minus 40 plus 10
   * gives 330, critical 660, bonus 25 gives 825.
   */
  public static int calcDamage(BattleUnit attacker, BattleUnit target, Skill skill) {
    if (!target.targeted) {
      return 0;
    }
    
    int rawDamage = SpriteRenderer.randomRange(attacker.attack, attacker.defense);
    int defense = target.speed;
    short attackBonus = (short)(100 + attacker.buffs[2][1] - attacker.buffs[3][1]);
    
    switch (skill.effectKind) {
      case 0:
        return SpriteRenderer.percentOf(rawDamage, skill.healAmount) + skill.healFlat;
        
      default:
        int baseDamage = rawDamage * skill.healAmount / 100;
        int adjustedDamage = baseDamage * attackBonus / 100;
        int finalDamage = adjustedDamage - defense + skill.healFlat;
        int critMultiplier = attacker.critical ? 2 : 1;
        
        finalDamage *= critMultiplier;
        
        if (skill.equipBonus > 0) {
          int equipSlot = GameWorld.findEquipped(attacker, EquipStats.bonusEquipId);
          if (equipSlot != -1) {
            EquipStats relevantEquip = GameWorld.equipments[EquipStats.bonusEquipId];
            int bonus = ConfigData.bonusTable[relevantEquip.tableBase + relevantEquip.tableOffset].value;
            finalDamage = finalDamage * (100 + bonus) / 100;
          }
        }
        
        return Math.max(finalDamage, 1);
    }
  }

  /**
   * Marks every unit except preserve; while the flags stay set state 1 starts no new turn, until
   * clearDead runs.
   */
  public static void markDeadExcept(BattleUnit preserve) {
    for (int i = 0; i < units.length; i++) {
      units[i].dead = true;
    }
    preserve.dead = false;
  }

  public static void clearDead() {
    for (int i = 0; i < units.length; i++) {
      units[i].dead = false;
    }
  }

  /**
   * Starts an action from outside: loads the given entry as the attacker's skill, stores
   * targetSlot as a unit index and fixes the targets.
   */
  public static void setupAction(int attackerIdx, int targetSlot, int equipmentId) {
    GameWorld.equipHero(units[attackerIdx], new short[] {(short)equipmentId}, true);
    BattleManager.targetSlot = (byte)targetSlot;
    chooseTargets(units[attackerIdx]);
    units[attackerIdx].active = true;
    units[attackerIdx].phase = 0;
  }

  /**
   * Commits entry 36 for the acting unit the same way a confirmed target does, without the
   * validation checks; chooseTargets uses the targetSlot already stored.
   */
  final void finishTurn() {
    GameWorld.equipHero(units[activeUnitIndex], new short[] {36}, true);
    selectedSlot = skillTargetSlot(units[activeUnitIndex].activeSkill);
    
    if (previousState == 5) {
      GameWorld.removeItemAt(Effects.visibleIds[Effects.selected], 1);
    }
    
    GameWorld.consumeRecovery(units[activeUnitIndex]);
    chooseTargets(units[activeUnitIndex]);
    setBattleState((byte)1);
    units[activeUnitIndex].active = true;
    units[activeUnitIndex].phase = 0;
    scrollIndex = units.length - GameWorld.partyIds.length + 1;
  }
}
