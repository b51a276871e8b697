/*
 * Holds two arrays, positions and script, stored as passed without copying.
 */
package unnamed;

public final class Trigger {
    public Object[] positions;
    public Object[] script;

    public Trigger(Object[] positions, Object[] script) {
        this.positions = positions;
        this.script = script;
    }
}
