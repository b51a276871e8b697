package unnamed;

public final class BattleScreen extends BaseScreen {
    public final void start(String[] cmd, String mapName) {
    }
}
