/*
 * Keeps the map-mode game state, mostly in static fields, and runs it. The bag is a Vector of
 * packed item stacks that the find, grant and remove helpers search and edit. The read and load
 * methods parse the binary item, equipment, talent, fighter and skill tables into static arrays
 * that later code indexes directly, so loadStage 1 to 3 must run before any level is entered.
 * enterLevel loads sprite packs, the scene package and NPCs in a fixed order. updateFrame and
 * paintScene then advance and draw, once per frame, the NPCs, roaming bombs, two tile puzzles,
 * flashes, shakes, auras and a paged text dialog. Many fields here are counters or flags that
 * other code sets and these per-frame passes read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so every instance shares it; the constructor stores the newest
 * object in instance, and the static methods reach instance-only parts such as bombs through that
 * reference.
 */
public final class DatabaseReaders {
   GameCanvas messenger;
   static BattleScreen menu;
   public static DatabaseReaders instance;
   static RefineData[] talentDefs;
   /**
    * Visibility switches for the paintScene layers: 0 map, 1 NPCs, 2 bombs, 3 effects, 4 map
    * events. Index 2 also gates updateBombs in updateFrame, and enterLevel turns all ten entries
    * on.
    */
   static boolean[] layerVisible = new boolean[10];
   static SubTaskReader[] subTasks;
   static ManualEntry[] manualEntries;
   /**
    * Each element is a short[3] stack. [0] is an availability flag (1 when created, 0 while a
    * quality-17 equipment piece from it is worn), [1] is the kind and index packed by packItem,
    * and [2] is the count.
    */
   static Vector bagItems;
   static ItemCategory[] consumableDefs;
   static Equipment[] equipDefs;
   static Grade[] gemDefs;
   static Grade[] pillDefs;
   static boolean heroSafe;
   /**
    * Scratch list shared by every find helper. Each helper clears it first and copies it into a
    * new array, so nothing in it is meaningful between calls.
    */
   static Vector tempIndexList;
   static boolean boardActive;
   final int boardSlotCount;
   int goalIndex;
   int boardRound;
   /**
    * Eight rows of [NPC index, state] for the level 12 board. State 1 means the hero has already
    * stepped off that piece; state 0 means not yet.
    */
   int[][] boardMoves;
   /**
    * NPC indices of the eight stop markers; refreshBoardPieces shows the first boardRound of them.
    */
   int[] boardStops;
   int boardX;
   int boardY;
   final int brickCount;
   /**
    * 41 rows of [NPC index, state] for the level 67 brick puzzle. State 1 means the hero has
    * crossed the brick and it is breaking or already hidden.
    */
   int[][] brickGrid;
   boolean brickPuzzleDone;
   static boolean puzzleFinished;
   /**
    * The two sprite-93 NPCs of level 67. They are held closed (state 6, flagB cleared) from
    * initBrickPuzzle until checkBricksDone reopens them.
    */
   int[] brickExitIds;
   static UnitData[] skills;
   static Character[] npcs;
   public static Camera mapView;
   /**
    * Index into npcs of the player character. enterLevel resets it to 0, and most hero lookups in
    * this class go through it.
    */
   public static byte heroIndex;
   static byte levelId;
   public static boolean battleDone;
   public static int gold;
   public static short potential;
   public static boolean tutorialDone;
   public static Unit[] heroes;
   public static Unit[] enemyUnits;
   public static short[] partyIndices;
   public static byte[][] levelNpcIds;
   public static byte[][] enemyTargets;
   public static String[] enemyNames;
   public static byte cursorMode;
   static boolean levelLoading;
   static boolean waitingInput;
   /**
    * Progress marker written between the steps of loadStage; the last value shows how far loading
    * got.
    */
   static int loadStep;
   static int swingDir;
   int swingOffset;
   /**
    * flashFrame drives the growing grid of mode 1 and flashFrameAlt the shrinking grid of mode 2;
    * flashMode 0 turns drawFlashGrid off.
    */
   static int flashFrame;
   static int flashFrameAlt;
   static byte flashMode;
   /**
    * Records which step of paintScene was reached last.
    */
   static int paintPhase;
   static byte[][] presetTable;
   static boolean skillTutorial;
   static boolean equipTutorial;
   static boolean loadedGame;
   public static int cameraX;
   public static int cameraY;
   /**
    * When true, updateFrame stops steering the camera to the hero, so a fixed point such as the
    * one set in checkBrickHit stays in view.
    */
   static boolean followCamera;
   boolean npcRetired;
   /**
    * Hero placement queued for applyNpcPosition. A value of -1 in a coordinate or in the facing
    * means nothing is queued.
    */
   static short pendingX;
   static short pendingY;
   static short pendingFacing;
   static boolean pendingFlag;
   static String[] scriptIds;
   /**
    * Fighter sprite tags to preload. collectStrings only ever appends unseen entries, so the pool
    * accumulates across calls.
    */
   static Vector stringPool;
   /**
    * Set by startScript so that the next enterLevel loads the scene package for levelId;
    * enterLevel clears it again.
    */
   static boolean scriptPending;
   static byte statusHpBonus;
   static byte statusMpBonus;
   static byte statusRageBonus;
   static short statusX;
   static short statusY;
   static boolean statusFlagA;
   static boolean statusFlagB;
   static boolean statusFlagC;
   static boolean statusFlagD;
   static int statusColor;
   /**
    * Ticks left for the screen effect. updateFlashFx counts positive values down, keeps running
    * while the value is negative, and does nothing at 0.
    */
   static int flashCount;
   static int flashType;
   static boolean[] effectFlags;
   static boolean fastMode;
   static int spareCounter;
   /**
    * shakeTimer counts frames of vertical shake (a negative value shakes until reset); shakeActive
    * is a second switch for the same shake with no timer.
    */
   static int shakeTimer;
   static int shakeAmount;
   static boolean shakeActive;
   static byte pendingMusic;
   /**
    * Progress marker written through enterLevel and drawHudOverlay; it records the step reached
    * last.
    */
   static int loadPhase;
   /**
    * Parallel queues: addPendingMessage fills them, and loadEnemyList drains them when a battle is
    * not built from the map grid.
    */
   private static Vector pendingMsgKinds;
   private static Vector pendingMsgTexts;
   static int battleMode;
   /**
    * Holds the effect list during a battle. enterBattle copies ActionQueue.queue into it, and
    * resumeFromBattle copies it back into the live list.
    */
   static Vector savedBag;
   static boolean battleIsBoss;
   static boolean battleIsNormal;
   /**
    * Null when loadBombs was skipped or found no data for the stage; updateBombs and drawBombs
    * then do nothing.
    */
   short[][] bombs;
   static boolean bombsPaused;
   static boolean bombsHidden;
   static byte idleCode;
   static boolean timerBusy;
   /**
    * Kind stored by scheduleAction and read back through kindOfScene by the scheduled task.
    */
   private byte pendingKind;
   static Timer timer;
   static boolean auraOn;
   static boolean auraActive;
   static boolean auraFlashing;
   /**
    * Sixteen-entry colour tables indexed by auraStep. drawWeaponAura uses auraAlphaOff while
    * auraActive is set and auraAlphaOn otherwise.
    */
   static int[] auraAlphaOn;
   static int[] auraAlphaOff;
   static int auraStep;
   static int year;
   static int auraPeriod;
   static boolean skillAuraOn;
   static int skillAuraStep;
   static int[] skillAuraColors;
   /**
    * Four overlay quarters. A nonzero statusAuraOn entry fades its quarter in, and zero fades it
    * out; statusAuraAlpha holds the current level, 0 to statusAuraMax.
    */
   static short[] statusAuraOn;
   static int[] statusAuraDx;
   static int[] statusAuraDy;
   static byte[] statusAuraAlpha;
   static int statusAuraMax;
   static boolean coolOn;
   /**
    * Cool-down counters: hitDelayLeft is -1 when idle and otherwise counts down by 2 toward 0,
    * while hitDelayWhole counts up toward 70.
    */
   static int hitDelayLeft;
   static int hitDelayWhole;
   /**
    * Frame delay to force each painted frame; -1 means no override.
    */
   static short presetFrame;
   /**
    * One-shot callback that dismissScene runs when a swing or flash finishes.
    */
   static ScriptPlayer pendingCallback;
   static short pendingCode;
   short[][] spriteGrid;
   /**
    * Dialog lines; dialogIndex selects the one shown while dialogActive is true.
    */
   static String[] textLines;
   static boolean dialogActive;
   static int dialogIndex;
   int textScroll;
   int textPos;
   int textTickDiv;
   int textCols;
   int textRows;
   int textCharW;
   int textLineH;
   boolean textPageTurn;
   int textBufSize;
   /**
    * Page-sized character buffer (textCols times textRows); drawTextDialog resets it to spaces.
    */
   char[] textBuffer;
   static boolean textAdvance;
   static String[][] levelMenuText;
   static byte pendingStep;
   static int pendingLevelIndex;

   // Packs an item kind into the upper bits and its index into the lower 10 bits.
   public static short packItem(int kind, int index) {
      // Example: kind 2 and index 5 give 2048 | 5 = 2053. The index must stay below 1024, or it
      // spills into the kind bits.
      return (short)(kind << 10 | index);
   }

   /**
    * Inverse of packItem for the kind: shifting 2053 right by 10 drops the index bits and gives 2.
    */
   public static byte kindOf(int packed) {
      return (byte)(packed >> 10);
   }

   /**
    * Keeps the low 10 bits, so 2053 gives index 5.
    */
   public static short indexOf(int packed) {
      return (short)(packed & 1023);
   }

   /**
    * Sums the counts over every stack of this kind and index, because grantItem can split one item
    * over several stacks. Returns 0 when no stack matches.
    */
   static short countItemKind(int kind, int index) {
      short total = 0;

      for(int i = 0; i < bagItems.size(); ++i) {
         short[] stack = (short[])bagItems.elementAt(i);
         byte stackKind = kindOf(stack[1]);
         short stackIndex = indexOf(stack[1]);
         if (stackKind == kind && stackIndex == index) {
            total += stack[2];
         }
      }

      return total;
   }

