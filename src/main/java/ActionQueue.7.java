/*
 * Routes menu and in-match key presses to game-state changes. The single entry point,
 * handleCommand, takes a state group, a screen id, a bit mask of pressed keys and an action id. It
 * updates the static tables shared across calls (gameVars, playerState, activeParams, boardOrder,
 * saveData and others), then moves on through advanceState, runState or startMatch. Some of this
 * state lives between calls, such as cupTick, difficulty, listScroll, busyFlag, pendingAction and
 * the first-picked slot in activeParams[9], so the outcome of a press depends on earlier presses.
 * The method returns the key mask, which a few branches set to zero.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything is static, so every call to handleCommand reads and writes the same tables, and there
 * is no instance to create or pass around.
 */
final class ActionQueue {
    private static int[][] frameIndices = new int[2][6];
    private static int[] pairTable = new int[2];
    private static int[] offsetTable = new int[6];
    /**
     * Fixed slots: 0 and 1 hold the chosen index and team, 2 that team's parity, 3 the entry count
     * read from dataBlob, 5 to 22 an 18-position order and 201 a round counter checked against
     * playerState[3] - 1. Indices 200 and 207 pick which branch the confirm handlers of actions 34
     * and 104 take.
     */
    private static int[] playerState;
    private static Graphics graphics;
    private static Random random;
    /**
     * Set to 1 after a scroll or a forced choice change; nothing in this method clears it.
     */
    public static int redrawFlag;
    public static int menuState; // 菜单状态
    private static byte[] primaryBytes;
    private static byte[] secondaryBytes;
    private static Sprite[] imageCache;
    /**
     * -1 means nothing is pending. Values 0 and 1 are used and then reset to -1 only on the path
     * taken by actions 105 and 106.
     */
    private static int pendingAction;
    /**
     * Entries 0 to 3 are added, each into two gameVars totals, when action 104 confirms.
     */
    private static int[] statValues = new int[7];
    /**
     * Six values added one to one into gameVars[39..44] when action 104 confirms.
     */
    private static int[] counters = new int[6];
    private static int[] extraCounters = new int[6];
    /**
     * First visible row of the scrolled list, kept between 0 and playerState[3] - 6 by action 105.
     */
    private static int listScroll = 0;
    /**
     * One value per squad slot. It is swapped together with boardOrder and fatigueLevels, so all
     * three stay aligned by slot.
     */
    public static int[] formValues = new int[18];
    private static short[] shortTable;
    private static int centerX;
    /**
     * Shared game variables. Index 194 holds a mode marker (0, 1, 2 or 4 here), 230 and 200 a team
     * and an index within it, and 205 a flag that 241 and 242 hold a remembered pick.
     */
    public static int[] gameVars;
    /**
     * Current screen parameters. 0 and 1 hold the selection, 9 the first-picked slot or 255 for
     * none, 2 and 3 the confirm and back targets of action 87, and 144 moves slot picks up by 11.
     */
    public static int[] activeParams;
    private static int cursor;
    private static int defaultScreen;
    public static int cmdState; // 命令状态
    private static int[] buffB = new int[8];
    private static Image cachedImage;
    public static TextBuffer[][] textCache;
    /**
     * Per-slot bit flags, read through boardOrder. Bits 0x38 and 0x1c0 are the two groups that
     * block a slot pick.
     */
    public static int[] slotFlags;
    public static TextBuffer blankText = new TextBuffer();
    /**
     * Packed data read through readInt. Offset 1 + 4 * team gives a team record, whose first byte
     * is its entry count and whose entry offsets follow four bytes apart.
     */
    private static byte[] dataBlob;
    private static int[][] blockCache;
    private static byte[][] graphicsRegions;
    private static int[][] kitTimeline;
    /**
     * Switches slot picking between the stricter in-match rules and the simple flag checks.
     */
    public static boolean inBattle;
    private static byte pendingMarker = -1;
    /**
     * Values 1, 2, 4 and 5 choose where activeParams[1] and [2] are stored on confirm:
     * playerState, gameVars or saveData.
     */
    public static int gameMode;
    public static int subMode;
    private static int lastSelection;
    private static int cellStart;
    private static int cellEnd;
    private static int cellMax;
    private static int cellCount;
    public static boolean clampOffsets = false;
    /**
     * -1 means no choice is held. Actions 11 to 17 test it to decide between runState and
     * advanceState.
     */
    protected static int choiceIndex;
    public static int[] fatigueLevels;
    /**
     * Row per activeParams[0]; action 78 reads six consecutive values starting at column 6 *
     * activeParams[1].
     */
    private static short[][] layoutTable;
    private static boolean dirtyScreen = false;
    private static int candidateCount = 0;
    /**
     * Each entry packs a team id in its low byte and a second value in the bits above it.
     */
    private static int[] candidateList;
    /**
     * Index into candidateList. It wraps at both ends, so it stays between 0 and candidateCount -
     * 1.
     */
    private static int cupTick = 0;
    /**
     * Set on the first confirm of action 109 and cleared only by actions 107 and 108, so further
     * picks in 109 are ignored until then.
     */
    private static boolean busyFlag = false;
    private static int[][] promotionTable = new int[2][24];
    private static byte[] byteBuffer = new byte[24];
    private static TextBuffer helpText = new TextBuffer();
    private static byte[] nameBytes; // 文本输入缓存
    private static int inputLength; // 当前输入长度
    /**
     * Byte 0 and 1 hold an index and team, 2 and 3 the values stored on confirm in mode 5, byte 4
     * shifted right by 3 the page limit for action 100, and byte 25 decides whether action 63
     * starts fresh data.
     */
    private static byte[] saveData;
    /**
     * Page texts, eight per page, copied into textCache[1][10..17] by action 100.
     */
    private static TextBuffer[] cellTexts;
    /**
     * 1-based page number for action 100, kept between 1 and saveData[4] >> 3.
     */
    private static int difficulty;
    private static int maxDifficulty;
    private static int savedIndex;
    private static int[][] lastPositions;
    /**
     * Per-side order of 18 slots, indexed [side][slot]. It is reset to identity by action 28 and
     * permuted by slot swaps.
     */
    public static int[][] boardOrder;
    /**
     * Per-team count. At 3 or more, some in-match substitutions are blocked with reason 4.
     */
    public static int[] doneCounts;
    private static int[][] queueGrid;

