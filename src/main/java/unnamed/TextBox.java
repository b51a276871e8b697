package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public StoryGame owner;
    public boolean visible, waitRelease, centered, bottomBox, customBox, passive, showPortrait;
    public String text, choices, headKey, speakerName;
    public StringBuffer[] choiceLines;
    public int choiceCount, choiceIndex, choiceWidth, choiceBoxX, choiceBoxY, choiceBoxWidth, choiceBoxHeight;
    public int[] colors = new int[2];
    public int duration, timer, lineCount, lineWidth, scroll, revealPos, shownChars, textLength;
    public int x, y, width, height, xOverride, yOverride, rowsOverride, spacingOverride;
    public byte rows;

    public TextBox(StoryGame owner) {
        this.owner = owner;
    }

    public final boolean finished() {
        return !this.visible;
    }

    public final void paint(Graphics g) {
    }
}
