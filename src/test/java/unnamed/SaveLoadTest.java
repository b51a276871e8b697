package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveLoadTest extends GameHarness {
    private static void saveInMenu(String result) {
        // Saves through the menu and checks the info box shows result; the caller passes the
        // success or refusal text.
        PartyTest.openMenu(5);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        PartyTest.expectInfo(result);
        PartyTest.leaveMenu();
    }

    /**
     * Checks what the test set before saving: player 2 dropped (one unit left), mem[3]=42, and the
     * player on tile (3,9) facing 2. State 4 is the map.
     */
    private static void assertAsSaved(int money, int potions) {
        waitFor("the saved game", () -> story.currentState == 4 && story.activeUnits.size() == 1);
        waitIdle();
        PartyTest.waitTransition();
        assertEquals(1, member(0).id);
        assertEquals(money, story.money);
        assertEquals(potions, PartyTest.count(1));
        assertEquals(42, story.memory[3]);
        assertEquals(3, player().tileX);
        assertEquals(9, player().tileY);
        assertEquals(2, player().direction);
    }

    @Test
    public void aSavedGameComesBackThroughTheMenuAndTheTitle() {
        startNewGame();
        run("dplayer,2/money,777/item,1,5/var,mem[3]=42/msprite,0,3,9,2");
        // Read back rather than taken as 777, since money adds to the current amount.
        int money = story.money;
        int potions = PartyTest.count(1);
        saveInMenu("存档成功");
        // Every saved value is changed so that the load has to restore each one.
        run("aplayer,2/money,100/item,1,-1/var,mem[3]=7/msprite,0,6,8,0");
        PartyTest.openMenu(6);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertAsSaved(money, potions);
        // Reset goes to the title, so the second load runs through the title menu.
        run("aplayer,2/money,100/var,mem[3]=7/msprite,0,6,8,0/reset");
        waitFor("the title", () -> story.currentState == 0);
        settle();
        // Takes the title's second choice, then the same entry the menu load used.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertAsSaved(money, potions);
    }

    @Test
    public void aRefusedSaveWritesNothingAndAnEmptySlotLoadsNothing() {
        startNewGame();
        run("money,11/save,2");
        int money = story.money;
        // Slot 6 is past the five records: the save fails and says so.
        run("save,6");
        // lastValue is 0 for a failed save or load and 1 for a success.
        assertEquals(0, story.lastValue);
        // The extra 5 makes the current money differ from slot 2's copy.
        run("money,5/cansave,0");
        saveInMenu("无法存档");
        // Slot 5 stays empty: the menu saves in slots 1-3 and `save` defaults to 4.
        int[] colors = GfxUtil.colors.clone();
        run("load,5");
        assertEquals(0, story.lastValue);
        assertArrayEquals(colors, GfxUtil.colors);
        assertEquals(4, story.currentState);
        // The money,5 survives both the refused save and the empty load.
        assertEquals(money + 5, story.money);
        assertEquals(2, story.activeUnits.size());
        run("load,2");
        assertEquals(1, story.lastValue);
        assertEquals(money, story.money);
        // A successful load starts a transition, so the test waits it out before it ends.
        PartyTest.waitTransition();
    }
}
