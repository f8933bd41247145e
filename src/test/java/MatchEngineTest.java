import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match engine on its own, without a display: a friendly set up as setupFixture sets one up, played
 * frame by frame as MainCanvas plays mode 6, with scripted keys for the user's side 0.
 */
public class MatchEngineTest
{
	private static final int RIGHT = 2;
	private static final int FIRE = 16;

	@BeforeClass
	public static void tables() throws Exception
	{
		// The MIDlet's start builds the sine and arc-tangent tables from the shipped files. Once its start-up menu
		// shows, its loop is stopped, so that it does not commit key flags (TileFlags) over the test's.
		Emulator.start();
		Emulator.waitFor(1, 2, 1);
		MainCanvas.instance.stop();
		Thread.sleep(500);
		MathUtil.seed = 12345L;
	}

	/** Both teams filled as setupFixture fills them (side 0 the user's), the clock set as runState(1,0) sets it. */
	@Before
	public void friendly()
	{
		GameState.init();
		FieldState.reset();
		GameState.setUserSide(0);
		for (int side = 0; side < 2; side++)
		{
			short[] counters = FieldState.counters[side];
			counters[0] |= side == 0 ? 2 : 0;
			counters[2] = 3;
			int formation = side;
			int[] info = new int[12];
			info[0] = 1 - side;
			info[1] = formation;
			info[3] = side;
			GameState.setTeamInfo(side, info);
			int slot = 1;
			for (int row = 1; row <= MatchEvents.formationLines[formation][0]; row++)
			{
				for (int col = 0; col < MatchEvents.formationLines[formation][row]; col++)
				{
					FieldState.players[side][slot++][50] = row;
				}
			}
			for (int row = 0; row < 18; row++)
			{
				int[] p = FieldState.players[side][row];
				p[9] = row;
				p[10] = row;
				p[11] = row;
				p[12] = side;
				p[13] = row + 1;
				p[14] = FieldState.attackDirection(side) == 1 ? 128 : 0;
				p[7] = 217;
				p[8] = 486;
				p[32] = -1;
				p[33] = -1;
				for (int rating = 38; rating <= 47; rating++)
				{
					p[rating] = 70;
				}
				p[49] = 150 + (147 * 100 >> 8);
				p[51] = p[42];
				p[54] = p[38];
				p[79] = 25600;
			}
		}
		GameState.setupClock(12);
		GameState.setMatchLength(2);
		for (int step = 0; step < 3; step++)
		{
			GameState.loadStep(step);
		}
	}

	/** One frame of mode 6 with the user's keys held. */
	private static void frame(int keys)
	{
		TileFlags.frameKeys = keys;
		GameState.update(false);
	}

	/** The user's set piece taken by keys: a tap of fire, fire held and let go, then 0 held and let go. */
	private static int setPieceKeys(int frame)
	{
		int t = frame % 32;
		boolean user = GameState.phase != 2 && GameState.actionPlayer != null
			&& GameState.actionPlayer[12] == GameState.userSide();
		return !user ? 0 : t == 0 || t >= 8 && t < 20 ? FIRE : t >= 23 && t < 31 ? 128 : 0;
	}

	private static boolean halted()
	{
		// Half time halts both bots for the half-time screen; its Continue (runState(3, 0)) lets them go on.
		if (GameState.phase == 4 && GameState.period == 0 && GameState.bots[0].haltRequested)
		{
			GameState.bots[0].haltRequested = false;
			GameState.bots[1].haltRequested = false;
		}
		return GameState.bots[0].haltRequested && GameState.bots[1].haltRequested;
	}

