/*
 * Builds and records matches from shared static arrays (gameVars, activeParams, playerState)
 * together with FieldState and GameState. Team rows come from the packed byte table teamData,
 * which is reached through chained pointers. The methods reset season and match counters and set
 * up a fixture's two sides. They derive scroll-indicator flags and statistic labels, and tint a
 * sprite palette with a team colour. Results accumulate in layoutTable, which is persisted as
 * big-endian shorts under the record "myteamstats". loadSeasonStats must fill layoutTable before
 * recordSeasonStats adds a result and rewrites the whole record.
 */
import java.util.Random;

final class ActionQueue
{
  private static int[] itemCounts = new int[6];
  private static int[] playerState;
  private static Random random;
  public static int redrawFlag;
  private static byte[] dataBlob;
  public static int teamIndex = 0;
  private static int listScroll = 0;                  // first visible row of a scrolled list
  public static int[] formValues = new int[18];       // team form
  private static short[] shortTable;
  private static int frameCounter2;                   // total rows of a scrolled list
  private static int centerX;                         // scroll offset
  private static int frameLimit;                      // visible rows
  public static int[] gameVars;
  public static int[] activeParams;
  private static int headerValue;
  public static int cmdState;
  public static int defaultLevel;
  private static int[] scrollState = new int[10];
  public static TextBuffer textBuffer2 = new TextBuffer(500, 0);   // temp working text buffer
  public static TextBuffer[][] textCache;
  private static TextBuffer scratchText;
  public static TextBuffer[] teamAbbrevs = new TextBuffer[2];      // team 3-char codes
  public static TextBuffer[] altNameTexts = new TextBuffer[2];     // team names
  public static int[] slotFlags;                      // 256 entries
  private static boolean dirty = false;
  public static TextBuffer blankText = new TextBuffer();
  private static byte[] teamData;
  private static int[][] colorTable;
  public static int gameMode;
  public static int subMode;
  public static int groupCount;
  private static boolean userIsHome;
  public static int[] fatigueLevels;                  // per-player fatigue
  private static short[][] layoutTable;               // stored team statistics, 11 x 144
  private static boolean dirtyScreen = false;
  private static int candidateCount = 0;
  private static int[] candidateList;
  private static boolean initialized = false;
  private static int[][] promotionTable = new int[2][24];
  private static byte[] nameBytes;
  private static byte[] saveData;
  private static int[][] lastPositions;
  public static int[][] boardOrder;
  private static int[][] pairScores;
  public static int[] doneCounts;
  private static TextBuffer[] labelTexts;

  /**
   * Clears match state and all 256 slotFlags, and restores 18 fatigue levels. It seeds a few
   * slots, including a random value from 1 to 10 at 0x49. It then picks record keys by mode and,
   * when reload is true, hands the reset arrays to saveStats before applyPlayerFlags runs.
   */
  private static void initSeasonData(boolean reload) {
    resetMatchState();
    for(int i = 0; i < 256; i++) { slotFlags[i] = 0; };
    // 100 shifted left by 8 gives 25600, the same starting value resetMatchState writes into
    // playerStats index 79.
    for(int i = 0; i < 18; i++) { fatigueLevels[i] = 100 << 8; };
    slotFlags[0x3D] = slotFlags[0x3F] = 0;
    slotFlags[0x41] = slotFlags[0x45] = -101;
    // The low byte (0 to 255) modulo 10 gives 0 to 9, plus 1 gives 1 to 10; for example 247 gives
    // 7 and then 8.
    int morale = (MathUtil.nextRandom() & 0xFF) % 10 + 1;
    slotFlags[0x49] = morale;
    randomizeOffsets();
    String teamStatsKey = "", statsKey = "", formKey = "";
    if(gameMode == 5) {
      teamStatsKey = "cupplrstats";
      statsKey = "cupfatigue";
      formKey = "cupform";
    } else if(gameMode != 1 || subMode != 2) {
      teamStatsKey = "seasonplrstats";
      statsKey = "seasonfatigue";
      formKey = "seasonform";
    } else {
      teamStatsKey = "beaproplrstats";
      statsKey = "beaprofatigue";
    };
    if(reload) {
      saveStats(slotFlags, 256, teamStatsKey, false);
      saveStats(fatigueLevels, 18, statsKey, false);
      if(gameMode != 1 || subMode != 2) { saveStats(formValues, 18, formKey, false); };
    };
    applyPlayerFlags(false);
  }

