/*
 * Holds one battle combatant's animation position, per-turn flags, buffs and derived stats. init
 * reads a template index, an HP argument and a level from a byte array. For kind 0 with index up
 * to 2 it also gathers talents, then calls recalcStats, which rebuilds the stats and activeSkills.
 * Those stats come from the Tables rows, level growth, equipment, the slot-5 item, flat bonuses
 * and passive talents. Animation uses frameOffsets from setFrameTable and move arrays from
 * savePosition then computeMoveCurve, which updatePosition reads by stateTime, reset to 0 by
 * setState. Turn helpers tick buffs, add rage to a target and take items from targets'
 * inventories.
 */
import java.util.Vector;

// 游戏角色对象：战斗中的英雄/敌人，包含属性、状态、装备、天赋等
public final class Hero {

	/** 帧偏移表 */
	byte[] frameOffsets;

	/** 帧值 */
	byte frameValue;

	/** X坐标 */
	int posX;
	/** Y坐标 */
	int posY;

	/** 是否准备就绪 */
	boolean ready = true;

	/** 屏幕X坐标 */
	int screenX;
	/** 屏幕Y坐标 */
	int screenY;

	/** 移动X偏移量数组（逐帧） */
	short[] moveX;
	/** 移动Y偏移量数组（逐帧） */
	short[] moveY;

	/** 是否朝右 */
	boolean facingRight;

	/** 当前状态持续帧数 */
	int stateTime;
	/** 前一状态持续帧数 */
	int prevStateTime;

	/** 目标X坐标 */
	short targetX;
	/** 目标Y坐标 */
	short targetY;

	/** 上一有效X坐标 */
	private short lastX;
	/** 上一有效Y坐标 */
	private short lastY;

	Skill currentSkill;

	/** 目标角色列表 */
	Hero[] teammates;

	/** 当前状态 */
	byte state;
	/** 前一状态 */
	byte prevState;

	/** 是否已行动 */
	boolean acted;
	/** 是否已移动 */
	boolean hasMoved;

	byte rank;

	/** 角色模板编号（用作各数据表的索引） */
	byte side;

	/** 角色名称 */
	String name;

	/** 等级 */
	byte level = 1;

	/** 类别（帧动画类型） */
	byte category;

	/** 最大生命值 */
	int maxHp;
	/** 当前生命值 */
	int hp;

	/** 最大法力值 */
	short maxMp;
	/** 当前法力值 */
	short mp;

	/** 最大怒气 */
	short maxRage;
	/** 当前怒气 */
	short rage;

	/** 冷却时间 */
	int cooldown;

	/** 攻击范围 */
	int range;

	/** 攻击力 */
	short attackPower;
	/** 防御力 */
	short defense;
	/** 命中率 */
	short accuracy;
	/** 闪避率 */
	short evasion;
	/** 暴击率 */
	short critChance;
	/** 命中率（加成后） */
	short hitRate;

	/** 额外属性加成 */
	int bonusAttack;
	int bonusAccuracy;
	int bonusHp;
	int bonusMp;
	int bonusEvasion;
	int bonusCrit;

	/** 状态效果表，[i][0] 为剩余回合数 */
	short[][] buffs;

	/** 技能表 */
	short[][] skillTable;

	/** 装备槽：6个 [id] */
	short[][] equipment = new short[6][];

	/** 可被偷取的道具ID */
	private byte[] inventory;

	/** 天赋列表 */
	Talent[] talents;

	/** 主动技能列表（由天赋和装备产生） */
	Skill[] activeSkills;

	/** 已激活的天赋等级数组 */
	int[] talentActive;

	int rageGain;

	/**
	 * Reloaded from column 11 of the template row on every recalcStats call.
	 */
	byte actionPoints;

	int delay;
	/** 行动计数器 */
	short actionCount;

	boolean silenced;
	boolean stunned;

	int counter;

	/** 角色类别标记：为 1 时等级取自模板表 */
	byte kind;

	byte tier;

	boolean charged;

	int tick = 0;
	int elapsed = 0;
	int waitTime;

	Vector log = new Vector();

