/*
 * Saves and loads game progress in a J2ME RMS record store that holds two save-slot records and
 * one settings record for PayPoint.sentCount. ensureRecords creates the records on first run, and
 * loadSettings and saveSettings move the settings bytes. slotOperation takes slot summaries and
 * writes the full game state from many static fields, and loadSlot reads a slot back either as a
 * header summary or in full. The per-slot arrays (slotNames, slotDates, slotPartyIndices,
 * slotPartyLevels) are shared by saving and loading. Every method except slotOperation opens the
 * store itself; slotOperation's save case writes through the store that its case 3 opened.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveStore 
{
    /**
     * Store name passed to openRecordStore with create set to true, so the first open creates an
     * empty store.
     */
    private static String recordStoreName = "sg_rpg";
    /**
     * Sizes every per-slot array below. Slot n lives in record n + 1, so slot 0 maps to record 1.
     */
    static byte slotCount = 2;
    /**
     * Four bytes per slot: month, day of month, hour and minute, filled by slotOperation case 2 or
     * read back by loadSlot.
     */
    static byte[][] slotDates = new byte[SaveStore.slotCount][4];
    /**
     * Parallel to slotPartyLevels: entry i of the levels array is the level of hero
     * partyIndices[i] at the time of the snapshot.
     */
    static short[][] slotPartyIndices = new short[SaveStore.slotCount][];
    private static byte[][] slotPartyLevels = new byte[SaveStore.slotCount][];
    static String[] slotNames = new String[SaveStore.slotCount];
    /**
     * One handle shared by all methods. Each open in this class is paired with a close, because an
     * RMS store is only truly closed after as many closes as opens.
     */
    private static RecordStore recordStore;

    /**
     * Failures are swallowed, so recordStore keeps its earlier value. Later calls on it then throw
     * inside their own try blocks and are ignored there too.
     */
    private static void openRecordStore() 
    {
        try 
        {
            recordStore = RecordStore.openRecordStore(SaveStore.recordStoreName, true);
        } 
        catch (Exception ex) {
        }
    }

    private static void closeRecordStore() 
    {
        try 
        {
            SaveStore.recordStore.closeRecordStore();
        } 
        catch (Exception ex)
        {
        }
    }

    public static void ensureRecords() 
    {
        openRecordStore();

        try 
        {
            // records 1 and 2 are the save slots, record 3 holds the settings
            if (recordStore.getNumRecords() < 1) 
            {
                // Four-byte placeholder for each slot record, so that setRecord on ids 1 and 2 has
                // a record to replace.
                byte[] arr = new byte[] { 0, 0, 0, 0 };
                recordStore.addRecord(arr, 0, arr.length);
                recordStore.addRecord(arr, 0, arr.length);
                recordStore.addRecord(PayPoint.sentCount, 0, PayPoint.sentCount.length);
            }
        } catch (Exception ex) 
        {
        }

        closeRecordStore();
    }

    static void loadSettings()
    {
        openRecordStore();

        try 
        {
            // read fills the existing sentCount array in place. Its length never changes: a longer
            // record is cut off, and a shorter one leaves the trailing bytes as they were.
            DataInputStream stream1;
            (stream1 = new DataInputStream(new ByteArrayInputStream(
                recordStore.getRecord(3)))).read(PayPoint.sentCount);
            stream1.close();
        } catch (Exception ex) 
        {
        }

        closeRecordStore();
    }

    public static void saveSettings() 
    {
        openRecordStore();

        // Only raw bytes are written, so the record is an exact copy of sentCount.
        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
        DataOutputStream stream2 = new DataOutputStream(stream1);

        try 
        {
            stream2.write(PayPoint.sentCount);
            byte[] arr = stream1.toByteArray();
            // setRecord needs record 3 to exist, which ensureRecords guarantees.
            SaveStore.recordStore.setRecord(3, arr, 0, arr.length);
            stream1.close();
            stream2.close();
        } catch (Exception ex) 
        {
        }

        closeRecordStore();
    }

    /**
     * Operation codes: 8 only returns true, 2 takes the slot summary, 3 opens the store, and 4
     * writes the full save into record slot + 1. Case 4 does not open the store, so it must come
     * after case 3.
     */
    static boolean slotOperation(int slot, int operation) 
    {
        switch (operation) 
        {
            case 8:
                return true;
            case 4:
                try {
                    // Record layout, which loadSlot must read in exactly this order: name, date,
                    // party summary, then (for a full load) flags, position, tasks, gold, bag,
                    // equipment kinds, party, heroes, manual categories, saved position and
                    // offset.
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    DataOutputStream stream2;
                    (stream2 = new DataOutputStream(stream1)).writeUTF(slotNames[slot]);

                    for (int index = 0; index < slotDates[slot].length; index++) 
                    {
                        stream2.writeByte(slotDates[slot][index]);
                    }
                    
                    // writeByte keeps only the low 8 bits, so party sizes must stay within 0..127
                    // to read back as the same non-negative count.
                    stream2.writeByte(slotPartyIndices[slot].length);

                    for (int index = 0; index < slotPartyIndices[slot].length; index++) 
                    {
                        stream2.writeShort(slotPartyIndices[slot][index]);
                    }

                    // No separate count is written here; loadSlot sizes the levels array from the
                    // party count written above.
                    for (int index = 0; index < slotPartyLevels[slot].length; index++) 
                    {
                        stream2.writeByte(slotPartyLevels[slot][index]);
                    }

                    // Exactly 600 flag bytes are written, matching the new 600-byte array that
                    // loadSlot allocates.
                    for (int index = 0; index < 600; index++) 
                    {
                        stream2.writeByte(ScriptExpr.eventFlags[index]);
                    }
                    
                    stream2.writeShort(DatabaseReaders.pendingX);
                    stream2.writeShort(DatabaseReaders.pendingY);                    
                    stream2.writeShort(DatabaseReaders.pendingFacing);
                    stream2.writeBoolean(DatabaseReaders.pendingFlag);                    
                    stream2.writeByte(DatabaseReaders.heroIndex);
                    stream2.writeByte(DatabaseReaders.levelId);

                    // Task count is stored as a short and each entry is written without its own
                    // length.
                    short slotInventory = (short) Inventory.activeTasks.size();
                    stream2.writeShort(slotInventory);

                    for (int index = 0; index < slotInventory; index++) 
                    {
                        // loadSlot reads back exactly 3 shorts per task, so every entry must hold
                        // 3 values for the record to stay aligned.
                        short[] entryData = (short[]) Inventory.activeTasks.elementAt(index);
                        for (int index1 = 0; index1 < entryData.length; index1++) 
                        {
                            stream2.writeShort(entryData[index1]);
                        }
                    }

                    for (int index = 0; index < Inventory.taskStates.length; index++) 
                    {
                        stream2.writeByte(Inventory.taskStates[index]);
                    }

                    stream2.writeInt(DatabaseReaders.gold);                    
                    stream2.writeShort(DatabaseReaders.potential);

                    int worldInventorySize;
                    short[][] worldInventory = null;

                    // The bag is copied into an array first. An empty bag skips this and writes a
                    // count of 0 below.
                    if ((worldInventorySize = DatabaseReaders.bagItems.size()) != 0) 
                    {
                        worldInventory = new short[worldInventorySize][];

                        for (int index = 0; index < worldInventorySize; index++) 
                        {
                            worldInventory[index] = (short[]) DatabaseReaders.bagItems
                                    .elementAt(index);
                        }
                    }

                    if (worldInventory != null) 
                    {
                        stream2.writeShort(worldInventory.length);

                        for (int index = 0; index < worldInventory.length; index++) {
                            // As with tasks, loadSlot reads exactly 3 shorts per bag item.
                            for (int index1 = 0; index1 < worldInventory[index].length; index1++) 
                            {
                                stream2.writeShort(worldInventory[index][index1]);
                            }
                        }
                    } 
                    else {
                        stream2.writeShort(0);
                    }

                    // Inclusive range from typeBase to typeAccessory; the loader walks the same
                    // bounds.
                    for (int index = Equipment.typeBase; index <= Equipment.typeAccessory; index++) 
                    {
                        stream2.writeByte(DatabaseReaders.equipDefs[index].kind);
                    }

                    stream2.writeBoolean(DatabaseReaders.heroSafe);                    
                    stream2.writeByte(DatabaseReaders.partyIndices.length);

                    for (int index = 0; index < DatabaseReaders.partyIndices.length; index++) 
                    {
                        stream2.writeShort(DatabaseReaders.partyIndices[index]);
                    }

                    // One entry per heroes element, in array order. The loader walks heroes with
                    // its own length, so that length must be the same at save and load time.
                    for (int index = 0; index < DatabaseReaders.heroes.length; index++) 
                    {
                        Unit currentHero;
                        if ((currentHero = DatabaseReaders.heroes[index]) == null) 
                        {
                            // A byte of -1 marks an empty hero. loadSlot then reads nothing more
                            // for it and leaves that hero untouched.
                            stream2.writeByte(-1);
                        } 
                        else 
                        {
                            stream2.writeByte(currentHero.level);
                            stream2.writeInt(currentHero.hp);
                            stream2.writeShort(currentHero.currentDefense);
                            stream2.writeShort(currentHero.rage);
                            stream2.writeShort(currentHero.stamina);

                            if (currentHero.talentLevels == null) 
                            {
                                // A null talent array is saved as a count of 0, so on load no
                                // talents are read for that hero.
                                stream2.writeByte(0);
                            } 
                            else {
                                stream2.writeByte(currentHero.talentLevels.length);

                                for (int index1 = 0; index1 < currentHero.talentLevels.length; index1++) 
                                {
                                    stream2.writeInt(currentHero.talentLevels[index1]);
                                }
                            }

                            for (int index1 = 0; index1 < currentHero.equipment.length; index1++) 
                            {
                                if (currentHero.equipment[index1] == null) 
                                {
                                    // A short of -1 marks an empty equipment slot. Otherwise
                                    // loadSlot reads exactly 2 shorts, so a filled slot must hold
                                    // 2 values and its first value must not be -1.
                                    stream2.writeShort(-1);
                                } 
                                else 
                                {
                                    for (int index2 = 0; index2 < currentHero.equipment[index1].length; index2++) 
                                    {
                                        stream2.writeShort(currentHero.equipment[index1][index2]);
                                    }
                                }
                            }
                        }
                    }

                    // One category byte per manual entry, read back in the same order.
                    for (int index = 0; index < DatabaseReaders.manualEntries.length; index++) 
                    {
                        stream2.writeByte(DatabaseReaders.manualEntries[index].category);
                    }

                    // loadSlot reads back exactly 4 shorts into a new array, so savedPosition must
                    // have length 4.
                    for (int index = 0; index < ScriptPlayer.savedPosition.length; index++)
                     {
                        stream2.writeShort(ScriptPlayer.savedPosition[index]);
                    }

                    stream2.writeShort(ScriptPlayer.savedOffset);

                    byte[] arr = stream1.toByteArray();

                    stream1.close();
                    stream2.close();

                    try 
                    {
                        // setRecord throws if record slot + 1 does not exist. The fallback appends
                        // a new record whose id the store assigns.
                        recordStore.setRecord(slot + 1, arr, 0, arr.length);
                    } catch (Exception ex) 
                    {
                        recordStore.addRecord(arr, 0, arr.length);
                    }

                    // Closes directly, balancing the open done by case 3.
                    recordStore.closeRecordStore();
                    break;
                } catch (Exception ex) 
                {
                    // On any write failure the trace is printed and the store closed. The slot
                    // record is untouched unless setRecord or addRecord already succeeded.
                    ex.printStackTrace();
                    closeRecordStore();
                    return false;
                }
            // Case 4 reads slotNames, slotPartyIndices and slotPartyLevels for the slot, so case 2
            // or loadSlot must have filled them before the save.
            case 3:
                openRecordStore();
                break;
            case 2:

                // Passes the hero NPC's current position, facing and active flag to setNpcPending
                // before the summary is taken; case 4 writes the pending fields.
                DatabaseReaders.setNpcPending(DatabaseReaders.npcs[DatabaseReaders.heroIndex].posX, DatabaseReaders.npcs[DatabaseReaders.heroIndex].posY, DatabaseReaders.npcs[DatabaseReaders.heroIndex].facing, DatabaseReaders.npcs[DatabaseReaders.heroIndex].active);

                int index = slot;
                Calendar calendar = Calendar.getInstance();
                
                // Calendar fields MONTH (zero-based, hence + 1), DAY_OF_MONTH, HOUR_OF_DAY and
                // MINUTE. For example, a save in March stores 3 in the first byte.
                slotDates[index][0] = (byte) (calendar.get(2) + 1);
                slotDates[index][1] = (byte) calendar.get(5);
                slotDates[index][2] = (byte) calendar.get(11);
                slotDates[index][3] = (byte) calendar.get(12);
                // Stores the same array as DatabaseReaders.partyIndices, not a copy; loadSlot later replaces
                // partyIds with a new array rather than changing this one.
                slotPartyIndices[index] = DatabaseReaders.partyIndices;
                // For partyIndices {0, 2}, the levels are those of heroes[0] and heroes[2]. Each
                // party hero must be non-null here.
                SaveStore.slotPartyLevels[index] = new byte[DatabaseReaders.partyIndices.length];

                for (int index1 = 0; index1 < DatabaseReaders.partyIndices.length; index1++) 
                {
                    SaveStore.slotPartyLevels[index][index1] = DatabaseReaders.heroes[DatabaseReaders.partyIndices[index1]].level;
                }

                // Slot title shown with the save; it is written first by case 4 and read first by
                // loadSlot.
                slotNames[index] = DatabaseReaders.mapView.name;

                break;
        }

        // Cases 2, 3 and 4 (on success) all reach this line, so only case 8 returns true.
        return false;
    }

    /**
     * With fullLoad false, only the slot header (name, date, party summary) is read, which fills
     * the per-slot arrays without changing game state. With true, the whole game state is
     * restored.
     */
    static boolean loadSlot(int slot, boolean fullLoad) 
    {
        openRecordStore();
        
        try 
        {
            ByteArrayInputStream stream1;
            // Slot n is read from record n + 1, matching the record that case 4 writes.
            stream1 = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream stream2;
            stream2 = new DataInputStream(stream1);
            SaveStore.slotNames[slot] = stream2.readUTF();
            
            for (int index = 0; index < slotDates[slot].length; index++) 
            {
                SaveStore.slotDates[slot][index] = stream2.readByte();
            }

            // The party count is read as a signed byte, and both summary arrays are sized from it.
            byte heroCount = stream2.readByte();
            SaveStore.slotPartyIndices[slot] = new short[heroCount];
            SaveStore.slotPartyLevels[slot] = new byte[heroCount];

            for (int index = 0; index < SaveStore.slotPartyIndices[slot].length; index++) 
            {
                SaveStore.slotPartyIndices[slot][index] = stream2.readShort();
            }
            
            for (int index = 0; index < SaveStore.slotPartyLevels[slot].length; index++) 
            {
                SaveStore.slotPartyLevels[slot][index] = stream2.readByte();
            }

            // Fields after the header are read only for a full load; a header-only read simply
            // stops here.
            if (fullLoad) 
            {
                // A new 600-byte array replaces the old one rather than being filled in place.
                ScriptExpr.eventFlags = new byte[600];
                for (short flagIndex = 0; flagIndex < 600; flagIndex++) 
                {
                    ScriptExpr.eventFlags[flagIndex] = stream2.readByte();
                }

                DatabaseReaders.pendingX = stream2.readShort();
                DatabaseReaders.pendingY = stream2.readShort();
                DatabaseReaders.pendingFacing = stream2.readShort();
                DatabaseReaders.pendingFlag = stream2.readBoolean();
                DatabaseReaders.heroIndex = stream2.readByte();
                DatabaseReaders.levelId = stream2.readByte();

                // Tasks and bag items are cleared before reading, so loaded entries replace the
                // current ones instead of being added to them.
                Inventory.activeTasks.removeAllElements();

                short entryCount = stream2.readShort();

                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                {
                    // A fixed length of 3 per task, matching what saved entries are required to
                    // hold.
                    short[] tempEntry = new short[3];

                    for (int valueIndex = 0; valueIndex < tempEntry.length; valueIndex++) 
                    {
                        tempEntry[valueIndex] = stream2.readShort();
                    }

                    Inventory.activeTasks.addElement(tempEntry);
                }

                for (int slot1 = 0; slot1 < Inventory.taskStates.length; slot1++) 
                {
                    Inventory.taskStates[slot1] = stream2.readByte();
                }

                DatabaseReaders.gold = stream2.readInt();
                DatabaseReaders.potential = stream2.readShort();

                short worldInvSize = 0;
                DatabaseReaders.bagItems.removeAllElements();

                if ((worldInvSize = stream2.readShort()) > 0) 
                {
                    // Each bag item is read as 3 shorts into its own row, and that row is added to
                    // bagItems.
                    short[][] worldInv = new short[worldInvSize][3];

                    for (int itemIndex = 0; itemIndex < worldInv.length; itemIndex++)
                    {
                        for (int slotIndex = 0; slotIndex < worldInv[itemIndex].length; slotIndex++)
                        {
                            worldInv[itemIndex][slotIndex] = stream2.readShort();
                        }

                        DatabaseReaders.bagItems.addElement(worldInv[itemIndex]);
                    }
                }

                for (short equipId = (short) Equipment.typeBase; equipId <= Equipment.typeAccessory; equipId++) 
                {
                    DatabaseReaders.equipDefs[equipId].kind = stream2.readByte();
                }

                DatabaseReaders.heroSafe = stream2.readBoolean();
                // heroCount is reused for the full party list. It is read again from the stream
                // and not taken from the header count.
                DatabaseReaders.partyIndices = new short[(heroCount = stream2.readByte())];

                for (int heroIndex = 0; heroIndex < DatabaseReaders.partyIndices.length; heroIndex++) 
                {
                    DatabaseReaders.partyIndices[heroIndex] = stream2.readShort();
                }

                for (int slotIndex = 0; slotIndex < DatabaseReaders.heroes.length; slotIndex++)
                {
                    // Each heroes element must already be non-null, since loaded values are
                    // written into the existing Unit.
                    Unit hero = DatabaseReaders.heroes[slotIndex];
                    byte heroRank;
 
                    // -1 means the hero was empty when saved. Nothing more is read for it and its
                    // current state is kept.
                    if ((heroRank = stream2.readByte()) != -1) 
                    {
                        hero.level = heroRank;
                        // initiative is not saved; it is recomputed from the loaded level through
                        // expForLevel.
                        hero.initiative = DatabaseReaders.expForLevel(hero.level);

                        hero.hp = stream2.readInt();
                        hero.currentDefense = stream2.readShort();
                        hero.rage = stream2.readShort();
                        hero.stamina = stream2.readShort();

                        short talentCount = (short) stream2.readByte();

                        // Talent values go into the existing talentLevels array, which must be at
                        // least talentCount long.
                        for (int talentIndex = 0; talentIndex < talentCount; talentIndex++) 
                        {
                            hero.talentLevels[talentIndex] = stream2.readInt();
                        }

                        for (int slotIndex1 = 0; slotIndex1 < hero.equipment.length; slotIndex1++) 
                        {
                            short tempEquipment;
                            if ((tempEquipment = stream2.readShort()) == -1) {
                                hero.equipment[slotIndex1] = null;
                            } 
                            else 
                            {
                                // A fresh 2-element array is made for each filled slot, and the
                                // already-read first short becomes element 0.
                                hero.equipment[slotIndex1] = new short[2];
                                hero.equipment[slotIndex1][0] = tempEquipment;
                                hero.equipment[slotIndex1][1] = stream2.readShort();
                            }
                        }

                        // recompute stats, then clamp the loaded values to the new maxima
                        int currentEnergy = hero.stamina;
                        // Stamina is kept across refreshStats and put back afterwards, so the
                        // refresh cannot change the loaded value. For example, hp 500 with a new
                        // maxHp of 420 becomes 420.
                        hero.refreshStats();
                        hero.hp = Math.min(hero.hp, hero.maxHp);
                        hero.currentDefense = (short) Math.min(hero.currentDefense, hero.defense);
                        hero.rage = (short) Math.min(hero.rage, hero.rageCap);
                        hero.stamina = currentEnergy;
                    }
                }

                for (int index1 = 0; index1 < DatabaseReaders.manualEntries.length; index1++) 
                {
                    DatabaseReaders.manualEntries[index1].category = stream2.readByte();
                }

                // A new 4-element array matching the 4 shorts that savedPosition must hold when
                // saved.
                ScriptPlayer.savedPosition = new short[4];
                for (int index1 = 0; index1 < ScriptPlayer.savedPosition.length; index1++) 
                {
                    ScriptPlayer.savedPosition[index1] = stream2.readShort();
                }

                ScriptPlayer.savedOffset = stream2.readShort();
            }

            // The direct close balances the open at the top of this method.
            stream1.close();
            stream2.close();
            recordStore.closeRecordStore();

            return true;
        } catch (Exception ex)
        {
            // Fields already assigned before the failure keep their new values, so a failed full
            // load can leave the game state partly replaced.
            ex.printStackTrace();
            closeRecordStore();
            return false;
        }
    }
}
