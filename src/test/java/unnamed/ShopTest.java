package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest extends GameHarness {
    /**
     * Maps items to their ids so a stock can be compared with a Vector of ids.
     */
    private static Vector ids(Vector items) {
        Vector ids = new Vector();
        for (int i = 0; i < items.size(); ++i) {
            ids.addElement(((Item) items.elementAt(i)).id);
        }
        return ids;
    }

    private static ShopScreen openShop(String command) {
        run(command);
        // State 2 is the shop.
        waitFor("the shop", () -> story.currentState == 2);
        settle();
        return core.shopScreen;
    }

    @Test
    public void standingStockIsSoldForItsPriceAndShowsInTheMenu() throws Exception {
        startNewGame();
        run("remove,2/money,100");
        ShopScreen shop = openShop("shop,1");
        Vector standing = new Vector();
        // shop,1 stocks every defined item whose location is 2, in id order.
        for (int id = 1; id < ItemRegistry.itemCount(); ++id) {
            if (ItemRegistry.getItem(id) != null && ItemRegistry.getItem(id).location == 2) {
                standing.addElement(id);
            }
        }
        assertEquals(standing, ids(shop.items));
        assertTrue(standing.contains(4) && !standing.contains(5));
        Item item = (Item) shop.items.elementAt(1);
        int money = story.money;
        press(Canvas.DOWN);
        // These presses end in two bought, so the money drops by twice the price.
        press(Canvas.FIRE);
        press(-6);
        assertEquals(money - 2 * item.value, story.money);
        assertEquals(2, item.count);
        press(-7);
        waitFor("the map", () -> story.currentState == 4);
        settle();
        // The menu's item list (main menu row 2) holds the bought item.
        press(-6);
        waitFor("the menu", () -> story.currentState == 1);
        settle();
        // Two DOWNs move to row 2, the item list.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        // listItems is private, so it is read by reflection.
        Field list = InventoryScreen.class.getDeclaredField("listItems");
        list.setAccessible(true);
        assertTrue(((Vector) list.get(core.inventoryScreen)).contains(item));
        press(-7);
        press(-7);
        waitFor("the map", () -> story.currentState == 4);
        waitIdle();
    }

    @Test
    public void customStockIsListedAndBuyingWithoutMoneyIsRefused() {
        startNewGame();
        // With shop,0 the listed ids are the stock, in the given order.
        ShopScreen shop = openShop("shop,0,1,3,16");
        Vector custom = new Vector();
        custom.addElement(1);
        custom.addElement(3);
        custom.addElement(16);
        assertEquals(custom, ids(shop.items));
        Item item = (Item) shop.items.elementAt(2);
        // Money adds, so this leaves exactly value - 1, one short of the price.
        run("money," + (item.value - 1 - story.money));
        int count = item.count;
        // UP from the first entry wraps to the last, which is item 16.
        press(Canvas.UP);
        press(Canvas.FIRE);
        waitFor("the refusal", () -> story.textBox.visible);
        assertEquals("金钱不足！", story.textBox.text);
        // Keys are ignored until the box closes.
        press(-7);
        waitIdle();
        settle();
        assertEquals(2, story.currentState);
        assertEquals(item.value - 1, story.money);
        assertEquals(count, item.count);
        press(-7);
        waitFor("the map", () -> story.currentState == 4);
    }
}
