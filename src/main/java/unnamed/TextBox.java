package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The dialogue box: say() fills it and StoryGame.update() closes it, turns pages and moves the
// choice; paint() lays the current page out, reveals it a few characters a frame and draws it.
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

    private static final int revealStep = 2;

    public TextBox(StoryGame owner) {
        this.owner = owner;
    }

    public final boolean finished() {
        return !this.visible;
    }

    public final void paint(Graphics g) {
        if (!this.visible) {
            // say() resets revealPos only for the bottom box: start every box from its beginning.
            this.revealPos = -1;
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(Font.getDefaultFont());
        // Not the bottomBox flag: executeCommands may clear it while a passive box is open.
        boolean bottom = !this.centered && !this.customBox;
        // The bottom box spans the screen; its width is that of the text area in it.
        GfxUtil.drawPanel(g, this.x, this.y, bottom ? 240 : this.width, this.height, GfxUtil.colors);

        int textX = this.x + 8;
        int textY = this.y + 5;
        int lineHeight = 18;
        int pageRows = this.rows;
        if (this.centered) {
            textY = this.y + 8;
            pageRows = this.lineCount;
        } else {
            if (bottom) {
                textX = this.x + GfxUtil.boxMargins[0];
                textY = this.y + GfxUtil.boxMargins[2];
                lineHeight = 20;
            }
            if (this.rowsOverride > 0) {
                pageRows = this.rowsOverride;
            }
        }
        if (this.spacingOverride > 0) {
            lineHeight = this.spacingOverride;
        }
        if (pageRows < 1) {
            pageRows = 1;
        }
        // The centred box is as wide as its whole text: its lines break only at the marks.
        int textWidth = bottom || this.centered ? this.width : this.width - 16;

        if (this.centered) {
            this.revealPos = this.textLength = this.text.length();
        } else {
            this.textLength = this.layout(null, this.shownChars, pageRows, textX, textY, textWidth, lineHeight);
            if (this.revealPos < this.shownChars) {
                this.revealPos = this.shownChars;
            }
            this.revealPos = Math.min(this.revealPos + revealStep, this.textLength);
        }
        g.setColor(this.colors[0]);
        this.layout(g, this.shownChars, pageRows, textX, textY, textWidth, lineHeight);

        this.paintSpeaker(g);
        if (this.choices != null && this.textLength >= this.text.length() && this.revealPos >= this.textLength) {
            this.paintChoices(g);
        }
        if (!Input.isDown(4, false) && !Input.isDown(5, false)) {
            this.waitRelease = false;
        }
    }

    // Lays out up to pageRows lines from start and returns where the page ends; with g, draws
    // them up to revealPos (the centred box centres each line).
    private int layout(Graphics g, int start, int pageRows, int textX, int textY, int textWidth, int lineHeight) {
        int pos = start;
        for (int line = 0; line < pageRows && pos < this.text.length(); ++line) {
            int end = TextPanel.lineEnd(this.text, pos, textWidth);
            if (g != null && this.revealPos > pos) {
                String part = this.text.substring(pos, Math.min(end, this.revealPos));
                if (this.centered) {
                    g.drawString(part, this.x + this.width / 2, textY + line * lineHeight, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(part, textX, textY + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            pos = TextPanel.nextLine(this.text, end);
        }
        return pos;
    }

    // The head picture and the name stand on the box, or hang under it when it is at the top.
    private void paintSpeaker(Graphics g) {
        Sprite head = this.showPortrait && this.headKey != null ? ItemRegistry.getSprite(this.headKey) : null;
        int nameX = this.x + 4;
        if (head != null) {
            int headY = this.y - head.height() >= 0 ? this.y - head.height() : this.y + this.height;
            head.drawAt(g, this.x + 4, headY);
            nameX += head.width() + 4;
        }
        if (this.speakerName != null) {
            int nameY = this.y >= 22 ? this.y - 22 : this.y + this.height;
            GfxUtil.drawPanel(g, nameX, nameY, GfxUtil.textWidth(this.speakerName) + 12, 22, GfxUtil.colors);
            g.setColor(this.colors[1]);
            g.drawString(this.speakerName, nameX + 6, nameY + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintChoices(Graphics g) {
        GfxUtil.drawPanel(g, this.choiceBoxX, this.choiceBoxY, this.choiceBoxWidth, this.choiceBoxHeight, GfxUtil.colors);
        for (int i = 0; i < this.choiceCount; ++i) {
            int lineY = this.choiceBoxY + 5 + i * 18;
            if (i == this.choiceIndex) {
                g.setColor(this.colors[1]);
                g.fillTriangle(this.choiceBoxX + 7, lineY + 4, this.choiceBoxX + 7, lineY + 14, this.choiceBoxX + 14, lineY + 9);
            } else {
                g.setColor(this.colors[0]);
            }
            g.drawString(this.choiceLines[i].toString(), this.choiceBoxX + 20, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
