package Doki;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The engine under the game: the canvas with its off-screen surfaces, the frame clock and the
 * latched keys, the resource packs and the records.
 */
public abstract class SpriteRenderer extends Canvas implements Runnable, CommandListener
{
    /**
     * paint reads active to pick the play layout, scrollOffset to turn the field ring, and clears
     * image after each paint.
     */
    static class Layer
    {
        boolean active;
        Image   image;
        int     x;
        int     y;
        int     scrollOffset;
    }

    /**
     * These statics let the static helpers reach the one canvas. Constructing another
     * SpriteRenderer points them all at its surfaces.
     */
    static Graphics screen;
    static Graphics scoreGraphics;
    static Graphics statusGraphics;
    static Layer    playerLayer = new Layer();
    static boolean  fullRedraw;
    static boolean  pauseRequested;
    static int      frameCount;
    static int      keysPressed;
    static int      keysHeld;
    static int      softKeys;
    int             fontHeight;

    private static SpriteRenderer canvas;
    private static Random generator = new Random();
    private static DataInputStream pack;
    /**
     * -1 means no loading bar. While it is 0 or more, paint shows only the bar.
     */
    private static int      progress = -1;
    /**
     * These gather key and command events between frames. delay hands them over as keysPressed and
     * softKeys and clears them.
     */
    private static int      pressed;
    private static int      softPressed;
    private static Command  leftCommand;
    private static Command  rightCommand;
    /**
     * The screen is 126 rows tall. In play the field shows 104 of them as a ring, otherwise all
     * 126 are shown.
     */
    private Image   screenImage = Image.createImage(120, 126);
    private Image   scoreImage = Image.createImage(120, 16);
    private Image   statusImage = Image.createImage(120, 16);
    private Font    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private SpriteQueue queue = new SpriteQueue(this);

    protected SpriteRenderer()
    {
        canvas = this;
        fontHeight = font.getHeight();
        screen = screenImage.getGraphics();
        scoreGraphics = scoreImage.getGraphics();
        statusGraphics = statusImage.getGraphics();
        scoreGraphics.setColor(0);
        scoreGraphics.fillRect(0, 0, 120, 16);
        statusGraphics.setColor(0);
        statusGraphics.fillRect(0, 0, 120, 16);
        setCommandListener(this);
    }

    // The 120-wide game area is centred: score strip (rows 0-15), field (16-119), status strip.
    protected void paint(Graphics g)
    {
        // On a 176x208 display, left is (176-120)/2 = 28 and top is (208-136)/2 = 36.
        int left = (getWidth() - 120) / 2;
        int top = (getHeight() - 136) / 2;
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (progress >= 0)
        {
            g.setColor(16777215);
            // The outline is 124 by 10, two pixels round the 120-wide bar, so a full bar needs
            // steps adding to 120.
            g.drawRect(left - 2, top + 62, 123, 9);
            g.fillRect(left, top + 64, progress, 6);
            return;
        }
        if (playerLayer.active)
        {
            g.drawImage(scoreImage, left, top, 20);
            g.drawImage(statusImage, left, top + 120, 20);
            // The field is the top 104 rows of screen read as a ring from scrollOffset.
            g.clipRect(left, top + 16, 120, 104);
            g.drawImage(screenImage, left, top + 16 - playerLayer.scrollOffset, 20);
            // The second draw covers the field from row 120-16-scrollOffset down. With
            // scrollOffset 30, screen rows 30-103 fill field rows 0-73 and screen rows 0-29 fill
            // rows 74-103.
            g.drawImage(screenImage, left, top + 120 - playerLayer.scrollOffset, 20);
            // pluv centres a rock or a tile sprite on the top edge of its cell, so in play the
            // sprites stand 4 rows lower than the field's own rows.
            top += 4;
        } else
        {
            g.clipRect(left, top, 120, 126);
            g.drawImage(screenImage, left, top, 20);
        }
        // The sprites and the player image are drawn for one frame; pluv sets them anew each frame.
        queue.drawAll(g, left, top);
        if (playerLayer.image != null)
            g.drawImage(playerLayer.image, left + playerLayer.x, top + playerLayer.y, 3);
        // A frame in which pluv sets no new image shows no player.
        playerLayer.image = null;
    }

    protected void keyPressed(int keyCode)
    {
        // UP, DOWN, LEFT, RIGHT and FIRE map to bits 1, 2, 4, 8 and 0x10. pressed keeps a press
        // even when the key is let go before the next frame.
        int bit = gameKey(keyCode);
        pressed |= bit;
        keysHeld |= bit;
    }

    protected void keyReleased(int keyCode)
    {
        // A key with no game action gives 0 and clears nothing.
        keysHeld &= ~gameKey(keyCode);
    }

