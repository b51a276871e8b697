package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// State 4: the scene. A tile's screen position is (scrollX + col * 24, scrollY + row * 24).
public final class MapScreen extends BaseScreen {
    public Vector sprites = new Vector();
    public Vector triggers;
    public Vector animations = new Vector();
    public Vector loadedResources = new Vector();
    public byte[] groundLayer, upperLayer, blockLayer, extraData;
    public int columns, rows, sceneId, stepCount, scrollX, scrollY, targetX, targetY, scrollSpeed, bufferIndex, maskAlpha;
    public boolean dirty, scrolling, saveAllowed, tinted, maskOn;
    // One offscreen buffer holding the ground layer, with a one-tile border: buffer (24, 24) is screen (0, 0).
    public Graphics[] buffers;
    public Object[] entryScript;
    public int[] fightShop;
    public short[] spriteCells;
    public MapSprite focus;
    public String mapName;
    public Sprite maskSprite;

    /**
     * The 240 x 320 screen plus a 24 px tile border on every side.
     */
    private final Image ground = Image.createImage(288, 368);
    private int drawnX, drawnY;
    private boolean active = true;
    // The world point at the view's centre while a pan runs.
    private boolean panning;
    private int panX, panY;
    /**
     * Grown to the sprite count when needed and reused on every paint.
     */
    private MapSprite[] order = new MapSprite[8];
    /**
     * One screen row of ARGB pixels, reused by shadeRect.
     */
    private final int[] shade = new int[240];

    public MapScreen() {
        this.buffers = new Graphics[]{this.ground.getGraphics()};
    }

    public final MapSprite getSprite(int id) {
        for (int i = 0; i < this.sprites.size(); ++i) {
            MapSprite sprite = (MapSprite) this.sprites.elementAt(i);
            if (sprite.id == id) {
                return sprite;
            }
        }
        return null;
    }

