package Doki;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SESoftButton;

/**
 * Runs the game the way the host does, in MicroEmulator's headless mode with the records in
 * memory, works the phone's buttons and reads what the phone's display shows.
 */
class Phone
{
    static pluv game;

    static void start() throws Exception
    {
        // Every test class calls this. It polls every 20 ms until a pluv is the current screen.
        Headless.main(new String[] {"--usesystemclassloader", "Doki.GameMIDlet"});
        while (game == null)
        {
            Thread.sleep(20);
            Displayable current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            if (current instanceof pluv)
                game = (pluv) current;
        }
        waitFor("Play");
    }

    // Button names of MicroEmulator's default device: UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2.
    static J2SEButton button(String name)
    {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getName().equals(name))
                return (J2SEButton) b;
        throw new IllegalArgumentException(name);
    }

    static void hold(String name)
    {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(name), '\0');
    }

    static void release(String name)
    {
        ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(name), '\0');
    }

    // A short press, then a few frames for the game to draw what follows.
    static void press(String name) throws InterruptedException
    {
        hold(name);
        // Holding for one frame lets delay latch the press into keysPressed once.
        frames(1);
        release(name);
        frames(4);
    }

    // Holds a button for the given frames, then waits until the penguin stands still.
    static void walk(String name, int frames) throws InterruptedException
    {
        hold(name);
        frames(frames);
        release(name);
        settle();
    }

    static void frames(int n) throws InterruptedException
    {
        int end = SpriteRenderer.frameCount + n;
        while (SpriteRenderer.frameCount < end)
            Thread.sleep(5);
    }

    // The label the phone shows on a soft key, or null.
    static String softKey(String name)
    {
        J2SESoftButton key = (J2SESoftButton) button(name);
        return key.getCommand() == null ? null : key.getCommand().getLabel();
    }

    static void waitFor(String leftSoftKey) throws InterruptedException
    {
        // Gives up silently after 5000 frames, and the caller's assertions then fail.
        for (int n = 0; n < 5000 && !leftSoftKey.equals(softKey("SOFT1")); n++)
            frames(1);
        frames(4);
    }

    private static int shot[];
    private static int width;
    private static int top;

    // Copies the display once the next frame has begun: the frame before it is fully drawn, and
    // the game draws nothing until the frame after.
    static void look() throws InterruptedException
    {
        // Only a new, odd frameCount ends the wait, so at most two frames pass.
        for (int frame = SpriteRenderer.frameCount; SpriteRenderer.frameCount == frame || (SpriteRenderer.frameCount & 1) == 0; )
            Thread.sleep(1);
        MutableImage display = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
        width = display.getWidth();
        // This mirrors paint's top. A 208-tall canvas on a 208-tall display gives 0 + 36.
        top = (display.getHeight() - game.getHeight()) / 2 + (game.getHeight() - 136) / 2;
        shot = new int[width * display.getHeight()];
        display.getRGB(shot, 0, width, 0, 0, width, display.getHeight());
    }

    // The colour shown at (x, y) of the game's 120-wide area in the last look.
    static int at(int x, int y)
    {
        // The mask drops alpha, so the value compares with colour().
        return shot[(top + y) * width + (game.getWidth() - 120) / 2 + x] & 0xffffff;
    }

    static int pixel(int x, int y) throws InterruptedException
    {
        look();
        return at(x, y);
    }

    static int colour(Image image)
    {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // A sum of the pixels in a rectangle, to tell one picture from another.
    static long picture(int x, int y, int width, int height) throws InterruptedException
    {
        look();
        long sum = 0;
        for (int j = y; j < y + height; j++)
            for (int i = x; i < x + width; i++)
                sum = sum * 31 + at(i, j);
        return sum;
    }

    // Reads a number drawn right to left from its last digit at (x, y), one digit each step pixels.
    static int number(Image glyphs[], int first, int x, int y, int step) throws InterruptedException
    {
        look();
        int value = 0;
        for (int scale = 1; ; scale *= 10, x -= step)
        {
            // Each digit is told by one pixel, 2 right and 2 down of its place, against each
            // glyph's top-left colour. The ten glyphs need distinct colours there.
            int shown = at(x + 2, y + 2);
            int digit = 0;
            while (digit < 10 && colour(glyphs[first + digit]) != shown)
                digit++;
            if (digit == 10)
                return scale == 1 ? -1 : value;
            value += digit * scale;
        }
    }

    static Image[] sprites() throws Exception
    {
        return (Image[]) field("sprites");
    }

    static int score() throws Exception
    {
        // Digits 0 to 9 are sprites 63 to 72. The score ends at x 108 in row 2, 8 pixels per
        // digit.
        return number(sprites(), 63, 108, 2, 8);
    }

    static int stage() throws Exception
    {
        // Row 126 lies in the status strip, which starts at row 120.
        return number(sprites(), 63, 43, 126, 8);
    }

    static int lives() throws Exception
    {
        return number(sprites(), 63, 110, 126, 8);
    }

    // Stage and score of a row of the high-score page.
    static int[] highScore(int rank) throws Exception
    {
        Image glyphs[] = (Image[]) field("digitGlyphs");
        // The stage column ends at x 50 and the score column at x 95. Rows start at 48, 12 apart,
        // 5 pixels per digit.
        return new int[] {number(glyphs, 0, 50, 48 + rank * 12, 5), number(glyphs, 0, 95, 48 + rank * 12, 5)};
    }

    static boolean titleShown() throws Exception
    {
        return pixel(60, 20) == colour((Image) field("titleImage"));
    }

    static Object field(String name) throws Exception
    {
        return declared(name).get(game);
    }

    static void set(String name, int value) throws Exception
    {
        declared(name).setInt(game, value);
    }

    private static Field declared(String name) throws Exception
    {
        // Reads private fields of pluv by name, so renaming one makes these tests throw
        // NoSuchFieldException.
        Field f = pluv.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int x()
    {
        // playerLayer is set anew by the game each frame.
        return SpriteRenderer.playerLayer.x;
    }

    static int y()
    {
        return SpriteRenderer.playerLayer.y;
    }

    // Waits until the player has stood still for 12 frames (the egg has landed, the view has
    // followed it).
    static void settle() throws InterruptedException
    {
        // Any move resets the count, so 12 unchanged frames in a row are needed.
        for (int still = 0, x = x(), y = y(); still < 12; still++)
        {
            frames(1);
            if (x != x() || y != y())
            {
                still = 0;
                x = x();
                y = y();
            }
        }
    }

    // Starts a game at the first stage and waits until the penguin and the egg have walked in.
    static void play() throws Exception
    {
        press("SELECT");
        press("SELECT");
        walkIn();
    }

    static void walkIn() throws Exception
    {
        // (66, 46) is where the walk-in ends.
        while (x() != 66 || y() != 46)
            frames(1);
        settle();
    }

    // Walks in steps of at most four frames, so that the penguin does not skid, until it stands
    // within 3 pixels of x.
    static void walkTo(int x) throws InterruptedException
    {
        while (x() < x - 3 || x() > x + 3)
        {
            String key = x() < x ? "RIGHT" : "LEFT";
            hold(key);
            // Stops early once within 3 pixels, so it does not overshoot.
            for (int n = 0; n < 4 && (x() < x - 3 || x() > x + 3); n++)
                frames(1);
            release(key);
            frames(3);
        }
    }

    // One floor of the stages' route: the egg stands at column 11, the penguin left of it. Digs
    // under the egg, then a hole for the penguin at column 9, and drops the penguin through it.
    static void floor() throws InterruptedException
    {
        walkTo(80);
        settle();
        press("SELECT");
        settle();
        press("LEFT");
        press("SELECT");
        settle();
        hold("LEFT");
        // LEFT is held until y changes, that is until the penguin drops through the hole.
        for (int y = y(); y == y(); )
            frames(1);
        release("LEFT");
        settle();
    }
}