	@Test
	public void friendlyPlayedWithKeysReachesFullTimeWithConsistentScore()
	{
		assertTrue(GameState.bots[0] instanceof PlayerSelector);
		assertTrue(GameState.bots[1] instanceof PitchAiController);
		int[] goals = new int[2];
		int lastPhase = GameState.phase;
		int lastSub = GameState.subPhase;
		int frames = 0;
		while (!halted() && frames < 20000)
		{
			// Run right (toward the goal side 0 attacks), pass with a tap, shoot with a double tap.
			int t = frames % 60;
			int keys = t < 40 ? RIGHT : t == 44 || t == 46 || t == 54 ? FIRE : 0;
			int home = FieldState.counters[0][6];
			int away = FieldState.counters[1][6];
			frame(keys);
			frames++;
			if (GameState.phase == 1 && (GameState.subPhase == 8 || GameState.subPhase == 9)
					&& (lastPhase != 1 || lastSub != GameState.subPhase))
			{
				int scored = FieldState.counters[0][6] - home + FieldState.counters[1][6] - away;
				assertEquals("one goal per celebration", 1, scored);
				goals[FieldState.counters[0][6] > home ? 0 : 1]++;
				assertTrue(FieldState.scorer != null);
			}
			lastPhase = GameState.phase;
			lastSub = GameState.subPhase;
		}
		assertTrue("full time reached", halted());
		assertEquals(15, GameState.phase);
		assertEquals(1, GameState.period);
		assertEquals(1, GameState.outcome);
		assertEquals(goals[0], FieldState.counters[0][6]);
		assertEquals(goals[1], FieldState.counters[1][6]);
		int winner = goals[0] > goals[1] ? 0 : goals[0] < goals[1] ? 1 : -1;
		assertEquals(winner, GameState.winner);
		assertTrue("possession was counted", FieldState.counters[0][7] + FieldState.counters[1][7] > 0);
		// Each side's passes (16), tackles (17) and possession (7) are its players' (65, 70, 76) added up.
		int[][] figures = {{16, 65}, {17, 70}, {7, 76}};
		for (int side = 0; side < 2; side++)
		{
			for (int[] figure : figures)
			{
				int sum = 0;
				for (int row = 0; row < 18; row++)
				{
					sum += FieldState.players[side][row][figure[1]];
				}
				assertEquals("figure " + figure[0] + " of side " + side, FieldState.counters[side][figure[0]], sum);
			}
		}
		assertTrue("passes were counted", FieldState.counters[0][16] + FieldState.counters[1][16] > 0);
	}

	@Test
	public void flightSolvedUnderGravityAndDragReachesItsTarget()
	{
		int[] e = new int[9];
		Trajectory.init(e, 0, 20, 1000, 2000, 0, 9000, 12000, 486, FieldState.gravityNow(), FieldState.airDrag());
		Trajectory.sample(e, 0, 10);
		assertTrue("the ball rises on the way", e[2] > 486);
		Trajectory.sample(e, 0, 20);
		assertEquals(9000, e[0], 40);
		assertEquals(12000, e[1], 40);
		assertEquals(486, e[2], 40);
	}

	@Test
	public void shotOnTargetWithNoKeeperScores()
	{
		GameState.setState(2, -1, -1, -1);
		int[] striker = FieldState.players[0][9];
		for (int row = 0; row < 11; row++)
		{
			// The opponents wait in the other half, their keeper is off the pitch.
			int[] p = FieldState.players[1][row];
			FieldState.placeAt(p, 2000 + row * 1500, 6000, 0);
		}
		FieldState.players[1][0][52] = 2;
		FieldState.placeAt(striker, 12311, 32015 - 3000, 0);
		striker[22] = 64;
		// The ball comes from a team-mate, who set the goal up.
		int[] mate = FieldState.players[0][8];
		GameState.lastToucher = mate;
		FieldState.gainBall(striker);
		assertTrue(GameState.bots[0].target == striker);
		int[] keys = {0, FIRE, 0, FIRE, 0};
		int frames = 0;
		while (GameState.phase == 2 && frames < 100)
		{
			frame(frames < keys.length ? keys[frames] : 0);
			frames++;
		}
		assertEquals(1, GameState.phase);
		assertEquals(8, GameState.subPhase);
		assertEquals(1, FieldState.counters[0][6]);
		assertEquals(0, FieldState.counters[1][6]);
		assertTrue(FieldState.scorer == striker);
		// The match figures the career rates: the striker's shot (67) and goal (69), the mate's assist (77),
		// the side's shots (8), on target (9) and assists (18).
		assertEquals(1, striker[67]);
		assertEquals(1, striker[69]);
		assertEquals(1, mate[77]);
		assertEquals(1, FieldState.counters[0][8]);
		assertEquals(1, FieldState.counters[0][9]);
		assertEquals(1, FieldState.counters[0][18]);
		// After the celebration side 1 kicks off from the centre spot.
		while (GameState.phase != 2 && frames < 400)
		{
			frame(0);
			frames++;
		}
		assertEquals(2, GameState.phase);
		assertEquals(1, GameState.activeTeam);
		assertEquals(16007, FieldState.ballHolder[1], 400);
	}

