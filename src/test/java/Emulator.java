/**
 * Starts the MIDlet once per test JVM inside MicroEmulator with no display, as the phone would,
 * and waits until the canvas has finished its constructor.
 */
final class Emulator
{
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
}
