/*
 * Plays sounds through MIDP Player objects on top of SoundManager's cache of id and player pairs.
 * The constructor records whether the "audio/x-wav" type is supported, which createPlayer uses
 * when it builds a Player from raw bytes. load realizes the cached player, startPlayback rewinds
 * it and starts it, and stopPlayback stops it and frees its resources. The protected playingId
 * field, shared with the base class, tracks the current sound and is what isPlaying and
 * stopPlayback check. Exceptions from the media API are swallowed, so failures only leave players
 * null or states unchanged.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class PlayerSoundManager extends SoundManager {

    PlayerSoundManager() {
        // Passing null asks for the content types of every protocol; the result only chooses
        // between the two WAV type strings below.
        String[] types = Manager.getSupportedContentTypes(null);

        for (int i = 0; i < types.length; ++i) {
            if (types[i].equals("audio/x-wav")) {
                wavSupported = true;
                break;
            }
        }
    }

    protected final Object createPlayer(byte[] data) {
        String type = null;

        // The first data byte picks the content type: 77 gives MIDI, 82 gives WAV and 35 gives
        // AMR. Any other byte returns null, which is cached as a null player that startPlayback
        // and stopPlayback skip.
        switch (data[0]) {
        case 77:
            type = "audio/midi";
            break;
        case 82:

            if (wavSupported == true) {
                type = "audio/x-wav";
            }
            else {
                type = "audio/wav";
            }

            break;
        case 35:
            type = "audio/amr";
            break;
        default:
            break;
        }

        if (type == null) {
            return null;
        }

        Player player = null;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            player = Manager.createPlayer(stream, type);
            stream.close();
        }
        catch (Exception e) {
        }

        return player;
    }

    public final void load(int id) {
        // The base load returns early for an id already cached or currently playing, but realize
        // is still called here on whatever player is cached.
        super.load(id);
        try {
            ((Player)super.getPlayer(id)).realize();
        }
        catch (Exception e) {
        }
    }

    protected final void startPlayback(int id){
        Player player = (Player)getPlayer(id);
        if (player == null) {
            return;
        }

        try {
            // Loop count comes from setLoopCount (default 1), and a media time of 0 replays from
            // the start; this is a separate try block so a failure here does not block start.
            player.setLoopCount(loopCount);
            player.setMediaTime(0);
        }
        catch (Exception e) {
        }

        try {
            player.start();
            // Marked as playing once started, so a player without a volume control can still be
            // stopped; a failed start leaves playingId unchanged.
            playingId = id;
            ((VolumeControl)player
            .getControl("VolumeControl")).setLevel(getVolumePercent());
        }
        catch (Exception e) {
        }
    }

    protected final void stopPlayback(int id) {
        // Nothing happens unless some sound is marked as playing.
        if (playingId == -1) {
            return;
        }

        Player player = (Player)getPlayer(id);
        if (player == null) {
            return;
        }

        try {
            // Stopping leaves the player PREFETCHED, and deallocate then releases its resources.
            // If either call throws, playingId stays set.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }

            if (player.getState() == Player.PREFETCHED) {
                player.deallocate();
            }
        }
        catch (Exception e) {
            return;
        }

        playingId = -1;
    }

    public final void vibrate(int duration) {
        Display.getDisplay(ProjectMain.instance).vibrate(duration);
    }

    protected final boolean isPlaying() {
        if (playingId == -1) {
            return false;
        }

        // playingId is not cleared when media ends, so the player state gives the real answer.
        return ((Player)getPlayer(playingId)).getState() == Player.STARTED;
    }
}
