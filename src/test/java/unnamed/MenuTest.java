/*
 * Drives the menus with key presses from a screen set with setState, checking screenState, the
 * music volume and the dialog overlay. Only dialogMode is reset between tests and other statics
 * carry over, so each test sets its own starting screen and undoes any flag it sets.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Menu screens driven by keys through GameCanvas.keyPressed: main menu (J11), system menu (J20), volume (J21),
 * load slots (J19), and the banner overlay (J5).
 */
@RunWith(GameLoader.class)
public class MenuTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void device() {
        Emulator.start();
        canvas = new GameCanvas();
    }

    @Before
    public void noOverlay() {
        GameCanvas.dialogMode = 0;
    }

    static void press(int times, int key) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(key);
        }
    }

    @Test
    public void volumeStepsAndClampsPerScreen() {
        // On screen 4, ten -4 presses stop at 96 and ten -3 presses stop at 0, so the volume
        // clamps at both ends.
        GameCanvas.setState((byte) 4);
        press(10, -4);
        assertEquals(96, MusicPlayer.volume);
        press(10, -3);
        assertEquals(0, MusicPlayer.volume);
        press(1, -6);
        assertEquals(2, GameCanvas.screenState);

        // Entered via 29, screen 62 reaches only 84 from 0 on the same ten presses.
        GameCanvas.setState((byte) 29);
        GameCanvas.setState((byte) 62);
        press(10, -4);
        assertEquals(84, MusicPlayer.volume);
        // Backing out returns to 29, the screen it was entered from.
        press(1, -7);
        assertEquals(29, GameCanvas.screenState);
    }

    @Test
    public void mainMenuTabOpensItsScreenOnlyWhenUnlocked() {
        GameCanvas.setState((byte) 3);
        // Tab 2 stays shut and shows a dialog while eventFlags[194] is 0; the flag is cleared
        // again afterwards because statics persist.
        BattleState.menuIndex = 2;
        press(1, -6);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(1, GameCanvas.dialogMode);
        GameCanvas.dialogMode = 0;
        ScriptExpr.eventFlags[194] = 1;
        press(1, -6);
        assertEquals(40, GameCanvas.screenState);
        ScriptExpr.eventFlags[194] = 0;
    }

    @Test
    public void systemMenuRowsWrapAndOpenSaveOrGoBackToTitle() throws InterruptedException {
        GameCanvas.setState((byte) 3);
        BattleState.menuIndex = 6;
        press(1, -6);
        assertEquals(29, GameCanvas.screenState);
        // Each row is reached from 29 after backing out with -7, and the rows lead to screens 5,
        // 71 and 12.
        press(1, -2);
        press(1, -6);
        assertEquals(5, GameCanvas.screenState);
        press(1, -7);
        press(2, -1);
        press(1, -6);
        assertEquals(71, GameCanvas.screenState);
        press(1, -7);
        assertEquals(29, GameCanvas.screenState);
        press(1, -2);
        press(1, -6);
        assertEquals(12, GameCanvas.screenState);
        press(1, -7);
        press(1, -1);
        press(1, -6);
        press(1, -6);
        // The return to the title (2) lands later, so the test polls for up to about two seconds.
        for (int wait = 0; wait < 100 && GameCanvas.screenState != 2; wait++) {
            Thread.sleep(20);
        }
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void emptySlotCannotBeLoaded() {
        GameCanvas.setState((byte) 2);
        GameCanvas.setState((byte) 27);
        press(2, -2);
        // With bagPageCount 0 for the chosen slot, selecting it keeps screen 27 and shows a
        // dialog.
        assertEquals(0, BattleState.bagPageCount);
        press(1, -6);
        assertEquals(27, GameCanvas.screenState);
        assertEquals(1, GameCanvas.dialogMode);
    }

    @Test
    public void bannerKeepsEveryCharacterAroundAColourCode() throws Exception {
        // dialogQueue is private, so reflection reads it to inspect the split banner text.
        Field field = GameCanvas.class.getDeclaredField("dialogQueue");
        field.setAccessible(true);
        Vector queue = (Vector) field.get(null);
        queue.removeAllElements();
        GameCanvas.queueDialog(new String[] {"得到#H四字名字#Ax12"});
        StringBuffer shown = new StringBuffer();
        // Joining row 0 of each queued char[][] shows the #H and #A codes dropped and every
        // character beside them kept.
        for (int i = 0; i < queue.size(); i++) {
            shown.append(((char[][]) queue.elementAt(i))[0]);
        }
        assertEquals("得到四字名字x12", shown.toString());
    }
}
