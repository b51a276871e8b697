/*
 * Cycles an idle sprite through frames 0 to 2, one frame every four update calls while it is not
 * walking.
 */
package unnamed;

// "still2": steps in place.
public final class AltStillBehavior extends Behavior {
    public AltStillBehavior(StoryGame story) {
        super(story);
    }

    public final void update(MapSprite sprite, boolean arrived) {
        if (!sprite.isWalking() && ++sprite.timer >= 4) {
            sprite.timer = 0;
            sprite.frame = (sprite.frame + 1) % 3;
        }
    }
}
