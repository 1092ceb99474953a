/*
 * Plain data holder with a kind code, a text, a value and two level bounds.
 */
package unnamed;

public class EntryRecord {
   byte kind;
   String text;
   int value;
   byte minLevel;
   byte maxLevel;
}
