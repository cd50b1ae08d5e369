/*
 * One game runs for the whole class, so tests reach its private fields and methods by reflection
 * and set every value they depend on themselves.
 */
package Doki;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules the game rests on: the sprite queue, the pack reader, the records, the high-score table.
public class RulesTest
{
    /**
     * Phone.game, from this start, backs the queue test and all reflection.
     */
    @BeforeClass
    public static void startTheGame() throws Exception
    {
        Phone.start();
    }

    /**
     * A solid image, so one pixel tells which image was drawn there.
     */
    private static Image flat(int width, int height, int rgb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    @Test
    public void theSpriteQueueHolds256DrawsTheFirstOnTopAndEmpties()
    {
        SpriteQueue queue = new SpriteQueue(Phone.game);
        // One red image first, then 255 blue ones at the same spot.
        queue.addImage(flat(4, 4, 0xff0000), 10, 10);
        for (int n = 1; n < 256; n++)
            assertTrue(queue.addImage(flat(4, 4, 0x0000ff), 10, 10));
        // The 257th add returns false.
        assertFalse("a full queue refuses", queue.addImage(flat(4, 4, 0x00ff00), 10, 10));
        Image target = flat(20, 20, 0);
        queue.drawAll(target.getGraphics(), 0, 0);
        // Red at (10, 10) shows the first-added image ends up on top.
        assertEquals(0xff0000, Phone.colour(Image.createImage(target, 10, 10, 1, 1, 0)));
        Image again = flat(20, 20, 0);
        queue.drawAll(again.getGraphics(), 0, 0);
        // drawAll empties the queue, so a second call leaves the pixel black.
        assertEquals("drawn once", 0, Phone.colour(Image.createImage(again, 10, 10, 1, 1, 0)));
    }

    @Test
    public void packsReadEntriesAndCutStripsIntoFramesOfTheirOwnSizes()
    {
        SpriteRenderer.openPack(1);
        // Skipping four length-prefixed entries reaches the first strip; each strip takes two
        // entries, sizes and sheet.
        SpriteRenderer.skipToEntry(4);
        // The first strip has 63 frames, so frame i of the second is sprite 63 + i, hence indices
        // written as 75 - 63.
        assertEquals(63, SpriteRenderer.readImageStrip().length);
        Image frames[] = SpriteRenderer.readImageStrip();
        SpriteRenderer.closePack();
        assertEquals(66, frames.length);
        assertEquals(16, frames[75 - 63].getWidth());
        assertEquals(48, frames[76 - 63].getWidth());
        assertEquals(16, frames[76 - 63].getHeight());
        for (int i = 0; i < frames.length; i++)
        {
            Image frame = frames[i];
            // First and last pixel must match, as they do when the running x offset, summed from
            // earlier widths, starts each cut at its own frame.
            Image corner = Image.createImage(frame, frame.getWidth() - 1, frame.getHeight() - 1, 1, 1, 0);
            assertEquals("frame " + i + " is cut from its own place", Phone.colour(frame), Phone.colour(corner));
        }
        SpriteRenderer.openPack(5);
        SpriteRenderer.skipToEntry(24);
        assertEquals(640, SpriteRenderer.readBytes().length);
        SpriteRenderer.closePack();
    }

    @Test
    public void aRecordIsAddedOnceThenReplaced()
    {
        // The store does not exist yet, so the RecordStoreException path returns null.
        assertNull(SpriteRenderer.loadRecord("Test_file"));
        SpriteRenderer.saveRecord("Test_file", new byte[] {1, 2}, true);
        // With create false, record 1 is replaced instead of a second being added, so the load
        // sees {3}.
        SpriteRenderer.saveRecord("Test_file", new byte[] {3}, false);
        assertArrayEquals(new byte[] {3}, SpriteRenderer.loadRecord("Test_file"));
    }

    @Test
    public void aNewScoreMovesTheLowerRanksDownWithTheirStages() throws Exception
    {
        int scores[] = (int[]) Phone.field("hiScores");
        byte stages[] = (byte[]) Phone.field("rankStages");
        for (int rank = 0; rank < 5; rank++)
        {
            scores[rank] = 50000 - rank * 10000;
            stages[rank] = (byte) (5 - rank);
        }
        // 35000 falls between 40000 and 30000, so it enters at rank 2, the two lower ranks shift
        // down and 10000 drops out.
        Phone.set("score", 35000);
        Phone.set("level", 6);
        Method save = pluv.class.getDeclaredMethod("saveHiScores");
        save.setAccessible(true);
        save.invoke(Phone.game);
        assertArrayEquals(new int[] {50000, 40000, 35000, 30000, 20000}, scores);
        // The stage stored with it is level 6 plus one, 7.
        assertArrayEquals(new byte[] {5, 4, 7, 3, 2}, stages);
        byte saved[] = SpriteRenderer.loadRecord("HiScore_file");
        // Bytes 8 to 11 are rank 2 as a big-endian int: 0x88b8 = 35000.
        assertArrayEquals(new byte[] {0, 0, (byte) 0x88, (byte) 0xb8}, java.util.Arrays.copyOfRange(saved, 8, 12));
    }

    @Test
    public void theStageAfterTheLastIsTheFirst() throws Exception
    {
        // Level 24 with both timers at zero makes one updateBonusTimer call move on and wrap to 0.
        Phone.set("level", 24);
        Phone.set("actionTimer", 0);
        Phone.set("bonusCountdown", 0);
        Method bonus = pluv.class.getDeclaredMethod("updateBonusTimer");
        bonus.setAccessible(true);
        bonus.invoke(Phone.game);
        assertEquals(0, Phone.field("level"));
    }
}
