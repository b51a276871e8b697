package unnamed;

public final class Evaluator {
    public Evaluator(GameCore core) {
    }

    public final boolean evaluate(String condition) {
        return false;
    }

    public final void execute(String statement) {
    }
}
