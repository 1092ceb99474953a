/*
 * Keeps the task table loaded from the database pak and the list of tasks in progress. loadTasks
 * fills per-task names, a ten-column data row, reward pairs and a state byte. startTask appends an
 * active entry of {id, task index, progress}, updateTaskProgress advances collection tasks, and
 * completeTask pays out and removes the entry. taskStates goes from 1 (started) to 2 (ready) to 3
 * (done).
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Inventory {
	static String[][] taskNames;
	static short[][] taskData;
	private static short[][] taskRequirements;
	static byte[] taskStates;
	static Vector activeTasks = new Vector();

	static void loadTasks(DataInputStream stream) {
		try {
			short count;
			taskNames = new String[count = stream.readShort()][2];
			// Columns 0, 5, 8 and 9 come from bytes and 1, 2, 3, 6 and 7 from shorts; column 4 is
			// always 100. As used below, column 0 is the kind, 3 a packed item code, 5 the target
			// amount and 6 the gold reward.
			taskData = new short[count][10];
			taskRequirements = new short[count][];
			taskStates = new byte[count];
			for (int i = 0; i < count; i++) {
				byte[] nameBytes = new byte[stream.readShort()];
				stream.readFully(nameBytes);
				taskNames[i][0] = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[stream.readShort()];
				stream.readFully(descBytes);
				taskNames[i][1] = new String(descBytes, "UTF-8");
				taskData[i][0] = (short) stream.readByte();
				taskData[i][1] = stream.readShort();
				taskData[i][2] = stream.readShort();
				taskData[i][3] = stream.readShort();
				taskData[i][4] = 100;
				taskData[i][5] = (short) stream.readByte();
				taskData[i][6] = stream.readShort();
				taskData[i][7] = stream.readShort();
				taskData[i][8] = (short) stream.readByte();
				byte[] requiredBytes = new byte[stream.readShort()];
				stream.readFully(requiredBytes);
				String required = new String(requiredBytes, "UTF-8");
				taskData[i][9] = (short) stream.readByte();
				// "Null" means no rewards and stores null; otherwise completeTask reads the values
				// as (packed item, count) pairs.
				if (required.equals("Null")) {
					taskRequirements[i] = null;
				} else {
					String[] parts = ScriptExpr.splitTokens(required, ",");
					taskRequirements[i] = new short[parts.length];
					for (int j = 0; j < parts.length; j++)
						taskRequirements[i][j] = Short.parseShort(parts[j]);
				}
			}
		} catch (IOException e) {
			System.out.println("load task error!");
		}
	}

    /**
     * Records index in BattleState.pendingPayment and appends an active entry with zero progress;
     * index selects rows of the task tables.
     */
    static void startTask(int taskId, int index) {
		BattleState.pendingPayment = index;
		activeTasks.addElement(new short[] { (short) taskId, (short) index, 0 });
		taskStates[index] = 1;
		// Kind 0 tasks have no progress to track, so they are ready at once.
		switch (taskData[index][0]) {
		case 0:
			taskStates[index] = 2;
			break;
		}
	}

	/**
	 * Searches active entries from the newest for one whose index field equals taskId, then grants
	 * reward pairs in order until one fails. Only if all succeed does it remove the collected
	 * items for kinds 2 and 3, pay any gold above 0 and drop the entry. With no matching entry, ok
	 * stays true, so the state still becomes 3.
	 */
	static void completeTask(int taskId) {
		boolean ok = true;
		int size;
		int pos = (size = activeTasks.size()) - 1;
        while (pos >= 0) {
			short[] entry;

			if ((entry = (short[]) activeTasks.elementAt(pos))[1] == taskId) {
				if (taskRequirements[taskId] != null) {
					for (int k = 0; ok && k < taskRequirements[taskId].length; k += 2) {
                        ok = DatabaseReaders.tryGrantItem(
                                DatabaseReaders.kindOf(taskRequirements[taskId][k]),
                                DatabaseReaders.indexOf(taskRequirements[taskId][k]),
                                taskRequirements[taskId][k + 1], true);
					}
				}
				if (ok) {
					switch (taskData[taskId][0]) {
					case 2:
                    case 3:
                        DatabaseReaders.removeItems(DatabaseReaders.kindOf(taskData[taskId][3]),
                                DatabaseReaders.indexOf(taskData[taskId][3]), taskData[taskId][5]);
						break;
					}
					short gold;
					if ((gold = taskData[taskId][6]) > 0) {
						DatabaseReaders.addMoney(gold);
					}
                    activeTasks.removeElementAt(pos);
				}
				break;
			}
			pos--;
		}
		if (ok)
			taskStates[taskId] = 3;
	}

	/**
	 * Returns the positions in activeTasks whose id field matches, in ascending order, gathered
	 * through the shared tempIndexList, which is cleared first.
	 */
	static short[] findTaskIndices(int taskId) {
		DatabaseReaders.tempIndexList.removeAllElements();
		for (int j = 0; j < activeTasks.size(); j++) {
			short[] entry;

			if ((entry = (short[]) activeTasks.elementAt(j))[0] == taskId) {
                DatabaseReaders.tempIndexList.addElement("" + j);
			}
		}
		short[] result = new short[(int) DatabaseReaders.tempIndexList.size()];
		for (int j = 0; j < (int) DatabaseReaders.tempIndexList.size(); j++) {
            result[j] = Short.parseShort((String) DatabaseReaders.tempIndexList.elementAt(j));
		}
		return result;
	}

	/**
	 * For each active kind 2 or 3 task whose item code equals packItem(kind, id), adds amount and
	 * clamps progress to 0 through the target. With target 10, progress 8 and amount 5, progress
	 * becomes 10 and the task turns ready.
	 */
	static void updateTaskProgress(int kind, int id, int amount) {
		int size = activeTasks.size();
		for (int pos = 0; pos < size; pos++) {
			short[] entry = (short[]) activeTasks.elementAt(pos);
			short[] row;
			switch ((row = taskData[entry[1]])[0]) {
			case 2:
            case 3:
                short encoded = DatabaseReaders.packItem(kind, id);
                if (row[3] == encoded) {
					entry[2] = (short) Math.min(row[5], entry[2] + amount);
					entry[2] = (short) Math.max(0, entry[2]);
					if (entry[2] == row[5])
						taskStates[entry[1]] = 2;
				}
				break;
			}
		}
	}
}
