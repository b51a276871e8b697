package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The shop (state 2): a list of items with prices; buying takes the money and adds one.
public final class ShopScreen extends BaseScreen {
    // True when `shop 0 id ...` filled items; else the standing stock (location 2) is listed.
    public static boolean customStock;
    public Vector items = new Vector();
    public int cursor;
    private int top;
    private boolean leaving;

    private static final int rowHeight = 20;
    private static final int rows = 12;

    public final void initialize() {
        // A custom stock stays as it is for as long as customStock is set.
        if (!customStock) {
            this.items.removeAllElements();
            // The listing starts at id 1, so id 0 is never put up for sale.
            for (int id = 1; id < ItemRegistry.itemCount(); ++id) {
                Item item = ItemRegistry.getItem(id);
                if (item != null && item.location == 2) {
                    this.items.addElement(item);
                }
            }
        }
        this.cursor = 0;
        this.top = 0;
        this.leaving = false;
    }

    // Left here, not in handleKey: changeState swaps the screens under the caller.
    public final void update() {
        // The flag is cleared first so that the state changes only once.
        if (this.leaving) {
            this.leaving = false;
            this.core.story.changeState(4);
        }
    }

    public final void handleKey(int key) {
        StoryGame story = this.core.story;
        if (story.busy || this.leaving) {
            return;
        }
        int code = gameAction(key);
        int n = this.items.size();
        // Leaving is checked before the empty-list test so that an empty shop can still be left.
        if (code == -7) {
            this.leaving = true;
        } else if (n == 0) {
            return;
        } else if (code == Canvas.UP) {
            // Adding n - 1 keeps the value non-negative, so moving up from 0 wraps to n - 1.
            this.cursor = (this.cursor + n - 1) % n;
        } else if (code == Canvas.DOWN) {
            this.cursor = (this.cursor + 1) % n;
        } else if (code == Canvas.FIRE || code == -6) {
            Item item = (Item) this.items.elementAt(this.cursor);
            // Money equal to the price is enough, and the balance never drops below 0.
            if (story.money >= item.value) {
                story.money -= item.value;
                ItemRegistry.addItem(item.id, 1);
            } else {
                story.queueScript(new String[]{"info", "金钱不足！"}, false);
            }
        }
        // This keeps the cursor within the 12 visible rows. For example, moving to 12 from top 0
        // makes the top 1.
        if (this.cursor < this.top) {
            this.top = this.cursor;
        } else if (this.cursor >= this.top + rows) {
            this.top = this.cursor - rows + 1;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        GfxUtil.drawPanel(g, 0, 0, 240, 320, GfxUtil.colors);
        g.setColor(GfxUtil.textColor);
        g.drawString("商店", 120, 6, Graphics.TOP | Graphics.HCENTER);
        g.drawString(new StringBuffer().append("金钱 ").append(this.core.story.money).toString(), 8, 26, Graphics.TOP | Graphics.LEFT);
        g.drawString("价格  持有", 232, 26, Graphics.TOP | Graphics.RIGHT);
        g.drawLine(4, 46, 235, 46);
        if (this.items.isEmpty()) {
            g.drawString("没有商品", 120, 60, Graphics.TOP | Graphics.HCENTER);
        }
        for (int row = 0; row < rows && this.top + row < this.items.size(); ++row) {
            int index = this.top + row;
            Item item = (Item) this.items.elementAt(index);
            // Rows run from y 52 down to 272, above the line at 296.
            int y = 52 + row * rowHeight;
            g.setColor(index == this.cursor ? 0xffff80 : GfxUtil.textColor);
            if (index == this.cursor) {
                g.fillTriangle(6, y + 3, 6, y + 13, 12, y + 8);
            }
            g.drawString(item.name, 18, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(item.value), 184, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString(String.valueOf(item.count), 232, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(GfxUtil.textColor);
        g.drawLine(4, 296, 235, 296);
        g.drawString("购买", 6, 316, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("离开", 234, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
