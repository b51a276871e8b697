package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// The game's tables from /event.bin, and the loaded pictures and sprite behaviours by name.
public final class ItemRegistry {
    /**
     * Empty rather than null, so lookups before loadEvents return null instead of failing.
     */
    private static Object[][] scripts = new Object[0][];
    private static Item[] items = new Item[0];
    private static final Hashtable units = new Hashtable();
    private static final Hashtable sprites = new Hashtable();
    private static final Hashtable behaviors = new Hashtable();

    public static Object[] getScript(int id) {
        return id >= 0 && id < scripts.length ? scripts[id] : null;
    }

    public static Item getItem(int id) {
        return id >= 0 && id < items.length ? items[id] : null;
    }

    // One past the highest item id.
    public static int itemCount() {
        return items.length;
    }

    // {name, classId, enemy, stats, skills} of a unit in the table.
    public static Object[] getUnitRecord(int id) {
        return (Object[]) units.get(new Integer(id));
    }

    // Adds n to the count, never below 0; n == 0 empties it.
    public static void addItem(int id, int n) {
        Item item = getItem(id);
        if (item == null) {
            return;
        }
        // The sum is floored at 0: a count of 3 with n = -5 gives 0.
        item.count = n == 0 ? 0 : Math.max(0, item.count + n);
    }

    // The items of these ids, in order; 0 ids are skipped.
    public static void populate(short[] ids, Vector list, int from) {
        list.removeAllElements();
        // Starts at index from of ids; an id of 0 is never listed, even if that item exists.
        for (int i = from; i < ids.length; ++i) {
            Item item = getItem(ids[i]);
            if (ids[i] != 0 && item != null) {
                list.addElement(item);
            }
        }
    }

    // The owned items whose type is one of these.
    public static void populateCategory(short[] types, Vector list, int from) {
        list.removeAllElements();
        // Walks items by id from from; items with a count of 0 or less are left out.
        for (int i = from; i < items.length; ++i) {
            Item item = items[i];
            if (item == null || item.count <= 0) {
                continue;
            }
            for (int t = 0; t < types.length; ++t) {
                if (item.itemType == types[t]) {
                    list.addElement(item);
                    break;
                }
            }
        }
    }

    public static void saveItems(DataOutputStream out) throws IOException {
        // One count per id slot, 0 for gaps, so loadItems can match them by position.
        out.writeInt(items.length);
        for (int i = 0; i < items.length; ++i) {
            out.writeInt(items[i] == null ? 0 : items[i].count);
        }
    }

    public static void loadItems(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Every saved count is read, even beyond the table, so the stream stays aligned; counts
        // for missing ids are dropped.
        for (int i = 0; i < n; ++i) {
            int count = in.readInt();
            if (i < items.length && items[i] != null) {
                items[i].count = count;
            }
        }
    }

    // What scripts may change in an item: its type, value, bonuses and stats.
    public static void saveState(DataOutputStream out) throws IOException {
        // A flag per slot, then the fields; arrays carry a short length here, not the byte length
        // of /event.bin.
        out.writeInt(items.length);
        for (int i = 0; i < items.length; ++i) {
            out.writeBoolean(items[i] != null);
            if (items[i] != null) {
                out.writeByte(items[i].itemType);
                out.writeInt(items[i].value);
                out.writeByte(items[i].location);
                writeShorts(out, items[i].bonuses);
                writeShorts(out, items[i].stats);
            }
        }
    }

