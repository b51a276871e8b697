package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts the real program once, as MicroEmulator does, and drives it through its own canvas and story.
public abstract class GameHarness {
    protected static GameCore core;
    protected static StoryGame story;

    @BeforeClass
    public static void startGame() {
        // Only the first test class in a JVM starts the emulator; later classes reuse the running
        // GameCore and skip the title check, since an earlier class may have left the game
        // elsewhere.
        boolean fresh = GameCore.instance == null;
        if (fresh) {
            Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                    "--propertiesjad", "src/test/resources/game.jad", "Engine.Midlet"}));
            // A daemon thread does not keep the JVM alive once the tests end.
            host.setDaemon(true);
            host.start();
        }
        // Script 0 must be registered too, or a new game would start before its scripts are
        // loaded.
        waitFor("the title menu", () -> GameCore.instance != null && GameCore.instance.story != null
                && (!fresh || GameCore.instance.story.currentState == 0) && ItemRegistry.getScript(0) != null);
        core = GameCore.instance;
        story = core.story;
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // After 15 seconds the test fails with the description instead of hanging.
        long end = System.currentTimeMillis() + 15000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20L);
        }
    }

    // A screen change finishes a little after the state number changes; keys are ignored until then.
    protected static void settle() {
        pause(200L);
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

    // The story takes a command off the queue before running it: idle is idle twice, a few ticks apart.
    protected static void waitIdle() {
        for (int i = 0; i < 2; ++i) {
            waitFor("the script to finish", () -> story.commandQueue.list.count == 0 && story.busyCount == 0 && !story.textBox.visible
                    && !story.busy);
            pause(150L);
        }
    }

    // Presses and releases a key as the phone does; action is a Canvas game action, or -6 / -7.
    protected static void press(int action) {
        // Negative values are raw key codes (the two soft keys) and are sent unmapped.
        int key = action < 0 ? action : core.getKeyCode(action);
        core.keyPressed(key);
        // Press and release are 80 ms apart, so the game sees the key held and then let go.
        pause(80L);
        core.keyReleased(key);
        pause(80L);
    }

    // Presses fire until every text box of the running script is answered (the first choice is taken).
    protected static void answerAll() {
        long end = System.currentTimeMillis() + 20000L;
        while (story.commandQueue.list.count > 0 || story.busyCount > 0 || story.textBox.visible || story.busy) {
            assertTrue("the script did not finish", System.currentTimeMillis() < end);
            // Fire is never pressed on a centered box; the loop only waits for it to close.
            if (story.textBox.visible && !story.textBox.centered) {
                press(Canvas.FIRE);
            } else {
                pause(40L);
            }
        }
    }

    // Back to the title, then a new game as the player starts it: the party of two on scene 1's path.
    protected static void startNewGame() {
        story.queueScript(new String[]{"reset"}, false);
        waitFor("the title", () -> story.currentState == 0 && story.commandQueue.list.count == 0);
        settle();
        // The title cursor is put on its first entry, so fire starts a new game.
        core.menuScreen.choice = 0;
        // The title ignores keys while a loaded game's fade still runs.
        waitFor("the map", () -> {
            // Fire is pressed only while the title is idle, and again on each poll until the map
            // shows.
            if (story.currentState == 0 && story.commandQueue.list.count == 0) {
                press(Canvas.FIRE);
            }
            return story.currentState == 4;
        });
        answerAll();
    }

    protected static MapSprite player() {
        return core.mapScreen.getSprite(0);
    }

    protected static Unit member(int index) {
        return (Unit) story.activeUnits.elementAt(index);
    }
}
