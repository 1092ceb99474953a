/*
 * Loads scene and global script data from binary resources into static arrays, then drives the
 * resulting ScriptPlayer objects each tick. loadScenePackage and loadGlobalData both parse through
 * readSceneData, which fills a set of staging fields; each loader copies what it needs into its
 * own long-lived fields and then clears the staging fields, so the two loads must not interleave.
 * Objects are sorted by the kind in their first header argument into one start object, active
 * objects and passive objects, which tick, updateObjects and isStartDone then reach through byte
 * index arrays. ScriptPlayer.timer is a shared countdown that pauses both tick and updateObjects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * 场景加载与管理。
 */
/*
 * 实体与场景对象管理，处理对象实例化与脚本初始化。
 */
public final class SceneLoader {
    /**
     * Position of the last object read with kind 0; loadScenePackage resets it to -1 first, and -1
     * makes isStartDone report true at once.
     */
    static int startIndex = -1;
    /**
     * Positions in objects of kind 1 and 3 objects; stored as bytes, so a position above 127 makes
     * Byte.parseByte throw while loading.
     */
    static byte[] activeIndices;
    /**
     * Written directly by readSceneData rather than through staging, and left unchanged when the
     * data just read has no kind 2 objects.
     */
    static byte[] passiveIndices;
    static byte[] globalIndices;
    static String[] sceneStrings;
    static String[] globalStrings;
    static short[][] scenePackage;
    static int[] sceneInts;
    static int[] globalInts;
    static short[][] sceneScripts;
    static short[][] globalScripts;
    static boolean needsReload = true;
    /**
     * Position within activeIndices of the triggered object that is updated alone, or -1 when
     * every active object is updated.
     */
    static int activeObjectIndex = -1;
    /**
     * Same meaning as activeObjectIndex, but for globalIndices and globalObjects.
     */
    static int globalActiveIndex = -1;
    static ScriptPlayer[] objects;
    static ScriptPlayer[] globalObjects;
    static byte[] updateIndices;
    static String[] textBuffer = new String[100];
    static int textCount = 0;
    static String[] pendingText = null;
    static short[] sceneCellIds;
    /**
     * Staging fields from here down are filled by readSceneData and nulled by clearLoadedData at
     * the end of each load.
     */
    static short[] sceneTriggers;
    static short[][] sceneLinks;
    static ScriptPlayer[] loadedObjects;
    static byte[] sceneActiveIdx;
    static String[] sceneNames;
    static int[] sceneNumbers;
    static short[][] sceneEntries;

    /**
     * globalObjects, passiveIndices and startIndex are kept, so activeIndices and objects must be
     * loaded again before tick runs.
     */
    public static void clearSceneData() {
        clearLoadedData();
        activeIndices = null;
        objects = null;
    }

    public static void clearFlags() {
        for (int i = 0; i < ScriptExpr.eventFlags.length; i++) {
            ScriptExpr.eventFlags[i] = 0;
        }
    }

    /**
     * While the countdown is positive a call only decrements it. Otherwise a triggered global
     * object keeps scene objects from updating, and a triggered scene object keeps global objects
     * from updating, for as long as it stays triggered, because each resolve step is gated on the
     * other group's index being -1.
     */
    public static void tick() {
        if (ScriptPlayer.timer > 0) {
            ScriptPlayer.timer--;
            return;
        }
        if (globalActiveIndex == -1) {
            resolveActiveObject();
        }
        if (activeObjectIndex == -1) {
            resolveGlobalObject();
        }
    }

    /**
     * The first triggered object in activeIndices order wins and is the only one updated; if none
     * is triggered, every active object gets update() once. Example: with activeIndices {4, 7} and
     * only object 7 triggered, activeObjectIndex becomes 1 and only objects[7] runs.
     */
    private static void resolveActiveObject() {
        activeObjectIndex = -1;
        for (int i = 0; i < activeIndices.length; i++) {
            if (objects[activeIndices[i]].triggered) {
                activeObjectIndex = i;
                break;
            }
        }
        if (activeObjectIndex == -1) {
            for (int i = 0; i < activeIndices.length; i++) {
                objects[activeIndices[i]].update();
            }
            return;
        }
        objects[activeIndices[activeObjectIndex]].update();
    }

