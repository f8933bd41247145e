import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The options (screen 9), help (4, 7, 8) and more-games (mode 8) screens of the front end, driven
 * by keys from the main menu as a user would. Every test starts and ends on the main menu.
 */
public class OptionsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		waitFor(1, 2, 1);
		press(-5);
		waitFor(1, 2, 2);
		press(-5);
		// fire through the first-run screens (13 and what follows it) to the main menu
		for (int i = 0; i < 4; ++i)
		{
			assertTrue(Emulator.waitFor(new Emulator.Condition()
			{
				public boolean holds()
				{
					return MainCanvas.mode == 4 && ActionQueue.menuState == 1 && ActionQueue.redrawFlag <= 0;
				}
			}, 30000));
			if (ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3)
			{
				break;
			}
			press(-5);
		}
		waitForMenu();
	}

	private static void waitFor(final int mode, final int state, final int screen) throws Exception
	{
		assertTrue("mode " + mode + ", menu " + state + ", screen " + screen + " (now screen " + ActionQueue.cmdState + ")",
			Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == mode && ActionQueue.menuState == state && ActionQueue.cmdState == screen
					&& ActionQueue.redrawFlag <= 0;
			}
		}, 30000));
	}

	private static void waitForMenu() throws Exception
	{
		assertTrue(Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 4 && ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3
					&& ActionQueue.redrawFlag <= 0;
			}
		}, 5000));
	}

	private static void press(int keyCode) throws Exception
	{
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(250);
	}

	private static void press(int keyCode, int times) throws Exception
	{
		for (int i = 0; i < times; ++i)
		{
			press(keyCode);
		}
	}

	private static int readInt(byte[] record, int var)
	{
		int at = 2 + 4 * var;
		return (record[at] & 255) << 24 | (record[at + 1] & 255) << 16 | (record[at + 2] & 255) << 8 | record[at + 3] & 255;
	}

	private static int centerX() throws Exception
	{
		java.lang.reflect.Field field = ActionQueue.class.getDeclaredField("firstLine");
		field.setAccessible(true);
		return field.getInt(null);
	}

	/** Right on each value row, left on difficulty; back saves them in gameVars and record menu1. */
	@Test
	public synchronized void optionsAreSavedOnLeaving() throws Exception
	{
		int[] old = {ActionQueue.gameVars[0], ActionQueue.gameVars[1], ActionQueue.gameVars[2],
			ActionQueue.gameVars[3], ActionQueue.gameVars[195], ActionQueue.gameVars[4]};
		press(-2);
		press(-5);
		waitFor(4, 1, 9);
		for (int row = 0; row < 5; ++row)
		{
			press(-4);
			press(-2);
		}
		press(-3);
		press(-7);
		waitForMenu();
		int[] now = {(old[0] + 1) % 2, (old[1] + 1) % 2, (old[2] + 1) % 2, (old[3] + 1) % 3, (old[4] + 1) % 3, (old[5] + 2) % 3};
		int[] vars = {0, 1, 2, 3, 195, 4};
		byte[] record = Resources.readRecord("menu1");
		for (int i = 0; i < vars.length; ++i)
		{
			assertEquals("gameVars[" + vars[i] + "]", now[i], ActionQueue.gameVars[vars[i]]);
			assertEquals("saved gameVars[" + vars[i] + "]", now[i], readInt(record, vars[i]));
		}
		// 0 = on: the sound row's command 33 switched the sound at once; the language is in use
		assertEquals(now[0] == 0, MainCanvas.isSoundOn());
		assertEquals(now[2], ActionQueue.currentLanguage);
		assertEquals(now[2], record[0]);
		assertEquals(now[2] == 0 ? "Football" : "Soccer", TextRenderer.loadString(1000, null).toString());
	}

	/** Down pages the long text of topic 83 (screen 8) and stops at its last page; up goes back. */
	@Test
	public synchronized void helpPagingStopsAtTheLastPage() throws Exception
	{
		press(-2, 2);
		press(-5);
		waitFor(4, 1, 4);
		press(-2, 3);
		press(-5);
		waitFor(4, 1, 8);
		assertEquals(91, ActionQueue.activeParams[0]);
		assertEquals(177, ActionQueue.activeParams[3]);
		assertEquals(0, centerX());
		int last = -1;
		for (int i = 0; i < 6 && centerX() != last; ++i)
		{
			last = centerX();
			press(-2);
		}
		assertTrue(last > 0);
		assertEquals(last, centerX());
		assertEquals(1, ActionQueue.activeParams[253]);
		assertEquals(0, ActionQueue.activeParams[254]);
		press(-1, 6);
		assertEquals(0, centerX());
		// topic 82 (screen 7): 15 pages from text 261, right and left turn them with wrap
		press(-7);
		waitFor(4, 1, 4);
		press(-2, 2);
		press(-5);
		waitFor(4, 1, 7);
		assertEquals(93, ActionQueue.activeParams[0]);
		assertEquals(261, ActionQueue.activeParams[1]);
		press(-4);
		assertEquals(1, ActionQueue.activeParams[2]);
		press(-3, 2);
		assertEquals(14, ActionQueue.activeParams[2]);
		press(-7);
		waitFor(4, 1, 4);
		press(-7);
		waitForMenu();
	}

	/** /moregames has entries, so the menu has the entry (screen 2 or 3); it opens, moves and closes. */
	@Test
	public synchronized void moreGamesOpensMovesAndCloses() throws Exception
	{
		assertTrue(ActionQueue.menuCanvas.isAvailable());
		assertEquals(183, ActionQueue.gameVars[208]);
		assertTrue(ActionQueue.cmdState == 2 || ActionQueue.cmdState == 3);
		press(-2, 4);
		press(-5);
		assertEquals(8, MainCanvas.mode);
		assertTrue(ActionQueue.menuCanvas.isActive());
		press(-4);
		assertEquals(1, ActionQueue.menuCanvas.current);
		press(-5);
		waitForMenu();
		press(-1, 4);
	}

	/** A sound played with flag 4 is played again when the hidden game is shown again. */
	@Test
	public synchronized void loopSoundRestartsOnResume() throws Exception
	{
		java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("soundKeys");
		field.setAccessible(true);
		final java.util.Vector keys = (java.util.Vector) field.get(SoundPlayer.getInstance());
		Emulator.Condition played = new Emulator.Condition()
		{
			public boolean holds()
			{
				return keys.contains(new Integer(0));
			}
		};
		boolean on = MainCanvas.isSoundOn();
		MainCanvas.setSoundEnabled(true);
		MainCanvas.playWithFlags(0, 4);
		assertTrue(Emulator.waitFor(played, 2000));
		MainCanvas.instance.hideNotify();
		assertTrue(!played.holds());
		MainCanvas.instance.showNotify();
		assertTrue(Emulator.waitFor(played, 2000));
		MainCanvas.setSoundEnabled(on);
		waitForMenu();
	}
}
