package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TipBanner {
    public TipBanner(String text) {
    }

    public final void paint(Graphics g) {
    }
}
