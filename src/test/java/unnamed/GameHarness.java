package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the real program once, as MicroEmulator does, and drives it through its own canvas and story.
public abstract class GameHarness {
    protected static GameCore core;
    protected static StoryGame story;

    @BeforeClass
    public static void startGame() {
        if (GameCore.instance == null) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "Engine.Midlet"}));
            host.setDaemon(true);
            host.start();
        }
        waitFor("the title menu", () -> GameCore.instance != null && GameCore.instance.story != null
                && GameCore.instance.story.currentState == 0 && ItemRegistry.getScript(0) != null);
        core = GameCore.instance;
        story = core.story;
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20L);
        }
    }

    protected static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    // Runs a script (commands split by '/', arguments by ',') and waits until the story has run it all.
    protected static void run(String script) {
        story.queueScript(GfxUtil.splitScript(script, '/', ','), false);
        waitIdle();
    }

    protected static void waitIdle() {
        waitFor("the script to finish", () -> story.commandQueue.list.count == 0 && story.busyCount == 0 && !story.textBox.visible);
    }

    // Presses and releases a key as the phone does; action is a Canvas game action, or -6 / -7.
    protected static void press(int action) {
        int key = action < 0 ? action : core.getKeyCode(action);
        core.keyPressed(key);
        pause(80L);
        core.keyReleased(key);
        pause(80L);
    }

    // A party of two in scene 1 at (x, y), on the map, with nothing queued.
    protected static void enterScene(int scene, int x, int y) {
        story.commandQueue.clear();
        run("trigger,0");
    }
}
