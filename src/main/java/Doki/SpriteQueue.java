/*
 * Queues up to 256 images with positions in parallel arrays, then draws them in one pass with a
 * shared offset; drawAll drains what addImage filled.
 */
package Doki;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteQueue {
    private Image[] images;
    private int[] xPositions;
    private int[] yPositions;
    private int count;
    private final SpriteRenderer owner;

    SpriteQueue(SpriteRenderer spriteRenderer) {
        this.owner = spriteRenderer;
        this.images = new Image[256];
        this.xPositions = new int[256];
        this.yPositions = new int[256];
        // count is the index of the last filled slot, so -1 means empty.
        this.count = -1;
    }

    protected boolean addImage(Image image, int x, int y) {
        // Slot 255 is the last; a full queue rejects the image with false.
        if (this.count == 255) {
            return false;
        }
        this.count++;
        this.images[this.count] = image;
        this.xPositions[this.count] = x;
        this.yPositions[this.count] = y;
        return true;
    }

    // Draws the queued images centered (anchor 3), last added first, and empties the queue.
    protected void drawAll(Graphics g, int offsetX, int offsetY) {
        for (; this.count >= 0; this.count--) {
            g.drawImage(this.images[this.count], offsetX + this.xPositions[this.count], offsetY + this.yPositions[this.count], 3);
            // Dropping the reference lets drawn images be collected.
            this.images[this.count] = null;
        }
    }
}
