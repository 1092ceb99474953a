/*
 * Unit stats decoded from raw script operands. load resolves each entry of rawValues through
 * ScriptExpr using the shared labels and keys tables, then drops rawValues. Those statics must
 * therefore be set, and rawValues filled, before load runs, and it runs once. applyDefaults then
 * overrides a few stats for the special type ids.
 */
package unnamed;

public class UnitData {
   String name;
   String description;
   int typeId;
   byte rank;
   byte element;
   byte attack;
   byte targetKind;
   short speed;
   short crit;
   short dodge;
   int exp;
   int gold;
   byte agility;
   byte intellect;
   short maxHp;
   byte maxMp;
   byte rageCap;
   short mpCost;
   short rageCost;
   short hpCost;
   byte tier;
   short[] rawValues;
   short[][] rawTable;
   boolean loaded;
   static String[] labels;
   static int[] keys;
   static short[][] table;
   static int[] SPECIAL_TYPES = new int[]{30, 33, 34};

   static int lookupValue(short key) {
      return ScriptExpr.getOperandValue(key, labels, keys);
   }

   static String lookupLabel(short key) {
      return ScriptExpr.getOperandString(key, labels);
   }

   /**
    * Entries 0 and 1 become strings, and entries 2 to 16 become numbers narrowed by casts that
    * keep the low bits: 300 cast to byte is 44. crit, dodge and gold are not set here.
    */
   void load(int typeId) {
      this.typeId = typeId;
      this.name = lookupLabel(this.rawValues[0]);
      this.description = lookupLabel(this.rawValues[1]);
      this.rank = (byte)lookupValue(this.rawValues[2]);
      this.element = (byte)lookupValue(this.rawValues[3]);
      this.attack = (byte)lookupValue(this.rawValues[4]);
      this.targetKind = (byte)lookupValue(this.rawValues[5]);
      this.speed = (short)lookupValue(this.rawValues[6]);
      this.exp = lookupValue(this.rawValues[7]);
      this.agility = (byte)lookupValue(this.rawValues[8]);
      this.intellect = (byte)lookupValue(this.rawValues[9]);
      this.maxHp = (short)lookupValue(this.rawValues[10]);
      this.maxMp = (byte)lookupValue(this.rawValues[11]);
      this.rageCap = (byte)lookupValue(this.rawValues[12]);
      this.mpCost = (short)lookupValue(this.rawValues[13]);
      // The value is narrowed through byte first, so it is sign-extended: 200 becomes -56.
      this.rageCost = (short)((byte)lookupValue(this.rawValues[14]));
      this.hpCost = (short)lookupValue(this.rawValues[15]);
      this.tier = (byte)lookupValue(this.rawValues[16]);
      // rawValues is gone after this line, so a second load would fail.
      this.rawValues = null;
      this.loaded = true;
   }

   public boolean isSpecialType() {
      boolean found = false;

      for(int i = 0; i < SPECIAL_TYPES.length; ++i) {
         if (this.typeId == SPECIAL_TYPES[i]) {
            found = true;
            break;
         }
      }

      return found;
   }

   public void applyDefaults() {
      byte[] elementPool = new byte[]{8, 6, 7};
      // Only type ids 30, 33 and 34 are changed. agility is drawn from the pool by
      // SpriteRenderer.randomUpTo, given the last index, 2; intellect becomes 100 and maxMp
      // becomes 2. maxHp becomes 25 for agility 6 and 70 for agility 8, and stays unchanged for 7.
      if (this.isSpecialType()) {
         this.agility = elementPool[SpriteRenderer.randomUpTo(elementPool.length - 1)];
         this.intellect = 100;
         this.maxMp = 2;
         switch(this.agility) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 7:
         default:
            break;
         case 6:
            this.maxHp = 25;
            break;
         case 8:
            this.maxHp = 70;
         }
      }

   }
}
