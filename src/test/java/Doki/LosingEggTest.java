/*
 * Loses the egg once per life in one game: each loss takes a life and restarts stage 1. The loss
 * after the last life brings a game-over sign that waits for Fire, then the title, with the score
 * saved.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class LosingEggTest
{
    // Takes the item left of the start, then pushes the egg right into the deep hole, where it
    // falls six rows.
    private void breakTheEgg() throws Exception
    {
        Phone.walk("LEFT", 2);
        Phone.walk("RIGHT", 16);
    }

    @Test
    public void eachLostEggTakesALifeAndTheLastEndsTheGame() throws Exception
    {
        Phone.start();
        Phone.play();
        for (int lives = 4; lives >= 0; lives--)
        {
            breakTheEgg();
            // The lives count can lag the fall by up to 200 frames.
            for (int n = 0; n < 200 && Phone.lives() != lives; n++)
                Phone.frames(1);
            assertEquals(lives, Phone.lives());
            Phone.walkIn();
            assertEquals("the stage starts again", 1, Phone.stage());
        }
        breakTheEgg();
        // The game-over sign is found by the top-left colour of sprite 76.
        int sign = Phone.colour(Phone.sprites()[76]);
        for (int n = 0; n < 300 && Phone.pixel(60, 40) != sign; n++)
            Phone.frames(1);
        Phone.frames(20);
        assertEquals("the game-over scene waits for Fire", sign, Phone.pixel(60, 40));
        Phone.press("SELECT");
        Phone.waitFor("Play");
        assertTrue(Phone.titleShown());
        // Six runs each take the 100-point item, so the saved score is 2 * 256 + 88 = 600.
        assertArrayEquals(new byte[] {0, 0, 2, 88}, java.util.Arrays.copyOf(SpriteRenderer.loadRecord("HiScore_file"), 4));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, SpriteRenderer.loadRecord("RkStage_file"));
    }
}
