package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EffectsTest extends GameHarness {
    // The frame as the canvas draws it; a draw that races the host's own paint is tried again.
    static int[] frame() {
        // A draw that throws is tried again, up to 20 times in all.
        for (int tries = 0; ; ++tries) {
            try {
                Image image = Image.createImage(240, 320);
                // The fill colour shows any pixel the paint left undrawn.
                image.getGraphics().setColor(0x123456);
                image.getGraphics().fillRect(0, 0, 240, 320);
                story.paint(image.getGraphics());
                int[] rgb = new int[240 * 320];
                image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                return rgb;
            } catch (RuntimeException ex) {
                assertTrue(ex.toString(), tries < 20);
            }
        }
    }

    static int pixel(int x, int y) {
        // The mask drops the alpha byte.
        return frame()[y * 240 + x] & 0xffffff;
    }

    static void waitPixel(String what, int x, int y, int rgb) {
        waitFor(what, () -> pixel(x, y) == rgb);
    }

    static int whitePixels() {
        int n = 0;
        for (int rgb : frame()) {
            n += (rgb & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return n;
    }

    // Runs the command with `money,1` after it: the money waits while the command holds the script.
    static long held(String command) {
        int money = story.money;
        long start = System.currentTimeMillis();
        story.queueScript(GfxUtil.splitScript(command + "/money,1", '/', ','), false);
        // The test waits for the hold before checking that the money is still unchanged.
        waitFor(command + " to hold the script", () -> story.busyCount > 0);
        assertEquals(command, money, story.money);
        waitFor(command + " to let the script go on", () -> story.money == money + 1);
        // The elapsed time includes the waiting, so callers check only lower bounds.
        return System.currentTimeMillis() - start;
    }

    @Test
    public void timedEffectsHoldTheScriptAndAFadeOutStaysBlackUntilTheFadeIn() {
        startNewGame();
        int grass = pixel(2, 2);
        // Effect id and the ticks (60 ms) it holds the script.
        for (int[] effect : new int[][]{{0, 12}, {1, 12}, {4, 60}, {8, 4}, {2, 8}}) {
            // Allowing (ticks - 1) x 60 ms leaves one tick of slack. For example, 12 ticks need at
            // least 660 ms.
            assertTrue("effect " + effect[0], held("effect," + effect[0]) >= (effect[1] - 1) * 60L);
        }
        // After effect 2 the view stays black until effect 3.
        waitPixel("black after the fade out", 2, 2, 0);
        assertTrue(held("effect,3") >= 7 * 60L);
        waitPixel("the map after the fade in", 2, 2, grass);
    }

    @Test
    public void sceneChangeAndFightAreLedInByTheirTransitions() {
        startNewGame();
        story.queueScript(new String[]{"delay", "30"}, false);
        // This waits until the delay has taken its command so that the next two are seen queued.
        waitFor("the delay", () -> story.delay > 0 && story.commandQueue.list.count == 0);
        story.queueScript(GfxUtil.splitScript("scene,2,1,8,2/fight,101", '/', ','), false);
        StringBuffer queued = new StringBuffer();
        for (int i = 0; i < story.commandQueue.list.count; ++i) {
            queued.append(String.join(",", (String[]) story.commandQueue.list.items[i])).append('/');
        }
        // A scene change is led in by effect 0, and a fight by effect 10.
        assertEquals("effect,0/scene,2,1,8,2/effect,10/fight,101/", queued.toString());
        // A count of 1 means only the fight is left, behind its transition.
        waitFor("scene 2", () -> core.mapScreen.sceneId == 2 && story.commandQueue.list.count == 1);
        long start = System.currentTimeMillis();
        assertTrue(story.busyCount > 0 && story.currentState == 4);
        waitFor("the battle", () -> story.currentState == 3);
        // Effect 10 holds the script for at least 10 ticks.
        assertTrue(System.currentTimeMillis() - start >= 10 * 60L);
        long end = System.currentTimeMillis() + 15000L;
        while (story.currentState == 3 && System.currentTimeMillis() < end) {
            press(Canvas.FIRE);
        }
        answerAll();
        assertEquals(4, story.currentState);
    }

    @Test
    public void barsTintAndShakeStayUntilTurnedOff() {
        startNewGame();
        int top = pixel(60, 2);
        int grass = pixel(40, 147);
        int path = pixel(40, 148);
        held("setwide,40");
        waitPixel("the top bar", 60, 2, 0);
        // The bottom bar is drawn as well as the top one.
        assertEquals(0, pixel(60, 317));
        // The bars leave the middle of the view as it is.
        assertEquals(path, pixel(40, 148));
        held("setwide,0");
        waitPixel("no bars", 60, 2, top);

        assertTrue(held("salpha,128,0,0,255") >= 30 * 60L);
        // A blue tint raises the blue byte of the grass.
        assertTrue(pixel(40, 147) != grass && (pixel(40, 147) & 0xff) > (grass & 0xff));
        run("salpha,0");
        waitPixel("no tint", 40, 147, grass);

        run("vibra,1");
        waitFor("the view to shake", () -> pixel(40, 147) != grass || pixel(40, 148) != path);
        run("vibra,0");
        // With vibra off, ten frames 60 ms apart stay still.
        for (int i = 0; i < 10; ++i, pause(60L)) {
            assertEquals(grass, pixel(40, 147));
            assertEquals(path, pixel(40, 148));
        }
    }

    @Test
    public void listRollsItsLinesInTheSetlistWindowHoldingTheScript() {
        startNewGame();
        int corner = pixel(2, 2);
        int inside = pixel(11, 21);
        run("setlist,10,20,220,280");
        int money = story.money;
        story.queueScript(GfxUtil.splitScript("list,第一行,第二行/money,1", '/', ','), false);
        waitPixel("the roll's window", 11, 21, 0);
        assertEquals(corner, pixel(2, 2));
        assertEquals(money, story.money);
        waitFor("the script to go on", () -> story.money == money + 1);
        waitPixel("the map again", 11, 21, inside);
        run("setlist,reset");
        // These are the values setlist,reset restores.
        assertArrayEquals(new int[]{0, 7, -1, -1, -1, -1}, EffectLayer.settings);
    }

    @Test
    public void picturesShowSlideAndGo() {
        startNewGame();
        int ground = pixel(15, 25);
        int beside = pixel(60, 25);
        run("loadimg,1/showimg,1,10,20");
        waitPixel("the picture", 15, 25, 0x6080a0);
        run("showimg,1");
        waitPixel("the picture gone", 15, 25, ground);

        // A 40 x 40 window slides right over the 120 x 80 picture, 20 pixels every 2 ticks, to its end.
        assertTrue(held("showimg,1,10,20,2,40,40,1,120,20") >= 8 * 60L);
        waitPixel("the window's last view", 15, 25, 0x6080a0);
        // The pixel at x 60 lies outside the 40-wide window that starts at x 10.
        assertEquals(beside, pixel(60, 25));
        // After freeimg, showimg draws nothing.
        run("showimg,1/freeimg,1/showimg,1,10,20");
        assertEquals(ground, pixel(15, 25));
        run("showimg,1");

        run("loadimg,1/showimg,1,10,20,1");
        waitPixel("the rippling picture", 15, 25, 0x6080a0);
        // FIRE dismisses a rippling picture.
        press(Canvas.FIRE);
        waitPixel("the picture dismissed", 15, 25, ground);
        run("freeimg,1");
    }

    @Test
    public void rainAndSnowFallUntilStoppedAndRainComesBackWithASavedGame() {
        startNewGame();
        assertEquals(0, whitePixels());
        run("seffect,1,40");
        waitFor("rain", () -> whitePixels() > 100);
        run("seffect,-1");
        waitFor("no rain", () -> whitePixels() == 0);
        run("seffect,2,60,1000");
        waitFor("snow", () -> whitePixels() > 0);
        run("seffect,-1");
        waitFor("no snow", () -> whitePixels() == 0);

        // The load returns 1 in lastValue, and the saved rain params bring the rain back.
        run("seffect,1,40/save,4/seffect,-1/load,4");
        assertEquals(1, story.lastValue);
        waitFor("the rain of the saved game", () -> whitePixels() > 100);
        run("seffect,-1");
    }

    @Test
    public void movieLeavesTheStoryAndComesBackWhereItLeft() {
        startNewGame();
        MapScreen map = core.mapScreen;
        // For each name, the script must wait and then come back to the same map.
        for (String name : new String[]{"1", "9"}) {
            int money = story.money;
            story.queueScript(GfxUtil.splitScript("movie," + name + "/money,1", '/', ','), false);
            waitFor("the movie", () -> core.current == core.movieScreen);
            assertEquals(money, story.money);
            waitFor("the story again", () -> story.money == money + 1);
            assertSame(story, core.current);
            assertSame(map, core.mapScreen);
            assertEquals(4, story.currentState);
            // The movie leaves no hold or block behind.
            assertEquals(0, story.busyCount + story.blockCount);
            assertEquals(6, player().tileX);
        }
    }
}
