package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EffectLayer {
    public static int[] settings = {0, 7, -1, -1, -1, -1};

    public EffectLayer(GameCore core) {
    }

    public final void start(int type, int a, int b, String[] data) {
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
    }
}
