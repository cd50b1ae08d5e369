/*
 * RIGHT steps through four distinct pages after the title and back to it; LEFT then retraces the
 * same four in reverse and ends on the title.
 */
package Doki;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitlePagesTest
{
    @Test
    public void leftAndRightCycleThroughTheFivePagesBothWays() throws Exception
    {
        Phone.start();
        long pages[] = new long[5];
        for (int page = 1; page <= 4; page++)
        {
            Phone.press("RIGHT");
            assertFalse(Phone.titleShown());
            // Hashes the page inside its margin, x 6 to 113 and y 9 to 110.
            pages[page] = Phone.picture(6, 9, 108, 102);
            for (int other = 1; other < page; other++)
                assertNotEquals(pages[other], pages[page]);
        }
        Phone.press("RIGHT");
        assertTrue(Phone.titleShown());
        for (int page = 4; page >= 1; page--)
        {
            Phone.press("LEFT");
            assertEquals("page " + page, pages[page], Phone.picture(6, 9, 108, 102));
        }
        Phone.press("LEFT");
        assertTrue(Phone.titleShown());
    }
}
