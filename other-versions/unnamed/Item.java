/*
 * Models an equipment item with combat stats, plus static helpers that map a type index to a
 * display name or a slot index and compare two items. subtractStats takes an eight-entry stat
 * snapshot of each item through toStatArray, with a null item counting as all zeros, and subtracts
 * them entry by entry. getStatName gives the label for each position of that array.
 */
package unnamed;

public final class Item extends Gear {

	int itemId;
	short level;
	byte quality;
	byte slot;
	short lowAttack;
	short highAttack;
	short defense;
	short blood;
	short essence;
	short dodgeRate;
	short critRate;
	short forgeLevel;
	short immortalPower;
	short star;
	byte rank;
	byte tier;

	public Item() {
		// Sets the inherited durability field to 999 for every newly built item.
		durability = 999;
	}

	public static int baseId = 107;
	/**
	 * idStep1 uses the literal 107, so changing baseId does not move it; the later constants
	 * follow baseId because static fields initialize in order.
	 */
	public static int idStep1 = 107 + 1;
	public static int idStep3 = Item.baseId + 3;
	public static int idStep4 = Item.baseId + 4;
	public static int idStep6 = Item.baseId + 6;
	public static int idStep7 = Item.baseId + 7;

	/**
	 * Any index outside 0–16, including 17 and negatives, falls through to the final name.
	 */
	public static String getTypeName(int i) {
		switch (i) {
		case 0:
			return "刀";
		case 1:
			return "弓";
		case 2:
			return "水晶";
		case 3:
			return "双剑";
		case 4:
		case 5:
		case 6:
		case 7:
			return "衣服";
		case 8:
		case 9:
		case 10:
		case 11:
			return "头盔";
		case 12:
		case 13:
		case 14:
		case 15:
			return "鞋子";
		case 16:
			return "首饰";
		}
		return "神器";
	}

	/**
	 * Types 0–3 map to slot 0, 4–7 to 1, 8–11 to 3, 12–15 to 2, 16 to 4 and 17 to 5; any other
	 * value also yields 0.
	 */
	public static byte getSlotIndex(int i) {
		switch (i) {
		case 0:
		case 1:
		case 2:
		case 3:
			return 0;
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		case 8:
		case 9:
		case 10:
		case 11:
			return 3;
		case 12:
		case 13:
		case 14:
		case 15:
			return 2;
		case 16:
			return 4;
		case 17:
			return 5;
		}
		return 0;
	}

	private int[] toStatArray() {
		int[] queueSnapshot = new int[8];
		queueSnapshot[0] = this.lowAttack;
		queueSnapshot[1] = this.highAttack;
		queueSnapshot[2] = this.defense;
		queueSnapshot[3] = this.blood;
		queueSnapshot[4] = this.essence;
		// Crit and dodge rates are integer-divided by 100, so a critRate of 250 becomes 2.
		queueSnapshot[5] = this.critRate / 100;
		queueSnapshot[6] = this.dodgeRate / 100;
		queueSnapshot[7] = this.immortalPower;
		return queueSnapshot;
	}

	public static String getStatName(int i) {
		switch (i) {
		case 0:
			return "低攻";
		case 1:
			return "高攻";
		case 2:
			return "防御";
		case 3:
			return "血";
		case 4:
			return "精";
		case 5:
			return "暴击";
		case 6:
			return "闪避";
		case 7:
			return "仙力";
		}
		return "";
	}

	/**
	 * @param item1
	 *            Item
	 * @param item2
	 *            Item
	 * @return int[] 8项为数
	 */
	public static int[] subtractStats(Item item1, Item item2) {
		int[] stats1 = new int[8];
		int[] stats2 = new int[8];

		if (item1 == null) {
			for (int i = 0; i < 8; i++) {
				stats1[i] = 0;
			}
		} else {
			stats1 = item1.toStatArray();
		}

		if (item2 == null) {
			for (int i = 0; i < 8; i++) {
				stats2[i] = 0;
			}
		} else {
			stats2 = item2.toStatArray();
		}

		// Each entry is item1 minus item2; lowAttack 30 against 20 gives 10, and two null items
		// give all zeros.
		int[] result = new int[8];
		for (int i = 0; i < 8; i++) {
			result[i] = stats1[i] - stats2[i];
		}

		return result;
	}

}
