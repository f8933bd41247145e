/*
 * Runs the app from one loop in run. The constructor first calls run itself 22 times, so the first
 * loading sequence happens before start puts the loop on its own thread; stop ends it by clearing
 * thread. Each pass advances the current mode in update and then asks for a repaint, and paint
 * draws that mode into the off-screen image and copies it to the screen. Mode changes go through
 * setGameMode, which sets up the loading counters or picks the next menu screen, and state changes
 * go through setScreenState. Keys become bits in TileFlags.keyState, which update passes to the
 * menu. Sounds go through the shared SoundPlayer, which calls back loadSound to read the files.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the app from one loop. State selects startup (1), running (2), paused (3) or exit (4),
 * and mode selects the loading, logo, menu, match or dialog screen. Frames are drawn at 176x220
 * into a back buffer and shown as they are.
 */
final class MainCanvas extends BaseCanvas implements SoundLoader, Runnable
{
	/**
	 * Frames per second for match pacing in run; a value of 12 is paced as 11.
	 */
	public static int frameRate = 12;
	public static int timer;
	public static ProjectMain app;
	private static Thread thread;
	/**
	 * Set once setScreenState(1) has made the back buffer; until then paint draws nothing.
	 */
	private static volatile boolean bufferReady;
	private static int state;
	public static int mode;
	public static Image logo;
	private static int logoIndex;
	private static int logoTime;
	/**
	 * Counts update passes in a loading sequence; negative values mean this pass does no loading
	 * work.
	 */
	private static int loadStep;
	private static int loadSteps;
	private static int nextMode;
	private static int loadType;
	public static int loadParam = -1;
	public static int loadError;
	private static long fpsTime;
	private static int frameCount;
	private static int currentFps;
	private static long lastFrameTime;
	/**
	 * Keeps paint from starting a second draw while one is under way; the finally block clears it
	 * even after an exception.
	 */
	private static volatile boolean painting;
	public static boolean showMenuOverlay = false;
	public static boolean roundSaved;
	private static Image backBuffer;
	private static Graphics backGraphics;
	public static int auxValue = 0;
	public static int frameParity = 0;
	/**
	 * Keys stored per match frame, indexed by frameParity, which flips every match frame.
	 */
	public static int[] keyHistory = new int[2];
	public static boolean optionFlag = false;
	public static boolean extraFlag = false;
	public static boolean spareFlag = false;
	public static boolean inGame = false;
	public static int spareValue;
	public static boolean pausePending;
	public static int extraCount = 0;
	public static int extraIndex = 0;
	private static SoundPlayer soundPlayer;
	/**
	 * Sound that resumeGame restarts; -1 here and in loopFlags means none is remembered.
	 */
	private static int loopSound;
	private static int loopFlags;
	/**
	 * The order matters: loadSound tries .wav before .mid.
	 */
	private static final String[] soundExtensions = {".wav", ".mid"};
	private static boolean[] soundLoaded = new boolean[3];
	/**
	 * False only while the constructor drives run by hand; in that case run skips repaint and
	 * sleep and returns after one pass.
	 */
	private static boolean initDone = false;
	private static volatile int queuedValue = 0;
	private static volatile int queuedCount = 0;
	public static int selectedIndex = -1;
	public static byte[] dataIn = new byte[18];
	public static byte[] commandBuffer = new byte[18];
	public static boolean syncPending = false;
	public static boolean syncDone = false;
	private static byte[] bufferIn = new byte[90];
	private static byte[] bufferOut = new byte[90];
	public static int targetIndex = -1;
	public static boolean waiting = false;
	private static String[] debugLines = new String[20];
	public static int debugValue = 0;
	public static int debugStart = 0;
	public static int debugEnd = 0;
	public static MainCanvas instance;
	private static boolean vibrateOn = true;
	public static int languageReset;
	public static int linkHost;
	public static int linkScreen = -1;
	public static int[] sideScores = new int[2];
	public static int homeTally;
	public static int awayTally;
	public static boolean menuActive;

