/*
 * Holds one equipment item's stat fields on top of Grade and offers static lookups from numeric
 * codes to display names and group numbers. toStatArray packs eight of the stats into a
 * fixed-order vector, and diffStats subtracts two such vectors so two items can be compared slot
 * by slot, with a missing item counting as all zeros.
 */
package unnamed;

/**
 * 装备物品 父类Item扩展
 */
public final class Equipment extends Grade {
    // 装备属性
    short level;
    byte quality;
    byte category;
    short attackStat;
    short defenseStat;
    short critStat;
    short dodgeStat;
    short hitStat;
    short speedStat;
    short rawSpeed;
    byte tier;
    short magicStat;
    short extraStat;
    short bonusStat;
    byte slot;
    byte kind;

    int id;

    /**
     * The type codes run consecutively from typeBase, so typeBlade is 108 and typeAccessory is
     * 114.
     */
    public static int typeBase = 107;
    public static int typeBlade = typeBase + 1;
    public static int typeBow = typeBase + 2;
    public static int typeSword = typeBase + 3;
    public static int typeClothes = typeBase + 4;
    public static int typeHelmet = typeBase + 5;
    public static int typeShoes = typeBase + 6;
    public static int typeAccessory = typeBase + 7;

    public Equipment() {
        this.maxValue = 999;
    }

    /**
     * Codes 4 to 7, 8 to 11 and 12 to 15 each share one name, and every code outside 0 to 16,
     * including 17, gets the final default string.
     */
    public static String getCategoryName(int type) {
        switch (type) {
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
     * Groups are numbered 0, 1, 3, 2 for codes 0 to 3, 4 to 7, 8 to 11 and 12 to 15, then 4 for 16
     * and 5 for 17; unknown codes also return 0, so they cannot be told apart from the first
     * group.
     */
    public static byte getCategoryType(int type) {
        switch (type) {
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

    public int[] toStatArray() {
        int[] arr = new int[8];
        arr[0] = this.attackStat;
        arr[1] = this.defenseStat;
        arr[2] = this.critStat;
        arr[3] = this.dodgeStat;
        arr[4] = this.hitStat;

        // Both speed values are integer-divided by 100, so 250 becomes 2 and anything below 100
        // becomes 0.
        arr[5] = this.rawSpeed / 100;
        arr[6] = this.speedStat / 100;
        arr[7] = this.extraStat;
        return arr;
    }

    public static String getAttributeName(int type) {
        switch (type) {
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
     * Each slot is pre minus next, so going from an item with 15 attack to one with 10 gives 5 in
     * slot 0.
     */
    public static int[] diffStats(Equipment pre, Equipment next) {
        int[] attr1 = new int[8];
        int[] attr2 = new int[8];
        if (pre == null) {
            for (int i = 0; i < 8; i++) {
                attr1[i] = 0;
            }
        } else {
            attr1 = pre.toStatArray();
        }
        if (next == null) {
            for (int i = 0; i < 8; i++) {
                attr2[i] = 0;
            }
        } else {
            attr2 = next.toStatArray();
        }
        int[] result = new int[8];
        for (int i = 0; i < 8; i++) {
            result[i] = attr1[i] - attr2[i];
        }
        return result;
    }
}
