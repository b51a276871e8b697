package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Wrapped text in a box that scrolls one line at a time.
public final class TextPanel {
    private final Vector lines = new Vector();
    private int x, y, width, height, color, lineHeight, topLine;

    public final void setText(String text, int x, int y, int w, int h, int color, int lineGap) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.color = color;
        this.lineHeight = Font.getDefaultFont().getHeight() + lineGap;
        this.topLine = 0;
        this.lines.removeAllElements();
        int pos = 0;
        // Each pass moves forward, because lineEnd returns past pos unless a "\n" mark is at pos,
        // and nextLine then skips the mark. Empty text gives no lines.
        while (pos < text.length()) {
            int end = lineEnd(text, pos, w);
            this.lines.addElement(text.substring(pos, end));
            pos = nextLine(text, end);
        }
    }

    public final void scroll(boolean up) {
        // This is negative when all the lines fit, and then scrolling down does nothing.
        int last = this.lines.size() - this.height / this.lineHeight;
        if (up && this.topLine > 0) {
            --this.topLine;
        } else if (!up && this.topLine < last) {
            ++this.topLine;
        }
    }

    public final void handleKey(int gameAction) {
        if (gameAction == Canvas.UP) {
            this.scroll(true);
        } else if (gameAction == Canvas.DOWN) {
            this.scroll(false);
        }
    }

    public final void paint(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
        g.setFont(Font.getDefaultFont());
        g.setColor(this.color);
        int lineY = this.y;
        // Drawing stops at the bottom of the box, and the clip cuts a partial last line.
        for (int i = this.topLine; i < this.lines.size() && lineY < this.y + this.height; ++i) {
            g.drawString((String) this.lines.elementAt(i), this.x, lineY, Graphics.TOP | Graphics.LEFT);
            lineY += this.lineHeight;
        }
        g.setClip(0, 0, 240, 320);
    }

    // Where the line that starts at start ends: at a "\n" mark (backslash, n), or where the
    // next character would pass width, after the last space if the line has one.
    static int lineEnd(String text, int start, int width) {
        Font font = Font.getDefaultFont();
        int used = 0;
        int space = -1;
        for (int i = start; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                return i;
            }
            used += font.charWidth(c);
            // The i > start test keeps at least one character on each line, even one wider than
            // the box.
            if (used > width && i > start) {
                // The space stays at the end of the line. For example, "ab cd" breaking at d gives
                // "ab " and the next line starts at c.
                return space > start ? space + 1 : i;
            }
            if (c == ' ') {
                space = i;
            }
        }
        return text.length();
    }

    // The start of the line after one that ends at end: past the "\n" mark if there is one.
    static int nextLine(String text, int end) {
        return text.startsWith("\\n", end) ? end + 2 : end;
    }
}
