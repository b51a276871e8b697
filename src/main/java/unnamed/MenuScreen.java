package unnamed;

public final class MenuScreen extends BaseScreen {
}