	/**
	 * SoundPlayer calls this for a sound that is not in its cache. The first file found wins, so
	 * /snd1.wav hides /snd1.mid. The index must be 0 to 2, the size of soundLoaded. If neither
	 * file exists it returns null and soundLoaded is unchanged.
	 */
	public final byte[] loadSound(int index)
	{
		for (int ext = 0; ext < 2; ++ext)
		{
			byte[] data;
			if ((data = Resources.readAll("/snd" + index + soundExtensions[ext])) != null)
			{
				soundLoaded[index] = true;
				return data;
			}
		}

		return null;
	}

	public MainCanvas(ProjectMain app)
	{
		MainCanvas.app = app;
		instance = this;

		TileFlags.flagSource = this;
		// keyPressed indexes this table with keyCode & 511, so negative codes wrap to the top of
		// the table: -1 becomes 511 and -7 becomes 505. For example, -5 lands on 507 and maps to
		// 16, the same bit as code 53.
		TileFlags.keyBits = new short[512];
		TileFlags.keyBits[50] = 4;
		TileFlags.keyBits[56] = 8;
		TileFlags.keyBits[52] = 1;
		TileFlags.keyBits[54] = 2;
		TileFlags.keyBits[53] = 16;
		TileFlags.keyBits[49] = 1024;
		TileFlags.keyBits[51] = 2048;
		TileFlags.keyBits[55] = 4096;
		TileFlags.keyBits[57] = 8192;
		TileFlags.keyBits[509] = 1;
		TileFlags.keyBits[508] = 2;
		TileFlags.keyBits[511] = 4;
		TileFlags.keyBits[510] = 8;
		TileFlags.keyBits[507] = 16;
		TileFlags.keyBits[506] = 64;
		TileFlags.keyBits[505] = 32;
		TileFlags.keyBits[48] = 128;
		TileFlags.keyBits[42] = 256;
		TileFlags.keyBits[0] = 512;
		Resources.init(app);

		// Expand the stored quarter wave into a full 256-entry sine table
		byte[] sinData = Resources.readAll("/sintab.bin");
		// Each half reads 64 little-endian 16-bit values at offsets 0 to 126 and puts 65536 at n
		// == 64. It then walks the offset back down, so entries 65 to 127 mirror values 63 down to
		// 1; the second half is the same, negated. This gives sinTable[64] = 65536 and
		// sinTable[192] = -65536. With no file the table stays zero.
		int[] sinTable = new int[256];
		if (sinData != null)
		{
			int index = 0;
			for (int half = 0; half < 2; ++half)
			{
				// step and offset restart for each half, so both halves read the same 128 bytes.
				int step = 2;
				int offset = 0;
				for (int n = 0; n < 128; ++n)
				{
					int value;
					if (n == 64)
					{
						value = 65536;
						step = -step;
					}

					else
					{
						value = sinData[offset] & 255 | (sinData[offset + 1] & 255) << 8;
					}

					if (half == 1)
					{
						value = -value;
					}
					sinTable[index++] = value;
					offset += step;
				}
			}
		}

		MathUtil.sinTable = sinTable;

		// Unpack eight 64-entry segments, each a start value plus a step applied where the bit mask is set
		byte[] atanData = Resources.readAll("/atan.bin");
		// The first 512 bytes hold eight 64-entry segments; bytes 24 to 31 of the file are copied
		// unchanged into entries 512 to 519.
		byte[] atanTable = new byte[520];
		System.arraycopy(atanData, 24, atanTable, 512, 8);
		int segmentStart = 0;
		for (int pos = 0; pos < 16; pos += 2)
		{
			byte start = atanData[pos];
			byte delta = atanData[pos + 1];
			int value = start;
			// maskIndex restarts at 16 for each segment, so all eight segments share the 64 mask
			// bits in bytes 16 to 23, read from the high bit down. Each entry is written before
			// the step is added: with start 10, delta 3 and bits 1, 0, 1, entries 0 to 2 hold 10,
			// 13 and 13.
			int maskIndex = 16;
			int bit = 7;

			for (int n = 0; n < 64; ++n)
			{
				atanTable[n + segmentStart] = (byte)value;
				if ((atanData[maskIndex] & 1 << bit) != 0)
				{
					value += delta;
				}
				if (--bit < 0)
				{
					bit = 7;
					++maskIndex;
				}
			}
			segmentStart += 64;
		}

		MathUtil.atanTable = atanTable;
		MathUtil.segments = new int[4][2];
		MathUtil.intersection = new int[9];
		MathUtil.seed = -739132197L;

		// Advances the generator by the low 16 bits of the clock, 0 to 65535 steps, so it starts
		// at a different point on each launch.
		for (int i = (int)System.currentTimeMillis() & 0xFFFF; i > 0; --i)
		{
			MathUtil.nextRandom();
		}
		GameState.init();
		MatchEvents.init();
		MatchEvents.prepare();
		Session.init();
		Trajectory.bodies = new int[2][13];
		ActionQueue.init(this);
		setGameMode(0);
		setScreenState(1);
		soundPlayer = SoundPlayer.getInstance();
		soundPlayer.setSoundLoader(this);
		clearLoopSound();
		preloadSounds();

		for (int i = 0; i < 20; ++i)
		{
			debugLines[i] = "";
		}

		// Run the first frames synchronously before the thread is started
		for (int i = 0; i < 22; ++i)
		{
			// run sets initDone true at the end of its pass, so resetting it here allows exactly
			// one more pass. With loadStep starting at -2, pass 20 brings it to 18 and switches to
			// mode 1, unless a load error restarted the count; passes 21 and 22 then run the menu.
			initDone = false;
			run();
		}

		initDone = true;
	}

