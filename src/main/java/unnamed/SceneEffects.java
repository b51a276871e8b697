package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SceneEffects {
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

    public final void add(int type, int a, int b, int c, String[] cmd) {
    }

    public final void remove(int id) {
    }

    public final void save(DataOutputStream out) throws IOException {
    }

    public final int[] load(DataInputStream in) throws IOException {
        return null;
    }
}
