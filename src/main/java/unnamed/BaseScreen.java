package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen: each hook does nothing, so a screen overrides only the events it needs.
 */
public class BaseScreen {
    /**
     * gameAction reads this, so it has to be set before the screen gets keys.
     */
    public GameCore core;

    public void initialize() {
    }

    public void clearRefs() {
    }

    public void update() {
    }

    public void paint(Graphics g) {
    }

    public void handleKey(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onPointerPressed(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void onResume() {
    }

    public void onHide() {
    }

    // Soft keys stay as they are; everything else becomes its game action.
    public final int gameAction(int key) {
        if (key == -6 || key == -7) {
            return key;
        }
        return this.core.getGameAction(key);
    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }
}
