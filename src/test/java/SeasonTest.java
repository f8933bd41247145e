import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A season as a player plays it, by keys: Play, Season, the team, a round played to its results and the
 * table, continue after the season is dropped from memory, the last round and the next season with three
 * teams up and three down, then the favourite team's record. Only the clock and the round counter are moved
 * on. Then the table order and the simulated results, which the menus reach only through that path.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest extends Emulator
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	private static void call(String name, Class<?>[] types, Object... args) throws Exception
	{
		Method m = ActionQueue.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(null, args);
	}

	/** Start-up, the first-run screens if they show, the main menu, Play; then the Season row. */
	private static void openSeason(boolean fromStart) throws Exception
	{
		if (fromStart)
		{
			reachMainMenu();
			press(FIRE);
		}
		waitFor(4, 1, 10);
		down(3);
		press(FIRE);
	}

	/** From the next-match screen: kits, the match with its clock moved on (and a goal put in for the user), the
	 * result, the round results. */
	private static void playRound(boolean userScores) throws Exception
	{
		press(FIRE);
		waitFor(4, 1, 45);
		press(FIRE);
		long end = System.currentTimeMillis() + 5 * 60000L;
		while (!(MainCanvas.mode == 7 && ActionQueue.cmdState == 14) && System.currentTimeMillis() < end)
		{
			if (userScores && MainCanvas.mode == 6 && GameState.phase == 2 && FieldState.counters[GameState.userSide()][6] == 0)
			{
				FieldState.loseBall();
				FieldState.resetMotion(FieldState.ball);
				FieldState.ball[0] = FieldState.CENTRE_X;
				FieldState.ball[1] = FieldState.goalY(GameState.userSide()) == 0 ? -100 : FieldState.LENGTH + 100;
			}
			if (MainCanvas.mode == 6 && GameState.phase == 2 && GameState.clockMinutes < 44)
			{
				GameState.clockMinutes = 44;
			}
			userSetPiece();
			if (MainCanvas.mode == 7 && ActionQueue.menuState == 3 && ActionQueue.cmdState == 6 && ActionQueue.redrawFlag <= 0)
			{
				press(FIRE);
			}
			Thread.sleep(100);
		}
		waitFor(7, 3, 14);
		press(FIRE);
		waitFor(4, 1, 26);
	}

	/** Each team's points are 3 a win and 1 a draw, the games add up and the goal differences cancel out. */
	private static void assertTableAddsUp(int[] ps, int played)
	{
		int sum = 0;
		for (int t = 0; t < ps[3]; t++)
		{
			int b = 25 + 5 * t;
			assertEquals(3 * ps[b + 1] + ps[b + 2], ps[b]);
			assertEquals(played, ps[b + 1] + ps[b + 2] + ps[b + 3]);
			assertEquals(played, ps[150 + t]);
			sum += ps[b + 4];
		}
		assertEquals(0, sum);
	}

	@Test
	public void a_seasonRoundTableContinueAndPromotion() throws Exception
	{
		openSeason(true);
		waitFor(4, 1, 16);
		press(FIRE);
		waitFor(4, 1, 18);
		int[] ps = (int[]) get("playerState");
		assertEquals(1, ActionQueue.gameMode);
		assertEquals(8, ps[3]);
		assertEquals(0, ps[201]);

		playRound(true);
		assertTableAddsUp(ps, 1);
		// the user's row of the round results holds the match's score
		int user = -1;
		for (int r = 0; r < 4; r++)
		{
			if (ActionQueue.activeParams[90 + r] == 4 || ActionQueue.activeParams[102 + r] == 4)
			{
				user = r;
			}
		}
		assertTrue(user >= 0);
		assertEquals(FieldState.counters[0][6], ActionQueue.activeParams[12 + 4 * user]);
		assertEquals(FieldState.counters[1][6], ActionQueue.activeParams[13 + 4 * user]);
		int opponent = ActionQueue.activeParams[10 + 4 * user + (ActionQueue.activeParams[90 + user] == 4 ? 1 : 0)];
		int scored = FieldState.counters[GameState.userSide()][6];
		int conceded = FieldState.counters[GameState.opponentSide()][6];
		press(FIRE);
		waitFor(4, 1, 18);
		assertEquals(1, ps[201]);
		// the records (screen 20) after one match: its goals each way, and it is the biggest win or defeat
		down(3);
		press(FIRE);
		waitFor(4, 1, 20);
		int[] shown = ActionQueue.activeParams;
		assertTrue(scored > 0);
		assertEquals(scored, shown[0]);
		assertEquals(1, shown[12]);
		assertEquals(conceded, shown[2]);
		assertEquals(scored > conceded ? 1 : 0, shown[14]);
		assertEquals(conceded > scored ? 1 : 0, shown[15]);
		if (scored != conceded)
		{
			int record = scored > conceded ? 5 : 9;
			assertEquals(scored, shown[record]);
			assertEquals(conceded, shown[record + 1]);
			assertEquals(opponent, shown[record + 2]);
		}
		press(RIGHT_SOFT);
		waitFor(4, 1, 18);
		int[] table = new int[45];
		System.arraycopy(ps, 25, table, 0, 45);

		// back to the play menu, the season dropped from memory as by a restart, then Season and Continue
		press(RIGHT_SOFT);
		waitFor(4, 1, 10);
		for (int i = 0; i < 256; i++)
		{
			ps[i] = 0;
		}
		int[][] divisions = (int[][]) get("promotionTable");
		int[][] kept = {divisions[0].clone(), divisions[1].clone()};
		divisions[0] = new int[24];
		divisions[1] = new int[24];
		// every player out (flag 8): a starter with no fit bench player keeps his place, and the season's kit
		// (gameVars 202) is restored after the lineup
		ActionQueue.gameVars[202] ^= 1;
		int[] flags = (int[]) get("slotFlags");
		call("loadStats", new Class<?>[] {int[].class, int.class, String.class, boolean.class}, flags, 256, "seasonplrstats", false);
		int[] keptFlags = flags.clone();
		for (int i = 0; i < 18; i++)
		{
			flags[i] |= 8;
		}
		ActionQueue.saveStats(flags, 256, "seasonplrstats", false);
		openSeason(false);
		waitFor(4, 1, 11);
		press(FIRE);
		waitFor(4, 1, 18);
		ActionQueue.saveStats(keptFlags, 256, "seasonplrstats", false);
		System.arraycopy(keptFlags, 0, flags, 0, 256);
		ps = (int[]) get("playerState");
		assertEquals(ps[205], ActionQueue.gameVars[202]);
		divisions = (int[][]) get("promotionTable");
		assertEquals(1, ps[201]);
		int[] restored = new int[45];
		System.arraycopy(ps, 25, restored, 0, 45);
		assertArrayEquals(table, restored);
		assertArrayEquals(kept[0], divisions[0]);

		// the last round: the table screen and back give its fixture, then the end of the season
		ps[201] = ps[3] - 2;
		down(2);
		press(FIRE);
		waitFor(4, 1, 22);
		press(RIGHT_SOFT);
		waitFor(4, 1, 18);
		playRound(false);
		press(FIRE);
		waitFor(4, 1, 28);
		press(FIRE);
		waitFor(4, 1, 19);
		int side = ps[2];
		byte[] order = ((byte[]) get("tableOrder")).clone();
		int[] before = divisions[side].clone();
		down(1);
		press(FIRE);
		waitFor(4, 1, 18);
		assertEquals(1, ps[4]);
		assertEquals(0, ps[201]);
		// the bottom three of the upper division or the top three of the lower one left the user's division
		for (int k = 0; k < 3; k++)
		{
			int team = before[order[side == 0 ? 7 - k : k]];
			boolean left = true;
			for (int i = 0; i < 8; i++)
			{
				left &= divisions[side][i] != team;
			}
			assertTrue("team " + team + " changed division", left);
		}
		assertTableAddsUp(ps, 0);

		// the favourite team's record from the main menu (screen 15): the season's matches as myteamstats keeps them
		press(RIGHT_SOFT);
		waitFor(4, 1, 10);
		press(RIGHT_SOFT);
		reachMainMenu();
		down(3 + ActionQueue.cmdState);
		press(FIRE);
		waitFor(4, 1, 15);
		byte[] store = Resources.readRecord("myteamstats");
		int at = (ActionQueue.gameVars[242] * 24 + ActionQueue.gameVars[241]) * 12;
		int[] record = ActionQueue.activeParams;
		for (int k = 0; k < 6; k++)
		{
			assertEquals((short) (store[at + 2 * k] << 8 | store[at + 2 * k + 1] & 0xff), record[2 + k]);
		}
		assertTrue(record[2] >= 2);
		assertEquals(record[2], record[3] + record[4] + record[5]);
		assertTrue(record[6] >= scored);
		press(RIGHT_SOFT);
		reachMainMenu();
	}

	/** Points first, then goal difference; full ties keep the teams' order. */
	@Test
	public void b_tableOrdersByPointsThenGoalDifference() throws Exception
	{
		int[] ps = (int[]) get("playerState");
		ps[3] = 4;
		int[][] rows = {{4, 1}, {6, -1}, {4, 3}, {4, 1}};
		for (int t = 0; t < 4; t++)
		{
			ps[25 + 5 * t] = rows[t][0];
			ps[29 + 5 * t] = rows[t][1];
		}
		call("sortLeagueTable", new Class<?>[0]);
		byte[] order = (byte[]) get("tableOrder");
		assertArrayEquals(new byte[] {1, 2, 0, 3}, new byte[] {order[0], order[1], order[2], order[3]});
	}

	/** A simulated match follows the teams' ratings (byte 29): the stronger side scores more and wins more. */
	@Test
	public void c_simulatedResultFollowsTheRatings() throws Exception
	{
		int[] ps = (int[]) get("playerState");
		int[][] divisions = (int[][]) get("promotionTable");
		byte[][] pairings = (byte[][]) get("pairings");
		ps[3] = 2;
		ps[2] = 0;
		ps[1] = 15;
		// team 5 of league 0 is rated 73, team 5 of league 1 57
		divisions[0][0] = 5 << 4;
		divisions[0][1] = 5 << 4 | 1;
		int[] goals = new int[2];
		int[] wins = new int[2];
		for (int n = 0; n < 1000; n++)
		{
			int home = n & 1;
			pairings[0][0] = (byte) home;
			pairings[0][1] = (byte) (home ^ 1);
			call("recordMatchResults", new Class<?>[] {int.class}, 0);
			int hg = ActionQueue.activeParams[12];
			int ag = ActionQueue.activeParams[13];
			int strong = home == 0 ? hg : ag;
			int weak = home == 0 ? ag : hg;
			goals[0] += strong;
			goals[1] += weak;
			wins[0] += strong > weak ? 1 : 0;
			wins[1] += weak > strong ? 1 : 0;
		}
		assertTrue(goals[0] + " against " + goals[1], goals[0] > goals[1]);
		assertTrue(wins[0] + " against " + wins[1], wins[0] > wins[1]);
	}
}
