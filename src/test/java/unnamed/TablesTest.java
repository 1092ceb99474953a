/*
 * Tests the task table and the sub-task table by feeding their readers hand-built byte sections
 * instead of the shipped data file. A class-level setup defines three consumables that tasks can
 * ask for and give as rewards. The section helper writes fields in the order the readers consume
 * them, so each test's field list must match the reader's record layout field by field. Tests
 * share the static bag, task and gold state, and the second test clears bag and task lists itself.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The task table (J13: ops 35/36, item gains, main menu tab 4) and the sub-task table (J15), read from db.pak-style sections. */
@RunWith(GameLoader.class)
public class TablesTest {

    @BeforeClass
    public static void device() {
        Emulator.start();
        // Three consumables, indices 0 to 2, are what task requirements and rewards below refer
        // to.
        DatabaseReaders.consumableDefs = new ItemCategory[] {BagTest.item("Herb", 1, 999), BagTest.item("Pelt", 1, 999), BagTest.item("Tea", 1, 999)};
    }

    /**
     * Builds the byte stream a table reader consumes from a list of fields, in list order.
     */
    static DataInputStream section(Object[] fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof String) {
                // A string is written as a 16-bit byte length followed by its UTF-8 bytes.
                byte[] text = ((String) field).getBytes("UTF-8");
                out.writeShort(text.length);
                out.write(text);
            } else if (field instanceof Byte) {
                out.writeByte((Byte) field);
            } else {
                // Anything that is neither a String nor a Byte must be an Integer, written as a
                // 16-bit short; other types throw ClassCastException.
                out.writeShort((Integer) field);
            }
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void taskRunsFromStartThroughProgressToReward() throws IOException {
        byte b0 = 0, b2 = 2, b3 = 3;
        // The leading 2 is the record count; the "Pelts" record asks for packed item (0, 1) three
        // times and gives 100 gold and the reward list "2,1".
        Inventory.loadTasks(section(new Object[] {2,
                "Talk", "to the old man", b0, 0, 0, 0, b0, 0, 0, b0, "Null", b0,
                "Pelts", "bring three", b2, 0, 0, (int) DatabaseReaders.packItem(0, 1), b3, 100, 0, b0, "2,1", b0}));
        // Task 0 needs nothing and goes straight to state 2; task 1 waits at state 1 for its
        // items.
        Inventory.startTask(0, 0);
        Inventory.startTask(1, 1);
        assertEquals(2, Inventory.taskStates[0]);
        assertEquals(1, Inventory.taskStates[1]);
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 4;
        ScriptExpr.eventFlags[18] = 1;
        // With menu entry 4 chosen and flag 18 set, the soft key opens dialog mode 10.
        BattleState.handleSoftKey(-6);
        assertEquals(10, GameCanvas.dialogMode);

        // Two pelts are not enough for three, so task 1 stays at state 1.
        DatabaseReaders.grantItem(0, 1, 2, false);
        assertEquals(1, Inventory.taskStates[1]);
        DatabaseReaders.grantItem(0, 1, 2, false);
        // Four pelts now meet the target, and the progress entry records 3, the required count.
        assertEquals(2, Inventory.taskStates[1]);
        assertEquals(3, ((short[]) Inventory.activeTasks.elementAt(1))[2]);

        Inventory.completeTask(1);
        assertEquals(3, Inventory.taskStates[1]);
        // Three of the four pelts are taken, leaving 1, and the "2,1" reward adds one of item 2.
        assertEquals(1, DatabaseReaders.countConsumables(1));
        assertEquals(1, DatabaseReaders.countConsumables(2));
        assertEquals(100, DatabaseReaders.gold);
        // The completed task leaves the active list, so one task stays active.
        assertEquals(1, Inventory.activeTasks.size());
    }

    @Test
    public void rewardThatDoesNotFitKeepsTheTaskOpen() throws IOException {
        byte b0 = 0, b1 = 1;
        Inventory.loadTasks(section(new Object[] {1,
                "Herbs", "two rewards", b1, 0, 0, 0, b0, 0, 0, b0, "0,1,1,1", b0}));
        Inventory.activeTasks.removeAllElements();
        DatabaseReaders.bagItems.removeAllElements();
        // 999 single stacks of item 1 fill the bag so the reward cannot be added.
        for (int i = 0; i < 999; i++) {
            DatabaseReaders.bagItems.addElement(DatabaseReaders.newItemStack(0, 1, 1));
        }
        Inventory.startTask(0, 0);
        Inventory.completeTask(0);
        // Results are captured before cleanup so the bag and task list are emptied even if an
        // assertion below fails.
        int state = Inventory.taskStates[0], open = Inventory.activeTasks.size(), pelts = DatabaseReaders.countConsumables(1);
        DatabaseReaders.bagItems.removeAllElements();
        Inventory.activeTasks.removeAllElements();
        // The task stays at state 1, stays open, and no pelt is added or taken.
        assertEquals(1, state);
        assertEquals(1, open);
        assertEquals(999, pelts);
    }

    @Test
    public void openSubTasksOfKindOneAreListed() throws IOException {
        byte b0 = 0, b1 = 1;
        // Two records: "Wolves" has its second flag byte set, "Hidden" has it clear.
        SubTaskReader.readSubTasks(section(new Object[] {2,
                "Wolves", "hunt", b1, b1, 0, 3, 5, b0, 10, 20, "3,4", "1,2",
                "Hidden", "later", b1, b0, 0, 0, 0, b0, 0, 0, "Null", "Null"}));
        // Only records that qualify are returned, here just "Wolves".
        SubTaskReader[] open = SubTaskReader.loadAll();
        assertEquals(1, open.length);
        assertEquals("Wolves", open[0].title);
        assertArrayEquals(new int[] {3, 4}, open[0].itemRefs);
        assertArrayEquals(new int[] {1, 2}, open[0].itemCounts);
        // A "Null" item list reads as an empty array, not null.
        assertEquals(0, DatabaseReaders.subTasks[1].itemRefs.length);
    }
}
