import java.util.Vector;

/**
 * Keeps up to seven loaded sounds as {Integer id, player} pairs in insertion order and tracks the
 * one currently playing through playingId, where -1 means none.
 */
public class SoundManager {

    protected SoundManager() {
    }

    /**
     * Creates Player for playback.
     *
     * @param data Sound data.
     */
    protected Object createPlayer(byte[] data) {
        return null;
    }

    /**
     * Linear search over the cache; returns -1 when the id is not loaded.
     */
    private int findIndex(int id) {
        int length = sounds.size();
        for (int i = 0; i < length; ++i) {
            if (((Integer)((Object[])sounds.elementAt(i))[0]).intValue() == id) {
                return i;
            }
        }

        return -1;
    }

    protected final Object getPlayer(int soundId) {
        int idx = findIndex(soundId);
        if (idx == -1) {
            ProjectMain.log("SDKSound Attempt to manipulate a sound which is not loaded - ID: " + soundId + ". The request will be ignored. Please load the sound before attempting to start/stop it.",3);
            return null;
        }
        return ((Object[])sounds.elementAt(idx))[1];
    }

    /**
     * Starts playing the sound.
     *
     * @param id The id of the sound.
     */
    protected void startPlayback(int id) {
    }

    /**
     * Stops playing the sound.
     *
     * @param id The id of the sound.
     */
    protected void stopPlayback(int id) {
    }

    /**
     * Checks if any sound is playing.
     *
     * @return true - sound is playing, false - no sound is playing.
     */
    protected boolean isPlaying() {
        return false;
    }

    /**
     * Initialised from maxVolume while it still reads 0, because the static field is declared
     * later but assigned before any instance exists; volume starts at 0 and getVolumePercent gives
     * 0.
     */
    private int volume = maxVolume;
    protected int playingId = -1;
    protected int loopCount = 1;
    private static int maxVolume = 100;
    private boolean enabled = true;

    /**
     * The singleton is always the MIDP Player-based subclass.
     */
    private static final SoundManager instance = new PlayerSoundManager();
    private Vector sounds = new Vector();
    protected boolean wavSupported = false;
    private SoundSource source = null;
    private int repeatCount = 0;

    public static final SoundManager getInstance() {
        return instance;
    }

    /**
     * Sound ids waiting to play after the current one ends; MediaEndListener plays and shifts
     * them. queueSize counts the waiting entries.
     */
    private static int[] queue = new int[7];
    private static int queueSize = 0;
    private static boolean playing = false;

    public static int[] getQueue() {
        return queue;
    }

    public static int getQueueSize() {
        return queueSize;
    }

    public static void popQueue() {
        if (queueSize > 0) {
            --queueSize;
        }
    }

    public static void setPlaying(boolean flag) {
        playing = flag;
    }

    public final void resetRepeat(int id) {
        repeatCount = 0;
    }

    /**
     * Sets loop count.
     *
     * @param count the loop count.
     */
    public final void setLoopCount(int count) {
        loopCount = count;
    }

    /**
     * Gets volume as percent.
     *
     */
    public final int getVolumePercent() {
        return volume * 100 / maxVolume;
    }

    /**
     * Loads sound into the memory.
     *
     * @param id Sound id.
     */
    public void load(int id) {
        // Loading an id that is already cached does nothing, so it is not created twice.
        if (findIndex(id) != -1) {
            return;
        }

        if (playingId == id) {
            return;
        }

        byte[] file = source.getSoundData(id);
        Object[] elements = new Object[2];
        elements[0] = new Integer(id);
        elements[1] = createPlayer(file);

        // When the cache is full the oldest entry is dropped first, so an eighth load evicts the
        // first one loaded.
        final int maxSounds = 7;
        if (sounds.size() == maxSounds) {
            sounds.removeElementAt(0);
        }

        sounds.addElement(elements);
    }

    /**
     * Unloads sound.
     *
     * @param id Sound id.
     */
    public final void unload(int id) {
        stopPlayback(id);

        int idx = findIndex(id);
        if (idx != -1) {
            sounds.removeElementAt(idx);
        }
    }

    /**
     * Plays sound.
     *
     * @param id Sound id.
     */
    public final void play(int id) {
        if (enabled == false) {
            return;
        }

        // While a sound plays and repeatCount is 1 the new request is ignored; resetRepeat sets
        // repeatCount to 0, which lets playback restart.
        if (isPlaying() == true && repeatCount == 1) {
            return;
        }

        // The current sound is stopped before the new one is loaded, because loading may evict a
        // cached entry.
        stopPlayback(playingId);
        load(id);
        startPlayback(id);
    }

    /**
     * Stops any currently playing sound.
     *
     */
    public final void stopCurrent() {
        if (playingId == -1) {
            return;
        }

        stopPlayback(playingId);
    }

    /**
     * Vibrates device.
     *
     * @param duration Duration.
     */
    public void vibrate(int duration) {
    }

    /**
     * Enables or disables sound.
     *
     * @param enable enable or disable.
     */
    public final void setEnabled(boolean enable) {
        enabled = enable;
        // Disabling also stops whatever is playing, because play returns early only on later
        // calls.
        if (enabled == false) {
            stopCurrent();
        }
    }


    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets sound source
     *
     * @param s Sound source.
     */
    public final void setSource(SoundSource s) {
        source = s;
    }
}
