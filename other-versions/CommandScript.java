/*
 * Runs one event script. load turns a flat list of short records into a nested Vector tree.
 * checkTrigger decides when the script starts, based on the active hero's position, a target
 * sprite, a condition, or nothing at all; update or updateAlt then advance the tree once per call
 * until it completes or a command ends it. runTree walks the tree and hands plain records to
 * executeCommand, which changes game state and usually calls runEntry so evaluateEntry marks that
 * record done and moves the cursors along its path; static fields hold a saved sprite state, a
 * saved position and a checkpoint shared by every instance.
 */
import java.util.Vector;

public final class CommandScript {
	/**
	 * Selects which Config table set the resolve methods read: 0 selects the A tables and 1 the B
	 * tables, while any other value passes null tables to ConfigFlags.
	 */
	byte scriptMode;
	/**
	 * Holds the path string of every entry added by addEntry. An entry's element 1 is its index
	 * here, and runEntry turns that index back into the path; the list only grows, so indices stay
	 * valid.
	 */
	private Vector mStringList = new Vector();
	private Vector mCommandTree = new Vector();
	/**
	 * Index into ConfigFlags.flags read from pendingArgs, where a negative value means no flag.
	 * While that flag is nonzero, update and updateAlt return at once.
	 */
	private int mFlagIndex;
	/**
	 * Shared across all scripts and set by commands 0x16, 0x36, 0x65 and 0x73.
	 */
	static int _waitTicks;
	/**
	 * Trigger arguments given as table indices: [1] is the flag index, [2] the trigger text and
	 * [3] the key requirement. parseCommand sets this to null after reading, so it must be set
	 * again before each parseCommand call.
	 */
	short[] pendingArgs;
	/**
	 * Set by commands 0x60 and 0x6b so that the run finishes even though the tree is not complete.
	 */
	private boolean commandDone = false;
	/**
	 * Index of the sprite whose state restoreFrom saved, or -1 when there is none. It is static,
	 * so only one saved sprite exists across all scripts.
	 */
	private static byte savedTargetIdx = (byte) -1;
	private static byte savedFacing = 0;
	private static int savedActionMode = 0;
	private static byte savedActionFlag = 0;
	private static byte savedActionId;
	private static byte savedActionArg;
	private static int savedDirection;
	private static int savedStepValue;
	private static int savedFrame;
	private static int savedFrameValue;
	/**
	 * Trigger kind from parseCommand: 0 area, 1 sprite, 2 null (always fires), 3 nextArea, 4
	 * expression, and -1 for unknown text, which checkTrigger never starts.
	 */
	private int areaId;
	private int[] mTargetIds;
	/**
	 * Area rectangle for kinds 0 and 3, stored as x, y, width, height; x is one less than the
	 * value in the trigger text.
	 */
	private int[] mCheckAreas;
	private String mCondition;
	/**
	 * True from the trigger until the tree completes or a command sets commandDone.
	 */
	boolean isRunning;
	/**
	 * For area triggers, stays true until the probe has been seen outside the area once, so a hero
	 * already standing inside does not start the script.
	 */
	private boolean isFirstLoop = true;
	/**
	 * For area and sprite triggers, true means the soft key must be held. For sprite triggers it
	 * also selects the target's own box instead of the enlarged one.
	 */
	private boolean mParam;
	private short[] menuArgs = null;
	/**
	 * Set by command 61 before it switches the scene.
	 */
	static int sceneArg = 0;
	/**
	 * These four hold the map id and position stored by command 0x61; command 0x60 applies them
	 * while hasSavedPosition is true.
	 */
	private static int savedW;
	private static int savedX;
	private static int savedY;
	private static int savedH;
	static boolean hasSavedPosition;
	static short checkpointExtra;
	/**
	 * Holds the map screen, x, y and direction of sprite 0, stored by saveCheckpoint.
	 */
	static short[] checkpoint = new short[4];
	
	
	/**
	 * Returns the strings table for the current scriptMode, or null for any other mode.
	 */
	private String[] currentStrings() {
		switch (scriptMode) {
		case 0:
			return Config.stringsA;
		case 1:
			return Config.stringsB;
		default:
			return null;
		}
	}

	/**
	 * Turns idx into an int with ConfigFlags.lookup, using the strings and ints of the table set
	 * chosen by scriptMode.
	 */
	final int resolveInt(short idx) {
		String[] strings = currentStrings();
		int[] ints;
		switch (scriptMode) {
		case 0:
			ints = Config.intsA;
			break;
		case 1:
			ints = Config.intsB;
			break;
		default:
			ints = null;
			break;
		}
		return ConfigFlags.lookup(idx, strings, ints);
	}
	
	private boolean resolveBool(short idx) {
		String[] strings = currentStrings();
		return ConfigFlags.lookupBool(idx, strings);
	}
	
	private String resolveString(short idx) {
		String[] strings = currentStrings();
		return ConfigFlags.lookupString(idx, strings);
	}
	
	/**
	 * Makes the same table choice as resolveInt, but for the short-array tables.
	 */
	private short[] resolveArray(short idx) {
		short[][] arrays;
		switch (scriptMode) {
		case 0:
			arrays = Config.arraysA;
			break;
		case 1:
			arrays = Config.arraysB;
			break;
		default:
			arrays = null;
			break;
		}
		return ConfigFlags.lookupArray(idx, arrays);
	}

	
	/**
	 * The root is a sequential node (type 1) with no opener record, so its cursor starts on the
	 * first record. mStringList is not cleared here, so a second load appends its paths after the
	 * earlier ones.
	 */
	public final void load(short[][] data) {
		mCommandTree = buildTree(data, 0, data.length, "", 1);
	}

	/**
	 * Only the text after the first space of the trigger string is split on commas, and the first
	 * token picks the kind. With no space, indexOf gives -1 and the whole string is used. Example:
	 * "t area,5,10,20,30" gives areaId 0 and mCheckAreas {4,10,20,30}.
	 */
	public final void parseCommand() {
		mFlagIndex = resolveInt(pendingArgs[1]);
		String numStr = resolveString(pendingArgs[2]);
		numStr = numStr.substring(numStr.indexOf(' ')+1, numStr.length());
		String[] dataA;
		if ((dataA = ConfigFlags.split(numStr, ","))[0].equals("area")) {
			areaId = 0;
			mCheckAreas = new int[] {
					ConfigFlags.parseInt(dataA[1]) - 1, ConfigFlags.parseInt(dataA[2]), ConfigFlags.parseInt(dataA[3]),
					ConfigFlags.parseInt(dataA[4]) };
		} else if (dataA[0].equals("nextArea")) {
			areaId = 3;
			mCheckAreas = new int[] {
					ConfigFlags.parseInt(dataA[1]) - 1, ConfigFlags.parseInt(dataA[2]), ConfigFlags.parseInt(dataA[3]),
					ConfigFlags.parseInt(dataA[4]) };
		} else if (dataA[0].equals("sprite")) {
			// Every token after "sprite" is read as a sprite index.
			mTargetIds = new int[dataA.length - 1];
			for (int i = 0; i < mTargetIds.length; i++) {
				mTargetIds[i] = ConfigFlags.parseInt(dataA[i + 1]);
			}
			areaId = 1;
			mParam = false;
		} else if (dataA[0].equals("null")) {
			areaId = 2;
		} else if (dataA[0].equals("expression")) {
			areaId = 4;
			mCondition = dataA[1];
		} else {
			areaId = -1;
		}
		// mParam always comes from pendingArgs[3], whatever the kind.
		mParam = resolveBool(pendingArgs[3]);
		pendingArgs = null;
	}