  /**
   * Sets two pairs of 0/1 indicators, 253/254 and 251/252, in activeParams. The first flag of a
   * pair means there is something before the current position and the second means there is
   * something after it. A negative limit clears both flags, and a zero position gives (0,1).
   */
  private static void updateStatusFlags() {
    if(headerValue == 0) {
      // Example: if scrollState[6] is nonzero and scrollState[5] is at or past scrollState[7], the
      // result is (1,0); if it is below, the result is (1,1).
      if(scrollState[7] < 0) { activeParams[253] = 0; activeParams[254] = 0; } else
      if(scrollState[6] == 0) { activeParams[253] = 0; activeParams[254] = 1; } else
      {
        if(scrollState[5] >= scrollState[7]) {
          activeParams[253] = 1; activeParams[254] = 0; } else { activeParams[253] = 1; activeParams[254] = 1; };
      };
    } else if(headerValue == 1) {
      // In command state 40 the list shows 6 rows, so the last scroll position is playerState[3]
      // minus 6. For 10 rows that is 4, which gives (1,0).
      if(cmdState == 40) {
        if(listScroll == 0) { activeParams[253] = 0; activeParams[254] = 1; } else
        if(listScroll == playerState[3] - 6) { activeParams[253] = 1; activeParams[254] = 0; } else
        { activeParams[253] = 1; activeParams[254] = 1; };
        // This return skips the 251/252 update below, so in this state those two flags keep their
        // previous values.
        return;
      } else {
        if(centerX <= 0) { activeParams[253] = 0; } else { activeParams[253] = 1; };
        // Example: offset 3 with 5 visible rows out of 8 gives 3+5 = 8, which is not below 8, so
        // flag 254 becomes 0.
        if((centerX+frameLimit) < frameCounter2) { activeParams[254] = 1; } else { activeParams[254] = 0; }
      };
    } else { activeParams[253] = 1; activeParams[254] = 1; }
    if(scrollState[2] < 0) { activeParams[251] = 0; activeParams[252] = 0; } else
    if(scrollState[1] == 0) { activeParams[251] = 0; activeParams[252] = 1; } else
    if(scrollState[0] >= scrollState[2]) { activeParams[251] = 1; activeParams[252] = 0; } else
    { activeParams[251] = 1; activeParams[252] = 1; }
  }

  /**
   * Fills playerState[0xAF] through [0xAF+count-1] with a permutation of 0 to count-1 by rejection
   * sampling. Each slot redraws a random value modulo count until it differs from every earlier
   * slot, so later slots need more draws on average. A count of 0 leaves the slots untouched.
   */
  private static void fillShuffledIndices(int count) {
    int index = 0;
    while(index < count) {
      while(true) {
        playerState[index + 0xAF] = (random.nextInt() & 0xFFFF) % count;
        boolean duplicate = false;
        for(int k = 0; k < index; k++) {
          if(playerState[k + 0xAF] == playerState[index + 0xAF]) { duplicate = true; break; };
        };
        if(!duplicate) { break; };
      };
      index++;
    }
  }