	/** 状态名称标签（按状态索引） */
	String[] labels = { "", "战斗不能", "攻击提升", "攻击下降", "速度提升", "减速下降", "中毒", "昏迷", "命中下降" };

	boolean dirty = false;

	/** 待处理怒气加成标志 */
	boolean pendingBonus = false;

	/** 待处理效果 */
	CommandScript pendingEffect;

	/** 效果ID */
	short effectId;

	/** Index of the next item to steal from this character. */
	int itemIndex;

	/** 更新天赋标志：最低等级为5的天赋标记为1，其余为0 */
	private void updateTalentFlags() {

		// Rebuilt in full, so earlier activation levels are discarded; entries line up with
		// talents by index, the same index init stores in each talent's sideIndex.
		talentActive = new int[ talents.length ];
		for ( int i = 0; i < talentActive.length; ++i ) {

			// A talent with minLevel 5 starts at activation 1 and every other talent at 0, so only
			// those count as active at first.
			if ( talents[ i ].minLevel == 5 ) {

				talentActive[ i ] = 1;
				continue;
			}
			talentActive[ i ] = 0;
		}

	}

	/**
	 * 初始化角色（加载模板数据、属性、天赋等）
	 *
	 * @param stats 角色参数数组
	 * @param name  角色名称
	 */
	public final void init( byte[] stats, String name ) {

		// stats[0] is the template index used for every Tables lookup, stats[1] is passed with
		// maxHp to scaleValue for the starting hp, and stats[2] is the level.
		side = stats[ 0 ];
		this.name = name;

		// 加载英雄天赋
		if ( kind == 0 && side <= 2 ) {

			// Keeps talents whose side matches this character or is 3, in allTalents order.
			Vector v2 = new Vector();
			for ( int i = 0; i < GameState.allTalents.length; ++i ) {

				Talent talent;
				if ( ( talent = GameState.allTalents[ i ] ).side == side || talent.side == 3 ) {

					v2.addElement( talent );
				}
			}
			talents = new Talent[ v2.size() ];
			v2.copyInto( talents );

			for ( int j = 0; j < talents.length; ++j ) {

				// Lets recalcStats map a Talent back to its talentActive entry through
				// sideIndex[side]; the Talent objects are shared from GameState.allTalents.
				talents[ j ].sideIndex[ side ] = j;
			}
			updateTalentFlags();
		}

		// 加载英雄属性
		level = stats[ 2 ];
		// The level must be set first because recalcStats adds growth for each level above 1;
		// loadSkillTable then depends on side.
		recalcStats();
		loadSkillTable();
		maxRage = 300;
		rage = 0;
		// hp is derived from the maxHp just computed, so this has to follow recalcStats.
		hp = CanvasUtil.scaleValue( maxHp, stats[ 1 ] );
		mp = maxMp;
		cooldown = GameState.getCooldown( level );
		// Fresh zeroed slots make every buff inactive, since hasBuff tests column 0 against 0.
		buffs = new short[ 10 ][ 2 ];
		hasMoved = false;
		ready = true;
		delay = 0;

	}

	/** 加载技能表，按英雄ID查表获取技能列表 */
	private void loadSkillTable() {

		// Stays null when the template has no skill list, so callers must handle a null
		// skillTable.
		skillTable = null;
		if ( Tables.skillIds[side] != null )
		{
			skillTable = new short[Tables.skillIds[side].length][1];
			for ( int i = 0; i < skillTable.length; ++i )
			{
				skillTable[i][0] = (short)(Tables.skillIds[side][i]);
			}
		}

	}