	/**
	 * Starts the script when checkTrigger fires, then advances the tree once per call. While a run
	 * lasts, Config.commandActive stays false, so when isHeroEnabled is false no instance's
	 * checkTrigger can start another run.
	 */
	public final void update() {
		if (mFlagIndex >= 0 && ConfigFlags.flags[mFlagIndex] != 0) {
			return;
		}
		if (!isRunning) {
			checkTrigger();
			if (isRunning) {
				Config.commandActive = false;
				GameState.needsRedraw = true;
			}
		}
		if (isRunning) {
			runTree(mCommandTree);
			// The run ends when a command set commandDone or the root's state is 2. The tree is
			// reset for the next trigger only while the flag is still zero; a command that wrote a
			// nonzero flag leaves the tree as it is, and later calls return at the top.
			if (commandDone
					|| ConfigFlags.parseInt((String) mCommandTree.elementAt(1)) == 2) {
				if (mFlagIndex < 0 || ConfigFlags.flags[mFlagIndex] == 0) {
					resetTree(mCommandTree);
				}
				// Puts back the state restoreFrom saved. Facing is always restored, but the other
				// fields only if the sprite's actionId is -1 at this point, so an action given to
				// it during the run is kept.
				if (savedTargetIdx != (byte) -1) {
					Sprite savedTarget;
					(savedTarget = GameState.sprites[savedTargetIdx]).facing = savedFacing;
					if (savedTarget.actionId == (byte) -1) {
						savedTarget.actionId = savedActionId;
						savedTarget.actionArg = savedActionArg;
						savedTarget.actionMode = savedActionMode;
						savedTarget.actionFlag = savedActionFlag;
						savedTarget.direction = savedDirection;
						savedTarget.stepValue = savedStepValue;
						savedTarget.frame = savedFrame;
						savedTarget.frameValue = savedFrameValue;
					}
					savedTargetIdx = (byte) -1;
				}
				isRunning = false;
				commandDone = false;
				Config.commandActive = true;
				GameState.needsRedraw = false;
			}
		}
	}

	static void resetState() {
        GameState.clearAll();
	}

	// Saves the target's state for update() to put back, then points it opposite the active hero's direction.
	private static void restoreFrom(Sprite target) {
		savedFacing = target.facing;
		savedActionMode = target.actionMode;
		savedActionFlag = target.actionFlag;
		savedActionId = target.actionId;
		savedActionArg = target.actionArg;
		savedDirection = target.direction;
		savedStepValue = target.stepValue;
		savedFrame = target.frame;
		savedFrameValue = target.frameValue;

		Sprite hero = target;
		hero.facing = 0;
		int herodirect = GameState.sprites[GameState.activeHero].direction;
		// XOR with 2 swaps 0 with 2 and 1 with 3. Example: hero direction 1 gives 3.
		int opposite = herodirect ^ 2;
		// Only a sprite whose actionId is -1 or -2 is turned; its action fields are cleared at the
		// same time.
		if (hero.actionId == (byte) -1 || hero.actionId == (byte) -2) {
			hero.actionId = (byte) -1;
			hero.actionArg = (byte) -1;
			hero.actionFlag = 0;
			hero.actionMode = 0;
			hero.frame = opposite;
			hero.frameValue = opposite;
			hero.stepValue = opposite;
			hero.direction = opposite;
		}
	}

	/**
	 * Follows the same flow as update, but for BattleScreen.commandActive. It leaves the redraw
	 * flag alone and does not restore a saved sprite.
	 */
	public final void updateAlt() {
		if (mFlagIndex >= 0 && ConfigFlags.flags[mFlagIndex] != 0) {
			return;
		}
		if (!isRunning) {
			checkTrigger();
			if (isRunning) {
				BattleScreen.commandActive = false;
			}
		}
		if (isRunning) {
			runTree(mCommandTree);
			if (commandDone
					|| ConfigFlags.parseInt((String) mCommandTree.elementAt(1)) == 2) {
				if (mFlagIndex < 0 || ConfigFlags.flags[mFlagIndex] == 0) {
					resetTree(mCommandTree);
				}
				isRunning = false;
				commandDone = false;
				BattleScreen.commandActive = true;
			}
		}
	}

	/**
	 * Sets isRunning when the trigger fires. It continues only while the commandActive flag
	 * matching isHeroEnabled is true, and only when the active hero's side equals baseX and its
	 * screenY equals baseY + 1. The probe starts as a zero-size point at baseX, baseY.
	 */
	private void checkTrigger() {
		if ((GameState.isHeroEnabled && !BattleScreen.commandActive)
				|| (!GameState.isHeroEnabled && !Config.commandActive)) {
			return;
		}
		int l = GameState.sprites[GameState.activeHero].baseX;
		int t = GameState.sprites[GameState.activeHero].baseY;
		int w = 0;
		int h = 0;
		int heroW = GameState.sprites[GameState.activeHero].moveX;
		int heroH = GameState.sprites[GameState.activeHero].posY;
		if (GameState.sprites[GameState.activeHero].side != l || GameState.sprites[GameState.activeHero].screenY != t+1) {
			return;
		}
			// For sprite and nextArea triggers, the probe moves in front of the hero according to
			// direction: 0 by -heroH-8 in y, 1 by heroW+8 in x, 2 by +8 in y, 3 by -8 in x, with
			// the other axis centred. Example: base (100, 200), heroW 16, heroH 32 and direction 0
			// give the point (108, 160).
			if(areaId == 1 || areaId == 3) {
				if(GameState.sprites[GameState.activeHero].acted != 29) {
					switch (GameState.sprites[GameState.activeHero].direction) {
					case 0:
						l += heroW/2;
						t += -heroH-0x8;
						break;
					case 1:
						l += heroW+0x8;
						t += -heroH/2;
						break;
					case 2:
						l += heroW/2;
						t += 0+0x8;
						break;
					case 3:
						l += 0-0x8;
						t += -heroH/2;
						break;
					}
				} else {
					// When acted is 29, the probe becomes a 16 by 16 box, and the direction 0 and
					// 1 offsets are pulled 16 and 14 pixels back toward the hero.
					w=16;h=16;
					switch (GameState.sprites[GameState.activeHero].direction) {
					case 0:
						l += heroW/2;
						t += -heroH+0x8;
						break;
					case 1:
						l += heroW+0x8-14;
						t += -heroH/2;
						break;
					case 2:
						l += heroW/2;
						t += 0+0x8;
						break;
					case 3:
						l += 0-0x8;
						t += -heroH/2;
						break;
					}
				}
			}
		switch (areaId) {
		case 0:
		case 3:
			// On the first check, a probe outside the area lets later checks fire. A probe inside
			// does nothing this call and keeps isFirstLoop true, so the hero must leave and
			// re-enter.
			if (isFirstLoop) {
				if (!CanvasUtil.intersects(l, t,w,h,
						mCheckAreas[0], mCheckAreas[1], mCheckAreas[2],
						mCheckAreas[3])) {
					isFirstLoop = false;
					return;
				}
			} else if (CanvasUtil.intersects(l,t,w,h,
					mCheckAreas[0], mCheckAreas[1], mCheckAreas[2],
					mCheckAreas[3])) {
				// Without the key requirement, isFirstLoop is set again, so the hero must step out
				// before the next start. With it, holding the soft key inside starts the script
				// again without leaving.
				if (!mParam) {
					isFirstLoop = true;
					isRunning = true;
					GameState.needsRedraw = true;
				} else if (GameCanvas.softKeyHeld) {
					isRunning = true;
					GameState.needsRedraw = true;
				}
				return;
			}
			break;
		case 1:
			if (mTargetIds == null) {
				return;
			}
			// With mParam, the soft key must be held and the probe must hit the target's own box;
			// the first ready target that is hit starts the run.
			if (mParam) {
				if (!GameCanvas.softKeyHeld) {
					return;
				}
				for (int i = 0; i < mTargetIds.length; i++) {
					if (GameState.sprites[mTargetIds[i]].ready
							&& CanvasUtil.intersects(l, t,w,h,
									(GameState.sprites[mTargetIds[i]].side),
									(GameState.sprites[mTargetIds[i]].screenY),
									(GameState.sprites[mTargetIds[i]].moveX),
									(GameState.sprites[mTargetIds[i]].posY))) {
						isRunning = true;
						savedTargetIdx = (byte)mTargetIds[i];
						restoreFrom(
								GameState.sprites[mTargetIds[i]]);
						if (GameState.sprites[mTargetIds[i]].acted == 9) {
							GameState.sprites[mTargetIds[i]]
									.setAnim(6);
						}
						break;
					}
				}
			} else {
				// Without mParam, no key is needed and the target box is enlarged to x - 16, y +
				// 16, width + 32, height + 32.
				for (int i = 0; i < mTargetIds.length; i++) {
					if (GameState.sprites[mTargetIds[i]].ready
							&& CanvasUtil.intersects(l, t,w,h,
									GameState.sprites[mTargetIds[i]].side-16,
									GameState.sprites[mTargetIds[i]].screenY+16,
									GameState.sprites[mTargetIds[i]].moveX+32,
									GameState.sprites[mTargetIds[i]].posY+32)) {
						isRunning = true;
						savedTargetIdx = (byte)mTargetIds[i];
						restoreFrom(
								GameState.sprites[mTargetIds[i]]);
						return;
					}
				}
			}
			break;
		// Null triggers start on every check that gets this far.
		case 2:
			isRunning = true;
			GameState.needsRedraw = true;
			return;
		// Expression triggers start whenever ConfigFlags.isTrue accepts the stored condition text.
		case 4:
			if (ConfigFlags.isTrue(mCondition)) {
				isRunning = true;
				GameState.needsRedraw = true;
				return;
			}
			break;
		}
	}