    /**
     * Dispatches one input event and returns the key mask, zeroed where a branch consumed the
     * press. Bits 0x50 act as confirm, 0x20 as back, and 1 and 2 (mask 3) as the two stepping
     * directions in the handlers that separate them. It may call itself once, through action 87.
     */
    private static int handleCommand(int stateId, int screenId, int keyMask, int action) {
        // This first switch reacts to screen 26 in group 1 whatever the action is, before the
        // action dispatch below runs.
        switch (stateId) {
            case 1:
                switch (screenId) {
                    case 26:
                        if ((keyMask & 0x50) != 0) {
                            playerState[201]++;
                            // The final round is when the counter reaches playerState[3] - 1. For
                            // example, with 10 entries the ninth confirm (counter 9) ends the run.
                            if (playerState[201] >= playerState[3] - 1) {
                                sortPlayersByRating();
                                // Ratings are sorted first, so findSortedIndex returns the chosen
                                // slot's position in the sorted order. The + 1 below turns it into
                                // a 1-based rank.
                                int rank = findSortedIndex(findSlot(playerState[1], playerState[0]));
                                startMatch(197, chooseCountLabel(rank + 1), 37, 29, 19, 0, -1, -1, 291);
                            } else {
                                advanceState(18);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Dispatch by action. Leaving the handled block skips the advanceLevel check and goes
        // straight to slot picking. Leaving levelReturn runs that check first.
        switch (stateId) {
            case 1:
                handled: {
                    levelReturn: {
                        switch (action) {
                            case 2:
                                if ((keyMask & 0x50) != 0) {
                                    gameVars[194] = 1;
                                    GameState.nextState = 1;
                                    gameMode = 2;
                                    // Bits 0x50 both mean confirm, so either key starts this mode
                                    // with offsets randomized before the team record is read.
                                    randomizeOffsets();
                                    // Team records are found through offsets at 1 + 4 * team, and
                                    // entries within a team at teamOffset + 1 + 4 * index.
                                    int teamOffset = readInt((gameVars[230] << 2) + 1);
                                    int entry = readInt(teamOffset + 1 + (gameVars[200] << 2));
                                    // The mask after the shift undoes sign extension of the byte.
                                    // A stored 0xF3 reads as -13, which shifts to -1 and masks to
                                    // 15; the next line then clamps that to 12.
                                    gameVars[202] = (dataBlob[entry + 27] >> 4) & 0x0f;
                                    gameVars[202] = MathUtil.min(gameVars[202], 12);
                                    gameVars[203] = 1;
                                    // Byte 28 splits into gameVars[5] (low nibble) and [6] (high
                                    // nibble), and byte 27's low nibble goes to gameVars[7].
                                    gameVars[5] = dataBlob[entry + 28] & 0x0f;
                                    gameVars[6] = (dataBlob[entry + 28] >> 4) & 0x0f;
                                    gameVars[7] = dataBlob[entry + 27] & 0x0f;
                                }
                                break handled;

                            case 27:
                                if ((keyMask & 0x50) != 0) {
                                    gameMode = 2;
                                    gameVars[194] = 0;
                                    GameState.nextState = 3;
                                    resetOrderTables();
                                }
                                break handled;

                            case 28:
                                if ((keyMask & 3) != 0) {
                                    // Stepping only moves the selection; the block below acts on
                                    // confirm, which may come in the same mask.
                                    cycleSelection(1);
                                }
                                if ((keyMask & 0x50) != 0) {
                                    // Remembers the first pick in gameVars[242] and [241] only
                                    // once, while flag 205 is 0, and never for team 5. Action 65
                                    // later restores from these.
                                    if (gameVars[205] == 0 && activeParams[0] != 5) {
                                        gameVars[242] = activeParams[0];
                                        gameVars[241] = activeParams[1];
                                        gameVars[205] = 1;
                                    }
                                    buildSlotOrder(activeParams[0] / 2);
                                    playerState[4] = 0;
                                    playerState[1] = activeParams[0];
                                    playerState[0] = activeParams[1];
                                    // Team parity, 0 or 1. Teams 2k and 2k+1 share the group
                                    // number passed to buildSlotOrder.
                                    playerState[2] = playerState[1] & 1;
                                    gameVars[194] = 2;
                                    int teamOffset = readInt((playerState[1] << 2) + 1);
                                    playerState[3] = dataBlob[teamOffset];
                                    // The count passed is always odd: 9 stays 9 and 8 becomes 7.
                                    if ((playerState[3] & 1) != 0) {
                                        fillShuffledIndices(playerState[3]);
                                    } else {
                                        fillShuffledIndices(playerState[3] - 1);
                                    }
                                    playerState[201] = 0;
                                    // Clears playerState[25..144] and [150..173] so a new run
                                    // starts with no carried-over results.
                                    for (int index = 0; index < 120; index++) {
                                        playerState[index + 25] = 0;
                                    }

                                    for (int index = 0; index < 24; index++) {
                                        playerState[index + 150] = 0;
                                    }

                                    int entry = readInt(teamOffset + 1 + (playerState[0] << 2));
                                    playerState[205] = (dataBlob[entry + 27] >> 4) & 0x0f;
                                    playerState[206] = 1;
                                    playerState[202] = dataBlob[entry + 28] & 0x0f;
                                    playerState[203] = (dataBlob[entry + 28] >> 4) & 0x0f;
                                    playerState[204] = dataBlob[entry + 27] & 0x0f;
                                    // Identity orders: playerState[5..22] becomes 0..17, and both
                                    // sides of boardOrder are reset the same way.
                                    for (int index = 0; index < 18; index++) {
                                        playerState[index + 5] = index;
                                    }

                                    for (int side = 0; side < 2; side++) {
                                        for (int index = 0; index < 18; index++) {
                                            boardOrder[side][index] = index;
                                        }

                                    }

                                    // Saving happens after every table above is set, so the saved
                                    // data matches the new run.
                                    saveSquadData();
                                    advanceState(getPlayerCount());
                                }
                                break handled;

                            case 29:
                                if ((keyMask & 3) != 0) {
                                    cycleSelection(2);
                                } else if ((keyMask & 0x20) != 0) {
                                    // Back is tested only when no stepping bit is set, so a mask
                                    // with both takes the step.
                                    GameState.nextState = 0;
                                } else if ((keyMask & 0x50) != 0) {
                                    int teamOffset = readInt((activeParams[0] << 2) + 1);
                                    int entry = readInt(teamOffset + 1 + (activeParams[1] << 2));
                                    gameVars[202] = (dataBlob[entry + 27] >> 4) & 0x0f;
                                    gameVars[202] = MathUtil.min(gameVars[202], 12);
                                }
                                break handled;

                            // Action 30 ends through levelReturn, so back is also checked against
                            // advanceLevel after confirm has run it.
                            case 30:
                                if ((keyMask & 0x50) != 0) {
                                    advanceLevel();
                                }
                                break levelReturn;

                            case 31:
                                break levelReturn;

                            case 33:
                                if ((keyMask & 3) != 0) {
                                    // Option 0 sets the option, then switches team by whether
                                    // option 0 ended up set; any other option only refreshes.
                                    boolean firstOption = activeParams[0] == 0;
                                    Config.setOption(firstOption);
                                    if (firstOption) {
                                        if (Config.isOptionSet(0)) {
                                            GameState.switchTeam(0);
                                        } else {
                                            GameState.switchTeam(1);
                                        }
                                    } else {
                                        Config.refreshOptions();
                                    }
                                }
                                break handled;

                            case 34:
                                // Bit 1 steps back and bit 2 forward through the candidate list.
                                if ((keyMask & 3) != 0) {
                                    if ((keyMask & 1) != 0) {
                                        cupTick--;
                                    } else {
                                        cupTick++;
                                    }
                                    // Wraps both ends. With 5 candidates, stepping forward from 4
                                    // gives 0 and stepping back from 0 gives 4.
                                    if (cupTick == candidateCount) {
                                        cupTick = 0;
                                    } else if (cupTick < 0) {
                                        cupTick = candidateCount - 1;
                                    }
                                    int team = candidateList[cupTick] & 0xff;
                                    activeParams[0] = team;
                                    int side = team;
                                    // Both parameters receive the packed upper bits. Index 10 is
                                    // replaced below by findSlotFor when the pick is in the same
                                    // group.
                                    activeParams[10] = activeParams[1] = candidateList[cupTick] >> 8;
                                    boolean sameGroup = false;
                                    // In the second mode (playerState[200] is 1), a team in the
                                    // same group (same id / 2, such as 4 and 5) keeps the current
                                    // side if it already owns the slot, and flips it otherwise.
                                    if (playerState[200] == 1 && activeParams[0] / 2 == playerState[1] / 2) {
                                        sameGroup = true;
                                        if (findSlot(activeParams[0], activeParams[1]) != -1) {
                                            side = playerState[2];
                                        } else {
                                            side = playerState[2] ^ 1;
                                        }
                                    }
                                    setPlayerName(0, 0, cupTick + 1);
                                    loadPlayerNames(1, side, sameGroup);
                                    buildShirtPixels(team, activeParams[1], activeParams[2], activeParams[3], false, true, false);
                                    // The shirt image is rebuilt after buildShirtPixels so the
                                    // preview shows the new candidate's colors.
                                    imageCache[0] = Sprite.load("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
                                    loadSpriteFile(0, team);
                                    frameIndices[0] = computeStatAverages(team, activeParams[1]);
                                    if (sameGroup) {
                                        activeParams[10] = findSlotFor(activeParams[0], activeParams[1], side);
                                    }
                                } else if ((keyMask & 0x50) != 0) {
                                    // When confirming in the second mode within the same group,
                                    // the side flips only when the new pick has no slot. A pick
                                    // from another group rebuilds the slot order as a fresh
                                    // selection would.
                                    if (playerState[200] == 1) {
                                        if (activeParams[0] / 2 == playerState[1] / 2) {
                                            playerState[1] = activeParams[0];
                                            playerState[0] = activeParams[1];
                                            if (findSlot(playerState[1], playerState[0]) == -1) {
                                                playerState[2] = playerState[2] ^ 1;
                                            }
                                        } else {
                                            playerState[1] = activeParams[0];
                                            playerState[0] = activeParams[1];
                                            buildSlotOrder(playerState[1] / 2);
                                            playerState[2] = playerState[1] & 1;
                                            gameVars[194] = 2;
                                        }
                                        if (playerState[207] == 1) {
                                            rebuildSeason();
                                        }
                                    } else {
                                        playerState[1] = activeParams[0];
                                        playerState[0] = activeParams[1];
                                        buildSlotOrder(playerState[1] / 2);
                                        playerState[2] = playerState[1] & 1;
                                        gameVars[194] = 2;
                                    }
                                    int teamOffset = readInt((playerState[1] << 2) + 1);
                                    // The entry count is read from dataBlob only in the first
                                    // mode; in the second mode the existing count is kept.
                                    if (playerState[200] == 0) {
                                        playerState[3] = dataBlob[teamOffset];
                                    }
                                    int entry = readInt(teamOffset + 1 + (playerState[0] << 2));
                                    // Index 205 comes from the kit table chosen by gameVars[15]
                                    // rather than from dataBlob, unlike action 28.
                                    playerState[205] = MatchEvents.kitIndexes[gameVars[15]];
                                    playerState[206] = 1;
                                    playerState[202] = dataBlob[entry + 28] & 0x0f;
                                    playerState[203] = dataBlob[entry + 28] >> 4 & 0x0f;
                                    playerState[204] = dataBlob[entry + 27] & 0x0f;
                                    if (playerState[200] == 0) {
                                        // First-mode reset: gameVars[33..38], [56..61], [62..67]
                                        // and 68 start at 60, [39..44] at 0, and the totals 45 to
                                        // 55 at 0. Action 104 adds into these.
                                        for (int index = 0; index < 6; index++) {
                                            gameVars[index + 62] = 60;
                                            gameVars[index + 56] = 60;
                                            gameVars[index + 33] = 60;
                                            gameVars[index + 39] = 0;
                                            gameVars[68] = 60;
                                        }

                                        gameVars[50] = 0;
                                        gameVars[45] = 0;
                                        gameVars[51] = 0;
                                        gameVars[46] = 0;
                                        gameVars[52] = 0;
                                        gameVars[47] = 0;
                                        gameVars[54] = 0;
                                        gameVars[49] = 0;
                                        gameVars[53] = 0;
                                        gameVars[48] = 0;
                                        gameVars[55] = 0;
                                        // Flags 71 and 72 allow the detour to screen 31 in action
                                        // 104. The branches below clear one of them in the second
                                        // mode, by playerState[207].
                                        gameVars[71] = 1;
                                        gameVars[72] = 1;
                                        if ((playerState[3] & 1) != 0) {
                                            fillShuffledIndices(playerState[3]);
                                        } else {
                                            fillShuffledIndices(playerState[3] - 1);
                                        }
                                        playerState[201] = 0;
                                        for (int index = 0; index < 120; index++) {
                                            playerState[index + 25] = 0;
                                        }

                                        for (int index = 0; index < 24; index++) {
                                            playerState[index + 150] = 0;
                                        }

                                        for (int index = 0; index < 18; index++) {
                                            playerState[index + 5] = index;
                                        }

                                    } else if (playerState[207] == 0) {
                                        gameVars[71] = 0;
                                    } else {
                                        gameVars[72] = 0;
                                    }
                                    // Side 0's order is copied from playerState[5..22] in every
                                    // mode, so it follows either the fresh identity or the kept
                                    // order.
                                    for (int index = 0; index < 18; index++) {
                                        boardOrder[0][index] = playerState[index + 5];
                                    }

                                    saveSquadData();
                                    saveMenu(menuState);
                                    advanceState(getPlayerCount());
                                } else if ((keyMask & 0x20) != 0) {
                                    if (playerState[200] == 0) {
                                        advanceState(10);
                                    } else {
                                        advanceState(36);
                                    }
                                }
                                break handled;

                            case 35:
                                if ((keyMask & 3) != 0) {
                                    // Muting follows the selection: activeParams[1] of 0 mutes and
                                    // shows message 200. The value is kept in lastSelection.
                                    Config.setMuted((lastSelection = activeParams[1]) == 0);
                                    if (lastSelection == 0) {
                                        Config.showMessage(200);
                                    }
                                }
                                break handled;

                            case 61:
                                if ((keyMask & 0x50) != 0) {
                                    gameMode = 1;
                                    subMode = 1;
                                    loadSeasonData();
                                }
                                break handled;

                            case 62:
                                if ((keyMask & 0x50) != 0) {
                                    gameMode = 1;
                                    subMode = 2;
                                    loadSeasonData();
                                }
                                break handled;

                            case 63:
                                if ((keyMask & 0x50) != 0) {
                                    // Clears all 16 name bytes before loading, so a short new name
                                    // leaves no old characters behind.
                                    inputLength = 0;
                                    for (int index = 0; index < 16; index++) {
                                        nameBytes[index] = 0;
                                    }

                                    gameMode = 5;
                                    GameState.nextState = 1;
                                    gameVars[194] = 4;
                                    loadState();
                                    // A zero at saveData[25] starts fresh season data and goes to
                                    // screen 33; otherwise it goes to screen 11.
                                    if (saveData[25] == 0) {
                                        initSeasonData(true);
                                        advanceState(33);
                                    } else {
                                        advanceState(11);
                                    }
                                    // Clearing the mask makes the returned value carry no key,
                                    // since the press has already moved to another screen.
                                    keyMask = 0;
                                }
                                break handled;

                            case 64:
                                if ((keyMask & 0x50) != 0) {
                                    // Marker 4 (set by action 63) restores team and index from
                                    // saveData. Other markers reset the order tables and go to the
                                    // player-count screen.
                                    if (gameVars[194] == 4) {
                                        gameVars[230] = saveData[1];
                                        gameVars[200] = saveData[0];
                                        packFormBytes();
                                        advanceState(34);
                                    } else {
                                        resetOrderTables();
                                        gameMode = 1;
                                        if (subMode == 2) {
                                            formatColored(textCache[0][1], 29, 0);
                                            packFormBytes();
                                        }
                                        advanceState(getPlayerCount());
                                    }
                                }
                                break handled;

                            case 65:
                                if ((keyMask & 0x50) != 0) {
                                    // Restores the pick remembered by action 28 or 78 when flag
                                    // 205 is set; otherwise it starts from team 0, index 0.
                                    if (gameVars[205] == 1) {
                                        gameVars[200] = gameVars[241];
                                        gameVars[230] = gameVars[242];
                                    } else {
                                        gameVars[200] = 0;
                                        gameVars[230] = 0;
                                    }
                                    gameVars[232] = 0;
                                    gameVars[201] = 1;
                                    // Copies of the starting pair, kept in 233 and 234 alongside
                                    // the working values.
                                    gameVars[233] = gameVars[200];
                                    gameVars[234] = gameVars[201];
                                    GameState.nextState = 2;
                                    gameMode = 2;
                                    gameVars[194] = 0;
                                    initSeasonData(false);
                                    resetOrderTables();
                                    setupMatchTeams();
                                    choiceIndex = -1;
                                }
                                break handled;

                            case 67:
                                if ((keyMask & 0x50) != 0) {
                                    if (gameVars[194] == 4) {
                                        inputLength = 0;
                                        // Only 12 name bytes are cleared here, matching the
                                        // 12-character limit passed to TextEntry.begin in action
                                        // 99.
                                        for (int index = 0; index < 12; index++) {
                                            nameBytes[index] = 0;
                                        }

                                        textCache[0][0] = new TextBuffer("");
                                        initSeasonData(true);
                                        advanceState(33);
                                    } else {
                                        playerState[200] = 1;
                                        initSeasonData(true);
                                        // All 256 player slots are zeroed before saving, then
                                        // subMode picks screen 16 or 30.
                                        for (int index = 0; index < 256; index++) {
                                            playerState[index] = 0;
                                        }

                                        saveSquadData();
                                        int nextScreen = subMode == 1 ? 16 : 30;
                                        advanceState(nextScreen);
                                    }
                                }
                                break handled;

                            case 78:
                                if ((keyMask & 0x50) != 0) {
                                    gameVars[242] = activeParams[0];
                                    gameVars[241] = activeParams[1];
                                    // Clearing each reference before reloading drops the old image
                                    // first, so both are never held at once.
                                    imageCache[4] = null;
                                    imageCache[4] = loadRecord("/mbg.png", true);
                                    imageCache[17] = null;
                                    imageCache[17] = loadRecord("/t_header.png", false);
                                    buildBigFontImage();
                                    // Both branches go to screen 1; the else only sets flag 205
                                    // first, so action 65 will restore this pick.
                                    if (gameVars[205] != 0) {
                                        advanceState(1);
                                    } else {
                                        gameVars[205] = 1;
                                        advanceState(1);
                                    }
                                    saveMenu(1);
                                }
                                // Back leaves only once a pick has been remembered (flag 205 set).
                                if ((keyMask & 0x20) != 0 && gameVars[205] != 0) {
                                    advanceState(1);
                                }
                                if ((keyMask & 3) != 0) {
                                    cycleSelection(1);
                                    int row = activeParams[0];
                                    // Six layout values per column group. With activeParams[1] of
                                    // 2, column is 10 and the reads cover entries 12 to 17.
                                    int column = 6 * activeParams[1] - 2;
                                    activeParams[2] = layoutTable[row][column + 2];
                                    activeParams[3] = layoutTable[row][column + 3];
                                    activeParams[4] = layoutTable[row][column + 4];
                                    activeParams[5] = layoutTable[row][column + 5];
                                    activeParams[6] = layoutTable[row][column + 6];
                                    activeParams[7] = layoutTable[row][column + 7];
                                }
                                break handled;

                            case 79:
                                if ((keyMask & 0x50) != 0) {
                                    swapSlots(0, true);
                                }
                                break handled;

                            case 81:
                                // Range setup: cellCount becomes 254 - 249 + 1 = 6.
                                cellStart = 92;
                                cellEnd = 249;
                                cellMax = 255;
                                cellCount = 254 - cellEnd + 1;
                                break handled;

                            case 82:
                                cellStart = 93;
                                cellEnd = 261;
                                cellMax = 276;
                                // Actions 83 and 84 set only cellStart and cellMax, so cellEnd and
                                // cellCount keep whatever an earlier range set.
                                cellCount = 15;
                                break handled;

                            case 83:
                                cellStart = 91;
                                cellMax = 177;
                                break handled;

                            case 84:
                                cellStart = 33;
                                cellMax = 178;
                                break handled;

                            case 86:
                                // A step press with a non-empty range resets centerX and the
                                // committed tile flags, and is consumed by zeroing keyMask.
                                if ((keyMask & 3) != 0 && cellCount != 0) {
                                    centerX = 0;
                                    keyMask = 0;
                                    TileFlags.committedFlags = 0;
                                }
                                break handled;

                            case 87:
                                // the top byte of each target selects: 0 = screen, 2 = command, else state
                                if ((keyMask & 0x50) != 0 && activeParams[2] != -1) {
                                    if (activeParams[2] >> 24 != 0) {
                                        if (activeParams[2] >> 24 == 2) {
                                            // The recursive call dispatches the low 24 bits as an
                                            // action in the current menu state and screen; its
                                            // returned mask is not used.
                                            handleCommand(menuState, cmdState, keyMask, activeParams[2] & 0xffffff);
                                        } else {
                                            runState(menuState, activeParams[2] & 0xffffff);
                                        }
                                    } else {
                                        // On confirm with a zero top byte, the screen comes from
                                        // gameVars[253]. On back, the target value itself is the
                                        // screen.
                                        advanceState(gameVars[253]);
                                    }
                                }
                                if ((keyMask & 0x20) != 0 && activeParams[3] != -1) {
                                    if (activeParams[3] >> 24 != 0) {
                                        if (activeParams[3] >> 24 == 2) {
                                            handleCommand(menuState, cmdState, keyMask, activeParams[3] & 0xffffff);
                                        } else {
                                            runState(menuState, activeParams[3] & 0xffffff);
                                        }
                                    } else {
                                        advanceState(activeParams[3]);
                                    }
                                }
                                break handled;

                            case 99:
                                if ((keyMask & 0x50) != 0) {
                                    // Confirm opens text entry if it is closed. Bit 0x40 while it
                                    // is open finishes entry and reads back the cursor as the new
                                    // length.
                                    if (TextEntry.isActive()) {
                                        if ((keyMask & 0x40) != 0) {
                                            cursor++;
                                            TextEntry.finishEntry();
                                            inputLength = TextEntry.getCursor();
                                            // A trailing byte of 45 at the end position is
                                            // replaced by 0, and only then is the display text
                                            // rebuilt from the bytes.
                                            if (nameBytes[inputLength] == 45) {
                                                nameBytes[inputLength] = 0;
                                                textCache[0][0] = readAsciiString(nameBytes, 0, inputLength);
                                            }
                                        }
                                    } else {
                                        TextEntry.begin(0, 12, nameBytes, inputLength);
                                    }
                                } else if ((keyMask & 0x20) != 0) {
                                    TextEntry.finishEntry();
                                    advanceState(10);
                                }
                                // While entry stays open, every press except bit 0x40 is
                                // swallowed, so the caller receives a zero mask.
                                if (TextEntry.isActive() && (keyMask & 0x40) == 0) {
                                    keyMask = 0;
                                }
                                break handled;

                            case 100: {
                                boolean pageChanged = false;
                                if ((keyMask & 1) != 0) {
                                    // Pages are clamped between 1 and saveData[4] >> 3; a value of
                                    // 24 there gives a last page of 3.
                                    difficulty = MathUtil.max(difficulty - 1, 1);
                                    pageChanged = true;
                                } else if ((keyMask & 2) != 0) {
                                    difficulty = MathUtil.min(difficulty + 1, saveData[4] >> 3);
                                    pageChanged = true;
                                } else if ((keyMask & 0x20) != 0) {
                                    advanceState(33);
                                }
                                // The counter text is rebuilt on every call, such as "2/5", even
                                // when no page change happened.
                                textCache[1][9] = new TextBuffer(new StringBuffer().append(difficulty).append("/").append(maxDifficulty).toString());
                                if (pageChanged) {
                                    // eight entries per page
                                    for (int row = 0; row < 8; row++) {
                                        // Shift binds looser than minus, so page 3 copies
                                        // cellTexts[16..23] into rows 10 to 17.
                                        textCache[1][row + 10] = cellTexts[(difficulty - 1 << 3) + row].copy();
                                    }
                                }
                                // activeParams[10] is 1 only on the first page.
                                if (difficulty == 1) {
                                    activeParams[10] = 1;
                                    break handled;
                                }
                                activeParams[10] = 0;
                                break handled;
                            }

                            case 101:
                                if ((keyMask & 3) != 0) {
                                    cycleSelection(2);
                                } else if ((keyMask & 0x20) != 0) {
                                    cursor = savedIndex;
                                }
                                break handled;

                            case 102:
                                processListInput(keyMask);
                                break handled;

                            case 103:
                                if ((keyMask & 3) != 0) {
                                    formatColored(textCache[0][1], 52, activeParams[3] + 1);
                                    // The timeline is rebuilt from the chosen kit and the first
                                    // frame size of imageCache[25], so it matches the newly
                                    // selected entry.
                                    kitTimeline = MatchEvents.buildTimeline(MatchEvents.kitIndexes[activeParams[3]], 1, imageCache[25].frameWidth(0), imageCache[25].frameHeight(0), 0, 0);
                                }
                                break handled;

                            case 104:
                                if ((keyMask & 0x50) != 0) {
                                    if (playerState[207] != 1) {
                                        // Results are recorded unless playerState[207] is 1. Shift
                                        // binds tighter than OR, so side 0's value sits in the low
                                        // 16 bits: values 2 and 1 pack to 65538.
                                        buildRoundRobin(playerState[201], playerState[3]);
                                        recordMatchResults(FieldState.counters[0][6] | FieldState.counters[1][6] << 16);
                                    }
                                    playerState[201]++;
                                    // Each stat goes into two totals, 45 to 49 and 50 to 54, both
                                    // reset together by action 34 in the first mode.
                                    gameVars[50]++;
                                    gameVars[45]++;
                                    gameVars[51] += statValues[2];
                                    gameVars[46] += statValues[2];
                                    gameVars[52] += statValues[0];
                                    gameVars[47] += statValues[0];
                                    gameVars[54] += statValues[3];
                                    gameVars[49] += statValues[3];
                                    gameVars[53] += statValues[1];
                                    gameVars[48] += statValues[1];
                                    updatePlayerStats();
                                    for (int index = 0; index < 6; index++) {
                                        gameVars[index + 39] += counters[index];
                                    }

                                    int total = 0;
                                    for (int index = 0; index < 6; index++) {
                                        total += gameVars[index + 33];
                                    }

                                    // Integer average of the six values: a total of 365 gives 60.
                                    gameVars[68] = total / 6;
                                    saveMenu(menuState);
                                    for (int index = 0; index < 18; index++) {
                                        // Every slot's fatigue is reset to 25600 and saved before
                                        // the next screen is chosen.
                                        fatigueLevels[index] = 25600;
                                    }

                                    saveStats(fatigueLevels, 18, "beaprofatigue", false);
                                    // Screen 31 is taken either in the first mode for three rounds
                                    // starting at ((count - 1) >> 1) - 1 while flag 71 holds, or
                                    // whenever playerState[207] is 1 with flag 72 set. With 10
                                    // entries, that covers rounds 3, 4 and 5.
                                    if ((playerState[201] >= ((playerState[3] - 1 >> 1) - 1) && playerState[201] < ((playerState[3] - 1 >> 1) - 1) + 3 && gameVars[71] != 0 && playerState[207] == 0 ? true : playerState[207] == 1 && gameVars[72] != 0)) {
                                        advanceState(31);
                                    } else if (playerState[201] == playerState[3] - 1 && playerState[207] == 0) {
                                        sortPlayersByRating();
                                        int rank = findSortedIndex(findSlot(playerState[1], playerState[0]));
                                        startMatch(197, chooseCountLabel(rank + 1), 37, 29, 36, 0, -1, -1, 291);
                                    } else {
                                        advanceState(36);
                                    }
                                } else if ((keyMask & 1) != 0) {
                                    // Bit 1 cycles 39 to 42 to 41 to 39, and bit 2 goes the other
                                    // way round.
                                    switch (cmdState) {
                                        case 39:
                                            advanceState(42);
                                            break;

                                        case 41:
                                            advanceState(39);
                                            break;

                                        case 42:
                                            advanceState(41);
                                            break;

                                        default:
                                            break;
                                    }
                                } else if ((keyMask & 2) != 0) {
                                    switch (cmdState) {
                                        case 39:
                                            advanceState(41);
                                            break;

                                        case 41:
                                            advanceState(42);
                                            break;

                                        case 42:
                                            advanceState(39);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                                break handled;

                            case 105:
                                if ((keyMask & 4) != 0) {
                                    // Bits 4 and 8 scroll. With 10 entries, the scroll position
                                    // ranges from 0 to 4. A plain break leaves the switch, so the
                                    // pending-action and cycling code below runs.
                                    listScroll = MathUtil.max(listScroll - 1, 0);
                                    setupSequence();
                                    redrawFlag = 1;
                                    break;
                                }
                                if ((keyMask & 8) != 0) {
                                    listScroll = MathUtil.min(listScroll + 1, playerState[3] - 6);
                                    setupSequence();
                                    redrawFlag = 1;
                                }
                                break;

                            case 106:
                                break;

                            case 107:
                                if ((keyMask & 0x50) != 0) {
                                    busyFlag = false;
                                    Config.resetOptions();
                                    Config.pendingMode = -1;
                                    Config.modeFlag = 1;
                                }
                                break handled;

                            case 108:
                                if ((keyMask & 0x50) != 0) {
                                    busyFlag = false;
                                    Config.resetOptions();
                                    Config.pendingMode = -1;
                                    Config.modeFlag = 0;
                                }
                                break handled;

                            case 109:
                                // Picks are ignored while busyFlag is set, so repeated confirms
                                // cannot send a second command before action 107 or 108 clears it.
                                if ((keyMask & 3) != 0 && !busyFlag) {
                                    cycleSelection(1);
                                } else if ((keyMask & 0x50) != 0 && !busyFlag) {
                                    busyFlag = true;
                                    if (Config.modeFlag == 1) {
                                        gameVars[230] = activeParams[0];
                                        gameVars[200] = activeParams[1];
                                        // Command 12 carries the pick. Mode flag 1 also sends
                                        // gameVars 81 to 83 and 235; the other mode sends gameVars
                                        // 235 right after the pick.
                                        Config.commandBuffer[0] = 12;
                                        Config.commandBuffer[1] = (byte) activeParams[0];
                                        Config.commandBuffer[2] = (byte) activeParams[1];
                                        Config.commandBuffer[3] = (byte) gameVars[81];
                                        Config.commandBuffer[4] = (byte) gameVars[82];
                                        Config.commandBuffer[5] = (byte) gameVars[83];
                                        Config.commandBuffer[6] = (byte) gameVars[235];
                                    } else {
                                        gameVars[232] = activeParams[0];
                                        gameVars[201] = activeParams[1];
                                        Config.commandBuffer[0] = 12;
                                        Config.commandBuffer[1] = (byte) activeParams[0];
                                        Config.commandBuffer[2] = (byte) activeParams[1];
                                        Config.commandBuffer[3] = (byte) gameVars[235];
                                    }
                                } else if ((keyMask & 0x20) != 0 && !busyFlag) {
                                    advanceState(10);
                                }
                                break handled;

                            case 110:
                                if ((keyMask & 0x20) != 0) {
                                    // Passes -41 as the target screen unchanged.
                                    advanceState(-41);
                                }
                                break handled;

                            case 111:
                                if ((keyMask & 1) != 0) {
                                    toggleFlash(0);
                                } else if ((keyMask & 2) != 0) {
                                    toggleFlash(1);
                                } else if ((keyMask & 0x50) != 0) {
                                    // Flash toggles on bits 1 and 2 take priority; confirm only
                                    // runs when neither is set.
                                    runState(menuState, 0);
                                }
                                break handled;

                            case 112:
                                if ((keyMask & 3) != 0) {
                                    for (int index = 0; index < 11; index++) {
                                        // Copies 11 roster entries for the selected row into
                                        // activeParams[11..21] before the shared confirm handling.
                                        activeParams[index + 11] = MatchEvents.rosterTable[activeParams[1]][index];
                                    }

                                }
                                // falls through to confirm handling

                            case 113:
                                if ((keyMask & 0x50) != 0) {
                                    // With clampOffsets unset, confirm remembers the current
                                    // screen in defaultScreen and stores the pick by gameMode;
                                    // otherwise confirm and back both go to handleAction.
                                    if (!clampOffsets) {
                                        defaultScreen = cmdState;
                                        transferRecords(true);
                                        switch (gameMode) {
                                            case 1:
                                                playerState[205] = activeParams[1];
                                                playerState[206] = activeParams[2];
                                                advanceState(18);
                                                break;

                                            case 2:
                                                gameVars[202] = activeParams[1];
                                                gameVars[203] = activeParams[2];
                                                advanceState(45);
                                                break;

                                            case 5:
                                                saveData[2] = (byte) activeParams[1];
                                                saveData[3] = (byte) activeParams[2];
                                                advanceState(34);
                                                break;

                                            default:
                                                break;
                                        }
                                    } else {
                                        handleAction();
                                    }
                                } else if ((keyMask & 0x20) != 0) {
                                    handleAction();
                                }
                                break handled;

                            case 138:
                            case 139:
                                if ((keyMask & 0x50) != 0) {
                                    int varIndex;
                                    // Action 138 checks gameVars[208] and 139 checks
                                    // gameVars[209]; a value of 183 shows notice 8.
                                    if (action == 138) {
                                        varIndex = 208;
                                    } else {
                                        varIndex = 209;
                                    }
                                    if (gameVars[varIndex] == 183) {
                                        Config.showNotice(8);
                                    }
                                    if (gameVars[varIndex] == 434) {}
                                }
                                break handled;

                            default:
                                break handled;
                        }
                        // reached only from the list scrolling actions 105 and 106
                        if (pendingAction != -1) {
                            // Pending values 0 and 1 share the text format and differ only in the
                            // label and return screen passed to startMatch (37 or 43).
                            switch (pendingAction) {
                                case 0:
                                    formatColored(textCache[0][0], 229, gameVars[16]);
                                    startMatch(436, 0, 37, 29, 37, 0, -1, -1, 291);
                                    break;

                                case 1:
                                    formatColored(textCache[0][0], 229, gameVars[16]);
                                    startMatch(436, 1, 37, 29, 43, 0, -1, -1, 291);
                                    break;

                                default:
                                    break;
                            }
                            pendingAction = -1;
                        }
                        // Bit 1 cycles 36 to 38 to 40 to 37 to 36, and bit 2 goes the opposite
                        // way. Screen 40 is skipped, giving the three-screen ring 36, 37, 38, when
                        // playerState[207] is 1 or 2.
                        if ((keyMask & 1) != 0) {
                            switch (cmdState) {
                                case 36:
                                    advanceState(38);
                                    break;

                                case 37:
                                    advanceState(36);
                                    break;

                                case 38:
                                    if (playerState[207] != 2 && playerState[207] != 1) {
                                        advanceState(40);
                                        break;
                                    }
                                    advanceState(37);
                                    break;

                                case 40:
                                    advanceState(37);
                                    break;

                                default:
                                    break;
                            }
                        } else if ((keyMask & 2) != 0) {
                            switch (cmdState) {
                                case 36:
                                    advanceState(37);
                                    break;

                                case 37:
                                    if (playerState[207] != 2 && playerState[207] != 1) {
                                        advanceState(40);
                                        break;
                                    }
                                    advanceState(38);
                                    break;

                                case 38:
                                    advanceState(36);
                                    break;

                                case 40:
                                    advanceState(38);
                                    break;

                                default:
                                    break;
                            }
                        }
                        break handled;
                    }
                    // Reached only through levelReturn. The screen changes only when back is
                    // pressed and advanceLevel returns true.
                    if ((keyMask & 0x20) != 0 && advanceLevel()) {
                        advanceState(10);
                    }
                }
                // actions 5..24 pick a squad slot
                if (action >= 5 && action <= 24) {
                    if ((keyMask & 0x50) != 0) {
                        // Actions 5 to 24 give slots 0 to 19, moved up by 11 when
                        // activeParams[144] is 1, so action 5 then picks slot 11.
                        int slot = action - 5;
                        if (activeParams[144] == 1) {
                            slot += 11;
                        }
                        int previous = activeParams[9];
                        int team = GameState.getCurrentTeam();
                        int[] entity = FieldState.entityGrid[team][slot];
                        // Flags are read through boardOrder, so they follow the entry now in this
                        // slot and not the slot's starting position.
                        int lowFlags = slotFlags[0 + boardOrder[0][slot]] & 0x38;
                        int highFlags = slotFlags[0 + boardOrder[0][slot]] & 0x1c0;
                        int blockReason;
                        if (inBattle) {
                            int entityFlags = entity[6];
                            int entityRole = entity[61];
                            // In a match, bits 0x700000 on the entity block first: reason 2 when
                            // 0x400000 is among them, otherwise 3.
                            if ((entityFlags & 0x700000) != 0) {
                                blockReason = (entityFlags & 0x400000) != 0 ? 2 : 3;
                            } else if (slot < 11) {
                                if (activeParams[9] != 255 && FieldState.extraFlags != null && (FieldState.extraFlags[6] & 0x40000) != 0) {
                                    blockReason = 7;
                                } else if (activeParams[9] == 0 && slot != 0 || slot == 0 && activeParams[9] != 255 && activeParams[9] != slot && activeParams[9] < 11) {
                                    blockReason = 6;
                                } else if (doneCounts[team] >= 3 && activeParams[9] != 255 && activeParams[9] >= 11) {
                                    blockReason = 4;
                                } else if (entityRole == 2) {
                                    blockReason = 1;
                                } else {
                                    blockReason = -1;
                                }
                            } else if (lowFlags != 0) {
                                blockReason = 5;
                            } else if (highFlags != 0 || (entityFlags & 0x40000) != 0) {
                                blockReason = 0;
                            } else if (doneCounts[team] >= 3 && activeParams[9] != 255 && activeParams[9] < 11) {
                                blockReason = 4;
                            } else {
                                blockReason = -1;
                            }
                        } else if (highFlags != 0) {
                            blockReason = 0;
                        } else if (lowFlags != 0) {
                            blockReason = 5;
                        } else {
                            blockReason = -1;
                        }
                        if (blockReason == -1) {
                            // With no earlier pick, the slot is stored and the handler ends.
                            // Picking the same slot again clears the pick to 255 and only
                            // refreshes ratings.
                            if (previous == 255) {
                                activeParams[9] = slot;
                                break;
                            }
                            boolean refresh = true;
                            activeParams[9] = 255;
                            if (slot != previous) {
                                // In a match, a pair with one slot below 11 and one from 11 up is
                                // a substitution. The higher index goes to setSecondary and the
                                // lower to setPrimary, then screen 14 follows without a rating
                                // refresh.
                                if (inBattle && (slot >= 11 || previous >= 11) && (slot < 11 || previous < 11)) {
                                    if (slot > previous) {
                                        setSecondary(doneCounts[GameState.getCurrentTeam()], slot, GameState.getCurrentTeam());
                                        setPrimary(doneCounts[GameState.getCurrentTeam()], previous, GameState.getCurrentTeam());
                                    } else {
                                        setSecondary(doneCounts[GameState.getCurrentTeam()], previous, GameState.getCurrentTeam());
                                        setPrimary(doneCounts[GameState.getCurrentTeam()], slot, GameState.getCurrentTeam());
                                    }
                                    switch (gameMode) {
                                        case 1:
                                            playerState[205] = activeParams[1];
                                            playerState[206] = activeParams[2];
                                            break;

                                        case 2:
                                        case 4:
                                            gameVars[202] = activeParams[1];
                                            gameVars[203] = activeParams[2];
                                            break;

                                        case 5:
                                            saveData[2] = (byte) activeParams[1];
                                            saveData[3] = (byte) activeParams[2];
                                            break;

                                        default:
                                            break;
                                    }
                                    advanceState(14);
                                    refresh = false;
                                } else {
                                    int swapTeam = team;
                                    int high = previous;
                                    int low = slot;
                                    // side is 0 while the team still equals the current team, so
                                    // the swap writes to the current side's order.
                                    int side = swapTeam == GameState.getCurrentTeam() ? 0 : 1;
                                    // The two indices are sorted so that low is always the
                                    // smaller; picking 7 and then 3 swaps the same entries as 3
                                    // and then 7.
                                    if (low > high) {
                                        int temp = low;
                                        low = high;
                                        high = temp;
                                    }
                                    int order = boardOrder[side][low];
                                    boardOrder[side][low] = boardOrder[side][high];
                                    boardOrder[side][high] = order;
                                    int form = formValues[low];
                                    formValues[low] = formValues[high];
                                    formValues[high] = form;
                                    int fatigue = fatigueLevels[low];
                                    fatigueLevels[low] = fatigueLevels[high];
                                    fatigueLevels[high] = fatigue;
                                    int[] first = FieldState.entityGrid[swapTeam][low];
                                    int[] second = FieldState.entityGrid[swapTeam][high];
                                    // Fields 9, 10 and 55 are exchanged, and each array is then
                                    // stored back at the grid index its own field 9 now holds.
                                    swapEntry(first, second, 9);
                                    swapEntry(first, second, 10);
                                    swapEntry(first, second, 55);
                                    FieldState.entityGrid[swapTeam][first[9]] = first;
                                    FieldState.entityGrid[swapTeam][second[9]] = second;
                                }
                            }
                            if (refresh) {
                                loadPlayerRatings(false);
                            }
                            break;
                        }
                        // A blocked pick stores the current parameters by mode and then shows the
                        // block reason through startMatch.
                        switch (gameMode) {
                            case 1:
                                playerState[205] = activeParams[1];
                                playerState[206] = activeParams[2];
                                break;

                            case 2:
                                gameVars[202] = activeParams[1];
                                gameVars[203] = activeParams[2];
                                break;

                            case 5:
                                saveData[2] = (byte) activeParams[1];
                                saveData[3] = (byte) activeParams[2];
                                break;

                            default:
                                break;
                        }
                        startMatch(294, blockReason, 37, 29, 0, 0, -1, 0, 293);
                        break;
                    }
                    // Back from a slot handler is tested only when confirm was not pressed.
                    if ((keyMask & 0x20) != 0) {
                        handleAction();
                    }
                }
                break;

            case 2:
                // Group 2 handles only action 7: bit 0x40 transfers records and runs the state
                // held in gameVars[0].
                if (action == 7) {
                    if ((keyMask & 0x40) != 0) {
                        transferRecords(true);
                        runState(stateId, gameVars[0]);
                    }
                }
                break;

            case 3:
                if (action == 1) {
                    if ((keyMask & 0x40) != 0) {
                        // In group 3, activeParams[0] of 1 sets the option and always switches to
                        // team 1, unlike action 33, which tests 0 and picks the team from the
                        // option.
                        Config.setOption(activeParams[0] == 1);
                        GameState.switchTeam(1);
                    }
                } else if (action == 4) {
                    if ((keyMask & 0x40) != 0) {
                        // Here muting follows activeParams[2] of 1, and message 200 is shown when
                        // it is muted.
                        Config.setMuted((lastSelection = activeParams[2]) == 1);
                        if (lastSelection == 1) {
                            Config.showMessage(200);
                        }
                    }
                } else if (action == 8) {
                    // When it is not the human's turn, or the current state is 6, choice 0 is
                    // forced to 1 and a redraw is requested.
                    boolean inReplay = GameState.currentState == 6;
                    boolean humanTurn = GameState.isHumanTurn();
                    GameState.choice = activeParams[0];
                    if (GameState.choice == 0 && (!humanTurn || inReplay)) {
                        GameState.choice = 1;
                        activeParams[0] = 1;
                        redrawFlag = 1;
                    }
                    if (humanTurn && !inReplay) {
                        activeParams[4] = 1;
                    } else {
                        activeParams[4] = 0;
                    }
                    // Choice 1 maps to 755 and choice 0 to 759.
                    activeParams[3] = GameState.choice == 1 ? 755 : 759;
                    // In state 9, the last key is moved to match the choice: 26 for choice 1 and
                    // 27 for choice 0, each only when the other was set.
                    if (GameState.choice == 1 && GameState.currentState == 9 && GameState.lastKey == 27) {
                        GameState.changeState(9, 26, -1, -1);
                    } else if (GameState.choice == 0 && GameState.currentState == 9 && GameState.lastKey == 26) {
                        GameState.changeState(9, 27, -1, -1);
                    }
                } else if (action == 9) {
                    activeParams[4] = 1;
                    // skip entries whose field 52 is 2, wrapping within 1..10
                    while (FieldState.entityGrid[GameState.getCurrentTeam()][activeParams[2] + 1][52] == 2) {
                        activeParams[2] = 1 + (activeParams[2] + 1) % 10;
                    }
                } else if (action == 10) {
                    activeParams[4] = 1;
                    GameState.subSelection = activeParams[1];
                } else if (action == 11 || action == 12 || action == 13 || action == 14 || action == 15 || action == 16 || action == 17) {
                    if ((keyMask & 0x50) != 0) {
                        // The -1 test is taken before resetStage runs, which receives stage 0 to
                        // 6, so the branch depends on the earlier choice.
                        boolean noChoice = choiceIndex == -1;
                        resetStage(action - 11);
                        if (!noChoice) {
                            advanceState(7);
                        }
                    } else if ((keyMask & 0x20) != 0) {
                        if (choiceIndex == -1) {
                            runState(menuState, 1);
                        } else {
                            // Back with a held choice forces display mode 7 before moving to
                            // screen 7.
                            if (Config.displayMode != 7) {
                                Config.displayMode = 7;
                            }
                            advanceState(7);
                        }
                    }
                } else if (action == 18) {
                    // Ignored while the current state is 7. Mode 1 with subMode 2 goes to screen
                    // 6, mode 4 to screen 1, and every other mode to screen 0.
                    if (GameState.currentState != 7 && (keyMask & 0x50) != 0) {
                        if (gameMode == 1 && subMode == 2) {
                            advanceState(6);
                        } else if (gameMode == 4) {
                            advanceState(1);
                        } else {
                            advanceState(0);
                        }
                    }
                }
                break;

            default:
                break;
        }
        // The mask is returned as it stands after any zeroing by actions 63, 86 or 99.
        return keyMask;
    }

}
