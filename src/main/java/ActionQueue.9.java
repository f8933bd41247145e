/*
 * Loads the two teams for a match out of the packed byte array dataBlob into shared static arrays,
 * and plays out the rest of a league round. setupMatchTeams picks home and away teams, taking them
 * from the play-off pairing when gameVars[194] is 2. It decodes their names, passes per-team info
 * to MatchTeams.setTeamStats, and calls loadTeamRoster once per side to fill PlayerData.params and
 * cellGrid. buildRoundRobin fills pairings for one round, and recordMatchResults reads those
 * pairings, uses the user's score or simulates the other matches, and adds the outcomes into the
 * table kept in playerState. Nothing is passed between methods except through these static fields,
 * so dataBlob, boardOrder, playerState and pairings must be set before any of them runs.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

final class ActionQueue {
   /**
    * Two rows of 24 packed entries, each with a league id in the low 4 bits and a team id in the
    * bits above; findPromotionPair reads the row chosen by playerState[2].
    */
   private static int[][] promotionTable = new int[2][24];
   private static int[] playerState;
   public static int[] gameVars;
   public static int[] activeParams;
   public static int[] slotFlags;
   public static int[] fatigueLevels;
   public static int gameMode;
   public static int subMode;
   public static int cupRound;
   public static int rankB;
   public static int pointsA;
   public static int pointsB;
   /**
    * Read by setupMatchTeams after sortPlayersByRating, indexed by the slots returned from
    * findSlot.
    */
   private static byte[] byteBuffer = new byte[24];
   private static byte[] nameBytes;
   /**
    * boardOrder[0] maps a lineup position to a player's index in the team data; loadTeamRoster
    * inverts it by searching for the position that holds a given player.
    */
   public static int[][] boardOrder;
   private static byte[] saveData;
   /**
    * True when the home side (side 0) is loaded in lineup order; the away side is always loaded
    * with the opposite value.
    */
   private static boolean adjustFlag;
   public static TextBuffer[][] cellGrid;
   private static byte[] dataBlob;
   private static Graphics graphics;
   private static int[][] colorTable;
   private static byte[] scriptData;

   public static TextBuffer[] teamAbbrevs = new TextBuffer[2];
   public static TextBuffer[] altNameTexts = new TextBuffer[2];
   public static TextBuffer blankText = new TextBuffer();
   public static TextBuffer textBuffer2 = new TextBuffer(500, 0);
   /**
    * One row per match of the current round, holding home in [0] and away in [1], or -1 on the
    * side of a bye.
    */
   private static byte[][] pairings;
   private static TextBuffer currentTeam;

   public static TextBuffer[][] textCache;
   private static short[] shortTable;

   private static Random random;

   public static boolean updBlob19 = false;
   public static boolean clampOffsets = false;
   private static boolean loaded;
   private static boolean dirty4 = false;
   private static boolean playerCursorActive = false;
   private static boolean pendingUpdate = false;

   /**
    * Fills activeParams for the lineup page: the 11 starters when activeParams[144] is 0,
    * otherwise the 7 substitutes that start at player 11. Per-slot values go to blocks of 11
    * entries starting at 110, 121, 132, 33, 44, 55, 66, 77 and 146.
    */
   private static void loadPlayerRatings(boolean indicate) {
      int[] stats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      int count;
      int startPlayer;
      if (activeParams[144] == 0) {
         count = 11;
         startPlayer = 0;
      } else {
         count = 7;
         startPlayer = 11;
      }

      for (int slot = 0; slot < count; slot++) {
         // With clampOffsets set, the values come from the user team's live match fields 69 and
         // 61, and 132+slot is 1 only when field 61 equals 2. Otherwise the three low bytes of the
         // saved word slotFlags[20 + player index] are unpacked, low byte first.
         if (clampOffsets) {
            activeParams[110 + slot] = PlayerData.params[MatchTeams.getUserTeam()][startPlayer + slot][69];
            activeParams[121 + slot] = PlayerData.params[MatchTeams.getUserTeam()][startPlayer + slot][61];
            if (activeParams[121 + slot] == 2) {
               activeParams[132 + slot] = 1;
            } else {
               activeParams[132 + slot] = 0;
            }
         } else {
            activeParams[110 + slot] = slotFlags[20 + boardOrder[0][slot + startPlayer]] & 255;
            activeParams[121 + slot] = slotFlags[20 + boardOrder[0][slot + startPlayer]] >> 8 & 255;
            activeParams[132 + slot] = slotFlags[20 + boardOrder[0][slot + startPlayer]] >> 16 & 255;
         }
      }

      int kitOffset = getKitOffset(true);
      // 0 for the starters and 11 for the substitutes, used to index boardOrder[0].
      int firstPlayer = activeParams[144] * 11;
      if (activeParams[144] == 0) {
         count = 11;
      } else {
         count = 7;
      }

      for (int slot = 0; slot < count; slot++) {
         int pos = kitOffset;

         // skip the entries of the players listed before this one
         for (int skip = 0; skip < boardOrder[0][0 + slot + firstPlayer]; skip++) {
            int entryLength;
            // Each entry is a header byte whose low nibble gives the name length (0 means 16),
            // then the name, then 6 more bytes, so an entry with a 5-byte name takes 5 + 1 + 6 =
            // 12 bytes.
            if ((entryLength = dataBlob[pos] & 15) == 0) {
               entryLength = 16;
            }

            pos += entryLength + 1 + 6;
         }

         // The high nibble of the header byte is kept before the next line steps past the header.
         activeParams[146 + slot] = (byte)(dataBlob[pos] >> 4 & 15);
         int nameLength;
         if ((nameLength = dataBlob[pos++] & 15) == 0) {
            nameLength = 16;
         }

         // In subMode 2 the slot at gameVars[22] shows the name held in nameBytes, up to 12
         // characters, in place of the one in the data.
         if (subMode == 2 && slot == gameVars[22]) {
            textCache[0][slot] = readAsciiString(nameBytes, 0, 12);
         } else {
            textCache[0][slot] = decodeText(dataBlob, pos, nameLength);
         }

         pos += nameLength;
         int shift = 0;
         int packed = readInt(pos);

         // Ten 3-bit fields are read, lowest bits first. (v*7+4)/7 equals v for v from 0 to 7, so
         // raw 5 becomes (5+3)*10 = 80. The results always lie between 30 and 100, so the clamps
         // leave them unchanged.
         for (int stat = 0; stat < 10; stat++) {
            stats[stat] = packed >> shift & 7;
            stats[stat] = (stats[stat] * 7 + 4) / 7;
            stats[stat] += 3;
            stats[stat] *= 10;
            stats[stat] = MathUtil.max(stats[stat], 10);
            stats[stat] = MathUtil.min(stats[stat], 100);
            shift += 3;
         }

         // Steps past the 4-byte packed word; the low 7 bits of the byte after it are stored.
         pos += 4;
         activeParams[33 + slot] = stats[5];
         activeParams[44 + slot] = stats[0];
         activeParams[55 + slot] = stats[7];
         activeParams[66 + slot] = stats[8];
         activeParams[77 + slot] = (byte)(dataBlob[pos] & 127);
      }

      // Entries 11 to 21 hold the starters' values from the GameTables.nameTable row for kit
      // gameVars[202], or 18 for every entry on the substitute page.
      int index;
      if (firstPlayer == 0) {
         index = 11;
         int kit = gameVars[202];

         for (int player = 0; player < 11; player++) {
            activeParams[index] = GameTables.nameTable[kit][player];
            index++;
         }
      } else {
         index = 11;

         for (int player = 0; player < 11; player++) {
            activeParams[index] = 18;
            index++;
         }
      }
   }

   /**
    * Maps each byte to the char 0 to 255 and stops at the first zero byte. Filling the shared
    * textBuffer2 and then returning a duplicate lets later calls reuse the buffer without changing
    * the text already returned.
    */
   private static TextBuffer readAsciiString(byte[] bytes, int offset, int length) {
      for (int index = 0; index < length; index++) {
         if (bytes[index] == 0) {
            length = index;
            break;
         }
      }

      textBuffer2.setLength(length);

      for (int index = 0; index < length; index++) {
         textBuffer2.setCharAt(index, (char)(bytes[index] & 255));
      }

      return textBuffer2.duplicate();
   }

   /**
    * Decodes UTF-8 style text. For a lead byte, the extra leading one bits give the sequence
    * length, and each continuation byte adds 6 bits. For example, 0xC3 0xA9 gives byteCount 2 and
    * value 3 << 6 | 0x29 = 233, one char from two bytes. Each continuation byte consumed shrinks
    * length and advances offset, so chars stays densely packed.
    */
   private static TextBuffer decodeText(byte[] bytes, int offset, int length) {
      char[] chars = new char[length];

      for (int index = 0; index < length; index++) {
         // multi-byte UTF-8 sequence
         if ((bytes[index + offset] & 128) != 0) {
            int byteCount;
            // Counts the leading one bits below the top bit, capped at 7: 0xC3 stops at 2 and 0xE2
            // stops at 3.
            for (byteCount = 1; (bytes[index + offset] & 1 << 7 - byteCount) != 0 && byteCount < 7; byteCount++) {
            }

            int value = bytes[index + offset] & (1 << 7 - byteCount) - 1;

            while (byteCount > 1) {
               value = value << 6 | bytes[index + offset + 1] & 63;
               length--;
               byteCount--;
               offset++;
            }

            chars[index] = (char)value;
         } else {
            chars[index] = (char)bytes[index + offset];
         }

         // A zero byte ends the text early, and the returned buffer is cut to the chars decoded so
         // far.
         if (bytes[index + offset] == 0) {
            length = index;
            break;
         }
      }

      return new TextBuffer(chars, 0, length);
   }

   /**
    * For each of the 18 players of one side, it unpacks ratings from the kit table and the name
    * from a second list that starts at nameOffset. The name goes into cellGrid[side][player].
    * Unless namesOnly is set, the ratings go into PlayerData.params[side][slot]. nameOffset
    * advances by one whole entry per player, so the caller must point it at the first player's
    * header.
    */
   private static void loadTeamRoster(int side, int nameOffset, boolean ordered, boolean namesOnly) {
      char[] rawName = new char[17];

      for (int player = 0; player < 18; player++) {
         int slot;
         // In lineup order, slot is the lineup position whose boardOrder[0] value is this player;
         // otherwise player and slot are the same.
         if (ordered) {
            slot = -1;

            for (int index = 0; index < 18; index++) {
               if (boardOrder[0][index] == player) {
                  slot = index;
                  break;
               }
            }
         } else {
            slot = player;
         }

         int[] params = PlayerData.params[side][slot];
         int[] stats = new int[12];
         // The position restarts at the table start for every player, so the loop below walks past
         // all earlier entries each time.
         int pos = getKitOffset(ordered);

         // skip the entries of the players listed before this one
         for (int skip = 0; skip < player; skip++) {
            int entryLength;
            if ((entryLength = dataBlob[pos] & 15) == 0) {
               entryLength = 16;
            }

            pos += entryLength + 1 + 6;
         }

         int entryNameLength;
         if ((entryNameLength = dataBlob[pos] & 15) == 0) {
            entryNameLength = 16;
         }

         pos += entryNameLength + 1;
         int packed = readInt(pos);
         pos += 4;
         int shift = 0;

         for (int stat = 0; stat < 10; stat++) {
            stats[stat] = packed >> shift & 7;
            // Same 30 to 100 mapping as in loadPlayerRatings. Stat 5 is then scaled by 2.1 (80
            // becomes 168) and stat 6 by 0.4 (80 becomes 32).
            stats[stat] = (stats[stat] * 7 + 4) / 7 + 3;
            stats[stat] *= 10;
            stats[stat] = MathUtil.max(stats[stat], 10);
            stats[stat] = MathUtil.min(stats[stat], 100);
            if (stat == 5) {
               stats[stat] = stats[stat] * 210 / 100;
            } else if (stat == 6) {
               stats[stat] = stats[stat] * 40 / 100;
            }

            shift += 3;
         }

         // The ten 3-bit fields use 30 bits, so the top 2 bits of the word form one more field.
         byte tailBits = (byte)(packed >> shift & 3);
         byte byteValue = (byte)(dataBlob[pos++] & 127);
         byte lowField = (byte)(dataBlob[pos] & 7);
         byte flagBit = (byte)(dataBlob[pos] >> 4 & 1);
         byte highField = (byte)(dataBlob[pos] >> 6 & 3);
         // stats[10] packs highField into bits 5 and 6, the low 2 bits of lowField into bits 3 and
         // 4, tailBits into bits 1 and 2, and flagBit into bit 0. For example, values 2, 1, 3 and
         // 1 give 64 + 8 + 6 + 1 = 79. The edited player in subMode 2 takes the first three from
         // gameVars 14, 12 and 13 and leaves bit 0 clear.
         if (ordered && subMode == 2 && player == gameVars[22]) {
            stats[10] = (gameVars[14] & 3) << 5 | (gameVars[12] & 3) << 3 | (gameVars[13] & 3) << 1;
         } else {
            stats[10] = (highField & 3) << 5 | (lowField & 3) << 3 | (tailBits & 3) << 1 | flagBit & 1;
         }

         stats[11] = byteValue;
         int nameLength;
         if ((nameLength = dataBlob[nameOffset++] & 15) == 0) {
            nameLength = 16;
         }

         // The edited name always uses all 12 chars of nameBytes. The entry's own name bytes are
         // still skipped so that nameOffset stays aligned with the next entry.
         if (ordered && subMode == 2 && slot == gameVars[22]) {
            int index;
            for (index = 0; index < 12; index++) {
               rawName[index] = (char)(nameBytes[index] & 255);
            }

            nameOffset += nameLength;
            nameLength = index;
         } else {
            for (int index = 0; index < nameLength; index++) {
               rawName[index] = (char)(dataBlob[nameOffset++] & 255);
            }
         }

         int length = nameLength;
         int skipped = 0;
         if (length == -1) {
            for (int index = 0; rawName[index] != 0; index++) {
               length = index + 1;
            }
         }

         // Same decoding as decodeText, run on rawName; skipped counts the continuation chars
         // consumed so each decoded char lands at the next index.
         char[] decoded = new char[length];

         for (int index = 0; index < length; index++) {
            // multi-byte UTF-8 sequence
            if ((rawName[index + skipped] & 128) != 0) {
               int byteCount;
               for (byteCount = 1; (rawName[index + skipped] & 1 << 7 - byteCount) != 0 && byteCount < 7; byteCount++) {
               }

               int value = rawName[index + skipped] & (1 << 7 - byteCount) - 1;

               while (byteCount > 1) {
                  value = value << 6 | rawName[index + skipped + 1] & 63;
                  length--;
                  byteCount--;
                  skipped++;
               }

               decoded[index] = (char)value;
            } else {
               decoded[index] = rawName[index + skipped];
            }

            if (rawName[index + skipped] == 0) {
               length = index;
               break;
            }
         }

         TextBuffer name = new TextBuffer(decoded, 0, length);
         cellGrid[side][player] = name;
         if (!namesOnly) {
            // Boosted only for the lineup-ordered side, for the player matching slotFlags[73], and
            // never in gameMode 4. The boost sets bit 19 of params[6] and adds 10 to four ratings.
            boolean boosted = ordered && slotFlags[73] == player && gameMode != 4;
            params[9] = slot;
            params[10] = slot;
            params[11] = player;
            params[12] = side;
            params[13] = stats[11];
            params[52] = 0;
            params[61] = 0;
            params[14] = PlayerData.getTeamFlag(side) == 1 ? 128 : 0;
            params[7] = 217;
            params[8] = 486;
            params[32] = -1;
            params[33] = -1;
            params[38] = stats[0];
            params[39] = stats[1];
            params[40] = stats[2];
            params[42] = stats[3];
            params[43] = stats[4];
            // Stat 5 is scaled by 100/256 and added to 150, so 168 gives 150 + (16800 >> 8) = 215.
            params[49] = 150 + (stats[5] * 100 >> 8);
            params[44] = stats[6];
            params[45] = stats[7];
            params[46] = stats[8];
            params[47] = stats[9];
            params[53] = stats[10];
            // The copy is taken before the boost, so params[54] keeps the unboosted value of
            // params[38].
            params[54] = params[38];
            if (boosted) {
               params[6] |= 524288;
               params[46] += 10;
               params[38] += 10;
               params[45] += 10;
               params[39] += 10;
            }

            // Caps params[46] at 255, the only field capped after the +10 boost.
            params[46] = MathUtil.min(params[46], 255);
            params[51] = params[42];
            params[41] = params[40];
            // Only the user's team in modes 1 and 5 carries over its fatigue from fatigueLevels;
            // every other player starts at 25600.
            params[79] = MatchTeams.getUserTeam() == side && (gameMode == 5 || gameMode == 1)
               ? fatigueLevels[slot]
               : 25600;
         }

         // Steps past the 6 bytes after the name so that nameOffset lands on the next player's
         // header byte.
         nameOffset += 6;
      }
   }

   /**
    * Runs resetMatchState, then, when apply is set, marks the user team's players. Bit 18 of
    * params[6] is set when the player's saved flags word has any of bits 6 to 8 (mask 448), and
    * bit 19 when slotFlags[40 + index] is nonzero. Params are indexed by lineup position and
    * slotFlags by boardOrder[0][position].
    */
   private static void applyPlayerFlags(boolean apply) {
      resetMatchState();
      if (apply) {
         for (int player = 0; player < 18; player++) {
            if ((slotFlags[boardOrder[0][player]] & 448) != 0) {
               PlayerData.params[MatchTeams.getUserTeam()][player][6] |= 262144;
            }

            if (slotFlags[40 + boardOrder[0][player]] != 0) {
               PlayerData.params[MatchTeams.getUserTeam()][player][6] |= 524288;
            }
         }
      }
   }

   /**
    * Looks up a kind byte for each of two entries. When the top 2 bits of byte 20 are 1, byte 21
    * is used, otherwise byte 20. Its low 6 bits pick a 4-byte record in a table that starts at
    * dataBlob[0]*4 + 4. Kind 8 counts as 1, so 8 against 1 conflicts, as do equal kinds and a 9
    * facing a 2 or a 9.
    */
   private static boolean hasConflict(int first, int second, int firstOffset, int secondOffset) {
      byte[] kinds = new byte[2];
      int base = (dataBlob[0] << 2) + 1 + 3;
      int firstMode = dataBlob[first + 20 + firstOffset] >> 6 & 3;
      int secondMode = dataBlob[second + 20 + secondOffset] >> 6 & 3;
      int firstIndex;
      if (firstMode == 1) {
         firstIndex = 21;
      } else {
         firstIndex = 20;
      }

      int secondIndex;
      if (secondMode == 1) {
         secondIndex = 21;
      } else {
         secondIndex = 20;
      }

      kinds[0] = dataBlob[base + ((dataBlob[first + firstIndex + firstOffset] & 63) << 2)];
      kinds[1] = dataBlob[base + ((dataBlob[second + secondIndex + secondOffset] & 63) << 2)];

      for (int index = 0; index < 2; index++) {
         if (kinds[index] == 8) {
            kinds[index] = 1;
         }
      }

      if (kinds[0] == kinds[1]) {
         return true;
      } else {
         for (int index = 0; index < 2; index++) {
            if (kinds[index] == 9 && (kinds[index ^ 1] == 2 || kinds[index ^ 1] == 9)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Builds the pairings for league playerState[201] with playerState[3] teams, then finds the
    * match that holds the user team (team playerState[0], league playerState[1]). Both sides of
    * that match are copied into gameVars 230, 200 and 233 for home and 232, 201 and 234 for away.
    * If no match holds the user team, those gameVars keep their old values.
    */
   private static void findPromotionPair() {
      buildRoundRobin(playerState[201], playerState[3]);

      for (int team = 0; team < playerState[3]; team++) {
         new StringBuffer().append("Promotions: LEAGUE ID = ").append(promotionTable[playerState[2]][team] & 15)
            .append(", TEAM ID = ").append(promotionTable[playerState[2]][team] >> 4).toString();
      }

      // The pairing values are indexes into the promotionTable row, not team ids.
      for (int match = 0; match < playerState[3] / 2; match++) {
         if (promotionTable[playerState[2]][pairings[match][0]] >> 4 == playerState[0]
               && (promotionTable[playerState[2]][pairings[match][0]] & 15) == playerState[1]
            || promotionTable[playerState[2]][pairings[match][1]] >> 4 == playerState[0]
               && (promotionTable[playerState[2]][pairings[match][1]] & 15) == playerState[1]) {
            gameVars[230] = promotionTable[playerState[2]][pairings[match][0]] & 15;
            gameVars[200] = gameVars[233] = promotionTable[playerState[2]][pairings[match][0]] >> 4;
            gameVars[232] = promotionTable[playerState[2]][pairings[match][1]] & 15;
            gameVars[201] = gameVars[234] = promotionTable[playerState[2]][pairings[match][1]] >> 4;
         }
      }
   }

   private static void setupMatchTeams() {
      // Mode 4 puts the user on the home side only when user team is 0. Mode 5 clears the flag
      // when the home team differs from the one stored in saveData[0] and saveData[1].
      adjustFlag = true;
      if (gameMode == 4) {
         adjustFlag = MatchTeams.getUserTeam() == 0;
      }

      PlayerData.clearStats();
      int homeLeague = gameVars[230];
      int awayLeague = gameVars[232];
      int homeTeam = gameVars[200];
      int awayTeam = gameVars[201];
      if (gameMode == 5 && (homeLeague != saveData[1] || homeTeam != saveData[0])) {
         adjustFlag = false;
      }

      // These slots stay 0 unless the play-off pairing below is looked up.
      int homeSlot = 0;
      int awaySlot = 0;

      for (int side = 0; side < 2; side++) {
         teamAbbrevs[side] = new TextBuffer();
         altNameTexts[side] = new TextBuffer();
      }

      // The play-off path switches gameMode to 1 and orders cupRound, rankB, pointsA and pointsB
      // so that the first of each pair belongs to the user's side. slotFlags[60] packs the
      // opponent as team | league << 8; team 5 in league 3 gives 773.
      if (gameVars[194] == 2) {
         if (subMode == 2 && playerState[207] == 0 || subMode == 1) {
            findPromotionPair();
            homeTeam = gameVars[233];
            awayTeam = gameVars[234];
            homeSlot = findSlot(gameVars[230], homeTeam);
            awaySlot = findSlot(gameVars[232], awayTeam);
         }

         gameMode = 1;
         sortPlayersByRating();
         if (playerState[0] == homeTeam && playerState[1] == homeLeague) {
            cupRound = byteBuffer[homeSlot];
            rankB = byteBuffer[awaySlot];
            pointsA = getRating(byteBuffer[homeSlot]);
            pointsB = getRating(byteBuffer[awaySlot]);
            slotFlags[60] = awayTeam | awayLeague << 8;
         } else {
            adjustFlag = false;
            cupRound = byteBuffer[awaySlot];
            rankB = byteBuffer[homeSlot];
            pointsA = getRating(byteBuffer[awaySlot]);
            pointsB = getRating(byteBuffer[homeSlot]);
            slotFlags[60] = homeTeam | homeLeague << 8;
         }
      }

      int[] teamInfo = new int[12];
      buildShirtPixels(homeLeague, homeTeam, awayLeague, awayTeam, true, false, false);
      // The int at 1 + league*4 locates that league's table, and the int at table + 1 + team*4 is
      // the team record. In the record, the name is zero-terminated within 16 bytes at 0, the
      // 3-char abbreviation is at 16, and player entries start at 30.
      int teamOffset = readInt((homeTeam << 2) + readInt((homeLeague << 2) + 1) + 1);
      // League 10 takes both texts from formatTextWidth with ids 229 and 239, not from the team
      // record.
      if (homeLeague == 10) {
         formatTextWidth(altNameTexts[0], 229, homeTeam);
         formatTextWidth(teamAbbrevs[0], 239, homeTeam);
      } else {
         teamAbbrevs[0] = decodeText(dataBlob, teamOffset + 16, 3);

         int nameLength;
         for (nameLength = 0; nameLength < 16 && dataBlob[teamOffset + nameLength] != 0; nameLength++) {
         }

         altNameTexts[0] = decodeText(dataBlob, teamOffset, nameLength);
      }

      // teamInfo[0] is 1 for home and 0 for away, and [3] is the side index. [1] and [2] are the
      // kit values from gameVars 202 and 203, except for a play-off team other than the user's,
      // which takes the high nibble of record byte 27 and 1.
      teamInfo[0] = 1;
      if (gameVars[194] == 2 && homeTeam != playerState[0]) {
         teamInfo[1] = dataBlob[teamOffset + 27] >> 4 & 15;
         teamInfo[2] = 1;
      } else {
         teamInfo[1] = (byte)gameVars[202];
         teamInfo[2] = (byte)gameVars[203];
      }

      teamInfo[3] = 0;
      teamInfo[4] = 0;

      for (int color = 0; color < 5; color++) {
         teamInfo[color + 5] = colorTable[0][color];
      }

      teamInfo[10] = getPlayerCondition(homeLeague, homeTeam);
      MatchTeams.setTeamStats(0, teamInfo);
      teamOffset += 30;
      // Player name entries begin 30 bytes into the team record; the kit table used for ratings is
      // chosen inside loadTeamRoster.
      loadTeamRoster(0, teamOffset, adjustFlag, false);
      teamOffset = readInt((awayTeam << 2) + readInt((awayLeague << 2) + 1) + 1);
      if (awayLeague == 10) {
         formatTextWidth(altNameTexts[1], 229, awayTeam);
         formatTextWidth(teamAbbrevs[1], 239, awayTeam);
      } else {
         int nameLength;
         for (nameLength = 0; nameLength < 16 && dataBlob[teamOffset + nameLength] != 0; nameLength++) {
         }

         altNameTexts[1] = decodeText(dataBlob, teamOffset, nameLength);
         teamAbbrevs[1] = decodeText(dataBlob, teamOffset + 16, 3);
      }

      teamInfo[0] = 0;
      if (gameVars[194] == 2 && awayTeam != playerState[0]) {
         teamInfo[1] = dataBlob[teamOffset + 27] >> 4 & 15;
         teamInfo[2] = 1;
      } else {
         teamInfo[1] = (byte)gameVars[202];
         teamInfo[2] = (byte)gameVars[203];
      }

      teamInfo[3] = 1;
      teamInfo[4] = 0;

      for (int color = 0; color < 5; color++) {
         teamInfo[color + 5] = colorTable[1][color];
      }

      teamInfo[10] = getPlayerCondition(awayLeague, awayTeam);
      MatchTeams.setTeamStats(1, teamInfo);
      teamOffset += 30;
      // Passing the negated flag means exactly one of the two sides is loaded in lineup order.
      loadTeamRoster(1, teamOffset, !adjustFlag, false);
   }

   /**
    * Circle-method schedule. An odd team count is padded with a phantom team numTeams-1, which
    * later becomes -1 to mark a bye. A negative stored round r means the return leg of round -r-1,
    * with home and away swapped.
    */
   private static void buildRoundRobin(int league, int numTeams) {
      int startNumTeams = numTeams;
      if ((numTeams & 1) != 0) {
         numTeams++;
      }

      int startRound = playerState[league + 175];
      int actualRound;
      if (startRound < 0) {
         actualRound = -startRound - 1;
      } else {
         actualRound = startRound;
      }

      int rotation;
      // An even round r rotates by r/2, and an odd one by (n-1)/2 + r/2 + 1. For 6 teams, round 0
      // gives 0-5, 1-4, 2-3 and round 1 gives 5-3, 4-2, 0-1.
      if ((actualRound & 1) == 0) {
         rotation = actualRound / 2;
      } else {
         rotation = (numTeams - 1) / 2 + actualRound / 2 + 1;
      }

      int matchRow = 0;

      for (int matchIdx = 0; matchIdx < numTeams / 2; matchIdx++) {
         int homeTeam = (rotation + matchIdx) % (numTeams - 1);
         int awayTeam;
         // Match 0 pairs the rotating team with fixed team numTeams-1, which is away in even
         // rounds and home in odd ones, so its home games alternate.
         if (matchIdx == 0) {
            if ((actualRound & 1) != 0) {
               awayTeam = homeTeam;
               homeTeam = numTeams - 1;
            } else {
               awayTeam = numTeams - 1;
            }
         } else {
            awayTeam = (numTeams - 1 - matchIdx + rotation) % (numTeams - 1);
         }

         // -1 marks a bye for an odd team count
         if (awayTeam >= startNumTeams) {
            awayTeam = -1;
         }

         if (homeTeam >= startNumTeams) {
            homeTeam = -1;
         }

         // The return leg stores each pair reversed in the same row.
         if (startRound < 0) {
            pairings[matchRow][0] = (byte)awayTeam;
            pairings[matchRow][1] = (byte)homeTeam;
         } else {
            pairings[matchRow][0] = (byte)homeTeam;
            pairings[matchRow][1] = (byte)awayTeam;
         }

         matchRow++;
      }
   }

   /**
    * Fills one result per match of the current round. The user's match takes userScore, packed as
    * away goals << 16 | home goals; every other match is simulated. Each team's table record is 5
    * ints at 25 + team*5: points, wins, draws, losses and goal difference. Games played are
    * counted at 150 + team.
    */
   private static void recordMatchResults(int userScore) {
      boolean byeFound = false;

      for (int row = 0; row < playerState[3] / 2; row++) {
         if (pairings[row][0] == -1 || pairings[row][1] == -1) {
            byeFound = true;
         }

         // From the first row with a bye onward, each result is read from the next row while being
         // stored at displayRow, so the stored results leave no gap for the bye.
         int displayRow = row;
         if (byeFound) {
            row++;
         }

         int score;
         // playerState[1] and playerState[0] hold the user's league and team. The user's side is
         // marked 4 and the other side 1 in entries 90+row and 102+row.
         if (getPieceKind(pairings[row][0]) == playerState[1] && getPieceColor(pairings[row][0]) == playerState[0]
            || getPieceKind(pairings[row][1]) == playerState[1] && getPieceColor(pairings[row][1]) == playerState[0]) {
            score = userScore;
            if (getPieceKind(pairings[row][0]) == playerState[1] && getPieceColor(pairings[row][0]) == playerState[0]) {
               activeParams[90 + row] = 4;
               activeParams[102 + row] = 1;
            } else {
               activeParams[90 + row] = 1;
               activeParams[102 + row] = 4;
            }
         } else {
            // simulate a match between two computer-controlled teams
            int homeLeague = getPieceKind(pairings[row][0]);
            int homeTeam = getPieceColor(pairings[row][0]);
            int awayLeague = getPieceKind(pairings[row][1]);
            int awayTeam = getPieceColor(pairings[row][1]);
            int[] goals = new int[2];
            int[][] strength = new int[2][5];
            goals[0] = 0;
            goals[1] = 0;
            int homeOffset = readShort((homeTeam << 2) + readInt((homeLeague << 2) + 1) + 1);
            int awayOffset = readShort((awayTeam << 2) + readInt((awayLeague << 2) + 1) + 1);

            // Every zone starts from the team's rating at record byte 29 plus noise of -6 to +9
            // for home and -7 to +8 for away, which gives home a one-point edge.
            for (int zone = 0; zone < 5; zone++) {
               strength[0][zone] = dataBlob[homeOffset + 29] + ((random.nextInt() & 15) - 6);
               strength[1][zone] = dataBlob[awayOffset + 29] + ((random.nextInt() & 15) - 7);
            }

            // Each side runs its own sequence of 7 to 14 attacks, starting in midfield zone 2 with
            // that side in possession.
            int attacks = 7 + (random.nextInt() & 7);

            for (int side = 0; side < 2; side++) {
               int attacker = side;
               int zone = 2;

               // The attacker adds 2 to 9 to its zone strength, and the defender adds 0 to 7 to
               // the mirrored zone 4-zone. If the attacker wins, the ball moves one zone forward;
               // otherwise possession flips and the zone is mirrored, at least zone 1.
               for (int step = 0; step < attacks; step++) {
                  if (strength[attacker][zone] + (random.nextInt() >> 7 & 7) + 2
                     >= strength[attacker ^ 1][4 - zone] + (random.nextInt() & 7)) {
                     if (++zone == 5) {
                        // Reaching zone 5 is a shot, which scores when the 8 bits taken from bit 9
                        // exceed 64, 191 of 256 values. Goals in this run go to side; after a goal
                        // play restarts at zone 2, after a miss at zone 1, and possession flips
                        // either way.
                        if ((random.nextInt() >> 9 & 255) > 64) {
                           goals[side]++;
                           zone = 2;
                        } else {
                           zone = 1;
                        }

                        attacker ^= 1;
                     }
                  } else {
                     attacker ^= 1;
                     if ((zone = 4 - zone) <= 0) {
                        zone = 1;
                     }
                  }
               }
            }

            // Packed in the same form as userScore: 2 home goals and 1 away goal give 1 << 16 | 2
            // = 65538.
            int result = goals[1] << 16 | goals[0];
            System.gc();
            score = result;
            activeParams[90 + row] = 1;
            activeParams[102 + row] = 1;
         }

         byte homeIndex = pairings[row][0];
         byte awayIndex = pairings[row][1];
         int homeGoals = score & 255;
         int awayGoals = score >> 16;
         row = displayRow;
         // Each result takes 4 entries from 10 + row*4: home index, away index, home goals, away
         // goals.
         activeParams[10 + (row << 2)] = homeIndex;
         activeParams[11 + (row << 2)] = awayIndex;
         activeParams[12 + (row << 2)] = homeGoals;
         activeParams[13 + (row << 2)] = awayGoals;
         playerState[homeIndex + 150]++;
         playerState[awayIndex + 150]++;
         int homeBase = homeIndex * 5;
         int awayBase = awayIndex * 5;
         // A draw gives each team 1 point and 1 draw. A win gives 3 points and a win to the winner
         // and a loss to the loser, so 2-1 adds 3 points to home and a loss to away.
         if (homeGoals == awayGoals) {
            playerState[homeBase + 25]++;
            playerState[awayBase + 25]++;
            playerState[homeBase + 27]++;
            playerState[awayBase + 27]++;
         } else if (homeGoals > awayGoals) {
            playerState[homeBase + 25] += 3;
            playerState[homeBase + 26]++;
            playerState[awayBase + 28]++;
         } else {
            playerState[awayBase + 25] += 3;
            playerState[homeBase + 28]++;
            playerState[awayBase + 26]++;
         }

         // Goal difference moves by the same amount in opposite directions, so 2-1 gives home +1
         // and away -1.
         playerState[homeBase + 29] += homeGoals - awayGoals;
         playerState[awayBase + 29] += awayGoals - homeGoals;
      }
   }
}
