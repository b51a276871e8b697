package unnamed;

// "fight": walks towards the player and runs its events once when next to it.
public final class FightBehavior extends Behavior {
    public FightBehavior(StoryGame story) {
        super(story);
    }

    public final void update(MapSprite sprite, boolean arrived) {
        MapSprite player;
        if (sprite.isWalking() || sprite.eventsRun || (player = sprite.map.getSprite(0)) == null) {
            return;
        }
        int dx = player.tileX - sprite.tileX;
        int dy = player.tileY - sprite.tileY;
        if (Math.abs(dx) + Math.abs(dy) == 1) {
            if (this.story.busyCount == 0) {
                sprite.eventsRun = true;
                // runEvent takes the player's facing: here the direction from the player to the sprite.
                sprite.runEvent((byte) (dx < 0 ? 2 : dx > 0 ? 1 : dy < 0 ? 0 : 3));
            }
            return;
        }
        byte across = (byte) (dx < 0 ? 1 : 2);
        byte along = (byte) (dy < 0 ? 3 : 0);
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (!sprite.step(across) && dy != 0) {
                sprite.step(along);
            }
        } else if (!sprite.step(along) && dx != 0) {
            sprite.step(across);
        }
    }
}
