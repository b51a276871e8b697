package unnamed;

public final class AutoBehavior extends Behavior {
    public AutoBehavior(StoryGame story) {
        super(story);
    }
}
