package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The map's scene effects; StoryGame.update and paint run and draw them.
public final class SceneEffects {
    // Weather entries get this id so that only remove(-1) takes them away.
    private static final int weatherId = -2;

    public GameCore core;
    public Vector effects = new Vector();
    public Vector particles = new Vector();
    public EffectEntry current;
    public Image particleImage;
    public WaveTable wave = new WaveTable();
    public boolean disabled;

    public SceneEffects(GameCore core) {
        this.core = core;
    }

    // 1 picture: a, b = x, y, c = id (`showimg id x y [1]`, 1 ripples it);
    // 2 sliding picture: c = id, cmd = `showimg id x y dir w h interval limit step`;
    // 3 rain: b lines per frame, c lightning interval (0 none); 4 snow: a flakes at most, b chance per 1000.
    public final void add(int type, int a, int b, int c, String[] cmd) {
        EffectEntry entry = new EffectEntry();
        entry.type = type;
        // Pictures replace the entry with the same id and weather replaces the entry of the same
        // type, so there is at most one rain and one snow.
        if (type <= 2) {
            this.remove(c);
            entry.id = c;
            entry.picture = ItemRegistry.getSprite(new StringBuffer().append("/s").append(c).append(".png").toString());
        } else {
            this.removeType(type);
            entry.id = weatherId;
        }
        switch (type) {
            case 1:
                // A -1 in [2] leaves the picture still; the ripple setup sets 0 there and keeps
                // the picture size and start position in [4..7].
                entry.params = new int[]{a, b, -1, 0, 0, 0, 0, 0};
                if (cmd.length > 4 && GfxUtil.toInt(cmd[4]) == 1 && entry.picture != null) {
                    entry.params[2] = 0;
                    entry.params[4] = entry.picture.image.getWidth();
                    entry.params[5] = entry.picture.image.getHeight();
                    entry.params[6] = a;
                    entry.params[7] = b;
                }
                break;
            case 2: {
                int direction = GfxUtil.toInt(cmd[4]);
                int width = GfxUtil.toInt(cmd[5]);
                int height = GfxUtil.toInt(cmd[6]);
                int limit = GfxUtil.toInt(cmd[8]);
                // Directions 1 and 3 slide back from the far end to 0; 0 and 2 slide forward from 0.
                int offset = direction == 1 ? limit - height : direction == 3 ? limit - width : 0;
                entry.params = new int[]{a, b, direction, width, height, offset, GfxUtil.toInt(cmd[7]), limit, GfxUtil.toInt(cmd[9])};
                // These holds are taken once here and must be given back exactly once, in
                // removeAt.
                this.core.story.busyCount++;
                this.core.story.blockCount++;
                break;
            }
            case 3:
                // {ticks to the first lightning (20 plus a random part, 0 with no lightning), 0,
                // lines per frame, a, lightning interval}.
                entry.params = new int[]{c > 0 ? GfxUtil.random(c) + 20 : 0, 0, b, a, c};
                break;
            default:
                entry.params = new int[]{a, b};
                if (this.particleImage == null) {
                    this.particleImage = GfxUtil.loadImage("/system/27.png");
                }
                break;
        }
        this.effects.addElement(entry);
    }

    public final void remove(int id) {
        // This loop walks backwards so that removeElementAt does not skip the entry after a
        // removed one.
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            EffectEntry entry = (EffectEntry) this.effects.elementAt(i);
            if (id == -1 || entry.id == id) {
                this.removeAt(i);
            }
        }
        // Only the full clear drops the snow particles and the particle image.
        if (id == -1) {
            this.particles.removeAllElements();
            this.particleImage = null;
        }
    }

    private void removeType(int type) {
        for (int i = this.effects.size() - 1; i >= 0; --i) {
            if (((EffectEntry) this.effects.elementAt(i)).type == type) {
                this.removeAt(i);
            }
        }
    }

    private void removeAt(int i) {
        EffectEntry entry = (EffectEntry) this.effects.elementAt(i);
        // A sliding picture still moving holds the script; let it go.
        if (entry.type == 2 && entry.params[2] != 255) {
            this.core.story.busyCount--;
            this.core.story.blockCount--;
        }
        if (entry == this.current) {
            this.current = null;
        }
        this.effects.removeElementAt(i);
    }

    // The rain entry: true and its five params, or false.
    public final void save(DataOutputStream out) throws IOException {
        // Only the first rain entry is written, so pictures and snow are not saved.
        for (int i = 0; i < this.effects.size(); ++i) {
            EffectEntry entry = (EffectEntry) this.effects.elementAt(i);
            if (entry.type == 3) {
                out.writeBoolean(true);
                for (int k = 0; k < 5; ++k) {
                    out.writeInt(entry.params[k]);
                }
                return;
            }
        }
        out.writeBoolean(false);
    }

    /**
     * This returns null when no rain was saved; the caller rebuilds rain from these params.
     */
    public final int[] load(DataInputStream in) throws IOException {
        if (!in.readBoolean()) {
            return null;
        }
        int[] params = new int[5];
        for (int k = 0; k < 5; ++k) {
            params[k] = in.readInt();
        }
        return params;
    }
}
