package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A .sp2 layout: animations of frames; each frame a region of the image, its offset from the
// anchor, and reference points and rectangles (relative to the anchor).
public final class SpriteSheet {
    private Image image;
    // [animation][frame] = {x, y, w, h, dx, dy}
    private short[][][] frames;
    // [animation][frame][point] = {x, y}
    private short[][][][] points;
    // [animation][frame][rect] = {x, y, w, h}
    private short[][][][] rects;
    private final boolean loop;
    private int animation;
    private int frame;

    /**
     * The .sp2 layout is as follows: a byte holds the number of animations, and each animation
     * begins with a byte holding its frame count. Each frame has 6 shorts, then a byte point count
     * with 2 shorts per point, then a byte rect count with 4 shorts per rect.
     */
    public SpriteSheet(String sp2Path, String imageBase, boolean loop) {
        this.loop = loop;
        this.image = GfxUtil.loadImage(new StringBuffer().append(imageBase).append(".png").toString());
        try {
            DataInputStream in = new DataInputStream(SpriteSheet.class.getResourceAsStream(sp2Path));
            int animations = in.readByte();
            this.frames = new short[animations][][];
            this.points = new short[animations][][][];
            this.rects = new short[animations][][][];
            for (int a = 0; a < animations; ++a) {
                int count = in.readByte();
                this.frames[a] = new short[count][];
                this.points[a] = new short[count][][];
                this.rects[a] = new short[count][][];
                for (int f = 0; f < count; ++f) {
                    this.frames[a][f] = readShorts(in, 6);
                    this.points[a][f] = new short[in.readByte()][];
                    for (int p = 0; p < this.points[a][f].length; ++p) {
                        this.points[a][f][p] = readShorts(in, 2);
                    }
                    this.rects[a][f] = new short[in.readByte()][];
                    for (int r = 0; r < this.rects[a][f].length; ++r) {
                        this.rects[a][f][r] = readShorts(in, 4);
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
            GfxUtil.log(new StringBuffer().append("sp2 ").append(sp2Path).append(' ').append(ex).toString());
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    public final void setAnimation(int animation) {
        // The frame is reset so that a shorter animation is never indexed past its end.
        this.animation = animation;
        this.frame = 0;
    }

    public final int getAnimation() {
        return this.animation;
    }

    public final int frame() {
        return this.frame;
    }

    /**
     * Point and rect lookups take the frame as an argument but always use the current animation.
     */
    public final int pointX(int frame, int index) {
        return this.points[this.animation][frame][index][0];
    }

    public final int pointY(int frame, int index) {
        return this.points[this.animation][frame][index][1];
    }

    public final int rectX(int frame, int index) {
        return this.rects[this.animation][frame][index][0];
    }

    public final int rectY(int frame, int index) {
        return this.rects[this.animation][frame][index][1];
    }

    public final int rectW(int frame, int index) {
        return this.rects[this.animation][frame][index][2];
    }

    public final int rectH(int frame, int index) {
        return this.rects[this.animation][frame][index][3];
    }

    public final int frameHeight(int frame) {
        // The frame wraps modulo the frame count. For example, frame 5 of 4 frames reads frame 1.
        return this.frames[this.animation][frame % this.frames[this.animation].length][3];
    }

    public final void draw(Graphics g, int x, int y) {
        short[] region = this.frames[this.animation][this.frame];
        if (this.image != null) {
            // The clip is the frame box at the anchor plus its offset, and the whole image is
            // shifted so the region lands in it. For example, region {32,0,16,24,-8,-24} at
            // (100,200) clips 92,176 at 16x24 and draws the image at 60,176.
            g.setClip(x + region[4], y + region[5], region[2], region[3]);
            g.drawImage(this.image, x + region[4] - region[0], y + region[5] - region[1], Graphics.TOP | Graphics.LEFT);
        }
        // The full-screen clip is restored for whatever draws next.
        g.setClip(0, 0, 240, 320);
    }

    // One animation step.
    public final void nextFrame() {
        if (++this.frame >= this.frames[this.animation].length) {
            // A sheet that does not loop stays on its last frame.
            this.frame = this.loop ? 0 : this.frames[this.animation].length - 1;
        }
    }

    public final void release() {
        this.image = null;
    }
}
