/*
 * Runs the game's startup once for the whole class and then checks what that startup leaves
 * behind. The canvas and the screen state right after loading are captured before any test runs,
 * because later tests change the shared static state. The tests then drive the canvas with key
 * presses and direct field settings, and the last test writes a save that the after-class step
 * deletes. Tests that depend on data loading left must not rely on any order among themselves
 * beyond the state each one sets up.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game as it starts: the canvas built as GMIDlet.initGame builds it, then loading actions 0-2 run
 * on the shipped resources (J1, J22 texts, J24 pay points); then the unguarded jobs that read what loading
 * left: the quest list (J14) and a save slot (J19). The protection stays in force: no payload, licence level 0.
 */
@RunWith(GameLoader.class)
public class StartTest {
    /**
     * Shared by every test; set once in loadAsTheGameDoes.
     */
    static GameCanvas canvas;
    /**
     * Taken before any test runs, since the other tests change the screen state.
     */
    static byte stateAfterLoading;

    @BeforeClass
    public static void loadAsTheGameDoes() {
        canvas = Emulator.loadGame();
        stateAfterLoading = GameCanvas.screenState;
    }

    @AfterClass
    public static void dropSaves() throws Exception {
        // Opening the store adds one to its open count, and a MIDP record store cannot be deleted
        // while open.
        RecordStore store = RecordStore.openRecordStore("sg_rpg", false);
        // Calling close until RecordStoreNotOpenException drops every open reference, including
        // any the game left open.
        try {
            while (true) store.closeRecordStore();
        } catch (RecordStoreNotOpenException closed) {
        }
        RecordStore.deleteRecordStore("sg_rpg");
    }

    @Test
    public void loadingReadsEveryTableAndEndsOnTheTitle() {
        // Loading is expected to finish on screen state 2.
        assertEquals(2, stateAfterLoading);
        assertEquals(1, ScriptExpr.eventFlags[7]);
        // Each table that loading fills must be non-null; the index in the message tells which one
        // failed.
        Object[] tables = {DatabaseReaders.consumableDefs, DatabaseReaders.equipDefs, DatabaseReaders.manualEntries,
                DatabaseReaders.subTasks, Inventory.taskNames, ResourceLoader.records, GameCanvas.tips};
        for (int i = 0; i < tables.length; i++) {
            assertNotNull("table " + i, tables[i]);
        }
        assertTrue(BattleState.helpLines.length > 0);
        assertFalse(BattleState.helpLines[0].equals(BattleState.aboutLines[0]));
        for (int i = 0; i < BattleState.helpLines.length; i++) {
            // No help line may still contain the "/>" markup.
            assertEquals(-1, BattleState.helpLines[i].indexOf("/>"));
        }
    }

    @Test
    public void licenceGateAndChecksStayShutWithoutThePayload() {
        // Without the payload the resource loader yields null for this music file.
        assertNull(BattleState.loadResource(null, "/mid/0.mid"));
        try {
            // Each check is expected to fail with NullPointerException because the data it reads
            // is absent.
            BattleState.verifyChecksumA();
            fail("checksum A passed without the payload");
        } catch (NullPointerException expected) {
        }
        try {
            BattleState.verifyChecksumB();
            fail("checksum B passed without the payload");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void payPointsAreReadButNoneIsPaidOrOpened() {
        assertEquals(9, PayPoint.sentCount.length);
        // Pay point 2 is already reported as sent after loading.
        assertTrue(PayPoint.hasSent(2));
        assertTrue(PayPoint.confirmTexts[2].indexOf("是否发送") > 0);
        assertEquals(1, DatabaseReaders.menu.expRate);
        // Saved so the test can show a failed pay request leaves the screen where it was.
        byte state = GameCanvas.screenState;
        try {
            // The request is expected to throw before any dialog opens.
            canvas.intro.requestPay(2);
            fail("pay dialog opened without the payload");
        } catch (NullPointerException expected) {
        }
        assertEquals(state, GameCanvas.screenState);
    }

    @Test
    public void questListShowsTheChosenQuestsReward() {
        // Screen state 3 with menu entry 5 selected and no dialog open is where key -6 opens the
        // quest list (state 85).
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 5;
        GameCanvas.dialogMode = 0;
        canvas.keyPressed(-6);
        assertEquals(85, GameCanvas.screenState);
        // Key -1 then -6 opens the detail view (state 86) for the entry chosen.
        canvas.keyPressed(-1);
        canvas.keyPressed(-6);
        assertEquals(86, GameCanvas.screenState);
        // The second detail line shows the reward amount from the first manual entry's group
        // field.
        assertEquals("银两：" + DatabaseReaders.manualEntries[0].group, BattleState.detailLines[1]);
        // Key -7 steps back from the detail view to the list.
        canvas.keyPressed(-7);
        assertEquals(85, GameCanvas.screenState);
    }

    @Test
    public void savedSlotLoadsBack() {
        // Slot 0 holds nothing yet, so loading it fails.
        assertFalse(SaveStore.loadSlot(0, false));
        // No hero: rebuilding one on load runs Unit.applyPassives, a checksum site (and loading left hero 0 half built).
        DatabaseReaders.heroes = new Unit[3];
        DatabaseReaders.partyIndices = new short[0];
        DatabaseReaders.npcs = new Character[] {new Character(canvas.game, 0)};
        DatabaseReaders.heroIndex = 0;
        // Hero position 48 is saved and later comes back as the pending X position.
        DatabaseReaders.npcs[0].posX = 48;
        DatabaseReaders.mapView.name = "town";
        DatabaseReaders.gold = 1234;
        // Gold 1234, flag 204 and three of consumable 0 are the values the save must carry across.
        ScriptExpr.eventFlags[204] = 1;
        DatabaseReaders.grantItem(0, 0, 3, false);
        // From screen state 29 with slot 0 chosen, the first -6 moves to state 12 and the second
        // writes the save.
        GameCanvas.setState((byte) 29);
        BattleState.shopIndex = 0;
        GameCanvas.dialogMode = 0;
        canvas.keyPressed(-6);
        assertEquals(12, GameCanvas.screenState);
        canvas.keyPressed(-6);
        // Eleven frames are drawn so the save animation can finish before the next step.
        for (int frame = 0; frame <= 10; frame++) {
            BattleState.drawRecordList();
        }
        assertFalse(BattleState.animating);

        // Clearing the values and the cached slot name makes every later assertion prove the load
        // restored them.
        DatabaseReaders.gold = 0;
        ScriptExpr.eventFlags[204] = 0;
        DatabaseReaders.bagItems.removeAllElements();
        SaveStore.slotNames[0] = null;
        // A load with false is expected to read back only the slot's name.
        assertTrue(SaveStore.loadSlot(0, false));
        assertEquals("town", SaveStore.slotNames[0]);
        // A load with true restores the game state itself: gold, flag, pending position and bag.
        assertTrue(SaveStore.loadSlot(0, true));
        assertEquals(1234, DatabaseReaders.gold);
        assertEquals(1, ScriptExpr.eventFlags[204]);
        assertEquals(48, DatabaseReaders.pendingX);
        assertEquals(3, DatabaseReaders.countConsumables(0));
        assertTrue(SaveStore.slotDates[0][0] >= 1);
    }
}
