package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Stats: 0 level, 1 exp, 2 max HP, 3 HP, 4 max MP, 5 MP, 6 attack, 7 defence, 8 speed, 9 luck.
// Part 0 is the value; part 3 the maximum for 2 and 4, the equipment bonus for 6-9.
public final class Unit {
    public int id;
    public String name;
    public int classId;
    public boolean dead;
    public short[] equipped;
    public short[] skills;
    public Sprite portrait;
    private final int[][] stats = new int[10][4];

    public Unit(int id, boolean enemy) {
        this.id = id;
        this.equipped = new short[GfxUtil.slotCount];
        Object[] record = ItemRegistry.getUnitRecord(id);
        // Without a record, the unit has zero stats, an empty name and no skills.
        if (record == null) {
            this.name = "";
            this.skills = new short[0];
            return;
        }
        this.name = (String) record[0];
        this.classId = ((Integer) record[1]).intValue();
        short[] base = (short[]) record[3];
        for (int i = 0; i < base.length; ++i) {
            // Base values 2 and 4 become the maximums in part 3, while base values 3 and 5 are the
            // starting HP and MP.
            this.stats[i][i == 2 || i == 4 ? 3 : 0] = base[i];
        }
        // Eight zero slots are left for skills added later.
        this.skills = new short[((short[]) record[4]).length + 8];
        System.arraycopy(record[4], 0, this.skills, 0, ((short[]) record[4]).length);
        if (!enemy) {
            String key = new StringBuffer().append("unit_").append(id).toString();
            ItemRegistry.loadSprite(key);
            this.portrait = ItemRegistry.getSprite(key);
        }
    }

    public final int getStat(int index, int part) {
        return this.stats[index][part];
    }

    public final void setStat(int index, int part, int value, boolean absolute) {
        this.stats[index][part] = absolute ? value : this.stats[index][part] + value;
        if (this.stats[index][part] < 0) {
            this.stats[index][part] = 0;
        }
        // HP and MP are capped at the maximum held in part 3 of the stat before them, after the
        // clamp to 0.
        if (part == 0 && (index == 3 || index == 5) && this.stats[index][0] > this.stats[index - 1][3]) {
            this.stats[index][0] = this.stats[index - 1][3];
        }
    }

    // Wears (on) or takes off a piece of equipment: the bag gives or takes it back.
    public final void equip(Item item, boolean on) {
        // Item types from 10 upward map to slots from 0; other types are ignored.
        int slot = item.itemType - 10;
        if (slot < 0 || slot >= this.equipped.length) {
            return;
        }
        if (on) {
            if (this.equipped[slot] != 0) {
                // The old piece goes back to the bag and loses its bonuses before the new piece is
                // put on.
                this.equip(ItemRegistry.getItem(this.equipped[slot]), false);
            }
            this.equipped[slot] = (short) item.id;
            ItemRegistry.addItem(item.id, -1);
        } else {
            this.equipped[slot] = 0;
            ItemRegistry.addItem(item.id, 1);
        }
        for (int i = 0; item.bonuses != null && i < item.bonuses.length && i < 4; ++i) {
            // Bonuses 0 to 3 go to part 3 of attack, defence, speed and luck, and taking the piece
            // off subtracts them again.
            this.stats[6 + i][3] += on ? item.bonuses[i] : -item.bonuses[i];
        }
    }

    // Applies a usable item: bonuses {HP, MP}; type 2 also raises a fallen member.
    public final void use(Item item) {
        // A dead member takes only type 2 items.
        if (this.dead && item.itemType != 2) {
            return;
        }
        if (item.itemType == 2) {
            this.dead = false;
        }
        if (item.bonuses != null && item.bonuses.length > 0) {
            this.setStat(3, 0, item.bonuses[0], false);
        }
        if (item.bonuses != null && item.bonuses.length > 1) {
            this.setStat(5, 0, item.bonuses[1], false);
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        // The field order must match load: name, class, dead, the 40 stat ints, equipped, then
        // skills. The id and portrait are not written.
        out.writeUTF(this.name);
        out.writeInt(this.classId);
        out.writeBoolean(this.dead);
        for (int i = 0; i < this.stats.length; ++i) {
            for (int part = 0; part < 4; ++part) {
                out.writeInt(this.stats[i][part]);
            }
        }
        ItemRegistry.writeShorts(out, this.equipped);
        ItemRegistry.writeShorts(out, this.skills);
    }

    public final void load(DataInputStream in) throws IOException {
        this.name = in.readUTF();
        this.classId = in.readInt();
        this.dead = in.readBoolean();
        for (int i = 0; i < this.stats.length; ++i) {
            for (int part = 0; part < 4; ++part) {
                this.stats[i][part] = in.readInt();
            }
        }
        this.equipped = ItemRegistry.readShorts(in);
        this.skills = ItemRegistry.readShorts(in);
    }
}
