package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One sub-task (side quest) record of the "subTask" section. State 0 is still hidden, 1 open,
 * 2 done, 3 marked.
 */
public class SubTaskReader {

    String title;
    String summary;
    byte kind;
    byte state;
    short statId;
    short threshold;
    byte requiredKey;
    short rewardMoney;
    short rewardExp;
    int[] itemRefs;
    int[] itemCounts;

    /**
     * Layout: a short count, then per record: short-length UTF-8 title and summary, byte kind, byte
     * state, an unused short, short item id, short item amount, byte enemy key, short money, short
     * experience, and two short-length UTF-8 comma lists (reward item ids and their counts).
     */
    public static void readSubTasks(DataInputStream file) {
        try {
            short count = file.readShort();
            DatabaseReaders.subTasks = new SubTaskReader[count];
            for (int j = 0; j < count; j++) {
                SubTaskReader sub = DatabaseReaders.subTasks[j] = new SubTaskReader();
                sub.title = readText(file);
                sub.summary = readText(file);
                sub.kind = file.readByte();
                sub.state = file.readByte();
                file.readShort();
                sub.statId = file.readShort();
                sub.threshold = file.readShort();
                sub.requiredKey = file.readByte();
                sub.rewardMoney = file.readShort();
                sub.rewardExp = file.readShort();
                sub.itemRefs = readList(readText(file));
                sub.itemCounts = readList(readText(file));
            }
        } catch (IOException ex) {
            System.out.println("SubTask - initSubTask Error !");
            ex.printStackTrace();
        }
    }

    private static String readText(DataInputStream file) throws IOException {
        byte[] buf = new byte[file.readShort()];
        file.readFully(buf);
        return new String(buf, "UTF-8");
    }

    // "Null" marks an empty list, stored as a zero-length array rather than null.
    private static int[] readList(String text) {
        String[] split = ScriptExpr.splitTokens(text, ",");
        if (split[0].equals("Null")) return new int[0];
        int[] list = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            list[i] = Integer.parseInt(split[i]);
        }
        return list;
    }

    /** The open sub-tasks of kind 1, the ones a battle may drop an item for. */
    static SubTaskReader[] loadAll() {
        Vector open = new Vector();
        for (int i = 0; i < DatabaseReaders.subTasks.length; i++) {
            SubTaskReader sub = DatabaseReaders.subTasks[i];
            if (sub.state == 1 && sub.kind == 1) {
                open.addElement(sub);
            }
        }
        SubTaskReader[] subs = new SubTaskReader[open.size()];
        open.copyInto(subs);
        return subs;
    }
}
