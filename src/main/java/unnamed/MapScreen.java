package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScreen extends BaseScreen {
    public Vector sprites = new Vector();
    public Vector triggers;
    public Vector animations = new Vector();
    public Vector loadedResources = new Vector();
    public byte[] groundLayer, upperLayer, blockLayer, extraData;
    public int columns, rows, sceneId, stepCount, scrollX, scrollY, targetX, targetY, scrollSpeed, bufferIndex, musicLevel;
    public boolean dirty, scrolling, saveAllowed, tinted, musicOn;
    public Graphics[] buffers;
    public Object[] entryScript;
    public int[] fightShop;
    public short[] spriteCells;
    public MapSprite focus;
    public String mapName;
    public Sprite musicSprite;

    public final MapSprite getSprite(int id) {
        return null;
    }

    public final Unit getUnit(int id) {
        return null;
    }

    public final void loadMap(DataInputStream in) {
    }

    public final void refresh() {
    }

    public final void centerView() {
    }

    public final void setActive(boolean active) {
    }

    public final void updatePosition(MapSprite sprite) {
    }
}
