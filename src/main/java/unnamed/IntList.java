/*
 * Keeps ints in values[0..count); add doubles the array when it is full, and removeAt shifts the
 * tail left by one.
 */
package unnamed;

// A growable array of ints.
public final class IntList {
    public int[] values;
    public int count;

    public IntList(int capacity) {
        // A zero or negative capacity becomes 1, so the doubling in add never stays at length 0.
        this.values = new int[capacity > 0 ? capacity : 1];
    }

    public final void add(int value) {
        if (this.count == this.values.length) {
            int[] larger = new int[this.values.length << 1];
            System.arraycopy(this.values, 0, larger, 0, this.count);
            this.values = larger;
        }
        this.values[this.count++] = value;
    }

    public final void removeAt(int index) {
        // There is no bounds check, so index must be below count.
        System.arraycopy(this.values, index + 1, this.values, index, this.count - index - 1);
        --this.count;
    }

    public final void clear() {
        this.count = 0;
    }
}
