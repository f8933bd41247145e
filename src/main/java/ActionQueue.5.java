/*
 * Runs a menu system driven by a byte script. advanceState first runs the exit actions of the
 * command just left in the current menu. It then finds the new command's record in scriptData,
 * reads its layout and scrollers, and fills activeParams before handing off to handleCommand. Each
 * record parameter either holds a literal or is linked to a gameVars slot, and transferRecords
 * moves linked values in either direction. Menu variables and player statistics are stored through
 * Storage as big-endian int records. All state is static and shared between calls. The class also
 * paints the loading screen and sets up variables for each application state.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ActionQueue {
  private static int[] pairValues = new int[2];
  private static int[] playerState;
  private static boolean matchPredictorEnabled = false;
  private static Graphics screenGraphics;
  private static Random random;
  public static int currentLevel = -1;
  private static int loadedLevel = -1;
  private static int lastState = 0;
  public static int redrawFlag;
  public static int menuState;
  private static int pendingLevel = -1;
  /**
   * Menu script. Header bytes 2-3 give the command-table offset and bytes 4-9 give item height, y
   * start and x start, all as 16-bit little-endian values.
   */
  private static byte[] scriptData;
  /**
   * Cursor that transferRecords sets before its readDataByte calls; it steps the cursor by 4
   * itself for each 32-bit value it reads.
   */
  private static int dataPos;
  private static int readPos;
  private static int itemHeightPixels;
  private static int itemYStart;
  private static int itemXStart;
  /**
   * Offset of the current command's record in scriptData, or -1 when cmdState is past the end of
   * the command table.
   */
  private static int recordStart;
  public static int[] hintPair = new int[2];
  private static Sprite[] imageCache;
  private static int[] menuSlots = new int[6];
  public static int[] playerForm = new int[18];
  public static MenuCanvas menuCanvas;
  private static short[] valueTable;
  private static int cursorIndex;
  private static int countdown;
  private static int animSpeed;
  public static int[] gameVars;
  public static int[] activeParams;
  /**
   * Flag byte for each parameter, copied from the record; bit 0x40 marks a parameter linked to a
   * gameVars slot.
   */
  private static byte[] flags;
  private static int numPlayers;
  private static int complexity;
  private static boolean blink;
  private static int curScrIndex;
  private static int scrollPos;
  public static int cmdState;
  /**
   * Two scrollers of five ints each: current index, looked-up value, maximum index (-1 when
   * absent), a 16-bit position, and the offset of the value table in scriptData.
   */
  private static int[] wheelCount = new int[10];
  private static int[] itemOffsets = new int[8];
  private static Image backgroundImage2;
  private static int progressOffset;
  private static TextBuffer textBuffer;
  public static int[] playerStats;
  private static boolean dirty = false;
  public static TextBuffer blankText = new TextBuffer();
  private static String cupDefaultName = "\u041c\u041e\u0419 \u041a\u0423\u0411\u041e\u041a";
  private static String seasonDefaultName =
      "\u041f\u0420!E\u0424\u0415\u0421\u0421\u0418\u041e\u041d\u0410\u041b";
  private static byte[][] pairings;
  private static int[][] colorTable;
  private static byte[][] graphicsRegions;
  private static byte[] scratch;
  private static int[][] blockCache;
  public static boolean squadEdited;
  private static byte selectedIndex = -1;
  private static int[] versionParts = {0, 0, 0};
  private static int[] lastTeams = new int[2];
  public static int competitionMode;
  public static int formMode;
  public static int playerSlot;
  public static boolean statsLocked = false;
  public static int[] fatigue;
  private static boolean initialised = false;
  private static TextBuffer helpText = new TextBuffer();
  private static byte[] curveTable;
  private static byte[] saveData;
  public static int[][] squads;

  // Copies the parameter records of the current command between the
  // active parameters and the game variables.
  private static void transferRecords(boolean save) {
    // A recordStart of -1 means there is no record, so nothing moves in either direction.
    if (recordStart >= 0) {
      int bp = dataPos;
      // The byte at record offset 9 is the entry area's size in bytes, and each entry takes 6
      // bytes, so a size byte of 12 gives two entries.
      dataPos = recordStart + 9;
      int cnt = readDataByte() / 6;
      for (int i = 0; i < cnt; i++) {
        int idx = readDataByte();
        int dat = readDataByte();
        flags[idx] = (byte) dat;
        // Each entry is index, flag, then a little-endian 32-bit value.
        int val =
            scriptData[dataPos] & 0xff
                | (scriptData[dataPos + 1] & 0xff) << 8
                | (scriptData[dataPos + 2] & 0xff) << 16
                | (scriptData[dataPos + 3] & 0xff) << 24;
        dataPos += 4;

        // For linked entries the value is a gameVars index: saving copies the parameter out, and
        // loading copies it in.
        if ((dat & 0x40) != 0) {
          if (save) {
            gameVars[val] = activeParams[idx];
          } else {
            activeParams[idx] = gameVars[val];
          }
        } else {
          // Literal entries only initialise the parameter on load; saving ignores them.
          if (!save) {
            activeParams[idx] = val;
          }
        }
      }
      // Restores the caller's cursor so that reading records has no side effect on dataPos.
      dataPos = bp;
    }
  }

  /**
   * Stores the pair in hintPair. In appState 6 a zero in either position becomes 29, so (0, 5) is
   * stored as (29, 5).
   */
  public static void setLastPair(int a, int b) {
    if (Main.appState == 6) {
      if (a == 0) {
        a = 29;
      }
      if (b == 0) {
        b = 29;
      }
    }
    if (Main.appState == 6
        && Match.screen == 1
        && (Match.subScreen == 11 || Match.subScreen == 1)
        && a == 29
        && b == 29) {
      hintPair[1] = hintPair[0] = 29;
    } else {
      hintPair[0] = a;
      hintPair[1] = b;
    }
  }

  /**
   * Finishes the current command, then loads command cmd from the script, resets per-command
   * counters and dispatches to handleCommand.
   */
  public static void advanceState(int cmd) {
    int tmp;
    while (true) {
      // Re-entering command 26 while it is already current, outside a game, decrements
      // playerState[201] each time.
      if (cmd == cmdState && cmd == 26 && !Main.inGame) {
        playerState[201]--;
      }
      // Final tasks of the previous command
      if (pendingLevel == menuState) {
        int ms = menuState;
        int cs = cmdState;
        // Parsed as ms == 1 || (ms == 3 && Game.phase == 5).
        if (ms == 1 || ms == 3 && Game.phase == 5) {
          cursorIndex = 0;
        }
        countdown = 0;

        switch (ms) { // Prev menu
          case 1:
            switch (cs) { // Prev command
              case 0:
                // Unless the squad was edited, playerState[5..22] is restored from squads[0] when
                // gameVars[194] is 2.
                if (gameVars[194] == 2 && !squadEdited) {
                  for (int i = 0; i < 18; i++) {
                    playerState[i + 5] = squads[0][i];
                  }
                }
                // Season mode saves its records and leaves the case early, and it saves form only
                // when formMode is 1. Cup mode always saves form.
                if (competitionMode == 1 && !statsLocked) {
                  saveStats(playerStats, 256, "seasonplrstats", false);
                  saveStats(fatigue, 18, "seasonfatigue", false);
                  if (formMode == 1) {
                    saveStats(playerForm, 18, "seasonform", false);
                  }
                  break;
                }
                if (competitionMode == 5 && !statsLocked) {
                  saveStats(playerStats, 256, "cupplrstats", false);
                  saveStats(fatigue, 18, "cupfatigue", false);
                  saveStats(playerForm, 18, "cupform", false);
                }
                break;
              case 9:
                // A level change reloads resources, help text and sprites, and drops
                // backgroundImage2 so it is rebuilt.
                if (currentLevel != gameVars[2]) {
                  Resources.load(Resources.pathFor(currentLevel = gameVars[2]));
                  Resources.readText(currentLevel, 6, helpText);
                  initSprites();
                  backgroundImage2 = null;
                }
                playerSlot = gameVars[10];
                saveMenu(1);
                break;
              case 14:
                scrollPos = 0;
                break;
              case 17:
                // Copies the competition choice into gameVars. The first time, when gameVars[205]
                // is 0, it also records the choice in 242/241 unless parameter 0 is 5.
                gameVars[230] = activeParams[0];
                gameVars[232] = activeParams[2];
                gameVars[233] = gameVars[200] = activeParams[1];
                gameVars[234] = gameVars[201] = activeParams[3];
                if (gameVars[205] == 0 && activeParams[0] != 5) {
                  gameVars[242] = activeParams[0];
                  gameVars[241] = activeParams[1];
                  gameVars[205] = 1;
                }
                initSeasonData(false);
                resetOrderTables();
                recordSeasonStats();
                // Game type 3 switches to competitionMode 2 and writes the parameters back to
                // gameVars before applyCompetition reads them.
                if (Match.gameType == 3) {
                  competitionMode = 2;
                  transferRecords(true);
                  applyCompetition(menuState, 0);
                }
                break;
              case 21:
                saveMenu(1);
                break;
              case 30:
                {
                  // If the first 12 bytes of curveTable are all zero, the name is filled from text
                  // 81; level 4 then overwrites it with a fixed 12-character name.
                  boolean fReset = false;
                  for (int i = 0; i < 12; i++) {
                    if (curveTable[i] != 0) {
                      fReset = true;
                      break;
                    }
                  }
                  if (!fReset) {
                    int count = formatTextWidth(blankText, 81, 0);
                    for (int i = 0; i < count && i < curveTable.length; i++) {
                      curveTable[i] = (byte) blankText.charAt(i);
                    }
                    if (currentLevel == 4) {
                      seasonDefaultName = "BE A PRO    ";
                      for (int i = 0; i < 12 && i < curveTable.length; i++) {
                        curveTable[i] = (byte) seasonDefaultName.charAt(i);
                      }
                    }
                  }
                  // Pack the name, four characters per value
                  int j = 0;
                  for (int i = 0; i < 12; i += 4) {
                    // Big-endian packing of 12 bytes into gameVars[18..20]. The bytes 'B','E','
                    // ','A' give 0x42452041.
                    gameVars[j + 18] =
                        ((curveTable[i] & 0xff) << 24)
                            | ((curveTable[i + 1] & 0xff) << 16)
                            | ((curveTable[i + 2] & 0xff) << 8)
                            | (curveTable[i + 3] & 0xff);
                    j++;
                  }
                  int val = Rosters.teamOf[activeParams[3]];
                  int val2 = Rosters.playerOf[activeParams[3]];

                  // Finds the chosen player's position among the first 11 of the team's players;
                  // pl stays -1 if the player is not there.
                  int pl = -1;
                  for (int i = 0; i < 11; i++) {
                    if (val2 == Rosters.players[val][i]) {
                      pl = i;
                      break;
                    }
                  }
                  gameVars[22] = pl;
                  playerState[205] = Rosters.teamOf[activeParams[3]];
                  saveMenu(menuState);
                }
                break;
              case 33:
                {
                  // Same default-name logic for the 16-byte cup name, but level 4 replaces only
                  // the first 9 bytes. The result goes to saveData[31..46].
                  boolean fReset = false;
                  for (int i = 0; i < 16; i++) {
                    if (curveTable[i] != 0) {
                      fReset = true;
                      break;
                    }
                  }
                  if (!fReset) {
                    int count = formatTextWidth(blankText, 82, 0);
                    for (int i = 0; i < count && i < curveTable.length; i++) {
                      curveTable[i] = (byte) blankText.charAt(i);
                    }
                    if (currentLevel == 4) {
                      cupDefaultName = "MY CUP   ";
                      for (int i = 0; i < 9 && i < curveTable.length; i++) {
                        curveTable[i] = (byte) cupDefaultName.charAt(i);
                      }
                    }
                  }
                  for (int i = 0; i < 16; i++) {
                    saveData[i + 31] = curveTable[i];
                  }
                }
                break;
              case 39:
                updatePlayerStats();
                break;
              case 43:
                playerState[200] = 0;
                saveSquadData();
                break;
              default:
                break;
            }
            break;

          case 2:
            switch (cs) { // Prev command
              case 1:
                // loadMenu(1) sets currentLevel from the record header, so the level is kept in
                // loadedLevel and restored afterwards. advanceState also reapplies it later, once
                // menuState is 1.
                loadedLevel = currentLevel = gameVars[2];
                saveMenu(2);
                loadMenu(1);
                currentLevel = gameVars[2] = loadedLevel;
                loadStats(playerStats, 256, "seasonplrstats", false);
                loadStats(fatigue, 18, "seasonfatigue", false);
                // Season statistics and fatigue are reloaded, and resources are reloaded for the
                // restored level.
                Main.reloadFlag = 1;
                Resources.load(Resources.pathFor(currentLevel));
                break;
              default:
                break;
            }
            break;

          case 3:
            switch (cs) { // Prev command
              case 12:
                // Teams.selected stores the team 1-based, so parameter 2 is shifted by one before
                // the comparison.
                Match.teamChanged = Teams.selected[1] != activeParams[2] + 1;
                Teams.selected[1] = activeParams[2] + 1;
                // A changed team while its detail screen is showing clears the selection and goes
                // back to the parent screen.
                if (Match.teamChanged
                    && Match.screen == 9
                    && (Match.subScreen == 26 || Match.subScreen == 27)) {
                  Match.resetSelection();
                  if (Match.selectedTeam == Teams.selected[1]) {
                    Match.selectedTeam = -1;
                  }
                  Match.showScreen(9, 25, -1, -1);
                  break;
                }
                if (Match.teamChanged && Match.screen == 6 && Match.subScreen == 17) {
                  Match.resetSelection();
                  if (Match.selectedTeam == Teams.selected[1]) {
                    Match.selectedTeam = -1;
                  }
                  Match.showScreen(6, 16, -1, -1);
                }
                break;
              default:
                // Any other command in menu 3 resets the hint pair.
                setLastPair(29, 29);
                break;
            }
            break;

          default:
            break;
        }
      }
      pendingLevel = menuState;

      // tmp counts main-menu entries and stays 0 unless menu 1 is entering command 1. In that
      // case, if gameVars[205] is still 0, cmd becomes 13 and the loop runs again.
      tmp = 0;
      if (menuState != 1 || cmd != 1) {
        break;
      }
      if (gameVars[205] == 0) {
        gameVars[193] = 1;
        cmd = 13;
        continue;
      }
      // There are five base entries. An available menuCanvas adds entry 183 at gameVars[208], and
      // the predictor adds 434 in the next free slot.
      tmp = 5;
      int i = 208;
      if (dirty) {
        clearFlags();
      }
      if (menuCanvas.isAvailable()) {
        gameVars[208] = 183;
        tmp++;
        gameVars[198] = 1;
        i = 209;
      }
      if (matchPredictorEnabled) {
        gameVars[i] = 434;
        tmp++;
      }
      break;
    }
    // Six entries map the command to 2 and seven map it to 3, so with both extras tmp is 7 and cmd
    // becomes 3.
    switch (tmp) {
      case 6:
        cmd = 2;
        break;
      case 7:
        cmd = 3;
        break;
      default:
        break;
    }

    countdown = 0;
    if (menuState == 1) {
      animSpeed = 0;
    }
    numPlayers = 0;
    blink = false;
    curScrIndex = -1;
    cmdState = cmd;
    redrawFlag = 1;
    // Layout values are read from the fixed header as 16-bit little-endian values.
    itemHeightPixels = scriptData[4] & 0xff | (scriptData[5] & 0xff) << 8;
    itemYStart = scriptData[6] & 0xff | (scriptData[7] & 0xff) << 8;
    itemXStart = scriptData[8] & 0xff | (scriptData[9] & 0xff) << 8;
    readPos = scriptData[2] & 0xff | (scriptData[3] & 0xff) << 8;
    // The table starts with a count byte followed by 2-byte little-endian record offsets. For
    // cmdState 3 the offset is read at table + 1 + 6.
    if (cmdState < (scriptData[readPos] & 0xff)) {
      readPos++;
      recordStart =
          (scriptData[readPos + (cmdState << 1)] & 0xff)
              | ((scriptData[readPos + (cmdState << 1) + 1] & 0xff) << 8);
      readPos = recordStart;
      // Skips 8 record bytes, reads complexity, then skips a length-prefixed block and 2 more
      // bytes to reach the scroller data.
      readPos += 8;
      complexity = readScriptByte();
      int skip = readScriptByte();
      readPos += skip;
      readPos += 2;

      // Unlike the other fields, the hint pair at record offsets 2-5 is stored big-endian.
      setLastPair(
          ((scriptData[recordStart + 2] & 0xff) << 8) | (scriptData[recordStart + 3] & 0xff),
          ((scriptData[recordStart + 4] & 0xff) << 8) | (scriptData[recordStart + 5] & 0xff));

      // Two scrollers of five values each
      int id = 0;
      for (int i = 0; i < 2; i++) {
        wheelCount[id] = 0;
        wheelCount[id + 1] = 0;
        wheelCount[id + 2] = -1;
        // After the length byte come a maximum-index byte, a 2-byte position and the value table.
        // The table offset is stored, then readPos skips len - 3 bytes, so len counts everything
        // after itself.
        int len = readScriptByte();
        if (len > 0) {
          wheelCount[id + 2] = readScriptByte();
          int pos = scriptData[readPos] & 0xff | (scriptData[readPos + 1] & 0xff) << 8;
          readPos += 2;
          wheelCount[id + 3] = pos;
          wheelCount[id + 4] = readPos;
          readPos += len - 3;
        }
        id += 5;
      }

    } else {
      recordStart = -1;
    }

    // load context settings
    for (int i = 0; i < 256; i++) {
      activeParams[i] = 0;
      flags[i] = 0;
    }
    transferRecords(false);
    // Reapplies a level stashed by menu 2 once the main menu is current again.
    if (loadedLevel >= 0 && menuState == 1) {
      gameVars[2] = currentLevel = loadedLevel;
      loadedLevel = -1;
    }

    handleCommand(menuState, cmdState);
    redrawFlag = 1;
  }

  /**
   * Acts only when the scroller's maximum index is above 0. The pressedAction bit steps the index
   * down and the next bit up steps it up, clamped to 0..max. The 16-bit little-endian value at
   * that index is then read from the table into the value slot.
   */
  private static void adjustScroller(int gameAction, int pressedAction, int i) {
    if (wheelCount[i + 2] > 0) {
      if ((gameAction & pressedAction) != 0) {
        wheelCount[i]--;
        if (wheelCount[i] < 0) {
          wheelCount[i] = 0;
        }
      }

      if ((gameAction & (pressedAction + pressedAction)) != 0) {
        wheelCount[i]++;
        if (wheelCount[i] > wheelCount[i + 2]) {
          wheelCount[i] = wheelCount[i + 2];
        }
      }

      wheelCount[i + 1] =
          (scriptData[wheelCount[i + 4] + (wheelCount[i] << 1)] & 0xff)
              | ((scriptData[wheelCount[i + 4] + (wheelCount[i] << 1) + 1] & 0xff) << 8);
    }
  }

  /**
   * Fills stats from a big-endian record and returns 0 on success, or 1 when the record is missing
   * or reading throws. Records saved with generic outside menu 3 start with two header bytes that
   * are read back into currentLevel and lastState. The header rule must match the menuState used
   * when the record was saved, or every value shifts by two bytes.
   */
  private static int loadStats(int[] stats, int count, String name, boolean generic) {
    int ptr = 0;
    int ret = 0;
    try { // read the statistics
      byte[] data = Storage.readRecord(name);
      if (data != null) {
        if (generic && menuState != 3) { // compatibility check version
          ptr++;
          currentLevel = data[0];
          ptr++;
          lastState = data[1];
        }
        for (int i = 0; i < count; i++) {
          stats[i] =
              ((data[ptr] & 0xff) << 24)
                  | ((data[ptr + 1] & 0xff) << 16)
                  | ((data[ptr + 2] & 0xff) << 8)
                  | (data[ptr + 3] & 0xff);
          ptr += 4;
        }
      } else {
        ret = 1;
      }
    } catch (Exception e) {
      ret = 1;
    }
    // Collects garbage after each read, as saveStats does before allocating.
    System.gc();
    return ret;
  }

  /**
   * Writes all 256 gameVars to the record named "menu" followed by n, with the header rule
   * applied.
   */
  private static int saveMenu(int n) {
    return saveStats(gameVars, 256, new StringBuffer().append("menu").append(n).toString(), true);
  }

  private static int loadMenu(int n) {
    return loadStats(gameVars, 256, new StringBuffer().append("menu").append(n).toString(), true);
  }

  public static int saveStats(int[] stats, int count, String name, boolean generic) {
    int ptr = 0;
    // Four bytes per value, plus two when generic: 256 values give 1026 bytes. In menu 3 the
    // header is not written, so the two spare bytes stay zero at the end.
    int n = generic ? (count << 2) + 2 : count << 2;
    int ret = 0;
    System.gc();
    byte[] data = new byte[n];
    if (generic && menuState != 3) { // compatibility check version
      ptr++;
      data[0] = (byte) currentLevel;
      ptr++;
      data[1] = (byte) lastState;
    }
    for (int i = 0; i < count; i++) {
      data[ptr] = (byte) (stats[i] >>> 24);
      data[ptr + 1] = (byte) (stats[i] >> 16);
      data[ptr + 2] = (byte) (stats[i] >> 8);
      data[ptr + 3] = (byte) (stats[i]);
      ptr += 4;
    }
    // Returns 1 when Storage reports the write failed, and 0 otherwise.
    boolean res = Storage.writeRecord(name, data, n);
    if (!res) {
      ret = 1;
    }
    return ret;
  }

  /**
   * Draws on a 176x220 area: the splash is centred with anchor 3, and without it the area is
   * filled. States 3 and 5 add a progress bar.
   */
  public static void paintLoading(Graphics graphics, int counter, int p2) {
    graphics.setColor(0x254E7A);
    graphics.setClip(0, 0, 176, 220);
    if (Main.splashImage != null) {
      graphics.drawImage(Main.splashImage, 88, 110, 3);
    } else {
      graphics.fillRect(0, 0, 176, 220);
      graphics.setGrayScale(255);
    }
    if (Main.appState == 3 || Main.appState == 5) {
      if (Main.appState == 5) {
        setLastPair(29, 29);
      }
      graphics.drawRect(43, 212, 91, 5);
      if (counter > 0) {
        if (counter > p2) {
          counter = p2;
        }
        if (Main.splashImage != null) {
          graphics.setColor(0xffffff);
        } else {
          graphics.setColor(0xcb0900);
        }
        // The bar is 88 pixels wide at full progress, with counter clamped to p2. Counter 30 of 60
        // fills 44 pixels.
        graphics.fillRect(44, 213, (counter * 88) / p2, 4);
      }
      if (backgroundImage2 != null) {
        // Anchor 17 places the image by its top centre, raised by progressOffset.
        graphics.drawImage(backgroundImage2, 88, 210 - progressOffset, 17);
      }
    }
  }

  /**
   * Sets up gameVars for application state 1, 2 or 3 and returns retValue unchanged. Any exception
   * or error sets Main.outOfMemory.
   */
  private static int initForState(int state, int retValue) {
    try {
      switch (state) {
        case 1:
          {
            try {
              String deskVer;
              // Parses a three-part "a.b.c" version. A parse failure leaves the remaining parts at
              // zero and also skips the predictor check, since both share this try.
              if ((deskVer = ((MIDlet) Main.midlet).getAppProperty("MIDlet-Version")) != null) {
                int a = deskVer.indexOf('.', 0);
                versionParts[0] = Integer.parseInt(deskVer.substring(0, a));
                int b = deskVer.indexOf('.', a + 1);
                versionParts[1] = Integer.parseInt(deskVer.substring(a + 1, b));
                versionParts[2] = Integer.parseInt(deskVer.substring(b + 1, deskVer.length()));
              }
              deskVer = ((MIDlet) Main.midlet).getAppProperty("MATCHPREDICTOR");
              if (deskVer.endsWith("true")) {
                matchPredictorEnabled = true;
              }
            } catch (Exception e) {

            }

            try {
              pairings = new byte[12][2];
              colorTable = new int[2][10];
              graphicsRegions = new byte[2][51];
              scratch = new byte[39];
              blockCache = new int[11][2];

            } catch (Exception e) {

            }
            for (int j = 0; j < 2; j++) {
              lastTeams[j] = -1;
            }
            // Defaults are set before loadMenu(1), so they stand only when no saved record exists;
            // the sound and selection values below then override the loaded ones.
            gameVars[0] = 0;
            gameVars[1] = 0;
            gameVars[3] = 1;
            gameVars[195] = 2;
            gameVars[4] = 1;
            gameVars[2] = currentLevel;
            gameVars[10] = 1;
            loadMenu(1);

            // State 1 stores 0 for sound on, while state 3 stores 1 for sound on.
            if (Main.isSoundEnabled()) {
              gameVars[0] = 0;
            } else {
              gameVars[0] = 1;
            }

            // A selectedIndex of -1 leaves the loaded gameVars[1] unchanged.
            if (selectedIndex == 1) {
              gameVars[1] = 0;
            } else {
              if (selectedIndex == 0) {
                gameVars[1] = 1;
              }
            }
            saveMenu(1);

            // Once gameVars[205] is set, the menu background and header images are reloaded and
            // the big font image is rebuilt.
            if (gameVars[205] == 1) {
              imageCache[4] = null;
              imageCache[4] = loadRecord("/mbg.png", true);
              imageCache[17] = null;
              imageCache[17] = loadRecord("/t_header.png", false);
              buildBigFontImage();
            }

          }
          break;

        case 2:
          {
            loadMenu(1);
          }
          break;

        case 3:
          {
            loadMenu(3);
            if (Main.isSoundEnabled()) {
              gameVars[0] = 1;
            } else {
              gameVars[0] = 0;
            }

            if (selectedIndex == 0) {
              gameVars[16] = 1;
            } else {
              gameVars[16] = 0;
            }
          }
          break;

        default:
          break;
      }

    } catch (OutOfMemoryError oome) {
      Main.outOfMemory = 1;
    } catch (Error e) {
      Main.outOfMemory = 1;
    } catch (Exception e) {
      Main.outOfMemory = 1;
    }
    return retValue;
  }
}
