/*
 * Sets up matches and menu transitions for a two-team game, and builds team, kit, shirt and squad
 * data from a packed byte blob. runState dispatches on a state and sub-state pair, then hands off
 * to GameCanvas screens. The other methods fill the shared static arrays that those screens and
 * the match engine read later. dataBlob is always reached through little-endian 32-bit offsets
 * from readInt. playerNamesClipboard is a 256-int persisted buffer whose slots 208-255 hold the
 * packed squad table. Shirt colour bytes must be built before Sprite.load turns them into shirt
 * images.
 */
import java.util.Random;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class ActionQueue {
    /**
     * One entry per team, each set from computeStatAverages using that team's team and kit
     * parameters.
     */
    private static int[][] gridMapping = new int[2][6];
    /**
     * Per-team offset added to the kit record position when reading shirt colour bytes in
     * buildShirtPixels.
     */
    private static int[] flashState = new int[2];
    /**
     * A 256-int buffer loaded and saved through loadStats and saveStats. Slot 200 is the
     * career-started flag, slots 208-255 are the two 24-entry squad tables, and slots from 0x19
     * hold five values per player.
     */
    private static int[] playerNamesClipboard;
    private static Graphics graphics;
    private static Random random;
    private static int menuVariant = 0;
    private static StringBuffer stringBuffer;
    private static byte[] headerBytes;
    private static byte[] extraBytes;
    private static Sprite[] imageCache;
    private static TextBuffer scratchText;
    private static int[] barCounters = new int[0x6];
    public static boolean active2 = false;
    private static short[] shortTable;
    public static int[] gameVars;
    public static int[] activeParams;
    private static byte[] flags;
    private static int cursor;
    private static boolean ready;
    public static int cmdState;
    private static boolean firstLoad = false;
    private static Image backgroundImage;
    public static TextBuffer textBuffer2 = new TextBuffer(500, 0);
    public static TextBuffer[][] textCache;
    private static TextBuffer auxText;
    public static int[] seasonPlayerStats;
    private static boolean active = false;
    public static TextBuffer blankText = new TextBuffer();
    private static byte[] dataBlob;
    private static int[][] colorTable;
    public static int[] outlineColors;
    private static byte[][] blockCache;
    private static byte[] previewShirtData;
    private static int[][] lookupGrid;
    public static boolean inBattle;
    private static byte selectedIndex = -1;
    public static int gameState;
    public static int selectedCompetition;
    private static int currentTeamsPair;
    public static int playerSlot;
    public static boolean pendingResult = false;
    private static boolean adjustFlag;
    /**
     * Match-length values picked by a menu option index, so option 1 gives 3.
     */
    private static byte[] menuOffsets = {2, 3, 5};
    private static byte[] sizeSteps = {8, 16, 32};
    public static int[] teamPowers;
    private static boolean dirty = false;
    /**
     * Packed squad entries, one row per side: the low 4 bits are a team index and the upper bits
     * are a player index within that team.
     */
    private static int[][] promotionTable = new int[2][24];
    /**
     * Player indices in sorted order, written by sortPlayersByRating. Its length caps the pool at
     * 24 players.
     */
    private static byte[] byteBuffer = new byte[24];
    private static TextBuffer workText = new TextBuffer();
    private static byte[] saveData;
    public static int stageIndex;
    /**
     * One ARGB pixel array per team, sized to one frame of the sprite sheet held in imageCache[2].
     */
    private static int[][] resultAccumulator;

    /**
     * The loop repeats only through the continue in sub-state 4. Every other path either returns
     * or breaks out to the final return. In state 1, sub-states 0, 2 and a re-entered 4 fall
     * through to the lineup code after the inner switch.
     */
    private static void runState(int state, int subState) {
        while (true) {
            outer:
            switch (state) {
                case 1:
                    switch (subState) {
                        case 0x0: {
                            MatchState.entityArrayIndex = 0x0;
                            int prevGState = gameState;
                            playerSlot = gameVars[10];
                            initCounters();

                            inBattle = false;
                            // The ball count is 3 when gameVars[194] is 4, or in game state 1 with
                            // competition 2 and slot 207 equal to 2. Otherwise state 4 takes it
                            // from gameVars[83] and every other state from gameVars[9].
                            if (gameVars[194] != 4 && (gameState != 1 || selectedCompetition != 2 || playerNamesClipboard[207] != 2)) {
                                if (gameState == 4) {
                                    MatchEngine.numBalls = gameVars[83];
                                } else {
                                    MatchEngine.numBalls = gameVars[9];
                                }
                            } else {
                                MatchEngine.numBalls = 3;
                            }

                            if (gameState == 5) {
                                stageIndex = saveData[0x1e];
                            }

                            // Clears two per-player fields for all 11 players of both teams before
                            // the engine is initialised.
                            for (int rTeam = 0; rTeam < 2; rTeam += 1) {
                                for (int rPlayer = 0; rPlayer < 0xb; rPlayer += 1) {
                                    TeamData.entityGrid[rTeam][rPlayer][0x34] = 0x0;
                                    TeamData.entityGrid[rTeam][rPlayer][0x3d] = 0x0;
                                }
                            }

                            MatchEngine.snapshot = null;
                            MatchEngine.init();

                            // States 1, 5 and 6 pick weather 0 or 1 at random. State 2 uses the
                            // menu value unless it is 2, which also means random. State 4 uses
                            // gameVars[82]. Any other state keeps the previous level.
                            switch (gameState) {
                                case 1:
                                case 5:
                                case 6:
                                    MatchState.weatherLevel = MathUtil.nextRandom() & 0x1;
                                    break;
                                case 2:
                                    if (gameVars[195] == 2) {
                                        MatchState.weatherLevel = MathUtil.nextRandom() & 0x1;
                                        break;
                                    }
                                    MatchState.weatherLevel = gameVars[195];
                                    break;
                                case 4:
                                    MatchState.weatherLevel = gameVars[82];
                                    break;
                                default:
                                    break;
                            }

                            int weatherLevel = MatchState.weatherLevel;
                            MatchEngine.clockLimit = 245;
                            int T1Kit = gameVars[230];
                            int T1Kit2 = gameVars[200];
                            int T2Kit = gameVars[232];
                            int T2Kit2 = gameVars[201];
                            int awayKit = T2Kit;
                            int homeFrame = T1Kit2;
                            int homeKit = T1Kit;

                            int spriteWidth = imageCache[2].getFrameWidth(0x0);
                            int spriteHeight = imageCache[2].getFrameHeight(0x0);
                            // The frame size comes from the sheet already held in slot 2, so that
                            // slot must hold a sheet before this line runs.
                            resultAccumulator = new int[2][spriteWidth * spriteHeight];

                            for (int spritePlayer = 0; spritePlayer < 2; spritePlayer += 1) {
                                // Team 0 loads the sheet for the home kit and team 1 for the away
                                // kit. The sheet is then read back from slot spritePlayer + 2.
                                loadSpriteFile(spritePlayer, spritePlayer == 0 ? homeKit : awayKit);
                                Image image = imageCache[spritePlayer + 2].frames[0x0][0x0];

                                int xOffset3B;

                                if (spritePlayer == 0) {
                                    xOffset3B = homeFrame;
                                } else {
                                    xOffset3B = T2Kit2;
                                }

                                // frames are laid out in a grid on the sheet
                                int columns = image.getWidth() / spriteWidth;
                                // Copies a single frame into the team's pixel array, with the scan
                                // length equal to the frame width. For example, a 64-pixel-wide
                                // sheet with 16-pixel frames has 4 columns, so frame 6 is read
                                // from x = 32 on the second row.
                                image.getRGB(resultAccumulator[spritePlayer], 0x0, spriteWidth, xOffset3B % columns * spriteWidth, xOffset3B / columns * spriteHeight, spriteWidth, spriteHeight);
                            }

                            // Challenge mode (state 4) uses the challenge clock, passes 2 as the
                            // last fixture argument and takes its length option from gameVars[81].
                            // The other modes use clock 12, pass 0 and take the option from
                            // gameVars[3].
                            if (gameState == 4) {
                                MatchEngine.setupClock(GameCanvas.challengeClock);
                                setupFixture(gameVars[200], gameVars[230], gameVars[201], gameVars[232], 0x2, 0x2);
                                MatchEngine.setMatchLength(menuOffsets[gameVars[81]]);
                                break;
                            }
                            MatchEngine.setupClock(12);
                            setupFixture(gameVars[200], gameVars[230], gameVars[201], gameVars[232], 0x2, 0x0);
                            MatchEngine.setMatchLength(menuOffsets[gameVars[3]]);
                            break;
                        }

                        case 0x1:
                            if (gameVars != null) {
                                // Settings are saved only when the game variables exist, then the
                                // canvas is asked to move to state 4.
                                saveSettings(1);
                            }
                            GameCanvas.requestState(4);
                            break outer;

                        case 0x2:
                            break;

                        case 0x3:
                            inBattle = false;
                            GameCanvas.returnMenu = 1;
                            active2 = true;
                            GameCanvas.switchScreen(3);
                            pendingResult = false;
                            openScreen(1);
                            active = false;
                            break outer;

                        case 0x4:
                            // When a battle is in progress, the loop re-enters as sub-state 2,
                            // which skips straight to the lineup code below. Otherwise screen 1
                            // opens and control falls into the default return.
                            if (inBattle) {
                                subState = 2;
                                continue;
                            }
                            openScreen(1);
                        default:
                            return;

                        case 0x5: {
                            if (gameVars != null) {
                                saveSettings(1);
                            }
                            MIDlet midlet = GameCanvas.midlet;
                            String url = null;
                            ProjectMain main = (ProjectMain) midlet;
                            try {
                                midlet.platformRequest(url);
                            } catch (ConnectionNotFoundException e) {
                            }
                            ((MIDlet) GameCanvas.midlet).notifyDestroyed();
                            break outer;
                        }
                    }
                    // The lineup settings are stored one higher than the menu indices, so a menu
                    // value of 0 is stored as 1.
                    currentTeamsPair = gameVars[1];
                    GameCanvas.switchScreen(5);
                    TeamData.lineupSettings[0] = (byte) (gameVars[5] + 0x1);
                    TeamData.lineupSettings[0x1] = (byte) (gameVars[6] + 0x1);
                    TeamData.lineupSettings[0x2] = (byte) (gameVars[7] + 0x1);
                    break;

                case 2:
                    GameCanvas.returnMenu = -1;
                    // Sub-state 0 sets start mode and is also stored as the menu variant before
                    // the menu refreshes.
                    GameCanvas.setStartMode(subState == 0);
                    menuVariant = subState;
                    refreshMenu();
                    GameCanvas.switchScreen(2);
                    return;

                case 3:
                    // Picks the last pair for the current overlay or screen mode. An active
                    // overlay also drops all four queued inputs so they do not fire after it
                    // closes.
                    if (MatchState.overlayActive) {
                        setLastPair(453, 29);
                        MatchState.firstQueuedInput = false;
                        MatchState.secondQueuedInput = false;
                        MatchState.thirdQueuedInput = false;
                        MatchState.fourthQueuedInput = false;
                    } else if (MatchEngine.screenMode == 1 && (MatchEngine.screenSubMode == 11 || MatchEngine.screenSubMode == 1)) {
                        setLastPair(29, 454);
                    } else {
                        setLastPair(29, 29);
                    }

                    switch (subState) {
                        case 0x0:
                            prepareNextMatch();
                            // Both input flag sets are cleared after the next match is prepared,
                            // so nothing held before carries into it.
                            InputState.committedFlags = 0;
                            InputState.stateFlags = 0;
                            return;

                        case 0x1:
                            inBattle = false;
                            // Reloads the season player stats (256 values) and the fatigue values
                            // (18) from storage before returning to screen 3 with no return menu.
                            loadStats(seasonPlayerStats, 0x100, "seasonplrstats", false);
                            loadStats(teamPowers, 0x12, "seasonfatigue", false);
                            GameCanvas.returnMenu = -1;
                            active2 = true;
                            GameCanvas.switchScreen(3);
                            pendingResult = false;
                            active = false;
                            return;

                        case 0x2:
                            startSeason(0);
                            return;

                        case 0x3:
                            startSeason(4);
                            return;

                        case 0x4:
                            prepareNextMatch();
                            InputState.committedFlags = 0;
                            InputState.stateFlags = 0;
                            MatchEngine.showPopup(13, 33, MatchEngine.screenMode, MatchEngine.screenSubMode);
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Captures unit levels first, then marks a battle as running and switches to screen 3.
     * runState calls this with return menu 0 or 4.
     */
    public static void startSeason(int n) {
        captureUnitLevels();
        GameCanvas.returnMenu = n;
        inBattle = true;
        active2 = false;
        GameCanvas.switchScreen(3);
    }

    private static void loadCareer() {
        MatchEngine.gameMode = 1;
        gameVars[194] = 2;
        int index = 0;
        int loadResult;
        // Competition 1 reads the season record and any other competition reads the second career
        // record, both 256 ints long.
        if (selectedCompetition == 1) {
            loadResult = loadStats(playerNamesClipboard, 256, "fifa10Season", false);
        } else {
            loadResult = loadStats(playerNamesClipboard, 256, "fifa10beapro", false);
        }
        // Unpacks slots 208-255 into the two 24-entry squad rows: side 0 takes 208-231 and side 1
        // takes 232-255.
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 24; slot++) {
                promotionTable[team][slot] = playerNamesClipboard[index + 208];
                index++;
            }
        }
        // A non-zero load result clears the whole buffer, so the flag checks below see a new
        // career.
        if (loadResult != 0) {
            for (int i = 0; i < 256; i++) {
                playerNamesClipboard[i] = 0;
            }
        }
        if (selectedCompetition == 2 && playerNamesClipboard[200] == 1 && playerNamesClipboard[207] == 2) {
            resumeProCareer();
        }
        // Slot 200 equal to 0 means no career has started yet. Competition 1 goes to screen 16,
        // and the other competitions mark the flag, reset, write the squad table back and go to
        // screen 30.
        if (playerNamesClipboard[200] == 0) {
            resetCareerData(true);
            if (selectedCompetition == 1) {
                openScreen(16);
                return;
            }
            playerNamesClipboard[200] = 1;
            resetCareerData(true);
            for (int i = 0; i < 256; i++) {
                playerNamesClipboard[i] = 0;
            }
            storeSquads();
            openScreen(30);
            return;
        }
        // An existing career goes straight to screen 11.
        openScreen(11);
    }

    private static int getPlayerCount() {
        // Competition 1 uses 18 players and any other competition uses 36.
        return selectedCompetition == 1 ? 18 : 36;
    }

    /**
     * Reverses the unpack in loadCareer, writing both squad rows into slots 208-255, then saves to
     * the record chosen by the competition.
     */
    private static void storeSquads() {
        int index = 0;
        for (int team = 0; team < 2; team++) {
            for (int slot = 0; slot < 24; slot++) {
                playerNamesClipboard[index + 208] = promotionTable[team][slot];
                index++;
            }
        }
        if (selectedCompetition == 1) {
            saveStats(playerNamesClipboard, 256, "fifa10Season", false);
            return;
        }
        saveStats(playerNamesClipboard, 256, "fifa10beapro", false);
    }

    /**
     * Formats the number into the shared textBuffer2 and caches the result of duplicate(), not
     * textBuffer2 itself, since textBuffer2 is cleared on every call.
     */
    public static void setPlayerName(int teamIndex, int playerIndex, int representedActionIndex) {
        textBuffer2.setLength(0);
        textBuffer2.appendInt(representedActionIndex);
        textCache[teamIndex][playerIndex] = textBuffer2.duplicate();
    }

    /**
     * Uses activeParams[0..3] as home team, home kit, away team and away kit. The away entries are
     * used only in friendly mode. Command state 32 skips reloading player names.
     */
    private static void loadTeamLayout(boolean friendlyMode) {
        if (cmdState != 32) {
            loadPlayerNames(0, activeParams[0], false);
        }

        int homeTeam = activeParams[0];
        int homeKit = activeParams[1];
        int awayTeam = 0;
        int awayKit = 0;
        // Stores the team record's leading count byte with the top bit set.
        flags[0x1] = (byte) (dataBlob[readInt((activeParams[0] << 2) + 1)] | 0x80);

        if (friendlyMode) {
            if (cmdState != 32) {
                loadPlayerNames(0x1, activeParams[2], false);
            }
            awayTeam = activeParams[2];
            awayKit = activeParams[3];
            flags[0x3] = (byte) (dataBlob[readInt((activeParams[2] << 2) + 1)] | 0x80);
        }

        // Builds the two-layer match shirts into blockCache and the single-layer preview into
        // previewShirtData. Both must exist before the Sprite.load calls below.
        buildShirtPixels(homeTeam, homeKit, awayTeam, awayKit, friendlyMode, true, false);
        buildShirtPixels(homeTeam, homeKit, awayTeam, awayKit, friendlyMode, true, true);
        loadSpriteFile(0, activeParams[0]);

        if (friendlyMode) {
            loadSpriteFile(0x1, activeParams[2]);
        }

        for (int team = 0; team < 2; team++) {
            // Runs for both teams even outside friendly mode, where team 1 reads parameters 2 and
            // 3 as left by earlier selections.
            gridMapping[team] = computeStatAverages(activeParams[team << 1], activeParams[(team << 1) + 1]);
        }

        imageCache[0] = Sprite.load("/mshirt.png", blockCache[0], 0, 17, 0x1, false);
        imageCache[10] = Sprite.load("/teamselshirt.png", previewShirtData, 0, 13, 0x1, false);
        if (friendlyMode) {
            imageCache[1] = Sprite.load("/mshirt.png", blockCache[1], 0, 17, 0x1, false);
        }
    }

    /**
     * An even cursor selects a team row: it resets that team's kit to 0 and reloads names. An odd
     * cursor changes only the kit. n equal to 2 means two teams are shown.
     */
    private static void cycleSelection(int n) {
        byte numShirtsTeam1;
        int n2;
        if (cmdState == 32) {
            n2 = 0x1;
            numShirtsTeam1 = dataBlob[readInt((activeParams[0] << 2) + 1)];
            if ((cursor & 0x1) == 0x0) {
                activeParams[1] = 0x0;
                flags[1] = (byte) (numShirtsTeam1 | 0x80);
                loadPlayerNames(0x0, activeParams[0], false);
            }
        } else {
            // Maps the cursor to the kit parameter of its team: cursor 0 or 1 gives 1, and cursor
            // 2 or 3 gives 3. The team parameter sits just before it.
            n2 = (cursor / 0x2 << 1) + 1;
            numShirtsTeam1 = dataBlob[readInt((activeParams[n2 - 0x1] << 2) + 1)];
            if ((cursor & 0x1) == 0x0) {
                activeParams[n2] = 0x0;
                flags[n2] = (byte) (numShirtsTeam1 | 0x80);
                loadPlayerNames(cursor / 0x2, activeParams[n2 - 0x1], false);
            }
        }
        // Wraps the kit index at both ends: -1 becomes count - 1 and count becomes 0, where count
        // is the leading byte of the team record.
        if (activeParams[n2] < 0x0) {
            activeParams[n2] = numShirtsTeam1 - 0x1;
        }
        if (activeParams[n2] >= numShirtsTeam1) {
            activeParams[n2] = 0x0;
        }
        buildShirtPixels(activeParams[0x0], activeParams[0x1], activeParams[0x2], activeParams[0x3], n == 0x2, true, false);
        buildShirtPixels(activeParams[0x0], activeParams[0x1], activeParams[0x2], activeParams[0x3], n == 0x2, true, true);
        imageCache[0x0] = Sprite.load("/mshirt.png", blockCache[0x0], 0x0, 0x11, 0x1, false);
        imageCache[0xa] = Sprite.load("/teamselshirt.png", previewShirtData, 0x0, 0xd, 0x1, false);
        loadSpriteFile(0x0, activeParams[0x0]);
        if (n == 0x2) {
            loadSpriteFile(0x1, activeParams[0x2]);
        }
        if (n == 0x2) {
            imageCache[0x1] = Sprite.load("/mshirt.png", blockCache[0x1], 0x0, 0x11, 0x1, false);
        }
        for (int team = 0; team < n; team++) {
            gridMapping[team] = computeStatAverages(activeParams[team << 1], activeParams[(team << 1) + 1]);
        }
    }

    /**
     * Builds the shaded shirt colour bytes for both teams from their kit palettes.
     */
    private static void buildShirtPixels(int homeTeam, int homeKit, int awayTeam, int awayKit, boolean friendlyMode, boolean useKitColors, boolean singleLayer) {
        int[] resultLayerIndexes = new int[]{0, 0};
        int[] colorOffsets = new int[]{0, 0};
        // Follows two offset tables: team index to team record, then kit index within that record
        // to the kit record.
        resultLayerIndexes[0] = readInt((homeKit << 2) + readInt((homeTeam << 2) + 1) + 1);
        if (friendlyMode) {
            resultLayerIndexes[1] = readInt((awayKit << 2) + readInt((awayTeam << 2) + 1) + 1);
        }
        // The palette starts after dataBlob[0] four-byte entries plus the leading byte. Each
        // colour is a 4-byte entry whose top byte is masked off.
        int paletteBase = (dataBlob[0] << 2) + 1;
        for (int team = 0; team < 2; team++) {
            colorOffsets[team] = flashState[team];
            // Mode 2 without kit colours uses fixed colours for each team instead of the blob
            // palette.
            if (!useKitColors && MatchEngine.gameMode == 2) {
                if (team == 0) {
                    colorTable[team][0] = 0xea863a;
                    colorTable[team][1] = 0xea863a;
                    colorTable[team][3] = 0xf1f2f5;
                    colorTable[team][2] = 0xf1f2f5;
                    colorTable[team][4] = 0xf1f2f5;
                } else {
                    colorTable[team][0] = 0xc5ee65;
                    colorTable[team][1] = 0xc5ee65;
                    colorTable[team][3] = 0x282828;
                    colorTable[team][2] = 0x282828;
                    colorTable[team][4] = 0x282828;
                }
            } else {
                // The top two bits of the primary kit byte pick the stripe mode and its low six
                // bits pick the palette entry. Mode 2 recolours colour 3 with the secondary
                // colour, and mode 1 recolours colours 3 and 1.
                int stripeMode = dataBlob[resultLayerIndexes[team] + 20 + colorOffsets[team]] >> 6 & 0x3;
                colorTable[team][0] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][3] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][1] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 20 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][4] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 22 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                colorTable[team][2] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 19 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                // outlineColors holds two entries per team: the primary colour, then the secondary
                // colour read from kit byte 21.
                outlineColors[team << 1] = colorTable[team][0];
                outlineColors[(team << 1) + 1] = readInt(paletteBase + ((dataBlob[resultLayerIndexes[team] + 21 + colorOffsets[team]] & 0x3f) << 2)) & 0xffffff;
                if (stripeMode == 2) {
                    colorTable[team][3] = outlineColors[(team << 1) + 1];
                } else if (stripeMode == 1) {
                    colorTable[team][3] = outlineColors[(team << 1) + 1];
                    colorTable[team][1] = outlineColors[(team << 1) + 1];
                }
            }
        }
        int shadeCount;
        int layerCount;
        // The preview has 3 shades and one layer, for team 0 only. The match shirts have 4 shades
        // and one layer per team.
        if (singleLayer) {
            shadeCount = 3;
            layerCount = 1;
        } else {
            shadeCount = 4;
            layerCount = 2;
        }
        for (int layer = 0; layer < layerCount; layer++) {
            byte[] shadeValueBytes = singleLayer ? previewShirtData : blockCache[layer];
            int pos;
            // The first three bytes are zeroed, and colour data starts at byte 3. That gives 3 +
            // 4*4*3 = 51 bytes per layer with four shades, or 39 with three.
            for (pos = 0; pos < 3; pos++) {
                shadeValueBytes[pos] = 0;
            }
            for (int colour = 0; colour < 4; colour++) {
                for (int shade = 0; shade < shadeCount; shade++) {
                    // each shade darkens the RGB channels a little more, clamped at zero
                    for (int channel = 0; channel < 3; channel++) {
                        // The shift is 16, 8 and then 0, so the bytes come out in red, green, blue
                        // order.
                        shadeValueBytes[pos] = (byte) (colorTable[layer][colour] >> (-(channel - 2) << 3));
                        // The amount subtracted is (50 - 5*shade) * shade, which is 0, 45, 80 and
                        // 105 for shades 0 to 3. A red value of 90 at shade 2 becomes 10, and at
                        // shade 3 becomes 0.
                        if ((shadeValueBytes[pos] & 0xff) - (50 - shade * 5) * shade < 0) {
                            shadeValueBytes[pos] = 0;
                        } else {
                            shadeValueBytes[pos] -= (50 - shade * 5) * shade;
                        }
                        pos++;
                    }
                }
            }
        }
    }

    private static void updateLineupStatus() {
        int poolIdx = activeParams[0x1];
        int[] union = new int[] {0xbc8715, 0x10b34e, 0x28a5fa, 0xec2f36, 0x000000};

        // activeParams[0x90] chooses the page: 0 shows 11 starters and anything else shows 7
        // substitutes.
        int n4 = activeParams[0x90] == 0x0 ? 11 : 7;

        for (int n8 = 0; n8 < n4; n8++) {
            getColorIndex(n8, poolIdx);

            activeParams[n8 + 0x16] = activeParams[0x9d];
            activeParams[n8 + 0x58] = 0x1;
        }

        for (int n9 = 0; n9 < 11; n9++) {
            // Role codes are 7 for a keeper, 5 for a defender, 6 for a midfielder and 4 otherwise.
            // On the starters page, the row under the cursor gets 4 more, so a defender there
            // becomes 9.
            int n7 = 0x4;

            if (PlayerRoles.isKeeper(poolIdx, n9)) {
                n7 = 0x7;
            } else if (PlayerRoles.isDefender(poolIdx, n9)) {
                n7 = 0x5;
            } else if (PlayerRoles.isMidfielder(poolIdx, n9)) {
                n7 = 0x6;
            }

            if ((cursor - 0x2) == n9 && activeParams[0x90] == 0x0) {
                n7 += 0x4;
            }

            activeParams[n9 + 0x63] = n7;
        }

        // The selected player index uses 0xff for none. Indices 11 and up belong to the
        // substitutes page and are shifted down by 11 so they match row numbers.
        int matchingSelectedPlayerIdx = activeParams[0x9];
        // The first list row is cursor 2, so a negative value means the cursor is above the list.
        int n10 = cursor - 0x2;
        int n11 = 0x0;

        boolean b2 = (matchingSelectedPlayerIdx >= 0xb && activeParams[0x90] == 0x1) || (matchingSelectedPlayerIdx < 0xb && activeParams[0x90] == 0x0);

        if (matchingSelectedPlayerIdx != 0xff && b2) {
            n11 = 0x1;

            if (activeParams[0x90] == 0x1) {
                matchingSelectedPlayerIdx -= 0xb;
            }
        }

        // The cursor row gets marker 4 only if it is the selected player. Otherwise it is set to
        // 0, and the selected row, if it is on this page, gets 4.
        if (n10 >= 0x0) {
            if (matchingSelectedPlayerIdx == n10 && n11 != 0x0) {
                activeParams[n10 + 0x58] = 0x4;
            } else {
                activeParams[n10 + 0x58] = 0x0;

                if (matchingSelectedPlayerIdx == 0xff || n11 == 0x0) {
                    return;
                }

                activeParams[matchingSelectedPlayerIdx + 0x58] = 0x4;
            }
        }
    }

    private static void sortPlayersByRating() {
        int poolSize = playerNamesClipboard[0x3];

        for (int p = 0; p < poolSize; p++) {
            byteBuffer[p] = (byte) p;
        }

        boolean swapped = true;

        // Sorts player indices highest first by the value at 0x19 + 5i, breaking ties with the
        // value at 0x1d + 5i. It repeats passes until one makes no swap.
        while (swapped) {
            swapped = false;

            for (int j = 0; j < poolSize - 1; j++) {
                byte curr = byteBuffer[j];
                byte next = byteBuffer[j + 1];

                if (playerNamesClipboard[0x19 + curr * 0x5] < playerNamesClipboard[0x19 + next * 0x5]
                        || playerNamesClipboard[0x19 + curr * 0x5] == playerNamesClipboard[0x19 + next * 0x5] && playerNamesClipboard[0x1d + curr * 0x5] < playerNamesClipboard[0x1d + next * 0x5]) {
                    byteBuffer[j] = next;
                    byteBuffer[j + 1] = curr;
                    swapped = true;
                }
            }
        }

        if (selectedCompetition == 1) {
            for (int ratingsAccumulator = 0; ratingsAccumulator < poolSize; ratingsAccumulator++) {
                byte playerEntryIdx = byteBuffer[ratingsAccumulator];

                // Each sorted row fills six slots from 0xa: the player index and then that
                // player's five stored values.
                activeParams[0xa + ratingsAccumulator * 0x6] = playerEntryIdx;
                activeParams[0xb + ratingsAccumulator * 0x6] = playerNamesClipboard[0x19 + playerEntryIdx * 0x5];
                activeParams[0xc + ratingsAccumulator * 0x6] = playerNamesClipboard[0x1a + playerEntryIdx * 0x5];
                activeParams[0xd + ratingsAccumulator * 0x6] = playerNamesClipboard[0x1b + playerEntryIdx * 0x5];
                activeParams[0xe + ratingsAccumulator * 0x6] = playerNamesClipboard[0x1c + playerEntryIdx * 0x5];
                activeParams[0xf + ratingsAccumulator * 0x6] = playerNamesClipboard[0x1d + playerEntryIdx * 0x5];

                activeParams[0x9a + ratingsAccumulator] = 0x1;

                // The row whose player matches the 16-bit id built from slots 0 and 1 (low byte
                // first) is marked 4 instead of 1.
                if (playerEntryIdx == findPieceIndex(playerNamesClipboard[0x0] | (playerNamesClipboard[0x1] << 0x8))) {
                    activeParams[0x9a + ratingsAccumulator] = 0x4;
                }
            }
        }
    }

    /**
     * Returns the sorted position of a player index by linear search, or 0 when it is absent,
     * which is the same result as the top position.
     */
    private static int findSortedIndex(int playerEntryIdx) {
        for (int i = 0; i < playerNamesClipboard[0x3]; i++) {
            if (byteBuffer[i] == playerEntryIdx) {
                return i;
            }
        }

        return 0;
    }

    private static int getRating(int n0) {
        return playerNamesClipboard[0x19 + n0 * 0x5];
    }

    // Little-endian 16-bit value from the data blob.
    private static int readShort(int n0) {
        return (dataBlob[n0] & 0xff) | ((dataBlob[n0 + 0x1] & 0xff) << 0x8);
    }

    // Little-endian 32-bit value from the data blob.
    private static int readInt(int n0) {
        return (dataBlob[n0] & 0xff) | ((dataBlob[n0 + 0x1] & 0xff) << 0x8) | ((dataBlob[n0 + 0x2] & 0xff) << 0x10) | ((dataBlob[n0 + 0x3] & 0xff) << 0x18);
    }

    private static int getPlayerCondition(int n0, int n1) {
        // Uses the team record offset, then the player offset within it. The byte at 0x1d maps to
        // (value - 55) * 4 capped at 100, so 70 gives 60 and 90 gives 100.
        int entry = readInt(readInt((n0 << 0x2) + 0x1) + (n1 << 0x2) + 0x1);
        return MathUtil.min((dataBlob[entry + 0x1d] - 0x37) << 0x2, 0x64);
    }

    // Rating scaled between the lowest and highest rating of the given squad.
    private static int getRelativeRating(int team, int player, int side) {
        byte lowest = -1;
        byte highest = -1;
        byte count = dataBlob[readInt((team << 2) + 1)];

        for (int i = 0; i < count; ++i) {
            // Each squad entry unpacks as low nibble team and high bits player, so 0x35 means team
            // 5, player 3.
            int squadTeam = promotionTable[side][i] & 0xf;
            int squadPlayer = promotionTable[side][i] >> 4;
            int entry = readInt(readInt((squadTeam << 2) + 1) + (squadPlayer << 2) + 1);
            byte rating = dataBlob[entry + 0x1d];
            if (rating < lowest || lowest == -1) {
                lowest = rating;
            }
            if (rating > highest) {
                highest = rating;
            }
        }

        int entry = readInt(readInt((team << 2) + 1) + (player << 2) + 1);
        // The integer division happens before the multiply. With lowest 60 and highest 80 the step
        // is 100 / 20 = 5, so a rating of 70 gives 50. The result is capped at 100.
        return MathUtil.min((dataBlob[entry + 0x1d] - lowest) * (0x64 / (highest - lowest)), 0x64);
    }

    private static void loadPlayerNames(int n0, int n1, boolean bl2) {
        int teamOffset = readInt((n1 << 2) + 1);
        byte by2 = dataBlob[teamOffset];
        int n2 = 0;
        for (int i = 0; i < by2; ++i) {
            // Career squads (game state 1, team 0 or 1, career started, flag set) take names from
            // the packed squad table. Team 0xa resolves fixed text entries. All other teams read
            // names straight from the blob in record order.
            if (gameState == 1 && n1 < 2 && playerNamesClipboard[200] != 0 && bl2) {
                int squadTeam = promotionTable[n1][i] & 0xf;
                n2 = readNameInto(n0, readInt((promotionTable[n1][i] >> 4 << 2) + readInt((squadTeam << 2) + 1) + 1), n2);
            } else if (n1 == 0xa) {
                resolveText(textCache[n0][i], 0xe5, i);
            } else {
                n2 = readNameInto(n0, readInt((i << 2) + readInt((n1 << 2) + 1) + 1), n2);
            }
        }
    }

    // Names are zero-terminated and at most 16 bytes long.
    private static int readNameInto(int n1, int n2, int n3) {
        int length;
        // Stops at the zero byte or after 16 bytes, whichever comes first, so a full 16-byte name
        // has no terminator.
        for (length = 0; length < 0x10 && dataBlob[n2 + length] != 0; ++length) {
        }
        textCache[n1][n3] = decodeText(dataBlob, n2, length);
        // Returns the next free slot, so successive calls fill the cache in order.
        return n3 + 1;
    }

    private static int getKitOffset(boolean bl0) {
        // Picks the home kit when the argument equals adjustFlag and the away kit otherwise, then
        // returns that kit record's offset plus 0x1e.
        boolean home = bl0 == adjustFlag;
        int teamIdx = home ? gameVars[230] : gameVars[232];
        int nSortedId = home ? gameVars[200] : gameVars[201];
        return readInt((nSortedId << 0x2) + readInt((teamIdx << 0x2) + 0x1) + 0x1) + 0x1e;
    }
}
