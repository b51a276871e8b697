package unnamed;

public final class AltStillBehavior extends Behavior {
    public AltStillBehavior(StoryGame story) {
        super(story);
    }
}
