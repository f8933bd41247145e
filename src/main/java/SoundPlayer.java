/*
 * Plays sounds on its own thread. Callers add {0, index} play or {1, index} stop commands to a
 * queue under its lock, and run carries them out in order through playSound and the start and stop
 * hooks. decodeSound, isBusy and the hooks do nothing here and are meant for a subclass. Sound
 * bytes come from a SoundLoader and are cached by index. The single instance is built when the
 * class loads, and its constructor starts the thread.
 */
import java.util.Vector;

public class SoundPlayer extends Thread
{
	private static int maxLevel = 100;
	private static final SoundPlayer instance = new PlatformSoundPlayer();
	private Vector queue;
	private int level;
	protected boolean stopped;
	protected int currentSound;
	protected int volume;
	private int playState;
	private boolean enabled;
	private SoundLoader soundLoader;
	protected Object currentData;
	/**
	 * Parallel to soundKeys: each sound's data sits at the same position as its Integer key, and
	 * evictSound removes both together.
	 */
	private Vector soundCache;
	private Vector soundKeys;

	protected SoundPlayer()
	{
		queue = new Vector();
		level = maxLevel;
		stopped = false;
		currentSound = -1;
		volume = 1;
		playState = 0;
		enabled = true;
		soundLoader = null;
		soundCache = new Vector();
		soundKeys = new Vector();
		start();
	}

	public static final SoundPlayer getInstance()
	{
		return instance;
	}

	public final void setSoundLoader(SoundLoader loader)
	{
		soundLoader = loader;
	}

	/**
	 * A cached sound is reused; otherwise its bytes come from the loader and are cached.
	 * decodeSound returns null in this class, so the playable object comes from a subclass.
	 */
	public void playSound(int index)
	{
		if (currentSound == index)
		{
			return;
		}

		byte[] data;
		if (soundKeys.contains(new Integer(index)))
		{
			data = (byte[])soundCache.elementAt(soundKeys.indexOf(new Integer(index)));
		}
		else
		{
			data = soundLoader.loadSound(index);
			soundCache.addElement(data);
			soundKeys.addElement(new Integer(index));
		}
		currentData = decodeSound(data);
	}

	public final void resetPlayState(int state)
	{
		playState = 0;
	}

	public final void enqueueSound(int index)
	{
		synchronized (queue)
		{
			// While playState is 1, a play request is dropped if a sound is busy or commands are
			// waiting.
			if (playState == 1)
			{
				if (isBusy() || !queue.isEmpty())
				{
					return;
				}
			}
			queue.addElement(new int[]{0, index});
			queue.notify();
		}
	}

	public final void stopPlayback()
	{
		if (currentSound == -1)
		{
			return;
		}

		synchronized (queue)
		{
			queue.addElement(new int[]{1, currentSound});
			queue.notify();
		}
	}

	public final void setVolume(int value)
	{
		volume = value;
	}

	public final int getVolumePercent()
	{
		return level * 100 / maxLevel;
	}

	public final void setEnabled(boolean enable)
	{
		enabled = enable;

		if (!enable)
		{
			stopPlayback();
		}

	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void evictSound(int index)
	{
		Integer key = new Integer(index);
		int position = soundKeys.indexOf(key);
		if (position < 0)
		{
			return;
		}
		soundCache.removeElementAt(position);
		soundKeys.removeElementAt(position);
	}

	protected Object decodeSound(byte[] data)
	{
		return null;
	}

	protected final Object getCurrentData()
	{
		return currentData;
	}

	protected void onSoundStarted(int soundId) {}

	protected void onSoundStopped(int soundId) {}

	protected boolean isBusy()
	{
		return false;
	}

	public void run()
	{
		while (true)
		{
			// Drains every waiting command under the queue lock, then waits; wait releases the
			// lock so callers can add commands and notify. Play commands are skipped while sound
			// is disabled.
			synchronized (queue)
			{
				// Each command is {0, sound} to play or {1, sound} to stop
				while (!queue.isEmpty())
				{
					int[] command = (int[])queue.elementAt(0);
					if (command[0] == 0)
					{
						int index = command[1];
						if (enabled)
						{
							if (!isBusy() || playState != 1)
							{
								onSoundStopped(currentSound);
								playSound(index);
								onSoundStarted(index);
							}

						}
					}
					else
					{
						onSoundStopped(command[1]);
					}

					queue.removeElementAt(0);
				}

				try
				{
					queue.wait();
				}
				catch (InterruptedException e) {}
			}
		}
	}
}
