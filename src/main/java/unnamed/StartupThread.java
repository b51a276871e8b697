/*
 * Builds the game canvas and the story, links each to the other and shows the story, then runs the
 * game loop. Each pass updates the current screen, repaints, and waits for the paint to finish,
 * aiming at one pass every 60 ms.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import Engine.Midlet;

public final class StartupThread extends Thread {
    private static final long TICK_MILLIS = 60L;

    public final void run() {
        GameCore core = new GameCore();
        Display.getDisplay(Midlet.instance).setCurrent(core);
        StoryGame story = new StoryGame();
        story.core = core;
        core.story = story;
        core.show(story);
        while (true) {
            long start = System.currentTimeMillis();
            try {
                core.current.update();
                core.repaint();
                core.serviceRepaints();
            } catch (Exception ex) {
                GfxUtil.log(new StringBuffer().append("tick ").append(ex).toString());
            }
            long rest = TICK_MILLIS - (System.currentTimeMillis() - start);
            try {
                // Sleeps at least 5 ms even when a pass took longer than the tick.
                Thread.sleep(rest > 5L ? rest : 5L);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }
}
