import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two-player link as two players use it: this JVM's game hosts, a second JVM (main below) joins,
 * both over localhost:port from the JAD attribute Link-Address of the JAD that the build writes. Each
 * picks a team by keys (once confirmed the pick stays while the host waits), the match is played
 * with keys on both sides, paused from the host in each half (the clock is moved to minute 43 on
 * both while paused), and at full time both engines must be equal. Then a lost link: this game
 * hosts again, the test joins over a plain socket, answers a few frames and closes, and the game
 * shows the result and goes back to the menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkTest extends Emulator
{
	private static int port;

	/** From the start-up menu (or the first-run screens, or the play menu after a match) to Play, Two players and the
	 * link screen -41. */
	private static void openLink() throws Exception
	{
		if (MainCanvas.mode != 4)
		{
			reachMainMenu();
			press(FIRE);
		}
		waitFor(4, 1, 10);
		down(6);
		press(FIRE);
		waitFor(4, 1, 46);
		press(RIGHT_SOFT);
		waitFor(4, 1, -41);
		assertEquals(4, ActionQueue.gameMode);
	}

	/** Host (settings, then the team) or join (the team); the team is confirmed and the kits screen waits for both. */
	private static void pickTeam(boolean host) throws Exception
	{
		if (host)
		{
			press(FIRE);
			waitFor(4, 1, 47);
		}
		else
		{
			press(DOWN);
		}
		press(FIRE);
		waitFor(4, 1, 44);
		if (host)
		{
			press(DOWN);
		}
		press(RIGHT);
		press(FIRE);
		if (host && at(4, 1, 44))
		{
			int team = ActionQueue.activeParams[1];
			press(RIGHT);
			if (at(4, 1, 44))
			{
				assertEquals("the confirmed team stays", team, ActionQueue.activeParams[1]);
			}
		}
		waitFor(4, 1, 45);
		press(FIRE);
	}

	/** Plays to full time and returns both scores, the ball and a sum of every player's position. */
	private static String play(boolean host) throws Exception
	{
		boolean[] paused = new boolean[2];
		int key = host ? RIGHT : LEFT;
		long end = System.currentTimeMillis() + 10 * 60000L;
		for (int tick = 0; System.currentTimeMillis() < end; tick++)
		{
			if (MainCanvas.mode == 6)
			{
				if (host && GameState.phase == 2 && GameState.period < 2 && !paused[GameState.period] && tick > 30)
				{
					paused[GameState.period] = true;
					press(LEFT_SOFT);
					continue;
				}
				if (tick % 25 == 0)
				{
					MainCanvas.instance.keyPressed(key);
				}
				if (tick % 25 == 20)
				{
					MainCanvas.instance.keyReleased(key);
					press(FIRE);
				}
				Thread.sleep(100);
			}
			else if (at(7, 3, 1))
			{
				MainCanvas.instance.keyReleased(key);
				Thread.sleep(500);
				if (GameState.phase == 15)
				{
					break;
				}
				// Paused in play on both sides: the clock moves on in both games alike.
				if (GameState.phase == 2 && GameState.clockMinutes < 40)
				{
					GameState.clockMinutes = 43;
				}
				press(FIRE);
			}
			else
			{
				Thread.sleep(100);
			}
		}
		assertEquals(15, GameState.phase);
		int sum = 0;
		for (int t = 0; t < 2; t++)
		{
			for (int p = 0; p < 11; p++)
			{
				sum = sum * 31 + FieldState.players[t][p][0] * 7 + FieldState.players[t][p][1];
			}
		}
		return FieldState.counters[0][6] + ":" + FieldState.counters[1][6] + " ball " + FieldState.ball[0] + ","
			+ FieldState.ball[1] + " players " + sum;
	}

	/** Full time, the result and back to the menus. */
	private static void leave() throws Exception
	{
		press(FIRE);
		waitFor(7, 3, 14);
		press(FIRE);
		assertTrue("back to the menus", Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 4 && ActionQueue.menuState == 1 && ActionQueue.redrawFlag <= 0;
			}
		}, 60000));
	}

	/** The joining game, run in a second JVM by the test below: args JAD file. */
	public static void main(String[] args) throws Exception
	{
		Emulator.start(args[0]);
		openLink();
		pickTeam(false);
		System.out.println("STATE " + play(false));
		leave();
		System.exit(0);
	}

	@Test
	public void aHostAndJoinPlayOneMatchInStep() throws Exception
	{
		// The JAD that the build writes, which the README's start command runs with.
		File jad = new File(System.getProperty("jad"));
		Properties attributes = new Properties();
		FileInputStream in = new FileInputStream(jad);
		attributes.load(in);
		in.close();
		String address = attributes.getProperty("Link-Address");
		port = Integer.parseInt(address.substring(address.indexOf(':') + 1));
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
			"-cp", System.getProperty("java.class.path"), "LinkTest", jad.getPath());
		builder.redirectError(new File("target/link-peer.log"));
		final Process peer = builder.start();
		final String[] peerState = new String[1];
		Thread reader = new Thread()
		{
			public void run()
			{
				try
				{
					BufferedReader lines = new BufferedReader(new InputStreamReader(peer.getInputStream()));
					for (String line; (line = lines.readLine()) != null; )
					{
						if (line.startsWith("STATE "))
						{
							peerState[0] = line.substring(6);
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		};
		reader.start();
		try
		{
			Emulator.start(jad.getPath());
			openLink();
			pickTeam(true);
			String state = play(true);
			assertEquals(0, GameState.userSide());
			leave();
			reader.join(120000);
			assertEquals("both games end the match alike", state, peerState[0]);
		}
		finally
		{
			peer.destroy();
		}
	}

	@Test
	public void bLostLinkEndsTheMatch() throws Exception
	{
		openLink();
		final byte[] hostCommand = new byte[18];
		final int[] frames = new int[1];
		Thread guest = new Thread()
		{
			public void run()
			{
				try
				{
					java.net.Socket socket = null;
					while (socket == null)
					{
						try
						{
							socket = new java.net.Socket("localhost", port);
						}
						catch (java.io.IOException e)
						{
							Thread.sleep(200);
						}
					}
					java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
					java.io.OutputStream out = socket.getOutputStream();
					out.write(new byte[] {12, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
					in.readFully(hostCommand);
					// Twenty frames without keys, then the link breaks.
					for (byte[] frame = new byte[18]; frames[0] < 20; frames[0]++)
					{
						in.readFully(frame);
						out.write(new byte[18]);
					}
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		guest.start();
		pickTeam(true);
		guest.join(120000);
		assertEquals(12, hostCommand[0]);
		assertEquals(20, frames[0]);
		assertEquals(1, ActionQueue.gameVars[232]);
		// The lost link's screen, then the result and back to the menus.
		waitFor(10, 3, 12);
		press(RIGHT_SOFT);
		waitFor(10, 3, 14);
		press(FIRE);
		waitFor(4, 1, 10);
	}
}
