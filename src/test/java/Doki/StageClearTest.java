/*
 * Clears stage 1 with thirteen floors and a last dig at x 80. It checks the extra life, a stage
 * bonus of at least 1010 and the saved reached stage 2, and that stage 2 can then be picked and
 * starts with 5 lives.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageClearTest
{
    @Test
    public void theEggReachesTheNestAndTheNextStageStartsAndCanBePicked() throws Exception
    {
        Phone.start();
        Phone.play();
        for (int floor = 0; floor < 13; floor++)
        {
            Phone.floor();
            // floor counts from 0, so this is the fourth floor.
            if (floor == 3)
                assertEquals("the sixth item gives a life", 6, Phone.lives());
        }
        int score = Phone.score();
        Phone.walkTo(80);
        Phone.settle();
        Phone.press("SELECT");
        for (int n = 0; n < 400 && Phone.stage() != 2; n++)
            Phone.frames(1);
        assertEquals(2, Phone.stage());
        assertTrue("the stage bonus", Phone.score() >= score + 1010);
        assertArrayEquals(new byte[] {2}, SpriteRenderer.loadRecord("HiStage_file"));
        Phone.press("SOFT1");
        Phone.press("SOFT2");
        Phone.waitFor("Play");
        // Select opens the level page, where stage 2 can now be reached.
        Phone.press("SELECT");
        Phone.press("RIGHT");
        Phone.press("RIGHT");
        Phone.press("SOFT1");
        Phone.waitFor("Pause");
        assertEquals(2, Phone.stage());
        assertEquals(5, Phone.lives());
    }
}
