package unnamed;

public final class WaveTable {
    public long tick;
    public int[] sine = new int[10];
}
