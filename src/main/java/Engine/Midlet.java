/*
 * Hands the MIDlet lifecycle to the game: the constructor stores the running instance statically,
 * startApp starts the story only once, and quit and getProperty both go through that stored
 * instance.
 */
package Engine;

import javax.microedition.midlet.MIDlet;

import unnamed.StoryGame;

public final class Midlet extends MIDlet {
    public static Midlet instance;

    public Midlet() {
        instance = this;
    }

    protected final void startApp() {
        if (!StoryGame.started) {
            StoryGame.startGame();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.notifyDestroyed();
    }

    // Reads the suite's manifest/JAD.
    public static String getProperty(String name) {
        return instance.getAppProperty(name);
    }
}
