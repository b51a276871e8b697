package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartupTest extends GameHarness {
    @Test
    public void titleMenuComesUpAfterInitAndMovesBetweenItsChoices() {
        assertEquals(0, story.currentState);
        assertNotNull(ItemRegistry.getItem(1));
        MenuScreen menu = core.menuScreen;
        assertEquals(0, menu.choice);
        press(Canvas.DOWN);
        assertEquals(1, menu.choice);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(0, menu.choice);
        press(Canvas.UP);
        assertEquals(2, menu.choice);
        press(Canvas.UP);
        press(Canvas.UP);
    }
}
