/*
 * Keeps two lists of int-array entries for animated effects. Scripted sequences go into pending
 * through addPending; each processPending call runs the pieceTable rows whose start tick matches
 * the entry's counter, and these rows queue effects, remove them by key, flash, shake or end the
 * sequence. Queued effects are advanced and drawn by processQueue, one step per call, until their
 * loop count runs out. Both processors remove from a vector while indexing it and step the index
 * back so no element is skipped.
 */
package unnamed;

import java.util.Vector;

final public class ActionQueue {

    /**
     * Each entry is {x, y, frame, image id, mirror state, depth, calls left on frame, loops left
     * or -1, removal key, start delay, minimum frame count}.
     */
    public static Vector queue = new Vector();
    /**
     * Entries are {x, y, tick counter, pieceTable index, mirror state, base depth}.
     */
    private static Vector pending = new Vector();

    /**
     * Image id actually drawn for the entry being handled, after remapping; drawSprite also writes
     * it.
     */
    private static int currentId = -1;

    /**
     * Called when an entry passes its last frame: ends it once the loop count drops to 0,
     * otherwise rewinds it to frame 0. Returns the index the caller's loop should continue from,
     * one lower after a removal. A count of -1 loops forever, and a count of 0 decrements to -1
     * and so also never ends.
     */
    private static int tickEntry(int[] entry, int index) {
        if (entry[7] != -1 && --entry[7] == 0) {
            queue.removeElementAt(index--);
        } else {
            entry[2] = 0;
        }
        return index;
    }

