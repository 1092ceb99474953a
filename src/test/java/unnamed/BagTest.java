/*
 * Checks the bag, gold and shop rules, partly by driving screens with GameCanvas.keyPressed and
 * partly by calling the DatabaseReaders bag helpers directly. The reset before each test rebuilds
 * the item definitions and empties the bag and gold, because those statics carry over between
 * tests in a class. Bag entries are short[] stacks whose element 2 is the amount.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Buying in a shop (J18), selling from the bag (J12), and the bag and money rules they and the script item ops rest on. */
@RunWith(GameLoader.class)
public class BagTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void device() {
        Emulator.start();
        canvas = new GameCanvas();
    }

    @Before
    public void emptyBag() {
        // Herb has price 100 and stack 99, Pill 150 and 999, Tea 10 and 999; these numbers produce
        // the gold and stack counts asserted below.
        DatabaseReaders.consumableDefs = new ItemCategory[] {item("Herb", 100, 99), item("Pill", 150, 999), item("Tea", 10, 999)};
        DatabaseReaders.equipDefs = new Equipment[] {new Equipment(), new Equipment(), new Equipment()};
        DatabaseReaders.bagItems.removeAllElements();
        DatabaseReaders.gold = 0;
        GameCanvas.dialogMode = 0;
    }

    /**
     * The price goes into sortOrder and the stack limit into maxValue.
     */
    static ItemCategory item(String name, int price, int stack) {
        ItemCategory item = new ItemCategory();
        item.name = name;
        item.label = name;
        item.sortOrder = (short) price;
        item.maxValue = (short) stack;
        return item;
    }

    @Test
    public void shopSellsAtItsRateAndOnlyForGold() {
        DatabaseReaders.gold = 1000;
        // At rate 200, Pill (id 1, price 150) costs 300, so buying two from 1000 gold leaves 400.
        BattleState.openShop(0, new short[] {0, 1}, 200);
        assertEquals(108, GameCanvas.screenState);
        GameCanvas.setState((byte) 53);
        canvas.keyPressed(-4);
        canvas.keyPressed(-6);
        assertEquals(54, GameCanvas.screenState);
        canvas.keyPressed(-4);
        canvas.keyPressed(-6);
        assertEquals(2, DatabaseReaders.countConsumables(1));
        assertEquals(1000 - 2 * 300, DatabaseReaders.gold);
        assertEquals(53, GameCanvas.screenState);

        GameCanvas.dialogMode = 0;
        canvas.keyPressed(-6);
        canvas.keyPressed(-4);
        canvas.keyPressed(-6);
        assertEquals(2, DatabaseReaders.countConsumables(1));
        assertEquals(400, DatabaseReaders.gold);
    }

    @Test
    public void bagSellsOneAtHalfPrice() {
        // Five Herbs at price 100; the key path reaches sell screen 58, and one more key sells one
        // Herb for 50, half its price.
        DatabaseReaders.grantItem(0, 0, 5, false);
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 1;
        BattleState.cursorIndex = 0;
        int[] keys = {-6, -4, -6, -6, -2, -6};
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
        }
        assertEquals(58, GameCanvas.screenState);
        canvas.keyPressed(-6);
        assertEquals(60, GameCanvas.screenState);
        assertEquals(4, DatabaseReaders.countConsumables(0));
        assertEquals(50, DatabaseReaders.gold);
    }

    @Test
    public void grantTopsUpStacksThenOpensNewOnes() {
        // This is 80 plus 70 with a stack limit of 99: the first stack takes 19 to reach 99, and a
        // second stack opens with the other 51.
        DatabaseReaders.grantItem(0, 0, 80, false);
        DatabaseReaders.grantItem(0, 0, 70, false);
        assertEquals(2, DatabaseReaders.bagItems.size());
        assertEquals(99, ((short[]) DatabaseReaders.bagItems.elementAt(0))[2]);
        assertEquals(51, ((short[]) DatabaseReaders.bagItems.elementAt(1))[2]);
        assertEquals(150, DatabaseReaders.countConsumables(0));
    }

    @Test
    public void fullBagRefusesWithMessage() {
        // 998 single stacks plus a 50-Herb stack make 999 entries. 49 more Herbs fit by topping
        // that stack up to 99, but 50 would need a new entry, so the grant is refused with a
        // dialog.
        for (int i = 0; i < 998; i++) {
            DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(0, 1, 1));
        }
        DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(0, 0, 50));
        assertTrue(DatabaseReaders.canFitItem(0, 0, 49));
        assertFalse(DatabaseReaders.tryGrantItem(0, 0, 50, true));
        assertEquals(1, GameCanvas.dialogMode);
        assertEquals(999, DatabaseReaders.bagItems.size());
        assertEquals(50, DatabaseReaders.countConsumables(0));
    }

    @Test
    public void removeAndReduceTakeFromStacks() {
        DatabaseReaders.grantItem(0, 2, 5, false);
        // Asking for 6 of 5 fails and takes none, as the later removals of 2 and 3 succeeding
        // show.
        assertFalse(DatabaseReaders.removeItems(0, 2, 6));
        assertTrue(DatabaseReaders.removeItems(0, 2, 2));
        assertTrue(DatabaseReaders.removeItems(0, 2, 3));
        assertEquals(0, DatabaseReaders.bagItems.size());
        assertFalse(DatabaseReaders.removeItems(0, 2, 1));

        DatabaseReaders.grantItem(0, 2, 5, false);
        // reduceStack takes an amount from the stack at a bag index: 5 minus 2 leaves 3, then 3
        // minus 3 removes the entry.
        DatabaseReaders.reduceStack(0, 2);
        assertEquals(3, DatabaseReaders.countConsumables(2));
        DatabaseReaders.reduceStack(0, 3);
        assertEquals(0, DatabaseReaders.bagItems.size());
    }

    @Test
    public void moneyNeverGoesNegative() {
        DatabaseReaders.gold = 50;
        // 50 minus 80 is clamped at 0, not -30.
        DatabaseReaders.addMoney(-80);
        assertEquals(0, DatabaseReaders.gold);
    }

    @Test
    public void equippingWithNoRoomForTheWornPieceKeepsBoth() {
        for (int i = 0; i < 3; i++) {
            DatabaseReaders.equipDefs[i].level = (short) i; // readEquipmentData sets level to the piece's own index
        }
        // The bag has 999 entries, and the last (index 998) holds two of piece 1. Equipping one
        // leaves a piece-1 stack and needs a new entry for worn piece 0, so the swap is refused
        // and nothing changes.
        for (int i = 0; i < 998; i++) {
            DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(0, 1, 1));
        }
        DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(1, 1, 2));
        Unit hero = new Unit();
        hero.equipment = new short[6][];
        hero.equipment[1] = new short[] {0, 0}; // wears piece 0
        assertFalse(DatabaseReaders.tryEquipFromBag(hero, 1, 998));
        assertEquals(0, hero.equipment[1][0]);
        assertEquals(2, ((short[]) DatabaseReaders.bagItems.elementAt(998))[2]);
        assertEquals(999, DatabaseReaders.bagItems.size());
    }

    @Test
    public void bagListPagesPastThirtyFiveItems() {
        // Forty one-Tea stacks; 35 presses of key -4 put the cursor on index 35, the 36th entry.
        for (int i = 0; i < 40; i++) {
            DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(0, 2, 1));
        }
        GameCanvas.setState((byte) 32);
        BattleState.shopTab = 0;
        BattleState.cursorIndex = 0;
        canvas.keyPressed(-4);
        canvas.keyPressed(-6);
        assertEquals(60, GameCanvas.screenState);
        for (int i = 0; i < 35; i++) {
            canvas.keyPressed(-4);
        }
        assertEquals(35, BattleState.cursorIndex);
        canvas.keyPressed(-6);
        assertEquals(61, GameCanvas.screenState);
    }

    @Test
    public void battleItemGridDrawsTheStacksItLists() {
        DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(1, 0, 1));
        DatabaseReaders.grantItem(0, 0, 3, false);
        // Equipment is at bag index 0 and Herbs at 1. Only the consumable stack is listed, so
        // itemIds holds bag index 1, and drawing the grid on it must not throw.
        BattleState.setItemList(DatabaseReaders.bagItems, DatabaseReaders.findItemsOfCategory(0, ItemCategory.ENHANCE_CODES), true);
        assertArrayEquals(new short[] {1}, BattleState.itemIds);
        SpriteRenderer.loadPack(9);
        BattleState.cursorIndex = 1;
        BattleState.drawInventoryGrid();
    }
}
