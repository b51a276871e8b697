package unnamed;

import javax.microedition.lcdui.Graphics;

// A character on the map. Its picture has 3 step frames a row and one row per direction
// (0 down, 1 left, 2 right, 3 up), after `animationBase` rows.
public final class MapSprite {
    // Tile offsets of a step in each direction.
    public static final int[] stepX = {0, -1, 1, 0};
    /**
     * Direction 3 (up) gives (0, -1).
     */
    public static final int[] stepY = {1, 0, 0, -1};

    public int id, cellCode, tileX, tileY, pixelX, pixelY, deltaX, deltaY, originX, originY, speed, gridWidth;
    public short startX, startY;
    public byte direction, animation, wanderRange, wanderDelay, touchMode;
    public boolean ghost, visible, disabled;
    // Set once a fight sprite has run its events.
    public boolean eventsRun;
    public String name;
    public Object[] events;
    public byte[] grid;
    public Sprite picture;
    public MapScreen map;
    public Behavior behavior;
    // Moves {direction, steps} for the serial behaviour, and the steps left of the current one.
    public ScriptQueue script;
    public int stepsLeft;
    // Step frame (0-2) and the behaviours' tick counter.
    public int frame, timer;
    private int animationBase;
    private int gridHeight;
    private boolean stride;

    public MapSprite(int id, String name, int tileX, int tileY, byte direction, byte animation, byte speedMode, String label,
                     Behavior behavior, ScriptQueue script, byte touchMode, Object[] events, int size, int offsetY) {
        this.id = id;
        // The code written into the grid starts as the sprite's id.
        this.cellCode = id;
        this.name = name;
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelX = tileX * 24;
        this.pixelY = tileY * 24;
        this.originX = tileX;
        this.originY = tileY;
        this.direction = direction;
        this.animation = animation;
        this.animationBase = animation;
        // speed is in pixels per tick: update moves at most that far on each axis.
        this.speed = GameTables.speeds[speedMode];
        this.behavior = behavior;
        this.setScript(script);
        this.touchMode = touchMode;
        this.events = events;
        this.visible = true;
        this.wanderRange = 2;
        this.wanderDelay = 16;
        this.map = GameCore.instance.mapScreen;
        this.setPicture(label);
    }

    public final void attachGrid(int columns, int rows, byte[] grid) {
        this.gridWidth = columns;
        this.gridHeight = rows;
        this.grid = grid;
        // Attaching marks the start cell at once.
        this.occupy(1);
    }

    // Moves the sprite's occupancy to (col, row); the pixels stay where they are.
    public final void moveTo(int col, int row) {
        this.occupy(-1);
        this.tileX = col;
        this.tileY = row;
        this.occupy(1);
    }

    final void occupy(int sign) {
        if (!this.ghost) {
            // The +7 keeps code 0 from leaving the cell at 0, which step reads as free. Removal
            // must use the same cellCode as the marking. Ghosts never mark a cell.
            this.grid[this.tileY * this.gridWidth + this.tileX] += (byte) (sign * (this.cellCode + 7));
        }
    }

    // Faces `direction` and starts a one-tile walk there if the cell is inside the map and free.
    public final boolean step(byte direction) {
        this.face(direction);
        int x = this.tileX + stepX[direction];
        int y = this.tileY + stepY[direction];
        // Any nonzero cell blocks, whether a block value or another sprite.
        if (x < 0 || y < 0 || x >= this.gridWidth || y >= this.gridHeight || this.grid[y * this.gridWidth + x] != 0) {
            return false;
        }
        // The cell is taken at once; the pixels follow in update.
        this.moveTo(x, y);
        return true;
    }

    // The block layer value of the cell faced (1, a wall, outside the map).
    public final int cellAhead() {
        int x = this.tileX + stepX[this.direction];
        int y = this.tileY + stepY[this.direction];
        if (x < 0 || y < 0 || x >= this.gridWidth || y >= this.gridHeight) {
            return 1;
        }
        return this.grid[y * this.gridWidth + x];
    }

