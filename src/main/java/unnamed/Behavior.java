package unnamed;

public class Behavior {
    public StoryGame story;

    public Behavior(StoryGame story) {
        this.story = story;
    }
}
