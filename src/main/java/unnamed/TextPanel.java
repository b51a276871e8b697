package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    public final void setText(String text, int x, int y, int w, int h, int color, int lineGap) {
    }

    public final void scroll(boolean up) {
    }

    public final void handleKey(int gameAction) {
    }

    public final void paint(Graphics g) {
    }
}
