import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match rules on the engine of MatchEngineTest (the user is side 0, which attacks y = 32015): restarts,
 * offside, fouls and cards, the shoot-out.
 */
public class MatchRulesTest
{
	@BeforeClass
	public static void tables() throws Exception
	{
		MatchEngineTest.tables();
	}

	@Before
	public void friendly()
	{
		new MatchEngineTest().friendly();
		GameState.setState(2, -1, -1, -1);
	}

	private static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			TileFlags.frameKeys = 0;
			GameState.update(false);
		}
	}

	/** Frames until the phase (and sub-phase, unless -1) is reached. */
	private static void until(int phase, int sub)
	{
		for (int i = 0; i < 600 && (GameState.phase != phase || sub != -1 && GameState.subPhase != sub); i++)
		{
			frames(1);
		}
		assertEquals(phase, GameState.phase);
		if (sub != -1)
		{
			assertEquals(sub, GameState.subPhase);
		}
	}

	/** The ball lies out of play at (x, y), last touched by team. */
	private static void ballOut(int x, int y, int team)
	{
		GameState.setState(2, -1, -1, -1);
		FieldState.loseBall();
		FieldState.resetMotion(FieldState.ball);
		FieldState.ball[0] = x;
		FieldState.ball[1] = y;
		FieldState.ball[2] = 0;
		GameState.lastToucher = FieldState.players[team][5];
		frames(1);
		assertEquals(3, GameState.phase);
	}

	private static void assertRestart(int message, int phase, int sub, int team, int x, int y)
	{
		assertEquals(message, GameState.messageType);
		until(phase, sub);
		assertEquals(team, GameState.activeTeam);
		assertEquals(team, GameState.actionPlayer[12]);
		assertTrue(FieldState.ballHolder == GameState.actionPlayer);
		assertEquals(x, FieldState.ball[0], 400);
		assertEquals(y, FieldState.ball[1], 400);
	}

	@Test
	public void ballOutGivesTheRestartOfItsLineToTheSideThatDidNotTouchItLast()
	{
		// Over a touchline: a throw-in where it crossed.
		ballOut(-300, 10000, 1);
		assertRestart(5, 5, 45, 0, 150, 10000);
		ballOut(24900, 20000, 0);
		assertRestart(5, 5, 45, 1, 24622 - 150, 20000);
		// Over side 1's goal line: a corner on that side after its touch, a goal kick from its keeper after ours.
		ballOut(5000, 32315, 1);
		assertRestart(6, 6, 16, 0, 300, 32015 - 300);
		ballOut(20000, 32315, 0);
		assertRestart(17, 17, 40, 1, 13674, 32015 - 1100);
		assertTrue(GameState.actionPlayer == FieldState.players[1][0]);
		// The CPU's goal kick puts the ball back in play.
		until(2, -1);
		assertTrue(FieldState.ballHolder == null);
	}

	/** Side 0's player 9 has the ball at (x, y) facing up the pitch; the others stand well away. */
	private static int[] holderAt(int x, int y)
	{
		for (int side = 0; side < 2; side++)
		{
			for (int row = 0; row < 11; row++)
			{
				FieldState.placeAt(FieldState.players[side][row], 1000 + row * 2200, side == 0 ? 2000 : 8000, 0);
			}
		}
		int[] holder = FieldState.players[0][9];
		FieldState.placeAt(holder, x, y, 0);
		holder[22] = 64;
		GameState.setState(2, -1, -1, -1);
		FieldState.gainBall(holder);
		return holder;
	}

	/** Frames with tackler coming in dy from the holder in state 91 or 59, until play stops or the ball is his. */
	private static void tackle(int[] holder, int[] tackler, int dy, int state)
	{
		for (int i = 0; i < 200 && GameState.phase == 2 && FieldState.ballHolder != tackler; i++)
		{
			FieldState.placeAt(tackler, holder[0], holder[1] + dy, 0);
			tackler[28] = state;
			tackler[24] = 0;
			tackler[27] = 0;
			frames(1);
		}
	}

	@Test
	public void aTackleFromBehindIsAFoulAndASlidingOneIsBookedTwiceSendingOff()
	{
		int[] holder = holderAt(12311, 16000);
		int[] tackler = FieldState.players[1][6];
		// From the front it is fair.
		tackle(holder, tackler, 250, 91);
		assertEquals(2, GameState.phase);
		assertTrue(FieldState.ballHolder == tackler);
		assertEquals(0, tackler[61]);
		// A slide from behind: the foul, counted for side 1, the booking, then side 0's free kick where it happened.
		int fouls = FieldState.counters[1][10];
		holder = holderAt(12311, 16000);
		tackle(holder, tackler, -250, 59);
		assertEquals(12, GameState.phase);
		assertEquals(fouls + 1, FieldState.counters[1][10]);
		assertTrue(GameState.featuredPlayer == tackler);
		until(1, 5);
		assertEquals(1, tackler[52]);
		assertEquals(1, tackler[61]);
		until(3, -1);
		assertRestart(9, 9, 25, 0, 12311, 16000);
		// The second yellow card sends him off.
		holder = holderAt(12311, 16000);
		tackle(holder, tackler, -250, 59);
		until(1, 5);
		assertEquals(2, tackler[61]);
		until(3, -1);
		assertEquals(2, tackler[52]);
		// A foul in side 1's box is a penalty to side 0.
		holder = holderAt(12311, 30000);
		tackle(holder, FieldState.players[1][7], -250, 59);
		assertEquals(12, GameState.phase);
		until(8, 12);
		assertEquals(0, GameState.activeTeam);
		assertEquals(12311, FieldState.ball[0], 200);
		assertEquals(32015 - 3355, FieldState.ball[1], 200);
	}

	/** Side 0's holder at y 20000 passes to its only team-mate on the pitch, at (5000, mateY). */
	private static void passTo(int mateY)
	{
		int[] holder = holderAt(12311, 20000);
		for (int row = 1; row < 11; row++)
		{
			FieldState.players[0][row][52] = row == 9 || row == 10 ? 0 : 2;
			FieldState.placeAt(FieldState.players[1][row], 20000, 24000 + row * 100, 0);
		}
		FieldState.placeAt(FieldState.players[1][0], 12311, 31500, 0);
		int[] mate = FieldState.players[0][10];
		FieldState.placeAt(mate, 5000, mateY, 0);
		frames(1);
		// Side 1's last but one from its goal line stands at y 25000.
		assertEquals(25000, GameState.offsideLines[1], 100);
		assertEquals(mateY > 25000, !GameState.isOnside(0, mate));
		GameState.bots[0].flagPass = true;
		for (int i = 0; i < 100 && GameState.phase == 2 && FieldState.ballHolder != mate; i++)
		{
			frames(1);
		}
		assertTrue(FieldState.ballHolder == mate || GameState.phase == 3);
	}

	@Test
	public void aPassToAPlayerBeyondTheLastButOneDefenderIsOffsideWhenHeTakesIt()
	{
		passTo(23000);
		assertEquals(2, GameState.phase);
		passTo(28000);
		assertEquals(3, GameState.phase);
		assertEquals(6, GameState.messageVariant);
		assertRestart(9, 9, 25, 1, 5000, 28000);
		// An indirect free kick: no shot at goal.
		assertEquals(1, GameState.aimMode);
	}

	private static void kicks(boolean[] scored)
	{
		for (int i = 0; i < scored.length; i++)
		{
			assertEquals(8, GameState.phase);
			GameState.shootoutResult(scored[i]);
		}
	}

	@Test
	public void shootOutEndsWhenOneSideCannotCatchUpThenBySuddenDeath()
	{
		// 3-0 after three kicks each: two left cannot make it up.
		GameState.startShootout();
		kicks(new boolean[] {true, false, true, false, true});
		assertEquals(8, GameState.phase);
		kicks(new boolean[] {false});
		assertEquals(15, GameState.phase);
		until(15, -1);
		frames(60);
		assertEquals(0, GameState.winner);
		// 5-5 after five each, then pairs until one differs.
		GameState.startShootout();
		kicks(new boolean[] {true, true, true, true, true, true, true, true, true, true, false, false, true});
		assertEquals(8, GameState.phase);
		assertFalse(GameState.shootoutScored[0][0]);
		kicks(new boolean[] {false});
		assertEquals(15, GameState.phase);
		assertEquals(14, GameState.shootoutRound);
		frames(60);
		assertEquals(0, GameState.winner);
		assertEquals(6, FieldState.counters[0][15]);
	}

	/** Frames to the end of a shoot-out; the user takes his kicks: fire, then 0 held and let go. */
	private static void shootOut()
	{
		for (int i = 0; i < 20000 && !GameState.bots[0].haltRequested; i++)
		{
			boolean user = GameState.phase == 8 && GameState.activeTeam == 0;
			TileFlags.frameKeys = !user ? 0 : GameState.subPhase == 13 ? (i % 8 == 0 ? 16 : 0)
				: GameState.subPhase == 14 && i % 16 < 12 ? 128 : 0;
			GameState.update(false);
		}
	}

	@Test
	public void aShootOutMatchIsPlayedToAWinner()
	{
		GameState.matchType = 3;
		GameState.startShootout();
		shootOut();
		assertTrue(GameState.bots[0].haltRequested);
		assertTrue(GameState.shootoutRound >= 6);
		short[] home = FieldState.counters[0];
		short[] away = FieldState.counters[1];
		assertTrue(home[15] != away[15]);
		assertEquals(home[15] > away[15] ? 0 : 1, GameState.winner);
	}

	/** The Penalties row (command 27 sets nextState 3): a shoot-out match from kick-off to its winner. */
	@Test
	public void thePenaltiesEntryPlaysAShootOutToAWinner()
	{
		GameState.nextState = 3;
		new MatchEngineTest().friendly();
		GameState.nextState = 1;
		assertEquals(3, GameState.matchType);
		shootOut();
		assertTrue(GameState.bots[0].haltRequested);
		assertEquals(4, GameState.period);
		short[] home = FieldState.counters[0];
		short[] away = FieldState.counters[1];
		// the kicks are the match's goals: the score bar and the result show them
		assertEquals(home[15], home[6]);
		assertEquals(away[15], away[6]);
		int kicks = GameState.shootoutRound;
		assertTrue(kicks >= 6);
		// five kicks each unless one side cannot be caught, then sudden death by pairs
		assertTrue(kicks <= 10 || (kicks & 1) == 0 && home[15] - away[15] == (home[15] > away[15] ? 1 : -1));
		assertEquals(home[15] > away[15] ? 0 : 1, GameState.winner);
	}
}
