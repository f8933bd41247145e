import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Training as a player reaches it: Play, Training, the team screens, the drill list (menu state 3, screen 13).
 * The running drill's step machine (ActionQueue): the prompt of a step, the wait, success by keys (a held
 * direction, then a sprint with the ball), a retry when the ball goes out, the end of the drill back at the
 * list; then the passing drill passed by a tap of fire and a pass with the meter, and the defending, shooting
 * (meter, chip, curl), long pass and free kick drills each run to their end by the keys their steps ask for.
 */
public class TrainingDrillTest extends Emulator
{
	private static final int STAR = 42;
	private static final int ZERO = 48;

	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	private static void await(String what, Emulator.Condition condition, long millis) throws Exception
	{
		assertTrue(what, Emulator.waitFor(condition, millis));
		Thread.sleep(300);
	}

	private static Emulator.Condition screen(final int mode, final int state, final int screen)
	{
		return new Emulator.Condition()
		{
			public boolean holds()
			{
				return at(mode, state, screen) && (mode == 7 || ActionQueue.redrawFlag <= 0);
			}
		};
	}

	/** The step is prompted: state 1 (waiting) at this sub-step, with the message box out. */
	private static void prompted(final int subStage) throws Exception
	{
		await("step " + subStage + " prompted (state " + ActionQueue.state + ", step " + ActionQueue.subStage + ")",
			new Emulator.Condition()
			{
				public boolean holds()
				{
					return MainCanvas.mode == 6 && ActionQueue.state == 1 && ActionQueue.subStage == subStage
						&& MatchView.boxState != 5;
				}
			}, 20000);
	}

	private static void succeeded() throws Exception
	{
		await("the step succeeded", new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.state == 2;
			}
		}, 5000);
	}

	@Test
	public void drillsRunFromTheListPromptWaitSucceedRetryAndEndAtTheList() throws Exception
	{
		reachMainMenu();
		openPlay(1);
		for (int i = 0; i < 12 && MainCanvas.mode == 4; i++)
		{
			Emulator.waitFor(new Emulator.Condition()
			{
				public boolean holds()
				{
					return MainCanvas.mode != 4 || ActionQueue.redrawFlag <= 0;
				}
			}, 20000);
			Thread.sleep(300);
			if (MainCanvas.mode == 4)
			{
				press(FIRE);
			}
		}
		await("the drill list", screen(7, 3, 13), 60000);
		assertEquals(2, GameState.matchType);
		assertEquals(-1, ActionQueue.choiceIndex);

		// Drill 0: the prompt, then a held direction moves it on to step 1.
		press(FIRE);
		assertEquals(0, ActionQueue.choiceIndex);
		prompted(0);
		MainCanvas.instance.keyPressed(RIGHT);
		succeeded();
		MainCanvas.instance.keyReleased(RIGHT);
		prompted(1);

		// The ball out of play fails the step: it fades out and the same step is laid out and prompted again.
		FieldState.loseBall();
		FieldState.resetMotion(FieldState.ball);
		FieldState.ball[0] = -2000;
		await("the retry", new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.state == 5;
			}
		}, 5000);
		prompted(1);
		assertEquals(0, ActionQueue.choiceIndex);

		// Running with the ball and * held (sprint) ends the drill: back to the list.
		MainCanvas.instance.keyPressed(RIGHT);
		MainCanvas.instance.keyPressed(STAR);
		succeeded();
		MainCanvas.instance.keyReleased(STAR);
		MainCanvas.instance.keyReleased(RIGHT);
		await("back at the drill list", screen(7, 3, 13), 10000);
		assertEquals(-1, ActionQueue.choiceIndex);

		// Drill 3 (passing): a tap of fire with the ball at the feet (PlayerSelector's slot 8 tap and release with
		// flagPass, touchType 2) is its first step's success event; the step then moves on.
		drill(3);
		prompted(0);
		assertEquals(2, GameState.touchType);
		MainCanvas.instance.keyPressed(FIRE);
		Thread.sleep(50);
		MainCanvas.instance.keyReleased(FIRE);
		succeeded();
		prompted(1);
		// A pass with the meter (fire held and let go) ends it.
		meter(FIRE, 0);
		succeeded();

		// Defending: fire held runs at the attacker, let go while the tackle meter runs to tackle; the ball won
		// moves it on.
		drill(1);
		for (int step = 0; step < 2; step++)
		{
			prompted(step);
			for (int i = 0; i < 15 && ActionQueue.state != 2; i++)
			{
				meter(FIRE, 0);
				Thread.sleep(1000);
			}
			succeeded();
		}

		// Shooting: 0 let go in the meter's zone, a tap of 0 (chip), a double tap (curl), all with the ball at
		// the feet.
		drill(2);
		prompted(0);
		meter(ZERO, 1);
		succeeded();
		prompted(1);
		taps(ZERO, 1);
		succeeded();
		prompted(2);
		taps(ZERO, 2);
		succeeded();

		// Long pass: fire let go in the zone, then a run into the other half and a shot (in his own half 0 does
		// not shoot).
		drill(4);
		prompted(0);
		meter(FIRE, 1);
		succeeded();
		prompted(1);
		taps(ZERO, 1);
		assertEquals(1, ActionQueue.state);
		assertTrue(FieldState.ballHolder == GameState.bots[0].target);
		MainCanvas.instance.keyPressed(RIGHT);
		await("the other half", new Emulator.Condition()
		{
			public boolean holds()
			{
				return FieldState.ballHolder != null && FieldState.ballHolder[1] > 16500;
			}
		}, 15000);
		MainCanvas.instance.keyReleased(RIGHT);
		taps(ZERO, 1);
		succeeded();

		// Free kicks: fire takes the kick, then fire (a pass), then 0 (a shot) let go in the meter's zone.
		drill(5);
		for (int step = 0; step < 2; step++)
		{
			prompted(step);
			await("the kick's aim", new Emulator.Condition()
			{
				public boolean holds()
				{
					return GameState.phase == 9 && GameState.subPhase != 25;
				}
			}, 10000);
			press(FIRE);
			await("the kick", new Emulator.Condition()
			{
				public boolean holds()
				{
					return GameState.subPhase == 28;
				}
			}, 3000);
			meter(step == 0 ? FIRE : ZERO, 1);
			succeeded();
		}
		await("back at the drill list", screen(7, 3, 13), 10000);
	}

	/** From the drill list: the cursor to drill n's row, fire starts it. */
	private static void drill(int n) throws Exception
	{
		await("the drill list", screen(7, 3, 13), 10000);
		while (cursor() != n)
		{
			press(cursor() < n ? DOWN : UP);
		}
		press(FIRE);
		assertEquals(n, ActionQueue.choiceIndex);
	}

	/** key held until the user's meter runs (in its zone of this type, unless 0), then let go. */
	private static void meter(int key, final int zone) throws Exception
	{
		MainCanvas.instance.keyPressed(key);
		Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				TimedRangeState meter = GameState.bots[0].state;
				return meter.isActive() && (zone == 0 || meter.getRangeType() == zone);
			}
		}, 4000);
		MainCanvas.instance.keyReleased(key);
	}

	private static void taps(int key, int count) throws Exception
	{
		for (int i = 0; i < count; i++)
		{
			MainCanvas.instance.keyPressed(key);
			Thread.sleep(100);
			MainCanvas.instance.keyReleased(key);
			Thread.sleep(100);
		}
		Thread.sleep(500);
	}
}
