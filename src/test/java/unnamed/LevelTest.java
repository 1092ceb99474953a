package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new game (J3 entry, J4 level): after loading, the title's new-game flags and action 6 enter the
 * first level from the shipped scene and map, as far as the level-entry checksum (DatabaseReaders.loadBombs).
 */
@RunWith(GameLoader.class)
public class LevelTest {
    @BeforeClass
    public static void newGameEntersTheShippedLevelUpToTheChecksum() throws Exception {
        GameCanvas canvas = Emulator.loadGame();
        try {
            SceneLoader.loadGlobalData(); // as the title's new game: its heroes stop at a checksum, which it logs
        } catch (NullPointerException checksum) {
        }
        ScriptExpr.eventFlags[1] = 1;
        DatabaseReaders.scriptPending = true;
        try {
            new ScheduledAction(canvas.game, (byte) 6).run();
            fail("level entry passed its checksum without the payload");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void levelHoldsTheShippedSceneAndMap() {
        assertEquals(14, DatabaseReaders.levelId);
        assertEquals("Town", DatabaseReaders.mapView.name);
        assertEquals(2, DatabaseReaders.npcs.length);
        assertEquals("Old man", DatabaseReaders.npcs[1].name);
        assertEquals(2, SceneLoader.objects.length);
        assertTrue(Camera.mapSize[0] > 0);
        assertEquals(240 * 320, Camera.screenWidth * Camera.screenHeight); // the map view fills the screen
    }

    @Test
    public void levelMonstersMeetTheScenesEnemyGroup() {
        // As loadBombs reads the table (behind its checksum), and as a touched monster starts its battle (J8).
        short[][] bombs = ResourceLoader.loadShortTable("/data/bomb.pak", (Camera.stage < 10 ? "0" : "") + Camera.stage);
        assertEquals(1, bombs.length);
        DatabaseReaders.loadEnemyList(true, bombs[0][0]);
        assertEquals("Slime", DatabaseReaders.enemyNames[0]);
    }
}