	/**
	 * 重新计算角色属性（基础属性 + 等级加成 + 装备加成 + 天赋加成）
	 */
	public final void recalcStats() {

		// 从模板获取基础属性
		category = (byte)(Tables.heroStats[side][0]);
		// Characters of kind 1 take their level from column 1 of the template row, overriding any
		// level set by init or changeLevel.
		switch (this.kind) {
			case 1: 
				level = (byte)(Tables.heroStats[side][1]);
				break;
			default: 
				level = level;
		}
		// Every base stat is reloaded from the tables here, so repeated calls do not stack
		// bonuses; column 8 of heroStats is not read.
		this.maxHp = Tables.baseHp[side];
		this.maxMp = (short)Tables.heroStats[side][2];
		this.attackPower = (short)Tables.heroStats[side][3];
		this.defense = (short)Tables.heroStats[side][4];
		this.accuracy = (short)Tables.heroStats[side][5];
		this.critChance = (short)Tables.heroStats[side][7];
		this.evasion = (short)Tables.heroStats[side][6];
		this.range = Tables.heroStats[side][9];
		this.rageGain = Tables.heroStats[side][10];
		this.actionPoints = (byte)(Tables.heroStats[side][11]);
		this.inventory = Tables.defaultItems[side];
		this.hitRate = 0;

		// 叠加等级加成
		int extraLevels = this.level - 1;
		{
			// Growth uses row 0 of levelBonus for any side below 3, once per level above 1; e.g.
			// level 4 with an hp growth of 10 adds 30 to maxHp.
			if (side < 3) {
				byte base[] = Tables.levelBonus[0];
				this.maxHp += base[0] * extraLevels;
				this.maxMp += base[1] * extraLevels;
				this.attackPower += base[2] * extraLevels;
				this.defense += base[3] * extraLevels;
				this.accuracy += base[4] * extraLevels;
				this.critChance += base[5] * extraLevels;
				this.evasion += base[6] * extraLevels;
			}
		}

		// 叠加装备加成
		if (this.equipment != null) {
			// Added before the division by 100 below, so crit and evasion bonuses from equipment
			// are divided along with the table values.
			this.attackPower += this.sumEquipmentBonus( 0 );
			this.defense += this.sumEquipmentBonus( 1 );
			this.accuracy += this.sumEquipmentBonus( 2 );
			this.critChance += this.sumEquipmentBonus( 5 );
			this.evasion += this.sumEquipmentBonus( 6 );
			this.maxHp += this.sumEquipmentBonus( 3 );
			this.maxMp += this.sumEquipmentBonus( 4 );
			this.hitRate += this.sumEquipmentBonus( 7 );
		}

		// 装备槽5的特殊装备加成
		if (this.equipment != null && this.equipment[5] != null) {
			// specialIdA scales linearly with the tier from getEquipTier; e.g. tier 2 adds 600
			// attack and defense and 1500 maxHp.
			short templateId = this.equipment[5][0];
			byte tier = GameState.getEquipTier(this, templateId);
			if ( templateId == HeroTemplate.specialIdA )
			{
				this.attackPower += 200 + tier * 200;
				this.defense += 200 + tier * 200;
				this.maxHp += 500 + tier * 500;
				this.maxMp += 200 + tier * 200;
				this.accuracy += 50 + tier * 50;
			}
			else if ( templateId == HeroTemplate.specialIdB )
			{
				// specialIdB uses fixed steps; a tier outside 0 to 2 adds nothing.
				switch ( tier )
				{
					case 0:
						this.attackPower += 100;
						this.defense += 100;
						this.maxHp += 300;
						this.maxMp += 100;
						this.accuracy += 25;
						break;

					case 1:
						this.attackPower += 200;
						this.defense += 200;
						this.maxHp += 600;
						this.maxMp += 200;
						this.accuracy += 50;
						this.evasion += 200;
						this.critChance += 200;
						break;

					case 2:
						this.attackPower += 300;
						this.defense += 300;
						this.maxHp += 900;
						this.maxMp += 300;
						this.accuracy += 80;
						this.evasion += 500;
						this.critChance += 500;
						break;
				}
			}
		}

		// 叠加额外属性加成
		this.attackPower += this.bonusAttack;
		this.defense += this.bonusAttack;
		// Flat bonuses also come before the division, so bonusCrit and bonusEvasion are divided by
		// 100 too.
		this.accuracy += this.bonusAccuracy;
		this.critChance += this.bonusCrit;
		this.evasion += this.bonusEvasion;
		this.maxHp += this.bonusHp;
		this.maxMp += this.bonusMp;

		// 暴击与闪避除以100
		this.critChance /= 100;
		// Integer division truncates, e.g. a crit total of 1250 becomes 12; passive talent crit
		// and evasion added later are not divided.
		this.evasion /= 100;

		// 由天赋和装备构建主动技能列表，并应用被动天赋
		if (side < 3) {
			Hero hero = this;
			if (hero.side < 3) {

				// 仅 kind 不为 1 的角色构建主动技能列表
				if (hero.kind != 1) {

				// 类型为15且已激活的天赋生成技能
				Vector skills = new Vector();

				// Only type 15 talents with activation above 0 yield skills; the shared Skill from
				// GameState.skills is changed in place, so its values reflect this character's
				// activation level.
				for ( int q = 0; q < hero.talents.length; ++q ) {

					if (hero.talents[ q ].type != 15) continue;

					Talent talent = hero.talents[ q ];
					if (hero.talentActive[ talent.sideIndex[hero.side] ] <= 0) continue;

					Skill skill = GameState.skills[ talent.skillIndex ];
					int count = hero.talentActive[ talent.sideIndex[hero.side] ];
					skill.amount = talent.amountAt( count );
					// Charges are replaced only when the skill already has some, otherwise uses
					// only when it has some; a skill with neither keeps both as they are.
					if (skill.charges > 0) {
						skill.charges = talent.valueAt( count );
					} else if (skill.uses > 0) {
						skill.uses = talent.valueAt( count );
					}
					// amountA and amountB are indexed from activation level 1, e.g. level 3 reads
					// element 2.
					skill.bonusA = count == 0 ? 0 : talent.amountA[count - 1];
					skill.bonusB = count == 0 ? 0 : talent.amountB[count - 1];

					skills.addElement( skill );
				}

				// 装备槽5的特殊装备附带的技能
				if (hero.equipment != null && hero.equipment[5] != null) {
					short equipId = hero.equipment[5][0];
					HeroTemplate template = GameState.heroTemplates[equipId];
					byte tier;
					if ((tier = GameState.getEquipTier(hero, equipId)) != -1) {
						if (Tables.skillSlots[template.skillBase + tier].type != 0) {
							skills.addElement(GameState.skills[Tables.skillSlots[template.skillBase + tier].type]);
						}
					}
				}

				// 将技能放入
				hero.activeSkills = new Skill[skills.size()];
				skills.copyInto(hero.activeSkills);
				}

				// kind 1 characters skip the skill list but still get passive talents when talents
				// is set; init fills talents only for kind 0 with side up to 2.
				if (hero.talents == null) {
					System.out.println(hero.name + "talent == null");
				} else {

					// Extra passive talents
					for ( int k = 0; k < hero.talents.length; ++k ) {

						Talent talent;
						if ( ( talent = hero.talents[ k ] ).type != 15 ) {

							// Types 8 to 12 add the talent's value as a flat amount, type 7 scales
							// attack and defense by a percentage (m = 20 turns 500 into 600), and
							// other types are ignored.
							int m = talent.valueAt( hero.talentActive[ talent.sideIndex[hero.side] ] );
							switch ( talent.type ) {
								case 12: {
									hero.evasion = (short)(hero.evasion + m);
									break;
								}
								case 11: {
									hero.critChance = (short)(hero.critChance + m);
									break;
								}
								case 10: {
									hero.maxMp = (short)(hero.maxMp + m);
									break;
								}
								case 9: {
									hero.maxHp += m;
									break;
								}
								case 8: {
									hero.accuracy = (short)(hero.accuracy + m);
									break;
								}
								case 7: {
									hero.attackPower = (short)(hero.attackPower * (100 + m) / 100);
									hero.defense = (short)(hero.defense * (100 + m) / 100);
									break;
								}
							}
						}
					}
				}
			}
		}

		// 重新应用冷却
		this.cooldown = GameState.getCooldown(this.level);

		// 限制当前值不超过最大值
		this.hp = Math.min(this.hp, this.maxHp);
		// Current values are only lowered to the new maximums, never raised; changeLevel refills
		// them afterwards through saveHp.
		this.mp = (short)Math.min(this.mp, this.maxMp);
	}

