package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DrawUtil {
    public static void drawClip(Graphics g, Image image, int x, int y, int dx, int dy, int w, int h, int anchor) {
    }

    public static void flash(Graphics g, int color, int alpha) {
    }
}
