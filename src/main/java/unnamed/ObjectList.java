/*
 * Holds objects in items[0..count) and doubles the array when add finds it full; ScriptQueue edits
 * items and count directly.
 */
package unnamed;

// A growable array of objects.
public final class ObjectList {
    public Object[] items;
    public int count;

    public ObjectList(int capacity) {
        this.items = new Object[capacity > 0 ? capacity : 1];
    }

    public final void add(Object item) {
        if (this.count == this.items.length) {
            Object[] larger = new Object[this.items.length << 1];
            System.arraycopy(this.items, 0, larger, 0, this.count);
            this.items = larger;
        }
        this.items[this.count++] = item;
    }
}
