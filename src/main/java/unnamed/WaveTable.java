package unnamed;

// The picture ripple's phase and a quarter sine: sine[i] = 8192 * sin(i * 9 degrees).
public final class WaveTable {
    private static final int[] quarterSine = new int[10];

    static {
        for (int i = 0; i < quarterSine.length; ++i) {
            quarterSine[i] = (int) (8192 * Math.sin(Math.toRadians(i * 9)));
        }
    }

    public long tick;
    public int[] sine = quarterSine;
}
