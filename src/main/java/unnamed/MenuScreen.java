package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The title menu: new game, continue (slots 1-3 with their saved dates), exit.
public final class MenuScreen extends BaseScreen {
    private static final String[] choices = {"新游戏", "继续游戏", "退出游戏"};
    public int choice;
    // True while the save slots are listed.
    public boolean choosingSlot;
    public int slot;

    public final void initialize() {
        this.choice = 0;
        this.choosingSlot = false;
        this.slot = 0;
    }

    public final void handleKey(int key) {
        int action = this.gameAction(key);
        StoryGame story = this.core.story;
        // Up and down wrap: with 3 lines, up from 0 goes to 2.
        int count = this.choosingSlot ? story.dateLines.length : choices.length;
        int index = this.choosingSlot ? this.slot : this.choice;
        if (action == Canvas.UP) {
            index = (index + count - 1) % count;
        } else if (action == Canvas.DOWN) {
            index = (index + 1) % count;
        } else if (action == -7 && this.choosingSlot) {
            this.choosingSlot = false;
            return;
        } else if (action == Canvas.FIRE || action == -6) {
            if (this.choosingSlot) {
                // Save slots are numbered from 1.
                story.loadGame(this.slot + 1);
            } else if (this.choice == 0) {
                story.queueScript(new String[]{"trigger", "0"}, false);
            } else if (this.choice == 1) {
                story.loadDateInfo();
                this.choosingSlot = true;
                this.slot = 0;
            } else {
                story.exit();
            }
            return;
        }
        if (this.choosingSlot) {
            this.slot = index;
        } else {
            this.choice = index;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        GfxUtil.drawTiled(g, 0, 0, 240, 320, GfxUtil.tileImage);
        String[] lines = this.choosingSlot ? this.core.story.dateLines : choices;
        int selected = this.choosingSlot ? this.slot : this.choice;
        // Lines sit 30 px apart around y 160: 3 lines start at 115.
        int top = 160 - lines.length * 15;
        for (int i = 0; i < lines.length; ++i) {
            String text = this.choosingSlot ? new StringBuffer().append("存档").append(i + 1).append("  ").append(lines[i]).toString() : lines[i];
            if (i == selected) {
                // The highlight starts 4 px above the text.
                GfxUtil.drawPanel(g, 30, top + i * 30 - 4, 180, 26, GfxUtil.colors);
            }
            g.setColor(i == selected ? 0xffff80 : GfxUtil.textColor);
            drawText(g, text, 120, top + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
