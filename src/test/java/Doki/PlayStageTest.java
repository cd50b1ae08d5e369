/*
 * Plays stage 1 by hand. The field scrolls before play; the penguin walks, jumps and lands back on
 * row 46; and one floor of digging scores 120 while the view follows the egg down. Fields are then
 * forced through reflection to check that the view moves before the egg rolls on.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayStageTest
{
    @Test
    public void thePenguinWalksJumpsAndDigsAndTheViewFollowsTheEgg() throws Exception
    {
        Phone.start();
        Phone.press("SELECT");
        Phone.press("SELECT");
        Phone.waitFor("Pause");
        // A hash of the 104-row field, so any change means it scrolled.
        long field = Phone.picture(0, 16, 120, 104);
        Phone.frames(10);
        assertNotEquals("the field scrolls through the stage", field, Phone.picture(0, 16, 120, 104));
        Phone.play();
        assertEquals(1, Phone.stage());
        assertEquals(5, Phone.lives());
        Phone.walk("RIGHT", 2);
        assertTrue(Phone.x() > 66);
        Phone.press("UP");
        assertTrue("jumps", Phone.y() < 46);
        Phone.settle();
        assertEquals(46, Phone.y());
        Phone.floor();
        assertEquals("two digs and the item dug out of the second", 120, Phone.score());
        assertEquals("the view has followed the egg down a floor", 46, Phone.y());
        // As if the egg came down a floor still rolling: the view follows it before it rolls on.
        Phone.press("SOFT1");
        // 24 rows lower than the current y.
        int y = (Integer) Phone.field("penguinY") + 24;
        Phone.set("penguinX", 52);
        Phone.set("penguinY", y);
        Phone.set("penguinState", (Integer) Phone.field("penguinState") & ~0xf00 | 0x110);
        Phone.set("momentum", 6);
        // The earlier SOFT1 paused the game; this one-frame press resumes it, so the forced fields
        // act from the next frame.
        Phone.hold("SOFT1");
        Phone.frames(1);
        Phone.release("SOFT1");
        // Waits at most 20 frames, ending at the first change of either coordinate.
        for (int n = 0; n < 20 && Phone.field("penguinX").equals(52) && Phone.field("penguinY").equals(y); n++)
            Phone.frames(1);
        assertEquals("the egg has not rolled on", 52, Phone.field("penguinX"));
        assertTrue("the view follows the rolling egg", (Integer) Phone.field("penguinY") < y);
    }
}
