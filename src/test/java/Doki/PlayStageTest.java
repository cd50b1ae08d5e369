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
    }
}