	public final synchronized void start()
	{
		if (thread == null)
		{
			// run keeps looping while thread is non-null.
			thread = new Thread(this);
			thread.start();
		}

	}

	public final synchronized void stop()
	{
		// The loop ends after its current pass; the thread is not interrupted.
		thread = null;
	}

	public final void keyRepeated(int keyCode)
	{
	}

	public final void keyReleased(int keyCode)
	{
		TileFlags.updateKey(keyCode, false);
		// Fire in a text entry is pressed as the left soft key (keyPressed); its release lets that go too.
		if (keyCode == -5)
		{
			TileFlags.updateKey(-6, false);
		}
	}

	public final void keyPressed(int keyCode)
	{
		// While the mode 8 dialog is active, it gets the raw key code and TileFlags is left as it
		// is.
		if (mode == 8 && ActionQueue.menuCanvas.isActive())
		{
			ActionQueue.menuCanvas.handleKey(keyCode);
		}
		else
		{
			TileFlags.updateKey(keyCode, true);
			TileFlags.keyState = TextEntry.onKey(keyCode, TileFlags.keyState | TileFlags.keyBits[keyCode & 511]);
			// During text entry, a mapped state of exactly 64 is replaced by key -6 alone.
			if (TextEntry.isActive() && TileFlags.keyState == 64)
			{
				TileFlags.commitKeys();
				TileFlags.updateKey(-6, true);
			}
		}
	}

	public final void hideNotify()
	{
		// Reason 0 is the only reason pauseGame acts on, so losing visibility pauses a running
		// game.
		pauseGame(0);
	}

	public final void showNotify()
	{
		resumeGame(0);
	}

	/**
	 * Acts only in state 2 and only for reason 0; any other reason leaves the state unchanged.
	 * Keys are cleared and marked dirty, so the next update sees a screen change. Every cached
	 * sound is dropped and must be read again through loadSound.
	 */
	public static void pauseGame(int reason)
	{
		if (state == 2)
		{
			boolean changed;
			if (reason == 0)
			{
				TileFlags.keyState = 0;
				TileFlags.dirty = true;
				stopAndClearSounds();
				changed = true;
			}

			else
			{
				changed = false;
			}

			if (changed)
			{
				setScreenState(3);
			}

		}
	}

	public final void sizeChanged(int width, int height)
	{
	}

	/**
	 * The counterpart of pauseGame, for state 3 and reason 0. It returns to state 2, which asks
	 * for a full redraw, restarts a sound remembered with flag 4, and sets MatchView.fadeState to
	 * 2.
	 */
	public static void resumeGame(int reason)
	{
		if (state == 3)
		{
			boolean changed;
			if (reason == 0)
			{
				TileFlags.keyState = 0;
				TileFlags.dirty = true;
				changed = true;
			}

			else
			{
				changed = false;
			}

			if (changed)
			{
				TileFlags.keyState = 0;
				setScreenState(2);
				if (loopSound >= 0)
				{
					playWithFlags(loopSound, loopFlags);
				}

				MatchView.fadeState = 2;
			}

		}
	}

