package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

public class ScriptTest extends GameHarness {
    // Queues without waiting, for boxes the test presses keys in.
    private static void queue(String script) {
        story.queueScript(GfxUtil.splitScript(script, '/', ','), false);
    }

    private static int mem(int n) {
        return story.memory[n];
    }

    // A region of the emulator's screen, read until two reads agree (no half-painted frame).
    private static int[] screen(int x, int y, int w, int h) {
        int[] last = null;
        // Up to 25 reads 100 ms apart, which is about 2.5 s, before the test fails.
        for (int i = 0; i < 25; ++i) {
            pause(100L);
            MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, x, y, w, h);
            if (Arrays.equals(pixels, last)) {
                return pixels;
            }
            last = pixels;
        }
        fail("the screen did not settle");
        return null;
    }

    private static int pixel(int x, int y) {
        // Drops alpha so the result compares with plain 0xRRGGBB values such as 0xc80000.
        return screen(x, y, 1, 1)[0] & 0xffffff;
    }

    @Test
    public void sayRevealsALongTextPageByPageAndTheScriptGoesOnAfterTheLastPage() {
        startNewGame();
        run("var,mem[90]=0");
        // $$4 is replaced by the name of item 4.
        queue("say,-1,$$4 is the first line\\nthen the second line\\nand the third line\\nfourth line\\nfifth line/var,mem[90]=1");
        waitFor("the box", () -> story.textBox.visible);
        TextBox box = story.textBox;
        assertTrue(box.text.startsWith(ItemRegistry.getItem(4).name + " is the first"));
        waitFor("the first characters", () -> box.revealPos > 0);
        int shown = box.revealPos;
        pause(200L);
        assertTrue("reveals a little each frame", box.revealPos > shown && box.revealPos < box.textLength);
        int pageEnd = 0;
        for (int i = 0; i < box.rows; ++i) {
            // Each row break is the two characters backslash and n, hence the +2. A page ends
            // after the break of its last row.
            pageEnd = box.text.indexOf("\\n", pageEnd) + 2;
        }
        assertEquals("a page is its rows, each ended by \\n", pageEnd, box.textLength);
        // The first fire only completes the reveal; shownChars moves on the next one.
        press(Canvas.FIRE);
        assertEquals("fire shows the whole page", box.textLength, box.revealPos);
        assertEquals(0, box.shownChars);
        press(Canvas.FIRE);
        assertEquals("the next fire turns the page", pageEnd, box.shownChars);
        assertTrue(box.visible);
        assertEquals(0, mem(90));
        // On the last page, one fire completes the reveal and the next closes the box.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitFor("the script after the last page", () -> !box.visible && mem(90) == 1);
        // A "$$" with no number after it is plain text.
        queue("say,-1,5$$ off");
        waitFor("the box with a bare $$", () -> box.visible && "5$$ off".equals(box.text));
        answerAll();
    }

    @Test
    public void newGameChoiceWrapsWithUpAndDownAndFireTakesItsBranch() {
        run("aplayer,1");
        story.queueScript(new String[]{"reset"}, false);
        // Waits for the queue to drain as well, so that no queued command acts on the title.
        waitFor("the title", () -> story.currentState == 0 && story.commandQueue.list.count == 0);
        settle();
        // Choice 0 is the new game.
        core.menuScreen.choice = 0;
        press(Canvas.FIRE);
        TextBox box = story.textBox;
        long end = System.currentTimeMillis() + 15000L;
        // Fires through any earlier boxes until one offers choices, with a limit of 15 s.
        while (!box.visible || box.choices == null) {
            assertTrue("no choice came", System.currentTimeMillis() < end);
            if (box.visible) {
                press(Canvas.FIRE);
            } else {
                pause(40L);
            }
        }
        // Keys are ignored until the box has seen the keys released.
        waitFor("the choice to take keys", () -> !box.waitRelease);
        // With two choices, UP from 0 wraps to 1.
        press(Canvas.UP);
        assertEquals(1, box.choiceIndex);
        press(Canvas.DOWN);
        assertEquals(0, box.choiceIndex);
        press(Canvas.DOWN);
        assertEquals(1, box.choiceIndex);
        // A fire before the question is fully shown would only finish the reveal.
        waitFor("the question", () -> box.revealPos >= box.textLength);
        press(Canvas.FIRE);
        waitFor("the answer", () -> box.visible && box.choices == null);
        // lastValue holds the index of the chosen answer.
        assertEquals(1, story.lastValue);
        assertEquals("不要拖太久哦。", box.text);
        answerAll();
        assertEquals("trigger 0 starts the party afresh", 2, story.activeUnits.size());
    }

    @Test
    public void infoBoxClosesByItselfAfterItsTime() {
        startNewGame();
        run("var,mem[91]=0");
        // 60 is the box's time in ticks; at 60 ms or more per tick, it stays up for at least 3.6
        // s.
        queue("info,A short note,60/var,mem[91]=1");
        waitFor("the info box", () -> story.textBox.visible);
        assertTrue(story.textBox.centered);
        pause(2800L); // past the default time of 30 ticks, within its own 60
        assertTrue(story.textBox.visible);
        assertEquals(0, mem(91));
        waitFor("the box to close with no key", () -> !story.textBox.visible && mem(91) == 1);
    }

    @Test
    public void ptextPopupScrollsAndItsSoftKeysAcceptOrCancel() {
        startNewGame();
        // Thirty rows overflow the popup, so it can scroll.
        StringBuffer text = new StringBuffer("row 0");
        for (int i = 1; i < 30; ++i) {
            text.append("\\nrow ").append(i);
        }
        // "result" copies lastValue into mem[92].
        String script = "ptext,0," + text + "/var,mem[92]=result";
        // Preset to 5 so that an unanswered popup shows as an unchanged value.
        run("var,mem[92]=5");
        queue(script);
        waitFor("the popup", () -> story.popup != null);
        int[] top = screen(0, 0, 176, 220);
        press(Canvas.UP);
        assertArrayEquals("up at the top stays", top, screen(0, 0, 176, 220));
        press(Canvas.DOWN);
        assertFalse("down scrolls", Arrays.equals(top, screen(0, 0, 176, 220)));
        press(Canvas.UP);
        assertArrayEquals("up scrolls back", top, screen(0, 0, 176, 220));
        assertEquals(5, mem(92));
        // -6 accepts with a result of 1, and -7 cancels with 0.
        press(-6);
        waitIdle();
        assertEquals(1, mem(92));
        queue(script);
        waitFor("the popup", () -> story.popup != null);
        press(-7);
        waitIdle();
        assertEquals(0, mem(92));
        // The popup's block is released once it closes.
        assertEquals(0, story.blockCount);
    }

    @Test
    public void tipsShowsTheBannerInTheBoxColourUntilTipsZero() {
        startNewGame();
        int fill = GfxUtil.colors[1];
        // Keeps the map pixel under the banner row to check that tips,0 restores it.
        int map = pixel(100, 0);
        run("tips,1,On the road");
        waitFor("the banner", () -> pixel(100, 0) == fill);
        run("setcolor,1,200,0,0");
        // 200,0,0 is 0xc80000.
        waitFor("the banner in the new colour", () -> pixel(100, 0) == 0xc80000);
        run("tips,0");
        assertEquals(map, pixel(100, 0));
        // Colours are static and shared with later tests, so the old value is put back by its
        // parts, for example 0x3366cc as 51,102,204.
        run("setcolor,1," + (fill >> 16) + "," + (fill >> 8 & 255) + "," + (fill & 255));
    }

    @Test
    public void ifAndVarComputeEachTermAndOperatorAndSkipNestedBlocks() {
        // The leading minus is a sign on a term, so -2-3 gives -5.
        run("money,5/item,1,2/var,mem[70]=7/var,mem[71]=mem[70]+5/var,mem[72]=mem[70]-10/var,mem[73]=-2-3");
        assertEquals(12, mem(71));
        assertEquals(-3, mem(72));
        assertEquals(-5, mem(73));
        // With lastValue at 2, result!=1 holds and result!=2 fails.
        story.lastValue = 2;
        int money = story.money;
        int count = ItemRegistry.getItem(1).count;
        // Each true condition is followed by a false one.
        String[] conditions = {"mem[70]=7", "mem[70]=8", "result!=1", "result!=2", "mem[72]<-2", "mem[72]<-3",
                "mem[71]>11", "mem[71]>12", "money<=" + money, "money<=" + (money - 1), "item[1]>=" + count, "item[1]>=" + (count + 1)};
        StringBuffer script = new StringBuffer("var,mem[94]=0/var,mem[95]=0/var,mem[96]=0");
        for (int i = 0; i < conditions.length; ++i) {
            // Each condition i clears mem[80+i], then sets it only inside its block.
            script.append("/var,mem[").append(80 + i).append("]=0/if,").append(conditions[i]).append("/var,mem[").append(80 + i).append("]=1/end");
        }
        // The outer condition is false, so the inner end must not close the outer block.
        run(script + "/if,1=2/if,1=1/var,mem[94]=1/end/var,mem[95]=1/end/var,mem[96]=1");
        for (int i = 0; i < conditions.length; ++i) {
            assertEquals(conditions[i], 1 - i % 2, mem(80 + i));
        }
        assertEquals("inner block skipped", 0, mem(94));
        assertEquals("outer block skipped past the inner end", 0, mem(95));
        assertEquals(1, mem(96));
    }

    @Test
    public void triggerRunsAStoredScriptFirstHaltDropsTheRestDelayHolds() {
        run("var,mem[74]=0/var,mem[75]=0/var,mem[77]=0/var,mem[78]=0");
        // The stored script sets mem[74] to 4; trigger,-5 must run it before the rest, which gives
        // mem[75] = 4+1 = 5.
        story.queueScript(new String[]{"cevent", "5", "var,mem[74]=4"}, false);
        waitIdle();
        run("trigger,-5/var,mem[75]=mem[74]+1");
        assertEquals("the stored script runs before the rest", 5, mem(75));
        // halt drops the rest of the script.
        run("halt/var,mem[77]=1");
        assertEquals(0, mem(77));
        queue("delay,20/var,mem[78]=1");
        pause(600L); // 20 ticks take at least 1.2 s
        assertEquals(0, mem(78));
        waitFor("the script after the delay", () -> mem(78) == 1);
    }

    @Test
    public void layoutCommandsPlaceTheCustomBoxItsRowsAndTheSpeakersHead() {
        startNewGame();
        queue("ftext,1/ftextposx,30/ftextposy,100/ftextmaxline,2/sethead,1,1/say,1,one\\ntwo\\nthree");
        waitFor("the box", () -> story.textBox.visible);
        TextBox box = story.textBox;
        assertEquals(30, box.x);
        assertEquals(100, box.y);
        // A page of two rows is "one\\ntwo\\n", which is 10 characters.
        waitFor("a page of two rows", () -> box.textLength == "one\\ntwo\\n".length());
        assertNotNull(ItemRegistry.getSprite(box.headKey));
        assertEquals("村长", box.speakerName);
        answerAll();
        // This clears the layout so later boxes use the default, which sits at the bottom: y is
        // 320 minus the box height.
        run("unhead,1/ftext,0/ftextposx,0/ftextposy,0/ftextmaxline,0");
        queue("say,1,again");
        waitFor("the box", () -> story.textBox.visible);
        assertEquals(320 - box.height, box.y);
        assertNull(ItemRegistry.getSprite(box.headKey));
        answerAll();
    }

    @Test
    public void ftextwaitHoldsTheScriptUntilAPassiveBoxCloses() {
        startNewGame();
        run("var,mem[79]=0/var,mem[93]=0");
        // In passive mode the script goes past say at once, and only ftextwait holds it.
        queue("ftext,1,0,1/say,-1,Passive note/var,mem[79]=1/ftextwait/var,mem[93]=1");
        waitFor("the script past the passive box", () -> story.textBox.visible && mem(79) == 1);
        pause(300L);
        assertEquals(0, mem(93));
        answerAll();
        waitFor("the script after the box", () -> mem(93) == 1);
        // Restores the box mode and control for later tests.
        run("ftext,0/control,0,manual");
    }

    @Test
    public void memsizeSetkeySdoubleAndSetpointSetWhatTheSavedGameKeeps() throws Exception {
        // mem[5] is set first, so it reads 0 afterwards only if memsize cleared it.
        run("var,mem[5]=3/memsize,120/var,mem[110]=4/if,mem[5]=0/var,mem[111]=1/end");
        assertEquals(120, story.memory.length);
        assertEquals(4, mem(110));
        assertEquals("memsize clears the cells", 1, mem(111));
        // memsize,100 puts the size back. setpoint stores 42 in the private memIndex, which is
        // read by reflection.
        run("memsize,100/setkey,2,7/sdouble,1,3/setpoint,mem[42]");
        // The saved game is what reads these.
        assertEquals(7, story.counters[2]);
        assertTrue(story.flagOne);
        assertEquals(3, story.flagValues[1]);
        Field memIndex = StoryGame.class.getDeclaredField("memIndex");
        memIndex.setAccessible(true);
        assertEquals(42, memIndex.getInt(story));
    }
}
