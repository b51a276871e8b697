package unnamed;

// "manual": the player, from Input.
public final class ManualBehavior extends Behavior {
    // Input index (0 up, 1 left, 2 down, 3 right) to sprite direction.
    private static final byte[] directions = {3, 1, 0, 2};

    public ManualBehavior(StoryGame story) {
        super(story);
    }

    public final void update(MapSprite sprite, boolean arrived) {
        MapScreen map = sprite.map;
        if (arrived) {
            // Arriving on a tile counts a step, and a tile event found there takes over this tick.
            ++map.stepCount;
            if (this.story.checkEvent(sprite.tileX, sprite.tileY)) {
                return;
            }
        }
        // No new move starts mid-walk or while the story is busy; presses are not read, so they
        // wait.
        if (sprite.isWalking() || this.story.busyCount > 0) {
            return;
        }
        if (Input.isDown(5, true)) {
            this.story.changeState(1);
            return;
        }
        if (Input.isDown(4, true)) {
            // occupy marks a cell with cellCode + 7, so this gives the code of the sprite ahead;
            // below 0 no sprite stands there.
            int id = sprite.cellAhead() - 7;
            if (id >= 0) {
                this.story.talkTo(id, sprite.direction);
            }
            return;
        }
        for (int i = 0; i < 4; ++i) {
            // Direction keys are not cleared, so holding one keeps walking; the first held in
            // order 0 to 3 wins.
            if (Input.isDown(i, false)) {
                if (!sprite.step(directions[i])) {
                    int id = sprite.cellAhead() - 7;
                    MapSprite other;
                    // Walking into a sprite with touchMode 1 talks to it.
                    if (id >= 0 && (other = map.getSprite(id)) != null && other.touchMode == 1) {
                        this.story.talkTo(id, sprite.direction);
                    }
                }
                return;
            }
        }
    }
}
