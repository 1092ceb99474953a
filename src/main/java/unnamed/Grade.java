/*
 * Graded entry whose rarity byte picks a display color and a symbol character.
 */
package unnamed;

public class Grade {
   String name;
   String label;
   short sortOrder;
   byte rarity;
   byte maxRarity;
   short maxValue = 999;

   /**
    * Rarities 0 to 5 each map to a fixed color value, and any other rarity gives 0.
    */
   public int getColor() {
      switch(this.rarity) {
      case 0:
         return 9600381;
      case 1:
         return 16777215;
      case 2:
         return 51233;
      case 3:
         return 47871;
      case 4:
         return 14161112;
      case 5:
         return 16737792;
      default:
         return 0;
      }
   }

   /**
    * Rarities 0 and 1 share '2', and 2 to 5 map to '3' to '6'. Any other rarity gives the zero
    * char.
    */
   public char getSymbol() {
      switch(this.rarity) {
      case 0:
      case 1:
         return '2';
      case 2:
         return '3';
      case 3:
         return '4';
      case 4:
         return '5';
      case 5:
         return '6';
      default:
         return 0;
      }
   }
}
