/*
 * Drives a full-screen party menu on a 240x320 MIDP canvas. initialize loads the sprite sheets and
 * images, paint and update run every frame, handleKey moves between sub-screens, and clearRefs
 * releases the sheets. Two values steer it: state, which handleKey switches on, and mainSheet's
 * animation index, which paint and update switch on. Each menu choice sets both together: choices
 * 1 to 7 give state n+1 with animation n, the SMS choice gives state 10 with animation 8, and exit
 * gives state 9 while keeping animation 0. The fields listItems, scrollOffset, cursorRow, column,
 * selectedItem and textScroll carry list and cursor state from key handling to drawing, while
 * party data, money and scripts go through core.story.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every layout position comes from the current frame of mainSheet, either as a point or as a
 * rectangle, offset by originX/originY. Moving a panel therefore means changing the sheet data,
 * not this code.
 */
public final class InventoryScreen extends BaseScreen {
    // 0 main menu, 2 unit items, 3 item use, 4 equipment, 5 upgrade,
    // 6 save, 7 load, 8 sound settings, 9 exit confirmation, 10 SMS list
    public byte state = 0;

    /**
     * Main-menu highlight, 0..8, wrapping on UP/DOWN. It also serves as the mainSheet point index
     * where the highlight is drawn, so points 0..8 of animation 0 must be the nine menu positions.
     */
    private int menuIndex   = 0;
    /**
     * Index into core.story.activeUnits of the unit shown in the member panels. It also indexes
     * memberSheets, so it must stay below the active unit count; LEFT/RIGHT wrap it within
     * 0..size-1.
     */
    private int memberIndex = 0;
    /**
     * Meaning depends on state. In state 3 it is the item tab 0..2, indexing itemTabs and the tab
     * highlight point. In state 4 it is -1 while the cursor is on the slot list, and otherwise the
     * slot index being filled.
     */
    private int column      = 0;
    /**
     * Unit chosen as the target while a single-target item is selected in state 3. It wraps over
     * the active units and picks mainSheet point 9+targetIndex for the marker.
     */
    private int targetIndex = 0;
    /**
     * Index of the first visible list entry; every handler and paint branch reads the selected
     * entry as scrollOffset + cursorRow.
     */
    public int scrollOffset = 0;
    /**
     * Cursor row within the visible window, from 0 to visible rows minus 1. In the save and load
     * screens it is the slot 0..2, and on the equipment slot list it is the slot index into
     * unit.equipped.
     */
    public int cursorRow    = 0;
    /**
     * Non-null moves state 3 into target choice and state 5 into upgrade details. In state 3 paint
     * also reads it under animation 0 to decide how to mark targets.
     */
    private Item selectedItem = null;
    /**
     * Rows of four strings parsed from the SMS-Intro properties. When painted, element 0 is parsed
     * as a star frame number, and elements 2 and 3 are the left and right texts.
     */
    public Vector smsEntries;
    /**
     * Counts the entries read by the SMS loader; it is reset to 0 only when the SMS list is left
     * with -7.
     */
    public byte smsLoaded = 0;

    // sprites
    public SpriteSheet mainSheet = null;
    /**
     * Animated highlight used for the main menu, the item tabs and the target markers. update
     * advances it only under animations 0 and 2.
     */
    private SpriteSheet highlightSheet = null;
    /**
     * Row cursor drawn over lists and slot lines. update advances it under animations 2 to 6 and
     * 8.
     */
    private SpriteSheet cursorSheet = null;
    /**
     * One portrait sheet per active unit, loaded in initialize. The fixed length of 3 caps the
     * party size this screen can handle.
     */
    private SpriteSheet[] memberSheets = new SpriteSheet[3];
    /**
     * The bar images are full-width. paint shows a partial fill by clipping them to a computed
     * width rather than by scaling them.
     */
    private Image hpBarImage = null;
    private Image mpBarImage = null;
    private Image barFrameImage = null;
    /**
     * Strip of 15 equal-width frames. The SMS list shows the frame whose number each entry carries
     * in element 0.
     */
    private Image starImage = null;
    /**
     * Number strip that every drawNumber/drawGauge call splits into 11 equal-width cells;
     * moneyDigitsImage on the next line is split into 10.
     */
    private Image digitsImage = null;
    private Image moneyDigitsImage = null;
    private Image expBarImage = null;
    private Image expFrameImage = null;
    /**
     * Horizontal strip of square frames whose side equals the image height. Callers clip to one
     * frame and shift the image to pick frame 0 (up), 1 (down), 2 or 3.
     */
    private Image arrowImage = null;

    // layout
    private int originX   = 120;
    /**
     * Together with originX, the centre of the 240x320 screen. Every mainSheet point and rectangle
     * is read as an offset from here.
     */
    private int originY   = 160;
    /**
     * Working list for the current sub-screen, refilled in place by ItemRegistry.populate and
     * populateCategory. It mostly holds Item objects, but in state 4 element 0 is a String[]
     * holding the unequip label, so readers check for index 0 before casting.
     */
    private Vector listItems = null;
    /**
     * Vertical pixel offset of whichever description box is showing, shared by all of them. paint
     * advances it one pixel per call for overlong text. Key handlers set it to -20, so the text
     * restarts 20 pixels below the box top and rolls up into view.
     */
    private int textScroll = 0;

    /**
     * Row pitch in pixels of every list. The number of visible rows is a rectangle's height
     * divided by it, e.g. 90 / 18 = 5.
     */
    private static final int ITEM_HEIGHT = 18;
    /**
     * Divisor for both characters per line (box width / 18) and lines that fit (box height / 18)
     * in description boxes.
     */
    private static final int TEXT_H  = 18;
    /**
     * Spacing of the fixed grid each description character is drawn on, both across and down.
     */
    private static final int TEXT_V  = 18;

    /**
     * Only the SMS vector is made here. Sheets, images and listItems wait for initialize, so paint
     * and handleKey must not run before it.
     */
    public InventoryScreen() { this.smsEntries = new Vector(); }

    // ── lifecycle ─────────────────────────────────────────────────

    public final void initialize() {
        // Resets to the main menu with member 0 and loads every resource. Any exception, such as a
        // missing resource, is swallowed and leaves the remaining fields null. Because listItems
        // is created last, a failure anywhere also leaves it null.
        try {
            state       = 0;
            memberIndex = 0;
            menuIndex   = 0;

            // Animation 0 of mainSheet is the main-menu layout, whose points place the menu
            // entries, the unit panels, the target markers and the money.
            this.mainSheet      = new SpriteSheet("/system/4/4.sp2", "/system/4/4", true);
            this.highlightSheet = new SpriteSheet("/system/1/1.sp2", "/system/1/1", true);
            this.cursorSheet    = new SpriteSheet("/system/2/2.sp2", "/system/2/2", true);
            this.mainSheet.setAnimation(0);

            hpBarImage       = Image.createImage("/system/100.png");
            mpBarImage       = Image.createImage("/system/101.png");
            digitsImage      = Image.createImage("/system/102.png");
            moneyDigitsImage = Image.createImage("/system/105.png");
            starImage        = Image.createImage("/system/10.png");
            barFrameImage    = Image.createImage("/system/99.png");
            Image.createImage("/system/106.png");
            expBarImage      = Image.createImage("/system/108.png");
            expFrameImage    = Image.createImage("/system/107.png");
            arrowImage       = Image.createImage("/system/13.png");

            // Builds each unit's sheet paths from its id, so id 7 gives /system/3_7/3_7.sp2, and
            // selects animation 2 on every portrait. More than three active units would overrun
            // memberSheets.
            for (int i = 0; i < core.story.activeUnits.size(); i++) {
                String unitId = String.valueOf(((Unit) core.story.activeUnits.elementAt(i)).id);
                memberSheets[i] = new SpriteSheet("/system/3_" + unitId + "/3_" + unitId + ".sp2", "/system/3_" + unitId + "/3_" + unitId, true);
                memberSheets[i].setAnimation(2);
            }
            listItems = new Vector();
        } catch (Exception ex) { }
    }

    /**
     * Releases the three shared sheets and every portrait, and drops the image references. It
     * assumes initialize completed and that the party has not grown since, because it walks
     * memberSheets by the current party size.
     */
    public final void clearRefs() {
        mainSheet.release();      mainSheet      = null;
        highlightSheet.release(); highlightSheet = null;
        cursorSheet.release();    cursorSheet    = null;
        arrowImage       = null;
        hpBarImage       = null;
        mpBarImage       = null;
        digitsImage      = null;
        moneyDigitsImage = null;
        starImage        = null;
        barFrameImage    = null;
        expBarImage      = null;
        expFrameImage    = null;
        listItems        = null;
        for (int i = 0; i < core.story.activeUnits.size(); i++) {
            memberSheets[i].release();
            memberSheets[i] = null;
        }
    }

    // ── draw ─────────────────────────────────────────────────────

