package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas {
    /**
     * Set to the most recently constructed GameCore.
     */
    public static GameCore instance;
    public StoryGame story;
    public MenuScreen menuScreen;
    public InventoryScreen inventoryScreen;
    public ShopScreen shopScreen;
    public BattleScreen battleScreen;
    public MapScreen mapScreen;
    public MovieScreen movieScreen;
    public Sound sound;
    public BaseScreen current;
    private boolean loading;

    public GameCore() {
        instance = this;
        setFullScreenMode(true);
        this.sound = new Sound();
        this.movieScreen = new MovieScreen();
        this.movieScreen.core = this;
    }

    /**
     * The old screen frees its references before the new one initializes, so shared pictures are
     * released first.
     */
    public final void show(BaseScreen screen) {
        if (this.current != null) {
            this.current.clearRefs();
        }
        this.current = screen;
        screen.initialize();
    }

    public final void setLoading(boolean loading) {
        this.loading = loading;
    }

    // The `reset` command: back to the title.
    public final void returnToTitle() {
        // The queue is cleared first so that pending commands do not run after the title appears.
        this.story.commandQueue.clear();
        this.story.changeState(0);
    }

    protected final void paint(Graphics g) {
        if (this.current == null) {
            return;
        }
        // While loading, the load screen paints instead, but only when paintLoadScreen reports
        // that it drew.
        if (this.loading && this.story.paintLoadScreen(g)) {
            return;
        }
        this.current.paint(g);
    }

    protected final void keyPressed(int key) {
        if (this.current != null) {
            this.current.handleKey(key);
        }
    }

    protected final void keyReleased(int key) {
        if (this.current != null) {
            this.current.onKeyReleased(key);
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (this.current != null) {
            this.current.onPointerPressed(x, y);
        }
    }

    // A tap on the pad holds its key until the finger lifts.
    protected final void pointerReleased(int x, int y) {
        Input.reset();
    }

    protected final void pointerDragged(int x, int y) {
        if (this.current != null) {
            this.current.onPointerDragged(x, y);
        }
    }

    protected final void showNotify() {
        if (this.current != null) {
            this.current.onResume();
        }
    }

    protected final void hideNotify() {
        if (this.current != null) {
            this.current.onHide();
        }
    }
}
