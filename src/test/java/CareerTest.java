import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Be a Pro career as a player drives it: Play, Be a Pro, the player created with a typed name and a position,
 * the first club offer signed, the next match played with only the created player under control, the ratings
 * after it and their gains kept; then the menus are rebuilt from the saved records and Continue resumes the
 * career. Only the match clock is moved on, as in FriendlyMatchTest. Then the pages around the hub and the
 * steps from phase to phase, with the round counter set to the last round.
 */
public class CareerTest extends Emulator
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	@Test
	public void aCreatedPlayerSignsPlaysIsRatedAndHisCareerContinues() throws Exception
	{
		reachMainMenu();
		openPlay(5);
		if (ActionQueue.cmdState == 11)
		{
			// A career saved by an earlier run.
			startAgain();
		}
		waitFor(4, 1, 30);
		// The name: fire opens the entry, the keys 5, 2, 4 type "Jag", fire closes it and moves to the position.
		press(FIRE);
		press('5');
		press('2');
		press('4');
		Thread.sleep(1200);
		press(FIRE);
		press(RIGHT, 10);
		press(DOWN, 4);
		press(FIRE);
		waitFor(4, 1, 31);
		assertEquals(10, ActionQueue.gameVars[15]);
		assertEquals("jag", new String((byte[]) get("nameBytes"), 0, 3).toLowerCase());
		int slot = ActionQueue.gameVars[22];
		assertEquals(11, MatchEvents.slotPositions[MatchEvents.positionFormations[10]][slot]);
		// The first offer is signed: the next match.
		press(FIRE);
		waitFor(4, 1, 36);
		int[] progress = (int[]) get("playerState");
		assertEquals(0, progress[201]);
		press(FIRE);
		boolean playing = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 6;
			}
		}, 60000);
		assertTrue("the match loads (mode " + MainCanvas.mode + ", screen " + ActionQueue.cmdState + ")", playing);
		assertEquals(slot, ActionQueue.proSlot);

		boolean[] clockMoved = new boolean[2];
		long end = System.currentTimeMillis() + 8 * 60000L;
		for (int tick = 0; !(MainCanvas.mode == 7 && ActionQueue.cmdState == 14) && System.currentTimeMillis() < end; tick++)
		{
			if (MainCanvas.mode == 6)
			{
				if (GameState.phase == 2)
				{
					int[] own = GameState.bots[GameState.userSide()].target;
					assertTrue("only the created player is controlled", own == null || own[9] == slot);
					if (GameState.period < 2 && !clockMoved[GameState.period] && GameState.clockMinutes < 40)
					{
						clockMoved[GameState.period] = true;
						GameState.clockMinutes = 43;
					}
				}
				Thread.sleep(100);
			}
			else if (MainCanvas.mode == 7 && ActionQueue.cmdState == 6)
			{
				press(FIRE);
			}
			else
			{
				Thread.sleep(100);
			}
		}
		waitFor(7, 3, 14);
		press(FIRE);
		waitFor(4, 1, 39);
		// The ratings: the six gains of computeRatings, added to the experience of each rating once.
		int[] gains = ((int[]) get("statGains")).clone();
		int[] before = new int[12];
		System.arraycopy(ActionQueue.gameVars, 33, before, 0, 12);
		Thread.sleep(3000);
		press(FIRE);
		waitFor(4, 1, 36);
		assertEquals(1, progress[201]);
		for (int i = 0; i < 6; i++)
		{
			int total = before[6 + i] + gains[i];
			assertEquals("level " + i, Math.min(100, before[i] + (total >= 100 ? 1 : 0)), ActionQueue.gameVars[33 + i]);
			assertEquals("experience " + i, total >= 100 ? total - 100 : total, ActionQueue.gameVars[39 + i]);
		}
		int[] kept = new int[12];
		System.arraycopy(ActionQueue.gameVars, 33, kept, 0, 12);

		// A restart: the menus are saved and built again from the records (menu1 for gameVars), the career
		// record and the typed name in memory are lost.
		java.util.Arrays.fill(progress, 0);
		java.util.Arrays.fill((byte[]) get("nameBytes"), (byte) 0);
		MainCanvas.loadParam = -1;
		MainCanvas.setGameMode(3);
		Thread.sleep(1000);
		reachMainMenu();
		openPlay(5);
		waitFor(4, 1, 11);
		press(FIRE);
		waitFor(4, 1, 36);
		assertEquals("jag", new String((byte[]) get("nameBytes"), 0, 3).toLowerCase());
		assertEquals(1, progress[201]);
		for (int i = 0; i < 12; i++)
		{
			assertEquals(kept[i], ActionQueue.gameVars[33 + i]);
		}
		assertEquals(slot, ActionQueue.gameVars[22]);

		// The ring of pages: left turns 36 to 38, the league's table 40, 37 and back.
		int[] ring = {38, 40, 37, 36};
		for (int i = 0; i < 4; i++)
		{
			press(LEFT);
			waitFor(4, 1, ring[i]);
		}
		// The league's last round played: 36 starts the trial rounds (phase 1); their last one starts the next
		// league; at the end of the fourth league a rating of 80 picks the player for the cup (phase 2).
		int[][] phases = {{0, 1}, {3, 0}, {3, 2}};
		for (int i = 0; i < 3; i++)
		{
			progress[201] = progress[3] - 1;
			ActionQueue.gameVars[55] = phases[i][0];
			ActionQueue.gameVars[68] = 80;
			press(RIGHT);
			waitFor(4, 1, 37);
			press(LEFT);
			waitFor(4, 1, i < 2 ? 36 : 28);
			assertEquals(phases[i][1], progress[207]);
		}
		press(FIRE);
		waitFor(4, 1, 37);
		press(RIGHT);
		waitFor(4, 1, 38);
		assertEquals(8, ((byte[]) get("saveData"))[30]);
	}

	/** A match in which neither side had the ball (quit at once) is rated with a possession share of 0. */
	@Test
	public void ratingsOfAMatchWithNoPossession() throws Exception
	{
		FieldState.counters[0][7] = 0;
		FieldState.counters[1][7] = 0;
		ActionQueue.computeRatings();
		assertEquals(0, ((int[]) get("statValues"))[5]);
	}

	/** Name entry: star after a tapped letter keeps the letter before the '-'. */
	@Test
	public void starAfterALetterKeepsIt()
	{
		byte[] typed = new byte[13];
		TextEntry.begin(0, 12, null, 0);
		TextEntry.onKey('2', 0);
		TextEntry.onKey('*', 0);
		TextEntry.copyBuffer(typed, 0);
		TextEntry.finishEntry();
		assertEquals("A-", new String(typed, 0, 2));
	}

	/** Name entry seeded with more than its 12 characters: delete erases the last one kept. */
	@Test
	public void deleteAfterALongSeed()
	{
		byte[] typed = new byte[13];
		TextEntry.begin(0, 12, "ABCDEFGHIJKLMNOP".getBytes(), 16);
		TextEntry.onKey(-8, 0);
		TextEntry.copyBuffer(typed, 0);
		TextEntry.finishEntry();
		assertEquals("ABCDEFGHIJK-", new String(typed, 0, 12));
	}
}