    /**
     * Returns early with globalActiveIndex untouched when no global objects were loaded, which
     * leaves it at -1 unless set earlier.
     */
    private static void resolveGlobalObject() {
        if (globalObjects == null) {
            return;
        }
        globalActiveIndex = -1;
        for (int i = 0; i < globalIndices.length; i++) {
            if (globalObjects[globalIndices[i]].triggered) {
                globalActiveIndex = i;
                break;
            }
        }
        if (globalActiveIndex == -1) {
            for (int i = 0; i < globalIndices.length; i++) {
                globalObjects[globalIndices[i]].update();
            }
            return;
        }
        globalObjects[globalIndices[globalActiveIndex]].update();
    }

    /**
     * Skipped while GameCanvas.dialogMode is not zero, and it shares the waitTicks countdown with
     * tick(). updateIndices points into passiveIndices, which points into objects.
     */
    public static void updateObjects() {
        // Nothing runs until data with kind 2 objects and an update list have both been loaded.
        if (passiveIndices == null || updateIndices == null) {
            return;
        }
        if (GameCanvas.dialogMode != 0) {
            return;
        }
        if (ScriptPlayer.timer > 0) {
            ScriptPlayer.timer--;
            return;
        }
        for (int i = 0; i < updateIndices.length; i++) {
            objects[passiveIndices[updateIndices[i]]].updateBattle();
        }
    }

    /**
     * With a start object present, calls step() on it each time and returns that result.
     */
    public static boolean isStartDone() {
        if (startIndex == -1) {
            return true;
        }
        return objects[startIndex].step();
    }

    /**
     * Each package entry is an opcode followed by short arguments, which become decimal strings.
     * Opcode 33 takes each argument as a map cell id, records it in sceneCellIds and replaces the
     * string with column 1 of that cell's mapCells row; opcode 76 hands the strings to the sprite
     * loaders; other opcodes are ignored. Needs scenePackage from loadScenePackage.
     */
    public static void applyPackageCommands() {
        for (int i = 0; i < scenePackage.length; i++) {
            // Example: entry {76, 3, 5} gives cmdLen 2 and params {"3", "5"}.
            int cmdLen = scenePackage[i].length - 1;
            String[] params = new String[cmdLen];
            for (int j = 0; j < cmdLen; j++) {
                params[j] = "" + scenePackage[i][j + 1];
            }
            switch (scenePackage[i][0]) {
                case 33:
                    sceneCellIds = new short[params.length];
                    for (int j2 = 0; j2 < params.length; j2++) {
                        int cellId = Integer.parseInt(params[j2]);
                        sceneCellIds[j2] = (short) cellId;
                        params[j2] = "" + ResourceLoader.mapCells[cellId][1];
                    }
                    removeDuplicates(params);
                    break;
                case 76:
                    SpriteRenderer.loadPackSubset(8, params);
                    ResourceLoader.loadSprites(params);
                    break;
            }
        }
    }

    /**
     * The section is looked up by the stage number as a string; if it is absent the method returns
     * with activeIndices null and startIndex -1 while objects keeps the previous scene's array.
     */
    public static void loadScenePackage(int stageIndex) throws IOException {
        needsReload = true;
        activeIndices = null;
        startIndex = -1;
        DataInputStream in = SpriteRenderer.openResource("/scene/sPackage.dat");
        if (ResourceLoader.seekSection(in, "" + stageIndex) == -1) {
            in.close();
            return;
        }
        // Counts are signed bytes, so a package holds at most 127 entries of at most 127 shorts
        // each.
        byte pkgLen = in.readByte();
        scenePackage = new short[pkgLen][];
        for (int i = 0; i < pkgLen; i++) {
            byte argsLen = in.readByte();
            scenePackage[i] = new short[argsLen];
            for (int j = 0; j < argsLen; j++) {
                scenePackage[i][j] = in.readShort();
            }
        }
        readSceneData(in, true, true, true);
        activeIndices = sceneActiveIdx;
        sceneStrings = sceneNames;
        sceneInts = sceneNumbers;
        sceneScripts = sceneEntries;
        // Triggers and links are handed over here because clearLoadedData below nulls the staging
        // fields.
        DatabaseReaders.mapView.loadConfig(sceneTriggers);
        DatabaseReaders.loadNpcs(sceneLinks);
        objects = loadedObjects;
        // tableIndex 0 marks scene objects and is set before applyHeader runs.
        for (int i2 = 0; i2 < objects.length; i2++) {
            objects[i2].tableIndex = 0;
            objects[i2].applyHeader();
        }
        in.close();
        clearLoadedData();
    }

