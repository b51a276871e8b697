package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Full-screen effects drawn over the active screen: one timed effect at a time, plus the
// `setwide` bars and the black left by a fade out, which stay until changed.
public final class EffectLayer {
    // The `list` roll (`setlist x y w h` / `setlist reset`): [0] 1 = custom window, [1] speed in
    // quarter pixels per tick (setlist makes it h / 20: the window is crossed in 80 ticks),
    // [2..5] the window x, y, w, h (-1 when not custom: the whole screen).
    public static int[] settings = {0, 7, -1, -1, -1, -1};

    private static final int fadeTicks = 8;
    private static final int markTicks = 12;
    private static final int barStep = 4;

    private final GameCore core;
    // The timed effect: its type (-1 none), ticks run, ticks drawn, ticks that hold the script.
    private int type = -1;
    private int tick;
    private int length;
    private int holdTicks;
    private boolean holding;
    private int a;
    private int b;
    private String[] lines;
    private int rollX, rollY, rollW, rollH, rollSpeed, lineHeight;
    private int barHeight;
    private boolean black;

    public EffectLayer(GameCore core) {
        this.core = core;
    }

    // 0/1 ring growing/shrinking at a, b; 2 fade out (the black stays); 3 fade in; 4 white flash
    // fading over a ticks; 5 bars of height a; 6 fade out then in; 7 tint to alpha a at speed b;
    // 8 quick flash; 10 battle transition; 20 roll data[1..] up the screen.
    public final void start(int type, int a, int b, String[] data) {
        this.type = type;
        this.tick = 0;
        this.a = a;
        this.b = b;
        switch (type) {
            case 0:
            case 1:
                this.length = markTicks;
                break;
            case 2:
                this.length = fadeTicks;
                break;
            case 3:
                this.black = false;
                this.length = fadeTicks;
                break;
            case 4:
                this.length = a;
                break;
            case 5:
                this.length = (Math.abs(a - this.barHeight) + barStep - 1) / barStep;
                break;
            case 6:
                this.black = false;
                this.length = fadeTicks * 2;
                this.holdTicks = fadeTicks;
                break;
            case 7:
                GfxUtil.tintAlpha = 0;
                GfxUtil.tintStep = Math.max(1, b) << 2;
                this.core.mapScreen.tinted = false;
                this.length = (a + GfxUtil.tintStep - 1) / GfxUtil.tintStep;
                break;
            case 8:
                this.length = 4;
                break;
            case 10:
                this.length = 16;
                this.holdTicks = 14;
                break;
            case 20:
                this.lines = data;
                boolean custom = settings[0] == 1;
                this.rollX = custom ? settings[2] : 0;
                this.rollY = custom ? settings[3] : 0;
                this.rollW = custom ? settings[4] : 240;
                this.rollH = custom ? settings[5] : 320;
                this.rollSpeed = Math.max(1, settings[1]);
                this.lineHeight = Font.getDefaultFont().getHeight() + 4;
                this.length = ((this.rollH + (data.length - 1) * this.lineHeight) * 4 + this.rollSpeed - 1) / this.rollSpeed;
                break;
            default:
                this.length = 0;
                break;
        }
        if (type != 6 && type != 10) {
            this.holdTicks = this.length;
        }
        if (this.length <= 0) {
            this.finish();
            return;
        }
        this.holding = true;
        this.core.story.busyCount++;
        this.core.story.blockCount++;
    }

    public final void update() {
        // The title screen never stays under a fade-out's black or the bars.
        if (this.core.story.currentState == 0) {
            this.black = false;
            this.barHeight = 0;
        }
        if (this.type < 0) {
            return;
        }
        ++this.tick;
        if (this.type == 5) {
            this.barHeight = this.a > this.barHeight ? Math.min(this.a, this.barHeight + barStep) : Math.max(this.a, this.barHeight - barStep);
        } else if (this.type == 7) {
            GfxUtil.tintAlpha = Math.min(this.a, GfxUtil.tintAlpha + GfxUtil.tintStep);
        }
        if (this.holding && this.tick >= this.holdTicks) {
            this.holding = false;
            this.core.story.busyCount--;
            this.core.story.blockCount--;
        }
        if (this.tick >= this.length) {
            this.finish();
        }
    }

    private void finish() {
        if (this.type == 2) {
            this.black = true;
        } else if (this.type == 5) {
            this.barHeight = this.a;
        } else if (this.type == 7) {
            GfxUtil.tintAlpha = this.a;
            this.core.mapScreen.tinted = true;
        }
        this.type = -1;
        this.lines = null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (this.black) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        if (this.barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, this.barHeight);
            g.fillRect(0, 320 - this.barHeight, 240, this.barHeight);
        }
        int t = this.tick;
        switch (this.type) {
            case 0:
            case 1: {
                int radius = 4 + (this.type == 0 ? t : markTicks - t) * 4;
                g.setColor(0xffffff);
                g.drawArc(this.a - radius, this.b - radius, radius * 2, radius * 2, 0, 360);
                g.drawArc(this.a - radius + 1, this.b - radius + 1, radius * 2 - 2, radius * 2 - 2, 0, 360);
                break;
            }
            case 2:
                DrawUtil.shade(g, (255 * t / fadeTicks) << 24, 0, 0, 240, 320);
                break;
            case 3:
                DrawUtil.shade(g, (255 * (fadeTicks - t) / fadeTicks) << 24, 0, 0, 240, 320);
                break;
            case 4:
            case 8:
                DrawUtil.shade(g, (255 * (this.length - t) / this.length) << 24 | 0xffffff, 0, 0, 240, 320);
                break;
            case 6:
                DrawUtil.shade(g, (255 * (t <= fadeTicks ? t : 2 * fadeTicks - t) / fadeTicks) << 24, 0, 0, 240, 320);
                break;
            case 7:
                DrawUtil.shade(g, GfxUtil.tintAlpha << 24 | GfxUtil.tintColor[0] << 16 | GfxUtil.tintColor[1] << 8 | GfxUtil.tintColor[2], 0, 0, 240, 320);
                break;
            case 10:
                // Three white flashes, then black closing in from top and bottom.
                if (t < 6) {
                    if ((t & 1) == 0) {
                        DrawUtil.shade(g, 0xc8ffffff, 0, 0, 240, 320);
                    }
                } else {
                    int h = Math.min(160, 160 * (t - 5) / 8);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, h);
                    g.fillRect(0, 320 - h, 240, h);
                }
                break;
            case 20: {
                g.setColor(0);
                g.fillRect(this.rollX, this.rollY, this.rollW, this.rollH);
                g.clipRect(this.rollX, this.rollY, this.rollW, this.rollH);
                g.setColor(0xffffff);
                g.setFont(Font.getDefaultFont());
                int y = this.rollY + this.rollH - t * this.rollSpeed / 4;
                for (int i = 1; i < this.lines.length; ++i, y += this.lineHeight) {
                    if (y > -this.lineHeight && y < 320) {
                        g.drawString(this.lines[i], this.rollX + this.rollW / 2, y, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                g.setClip(0, 0, 240, 320);
                break;
            }
            default:
                break;
        }
    }
}
