import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A friendly as a player plays it, by keys only: Play and Friendly on the main menu, the team screens
 * confirmed, the match loaded (mode 5) and played (mode 6) with the keys held and tapped, a pause and
 * resume from the match menu, half time, full time, the result screen (menu state 3, screen 14), its
 * figures (screen 15), and back to the menus. Only the match clock is moved on to minute 43 of each
 * half, so the test is short.
 */
public class FriendlyMatchTest extends Emulator
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	private static void waitForPaint() throws Exception
	{
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode != 4 || ActionQueue.redrawFlag <= 0;
			}
		}, 20000);
		Thread.sleep(300);
	}

	@Test
	public void friendlyFromTheMainMenuIsPlayedToTheResultAndBack() throws Exception
	{
		reachMainMenu();
		// the favourite team's record, which the friendly (the favourite at home) adds one match to
		short[] record = ((short[][]) get("teamRecords"))[ActionQueue.gameVars[242]];
		int played = record[6 * ActionQueue.gameVars[241]];
		// Play, then Friendly (the first row of the game modes)
		openPlay(0);
		// The team, line-up and kit screens: fire confirms each until the match loads.
		for (int i = 0; i < 12 && MainCanvas.mode == 4; i++)
		{
			waitForPaint();
			if (MainCanvas.mode == 4)
			{
				press(FIRE);
			}
		}
		assertEquals(2, ActionQueue.gameMode);
		boolean playing = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 6;
			}
		}, 60000);
		assertTrue("the match loads", playing);
		assertTrue(GameState.bots[GameState.userSide()] instanceof PlayerSelector);

		boolean paused = false;
		boolean halfTime = false;
		boolean[] clockMoved = new boolean[2];
		long end = System.currentTimeMillis() + 8 * 60000L;
		for (int tick = 0; !at(7, 3, 14) && System.currentTimeMillis() < end; tick++)
		{
			if (MainCanvas.mode == 6)
			{
				if (GameState.phase == 2 && GameState.period < 2 && !clockMoved[GameState.period]
						&& GameState.clockMinutes < 40)
				{
					clockMoved[GameState.period] = true;
					GameState.clockMinutes = 43;
				}
				if (!paused && GameState.phase == 2 && tick > 30)
				{
					// Pause with the left soft key: the match menu, Resume
					paused = true;
					press(LEFT_SOFT);
					waitFor(7, 3, 0);
					press(FIRE);
					assertEquals(6, MainCanvas.mode);
					continue;
				}
				// Run right for two seconds, then pass or shoot with a tap of fire.
				if (tick % 25 == 0)
				{
					MainCanvas.instance.keyPressed(RIGHT);
				}
				if (tick % 25 == 20)
				{
					MainCanvas.instance.keyReleased(RIGHT);
					press(FIRE);
				}
				Thread.sleep(100);
			}
			else if (at(7, 3, 6))
			{
				MainCanvas.instance.keyReleased(RIGHT);
				Thread.sleep(500);
				if (GameState.period == 0)
				{
					halfTime = true;
				}
				// Half time: Continue plays the second half. Full time: Continue shows the result.
				press(FIRE);
			}
			else
			{
				Thread.sleep(100);
			}
		}
		waitFor(7, 3, 14);
		assertTrue("paused and resumed", paused);
		assertTrue("half time shown", halfTime);
		assertEquals(15, GameState.phase);
		assertEquals(1, GameState.outcome);
		short home = FieldState.counters[0][6];
		short away = FieldState.counters[1][6];
		assertEquals(home, ActionQueue.activeParams[0]);
		assertEquals(away, ActionQueue.activeParams[1]);
		assertEquals(home > away ? 0 : home < away ? 1 : -1, GameState.winner);

		// The result's second row: the match figures (screen 15), then back to the result.
		press(DOWN);
		press(FIRE);
		waitFor(7, 3, 15);
		int[] shown = ActionQueue.activeParams;
		assertEquals("Friendly match", ActionQueue.textCache[0][0].toString());
		assertTrue(FieldState.counters[0][7] + FieldState.counters[1][7] > 0);
		assertEquals(100, shown[100] + shown[101]);
		assertEquals(shown[101] + "%", ActionQueue.textCache[0][11].toString());
		// goals, shots, on target and fouls, side 0 then side 1
		int[] counted = {6, 8, 9, 10};
		for (int k = 0; k < 8; k++)
		{
			assertEquals(FieldState.counters[k & 1][counted[k >> 1]], shown[102 + k]);
		}
		press(FIRE);
		waitFor(7, 3, 14);

		press(FIRE);
		boolean menus = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 4 && ActionQueue.menuState == 1 && ActionQueue.redrawFlag <= 0;
			}
		}, 30000);
		assertTrue("back to the menus", menus);
		assertEquals(played + 1, record[6 * ActionQueue.gameVars[241]]);
	}
}
