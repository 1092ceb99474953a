package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveStore 
{
    private static String recordStoreName = "sg_rpg";
    static byte slotCount = 2;
    static byte[][] slotDates = new byte[SaveStore.slotCount][4];
    static short[][] slotPartyIndices = new short[SaveStore.slotCount][];
    private static byte[][] slotPartyTypes = new byte[SaveStore.slotCount][];
    static String[] slotNames = new String[SaveStore.slotCount];
    private static RecordStore recordStore;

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

    /**
     * Creates the three fixed records on first run so that later setRecord and getRecord calls on
     * ids 1 to 3 find them; record ids start at 1.
     */
    public static void ensureRecords() 
    {
        openRecordStore();

        try 
        {
            // records 1 and 2 are the save slots, record 3 holds the settings
            if (recordStore.getNumRecords() < 1) 
            {
                // Placeholder data for the two empty slots; loadSlot on such a record fails in
                // readUTF and returns false.
                byte[] arr = new byte[] { 0, 0, 0, 0 };
                recordStore.addRecord(arr, 0, arr.length);
                recordStore.addRecord(arr, 0, arr.length);
                recordStore.addRecord(Settings.data, 0, Settings.data.length);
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
            DataInputStream stream1;
            (stream1 = new DataInputStream(new ByteArrayInputStream(
                recordStore.getRecord(3)))).read(Settings.data);
            stream1.close();
        } catch (Exception ex) 
        {
        }

        closeRecordStore();
    }

    public static void saveSettings() 
    {
        openRecordStore();

        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
        DataOutputStream stream2 = new DataOutputStream(stream1);

        try 
        {
            stream2.write(Settings.data);
            byte[] arr = stream1.toByteArray();
            SaveStore.recordStore.setRecord(3, arr, 0, arr.length);
            stream1.close();
            stream2.close();
        } catch (Exception ex) 
        {
        }

        closeRecordStore();
    }

    /**
     * Operation 2 captures the summary header for a slot, operation 4 writes the full save and
     * closes the store, and operation 3 only opens the store, so 3 must come before 4. Every
     * branch except 8 returns false, even after a successful write.
     */
    static boolean slotOperation(int slot, int operation) 
    {
        switch (operation) 
        {
            case 8:
                return true;
            case 4:
                try {
                    ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                    DataOutputStream stream2;
                    (stream2 = new DataOutputStream(stream1)).writeUTF(slotNames[slot]);

                    for (int index = 0; index < slotDates[slot].length; index++) 
                    {
                        stream2.writeByte(slotDates[slot][index]);
                    }
                    
                    // The party size is written as one byte, so it must stay within -128 to 127;
                    // the party types that follow carry no length of their own and rely on this
                    // count.
                    stream2.writeByte(slotPartyIndices[slot].length);

                    for (int index = 0; index < slotPartyIndices[slot].length; index++) 
                    {
                        stream2.writeShort(slotPartyIndices[slot][index]);
                    }

                    for (int index = 0; index < slotPartyTypes[slot].length; index++) 
                    {
                        stream2.writeByte(slotPartyTypes[slot][index]);
                    }

                    // Exactly 600 flag bytes, matching the fixed size that loadSlot reads back.
                    for (int index = 0; index < 600; index++) 
                    {
                        stream2.writeByte(Flags.flags[index]);
                    }
                    
                    stream2.writeShort(GameWorld.savedSceneX);
                    stream2.writeShort(GameWorld.savedSceneY);                    
                    stream2.writeShort(GameWorld.savedSceneDir);
                    stream2.writeBoolean(GameWorld.savedAutoMove);                    
                    stream2.writeByte(GameWorld.heroIndex);
                    stream2.writeByte(GameWorld.sceneId);

                    short slotInventory = (short) Inventory.entries.size();
                    stream2.writeShort(slotInventory);

                    for (int index = 0; index < slotInventory; index++) 
                    {
                        short[] entryData = (short[]) Inventory.entries.elementAt(index);
                        // loadSlot reads exactly three shorts per inventory entry, so every entry
                        // must hold three values.
                        for (int index1 = 0; index1 < entryData.length; index1++) 
                        {
                            stream2.writeShort(entryData[index1]);
                        }
                    }

                    for (int index = 0; index < Inventory.counts.length; index++) 
                    {
                        stream2.writeByte(Inventory.counts[index]);
                    }

                    stream2.writeInt(GameWorld.gold);                    
                    stream2.writeShort(GameWorld.potential);

                    int worldInventorySize;
                    short[][] worldInventory = null;

                    if ((worldInventorySize = GameWorld.inventory.size()) != 0) 
                    {
                        worldInventory = new short[worldInventorySize][];

                        for (int index = 0; index < worldInventorySize; index++) 
                        {
                            worldInventory[index] = (short[]) GameWorld.inventory
                                    .elementAt(index);
                        }
                    }

                    if (worldInventory != null) 
                    {
                        stream2.writeShort(worldInventory.length);

                        for (int index = 0; index < worldInventory.length; index++) {
                            // Entries are written without their lengths; loadSlot assumes three
                            // shorts each.
                            for (int index1 = 0; index1 < worldInventory[index].length; index1++) 
                            {
                                stream2.writeShort(worldInventory[index][index1]);
                            }
                        }
                    } 
                    else {
                        stream2.writeShort(0);
                    }

                    // Tiers are written for the inclusive id range baseId to idStep7, and loadSlot
                    // must walk the same range.
                    for (int index = EquipStats.baseId; index <= EquipStats.idStep7; index++) 
                    {
                        stream2.writeByte(GameWorld.equipments[index].tier);
                    }

                    stream2.writeBoolean(GameWorld.npcDisabled);                    
                    stream2.writeByte(GameWorld.partyIds.length);

                    for (int index = 0; index < GameWorld.partyIds.length; index++) 
                    {
                        stream2.writeShort(GameWorld.partyIds[index]);
                    }

                    for (int index = 0; index < GameWorld.heroes.length; index++) 
                    {
                        Unit currentHero;
                        if ((currentHero = GameWorld.heroes[index]) == null) 
                        {
                            // -1 marks an empty hero slot; no other hero fields follow it.
                            stream2.writeByte(-1);
                        } 
                        else 
                        {
                            stream2.writeByte(currentHero.rank);
                            stream2.writeInt(currentHero.hp);
                            stream2.writeShort(currentHero.mp);
                            stream2.writeShort(currentHero.anger);
                            stream2.writeShort(currentHero.energy);

                            if (currentHero.talentActive == null) 
                            {
                                stream2.writeByte(0);
                            } 
                            else {
                                // A null talent array is stored as a count of 0, so on load it
                                // cannot be told apart from an empty one.
                                stream2.writeByte(currentHero.talentActive.length);

                                for (int index1 = 0; index1 < currentHero.talentActive.length; index1++) 
                                {
                                    stream2.writeInt(currentHero.talentActive[index1]);
                                }
                            }

                            for (int index1 = 0; index1 < currentHero.equipment.length; index1++) 
                            {
                                if (currentHero.equipment[index1] == null) 
                                {
                                    // -1 marks an empty equipment slot. A filled slot is read back
                                    // as two shorts, so its first value must never be -1 and the
                                    // array must hold exactly two values.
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

                    for (int index = 0; index < GameWorld.layers.length; index++) 
                    {
                        stream2.writeByte(GameWorld.layers[index].layerState);
                    }

                    for (int index = 0; index < ScriptRunner.savedValues.length; index++)
                     {
                        stream2.writeShort(ScriptRunner.savedValues[index]);
                    }

                    stream2.writeShort(ScriptRunner.savedGold);

                    byte[] arr = stream1.toByteArray();

                    stream1.close();
                    stream2.close();

                    try 
                    {
                        // Slot 0 maps to record 1 and slot 1 to record 2. If setRecord fails, the
                        // data is appended as a new record whose id no longer matches the slot.
                        recordStore.setRecord(slot + 1, arr, 0, arr.length);
                    } catch (Exception ex) 
                    {
                        recordStore.addRecord(arr, 0, arr.length);
                    }

                    recordStore.closeRecordStore();
                    break;
                } catch (Exception ex) 
                {
                    ex.printStackTrace();
                    return false;
                }
            case 3:
                openRecordStore();
                break;
            case 2:

                GameWorld.setSavedScene(GameWorld.npcs[GameWorld.heroIndex].isAlive(), GameWorld.npcs[GameWorld.heroIndex].isEnemy(), GameWorld.npcs[GameWorld.heroIndex].visible, GameWorld.npcs[GameWorld.heroIndex].type);

                int index = slot;
                Calendar calendar = Calendar.getInstance();
                
                // Calendar fields 2, 5, 11 and 12 are month, day, hour of day and minute; month is
                // zero-based, so 1 is added, giving 1 to 12 for January to December.
                slotDates[index][0] = (byte) (calendar.get(2) + 1);
                slotDates[index][1] = (byte) calendar.get(5);
                slotDates[index][2] = (byte) calendar.get(11);
                slotDates[index][3] = (byte) calendar.get(12);
                // Stores the same array as GameWorld.partyIds, not a copy; loadSlot later replaces
                // partyIds with a new array rather than changing this one.
                slotPartyIndices[index] = GameWorld.partyIds;
                SaveStore.slotPartyTypes[index] = new byte[GameWorld.partyIds.length];

                for (int index1 = 0; index1 < GameWorld.partyIds.length; index1++) 
                {
                    SaveStore.slotPartyTypes[index][index1] = GameWorld.heroes[GameWorld.partyIds[index1]].rank;
                }

                slotNames[index] = GameWorld.view.name;

                break;
        }

        return false;
    }

    /**
     * With fullLoad false, only the slot header (name, date and party) is read, which is enough
     * for a slot list. With fullLoad true, the whole game state is restored in the order
     * slotOperation wrote it. Returns false on any read error, including the placeholder records.
     */
    static boolean loadSlot(int slot, boolean fullLoad) 
    {
        openRecordStore();
        
        try 
        {
            ByteArrayInputStream stream1;
            stream1 = new ByteArrayInputStream(recordStore.getRecord(slot + 1));
            DataInputStream stream2;
            stream2 = new DataInputStream(stream1);
            SaveStore.slotNames[slot] = stream2.readUTF();
            
            for (int index = 0; index < slotDates[slot].length; index++) 
            {
                SaveStore.slotDates[slot][index] = stream2.readByte();
            }

            byte heroCount = stream2.readByte();
            // A negative stored count makes the array allocation throw, and the load returns
            // false.
            SaveStore.slotPartyIndices[slot] = new short[heroCount];
            SaveStore.slotPartyTypes[slot] = new byte[heroCount];

            for (int index = 0; index < SaveStore.slotPartyIndices[slot].length; index++) 
            {
                SaveStore.slotPartyIndices[slot][index] = stream2.readShort();
            }
            
            for (int index = 0; index < SaveStore.slotPartyTypes[slot].length; index++) 
            {
                SaveStore.slotPartyTypes[slot][index] = stream2.readByte();
            }

            if (fullLoad) 
            {
                Flags.flags = new byte[600];
                for (short flagIndex = 0; flagIndex < 600; flagIndex++) 
                {
                    Flags.flags[flagIndex] = stream2.readByte();
                }

                GameWorld.savedSceneX = stream2.readShort();
                GameWorld.savedSceneY = stream2.readShort();
                GameWorld.savedSceneDir = stream2.readShort();
                GameWorld.savedAutoMove = stream2.readBoolean();
                GameWorld.heroIndex = stream2.readByte();
                GameWorld.sceneId = stream2.readByte();

                Inventory.entries.removeAllElements();

                short entryCount = stream2.readShort();

                for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
                {
                    short[] tempEntry = new short[3];

                    for (int valueIndex = 0; valueIndex < tempEntry.length; valueIndex++) 
                    {
                        tempEntry[valueIndex] = stream2.readShort();
                    }

                    Inventory.entries.addElement(tempEntry);
                }

                for (int slot1 = 0; slot1 < Inventory.counts.length; slot1++) 
                {
                    Inventory.counts[slot1] = stream2.readByte();
                }

                GameWorld.gold = stream2.readInt();
                GameWorld.potential = stream2.readShort();

                short worldInvSize = 0;
                GameWorld.inventory.removeAllElements();

                if ((worldInvSize = stream2.readShort()) > 0) 
                {
                    // Each world inventory entry is read as exactly three shorts.
                    short[][] worldInv = new short[worldInvSize][3];

                    for (int itemIndex = 0; itemIndex < worldInv.length; itemIndex++)
                    {
                        for (int slotIndex = 0; slotIndex < worldInv[itemIndex].length; slotIndex++)
                        {
                            worldInv[itemIndex][slotIndex] = stream2.readShort();
                        }

                        GameWorld.inventory.addElement(worldInv[itemIndex]);
                    }
                }

                for (short equipId = EquipStats.baseId; equipId <= EquipStats.idStep7; equipId++) 
                {
                    GameWorld.equipments[equipId].tier = stream2.readByte();
                }

                GameWorld.npcDisabled = stream2.readBoolean();
                GameWorld.partyIds = new short[(heroCount = stream2.readByte())];

                for (int heroIndex = 0; heroIndex < GameWorld.partyIds.length; heroIndex++) 
                {
                    GameWorld.partyIds[heroIndex] = stream2.readShort();
                }

                for (int slotIndex = 0; slotIndex < GameWorld.heroes.length; slotIndex++)
                {
                    Unit hero = GameWorld.heroes[slotIndex];
                    byte heroRank;
 
                    // A hero slot marked -1 in the save is skipped. Otherwise the hero object must
                    // already exist, and its talentActive array must be at least as long as the
                    // saved count.
                    if ((heroRank = stream2.readByte()) != -1) 
                    {
                        hero.rank = heroRank;
                        // The upgrade interval is not saved; it is rebuilt from the rank.
                        hero.interval = GameWorld.calcUpgradeCost(hero.rank);

                        hero.hp = stream2.readInt();
                        hero.mp = stream2.readShort();
                        hero.anger = stream2.readShort();
                        hero.energy = stream2.readShort();

                        short talentCount = (short) stream2.readByte();

                        for (int talentIndex = 0; talentIndex < talentCount; talentIndex++) 
                        {
                            hero.talentActive[talentIndex] = stream2.readInt();
                        }

                        for (int slotIndex1 = 0; slotIndex1 < hero.equipment.length; slotIndex1++) 
                        {
                            short tempEquipment;
                            if ((tempEquipment = stream2.readShort()) == -1) {
                                hero.equipment[slotIndex1] = null;
                            } 
                            else 
                            {
                                hero.equipment[slotIndex1] = new short[2];
                                hero.equipment[slotIndex1][0] = tempEquipment;
                                hero.equipment[slotIndex1][1] = stream2.readShort();
                            }
                        }

                        // recompute stats, then clamp the loaded values to the new maxima
                        int currentEnergy = hero.energy;
                        // applyStats may change the current values, so energy is saved first and
                        // restored after it. hp, mp and anger are capped at the new maxima, while
                        // energy keeps its saved value.
                        hero.applyStats();
                        hero.hp = Math.min(hero.hp, hero.maxHp);
                        hero.mp = (short) Math.min(hero.mp, hero.maxMp);
                        hero.anger = (short) Math.min(hero.anger, hero.maxAnger);
                        hero.energy = currentEnergy;
                    }
                }

                for (int index1 = 0; index1 < GameWorld.layers.length; index1++) 
                {
                    GameWorld.layers[index1].layerState = stream2.readByte();
                }

                // The array is fixed at four values here, so the save side must always write
                // exactly four.
                ScriptRunner.savedValues = new short[4];
                for (int index1 = 0; index1 < ScriptRunner.savedValues.length; index1++) 
                {
                    ScriptRunner.savedValues[index1] = stream2.readShort();
                }

                ScriptRunner.savedGold = stream2.readShort();
            }

            stream1.close();
            stream2.close();
            recordStore.closeRecordStore();

            return true;
        } catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
}
