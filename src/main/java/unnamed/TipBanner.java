package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The tip line on the map: a strip at the top with the text running from right to left.
public final class TipBanner {
    private final String text;
    private final int textWidth;
    private int textX = 240;

    public TipBanner(String text) {
        this.text = text;
        this.textWidth = GfxUtil.textWidth(text);
    }

    public final void paint(Graphics g) {
        GfxUtil.fillBox(g, 0, 0, 240, 20, GfxUtil.colors[1]);
        g.setClip(0, 0, 240, 20);
        g.setFont(Font.getDefaultFont());
        g.setColor(GfxUtil.textColor);
        g.drawString(this.text, this.textX, 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        this.textX -= 2;
        if (this.textX + this.textWidth < 0) {
            this.textX = 240;
        }
    }
}
