package unnamed;

public final class ManualBehavior extends Behavior {
    public ManualBehavior(StoryGame story) {
        super(story);
    }
}
