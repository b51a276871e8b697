/*
 * Owns at most one MMAPI Player at a time. play closes any current player and, unless muted,
 * builds a new one from a bundled MIDI resource, realizes it, sets its loop count and volume, and
 * starts it. Volume and mute are kept in fields, so they apply to each player made later and reach
 * the current one through applyVolume. Any failure during play is logged and leaves no player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Music: an MMAPI player on /music/<id>.mid. Where the host cannot make one, the game stays silent.
public final class Sound {
    private Player player;
    private int volume = 50;
    private boolean muted;

    public final void play(int id, int loop) {
        this.stop();
        if (this.muted) {
            return;
        }
        try {
            InputStream in = Sound.class.getResourceAsStream(new StringBuffer().append("/music/").append(id).append(".mid").toString());
            this.player = Manager.createPlayer(in, "audio/midi");
            this.player.realize();
            // setLoopCount rejects 0, so a loop of 0 is mapped to a single play. Other values pass
            // straight through, where -1 loops without end.
            this.player.setLoopCount(loop == 0 ? 1 : loop);
            // Called after realize, since a Player gives out its controls only once it is
            // realized.
            this.applyVolume();
            this.player.start();
        } catch (Throwable ex) {
            GfxUtil.log(new StringBuffer().append("sound ").append(ex).toString());
            this.player = null;
        }
    }

    public final void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable ignored) {
            }
            this.player = null;
        }
    }

    public final void pause() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Throwable ignored) {
            }
        }
    }

    public final boolean isPlaying() {
        return this.player != null && this.player.getState() == Player.STARTED;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
        this.applyVolume();
    }

    public final void setVolume(int volume) {
        this.volume = volume;
        this.applyVolume();
    }

    private void applyVolume() {
        if (this.player == null) {
            return;
        }
        // A player without a VolumeControl keeps its default level; setLevel takes values from 0
        // to 100.
        VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
        if (control != null) {
            control.setMute(this.muted);
            control.setLevel(this.volume);
        }
    }
}
