/*
 * Item record that extends Grade with stock, price and flag fields, plus fixed code lists and a
 * lookup for the category label.
 */
package unnamed;

public final class ItemCategory extends Grade {
   int slot;
   byte category;
   byte tier;
   byte subType;
   byte level;
   short price;
   byte maxStack;
   short weight;
   byte durability;
   boolean usable;
   byte bindType;
   byte flags;
   public static final byte[] REFINE_CODES = new byte[]{0, 1, 2};
   public static final byte[] ENHANCE_CODES = new byte[]{0, 1, 2};
   public static final byte[] SHOP_CODES = new byte[]{5, 3};
   public static final byte[] TASK_CODES = new byte[]{4, 6};

   /**
    * Categories 0 and 2 share one label, while 1 and 3 to 6 each have their own. Unknown codes
    * return an empty string.
    */
   public String getCategoryName() {
      switch(this.category) {
      case 0:
      case 2:
         return "恢复物品";
      case 1:
         return "辅助物品";
      case 3:
         return "强化物品";
      case 4:
         return "存档物品";
      case 5:
         return "宝物";
      case 6:
         return "任务物品";
      default:
         return "";
      }
   }
}
