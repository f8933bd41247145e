/*
 * Starts the emulated MIDlet once for the class, then checks that the app and canvas statics and
 * the fixed-point trig tables are ready, that MathUtil.atan2 agrees with Math.atan2 on a 256-step
 * circle and points along its vector, and that substring works in both TextBuffer forms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
	}

	@Test
	public void midletStartBuildsCanvasAndTables()
	{
		assertNotNull(ProjectMain.instance);
		assertNotNull(MainCanvas.app);
		// One turn is 256 steps and 65536 stands for 1, so 64 is a quarter turn and 192 three
		// quarters, giving -65536.
		assertEquals(65536, MathUtil.sin(64));
		assertEquals(-65536, MathUtil.sin(192));
		assertEquals(0, MathUtil.sin(0));
		assertEquals(65536, MathUtil.cos(0));
	}

	/** Callers move by x += cos(a), y += sin(a) after a = atan2(dx, dy). */
	@Test
	public void atan2PointsAlongTheVector()
	{
		for (int dx = -40; dx <= 40; dx += 7)
		{
			for (int dy = -40; dy <= 40; dy += 5)
			{
				if (dx == 0 && dy == 0)
				{
					continue;
				}
				int a = MathUtil.atan2(dx, dy);
				double expected = Math.atan2(dy, dx) * 128 / Math.PI;
				// Folds the difference into -128..127 around the circle: a = 255 against expected
				// -1 gives (256 % 256 + 384) % 256 - 128 = 0.
				double error = Math.abs(((a - expected) % 256 + 384) % 256 - 128);
				assertTrue("atan2(" + dx + "," + dy + ") = " + a, error <= 1.5);
				long cross = (long)MathUtil.cos(a) * dy - (long)MathUtil.sin(a) * dx;
				long dot = (long)MathUtil.cos(a) * dx + (long)MathUtil.sin(a) * dy;
				// A positive dot product rules out the opposite direction, which a zero cross
				// product alone would allow.
				assertTrue(dot > 0);
				assertTrue(Math.abs(cross) <= dot / 10 + 65536);
			}
		}
	}

	/** A substring begins at its start, in one-byte and two-byte text. */
	@Test
	public void substringBeginsAtItsStart()
	{
		assertEquals("ball", new TextBuffer("Football").substring(4, 4).toString());
		assertEquals("ball", new TextBuffer(8, 0).appendString("Football").substring(4, 4).toString());
	}
}
