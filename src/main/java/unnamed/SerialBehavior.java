package unnamed;

public final class SerialBehavior extends Behavior {
    public SerialBehavior(StoryGame story) {
        super(story);
    }
}
