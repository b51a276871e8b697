package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SoundSmsTouchTest extends GameHarness {
    static void presses(int action, int n) {
        for (int i = 0; i < n; ++i) {
            press(action);
        }
    }

    static void openMenu() {
        press(-6);
        waitFor("the menu", () -> story.currentState == 1);
        settle();
    }

    static void closeMenu() {
        press(-7);
        waitFor("the map", () -> story.currentState == 4);
        settle();
    }

    @Test
    public void soundScreenChangesStoresAndRestoresTheLevel() {
        startNewGame();
        openMenu();
        InventoryScreen menu = core.inventoryScreen;
        // Two UPs from the first row wrap to the sound entry; state 8 is the sound screen.
        presses(Canvas.UP, 2);
        press(Canvas.FIRE);
        assertEquals(8, menu.state);
        // The level stops at 9.
        presses(Canvas.RIGHT, 10);
        assertEquals(9, GfxUtil.soundLevel);
        press(Canvas.LEFT);
        press(Canvas.FIRE);
        assertEquals(0, menu.state);
        GfxUtil.soundLevel = 1;
        // storeConfig(false) brings back the stored 8 over the 1 set here.
        GfxUtil.storeConfig(false);
        assertEquals(8, GfxUtil.soundLevel);

        press(Canvas.FIRE);
        presses(Canvas.LEFT, 9);
        assertEquals(0, GfxUtil.soundLevel);
        // -7 leaves without storing, so the level goes back to 8.
        press(-7);
        assertEquals(0, menu.state);
        assertEquals(8, GfxUtil.soundLevel);

        // Level 0 stored turns the music off: playsound then asks for no player.
        press(Canvas.FIRE);
        // Eight LEFTs take the stored 8 down to 0.
        presses(Canvas.LEFT, 8);
        press(Canvas.FIRE);
        closeMenu();
        run("playsound,0,-1");
        assertFalse(core.sound.isPlaying());
        openMenu();
        presses(Canvas.UP, 2);
        press(Canvas.FIRE);
        // Five RIGHTs from 0 give 5.
        presses(Canvas.RIGHT, 5);
        press(Canvas.FIRE);
        closeMenu();
        GfxUtil.storeConfig(false);
        assertEquals(5, GfxUtil.soundLevel);
        run("playsound,0,-1");
        assertTrue(core.sound.isPlaying());
    }

    @Test
    public void playsoundOnAHostWithoutAudioGoesOnSilently() {
        startNewGame();
        GfxUtil.applySound(false, core, 1);
        run("stopsound");
        assertFalse(core.sound.isPlaying());
        run("playsound,0,-1");
        assertTrue(core.sound.isPlaying());
        run("stopsound");
        assertFalse(core.sound.isPlaying());
    }

    @Test
    public void smsSendingFailsUnderTheEmulatorAndNothingIsPaid() {
        startNewGame();
        // savevar,1,0,10 turns SMS on with 0 sent and a limit of 10; savevar,1,10,10 is at the
        // limit.
        run("savevar,1,0,10/sendmsg,21,1");
        assertEquals(0, story.lastValue);
        assertEquals(0, GfxUtil.paidFlags[21]);
        assertEquals(0, GfxUtil.smsSent);
        assertEquals(4, story.currentState);

        // At the limit the send is refused and the limit message takes the keys until -7.
        run("maxsms,0,已达上限/sendmsg,21,1");
        assertEquals(0, story.lastValue);
        waitFor("the limit message", () -> !GfxUtil.showSmsLimit);
        // While the limit message is up, -6 does not open the menu.
        press(-6);
        settle();
        assertEquals(4, story.currentState);
        press(-7);
        openMenu();
        closeMenu();

        run("savevar,1,0,10");
        // Queued rather than run, since the failure box takes keys and then leads to the title.
        story.queueScript(new String[]{"sendmsg", "21", "0"}, false);
        waitFor("the failure message", () -> story.textBox.visible);
        assertTrue(story.textBox.text.startsWith("发送短信失败"));
        answerAll();
        waitFor("the title", () -> story.currentState == 0);
        assertEquals(0, GfxUtil.paidFlags[21]);
    }

    @Test
    public void smsIntroShowsOnlyWhileSmsIsOnAndItsPopupAsksYesOrNo() {
        startNewGame();
        int money = story.money;
        // With SMS off, msginfo shows nothing and the script goes on to add 1 to money.
        story.queueScript(GfxUtil.splitScript("savevar,0,0,10/msginfo,41/money,1", '/', ','), false);
        waitFor("the script", () -> story.money == money + 1);
        assertFalse(story.textBox.visible);

        story.queueScript(GfxUtil.splitScript("savevar,1,0,10/msginfo,41", '/', ','), false);
        waitFor("the intro", () -> story.textBox.visible);
        assertEquals("发送一条短信换取五万金钱，确定发送吗？", story.textBox.text);
        answerAll();

        for (int key : new int[]{-7, -6}) {
            story.queueScript(GfxUtil.splitScript("ptext,1,41", '/', ','), false);
            waitFor("the popup", () -> story.popup != null);
            // The popup holds the script while it is up.
            assertTrue(story.busyCount > 0);
            press(key);
            waitIdle();
            assertNull(story.popup);
            assertEquals(key == -6 ? 1 : 0, story.lastValue);
        }
        // At the limit, with no SMS-Full text, there is nothing to show.
        run("savevar,1,10,10/ptext,1,41");
        assertNull(story.popup);
        run("savevar,1,0,10");
    }

    @Test
    public void aMenuSmsOfferShowsItsTextAndOnYesEndsInTheFailureMessageUnpaid() {
        startNewGame();
        run("savevar,1,0,10");
        // Item 3's count is kept to show the offer pays nothing.
        int revives = ItemRegistry.getItem(3).count;
        openMenu();
        // The offer is the second entry under the menu's first row.
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor("the offer", () -> story.popup != null);
        StringBuffer text = new StringBuffer();
        for (Object line : (Vector) PartyTest.field(story.popup, "lines")) {
            text.append(line);
        }
        assertEquals("发送一条短信换取五颗还魂丹，确定发送吗？", text.toString());
        press(-6);
        waitFor("the failure message", () -> story.textBox.visible && story.textBox.text.startsWith("短信发送失败"));
        answerAll();
        assertEquals(0, GfxUtil.paidFlags[21]);
        assertEquals(revives, ItemRegistry.getItem(3).count);
        press(-7);
        closeMenu();
    }

    @Test
    public void touchCornersActAsTheSoftKeys() {
        startNewGame();
        settle();
        // The bottom-left corner acts as -6 and opens the menu; the bottom-right acts as -7.
        core.pointerPressed(10, 310);
        waitFor("the menu", () -> story.currentState == 1);
        settle();
        core.pointerPressed(230, 310);
        waitFor("the map", () -> story.currentState == 4);
    }

    @Test
    public void padTapsWalkOneStepAndItsCentreTalksToTheSpriteAhead() {
        startNewGame();
        settle();
        // A tap on the left of the pad moves one step, from tile 6 to 5. The later check shows no
        // second step.
        core.pointerPressed(20, 160);
        pause(80L);
        core.pointerReleased(20, 160);
        waitFor("a step left", () -> player().tileX == 5);
        pause(600L);
        assertEquals(5, player().tileX);
        // Puts the player on tile (4,4) facing 3, so the centre tap talks to the sprite ahead.
        run("msprite,0,4,4,3");
        settle();
        core.pointerPressed(120, 160);
        pause(80L);
        core.pointerReleased(120, 160);
        waitFor("the chief's words", () -> story.textBox.visible);
        answerAll();
    }
}
