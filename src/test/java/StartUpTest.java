import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start-up path through the real loader and menu scripts: start-up menu (state 2: language,
 * then the sound choice), logos, loading, the first-run screen and the main menu (state 1).
 */
public class StartUpTest
{
	private static boolean mainMenu;

	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	/** Picks language 1 on the language screen, sound on, and continues past the first-run screen. */
	private static synchronized void reachMainMenu() throws Exception
	{
		if (mainMenu)
		{
			return;
		}
		waitForScreen(1, 2, 1);
		press(-4);
		press(-5);
		waitForScreen(1, 2, 2);
		press(-5);
		waitForScreen(4, 1, 13);
		press(-5);
		waitForScreen(4, 1, 15);
		press(-5);
		mainMenu = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3;
			}
		}, 5000);
	}

	private static void waitForScreen(final int mode, final int state, final int screen) throws Exception
	{
		boolean shown = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				// redrawFlag 0: the screen has been painted, so its input record is live
				return MainCanvas.mode == mode && ActionQueue.menuState == state && ActionQueue.cmdState == screen
					&& ActionQueue.redrawFlag <= 0;
			}
		}, 30000);
		assertTrue("mode " + mode + ", menu " + state + ", screen " + screen + " (now mode " + MainCanvas.mode
			+ ", menu " + ActionQueue.menuState + ", screen " + ActionQueue.cmdState + ")", shown);
	}

	private static void press(int keyCode) throws Exception
	{
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(300);
	}

	@Test
	public void startUpMenuAndLogosLeadToTheMainMenu() throws Exception
	{
		reachMainMenu();
		assertTrue(mainMenu);
		assertEquals(4, MainCanvas.mode);
		assertEquals(1, ActionQueue.menuState);
	}

	@Test
	public void textsComeInTheChosenLanguage() throws Exception
	{
		reachMainMenu();
		assertEquals(1, ActionQueue.currentLanguage);
		assertEquals(1, ActionQueue.gameVars[2]);
		// 1000: the main menu title, "Football" in language 0
		assertEquals("Soccer", TextRenderer.loadString(1000, null).toString());
	}

	/** Key code 0 gives bit 512, which a menu screen other than the main menu takes as back (bit 32). */
	@Test
	public void keyZeroGoesBackFromThePlayMenu() throws Exception
	{
		reachMainMenu();
		int main = ActionQueue.cmdState;
		press(-5);
		waitForScreen(4, 1, 10);
		press(0);
		waitForScreen(4, 1, main);
	}
}
