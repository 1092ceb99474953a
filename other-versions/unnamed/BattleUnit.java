/*
 * Holds one battle unit's stats, buffs, equipment and animation state, and runs the unit's part of
 * a battle action. initialize loads the unit from a config row and calls applyStats, which
 * rebuilds every derived stat in a fixed order: base row, level growth, equipment sums, the
 * special slot-5 item, flat bonuses, then talents. Each tick, update drives an animation state
 * machine: it picks a frameSequence for the current state and moves the unit through advanceFrame.
 * setState records the state and frame to return to. runActions executes the script rows of
 * activeSkill whose phase column equals phase, then increments phase; the rows queue sprites, move
 * units, roll hits, apply damage or buffs, and end the turn through perform. Most methods that
 * change state return early while Effects.isPaused() is true.
 */
package unnamed;

import java.util.Vector;

public final class BattleUnit {
	/**
	 * Animation state read by update's switch; values 0 to 13 are handled, and any other value
	 * makes update do nothing.
	 */
	byte state;
	/**
	 * Together with savedFrame, captured by setState when the state changes; state 4 restores both
	 * when its hit animation ends, so the unit resumes where it was interrupted.
	 */
	private byte previousState;
	int x;
	int y;
	/**
	 * Per-frame displacement that advanceFrame adds to x. update clears it at the start of every
	 * tick, so a state that sets no offsets does not move.
	 */
	private short[] xOffsets;
	private short[] yOffsets;
	private boolean flipped;
	int frame;
	private int savedFrame;
	/**
	 * Image index to show for each frame; frame indexes into it, and its length decides when a
	 * state's animation ends.
	 */
	private byte[] frameSequence;
	private byte imageIndex;
	private boolean visible = true;
	private int screenX;
	private int screenY;
	/**
	 * Destination set by setTargetPosition; states 6 and 7 snap x and y to it on their last frame.
	 */
	private short targetX;
	private short targetY;
	/**
	 * Position recorded when the target was set, so computeMoveOffsets measures the distance from
	 * the start of the move, not from the unit's current place.
	 */
	private short previousX;
	private short previousY;
	Skill activeSkill;
	BattleUnit[] targets;
	boolean active;
	boolean dead;
	/**
	 * Ticks to skip. update and runActions both decrement it and return, and script opcode 18 sets
	 * it.
	 */
	private byte delay;
	byte type;
	String name;
	byte rank = 1;
	byte skillId;
	int maxHp;
	int hp;
	short maxMp;
	short mp;
	short maxAnger;
	short anger;
	int interval;
	int energy;
	short attack;
	short defense;
	short speed;
	short accuracy;
	short critical2;
	short evasion;

	int attackBonus;
	int speedBonus;
	int hpBonus;
	int mpBonus;

	int accuracyBonus;
	int critBonus;

	/**
	 * Ten rows of {remaining turns, limit}. A nonzero first entry means the buff is active, slots
	 * 1 and 7 count as stunned, and only slots 2 to 8 have icons.
	 */
	short[][] buffs;
	short[][] defaultEquipment;
	/**
	 * Six slots, each null or an array whose element 0 is an index into GameWorld.equipments; slot
	 * 5 gets extra handling in applyStats.
	 */
	short[][] equipment = new short[6][];
	private byte[] loot;
	Talent[] talents;
	Skill[] activeEffects;
	/**
	 * Current level of each talent, indexed through the talent's heroSlots entry for this unit's
	 * type.
	 */
	int[] talentActive;
	int cost;
	byte category;
	int turnCount;
	short killCount;
	boolean critical;
	/**
	 * Set on every target at phase 3 and cleared by opcode 12 on a miss; damage, buffs and some
	 * sprites apply only to targets where it is still true.
	 */
	boolean targeted;
	int damageDealt;
	byte side;
	byte positionIndex;
	boolean paused;

	private int drawIndex = 0;

	private int drawTotal = 0;

	/**
	 * Compared with column 1 of each script row; reset sets it back to 0.
	 */
	int phase;

	/**
	 * Each entry is an int[5] of {x, y, duration, status label index, age}, filled by opcode 16
	 * and aged by draw.
	 */
	private Vector floatTexts = new Vector();

	/**
	 * Status label texts, indexed by a floating text's label value modulo the array length.
	 */
	private String[] statusLabels = new String[] { "",
			"\u6218\u6597\u4e0d\u80fd", "\u653b\u51fb\u63d0\u5347", "\u653b\u51fb\u4e0b\u964d",
			"\u901f\u5ea6\u63d0\u5347", "\u51cf\u901f\u4e0b\u964d", "\u4e2d\u6bd2",
			"\u660f\u8ff7", "\u547d\u4e2d\u4e0b\u964d", };
	/**
	 * Set at phase 3. Opcode 11's default branch grants anger once per action by clearing it for
	 * player-side units.
	 */
	private boolean stealReady = false;
	/**
	 * Set on each target at phase 3; applyPendingBonus consumes it on a hit.
	 */
	private boolean pendingBonus = false;
	/**
	 * Run once at deathCode by fireDeathCallback, then set to null.
	 */
	ScriptRunner onDeath;
	short deathCode;
	/**
	 * Index of the next loot entry to steal from this unit; once it reaches loot.length, nothing
	 * is left to steal.
	 */
	int stolenCount;

	// talents with preset kind 5 start at level 1, all others at 0
	private void updateTalentFlags() {
		// Rebuilt to match talents, so this must run after talents is assigned.
		talentActive = new int[talents.length];
		for (int idx = 0; idx < talentActive.length; idx++) {
			if (talents[idx].presetKind == 5) {
				talentActive[idx] = 1;
			} else {
				talentActive[idx] = 0;
			}
		}
	}

	/**
	 * bs[0] is the type, bs[1] is passed to Draw.percentOf with maxHp to set the starting hp, and
	 * bs[2] is the rank.
	 */
	public final void initialize(byte[] bs, String unitName) {
		this.type = bs[0];
		this.name = unitName;
		// Only player-side units of type 0 to 2 collect talents here: those of their own kind plus
		// kind 3. Other units keep whatever talents they already had.
		if (this.side == 0 && this.type <= 2) {
			Vector talentVec = new Vector();
			for (int idx = 0; idx < GameWorld.talents.length; idx++) {
				Talent talent;
				if ((talent = GameWorld.talents[idx]).kind == this.type
						|| talent.kind == 3) {
					talentVec.addElement(talent);
				}
			}
			this.talents = new Talent[talentVec.size()];
			talentVec.copyInto(this.talents);
			for (int idx = 0; idx < this.talents.length; idx++) {
				// Records where this talent sits in the hero's list, which applyStats uses to
				// index talentActive.
				this.talents[idx].heroSlots[this.type] = idx;
			}
			this.updateTalentFlags();
		}
		// rank must be set before applyStats so level growth uses it; for side 1, applyStats
		// replaces it with the config value.
		this.rank = bs[2];
		this.applyStats();
		this.loadBaseEquipment();
		this.maxAnger = 300;
		this.anger = 0;
		// hp is derived after applyStats, so it scales the final maxHp, equipment and talents
		// included.
		this.hp = Draw.percentOf(this.maxHp, bs[1]);
		this.mp = this.maxMp;
		this.interval = GameWorld.calcUpgradeCost(this.rank);
		// A fresh table clears every buff from earlier battles.
		this.buffs = new short[10][2];
		this.dead = false;
		this.visible = true;
		this.turnCount = 0;
	}

