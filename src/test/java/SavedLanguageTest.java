import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The language a start reads from record menu1 (header byte 0 and gameVars[2]), as a second start
 * does: the canvas loop is stopped and the menu init runs again on the saved record.
 */
public class SavedLanguageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		MainCanvas.instance.stop();
		Thread.sleep(500);
	}

	private static void startWithSavedLanguage(int language)
	{
		byte[] record = new byte[1026];
		record[0] = (byte)language;
		record[2 + 4 * 2 + 3] = (byte)language;
		Resources.writeRecord("menu1", record, record.length);
		MainCanvas.languageReset = 0;
		ActionQueue.init(MainCanvas.instance);
	}

	@Test
	public void savedLanguageIsUsed()
	{
		startWithSavedLanguage(1);
		assertEquals(1, ActionQueue.currentLanguage);
		assertEquals(0, MainCanvas.languageReset);
	}

	@Test
	public void unknownSavedLanguageFallsBack()
	{
		startWithSavedLanguage(9);
		// checkLanguage gives -1 - fallback; /hdr names language 0 as the fallback
		assertEquals(-1, TextRenderer.checkLanguage(9));
		assertEquals(0, ActionQueue.currentLanguage);
		assertEquals(1, MainCanvas.languageReset);
	}
}
