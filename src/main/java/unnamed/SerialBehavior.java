package unnamed;

// "serial": walks the moves {direction, steps} of the sprite's script in order.
public final class SerialBehavior extends Behavior {
    public SerialBehavior(StoryGame story) {
        super(story);
    }

    public final void update(MapSprite sprite, boolean arrived) {
        if (sprite.isWalking()) {
            return;
        }
        if (sprite.stepsLeft == 0) {
            String[] move;
            if (sprite.script == null || (move = (String[]) sprite.script.poll()) == null) {
                return;
            }
            sprite.face((byte) GfxUtil.toInt(move[0]));
            sprite.stepsLeft = GfxUtil.toInt(move[1]);
        }
        // A blocked step waits for the cell to clear.
        if (sprite.stepsLeft > 0 && sprite.step(sprite.direction)) {
            --sprite.stepsLeft;
        }
    }
}
