/*
 * Pauses the game by soft key and by hiding the canvas: paused, the penguin does not move, Resume
 * lets it walk again, and Quit returns to the title with the 100 points saved.
 */
package Doki;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void pauseHoldsTheGameResumeGoesOnQuitSavesTheScore() throws Exception
    {
        Phone.start();
        Phone.play();
        Phone.walk("LEFT", 2);
        int x = Phone.x();
        Phone.press("SOFT1");
        assertEquals("Resume", Phone.softKey("SOFT1"));
        assertEquals("Quit", Phone.softKey("SOFT2"));
        // Keys held while paused leave x where it was.
        Phone.walk("RIGHT", 4);
        assertEquals("paused", x, Phone.x());
        Phone.press("SOFT1");
        assertEquals("Pause", Phone.softKey("SOFT1"));
        Phone.walk("RIGHT", 2);
        assertTrue(Phone.x() > x);
        // Showing another screen hides the canvas, whose hideNotify sets pauseRequested, so the
        // game comes back paused.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("A call"));
        Phone.frames(4);
        display.setCurrent(Phone.game);
        Phone.frames(4);
        assertEquals("hidden, the game pauses", "Resume", Phone.softKey("SOFT1"));
        Phone.press("SOFT2");
        Phone.waitFor("Play");
        assertTrue(Phone.titleShown());
        assertArrayEquals(new byte[] {0, 0, 0, 100}, java.util.Arrays.copyOf(SpriteRenderer.loadRecord("HiScore_file"), 4));
    }
}
