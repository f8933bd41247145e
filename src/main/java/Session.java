import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.StreamConnection;

/**
 * The two-player link (game type 4) over a socket of the Generic Connection Framework. The JAD
 * attribute Link-Address gives the host's address as host:port: the game that hosts (linkHost 1,
 * action 107) listens on its port, the game that joins (linkHost 0, action 108) connects to it.
 * Once a side has confirmed its team (action 109 puts command 12 in MainCanvas.commandBuffer), the
 * link thread connects, sends the command, reads the other side's into MainCanvas.dataIn, takes the
 * other team and the host's match settings from it and asks the menu for the kit screen through
 * MainCanvas.linkScreen. In the match, sync exchanges each played frame's keys and pause request,
 * so both engines play the same frames with the same keys. Back in the front end after the match
 * the link closes and the menu is sent to the game modes (screen 10).
 */
final class Session implements Runnable
{
	/** The other side's keys of the frame being played, fed to its PlayerSelector. */
	static int remoteKeys;
	private static StreamConnection link;
	private static DataInputStream in;
	private static DataOutputStream out;
	private static boolean lost;
	private static boolean played;

	static void init()
	{
		Thread thread = new Thread(new Session());
		thread.setDaemon(true);
		thread.start();
	}

	/** The link thread: connects and exchanges the teams when command 12 waits to be sent. */
	public void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(100);
			}

			catch (InterruptedException e)
			{
			}

			// Back in the front end after a link match: the link closes and the menu shows the game modes.
			if (played && (MainCanvas.mode == 3 || MainCanvas.mode == 4))
			{
				played = false;
				close();
				MainCanvas.linkScreen = 10;
			}

			if (ActionQueue.gameMode == 4 && MainCanvas.commandBuffer[0] == 12)
			{
				connect();
			}
		}
	}

	private static void connect()
	{
		close();
		String address = MainCanvas.app.getAppProperty("Link-Address");
		if (address == null)
		{
			return;
		}
		try
		{
			if (MainCanvas.linkHost == 1)
			{
				ServerSocketConnection server = (ServerSocketConnection)Connector.open("socket://" + address.substring(address.indexOf(':')));
				try
				{
					link = server.acceptAndOpen();
				}

				finally
				{
					server.close();
				}
			}

			else
			{
				link = (StreamConnection)Connector.open("socket://" + address);
			}
			in = link.openDataInputStream();
			out = link.openDataOutputStream();
			out.write(MainCanvas.commandBuffer);
			out.flush();
			in.readFully(MainCanvas.dataIn);
		}

		catch (IOException e)
		{
			// Joining before the host listens fails: the next pass tries again.
			close();
			return;
		}
		lost = false;
		MainCanvas.commandBuffer[0] = 0;
		byte[] data = MainCanvas.dataIn;
		if (MainCanvas.linkHost == 1)
		{
			ActionQueue.gameVars[232] = data[1];
			ActionQueue.gameVars[201] = data[2];
		}

		else
		{
			ActionQueue.gameVars[230] = data[1];
			ActionQueue.gameVars[200] = data[2];
			ActionQueue.gameVars[81] = data[3];
			ActionQueue.gameVars[82] = data[4];
			ActionQueue.gameVars[83] = data[5];
			ActionQueue.gameVars[235] = data[6];
		}
		MainCanvas.linkScreen = 45;
	}

	private static void close()
	{
		remoteKeys = 0;
		try
		{
			if (link != null)
			{
				link.close();
			}
		}

		catch (IOException e)
		{
		}
		link = null;
	}

	/**
	 * Sends this frame's keys and pause request and waits for the other side's. A failed exchange
	 * marks the link lost and interrupts the next frame, which ends the match (getResult 2).
	 */
	static void sync()
	{
		played = true;
		Bot local = GameState.bots[GameState.localPlayer()];
		byte[] data = MainCanvas.commandBuffer;
		data[0] = 1;
		data[1] = (byte)(TileFlags.frameKeys >> 8);
		data[2] = (byte)TileFlags.frameKeys;
		data[3] = (byte)(local.pauseRequested ? 1 : 0);
		// A pause asked here halts this side on the next frame, as the other side's does there.
		if (local.pauseRequested)
		{
			local.pauseRequested = false;
			MainCanvas.pausePending = true;
		}
		try
		{
			out.write(data);
			out.flush();
			in.readFully(MainCanvas.dataIn);
			data = MainCanvas.dataIn;
			remoteKeys = (data[1] & 0xff) << 8 | data[2] & 0xff;
			GameState.bots[GameState.remotePlayer()].pauseRequested = data[3] != 0;
			MainCanvas.syncDone = true;
		}

		catch (Exception e)
		{
			lost = true;
			close();
			GameState.bots[GameState.localPlayer()].interrupted = true;
		}
	}

	/** 2 when the link was lost in the match, otherwise 0. */
	static int getResult(int winner)
	{
		return lost ? 2 : 0;
	}

	/** The team this game plays. */
	static int currentPlayer()
	{
		return GameState.localPlayer();
	}
}