	private void loadBaseEquipment() {
		// Copies the type's config row into single-element rows; the field stays null when the
		// type has no row.
		this.defaultEquipment = null;
		if (ConfigData.defaultEquipRows[this.type] != null) {
			this.defaultEquipment = new short[ConfigData.defaultEquipRows[this.type].length][1];
			for (int idx = 0; idx < this.defaultEquipment.length; idx++) {
				this.defaultEquipment[idx][0] = (short) ConfigData.defaultEquipRows[this.type][idx];
			}
		}
	}

	public final void applyStats() {
		this.skillId = (byte) ConfigData.statRows[this.type][0];
		// Only enemy-side units take their rank from the stat row; others keep the rank already
		// stored.
		switch (this.side) {

		case 1:
			this.rank = (byte) ConfigData.statRows[this.type][1];
			break;
		}
		this.maxHp = ConfigData.baseHp[this.type];
		this.maxMp = ConfigData.statRows[this.type][2];
		this.attack = ConfigData.statRows[this.type][3];
		this.defense = ConfigData.statRows[this.type][4];
		this.speed = ConfigData.statRows[this.type][5];
		this.accuracy = ConfigData.statRows[this.type][6];
		this.critical2 = ConfigData.statRows[this.type][7];
		this.energy = ConfigData.statRows[this.type][9];
		this.cost = ConfigData.statRows[this.type][10];
		this.category = (byte) ConfigData.statRows[this.type][11];
		this.loot = ConfigData.lootRows[this.type];
		this.evasion = 0;
		// Growth scales with rank minus one, so rank 1 adds nothing; at rank 5 with bonusRow[2] =
		// 3, attack grows by 12.
		int levelStep = this.rank - 1;

		byte[] bonusRow;
		if (this.type < 3) {
			bonusRow = ConfigData.levelBonusRows[0];
			this.maxHp += bonusRow[0] * levelStep;
			this.maxMp += bonusRow[1] * levelStep;
			this.attack += bonusRow[2] * levelStep;
			this.defense += bonusRow[3] * levelStep;
			this.speed += bonusRow[4] * levelStep;
			this.critical2 += bonusRow[5] * levelStep;
			this.accuracy += bonusRow[6] * levelStep;
		}
		// Each equipmentBonus code sums one equipment field across all six slots, and the code
		// chosen decides which stat it feeds.
		if (this.equipment != null) {

			this.attack += this.equipmentBonus(0);
			this.defense += this.equipmentBonus(1);
			this.speed += this.equipmentBonus(2);
			this.critical2 += this.equipmentBonus(5);
			this.accuracy += this.equipmentBonus(6);
			this.maxHp += this.equipmentBonus(3);
			this.maxMp += this.equipmentBonus(4);
			this.evasion += this.equipmentBonus(7);
		}

		// The slot-5 item adds fixed blocks that depend on its rank. For idStep7 at rank 2, attack
		// gains 200 + 400 = 600, and a rank of -1 adds nothing. For idStep6, only ranks 0 to 2 add
		// anything.
		if (this.equipment != null && this.equipment[5] != null) {
			short equipId = this.equipment[5][0];
			byte equipRank = GameWorld.equipRank(this, equipId);
			if (equipId == EquipStats.idStep7) {
				this.attack += 200 + equipRank * 200;
				this.defense += 200 + equipRank * 200;
				this.maxHp += 500 + equipRank * 500;
				this.maxMp += 200 + equipRank * 200;
				this.speed += 50 + equipRank * 50;
			} else if (equipId == EquipStats.idStep6) {
				switch (equipRank) {
				default:
					break;
				case 0:
					this.attack += 100;
					this.defense += 100;
					this.maxHp += 300;
					this.maxMp += 100;
					this.speed += 25;
					break;
				case 1:
					this.attack += 200;
					this.defense += 200;
					this.maxHp += 600;
					this.maxMp += 200;
					this.speed += 50;
					this.accuracy += 200;
					this.critical2 += 200;
					break;
				case 2:
					this.attack += 300;
					this.defense += 300;
					this.maxHp += 900;
					this.maxMp += 300;
					this.speed += 80;
					this.accuracy += 500;
					this.critical2 += 500;
					break;
				}
			}
		}
		this.attack += this.attackBonus;
		this.defense += this.attackBonus;
		this.speed += this.speedBonus;
		this.critical2 += this.critBonus;
		this.accuracy += this.accuracyBonus;
		this.maxHp += this.hpBonus;
		this.maxMp += this.mpBonus;
		final int mode = 100;

		// Critical and accuracy are summed in hundredths and reduced to whole units here. For
		// example, 1250 becomes 12. The talent bonuses below are added after this division, so
		// they count as whole units.
		this.critical2 /= mode;
		this.accuracy /= mode;
		if (this.type < 3) {
			if (this.type < 3 && this.side != 1) {
				// Collects passive effects for player-side heroes: each talent of effect kind 15
				// with a level above zero, plus the skill linked to the slot-5 item's ranked
				// entry.
				Vector<Skill> effectVec = new Vector<Skill>();
				for (int talentIdx = 0; talentIdx < this.talents.length; talentIdx++) {
					if (this.talents[talentIdx].effectKind == 15
							&& this.talentActive[this.talents[talentIdx].heroSlots[this.type]] > 0) {
						Talent talent = this.talents[talentIdx];
						Skill skill = GameWorld.skills[talent.skillIndex];
						int level = this.talentActive[talent.heroSlots[this.type]];
						// These writes go into the GameWorld.skills entry itself, and that same
						// object is what gets added to activeEffects.
						skill.value = talent.levelValue(level);
						if (skill.hpScale > 0) {
							skill.hpScale = talent.effectValue(level);
						} else if (skill.buffLimit > 0) {
							skill.buffLimit = talent.effectValue(level);
						}
						int levelCopy = level;
						// extraA and extraB take the step for level minus one, so level 1 reads
						// element 0.
						skill.extraA = levelCopy == 0 ? (short) 0
								: talent.stepA[levelCopy - 1];
						levelCopy = level;
						skill.extraB = levelCopy == 0 ? (short) 0
								: talent.stepB[levelCopy - 1];
						effectVec.addElement(skill);
					}
				}
				if (this.equipment != null && this.equipment[5] != null) {
					short equipId = this.equipment[5][0];
					EquipStats equipStats = GameWorld.equipments[equipId];
					byte equipRank;
					// A rank of -1 skips the linked skill; otherwise the item entry is found at
					// itemId plus rank.
					if ((equipRank = GameWorld.equipRank(this, equipId)) != -1) {
						if (ConfigData.itemRefs[equipStats.itemId + equipRank].linkedSkill != 0) {
							effectVec
									.addElement(GameWorld.skills[ConfigData.itemRefs[equipStats.itemId
											+ equipRank].linkedSkill]);
						}
					}
				}
				this.activeEffects = new Skill[effectVec.size()];
				effectVec.copyInto(this.activeEffects);
			}
			// A type below 3 that got no talents from initialize, such as one on the enemy side,
			// lands here and only prints a message.
			if (this.talents == null) {
				System.out.println(this.name + "talent == null");
			} else {
				for (int talentIdx = 0; talentIdx < this.talents.length; talentIdx++) {
					Talent talent;
					if ((talent = this.talents[talentIdx]).effectKind != 15) {
						short effect = talent
								.effectValue(this.talentActive[talent.heroSlots[this.type]]);
						// Kind 7 scales defense and attack by a percentage: with effect 20, attack
						// 150 becomes 150 * 120 / 100 = 180. Kinds 8 to 12 add effect directly,
						// and other kinds are ignored.
						switch (talent.effectKind) {
						case 7:
							this.defense = (short) (this.defense * (effect + 100) / 100);

							this.attack = (short) (this.attack * (effect + 100) / 100);
							break;
						case 8:
							this.speed += effect;
							break;
						case 9:
							this.maxHp += effect;
							break;
						case 10:
							this.maxMp += effect;
							break;
						case 11:
							this.critical2 += effect;
							break;
						case 12:
							this.accuracy += effect;
							break;
						}
					}
				}
			}
		}
		this.interval = GameWorld.calcUpgradeCost(this.rank);
		// Clamping keeps hp and mp within the new maxima when they drop; the clamp never raises
		// them.
		this.hp = Math.min(this.hp, this.maxHp);
		this.mp = (short) Math.min(this.mp, this.maxMp);
	}