  /**
   * Sets up both sides from the ids array, whose order is home team, home squad, away team, away
   * squad. It marks the user's side with bit 2 of counter 0, while the other side gets idleFlag.
   * It assigns formation line numbers to players, then builds team info and loads rosters for the
   * teams named in gameVars 230/232 and squads 200/201.
   */
  private static void setupFixture(int homeTeam, int homeSquad, int awayTeam, int awaySquad, int extra1, int idleFlag) {
    final int[] ids = new int[] {homeTeam, homeSquad, awayTeam, awaySquad};
    dirty = false;
    if(gameMode == 4) { groupCount = 2; } else { groupCount = 3 - gameVars[4]; };
    FieldState.reset();
    if(gameMode == 1 && subMode == 2) { teamIndex = gameVars[22]; };
    if(gameMode == 4) {
      if(Config.sideChoice == 1) { GameState.setUserSide(0); } else { GameState.setUserSide(1); };
    } else if(gameMode == 2) { GameState.setUserSide(0); };
    for(int side = 0; side < 2; side++) {
      final short[] sideCounters = FieldState.sideStats[side];
      int ki = side << 1;
      int teamId  = ids[ki];
      int squadId = ids[ki+1];
      // A 16-bit little-endian pointer, low byte first. For example, if squadId 3 reads bytes 0x34
      // and 0x01 at offsets 7 and 8, the pointer is 0x0134 = 308. rowPtr is then read the same way
      // from the table after that pointer, indexed by teamId.
      int squadPtr  = teamData[1 + (squadId << 1) + 0] & 0xFF | (teamData[1 + (squadId << 1) + 1] & 0xFF) << 8;
      int rowPtr    = teamData[squadPtr  + 1 + (teamId  << 1) + 0] & 0xFF | (teamData[squadPtr  + 1 + (teamId  << 1) + 1] & 0xFF) << 8;
      sideCounters[14] = (short)(teamData[rowPtr + 29] & 0xFF);
      // Counter 2 starts at 3 and the listed counters start at 0. Counter 0 is only ORed into
      // below, so it keeps any bits it already held.
      sideCounters[2] = 3;
      sideCounters[1] = 0;
      sideCounters[10] = 0;
      sideCounters[7] = 0;
      sideCounters[11] = 0;
      sideCounters[9] = 0;
      sideCounters[16] = 0;
      sideCounters[17] = 0;
      sideCounters[8] = 0;
      sideCounters[12] = 0;
      sideCounters[6] = 0;
      // gameVars[194] selects how the user's side is found. Mode 2 matches playerState (or
      // gameVars[16] when subMode is 2 and playerState[207] is 2). Mode 4 matches saveData bytes 0
      // and 1. Any other value always makes side 0 the user's side.
      if(gameVars[194] == 2) {
        if(subMode == 2 && playerState[207] == 2) {
          if(ids[side<<1] == gameVars[16]) { sideCounters[0] |= 2; GameState.userSide = side; } else
          { sideCounters[0] |= idleFlag; };
        } else {
          if(ids[side<<1] == playerState[0] && ids[(side<<1)+1] == playerState[1]) { sideCounters[0] |= 2; GameState.setUserSide(side); } else
          { sideCounters[0] |= idleFlag; }
        };
      } else if(gameVars[194] == 4) {
        if(ids[side<<1] == saveData[0] && ids[(side<<1)+1] == saveData[1]) { sideCounters[0] |= 2; GameState.setUserSide(side); } else
        { sideCounters[0] |= idleFlag; }
      } else {
        sideCounters[0] |= (short)((side == 0)?2:idleFlag);
      };
      // dirty becomes true only when the user's side plays the team/squad pair in gameVars
      // 241/242, which is the pair recordSeasonStats indexes; that method clears it again.
      if((sideCounters[0] & 2) == 2 && ids[side<<1] == gameVars[241] && ids[(side<<1)+1] == gameVars[242]) { dirty = true; }
      FieldState.playerStats[side][0][50] = 0;
      int slot = 1;
      for(int row = 1; row < MatchEvents.formationLines[sideCounters[4]][0] + 1; row++) {
        for(int col = 0; col < MatchEvents.formationLines[sideCounters[4]][row]; col++) {
          FieldState.playerStats[side][slot++][50] = row;
        }
      };
      // For the user's side in gameMode 1 with subMode 2, slots 11 to 17 take their line from
      // MatchEvents.lineOf applied to activeParams 146 to 152, after loadPlayerRatings runs.
      if(side == GameState.getUserSide()) {
        if(gameMode == 1 && subMode == 2) {
          activeParams[144] = 1;
          loadPlayerRatings(false);
          int slotIndex = 11;
          for(int i = 11+7, k = 0; slotIndex < i; slotIndex++, k++) {
            FieldState.playerStats[side][slotIndex][50] = MatchEvents.lineOf(activeParams[k+146]);
          }
        }
      };
    };
    userIsHome = (GameState.getUserSide() == 0);
    if(gameMode == 4) { userIsHome = (GameState.getUserSide() == 0); };
    final int teamA = gameVars[230];
    final int teamB = gameVars[232];
    final int squadA = gameVars[200];
    final int squadB = gameVars[201];
    int[] info = new int[12];
    buildShirtPixels(teamA, squadA, teamB, squadB, true, false, false);
    // The nested readInt lookups take a table base from entry teamA*4+1, then a row pointer from
    // entry squadA*4+1 within it.
    int rowPtrA = readInt((squadA << 2) + readInt((teamA << 2) + 1) + 1);
    int kitA = 0;
    // The kit is the upper nibble of row byte 27; for example 0x5A gives 5. Mode 4 keeps 0.
    if(gameMode != 4) { kitA = (teamData[rowPtrA+27] >> 4) & 0x0F; };
    // Team id 0xA gets its name and code from formatTextWidth indexed by squad. Other teams decode
    // the name from row bytes 0 to 15, stopping at the first zero byte, and the 3-byte code from
    // offset 16.
    if(teamA == 0xA) {
      formatTextWidth(altNameTexts[0], 0xE5, squadA);
      formatTextWidth(teamAbbrevs[0], 0xEF, squadA);
    } else {
      teamAbbrevs[0] = decodeText(teamData, rowPtrA + 16, 3);
      int nameLen = 0;
      while((nameLen < 16) && ((teamData[rowPtrA+nameLen] & 255) != 0)) { nameLen++; }
      altNameTexts[0] = decodeText(teamData, rowPtrA, nameLen);
    };
    // Index 0 is 1 for the first team and 0 for the second, indices 1 and 2 hold kit values, index
    // 3 holds the side, 5 to 9 hold five colorTable entries, and 10 holds the condition value.
    info[0] = 1;
    // With gameVars[194] equal to 2, a squad other than playerState[0] uses its own kit nibble
    // with variant 1, and the user's squad uses gameVars 202/203. Otherwise the first team takes
    // 202/203 only when the user is home outside mode 4.
    if(gameVars[194] == 2) {
      if(squadA != playerState[0]) { info[1] = (teamData[rowPtrA+27]>>4) & 0x0F; info[2] = 1; } else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    } else {
      if(userIsHome && gameMode != 4) { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; } else
      { info[1] = kitA; if(gameMode == 4) { info[2] = 0; } else { info[2] = (byte)gameVars[203]; }}
    };
    info[3] = 0;
    info[4] = 0;
    for(int idx = 0; idx < 5; idx++) { info[idx+5]  = colorTable[0][idx]; };
    info[10] = getPlayerCondition(teamA, squadA);
    GameState.setTeamInfo(0, info);
    // Skips the 30-byte row header (name, code and bytes 20 to 29) so that loadTeamRoster starts
    // at the player data. Its flag is true for the user's team.
    rowPtrA += 30;
    loadTeamRoster(0, rowPtrA, userIsHome, true);
    int rowPtrB = readInt((squadB << 2) + readInt((teamB << 2) + 1) + 1);
    int kitB = 0;
    if(gameMode != 4) { kitB = (teamData[rowPtrB+27] >> 4) & 0x0F; };
    info[0] = 0;
    if(gameVars[194] == 2) {
      if(squadB != playerState[0]) { info[1] = (teamData[rowPtrB + 27] >> 4) & 0x0F; info[2] = 1; } else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    } else {
      // Mirrors the first team's choice: the second team keeps its own kit when the user is home
      // or in mode 4.
      if(userIsHome || (gameMode == 4)) { info[1] = kitB; if(gameMode == 4) { info[2] = 0; } else { info[2] = (byte)gameVars[203]; }} else
      { info[1] = (byte)gameVars[202]; info[2] = (byte)gameVars[203]; }
    };
    if(teamB == 0xA) {
      formatTextWidth(altNameTexts[1], 0xE5, squadB);
      formatTextWidth(teamAbbrevs[1], 0xEF, squadB);
    } else {
      int nameLen2 = 0;
      while((nameLen2 < 16) && ((teamData[rowPtrB+nameLen2] & 255) != 0)) { nameLen2++; }
      altNameTexts[1] = decodeText(teamData, rowPtrB, nameLen2);
      teamAbbrevs[1] = decodeText(teamData, rowPtrB + 16, 3);
    };
    info[3] = 1;
    info[4] = 0;
    for(int idx = 0; idx < 5; idx++) { info[idx+5]  = colorTable[1][idx]; };
    info[10] = getPlayerCondition(teamB, squadB);
    GameState.setTeamInfo(1, info);
    rowPtrB += 30;
    loadTeamRoster(1, rowPtrB, !userIsHome, true);
    // These writes happen after both info arrays are built, so only later readers of gameVars 200,
    // 202 and 203 see the kit taken from playerState or saveData.
    if(gameVars[194] == 2 && awayTeam == playerState[0]) {
      gameVars[200] = awayTeam;
      gameVars[202] = playerState[205];
      gameVars[203] = playerState[206];
    } else
    if((gameVars[194] == 4) && (awayTeam == saveData[0] && awaySquad == saveData[1])) {
      gameVars[200] = awayTeam;
      gameVars[202] = saveData[2];
      gameVars[203] = saveData[3];
    };
  }

