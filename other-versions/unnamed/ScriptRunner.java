/*
 * Interprets event scripts. A table of opcode lines is nested into a tree of block nodes, and a
 * trigger parsed from a descriptor line decides when the script starts. buildTree and parseLine
 * prepare the runner; update or updateSimple then polls checkTrigger until it matches, and
 * afterwards calls runNode, which sends the command under each block's cursor to executeCommand. A
 * command that finishes at once marks itself done through runStringAt and resolveNode, which look
 * up the entry's path string in stringTable and advance the cursors along that path; a command
 * that waits instead hands the entry's string index to another object and returns. When the root
 * node reaches state 2 or a command sets finished, the tree is reset, any NPC saved for the
 * interaction is restored, and the shared gates in ScriptStore and GameWorld are reopened.
 */
package unnamed;

import java.util.Vector;

public final class ScriptRunner
{
  byte mode; // 0 = scene tables, 1 = global tables
  /**
   * Path strings of every built entry, such as "|4|3"; slot 1 of an entry holds its index here,
   * and runStringAt turns that index back into the path that resolveNode follows.
   */
  private Vector stringTable = new Vector();
  /**
   * Root block node built by buildTree; runNode, resolveNode and resetNode all start from it.
   */
  private Vector tree = new Vector();
  /**
   * Index into ScriptUtil.flagValues taken from the descriptor line; while that flag is non-zero
   * the script is skipped, and a negative value means no flag is kept.
   */
  private int slot;
  static int waitTicks;
  /**
   * Codes of the descriptor line read by parseLine: [1] slot, [2] trigger text, [3] loop flag; it
   * is set to null once parsed.
   */
  short[] parts;
  /**
   * Set by commands 96 and 107 so that update or updateSimple ends the run even when the root node
   * is not yet marked done.
   */
  private boolean finished = false;
  /**
   * Index of the NPC whose fields loadSaved stored, or -1 when none is waiting to be restored by
   * update.
   */
  private static byte pendingIndex = -1;
  /**
   * The saved NPC fields from here on hold what loadSaved overwrote, so update can put them back
   * after the script.
   */
  private static byte savedDialogResult = 0;
  private static int savedAnim = 0;
  private static byte savedAnimState = 0;
  private static byte savedActionTarget;
  private static byte savedActionArg;
  private static int savedFacing;
  private static int savedMoveMode;
  private static int savedMoveDelay;
  private static int savedStepCount;
  /**
   * Trigger kind set by parseLine: 0 area, 1 sprite, 2 null (fires at once), 3 nextArea, 4
   * expression, and -1 for an unknown command, which checkTrigger never matches.
   */
  private int areaMode;
  private int[] spriteIds;
  private int[] areaRect;
  private String expression;
  /**
   * True from the moment checkTrigger accepts the trigger until the run ends in update or
   * updateSimple.
   */
  boolean matched;
  /**
   * For area triggers, true until the hero has been seen outside the rectangle; an area can only
   * fire after the hero has left it, so standing inside it does not fire it again at once.
   */
  private boolean firstCheck = true;
  /**
   * From the descriptor's loop flag; for area and sprite triggers it makes a match require
   * GameCanvas2.keyDown, and a looping area trigger keeps firstCheck false so it can fire again.
   */
  private boolean loopMode = false;
  private short[] lastBuffer = null;
  static int stageNo = 0;
  /**
   * Scene target stored by command 97 and used by command 96: savedX goes to startScript, the
   * other three to setSavedScene.
   */
  private static int savedX;
  private static int savedY;
  private static int savedZ;
  private static int savedW;
  /**
   * Set by command 97; command 96 jumps to the stored scene only when it is true.
   */
  static boolean hasSavedState;
  static short savedGold;
  /**
   * Snapshot made by saveGlobals: [0] the saved view value, [1] and [2] the bounds of npcs[0], [3]
   * its facing.
   */
  static short[] savedValues = new short[4];

  /**
   * Returns the name table for the current mode; any mode other than 0 or 1 yields null.
   */
  private String[] selectStrings()
  {
    switch (mode) {
    case 0:
      return ScriptStore.sceneNames;
    case 1:
      return ScriptStore.globalNames;
    }
    return null;
  }

  /**
   * Resolves an argument code to an int through ScriptUtil.lookupInt, using the name and int
   * tables of the scene store (mode 0) or the global store (mode 1).
   */
  final int evalInt(short code)
  {
    String[] strings = selectStrings();
    ScriptRunner self = this;
    int[] ints;
    switch (mode) {
    case 0:
      ints = ScriptStore.sceneInts;
      break;
    case 1:
      ints = ScriptStore.globalInts;
      break;
    default:
      ints = null;
    }
    return ScriptUtil.lookupInt(code, strings, ints);
  }

  private boolean evalBool(short code)
  {
    return ScriptUtil.lookupBool(code, selectStrings());
  }

  private String evalString(short code)
  {
    return ScriptUtil.lookupString(code, selectStrings());
  }

  /**
   * Resolves an array argument from the scene or global array table picked by mode; with any other
   * mode the table passed is null.
   */
  private short[] evalArray(short code)
  {
    ScriptRunner self = this;

    short[][] table;
    switch (self.mode) {
    case 0:
      table = ScriptStore.sceneTable;
      break;
    case 1:
      table = ScriptStore.globalTable;
      break;
    default:
      table = null;
    }
    return ScriptUtil.lookupArray(code, table);
  }

  /**
   * Builds the whole script as one sequential node (type 1) with an empty path, so child paths
   * start at "|3"; the tree must exist before update, isDone or runStringAt are called.
   */
  public final void buildTree(short[][] opcodes)
  {
    this.tree = buildNode(opcodes, 0, opcodes.length, "", 1);
  }

  /**
   * Reads the trigger from the descriptor line in parts; parts must be assigned before each call,
   * since it is cleared at the end.
   */
  public final void parseLine()
  {
    String command = "";

    this.slot = evalInt(this.parts[1]);
    String args = evalString(this.parts[2]);

    // Only the text after the first space is used; with no space, indexOf gives -1 and the whole
    // text is taken. For example "x area,5,10,32,32" leaves "area,5,10,32,32" and gives an
    // areaRect of {4, 10, 32, 32}.
    int spaceIndex = args.indexOf(' ');
    String data = args.substring(spaceIndex + 1, args.length());
    String[] arr_args = ScriptUtil.split(data, ",");
    command = arr_args[0];
    if (command.equals("area")) {
      this.areaMode = 0;
      this.areaRect = new int[4];
      // The stored x is one less than the written value.
      this.areaRect[0] = (ScriptUtil.parseInt(arr_args[1]) - 1);
      this.areaRect[1] = ScriptUtil.parseInt(arr_args[2]);
      this.areaRect[2] = ScriptUtil.parseInt(arr_args[3]);
      this.areaRect[3] = ScriptUtil.parseInt(arr_args[4]);
    }
    else if (command.equals("nextArea")) {
      this.areaMode = 3;
      this.areaRect = new int[4];
      this.areaRect[0] = (ScriptUtil.parseInt(arr_args[1]) - 1);
      this.areaRect[1] = ScriptUtil.parseInt(arr_args[2]);
      this.areaRect[2] = ScriptUtil.parseInt(arr_args[3]);
      this.areaRect[3] = ScriptUtil.parseInt(arr_args[4]);
    }
    else if (command.equals("sprite"))
    {
      // Every token after "sprite" is an NPC index to watch.
      this.spriteIds = new int[arr_args.length - 1];
      for (int i = 0; i < this.spriteIds.length; i++)
        this.spriteIds[i] = ScriptUtil.parseInt(arr_args[(i + 1)]);
      this.areaMode = 1;
      this.loopMode = false;
    }
    else if (command.equals("null"))
    {
      this.areaMode = 2;
    }
    else {
      if (command.equals("expression")) {
        this.areaMode = 4;
        this.expression = arr_args[1];
      }
      else {
        this.areaMode = -1;
      }
    }
    // The loop flag is read last for every kind, so it overrides the false set in the sprite
    // branch.
    this.loopMode = evalBool(this.parts[3]);
    this.parts = null;
  }

