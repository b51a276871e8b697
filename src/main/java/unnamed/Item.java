package unnamed;

// Types: 0-7 usable, 10-14 equipment for slots 0-4, 20 skill, 30 key item.
public final class Item {
    public int id;
    public String name;
    public String description;
    public byte itemType;
    // The price; a skill's power.
    public int value;
    public int count;
    // 2: sold in the standing shop.
    public byte location;
    public short[] bonuses;
    public short[] stats;
}