  private static void updateLabels() {
    textCache[0][0] = teamAbbrevs[0].duplicate();
    textCache[0][1] = teamAbbrevs[1].duplicate();
    // Integer possession percentage. For example, 30 and 20 give 30*100/50 = 60 for side 0, and
    // side 1 gets 100 minus that, 40, so the two always total 100. A zero for side 0 skips the
    // division and gives 0 and 100.
    if(FieldState.sideStats[0][7] > 0)
      activeParams[100] = FieldState.sideStats[0][7]*100/(FieldState.sideStats[0][7] + FieldState.sideStats[1][7]); else
      activeParams[100] = 0;
    activeParams[101] = 100 - activeParams[100];
    activeParams[102] = FieldState.sideStats[0][6];
    activeParams[103] = FieldState.sideStats[1][6];
    activeParams[104] = FieldState.sideStats[0][8];
    activeParams[105] = FieldState.sideStats[1][8];
    activeParams[106] = FieldState.sideStats[0][9];
    activeParams[107] = FieldState.sideStats[1][9];
    activeParams[108] = FieldState.sideStats[0][10];
    activeParams[109] = FieldState.sideStats[1][10];
    int paramIdx = 100;
    // Hands activeParams 100 to 109 in order to setPlayerName for rows 2 to 11.
    for(int row = 0; row < 10; row++) { setPlayerName(0, row + 2, activeParams[paramIdx++]); };
    // Builds the text "code, formatted text 0x48, code" and stores it in textCache[0][1],
    // replacing the copy stored there at the start.
    textBuffer2.setLength(0);
    textBuffer2.appendCompact(teamAbbrevs[0]);
    textBuffer2.appendString(" ");
    formatTextWidth(blankText, 0x48, 0);
    textBuffer2.appendCompact(blankText);
    textBuffer2.appendString(" ");
    textBuffer2.appendCompact(teamAbbrevs[1]);
    textCache[0][1] = textBuffer2.duplicate();
    // Rows 10 and 11 receive the two percentages with a percent sign, for example "60%" and "40%".
    for(int row = 0; row < 2; row++) {
      textBuffer2.setLength(0);
      textBuffer2.appendInt(activeParams[row+100]);
      textBuffer2.appendString("%");
      textCache[0][row+10] = textBuffer2.duplicate();
    }
  }