	@Test
	public void halvesLastTheChosenLengthThenFullTime()
	{
		GameState.setMatchLength(3);
		int[] playFrames = new int[2];
		int frames = 0;
		boolean halfTime = false;
		while (!halted() && frames < 20000)
		{
			if (GameState.phase == 2)
			{
				playFrames[GameState.period]++;
			}
			frame(setPieceKeys(frames));
			frames++;
			if (GameState.phase == 4 && GameState.period == 0 && !halfTime)
			{
				halfTime = true;
				assertTrue(GameState.clockMinutes >= 45 + GameState.addedMinutes);
				assertTrue(GameState.addedMinutes >= 1 && GameState.addedMinutes <= 3);
			}
			if (GameState.period == 1 && GameState.phase == 1 && GameState.subPhase == 2)
			{
				assertTrue(GameState.clockMinutes < 1);
			}
		}
		assertTrue(halfTime);
		assertTrue(halted());
		assertEquals(15, GameState.phase);
		// 3 real minutes a half at 12 frames a second, plus 1-3 added game minutes of 48 frames each.
		for (int period = 0; period < 2; period++)
		{
			assertTrue("half " + period + ": " + playFrames[period], playFrames[period] >= 3 * 60 * 12 + 48
					&& playFrames[period] <= 3 * 60 * 12 + 4 * 48);
		}
	}

	/** A match with the low-memory flag, where the replay buffer is never allocated, goes on frame after frame. */
	@Test
	public void lowMemoryMatchViewUpdatesWithoutReplayBuffer()
	{
		ActionQueue.lowMemory = true;
		try
		{
			for (int stage = 0; stage < 7; stage++)
			{
				MatchView.loadStage(stage);
			}
			for (int frames = 0; frames < 3; frames++)
			{
				frame(0);
				MatchView.updateMatch();
			}
		}
		finally
		{
			ActionQueue.lowMemory = false;
		}
	}

	/** A CPU shot close in, where the meter's good zones cover every position: asked for a miss, it still shoots. */
	@Test(timeout = 20000)
	public void cpuShotCloseInIsTakenWhenAMissIsWanted() throws Exception
	{
		PitchAiController cpu = (PitchAiController)GameState.bots[1];
		FieldState.ball[0] = 11000;
		FieldState.ball[1] = 500;
		// a seed whose second draw (after the meter's start position) asks for a miss
		long seed = 0;
		for (boolean miss = false; !miss; seed++)
		{
			MathUtil.seed = seed;
			MathUtil.nextRandomPositive();
			miss = MathUtil.nextRandomPositive() % 100 < 10;
		}
		MathUtil.seed = seed - 1;
		java.lang.reflect.Method run = PitchAiController.class.getDeclaredMethod("runAiState", int[].class, int.class);
		run.setAccessible(true);
		run.invoke(cpu, FieldState.players[1][9], 4);
		int[] zones = cpu.state.ranges;
		assertTrue(zones[0] <= 0 && zones[1] + 1 >= zones[3] && zones[4] >= 99);
		assertEquals(2, cpu.state.getStatus());
	}
}