	public final void run()
	{
		// Loops while a thread is set, or once while initDone is false. An exception in a pass is
		// swallowed and the loop continues.
		while (thread != null || !initDone)
		{
			try
			{
				if (state == 1)
				{
					setScreenState(2);
				}

				if (state == 2)
				{
					// The dirty flag is read and cleared together, so each key-state change
					// reaches exactly one update call.
					boolean screenChanged = TileFlags.dirty;
					TileFlags.dirty = false;
					update(screenChanged);
				}

				if (state == 4)
				{
					app.exit();
					ShutdownFlag.requestShutdown();
					// Clearing thread makes this the last pass.
					stop();
				}

				if (initDone)
				{
					repaint();
					// serviceRepaints blocks until paint has run, so drawing ends before the
					// sleep.
					serviceRepaints();

					long elapsed = 0L;
					if (inGame)
					{
						long now = System.currentTimeMillis();
						if ((elapsed = now - lastFrameTime) > 2500L)
						{
							pauseGame(2);
						}
						if (now - fpsTime >= 1000L)
						{
							// currentFps is the number of match frames counted in the last window
							// of at least one second.
							currentFps = frameCount;
							frameCount = 0;
							fpsTime = System.currentTimeMillis();
						}

						++frameCount;
					}

					long delay;
					if (mode == 6 && inGame)
					{
						int rate = frameRate;
						if (rate == 12)
						{
							rate = 11;
						}
						// Frame length minus work time: at rate 12, treated as 11, (11 + 1000) /
						// 11 is 91 ms, so a pass that took 30 ms sleeps 61 ms. Outside a running
						// match every pass sleeps 1 ms.
						delay = (rate + 1000) / rate - elapsed;
					}

					else
					{
						delay = 1L;
					}

					if (delay < 1L)
					{
						delay = 1L;
					}

					try
					{
						if (delay > 0L)
						{
							Thread.sleep(delay);
						}
					}

					catch (Exception e)
					{
					}

					if (inGame)
					{
						// Taken after the sleep, so the next elapsed measures only that pass's
						// update and paint.
						lastFrameTime = System.currentTimeMillis();
					}
				}
			}

			catch (Exception e)
			{
			}
			initDone = true;
		}
	}