  /**
   * Driver for scene scripts: it polls the trigger, then runs the tree, and on completion resets
   * it and hands control back. It clears ScriptStore.firstLoad for the run, which makes
   * checkTrigger return early outside loading, so only one such script starts at a time.
   */
  public final void update()
  {
    // A set completion flag disables the script entirely; a negative slot never disables it.
    if ((this.slot >= 0) && (ScriptUtil.flagValues[this.slot] != 0)) {
      return;
    }

    if (!this.matched) {
      checkTrigger();
      if (this.matched) {
        ScriptStore.firstLoad = false;
        GameWorld.spawnBlocked = true;
      }
    }
    if (this.matched) {
      runNode(this.tree);
      // A run ends when a command sets finished or when the root node's state string reaches 2.
      if ((this.finished) || (ScriptUtil.parseInt((String)this.tree.elementAt(1)) == 2))
      {
        // The tree is reset for a later run only when no completion flag was set, so a script that
        // wrote its flag will not start again.
        if ((this.slot < 0) || (ScriptUtil.flagValues[this.slot] == 0))
          resetNode(this.tree);
        if (pendingIndex != -1) {
          Npc sprite = GameWorld.npcs[pendingIndex];

          // dialogResult is always put back; the other fields are restored only when actionTarget
          // is still -1, the value loadSaved leaves, so a script that gave the NPC a new action
          // keeps it.
          sprite.dialogResult = savedDialogResult;
          if (sprite.actionTarget == -1)
          {
            sprite.actionTarget = savedActionTarget;
            sprite.actionArg = savedActionArg;
            sprite.anim = savedAnim;
            sprite.animState = savedAnimState;
            sprite.facing = savedFacing;
            sprite.moveMode = savedMoveMode;
            sprite.moveDelay = savedMoveDelay;
            sprite.stepCount = savedStepCount;
          }

          // Clearing the index keeps a later run from restoring the same NPC a second time.
          pendingIndex = -1;
        }
        this.matched = false;
        this.finished = false;
        // Reopen the gates so that checkTrigger in this runner or another can fire again.
        ScriptStore.firstLoad = true;
        GameWorld.spawnBlocked = false;
      }
    }
  }

  static void restart()
  {
    GameWorld.onScriptFinished();
  }

  /**
   * Stores the interacted NPC's fields in the static copies before the script takes it over, then
   * clears its dialog result. An idle NPC (actionTarget -1 or -2) is stopped and turned toward the
   * hero; any other NPC keeps its current action.
   */
  private static void loadSaved(Npc sprite)
  {
    savedDialogResult = sprite.dialogResult;
    savedStepCount = sprite.stepCount;
    savedAnimState = sprite.animState;
    savedActionTarget = sprite.actionTarget;
    savedActionArg = sprite.actionArg;
    savedFacing = sprite.facing;
    savedMoveMode = sprite.moveMode;
    savedMoveDelay = sprite.moveDelay;
    savedAnim = sprite.anim;
    Npc sprite1 = sprite; sprite1.dialogResult = 0;
    Npc heroSprite = GameWorld.npcs[GameWorld.heroIndex];
    // the npc turns to face the hero
    int opposite = heroSprite.facing ^ 0x2;
    if ((sprite.actionTarget == -1) || (sprite.actionTarget == -2))
    {
      sprite.actionTarget = -1;
      sprite.actionArg = -1;
      sprite.animState = 0;
      sprite.anim = 0;
      // moveDelay, stepCount and moveMode take the facing value as well.
      sprite.moveDelay = opposite;
      sprite.stepCount = opposite;
      sprite.moveMode = opposite;
      sprite.facing = opposite;
    }
  }

  /**
   * Same cycle as update, but without saving or restoring NPC state: a match switches
   * Battle.battleActive off and the end of the run switches it back on. ScriptStore.firstLoad and
   * GameWorld.spawnBlocked are not reset here.
   */
  public final void updateSimple()
  {
    if ((this.slot >= 0) && (ScriptUtil.flagValues[this.slot] != 0)) {
      return;
    }

    if (!this.matched) {
      checkTrigger();
      if (this.matched) {
        Battle.battleActive = false;
      }
    }
    if (this.matched) {
      runNode(this.tree);
      if ((this.finished) || (ScriptUtil.parseInt((String)this.tree.elementAt(1)) == 2))
      {
        if ((this.slot < 0) || (ScriptUtil.flagValues[this.slot] == 0))
          resetNode(this.tree);
        this.matched = false;
        this.finished = false;
        Battle.battleActive = true;
      }
    }
  }

