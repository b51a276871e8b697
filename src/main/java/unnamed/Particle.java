package unnamed;

// A snow flake: x, y on the screen, falling speed per tick, flake frame (0-2).
public final class Particle {
    public int x, y, speed, frame;

    public Particle(int x, int speed, int frame) {
        this.x = x;
        this.y = -8;
        this.speed = speed;
        this.frame = frame;
    }
}
