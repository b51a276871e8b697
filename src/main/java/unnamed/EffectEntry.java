package unnamed;

public final class EffectEntry {
    public int type, tick, id;
    public int[] params;
    public Sprite picture;
}
