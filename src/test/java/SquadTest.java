import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Team data and the squad screens, driven by keys as a new user would: the first start asks for a
 * favourite team (screens 13 and 15, command 78), then play, friendly: teams (17), line-up (0),
 * kits (45).
 */
public class SquadTest
{
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	/** Language and sound, then the favourite team: Northern 1 (league 0), team 1 (South City). */
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start();
		waitForScreen(1, 2, 1);
		pressUntil(FIRE, new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.cmdState == 2;
			}
		});
		waitForScreen(1, 2, 2);
		pressUntil(FIRE, new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode != 1;
			}
		});
		waitForScreen(1, 13);
		fire(15);
		cursorTo(1);
		while (ActionQueue.activeParams[1] != 1)
		{
			press(RIGHT);
		}
		pressUntil(FIRE, new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3;
			}
		});
		waitForMainMenu();
	}

	private static void waitForScreen(int state, int screen) throws Exception
	{
		waitForScreen(4, state, screen);
	}

	private static void waitForScreen(final int mode, final int state, final int screen) throws Exception
	{
		boolean shown = Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == mode && ActionQueue.menuState == state && ActionQueue.cmdState == screen
					&& ActionQueue.redrawFlag <= 0;
			}
		}, 30000);
		assertTrue("menu " + state + ", screen " + screen + " (now mode " + MainCanvas.mode + ", menu "
			+ ActionQueue.menuState + ", screen " + ActionQueue.cmdState + ")", shown);
	}

	private static void waitForMainMenu() throws Exception
	{
		assertTrue(Emulator.waitFor(new Emulator.Condition()
		{
			public boolean holds()
			{
				return MainCanvas.mode == 4 && ActionQueue.cmdState >= 1 && ActionQueue.cmdState <= 3
					&& ActionQueue.redrawFlag <= 0;
			}
		}, 10000));
	}

	private static void press(int keyCode) throws Exception
	{
		MainCanvas.instance.keyPressed(keyCode);
		MainCanvas.instance.keyReleased(keyCode);
		Thread.sleep(300);
	}

	/**
	 * A key pressed while the canvas thread hands the last one to the menu can be dropped
	 * (MainCanvas keeps one keyState for both threads), so moves are repeated until they show.
	 */
	private static void pressUntil(int keyCode, Emulator.Condition shown) throws Exception
	{
		for (int i = 0; i < 5 && !shown.holds(); i++)
		{
			press(keyCode);
			Emulator.waitFor(shown, 1000);
		}
		assertTrue(shown.holds());
	}

	private static void fire(final int screen) throws Exception
	{
		pressUntil(FIRE, new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.cmdState == screen;
			}
		});
		waitForScreen(1, screen);
	}

	private static int cursor()
	{
		try
		{
			return ((Integer)get("cursor")).intValue();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void cursorTo(int to) throws Exception
	{
		while (cursor() != to)
		{
			final int next = cursor() < to ? cursor() + 1 : cursor() - 1;
			pressUntil(next > cursor() ? DOWN : UP, new Emulator.Condition()
			{
				public boolean holds()
				{
					return cursor() == next;
				}
			});
		}
	}

	/** Fire on the line-up row under the cursor until the picked slot (activeParams[9]) is picked. */
	private static void pick(final int picked) throws Exception
	{
		pressUntil(FIRE, new Emulator.Condition()
		{
			public boolean holds()
			{
				return ActionQueue.activeParams[9] == picked;
			}
		});
	}

	private static Object get(String name) throws Exception
	{
		Field field = ActionQueue.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static Object call(String name, Class[] types, Object[] args) throws Exception
	{
		Method method = ActionQueue.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(null, args);
	}

	/** From the main menu: play, friendly (command 2), teams screen 17; the away team set to league, team. */
	private static synchronized void friendly(int awayLeague, int awayTeam) throws Exception
	{
		while (ActionQueue.cmdState == 28 || ActionQueue.cmdState == 0 || ActionQueue.cmdState == 45
			|| ActionQueue.cmdState == 21 || ActionQueue.cmdState == 17 || ActionQueue.cmdState == 10)
		{
			final int from = ActionQueue.cmdState;
			pressUntil(from == 28 ? FIRE : BACK, new Emulator.Condition()
			{
				public boolean holds()
				{
					return ActionQueue.cmdState != from;
				}
			});
		}
		waitForMainMenu();
		fire(10);
		fire(17);
		cursorTo(2);
		while (ActionQueue.activeParams[2] != awayLeague)
		{
			press(RIGHT);
		}
		cursorTo(3);
		while (ActionQueue.activeParams[3] != awayTeam)
		{
			press(RIGHT);
		}
	}

	@Test
	public void teamRecordsAreReadFromTheBlob() throws Exception
	{
		friendly(1, 0);
		// the favourite team is the home side; names of both leagues, kit colours of both teams
		assertEquals(0, ActionQueue.activeParams[0]);
		assertEquals(1, ActionQueue.activeParams[1]);
		assertEquals("North United", ActionQueue.textCache[0][0].toString());
		assertEquals("South City", ActionQueue.textCache[0][1].toString());
		assertEquals("Bridge Athletic", ActionQueue.textCache[1][0].toString());
		int[][] colours = (int[][])get("colorTable");
		assertEquals(0x70B0E8, colours[0][0]);      // sky blue, secondary black
		assertEquals(0x181818, colours[0][2]);
		assertEquals(0x188040, colours[1][0]);      // Bridge Athletic: green
		// the line-up: the home team's 18 players, positions of its formation 1 (4-3-3) and ratings
		fire(0);
		assertEquals(1, ActionQueue.gameVars[202]);
		assertEquals("Player 1", ActionQueue.textCache[0][0].toString());
		assertEquals("Player 11", ActionQueue.textCache[0][10].toString());
		assertEquals(0, ActionQueue.activeParams[11]);
		assertEquals(13, ActionQueue.activeParams[21]);
		for (int row = 0; row < 11; row++)
		{
			assertTrue(ActionQueue.activeParams[33 + row] >= 30 && ActionQueue.activeParams[33 + row] <= 100);
		}
		assertEquals("SOC", ActionQueue.teamAbbrevs[0].toString());
		assertEquals("BRA", ActionQueue.teamAbbrevs[1].toString());
		// on the kit screen a change that does not clash is taken
		fire(45);
		press(RIGHT);
		assertEquals(4, ((int[])get("kitOffsets"))[1]);
	}

	@Test
	public void aClashingKitIsReplacedByTheSecondKit() throws Exception
	{
		friendly(0, 1);
		fire(0);
		fire(45);
		// both sides sky blue (class 5): the away side takes its second kit (white)
		int[] offsets = (int[])get("kitOffsets");
		assertEquals(0, offsets[0]);
		assertEquals(4, offsets[1]);
		int[][] colours = (int[][])get("colorTable");
		assertEquals(0x70B0E8, colours[0][0]);
		assertEquals(0xFFFFFF, colours[1][0]);
		// by hand: either side's change would clash (white on white, sky blue on sky blue) and is refused
		press(LEFT);
		press(RIGHT);
		assertEquals(0, offsets[0]);
		assertEquals(4, offsets[1]);
		assertEquals(0xFFFFFF, colours[1][0]);
		byte[] blob = (byte[])get("dataBlob");
		Class[] ints = {int.class, int.class, int.class, int.class};
		int team = blobInt(blob, blobInt(blob, 1) + 1 + 4);
		assertTrue(((Boolean)call("hasConflict", ints, new Object[] {team, team, 0, 0})).booleanValue());
		assertFalse(((Boolean)call("hasConflict", ints, new Object[] {team, team, 0, 4})).booleanValue());
	}

	private static int blobInt(byte[] blob, int pos)
	{
		return (blob[pos] & 255) | (blob[pos + 1] & 255) << 8 | (blob[pos + 2] & 255) << 16 | (blob[pos + 3] & 255) << 24;
	}

	@Test
	public void aSwapMovesTwoPlayersAndABlockedSwapShowsItsReason() throws Exception
	{
		friendly(2, 3);
		fire(0);
		// rows 1 and 2 (cursor 3 and 4) swap places
		cursorTo(3);
		pick(1);
		assertEquals(1, ActionQueue.activeParams[9]);
		cursorTo(4);
		pick(255);
		assertEquals(255, ActionQueue.activeParams[9]);
		assertEquals(2, ActionQueue.boardOrder[0][1]);
		assertEquals(1, ActionQueue.boardOrder[0][2]);
		assertEquals("Player 3", ActionQueue.textCache[0][1].toString());
		assertEquals("Player 2", ActionQueue.textCache[0][2].toString());
		// an injured player (flags bit 6) cannot be picked: message screen 28, text 294 + reason 0
		ActionQueue.slotFlags[ActionQueue.boardOrder[0][3]] |= 0x40;
		cursorTo(5);
		fire(28);
		assertEquals(294, ActionQueue.gameVars[206]);
		assertEquals(0, ActionQueue.gameVars[207]);
		assertEquals("This player is injured.", TextRenderer.loadString(294, null).toString());
		fire(0);
		assertEquals(2, ActionQueue.boardOrder[0][1]);
		ActionQueue.slotFlags[ActionQueue.boardOrder[0][3]] &= ~0x40;
	}

	/** In a match a starter and a bench player make a substitution (screen 14); after three, reason 4 blocks it. */
	@Test
	public void aFourthSubstitutionIsBlocked() throws Exception
	{
		friendly(2, 3);
		fire(0);
		Class[] ints = {int.class, int.class, int.class, int.class};
		int team = GameState.userSide();
		ActionQueue.midMatch = true;
		try
		{
			for (int used = 2; used <= 3; used++)
			{
				ActionQueue.swapCount[team] = used;
				ActionQueue.activeParams[9] = 255;
				ActionQueue.activeParams[144] = 0;
				call("handleKey", ints, new Object[] {1, 0, 0x10, 5 + 1});
				assertEquals(1, ActionQueue.activeParams[9]);
				ActionQueue.activeParams[144] = 1;
				call("handleKey", ints, new Object[] {1, 0, 0x10, 5 + 2});
				if (used == 2)
				{
					assertEquals(13, ActionQueue.getSecondary(team, 2));
					assertEquals(1, ActionQueue.getPrimary(team, 2));
				}
				else
				{
					assertEquals(294, ActionQueue.gameVars[206]);
					assertEquals(4, ActionQueue.gameVars[207]);
					assertEquals("All three substitutions have been used.", TextRenderer.loadString(298, null).toString());
				}
			}
		}
		finally
		{
			ActionQueue.midMatch = false;
			ActionQueue.swapCount[team] = 0;
			ActionQueue.activeParams[144] = 0;
			ActionQueue.activeParams[9] = 255;
		}
		fire(0);
	}

	@Test
	public void recolouredPngsKeepAValidCrc() throws Exception
	{
		String[] names = {"/mbg.png", "/t_header.png", "/bigfont.png"};
		for (int k = 0; k < names.length; k++)
		{
			// the readers need PLTE right after IHDR: its type at 37, data at 41, CRC at 41 + 3n
			byte[] png = Resources.readAll(names[k]);
			assertEquals("PLTE", new String(png, 37, 4, "ISO-8859-1"));
			int n = (png[36] & 255) / 3;
			assertTrue(n <= 85);
			for (int i = 41; i < 41 + 3 * n; i++)
			{
				png[i] = (byte)(png[i] * 3 + 17);
			}
			int crc = Sprite.crc(png, 41);
			CRC32 check = new CRC32();
			check.update(png, 37, 4 + 3 * n);
			assertEquals((int)check.getValue(), crc);
			assertEquals((int)check.getValue(), blobIntBE(png, 41 + 3 * n));
			assertTrue(Image.createImage(png, 0, png.length) != null);
		}
		// the favourite's colour (sky blue) reached the background: entry 96 of 128 scales it to 3/4
		Sprite background = ((Sprite[])get("imageCache"))[4];
		int[] pixel = new int[1];
		background.images[0][0].getRGB(pixel, 0, 1, 10, 100, 1, 1);
		assertEquals(112 * 96 / 128 << 16 | 176 * 96 / 128 << 8 | 232 * 96 / 128, pixel[0] & 0xFFFFFF);
		assertEquals(0, ActionQueue.gameVars[242]);
		assertEquals(1, ActionQueue.gameVars[241]);
		assertEquals(1, ActionQueue.gameVars[205]);
	}

	private static int blobIntBE(byte[] b, int pos)
	{
		return (b[pos] & 255) << 24 | (b[pos + 1] & 255) << 16 | (b[pos + 2] & 255) << 8 | (b[pos + 3] & 255);
	}
}
