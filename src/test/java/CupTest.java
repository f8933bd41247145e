import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The own cup as a player runs it, by keys: Play, My Cup, a name typed, 8 teams (one picked by hand,
 * the rest filled at random), the draw, the bracket scrolled, each tie played (only the clock and, near
 * the end, the user's goals are set) with the other ties decided, continue after the bracket is dropped
 * from memory, and the end of the cup with the user's team as the winner.
 */
public class CupTest extends Emulator
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	/** From the tie screen 34: Play, the kits, the match won by one goal, the result, the round's results 27. */
	private static void playTie() throws Exception
	{
		press(FIRE);
		waitFor(4, 1, 45);
		press(FIRE);
		boolean[] clockMoved = new boolean[2];
		long end = System.currentTimeMillis() + 6 * 60000L;
		while (!at(7, 3, 14) && System.currentTimeMillis() < end)
		{
			if (MainCanvas.mode == 6 && GameState.phase == 2 && GameState.period < 2)
			{
				int user = GameState.userSide();
				if (!clockMoved[GameState.period] && GameState.clockMinutes < 40)
				{
					clockMoved[GameState.period] = true;
					GameState.clockMinutes = 43;
				}
				if (GameState.period == 1)
				{
					FieldState.counters[user][6] = (short)(FieldState.counters[user ^ 1][6] + 1);
				}
			}
			else if (at(7, 3, 6))
			{
				press(FIRE);
			}
			else
			{
				userSetPiece();
			}
			Thread.sleep(100);
		}
		waitFor(7, 3, 14);
		press(FIRE);
		waitFor(4, 1, 27);
	}

	private static int alive(byte[][] grid, int count)
	{
		int n = 0;
		for (int i = 0; i < count; i++)
		{
			n += grid[i][2];
		}
		return n;
	}

	@Test
	public void cupIsDrawnPlayedSavedAndWon() throws Exception
	{
		reachMainMenu();
		openPlay(4);
		if (at(4, 1, 11))
		{
			// a cup of an earlier run
			waitFor(4, 1, 11);
			startAgain();
		}
		waitFor(4, 1, 33);
		// The name: fire edits, 2 and 3 type "AD", select ends the entry
		press(FIRE);
		press('2');
		press('3');
		press(LEFT_SOFT);
		Thread.sleep(1200);
		press(FIRE);
		waitFor(4, 1, 32);
		byte[] saved = (byte[])get("saveData");
		assertEquals("AD", new String(saved, 31, 2));
		assertEquals(8, saved[4]);

		// Slot 0 by hand: the second league's second team; then select fills the rest and starts the draw
		press(FIRE);
		press(RIGHT);
		press(DOWN);
		press(RIGHT);
		press(FIRE);
		int[] assigned = (int[])get("assigned");
		assertEquals(0x101, assigned[0]);
		press(LEFT_SOFT);
		assertEquals(8, ((Integer)get("completedCount")).intValue());
		press(LEFT_SOFT);
		waitFor(4, 1, 34);

		// The draw places every entrant once, the user's team with them
		byte[][] grid = (byte[][])get("bracketRows");
		saved = (byte[])get("saveData");
		boolean[] seen = new boolean[8];
		for (int i = 0; i < 8; i++)
		{
			int code = grid[i][0] << 8 | grid[i][1];
			for (int j = 0; j < 8; j++)
			{
				if (assigned[j] == code)
				{
					assertTrue("entrant " + j + " drawn twice", !seen[j]);
					seen[j] = true;
				}
			}
			assertEquals(1, grid[i][2]);
		}
		for (int j = 0; j < 8; j++)
		{
			assertTrue("entrant " + j + " drawn", seen[j]);
		}
		assertEquals(1, saved[0]);
		assertEquals(1, saved[1]);
		int[] vars = ActionQueue.gameVars;
		assertTrue("the user's tie", vars[230] == 1 && vars[200] == 1 || vars[232] == 1 && vars[201] == 1);

		// The bracket, scrolled right and back to the tie
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor(4, 1, 35);
		int x = ((Integer)get("currentX")).intValue();
		press(RIGHT);
		Thread.sleep(1500);
		assertTrue("the bracket scrolls", ((Integer)get("currentX")).intValue() < x);
		press(FIRE);
		waitFor(4, 1, 34);

		// Round 1: the user's tie won, the other three decided; the field halves
		playTie();
		assertEquals(4, saved[30]);
		assertEquals(4, alive(grid, 8));
		assertTrue(grid[0][3] >= 0 && grid[7][3] >= 0);
		press(FIRE);
		waitFor(4, 1, 34);

		// Back to the main menu, the bracket dropped from memory, then My Cup and Continue restore it
		byte[][] kept = new byte[32][];
		for (int i = 0; i < 32; i++)
		{
			kept[i] = (byte[])grid[i].clone();
		}
		byte[] keptHeader = (byte[])saved.clone();
		byte[] record = Resources.readRecord("cupdatarms");
		assertEquals(303, record.length);
		for (int i = 0; i < 32; i++)
		{
			java.util.Arrays.fill(grid[i], (byte)0);
		}
		java.util.Arrays.fill(saved, (byte)0);
		// every player out (flag 8): a starter with no fit bench player keeps his place, and the kit (gameVars
		// 202) is restored after the lineup
		ActionQueue.gameVars[202] ^= 1;
		int[] flags = (int[])get("slotFlags");
		int[] keptFlags = flags.clone();
		for (int i = 0; i < 18; i++)
		{
			flags[i] |= 8;
		}
		ActionQueue.saveStats(flags, 256, "cupplrstats", false);
		for (int i = 0; i < 3; i++)
		{
			press(DOWN);
		}
		press(FIRE);
		waitFor(4, 1, ActionQueue.cmdState);
		openPlay(4);
		waitFor(4, 1, 11);
		press(FIRE);
		waitFor(4, 1, 34);
		assertEquals(saved[2], ActionQueue.gameVars[202]);
		ActionQueue.saveStats(keptFlags, 256, "cupplrstats", false);
		System.arraycopy(keptFlags, 0, flags, 0, 256);
		for (int i = 0; i < 32; i++)
		{
			assertArrayEquals(kept[i], grid[i]);
		}
		assertArrayEquals(keptHeader, saved);

		// The semi-final and the final: the cup ends with the user's team as the winner
		playTie();
		assertEquals(2, alive(grid, 8));
		press(FIRE);
		waitFor(4, 1, 34);
		playTie();
		assertEquals(1, alive(grid, 8));
		press(FIRE);
		waitFor(4, 1, 25);
		assertEquals(0, ActionQueue.activeParams[0]);
		assertEquals(0, saved[25]);
		press(FIRE);
		waitFor(4, 1, ActionQueue.cmdState);
		assertTrue(ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3);
	}
}
