package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet {
    public SpriteSheet(String sp2Path, String imageBase, boolean loop) {
    }

    public final void setAnimation(int animation) {
    }

    public final int getState() {
        return 0;
    }

    public final int frame() {
        return 0;
    }

    public final int pointX(int frame, int index) {
        return 0;
    }

    public final int pointY(int frame, int index) {
        return 0;
    }

    public final int rectX(int frame, int index) {
        return 0;
    }

    public final int rectY(int frame, int index) {
        return 0;
    }

    public final int rectW(int frame, int index) {
        return 0;
    }

    public final int rectH(int frame, int index) {
        return 0;
    }

    public final int frameHeight(int frame) {
        return 0;
    }

    public final void draw(Graphics g, int x, int y) {
    }

    public final void start() {
    }

    public final void release() {
    }
}