	/**
	 * Entry layout: [0] is the status (0 not started, 1 started, 2 done), [1] is the index of
	 * param in mStringList, and the record follows, so [2] is the opcode and [3] onward are the
	 * argument indices.
	 */
	private void addEntry(Vector parent, short sign, String param, short[] record) {
		short[] entry = new short[record.length + 2];
		entry[0] = sign;
		mStringList.addElement(param);
		entry[1] = (short) (mStringList.size() - 1);
		System.arraycopy(record, 0, entry, 2, record.length);
		parent.addElement(entry);
	}

	// A node holds its block type, its completion state and its cursor, followed by its children.
	private Vector buildTree(short[][] data, int start, int end, String path,
			int initIdx) {
		Vector parent = new Vector();
		// Header values: element 0 is the type (0 for 0xf9 blocks, 1 for other blocks and the
		// root), element 1 is the state ("2" once complete), and element 2 is the cursor, which
		// starts at index 3, the first child.
		parent.addElement("" + initIdx);
		parent.addElement("0");
		parent.addElement("3");
		// Each child's tag is the parent path plus its own index in this Vector, because depth
		// starts at 3 and rises by one for each element added. Example: in a block at path "|5",
		// the opener gets "|5|3" and the next record gets "|5|4".
		int depth = 3;
		// A nested block keeps its opener record at index 3; the root has none.
		if (start > 0) {
			addEntry(parent, (short) 0, path + "|" + (depth++), data[start - 1]);
		}
		for (int i = start; i < end; i++) {
			final String TAG = path + "|" + (depth++);
			int j;
			Vector block;
			// Block markers open children: 0xf9 to 0xf8, 0xfb to 0xfa, 0xff to 0xfe, 0xfd to 0xfc.
			// The child covers the records after the opener up to and including the end marker,
			// and the loop resumes after that marker. Each opener needs a matching end marker of
			// its own kind.
			switch (data[i][0]) {
			case (short) 0x00f9:
				j = findMatchingEnd(data, i, (short) 0x00f9, (short) 0x00f8);
				block = buildTree(data, i + 1, j + 1, TAG, 0);
				parent.addElement(block);
				i = j;
				break;
			case (short) 0x00fb:
				j = findMatchingEnd(data, i, (short) 0x00fb, (short) 0x00fa);
				block = buildTree(data, i + 1, j + 1, TAG, 1);
				parent.addElement(block);
				i = j;
				break;
			case (short) 0x00ff:
				j = findMatchingEnd(data, i, (short) 0x00ff, (short) 0x00fe);
				block = buildTree(data, i + 1, j + 1, TAG, 1);
				parent.addElement(block);
				i = j;
				break;
			case (short) 0x00fd:
				j = findMatchingEnd(data, i, (short) 0x00fd, (short) 0x00fc);
				block = buildTree(data, i + 1, j + 1, TAG, 1);
				parent.addElement(block);
				i = j;
				break;
			default:
				addEntry(parent, (short) 0, TAG, data[i]);
				break;
			}
		}
		return parent;
	}