	/**
	 * 累加装备属性加成
	 *
	 * @param statIndex 属性索引：0=攻击, 1=防御, 2=命中, 3=血量, 4=魔法, 5=暴击, 6=闪避, 7=命中加成(hitRate)
	 * @return 总加成值
	 */
	private int sumEquipmentBonus( int statIndex ) {

		// Sums one stat over all six slots by looking up each item id in GameState.heroTemplates;
		// null slots are skipped and an unknown statIndex yields 0.
		int bonus = 0;

		for ( int i = 0; i < equipment.length; ++i ) {

			if ( equipment[ i ] != null ) {

				short id = equipment[ i ][ 0 ];
				switch ( statIndex ) {
					case 5: {
						bonus += GameState.heroTemplates[ id ].critBonus;
						break;
					}
					case 4: {
						bonus += GameState.heroTemplates[ id ].mpBonus;
						break;
					}
					case 6: {
						bonus += GameState.heroTemplates[ id ].evasionBonus;
						break;
					}
					case 3: {
						bonus += GameState.heroTemplates[ id ].hpBonus;
						break;
					}
					case 2: {
						bonus += GameState.heroTemplates[ id ].accuracyBonus;
						break;
					}
					case 7: {
						bonus += GameState.heroTemplates[ id ].hitBonus;
						break;
					}
					case 1: {
						bonus += GameState.heroTemplates[ id ].defenseBonus;
						break;
					}
					case 0: {
						bonus += GameState.heroTemplates[ id ].attackBonus;
						break;
					}
				}
			}
		}

		return bonus;
	}

