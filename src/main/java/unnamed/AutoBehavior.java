package unnamed;

// "auto": every wanderDelay ticks, a step in a random direction within wanderRange of its origin.
public final class AutoBehavior extends Behavior {
    public AutoBehavior(StoryGame story) {
        super(story);
    }

    public final void update(MapSprite sprite, boolean arrived) {
        if (sprite.isWalking() || ++sprite.timer < sprite.wanderDelay) {
            return;
        }
        sprite.timer = 0;
        byte direction = (byte) GfxUtil.random(4);
        int x = sprite.tileX + MapSprite.stepX[direction];
        int y = sprite.tileY + MapSprite.stepY[direction];
        if (Math.abs(x - sprite.originX) <= sprite.wanderRange && Math.abs(y - sprite.originY) <= sprite.wanderRange) {
            sprite.step(direction);
        }
    }
}
