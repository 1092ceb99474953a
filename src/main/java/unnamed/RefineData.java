/*
 * Tables of per-level data addressed by a 1-based level, plus a helper that finds a unit's talent
 * by code.
 */
package unnamed;

public class RefineData {
   int[] equipIds = new int[3];
   String name;
   String desc;
   byte type;
   byte grade;
   short[] levelShorts;
   byte[] levelBytes;
   byte levelCount;
   short[] levelMaxes;
   byte prerequisite;
   byte rarity;
   byte code;
   byte seq;
   byte[] levelFlags;
   short[] levelCosts;
   short[] levelPowers;
   byte flagBits;

   public static String getLevelName(int level) {
      switch(level) {
      case 1:
         return "一重";
      case 2:
         return "二重";
      case 3:
         return "三重";
      case 4:
         return "四重";
      case 5:
         return "五重";
      default:
         return "";
      }
   }

   /**
    * Level 0 gives 0, and level n reads index n - 1, so n must not exceed the array length. The
    * cost and power getters follow the same rule.
    */
   public byte getLevelByte(int level) {
      return level == 0 ? 0 : this.levelBytes[level - 1];
   }

   public short getLevelShort(int level) {
      return level == 0 ? 0 : this.levelShorts[level - 1];
   }

   /**
    * This getter checks levelCount, so levels above it give 0.
    */
   public short getLevelMax(int level) {
      return level != 0 && level <= this.levelCount ? this.levelMaxes[level - 1] : 0;
   }

   /**
    * The strict less-than also gives 0 for a level equal to levelCount. With levelCount 3, only
    * levels 1 and 2 return flags.
    */
   public byte getLevelFlag(int level) {
      return level != 0 && level < this.levelCount ? this.levelFlags[level - 1] : 0;
   }

   public short getLevelCost(int level) {
      return level == 0 ? 0 : this.levelCosts[level - 1];
   }

   public short getLevelPower(int level) {
      return level == 0 ? 0 : this.levelPowers[level - 1];
   }

   /**
    * Scans unit.talents in order and returns the first entry with a matching code, or null if none
    * matches.
    */
   static RefineData findByCode(int code, Unit unit) {
      for(int i = 0; i < unit.talents.length; ++i) {
         if (unit.talents[i].code == code) {
            return unit.talents[i];
         }
      }

      return null;
   }
}