    /**
     * A missing file returns quietly. The file opens with three flag bytes, each exactly 1 when
     * its section follows; any other value means absent.
     */
    public static void loadGlobalData() throws IOException {
        DataInputStream in = SpriteRenderer.openResource("/scene/global.dat");
        if (in == null) {
            return;
        }
        boolean hasTriggers = in.readByte() == 1;
        boolean hasLinks = in.readByte() == 1;
        boolean hasObjects = in.readByte() == 1;
        readSceneData(in, hasTriggers, hasLinks, hasObjects);
        globalStrings = sceneNames;
        globalInts = sceneNumbers;
        globalScripts = sceneEntries;
        if (hasTriggers) {
            DatabaseReaders.initLevel(sceneTriggers);
        }
        if (hasLinks) {
            // Each link is a pair of operands resolved against the global string and number tables
            // just read; only the first two shorts of a link are used.
            int linkCount = sceneLinks.length;
            String[] keys = new String[linkCount];
            short[] values = new short[linkCount];
            for (int i = 0; i < linkCount; i++) {
                keys[i] = ScriptExpr.getOperandString(sceneLinks[i][0], globalStrings);
                values[i] = (short) ScriptExpr.getOperandValue(sceneLinks[i][1], globalStrings, globalInts);
            }
            DatabaseReaders.initHeroes(keys, values);
        }
        // Without objects in the file, globalObjects and globalIndices keep their earlier values,
        // possibly null.
        if (hasObjects) {
            globalObjects = loadedObjects;
            for (int i2 = 0; i2 < globalObjects.length; i2++) {
                globalObjects[i2].tableIndex = 1;
                globalObjects[i2].applyHeader();
            }
            // Holds the kind 1 and 3 objects from the same staging list scene loads use; it
            // becomes null when there are none.
            globalIndices = sceneActiveIdx;
        }
        in.close();
        clearLoadedData();
    }

    private static void clearLoadedData() {
        sceneTriggers = null;
        sceneLinks = null;
        loadedObjects = null;
        sceneActiveIdx = null;
        sceneNames = null;
        sceneNumbers = null;
        sceneEntries = null;
    }

