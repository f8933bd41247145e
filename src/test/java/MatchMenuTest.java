import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match menu as a player uses it: a friendly paused with the left soft key, Substitutions (the line-up in
 * the match), a starter and a bench player picked, the substitution confirmed, back to the match where it
 * stopped; then a goal, its commentary and its replay.
 */
public class MatchMenuTest extends Emulator
{
	private static final int BACK = RIGHT_SOFT;

	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	private static boolean until(Emulator.Condition c, String what) throws Exception
	{
		assertTrue(what, Emulator.waitFor(c, 60000));
		Thread.sleep(300);
		return true;
	}

	private static void screen(final int mode, final int state, final int screen) throws Exception
	{
		until(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == mode && ActionQueue.menuState == state && ActionQueue.cmdState == screen
					&& (mode != 4 || ActionQueue.redrawFlag <= 0);
			}
		}, "mode " + mode + ", menu " + state + ", screen " + screen);
	}

	private static void play() throws Exception
	{
		until(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 6 && GameState.phase == 2;
			}
		}, "open play");
	}

	@Test
	public void aSubstitutionFromTheMatchMenuThenAGoalWithItsCommentaryAndReplay() throws Exception
	{
		// language, sound, first-run screens, then Play, Friendly and the team screens up to the match
		for (int i = 0; i < 40 && MainCanvas.mode != 5 && MainCanvas.mode != 6; i++)
		{
			if (MainCanvas.mode == 1 || MainCanvas.mode == 4)
			{
				press(FIRE);
			}
			Thread.sleep(500);
		}
		assertEquals(2, ActionQueue.gameMode);
		play();
		press(LEFT_SOFT);
		screen(7, 3, 0);
		int phase = GameState.phase;
		int minutes = GameState.clockMinutes;
		// Set pieces: the next outfield player takes them once the screen is left
		down(2);
		press(FIRE);
		screen(7, 3, 12);
		int taker = ActionQueue.activeParams[2];
		down(2);
		press(RIGHT);
		press(BACK);
		screen(7, 3, 0);
		assertEquals((taker + 1) % 10 + 1, FieldState.lineupSettings[1]);
		// Options, and back
		down(4);
		press(FIRE);
		screen(7, 3, 3);
		press(BACK);
		screen(7, 3, 0);
		down(1);
		press(FIRE);
		// the line-up in the match: row 1 (cursor 3) off, the first substitute (bench page, cursor 2) on
		screen(4, 1, 0);
		down(3);
		press(FIRE);
		assertEquals(1, ActionQueue.activeParams[9]);
		down(12);
		press(DOWN);
		assertEquals(1, ActionQueue.activeParams[144]);
		press(FIRE);
		screen(4, 1, 14);
		press(FIRE);
		screen(4, 1, 0);
		int team = GameState.userSide();
		assertEquals(1, ActionQueue.swapCount[team]);
		assertEquals(11, ActionQueue.boardOrder[0][1]);
		// the player who went off cannot come back (reason 3)
		down(3);
		press(FIRE);
		screen(4, 1, 28);
		assertEquals(294, ActionQueue.gameVars[206]);
		assertEquals(3, ActionQueue.gameVars[207]);
		press(FIRE);
		screen(4, 1, 0);
		press(BACK);
		play();
		assertEquals(phase, GameState.phase);
		assertTrue(GameState.clockMinutes >= minutes);
		assertEquals(1, ActionQueue.swapCount[team]);

		// a goal: the ball over the line between the posts
		int goals = FieldState.counters[0][6] + FieldState.counters[1][6];
		FieldState.loseBall();
		FieldState.resetMotion(FieldState.ball);
		FieldState.ball[0] = FieldState.CENTRE_X;
		FieldState.ball[1] = FieldState.goalY(0) == 0 ? -100 : FieldState.LENGTH + 100;
		FieldState.ball[2] = 0;
		until(new Emulator.Condition()
		{
			public boolean holds()
			{
				return GameState.phase == 16;
			}
		}, "the goal's replay");
		assertEquals(goals + 1, FieldState.counters[0][6] + FieldState.counters[1][6]);
		assertTrue(MatchView.replayActive);
		Field box = MatchView.class.getDeclaredField("boxText");
		box.setAccessible(true);
		String said = box.get(null).toString();
		assertTrue(said, said.indexOf(ActionQueue.getPlayerName(FieldState.scorer).toString()) >= 0);
		// the scorer joins the log of the side the goal counts for (team 0 here), shown on the result screen
		Field logs = ActionQueue.class.getDeclaredField("scorerLog");
		logs.setAccessible(true);
		String log = ((TextBuffer[]) logs.get(null))[0].toString();
		assertTrue(log, log.indexOf(ActionQueue.getPlayerName(FieldState.scorer).toString()) >= 0);
		play();
		assertTrue(!MatchView.replayActive);
	}
}
