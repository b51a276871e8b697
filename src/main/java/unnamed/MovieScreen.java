package unnamed;

public final class MovieScreen extends BaseScreen {
    public final void open(String name) {
    }
}