  /**
   * Tests the parsed trigger against the hero's position and input, and sets matched on success;
   * sprite triggers also save the NPC through loadSaved. The hero is probed as a point (w and h
   * zero), or as a 16 by 16 box for kind 29 with sprite or nextArea triggers.
   */
  private void checkTrigger()
  {
    Npc sprite = null;
    // No trigger fires while a screen effect runs.
    if (ScreenEffect.isRunning()) {
      return;
    }

    // While GameWorld.loading is set, a trigger needs Battle.battleActive; otherwise it needs
    // ScriptStore.firstLoad, which update clears for the length of a run.
    if (((GameWorld.loading) && (!Battle.battleActive)) || ((!GameWorld.loading) && (!ScriptStore.firstLoad)))
    {
      return;
    }

    int x = GameWorld.npcs[GameWorld.heroIndex].posX;
    int y = GameWorld.npcs[GameWorld.heroIndex].posY;
    short w = 0;
    short h = 0;
    short fw = GameWorld.npcs[GameWorld.heroIndex].boundW;
    short fh = GameWorld.npcs[GameWorld.heroIndex].boundH;
    // The check only goes on when the hero's bounds sit at his position, with boundX equal to posX
    // and boundY one more than posY; in any other state no trigger is tested.
    if ((GameWorld.npcs[GameWorld.heroIndex].boundX != x) || 
      (GameWorld.npcs[GameWorld.heroIndex].boundY != y + 1))
    {
      return;
    }

    // For sprite and nextArea triggers the probe moves 8 pixels past the hero's bounds in the
    // facing direction, so it lands on what he faces. For example, facing 2 with boundW 16 moves
    // the point by (8, 8).
    if ((this.areaMode == 1) || (this.areaMode == 3))
    {
      if (GameWorld.npcs[GameWorld.heroIndex].kind != 29)
      {
        switch (GameWorld.npcs[GameWorld.heroIndex].facing) {
        case 0:
          x += fw / 2;
          y += -fh - 8;
          break;
        case 2:
          x += fw / 2;
          y += 8;
          break;
        case 3:
          x -= 8;
          y += -fh / 2;
          break;
        case 1:
          x += fw + 8;
          y += -fh / 2;
        }
      } else {
        // Kind 29 uses a 16 by 16 box; facing 0 places it at -fh + 8 instead of -fh - 8, and
        // facing 1 pulls it 14 pixels back toward the hero.
        w = 16;
        h = 16;
        switch (GameWorld.npcs[GameWorld.heroIndex].facing)
        {
        case 0:
          x += fw / 2;
          y += -fh + 8;
          break;
        case 2:
          x += fw / 2;
          y += 8;
          break;
        case 3:
          x -= 8;
          y += -fh / 2;
          break;
        case 1:
          x += fw + 8 - 14;
          y += -fh / 2;
        }
      }
    }

    switch (this.areaMode)
    {
    case 0:
    case 3:
      // First phase: wait until the probe is outside the rectangle; nothing can fire in this
      // phase.
      if (this.firstCheck)
      {
        if (!SpriteRenderer.rectsOverlap(x, y, w, h, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3]))
        {
          this.firstCheck = false;
        }
      }
      else if (SpriteRenderer.rectsOverlap(x, y, w, h, this.areaRect[0], this.areaRect[1], this.areaRect[2], this.areaRect[3]))
      {
        // Without the loop flag the trigger fires on entry and firstCheck is set again, so the
        // hero has to leave and come back for the next run.
        if (!this.loopMode) {
          this.firstCheck = true;
          this.matched = true;
          GameWorld.spawnBlocked = true;
          return;
        }

        // With the loop flag the hero must also press the key while inside; firstCheck stays
        // false, so each press inside the area can start a run.
        if (GameCanvas2.keyDown) {
          this.matched = true;
          GameWorld.spawnBlocked = true;
        }
      }
      break;
    case 1:
      // A sprite trigger with no parsed ids never fires.
      if (this.spriteIds == null) {
        break;
      }
      if (this.loopMode)
      {
        if (!GameCanvas2.keyDown) {
          break;
        }
        for (int i = 0; i < this.spriteIds.length; i++) {
          // Key-press mode: the probe must touch the NPC's own bounds, and only enabled NPCs
          // count; the first one in spriteIds order wins.
          if ((GameWorld.npcs[this.spriteIds[i]].enabled) && 
            (SpriteRenderer.rectsOverlap(x, y, w, h, GameWorld.npcs[this.spriteIds[i]].boundX, GameWorld.npcs[this.spriteIds[i]].boundY, GameWorld.npcs[this.spriteIds[i]].boundW, GameWorld.npcs[this.spriteIds[i]].boundH)))
          {
            this.matched = true;
            // The byte cast keeps NPC indices up to 127 unchanged.
            pendingIndex = (byte)this.spriteIds[i];
            loadSaved(GameWorld.npcs[this.spriteIds[i]]);
            // NPCs of kind 9 are also set to frame 6 when they are talked to.
            if (GameWorld.npcs[this.spriteIds[i]].kind == 9) {
              GameWorld.npcs[this.spriteIds[i]].setFrame(6);
            }
            break;
          }
        }
      }
      else
      {
        for (int i = 0; i < this.spriteIds.length; i++) {
          // Without the loop flag no key is needed, but the NPC's bounds are taken as boundX - 16,
          // boundY + 16 and 32 larger in width and height, so coming near enough fires the
          // trigger.
          if ((GameWorld.npcs[this.spriteIds[i]].enabled) && 
            (SpriteRenderer.rectsOverlap(x, y, w, h, GameWorld.npcs[this.spriteIds[i]].boundX - 16, GameWorld.npcs[this.spriteIds[i]].boundY + 16, GameWorld.npcs[this.spriteIds[i]].boundW + 32, GameWorld.npcs[this.spriteIds[i]].boundH + 32)))
          {
            this.matched = true;
            pendingIndex = (byte)this.spriteIds[i];
            loadSaved(GameWorld.npcs[this.spriteIds[i]]);
            return;
          }
        }
      }break;
    case 2:
      // A "null" trigger fires on the first check that passes the gates above.
      this.matched = true;
      GameWorld.spawnBlocked = true;
      return;
    case 4:
      // An expression trigger fires on any check where ScriptUtil.evalExpression returns true for
      // the stored text.
      if (!ScriptUtil.evalExpression(this.expression)) break;
      this.matched = true;
      GameWorld.spawnBlocked = true;
    }