	// 按当前帧推进位置，并根据朝向和帧值更新屏幕坐标
	final void updatePosition() {

		// stateTime indexes frameOffsets and both move arrays together, so it must stay below the
		// shortest of them, e.g. 4 for arrays from computeMoveCurve.
		frameValue = frameOffsets[ stateTime ];
		posX += ( moveX == null ? 0 : moveX[ stateTime ] );
		posY += ( moveY == null ? 0 : moveY[ stateTime ] );
		// Column 1 of the frame entry is used when facing right and column 0 otherwise, and column
		// 3 shifts Y, so the screen point follows the current frame.
		screenX = posX - Tables.frameTable[ category ][ frameValue ][ facingRight ? 1 : 0 ];
		screenY = posY + Tables.frameTable[ category ][ frameValue ][ 3 ];
	}

	// 根据英雄类别选择帧偏移数组（用于帧动画同步）
	final void setFrameTable() {

		// Categories not listed leave frameOffsets as it was, possibly null.
		switch (category) {

			// 类0、2
			case 0: case 2: {

				// Frame 0 is held for five ticks, then frames 1, 2 and 3 for four each, 17 ticks
				// in total.
				frameOffsets = new byte[] {0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
				break;
			}

			// 类1、3~10、12、13、15、17、19、21、23~26、29、30
			case 1: case 3: case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 12: case 13: case 15: case 17: case 19: case 21: case 23: case 24: case 25: case 26: case 29: case 30: {

				frameOffsets = new byte[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
				break;
			}

			// 类11、14、18、28
			case 11: case 14: case 18: case 28: {

				frameOffsets = new byte[] {0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
				break;
			}

			// 类16、20、22、27
			case 16: case 20: case 22: case 27: {

				frameOffsets = new byte[] {0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 0};
			}
		}
	}

	// kind 为 1 时反转所有移动X增量
	final void reverseMoveDirection() {

		// Acts only for kind 1 characters that have a move curve; calling it twice restores the
		// original direction.
		if ( moveX == null || !isRanged() ) {

			return;
		}
		for ( int i = 0; i < moveX.length; ++i ) {

			moveX[ i ] = (short)( -moveX[ i ] );
		}
	}

	// 计算近战移动轨迹分量（X分量 + Y分量，各4步）
	// precomputed movement vector components (X and Y axes).
	final void computeMoveCurve() {

		// Distances are measured from the position stored by savePosition, so that must come
		// first; with no displacement the previous moveX and moveY stay in place.
		int dx = targetX - lastX, dy = targetY - lastY;

		// 若无位移，跳过
		if ( dx == 0 && dy == 0 ) {

			return;
		}

		// X 分量（4步）
		short dirX = (short) (dx > 0 ? dx - 6 : dx + 6);

		// 确定X方向速度
		short sy = (short) (dx > 0 ? 4 : -4);
		short ss1 = (short) (dx > 0 ? 2 : -2);

		short vy = 0, vz = 0;
		short ss2 = 0;

		// Vertical steps are added only when dy is at least 8 either way: dy = 10 gives 6, 3, 1,
		// 0, summing to 10, while dy = 5 leaves Y still.
		if ( dy != 0 && dy / 8 != 0 ) {

			short dirY = (short) (dy > 0 ? dy - 4 : dy + 4);
			vz = (short) (dy > 0 ? 3 : -3);
			ss2 = (short) (dy > 0 ? 1 : -1);
			vy = dirY;
		}
		// The four X steps add up to dx, e.g. dx = 20 gives 14, 4, 2, 0 and dx = -20 gives -14,
		// -4, -2, 0.
		moveX = new short[] { dirX, sy, ss1, 0 };
		moveY = new short[] { vy, vz, ss2, 0 };

	}

	/**
	 * 保存当前位置到 lastX/lastY，记录目标位置
	 *
	 * @param targetX 目标 X
	 * @param targetY 目标 Y
	 */
	final void savePosition(int targetX, int targetY) {

		// Coordinates are narrowed to short, so values outside its range wrap.
		lastX = (short) posX;
		lastY = (short) posY;
		this.targetX = (short) targetX;
		this.targetY = (short) targetY;
	}

	/**
	 * 设置角色状态，同时记录前一状态
	 *
	 * @param state 新状态
	 */
	public final void setState(byte state) {

		// prevState and prevStateTime change only on a real transition; setting the same state
		// again restarts stateTime without touching them.
		if (this.state != state) {
			prevState = this.state;
			prevStateTime = stateTime;
		}
		stateTime = 0;
		this.state = state;
	}

	// 将HP和法力恢复到最大值
	public final void saveHp() {

		hp = maxHp;
		mp = maxMp;
	}

	// 改变等级并重新计算属性
	public final void changeLevel(int level) {

		// The new level is stored before stats are computed, so they reflect it. hp and mp are
		// then refilled to the maximums just computed.
		this.level = (byte)level;
		recalcStats();
		saveHp();
	}

	// 每回合递减所有Buff的剩余回合数，过期清零
	final void tickBuffs() {

		// Positive counts drop by one; a slot at 0, whether just reached or already there, is
		// replaced by a zeroed array, which also clears column 1. Negative counts are left alone.
		for ( int i = 0; i < buffs.length; ++i ) {

			if ( buffs[ i ][ 0 ] > 0 ) {

				--buffs[ i ][ 0 ];
			}
			if ( buffs[ i ][ 0 ] == 0 ) {

				buffs[ i ] = new short[ 2 ];
			}
		}
	}

	/**
	 * 为目标角色增加怒气（不超过本角色的最大怒气）
	 *
	 * @param target 目标角色
	 * @param cute   为真时随机增加7~8点并清除待处理标志，否则增加5点
	 */
	final void applyRage( Hero target, boolean cute ) {

		// Rage goes only to kind 0 targets while pendingBonus is set; the cute path clears the
		// flag so it fires once, while the plain 5-point path keeps it set.
		if ( target.kind != 0 || !pendingBonus ) {

			return;
		}
		if ( cute ) {

			target.rage += CanvasUtil.randomRange( 7, 8 );
			pendingBonus = false;
		} else {

			target.rage += 5;
		}
		// The cap is this character's maxRage, not the target's.
		target.rage = (short)Math.min( target.rage, maxRage );
	}

	// 执行回合：存活则进入状态11，否则重置标志并执行待处理效果
	final void takeTurn() {

		// A living character enters state 11; otherwise its turn flags are reset, the battle
		// screen's defend flags are cleared, actionCount advances and any pending effect script
		// runs.
		if ( isAlive() ) {

			setState((byte) 11);
		} else {
			resetTurn();
			BattleScreen.resetDefendFlags();
			++actionCount;
			flushPendingEffect();
		}
	}

	// 重置回合相关标志（acted/wait/moved 等）
	final void resetTurn() {

		acted = false;
		teammates = null;
		delay = 0;
		waitTime = 0;
		hasMoved = false;
	}

	// 角色是否存活
	final boolean isAlive() {

		return hp > 0;
	}

	// kind 是否为 1
	final boolean isRanged() {

		return kind == 1;
	}

	// 检查指定Buff是否处于激活状态（回合数不为0）
	final boolean hasBuff(int index) {

		// Any nonzero count, including a negative one, counts as active.
		return buffs[index][0] != 0;
	}

	// 检查角色是否处于战斗不能或昏迷状态
	final boolean hasControlEffect() {

		return hasBuff(1) || hasBuff(7);
	}

	// 清除第8号状态（命中下降）
	final void clearSkillCooldown() {

		// Replaces slot 8 with a zeroed entry, ending that buff whatever turns were left.
		buffs[8] = new short[2];
	}

	// 执行待处理效果脚本并清空
	final void flushPendingEffect() {

		if (pendingEffect == null) {
			return;
		}
		// The script is cleared after it runs, so each pending effect fires at most once.
		pendingEffect.runEntry(effectId);
		pendingEffect = null;
	}

	/**
	 * 统计自身装备中特定类型的装备数量
	 *
	 * @param type 装备类型
	 * @return 满足条件的装备数
	 */
	public final int countEquipmentOfType( int type ) {

		// Type 0 always counts as none, even when equipped items have kind 0.
		if ( type == 0 ) {

			return 0;
		}
		int count = 0;
		for ( int i = 0; i < equipment.length; ++i ) {

			if ( equipment[ i ] != null && GameState.heroTemplates[ equipment[ i ][ 0 ] ].kind == type ) {

				++count;
			}
		}
		return count;
	}

	/**
	 * 偷盗物品（从目标角色中偷取一件物品）
	 *
	 * @param chance     偷盗成功率（%）
	 * @param silent     未使用
	 */
	final void lootItems( int chance, boolean silent ) {

		Vector msgs = new Vector();

		// Walks the targets in order: empty or exhausted targets add a message, a failed roll adds
		// nothing and moves on.
		for ( int i = 0; i < teammates.length; ++i ) {

			// 若目标无物品
			if ( teammates[ i ].inventory == null ) {

				msgs.addElement( teammates[ i ].name + "身上空无一物" );

				// 若该目标物品已偷完
			} else if ( teammates[ i ].itemIndex >= teammates[ i ].inventory.length ) {

				msgs.addElement( teammates[ i ].name + "已经偷过了" );

				// Check loot chance.
			} else if ( CanvasUtil.randomRange( 0, 99 ) < chance ) {

				// 将该目标的物品加入背包
				GameState.giveItem( 0, teammates[ i ].inventory[ teammates[ i ].itemIndex ], 1, false );
				ItemTemplate lc = GameState.itemTemplates[ teammates[ i ].inventory[ teammates[ i ].itemIndex ] ];
				// 按物品类别选择颜色代码
				char color;
				// The item kind picks the colour code placed after # in the message; kinds 0 and 1
				// share code 2, and unknown kinds get the null character.
				switch ( lc.kind ) {
					case 0:
					case 1:
						color = '2';
						break;
					case 2:
						color = '3';
						break;
					case 3:
						color = '4';
						break;
					case 4:
						color = '5';
						break;
					case 5:
						color = '6';
						break;
					default:
						color = '\0';
						break;
				}
				msgs.addElement( "获得#" + color + lc.id + "#A" );

				// 移动偷盗指针
				++teammates[ i ].itemIndex;
				// Stops after the first successful theft, so at most one item is taken per call;
				// the advanced itemIndex makes the next theft from that target take the following
				// entry.
				break;
			}
		}

		// 显示所有消息对话框
		if ( msgs.size() > 0 ) {

			// All messages are queued together as one dialog, and nothing is shown when no target
			// produced one.
			String[] arr = new String[ msgs.size() ];
			msgs.copyInto( arr );
			GameCanvas.queueDialog( arr );
		}

	}

}
