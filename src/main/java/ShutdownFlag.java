/**
 * Holds a static flag that requestShutdown sets; run does nothing.
 */
final class ShutdownFlag implements Runnable
{
	private static boolean terminated;

	public static void requestShutdown()
	{
		terminated = true;
	}

	public final void run()
	{
	}
}
