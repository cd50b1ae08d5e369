/*
 * Plays one short game and checks the high-score page and both record stores before and after it:
 * five zero rows at first, then stage 1 with 100 points at rank 0 only.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class HighScoreTest
{
    @Test
    public void theTableShowsZerosThenTheSavedScoreAndStage() throws Exception
    {
        Phone.start();
        Phone.press("RIGHT");
        // Each row is read from the page as a pair, stage first, then score.
        for (int rank = 0; rank < 5; rank++)
            assertArrayEquals(new int[] {0, 0}, Phone.highScore(rank));
        Phone.press("LEFT");
        Phone.play();
        Phone.walk("LEFT", 2);
        assertEquals("the item left of the start", 100, Phone.score());
        // SOFT1 pauses and SOFT2 picks Quit, which ends the game and saves its score.
        Phone.press("SOFT1");
        Phone.press("SOFT2");
        Phone.waitFor("Play");
        Phone.press("RIGHT");
        assertArrayEquals(new int[] {1, 100}, Phone.highScore(0));
        assertArrayEquals(new int[] {0, 0}, Phone.highScore(1));
        // Five big-endian four-byte ints, one per rank, so 100 lands in byte 3.
        assertArrayEquals(new byte[] {0, 0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                SpriteRenderer.loadRecord("HiScore_file"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, SpriteRenderer.loadRecord("RkStage_file"));
    }
}
