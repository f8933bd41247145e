/**
 * Starts the MIDlet once per test JVM inside MicroEmulator with no display, as the phone would,
 * and waits until the canvas has finished its constructor. The tests that drive it by keys extend
 * it for its key and screen helpers.
 */
class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	static void start() throws Exception
	{
		start(null);
	}

	/** jad: a JAD file whose attributes the MIDlet reads (getAppProperty), or null. */
	static synchronized void start(String jad) throws Exception
	{
		if (!started)
		{
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(jad == null ? new String[] {"--appclassloader", "system", "ProjectMain"}
				: new String[] {"--appclassloader", "system", "--propertiesjad", jad, "ProjectMain"});
		}
		boolean shown = waitFor(new Condition()
		{
			public boolean holds()
			{
				return ProjectMain.instance != null
					&& javax.microedition.lcdui.Display.getDisplay(ProjectMain.instance).getCurrent() instanceof MainCanvas;
			}
		}, 20000);
		if (!shown)
		{
			throw new AssertionError("the MIDlet did not show its canvas");
		}
	}

	interface Condition
	{
		boolean holds();
	}

	static boolean waitFor(Condition condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds())
		{
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	/** A field of ActionQueue, private ones included. */
	static Object get(String name) throws Exception
	{
		java.lang.reflect.Field field = ActionQueue.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static boolean at(int mode, int state, int screen)
	{
		return MainCanvas.mode == mode && ActionQueue.menuState == state && ActionQueue.cmdState == screen;
	}

	/** Waits for a screen, painted unless it is drawn over the match (mode 7). */
	static void waitFor(final int mode, final int state, final int screen) throws Exception
	{
		boolean shown = waitFor(new Condition()
		{
			public boolean holds()
			{
				return at(mode, state, screen) && (mode == 7 || ActionQueue.redrawFlag <= 0);
			}
		}, 120000);
		if (!shown)
		{
			throw new AssertionError("mode " + mode + ", menu " + state + ", screen " + screen + " (now mode "
				+ MainCanvas.mode + ", menu " + ActionQueue.menuState + ", screen " + ActionQueue.cmdState + ")");
		}
		Thread.sleep(300);
	}

	static void press(int keyCode) throws Exception
	{
		hold(keyCode, 150);
	}

	static void press(int keyCode, int times) throws Exception
	{
		for (int i = 0; i < times; i++)
		{
			press(keyCode);
		}
	}

	static void hold(int keyCode, long millis) throws Exception
	{
		MainCanvas.instance.keyPressed(keyCode);
		Thread.sleep(millis);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(300);
	}

	/** The start-up menu's language and sound (unless the menus are up), then the first-run screens if they show, up
	 * to the main menu. */
	static void reachMainMenu() throws Exception
	{
		if (MainCanvas.mode < 4)
		{
			waitFor(1, 2, 1);
			press(FIRE);
			waitFor(1, 2, 2);
			press(FIRE);
		}
		for (int i = 0; i < 8 && !(at(4, 1, 1) || at(4, 1, 2) || at(4, 1, 3)); i++)
		{
			Thread.sleep(1500);
			if (MainCanvas.mode == 4 && ActionQueue.redrawFlag <= 0 && !(at(4, 1, 1) || at(4, 1, 2) || at(4, 1, 3)))
			{
				press(FIRE);
			}
		}
		waitFor(4, 1, ActionQueue.cmdState);
	}

	static int cursor() throws Exception
	{
		return ((Integer) get("cursor")).intValue();
	}

	/** Moves the cursor down to row to. */
	static void down(int to) throws Exception
	{
		for (int i = 0; i < 30 && cursor() != to; i++)
		{
			press(DOWN);
		}
		if (cursor() != to)
		{
			throw new AssertionError("row " + to + " (now " + cursor() + ")");
		}
	}

	/** From the main menu: Play, then its row (0 Friendly, 1 Training, 2 Penalties, 3 Season, 4 My Cup, 5 Be a Pro,
	 * 6 Two players). */
	static void openPlay(int row) throws Exception
	{
		press(FIRE);
		waitFor(4, 1, 10);
		down(row);
		press(FIRE);
	}

	/** On the continue screen (11) of a run saved earlier: Start again, and yes (12). */
	static void startAgain() throws Exception
	{
		press(DOWN);
		press(FIRE);
		waitFor(4, 1, 12);
		press(FIRE);
	}

	/** In a match: the user's set piece taken by keys, a tap of fire, fire held and let go, then 0 held and let go. */
	static void userSetPiece() throws Exception
	{
		if (MainCanvas.mode == 6 && GameState.phase != 2 && GameState.actionPlayer != null
			&& GameState.actionPlayer[12] == GameState.userSide())
		{
			press(FIRE);
			hold(FIRE, 1200);
			hold(48, 800);
		}
	}
}
