import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A second start on a saved record menu1, as the canvas runs it: the menu init, then the front-end
 * load steps 0-6 (state 1), whose step 5 reads the record again, and the options screen 9.
 */
public class SavedOptionsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		MainCanvas.instance.stop();
		Thread.sleep(500);
	}

	/** Record menu1: language byte, a spare byte, then gameVars as big-endian ints. */
	private static void restartWith(int language, int[] vars, int[] values)
	{
		byte[] record = new byte[1026];
		record[0] = (byte)language;
		for (int i = 0; i < vars.length; ++i)
		{
			int at = 2 + 4 * vars[i];
			record[at] = (byte)(values[i] >> 24);
			record[at + 1] = (byte)(values[i] >> 16);
			record[at + 2] = (byte)(values[i] >> 8);
			record[at + 3] = (byte)values[i];
		}
		Resources.writeRecord("menu1", record, record.length);
		MainCanvas.languageReset = 0;
		ActionQueue.init(MainCanvas.instance);
		ActionQueue.unload();
		for (int step = 0; step <= 6; ++step)
		{
			ActionQueue.loadStep(1, step, -1);
		}
		ActionQueue.advanceState(9);
	}

	@Test
	public void savedOptionsAreRestored()
	{
		// language 1, vibration off, 5 minutes, rain, hard; 205: not the first run
		restartWith(1, new int[] {1, 2, 3, 195, 4, 205}, new int[] {1, 1, 2, 1, 2, 1});
		assertEquals(9, ActionQueue.cmdState);
		assertEquals(1, ActionQueue.currentLanguage);
		int[] shown = {1, 1, 2, 1, 2};
		for (int i = 0; i < shown.length; ++i)
		{
			assertEquals("options value " + (i + 1), shown[i], ActionQueue.activeParams[i + 1]);
		}
		// the sound value follows the sound as it is (0 = on)
		assertEquals(MainCanvas.isSoundOn() ? 0 : 1, ActionQueue.activeParams[0]);
		assertEquals("Soccer", TextRenderer.loadString(1000, null).toString());
	}

	@Test
	public void invalidSavedValuesFallBack()
	{
		// language 9 does not exist: /hdr's fallback language 0; sound 5 gives way to the sound state
		restartWith(9, new int[] {0, 2, 205}, new int[] {5, 9, 1});
		assertEquals(1, MainCanvas.languageReset);
		assertEquals(0, ActionQueue.currentLanguage);
		assertEquals(0, ActionQueue.gameVars[2]);
		assertEquals(MainCanvas.isSoundOn() ? 0 : 1, ActionQueue.gameVars[0]);
		assertEquals("Football", TextRenderer.loadString(1000, null).toString());
	}
}