    public final void paint(Graphics g) {
        // Draws the layout for mainSheet's current animation, then draws the exit prompt over
        // everything in state 9 only. description is filled only in the equipment screen's
        // slot-cursor branch. The MIDP anchors used are 20 TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER,
        // 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
        String description = null;
        // The sheet frame is drawn first as the background. Every later position is taken from
        // this same frame's points and rectangles.
        mainSheet.draw(g, originX, originY);

        switch (mainSheet.getAnimation()) {

        // Main menu: money at point 12, one panel per active unit, then either the menu highlight
        // or the item target markers.
        case 0: {
            GfxUtil.drawNumber(g, moneyDigitsImage, core.story.money, originX + mainSheet.pointX(mainSheet.frame(), 12), originY + mainSheet.pointY(mainSheet.frame(), 12), moneyDigitsImage.getWidth() / 10, moneyDigitsImage.getHeight(), 20);
            // 各武魂信息
            for (int i = 0; i < core.story.activeUnits.size(); i++) {
                Unit unit = (Unit) core.story.activeUnits.elementAt(i);
                // Each unit owns eight consecutive points starting at 13: unit 0 uses 13..20, unit
                // 1 uses 21..28 and unit 2 uses 29..36. In order these are portrait, level, HP
                // bar, MP bar, HP gauge, MP gauge, EXP bar and EXP gauge.
                int base = i << 3;
                // maxHP
                int maxHp = unit.getStat(2, 3);
                int currentHp = unit.getStat(3, 0);
                // maxMP
                int maxMp = unit.getStat(4, 3);
                int currentMp = unit.getStat(5, 0);
                // maxEXP
                int maxExp = GameTables.levelExp[unit.getStat(0, 0)];
                int currentExp = unit.getStat(1, 0);
                // Takes an integer percentage first, then scales it to the image width. For 37 HP
                // of 120, 3700/120 = 30; with an 80-pixel bar, 30*80/100 = 24 pixels. The early
                // truncation can leave a nearly full bar a pixel or more short.
                int hpBar  = currentHp * 100 / maxHp * hpBarImage.getWidth() / 100;
                int mpBar  = currentMp * 100 / maxMp * mpBarImage.getWidth() / 100;
                int expBar = currentExp * 100 / maxExp * expBarImage.getWidth() / 100;
                memberSheets[i].draw(g, originX + mainSheet.pointX(mainSheet.frame(), base + 13), originY + mainSheet.pointY(mainSheet.frame(), base + 13));
                GfxUtil.drawNumber(g, digitsImage, unit.getStat(0, 0), originX + mainSheet.pointX(mainSheet.frame(), base + 14), originY + mainSheet.pointY(mainSheet.frame(), base + 14), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
                g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), base + 15), originY + mainSheet.pointY(mainSheet.frame(), base + 15), 20);
                g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), base + 16), originY + mainSheet.pointY(mainSheet.frame(), base + 16), 20);
                g.drawImage(expFrameImage, originX + mainSheet.pointX(mainSheet.frame(), base + 19), originY + mainSheet.pointY(mainSheet.frame(), base + 19), 20);
                // Clipping to hpBar pixels wide reveals only the left part of the full bar image,
                // which is how partial fill is drawn; the MP and EXP bars work the same way.
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), base + 15), originY + mainSheet.pointY(mainSheet.frame(), base + 15), hpBar, hpBarImage.getHeight());
                g.drawImage(hpBarImage, originX + mainSheet.pointX(mainSheet.frame(), base + 15), originY + mainSheet.pointY(mainSheet.frame(), base + 15), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), base + 16), originY + mainSheet.pointY(mainSheet.frame(), base + 16), mpBar, mpBarImage.getHeight());
                g.drawImage(mpBarImage, originX + mainSheet.pointX(mainSheet.frame(), base + 16), originY + mainSheet.pointY(mainSheet.frame(), base + 16), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), base + 19), originY + mainSheet.pointY(mainSheet.frame(), base + 19), expBar, expBarImage.getHeight());
                g.drawImage(expBarImage, originX + mainSheet.pointX(mainSheet.frame(), base + 19), originY + mainSheet.pointY(mainSheet.frame(), base + 19), 20);
                GfxUtil.drawGauge(g, digitsImage, currentHp, maxHp, originX + mainSheet.pointX(mainSheet.frame(), base + 17), originY + mainSheet.pointY(mainSheet.frame(), base + 17), digitsImage.getWidth() / 11, digitsImage.getHeight());
                GfxUtil.drawGauge(g, digitsImage, currentMp, maxMp, originX + mainSheet.pointX(mainSheet.frame(), base + 18), originY + mainSheet.pointY(mainSheet.frame(), base + 18), digitsImage.getWidth() / 11, digitsImage.getHeight());
                GfxUtil.drawGauge(g, digitsImage, currentExp, maxExp, originX + mainSheet.pointX(mainSheet.frame(), base + 20), originY + mainSheet.pointY(mainSheet.frame(), base + 20), digitsImage.getWidth() / 11, digitsImage.getHeight());
            }
            // menu cursor, or target marker while an item is being used
            if (selectedItem == null) {
                // Points 0..8 of this frame are the nine menu entries indexed by menuIndex.
                highlightSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), menuIndex), originY + mainSheet.pointY(mainSheet.frame(), menuIndex));
            } else {
                int n = core.story.activeUnits.size();
                // Item types 0 and 2 mark one unit at point 9+targetIndex. Types 1, 3 and 6 mark
                // every active unit from point 9 onward. Any other type shows no marker.
                switch (selectedItem.itemType) {
                case 0:
                case 2:
                    highlightSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), 9 + targetIndex), originY + mainSheet.pointY(mainSheet.frame(), 9 + targetIndex));
                    break;
                case 1:
                case 3:
                case 6:
                    for (int j = 0; j < n; j++) {
                        highlightSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), j + 9), originY + mainSheet.pointY(mainSheet.frame(), j + 9));
                    }
                    break;
                default: break;
                }
            }
        } break;

        // Member panel for state 2: portrait and gauges at points 0..7, and four stats at points
        // 8..11, each drawn as getStat(k,0) + getStat(k,3). Arrows go at points 12 and 13, and the
        // listItems names sit in rectangle 0 with stats[2] right-aligned.
        case 1: {
            // 基本属性
            Unit unit = (Unit) core.story.activeUnits.elementAt(memberIndex);
            // maxHP
            int maxHp = unit.getStat(2, 3);
            int currentHp = unit.getStat(3, 0);
            // maxMP
            int maxMp = unit.getStat(4, 3);
            int currentMp = unit.getStat(5, 0);
            // maxEXP
            int maxExp = GameTables.levelExp[unit.getStat(0, 0)];
            int currentExp = unit.getStat(1, 0);
            int hpBar  = currentHp * 100 / maxHp * hpBarImage.getWidth() / 100;
            int mpBar  = currentMp * 100 / maxMp * mpBarImage.getWidth() / 100;
            int expBar = currentExp * 100 / maxExp * expBarImage.getWidth() / 100;
            memberSheets[memberIndex].draw(g, originX + mainSheet.pointX(mainSheet.frame(), 0), originY + mainSheet.pointY(mainSheet.frame(), 0));
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(0, 0), originX + mainSheet.pointX(mainSheet.frame(), 1), originY + mainSheet.pointY(mainSheet.frame(), 1), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
            g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
            g.drawImage(expFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), hpBar, hpBarImage.getHeight());
            g.drawImage(hpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), mpBar, mpBarImage.getHeight());
            g.drawImage(mpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), expBar, expBarImage.getHeight());
            g.drawImage(expBarImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
            GfxUtil.drawGauge(g, digitsImage, currentHp, maxHp, originX + mainSheet.pointX(mainSheet.frame(), 4), originY + mainSheet.pointY(mainSheet.frame(), 4), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawGauge(g, digitsImage, currentMp, maxMp, originX + mainSheet.pointX(mainSheet.frame(), 5), originY + mainSheet.pointY(mainSheet.frame(), 5), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawGauge(g, digitsImage, currentExp, maxExp, originX + mainSheet.pointX(mainSheet.frame(), 7), originY + mainSheet.pointY(mainSheet.frame(), 7), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(6, 0) + unit.getStat(6, 3), originX + mainSheet.pointX(mainSheet.frame(), 8), originY + mainSheet.pointY(mainSheet.frame(), 8), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(7, 0) + unit.getStat(7, 3), originX + mainSheet.pointX(mainSheet.frame(), 9), originY + mainSheet.pointY(mainSheet.frame(), 9), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(8, 0) + unit.getStat(8, 3), originX + mainSheet.pointX(mainSheet.frame(), 10), originY + mainSheet.pointY(mainSheet.frame(), 10), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(9, 0) + unit.getStat(9, 3), originX + mainSheet.pointX(mainSheet.frame(), 11), originY + mainSheet.pointY(mainSheet.frame(), 11), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);

            // Clips to one square arrow frame at point 12 and shifts the strip left by two frame
            // widths, so frame 2 shows. The next pair shifts by three widths to show frame 3 at
            // point 13.
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 12), originY + mainSheet.pointY(mainSheet.frame(), 12), arrowImage.getHeight(), arrowImage.getHeight());
            g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 12) - (arrowImage.getHeight() << 1), originY + mainSheet.pointY(mainSheet.frame(), 12), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 13), originY + mainSheet.pointY(mainSheet.frame(), 13), arrowImage.getHeight(), arrowImage.getHeight());
            g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 13) - arrowImage.getHeight() * 3, originY + mainSheet.pointY(mainSheet.frame(), 13), 20);

            // 装备信息
            if (listItems.size() != 0) {
                int x = originX + mainSheet.rectX(mainSheet.frame(), 0);
                int y = originY + mainSheet.rectY(mainSheet.frame(), 0);
                int w = mainSheet.rectW(mainSheet.frame(), 0);
                int h = mainSheet.rectH(mainSheet.frame(), 0);
                g.setColor(0xFFFFFF);
                g.setClip(x, y, w, h);
                for (int i = 0; i < listItems.size(); i++) {
                    // The clip is reset to the full screen for each row, so names and values are
                    // not cut by rectangle 0.
                    g.setClip(0, 0, 240, 320);
                    g.drawString(((Item) listItems.elementAt(i)).name, x, y, 20);
                    // Anchor 24 right-aligns the value against the rectangle's right edge at x +
                    // w.
                    g.drawString(String.valueOf(((Item) listItems.elementAt(i)).stats[2]), x + w, y, 24);
                    y += ITEM_HEIGHT;
                }
            }
        } break;

        // Item screen for state 3: the tab highlight at point column, a scrolling list with
        // counts, the row cursor, the wrapped description of the selected entry, and scroll arrows
        // at points 3 and 4.
        case 2: {
            highlightSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), column), originY + mainSheet.pointY(mainSheet.frame(), column));
            // 物品名
            if (listItems.size() == 0) {
                // Returning here also skips the exit overlay at the end, which cannot apply
                // because state 9 keeps animation 0.
                return;
            }
            int x = originX + mainSheet.rectX(mainSheet.frame(), 0);
            int y = originY + mainSheet.rectY(mainSheet.frame(), 0);
            int w = mainSheet.rectW(mainSheet.frame(), 0);
            int h = mainSheet.rectH(mainSheet.frame(), 0);
            // Number of visible rows. The loop draws entries scrollOffset through
            // scrollOffset+rows-1 that exist; with 5 rows, scrollOffset 3 and 6 entries, it draws
            // entries 3, 4 and 5.
            int rows = h / ITEM_HEIGHT;
            g.setColor(0xFFFFFF);
            g.setClip(x, y, w, h);
            for (int i = scrollOffset; i < rows + scrollOffset && i < listItems.size(); i++) {
                g.setClip(0, 0, 240, 320);
                g.drawString(((Item) listItems.elementAt(i)).name, x, y, 20);
                g.drawString(String.valueOf(((Item) listItems.elementAt(i)).count), x + w, y, 24);
                y += ITEM_HEIGHT;
            }
            // 光标
            y = originY + mainSheet.rectY(mainSheet.frame(), 0);
            // The cursor is placed from the rectangle top by cursorRow rows, independent of
            // scrolling.
            cursorSheet.draw(g, x, y + cursorRow * ITEM_HEIGHT);
            // 说明
            g.setClip(0, 0, 240, 320);
            x = originX + mainSheet.rectX(mainSheet.frame(), 1);
            y = originY + mainSheet.rectY(mainSheet.frame(), 1);
            w = mainSheet.rectW(mainSheet.frame(), 1);
            h = mainSheet.rectH(mainSheet.frame(), 1);
            // Characters per description line. With a 180-pixel box this is 10, and a 23-character
            // text needs 3 lines.
            int charsPerLine = w / TEXT_H;
            String s = ((Item) listItems.elementAt(scrollOffset + cursorRow)).description;
            if (s != null) {
                // Ceiling division: one extra line when the length does not divide evenly.
                int lineCount = (s.length() % charsPerLine == 0) ? (s.length() / charsPerLine) : (s.length() / charsPerLine + 1);
                // When the lines outnumber those that fit, textScroll climbs one pixel per paint
                // until it passes lineCount*18 - h + 18, then restarts at -20. For 3 lines in a
                // 36-pixel box, it wraps once it exceeds 36. Text that fits is pinned at 0.
                if (lineCount > h / TEXT_H) {
                    if (textScroll++ > (lineCount * TEXT_H - h + TEXT_H)) {
                        textScroll = -20;
                    }
                } else {
                    textScroll = 0;
                }
                g.setColor(0xFFFFFF);
                g.setClip(x, y, w, h);
                for (int i = 0; i < s.length(); i++) {
                    // Each character sits on a fixed 18-pixel grid, at column i % charsPerLine and
                    // row i / charsPerLine, lifted by textScroll and clipped to the box.
                    g.drawChar(s.charAt(i), x + (i % charsPerLine) * TEXT_V, y + (i / charsPerLine) * TEXT_V - textScroll, 20);
                }
            }
            // scroll-up arrow
            if (scrollOffset > 0) {
                // Up arrow: the clip is the square just above point 3, and anchor 36 puts the
                // image bottom on the point, so frame 0 shows.
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 3) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 3) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 3) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 3), 36);
            }
            // scroll-down arrow
            if (scrollOffset + cursorRow < listItems.size() - 1 && listItems.size() > (mainSheet.rectH(mainSheet.frame(), 0) / ITEM_HEIGHT)) {
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 4) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 4), arrowImage.getHeight(), arrowImage.getHeight());
                // Shifting the image by 3/2 frame widths while the clip starts half a width left
                // of the point exposes frame 1.
                g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 4) - arrowImage.getHeight() / 2 * 3, originY + mainSheet.pointY(mainSheet.frame(), 4), 20);
            }
        } break;

        // Equipment screen for state 4: member panel, getStat(k,0) at points 8..11 and
        // getStat(k,3) at 14..17, the slot list in rectangle 0, and the candidate list in
        // rectangle 1. The description box in rectangle 2 serves whichever list holds the cursor,
        // as chosen by column.
        case 3: {
            // 基本属性
            Unit unit = (Unit) core.story.activeUnits.elementAt(memberIndex);
            // maxHP
            int maxHp = unit.getStat(2, 3);
            int currentHp = unit.getStat(3, 0);
            // maxMP
            int maxMp = unit.getStat(4, 3);
            int currentMp = unit.getStat(5, 0);
            // maxEXP
            int maxExp = GameTables.levelExp[unit.getStat(0, 0)];
            int currentExp = unit.getStat(1, 0);
            int hpBar  = currentHp * 100 / maxHp * hpBarImage.getWidth() / 100;
            int mpBar  = currentMp * 100 / maxMp * mpBarImage.getWidth() / 100;
            int expBar = currentExp * 100 / maxExp * expBarImage.getWidth() / 100;
            memberSheets[memberIndex].draw(g, originX + mainSheet.pointX(mainSheet.frame(), 0), originY + mainSheet.pointY(mainSheet.frame(), 0));
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(0, 0), originX + mainSheet.pointX(mainSheet.frame(), 1), originY + mainSheet.pointY(mainSheet.frame(), 1), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
            g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
            g.drawImage(expFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), hpBar, hpBarImage.getHeight());
            g.drawImage(hpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), mpBar, mpBarImage.getHeight());
            g.drawImage(mpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), expBar, expBarImage.getHeight());
            g.drawImage(expBarImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
            GfxUtil.drawGauge(g, digitsImage, currentHp, maxHp, originX + mainSheet.pointX(mainSheet.frame(), 4), originY + mainSheet.pointY(mainSheet.frame(), 4), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawGauge(g, digitsImage, currentMp, maxMp, originX + mainSheet.pointX(mainSheet.frame(), 5), originY + mainSheet.pointY(mainSheet.frame(), 5), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawGauge(g, digitsImage, currentExp, maxExp, originX + mainSheet.pointX(mainSheet.frame(), 7), originY + mainSheet.pointY(mainSheet.frame(), 7), digitsImage.getWidth() / 11, digitsImage.getHeight());
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(6, 0), originX + mainSheet.pointX(mainSheet.frame(), 8), originY + mainSheet.pointY(mainSheet.frame(), 8), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(7, 0), originX + mainSheet.pointX(mainSheet.frame(), 9), originY + mainSheet.pointY(mainSheet.frame(), 9), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(8, 0), originX + mainSheet.pointX(mainSheet.frame(), 10), originY + mainSheet.pointY(mainSheet.frame(), 10), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(9, 0), originX + mainSheet.pointX(mainSheet.frame(), 11), originY + mainSheet.pointY(mainSheet.frame(), 11), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(6, 3), originX + mainSheet.pointX(mainSheet.frame(), 14), originY + mainSheet.pointY(mainSheet.frame(), 14), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(7, 3), originX + mainSheet.pointX(mainSheet.frame(), 15), originY + mainSheet.pointY(mainSheet.frame(), 15), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(8, 3), originX + mainSheet.pointX(mainSheet.frame(), 16), originY + mainSheet.pointY(mainSheet.frame(), 16), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
            GfxUtil.drawNumber(g, digitsImage, unit.getStat(9, 3), originX + mainSheet.pointX(mainSheet.frame(), 17), originY + mainSheet.pointY(mainSheet.frame(), 17), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);

            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 12), originY + mainSheet.pointY(mainSheet.frame(), 12), arrowImage.getHeight(), arrowImage.getHeight());
            g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 12) - (arrowImage.getHeight() << 1), originY + mainSheet.pointY(mainSheet.frame(), 12), 20);
            g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 13), originY + mainSheet.pointY(mainSheet.frame(), 13), arrowImage.getHeight(), arrowImage.getHeight());
            g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 13) - arrowImage.getHeight() * 3, originY + mainSheet.pointY(mainSheet.frame(), 13), 20);

            // 装备信息栏
            int x = originX + mainSheet.rectX(mainSheet.frame(), 0);
            int y = originY + mainSheet.rectY(mainSheet.frame(), 0);
            int w = mainSheet.rectW(mainSheet.frame(), 0);
            int h = mainSheet.rectH(mainSheet.frame(), 0);
            g.setColor(0xFFFFFF);
            g.setClip(x, y, w, h);
            // One row per slot. A zero id means the slot is empty and shows the empty-slot label
            // instead of an ItemRegistry lookup.
            for (int i = 0; i < GfxUtil.slotCount; i++) {
                if (unit.equipped[i] == 0) {
                    g.setClip(0, 0, 240, 320);
                    g.drawString("无装备", x, y, 20);
                    y += ITEM_HEIGHT;
                } else {
                    g.setClip(0, 0, 240, 320);
                    g.drawString(ItemRegistry.getItem(unit.equipped[i]).name, x, y, 20);
                    y += ITEM_HEIGHT;
                }
            }
            // cursor on the equipment slots
            if (column == -1) {
                y = originY + mainSheet.rectY(mainSheet.frame(), 0);
                cursorSheet.draw(g, x, y + cursorRow * ITEM_HEIGHT);

                // 说明信息
                int descX = originX + mainSheet.rectX(mainSheet.frame(), 2);
                int descY = originY + mainSheet.rectY(mainSheet.frame(), 2);
                int descW = mainSheet.rectW(mainSheet.frame(), 2);
                int descH = mainSheet.rectH(mainSheet.frame(), 2);
                int charsPerLine = descW / TEXT_H;
                // An empty slot leaves description null, so no text is drawn for it.
                if (unit.equipped[cursorRow] != 0) {
                    description = ItemRegistry.getItem(unit.equipped[cursorRow]).description;
                }
                if (description != null) {
                    int lineCount = (description.length() % charsPerLine == 0) ? (description.length() / charsPerLine) : (description.length() / charsPerLine + 1);
                    if (lineCount > descH / TEXT_H) {
                        if (textScroll++ > (lineCount * TEXT_H - descH + TEXT_H)) {
                            textScroll = -20;
                        }
                    } else {
                        textScroll = 0;
                    }
                    g.setColor(0xFFFFFF);
                    g.setClip(descX, descY, descW, descH);
                    for (int i = 0; i < description.length(); i++) {
                        g.drawChar(description.charAt(i), descX + (i % charsPerLine) * TEXT_V, descY + (i / charsPerLine) * TEXT_V - textScroll, 20);
                    }
                }
            }
            // 下方装备说明栏
            if (listItems.size() != 0) {
                x = originX + mainSheet.rectX(mainSheet.frame(), 1);
                y = originY + mainSheet.rectY(mainSheet.frame(), 1);
                w = mainSheet.rectW(mainSheet.frame(), 1);
                h = mainSheet.rectH(mainSheet.frame(), 1);
                int rows = h / ITEM_HEIGHT;
                g.setColor(0xFFFFFF);
                g.setClip(x, y, w, h);
                for (int i = scrollOffset; i < rows + scrollOffset && i < listItems.size(); i++) {
                    // Only absolute index 0 is the label; once the list is scrolled past it, every
                    // drawn row is an Item.
                    if (i == 0) {
                        g.setClip(0, 0, 240, 320);
                        g.drawString(((String[]) listItems.elementAt(i))[0], x, y, 20);
                    } else {
                        g.setClip(0, 0, 240, 320);
                        g.drawString(((Item) listItems.elementAt(i)).name, x, y, 20);
                    }
                    y += ITEM_HEIGHT;
                }

                // Any other column value means a slot has been chosen, so the cursor and the
                // description move to this list.
                if (column != -1) {
                    // 光标
                    y = originY + mainSheet.rectY(mainSheet.frame(), 1);
                    cursorSheet.draw(g, x, y + cursorRow * ITEM_HEIGHT);
                    // 说明
                    g.setClip(0, 0, 240, 320);
                    int descX = originX + mainSheet.rectX(mainSheet.frame(), 2);
                    int descY = originY + mainSheet.rectY(mainSheet.frame(), 2);
                    int descW = mainSheet.rectW(mainSheet.frame(), 2);
                    int descH = mainSheet.rectH(mainSheet.frame(), 2);
                    int charsPerLine = descW / TEXT_H;
                    String s;
                    // Row 0 gets a fixed text about removing the equipment instead of an item
                    // description.
                    if ((scrollOffset + cursorRow) == 0) {
                        s = "选此功能卸下当前装备";
                    } else {
                        s = ((Item) listItems.elementAt(scrollOffset + cursorRow)).description;
                    }
                    if (s != null) {
                        int lineCount = (s.length() % charsPerLine == 0) ? (s.length() / charsPerLine) : (s.length() / charsPerLine + 1);
                        if (lineCount > descH / TEXT_H) {
                            if (textScroll++ > (lineCount * TEXT_H - descH + TEXT_H)) {
                                textScroll = -20;
                            }
                        } else {
                            textScroll = 0;
                        }
                        g.setColor(0xFFFFFF);
                        g.setClip(descX, descY, descW, descH);
                        for (int i = 0; i < s.length(); i++) {
                            g.drawChar(s.charAt(i), descX + (i % charsPerLine) * TEXT_V, descY + (i / charsPerLine) * TEXT_V - textScroll, 20);
                        }
                    }
                }

                // scroll-up arrow
                if (scrollOffset > 0) {
                    // Arrows for this list use points 18 and 19, with the same frame choice as the
                    // item screen.
                    g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 18) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 18) - arrowImage.getHeight(), arrowImage.getHeight(), arrowImage.getHeight());
                    g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 18) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 18), 36);
                }
                // scroll-down arrow
                if (scrollOffset + cursorRow < listItems.size() - 1 && listItems.size() > (mainSheet.rectH(mainSheet.frame(), 1) / ITEM_HEIGHT)) {
                    g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 19) - arrowImage.getHeight() / 2, originY + mainSheet.pointY(mainSheet.frame(), 19), arrowImage.getHeight(), arrowImage.getHeight());
                    g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 19) - arrowImage.getHeight() / 2 * 3, originY + mainSheet.pointY(mainSheet.frame(), 19), 20);
                }
            }
        } break;

        // Upgrade screen for state 5. Without a selected entry it shows the member panel and the
        // unit's list with stats[5]/stats[6] plus a level suffix. With a selected entry it
        // replaces the view with upgrade details.
        case 4: {
            if (selectedItem == null) {
                Unit unit = (Unit) core.story.activeUnits.elementAt(memberIndex);
                // maxHP
                int maxHp = unit.getStat(2, 3);
                int currentHp = unit.getStat(3, 0);
                // maxMP
                int maxMp = unit.getStat(4, 3);
                int currentMp = unit.getStat(5, 0);
                // maxEXP
                int maxExp = GameTables.levelExp[unit.getStat(0, 0)];
                int currentExp = unit.getStat(1, 0);
                int hpBar  = currentHp * 100 / maxHp * hpBarImage.getWidth() / 100;
                int mpBar  = currentMp * 100 / maxMp * mpBarImage.getWidth() / 100;
                int expBar = currentExp * 100 / maxExp * expBarImage.getWidth() / 100;
                memberSheets[memberIndex].draw(g, originX + mainSheet.pointX(mainSheet.frame(), 0), originY + mainSheet.pointY(mainSheet.frame(), 0));
                GfxUtil.drawNumber(g, digitsImage, unit.getStat(0, 0), originX + mainSheet.pointX(mainSheet.frame(), 1), originY + mainSheet.pointY(mainSheet.frame(), 1), digitsImage.getWidth() / 11, digitsImage.getHeight(), 20);
                g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
                g.drawImage(barFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
                g.drawImage(expFrameImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), hpBar, hpBarImage.getHeight());
                g.drawImage(hpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 2), originY + mainSheet.pointY(mainSheet.frame(), 2), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), mpBar, mpBarImage.getHeight());
                g.drawImage(mpBarImage, originX + mainSheet.pointX(mainSheet.frame(), 3), originY + mainSheet.pointY(mainSheet.frame(), 3), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), expBar, expBarImage.getHeight());
                g.drawImage(expBarImage, originX + mainSheet.pointX(mainSheet.frame(), 6), originY + mainSheet.pointY(mainSheet.frame(), 6), 20);
                GfxUtil.drawGauge(g, digitsImage, currentHp, maxHp, originX + mainSheet.pointX(mainSheet.frame(), 4), originY + mainSheet.pointY(mainSheet.frame(), 4), digitsImage.getWidth() / 11, digitsImage.getHeight());
                GfxUtil.drawGauge(g, digitsImage, currentMp, maxMp, originX + mainSheet.pointX(mainSheet.frame(), 5), originY + mainSheet.pointY(mainSheet.frame(), 5), digitsImage.getWidth() / 11, digitsImage.getHeight());
                GfxUtil.drawGauge(g, digitsImage, currentExp, maxExp, originX + mainSheet.pointX(mainSheet.frame(), 7), originY + mainSheet.pointY(mainSheet.frame(), 7), digitsImage.getWidth() / 11, digitsImage.getHeight());
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 8), originY + mainSheet.pointY(mainSheet.frame(), 8), arrowImage.getHeight(), arrowImage.getHeight());
                g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 8) - (arrowImage.getHeight() << 1), originY + mainSheet.pointY(mainSheet.frame(), 8), 20);
                g.setClip(originX + mainSheet.pointX(mainSheet.frame(), 9), originY + mainSheet.pointY(mainSheet.frame(), 9), arrowImage.getHeight(), arrowImage.getHeight());
                g.drawImage(arrowImage, originX + mainSheet.pointX(mainSheet.frame(), 9) - arrowImage.getHeight() * 3, originY + mainSheet.pointY(mainSheet.frame(), 9), 20);
                if (listItems.size() != 0) {
                    int x = originX + mainSheet.rectX(mainSheet.frame(), 0);
                    int y = originY + mainSheet.rectY(mainSheet.frame(), 0);
                    int w = mainSheet.rectW(mainSheet.frame(), 0);
                    int h = mainSheet.rectH(mainSheet.frame(), 0);
                    int rows = h / ITEM_HEIGHT;
                    g.setColor(0xFFFFFF);
                    g.setClip(x, y, w, h);
                    for (int i = scrollOffset; i < rows + scrollOffset && i < listItems.size(); i++) {
                        g.setClip(0, 0, 240, 320);
                        g.drawString(((Item) listItems.elementAt(i)).name, x, y, 20);
                        g.drawString(String.valueOf(((Item) listItems.elementAt(i)).stats[5]) + "/" + String.valueOf(((Item) listItems.elementAt(i)).stats[6]) + "级", x + w, y, 24);
                        y += ITEM_HEIGHT;
                    }
                    // 光标
                    y = originY + mainSheet.rectY(mainSheet.frame(), 0);
                    cursorSheet.draw(g, x, y + cursorRow * ITEM_HEIGHT);
                    // 说明
                    x = originX + mainSheet.rectX(mainSheet.frame(), 1);
                    y = originY + mainSheet.rectY(mainSheet.frame(), 1);
                    w = mainSheet.rectW(mainSheet.frame(), 1);
                    h = mainSheet.rectH(mainSheet.frame(), 1);
                    int charsPerLine = w / TEXT_H;
                    String s = ((Item) listItems.elementAt(scrollOffset + cursorRow)).description;
                    if (s != null) {
                        int lineCount = (s.length() % charsPerLine == 0) ? (s.length() / charsPerLine) : (s.length() / charsPerLine + 1);
                        if (lineCount > h / TEXT_H) {
                            if (textScroll++ > (lineCount * TEXT_H - h + TEXT_H)) {
                                textScroll = -20;
                            }
                        } else {
                            textScroll = 0;
                        }
                        g.setColor(0xFFFFFF);
                        g.setClip(x, y, w, h);
                        for (int i = 0; i < s.length(); i++) {
                            g.drawChar(s.charAt(i), x + (i % charsPerLine) * TEXT_V, y + (i / charsPerLine) * TEXT_V - textScroll, 20);
                        }
                    }
                }
                // Leaves the switch, so the details below are drawn only once an entry is chosen.
                break;
            }
            // upgrade details of the selected item
            int currentId = selectedItem.id;
            short nextId = selectedItem.stats[selectedItem.stats.length - 2];
            // The details cover the whole screen with a tiled background, hiding the sheet frame
            // drawn earlier.
            GfxUtil.drawTiled(g, 0, 0, 240, 320, GfxUtil.tileImage);
            g.setColor(0xFFFFFF);
            g.drawString("当前等级：", 5, 10, 20);
            String currentText = ItemRegistry.getItem(currentId).description;
            for (int k = 0; k < currentText.length(); k++) {
                // Thirteen 18-pixel characters per line make 234 pixels, which fit the 240-pixel
                // width starting at x 5.
                g.drawChar(currentText.charAt(k), 5 + (k % 13) * 18, 30 + (k / 13) * 18, 20);
            }
            g.drawString("下一等级：", 5, 100, 20);
            String nextText = ItemRegistry.getItem(nextId).description;
            for (int k = 0; k < nextText.length(); k++) {
                g.drawChar(nextText.charAt(k), 5 + (k % 13) * 18, 120 + (k / 13) * 18, 20);
            }
            g.drawString("升级所需金钱：" + selectedItem.stats[selectedItem.stats.length - 1], 5, 190, 20);
            // The bottom-left and bottom-right labels match the -6 upgrade and -7 cancel handling
            // in state 5.
            g.drawString("升级", 5, 315, 36);
            g.drawString("取消", 235, 315, 40);
        } break;

        // Save slots for state 6. Each line of core.story.dateLines is centred on point i, 9
        // pixels above it. The cursor sits 60 pixels left of point cursorRow, centred vertically
        // by half a frame height.
        case 5: {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < core.story.dateLines.length; i++) {
                g.drawString(core.story.dateLines[i], originX + mainSheet.pointX(mainSheet.frame(), i), originY + mainSheet.pointY(mainSheet.frame(), i) - 9, 17);
            }
            cursorSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), cursorRow) - 60,
                             originY + mainSheet.pointY(mainSheet.frame(), cursorRow) - cursorSheet.frameHeight(mainSheet.frame()) / 2);
        } break;

        // Load slots for state 7, drawn exactly like the save slots.
        case 6: {
            g.setColor(0xFFFFFF);
            for (int i = 0; i < core.story.dateLines.length; i++) {
                g.drawString(core.story.dateLines[i], originX + mainSheet.pointX(mainSheet.frame(), i), originY + mainSheet.pointY(mainSheet.frame(), i) - 9, 17);
            }
            cursorSheet.draw(g, originX + mainSheet.pointX(mainSheet.frame(), cursorRow) - 60,
                             originY + mainSheet.pointY(mainSheet.frame(), cursorRow) - cursorSheet.frameHeight(mainSheet.frame()) / 2);
        } break;

        // Sound screen for state 8; drawing is left entirely to GfxUtil.
        case 7:
            GfxUtil.drawSoundLevel(g);
            break;

        // SMS list for state 10: each visible entry shows a star frame, its element 2 on the left
        // and its element 3 right-aligned, followed by the row cursor.
        case 8: {
            int x = originX + mainSheet.rectX(mainSheet.frame(), 0);
            int y = originY + mainSheet.rectY(mainSheet.frame(), 0);
            int w = mainSheet.rectW(mainSheet.frame(), 0);
            int h = mainSheet.rectH(mainSheet.frame(), 0);
            int rows = h / ITEM_HEIGHT;
            g.setColor(0xFFFFFF);
            g.setClip(x, y, w, h);
            for (int i = scrollOffset; i < rows + scrollOffset && i < smsEntries.size(); i++) {
                // Element 0 must be a decimal number, or parseInt throws during paint.
                int starNum = Integer.parseInt(((String[]) smsEntries.elementAt(i))[0]);
                String leftKey = ((String[]) smsEntries.elementAt(i))[2];
                String text = ((String[]) smsEntries.elementAt(i))[3];
                // star icon in front of the entry
                g.setClip(x - starImage.getWidth() / 15, y + (ITEM_HEIGHT - starImage.getHeight()) / 2, starImage.getWidth() / 15, starImage.getHeight());
                g.drawImage(starImage, x - starImage.getWidth() / 15 - starImage.getWidth() / 15 * starNum, y + (ITEM_HEIGHT - starImage.getHeight()) / 2, 20);
                g.setClip(0, 0, 240, 320);
                g.drawString(leftKey, x, y, 20);
                g.drawString(text, x + w, y, 24);
                y += ITEM_HEIGHT;
            }
            y = originY + mainSheet.rectY(mainSheet.frame(), 0);
            cursorSheet.draw(g, x, y + cursorRow * ITEM_HEIGHT);
        } break;

        default:
            break;
        }

        // exit confirmation
        if (this.state == 9) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFFFF);
            g.drawString("确认退出吗？", 120, 160, 17);
            // The labels line up with the handler: -6 exits and -7 cancels.
            g.drawString("确定", 3, 317, 36);
            g.drawString("取消", 237, 317, 40);
        }
    }

    /**
     * Advances only the sheets visible under the current animation, one frame per call. Animation
     * 2 falls through into 8, so the item screen advances both the tab highlight and the row
     * cursor, while the SMS list advances only the cursor. Animations 1 and 7 animate nothing.
     */
    public final void update() {
        switch (mainSheet.getAnimation()) {
        case 0:  highlightSheet.nextFrame(); return;
        case 1:  return;
        case 2:  highlightSheet.nextFrame();
        case 8:  cursorSheet.nextFrame(); break;
        case 3:  cursorSheet.nextFrame(); return;
        case 4:  cursorSheet.nextFrame(); return;
        case 5:  cursorSheet.nextFrame(); return;
        case 6:  cursorSheet.nextFrame(); return;
        case 7:  return;
        default: break;
        }
    }

    // ── input ─────────────────────────────────────────────────────

    public final void handleKey(int keyCode) {
        // Keys are ignored while the story is busy or its command queue has entries, so a script
        // queued by an earlier key press holds off further input while it is pending.
        if (core.story.busy) return;
        ScriptQueue actions = core.story.commandQueue;
        if (actions.list.count > 0) return;
        // The gameAction result is compared with Canvas actions and also with -7, which acts as
        // back in every state, and -6, which acts as confirm, usually paired with FIRE.
        int key = gameAction(keyCode);

        switch (state) {

        case 0: {
            switch (key) {
            case -7:
                // -7 on the main menu queues a stage script instead of changing state.
                core.story.queueScript(new String[]{"stage", "4", "0"}, false);
                break;
            case -6:
            case Canvas.FIRE:
                // Each choice sets the sub-screen's state and the matching mainSheet animation
                // together; paint and update follow the animation, handleKey follows the state.
                switch (menuIndex) {
                case 0: { // SMS
                    String handlerId;
                    int index = 31;
                    // Reads properties SMS-Intro31 up to SMS-Intro50, stopping at the first one
                    // missing. Each value is cut at its first three spaces and its first ';', so
                    // "A B C D;E" gives {A, B, C, D} and the text after ';' is dropped. A value
                    // lacking these separators makes substring throw.
                    while (index < 51 && (handlerId = Midlet.getProperty("SMS-Intro" + index)) != null) {
                        smsLoaded++;
                        int i = handlerId.indexOf(' ');
                        int j = handlerId.indexOf(' ', i + 1);
                        int k = handlerId.indexOf(' ', j + 1);
                        int l = handlerId.indexOf(';');
                        String subject = handlerId.substring(0, i);
                        String flag = handlerId.substring(i + 1, j);
                        String sender = handlerId.substring(j + 1, k);
                        String number = handlerId.substring(k + 1, l);
                        smsEntries.addElement(new String[] {subject, flag, sender, number});
                        index++;
                    }
                    // Entries are appended to whatever smsEntries already holds; only leaving
                    // state 10 with -7 clears it.
                    scrollOffset = 0;
                    cursorRow    = 0;
                    state        = 10;
                    mainSheet.setAnimation(8);
                    return;
                }
                case 1:
                    scrollOffset = 0;
                    cursorRow = 0;
                    state = 2;
                    mainSheet.setAnimation(1);
                    // Fills the list from the current member's skills.
                    ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                    return;
                case 2:
                    state = 3;
                    selectedItem = null;
                    column = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    // Starts on item tab 0, the same category set as itemTabs[0] in state 3.
                    ItemRegistry.populateCategory(new short[] {0, 1, 2, 3, 4, 5, 6, 7}, listItems, 0);
                    mainSheet.setAnimation(2);
                    return;
                case 3:
                    state = 4;
                    selectedItem = null;
                    // column -1 starts on the slot list. Category 10 is equipmentTypes[0],
                    // matching cursorRow 0, and the unequip label is put in front so row 0 means
                    // unequip.
                    column = -1;
                    scrollOffset = 0;
                    cursorRow = 0;
                    ItemRegistry.populateCategory(new short[] {10}, listItems, 0);
                    listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                    mainSheet.setAnimation(3);
                    return;
                case 4:
                    // The upgrade screen lists the current member's skills.
                    ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                    column = -1;
                    scrollOffset = 0;
                    cursorRow = 0;
                    state = 5;
                    mainSheet.setAnimation(4);
                    return;
                case 5:
                    scrollOffset = 0;
                    cursorRow = 0;
                    state = 6;
                    mainSheet.setAnimation(5);
                    return;
                case 6:
                    scrollOffset = 0;
                    cursorRow = 0;
                    state = 7;
                    mainSheet.setAnimation(6);
                    return;
                case 7:
                    // Keeps the level on entry so that -7 in state 8 can roll back any LEFT/RIGHT
                    // changes.
                    GfxUtil.savedSoundLevel = GfxUtil.soundLevel;
                    state = 8;
                    mainSheet.setAnimation(7);
                    return;
                case 8:
                    // Exit confirmation keeps animation 0, so paint draws the menu and then covers
                    // it.
                    state = 9;
                    break;
                default:
                    break;
                }
                return;
            case Canvas.UP:
                // Wraps over the nine entries 0..8 in both directions.
                if (--menuIndex < 0) menuIndex = 8;
                break;
            case Canvas.DOWN:
                if (++menuIndex > 8) menuIndex = 0;
                break;
            default:
                break;
            }
        } return;

        // LEFT/RIGHT change the member and refill the list from that member's skills. -7 returns
        // without touching menuIndex, so the highlight stays on this option.
        case 2: {
            switch (key) {
            case -7:
                state = 0;
                mainSheet.setAnimation(0);
                break;
            case Canvas.LEFT:
                if (--memberIndex < 0) memberIndex = core.story.activeUnits.size() - 1;
                ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                return;
            case Canvas.RIGHT:
                if (++memberIndex > core.story.activeUnits.size() - 1) memberIndex = 0;
                ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                return;
            default:
                break;
            }
        } return;

        case 3: {
            // Three item tabs indexed by column; only items listed under tab 0 can be used.
            short[][] itemTabs = {{0, 1, 2, 3, 4, 5, 6, 7}, {10, 11, 12, 13, 14}, {30}};
            if (selectedItem == null) {
                switch (key) {
                case -7:
                    state = 0;
                    mainSheet.setAnimation(0);
                    // Puts the highlight back on option 2, the entry that opened this screen.
                    menuIndex = 2;
                    return;
                case -6:
                case Canvas.FIRE:
                    // Selecting an item switches to animation 0, so paint shows the party overview
                    // with target markers; targetIndex restarts at the first unit.
                    if (column == 0 && listItems.size() > 0) {
                        targetIndex = 0;
                        mainSheet.setAnimation(0);
                        selectedItem = (Item) listItems.elementAt(scrollOffset + cursorRow);
                    }
                    break;
                case Canvas.UP:
                    // UP scrolls when the cursor is on the top row and the list is scrolled;
                    // otherwise it moves up, clamped at row 0.
                    if (cursorRow == 0 && scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                    }
                    textScroll = -20;
                    return;
                case Canvas.LEFT:
                    // Tabs wrap over 0..2. Changing tab reloads the list at its top and restarts
                    // the description scroll.
                    if (--column < 0) column = 2;
                    scrollOffset = 0;
                    cursorRow = 0;
                    textScroll = -20;
                    ItemRegistry.populateCategory(itemTabs[column], listItems, 0);
                    return;
                case Canvas.RIGHT:
                    if (++column > 2) column = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    textScroll = -20;
                    ItemRegistry.populateCategory(itemTabs[column], listItems, 0);
                    return;
                case Canvas.DOWN: {
                    // lastRow is the last visible row. DOWN scrolls when the cursor is there and
                    // entries remain below, and otherwise moves down, capped at lastRow or at the
                    // last entry. With 5 rows and 8 entries, the cursor reaches row 4, then
                    // scrollOffset rises to 3.
                    int lastRow = mainSheet.rectH(mainSheet.frame(), 0) / ITEM_HEIGHT - 1;
                    if (cursorRow == lastRow && scrollOffset + cursorRow < listItems.size() - 1) {
                        scrollOffset++;
                    } else if (listItems.size() > lastRow) {
                        cursorRow = ++cursorRow > lastRow ? lastRow : cursorRow;
                    } else {
                        cursorRow = ++cursorRow > listItems.size() - 1 ? listItems.size() - 1 : cursorRow;
                    }
                    textScroll = -20;
                    return;
                }
                default:
                    break;
                }
                return;
            }
            // With an item selected, keys are routed by its type: 0 and 2 pick one target, while
            // 1, 3 and 6 apply to every unit. Other types ignore the keys.
            switch (selectedItem.itemType) {
            case 0:
            case 2:
                // item used on one unit
                switch (key) {
                case -7:
                    selectedItem = null;
                    mainSheet.setAnimation(2);
                    break;
                case -6:
                case Canvas.FIRE: {
                    Unit unit = (Unit) core.story.activeUnits.elementAt(targetIndex);
                    // Dead units refuse every single-target type except 2.
                    if (unit.dead && selectedItem.itemType != 2) {
                        core.story.queueScript(new String[]{"info", "无法使用！"}, false);
                        return;
                    }
                    unit.use(selectedItem);
                    // Consumes one of the item, then rebuilds the list from tab 0.
                    ItemRegistry.addItem(selectedItem.id, -1);
                    selectedItem = null;
                    mainSheet.setAnimation(2);
                    ItemRegistry.populateCategory(new short[] {0, 1, 2, 3, 4, 5, 6, 7}, listItems, 0);
                    // If the rebuilt list no longer reaches the selected index, the view steps
                    // back: it scrolls up one when scrolled, else moves the cursor up. For
                    // example, using the last of four entries at row 3 with no scroll leaves three
                    // entries, so cursorRow becomes 2.
                    if (listItems.size() <= cursorRow + scrollOffset) {
                        if (scrollOffset != 0) {
                            scrollOffset--;
                            return;
                        }
                        cursorRow--;
                        return;
                    }
                    break;
                }
                case Canvas.UP:
                    // Target selection wraps over the active units in both directions.
                    if (--targetIndex < 0) {
                        targetIndex = core.story.activeUnits.size() - 1;
                        return;
                    }
                    break;
                case Canvas.DOWN:
                    if (++targetIndex > core.story.activeUnits.size() - 1) {
                        targetIndex = 0;
                        return;
                    }
                    break;
                default:
                    break;
                }
                break;
            case 1:
            case 3:
            case 6:
                // item used on every unit
                switch (key) {
                case -7:
                    selectedItem = null;
                    mainSheet.setAnimation(2);
                    break;
                case -6:
                case Canvas.FIRE:
                    // Applies the item to every active unit, with no dead check, then consumes a
                    // single one of it.
                    for (int i = 0; i < core.story.activeUnits.size(); i++) {
                        ((Unit) core.story.activeUnits.elementAt(i)).use(selectedItem);
                    }
                    ItemRegistry.addItem(selectedItem.id, -1);
                    selectedItem = null;
                    mainSheet.setAnimation(2);
                    ItemRegistry.populateCategory(new short[] {0, 1, 2, 3, 4, 5, 6, 7}, listItems, 0);
                    // The view returns to the list top here, unlike the single-target path.
                    scrollOffset = 0;
                    cursorRow = 0;
                    return;
                default:
                    break;
                }
                return;
            default:
                break;
            }
        } return;

        case 4: {
            // One category per slot, indexed by cursorRow. GfxUtil.slotCount must not exceed these
            // five entries.
            short[][] equipmentTypes = {{10}, {11}, {12}, {13}, {14}};
            // column -1 means the cursor is on the slot list.
            if (column == -1) {
                switch (key) {
                case -7:
                    selectedItem = null;
                    state = 0;
                    mainSheet.setAnimation(0);
                    return;
                case -6:
                case Canvas.FIRE:
                    // Confirming a slot stores its index in column and moves the cursor to the
                    // candidate list. That list was already loaded for this slot, with row 0 as
                    // the unequip label.
                    column = cursorRow;
                    cursorRow = 0;
                    break;
                case Canvas.UP:
                    // Moving between slots wraps over slotCount and reloads the candidates for the
                    // new slot, so the lower list always belongs to the slot under the cursor.
                    if (--cursorRow < 0) cursorRow = GfxUtil.slotCount - 1;
                    ItemRegistry.populateCategory(equipmentTypes[cursorRow], listItems, 0);
                    listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                    return;
                case Canvas.LEFT:
                    // Switching member keeps the candidate list, which depends only on the slot.
                    if (--memberIndex < 0) {
                        memberIndex = core.story.activeUnits.size() - 1;
                        return;
                    }
                    break;
                case Canvas.RIGHT:
                    if (++memberIndex > core.story.activeUnits.size() - 1) {
                        memberIndex = 0;
                        return;
                    }
                    break;
                case Canvas.DOWN:
                    if (++cursorRow > GfxUtil.slotCount - 1) cursorRow = 0;
                    ItemRegistry.populateCategory(equipmentTypes[cursorRow], listItems, 0);
                    listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                    return;
                default:
                    break;
                }
                return;
            }
            switch (key) {
            case -7:
                // Returns to the slot list. Because cursorRow becomes 0, the candidates for slot 0
                // are reloaded.
                column = -1;
                scrollOffset = 0;
                cursorRow = 0;
                selectedItem = null;
                ItemRegistry.populateCategory(equipmentTypes[cursorRow], listItems, 0);
                listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                return;
            case -6:
            case Canvas.FIRE: {
                Unit unit = (Unit) core.story.activeUnits.elementAt(memberIndex);
                // the first list entry unequips the slot
                if (scrollOffset + cursorRow == 0) {
                    if (unit.equipped[column] != 0) {
                        selectedItem = ItemRegistry.getItem(unit.equipped[column]);
                        unit.equip(selectedItem, false);
                        unit.equipped[column] = 0;
                        column = -1;
                        scrollOffset = 0;
                        cursorRow = 0;
                        ItemRegistry.populateCategory(equipmentTypes[cursorRow], listItems, 0);
                        listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                        return;
                    }
                    break;
                }
                selectedItem = (Item) listItems.elementAt(scrollOffset + cursorRow);
                // stats[1] must equal the unit's classId, and stats[length-5] is the minimum
                // level. Either failure queues a message and leaves the candidate list open.
                if (selectedItem.stats[1] != unit.classId) {
                    core.story.queueScript(new String[]{"info", "职业错误，无法装备"}, false);
                    return;
                }
                if (selectedItem.stats[selectedItem.stats.length - 5] > unit.getStat(0, 0)) {
                    core.story.queueScript(new String[]{"info", "等级不足，无法装备"}, false);
                    return;
                }
                // After equipping, the view returns to the slot list at slot 0.
                unit.equip(selectedItem, true);
                column = -1;
                scrollOffset = 0;
                cursorRow = 0;
                ItemRegistry.populateCategory(equipmentTypes[cursorRow], listItems, 0);
                listItems.insertElementAt(new String[]{"卸下装备"}, 0);
                break;
            }
            case Canvas.UP:
                if (cursorRow == 0 && scrollOffset > 0) {
                    scrollOffset--;
                } else {
                    cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                }
                textScroll = -20;
                return;
            case Canvas.DOWN: {
                // Same DOWN rule as the item screen, measured against rectangle 1, where the
                // candidate list lives.
                int lastRow = mainSheet.rectH(mainSheet.frame(), 1) / ITEM_HEIGHT - 1;
                if (cursorRow == lastRow && scrollOffset + cursorRow < listItems.size() - 1) {
                    scrollOffset++;
                } else if (listItems.size() > lastRow) {
                    cursorRow = ++cursorRow > lastRow ? lastRow : cursorRow;
                } else {
                    cursorRow = ++cursorRow > listItems.size() - 1 ? listItems.size() - 1 : cursorRow;
                }
                textScroll = -20;
                return;
            }
            default:
                break;
            }
        } return;

        case 5: {
            if (selectedItem == null) {
                switch (key) {
                case -7:
                    state = 0;
                    mainSheet.setAnimation(0);
                    return;
                case -6:
                case Canvas.FIRE:
                    if (listItems.size() == 0) {
                        return;
                    }
                    // Choosing a skill opens the upgrade details that paint draws under animation
                    // 4.
                    selectedItem = (Item) listItems.elementAt(scrollOffset + cursorRow);
                    break;
                case Canvas.UP:
                    if (cursorRow == 0 && scrollOffset > 0) {
                        scrollOffset--;
                    } else {
                        cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                    }
                    textScroll = -20;
                    return;
                case Canvas.LEFT:
                    // Changing member reloads the skill list and restarts it at the top.
                    if (--memberIndex < 0) memberIndex = core.story.activeUnits.size() - 1;
                    ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                    cursorRow = 0;
                    scrollOffset = 0;
                    textScroll = -20;
                    return;
                case Canvas.RIGHT:
                    if (++memberIndex > core.story.activeUnits.size() - 1) memberIndex = 0;
                    ItemRegistry.populate(((Unit) core.story.activeUnits.elementAt(memberIndex)).skills, listItems, 0);
                    cursorRow = 0;
                    scrollOffset = 0;
                    textScroll = -20;
                    return;
                case Canvas.DOWN: {
                    int lastRow = mainSheet.rectH(mainSheet.frame(), 0) / ITEM_HEIGHT - 1;
                    if (cursorRow == lastRow && scrollOffset + cursorRow < listItems.size() - 1) {
                        scrollOffset++;
                    } else if (listItems.size() > lastRow) {
                        cursorRow = ++cursorRow > lastRow ? lastRow : cursorRow;
                    } else {
                        cursorRow = ++cursorRow > listItems.size() - 1 ? listItems.size() - 1 : cursorRow;
                    }
                    textScroll = -20;
                    return;
                }
                default:
                    break;
                }
                return;
            }
            switch (key) {
            case -7:
                // -7 only drops the selection, returning to the skill list.
                selectedItem = null;
                return;
            case -6:
            case Canvas.FIRE: {
                // The required level is read from the next-level item's length-5 field, not from
                // the current item.
                short requiredLevel = ItemRegistry.getItem(selectedItem.stats[selectedItem.stats.length - 2]).stats[ItemRegistry.getItem(selectedItem.stats[selectedItem.stats.length - 2]).stats.length - 5];
                short currentLevel = selectedItem.stats[selectedItem.stats.length - 4];
                short maxLevel = selectedItem.stats[selectedItem.stats.length - 3];
                short nextId = selectedItem.stats[selectedItem.stats.length - 2];
                short cost = selectedItem.stats[selectedItem.stats.length - 1];
                Unit unit = (Unit) core.story.activeUnits.elementAt(memberIndex);
                // Checks run in order: already at max level, unit level too low, then not enough
                // money. Each failure queues a message and leaves money and skills untouched.
                if (currentLevel == maxLevel) {
                    core.story.queueScript(new String[]{"info", "已达到最高等级！"}, false);
                    return;
                }
                if (requiredLevel > unit.getStat(0, 0)) {
                    core.story.queueScript(new String[]{"info", "等级不足！\\n需要" + requiredLevel + "级"}, false);
                    return;
                }
                if (cost > core.story.money) {
                    // not enough money: offer to buy money by SMS
                    core.story.queueScript(new String[]{"info", "金钱不足，请换取！"}, false);
                    // The queued script nests its blocks. After ptext, the result=1 branch sends a
                    // message and, if that also yields result=1, shows success and adds 50000
                    // money; a result=0 branch shows a failure text. Three ifs are closed by three
                    // ends, so they must stay in step.
                    core.story.queueScript(new String[]{"ptext", "1", "41"}, false);
                    core.story.queueScript(new String[]{"if", "result=1"}, false);
                    core.story.queueScript(new String[]{"sendmsg", "21", "1", "0"}, false);
                    core.story.queueScript(new String[]{"if", "result=1"}, false);
                    core.story.queueScript(new String[]{"info", "发送成功！\\n得到50000金"}, false);
                    core.story.queueScript(new String[]{"money", "50000"}, false);
                    core.story.queueScript(new String[]{"end"}, false);
                    core.story.queueScript(new String[]{"if", "result=0"}, false);
                    core.story.queueScript(new String[]{"info", "短信发送失败\\n无法换取！"}, false);
                    core.story.queueScript(new String[]{"end"}, false);
                    core.story.queueScript(new String[]{"end"}, false);
                    return;
                }
                // Money is paid before the skill is searched for.
                core.story.money -= cost;
                // Walks the skill array up to the first zero id, replaces the upgraded id with
                // nextId and refreshes the list. The selection is cleared either way, so paint
                // returns to the list.
                for (int i = 0; i < unit.skills.length && unit.skills[i] != 0; i++) {
                    if (unit.skills[i] == selectedItem.id) {
                        unit.skills[i] = nextId;
                        ItemRegistry.populate(unit.skills, listItems, 0);
                        break;
                    }
                }
                selectedItem = null;
                break;
            }
            default:
                break;
            }
        } return;

        case 6: {
            switch (key) {
            case -7:
                state = 0;
                mainSheet.setAnimation(0);
                cursorRow = 0;
                return;
            case -6:
            case Canvas.FIRE:
                // Save slots 1..3 map from cursorRow 0..2. The boolean from saveRecord picks the
                // success or failure message, and core.mapScreen.saveAllowed is passed along to
                // it.
                if (core.story.saveRecord(cursorRow + 1, core.mapScreen.saveAllowed)) {
                    core.story.queueScript(new String[]{"info", "存档成功"}, false);
                    return;
                }
                core.story.queueScript(new String[]{"info", "无法存档"}, false);
                break;
            case Canvas.UP:
                if (--cursorRow < 0) {
                    cursorRow = 2;
                    return;
                }
                break;
            case Canvas.DOWN:
                if (++cursorRow > 2) {
                    cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
            }
        } return;

        case 7: {
            switch (key) {
            case -7:
                state = 0;
                mainSheet.setAnimation(0);
                cursorRow = 0;
                return;
            case -6:
            case Canvas.FIRE:
                // A trigger script is queued before loadGame runs for slot cursorRow+1.
                core.story.queueScript(new String[]{"trigger", "362"}, false);
                core.story.loadGame(cursorRow + 1);
                break;
            case Canvas.UP:
                if (--cursorRow < 0) {
                    cursorRow = 2;
                    return;
                }
                break;
            case Canvas.DOWN:
                if (++cursorRow > 2) {
                    cursorRow = 0;
                    return;
                }
                break;
            default:
                break;
            }
        } return;

        case 8: {
            // sound volume
            switch (key) {
            case -7:
                // Restores the level saved on entry and reapplies it as a volume of level*10, from
                // 0 to 90. Playback resumes if sound is playing and the level is above zero; it
                // stops muted if the level is zero.
                GfxUtil.soundLevel = GfxUtil.savedSoundLevel;
                core.sound.setVolume(GfxUtil.savedSoundLevel * 10);
                if (core.sound.isPlaying() && GfxUtil.savedSoundLevel > 0) {
                    core.sound.setMuted(false);
                    core.sound.play(0, -1);
                } else if (GfxUtil.soundLevel <= 0) {
                    core.sound.setMuted(true);
                    core.sound.stop();
                }
                state = 0;
                mainSheet.setAnimation(0);
                return;
            case -6:
            case Canvas.FIRE:
                // Confirm passes 0 to applySound when the level is zero and 1 otherwise, then
                // returns to the menu.
                if (GfxUtil.soundLevel == 0) {
                    GfxUtil.applySound(true, core, 0);
                } else {
                    GfxUtil.applySound(true, core, 1);
                }
                state = 0;
                mainSheet.setAnimation(0);
                break;
            case Canvas.LEFT:
                // LEFT lowers the level by one down to 0, so level 5 becomes 4 and the volume
                // becomes 40. At 0, while not playing, it mutes and pauses.
                if (GfxUtil.soundLevel > 0) {
                    GfxUtil.soundLevel--;
                    core.sound.setVolume(GfxUtil.soundLevel * 10);
                }
                if (GfxUtil.soundLevel <= 0 && !core.sound.isPlaying()) {
                    core.sound.setMuted(true);
                    core.sound.pause();
                    return;
                }
                break;
            case Canvas.RIGHT:
                // RIGHT raises the level up to 9. If sound is playing, it unmutes and restarts
                // playback.
                if (GfxUtil.soundLevel < 9) {
                    GfxUtil.soundLevel++;
                    core.sound.setVolume(GfxUtil.soundLevel * 10);
                }
                if (core.sound.isPlaying()) {
                    core.sound.setMuted(false);
                    core.sound.play(0, -1);
                    return;
                }
                break;
            default:
                break;
            }
        } return;

        case 9: {
            // exit confirmation
            switch (key) {
            case -7:
                state = 0;
                return;
            case -6:
                // Only -6 exits; FIRE is not handled here.
                core.story.exit();
                break;
            default:
                break;
            }
        } return;

        case 10: {
            switch (key) {
            case -7:
                smsEntries.removeAllElements();
                smsLoaded = 0;
                menuIndex = 0;
                scrollOffset = 0;
                cursorRow = 0;
                state = 0;
                mainSheet.setAnimation(0);
                return;
            case -6:
            case Canvas.FIRE:
                // selectedIndex is the absolute entry index, and the trigger number is 326 plus
                // it, so entry 2 queues trigger 328.
                core.story.selectedIndex = cursorRow + scrollOffset;
                core.story.queueScript(new String[]{"trigger", "" + (326 + core.story.selectedIndex)}, false);
                return;
            case Canvas.UP:
                if (cursorRow == 0 && scrollOffset > 0) {
                    scrollOffset--;
                    return;
                }
                cursorRow = --cursorRow < 0 ? 0 : cursorRow;
                return;
            case Canvas.DOWN: {
                int lastRow = mainSheet.rectH(mainSheet.frame(), 0) / ITEM_HEIGHT - 1;
                // Same DOWN rule as the other lists, measured against smsEntries instead of
                // listItems.
                if (cursorRow == lastRow && scrollOffset + cursorRow < smsEntries.size() - 1) {
                    scrollOffset++;
                    return;
                }
                if (smsEntries.size() > lastRow) {
                    cursorRow = ++cursorRow > lastRow ? lastRow : cursorRow;
                    return;
                }
                cursorRow = ++cursorRow > smsEntries.size() - 1 ? smsEntries.size() - 1 : cursorRow;
                return;
            }
            default:
                return;
            }
        }

        default:
            break;
        }
    }

    /**
     * Receives a state value but does nothing on this screen.
     */
    public final void onIdle(int state) {
    }
}