	/**
	 * Draws the current screen into the 176x220 back buffer, then draws that on the screen.
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			Graphics buffer = backGraphics;
			if (bufferReady)
			{
				if (!isShown())
				{
					pauseGame(3);
				}

				else if (state == 3)
				{
					resumeGame(3);
				}

				if (!painting)
				{
					painting = true;

					switch (state)
					{
					case 2:
						switch (mode)
						{
						case 0:
						case 3:
							ActionQueue.paintLoading(buffer, loadStep, loadSteps);
							break;

						case 1:
						case 4:
							ActionQueue.paint(buffer);
							break;

						case 2:
							buffer.setGrayScale(255);
							buffer.fillRect(0, 0, 176, 220);
							if (logo != null)
							{
								buffer.setClip(0, 0, 176, 220);
								int y = 110;
								if (logoIndex == 1 && ActionQueue.logoStyle != 1)
								{
									// For a 100-pixel logo, y = 110 + 20 / 2 = 120, and the clip
									// runs from 70 for 79 rows, hiding the bottom 21 rows while
									// the visible part stays centred near 110.
									y = 110 + logo.getHeight() * 205 / 1000 / 2;
									buffer.setClip(0, y - logo.getHeight() / 2, 176, logo.getHeight() * 795 / 1000);
								}
								// Centres the image on (88, y).
								buffer.drawImage(logo, 88, y, Graphics.HCENTER | Graphics.VCENTER);
							}
							break;

						case 5:
							ActionQueue.paintLoading(buffer, loadStep, loadSteps);
							// From load step 5 on, the menu is drawn over the loading screen, with
							// redrawFlag forced to 1.
							if (showMenuOverlay)
							{
								ActionQueue.redrawFlag = 1;
								ActionQueue.paint(buffer);
							}
							break;

						case 6:
							try
							{
								MatchView.render(buffer);
							}
							catch (Exception e)
							{
							}
							break;

						case 7:
						case 10:
							// The match is drawn under the menu only while redrawFlag is positive;
							// update sets it to 1 on each pass in these modes.
							if (ActionQueue.redrawFlag > 0)
							{
								try
								{
									MatchView.render(buffer);
								}
								catch (Exception e)
								{
								}
							}
							ActionQueue.paint(buffer);
							break;

						case 8:
							if (ActionQueue.menuCanvas.isActive())
							{
								ActionQueue.menuCanvas.paint(buffer);
							}
							break;

						default:
							break;
						}
						break;

					default:
						// Any state other than running shows a black frame.
						buffer.setColor(0x000000);
						buffer.setClip(0, 0, 176, 220);
						buffer.fillRect(0, 0, 176, 220);
						break;
					}

					graphics.setClip(0, 0, 176, 220);
					graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
					painting = false;
				}
			}
		}

		catch (Exception e)
		{
			return;
		}

		finally
		{
			painting = false;
		}
	}

	public static void setScreenState(int newState)
	{
		TileFlags.keyState = 0;
		state = newState;

		switch(newState)
		{
			case 1:
				backBuffer = Image.createImage(176, 220);
				backGraphics = backBuffer.getGraphics();
				bufferReady = true;
				return;

			case 2:
				ActionQueue.redrawFlag = 5;
				return;

			case 3:
				soundPlayer.stopPlayback();
				MatchView.clearReplayInput();
				ActionQueue.pendingScreen = -1;
				// Pausing mid-match (mode 6, phase not 7 or 16): in game mode 4 only the local bot
				// is asked to pause. Otherwise both bots are halted, which update turns into mode
				// 7. pendingScreen becomes 16 for mode 4 with defaultLevel 1, and defaultLevel
				// otherwise; in any other case it stays -1.
				if (mode == 6 && GameState.phase != 7 && GameState.phase != 16)
				{
					if (ActionQueue.gameMode == 4)
					{
						GameState.bots[GameState.localPlayer()].pauseRequested = true;
					}

					else
					{
						ActionQueue.gameVars[1] = 0;
						GameState.bots[1].haltRequested = true;
						GameState.bots[0].haltRequested = true;
					}

					if (ActionQueue.gameMode == 4 && ActionQueue.defaultLevel == 1)
					{
						ActionQueue.pendingScreen = 16;
						return;
					}

					ActionQueue.pendingScreen = ActionQueue.defaultLevel;
					return;
				}
				break;

			case 4:
				backBuffer = null;
				backGraphics = null;
				break;

			default:
				break;
		}
	}

	public static void setGameMode(int newMode)
	{
		int previousMode = mode;
		TileFlags.keyState = 0;
		mode = newMode;

		switch (newMode)
		{
			case 0:
				// The first pass only counts up to -1. The second unloads and loads step 0, and
				// each later pass up to loadSteps - 1 loads one part. isLoadFinished then switches
				// to nextMode at loadSteps + 2, after two idle passes; with 16 steps that is the
				// twentieth pass.
				loadStep = -2;
				loadType = 2;
				loadSteps = 16;
				nextMode = 1;
				return;

			case 2:
				logoIndex = -1;
				logo = null;
				return;

			case 3:
				ActionQueue.createMenuImage();
				loadStep = -2;
				loadType = 1;
				loadSteps = 16;
				nextMode = 4;
				soundPlayer.stopPlayback();
				return;

			case 4:
				if (logo != null)
				{
					logo = null;
				}
				// Coming back from the mode 8 dialog, or going to the squad in a match, keeps the match state.
				if (previousMode != 8 && !ActionQueue.midMatch)
				{
					GameState.reset(0);
				}
				if (!ActionQueue.started)
				{
					ActionQueue.createMenuImage();
					return;
				}
				break;

			case 5:
				ActionQueue.createMenuImage();
				loadStep = -2;
				loadType = 3;
				loadError = 0;
				loadSteps = 16;
				// Extended play goes from loading to mode 7 rather than straight into the match.
				if (ActionQueue.extended)
				{
					nextMode = 7;
				}

				else
				{
					nextMode = 6;
				}
				showMenuOverlay = false;
				roundSaved = false;
				soundPlayer.stopPlayback();
				clearLoopSound();
				return;

			case 6:
				// Entering a mode 4 match that has not started marks the sync as pending. Update's
				// first match frame then clears keys and syncDone before Session.sync, and
				// frameParity restarts at 0.
				if (ActionQueue.gameMode == 4 && !ActionQueue.started)
				{
					TileFlags.keyState = 0;
					syncPending = true;
					frameParity = 0;
				}
				// From loading, the in-match menu leaves the loading tip (screen 8) for screen 0, whose
				// record is not drawn in play.
				if (previousMode == 5)
				{
					ActionQueue.advanceState(0);
				}
				ActionQueue.started = true;
				return;

			case 7:
				// Both players' running meters are finished when a match has just ended.
				if (previousMode == 6)
				{
					ActionQueue.pendingScreen = -1;
					for (int i = 0; i < 2; ++i)
					{
						if (GameState.bots[i].state.isActive())
						{
							GameState.bots[i].state.finish();
						}
					}
				}

				// Picks the screen after a match from GameState.outcome. Outcome 3 goes to 6.
				// Outcome 2 goes to 13 while choiceIndex is -1, and to 7 otherwise. Outcome 1 in
				// game mode 1, sub-mode 2 goes to 6. Any other outcome goes to 1 in game mode 4;
				// elsewhere it goes to 0, or to 6 in phases 4 and 15. Only these last branches set
				// pendingScreen, and only when coming from mode 6.
				if (GameState.outcome != 3 && GameState.outcome != 2)
				{
					if (GameState.outcome != 3 && (GameState.outcome != 1 || ActionQueue.gameMode != 1 || ActionQueue.subMode != 2))
					{
						if (ActionQueue.gameMode == 4)
						{
							if (previousMode == 6)
							{
								if (ActionQueue.defaultLevel == 1)
								{
									ActionQueue.pendingScreen = 16;
								}

								else
								{
									ActionQueue.pendingScreen = ActionQueue.defaultLevel;
								}
							}
							ActionQueue.advanceState(1);
							return;
						}

						if (previousMode == 6)
						{
							ActionQueue.pendingScreen = ActionQueue.defaultLevel;
						}

						if (GameState.phase != 4 && GameState.phase != 15)
						{
							ActionQueue.advanceState(0);
							return;
						}

						ActionQueue.advanceState(6);
						return;
					}

					if (previousMode == 6)
					{
						ActionQueue.pendingScreen = ActionQueue.defaultLevel;
					}

					ActionQueue.advanceState(6);
					return;
				}

				if (GameState.outcome == 3)
				{
					ActionQueue.advanceState(6);
					return;
				}

				if (ActionQueue.choiceIndex == -1)
				{
					ActionQueue.advanceState(13);
					return;
				}

				if (GameState.outcome == 2)
				{
					ActionQueue.advanceState(7);
					return;
				}

				ActionQueue.advanceState(6);
				return;

			case 8:
				ActionQueue.menuCanvas.reset();
				break;

			case 10:
				ActionQueue.pendingScreen = 16;
				ActionQueue.advanceState(12);
				return;

			default:
				break;
		}
	}

	/**
	 * Advances the current mode by one frame. The key state passed to ActionQueue.handleInput is
	 * cleared afterwards.
	 */
	private static void update(boolean screenChanged)
	{
		TileFlags.commitKeys();
		debugLines[9] = "----------- BEFORE";
		debugLines[13] = "----------- AFTER";
		if (ActionQueue.gameMode == 4)
		{
			// In game type 4 the random seed is rebuilt from GameState.seed on every frame with the
			// common LCG constants, so the sequence depends on GameState.seed alone.
			MathUtil.seed = 1103515245 * GameState.seed + 12345;
		}

		switch (mode)
		{
			case 0:
			case 3:
			case 5:
				// loadError is cleared each pass, so only errors from this pass count.
				++loadStep;
				loadError = 0;
				if (loadStep == 0)
				{
					try
					{
						switch (mode)
						{
							case 0:
							case 3:
							case 5:
								ActionQueue.unload();
								MatchView.releaseResources();
								break;

							default:
								break;
						}

						if (loadError != 0)
						{
							// A failed unload sets loadStep to -1, so the next pass returns to
							// step 0 and tries again.
							loadStep = -1;
						}
					}

					catch (Exception e)
					{
						loadStep = -1;
					}
				}

				if (isLoadFinished())
				{
					loadParam = -1;
					setGameMode(nextMode);
				}

				else if (loadStep >= 0 && loadStep < loadSteps)
				{
					switch (mode)
					{
						case 0:
						case 3:
							ActionQueue.loadStep(loadType, loadStep, loadParam);
							break;

						// Mode 5 splits its 16 steps. Steps 0 to 5 load through ActionQueue, and
						// step 5 also opens screen 8 with the overlay. Steps 6 to 12 are MatchView
						// stages 0 to 6 (step 9 is stage 3). Steps 13 to 15 are GameState steps 0
						// to 2.
						case 5:
							if (loadStep < 6)
							{
								ActionQueue.loadStep(loadType, loadStep, loadParam);
								if (loadStep == 5)
								{
									ActionQueue.advanceState(8);
									showMenuOverlay = true;
								}
							}

							else if (loadStep < 13)
							{
								MatchView.loadStage(loadStep - 6);
							}

							else if (loadStep < 16)
							{
								GameState.loadStep(loadStep - 13);
							}
							Thread.yield();
							break;

						default:
							break;
					}
				}

				// An error from any step after 0 restarts the whole sequence from the unload.
				if (loadError != 0 && loadStep > 0)
				{
					loadStep = -1;
				}
				return;

			case 1:
			case 4:
				break;

			case 2:
			{
				int next = -1;
				// Both times are cut to int the same way, so the difference stays correct across a
				// wrap.
				int elapsed = (int)System.currentTimeMillis() - logoTime;
				if (logoIndex < 0)
				{
					ActionQueue.unload();
				}

				// logoIndex starts at -1, so the first pass unloads the menu and shows /logo0.png
				// at once; each later image follows after 3000 ms. On reaching 3 the != 3 test
				// keeps the last image and mode 3 begins, so the logos take about 9 s.
				if (elapsed > 3000 || logoIndex < 0)
				{
					if (++logoIndex != 3)
					{
						logo = null;
					}

					if (logoIndex >= 3)
					{
						next = 3;
					}

					else
					{
						logo = Resources.loadImage("/logo" + logoIndex + ".png");
					}
					logoTime = (int)System.currentTimeMillis();
				}

				if (next >= 0)
				{
					setGameMode(3);
				}
				return;
			}

			case 6:
				// inGame becomes true only when a match frame runs below, so the frame pacing and
				// counting in run cover only those frames.
				inGame = false;
				// A pause from the remote side, or one asked here, halts the local player, which
				// leads to mode 7 below.
				if (ActionQueue.gameMode == 4 && (pausePending || GameState.bots[GameState.remotePlayer()].pauseRequested))
				{
					GameState.bots[GameState.remotePlayer()].pauseRequested = false;
					pausePending = false;
					GameState.bots[GameState.localPlayer()].haltRequested = true;
				}

				if (!GameState.bots[0].haltRequested && !GameState.bots[1].haltRequested)
				{
					if (!GameState.bots[0].interrupted && !GameState.bots[1].interrupted)
					{
						frameParity ^= 1;
						if (ActionQueue.gameMode == 4 && ActionQueue.started)
						{
							if (GameState.phase != 16 && GameState.phase != 7)
							{
								if (syncPending)
								{
									syncDone = false;
									TileFlags.keyState = 0;
									syncPending = false;
								}
								Session.sync();
							}

							else
							{
								// In phases 7 and 16 no sync runs, and this frame's keys are
								// stored under its parity.
								keyHistory[frameParity] = TileFlags.keyState;
							}
						}
						inGame = true;
						GameState.update(screenChanged);
						MatchView.updateMatch();
						return;
					}

					// An interrupted bot makes this frame skip the match update. A Session result
					// of 2 for the winner switches to mode 10, and the flags are cleared so play
					// otherwise continues.
					if (Session.getResult(GameState.winner) == 2)
					{
						setGameMode(10);
					}
					GameState.bots[0].interrupted = false;
					GameState.bots[1].interrupted = false;
					return;
				}

				setGameMode(7);
				return;

			case 7:
			case 10:
				ActionQueue.redrawFlag = 1;
				break;

			case 8:
			{
				if (ActionQueue.menuCanvas.isActive())
				{
					try
					{
						// Adds 100 ms to each pass while the dialog is active.
						Thread.sleep(100L);
					}

					catch (Exception e)
					{
					}
					ActionQueue.menuCanvas.update();
					return;
				}

				// When the dialog closes, mode 4 reopens the menu, and this
				// pass ends without a menu update.
				setGameMode(4);
			}

			default:
				return;
		}

		// The menu moves on to the screen the link asks for: the kits once the teams are exchanged,
		// the game modes after a link match.
		if (linkScreen >= 0 && mode == 4)
		{
			ActionQueue.advanceState(linkScreen);
			linkScreen = -1;
		}

		// Reached only by modes 1, 4, 7 and 10. The keys are taken before the menu runs, so a key
		// pressed while it runs waits for the next pass.
		int keys = TileFlags.keyState;
		TileFlags.keyState = 0;
		ActionQueue.handleInput(keys, screenChanged);
	}

