package unnamed;

public final class MapSprite {
    public int id, cellCode, tileX, tileY, pixelX, pixelY, deltaX, deltaY, originX, originY, speed, gridWidth;
    public short startX, startY;
    public byte direction, animation, wanderRange, wanderDelay;
    public boolean ghost, visible, disabled;
    public String name;
    public Object[] events;
    public byte[] grid;
    public Sprite attachment;
    public MapScreen map;

    public MapSprite(int id, String name, int tileX, int tileY, byte direction, byte animation, byte speedMode, String label,
                     Behavior behavior, ScriptQueue script, byte touchMode, Object[] events, int size, int offsetY) {
    }

    public final void attachGrid(int columns, int rows, byte[] grid) {
    }

    public final void stop() {
    }

    public final void face(byte direction) {
    }

    public final void setAnimation(byte animation) {
    }

    public final void setBehavior(Behavior behavior) {
    }

    public final void setName(String label) {
    }

    public final void setScript(ScriptQueue script) {
    }

    public final void runEvent(byte direction) {
    }
}
