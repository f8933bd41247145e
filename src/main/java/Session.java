/**
 * The two-player link (game type 4). The link itself is not built yet: no peer is ever found,
 * so sync exchanges nothing and getResult reports no result.
 */
final class Session
{
	static void init()
	{
	}

	static void sync()
	{
	}

	static int getResult(int winner)
	{
		return 0;
	}

	static int currentPlayer()
	{
		return 0;
	}
}