    return;
  }

  /**
   * Wraps a script line as an entry: [0] run status (0 not started, 1 running, 2 done), [1] index
   * of its path in stringTable, then the line itself from [2], so the opcode lands at [2] and the
   * first argument code at [3].
   */
  private void addEntry(Vector vector, short i, String key, short[] line)
  {
    short[] entry = new short[line.length + 2];

    entry[0] = 0;

    String str = key; ScriptRunner self = this;
    this.stringTable.addElement(str);
    entry[1] = (short)(self.stringTable.size() - 1);
    System.arraycopy(line, 0, entry, 2, line.length);

    vector.addElement(entry);
  }

  // Node header: [0] node type, [1] completion state, [2] cursor; children start at index 3.
  private Vector buildNode(short[][] scripts, int start, int end, String path, int depth)
  {
    Object sb = null;
    // When a screen effect blocks, no node is built and null is returned.
    if (ScreenEffect.isBlocked()) {
      return null;
    }

    // Each block opener (249, 251, 253, 255) becomes a child node covering the lines up to its
    // matching closer (248, 250, 252, 254); 249 blocks get type 0, whose children all run on each
    // call, and the others type 1, which run in order. Every other line becomes an entry.
    Vector vector = new Vector();
    // offset tracks the index the next child will get in this Vector, so each path segment equals
    // the child's index; the second child of a top-level node, for example, gets "|4".
    int offset = 3;

    vector.addElement(new StringBuffer().append("").append(depth).toString());
    vector.addElement("0");

    vector.addElement("3");

    // Nested calls start one past the opener, so the opener line is added first, as the header at
    // index 3; the top-level call (start 0) has no header.
    if (start > 0) {
      addEntry(vector, (short)0, path + "|" + offset++, scripts[(start - 1)]);
    }
    for (int i = start; i < end; i++) {
      String childPath = path + "|" + offset++;

      switch (scripts[i][0]) {
      case 249:
        int end249 = findMatchingEnd(scripts, i, (short)249, (short)248);
        vector.addElement(buildNode(scripts, i + 1, end249 + 1, childPath, 0));
        i = end249;
        break;
      case 251:
        int end251 = findMatchingEnd(scripts, i, (short)251, (short)250);
        vector.addElement(buildNode(scripts, i + 1, end251 + 1, childPath, 1));
        i = end251;
        break;
      case 253:
        int end253 = findMatchingEnd(scripts, i, (short)253, (short)252);
        vector.addElement(buildNode(scripts, i + 1, end253 + 1, childPath, 1));
        i = end253;
        break;
      case 255:
        int end255 = findMatchingEnd(scripts, i, (short)255, (short)254);
        vector.addElement(buildNode(scripts, i + 1, end255 + 1, childPath, 1));
        i = end255;
        break;
      default:
        addEntry(vector, (short)0, childPath, scripts[i]);
      }

    }

    return vector;
  }

  /**
   * Returns the index of the first direct entry whose opcode is 247, skipping nested nodes, or -1;
   * runNode uses it to jump past the 247 entry when a 255 condition fails.
   */
  private int findTerminator(Vector nodes)
  {
    for (int i = 3; i < nodes.size(); i++) {
      Object item = nodes.elementAt(i);
      if (item instanceof Vector) continue;
      short[] entry = (short[])(short[])item;
      ScriptRunner self = this;
      if (entry[2] == 247) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Counts nesting of the same opener, so inner blocks of that type are skipped; other block types
   * are not counted. For opcodes 249, 7, 249, 248, 248 from index 0 the depth goes 1, 1, 2, 1, 0,
   * and index 4 is returned; -1 means no closer was found.
   */
  private int findMatchingEnd(short[][] scripts, int start, short startOp, short endOp)
  {
    int depth = 0;
    for (int i = start; i < scripts.length; i++) {
      short op = scripts[i][0];
      if (op == startOp) {
        depth++;
      } else if ((op == endOp) && (--depth == 0)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Marks the entry with this string-table index done and advances the cursors on its path;
   * executeCommand calls it for commands that finish at once, and waiting commands hand the same
   * index to another object.
   */
  public final void runStringAt(int index)
  {
    String str = (String)this.stringTable.elementAt(index);
    resolveNode(this.tree, str);
  }

  /**
   * Follows the path one segment per level, marks the target entry done, and reports whether this
   * node is now complete (2) or not (0). An empty node counts as complete.
   */
  private short resolveNode(Vector nodes, String query)
  {
    int size = nodes.size();
    if (size <= 0) {
      return 2;
    }

    // The segment runs from the leading '|' to the next one; for "|5|3", value is 5 and "|3" is
    // passed down.
    int end = query.indexOf('|', 1);
    if (end == -1) {
      end = query.length();
    }
    int type = ScriptUtil.parseInt((String)nodes.elementAt(0));
    int value = ScriptUtil.parseInt(query.substring(1, end));

    short resolved = 1;
    int i;
    Vector child;
    switch (type) {
    // Sequential node: a finished child moves the cursor one step, and when the finished child is
    // the last one (the closer, or the final line at top level) the node itself is marked done.
    case 1:
      Object entry = nodes.elementAt(value);
      if ((entry instanceof Vector)) {
        resolved = resolveNode((Vector)entry, query.substring(end, query.length()));
        if (resolved == 2) {
          nodes.setElementAt("" + (ScriptUtil.parseInt((String)nodes.elementAt(2)) + 1), 2);
          if (value == nodes.size() - 1) {
            nodes.setElementAt("2", 1);
            return 2;
          }
          return 0;
        }
        return 0;
      }

      nodes.setElementAt("" + (ScriptUtil.parseInt((String)nodes.elementAt(2)) + 1), 2);
      ((short[])(short[])nodes.elementAt(value))[0] = 2;
      if (value == nodes.size() - 1) {
        nodes.setElementAt("2", 1);
        return 2;
      }
      return 0;
    case 0:
      short allDone = 2;
      // Parallel node: the children between the header at 3 and the closer at the end are checked;
      // the node is done only when every entry has status 2 and every child node state 2.
      for (i = 4; i < nodes.size() - 1; i++) {
        Object obj = nodes.elementAt(i);
        if (!(obj instanceof Vector)) {
          short[] line = (short[])(short[])obj;
          if (i == value) {
            line[0] = 2;
          }
          if (line[0] != 2) {
            allDone = 0;
          }
        }
        else {
          child = (Vector)obj;
          if (i == value) {
            if (resolveNode(child, query.substring(end, query.length())) != 2) {
              allDone = 0;
            }
          } else if (ScriptUtil.parseInt((String)child.elementAt(1)) != 2) {
            allDone = 0;
          }
        }
      }
      // The state string is rewritten on each call, so it can also drop back to 0.
      nodes.setElementAt(new StringBuffer().append("").append(allDone).toString(), 1);
      return allDone;
    }

    return 2;
  }

  /**
   * Advances the node by one step. A sequential node acts on the child under its cursor: nested
   * nodes are entered, block markers move the cursor, and plain commands go to executeCommand,
   * which moves the cursor only once the command completes. A parallel node passes each inner
   * child on every call.
   */
  private void runNode(Vector nodes)
  {
    if (nodes.size() <= 0) {
      return;
    }
    // Completed nodes do nothing until resetNode clears them.
    if (ScriptUtil.parseInt((String)nodes.elementAt(1)) == 2) {
      return;
    }

    switch (ScriptUtil.parseInt((String)nodes.elementAt(0))) {
    case 1:
      int state = ScriptUtil.parseInt((String)nodes.elementAt(2));
      Object item = nodes.elementAt(state);
      if ((item instanceof Vector)) {
        runNode((Vector)item);
      } else {
        short[] cmd = (short[])(short[])item;

        switch (cmd[2])
        {
        // Condition header: a true condition steps into the body; a false one skips past the first
        // 247 entry, or, when there is none, jumps to the closer and resolves it so the block
        // ends.
        case 255:
          if (evalBool(cmd[3]))
          {
            state++;
          } else {
            state = findTerminator(nodes);
            if (state == -1) {
              state = nodes.size() - 1;
              nodes.setElementAt(new StringBuffer().append("").append(state).toString(), 2);
              runStringAt(((short[])(short[])nodes.elementAt(state))[1]);
              return;
            }
            state++;
          }
          nodes.setElementAt(new StringBuffer().append("").append(state).toString(), 2);
          runNode(nodes);
          break;
        // Headers 249 and 251 carry no condition; the cursor steps over them.
        case 249:
        case 251:
          nodes.setElementAt("" + (ScriptUtil.parseInt((String)nodes.elementAt(2)) + 1), 2);
          runNode(nodes);
          break;
        // A closer reached by normal flow: step onto it and resolve it, which completes the node,
        // since the closer is its last child.
        case 248:
        case 250:
        case 254:
          nodes.setElementAt("" + (ScriptUtil.parseInt((String)nodes.elementAt(2)) + 1), 2);
          runStringAt(((short[])(short[])item)[1]);
          break;
        // 247 reached from a taken branch: skip the rest by jumping to the closer and resolving
        // it.
        case 247:
          state = nodes.size() - 1;
          nodes.setElementAt(new StringBuffer().append("").append(state).toString(), 2);
          runStringAt(((short[])(short[])nodes.elementAt(state))[1]);
          break;
        // Loop header: while the condition holds, the whole node is reset and the body reruns from
        // the child after the header; when it fails, the closer is resolved and the loop ends.
        case 253:
          if (evalBool(cmd[3])) {
            resetNode(nodes);
            nodes.setElementAt(new StringBuffer().append("").append(state + 1).toString(), 2);
            runNode(nodes);
          } else {
            state = nodes.size() - 1;
            nodes.setElementAt(new StringBuffer().append("").append(state).toString(), 2);
            runStringAt(((short[])(short[])nodes.elementAt(state))[1]);
          }
          break;
        // Loop closer: the cursor goes back to the header at index 3 so the condition is tested
        // again; the closer is not resolved on this path.
        case 252:
          nodes.setElementAt(new StringBuffer().append("").append(3).toString(), 2);
          runNode(nodes);
          break;
        default:
          executeCommand(cmd);
        }
      }
      break;
    case 0:
      // Index 3 is the header and the last index the closer, so only the children in between run.
      for (int i = 4; i < nodes.size() - 1; i++) {
        Object child = nodes.elementAt(i);
        if ((child instanceof Vector))
          runNode((Vector)child);
        else
          executeCommand((short[])(short[])child);
      }
    }
  }

  /**
   * Returns a node and all its descendants to the unstarted state: state 0, cursor 3 and every
   * entry status 0; the type at index 0 is kept.
   */
  private void resetNode(Vector nodes)
  {
    for (int i = 0; i < nodes.size(); i++) {
      Object child = nodes.elementAt(i);

      switch (i) {
      case 1:
        nodes.setElementAt("0", i);
        break;
      case 2:
        nodes.setElementAt("3", i);
        break;
      case 0:
        break;
      default:
        if ((child instanceof Vector)) {
          resetNode((Vector)child);
        } else {
          short[] line = (short[])(short[])child;
          line[0] = 0;
        }
      }
    }
  }

  /**
   * Runs one script command. An entry runs only when its status is 0; it is set to 1 here and to 2
   * through runStringAt. Commands that break out of the switch complete at once through the
   * runStringAt call at the end, while commands that return early hand params[1] to another object
   * and stay at status 1 until that entry is resolved.
   */
  private void executeCommand(short[] line)
  {
    Object local = null;
    // While a screen effect blocks, the command is left at status 0 and tried again on a later
    // call.
    if (ScreenEffect.isBlocked()) {
      return;
    }

    if (line[0] != 0) {
      return;
    }

    line[0] = 1;
    short[] params = line; ScriptRunner ud = this;
    // params[2] is the opcode and params[3] onward are the argument codes, as laid out by
    // addEntry.
    short opcode = params[2];
    System.out.println("command========" + Integer.toHexString(opcode));
    switch (opcode) {
    case 1:
      // One value selects a hero index with a following camera; two values fix the camera at that
      // x and y.
      String[] coords = ScriptUtil.split(ud.evalString(params[3]), ",");
      if (coords.length == 1) {
        GameWorld.heroIndex = (byte)ScriptUtil.parseInt(coords[0]);
        GameWorld.cameraFixed = false;
      } else {
        GameWorld.cameraX = ScriptUtil.parseInt(coords[0]);
        GameWorld.cameraY = ScriptUtil.parseInt(coords[1]);
        GameWorld.cameraFixed = true;
      }
      GameWorld.view.setCallback(this, params[1]);
      MapView.dialogOpen = true;
      GameWorld.checkHeroDeath();
      return;
    case 2:
      // True scrolls with velocity 1 and clears the hero's -2 action state; false scrolls with -1.
      if (ud.evalBool(params[3])) {
        GameWorld.scrollVelocity = 1;
        resetPending();
      } else {
        GameWorld.scrollVelocity = -1;
      }
      GameWorld.setPendingCallback(this, params[1]);
      return;
    case 3:
      int code = ud.evalInt(params[3]);
      int tileCol = ud.evalInt(params[4]);
      int tileRow = ud.evalInt(params[5]);
      int hFlip = ud.evalInt(params[6]) == 0 ? 0 : 1;
      int drawFrame = ud.evalInt(params[7]);
      int layer = ud.evalInt(params[8]);
      int blend = ud.evalInt(params[9]);
      int drawOrder = ud.evalInt(params[10]);

      // Positions are shifted by half a tile, and depth is y plus 1016 unless blend 1 (2000) or
      // blend 2 (500) overrides it. With a tile size of 16, column 100 and row 200 would give
      // (108, 192) and depth 1208.
      int pixelX = tileCol + MapView.tileSize / 2;
      int pixelY = tileRow - MapView.tileSize / 2;
      int depth = pixelY + 1000 + 16;
      switch (blend) {
      case 1:
        depth = 2000;
        break;
      case 2:
        depth = 500;
      }

      // Codes 93 and 94 ignore the given position and are placed at the view centre, 93 offset 7
      // right and 54 up.
      if (code == 93) {
        pixelX = MapView.viewX + MapView.viewW / 2 + 7;
        pixelY = MapView.viewY + MapView.viewH / 2 - 54;
      }
      if (code == 94)
      {
        pixelX = MapView.viewX + MapView.viewW / 2;
        pixelY = MapView.viewY + MapView.viewH / 2;
      }

      // Codes 54, 59 and 47 add no sprite, but the command still completes.
      if ((code == 54) || (code == 59) || (code == 47)) {
        break;
      }
      EffectLayer.addSpriteEntry(pixelX, pixelY, code, hFlip, depth, drawFrame, drawOrder, 0, layer);

      break;
    case 4:
      int removeCode = ud.evalInt(params[3]);
      EffectLayer.removeByKey(removeCode);
      break;
    case 5:
      int areaId = ud.evalInt(params[3]);
      MapView.setView(areaId, ud.evalInt(params[4]), ud.evalInt(params[5]), ud.evalInt(params[6]), ud.evalInt(params[7]));
      MapView.setAreaId(areaId);
      break;
    case 6:
      int newMode = ud.evalInt(params[3]);
      MapView.setMode(newMode);
      break;
    case 7:
      short[] visibleLayers = ud.evalArray(params[3]);
      // Every layer is hidden first; then each listed id that is a valid layer index is shown, and
      // ids out of range are ignored. A null array leaves all layers hidden.
      for (int i = 0; i < GameWorld.layerVisible.length; i++) {
        GameWorld.layerVisible[i] = false;
      }
      if (visibleLayers != null)
        for (int i = 0; i < visibleLayers.length; i++)
          for (int j = 0; j < GameWorld.layerVisible.length; j++)
            if (visibleLayers[i] == j) {
              GameWorld.layerVisible[j] = true;
              break;
            }
      break;
    case 8:
      GameWorld.startEffect(ud.evalInt(params[3]), ud.evalInt(params[4]));
      break;
    case 9:
      int knockbackMs = ud.evalInt(params[3]);
      GameWorld.knockbackTimer = knockbackMs;
      break;
    case 10:
      int zoomLevel = ud.evalInt(params[3]);
      MapView.setZoom((byte)zoomLevel);
      break;
    case 11:
      int bgGroup = ud.evalInt(params[3]);
      int bgEntry = ud.evalInt(params[4]);
      boolean bgFlip = ud.evalBool(params[5]);

      // An entry of 0 completes at once, like the other commands.
      if (bgEntry == 0)
        break;
      if (!bgFlip) {
        MapView.bgIndex = bgGroup;
      }

      break;
    case 12:
      int emitterCode = ud.evalInt(params[3]);
      int emitterCount = ud.evalInt(params[4]);
      int emitAngle = ud.evalInt(params[5]);
      short[] emitDefs = ud.evalArray(params[6]);

      // From each group of four values the first three give x, y and the image index. Positions
      // get the same half-tile shift as command 3, and depth is y plus 1016 unless the angle is 1
      // (2000) or 2 (0).
      for (int i = 0; i < emitDefs.length; i += 4) {
        int spawnX = emitDefs[i] + MapView.tileSize / 2;
        int spawnY = emitDefs[(i + 1)] - MapView.tileSize / 2;
        short imgIndex = emitDefs[(i + 2)];
        int zDepth = spawnY + 1000 + 16;
        switch (emitAngle) {
        case 1:
          zDepth = 2000;
          break;
        case 2:
          zDepth = 0;
        }
        EffectLayer.addPending(spawnX, spawnY, emitterCode, imgIndex, zDepth);
      }
      break;
    case 13:
      GameWorld.setWind(ud.evalBool(params[3]));
      GameWorld.setPendingCallback(this, params[1]);

      return;
    case 14:
      MapView.frameTick += 1;
      break;
    case 15:
      GameWorld.windBlowing = ud.evalBool(params[3]);
      GameWorld.windRight = ud.evalBool(params[4]);
      break;
    case 16:
      GameWorld.hitFlags = ud.evalArray(params[3]);
      break;
    case 17:
      // Flag 17 decides the outcome: zero shows a one-line message, otherwise Npc.resetAll runs.
      if (ScriptUtil.flagValues[17] == 0) {
        String[] msg = { "#D灵珠空间暂未开放！" };
        GameCanvas2.setDialogLines(msg);
      } else {
        Npc.resetAll();
      }break;
    case 18:
      GameWorld.shaking = ud.evalBool(params[3]);

      MapView.setZoom((byte)ud.evalInt(params[4]));
      ud.evalInt(params[5]);
      break;
    case 19:
      ud.evalInt(params[3]);
      ud.evalInt(params[4]);
      ud.evalInt(params[5]);
      ud.evalInt(params[6]);
      break;
    case 20:
      GameWorld.panelOpen = ud.evalBool(params[3]);
      break;
    case 21:
      // The hint index is 1-based: a value of 1 sets hintFlags[0].
      GameWorld.hintFlags[(ud.evalInt(params[3]) - 1)] = ud.evalBool(params[4]);
      break;
    case 22:
      GameWorld.dialogActive = ud.evalBool(params[3]);
      GameWorld.dialogIndex = ud.evalInt(params[4]);
      waitTicks = 30000000;
      break;
    case 23:
      int bankId = ud.evalInt(params[3]);
      int startFrame = ud.evalInt(params[4]);
      int flickerGroup = ud.evalInt(params[5]);
      int repeatCount = ud.evalInt(params[6]);
      int animSpeed = ud.evalInt(params[7]);
      short[] blinkPositions = ud.evalArray(params[8]);

      int groupOffset = 0;
      // Values come in threes: x, y and image id. Each sprite's offset grows by animSpeed, so with
      // a speed of 5 the sprites get 0, 5, 10 and so on.
      for (int i = 0; i < blinkPositions.length; i += 3) {
        int absX = blinkPositions[i] + MapView.tileSize / 2;
        int absY = blinkPositions[(i + 1)] - MapView.tileSize / 2;
        short imageId = blinkPositions[(i + 2)];
        EffectLayer.addSpriteEntry(absX, absY, bankId, imageId, 6500, startFrame, repeatCount, groupOffset, flickerGroup);

        groupOffset += animSpeed;
      }
      break;
    case 24:
      MapView.iconsVisible = ud.evalBool(params[3]);
      break;
    case 25:
      ud.evalInt(params[3]);
      ud.evalInt(params[4]);
      ud.evalInt(params[5]);
      ud.evalBool(params[6]);
      break;
    case 26:
      MapView.setBackgroundOrigin(0, 0);
      GameCanvas2.setSlideTiming(150);
      break;
    case 32:
      GameWorld.partyIds = ud.evalArray(params[3]);
      GameCanvas2.openMenu(0);
      break;
    case 33:
      GameWorld.addDialogOption(ud.evalInt(params[3]), ud.evalInt(params[4]), ud.evalInt(params[5]), ud.evalString(params[6]));
      break;
    case 34:
      boolean showHp = ud.evalBool(params[3]);
      boolean showMp = ud.evalBool(params[4]);
      String unitOrder = ud.evalString(params[5]);
      if (unitOrder.equals("null"))
        ScriptStore.updateOrder = null;
      else {
        String[] tokens = ScriptUtil.split(unitOrder, ",");
        ScriptStore.updateOrder = new byte[tokens.length];
        for (int i = 0; i < ScriptStore.updateOrder.length; i++) {
          ScriptStore.updateOrder[i] = (byte)ScriptUtil.parseInt(tokens[i]);
        }
      }
      GameWorld.showDialog(false, showHp, showMp, 0);
      GameWorld.checkHeroDeath();
      break;
    case 35:
      Inventory.setItemCount(ud.evalInt(params[3]), ud.evalInt(params[4]));
      break;
    case 36:
      ud.evalInt(params[3]);
      int slot = ud.evalInt(params[4]);
      Inventory.selectItem(slot);
      break;
    case 37:
      // An operation code of 9 adds and any other value removes; commands 38 and 39 do the same
      // for categories 1 and 3, while 40 and 53 negate the amount instead.
      boolean addWeapon = ud.evalInt(params[3]) == 9;
      int weaponId = ud.evalInt(params[4]);
      int weaponCount = ud.evalInt(params[5]);
      if (addWeapon)
        GameWorld.addItem(0, weaponId, weaponCount, true);
      else {
        GameWorld.removeItem(0, weaponId, weaponCount);
      }break;
    case 38:
      boolean addArmor = ud.evalInt(params[3]) == 9;
      int armorId = ud.evalInt(params[4]);
      int armorCount = ud.evalInt(params[5]);
      if (addArmor)
        GameWorld.addItem(1, armorId, armorCount, true);
      else {
        GameWorld.removeItem(1, armorId, armorCount);
      }break;
    case 39:
      boolean addPill = ud.evalInt(params[3]) == 9;
      int pillId = ud.evalInt(params[4]);
      int pillCount = ud.evalInt(params[5]);
      if (addPill)
        GameWorld.addItem(3, pillId, pillCount, true);
      else {
        GameWorld.removeItem(3, pillId, pillCount);
      }break;
    case 40:
      boolean addGold = ud.evalInt(params[3]) == 9;
      int goldAmount = ud.evalInt(params[4]);
      GameWorld.addGold(addGold ? goldAmount : -goldAmount);
      break;
    case 41:
      boolean addExp = ud.evalInt(params[3]) == 9;
      int unitIdx = ud.evalInt(params[4]);
      int expAmount = ud.evalInt(params[5]);
      if (addExp) {
        // Experience is stored in energy; each time it exceeds interval, the excess carries over
        // and the hero gains a rank, with one message per level. For example, energy 90 with
        // interval 100 and 30 added gives 120, then 20 after one level. The interval is read again
        // after applyStats, and a total equal to interval does not level.
        GameWorld.heroes[unitIdx].energy += expAmount;
        while (GameWorld.heroes[unitIdx].energy > GameWorld.heroes[unitIdx].interval) {
          GameWorld.heroes[unitIdx].energy -= GameWorld.heroes[unitIdx].interval;
          GameWorld.heroes[unitIdx].setLevel(++GameWorld.heroes[unitIdx].rank);
          GameWorld.heroes[unitIdx].applyStats();
          String name = GameWorld.heroes[unitIdx].name;
          String[] msg = { name + "等级提升" };
          GameCanvas2.setDialogLines(msg);
        }
      }
      break;
    case 42:
      int heroIdx = ud.evalInt(params[3]);
      int lvl = ud.evalInt(params[4]);
      GameWorld.heroes[heroIdx].setLevel(lvl);
      break;
    case 43:
      ud.evalInt(params[3]);
      ud.evalInt(params[4]);
      ud.evalInt(params[5]);
      break;
    case 44:
      int equipHeroIdx = ud.evalInt(params[3]);
      short[] equipSlots = ud.evalArray(params[4]);
      BattleUnit unit = GameWorld.heroes[equipHeroIdx];
      for (int i = 0; i < equipSlots.length; i++) {
        GameWorld.equipFromInventory(unit, i, GameWorld.newItemEntry(1, equipSlots[i], 1));
      }
      // applyStats runs after equipping, and energy is saved around it so the refresh does not
      // change it.
      int currentEnergy = unit.energy;
      unit.applyStats();
      unit.energy = currentEnergy;
      break;
    case 45:
      GameWorld.reviveHeroes(GameWorld.partyIds);
      break;
    case 46:
      short[] coverFrames = ud.evalArray(params[3]);
      ScreenEffect.startAnim(1, coverFrames, 100);
      ScreenEffect.setMode(0);
      break;
    case 47:
      short[] openFrames = ud.evalArray(params[3]);
      ud.lastBuffer = openFrames;
      ScreenEffect.startAnim(0, openFrames, 100);
      ScreenEffect.stopAnim();
      break;
    case 48:
      GameCanvas2.changeScreen((byte)107);
      GameCanvas2.menuIndex = 0;
      resetPending();
      break;
    case 49:
      GameCanvas2.menuIndex = 1;
      ScreenEffect.startTimed(0, 50);
      resetPending();
      break;
    case 53:
      boolean addPot = ud.evalInt(params[3]) == 9;
      int potAmount = ud.evalInt(params[4]);
      GameWorld.addPotential(addPot ? potAmount : -potAmount);
      break;
    case 54:
      int npcId = ud.evalInt(params[3]);
      boolean visible = ud.evalBool(params[4]);
      boolean animated = ud.evalBool(params[5]);
      // The animated form ignores the NPC id and calls moveToNpcZero or stopNpcZero, then sets
      // waitTicks to 50; the other form enables or disables the given NPC.
      if (animated) {
        if (visible)
          GameWorld.moveToNpcZero();
        else
          GameWorld.stopNpcZero();
        waitTicks = 50;
      } else if (visible)
        GameWorld.enableNpc(npcId);
      else
        GameWorld.disableNpc(npcId);
      break;
    case 55:
      int itemId = ud.evalInt(params[3]);
      int itemType = ud.evalInt(params[4]);
      int itemCount = GameWorld.countItemsById(itemId, itemType);
      // The count is narrowed to short for ScriptUtil.lastResult.
      ScriptUtil.lastResult = (short)itemCount;
      break;
    case 56:
      GameWorld.paused = ud.evalBool(params[3]);
      break;
    case 58:
      MapView.clipX = ud.evalInt(params[3]);
      MapView.clipY = ud.evalInt(params[4]);
      MapView.clipW = ud.evalInt(params[5]);
      MapView.clipH = ud.evalInt(params[6]);
      break;
    case 59:
      ud.evalBool(params[3]);
      break;
    case 60:
      ud.evalInt(params[3]);
      ud.evalInt(params[3]);
      break;
    case 61:
      stageNo = ud.evalInt(params[3]);
      GameCanvas2.changeScreen((byte)106);
      GameWorld.setPendingCallback(this, params[1]);

      return;
    case 64:
      int npc64Idx = ud.evalInt(params[3]);
      short[] frameArr = ud.evalArray(params[4]);
      GameWorld.npcs[npc64Idx].setFrames(frameArr);
      // Completion is left to the NPC, which receives this runner and the entry's string index;
      // commands 65, 68, 70, 71, 77 and 82 work the same way.
      GameWorld.npcs[npc64Idx].setCallback(this, params[1]);

      return;
    case 65:
      int npc65Idx = ud.evalInt(params[3]);
      boolean four = ud.evalBool(params[4]);
      int bit = ud.evalInt(params[5]);
      boolean hero = ud.evalBool(params[6]);
      // The hero flag replaces the given NPC with the current hero.
      int npc65Target = hero ? GameWorld.heroIndex : npc65Idx;
      GameWorld.npcs[npc65Target].setFlag(four, bit);
      GameWorld.npcs[npc65Target].setCallback(this, params[1]);

      return;
    case 66:
      int waitNpcId = ud.evalInt(params[3]);
      int px = ud.evalInt(params[5]);
      int py = ud.evalInt(params[6]);
      int moveW = ud.evalInt(params[7]);
      GameWorld.npcs[waitNpcId].setFrame(-1);
      GameWorld.npcs[waitNpcId].moveTo(px, py, moveW);
      break;
    case 67:
      String bulkStr = ud.evalString(params[3]);
      String[] tokens = ScriptUtil.split(bulkStr, ",");
      // The last token sets the solid flag, and only the exact text "true" turns it on; every
      // earlier token is an NPC index, so "3,5,true" makes NPCs 3 and 5 solid.
      boolean solidFlag = tokens[(tokens.length - 1)].equals("true");
      for (int i = 0; i < tokens.length - 1; i++) {
        int nid = ScriptUtil.parseInt(tokens[i]);
        GameWorld.npcs[nid].setSolid(solidFlag);
      }
      break;
    case 68:
      int npc68Idx = ud.evalInt(params[3]);
      GameWorld.npcs[npc68Idx].scaleX = (short)ud.evalInt(params[4]);
      GameWorld.npcs[npc68Idx].scaleY = (short)ud.evalInt(params[5]);
      // scaleX ends up as scaleX times twice scaleY: values 2 and 3 give 12.
      GameWorld.npcs[npc68Idx].scaleX *= (GameWorld.npcs[npc68Idx].scaleY << 1);
      GameWorld.npcs[npc68Idx].setCallback(this, params[1]);

      return;
    case 69:
      int stepNpcId = ud.evalInt(params[3]);
      int stepW = ud.evalInt(params[4]);
      GameWorld.npcs[stepNpcId].setStep(stepW);
      break;
    case 70:
      int tmNpcId = ud.evalInt(params[3]);
      int tmArg = ud.evalInt(params[4]);
      GameWorld.npcs[tmNpcId].setCallback(this, params[1]);
      GameWorld.npcs[tmNpcId].setTimer(tmArg);

      return;
    case 71:
      int dirNpcId = ud.evalInt(params[3]);
      byte dir = (byte)ud.evalInt(params[4]);
      GameWorld.npcs[dirNpcId].setDir(dir);
      GameWorld.npcs[dirNpcId].setCallback(this, params[1]);

      return;
    case 72:
      int npc72Idx = ud.evalInt(params[3]);
      byte frame72 = (byte)ud.evalInt(params[4]);
      GameWorld.npcs[npc72Idx].setFrame(frame72);
      break;
    case 73:
      int npc73Idx = ud.evalInt(params[3]);
      int opacity = ud.evalInt(params[4]);
      GameWorld.npcs[npc73Idx].setAlpha(opacity);
      break;
    case 74:
      int layNpcId = ud.evalInt(params[3]);
      int layVal = ud.evalInt(params[4]);
      GameWorld.npcs[layNpcId].setLayer(layVal);
      break;
    case 75:
      int partNpcId = ud.evalInt(params[3]);
      short[] partTiles = ud.evalArray(params[4]);
      GameWorld.npcs[partNpcId].setParts(partTiles);
      break;
    case 76:
      int spriteSlot = ud.evalInt(params[3]);
      int bankFrame = ud.evalInt(params[4]);
      GameWorld.npcs[spriteSlot].setSprite(bankFrame);
      ScriptStore.frameCounter += 1;
      break;
    case 77:
      int npc77Idx = ud.evalInt(params[3]);
      int npc77Speed = ud.evalInt(params[4]);
      GameWorld.npcs[npc77Idx].setSpeed(npc77Speed);
      GameWorld.npcs[npc77Idx].setCallback(this, params[1]);

      return;
    case 78:
      int npc78Idx = ud.evalInt(params[3]);
      int followType = ud.evalInt(params[4]);
      GameWorld.npcs[npc78Idx].dialogResult = (byte)followType;
      break;
    case 79:
      int npc79Idx = ud.evalInt(params[3]);
      int xOff = ud.evalInt(params[4]);
      GameWorld.npcs[npc79Idx].setOffset(xOff);
      break;
    case 80:
      SpriteRenderer.loadImagesScattered(1, new String[] { "4" });

      int npc80Idx = ud.evalInt(params[3]);
      boolean hide = ud.evalBool(params[4]);
      GameWorld.npcs[npc80Idx].hidden = hide;
      break;
    case 81:
      int npc81Idx = ud.evalInt(params[3]);
      byte layer81 = (byte)ud.evalInt(params[4]);
      GameWorld.npcs[npc81Idx].layerMode = layer81;
      break;
    case 82:
      int npc82Idx = ud.evalInt(params[3]);
      short[] path82 = ud.evalArray(params[4]);
      GameWorld.npcs[npc82Idx].setPath(path82);
      GameWorld.npcs[npc82Idx].setCallback(this, params[1]);

      return;
    case 83:
      int npc83Idx = ud.evalInt(params[3]);
      int setDir = ud.evalInt(params[4]);
      // Directions outside 0 to 5 are ignored, and the command still completes.
      if ((setDir >= 0) && (setDir <= 5))
        GameWorld.npcs[npc83Idx].setDirection(setDir);
      break;
    case 84:
      int npc84Idx = ud.evalInt(params[3]);
      String npcName = ud.evalString(params[4]);
      // The text "null" clears the name rather than setting it.
      if (npcName.equals("null"))
        GameWorld.npcs[npc84Idx].name = null;
      else
        GameWorld.npcs[npc84Idx].name = npcName;
      break;
    case 85:
      int npc85Idx = ud.evalInt(params[3]);
      String talkText = ud.evalString(params[4]);
      // The text "0" ends talking and leaves the old text in place.
      if (talkText.equals("0")) {
        GameWorld.npcs[npc85Idx].talking = false;
      } else {
        GameWorld.npcs[npc85Idx].talking = true;
        GameWorld.npcs[npc85Idx].text = talkText;
      }break;
    case 96:
      int scriptResult = ud.evalInt(params[3]);
      // The result goes to the completion flag, which disables this script in update; with a
      // negative slot it is not stored.
      if (ud.slot >= 0) {
        ScriptUtil.flagValues[ud.slot] = (byte)scriptResult;
      }
      // If command 97 stored a scene, jump there; finished makes update end the run within the
      // same call.
      if (hasSavedState) {
        GameWorld.setSavedScene(savedY, savedZ, savedW, true);
        GameWorld.startScript(savedX);
      }
      ud.finished = true;
      break;
    case 97:
      int mapX = ud.evalInt(params[3]);
      int mapY = ud.evalInt(params[4]);
      int layer97 = ud.evalInt(params[5]);
      int stateId = ud.evalInt(params[6]);

      savedX = mapX;
      savedY = mapY;
      savedZ = layer97;
      savedW = stateId;
      hasSavedState = true;
      GameWorld.checkHeroDeath();
      break;
    case 98:
      int leftText = ud.evalInt(params[3]);
      int rightText = ud.evalInt(params[4]);
      int centerText = ud.evalInt(params[5]);
      String textA = ud.evalString(params[6]);
      String textB = ud.evalString(params[7]);
      GameCanvas2.setTextBlocks((byte)leftText, (byte)rightText, centerText, textA, textB);

      GameWorld.checkHeroDeath();
      break;
    case 99:
      boolean scriptActive = ud.evalBool(params[3]);
      // This sets the same gate that update clears during a run, so a script can reopen triggers
      // before it ends.
      ScriptStore.firstLoad = scriptActive;
      GameWorld.checkHeroDeath();
      break;
    case 100:
      String varName = ud.evalString(params[3]);
      String varVal = ud.evalString(params[4]);
      ScriptUtil.setVar(varName, varVal);
      break;
    case 101:
      waitTicks = ud.evalInt(params[3]);
      break;
    case 102:
      boolean showTop = ud.evalBool(params[3]);
      String titleVal = ud.evalString(params[4]);
      String optionsStr = ud.evalString(params[5]);
      String[] options = ScriptUtil.split(optionsStr, ",");
      GameCanvas2.setMenu(titleVal, options, showTop);
      GameWorld.checkHeroDeath();
      break;
    case 103:
      GameWorld.beginBattle();
      break;
    case 104:
      int newHeroIdx = ud.evalInt(params[3]);
      GameWorld.heroIndex = (byte)newHeroIdx;
      break;
    case 105:
      // Arguments 4 and 5 are the range and argument 3 is the variable name; the number is stored
      // as text.
      int randMin = ud.evalInt(params[4]);
      int randMax = ud.evalInt(params[5]);
      int randVal = SpriteRenderer.randomRange(randMin, randMax);
      String randVar = ud.evalString(params[3]);
      ScriptUtil.setVar(randVar, "" + randVal);
      break;
    case 106:
      String dialogText = ud.evalString(params[3]);
      // Dialog lines are separated by '/'.
      String[] dialogLines = ScriptUtil.split(dialogText, "/");
      GameCanvas2.setDialogLines(dialogLines);
      break;
    case 107:
      GameCanvas2.changeScreen((byte)12);
      ScreenEffect.animType = 1;
      ScreenEffect.setActive(1, true);
      ScreenEffect.animPending = true;
      // Like command 96, this writes the flag (as 1) and ends the run.
      if (ud.slot >= 0) {
        ScriptUtil.flagValues[ud.slot] = 1;
      }
      ud.finished = true;
      break;

    case 108:
      String frameStr = ud.evalString(params[3]);
      String[] frameParts = ScriptUtil.split(frameStr, ",");
      // Either "null", which sets the sprite frame to -1, or three comma-separated values: frame,
      // speed and loop count.
      if (frameParts[0].equals("null")) {
        MapView.spriteFrame = -1;
      } else {
        MapView.spriteFrame = ScriptUtil.parseInt(frameParts[0]);
        MapView.spriteSpeed = ScriptUtil.parseInt(frameParts[1]);
        MapView.spriteLoops = ScriptUtil.parseInt(frameParts[2]);
      }
      break;
    case 110:
      int stageEnter = ud.evalInt(params[3]);
      // The stage is entered, and the hero's pending state cleared, only when StageGate allows it;
      // the command completes either way.
      if (StageGate.canEnter(stageEnter)) {
        StageGate.enter(stageEnter);
        resetPending();
      }break;
    case 111:
      int objId = ud.evalInt(params[3]);
      // Clears another global runner's flag and resets its tree so that script can trigger again.
      if (ScriptStore.globalObjects[objId].slot >= 0) {
        ScriptUtil.flagValues[ScriptStore.globalObjects[objId].slot] = 0;
      }
      ScriptStore.globalObjects[objId].resetNode(ScriptStore.globalObjects[objId].tree);

      break;
    case 112:
      String subtitle = ud.evalString(params[3]);
      GameCanvas2.setSubtitle(subtitle);
      GameWorld.checkHeroDeath();
      break;
    case 113:
      int dialogId = ud.evalInt(params[3]);
      String dialogContent = ud.evalString(params[4]);
      GameCanvas2.setDialog(dialogId, dialogContent);
      GameWorld.checkHeroDeath();
      break;
    case 114:
      String blockText = ud.evalString(params[3]);
      String[] blocks = ScriptUtil.split(blockText, "/");
      GameCanvas2.setDialogBlocks(blocks);
      break;
    case 115:
      GameWorld.gameRunning = ud.evalBool(params[3]);

      // Scenes 12 and 67 also move the hero to a fixed spot, and scene 12 sets a long wait as
      // well.
      if (GameWorld.sceneId == 12) {
        GameWorld.npcs[GameWorld.heroIndex].moveTo(176, 304, 0);
        waitTicks = 500000;
      } else if (GameWorld.sceneId == 67) {
        GameWorld.bricksWon = false;

        GameWorld.npcs[GameWorld.heroIndex].moveTo(256, 288, 3);
      }break;
    case 116:
      ScriptUtil.flagValues[7] = 1;
      GameWorld.instance.setPendingAction((byte)5, (byte)2);
      GameCanvas2.setSlideTiming(150);
      break;
    case 128:
      Battle.battleStarted = true;
      break;
    case 129:
      int unitSide = ud.evalInt(params[3]);
      int unitLvl = ud.evalInt(params[4]);
      int listId = ud.evalInt(params[5]);
      Battle.addUnit(unitSide, unitLvl, listId);
      BattleUnit u = Battle.units[unitSide];
      // The unit keeps this runner and the entry's string index, and the command stays running
      // until that entry is resolved.
      u.onDeath = ud;
      u.deathCode = params[1];

      return;
    }

    // Synchronous completion: marks this entry done and moves its block's cursor on.
    ud.runStringAt(params[1]);
  }

  /**
   * When the hero's actionTarget is -2, clears his frame and animation; called by commands that
   * hand control elsewhere.
   */
  private static void resetPending()
  {
    if (GameWorld.npcs[GameWorld.heroIndex].actionTarget == -2) {
      GameWorld.npcs[GameWorld.heroIndex].setFrame(-1);
      GameWorld.npcs[GameWorld.heroIndex].anim = 0;
    }
  }

  /**
   * Runs the tree one step and reports whether the root node is complete; a blocking screen effect
   * gives false without running anything.
   */
  public final boolean isDone()
  {
    Object local = null;
    if (ScreenEffect.isBlocked()) {
      return false;
    }
    runNode(this.tree);
    if (ScriptUtil.parseInt((String)this.tree.elementAt(1)) == 2) {
      return true;
    }
    return false;
  }

  /**
   * Captures the saved view value and the bounds and facing of npcs[0] for restoreGlobals; every
   * value is narrowed to short.
   */
  public static void saveGlobals()
  {
    savedValues[0] = (short)MapView.savedViewX;
    savedValues[1] = (short)GameWorld.npcs[0].boundX;
    savedValues[2] = (short)GameWorld.npcs[0].boundY;
    savedValues[3] = (short)GameWorld.npcs[0].facing;
    savedGold = (short)MapView.savedBgIndex;
  }

  public static void restoreGlobals() {
    // Reverses saveGlobals: the bounds and facing go to setSavedScene, and the first saved value
    // is passed to startScript.
    GameWorld.setSavedScene(savedValues[1], savedValues[2], savedValues[3], true);
    GameWorld.startScript(savedValues[0]);
  }
}
