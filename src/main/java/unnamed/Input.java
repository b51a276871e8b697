package unnamed;

import javax.microedition.lcdui.Canvas;

// Which keys are held: 0 up, 1 left, 2 down, 3 right, 4 fire, 5 left soft key, 6 right soft key.
public final class Input {
    private static final boolean[] held = new boolean[7];

    /**
     * The game action wins; the raw key code is only tried when the key has no game action, and
     * keys matching neither are ignored.
     */
    public static void update(boolean pressed, int gameAction, int key) {
        int index = indexOf(gameAction);
        if (index == -1) {
            index = padIndexOf(key);
        }
        if (index != -1) {
            held[index] = pressed;
        }
    }

    private static int indexOf(int action) {
        switch (action) {
            case Canvas.UP:
                return 0;
            case Canvas.LEFT:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.RIGHT:
                return 3;
            case Canvas.FIRE:
                return 4;
            // -6 and -7 come in as game actions here and take the soft-key slots 5 and 6.
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                return -1;
        }
    }

    // The number keys that the touch pad sends (4, 6, 2, 8 and 0 for its centre), where the device gives them no game action.
    private static int padIndexOf(int key) {
        switch (key) {
            case Canvas.KEY_NUM2:
                return 0;
            case Canvas.KEY_NUM4:
                return 1;
            case Canvas.KEY_NUM8:
                return 2;
            case Canvas.KEY_NUM6:
                return 3;
            case Canvas.KEY_NUM0:
                return 4;
            default:
                return -1;
        }
    }

    /**
     * With clear, a press is taken once, so a held key acts a single time; without it the key
     * reads true until released.
     */
    public static boolean isDown(int index, boolean clear) {
        boolean down = held[index];
        if (clear) {
            held[index] = false;
        }
        return down;
    }

    public static void reset() {
        for (int i = 0; i < held.length; ++i) {
            held[i] = false;
        }
    }
}
