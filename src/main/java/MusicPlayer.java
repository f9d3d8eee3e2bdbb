/*
 * Wraps a MIDI Player built from a resource: play creates, realizes and prefetches it with a loop
 * count, startPlayback starts it when playing is set and closes it otherwise, and close releases
 * it and its volume control.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    Player player;
    VolumeControl volume;
    boolean playing;
    int volumeLevel;
    int loopCount;

    public MusicPlayer() {
        volumeLevel = 2;
        loopCount = 1;
    }

    public final void play(String resource, int loops) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void startPlayback() {
        if (null != player) {
            if (playing) {
                try {
                    // volume must be set before this call; the default level 2 gives 60.
                    volume.setLevel(volumeLevel * 30);
                    player.start();
                } catch (MediaException e) {
                }
            } else {
                this.close();
            }
        }

    }

    public final void close() {
        if (null != player) {
            player.close();
            player = null;
            volume = null;
        }

    }
}