   /**
    * Adds the kind, index and count held in the given stack to the bag, as new or merged stacks;
    * the array passed in is not inserted. Returns false, after the message from canFitItem, when
    * the amount does not fit.
    */
   static boolean tryUseItem(short[] stack, boolean notify) {
      byte kind = kindOf(stack[1]);
      short index = indexOf(stack[1]);
      short count = stack[2];
      if (canFitItem(kind, index, count)) {
         grantItem(kind, index, count, notify);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Same as tryUseItem but takes separate values. Both check capacity first, so grantItem always
    * finds room for the full amount.
    */
   static boolean tryGrantItem(int kind, int index, int count, boolean notify) {
      if (canFitItem(kind, index, count)) {
         grantItem(kind, index, count, notify);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Room starts as the free bag slots (999 minus used) times the maximum stack size; free space
    * in matching stacks is added only if that is not enough. Example: 997 stacks used, maxStack
    * 20, count 50 gives 2 * 20 = 40. A matching stack holding 12 adds 8, for 48, which is still
    * short, so the message shows and the result is false.
    */
   static boolean canFitItem(int kind, int index, int count) {
      short maxStack = itemByKind(kind, index).maxValue;
      int size = bagItems.size();
      int room = (999 - size) * maxStack;
      if (room >= count) {
         return true;
      } else {
         // The running room is tested after each stack, so the scan ends as soon as enough room
         // has been found.
         for(int i = 0; i < size; ++i) {
            short[] stack = (short[])bagItems.elementAt(i);
            byte stackKind = kindOf(stack[1]);
            short stackIndex = indexOf(stack[1]);
            if (stackKind == kind && stackIndex == index) {
               room += maxStack - stack[2];
            }

            if (room >= count) {
               return true;
            }
         }

         GameCanvas.queueDialog(new String[]{"空间不足！"});
         return false;
      }
   }

   /**
    * Tops up matching stacks front to back, then appends new stacks of at most maxStack each,
    * within the same 999 slots canFitItem assumes. Example: 150 items, maxStack 99 and one
    * matching stack at 80. That stack gets 19, then new stacks of 99 and 32 are added; the message
    * and TaskReader report 150 from total, since count has been used up.
    */
   static void grantItem(int kind, int index, int count, boolean notify) {
      int total = count;
      short maxStack = itemByKind(kind, index).maxValue;

      for(int i = 0; i < 999; ++i) {
         int added;
         if (i < bagItems.size()) {
            short[] stack = (short[])bagItems.elementAt(i);
            byte stackKind = kindOf(stack[1]);
            short stackIndex = indexOf(stack[1]);
            if (stackKind == kind && stackIndex == index) {
               added = Math.min(count, maxStack - stack[2]);
               stack[2] += added;
               count -= added;
            }
         } else {
            added = Math.min(count, maxStack);
            bagItems.addElement(newItemStack(kind, index, added));
            count -= added;
         }

         // Finishing is detected only here, so the notification and task progress happen once,
         // after the whole amount is placed.
         if (count == 0) {
            if (notify) {
               GameCanvas.queueDialog(new String[]{"获得" + itemByKind(kind, index).name + "x" + total});
            }

            Inventory.updateTaskProgress(kind, index, total);
            break;
         }
      }

   }

   /**
    * Every kind takes the default branch, giving a stack with flag 1, the packed id and the count.
    */
   public static short[] newItemStack(int kind, int index, int count) {
      switch(kind) {
      default:
         return new short[]{1, packItem(kind, index), (short)count};
      }
   }

   /**
    * Walks the bag from the back and acts only on the first matching stack found there. It returns
    * false if that stack holds fewer than count; otherwise it removes the stack on an exact match
    * or reduces it. Also returns false when no stack matches.
    */
   public static boolean removeItems(int kind, int index, int count) {
      for(int i = bagItems.size() - 1; i >= 0; --i) {
         short[] stack = (short[])bagItems.elementAt(i);
         byte stackKind = kindOf(stack[1]);
         short stackIndex = indexOf(stack[1]);
         if (stackKind == kind && stackIndex == index) {
            if (stack[2] < count) {
               return false;
            }

            if (stack[2] == count) {
               bagItems.removeElementAt(i);
            } else {
               stack[2] = (short)Math.max(0, stack[2] - count);
            }
            return true;
         }
      }

      return false;
   }

   /**
    * Takes count from the stack at bag position bagIndex and drops the stack when count is equal
    * or larger. Positions come from the find helpers, and removing a stack shifts every later
    * position down by one.
    */
   public static void reduceStack(int bagIndex, int count) {
      short[] stack = (short[])bagItems.elementAt(bagIndex);
      if (stack[2] > count) {
         stack[2] -= count;
      } else {
         bagItems.removeElementAt(bagIndex);
      }

   }

   /**
    * Returns bag positions, not item indices, of every stack of the given kind, in bag order.
    * Positions pass through tempIndexList as decimal strings and are parsed back to shorts, so any
    * result is valid only until the bag changes.
    */
   public static short[] findItemIndices(int kind) {
      tempIndexList.removeAllElements();

      for(int i = 0; i < bagItems.size(); ++i) {
         if (kindOf(((short[])bagItems.elementAt(i))[1]) == kind) {
            tempIndexList.addElement("" + i);
         }
      }

      int size = tempIndexList.size();
      short[] result = new short[size];

      for(int i = 0; i < size; ++i) {
         result[i] = Short.parseShort((String)tempIndexList.elementAt(i));
      }

      return result;
   }

   /**
    * Runs for level 12 only. It sets the hero's start point and round 1, then scans npcs for
    * sprite 93 (pieces), 95 (stops) and 94 (goal). The scan stops once eight pieces and eight
    * stops are found; NPC index 9, if it is a piece, starts already marked, the same as in
    * resetBoard.
    */
   void layoutBoard() {
      if (levelId == 12) {
         this.boardX = 176;
         this.boardY = 304;
         this.boardRound = 1;
         int moveCount = 0;
         int stopCount = 0;

         for(int i = 0; (moveCount < 8 || stopCount < 8) && i < npcs.length; ++i) {
            if (npcs[i].spriteId == 93) {
               this.boardMoves[moveCount][0] = i;
               this.boardMoves[moveCount][1] = i == 9 ? 1 : 0;
               ++moveCount;
            } else if (npcs[i].spriteId == 95) {
               this.boardStops[stopCount] = i;
               ++stopCount;
            } else if (npcs[i].spriteId == 94) {
               this.goalIndex = i;
            }
         }

      }
   }

   /**
    * Called by updateFrame each frame while the board is active. findMovableBrick first marks a
    * piece the hero has just left, and refreshBoardPieces then redraws the pieces and stops from
    * the new state.
    */
   void updateBoardRound() {
      if (levelId == 12 && boardActive) {
         this.findMovableBrick();
         this.refreshBoardPieces();
      }
   }

   /**
    * Restores the starting layout: every piece solid, NPC 9 premarked, round 1, and the hero reset
    * to the start point. The next refreshBoardPieces call redraws the pieces from this state.
    */
   void resetBoard() {
      if (levelId == 12 && boardActive) {
         for(int i = 0; i < this.boardMoves.length; ++i) {
            npcs[this.boardMoves[i][0]].flagB = true;
            this.boardMoves[i][1] = this.boardMoves[i][0] == 9 ? 1 : 0;
         }

         this.boardRound = 1;
         npcs[heroIndex].reset(this.boardX, this.boardY, 0);
      }
   }

   /**
    * An unmarked piece is made solid (flagB set) in state 0, and a marked one becomes passable and
    * switches to its state 6 animation. Stops show progress: with boardRound 3, the first three
    * stop markers are active and the other five are hidden.
    */
   void refreshBoardPieces() {
      for(int i = 0; i < 8; ++i) {
         npcs[this.boardMoves[i][0]].flagB = this.boardMoves[i][1] == 0;
         npcs[this.boardMoves[i][0]].setNextState(this.boardMoves[i][1] == 0 ? 0 : 6);
      }

      for(int i = 0; i < 8; ++i) {
         if (i < this.boardRound) {
            npcs[this.boardStops[i]].active = true;
         } else {
            npcs[this.boardStops[i]].active = false;
         }
      }

      // Round 8 finishes the board: a 5-frame shake, the goal switched to state 6, all pieces
      // solid again and ScriptPlayer.timer cleared. Clearing boardActive stops
      // updateBoardRound from running this again.
      if (this.boardRound == 8) {
         shakeTimer = 5;
         npcs[this.goalIndex].setNextState(6);
         boardActive = false;

         for(int i = 0; i < this.boardMoves.length; ++i) {
            npcs[this.boardMoves[i][0]].flagB = true;
         }

         ScriptPlayer.timer = 0;
      } else {
         npcs[this.goalIndex].setNextState(0);
      }

   }

   /**
    * A piece counts as crossed when the hero's rectangle overlaps it now but would not overlap
    * after one more step of dirX and dirY times stepSize, meaning the hero is leaving it. At most
    * one piece is marked per call; the method returns its slot, or -1 if none.
    */
   int findMovableBrick() {
      for(int i = 0; i < 8; ++i) {
         if (this.boardMoves[i][1] != 1 && SpriteRenderer.rectsOverlap(npcs[this.boardMoves[i][0]].posX, npcs[this.boardMoves[i][0]].posY, npcs[this.boardMoves[i][0]].frameWidth, npcs[this.boardMoves[i][0]].frameHeight, npcs[heroIndex].posX, npcs[heroIndex].posY, npcs[heroIndex].frameWidth, npcs[heroIndex].frameHeight) && !SpriteRenderer.rectsOverlap(npcs[this.boardMoves[i][0]].posX, npcs[this.boardMoves[i][0]].posY, npcs[this.boardMoves[i][0]].frameWidth, npcs[this.boardMoves[i][0]].frameHeight, npcs[heroIndex].posX + npcs[heroIndex].dirX * npcs[heroIndex].stepSize, npcs[heroIndex].posY + npcs[heroIndex].dirY * npcs[heroIndex].stepSize, npcs[heroIndex].frameWidth, npcs[heroIndex].frameHeight)) {
            this.boardMoves[i][1] = 1;
            ++this.boardRound;
            return i;
         }
      }

      return -1;
   }

   /**
    * Runs for level 67 until puzzleFinished is set. It sets the hero reference x, records 41
    * bricks (sprite 61) and two exits (sprite 93), resets every brick to unmarked, and closes both
    * exits. Running it again rearms the whole puzzle.
    */
   void initBrickPuzzle() {
      if (levelId == 67 && !puzzleFinished) {
         this.brickPuzzleDone = false;
         System.out.println("initBricksGame");
         this.boardX = 164;
         this.boardY = 120;
         int brickIndex = 0;
         int exitIndex = 0;

         for(int i = 0; (brickIndex < 41 || exitIndex < 2) && i < npcs.length; ++i) {
            if (npcs[i].spriteId == 61) {
               this.brickGrid[brickIndex][0] = i;
               this.brickGrid[brickIndex][1] = 0;
               ++brickIndex;
            } else if (npcs[i].spriteId == 93) {
               this.brickExitIds[exitIndex] = i;
               ++exitIndex;
            }
         }

         npcs[this.brickExitIds[0]].setNextState(6);
         npcs[this.brickExitIds[1]].setNextState(6);
         npcs[this.brickExitIds[0]].flagB = false;
         npcs[this.brickExitIds[1]].flagB = false;
      }
   }

   /**
    * Per-frame driver of the brick puzzle, skipped while a script is pending. Standing at boardX
    * facing 3 pins the camera at (160,192); standing at boardX + 16 facing 1 hands the camera back
    * to the hero.
    */
   void checkBrickHit() {
      if (levelId == 67 && boardActive && !scriptPending) {
         if (npcs[heroIndex].posX == this.boardX && npcs[heroIndex].facing == 3) {
            cameraX = 160;
            cameraY = 192;
            followCamera = true;
         } else if (npcs[heroIndex].posX == this.boardX + 16 && npcs[heroIndex].facing == 1) {
            followCamera = false;
         }

         this.checkPlayerHitBrick();
         this.checkBricksDone();
      }
   }

   /**
    * The done flag starts true, and any unmarked brick clears it. Marked bricks whose animation
    * has ended (nextState -1) are deactivated so they vanish.
    */
   void checkBricksDone() {
      this.brickPuzzleDone = true;

      for(int i = 0; i < this.brickGrid.length; ++i) {
         if (this.brickGrid[i][1] == 0) {
            this.brickPuzzleDone = false;
         }

         if (this.brickGrid[i][1] == 1 && npcs[this.brickGrid[i][0]].nextState == -1) {
            npcs[this.brickGrid[i][0]].setActive(false);
         }
      }

      // Completion also needs the hero left of x 128. Then every brick is shown again, the board
      // and camera lock are released, puzzleFinished keeps initBrickPuzzle from rearming, and both
      // exits open.
      if (this.brickPuzzleDone && npcs[heroIndex].posX < 128) {
         for(int i = 0; i < this.brickGrid.length; ++i) {
            npcs[this.brickGrid[i][0]].active = true;
         }

         boardActive = false;
         puzzleFinished = true;
         followCamera = false;
         npcs[this.brickExitIds[0]].setNextState(0);
         npcs[this.brickExitIds[1]].setNextState(0);
         npcs[this.brickExitIds[0]].flagB = true;
         npcs[this.brickExitIds[1]].flagB = true;
      }

   }

   /**
    * Handles at most one brick per call, in grid order. A marked brick under the hero counts as a
    * fall: the hero's horizontal centre must be inside the brick, and the point half a frame above
    * posY inside its height. The hero is then queued to (256,112) facing 1, script 68 starts and
    * the hero status resets.
    */
   void checkPlayerHitBrick() {
      for(int i = 0; i < 41; ++i) {
         if (this.brickGrid[i][1] == 1) {
            if (npcs[heroIndex].posX + npcs[heroIndex].frameWidth / 2 > npcs[this.brickGrid[i][0]].posX && npcs[heroIndex].posX + npcs[heroIndex].frameWidth / 2 < npcs[this.brickGrid[i][0]].posX + npcs[this.brickGrid[i][0]].frameWidth && npcs[heroIndex].posY - npcs[heroIndex].frameHeight / 2 < npcs[this.brickGrid[i][0]].posY && npcs[heroIndex].posY - npcs[heroIndex].frameHeight / 2 > npcs[this.brickGrid[i][0]].posY - npcs[this.brickGrid[i][0]].frameHeight) {
               setNpcPending(256, 112, 1, true);
               startScript(68);
               resetNpcStatus();
               return;
            }
         } else if (SpriteRenderer.rectsOverlap(npcs[this.brickGrid[i][0]].posX + 1, npcs[this.brickGrid[i][0]].posY - 1, npcs[this.brickGrid[i][0]].frameWidth - 2, npcs[this.brickGrid[i][0]].frameHeight - 2, npcs[heroIndex].posX, npcs[heroIndex].posY, npcs[heroIndex].frameWidth, npcs[heroIndex].frameHeight) && !SpriteRenderer.rectsOverlap(npcs[this.brickGrid[i][0]].posX + 1, npcs[this.brickGrid[i][0]].posY - 1, npcs[this.brickGrid[i][0]].frameWidth - 2, npcs[this.brickGrid[i][0]].frameHeight - 2, npcs[heroIndex].posX + npcs[heroIndex].dirX * npcs[heroIndex].stepSize, npcs[heroIndex].posY + npcs[heroIndex].dirY * npcs[heroIndex].stepSize, npcs[heroIndex].frameWidth, npcs[heroIndex].frameHeight)) {
            npcs[this.brickGrid[i][0]].setNextState(6);
            this.brickGrid[i][1] = 1;
            return;
         }
      }

   }

   /**
    * Takes an NPC out of the mode set by setNpcActive: clears pending, depth offset and altMode.
    * For index 0 it also clears heroSafe, so bombs can chase the hero again.
    */
   public static void setNpcIdle(int index) {
      npcs[index].pending = false;
      npcs[index].moveDelayBase = 4;
      npcs[index].depthOffset = 0;
      npcs[index].altMode = false;
      if (index == 0) {
         heroSafe = false;
      }

   }

   /**
    * Puts an NPC into the alternate mode: move delay 2, depth offset 3000 and altMode on. For
    * index 0 it sets heroSafe, which stops bombs from starting or continuing a chase; enterLevel
    * reapplies it after a level change.
    */
   public static void setNpcActive(int index) {
      npcs[index].pending = false;
      npcs[index].moveDelayBase = 2;
      npcs[index].depthOffset = 3000;
      npcs[index].altMode = true;
      if (index == 0) {
         heroSafe = true;
      }

   }

   /**
    * Like findItemIndices, but the consumable's category must also appear in categories. The inner
    * break adds each position only once. Definitions come from consumableDefs, so kind should be
    * 0.
    */
   public static short[] findItemsOfCategory(int kind, byte[] categories) {
      tempIndexList.removeAllElements();

      for(int i = 0; i < bagItems.size(); ++i) {
         short[] stack = (short[])bagItems.elementAt(i);
         if (kindOf(stack[1]) == kind) {
            ItemCategory item = consumableDefs[indexOf(stack[1])];

            for(int j = 0; j < categories.length; ++j) {
               if (item.category == categories[j]) {
                  tempIndexList.addElement("" + i);
                  break;
               }
            }
         }
      }

      int size = tempIndexList.size();
      short[] result = new short[size];

      for(int i = 0; i < size; ++i) {
         result[i] = Short.parseShort((String)tempIndexList.elementAt(i));
      }

      return result;
   }

   /**
    * Bag positions of stacks of the given kind with a positive count whose equipDefs quality
    * differs from quality. Definitions come from equipDefs, so kind should be 1.
    */
   public static short[] findItemsExcludingKind(int kind, byte quality) {
      tempIndexList.removeAllElements();

      for(int i = 0; i < bagItems.size(); ++i) {
         short[] stack = (short[])bagItems.elementAt(i);
         if (kindOf(stack[1]) == kind && stack[2] > 0 && equipDefs[indexOf(stack[1])].quality != quality) {
            tempIndexList.addElement("" + i);
         }
      }

      int size = tempIndexList.size();
      short[] result = new short[size];

      for(int i = 0; i < size; ++i) {
         result[i] = Short.parseShort((String)tempIndexList.elementAt(i));
      }

      return result;
   }

   /**
    * Bag positions of equipment stacks (kind 1) whose quality is one of qualities, each added
    * once.
    */
   public static short[] findEquipmentByType(byte[] qualities) {
      tempIndexList.removeAllElements();

      for(int i = 0; i < bagItems.size(); ++i) {
         short[] stack = (short[])bagItems.elementAt(i);
         if (kindOf(stack[1]) == 1) {
            Equipment equipment = equipDefs[indexOf(stack[1])];

            for(int j = 0; j < qualities.length; ++j) {
               if (equipment.quality == qualities[j]) {
                  tempIndexList.addElement("" + i);
                  break;
               }
            }
         }
      }

      int size = tempIndexList.size();
      short[] result = new short[size];

      for(int i = 0; i < size; ++i) {
         result[i] = Short.parseShort((String)tempIndexList.elementAt(i));
      }

      return result;
   }

   /**
    * Stores a new [definition index, 0] pair in the slot; the bag stack is not kept.
    * BattleState.showItemGain then receives the unit and the definition.
    */
   public static void equipToSlot(Unit unit, int slot, short[] stack) {
      unit.equipment[slot] = new short[2];
      unit.equipment[slot][0] = indexOf(stack[1]);
      BattleState.showItemGain(unit, equipDefs[indexOf(stack[1])]);
   }

   /**
    * Refuses when the slot already holds this same definition; level is the definition's own
    * index, set in readEquipmentData. Quality-17 pieces stay in the bag with flag 0 to mark them
    * worn, and a second attempt while the flag is 0 is refused. Any other piece takes one off its
    * stack. The old piece is returned through unequipSlot before the new one is stored.
    */
   public static boolean tryEquipFromBag(Unit unit, int slot, int bagIndex) {
      short[] stack = (short[])bagItems.elementAt(bagIndex);
      Equipment equipment = equipDefs[indexOf(stack[1])];
      if (unit.equipment[slot] != null && equipment.level == unit.equipment[slot][0]) {
         GameCanvas.queueDialog(new String[]{"已装备这件物品"});
         return false;
      } else {
         if (equipment.quality != 17) {
            reduceStack(bagIndex, 1);
         } else {
            if (stack[0] == 0) {
               GameCanvas.queueDialog(new String[]{"物品正在使用中"});
               return false;
            }

            stack[0] = 0;
            // Removing the array and inserting it again at bagIndex leaves it at the same
            // position.
            bagItems.removeElementAt(bagIndex);
            bagItems.insertElementAt(stack, bagIndex);
         }

         unequipSlot(unit, slot);
         if (unit.equipment[slot] != null) {
            if (equipment.quality != 17) {
               if (bagItems.contains(stack)) {
                  ++stack[2];
               } else {
                  bagItems.insertElementAt(stack, bagIndex);
               }
            } else {
               stack[0] = 1;
            }

            return false;
         }

         equipToSlot(unit, slot, stack);
         return true;
      }
   }

   /**
    * Finds the first stack with the same packed kind and index and sets its flag back to 1,
    * undoing the 0 written by tryEquipFromBag. Returns false if no stack matches.
    */
   private static boolean markItemEquipped(short[] stack) {
      for(int i = 0; i < bagItems.size(); ++i) {
         short[] bagStack = (short[])bagItems.elementAt(i);
         if (bagStack[1] == stack[1]) {
            bagStack[0] = 1;
            return true;
         }
      }

      return false;
   }

   /**
    * A quality-17 piece is only marked available again in the bag; any other piece goes back as a
    * one-item stack through tryUseItem. If that fails (no room, or no flagged stack found), the
    * slot keeps its piece. showItemGain runs either way.
    */
   public static void unequipSlot(Unit unit, int slot) {
      if (unit.equipment[slot] != null) {
         Equipment equipment = equipDefs[unit.equipment[slot][0]];
         short[] stack = new short[]{1, packItem(1, unit.equipment[slot][0]), 1};
         if (equipment.quality == 17) {
            if (markItemEquipped(stack)) {
               unit.equipment[slot] = null;
            } else {
               GameCanvas.queueDialog(new String[]{"神器可用状态异常"});
            }
         } else if (tryUseItem(stack, false)) {
            unit.equipment[slot] = null;
         }

         BattleState.showItemGain(unit, equipment);
      }
   }

   /**
    * Resolves a bag stack to its definition through its packed kind and index.
    */
   public static Grade itemOfSlot(short[] stack) {
      return itemByKind(kindOf(stack[1]), indexOf(stack[1]));
   }

   /**
    * Kinds 0 to 3 select the four definition arrays; any other kind prints a message and returns
    * null. Callers such as canFitItem read fields of the result straight away, so kind must be 0
    * to 3.
    */
   public static Grade itemByKind(int kind, int index) {
      switch(kind) {
      case 0:
         return consumableDefs[index];
      case 1:
         return equipDefs[index];
      case 2:
         return gemDefs[index];
      case 3:
         return pillDefs[index];
      default:
         System.out.println("no such kind item!");
         return null;
      }
   }

   /**
    * The total is clamped at zero but the message reports the full amount: with 50 gold,
    * addMoney(-80) leaves 0 and reports a loss of 80.
    */
   public static void addMoney(int amount) {
      gold = Math.max(0, gold + amount);
      GameCanvas.queueDialog(new String[]{(amount >= 0 ? "得到" : "失去") + "金钱" + Math.abs(amount) + "金"});
   }

   /**
    * Same clamping as addMoney, with the result narrowed to short.
    */
   public static void addPotential(int amount) {
      potential = (short)Math.max(0, potential + amount);
      GameCanvas.queueDialog(new String[]{(amount >= 0 ? "获得" : "失去") + Math.abs(amount) + "点潜力"});
   }

   /**
    * Category 0 restores hp by level percent of maxHp plus price, currentDefense by maxStack
    * percent of defense plus weight, and rage by durability percent of maxRage, each capped at its
    * maximum. Example: maxHp 400, level 25, price 50 gives 100 + 50 = 150 hp.
    */
   public static void applyItemEffect(short[] stack, Unit unit) {
      ItemCategory item = consumableDefs[stack[1]];
      switch(item.category) {
      case 0: {
         int hpGain = unit.maxHp * item.level / 100 + item.price;
         int defenseGain = unit.defense * item.maxStack / 100 + item.weight;
         int rageGain = unit.rageCap * item.durability / 100;
         unit.hp += hpGain;
         unit.hp = Math.min(unit.hp, unit.maxHp);
         unit.currentDefense += defenseGain;
         unit.currentDefense = (short)Math.min(unit.currentDefense, unit.defense);
         unit.rage += (short)rageGain;
         unit.rage = (short)Math.min(unit.rage, unit.rageCap);
         break;
      }
      // Category 2 is the same as category 0 without the rage part.
      case 2: {
         int hpGain = unit.maxHp * item.level / 100 + item.price;
         int defenseGain = unit.defense * item.maxStack / 100 + item.weight;
         unit.hp += hpGain;
         unit.hp = Math.min(unit.hp, unit.maxHp);
         unit.currentDefense += defenseGain;
         unit.currentDefense = (short)Math.min(unit.currentDefense, unit.defense);
         break;
      }
      // Category 3 permanently adds price to one bonus chosen by slot. Slots 17 to 20 pair with 26
      // to 29 (the same stat), and 21 and 22 each have a single code.
      case 3: {
         switch(item.slot) {
         case 17:
         case 26:
            unit.attackBonus += item.price;
            break;
         case 18:
         case 27:
            unit.critBonus += item.price;
            break;
         case 19:
         case 28:
            unit.hpBonus += item.price;
            break;
         case 20:
         case 29:
            unit.defenseBonus += item.price;
            break;
         case 21:
            unit.evasionBonus += item.price;
            break;
         case 22:
            unit.magicBonus += item.price;
            break;
         default:
            GameCanvas.queueDialog(new String[]{"无任何效果"});
            break;
         }

         String[] statNames = new String[]{"攻击", "防御", "血", "精", "闪避", "暴击"};
         int statIndex;
         // Maps both slot ranges onto the six stat names: slot 27 gives 27 - 26 = 1, the same name
         // as slot 18. Slots 21 and 22 give 4 and 5, and their message shows price / 100, so price
         // 500 reports 5.
         if (item.slot < 26) {
            statIndex = item.slot - 17;
         } else {
            statIndex = item.slot - 26;
         }

         switch(item.slot) {
         case 21:
         case 22:
            GameCanvas.queueDialog(new String[]{statNames[statIndex] + "提高 " + item.price / 100});
            unit.refreshStats();
            return;
         default:
            GameCanvas.queueDialog(new String[]{statNames[statIndex] + "提高 " + item.price});
            unit.refreshStats();
            return;
         }
      }
      default:
         break;
      }

      // Categories 0 and 2 and unknown categories end here; category 3 returns after its own
      // refresh, so refreshStats runs exactly once per call.
      unit.refreshStats();
   }

   /**
    * Checks in order: currentDefense against mpCost gives 0, rage against rageCost gives 1, hp
    * against hpCost gives 2, and -1 means every cost is covered. Only the first shortfall is
    * reported.
    */
   public static byte checkStatusNeeded(Unit unit) {
      if (unit.currentDefense < unit.unitData.mpCost) {
         return 0;
      } else if (unit.rage < unit.unitData.rageCost) {
         return 1;
      } else {
         return (byte)(unit.hp < unit.unitData.hpCost ? 2 : -1);
      }
   }

   /**
    * Subtracts all three costs and then floors each at 0. A stats entry with loaded false also
    * clears guarded.
    */
   public static void consumeStatus(Unit unit) {
      unit.currentDefense -= unit.unitData.mpCost;
      unit.rage -= unit.unitData.rageCost;
      unit.hp -= unit.unitData.hpCost;
      unit.currentDefense = (short)Math.max(0, unit.currentDefense);
      unit.rage = (short)Math.max(0, unit.rage);
      unit.hp = (short)Math.max(0, unit.hp);
      if (!unit.unitData.loaded) {
         unit.guardPending = false;
      }

   }

   /**
    * Creates stats on first use and copies one skill's fields from the skills table, indexed by
    * skillRef[0], so loadSkillData must have run. targetKind comes from skillTargetKind rather than the
    * table. Frames are deep-copied only when copyFrames is set, and then onSkillLoaded runs; its
    * body is empty.
    */
   public static void loadSkillInto(Unit unit, short[] skillRef, boolean copyFrames) {
      if (unit.unitData == null) {
         unit.unitData = new UnitData();
      }

      short skillId = skillRef[0];
      unit.unitData.typeId = skillId;
      unit.unitData.name = skills[skillId].name;
      unit.unitData.description = skills[skillId].description;
      unit.unitData.rank = skills[skillId].rank;
      unit.unitData.element = skills[skillId].element;
      unit.unitData.attack = skills[skillId].attack;
      unit.unitData.targetKind = skillTargetKind(unit, skillId);
      unit.unitData.speed = skills[skillId].speed;
      unit.unitData.exp = skills[skillId].exp;
      unit.unitData.agility = skills[skillId].agility;
      unit.unitData.intellect = skills[skillId].intellect;
      unit.unitData.maxHp = skills[skillId].maxHp;
      unit.unitData.maxMp = skills[skillId].maxMp;
      unit.unitData.rageCap = skills[skillId].rageCap;
      unit.unitData.mpCost = skills[skillId].mpCost;
      unit.unitData.rageCost = skills[skillId].rageCost;
      unit.unitData.hpCost = skills[skillId].hpCost;
      unit.unitData.tier = skills[skillId].tier;
      unit.unitData.loaded = skills[skillId].loaded;
      unit.unitData.applyDefaults();
      if (copyFrames) {
         copySkillFrames(unit, skillRef);
      }

      onSkillLoaded(unit, skillRef);
   }

   /**
    * Copies row by row, so changes to a unit's rawTable never reach the shared skills entry.
    */
   public static void copySkillFrames(Unit unit, short[] skillRef) {
      short skillId = skillRef[0];
      unit.unitData.rawTable = new short[skills[skillId].rawTable.length][];

      for(int i = 0; i < unit.unitData.rawTable.length; ++i) {
         unit.unitData.rawTable[i] = new short[skills[skillId].rawTable[i].length];

         for(int j = 0; j < unit.unitData.rawTable[i].length; ++j) {
            unit.unitData.rawTable[i][j] = skills[skillId].rawTable[i][j];
         }
      }

   }

   public static void onSkillLoaded(Unit unit, short[] skillRef) {
   }

   /**
    * Skills 0, 1 and 2 take their value from the hero's slot 5. equippedGrade gives -1 when slot 5
    * does not hold Equipment.typeBase, so the +1 picks 4; grades 0 to 2 pick 5 to 7.
    */
   public static byte skillTargetKind(Unit unit, int skillId) {
      if (skillId != 0 && skillId != 1 && skillId != 2) {
         return skills[skillId].targetKind;
      } else {
         byte[] elements = new byte[]{4, 5, 6, 7};
         return elements[equippedGrade(unit, Equipment.typeBase) + 1];
      }
   }

   /**
    * Collects the grade of each talent of type 15 whose level is above 0. The level is looked up
    * in talentLevels through the talent's equipIds entry at the unit's talentSlot.
    */
   static short[] findHeroSkills(Unit unit) {
      tempIndexList.removeAllElements();

      for(int i = 0; i < unit.talents.length; ++i) {
         RefineData talent = unit.talents[i];
         if (unit.talentLevels[talent.equipIds[unit.unitIndex]] > 0 && talent.type == 15) {
            short grade = (short)talent.grade;
            tempIndexList.addElement(new String(grade + ""));
         }
      }

      int size = tempIndexList.size();
      short[] result = new short[size];

      for(int i = 0; i < size; ++i) {
         result[i] = Short.parseShort((String)tempIndexList.elementAt(i));
      }

      return result;
   }

   /**
    * Fixes the sizes: 8 board pieces, 41 bricks and an 8 by 6 text page of 48 characters. It
    * registers itself as instance before building the Camera and BattleScreen that receive this.
    */
   public DatabaseReaders() {
      this.boardSlotCount = 8;
      this.boardMoves = new int[8][2];
      this.boardStops = new int[8];
      this.brickCount = 41;
      this.brickGrid = new int[41][2];
      this.brickPuzzleDone = false;
      this.brickExitIds = new int[2];
      this.npcRetired = false;
      this.textScroll = 0;
      this.textPos = 0;
      this.textTickDiv = 4;
      this.textCols = 8;
      this.textRows = 6;
      this.textCharW = 20;
      this.textLineH = 20;
      this.textPageTurn = false;
      // The text buffer holds exactly one page: 8 columns times 6 rows.
      this.textBufSize = this.textCols * this.textRows;
      this.textBuffer = new char[this.textBufSize];
      instance = this;
      this.messenger = GameCanvas.instance;
      mapView = new Camera(this, 240, 320);
      menu = new BattleScreen(this);
   }

   /**
    * Clears the per-game state first (queued placement, gold, potential, tasks, bag, scene flags).
    * It then resolves four operands through the global script tables: level id, frame delay, hero
    * index and the party list.
    */
   static void initLevel(short[] data) {
      pendingX = -1;
      pendingY = -1;
      pendingFacing = -1;
      battleDone = false;
      gold = 0;
      potential = 0;
      Inventory.activeTasks.removeAllElements();
      bagItems.removeAllElements();
      SceneLoader.clearFlags();
      levelId = (byte)ScriptExpr.getOperandValue(data[0], SceneLoader.globalStrings, SceneLoader.globalInts);
      GMIDlet.frameDelay = (short)ScriptExpr.getOperandValue(data[1], SceneLoader.globalStrings, SceneLoader.globalInts);
      heroIndex = (byte)ScriptExpr.getOperandValue(data[2], SceneLoader.globalStrings, SceneLoader.globalInts);
      partyIndices = ScriptExpr.getOperandArray(data[3], SceneLoader.globalScripts);
      Camera.mapTrack = 0;
   }

   /**
    * Stages run in order 1, 2, 3 through onMenuOpen, onMenuSelect and onMenuClose. Stage 1 reads
    * the database and skill tables, stage 2 loads the sprite tags of group 126, and stage 3 loads
    * effects, effect groups, game info, object definitions, global script data and records.
    */
   void loadStage(int stage) {
      switch(stage) {
      case 1:
         ResourceLoader.loadDatabase();
         loadSkillData();
         SpriteRenderer.loadPack(7);
         break;
      case 2:
         System.gc();
         loadStep = 1;
         loadStep = 2;
         loadStep = 3;
         loadStep = 4;
         SpriteRenderer.loadPackSubset(1, levelTagsFor(126));
         loadStep = 5;
         break;
      case 3:
         ResourceLoader.loadEffects();
         this.loadGroupData();
         BattleState.loadGameInfo();
         Camera.spriteDefs = ResourceLoader.loadShortGrid("/data/Def_Obj.dat");

         try {
            // A failure in the global data is printed and loading continues with the record steps.
            SceneLoader.loadGlobalData();
         } catch (Exception e) {
            e.printStackTrace();
         }

         loadStep = 14;
         SaveStore.ensureRecords();
         loadStep = 16;
         SaveStore.loadSlot(0, false);
         loadStep = 17;
         SaveStore.loadSlot(1, false);
         loadStep = 18;
         SaveStore.loadSettings();
         loadStep = 20;
         // When PayPoint.sentCount[1] is 0, the battle screen's expRate is set to 2.
         if (PayPoint.sentCount[1] == 0) {
            menu.expRate = 2;
         }

         loadStep = 21;
         break;
      default:
         break;
      }

   }

   /**
    * Moves swingOffset by 5 per frame in swingDir, clamped to 0..50. Hitting a bound stops the
    * motion and fires the pending callback. Example: from 0 with swingDir 1, the offset reaches 50
    * after 10 frames and is clamped on the 11th, which fires dismissScene. With swingDir 0 nothing
    * moves and nothing fires.
    */
   public void updateSwing() {
      this.swingOffset += swingDir * 5;
      if (this.swingOffset < 0) {
         this.swingOffset = 0;
         swingDir = 0;
         dismissScene();
      } else if (this.swingOffset > 50) {
         this.swingOffset = 50;
         swingDir = 0;
         dismissScene();
      }

   }

   /**
    * hide selects mode 2, the shrinking grid, and otherwise mode 1, the growing grid. Both restart
    * their counters at 0.
    */
   static void startFlash(boolean hide) {
      if (hide) {
         flashMode = 2;
         flashFrame = 0;
         flashFrameAlt = 0;
      } else {
         flashMode = 1;
         flashFrame = 0;
         flashFrameAlt = 0;
      }

   }

   /**
    * Draws a 9 by 9 grid of 24-pixel cells from the view origin at the given depth. In mode 1,
    * size = 2 * flashFrame - (col + row): at frame 5, cell (0,0) is 10 and cell (5,5) is 0, so
    * cells grow from the top left. In mode 2, size = col + row - 2 * flashFrameAlt + 24, so every
    * cell starts at full size or larger and they shrink away.
    */
   static void drawFlashGrid(int depth) {
      if (flashMode != 0) {
         int columns = 9;
         int rows = 9;

         for(int col = 0; col < columns; ++col) {
            for(int row = 0; row < rows; ++row) {
               int size;
               if (flashMode == 1) {
                  size = Math.max(-(col + row) + flashFrame * 2, 0);
               } else {
                  size = Math.max(col + row - flashFrameAlt * 2 + 24, 0);
               }

               SpriteRenderer.addRect(Camera.viewX + col * 24, Camera.viewY + row * 24, size, size, true, (byte)0, 0, depth);
            }
         }

         // Mode 1 fires the callback once flashFrame passes 33 but keeps flashMode, so the fully
         // covering grid stays drawn. Mode 2 also clears flashMode after the same count.
         // dismissScene drops the callback after running it, so later frames do not repeat it.
         switch(flashMode) {
         case 1:
            ++flashFrame;
            if (flashFrame > columns + 24) {
               dismissScene();
            }
            break;
         case 2:
            ++flashFrameAlt;
            if (flashFrameAlt > rows + 24) {
               dismissScene();
               flashMode = 0;
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Paints back to front in a fixed order: black backdrop, map, NPCs, bombs (only while
    * needsReload), effects, map events, the HUD, then the screen-wide overlays. Swing, effect
    * ticks and hit delay also advance here, so they step once per painted frame. paintPhase
    * records the step reached.
    */
   public void paintScene(Graphics graphics) {
      paintPhase = 1;
      mapView.paintBlack(graphics);
      paintPhase = 2;
      if (layerVisible[0]) {
         mapView.paint(graphics);
      }

      paintPhase = 3;
      if (layerVisible[1]) {
         this.paintNpcs(graphics);
      }

      paintPhase = 4;
      if (layerVisible[2] && SceneLoader.needsReload) {
         this.drawBombs();
      }

      paintPhase = 5;
      if (layerVisible[3]) {
         ActionQueue.processQueue();
         ActionQueue.processPending();
      }

      paintPhase = 6;
      if (layerVisible[4]) {
         mapView.drawEvents();
      }

      paintPhase = 7;
      this.drawHudOverlay(graphics, Camera.viewX, Camera.viewY);
      paintPhase = 8;
      this.updateSwing();
      paintPhase = 9;
      drawFlashGrid(6500);
      paintPhase = 10;
      drawWeaponAura();
      paintPhase = 11;
      drawSkillAura();
      paintPhase = 12;
      drawStatusAuras();
      paintPhase = 13;
      updateHitDelay();
      paintPhase = 14;
      this.drawTextDialog();
      paintPhase = 15;
      applyFrameOverride();
      paintPhase = 26;
      GameCanvas.instance.playIntroFrame();
      paintPhase = 30;
   }

   public static void drawNothing(int x, int y, boolean flag, int depth) {
   }

   /**
    * Per-frame logic: the scene loader runs only in subState 0, bombs only while layer 2 is
    * visible, and NPCs in any state but 19. Then come the camera, shakes, effects and the two
    * puzzles. The camera target is the hero's centre: posX plus half its width, and posY minus
    * half a tile plus half its frame height.
    */
   public void updateFrame() {
      if (GameCanvas.dialogMode == 0) {
         SceneLoader.tick();
      }

      if (layerVisible[2]) {
         this.updateBombs();
      }

      if (GameCanvas.screenState != 19) {
         this.updateNpcs();
      }

      if (!followCamera) {
         cameraX = npcs[heroIndex].posX + npcs[heroIndex].frameWidth / 2;
         cameraY = npcs[heroIndex].posY - Camera.tileWidth / 2 + npcs[heroIndex].frameHeight / 2;
      }

      mapView.moveView(cameraX, cameraY);
      // Shake is applied after moveView, so its offset rides on the freshly set view and does not
      // build up from frame to frame.
      updateShake();
      this.drawSpecialFx();
      updateShakeAlt();
      this.updateBoardRound();
      this.checkBrickHit();
   }

   public void updateNpcs() {
      if (npcs != null) {
         for(int i = 0; i < npcs.length; ++i) {
            npcs[i].countdownTick();
         }
      }

   }

   public void paintNpcs(Graphics graphics) {
      if (npcs != null) {
         for(int i = 0; i < npcs.length; ++i) {
            npcs[i].render();
         }
      }

   }

   /**
    * Returns the first other active NPC whose anchor rectangle overlaps the given one; an NPC with
    * flagB set counts only if it is sprite 9. Returns -1 when there is only one NPC or needsReload
    * is false.
    */
   public static int findCollidingNpc(int selfIndex, int x, int y, int width, int height) {
      if (npcs.length > 1 && SceneLoader.needsReload) {
         for(int i = 0; i < npcs.length; ++i) {
            if (i != selfIndex && npcs[i].active && (!npcs[i].flagB || npcs[i].spriteId == 9) && SpriteRenderer.rectsOverlap(x, y, width, height, npcs[i].anchorX, npcs[i].anchorY, npcs[i].frameWidth, npcs[i].frameHeight)) {
               return i;
            }
         }

         return -1;
      } else {
         return -1;
      }
   }

   public void onAttackKey(int key) {
      if (npcs != null) {
         npcs[heroIndex].update();
      }
   }

   /**
    * Passes the key to the hero first. Only while the hero rests at its anchor are a few keys
    * mapped to features, each gated by an eventFlags entry that shows a message while it is 0. 42
    * and 57 match the MIDP Canvas codes for the star and 9 keys.
    */
   public void onSoftKey(int key) {
      if (SceneLoader.needsReload) {
         npcs[heroIndex].handleKey(key);
         if (npcs[heroIndex].atAnchor) {
            switch(key) {
            case -7:
               if (ScriptExpr.eventFlags[4] == 0) {
                  GameCanvas.queueDialog(new String[]{"#D商城暂未开放！"});
               } else if (!dialogActive) {
                  // scheduleAction with action 10 keeps the current GameCanvas state and stores
                  // the kind for kindOfScene.
                  this.scheduleAction((byte)10, (byte)102);
               }
               break;
            case -6:
               if (ScriptExpr.eventFlags[204] == 0) {
                  GameCanvas.queueDialog(new String[]{"#D菜单暂未开放！"});
               } else {
                  this.scheduleAction((byte)10, (byte)100);
               }
               break;
            case 42:
               // loadPanelLayout must run first; state 47 is entered only when it produced a
               // layout.
               Camera.loadPanelLayout();
               if (Camera.panelLayout != null) {
                  GameCanvas.setState((byte)47);
               } else {
                  System.out.println("当前关卡没有缩略图");
               }
               break;
            case 57:
               if (ScriptExpr.eventFlags[18] == 0) {
                  GameCanvas.queueDialog(new String[]{"#D此功能暂未开放！"});
               } else if (!dialogActive) {
                  BattleState.setItemList(Inventory.activeTasks, Inventory.findTaskIndices(BattleState.taskCategory), true);
                  BattleState.showSelectedItemInfo();
               }
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Applies the queued placement only when x, y and facing are all set, and copies the facing
    * into every direction field before resetAnchor. The queue is not cleared here, so the same
    * placement applies again on the next level entry until setNpcPending or initLevel changes it.
    */
   public void applyNpcPosition() {
      if (npcs != null && pendingX != -1 && pendingY != -1 && pendingFacing != -1) {
         npcs[heroIndex].posX = pendingX;
         npcs[heroIndex].posY = pendingY;
         npcs[heroIndex].moveDir = npcs[heroIndex].facing = npcs[heroIndex].savedFacing = npcs[heroIndex].targetDir = pendingFacing;
         npcs[heroIndex].active = pendingFlag;
         npcs[heroIndex].resetAnchor();
      }

   }

   public static void setNpcPending(int x, int y, int facing, boolean flag) {
      pendingX = (short)x;
      pendingY = (short)y;
      pendingFacing = (short)facing;
      pendingFlag = flag;
   }

   /**
    * npcs is cleared first, so null data leaves the level with no NPCs. Each Character is built
    * with its list index.
    */
   public static void loadNpcs(short[][] data) {
      npcs = null;
      if (data == null) {
         System.out.println("Load npc Data Fail");
      } else {
         npcs = new Character[data.length];

         for(int i = 0; i < npcs.length; ++i) {
            npcs[i] = new Character(instance, i);
            npcs[i].loadState(data[i]);
         }
      }

   }

   /**
    * Builds a list of unique sprite tags: "29", the level extras, then each NPC's sprite id.
    * Sprites 69, 82, 37 and 8 also pull in 14, 2, 3 and 7. Example: NPCs with sprites 8 and 5 in
    * level 1 give "29", "7", "8", "5". The list goes into scriptIds, SceneLoader.textBuffer and
    * pendingText before the sprites load.
    */
   public static void buildScriptList() {
      Vector base = new Vector();
      base.addElement("29");
      Vector tags = addLevelTags(base);

      for(int i = 0; i < npcs.length; ++i) {
         String spriteTag = "" + npcs[i].spriteId;
         if (spriteTag.equals("69") && !tags.contains("14")) {
            tags.addElement("14");
         }

         if (spriteTag.equals("82") && !tags.contains("2")) {
            tags.addElement("2");
         }

         if (spriteTag.equals("37") && !tags.contains("3")) {
            tags.addElement("3");
         }

         if (spriteTag.equals("8") && !tags.contains("7")) {
            tags.addElement("7");
         }

         if (!tags.contains(spriteTag)) {
            tags.addElement(spriteTag);
         }
      }

      scriptIds = null;
      scriptIds = new String[tags.size()];
      tags.copyInto(scriptIds);
      SpriteRenderer.preloadImages(8, scriptIds);

      for(int i = 0; i < scriptIds.length; ++i) {
         SceneLoader.textBuffer[i] = scriptIds[i];
      }

      SceneLoader.pendingText = new String[scriptIds.length];

      for(int i = 0; i < scriptIds.length; ++i) {
         SceneLoader.pendingText[i] = scriptIds[i];
         System.out.println("Script.temSriteId1[y==" + i + "]--" + SceneLoader.pendingText[i]);
      }

      ResourceLoader.loadSprites(scriptIds);
   }

   /**
    * Levels 21 to 24 add "17" and "20", and levels 84 and 85 add "56". The same vector is returned
    * so calls can be chained.
    */
   static Vector addLevelTags(Vector tags) {
      if (levelId > 20 && levelId < 25) {
         tags.addElement("17");
         tags.addElement("20");
      } else if (levelId == 84 || levelId == 85) {
         tags.addElement("56");
      }

      return tags;
   }

   /**
    * Maps each party index, the first byte of each NPC id row, each non-negative grid cell and
    * each package target to mapCells[...][0], adding unseen tags to stringPool. The package
    * targets are consumed and then set to null. The whole pool goes to the preloads, so tags from
    * earlier calls load again.
    */
   static void collectStrings(short[] party, byte[][] npcIds, short[][] grid) {
      if (party != null) {
         for(int i = 0; i < party.length; ++i) {
            String tag = "" + ResourceLoader.mapCells[party[i]][0];
            if (!stringPool.contains(tag)) {
               stringPool.addElement(tag);
            }
         }
      }

      if (npcIds != null) {
         for(int i = 0; i < npcIds.length; ++i) {
            String tag = "" + ResourceLoader.mapCells[npcIds[i][0]][0];
            if (!stringPool.contains(tag)) {
               stringPool.addElement(tag);
            }
         }
      }

      if (grid != null) {
         for(int i = 0; i < grid.length; ++i) {
            for(int j = 0; j < grid[i].length; ++j) {
               if (grid[i][j] >= 0) {
                  String tag = "" + ResourceLoader.mapCells[grid[i][j]][0];
                  if (!stringPool.contains(tag)) {
                     stringPool.addElement(tag);
                  }
               }
            }
         }
      }

      if (SceneLoader.sceneCellIds != null) {
         for(int i = 0; i < SceneLoader.sceneCellIds.length; ++i) {
            String tag = "" + ResourceLoader.mapCells[SceneLoader.sceneCellIds[i]][0];
            if (!stringPool.contains(tag)) {
               stringPool.addElement(tag);
            }
         }

         SceneLoader.sceneCellIds = null;
      }

      String[] names = new String[stringPool.size()];
      stringPool.copyInto(names);

      for(int i = 0; i < names.length; ++i) {
         System.out.println("str[i===" + i + "]---" + names[i]);
      }

      SpriteRenderer.preloadImages(4, names);
      ResourceLoader.loadFighters(names);
   }

   /**
    * Enters state 14, stores the level and marks a script as pending, so the next enterLevel loads
    * that scene package. Also clears ScriptPlayer.warpPending.
    */
   public static void startScript(int level) {
      GameCanvas.setState((byte)14);
      scriptPending = true;
      levelId = (byte)level;
      ScriptPlayer.warpPending = false;
   }

   /**
    * Resets the three bonuses and flags A to C before setting the one flag chosen by mode; modes 3
    * and 4 also set statusColor. Flag D is set by mode 5 and is not cleared here.
    */
   static void setStatusText(int x, int y, int mode, boolean flag) {
      statusHpBonus = 0;
      statusMpBonus = 0;
      statusRageBonus = 0;
      statusX = (short)x;
      statusY = (short)y;
      statusFlagA = false;
      statusFlagB = false;
      statusFlagC = false;
      switch(mode) {
      case 1:
         statusFlagA = flag;
         break;
      case 2:
         statusFlagB = flag;
         break;
      case 3:
         statusColor = 16711680;
         statusFlagC = flag;
         break;
      case 4:
         statusColor = 16777215;
         statusFlagC = flag;
         break;
      case 5:
         statusFlagD = flag;
         break;
      default:
         break;
      }

   }

   /**
    * effectFlags[0] is one-shot: it starts effect 6 through setFlashColor and clears itself. Flags
    * 1 and 2 draw every frame while set: a strip 104 wide on the left, and image 20 twice, the
    * second copy 120 to the right with flip 1.
    */
   void drawSpecialFx() {
      if (effectFlags[0]) {
         setFlashColor(6, 6);
         effectFlags[0] = false;
      }

      if (effectFlags[1]) {
         SpriteRenderer.addRect(Camera.viewX, Camera.viewY, 104, Camera.screenHeight, true, (byte)0, 0, 990);
      }

      if (effectFlags[2]) {
         SpriteRenderer.addImage(1, 20, Camera.viewX, Camera.viewY, (byte)0, (byte)0, 990);
         SpriteRenderer.addImage(1, 20, Camera.viewX + 120, Camera.viewY, (byte)0, (byte)1, 990);
      }

   }

   /**
    * colorIndex picks from the table. Entries 6 to 11 hold 6, 7, 8, 9, 16 and 17, which
    * updateFlashFx treats as effect codes; the rest are fill colours. The count is doubled:
    * setFlashColor(6, 6) gives 12 ticks of effect 6.
    */
   static void setFlashColor(int duration, int colorIndex) {
      int[] colors = new int[]{16777215, 16711680, 255, 16776960, 65280, 0, 6, 7, 8, 9, 16, 17};
      flashCount = duration * 2;
      flashType = colors[colorIndex];
   }

   /**
    * The count drops before the scripted effects read it, and they index their table with step =
    * length - flashCount. Starting with flashCount equal to the table length therefore begins at
    * step 1. Example for effect 7: setFlashColor(5, 7) gives 10, the first tick makes it 9, and
    * step is 1.
    */
   static void updateFlashFx() {
      if (flashCount != 0) {
         if (flashCount > 0) {
            --flashCount;
         }

         switch(flashType) {
         case 6: {
            int[] widths = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 15, 30, 50, 53, 55};
            int[] offsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 15, 30, 47, 50, 52};
            // Effect 6 covers the screen on every third frame only, which makes it blink.
            if (GameCanvas.tickCount % 3 == 0) {
               SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, 16777215, 6499);
            }
            break;
         }
         case 7: {
            int[] frames = new int[]{-1, 1, 0, -2, 3, 3, 3, 2, -2, -1};
            int step = frames.length - flashCount;
            if (step >= frames.length) {
               return;
            }

            int startX = Camera.viewX;
            int drawY = Camera.viewY;
            int drawX;
            int flip;
            // Table values 0 and 1 draw the effect frame mirrored at the right edge with flip 6;
            // other values draw from the left. Negative values draw only the full rectangle, which
            // uses the alternate colour at -2.
            switch(frames[step]) {
            case 0:
            case 1:
               drawX = Camera.viewX + Camera.screenWidth;
               flip = 6;
               break;
            default:
               drawX = Camera.viewX;
               flip = 0;
               break;
            }

            SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, frames[step] == -2 ? 16777215 : 0, 6500);
            if (frames[step] >= 0) {
               SpriteRenderer.addFrameSetFlagged(3, 45, ResourceLoader.effectBoxes[3], ResourceLoader.effectFrames[3], drawX, drawY, frames[step], false, (byte)flip, 6501);
            }
            break;
         }
         case 8:
            // Each bubble rises 1 pixel per tick with a jitter of 0 or -1. Once its top reaches
            // its limit, it respawns below the view at a random x and gets a new limit.
            for(int i = 0; i < Camera.bubbleSpeed.length; ++i) {
               int bubbleX = Camera.bubbleX[i];
               int bubbleY = Camera.bubbleY[i] + SpriteRenderer.randomRange(-1, 0);
               SpriteRenderer.addImageRect(7, 6, bubbleX, bubbleY, Camera.frameRects[GameCanvas.tickCount % 4 / 2], (byte)4, (byte)0, 3000);
               if (bubbleY + Camera.bubbleSpeed[i] <= Camera.bubbleLimit[i]) {
                  bubbleX = Camera.viewX + SpriteRenderer.randomRange(-100, 320);
                  bubbleY = Camera.viewY + 340;
                  Camera.bubbleLimit[i] = Camera.viewY + SpriteRenderer.randomRange(-50, -20);
               } else {
                  --bubbleY;
               }

               Camera.bubbleX[i] = bubbleX;
               Camera.bubbleY[i] = bubbleY;
            }
            break;
         case 9: {
            int[] frames = new int[]{-2, -2, -2, -3, -2, -2, -2, -2, -2, -2, -2, -2, -2, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, -2, -2, -2, -2, -2, -2, -2, -2};
            int step = frames.length - flashCount;
            // Effect 9 runs its 39-step table: -3 spawns effect 45 once near the centre, and 0 to
            // 8 pick frames of animation 46 with their own x offsets. Frames 0, 1 and 3 use the
            // second fill colour. fastMode drops the backdrop depth from 10500 to 1000. The branch
            // returns instead of breaking.
            if (step < frames.length && step >= 0) {
               int startX = Camera.viewX;
               int drawY = Camera.viewY;
               int drawX;
               switch(frames[step]) {
               case 0:
                  drawX = Camera.viewX - 70 + 7;
                  break;
               case 1:
                  drawX = Camera.viewX - 110 + 7;
                  break;
               case 3:
                  drawX = Camera.viewX + 70;
                  break;
               case 4:
                  drawX = Camera.viewX + 3;
                  break;
               case 5:
               case 6:
               case 7:
                  drawX = Camera.viewX;
                  break;
               case 8:
                  drawX = Camera.viewX - 52;
                  break;
               default:
                  drawX = Camera.viewX;
                  break;
               }

               int color = 0;
               if (frames[step] >= 0 && frames[step] < 2 || frames[step] == 3) {
                  color = 16777215;
               }

               SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, color, fastMode ? 1000 : 10500);
               if (frames[step] == -3) {
                  ActionQueue.addSprite(Camera.viewX + 104 + 7, Camera.viewY + 104 - 46, 45, 0, 11000);
               }

               if (frames[step] >= 0) {
                  SpriteRenderer.addFrameSetFlagged(3, 46, ResourceLoader.effectBoxes[46], ResourceLoader.effectFrames[46], drawX, drawY + 104 - 68, frames[step], false, (byte)0, 11001);
               }

               if (frames[step] == 10) {
                  fastMode = false;
               }
               break;
            }
            return;
         }
         case 16: {
            int[] frames = new int[]{-1, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
            // Effect 16 keeps the view dark for its table and spawns effect 45 on the step whose
            // value is -1.
            int step = frames.length - flashCount;
            if (step >= frames.length) {
               return;
            }

            int startX = Camera.viewX;
            int startY = Camera.viewY;
            SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, 0, 6500);
            if (frames[step] == -1) {
               ActionQueue.addSprite(Camera.viewX + 104 + 7, Camera.viewY + 104 - 46, 45, 0, 20000);
            }
            break;
         }
         case 17: {
            int[] widths = new int[]{8, 8, 8, 8, 8, 8, 8, 8, 15, 30, 50, 53, 55};
            int[] offsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 15, 30, 47, 50, 52};
            if (GameCanvas.tickCount % 3 == 0) {
               SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, 16711680, 6499);
            }
            break;
         }
         default:
            // Any other flashType is a colour, filling the screen on even counts, so it blinks for
            // half the ticks.
            if (flashCount % 2 == 0) {
               SpriteRenderer.addRect(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, true, (byte)0, flashType, 6500);
            }
            break;
         }

      }
   }

   /**
    * While shakeTimer is nonzero, viewY moves by +shakeAmount on even frames and by -shakeAmount
    * on odd ones. It is clamped to the map's vertical range widened by shakeAmount on both ends.
    * Example: shakeAmount 2 on a map 20 tiles of 16 px tall with a 240x320 screen allows viewY
    * from -2 to 2 (the map is as tall as the screen).
    */
   static void updateShake() {
      if (shakeTimer != 0) {
         if (shakeTimer > 0) {
            --shakeTimer;
         }

         Camera.viewY = (short)(Camera.viewY + shakeDirection());
         Camera.viewY = (short)Math.max(Camera.viewY, -shakeAmount);
         Camera.viewY = (short)Math.min(Camera.viewY, Camera.mapSize[1] * Camera.tileHeight - Camera.screenHeight + shakeAmount);
      }
   }

   public static int shakeDirection() {
      return GameCanvas.tickCount % 2 == 0 ? shakeAmount : -shakeAmount;
   }

   /**
    * The same offset and clamp as updateShake, driven only by shakeActive with no countdown.
    */
   static void updateShakeAlt() {
      if (shakeActive) {
         if (shakeActive) {
         }

         Camera.viewY = (short)(Camera.viewY + shakeDirection());
         Camera.viewY = (short)Math.max(Camera.viewY, -shakeAmount);
         Camera.viewY = (short)Math.min(Camera.viewY, Camera.mapSize[1] * Camera.tileHeight - Camera.screenHeight + shakeAmount);
      }
   }

   /**
    * Draws only when verifyChecksumA returns false, in state 7 with needsReload set, outside
    * dialogActive and with eventFlags[3] at 1. It then draws the map name tag and image 68, anchored
    * 47 pixels in from the right edge and 2 above the bottom.
    */
   void drawHudOverlay(Graphics graphics, int x, int y) {
      if (!BattleState.verifyChecksumA()) {
         if (GameCanvas.screenState == 7 && SceneLoader.needsReload) {
            loadPhase = 80;
            if (!dialogActive) {
               loadPhase = 50;
               if (ScriptExpr.eventFlags[3] == 1) {
                  loadPhase = 60;
                  mapView.drawNameTag(x, y);
                  loadPhase = 70;
                  SpriteRenderer.addImage(7, 68, x + Camera.screenWidth - 47, y + Camera.screenHeight - 2, (byte)2, (byte)0, 10500);
               }
            }
         }

      }
   }

   /**
    * Drops NPCs, enemy targets, scene data, effects, sprite pack 8 and the loaded sprites;
    * enterLevel or onExitLevel then load the next set.
    */
   void clearScene() {
      npcs = null;
      enemyTargets = null;
      SceneLoader.clearSceneData();
      ActionQueue.queue.removeAllElements();
      SpriteRenderer.clearPack(8);
      ResourceLoader.unloadSprites();
   }

   /**
    * The order matters: packs and fighter tags load first, then music from pendingMusic, then the
    * per-level flags reset. The scene package comes next, then the queued hero placement, which
    * needs the package's NPCs. After that come map preparation, bombs and the sprite list built
    * from NPCs, the wait for the start sequence, the puzzles (which need NPCs) and view centring.
    */
   public void enterLevel() {
      DatabaseReaders game = GameCanvas.instance.game;
      mapView.clearCache();
      SpriteRenderer.clearPack(1);
      SpriteRenderer.clearPack(3);
      SpriteRenderer.loadPackSubset(0, levelTagsFor(17));
      SpriteRenderer.loadPackSubset(9, new String[]{"100"});
      SpriteRenderer.loadPackSubset(10, new String[]{"0"});
      collectStrings(partyIndices, levelNpcIds, mapView.cellGrid);
      SpriteRenderer.loadPackSubset(1, new String[]{"20"});
      SpriteRenderer.loadPackSubset(1, new String[]{"22"});
      SpriteRenderer.loadPackSubset(10, new String[]{"0"});
      ResourceLoader.loadFaces(new String[]{"0"});
      // pendingMusic is consumed here and reset to -1, so each request plays once.
      if (pendingMusic >= 0) {
         SaveStore.loadSlot(pendingMusic, true);
         pendingMusic = -1;
      }

      loadPhase = 0;
      bombsHidden = false;
      mapView.hintTimer = 0;
      mapView.hintReady = false;
      battleDone = false;
      Camera.setViewOffset(0, 0);
      loadPhase = 1;
      cursorMode = 0;
      followCamera = false;
      BattleScreen.noSkip = false;
      Camera.scrollStep = 10;
      BattleScreen.useAltLayout = true;
      GameCanvas.tickCount = 0;
      loadPhase = 2;
      heroIndex = 0;
      levelLoading = false;

      for(int i = 0; i < layerVisible.length; ++i) {
         layerVisible[i] = true;
      }

      // A loading message is shown before and after. Package errors are printed and entry
      // continues, so the following steps may see no new NPCs.
      if (scriptPending) {
         GameCanvas.showTitle("脚本" + levelId, false);

         try {
            SceneLoader.loadScenePackage(levelId);
         } catch (Exception e) {
            e.printStackTrace();
         }

         GameCanvas.showTitle("脚本" + levelId, true);
         scriptPending = false;
      }

      loadPhase = 3;
      this.applyNpcPosition();
      loadPhase = 4;
      mapView.enterStage();
      loadPhase = 5;
      MusicPlayer.play(Camera.mapTrack, -1);
      loadPhase = 6;
      Camera.setState((byte)0);
      loadPhase = 7;
      this.loadBombs();
      loadPhase = 8;
      scriptPending = false;
      buildScriptList();
      loadPhase = 9;
      loadPhase = 10;

      // Busy-waits until the scene loader reports the start sequence finished.
      while(!SceneLoader.isStartDone()) {
      }

      // heroSafe survives the level change, so the hero's safe mode is put back on the new NPC 0.
      if (heroSafe) {
         setNpcActive(0);
      }

      loadPhase = 11;
      SceneLoader.applyPackageCommands();
      loadPhase = 12;
      this.layoutBoard();
      this.initBrickPuzzle();
      loadPhase = 13;
      mapView.centerView(npcs[heroIndex].posX + 8, npcs[heroIndex].posY - 8);
      loadPhase = 14;
      // The second collectStrings uses packageTargets and the cell grid as they stand after the
      // package commands have run.
      collectStrings(partyIndices, levelNpcIds, mapView.cellGrid);
      System.out.println("关卡载入完成！" + levelId);
      loadPhase = 15;
   }

   /**
    * Fills an ellipse of the given size centred on the point, as a full 360-degree arc.
    */
   static void drawCenteredSprite(int centerX, int centerY, int width, int height, int color, int depth) {
      SpriteRenderer.addFilledArc(centerX - width / 2, centerY - height / 2, width, height, 0, 360, true, (byte)0, color, depth);
   }

   /**
    * Sprite tags per group number; any group not listed gives an empty array. enterLevel uses
    * group 17 and loadStage uses group 126.
    */
   static String[] levelTagsFor(int group) {
      switch(group) {
      case 0:
         return new String[]{"6", "7", "8", "9"};
      case 1:
         return new String[]{"0", "1", "2", "3", "4", "5"};
      case 10:
         return new String[]{"41", "61", "76", "77", "68", "42", "16", "17"};
      case 11:
         return new String[]{"41", "61", "76", "77", "68", "3", "4", "8", "11", "15", "27", "29", "42", "16", "17", "73", "71", "18", "12", "13", "0", "72", "84"};
      case 12:
         return new String[]{"12", "13", "53", "54"};
      case 13:
         return new String[]{"37", "38", "36", "35"};
      case 14:
         return new String[]{"57", "58", "59", "60", "53", "54", "55", "51", "2", "6", "62", "10", "11", "63", "65", "70", "18"};
      case 15:
         return new String[]{"0", "1", "3", "4", "5", "7", "8", "9", "12", "13", "14", "15", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "43", "44", "45", "46", "47", "48", "49", "50", "52", "56", "67", "69", "74", "75", "78"};
      case 16:
         return new String[]{"20", "22"};
      case 17:
         return new String[]{"0", "1", "2", "3", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18"};
      case 20:
         return new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "16", "17", "18", "49", "46", "81", "65", "56", "75", "34", "33", "32", "74", "22", "45", "39"};
      case 21:
         return new String[]{"30", "36"};
      case 25:
         return new String[]{"0", "1", "19", "39", "21", "22", "20", "3", "16", "17", "18", "12", "13", "49", "9", "15", "10", "46", "33", "34", "51", "2", "65", "6", "43", "45"};
      case 30:
         return new String[]{"0", "1", "2", "9", "26", "46", "49", "25", "10", "18", "39", "23", "24", "44", "16", "17", "15", "12", "13", "46", "65"};
      case 35:
         return new String[]{"0", "1", "2", "10", "12", "13", "16", "17", "18", "25", "39", "44", "46", "65", "49", "65", "69", "78", "79"};
      case 40:
         return new String[]{"0", "1", "12", "13", "16", "17", "15", "24", "27", "18", "30", "39", "46", "49", "10"};
      case 45:
         return new String[]{"0", "18", "39", "12", "13", "31", "32", "16", "17"};
      case 46:
         return new String[]{"0", "18", "16", "17"};
      case 47:
         return new String[]{"67", "16", "17", "0", "18", "70"};
      case 80:
         return new String[]{"12", "13", "15", "25", "26", "44", "46", "52", "54", "61", "62", "64"};
      case 81:
      case 83:
         return new String[]{"3", "10", "11", "12", "13", "15", "25", "43", "45", "46", "52", "54", "61", "62", "64"};
      case 82:
         return new String[]{"12", "13", "15", "25", "26", "44", "46", "52", "54", "61", "62", "64"};
      case 110:
         return new String[]{"18", "22", "36", "69"};
      case 111:
         return new String[]{"18", "21", "36", "69"};
      case 120:
         return new String[]{"0", "6", "7", "8", "9", "12", "13", "16", "27", "28", "33", "34", "35", "36", "37", "38", "39", "40", "41", "42"};
      case 121:
         return new String[]{"1", "2", "3", "4", "5", "10", "11", "14", "15", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "29", "30", "31", "32", "47", "48", "49", "50", "51", "52", "53", "54", "55", "56", "57", "58"};
      case 122:
         return new String[]{"0", "1", "2", "4", "6", "7", "8", "9", "10", "11", "12", "13", "14", "16", "17", "18", "19", "20", "21", "23", "24", "25", "26", "27", "29", "31", "33", "34", "35", "36", "37", "38", "39", "40", "", "", "", "", "", "", "", "", "", ""};
      case 123:
         return new String[]{"0", "19", "20", "22", "23"};
      case 124:
         return new String[]{"3"};
      case 125:
         return new String[]{"15"};
      case 126:
         return new String[]{"0", "22"};
      default:
         return new String[0];
      }
   }

   /**
    * Stores the hero's current position and facing as the queued placement, so the next level
    * entry puts the hero back on the same spot, then hands over to the battle menu.
    */
   public void fireAttack() {
      npcs[0].lowerBound = 30;
      setNpcPending(npcs[heroIndex].posX, npcs[heroIndex].posY, npcs[heroIndex].facing, npcs[heroIndex].active);
      menu.initBattle();
      BattleScreen.setState((byte)-1);
   }

   /**
    * Lifts MusicPlayer.disabled only around the call that restarts the map track. Party members at
    * 0 hp or less come back with 1, the saved effect list is restored and the view is re-centred
    * on the hero.
    */
   public void resumeFromBattle() {
      levelLoading = false;
      BattleScreen.effectQueue.removeAllElements();
      MusicPlayer.disabled = false;
      MusicPlayer.play(Camera.mapTrack, -1);
      MusicPlayer.disabled = true;

      for(int i = 0; i < partyIndices.length; ++i) {
         if (heroes[partyIndices[i]].hp <= 0) {
            heroes[partyIndices[i]].hp = 1;
         }
      }

      ActionQueue.queue.removeAllElements();

      for(int i = 0; i < savedBag.size(); ++i) {
         ActionQueue.queue.addElement(savedBag.elementAt(i));
      }

      bombsPaused = false;
      mapView.centerView(npcs[heroIndex].posX + 8, npcs[heroIndex].posY - 8);
   }

   /**
    * Queues one enemy for the next battle that is not built from the map grid: kind, level and
    * flags as bytes, plus its name.
    */
   public static void addPendingMessage(int kind, int level, int flags, String text) {
      pendingMsgKinds.addElement(new byte[]{(byte)kind, (byte)level, (byte)flags});
      pendingMsgTexts.addElement(new String(text));
   }

   static void drawHeroEffect2(int color, int depth) {
      SpriteRenderer.addRect(Camera.viewX, Camera.viewY - 20, Camera.screenWidth, Camera.screenHeight + 40, true, (byte)0, color, depth);
   }

   /**
    * Sets both cooldowns on NPC 0 to 30; updateBombs sends chasing bombs back to patrol while
    * either one is between 0 and 28. It then builds the enemy list, parks the live effect list in
    * savedBag, remembers the current track as mapMusic for resumeFromBattle and plays the battle
    * track.
    */
   public static void enterBattle(boolean isNormal, boolean isBoss, boolean noSkip, int mode) {
      battleIsBoss = isBoss;
      battleIsNormal = isNormal;
      npcs[0].lowerBound = 30;
      npcs[0].upperBound = 30;
      loadEnemyList(isNormal, mode);
      npcs[heroIndex].update();
      BattleScreen.useAltLayout = isBoss;
      BattleScreen.noSkip = noSkip;
      battleMode = mode;
      GameCanvas.setState((byte)20);
      savedBag.removeAllElements();

      for(int i = 0; i < ActionQueue.queue.size(); ++i) {
         savedBag.addElement(ActionQueue.queue.elementAt(i));
      }

      ActionQueue.queue.removeAllElements();
      Camera.mapTrack = MusicPlayer.currentTrack;
      MusicPlayer.disabled = false;
      MusicPlayer.play(MusicPlayer.MODE_LOOP, -1);
      MusicPlayer.disabled = true;
      GameCanvas.setState((byte)104);
   }

   /**
    * Grid mode reads row group of cellGrid: each non-negative cell becomes an enemy with level
    * 100, the map flags and its section name. Otherwise the pending queues are copied in order and
    * then emptied. A missing grid row leaves the previous enemy list untouched.
    */
   static void loadEnemyList(boolean fromGrid, int group) {
      if (fromGrid) {
         int count = countEnemies(group);
         if (count == -1) {
            System.out.println("没有敌人");
            return;
         }

         enemyTargets = new byte[count][3];
         enemyNames = new String[count];

         int n = 0;

         for(int i = 0; i < mapView.cellGrid[group].length; ++i) {
            if (mapView.cellGrid[group][i] >= 0) {
               enemyTargets[n][0] = (byte)mapView.cellGrid[group][i];
               enemyTargets[n][1] = 100;
               enemyTargets[n][2] = mapView.flags;
               enemyNames[n] = ResourceLoader.sectionNames[enemyTargets[n][0]];
               ++n;
            }
         }
      } else {
         int count = pendingMsgKinds.size();
         enemyTargets = new byte[count][3];
         enemyNames = new String[count];

         for(int i = 0; i < enemyTargets.length; ++i) {
            byte[] entry = (byte[])pendingMsgKinds.elementAt(i);
            enemyTargets[i][0] = entry[0];
            enemyTargets[i][1] = entry[1];
            enemyTargets[i][2] = entry[2];
            String name = (String)pendingMsgTexts.elementAt(i);
            enemyNames[i] = name;
         }

         pendingMsgKinds.removeAllElements();
         pendingMsgTexts.removeAllElements();
      }

   }

   /**
    * Returns -1 when there is no grid or no such row; otherwise the number of non-negative cells
    * in the row, which may be 0.
    */
   static int countEnemies(int group) {
      if (mapView.cellGrid == null) {
         return -1;
      } else if (mapView.cellGrid.length <= group) {
         return -1;
      } else {
         int count = 0;

         for(int i = 0; i < mapView.cellGrid[group].length; ++i) {
            if (mapView.cellGrid[group][i] >= 0) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Skipped entirely when verifyChecksumB returns true, leaving the old bombs in place. The table
    * key is the stage number padded to two digits: stage 7 reads "07", stage 12 reads "12". Every
    * bomb starts patrolling with timer 6, a random frame and flip 0.
    */
   public void loadBombs() {
      if (!BattleState.verifyChecksumB()) {
         this.bombs = null;
         short[][] data = ResourceLoader.loadShortTable("/data/bomb.pak", (Camera.stage < 10 ? "0" : "") + Camera.stage);
         if (data == null) {
            System.out.println("关卡: " + Camera.stage + " 敌人未载入！");
            return;
         }

         this.bombs = new short[data.length][9];

         for(int i = 0; i < this.bombs.length; ++i) {
            this.bombs[i][0] = data[i][0];
            this.bombs[i][1] = data[i][1];
            this.bombs[i][2] = data[i][2];
            this.bombs[i][3] = data[i][3];
            this.bombs[i][4] = 1;
            this.bombs[i][5] = 6;
            this.bombs[i][7] = (short)SpriteRenderer.randomUpTo(2);
            this.bombs[i][8] = 0;
         }

      }
   }

   /**
    * Integer division truncates toward zero: from (0,0) to (30,-7) in 10 steps gives (3,0). When
    * both parts come out as 0, the result becomes (1,1), so a chasing bomb always moves.
    */
   public static short[] stepVector(int fromX, int fromY, int toX, int toY, int steps) {
      short[] step = new short[2];
      step[0] = (short)((toX - fromX) / steps);
      step[1] = (short)((toY - fromY) / steps);
      if (step[0] == 0 && step[1] == 0) {
         step[0] = 1;
         step[1] = 1;
      }

      return step;
   }

   // Bomb rows: [0] battle group, [1] x, [2] y, [3] direction, [4] state, [5] timer, [6] approach steps, [7] frame, [8] flip.
   public void updateBombs() {
      // The hero reference point is (posX + 8, posY - 8), the same point that drawBombs and
      // centerView use as the hero's centre.
      if (this.bombs != null && !bombsPaused && !bombsHidden) {
         int heroX = npcs[heroIndex].posX + 8;
         int heroY = npcs[heroIndex].posY - 8;

         for(int i = 0; i < this.bombs.length; ++i) {
            // State 3 follows a fight. It counts ticks in [5] up to 450 and then, while
            // needsReload holds, returns the bomb to patrol.
            if (this.bombs[i][4] == 3) {
               if (++this.bombs[i][5] >= 450 && SceneLoader.needsReload) {
                  this.bombs[i][4] = 1;
                  this.bombs[i][5] = 0;
               }
            } else {
               switch(this.bombs[i][4]) {
               case 0:
                  // State 0 waits until the hero is within 30 pixels on both axes and not safe,
                  // then starts a chase with 10 approach steps.
                  if (Math.abs(this.bombs[i][1] - heroX) < 31 && Math.abs(this.bombs[i][2] - heroY) < 31 && !heroSafe) {
                     this.bombs[i][4] = 2;
                     this.bombs[i][6] = 10;
                  }
                  break;
               case 1: {
                  // Directions: 0 up, 1 right, 2 down, 3 left, at 4 pixels per tick. After 13
                  // ticks, XOR with 2 reverses the direction (0 and 2, 1 and 3). [8] turns the
                  // sprite toward the x motion.
                  int moveX = this.bombs[i][3] == 1 ? 1 : (this.bombs[i][3] == 3 ? -1 : 0);
                  int moveY = this.bombs[i][3] == 2 ? 1 : (this.bombs[i][3] == 0 ? -1 : 0);
                  if (moveX > 0) {
                     this.bombs[i][8] = 1;
                  }

                  if (moveX < 0) {
                     this.bombs[i][8] = 0;
                  }

                  this.bombs[i][1] += 4 * moveX;
                  this.bombs[i][2] += 4 * moveY;
                  if (++this.bombs[i][5] > 12) {
                     this.bombs[i][5] = 0;
                     this.bombs[i][3] ^= 2;
                  }

                  if (Math.abs(this.bombs[i][1] - heroX) < 31 && Math.abs(this.bombs[i][2] - heroY) < 31 && !heroSafe) {
                     this.bombs[i][4] = 2;
                     this.bombs[i][6] = 10;
                  }
                  break;
               }
               case 2:
                  // During either cooldown window or while the hero is safe, this bomb returns to
                  // patrol and the method returns, so the bombs after it skip this tick.
                  if (npcs[0].upperBound >= 0 && npcs[0].upperBound <= 28 || heroSafe || npcs[0].lowerBound >= 0 && npcs[0].lowerBound <= 28) {
                     this.bombs[i][4] = 1;
                     return;
                  }

                  // Each chase tick divides the remaining distance by [6], which falls from 10 to
                  // 1, so the bomb closes in faster. Example: 30 px away at 10 steps moves 3, then
                  // 27 / 9 moves 3 again. Leaving the 31-pixel box sends it back to patrol.
                  if (Math.abs(this.bombs[i][1] - heroX) < 31 && Math.abs(this.bombs[i][2] - heroY) < 31) {
                     short[] step = stepVector(this.bombs[i][1], this.bombs[i][2], heroX, heroY, this.bombs[i][6]);
                     this.bombs[i][3] = this.bombDirection(this.bombs[i][1], this.bombs[i][2], heroX, heroY);
                     if (this.bombs[i][6] > 1) {
                        --this.bombs[i][6];
                     }

                     if (step[0] > 0) {
                        this.bombs[i][8] = 1;
                     }

                     if (step[0] < 0) {
                        this.bombs[i][8] = 0;
                     }

                     this.bombs[i][1] += step[0];
                     this.bombs[i][2] += step[1];
                     // Contact means within 4 pixels while the game is in state 7 and the hero
                     // rests on its anchor (posY one below anchorY). The bomb then waits in state
                     // 3, and with needsReload a normal battle starts with group [0].
                     if (Math.abs(this.bombs[i][1] - heroX) < 5 && Math.abs(this.bombs[i][2] - heroY) < 5 && GameCanvas.screenState == 7 && npcs[heroIndex].posX == npcs[heroIndex].anchorX && npcs[heroIndex].posY == npcs[heroIndex].anchorY + 1) {
                        this.bombs[i][4] = 3;
                        if (SceneLoader.needsReload) {
                           enterBattle(true, false, false, this.bombs[i][0]);
                        }
                     }
                     break;
                  }

                  this.bombs[i][4] = 1;
                  break;
               default:
                  break;
               }

               // The animation frame alternates 0 and 1 each tick for every bomb not in state 3.
               if (++this.bombs[i][7] >= 2) {
                  this.bombs[i][7] = 0;
               }
            }
         }

      }
   }

   /**
    * Prefers the horizontal direction, falling back to vertical only when the x values are equal;
    * equal points give 0.
    */
   private short bombDirection(int fromX, int fromY, int toX, int toY) {
      if (fromX < toX) {
         return 1;
      } else if (fromX > toX) {
         return 3;
      } else if (fromY < toY) {
         return 2;
      } else {
         return 0;
      }
   }

   /**
    * Draws a 14 by 6 shadow ellipse at depth 30, then the 21 by 41 body frame taken from source x
    * 20 * frame and flipped by [8]. The body depth grows with y.
    */
   public void drawBombs() {
      if (this.bombs != null && !bombsPaused && !bombsHidden) {
         for(int i = 0; i < this.bombs.length; ++i) {
            if (this.bombs[i][4] != 3) {
               drawCenteredSprite(this.bombs[i][1], this.bombs[i][2], 14, 6, 0, 30);
               SpriteRenderer.addImageRegion(7, 0, this.bombs[i][1] - 11, this.bombs[i][2] - 4, 20 * this.bombs[i][7], 0, 21, 41, (byte)2, this.bombs[i][8] == 0 ? (byte)0 : (byte)1, this.bombs[i][2] + 1000);
            }
         }

      }
   }

   /**
    * Each record holds a short-prefixed UTF-8 name and label, then bytes and shorts in a fixed
    * order. level holds the definition's own index, which tryEquipFromBag compares. For quality-17
    * pieces, id is (index - typeBase) * 3 and grade 0. On a read error the message prints, and
    * entries not yet read stay null.
    */
   static void readEquipmentData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         equipDefs = new Equipment[count];

         for(int i = 0; i < equipDefs.length; ++i) {
            equipDefs[i] = new Equipment();
            equipDefs[i].level = (short)i;
            byte[] nameBytes = new byte[stream.readShort()];
            stream.readFully(nameBytes);
            equipDefs[i].name = new String(nameBytes, "UTF-8");
            byte[] labelBytes = new byte[stream.readShort()];
            stream.readFully(labelBytes);
            equipDefs[i].label = new String(labelBytes, "UTF-8");
            equipDefs[i].quality = stream.readByte();
            equipDefs[i].maxRarity = stream.readByte();
            equipDefs[i].category = stream.readByte();
            equipDefs[i].attackStat = stream.readShort();
            equipDefs[i].defenseStat = stream.readShort();
            equipDefs[i].critStat = stream.readShort();
            equipDefs[i].speedStat = stream.readShort();
            equipDefs[i].hitStat = stream.readShort();
            equipDefs[i].dodgeStat = stream.readShort();
            equipDefs[i].rawSpeed = stream.readShort();
            equipDefs[i].rarity = stream.readByte();
            equipDefs[i].extraStat = stream.readShort();
            equipDefs[i].sortOrder = stream.readShort();
            equipDefs[i].magicStat = stream.readShort();
            equipDefs[i].bonusStat = stream.readShort();
            equipDefs[i].tier = stream.readByte();
            equipDefs[i].slot = stream.readByte();
            if (equipDefs[i].quality == 17) {
               equipDefs[i].id = (equipDefs[i].level - Equipment.typeBase) * 3;
               equipDefs[i].kind = 0;
            }
         }
      } catch (Exception e) {
         System.out.println("equipment data error!");
      }

   }

   /**
    * Each suit is a name, then three (byte stat, short bonus) pairs stored in one row of six.
    * faceNames holds eight stat labels, one for each total in sumSuitBonus.
    */
   static void readSuitData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         ResourceLoader.spriteNames = new String[count];
         ResourceLoader.spriteTable = new short[count][6];
         ResourceLoader.faceNames = new String[]{"精", "神", "怒", "攻击", "防御", "闪避", "暴击", "抗性"};

         for(int i = 0; i < ResourceLoader.spriteNames.length; ++i) {
            byte[] nameBytes = new byte[stream.readShort()];
            stream.readFully(nameBytes);
            ResourceLoader.spriteNames[i] = new String(nameBytes, "UTF-8");
            ResourceLoader.spriteTable[i][0] = (short)stream.readByte();
            ResourceLoader.spriteTable[i][1] = stream.readShort();
            ResourceLoader.spriteTable[i][2] = (short)stream.readByte();
            ResourceLoader.spriteTable[i][3] = stream.readShort();
            ResourceLoader.spriteTable[i][4] = (short)stream.readByte();
            ResourceLoader.spriteTable[i][5] = stream.readShort();
         }
      } catch (Exception e) {
         System.out.println("suit data error!");
      }

   }

   /**
    * Each record is a kind byte, a short-prefixed UTF-8 text, a short value and two level bytes.
    */
   static void readDeityData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         ResourceLoader.records = new EntryRecord[count];

         for(int i = 0; i < count; ++i) {
            ResourceLoader.records[i] = new EntryRecord();
            ResourceLoader.records[i].kind = stream.readByte();
            byte[] textBytes = new byte[stream.readShort()];
            stream.readFully(textBytes);
            ResourceLoader.records[i].text = new String(textBytes, "UTF-8");
            ResourceLoader.records[i].value = stream.readShort();
            ResourceLoader.records[i].minLevel = stream.readByte();
            ResourceLoader.records[i].maxLevel = stream.readByte();
         }
      } catch (Exception e) {
         System.out.println("deity data error!");
      }

   }

   /**
    * Sums the first pieces (stat, bonus) pairs of the suit row. Stat 0 marks an empty pair; other
    * stats are 1-based. Example: row {4,10,5,20,0,0} with pieces 2 gives totals[3] = 10 and
    * totals[4] = 20.
    */
   static int[] sumSuitBonus(int suitIndex, int pieces) {
      int[] totals = new int[8];

      for(int i = 0; i < totals.length; ++i) {
         totals[i] = 0;
      }

      short[] suit = ResourceLoader.spriteTable[suitIndex];

      for(int i = pieces - 1; i >= 0; --i) {
         short stat = suit[i * 2];
         short bonus = suit[i * 2 + 1];
         if (stat != 0) {
            totals[stat - 1] += bonus;
         }
      }

      return totals;
   }

   /**
    * Each consumable is a name, a label and a fixed sequence of bytes and shorts. slot is set to
    * the record's own index, and the usable byte counts only when it equals 1.
    */
   static void readItemData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         consumableDefs = new ItemCategory[count];

         for(int i = 0; i < consumableDefs.length; ++i) {
            consumableDefs[i] = new ItemCategory();
            consumableDefs[i].slot = i;
            byte[] nameBytes = new byte[stream.readShort()];
            stream.readFully(nameBytes);
            consumableDefs[i].name = new String(nameBytes, "UTF-8");
            byte[] labelBytes = new byte[stream.readShort()];
            stream.readFully(labelBytes);
            consumableDefs[i].label = new String(labelBytes, "UTF-8");
            consumableDefs[i].maxRarity = stream.readByte();
            consumableDefs[i].category = stream.readByte();
            consumableDefs[i].tier = stream.readByte();
            consumableDefs[i].subType = stream.readByte();
            consumableDefs[i].level = stream.readByte();
            consumableDefs[i].price = stream.readShort();
            consumableDefs[i].maxStack = stream.readByte();
            consumableDefs[i].weight = stream.readShort();
            consumableDefs[i].durability = stream.readByte();
            byte usableFlag = stream.readByte();
            consumableDefs[i].usable = usableFlag == 1;
            consumableDefs[i].bindType = stream.readByte();
            consumableDefs[i].flags = stream.readByte();
            consumableDefs[i].sortOrder = stream.readShort();
            consumableDefs[i].rarity = stream.readByte();
         }
      } catch (Exception e) {
         System.out.println("item data error!");
      }

   }