    // True while the pixels are still on their way to the tile.
    public final boolean isWalking() {
        return this.pixelX != this.tileX * 24 || this.pixelY != this.tileY * 24;
    }

    public final boolean isMoving() {
        // A serial sprite with moves queued or steps left counts as moving even while it stands.
        return this.isWalking() || this.behavior instanceof SerialBehavior && this.script != null
                && (this.stepsLeft > 0 || this.script.list.count > 0);
    }

    // One tick: walk the pixels towards the tile, then let the behaviour act.
    public final void update() {
        boolean arrived = false;
        // At speed 4 a 24 px step takes 6 ticks.
        this.deltaX = clamp(this.tileX * 24 - this.pixelX, this.speed);
        this.deltaY = clamp(this.tileY * 24 - this.pixelY, this.speed);
        if (this.deltaX != 0 || this.deltaY != 0) {
            this.pixelX += this.deltaX;
            this.pixelY += this.deltaY;
            int left = Math.abs(this.tileX * 24 - this.pixelX) + Math.abs(this.tileY * 24 - this.pixelY);
            if (left == 0) {
                arrived = true;
                // stride flips on each arrival, so one step shows frame 1 and the next frame 2.
                this.stride = !this.stride;
                this.frame = 0;
            } else {
                // More than 12 px from the tile shows the stride frame, the last half stands.
                this.frame = left > 12 ? (this.stride ? 1 : 2) : 0;
            }
        }
        if (this.behavior != null) {
            // The behaviour runs every tick; arrived is true only on the tick the tile is reached.
            this.behavior.update(this, arrived);
        }
    }

    private static int clamp(int distance, int limit) {
        return distance > limit ? limit : distance < -limit ? -limit : distance;
    }

    public final void paint(Graphics g, int scrollX, int scrollY) {
        // Frame index is row (animationBase + direction) times 3 plus frame: base 0, direction 2,
        // frame 1 gives 7.
        if (this.picture != null) {
            // Feet on the tile's bottom edge.
            this.picture.draw(g, (this.animationBase + this.direction) * 3 + this.frame,
                    scrollX + this.pixelX + (24 - this.picture.width()) / 2, scrollY + this.pixelY + 24 - this.picture.height());
        }
    }

    // Also frees the cell: msprite then places the sprite anew (MapScreen.updatePosition), dsprite takes it away.
    public final void stop() {
        // The cell is freed before the pixels snap to it.
        this.occupy(-1);
        this.pixelX = this.tileX * 24;
        this.pixelY = this.tileY * 24;
        this.deltaX = 0;
        this.deltaY = 0;
        this.frame = 0;
    }

    public final void face(byte direction) {
        this.direction = direction;
    }

    public final void setAnimation(byte animation) {
        this.animationBase = animation;
    }

    public final void setBehavior(Behavior behavior) {
        this.behavior = behavior;
        this.timer = 0;
    }

    public final void setPicture(String label) {
        String key = new StringBuffer().append("sprite_").append(label).toString();
        // Reloads the 24 x 32 frame image on every call.
        ItemRegistry.loadTiles(key, 24, 32);
        Sprite loaded = ItemRegistry.getSprite(key);
        // Our own Sprite over the image: the scene's resource clean-up disposes the registry's one.
        this.picture = loaded == null ? null : new Sprite(loaded.image, 24, 32);
    }

    // A copy, so a script variable can be given to sprites more than once.
    public final void setScript(ScriptQueue script) {
        this.script = null;
        this.stepsLeft = 0;
        if (script != null) {
            // One slot more than the moves copied.
            this.script = new ScriptQueue(script.list.count + 1);
            for (int i = 0; i < script.list.count; ++i) {
                this.script.push(script.list.items[i]);
            }
        }
    }

    public final void runEvent(byte direction) {
        // 3 - direction turns to face the one who spoke: down and up swap, and so do left and
        // right.
        this.face((byte) (3 - direction));
        this.map.core.story.queueScript(this.events, false);
    }
}
