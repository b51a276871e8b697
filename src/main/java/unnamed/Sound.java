package unnamed;

public final class Sound {
    public final void play(int id, int loop) {
    }

    public final void stop() {
    }

    public final void pause() {
    }

    public final boolean isPlaying() {
        return false;
    }

    public final void setMuted(boolean muted) {
    }

    public final void setVolume(int volume) {
    }
}