	/**
	 * Finds the first direct record with opcode 0xf7, which splits an 0xff block into its true and
	 * false parts. Nested Vectors are skipped, so markers inside sub-blocks do not count.
	 */
	private static int findEndMarker(Vector commands) {
		for (int i = 3; i < commands.size(); i++) {
			Object entry;
			if (!((entry = commands.elementAt(i)) instanceof Vector)) {
				if (((short[]) entry)[2] == (short) 0x00f7) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Counts only markers of this one kind, so a nested block of the same kind pushes the match
	 * further out. Example: ff, ff, fe, fe give depth 1, 2, 1, 0 and return the second fe.
	 */
	private int findMatchingEnd(short[][] data, int start, short startMark,
			short endMark) {
		int depth = 0;
		for (int i = start; i < data.length; i++) {
			if (data[i][0] == startMark) {
				depth++;
			} else if (data[i][0] == endMark) {
				if (--depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Marks the entry with this mStringList index as done and advances the cursors along its path
	 * from the root. Commands that hand the index to another object leave their record unfinished
	 * until this is called with it.
	 */
	public final void runEntry(int index) {
		String path = (String) mStringList.elementAt(index);
		evaluateEntry(mCommandTree, path);
	}

	/**
	 * Follows the path one segment per level: the number between the first two '|' characters
	 * picks this node's child, and the rest of the path goes to that child. Returns 2 when this
	 * node counts as finished and 0 otherwise.
	 */
	private short evaluateEntry(Vector parent, String path) {
		short result = 2;
		if (parent.size() <= 0) {
			return result;
		}
		int separatorPos;
		if ((separatorPos = path.indexOf('|', 1)) == -1) {
			separatorPos = path.length();
		}
		final int COMMAND = ConfigFlags.parseInt((String) parent.elementAt(0));
		final int INDEX = ConfigFlags.parseInt(path.substring(1, separatorPos));
		result = 2;
		switch (COMMAND) {
		case 0:
			// In a parallel node, the opener at 3 and the end marker at the last index are
			// skipped. The addressed record is marked done, and the state becomes 2 only when
			// every other middle child is already done.
			for (int i = 4; i < parent.size() - 1; i++) {
				Object entry;
				if ((entry = parent.elementAt(i)) instanceof Vector) {
					Vector subparent = (Vector) entry;
					if (i == INDEX) {
						if ((evaluateEntry(subparent,
								path.substring(separatorPos, path.length()))) != 2) {
							result = 0;
						}
					} else if (ConfigFlags.parseInt((String) subparent.elementAt(1)) != 2) {
						result = 0;
					}
				} else {
					short[] scriptRecord = (short[]) entry;
					if (i == INDEX) {
						scriptRecord[0] = (short) 2;
					}
					if (scriptRecord[0] != (short) 2) {
						result = 0;
					}
				}
			}
			parent.setElementAt(new StringBuilder().append("").append((int) result).toString(), 1);
			break;
		// In a sequential node, a finished child moves the cursor one step on from its stored
		// value. Reaching the last element, the end marker, completes the node.
		case 1:
			Object child;
			if ((child = parent.elementAt(INDEX)) instanceof Vector) {
				Vector subparent = (Vector) child;
				if ((evaluateEntry(subparent,
						path.substring(separatorPos, path.length()))) == 2) {
					parent.setElementAt(new StringBuilder().append("")
							.append(ConfigFlags.parseInt((String) parent
									.elementAt(2)) + 1).toString(), 2);
					if (INDEX == parent.size() - 1) {
						parent.setElementAt("2", 1);
						result = 2;
					} else {
						result = 0;
					}
				} else {
					result = 0;
				}
			} else {
				parent.setElementAt(new StringBuilder().append("")
						.append(ConfigFlags.parseInt((String) parent.elementAt(2)) + 1).toString(), 2);
				short[] scriptRecord = (short[]) parent.elementAt(INDEX);
				scriptRecord[0] = 2;
				if (INDEX == parent.size() - 1) {
					parent.setElementAt("2", 1);
					result = 2;
				} else {
					result = 0;
				}
			}
			break;
		default:
			result = 2;
		}
		return result;
	}

	/**
	 * Advances a node once. Parallel nodes give every middle child a turn on each call, and since
	 * executeCommand skips started records, each command runs once until reset. Sequential nodes
	 * act on the record at the cursor: block markers move the cursor and recurse at once, while an
	 * ordinary record is run and the walk stops there.
	 */
	private void runTree(Vector parent) {
		if (parent.size() <= 0) {
			return;
		}
		if (ConfigFlags.parseInt((String) parent.elementAt(1)) == 2) {
			return;
		}
		switch (ConfigFlags.parseInt((String) parent.elementAt(0))) {
		case 0:
			for (int i = 4; i < parent.size() - 1; i++) {
				Object entry;
				if ((entry = parent.elementAt(i)) instanceof Vector) {
					runTree((Vector) entry);
				} else {
					executeCommand((short[]) entry);
				}
			}
			break;
		case 1:
			int CURRENT_NODE = ConfigFlags.parseInt((String) parent
					.elementAt(2));
			Object currentEntry;
			if ((currentEntry = parent.elementAt(CURRENT_NODE)) instanceof Vector) {
				runTree((Vector) currentEntry);
				return;
			}
			short[] scriptRecord;
			int j = 0;
			switch ((scriptRecord = (short[]) currentEntry)[2]) {
			// Reaching 0xf7 ends the taken branch of an if: the cursor jumps to the end marker,
			// and runEntry on that marker completes the node.
			case (short) 247:
				j = parent.size() - 1;
				parent.setElementAt(new StringBuilder().append("")
						.append(j).toString(), 2);
				runEntry((int) ((short[]) parent.elementAt(j))[1]);
				return;
			// Openers of sequential blocks just step past themselves.
			case (short) 249:
			case (short) 251:
				parent.setElementAt(new StringBuilder().append("")
						.append(ConfigFlags.parseInt((String) parent
								.elementAt(2)) + 1).toString(), 2);
				runTree(parent);
				break;
			// 0xfd loops while its condition holds. On true, the node is reset, clearing every
			// child's status, and the body starts at the next element; on false, the cursor jumps
			// to the end marker, whose runEntry completes the node.
			case (short) 253:
				if (resolveBool(scriptRecord[3])) {
					resetTree(parent);
					parent.setElementAt(new StringBuilder().append("")
							.append(CURRENT_NODE + 1).toString(), 2);
					runTree(parent);
					return;
				}
				j = parent.size() - 1;
				parent.setElementAt(new StringBuilder().append("")
						.append(j).toString(), 2);
				runEntry((int) ((short[]) parent.elementAt(j))[1]);
				return;
			// 0xff acts as an if: true enters the body at the next element. False continues after
			// the first 0xf7 marker, or completes the node when there is none.
			case (short) 255:
				if (resolveBool(scriptRecord[3])) {
					CURRENT_NODE++;
				} else {
					CURRENT_NODE = findEndMarker(parent);
					if (CURRENT_NODE == -1) {
						j = parent.size() - 1;
						parent.setElementAt(new StringBuilder().append("")
								.append(j).toString(), 2);
						runEntry((int) ((short[]) parent.elementAt(j))[1]);
						return;
					}
					CURRENT_NODE++;
				}
				parent.setElementAt(new StringBuilder().append("").append(CURRENT_NODE)
						.toString(), 2);
				runTree(parent);
				return;
			// End markers reached through the cursor mark themselves done with runEntry; being the
			// last element, this completes the node.
			case (short) 254:
			case (short) 250:
			case (short) 248:
				parent.setElementAt(new StringBuilder().append("")
						.append(ConfigFlags.parseInt((String) parent
								.elementAt(2)) + 1).toString(), 2);
				runEntry((int) ((short[]) currentEntry)[1]);
				return;
			// 0xfc sends the cursor back to the 0xfd opener at 3, so the condition is checked
			// again without clearing the body first.
			case (short) 0x00fc:
				parent.setElementAt(new StringBuilder().append("")
						.append(3).toString(), 2);
				runTree(parent);
				return;

			default:
				executeCommand((short[]) currentEntry);
				break;
			}
			break;
		}
	}

	/**
	 * Returns a node and all its descendants to their loaded state: state "0", cursor "3", and
	 * status 0 for every record. Element 0, the type, is kept.
	 */
	private void resetTree(Vector parent) {
		for (int i = 0; i < parent.size(); i++) {
			Object entry = parent.elementAt(i);
			switch (i) {
			case 0:
				break;
			case 1:
				parent.setElementAt("0", 1);
				break;
			case 2:
				parent.setElementAt("3", 2);
				break;
			default:
				if (entry instanceof Vector) {
					resetTree((Vector) entry);
				} else {
					((short[]) entry)[0] = 0;
				}
				break;
			}
		}
	}

	/**
	 * Runs a record only while its status is 0 and sets it to 1 first, so the record is not
	 * repeated even when the command does not complete it. Cases that break reach runEntry at the
	 * end; cases that return pass the record index to another call instead.
	 */
	private void executeCommand(short[] scriptRecord) {
		if (scriptRecord[0] != 0) {
			return;
		}
		scriptRecord[0] = 1;
		String newTarget = null;
		short CODE = scriptRecord[2];
		Integer.toHexString(CODE);
        System.out.println("command========"+ Integer.toHexString(CODE));
		switch (CODE) {
		
		// One token sets the active hero; two tokens are read as a pick position x, y.
		case (short) 0x0001: {
			String[] dataA;
			if ((dataA = ConfigFlags.split(resolveString(scriptRecord[3]),
					",")).length == 1) {
				GameState.activeHero = (byte) ConfigFlags.parseInt(dataA[0]);
				GameState.pickMode = false;
			} else {
				GameState.pickX = ConfigFlags.parseInt(dataA[0]);
				GameState.pickY = ConfigFlags.parseInt(dataA[1]);
				GameState.pickMode = true;
			}
			GameState.scriptHost.setResume(this, scriptRecord[1]);
			Screen.redraw = true;
			GameState.refreshView();
			return;
		}
		case (short) 0x0002:
			// resultCode is 1 when the condition holds and -1 otherwise.
			if (resolveBool(scriptRecord[3])) {
				GameState.resultCode = 1;
				clearPendingTarget();
			} else {
				GameState.resultCode = (byte)-1;
			}
			GameState.gotoLabel(this, scriptRecord[1]);
			return;
		case (short) 0x0003: {
			int id = resolveInt(scriptRecord[3]);
			int x = resolveInt(scriptRecord[4]);
			int y = resolveInt(scriptRecord[5]);
			int scope = resolveInt(scriptRecord[6]);
			int density = resolveInt(scriptRecord[7]);
			int speed = resolveInt(scriptRecord[8]);
			int effectIdx = resolveInt(scriptRecord[9]);
			int dep = resolveInt(scriptRecord[10]);
			// Positions shift by half a cell, right and up. Depth is y + 1016 unless effectIdx is
			// 1 (2000) or 2 (500), and any nonzero scope becomes 1. Example: cellSize 16 and y 100
			// give y 92 and depth 1108.
			x += Screen.cellSize/2;
			y += -Screen.cellSize/2;
			scope = scope==0?0:1;
			int depth;
			depth = y + 1000 + 16;
			switch (effectIdx) {
			case 1:
				depth=2000;
				break;	
			case 2:
				depth=500;
				break;	
			default:
				break;
			}
			// Ids 93 and 94 ignore x and y and are placed relative to the centre of the Screen
			// box; ids 54 and 59 are not drawn.
			if(id==93) {
				x = Screen.boxX + Screen.boxW/2+7;
				y = Screen.boxY + Screen.boxH/2-54;
			}
			if(id==94) {
				x = Screen.boxX + Screen.boxW/2;
				y = Screen.boxY + Screen.boxH/2;
			}
			if(id!=54&&id!=59)
				DrawUtil.drawEffect(x, y, id, scope, depth, density, dep, 0, speed);
			break;
		}
		case (short) 0x0004: {
			int id = resolveInt(scriptRecord[3]);
			DrawUtil.drawFrame(id);
			break;
		}
		case (short) 0x0005: {
			int id = resolveInt(scriptRecord[3]);
			int x = resolveInt(scriptRecord[4]);
			int y = resolveInt(scriptRecord[5]);
			int w = resolveInt(scriptRecord[6]);
			int h = resolveInt(scriptRecord[7]);
			Screen.setViewport(id, x, y, w, h);
			Screen.setCursor(id);
			break;
		}
		case (short) 0x0006: {
			int indexPage = resolveInt(scriptRecord[3]);
			Screen.setPage(indexPage);
			break;
		}
		case (short) 0x0007: {
            short[] itemIds = resolveArray(scriptRecord[3]);
			// Every switch is cleared first. Only ids in the array that fall within the switches
			// range are then set, so a null array leaves all of them off.
			for (int i = 0; i < GameState.switches.length; i++) {
                GameState.switches[i] = false;
			}
			if (itemIds != null) {
				for (int i = 0; i < itemIds.length; i++) {
					for (int j = 0; j < GameState.switches.length; j++) {
						if (itemIds[i] == j) {
	                        GameState.switches[j] = true;
							break;
						}
					}
				}
			}
			break;
		}
		case (short) 0x0008: {
			int id = resolveInt(scriptRecord[3]);
			int val = resolveInt(scriptRecord[4]);
            GameState.setFlag(id, val);
			break;
		}
		case (short) 0x0009:
            GameState.mapId = resolveInt(scriptRecord[3]);
			break;
		case (short) 0x000a: {
			byte theme = (byte) resolveInt(scriptRecord[3]);
			Screen.setTheme(theme);
			break;
		}
		case 11: {
			int itemClass = resolveInt(scriptRecord[3]);
			int itemId = resolveInt(scriptRecord[4]);
			boolean direct = resolveBool(scriptRecord[5]);
			// Item id 0 empties the bag. Otherwise, direct adds the item with autoSort off, and a
			// non-direct call only sets Screen.mode to the class.
			if(itemId==0) {
				Bag.clear();
				break;
			}
			if(direct) {
				Bag.autoSort = false;
				Bag.add(itemClass, itemId);
			} else {
				Screen.mode = itemClass;				
			}
			break;
		}
		case 12: {
				int a = resolveInt(scriptRecord[3]);
				resolveInt(scriptRecord[4]);
				int vol = resolveInt(scriptRecord[5]);
	
				short[] items = resolveArray(scriptRecord[6]);
				// The array comes in groups of four: x, y, id and a fourth value that is skipped.
				// vol 1 puts every sprite at depth 2000, vol 2 at 0, and other values at y + 1016.
				for (int i = 0; i < items.length; i += 4) {
					int x = (items[i]) + Screen.cellSize/2;
					int y = (items[i + 1]) + -Screen.cellSize/2;
					short id = (items[i + 2]);
					int depth = y + 1000 + 16;
					switch (vol) {
					case 1:
						depth = 2000;
						break;
                    case 2:
                        depth = 0;
                        break;
					default:
						break;
					}
					DrawUtil.drawSprite(x, y, a, id, depth);
				}
			break;
		}
		case 13:
			GameState.setMode(resolveBool(scriptRecord[3]));
			GameState.gotoLabel(this, scriptRecord[1]);
			return;
		case 14:
			Screen.tickCount++;
			break;
		case 15:
			GameState.hudOn = resolveBool(scriptRecord[3]);
			GameState.mapOn = resolveBool(scriptRecord[4]);
			break;
		case 16:
            GameState.bannerIds = resolveArray(scriptRecord[3]);
			break;
		case 17:
			// Config flag 17 decides between showing the message and calling Sprite.reset.
			if (ConfigFlags.flags[17] == 0) {
                GameCanvas.showMessage(new String[]{"#D灵珠空间暂未开放！"});
			} else {
                Sprite.reset();
			}
			break;
		case 18: {
            GameState.lockInput = resolveBool(scriptRecord[3]);
			byte theme = (byte) resolveInt(scriptRecord[4]);
			Screen.setTheme(theme);
			resolveInt(scriptRecord[5]);
			break;
		}
		case 19:
			resolveInt(scriptRecord[3]);
			resolveInt(scriptRecord[4]);
			resolveInt(scriptRecord[5]);
			resolveInt(scriptRecord[6]);
			break;
		case 20:
            GameState.pauseFlag = resolveBool(scriptRecord[3]);
			break;
		case 21:
            // The index argument is 1-based: the value 1 writes GameState.flags[0].
            GameState.flags[resolveInt(scriptRecord[3]) - 1] = resolveBool(scriptRecord[4]);
			break;
		case 22:
            GameState.timerOn = resolveBool(scriptRecord[3]);
            GameState.timerValue = resolveInt(scriptRecord[4]);
			_waitTicks = 30 * 1000 * 1000;
			break;
		case 23: {
			int id = resolveInt(scriptRecord[3]);
			int dep = resolveInt(scriptRecord[4]);
			int opFlag = resolveInt(scriptRecord[5]);
			int maxNum = resolveInt(scriptRecord[6]);
			int dispTime = resolveInt(scriptRecord[7]);
			short[] items = resolveArray(scriptRecord[8]);
			int num = 0;
			// The array comes in groups of three: x, y and a per-effect value. Each effect gets a
			// start offset that grows by dispTime; for example, dispTime 5 gives offsets 0, 5 and
			// 10.
			for (int i = 0; i < items.length; i += 3) {
				DrawUtil.drawEffect(items[i] + Screen.cellSize/2, items[i + 1] + -Screen.cellSize/2, id, items[i + 2],
						6500, dep, maxNum, num, opFlag);
				num += dispTime;
			}
			break;
		}
		case 24:
			resolveBool(scriptRecord[3]);
			break;
		case 25:
			resolveInt(scriptRecord[3]);
			resolveInt(scriptRecord[4]);
			resolveInt(scriptRecord[5]);
            resolveBool(scriptRecord[6]);
			break;
		case 26:
            Screen.setFlag(0);
            GameCanvas.setSceneTicks(150);
			break;
		case (short) 0x0020:
            GameState.listArgs = resolveArray(scriptRecord[3]);
            GameCanvas.openLockScreen();
			break;
		case (short) 0x0021:
            GameState.showTalk(
			resolveInt(scriptRecord[3]),
			resolveInt(scriptRecord[4]),
			resolveInt(scriptRecord[5]),
            resolveString(scriptRecord[6]));
			break;
		case (short) 0x0022: {
			boolean isBack = resolveBool(scriptRecord[3]);
			boolean flip = resolveBool(scriptRecord[4]);
			newTarget = resolveString(scriptRecord[5]);
			// The text "null" clears Config.flagBytes; otherwise each comma token becomes one
			// byte.
			if(newTarget.equals("null")) {
				Config.flagBytes=null;
			} else {
				String[] flags = ConfigFlags.split(newTarget,  ",");
				Config.flagBytes = new byte[flags.length];
				for(int i=0;i<Config.flagBytes.length;i++){
					Config.flagBytes[i]=(byte)ConfigFlags.parseInt(flags[i]);
				}
			}
            GameState.changeMap(false, isBack, flip, 0);
            GameState.refreshView();
			break;
		}
		case 35:
			Sound.play(resolveInt(scriptRecord[3]), resolveInt(scriptRecord[4]));
			break;
		case 36: {
			resolveInt(scriptRecord[3]);
			int track = resolveInt(scriptRecord[4]);
			Sound.stop(track);
			break;
		}
		case 37: {
			// In commands 37 to 40 and 53, a first argument equal to 9 selects the first form:
			// start rather than play the effect, or add rather than subtract the amount.
			boolean flag = resolveInt(scriptRecord[3]) == 9 ? true : false;
			int sx = resolveInt(scriptRecord[4]);
			int sy = resolveInt(scriptRecord[5]);
			if (flag) {
                GameState.startEffect(0, sx, sy, true);
			} else {
                GameState.playEffect(0, sx, sy);
			}
			break;
		}
		case 38: {
			boolean flag = resolveInt(scriptRecord[3]) == 9 ? true : false;
			int sx = resolveInt(scriptRecord[4]);
			int sy = resolveInt(scriptRecord[5]);
			if (flag) {
                GameState.startEffect(1, sx, sy, true);
			} else {
                GameState.playEffect(1, sx, sy);
			}
			break;
		}
		case 39: {
			boolean flag = resolveInt(scriptRecord[3]) == 9 ? true : false;
			int sx = resolveInt(scriptRecord[4]);
			int sy = resolveInt(scriptRecord[5]);
			if (flag) {
                GameState.startEffect(3, sx, sy, true);
			} else {
                GameState.playEffect(3, sx, sy);
			}
			break;
		}
		case 40: {
			boolean flag = resolveInt(scriptRecord[3]) == 9 ? true : false;
			int money = resolveInt(scriptRecord[4]);
            GameState.addGold(flag ? money : -money);
			break;
		}
		case 41: {
			int heroClass = resolveInt(scriptRecord[4]);
			int exp = resolveInt(scriptRecord[5]);
            GameState.party[heroClass].range += exp;
            // Levels up while range exceeds rangeMax, showing one message per level, and rangeMax
            // is read again after each recalcStats. Example: range 90, rangeMax 100 and exp 30
            // give 120, so range becomes 20 and the level rises once. A range exactly equal to
            // rangeMax does not level up.
            for (; GameState.party[heroClass].range > GameState.party[heroClass].rangeMax;) {
                GameState.party[heroClass].range -= GameState.party[heroClass].rangeMax;
                GameState.party[heroClass].changeLevel((int) ++GameState.party[heroClass].level);
                GameState.party[heroClass].recalcStats();
				newTarget = GameState.party[heroClass].name;
				newTarget = new StringBuilder().append(newTarget).append("等级提升").toString();
                GameCanvas.showMessage(new String[]{newTarget});
			}
			break;
		}
		case 42: {
			int heroClass = resolveInt(scriptRecord[3]);
			int index = resolveInt(scriptRecord[4]);
            GameState.party[heroClass].changeLevel(index);
			break;
		}
		case 43:
			resolveInt(scriptRecord[3]);
			resolveInt(scriptRecord[4]);
			resolveInt(scriptRecord[5]);
			break;
		case 44: {
            Hero assignHero = GameState.party[resolveInt(scriptRecord[3])];
            short[] dresses = resolveArray(scriptRecord[4]);
			// Each array value becomes slot i's item through makeItem(1, id, 1).
			for (int i = 0; i < dresses.length; i++) {
                GameState.setHeroSlot(assignHero,
						i,
                        GameState.makeItem(1, dresses[i], 1));
			}
            // range is kept across recalcStats, so the equipment change does not alter it.
            int range = assignHero.range;
            assignHero.recalcStats();
            assignHero.range = range;
			break;
		}
		case 45:
            GameState.applyList(GameState.listArgs);
			break;
		case (short) 0x002e:
            MenuScreen.open(1, resolveArray(scriptRecord[3]), 100);
            MenuScreen.showTab(0);
			break;
		case 47:
            menuArgs = resolveArray(scriptRecord[3]);
            MenuScreen.open(0, menuArgs, 100);
            MenuScreen.close();
			break;
		case 48:
            GameCanvas.setScene((byte) 107);
            GameCanvas.choiceIndex = 0;
			clearPendingTarget();
			break;
		case 49:
            GameCanvas.choiceIndex = 1;
            MenuScreen.setPage(0);
			clearPendingTarget();
			break;
		case 53: {
			boolean flag = resolveInt(scriptRecord[3]) == 9 ? true : false;
			int exp = resolveInt(scriptRecord[4]);
            GameState.addExp(flag ? exp : -exp);
			break;
		}
		case 0x0036: {
			int item = resolveInt(scriptRecord[3]);
			boolean isGet = resolveBool(scriptRecord[4]);
			boolean isGetAll = resolveBool(scriptRecord[5]);
			// isGetAll locks or unlocks everything and sets _waitTicks to 50; otherwise one item
			// is given or taken.
			if(isGetAll) {
				if(isGet) {
                    GameState.lockAll();
				} else {
                    GameState.unlockAll();
				}
				_waitTicks = 50;
			} else {
				if(isGet) {
                    GameState.giveItem(item);
				} else {
                    GameState.takeItem(item);
				}
			}
			break;
		}
		case 55:
            ConfigFlags.tempArray = GameState.getRange(
			resolveInt(scriptRecord[3]), resolveInt(scriptRecord[4]));
			break;
		case 56:
            GameState.freeze = resolveBool(scriptRecord[3]);
			break;
		case 58:
			Screen.viewX = resolveInt(scriptRecord[3]);
			Screen.viewY = resolveInt(scriptRecord[4]);
            Screen.viewW = resolveInt(scriptRecord[5]);
            Screen.viewH = resolveInt(scriptRecord[6]);
			break;
		case 59:
			resolveBool(scriptRecord[3]);
			break;
		case 60:
			resolveInt(scriptRecord[3]);
			resolveInt(scriptRecord[3]);
			break;
		case 61:
			sceneArg = resolveInt(scriptRecord[3]);
			GameCanvas.setScene((byte) 106);
			GameState.gotoLabel(this, scriptRecord[1]);
			return;
		case 64: {
			int heroId = resolveInt(scriptRecord[3]);
			short[] items = resolveArray(scriptRecord[4]);
            GameState.sprites[heroId].setFrameTable(items);
            GameState.sprites[heroId].bindScript(this, scriptRecord[1]);
			return;
		}
		case 65: {
			int a1 = resolveInt(scriptRecord[3]);
			boolean b = resolveBool(scriptRecord[4]);
			int c1 = resolveInt(scriptRecord[5]);
			int c2 = resolveBool(scriptRecord[6]) ? (int)GameState.activeHero : a1;
            GameState.sprites[c2].lootItems(b, c1);
            GameState.sprites[c2].bindScript(this, scriptRecord[1]);
			return;
		}
		case 66: {
			int a1 = resolveInt(scriptRecord[3]);
			int d1 = resolveInt(scriptRecord[5]);
			int d2 = resolveInt(scriptRecord[6]);
			int d3 = resolveInt(scriptRecord[7]);
            GameState.sprites[a1].setAnim(-1);
            GameState.sprites[a1].setPosition(d1, d2, d3);
			break;
		}
		case 67: {
			newTarget = resolveString(scriptRecord[3]);
			String[] sa = ConfigFlags.split(newTarget, ",");
			// The last comma token is the flag, and only "true" readies the sprites; every earlier
			// token is a sprite index.
			boolean o1 = sa[sa.length-1].equals("true");
			for(int i=0;i<sa.length-1;i++) {
                GameState.sprites[ConfigFlags.parseInt(sa[i])].setReady(o1);
			}
			break;
		}
		case 68: {
			int a = resolveInt(scriptRecord[3]);
            GameState.sprites[a].hpTotal = (short) resolveInt(scriptRecord[4]);
            GameState.sprites[a].mpTotal = (short) resolveInt(scriptRecord[5]);
            // hpTotal ends as hp times twice mp, stored as a short. Example: hp 10 and mp 3 give
            // 60.
            GameState.sprites[a].hpTotal *= GameState.sprites[a].mpTotal << 1;
            GameState.sprites[a].bindScript(this, scriptRecord[1]);
			return;
		}
		case 69: {
			int a = resolveInt(scriptRecord[3]);
			int speed = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setSpeed(speed);
			break;
		}
		case 70: {
			int a = resolveInt(scriptRecord[3]);
			int target = resolveInt(scriptRecord[4]);
            GameState.sprites[a].bindScript(this, scriptRecord[1]);
            GameState.sprites[a].setTarget(target);
			return;
		}
		case 71: {
			int a = resolveInt(scriptRecord[3]);
			byte g = (byte) resolveInt(scriptRecord[4]);
            GameState.sprites[a].setState(g);
            GameState.sprites[a].bindScript(this, scriptRecord[1]);
			return;
		}
		case 72: {
			int a = resolveInt(scriptRecord[3]);
            byte c2 = (byte) resolveInt(scriptRecord[4]);
            GameState.sprites[a].setAnim(c2);
			break;
		}
		case 73: {
			int a = resolveInt(scriptRecord[3]);
			int hp = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setHp(hp);
			break;
		}
		case 74: {
			int a = resolveInt(scriptRecord[3]);
			int mp = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setMp(mp);
			break;
		}
		case 75: {
			int a = resolveInt(scriptRecord[3]);
			GameState.sprites[a].setEquip(resolveArray(scriptRecord[4]));
			break;
		}
		case 76: {
			int a = resolveInt(scriptRecord[3]);
			int maxlevel = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setLevelCap(maxlevel);
			Config.counter++;
			break;
		}
		case 77: {
			int a = resolveInt(scriptRecord[3]);
			int exp = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setExp(exp);
            GameState.sprites[a].bindScript(this, scriptRecord[1]);
			return;
		}
		case 78: {
			int a = resolveInt(scriptRecord[3]);
			int d1 = resolveInt(scriptRecord[4]);
            GameState.sprites[a].facing = (byte) d1;
			break;
		}
		case 79: {
			int a = resolveInt(scriptRecord[3]);
			int atk = resolveInt(scriptRecord[4]);
            GameState.sprites[a].setAttack(atk);
			break;
		}
		case 80: {
            CanvasUtil.showHint(1, new String[]{"4"});
			int a = resolveInt(scriptRecord[3]);
            GameState.sprites[a].dead = resolveBool(scriptRecord[4]);
			break;
		}
		case 81: {
			int a = resolveInt(scriptRecord[3]);
            GameState.sprites[a].rank = (byte) resolveInt(scriptRecord[4]);
			break;
		}
		case 82: {
			int a = resolveInt(scriptRecord[3]);
            short[] items = resolveArray(scriptRecord[4]);
            GameState.sprites[a].setSkills(items);
            GameState.sprites[a].bindScript(this, scriptRecord[1]);
			return;
		}
		case 83: {
			int a = resolveInt(scriptRecord[3]);
            int c2 = resolveInt(scriptRecord[4]);
			// Slots outside 0 to 5 are ignored.
			if(c2>=0&&c2<=5)
                GameState.sprites[a].setSlot(c2);
			break;
		}
		case 84: {
			int a = resolveInt(scriptRecord[3]);
			newTarget = resolveString(scriptRecord[4]);
			// The text "null" clears the label instead of storing it.
			if(newTarget.equals("null")) {
                GameState.sprites[a].label = null;
			} else {
                GameState.sprites[a].label = newTarget;
			}
			break;
		}
		case 85: {
			int a = resolveInt(scriptRecord[3]);
			newTarget = resolveString(scriptRecord[4]);
			// "0" shows the sprite; any other text hides it and keeps the text as extraLabel.
			if(newTarget.equals("0")) {
                GameState.sprites[a].hidden = false;
			} else {
                GameState.sprites[a].hidden = true;
                GameState.sprites[a].extraLabel = newTarget;
			}
			break;
		}
		case (short) 0x60: {
			// Ends the script. It writes the argument into the script's flag when there is one, so
			// a nonzero value keeps update from running it again. It then moves to the position
			// saved by 0x61, if any, and sets commandDone.
			int runMode = resolveInt(scriptRecord[3]);
			if(mFlagIndex >= 0) ConfigFlags.flags[mFlagIndex] = (byte)runMode;
			if(hasSavedPosition) {
                GameState.setPosition(savedX, savedY, savedH, true);
                GameState.setMapId(savedW);
			}
			commandDone = true;
			break;
		}
		case (short) 0x61: {
			int mapId = resolveInt(scriptRecord[3]);
			int posX = resolveInt(scriptRecord[4]);
			int posY = resolveInt(scriptRecord[5]);
			int heroDir = resolveInt(scriptRecord[6]);
			// These fields are static, so a position saved by one script is applied by the 0x60 of
			// any script.
			savedW = mapId;
			savedX = posX;
			savedY = posY;
			savedH = heroDir;
			hasSavedPosition = true;
            GameState.refreshView();
			break;
		}
		case (short) 0x62: {
			resolveInt(scriptRecord[3]);
			int xi = resolveInt(scriptRecord[4]);
			resolveInt(scriptRecord[5]);
            GameCanvas.setDialogBox((byte) xi,
			resolveString(scriptRecord[6]),
			resolveString(scriptRecord[7]));
            GameState.refreshView();
			break;
		}
		case 99:
            Config.commandActive = resolveBool(scriptRecord[3]);
            GameState.refreshView();
			break;
		case 100:
            ConfigFlags.setVar(resolveString(scriptRecord[3]), resolveString(scriptRecord[4]));
			break;
		case (short) 0x65:
            _waitTicks = resolveInt(scriptRecord[3]);
			break;
		case (short) 0x66: {
			boolean showNum = resolveBool(scriptRecord[3]);
			String text = resolveString(scriptRecord[4]);
			String[] opStr = ConfigFlags.split(resolveString(scriptRecord[5]),  ",");
            GameCanvas.setOptions(text, opStr, showNum);
            GameState.refreshView();
			break;
		}
		case 103:
            GameState.closeMenu();
			break;
		case (short) 0x68: {
			int heroId = resolveInt(scriptRecord[3]);
            GameState.activeHero = (byte) heroId;
			break;
		}
		case (short) 0x69: {
			int num0 = resolveInt(scriptRecord[4]);
			int num1 = resolveInt(scriptRecord[5]);
			int val0 = CanvasUtil.randomRange(num0,num1);
            // The random value is stored as decimal text in the named variable.
            ConfigFlags.setVar(resolveString(scriptRecord[3]), new StringBuilder().append(val0).append("").toString());
			break;
		}
		case (short) 0x6a:
            GameCanvas.showMessage(ConfigFlags.split(resolveString(scriptRecord[3]), "/"));
			break;
            
		case (short) 0x6b:
            GameCanvas.setScene((byte) 12);
            MenuScreen.menuMode = 1;
            MenuScreen.setActive(1, true);
            MenuScreen.dirty = true;
			// Sets the script's flag to 1 and ends the run, so the script does not trigger again
			// until the flag is cleared.
			if(mFlagIndex >= 0) ConfigFlags.flags[mFlagIndex] = 1;
			commandDone = true;
			break;
		case (short) 0x6c: {
			String[] parts = ConfigFlags.split(resolveString(scriptRecord[3]), ",");
			// "null" hides the portrait by setting id -1; otherwise the three tokens are id, row
			// and column.
			if(parts[0].equals("null")) {
                Screen.portraitId = -1;
			} else {
                Screen.portraitId = ConfigFlags.parseInt(parts[0]);
                Screen.portraitRow = ConfigFlags.parseInt(parts[1]);
                Screen.portraitCol = ConfigFlags.parseInt(parts[2]);
			}
			break;
		}
		case (short)0x6e: {
			int animId= resolveInt(scriptRecord[3]);
			// Plays the animation and clears a pending hero target only when canPlay allows it.
			if(EffectPlayer.canPlay(animId)) {
				EffectPlayer.play(animId);
				clearPendingTarget();
			}
			break;
		}
		case (short)0x6f: {
			int slotIdx= resolveInt(scriptRecord[3]);
			// Rearms another slot's script by clearing its flag, so its update no longer returns
			// early, and resetting its tree.
			if(Config.slots[slotIdx].mFlagIndex>=0)
				ConfigFlags.flags[Config.slots[slotIdx].mFlagIndex]=0;
			Config.slots[slotIdx].resetTree(Config.slots[slotIdx].mCommandTree);
			break;
		}
		case (short)0x70:
            GameCanvas.queueMessage(resolveString(scriptRecord[3]));
            GameState.refreshView();
			break;
		case (short)0x71:
			resolveInt(scriptRecord[3]);
            GameCanvas.setDialog(resolveString(scriptRecord[4]));
            GameState.refreshView();
			break;
		case (short)0x72:
            GameCanvas.queueMessages(ConfigFlags.split(resolveString(scriptRecord[3]), "/"));
			break;
		case (short)0x73:
            GameState.pickFlag = resolveBool(scriptRecord[3]);
			// In scenes 12 and 67, the active hero is also moved to a fixed position.
			if(GameState.sceneId==12) {
                GameState.sprites[GameState.activeHero].setPosition(176, 304, 0);
				_waitTicks = 500000;
			}else if(GameState.sceneId==67) {
                GameState.hideHud = false;
                GameState.sprites[GameState.activeHero].setPosition(256, 288, 3);
			}
			break;
		case (short)0x74:
			ConfigFlags.flags[7] = 1;
            GameState.phaseMgr.setPhase((byte) 5, (byte) 2);
            GameCanvas.setSceneTicks(150);
			break;
        case (short)0x80:
            BattleScreen.turnLocked = true;
            break;
        case (short)0x81: {
        	int a = resolveInt(scriptRecord[3]);
            int b1 = resolveInt(scriptRecord[4]);
            int b2 = resolveInt(scriptRecord[5]);
            BattleScreen.setUnitPos(a, b1, b2);
            // The unit keeps this script and the record index; runEntry is not called here.
            BattleScreen.freeList[a].scriptHost = this;
            BattleScreen.freeList[a].spriteIndex = scriptRecord[1];
            return;
        }
        default:
        	break;
		}
		// Marks the record done and advances the tree.
		runEntry((int) scriptRecord[1]);
	}

	/**
	 * When the active hero's actionId is -2, resets it to animation -1 with actionMode 0.
	 */
	private static void clearPendingTarget() {
		if (GameState.sprites[GameState.activeHero].actionId == -2) {
			GameState.sprites[GameState.activeHero].setAnim(-1);
            GameState.sprites[GameState.activeHero].actionMode = 0;
		}
	}

	/**
	 * Advances the tree once, like update but without the trigger or cleanup, and reports whether
	 * the root reached state 2.
	 */
	public final boolean isTreeComplete() {
		runTree(mCommandTree);
		if (ConfigFlags.parseInt((String) mCommandTree.elementAt(1)) == 2) {
			return true;
		}
		return false;
	}

    /**
     * Stores sprite 0's position together with Screen.savedScreen. restoreCheckpoint applies the
     * position before the map id, the same order command 0x60 uses.
     */
    public static void saveCheckpoint() {
        checkpoint[0]=(short) Screen.savedScreen;
        checkpoint[1]=(short) GameState.sprites[0].side;
        checkpoint[2]=(short) GameState.sprites[0].screenY;
        checkpoint[3]=(short) GameState.sprites[0].direction;
        CommandScript.checkpointExtra=(short) Screen.savedScreenE;
    }
    public static void restoreCheckpoint() {
        GameState.setPosition(checkpoint[1], checkpoint[2], checkpoint[3], true);
        GameState.setMapId(checkpoint[0]);
    }
}
