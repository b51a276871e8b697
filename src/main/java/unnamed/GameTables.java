package unnamed;

public final class GameTables {
    // Exp needed to go from level n to level n + 1.
    public static final int[] levelExp = new int[GfxUtil.maxLevel + 2];
    // Pixels per tick for each `cspeed` mode.
    public static final int[] speeds = {1, 2, 3, 4, 6, 8, 12};

    static {
        for (int n = 0; n < levelExp.length; ++n) {
            levelExp[n] = 20 * (n + 1) * (n + 2);
        }
    }
}