  /**
   * Each team slot owns six shorts starting at teamSlot*6, because base is 6*teamSlot minus 2 and
   * the offsets run from +2 to +7. They count matches, wins, draws and losses (comparing sideStats
   * index 6) and add the user's and the opponent's index-6 values. For example, team 2 uses
   * indices 12 to 17.
   */
  private static void recordSeasonStats() {
    int teamSlot = gameVars[241];
    int squadSlot = gameVars[242];
    int base = teamSlot*6 - 2;
    int side = 1;
    // The user's side is the one whose sideFlags value is 2; side 0 is checked, and otherwise side
    // 1 is used.
    if(FieldState.sideFlags(0) == 2) { side = 0; }
    layoutTable[squadSlot][base + 2]++;
    layoutTable[squadSlot][base + 7] += FieldState.sideStats[side^1][6];
    layoutTable[squadSlot][base + 6] += FieldState.sideStats[side][6];
    if(FieldState.sideStats[side][6] > FieldState.sideStats[side^1][6]) layoutTable[squadSlot][base + 3]++; else
    if(FieldState.sideStats[side][6] < FieldState.sideStats[side^1][6]) layoutTable[squadSlot][base + 5]++; else
    { layoutTable[squadSlot][base + 4]++; }
    dirty = false;
    boolean save = false;
    System.gc();
    // 0xC60 = 3168 bytes, which is 11 squads times 24 teams times 6 shorts times 2 bytes, each
    // short stored high byte first.
    byte[] data = new byte[0xC60];
    int pos = 0;
    for(int t1 = 0; t1 < 11; t1++) {
      for(int t2 = 0; t2 < 24; t2++) {
        for(int t3 = 0; t3 < 6; t3++) {
          data[pos  ] = (byte)(layoutTable[t1][t2*6+t3] >> 8);
          data[pos+1] = (byte)layoutTable[t1][t2*6+t3];
          pos += 2;
        }
      }
    }
    if(!(save = Resources.writeRecord("myteamstats", data, 0xC60))) { save = false; };
  }

