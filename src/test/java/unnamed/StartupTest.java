package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest extends GameHarness {
    @Test
    public void titleMenuComesUpAfterInitAndMovesBetweenItsChoices() {
        startNewGame();
        // Reset leads from the started game to the title.
        story.queueScript(new String[]{"reset"}, false);
        waitFor("the title", () -> story.currentState == 0);
        settle();
        assertNotNull(ItemRegistry.getItem(1));
        MenuScreen menu = core.menuScreen;
        assertEquals(0, menu.choice);
        // Three choices that wrap: DOWN from 2 goes to 0, and UP from 0 goes to 2.
        press(Canvas.DOWN);
        assertEquals(1, menu.choice);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(0, menu.choice);
        press(Canvas.UP);
        assertEquals(2, menu.choice);
    }

    @Test
    public void newGameRunsScriptZeroOntoTheMap() {
        startNewGame();
        assertEquals(4, story.currentState);
        assertEquals(2, story.activeUnits.size());
        // The new game starts the player on tile (6,8).
        assertEquals(6, player().tileX);
        assertEquals(8, player().tileY);
    }
}
