/*
 * Reads a count-prefixed binary table of manual entries into DatabaseReaders.manualEntries,
 * replacing the whole array before the first record is read. Each record comes in a fixed order: a
 * length-prefixed UTF-8 name, an int key, a short group, an int value, two length-prefixed comma
 * lists of ids, and a category byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ManualEntry {

    String name;
    int key;
    int group;
    int value;
    int[] requiredIds;
    int[] prerequisiteIds;
    byte category;

    /**
     * On an IOException, including EOFException from a short stream, it prints a message and
     * returns; the array keeps the records read so far, a partly filled record where reading
     * stopped, and null slots after it.
     */
    public static void loadManual(DataInputStream file) {
        int i, j;
        try {
            short count = file.readShort();
            byte[] len = null;
            String text = null;
            DatabaseReaders.manualEntries = new ManualEntry[count];
            for (j = 0; j < count; j++) {
                DatabaseReaders.manualEntries[j] = new ManualEntry();

                // name
                len = new byte[file.readShort()];
                // The short read just before is the string's byte count; readFully blocks until
                // exactly that many bytes arrive or throws EOFException.
                file.readFully(len);
                DatabaseReaders.manualEntries[j].name = new String(len, "UTF-8");

                DatabaseReaders.manualEntries[j].key = file.readInt();
                // The group comes from a signed short, so it lies in -32768..32767 even though the
                // field is an int.
                DatabaseReaders.manualEntries[j].group = file.readShort();
                DatabaseReaders.manualEntries[j].value = file.readInt();

                // required ids
                len = new byte[file.readShort()];
                file.readFully(len);
                text = new String(len, "UTF-8");
                String[] split = ScriptExpr.splitTokens(text, ",");
                // A first token of "Null" means no ids and gives an empty array, so both id fields
                // are non-null once a record is read; otherwise "3, 7" splits and trims to {3, 7}.
                if (!split[0].equals("Null")) {
                    DatabaseReaders.manualEntries[j].requiredIds = new int[split.length];
                    for (i = 0; i < split.length; i++) {
                        DatabaseReaders.manualEntries[j].requiredIds[i] = Integer.parseInt(split[i]);
                    }
                } else {
                    DatabaseReaders.manualEntries[j].requiredIds = new int[0];
                }

                // prerequisite ids
                len = new byte[file.readShort()];
                file.readFully(len);
                text = new String(len, "UTF-8");
                split = ScriptExpr.splitTokens(text, ",");
                if (!split[0].equals("Null")) {
                    DatabaseReaders.manualEntries[j].prerequisiteIds = new int[split.length];
                    for (i = 0; i < split.length; i++) {
                        DatabaseReaders.manualEntries[j].prerequisiteIds[i] = Integer.parseInt(split[i]);
                    }
                } else {
                    DatabaseReaders.manualEntries[j].prerequisiteIds = new int[0];
                }

                DatabaseReaders.manualEntries[j].category = file.readByte();
            }
        } catch (IOException ex) {
            System.out.println("Manual - loadManual Error !");
            ex.printStackTrace();
            return;
        }
    }
}