    public static void loadState(DataInputStream in) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < n; ++i) {
            if (!in.readBoolean()) {
                continue;
            }
            // A saved item with no id in the table is read into a fresh Item that is then dropped,
            // so the stream stays in step.
            Item item = i < items.length && items[i] != null ? items[i] : new Item();
            item.itemType = in.readByte();
            item.value = in.readInt();
            item.location = in.readByte();
            item.bonuses = readShorts(in);
            item.stats = readShorts(in);
        }
    }

    static void writeShorts(DataOutputStream out, short[] values) throws IOException {
        // A null array is written as length 0 and reads back as an empty array, not null.
        out.writeShort(values == null ? 0 : values.length);
        for (int i = 0; values != null && i < values.length; ++i) {
            out.writeShort(values[i]);
        }
    }

    static short[] readShorts(DataInputStream in) throws IOException {
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static short[] readByteCountShorts(DataInputStream in) throws IOException {
        // The count is one signed byte, so a list holds at most 127 values.
        short[] values = new short[in.readByte()];
        for (int i = 0; i < values.length; ++i) {
            values[i] = in.readShort();
        }
        return values;
    }

    // Reads /event.bin: scripts, items, units, classes, level rewards, messages.
    public static void loadEvents(DataInputStream in) throws IOException {
        // The sections must be read in file order; each starts with its own count.
        scripts = new Object[in.readInt()][];
        for (int i = 0; i < scripts.length; ++i) {
            scripts[i] = GfxUtil.readScript(in);
        }
        int itemCount = in.readInt();
        Item[] read = new Item[itemCount];
        int maxId = 0;
        for (int i = 0; i < itemCount; ++i) {
            Item item = new Item();
            item.id = in.readShort();
            item.name = in.readUTF();
            item.description = in.readUTF();
            item.itemType = in.readByte();
            item.value = in.readInt();
            item.location = in.readByte();
            item.bonuses = readByteCountShorts(in);
            item.stats = readByteCountShorts(in);
            read[i] = item;
            maxId = Math.max(maxId, item.id);
        }
        // Items are stored by id, not file order: ids 1, 2 and 5 give a table of 6 with slots 0, 3
        // and 4 null. With a repeated id the later item wins.
        items = new Item[maxId + 1];
        for (int i = 0; i < itemCount; ++i) {
            items[read[i].id] = read[i];
        }
        units.clear();
        int unitCount = in.readInt();
        for (int i = 0; i < unitCount; ++i) {
            int id = in.readShort();
            String name = in.readUTF();
            int classId = in.readByte();
            boolean enemy = in.readBoolean();
            // Always exactly 10 stats per unit, with no count before them.
            short[] stats = new short[10];
            for (int s = 0; s < stats.length; ++s) {
                stats[s] = in.readShort();
            }
            short[] skills = readByteCountShorts(in);
            units.put(new Integer(id), new Object[]{name, new Integer(classId), new Boolean(enemy), stats, skills});
        }
        int classCount = in.readInt();
        GfxUtil.classStats = new int[classCount][2];
        // Four growth values per class, flat: growth g of class i is at i * 4 + g, so class 2
        // growth 1 is at 9.
        GfxUtil.classGrowth = new int[classCount << 2];
        for (int i = 0; i < classCount; ++i) {
            GfxUtil.classStats[i][0] = in.readShort();
            GfxUtil.classStats[i][1] = in.readShort();
            for (int g = 0; g < 4; ++g) {
                GfxUtil.classGrowth[(i << 2) + g] = in.readShort();
            }
        }
        GfxUtil.levelRewards.removeAllElements();
        int rewardCount = in.readInt();
        for (int i = 0; i < rewardCount; ++i) {
            // Each reward is four shorts.
            GfxUtil.levelRewards.addElement(new int[]{in.readShort(), in.readShort(), in.readShort(), in.readShort()});
        }
        GfxUtil.messages = new String[in.readInt()];
        for (int i = 0; i < GfxUtil.messages.length; ++i) {
            GfxUtil.messages[i] = in.readUTF();
        }
        // The stream is closed here; callers must not read from it afterwards.
        in.close();
    }

    // A sprite name is a resource path with `_` for `/`: system_25 is /system/25.png.
    private static String pathOf(String name) {
        return new StringBuffer().append('/').append(name.replace('_', '/')).append(".png").toString();
    }

    public static void loadSprite(String name) {
        // Only loadSprite skips names already loaded; loadTiles and loadFrames always reload and
        // replace the entry.
        if (sprites.get(name) != null) {
            return;
        }
        Image image = GfxUtil.loadImage(pathOf(name));
        if (image != null) {
            registerImage(image, name);
        }
    }

    public static void loadTiles(String name, int width, int height) {
        Image image = GfxUtil.loadImage(pathOf(name));
        if (image != null) {
            sprites.put(name, new Sprite(image, width, height));
        }
    }

    public static void loadFrames(String name, int frames) {
        Image image = GfxUtil.loadImage(pathOf(name));
        if (image != null) {
            // Frames lie in one row: a 96 px wide image with 4 frames gives 24 px frames. frames
            // must be above 0.
            sprites.put(name, new Sprite(image, image.getWidth() / frames, image.getHeight()));
        }
    }

    public static Sprite getSprite(String name) {
        return (Sprite) sprites.get(name);
    }

    public static void unloadSprite(String name) {
        // An unknown name does nothing.
        Sprite sprite = (Sprite) sprites.remove(name);
        if (sprite != null) {
            sprite.dispose();
        }
    }

    public static void registerImage(Image image, String key) {
        if (image == null) {
            return;
        }
        sprites.put(key, new Sprite(image, image.getWidth(), image.getHeight()));
        // This image is also the background that MenuScreen tiles over the screen.
        if (key.equals("system_9")) {
            GfxUtil.tileImage = image;
        }
    }

    public static void registerBehavior(String name, Behavior behavior) {
        behaviors.put(name, behavior);
    }

    public static Behavior getBehavior(String name) {
        // Hashtable refuses a null key, so null is answered here.
        return name == null ? null : (Behavior) behaviors.get(name);
    }
}