    private int gameKey(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 4;
        case RIGHT:
            return 8;
        case FIRE:
            return 0x10;
        default:
            return 0;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // The left command sets 0x20000. Any other command counts as the right soft key, 0x40000.
        softPressed |= command == leftCommand ? 0x20000 : 0x40000;
    }

    protected void hideNotify()
    {
        // Another screen covering the canvas, such as a call, makes the game ask to pause.
        // PauseTest relies on this.
        pauseRequested = true;
    }

    // Labels the left and right soft keys; null leaves a key without a label.
    static void setSoftKeys(String left, String right)
    {
        // The old commands go first, so each soft key carries only the new label.
        if (leftCommand != null)
            canvas.removeCommand(leftCommand);
        if (rightCommand != null)
            canvas.removeCommand(rightCommand);
        leftCommand = left == null ? null : new Command(left, Command.BACK, 1);
        rightCommand = right == null ? null : new Command(right, Command.SCREEN, 1);
        if (leftCommand != null)
            canvas.addCommand(leftCommand);
        if (rightCommand != null)
            canvas.addCommand(rightCommand);
    }

    static void drawSprite(Image image, int x, int y)
    {
        canvas.queue.addImage(image, x, y);
    }

    static void flushScreen()
    {
        // serviceRepaints waits until paint has run, so the queued sprites are drawn and cleared
        // before the caller goes on.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // Waits ms, then starts the next frame with the input latched since the last one.
    static void delay(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
        // Phone counts frames by this counter, so it must rise exactly once per delay.
        frameCount++;
        keysPressed = pressed;
        pressed = 0;
        softKeys = softPressed;
        softPressed = 0;
    }

    static void drawString(int rgb, String s, int x, int y, int anchor)
    {
        // This draws on the off-screen screen image. It appears at the next flushScreen.
        screen.setColor(rgb);
        screen.setFont(canvas.font);
        screen.drawString(s, x, y, anchor);
    }

    static void drawCenteredString(int rgb, String s, int y)
    {
        // 60 is the middle of the 120-wide area. Anchor 17 is HCENTER with TOP.
        drawString(rgb, s, 60, y, 17);
    }

    static int random(int n)
    {
        // The result is 0 to n-1, and n must be positive.
        return generator.nextInt(n);
    }

    // 0 starts the loading bar, 255 ends it, any other step adds that many pixels of its 120.
    static void showProgress(int step)
    {
        // A 0 restarts the bar even while one is already shown.
        if (step == 0)
            progress = 0;
        else
        if (step == 255)
            progress = -1;
        else
            progress += step;
        flushScreen();
    }

    // A pack is a run of entries, each an int length and that many bytes.
    static void openPack(int n)
    {
        // For example, openPack(5) reads the resource "/5.pak". The stream replaces the previous
        // one, so close that first with closePack.
        pack = new DataInputStream(canvas.getClass().getResourceAsStream("/" + n + ".pak"));
    }

    static void skipToEntry(int i)
    {
        // Skips i entries from the current position, not from the start of the pack.
        for (; i > 0; i--)
            readBytes();
    }

    static byte[] readBytes()
    {
        try
        {
            // The length is a big-endian int. A short pack ends in EOFException, which is rethrown
            // carrying only its text.
            byte data[] = new byte[pack.readInt()];
            pack.readFully(data);
            return data;
        } catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    static Image readImage()
    {
        byte data[] = readBytes();
        return Image.createImage(data, 0, data.length);
    }

    // A strip is two entries: the width and height of each frame, then a PNG of the frames side
    // by side.
    static Image[] readImageStrip()
    {
        byte sizes[] = readBytes();
        Image sheet = readImage();
        // Sizes hold a width and height pair per frame. Each is a signed byte, so a frame is at
        // most 127 pixels either way.
        Image frames[] = new Image[sizes.length / 2];
        // x moves by each frame's width. Widths 16 and 48 put the third frame at x 64.
        for (int idx = 0, x = 0; idx < frames.length; x += sizes[idx * 2], idx++)
            frames[idx] = Image.createImage(sheet, x, 0, sizes[idx * 2], sizes[idx * 2 + 1], 0);
        return frames;
    }

    static void closePack()
    {
        try
        {
            pack.close();
        } catch (IOException e)
        {
        }
    }

    // The bytes of the one record in that store, or null when there is none.
    static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Only record id 1 is read. A store that does not exist throws a RecordStoreException,
            // which gives null.
            byte data[] = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e)
        {
            return null;
        }
    }

    // Adds the record when create is set, else replaces record 1.
    static void saveRecord(String name, byte[] data, boolean create)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Adding to a store that already has record 1 makes record 2, which loadRecord never
            // reads.
            if (create)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e)
        {
        }
    }
}
