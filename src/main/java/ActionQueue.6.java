/*
 * Holds static state shared by the menu and match screens, and turns screen commands into prepared
 * data. handleCommand is the single entry point. It refreshes status flags, then branches on a
 * command group (1, 2 or 3) and a screen parameter. It fills activeParams and textCache, which the
 * screen then reads, drawing on gameVars, playerState, saveData and FieldState. Many branches also
 * save progress or rebuild shirt sprites, so the shared arrays must already be allocated when a
 * command arrives. getTeamValue reads one per-player value from FieldState for either side.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ActionQueue
{

	/**
	 * One row of six per side; cases 31 and 45 replace a row with the array computeStatAverages
	 * returns for that side's team and kit.
	 */
	private static int[][] frameIndices = new int[2][6];

	/**
	 * Per-side kit offsets, each 0 or 4, set by the clash check in case 45; the non-clamped branch
	 * of case 0 resets both to 0.
	 */
	private static int[] flashState = new int[2];

	/**
	 * Indexed record: 201 counts rounds against the total in 3, 207 holds a phase value 0, 1 or 2
	 * that case 36 moves through, and 5 to 22 hold an order reset to 0..17.
	 */
	private static int[] playerState;

	private static Image backgroundImage;

	private static Graphics graphics;

	private static Random random;

	/**
	 * Starts at -1; command 2 with param 1 copies it into gameVars[2].
	 */
	public static int currentLevel = -1;

	/**
	 * Passed to saveMenu when case 36 saves.
	 */
	public static int menuState;

	private static StringBuffer textBuffer;

	private static byte[] scriptData;

	private static byte[] dataBlobB;

	private static int[][] matchGrid = new int[8][4];

	public static int[] hintPair = new int[2];

	/**
	 * Slots 0 and 1 hold per-side shirt sprites, 10 the selection shirt, and slot 25 supplies the
	 * frame size used for blockCache.
	 */
	private static Sprite[] imageCache;

	private static byte[] digitBuffer;

	private static TextBuffer currentSprite;

	/**
	 * Set by case 36: -1 when neither end branch ran, 0 when entrants were registered, 1 when
	 * gameVars[68] was below 80.
	 */
	private static int pendingAction;

	/**
	 * Seven values that case 41 turns into labels and weighted points.
	 */
	private static int[] statValues = new int[7];

	private static int[] counters = new int[6];

	/**
	 * Cleared for all six entries, together with barCounters, when case 39 runs with
	 * playerState[207] not 2.
	 */
	private static int[] damageCap = new int[6];

	private static int[] barCounters = new int[6];

	/**
	 * Eighteen entries, loaded from the stored "cupform" data when case 34 resumes.
	 */
	public static int[] formValues = new int[18];

	private static short[] shortTable;

	/**
	 * Shared indexed store; case 0 treats 230 and 232 as team ids and 200 and 201 as kit ids, and
	 * 205 == 1 makes several cases start from the preset pair in 242 and 241.
	 */
	public static int[] gameVars;

	/**
	 * Output block the current screen reads; each case fills its own indices, so an index means
	 * whatever the screen being built expects.
	 */
	public static int[] activeParams;

	/**
	 * Counts are stored with the 0x80 bit set, so a count of 3 becomes 0x83; the count must fit in
	 * the low seven bits.
	 */
	private static byte[] flags;

	private static int cursor;

	private static int defaultScreen;

	public static int cmdState;

	/**
	 * Only index 7 is used here, lowered by cases 22, 26 and 27 by amounts derived from round and
	 * entrant counts.
	 */
	private static int[] buffA = new int[10];

	private static boolean active = false;

	private static Image backgroundImage2;

	/**
	 * Scratch builder reused across cases; results are stored with duplicate() because the next
	 * case clears it with setLength(0).
	 */
	public static TextBuffer textBuffer2 = new TextBuffer(500, 0);

	/**
	 * Two rows of labels, read by slot; cases overwrite or reformat slots in place.
	 */
	public static TextBuffer[][] textCache;

	private static TextBuffer digitText;

	public static TextBuffer[] teamAbbrevs = new TextBuffer[2];

	public static TextBuffer[] altNameTexts = new TextBuffer[2];

	/**
	 * Loaded as 256 values from "cupplrstats"; entries are tested with mask 0x1f8 (bits 3 to 8),
	 * and positions 61 to 72 feed case 20.
	 */
	public static int[] slotFlags;

	private static boolean busyFlag = false;

	/**
	 * Scratch label holding a suffix before it is appended to textBuffer2.
	 */
	public static TextBuffer blankText = new TextBuffer();

	private static byte[] dataBlob;

	private static byte[][] cellGrid;

	private static int[][] colorTable;

	private static byte[][] graphicsRegions;

	private static byte[] selShirtData;

	/**
	 * Frames built in case 30 from the face frames picked by activeParams[3].
	 */
	private static int[][] blockCache;

	private static byte selectedIndex = ((byte)(-1));

	/**
	 * The three numbers case 6 joins with dots.
	 */
	private static int[] versionParts = { 0, 0, 0 };

	public static int gameMode;

	public static int subMode;

	public static int leaguePosition;

	private static int cellStart;

	private static int cellEnd;

	private static int cellMax;

	private static int cellCount;

	/**
	 * Chooses case 0's branch: when set, the shown team comes straight from the user's side and
	 * setupMatchTeams is not called.
	 */
	public static boolean clampOffsets = false;

	protected static int choiceIndex;

	public static boolean[] conditionFlags = new boolean[13];

	private static boolean adjustFlag;

	/**
	 * Entrant counts picked by gameVars[25] in case 32; each divided by 8 gives the page count, so
	 * 32 gives 4 pages.
	 */
	private static byte[] bitWidths = { 8, 16, 32 };

	/**
	 * Eighteen entries reset to 25600 in cases 16, 17 and 44, and loaded from "cupfatigue" on
	 * resume.
	 */
	public static int[] fatigueLevels;

	/**
	 * Per-team rows read six entries at a time after loadTeamLayout, as traced under param 15.
	 */
	private static short[][] layoutTable;

	/**
	 * Chooses which of activeParams[158] and [159] case 0 sets to 1.
	 */
	private static boolean swapSelection = false;

	/**
	 * True when the main shirt colour's brightness is at least 190.
	 */
	private static boolean lightShirt = false;

	private static int candidateCount = 0;

	/**
	 * Entries hold the team in the low byte and the second value above it, so 0x0305 unpacks to
	 * team 5 and value 3.
	 */
	private static int[] candidateList;

	private static int cupTick = 0;

	private static boolean enemyFlag = false;

	private static boolean initialized = false;

	private static int[][] promotion = new int[2][24];

	private static byte[] byteBuffer = new byte[24];

	private static byte[] nameBytes;

	/**
	 * Number of name bytes entered; case 30 resets it and case 32 reads that many.
	 */
	private static int inputLength;

	private static int lastFrameTime;

	private static byte[][] cellGrid2;

	/**
	 * Stored state read by index: 4 the entrant count, 5 to 22 the order copied into
	 * boardOrder[0], 26 a column offset into cellGrid2, and 30 a count whose half is the number of
	 * pairs in case 27.
	 */
	private static byte[] saveData;

	public static TextBuffer currentText;

	/**
	 * Entrants filled so far, shown as completedCount/saveData[4].
	 */
	private static int completedCount;

	private static TextBuffer[] cellTexts;

	/**
	 * Entries packed as high << 8 | low, -1 when empty; 2560 | n therefore means high value 10 and
	 * low value n.
	 */
	private static int[] assigned;

	/**
	 * 1-based page shown; page p lists cellTexts[8(p-1)] to [8(p-1)+7].
	 */
	private static int difficulty;

	private static int maxDifficulty;

	private static int scrollOffset;

	private static int scrollIndex;

	private static int[][] pairScores;

	/**
	 * Row 0 holds eighteen slot ids; case 34 treats positions 0 to 10 as starters and 11 to 17 as
	 * bench.
	 */
	public static int[][] boardOrder;

	private static int[][] positionGrid;

	public static int[] teamChoice;

	public static int userTeamId;

	private static TextBuffer[] buttonTexts;

	private static int[][] lastPositions;


	/**
	 * Control leaves in three ways. break dispatch and return end the method, since nothing
	 * follows the outer switch. break randomTeams (params 15 to 17) skips the refresh and runs the
	 * layout step after the block. A plain break out of the param switch (params 36 to 38) runs
	 * refreshBoard and setupMatchTeams, and the break after them exits.
	 */
	private static void handleCommand(int code, int param)
	{
		updateStatusFlags();
		dispatch:
		switch(code)
		{
			case 1:
				randomTeams:
				{
					switch(param)
					{
						case -42:
							for(int i = 0; i < 6; i++)
								textCache[0][i] = new TextBuffer("");
							break dispatch;
						case -41:
							gameMode = 4;
							break dispatch;
						case -38:
						case -37:
						case -36:
						case -35:
						case 9:
							break dispatch;
						case -31:
							if(Config.pendingScreen == -1 && Config.screenMode != 1)
								break dispatch;
							return;
						case 0:
						{
							// gameMode picks where the pair in activeParams[1] and [2] comes from:
							// playerState for 1, gameVars for 2 and 4, saveData for 5; other modes
							// leave them.
							switch(gameMode)
							{
								case 1:
									activeParams[1] = playerState[205];
									activeParams[2] = playerState[206];
									break;
								case 2:
								case 4:
									activeParams[1] = gameVars[202];
									activeParams[2] = gameVars[203];
									break;
								case 5:
									activeParams[1] = saveData[2];
									activeParams[2] = saveData[3];
									break;
								default:
									break;
							}
							// Clamped path: side 1 shows team 232 with kit 201 written to
							// activeParams[4], and other sides show team 230 with the kit already
							// in activeParams[4].
							if(clampOffsets)
							{
								int teamId;
								if(GameState.userSide() == 1)
								{
									activeParams[4] = gameVars[201];
									loadSpriteFile(0, gameVars[232]);
									teamId = gameVars[232];
								} else
								{
									teamId = gameVars[230];
									loadSpriteFile(0, gameVars[230]);
								}
								// activeParams[3] records which branch ran: 121 here, 111 in the
								// other.
								activeParams[3] = 121;
								buildShirtPixels(teamId, activeParams[4], -1, -1, false, true, true);
								imageCache[10] = Sprite.create("/teamselshirt.png", selShirtData, 0, 13, 1, false);
							} else
							{
								// adjustFlag picks the shown side: gameVars 230 and 200 when set,
								// 232 and 201 otherwise.
								setupMatchTeams();
								int teamId = adjustFlag ? gameVars[230] : gameVars[232];
								int kitId = adjustFlag ? gameVars[200] : gameVars[201];
								activeParams[4] = kitId;
								loadSpriteFile(0, teamId);
								activeParams[3] = 111;
								flashState[1] = 0;
								flashState[0] = 0;
								buildShirtPixels(teamId, activeParams[4], -1, -1, false, true, true);
								imageCache[10] = Sprite.create("/teamselshirt.png", selShirtData, 0, 13, 1, false);
							}
							// brightness of the shirt's main colour
							if(colorBrightness(colorTable[0][0] >> 16 & 0xff, colorTable[0][0] >> 8 & 0xff, colorTable[0][0] & 0xff) >= 190)
								lightShirt = true;
							else
								lightShirt = false;
							// Default 0; set to 3 below when a pending swap targets a player in
							// board slots 0 to 10.
							activeParams[10] = 0;
							if(swapSelection)
							{
								activeParams[158] = 1;
								activeParams[159] = 0;
							} else
							{
								activeParams[158] = 0;
								activeParams[159] = 1;
							}
							activeParams[145] = 1;
							activeParams[143] = 0;
							initTeamSelection();
							loadPlayerRatings(false);
							if(hasPendingSwap() && boardOrder[0][FieldState.eventInfo[9]] < 11)
							{
								activeParams[9] = FieldState.eventInfo[9];
								activeParams[10] = 3;
								break dispatch;
							}
							return;
						}
						case 6:
							textBuffer2.setLength(0);
							// Builds a label such as "1.2.3" and stores a copy, since textBuffer2
							// is reused.
							textBuffer2.appendString(new StringBuffer().append(versionParts[0]).append(".").append(versionParts[1]).append(".").append(versionParts[2]).toString());
							textCache[0][0] = textBuffer2.duplicate();
							break dispatch;
						case 7:
							activeParams[0] = cellStart;
							activeParams[1] = cellEnd;
							activeParams[2] = 0;
							// Stored with the 0x80 bit set, so a count of 5 becomes 0x85.
							flags[2] = ((byte)(cellCount | 0x80));
							activeParams[3] = cellMax;
							break dispatch;
						case 8:
							activeParams[0] = cellStart;
							activeParams[3] = cellMax;
							// Unlike case 7, this resets the count.
							cellCount = 0;
							break dispatch;
						case 10:
							subMode = 0;
							activeParams[1] = 0;
							break dispatch;
						case 11:
						case 12:
							switch(gameMode)
							{
								case 1:
									if(subMode == 1)
									{
										formatTextWidth(textCache[0][0], 36, 0);
										formatTextWidth(textCache[0][1], 116, 0);
										return;
									}
									formatTextWidth(textCache[0][0], 81, 0);
									formatTextWidth(textCache[0][1], 118, 0);
									return;
								case 5:
									formatTextWidth(textCache[0][0], 82, 0);
									formatTextWidth(textCache[0][1], 117, 0);
									break;
								default:
									break;
							}
							break dispatch;
						case 14:
							// User side's team choice: slot 0 gets the secondary cell, slot 1 the
							// primary.
							textCache[0][0] = getSlotCell(getSecondary(GameState.userSide(), teamChoice[GameState.userSide()]), true);
							textCache[0][1] = getSlotCell(getPrimary(GameState.userSide(), teamChoice[GameState.userSide()]), true);
							break dispatch;
						case 15:
							break randomTeams;
						case 16:
						case 17:
						{
							random.nextInt();
							// With gameVars[205] == 1 the first team and kit come from 242 and
							// 241; otherwise both pairs are drawn at random.
							if(gameVars[205] == 1)
							{
								activeParams[0] = gameVars[242];
								activeParams[1] = gameVars[241];
								// Team index is 0..4. readInt at 4*team + 1 gives the dataBlob
								// offset of that team's entry count, and the second value is drawn
								// below that count, so a count of 6 yields 0..5.
								activeParams[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int num0 = readInt((activeParams[2] << 2) + 1);
								byte b0 = dataBlob[num0];
								activeParams[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % b0;
							} else
							{
								activeParams[0] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int num1 = readInt((activeParams[0] << 2) + 1);
								byte b1 = dataBlob[num1];
								activeParams[1] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % b1;
								activeParams[2] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								int num2 = readInt((activeParams[2] << 2) + 1);
								byte b2 = dataBlob[num2];
								activeParams[3] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % b2;
							}
							for(int i = 0; i < 18; i++)
								fatigueLevels[i] = 25600;
							break randomTeams;
						}
						case 18:
							formatTextWidth(textCache[0][5], 375, playerState[4]);
							gameMode = 1;
							loadSeason();
							setupMatchTeams();
							break dispatch;
						case 20:
							activeParams[5] = 0;
							activeParams[6] = 1;
							loadPlayerNames(0, playerState[2], true);
							// Positions 61 to 72 fill activeParams 0 to 11; the four at 62, 64, 68
							// and 72 go through findPieceIndex first.
							activeParams[0] = slotFlags[61];
							activeParams[2] = slotFlags[63];
							activeParams[4] = slotFlags[65];
							activeParams[5] = slotFlags[66];
							activeParams[6] = slotFlags[67];
							activeParams[8] = slotFlags[69];
							activeParams[9] = slotFlags[70];
							activeParams[10] = slotFlags[71];
							activeParams[11] = findPieceIndex(slotFlags[72]);
							activeParams[7] = findPieceIndex(slotFlags[68]);
							activeParams[3] = findPieceIndex(slotFlags[64]);
							activeParams[1] = findPieceIndex(slotFlags[62]);
							// Flags 12 to 15 follow the values: 12 and 13 need a positive value,
							// 14 and 15 need at least -100, so -100 gives 1 and -101 gives 0.
							if(activeParams[2] <= 0)
								activeParams[13] = 0;
							else
								activeParams[13] = 1;
							if(activeParams[0] <= 0)
								activeParams[12] = 0;
							else
								activeParams[12] = 1;
							if(activeParams[4] < -100)
								activeParams[14] = 0;
							else
								activeParams[14] = 1;
							if(activeParams[8] < -100)
								activeParams[15] = 0;
							else
								activeParams[15] = 1;
							break dispatch;
						case 22:
							activeParams[9] = playerState[201];
							// With 20 rounds buffA[7] drops by 4; with 24 it is unchanged.
							buffA[7] -= 24 - playerState[3];
							listPromotions();
							sortPlayersByRating();
							break dispatch;
						case 24:
						{
							playerState[200] = 0;
							playerState[201] = 0;
							saveSquadData();
							sortPlayersByRating();
							// Index 0 is the top of the sorted table and gets text 201; any other
							// index shows its 1-based rank plus a suffix from text 225.
							if((leaguePosition = findSortedIndex(playerState[0])) != 0)
							{
								textBuffer2.setLength(0);
								textBuffer2.appendInt(leaguePosition + 1);
								int classId = leaguePosition + 1;
								// classId is at least 2 here; 2 and 3 take suffix entries 1 and 2,
								// and 4 and above share entry 3, so index 6 gives "7" plus entry
								// 3.
								if(classId < 4)
								{
									formatTextWidth(blankText, 225, classId - 1);
									textBuffer2.appendCompact(blankText);
								} else
								{
									formatTextWidth(blankText, 225, 3);
									textBuffer2.appendCompact(blankText);
								}
								textCache[0][20] = textBuffer2.duplicate();
								activeParams[0] = 1;
							} else
							{
								formatTextWidth(textCache[0][20], 201, playerState[1]);
								activeParams[0] = 0;
							}
							return;
						}
						case 25:
							saveData[25] = 0;
							saveState();
							textCache[0][0] = readAsciiString(nameBytes, 0, 16);
							if(isUnmatched(saveData[0], saveData[1]))
								activeParams[0] = 1;
							else
								activeParams[0] = 0;
							break dispatch;
						case 26:
							if(busyFlag)
								recordSeasonStats();
							activeParams[5] = 0;
							activeParams[6] = 1;
							buildRoundRobin(playerState[201], playerState[3]);
							// Half the shortfall below 24 rounds: 20 rounds lowers buffA[7] by 2.
							buffA[7] -= (24 - playerState[3]) / 2;
							loadPlayerNames(0, playerState[2], true);
							// Both scores are packed into one int, side 0 in the low 16 bits, so 2
							// and 1 give 0x00010002.
							recordMatchResults(FieldState.counters[0][6] | FieldState.counters[1][6] << 16);
							activeParams[0] = 0;
							// Set when the next round is the last: round index 18 of 20 gives 19
							// >= 19.
							if(playerState[201] + 1 >= playerState[3] - 1)
								activeParams[0] = 1;
							// Saves once per Config.roundSaved. The round is raised only for the
							// save, so the stored record points at the next round while memory
							// keeps the current one.
							if(!Config.roundSaved)
							{
								playerState[201]++;
								saveSquadData();
								playerState[201]--;
								Config.roundSaved = true;
								break dispatch;
							}
							return;
						case 27:
						{
							int pos = 0;
							assignPairs(FieldState.counters[0][6] | FieldState.counters[1][6] << 16);
							// saveData[30] >> 1 pairs; with 8 the loop builds four and fills
							// activeParams 12/13, 16/17, 20/21 and 24/25.
							for(int i = 0; i < saveData[30] >> 1; i++)
							{
								// Each pair takes the next two positions findFirstValid returns,
								// and pos moves past both.
								int home = pos = findFirstValid(pos);
								pos = findFirstValid(pos + 1);
								int away = pos;
								pos++;
								textCache[0][i] = cellTexts[home].duplicate();
								textCache[1][i] = cellTexts[away].duplicate();
								// Scores come from column 3 + saveData[26] of cellGrid2.
								activeParams[(i << 2) + 12] = cellGrid2[home][3 + saveData[26]];
								activeParams[(i << 2) + 13] = cellGrid2[away][3 + saveData[26]];
								activeParams[i + 74] = 1;
							}

							// Four pairs lower buffA[7] by 12; the min keeps the drop at most 16.
							buffA[7] -= MathUtil.min(16 - (saveData[30] >> 1), 16);
							refreshBracket();
							// A single remaining entry also sets the flag.
							if(isUnmatched(saveData[0], saveData[1]) || saveData[30] == 1)
								activeParams[0] = 1;
							break dispatch;
						}
						case 30:
						{
							inputLength = 0;
							// Clears the first 12 name bytes; other cases read 16.
							for(int i = 0; i < 12; i++)
								nameBytes[i] = 0;

							textCache[0][0] = new TextBuffer("");
							// Time base for the entry screen, truncated to int.
							lastFrameTime = (int)System.currentTimeMillis();
							formatTextWidth(textCache[0][1], 52, activeParams[3] + 1);
							blockCache = MatchEvents.buildFrames(MatchEvents.faceFrames[activeParams[3]], 1, imageCache[25].frameWidth(0), imageCache[25].frameHeight(0), 0, 0);
							loadPlayerNames(1, 10, false);
							break dispatch;
						}
						case 31:
						{
							cupTick = 0;
							if(playerState[200] == 0)
							{
								candidateCount = 3;
								formatTextWidth(textCache[0][10], 110, 0);
								gameVars[68] = 50;
							} else
							{
								candidateCount = 3;
								setLastPair(379, 380);
								formatTextWidth(textCache[0][10], 381, 0);
							}
							flags[1] = ((byte)(candidateCount | 0x80));
							candidateList = new int[candidateCount];
							// Fills candidateList, sized just above, from gameVars[68] + 10, which
							// is 60 when the first branch set gameVars[68] to 50.
							pickCandidates(gameVars[68] + 10);
							int side;
							activeParams[0] = side = candidateList[0] & 0xff;
							activeParams[10] = activeParams[1] = candidateList[0] >> 8;
							boolean sameGroup = false;
							// Team ids 2k and 2k+1 share a group because integer halving maps 4
							// and 5 both to 2; in that case the side shown depends on whether
							// findSlot finds the pair.
							if(playerState[200] == 1 && activeParams[0] / 2 == playerState[1] / 2)
							{
								sameGroup = true;
								if(findSlot(activeParams[0], activeParams[1]) != -1)
								{
									side = playerState[2];
								} else
								{
									// XOR with 1 turns side 0 into 1 and side 1 into 0.
									side = playerState[2] ^ 1;
								}
							}
							setPlayerName(0, 0, 1);
							setPlayerName(0, 1, candidateCount);
							loadPlayerNames(1, side, sameGroup);
							buildShirtPixels(activeParams[0], activeParams[1], activeParams[2], activeParams[3], false, true, false);
							imageCache[0] = Sprite.create("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
							loadSpriteFile(0, activeParams[0]);
							frameIndices[0] = computeStatAverages(activeParams[0], activeParams[1]);
							if(sameGroup)
							{
								// Only for a same-group pairing is activeParams[10] replaced by
								// fixtureSide; otherwise it keeps the unpacked second value.
								activeParams[10] = fixtureSide(activeParams[0], activeParams[1], side);
								break dispatch;
							}
							return;
						}
						case 32:
						{
							ScrollState.offset = 0;
							ScrollState.index = 0;
							completedCount = 0;
							// gameVars[25] of 0, 1 or 2 picks 8, 16 or 32 entrants; 16 gives
							// maxDifficulty 2 and the label "1/2".
							saveData[4] = (byte)bitWidths[gameVars[25]];
							difficulty = 1;
							maxDifficulty = saveData[4] >> 3;
							textCache[1][7] = readAsciiString(nameBytes, 0, inputLength);
							textCache[1][9] = new TextBuffer(new StringBuffer().append(difficulty).append("/").append(maxDifficulty).toString());
							// All 32 cells get the default label from text 336 and no assignment.
							for(int i3 = 0; i3 < 32; i3++)
							{
								formatTextWidth(cellTexts[i3], 336, 0);
								assigned[i3] = -1;
							}
							for(int i3 = 0; i3 < 8; i3++)
								textCache[1][i3 + 10] = cellTexts[(difficulty - 1 << 3) + i3].duplicate();
							if(gameVars[27] == 1)
								flags[0] = ((byte)-118);
							activeParams[10] = 1;
							if(gameVars[205] == 1)
							{
								activeParams[0] = gameVars[242];
								activeParams[1] = gameVars[241];
								loadPlayerNames(0, activeParams[0], false);
								loadTeamLayout(false);
								completedCount++;
								// The user's pair becomes entrant 0, packed as team << 8 | kit, so
								// team 3 with kit 2 gives 770.
								assigned[0] = activeParams[0] << 8 | activeParams[1];
								textCache[1][10] = textCache[0][activeParams[1]].duplicate();
								cellTexts[0] = textCache[0][activeParams[1]].duplicate();
							} else
							{
								activeParams[0] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % 5;
								loadPlayerNames(0, activeParams[0], false);
								int num = readInt((activeParams[0] << 2) + 1);
								byte b = dataBlob[num];
								activeParams[1] = MathUtil.abs(MathUtil.nextRandom() & 0xff) % b;
								loadTeamLayout(false);
							}
							textCache[1][8] = new TextBuffer(new StringBuffer().append(completedCount).append("/").append(saveData[4]).toString());
							return;
						}
						case 33:
							textCache[0][0] = readAsciiString(nameBytes, 0, 16);
							resetOrderTables();
							break dispatch;
						case 34:
						{
							// Resumes a stored run: ids, kit offsets and stats come from saveData
							// and the cup files, and adjustFlag makes later screens show team 230.
							currentText = textCache[1][7] = readAsciiString(nameBytes, 0, 16);
							gameVars[194] = 4;
							gameVars[230] = saveData[1];
							gameVars[200] = saveData[0];
							adjustFlag = true;
							saveData[25] = 1;
							loadStats(slotFlags, 256, "cupplrstats", false);
							loadStats(fatigueLevels, 18, "cupfatigue", false);
							loadStats(formValues, 18, "cupform", false);
							// Order slots 0 to 17 come from saveData[5..22].
							for(int i4 = 0; i4 < 18; i4++)
								boardOrder[0][i4] = saveData[i4 + 5];

							// a flagged starter is swapped with a bench player whose role fits, looser on each pass
							for(int i4 = 0; i4 < 18; i4++)
							{
								// Only slots 0 to 10 are checked; a nonzero value under mask 0x1f8
								// starts the search.
								if(i4 < 11 && (slotFlags[boardOrder[0][i4]] & 0x1f8) > 0)
								{
									// The starter's role is read after loading with
									// activeParams[144] = 0, and bench roles after reloading with
									// 1, so the order of these calls matters.
									activeParams[144] = 0;
									loadPlayerRatings(false);
									int role = MatchEvents.roleOf(activeParams[i4 + 11]);
									activeParams[144] = 1;
									loadPlayerRatings(false);
									int slot = 11;
									int tolerance = 0;
									while(true)
									{
										int rejected = 0;
										// A slot is rejected if its id already sits among the
										// first 11, if its own player is flagged, or if canMove
										// refuses the role pair at the current tolerance;
										// rejection moves to the next slot.
										for(int j = 0; j < 11; j++)
										{
											if(boardOrder[0][j] == slot || (slotFlags[boardOrder[0][slot]] & 0x1f8) > 0 || !canMove(role, MatchEvents.roleOf(activeParams[146 + (slot - 11)]), tolerance))
											{
												rejected = 1;
												slot++;
												break;
											}
										}
										// After slot 17 the scan restarts at 11 with a looser
										// tolerance, up to 2.
										if(slot == 18 && tolerance != 2)
										{
											slot = 11;
											tolerance++;
										}
										// The swap is written to both boardOrder and
										// saveData[5..22], so the stored order matches memory.
										if(rejected == 0 || slot >= 18)
										{
											int tmp = boardOrder[0][i4];
											boardOrder[0][i4] = boardOrder[0][slot];
											boardOrder[0][slot] = tmp;
											saveData[i4 + 5] = (byte)boardOrder[0][i4];
											saveData[slot + 5] = (byte)boardOrder[0][slot];
											break;
										}
									}
								}
							}

							refreshSquad(true);
							gameVars[202] = saveData[2];
							gameVars[203] = saveData[3];
							// Values in gameVars 5 to 7 come back from saveData 27 to 29 before
							// teams are set up.
							gameVars[5] = saveData[27];
							gameVars[6] = saveData[28];
							gameVars[7] = saveData[29];
							setupMatchTeams();
							refreshPositions();
							saveState();
							break dispatch;
						}
						case 35:
							scrollOffset = 0;
							scrollIndex = 0;
							resetListing(0);
							break dispatch;
						case 36:
							pendingAction = -1;
							// Runs only after the last round of phase 0.
							if(playerState[201] == playerState[3] - 1 && playerState[207] == 0)
							{
								gameVars[55]++;
								// Only the fourth increment of gameVars[55] ends the run; earlier
								// ones start phase 1 with four rounds and randomized slots.
								if(gameVars[55] == 4)
								{
									// At 80 or more the phase becomes 2: entrant 0 is 2560 |
									// gameVars[16], and seven more distinct values from 0 to 9 are
									// drawn.
									if(gameVars[68] >= 80)
									{
										playerState[207] = 2;
										for(int i = 0; i < 8; i++)
											assigned[i] = -1;

										assigned[0] = 2560 | gameVars[16];
										saveData[4] = 8;
										for(int i = 1; i < 8; i++)
										{
											do
											{
												// A pick is drawn again until isAssigned reports it
												// free.
												int pick = (MathUtil.nextRandom() & 0xff) % 10;
												boolean taken = isAssigned(10, pick);
												if(taken)
												{
													continue;
												}
												assigned[i] = 2560 | pick;
												break;
											} while(true);
										}

										buildEntrySprites();
										playerState[201] = 0;
										registerEntrants(assigned, 8);
										saveState();
										pendingAction = 0;
									} else
									{
										pendingAction = 1;
									}
								} else
								{
									playerState[207] = 1;
									playerState[201] = 0;
									playerState[3] = 4;
									randomizeSlots();
								}
								saveSquadData();
								saveMenu(menuState);
							} else
							if(playerState[201] == playerState[3] - 1 && playerState[207] == 1)
							{
								// Offset (group * 2 + side) * 4 + 1 with group = playerState[1] /
								// 2, so group 1, side 1 reads the count at offset 13.
								int slotIndex = readInt(((playerState[1] / 2 << 1) + playerState[2] << 2) + 1);
								playerState[3] = dataBlob[slotIndex];
								sortPlayersByRating();
								shuffleSlots();
								slotIndex = readInt(((playerState[1] / 2 << 1) + playerState[2] << 2) + 1);
								playerState[3] = dataBlob[slotIndex];
								for(int i = 0; i < 6; i++)
								{
									gameVars[i + 56] = gameVars[i + 33];
									gameVars[i + 39] = 0;
								}

								gameVars[45] = 0;
								gameVars[46] = 0;
								gameVars[47] = 0;
								gameVars[49] = 0;
								gameVars[48] = 0;
								gameVars[71] = 1;
								gameVars[72] = 1;
								// Always an odd count: 20 gives 19, 17 stays 17.
								if((playerState[3] & 1) != 0)
									fillShuffledIndices(playerState[3]);
								else
									fillShuffledIndices(playerState[3] - 1);
								playerState[201] = 0;
								// Clears 120 entries from 25 and 24 from 150, and resets the order
								// at 5..22 to 0..17 before phase 0.
								for(int i = 0; i < 120; i++)
									playerState[i + 25] = 0;

								for(int i = 0; i < 24; i++)
									playerState[i + 150] = 0;

								for(int i = 0; i < 18; i++)
									playerState[i + 5] = i;

								playerState[207] = 0;
							}
							break;
						case 37:
						case 38:
							break;
						case 39:
						{
							activeParams[200] = FieldState.counters[0][6];
							activeParams[201] = FieldState.counters[1][6];
							// Phase 2: scores feed the bracket, and the result picks the next
							// state instead of the screen setup below.
							if(playerState[207] == 2)
							{
								playerState[201]++;
								assignPairs(FieldState.counters[0][6] | FieldState.counters[1][6] << 16);
								refreshBracket();
								saveSquadData();
								boolean z = true;
								// z becomes cellGrid2[i][2] == 1 for the last row whose column 1
								// equals saveData[0]; with no such row it stays true.
								for(int i = 0; i < saveData[4]; i++)
									if(cellGrid2[i][1] == saveData[0])
										z = cellGrid2[i][2] == 1;

								// State 43 when one entry remains or z is false, otherwise 36.
								if(saveData[30] == 1 || !z)
									advanceState(43);
								else
									advanceState(36);
								return;
							}
							updateTeams();
							for(int i = 0; i < 6; i++)
							{
								damageCap[i] = 0;
								formatTextWidth(textCache[1][i + 0], 29, 0);
								setPlayerName(1, i + 6, gameVars[i + 33]);
								barCounters[i] = 0;
							}
							return;
						}
						case 40:
							refreshBoard();
							setupSequence();
							break dispatch;
						case 41:
							activeParams[200] = FieldState.counters[0][6];
							activeParams[201] = FieldState.counters[1][6];
							updateTeams();
							setPlayerName(0, 0, statValues[2]);
							setPlayerName(0, 1, statValues[3]);
							setPlayerName(0, 2, statValues[0]);
							setPlayerName(0, 3, statValues[1]);
							setPlayerName(0, 4, statValues[5]);
							setPlayerName(0, 5, statValues[6]);
							setPlayerName(0, 6, statValues[4]);
							// Weighted points; statValues[5] = 67 gives 67 / 10 * 5 = 30, the
							// remainder dropped.
							activeParams[100] = statValues[2] * 10;
							activeParams[101] = statValues[3] * 5;
							activeParams[102] = statValues[0] * 5;
							activeParams[103] = statValues[1] * 5;
							activeParams[104] = statValues[5] / 10 * 5;
							activeParams[105] = statValues[6] * 5;
							activeParams[106] = statValues[4] * 5;
							break dispatch;
						case 42:
						{
							activeParams[200] = FieldState.counters[0][6];
							activeParams[201] = FieldState.counters[1][6];
							int side = GameState.userSide();
							// User side's share of counter 7, rounded down: 60 and 40 give 60.
							int share = FieldState.counters[side][7] * 100 / (FieldState.counters[side][7] + FieldState.counters[side ^ 1][7]);
							updateTeams();
							setPlayerName(0, 0, FieldState.counters[side][6]);
							setPlayerName(0, 1, FieldState.counters[side][8]);
							setPlayerName(0, 2, FieldState.counters[side][16]);
							setPlayerName(0, 3, FieldState.counters[side][17]);
							setPlayerName(0, 4, share);
							setPlayerName(0, 6, FieldState.counters[side][18]);
							setPlayerName(0, 8, FieldState.counters[side ^ 1][6]);
							// Win, draw or loss picks entry 0, 1 or 2 of text 384 and 5, 3 or 0
							// points.
							if(FieldState.counters[side][6] > FieldState.counters[side ^ 1][6])
							{
								formatTextWidth(textCache[0][7], 384, 0);
								activeParams[107] = 5;
							} else
							if(FieldState.counters[side][6] == FieldState.counters[side ^ 1][6])
							{
								formatTextWidth(textCache[0][7], 384, 1);
								activeParams[107] = 3;
							} else
							{
								formatTextWidth(textCache[0][7], 384, 2);
								activeParams[107] = 0;
							}
							activeParams[100] = FieldState.counters[side][6] * 5;
							activeParams[101] = FieldState.counters[side][8] * 3;
							activeParams[102] = FieldState.counters[side][16] * 3;
							activeParams[103] = FieldState.counters[side][17] * 3;
							activeParams[104] = share / 10 * 5;
							activeParams[106] = FieldState.counters[side][18] * 5;
							// Two extra points when the opponent's counter 6 is 0.
							if(FieldState.counters[side ^ 1][6] == 0)
								activeParams[108] = 2;
							else
								activeParams[108] = 0;
							break dispatch;
						}
						case 43:
							resolveText(textCache[0][16], 404, 0);
							resolveText(textCache[0][17], 29, 0);
							playerState[200] = 0;
							saveSquadData();
							break dispatch;
						case 44:
							enemyFlag = false;
							// Resets the match and restarts selection from the preset pair or from
							// 0, with fatigue reset to 25600.
							Config.resetMatch();
							if(gameVars[205] == 1)
							{
								activeParams[0] = gameVars[242];
								activeParams[1] = gameVars[241];
							} else
							{
								activeParams[0] = 0;
								activeParams[1] = 0;
							}
							for(int i5 = 0; i5 < 18; i5++)
								fatigueLevels[i5] = 25600;

							loadTeamLayout(false);
							break dispatch;
						case 45:
						{
							int kits[] = {
									0, 0
							};
							int offsets[] = {
									0, 0
							};
							// Two-step lookup: readInt at 4*team + 1 gives the team's base, then
							// readInt at base + 4*kit + 1 gives the kit entry.
							kits[0] = readInt((gameVars[200] << 2) + readInt((gameVars[230] << 2) + 1) + 1);
							kits[1] = readInt((gameVars[201] << 2) + readInt((gameVars[232] << 2) + 1) + 1);
							// Offsets are tried as (0,0), (0,4), (4,0); each reported clash moves
							// to the next, and if (4,0) also clashes, (0,4) is kept.
							if(canMoveConflict(kits[0], kits[1], offsets[0], offsets[1]))
							{
								offsets[1] = 4;
								if(canMoveConflict(kits[0], kits[1], offsets[0], offsets[1]))
								{
									offsets[0] = 4;
									offsets[1] = 0;
									if(canMoveConflict(kits[0], kits[1], offsets[0], offsets[1]))
									{
										offsets[1] = 4;
										offsets[0] = 0;
									}
								}
							}
							flashState[0] = offsets[0];
							flashState[1] = offsets[1];
							buildShirtPixels(gameVars[230], gameVars[200], gameVars[232], gameVars[201], true, true, false);
							int homeTeam = activeParams[0];
							int awayTeam = activeParams[2];
							if(gameMode == 2)
							{
								formatTextWidth(textCache[0][16], 35, 0);
								formatTextWidth(textCache[0][17], 29, 0);
							} else
							if(gameMode == 1)
							{
								formatTextWidth(textCache[0][16], 201, (playerState[1] / 2 << 1) + playerState[2]);
								setPlayerName(0, 20, playerState[201] + 1);
								textCache[0][17] = resolveText(textCache[0][17], 180, 0);
							} else
							if(gameMode == 5)
							{
								formatTextWidth(textCache[0][16], 82, 0);
								int roundLabel = 0;
								// Entrant count to round label: 2 gives 3, 4 gives 2, 8 gives 1,
								// anything else 0.
								if(saveData[30] > 8)
									roundLabel = 0;
								else
								{
									switch(saveData[30])
									{
									case 2:
										roundLabel = 3;
										break;

									case 4:
										roundLabel = 2;
										break;

									case 8:
										roundLabel = 1;
										break;

									default:
										break;
									}
								}
								setPlayerName(0, 20, saveData[26] + 1);
								textCache[0][17] = resolveText(textCache[0][17], 346, roundLabel);
							}
							loadSpriteFile(0, homeTeam);
							loadSpriteFile(1, awayTeam);
							// Side 0 uses activeParams 0 and 1, side 1 uses 2 and 3;
							// applyKitColors gets the opposite index (1 - i) and slot 14 or 15.
							for(int i = 0; i < 2; i++)
							{
								int teamBase = readInt((activeParams[i << 1] << 2) + 1);
								int kitIndex = readInt((activeParams[(i << 1) + 1] << 2) + teamBase + 1);
								applyKitColors(1 - i, kitIndex, i + 14);
							}

							imageCache[0] = Sprite.create("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
							imageCache[1] = Sprite.create("/mshirt.png", graphicsRegions[1], 0, 17, 1, false);
							if(gameMode != 2)
								activeParams[20] = 2;
							for(int i = 0; i < 2; i++)
								frameIndices[i] = computeStatAverages(activeParams[i << 1], activeParams[(i << 1) + 1]);

							return;
						}
						default:
							return;
					}
					refreshBoard();
					setupMatchTeams();
					break;
				}
				// Reached only from params 15 to 17.
				if(gameVars[205] == 0 && cmdState == 15)
					setLastPair(37, 29);
				// Param 17 passes true; any exception from the load is dropped and the method goes
				// on.
				try{loadTeamLayout(param==0x11);}
				catch(Exception ex){}
				if(param == 0xf)
				{
					int teamIndex = activeParams[0];
					// Entry n of a team's row spans indices 6n to 6n+5, so n = 2 copies indices 12
					// to 17 into activeParams 2 to 7.
					int playerIndex = 6 * activeParams[1] - 2;
					activeParams[2] = layoutTable[teamIndex][playerIndex + 2];
					activeParams[3] = layoutTable[teamIndex][playerIndex + 3];
					activeParams[4] = layoutTable[teamIndex][playerIndex + 4];
					activeParams[5] = layoutTable[teamIndex][playerIndex + 5];
					activeParams[6] = layoutTable[teamIndex][playerIndex + 6];
					activeParams[7] = layoutTable[teamIndex][playerIndex + 7];
					return;
				}else return;
			case 2:
				switch(param)
				{
					case 1:
						gameVars[2] = currentLevel;
						break;
					default:
						break;
				}
				return;
			case 3:
				switch(param)
				{
					case -25:
					case 14:
						setLastPair(29, 29);
						textCache[0][10] = altNameTexts[0];
						textCache[0][11] = altNameTexts[1];
						activeParams[0] = FieldState.counters[0][6];
						activeParams[1] = FieldState.counters[1][6];
						saveResult();
						return;
					case 0:
					case 1:
					case 6:
						setLastPair(27, 29);
						return;
					case 2:
						setLastPair(39, 40);
						return;
					case 4:
					case 5:
						suspendMatch();
						if(GameState.phase == 7)
						{
							setLastPair(37, 29);
							return;
						}
						setLastPair(37, 29);
						return;
					case 7:
						defaultScreen = 16;
						return;
					case 8:
						// Index 0 gets 497 and index 1 a random value 0..7 taken from the low 16
						// bits.
						activeParams[0] = 497;
						activeParams[1] = (random.nextInt() & 0xffff) % 8;
						setLastPair(29, 29);
						return;
					case 9:
						// Only mode 5 switches to 6 and opens the view; other modes do nothing.
						if(MatchView.mode == 5)
						{
							MatchView.setMode(6);
							MatchView.open(0, MatchView.target, 3, gameVars[2], gameVars[3], 1, 1);
							return;
						}
						break;
					case 10:
					{
						// flag is true when userTeamId is the user's side; k picks that side or
						// the opponent, and every value and cell below uses the same choice.
						boolean flag = userTeamId == GameState.userSide();
						int k = flag ? GameState.userSide() : GameState.opponentSide();
						textCache[0][0] = teamAbbrevs[k];
						setPlayerName(0, 1, getTeamValue(FieldState.ballPath[10], flag));
						textCache[0][2] = getSlotCell(FieldState.ballPath[10], flag);
						setPlayerName(0, 3, getTeamValue(FieldState.lState[10], flag));
						textCache[0][4] = getSlotCell(FieldState.lState[10], flag);
						activeParams[0] = k;
						return;
					}
					case 11:
					{
						int slot = -1;
						// Finds where focusPlayer sits in boardOrder[0]; slot stays -1 if absent,
						// and the name is then left off.
						for(int i = 0; i < 18; i++)
						{
							if(boardOrder[0][i] == FieldState.focusPlayer)
							{
								slot = i;
								break;
							}
						}
						textBuffer2.setLength(0);
						textBuffer2.appendString(new StringBuffer().append(getTeamValue(slot, true)).append(". ").toString());
						if(slot != -1)
							textBuffer2.appendCompact(getSlotCell(slot, true));
						textCache[0][0] = textBuffer2.duplicate();
						FieldState.clearFocus();
						setLastPair(37, 29);
						return;
					}
					case 12:
						activeParams[0] = GameState.swapMode;
						activeParams[1] = GameState.swapSlot;
						activeParams[2] = FieldState.hState[1] - 1;
						// Skips entries whose field 52 is 2 by stepping to 1 + (value + 1) mod 10,
						// so 9 wraps to 1.
						while(FieldState.entityGrid[GameState.userSide()][activeParams[2] + 1][52] == 2)
							activeParams[2] = 1 + (activeParams[2] + 1) % 10;
						// 755 when swapMode is 1, otherwise 759.
						activeParams[3] = GameState.swapMode != 1 ? 759 : 755;
						for(int l = 0; l < 10; l++)
						{
							int player[] = FieldState.entityGrid[GameState.userSide()][l + 1];
							textCache[1][l] = getBoardCell(player);
						}

						setLastPair(27, 29);
						return;
					case 13:
						if(choiceIndex != -1)
						{
							// Maps choices 0..5 to cursor 1..6 and choice 6 to 0; -1 leaves cursor
							// unchanged.
							int order[] = {
									1, 2, 3, 4, 5, 6, 0
							};
							cursor = order[choiceIndex];
							return;
						}
						break;
					case 15:
					{
						setLastPair(29, 29);
						int titleId = 0;
						// The title text id follows gameMode, and mode 1 uses 81 or 36 depending
						// on subMode; unknown modes use 0.
						switch(gameMode)
						{
						case 1:
							if(subMode == 2)
								titleId = 81;
							else
								titleId = 36;
							break;
						case 2:
							titleId = 35;
							break;
						case 4:
							titleId = 80;
							break;
						case 5:
							titleId = 82;
							break;
						default:
							break;
						}
						formatTextWidth(textCache[0][0], titleId, 0);
						textCache[0][1] = altNameTexts[0];
						textCache[0][2] = altNameTexts[1];
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Returns field 13 of row i in entityGrid, for the user's side when flag is true and the
	 * opponent's otherwise.
	 */
	private static int getTeamValue(int i, boolean flag)
	{
		int j = flag ? GameState.userSide() : GameState.opponentSide();
		int k;
		return k = FieldState.entityGrid[j][i][13];
	}

}