	public static void preloadSounds()
	{
		for (int i = 0; i < 3; ++i)
		{
			for (int ext = 0; ext < 2; ++ext)
			{
				if (Resources.getSize("/snd" + i + soundExtensions[ext]) > 0)
				{
					// Calls playSound directly rather than through enqueueSound, so it runs on
					// this thread; in SoundPlayer it reads each present sound through loadSound
					// and caches it.
					soundPlayer.playSound(i);
					break;
				}
			}
		}
	}

	public static boolean isLoadFinished()
	{
		return loadStep >= loadSteps + 2;
	}

	public final void pointerPressed(int x, int y) {}

	public final void pointerReleased(int x, int y) {}

	public final void pointerDragged(int x, int y) {}

	public static void playWithFlags(int index, int flags)
	{
		if (soundPlayer.isEnabled())
		{
			// Each call forgets the remembered sound first, so resume restarts only the latest
			// sound played with flag 4.
			clearLoopSound();
			// Flag 4 remembers the sound so it restarts after a resume
			if ((flags & 4) != 0)
			{
				loopSound = index;
				loopFlags = flags;
			}

			if ((flags & 2) == 2)
			{
				soundPlayer.setVolume(-1);
			}

			else
			{
				soundPlayer.setVolume(1);
			}

			// With playState cleared, enqueueSound queues the sound without its busy check.
			soundPlayer.resetPlayState(0);
			soundPlayer.enqueueSound(index);
		}
	}

	private static void clearLoopSound()
	{
		loopSound = -1;
		loopFlags = -1;
	}

	public static void stopSound()
	{
		soundPlayer.stopPlayback();
	}

	public static void setSoundEnabled(boolean flag)
	{
		soundPlayer.setEnabled(flag);
	}

	public static boolean isSoundOn()
	{
		return soundPlayer.isEnabled();
	}

	public static boolean isSoundLoaded(int index)
	{
		return soundLoaded[index];
	}

	public static void setVibrateOn(boolean flag)
	{
		vibrateOn = flag;
	}

	/**
	 * Does nothing while vibration is off.
	 */
	public static void vibrate(int duration)
	{
		if (vibrateOn)
		{
			SoundManager.getInstance().vibrate(duration);
		}
	}

	public static void stopAndClearSounds()
	{
		// With all three cache entries evicted, the next play of each sound reads it again through
		// loadSound.
		soundPlayer.stopPlayback();

		for (int i = 0; i < 3; ++i)
		{
			soundPlayer.evictSound(i);
			soundLoaded[i] = false;
		}
	}

	public static void clearLinkBuffers()
	{
		for (int i = 0; i < 90; ++i)
		{
			bufferOut[i] = 0;
			bufferIn[i] = 0;
		}
	}
}