	private int equipmentBonus(int slot) {
		// Returns 0 while paused, so applyStats run during a pause leaves equipment out. Codes
		// outside 0 to 7 also sum to 0.
		Object unused = null;
		if (Effects.isPaused()) {
			return 0;
		}
		int total = 0;
		for (int idx = 0; idx < this.equipment.length; idx++) {
			if (this.equipment[idx] != null) {
				short equipId = this.equipment[idx][0];
				switch (slot) {
				default:
					break;
				case 3:
					total += GameWorld.equipments[equipId].blood;
					break;
				case 4:
					total += GameWorld.equipments[equipId].essence;
					break;
				case 0:
					total += GameWorld.equipments[equipId].highAttack;
					break;
				case 1:
					total += GameWorld.equipments[equipId].lowAttack;
					break;
				case 2:
					total += GameWorld.equipments[equipId].defense;
					break;
				case 5:
					total += GameWorld.equipments[equipId].critRate;
					break;
				case 6:
					total += GameWorld.equipments[equipId].dodgeRate;
					break;
				case 7:
					total += GameWorld.equipments[equipId].immortalPower;
					break;
				}
			}
		}

		return total;
	}

	// draws one icon per active status, laid out 18 pixels apart to the left of baseX
	final void drawStatusIcons(int baseX, int baseY, int depth) {
		if (!this.isAlive()) {
			return;
		}
		// Icons are laid out right to left, ending at baseX. With three active buffs they sit at
		// baseX-36, baseX-18 and baseX. drawTotal skips slots 0, 1 and 9, which have no icon.
		this.drawIndex = 0;
		this.drawTotal = 0;
		for (int idx = 0; idx < this.buffs.length; idx++) {
			if (this.buffs[idx][0] != 0 && idx >= 2 && idx <= 8) {
				this.drawTotal++;
			}
		}
		for (int idx = 0; idx < this.buffs.length; idx++) {
			if (this.buffs[idx][0] != 0) {
				// Each slot from 2 to 8 maps to its own icon frame in Effects.drawIcon.
				switch (idx) {
				case 2:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 7);
					break;
				case 3:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 8);
					break;
				case 4:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 11);
					break;
				case 5:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 5);
					break;
				case 6:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 2);
					break;
				case 7:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 3);
					break;
				case 8:
					this.drawIndex++;
					Effects.drawIcon(baseX + (this.drawIndex - this.drawTotal) * 18,
							baseY, depth, 4);
					break;
				default:
					break;
				}
			}
		}
	}

	// queues the shadow, the body sprite and the floating status texts
	public final void draw() {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		if (this.visible) {
			// Depth grows with y, so units lower on screen sort in front; the three hero sprites,
			// skillId 0 to 2, are drawn 14 deeper.
			int depth = this.y + 1000 + 500;
			// skillId chooses one of three shadow placements, drawn at fixed depth 1500 and
			// mirrored for enemies.
			if (this.skillId == 0 || this.skillId == 1 || this.skillId == 2
					|| this.skillId == 3 || this.skillId == 4
					|| this.skillId == 5 || this.skillId == 6
					|| this.skillId == 8 || this.skillId == 10
					|| this.skillId == 14 || this.skillId == 17
					|| this.skillId == 18 || this.skillId == 23
					|| this.skillId == 19 || this.skillId == 20
					|| this.skillId == 28 || this.skillId == 29
					|| this.skillId == 30)
				Draw.queueImageSized(
						0, 14, this.x - 18,
						this.y - 15, (byte) 0, (byte) (this.isEnemy() ? 1 : 0),
						1500);
			else if (this.skillId == 7 || this.skillId == 9
					|| this.skillId == 11 || this.skillId == 12
					|| this.skillId == 13 || this.skillId == 15
					|| this.skillId == 16 || this.skillId == 21
					|| this.skillId == 22 || this.skillId == 24
					|| this.skillId == 25 || this.skillId == 26
					|| this.skillId == 27)
				Draw.queueImageSized(
						0, 11, this.x - 44,
						this.y - 18, (byte) 0, (byte) (this.isEnemy() ? 1 : 0),
						1500);
			else
				Draw.queueImageSized(
						0, 11, this.x - 25,
						this.y - 10, (byte) 0, (byte) (this.isEnemy() ? 1 : 0),
						1500);

			if (this.skillId == 0 || this.skillId == 1 || this.skillId == 2)
				Draw.queueSpriteFrame(4,
						this.skillId, ConfigData.spriteWidths[this.skillId],
						ConfigData.spriteHeights[this.skillId], this.screenX,
						this.screenY, this.imageIndex, this.flipped,
						(byte) 2, depth + 14);
			else
				Draw.queueSpriteFrame(4,
						this.skillId, ConfigData.spriteWidths[this.skillId],
						ConfigData.spriteHeights[this.skillId], this.screenX,
						this.screenY, this.imageIndex, this.flipped,
						(byte) 2, depth);
			if (this.floatTexts.size() > 0) {
				// Iterates backwards so removing an entry does not skip the next one.
				for (int textIdx = this.floatTexts.size() - 1; textIdx >= 0; textIdx--) {
					// Iterates backwards because entries are removed inside the loop.
					final int[] text = (int[]) this.floatTexts
							.elementAt(textIdx);
					int textX = text[0];
					int textY = text[1];
					int textSpeed = text[2];
					int textLabel = text[3];
					// Each label is queued twice, first in colour 0 one pixel lower, then in
					// 16711680 on top.
					Draw.queueText(
							this.statusLabels[textLabel
									% this.statusLabels.length], textX,
							textY + 1, (byte) 5, 0, textSpeed);
					Draw.queueText(
							this.statusLabels[textLabel
									% this.statusLabels.length], textX, textY,
							(byte) 5, 16711680, textSpeed);
					// Age rises once per draw. The text climbs 5 pixels on each of the first nine
					// draws, 45 in all, holds still, and is removed after its fifteenth draw.
					text[4]++;
					if (text[4] < 10) {
						text[1] -= 5;
					}
					if (text[4] > 14) {
						this.floatTexts.removeElementAt(textIdx);
					}
				}
			}
		}
	}

	private void advanceFrame() {
		// Expects frame to be a valid index into frameSequence and into any offset array present.
		// Screen x uses frameOffsets column 1 when flipped and column 0 otherwise, and screen y
		// uses column 3.
		this.imageIndex = this.frameSequence[this.frame];
		this.x += this.xOffsets == null ? 0 : this.xOffsets[this.frame];
		this.y += this.yOffsets == null ? 0 : this.yOffsets[this.frame];
		this.screenX = this.x
				- ConfigData.frameOffsets[this.skillId][this.imageIndex][this.flipped ? 1
						: 0];
		this.screenY = this.y
				+ ConfigData.frameOffsets[this.skillId][this.imageIndex][3];
	}

	public final void update() {
		// Offsets are cleared before the delay check, so a delayed tick never moves the unit.
		this.xOffsets = null;
		this.yOffsets = null;
		if (this.delay > 0) {
			this.delay--;
			return;
		}
		// Units face by side unless a state overrides it, as state 6 does.
		this.flipped = this.isEnemy();
		this.visible = true;
		switch (this.state) {

		case 6:
			// State 6 dashes to the target. The unit turns around when the target lies behind it,
			// and it is hidden on frame 0.
			if ((!this.isEnemy() && this.targetX > this.x)
					|| (this.isEnemy() && this.targetX < this.x)) {
				this.flipped = true;
			}
			if (this.frame == 0) {
				this.visible = false;
			}
			switch (this.skillId) {

			case 0:
				this.frameSequence = new byte[4];
				break;
			case 1:
				this.frameSequence = new byte[4];
				break;
			case 2:
				this.frameSequence = new byte[4];
				break;

			default:
				this.frameSequence = new byte[3];
				break;
			}
			// Four frames for the heroes and three for others, so the fourth, zero offset only
			// applies to heroes; the last frame snaps to the target and idles in state 1.
			this.computeMoveOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.visible = true;
				this.x = this.targetX;
				this.y = this.targetY;
				this.setState((byte) 1);
				return;
			}
			break;
		// State 7 returns along the same kind of path, then goes to idle state 0.
		case 7:
			switch (this.skillId) {

			case 0:
				this.frameSequence = new byte[3];
				break;
			case 1:
				this.frameSequence = new byte[4];
				break;
			case 2:
				this.frameSequence = new byte[3];
				break;

			default:
				this.frameSequence = new byte[3];
				break;
			}
			this.computeMoveOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.x = this.targetX;
				this.y = this.targetY;
				this.setState((byte) 0);
				return;
			}
			break;

		// Idle loop: the position is pinned to the unit's spawn point every tick, and a stunned
		// unit holds frame 0.
		case 0:
			setFrameSequence();
			advanceFrame();
			this.x = BattleManager.spawnPoints[this.positionIndex][0];
			this.y = BattleManager.spawnPoints[this.positionIndex][1];
			if (this.isStunned()) {
				this.frame = 0;
				return;
			}
			if (++this.frame >= this.frameSequence.length) {
				this.frame = 0;
				return;
			}
			break;

		// Holds image 0 until another setState call.
		case 1:
			this.frameSequence = new byte[] { 0 };
			this.frame = 0;
			this.advanceFrame();
			return;

		// Attack animation for the three heroes; other skillIds shake in place, -2, -1, +2 and +1
		// pixels, which nets zero.
		case 2:
			switch (this.skillId) {

			case 0:
				this.frameSequence = new byte[] { 3, 3, 4, 4, 5, 5, 6, 6, 7, 7,
						8, 8, 9, 9, 9 };
				break;
			case 1:
				this.frameSequence = new byte[] { 0, 1, 0, 1, 3, 3, 4, 4, 5, 5,
						6, 6, 7, 7, 8 };
				break;
			case 2:
				this.frameSequence = new byte[] { 0, 1, 0, 1, 3, 3, 4, 4, 5, 5,
						6, 6, 7, 7, 8 };
				break;

			default:
				this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
				this.xOffsets = new short[] { -2, 0, -1, 0, 2, 0, 1, 0 };
				break;
			}
			this.mirrorOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.setState((byte) 1);
				return;
			}
			break;

		// Looping pose that restarts at frame 0 and never changes state on its own.
		case 3:
			switch (this.skillId) {

			case 0:
				this.frameSequence = new byte[] { 10, 10, 10, 10, 11, 11, 11,
						11, 12, 12, 12, 12, 13, 13, 13, 13, 13, 13, 13, 13, 14,
						14, 14, 14, 14, 14, 14, 14 };
				break;
			case 1:
				this.frameSequence = new byte[] { 10, 10, 10, 10, 9, 9, 9, 9,
						9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
						10 };
				break;
			case 2:
				this.frameSequence = new byte[] { 15, 15, 15, 15, 16, 16, 16,
						16, 17, 17, 17, 17, 18, 18, 18, 18, 19, 19, 19, 19, 20,
						20, 20, 20 };
				break;

			default:
				this.frameSequence = new byte[] { 0 };
				break;
			}
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.frame = 0;
				return;
			}
			break;

		// Hit reaction. Heroes use four frames of the eight shake offsets and other types use
		// seven. The end assigns state and frame directly instead of calling setState, so the
		// saved values are restored without being overwritten.
		case 4:
			switch (this.type) {

			case 0:
				this.frameSequence = new byte[] { 16, 16, 17, 17 };
				break;
			case 1:
				this.frameSequence = new byte[] { 0, 0, 13, 13 };
				break;
			case 2:
				this.frameSequence = new byte[] { 0, 0, 25, 25 };
				break;

			default:
				this.frameSequence = new byte[7];
				break;
			}
			this.xOffsets = new short[] { 4, -2, 3, -5, 4, -2, 3, -5 };
			this.mirrorOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.frame = this.savedFrame;
				this.state = this.previousState;
				return;
			}
			break;

		// Death. Heroes hold a two-frame pose; other types run 25 frames.
		case 5:
			switch (this.type) {

			case 0:
				this.frameSequence = new byte[] { 18, 18 };
				break;
			case 1:
				this.frameSequence = new byte[] { 14, 14 };
				break;
			case 2:
				this.frameSequence = new byte[] { 26, 26 };
				break;
			default:
				this.frameSequence = new byte[25];
				if (this.frame == 1) {
					this.targetX = (byte) Draw.randomRange(10, 12);
					this.targetY = (byte) (Draw.randomInt(10) * (Draw.randomInt(1) == 0 ? -1 : 1));
				}
				this.xOffsets = null;
				this.yOffsets = null;
				// At frame 5 (25 - 20) a sprite is added at the body, and from frame 5 on the body
				// is hidden.
				if (this.frame == this.frameSequence.length - 20)
					Screen.addSprite(this.x, this.y - 10, 42, 0, 1000);
				if (this.frame > 4)
					this.visible = false;
				break;
			}
			// Frame stays clamped at the last index, so a dead unit stays in this state until
			// something else changes it.
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.frame = this.frameSequence.length - 1;
				return;
			}
			break;

		// Dodge: the unit steps 21 + 2 + 1 = 24 pixels, mirrored for enemies, then idles; state 9
		// steps the same 24 back.
		case 8:
			this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
			this.xOffsets = new short[] { 21, 2, 1, 0, 0, 0, 0 };
			this.mirrorOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.frame = this.frameSequence.length - 1;
				this.setState((byte) 0);
				return;
			}
			break;

		case 9:
			this.frameSequence = new byte[] { 0, 0, 0, 0 };
			this.xOffsets = new short[] { -21, -2, -1, 0 };
			this.mirrorOffsets();
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.setState((byte) 0);
				return;
			}
			break;

		// Escape attempt: 24 pixels out and 24 back, with the escape roll made once, on frame 4.
		case 10:
			this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0 };
			this.xOffsets = new short[] { 21, 2, 1, 0, 0, 0, 0, 0, -1, -2, -21,
					0 };
			this.mirrorOffsets();
			this.advanceFrame();

			if (this.frame == 4) {
				if (Draw.rollChance(100)) {
					BattleManager.escaped = true;
				} else {
					GameCanvas2
							.setDialogLines(new String[] { "\u9003\u8dd1\u5931\u8d25\uff01" });
				}
			}
			if (++this.frame >= this.frameSequence.length) {
				this.setState((byte) 0);
			}
			break;

		// For the heroes, the pose plays for 29 frames and then holds the last one; other skillIds
		// keep the previous sequence.
		case 13:
			switch (this.skillId) {

			case 0:
			case 1:
			case 2:
				this.frameSequence = new byte[29];
				break;
			default:
				break;
			}
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.frame = this.frameSequence.length - 1;
				return;
			}
			break;

		// Hero move whose offsets net -14 pixels, applied without mirroring; the unit then idles
		// in state 1.
		case 12:
			switch (this.skillId) {

			case 0:
			case 1:
			case 2:
				this.frameSequence = new byte[21];
				this.xOffsets = new short[] { 0, 0, 0, 1, 1, 0, -6, -10, 0, 1,
						1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0 };
				break;
			default:
				break;
			}
			this.advanceFrame();
			if (++this.frame >= this.frameSequence.length) {
				this.setState((byte) 1);
				return;
			}
			break;

		// End of turn. Because ++frame >= 1 is always true, this finishes on its first tick: buffs
		// tick, the action is reset, the turn passes, the unit returns to idle, and the death
		// callback fires.
		case 11:
			this.setFrameSequence();
			this.advanceFrame();
			this.x = BattleManager.spawnPoints[this.positionIndex][0];
			this.y = BattleManager.spawnPoints[this.positionIndex][1];

			if (++this.frame >= 1) {
				this.tickBuffs();
				this.reset();
				BattleManager.advanceTurn();
				this.setState((byte) 0);
				this.killCount++;
				fireDeathCallback();
				return;
			}
			break;

		default:
			return;
		}
	}

	private void setFrameSequence() {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		// Chooses the idle loop by skillId. Any skillId not listed, and any call while paused,
		// keeps the previous sequence.
		switch (this.skillId) {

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
			this.frameSequence = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2,
					2, 1, 1, 1, 1 };
			return;

		case 11:
		case 14:
		case 18:
		case 28:
			this.frameSequence = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2,
					2, 3, 3, 3, 3 };
			return;

		case 16:
		case 20:
		case 22:
		case 27:
			this.frameSequence = new byte[] { 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0,
					1, 1, 1, 0 };
			return;

		case 0:
		case 2:
			this.frameSequence = new byte[] { 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
					2, 2, 3, 3, 3, 3 };
			return;
		}
	}

	// mirrors the horizontal offsets for units on the enemy side
	private void mirrorOffsets() {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		// Runs on the fresh arrays each state builds per tick, so negating in place flips them
		// exactly once; yOffsets are never mirrored.
		if (this.xOffsets != null && this.isEnemy()) {
			for (int idx = 0; idx < this.xOffsets.length; idx++) {
				this.xOffsets[idx] = (short) (-this.xOffsets[idx]);
			}
			return;
		}
	}

	private void computeMoveOffsets() {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		// Movement starts from previousX and previousY, so setTargetPosition must be called before
		// the dash begins.
		int dx = this.targetX - this.previousX;
		int dy = this.targetY - this.previousY;

		if (dx == 0 && dy == 0) {
			return;
		} else {
			// The first step covers all but the last 6 pixels, then 4 and 2 finish the distance:
			// dx = 50 gives 44, 4, 2.
			short stepX1 = (short) (dx > 0 ? dx - 6 : dx + 6);
			short stepX2 = (short) (dx > 0 ? 4 : -4);
			short stepX3 = (short) (dx > 0 ? 2 : -2);
			short stepY1;
			short stepY2;
			short stepY3;
			// A vertical distance under 8 gets no vertical steps, and the final snap to targetY
			// covers it; dy = 20 gives 16, 3, 1.
			if (dy == 0 || dy / 8 == 0) {
				stepY3 = 0;

				stepY2 = 0;

				stepY1 = 0;

			} else {
				stepY3 = (short) (dy > 0 ? dy - 4 : dy + 4);
				stepY2 = (short) (dy > 0 ? 3 : -3);
				stepY1 = (short) (dy > 0 ? 1 : -1);

			}
			this.xOffsets = new short[] { stepX1, stepX2, stepX3, 0 };
			this.yOffsets = new short[] { stepY3, stepY2, stepY1, 0 };
		}
	}

	private void setTargetPosition(int newX, int newY) {
		// Stores the current position as the move's start for computeMoveOffsets.
		this.previousX = (short) this.x;
		this.previousY = (short) this.y;
		this.targetX = (short) newX;
		this.targetY = (short) newY;
	}

	public final void setState(byte newState) {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		// Re-entering the same state keeps the saved return point, but the frame always restarts
		// at 0.
		if (this.state != newState) {
			this.previousState = this.state;
			this.savedFrame = this.frame;
		}
		this.frame = 0;
		this.state = newState;
	}

	public final void refill() {
		this.hp = this.maxHp;
		this.mp = this.maxMp;
	}

	/**
	 * rank is stored before applyStats runs, so the new level takes effect immediately.
	 */
	public final void setLevel(int level) {
		this.rank = (byte) level;
		this.applyStats();
		this.refill();
	}

	final void runActions() {
		// Nothing runs without a skill, for an inactive unit, or after dead is set.
		if (this.activeSkill == null || !this.active || this.dead) {
			return;
		}
		if (this.delay > 0) {
			this.delay--;
			return;
		}
		if (this.phase == 0) {
			BattleManager.onTurnStart(this);
		}

		// Phase 3 marks every target as hit and due an anger bonus, arms the steal and anger
		// grant, and rolls this action's critical from critical2.
		if (this.phase == 3 && this.targets != null) {
			for (int idx = 0; idx < this.targets.length; idx++) {
				this.targets[idx].pendingBonus = true;
				this.targets[idx].targeted = true;
			}
			this.stealReady = true;
			this.delay = 0;
			this.critical = Draw.rollChance(this.critical2);
		}
		for (int idx = 0; idx < this.activeSkill.script.length; idx++) {
			short opcode = this.activeSkill.script[idx][0];
			short phaseArg;
			// Only rows whose column 1 equals the current phase run on this call.
			if ((phaseArg = this.activeSkill.script[idx][1]) == this.phase) {
				// A unit at 0 hp still runs opcode 23, so its turn can end.
				if (this.isAlive() || opcode == 23) {
					switch (opcode) {

					case 23:
						this.perform();
						break;
					case 0:
						this.setState((byte) this.activeSkill.script[idx][2]);
						break;
					case 1:
						byte stateArg = (byte) this.activeSkill.script[idx][2];
						for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
							this.targets[idx2].setState(stateArg);
						}
						break;
					// Stands next to the first target, with the column 2 x offset mirrored for
					// enemies.
					case 2:
						this.setTargetPosition(this.targets[0].x
								+ this.activeSkill.script[idx][2]
								* (this.isEnemy() ? -1 : 1),
								this.targets[0].y
										+ this.activeSkill.script[idx][3]);
						break;
					case 3:
						this.setTargetPosition(
								BattleManager.spawnPoints[this.positionIndex][0],
								BattleManager.spawnPoints[this.positionIndex][1]);
						break;
					// For enemies, anchors 0 and 2 are swapped and 1 stays; script anchor 0 on an
					// enemy uses anchor 2.
					case 4:
						short anchorIdx = this.activeSkill.script[idx][2];
						if (this.isEnemy() && anchorIdx != 1) {
							anchorIdx = anchorIdx == 0 ? (short) 2 : (short) 0;
						}
						this.setTargetPosition(
								BattleManager.anchorPoints[anchorIdx][0]
										+ this.activeSkill.script[idx][3]
										* (this.isEnemy() ? -1 : 1),
								BattleManager.anchorPoints[anchorIdx][1]
										+ this.activeSkill.script[idx][4]);
						break;
					// Places a sprite relative to this unit. Opcode 5 uses Screen.addSprite and
					// opcode 8 uses Screen.addPending; depth is y plus the Camera offset.
					case 5:
					case 8:
						short spriteId = this.activeSkill.script[idx][2];
						int drawX = this.x
								+ this.activeSkill.script[idx][3]
								* (this.isEnemy() ? -1 : 1);
						int drawY = this.y + this.activeSkill.script[idx][4];
						short flip = this.activeSkill.script[idx][5];
						if (this.isEnemy()) {
							flip = flip == 0 ? (short) 1 : (short) 0;
						}
						short offset = Camera
								.lookupOffset(this.activeSkill.script[idx][6]);
						if (opcode == 5) {
							Screen.addSprite(drawX, drawY, spriteId, flip,
									this.y + offset);
							break;
						} else {
							Screen.addPending(drawX, drawY, spriteId, flip,
									this.y + offset);
						}
						break;
					// Places a sprite on each target; a column 2 value of 0 includes every target,
					// and any other value includes only targeted ones.
					case 6:
					case 9:
						for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
							byte condition;
							if ((condition = (byte) this.activeSkill.script[idx][2]) == 0
									|| this.targets[idx2].targeted) {
								spriteId = this.activeSkill.script[idx][3];
								drawX = this.targets[idx2].x
										+ this.activeSkill.script[idx][4]
										* (this.isEnemy() ? -1 : 1);
								drawY = this.targets[idx2].y
										+ this.activeSkill.script[idx][5];
								flip = this.activeSkill.script[idx][6];
								// The flip is inverted for player-side targets rather than by the
								// caster's side.
								if (!this.targets[idx2].isEnemy()) {
									flip = flip == 0 ? (short) 1 : (short) 0;
								}
								offset = Camera
										.lookupOffset(this.activeSkill.script[idx][7]);
								if (opcode == 6) {
									Screen.addSprite(drawX, drawY, spriteId,
											flip, this.targets[idx2].y + offset);
								} else {
									Screen.addPending(drawX, drawY, spriteId,
											flip, this.targets[idx2].y + offset);
								}
							}
						}
						break;
					// The flip variable is reused as the anchor index and swapped for enemies like
					// opcode 4; column 6 carries the sprite's own flip.
					case 7:
					case 10:
						spriteId = this.activeSkill.script[idx][2];
						flip = this.activeSkill.script[idx][3];
						if (this.isEnemy() && flip != 1) {
							flip = (byte) (flip == 0 ? 2 : 0);
						}
						drawX = BattleManager.anchorPoints[flip][0]
								+ this.activeSkill.script[idx][4]
								* (this.isEnemy() ? -1 : 1);
						drawY = BattleManager.anchorPoints[flip][1]
								+ this.activeSkill.script[idx][5];
						short flip2 = this.activeSkill.script[idx][6];
						if (this.isEnemy()) {
							flip2 = flip2 == 0 ? (short) 1 : (short) 0;
						}
						offset = Camera
								.lookupOffset(this.activeSkill.script[idx][7]);
						if (opcode == 7) {
							Screen.addSprite(drawX, drawY, spriteId, flip2,
									drawY + offset);
							break;
						} else {
							Screen.addPending(drawX, drawY, spriteId, flip2,
									drawY + offset);
						}
						break;
					// Resolves the hit; subKind selects damage (default), healing of hp, mp or
					// both, an anger grant, or a calcDamage-based heal.
					case 11:
						spriteId = this.activeSkill.script[idx][2];
						byte mode = (byte) this.activeSkill.script[idx][3];
						switch (this.activeSkill.subKind) {
						default: {
							byte rankAfter = GameWorld.equipRank(this,
									EquipStats.idStep1);
							EquipStats equipStats = GameWorld.equipments[EquipStats.idStep1];
							// With the idStep1 item equipped at some rank, the caster also
							// attempts a steal, using that item's amount as the chance.
							if (rankAfter >= 0 && this.stealReady) {
								this.pickpocket(
										ConfigData.itemRefs[equipStats.itemId
												+ equipStats.tier].amount,
										true);
							}
							boolean ignoreFlag = mode == 1;
							short anchor = spriteId;
							BattleUnit self = this;
							// A player-side caster gains 5 anger on a skill below level 3 and 10
							// otherwise, capped at maxAnger.
							if (self.side == 0 && self.stealReady) {
								if (self.activeSkill.level < 3) {
									self.anger += 3 * 2 - 1;
								} else {
									self.anger += 3 * 4 - 2;
								}
								self.anger = (short) Math.min(self.anger,
										self.maxAnger);
								self.stealReady = false;
							}
							for (int idx2 = 0; idx2 < self.targets.length; idx2++) {
								if (self.targets[idx2].targeted) {
									self.applyPendingBonus(
											self.targets[idx2], true);
									self.targets[idx2].damageDealt = BattleManager
											.calcDamage(self,
													self.targets[idx2],
													self.activeSkill);
									// Damage is scaled through Draw.percentOf with column 2 and is
									// never below 1.
									self.targets[idx2].damageDealt = Math.max(
											1,
											Draw.percentOf(
													self.targets[idx2].damageDealt,
													anchor));
									// A skill at level 36 deals exactly the target's remaining hp.
									if (self.activeSkill.level == 36) {
										self.targets[idx2].damageDealt = self.targets[idx2].hp;
									}
									BattleManager
											.showNumber(
													self.targets[idx2].damageDealt,
													(self.critical ? 2 : 0),
													self.targets[idx2].x,
													self.targets[idx2].y,
													self.targets[idx2].y
															+ 3000);
									self.targets[idx2].hp -= self.targets[idx2].damageDealt;
									self.targets[idx2].hp = Math.max(0,
											self.targets[idx2].hp);
									self.targets[idx2].resetSlot8();
									if (self.critical) {
										GameWorld.drawFrame(16711680, 6500);
									}
									// With column 3 set to 1, a target brought to 0 hp plays death
									// state 5; otherwise it plays hit state 4 even at 0 hp.
									if (ignoreFlag
											&& !self.targets[idx2].isAlive()) {
										self.targets[idx2].setState((byte) 5);
									} else {
										self.targets[idx2].setState((byte) 4);
									}
								} else {
									// A missed target still receives the smaller anger grant.
									self.applyPendingBonus(
											self.targets[idx2], false);
								}
							}
							break;
						}
						// Heal of percentOf(maxHp, hpScale) + hpOffset, capped at maxHp; a target
						// in death state 5 is put straight back to idle.
						case 4:
							for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
								int dmg = Draw.percentOf(
										this.targets[idx2].maxHp,
										this.activeSkill.hpScale)
										+ this.activeSkill.hpOffset;
								this.targets[idx2].damageDealt = dmg;
								BattleManager.showNumber(
										this.targets[idx2].damageDealt,
										1,
										this.targets[idx2].x,
										this.targets[idx2].y,
										this.targets[idx2].y
												+ 3000);
								this.targets[idx2].hp += this.targets[idx2].damageDealt;
								this.targets[idx2].hp = Math.min(
										this.targets[idx2].maxHp,
										this.targets[idx2].hp);
								if (this.targets[idx2].state == 5) {
									this.targets[idx2].state = 0;
								}
							}
							break;
						// Restores mp in the same way, using the atkScale and atkOffset fields.
						case 5:
							for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
								int dmg = Draw.percentOf(
										this.targets[idx2].maxMp,
										this.activeSkill.atkScale)
										+ this.activeSkill.atkOffset;
								this.targets[idx2].damageDealt = dmg;
								BattleManager.showNumber(
										this.targets[idx2].damageDealt,
										6,
										this.targets[idx2].x,
										this.targets[idx2].y,
										this.targets[idx2].y
												+ 3000);
								this.targets[idx2].mp += this.targets[idx2].damageDealt;
								this.targets[idx2].mp = (short) Math.min(
										this.targets[idx2].maxMp,
										this.targets[idx2].mp);
							}
							break;

						// Restores both hp and mp, showing the mp number 10 pixels right and 15
						// higher.
						case 6:
							for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
								int hpDmg = Draw.percentOf(
										this.targets[idx2].maxHp,
										this.activeSkill.hpScale)
										+ this.activeSkill.hpOffset;
								int mpDmg = Draw.percentOf(
										this.targets[idx2].maxMp,
										this.activeSkill.atkScale)
										+ this.activeSkill.atkOffset;
								this.targets[idx2].damageDealt = hpDmg;
								BattleManager.showNumber(hpDmg, 1,
										this.targets[idx2].x,
										this.targets[idx2].y,
										this.targets[idx2].y + 30 * 100);
								BattleManager.showNumber(
										mpDmg,
										6,
										this.targets[idx2].x + 10,
										this.targets[idx2].y - 3 * 5,
										this.targets[idx2].y + 3000);
								this.targets[idx2].hp += this.targets[idx2].damageDealt;
								this.targets[idx2].hp = Math.min(
										this.targets[idx2].maxHp,
										this.targets[idx2].hp);
								this.targets[idx2].mp += mpDmg;
								this.targets[idx2].mp = (short) Math.min(
										this.targets[idx2].maxMp,
										this.targets[idx2].mp);
							}
							break;

						// Grants anger as a share of the target's maxAnger, taken from the skill's
						// radius field.
						case 7:
							for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
								int dmg = Draw.percentOf(
										this.targets[idx2].maxAnger,
										this.activeSkill.radius);
								this.targets[idx2].damageDealt = dmg;
								BattleManager.showNumber(
										this.targets[idx2].damageDealt,
										0,
										this.targets[idx2].x,
										this.targets[idx2].y,
										this.targets[idx2].y + 30 * 100);
								this.targets[idx2].anger += this.targets[idx2].damageDealt;
								this.targets[idx2].anger = (short) Math.min(
										this.targets[idx2].maxAnger,
										this.targets[idx2].anger);
							}
							break;
						// Heals by the two-argument calcDamage result scaled through column 2,
						// capped at maxHp.
						case 3:
							BattleUnit self = this;
							for (int idx2 = 0; idx2 < self.targets.length; idx2++) {
								self.targets[idx2].damageDealt = BattleManager
										.calcDamage(self.targets[idx2],
												self.activeSkill);
								self.targets[idx2].damageDealt = Draw
										.percentOf(
												self.targets[idx2].damageDealt,
												spriteId);
								BattleManager
										.showNumber(
												self.targets[idx2].damageDealt,
												1,
												self.targets[idx2].x,
												self.targets[idx2].y,
												self.targets[idx2].y
														+ 3000);
								self.targets[idx2].hp += self.targets[idx2].damageDealt;
								self.targets[idx2].hp = Math.min(
										self.targets[idx2].maxHp,
										self.targets[idx2].hp);
							}
							break;
						}
						break;

					// Hit roll. A stunned target is always hit; otherwise the target is missed
					// when Draw.rollChance(target.accuracy) succeeds, shows number kind 5, and
					// starts the dodge state.
					case 12:
						BattleUnit self = this;
						for (int idx2 = 0; idx2 < self.targets.length; idx2++) {
							BattleUnit target;
							self.targets[idx2].targeted = (target = self.targets[idx2])
									.isStunned() ? true : !Draw
									.rollChance(target.accuracy);
							if (!self.targets[idx2].targeted) {
								BattleManager
										.showNumber(1,
												5,
												self.targets[idx2].x,
												self.targets[idx2].y,
												self.targets[idx2].y
														+ 3000);
								self.targets[idx2].setState((byte) 8);
							}
						}
						break;
					// Sends dodging targets back with state 9.
					case 13:
						self = this;
						for (int idx2 = 0; idx2 < self.targets.length; idx2++) {
							if (self.targets[idx2].state == 8) {
								self.targets[idx2].setState((byte) 9);
							}
						}
						break;
					case 19:
						this.setState((byte) 10);
						break;
					case 18:
						this.delay = (byte) this.activeSkill.script[idx][2];
						break;
					// resetKind 1 returns targets to idle, 9 clears slots 3, 5, 6, 7 and 8, and
					// any other value clears that single buff slot.
					case 17:
						for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
							BattleUnit target = this.targets[idx2];

							byte resetKind = this.activeSkill.resetKind;
							BattleUnit target2 = target;
							switch (resetKind) {
							case 1:
								target2.setState((byte) 0);
								break;
							case 9:
								target2.buffs[6] = new short[2];
								target2.buffs[3] = new short[2];
								target2.buffs[5] = new short[2];
								target2.buffs[7] = new short[2];
								target2.buffs[8] = new short[2];
								break;
							default:
								target2.buffs[resetKind] = new short[2];
								break;
							}
						}
						break;
					case 20:
						short kind;
						BattleManager.actionFlag = (byte) (kind = this.activeSkill.script[idx][2]);
						break;
					// Column 3 is passed first and column 2 second.
					case 21:
						GameWorld.startEffect(this.activeSkill.script[idx][3],
								this.activeSkill.script[idx][2]);
						break;
					case 22:
						GameWorld.knockbackTimer = this.activeSkill.script[idx][2];
						GameWorld.shakeAmount = this.activeSkill.script[idx][3];
						break;
					// When an enemy targets a player-side unit wearing idStep3, the buff chance
					// drops by that item's amount, floored at 0.
					case 16:
						for (int idx2 = 0; idx2 < this.targets.length; idx2++) {
							int chance = this.activeSkill.buffChance;
							if (this.side == 1
									&& this.targets[idx2].side == 0
									&& GameWorld.equipRank(this.targets[idx2],
											EquipStats.idStep3) != -1) {
								EquipStats equipStats = GameWorld.equipments[EquipStats.idStep3];
								chance = Math
										.max(0,
												chance
														- ConfigData.itemRefs[equipStats.itemId
																+ equipStats.tier].amount);
							}
							BattleUnit target = this.targets[idx2];
							byte buffId = this.activeSkill.buffId;
							short buffLimit = this.activeSkill.buffLimit;
							int chanceCopy = chance;
							byte buffCopy = buffId;
							BattleUnit targetCopy = target;
							// A buff lands only on a hit, living target that passes the roll, and
							// only if the slot is empty or its current limit is not above the new
							// one.
							if (target.targeted
									&& targetCopy.isAlive()
									&& Draw.rollChance(chanceCopy)
									&& (!targetCopy.hasBuff(buffCopy) || ((short) targetCopy.buffs[buffCopy][1] <= (short) buffLimit))) {
								BattleUnit target3 = this.targets[idx2];
								buffId = this.activeSkill.buffId;
								buffLimit = this.activeSkill.buffLimit;
								byte buffValue = this.activeSkill.buffValue;
								short limitCopy = buffLimit;
								buffCopy = buffId;
								BattleUnit target4 = target3;
								// Slot row 0 holds the turns counted down by tickBuffs, and row 1
								// holds the limit.
								target3.buffs[buffCopy][0] = buffValue;
								target4.buffs[buffCopy][1] = limitCopy;
								int originX = target4.x;
								int originY = target4.y - 32;
								byte buffCopy3 = buffCopy;
								int duration = 11 * 1000;
								int posY = originY;
								int posX = originX;
								// The floating label uses the buff id as its status label index.
								BattleUnit target5 = target4;
								target4.floatTexts.addElement(new int[] { posX,
										posY, duration, buffCopy3, 0 });
							}
						}
						break;

					// Steal attempt with chance 100.
					case 24:
						System.out.println("偷窃");
						this.pickpocket(100, true);
						break;
					}
				}
			}
		}
		// Reached on every call that passes the early returns, so a phase with no rows is skipped
		// in one call, while delayed ticks do not advance.
		this.phase++;
	}

	// 减少buff时间
	final void tickBuffs() {
		// Only positive counts go down. A count reaching 0 clears its limit too; a negative count
		// is left unchanged.
		for (int idx = 0; idx < this.buffs.length; idx++) {
			if (this.buffs[idx][0] > 0) {
				this.buffs[idx][0]--;
			}
			if (this.buffs[idx][0] == 0) {
				this.buffs[idx] = new short[2];
			}
		}
	}

	/**
	 * Grants anger to a player-side target once per action while the target's pendingBonus is set;
	 * a target that is not hit gets the fixed 5 instead, and the cap uses this unit's
	 * maxAnger, not the target's.
	 */
	private void applyPendingBonus(BattleUnit target, boolean doSteal) {

		if (target.side == 0 && target.pendingBonus) {
			// A hit grants 7 or 8 and consumes the flag. A miss grants 5 and leaves the flag set,
			// so a later hit on the same target in this action still earns the larger grant.
			if (doSteal) {
				target.anger += Draw.randomRange(3 * 2 + 1, 3 * 2 + 2);
				target.pendingBonus = false;
			} else {
				target.anger += 3 * 2 - 1;
			}
			target.anger = (short) Math.min(target.anger, this.maxAnger);
		}
	}

	final void perform() {
		// A living unit finishes through state 11 on its next update. A dead unit finishes at
		// once, with the same reset, turn advance, killCount increment and callback but no buff
		// tick.
		if (this.isAlive()) {
			this.setState((byte) 11);
		} else {
			this.reset();
			BattleManager.advanceTurn();
			this.killCount++;
			fireDeathCallback();
		}
	}

	final void reset() {
		// Clears the per-action state so the next action starts at phase 0 with no targets.
		this.active = false;
		this.targets = null;
		this.turnCount = 0;
		this.phase = 0;
		this.dead = false;
	}

	final boolean isAlive() {
		if (this.hp > 0) {
			return true;
		} else {
			return false;
		}
	}

	final boolean isEnemy() {

		if (this.side == 1) {
			return true;
		} else {
			return false;
		}

	}

	final boolean hasBuff(int idx) {

		// A buff counts as active while its turn count is nonzero.
		if (this.buffs[idx][0] != 0) {
			return true;
		} else {
			return false;
		}
	}

	// 晕
	final boolean isStunned() {
		// Slots 1 and 7 both count as stun.
		if (this.hasBuff(1) || this.hasBuff(7)) {
			return true;
		} else {
			return false;
		}
	}

	final void resetSlot8() {

		// Called after each damaging hit, so any buff in slot 8 ends when the unit takes damage.
		this.buffs[8] = new short[2];
	}

	private void fireDeathCallback() {
		Object unused = null;
		if (Effects.isPaused()) {
			return;
		}
		// One-shot: the runner is dropped after it runs once.
		if (this.onDeath == null) {
			return;
		}
		this.onDeath.runStringAt(this.deathCode);
		this.onDeath = null;
	}

	public final int countEquipType(int equipType) {
		// Type 0 always counts as zero; otherwise this counts the equipped slots whose item
		// category equals the given type.
		if (equipType == 0) {
			return 0;
		}
		int count = 0;
		for (int idx = 0; idx < this.equipment.length; idx++) {
			byte equipKind;
			if (this.equipment[idx] != null
					&& (equipKind = GameWorld.equipments[this.equipment[idx][0]].category) == equipType) {
				count++;
			}
		}

		return count;
	}

	private void pickpocket(int chance, boolean unused) {
		// Walks the targets until the first successful steal, then stops; targets after it get no
		// message on that call.
		Vector messages = new Vector();
		int idx = 0;
		while (idx < this.targets.length) {
			// A target with no loot table, or one whose table is used up, only adds a message.
			if (this.targets[idx].loot == null) {
				messages.addElement(this.targets[idx].name + "\u8eab\u4e0a\u7a7a\u65e0\u4e00\u7269");
			} else {
				if (this.targets[idx].stolenCount >= this.targets[idx].loot.length) {
					messages.addElement(this.targets[idx].name + "\u5df2\u7ecf\u5077\u8fc7\u4e86");
				} else {
					int gearKey;
					// Succeeds when a value from 0 to 99 is below chance, so a chance of 100
					// always succeeds; loot is taken in table order.
					if (Draw.randomRange(0, 99) < chance) {
						GameWorld.addItemChecked(
								0,
								gearKey = this.targets[idx].loot[this.targets[idx].stolenCount],
								1, false);
						Gear gear = GameWorld.items[gearKey];
						StringBuffer buffer = new StringBuffer()
								.append("\u83b7\u5f97#");
						Equipment equipment = (Equipment) gear;
						char tierChar;
						// Tiers 0 and 1 use '2', tiers 2 to 5 use '3' to '6', and any other tier
						// writes character 0 after the '#'.
						switch (gear.gearTier) {
						default:
							tierChar = 0;
							break;
						case 1:
						case 0:
							tierChar = '2';
							break;
						case 2:
							tierChar = '3';
							break;
						case 3:
							tierChar = '4';
							break;
						case 4:
							tierChar = '5';
							break;
						case 5:
							tierChar = '6';
							break;
						}
						messages.addElement(buffer
								.append(tierChar)
								.append(gear.gearName)
								.append("#A")
								.toString());
						this.targets[idx].stolenCount++;
						break;
					}
				}
			}
			idx++;
		}
		// Messages appear as one dialog, and only when at least one was produced.
		if (messages.size() > 0) {
			String[] lines = new String[messages.size()];
			messages.copyInto(lines);
			GameCanvas2.setDialogLines(lines);
		}
	}
}