    public final Unit getUnit(int id) {
        Vector units = this.core.story.activeUnits;
        for (int i = 0; i < units.size(); ++i) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.id == id) {
                return unit;
            }
        }
        return null;
    }

    public final void loadMap(DataInputStream in) throws IOException {
        this.columns = in.readShort();
        this.rows = in.readShort();
        this.groundLayer = new byte[this.columns * this.rows];
        this.upperLayer = new byte[this.columns * this.rows];
        this.blockLayer = new byte[this.columns * this.rows];
        in.readFully(this.groundLayer);
        in.readFully(this.upperLayer);
        in.readFully(this.blockLayer);
        this.dirty = true;
        // setScene marks the story unpaused: the new scene starts active.
        this.active = true;
    }

    public final void initialize() {
        this.dirty = true;
    }

    // Keeps the view inside the map (a map smaller than the screen is centred).
    public final void refresh() {
        this.scrollX = clamp(this.scrollX, this.columns * 24, 240);
        this.scrollY = clamp(this.scrollY, this.rows * 24, 320);
        this.dirty = true;
    }

    private static int clamp(int scroll, int size, int view) {
        if (size <= view) {
            // A map of 8 columns (192 px) on the 240 px view gets 24, centring it. A larger one
            // stays between view - size and 0: 20 columns (480 px) allow -240 to 0.
            return (view - size) / 2;
        }
        return scroll > 0 ? 0 : scroll < view - size ? view - size : scroll;
    }

    public final void centerView() {
        if (this.focus != null) {
            // 120 and 160 are the screen's centre, 12 half a tile, so the focus tile's middle
            // lands there.
            this.scrollX = 120 - this.focus.pixelX - 12;
            this.scrollY = 160 - this.focus.pixelY - 12;
        }
        this.refresh();
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    // The sprite, whose cell stop() freed, takes the cell under its pixels.
    public final void updatePosition(MapSprite sprite) {
        sprite.tileX = sprite.pixelX / 24;
        sprite.tileY = sprite.pixelY / 24;
        sprite.occupy(1);
    }

    public final void update() {
        // While inactive the sprites stand still, but the view still follows the focus.
        if (this.active) {
            for (int i = 0; i < this.sprites.size(); ++i) {
                MapSprite sprite = (MapSprite) this.sprites.elementAt(i);
                if (!sprite.disabled) {
                    sprite.update();
                }
            }
        }
        if (this.scrolling) {
            // The pan starts from the current view centre in map pixels.
            if (!this.panning) {
                this.panning = true;
                this.panX = 120 - this.scrollX;
                this.panY = 160 - this.scrollY;
            }
            this.panX = approach(this.panX, this.targetX, this.scrollSpeed);
            this.panY = approach(this.panY, this.targetY, this.scrollSpeed);
            this.scrollX = clamp(120 - this.panX, this.columns * 24, 240);
            // Clamped every tick, so near an edge the view stops while the pan point keeps going.
            this.scrollY = clamp(160 - this.panY, this.rows * 24, 320);
            if (this.panX == this.targetX && this.panY == this.targetY) {
                this.scrolling = false;
                this.panning = false;
                // The finished pan gives back one busyCount hold.
                --this.core.story.busyCount;
            }
        } else if (this.focus != null) {
            this.scrollX = clamp(120 - this.focus.pixelX - 12, this.columns * 24, 240);
            this.scrollY = clamp(160 - this.focus.pixelY - 12, this.rows * 24, 320);
        }
    }

    // A speed below 1 arrives at once.
    private static int approach(int from, int to, int speed) {
        // From 0 to 10 at speed 4 gives 4, 8, then 10.
        if (speed < 1 || Math.abs(to - from) <= speed) {
            return to;
        }
        return to > from ? from + speed : from - speed;
    }

    public final void paint(Graphics g) {
        if (this.groundLayer == null) {
            return;
        }
        Sprite tiles = ItemRegistry.getSprite(this.mapName);
        // The ground buffer is redrawn only when marked dirty or after the view has moved.
        if (this.dirty || this.drawnX != this.scrollX || this.drawnY != this.scrollY) {
            Graphics buffer = this.buffers[0];
            buffer.setClip(0, 0, 288, 368);
            buffer.setColor(0);
            buffer.fillRect(0, 0, 288, 368);
            // Ground tiles are drawn even when 0, 24 px in to leave room for the border.
            this.drawLayer(buffer, tiles, this.groundLayer, 24, false);
            this.drawnX = this.scrollX;
            this.drawnY = this.scrollY;
            this.dirty = false;
        }
        // Drawn at -24, so the buffer's border lies off screen.
        g.drawImage(this.ground, -24, -24, Graphics.TOP | Graphics.LEFT);

        // Sprites from the top row down, so lower ones stand in front.
        int count = 0;
        if (this.order.length < this.sprites.size()) {
            this.order = new MapSprite[this.sprites.size()];
        }
        for (int i = 0; i < this.sprites.size(); ++i) {
            MapSprite sprite = (MapSprite) this.sprites.elementAt(i);
            if (sprite.visible && !sprite.disabled) {
                int k = count++;
                // Insertion by pixelY; sprites on the same row keep their order in sprites, since
                // only a greater y is moved.
                for (; k > 0 && this.order[k - 1].pixelY > sprite.pixelY; --k) {
                    this.order[k] = this.order[k - 1];
                }
                this.order[k] = sprite;
            }
        }
        for (int i = 0; i < count; ++i) {
            this.order[i].paint(g, this.scrollX, this.scrollY);
            // Cleared so the array holds no sprites between frames.
            this.order[i] = null;
        }

        // The upper layer covers the sprites; its tile 0 is left empty.
        this.drawLayer(g, tiles, this.upperLayer, 0, true);

        if (this.maskOn) {
            // maskAlpha is capped at 255 and moved into the alpha byte.
            int alpha = (this.maskAlpha < 255 ? this.maskAlpha : 255) << 24;
            MapSprite player = this.getSprite(0);
            if (this.maskSprite == null || player == null) {
                this.shadeRect(g, 0, 0, 240, 320, alpha);
            } else {
                int w = this.maskSprite.width();
                int h = this.maskSprite.height();
                // The mask is centred on the middle of the player's tile; the four fills below
                // shade above, below, left and right of it.
                int x = this.scrollX + player.pixelX + 12 - w / 2;
                int y = this.scrollY + player.pixelY + 12 - h / 2;
                this.maskSprite.drawAt(g, x, y);
                this.shadeRect(g, 0, 0, 240, y, alpha);
                this.shadeRect(g, 0, y + h, 240, 320 - y - h, alpha);
                this.shadeRect(g, 0, y, x, h, alpha);
                this.shadeRect(g, x + w, y, 240 - x - w, h, alpha);
            }
        }
        if (this.tinted) {
            // tintAlpha goes in the top byte, then red, green and blue.
            this.shadeRect(g, 0, 0, 240, 320, GfxUtil.tintAlpha << 24 | GfxUtil.tintColor[0] << 16 | GfxUtil.tintColor[1] << 8 | GfxUtil.tintColor[2]);
        }
    }

    // Draws the tiles on screen of a layer, shifted by offset pixels (the buffer's border).
    private void drawLayer(Graphics g, Sprite tiles, byte[] layer, int offset, boolean skipEmpty) {
        if (tiles == null) {
            return;
        }
        // One extra column and row before the first visible one fill the buffer border. scrollX
        // -50 gives columns 1 to 12.
        int firstCol = Math.max(0, -this.scrollX / 24 - 1);
        int lastCol = Math.min(this.columns - 1, (240 - this.scrollX) / 24);
        int firstRow = Math.max(0, -this.scrollY / 24 - 1);
        int lastRow = Math.min(this.rows - 1, (320 - this.scrollY) / 24);
        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                // Layer bytes are signed; the mask gives tile numbers 0 to 255.
                int tile = layer[row * this.columns + col] & 0xff;
                if (tile != 0 || !skipEmpty) {
                    tiles.draw(g, tile, this.scrollX + col * 24 + offset, this.scrollY + row * 24 + offset);
                }
            }
        }
    }

    // A translucent ARGB fill, row by row.
    private void shadeRect(Graphics g, int x, int y, int w, int h, int argb) {
        // Clipped to the screen first: x = -10 with w = 30 becomes x = 0 with w = 20.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, 240 - x);
        h = Math.min(h, 320 - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        for (int i = 0; i < w; ++i) {
            this.shade[i] = argb;
        }
        for (int i = 0; i < h; ++i) {
            // processAlpha is true, so each row is blended over the scene rather than copied.
            g.drawRGB(this.shade, 0, w, x, y + i, w, 1, true);
        }
    }
}