    /**
     * Stream layout: optional triggers (count, then shorts), optional links (count, then each one
     * length-prefixed), optional objects, then always a string table, an int table and a script
     * table. Every count is a signed short.
     */
    private static void readSceneData(DataInputStream in, boolean hasTriggers, boolean hasLinks, boolean hasObjects) throws IOException {
        if (hasTriggers) {
            short triggerCount = in.readShort();
            sceneTriggers = new short[triggerCount];
            for (int i = 0; i < triggerCount; i++) {
                sceneTriggers[i] = in.readShort();
            }
        }
        if (hasLinks) {
            sceneLinks = new short[in.readShort()][];
            for (int i2 = 0; i2 < sceneLinks.length; i2++) {
                short linkLen = in.readShort();
                sceneLinks[i2] = new short[linkLen];
                for (int j = 0; j < sceneLinks[i2].length; j++) {
                    sceneLinks[i2][j] = in.readShort();
                }
            }
        }
        if (hasObjects) {
            short objectCount = in.readShort();
            Vector activeTmp = new Vector();
            Vector passiveTmp = new Vector();
            loadedObjects = new ScriptPlayer[objectCount];
            for (int i3 = 0; i3 < objectCount; i3++) {
                loadedObjects[i3] = new ScriptPlayer();
                short argsLen = in.readShort();
                loadedObjects[i3].header = new short[argsLen];
                for (int j2 = 0; j2 < argsLen; j2++) {
                    loadedObjects[i3].header[j2] = in.readShort();
                }
                short scriptCount = in.readShort();
                short[][] scripts = new short[scriptCount][];
                for (int j3 = 0; j3 < scriptCount; j3++) {
                    short scriptLen = in.readShort();
                    scripts[j3] = new short[scriptLen];
                    for (int k = 0; k < scripts[j3].length; k++) {
                        scripts[j3][k] = in.readShort();
                    }
                }
                loadedObjects[i3].load(scripts);
                // The first header short is an operand resolved through intArg. Kind 0 is the
                // start object, a later one overwriting an earlier; 1 and 3 are active, 2 is
                // passive, and any other kind is loaded but put in no index list.
                switch (loadedObjects[i3].intArg(loadedObjects[i3].header[0])) {
                    case 0:
                        startIndex = i3;
                        break;
                    case 1:
                    case 3:
                        activeTmp.addElement("" + i3);
                        break;
                    case 2:
                        passiveTmp.addElement("" + i3);
                        break;
                }
            }
            if (!activeTmp.isEmpty()) {
                sceneActiveIdx = new byte[activeTmp.size()];
                for (int i4 = 0; i4 < sceneActiveIdx.length; i4++) {
                    sceneActiveIdx[i4] = Byte.parseByte((String) activeTmp.elementAt(i4));
                }
            }
            if (!passiveTmp.isEmpty()) {
                passiveIndices = new byte[passiveTmp.size()];
                for (int i5 = 0; i5 < passiveIndices.length; i5++) {
                    passiveIndices[i5] = Byte.parseByte((String) passiveTmp.elementAt(i5));
                }
            }
        }
        short nameCount = in.readShort();
        sceneNames = new String[nameCount];
        for (int i6 = 0; i6 < nameCount; i6++) {
            // Each string is a short byte length followed by that many UTF-8 bytes; readFully
            // throws if the stream ends early.
            byte[] buf = new byte[in.readShort()];
            in.readFully(buf);
            sceneNames[i6] = new String(buf, "UTF-8");
        }
        short numCount = in.readShort();
        sceneNumbers = new int[numCount];
        for (int i7 = 0; i7 < numCount; i7++) {
            sceneNumbers[i7] = in.readInt();
        }
        short scriptGroup = in.readShort();
        sceneEntries = new short[scriptGroup][];
        for (int i8 = 0; i8 < scriptGroup; i8++) {
            short scriptLen2 = in.readShort();
            sceneEntries[i8] = new short[scriptLen2];
            for (int j4 = 0; j4 < sceneEntries[i8].length; j4++) {
                sceneEntries[i8][j4] = in.readShort();
            }
        }
    }

    /**
     * Reads the whole resource into memory 2048 bytes at a time and decodes it as UTF-8. Any
     * exception, including the one from a missing resource whose stream is null, is printed and
     * the method returns null.
     */
    static String readResourceText(String path) {
        InputStream in = "".getClass().getResourceAsStream(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        String result = null;
        byte[] buf = new byte[2048];
        try {
            int bytesRead;
            while ((bytesRead = in.read(buf)) > 0) {
                out.write(buf, 0, bytesRead);
            }
            result = new String(baos.toByteArray(), "UTF-8");
            in.close();
            out.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Keeps the first occurrence of each string in the original order, comparing with equals;
     * example {"a", "b", "a"} gives {"a", "b"}. The array passed in is not modified.
     */
    public static String[] removeDuplicates(String[] arr) {
        Vector<String> unique = new Vector<>();
        for (int i = 0; i < arr.length; i++) {
            if (!unique.contains(arr[i])) {
                unique.addElement(arr[i]);
            }
        }
        String[] result = new String[unique.size()];
        unique.copyInto(result);
        arr = null;
        return result;
    }
}