    public static void processQueue() {
        for (int i = 0; i < queue.size(); i++) {
            int[] entry;
            // A positive [9] holds the entry back by that many calls before anything is drawn or
            // counted.
            if ((entry = (int[]) queue.elementAt(i))[9] > 0) {
                entry[9]--;
            } else {
                // These remaps change which motion data and which image are loaded; for example 65
                // reads the motions of 64 and, through the list below, draws image 11.
                short imgId = (short) entry[3];
                if (imgId == 39) imgId = 93;
                if (imgId == 48) imgId = 17;
                if (imgId == 65) imgId = 64;
                byte[][] frames = ResourceLoader.effectMotions[imgId][0];
                // several ids are drawn with the images of another id
                currentId = imgId;
                if (currentId == 3) currentId = 2;
                if (currentId == 5) currentId = 4;
                byte[] mapped1 = {64, 66, 91, 92, 99};
                for (int idx = 0; idx < mapped1.length; idx++) {
                    if (currentId == mapped1[idx]) currentId = 11;
                }
                if (currentId == 90) currentId = 13;
                if (currentId == 38) currentId = 15;
                byte[] mapped2 = {22, 23, 24, 25, 26, 61, 69, 70, 71, 72, 75, 76, 77, 83, 85, 86, 87, 88, 89, 97, 98};
                for (int idx = 0; idx < mapped2.length; idx++) {
                    if (currentId == mapped2[idx]) currentId = 21;
                }
                if (currentId == 28) currentId = 27;
                if (currentId == 30) currentId = 29;
                if (currentId == 32 || currentId == 82) currentId = 31;
                if (currentId == 95 || currentId == 96) currentId = 33;
                if (currentId == 47 || currentId == 62) currentId = 46;
                if (currentId == 68) currentId = 49;
                if (currentId == 79) currentId = 50;
                if (currentId == 63) currentId = 58;
                if (currentId == 94) currentId = 93;
                // Past the last motion frame nothing is drawn and the counter keeps running up to
                // [10]; with 4 frames and [10] = 10, six silent calls follow before tickEntry.
                if (entry[2] >= frames.length) {
                    if (++entry[2] >= entry[10]) i = tickEntry(entry, i);
                } else {
                    // Loading is tried only on frame 0; if the image is still absent the entry is
                    // dropped, and i steps back so the next entry is not skipped.
                    if (entry[2] == 0 && SpriteRenderer.getImage(3, imgId) == null) {
                        System.out.println("id==============" + imgId);
                        SpriteRenderer.loadPackSubset(3, new String[]{"" + imgId});
                    }
                    if (SpriteRenderer.getImage(3, imgId) == null) {
                        queue.removeElementAt(i--);
                    } else {
                        int depth = entry[5];
                        int frameA = SpriteRenderer.getMotionValue(frames[entry[2]], 0);
                        int flipValue = SpriteRenderer.getMotionValue(frames[entry[2]], 1);
                        // State 1 mirrors the effect by toggling the motion's flip bit and taking
                        // the x offset from column 4 instead of column 3.
                        byte flip = (byte) (entry[4] == 1 ? flipValue ^ 1 : flipValue);
                        int offX = -SpriteRenderer.getMotionValue(frames[entry[2]], 3);
                        int offXFlip = -SpriteRenderer.getMotionValue(frames[entry[2]], 4);
                        int offY = -SpriteRenderer.getMotionValue(frames[entry[2]], 5);
                        // Id 46 itself draws nothing and instead triggers a camera effect and a
                        // screen flash; ids remapped to 46 only for drawing take the normal path.
                        if (imgId == 46) {
                            Camera.effectFlag = true;
                            DatabaseReaders.setFlashColor(20, 9);
                        } else {
                            // The drawing call follows which tables exist for this id: with no
                            // frame table the whole image is drawn, with a frame table alone the
                            // rectangle of frame frameA, and with boxes as well the frame set.
                            if (ResourceLoader.effectFrames[imgId] == null) {
                                SpriteRenderer.addImage(3, currentId, entry[0] + (entry[4] == 0 ? offX : offXFlip),
                                        entry[1] + offY, (byte) 2, flip, depth);
                            } else if (ResourceLoader.effectBoxes[imgId] == null) {
                                SpriteRenderer.addImageRect(3, currentId, entry[0] + (entry[4] == 0 ? offX : offXFlip),
                                        entry[1] + offY, ResourceLoader.effectFrames[imgId][frameA], (byte) 2, flip, depth);
                            } else if (imgId == 52) {
                                SpriteRenderer.addFrameSetFlagged(3, currentId, ResourceLoader.effectBoxes[imgId],
                                        ResourceLoader.effectFrames[imgId], entry[0] + (entry[4] == 0 ? offX : offXFlip),
                                        entry[1] + offY, frameA, flip != 0, (byte) 2, depth);
                            } else {
                                SpriteRenderer.addFrameSetFlagged(3, currentId, ResourceLoader.effectBoxes[imgId],
                                        ResourceLoader.effectFrames[imgId], entry[0] + (entry[4] == 0 ? offX : offXFlip),
                                        entry[1] + offY, frameA, flip != 0, (byte) 2, depth);
                            }
                        }
                        // [6] counts calls left on the current frame, reloaded from motion column
                        // 2. A duration of 3 keeps a frame for three calls: 0 becomes 3 then 2,
                        // next 1, next 0 and the frame advances; a duration of 1 or less advances
                        // every call.
                        if (entry[6] <= 0) entry[6] = SpriteRenderer.getMotionValue(frames[entry[2]], 2);
                        // When [10] exceeds the frame count, finishing the frames leads into the
                        // silent branch above instead of ending the pass.
                        if (--entry[6] <= 0 && ++entry[2] >= Math.max(entry[10], frames.length)) {
                            i = tickEntry(entry, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws one frame of image 60 using the motion row at frameNo modulo offsetTable's length, so
     * frame numbers wrap. Flip values 0 and 1 take the y offset from column 5, values 2 and 3 from
     * column 6. The same null tests as processQueue choose whole image, rectangle or frame set,
     * and the image is loaded when needed only on slot 0.
     */
    static void drawSprite(int layer, int unused, int frameNo, int flip, int posX, int posY, int depth,
                           byte[][] frames, byte[][] altFrames, byte[][] offsetTable) {
        int slot = frameNo % offsetTable.length;
        int frameA = SpriteRenderer.getMotionValue(offsetTable[slot], 0);
        byte frameFlip = (byte) (0 ^ SpriteRenderer.getMotionValue(offsetTable[slot], 1));
        int offX = -SpriteRenderer.getMotionValue(offsetTable[slot], 3);
        SpriteRenderer.getMotionValue(offsetTable[slot], 4);
        int offY = -SpriteRenderer.getMotionValue(offsetTable[slot], 5);
        int offY2 = -SpriteRenderer.getMotionValue(offsetTable[slot], 6);
        if (slot == 0 && SpriteRenderer.getImage(3, 60) == null) {
            SpriteRenderer.loadPackSubset(3, new String[]{"" + 60});
        }
        if (frames == null) {
            SpriteRenderer.addImage(3, 60, posX + offX, posY + ((frameFlip / 2) == 0 ? offY : offY2), (byte) 2, frameFlip, depth);
            return;
        }
        if (altFrames == null) {
            SpriteRenderer.addImageRect(3, 60, posX + offX, posY + ((frameFlip / 2) == 0 ? offY : offY2), frames[frameA], (byte) 2, frameFlip, depth);
            return;
        }
        currentId = 60;
        byte[] mapped2 = {22, 23, 24, 25, 26, 61, 69, 70, 71, 72, 75, 76, 77, 83, 85, 86, 87, 88, 89, 97, 98};
        for (int idx = 0; idx < mapped2.length; idx++) {
            if (currentId == mapped2[idx]) currentId = 21;
        }
        if (slot == 0 && SpriteRenderer.getImage(3, currentId) == null) {
            System.out.println("imgid==============" + currentId);
            SpriteRenderer.loadPackSubset(3, new String[]{"" + currentId});
        }
        SpriteRenderer.addFrameSetFlagged(3, currentId, altFrames, frames, posX + offX, posY + offY, frameA, frameFlip != 0, (byte) 2, depth);
    }

    /**
     * Queues an effect that starts at once, plays once and is then removed, with removal key -1.
     */
    public static void addSprite(int x, int y, int imgId, int state, int depth) {
        addSpriteEntry(x, y, imgId, state, depth, 1, -1, 0, 0);
    }

    /**
     * Ids 59 and 47 are dropped without being queued. A new entry starts at frame 0 with no calls
     * left on it, so its first processQueue call reads the first frame's duration.
     */
    public static void addSpriteEntry(int x, int y, int imgId, int state, int depth,
                                       int loopCount, int delay, int extra, int flag) {
        System.out.println("type--------------------------------" + imgId);
        if (imgId != 59 && imgId != 47) {
            queue.addElement(new int[]{x, y, 0, imgId, state, depth, 0, loopCount, delay, extra, flag});
        }
    }

    /**
     * Walks backwards so a removal never shifts an element not yet visited. Passing -1 also
     * removes every entry queued through addSprite, since it stores -1 as the key.
     */
    public static void removeByKey(int key) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            int[] entry;
            if ((entry = (int[]) queue.elementAt(i))[8] == key) queue.removeElementAt(i);
        }
    }

    /**
     * Only records the sequence; nothing is spawned until processPending runs.
     */
    public static void addPending(int x, int y, int imgId, int state, int depth) {
        pending.addElement(new int[]{x, y, 0, imgId, state, depth});
    }

    /**
     * Each row is {command, start tick, arguments}. The counter rises by one per call, so a row
     * fires at most once, on the call whose counter equals its start tick.
     */
    public static void processPending() {
        for (int i = 0; i < pending.size(); i++) {
            int[] entry = (int[]) pending.elementAt(i);
            short[][] actionRows = ResourceLoader.pieceTable[entry[3]];
            // Mirroring negates the row's x offset and inverts its flip bit: at x = 100 a row
            // offset of 20 lands at 120, or at 80 when mirrored.
            boolean mirrored = (entry[4] == 1 ? (byte) 1 : (byte) 0) != 0;
            int baseDepth = entry[5];
            for (int j = 0; j < actionRows.length; j++) {
                short cmd = actionRows[j][0];
                short startTick = actionRows[j][1];
                if (entry[2] == startTick) {
                    switch (cmd) {
                        case 0:
                            short imgId = actionRows[j][2];
                            addSprite(entry[0] + actionRows[j][3] * (mirrored ? -1 : 1), entry[1] + actionRows[j][4],
                                    imgId,
                                    (((actionRows[j][5] == 1 ? (byte) 1 : (byte) 0) ^ (mirrored ? (byte) 1 : (byte) 0)) != 0 ? 1 : 0),
                                    baseDepth + actionRows[j][6]);
                            break;
                        case 1:
                            short animId = actionRows[j][2];
                            addSpriteEntry(entry[0] + actionRows[j][3] * (mirrored ? -1 : 1), entry[1] + actionRows[j][4],
                                    animId,
                                    (((actionRows[j][5] == 1 ? (byte) 1 : (byte) 0) ^ (mirrored ? (byte) 1 : (byte) 0)) != 0 ? 1 : 0),
                                    baseDepth + actionRows[j][6], actionRows[j][7], actionRows[j][8],
                                    actionRows[j][9], actionRows[j][10]);
                            break;
                        case 3:
                            removeByKey(actionRows[j][2]);
                            break;
                        case 5:
                            // Column 3 is passed first and column 2 second.
                            DatabaseReaders.setFlashColor(actionRows[j][3], actionRows[j][2]);
                            break;
                        case 6:
                            DatabaseReaders.shakeTimer = actionRows[j][2];
                            DatabaseReaders.shakeAmount = actionRows[j][3];
                            break;
                        case 7:
                            // Ends the sequence; later rows with the same start tick still run,
                            // because the inner loop keeps going over this entry's rows.
                            pending.removeElementAt(i--);
                            DatabaseReaders.npcs[0].timer = 0;
                        default:
                            break;
                    }
                }
            }
            // Incremented after the scan, so rows at tick 0 fire on the first call after
            // addPending.
            entry[2]++;
        }
    }
}
