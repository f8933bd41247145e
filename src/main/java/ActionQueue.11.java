/*
 * Runs a knockout cup bracket and prepares the screens around it: it seeds and shuffles entrants,
 * simulates the matches that do not involve the player's side, drops losers round by round, and
 * saves and restores the bracket as a 303-byte record. Bracket state lives in the shared
 * `cellGrid2` rows and the `saveData` header, which nearly every method reads through
 * `findFirstValid` pairing. Team and player names are read from `dataBlob` through two-level
 * offset tables into `textCache` slots, which the drawing code uses. A season path reloads squad
 * records, swaps flagged starters for bench players and writes the chosen fixture into `gameVars`.
 * `updateLayout` scrolls the bracket view a few pixels per call toward the selected cell.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class ActionQueue {

    private static int[] playerState;

    private static Graphics graphics;
    private static Random random;
    public static int redrawFlag;
    private static StringBuffer textBuffer;

    private static byte[] scriptData;

    private static Sprite[] imageCache;

    private static TextBuffer currentSprite;
    public static int teamIndex = 0;

    private static int[] statValues = new int[7];

    /**
     * Six rating totals built by computeRatings from the match counters plus a bonus shared by all
     * of them.
     */
    private static int[] counters = new int[6];

    private static int listScroll = 0;

    public static int[] formValues = new int[18];
    private static short[] shortTable;

    public static int[] gameVars;

    public static int[] activeParams;

    public static TextBuffer[][] textCache;

    private static TextBuffer background;
    /**
     * Per-player flag words indexed by squad number; loadSeason treats any bit in 0x1F8 as a
     * reason to bench a starter.
     */
    public static int[] slotFlags;
    public static TextBuffer blankText = new TextBuffer();
    private static byte[] dataBlob;

    private static byte[][] graphicsRegions;
    private static int[] lastTeams = new int[2];
    public static int gameMode;
    public static int subMode;
    public static boolean clampOffsets = false;

    public static boolean[] conditionFlags = new boolean[13];

    /**
     * Set only by loadSeason.
     */
    private static boolean adjustFlag;
    public static int[] fatigueLevels;
    private static boolean dirtyScreen = false;

    private static boolean hasBonus = false;

    private static int[][] promotionTable = new int[2][24];
    private static byte[] byteBuffer = new byte[24];
    private static byte[] nameBytes;
    /**
     * Up to 32 bracket rows of 8 bytes each: column 0 team code, 1 slot within that code's table,
     * 2 is 1 while the entrant is still in, and 3 to 7 hold the score for rounds 0 to 4 (-1 when
     * not yet played).
     */
    private static byte[][] cellGrid2;
    /**
     * Bracket header kept after the grid in the save record: 0 and 1 are the player's slot and
     * code, 4 the entrant count, 5 to 22 a squad order, 26 the current round, 30 the entrants
     * still in.
     */
    private static byte[] saveData;
    private static int completedCount;
    private static TextBuffer[] cellTexts;
    /**
     * One packed entry per bracket row, (type << 8) | index, or -1 while unassigned; containsPair
     * decodes the same layout.
     */
    private static int[] assigned;
    private static int difficulty;
    /**
     * targetX/targetY are where the bracket view should scroll to; currentX/currentY chase them 4
     * pixels per updateLayout call.
     */
    private static int targetX;
    private static int targetY;
    private static int currentX;
    private static int currentY;
    /**
     * Selected bracket cell: scoreA is the column, mirrored about the final, and scoreB the row
     * within that column.
     */
    private static int scoreA;
    private static int scoreB;
    public static int[][] boardOrder;
    private static int[][] pairScores;
    private static int[][] coordGrid;

    // Seeds the bracket with the given packed team codes in shuffled order and saves it.
    private static void initTournament(int[] teams, int count) {
        new TextBuffer();
        // The packed team code is split into its low byte (slot) and high byte (code) for both the
        // header and gameVars.
        gameVars[200] = saveData[0] = (byte) teams[0];
        gameVars[230] = saveData[1] = (byte) (teams[0] >> 8);
        saveData[25] = 1;
        saveData[26] = 0;
        saveData[30] = (byte) count;
        saveData[4] = (byte) count;
        // Thirty-two random swaps move the text and the code together, so each name stays with its
        // team; count must be at least 1 for the modulo.
        for (int n = 0; n < 32; n++) {
            int first = MathUtil.abs(MathUtil.nextRandom() & 0xff) % count;
            int second = MathUtil.abs(MathUtil.nextRandom() & 0xff) % count;
            TextBuffer text = cellTexts[first];
            int team = teams[first];
            cellTexts[first] = cellTexts[second];
            teams[first] = teams[second];
            cellTexts[second] = text;
            teams[second] = team;
        }
        for (int n = 0; n < count; n++) {
            // Every shuffled entrant starts alive (column 2 = 1) in the order it now holds.
            byte code = (byte) (teams[n] >> 8);
            byte slot = (byte) teams[n];
            cellGrid2[n][0] = code;
            cellGrid2[n][1] = slot;
            cellGrid2[n][2] = 1;
        }
        // Offsets come from tables of 4-byte entries starting at byte 1: first the code's table,
        // then the slot's entry inside it.
        int group = readInt((saveData[1] << 2) + 1);
        int entry = readInt(group + 1 + (saveData[0] << 2));
        // Four header values are unpacked from the nibbles of entry bytes 27 and 28.
        saveData[2] = (byte) (dataBlob[entry + 27] >> 4 & 0xf);
        saveData[3] = 1;
        saveData[27] = (byte) (dataBlob[entry + 28] & 0xf);
        saveData[28] = (byte) (dataBlob[entry + 28] >> 4 & 0xf);
        saveData[29] = (byte) (dataBlob[entry + 27] & 0xf);
        // The 18-entry order starts as the identity 0..17.
        for (int n = 0; n < 18; n++) {
            saveData[n + 5] = (byte) n;
        }
        saveState();
    }

    private static void saveState() {
        int offset = 0;
        System.gc();
        // 32 rows of 8 grid bytes fill offsets 0 to 255 and the 47 header bytes follow, giving 256
        // + 47 = 303.
        byte[] data = new byte[303];
        String name;
        // The record name depends on gameMode, so each mode keeps its own bracket.
        if (gameMode == 1) {
            name = "beaprocupdatarms";
        } else {
            name = "cupdatarms";
        }
        int row = 0;
        while (row < 32) {
            for (int col = 0; col < 8; col++) {
                data[col + offset] = cellGrid2[row][col];
            }
            row++;
            offset += 8;
        }
        for (int n = 0; n < 47; n++) {
            data[n + offset] = saveData[n];
        }
        SaveStore.write(name, data, 303);
    }

    private static void loadState() {
        int offset = 0;
        System.gc();
        String name;
        if (gameMode == 5) {
            name = "cupdatarms";
        } else {
            name = "beaprocupdatarms";
        }
        try {
            byte[] data;
            // Nothing is overwritten when the record is absent; the header is read from offset
            // 256, right after the grid, matching saveState.
            if ((data = SaveStore.read(name)) != null) {
                int row = 0;
                while (row < 32) {
                    for (int col = 0; col < 8; col++) {
                        cellGrid2[row][col] = data[col + offset];
                    }
                    row++;
                    offset += 8;
                }
                for (int n = 0; n < 47; n++) {
                    saveData[n] = data[n + 256];
                }
            }
        } catch (Exception e) {
            // a missing or unreadable record keeps the current bracket
        }
        // Runs even after a failed read, so the names always follow whatever grid is in memory.
        rebuildCellTexts();
    }

    private static void rebuildCellTexts() {
        for (int n = 0; n < saveData[4]; n++) {
            byte slot = cellGrid2[n][1];
            byte code;
            // Code 10 entries take their name from the text resource via resolveText; every other
            // code goes through the two-level offset table.
            if ((code = cellGrid2[n][0]) == 10) {
                resolveText(textCache[1][5], 229, slot);
            } else {
                readNameInto(1, readInt((slot << 2) + readInt((code << 2) + 1) + 1), 5);
            }
            // textCache[1][5] is a scratch slot reused on each pass, so a duplicate is stored
            // rather than the shared buffer.
            cellTexts[n] = textCache[1][5].duplicate();
        }
    }
    
    /**
     * Returns the first row at or after from whose column 2 is 1, or -1 when none remain.
     */
    private static int findFirstValid(int from) {
		int i;
		for(i=from;i<saveData[4];i++) {
			if(cellGrid2[i][2]==1) return i;
		}
		return -1;
	}
	
	/**
	 * Returns the first row at or after from that has a score in round column lev + 3, or -1 when
	 * none has.
	 */
	private static int findNonEmpty(int lev,int from) {
		int i;
		for(i=from;i<saveData[4];i++) {
			if(cellGrid2[i][lev+3]!=-1) return i;
		}
		return -1;
	}
	
	/**
	 * Eliminates the loser of every surviving pair for the current round; lev is the row just
	 * after the second member, so the next search starts past the pair.
	 */
	private static void halveRound() {
		int lev=0;
		int i;
		for(i=0;i<(saveData[30]>>1);i++) {
			int p1=findFirstValid(lev);
			lev=findFirstValid(p1+1)+1;
			// The first member survives only with a strictly higher score, so a tie eliminates it.
			if(cellGrid2[p1][saveData[26]+3]>cellGrid2[lev-1][saveData[26]+3]) {
				cellGrid2[lev-1][2]=0;
			} else {
				cellGrid2[p1][2]=0;
			}
		}
		// Survivors halve (for example 8 to 4) and the round index advances so the next scores go
		// one column to the right, then the bracket is saved.
		saveData[30]=(byte)(saveData[30]>>1);
		saveData[26]++;
		saveState();
	}

    private static void initEntries() {
        // Type 10 can only be drawn when gameVars[27] is not 1.
        int maxType = (gameVars[27] == 1) ? 10 : 11;
        for (int i = 0; i < saveData[4]; i++) {
            if (assigned[i] == -1) {
                int type;
                int index;
                boolean found;
                do {
					type=MathUtil.abs(MathUtil.nextRandom()&255)%maxType;
                    index = readInt((type << 2) + 1);
					// The first byte of a type's table holds how many entries it has, so index
					// falls in 0 to count - 1.
					index=dataBlob[index];
					index=MathUtil.abs(MathUtil.nextRandom()&255)%index;
                     
                    // Draws are repeated until the pair is not yet used, so no team appears twice.
                    found = containsPair(type, index);
                } while (found);
                assigned[i] = (type << 8) | index;
                activeParams[0] = type;
                activeParams[1] = index;
                if (activeParams[0] == 10) {
                    resolveText(textCache[1][5], 229, activeParams[1]);
                } else {
                    readNameInto(1, readInt(readInt((activeParams[0] << 2) + 1) + 1 + (activeParams[1] << 2)), 5);
                }
                cellTexts[i] = textCache[1][5].duplicate();
                textCache[0][activeParams[1]] = textCache[1][5].duplicate();
                // Rows in the block of eight chosen by difficulty also get a name slot: with
                // difficulty 2, rows 8 to 15 go to textCache[1][10] to [17].
                if (i >= ((difficulty - 1) << 3) && i < (difficulty << 3)) {
                    textCache[1][10 + (i - ((difficulty - 1) << 3))] = textCache[1][5].duplicate();
                }
            }
        }
        // Built from the last entry assigned in the loop, since activeParams still holds it.
        buildShirtPixels(activeParams[0], activeParams[1], activeParams[2], activeParams[3], false, true, false);
        imageCache[0] = Sprite.load("/mshirt.png", graphicsRegions[0], 0, 17, 1, false);
        loadSpriteFile(0, activeParams[0]);
        completedCount = (int) saveData[4];
        // completedCount equals the entrant count here, so the label reads, for example, "16/16".
        textCache[1][8] = new TextBuffer(Integer.toString(completedCount) + "/" + Integer.toString(saveData[4]));

        redrawFlag = 1;
    }

    private static void updateLayout(int direction) {
        // Two frame widths of sprite 19 give one cell's height in the bracket.
        int row0 = imageCache[19].getFrameWidth(0) << 1;
        int x = 220 - row0;
        int y = 28;
        int result = -1;
        // result becomes the smallest i with 2^i at least half the entrants: 16 entrants give half
        // 8 and i = 3, the last column index on each side.
        loop: for (int i = 0; i < 32; i++) {
			if((saveData[4]>>1)==0) break;
            if (1 << i >= (saveData[4] >> 1)) {
                result = i;
                break loop;
            }
        }
        int half = result;
        x >>= 1;
        // Bits 1 and 2 move between columns, scaling the row index by 2 because each deeper round
        // has half as many rows; which way depends on the side of the bracket. Bits 4 and 8 move
        // within a column.
        if ((direction & 1) != 0) {
            if (--scoreA > half) {
                scoreB >>= 1;
            } else {
                scoreB <<= 1;
            }
        } else if ((direction & 2) != 0) {
            if (++scoreA > half) {
                scoreB <<= 1;
            } else {
                scoreB >>= 1;
            }
        } else if ((direction & 4) != 0) {
            scoreB--;
        } else if ((direction & 8) != 0) {
            scoreB++;
        }
        scoreA = MathUtil.max(scoreA, 0);
        scoreA = MathUtil.min(scoreA, half << 1);
        // Columns past half are mirror images, so rowW is the round depth: with half 3, columns 4,
        // 5 and 6 give depths 2, 1 and 0.
        int rowW = (scoreA > half) ? MathUtil.abs((half << 1) - scoreA) : scoreA;
        // Rows per column on one side: 16 entrants give 4, 2, 1 and then 0 at the final.
        int rowH = (saveData[4] >> (rowW + 1)) >> 1;
        scoreB = MathUtil.max(scoreB, 0);
        scoreB = MathUtil.min(scoreB, rowH - 1);
        if (scoreA > half) {
            y -= 46;
        }
        int col0 = 0;
        // The final has no rows on either side, so it is drawn as the previous depth, moved 23
        // pixels.
        if (rowH == 0) {
            rowW--;
            scoreB = 0;
            col0 += 23;
        }
        // Each column is 194 pixels wide, and the right half is shifted up by 46.
        targetX = y + (-scoreA * 194) - col0;
        int accum = 0;
        int col;
        int num = row0 + 40;
        int sp = 40;
        int totalH = (row0 + sp) * ((saveData[4] >> 2) - 1) + row0;
        if (rowW > 0) {
            // Each deeper column starts halfway down the previous pair, and its spacing sp is
            // recomputed so its rows spread over the same total height totalH.
            for (int i = 0; i < rowW; i++) {
                if (i == 0) {
                    col = 0;
                    sp = 40;
                } else {
                    col = num;
                }
                int rc = (saveData[4] >> 2) >> (i + 1);
                num = col + ((row0 + sp) >> 1);
                if (rc - 2 >= 0 && i != rowW) {
                    sp = ((totalH - ((num + row0) << 1)) - ((rc - 2) * row0)) / (rc - 1);
                }
                accum = num;
            }
        }
        targetY = x - (accum + ((sp + row0) * scoreB));
        // The view moves 4 pixels per call on each axis and snaps once within 4, and a redraw is
        // requested only while it is still moving.
        if (currentX != targetX || currentY != targetY) {
            if (currentX != targetX) {
                if (currentX > targetX) {
                    currentX = currentX - 4;
                } else {
                    currentX = currentX + 4;
                }
            }
            if (currentY != targetY) {
                if (currentY > targetY) {
                    currentY = currentY - 4;
                } else {
                    currentY = currentY + 4;
                }
            }
            if (MathUtil.abs(currentY - targetY) < 4) {
                currentY = targetY;
            }
            if (MathUtil.abs(currentX - targetX) < 4) {
                currentX = targetX;
            }
            redrawFlag = 1;
        }
    }

    /**
     * Walks the surviving pairs until one contains the player's team (header code and slot), then
     * copies both sides' codes, slots and names into the fixture slots; the player's team must
     * still be in the bracket.
     */
    private static void findMatchedPair() {
        boolean retry;
        int lev = 0;
        do {
            retry = false;
            int p1 = findFirstValid(lev);
            lev = findFirstValid(p1 + 1) + 1;
            if (!(cellGrid2[p1][1] == saveData[0] && cellGrid2[p1][0] == saveData[1]
                    || (cellGrid2[lev - 1][1] == saveData[0] && cellGrid2[lev - 1][0] == saveData[1]))) {
                retry = true;
                // continue goes to the while test, where retry is true, so the next pair is tried.
                continue;
            }
            gameVars[194 + 36] = cellGrid2[p1][0];
            gameVars[200] = gameVars[194 + 39] = cellGrid2[p1][1];
            gameVars[194 + 38] = cellGrid2[lev - 1][0];
            gameVars[201] = gameVars[194 + 40] = cellGrid2[lev - 1][1];
            textCache[1][0] = cellTexts[p1].duplicate();
            textCache[1][1] = cellTexts[lev - 1].duplicate();
        } while (retry);
    }

    /**
     * Returns false only when a surviving row matches slot val and code lev; a team that is out or
     * absent yields true.
     */
    private static boolean isUnmatched(int val, int lev) {
        int r;
        int start = 0;
        do {
            r = findFirstValid(start);
            start = r + 1;
            if (r == -1) return true;
            if (cellGrid2[r][1] == val && cellGrid2[r][0] == lev) {
                if (cellGrid2[r][2] == 1) {
                    return false;
                } else {
                    return true;
                }
            }
        } while (r != -1);
        return true;
    }

    /**
     * Fills the current round's score column for every surviving pair; overall holds the player's
     * match result, with the first row's score in the low 16 bits and the second's in the high
     * bits.
     */
    private static void assignPairs(int overall) {
        int idx = 0;
        int value = 0;
        // Clearing the column to -1 marks every row as not yet played this round.
        for (int i = 0; i < saveData[4]; i++) cellGrid2[i][3 + saveData[26]] = -1;
        for (int j = 0; j < (saveData[30] >> 1); j++) {
            int r1 = findFirstValid(idx);
            idx = findFirstValid(r1 + 1) + 1;
            int r2 = idx - 1;
            if ((cellGrid2[r1][0] == saveData[1] && cellGrid2[r1][1] == saveData[0])
                    || (cellGrid2[r2][0] == saveData[1] && cellGrid2[r2][1] == saveData[0])) {
                value = overall;
                if (cellGrid2[r1][0] == saveData[1] && cellGrid2[r1][1] == saveData[0]) {
                    // The 4 marks which side of pair j is the player's team.
                    activeParams[90 + j] = 4;
                    activeParams[105 + j] = 1;
                } else {
                    activeParams[90 + j] = 1;
                    activeParams[105 + j] = 4;
                }
            } else {
                int s1 = cellGrid2[r1][1], c1 = cellGrid2[r1][0];
                int s2 = cellGrid2[r2][1], c2 = cellGrid2[r2][0];
                int[] score = new int[2];
                int[][] rolls = new int[2][5];
                score[0] = score[1] = 0;
                int ptr1 = readInt(readInt((c1 << 2) + 1) + 1 + (s1 << 2));
                int ptr2 = readInt(readInt((c2 << 2) + 1) + 1 + (s2 << 2));
                for (int i = 0; i < 5; i++) {
                    // Base ratings come from entry byte 29; the noise is -6..9 for the first team
                    // and -7..8 for the second.
                    rolls[0][i] = (int) dataBlob[ptr1 + 29] + ((random.nextInt() & 15) - 6);
                    rolls[1][i] = (int) dataBlob[ptr2 + 29] + ((random.nextInt() & 15) - 7);
                }
                // Each team gets 7 to 14 attempts.
                int max = 7 + (random.nextInt() & 7);
                for (int i = 0; i < 2; i++) {
                    // p is a position from 1 to 5 and c the team holding the ball; the attacker
                    // gets a bonus of 2 to 9 against the defender's 0 to 7.
                    int p = 2, c = i;
                    for (int j2 = 0; j2 < max; j2++) {
                        if (rolls[c][p] + ((random.nextInt() >> 7) & 7) + 2 >=
                                rolls[c ^ 1][4 - p] + (random.nextInt() & 7)
                                ) {
                            // Reaching 5 scores with chance 191/256 and restarts at 2, otherwise
                            // restarts at 1; either way possession changes.
                            if (++p == 5) {
                                if (((random.nextInt() >> 9) & 255) > 64) {
                                    p = 2;
                                    score[i]++;
                                } else {
                                    p = 1;
                                }
                                c ^= 1;
                            }
                        } else {
                            c ^= 1;
                            // A lost contest hands the ball over and mirrors the position, never
                            // below 1.
                            p = 4 - p;
                            if (p <= 0) {
                                p = 1;
                            }
                        }
                    }
                }
                // A draw is broken at random, the first team winning with chance 191/256, so
                // halveRound never sees a tie from a simulated match.
                if (score[1] == score[0]) {
                    if (((random.nextInt() >> 9) & 255) > 64) {
                        score[0]++;
                    } else {
                        score[1]++;
                    }
                }
                value = (score[1]<<16)|score[0];
                System.gc();
                activeParams[90 + j] = 1;
                activeParams[105 + j] = 1;
            }
            // Only the low byte of each packed half is stored, one score per row, for halveRound
            // to compare.
            cellGrid2[r1][3 + saveData[26]] = (byte) value;
            cellGrid2[r2][3 + saveData[26]] = (byte) (value>>16);
        }
    }

    private static boolean containsPair(int type, int stat) {
        for (int i = 0; i < saveData[4]; i++) {
            if (assigned[i] != -1 && type == (assigned[i] >> 8) && stat == (assigned[i] & 0xFF)) {
                return true;
            }
        }
        return false;
    }

    private static void loadSeason() {
        adjustFlag = true;
        // The player's own code and slot become both fixture sides until refreshBoard picks the
        // opponent.
        gameVars[194 + 36] = playerState[1];
        gameVars[194 + 38] = playerState[1];
        gameVars[200] = playerState[0];
        gameVars[194 + 0] = 2;
        playerState[194 + 6] = 1;
        // subMode 1 loads the season records, including form; otherwise the other set of records,
        // without form.
        if (subMode == 1) {
            loadStats(slotFlags, 256, "seasonplrstats", false);
            loadStats(fatigueLevels, 18, "seasonfatigue", false);
            loadStats(formValues, 18, "seasonform", false);
        } else {
            loadStats(slotFlags, 256, "beaproplrstats", false);
            loadStats(fatigueLevels, 18, "beaprofatigue", false);
        }
        for (int i = 0; i < 18; i++) {
            boardOrder[0][i] = playerState[5 + i];
        }
        for (int i = 0; i < 18; i++) {
            // A starter with any flag in 0x1F8 is swapped for a bench player from slots 11 to 17.
            if (i < 11 && (slotFlags[boardOrder[0][i]] & 0x1F8) > 0) {
                // Ratings are loaded once with activeParams[144] at 0 to read the starter and once
                // at 1 to read the bench.
                activeParams[144] = 0;
                loadPlayerRatings(false);
                int a = MatchEvents.lookupEvent(activeParams[11 + i]);
                activeParams[144] = 1;
                loadPlayerRatings(false);
                int b = 11;
                int lv = 0;
                do {
                    boolean ret = false;
                    for (int j = 0; j < 11; j++) {
                        if (
                                (boardOrder[0][j] == b)
                                        || (slotFlags[boardOrder[0][b]] & 0x1F8) > 0
                                        || !canMove(a, MatchEvents.lookupEvent(activeParams[146 + b - 11]), lv)
                                ) {
                            ret = true;
                            b++;
                            break;
                        }
                    }
                    // After bench slot 17 the search restarts at 11 with the next lv, up to lv 2.
                    if (b == 18 && lv != 2) {
                        b = 11;
                        lv++;
                    }
                    if (!ret || b >= 18) {
                        int w = boardOrder[0][i];
                        boardOrder[0][i] = boardOrder[0][b];
                        boardOrder[0][b] = w;
                        // Both swapped places are written back to playerState so the new order is
                        // kept.
                        playerState[5 + i] = boardOrder[0][i];
                        playerState[5 + b] = boardOrder[0][b];
                        break;
                    }
                } while (true);
            }
        }
        // These later steps use the reordered boardOrder, so they must run after the swaps.
        applyPlayerFlags(true);
        gameVars[194 + 8] = playerState[194 + 11];
        gameVars[194 + 9] = playerState[194 + 12];
        gameVars[5] = playerState[194 + 8];
        gameVars[6] = playerState[194 + 9];
        gameVars[7] = playerState[194 + 10];
        buildRoundRobin(playerState[201], playerState[3]);
        findPromotionPair();
        saveSquadData();
    }

    public static void computeRatings() {
        int group = GameState.getCurrentSide();
        statValues[2] = FieldState.entityGrid[group][teamIndex][69];
        statValues[0] = FieldState.entityGrid[group][teamIndex][65];
        statValues[4] = FieldState.entityGrid[group][teamIndex][77];
        statValues[3] = FieldState.entityGrid[group][teamIndex][67] + FieldState.entityGrid[group][teamIndex][68];
        statValues[1] = FieldState.entityGrid[group][teamIndex][70];
        statValues[6] = FieldState.entityGrid[group][teamIndex][78];
        // Share of the side's column-7 total that belongs to this player, as a percentage, or 0
        // when that total is zero.
        statValues[5] = (FieldState.counters[group][7] == 0) ? 0 : (FieldState.entityGrid[group][teamIndex][76] * 100) / FieldState.counters[group][7];
        counters[0] = statValues[3] * 5;
        counters[0] += FieldState.counters[group][9] * 3;
        counters[0] += FieldState.counters[group][6] * 5;
        counters[5] = FieldState.counters[group][16] * 3;
        counters[5] += statValues[0] * 5;
        // Share of the two sides' column-7 totals, rounded down to tens and then multiplied by 5:
        // 55 percent gives 5 * 5 = 25.
        counters[4] = (FieldState.counters[group][7] * 100) / (FieldState.counters[group][7] + FieldState.counters[group ^ 1][7]);
        counters[4] /= 10;
        counters[4] *= 5;
        if (FieldState.counters[group][7] > 0) {
            counters[4] += ((FieldState.entityGrid[group][teamIndex][76] * 100) / FieldState.counters[group][7]) / 10 * 5;
        }
        counters[2] = FieldState.counters[group][18] * 5;
        counters[2] += FieldState.entityGrid[group][teamIndex][77] * 5;
        counters[1] = FieldState.counters[group][17] * 3;
        counters[1] += statValues[1] * 5;
        counters[3] = FieldState.entityGrid[group][teamIndex][78] * 5;
        // bonus shared by every rating
        int w = 0;
        // With column 6 at 2 against 1 and statValues[2] at 1, w = 5 + 10 = 15; a zero for the
        // other side adds 2 more.
        if (FieldState.counters[group][6] > FieldState.counters[group ^ 1][6]) {
            w += 5;
        } else if (FieldState.counters[group][6] == FieldState.counters[group ^ 1][6]) {
            w += 3;
        }
        if (FieldState.counters[group ^ 1][6] == 0) {
            w += 2;
        }
        w += statValues[2] * 10;
        for (int k = 0; k < 6; k++) counters[k] += w;

    }

    private static void refreshBoard() {
        loadSeason();
        // playerState[207] picks the fixture source: 1 takes the opponent from gameVars pairs
        // indexed by playerState[201], 2 the cup bracket, anything else the promotion pair.
        if (playerState[194 + 13] == 1) {
            activeParams[0] = playerState[1];
            activeParams[1] = gameVars[233] = playerState[0];
            activeParams[2] = gameVars[73 + (playerState[201] << 1)];
            activeParams[3] = gameVars[234] = gameVars[74 + (playerState[201] << 1)];
            setPlayerName(0, 20, 1 + playerState[201]);
            setPlayerName(0, 13, 1 + playerState[201]);
        } else if (playerState[194 + 13] == 2) {
            findMatchedPair();
            activeParams[0] = activeParams[2] = saveData[1];
            activeParams[1] = gameVars[233];
            activeParams[3] = gameVars[234];
            loadPlayerNames(1, saveData[1], false);
            setPlayerName(0, 20, 1 + saveData[26]);
            setPlayerName(0, 13, 1 + saveData[26]);
        } else {
            findPromotionPair();
            activeParams[0] = gameVars[230];
            activeParams[1] = gameVars[233];
            activeParams[2] = gameVars[232];
            activeParams[3] = gameVars[234];
            setPlayerName(0, 20, 1 + playerState[201]);
            setPlayerName(0, 13, 1 + playerState[201]);
        }
        // The chosen sides are written back into gameVars so later screens read the same fixture.
        gameVars[200] = activeParams[1];
        gameVars[230] = activeParams[0];
        gameVars[201] = activeParams[3];
        gameVars[232] = activeParams[2];
        {
            for (int j = 0; j < 2; j++) {
                int a = readInt(1 + (activeParams[j << 1] << 2));
                // Side j's name goes to textCache[1 - j] at slot 14 + j.
                readNameInto(1 - j, readInt(a + 1 + (activeParams[(j << 1) + 1] << 2)), 14 + j);
            }
        }
        {
            int a = readInt(1 + (playerState[1] << 2));
            readNameInto(0, readInt((playerState[0] << 2) + a + 1), 1);
        }
        loadSpriteFile(0, activeParams[0]);
        loadSpriteFile(1, activeParams[2]);

        textCache[0][0] = readAsciiString(nameBytes, 0, 12);
        {
            int a = readInt(1 + (activeParams[2] << 2));
            readNameInto(0, readInt((activeParams[3] << 2) + a + 1), 15);
        }

        textCache[0][2] = resolveText(textCache[0][2], 229, gameVars[16]);
        // The heading texts depend on the same fixture mode, and mode 0 picks its first heading
        // from the home code and playerState[2].
        if (playerState[194 + 13] == 0) {
            resolveText(textCache[0][16], 201, ((activeParams[0]/2)<<1) + playerState[2]);
            textCache[0][17] = resolveText(textCache[0][17], 180, 0);
        } else if (playerState[194 + 13] == 1) {
            resolveText(textCache[0][16], 383, 0);
            textCache[0][17] = resolveText(textCache[0][17], 382, 0);
        } else {
            resolveText(textCache[0][16], 351, 0);
            textCache[0][17] = resolveText(textCache[0][17], 350, 0);
        }
    }

    private static void setupSequence() {
        sortPlayersByRating();
        // Six consecutive entries of byteBuffer, starting at listScroll, fill the visible rows.
        int index = listScroll;
        for (int i = 0; i < 6; i++) {
            int r = byteBuffer[i + index];
            // Each promotionTable entry packs the code in the low nibble and the slot in the
            // remaining bits.
            int c = promotionTable[playerState[2]][r] & 0xf;
            int ln = promotionTable[playerState[2]][r] >> 4;
            int a = readInt((c << 2) + 1);
            readNameInto(1, readInt(a + 1 + (ln << 2)), 2 + i);
            // Row i fills activeParams[15 + 4i] to [18 + 4i] with rank, entry, the playerState
            // value at 25 + 5r, and playerState[201].
            activeParams[16 + (i << 2)] = r;
            activeParams[18 + (i << 2)] = playerState[25 + (r * 5)];
            activeParams[15 + (i << 2)] = i + 1 + index;
            activeParams[17 + (i << 2)] = playerState[201];
        }
    }

    /**
     * Rebuilds both fixture names, both sprites and the headings from the four fixture values
     * already in gameVars[230], [233], [232] and [234].
     */
    private static void refreshPositions() {
        activeParams[0] = gameVars[230];
        activeParams[1] = gameVars[233];
        activeParams[2] = gameVars[232];
        activeParams[3] = gameVars[234];
        {
            int a = readInt((activeParams[0] << 2) + 1);
            readNameInto(0, readInt((activeParams[1] << 2) + a + 1), 18);
            a = readInt((activeParams[2] << 2) + 1);
            readNameInto(0, readInt((activeParams[3] << 2) + a + 1), 19);
        }
        loadSpriteFile(0, gameVars[230]);
        loadSpriteFile(1, gameVars[232]);
        setPlayerName(0, 20, 1 + playerState[201]);
        if (playerState[194 + 13] == 0) {
            resolveText(textCache[0][16], 201, activeParams[0]);
            textCache[0][17] = resolveText(textCache[0][17], 180, 0);
        } else {
            resolveText(textCache[0][16], 383, 0);
            textCache[0][17] = resolveText(textCache[0][17], 382, 0);
        }
    }

    private static void loadSpriteFile(int id, int val) {
        StringBuffer str = new StringBuffer();
        str.append("/mlb");
        // The file number is val + 1 padded to two digits: val 4 gives "/mlb05.spr" and val 9
        // gives "/mlb10.spr".
        if (val < 9) str.append("0");
        str.append(val + 1);
        str.append(".spr");
        // Loading happens only when slot id changes value; clearing the slot first drops the old
        // sprite's reference before the new one is loaded.
        if (lastTeams[id] != val) {
            lastTeams[id] = val;
            imageCache[2 + id] = null;
            imageCache[2 + id] = Sprite.load(str.toString());
        }
    }
}