   /**
    * Each talent has six per-level lists stored as comma-separated text, each parsed to levelCount
    * values. A list that does not parse becomes null. Only IOException is caught, so a number that
    * fails to parse is not handled here.
    */
   static void readTalentData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         talentDefs = new RefineData[count];

         for(int i = 0; i < count; ++i) {
            RefineData talent = new RefineData();
            byte[] bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.name = new String(bytes, "UTF-8");
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.desc = new String(bytes, "UTF-8");
            talent.type = stream.readByte();
            talent.grade = stream.readByte();
            talent.levelCount = stream.readByte();
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelShorts = parseShortList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelBytes = parseByteList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelMaxes = parseShortList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelFlags = parseByteList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelCosts = parseShortList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            talent.levelPowers = parseShortList(ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ","), talent.levelCount);
            talent.code = stream.readByte();
            talent.prerequisite = stream.readByte();
            talent.rarity = stream.readByte();
            talent.seq = stream.readByte();
            talent.flagBits = stream.readByte();
            talentDefs[i] = talent;
         }
      } catch (IOException e) {
         System.out.println("talent data exception!");
      }

   }

   /**
    * Returns -1 when the unit has no equipment array or slot 5 does not hold equipIndex; otherwise
    * the grade of that definition.
    */
   static byte equippedGrade(Unit unit, int equipIndex) {
      if (unit.equipment == null) {
         return -1;
      } else {
         byte grade = -1;
         if (unit.equipment[5] != null && unit.equipment[5][0] == equipIndex) {
            grade = equipDefs[equipIndex].kind;
         }

         return grade;
      }
   }

   // A single token is repeated for every level; "null" yields no list.
   private static byte[] parseByteList(String[] tokens, int count) {
      // Example with count 3: "5" gives {5,5,5}, "1,2,3" gives {1,2,3}, and "1,2" gives null
      // because the counts differ.
      if (tokens[0].equals("null")) {
         return null;
      } else {
         byte[] values = new byte[count];
         if (tokens.length == 1) {
            for(int i = 0; i < count; ++i) {
               values[i] = Byte.parseByte(tokens[0]);
            }
         } else {
            if (tokens.length != count) {
               return null;
            }

            for(int i = 0; i < tokens.length; ++i) {
               values[i] = Byte.parseByte(tokens[i]);
            }
         }

         return values;
      }
   }

   /**
    * Same rules as parseByteList for shorts: one token fills every level, "null" or a count
    * mismatch gives null.
    */
   private static short[] parseShortList(String[] tokens, int count) {
      if (tokens[0].equals("null")) {
         return null;
      } else {
         short[] values = new short[count];
         if (tokens.length == 1) {
            for(int i = 0; i < count; ++i) {
               values[i] = Short.parseShort(tokens[0]);
            }
         } else {
            if (tokens.length != count) {
               return null;
            }

            for(int i = 0; i < tokens.length; ++i) {
               values[i] = Short.parseShort(tokens[i]);
            }
         }

         return values;
      }
   }

   /**
    * Reads the group count, then for each group a short that is skipped, the piece count and the
    * pieces. Each piece has a length, one raw first value, then values mapped through
    * UnitData.lookupValue. A missing file returns early, and IO errors are swallowed, leaving the
    * table partly filled.
    */
   public void loadGroupData() {
      DataInputStream stream = SpriteRenderer.openResource("/data/eftGroup.dat");

      try {
         if (stream == null) {
            return;
         }

         short groupCount = stream.readShort();
         ResourceLoader.pieceTable = new short[groupCount][][];

         for(int i = 0; i < groupCount; ++i) {
            stream.readShort();
            short pieceCount = stream.readShort();
            ResourceLoader.pieceTable[i] = new short[pieceCount][];

            for(int j = 0; j < pieceCount; ++j) {
               short length = stream.readShort();
               ResourceLoader.pieceTable[i][j] = new short[length];
               ResourceLoader.pieceTable[i][j][0] = stream.readShort();

               for(int k = 1; k < length; ++k) {
                  ResourceLoader.pieceTable[i][j][k] = (short)UnitData.lookupValue(stream.readShort());
               }
            }
         }

         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * Reads skills (keys, then raw tables whose rows keep their first value and map the rest
    * through lookupValue), then UnitData.labels, ids and table. skills[i].load runs only after all
    * of those have been read.
    */
   static void loadSkillData() {
      DataInputStream stream = SpriteRenderer.openResource("/data/skill.dat");

      try {
         if (stream == null) {
            return;
         }

         short skillCount = stream.readShort();
         skills = new UnitData[skillCount];

         for(int i = 0; i < skillCount; ++i) {
            skills[i] = new UnitData();
            short keyCount = stream.readShort();
            skills[i].rawValues = new short[keyCount];

            for(int j = 0; j < keyCount; ++j) {
               skills[i].rawValues[j] = stream.readShort();
            }

            short rowCount = stream.readShort();
            skills[i].rawTable = new short[rowCount][];

            for(int j = 0; j < rowCount; ++j) {
               short length = stream.readShort();
               skills[i].rawTable[j] = new short[length];
               skills[i].rawTable[j][0] = stream.readShort();

               for(int k = 1; k < length; ++k) {
                  skills[i].rawTable[j][k] = (short)UnitData.lookupValue(stream.readShort());
               }
            }
         }

         short labelCount = stream.readShort();
         UnitData.labels = new String[labelCount];

         for(int i = 0; i < labelCount; ++i) {
            byte[] labelBytes = new byte[stream.readShort()];
            stream.readFully(labelBytes);
            UnitData.labels[i] = new String(labelBytes, "UTF-8");
         }

         short idCount = stream.readShort();
         UnitData.keys = new int[idCount];

         for(int i = 0; i < idCount; ++i) {
            UnitData.keys[i] = stream.readInt();
         }

         short tableCount = stream.readShort();
         UnitData.table = new short[tableCount][];

         for(int i = 0; i < tableCount; ++i) {
            short length = stream.readShort();
            UnitData.table[i] = new short[length];

            for(int j = 0; j < length; ++j) {
               UnitData.table[i][j] = stream.readShort();
            }
         }

         for(int i = 0; i < skills.length; ++i) {
            skills[i].load(i);
         }

         stream.close();
      } catch (IOException e) {
      }

   }

   /**
    * Each entry holds six comma-separated byte lists, one per inner slot.
    */
   static void readRoleEquipTypes(DataInputStream stream) {
      try {
         ResourceLoader.fighterFrames = new byte[stream.readShort()][][];

         for(int i = 0; i < ResourceLoader.fighterFrames.length; ++i) {
            ResourceLoader.fighterFrames[i] = new byte[6][];

            for(int j = 0; j < ResourceLoader.fighterFrames[i].length; ++j) {
               byte[] bytes = new byte[stream.readShort()];
               stream.readFully(bytes);
               String[] tokens = ScriptExpr.splitTokens(new String(bytes, "UTF-8"), ",");
               ResourceLoader.fighterFrames[i][j] = new byte[tokens.length];

               for(int k = 0; k < tokens.length; ++k) {
                  ResourceLoader.fighterFrames[i][j][k] = (byte)ScriptExpr.getIntValue(tokens[k]);
               }
            }
         }
      } catch (Exception e) {
         System.out.println("roleEquipType data error!");
      }

   }

   /**
    * Each fighter record has an optional effect list, numeric fields in mapCells, a section
    * offset, an optional frame list, one more byte and a name. mapCells column 0 is the tag
    * collectStrings preloads, and sectionNames supplies enemy names to loadEnemyList.
    */
   static void readFighterData(DataInputStream stream) {
      try {
         short count = stream.readShort();
         ResourceLoader.effectBytes = new byte[count][];
         ResourceLoader.sectionOffsets = new int[count];
         ResourceLoader.frameBytes = new byte[count][];
         ResourceLoader.mapCells = new short[count][12];
         ResourceLoader.sectionNames = new String[count];

         for(int i = 0; i < count; ++i) {
            byte[] bytes = new byte[stream.readShort()];
            stream.readFully(bytes);
            String text = new String(bytes, "UTF-8");
            if (text.equals("null")) {
               ResourceLoader.effectBytes[i] = null;
            } else {
               String[] tokens = ScriptExpr.splitTokens(text, ",");
               ResourceLoader.effectBytes[i] = new byte[tokens.length];

               for(int j = 0; j < tokens.length; ++j) {
                  ResourceLoader.effectBytes[i][j] = (byte)ScriptExpr.getIntValue(tokens[j]);
               }
            }

            ResourceLoader.mapCells[i][0] = (short)stream.readByte();
            ResourceLoader.mapCells[i][1] = (short)stream.readByte();
            ResourceLoader.sectionOffsets[i] = stream.readInt();
            ResourceLoader.mapCells[i][2] = stream.readShort();
            ResourceLoader.mapCells[i][3] = stream.readShort();
            ResourceLoader.mapCells[i][4] = stream.readShort();
            ResourceLoader.mapCells[i][5] = stream.readShort();
            ResourceLoader.mapCells[i][6] = stream.readShort();
            ResourceLoader.mapCells[i][7] = stream.readShort();
            ResourceLoader.mapCells[i][8] = (short)stream.readByte();
            ResourceLoader.mapCells[i][9] = stream.readShort();
            ResourceLoader.mapCells[i][10] = stream.readShort();
            byte[] frameText = new byte[stream.readShort()];
            stream.readFully(frameText);
            String frames = new String(frameText, "UTF-8");
            if (frames.equals("null")) {
               ResourceLoader.frameBytes[i] = null;
            } else {
               String[] tokens = ScriptExpr.splitTokens(frames, ",");
               ResourceLoader.frameBytes[i] = new byte[tokens.length];

               for(int j = 0; j < tokens.length; ++j) {
                  ResourceLoader.frameBytes[i][j] = (byte)ScriptExpr.getIntValue(tokens[j]);
               }
            }

            ResourceLoader.mapCells[i][11] = (short)stream.readByte();
            byte[] nameBytes = new byte[stream.readShort()];
            stream.readFully(nameBytes);
            ResourceLoader.sectionNames[i] = new String(nameBytes, "UTF-8");
         }
      } catch (Exception e) {
         System.out.println("fighter data error!");
      }

   }

   /**
    * Reads a count and then fixed 7-byte records.
    */
   static void readFormulaData(DataInputStream stream) {
      try {
         ResourceLoader.cellBytes = new byte[stream.readShort()][];
         int recordSize = 7;

         for(int i = 0; i < ResourceLoader.cellBytes.length; ++i) {
            ResourceLoader.cellBytes[i] = new byte[recordSize];

            for(int j = 0; j < ResourceLoader.cellBytes[i].length; ++j) {
               ResourceLoader.cellBytes[i][j] = stream.readByte();
            }
         }
      } catch (Exception e) {
         System.out.println("formula data error!");
      }

   }

   static void initHero(int index, byte[] data, String name) {
      heroes[index] = new Unit();
      heroes[index].init(data, name);
   }

   /**
    * Builds three heroes, each from {index, 100, level} and its name, plus five blank spare units.
    */
   static void initHeroes(String[] names, short[] levels) {
      heroes = new Unit[3];
      enemyUnits = new Unit[5];

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i] = new Unit();
      }

      for(int i = 0; i < heroes.length; ++i) {
         initHero(i, new byte[]{(byte)i, 100, (byte)levels[i]}, names[i]);
      }

   }

   /**
    * Example: level 1 gives (6 + 0) * 21 / 40 = 3, and with step 2 this rounds to 4. Level 10
    * gives (33 + 90) * 120 / 40 = 369, and with step 5 this rounds to 370.
    */
   public static int expForLevel(int level) {
      int exp = (3 * (level + 1) + (level - 1) * level) * (11 * level + 10) / 40;
      return roundToStep(exp, expStepFor(exp));
   }

   /**
    * The rounding step grows with the digit count: 3 digits use 5, 4 use 10, 5 use 50, 6 use 100,
    * and anything else uses 2.
    */
   private static int expStepFor(int value) {
      switch(SpriteRenderer.digitCount(value)) {
      case 3:
         return 5;
      case 4:
         return 10;
      case 5:
         return 50;
      case 6:
         return 100;
      default:
         return 2;
      }
   }

   /**
    * Rounds the magnitude half up to a multiple of step and keeps the sign. Because step / 2 is
    * integer division, with step 5 a remainder of 2 already rounds up: 367 becomes 370. Zero stays
    * zero.
    */
   private static int roundToStep(int value, int step) {
      int magnitude = Math.abs(value);
      return (magnitude / step + (magnitude % step >= step / 2 ? 1 : 0)) * step * (value > 0 ? 1 : -1);
   }

   /**
    * Acts only on a hero in state -2, queuing state -1 and clearing pending.
    */
   public static void resetNpcStatus() {
      if (npcs[heroIndex].state == -2) {
         npcs[heroIndex].setNextState(-1);
         npcs[heroIndex].pending = false;
      }

   }

   /**
    * Enters state 14 and sets battleDone, the game-clear flag (script fGamePass) on which state 14
    * goes to the clear screen 16; initLevel and enterLevel clear it.
    */
   public static void startFight() {
      GameCanvas.setState((byte)14);
      battleDone = true;
   }

   static void updateHeroes(short[] indices) {
      for(int i = 0; i < indices.length; ++i) {
         heroes[indices[i]].syncStats();
      }

   }

   /**
    * Actions 10 and 11 keep the current GameCanvas state; other actions switch to state 1 first.
    * The kind is stored before the timer task is created so that the task can read it.
    */
   public void scheduleAction(byte action, byte kind) {
      if (action != 10 && action != 11) {
         GameCanvas.setState((byte)1);
      }

      this.pendingKind = kind;
      this.scheduleTimerTask(action);
   }

   /**
    * Schedules the task after GMIDlet.frameDelay milliseconds on the shared Timer, clearing
    * timerBusy first.
    */
   public void scheduleTimerTask(byte action) {
      timerBusy = false;
      timer.schedule(new ScheduledAction(this, action), GMIDlet.frameDelay);
   }

   /**
    * Clears pending on NPC 0 and starts its animation with true; deactivateFirstNpc does the same
    * with false.
    */
   public static void activateFirstNpc() {
      npcs[0].pending = false;
      npcs[0].startAnimation(true);
   }

   public static void deactivateFirstNpc() {
      npcs[0].pending = false;
      npcs[0].startAnimation(false);
   }

   /**
    * Starts a battle only when verifyChecksumB returns false.
    */
   public void onRestartKey() {
      if (!BattleState.verifyChecksumB()) {
         this.fireAttack();
      }
   }

   public void onMenuEnter() {
      menu.releaseUnits();
      GameCanvas.setState((byte)23);
   }

   public void onBack() {
   }

   public void onTimerTick() {
      loadPhase = 9990;
      loadPhase = 8099;
   }

   /**
    * Reloads the current level in place, and only when verifyChecksumB returns false.
    */
   public void onResetLevel() {
      if (!BattleState.verifyChecksumB()) {
         this.clearScene();
         this.enterLevel();
      }
   }

   public void onStartLevel() {
      SpriteRenderer.clearPack(6);
      this.enterLevel();
   }

   /**
    * Clears the scene, then reloads pack 6 and tag 22 of pack 1.
    */
   public void onExitLevel() {
      this.clearScene();
      SpriteRenderer.loadPack(6);
      SpriteRenderer.loadPackSubset(1, new String[]{"22"});
   }

   public void onMenuOpen() {
      this.loadStage(1);
   }

   public void onMenuSelect() {
      this.loadStage(2);
   }

   public void onMenuClose() {
      this.loadStage(3);
   }

   public void onPause() {
      SpriteRenderer.loadPack(11);
   }

   public void onResume() {
   }

   /**
    * Releases battle units and fighters before clearing the scene and reloading pack 6.
    */
   public void onGameOver() {
      menu.releaseUnits();
      ResourceLoader.unloadFighters();
      this.clearScene();
      SpriteRenderer.loadPack(6);
   }

   public void refreshParty() {
      collectStrings(partyIndices, levelNpcIds, mapView.cellGrid);
   }

   /**
    * auraStep rises by one every auraPeriod frames while auraOn holds, up to the last of the 16
    * entries, and falls by one every third frame when auraOn is off. A raised step with auraActive
    * set lifts the overlay depth from 10500 to 20000.
    */
   public static void drawWeaponAura() {
      if (auraStep + 1 < auraAlphaOn.length && auraOn && GameCanvas.tickCount % auraPeriod == 0) {
         ++auraStep;
      }

      if (auraStep > 0 && !auraOn && GameCanvas.tickCount % 3 == 0) {
         --auraStep;
      }

      if (auraStep > 0 && auraActive) {
         auraFlashing = true;
      } else {
         auraFlashing = false;
      }

      SpriteRenderer.addEmptyOp(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, auraActive ? auraAlphaOff[auraStep] : auraAlphaOn[auraStep], auraFlashing ? 20000 : 10500);
   }

   /**
    * While skillAuraOn holds, the step jumps straight to 13 on the next third frame. Once the aura
    * is off, it falls by one every third frame.
    */
   public static void drawSkillAura() {
      if (skillAuraStep + 1 < skillAuraColors.length && skillAuraOn && GameCanvas.tickCount % 3 == 0) {
         skillAuraStep = 13;
      }

      if (skillAuraStep > 0 && !skillAuraOn && GameCanvas.tickCount % 3 == 0) {
         --skillAuraStep;
      }

      SpriteRenderer.addEmptyOp(Camera.viewX, Camera.viewY, Camera.screenWidth, Camera.screenHeight, skillAuraColors[skillAuraStep], 10500);
   }

   /**
    * The alpha byte is 255 * level / 10 shifted into the top byte, so level 5 gives 127. Each
    * quarter moves one level per frame toward 0, or toward statusAuraMax while its switch is on.
    */
   public static void drawStatusAuras() {
      for(int i = 0; i < statusAuraOn.length; ++i) {
         int alpha = 255 * statusAuraAlpha[i] / 10 << 24;
         SpriteRenderer.addEmptyOp(Camera.viewX + statusAuraDx[i], Camera.viewY + statusAuraDy[i], Camera.screenWidth, Camera.screenHeight, alpha, 10500);
         if (statusAuraOn[i] == 0) {
            statusAuraAlpha[i] = (byte)Math.max(statusAuraAlpha[i] - 1, 0);
         } else {
            statusAuraAlpha[i] = (byte)Math.min(statusAuraAlpha[i] + 1, statusAuraMax);
         }
      }

   }

   /**
    * With coolOn set, starts the countdown at 70 unless it has already finished (hitDelayWhole
    * 70). With coolOn cleared, returns both counters to idle.
    */
   static void updateCoolDown() {
      if (hitDelayWhole == 70 && coolOn) {
      } else if (!coolOn) {
         hitDelayLeft = -1;
         hitDelayWhole = 0;
      } else {
         if (coolOn) {
            hitDelayLeft = 70;
         }

      }
   }

   /**
    * Trace with coolOn set from idle: the first frame sets hitDelayLeft to 70, and then 35 frames
    * move it to 0 while hitDelayWhole reaches 70. The counters then hold there until coolOn is
    * cleared, which resets them to -1 and 0.
    */
   public static void updateHitDelay() {
      if (hitDelayLeft == -1) {
         updateCoolDown();
      } else {
         if (hitDelayLeft == 0) {
            hitDelayWhole = 0;
            hitDelayWhole = 70;
            updateCoolDown();
         }

         if (hitDelayLeft > 0) {
            hitDelayLeft -= 2;
            hitDelayWhole += 2;
         }

      }
   }

   /**
    * Reapplies presetFrame as the frame delay on every painted frame while it is not -1.
    */
   public static void applyFrameOverride() {
      if (presetFrame != -1) {
         GMIDlet.frameDelay = presetFrame;
      }

   }

   /**
    * Stores the player and code that dismissScene runs once, when the next swing or flash
    * completes.
    */
   static void setCallback(ScriptPlayer player, short code) {
      pendingCallback = player;
      pendingCode = code;
   }

   /**
    * Clears the callback after running it, so repeated calls from a finished flash do nothing.
    */
   static void dismissScene() {
      if (pendingCallback != null) {
         pendingCallback.complete((int)pendingCode);
         pendingCallback = null;
      }

   }

   /**
    * Total count of consumable index across all its bag stacks.
    */
   static int countConsumables(int index) {
      return countItemKind(0, index);
   }

   /**
    * For category 0, an item with only an hp part is refused at full hp, one with only a defence
    * part at full currentDefense, and any item with a rage part at full rage. A mixed hp and
    * defence item is refused only when both are full. Category 2 is refused at full hp, and other
    * categories always pass.
    */
   public static boolean canUseItem(byte partySlot, short[] stack) {
      ItemCategory item = consumableDefs[stack[1]];
      Unit unit = heroes[partyIndices[partySlot]];
      switch(item.category) {
      case 0:
         if (item.maxStack == 0 && item.weight == 0 && item.durability == 0) {
            if (unit.hp == unit.maxHp) {
               GameCanvas.queueDialog(new String[]{"血已满,无须再使用"});
               return false;
            }
         } else if (item.level == 0 && item.price == 0 && item.durability == 0) {
            if (unit.currentDefense == unit.defense) {
               GameCanvas.queueDialog(new String[]{"精已满,无须再使用"});
               return false;
            }
         } else if (item.durability > 0) {
            if (unit.rage == unit.rageCap) {
               GameCanvas.queueDialog(new String[]{"怒已满,无须再使用"});
               return false;
            }
         } else if (unit.currentDefense == unit.defense && unit.hp == unit.maxHp) {
            GameCanvas.queueDialog(new String[]{"已满,无须再使用"});
            return false;
         }
         break;
      case 2:
         if (unit.hp == unit.maxHp) {
            GameCanvas.queueDialog(new String[]{"无须使用"});
            return false;
         }
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Fills twelve entries, each with a random x and y inside the rectangle plus two more random
    * values from randomUpTo(2) and randomRange(2, 4).
    */
   public void initSpriteGrid(int x, int y, int width, int height) {
      this.spriteGrid = new short[12][4];

      for(int i = 0; i < this.spriteGrid.length; ++i) {
         this.randomizeSprite(i, x, y, width, height);
      }

   }

   public void randomizeSprite(int index, int x, int y, int width, int height) {
      this.spriteGrid[index][0] = (short)SpriteRenderer.randomRange(x, x + width);
      this.spriteGrid[index][1] = (short)SpriteRenderer.randomRange(y, y + height);
      this.spriteGrid[index][2] = (short)SpriteRenderer.randomUpTo(2);
      this.spriteGrid[index][3] = (short)SpriteRenderer.randomRange(2, 4);
   }

   /**
    * The dialog pages through the text one page at a time, 48 characters per page.
    */
   void drawTextDialog() {
      int pageSize = this.textCols * this.textRows;
      if (dialogActive && textLines[dialogIndex] != null) {
         // Example for a 30-character text: min(ceil(30 / 8), 6) = 4 rows gives a box 80 pixels
         // tall, and min(30, 8) * 20 gives 160 wide. The box is centred, with x shifted by half
         // the gap between textCharW and wideCharWidth.
         int boxHeight = Math.min((textLines[dialogIndex].length() - 1) / this.textCols + 1, this.textRows) * this.textLineH;
         int boxWidth = Math.min(textLines[dialogIndex].length(), this.textCols) * this.textCharW;
         int textX = Camera.viewX + (Camera.screenWidth - boxWidth) / 2 + (this.textCharW - GameCanvas.charWidth) / 2;
         int textY = Camera.viewY + (Camera.screenHeight - boxHeight) / 2;
         // An advance press first completes the current page by moving textPos to its end. A
         // second press turns the page, or, when the whole text has been shown, clears the buffer,
         // closes the dialog, clears ScriptPlayer.timer and resets the paging state, since the
         // script may open the next dialog before another frame draws none.
         if (textAdvance) {
            if (this.textPageTurn) {
               if (this.textPos >= textLines[dialogIndex].length()) {
                  for(int i = 0; i < this.textBuffer.length; ++i) {
                     this.textBuffer[i] = ' ';
                  }

                  dialogActive = false;
                  ScriptPlayer.timer = 0;
                  this.textPageTurn = false;
                  this.textScroll = 0;
                  this.textPos = 0;
                  textAdvance = false;
                  return;
               }

               this.textScroll += pageSize;
               this.textPageTurn = false;
            } else {
               this.textPos = this.textScroll + Math.min(textLines[dialogIndex].length() - this.textScroll, pageSize);
               this.textPageTurn = true;
            }

            textAdvance = false;
         }

         // One more character appears every textTickDiv (4) frames. Typing pauses at a page
         // boundary (a multiple of 48) or at the end of the text, until the next advance press.
         if (GameCanvas.tickCount % this.textTickDiv == 0) {
            if (!this.textPageTurn) {
               ++this.textPos;
               if (this.textPos >= textLines[dialogIndex].length()) {
                  this.textPageTurn = true;
               }

               if (this.textPos % pageSize == 0 && this.textPos >= pageSize) {
                  this.textPageTurn = true;
               }
            }

            for(int i = 0; i < this.textBuffer.length; ++i) {
               this.textBuffer[i] = ' ';
            }
         }

         // Four offset passes draw the outline before the main text.
         String shown = textLines[dialogIndex].substring(this.textScroll, this.textPos);
         BattleState.drawWrappedText(shown, textX + 1, textY, 22, 12115, 12000, 9, (byte)2);
         BattleState.drawWrappedText(shown, textX - 1, textY, 22, 12115, 12000, 9, (byte)2);
         BattleState.drawWrappedText(shown, textX, textY + 1, 22, 12115, 12000, 9, (byte)2);
         BattleState.drawWrappedText(shown, textX, textY - 1, 22, 12115, 12000, 9, (byte)2);
         BattleState.drawWrappedText(shown, textX, textY, 22, 1503946, 12000, 9, (byte)2);
      } else {
         // With no dialog showing, the paging state resets, so the next dialog starts at its first
         // character.
         this.textPageTurn = false;
         this.textScroll = 0;
         this.textPos = 0;
         textAdvance = false;
      }

   }

   /**
    * Gives the scheduled task the kind that scheduleAction stored on this object.
    */
   static byte kindOfScene(DatabaseReaders scene) {
      return scene.pendingKind;
   }

   static {
      // Static defaults: an empty bag and scratch list, no queued placement (-1), no flash, a
      // shake amplitude of 2, no pending music, an idle cool-down and dialog, and no frame
      // override.
      bagItems = new Vector();
      tempIndexList = new Vector();
      boardActive = false;
      puzzleFinished = false;
      levelId = 0;
      battleDone = false;
      tutorialDone = false;
      cursorMode = 0;
      waitingInput = false;
      loadStep = 0;
      paintPhase = 0;
      presetTable = new byte[][]{{0, 1, 22, 22}, {22, 0, 24, 24}, {46, 10, 10, 14}, {57, 10, 10, 14}};
      skillTutorial = false;
      equipTutorial = false;
      followCamera = false;
      pendingX = -1;
      pendingY = -1;
      pendingFacing = -1;
      stringPool = new Vector();
      statusColor = 16711680;
      flashCount = 0;
      flashType = 0;
      effectFlags = new boolean[]{false, false, false};
      fastMode = false;
      spareCounter = 0;
      shakeAmount = 2;
      shakeActive = false;
      pendingMusic = -1;
      loadPhase = 0;
      pendingMsgKinds = new Vector();
      pendingMsgTexts = new Vector();
      savedBag = new Vector();
      battleIsBoss = false;
      battleIsNormal = false;
      idleCode = 99;
      timer = new Timer();
      auraOn = false;
      auraFlashing = false;
      // Both aura tables have 16 entries, matching the range 0 to 15 that drawWeaponAura keeps
      // auraStep in.
      auraAlphaOn = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920, -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216};
      auraAlphaOff = new int[]{16777215, 301989887, 587202559, 872415231, 1157627903, 1442840575, 1728053247, 2013265919, -1996488705, -1711276033, -1426063361, -1140850689, -855638017, -570425345, -285212673, -1};
      auraStep = 0;
      year = 1900;
      auraPeriod = 3;
      skillAuraOn = false;
      skillAuraStep = 0;
      skillAuraColors = new int[]{16711680, 301924352, 587137024, 872349696, 1157562368, 1442775040, 1727987712, 2013200384, -1996554240, -1711341568, -1426128896, -1140916224, -855703552, -570490880, -285278208, -65536};
      statusAuraOn = new short[]{0, 0, 0, 0};
      // The four status overlays are shifted 120 pixels sideways and 160 vertically, one toward
      // each corner.
      statusAuraDx = new int[]{-120, 120, -120, 120};
      statusAuraDy = new int[]{-160, 160, 160, -160};
      statusAuraAlpha = new byte[]{0, 0, 0, 0};
      statusAuraMax = 10;
      coolOn = false;
      hitDelayLeft = -1;
      hitDelayWhole = 0;
      presetFrame = -1;
      textLines = null;
      dialogActive = false;
      dialogIndex = 0;
      textAdvance = false;
      levelMenuText = new String[][]{{"破敌止战云雨月军刃殇魂万千血功能：普通攻击可额外攻击", "1", "2", "个目标", "强化后普通攻击可额外攻击", "8"}, {"风过楼兰满地伤翼展九泉梦断肠功能：每回合自动回复", "3", "6", "%的血气和精气", "强化后每回合自动回复", "16"}, {"月照漠北塞外飞影留银雪缀寒梅功能：战斗胜利可额外获得", "25", "50", "%的经验", "强化后战斗胜利可额外获得", "24"}, {"墨染天下半壁山香渲红粉在江南功能：增加自身", "15", "30", "%闪避几率", "强化后增加自身", "32"}, {"天纵律尺九叠韵罡烈苍龙千里寻功能：自身所有属性上升", "5", "10", "%", "强化后自身所有属性上升", "40"}, {"踏走燕山尽飞雪云伴流风千古绝功能：获得金钱镖技能，每次消耗一定的金钱，对敌人造成大量伤害", "", "", "", "强化后金钱镖消耗减少", "48"}};
      pendingStep = -1;
      pendingLevelIndex = 0;
   }
}
