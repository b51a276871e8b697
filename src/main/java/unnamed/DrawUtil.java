package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    private static final int bandRows = 8;
    private static final int[] band = new int[240 * bandRows];
    private static int bandColor;

    // Draws the w x h region of image at (dx, dy) with that region anchored at x, y (0 is top-left).
    public static void drawClip(Graphics g, Image image, int x, int y, int dx, int dy, int w, int h, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(image, x - dx, y - dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // Covers the screen with color (0: the Graphics' current colour) at alpha sixteenths (16 solid).
    public static void flash(Graphics g, int color, int alpha) {
        if (color == 0) {
            color = g.getColor();
        }
        shade(g, (Math.min(alpha, 16) * 255 / 16) << 24 | color & 0xffffff, 0, 0, 240, 320);
    }

    // Fills the rectangle (w at most 240) with an ARGB colour: translucent rows, or solid at alpha 255.
    static void shade(Graphics g, int argb, int x, int y, int w, int h) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }
        if (bandColor != argb) {
            for (int i = 0; i < band.length; ++i) {
                band[i] = argb;
            }
            bandColor = argb;
        }
        for (int row = y; row < y + h; row += bandRows) {
            g.drawRGB(band, 0, 240, x, row, w, Math.min(bandRows, y + h - row), true);
        }
    }
}
