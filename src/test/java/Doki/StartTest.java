/*
 * Checks the title page and its Play soft key, and that rows 40 to 69 change within 10 frames as
 * the demo walks.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void theMidletOpensTheTitlePageWithItsWalkingDemo() throws Exception
    {
        Phone.start();
        assertTrue(Phone.titleShown());
        assertEquals("Play", Phone.softKey("SOFT1"));
        long before = Phone.picture(0, 40, 120, 30);
        Phone.frames(10);
        assertNotEquals("the demo walks", before, Phone.picture(0, 40, 120, 30));
    }
}
