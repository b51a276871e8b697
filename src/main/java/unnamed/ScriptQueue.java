/*
 * Wraps an ObjectList as a first-in-first-out queue: push appends, poll removes the head and
 * shifts the rest left, and peek reads the head without removing it.
 */
package unnamed;

// First in, first out: the commands (String[]) still to run, or a sprite's moves.
public final class ScriptQueue {
    public final ObjectList list;

    public ScriptQueue(int capacity) {
        this.list = new ObjectList(capacity);
    }

    public ScriptQueue(Object[] commands) {
        // Leaves one slot beyond the commands, so the first later push does not grow the array.
        this(commands.length + 1);
        for (int i = 0; i < commands.length; ++i) {
            this.push(commands[i]);
        }
    }

    public final void push(Object command) {
        this.list.add(command);
    }

    public final Object poll() {
        if (this.list.count < 1) {
            return null;
        }
        Object first = this.list.items[0];
        System.arraycopy(this.list.items, 1, this.list.items, 0, this.list.count - 1);
        // Nulls the freed last slot so the queue keeps no reference to a polled object.
        this.list.items[--this.list.count] = null;
        return first;
    }

    public final Object peek() {
        return this.list.count < 1 ? null : this.list.items[0];
    }

    public final void clear() {
        for (int i = 0; i < this.list.count; ++i) {
            this.list.items[i] = null;
        }
        this.list.count = 0;
    }
}
