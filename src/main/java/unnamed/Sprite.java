/*
 * Draws one frame of a sheet by clipping the Graphics to the frame's rectangle. It then draws the
 * whole image shifted so that frame lands at x, y, and restores the caller's clip afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image cut into frames of one size, numbered row by row.
public final class Sprite {
    public Image image;
    private final int frameWidth;
    private final int frameHeight;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public final int width() {
        return this.frameWidth;
    }

    public final int height() {
        return this.frameHeight;
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        if (this.image == null || frame < 0) {
            return;
        }
        // The column count comes from the image width, so the frame width should divide it.
        // Example: a 72-pixel-wide sheet with 24-pixel frames has 3 columns, and frame 4 is read
        // from (24, frameHeight).
        int columns = this.image.getWidth() / this.frameWidth;
        int srcX = frame % columns * this.frameWidth;
        int srcY = frame / columns * this.frameHeight;
        // A frame beyond the last full row of the image is skipped rather than drawn in part.
        if (srcY + this.frameHeight > this.image.getHeight()) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, this.frameWidth, this.frameHeight);
        g.drawImage(this.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawAt(Graphics g, int x, int y) {
        if (this.image != null) {
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void dispose() {
        this.image = null;
    }
}