  /**
   * Clears player stat indices 6, 52 and 61 and sets index 79 to 25600 for all 18 slots on both
   * sides, then drops the current match reference.
   */
  private static void resetMatchState() {
    for(int side=0; side<2; side++) {
      for(int slot=0; slot<18; slot++) {
        FieldState.playerStats[side][slot][6] = 0;
        FieldState.playerStats[side][slot][52] = 0;
        FieldState.playerStats[side][slot][61] = 0;
        FieldState.playerStats[side][slot][79] = 100 << 8;
      }
    };
    GameState.currentMatch = null;
  }

  /**
   * Reads the resource bytes for key and derives a team colour for the pair in gameVars 241/242.
   * It then rescales every palette entry toward that colour, rewrites the 4-byte checksum and
   * builds a Sprite from the modified bytes.
   */
  private static Sprite loadRecord(String key, boolean fresh) {
    int headerPos = 20;
    int recLen = Resources.lookupValue(key);
    byte[] rgb = new byte[3];
    byte[] recBytes = Resources.readAll(key);
    int rowPtr = readInt((gameVars[241]<<2) + readInt((gameVars[242]<<2) + 1) + 1);
    // kind is the top two bits of row byte 20. The low six bits of bytes 20 and 21 index 4-byte
    // entries that start at teamData[0]*4+1, and the fourth byte of each entry is its tag.
    int kind = (teamData[rowPtr+20]>>6)&3;
    byte first = teamData[(teamData[0]<<2)+1+3+((teamData[rowPtr+20]&0x3F)<<2)];
    byte second = teamData[(teamData[0]<<2)+1+3+((teamData[rowPtr+21]&0x3F)<<2)];
    // When kind is 1, the second colour is used if the first tag is 1, or if the first tag is 0
    // and the second tag is not 1; for example, tags 0 and 2 select the second colour.
    if(kind == 1) {
      if(first == 0) {
        if(second != 1) { headerPos = 21; first = second;};
      } else
      if(first == 1) { headerPos = 21; first = second;};
    };
    int packed = readInt((teamData[0]<<2)+1+((teamData[rowPtr+headerPos]&0x3F)<<2)) & 0x00FFFFFF;
    // Splits the 24-bit colour with the highest byte first, so 0x336699 gives 0x33, 0x66 and 0x99;
    // tag 8 adds 40 to each channel.
    for(int k = 0; k < 3; k++) {
      rgb[k] = (byte)(packed >> (8*(2-k)));
      if(first == 8) rgb[k] += 40;
    };
    if(fresh) {
      gameVars[193] = 1;
      dirtyScreen = false;
    };
    // Only a fresh load reacts to a blend result of 190 or more: it clears gameVars[193], sets
    // dirtyScreen and darkens the colour before tinting.
    if(blend(rgb[0]&255, rgb[1]&255, rgb[2]&255) >= 190) {
      if(fresh) {
        gameVars[193] = 0;
        dirtyScreen = true;
        darkenColor(rgb);
      }
    };
    // tint each palette entry with the team colour
    int pos = Sprite.paletteOffset(recBytes, recLen);
    // The entry count is the byte five before the palette start divided by 3.
    int count = (recBytes[pos-5]&0xFF)/3;
    int n = 0;
    while(n < count) {
      // The first byte of an entry picks the branch for all three channels. Values up to 128 scale
      // from black to the colour, so 64 gives half of it. Higher values blend from the colour to
      // 255; for example, colour 100 and value 192 give scale 310 and 77+100 = 177.
      if((recBytes[pos] & 0xFF) <= 128) {
        for(int ch = 0; ch < 3; ch++) {
          recBytes[pos+ch] = (byte)(((rgb[ch]&0xFF)*(recBytes[pos+ch]&0xFF))/128);
        }
      } else
      {
        for(int ch = 0; ch < 3; ch++) {
          int scale = (255 - (rgb[ch]&0xFF) << 8) / 128;
          recBytes[pos+ch] = (byte)(((recBytes[pos+ch]&0xFF) - 128) * scale >> 8);
          recBytes[pos+ch] += rgb[ch];
        }
      };
      pos += 3;
      n++;
    };
    // The checksum from offset 41 is stored big-endian in the four bytes at 41 plus three times
    // the entry count.
    int crc = Sprite.checksum(recBytes, 41);
    recBytes[41+n*3]   = (byte)(crc >>> 24);
    recBytes[41+n*3+1] = (byte)(crc >> 16);
    recBytes[41+n*3+2] = (byte)(crc >> 8);
    recBytes[41+n*3+3] = (byte)(crc);
    return Sprite.create(key, recBytes, null, 1, count, 1, false);
  }

