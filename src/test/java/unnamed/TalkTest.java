package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Script talk (J4, J5) on the data loading leaves (actions 0-2 as in StartTest), behind the protection: the talk
 * box and the option menu as script ops 98 and 102 open them.
 */
@RunWith(GameLoader.class)
public class TalkTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void loadAsTheGameDoes() {
        canvas = Emulator.loadGame();
    }

    static int[] paint(int frames) {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        for (int i = 0; i < frames; i++) {
            canvas.paint(g);
        }
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    @Test
    public void talkBoxShowsItsTextInTheLowerScreen() {
        GameCanvas.setState((byte) 1);
        GameCanvas.showTalk(0, 0, 0, "Old man", "Hello there, traveller.", false, false);
        int[] pixels = paint(30);
        int lit = 0;
        for (int i = 240 * 260; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0) lit++;
        }
        assertTrue(lit > 0);
    }

    @Test
    public void optionMenuDrawsEachBoxBehindItsItem() throws Exception {
        // The shipped art is blank: give the button image (pack 9, frame 110) an opaque white face to see it.
        Field images = SpriteRenderer.class.getDeclaredField("images");
        images.setAccessible(true);
        ((Image[][]) images.get(null))[9][110] = Image.createImage(64, 44);
        GameCanvas.setState((byte) 1);
        GameCanvas.showMenu("null", new String[] {"Yes", "No"}, false); // as script op 102 opens it
        int[] pixels = paint(1);
        assertEquals(0xFFFFFF, pixels[240 * (160 + 2) + 60] & 0xFFFFFF); // behind "Yes", at y + 160
        assertEquals(0xFFFFFF, pixels[240 * (182 + 20) + 60] & 0xFFFFFF); // behind "No", at y + 182
        assertEquals(0, pixels[240 * 150 + 60] & 0xFFFFFF); // nothing above the items
    }

    /** One map frame of the screen-text dialog (as paintScene draws it): the text its main pass queues. */
    static String screenTextFrame() throws Exception {
        GameCanvas.tickCount = GameCanvas.tickCount / 4 * 4 + 4; // a frame on which one more character types in
        SpriteRenderer.queueCount = 0;
        DatabaseReaders.instance.drawTextDialog();
        Field texts = SpriteRenderer.class.getDeclaredField("texts");
        Field colors = SpriteRenderer.class.getDeclaredField("colors");
        texts.setAccessible(true);
        colors.setAccessible(true);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < SpriteRenderer.queueCount; i++) {
            int slot = SpriteRenderer.queueIds[i];
            if (((int[]) colors.get(null))[slot] == 1503946) shown.append(((String[]) texts.get(null))[slot]);
        }
        return shown.toString();
    }

    @Test
    public void screenTextTypesInPageByPageAndTheNextTextStartsAtItsFirstCharacter() throws Exception {
        DatabaseReaders.textLines = new String[] {"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKL-second page", "Hello."};
        DatabaseReaders.dialogIndex = 1;
        DatabaseReaders.dialogActive = true; // as script op 22 opens it
        assertEquals("H", screenTextFrame());
        assertEquals("He", screenTextFrame());
        DatabaseReaders.textAdvance = true; // OK completes the text
        assertEquals("Hello.", screenTextFrame());
        DatabaseReaders.textAdvance = true; // OK at the end closes it
        screenTextFrame();
        assertFalse(DatabaseReaders.dialogActive);
        DatabaseReaders.dialogIndex = 0; // the script's next op 22 opens a longer text before the next frame
        DatabaseReaders.dialogActive = true;
        assertEquals("0", screenTextFrame());
        assertEquals("01", screenTextFrame());
        DatabaseReaders.textAdvance = true; // OK completes the page
        assertEquals("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKL", screenTextFrame());
        DatabaseReaders.textAdvance = true; // OK turns it
        assertEquals("-", screenTextFrame());
        DatabaseReaders.textAdvance = true;
        assertEquals("-second page", screenTextFrame());
        DatabaseReaders.textAdvance = true; // OK at the end closes it
        screenTextFrame();
        assertFalse(DatabaseReaders.dialogActive);
    }
}
