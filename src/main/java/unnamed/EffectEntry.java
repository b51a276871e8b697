package unnamed;

// One scene effect: a picture (type 1), a sliding picture (2), rain (3) or snow (4).
public final class EffectEntry {
    public int type, tick, id;
    public int[] params;
    public Sprite picture;
}