  /**
   * Records team, squad and status in gameVars 206, 207 and 253, advances to state 28, stores
   * paramValue in activeParams[4] and finally calls setLastPair(37, 29).
   */
  private static void startMatch(int teamId, int squadId, int otherTeamId, int otherSquadId, int statusFlag, int extraOption, int extraMode, int highByte, int paramValue) {
    gameVars[206] = teamId;
    gameVars[207] = squadId;
    gameVars[253] = statusFlag;
    advanceState(28);
    activeParams[4] = paramValue;
    activeParams[3] = -1;
    if(highByte > 0) {
      activeParams[3] |= highByte << 24;
    };
    setLastPair(37, 29);
  }

  /**
   * Reads back the big-endian layout that recordSeasonStats writes. It returns 0 on success and 1
   * if the record is missing or any exception occurs. A read that fails partway keeps the entries
   * already decoded.
   */
  private static int loadSeasonStats() {
    boolean fail = false;
    try {
      byte[] data = null;
      if((data = Resources.readRecord("myteamstats")) != null) {
        int pos = 0;
        for(int t1 = 0; t1 < 11; t1++) {
          for(int t2 = 0; t2 < 24; t2++) {
            for(int t3 = 0; t3 < 6; t3++) {
              layoutTable[t1][t2*6+t3] = (short)((data[pos]&255)<<8 | (data[pos+1]&255));
              pos += 2;
            }
          }
        }
      } else
      { fail = true; }
    } catch(Exception ex) { fail = true; }
    System.gc();
    return fail ? 1 : 0;
  }

