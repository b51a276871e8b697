package unnamed;

public final class FightBehavior extends Behavior {
    public FightBehavior(StoryGame story) {
        super(story);
    }
}
