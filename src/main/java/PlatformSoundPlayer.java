/*
 * Turns sound bytes into MMAPI Players and drives the Player that getCurrentData returns.
 * decodeSound picks the content type from the first byte and readies the Player. The start and
 * stop hooks act on that current Player, and isBusy reports whether it is playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * SoundPlayer on MMAPI: a sound becomes a Player, its type taken from the first byte of its data
 * ('M' MIDI, 'R' WAV, '#' AMR).
 */
final class PlatformSoundPlayer extends SoundPlayer
{
	protected final Object decodeSound(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		String type;
		switch (data[0])
		{
		case 77:
			type = "audio/midi";
			break;
		case 82:
			type = "audio/x-wav";
			break;
		case 35:
			type = "audio/amr";
			break;
		default:
			// An unknown first byte gives no sound, as null or empty data does.
			return null;
		}
		try
		{
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			// Realizing and prefetching here leaves the Player PREFETCHED, so the later start has
			// little setup left.
			player.realize();
			player.prefetch();
			return player;
		}
		catch (Exception e)
		{
			// Any failure in creating or preparing the Player gives null rather than an exception.
			return null;
		}
	}

	protected final void onSoundStarted(int soundId)
	{
		Player player = (Player)getCurrentData();
		if (player != null)
		{
			try
			{
				player.start();
			}
			catch (Exception e) {}
		}
	}

	protected final void onSoundStopped(int soundId)
	{
		Player player = (Player)getCurrentData();
		if (player != null)
		{
			try
			{
				player.stop();
			}
			catch (Exception e) {}
		}
	}

	protected final boolean isBusy()
	{
		Player player = (Player)getCurrentData();
		// No current Player counts as idle, and so does one that has played to its end and left
		// STARTED.
		return player != null && player.getState() == Player.STARTED;
	}
}
