import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Player listener for SoundManager's queue: when a sound finishes, the oldest queued sound starts
 * and the queue advances by one entry. No player registers it.
 */
public final class MediaEndListener implements PlayerListener {

    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if(event.equals(PlayerListener.END_OF_MEDIA)) {
                SoundManager.setPlaying(false);

                // Play the next queued sound and shift the queue forward
                if(SoundManager.getQueueSize() > 0) {
                    // Reads the front entry before the shift below overwrites it.
                    SoundManager.getInstance().play(SoundManager.getQueue()[0]);

                    if(SoundManager.getQueueSize() > 1) {
                        for(int i = 1; i < SoundManager.getQueueSize(); i++) {
                            SoundManager.getQueue()[i - 1] = SoundManager.getQueue()[i];
                        }
                    }
                    SoundManager.popQueue();
                }
            }

            if(event.equals(PlayerListener.STARTED)) {
                SoundManager.setPlaying(true);
            }
        } catch (Exception e) {
        }
    }
}
