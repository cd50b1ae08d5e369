/*
 * Drives the level page from the title: the player image's y marks the row, 42 or 72, and with
 * only stage 1 reached the stage picture does not change, and the picked stage starts with 5 lives
 * and no score.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class LevelSelectTest
{
    @Test
    public void levelSelectMovesBetweenLevelAndBackAndStartsTheChosenStage() throws Exception
    {
        Phone.start();
        Phone.press("SELECT");
        assertEquals("Pick", Phone.softKey("SOFT1"));
        assertEquals(42, Phone.y());
        // A checksum of the stage picture, compared after trying to step to another stage.
        long level = Phone.picture(82, 24, 20, 20);
        Phone.press("RIGHT");
        Phone.press("LEFT");
        assertEquals("only stage 1 is reached", level, Phone.picture(82, 24, 20, 20));
        Phone.press("DOWN");
        assertEquals(72, Phone.y());
        Phone.press("UP");
        assertEquals(42, Phone.y());
        Phone.press("DOWN");
        // Select on the lower row goes back to the title, and Select there reopens the level page
        // on the upper row.
        Phone.press("SELECT");
        assertEquals("Play", Phone.softKey("SOFT1"));
        assertTrue(Phone.titleShown());
        Phone.press("SELECT");
        assertEquals(42, Phone.y());
        Phone.press("SOFT1");
        Phone.waitFor("Pause");
        assertEquals(1, Phone.stage());
        assertEquals(5, Phone.lives());
        assertEquals(0, Phone.score());
    }
}
