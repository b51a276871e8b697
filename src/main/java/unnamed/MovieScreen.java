package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The `movie` command: /movie/<name>.png, 240-wide frames side by side, then back to the story.
public final class MovieScreen extends BaseScreen {
    private static final int ticksPerFrame = 2;

    private Image image;
    private int frames;
    private int tick;
    private boolean done;

    public final void open(String name) {
        this.image = GfxUtil.loadImage(new StringBuffer().append("/movie/").append(name).append(".png").toString());
        // A missing movie shows one black frame.
        this.frames = this.image == null ? 1 : Math.max(1, this.image.getWidth() / 240);
        this.tick = 0;
        this.done = false;
    }

    public final void clearRefs() {
        this.image = null;
    }

    public final void update() {
        // The movie ends once every frame has had ticksPerFrame updates. For example, 3 frames end
        // on the 6th update, and a missing movie ends on the 2nd.
        if (++this.tick >= this.frames * ticksPerFrame) {
            this.finish();
        }
    }

    public final void handleKey(int key) {
        this.finish();
    }

    /**
     * A key and the timer can both call this; done lets only the first one switch to the story.
     */
    private synchronized void finish() {
        if (!this.done) {
            this.done = true;
            this.core.show(this.core.story);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        Image frameImage = this.image;
        if (frameImage != null) {
            // The tick can keep rising after the finish, so the frame index is held at the last
            // frame.
            int frame = Math.min(this.tick / ticksPerFrame, this.frames - 1);
            DrawUtil.drawClip(g, frameImage, 0, (320 - frameImage.getHeight()) / 2, frame * 240, 0, 240, frameImage.getHeight(), 0);
        }
    }
}
