package unnamed;

public final class Particle {
    public int x, y, speed, frame;

    public Particle(int x, int speed, int frame) {
        this.x = x;
        this.speed = speed;
        this.frame = frame;
    }
}
