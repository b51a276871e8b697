package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PartyTest extends GameHarness {
    static int count(int id) {
        return ItemRegistry.getItem(id).count;
    }

    static void expectInfo(String text) {
        // A substring match, as the box may hold more than the expected phrase.
        waitFor(text, () -> story.textBox.visible && story.textBox.text.indexOf(text) >= 0);
        waitIdle();
    }

    // Opens the menu from the map as the player does, then enters menu entry `index` (-1: stays on the main menu).
    static InventoryScreen openMenu(int index) {
        // -6 is the left soft key, which opens the menu from the map.
        press(-6);
        waitFor("the menu", () -> story.currentState == 1);
        settle();
        for (int i = 0; i < index; i++) {
            press(Canvas.DOWN);
        }
        if (index >= 0) {
            press(Canvas.FIRE);
        }
        return core.inventoryScreen;
    }

    static void leaveMenu() {
        // The right soft key (-7) is pressed until the map is back, since some pages need more
        // than one press to leave.
        waitFor("the map", () -> {
            if (story.currentState == 4) {
                return true;
            }
            press(-7);
            waitIdle();
            return false;
        });
        settle();
    }

    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            // getDeclaredField finds only fields declared by the object's own class, not inherited
            // ones.
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    // Keys are ignored while a scene change fades in (a loaded game's fade lasts 30 frames).
    static void waitTransition() {
        // The field is read through reflection, so it must hold an int; the cast fails otherwise.
        waitFor("the fade", () -> (Integer) field(story, "transitionFrame") == 0);
    }

    static int occurrences(short[] ids, int id) {
        int n = 0;
        for (short s : ids) {
            n += s == id ? 1 : 0;
        }
        return n;
    }

    static int firstListed() {
        return ((Item) ((Vector) field(core.inventoryScreen, "listItems")).elementAt(0)).id;
    }

    @Test
    public void membersLeaveWithTheirEquipmentOffAndComeBackFromTheReserveAsTheyWere() {
        startNewGame();
        int swords = count(4);
        Unit li = member(0);
        run("equip,4,1");
        // The equip command does not take the sword from the stock; the menu equip in the last
        // test does.
        assertEquals(4, li.equipped[0]);
        assertEquals(5, li.getStat(6, 3));
        assertEquals(swords, count(4));
        run("setproperty,2,6,7/baplayer,2/dplayer,2");
        assertEquals(1, story.activeUnits.size());
        run("aplayer,2");
        assertEquals(15, member(1).getStat(6, 0));
        run("dplayer,1");
        // dplayer takes the equipment off, and the sword goes back into the stock.
        assertEquals(0, li.equipped[0]);
        assertEquals(0, li.getStat(6, 3));
        assertEquals(swords + 1, count(4));
        // After member 1 leaves, member 2 is first in the party.
        assertEquals(2, member(0).id);
        run("baplayer,2/bdplayer,2/dplayer,2/aplayer,2");
        assertEquals(8, member(0).getStat(6, 0));
    }

    @Test
    public void stateAndPropertiesSetHpMpAndStats() {
        startNewGame();
        // Set directly, since no script command fells a member outside battle.
        member(1).dead = true;
        run("state,10,5");
        assertFalse(member(1).dead);
        assertEquals(10, member(1).getStat(3, 0));
        assertEquals(5, member(0).getStat(5, 0));
        // setproperty adds to a stat: max HP 120 + 30 = 150 and max MP 30 - 10 = 20; state,-1,-1
        // then fills HP and MP to those maxima.
        run("setproperty,1,2,30/setproperty,1,4,-10/setproperty,2,9,4/state,-1,-1/getproperty,1,2");
        assertEquals(150, story.lastValue);
        assertEquals(150, member(0).getStat(3, 0));
        assertEquals(20, member(0).getStat(5, 0));
        assertEquals(90, member(1).getStat(3, 0));
        run("getproperty,2,9");
        assertEquals(10, story.lastValue);
    }

    @Test
    public void expLevelsUpByTheClassTableWithItsRewardUpToTheLevelLimit() {
        startNewGame();
        int revives = count(3);
        Unit li = member(0);
        run("state,1,1/setproperty,1,1,130");
        assertEquals(2, li.getStat(0, 0));
        assertEquals(10, li.getStat(1, 0));
        assertEquals(132, li.getStat(2, 3));
        assertEquals(33, li.getStat(5, 0));
        assertEquals(15, li.getStat(6, 0));
        // Reaching level 2 gives one revival item, named in the text box.
        assertEquals(revives + 1, count(3));
        assertTrue(story.textBox.text.indexOf("还魂丹") > 0);
        try {
            // With the level limit at 2, the 1000 exp is dropped and the limit message shows.
            run("smaxlevel,2,4/clevel,0/setproperty,1,1,1000");
            assertEquals(2, li.getStat(0, 0));
            assertEquals(0, li.getStat(1, 0));
            assertTrue(story.textBox.text.indexOf("到达等级上限") > 0);
            run("clevel,1/slevel,1,6/slevel,2");
            assertEquals(4, li.getStat(0, 0));
            assertEquals(li.getStat(2, 3), li.getStat(3, 0));
            assertEquals(2, member(1).getStat(0, 0));
            assertEquals(98, member(1).getStat(2, 3));
            assertEquals(revives + 1, count(3));
        } finally {
            // ItemRegistry and the party stay in the shared game after this test, so the limit is
            // restored even if an assertion failed.
            run("smaxlevel,30/clevel,0");
        }
    }

    @Test
    public void skillItemMoneyAndItemDataCommands() {
        startNewGame();
        Unit zhao = member(1);
        // Adding skill 11 twice keeps a single entry.
        run("magic,2,11/magic,2,11/remove,2,13");
        assertEquals(1, occurrences(zhao.skills, 11));
        assertEquals(0, occurrences(zhao.skills, 13));
        int money = story.money;
        run("money,50/money,-20");
        assertEquals(money + 30, story.money);
        run("money,-99999999");
        // Money does not go below 0.
        waitFor("money clamped at 0", () -> story.money == 0);
        run("money," + money + "/item,1,2");
        int potions = count(1);
        // A negative count stops at 0; remove,1 then takes the item out entirely.
        run("item,1,-99");
        assertEquals(0, count(1));
        run("item,1," + potions + "/remove,1");
        assertEquals(0, count(1));
        Item potion = ItemRegistry.getItem(1);
        try {
            run("setitem,1,0,2/setitem,1,1,99/setitem,1,2,70,5/setitem,1,3,1,2");
            assertEquals(2, potion.itemType);
            assertEquals(99, potion.value);
            assertArrayEquals(new short[]{70, 5}, potion.bonuses);
            assertArrayEquals(new short[]{1, 2}, potion.stats);
        } finally {
            // This restores the potion's stock and data for later tests, which share the registry.
            run("item,1," + potions + "/setitem,1,0,0/setitem,1,1,20/setitem,1,2,50,0/setitem,1,3");
        }
    }

    @Test
    public void menuShowsThePartyListsTheSmsOffersAndAsksBeforeExit() {
        startNewGame();
        run("state,45,-1");
        InventoryScreen menu = openMenu(-1);
        assertEquals(0, menu.state);
        Image shot = Image.createImage(240, 320);
        menu.paint(shot.getGraphics());
        int[] bars = new int[2];
        // The HP bars (placeholder red over a dark frame) start at (64, 26) and (64, 116), 80 wide: 45/120 fills 29 pixels, 45/90 fills 40.
        shot.getRGB(bars, 0, 1, 99, 28, 1, 1);
        shot.getRGB(bars, 1, 1, 99, 118, 1, 1);
        assertEquals(0x303030, bars[0] & 0xffffff);
        assertEquals(0xd03030, bars[1] & 0xffffff);
        press(Canvas.FIRE);
        assertEquals(10, menu.state);
        assertEquals(2, menu.smsEntries.size());
        assertEquals("金钱", ((String[]) menu.smsEntries.elementAt(0))[2]);
        assertEquals("五颗", ((String[]) menu.smsEntries.elementAt(1))[3]);
        press(-7);
        press(Canvas.FIRE);
        // Opening the page again must not add the offers a second time.
        assertEquals(2, menu.smsEntries.size());
        press(-7);
        assertEquals(0, menu.state);
        // Up from the first entry reaches the entry whose page is state 9.
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertEquals(9, menu.state);
        press(-7);
        assertEquals(0, menu.state);
        assertEquals(1, story.currentState);
        leaveMenu();
    }

    @Test
    public void skillsFollowTheMemberAndUpgradeNeedsLevelAndMoney() {
        startNewGame();
        openMenu(1);
        assertEquals(11, firstListed());
        // Left and right cycle through the two members and wrap: skill 11 is first for member 0,
        // 13 for member 1.
        press(Canvas.RIGHT);
        assertEquals(13, firstListed());
        press(Canvas.RIGHT);
        assertEquals(11, firstListed());
        press(Canvas.LEFT);
        assertEquals(13, firstListed());
        // Coming back in shows the same member's skills.
        press(-7);
        press(Canvas.FIRE);
        assertEquals(13, firstListed());
        leaveMenu();
        InventoryScreen menu = openMenu(4);
        assertEquals(5, menu.state);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        expectInfo("等级不足");
        assertEquals(11, member(0).skills[0]);
        // Level 2 and 100 money allow the upgrade of skill 11 to 12, which costs exactly 100.
        run("slevel,1,2/money,100");
        waitIdle();
        int money = story.money;
        press(Canvas.FIRE);
        assertEquals(12, member(0).skills[0]);
        assertEquals(money - 100, story.money);
        assertEquals(12, firstListed());
        // A skill at its top level stays, and so does the money.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        expectInfo("已达到最高等级！");
        assertEquals(12, member(0).skills[0]);
        assertEquals(money - 100, story.money);
        leaveMenu();
    }

    @Test
    public void itemsHealOneMemberOrAllAndOnlyARevivalWorksOnTheFallen() {
        startNewGame();
        // HP 10 and MP 0 for both, so each heal shows: the potion gives member 1 10 + 50 = 60, and
        // the powder fills both to MP 30.
        run("item,1,2/item,2,1/item,3,1/state,10,0");
        int potions = count(1);
        int powders = count(2);
        int revives = count(3);
        openMenu(2);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(60, member(1).getStat(3, 0));
        assertEquals(10, member(0).getStat(3, 0));
        assertEquals(potions - 1, count(1));
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(30, member(0).getStat(5, 0));
        assertEquals(30, member(1).getStat(5, 0));
        assertEquals(powders - 1, count(2));
        // No script command fells a member outside battle.
        member(1).dead = true;
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        expectInfo("无法使用！");
        assertEquals(60, member(1).getStat(3, 0));
        assertEquals(potions - 1, count(1));
        press(-7);
        // Two downs from the first item reach the revival item.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertFalse(member(1).dead);
        // The revival brings member 1 back at 90, that member's full HP.
        assertEquals(90, member(1).getStat(3, 0));
        assertEquals(revives - 1, count(3));
        leaveMenu();
    }

    @Test
    public void equipmentRaisesAttackComesOffAndIsRefusedToTheWrongClass() {
        startNewGame();
        run("item,4,1/item,5,1");
        int swords = count(4);
        int staffs = count(5);
        Unit li = member(0);
        openMenu(3);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(4, li.equipped[0]);
        assertEquals(5, li.getStat(6, 3));
        assertEquals(swords - 1, count(4));
        // Fire on the equipped slot takes the sword off and returns it to the stock.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        assertEquals(0, li.equipped[0]);
        assertEquals(0, li.getStat(6, 3));
        assertEquals(swords, count(4));
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        expectInfo("职业错误，无法装备");
        assertEquals(0, li.equipped[0]);
        assertEquals(staffs, count(5));
        leaveMenu();
    }
}
