/*
 * Holds one talent's loaded attributes and effect tables, with 1-based effect accessors where
 * index 0 means no effect, plus a lookup of a unit's talent by itemId.
 */
package unnamed;

public final class Talent {
	int[] bonusValues;
	String displayName;
	String description;
	byte category;
	byte quality;
	short[] effectValues;
	byte[] effectTypes;
	byte effectCount;
	short[] effectMagnitudes;

	byte requiredLevel;
	byte rarity;
	byte itemId;
	byte slotType;

	byte[] effectParams;

	short[] sellPrices;

	short[] buyPrices;

	byte stackLimit;

	public Talent() {
		bonusValues = new int[3];

	}

	/**
	 * Maps tiers 1 to 5 to fixed labels; any other tier gives an empty string.
	 */
	public static String getTierName(int tier) {
		switch (tier) {
		case 1:
			return "\u4e00\u91cd";
		case 2:
			return "\u4e8c\u91cd";
		case 3:
			return "\u4e09\u91cd";
		case 4:
			return "\u56db\u91cd";
		case 5:
			return "\u4e94\u91cd";
		}
		return "";
	}

	/**
	 * The index is 1-based into effectTypes; 0 yields 0, and nothing bounds larger indices.
	 */
	public final byte getEffectType(int index) {
		if (index == 0)
			return 0;
		return effectTypes[index - 1];
	}

	public final short getEffectValue(int index) {
		if (index == 0)
			return 0;
		return effectValues[index - 1];
	}

    public final short getEffectMagnitude(int index) {
        if (index == 0 || index > effectCount)
            return 0;
		return effectMagnitudes[index - 1];
	}

	public final byte getEffectParam(int index) {
		// Only indices 1 to effectCount - 1 reach effectParams; effectCount itself returns 0 here,
		// while getEffectMagnitude accepts it.
		if (index == 0 || index >= effectCount)
			return 0;
		return effectParams[index - 1];
	}

	/**
	 * Linear search of unit.talents returning the first with a matching itemId, or null.
	 */
	static Talent findById(int id, BattleUnit unit) {
		for (int i = 0; i < unit.talents.length; i++) {
			if (unit.talents[i].itemId == id) {
				return unit.talents[i];
			}
		}
		return null;
	}
}
