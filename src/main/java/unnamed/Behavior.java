package unnamed;

// How a map sprite moves each tick; this base is the "still" behaviour (it does nothing).
public class Behavior {
    public StoryGame story;

    public Behavior(StoryGame story) {
        this.story = story;
    }

    // Called by MapSprite.update every active tick, after the sprite's walk for that tick;
    // arrived is true on the tick the sprite finished a step.
    public void update(MapSprite sprite, boolean arrived) {
    }
}
