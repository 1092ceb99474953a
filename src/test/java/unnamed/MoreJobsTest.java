/*
 * Runs screens on the game's own loaded data. Emulator.loadGame loads it once for the class, and
 * each test sets a screen with setState, presses keys and checks screenState and related statics.
 * Only the dialog overlay is reset between tests. One path throws NullPointerException partway;
 * that test expects it and then checks the state left behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs the other tests leave out, on the data loading leaves (actions 0-2 as in StartTest), behind the protection:
 * sound prompt (J2), skills (J16), talents (J17), pause and exit prompt (J23).
 */
@RunWith(GameLoader.class)
public class MoreJobsTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void loadAsTheGameDoes() {
        canvas = Emulator.loadGame();
    }

    @Before
    public void noOverlay() {
        GameCanvas.dialogMode = 0;
    }

    static void press(int... keys) {
        for (int key : keys) canvas.keyPressed(key);
    }

    @Test
    public void soundPromptNoMutesThenLoadsOn() throws InterruptedException {
        GameCanvas.setState((byte) -3);
        // timerBusy is cleared first, so the poll below can only pass once something sets it
        // again, within about two seconds.
        DatabaseReaders.timerBusy = false;
        // Key -1 keeps the prompt; -7 then answers it, leaving volume and track at 0 and moving to
        // screen 0.
        press(-1);
        assertEquals(-3, GameCanvas.screenState);
        press(-7);
        assertEquals(0, GameCanvas.screenState);
        assertEquals(0, MusicPlayer.volume);
        assertEquals(0, MusicPlayer.currentTrack);
        for (int wait = 0; wait < 100 && !DatabaseReaders.timerBusy; wait++) {
            Thread.sleep(20);
        }
        assertTrue(DatabaseReaders.timerBusy);
    }

    @Test
    public void skillScreenBrowsesTheHerosSkills() {
        // Hero 0's skill list is built in Unit.applyPassives behind checksum A: give it two loaded skills,
        // the first (Slash) named by its talent, the second (Hit) by none.
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[0]];
        hero.attackTargets = new UnitData[] {DatabaseReaders.skills[1], DatabaseReaders.skills[2]};
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 3;
        press(-6);
        assertEquals(33, GameCanvas.screenState);
        press(-4, -6);
        assertEquals(42, GameCanvas.screenState);
        assertTrue(BattleState.detailLines.length > 0);
        // -1 moves to skill 1, whose detail is empty.
        press(-1);
        assertEquals(1, BattleState.cursorIndex);
        assertEquals(0, BattleState.detailLines.length);
        press(-2);
        assertEquals(0, BattleState.cursorIndex);
        // Two -7 presses back out through 33 to the main menu 3.
        press(-7);
        assertEquals(33, GameCanvas.screenState);
        press(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void skillScreenDrawsAHeroWithoutSkills() {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[0]];
        hero.attackTargets = new UnitData[0];
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 3;
        press(-6);
        assertEquals(33, GameCanvas.screenState);
        // Painting onto an offscreen 240 by 320 image checks that the screen draws with an empty
        // skill list.
        canvas.paint(Image.createImage(240, 320).getGraphics());
        press(-7);
        assertEquals(3, GameCanvas.screenState);
    }

    @Test
    public void talentUpgradeIsRefusedWithoutGold() throws Exception {
        Unit hero = DatabaseReaders.heroes[DatabaseReaders.partyIndices[0]];
        RefineData slash = RefineData.findByCode(5, hero);
        // levelMaxes is set to known amounts; with 100 gold and the talent at level 1, the upgrade
        // is refused.
        slash.levelMaxes = new short[] {100, 500, 900};
        DatabaseReaders.gold = 100;
        GameCanvas.setState((byte) 40);
        press(-6);
        assertEquals(45, GameCanvas.screenState);
        assertEquals(5, BattleState.cursorIndex);
        assertNotNull(BattleState.detailLines);
        press(-6);
        assertEquals(43, GameCanvas.screenState);
        // The throw comes after the refusal, so the text, screen, level and gold checked next are
        // those the refusal left.
        try {
            press(-6);
            fail("hero stats rebuilt without the payload");
        } catch (NullPointerException guard) {
            // Unit.refreshStats runs applyPassives, a checksum site, after the refusal.
        }
        // lastDialogText is private; reflection reads the text the refusal showed.
        Field shown = GameCanvas.class.getDeclaredField("lastDialogText");
        shown.setAccessible(true);
        assertEquals("金钱不足", shown.get(null));
        assertEquals(45, GameCanvas.screenState);
        assertEquals(1, hero.talentLevels[slash.equipIds[hero.unitIndex]]);
        assertEquals(100, DatabaseReaders.gold);
    }

    @Test
    public void pauseHoldsTheScreenUntilOkAndExitPromptGoesBack() {
        GameCanvas.setState((byte) 29);
        // showNotify on screen 29 pauses to screen 9; only -5 leaves it, returning to 29, while -7
        // and -2 do nothing.
        canvas.showNotify();
        assertEquals(9, GameCanvas.screenState);
        press(-7, -2);
        assertEquals(9, GameCanvas.screenState);
        press(-5);
        assertEquals(29, GameCanvas.screenState);

        // Exit prompt 17 ignores -3 and goes back to the title, 2, on -7.
        GameCanvas.setState((byte) 17);
        press(-3);
        assertEquals(17, GameCanvas.screenState);
        press(-7);
        assertEquals(2, GameCanvas.screenState);
    }
}
