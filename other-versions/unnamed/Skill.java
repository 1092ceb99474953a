/*
 * Holds one skill's data in parallel arrays read by 1-based index, where 0 means no entry;
 * findById picks a skill from a Character by its byte id.
 */
package unnamed;

public final class Skill
{
    String title;
    String description;
    byte rank;
    byte cost;
    int[] stats = new int[3];
    short[] bonusValues;
    byte[] bonusTypes;
    byte entryCount;
    short[] thresholds;
    byte minLevel;
    byte maxLevel;
    byte skillId;
    byte flags;
    byte[] entryFlags;
    short[] values;
    short[] extras;
    byte category;
    
    /**
     * Returns a fixed label for 1 to 5 and an empty string for any other value.
     */
    public static String levelName(final int n) {
        switch (n) {
            case 1: {
                return "一重";
            }
            case 2: {
                return "二重";
            }
            case 3: {
                return "三重";
            }
            case 4: {
                return "四重";
            }
            case 5: {
                return "五重";
            }
            default: {
                return "";
            }
        }
    }
    
    /**
     * n of 0 yields 0 without touching the array; otherwise the array is read at n - 1.
     */
    public final byte getByteEntry(final int n) {
        return (n == 0) ? 0 : this.bonusTypes[n - 1];
    }
    
    public final short getShortEntry(final int n) {
        return (n == 0) ? 0 : this.bonusValues[n - 1];
    }
    
    public final short getCappedShort(final int n) {
        return (n == 0 || n > this.entryCount) ? 0 : this.thresholds[n - 1];
    }
    
    /**
     * Yields a flag only for n from 1 to entryCount - 1; with entryCount 3, n of 3 returns 0.
     */
    public final byte getCappedByte(final int n) {
        return (n == 0 || n >= this.entryCount) ? 0 : this.entryFlags[n - 1];
    }
    
    /**
     * Linear scan returning the first match or null; skillId is a signed byte, so only n from -128
     * to 127 can match.
     */
    static Skill findById(final int n, final Character character) {
        for (int i = 0; i < character.skills.length; ++i) {
            if (character.skills[i].skillId == n) {
                return character.skills[i];
            }
        }
        return null;
    }
}
