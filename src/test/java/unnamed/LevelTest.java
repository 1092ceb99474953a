package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A new game (J3 entry, J4 level): after loading, the title's new-game flags and action 6 enter the
 * first level from the shipped scene and map, as far as the level-entry checksum (DatabaseReaders.loadBombs); its
 * monsters (J8) and its area map (J6) on the shipped data.
 */
@RunWith(GameLoader.class)
public class LevelTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void newGameEntersTheShippedLevelUpToTheChecksum() throws Exception {
        canvas = Emulator.loadGame();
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

    @Test
    public void areaMapOpensOnStarMovesWithinTheGridAndGoesBack() throws InterruptedException {
        // J6 on the level's own layout (scene config operand 4) and thumbnails: the selector starts on its stage's cell.
        // The hero stands on its anchor; the first map frame (behind checksum B) would mark it at rest.
        DatabaseReaders.npcs[DatabaseReaders.heroIndex].atAnchor = true;
        GameCanvas.setState((byte) 7);
        canvas.keyPressed(42);
        assertEquals(47, GameCanvas.screenState);
        assertEquals(7, Camera.panelRow);
        assertEquals(3, Camera.panelCol);
        for (int i = 0; i < 8; i++) {
            canvas.keyPressed(-1);
            Camera.drawMenuPanel();
            canvas.keyReleased(-1);
        }
        assertEquals(0, Camera.panelRow);
        canvas.keyPressed(-7);
        for (int wait = 0; wait < 100 && GameCanvas.screenState != 7; wait++) {
            Thread.sleep(20);
        }
        assertEquals(7, GameCanvas.screenState);
    }

    @Test
    public void oldManMovesToWhereHeStandsAndTakesEffectMinus4() {
        Character oldMan = DatabaseReaders.npcs[1];
        oldMan.moveTowards(new short[] {(short) oldMan.posX, (short) oldMan.posY}); // script op 82 to where he stands
        assertEquals(1, oldMan.path.length);
        oldMan.setEffect(-4); // as script op 77 with -4: run the waiting callback now
        oldMan.drawEffect(oldMan.posX, oldMan.posY - 40, oldMan.posY + 3000); // as his draw does each frame
    }

    @Test
    public void scenePackageNamingASpriteTwiceLoadsEverySpriteItNames() {
        // An opcode 76 record whose objects share sprite 1, before sprite 29.
        SpriteRenderer.clearPack(8);
        SceneLoader.scenePackage = new short[][] {{76, 1, 1, 29}};
        SceneLoader.applyPackageCommands();
        assertNotNull(SpriteRenderer.getImage(8, 29));
    }
}