  /**
   * Clears both bots' flagRush and the committed tile flags, and counts a finished match when
   * gameVars[1] is positive. Mode 4 zeroes the side scores and tallies, while other modes store
   * progress. It then saves the user's formation and switches to screen 6 and the next state,
   * which is defaultLevel or 0x10 when defaultLevel is negative.
   */
  private static void prepareNextMatch() {
    Bot firstBot = GameState.bots[0];
    GameState.bots[1].flagRush = false;
    firstBot.flagRush = false;
    TileFlags.committedFlags = 0;
    if(gameVars[1] > 0) {
      GameState.setMatchCount(++GameState.matchCount);
      gameVars[1] = 0;
    };
    if(gameMode == 4) {
      int pos = 0;
      byte[] bs = new byte[26];
      for(int j = 0; j < 6; j++) {
        bs[pos]   = (byte)(pairScores[GameState.getUserSide()][j] >>> 24);
        bs[pos+1] = (byte)(pairScores[GameState.getUserSide()][j] >> 16);
        bs[pos+2] = (byte)(pairScores[GameState.getUserSide()][j] >> 8);
        bs[pos+3] = (byte)(pairScores[GameState.getUserSide()][j]);
        pos += 4;
      };
      bs[pos]   = (byte)doneCounts[GameState.getUserSide()];
      bs[pos+1] = (byte)FieldState.sideStats[GameState.getUserSide()][4];
      for(int i = 0; i < 2; i++) {
        Config.sideScores[i] = 0;
        Config.homeTally = Config.awayTally = 0;
      }
    } else {
      GameState.storeProgress();
    };
    MatchEvents.storeFormation(GameState.getUserSide(), FieldState.sideStats[GameState.getUserSide()][4]);
    Config.setScreen(6);
    if(defaultLevel >= 0) advanceState(defaultLevel); else
    advanceState(0x10);
    redrawFlag = 0;
  }

  /**
   * Fills candidateList with candidateCount distinct entries of the form sub shifted left by 8 OR
   * pick, each with a condition of at most maxCost. The do-while only ends once that many distinct
   * qualifying pairs have been drawn.
   */
  private static void pickCandidates(int maxCost) {
    int count = 0;
    do { int pick;
      // In the promotion case pick is playerState[1] rounded down to even plus playerState[2]; for
      // example, 5 and 1 give 4+1 = 5. Without it, all but the last candidate map gameVars[16] to
      // a fixed pick, and the last one is random from 0 to 9.
      if(playerState[200] != 0 && playerState[207] != 1) pick = (playerState[1]/2 << 1) + playerState[2]; else
      if((playerState[200] == 0) && (count < candidateCount-1)) {
        switch(gameVars[16]) {
          case 2:
            pick = 3;
            break;
          case 8:
            pick = 7;
            break;
          case 1:
            pick = 1;
            break;
          case 3:
            pick = 5;
            break;
          case 4:
            pick = 9;
            break;
          default:
            pick = (MathUtil.nextRandom()&0xFF)%10;
        };
      } else pick = MathUtil.abs(MathUtil.nextRandom()%10);
      int rowPtr = readInt( (pick<<2)+1 );
      byte rowLen = teamData[rowPtr];
      int sub = (MathUtil.nextRandom()&0xFF)%rowLen;
      // In the promotion case the table entry replaces both values: the low nibble becomes pick
      // and the remaining high bits become sub.
      if(playerState[200] != 0 && playerState[207] != 1) { pick = promotionTable[playerState[2]][sub]&0xF; sub = promotionTable[playerState[2]][sub]>>4; };
      if(getPlayerCondition(pick, sub) <= maxCost) {
        boolean dupFound = false;
        // Rejects the pair already held in playerState 1 and 0 when playerState[200] is 1, as well
        // as any pair already in the list.
        if(playerState[200] == 1 && playerState[1] == pick && playerState[0] == sub) { dupFound = true; }
        for(int k = 0; k < count; k++) {
          if(sub == candidateList[k]>>8 && pick == (candidateList[k]&0xFF)) { dupFound = true; }
        }
        if(!dupFound) { candidateList[count++] = (sub<<8)|pick; }
      }
    } while(count != candidateCount);
  }

  /**
   * Mode 1 writes gameVars 18 to 20 high byte first into nameBytes 0 to 11, and other modes copy
   * saveData 31 to 46 into nameBytes 0 to 15.
   */
  private static void packFormBytes() {
    int pos = 0;
    if(gameMode == 1) {
      int i = 0;
      while(i < 12) {
        nameBytes[i]   = (byte)(gameVars[pos+18]>>>24);
        nameBytes[i+1] = (byte)(gameVars[pos+18]>>16);
        nameBytes[i+2] = (byte)(gameVars[pos+18]>>8);
        nameBytes[i+3] = (byte)(gameVars[pos+18]);
        pos++;
        i += 4;
      };
    } else {
      for(int i = 0; i < 16; i++) { nameBytes[i] = saveData[i+31]; }
    }
  }
}
